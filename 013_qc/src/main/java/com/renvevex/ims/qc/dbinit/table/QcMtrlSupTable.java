/*
 * Defines the qc_mtrl_sup table through the Table base class, keyed by material, supplier and
 * organization code. The constructor registers the name and description, sets system code "qc",
 * adds the columns, and then adds the primary key and a mtrl_code index.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcMtrlSupTable.java
 * @功能: 物料供应商检验基础表
 */
@DbMetaData
public class QcMtrlSupTable extends Table {

    public QcMtrlSupTable() {
        super("qc_mtrl_sup", "物料供应商检验基础表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("sup_code", QcColumnDescDef.SUP_CODE, false));
        this.addColumn(new Column("is_sts_qc", QcColumnDescDef.IS_STS_QC, false));
        // Each iqc level column is followed by its date column. The level is added with false as
        // the third argument and the date with the two-argument constructor.
        this.addColumn(new Column("qc_lev105e_iqc", QcColumnDescDef.QC_LEV105E_IQC, false));
        this.addColumn(new Column("qc_lev_date105e_iqc", QcColumnDescDef.QC_LEV_DATE105E_IQC));
        this.addColumn(new Column("qc_lev1916_iqc", QcColumnDescDef.QC_LEV1916_IQC, false));
        this.addColumn(new Column("qc_lev_date1916_iqc", QcColumnDescDef.QC_LEV_DATE1916_IQC));
        // is_valid defaults to "y", while is_sts_qc above has no default.
        this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));

        this.addIndex(new Index("pk_qc_mtrl_sup", IndexType.PRIMARY_KEY,
                new String[]{"mtrl_code", "sup_code", "org_code"}));
        this.addIndex(new Index("ix_qc_mtrl_sup_1", IndexType.NON_UNIQUE,
                new String[]{"mtrl_code"}));
    }
}
