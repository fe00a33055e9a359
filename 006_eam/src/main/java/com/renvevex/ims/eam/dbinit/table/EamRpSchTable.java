/*
 * Declares the eam_rp_sch table for system code "eam" by registering its columns and indexes with
 * the Table base class, all in one constructor. Each row is one numbered entry (seq) under an
 * rp_code within an org_code. It carries the assign fields, the rp_rev and rp_back user and date
 * pairs, and a remark.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 维修指派表
 */
@DbMetaData
public class EamRpSchTable extends Table {

    public EamRpSchTable() {
        super("eam_rp_sch", "维修指派表");
        setSystemCode("eam");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rp_code", EamColumnDescDef.RP_CODE, false));
        addColumn(new Column("seq", EamColumnDescDef.SEQ, false));
        // The result of addColumn is chained into setDefValue, so assign_type and rp_rev_stat both
        // default to 1.
        addColumn(new Column("assign_type", EamColumnDescDef.ASSIGN_TYPE, false))
            .setDefValue(1);
        addColumn(new Column("assign_user", EamColumnDescDef.ASSIGN_USER, false));
        addColumn(new Column("assign_date", EamColumnDescDef.ASSIGN_DATE, false));
        addColumn(new Column("assign_desc", EamColumnDescDef.ASSIGN_DESC));
        addColumn(new Column("rp_rev_stat", EamColumnDescDef.RP_REV_STAT, false))
            .setDefValue(1);
        addColumn(new Column("rp_rev_user", EamColumnDescDef.RP_REV_USER));
        addColumn(new Column("rp_rev_date", EamColumnDescDef.RP_REV_DATE));
        addColumn(new Column("rp_back_user", EamColumnDescDef.RP_BACK_USER));
        addColumn(new Column("rp_back_date", EamColumnDescDef.RP_BACK_DATE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // eam_assign_stat is the only column in this table flagged with setStore(false).
        addColumn(new Column("eam_assign_stat", EamColumnDescDef.EAM_ASSIGN_STAT)).setStore(false);
        // The key orders rp_code before seq and org_code, so a lookup by rp_code alone can use its
        // leading column. rp_rev_user is outside the key, so it gets its own non-unique index
        // below.
        addIndex(new Index("pk_eam_rp_sch", IndexType.PRIMARY_KEY, new String[]{"rp_code", "seq", "org_code"}));
        addIndex(new Index("ix_eam_rp_sch_2", IndexType.NON_UNIQUE, new String[]{"rp_rev_user"}));
    }


}
