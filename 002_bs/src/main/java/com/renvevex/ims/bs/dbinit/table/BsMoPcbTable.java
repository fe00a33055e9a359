/*
 * Declares bs_mo_pcb: per order and organisation, it holds groups of pcs, set and pnl quantity
 * columns in current, initial and scrap forms, plus an urgency flag, a ble_mo_tpwp_id reference
 * and a cycle code. The constructor adds the columns, then the composite primary key, then the
 * partition settings.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/**
 * 工单PCB属性表
 */
@DbMetaData
public class BsMoPcbTable extends Table {
    public BsMoPcbTable() {
        super("bs_mo_pcb", "工单PCB属性表");
        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("prod_layer", BsColumnDescDef.PROD_LAYER, false));
        addColumn(new Column("pcs_qty", BsColumnDescDef.PCS_QTY, false));
        addColumn(new Column("set_qty", BsColumnDescDef.SET_QTY, false));
        addColumn(new Column("pnl_qty", BsColumnDescDef.PNL_QTY, false));
        addColumn(new Column("pnl_pcs_qty", BsColumnDescDef.PNL_PCS_QTY, false));
        addColumn(new Column("set_pcs_qty", BsColumnDescDef.SET_PCS_QTY, false));
        addColumn(new Column("pnl_set_qty", BsColumnDescDef.PNL_SET_QTY, false));
        // is_urgent is the only column in this table given a default, the string "n"; every
        // quantity column is declared without one.
        addColumn(new Column("is_urgent", BsColumnDescDef.IS_URGENT, false)).setDefValue("n");
        addColumn(new Column("init_pcs_qty", BsColumnDescDef.INIT_PCS_QTY, false));
        addColumn(new Column("init_set_qty", BsColumnDescDef.INIT_SET_QTY, false));
        addColumn(new Column("init_pnl_qty", BsColumnDescDef.INIT_PNL_QTY, false));
        addColumn(new Column("ble_mo_tpwp_id", BsColumnDescDef.BLE_MO_TPWP_ID, false));
        // ble_wp_code is the only column here built with true as its third argument. Its
        // setStore(false) is called on the Column inside the addColumn argument, so addColumn
        // receives whatever setStore returns; elsewhere the call is chained on addColumn's result
        // instead.
        addColumn(new Column("ble_wp_code", BsColumnDescDef.BlE_WP_CODE, true).setStore(false));
        addColumn(new Column("scrap_pcs_qty", BsColumnDescDef.SCRAP_PCS_QTY, false));
        addColumn(new Column("scrap_set_qty", BsColumnDescDef.SCRAP_SET_QTY, false));
        addColumn(new Column("scrap_pnl_qty", BsColumnDescDef.SCRAP_PNL_QTY, false));
        addColumn(new Column("cycle_code", BsColumnDescDef.CYCLE_CODE));

        // The key lists mo_code before org_code, so one order code may appear once per
        // organisation.
        addIndex(new Index("pk_bs_mo_pcb", IndexType.PRIMARY_KEY, new String[]{"mo_code", "org_code"}));

        // The index is added before the partition settings here, the reverse of bs_mo_mtrlloc.
        // This table partitions on created_date with a YEAR cycle type and a cycle value of 1.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.YEAR);
        setCycleValue(1);
    }
}
