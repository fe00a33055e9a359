/*
 * Describes the header table for spare-part approval documents to the dbinit framework. The
 * constructor passes the table name and a description, tags the table with system code "eam", then
 * registers each column and index in order. Instances hold only this schema description; nothing
 * here reads or writes rows.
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
public class EamAuSmdHdTable extends Table {

    public EamAuSmdHdTable() {
        super("eam_au_smd_hd", "备件审批单主表");

        setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("audit_code", EamColumnDescDef.AUDIT_CODE, false));
        this.addColumn(new Column("audit_type", EamColumnDescDef.AUDIT_TYPE, false));
        // audit_stat defaults to the number 0 when no value is given, while audit_type has no
        // default and gets its own lookup index below.
        this.addColumn(new Column("audit_stat", EamColumnDescDef.AUDIT_STAT, false)).setDefValue(0);
        this.addColumn(new Column("post_by", BsColumnDescDef.POST_BY));
        this.addColumn(new Column("post_date", BsColumnDescDef.POST_DATE));
        this.addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
        this.addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
        this.addColumn(new Column("smqc_stat", EamColumnDescDef.SMQC_STAT)).setDefValue(1);
        this.addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE));
        this.addColumn(new Column("audit_src_type", EamColumnDescDef.AUDIT_SRC_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The primary key pairs audit_code with org_code, so one audit code can appear once per
        // organisation; EamAuSpareDtTable repeats both columns at the head of its own key.
        this.addIndex(new Index("pk_eam_au_smd_hd", IndexType.PRIMARY_KEY, new String[]{"audit_code", "org_code"}));
        this.addIndex(new Index("ix_eam_au_smd_hd_1", IndexType.NON_UNIQUE, new String[]{"audit_type"}));
    }
}
