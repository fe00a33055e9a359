/*
 * Declares bs_wplan_pcb, a per-plan attribute table for the "bs" system keyed on wplan_code and
 * org_code. It holds six quantity columns plus urgency and completion fields.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * DESC: 主计划PCB属性表<br/>
 */
@DbMetaData
public class BsWplanPcbTable extends Table {
	public BsWplanPcbTable() {
		super("bs_wplan_pcb", "主计划PCB属性表");
		setSystemCode("bs");

		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE, false));
		this.addColumn(new Column("pcs_qty", BsColumnDescDef.PCS_QTY, false));
		this.addColumn(new Column("set_qty", BsColumnDescDef.SET_QTY, false));
		this.addColumn(new Column("pnl_qty", BsColumnDescDef.PNL_QTY, false));
		this.addColumn(new Column("pnl_pcs_qty", BsColumnDescDef.PNL_PCS_QTY, false));
		this.addColumn(new Column("set_pcs_qty", BsColumnDescDef.SET_PCS_QTY, false));
		this.addColumn(new Column("pnl_set_qty", BsColumnDescDef.PNL_SET_QTY, false));
		// is_urgent is the only column here with a default ("n"); the six quantity columns use the
		// three-argument form but get no default value.
		this.addColumn(new Column("is_urgent", BsColumnDescDef.IS_URGENT, false)).setDefValue("n");
		// complete_by and complete_date use the two-argument form with no default.
		this.addColumn(new Column("complete_by", BsColumnDescDef.COMPLETE_BY));
		this.addColumn(new Column("complete_date", BsColumnDescDef.COMPLETE_DATE));

		this.addIndex(new Index("pk_bs_wplan_pcb", IndexType.PRIMARY_KEY, new String[]{"wplan_code", "org_code"}));

	}
}
