/*
 * Declares the bs_mo_tpwp table. The constructor names it and sets system code "bs", then adds the
 * identifying columns, then the flag and setting columns with their defaults. It finishes with a
 * primary key and a unique key. Rows are identified by mo_tpwp_id, while the unique key also
 * forbids two rows sharing the same mo_code, tp_code, tp_seq and org_code. mo_tpwp_id is also the
 * column that bs_mo_tpwp_pcb and bs_mo_tpwp_qctp use in their primary keys.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsMoTpwpTable extends Table {

	public BsMoTpwpTable() {
		super("bs_mo_tpwp", "工单工艺工序参数表");
		this.setSystemCode("bs");
		this.addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
		this.addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));
		this.addColumn(new Column("tp_seq", BsColumnDescDef.TP_SEQ, false));
		this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));

		// Unlike most flags, is_clct_wp and is_ngdeal_wp default to "y"; every other defaulted is_
		// column in this table defaults to "n".
		this.addColumn(new Column("is_clct_wp", BsColumnDescDef.IS_CLCT_WP, false)).setDefValue("y");
		this.addColumn(new Column("is_ngdeal_wp", BsColumnDescDef.IS_NGDEAL_WP, false)).setDefValue("y");
		this.addColumn(new Column("is_bat_exec", BsColumnDescDef.IS_BAT_EXEC, false)).setDefValue("n");
		this.addColumn(new Column("is_rex_bat", BsColumnDescDef.IS_REX_BAT, false)).setDefValue("n");
		this.addColumn(new Column("is_tf_lb", BsColumnDescDef.IS_TF_LB, false)).setDefValue("n");
		// is_bat_qc uses the two-argument Column constructor yet still gets a default, as do
		// is_auto_scrap, rp_scrap_times and the columns from wp_work_type onward.
		this.addColumn(new Column("is_bat_qc", BsColumnDescDef.IS_BAT_QC)).setDefValue("n");
		this.addColumn(new Column("cl_lev_type", BsColumnDescDef.CL_LEV_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("lbwp_dpart_type", BsColumnDescDef.LBWP_DPART_TYPE, false)).setDefValue(0);
		// is_retest and is_rnd_wp_type pass false but, unlike the other is_ columns here, get no
		// default.
		this.addColumn(new Column("is_retest", BsColumnDescDef.IS_RETEST, false));
		this.addColumn(new Column("is_rnd_wp_type", BsColumnDescDef.IS_RND_WP_TYPE, false));
		// rnd_wp_type defaults to 100. The next two columns default to BigDecimal.ZERO rather than
		// an int, as do rp_scrap_times, lb_stdqty, lbwp_max_dpart and lbwp_min_dpart.
		this.addColumn(new Column("rnd_wp_type", BsColumnDescDef.RND_WP_TYPE, false)).setDefValue(100);
		this.addColumn(new Column("rnd_wp_nu", BsColumnDescDef.RND_WP_NU, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("rnd_wp_de", BsColumnDescDef.RND_WP_DE, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("rnd_ctl_type", BsColumnDescDef.RND_CTL_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("is_auto_rp", BsColumnDescDef.IS_AUTO_RP, false)).setDefValue("n");
		this.addColumn(new Column("is_auto_scrap", BsColumnDescDef.IS_AUTO_SCRAP)).setDefValue("n");
		this.addColumn(new Column("rp_scrap_times", BsColumnDescDef.RP_SCRAP_TIMES)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("bat_qc_rnd_type", BsColumnDescDef.BAT_QC_RND_TYPE, false)).setDefValue(1);
		this.addColumn(new Column("wrule_code", BsColumnDescDef.WRULE_CODE));
		this.addColumn(new Column("rework_tp_code", BsColumnDescDef.REWORK_TP_CODE));
		this.addColumn(new Column("par_wp_grp", BsColumnDescDef.PAR_WP_GRP));
		this.addColumn(new Column("par_wp_grp_type", BsColumnDescDef.PAR_WP_GRP_TYPE, false)).setDefValue(0);
		// lbcre_type defaults to 10; together with rnd_wp_type at 100, these are the only defaults
		// above 2 in this table.
		this.addColumn(new Column("lbcre_type", BsColumnDescDef.LBCRE_TYPE, false)).setDefValue(10);
		this.addColumn(new Column("new_lbtype_code", BsColumnDescDef.NEW_LBTYPE_CODE));
		this.addColumn(new Column("lb_stdqty", BsColumnDescDef.LB_STDQTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("lbrule_code", BsColumnDescDef.LBRULE_CODE));
		this.addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE));
		this.addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE));
		this.addColumn(new Column("is_pspl_fst", BsColumnDescDef.IS_PSPL_FST, false)).setDefValue("n");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		this.addColumn(new Column("wp_work_type", BsColumnDescDef.WP_WORK_TYPE)).setDefValue(1);
		this.addColumn(new Column("data_trans_type", BsColumnDescDef.DATA_TRANS_TYPE)).setDefValue(1);
		this.addColumn(new Column("smt_subqty_type", BsColumnDescDef.SMT_SUBQTY_TYPE)).setDefValue(0);
		this.addColumn(new Column("lbwp_dpart_dtsrc", BsColumnDescDef.LBWP_DPART_DTSRC)).setDefValue(0);
		this.addColumn(new Column("lbwp_max_dpart", BsColumnDescDef.LBWP_MAX_DPART)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("lbwp_min_dpart", BsColumnDescDef.LBWP_MIN_DPART)).setDefValue(BigDecimal.ZERO);

		this.addIndex(new Index("pk_bs_mo_tpwp", IndexType.PRIMARY_KEY, new String[]{"mo_tpwp_id"}));
		// The unique key spans mo_code, tp_code, tp_seq and org_code but not wp_code or seq. Two
		// rows that differ only in wp_code or seq therefore violate it. For example, the
		// combination mo_code M1, tp_code T1, tp_seq 1, org_code O1 may appear only once.
		this.addIndex(new Index("uk_bs_mo_tpwp", IndexType.UNIQUE, new String[]{"mo_code", "tp_code", "tp_seq", "org_code"}));
	}
}
