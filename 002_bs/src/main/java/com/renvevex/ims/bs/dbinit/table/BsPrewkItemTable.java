/*
 * Defines bs_prewk_item, the pre-production preparation items, each tied to a type code. The
 * constructor adds required code, type, source and frequency columns, then optional description,
 * SQL text, phase type, BOM side and remark. It ends with a primary key and an index on the type
 * code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 产前准备项表
 */
@DbMetaData
public class BsPrewkItemTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPrewkItemTable() {

        super("bs_prewk_item", "产前准备项表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("prewk_item_code", BsColumnDescDef.PREWK_ITEM_CODE /* 产前准备项编码 */, false /* isNull */));

        addColumn(new Column("prewk_type_code", BsColumnDescDef.PREWK_TYPE_CODE /* 产前准备类型编码 */, false /* isNull */));

        // prewk_item_src cannot be null and defaults to the integer 1, as prewk_item_fre below
        // does too.
        addColumn(new Column("prewk_item_src", BsColumnDescDef.PREWK_ITEM_SRC /* 产前准备项来源 */, false /* isNull */))
                .setDefValue(1);

        addColumn(new Column("prewk_item_desc", BsColumnDescDef.PREWK_ITEM_DESC /* 产前准备项描述 */));

        // prewk_item_sql is an optional column; this class only declares it and runs nothing.
        addColumn(new Column("prewk_item_sql", BsColumnDescDef.PREWK_ITEM_SQL /* 产前准备项SQL */));

        addColumn(new Column("prewk_item_fre", BsColumnDescDef.PREWK_ITEM_FRE /* 自动检查频率 */, false /* isNull */))
                .setDefValue(1);

        addColumn(new Column("phase_type", BsColumnDescDef.PHASE_TYPE /* 阶段类型 */));

        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE /* BOM面别 */));

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // Item codes are unique within an organization, since the key is prewk_item_code plus
        // org_code.
        addIndex(new Index("pk_bs_prewk_item", IndexType.PRIMARY_KEY,
                new String[] { "prewk_item_code", "org_code" }));

        // The key leads with prewk_item_code, so this non-unique index is what serves lookups by
        // prewk_type_code, the same code that keys bs_prewk_type.
        addIndex(new Index("ix_bs_prewk_item_1", IndexType.NON_UNIQUE, new String[] { "prewk_type_code" }));

    }

}
