/*
 * Declares pcb_neck, the request header whose org_code and neck_code columns begin the
 * pcb_neck_mtrl key. It records a work order and process, quantities in three units, and post,
 * audit and close by/date pairs.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 瓶颈物料申请主表
 */
@DbMetaData
public class PcbNeckTable extends Table {

    public PcbNeckTable() {
        super("pcb_neck", "瓶颈物料申请主表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("neck_code", PcbColumnDescDef.NECK_CODE, false));
        // neck_type and pmn_audit_stat are the only non-key columns built with false, and each
        // gets a default, 1 and 0. Inserts that leave them out still fill both.
        addColumn(new Column("neck_type", PcbColumnDescDef.NECK_TYPE, false)).setDefValue(1);
        addColumn(new Column("pmn_audit_stat", PcbColumnDescDef.PMN_AUDIT_STAT, false)).setDefValue(0);
        // The work order, process and quantity columns get no default, and nothing here ties them
        // to the material lines in pcb_neck_mtrl.
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE));
        addColumn(new Column("pnl_qty", PcbColumnDescDef.PNL_QTY));
        addColumn(new Column("pcs_qty", PcbColumnDescDef.PCS_QTY));
        addColumn(new Column("set_qty", PcbColumnDescDef.SET_QTY));
        addColumn(new Column("post_by", PcbColumnDescDef.POST_BY));
        addColumn(new Column("post_date", PcbColumnDescDef.POST_DATE));
        addColumn(new Column("audit_by", PcbColumnDescDef.AUDIT_BY));
        addColumn(new Column("audit_date", PcbColumnDescDef.AUDIT_DATE));
        addColumn(new Column("close_by", PcbColumnDescDef.CLOSE_BY));
        addColumn(new Column("close_date", PcbColumnDescDef.CLOSE_DATE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // Only org_code and neck_code form the key, and mo_code is outside it, so several requests
        // may name the same work order.
        addIndex(new Index("pk_pcb_neck", IndexType.PRIMARY_KEY, new String[] { "org_code", "neck_code" }));
    }
}
