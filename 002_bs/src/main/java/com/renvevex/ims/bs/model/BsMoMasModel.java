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
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import com.renvevex.ims.fa.core.dao.SelectParams;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import java.text.SimpleDateFormat;
import java.util.Date;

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
    /**
     * 格式化helper类.
     */
    @Autowired
    private FormatHelper formatHelper;
	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;
    /** 生产MOservice. */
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


	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// A code from the BS_MO_CODE rule is generated only when the row has no work plan.
			// Otherwise the incoming mo_code is kept.
			if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")) {
				DataRow params = new DataRowImpl();
				params.setString("org_code", event.getCurrentRow().getString("org_code"));
				params.setString("dn_rule_code", "BS_MO_CODE");
				event.getCurrentRow().setString("mo_code", bsService.createCode(params));
			}
			// 流程 [接口-生产订单编号接口]
			DataRow inParams = DataRowImpl.create();
			inParams.setString("aorg_code", event.getCurrentRow().getString("org_code"));
			inParams.setString("aphase_code", event.getCurrentRow().getString("phase_code"));
			inParams.setString("amo_code", event.getCurrentRow().getString("mo_code"));
			// An empty work plan is sent as an explicit null rather than left out of the
			// parameters.
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				inParams.setString("awplan_code", event.getCurrentRow().getString("wplan_code"));
			} else {
				inParams.setNull("awplan_code");
			}
			DataRow outParams = DataRowImpl.create();
			// 返参 new_mo_code 非空时替换生产订单编号
			checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));
			if (outParams.existsAndNotEmpty("new_mo_code")) {
				event.getCurrentRow().setString("mo_code", outParams.getString("new_mo_code"));
			}
		}
		
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// Every inserted order starts with is_prochk set to "y".
			event.getCurrentRow().setString("is_prochk", "y");
			// 获取工单是否为整备工单
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				DataRow wplanParams = DataRowImpl.create();
				wplanParams.setString("model_code", "bs_wplan");
				wplanParams.setLong("check_type", 1);
				wplanParams.setString("org_code", event.getCurrentRow().getString("org_code"));
				wplanParams.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
				DataRow dsWplanDt = checkHelper.checkData(wplanParams);
				if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
					event.getCurrentRow().setString("is_complex_mo", "y");
				} else {
					event.getCurrentRow().setString("is_complex_mo", "n");
				}
			} else {
				event.getCurrentRow().setString("is_complex_mo", "n");
			}
		}
		// Called for every event, whatever the model or update type.
		checkBomVer(event);
		// 生产订单库存信息
		if (event.getModel() == getModel("bs_mn_store")) {
			DataRow dataRow = event.getParentRow();
			if("insert".equals(event.getUpdateType())) {
				// Child rows take mo_code from the parent, new value or else old. Insert fills
				// mn_code, while update and delete record it as old_mn_code.
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("mn_code",moCode);
			}
			if("update".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("old_mn_code",moCode);
			}
			if ("delete".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("old_mn_code",moCode);
			}
		}
		// 生产订单物料
		if (event.getModel() == getModel("bs_mn_mtrl")) {
			DataRow dataRow = event.getParentRow();
			if("insert".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("mn_code",moCode);
			}
			if("update".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				String orgCode = DataRowUtils.getStringOrOld(dataRow,"org_code");
				event.getCurrentRow().setString("old_mn_code",moCode);
				// 修改了留位日时，检查生产订单是否允许修改
				if (event.getCurrentRow().existsAndNotEmpty("fl_day")) {
					DataRow checkParam = DataRowImpl.create();
					checkParam.setString("org_code",orgCode);
					checkParam.setString("mo_code",moCode);
					bsService.checkMoForChangeFlDay(checkParam);
				}
			}
			if ("delete".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("old_mn_code",moCode);
			}
		}
		// 生产订单工序
		if (event.getModel() == getModel("bs_mn_opts")) {
			// Unlike stores and materials, operation rows set mn_code on insert, update and delete
			// alike. Other update types leave it untouched.
			boolean jude = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())
					|| "delete".equals(event.getUpdateType());
			DataRow dataRow = event.getParentRow();
			if(jude) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("mn_code",moCode);
			}
		}
		
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// 若生产工单是资源类型，后端自动塞入期望开工日/完工日
			if (1 == event.getCurrentRow().getInt("cal_res_type")) {
				// 开工时间为空/开工日期如果小于当前日期
				if (DateTimeUtils.lessEqual(event.getCurrentRow().getDate("init_pbdate"), masterDaoHelper.getServerDateTime())) {
					// 计算期望完工日
					Params getPeDateParam = new Params();
					getPeDateParam.setString("org_code", event.getCurrentRow().getString("org_code"));
					getPeDateParam.setString("pt_code", event.getCurrentRow().getString("pt_code"));
					if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
						getPeDateParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
					}
					getPeDateParam.setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					getPeDateParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
					getPeDateParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
					DataRow result = getPeDateForMo(getPeDateParam);
					event.getCurrentRow().setDate("init_pedate", result.getDate("init_pedate"));
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
				}
			} else {
				// 比较开工日期是不是小于当前日期
				if (event.getCurrentRow().existsAndNotNull("init_pbdate")) {
					// 手输日期，此处将期望生产开工日期置为当前日期后3分钟
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pbdate", 16389L, masterDaoHelper.getServerDateTime());
				}
			}
			if (event.getCurrentRow().existsAndNotNull("init_pedate")) {
				// This runs after init_pbdate may have been rewritten above, so the end date is
				// checked against the final start date.
				checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pedate", 4101L, event.getCurrentRow().getDate("init_pbdate"));
			}

			// 查出复合工序标识和其对应第一BOM侧
			String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code");
			// Current value or, failing that, old value, so the lookup still has keys when a
			// column was not sent.
			String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code");
			DataRow phasParams = DataRowImpl.create();
			phasParams.setString("model_code", "bs_phase");
			phasParams.setLong("check_type", 1);
			phasParams.setString("org_code", orgCode);
			phasParams.setString("phase_code", phaseCode);
			DataRow phaseRow = checkHelper.checkData(phasParams);
			// Only phase_type 2 counts as a composite phase. It gets the p_qty check, and every
			// other type has first_bom_side forced to 0.
			int phaseType = phaseRow.getInt("phase_type");

			// 判断是否为复合工序
			if (2 == phaseType) {
				checkHelper.checkNumberDataRow(event.getCurrentRow(), "p_qty", 33280L);
			}

			// 如果是单侧工序,第一bom侧必须为无侧别
			if (2 != phaseType) {
				event.getCurrentRow().setInt("first_bom_side", 0);
			}
			// 这三个值至少有一个不为零
			// 如果是数量限制类型，生产订单的标准数量为必填
			if (1 == event.getCurrentRow().getInt("pspl_fst_type") || 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
				// Split types 1 and 2 need at least one of quantity, rate or times above zero. All
				// three at zero or below rejects the row with bs.msg.3036, naming the type.
				boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_pqty"),BigDecimal.ZERO);
				boolean leZeroForPsplFstRate = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_rate"),BigDecimal.ZERO);
				boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_times"),BigDecimal.ZERO);
				if (leZeroForPsplFstPqty&&leZeroForPsplFstRate&&leZeroForPsplFstTimes) {
					String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036", new Object[] {psplFstTypeName}));
				}
			}
		}

		if (event.getModel() == this && "update".equals(event.getUpdateType())) {
			// 如果修改了分批并且是数量限制类型，增加修改后生产订单的标准数量为必填的判断
			if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
				if (1 == event.getCurrentRow().getInt("pspl_fst_type") || 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
					boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_pqty"),BigDecimal.ZERO);
					boolean leZeroForPsplFstRate = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_rate"),BigDecimal.ZERO);
					boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_times"),BigDecimal.ZERO);
					if (leZeroForPsplFstPqty&&leZeroForPsplFstRate&&leZeroForPsplFstTimes) {
						String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036", new Object[] {psplFstTypeName}));
					}
				}
			} else{
				// 如果没修改分批但是其标准数量被修改
				boolean needJudge = event.getCurrentRow().existsAndNotEmpty("pspl_fst_pqty") || event.getCurrentRow().existsAndNotEmpty("pspl_fst_rate") || event.getCurrentRow().existsAndNotEmpty("pspl_fst_times");
				if (needJudge) {
					DataRow moParam = DataRowImpl.create();
					moParam.setString("model_code", "bs_mo");
					moParam.setLong("check_type", 1);
					moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					// The stored order row supplies pspl_fst_type because the update row does not
					// carry an unchanged type.
					DataRow moRow = checkHelper.checkData(moParam);
					int psplFstType = moRow.getInt("pspl_fst_type");
					if (1 == psplFstType || 2 == psplFstType) {
						boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_pqty"),BigDecimal.ZERO);
						boolean leZeroForPsplFstRate = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_rate"),BigDecimal.ZERO);
						boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_times"),BigDecimal.ZERO);
						if (leZeroForPsplFstPqty&&leZeroForPsplFstRate&&leZeroForPsplFstTimes) {
							String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type", psplFstType);
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036", new Object[] {psplFstTypeName}));
						}
					}
				}
			}
		}
	}

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // Only events raised for this model itself are handled; events that reach this hook for
        // any other model fall through untouched.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                //moCode
                String moCode = event.getCurrentRow().getString("mo_code");
                //orgCode
                String orgCode = event.getCurrentRow().getString("org_code");
                //生产模式
                int moType = event.getCurrentRow().getInt("mo_type");
                //物料编码
                String prodCode = event.getCurrentRow().getString("prod_code");
                // These two tables collect the BOM and SKU rows from every source used below: rows
                // passed in, rows regrouped from the work plan, and generated rows. The location
                // step and the substitute checks later read from them. They start empty, never
                // null.
                DataTable dsMnMtrlForMtrlloc = new DataTable();
                DataTable dsOptsForMtrlloc = new DataTable();
                //保存工单管理表（父表）
                insertOrUpdate("bs_mo_mas", event.getCurrentRow());
                //如果物料清单表不为空 考虑组装清单和分解清单的情况
                if (event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {
                    //获取参数物料清单list
                    dsMnMtrlForMtrlloc = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class);
                    //当生产模式为组装或分解时，同样的仓库批号只能存在一行
                    if (1 == moType || 2 == moType) {
                        //计算主副产状态
                        DataRow params = DataRowImpl.create();
                        params.setString("prod_code", prodCode);
                        params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                        params.setInt("mo_type", moType);
                        bsService.judeMoTyeToBsMnMtrl(params);
                    }
                }
                if (event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")) {
                    //获取参数物料清单SKU list
                    dsOptsForMtrlloc = event.getCurrentRow().getObject("bs_mn_opts", DataTable.class);
                }
                // An order cannot be inserted without warehouse rows. The update branch enforces
                // the same rule against the database instead of the row.
                if (event.getCurrentRow().notExistsOrIsEmpty("bs_mn_store")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
                }
                // A work plan code makes the plan the BOM source. Its rows are added to whatever
                // was passed in, not used in place of it.
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    //重新组合清单获取dsMnMtrl和dsOpts
                    Params param = new Params();
                    param.setString("org_code", orgCode);
                    param.setString("mo_code", moCode);
                    param.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    param.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));
                    //获取tmpMnMtrl
                    DataRow dataRow = bsService.regroupWplan(param);
                    //tmpMnMtrl
                    DataTable tmpMn = dataRow.getObject("tmp_mn", DataTable.class);
                    //tmpOpts
                    DataTable dsOpts = dataRow.getObject("tmp_opts", DataTable.class);
                    //将排产单数据赋值到清单
                    DataRow dealRegroupWplanTmpMnParam = DataRowImpl.create();
                    // dealRegroupWplanTmpMn receives both tmpMn and the current row. It runs
                    // before the emptiness test, so it sees the table even when that test then
                    // throws.
                    dealRegroupWplanTmpMnParam.setObject("tmp_mn", tmpMn);
                    dealRegroupWplanTmpMnParam.setObject("row", event.getCurrentRow());
                    bsService.dealRegroupWplanTmpMn(dealRegroupWplanTmpMnParam);
                    // An empty regrouped BOM is rejected only for mo_type 0. For types 1 and 2 an
                    // empty BOM is allowed and the checks and inserts below run on empty tables.
                    if (tmpMn.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                    } else {
                        //当生产模式为组装或分解时，同样的仓库批号只能存在一行
                        if (1 == moType || 2 == moType) {
                            //计算主副产状态
                            DataRow moTypeParams = DataRowImpl.create();
                            moTypeParams.setString("prod_code", prodCode);
                            moTypeParams.setObject("bs_mn_mtrl", tmpMn);
                            moTypeParams.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(moTypeParams);
                        }
                        //校验子料和替代料的数据
                        DataRow judgeParam = new DataRowImpl();
                        judgeParam.setObject("bs_mn_mtrl", tmpMn);
                        judgeParam.setObject("bs_mn_opts", dsOpts);
                        bsService.judgeMnMtrlWithMnOpts(judgeParam);
                        //保存物料清单表
                        masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                        //保存SKU相关物料清单
                        masterDaoHelper.insertTable("bs_mn_opts", dsOpts);
                        //物料仓位对应表赋值
                        dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                        dsOptsForMtrlloc.addRows(dsOpts.getRows());
                    }
                }
                // BOM generation runs only when neither a work plan nor a BOM was supplied.
                if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code") && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {
                    if (dsMnMtrlForMtrlloc.isEmpty()) {
                        //生成生产工单数据
                        DataRow createDataRow = createData(event.getCurrentRow());
                        DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);
                        DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts", DataTable.class);
                        // Generated rows are keyed to this order: mn_code is the order code, each
                        // row gets a fresh global_id, and not_merge is "n".
                        for (int i = 0; i < bsMnMtrl.size(); i++) {
                            //生产工单编码
                            bsMnMtrl.get(i).setString("mn_code", moCode);
                            //自定义机构
                            bsMnMtrl.get(i).setString("org_code", orgCode);
                            //全局ID
                            bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
                            //是否不合并
                            bsMnMtrl.get(i).setString("not_merge", "n");
                        }
                        // As with the plan path, an empty generated BOM is an error only for
                        // mo_type 0.
                        if (bsMnMtrl.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                        }
                        if (bsMnMtrl.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {
                            //当生产模式为组装或分解时，同样的仓库批号只能存在一行
                            if (1 == moType || 2 == moType) {
                                //计算主副产状态
                                DataRow params = DataRowImpl.create();
                                params.setString("prod_code", prodCode);
                                params.setObject("bs_mn_mtrl", bsMnMtrl);
                                params.setInt("mo_type", moType);
                                bsService.judeMoTyeToBsMnMtrl(params);
                            }
                            //保存物料清单表
                            masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
                            // This must come before the SKU lookup below, which reads
                            // dsMnMtrlForMtrlloc and would otherwise see no generated rows.
                            dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
                        }
                        // Generated SKU rows are used only when there are any and none were passed
                        // in. In every other case the SKU rows come from bsGetMoSkuTn, built from
                        // the collected BOM, the route and the BOM version.
                        if (bsMnOpts.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_opts")) {
                            //保存SKU相关物料清单
                            masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
                            dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
                        } else {
                            //获取物料SKU
                            Params params = new Params();
                            //机构编码
                            params.setString("org_code", orgCode);
                            //物料编码
                            params.setString("prod_code", prodCode);
                            //phaseCode
                            params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                            //dsMnMtrl
                            params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
                            //工艺路线编码
                            params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                            //BOM版本
                            params.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                            DataTable tmpOpts = bsService.bsGetMoSkuTn(params);
                            //校验子料和替代料的数据
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", bsMnMtrl);
                            judgeParam.setObject("bs_mn_opts", tmpOpts);
                            //子料主副子
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);
                            //保存物料SKU清单表
                            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                            dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                        }
                    } else {
                        //当生产模式为组装或分解时，同样的仓库批号只能存在一行
                        if (1 == moType || 2 == moType) {
                            //计算主副产状态
                            DataRow params = DataRowImpl.create();
                            params.setString("prod_code", prodCode);
                            params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                            params.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                        //如果物料SKU为空
                        if (dsOptsForMtrlloc.isEmpty()) {
                            //获取物料SKU
                            Params params = new Params();
                            //机构编码
                            params.setString("org_code", orgCode);
                            //物料编码
                            params.setString("prod_code", prodCode);
                            //phaseCode
                            params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                            //dsMnMtrl
                            params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
                            //工艺路线编码
                            params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                            //BOM版本
                            params.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                            DataTable tmpOpts = bsService.bsGetMoSkuTn(params);
                            //校验子料和替代料的数据
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                            judgeParam.setObject("bs_mn_opts", tmpOpts);
                            //子料主副子
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);
                            //保存物料SKU清单表
                            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                            dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                        } else {
                            //校验子料和替代料的数据
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                            judgeParam.setObject("bs_mn_opts", dsOptsForMtrlloc);
                            //子料主副子
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);
                        }
                    }
                }
                //2. 保存生产排产表
                //保存排产表参数
                DataRow schedParam = DataRowImpl.create();
                //机构编码
                schedParam.setString("org_code", orgCode);
                //生产工单编码
                schedParam.setString("mo_code", moCode);
                //生产线编码
                schedParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                //计划开始日期
                schedParam.setDate("pbdate", event.getCurrentRow().getDate("init_pbdate"));
                //计划结束日期
                schedParam.setDate("pedate", event.getCurrentRow().getDate("init_pedate"));
                //排产人数
                if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                    // A missing head count is stored as zero, not null.
                    schedParam.setNumeric("person_num", event.getCurrentRow().getNumeric("person_num"));
                } else {
                    schedParam.setNumeric("person_num", BigDecimal.ZERO);
                }
                //是否存在等产线锁
                schedParam.setString("is_slock", "n");
                // When cal_res_type is 1 the header's std_cy is used as is. Otherwise it is
                // computed from product, route and batch, and a zero result stops the insert with
                // the product and route in the message.
                if (1 == event.getCurrentRow().getInt("cal_res_type")) {
                    //前台传入工单管理方式是：工单，取主表中的标准人力
                    schedParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                } else {
                    //后台计算生产工单表中的标准人力
                    DataRow param = DataRowImpl.create();
                    param.setString("org_code", orgCode);
                    param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    DataRow stdCyRow = bsService.getMoCyForDiscrete(param);
                    if (NumberUtils.equal(BigDecimal.ZERO, stdCyRow.getNumeric("std_cy"))) {
                        //标准人力为零，抛出异常
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3076", new Object[] {
                            event.getCurrentRow().getString("prod_code"), event.getCurrentRow().getString("tp_code")
                        }));
                    }
                    schedParam.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
                }
                //保存工单排产表
                masterDaoHelper.insertTable("bs_mo_sched", schedParam);
                //是否复杂工单
                if ("y".equals(event.getCurrentRow().getString("is_complex_mo"))) {
                    //是否复杂工单逻辑
                    isComplexMo(event.getCurrentRow());
                }
                //3.保存生产工单生产表
                DataRow moProdParam = DataRowImpl.create();
                //机构
                moProdParam.setString("org_code", orgCode);
                //生产工单编码
                moProdParam.setString("mo_code", moCode);
                //生产线编码
                moProdParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                if (1 == event.getCurrentRow().getInt("cal_res_type")) {
                    //前台传入工单管理方式是：工单，取主表中的标准人力
                    moProdParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                } else {
                    //获取生产工单表中的标准人力
                    //后台计算生产工单表中的标准人力
                    DataRow param = DataRowImpl.create();
                    param.setString("org_code", orgCode);
                    //产品编码
                    param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    //产品批号
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    //工艺路线编码
                    param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    // Same four inputs as the lookup for the schedule row, so a zero result has
                    // already been rejected there.
                    DataRow stdCyRow = bsService.getMoCyForDiscrete(param);
                    moProdParam.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
                }
                DataRow seqParam = DataRowImpl.create();
                seqParam.setString("org_code", orgCode);
                seqParam.setString("mo_code", moCode);
                //序号
                moProdParam.setLong("seq",
                    getMaxSql("bs_mo_prog", new String[] {
                        "org_code", "mo_code"
                    }, seqParam));
                //接收总数量
                moProdParam.setNumeric("t_qty", BigDecimal.ZERO);
                // All received and over-received totals start at zero for a new order.
                moProdParam.setNumeric("top_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("bot_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("one_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("two_t_qty", BigDecimal.ZERO);
                //报废总数量
                moProdParam.setNumeric("scrap_qty", BigDecimal.ZERO);
                //领料短装数量
                moProdParam.setNumeric("ld_dpart", BigDecimal.ZERO);
                //已超接总量
                moProdParam.setNumeric("od_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_top_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_bot_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_one_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_two_t_qty", BigDecimal.ZERO);
                //保存生产工单生产表
                masterDaoHelper.insertTable("bs_mo_prog", moProdParam);
                // 4.添加生产工单预消
                DataRow bsCrtMoPrewkParam = DataRowImpl.create();
                //params赋值
                bsCrtMoPrewkParam.setString("aorg_code", moProdParam.getString("org_code"));
                // The values are read back from moProdParam, so this call must stay after seq is
                // set and the bs_mo_prog row is inserted.
                bsCrtMoPrewkParam.setString("amo_code", moProdParam.getString("mo_code"));
                bsCrtMoPrewkParam.setLong("aseq", moProdParam.getLong("seq"));
                bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);
                //5.添加生产工具计算表(bs_mo_mn_mtool)
                //5.1.生产工具计算表参数
                DataTable dsMtool = new DataTable();
                DataRow mtoolParam = DataRowImpl.create();
                mtoolParam.setString("org_code", orgCode);
                mtoolParam.setString("mo_code", moCode);
                mtoolParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                mtoolParam.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                mtoolParam.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                mtoolParam.setString("tn_flg", "y");
                mtoolParam.setString("is_mas", "y");

                mtoolParam.setInt("bom_side",
                    0);
                //5.2.调用生产计算成工具数据集
                DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
                // Without tool data dsMtool stays empty, and every process later gets wp_mtld_stat
                // 10.
                if (dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
                    dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
                    for (int i = 0; i < dsMtool.size(); i++) {
                        DataRow dsMtoolRow = dsMtool.get(i);
                        dsMtoolRow.setString("org_code", orgCode);
                        dsMtoolRow.setString("mo_code", moCode);
                        dsMtoolRow.setString("created_by", requestHelper.getUser().getUserCode());
                        dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                        dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                    }
                    //5.3.添加生产工具计算表(bs_mo_mn_mtool)
                    masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
                }
                //6.添加生产工单计算表(bs_mo_mn_post)
                //6.1.生产工单计算表参数
                DataTable dsPst = new DataTable();
                DataRow postParam = DataRowImpl.create();
                postParam.setString("org_code", orgCode);
                postParam.setString("mo_code", moCode);
                postParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                postParam.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                postParam.setInt("bom_side", 0);
                postParam.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                postParam.setString("tn_flg", "y");
                //6.2.产生工单计算表参与数据集
                DataRow dsPstObject = bsService.getMoPostTn(postParam);
                // Without fixed-consumption data dsPst stays empty, and every process later gets
                // wp_pstld_stat 10.
                if (dsPstObject.existsAndNotEmpty("ds_pst")) {
                    dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                    for (int i = 0; i < dsPst.size(); i++) {
                        DataRow dsPstRow = dsPst.get(i);
                        dsPstRow.setString("org_code", orgCode);
                        dsPstRow.setString("mo_code", moCode);
                    }
                    //6.3.添加工单计算表
                    masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
                }
                //7.获取生产工单工艺工序 ds_tp_wp
                Params paramsReFreshMoTpForMes = new Params();
                paramsReFreshMoTpForMes.setString("org_code", orgCode);
                paramsReFreshMoTpForMes.setString("mo_code", moCode);
                paramsReFreshMoTpForMes.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                paramsReFreshMoTpForMes.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                paramsReFreshMoTpForMes.setString("cust_code", event.getCurrentRow().getString("cust_code"));
                paramsReFreshMoTpForMes.setString("is_mas", "y");
                // Optional keys are added only when the header has a value, so the refresh sees an
                // absent key rather than an empty one.
                if (event.getCurrentRow().existsAndNotEmpty("wc_code")) {
                    paramsReFreshMoTpForMes.setString("wc_code", event.getCurrentRow().getString("wc_code"));
                }
                if (event.getCurrentRow().existsAndNotEmpty("team_code")) {
                    paramsReFreshMoTpForMes.setString("team_code", event.getCurrentRow().getString("team_code"));
                }
                if (event.getCurrentRow().existsAndNotEmpty("bom_ver")) {
                    paramsReFreshMoTpForMes.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                }

                if (event.getCurrentRow().existsAndNotEmpty("tp_code")) {
                    paramsReFreshMoTpForMes.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                }
                if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                    paramsReFreshMoTpForMes.setInt("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                }
                // 重新更新工单工艺和数据数据
                DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);

                bsService.insertMoWithPsplFstType(event.getCurrentRow());
                // 用于存放铺底后的数据
                DataTable dsWpWu = new DataTable();
                // 工艺工序作业对应表
                DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
                DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);

                DataTable dsMtrlLoc = new DataTable();
                // 铺仓位
                if (1 == event.getCurrentRow().getInt("include_pos")) {
                    Params mtrlLocParams = new Params();
                    mtrlLocParams.setString("org_code", orgCode);
                    mtrlLocParams.setString("mo_code", moCode);
                    mtrlLocParams.setString("prod_code",
                        event.getCurrentRow().getString("prod_code"));
                    mtrlLocParams.setString("phase_code",
                        event.getCurrentRow().getString("phase_code"));
                    mtrlLocParams.setString("bom_ver",
                        event.getCurrentRow().getString("bom_ver"));
                    mtrlLocParams.setString("tp_code",
                        event.getCurrentRow().getString("tp_code"));
                    mtrlLocParams.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    mtrlLocParams.setString("pl_name", event.getCurrentRow().getString("pl_name"));
                    DataTable dsMnMtrl = new DataTable();
                    // 除去用量为0的数据
                    List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream()
                        .filter(item -> NumberUtils.greater(item.getNumeric("tn_qty_s"),
                            BigDecimal.ZERO))
                        .collect(Collectors.toList());
                    dsMnMtrl.addRows(mnMtrlList);
                    mtrlLocParams.setObject("bs_mn_mtrl", dsMnMtrl);
                    mtrlLocParams.setObject("bs_mn_opts", dsOptsForMtrlloc);
                    dsMtrlLoc = bsService.getMoMtrlLocForMesMethod(mtrlLocParams)
                        .getObject("ds_mtrl_loc", DataTable.class);
                    // 工单物料变动主副，需要重新获取主子料
                    // 获取工单的主子料数据情况
                    String mnMtrlSql = "select mtrl_code, is_main, main_code from bs_mn_mtrl where org_code = :org_code and mn_code = :mn_code";
                    DataRow mnMtrlParam = DataRowImpl.create();
                    mnMtrlParam.setString("org_code", orgCode);
                    mnMtrlParam.setString("mn_code", moCode);
                    DataTable dsMnMtrlForJudge = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                    // Location rows are grouped by main_code. If the stored BOM has a non-main row
                    // (is_main "n") under that main_code, every location row in the group gets
                    // auto_mp "n". The BOM is read from the database, so the BOM inserts earlier
                    // in this method must already have happened. groupingBy needs a non-null
                    // main_code on every location row.
                    Map<String, List<DataRowImpl>> mainCodeMap = dsMtrlLoc.stream()
                        .collect(Collectors.groupingBy(item -> item.getString("main_code")));
                    Set<String> mainCodeKeys = mainCodeMap.keySet();
                    for (String mainCode : mainCodeKeys) {
                        boolean judge = dsMnMtrlForJudge.stream()
                            .anyMatch(row -> mainCode.equals(row.getString("main_code"))
                                && "n".equals(row.getString("is_main")));
                        if (judge) {
                            dsMtrlLoc.stream()
                                .filter(item -> mainCode.equals(item.getString("main_code")))
                                .forEach(row -> row.setString("auto_mp", "n"));
                        }
                    }
                    // A location whose process's first matching dsTpWp row has wp_work_type 2 is
                    // marked nctl_ld "y". Such rows are then ignored when wp_ld_stat is derived
                    // below, because that check counts only rows with nctl_ld "n".
                    dsMtrlLoc.forEach(row -> {
                        List<DataRowImpl> dsTpWpList = dsTpWp.stream()
                            .filter(item -> row.getString("wp_code").equals(item.getString("wp_code")))
                            .collect(Collectors.toList());
                        // 「外发转」直接写死委外装卸
                        if (!dsTpWpList.isEmpty() && 2 == dsTpWpList.get(0).getInt("wp_work_type")) {
                            row.setString("nctl_ld", "y");
                        }
                    });
                    // 保存仓位数据
                    masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlLoc);
                    masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", dsMtrlLoc);
                }
                //垫底 运算出工单生产进度跟踪表
                // 最终确定的生产工单工艺组（如果有作业就按照n*p存工序作业，没有的话直接按照作业这一列给工序作业默认赋值0）
                // 生产工单跟踪工序和作业的对应关系
                // 最终要输出的生产工单工序和对应的组
                Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream()
                    .collect(Collectors.groupingBy(item -> item.getString("wp_code")));
                Set<String> dsWuKey = dsWuMap.keySet();
                // 生产工单跟踪表，循环生成生产工单跟踪表的数据以及生产工单调度表的数据
                for (int i = 0; i < dsTpWp.size(); i++) {
                    DataRowImpl dsTpWpRow = (DataRowImpl)dsTpWp.get(i);
                    if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                        List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                        for (int j = 0; j < dsWuList.size(); j++) {
                            // The row is cloned so that dsTpWp itself keeps one row per process;
                            // dsTpWp is later written unchanged in shape to bs_mo_tpwp_mas.
                            DataRowImpl dsWpWuRow = (DataRowImpl)dsTpWpRow.clone();
                            String wuCode = dsWuList.get(j).getString("wu_code");
                            int cn = dsWuList.get(j).getInt("cn");
                            dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                            dsWpWuRow.setInt("cn", cn);
                            dsWpWu.add(dsWpWuRow);
                        }
                    } else {
                        DataRowImpl dsWpWuRow = (DataRowImpl)dsTpWpRow.clone();
                        String wuCode = "-";
                        int cn = 0;
                        dsWpWuRow.setString("wu_code", wuCode);
                        dsWpWuRow.setInt("cn", cn);
                        dsWpWu.add(dsWpWuRow);
                    }
                }
                // 用于暂存这个dsWpWu累加的结果，用于后续计算工序作业计划量
                DataTable bsMoSchedWpTmpl = new DataTable();
                // 插入工序作业排产表
                long seq = 1;
                for (int i = 0; i < dsWpWu.size(); i++) {
                    DataRow dsWpWuRow = dsWpWu.get(i);
                    //获取序列号
                    DataRow bsMoProdWpParam = DataRowImpl.create();
                    bsMoProdWpParam.setString("org_code", orgCode);
                    bsMoProdWpParam.setString("mo_code", moCode);
                    // The seq is looked up again for every row. This works only because each
                    // bs_mo_prog_wp row is inserted at the end of the same iteration, before the
                    // next lookup. Moving the insert out of the loop would give every row the same
                    // value.
                    bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp",
                        new String[] {
                            "org_code", "mo_code"
                        }, bsMoProdWpParam));
                    // 采集工序（非外发、非不良处理）且管理方式为工序时，作业编码必输
                    boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp"))
                        && 2 != dsWpWuRow.getInt("wp_work_type")
                        && "n".equals(dsWpWuRow.getString("is_ngdeal_wp"))
                        && 2 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "cal_res_type")
                        && (dsWpWuRow.notExistsOrIsEmpty("wu_code")
                            || "-".equals(dsWpWuRow.getString("wu_code")));
                    if (judgeWpWu) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907",
                            new Object[] {
                                dsWpWuRow.getString("wp_code")
                            }));
                    }
                    bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                    // 工序作业编码
                    bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                    //是否领作业齐套
                    if (dsMtrlLoc.isEmpty()) {
                        // 领料表为空则领作业为NA
                        bsMoProdWpParam.setInt("wp_ld_stat", 10);
                    } else {
                        // 取出工序作业，用于计算数量
                        DataTable dsSubMtrlLoc = new DataTable();
                        // wp_ld_stat is 0 only when this process has at least one location row
                        // with nctl_ld "n". It is 10 when the order has no locations at all or
                        // this process has none that need picking.
                        List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream()
                            .filter(item -> dsWpWuRow.getString("wp_code").equals(item.getString("wp_code")))
                            .collect(Collectors.toList());
                        dsSubMtrlLoc.addRows(subMtrlLocList);
                        List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream()
                            .filter(item -> "n".equals(item.getString("nctl_ld")))
                            .collect(Collectors.toList());
                        if (dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0) {
                            bsMoProdWpParam.setInt("wp_ld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_ld_stat", 10);
                        }
                    }
                    //是否有生产工具
                    if (dsMtool.isEmpty()) {
                        bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                    } else {
                        DataTable dsSubMtool = new DataTable();
                        List<DataRowImpl> subMtoolList = dsMtool.stream()
                            .filter(item -> dsWpWuRow.getString("wp_code").equals(item.getString("wp_code")))
                            .collect(Collectors.toList());
                        dsSubMtool.addRows(subMtoolList);
                        if (dsSubMtool.isNotEmpty()) {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                        }
                    }
                    //是否有固定消耗
                    if (dsPst.isEmpty()) {
                        bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                    } else {
                        DataTable dsSubPst = new DataTable();
                        List<DataRowImpl> subPstList = dsPst.stream()
                            .filter(item -> dsWpWuRow.getString("wp_code").equals(item.getString("wp_code")))
                            .collect(Collectors.toList());
                        dsSubPst.addRows(subPstList);
                        if (dsSubPst.isNotEmpty()) {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                        }
                    }
                    // Only in-house rows (wp_work_type 1) get manpower. With cal_res_type 1 it
                    // comes from the header. Otherwise it comes from the first row of
                    // bsGetStdCyDataSet. A defect-handling process gets zero instead of failing
                    // when nothing is found. Every other work type gets zero.
                    if (1 == dsWpWuRow.getInt("wp_work_type")) {
                        if (1 == event.getCurrentRow().getInt("cal_res_type")) {
                            // 前台传入工单管理方式是：工单，取主表中的标准人力
                            bsMoProdWpParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                        } else {
                            // 后台取新工单的标准人力到生产工单调度表
                            DataRow rowParam = DataRowImpl.create();
                            //机构编码
                            rowParam.setString("aorg_code", event.getCurrentRow().getString("org_code"));
                            // 生产线
                            if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
                                rowParam.setString("apl_code", event.getCurrentRow().getString("pl_code"));
                            }
                            // 人数
                            if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                                rowParam.setNumeric("acy_num", event.getCurrentRow().getNumeric("person_num"));
                            }
                            // 产品编码prod_code
                            rowParam.setString("aprod_code", event.getCurrentRow().getString("prod_code"));
                            //产品批号phase_codes
                            rowParam.setString("aphase_code", event.getCurrentRow().getString("phase_code"));
                            //BOM方
                            rowParam.setInt("abom_side", 0);
                            //工序作业编码
                            rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                            //工作作业编码wuCode
                            rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                            DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                            if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                                if (stdCyDataTable.isEmpty()) {
                                    //查不到该作业标准人力则报错
                                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399", new Object[] {
                                        prodCode, dsWpWuRow.getString("wu_code")
                                    }));
                                } else {
                                    bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                                }
                            } else {
                                bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                            }
                        }
                    } else {
                        bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                    }
                    // 工单状态
                    bsMoProdWpParam.setInt("wp_stat", 1);
                    // 作废状态
                    bsMoProdWpParam.setString("is_cancel", "n");
                    // 接收总数量
                    bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                    // 完成总数量
                    bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                    // 工单完成总数量
                    bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                    // 报废总数量
                    bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                    // 段报废总数量
                    bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                    // 报废／返修中
                    bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                    // 返修成品
                    bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                    // midjob总数量
                    bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                    // 流失数量
                    bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                    // 抽样／封样数量
                    bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                    // 保存生产工单跟踪表
                    masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
                    // std_cy is read back from the progress row so that the schedule row carries
                    // exactly the manpower just stored for the same process and work unit.
                    BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
                    // Defect-handling processes get a progress row but never a schedule row, and
                    // they do not advance seq.
                    if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                        DataRow bsMoSchedWpParam = DataRowImpl.create();
                        //机构编码
                        bsMoSchedWpParam.setString("org_code", orgCode);
                        //生产工单编码
                        bsMoSchedWpParam.setString("mo_code", moCode);
                        //序列号
                        bsMoSchedWpParam.setLong("seq", seq++);
                        // 生产工单工艺工序id
                        bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                        // 工序作业编码
                        bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                        // Sentinel. When cn is above 1, p_qty is set to -1 so that the row is
                        // neither inserted below nor treated as final. The real split is done
                        // after the loop. Because -1 marks "still to be calculated", a genuine
                        // order quantity of -1 could not be told apart from the sentinel.
                        if (dsWpWuRow.getInt("cn") > 1) {
                            // 工序作业对应多个作业则初始的工单数量写-1,代表后面要重新计算
                            bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                        } else {
                            // 计划数量（先默认等于工单管理传过来的数量，下面有更新逻辑）
                            bsMoSchedWpParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                        }
                        //计划开始日期
                        bsMoSchedWpParam.setDate("wp_pbdate", event.getCurrentRow().getDate("init_pbdate"));
                        //计划结束日期
                        bsMoSchedWpParam.setDate("wp_pedate", event.getCurrentRow().getDate("init_pedate"));
                        //标准人力
                        bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                        //排产人数如果存在
                        if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                            bsMoSchedWpParam.setNumeric("person_num", event.getCurrentRow().getNumeric("person_num"));
                        }
                        //作废标志
                        bsMoSchedWpParam.setString("is_cancel", "n");
                        //内外发状态
                        if (1 == dsWpWuRow.getInt("wp_work_type")) {
                            bsMoSchedWpParam.setInt("wp_work_type", 1);
                        } else {
                            bsMoSchedWpParam.setInt("wp_work_type", 2);
                        }
                        // The template keeps every scheduled row, inserted or not. The filter
                        // after the loop picks out only the -1 rows.
                        bsMoSchedWpTmpl.add((DataRowImpl)bsMoSchedWpParam);
                        // 只有工单数量不为-1才能插入生产调度表，后面补充
                        if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                            //保存工单排产工序
                            masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                        }
                    }
                }
                // 重新计算工单数量为-1的工序作业排产数量（同一工单工艺工序对应多个作业）
                List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream()
                    .filter(item -> NumberUtils.equal(new BigDecimal(-1), item.getNumeric("p_qty")))
                    .collect(Collectors.toList());
                DataTable bsMoSchedWpFinal = new DataTable();
                // Allocation for operations with several work units. Only rows still holding -1
                // are grouped here, by mo_tpwp_id. A row of the same mo_tpwp_id with cn 0 or 1 was
                // already inserted with the full p_qty and does not take part.
                // Collectors.groupingBy rejects a null key, so every row must carry mo_tpwp_id.
                Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(item -> {
                    return item.getString("mo_tpwp_id");
                }));
                Set<String> moTpWpIdKey = moTpWpId.keySet();
                for (String key : moTpWpIdKey) {
                    List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
                    // 对于这个模板进行升序，并且计算总的标准人力
                    moTpWpIdList = moTpWpIdList.stream()
                        .sorted(Comparator.comparing(item -> item.getString("wu_code")))
                        .collect(Collectors.toList());
                    // The sum covers every row in the group, including outsourced rows, whose
                    // std_cy was set to zero above, so they add nothing to it.
                    BigDecimal sumStdCy = moTpWpIdList.stream()
                        .map(item -> item.getNumeric("std_cy"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                    int outSize = (int)moTpWpIdList.stream()
                        .filter(
                            item -> item.exists("wp_work_type") && 2 == item.getInt("wp_work_type"))
                        .count();
                    // 统计其它单位除最后一个之外的p_qty总计
                    BigDecimal otherSumPqty = BigDecimal.ZERO;
                    // Every row except the last gets a rounded-down share, and the last row gets
                    // p_qty minus the shares already handed out, so the group always adds up to
                    // p_qty. For example, with p_qty 100, three in-house rows with std_cy 1, 1 and
                    // 1, and a whole-number scale, the shares are 33 and 33, and the last row gets
                    // 100 - 66 = 34.
                    for (int i = 0; i < moTpWpIdList.size(); i++) {
                        // 如果不是外发，就按照标准人力进行分配
                        if (1 == moTpWpIdList.get(i).getInt("wp_work_type")) {
                            if (i == moTpWpIdList.size() - 1) {
                                // 如果i是最后一个，则直接用工单数量减去前面各个单位p_qty的总计
                                moTpWpIdList.get(i)
                                    .setNumeric("p_qty",
                                        NumberUtils.subtract(event.getCurrentRow().getNumeric("p_qty"), otherSumPqty));
                            } else {
                                BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                                // When sumStdCy is zero the division is skipped, so no
                                // divide-by-zero occurs, and this row adds zero to otherSumPqty.
                                if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                                    // When isIntValue accepts the order quantity, the share is cut
                                    // to the INT column scale. Otherwise it is cut to the QTY
                                    // scale. Both round down, so the shares never exceed p_qty and
                                    // the last row absorbs the difference.
                                    if (isIntValue(event.getCurrentRow().getNumeric("p_qty"))) {
                                        moTpWpIdPqty = NumberUtils
                                            .divide(
                                                NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),
                                                    event.getCurrentRow().getNumeric("p_qty")),
                                                sumStdCy)
                                            .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                    } else {
                                        moTpWpIdPqty = NumberUtils
                                            .divide(
                                                NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),
                                                    event.getCurrentRow().getNumeric("p_qty")),
                                                sumStdCy)
                                            .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                    }
                                }
                                moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                                // 累计moTpWpIdPqty
                                otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                            }
                        } else {
                            // 若是外发
                            if (i == moTpWpIdList.size() - 1) {
                                // 如果i是最后一个，则直接用工单数量减去前面各个单位p_qty的总计
                                moTpWpIdList.get(i)
                                    .setNumeric("p_qty",
                                        NumberUtils.subtract(event.getCurrentRow().getNumeric("p_qty"), otherSumPqty));
                            } else if (0 != outSize) {
                                if (isIntValue(event.getCurrentRow().getNumeric("p_qty"))) {
                                    moTpWpIdList.get(i)
                                        .setNumeric("p_qty",
                                            NumberUtils
                                                .divide(event.getCurrentRow().getNumeric("p_qty"), outSize)
                                                .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN));
                                    // 累计moTpWpIdPqty
                                    otherSumPqty =
                                        NumberUtils.add(otherSumPqty, moTpWpIdList.get(i).getNumeric("p_qty"));
                                } else {
                                    moTpWpIdList.get(i)
                                        .setNumeric("p_qty",
                                            NumberUtils
                                                .divide(event.getCurrentRow().getNumeric("p_qty"), outSize)
                                                .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                                    // 累计moTpWpIdPqty
                                    otherSumPqty =
                                        NumberUtils.add(otherSumPqty, moTpWpIdList.get(i).getNumeric("p_qty"));
                                }
                            }
                        }
                    }
                    bsMoSchedWpFinal.addRows(moTpWpIdList);
                }
                // 保存工单排产工序
                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
                // is_mas is always set to "y" when this parameter set is built, so this block
                // always runs on insert.
                if (paramsReFreshMoTpForMes.exists("is_mas")) {
                    // 将维护好的数据插入到工单工艺工序维护表中
                    // 工单工艺工序设置工作中心
                    String wcSql =
                        "select x.mo_tpwp_id,x.wc_code from (select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id) over (partition by n.mo_tpwp_id) countnum from \n"
                            + "(select distinct t.mo_tpwp_id ,bw.wc_code  from bs_mo_prog_wp bm \n"
                            + "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n"
                            + "join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n"
                            + "where bm.org_code =:org_code and bm.mo_code =:mo_code \n"
                            + "and bw.wc_code is not null) n )x \n" + "where x.countnum=1 \n";
                    DataRow wcParam = DataRowImpl.create();
                    wcParam.setString("org_code", orgCode);
                    wcParam.setString("mo_code", moCode);
                    DataTable dsWc = masterDaoHelper.select(wcSql, wcParam);
                    dsTpWp.forEach(row -> {
                        // When the query returns nothing at all, the wc_code values from
                        // reFreshMoTpForMesMethod are kept. When it returns anything, each process
                        // without a single matching centre is set to null.
                        if (dsWc.isNotEmpty()) {
                            List<DataRowImpl> someWcList = dsWc.stream()
                                .filter(item -> row.getString("mo_tpwp_id").equals(item.getString("mo_tpwp_id")))
                                .collect(Collectors.toList());
                            if (someWcList.isEmpty()) {
                                row.setNull("wc_code");
                            } else {
                                row.setString("wc_code", someWcList.get(0).getString("wc_code"));
                            }
                        }
                        // 班组有值的情况下更新至工艺工序
                        if (paramsReFreshMoTpForMes.existsAndNotEmpty("team_code")) {
                            row.setString("team_code", paramsReFreshMoTpForMes.getString("team_code"));
                        }
                    });
                    // 把查询结果插入到bs_mo_tpwp_mas中
                    masterDaoHelper.insertTable("bs_mo_tpwp_mas", dsTpWp);
                    // 工艺组装完之后，插入物料工序和产品关系
                    bsService.saveForMoTpMas(paramsReFreshMoTpForMes);
                }
                // 验证工序作业中的wc_code是否取到，如果没有取到则工单排产不能成功
                DataRow checkWuParam = DataRowImpl.create();
                // 自定义机构
                checkWuParam.setString("org_code", orgCode);
                // 工单编码
                checkWuParam.setString("mo_code", moCode);
                // 产品批号
                checkWuParam.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                // Runs after bs_mo_tpwp_mas is written, so it sees the work centres just assigned.
                bsService.checkWuCodeForWcCode(checkWuParam);
                //8.更新关联生产计划
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    // 更新生产计划状态
                    DataRow wplanParam = DataRowImpl.create();
                    // Moves the linked work plan's wplan_stat from 0 to 1. The plan row is
                    // identified by the header's org_code and wplan_code passed as the old_
                    // values. The log entry below records the same change.
                    wplanParam.setInt("wplan_stat", 1);
                    wplanParam.setObject("old_wplan_stat", 0);
                    wplanParam.setObject("old_org_code", event.getCurrentRow().getObject("org_code"));
                    wplanParam.setObject("old_wplan_code", event.getCurrentRow().getObject("wplan_code"));
                    masterDaoHelper.updateTable("bs_wplan", wplanParam);
                }
                /*
                 * 自定义校验子料和替代料
                 */
                // 参数赋值
                DataRow judgeParam = DataRowImpl.create();
                // 自定义机构
                judgeParam.setString("org_code", orgCode);
                // 单据号
                judgeParam.setString("mn_code", moCode);
                // 获取SKU物料sql
                String mnOptsSql = bsMoService.getMnOptsSql();
                // SKU物料SQL条件
                String mnOptsSqlFilter =
                    "where bs_mn_opts.org_code = :org_code " + " \nand bs_mn_opts.mn_code = :mn_code";
                // The filter is appended to the SQL from getMnOptsSql, so that SQL must end where
                // a WHERE clause can follow.
                mnOptsSql = mnOptsSql + mnOptsSqlFilter;
                //获取主子料sql
                String mnMtrlSql = "select bs_mn_mtrl.*, " + " \nbs_mtrl.mtrl_name," + " \nbs_mtrl.mtrl_desc,"
                    + " \nbs_mtrl.mtrl_spcl," + " \nbs_mtrl.mtrl_lev," + " \nbs_mtrl.munit,"
                    + " \nbs_mtrl.is_use_sku," + " \nbs_mtrl.is_bomver_ctrl," + " \nbs_mtrl.mg_type,"
                    + " \nbs_mtrl.is_led" + " \nfrom bs_mn_mtrl " + " \nleft " + "join bs_mtrl on "
                    + " bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code" + " \nwhere "
                    + "bs_mn_mtrl.org_code = :org_code " + " \nand bs_mn_mtrl.mn_code = :mn_code  ";
                // sku物料清单对象
                DataTable dsMnOpts = masterDaoHelper.select(mnOptsSql, judgeParam);
                // 主子料对象
                DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, judgeParam);
                DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
                judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl", dsMnMtrl);
                judgeMnMtrlWithMnOpts.setObject("bs_mn_opts", dsMnOpts);
                // 补充料件参照组不能为空的校验
                bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);
                // importVerification13 runs only when the order has stored BOM rows.
                if (dsMnMtrl.isNotEmpty()) {
                    bsService.importVerification13(dsMnMtrl, "n");
                }
                // The log is written last, after every check, under the order-creation event code.
                BsLogDto bsLogDto = new BsLogDto();
                //机构编码
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("org_code"));
                //事件id  工单新增事件
                bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
                //单号
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("mo_code"));
                //单据来源类型
                bsLogDto.getBody().setInt("doc_src_type", 3);
                //日志详细存放
                DataRow dataLog = DataRowImpl.create();
                // The framework's _update_type_ marker is removed so that the log stores only the
                // order's own fields.
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                //工单管理表
                bsLogDto.add("bs_mo").addAll(dataLog);
                // The work plan status change is logged only when the order came from a plan,
                // matching the update of bs_wplan above.
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    //生产计划表
                    DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
                    //生产计划状态
                    otherWpalnRow.setObject("wplan_stat", 1);
                    //原生产计划状态
                    otherWpalnRow.setObject("old_wplan_stat", 0);
                }
                bsService.insertBsDocLog(bsLogDto);
            }
            if ("update".equals(event.getUpdateType())) {
                // On update the header is saved first. The warehouse check then reads the
                // database, because the row itself need not carry warehouse rows.
                insertOrUpdate("bs_mo_mas", event.getCurrentRow());
                // 检查新的BsDoc是否有关联仓库,若没有，则抛出异常
                String mnStoreSql =
                    "select 1 " + "\nfrom bs_mn_store " + "\nwhere org_code = :org_code " + "\nand mn_code = :mn_code";
                DataRow mnStoreParam = DataRowImpl.create();
                mnStoreParam.setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnStoreParam.setString("mn_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                if (!masterDaoHelper.hasData(mnStoreSql, mnStoreParam)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
                }
                // 工单生产线被改变
                boolean plCodeRealChange =
                    event.getCurrentRow().exists("old_pl_code") && event.getCurrentRow().exists("pl_code");
                if (plCodeRealChange) {
                    // Clearing the line removes the scheduling data. Locations, progress and
                    // schedule rows are matched on the old pl_code, while process schedule and
                    // progress rows are removed for the whole order.
                    if (event.getCurrentRow().existsAndIsEmpty("pl_code")) {
                        // 清空生产线
                        String moMtrllocSql = "delete from bs_mo_mtrlloc " + "where org_code = :org_code "
                            + "and mo_code = :mo_code " + "and pl_code = :pl_code";
                        String moSchedWpSql = "delete from bs_mo_sched_wp " + "where org_code = :org_code "
                            + "and mo_code = :mo_code";
                        String moProgWpSql = "delete from bs_mo_prog_wp " + "where org_code = :org_code "
                            + "and mo_code = :mo_code";
                        String moProgSql = "delete from bs_mo_prog " + "where org_code = :org_code "
                            + "and mo_code = :mo_code " + "and pl_code = :pl_code";
                        String moSchedSql = "delete from bs_mo_sched " + "where org_code = :org_code "
                            + "and mo_code = :mo_code " + "and pl_code = :pl_code";
                        DataRow delParam = DataRowImpl.create();
                        delParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        delParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        delParam.setString("pl_code", event.getCurrentRow().getString("old_pl_code"));
                        masterDaoHelper.update(moMtrllocSql, delParam);
                        masterDaoHelper.update(moSchedWpSql, delParam);
                        masterDaoHelper.update(moProgWpSql, delParam);
                        masterDaoHelper.update(moProgSql, delParam);
                        masterDaoHelper.update(moSchedSql, delParam);
                    } else {
                        // 改变生产线
                        Params changePlCodeParam = new Params();
                        changePlCodeParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        changePlCodeParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        changePlCodeParam.setString("old_pl_code",
                            event.getCurrentRow().getString("old_pl_code"));
                        changePlCodeParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                        changePlCodeParam.setDate("pbdate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                        changePlCodeParam.setDate("pedate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                        DataRow plParam = DataRowImpl.create();
                        plParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        plParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                        // 查询生产线
                        DataRow plDt = getPlDt(plParam);
                        // Only a line with pl_type 1 keeps a head count, taken from the new value
                        // or else the stored one. Any other line type gets a head count of zero,
                        // and its manpower lookup uses acy_num zero.
                        if (1 == plDt.getInt("pl_type")) {
                            if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                                changePlCodeParam.setNumeric("person_num",
                                    event.getCurrentRow().getNumeric("person_num"));
                            } else {
                                changePlCodeParam.setNumeric("person_num",
                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                            }
                        } else {
                            changePlCodeParam.setNumeric("person_num", BigDecimal.ZERO);
                        }
                        changePlCodeParam.setString("is_slock", "n");
                        // 工单工作方式是工单，取主表中的标准人力。若自动工序，取生产线产能表中的标准人力。若手工工序，取生产工序能力表中的标准人力
                        DataRow rowParam = DataRowImpl.create();
                        //机构编码
                        rowParam.setString("aorg_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        // 生产线
                        rowParam.setString("apl_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                        // 产品编码prod_code
                        rowParam.setString("aprod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                        //生产批号phase_code
                        rowParam.setString("aphase_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                        //BOM方
                        rowParam.setInt("abom_side", 0);
                        // 产能
                        if (1 == plDt.getInt("pl_type")) {
                            rowParam.setNumeric("acy_num",
                                DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                        } else {
                            rowParam.setNumeric("acy_num", BigDecimal.ZERO);
                        }
                        DataTable stdCyTable = bsService.bsGetStdCyDataSet(rowParam);
                        // The lookup must return at least one row, because get(0) on an empty
                        // table fails before any of the change updates run.
                        changePlCodeParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
                        // The new line, dates, head count and std_cy are pushed to the material,
                        // progress, process progress and process schedule tables. The order
                        // schedule is updated last.
                        updateBsMoMtrlIfChangePlCode(changePlCodeParam);
                        updateBsMoProgIfChangePlCode(changePlCodeParam);
                        updateBsMoProgWpIfChangePlCode(changePlCodeParam);
                        updateBsMoSchedWpIfChangePlCode(changePlCodeParam);
                        bsService.changePlCodeForMoSched(changePlCodeParam);
                    }
                }
                // 排产人数有改变
                boolean personNumRealChange = event.getCurrentRow().notExists("pl_code")
                    && event.getCurrentRow().existsAndNotEmpty("person_num");
                if (personNumRealChange) {
                    Params changePersonNumParam = new Params();
                    changePersonNumParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    changePersonNumParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    changePersonNumParam.setString("pl_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                    changePersonNumParam.setNumeric("old_person_num",
                        event.getCurrentRow().getNumeric("old_person_num"));
                    changePersonNumParam.setNumeric("person_num",
                        event.getCurrentRow().getNumeric("person_num"));
                    changePersonNumParam.setDate("pbdate",
                        DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                    changePersonNumParam.setDate("pedate",
                        DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                    changePersonNumParam.setString("is_slock", "n");
                    DataRow rowParam = DataRowImpl.create();
                    //机构编码
                    rowParam.setString("aorg_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    // 生产线
                    rowParam.setString("apl_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                    // 产品编码prod_code
                    rowParam.setString("aprod_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    //生产批号phase_code
                    rowParam.setString("aphase_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    //BOM方
                    rowParam.setInt("abom_side", 0);
                    // 产能
                    rowParam.setNumeric("acy_num",
                        DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                    DataTable stdCyTable = bsService.bsGetStdCyDataSet(rowParam);
                    // As with the line change, at least one manpower row must be found, or get(0)
                    // fails.
                    changePersonNumParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
                    bsService.changePersonNumForMoSched(changePersonNumParam);
                }
                // 工艺路线改变
                if (event.getCurrentRow().existsAndNotEmpty("tp_code")
                    && event.getCurrentRow().existsAndNotEmpty("old_tp_code")) {
                    //1.1 查询mo_tpwp_id
                    String queryTpWpSql = "select mo_tpwp_id from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code ";
                    DataRow queryParam = DataRowImpl.create();
                    queryParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    queryParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    // The process ids are read from bs_mo_tpwp before that table is deleted below.
                    // Reversing the order would leave nothing to match bs_mo_tpwp_mas against.
                    DataTable dsMoTpWp = masterDaoHelper.select(queryTpWpSql, queryParam);
                    List<DataRowImpl> delList = new ArrayList<>();
                    dsMoTpWp.forEach(row -> {
                        // Each id is copied to old_mo_tpwp_id for deleteTable, which gets only
                        // these rows.
                        row.setString("old_mo_tpwp_id", row.getString("mo_tpwp_id"));
                        delList.add(row);
                    });
                    // 1.2 删除bs_mo_tpwp_mas中对应的数据
                    if (dsMoTpWp.isNotEmpty()) {
                        masterDaoHelper.deleteTable("bs_mo_tpwp_mas", delList);
                    }
                    String moTpSql = "delete from bs_mo_tp " + "where org_code = :org_code "
                        + "and mo_code = :mo_code " + "and tp_code = :tp_code";
                    String moTpMasSql = "delete from bs_mo_tp_mas " + "where org_code = :org_code "
                        + "and mo_code = :mo_code " + "and tp_code = :tp_code";
                    String moTpStruSql = "delete from bs_mo_tpstru " + "where org_code = :org_code "
                        + "and mo_code = :mo_code " + "and tp_code = :tp_code";
                    String moLbStdAccSql = "delete from bs_mo_lb_stdacc " + "where org_code = :org_code "
                        + "and mo_code = :mo_code ";
                    String moTpWpSql = "delete from bs_mo_tpwp " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moMnMtoolSql =
                        "delete from bs_mo_mn_mtool " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moMnPostSql =
                        "delete from bs_mo_mn_post " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moMtrllocSql =
                        "delete from bs_mo_mtrlloc " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moSchedWpSql =
                        "delete from bs_mo_sched_wp " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moProgWpSql =
                        "delete from bs_mo_prog_wp " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    DataRow delParam = DataRowImpl.create();
                    delParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    delParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    // Route, structure and route header rows are matched on the old route code.
                    // The other deletes ignore tp_code and clear the whole order.
                    delParam.setString("tp_code", event.getCurrentRow().getString("old_tp_code"));
                    masterDaoHelper.update(moTpSql, delParam);
                    masterDaoHelper.update(moTpStruSql, delParam);
                    masterDaoHelper.update(moLbStdAccSql, delParam);
                    masterDaoHelper.update(moTpWpSql, delParam);
                    // 删除生产工具
                    masterDaoHelper.update(moMnMtoolSql, delParam);
                    //删除生产工单计算表
                    masterDaoHelper.update(moMnPostSql, delParam);
                    // 删除生产物料仓位
                    masterDaoHelper.update(moMtrllocSql, delParam);
                    // 工单排产工序
                    masterDaoHelper.update(moSchedWpSql, delParam);
                    // 生产工单生产跟踪参数
                    masterDaoHelper.update(moProgWpSql, delParam);
                    //3.删除主表主键改变前的数据为脏数据，不做逻辑删除
                    masterDaoHelper.update(moTpMasSql, delParam);
                    // 铺生产工具，当生产工具为空的情况不更新生产工具
                    DataTable dsMtool = new DataTable();
                    DataRow mtoolParam = DataRowImpl.create();
                    mtoolParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    mtoolParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    mtoolParam.setString("prod_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    mtoolParam.setString("bom_ver",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    mtoolParam.setString("tp_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    mtoolParam.setString("tn_flg", "y");
                    mtoolParam.setInt("bom_side", 0);
                    mtoolParam.setString("is_mas", "y");
                    // 调用生产工具数据方法
                    DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
                    if (dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
                        dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
                        for (int i = 0; i < dsMtool.size(); i++) {
                            DataRow dsMtoolRow = dsMtool.get(i);
                            dsMtoolRow.setString("org_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            dsMtoolRow.setString("mo_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                            dsMtoolRow.setString("created_by",
                                requestHelper.getUser().getUserCode());
                            dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                        }
                        // 添加工单封装后数据
                        masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
                    }
                    // 铺固定消耗,当固定消耗为空的情况，不更新固定消耗
                    DataTable dsPst = new DataTable();
                    DataRow postParam = DataRowImpl.create();
                    postParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    postParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    postParam.setString("prod_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    postParam.setString("bom_ver",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    postParam.setInt("bom_side", 0);
                    postParam.setString("tp_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    postParam.setString("tn_flg", "y");

                    // 调用生产计算消耗方法
                    DataRow dsPstObject = bsService.getMoPostTn(postParam);
                    if (dsPstObject.existsAndNotEmpty("ds_pst")) {
                        dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                        for (int i = 0; i < dsPst.size(); i++) {
                            DataRow dsPstRow = dsPst.get(i);
                            dsPstRow.setString("org_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            dsPstRow.setString("mo_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
                    }
                    DataTable dsMtrlLoc = new DataTable();
                    // 铺仓位
                    if (1 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "include_pos")) {
                        // 重新铺仓位
                        Params params = new Params();
                        params.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        params.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        params.setString("prod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                        params.setString("phase_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                        params.setString("bom_ver",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                        params.setString("tp_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                        params.setString("pl_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                        params.setString("pl_name",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_name"));
                        // getMnMtrlSql and getMnOptsSql must end where a WHERE clause can be
                        // appended.
                        String dsMnMtrlSql = bsMoService.getMnMtrlSql();
                        String dsMnMtrlSqlFilter =
                            "where org_code = :org_code" + " \nand mn_code = :mn_code";
                        dsMnMtrlSql = dsMnMtrlSql + dsMnMtrlSqlFilter;
                        DataRow dsMnMtrlAndOptsParam = DataRowImpl.create();
                        dsMnMtrlAndOptsParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        dsMnMtrlAndOptsParam.setString("mn_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        DataTable dsMnMtrlForMtrlloc = masterDaoHelper.select(dsMnMtrlSql,
                            dsMnMtrlAndOptsParam);
                        String dsOptsSql = bsMoService.getMnOptsSql();
                        String dsOptsSqlFilter =
                            "where org_code = :org_code" + " \nand mn_code = :mn_code ";
                        dsOptsSql = dsOptsSql + dsOptsSqlFilter;
                        DataTable dsOptsForMtrlloc =
                            masterDaoHelper.select(dsOptsSql, dsMnMtrlAndOptsParam);
                        DataTable dsMnMtrl = new DataTable();
                        // As on insert, only BOM rows with tn_qty_s above zero reach the location
                        // builder.
                        List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream()
                            .filter(item -> NumberUtils.greater(item.getNumeric("tn_qty_s"),
                                BigDecimal.ZERO))
                            .collect(Collectors.toList());
                        dsMnMtrl.addRows(mnMtrlList);
                        params.setObject("bs_mn_mtrl", dsMnMtrl);
                        params.setObject("bs_mn_opts", dsOptsForMtrlloc);
                        dsMtrlLoc = bsService.getMoMtrlLocForMesMethod(params)
                            .getObject("ds_mtrl_loc", DataTable.class);
                        // 工单物料变动主副，需要重新获取主子料
                        // 获取工单的主子料数据情况
                        String mnMtrlSql =
                            "select mtrl_code, is_main, main_code from bs_mn_mtrl where org_code = :org_code and mn_code = :mn_code";
                        DataRow mnMtrlParam = DataRowImpl.create();
                        mnMtrlParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        mnMtrlParam.setString("mn_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        // Same auto_mp rule as on insert, using the stored BOM for this order.
                        DataTable dsMnMtrlForJudge = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                        Map<String, List<DataRowImpl>> mainCodeMap = dsMtrlLoc.stream()
                            .collect(Collectors.groupingBy(item -> item.getString("main_code")));
                        Set<String> mainCodeKeys = mainCodeMap.keySet();
                        for (String mainCode : mainCodeKeys) {
                            boolean judge = dsMnMtrlForJudge.stream()
                                .anyMatch(row -> mainCode.equals(row.getString("main_code"))
                                    && "n".equals(row.getString("is_main")));
                            if (judge) {
                                dsMtrlLoc.stream()
                                    .filter(item -> mainCode.equals(item.getString("main_code")))
                                    .forEach(row -> row.setString("auto_mp", "n"));
                            }
                        }
                        // 保存仓位数据
                        masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlLoc);
                        masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", dsMtrlLoc);
                    }
                    // 添加生产工单工艺
                    //1. 添加生产工单工艺
                    // 参数赋值
                    Params paramsReFreshMoTpForMes = new Params();
                    // 自定义机构
                    paramsReFreshMoTpForMes.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    // 工单编码
                    paramsReFreshMoTpForMes.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    // 产品批号
                    paramsReFreshMoTpForMes.setString("phase_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    // 产品编码
                    paramsReFreshMoTpForMes.setString("prod_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    // 客户编码
                    paramsReFreshMoTpForMes.setString("cust_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "cust_code"));
                    // BOM版本
                    paramsReFreshMoTpForMes.setString("bom_ver",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    // 工艺路线
                    paramsReFreshMoTpForMes.setString("tp_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    // 工艺编码是工单工艺还是工单流程标识
                    paramsReFreshMoTpForMes.setString("is_mas", "y");
                    // 工作中心
                    paramsReFreshMoTpForMes.setString("wc_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "wc_code"));
                    // 班组
                    paramsReFreshMoTpForMes.setString("team_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "team_code"));
                    // pspl_fst_type comes from the row when given. Otherwise it is read through
                    // checkHelper, model bs_mo, check_type 1.
                    if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                        paramsReFreshMoTpForMes.setInt("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                    } else {
                        // 校验数据
                        DataRow moParam = DataRowImpl.create();
                        moParam.setString("model_code", "bs_mo");
                        moParam.setLong("check_type", 1L);
                        moParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        moParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        DataRow moRow = checkHelper.checkData(moParam);
                        // 是否优先工艺路线
                        int psplFstType = moRow.getInt("pspl_fst_type");
                        paramsReFreshMoTpForMes.setInt("pspl_fst_type", psplFstType);
                    }
                    // 重新更新工单工艺和工艺数据
                    DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
                    // 用于存放铺底后的数据
                    DataTable dsWpWu = new DataTable();
                    // 工艺工序作业对应表
                    DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
                    DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);
                    //垫底 运算出工单生产进度跟踪表
                    // 最终确定的生产工单工艺组（如果有作业就按照n*p存工序作业，没有的话直接按照作业这一列给工序作业默认赋值0）
                    // 生产工单跟踪工序和作业的对应关系
                    // 最终要输出的生产工单工序和对应的组
                    Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream()
                        .collect(Collectors.groupingBy(item -> item.getString("wp_code")));
                    Set<String> dsWuKey = dsWuMap.keySet();
                    // 生产工单跟踪表，循环生成生产工单跟踪表的数据以及生产工单调度表的数据
                    for (int i = 0; i < dsTpWp.size(); i++) {
                        DataRowImpl dsTpWpRow = (DataRowImpl)dsTpWp.get(i);
                        if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                            List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                            for (int j = 0; j < dsWuList.size(); j++) {
                                DataRowImpl dsWpWuRow = (DataRowImpl)dsTpWpRow.clone();
                                String wuCode = dsWuList.get(j).getString("wu_code");
                                int cn = dsWuList.get(j).getInt("cn");
                                dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                                dsWpWuRow.setInt("cn", cn);
                                dsWpWu.add(dsWpWuRow);
                            }
                        } else {
                            DataRowImpl dsWpWuRow = (DataRowImpl)dsTpWpRow.clone();
                            String wuCode = "-";
                            int cn = 0;
                            dsWpWuRow.setString("wu_code", wuCode);
                            dsWpWuRow.setInt("cn", cn);
                            dsWpWu.add(dsWpWuRow);
                        }
                    }
                    // 获取工单行判断制造中工单，标志是，反审状态，可变更工艺路线
                    DataRow moParam = DataRowImpl.create();
                    moParam.setString("model_code", "bs_mo");
                    moParam.setLong("check_type", 1L);
                    moParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    // The order row is read once, before the loop. Its mo_stat and cal_res_type
                    // decide wp_stat for every rebuilt process.
                    DataRow moRow = checkHelper.checkData(moParam);
                    // 用于暂存这个dsWpWu累加的结果，用于后续计算工序作业计划量
                    DataTable bsMoSchedWpTmpl = new DataTable();
                    // 插入工序作业排产表
                    long seq = 1;
                    for (int i = 0; i < dsWpWu.size(); i++) {
                        DataRow dsWpWuRow = dsWpWu.get(i);
                        //获取序列号
                        DataRow bsMoProdWpParam = DataRowImpl.create();
                        bsMoProdWpParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        bsMoProdWpParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp",
                            new String[] {
                                "org_code", "mo_code"
                            }, bsMoProdWpParam));
                        // 采集工序（非外发、非不良处理）且管理方式为工序时，作业编码必输
                        boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp"))
                            && 2 != dsWpWuRow.getInt("wp_work_type")
                            && "n".equals(dsWpWuRow.getString("is_ngdeal_wp"))
                            && 2 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "cal_res_type")
                            && (dsWpWuRow.notExistsOrIsEmpty("wu_code")
                                || "-".equals(dsWpWuRow.getString("wu_code")));
                        if (judgeWpWu) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907",
                                new Object[] {
                                    dsWpWuRow.getString("wp_code")
                                }));
                        }
                        bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                        // 工序作业编码
                        bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                        //是否领作业齐套
                        if (dsMtrlLoc.isEmpty()) {
                            // 领料表为空则领作业为NA
                            bsMoProdWpParam.setInt("wp_ld_stat", 10);
                        } else {
                            // 取出工序作业，用于计算数量
                            DataTable dsSubMtrlLoc = new DataTable();
                            List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream()
                                .filter(item -> dsWpWuRow.getString("wp_code")
                                    .equals(item.getString("wp_code")))
                                .collect(Collectors.toList());
                            dsSubMtrlLoc.addRows(subMtrlLocList);
                            List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream()
                                .filter(item -> "n".equals(item.getString("nctl_ld")))
                                .collect(Collectors.toList());
                            if (dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0) {
                                bsMoProdWpParam.setInt("wp_ld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_ld_stat", 10);
                            }
                        }
                        //是否有生产工具
                        if (dsMtool.isEmpty()) {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                        } else {
                            DataTable dsSubMtool = new DataTable();
                            List<DataRowImpl> subMtoolList = dsMtool.stream()
                                .filter(item -> dsWpWuRow.getString("wp_code")
                                    .equals(item.getString("wp_code")))
                                .collect(Collectors.toList());
                            dsSubMtool.addRows(subMtoolList);
                            if (dsSubMtool.isNotEmpty()) {
                                bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                            }
                        }
                        //是否有固定消耗
                        if (dsPst.isEmpty()) {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                        } else {
                            DataTable dsSubPst = new DataTable();
                            List<DataRowImpl> subPstList = dsPst.stream()
                                .filter(item -> dsWpWuRow.getString("wp_code")
                                    .equals(item.getString("wp_code")))
                                .collect(Collectors.toList());
                            dsSubPst.addRows(subPstList);
                            if (dsSubPst.isNotEmpty()) {
                                bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                            }
                        }
                        if (1 == dsWpWuRow.getInt("wp_work_type")) {
                            if (1 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "cal_res_type")) {
                                // 前台传入工单管理方式是：工单，取主表中的标准人力
                                bsMoProdWpParam.setNumeric("std_cy",
                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "std_cy"));
                            } else {
                                // 后台取新工单的标准人力到生产工单调度表
                                DataRow rowParam = DataRowImpl.create();
                                //机构编码
                                rowParam.setString("aorg_code",
                                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                                // 生产线
                                if (event.getCurrentRow().existsAndNotEmpty("old_pl_code")) {
                                    rowParam.setString("apl_code",
                                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                                }
                                // 人数
                                if (event.getCurrentRow().existsAndNotEmpty("old_person_num")) {
                                    rowParam.setNumeric("acy_num",
                                        DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                                }
                                // 产品编码prod_code
                                rowParam.setString("aprod_code",
                                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                                //产品批号phase_code
                                rowParam.setString("aphase_code",
                                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                                //BOM方
                                rowParam.setInt("abom_side", 0);
                                //工序作业编码
                                rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                                //工作作业编码wuCode
                                rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                                DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                                if (stdCyDataTable.isEmpty()) {
                                    //查不到该作业标准人力则报错
                                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399",
                                        new Object[] {
                                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"),
                                            dsWpWuRow.getString("wu_code")
                                        }));
                                } else {
                                    bsMoProdWpParam.setNumeric("std_cy",
                                        stdCyDataTable.get(0).getNumeric("std_cy"));
                                }
                            }
                        } else {
                            bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                        }
                        // With cal_res_type 1 and mo_stat 2 or 3, rebuilt processes start at
                        // wp_stat 2 with tb_date and tb_user filled in. cal_res_type 2 always
                        // gives 1, and so does every other case.
                        boolean judgeMoStat = 2 == moRow.getInt("mo_stat")
                            || 3 == moRow.getInt("mo_stat");
                        if (1 == moRow.getInt("cal_res_type") && judgeMoStat) {
                            // 工单状态(管理方式是：工单且工单状态为2或3)
                            bsMoProdWpParam.setInt("wp_stat", 2);
                            bsMoProdWpParam.setDate("tb_date", masterDaoHelper.getServerDateTime());
                            bsMoProdWpParam.setString("tb_user", requestHelper.getUser().getUserCode());
                        } else {
                            // 工单状态(其它情况)
                            bsMoProdWpParam.setInt("wp_stat", 1);
                        }
                        if (2 == moRow.getInt("cal_res_type")) {
                            // 工单状态(管理方式是：工序)
                            bsMoProdWpParam.setInt("wp_stat", 1);
                        }
                        // 作废状态
                        bsMoProdWpParam.setString("is_cancel", "n");
                        // 接收总数量
                        bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                        // 完成总数量
                        bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                        // 工单完成总数量
                        bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                        // 报废总数量
                        bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                        // 段报废总数量
                        bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                        // 报废／返修中
                        bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                        // 返修成品
                        bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                        // midjob总数量
                        bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                        // 流失数量
                        bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                        // 抽样／封样数量
                        bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                        // 保存生产工单跟踪表
                        masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
                        BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
                        if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                            DataRow bsMoSchedWpParam = DataRowImpl.create();
                            //机构编码
                            bsMoSchedWpParam.setString("org_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            //生产工单编码
                            bsMoSchedWpParam.setString("mo_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                            //序列号
                            bsMoSchedWpParam.setLong("seq", seq++);
                            // 生产工单工艺工序id
                            bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                            // 工序作业编码
                            bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                            // Same -1 sentinel as on insert. These rows get their share in the
                            // allocation after the loop.
                            if (dsWpWuRow.getInt("cn") > 1) {
                                // 工序作业对应多个作业则初始的工单数量写-1,代表后面要重新计算
                                bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                            } else {
                                // 计划数量（先默认等于工单管理传过来的数量，下面有更新逻辑）
                                bsMoSchedWpParam.setNumeric("p_qty",
                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"));
                            }
                            //计划开始日期
                            bsMoSchedWpParam.setDate("wp_pbdate",
                                DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                            //计划结束日期
                            bsMoSchedWpParam.setDate("wp_pedate",
                                DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                            //标准人力
                            bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                            //排产人数如果存在
                            if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                                bsMoSchedWpParam.setNumeric("person_num",
                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                            }
                            //作废标志
                            bsMoSchedWpParam.setString("is_cancel", "n");
                            //内外发状态
                            if (1 == dsWpWuRow.getInt("wp_work_type")) {
                                bsMoSchedWpParam.setInt("wp_work_type", 1);
                            } else {
                                bsMoSchedWpParam.setInt("wp_work_type", 2);
                            }
                            bsMoSchedWpTmpl.add((DataRowImpl)bsMoSchedWpParam);
                            // 只有工单数量不为-1才能插入生产调度表，后面补充
                            if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                                //保存工单排产工序
                                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                            }
                        }
                    }
                    // 重新计算工单数量为-1的工序作业排产数量（同一工单工艺工序对应多个作业）
                    List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream()
                        .filter(item -> NumberUtils.equal(new BigDecimal(-1), item.getNumeric("p_qty")))
                        .collect(Collectors.toList());
                    DataTable bsMoSchedWpFinal = new DataTable();
                    Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(item -> {
                        return item.getString("mo_tpwp_id");
                    }));
                    Set<String> moTpWpIdKey = moTpWpId.keySet();
                    for (String key : moTpWpIdKey) {
                        List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
                        // 对于这个模板进行升序，并且计算总的标准人力
                        moTpWpIdList = moTpWpIdList.stream()
                            .sorted(Comparator.comparing(item -> item.getString("wu_code")))
                            .collect(Collectors.toList());
                        BigDecimal sumStdCy = moTpWpIdList.stream()
                            .map(item -> item.getNumeric("std_cy"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                        int outSize = (int)moTpWpIdList.stream()
                            .filter(item -> item.exists("wp_work_type")
                                && 2 == item.getInt("wp_work_type"))
                            .count();
                        // 统计其它单位除最后一个之外的p_qty总计
                        BigDecimal otherSumPqty = BigDecimal.ZERO;
                        // Same allocation as on insert, based on the row's p_qty or else the
                        // stored one: shares are rounded down and the last row takes the
                        // remainder.
                        for (int i = 0; i < moTpWpIdList.size(); i++) {
                            // 如果不是外发，就按照标准人力进行分配
                            if (1 == moTpWpIdList.get(i).getInt("wp_work_type")) {
                                if (i == moTpWpIdList.size() - 1) {
                                    // 如果i是最后一个，则直接用工单数量减去前面各个单位p_qty的总计
                                    moTpWpIdList.get(i)
                                        .setNumeric("p_qty",
                                            NumberUtils.subtract(
                                                DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"),
                                                otherSumPqty));
                                } else {
                                    BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                                    if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                                        if (isIntValue(
                                            DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"))) {
                                            moTpWpIdPqty = NumberUtils.divide(NumberUtils
                                                .multiply(moTpWpIdList.get(i).getNumeric("std_cy"),
                                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty")),
                                                sumStdCy).setScale(ColumnDescDef.INT.getPrecision(),
                                                    RoundingMode.DOWN);
                                        } else {
                                            moTpWpIdPqty = NumberUtils.divide(NumberUtils
                                                .multiply(moTpWpIdList.get(i).getNumeric("std_cy"),
                                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty")),
                                                sumStdCy).setScale(ColumnDescDef.QTY.getPrecision(),
                                                    RoundingMode.DOWN);
                                        }
                                    }
                                    moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                                    // 累计moTpWpIdPqty
                                    otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                                }
                            } else {
                                // 若是外发
                                if (i == moTpWpIdList.size() - 1) {
                                    // 如果i是最后一个，则直接用工单数量减去前面各个单位p_qty的总计
                                    moTpWpIdList.get(i)
                                        .setNumeric("p_qty",
                                            NumberUtils.subtract(
                                                DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"),
                                                otherSumPqty));
                                } else if (0 != outSize) {
                                    if (isIntValue(
                                        DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"))) {
                                        moTpWpIdList.get(i)
                                            .setNumeric("p_qty",
                                                NumberUtils
                                                    .divide(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
                                                        "p_qty"), outSize)
                                                    .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN));
                                        // 累计moTpWpIdPqty
                                        otherSumPqty = NumberUtils.add(otherSumPqty,
                                            moTpWpIdList.get(i).getNumeric("p_qty"));
                                    } else {
                                        moTpWpIdList.get(i)
                                            .setNumeric("p_qty",
                                                NumberUtils
                                                    .divide(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
                                                        "p_qty"), outSize)
                                                    .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                                        // 累计moTpWpIdPqty
                                        otherSumPqty = NumberUtils.add(otherSumPqty,
                                            moTpWpIdList.get(i).getNumeric("p_qty"));
                                    }
                                }
                            }
                        }
                        bsMoSchedWpFinal.addRows(moTpWpIdList);
                    }
                    // 保存工单排产工序
                    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
                    // is_mas is always set to "y" just above, so the work centres are always
                    // reassigned after a route change.
                    if (paramsReFreshMoTpForMes.exists("is_mas")) {
                        // 将维护好的数据插入到工单工艺工序维护表中
                        // 工单工艺工序设置工作中心
                        String wcSql =
                            "select x.mo_tpwp_id,x.wc_code from (select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id) over (partition by n.mo_tpwp_id) countnum \n"
                                + "from (select distinct t.mo_tpwp_id ,bw.wc_code  from bs_mo_prog_wp bm \n"
                                + "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n"
                                + "join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n"
                                + "where bm.org_code =:org_code and bm.mo_code =:mo_code \n"
                                + "and bw.wc_code is not null) n )x \n" + "where x.countnum=1 \n";
                        DataRow wcParam = DataRowImpl.create();
                        wcParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        wcParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        DataTable dsWc = masterDaoHelper.select(wcSql, wcParam);
                        dsTpWp.forEach(row -> {
                            if (dsWc.isNotEmpty()) {
                                List<DataRowImpl> someWcList = dsWc.stream()
                                    .filter(item -> row.getString("mo_tpwp_id")
                                        .equals(item.getString("mo_tpwp_id")))
                                    .collect(Collectors.toList());
                                if (someWcList.isEmpty()) {
                                    row.setNull("wc_code");
                                } else {
                                    row.setString("wc_code", someWcList.get(0).getString("wc_code"));
                                }
                            }
                            // 班组有值的情况下更新至工艺工序
                            if (paramsReFreshMoTpForMes.existsAndNotEmpty("team_code")) {
                                row.setString("team_code", paramsReFreshMoTpForMes.getString("team_code"));
                            }
                        });
                        // 把查询结果插入到bs_mo_tpwp_mas中
                        masterDaoHelper.insertTable("bs_mo_tpwp_mas", dsTpWp);
                        // 工艺组装完之后，插入物料工序和产品关系
                        bsService.saveForMoTpMas(paramsReFreshMoTpForMes);
                    }
                }
                // 工单班组有变动，需要更新至生产工单工艺维护表中
                if (event.getCurrentRow().existsAndNotEmpty("team_code")
                    && event.getCurrentRow().exists("old_team_code")) {
                    DataRow moTpWpMasParam = DataRowImpl.create();
                    moTpWpMasParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moTpWpMasParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    moTpWpMasParam.setString("team_code", event.getCurrentRow().getString("team_code"));
                    moTpWpMasParam.setString("updated_by", requestHelper.getUser().getUserCode());
                    moTpWpMasParam.setDate("updated_date", masterDaoHelper.getServerDateTime());
                    String updateSql = "update bs_mo_tpwp_mas " + "\nset team_code = :team_code , "
                        + "\nupdated_by = :updated_by , " + "\nupdated_date = :updated_date"
                        + "\nwhere mo_tpwp_id in (select mo_tpwp_id from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code)";
                    masterDaoHelper.update(updateSql, moTpWpMasParam);
                }
                // Runs after the route rebuild, so both calls and the work centre check below see
                // the new process rows.
                bsService.updateMoWithPsplFstTypeOrPsplColum(event.getCurrentRow());
                // 更新初始计划开始/结束日期
                bsService.updateInitPbdateOrInitPedate(event.getCurrentRow());
                // 验证工序作业中的wc_code是否取到，如果没有取到则工单排产不能成功
                DataRow checkWuParam = DataRowImpl.create();
                // 自定义机构
                checkWuParam.setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                // 工单编码
                checkWuParam.setString("mo_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                // 产品批号
                checkWuParam.setString("phase_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                bsService.checkWuCodeForWcCode(checkWuParam);
                // The change is logged after every update step, under the order-change event code.
                BsLogDto bsLogDto = new BsLogDto();
                //机构编码
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("old_org_code"));
                //事件id 工单改变事件
                bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
                //单号
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("old_mo_code"));
                //单据来源类型
                bsLogDto.getBody().setInt("doc_src_type", 3);
                //日志详细存放
                DataRow dataLog = DataRowImpl.create();
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                //工单管理表
                bsLogDto.add("bs_mo").addAll(dataLog);
                bsService.insertBsDocLog(bsLogDto);
            }
            // Both insert and update end with the bonded-warehouse check on the header.
            boolean insertOrUpdate = "insert".equals(event.getUpdateType())
                || "update".equals(event.getUpdateType());
            if (insertOrUpdate) {
                bsService.checkMoShouldEqMnStoreIsBonded(event.getCurrentRow());
            }
            // The stored BOM is read only when is_bonded is present and non-empty. The query binds
            // the order code as :mo_code against the mn_code column.
            if (insertOrUpdate && event.getCurrentRow().existsAndNotEmpty("is_bonded")) {
                // 获取对应单据的主子料清单
                String mnMtrlSql = bsMoService.getMnMtrlSql();
                String mnMtrlSqlWhere =
                    "where org_code = :org_code" + " \nand mn_code = :mo_code ";
                mnMtrlSql = mnMtrlSql + mnMtrlSqlWhere;
                DataRow mnMtrlParam = DataRowImpl.create();
                mnMtrlParam.setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnMtrlParam.setString("mo_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                // An order without stored BOM rows skips the batch parameter check.
                DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                // 如果存在子料，则进入检验
                if (dsMnMtrl.isNotEmpty()) {
                    // The stored BOM is put on the event row itself, because
                    // checkMnMtrlTableForPhasePrm takes only the row. Later readers of the row see
                    // this table under bs_mn_mtrl.
                    event.getCurrentRow().setObject("bs_mn_mtrl", dsMnMtrl);
                    bsService.checkMnMtrlTableForPhasePrm(event.getCurrentRow());
                }
            }
        }
    }

    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            // 生产单辅料导入
            if ("bs_mn_mtrl".equals(importParams.getString("model_code")) &&
                    "y".equals(importParams.getString("virtual_import"))) {
                Map<String, String> map = new HashMap<String, String>(16);
                DataTable dataTable = new DataTable();

                // Only rows from the file are initialised for fl_day. Grid rows merged below never
                // get the need_init_fl_day mark, so their fl_day is left as it is.
                DataTable excelDataTable = result.getObject("result_data", DataTable.class);
                excelDataTable.forEach(row5 -> {
                    bsService.initImportMtrlFlDay(importParams, row5);
                });

                if (importParams.exists("bs_mn_mtrl")) {
                    DataTable gridDataTable = importParams.getObject("bs_mn_mtrl", DataTable.class);
                    if (!gridDataTable.isEmpty()) {
                        dataTable = gridDataTable.mergeDataTable(excelDataTable);
                    }
                    else {
                        dataTable = excelDataTable;
                    }
                }
                else {
                    dataTable = excelDataTable;
                }

                String orgCode = importParams.getString("org_code");
                String prodCode = importParams.getString("prod_code");
                String phaseCode = importParams.getString("phase_code");
                BigDecimal pQty = importParams.getNumeric("p_qty");
                String isBonded = importParams.getString("is_bonded");

                /*
                 * 组织参数中一级、二级、三级物料的fl_day
                 */
                BigDecimal fifoA = bsOrgPrmService.getNumeric(orgCode, "bsp032", true);
                BigDecimal fifoB = bsOrgPrmService.getNumeric(orgCode, "bsp033", true);
                BigDecimal fifoC = bsOrgPrmService.getNumeric(orgCode, "bsp034", true);

                // 根据生产单里面的fl_rule判断客户先进先出属性根据
                DataRow checkParam = new DataRowImpl();
                checkParam.setInt("fl_rule", importParams.getInt("fl_rule"));
                if (importParams.exists("cust_code")) {
                    checkParam.setString("cust_code", importParams.getString("cust_code"));
                }
                DataRow ruleMethod = bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);

                // 生产单上有客户编码时查询客户信息
                DataRow custInfo = new DataRowImpl();
                if (importParams.existsAndNotEmpty("cust_code")) {
                    custInfo = bsService.getCustByCustCode(importParams);
                }
                // Lambdas need an effectively final variable, and custInfo may be reassigned
                // above.
                DataRow finalCustInfo = custInfo;

                dataTable.forEach(row5 -> {
                    row5.setString("org_code", orgCode);
                    row5.setString("phase_code", phaseCode);
                    row5.setString("prod_code", prodCode);
                    DataRow mtrlDt = new DataRowImpl();
                    // A failed material lookup marks only this row. The return ends this row's
                    // lambda, and the remaining rows are still processed.
                    try {
                        final DataRow mtrlParam = DataRowImpl.create();
                        mtrlParam.setString("mtrl_code", row5.getString("mtrl_code"));
                        mtrlParam.setString("org_code", orgCode);
                        mtrlDt = getMtrlByMtrlCode(mtrlParam);
                    }
                    catch (final Exception e) {
                        row5.setString("_error_message_", e.getMessage());
                        return;
                    }

                    // 导入物料的情况，如果物料不存在FL_DAY，那么设置
                    if (row5.exists("need_init_fl_day") && "y".equals(row5.getString("need_init_fl_day"))) {
                        final int mtrlLev = mtrlDt.getInt("mtrl_lev");
                        // 根据生产单规则，设置fl_day
                        // 所属客户没打钩，按照生产单或者仓储规则设置
                        if (ruleMethod.existsAndNotEmpty("belong_cust")
                                && "n".equals(ruleMethod.getString("belong_cust"))) {
                            // 一级物料
                            if (1 == mtrlLev) {
                                row5.setNumeric("fl_day", fifoA);
                            }
                            // 二级物料
                            if (2 == mtrlLev) {
                                row5.setNumeric("fl_day", fifoB);
                            }
                            // 三级物料
                            if (3 == mtrlLev) {
                                row5.setNumeric("fl_day", fifoC);
                            }
                            // A material level outside 1 to 3 falls back to the third-level value,
                            // the same as level 3.
                            if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
                                row5.setNumeric("fl_day", fifoC);
                            }
                        }
                        // 所属客户打钩，按照客户规则
                        if (ruleMethod.existsAndNotEmpty("belong_cust")
                                && "y".equals(ruleMethod.getString("belong_cust"))) {
                            // 一级物料
                            if (1 == mtrlLev) {
                                row5.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_a")));
                            }
                            // 二级物料
                            if (2 == mtrlLev) {
                                row5.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_b")));
                            }
                            // 三级物料
                            if (3 == mtrlLev) {
                                row5.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
                            }
                            // Same fallback as the organisation branch. A level outside 1 to 3
                            // takes the customer's fifo_c.
                            if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
                                row5.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
                            }
                        }
                    }
                });

                // Only rows that have not failed yet take part in the duplicate check.
                List<DataRowImpl> notErrList = dataTable.stream().filter(o -> o.notExistsOrIsEmpty("_error_message_"))
                        .collect(Collectors.toList());
                for (DataRowImpl dt : notErrList) {
                    List<String> columnCodes = new ArrayList<>();
                    if (dt.existsAndNotEmpty("mtrl_code")) {
                        columnCodes.add("mtrl_code");
                    }
                    if (dt.existsAndNotEmpty("main_code")) {
                        columnCodes.add("main_code");
                    }

                    // Rows are grouped on mtrl_code plus main_code, e.g. "M1,M0". The first row of
                    // a group is kept, and a later row is flagged only when its is_main is "n".
                    // The map is used as a set, so its values stay null.
                    StringBuilder key = new StringBuilder();
                    key.append(dt.getString("mtrl_code")).append(",").append(dt.getString("main_code"));
                    String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
                    if (map.containsKey(key.toString())) {
                        if ("n".equals(dt.getString("is_main"))) {
                            dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        }
                    }
                    else {
                        map.put(key.toString(), null);
                    }
                }

                // Filtering again keeps rows just flagged as duplicates out of the self-reference
                // check.
                notErrList = dataTable.stream().filter(o -> o.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
                for (DataRowImpl dt : notErrList) {
                    // Only rows that carry an empty _error_message_ are checked here. Rows without
                    // that key pass the filter above but skip this block.
                    if (dt.existsAndIsEmpty("_error_message_")) {
                        if ("n".equals(dt.getString("is_main"))) {
                            String mainCode = dt.getString("main_code");
                            String mtrlCode = dt.getString("mtrl_code");
                            // A non-main row whose main_code is its own mtrl_code is rejected.
                            if (mainCode.equals(mtrlCode)) {
                                dt.setString("_error_message_",
                                        messageHelper.getAsFormat("bs.msg.0562", mtrlCode));
                            }
                        }
                    }
                }

                // 物料类型信息校验
                importVerification02(dataTable, "y");
                // 2参数检验，3尺寸检验
                importVerification03(dataTable, "y");

                // 客户库存
                importVerification06(dataTable, "y");

                // 逻辑库存（普通)
                importVerification04(dataTable, "y");

                // 物料库存校验（余量物料库存）
                importVerification07(dataTable, "y");

                int wmsp0002 = bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);

                int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
                // Because the first test is implied by the second, this runs only when bsp035 is 2
                // and the phase parameter wmsp0002 is 1.
                if ((1 != bsp035) && (2 == bsp035) && (1 == wmsp0002)) {
                    // 辅料逻辑仓库存
                    importVerification12(dataTable, isBonded);
                }

                // 校验辅料、主料是否在bs_mtrl_subst备选替代表里面已经维护
                bsService.importVerification13(dataTable, "y");

                // The result is rebuilt after every check, so it reflects all _error_message_
                // values set above.
                importHelper.rebuildResult(importParams, result);
            }
            // 生产单备品导入
            if ("bs_mn_store".equals(importParams.getString("model_code")) &&
                    "y".equals(importParams.getString("virtual_import"))) {
                final DataTable subImportDataTable = result.getObject("result_data", DataTable.class);
                final String orgCode = importParams.getString("org_code");
                final String moCode = importParams.getString("mo_code");
                final String isBonded = importParams.getString("is_bonded");
                final String phaseCode = importParams.getString("phase_code");

                DataRow checkParam = DataRowImpl.create();
                checkParam.setString("org_code", orgCode);
                checkParam.setString("mo_code", moCode);
                checkParam.setString("phase_code", phaseCode);
                checkParam.setString("is_bonded", isBonded);
                checkParam.setObject("bs_mn_store", subImportDataTable);
                // This check works on the imported rows in place before the result is rebuilt.
                bsService.checkMoShouldEqMnStoreIsBondedAsImport(checkParam);
                importHelper.rebuildResult(importParams, result);
            }

            // 导入生产单随货RMA信息
            if ("bs_mo_rma".equals(importParams.getString("model_code")) &&
                    "y".equals(importParams.getString("virtual_import"))) {
                Map<String, String> map = new HashMap<String, String>(16);
                DataTable dataTable = new DataTable();

                DataTable excelDataTable = result.getObject("result_data", DataTable.class);

                if (importParams.exists("bs_mo_rma")) {
                    DataTable gridDataTable = importParams.getObject("bs_mo_rma", DataTable.class);
                    if (!gridDataTable.isEmpty()) {
                        dataTable = gridDataTable.mergeDataTable(excelDataTable);
                    }
                    else {
                        dataTable = excelDataTable;
                    }
                }
                else {
                    dataTable = excelDataTable;
                }

                String orgCode = importParams.getString("org_code");
                String moCode = importParams.getString("mo_code");
                String prodCode = importParams.getString("prod_code");
                AtomicInteger num = new AtomicInteger();

                List<String> columnCodes = new ArrayList<>();

                DataTable finalDataTable = dataTable;
                // A row is accepted only if its rma_code is the value of a type 1 attribute on
                // some LPN that is in stock for this product in this organisation.
                for (DataRowImpl dt : dataTable.getRows()) {
                    String sql = "select lpnattr_value rma_code  \n" +
                            "from bs_lpn_attr a \n" +
                            "where exists(select 1 from bs_lpn_stock x \n" +
                            "where a.lpn_id=x.lpn_id \n" +
                            "and x.org_code=:org_code \n" +
                            "and mtrl_code=:prod_code \n" +
                            "and lpnattr_value=:rma_code)\n" +
                            "and a.lpnattr_type=1 \n";
                    DataRow rmaParam = DataRowImpl.create();
                    rmaParam.setString("org_code", orgCode);
                    rmaParam.setString("prod_code", prodCode);
                    rmaParam.setString("rma_code", dt.getString("rma_code"));
                    if (!masterDaoHelper.hasData(sql, rmaParam)) {
                        dt.setString("_error_message_", checkHelper.getColumnUndefinedMsg(rmaParam, "org_code", "prod_code", "rma_code"));
                    }

                    // Uniqueness is checked only among rows that passed the stock check. The first
                    // occurrence is kept and later ones are flagged.
                    if (dt.existsAndIsEmpty("_error_message_")) {
                        // The list is shared across rows, so it is cleared before each row's key
                        // is built.
                        columnCodes.clear();
                        if (dt.existsAndNotEmpty("rma_code")) {
                            columnCodes.add("rma_code");
                        }
                        final String unique = checkHelper.getColumnNameAndValue(dt,
                                columnCodes.toArray(new String[columnCodes.size()]));
                        final String isUnique = map.get(unique);
                        if ("y".equals(isUnique)) {
                            dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        }
                        else {
                            map.put(unique, "y");
                            // org_code is set only on rows that were accepted.
                            dt.setString("org_code", orgCode);
                        }
                    }
                }

                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // Only the "complete" select model is enriched. Other modes return the rows unchanged.
        if (!"complete".equals(selectParams.getSelectModel()))
            return;
        dataTable.forEach(b -> {
            // The min aggregates return exactly one row per production order, with null values
            // when bs_mo_fst has no rows. This makes selectOne always get a row.
            String moFstSql = "select min(pspl_fst_pqty) pspl_fst_pqty, min(pspl_fst_rate) pspl_fst_rate, min(pspl_fst_times) pspl_fst_times \n" +
                    "from bs_mo_fst where org_code=:org_code and mo_code=:mo_code";
            final DataRow moFstParam = DataRowImpl.create();
            moFstParam.setString("org_code", b.getString("org_code"));
            moFstParam.setString("mo_code", b.getString("mo_code"));
            DataRow bsMoFstRow = masterDaoHelper.selectOne(moFstSql, moFstParam);

            b.setNumeric("pspl_fst_pqty", bsMoFstRow.getNumeric("pspl_fst_pqty"));
            b.setNumeric("pspl_fst_rate", bsMoFstRow.getNumeric("pspl_fst_rate"));
            b.setNumeric("pspl_fst_times", bsMoFstRow.getNumeric("pspl_fst_times"));
        });
    }

    /**
     * Only the first row of bs_mo is used. Its generated material lines are checked with the flag
     * "n", and unlike the import path this also runs checks 05 and 11.
     */
    private DataRow creatData(final Params params) {
        DataTable rows = params.getObject("bs_mo", DataTable.class);
        DataRow row = rows.get(0);

        DataRow result = createData(row);

        // Phase and product are copied onto each generated line because the checks below read them
        // from the line itself.
        DataTable mnMtrlTable = result.getObject("bs_mn_mtrl", DataTable.class);
        mnMtrlTable.forEach(o -> {
            o.setString("phase_code", row.getString("phase_code"));
            o.setString("prod_code", row.getString("prod_code"));
        });

        // 物料类型信息校验
        importVerification02(mnMtrlTable, "n");
        // 2参数检验，3尺寸检验
        importVerification03(mnMtrlTable, "n");
        // 客户库存
        importVerification06(mnMtrlTable, "n");

        // 逻辑库存（普通）
        importVerification04(mnMtrlTable, "n");

        // 物料类型信息校验2（fl_day）
        importVerification05(mnMtrlTable);

        // 物料库存校验（余量物料库存）
        importVerification07(mnMtrlTable, "n");

        // 辅料配比校验
        importVerification11(mnMtrlTable, row.getNumeric("p_qty"), "n");

        return result;
    }

    /**
     * 根据产品货号及BOM版本查询BOM，生成生产单辅料及阶段SKU配比信息
     */
    private DataRow createData(final DataRow row) {
        DataTable dsBomDt = new DataTable();
        DataTable moMnMtrl = new DataTable();
        final DataRow result = new DataRowImpl();
        checkHelper.checkParams(row, "org_code", 5L);
        checkHelper.checkParams(row, "prod_code", 5L);
        final StringBuilder querSql = new StringBuilder();
        querSql.append("select a.is_valid, \n");
        querSql.append("b.*, \n"); // bom辅料
        // nn_qty and tn_qty start at zero for every BOM line.
        querSql.append("0 nn_qty, \n");
        querSql.append("0 tn_qty \n");
        querSql.append("from bs_bom a");
        querSql.append(" \n");
        querSql.append("left join bs_bom_mtrl b on a.bom_id=b.bom_id \n");
        querSql.append("where a.org_code=:org_code \n");
        querSql.append("and a.prod_code=:prod_code \n");
        querSql.append("and a.is_valid = :is_valid ");
        querSql.append("\n");
        // The product code is looked up as a material so that its is_bomver_ctrl setting can
        // decide how the BOM version is matched.
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String phaseCode = row.getString("phase_code");
        String prodCode = row.getString("prod_code");
        String bomVer = row.getString("bom_ver");
        String tpCode = row.getString("tp_code");
        // The row doubles as the bind parameter set for the query, so is_valid is written into the
        // caller's row.
        row.setString("is_valid", "y");

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);
        DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
        // With version control, only the given bom_ver matches. Without it, only BOMs that have no
        // version are used.
        if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
            querSql.append(" and a.bom_ver=:bom_ver ");
        }
        else {
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }

        dsBomDt = masterDaoHelper.select(querSql.toString(), row);
        System.out.println("dsBomDt查询出来的数据: " + dsBomDt.getRows());

        // 查询结果为空或存在没有bom_id的行时，抛出异常
        List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id"))
                .collect(Collectors.toList());
        // The left join yields one row with a null bom_id when a valid BOM header has no material
        // lines, so a BOM without lines is rejected the same way as a missing BOM.
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            // 该物料需要维护BOM版本
            if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
            }
            else {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
            }
        }
        // 1根据BomDt,以及生产单,初始化产品辅料
        DataRow dealBomDtParam = DataRowImpl.create();
        dealBomDtParam.setObject("row", row);
        dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
        dealBomDtParam.setObject("mtrl_dt", mtrlDt);
        moMnMtrl = bsService.createDataForDsBomDt(dealBomDtParam);

        System.out.println("dsBomDt处理后的数据: " + moMnMtrl.getRows());

        result.setObject("bs_mn_mtrl", moMnMtrl);

        // 选择bom后，根据生产数量和bom信息，计算生成skn配比及数量到阶段SKU提示页面可选齐套组合信息表，并同步到生产单规格明细
        Params params = new Params();
        params.setString("org_code", orgCode);
        params.setString("prod_code", prodCode);
        params.setString("phase_code", phaseCode);

        params.setObject("ds_mn_mtrl", moMnMtrl);
        params.setString("tp_code", tpCode);
        params.setString("bom_ver", bomVer);

        // The SKU options are built from the generated material lines, so they must be computed
        // after createDataForDsBomDt.
        DataTable tmpOpts = bsService.bsGetMoSkuTn(params);
        result.setObject("bs_mn_opts", tmpOpts);

        return result;

    }

    // 复合工单：为复合排程下的每个子排程创建工单
    private void isComplexMo(DataRow params) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wplanCode = params.getString("wplan_code");
        int moType = params.getInt("mo_type");
        String prodCode = params.getString("prod_code");

        // 获取排程下的子排程
        DataRow wplanParam = DataRowImpl.create();
        wplanParam.setString("org_code", orgCode);
        wplanParam.setString("wplan_code", wplanCode);
        // Children are the plans whose vm_wplan_code is this plan's code. The plan itself is
        // excluded by wplan_code <> :wplan_code.
        String sonWplanSql = "select org_code, \n" +
                "wplan_code, \n" +
                "erp_mo, \n" +
                "phase_code, \n" +
                "mo_type, \n" +
                "prod_code, \n" +
                "cust_code, \n" +
                "p_qty, \n" +
                "delivery_date, \n" +
                "is_outs, \n" +
                "sup_code, \n" +
                "bom_ver, \n" +
                "prod_sku_code, \n" +
                "prod_lotno, \n" +
                "mtrl_lotno \n" +
                "from bs_wplan where org_code= :org_code and vm_wplan_code= :wplan_code and wplan_code <> :wplan_code";
        DataTable dsWplan = masterDaoHelper.select(sonWplanSql, wplanParam);
        // A complex order needs at least two children. Having none or one is rejected before
        // anything is written.
        if (dsWplan.isEmpty()) {
            // 复合排程下没有子排程
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0540", new Object[]{wplanCode}));
        }
        if (dsWplan.size() == 1) {
            // 复合排程下只有一张子排程
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541", new Object[]{wplanCode}));
        }

        // 获取子排程的部件料及站点料信息
        String dsMnSql = bsMoService.getWplanMnMtrlSql() + " a \n" +
                "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code=:org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code) and bom_side=0";
        String dsOptsSql = bsMoService.getWplanMnMtrlOptsSql() + " a \n" +
                "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code= :org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code)";
        DataTable dsMn = masterDaoHelper.select(dsMnSql, wplanParam);
        DataTable dsOpts = masterDaoHelper.select(dsOptsSql, wplanParam);
        // 子排程循环
        dsWplan.forEach(row -> {
            String wplanCodeRow = row.getString("wplan_code");
            DataTable dsSubMn = new DataTable();
            DataTable dsSubOpts = new DataTable();
            dsSubMn.addRows(dsMn.stream().filter(o -> wplanCodeRow.equals(o.getString("wplan_code"))).collect(Collectors.toList()));
            dsSubOpts.addRows(dsOpts.stream().filter(o -> wplanCodeRow.equals(o.getString("wplan_code"))).collect(Collectors.toList()));
            // Throwing here ends the loop after orders for earlier children have already been
            // inserted. Undoing them is left to the surrounding transaction.
            if (dsSubMn.isEmpty()) {
                // 子排程没有部件料
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0542", new Object[]{wplanCode, wplanCodeRow}));
            }
            // 为子排程创建工单
            DataRow bsMoParam = DataRowImpl.create();
            // The child order code is the plan code plus the phase code, e.g. plan W01 in phase P1
            // gives W01-P1.
            bsMoParam.setString("mo_code", new StringBuilder(row.getString("wplan_code")).append("-").append(row.getString("phase_code")).toString());
            bsMoParam.setString("org_code", row.getString("org_code"));
            bsMoParam.setString("phase_code", row.getString("phase_code"));
            bsMoParam.setString("wplan_code", row.getString("wplan_code"));
            bsMoParam.setString("erp_mo", row.getString("erp_mo"));
            bsMoParam.setInt("mo_type", row.getInt("mo_type"));
            bsMoParam.setString("prod_code", row.getString("prod_code"));
            bsMoParam.setString("cust_code", row.getString("cust_code"));
            bsMoParam.setNumeric("p_qty", row.getNumeric("p_qty"));
            bsMoParam.setDate("delivery_date", row.getDate("delivery_date"));
            // Planned start and end dates come from the complex order's params, not from the child
            // row, so every child gets the same dates.
            bsMoParam.setDate("init_pbdate", params.getDate("init_pbdate"));
            bsMoParam.setDate("init_pedate", params.getDate("init_pedate"));
            bsMoParam.setString("is_outs", row.getString("is_outs"));
            bsMoParam.setString("sup_code", row.getString("sup_code"));
            bsMoParam.setString("bom_ver", row.getString("bom_ver"));
            bsMoParam.setString("prod_sku_code", row.getString("prod_sku_code"));
            bsMoParam.setString("prod_lotno", row.getString("prod_lotno"));
            bsMoParam.setString("mtrl_lotno", row.getString("mtrl_lotno"));
            // Children are inserted with is_cancel "y" and linked back to the complex order
            // through complex_mo_code.
            bsMoParam.setString("is_cancel", "y");
            bsMoParam.setString("is_complex_mo", "n");
            bsMoParam.setString("complex_mo_code", moCode);
            bsMoParam.setString("is_over", "n");
            bsMoParam.setString("is_bonded", "n");
            bsMoParam.setString("is_prochk", "n");
            bsMoParam.setString("is_tf_lock", "n");
            bsMoParam.setString("have_paused", "n");
            bsMoParam.setString("is_mtrlover", "n");
            bsMoParam.setInt("lbcre_type", 10);
            bsMoParam.setNumeric("lb_stdqty", BigDecimal.ZERO);
            bsMoParam.setInt("pspl_fst_type", 0);
            bsMoParam.setInt("cal_res_type", 1);
            bsMoParam.setInt("mo_stat", 1);
            bsMoParam.setInt("fl_rule", 1);
            bsMoParam.setInt("include_pos", 1);
            bsMoParam.setInt("mtrl_mp_stat", 0);
            masterDaoHelper.insertTable("bs_mo", bsMoParam);

            for (int i = 0; i < dsSubMn.size(); i++) {
                DataRow dsSubMnRow = dsSubMn.get(i);
                // Rows are re-keyed to the new child order code so the inserts below attach them
                // to that order.
                dsSubMnRow.setString("mn_code", bsMoParam.getString("mo_code"));
                dsSubMnRow.setInt("mn_src_type", 2);
                dsSubMnRow.setString("not_merge", "n");
                dsSubMnRow.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                dsSubMnRow.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                dsSubMnRow.setInt("mn_src_type", 2);
            }

            // 按工单类型处理部件料
            if (1 == moType || 2 == moType) {
                DataRow judeParams = DataRowImpl.create();
                judeParams.setString("prod_code", prodCode);
                judeParams.setObject("bs_mn_mtrl", dsSubMn);
                judeParams.setInt("mo_type", moType);

                bsService.judeMoTyeToBsMnMtrl(judeParams);
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);

            // Station material rows are re-keyed the same way. A child with none still reaches the
            // insert below with an empty table.
            for (int i = 0; i < dsSubOpts.size(); i++) {
                DataRow dsSunOptsRow = dsSubOpts.get(i);
                dsSunOptsRow.setString("mn_code", bsMoParam.getString("mo_code"));
            }
            masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);
        });

    }

    @ResponseBody
    @RequestMapping(value = "/getMoFstInfo", method = RequestMethod.POST)
    @SuppressWarnings({"unused"})
    public DataRow getMoFstInfo(@RequestBody final Params params) {
        DataRow dataRow = new DataRowImpl();
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        DataRow param = DataRowImpl.create();
        param.setString("org_code", orgCode);
        param.setString("mo_code", moCode);

        // An aggregate without group by always yields exactly one row. The case expressions turn a
        // null min, which happens when no rows match, into 0.
        String sql = "select \n" +
                "case when min(pspl_fst_pqty) is null then 0 else min(pspl_fst_pqty) end pspl_fst_pqty,\n" +
                "case when min(pspl_fst_rate) is null then 0 else min(pspl_fst_rate) end pspl_fst_rate,\n" +
                "case when min(pspl_fst_times) is null then 0 else min(pspl_fst_times) end pspl_fst_times\n" +
                "from bs_mo_fst where org_code= :org_code and mo_code= :mo_code";
        dataRow = masterDaoHelper.selectOne(sql, param);
        return dataRow;
    }

    /**
     * 校验uci物料主档案
     *
     * @param params
     * @return
     */
    @SuppressWarnings({"unused"})
    private DataRow getMtrlByMtrlCode(DataRow params) {
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");//模型
        mtrlParams.setLong("check_type", 1);//主键校验
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow result = checkHelper.checkData(mtrlParams);
        return result;
    }

    /**
     * 校验uci客户信息档案
     *
     * @param params
     * @return
     */
    @SuppressWarnings({"unused"})
    private DataRow getCustByCustCode(DataRow params) {
        DataRow custParams = DataRowImpl.create();
        custParams.setString("model_code", "bs_cust");//模型
        custParams.setLong("check_type", 1);//主键校验
        custParams.setString("cust_code", params.getString("cust_code"));
        DataRow result = checkHelper.checkData(custParams);
        return result;
    }

    /**
     * 校验uci供应商信息档案
     *
     * @param params
     * @return
     */
    @SuppressWarnings({"unused"})
    private DataRow getTpInfoByTpCode(DataRow params) {
        DataRow tpParams = DataRowImpl.create();
        tpParams.setString("model_code", "bs_tp");//模型
        tpParams.setLong("check_type", 1);//主键校验
        tpParams.setString("org_code", params.getString("org_code"));
        tpParams.setString("tp_code", params.getString("tp_code"));
        DataRow result = checkHelper.checkData(tpParams);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/getMoGroup", method = RequestMethod.POST)
    @SuppressWarnings({"rawtypes", "unchecked"})
    public DataRow getMoGroup(@RequestBody final Params params) {
        checkHelper.checkParams(params, "org_code", 3);
        checkHelper.checkParams(params, "phase_code", 3);
        DataRow result = new DataRowImpl();

        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.mo_grp \n");
        querySql.append("from bs_mo a \n");
        querySql.append("left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n");
        querySql.append("left join bs_pl d on c.org_code=d.org_code and c.pl_code=d.pl_code \n");
        querySql.append("where a.org_code=:org_code \n");
        querySql.append("and a.phase_code=:phase_code \n");
        querySql.append("and a.mo_stat<>4 and a.is_cancel='n' \n");
        querySql.append("and a.is_over='n' \n");
        // Blank and null group names are mapped to '-' and then filtered out, so only named groups
        // are listed. A group actually named '-' is dropped as well.
        querySql.append("and case when a.mo_grp='' or a.mo_grp is null then N'-' else a.mo_grp end<>N'-' \n");
        if (params.existsAndNotEmpty("pl_code")) {
            // Filtering on d.pl_code discards the rows where the left joins found no line. With
            // pl_code given, only orders scheduled on that line remain.
            querySql.append(" and d.pl_code=:pl_code ");
        }
        querySql.append(" group by a.mo_grp order by a.mo_grp desc ");

        DataTable moGroupTable = masterDaoHelper.select(querySql.toString(), params);
        result.setObject("mo_group", moGroupTable);
        return result;
    }

    @SuppressWarnings({"unused"})
    public DataRow addToMoGrps(Params params) {
        return bsService.addToMoGrps(params);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public DataRow getMoGroupDt(Params params) {
        checkHelper.checkParams(params, "org_code", 3);
        checkHelper.checkParams(params, "mo_grp", 3);
        DataRow result = new DataRowImpl();

        // phase_type is set on the caller's params object itself before it is passed to
        // getMoGrpDt.
        params.setInt("phase_type", 1);
        DataRow groupDtResult = bsService.getMoGrpDt(params);
        result.setObject("group_dt", groupDtResult.getObject("group_dt", DataTable.class));

        return result;
    }

    /**
     * 同屏相似度计算
     *
     * @param params
     * @return
     */
    public DataRow calculateSimilarity(Params params) {
        checkHelper.checkParams(params, "org_code", 3);
        return getSimilarity(params);
    }

    @SuppressWarnings({"rawtypes"})
    private DataRow getSimilarity(Params params) {
        DataTable dsMoGrpDt = params.getObject("ds_mo_grp_dt", DataTable.class);
        List<String> moCodeList = new ArrayList<String>();
        int count = 0;
        if (dsMoGrpDt.isEmpty()) {
            // With no input rows the list holds one placeholder so the in (...) clause still
            // binds. count stays 0, which no having count(1) group can equal, so the rate is 0.
            moCodeList.add("''");
        } else {
            moCodeList = dsMoGrpDt.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
            // count is the list length, not the number of distinct codes. A mo_code repeated in
            // ds_mo_grp_dt makes it larger than any material's order count, so the rate comes out
            // as 0.
            count = moCodeList.size();
        }
        StringBuilder str = new StringBuilder();
        //工单部件料且用量大于0
        str.append("with tmp_mtrl as \n");
        str.append("(select a.mo_code, b.mtrl_code \n");
        str.append("from bs_mo a \n");
        str.append("inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n");
        str.append("left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='bsp0001' \n");
        str.append("where 1=1 and a.org_code=:org_code and a.mo_code in (:mo_code_list) ");
        //bsp0001=0, 不允许超用材料，用tn_qty, =1可以超用材料，用tn_qty_s
        str.append(" and case when c.phase_prm_value='0' or c.phase_prm_code is null or c.phase_prm_code='' then b.tn_qty else b.tn_qty_s end >0 \n");
        str.append("group by a.mo_code,b.mtrl_code), \n");
        //所有工单共有的部件料
        str.append("tmp_same as ( select mtrl_code from tmp_mtrl group by mtrl_code having count(1)=:count ), \n");
        str.append("tmp_all as ( select mtrl_code from tmp_mtrl group by mtrl_code ) \n");
        // Percentage of the orders' distinct materials that every order uses, rounded to two
        // decimals. Example: 3 orders using 10 distinct materials, 4 of which appear in all three,
        // give 4*100/10 = 40. When there are no materials the result is 0 rather than a division
        // by zero.
        str.append("select round(case when a.all_cn is null or a.all_cn = 0 or b.same_cn is null then 0 else b.same_cn*100/a.all_cn end,2) save_raet \n");
        str.append("from (select count(1) all_cn from tmp_all) a \n");
        str.append("left join (select count(1) same_cn from tmp_same) b on 1=1");

        DataRow queryParam = DataRowImpl.create();
        queryParam.setString("org_code", params.getString("org_code"));
        queryParam.setObject("mo_code_list", moCodeList);
        queryParam.setInt("count", count);
        DataRow groupDt = masterDaoHelper.selectOne(str.toString(), queryParam);
        return groupDt;
    }

    /**
     * 右侧获取工单列表
     *
     * @param params
     * @return
     */
    @SuppressWarnings({"unused", "rawtypes"})
    public DataRow queryMoGrpList(Params params) {
        DataTable bsMoGrpList = params.getObject("bs_mo_grp_list", DataTable.class);
        DataRow result = new DataRowImpl();

        StringBuilder str = new StringBuilder();
        str.append(" select a.org_code,b.pl_code,a.mo_code,a.mo_type,a.phase_code,f.phase_name,e.mtrl_code prod_code,a.p_qty,b.pbdate,b.pedate,a.pt_code,a.mo_stat,a.mo_mp_stat,a.is_bonded,a.fl_rule,a.mtrl_mp_stat,e.mtrl_name prod_name,e.mtrl_desc prod_desc,a.remark,a.mo_grp, a.mo_grp_type\n");
        str.append("from bs_mo a \n");
        str.append("  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        str.append("  left join bs_mtrl e on a.org_code=e.org_code and a.prod_code=e.mtrl_code \n");
        str.append("  inner join bs_phase f on a.org_code=f.org_code and a.phase_code=f.phase_code and f.phase_type='1'\n");
        str.append("where 1=1\n");
        str.append("  and a.org_code=:org_code \n");
        str.append("  and a.mo_stat in ('1','2','5') \n");
        str.append("  and a.is_cancel='n' \n");
        str.append("  and a.is_over='n' \n");
        // An order is offered when it has no group or already belongs to :mo_grp. Orders in any
        // other group are left out.
        str.append("  and case when a.mo_grp='' or a.mo_grp is null or a.mo_grp=:mo_grp then N'-' else a.mo_grp end = N'-' \n ");
        str.append(" and a.mo_type=0\n");
        str.append("  and a.include_pos= 1  \n ");
        str.append("  and a.phase_code=:phase_code\n ");
        str.append("  and a.mo_code not in (:mo_code_list) ");
        if (params.existsAndNotEmpty("pl_code")) {
            str.append(" and b.pl_code=:pl_code ");
        }
        str.append(" order by a.phase_code,b.pl_code,b.pbdate ");

        DataTable moGrpDt = new DataTable();
        List<String> moCodeList = bsMoGrpList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
        // With no codes to exclude, a single blank is bound so the not in (...) clause is still
        // valid SQL.
        if (moCodeList.isEmpty()) {
            params.setString("mo_code_list", " ");
            moGrpDt = masterDaoHelper.select(str.toString(), params);
        } else {
            //分批查询，每批500个工单
            List<List<String>> moCodeListForLoop = BsUtils.splitList(moCodeList, 500);
            for (List<String> moCodeListGroup : moCodeListForLoop) {
                params.setObject("mo_code_list", moCodeListGroup);
                DataTable moGrpDtGroup = masterDaoHelper.select(str.toString(), params);
                moGrpDt.addRows(moGrpDtGroup.getRows());
            }
        }
        for (int i = 0; i < moGrpDt.size(); i++) {
            DataRow groupRow = moGrpDt.get(i);
            // Every returned row gets a fresh global_id on each call, so these ids are not stable
            // between calls.
            groupRow.setString("global_id", uuidHelper.next());
        }
        result.setObject("mo_grp_dt", moGrpDt);
        return result;
    }

    @SuppressWarnings({"unused"})
    public DataRow remFromMoGrps(@RequestBody final Params params) {
        return bsService.remFromMoGrps(params);
    }

    @ResponseBody
    @RequestMapping(value = "/saveMoGrp", method = RequestMethod.POST)
    @MasterTransactional
    @SuppressWarnings({"unused"})
    public DataRow saveMoGrp(@RequestBody final Params params) {
        // phase_type and the fields below are written into the caller's params object before it
        // reaches saveMoGrp.
        params.setInt("phase_type", 1);
        String moGrp = params.getString("mo_grp");
        String moGrpCode = "";
        // "add_group" requests a new group, whose code comes from the numbering rule BS_MO_GRP.
        // For any other mo_grp value, mo_grp_code is passed on as an empty string.
        if ("add_group".equals(moGrp)) {
            DataRow moGrpParams = new DataRowImpl();
            moGrpParams.setString("org_code", params.getString("org_code"));
            moGrpParams.setString("dn_rule_code", "BS_MO_GRP");
            moGrpCode = bsService.createCode(moGrpParams);
        }
        params.setString("mo_grp_code", moGrpCode);
        params.setString("is_smt", "n");
        return bsService.saveMoGrp(params);
    }

    /**
     * 工单取消
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/moCancel", method = RequestMethod.POST)
    @SuppressWarnings({"unused"})
    public DataRow moCancel(@RequestBody final Params params) {
        DataRow dsMo = bsMoCheckCancelOrDel(params);
        DataRow updateMoParam = DataRowImpl.create();
        updateMoParam.setString("is_cancel", "y");
        updateMoParam.setString("cancel_user", requestHelper.getUser().getUserCode());
        updateMoParam.setDate("cancel_date", masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("cancel_cause")) {
            updateMoParam.setString("cancel_cause", params.getString("cancel_cause"));
        }
        // The old_ values hold the order's prior state for the update, taken from dsMo and the
        // request. old_is_cancel is fixed at "n".
        updateMoParam.setObject("old_is_cancel", "n");
        updateMoParam.setObject("old_cancel_user", dsMo.getObject("cancel_user"));
        updateMoParam.setObject("old_cancel_date", dsMo.getObject("cancel_date"));
        updateMoParam.setObject("old_cancel_cause", dsMo.getObject("cancel_cause"));
        updateMoParam.setObject("old_org_code", params.getObject("org_code"));
        updateMoParam.setObject("old_mo_code", params.getObject("mo_code"));
        updateMoParam.setObject("old_is_over", dsMo.getObject("is_over"));
        updateMoParam.setObject("old_mo_stat", dsMo.getObject("mo_stat"));
        masterDaoHelper.updateTable("bs_mo", updateMoParam);
        //记录事务
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        // The log row pairs each cancel field's old value with its new one, under event
        // EVT_BS00011.
        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.setObject("old_is_cancel", "n");
        otherRow.setObject("is_cancel", "y");
        otherRow.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
        otherRow.setObject("cancel_date", updateMoParam.getDate("cancel_date"));
        otherRow.setObject("old_cancel_user", dsMo.getString("cancel_user"));
        otherRow.setObject("cancel_user", updateMoParam.getString("cancel_user"));
        otherRow.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
        otherRow.setObject("cancel_cause", params.getString("cancel_cause"));
        bsService.insertBsDocLog(bsLogDto);
        //取消发生的时候,更新工单ID对应批次数据状态,为已取消
        String dsLpnSql = "select org_code, mn_inc, lpn_id, lpn, mtrl_code, lpn_mp_stat \n" +
                "from bs_mn_lpn \n" +
                "where org_code = :org_code \n" +
                "and mn_code = :mo_code \n" +
                "and lpn_mp_stat = 1 ";
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, params);
        // Only LPNs in state 1 are moved to state 4. Each changed LPN gets its own log entry
        // through insertBsLog.
        for (int i = 0; i < dsLpn.size(); i++) {
            DataRow dsLpnRow = dsLpn.get(i);
            DataRow updateDsLpnParam = DataRowImpl.create();
            updateDsLpnParam.setInt("lpn_mp_stat", 4);
            updateDsLpnParam.setObject("old_lpn_mp_stat", dsLpnRow.getObject("lpn_mp_stat"));
            updateDsLpnParam.setObject("old_mn_inc", dsLpnRow.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn", updateDsLpnParam);
            this.insertBsLog(dsLpnRow);
        }
        return updateMoParam;
    }

    /**
     * 记录批次取消事务
     *
     * @param dsLpnRow 批次行数据
     */
    private void insertBsLog(DataRow dsLpnRow) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dsLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("lpn_id", dsLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", dsLpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", dsLpnRow.getString("mtrl_code"));
        DataRow updatePrams = new DataRowImpl();
        updatePrams.setInt("lpn_mp_stat", 4);
        // The old state is copied from the row, which the query in moCancel limits to lpn_mp_stat
        // 1.
        updatePrams.setInt("old_lpn_mp_stat", dsLpnRow.getInt("lpn_mp_stat"));
        bsLogDto.add("bs_mn_lpn").addAll(updatePrams);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 工单批量删除
     */
    @ResponseBody
    @RequestMapping(value = "/delMo", method = {RequestMethod.POST})
    public DataRow delMo(@RequestBody final Params params) {
        // Each input row either names a work plan or only an MO. A plan row pulls in every MO of
        // that plan's family. All MOs are checked first and only the rows that pass are collected
        // in dsDel, which is deleted plan by plan after the loop.
        DataRow result = new DataRowImpl();
        //待删除数据
        DataTable dsDelMo = params.getObject("dsDelMo", DataTable.class);
        List<String> moCodes = new ArrayList<>();
        //成功统计
        int okNum = 0;
        //失败统计
        int ngNum = 0;
        DataTable dsDel = new DataTable();
        String aFlg = "n";
        StringBuilder errMsg = new StringBuilder();
        //取出工单计划号,排除已经处理过的工单计划号（当前操作数据行存在此计划号的工单，则表示已经操作过了）
        DataTable tmpWplan = new DataTable();
        // Reset for each input row, so a row whose lookup finds no source plan does not reuse one
        // found by an earlier row.
        String aWplanCodeOrg = "";
        for (int i = 0; i < dsDelMo.size(); i++) {
            boolean statFlag = false;
            aFlg = "n";
            aWplanCodeOrg = "";
            DataRow dsDelMoRow = dsDelMo.get(i);
            String orgCode = dsDelMoRow.getString("org_code");
            String moCode = dsDelMoRow.getString("mo_code");
            String wplanCode;
            if (dsDelMoRow.existsAndNotEmpty("wplan_code")) {
                wplanCode = dsDelMoRow.getString("wplan_code");
            } else {
                wplanCode = "";
            }
            //查找同源计划
            StringBuilder dsMoSql = new StringBuilder();
            DataTable dsMo = new DataTable();
            if (!wplanCode.isEmpty()) {
                // Skips a plan already covered by an earlier row in the same org, so a plan with
                // several selected MOs is processed once. These skipped rows add nothing to ngNum.
                boolean judgeExistWplanCode = tmpWplan.stream().anyMatch(item -> {
                    return orgCode.equals(item.getString("org_code")) && wplanCode.equals(item.getString("wplan_code"));
                });
                if (judgeExistWplanCode) {
                    //如果存在一笔相同计划号就跳过,防止单个计划多个工单，传递相同参数仍然删除计划
                    continue;
                }
                // max() always returns one row, with wplan_code_org empty when neither the plan
                // nor any plan derived from it has a source. The same value is found whether the
                // input names the source plan or a derived one.
                String wplanSql = "select max(wplan_code_org) wplan_code_org \n" +
                        "from bs_wplan \n" +
                        "where org_code = :org_code \n" +
                        "and (wplan_code=:awplan_code or wplan_code_org=:awplan_code)";
                DataRow wplanParam = DataRowImpl.create();
                wplanParam.setString("org_code", orgCode);
                wplanParam.setString("awplan_code", wplanCode);
                DataRow wplanRow = masterDaoHelper.selectOne(wplanSql, wplanParam);
                if (wplanRow != null && wplanRow.existsAndNotEmpty("wplan_code_org")) {
                    aWplanCodeOrg = wplanRow.getString("wplan_code_org");
                }
                if (aWplanCodeOrg.isEmpty()) {
                    DataRow dsMoParam = DataRowImpl.create();
                    dsMoParam.setString("org_code", orgCode);
                    dsMoSql.append(" select bs_mo.* \n").append("from bs_mo \n").append("where bs_mo.org_code=:org_code \n");
                    dsMoSql.append(" and bs_mo.wplan_code=:wplan_code ");
                    dsMoParam.setString("wplan_code", wplanCode);
                    dsMo = masterDaoHelper.select(dsMoSql.toString(), dsMoParam);
                } else {
                    DataRow dsMoParam = DataRowImpl.create();
                    dsMoParam.setString("org_code", dsDelMoRow.getString("org_code"));
                    dsMoParam.setString("awplan_code_org", aWplanCodeOrg);
                    // Selects every MO whose plan is the source plan itself or any plan whose
                    // wplan_code_org points to it, so the whole family is checked together.
                    dsMoSql.append(" select bs_mo.* \n").append("from bs_mo \n").append("where bs_mo.org_code=:org_code \n").append("and exists(select 1 from bs_wplan x where " +
                            "bs_mo.org_code=x.org_code and bs_mo.wplan_code=x.wplan_code and (x.wplan_code_org = :awplan_code_org or x.wplan_code = :awplan_code_org))");
                    dsMo = masterDaoHelper.select(dsMoSql.toString(), dsMoParam);
                }
            } else {
                DataRow dsMoParam = DataRowImpl.create();
                dsMoParam.setString("org_code", orgCode);
                dsMoSql.append(" select bs_mo.* \n").append("from bs_mo \n").append("where bs_mo.org_code=:org_code \n");
                dsMoSql.append(" and bs_mo.mo_code=:mo_code ");
                dsMoParam.setString("mo_code", dsDelMoRow.getString("mo_code"));
                dsMo = masterDaoHelper.select(dsMoSql.toString(), dsMoParam);
            }
            //逐笔校验工单状态
            for (int j = 0; j < dsMo.size(); j++) {
                DataRow row = dsMo.get(j);

                // A status failure only marks the row and moves to the next MO, so all status
                // errors of the family are collected. statFlag then keeps every MO of this row out
                // of dsDel.
                try {
                    // 校验工单状态
                    checkHelper.checkStat(row, "mo_code", "mo_stat", 1);
                } catch (Exception e) {
                    String message = e.getMessage();
                    // Post-increment compares the old count, so messages are appended for the
                    // first four failures only (old values 0 to 3). Every failure still raises
                    // ngNum.
                    if (ngNum++ <= 3) {
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    statFlag = true;
                    continue;
                }
                try {
                    Params judgeParam = new Params();
                    judgeParam.setString("org_code", row.getString("org_code"));
                    judgeParam.setString("mo_code", row.getString("mo_code"));
                    judgeCanSplitOrDel(judgeParam);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (ngNum++ <= 3) {
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    statFlag = true;
                }
            }
            if (!statFlag) {
                if (dsMo.isEmpty()) {
                    //没有需要删除的工单
                    String message = checkHelper.getColumnUndefinedMsg(dsDelMoRow, new String[]{"mo_code", "org_code"});
                    if (ngNum++ <= 3) {
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    continue;
                } else {
                    /*校验资料*/
                    for (int j = 0; j < dsMo.size(); j++) {
                        DataRow dsMoRow = dsMo.get(j);
                        //验证是否存在数据
                        DataRow moParams = DataRowImpl.create();
                        moParams.setString("model_code", "bs_mo");
                        moParams.setLong("check_type", 1L);
                        moParams.setString("org_code", dsMoRow.getString("org_code"));
                        moParams.setString("mo_code", dsMoRow.getString("mo_code"));
                        // This sits outside the try below, so anything it throws ends the whole
                        // request instead of being counted in ngNum.
                        checkHelper.checkData(moParams);

                        // Filled from dsMoRow's codes, so every MO of a plan family is checked on
                        // its own.
                        DataRow checkParam = DataRowImpl.create();
                        checkParam.setString("org_code", dsMoRow.getString("org_code"));
                        checkParam.setString("mo_code", dsMoRow.getString("mo_code"));
                        try {
                            bsMoCheckCancelOrDel(checkParam);
                            //已经分批
                            String dsLpnSql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
                            DataRow dsLpnParam = DataRowImpl.create();
                            dsLpnParam.setString("org_code", dsMoRow.getString("org_code"));
                            dsLpnParam.setString("mo_code", dsMoRow.getString("mo_code"));
                            if (masterDaoHelper.hasData(dsLpnSql, dsLpnParam)) {
                                String message = messageHelper.getAsFormat("bs.msg.0683",
                                        new Object[]{dsMoRow.getString("mo_code")});
                                if (ngNum++ <= 3) {
                                    if (errMsg.length() > 0) {
                                        errMsg.append("\n");
                                    }
                                    errMsg.append(message);
                                }
                                aFlg = "y";
                                continue;
                            }
                            //已有投入数量
                            String dsQtySql = "select 1 \n" +
                                    "from bs_mo_prog \n" +
                                    "where org_code=:org_code \n" +
                                    "and mo_code=:mo_code \n" +
                                    "and t_qty>0 \n" +
                                    "union all \n" +
                                    "select 1 from bs_mo_prog_wp where org_code=:org_code " +
                                    "and mo_code=:mo_code and wp_tqty>0";
                            DataRow dsQtyParam = DataRowImpl.create();
                            dsQtyParam.setString("org_code", dsMoRow.getString("org_code"));
                            dsQtyParam.setString("mo_code", dsMoRow.getString("mo_code"));
                            if (masterDaoHelper.hasData(dsQtySql, dsQtyParam)) {
                                String message = messageHelper.getAsFormat("bs.msg.0684",
                                        new Object[]{dsMoRow.getString("mo_code")});
                                if (ngNum++ <= 3) {
                                    if (errMsg.length() > 0) {
                                        errMsg.append("\n");
                                    }
                                    errMsg.append(message);
                                }
                                aFlg = "y";
                                continue;
                            }
                            String dsLbSql = "select 1 \n" +
                                    "from mes_mo_lb \n" +
                                    "where org_code = :org_code \n" +
                                    "and mo_code = :mo_code";
                            // Uses dsMoRow's codes, the same MO the message names.
                            DataRow dsLpParam = DataRowImpl.create();
                            dsLpParam.setString("org_code", dsMoRow.getString("org_code"));
                            dsLpParam.setString("mo_code", dsMoRow.getString("mo_code"));
                            //MO在製令领用表（mes_mo_lb）中存在数据 不允许删除
                            if (masterDaoHelper.hasData(dsLbSql, dsLpParam)) {
                                String message = messageHelper.getAsFormat("bs.msg.3029",
                                        new Object[]{dsMoRow.getString("mo_code")});
                                if (ngNum++ <= 3) {
                                    if (errMsg.length() > 0) {
                                        errMsg.append("\n");
                                    }
                                    errMsg.append(message);
                                }
                                aFlg = "y";
                                continue;
                            }
                        } catch (Exception e) {
                            if (ngNum++ <= 3) {
                                if (errMsg.length() > 0) {
                                    errMsg.append("\n");
                                }
                                errMsg.append(e.getMessage());
                            }
                            aFlg = "y";
                            continue;
                        }
                        // Only while no MO of this input row has failed a data check is the row
                        // queued for deletion.
                        if ("n".equals(aFlg)) {
                            DataRow dsDelRow = DataRowImpl.create();
                            dsDelRow.setString("org_code", dsMoRow.getString("org_code"));
                            dsDelRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                            dsDelRow.setString("mo_code", dsMoRow.getString("mo_code"));
                            dsDelRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                            dsDelRow.setInt("mo_stat", dsMoRow.getInt("mo_stat"));
                            dsDelRow.setString("is_tf_lock", dsMoRow.getString("is_tf_lock"));
                            dsDelRow.setString("is_prochk", dsMoRow.getString("is_prochk"));
                            dsDel.add((DataRowImpl) dsDelRow);
                        }
                    }
                }
                // Records every plan found in dsMo, not just the input plan, so a later input row
                // from the same family is skipped at the top of the loop.
                if (!wplanCode.isEmpty()) {
                    //取出所有工单下的工单计划号,防止以后循环进来同一工单计划
                    List<String> wplanCodeList = dsMo.stream().map(item -> {
                        return item.getString("wplan_code");
                    }).distinct().collect(Collectors.toList());
                    wplanCodeList.forEach(code -> {
                        DataRowImpl tempWplanParam = new DataRowImpl();
                        tempWplanParam.setString("org_code", orgCode);
                        tempWplanParam.setString("wplan_code", code);
                        tmpWplan.add(tempWplanParam);
                    });
                }
                // When any check failed for a plan row, every MO of that family already queued is
                // removed again, so a family is deleted whole or not at all. The key joins
                // org_code and mo_code with no separator.
                if ("y".equals(aFlg) && !wplanCode.isEmpty()) {
                    //移除同源工单记录
                    List<String> moList = new ArrayList<>(16);
                    dsMo.forEach(moRow -> {
                        moList.add(dsDelMoRow.getString("org_code") + moRow.getString("mo_code"));
                    });
                    if (!moList.isEmpty()) {
                        List<DataRowImpl> dsDelList = dsDel.stream().filter(item -> {
                            return !moList.contains(item.getString("org_code") + item.getString("mo_code"));
                        }).collect(Collectors.toList());
                        dsDel.clear();
                        dsDel.addRows(dsDelList);
                    }
                }
            }
        }
        // Nothing to delete. With no errors, every input row counts as a success, including rows
        // skipped because their plan was already covered. With errors, all rows are reported as
        // failed.
        if (dsDel.isEmpty()) {
            String message = "";
            if (ngNum == 0) {
                //没有错误
                message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                        new Object[]{dsDelMo.size(), dsDelMo.size() - ngNum, ngNum});
            } else {
                ngNum = dsDelMo.size();
                message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                        new Object[]{dsDelMo.size(), dsDelMo.size() - ngNum, ngNum}) + "\n" + errMsg;
            }
            result.setString("result_message", message);
            result.setInt("total_count", dsDelMo.size());
            result.setInt("total_success_count", dsDelMo.size() - ngNum);
            result.setInt("total_error_count", ngNum);
            return result;
        }

        // Takes the last queued row's org and plan, deletes every queued MO with that pair, then
        // removes the pair from dsDel. The group always contains the row it was built from, so
        // each pass shrinks dsDel and the loop ends. Rows with an empty plan form one group per
        // org.
        while (dsDel.isNotEmpty()) {
            int dsDelSize = dsDel.size();
            DataRow dsDelRow = dsDel.get(dsDelSize - 1);
            String orgCode = dsDelRow.getString("org_code");
            String wplanCode = dsDelRow.getString("wplan_code");
            DataTable dsSubDel = new DataTable();
            List<DataRowImpl> dsSubDelList = dsDel.stream().filter(item -> {
                return wplanCode.equals(item.getString("wplan_code")) && orgCode.equals(item.getString("org_code"));
            }).collect(Collectors.toList());
            dsSubDel.addRows(dsSubDelList);
            for (int j = 0; j < dsSubDel.size(); j++) {
                DataRow dsSubDelRow = dsSubDel.get(j);
                // Set before bsInnerDelMo so the service can tell the call comes from this batch
                // delete.
                dsSubDelRow.setString("is_mas", "y");
                bsService.bsInnerDelMo(dsSubDelRow);
                if (wplanCode.isEmpty()) {
                    okNum++;
                }
            }
            if (!wplanCode.isEmpty()) {
                okNum += dsSubDel.size();
            }
            List<DataRowImpl> newDsDel = dsDel.stream().filter(item -> {
                return !(orgCode.equals(item.getString("org_code")) && wplanCode.equals(item.getString("wplan_code")));
            }).collect(Collectors.toList());
            dsDel.clear();
            dsDel.addRows(newDsDel);
        }
        String message = "";
        if (ngNum == 0) {
            //没有错误
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{dsDelMo.size(), dsDelMo.size() - ngNum, ngNum});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{dsDelMo.size(), dsDelMo.size() - ngNum, ngNum}) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", dsDelMo.size());
        result.setInt("total_success_count", dsDelMo.size() - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * Throws BusinessException when the MO is cancelled or closed, is not in status 1 or 5, has a
     * process already in a loading or working state, or takes part in a transfer with tf_stat 1.
     * Otherwise returns the MO row.
     */
    private DataRow bsMoCheckCancelOrDel(DataRow param) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String orgCode = param.getString("org_code");
        String moCode = param.getString("mo_code");
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1L);
        moParams.setString("org_code", orgCode);
        moParams.setString("mo_code", moCode);
        DataRow dsMo = checkHelper.checkData(moParams);
        //校验工单是否已经取消了
        if ("y".equals(dsMo.getString("is_cancel"))) {
            // cancel_date is formatted as yyyy-MM-dd HH:mm:ss for the message.
            String canCelDate = format.format(dsMo.getDate("cancel_date"));
            String message = messageHelper.getAsFormat("bs.msg.0514",
                    new Object[]{dsMo.getString("mo_code"),
                    dsMo.getString("cancel_user"),
                    canCelDate,
                    dsMo.getString("cancel_cause")});
            throw new BusinessException(message);
        }
        if ("y".equals(dsMo.getString("is_over"))) {
            String message = messageHelper.getAsFormat("bs.msg.0723",
                    new Object[]{dsMo.getString("mo_code")});
            throw new BusinessException(message);
        }
        if (1 != dsMo.getInt("mo_stat") && 5 != dsMo.getInt("mo_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
        }

        // The aggregate always yields one row. All four columns are empty when no process matches
        // the filter. A match sets a column to 1 when any process is in the listed states and
        // leaves 0 otherwise.
        String dsStatSql = "select \n" +
                "max(case when wp_ld_stat in(1,2) then 1 else 0 end) wp_ld_stat, \n" +
                "max(case when wp_mtld_stat in (1,2) then 1 else 0 end) wp_mtld_stat, \n" +
                "max(case when wp_pstld_stat in(1,2) then 1 else 0 end) wp_pstld_stat, \n" +
                "max(case when wp_stat in (2,3) then 1 else 0 end) wp_stat \n" +
                "from bs_mo_prog_wp \n" +
                "where org_code=:org_code and mo_code=:mo_code and (wp_ld_stat in(1,2) or " +
                "wp_mtld_stat in (1,2) or wp_pstld_stat in(1,2) or wp_stat in (2,3,4))";
        DataRow dsStatParam = DataRowImpl.create();
        dsStatParam.setString("org_code", orgCode);
        dsStatParam.setString("mo_code", moCode);
        DataRow dsStat = masterDaoHelper.selectOne(dsStatSql, dsStatParam);

        // Only the all-empty case returns early. A process matching just wp_stat 4 gives zeros, so
        // it passes this test, adds nothing to errorColumn and goes on to the transfer check.
        boolean judeIsNull = dsStat.existsAndIsEmpty("wp_ld_stat") && dsStat.existsAndIsEmpty("wp_mtld_stat") && dsStat.existsAndIsEmpty("wp_pstld_stat") && dsStat.existsAndIsEmpty("wp_stat");
        if (judeIsNull) {
            return dsMo;
        }

        //拼接错误信息
        StringBuilder errorColumn = new StringBuilder();
        if (dsStat.existsAndNotEmpty("wp_ld_stat") && dsStat.getInt("wp_ld_stat") > 0) {
            errorColumn.append(messageHelper.get("bs.msg.2908")).append(messageHelper.get("common.stopsign"));
        }
        if (dsStat.existsAndNotEmpty("wp_mtld_stat") && dsStat.getInt("wp_mtld_stat") > 0) {
            errorColumn.append(messageHelper.get("bs.msg.2909")).append(messageHelper.get("common.stopsign"));
        }
        if (dsStat.existsAndNotEmpty("wp_pstld_stat") && dsStat.getInt("wp_pstld_stat") > 0) {
            errorColumn.append(messageHelper.get("bs.msg.2910")).append(messageHelper.get("common.stopsign"));
        }
        if (dsStat.existsAndNotEmpty("wp_stat") && dsStat.getInt("wp_stat") > 0) {
            errorColumn.append(messageHelper.get("bs.msg.2911")).append(messageHelper.get("common.stopsign"));
        }
        if (errorColumn.length() > 0) {
            String message = messageHelper.getAsFormat("bs.msg.0680",
                    new Object[]{moCode, errorColumn.deleteCharAt(errorColumn.lastIndexOf("、"))});
            throw new BusinessException(message);
        }
        // Finds transfers with tf_stat 1 where the MO is the target, or where it is the source and
        // a non-blank target exists. N'-' makes null and '' compare the same.
        String dsTfSql = "select tf_code,mo_code,mo_code_t \n" +
                "from bs_mo_tf \n" +
                "where org_code=:org_code and tf_stat=1 \n" +
                "and (mo_code_t=:mo_code or mo_code=:mo_code and " +
                "(case when mo_code_t is null or mo_code_t='' then N'-' else mo_code_t end <>N'-'))";
        DataRow dsTfParam = DataRowImpl.create();
        dsTfParam.setString("org_code", orgCode);
        dsTfParam.setString("mo_code", moCode);
        DataTable dsTf = masterDaoHelper.select(dsTfSql, dsTfParam);
        if (dsTf.isEmpty()) {
            return dsMo;
        }
        // An MO that is a transfer source is reported first with 0697. Only otherwise is it
        // reported as a target with 0698, naming the source MO of the first matching row.
        List<DataRowImpl> dsTfMoList = dsTf.stream().filter(item -> {
            return dsMo.getString("mo_code").equals(item.getString("mo_code"));
        }).collect(Collectors.toList());
        if (dsTfMoList.size() > 0) {
            String message = messageHelper.getAsFormat("bs.msg.0697", new Object[]{dsMo.getString("mo_code")});
            throw new BusinessException(message);
        }
        List<DataRowImpl> dsTfMoTlist = dsTf.stream().filter(item -> {
            return dsMo.getString("mo_code").equals(item.getString("mo_code_t"));
        }).collect(Collectors.toList());
        if (dsTfMoTlist.size() > 0) {
            String message = messageHelper.getAsFormat("bs.msg.0698",
                    new Object[]{dsMo.getString("mo_code"), dsTfMoTlist.get(0).getString("mo_code")});
            throw new BusinessException(message);
        }
        return dsMo;
    }

    @ResponseBody
    @RequestMapping(value = "/querBsPtStore", method = RequestMethod.POST)
    public DataRow querBsPtStore(@RequestBody Params params) {
        return bsService.querBsPtStore(params);
    }

    /**
     * 根据产品代码和线别获取人数
     *
     * @param params 参数
     * @return 人数
     */
    private DataRow getPersonNum(Params params) {
        final DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 5L);
        checkHelper.checkParams(params, "prod_code", 5L);
        checkHelper.checkParams(params, "pl_code", 5L);
        // Returns both the standard for this line and the one with no line. union drops duplicate
        // counts, so one or two rows come back.
        String sql = "select cy_pnum person_num \n" +
                "from bs_std_cy \n" +
                "where org_code=:org_code \n" +
                "  and prod_code=:prod_code\n" +
                "  and bom_side=0\n" +
                "  and pl_code=:pl_code\n" +
                "union\n" +
                "select cy_pnum person_num \n" +
                "from bs_std_cy \n" +
                "where org_code=:org_code \n" +
                "  and prod_code=:prod_code\n" +
                "  and bom_side=0\n" +
                "  and pl_code is null\n";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject("person_num", dataTable);
        return result;
    }

    /**
     * 计算MO的预计完工日期
     */
    private DataRow getPeDateForMo(Params params) {
        // std_cy is validated before it is used as the divisor.
        checkHelper.checkNumberDataRow(params, "std_cy", 515L);
        // 先求出p_qty/std_cy
        final BigDecimal pQty = params.getNumeric("p_qty");
        final BigDecimal stdCy = params.getNumeric("std_cy");
        final BigDecimal mid = NumberUtils.divide(pQty, stdCy);
        // pdt_times = p_qty / std_cy × 60, rounded up to the scale given by ColumnDescDef.INT. For
        // example, p_qty 100 and std_cy 40 give 2.5 × 60 = 150.
        final BigDecimal pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        params.setNumeric("pdt_times", pdtTimes);
        return bsService.getPeDateForMo(params);
    }

    /**
     * 查询工单是否存在非初始状态的工序记录
     */
    private DataRow getRecord(Params params) {
        final DataRow result = DataRowImpl.create();
        // Any process whose wp_stat is not 1 counts as a record.
        String sql = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_stat<>1";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        // A null row means no such process exists, so is_exit is n.
        if (row == null) {
            result.setObject("is_exit", "n");
        } else {
            result.setObject("is_exit", "y");
        }
        return result;
    }

    /**
     * Splits one production order into new orders plus a remainder kept under the original code.
     * It checks dates, store rows, status and quantity, generates codes, divides material and
     * option quantities, hands everything to splitDtForDataBase, then refreshes material status
     * and the queue.
     */
    @ResponseBody
    @MasterTransactional
    @RequestMapping(
            value = {"/bsMoSplit"},
            method = {RequestMethod.POST}
    )
    /**
     * 生产订单拆分
     */
    public DataRow bsMoSplit(@RequestBody final Params params) {
        DataRow dsOrgMo = params.getObject("dsOrgMo", DataRow.class);
        DataTable dsNewMo = params.getObject("dsNewMo", DataTable.class);
        DataTable dsNewStore = params.getObject("dsNewStore", DataTable.class);
        String aOrgCode = dsOrgMo.getString("org_code");
        Date aOrgPbdate = params.getDate("org_pbdate");
        Date aOrgPedate = params.getDate("org_pedate");
        // No new order's planned range may overlap the original order's range from the request.
        // The first overlap aborts the split and names that order's mo_str.
        dsNewMo.forEach(row -> {
            boolean overLap = BsUtils.hasOverLap(aOrgPbdate, aOrgPedate, row.getDate("pbdate"), row.getDate("pedate"));
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2976", new Object[]{row.getString("mo_str")}));
            }
        });
        // An empty dsNewMo passes the overlap check trivially and is rejected here.
        if (dsNewMo.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0770", new Object[0]));
        } else {
            // Every new order must have at least one store row with the same mo_str.
            Set<String> newMoStrSet = ((Map) dsNewMo.stream().collect(Collectors.groupingBy(o -> {
                return o.getString("mo_str");
            }))).keySet();
            Set<String> newStoreMoStrSet = ((Map) dsNewStore.stream().collect(Collectors.groupingBy(o -> {
                return o.getString("mo_str");
            }))).keySet();

            for (String moStr : newMoStrSet) {
                if (!newStoreMoStrSet.contains(moStr)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0771", new Object[]{moStr}));
                }
            }

            List<String> storeMoStrList = dsNewStore.stream().map((o) -> {
                return o.getString("mo_str");
            }).collect(Collectors.toList());

            for (int i = 0; i < dsNewMo.size(); ++i) {
                String moStr = dsNewMo.get(i).getString("mo_str");
                if (!storeMoStrList.contains(moStr)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0771", new Object[]{moStr}));
                }
            }

            BigDecimal aQty = BigDecimal.ZERO;
            DataTable tmpMo = new DataTable();
            DataTable tmpMn = new DataTable();
            DataTable tmpOpts = new DataTable();
            DataTable tmpSched = new DataTable();
            DataRowImpl.create();
            String masMoSql = "select bs_mo.*, \nbs_mo_sched.pl_code, \nbs_pl.pl_name, \nbs_mo_sched.person_num, \nbs_mo_sched.std_cy, \nbs_mo_mas.pro_code, \nbs_mo_mas.mo_level, \nbs_mo_mas.wc_code, \nbs_mo_mas.team_code, \nbs_mo_mas.use_job, \nbs_mo_mas.use_job_lb, \nbs_mo_mas.prod_fixtp_ver \nfrom bs_mo \nleft join bs_mo_mas on bs_mo.org_code = bs_mo_mas.org_code and bs_mo.mo_code = bs_mo_mas.mo_code \nleft join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \nleft join bs_pl on bs_mo_sched.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code \nleft join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \nwhere bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code ";
            // The stored order, with its mas, schedule and line columns, is the template copied
            // into every new order row. Its state, not the caller's copy, is what gets checked
            // below.
            DataRow oldMoDs = this.masterDaoHelper.selectOne(masMoSql, dsOrgMo);
            Params judgeParam = new Params();
            judgeParam.setString("org_code", dsOrgMo.getString("org_code"));
            judgeParam.setString("mo_code", dsOrgMo.getString("mo_code"));
            this.judgeCanSplitOrDel(judgeParam);
            // Only orders with mo_stat 1 or 5 can be split, and not when is_cancel, is_over or
            // is_tf_lock is "y".
            if (1 != oldMoDs.getInt("mo_stat") && 5 != oldMoDs.getInt("mo_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(oldMoDs, "mo_code", "mo_stat"));
            } else if ("y".equals(oldMoDs.getString("is_cancel"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0544", new Object[]{oldMoDs.getString("mo_code")}));
            } else if ("y".equals(oldMoDs.getString("is_over"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0545", new Object[]{oldMoDs.getString("mo_code")}));
            } else if ("y".equals(oldMoDs.getString("is_tf_lock"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0689", new Object[]{oldMoDs.getString("mo_code")}));
            } else if (NumberUtils.notEqual(oldMoDs.getNumeric("p_qty"), dsOrgMo.getNumeric("p_qty"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0546", new Object[]{oldMoDs.getString("mo_code")}));
            } else {
                // Any bs_anay_info row with anay_info_stat 1 blocks the split, and the message
                // names the smallest such type.
                String dsAnalySql = "select min(anay_info_type) anay_info_type \nfrom bs_anay_info \nwhere anay_info_stat = 1 ";
                DataRow dsAnaly = this.masterDaoHelper.selectOne(dsAnalySql);
                if (dsAnaly != null && dsAnaly.existsAndNotEmpty("anay_info_type")) {
                    String anayInfoType = this.columnMapHelper.getColumnValueName("anay_info_type", dsAnaly.getInt("anay_info_type"));
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0753", new Object[]{anayInfoType}));
                } else {
                    String moCodeSql = "select bs_mo.org_code, bs_mo.mo_code,bs_mo.mo_code_src,bs_mo.created_date  \nfrom bs_mo  \nwhere bs_mo.org_code = :org_code \nand bs_mo.mo_code_src = :mo_code_src \n";
                    DataRow moCodeParam = DataRowImpl.create();
                    moCodeParam.setString("org_code", dsOrgMo.getString("org_code"));
                    moCodeParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
                    DataTable moCodeDt = this.masterDaoHelper.select(moCodeSql, moCodeParam);
                    int nextSeq = 1;
                    // Earlier splits of this order are found by mo_code_src, and numbering
                    // continues after the highest numeric suffix. Suffixes are compared as
                    // integers so X-10 beats X-9, e.g. existing X-1 and X-3 give X-4 next. Without
                    // earlier splits, codes start at X-1.
                    if (moCodeDt.isNotEmpty()) {
                        // highest numeric suffix after the last "-" among existing split orders
                        String maxMoCode = moCodeDt.stream().max(Comparator.comparing((moRow) -> {
                            return Integer.parseInt(moRow.getString("mo_code").substring(moRow.getString("mo_code").lastIndexOf("-") + 1));
                        })).get().getString("mo_code");
                        String maxSeq = maxMoCode.substring(maxMoCode.lastIndexOf("-") + 1);
                        nextSeq = Integer.parseInt(maxSeq) + 1;
                    }

                    int dsNewMoSeq = 1;

                    for (int i = 0; i < dsNewMo.size(); ++i) {
                        DataRow dsNewMoRow = dsNewMo.get(i);
                        String aMoStr = dsNewMoRow.getString("mo_str");
                        String aMoCode = dsOrgMo.getString("mo_code");
                        StringBuilder aMoCodeStr = new StringBuilder();
                        if (moCodeDt.isNotEmpty()) {
                            aMoCodeStr.append(aMoCode).append("-").append(nextSeq++);
                        } else {
                            aMoCodeStr.append(aMoCode).append("-").append(dsNewMoSeq++);
                        }

                        // This sums the new orders' quantities, and the original keeps the rest,
                        // e.g. 100 split into 30 and 20 leaves 50.
                        aQty = NumberUtils.add(aQty, dsNewMoRow.getNumeric("p_qty"));
                        // aMoStr keeps the caller's key so that store rows still match after
                        // mo_str is replaced by the generated code. The generated code is written
                        // into those store rows' mn_code.
                        dsNewMoRow.setString("mo_str", aMoCodeStr.toString());
                        dsNewStore.stream().filter((store) -> {
                            return store.getString("mo_str").equals(aMoStr);
                        }).forEach((store) -> {
                            store.setString("mn_code", aMoCodeStr.toString());
                        });
                        // Each new order starts as a full copy of the original's columns. Only the
                        // code, quantity, pt and tp codes, initial dates, std_cy and person_num
                        // are overridden.
                        DataRowImpl tmpMoRow = new DataRowImpl();
                        tmpMoRow.addAll(oldMoDs);
                        tmpMoRow.setString("mo_code", aMoCodeStr.toString());
                        tmpMoRow.setNumeric("p_qty", dsNewMoRow.getNumeric("p_qty"));
                        tmpMoRow.setString("pt_code", dsNewMoRow.getString("pt_code"));
                        tmpMoRow.setString("tp_code", dsNewMoRow.getString("tp_code"));
                        tmpMoRow.setDate("init_pbdate", dsNewMoRow.getDate("pbdate"));
                        tmpMoRow.setDate("init_pedate", dsNewMoRow.getDate("pedate"));
                        tmpMoRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
                        tmpMoRow.setNumeric("person_num", dsNewMoRow.getNumeric("person_num"));
                        tmpMo.add(tmpMoRow);
                        DataRowImpl tmpSchedRow = new DataRowImpl();
                        tmpSchedRow.setString("mo_code", aMoCodeStr.toString());
                        tmpSchedRow.setString("org_code", dsOrgMo.getString("org_code"));
                        tmpSchedRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
                        tmpSchedRow.setDate("pbdate", dsNewMoRow.getDate("pbdate"));
                        tmpSchedRow.setDate("pedate", dsNewMoRow.getDate("pedate"));
                        tmpSchedRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
                        tmpSchedRow.setNumeric("person_num", dsNewMoRow.getNumeric("person_num"));
                        // New schedule rows are created with is_slock "n".
                        tmpSchedRow.setString("is_slock", "n");
                        tmpSched.add(tmpSchedRow);
                    }

                    // The original order is added to dsNewMo as the last row, keyed by its own
                    // code, with the leftover quantity and std_cy 0. The material, option and
                    // database steps then treat it as one more target.
                    DataRowImpl dsNewMoParam = new DataRowImpl();
                    dsNewMoParam.setString("mo_str", oldMoDs.getString("mo_code"));
                    dsNewMoParam.setNumeric("p_qty", NumberUtils.subtract(oldMoDs.getNumeric("p_qty"), aQty));
                    dsNewMoParam.setNumeric("std_cy", BigDecimal.ZERO);
                    dsNewMoParam.setString("pt_code", oldMoDs.getString("pt_code"));
                    dsNewMoParam.setString("pl_code", oldMoDs.getString("pl_code"));
                    dsNewMoParam.setDate("pbdate", oldMoDs.getDate("init_pbdate"));
                    dsNewMoParam.setDate("pedate", oldMoDs.getDate("init_pedate"));
                    dsNewMo.add(dsNewMoParam);
                    // Generated codes all end in "-n", so only the row appended above matches the
                    // original code. Its init dates are replaced by the range the caller sent.
                    List<DataRowImpl> oldDsNewMoList = dsNewMo.stream().filter((o) -> {
                        return dsOrgMo.getString("mo_code").equals(o.getString("mo_str"));
                    }).collect(Collectors.toList());
                    DataRow oldDsNewMoRow = oldDsNewMoList.get(0);
                    oldDsNewMoRow.setDate("init_pbdate", aOrgPbdate);
                    oldDsNewMoRow.setDate("init_pedate", aOrgPedate);
                    DataRow mtrlDsParams = DataRowImpl.create();
                    mtrlDsParams.setString("org_code", aOrgCode);
                    mtrlDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
                    // fp_nn and fp_tn start at 0 and accumulate what each material row has
                    // allocated to the orders processed so far.
                    String mtrlDsSql = "select a.*,0 fp_nn,0 fp_tn from bs_mn_mtrl a where org_code=:org_code and mn_code=:mn_code";
                    DataTable mtrlDs = this.masterDaoHelper.select(mtrlDsSql, mtrlDsParams);
                    DataRow optDsParams = DataRowImpl.create();
                    optDsParams.setString("org_code", aOrgCode);
                    optDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
                    String optDsSql = "select a.* , \n0 fp_qty \nfrom bs_mn_opts a \nwhere org_code =:org_code \nand mn_code=:mn_code \norder by seq,sku_mn_qty";
                    DataTable optDs = this.masterDaoHelper.select(optDsSql, optDsParams);

                    // Materials are handled one main_code group at a time. Each pass removes its
                    // group at the end, so the loop stops once every group is done.
                    while(mtrlDs.isNotEmpty()) {
                        String aMainCode = mtrlDs.get(0).getString("main_code");
                        DataTable subMtrlDs = new DataTable();
                        List<DataRowImpl> subMtrl = mtrlDs.stream().filter((mtrl) -> {
                            return aMainCode.equals(mtrl.getString("main_code"));
                        }).collect(Collectors.toList());
                        subMtrlDs.addRows(subMtrl);
                        List<DataRowImpl> isMainList = subMtrlDs.stream().filter((mtrl) -> {
                            return "y".equals(mtrl.getString("is_main"));
                        }).collect(Collectors.toList());
                        // Each group needs an is_main row, and that row's dosage must be non-zero
                        // because it scales the requirement.
                        if (isMainList.size() == 0) {
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0311", new Object[]{mtrlDs.get(0).getString("mtrl_code"), aMainCode}));
                        }

                        BigDecimal adosage = isMainList.get(0).getNumeric("dosage");
                        if (NumberUtils.equal(adosage, BigDecimal.ZERO)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0312", new Object[]{aMainCode}));
                        }

                        BigDecimal aTnQtys = subMtrlDs.stream().map((o) -> {
                            return o.getNumeric("tn_qty");
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal aNnQtys = subMtrlDs.stream().map((o) -> {
                            return o.getNumeric("nn_qty");
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal aSrcPqty = oldMoDs.getNumeric("p_qty");

                        // New orders are processed before the remainder row, which was appended
                        // last. Their allocations accumulate in fp_nn and fp_tn, so the remainder
                        // row receives only what the new orders left over.
                        for (int j = 0; j < dsNewMo.size(); ++j) {
                            String nnFull = "";
                            String tnFull = "";
                            BigDecimal aFpNn = BigDecimal.ZERO;
                            BigDecimal aFpTn = BigDecimal.ZERO;
                            // nnFull (and tnFull below) is "y" only when the group's total exactly
                            // equals dosage × the original p_qty, e.g. dosage 2 and p_qty 100 need
                            // 200. Neither flag depends on j.
                            boolean equalsFlag = NumberUtils.equal(aNnQtys, NumberUtils.multiply(adosage, aSrcPqty));
                            if (equalsFlag) {
                                nnFull = "y";
                            } else {
                                nnFull = "n";
                            }

                            boolean biggerFlag = NumberUtils.equal(aTnQtys, NumberUtils.multiply(adosage, aSrcPqty));
                            if (biggerFlag) {
                                tnFull = "y";
                            } else {
                                tnFull = "n";
                            }

                            // aQty is reused here. The split total has already gone into the
                            // remainder row, and from now on aQty holds this group's requirement
                            // for the current order, dosage × p_qty, e.g. 2 × 30 = 60.
                            aQty = NumberUtils.multiply(adosage, dsNewMo.get(j).getNumeric("p_qty"));
                            // Rows are sorted ascending by tn_qty, so the row with the largest
                            // tn_qty comes last and absorbs the rounding leftover in the z == size
                            // - 1 branch.
                            List<DataRowImpl> subMtrlDsAfterSort = subMtrlDs.stream().sorted(Comparator.comparing((subRow) -> {
                                return subRow.getNumeric("tn_qty");
                            })).collect(Collectors.toList());
                            subMtrlDs.clear();
                            subMtrlDs.addRows(subMtrlDsAfterSort);

                            for (int z = 0; z < subMtrlDs.size(); ++z) {
                                BigDecimal annQty = BigDecimal.ZERO;
                                BigDecimal atnQty = BigDecimal.ZERO;
                                boolean moCodeFlag = dsNewMo.get(j).getString("mo_str").equals(dsOrgMo.getString("mo_code"));
                                BigDecimal aTnQty = BigDecimal.ZERO;
                                // mnSeq restarts at 1 for every row, so the first remainder row
                                // for a code gets seq 1 and each later one takes the highest seq
                                // already in tmpMn for that code plus 1. Rows for new orders copy
                                // the source seq instead.
                                long mnSeq = 1L;
                                // The remainder row keeps the original code. It takes the source
                                // row's quantities minus what earlier orders took, e.g. tn_qty 200
                                // with fp_tn 60 gives 140, and negatives are clamped to 0.
                                if (moCodeFlag) {
                                    String isSrc = "y";
                                    String newMoStr = dsNewMo.get(j).getString("mo_str");
                                    long subMtrlSeq = subMtrlDs.get(z).getLong("seq");
                                    List<DataRowImpl> mtrlDsSomeSeq = mtrlDs.stream().filter((mtrlRow) -> {
                                        return mtrlRow.getLong("seq") == subMtrlSeq;
                                    }).collect(Collectors.toList());
                                    // This takes the first original material row with the same
                                    // seq.
                                    DataRow mtrlDsDataRow = mtrlDsSomeSeq.get(0);
                                    aTnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("tn_qty"), mtrlDsDataRow.getNumeric("fp_tn"));
                                    BigDecimal nnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("nn_qty"), mtrlDsDataRow.getNumeric("fp_nn"));
                                    if (NumberUtils.less(aTnQty, BigDecimal.ZERO)) {
                                        aTnQty = BigDecimal.ZERO;
                                    }

                                    if (NumberUtils.less(nnQty, BigDecimal.ZERO)) {
                                        nnQty = BigDecimal.ZERO;
                                    }

                                    DataRowImpl tmpMnParam = new DataRowImpl();
                                    tmpMnParam.setString("mn_code", dsNewMo.get(j).getString("mo_str"));
                                    tmpMnParam.setNumeric("nn_qty", nnQty);
                                    tmpMnParam.setNumeric("tn_qty", aTnQty);
                                    tmpMnParam.setString("org_code", aOrgCode);
                                    if (tmpMn.isNotEmpty()) {
                                        List<String> mnCodeList = tmpMn.stream().map((o) -> {
                                            return o.getString("mn_code");
                                        }).collect(Collectors.toList());
                                        if (mnCodeList.contains(newMoStr)) {
                                            long maxSeq = tmpMn.stream().filter((o) -> {
                                                return newMoStr.equals(o.getString("mn_code"));
                                            }).max(Comparator.comparing((o) -> {
                                                return o.getLong("seq");
                                            })).get().getLong("seq");
                                            tmpMnParam.setLong("seq", maxSeq + 1L);
                                        } else {
                                            long seqNo = mnSeq;
                                            ++mnSeq;
                                            tmpMnParam.setLong("seq", seqNo);
                                        }
                                    } else {
                                        long seqNo = mnSeq;
                                        ++mnSeq;
                                        tmpMnParam.setLong("seq", seqNo);
                                    }

                                    DataRow subMtrlDsRow = subMtrlDs.get(z);
                                    this.tmpMnParamSet(tmpMnParam, subMtrlDsRow);
                                    tmpMn.add(tmpMnParam);
                                    DataRow funSplitMnOptsParam = DataRowImpl.create();
                                    funSplitMnOptsParam.setString("mo_code", dsNewMo.get(j).getString("mo_str"));
                                    funSplitMnOptsParam.setString("is_src", isSrc);
                                    funSplitMnOptsParam.setLong("seq", subMtrlDsRow.getLong("seq"));
                                    funSplitMnOptsParam.setNumeric("atnQty", aTnQty);
                                    // Options for this material row are split using the tn_qty
                                    // just assigned; is_src "y" marks the remainder order, and "n"
                                    // is used for new orders.
                                    this.bsService.funSplitMnOptsForMo(funSplitMnOptsParam, optDs, tmpOpts);
                                } else {
                                    // For the last row of the group, a fully issued group gets
                                    // this order's requirement minus what the earlier rows got, so
                                    // the group still sums to dosage × p_qty despite rounding
                                    // down. Otherwise the row is scaled like the others.
                                    if (z == subMtrlDs.size() - 1) {
                                        if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                            annQty = NumberUtils.subtract(aQty, aFpNn);
                                        } else {
                                            BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("nn_qty"), dsNewMo.get(j).getNumeric("p_qty"));
                                            annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                                        }

                                        // Quantities are truncated with RoundingMode.DOWN. They go
                                        // to whole numbers when both the original p_qty and the
                                        // row's dosage are integers, and to QTY precision
                                        // otherwise.
                                        boolean isInt = this.isIntValue(aSrcPqty) && this.isIntValue(subMtrlDs.get(z).getNumeric("dosage"));
                                        if (isInt) {
                                            annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                        } else {
                                            annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                        }

                                        if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                            atnQty = NumberUtils.subtract(aQty, aFpTn);
                                        } else {
                                            BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("tn_qty"), dsNewMo.get(j).getNumeric("p_qty"));
                                            atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                                        }

                                        if (isInt) {
                                            atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                        } else {
                                            atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                        }

                                        // On the last row tn_qty is raised to at least nn_qty.
                                        if (NumberUtils.less(atnQty, annQty)) {
                                            atnQty = annQty;
                                        }
                                    } else {
                                        BigDecimal multiplyResult;
                                        // When the group is fully issued, this order's requirement
                                        // is spread in proportion to each row's issued quantity,
                                        // e.g. aQty 60, row nn_qty 50 and group total 200 give 15.
                                        // Otherwise the row is scaled by the order's share of the
                                        // original, e.g. nn_qty 60 × 30 / 100 = 18.
                                        if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                            multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("nn_qty"), aQty);
                                            annQty = NumberUtils.divide(multiplyResult, aNnQtys);
                                        } else {
                                            multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("nn_qty"), dsNewMo.get(j).getNumeric("p_qty"));
                                            annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                                        }

                                        if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                            multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("tn_qty"), aQty);
                                            atnQty = NumberUtils.divide(multiplyResult, aTnQtys);
                                        } else {
                                            multiplyResult = NumberUtils.multiply(subMtrlDs.get(z).getNumeric("tn_qty"), dsNewMo.get(j).getNumeric("p_qty"));
                                            atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                                        }

                                        boolean isInt = this.isIntValue(aSrcPqty) && this.isIntValue(subMtrlDs.get(z).getNumeric("dosage"));
                                        if (isInt) {
                                            annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                            atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                        } else {
                                            annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                            atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                        }
                                    }

                                    DataRow tmpMnRow = DataRowImpl.create();
                                    tmpMnRow.setString("mn_code", dsNewMo.get(j).getString("mo_str"));
                                    tmpMnRow.setNumeric("nn_qty", annQty);
                                    tmpMnRow.setNumeric("tn_qty", atnQty);
                                    tmpMnRow.setString("org_code", subMtrlDs.get(z).getString("org_code"));
                                    tmpMnRow.setLong("seq", subMtrlDs.get(z).getLong("seq"));
                                    this.tmpMnParamSet(tmpMnRow, subMtrlDs.get(z));
                                    tmpMn.add((DataRowImpl)tmpMnRow);

                                    // Recording the allocation against the source row is what lets
                                    // the remainder pass subtract it. Without it the original
                                    // order would again receive the full source quantity.
                                    for(int k = 0; k < mtrlDs.size(); ++k) {
                                        long mtrlSeq = mtrlDs.get(k).getLong("seq");
                                        if (subMtrlDs.get(z).getLong("seq") == mtrlSeq) {
                                            mtrlDs.get(k).setNumeric("fp_nn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_nn"), annQty));
                                            mtrlDs.get(k).setNumeric("fp_tn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_tn"), atnQty));
                                        }
                                    }

                                    aFpNn = NumberUtils.add(aFpNn, annQty);
                                    aFpTn = NumberUtils.add(aFpTn, atnQty);
                                    String isSrc = "n";
                                    DataRow paramsRow = new DataRowImpl();
                                    paramsRow.setString("mo_code", dsNewMo.get(j).getString("mo_str"));
                                    paramsRow.setString("is_src", isSrc);
                                    paramsRow.setLong("seq", subMtrlDs.get(z).getLong("seq"));
                                    paramsRow.setNumeric("atnQty", atnQty);
                                    this.bsService.funSplitMnOptsForMo(paramsRow, optDs, tmpOpts);
                                }
                            }
                        }

                        List<DataRowImpl> mtrlDsList = mtrlDs.stream().filter((m) -> {
                            return !aMainCode.equals(m.getString("main_code"));
                        }).collect(Collectors.toList());
                        mtrlDs.clear();
                        mtrlDs.addRows(mtrlDsList);
                    }

                    // tmpMn is written only when at least one material row was produced.
                    if (tmpMn.isNotEmpty()) {
                        this.updateTmpMn(tmpMn);
                    }

                    DataRow allMoParam = DataRowImpl.create();
                    allMoParam.setString("org_code", aOrgCode);
                    allMoParam.setString("mo_code", dsOrgMo.getString("mo_code"));
                    allMoParam.setString("is_cancel", "n");
                    String bsMoTpSql = this.bsMoService.getMoTpSql() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoTpDs = this.masterDaoHelper.select(bsMoTpSql, allMoParam);
                    String bsMoTpstruSql = this.bsMoService.getMoTpStruSql() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoTpstruDs = this.masterDaoHelper.select(bsMoTpstruSql, allMoParam);
                    String bsMoTpWpSql = this.bsMoService.getMoTpWpSql() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoTpWpDs = this.masterDaoHelper.select(bsMoTpWpSql, allMoParam);
                    String bsMoLbStdaccSql = this.bsMoService.getMoLbStdacc() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoLbStdaccDs = this.masterDaoHelper.select(bsMoLbStdaccSql, allMoParam);
                    String bsMoFstSql = this.bsMoService.getMoFst() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoFstDs = this.masterDaoHelper.select(bsMoFstSql, allMoParam);
                    String bsMoMtrllocSql = this.bsMoService.getMoMtrlloc() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoMtrllocDs = this.masterDaoHelper.select(bsMoMtrllocSql, allMoParam);
                    String bsMoMnMtoolSql = this.bsMoService.getMoMnMtool() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoMnMtoolDs = this.masterDaoHelper.select(bsMoMnMtoolSql, allMoParam);
                    String bsMoMnPostSql = this.bsMoService.getMoMnPost() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoMnPostDs = this.masterDaoHelper.select(bsMoMnPostSql, allMoParam);
                    String bsMoRmaSql = this.bsMoService.getMoRma() + "where org_code = :org_code and mo_code = :mo_code";
                    DataTable bsMoRmaDs = this.masterDaoHelper.select(bsMoRmaSql, allMoParam);
                    // Only the latest seq per mo_tpwp_id and wu_code is carried over, and only
                    // rows with is_cancel "n".
                    String dsProgWpSql = "with tmp_seq as ( \nselect max(seq) seq \nfrom bs_mo_prog_wp \nwhere org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \nselect bs_mo_prog_wp.* from \nbs_mo_prog_wp  \nwhere org_code=:org_code \nand mo_code=:mo_code \nand exists(select 1 from tmp_seq x where bs_mo_prog_wp.seq=x.seq) and is_cancel=:is_cancel";
                    DataTable dsProgWp = this.masterDaoHelper.select(dsProgWpSql, allMoParam);
                    // This uses the same latest-seq and is_cancel filter as the progress rows
                    // above.
                    String dsSchedWpSql = "with tmp_seq as \n(select max(seq) seq \nfrom bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \nselect bs_mo_sched_wp.* \nfrom bs_mo_sched_wp \nwhere org_code=:org_code \nand mo_code=:mo_code \nand exists(select 1 from tmp_seq x where bs_mo_sched_wp.seq=x.seq) and is_cancel=:is_cancel ";
                    DataTable dsSchedWp = this.masterDaoHelper.select(dsSchedWpSql, allMoParam);
                    String dsTpWpSql = "select a.*,null new_mo_tpwp_id from bs_mo_tpwp a where org_code=:org_code and mo_code=:mo_code";
                    DataTable dsTpWp = this.masterDaoHelper.select(dsTpWpSql, allMoParam);
                    DataRow getMoPrewkDsParam = DataRowImpl.create();
                    getMoPrewkDsParam.setString("aorg_code", dsOrgMo.getString("org_code"));
                    getMoPrewkDsParam.setString("amo_code", dsOrgMo.getString("mo_code"));
                    getMoPrewkDsParam.setLong("aseq", -1L);
                    DataRow getMoPrewkDsResult = this.bsService.bsGetMoPrewkDs(getMoPrewkDsParam);
                    int amoprewkStat = getMoPrewkDsResult.getInt("amoprewk_stat");
                    DataTable dsItem = getMoPrewkDsResult.getObject("ds_item", DataTable.class);
                    DataRow splitParam = DataRowImpl.create();
                    splitParam.setObject("ds_new_mo", dsNewMo);
                    splitParam.setObject("ds_org_mo", dsOrgMo);
                    splitParam.setObject("old_ds_new_mo_row", oldDsNewMoRow);
                    splitParam.setObject("ds_sched_wp", dsSchedWp);
                    splitParam.setObject("ds_tp_wp", dsTpWp);
                    splitParam.setObject("tmp_mo", tmpMo);
                    splitParam.setObject("tmp_sched", tmpSched);
                    splitParam.setObject("tmp_mn", tmpMn);
                    splitParam.setObject("bs_mo_tp_ds", bsMoTpDs);
                    splitParam.setObject("bs_mo_tpstru", bsMoTpstruDs);
                    splitParam.setObject("bs_mo_mtrlloc_ds", bsMoMtrllocDs);
                    splitParam.setObject("bs_mo_mn_mtool_ds", bsMoMnMtoolDs);
                    splitParam.setObject("bs_mo_mn_post_ds", bsMoMnPostDs);
                    splitParam.setObject("bs_mo_fst_ds", bsMoFstDs);
                    splitParam.setObject("bs_mo_lb_stdacc_ds", bsMoLbStdaccDs);
                    splitParam.setObject("bs_mo_rma", bsMoRmaDs);
                    splitParam.setObject("bs_mo_tpwp", bsMoTpWpDs);
                    splitParam.setObject("ds_new_store", dsNewStore);
                    splitParam.setObject("ds_prog_wp", dsProgWp);
                    splitParam.setObject("tmp_opts", tmpOpts);
                    splitParam.setString("is_mas", "y");
                    splitParam.setObject("ds_item", dsItem);
                    splitParam.setInt("amoprewk_stat", amoprewkStat);
                    this.bsService.splitDtForDataBase(splitParam);
                    DataRow mtrlMpStatParam = DataRowImpl.create();
                    mtrlMpStatParam.setString("aorg_code", dsOrgMo.getString("org_code"));
                    mtrlMpStatParam.setString("amo_code", dsOrgMo.getString("mo_code"));
                    mtrlMpStatParam.setString("aphase_code", dsOrgMo.getString("phase_code"));
                    DataRow mtrlMpStatResult = this.bsLinkCommonInterface.bsGetMtrlMpStat(mtrlMpStatParam);
                    int amtrlMpStat = mtrlMpStatResult.getInt("mtrl_mp_stat");
                    // The material status is recomputed after the split, and only a change updates
                    // bs_mo and writes a doc log entry. The comparison uses the stored value,
                    // while the update key and the logged old value come from the caller's row.
                    if (oldMoDs.getInt("mtrl_mp_stat") != amtrlMpStat) {
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setObject("old_mo_code", dsOrgMo.getObject("mo_code"));
                        dataRow.setObject("old_org_code", dsOrgMo.getObject("org_code"));
                        dataRow.setObject("old_mtrl_mp_stat", dsOrgMo.getObject("mtrl_mp_stat"));
                        dataRow.setInt("mtrl_mp_stat", amtrlMpStat);
                        this.masterDaoHelper.updateTable("bs_mo", dataRow);
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", dsOrgMo.getString("org_code"));
                        bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
                        bsLogDto.getBody().setString("doc_code", dsOrgMo.getString("mo_code"));
                        bsLogDto.getBody().setInt("doc_src_type", 3);
                        DataRow otherRow = bsLogDto.add("bs_mo");
                        otherRow.setObject("mtrl_mp_stat", amtrlMpStat);
                        otherRow.setObject("old_mtrl_mp_stat", dsOrgMo.getInt("mtrl_mp_stat"));
                        this.bsService.insertBsDocLog(bsLogDto);
                    }

                    // The remainder row's quantity is the original order's new p_qty. It is passed
                    // to the refresh queue together with the old p_qty.
                    List<DataRowImpl> dsNewMoPqty = dsNewMo.stream().filter((o) -> {
                        return o.getString("mo_str").equals(dsOrgMo.getString("mo_code"));
                    }).collect(Collectors.toList());
                    BigDecimal aPqty = dsNewMoPqty.get(0).getNumeric("p_qty");
                    this.bsMoService.aboutMoUseBsRefreshQueue(dsOrgMo, dsOrgMo.getNumeric("p_qty"), aPqty, 121);
                    return params;
                }
            }
        }
    }

    /**
     * Returns std_cy for the new line. When the line's pl_type is 0, the value is recomputed for
     * the order's product on that line. Any other pl_type gives zero.
     */
    public DataRow getNewPlCodeForStdCy(Params params) {
        DataRow result = new DataRowImpl();
        DataRow bsMo = params.getObject("bs_mo", DataRow.class);
        String newPlCode = params.getString("new_pl_code");
        String orgCode = bsMo.getString("org_code");
        String prodCode = bsMo.getString("prod_code");
        // 判断新的工艺路线是否为标准工艺路线
        DataRow newPlCodeParam = DataRowImpl.create();
        newPlCodeParam.setString("model_code", "bs_pl");
        newPlCodeParam.setLong("check_type", 1L);
        newPlCodeParam.setString("org_code", orgCode);
        newPlCodeParam.setString("pl_code", newPlCode);
        DataRow bsPl = this.checkHelper.checkData(newPlCodeParam);
        if (0 == bsPl.getInt("pl_type")) {
            // 新的工艺路线不是标准工艺路线需要重新计算新的定额产量
            DataRow rowParam = DataRowImpl.create();
            rowParam.setString("aorg_code", orgCode);
            rowParam.setString("aprod_code", prodCode);
            rowParam.setString("apl_code", newPlCode);
            rowParam.setInt("abom_side", 0);
            DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
            // No standard output found for the product on that line is an error naming both codes.
            if (stdCyTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0598", new Object[]{prodCode, newPlCode}));
            }
            // Only the first row is used when several come back.
            result.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
        } else {
            result.setNumeric("std_cy", BigDecimal.ZERO);
        }
        return result;
    }

    /**
     * Builds one split order row (mo_dt) and its production store rows (bs_mo_store_dt). It
     * rejects the split on the first time clash, whether with the original order, with another
     * live order on the line, or with an earlier draft.
     */
    public DataRow splitDt(Params params) {
        DataRow result = new DataRowImpl();
        //  工单表
        DataRow bsMo = params.getObject("bs_mo", DataRow.class);
        //  拆分数据
        DataRow splitParam = params.getObject("split_param", DataRow.class);
        //  工单初始化数据
        DataTable newMoDt = params.getObject("new_mo_dt", DataTable.class);
        int num = params.getInt("num");
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date oldPbdate = splitParam.getDate("old_pbdate");
        Date oldPedate = splitParam.getDate("old_pedate");
        Date newPbdate = splitParam.getDate("new_pbdate");
        Date newPedate = splitParam.getDate("new_pedate");
        String oldPlCode = bsMo.getString("pl_code");
        String newPlCode = splitParam.getString("new_pl_code");
        // The original order's dates are checked against the new dates only when the split stays
        // on the same non-empty line. A different line skips this check.
        if ((!newPlCode.isEmpty()) && oldPlCode.equals(newPlCode)) {
            //比较新增时间与原时间是否有交集
            boolean overLap = BsUtils.hasOverLap(oldPbdate, oldPedate, newPbdate, newPedate);
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0548", new Object[0]));
            }
        }

        StringBuilder str = new StringBuilder();
        //  新工单
        DataRow moDt = new DataRowImpl();
        moDt.setString("global_id", this.uuidHelper.next());
        // With num 2, mo_str is "新工单-2". This string links the store rows below to this order row
        // and names the draft in bs.msg.0549, so each call needs its own num.
        moDt.setString("mo_str", str.append("新工单").append("-").append(num).toString());

        moDt.setNumeric("p_qty", splitParam.getNumeric("split_num"));

        moDt.setString("pt_code", splitParam.getString("new_pt_code"));
        // pt_code is set even when it is empty. The name is looked up only when a code is present.
        if (splitParam.existsAndNotEmpty("new_pt_code")) {
            DataRow row4 = DataRowImpl.create();
            row4.setString("org_code", bsMo.getString("org_code"));
            row4.setString("pt_code", splitParam.getString("new_pt_code"));
            DataRow ptDt = getPtDt(row4);
            moDt.setString("pt_name", ptDt.getString("pt_name"));
        }
        moDt.setString("pl_code", splitParam.getString("new_pl_code"));
        if (splitParam.existsAndNotEmpty("new_pl_code")) {
            DataRow row5 = DataRowImpl.create();
            row5.setString("org_code", bsMo.getString("org_code"));
            row5.setString("pl_code", splitParam.getString("new_pl_code"));
            DataRow plDt = getPlDt(row5);
            moDt.setString("pl_name", plDt.getString("pl_name"));
        }
         BigDecimal stdCy = BigDecimal.ZERO;
        // When cal_res_type is 1, std_cy is taken from the caller. Any other value recomputes it
        // from the order's product and phase together with the new tp_code.
        if (1 == bsMo.getInt("cal_res_type")) {
            moDt.setNumeric("std_cy", splitParam.getNumeric("new_std_cy"));
        } else {
            //  按新工序重新取标准产量
            DataRow moCyForDiscreteParam = DataRowImpl.create();
            moCyForDiscreteParam.setString("org_code", bsMo.getString("org_code"));
            moCyForDiscreteParam.setString("prod_code", bsMo.getString("prod_code"));
            moCyForDiscreteParam.setString("phase_code", bsMo.getString("phase_code"));
            moCyForDiscreteParam.setString("tp_code", splitParam.getString("new_tp_code"));
            DataRow stdCyRow = this.bsService.getMoCyForDiscrete(moCyForDiscreteParam);
            moDt.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
        }
        moDt.setDate("pbdate", newPbdate);
        moDt.setDate("pedate", newPedate);
        moDt.setString("tp_code", splitParam.getString("new_tp_code"));
        // Unlike the pt and pl names, the tp name lookup runs even when new_tp_code is empty.
        DataRow tpParam = DataRowImpl.create();
        tpParam.setString("org_code", bsMo.getString("org_code"));
        tpParam.setString("tp_code", splitParam.getString("new_tp_code"));
        DataRow tpDt = getTpDt(tpParam);
        moDt.setString("tp_name", tpDt.getString("tp_name"));
        // A missing or empty person count becomes zero rather than null.
        if (splitParam.notExistsOrIsEmpty("new_person_num")) {
            moDt.setNumeric("person_num", BigDecimal.ZERO);
        } else {
            moDt.setNumeric("person_num", splitParam.getNumeric("new_person_num"));
        }
        //  判断拆分是否与现有产线占用时间冲突
        if (!newPlCode.isEmpty()) {
            // Other live orders count here only if they are in status 1, 2, 3 or 5, not over, not
            // cancelled, and in the same org and on the new line. The order being split is
            // excluded because its own slot was already compared above. The WHERE conditions on
            // bs_mo drop schedule rows that have no matching order, even though the join is a left
            // join.
            String dsMosSql = "select bs_mo_sched.org_code, \n" +
                    " bs_mo_sched.mo_code, \n" +
                    " bs_mo_sched.pl_code, \n" +
                    " bs_mo_sched.pbdate, \n" +
                    " bs_mo_sched.pedate  \n" +
                    "from bs_mo_sched \n" +
                    "left join bs_mo on bs_mo.mo_code = bs_mo_sched.mo_code and bs_mo.org_code = bs_mo_sched.org_code \n" +
                    "where bs_mo.mo_stat in (1,2,3,5) \n" +
                    "and bs_mo.is_over = 'n' \n" +
                    "and bs_mo.is_cancel  = 'n' \n" +
                    "and bs_mo.org_code = :org_code \n" +
                    "and bs_mo.mo_code <> :mo_code \n" +
                    "and bs_mo_sched.pl_code = :pl_code";
            DataRow dsMosParam = DataRowImpl.create();
            dsMosParam.setString("org_code", bsMo.getString("org_code"));
            dsMosParam.setString("pl_code", newPlCode);
            dsMosParam.setString("mo_code", bsMo.getString("mo_code"));
            DataTable dsMos = masterDaoHelper.select(dsMosSql, dsMosParam);
            for (int i = 0; i < dsMos.size(); i++) {
                Date plPbdate = dsMos.get(i).getDate("pbdate");
                Date plPedate = dsMos.get(i).getDate("pedate");
                // The first clash aborts the split, and the message names that order's mo_code.
                if (BsUtils.hasOverLap(plPbdate, plPedate, newPbdate, newPedate)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0690", new Object[]{dsMos.get(i).getString("mo_code")}));
                }
            }
        }
        //判断新生成的工单是否与其他新生成的工单和工单初始化数据的产线有重叠
        for (int i = 0; i < newMoDt.size(); i++) {
            DataRow newMo = newMoDt.get(i);
            Date pbdate = newMo.getDate("pbdate");
            Date pedate = newMo.getDate("pedate");
            String moStr = newMo.getString("mo_str");
            String newDtPlCode = newMo.getString("pl_code");
            boolean flag = !newPlCode.isEmpty() && !newDtPlCode.isEmpty() && newPlCode.equals(newDtPlCode)
                    && BsUtils.hasOverLap(pbdate, pedate, newPbdate, newPedate);
            if (flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0549", new Object[]{moStr}));
            }
        }
        /*
         * 获取新工单的生产仓库：任务单未变更时沿用原工单的生产仓库，否则取新任务单的生产仓库
         * */
        DataTable bsMnStore = new DataTable();
        // An empty pt_code on the original order always takes the else branch, even when no new
        // pt_code is given.
        if (bsMo.existsAndNotEmpty("pt_code") && bsMo.getString("pt_code").equals(splitParam.getString("new_pt_code"))) {
            String mnStoreSql = "select bs_mn_store.store_code,bs_store.store_name \n" +
                    "from bs_mn_store \n" +
                    "left join bs_store on bs_mn_store.org_code = bs_store.org_code and bs_mn_store.store_code = bs_store.store_code \n" +
                    "where bs_mn_store.org_code = :org_code and bs_mn_store.mn_code = :mn_code";
            DataRow mnStoreParam = DataRowImpl.create();
            mnStoreParam.setString("org_code", bsMo.getString("org_code"));
            // Store rows of the original order are found by matching mn_code against its mo_code.
            mnStoreParam.setString("mn_code", bsMo.getString("mo_code"));
            DataTable mnstoreDt = masterDaoHelper.select(mnStoreSql, mnStoreParam);
            for (int i = 0; i < mnstoreDt.size(); i++) {
                // The selected rows are changed in place and returned as output. Each one gets a
                // fresh global_id so it is not confused with the source row.
                DataRowImpl storeRow = (DataRowImpl) mnstoreDt.get(i);
                storeRow.setString("global_id", this.uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                storeRow.setString("pt_code", splitParam.getString("new_pt_code"));
                // pt_name here comes from the caller's new_pt_name, not from the lookup done for
                // the order row.
                storeRow.setString("pt_name", splitParam.getString("new_pt_name"));
                bsMnStore.add(storeRow);
            }
        } else {
            // 任务单变更时取新任务单对应的生产仓库
            String ptStoreSql = "select bs_pt_store.store_code, bs_pt_store.pt_code, bs_pt.pt_name, bs_store.store_name \n" +
                    "from bs_pt_store \n" +
                    "left join bs_store on bs_pt_store.org_code = bs_store.org_code and bs_pt_store.store_code = bs_store.store_code \n" +
                    "left join bs_pt on bs_pt.org_code = bs_pt_store.org_code and bs_pt.pt_code = bs_pt_store.pt_code \n" +
                    "where bs_pt_store.org_code=:org_code and bs_pt_store.pt_code=:pt_code";
            DataRow ptStoreParam = DataRowImpl.create();
            ptStoreParam.setString("org_code", bsMo.getString("org_code"));
            ptStoreParam.setString("pt_code",splitParam.getString("new_pt_code"));
            DataTable dsStore = masterDaoHelper.select(ptStoreSql, ptStoreParam);
            for (int i = 0; i < dsStore.size(); i++) {
                DataRowImpl storeRow = (DataRowImpl) dsStore.get(i);
                storeRow.setString("global_id", this.uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str",moDt.getString("mo_str"));
                bsMnStore.add(storeRow);
            }
        }

        result.setObject("mo_dt", moDt);
        result.setObject("bs_mo_store_dt", bsMnStore);
        return result;
    }

    /**
     * An aggregate with no GROUP BY returns one row even when nothing matches, and its sum is then
     * null. So count can be null, and the zero fallback applies only when no row comes back.
     */
    public DataRow reportSumTqty(Params param) {
        DataRow result = new DataRowImpl();
        String tQtySql = "select sum(t_qty) t_qty_s \n" +
                "from bs_mo_prog \n" +
                "where org_code=:org_code \n" +
                "and mo_code=:mo_code";
        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, param);
        if (tQtysRow != null) {
            result.setObject("count", tQtysRow.getNumeric("t_qty_s"));
        } else {
            result.setObject("count", BigDecimal.ZERO);
        }
        return result;
    }

    /**
     * Returns the stored tree info of the process, or an empty string when it is absent or empty,
     * so callers never see null here.
     */
    public DataRow getTpstruInfo(Params params) {
        /*
         * 直接获取工序定义中记录的树结构信息
         * */
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkParams(params, "tp_code", 3L);
        DataRow result = new DataRowImpl();
        DataRow tpStruInfoParams = DataRowImpl.create();
        tpStruInfoParams.setString("model_code", "bs_tp");
        tpStruInfoParams.setLong("check_type", 1L);
        tpStruInfoParams.setString("org_code", params.getString("org_code"));
        tpStruInfoParams.setString("tp_code", params.getString("tp_code"));
        DataRow bsTp = this.checkHelper.checkData(tpStruInfoParams);
        if (bsTp.existsAndNotEmpty("tpstru_info")) {
            result.setString("tpstru_info", bsTp.getString("tpstru_info"));
        } else {
            result.setString("tpstru_info", "");
        }
        return result;
    }

    /**
     * 给新工单赋值
     *
     * @param tmpMoRow 新的工单数据
     * @param oldMoDs  旧的工单数据
     */
    private void tmpParamSet(DataRow tmpMoRow, DataRow oldMoDs) {
        tmpMoRow.setString("org_code", oldMoDs.getString("org_code"));
        tmpMoRow.setString("phase_code", oldMoDs.getString("phase_code"));
        tmpMoRow.setString("wplan_code", oldMoDs.getString("wplan_code"));
        tmpMoRow.setString("erp_mo", oldMoDs.getString("erp_mo"));
        tmpMoRow.setInt("mo_type", oldMoDs.getInt("mo_type"));
        tmpMoRow.setString("prod_code", oldMoDs.getString("prod_code"));
        tmpMoRow.setString("cust_code", oldMoDs.getString("cust_code"));
        tmpMoRow.setDate("delivery_date", oldMoDs.getDate("delivery_date"));
        tmpMoRow.setString("is_outs", oldMoDs.getString("is_outs"));
        tmpMoRow.setString("sup_code", oldMoDs.getString("sup_code"));
        tmpMoRow.setString("bom_ver", oldMoDs.getString("bom_ver"));
        tmpMoRow.setInt("cal_res_type", oldMoDs.getInt("cal_res_type"));
        tmpMoRow.setString("tp_code", oldMoDs.getString("tp_code"));
        tmpMoRow.setInt("mo_stat", oldMoDs.getInt("mo_stat"));
        tmpMoRow.setInt("mo_mp_stat", oldMoDs.getInt("mo_mp_stat"));
        tmpMoRow.setDate("mo_mp_bdate", oldMoDs.getDate("mo_mp_bdate"));
        tmpMoRow.setDate("mo_mp_edate", oldMoDs.getDate("mo_mp_edate"));
        tmpMoRow.setNumeric("pm_dpart", oldMoDs.getNumeric("pm_dpart"));
        tmpMoRow.setInt("mtrl_mp_stat", oldMoDs.getInt("mtrl_mp_stat"));
        tmpMoRow.setInt("mo_omtrl_type", oldMoDs.getInt("mo_omtrl_type"));
        tmpMoRow.setString("is_over", oldMoDs.getString("is_over"));
        tmpMoRow.setString("mo_grp", oldMoDs.getString("mo_grp"));
        tmpMoRow.setString("is_bonded", oldMoDs.getString("is_bonded"));
        tmpMoRow.setString("is_prochk", oldMoDs.getString("is_prochk"));
        tmpMoRow.setString("prochk_by", oldMoDs.getString("prochk_by"));
        tmpMoRow.setDate("prochk_date", oldMoDs.getDate("prochk_date"));
        tmpMoRow.setString("prod_sku_code", oldMoDs.getString("prod_sku_code"));
        tmpMoRow.setString("prod_lotno", oldMoDs.getString("prod_lotno"));
        tmpMoRow.setString("sku_src", oldMoDs.getString("sku_src"));
        tmpMoRow.setString("mtrl_lotno", oldMoDs.getString("mtrl_lotno"));
        tmpMoRow.setString("is_cancel", oldMoDs.getString("is_cancel"));
        tmpMoRow.setDate("cancel_date", oldMoDs.getDate("cancel_date"));
        tmpMoRow.setString("cancel_user", oldMoDs.getString("cancel_user"));
        tmpMoRow.setString("cancel_cause", oldMoDs.getString("cancel_cause"));
        tmpMoRow.setInt("fl_rule", oldMoDs.getInt("fl_rule"));
        tmpMoRow.setInt("rcv_type", oldMoDs.getInt("rcv_type"));
        tmpMoRow.setInt("rcv_stat", oldMoDs.getInt("rcv_stat"));
        tmpMoRow.setDate("rcv_bdate", oldMoDs.getDate("rcv_bdate"));
        tmpMoRow.setDate("rcv_edate", oldMoDs.getDate("rcv_edate"));
        tmpMoRow.setInt("include_pos", oldMoDs.getInt("include_pos"));
        tmpMoRow.setString("is_tf_lock", oldMoDs.getString("is_tf_lock"));
        tmpMoRow.setDate("tf_lock_date", oldMoDs.getDate("tf_lock_date"));
        tmpMoRow.setString("is_complex_mo", oldMoDs.getString("is_complex_mo"));
        tmpMoRow.setString("complex_mo_code", oldMoDs.getString("complex_mo_code"));
        tmpMoRow.setString("vm_store_code", oldMoDs.getString("vm_store_code"));
        tmpMoRow.setString("have_paused", oldMoDs.getString("have_paused"));
        tmpMoRow.setString("is_mtrlover", oldMoDs.getString("is_mtrlover"));
        tmpMoRow.setString("mo_code_src", oldMoDs.getString("mo_code_src"));
        tmpMoRow.setInt("lbcre_type", oldMoDs.getInt("lbcre_type"));
        tmpMoRow.setString("init_lbtype_code", oldMoDs.getString("init_lbtype_code"));
        tmpMoRow.setNumeric("lb_stdqty", oldMoDs.getNumeric("lb_stdqty"));
        tmpMoRow.setString("lbrule_code", oldMoDs.getString("lbrule_code"));
        tmpMoRow.setString("olbrule_code", oldMoDs.getString("olbrule_code"));
        tmpMoRow.setInt("pspl_fst_type", oldMoDs.getInt("pspl_fst_type"));
        tmpMoRow.setString("label_temp_code", oldMoDs.getString("label_temp_code"));
        tmpMoRow.setString("remark", oldMoDs.getString("remark"));
    }

    /**
     * Copies one material line. nn_qty_s and tn_qty_s are copied as they stand and are only
     * correct again after updateTmpMn re-sums them from nn_qty and tn_qty.
     */
    private void tmpMnParamSet(DataRow tmpMnParam, DataRow subMtrlDsRow) {
        tmpMnParam.setInt("mn_src_type", subMtrlDsRow.getInt("mn_src_type"));
        tmpMnParam.setString("mtrl_code", subMtrlDsRow.getString("mtrl_code"));
        tmpMnParam.setNumeric("dosage", subMtrlDsRow.getNumeric("dosage"));
        tmpMnParam.setNumeric("nn_qty_s", subMtrlDsRow.getNumeric("nn_qty_s"));
        tmpMnParam.setNumeric("tn_qty_s", subMtrlDsRow.getNumeric("tn_qty_s"));
        tmpMnParam.setString("is_main", subMtrlDsRow.getString("is_main"));
        tmpMnParam.setString("main_code", subMtrlDsRow.getString("main_code"));
        tmpMnParam.setString("point_str", subMtrlDsRow.getString("point_str"));
        tmpMnParam.setNumeric("fl_day", subMtrlDsRow.getNumeric("fl_day"));
        tmpMnParam.setString("third_rwn", subMtrlDsRow.getString("third_rwn"));
        tmpMnParam.setString("not_merge", subMtrlDsRow.getString("not_merge"));
        tmpMnParam.setNumeric("audit_uncmp_qty", subMtrlDsRow.getNumeric("audit_uncmp_qty"));
        tmpMnParam.setNumeric("audit_cmp_qty", subMtrlDsRow.getNumeric("audit_cmp_qty"));
        tmpMnParam.setString("remark", subMtrlDsRow.getString("remark"));
    }

    /**
     * Only nn_qty_s and tn_qty_s are written, so nn_qty and tn_qty on each row stay as they were.
     */
    private void updateTmpMn(DataTable tmpMn) {
        //  按工单分组→合并主副料数量→修改主副料数量
        Map<String, List<DataRowImpl>> mnCodeMap = tmpMn.stream().collect(Collectors.groupingBy(o -> o.getString("mn_code")));
        Set<String> mnCodeKeys = mnCodeMap.keySet();
        for (String mnCode : mnCodeKeys) {
            List<DataRowImpl> mnCodeList = mnCodeMap.get(mnCode);
            Map<String, List<DataRowImpl>> mainCodeMap = mnCodeList.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                List<DataRowImpl> mainCodeList = mainCodeMap.get(mainCode);
                BigDecimal nnQtys = mainCodeList.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal tnQtys = mainCodeList.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // The whole table is scanned again for each group, and the rows are changed in
                // place, so the caller's table holds the totals afterwards. An empty table is left
                // untouched.
                tmpMn.stream()
                        .filter(o -> mnCode.equals(o.getString("mn_code")) && mainCode.equals(o.getString("main_code")))
                        .forEach(row -> {
                            row.setNumeric("nn_qty_s", nnQtys);
                            row.setNumeric("tn_qty_s", tnQtys);
                        });
            }
        }
    }

    /**
     * 制令排程内工序拆分.
     */
    private void bsMoSchedWpSplit(DataTable dsSched, BigDecimal pQty) {
        DataTable dsSubSched = new DataTable();
        // groupingBy rejects a null key, so every row must carry a mo_tpwp_id or this throws
        // NullPointerException.
        Map<String, List<DataRowImpl>> moTpWpIdMap = dsSched.stream().collect(Collectors.groupingBy(o -> o.getString("mo_tpwp_id")));
        Set<String> moTpWpIdKeys = moTpWpIdMap.keySet();
        for (String moTpWpKey : moTpWpIdKeys) {
            // A mo_tpwp_id with a single schedule row is not split; that row gets the full pQty.
            if (moTpWpIdMap.get(moTpWpKey).size() == 1) {
                dsSubSched.addRows(moTpWpIdMap.get(moTpWpKey));
            }
        }
        if (dsSubSched.isNotEmpty()) {
            for (int i = 0; i < dsSubSched.size(); i++) {
                DataRow dsSubSchedRow = dsSubSched.get(i);
                // The p_qty <> :p_qty condition skips rows that already hold the target quantity,
                // so a repeated run writes nothing new.
                String moSchedWpUpdateSql = " update bs_mo_sched_wp set p_qty = :p_qty \n" +
                        "where org_code = :org_code and mo_code = :mo_code and seq = :seq and " +
                        "mo_tpwp_id = :mo_tpwp_id and p_qty <> :p_qty ";
                DataRow moSchedWpParam = DataRowImpl.create();
                moSchedWpParam.setString("org_code", dsSubSchedRow.getString("org_code"));
                moSchedWpParam.setString("mo_code", dsSubSchedRow.getString("mo_code"));
                moSchedWpParam.setLong("seq", dsSubSchedRow.getLong("seq"));
                moSchedWpParam.setString("mo_tpwp_id", dsSubSchedRow.getString("mo_tpwp_id"));
                moSchedWpParam.setNumeric("p_qty", pQty);
                masterDaoHelper.update(moSchedWpUpdateSql, moSchedWpParam);
            }
            for (int i = 0; i < dsSubSched.size(); i++) {
                DataRow dsSubProgRow = dsSubSched.get(i);
                // dsSubSched holds the same row objects as dsSched. Removing them leaves only the
                // mo_tpwp_id groups that still need splitting.
                dsSched.getRows().remove(dsSubProgRow);
            }
            //如果dsSched里面单独的mo_tpwp_id, 拆分的记录都删掉了全部处理完成
            if (dsSched.isEmpty()) {
                return;
            }
        }
        //先判断有没有单独mo_tpwp_id, 没有的话就直接按std_cy拆分
        while (dsSched.isNotEmpty()) {
            // Each pass takes the first remaining row's mo_tpwp_id and splits that whole group.
            String moTpWpId = dsSched.get(0).getString("mo_tpwp_id");
            dsSubSched.clear();
            // Rows keep their dsSched order, so the last row of the group in that order is the one
            // that absorbs the remainder.
            List<DataRowImpl> dsSubSchedList = dsSched.stream().filter(o -> moTpWpId.equals(o.getString("mo_tpwp_id"))).collect(Collectors.toList());
            dsSubSched.addRows(dsSubSchedList);
            //按标准产能进行拆分 然后制令排程内工序修改
            BigDecimal fpQty = BigDecimal.ZERO;
            // 先求std_cy合计
            BigDecimal qtys = dsSubSched.stream().map(o -> o.getNumeric("std_cy"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // When a group's std_cy values sum to zero, the divisor becomes the row count. Each
            // earlier share is still 0 × pQty, so those rows get 0 and the last row receives the
            // whole pQty.
            if (NumberUtils.equal(qtys, BigDecimal.ZERO)) {
                qtys = new BigDecimal(dsSubSched.size());
            }
            for (int i = 0; i < dsSubSched.size(); i++) {
                DataRow dsSubSchedRow = dsSubSched.get(i);
                BigDecimal afpp = BigDecimal.ZERO;
                // Every row but the last gets its std_cy share of pQty, rounded down. The last row
                // takes pQty minus the sum of the others, so the group always totals pQty exactly.
                // E.g. pQty 100 with std_cy 2, 3 and 5 gives 20, 30 and 100 - 50 = 50.
                if (i != dsSubSched.size() - 1) {
                    BigDecimal mid = dsSubSchedRow.getNumeric("std_cy").multiply(pQty);
                    //校验该排程的计划数量是不是整数
                    afpp = NumberUtils.divide(mid, qtys);
                    // Whole shares are cut to INT scale and fractional ones are truncated to QTY
                    // scale. Because every earlier row is truncated, the rounding loss always
                    // lands on the last row.
                    if (isIntValue(afpp)) {
                        afpp = afpp.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    } else {
                        afpp = afpp.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                    fpQty = NumberUtils.add(fpQty, afpp);
                } else {
                    //计算最后一个排程的计划数量
                    afpp = NumberUtils.subtract(pQty, fpQty);

                }
                String moSchedWpUpdateSql = " update bs_mo_sched_wp set p_qty = :p_qty \n" +
                        "where org_code = :org_code and mo_code = :mo_code and seq = :seq and " +
                        "mo_tpwp_id = :mo_tpwp_id and p_qty <> :p_qty ";
                DataRow moSchedWpParam = DataRowImpl.create();
                moSchedWpParam.setString("org_code", dsSubSchedRow.getString("org_code"));
                moSchedWpParam.setString("mo_code", dsSubSchedRow.getString("mo_code"));
                moSchedWpParam.setLong("seq", dsSubSchedRow.getLong("seq"));
                moSchedWpParam.setString("mo_tpwp_id", dsSubSchedRow.getString("mo_tpwp_id"));
                moSchedWpParam.setNumeric("p_qty", afpp);
                //更新排程内工序的计划数量
                masterDaoHelper.update(moSchedWpUpdateSql, moSchedWpParam);
            }
            //过滤掉这次处理都排程 之后dsSched剩余的就是别的mo_tpwp_id数据了 留着之后再处理
            List<DataRowImpl> notEqualsMoTpWpId = dsSched.stream().filter(o -> !moTpWpId.equals(o.getString("mo_tpwp_id")))
                    .collect(Collectors.toList());
            // dsSched is rebuilt from the other groups only. Without this, the loop would
            // reprocess the same mo_tpwp_id and never end.
            dsSched.clear();
            dsSched.addRows(notEqualsMoTpWpId);
        }
    }

    /**
     * 检查SKU数据.
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow checkSkuData(Params params) {
        return bsService.checkSkuData(params);
    }

    /**
     * 获取制令单对应的bs_mn_lpn数据.
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow getMnLpnData(Params params) {
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkParams(params, "mo_code", 3L);
        DataRow result = new DataRowImpl();
        // mo_code is matched against bs_mn_lpn.mn_code.
        String qureSql = "select mn_inc, org_code, mn_code from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
        DataTable mnLpnData = this.masterDaoHelper.select(qureSql, params);
        result.setObject("bs_mn_lpn", mnLpnData);
        return result;
    }

    /**
     * 检查仓库信息.
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow checkStoreCode(Params params) {
        return bsService.checkStoreCode(params);
    }

    /**
     * 判断是否是整数 是true 否false.
     *
     * @param bs 入参
     * @return boolean
     */
    private boolean isIntValue(BigDecimal bs) {
        // Truncates to INT scale and compares, so the result is true only when nothing is lost.
        // E.g. 33.5 truncates to 33 and is not equal.
        return NumberUtils.equal(bs.setScale(
                ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    /**
     * 检查bs_pt档案.
     *
     * @param row 行
     * @return DataRow
     */
    private DataRow getPtDt(DataRow row) {
        // Sets model_code and check_type on the caller's row itself, so the row passed in is
        // changed by the call.
        row.setString("model_code", "bs_pt");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    /**
     * 检查bs_pl档案.
     *
     * @param row 行
     * @return DataRow
     */
    private DataRow getPlDt(DataRow row) {
        row.setString("model_code", "bs_pl");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    /**
     * 检查bs_tp档案.
     *
     * @param row 行
     * @return DataRow
     */
    private DataRow getTpDt(DataRow row) {
        row.setString("model_code", "bs_tp");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    /**
     * 判断是否是整数 是true 否false.
     *
     * @param bs bs
     * @return boolean
     */
    private boolean checkBigDecimal(BigDecimal bs) {
        // Same test as isIntValue.
        return NumberUtils.equal(bs.setScale(
                ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    /**
     * 检查产品料号配置 以及对应行数据bom_ver 不为空
     *
     * @param event UpdateRowEventObject
     */
    private void checkBomVer(UpdateRowEventObject event) {
        // Only events raised for this model are checked.
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            if ("insert".equals(event.getUpdateType())) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                DataRow row4 = checkHelper.checkData(params);
                // With bom version control "y", bom_ver is required and must exist for the product
                // in vi_bs_mtrl_bomver. With "n", bom_ver must stay empty. Any other value checks
                // nothing.
                if ("y".equals(row4.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(row4.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }
            } else if ("update".equals(event.getUpdateType()) && currentRow.exists("bom_ver")) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                DataRow row4 = checkHelper.checkData(params);
                if ("y".equals(row4.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    // params is reused without clearing; overwriting model_code switches the
                    // lookup to the bom version view.
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                    params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(row4.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }
            }
        }
    }

    /**
     * 物料代码在物料主档中校验不通过则记录错误信息.
     *
     * @param dt dt
     */
    public void importVerification01(DataTable dt) {
        dt.forEach(row -> {
            // Rows already flagged by an earlier check are skipped. A failed lookup is stored as
            // the row's error message instead of ending the import, so every row still gets
            // checked.
            if (row.notExistsOrIsEmpty("_error_message_")) {
                DataRow mtrlParams = DataRowImpl.create();
                mtrlParams.setString("model_code", "bs_mtrl");
                mtrlParams.setLong("check_type", 9L);
                mtrlParams.setString("org_code", row.getString("org_code"));
                mtrlParams.setString("mtrl_code", row.getString("mtrl_code"));
                try {
                    checkHelper.checkData(mtrlParams);
                } catch (Exception e) {
                    row.setString("_error_message_", e.getMessage());
                }
            }
        });
    }

    /**
     * Rows that already carry an error message are held aside so the service sees only rows that
     * passed earlier checks. They are appended back afterwards, which moves them to the end of the
     * table. The other importVerification methods below follow the same pattern.
     */
    private void importVerification02(DataTable dataTable, String isImport) {

        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification02(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification03(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification03(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification04(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification04(dataTable, isImport, "y");

        dataTable.addRows(errExcelTabel.getRows());
    }

    private void importVerification05(DataTable dataTable) {
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        // 判断是否有重复的数据 避免之后影响更新信息校验错误
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            // The key joins the two codes with "-"; a null code becomes the text "null" in the
            // key.
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow mnRow = dataTable.get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, someCoutn + 1);
            }
            // The first loop seeds every key at 0, so the count reaches 2 on a key's second
            // occurrence and the whole import stops at the first duplicate. E.g. rows (A,1),
            // (B,2), (A,1) fail on the third row.
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0447",
                                mnRow.getString("mtrl_code"),
                                mnRow.getString("main_code")
                        )
                );
            }
        }
    }

    /**
     * 排除已有错误信息的行后调用服务校验导入数据.
     *
     * @param dataTable dataTable
     * @param isImport    isImport
     */
    private void importVerification06(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification06(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 排除已有错误信息的行后调用服务校验导入数据.
     *
     * @param dataTable dataTable
     * @param isImport    isImport
     */
    private void importVerification07(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification07(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 排除已有错误信息的行后调用服务校验导入数据.
     *
     * @param dataTable dataTable
     * @param pQty    pQty
     * @param isImport    isImport
     */
    public void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification11(dataTable, pQty, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same pattern: rows that already have an error are kept out of the service call and re-added
     * at the end.
     */
    public void importVerification12(DataTable dt, String isBonded) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dt.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_"))
                .collect(Collectors.toList()));
        errExcelTabel.forEach(dt::remove);

        bsService.importVerification12(dt, isBonded);

        dt.addRows(errExcelTabel.getRows());
    }

    /**
     * 获取表中下一个seq(最大seq加1).
     *
     * @param tableName       表名
     * @param refCodes        条件字段
     * @param param           参数
     * @return 下一个seq
     */
    public long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        StringBuilder str = new StringBuilder();
        // tableName and refCodes become SQL text; only the values in param are bound. refCodes
        // must hold at least one column for the where clause to be valid.
        str.append("select max(seq) seq from ").append(tableName).append(" where ");
        for (String refCode : refCodes) {
            str.append(refCode).append("= :").append(refCode).append(" and ");
        }
        // Drops the trailing "and " of the last condition, leaving e.g. "where org_code= :org_code
        // and mo_code= :mo_code ".
        str.delete(str.length() - 4, str.length());
        DataTable result = masterDaoHelper.select(str.toString(), param);
        if (0L == result.get(0).getLong("seq")) {
            return 1L;
        }
        // The next seq is the current maximum plus one, e.g. a max of 7 gives 8.
        return result.get(0).getLong("seq") + 1L;
    }

    /**
     * 判断客户自定义的批次规则是否存在于制令单.
     * @param params params
     * @return DataRow
     */
    public DataRow checkCustFifoRuleBelongMoFifoRule(Params params) {
        return bsService.checkCustFifoRuleBelongMoFifoRuleMethod(params);
    }

    /**
     * 获取分析项日志详细数据.
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow bsShowAnalyDataForm(Params params) {
        DataRow result = new DataRowImpl();
        String sql = "select wms_analy_log.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from wms_analy_log \n" +
                " inner join bs_mtrl on wms_analy_log.org_code=bs_mtrl.org_code and " +
                "wms_analy_log.mtrl_code=bs_mtrl.mtrl_code\n" +
                "left join vi_created_name on wms_analy_log.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_analy_log.updated_by=vi_updated_name.user_code\n" +
                "where wms_analy_log.org_code = :org_code\n" +
                "  and wms_analy_log.analy_code = :analy_code\n" +
                "  and wms_analy_log.analy_ref_code = :analy_ref_code \n" +
                "  and wms_analy_log.analy_ref_type = :analy_ref_type\n" +
                "order by wms_analy_log.mtrlfull_stat desc";
        // Because of the inner join, log rows whose material is missing from bs_mtrl are left out.
        // Results are ordered by mtrlfull_stat, descending.
        DataTable wmsAnalyLogTable = this.masterDaoHelper.select(sql, params);
        result.setObject("wms_analy_log", wmsAnalyLogTable);
        return result;
    }

    /**
     * Locks the schedule of each selected MO for the current user and reports how many succeeded.
     * Each MO runs in its own try, so one failure does not stop the others.
     */
    @ResponseBody
    @RequestMapping(value = "/moCalIsLockstock", method = RequestMethod.POST)
    public DataRow moCalIsLockstock(@RequestBody Params params) {
        DataRow result = new DataRowImpl();
        DataTable dsMo = params.getObject("bs_mo_table", DataTable.class);
        StringBuilder errMsg = new StringBuilder();
        int totalCount = dsMo.size();
        int okNum = 0;
        int ngNum = 0;
        for (int i = 0; i < dsMo.size(); i++) {
            DataRow dsMoRow = dsMo.get(i);
            String orgCode = dsMoRow.getString("org_code");
            String moCode = dsMoRow.getString("mo_code");
            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type", 1L);
            moParam.setString("org_code", orgCode);
            moParam.setString("mo_code", moCode);
            // 获取数据
            DataRow moRow = checkHelper.checkData(moParam);
            int moStat = moRow.getInt("mo_stat");
            String isCancel = moRow.getString("is_cancel");
            String isOver = moRow.getString("is_over");
            try {
                // 获取排程
                DataRow moSchedParam = DataRowImpl.create();
                moSchedParam.setString("model_code", "bs_mo_sched");
                moSchedParam.setLong("check_type", 1L);
                moSchedParam.setString("org_code", orgCode);
                moSchedParam.setString("mo_code", moCode);
                DataRow moSchedRow = checkHelper.checkData(moSchedParam);
                String isSlock = moSchedRow.getString("is_slock");
                String slockUser = moSchedRow.getString("slock_user");
                Date slockDate = moSchedRow.getDate("slock_date");
                // A schedule that is already locked is refused first, naming who locked it and
                // when, before the MO status is considered.
                if ("y".equals(isSlock)) {
                    DataRow imsUserParam = DataRowImpl.create();
                    imsUserParam.setString("model_code", "ims_user");
                    imsUserParam.setLong("check_type", 1L);
                    imsUserParam.setString("user_code", slockUser);
                    DataRow userInfo = checkHelper.checkData(imsUserParam);
                    String slockName = userInfo.getString("user_name");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0721", moCode, slockUser, slockName, formatHelper.formatDateTime(slockDate)));
                }
                // 判断数据是否符合条件 如果不符合条件抛出业务报错
                boolean judeStat = (4 == moStat) ||
                        (2 == moStat) ||
                        (3 == moStat);
                if (judeStat) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));

                }
                boolean judeCancel = "y".equals(isCancel);
                if (judeCancel) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", moCode));
                }
                boolean judeOver = "y".equals(isOver);
                if (judeOver) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", moCode));
                }
                // 修改排程锁定信息
                DataRow moSchedUpdateParam = DataRowImpl.create();
                moSchedUpdateParam.setObject("is_slock", "y");
                moSchedUpdateParam.setObject("slock_user", requestHelper.getUser().getUserCode());
                moSchedUpdateParam.setObject("slock_date", masterDaoHelper.getServerDateTime());
                // The old_ fields pass the schedule's key and its lock values as they were read,
                // alongside the new lock values.
                moSchedUpdateParam.setObject("old_org_code", dsMoRow.getObject("org_code"));
                moSchedUpdateParam.setObject("old_mo_code", dsMoRow.getObject("mo_code"));
                moSchedUpdateParam.setObject("old_is_slock", moSchedRow.getObject("is_slock"));
                moSchedUpdateParam.setObject("old_slock_user", moSchedRow.getObject("slock_user"));
                moSchedUpdateParam.setObject("old_slock_date", moSchedRow.getObject("slock_date"));
                // 更新排程表
                this.masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);
                // 记录日志
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", orgCode);
                bsLogDto.getBody().setString("evt_code", "EVT_BS00032");
                bsLogDto.getBody().setString("doc_code", moCode);
                bsLogDto.getBody().setString("remark", dsMoRow.getString("remark"));
                bsLogDto.getBody().setInt("doc_src_type", 3);
                bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
                this.bsService.insertBsDocLog(bsLogDto);
                // 写入修改日志
                this.insertLog(moSchedRow, moSchedUpdateParam, "m");
                okNum++;
            } catch (Exception ex) {
                // Every failure is counted, but only the first three messages are kept for the
                // reply.
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }

        // 输出信息
        String message = "";
        // The success count is total minus failures. The detailed error text is appended only when
        // at least one MO failed.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, totalCount - ngNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, totalCount - ngNum, ngNum)
                    + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", totalCount - ngNum);
        result.setInt("total_error_count", ngNum);

        return result;
    }

    /**
    *
    * 批量取消生产任务锁库.
    */
    @ResponseBody
    @RequestMapping(value = "/moCalIsLockstockCancl", method = RequestMethod.POST)
    public DataRow moCalIsLockstockCancl(@RequestBody final Params params){
        DataRow result = new DataRowImpl();
        DataTable dsMo = params.getObject("bs_mo_table",DataTable.class);
        StringBuilder errMsg = new StringBuilder();
        int totalCount = dsMo.size();
        int okNum = 0;
        int ngNum = 0;
        for (int i = 0; i < dsMo.size(); i++){
            DataRow dsMoRow = dsMo.get(i);
            String orgCode = dsMoRow.getString("org_code");
            String moCode = dsMoRow.getString("mo_code");

            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type",1);
            moParam.setString("org_code",orgCode);
            moParam.setString("mo_code",moCode);
            // These lookups run outside the try block, so an exception thrown here ends the whole
            // request instead of being counted as a failed row.
            DataRow moRow = checkHelper.checkData(moParam);
            int moStat = moRow.getInt("mo_stat");
            String isCancel = moRow.getString("is_cancel");
            String isOver = moRow.getString("is_over");
            try {
                //查询生产任务执行表isSlock 进行判断
                DataRow moSchedParam = DataRowImpl.create();
                moSchedParam.setString("model_code", "bs_mo_sched");
                moSchedParam.setLong("check_type",1);
                moSchedParam.setString("org_code",orgCode);
                moSchedParam.setString("mo_code",moCode);
                DataRow moSchedRow = checkHelper.checkData(moSchedParam);
                //是否锁库
                String isSlock =  moSchedRow.getString("is_slock");
                //锁定人
                moSchedRow.getString("slock_user");
                //锁定时间
                moSchedRow.getDate("slock_date");
                //是否锁定为否不能操作
                if("n".equals(isSlock)){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0724",new Object[]{moCode}));
                }         

                //工单状态为2、3、4时不能取消锁库
                boolean judeStat = 4==moStat||2==moStat||3==moStat;
                if(judeStat){
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
                }
                //工单已取消 不能取消锁库
                boolean judeCancel = "y".equals(isCancel);
                if(judeCancel){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722",new Object[]{moCode}));
                }
                //工单已结案 不能取消锁库
                boolean judeOver = "y".equals(isOver);
                if(judeOver){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723",new Object[]{moCode}));
                }
                //锁库和锁定人 锁定日期置空
                DataRow moSchedUpdateParam = DataRowImpl.create();
                moSchedUpdateParam.setObject("is_slock","n");
                moSchedUpdateParam.setObject("slock_user",null);
                moSchedUpdateParam.setObject("slock_date",null);
                // The old_ values carry the row's key and its previous lock values, so the update
                // and the event log can tell which row changed and from what.
                moSchedUpdateParam.setObject("old_org_code",orgCode);
                moSchedUpdateParam.setObject("old_mo_code", moCode);
                //将旧数据保存
                moSchedUpdateParam.setObject("old_is_slock",moSchedRow.getObject("is_slock"));
                moSchedUpdateParam.setObject("old_slock_user",moSchedRow.getObject("slock_user"));
                moSchedUpdateParam.setObject("old_slock_date",moSchedRow.getObject("slock_date"));
                masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

                //更新单据事件日志
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", orgCode);
                bsLogDto.getBody().setString("evt_code", "EVT_BS00033");
                bsLogDto.getBody().setString("doc_code", moCode);
                bsLogDto.getBody().setInt("doc_src_type", 3);
                // The log section is named "bs_mo_shced" exactly as written, and its rows are the
                // same update parameters passed to updateTable.
                bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
                bsService.insertBsDocLog(bsLogDto);

                //插入模型的更新日志
                this.insertLog(moSchedRow, moSchedUpdateParam, "m");
                okNum++;
            }
            catch (Exception ex){
                // 最多汇总前3条错误信息
                if((ngNum++)<3){
                    if(errMsg.length() > 0){
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }

        }
        String message = "";
        if(ngNum == 0){
            // When ngNum is 0, the success figure passed in equals totalCount.
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",new Object[]{totalCount,(totalCount-ngNum),ngNum});;
        }
        else{
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",new Object[]{totalCount,(totalCount-ngNum),ngNum});
            message = message + "\n" + errMsg;
        }
        result.setString("result_message",message);
        result.setInt("total_count", totalCount);
        // The success count is derived, not taken from okNum. For example, 10 rows with 2 failures
        // give 8.
        result.setInt("total_success_count", totalCount - ngNum);
        result.setInt("total_error_count", ngNum);

        return result;
    }

    /**
     * 获取批次日期数据
     */
    public DataRow getPbDateFoPlOrPt(Params params) {
        return bsService.getPbDateFoPlOrPt(params);
    }

    /**
     * 判断一个物料是系数物料还是批次物料。
     * 
     * @param params
     */
    public DataRow judgeMtrlMgType(Params params) {
        return bsService.judgeMtrlMgType(params);
    }

    /**
     * 插入更新日志
     * 
     */
    public void insertLog(DataRow dataRow, DataRow updateParams,String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        // doc_code is built from the org_code and mo_code columns of the given row.
        logParams.setString("doc_code",CoreUtils.getColumnValue(dataRow, "org_code","mo_code"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 校验各物料的SKU用量合计与投料单主料用量是否一致。
     *
     * @param row
     */
    public void judgeMnOptsSkuMnQtyWithMnMtrlTnQty(DataRow row) {
        String mnOptsSql = "";
        mnOptsSql = bsMoService.getMnOptsSql() + "where bs_mn_opts.org_code = :org_code  \n" +
                           "and bs_mn_opts.mn_code = :mn_code";
        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        mnOptsParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
        DataTable mnOptsTable = masterDaoHelper.select(mnOptsSql, mnOptsParam);

        // Rows are grouped by mtrl_code, or its old value. groupingBy throws NullPointerException
        // if that key comes out null.
        Map<String, List<DataRowImpl>> mtrlCodeMap = mnOptsTable.stream().collect(Collectors.groupingBy(o -> DataRowUtils.getStringOrOld(o, "mtrl_code")));
        Set<String> mtrlCodeKey = mtrlCodeMap.keySet();
        for (String mtrlCode : mtrlCodeKey) {
            String mnMtrlSql = "";
            mnMtrlSql = bsMoService.getMnMtrlSql() +"where bs_mn_mtrl.org_code = :org_code  \n" +
                                "and bs_mn_mtrl.mn_code = :mn_code  \n" +
                                "and bs_mn_mtrl.mtrl_code = :mtrl_code  \n" +
                                "and bs_mn_mtrl.is_main = :is_main ";
            DataRow mnMtrlParam = DataRowImpl.create();
            mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
            mnMtrlParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
            mnMtrlParam.setString("mtrl_code", mtrlCode);
            mnMtrlParam.setString("is_main", "y");
            DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, mnMtrlParam);

            // A material without a main row is skipped; the others are still checked.
            if (mnMtrlRow == null){
                continue;
            }

            BigDecimal tnQty = mnMtrlRow.getNumeric("tn_qty");
            BigDecimal sumSkuMnQty = BigDecimal.ZERO;

            for (int i = 0; i < mnOptsTable.size(); i++){
                DataRow mnOptsRow = mnOptsTable.get(i);
                // This match uses the row's current mtrl_code, while the grouping above used
                // getStringOrOld.
                if(mtrlCode.equals(mnOptsRow.getString("mtrl_code"))){
                    sumSkuMnQty = NumberUtils.add(sumSkuMnQty, mnOptsRow.getNumeric("sku_mn_qty"));
                }
            }
            // The SKU quantities for one material must add up to the main material's tn_qty. For
            // example, 3 plus 2 against 5 passes, but 3 plus 2 against 4 throws with the material
            // code, 5 and 4.
            if(NumberUtils.notEqual(sumSkuMnQty, tnQty)){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2306", new Object[]{mtrlCode , sumSkuMnQty, tnQty}));
            }
        }
    }

    /**
     * 若单身计划码需要反写，则将原计划码更新为新有效的计划码
     */
    public void updateBsMoMtrlIfChangePlCode(DataRow row){
        // Only plan rows still holding old_pl_code are moved to pl_code. The row must carry
        // pl_code, org_code, mo_code and old_pl_code.
        String updateSql = "update bs_mo_mtrlloc set pl_code = :pl_code where org_code = :org_code and mo_code = :mo_code and pl_code = :old_pl_code";
        masterDaoHelper.update(updateSql, row);
    }

    public void updateBsMoProgIfChangePlCode(DataRow row){
        String updateSql = "update bs_mo_prog set pl_code = :pl_code, std_cy = :std_cy where org_code = :org_code and mo_code = :mo_code and pl_code = :old_pl_code";
        masterDaoHelper.update(updateSql, row);
    }

    public void updateBsMoProgWpIfChangePlCode(DataRow row){
        // Unlike the two plan-code updates above, this updates every row of the task regardless of
        // plan code.
        String updateSql = "update bs_mo_prog_wp set std_cy = :std_cy where org_code = :org_code and mo_code = :mo_code";
        masterDaoHelper.update(updateSql, row);
    }

    public void updateBsMoSchedWpIfChangePlCode(DataRow row){
        // Like the statement above, this covers all rows of the task; only the plan code is not
        // part of the filter.
        String updateSql = "update bs_mo_sched_wp set std_cy = :std_cy, person_num = :person_num where org_code = :org_code and mo_code = :mo_code";
        masterDaoHelper.update(updateSql, row);
    }

    /**
     * @Description: 校验原组合进行了修改
     * @Param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow checkMoGrpDtHaveChange(Params params){
        // group_dt is rebuilt from getMoGroupDt and replaces any group_dt the caller passed before
        // delegating.
        DataTable groupDt = this.getMoGroupDt(params).getObject("group_dt", DataTable.class);
        params.setObject("group_dt", groupDt);
        return bsService.checkMoGrpDtHaveChange(params);
    }

    /**
     * @Description: 判断MO是否已有作业、产出、收料或搬运任务记录，有则不可拆分或删除
     * @Param: [params]
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow judgeCanSplitOrDel(Params params){
        DataRow result = new DataRowImpl();
        String masMoJobSql = bsMoService.getMasMoJob() + " where org_code = :org_code and mo_code = :mo_code";
        String masWpOutSql = bsMoService.getMasWpOut() + " where org_code = :org_code and mo_code = :mo_code";
        String masRcvMtrl = "select org_code, \n" +
                "rcv_code, \n" +
                "seq, \n" +
                "mo_code \n" +
                "from mas_rcv_mtrl \n" +
                "where org_code = :org_code and mo_code = :mo_code";
        String masTraTask = "select 1 \n" +
                "from mas_tra_task \n" +
                "where org_code = :org_code and mo_code = :mo_code";

        DataRow judgeParam = DataRowImpl.create();
        judgeParam.setString("org_code", params.getString("org_code"));
        judgeParam.setString("mo_code", params.getString("mo_code"));

        // The tables are checked in the order job, output, material receipt, transport task. The
        // first one holding rows for this task names the blocker in the message. can_split is "y"
        // only when all four are empty.
        if(masterDaoHelper.hasData(masMoJobSql, judgeParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2970", new Object[]{params.getString("mo_code"), messageHelper.get("model_name_key.mas_mo_job")}));
        }else if(masterDaoHelper.hasData(masWpOutSql, judgeParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2970", new Object[]{params.getString("mo_code"), messageHelper.get("model_name_key.mas_wp_out")}));
        }else if(masterDaoHelper.hasData(masRcvMtrl, judgeParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2970", new Object[]{params.getString("mo_code"), messageHelper.get("model_name_key.mas_rcv_mtrl")}));
        }else if(masterDaoHelper.hasData(masTraTask, judgeParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2970", new Object[]{params.getString("mo_code"), messageHelper.get("model_name_key.mas_tra_task")}));
        }
        result.setString("can_split", "y");
        return result;
    }

    /**
     * 校验是否有默认的可用技术版本，有则返回其技术版本代码
     * @param param
     * @return
     */
    private DataRow checkTpCodeHaveDef(DataRow param){
        DataRow result = new DataRowImpl();
        // The query also binds phase_code, pl_code and bom_ver, which are not checked here.
        checkHelper.checkParams(param, "org_code", 5l);
        checkHelper.checkParams(param, "prod_code", 5l);
        checkHelper.checkParams(param, "mo_type", 5l);
        String sql = "select t.* from ( select a.global_id, \n" +
                "a.org_code, \n" +
                "a.tp_code, \n" +
                "a.tp_name, \n" +
                "x.is_def, \n" +
                "a.phase_code, \n" +
                "a.is_valid, \n" +
                "bs_phase.phase_name, \n" +
                "ims_org.org_name, \n" +
                "bm.prod_fixtp_ver, \n" +
                "count(bm.prod_fixtp_ver) over() ver_count \n" +
                "from bs_tp a \n" +
                "left join bs_fixtp x on \n" +
                "x.org_code = a.org_code \n" +
                "and prod_code =:prod_code \n" +
                "and x.is_valid = 'y' \n" +
                "and a.tp_code = x.tp_code \n" +
                "and x.bom_side =0 \n" +
                "and ((x.pl_code is null or x.pl_code='') or x.pl_code=:pl_code ) \n" +
                "and (x.fix_mo_type is null or x.fix_mo_type=100 or x.fix_mo_type = :mo_type ) \n" +
                "and ((x.bom_ver is null or x.bom_ver='') or x.bom_ver=:bom_ver ) \n" +
                "left join bs_fixtp_mas bm on bm.prod_fixtp_code = x.prod_fixtp_code and bm.org_code = x.org_code \n" +
                "left join ims_org on ims_org.org_code = a.org_code \n" +
                "left join bs_phase on bs_phase.org_code = a.org_code and bs_phase.phase_code = a.phase_code \n" +
                "where a.org_code =:org_code \n" +
                "and a.phase_code =:phase_code \n" +
                "and a.is_valid = 'y') t \n" +
                "where t.ver_count>0 and t.prod_fixtp_ver is not null or (t.ver_count=0 and not exists ( select 1 from bs_fixtp n where n.org_code=:org_code \n" +
                "and n.prod_code=:prod_code \n" +
                "and n.is_valid='y' \n" +
                "and n.bom_side =0 \n" +
                " )) \n" +
                "order by \n" +
                "case when t.is_def = 'y' then 0 else 1 end ";
        // Rows are ordered with is_def 'y' first, so looking at row 0 is enough. If the first row
        // is not a default, no default exists and tp_code is set to null.
        DataTable tpList = masterDaoHelper.select(sql, param);
        if(tpList.isNotEmpty() && "y".equals(tpList.get(0).getString("is_def"))){
            result.setString("tp_code", tpList.get(0).getString("tp_code"));
        }else{
            result.setNull("tp_code");
        }
        return result;
    }

    /**
     * 生产任务取数
     * 
     * @param params 参数
     * @return 对应操作的结果
     */
    @ResponseBody
    @RequestMapping(value = "/getMoMasData", method = RequestMethod.POST)
    public DataRow getMoMasData(@RequestBody final Params params) {
        // check_type chooses the operation. Each branch reads its own further parameters from
        // params.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        if (checkType == 1) {// 获取制程码、仓库
            return bsService.querBsPtStore(params);
        } else if (checkType == 2) { // 自动算出人数
            return getPersonNum(params);
        } else if (checkType == 3) {
            /** 人数自动算出标准周期 */
            return bsService.getStdCyDataAfterPersonNum(params);
        } else if (checkType == 4) {//获取生产任务的日期
            return getPeDateForMo(params);
        }else if (checkType == 5) {// 判断技术版本字段是否只读
            return bsService.judeTpCodeIsReadOnly(params);
        } else if (checkType == 6){//拆分明细
            return splitDt(params);
        } else if(checkType == 7){//汇总报工数量
            return reportSumTqty(params);
        } else if(checkType == 8){//获取技术结构信息
            return getTpstruInfo(params);
        } else if(checkType == 9){//获取组合单明细
            return getMoGroupDt(params);
        } else if(checkType == 10){//查询工单组合单列表
            return  queryMoGrpList(params);
        } else if(checkType == 11){//计算工单相似度
            return calculateSimilarity(params);
        } else if(checkType == 12){//把选择的工单加入组合单
            return addToMoGrps(params);
        } else if(checkType == 13){//从组合单中移除工单
            return remFromMoGrps(params);
        } else if(checkType == 14){
            return bsService.getLbcreTypeValue(params);
        } else if(checkType == 15){//校验SKU数据
            return checkSkuData(params);
        } else if(checkType == 16){//校验客户验货规则是否属于工单验货规则
            return checkCustFifoRuleBelongMoFifoRule(params);
        } else if(checkType == 17) {//查询生产数据分析-表格/图表
            return bsShowAnalyDataForm(params);
        }else if(checkType == 18) {// 查询工单组合
            return getMoGroup(params);
        }else if(checkType == 19) {//获取批次日期数据
            return getPbDateFoPlOrPt(params);
        } else if(checkType == 20) {//校验仓库代码
            return checkStoreCode(params);
        }else if(checkType == 21) {//判断一个物料是系数物料还是批次物料
            return judgeMtrlMgType(params);
        }else if(checkType == 22) {//创建数据
            return creatData(params);
        }else if(checkType == 23) {//校验原组合进行了修改
            return checkMoGrpDtHaveChange(params);
        }else if(checkType == 24) {//显示工单技术结构
            return bsService.frmShowMoTpStru(params);
        }else if(checkType == 25) {//判断MO是否可以拆分或删除
            return judgeCanSplitOrDel(params);
        }else if(checkType == 26){//校验导入的明细数据
            return bsService.beforSaveImportVerification11(params);
        }else if(checkType == 27){//获取默认技术版本
            return bsService.bsGetDefaultTpCode(params);
        }else if(checkType == 28){//校验是否有默认技术版本
            return checkTpCodeHaveDef(params);
        }
        else{
            // Any check_type outside 1 to 28 is rejected, and the error message includes that
            // value.
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{params.getInt("check_type")}));
        }
    }
}
