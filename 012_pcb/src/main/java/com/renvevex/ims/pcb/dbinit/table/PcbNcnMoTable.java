/*
 * Declares pcb_ncn_mo, a line table under the pcb_ncn header. It repeats that table's org_code and
 * ncn_code columns and adds seq, so each NCN holds numbered rows of work order, quantities,
 * inspection figures and handling result. pcb_ncn_plan and pcb_ncn_reason use the same
 * three-column key shape.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbNcnMoTable extends Table {

    public PcbNcnMoTable() {
        super("pcb_ncn_mo", "NCN单工单");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ncn_code", PcbColumnDescDef.NCN_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        // mo_code is outside the key, so one NCN can list the same work order on several seq rows.
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE));
        addColumn(new Column("lb_code", PcbColumnDescDef.LB_CODE));
        // Quantities are kept in three units, pnl_qty, set_qty and pcs_qty, next to inspect_qty,
        // un_qty and un_ratio. The table only stores these values and derives none of them from
        // the others.
        addColumn(new Column("pnl_qty", PcbColumnDescDef.PNL_QTY));
        addColumn(new Column("set_qty", PcbColumnDescDef.SET_QTY));
        addColumn(new Column("pcs_qty", PcbColumnDescDef.PCS_QTY));
        addColumn(new Column("exam_type", PcbColumnDescDef.EXAM_TYPE));
        addColumn(new Column("inspect_qty", PcbColumnDescDef.INSPECT_QTY));
        addColumn(new Column("un_qty", PcbColumnDescDef.LBWP_NG_QTY));
        addColumn(new Column("un_ratio", PcbColumnDescDef.UN_RATIO));
        addColumn(new Column("do_type", PcbColumnDescDef.DO_TYPE));
        addColumn(new Column("result_wp_code", PcbColumnDescDef.RESULT_WP_CODE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // Two rows clash only when org_code, ncn_code and seq all match. For example, NCN N1 of
        // org A can hold seq 1 and seq 2, but not seq 1 twice.
        addIndex(new Index("pk_pcb_ncn_mo", IndexType.PRIMARY_KEY, new String[] { "org_code", "ncn_code", "seq" }));
    }
}
