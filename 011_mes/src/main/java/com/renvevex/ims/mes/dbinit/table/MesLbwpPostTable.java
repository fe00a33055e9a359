/*
 * Describes mes_lbwp_post, a log of post records for a label at a step, each referencing a
 * post_ld_id. Rows are keyed by lbwp_post_id plus seq, so one id may own several rows numbered by
 * seq. Like the other label logs it is partitioned monthly on created_date, with indexes for
 * lookups by work order, label, lbwp_id and post_ld_id.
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
public class MesLbwpPostTable extends Table {

	public MesLbwpPostTable() {
		super("mes_lbwp_post", "标签流转上岗日志表");
		this.setSystemCode("mes");
		this.addColumn(new Column("lbwp_post_id", MesColumnDescDef.LBWP_POST_ID, false));
		this.addColumn(new Column("seq", MesColumnDescDef.SEQ, false));
		this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
		this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
		this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID, false));
		this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
		// lbwp_id is the only column here built without the trailing false argument.
		this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID));
		this.addColumn(new Column("post_ld_id", MesColumnDescDef.POST_LD_ID, false));
		
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		
		this.addIndex(new Index("pk_mes_lbwp_post", IndexType.PRIMARY_KEY, new String[] { "lbwp_post_id", "seq" }));
		this.addIndex(new Index("ix_mes_lbwp_post_1", IndexType.NON_UNIQUE, new String[] { "mo_code", "org_code" }));
		this.addIndex(new Index("ix_mes_lbwp_post_2", IndexType.NON_UNIQUE, new String[] { "lb_code" }));
		this.addIndex(new Index("ix_mes_lbwp_post_3", IndexType.NON_UNIQUE, new String[] { "lbwp_id" }));
		// This index lets rows be found by post_ld_id.
		this.addIndex(new Index("ix_mes_lbwp_post_4", IndexType.NON_UNIQUE, new String[] { "post_ld_id" }));
	}

}
