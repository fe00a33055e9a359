/*
 * Defines the qc_mtrl_lev table through the Table base class; it holds seq-numbered rows per
 * material and organization. The constructor registers the name and description, sets system code
 * "qc" and adds each column, chaining a default where one is needed. It ends by adding a primary
 * key, a unique key and a plain index.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcMtrlLevTable.java
 * @功能: 物料检验加严放宽明细表
 */
@DbMetaData
public class QcMtrlLevTable extends Table {

    public QcMtrlLevTable() {
        super("qc_mtrl_lev", "物料检验加严放宽明细表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
        this.addColumn(new Column("lau_type", QcColumnDescDef.LAU_TYPE, false));
        // The chained setDefValue gives this column a default of 0. The later chained defaults are
        // "n" for is_sts_qc, 1 and 7 for the two level columns, 0 for lev_works_days and "y" for
        // is_valid.
        this.addColumn(new Column("lev_target_type", QcColumnDescDef.LEV_TARGET_TYPE, false))
                .setDefValue(0);
        this.addColumn(new Column("lev_target_value", QcColumnDescDef.LEV_TARGET_VALUE, true));
        this.addColumn(new Column("is_sts_qc", QcColumnDescDef.IS_STS_QC, false))
                .setDefValue("n");
        this.addColumn(new Column("qc_lev105e", QcColumnDescDef.QC_LEV105E, false))
                .setDefValue(1);
        this.addColumn(new Column("qc_lev_date105e", QcColumnDescDef.QC_LEV_DATE105E, false));
        this.addColumn(new Column("qc_lev1916", QcColumnDescDef.QC_LEV1916, false))
                .setDefValue(7);
        this.addColumn(new Column("qc_lev_date1916", QcColumnDescDef.QC_LEV_DATE1916, false));
        this.addColumn(new Column("lev_works_days", QcColumnDescDef.LEV_WORKS_DAYS, true))
                .setDefValue(0);
        this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));

        // Because seq is in the key, one material can have many rows. The unique key below still
        // allows only one row per combination of lau_type, lev_target_type and lev_target_value
        // for a given material and organization.
        this.addIndex(new Index("pk_qc_mtrl_lev", IndexType.PRIMARY_KEY,
                new String[]{"mtrl_code", "seq", "org_code"}));
        this.addIndex(new Index("uk_qc_mtrl_lev", IndexType.UNIQUE,
                new String[]{"mtrl_code", "lau_type", "lev_target_type", "lev_target_value", "org_code"}));
        this.addIndex(new Index("ix_qc_mtrl_lev_1", IndexType.NON_UNIQUE,
                new String[]{"mtrl_code"}));
    }
}
