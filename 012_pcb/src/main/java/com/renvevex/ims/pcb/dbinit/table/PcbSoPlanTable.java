/*
 * Builds pcb_so_plan, the plan rows under a sales-order line. Its key is the pcb_so key (org_code,
 * so_code, prod_code, prod_ver) extended by third_plan_code, so one order line can hold many
 * plans. Each row carries planned and cast quantities, a begin and end date pair, an urgency
 * column and a status.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * PCB销售订单计划表
 */
@DbMetaData
public class PcbSoPlanTable extends Table {

    public PcbSoPlanTable() {
        super("pcb_so_plan", "PCB销售订单计划表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("so_code", PcbColumnDescDef.SO_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE, false));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER, false));
        addColumn(new Column("third_plan_code", PcbColumnDescDef.THIRD_PLAN_CODE, false));
        addColumn(new Column("third_plan_qty", PcbColumnDescDef.THIRD_PLAN_QTY));
        addColumn(new Column("cast_qty", PcbColumnDescDef.CAST_QTY));
        addColumn(new Column("pbdate", PcbColumnDescDef.PBDATE));
        addColumn(new Column("pedate", PcbColumnDescDef.PEDATE));
        // so_plan_stat takes the false flag and a default of the integer 1, the same pattern
        // order_stat follows in pcb_so.
        addColumn(new Column("so_plan_stat", PcbColumnDescDef.SO_PLAN_STAT, false)).setDefValue(1);
        addColumn(new Column("is_urgent", PcbColumnDescDef.IS_URGENT));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_so_plan", IndexType.PRIMARY_KEY, new String[] { "org_code", "so_code", "prod_code", "prod_ver", "third_plan_code" }));
    }
}
