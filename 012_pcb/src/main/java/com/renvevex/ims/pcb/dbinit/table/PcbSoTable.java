/*
 * Registers pcb_so, with one row per product and version on a sales order within an organization.
 * Its columns are customer, order type, quantity, customer PO sequence, delivery date, and an
 * order_stat defaulting to 1.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * PCB销售订单表
 */
@DbMetaData
public class PcbSoTable extends Table {

    public PcbSoTable() {
        super("pcb_so", "PCB销售订单表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("so_code", PcbColumnDescDef.SO_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE, false));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER, false));
        addColumn(new Column("cust_code", PcbColumnDescDef.CUST_CODE));
        addColumn(new Column("order_type", PcbColumnDescDef.ORDER_TYPE));
        addColumn(new Column("order_qty", PcbColumnDescDef.ORDER_QTY));
        addColumn(new Column("cust_po_seq", PcbColumnDescDef.CUST_PO_SEQ));
        addColumn(new Column("delivery_date", PcbColumnDescDef.DELIVERY_DATE));
        addColumn(new Column("order_stat", PcbColumnDescDef.ORDER_STAT, false)).setDefValue(1);
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // With four key columns, one so_code may hold several products and several versions of one
        // product. pcb_so_plan begins its own key with exactly this column list.
        addIndex(new Index("pk_pcb_so", IndexType.PRIMARY_KEY, new String[] { "org_code", "so_code", "prod_code", "prod_ver" }));
    }
}
