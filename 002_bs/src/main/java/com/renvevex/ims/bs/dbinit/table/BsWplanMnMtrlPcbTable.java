/*
 * Declares bs_wplan_mn_mtrl_pcb for the "bs" system, which adds an optional mtrl_be_layer value to
 * plan material lines.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * DESC: 主计划物料需求PCB属性表<br/>
 */
@DbMetaData
public class BsWplanMnMtrlPcbTable extends Table {
	public BsWplanMnMtrlPcbTable() {
		super("bs_wplan_mn_mtrl_pcb", "主计划物料需求PCB属性表");
		setSystemCode("bs");

		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE, false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		this.addColumn(new Column("mtrl_be_layer", BsColumnDescDef.MTRL_BE_LAYER));

		// The key uses the same three columns in the same order as bs_wplan_mn_mtrl, so each row
		// here matches at most one material line there.
		this.addIndex(new Index("pk_bs_wplan_mn_mtrl_pcb", IndexType.PRIMARY_KEY, new String[]{"wplan_code", "seq", "org_code"}));

	}
}
