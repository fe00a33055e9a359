/*
 * Describes mes_lb_tpstru, the step links of a label route. Each row ties a step (tp_seq, wp_code)
 * under lb_tp_id both to a preceding step and to a preceding collection step, with a y/n pass flag
 * for each. The unique key lets each link appear only once per route.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesLbTpstruTable extends Table {

	public MesLbTpstruTable() {
		super("mes_lb_tpstru", "标签工艺结构表");
		this.setSystemCode("mes");
		this.addColumn(new Column("lb_tpstru_id", MesColumnDescDef.LB_TPSTRU_ID, false));
		this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("lb_tp_id", MesColumnDescDef.LB_TP_ID, false));
		// tp_seq defaults to 0, while pre_tp_seq gets no default here.
		this.addColumn(new Column("tp_seq", MesColumnDescDef.TP_SEQ, false)).setDefValue(0);
		this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
		this.addColumn(new Column("pre_tp_seq", MesColumnDescDef.PRE_TP_SEQ, false));
		this.addColumn(new Column("pre_wp_code", MesColumnDescDef.PRE_WP_CODE));
		this.addColumn(new Column("is_pre_pass", MesColumnDescDef.IS_PRE_PASS, false)).setDefValue("y");
		// The collection predecessor repeats the predecessor pattern: its sequence defaults to 0,
		// its code has no default, and its pass flag defaults to "y".
		this.addColumn(new Column("pre_tp_clct_seq", MesColumnDescDef.PRE_TP_CLCT_SEQ, false)).setDefValue(0);
		this.addColumn(new Column("pre_clct_wp_code", MesColumnDescDef.PRE_CLCT_WP_CODE));
		this.addColumn(new Column("is_pre_clct_pass", MesColumnDescDef.IS_PRE_CLCT_PASS, false)).setDefValue("y");
		this.addColumn(new Column("remark", MesColumnDescDef.REMARK));
		
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		
		this.addIndex(new Index("pk_mes_lb_tpstru", IndexType.PRIMARY_KEY, new String[] { "lb_tpstru_id" }));
		// Unique on (lb_tp_id, tp_seq, pre_tp_seq). A step with two predecessors, say tp_seq 3
		// after steps 1 and 2, takes two rows, (3,1) and (3,2), but (3,1) cannot be stored twice
		// for the same route.
		this.addIndex(new Index("uk_mes_lb_tpstru", IndexType.UNIQUE, new String[] { "lb_tp_id", "tp_seq", "pre_tp_seq" }));
		this.addIndex(new Index("ix_mes_lb_tpstru_1", IndexType.NON_UNIQUE, new String[] { "wp_code" }));
	}

}
