/*
 * Registers pcb_qc_mo, the per-work-order detail of an inspection document. The key repeats the
 * header's org_code and cl_code and adds mo_code. The product, layer, quantity, process and device
 * columns carry the work order's data and take no false flag.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbQcMoTable extends Table {

    public PcbQcMoTable() {
        super("pcb_qc_mo", "检验单工单");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("cl_code", PcbColumnDescDef.CL_CODE, false));
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER));
        addColumn(new Column("prod_layer", PcbColumnDescDef.PROD_LAYER));
        addColumn(new Column("pcs_qty", PcbColumnDescDef.PCS_QTY));
        addColumn(new Column("set_qty", PcbColumnDescDef.SET_QTY));
        addColumn(new Column("pnl_qty", PcbColumnDescDef.PNL_QTY));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE));

        // A second row with the same mo_code under the same cl_code collides on this key.
        addIndex(new Index("pk_pcb_qc_mo", IndexType.PRIMARY_KEY, new String[] { "org_code", "cl_code", "mo_code" }));
    }
}
