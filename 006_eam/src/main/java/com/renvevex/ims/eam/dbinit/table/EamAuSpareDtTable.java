/*
 * Describes the barcode-level detail table under a spare-part approval document. Each row carries
 * an smd_code and qty, plus columns that track receipt, return, quality and store confirmation for
 * that line. After the name and system code "eam", columns are registered in a fixed order,
 * followed by a four-column primary key and three single-column lookup indexes.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamAuSpareDtTable extends Table {

    public EamAuSpareDtTable() {
        super("eam_au_spare_dt", "备件审批条码明细表");

        setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("audit_code", EamColumnDescDef.AUDIT_CODE, false));
        // seq and sub_seq, together with audit_code and org_code, form the key, so one document
        // holds many lines, each split into sub-lines; for audit code A1 in one org, rows (1,1),
        // (1,2) and (2,1) can coexist, but a second (1,1) cannot.
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        this.addColumn(new Column("sub_seq", BsColumnDescDef.SUB_SEQ, false));
        this.addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        this.addColumn(new Column("spare_code", BsColumnDescDef.SPARE_CODE));
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE));
        this.addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE));
        this.addColumn(new Column("qty", BsColumnDescDef.QTY, false));
        // Receipt and return each use a y/n flag that defaults to "n", plus by and date columns
        // with no default, so a new row starts as neither received nor returned; eam_rtn_qty has
        // no default either.
        this.addColumn(new Column("is_eam_rcv", EamColumnDescDef.IS_EAM_RCV, false)).setDefValue("n");
        this.addColumn(new Column("eam_rcv_by", EamColumnDescDef.EAM_RCV_BY));
        this.addColumn(new Column("eam_rcv_date", EamColumnDescDef.EAM_RCV_DATE));
        this.addColumn(new Column("is_eam_rtn", EamColumnDescDef.IS_EAM_RTN, false)).setDefValue("n");
        this.addColumn(new Column("eam_rtn_by", EamColumnDescDef.EAM_RTN_BY));
        this.addColumn(new Column("eam_rtn_date", EamColumnDescDef.EAM_RTN_DATE));
        this.addColumn(new Column("eam_rtn_qty", EamColumnDescDef.EAM_RTN_QTY));
        // qlty_stat starts at the number 1 and au_qc_stat at 0, whereas is_store_cfm below
        // defaults to the string "n".
        this.addColumn(new Column("qlty_stat", BsColumnDescDef.QLTY_STAT)).setDefValue(1);
        this.addColumn(new Column("au_qc_stat", EamColumnDescDef.AU_QC_STAT)).setDefValue(0);
        this.addColumn(new Column("cl_code", EamColumnDescDef.CL_CODE));
        this.addColumn(new Column("srqc_by", EamColumnDescDef.SRQC_BY));
        this.addColumn(new Column("srqc_date", EamColumnDescDef.SRQC_DATE));
        this.addColumn(new Column("is_store_cfm", EamColumnDescDef.IS_STORE_CFM)).setDefValue("n");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        this.addIndex(new Index("pk_eam_au_spare_dt", IndexType.PRIMARY_KEY, new String[]{"audit_code", "seq", "sub_seq", "org_code"}));
        this.addIndex(new Index("ix_eam_au_spare_dt_1", IndexType.NON_UNIQUE, new String[]{"smd_code"}));
        this.addIndex(new Index("ix_eam_au_spare_dt_2", IndexType.NON_UNIQUE, new String[]{"spare_code"}));
        this.addIndex(new Index("ix_eam_au_spare_dt_3", IndexType.NON_UNIQUE, new String[]{"cl_code"}));
    }
}
