/*
 * Describes mes_lb_tpwp, the per-step settings of a label route, keyed by lb_tpwp_id and linked to
 * its route through lb_tp_id. Most of its 27 columns are flags or type codes with defaults, so a
 * row inserted with only the identifying columns still gets a full set of settings. Flags use
 * "y"/"n" strings and type codes use integers; is_rnd_wp_type is the exception, an is_ column with
 * integer default 1. Indexes on wp_code and lb_tp_id support lookups by step code and by route.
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
public class MesLbTpwpTable extends Table {

	public MesLbTpwpTable() {
		super("mes_lb_tpwp", "标签工艺工序参数表");
		this.setSystemCode("mes");
		this.addColumn(new Column("lb_tpwp_id", MesColumnDescDef.LB_TPWP_ID, false));
		this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("lb_tp_id", MesColumnDescDef.LB_TP_ID, false));
		// tp_seq and seq get no default in this table, unlike tp_seq in mes_lb_tpstru.
		this.addColumn(new Column("tp_seq", MesColumnDescDef.TP_SEQ, false));
		this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
		this.addColumn(new Column("seq", MesColumnDescDef.SEQ, false));
		// The collection and ngdeal flags default to "y".
		this.addColumn(new Column("is_clct_wp", MesColumnDescDef.IS_CLCT_WP, false)).setDefValue("y");
		this.addColumn(new Column("is_ngdeal_wp", MesColumnDescDef.IS_NGDEAL_WP, false)).setDefValue("y");
		// These four flags default to "n"; is_bat_qc alone is added without the trailing false
		// argument.
		this.addColumn(new Column("is_bat_exec", MesColumnDescDef.IS_BAT_EXEC, false)).setDefValue("n");
		this.addColumn(new Column("is_rex_bat", MesColumnDescDef.IS_REX_BAT, false)).setDefValue("n");
		this.addColumn(new Column("is_tf_lb", MesColumnDescDef.IS_TF_LB, false)).setDefValue("n");
		this.addColumn(new Column("is_bat_qc", MesColumnDescDef.IS_BAT_QC)).setDefValue("n");
		this.addColumn(new Column("cl_lev_type", MesColumnDescDef.CL_LEV_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("lbwp_dpart_type", MesColumnDescDef.LBWP_DPART_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("is_retest", MesColumnDescDef.IS_RETEST, false)).setDefValue("n");
		// is_rnd_wp_type takes integer 1 rather than "y", rnd_wp_type defaults to 100, and
		// rnd_wp_nu and rnd_wp_de both default to 0.
		this.addColumn(new Column("is_rnd_wp_type", MesColumnDescDef.IS_RND_WP_TYPE, false)).setDefValue(1);
		this.addColumn(new Column("rnd_wp_type", MesColumnDescDef.RND_WP_TYPE, false)).setDefValue(100);
		this.addColumn(new Column("rnd_wp_nu", MesColumnDescDef.RND_WP_NU, false)).setDefValue(0);
		this.addColumn(new Column("rnd_wp_de", MesColumnDescDef.RND_WP_DE, false)).setDefValue(0);
		this.addColumn(new Column("rnd_ctl_type", MesColumnDescDef.RND_CTL_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("is_auto_rp", MesColumnDescDef.IS_AUTO_RP, false)).setDefValue("n");
		this.addColumn(new Column("bat_qc_rnd_type", MesColumnDescDef.BAT_QC_RND_TYPE, false)).setDefValue(1);
		// wrule_code, rework_tp_code and par_wp_grp have no default, while par_wp_grp_type
		// defaults to 0.
		this.addColumn(new Column("wrule_code", MesColumnDescDef.WRULE_CODE));
		this.addColumn(new Column("rework_tp_code", MesColumnDescDef.REWORK_TP_CODE));
		this.addColumn(new Column("par_wp_grp", MesColumnDescDef.PAR_WP_GRP));
		this.addColumn(new Column("par_wp_grp_type", MesColumnDescDef.PAR_WP_GRP_TYPE, false)).setDefValue(0);
		// wp_work_type defaults to 1 even though it is built with the two-argument Column.
		this.addColumn(new Column("wp_work_type", MesColumnDescDef.WP_WORK_TYPE)).setDefValue(1);
		
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		
		// Only lb_tpwp_id is unique here; the two secondary indexes are non-unique.
		this.addIndex(new Index("pk_mes_lb_tpwp", IndexType.PRIMARY_KEY, new String[] { "lb_tpwp_id" }));
		this.addIndex(new Index("ix_mes_lb_tpwp_1", IndexType.NON_UNIQUE, new String[] { "wp_code" }));
		this.addIndex(new Index("ix_mes_lb_tpwp_2", IndexType.NON_UNIQUE, new String[] { "lb_tp_id" }));
	}

}
