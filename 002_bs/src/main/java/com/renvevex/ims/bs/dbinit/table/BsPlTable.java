/*
 * Defines the base bs_pl table of production lines. The other bs_pl_* tables shown here all
 * include the same pl_code and org_code pair in their keys. The constructor adds required name,
 * plant, phase, type and flag columns with defaults, plus optional store and shift codes, a
 * validity flag and a remark. It ends with the primary key and a plant-code index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 产线表
 */
@DbMetaData
public class BsPlTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPlTable() {

        super("bs_pl", "产线表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE /* 产线编码 */, false /* isNull */));

        addColumn(new Column("pl_name", BsColumnDescDef.PL_NAME /* 产线名称 */, false /* isNull */));

        addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE /* 工厂编码 */, false /* isNull */));

        addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE /* 阶段编码 */, false /* isNull */));

        // pl_type defaults to the integer 0, while is_pschk just below defaults to the string "n".
        addColumn(new Column("pl_type", BsColumnDescDef.PL_TYPE /* 产线类型 */, false /* isNull */))
                .setDefValue(0);

        addColumn(new Column("is_pschk", BsColumnDescDef.IS_PSCHK /* 是否需要校验排产 */, false /* isNull */)).setDefValue("n");

        // max_put_count defaults to BigDecimal.ONE rather than the int 1 used elsewhere, which is
        // why java.math.BigDecimal is imported.
        addColumn(new Column("max_put_count", BsColumnDescDef.MAX_PUT_COUNT /* 产线最大摆放小车数 */, false /* isNull */))
                .setDefValue(BigDecimal.ONE);

        addColumn(new Column("vm_store_code", BsColumnDescDef.VM_STORE_CODE /* 产线立体仓库编码 */));

        addColumn(new Column("fix_shift_code", BsColumnDescDef.FIX_SHIFT_CODE /* 产线固定班制编码 */));

        // A row inserted without is_valid receives "y" through this default.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID /* 是否有效 */, false /* isNull */)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // The key is pl_code plus org_code, so line codes may repeat across organizations but not
        // within one.
        addIndex(new Index("pk_bs_pl", IndexType.PRIMARY_KEY, new String[] { "pl_code", "org_code" }));

        // The primary key leads with pl_code, so listing lines by pt_code needs this separate
        // non-unique index.
        addIndex(new Index("ix_bs_pl_1", IndexType.NON_UNIQUE, new String[] { "pt_code" }));

    }

}
