/*
 * Declares the smt_dev_tf table for the smt system, with one row per dev_tf_id. Each row holds
 * order, line, product and device codes, a second order code mo_code_t, and a status. It also
 * records two date-and-user pairs prefixed tb and tf, plus tf_code. Columns and indexes are
 * registered in the constructor through the Table base class, and no partition settings are made.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/***
 * @Class : SmtDevTfTable.java
 * @Description	:	设备转产表
***/
@DbMetaData
public class SmtDevTfTable extends Table {
    public SmtDevTfTable() {
        super("smt_dev_tf", "设备转产表");

        this.setSystemCode("smt");

        this.addColumn(new Column("dev_tf_id", SmtColumnDescDef.DEV_TF_ID, false));
        this.addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("pl_code", SmtColumnDescDef.PL_CODE, false));
        this.addColumn(new Column("prod_code", SmtColumnDescDef.PROD_CODE, false));
        this.addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE, false));
        // mo_code_t uses the two-argument form, unlike mo_code, which is passed false.
        this.addColumn(new Column("mo_code_t", SmtColumnDescDef.MO_CODE_T));
        this.addColumn(new Column("dev_tf_stat", SmtColumnDescDef.DEV_TF_STAT, false));
        this.addColumn(new Column("tb_date", SmtColumnDescDef.TB_DATE));
        this.addColumn(new Column("tb_user", SmtColumnDescDef.TB_USER));
        this.addColumn(new Column("tf_date", SmtColumnDescDef.TF_DATE));
        this.addColumn(new Column("tf_user", SmtColumnDescDef.TF_USER));
        this.addColumn(new Column("tf_code", SmtColumnDescDef.TF_CODE));
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // dev_tf_id is the only primary key column; mo_code, dev_code and mo_code_t are indexed
        // separately, so lookups by either order code can use an index.
        this.addIndex(new Index("pk_smt_dev_tf", IndexType.PRIMARY_KEY, new String[]{"dev_tf_id"}));
        this.addIndex(new Index("ix_smt_dev_tf_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_smt_dev_tf_2", IndexType.NON_UNIQUE, new String[]{"dev_code"}));
        this.addIndex(new Index("ix_smt_dev_tf_3", IndexType.NON_UNIQUE, new String[]{"mo_code_t"}));
    }
}
