package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Master model registered as "bs/bsMoMas" over model code "bs_mo", with attachments supported.
 * Each child SubDataModel added below reads its rows by the master's org_code and mo_code.
 */
@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {

	/**
	 * Spring fills these fields only after the constructor has returned, so the constructor must
	 * not use them. All setup below relies only on literals and static helpers.
	 */
	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private FormatHelper formatHelper;
	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;
	@Autowired
	private BsMoService bsMoService;
	@Autowired
	BsServiceIntercept bsServiceIntercept;
	private DataRow result;
	private static final String ADD_GROUP = "add_group";
	public static final int ERROR_MESSAGE_COUNT = 3;

	/**
	 * Builds the whole model tree once: master query, defaults and rules, then one SubDataModel
	 * per child table. The local baseSelectSql is reused for every child, so each child must call
	 * setBaseSelectSql before the variable is reassigned.
	 */
	public BsMoMasModel() {
		this.setModelCode("bs_mo");
		// The derived table is aliased bs_mo, so every later join on bs_mo reads the filtered,
		// schedule-merged rows and not the raw bs_mo table. Only orders whose phase has
		// bs_phase.phase_type = 5 are returned, because that join is inner; an order with no
		// matching phase row is dropped. pbdate and pedate come from bs_mo_sched and fall back to
		// init_pbdate and init_pedate when the schedule value is null or there is no schedule row.
		// pspl_fst_pqty, pspl_fst_rate and pspl_fst_times are always returned as 0, cast to
		// numeric(20,6) so they carry a numeric type.
		String baseSelectSql ="select bs_mo.*,vi_bs_prod.prod_name,vi_bs_prod.mg_type,vi_bs_prod.prod_desc,vi_bs_prod.prod_model,bs_phase_mas.phase_resource, \n"
				+ "bs_cust.cust_name,bs_wplan.prod_lotno as wplan_prod_lotno,bs_sup.sup_name,bs_pt.pt_name,bs_pl.pl_name,bs_tp.tp_name,bs_lbtype.lbtype_name init_lbtype_name,bs_lbrule.lbrule_name,bs_pl.pl_type,bs_store.store_name as vm_store_name,bs_mtrl_sku_hd.sku_name as prod_sku_name,bs_olbrule.olbrule_name,bs_label_temp.label_temp_name,ims_org.org_name,\n"
				+ "cast (0 as numeric(20,6)) pspl_fst_pqty, \n"
				+ "cast (0 as numeric(20,6)) pspl_fst_rate, \n"
				+ "cast (0 as numeric(20,6)) pspl_fst_times, \n"
				+ "bs_mo_analy.mtrlfull_stat, \n"
				+ "bs_mo_analy.analy_code, \n"
				+ "bs_mo_analy.mtrlfull_bqty, \n"
				+ "bs_mo_sched.is_slock, \n"
				+ "bs_mo_sched.slock_user, \n"
				+ "ims_user.user_name slock_name, \n"
				+ "bs_mo_sched.slock_date, \n"
				+ "bs_wplan_analy.alloc_code, \n" 
				+ "bs_mtrl_mas.draw_no, \n" 
				+ "bs_wplan_mas.pro_code, \n" 
				+ "bs_pro_info.pro_name, \n" 
				+ "bs_mo_mas.mo_level, \n" 
				+ "bs_mo_mas.use_job, \n" 
				+ "bs_mo_mas.use_job_lb, \n" 
				+ "bs_mo_mas.wc_code, \n" 
				+ "bs_wc.wc_name, \n" 
				+ "bs_mo_mas.team_code, \n" 
				+ "bs_mo_mas.prod_fixtp_ver, \n" 
				+ "bs_team.team_name, \n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from (with tmp_mo as (\n"
				+ "  select a.*,b.phase_name \n"
				+ "from bs_mo a\n"
				+ "    inner join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code\n"
				+ "where b.phase_type= 5 \n"
				+ ")\n"
				+ "select a.*,c.pl_code,c.person_num,c.std_cy,\n"
				+ "case when c.pbdate is null then a.init_pbdate else c.pbdate end pbdate, \n"
				+ "case when c.pedate is null then a.init_pedate else c.pedate end pedate\n"
				+ "from tmp_mo a\n"
				+ "left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n"
				+ ") bs_mo \n"
				+ "left join ims_org on bs_mo.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mo.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code\n"
				+ "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code \n"
				+ "left join bs_wplan on bs_mo.org_code = bs_wplan.org_code and bs_mo.wplan_code = bs_wplan.wplan_code \n"
				+ "left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code \n"
				+ "left join bs_sup on  bs_sup.sup_code = bs_mo.sup_code \n"
				+ "left join bs_pt on  bs_pt.org_code = bs_mo.org_code and bs_pt.pt_code = bs_mo.pt_code \n"
				+ "left join bs_pl on  bs_pl.org_code = bs_mo.org_code and bs_pl.pl_code = bs_mo.pl_code \n"
				+ "left join bs_store on  bs_store.org_code = bs_mo.org_code and bs_store.store_code = bs_mo.vm_store_code \n"
				+ "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mo.org_code and bs_mtrl_sku_hd.mtrl_code=bs_mo.prod_code and bs_mtrl_sku_hd.sku_code = bs_mo.prod_sku_code \n"
				+ "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n"
				+ "left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n"
				+ "left join bs_lbtype on bs_lbtype.org_code = bs_mo.org_code and bs_lbtype.lbtype_code = bs_mo.init_lbtype_code \n"
				+ "left join bs_lbrule on bs_lbrule.org_code = bs_mo.org_code and bs_lbrule.lbrule_code = bs_mo.lbrule_code \n"
				+ "left join bs_olbrule on bs_olbrule.org_code = bs_mo.org_code and bs_olbrule.olbrule_code = bs_mo.olbrule_code \n"
				+ "left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo.label_temp_code \n"
				+ "left join bs_wplan_analy on bs_mo.org_code=bs_wplan_analy.org_code and bs_mo.wplan_code=bs_wplan_analy.wplan_code \n"
				+ " left join bs_mo_analy on bs_mo.org_code=bs_mo_analy.org_code and bs_mo.mo_code=bs_mo_analy.mo_code \n " 
				+ "left join ims_user on ims_user.user_code = bs_mo_sched.slock_user \n" 
				+ "left join bs_mo_mas on bs_mo_mas.org_code = bs_mo.org_code and bs_mo_mas.mo_code = bs_mo.mo_code \n"
				+ "left join bs_wplan_mas on bs_wplan_mas.org_code = bs_mo.org_code and bs_wplan_mas.wplan_code = bs_mo.wplan_code \n"
				+ "left join bs_phase_mas on bs_phase_mas.org_code = bs_mo.org_code and bs_phase_mas.phase_code = bs_mo.phase_code \n"
				+ "left join bs_pro_info on bs_wplan_mas.org_code = bs_pro_info.org_code and bs_wplan_mas.pro_code = bs_pro_info.pro_code \n"
				+ "left join bs_mtrl_mas on bs_mtrl_mas.org_code = bs_mo.org_code and bs_mtrl_mas.mtrl_code = bs_mo.prod_code \n"
				+ "left join bs_wc on bs_wc.org_code = bs_mo_mas.org_code and bs_wc.wc_code = bs_mo_mas.wc_code \n"
				+ "left join bs_team on bs_team.org_code = bs_mo_mas.org_code and bs_team.team_code = bs_mo_mas.team_code \n";
		this.setBaseSelectSql(baseSelectSql);
		// The bs_mo_mas columns in the select (mo_level, use_job, use_job_lb, wc_code, team_code,
		// prod_fixtp_ver) come through a left join. They are null when the order has no bs_mo_mas
		// row, and wc_name and team_name then are null too.
		this.setParallelTables(new String[]{"bs_mo_mas"});
		// Initial values for a new order. Flags use the strings "y" and "n", and type and status
		// fields start at the integers shown. std_cy is set as a BigDecimal to match its numeric
		// column.
		this.setDefaultValueProvider(values->{
			values.setInt("mo_type", 0);
			values.setInt("include_pos", 0);
			values.setString("is_outs", "n");
			values.setInt("mo_stat", 1);
			values.setInt("mo_mp_stat",0);
			values.setInt("mo_job_stat", 1);
			values.setInt("mtrl_mp_stat", 0);
			values.setInt("mo_omtrl_type", 0);
			values.setString("is_over", "n");
			values.setString("is_bonded", "n");
			values.setString("is_prochk", "n");
			values.setString("is_cancel", "n");
			values.setInt("fl_rule", 1);
			values.setInt("rcv_type", 0);
			values.setInt("rcv_stat", 0);
			values.setString("is_tf_lock", "n");
			values.setString("is_complex_mo", "n");
			values.setString("have_paused", "n");
			values.setString("is_mtrlover", "n");
			values.setInt("lbcre_type", 10);
			values.setInt("pspl_fst_type", 0);
			values.setString("is_complex_mo", "n");
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setInt("mo_level", 3);
			values.setInt("moprewk_stat", 0);
		});
		this.setUpdateWhereColumns(new String[]{
				"phase_code","is_bonded","prod_code","tp_code","bom_ver","pl_code",
				"pl_name","cust_code","cal_res_type","std_cy","p_qty","person_num",
				"init_pbdate","init_pedate","include_pos","wplan_code",
				"pspl_fst_pqty","pspl_fst_rate","pspl_fst_times","wc_code","team_code"
		});
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
		this.addVerificationRule(new UpdateRelationVerificationRule("wplan_code","bs_wplan", CoreUtils.bitOr(69641L)));
		this.addVerificationRule(new UpdateRelationVerificationRule("phase_code","bs_phase", CoreUtils.bitOr(16393L)));
		this.addVerificationRule(new UpdateNumberVerificationRule("p_qty", 512L));
		this.add(new ImsAttsDataModel());

		SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
		// mn_code is returned under the alias mo_code, so child rows carry the master's key name.
		// Rows are filtered by the :org_code and :mo_code parameters.
		baseSelectSql = "select bs_mn_store.global_id,bs_mn_store.mn_code as mo_code, bs_mn_store.org_code,bs_mn_store.store_code,\n"
				+ "bs_mn_store.created_by , \n"
				+ "bs_mn_store.created_date , \n"
				+ "bs_mn_store.updated_by , \n"
				+ "bs_mn_store.updated_date , \n"
				+ "bs_store.store_name, \n"
				+ "ims_org.org_name, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "bs_mn_store.remark \n"
				+ "from bs_mn_store \n"
				+ "left join ims_org on bs_mn_store.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mn_store.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mn_store.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_store on bs_store.org_code = bs_mn_store.org_code and bs_store.store_code = bs_mn_store.store_code \n"
				+ "where bs_mn_store.org_code=:org_code and bs_mn_store.mn_code=:mo_code\n";
		bsMnStoreModel.setBaseSelectSql(baseSelectSql);
		// The name list holds store_name, the column this query joins from bs_store. Keep the two
		// in step when display columns are added.
		bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code","bs_store",CoreUtils.bitOr(66057L), new String[]{"store_name"}));
		this.add(bsMnStoreModel);

        SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
		baseSelectSql = "select bs_mn_mtrl.* ,\n"
				+ "bs_mtrl.mtrl_name, \n"
				+ "bs_mtrl.mtrl_desc, \n"
				+ "bs_mtrl.mtrl_spcl, \n"
				+ "bs_mtrl.mtrl_lev, \n"
				+ "bs_mtrl.munit, \n"
				+ "bs_mtrl.is_use_sku, \n"
				+ "bs_mtrl.is_bomver_ctrl, \n"
				+ "bs_mtrl.mg_type, \n"
				+ "ims_org.org_name, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "bs_mtrl.is_led \n"
				+ "from bs_mn_mtrl \n"
				+ "left join ims_org on bs_mn_mtrl.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mn_mtrl.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mn_mtrl.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n"
				+ "where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :mo_code\n";
		bsMnMtrlModel.setBaseSelectSql(baseSelectSql);
		// seq is auto-numbered from base 1. bs_mn_opts pairs its rows with a material line through
		// this seq.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);
		bsMnMtrlModel.setDefaultValueProvider(values->{
			values.setString("not_merge", "n");
			values.setInt("mn_src_type", 2);
			values.setInt("mtrl_lev",3);
			values.setNumeric("fl_day",BigDecimal.ONE);
		});
		// The listed bs_mtrl columns match those the bs_mn_mtrl query selects from bs_mtrl. Keep
		// both lists aligned.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code","bs_mtrl",CoreUtils.bitOr(9L),
				new String[]{"mtrl_name","mtrl_desc","is_led","is_use_sku","mtrl_spcl","mtrl_lev","mg_type","is_bomver_ctrl"}));
		// nn_qty and tn_qty receive 0 and DbConstants.QTY_MAX_VALUE as their bounds, so a negative
		// quantity falls outside the range.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("nn_qty",2048L,BigDecimal.valueOf(0l),DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty",2048L,BigDecimal.valueOf(0l),DbConstants.QTY_MAX_VALUE));
		this.add(bsMnMtrlModel);
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day", 36864L));

        SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
		// bs_mn_mtrl is joined on org_code, mtrl_code, mn_code and seq. is_main and main_code
		// therefore come from the material line with the same seq. An option whose seq has no
		// matching line gets nulls for both.
		baseSelectSql = "select bs_mn_opts.* ,\n"
				+ "bs_mn_mtrl.is_main, \n"
				+ "bs_mn_mtrl.main_code, \n"
				+ "bs_mtrl.mtrl_desc, \n"
				+ "bs_mtrl.mtrl_name, \n"
				+ "bs_mtrl.is_use_sku, \n"
				+ "bs_mtrl.is_bomver_ctrl, \n"
				+ "bs_mtrl.mg_type, \n"
				+ "bs_mtrl.mtrl_lev, \n"
				+ "bs_mtrl_sku_hd.sku_name, \n"
				+ "bs_sup.sup_name, \n"
				+ "ims_org.org_name, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "bs_mtrl.is_led \n"
				+ "from bs_mn_opts \n"
				+ "left join ims_org on bs_mn_opts.org_code = ims_org.org_code\n"
				+ "left join bs_sup on  bs_sup.sup_code = bs_mn_opts.sup_code \n"
				+ "left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n"
				+ "left join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n"
				+ "and bs_mn_opts.mtrl_code = bs_mn_mtrl.mtrl_code \n"
				+ "and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code \n " 
				+ "and bs_mn_mtrl.seq = bs_mn_opts.seq \n "
				+ "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mn_opts.org_code \n"
				+ "and bs_mtrl_sku_hd.mtrl_code = bs_mn_opts.mtrl_code \n"
				+ "and bs_mtrl_sku_hd.sku_code = bs_mn_opts.sku_code \n"
				+ "where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:mo_code\n";
		bsMnOptsModel.setBaseSelectSql(baseSelectSql);
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");
		bsMnOptsModel.setAutoIncBaseNum(1);
		this.add(bsMnOptsModel);

		SubDataModel bsMoRmaModel = new SubDataModel("bs_mo_rma");
		baseSelectSql = "select bs_mo_rma.*, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "ims_org.org_name \n"
				+ "from bs_mo_rma \n"
				+ "left join ims_org on bs_mo_rma.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mo_rma.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_rma.updated_by=vi_updated_name.user_code\n"
				+ "where bs_mo_rma.org_code=:org_code and bs_mo_rma.mo_code = :mo_code \n";
		bsMoRmaModel.setBaseSelectSql(baseSelectSql);
		this.add(bsMoRmaModel);

        SubDataModel bsMoMnMtool = new SubDataModel("bs_mo_mn_mtool");
		// bs_mtool_md is joined twice: once for the row's own mmd_code, and as alias a for
		// main_mmd_code, which gives main_mmd_name.
		baseSelectSql = "select bs_mo_mn_mtool.*, \n"
				+ "ims_org.org_name, \n"
				+ "bs_wp.wp_name, \n"
				+ "bs_mtool_md.mmd_name, \n"
				+ "bs_mtool_md.mmd_type, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "a.mmd_name as main_mmd_name\n"
				+ "from bs_mo_mn_mtool \n"
				+ "left join ims_org on bs_mo_mn_mtool.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mo_mn_mtool.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_mn_mtool.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_mn_mtool.org_code and bs_wp.wp_code = bs_mo_mn_mtool.wp_code \n"
				+ "left join bs_mtool_md on bs_mtool_md.org_code = bs_mo_mn_mtool.org_code and bs_mtool_md.mmd_code = bs_mo_mn_mtool.mmd_code \n"
				+ "left join bs_mtool_md a on a.org_code = bs_mo_mn_mtool.org_code and a.mmd_code = bs_mo_mn_mtool.main_mmd_code \n"
				+ "where bs_mo_mn_mtool.org_code=:org_code and bs_mo_mn_mtool.mo_code = :mo_code\n";
		bsMoMnMtool.setBaseSelectSql(baseSelectSql);
		bsMoMnMtool.setAutoIncColumnCode("seq");
		bsMoMnMtool.setAutoIncBaseNum(1);
		// A new tool row starts as the main tool, with dosage zero.
		bsMoMnMtool.setDefaultValueProvider(values->{
			values.setString("is_main_mmd", "y");
			values.setNumeric("dosage", BigDecimal.ZERO);
		});
		this.add(bsMoMnMtool);

		SubDataModel bsMoMnPost = new SubDataModel("bs_mo_mn_post");
		baseSelectSql = "select bs_mo_mn_post.*, \n"
				+ "ims_org.org_name, \n"
				+ "bs_wp.wp_name, \n"
				+ "bs_post.ps_name, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "bs_gop.gop_name\n"
				+ "from bs_mo_mn_post \n"
				+ "left join ims_org on bs_mo_mn_post.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mo_mn_post.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_mn_post.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_mn_post.org_code and bs_wp.wp_code = bs_mo_mn_post.wp_code \n"
				+ "left join bs_post on bs_post.org_code = bs_mo_mn_post.org_code and bs_post.ps_code = bs_mo_mn_post.ps_code \n"
				+ "left join bs_gop on bs_gop.org_code = bs_mo_mn_post.org_code and bs_gop.gop_code = bs_mo_mn_post.gop_code \n"
				+ "where bs_mo_mn_post.org_code = :org_code and bs_mo_mn_post.mo_code = :mo_code";
		bsMoMnPost.setBaseSelectSql(baseSelectSql);
		bsMoMnPost.setAutoIncColumnCode("seq");
		bsMoMnPost.setAutoIncBaseNum(1);
		bsMoMnPost.setDefaultValueProvider(values->{
			values.setInt("std_pnum", 0);
		});
		this.add(bsMoMnPost);

        SubDataModel bsMoMtrlloc = new SubDataModel("bs_mo_mtrlloc");
		// dev_name is '-' when the device code is '-', and also when no bs_dev row matches. In
		// that case bs_dev.dev_code is null, the != test is not true, and the else branch is
		// taken. N'-' is a national-character string literal.
		baseSelectSql ="select bs_mo_mtrlloc.*,ims_org.org_name, \n"
				+ "case when bs_dev.dev_code != N'-' then bs_dev.dev_name else N'-' end as dev_name, \n"
				+ "case when bs_dev.pl_code != N'-' then bs_pl.pl_name else N'-' end as pl_name, \n"
				+ "case when bs_wp.wp_code != N'-' then bs_wp.wp_name else N'-' end as wp_name, \n"
				+ "bs_mtrl.mtrl_name, \n"
				+ "bs_mo_mtrlloc_mas.auto_mp, \n"
				+ "bs_mo_mtrlloc_mas.auto_ld, \n"
				+ "bs_mo_mtrlloc_mas.assy_seq, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "bs_mtrl_sku_hd.sku_name \n"
				+ "from bs_mo_mtrlloc \n"
				+ "left join ims_org on bs_mo_mtrlloc.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mo_mtrlloc.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_mtrlloc.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_mtrlloc.org_code and bs_wp.wp_code = bs_mo_mtrlloc.wp_code \n"
				+ "left join bs_pl on bs_pl.org_code = bs_mo_mtrlloc.org_code and bs_pl.pl_code = bs_mo_mtrlloc.pl_code \n"
				+ "left join bs_dev on bs_dev.org_code = bs_mo_mtrlloc.org_code and bs_dev.dev_code = bs_mo_mtrlloc.dev_code \n"
				+ "left join bs_mtrl on bs_mtrl.org_code = bs_mo_mtrlloc.org_code and bs_mtrl.mtrl_code = bs_mo_mtrlloc.mtrl_code \n"
				+ "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mtrl_sku_hd.sku_code = bs_mo_mtrlloc.sku_code \n"
				+ "left join bs_mo_mtrlloc_mas on bs_mo_mtrlloc_mas.mtrlloc_id = bs_mo_mtrlloc.mtrlloc_id \n"
				+ "where bs_mo_mtrlloc.org_code = :org_code and bs_mo_mtrlloc.mo_code = :mo_code";
		bsMoMtrlloc.setBaseSelectSql(baseSelectSql);
		bsMoMtrlloc.setAutoIncColumnCode("seq");
		bsMoMtrlloc.setAutoIncBaseNum(1);
		bsMoMtrlloc.setDefaultValueProvider(values->{
			values.setInt("std_pnum", 0);
		});
		this.add(bsMoMtrlloc);

		SubDataModel bsMoSchedWp = new SubDataModel("bs_mo_sched_wp");
		// wp_code and wp_name are reached through bs_mo_tpwp by mo_tpwp_id. A schedule row whose
		// mo_tpwp_id has no tpwp row shows neither.
		baseSelectSql = "select bs_mo_sched_wp.*, \n"
				+ "ims_org.org_name, \n"
				+ "bs_wp.wp_name, \n"
				+ "bs_wu.wu_name, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "bs_mo_tpwp.wp_code \n"
				+ "from bs_mo_sched_wp \n"
				+ "left join ims_org on bs_mo_sched_wp.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mo_sched_wp.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_sched_wp.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = bs_mo_sched_wp.mo_tpwp_id \n"
				+ "left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code \n"
				+ "left join bs_wu on bs_wu.org_code = bs_mo_sched_wp.org_code and bs_wu.wu_code = bs_mo_sched_wp.wu_code \n"
				+ "where bs_mo_sched_wp.org_code = :org_code and bs_mo_sched_wp.mo_code = :mo_code";
		bsMoSchedWp.setBaseSelectSql(baseSelectSql);
		bsMoSchedWp.setAutoIncColumnCode("seq");
		bsMoSchedWp.setAutoIncBaseNum(1);
		bsMoSchedWp.setDefaultValueProvider(values->{
			values.setNumeric("std_pnum", BigDecimal.ZERO);
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setString("is_cancel", "n");
		});
		this.add(bsMoSchedWp);

        SubDataModel bsMoProg = new SubDataModel("bs_mo_prog");
		// ims_user is joined twice: the plain alias gives tb_user_name and alias a gives
		// tf_user_name. A null user code leaves that name null.
		baseSelectSql = "select bs_mo_prog.*,ims_org.org_name,bs_pl.pl_name,ims_user.user_name tb_user_name, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "a.user_name tf_user_name \n"
				+ "from bs_mo_prog \n"
				+ "left join ims_org on bs_mo_prog.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mo_prog.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_prog.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_pl on bs_pl.org_code = bs_mo_prog.org_code and bs_pl.pl_code = bs_mo_prog.pl_code \n"
				+ "left join ims_user on ims_user.user_code = bs_mo_prog.tb_user \n"
				+ "left join ims_user a on a.user_code = bs_mo_prog.tf_user \n"
				+ "where bs_mo_prog.org_code = :org_code and bs_mo_prog.mo_code = :mo_code";
		bsMoProg.setBaseSelectSql(baseSelectSql);
		bsMoProg.setAutoIncColumnCode("seq");
		bsMoProg.setAutoIncBaseNum(1);
		bsMoProg.setDefaultValueProvider(values->{
			values.setNumeric("t_qty", BigDecimal.ZERO);
			values.setNumeric("top_t_qty", BigDecimal.ZERO);
			values.setNumeric("bot_t_qty", BigDecimal.ZERO);
			values.setNumeric("one_t_qty", BigDecimal.ZERO);
			values.setNumeric("two_t_qty", BigDecimal.ZERO);
			values.setNumeric("scrap_qty", BigDecimal.ZERO);
			values.setNumeric("ld_dpart", BigDecimal.ZERO);
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setNumeric("old_t_qty", BigDecimal.ZERO);
			values.setNumeric("old_top_t_qty", BigDecimal.ZERO);
			values.setNumeric("old_bot_t_qty", BigDecimal.ZERO);
			values.setNumeric("old_one_t_qty", BigDecimal.ZERO);
			values.setNumeric("old_two_t_qty", BigDecimal.ZERO);
		});
		this.add(bsMoProg);

        SubDataModel bsMoProgWp = new SubDataModel("bs_mo_prog_wp");
		// As with the schedule rows, wp_code and wp_name come through bs_mo_tpwp by mo_tpwp_id.
		// wu_name is '-' when wu_code is '-', and also when the code is null.
		baseSelectSql = "select bs_mo_prog_wp.*, \n"
				+ "ims_org.org_name,bs_wp.wp_name, case when bs_mo_prog_wp.wu_code != N'-' then bs_wu.wu_name else N'-' end as wu_name,bs_mo_tpwp.wp_code, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "ims_user.user_name tb_user_name,a.user_name tf_user_name \n"
				+ "from bs_mo_prog_wp \n"
				+ "left join ims_org on bs_mo_prog_wp.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_mo_prog_wp.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_prog_wp.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = bs_mo_prog_wp.mo_tpwp_id \n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n"
				+ "left join bs_wu on bs_wu.org_code = bs_mo_prog_wp.org_code and bs_wu.wu_code = bs_mo_prog_wp.wu_code \n"
				+ "left join ims_user on ims_user.user_code = bs_mo_prog_wp.tb_user \n"
				+ "left join ims_user a on a.user_code = bs_mo_prog_wp.tf_user \n"
				+ "where bs_mo_prog_wp.org_code = :org_code and bs_mo_prog_wp.mo_code = :mo_code";
		bsMoProgWp.setBaseSelectSql(baseSelectSql);
		bsMoProgWp.setAutoIncColumnCode("seq");
		bsMoProgWp.setAutoIncBaseNum(1);
		bsMoProgWp.setDefaultValueProvider(values->{
			values.setInt("wp_ld_stat", 0);
			values.setInt("wp_mtld_stat", 0);
			values.setInt("wp_pstld_stat", 0);
			values.setInt("wp_stat", 1);
			values.setString("is_cancel", "n");
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setNumeric("wp_tqty", BigDecimal.ZERO);
			values.setNumeric("wp_psqty", BigDecimal.ZERO);
			values.setNumeric("wp_fpsqty", BigDecimal.ZERO);
			values.setNumeric("wp_ngqty", BigDecimal.ZERO);
			values.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
			values.setNumeric("wp_scqty", BigDecimal.ZERO);
			values.setNumeric("wp_rwqty", BigDecimal.ZERO);
			values.setNumeric("wp_mjqty", BigDecimal.ZERO);
			values.setNumeric("wp_flqty", BigDecimal.ZERO);
			values.setNumeric("wp_clqty", BigDecimal.ZERO);
		});
		this.add(bsMoProgWp);

		SubDataModel bsMoTpwp = new SubDataModel("bs_mo_tpwp");
		baseSelectSql = "select bs_mo_tpwp.*, \n"
		+ "ims_org.org_name,bs_wp.wp_name, \n"
		+ "bs_tp.tp_name bs_rework_tp_name,\n"
		+ "bs_lbtype.lbtype_name new_lbtype_name, \n" 
		+ "bs_lbrule.lbrule_name, \n" 
		+ "bs_olbrule.olbrule_name, \n" 
		+ "vi_created_name.created_name, \n"
		+ "vi_updated_name.updated_name, \n"
		+ "bs_label_temp.label_temp_name \n" 
		+ "from bs_mo_tpwp \n"
		+ "left join ims_org on bs_mo_tpwp.org_code = ims_org.org_code\n"
		+ "left join vi_created_name on bs_mo_tpwp.created_by=vi_created_name.user_code\n"
		+ "left join vi_updated_name on bs_mo_tpwp.updated_by=vi_updated_name.user_code\n"
		+ "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n"
		+ "left join bs_tp on bs_tp.org_code = bs_mo_tpwp.org_code and bs_tp.tp_code = bs_mo_tpwp.rework_tp_code \n"
		+ "left join bs_lbtype on bs_lbtype.org_code = bs_mo_tpwp.org_code and bs_lbtype.lbtype_code = bs_mo_tpwp.new_lbtype_code \n"
		+ "left join bs_lbrule on bs_lbrule.org_code = bs_mo_tpwp.org_code and bs_lbrule.lbrule_code = bs_mo_tpwp.lbrule_code \n"
		+ "left join bs_olbrule on bs_olbrule.org_code = bs_mo_tpwp.org_code and bs_olbrule.olbrule_code = bs_mo_tpwp.olbrule_code \n"
		+ "left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo_tpwp.label_temp_code \n"
		+ "where bs_mo_tpwp.org_code = :org_code and bs_mo_tpwp.mo_code = :mo_code";
		bsMoTpwp.setBaseSelectSql(baseSelectSql);
		// tp_seq is auto-numbered from 1. The job-detail, attribute and QC children sort by this
		// value after joining it in.
		bsMoTpwp.setAutoIncColumnCode("tp_seq");
		bsMoTpwp.setAutoIncBaseNum(1);
		bsMoTpwp.setDefaultValueProvider(values->{
			values.setString("is_clct_wp", "y");
			values.setString("is_ngdeal_wp", "y");
			values.setString("is_bat_exec", "n");
			values.setString("is_rex_bat", "n");
			values.setString("is_tf_lb", "n");
			values.setString("is_bat_qc", "n");
			values.setInt("cl_lev_type", 0);
			values.setInt("lbwp_dpart_type", 0);
			values.setString("is_retest", "n");
			values.setInt("is_rnd_wp_type", 0);
			values.setInt("rnd_wp_type", 100);
			values.setInt("rnd_wp_nu",0);
			values.setInt("rnd_wp_de", 0);
			values.setInt("rnd_ctl_type", 0);
			values.setString("is_auto_rp", "n");
			values.setInt("bat_qc_rnd_type", 1);
			values.setInt("par_wp_grp_type", 0);
			values.setInt("lbcre_type", 10);
			values.setInt("wp_work_type", 1);
			values.setNumeric("lb_stdqty", BigDecimal.ZERO);
			values.setString("is_pspl_fst", "n");
		});
		this.add(bsMoTpwp);

		SubDataModel masMoJobDt = new SubDataModel("mas_mo_job_dt");
		// The inner joins drop any detail row that has no matching mas_mo_job, bs_mo_tpwp or bs_wp
		// row. The order filter is on j.mo_code. tp_seq comes from the bs_mo_tpwp row of the same
		// order with the same wp_code, so a wp_code on two tpwp rows of one order returns the
		// detail row twice. The outer select exposes the joined columns, tp_seq among them, under
		// the alias mas_mo_job_dt. Its where 1=1 is always true and only keeps a where clause in
		// place.
		baseSelectSql = "select * from \n"
		+ "(select \n"
		+ "d.*, \n"
		+ "t.tp_seq, \n"
		+ "j.mo_job_type, \n"
		+ "j.mo_job_stat, \n"
		+ "j.job_audit_stat, \n"
		+ "bs_wc.wc_name, \n"
		+ "bs_team.team_name, \n"
		+ "bs_dev.dev_name, \n"
		+ "bs_emp.em_name, \n"
		+ "ims_dept.dept_name, \n"
		+ "ims_user.user_name job_cfm_name, \n"
		+ "ims_user2.user_name close_name, \n"
		+ "bs_sup.sup_name out_sup_name, \n"
		+ "w.wp_name \n"
		+ "from mas_mo_job_dt d \n"
		+ "left join ims_org on d.org_code = ims_org.org_code\n"
		+ "left join vi_created_name on d.created_by=vi_created_name.user_code\n"
		+ "left join vi_updated_name on d.updated_by=vi_updated_name.user_code\n"
		+ "left join bs_wc on bs_wc.org_code = d.org_code and bs_wc.wc_code = d.wc_code \n"
		+ "left join bs_dev on bs_dev.org_code = d.org_code and bs_dev.dev_code = d.dev_code \n"
		+ "left join bs_team on bs_team.org_code = d.org_code and bs_team.team_code = d.team_code \n"
		+ "left join bs_emp on bs_emp.em_code = d.em_code \n"
		+ "left join bs_sup on bs_sup.sup_code = d.out_sup_code \n"
		+ "left join ims_dept on ims_dept.org_code = d.org_code and ims_dept.dept_code = d.dept_code \n"
		+ "left join ims_user on ims_user.user_code = d.job_cfm_by \n"
		+ "left join ims_user ims_user2 on ims_user2.user_code = d.close_by \n"
		+ "inner join mas_mo_job j on j.mo_job_code=d.mo_job_code and j.org_code=d.org_code \n"
		+ "inner join bs_mo_tpwp t on d.wp_code =t.wp_code and j.mo_code=t.mo_code and t.org_code =d.org_code \n"
		+ "inner join bs_wp w on w.wp_code=d.wp_code and w.org_code=d.org_code \n"
		+ "where d.org_code=:org_code and j.mo_code=:mo_code \n"
		+ ") mas_mo_job_dt\n"
		+ "  where 1=1";
		masMoJobDt.setBaseSelectSql(baseSelectSql);
		masMoJobDt.setAutoIncColumnCode("tp_seq");
		masMoJobDt.setAutoIncBaseNum(1);
		// These defaults repeat those of bs_mo_tpwp, except that wp_work_type is not set here.
		// When one list changes, check the other.
		masMoJobDt.setDefaultValueProvider(values->{
			values.setString("is_clct_wp", "y");
			values.setString("is_ngdeal_wp", "y");
			values.setString("is_bat_exec", "n");
			values.setString("is_rex_bat", "n");
			values.setString("is_tf_lb", "n");
			values.setString("is_bat_qc", "n");
			values.setInt("cl_lev_type", 0);
			values.setInt("lbwp_dpart_type", 0);
			values.setString("is_retest", "n");
			values.setInt("is_rnd_wp_type", 0);
			values.setInt("rnd_wp_type", 100);
			values.setInt("rnd_wp_nu",0);
			values.setInt("rnd_wp_de", 0);
			values.setInt("rnd_ctl_type", 0);
			values.setString("is_auto_rp", "n");
			values.setInt("bat_qc_rnd_type", 1);
			values.setInt("par_wp_grp_type", 0);
			values.setInt("lbcre_type", 10);
			values.setNumeric("lb_stdqty", BigDecimal.ZERO);
			values.setString("is_pspl_fst", "n");
		});
		masMoJobDt.setOrderBy("tp_seq asc");
		this.add(masMoJobDt);

        SubDataModel bsMoTpWpAttr = new SubDataModel("bs_mo_tpwp_attr");
		baseSelectSql ="select bs_mo_tpwp_attr.*, \n"
				+ "bs_wp.wp_name, \n" 
				+ "bs_mo_tpwp.tp_seq, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name, \n"
				+ "bs_wp_mas.wp_kind \n"
				+ "from bs_mo_tpwp_attr \n"
				+ "left join ims_org on bs_mo_tpwp_attr.org_code = ims_org.org_code \n"
				+ "left join vi_created_name on bs_mo_tpwp_attr.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_tpwp_attr.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_tpwp_attr.org_code and bs_wp.wp_code = bs_mo_tpwp_attr.wp_code \n" 
				+ "left join bs_wp_mas on bs_wp.org_code = bs_wp_mas.org_code and bs_wp.wp_code = bs_wp_mas.wp_code \n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp_attr.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id and bs_mo_tpwp_attr.org_code = bs_mo_tpwp.org_code \n"
				+ "where bs_mo_tpwp_attr.org_code = :org_code and bs_mo_tpwp_attr.mo_code = :mo_code";
		bsMoTpWpAttr.setBaseSelectSql(baseSelectSql);
		bsMoTpWpAttr.setDefaultValueProvider(values -> {
			values.setString("tp_attr_required","n");
		});
		// tp_seq comes from the bs_mo_tpwp row matched by mo_tpwp_id, so rows sort by tp_seq first
		// and then by tp_attr_code. An attribute with no tpwp row has a null tp_seq.
		bsMoTpWpAttr.setOrderBy("tp_seq asc, tp_attr_code asc");
		this.add(bsMoTpWpAttr);

		SubDataModel bsMoTpWpQctp = new SubDataModel("bs_mo_tpwp_qctp");
		baseSelectSql ="select bs_mo_tpwp_qctp.*, \n"
				+ "bs_wp.wp_name, \n" 
				+ "bs_wp_mas.wp_kind, \n" 
				+ "bs_mo_tpwp.tp_seq, \n"
				+ "qc_qctp_type.qctp_name, \n"
				+ "qc_qctp_type.qcorder \n"
				+ "from bs_mo_tpwp_qctp \n"
				+ "left join ims_org on bs_mo_tpwp_qctp.org_code = ims_org.org_code \n"
				+ "left join vi_created_name on bs_mo_tpwp_qctp.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_mo_tpwp_qctp.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_tpwp_qctp.org_code and bs_wp.wp_code = bs_mo_tpwp_qctp.wp_code \n" 
				+ "left join bs_wp_mas on bs_wp.org_code = bs_wp_mas.org_code and bs_wp.wp_code = bs_wp_mas.wp_code \n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp_qctp.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id and bs_mo_tpwp_qctp.org_code = bs_mo_tpwp.org_code \n"
				+ "left join qc_qctp_type on bs_mo_tpwp_qctp.org_code = qc_qctp_type.org_code and qc_qctp_type.qctp_code = bs_mo_tpwp_qctp.qctp_code \n"
				+ "where bs_mo_tpwp_qctp.org_code = :org_code and bs_mo_tpwp_qctp.mo_code = :mo_code";
		bsMoTpWpQctp.setBaseSelectSql(baseSelectSql);
		// qcorder comes from qc_qctp_type. A row whose qctp_code has no type row has a null
		// qcorder within its tp_seq.
		bsMoTpWpQctp.setOrderBy("tp_seq asc, qcorder asc");
		this.add(bsMoTpWpQctp);
    }

}
