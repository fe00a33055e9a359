/*
 * Defines the qc_mtrl_cust table through the Table base class, keyed by material, customer and
 * organization code. The constructor hands the table name and description to super and sets system
 * code "qc". It then adds the columns in order and finally the two indexes, whose column lists
 * name columns as plain strings that must match the addColumn names above.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @文件: QcMtrlCustTable.java
 * @功能: 产品客户检验基础表
 */
@DbMetaData
public class QcMtrlCustTable extends Table {

    public QcMtrlCustTable() {
        super("qc_mtrl_cust", "产品客户检验基础表");
        this.setSystemCode("qc");
        this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", QcColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("cust_code", QcColumnDescDef.CUST_CODE, false));
        // Column descriptions come from QcColumnDescDef. Unlike the supplier and material tables,
        // no column in this table is given a default value.
        this.addColumn(new Column("is_sts_qc", QcColumnDescDef.IS_STS_QC, false));
        this.addColumn(new Column("qc_lev105e_oqc", QcColumnDescDef.QC_LEV105E_OQC, false));
        this.addColumn(new Column("qc_lev_date105e_oqc", QcColumnDescDef.QC_LEV_DATE105E_OQC));
        this.addColumn(new Column("qc_lev1916_oqc", QcColumnDescDef.QC_LEV1916_OQC, false));
        this.addColumn(new Column("qc_lev_date1916_oqc", QcColumnDescDef.QC_LEV_DATE1916_OQC));
        this.addColumn(new Column("qc_lev105e_fqc", QcColumnDescDef.QC_LEV105E_FQC, false));
        this.addColumn(new Column("qc_lev_date105e_fqc", QcColumnDescDef.QC_LEV_DATE105E_FQC));
        this.addColumn(new Column("qc_lev1916_fqc", QcColumnDescDef.QC_LEV1916_FQC, false));
        this.addColumn(new Column("qc_lev_date1916_fqc", QcColumnDescDef.QC_LEV_DATE1916_FQC));
        this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false));
        this.addColumn(new Column("remark", QcColumnDescDef.REMARK));

        // The key puts mtrl_code first, and every key column was added above with false as the
        // third Column argument.
        this.addIndex(new Index("pk_qc_mtrl_cust", IndexType.PRIMARY_KEY,
                new String[]{"mtrl_code", "cust_code", "org_code"}));
        this.addIndex(new Index("ix_qc_mtrl_cust_1", IndexType.NON_UNIQUE,
                new String[]{"mtrl_code"}));
    }
}
