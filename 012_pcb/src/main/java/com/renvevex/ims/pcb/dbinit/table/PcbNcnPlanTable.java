/*
 * Declares pcb_ncn_plan, keyed by org_code, ncn_code and seq like the other pcb_ncn line tables.
 * Each seq row holds a plan text and date, plus an exam by, date, text and result.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbNcnPlanTable extends Table {

    public PcbNcnPlanTable() {
        super("pcb_ncn_plan", "NCN单改善对策");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ncn_code", PcbColumnDescDef.NCN_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("plan_text", PcbColumnDescDef.PLAN_TEXT));
        addColumn(new Column("plan_date", PcbColumnDescDef.PLAN_DATE));
        addColumn(new Column("exam_by", PcbColumnDescDef.EXAM_BY));
        addColumn(new Column("exam_date", PcbColumnDescDef.EXAM_DATE));
        addColumn(new Column("exam_text", PcbColumnDescDef.EXAM_TEXT));
        // exam_res is the only defaulted column here. It starts at the integer 0, so rows inserted
        // without it still carry a value.
        addColumn(new Column("exam_res", PcbColumnDescDef.EXAM_RES)).setDefValue(0);
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The key columns match pcb_ncn_mo and pcb_ncn_reason, but each table numbers seq on its
        // own, so seq 1 may exist in all three for one NCN.
        addIndex(new Index("pk_pcb_ncn_plan", IndexType.PRIMARY_KEY, new String[] { "org_code", "ncn_code", "seq" }));
    }
}
