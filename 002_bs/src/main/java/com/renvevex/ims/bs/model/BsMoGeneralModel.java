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
 * supportAtt is enabled here, and the constructor adds ImsAttsDataModel to handle the attachment
 * fields.
 */
@DataModel( value="bs/bsMoGeneral", supportAtt=true )
public class BsMoGeneralModel extends MasterDataModel {
	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private FormatHelper formatHelper;
	@Autowired
	private BsMoService bsMoService;

	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;

	@Autowired
	BsServiceIntercept bsServiceIntercept;
	private DataRow result;

	private static final String ADD_GROUP = "add_group";
	public static final int ERROR_MESSAGE_COUNT = 3;

	/**
	 * All SQL, defaults, rules and sub-models are fixed here. Every sub-model query filters on
	 * :org_code and :mo_code, which are taken from the bs_mo master row.
	 */
	public BsMoGeneralModel() {
		this.setModelCode("bs_mo");
		// The derived table keeps only orders whose phase row has phase_type 1, and the inner join
		// also drops any order with no matching bs_phase row. It is aliased bs_mo so the outer
		// joins keep using that name. pbdate and pedate come from bs_mo_sched and fall back to
		// init_pbdate and init_pedate when the schedule value is null or no schedule row exists.
		// The three pspl_fst_* columns are literal zeros cast to numeric(20,6), not read from any
		// table. The ims_user join must stay after the outer bs_mo_sched join, because its
		// condition refers to bs_mo_sched.slock_user.
		this.setBaseSelectSql("select bs_mo.*,vi_bs_prod.prod_name,vi_bs_prod.mg_type,vi_bs_prod.prod_desc,vi_bs_prod.prod_model, \n" +
				"bs_cust.cust_name,bs_wplan.prod_lotno as wplan_prod_lotno,bs_sup.sup_name,bs_pt.pt_name,bs_pl.pl_name,bs_tp.tp_name,bs_lbtype.lbtype_name init_lbtype_name,bs_lbrule.lbrule_name,bs_pl.pl_type,bs_store.store_name as vm_store_name,bs_mtrl_sku_hd.sku_name as prod_sku_name,bs_olbrule.olbrule_name,bs_label_temp.label_temp_name,ims_org.org_name,\n" +
				"cast (0 as numeric(20,6)) pspl_fst_pqty, \n" +
				"cast (0 as numeric(20,6)) pspl_fst_rate, \n" +
				"cast (0 as numeric(20,6)) pspl_fst_times, \n" +
				"bs_mo_analy.mtrlfull_stat, \n" +
				"bs_mo_analy.analy_code, \n" +
				"bs_mo_analy.mtrlfull_bqty, \n" +
				"bs_mo_sched.is_slock, \n" +
				"bs_mo_sched.slock_user, \n" +
				"ims_user.user_name slock_name, \n" +
				"bs_mo_sched.slock_date, \n" +
				"bs_wplan_analy.alloc_code, \n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from (with tmp_mo as (\n" +
				"  select a.*,b.phase_name \n" +
				"from bs_mo a\n" +
				"    inner join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code\n" +
				"where b.phase_type= 1 \n" +
				")\n" +
				"select a.*,c.pl_code,c.person_num,c.std_cy,\n" +
				"case when c.pbdate is null then a.init_pbdate else c.pbdate end pbdate, \n" +
				"case when c.pedate is null then a.init_pedate else c.pedate end pedate\n" +
				"from tmp_mo a\n" +
				"left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
				") bs_mo \n" +
				"left join ims_org on bs_mo.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code\n" +
				"left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code \n" +
				"left join bs_wplan on bs_mo.org_code = bs_wplan.org_code and bs_mo.wplan_code = bs_wplan.wplan_code \n" +
				"left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code \n" +
				"left join bs_sup on  bs_sup.sup_code = bs_mo.sup_code \n" +
				"left join bs_pt on  bs_pt.org_code = bs_mo.org_code and bs_pt.pt_code = bs_mo.pt_code \n" +
				"left join bs_pl on  bs_pl.org_code = bs_mo.org_code and bs_pl.pl_code = bs_mo.pl_code \n" +
				"left join bs_store on  bs_store.org_code = bs_mo.org_code and bs_store.store_code = bs_mo.vm_store_code \n" +
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mo.org_code and bs_mtrl_sku_hd.mtrl_code=bs_mo.prod_code and bs_mtrl_sku_hd.sku_code = bs_mo.prod_sku_code \n" +
				"left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
				"left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n" +
				"left join bs_lbtype on bs_lbtype.org_code = bs_mo.org_code and bs_lbtype.lbtype_code = bs_mo.init_lbtype_code \n" +
				"left join bs_lbrule on bs_lbrule.org_code = bs_mo.org_code and bs_lbrule.lbrule_code = bs_mo.lbrule_code \n" +
				"left join bs_olbrule on bs_olbrule.org_code = bs_mo.org_code and bs_olbrule.olbrule_code = bs_mo.olbrule_code \n" +
				"left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo.label_temp_code \n" +
				"left join bs_wplan_analy on bs_mo.org_code=bs_wplan_analy.org_code and bs_mo.wplan_code=bs_wplan_analy.wplan_code \n"
+ " left join bs_mo_analy on bs_mo.org_code=bs_mo_analy.org_code and bs_mo.mo_code=bs_mo_analy.mo_code \n" +
" left join ims_user on ims_user.user_code = bs_mo_sched.slock_user \n");
		// These defaults apply to a new order row. lbcre_type 10 here matches the default given to
		// each bs_mo_tpwp row.
		this.setDefaultValueProvider(values -> {
			values.setInt("mo_type", 0);
			values.setInt("include_pos", 0);
			values.setString("is_outs", "n");
			values.setInt("mo_stat", 1);
			values.setInt("mo_mp_stat", 0);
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
			//lbcre_type 插入默认值
			values.setInt("lbcre_type", 10);
			values.setInt("pspl_fst_type", 0);

			values.setString("is_complex_mo", "n");

			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setInt("moprewk_stat", 0);
		});

		this.setUpdateWhereColumns(new String[]{
				"phase_code", "is_bonded", "prod_code", "tp_code", "bom_ver", "pl_code", "pl_name",
				"cust_code", "cal_res_type", "std_cy", "p_qty", "person_num", "init_pbdate", "init_pedate", "include_pos",
				"wplan_code", "pspl_fst_pqty", "pspl_fst_rate", "pspl_fst_times"
		});
		// Each rule requires the column to refer to a row in the named table. The flag values are
		// combined with CoreUtils.bitOr and interpreted by the rule class.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
		this.addVerificationRule(new UpdateRelationVerificationRule("wplan_code", "bs_wplan", CoreUtils.bitOr(new Object[]{Long.valueOf(6153L)})));
		this.addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(new Object[]{Long.valueOf(521L)})));
		// p_qty gets a number rule with its own flags and no explicit range, unlike the quantity
		// rules on bs_mn_mtrl.
		this.addVerificationRule(new UpdateNumberVerificationRule("p_qty", 512L));
		// 处理附件字段
		this.add(new ImsAttsDataModel());

		//bs_mn_store
		SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
		// mn_code is returned as mo_code so the row carries the same key name as the parent order.
		// The where clause binds :org_code and :mo_code from that order.
		bsMnStoreModel.setBaseSelectSql("select bs_mn_store.global_id,bs_mn_store.mn_code as mo_code, bs_mn_store.org_code,bs_mn_store.store_code,\n" +
				"bs_mn_store.created_by , \n" +
				"bs_mn_store.created_date , \n" +
				"bs_mn_store.updated_by , \n" +
				"bs_mn_store.updated_date , \n" +
				"bs_store.store_name, \n" +
				"ims_org.org_name,  \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_mn_store.remark \n" +
				"from bs_mn_store \n" +
				"left join ims_org on bs_mn_store.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mn_store.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mn_store.updated_by=vi_updated_name.user_code\n" +
				"left join bs_store on bs_store.org_code = bs_mn_store.org_code and bs_store.store_code = bs_mn_store.store_code \n" +
				"where bs_mn_store.org_code=:org_code and bs_mn_store.mn_code=:mo_code\n");
		// store_name is copied from bs_store into the row, matching the column the select joins
		// in.
		bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(new Object[]{Long.valueOf(66057L)}), new String[]{"store_name"}));
		this.add(bsMnStoreModel);
		/*bs_mn_mtrl*/
		SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
		bsMnMtrlModel.setBaseSelectSql("select bs_mn_mtrl.* ,\n" +
				"bs_mtrl.mtrl_name, \n" +
				"bs_mtrl.mtrl_desc, \n" +
				"bs_mtrl.mtrl_spcl, \n" +
				"bs_mtrl.mtrl_lev, \n" +
				"bs_mtrl.munit, \n" +
				"bs_mtrl.is_use_sku, \n" +
				"bs_mtrl.is_bomver_ctrl, \n" +
				"bs_mtrl.mg_type, \n" +
				"ims_org.org_name,  \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_mtrl.is_led \n" +
				"from bs_mn_mtrl \n" +
				"left join ims_org on bs_mn_mtrl.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mn_mtrl.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mn_mtrl.updated_by=vi_updated_name.user_code\n" +
				"left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
				"where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :mo_code\n");
		// seq is assigned by the model starting at 1. bs_mn_opts rows find their material line
		// through this seq, so changing how it is numbered changes what that join returns.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);
		bsMnMtrlModel.setDefaultValueProvider(values -> {
			values.setString("not_merge", "n");
			values.setInt("mn_src_type", 2);
			values.setInt("mtrl_lev", 3);
			// A new material line gets fl_day 1; the fl_day number rule is registered further
			// down.
			values.setNumeric("fl_day", BigDecimal.ONE);
		});
		// The listed columns are the ones the select above pulls from bs_mtrl, so a lookup fills
		// the same fields a reload would show.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)}), new String[]{"mtrl_name", "mtrl_desc", "is_led", "is_use_sku", "mtrl_spcl", "mtrl_lev", "mg_type", "is_bomver_ctrl"}/* 同时将返回值带给表字段*/));
		// nn_qty and tn_qty must lie between 0 and DbConstants.QTY_MAX_VALUE, both inclusive of
		// the rule's own bounds.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("nn_qty", 2048L, BigDecimal.valueOf(0), DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty", 2048L, BigDecimal.valueOf(0), DbConstants.QTY_MAX_VALUE));
		this.add(bsMnMtrlModel);
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day", 36864L));
		/*bs_mn_opts*/
		SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
		// Options join back to bs_mn_mtrl on org, material, mn_code and seq to pick up is_main and
		// main_code. An option whose seq matches no material line gets null for both.
		bsMnOptsModel.setBaseSelectSql("select bs_mn_opts.* ,\n" +
				"bs_mn_mtrl.is_main, \n" +
				"bs_mn_mtrl.main_code, \n" +
				"bs_mtrl.mtrl_desc, \n" +
				"bs_mtrl.mtrl_name, \n" +
				"bs_sup.sup_name, \n" +
				"bs_mtrl.is_use_sku, \n" +
				"bs_mtrl.is_bomver_ctrl, \n" +
				"bs_mtrl.mg_type, \n" +
				"bs_mtrl.mtrl_lev, \n" +
				"bs_mtrl_sku_hd.sku_name, \n" +
				"ims_org.org_name,  \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_mtrl.is_led \n" +
				"from bs_mn_opts \n" +
				"left join ims_org on bs_mn_opts.org_code = ims_org.org_code\n" +
				"left join bs_sup on  bs_sup.sup_code = bs_mn_opts.sup_code \n" +
				"left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code\n" +
				"left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n" +
				"left join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n" +
				"and bs_mn_opts.mtrl_code = bs_mn_mtrl.mtrl_code \n" +
				"and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code \n" +
				" and bs_mn_mtrl.seq = bs_mn_opts.seq \n" +
				" left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mn_opts.org_code \n" +
				"and bs_mtrl_sku_hd.mtrl_code = bs_mn_opts.mtrl_code \n" +
				"and bs_mtrl_sku_hd.sku_code = bs_mn_opts.sku_code \n" +
				"where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:mo_code\n"
		);
		// seq stays the link from an option to its material line, so options number their own rows
		// in sub_seq, starting at 1.
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");

		bsMnOptsModel.setAutoIncBaseNum(1);
		this.add(bsMnOptsModel);
		/*bs_mo_rma*/
		SubDataModel bsMoRmaModel = new SubDataModel("bs_mo_rma");
		bsMoRmaModel.setBaseSelectSql("select bs_mo_rma.*, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"ims_org.org_name \n" +
				"from bs_mo_rma \n" +
				"left join ims_org on bs_mo_rma.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_rma.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_rma.updated_by=vi_updated_name.user_code\n" +
				"where bs_mo_rma.org_code=:org_code and bs_mo_rma.mo_code = :mo_code \n" +
				"");
		this.add(bsMoRmaModel);
		/*bs_mo_mn_mtool*/
		SubDataModel bsMoMnMtool = new SubDataModel("bs_mo_mn_mtool");
		// bs_mtool_md is joined twice: once for mmd_code, and once as a for main_mmd_code, which
		// yields main_mmd_name.
		bsMoMnMtool.setBaseSelectSql("select bs_mo_mn_mtool.*, \n" +
				"ims_org.org_name, \n" +
				"bs_wp.wp_name, \n" +
				"bs_mtool_md.mmd_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"a.mmd_name as main_mmd_name\n" +
				"from bs_mo_mn_mtool \n" +
				"left join ims_org on bs_mo_mn_mtool.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_mn_mtool.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_mn_mtool.updated_by=vi_updated_name.user_code\n" +
				"left join bs_wp on bs_wp.org_code = bs_mo_mn_mtool.org_code and bs_wp.wp_code = bs_mo_mn_mtool.wp_code \n" +
				"left join bs_mtool_md on bs_mtool_md.org_code = bs_mo_mn_mtool.org_code and bs_mtool_md.mmd_code = bs_mo_mn_mtool.mmd_code \n" +
				"left join bs_mtool_md a on a.org_code = bs_mo_mn_mtool.org_code and a.mmd_code = bs_mo_mn_mtool.main_mmd_code \n" +
				"where bs_mo_mn_mtool.org_code=:org_code and bs_mo_mn_mtool.mo_code = :mo_code\n" +
				"");
		bsMoMnMtool.setAutoIncColumnCode("seq");
		bsMoMnMtool.setAutoIncBaseNum(1);
		// A new tool line defaults to being the main tool model, with zero dosage.
		bsMoMnMtool.setDefaultValueProvider(values -> {
			values.setString("is_main_mmd", "y");
			values.setNumeric("dosage", BigDecimal.ZERO);
		});
		this.add(bsMoMnMtool);
		/*bs_mo_mn_post*/
		SubDataModel bsMoMnPost = new SubDataModel("bs_mo_mn_post");
		bsMoMnPost.setBaseSelectSql("select bs_mo_mn_post.*, \n" +
				"ims_org.org_name, \n" +
				"bs_wp.wp_name, \n" +
				"bs_post.ps_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_gop.gop_name\n" +
				"from bs_mo_mn_post \n" +
				"left join ims_org on bs_mo_mn_post.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_mn_post.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_mn_post.updated_by=vi_updated_name.user_code\n" +
				"left join bs_wp on bs_wp.org_code = bs_mo_mn_post.org_code and bs_wp.wp_code = bs_mo_mn_post.wp_code \n" +
				"left join bs_post on bs_post.org_code = bs_mo_mn_post.org_code and bs_post.ps_code = bs_mo_mn_post.ps_code \n" +
				"left join bs_gop on bs_gop.org_code = bs_mo_mn_post.org_code and bs_gop.gop_code = bs_mo_mn_post.gop_code \n" +
				"where bs_mo_mn_post.org_code = :org_code and bs_mo_mn_post.mo_code = :mo_code");
		bsMoMnPost.setAutoIncColumnCode("seq");
		bsMoMnPost.setAutoIncBaseNum(1);
		bsMoMnPost.setDefaultValueProvider(values ->
				values.setInt("std_pnum", 0)
		);
		this.add(bsMoMnPost);
		/*bs_mo_mtrlloc*/
		SubDataModel bsMoMtrlloc = new SubDataModel("bs_mo_mtrlloc");
		// dev_name is '-' both when the device code is '-' and when no bs_dev row matches, because
		// a null bs_dev.dev_code fails the comparison and falls to the else branch.
		bsMoMtrlloc.setBaseSelectSql("select bs_mo_mtrlloc.*,ims_org.org_name,bs_wp.wp_name,bs_pl.pl_name, \n" +
				"case when bs_dev.dev_code != N'-' then bs_dev.dev_name else N'-' end as dev_name, \n" +
				"bs_mtrl.mtrl_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_mtrl_sku_hd.sku_name \n" +
				"from bs_mo_mtrlloc \n" +
				"left join ims_org on bs_mo_mtrlloc.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_mtrlloc.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_mtrlloc.updated_by=vi_updated_name.user_code\n" +
				"left join bs_wp on bs_wp.org_code = bs_mo_mtrlloc.org_code and bs_wp.wp_code = bs_mo_mtrlloc.wp_code \n" +
				"left join bs_pl on bs_pl.org_code = bs_mo_mtrlloc.org_code and bs_pl.pl_code = bs_mo_mtrlloc.pl_code \n" +
				"left join bs_dev on bs_dev.org_code = bs_mo_mtrlloc.org_code and bs_dev.dev_code = bs_mo_mtrlloc.dev_code \n" +
				"left join bs_mtrl on bs_mtrl.org_code = bs_mo_mtrlloc.org_code and bs_mtrl.mtrl_code = bs_mo_mtrlloc.mtrl_code \n" +
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mtrl_sku_hd.sku_code = bs_mo_mtrlloc.sku_code \n" +
				"where bs_mo_mtrlloc.org_code = :org_code and bs_mo_mtrlloc.mo_code = :mo_code");
		bsMoMtrlloc.setAutoIncColumnCode("seq");
		bsMoMtrlloc.setAutoIncBaseNum(1);
		bsMoMtrlloc.setDefaultValueProvider(values ->
				values.setInt("std_pnum", 0)
		);
		this.add(bsMoMtrlloc);
		/*bs_mo_sched_wp*/
		SubDataModel bsMoSchedWp = new SubDataModel("bs_mo_sched_wp");
		// wp_code and wp_name are reached only through bs_mo_tpwp by mo_tpwp_id. A row whose
		// mo_tpwp_id matches nothing shows both as null.
		bsMoSchedWp.setBaseSelectSql("select bs_mo_sched_wp.*, \n" +
				"ims_org.org_name, \n" +
				"bs_wp.wp_name, \n" +
				"bs_wu.wu_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_mo_tpwp.wp_code \n" +
				"from bs_mo_sched_wp \n" +
				"left join ims_org on bs_mo_sched_wp.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_sched_wp.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_sched_wp.updated_by=vi_updated_name.user_code\n" +
				"left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = bs_mo_sched_wp.mo_tpwp_id \n" +
				"left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code \n" +
				"left join bs_wu on bs_wu.org_code = bs_mo_sched_wp.org_code and bs_wu.wu_code = bs_mo_sched_wp.wu_code \n" +
				"where bs_mo_sched_wp.org_code = :org_code and bs_mo_sched_wp.mo_code = :mo_code"
		);
		bsMoSchedWp.setAutoIncColumnCode("seq");
		bsMoSchedWp.setAutoIncBaseNum(1);
		bsMoSchedWp.setDefaultValueProvider(values -> {
			values.setNumeric("std_pnum", BigDecimal.ZERO);
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setString("is_cancel", "n");
		});
		this.add(bsMoSchedWp);
		//bs_mo_prog
		SubDataModel bsMoProg = new SubDataModel("bs_mo_prog");
		// ims_user is joined twice, once for tb_user and once as a for tf_user, so each name gets
		// its own alias.
		bsMoProg.setBaseSelectSql("select bs_mo_prog.*,ims_org.org_name,bs_pl.pl_name,ims_user.user_name tb_user_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"a.user_name tf_user_name \n" +
				"from bs_mo_prog \n" +
				"left join ims_org on bs_mo_prog.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_prog.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_prog.updated_by=vi_updated_name.user_code\n" +
				"left join bs_pl on bs_pl.org_code = bs_mo_prog.org_code and bs_pl.pl_code = bs_mo_prog.pl_code \n" +
				"left join ims_user on ims_user.user_code = bs_mo_prog.tb_user \n" +
				"left join ims_user a on a.user_code = bs_mo_prog.tf_user \n" +
				"where bs_mo_prog.org_code = :org_code and bs_mo_prog.mo_code = :mo_code"
		);
		bsMoProg.setAutoIncColumnCode("seq");
		bsMoProg.setAutoIncBaseNum(1);
		// The old_* counters start at zero alongside the current ones, so a new progress row has
		// no earlier counts to compare against.
		bsMoProg.setDefaultValueProvider(values -> {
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
		// The case tests the row's own wu_code, not bs_wu. A wu_code of '-' or null gives '-'. Any
		// other code gives the bs_wu name, which is null when no bs_wu row matches. wp_code and
		// wp_name are reached only through bs_mo_tpwp by mo_tpwp_id.
		bsMoProgWp.setBaseSelectSql("select bs_mo_prog_wp.*, \n" +
				"ims_org.org_name,bs_wp.wp_name, case when bs_mo_prog_wp.wu_code != N'-' then bs_wu.wu_name else N'-' end as wu_name,bs_mo_tpwp.wp_code, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"ims_user.user_name tb_user_name,a.user_name tf_user_name \n" +
				"from bs_mo_prog_wp \n" +
				"left join ims_org on bs_mo_prog_wp.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_prog_wp.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_prog_wp.updated_by=vi_updated_name.user_code\n" +
				"left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = bs_mo_prog_wp.mo_tpwp_id \n" +
				"left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" +
				"left join bs_wu on bs_wu.org_code = bs_mo_prog_wp.org_code and bs_wu.wu_code = bs_mo_prog_wp.wu_code \n" +
				"left join ims_user on ims_user.user_code = bs_mo_prog_wp.tb_user \n" +
				"left join ims_user a on a.user_code = bs_mo_prog_wp.tf_user \n" +
				"where bs_mo_prog_wp.org_code = :org_code and bs_mo_prog_wp.mo_code = :mo_code"
		);
		bsMoProgWp.setAutoIncColumnCode("seq");
		bsMoProgWp.setAutoIncBaseNum(1);
		bsMoProgWp.setDefaultValueProvider(values -> {
			values.setInt("wp_ld_stat", 0);
			values.setInt("wp_mtld_stat", 0);
			values.setInt("wp_pstld_stat", 0);
			// A new process progress row starts with wp_stat 1, is_cancel 'n' and every quantity
			// at zero.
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
		/*bs_mo_tpwp*/
		SubDataModel bsMoTpwp = new SubDataModel("bs_mo_tpwp");
		// bs_tp is matched on rework_tp_code, not tp_code, so its name is exposed as
		// bs_rework_tp_name. The label type name likewise comes from new_lbtype_code.
		bsMoTpwp.setBaseSelectSql("select bs_mo_tpwp.*, \n" +
				"ims_org.org_name,bs_wp.wp_name, \n" +
				"bs_tp.tp_name bs_rework_tp_name,\n" +
				"bs_lbtype.lbtype_name new_lbtype_name, \n" +
				"bs_lbrule.lbrule_name, \n" +
				"bs_olbrule.olbrule_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_label_temp.label_temp_name \n" +
				"from bs_mo_tpwp \n" +
				"left join ims_org on bs_mo_tpwp.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mo_tpwp.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_tpwp.updated_by=vi_updated_name.user_code\n" +
				"left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" +
				"left join bs_tp on bs_tp.org_code = bs_mo_tpwp.org_code and bs_tp.tp_code = bs_mo_tpwp.rework_tp_code \n" +
				"left join bs_lbtype on bs_lbtype.org_code = bs_mo_tpwp.org_code and bs_lbtype.lbtype_code = bs_mo_tpwp.new_lbtype_code \n" +
				"left join bs_lbrule on bs_lbrule.org_code = bs_mo_tpwp.org_code and bs_lbrule.lbrule_code = bs_mo_tpwp.lbrule_code \n" +
				"left join bs_olbrule on bs_olbrule.org_code = bs_mo_tpwp.org_code and bs_olbrule.olbrule_code = bs_mo_tpwp.olbrule_code \n" +
				"left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo_tpwp.label_temp_code \n" +
				"where bs_mo_tpwp.org_code = :org_code and bs_mo_tpwp.mo_code = :mo_code"
		);
		bsMoTpwp.setAutoIncColumnCode("tp_seq");
		bsMoTpwp.setAutoIncBaseNum(1);
		bsMoTpwp.setDefaultValueProvider(values -> {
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
			values.setInt("rnd_wp_nu", 0);
			values.setInt("rnd_wp_de", 0);
			values.setInt("rnd_ctl_type", 0);
			values.setString("is_auto_rp", "n");
			values.setInt("bat_qc_rnd_type", 1);
			values.setInt("par_wp_grp_type", 0);
			// This is the same lbcre_type default as the order header.
			values.setInt("lbcre_type", 10);
			values.setNumeric("lb_stdqty", BigDecimal.ZERO);
			values.setString("is_pspl_fst", "n");
		});
		this.add(bsMoTpwp);
		/*bs_mo_tpwp_attr*/
		SubDataModel bsMoTpWpAttr = new SubDataModel("bs_mo_tpwp_attr");
		// tp_seq is not a column of bs_mo_tpwp_attr. It comes from the bs_mo_tpwp row matched by
		// mo_tpwp_id and org_code, and is null when no such row exists.
		bsMoTpWpAttr.setBaseSelectSql("select bs_mo_tpwp_attr.*, \n" +
				"bs_wp.wp_name, \n" +
				"bs_mo_tpwp.tp_seq, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_wp_mas.wp_kind \n" +
				"from bs_mo_tpwp_attr \n" +
				"left join ims_org on bs_mo_tpwp_attr.org_code = ims_org.org_code \n" +
				"left join vi_created_name on bs_mo_tpwp_attr.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo_tpwp_attr.updated_by=vi_updated_name.user_code\n" +
				"left join bs_wp on bs_wp.org_code = bs_mo_tpwp_attr.org_code and bs_wp.wp_code = bs_mo_tpwp_attr.wp_code \n" +
				"left join bs_wp_mas on bs_wp.org_code = bs_wp_mas.org_code and bs_wp.wp_code = bs_wp_mas.wp_code \n" +
				"left join bs_mo_tpwp on bs_mo_tpwp_attr.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id and bs_mo_tpwp_attr.org_code = bs_mo_tpwp.org_code \n" +
				"where bs_mo_tpwp_attr.org_code = :org_code and bs_mo_tpwp_attr.mo_code = :mo_code");
		// An attribute is optional unless tp_attr_required is set otherwise.
		bsMoTpWpAttr.setDefaultValueProvider(values -> {
			values.setString("tp_attr_required", "n");


		});
		// The sort relies on tp_seq from the join above, then on tp_attr_code among rows with the
		// same tp_seq.
		bsMoTpWpAttr.setOrderBy("tp_seq asc, tp_attr_code asc");
		this.add(bsMoTpWpAttr);
	}

}
