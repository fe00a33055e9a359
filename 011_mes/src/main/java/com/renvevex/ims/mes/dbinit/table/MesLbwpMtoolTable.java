/*
 * Describes mes_lbwp_mtool, a log that links a label's pass through a step to a moeam_inc value,
 * the same name MoeamIncSequence uses. Its primary key spans lbwp_mtool_id and seq, so one id can
 * carry several rows numbered by seq. The layout mirrors mes_lbwp_post, which uses post_ld_id in
 * place of moeam_inc.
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
public class MesLbwpMtoolTable extends Table {

	public MesLbwpMtoolTable() {
		super("mes_lbwp_mtool", "标签流转工装日志表");
		this.setSystemCode("mes");
		this.addColumn(new Column("lbwp_mtool_id", MesColumnDescDef.LBWP_MTOOL_ID, false));
		this.addColumn(new Column("seq", MesColumnDescDef.SEQ, false));
		this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
		this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
		this.addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID, false));
		this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
		this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID));
		// moeam_inc is indexed below, so rows can be found from that value.
		this.addColumn(new Column("moeam_inc", MesColumnDescDef.MOEAM_INC, false));
		
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		
		// With this composite key, rows (id 5, seq 1) and (id 5, seq 2) can coexist, but a second
		// (5, 1) is rejected.
		this.addIndex(new Index("pk_mes_lbwp_mtool", IndexType.PRIMARY_KEY, new String[] { "lbwp_mtool_id", "seq" }));
		// mo_code leads this two-column index, so the index also serves queries on mo_code alone.
		this.addIndex(new Index("ix_mes_lbwp_mtool_1", IndexType.NON_UNIQUE, new String[] { "mo_code", "org_code" }));
		this.addIndex(new Index("ix_mes_lbwp_mtool_2", IndexType.NON_UNIQUE, new String[] { "lb_code" }));
		this.addIndex(new Index("ix_mes_lbwp_mtool_3", IndexType.NON_UNIQUE, new String[] { "lbwp_id" }));
		this.addIndex(new Index("ix_mes_lbwp_mtool_4", IndexType.NON_UNIQUE, new String[] { "moeam_inc" }));
	}

}
