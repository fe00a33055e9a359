/*
 * Defines bs_pl_smt, which holds SMT attributes for each production line: four required columns,
 * one optional column with a default, a remark and a two-column key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 产线SMT属性表
 */
@DbMetaData
public class BsPlSmtTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPlSmtTable() {

        super("bs_pl_smt", "产线SMT属性表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE /* 产线编码 */, false /* isNull */));

        // Flag columns such as is_twoway and is_dev_tf default to the string "n", while the mode
        // columns dev_model and smt_mtrlloc_src default to the integer 0.
        addColumn(
                new Column("is_twoway", BsColumnDescDef.IS_TWOWAY /* 是否两面SMT */, false /* isNull */)).setDefValue("n");

        addColumn(new Column("dev_model", BsColumnDescDef.DEV_MODEL /* 设备模式 */, false /* isNull */)).setDefValue(0);

        addColumn(new Column("is_dev_tf", BsColumnDescDef.IS_DEV_TF /* 机器传送方向 */, false /* isNull */)).setDefValue("n");

        // smt_mtrlloc_src is nullable yet still gets default 0, unlike remark, which has no
        // default.
        addColumn(new Column("smt_mtrlloc_src", BsColumnDescDef.SMT_MTRLLOC_SRC /* SMT料位来源 */)).setDefValue(0);

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // With only pl_code and org_code in the key, each line has at most one SMT attribute row
        // per organization.
        addIndex(new Index("pk_bs_pl_smt", IndexType.PRIMARY_KEY, new String[] { "pl_code", "org_code" }));

    }

}
