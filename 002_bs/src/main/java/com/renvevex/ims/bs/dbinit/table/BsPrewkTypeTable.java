/*
 * Defines bs_prewk_type, the list of preparation item types, with required code, name and validity
 * columns, an optional remark, and a key on type code and organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 产前准备项类型表
 */
@DbMetaData
public class BsPrewkTypeTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPrewkTypeTable() {

        super("bs_prewk_type", "产前准备项类型表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("prewk_type_code", BsColumnDescDef.PREWK_TYPE_CODE /* 产前准备类型编码 */, false /* isNull */));

        addColumn(new Column("prewk_type_name", BsColumnDescDef.PREWK_TYPE_NAME /* 产前准备类型名称 */, false /* isNull */));

        // is_valid defaults to "y", the same default used in bs_pl, bs_pl_power and bs_post.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID /* 是否有效 */, false /* isNull */)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // The key pairs prewk_type_code with org_code, so type codes may repeat across
        // organizations but not within one.
        addIndex(new Index("pk_bs_prewk_type", IndexType.PRIMARY_KEY,
                new String[] { "prewk_type_code", "org_code" }));

    }

}
