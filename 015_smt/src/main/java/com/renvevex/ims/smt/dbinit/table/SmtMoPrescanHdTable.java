/*
 * Defines smt_mo_prescan_hd, with one header row per presl_code and org_code. Each row names the
 * order, wp, device and sub codes, a position type and a status. Every column except remark is
 * passed false, none gets a default, and a non-unique index on mo_code supports lookup by order.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/**
 * BO:工单预逐一扫描主表
 */
@DbMetaData
public class SmtMoPrescanHdTable extends Table {

    public SmtMoPrescanHdTable() {
        super("smt_mo_prescan_hd", "工单预逐一扫描主表");
        this.setSystemCode("smt");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("presl_code", SmtColumnDescDef.PRESL_CODE, false));
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("wp_code", SmtColumnDescDef.WP_CODE, false));
        this.addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE, false));
        this.addColumn(new Column("sub_code", SmtColumnDescDef.SUB_CODE, false));
        this.addColumn(new Column("pos_type", SmtColumnDescDef.POS_TYPE, false));
        this.addColumn(new Column("presl_stat", SmtColumnDescDef.PRESL_STAT, false));
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // The key is presl_code then org_code, the same two columns that key smt_mo_prescan_dt
        // once seq is added. Nothing in this definition declares a link between the two tables.
        this.addIndex(new Index("pk_smt_mo_prescan_hd", IndexType.PRIMARY_KEY, new String[]{"presl_code", "org_code"}));
        this.addIndex(new Index("ix_smt_mo_prescan_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
    }
}
