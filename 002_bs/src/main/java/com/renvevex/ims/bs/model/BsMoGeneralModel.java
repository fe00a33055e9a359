/*
 * Defines the data model for manufacturing orders: one master row in bs_mo, read through a select
 * that overlays scheduling, analysis, lock and name columns, plus sub-models for stores,
 * components, component options, RMA codes, tools, posts, material locations, schedule and
 * progress rows, route steps and step attributes, each loaded by :org_code and :mo_code. The
 * framework calls beforeUpdateRow and afterUpdateRow around every saved row. On insert they assign
 * the order code, adjust dates, check first-article settings and then generate the dependent
 * component, schedule, progress, tool, post, location and route rows through BsService. On update
 * they rebuild those rows when the line, headcount or route changes. afterImport checks rows
 * imported into the component, store and RMA grids, afterSelect fills the first-article figures,
 * and request endpoints cover cancel, batch delete, split, stock lock and unlock, order groups and
 * a getMoGeneralData dispatcher keyed by check_type.
 */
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import com.renvevex.ims.fa.core.dao.SelectParams;
import java.util.ArrayList;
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
import java.util.Collection;

@DataModel( value="bs/bsMoGeneral", supportAtt=true )
public class BsMoGeneralModel extends MasterDataModel {
	/**
	 * Service that most of this class delegates to: numbering rules, route refresh, standard-cycle
	 * lookups, component and option generation, document logs and the import verifications.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Reads phase-level parameters; afterImport reads wmsp0002 to decide whether bonded
	 * verification 12 runs on imported components.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	/**
	 * Reads organization-level parameters; afterImport takes the fl_day defaults bsp032, bsp033
	 * and bsp034 and the switch bsp035 from it.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Formats the lock time shown in the message when a stock lock is refused because the order is
	 * already locked.
	 */
	@Autowired
	private FormatHelper formatHelper;
	/**
	 * Supplies base SELECT fragments for components, options, plans and route tables, to which
	 * this class appends its own WHERE clauses, and refreshes order queues after a split.
	 */
	@Autowired
	private BsMoService bsMoService;

	/**
	 * Used after a split to recompute the source order's mtrl_mp_stat.
	 */
	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;

	/**
	 * Customization hook called while inserting an order; it can hand back a replacement order
	 * code in new_mo_code.
	 */
	@Autowired
	BsServiceIntercept bsServiceIntercept;
	private DataRow result;

	/**
	 * Same text that saveMoGrp compares mo_grp against to decide that a new group code is drawn.
	 */
	private static final String ADD_GROUP = "add_group";
	public static final int ERROR_MESSAGE_COUNT = 3;

	/**
	 * Builds the whole model definition once: master SQL, defaults, update-where columns and
	 * verification rules, then one SubDataModel per child table with its own SQL, auto-increment
	 * column and defaults. Every child query binds :org_code and :mo_code, so a parent row
	 * supplies both keys before its children can load; tables keyed by mn_code alias it or compare
	 * it to :mo_code for the same reason.
	 */
	public BsMoGeneralModel() {
		this.setModelCode("bs_mo");
		// The inner query keeps only orders whose phase has phase_type 1 and overlays the
		// schedule: pbdate and pedate come from bs_mo_sched when that row has them, otherwise from
		// init_pbdate and init_pedate, and pl_code, person_num and std_cy are taken from the
		// schedule row. The outer joins therefore look up the line name from the scheduled line.
		// The three pspl_fst columns are selected as constant zero and replaced per row in
		// afterSelect from bs_mo_fst.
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
		// Values supplied for a new master row. Flags use the text 'y' or 'n' and statuses are
		// small integers. On insert beforeUpdateRow overwrites is_prochk with 'y' and recomputes
		// is_complex_mo from the plan, so the values given here for those two do not survive an
		// insert.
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

		// Columns registered with setUpdateWhereColumns for master updates; they include the
		// scheduling and first-article fields that afterUpdateRow reacts to.
		this.setUpdateWhereColumns(new String[]{
				"phase_code", "is_bonded", "prod_code", "tp_code", "bom_ver", "pl_code", "pl_name",
				"cust_code", "cal_res_type", "std_cy", "p_qty", "person_num", "init_pbdate", "init_pedate", "include_pos",
				"wplan_code", "pspl_fst_pqty", "pspl_fst_rate", "pspl_fst_times"
		});
		// Relation rules tie org_code, wplan_code and phase_code to their master tables; the long
		// arguments are option flags combined with CoreUtils.bitOr and passed through unchanged to
		// the rule classes.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
		this.addVerificationRule(new UpdateRelationVerificationRule("wplan_code", "bs_wplan", CoreUtils.bitOr(new Object[]{Long.valueOf(6153L)})));
		this.addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(new Object[]{Long.valueOf(521L)})));
		// Number rule on the order quantity; its flag argument is interpreted by
		// UpdateNumberVerificationRule.
		this.addVerificationRule(new UpdateNumberVerificationRule("p_qty", 512L));
		// 处理附件字段
		this.add(new ImsAttsDataModel());

		//bs_mn_store
		SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
		// Store rows are stored with mn_code, which the select renames to mo_code so the parent
		// binding :mo_code matches; on save beforeUpdateRow copies the parent's code back into
		// mn_code or old_mn_code.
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
		// Besides checking store_code against bs_store, the rule lists store_name as a column to
		// carry back, so the grid shows the name after a code is entered.
		bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(new Object[]{Long.valueOf(66057L)}), new String[]{"store_name"}));
		this.add(bsMnStoreModel);
		/*bs_mn_mtrl*/
		SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
		// Component rows are keyed by mn_code; material attributes such as level, unit, SKU use
		// and BOM-version control are joined from bs_mtrl for display and for the import checks.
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
		// seq is the auto-increment column for components, starting at 1; bs_mn_opts rows refer
		// back to a component through the same seq.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);
		// New components default to not_merge 'n', mn_src_type 2, material level 3 and fl_day 1;
		// isComplexMo uses the same source type 2 for generated child components.
		bsMnMtrlModel.setDefaultValueProvider(values -> {
			values.setString("not_merge", "n");
			values.setInt("mn_src_type", 2);
			values.setInt("mtrl_lev", 3);
			values.setNumeric("fl_day", BigDecimal.ONE);
		});
		// The relation rule returns eight bs_mtrl columns into the row, which later checks and the
		// options join read.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)}), new String[]{"mtrl_name", "mtrl_desc", "is_led", "is_use_sku", "mtrl_spcl", "mtrl_lev", "mg_type", "is_bomver_ctrl"}/* 同时将返回值带给表字段*/));
		// Both component quantities are bounded to the range 0 to DbConstants.QTY_MAX_VALUE.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("nn_qty", 2048L, BigDecimal.valueOf(0), DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty", 2048L, BigDecimal.valueOf(0), DbConstants.QTY_MAX_VALUE));
		this.add(bsMnMtrlModel);
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day", 36864L));
		/*bs_mn_opts*/
		SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
		// Option rows join back to the component with the same mn_code, mtrl_code and seq to show
		// is_main and main_code, and to the SKU header for sku_name.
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
		// Options number their rows with sub_seq, because seq already links each option to its
		// component.
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");

		bsMnOptsModel.setAutoIncBaseNum(1);
		this.add(bsMnOptsModel);
		/*bs_mo_rma*/
		SubDataModel bsMoRmaModel = new SubDataModel("bs_mo_rma");
		// RMA rows for the order; afterImport requires each rma_code to exist as a lot attribute
		// of stock of the order's product.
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
		// bs_mtool_md is joined twice: once for the row's own mmd_code and once, aliased a, for
		// main_mmd_code, which yields main_mmd_name.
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
		// Tool rows default to is_main_mmd 'y' and dosage 0.
		bsMoMnMtool.setDefaultValueProvider(values -> {
			values.setString("is_main_mmd", "y");
			values.setNumeric("dosage", BigDecimal.ZERO);
		});
		this.add(bsMoMnMtool);
		/*bs_mo_mn_post*/
		SubDataModel bsMoMnPost = new SubDataModel("bs_mo_mn_post");
		// Post rows per route step; the joins resolve step, post and group names.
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
		// dev_name is shown as '-' whenever dev_code is '-', so rows without a device display a
		// dash instead of a looked-up name.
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
		// Step schedule rows do not store wp_code; it comes through mo_tpwp_id from bs_mo_tpwp,
		// which also drives the step-name join.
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
		// New schedule steps start with zero headcount and cycle and is_cancel 'n'.
		bsMoSchedWp.setDefaultValueProvider(values -> {
			values.setNumeric("std_pnum", BigDecimal.ZERO);
			values.setNumeric("std_cy", BigDecimal.ZERO);
			values.setString("is_cancel", "n");
		});
		this.add(bsMoSchedWp);
		//bs_mo_prog
		SubDataModel bsMoProg = new SubDataModel("bs_mo_prog");
		// ims_user is joined twice so both tb_user and tf_user resolve to names.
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
		// All progress counters default to zero, including the old_ copies of the quantity
		// counters.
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
		// Step progress rows get wp_code through mo_tpwp_id like the schedule rows; wu_name shows
		// '-' when wu_code is '-'.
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
		// Defaults match the values afterUpdateRow writes itself when it creates step progress
		// rows: load statuses 0, wp_stat 1 and every quantity zero.
		bsMoProgWp.setDefaultValueProvider(values -> {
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
		/*bs_mo_tpwp*/
		SubDataModel bsMoTpwp = new SubDataModel("bs_mo_tpwp");
		// rework_tp_code resolves to bs_rework_tp_name and new_lbtype_code to new_lbtype_name,
		// which keeps them apart from the master row's tp_name and init_lbtype_name.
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
		// Route steps are numbered by tp_seq; bs_mo_tpwp_attr reads it back through mo_tpwp_id for
		// ordering.
		bsMoTpwp.setAutoIncColumnCode("tp_seq");
		bsMoTpwp.setAutoIncBaseNum(1);
		// Route step flags default to 'n' except is_clct_wp and is_ngdeal_wp, which default to
		// 'y'; afterUpdateRow reads both flags when it builds schedule and progress rows.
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
			values.setInt("lbcre_type", 10);
			values.setNumeric("lb_stdqty", BigDecimal.ZERO);
			values.setString("is_pspl_fst", "n");
		});
		this.add(bsMoTpwp);
		/*bs_mo_tpwp_attr*/
		SubDataModel bsMoTpWpAttr = new SubDataModel("bs_mo_tpwp_attr");
		// Step attributes carry tp_seq through the join on mo_tpwp_id so they can be listed in
		// route order.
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
		bsMoTpWpAttr.setDefaultValueProvider(values -> {
			values.setString("tp_attr_required", "n");


		});
		// Attributes are listed by route step, then by attribute code.
		bsMoTpWpAttr.setOrderBy("tp_seq asc, tp_attr_code asc");
		this.add(bsMoTpWpAttr);
	}


    /**
     * Runs before every row the framework saves, master and child alike, so each block first tests
     * event.getModel(). For a new master row it assigns mo_code, sets is_prochk and is_complex_mo,
     * adjusts dates and checks first-article figures; checkBomVer runs for every event but acts
     * only on the master; child store, component and option rows receive the parent's order code.
     * On master update only the first-article figures are rechecked.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Code assignment comes first because child rows read mo_code from the parent row below
        // and afterUpdateRow builds every dependent table from it.
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // Without a plan code the number comes from the BS_MO_CODE numbering rule; with a plan
            // code the mo_code already on the row is kept unless the intercept below replaces it.
            if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")) {
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "BS_MO_CODE");
                event.getCurrentRow().setString("mo_code", bsService.createCode(params));
            }

            // The custom interface gets org, phase, order code and plan code, with awplan_code set
            // to null when there is no plan, and may write new_mo_code into outParams;
            // checkCustomInterfaceCall wraps the call.
            DataRow inParams = DataRowImpl.create();
            inParams.setString("aorg_code", event.getCurrentRow().getString("org_code"));
            inParams.setString("aphase_code", event.getCurrentRow().getString("phase_code"));
            inParams.setString("amo_code", event.getCurrentRow().getString("mo_code"));
            if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                inParams.setString("awplan_code", event.getCurrentRow().getString("wplan_code"));
            } else {
                inParams.setNull("awplan_code");
            }
            DataRow outParams = DataRowImpl.create();
            this.checkHelper.checkCustomInterfaceCall(() -> this.bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));

            // A missing or empty new_mo_code leaves the generated or supplied code as it is.
            if (outParams.existsAndNotEmpty("new_mo_code")) {
                // 自定义接口返回的工单号优先
                event.getCurrentRow().setString("mo_code", outParams.getString("new_mo_code"));
            }
        }

        // Every inserted order is saved with is_prochk 'y'. An order built from a plan whose
        // is_vm_wplan is 'y' becomes a complex order, and afterUpdateRow then splits it into child
        // orders through isComplexMo; without a plan the flag is always 'n'.
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            event.getCurrentRow().setString("is_prochk", "y");
            if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                DataRow wplanParams = DataRowImpl.create();
                wplanParams.setString("model_code", "bs_wplan");
                wplanParams.setLong("check_type", 1L);
                wplanParams.setString("org_code", event.getCurrentRow().getString("org_code"));
                wplanParams.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                DataRow dsWplanDt = this.checkHelper.checkData(wplanParams);
                if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
                    event.getCurrentRow().setString("is_complex_mo", "y");
                } else {
                    event.getCurrentRow().setString("is_complex_mo", "n");
                }
            } else {
                event.getCurrentRow().setString("is_complex_mo", "n");
            }
        }

        // BOM-version rules are enforced before the child branches below; checkBomVer itself
        // ignores events that are not for the master.
        this.checkBomVer(event);
        // Store rows keep the order code in mn_code. getStringOrOld reads the parent's mo_code, so
        // the code resolves even when the parent row carries it only as an old_ value; insert
        // writes it to mn_code, update and delete to old_mn_code, the old_ key that locates the
        // stored row.
        if (event.getModel() == this.getModel("bs_mn_store")) {
            DataRow dataRow = event.getParentRow();

            if ("insert".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("mn_code", moCode);
            }
            if ("update".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("old_mn_code", moCode);
            }
            if ("delete".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("old_mn_code", moCode);
            }
        }

        // Component rows follow the same pattern as stores. Changing fl_day on an existing
        // component additionally passes org and order code to checkMoForChangeFlDay before the
        // save goes on.
        if (event.getModel() == this.getModel("bs_mn_mtrl")) {
            DataRow dataRow = event.getParentRow();

            if ("insert".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("mn_code", moCode);
            }
            if ("update".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
                event.getCurrentRow().setString("old_mn_code", moCode);
                if (event.getCurrentRow().existsAndNotEmpty("fl_day")) {
                    DataRow checkParam = DataRowImpl.create();
                    checkParam.setString("org_code", orgCode);
                    checkParam.setString("mo_code", moCode);
                    this.bsService.checkMoForChangeFlDay(checkParam);
                }
            }
            if ("delete".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("old_mn_code", moCode);
            }
        }

        // Option rows get the parent code in mn_code itself for all three update types, whereas
        // the store and component branches put it into old_mn_code for update and delete.
        if (event.getModel() == this.getModel("bs_mn_opts")) {
            boolean jude = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType());
            DataRow dataRow = event.getParentRow();
            if (jude) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("mn_code", moCode);
            }
        }

        // Date handling on insert. With cal_res_type 1 and a start at or before server time, the
        // start becomes server time plus 3 minutes and the end is recomputed by getPeDateForMo
        // from quantity and cycle; example, p_qty 600 and std_cy 120 give pdt_times 600 / 120 × 60
        // = 300 minutes for the service. A start still in the future is kept as entered.
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            if (1 == event.getCurrentRow().getInt("cal_res_type")) {
                if (DateTimeUtils.lessEqual(event.getCurrentRow().getDate("init_pbdate"), this.masterDaoHelper.getServerDateTime())) {
                    Params getPeDateParam = new Params();
                    getPeDateParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                    getPeDateParam.setString("pt_code", event.getCurrentRow().getString("pt_code"));
                    if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
                        getPeDateParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    }
                    getPeDateParam.setDate("init_pbdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));
                    getPeDateParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                    getPeDateParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));

                    DataRow result = this.getPeDateForMo(getPeDateParam);

                    // reset pbDate
                    event.getCurrentRow().setDate("init_pedate", result.getDate("init_pedate"));
                    event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));
                }
            } else {
                // For any other cal_res_type a given start is replaced by server time plus 3
                // minutes whatever its value, then checkDateDataRow compares it with server time
                // using its own flag set; a row with no start is left alone.
                if (event.getCurrentRow().existsAndNotNull("init_pbdate")) {
                    event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));
                    this.checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pbdate", 16389L, this.masterDaoHelper.getServerDateTime());
                }
            }

            // initPeDate
            if (event.getCurrentRow().existsAndNotNull("init_pedate")) {
                // The end is compared with the start after the start has been adjusted above, so
                // the order of these two steps matters.
                this.checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pedate", 4101L, event.getCurrentRow().getDate("init_pbdate"));
            }

            // The phase master decides two things: phase_type 2 makes p_qty pass a number check,
            // and any other type forces first_bom_side to 0.
            String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
            String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code");

            DataRow phasParams = DataRowImpl.create();
            phasParams.setString("model_code", "bs_phase");
            phasParams.setLong("check_type", 1L);
            phasParams.setString("org_code", orgCode);
            phasParams.setString("phase_code", phaseCode);
            DataRow phaseRow = this.checkHelper.checkData(phasParams);

            int phaseType = phaseRow.getInt("phase_type");
            if (2 == phaseType) {
                this.checkHelper.checkNumberDataRow(event.getCurrentRow(), "p_qty", 33280L);
            }

            if (2 != phaseType) {
                // 工序类型不为2时，先板面置为0
                event.getCurrentRow().setInt("first_bom_side", 0);
            }

            // First-article types 1 and 2 need at least one positive figure among quantity, rate
            // and times. Example: pqty 0, rate 0, times 2 passes; all three at 0 or below aborts
            // with bs.msg.3036, which names the type's display value from columnMapHelper.
            if (1 == event.getCurrentRow().getInt("pspl_fst_type") || 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
                boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_pqty"), BigDecimal.ZERO);
                boolean leZeroForPsplFstRate = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_rate"), BigDecimal.ZERO);
                boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_times"), BigDecimal.ZERO);
                if ((leZeroForPsplFstPqty && leZeroForPsplFstRate) && leZeroForPsplFstTimes) {
                    String psplFstTypeName = this.columnMapHelper.getColumnValueName("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3036", new Object[]{psplFstTypeName}));
                }
            }
        }

        // On update, when pspl_fst_type is part of the change it is checked with the
        // current-or-old figures.
        if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                if (1 == event.getCurrentRow().getInt("pspl_fst_type") || 2 == event.getCurrentRow().getInt("pspl_fst_type")) {

                    boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_pqty"), BigDecimal.ZERO);
                    boolean leZeroForPsplFstRate = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_rate"), BigDecimal.ZERO);
                    boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_times"), BigDecimal.ZERO);
                    if ((leZeroForPsplFstPqty && leZeroForPsplFstRate) && leZeroForPsplFstTimes) {
                        String psplFstTypeName = this.columnMapHelper.getColumnValueName("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                        throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3036", new Object[]{psplFstTypeName}));
                    }
                }
            } else {
                // When only a figure changes, the stored pspl_fst_type is read from bs_mo, so
                // lowering every figure to zero on a type 1 or 2 order is caught even though the
                // type itself was not sent.
                boolean needJudge = event.getCurrentRow().existsAndNotEmpty("pspl_fst_pqty") || event.getCurrentRow().existsAndNotEmpty("pspl_fst_rate") || event.getCurrentRow().existsAndNotEmpty("pspl_fst_times");
                if (needJudge) {
                    DataRow moParam = DataRowImpl.create();
                    moParam.setString("model_code", "bs_mo");
                    moParam.setLong("check_type", 1L);
                    moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    DataRow moRow = this.checkHelper.checkData(moParam);
                    int psplFstType = moRow.getInt("pspl_fst_type");
                    if (1 == psplFstType || 2 == psplFstType) {
                        boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_pqty"), BigDecimal.ZERO);
                        boolean leZeroForPsplFstRate = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_rate"), BigDecimal.ZERO);
                        boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_times"), BigDecimal.ZERO);
                        if ((leZeroForPsplFstPqty && leZeroForPsplFstRate) && leZeroForPsplFstTimes) {
                            String psplFstTypeName = this.columnMapHelper.getColumnValueName("pspl_fst_type", psplFstType);
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3036", new Object[]{psplFstTypeName}));
                        }
                    }
                }
            }

        }

    }

	/**
	 * Runs after a row is written; only master rows are handled. On insert it builds every
	 * dependent table in a fixed order: components and options, schedule header, complex-order
	 * split, progress header and pre-work data, tools, posts, material locations, route refresh,
	 * per-step progress and schedule rows, plan status, a final component-option match, the
	 * document log and step attributes. On update it checks stores, reacts to line, headcount and
	 * route changes and logs. Both end with bonded checks.
	 */
	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		if(event.getModel() == this){
			if("insert".equals(event.getUpdateType())){
				String moCode = event.getCurrentRow().getString("mo_code");
				String orgCode = event.getCurrentRow().getString("org_code");
				int moType = event.getCurrentRow().getInt("mo_type");
				String prodCode = event.getCurrentRow().getString("prod_code");

				// These two tables collect every component and option row that ends up on the new
				// order, whether sent with the request or copied from the plan or generated from
				// the BOM; material-location generation later reads them.
				DataTable dsMnMtrlForMtrlloc = new DataTable();
				DataTable dsOptsForMtrlloc = new DataTable();
				// Components sent with the request are used as they are; for mo_type 1 or 2 they
				// go with prod_code to judeMoTyeToBsMnMtrl.
				if(event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")){
					dsMnMtrlForMtrlloc = event.getCurrentRow().getObject("bs_mn_mtrl",DataTable.class);

					if(1 == moType || 2 == moType){
						DataRow params = DataRowImpl.create();
						params.setString("prod_code",prodCode);
						params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
						params.setInt("mo_type", moType);
						this.bsService.judeMoTyeToBsMnMtrl(params);
					}
				}
				if(event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")){
					dsOptsForMtrlloc  = event.getCurrentRow().getObject("bs_mn_opts",DataTable.class);
				}

				// 判断是否有仓库
				if(event.getCurrentRow().notExistsOrIsEmpty("bs_mn_store")){
					// The check reads the nested bs_mn_store table on the saved row, so at least
					// one store row has to be sent together with the new master row.
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0578"));
				}

				// 计算生产单  判断 工单的生产流程有没有工艺路线  wplan_code
				if(event.getCurrentRow().existsAndNotEmpty("wplan_code")){
					// 计算工单
					Params param = new Params();
					// With a plan, components and options come from regroupWplan instead of the
					// BOM; they are formatted against the order row by dealRegroupWplanTmpMn,
					// checked, inserted directly and appended to the collecting tables.
					param.setString("org_code"  , orgCode);
					param.setString("mo_code"   , moCode);
					param.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
					param.setString("phase_code",event.getCurrentRow().getString("phase_code"));
					param.setInt("mo_type"      , event.getCurrentRow().getInt("mo_type"));
					DataRow dataRow = this.bsService.regroupWplan(param);
					DataTable tmpMn = dataRow.getObject("tmp_mn",DataTable.class);
					DataTable dsOpts = dataRow.getObject("tmp_opts",DataTable.class);

					// 对工单商品成分表的数据格式化处理
					DataRow dealRegroupWplanTmpMnParam = DataRowImpl.create();
					dealRegroupWplanTmpMnParam.setObject("tmp_mn",tmpMn);
					dealRegroupWplanTmpMnParam.setObject("row",event.getCurrentRow());
					this.bsService.dealRegroupWplanTmpMn(dealRegroupWplanTmpMnParam);

					// 只有研发工单允许没有工单商品成分
					if(tmpMn.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")){
						throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0599"));
					}

					// Plan-derived components receive the same mo_type check as request components
					// before they are matched with their options.
					if(1 == moType || 2 == moType){
						DataRow params = DataRowImpl.create();
						params.setString("prod_code",prodCode);
						params.setObject("bs_mn_mtrl", tmpMn);
						params.setInt("mo_type", moType);
						this.bsService.judeMoTyeToBsMnMtrl(params);
					}

					// 判定组件与属性是否匹配
					DataRow judgeParam = new DataRowImpl();
					judgeParam.setObject("bs_mn_mtrl",tmpMn);
					judgeParam.setObject("bs_mn_opts",dsOpts);
					this.bsService.judgeMnMtrlWithMnOpts(judgeParam);

					// 保存工单商品成分
					this.masterDaoHelper.insertTable("bs_mn_mtrl",tmpMn);
					// 保存工单商品属性
					this.masterDaoHelper.insertTable("bs_mn_opts",dsOpts);
					// Appending after the insert keeps the collecting tables in step with what is
					// now stored, which the material-location step below relies on.
					dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
					dsOptsForMtrlloc.addRows(dsOpts.getRows());

				}
				// 判断工单的生产流程 有没有工艺路线
				if(event.getCurrentRow().notExistsOrIsEmpty("wplan_code") && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")){
					// 工单组件信息为空，重新取模板生成数据
					if(dsMnMtrlForMtrlloc.isEmpty()){
						// 计算工单组件信息与属性信息
						DataRow createDataRow = this.createData(event.getCurrentRow());
						// 工单商品成分
						DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl",DataTable.class);
						// 工单商品属性
						DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts",DataTable.class);
						// With neither plan nor request components, components and options are
						// generated from the product's valid BOM by createData. The generated rows
						// carry no order keys, so each gets mn_code, org_code, a fresh global_id
						// and not_merge 'n' before it is inserted.
						for(int i = 0; i < bsMnMtrl.size(); i++){
							// 工单号
							bsMnMtrl.get(i).setString("mn_code",moCode);
							// 组织
							bsMnMtrl.get(i).setString("org_code",orgCode);
							// 全局ID
							bsMnMtrl.get(i).setString("global_id",this.uuidHelper.next());
							// 不合并
							bsMnMtrl.get(i).setString("not_merge","n");
						}
						// 只有研发工单允许没有工单商品成分
						if(bsMnMtrl.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")){
							// An empty BOM result aborts only for mo_type 0; other types can be
							// saved without components.
							throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0599"));
						}

						// 保存工单组件信息
						if(bsMnMtrl.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")){

							// BOM-generated components pass the mo_type check before insert, like
							// the other two sources.
							if(1 == moType || 2 == moType){
								DataRow params = DataRowImpl.create();
								params.setString("prod_code",prodCode);
								params.setObject("bs_mn_mtrl", bsMnMtrl);
								params.setInt("mo_type", moType);
								this.bsService.judeMoTyeToBsMnMtrl(params);
							}

							this.masterDaoHelper.insertTable("bs_mn_mtrl",bsMnMtrl);
							dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
						}
						// BOM options are inserted when the template returned some and the request
						// sent none. Otherwise, that is when the template gave no options or the
						// request already carried them, options are derived from the collected
						// components by bsGetMoSkuTn, matched with the components and inserted.
						if(bsMnOpts.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_opts")){
							this.masterDaoHelper.insertTable("bs_mn_opts",bsMnOpts);
							dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
						}else{ // 根据组件信息生成属性信息
							Params params = new Params();
							params.setString("org_code", orgCode);
							params.setString("prod_code", prodCode);
							params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
							params.setObject("ds_mn_mtrl",dsMnMtrlForMtrlloc);
							params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
							params.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
							DataTable tmpOpts = this.bsService.bsGetMoSkuTn(params);

							// 判定组件与属性是否匹配
							DataRow judgeParam = new DataRowImpl();
							judgeParam.setObject("bs_mn_mtrl",bsMnMtrl);
							judgeParam.setObject("bs_mn_opts",tmpOpts);
							this.bsService.judgeMnMtrlWithMnOpts(judgeParam);
							this.masterDaoHelper.insertTable("bs_mn_opts",tmpOpts);
							dsOptsForMtrlloc.addRows(tmpOpts.getRows());
						}
					}else{
						if(1 == moType || 2 == moType){
							DataRow params = DataRowImpl.create();
							params.setString("prod_code",prodCode);
							params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
							params.setInt("mo_type", moType);
							this.bsService.judeMoTyeToBsMnMtrl(params);
						}

						// 属性信息为空，生成属性信息
						if(dsOptsForMtrlloc.isEmpty()){
							// 组件生成属性
							Params params = new Params();
							params.setString("org_code", orgCode);
							params.setString("prod_code", prodCode);
							params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
							params.setObject("ds_mn_mtrl",dsMnMtrlForMtrlloc);
							params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
							params.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
							DataTable tmpOpts = this.bsService.bsGetMoSkuTn(params);

							// 判定组件与属性是否匹配
							DataRow judgeParam = new DataRowImpl();
							judgeParam.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
							judgeParam.setObject("bs_mn_opts",tmpOpts);
							this.bsService.judgeMnMtrlWithMnOpts(judgeParam);
							this.masterDaoHelper.insertTable("bs_mn_opts",tmpOpts);
							dsOptsForMtrlloc.addRows(tmpOpts.getRows());
						}else{
							// 比较工单组件信息与属性信息是否匹配
							DataRow judgeParam = new DataRowImpl();
							judgeParam.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
							judgeParam.setObject("bs_mn_opts",dsOptsForMtrlloc);
							this.bsService.judgeMnMtrlWithMnOpts(judgeParam);
						}
					}
				}

				// 保存生产日程表  bs_mo_sched
				DataRow schedParam =  DataRowImpl.create();
				// One bs_mo_sched row per order holds the line, start and end from the init dates,
				// headcount (0 when absent), lock flag 'n' and the cycle.
				schedParam.setString("org_code" ,orgCode );
				schedParam.setString("mo_code"  ,moCode  );
				schedParam.setString("pl_code"  ,event.getCurrentRow().getString("pl_code")  );
				schedParam.setDate("pbdate"     ,event.getCurrentRow().getDate("init_pbdate"));
				schedParam.setDate("pedate"     ,event.getCurrentRow().getDate("init_pedate"));
				if(event.getCurrentRow().existsAndNotEmpty("person_num")){
					schedParam.setNumeric("person_num",event.getCurrentRow().getNumeric("person_num"));
				}else{
					schedParam.setNumeric("person_num", BigDecimal.ZERO);
				}
				// 是否执行锁定
				schedParam.setString("is_slock", "n");
				// cal_res_type 1 takes the order's own std_cy; other types ask getMoCyForDiscrete
				// by product, phase and route, and a zero cycle aborts with bs.msg.3076 naming
				// product and route.
				if(1 == event.getCurrentRow().getInt("cal_res_type")){
					schedParam.setNumeric("std_cy",event.getCurrentRow().getNumeric("std_cy") );
				}else{
					DataRow param = DataRowImpl.create();
					param.setString("org_code", orgCode);
					param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
					param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
					param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
					DataRow stdCyRow = this.bsService.getMoCyForDiscrete(param);
					if(NumberUtils.equal(BigDecimal.ZERO,stdCyRow.getNumeric("std_cy"))){
						throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3076",event.getCurrentRow().getString("prod_code"),event.getCurrentRow().getString("tp_code")));
					}
					schedParam.setNumeric("std_cy",stdCyRow.getNumeric("std_cy"));
				}
				this.masterDaoHelper.insertTable("bs_mo_sched",schedParam);

				// Complex orders are split after the schedule header exists; isComplexMo inserts
				// one child order per sub-plan.
				if("y".equals(event.getCurrentRow().getString("is_complex_mo"))){
					this.isComplexMo(event.getCurrentRow());
				}
				// 保存生产进度表   bs_mo_prog
				DataRow moProdParam =  DataRowImpl.create();
				// The progress header gets its cycle by the same rule as the schedule header, but
				// a zero discrete cycle is accepted here without an error.
				moProdParam.setString("org_code"  ,orgCode);
				moProdParam.setString("mo_code"   ,moCode );
				moProdParam.setString("pl_code"   ,event.getCurrentRow().getString("pl_code"));
				if(1 == event.getCurrentRow().getInt("cal_res_type")){
					moProdParam.setNumeric("std_cy",event.getCurrentRow().getNumeric("std_cy") );
				}else{
					DataRow param = DataRowImpl.create();
					param.setString("org_code", orgCode);
					param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
					param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
					param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
					DataRow stdCyRow = this.bsService.getMoCyForDiscrete(param);
					moProdParam.setNumeric("std_cy",stdCyRow.getNumeric("std_cy"));
				}
				// The progress seq is max(seq) + 1 for the order from getMaxSql, which is 1 on a
				// new order; all counters start at zero.
				DataRow seqParam = DataRowImpl.create();
				seqParam.setString("org_code",orgCode);
				seqParam.setString("mo_code" ,moCode );
				// 取最大seq
				moProdParam.setLong("seq", getMaxSql("bs_mo_prog", new String[]{"org_code", "mo_code"}, seqParam));
				moProdParam.setNumeric("t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("top_t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("bot_t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("one_t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("two_t_qty"   ,BigDecimal.ZERO );
				moProdParam.setNumeric("scrap_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("ld_dpart",BigDecimal.ZERO );
				moProdParam.setNumeric("od_t_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("od_top_t_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("od_bot_t_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("od_one_t_qty",BigDecimal.ZERO );
				moProdParam.setNumeric("od_two_t_qty",BigDecimal.ZERO );
				this.masterDaoHelper.insertTable("bs_mo_prog",moProdParam);
				// 生成工单工序在制数据
				DataRow bsCrtMoPrewkParam = DataRowImpl.create();
				// Pre-work data is created for the progress row just inserted, identified by org,
				// order and that row's seq.
				bsCrtMoPrewkParam.setString("aorg_code",moProdParam.getString("org_code"));
				bsCrtMoPrewkParam.setString("amo_code",moProdParam.getString("mo_code"));
				bsCrtMoPrewkParam.setLong("aseq",moProdParam.getLong("seq"));
				this.bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);
				// 保存工单机台位置表   bs_mo_mn_mtool
				DataTable dsMtool = new DataTable();
				// Tool template rows come back in ds_mtool; each gets the order keys, creator and
				// creation time before a bulk insert. When none come back dsMtool stays empty,
				// which later gives every step wp_mtld_stat 10.
				DataRow mtoolParam =  DataRowImpl.create();
				mtoolParam.setString("org_code",orgCode);
				mtoolParam.setString("mo_code",moCode);
				mtoolParam.setString("prod_code",event.getCurrentRow().getString("prod_code"));
				mtoolParam.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
				mtoolParam.setString("tp_code",event.getCurrentRow().getString("tp_code"));
				mtoolParam.setString("tn_flg","y");
				mtoolParam.setInt("bom_side",0);
				DataRow dsMtoolObject = this.bsService.getMoMtoolTn(mtoolParam);
				if(dsMtoolObject.existsAndNotEmpty("ds_mtool")){
					dsMtool = dsMtoolObject.getObject("ds_mtool",DataTable.class);
					for(int i = 0; i < dsMtool.size(); i++){
						DataRow dsMtoolRow = dsMtool.get(i);
						dsMtoolRow.setString("org_code",orgCode);
						dsMtoolRow.setString("mo_code",moCode);
						dsMtoolRow.setString("created_by",this.requestHelper.getUser().getUserCode());
						dsMtoolRow.setDate("created_date",this.masterDaoHelper.getServerDateTime());
						dsMtoolRow.setDate("created_date",this.masterDaoHelper.getServerDateTime());
					}
					this.masterDaoHelper.insertTable("bs_mo_mn_mtool",dsMtool);
				}
				// 保存 bs_mo_mn_post
				DataTable dsPst = new DataTable();
				// Post template rows come back in ds_pst and get the order keys; an empty result
				// later gives every step wp_pstld_stat 10.
				DataRow postParam =  DataRowImpl.create();
				postParam.setString("org_code",orgCode);
				postParam.setString("mo_code",moCode);
				postParam.setString("prod_code",event.getCurrentRow().getString("prod_code"));
				postParam.setString("bom_ver",event.getCurrentRow().getString("bom_ver")    );
				postParam.setInt("bom_side",0 );
				postParam.setString("tp_code",event.getCurrentRow().getString("tp_code"));
				postParam.setString("tn_flg","y");
				DataRow dsPstObject = this.bsService.getMoPostTn(postParam);
				if(dsPstObject.existsAndNotEmpty("ds_pst")){
					dsPst = dsPstObject.getObject("ds_pst",DataTable.class);
					for(int i = 0; i < dsPst.size(); i++){
						DataRow dsPstRow = dsPst.get(i);
						dsPstRow.setString("org_code", orgCode);
						dsPstRow.setString("mo_code", moCode);
					}
					this.masterDaoHelper.insertTable("bs_mo_mn_post",dsPst);
				}
				// 保存物料位置表    bs_mo_mtrlloc
				DataTable dsMtrlLoc = new DataTable();
				// Material locations are generated only when include_pos is 1, and only from
				// collected components whose tn_qty_s is above zero; the resulting table also
				// decides each step's wp_ld_stat below.
				if(1 == event.getCurrentRow().getInt("include_pos")){
					Params params = new Params();
					params.setString("org_code", orgCode);
					params.setString("mo_code",moCode);
					params.setString("prod_code",event.getCurrentRow().getString("prod_code"));
					params.setString("phase_code",event.getCurrentRow().getString("phase_code"));
					params.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
					params.setString("tp_code",event.getCurrentRow().getString("tp_code"));
					params.setString("pl_code",event.getCurrentRow().getString("pl_code"));
					params.setString("pl_name",event.getCurrentRow().getString("pl_name"));
					DataTable dsMnMtrl = new DataTable();

					// 过滤 tn_qty_s 大于0的组件
					List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream().filter(o1 -> NumberUtils.greater(o1.getNumeric("tn_qty_s"), BigDecimal.ZERO)).collect(Collectors.toList());
					dsMnMtrl.addRows(mnMtrlList);
					params.setObject("bs_mn_mtrl", dsMnMtrl);
					params.setObject("bs_mn_opts", dsOptsForMtrlloc);
					dsMtrlLoc = this.bsService.getMoMtrlLocForMesMethod(params).getObject("ds_mtrl_loc",DataTable.class);
					this.masterDaoHelper.insertTable("bs_mo_mtrlloc",dsMtrlLoc);
				}
				// 重新刷新工单工艺路线
				Params paramsReFreshMoTpForMes = new Params();
				// Refreshes the order's route from product, phase, customer and, when present, BOM
				// version, route and first-article type; the result supplies the steps in ds_tp_wp
				// and the work units in ds_wu used to build per-step rows.
				paramsReFreshMoTpForMes.setString("org_code",orgCode);
				paramsReFreshMoTpForMes.setString("mo_code",moCode);
				paramsReFreshMoTpForMes.setString("phase_code",event.getCurrentRow().getString("phase_code"));
				paramsReFreshMoTpForMes.setString("prod_code",event.getCurrentRow().getString("prod_code"));
				paramsReFreshMoTpForMes.setString("cust_code",event.getCurrentRow().getString("cust_code"));
				if(event.getCurrentRow().existsAndNotEmpty("bom_ver")){
					paramsReFreshMoTpForMes.setString("bom_ver",event.getCurrentRow().getString("bom_ver"));
				}
				if(event.getCurrentRow().existsAndNotEmpty("tp_code")){
					paramsReFreshMoTpForMes.setString("tp_code",event.getCurrentRow().getString("tp_code"));
				}
				if(event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")){
					paramsReFreshMoTpForMes.setInt("pspl_fst_type",event.getCurrentRow().getInt("pspl_fst_type"));
				}
				DataRow reFreshResult = this.bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
				// Runs after the route refresh and before the per-step rows are created.
				this.bsService.insertMoWithPsplFstType(event.getCurrentRow());
				// 按工序与工作单元展开，工序无工作单元时以 "-" 代替
				DataTable dsWpWu = new DataTable();
				DataTable dsWu = reFreshResult.getObject("ds_wu",DataTable.class);
				DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp",DataTable.class);
				// Work units are grouped by wp_code. A step with N units yields N copies, each
				// with one wu_code and its cn; a step without units yields one copy with wu_code
				// '-' and cn 0. Example: step A with units U1 and U2 and step B with none give
				// rows A/U1, A/U2 and B/-.
				Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(o -> o.getString("wp_code")));
				Set<String> dsWuKey = dsWuMap.keySet();
				for(int i = 0; i < dsTpWp.size(); i++){
					DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
					if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))){
						List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
						for(int j = 0; j < dsWuList.size(); j++){
							DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
							String wuCode = dsWuList.get(j).getString("wu_code");
							int cn = dsWuList.get(j).getInt("cn");
							// An empty wu_code from the unit list is also stored as '-', so later
							// checks only need to test for '-'.
							dsWpWuRow.setString("wu_code",wuCode.isEmpty() ? "-" : wuCode);
							dsWpWuRow.setInt("cn",cn);
							dsWpWu.add(dsWpWuRow);
						}
					}else{
						DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
						String wuCode = "-";
						int cn = 0;
						dsWpWuRow.setString("wu_code",wuCode);
						dsWpWuRow.setInt("cn",cn);
						dsWpWu.add(dsWpWuRow);
					}
				}

				// 保存工单生产进度子表 bs_mo_prog_wp 与生产日程子表 bs_mo_sched_wp
				DataTable bsMoSchedWpTmpl = new DataTable();
				// 生产日程子表的seq按此递增
				long seq = 1L;
				// Builds one progress row for every step-unit pair and a schedule row for the
				// pairs whose is_ngdeal_wp is 'n'; bsMoSchedWpTmpl keeps every schedule row,
				// including those held back for spreading.
				for(int i = 0; i < dsWpWu.size(); i++){
					DataRow dsWpWuRow = dsWpWu.get(i);
					DataRow bsMoProdWpParam = DataRowImpl.create();
					bsMoProdWpParam.setString("org_code" , orgCode );
					bsMoProdWpParam.setString("mo_code"  , moCode  );
					// The progress seq is read from the table on each pass; since each row is
					// inserted before the next read, consecutive rows get increasing numbers.
					bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, bsMoProdWpParam));
					// is_clct_wp为y、is_ngdeal_wp为n、cal_res_type为2且没有工作单元时报错
					boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
							"n".equals(dsWpWuRow.getString("is_ngdeal_wp")) &&
							2 == DataRowUtils.getIntOrOld(event.getCurrentRow(),"cal_res_type") && (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
					// Aborts with bs.msg.2907 naming the step when a collecting step that is not
					// an NG-handling step has no work unit on a cal_res_type 2 order.
					if(judgeWpWu){
						throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2907",dsWpWuRow.getString("wp_code")));
					}
					bsMoProdWpParam.setString("mo_tpwp_id" ,dsWpWuRow.getString("mo_tpwp_id"));
					bsMoProdWpParam.setString("wu_code"    ,dsWpWuRow.getString("wu_code") );

					// wp_ld_stat is 0 only when some material location of this step's wp_code has
					// nctl_ld 'n'; every other case, including no locations at all, gets 10.
					if(dsMtrlLoc.isEmpty()){
						bsMoProdWpParam.setInt("wp_ld_stat" ,10);
					}else{
						// 判断这个工序是否有需管控上料的物料位置
						DataTable dsSubMtrlLoc = new DataTable();
						List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
						dsSubMtrlLoc.addRows(subMtrlLocList);
						List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream().filter(o1 -> "n".equals(o1.getString("nctl_ld"))).collect(Collectors.toList());
						if(dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0 ){
							bsMoProdWpParam.setInt("wp_ld_stat" ,0);
						}else{
							bsMoProdWpParam.setInt("wp_ld_stat" ,10);
						}
					}
					// wp_mtld_stat is 0 only when a tool row exists for this wp_code, and
					// wp_pstld_stat below is 0 only when a post row does; otherwise both are 10.
					if(dsMtool.isEmpty()){
						bsMoProdWpParam.setInt("wp_mtld_stat" ,10);
					}else{
						// 判断这个工序是否需要机台
						DataTable dsSubMtool = new DataTable();
						List<DataRowImpl> subMtoolList = dsMtool.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
						dsSubMtool.addRows(subMtoolList);
						if(dsSubMtool.isNotEmpty()){
							bsMoProdWpParam.setInt("wp_mtld_stat",0 );
						}else{
							bsMoProdWpParam.setInt("wp_mtld_stat",10);
						}
					}
					if(dsPst.isEmpty()){
						bsMoProdWpParam.setInt("wp_pstld_stat" ,10);
					}else{
						// 判断这个工序是否有 bs_mo_mn_post 数据
						DataTable dsSubPst = new DataTable();
						List<DataRowImpl> subPstList = dsPst.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
						dsSubPst.addRows(subPstList);
						if(dsSubPst.isNotEmpty()){
							bsMoProdWpParam.setInt("wp_pstld_stat" ,0);
						}else{
							bsMoProdWpParam.setInt("wp_pstld_stat" ,10);
						}
					}
					// cal_res_type 1 copies the order cycle to every step. Other types look up the
					// cycle by step and unit, adding line and headcount when the order has them;
					// steps with is_ngdeal_wp 'n' must find one or abort with bs.msg.2399, and the
					// rest get 0.
					if(1 == event.getCurrentRow().getInt("cal_res_type")){
						bsMoProdWpParam.setNumeric("std_cy",event.getCurrentRow().getNumeric("std_cy"));
					}else{
						DataRow rowParam = DataRowImpl.create();
						rowParam.setString("aorg_code",event.getCurrentRow().getString("org_code"));
						if(event.getCurrentRow().existsAndNotEmpty("pl_code")){
							rowParam.setString("apl_code",event.getCurrentRow().getString("pl_code"));
						}
						if(event.getCurrentRow().existsAndNotEmpty("person_num")){
							rowParam.setNumeric("acy_num",event.getCurrentRow().getNumeric("person_num"));
						}

						rowParam.setString("aprod_code",event.getCurrentRow().getString("prod_code"));
						rowParam.setString("aphase_code",event.getCurrentRow().getString("phase_code"));
						rowParam.setInt("abom_side",0);
						rowParam.setString("awp_code",dsWpWuRow.getString("wp_code"));
						rowParam.setString("awu_code",dsWpWuRow.getString("wu_code"));
						DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(rowParam);
						if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))){
							if(stdCyDataTable.isEmpty()){
								throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2399", prodCode,dsWpWuRow.getString("wu_code")	));
							}
							bsMoProdWpParam.setNumeric("std_cy",stdCyDataTable.get(0).getNumeric("std_cy"));
						}else{
							bsMoProdWpParam.setNumeric("std_cy",BigDecimal.ZERO);
						}
					}
					// The fixed starting values written here match the sub-model defaults for
					// bs_mo_prog_wp.
					bsMoProdWpParam.setInt("wp_stat",1);
					bsMoProdWpParam.setString("is_cancel","n");
					bsMoProdWpParam.setNumeric("wp_tqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_psqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_fpsqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_ngqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_ngqty_seq",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_scqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_rwqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_mjqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_flqty",BigDecimal.ZERO);
					bsMoProdWpParam.setNumeric("wp_clqty",BigDecimal.ZERO);
					this.masterDaoHelper.insertTable("bs_mo_prog_wp",bsMoProdWpParam);

					// The cycle stored on the progress row is reused for the schedule row so both
					// tables carry the same value.
					BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
					// is_ngdeal_wp为n时保存工单生产日程子表
					if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))){
						DataRow bsMoSchedWpParam = DataRowImpl.create();
						bsMoSchedWpParam.setString("org_code",orgCode);
						bsMoSchedWpParam.setString("mo_code",moCode);
						// The schedule seq is a local counter starting at 1, separate from the
						// progress seq, and advances only for rows with is_ngdeal_wp 'n'.
						bsMoSchedWpParam.setLong("seq",seq++);
						bsMoSchedWpParam.setString("mo_tpwp_id",dsWpWuRow.getString("mo_tpwp_id"));
						bsMoSchedWpParam.setString("wu_code",dsWpWuRow.getString("wu_code"));
						// A pair whose unit count cn exceeds 1 gets p_qty -1 as a marker and is
						// left out of the insert below, to be spread after the loop; any other
						// pair gets the order's whole p_qty.
						if(dsWpWuRow.getInt("cn") > 1){
							bsMoSchedWpParam.setNumeric("p_qty",new BigDecimal(-1));
						}else{
							bsMoSchedWpParam.setNumeric("p_qty",event.getCurrentRow().getNumeric("p_qty"));
						}
						bsMoSchedWpParam.setDate("wp_pbdate",event.getCurrentRow().getDate("init_pbdate"));
						bsMoSchedWpParam.setDate("wp_pedate",event.getCurrentRow().getDate("init_pedate"));
						bsMoSchedWpParam.setNumeric("std_cy",stdCy);
						if(event.getCurrentRow().existsAndNotEmpty("person_num")){
							bsMoSchedWpParam.setNumeric("person_num",event.getCurrentRow().getNumeric("person_num"));
						}
						bsMoSchedWpParam.setString("is_cancel","n");
						bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
						if(NumberUtils.notEqual(new BigDecimal(-1),bsMoSchedWpParam.getNumeric("p_qty"))){
							this.masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpParam);
						}
					}
				}

				// 分摊值为-1  处理
				List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(o1 -> NumberUtils.equal(new BigDecimal(-1),o1.getNumeric("p_qty"))).collect(Collectors.toList());
				// The rows marked -1 are grouped by route step and, within a group, sorted by
				// wu_code. Every row but the last gets p_qty × its std_cy ÷ the group's total
				// std_cy, truncated to INT precision when p_qty is whole and to QTY precision
				// otherwise, and the last takes the remainder, so each group adds up to p_qty.
				// Example with whole-number INT precision: p_qty 100 over cycles 1, 1, 1 gives 33,
				// 33 and 34.
				DataTable bsMoSchedWpFinal = new DataTable();
				Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(o1 -> o1.getString("mo_tpwp_id")));
				Set<String> moTpWpIdKey = moTpWpId.keySet();
				for(String key : moTpWpIdKey) {
					List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
					moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o1->o1.getString("wu_code"))).collect(Collectors.toList());
					BigDecimal sumStdCy = moTpWpIdList.stream().map(o1 -> o1.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
					BigDecimal otherSumPqty = BigDecimal.ZERO;
					for(int i = 0; i < moTpWpIdList.size(); i++){
						if(i == moTpWpIdList.size() - 1){
							moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.subtract(event.getCurrentRow().getNumeric("p_qty"),otherSumPqty));
						}else{
							BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
							// When the group's cycles add up to zero, every row but the last gets
							// 0 and the last receives the whole quantity.
							if(NumberUtils.notEqual(BigDecimal.ZERO,sumStdCy)){
								if(isIntValue(event.getCurrentRow().getNumeric("p_qty"))){
									moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),event.getCurrentRow().getNumeric("p_qty")),sumStdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
								}else{
									moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),event.getCurrentRow().getNumeric("p_qty")),sumStdCy).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
								}
							}
							moTpWpIdList.get(i).setNumeric("p_qty",moTpWpIdPqty);
							otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdPqty);
						}
					}
					bsMoSchedWpFinal.addRows(moTpWpIdList);
				}
				// Only the spread rows are inserted here; single-unit rows were inserted inside
				// the loop.
				this.masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpFinal);

				// 有wplan_code时，更新bs_wplan状态
				if(event.getCurrentRow().existsAndNotEmpty("wplan_code")){
					// Moves the plan from wplan_stat 0 to 1; the old_ values identify the plan row
					// by org, code and its previous status.
					DataRow wplanParam = DataRowImpl.create();
					wplanParam.setInt("wplan_stat",1);
					wplanParam.setObject("old_wplan_stat",0);
					wplanParam.setObject("old_org_code",event.getCurrentRow().getObject("org_code"));
					wplanParam.setObject("old_wplan_code",event.getCurrentRow().getObject("wplan_code"));
					this.masterDaoHelper.updateTable("bs_wplan",wplanParam);
				}
				// Components and options are read back from the tables, since they came from
				// several sources above, and matched once more as stored; importVerification13
				// then runs on the stored components with the flag 'n'.
				DataRow judgeParam = DataRowImpl.create();
				judgeParam.setString("org_code",orgCode);
				judgeParam.setString("mn_code",moCode);
				// 查询工单商品属性
				String mnOptsSql = this.bsMoService.getMnOptsSql()
						+ "where bs_mn_opts.org_code = :org_code  \n" +
						"and bs_mn_opts.mn_code = :mn_code";

				String mnMtrlSql = "select bs_mn_mtrl.*, " +
						" \n" +
						"bs_mtrl.mtrl_name, \n" +
						"bs_mtrl.mtrl_desc, \n" +
						"bs_mtrl.mtrl_spcl, \n" +
						"bs_mtrl.mtrl_lev, \n" +
						"bs_mtrl.munit, \n" +
						"bs_mtrl.is_use_sku, \n" +
						"bs_mtrl.is_bomver_ctrl, \n" +
						"bs_mtrl.mg_type, \n" +
						"bs_mtrl.is_led \n" +
						"from bs_mn_mtrl  \n" +
						"left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
						"where bs_mn_mtrl.org_code = :org_code  \n" +
						"and bs_mn_mtrl.mn_code = :mn_code  ";
				DataTable dsMnOpts = this.masterDaoHelper.select(mnOptsSql,judgeParam);
				DataTable dsMnMtrl = this.masterDaoHelper.select(mnMtrlSql,judgeParam);
				// 判定组件与属性是否匹配
				DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
				judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl",dsMnMtrl);
				judgeMnMtrlWithMnOpts.setObject("bs_mn_opts",dsMnOpts);
				this.bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);

				if(dsMnMtrl.isNotEmpty()){
					this.bsService.importVerification13(dsMnMtrl,"n");
				}

				// Logs event EVT_BS00016 with the whole saved row minus the framework's
				// _update_type_ marker; a plan-based order also logs the plan status move from 0
				// to 1.
				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code",event.getCurrentRow().getString("org_code"));
				bsLogDto.getBody().setString("evt_code","EVT_BS00016");
				bsLogDto.getBody().setString("doc_code",event.getCurrentRow().getString("mo_code"));
				bsLogDto.getBody().setInt("doc_src_type",3);
				DataRow dataLog = DataRowImpl.create();
				dataLog.addAll(event.getCurrentRow());
				dataLog.remove("_update_type_");
				bsLogDto.add("bs_mo").addAll(dataLog);
				if(event.getCurrentRow().existsAndNotEmpty("wplan_code")){
					DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
					otherWpalnRow.setObject("wplan_stat",1);
					otherWpalnRow.setObject("old_wplan_stat",0);
				}

				this.bsService.insertBsDocLog(bsLogDto);

				// 保存工单工序属性
				this.bsService.saveBsMoTpwpAttrForMo(event.getCurrentRow());
			}

			// Every master update requires that the order still has at least one store row in the
			// database, otherwise bs.msg.0578 aborts it.
			if("update".equals(event.getUpdateType())){
				String mnStoreSql = "select 1 \n"+
						"from bs_mn_store \n"+
						"where org_code = :org_code \n"+
						"and mn_code = :mn_code";
				DataRow mnStoreParam = DataRowImpl.create();
				mnStoreParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
				mnStoreParam.setString("mn_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
				if(!this.masterDaoHelper.hasData(mnStoreSql,mnStoreParam)){
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0578"));
				}

				// 线别已更改
				boolean plCodeRealChange = event.getCurrentRow().exists("old_pl_code") && event.getCurrentRow().exists("pl_code");
				// The line counts as changed when both pl_code and old_pl_code are on the row. A
				// cleared line deletes the scheduling data: material locations, progress header
				// and schedule header only for the old line, step schedule and step progress rows
				// for the whole order.
				if(plCodeRealChange){
					// 当前线别为空时，删除原线别的排产数据
					if(event.getCurrentRow().existsAndIsEmpty("pl_code")){
						// 删除 物料位置 + 生产日程子表 + 生产进度子表 + 生产进度表 + 生产日程表
						String moMtrllocSql = "delete from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code and pl_code = :pl_code";
						String moSchedWpSql = "delete from bs_mo_sched_wp where org_code = :org_code and mo_code = :mo_code";
						String moProgWpSql = "delete from bs_mo_prog_wp where org_code = :org_code and mo_code = :mo_code";
						String moProgSql = "delete from bs_mo_prog where org_code = :org_code and mo_code = :mo_code and pl_code = :pl_code";
						String moSchedSql = "delete from bs_mo_sched where org_code = :org_code and mo_code = :mo_code and pl_code = :pl_code";
						DataRow delParam = DataRowImpl.create();
						delParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						delParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						delParam.setString("pl_code",event.getCurrentRow().getString("old_pl_code"));
						this.masterDaoHelper.update(moMtrllocSql, delParam);
						this.masterDaoHelper.update(moSchedWpSql, delParam);
						this.masterDaoHelper.update(moProgWpSql, delParam);
						this.masterDaoHelper.update(moProgSql, delParam);
						this.masterDaoHelper.update(moSchedSql, delParam);
					}else{
						// A new line re-derives headcount and cycle. Line pl_type 1 keeps the
						// order's headcount and any other type uses 0; the cycle is the first row
						// of bsGetStdCyDataSet for the new line, then updatePlCode and
						// changePlCodeForMoSched apply the move.
						Params  changePlCodeParam = new Params();
						changePlCodeParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						changePlCodeParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						changePlCodeParam.setString("old_pl_code",event.getCurrentRow().getString("old_pl_code"));
						changePlCodeParam.setString("pl_code",event.getCurrentRow().getString("pl_code"));
						changePlCodeParam.setDate("pbdate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pbdate"));
						changePlCodeParam.setDate("pedate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pedate"));
						DataRow plParam = DataRowImpl.create();
						plParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						plParam.setString("pl_code",event.getCurrentRow().getString("pl_code"));
						DataRow plDt = getPlDt(plParam);
						if(1 == plDt.getInt("pl_type")){
							if(event.getCurrentRow().existsAndNotEmpty("person_num")){
								changePlCodeParam.setNumeric("person_num",event.getCurrentRow().getNumeric("person_num"));
							}else{
								changePlCodeParam.setNumeric("person_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num")); //排产人数
							}
						}else{
							changePlCodeParam.setNumeric("person_num",BigDecimal.ZERO); //排产人数
						}
						changePlCodeParam.setString("is_slock","n");  //是否执行锁定
						DataRow rowParam = DataRowImpl.create();
						rowParam.setString("aorg_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						rowParam.setString("apl_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
						rowParam.setString("aprod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
						rowParam.setString("aphase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
						rowParam.setInt("abom_side",0);
						if(1 == plDt.getInt("pl_type")){
							rowParam.setNumeric("acy_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num") );
						}else{
							rowParam.setNumeric("acy_num",BigDecimal.ZERO);
						}
						DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
						changePlCodeParam.setNumeric("std_cy",stdCyTable.get(0).getNumeric("std_cy"));
						this.bsService.updatePlCode(changePlCodeParam);
						this.bsService.changePlCodeForMoSched(changePlCodeParam);
					}
				}

				// 线别未变而人数改变时，重新计算CY
				boolean personNumRealChange = event.getCurrentRow().notExists("pl_code") && event.getCurrentRow().existsAndNotEmpty( "person_num" );
				// A headcount change without pl_code on the row recomputes the cycle for the
				// current line and passes old and new headcount to changePersonNumForMoSched; a
				// cleared (empty) headcount does not trigger this branch.
				if(personNumRealChange){
					Params changePersonNumParam = new Params();
					changePersonNumParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					changePersonNumParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					changePersonNumParam.setString("pl_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
					changePersonNumParam.setNumeric("old_person_num",event.getCurrentRow().getNumeric("old_person_num"));
					changePersonNumParam.setNumeric("person_num",event.getCurrentRow().getNumeric("person_num"));
					changePersonNumParam.setDate("pbdate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pbdate"));
					changePersonNumParam.setDate("pedate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pedate"));
					changePersonNumParam.setString("is_slock","n");
					DataRow rowParam = DataRowImpl.create();
					rowParam.setString("aorg_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					rowParam.setString("apl_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
					rowParam.setString("aprod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
					rowParam.setString("aphase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
					rowParam.setInt("abom_side",0);
					rowParam.setNumeric("acy_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num") );
					DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
					changePersonNumParam.setNumeric("std_cy",stdCyTable.get(0).getNumeric("std_cy"));
					this.bsService.changePersonNumForMoSched(changePersonNumParam);
				}

				// 工艺路线已更改
				if(event.getCurrentRow().existsAndNotEmpty("tp_code") && event.getCurrentRow().existsAndNotEmpty("old_tp_code")){
					// 删除原工艺路线及其相关的工单数据
					String moTpSql = "delete from bs_mo_tp where org_code = :org_code and mo_code = :mo_code and tp_code = :tp_code";
					String moTpStruSql = "delete from bs_mo_tpstru where org_code = :org_code and mo_code = :mo_code and tp_code = :tp_code";
					String moLbStdAccSql = "delete from bs_mo_lb_stdacc where org_code = :org_code and mo_code = :mo_code ";
					String moTpWpSql = "delete from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code ";
					String moMnMtoolSql = "delete from bs_mo_mn_mtool where org_code = :org_code and mo_code = :mo_code ";
					String moMnPostSql = "delete from bs_mo_mn_post where org_code = :org_code and mo_code = :mo_code ";
					String moMtrllocSql = "delete from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code ";
					String moSchedWpSql = "delete from bs_mo_sched_wp where org_code = :org_code and mo_code = :mo_code ";
					String moProgWpSql = "delete from bs_mo_prog_wp where org_code = :org_code and mo_code = :mo_code ";
					// A route change deletes all route-derived data of the order; only bs_mo_tp
					// and bs_mo_tpstru are limited to the old tp_code, the other tables lose every
					// row of the order before being rebuilt.
					DataRow delParam = DataRowImpl.create();
					delParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					delParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					delParam.setString("tp_code",event.getCurrentRow().getString("old_tp_code"));
					this.masterDaoHelper.update(moTpSql, delParam);
					this.masterDaoHelper.update(moTpStruSql, delParam);
					this.masterDaoHelper.update(moLbStdAccSql, delParam);
					this.masterDaoHelper.update(moTpWpSql, delParam);
					this.masterDaoHelper.update(moMnMtoolSql, delParam);
					this.masterDaoHelper.update(moMnPostSql, delParam);
					this.masterDaoHelper.update(moMtrllocSql, delParam);
					this.masterDaoHelper.update(moSchedWpSql, delParam);
					this.masterDaoHelper.update(moProgWpSql, delParam);

					// 重新生成数据
					// 保存工单机台位置表   bs_mo_mn_mtool
					DataTable dsMtool = new DataTable();
					// The rebuild follows the insert path step for step, but every value is read
					// current-or-old because an update row carries only the changed columns.
					DataRow mtoolParam =  DataRowImpl.create();
					mtoolParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					mtoolParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					mtoolParam.setString("prod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
					mtoolParam.setString("bom_ver"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"bom_ver") );
					mtoolParam.setString("tp_code"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"tp_code") );
					mtoolParam.setString("tn_flg","y");
					mtoolParam.setInt("bom_side",0);
					DataRow dsMtoolObject = this.bsService.getMoMtoolTn(mtoolParam);
					if(dsMtoolObject.existsAndNotEmpty("ds_mtool")){
						dsMtool = dsMtoolObject.getObject("ds_mtool",DataTable.class);
						for(int i = 0; i < dsMtool.size(); i++){
							DataRow dsMtoolRow = dsMtool.get(i);
							dsMtoolRow.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
							dsMtoolRow.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
							dsMtoolRow.setString("created_by",this.requestHelper.getUser().getUserCode());
							dsMtoolRow.setDate("created_date",this.masterDaoHelper.getServerDateTime());
						}
						this.masterDaoHelper.insertTable("bs_mo_mn_mtool",dsMtool);
					}
					// 保存 bs_mo_mn_post
					DataTable dsPst = new DataTable();
					DataRow postParam =  DataRowImpl.create();
					postParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					postParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					postParam.setString("prod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
					postParam.setString("bom_ver"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"bom_ver") );
					postParam.setInt("bom_side",0 );
					postParam.setString("tp_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"tp_code"));
					postParam.setString("tn_flg","y");
					DataRow dsPstObject = this.bsService.getMoPostTn(postParam);
					if(dsPstObject.existsAndNotEmpty("ds_pst")){
						dsPst = dsPstObject.getObject("ds_pst",DataTable.class);
						for(int i = 0; i < dsPst.size(); i++){
							DataRow dsPstRow = dsPst.get(i);
							dsPstRow.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
							dsPstRow.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						}
						this.masterDaoHelper.insertTable("bs_mo_mn_post",dsPst);
					}
					// 保存物料位置表    bs_mo_mtrlloc
					DataTable dsMtrlLoc = new DataTable();
					if(1 == DataRowUtils.getIntOrOld(event.getCurrentRow(),"include_pos")){
						Params params = new Params();
						params.setString("org_code"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						params.setString("mo_code"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						params.setString("prod_code" ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
						params.setString("phase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
						params.setString("bom_ver"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"bom_ver"));
						params.setString("tp_code"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"tp_code"));
						params.setString("pl_code"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
						params.setString("pl_name"   ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_name"));

						// Unlike insert, components and options are read back from the database,
						// since an update has no collected tables to reuse.
						String dsMnMtrlSql = this.bsMoService.getMnMtrlSql()+
								"where org_code = :org_code \n"+
								"and mn_code = :mn_code";
						DataRow dsMnMtrlAndOptsParam = DataRowImpl.create();
						dsMnMtrlAndOptsParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						dsMnMtrlAndOptsParam.setString("mn_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						DataTable dsMnMtrlForMtrlloc = this.masterDaoHelper.select(dsMnMtrlSql,dsMnMtrlAndOptsParam);

						String dsOptsSql = this.bsMoService.getMnOptsSql() +
								"where org_code = :org_code \n"+
								"and mn_code = :mn_code ";
						DataTable dsOptsForMtrlloc = this.masterDaoHelper.select(dsOptsSql,dsMnMtrlAndOptsParam);
						DataTable dsMnMtrl = new DataTable();
						// 过滤 tn_qty_s 大于0的组件
						List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream().filter(o1 -> NumberUtils.greater(o1.getNumeric("tn_qty_s"), BigDecimal.ZERO)).collect(Collectors.toList());
						dsMnMtrl.addRows(mnMtrlList);
						params.setObject("bs_mn_mtrl", dsMnMtrl);
						params.setObject("bs_mn_opts", dsOptsForMtrlloc);
						dsMtrlLoc = this.bsService.getMoMtrlLocForMesMethod(params).getObject("ds_mtrl_loc",DataTable.class);
						this.masterDaoHelper.insertTable("bs_mo_mtrlloc",dsMtrlLoc);
					}
					// 重新刷新工单工艺路线
					Params paramsReFreshMoTpForMes = new Params();
					paramsReFreshMoTpForMes.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					paramsReFreshMoTpForMes.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					paramsReFreshMoTpForMes.setString("phase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
					paramsReFreshMoTpForMes.setString("prod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
					paramsReFreshMoTpForMes.setString("cust_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"cust_code"));
					paramsReFreshMoTpForMes.setString("bom_ver",DataRowUtils.getStringOrOld(event.getCurrentRow(),"bom_ver"));
					paramsReFreshMoTpForMes.setString("tp_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"tp_code"));
					// The refresh needs pspl_fst_type; when the update does not change it, the
					// stored value is read from bs_mo.
					if(event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")){
						paramsReFreshMoTpForMes.setInt("pspl_fst_type",event.getCurrentRow().getInt("pspl_fst_type"));
					}else{
						DataRow moParam = DataRowImpl.create();
						moParam.setString("model_code","bs_mo");
						moParam.setLong("check_type",1L);
						moParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						moParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
						DataRow moRow = this.checkHelper.checkData(moParam);
						int psplFstType = moRow.getInt("pspl_fst_type");
						paramsReFreshMoTpForMes.setInt("pspl_fst_type",psplFstType);
					}


					DataRow reFreshResult = this.bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
					// 按工序与工作单元展开，工序无工作单元时以 "-" 代替
					DataTable dsWpWu = new DataTable();
					DataTable dsWu = reFreshResult.getObject("ds_wu",DataTable.class);
					DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp",DataTable.class);
					Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(o -> o.getString("wp_code")));
					Set<String> dsWuKey = dsWuMap.keySet();
					for(int i = 0; i < dsTpWp.size(); i++){
						DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
						if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))){
							List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
							for(int j = 0; j < dsWuList.size(); j++){
								DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
								String wuCode = dsWuList.get(j).getString("wu_code");
								int cn = dsWuList.get(j).getInt("cn");
								dsWpWuRow.setString("wu_code",wuCode.isEmpty() ? "-" : wuCode);
								dsWpWuRow.setInt("cn",cn);
								dsWpWu.add(dsWpWuRow);
							}
						}else{
							DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
							String wuCode = "-";
							int cn = 0;
							dsWpWuRow.setString("wu_code",wuCode);
							dsWpWuRow.setInt("cn",cn);
							dsWpWu.add(dsWpWuRow);
						}
					}

					// 保存工单生产进度子表 bs_mo_prog_wp 与生产日程子表 bs_mo_sched_wp
					DataRow moParam = DataRowImpl.create();
					moParam.setString("model_code","bs_mo");
					moParam.setLong("check_type",1L);
					moParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					moParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					// The stored order row decides wp_stat of the rebuilt steps further down.
					DataRow moRow = this.checkHelper.checkData(moParam);
					DataTable bsMoSchedWpTmpl = new DataTable();
					// 生产日程子表的seq按此递增
					long seq = 1L;
					for(int i = 0; i < dsWpWu.size(); i++){
						DataRow dsWpWuRow = dsWpWu.get(i);
						DataRow bsMoProdWpParam = DataRowImpl.create();
						bsMoProdWpParam.setString("org_code" , DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
						bsMoProdWpParam.setString("mo_code"  ,DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code") );
						bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, bsMoProdWpParam));
						// is_clct_wp为y、is_ngdeal_wp为n、cal_res_type为2且没有工作单元时报错
						boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
								"n".equals(dsWpWuRow.getString("is_ngdeal_wp")) &&
								2 == DataRowUtils.getIntOrOld(event.getCurrentRow(),"cal_res_type") && (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
						if(judgeWpWu){
							throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2907",dsWpWuRow.getString("wp_code")));
						}
						bsMoProdWpParam.setString("mo_tpwp_id" ,dsWpWuRow.getString("mo_tpwp_id"));
						bsMoProdWpParam.setString("wu_code"    ,dsWpWuRow.getString("wu_code") );

						if(dsMtrlLoc.isEmpty()){
							bsMoProdWpParam.setInt("wp_ld_stat" ,10);
						}else{
							// 判断这个工序是否有需管控上料的物料位置
							DataTable dsSubMtrlLoc = new DataTable();
							List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
							dsSubMtrlLoc.addRows(subMtrlLocList);
							List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream().filter(o1 -> "n".equals(o1.getString("nctl_ld"))).collect(Collectors.toList());
							if(dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0 ){
								bsMoProdWpParam.setInt("wp_ld_stat" ,0);
							}else{
								bsMoProdWpParam.setInt("wp_ld_stat" ,10);
							}
						}
						if(dsMtool.isEmpty()){
							bsMoProdWpParam.setInt("wp_mtld_stat" ,10);
						}else{
							// 判断这个工序是否需要机台
							DataTable dsSubMtool = new DataTable();
							List<DataRowImpl> subMtoolList = dsMtool.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
							dsSubMtool.addRows(subMtoolList);
							if(dsSubMtool.isNotEmpty()){
								bsMoProdWpParam.setInt("wp_mtld_stat",0 );
							}else{
								bsMoProdWpParam.setInt("wp_mtld_stat",10);
							}
						}
						if(dsPst.isEmpty()){
							bsMoProdWpParam.setInt("wp_pstld_stat" ,10);
						}else{
							// 判断这个工序是否有 bs_mo_mn_post 数据
							DataTable dsSubPst = new DataTable();
							List<DataRowImpl> subPstList = dsPst.stream().filter(o1 -> dsWpWuRow.getString("wp_code").equals(o1.getString("wp_code"))).collect(Collectors.toList());
							dsSubPst.addRows(subPstList);
							if(dsSubPst.isNotEmpty()){
								bsMoProdWpParam.setInt("wp_pstld_stat" ,0);
							}else{
								bsMoProdWpParam.setInt("wp_pstld_stat" ,10);
							}
						}
						if(1 == DataRowUtils.getIntOrOld(event.getCurrentRow(),"cal_res_type")){
							bsMoProdWpParam.setNumeric("std_cy",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"std_cy"));
						}else{
							DataRow rowParam = DataRowImpl.create();
							rowParam.setString("aorg_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
							// Line and headcount go into the cycle lookup only when the update
							// changed them, that is when old_pl_code or old_person_num is present.
							// Here a missing cycle aborts with bs.msg.2399 for every step,
							// NG-handling steps included.
							if(event.getCurrentRow().existsAndNotEmpty("old_pl_code")){
								rowParam.setString("apl_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"pl_code"));
							}
							if(event.getCurrentRow().existsAndNotEmpty("old_person_num")){
								rowParam.setNumeric("acy_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num"));
							}
							rowParam.setString("aprod_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"));
							rowParam.setString("aphase_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code"));
							rowParam.setInt("abom_side",0);
							rowParam.setString("awp_code",dsWpWuRow.getString("wp_code"));
							rowParam.setString("awu_code",dsWpWuRow.getString("wu_code"));
							DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(rowParam);
							if(stdCyDataTable.isEmpty()){
								throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2399", DataRowUtils.getStringOrOld(event.getCurrentRow(),"prod_code"),dsWpWuRow.getString("wu_code")	));
							}
							bsMoProdWpParam.setNumeric("std_cy",stdCyDataTable.get(0).getNumeric("std_cy"));
						}
						// With cal_res_type 1 and mo_stat 2 or 3 the rebuilt step starts in
						// wp_stat 2, stamped with server time and the current user; otherwise it
						// starts in 1, and cal_res_type 2 always ends in 1.
						boolean judgeMoStat = 2 == moRow.getInt("mo_stat") || 3 == moRow.getInt("mo_stat");
						if(1 == moRow.getInt("cal_res_type") && judgeMoStat){
							bsMoProdWpParam.setInt("wp_stat",2);
							bsMoProdWpParam.setDate("tb_date",this.masterDaoHelper.getServerDateTime());
							bsMoProdWpParam.setString("tb_user",this.requestHelper.getUser().getUserCode());
						}else{
							bsMoProdWpParam.setInt("wp_stat",1);
						}
						if(2 == moRow.getInt("cal_res_type")){
							bsMoProdWpParam.setInt("wp_stat",1);
						}
						bsMoProdWpParam.setString("is_cancel","n");
						bsMoProdWpParam.setNumeric("wp_tqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_psqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_fpsqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_ngqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_ngqty_seq",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_scqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_rwqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_mjqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_flqty",BigDecimal.ZERO);
						bsMoProdWpParam.setNumeric("wp_clqty",BigDecimal.ZERO);
						this.masterDaoHelper.insertTable("bs_mo_prog_wp",bsMoProdWpParam);

						BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
						// is_ngdeal_wp为n时保存工单生产日程子表
						if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))){
							DataRow bsMoSchedWpParam = DataRowImpl.create();
							bsMoSchedWpParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
							bsMoSchedWpParam.setString("mo_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
							bsMoSchedWpParam.setLong("seq",seq++);
							bsMoSchedWpParam.setString("mo_tpwp_id",dsWpWuRow.getString("mo_tpwp_id"));
							bsMoSchedWpParam.setString("wu_code",dsWpWuRow.getString("wu_code"));
							if(dsWpWuRow.getInt("cn") > 1){
								bsMoSchedWpParam.setNumeric("p_qty",new BigDecimal(-1));
							}else{
								bsMoSchedWpParam.setNumeric("p_qty",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty"));
							}
							bsMoSchedWpParam.setDate("wp_pbdate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pbdate"));
							bsMoSchedWpParam.setDate("wp_pedate",DataRowUtils.getDateOrOld(event.getCurrentRow(),"init_pedate"));
							bsMoSchedWpParam.setNumeric("std_cy",stdCy);
							if(event.getCurrentRow().existsAndNotEmpty("person_num")){
								bsMoSchedWpParam.setNumeric("person_num",DataRowUtils.getNumericOrOld(event.getCurrentRow(),"person_num"));
							}
							bsMoSchedWpParam.setString("is_cancel","n");
							bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
							if(NumberUtils.notEqual(new BigDecimal(-1),bsMoSchedWpParam.getNumeric("p_qty"))){
								this.masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpParam);
							}
						}
					}
					// 分摊值为-1  处理
					List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(o1 -> NumberUtils.equal(new BigDecimal(-1),o1.getNumeric("p_qty"))).collect(Collectors.toList());
					// Same spreading as on insert, using the current-or-old p_qty.
					DataTable bsMoSchedWpFinal = new DataTable();
					Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(o1 -> o1.getString("mo_tpwp_id")));
					Set<String> moTpWpIdKey = moTpWpId.keySet();
					for(String key : moTpWpIdKey) {
						List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
						moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o1->o1.getString("wu_code"))).collect(Collectors.toList());
						BigDecimal sumStdCy = moTpWpIdList.stream().map(o1 -> o1.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
						BigDecimal otherSumPqty = BigDecimal.ZERO;
						for(int i = 0; i < moTpWpIdList.size(); i++){
							if(i == moTpWpIdList.size() - 1){
								moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.subtract(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty"),otherSumPqty));
							}else{
								BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
								if(NumberUtils.notEqual(BigDecimal.ZERO,sumStdCy)){
									if(isIntValue(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty"))){
										moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty")),sumStdCy).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
									}else{
										moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),DataRowUtils.getNumericOrOld(event.getCurrentRow(),"p_qty")),sumStdCy).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
									}
								}
								moTpWpIdList.get(i).setNumeric("p_qty",moTpWpIdPqty);
								otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdPqty);
							}
						}
						bsMoSchedWpFinal.addRows(moTpWpIdList);
					}
					this.masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpFinal);
				}
				// These two service calls run on every master update, after the line, headcount
				// and route handling.
				this.bsService.updateMoWithPsplFstTypeOrPsplColum(event.getCurrentRow());
				// 更新计划开始/结束日期
				this.bsService.updateInitPbdateOrInitPedate(event.getCurrentRow());

				// The update log uses old_org_code and old_mo_code as the document key, that is
				// the values the row had before this update.
				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code",event.getCurrentRow().getString("old_org_code"));
				bsLogDto.getBody().setString("evt_code","EVT_BS00017");
				bsLogDto.getBody().setString("doc_code",event.getCurrentRow().getString("old_mo_code"));
				bsLogDto.getBody().setInt("doc_src_type",3);
				DataRow dataLog = DataRowImpl.create();
				dataLog.addAll(event.getCurrentRow());
				dataLog.remove("_update_type_");
				bsLogDto.add("bs_mo").addAll(dataLog);
				this.bsService.insertBsDocLog(bsLogDto);
			}

			boolean insertOrUpdate = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
			// After insert or update the order's bonded flag is checked against its stores.
			if(insertOrUpdate){
				// 校验工单与仓库的保税属性
				this.bsService.checkMoShouldEqMnStoreIsBonded(event.getCurrentRow());
			}

			// is_bonded有值时，校验工单组件信息
			if(insertOrUpdate && event.getCurrentRow().existsAndNotEmpty("is_bonded")){
				// When is_bonded is part of the save, the stored components are reloaded and
				// attached to the row as bs_mn_mtrl so checkMnMtrlTableForPhasePrm can read them
				// there.
				String mnMtrlSql = this.bsMoService.getMnMtrlSql() + "where org_code = :org_code \n" +
						"and mn_code = :mo_code ";
				DataRow mnMtrlParam = DataRowImpl.create();
				mnMtrlParam.setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
				mnMtrlParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
				DataTable dsMnMtrl = this.masterDaoHelper.select(mnMtrlSql,mnMtrlParam);
				if(dsMnMtrl.isNotEmpty()) {
					event.getCurrentRow().setObject("bs_mn_mtrl",dsMnMtrl);
					this.bsService.checkMnMtrlTableForPhasePrm(event.getCurrentRow());
				}
			}
		}
	}

	/**
	 * Post-processes the 'import' step of three virtual-import grids: components get fl_day
	 * defaults, duplicate and self-reference checks and service verifications; stores get a bonded
	 * check; RMA codes must exist as lot attributes and be unique. Row problems found here are
	 * written into _error_message_ instead of being thrown, and importHelper.rebuildResult then
	 * refreshes the result.
	 */
	@Override
	protected void afterImport(final DataRow importParams, final DataRow result) {
		if ("import".equals(importParams.getString("step"))) {

			// 导入子表总物料
			if ("bs_mn_mtrl".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {

				// Remembers each mtrl_code,main_code pair already seen for the duplicate check
				// below.
				Map<String, String> map = new HashMap<String, String>(16);
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);

				// initImportMtrlFlDay runs on each imported row before the grid merge; the fl_day
				// step below acts on rows whose need_init_fl_day is 'y'.
				excelDataTable.forEach(row -> {
					bsService.initImportMtrlFlDay(importParams, row);
				});

				// Rows already in the on-screen grid are merged with the imported rows so the
				// duplicate checks see both; with a missing or empty grid only the imported rows
				// are checked.
				if (importParams.exists("bs_mn_mtrl")) {
					DataTable gridDataTable = importParams.getObject("bs_mn_mtrl", DataTable.class);
					if (!gridDataTable.isEmpty()) {
						dataTable = gridDataTable.mergeDataTable(excelDataTable);
					} else {
						dataTable = excelDataTable;
					}
				} else {
					dataTable = excelDataTable;
				}
				String orgCode = importParams.getString("org_code");
				String prodCode = importParams.getString("prod_code");
				String phaseCode = importParams.getString("phase_code");
				importParams.getNumeric("p_qty");
				String isBonded = importParams.getString("is_bonded");
				// Organization parameters bsp032, bsp033 and bsp034 supply fl_day for material
				// levels 1, 2 and 3 when the customer does not own the FIFO rule; level 3's value
				// also covers any other level.
				BigDecimal fifoA = bsOrgPrmService.getNumeric(orgCode, "bsp032", true);
				BigDecimal fifoB = bsOrgPrmService.getNumeric(orgCode, "bsp033", true);
				BigDecimal fifoC = bsOrgPrmService.getNumeric(orgCode, "bsp034", true);
				DataRow checkParam = new DataRowImpl();
				checkParam.setInt("fl_rule", importParams.getInt("fl_rule"));
				if (importParams.exists("cust_code")) {
					checkParam.setString("cust_code", importParams.getString("cust_code"));
				}
				// belong_cust from this service decides below whether fl_day comes from the
				// organization parameters ('n') or from the customer's fifo_a, fifo_b and fifo_c
				// ('y'); with neither value fl_day is left as imported.
				DataRow ruleMethod = bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);
				DataRow custInfo = new DataRowImpl();
				// 客户信息
				if (importParams.existsAndNotEmpty("cust_code")) {
					custInfo = bsService.getCustByCustCode(importParams);
				}
				// Copied into an effectively final variable so the row lambda can read it.
				DataRow finalCustInfo = custInfo;
				dataTable.forEach(row -> {

					row.setString("org_code", orgCode);
					row.setString("phase_code", phaseCode);
					row.setString("prod_code", prodCode);
					DataRow mtrlDt = new DataRowImpl();
					// A material that cannot be looked up records the exception message on the
					// row, and the row skips the fl_day step.
					try {
						DataRow mtrlParam = DataRowImpl.create();
						mtrlParam.setString("mtrl_code", row.getString("mtrl_code"));
						mtrlParam.setString("org_code", orgCode);
						mtrlDt = getMtrlByMtrlCode(mtrlParam);
					} catch (Exception e) {
						row.setString("_error_message_", e.getMessage());
						return;
					}

					// 按物料等级设置流转天数
					if (row.exists("need_init_fl_day") && "y".equals(row.getString("need_init_fl_day"))) {
						int mtrlLev = mtrlDt.getInt("mtrl_lev");
						if (ruleMethod.existsAndNotEmpty("belong_cust") && "n".equals(ruleMethod.getString("belong_cust"))) {
							if (1 == mtrlLev) {
								row.setNumeric("fl_day", fifoA);
							}
							if (2 == mtrlLev) {
								row.setNumeric("fl_day", fifoB);
							}
							if (3 == mtrlLev) {
								row.setNumeric("fl_day", fifoC);
							}
							if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
								row.setNumeric("fl_day", fifoC);
							}
						}
						if (ruleMethod.existsAndNotEmpty("belong_cust") && "y".equals(ruleMethod.getString("belong_cust"))) {
							if (1 == mtrlLev) {
								row.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_a")));
							}
							if (2 == mtrlLev) {
								row.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_b")));
							}
							if (3 == mtrlLev) {
								row.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
							}
							if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
								row.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
							}
						}
					}
				});

				// 联合主键判重
				List<DataRowImpl> notErrList = dataTable.stream().filter(o -> {
					return o.notExistsOrIsEmpty("_error_message_");
				}).collect(Collectors.toList());

				// The key is mtrl_code,main_code. The first occurrence is kept; a later row with
				// the same key is flagged only when its is_main is 'n', so a repeated
				// main-material row passes here. Example: two rows A,M with is_main 'n' mark the
				// second with common.record.multi.column.exists.
				for (DataRowImpl dt : notErrList) {
					List<String> columnCodes = new ArrayList<>();
					if (dt.existsAndNotEmpty("mtrl_code")) {
						columnCodes.add("mtrl_code");
					}
					if (dt.existsAndNotEmpty("main_code")) {
						columnCodes.add("main_code");
					}
					StringBuilder key = new StringBuilder();
					key.append(dt.getString("mtrl_code")).append(",").append(dt.getString("main_code"));
					String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));

					if (map.containsKey(key.toString())) {
						if ("n".equals(dt.getString("is_main"))) {
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
						}
					} else {
						map.put(key.toString(), null);
					}
				}

				// is_main为n的物料,其主料编码不能与物料编码相同
				notErrList = dataTable.stream().filter(o -> {
					return o.notExistsOrIsEmpty("_error_message_");
				}).collect(Collectors.toList());

				// Only rows that are still error-free are checked: a row with is_main 'n' may not
				// name its own mtrl_code as main_code (bs.msg.0562).
				for (DataRowImpl dt : notErrList) {
					if (dt.existsAndIsEmpty("_error_message_") && "n".equals(dt.getString("is_main"))) {
						String mainCode = dt.getString("main_code");
						String mtrlCode = dt.getString("mtrl_code");
						if (mainCode.equals(mtrlCode)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0562", mtrlCode));
						}
					}
				}

				// Each wrapper hides rows that already carry an error, lets the service check the
				// rest with the flag 'y', then appends the hidden rows at the end, so row order
				// changes after these calls.
				importVerification02(dataTable, "y");
				importVerification03(dataTable, "y");
				importVerification06(dataTable, "y");
				importVerification04(dataTable, "y");
				importVerification07(dataTable, "y");

				int wmsp0002 = bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);
				int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
				// Bonded verification 12 runs only when organization parameter bsp035 is 2 and
				// phase parameter wmsp0002 is 1.
				if (2 == bsp035 && 1 == wmsp0002) {
					importVerification12(dataTable, isBonded);
				}

				bsService.importVerification13(dataTable, "y");
				importHelper.rebuildResult(importParams, result);
			}

			// 仓库导入校验保税属性
			if ("bs_mn_store".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				// Store import passes the whole imported table with the order's bonded flag to
				// checkMoShouldEqMnStoreIsBondedAsImport, then refreshes the result.
				DataTable subImportDataTable = result.getObject("result_data", DataTable.class);
				String orgCode = importParams.getString("org_code");
				String moCode = importParams.getString("mo_code");
				String isBonded = importParams.getString("is_bonded");
				String phaseCode = importParams.getString("phase_code");
				DataRow checkParam = DataRowImpl.create();
				checkParam.setString("org_code", orgCode);
				checkParam.setString("mo_code", moCode);
				checkParam.setString("phase_code", phaseCode);
				checkParam.setString("is_bonded", isBonded);
				checkParam.setObject("bs_mn_store", subImportDataTable);
				bsService.checkMoShouldEqMnStoreIsBondedAsImport(checkParam);
				importHelper.rebuildResult(importParams, result);
			}

			// bs_mo_rma 导入
			if ("bs_mo_rma".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {

				Map<String, String> map = new HashMap<String, String>(16);
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);
				// The RMA grid is merged with the imported rows the same way as the component
				// grid.
				if (importParams.exists("bs_mo_rma")) {
					DataTable gridDataTable = importParams.getObject("bs_mo_rma", DataTable.class);
					if (!gridDataTable.isEmpty()) {
						dataTable = gridDataTable.mergeDataTable(excelDataTable);
					} else {
						dataTable = excelDataTable;
					}
				} else {
					dataTable = excelDataTable;
				}

				String orgCode = importParams.getString("org_code");
				importParams.getString("mo_code");
				String prodCode = importParams.getString("prod_code");

				new AtomicInteger();
				DataTable finalDataTable = dataTable;
				// Each rma_code must appear as a type-1 lot attribute (lpnattr_type 1) on stock of
				// the order's product in this organization; rows that fail get the
				// undefined-column message.
				for (DataRowImpl dt : dataTable.getRows()) {
					List<String> columnCodes = new ArrayList<>();

					//判断rma_code必须存在宿主批次属性中
					String sql = "select lpnattr_value rma_code  \n" + "from bs_lpn_attr a \n" + "where exists(select 1 from bs_lpn_stock x \n" + "where a.lpn_id=x.lpn_id \n" + "and x.org_code=:org_code \n" + "and mtrl_code=:prod_code \n" + "and lpnattr_value=:rma_code)\n" + "and a.lpnattr_type=1 \n";

					DataRow rmaParam = DataRowImpl.create();
					rmaParam.setString("org_code", orgCode);
					rmaParam.setString("prod_code", prodCode);
					rmaParam.setString("rma_code", dt.getString("rma_code"));

					if (!masterDaoHelper.hasData(sql, rmaParam)) {
						dt.setString("_error_message_", checkHelper.getColumnUndefinedMsg(rmaParam, new String[] { "org_code", "prod_code", "rma_code" }));
					}

					if (dt.existsAndIsEmpty("_error_message_")) {
						if (dt.existsAndNotEmpty("rma_code")) {
							columnCodes.add("rma_code");
						}
						// Among rows still without errors, the first occurrence of an rma_code is
						// accepted and stamped with org_code; later ones get
						// common.record.multi.column.exists.
						String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));

						String isUnique = map.get(unique);
						if ("y".equals(isUnique)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
						} else {
							map.put(unique, "y");
							dt.setString("org_code", orgCode);
						}
					}
				}

				importHelper.rebuildResult(importParams, result);
			}
		}
	}

	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		// Only 'complete' selects are post-processed; other select modes keep the zero figures
		// from the base SQL.
		if (!"complete".equals(selectParams.getSelectModel())) {
			return;
		}

		dataTable.forEach(b->{
			// Each row costs one query: the three figures become the per-column minimum over the
			// order's bs_mo_fst rows, so an order with several first-article rows shows the
			// smallest of each.
			String moFstSql = "select min(pspl_fst_pqty) pspl_fst_pqty, min(pspl_fst_rate) pspl_fst_rate, min(pspl_fst_times) pspl_fst_times \n" + "from bs_mo_fst where org_code=:org_code and mo_code=:mo_code";

			DataRow moFstParam = DataRowImpl.create();
			moFstParam.setString("org_code", b.getString("org_code"));
			moFstParam.setString("mo_code", b.getString("mo_code"));
			DataRow bsMoFstRow = masterDaoHelper.selectOne(moFstSql, moFstParam);

			b.setNumeric("pspl_fst_pqty", bsMoFstRow.getNumeric("pspl_fst_pqty"));
			b.setNumeric("pspl_fst_rate", bsMoFstRow.getNumeric("pspl_fst_rate"));
			b.setNumeric("pspl_fst_times", bsMoFstRow.getNumeric("pspl_fst_times"));
		});
	}

	/**
	 * Handler for check_type 22: takes the first row of the bs_mo table in the request, builds BOM
	 * components and options through createData, stamps phase and product on each component and
	 * runs the verification wrappers with the flag 'n'.
	 */
	private DataRow creatData(Params params) {
		DataTable rows = params.getObject("bs_mo", DataTable.class);

		DataRow row = rows.get(0);
		DataRow result = createData(row);

		DataTable mnMtrlTable = result.getObject("bs_mn_mtrl", DataTable.class);
		
		mnMtrlTable.forEach(o -> {
			o.setString("phase_code", row.getString("phase_code"));
			o.setString("prod_code", row.getString("prod_code"));
		});
		
		// The order of these checks matters because each wrapper moves rows that already carry an
		// error to the end; importVerification05 throws on the first duplicate instead of marking
		// it, and importVerification11 checks against the order's p_qty.
		importVerification02(mnMtrlTable, "n");
		importVerification03(mnMtrlTable, "n");
		importVerification06(mnMtrlTable, "n");
		importVerification04(mnMtrlTable, "n");
		importVerification05(mnMtrlTable);
		importVerification07(mnMtrlTable, "n");
		importVerification11(mnMtrlTable, row.getNumeric("p_qty"), "n");
		return result;
	}

	/**
	 * Builds components and options from the product's valid BOM for a new order. The passed row
	 * doubles as query parameters and is changed here by adding is_valid 'y'. A version-controlled
	 * product without a matching BOM raises bs.msg.0707 with product, version and org; any other
	 * product without one raises bs.msg.0708.
	 */
	private DataRow createData(DataRow row) {
		DataTable dsBomDt = new DataTable();
		DataTable moMnMtrl = new DataTable();
		DataRow result = new DataRowImpl();
		checkHelper.checkParams(row, "org_code", 5L);
		checkHelper.checkParams(row, "prod_code", 5L);
		
		StringBuilder querSql = new StringBuilder();
		// bs_bom_mtrl is left-joined, so a BOM header without lines returns one row with an empty
		// bom_id; the test below treats that like having no BOM.
		querSql.append("select a.is_valid, \n" + "b.*, \n" + "0 nn_qty, \n" + "0 tn_qty \n" + "from bs_bom a \n" + "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" + "where a.org_code=:org_code \n" + "and a.prod_code=:prod_code \n" + "and a.is_valid = :is_valid \n");
		String mtrlCode = row.getString("prod_code");
		String orgCode = row.getString("org_code");
		String phaseCode = row.getString("phase_code");
		String prodCode = row.getString("prod_code");
		String bomVer = row.getString("bom_ver");
		String tpCode = row.getString("tp_code");

		// 只查询已生效的BOM
		row.setString("is_valid", "y");
		// 查询物料信息
		DataRow mtrlParam = DataRowImpl.create();
		mtrlParam.setString("mtrl_code", mtrlCode);
		mtrlParam.setString("org_code", orgCode);
		DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
		// 物料是否启用版本管理
		if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
			// A version-controlled product matches bom_ver exactly; otherwise only BOMs with a
			// null or empty version qualify.
			querSql.append(" and a.bom_ver=:bom_ver ");
		} else {
			// 没启用版本管理的时候,版本号等于空、''
			querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
		}
		dsBomDt = this.masterDaoHelper.select(querSql.toString(), row);
		System.out.println("dsBomDt查询出来的数据: " + dsBomDt.getRows());
		List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> {
			return o.notExistsOrIsEmpty("bom_id");
		}).collect(Collectors.toList());

		// Success needs at least one row and no row with an empty bom_id.
		if (!dsBomDt.isEmpty() && dsBomDtIsNullJude.size() <= 0) {

			DataRow dealBomDtParam = DataRowImpl.create();
			dealBomDtParam.setObject("row", row);
			dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
			dealBomDtParam.setObject("mtrl_dt", mtrlDt);
			// createDataForDsBomDt turns the BOM lines into order components using the order row
			// and the material master; options are then derived from those components with
			// bsGetMoSkuTn.
			moMnMtrl = bsService.createDataForDsBomDt(dealBomDtParam);
			System.out.println("dsBomDt处理后的数据: " + moMnMtrl.getRows());
			result.setObject("bs_mn_mtrl", moMnMtrl);

			Params params = new Params();
			params.setString("org_code", orgCode);
			params.setString("prod_code", prodCode);
			params.setString("phase_code", phaseCode);
			params.setObject("ds_mn_mtrl", moMnMtrl);
			params.setString("tp_code", tpCode);
			params.setString("bom_ver", bomVer);
			DataTable tmpOpts = bsService.bsGetMoSkuTn(params);
			result.setObject("bs_mn_opts", tmpOpts);

			return result;
		} else if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
		} else {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
		}
	}

	/**
	 * 
	 * 复杂制令判断并拆分.
	 * 
	 * @param params
	 *            额外参数
	 *
	 */
	private void isComplexMo(DataRow params) {
		// Splits a complex order into child orders, one per sub-plan whose vm_wplan_code is this
		// order's plan (excluding the plan itself). No sub-plan raises bs.msg.0540, exactly one
		// raises bs.msg.0541, and a sub-plan without components raises bs.msg.0542.
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String wplanCode = params.getString("wplan_code");
		int moType = params.getInt("mo_type");
		String prodCode = params.getString("prod_code");
		DataRow wplanParam = DataRowImpl.create();

		wplanParam.setString("org_code", orgCode);
		wplanParam.setString("wplan_code", wplanCode);

		// 获取子工艺
		String sonWplanSql = bsMoService.getWplanSql()
				+ "where org_code= :org_code and vm_wplan_code= :wplan_code and wplan_code<> :wplan_code";
		DataTable dsWplan = masterDaoHelper.select(sonWplanSql, wplanParam);
		if (dsWplan.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0540", new Object[] { wplanCode }));
		} else if (dsWplan.size() == 1) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541", new Object[] { wplanCode }));
		}

		// 获取子BOM
		String dsMnSql = bsMoService.getWplanMnMtrlSql() + " a \n"
				+ "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code=:org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code) and bom_side=0";
		String dsOptsSql = bsMoService.getWplanMnMtrlOptsSql() + " a \n"
				+ "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code= :org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code)";
		// Components (bom_side 0 only) and options of all sub-plans are read in two queries and
		// split per plan in memory below.
		DataTable dsMn = masterDaoHelper.select(dsMnSql, wplanParam);
		DataTable dsOpts = masterDaoHelper.select(dsOptsSql, wplanParam);

		// 循环插入子工艺、子BOM
		dsWplan.forEach(wplanRow -> {

			String wplanCodeRow = wplanRow.getString("wplan_code");

			DataTable dsSubMn = new DataTable();
			DataTable dsSubOpts = new DataTable();

			dsSubMn.addRows(dsMn.stream().filter(o -> wplanCodeRow.equals(o.getString("wplan_code")))
					.collect(Collectors.toList()));
			dsSubOpts.addRows(dsOpts.stream().filter(o -> wplanCodeRow.equals(o.getString("wplan_code")))
					.collect(Collectors.toList()));

			if (dsSubMn.isEmpty()) {
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.0542", new Object[] { wplanCode, wplanCodeRow }));
			}

			// 插入子工艺
			DataRow bsMoParam = DataRowImpl.create();
			// The child code is the sub-plan code, '-', and its phase code; for example plan WP01
			// in phase P1 gives WP01-P1.
			bsMoParam.setString("mo_code", new StringBuilder(wplanRow.getString("wplan_code")).append("-")
					.append(wplanRow.getString("phase_code")).toString());
			bsMoParam.setString("org_code", wplanRow.getString("org_code"));
			bsMoParam.setString("phase_code", wplanRow.getString("phase_code"));
			bsMoParam.setString("wplan_code", wplanRow.getString("wplan_code"));
			bsMoParam.setString("erp_mo", wplanRow.getString("erp_mo"));
			bsMoParam.setInt("mo_type", wplanRow.getInt("mo_type"));
			bsMoParam.setString("prod_code", wplanRow.getString("prod_code"));
			bsMoParam.setString("cust_code", wplanRow.getString("cust_code"));
			bsMoParam.setNumeric("p_qty", wplanRow.getNumeric("p_qty"));
			bsMoParam.setDate("delivery_date", wplanRow.getDate("delivery_date"));
			// Children take the parent's start and end but every other order field from their
			// sub-plan.
			bsMoParam.setDate("init_pbdate", params.getDate("init_pbdate"));
			bsMoParam.setDate("init_pedate", params.getDate("init_pedate"));

			bsMoParam.setString("is_outs", wplanRow.getString("is_outs"));
			bsMoParam.setString("sup_code", wplanRow.getString("sup_code"));

			bsMoParam.setString("bom_ver", wplanRow.getString("bom_ver"));
			bsMoParam.setString("prod_sku_code", wplanRow.getString("prod_sku_code"));
			bsMoParam.setString("prod_lotno", wplanRow.getString("prod_lotno"));
			bsMoParam.setString("mtrl_lotno", wplanRow.getString("mtrl_lotno"));

			// Children are created with is_cancel 'y', cal_res_type 1 and include_pos 1, and point
			// back to the parent through complex_mo_code.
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

			// 插入子BOM
			for (int i = 0; i < dsSubMn.size(); i++) {
				DataRow dsSubMnRow = dsSubMn.get(i);
				// Each child component gets the child code, source type 2 and zero audit
				// quantities.
				dsSubMnRow.setString("mn_code", bsMoParam.getString("mo_code"));
				dsSubMnRow.setInt("mn_src_type", 2);
				dsSubMnRow.setString("not_merge", "n");
				dsSubMnRow.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
				dsSubMnRow.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
				dsSubMnRow.setInt("mn_src_type", 2);
			}

			// 按制令类型处理子BOM
			if (1 == moType || 2 == moType) {
				// The mo_type check uses the parent order's mo_type and prod_code, not the
				// sub-plan's.
				DataRow judeParams = DataRowImpl.create();
				judeParams.setString("prod_code", prodCode);
				judeParams.setObject("bs_mn_mtrl", dsSubMn);
				judeParams.setInt("mo_type", moType);
				bsService.judeMoTyeToBsMnMtrl(judeParams);
			}

			masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);

			// 插入子OPTS
			for (int i = 0; i < dsSubOpts.size(); i++) {
				DataRow dsSunOptsRow = dsSubOpts.get(i);
				dsSunOptsRow.setString("mn_code", bsMoParam.getString("mo_code"));
			}
			masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);

		});

	}

	@ResponseBody
	@RequestMapping(value = { "/getMoFstInfo" }, method = { RequestMethod.POST })
	public DataRow getMoFstInfo(@RequestBody final Params params) {

		// Returns the minimum first-article quantity, rate and times over the order's bs_mo_fst
		// rows, with 0 for each when no row exists, whereas afterSelect copies the raw minima.
		DataRow dataReturn = new DataRowImpl();
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");

		DataRow param = DataRowImpl.create();
		param.setString("org_code", orgCode);
		param.setString("mo_code", moCode);

		String sql = "select \n"
				+ "case when min(pspl_fst_pqty) is null then 0 else min(pspl_fst_pqty) end pspl_fst_pqty,\n"
				+ "case when min(pspl_fst_rate) is null then 0 else min(pspl_fst_rate) end pspl_fst_rate,\n"
				+ "case when min(pspl_fst_times) is null then 0 else min(pspl_fst_times) end pspl_fst_times\n"
				+ "from bs_mo_fst where org_code= :org_code and mo_code= :mo_code";

		DataRow dataRow = masterDaoHelper.selectOne(sql, param);

		return dataRow;
	}

	private DataRow getMtrlByMtrlCode(DataRow params) {
		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("model_code", "bs_mtrl");
		// Fetches the material master through checkData with check_type 9; afterImport catches
		// whatever this throws and records the message on the row.
		mtrlParams.setLong("check_type", 9L);
		// 厂区
		mtrlParams.setString("org_code", params.getString("org_code"));
		// 物料
		mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));

		DataRow result = this.checkHelper.checkData(mtrlParams);
		return result;
	}

	/**
	 * Looks up a customer by cust_code alone, without org_code.
	 */
	private DataRow getCustByCustCode(DataRow params) {
		DataRow custParams = DataRowImpl.create();
		custParams.setString("model_code", "bs_cust");
		custParams.setLong("check_type", 1L);
		// 客户
		custParams.setString("cust_code", params.getString("cust_code"));

		DataRow result = this.checkHelper.checkData(custParams);
		return result;
	}

	/**
	 * Looks up a route by org and tp_code with check_type 1.
	 */
	private DataRow getTpInfoByTpCode(DataRow params) {
		DataRow tpParams = DataRowImpl.create();
		tpParams.setString("model_code", "bs_tp");
		tpParams.setLong("check_type", 1L);
		// 厂区
		tpParams.setString("org_code", params.getString("org_code"));
		// 供应商
		tpParams.setString("tp_code", params.getString("tp_code"));

		DataRow result = this.checkHelper.checkData(tpParams);
		return result;
	}

	/**
	 * 查询主制令组信息.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	@ResponseBody
	@RequestMapping(value = { "/getMoGroup" }, method = { RequestMethod.POST })
	public DataRow getMoGroup(@RequestBody final Params params) {

		// Lists the distinct non-empty group names of open orders in the phase (mo_stat not 4,
		// neither cancelled nor closed), in descending order; a pl_code narrows the list to orders
		// scheduled on that line.
		this.checkHelper.checkParams(params, "org_code", 3L); // 厂区
		this.checkHelper.checkParams(params, "phase_code", 3L); // 工序

		final DataRow result = new DataRowImpl();
		StringBuilder querySql = new StringBuilder();

		querySql.append("select a.mo_grp \n").append("from bs_mo a \n")
				.append("left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n")
				.append("left join bs_pl d on c.org_code=d.org_code and c.pl_code=d.pl_code \n")
				.append("where a.org_code=:org_code \n").append("and a.phase_code=:phase_code \n")
				.append("and a.mo_stat<>4 and a.is_cancel='n' \n").append("and a.is_over='n' \n")
				.append("and case when a.mo_grp='' or a.mo_grp is null then N'-' else a.mo_grp end<>N'-' \n");
		if (params.existsAndNotEmpty("pl_code")) {
			querySql.append(" and d.pl_code=:pl_code ");
		}
		querySql.append(" group by a.mo_grp order by a.mo_grp desc ");
		DataTable moGroupTable = this.masterDaoHelper.select(querySql.toString(), params);

		result.setObject("mo_group", moGroupTable);

		return result;
	}

	/**
	 * 添加制令组.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	private DataRow addToMoGrps(final Params params) {
		return this.bsService.addToMoGrps(params);
	}

	@SuppressWarnings("unused")
	private DataRow getMoGroupDt(final Params params) {
		// phase_type 1 is written into the caller's params before the service reads the group's
		// detail rows.
		this.checkHelper.checkParams(params, "org_code", 3L); // 厂区
		this.checkHelper.checkParams(params, "mo_grp", 3L); // 制令组别
		DataRow result = new DataRowImpl();
		params.setInt("phase_type", 1);
		DataRow groupDtResult = this.bsService.getMoGrpDt(params);
		result.setObject("group_dt", groupDtResult.getObject("group_dt", DataTable.class));
		return result;
	}

	/**
	 * 判断组别明细是否有修改.
	 *
	 * @param params
	 *            交易参数
	 * @return 得到的结果
	 */
	@SuppressWarnings("unused")
	private DataRow checkMoGrpDtHaveChange(final Params params) {
		// 查询制令明细
		DataTable groupDt = this.getMoGroupDt(params).getObject("group_dt", DataTable.class);
		// The current detail is loaded first and handed to the service as group_dt for the
		// comparison.
		params.setObject("group_dt", groupDt);
		return this.bsService.checkMoGrpDtHaveChange(params);
	}

	/**
	 * 计算相似度.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	private DataRow calculateSimilarity(final Params params) {
		this.checkHelper.checkParams(params, "org_code", 3L); // 厂区

		return this.getSimilarity(params);
	}

	/**
	 * 获取组明细相似度.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	private DataRow getSimilarity(final Params params) {
		// Computes save_raet, the share of distinct materials used by every listed order. A
		// material counts for an order when its quantity is positive: tn_qty, or tn_qty_s when
		// phase parameter bsp0001 holds a value other than '0'. Example: orders using {A,B}, {A,C}
		// and {A,D} share one of four materials, giving 25.
		DataTable dsMoGrpDt = params.getObject("ds_mo_grp_dt", DataTable.class);
		List<String> moCodeList = new ArrayList<String>();
		int count = 0;

		// An empty list binds the text '' as the only code and count 0, so no materials are found
		// and the result is 0.
		if (dsMoGrpDt.isEmpty()) {
			moCodeList.add("''");
		} else {
			moCodeList = dsMoGrpDt.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
			count = moCodeList.size();
		}
		StringBuilder str = new StringBuilder();

		str.append("with tmp_mtrl as \n").append("(select a.mo_code, b.mtrl_code \n").append("from bs_mo a \n")
				.append("inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n")
				.append("left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='bsp0001' \n")
				.append("where 1=1 and a.org_code=:org_code and a.mo_code in (:mo_code_list) ");

		str.append(
				" and case when c.phase_prm_value='0' or c.phase_prm_code is null or c.phase_prm_code='' then b.tn_qty else b.tn_qty_s end >0 \n");

		str.append("group by a.mo_code,b.mtrl_code), \n");
		str.append(
				"tmp_same as ( select mtrl_code from tmp_mtrl group by mtrl_code having count(1)=:count ), \n");
		str.append("tmp_all as ( select mtrl_code from tmp_mtrl group by mtrl_code ) \n");
		str.append(
				"select round(case when a.all_cn is null or a.all_cn = 0 or b.same_cn is null then 0 else b.same_cn*100/a.all_cn end,2) save_raet \n");
		str.append("from (select count(1) all_cn from tmp_all) a \n");
		str.append("left join (select count(1) same_cn from tmp_same) b on 1=1");

		DataRow queryParam = DataRowImpl.create();
		queryParam.setString("org_code", params.getString("org_code"));
		queryParam.setObject("mo_code_list", moCodeList);
		queryParam.setInt("count", count);

		DataRow groupDt = this.masterDaoHelper.selectOne(str.toString(), queryParam);

		return groupDt;
	}

	/**
	 * 查询可加入制令组的制令,排除已在组别列表中的制令.
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	private DataRow queryMoGrpList(final Params params) {
		// Finds orders that can join a group: same org and phase, mo_stat 1, 2 or 5, not cancelled
		// or closed, mo_type 0 or 3, include_pos 1, with no group or the group named in mo_grp,
		// and not in the caller's list. A pl_code narrows to that scheduled line.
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
		str.append("  and a.mo_stat in (1,2,5) \n");
		str.append("  and a.is_cancel=N'n' \n");
		str.append("  and a.is_over=N'n' \n");
		str.append("  and case when a.mo_grp='' or a.mo_grp is null or a.mo_grp=:mo_grp then N'-' else a.mo_grp end = N'-' \n ");
		str.append("and a.mo_type in (0,3) \n");
		str.append(" and a.include_pos= 1  \n  ");
		str.append(" and a.phase_code=:phase_code\n");
		str.append("   and a.mo_code not in (:mo_code_list) ");

		if (params.existsAndNotEmpty("pl_code")) {
			str.append(" and b.pl_code=:pl_code ");
		}

		str.append(" order by a.phase_code,b.pl_code,b.pbdate ");

		DataTable moGrpDt = new DataTable();

		List<String> moCodeList = bsMoGrpList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());

		// 制令代码集合为空.
		if (moCodeList.isEmpty()) {
			// An empty list binds a single space for the not-in filter.
			params.setString("mo_code_list", " ");
			moGrpDt = this.masterDaoHelper.select(str.toString(), params);
		} else {
			// Longer lists are bound in chunks of 500 codes with one query per chunk, and the
			// results are concatenated.
			List<List<String>> moCodeListForLoop = BsUtils.splitList(moCodeList, 500);
			for (List<String> moCodeListGroup : moCodeListForLoop) {
				params.setObject("mo_code_list", moCodeListGroup);
				DataTable moGrpDtGroup = this.masterDaoHelper.select(str.toString(), params);
				moGrpDt.addRows(moGrpDtGroup.getRows());
			}
		}

		// Each result row gets a fresh global_id for the grid.
		for (int i = 0; i < moGrpDt.size(); i++) {
			DataRow groupRow = moGrpDt.get(i);
			groupRow.setString("global_id", this.uuidHelper.next());
		}

		result.setObject("mo_grp_dt", moGrpDt);
		return result;
	}

	/**
	 * 将当前制令移出制令组.
	 * 
	 * @param params
	 *            额外参数
	 * @return 交易结果
	 */
	private DataRow remFromMoGrps(@RequestBody final Params params) {
		return this.bsService.remFromMoGrps(params);

	}

	/**
	 * 保存制令组.
	 * 
	 * @param params
	 *            额外参数
	 * @return 交易结果
	 */
	@ResponseBody
	@RequestMapping(value = { "/saveMoGrp" }, method = { RequestMethod.POST })
	@MasterTransactional
	public DataRow saveMoGrp(@RequestBody final Params params) {

		// A mo_grp of 'add_group' asks for a new group, so a code is drawn from the BS_MO_GRP
		// numbering rule; otherwise mo_grp_code is passed empty. phase_type 1 and is_smt 'n' are
		// fixed before the service saves, inside one master transaction.
		params.setInt("phase_type", 1);
		String moGrp = params.getString("mo_grp");
		String moGrpCode = "";
		if ("add_group".equals(moGrp)) {
			DataRow moGrpParams = new DataRowImpl();
			moGrpParams.setString("org_code", params.getString("org_code"));
			moGrpParams.setString("dn_rule_code", "BS_MO_GRP");
			moGrpCode = this.bsService.createCode(moGrpParams);
		}
		params.setString("mo_grp_code", moGrpCode);
		params.setString("is_smt", "n");
		return this.bsService.saveMoGrp(params);
	}

	/**
	 * 制令取消
	 * 
	 * @param params
	 *            额外参数
	 * @return 运行结果
	 */
	@ResponseBody
	@RequestMapping(value = { "/moCancel" }, method = { RequestMethod.POST })
	public DataRow moCancel(@RequestBody final Params params) {
		// 制令取消前,制令状态检查
		DataRow dsMo = bsMoCheckCancelOrDel(params);

		// Cancels one order after bsMoCheckCancelOrDel has passed: bs_mo gets is_cancel 'y', the
		// current user, server time and the optional cause.
		DataRow updateMoParam = DataRowImpl.create();
		updateMoParam.setString("is_cancel", "y");
		updateMoParam.setString("cancel_user", this.requestHelper.getUser().getUserCode());
		updateMoParam.setDate("cancel_date", this.masterDaoHelper.getServerDateTime());

		if (params.existsAndNotEmpty("cancel_cause")) {
			updateMoParam.setString("cancel_cause", params.getString("cancel_cause"));
		}

		// The old_ fields carry the request's keys and the values the check just read, which
		// identify the stored row for updateTable.
		updateMoParam.setObject("old_is_cancel", "n");
		updateMoParam.setObject("old_cancel_user", dsMo.getObject("cancel_user"));
		updateMoParam.setObject("old_cancel_date", dsMo.getObject("cancel_date"));
		updateMoParam.setObject("old_cancel_cause", dsMo.getObject("cancel_cause"));

		updateMoParam.setObject("old_org_code", params.getObject("org_code"));
		updateMoParam.setObject("old_mo_code", params.getObject("mo_code"));
		updateMoParam.setObject("old_is_over", dsMo.getObject("is_over"));
		updateMoParam.setObject("old_mo_stat", dsMo.getObject("mo_stat"));

		masterDaoHelper.updateTable("bs_mo", updateMoParam);

		// 保存制令单据日志表
		BsLogDto bsLogDto = new BsLogDto();
		// Logs event EVT_BS00011 with old and new cancel flag, date, user and cause.
		bsLogDto.getBody().setString("org_code", params.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
		bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);
		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.setObject("old_is_cancel", "n");
		otherRow.setObject("is_cancel", "y");

		otherRow.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
		otherRow.setObject("cancel_date", updateMoParam.getDate("cancel_date"));

		otherRow.setObject("old_cancel_user", dsMo.getString("cancel_user"));
		otherRow.setObject("cancel_user", updateMoParam.getString("cancel_user"));

		otherRow.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
		otherRow.setObject("cancel_cause", params.getString("cancel_cause"));
		this.bsService.insertBsDocLog(bsLogDto);

		// 获取制令下lpn_mp_stat为1的LPN记录
		String dsLpnSql = "select org_code, mn_inc, lpn_id, lpn, mtrl_code, lpn_mp_stat \n" + "from bs_mn_lpn \n"
				+ "where org_code = :org_code \n" + "and mn_code = :mo_code \n" + "and lpn_mp_stat = 1 ";

		// Every LPN of the order with lpn_mp_stat 1 is moved to 4, keyed by its mn_inc and current
		// status, and each move gets its own log entry.
		DataTable dsLpn = this.masterDaoHelper.select(dsLpnSql, params);

		for (int i = 0; i < dsLpn.size(); i++) {
			DataRow dsLpnRow = dsLpn.get(i);
			DataRow updateDsLpnParam = DataRowImpl.create();
			updateDsLpnParam.setInt("lpn_mp_stat", 4);
			updateDsLpnParam.setObject("old_lpn_mp_stat", dsLpnRow.getObject("lpn_mp_stat"));

			updateDsLpnParam.setObject("old_mn_inc", dsLpnRow.getObject("mn_inc"));

			masterDaoHelper.updateTable("bs_mn_lpn", updateDsLpnParam);

			insertBsLog(dsLpnRow);

		}
		// Returns the update row, so the caller sees the new cancel user and date.
		return updateMoParam;

	}

    /**
     * Logs one LPN status move from its lpn_mp_stat to 4 under EVT_BS00011, the same event code as
     * the cancel itself, through insertBsLog rather than insertBsDocLog.
     */
    private void insertBsLog(DataRow dsLpnRow){
        BsLogDto bsLogDto= new BsLogDto();
        bsLogDto.getBody().setString("org_code", dsLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("lpn_id", dsLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", dsLpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", dsLpnRow.getString("mtrl_code"));
        DataRow updatePrams = new DataRowImpl();
        updatePrams.setInt("lpn_mp_stat", 4);
        updatePrams.setInt("old_lpn_mp_stat", dsLpnRow.getInt("lpn_mp_stat"));
        bsLogDto.add("bs_mn_lpn").addAll(updatePrams);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Batch delete. A request row with a plan collects every order of that plan's wplan_code_org
     * family, a row without one collects just the named order. Each collected order must be in
     * mo_stat 1, pass bsMoCheckCancelOrDel and have no LPN, no reported quantity and no mes_mo_lb
     * record. Passing orders are queued in dsDel, and deletion runs per org and plan through
     * bsInnerDelMo; the result reports counts and a few error messages.
     */
    @ResponseBody
    @RequestMapping(value = "/delMo", method = RequestMethod.POST)
    public DataRow delMo(@RequestBody final Params params){
        DataRow result=new DataRowImpl();
        DataTable dsDelMo = params.getObject("ds_del_mo", DataTable.class);
        List<String> moSpBoms = new ArrayList<>();
        //统计ds_mo成功删除的数量,ng的次数,暂存MO返回消息
        int okNum=0,ngNum=0;
        DataTable dsDel=new DataTable();
        // aFlg becomes 'y' once an order of the current request row fails a delete check; it is
        // reset for each request row.
        String aFlg="n";
        StringBuilder errMsg=new StringBuilder();
        //临时计划数据
        DataTable tmpWplan = new DataTable();
        // Holds the wplan_code_org of the current plan; empty when the plan has none.
        String aWplanCodeOrg="";
        for(int i=0;i<dsDelMo.size();i++){
            aFlg = "n";
            boolean statFlag = false;
            DataRow dsDelMoRow = dsDelMo.get(i);
            String orgCode=dsDelMoRow.getString("org_code");
            String moCode=dsDelMoRow.getString("mo_code");
            String wplanCode;
            // tmpWplan remembers org and plan pairs already handled, so a later request row for
            // the same plan is skipped.
            if(dsDelMoRow.existsAndNotEmpty("wplan_code")){
                wplanCode=dsDelMoRow.getString("wplan_code");
            }else {
                wplanCode="";
            }
            StringBuilder dsMoSql=new StringBuilder();
            DataTable dsMo = new DataTable();
            if(!wplanCode.isEmpty()) {
                boolean judgeExistWplanCode = tmpWplan.stream().anyMatch(o -> orgCode.equals(o.getString("org_code")) && wplanCode.equals(o.getString("wplan_code")));
                if (judgeExistWplanCode) {
                    continue;
                }
                // Reads the largest wplan_code_org among plans whose code or wplan_code_org equals
                // the given code.
                String wplanSql = "select max(wplan_code_org) wplan_code_org \n"
                                + "from bs_wplan \n"
                                + "where org_code = :org_code \n"
                                + "and (wplan_code=:awplan_code or wplan_code_org=:awplan_code)";
                DataRow wplanParam = DataRowImpl.create();
                wplanParam.setString("org_code", orgCode);
                wplanParam.setString("awplan_code", wplanCode);
                DataRow wplanRow = masterDaoHelper.selectOne(wplanSql, wplanParam);
                aWplanCodeOrg = "";
                if(wplanRow != null && wplanRow.existsAndNotEmpty("wplan_code_org")){
                    aWplanCodeOrg = wplanRow.getString("wplan_code_org");
                }
            }else{
                DataRow dsMoParam = DataRowImpl.create();
                dsMoParam.setString("org_code", orgCode);
                dsMoSql.append(" select bs_mo.* \n" +
                        "from bs_mo \n" +
                        "where bs_mo.org_code=:org_code \n");
                dsMoSql.append(" and bs_mo.mo_code=:mo_code ");
                dsMoParam.setString("mo_code",dsDelMoRow.getString("mo_code"));
                dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
            }
            if(!wplanCode.isEmpty()) {
                // Without a wplan_code_org, only orders with exactly this wplan_code are
                // collected.
                if (aWplanCodeOrg.isEmpty()) {
                    DataRow dsMoParam = DataRowImpl.create();
                    dsMoParam.setString("org_code", orgCode);
                    dsMoSql.append(" select bs_mo.* \n" +
                            "from bs_mo \n" +
                            "where bs_mo.org_code=:org_code \n");
                    dsMoSql.append(" and bs_mo.wplan_code=:wplan_code ");
                    dsMoParam.setString("wplan_code",wplanCode);
                    dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
                }else{
                    DataRow dsMoParam = DataRowImpl.create();
                    dsMoParam.setString("org_code", dsDelMoRow.getString("org_code"));
                    dsMoParam.setString("awplan_code_org", aWplanCodeOrg);
                    dsMoSql.append(" select bs_mo.* \n" +
                            "from bs_mo \n" +
                            "where bs_mo.org_code=:org_code \n");
                    // With one, orders of every plan whose wplan_code or wplan_code_org equals it
                    // are collected.
                    dsMoSql.append("and exists(select 1 from bs_wplan x where bs_mo.org_code=x.org_code and bs_mo.wplan_code=x.wplan_code and (x.wplan_code_org = :awplan_code_org or x.wplan_code = :awplan_code_org))");
                    dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
                }
            }
            for (int j = 0; j < dsMo.size() ; j++) {
                DataRow row = dsMo.get(j);
                try {
                    // Any collected order outside mo_stat 1 flags the request row, and the row is
                    // then skipped entirely, so none of its orders is queued.
                    checkHelper.checkStat(row, "mo_code", "mo_stat", 1);
                } catch (Exception e){
                    String message = e.getMessage();
                    // ngNum counts every failure; a message is appended only while the count
                    // before this failure is at most 3.
                    if (ngNum++ <= 3) {
                        if (errMsg.length() > 0) errMsg.append("\n");
                        errMsg.append(message);
                    }
                    statFlag=true;
                }
            }
            if (statFlag) {
                continue;
            }
            // Finding no order counts as one failure with the undefined-record message.
            if (dsMo.isEmpty()){
                //错误数量>3,就不再返回错误消息
                String message = checkHelper.getColumnUndefinedMsg(dsDelMoRow, new String[]{"mo_code", "org_code"});
                if (ngNum++ <= 3) {
                    if (errMsg.length() > 0) errMsg.append("\n");
                    errMsg.append(message);
                }
            }else{
                for(int j=0;j<dsMo.size();j++) {
                    DataRow dsMoRow = dsMo.get(j);
                    //数据库删除校验
                    DataRow checkParam = DataRowImpl.create();
                    checkParam.setString("org_code", dsMoRow.getString("org_code"));
                    checkParam.setString("mo_code", dsMoRow.getString("mo_code"));
                    try{ 
                        // Throws for cancelled, closed, wrongly stated, loading, running or
                        // transferred orders; the catch below records the message.
                        bsMoCheckCancelOrDel(checkParam);
                        String dsLpnSql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
                        DataRow dsLpnParam = DataRowImpl.create();
                        dsLpnParam.setString("org_code", dsMoRow.getString("org_code"));
                        dsLpnParam.setString("mo_code", dsMoRow.getString("mo_code"));
                        // An order with any bs_mn_lpn row cannot be deleted (bs.msg.0683).
                        boolean statUse = masterDaoHelper.hasData(dsLpnSql, dsLpnParam);
                        if (statUse) {
                            String message = messageHelper.getAsFormat("bs.msg.0683", dsMoRow.getString("mo_code"));
                            if (ngNum++ <= 3) {
                                if (errMsg.length() > 0) errMsg.append("\n");
                                errMsg.append(message);
                            }
                            aFlg = "y";
                            continue;
                        }
                        //校验制造令已生产数量是否有<>0,有则不允许删除
                        String dsQtySql = "select 1 \n" +
                                "from bs_mo_prog \n" +
                                "where org_code=:org_code \n" +
                                "and mo_code=:mo_code \n" +
                                "and t_qty>0 \n" +
                                "union all \n" +
                                "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_tqty>0";
                        DataRow dsQtyParam = DataRowImpl.create();
                        dsQtyParam.setString("org_code", dsMoRow.getString("org_code"));
                        dsQtyParam.setString("mo_code", dsMoRow.getString("mo_code"));
                        // Reported quantity on the progress header or on any step blocks deletion
                        // (bs.msg.0684).
                        statUse = masterDaoHelper.hasData(dsQtySql, dsQtyParam);
                        if (statUse) {
                            String message = messageHelper.getAsFormat("bs.msg.0684", dsMoRow.getString("mo_code"));
                            if (ngNum++ <= 3) {
                                if (errMsg.length() > 0) errMsg.append("\n");
                                errMsg.append(message);
                            }
                            aFlg = "y";
                            continue;
                        }

                        //删除制造令，判断制造令是否存在于拉布管理
                        String dsLbSql = "select 1 \n" +
                                "from mes_mo_lb \n" +
                                "where org_code = :org_code \n" +
                                "and mo_code = :mo_code";
                        DataRow dsLpParam = DataRowImpl.create();
                        dsLpParam.setString("org_code", dsMoRow.getString("org_code"));
                        dsLpParam.setString("mo_code", dsMoRow.getString("mo_code"));
                        // An order referenced by mes_mo_lb blocks deletion (bs.msg.3029).
                        boolean statLb = masterDaoHelper.hasData(dsLbSql, dsLpParam);
                        if(statLb){
                            String message = messageHelper.getAsFormat("bs.msg.3029",dsMoRow.getString("mo_code"));
                            if (ngNum++ <= 3) {
                                if (errMsg.length() > 0) errMsg.append("\n");
                                errMsg.append(message);
                            }
                            aFlg = "y";
                            continue;
                        }
                    }
                    catch (Exception e){
                        if (ngNum++ <= 3) {
                            if (errMsg.length() > 0) errMsg.append("\n");
                            errMsg.append(e.getMessage());
                        }
                        aFlg = "y";
                        continue;
                    }
                    // Once an earlier order of this request row failed, aFlg stays 'y' and later
                    // orders of the same row are not queued either.
                    if("n".equals(aFlg)){
                        DataRow dsDelRow= DataRowImpl.create();
                        dsDelRow.setString("org_code",dsMoRow.getString("org_code"));
                        dsDelRow.setString("wplan_code",dsMoRow.getString("wplan_code"));
                        dsDelRow.setString("mo_code",dsMoRow.getString("mo_code"));
                        dsDelRow.setString("is_complex_mo",dsMoRow.getString("is_complex_mo"));
                        dsDelRow.setInt("mo_stat",dsMoRow.getInt("mo_stat"));
                        dsDelRow.setString("is_tf_lock",dsMoRow.getString("is_tf_lock"));
                        dsDelRow.setString("is_prochk",dsMoRow.getString("is_prochk"));
                        dsDel.add((DataRowImpl)dsDelRow);
                    }
                }
                //记录已处理的计划,后续同一计划的行不再重复处理
                if(!wplanCode.isEmpty()){
                    // Every plan the collected orders belong to is marked as handled.
                    List<String> wplanCodeList = dsMo.stream().map(o -> o.getString("wplan_code")).distinct().collect(Collectors.toList());
                    wplanCodeList.forEach(row9 -> {
                        DataRowImpl tempWplanParam = new DataRowImpl();
                        tempWplanParam.setString("org_code",orgCode);
                        tempWplanParam.setString("wplan_code",row9);
                        tmpWplan.add(tempWplanParam);
                    });
                }
                // For a plan, one failed order removes all of that plan's already queued orders
                // from dsDel; keys are org_code and mo_code concatenated.
                if("y".equals(aFlg) && !wplanCode.isEmpty()){
                    List<String> moList = new ArrayList<>(16);
                    dsMo.forEach(row9 -> {
                        moList.add(dsDelMoRow.getString("org_code")+row9.getString("mo_code"));
                    });
                    if(!moList.isEmpty()){
                        List<DataRowImpl> dsDelList = dsDel.stream().filter(o -> !moList.contains(o.getString("org_code")+o.getString("mo_code"))).collect(Collectors.toList());
                        dsDel.clear();
                        dsDel.addRows(dsDelList);
                    }
                }
            }
        }
        // Nothing to delete: with no failures the plain summary is used, otherwise ngNum is set to
        // the request size so every requested row counts as failed.
        if(dsDel.isEmpty()){
            String message = "";
            if(ngNum == 0){
                message = messageHelper.getAsFormat("common.ui.batch.operator.msg",dsDelMo.size(),dsDelMo.size()-ngNum,ngNum);
            }else {
                ngNum = dsDelMo.size();
                message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",dsDelMo.size(),(dsDelMo.size()-ngNum),ngNum) + "\n" + errMsg;
            }
            result.setString("result_message", message);
            result.setInt("total_count", dsDelMo.size());
            result.setInt("total_success_count", dsDelMo.size() - ngNum);
            result.setInt("total_error_count", ngNum);
            return result;
        }
        while (dsDel.isNotEmpty()){
            int dsDelSize = dsDel.size();
            // Deletes in groups taken from the last queued row: all queued rows with the same org
            // and wplan_code go together, where an empty plan code groups every plan-less order of
            // that org, and the group is then removed from dsDel.
            DataRow dsDelRow = dsDel.get(dsDelSize-1);
            String orgCode = dsDelRow.getString("org_code");
            String wplanCode = dsDelRow.getString("wplan_code");
            DataTable dsSubDel = new DataTable();
            //不关注合批只关注组织和建议计划
            List<DataRowImpl> dsSubDelList = dsDel.stream().filter(o -> wplanCode.equals(o.getString("wplan_code")) && orgCode.equals(o.getString("org_code"))).collect(Collectors.toList());
            dsSubDel.addRows(dsSubDelList);
            for (int j = 0; j < dsSubDel.size(); j++) {
                DataRow dsSubDelRow = dsSubDel.get(j);
                //调用删除MO
                bsService.bsInnerDelMo(dsSubDelRow);
                //无计划时逐条计数,有计划时按整组计数
                if(wplanCode.isEmpty()){ okNum++; }
            }
            if(!wplanCode.isEmpty()){ okNum += dsSubDel.size(); }
            //移除当前的记录
            List<DataRowImpl> newDsDel = dsDel.stream().filter(o -> !orgCode.equals(o.getString("org_code")) || !(wplanCode.equals(o.getString("wplan_code")))).collect(Collectors.toList());
            dsDel.clear();
            dsDel.addRows(newDsDel);
        }
        String message = "";
        // The reported counts are per request row: successes are requested rows minus ngNum.
        if(ngNum == 0){
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",dsDelMo.size(),dsDelMo.size()-ngNum,ngNum);
        }else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",dsDelMo.size(),(dsDelMo.size()-ngNum),ngNum) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", dsDelMo.size());
        result.setInt("total_success_count", dsDelMo.size() - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    private DataRow bsMoCheckCancelOrDel(DataRow param){
        // Shared guard for cancel and delete; returns the order row only when the order is not
        // cancelled, not closed, in mo_stat 1 or 5, has no step in a loading or running state, and
        // takes part in no open transfer.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String orgCode = param.getString("org_code");
        String moCode = param.getString("mo_code");
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code","bs_mo");
        moParams.setLong("check_type",1L);
        moParams.setString("org_code",orgCode);
        moParams.setString("mo_code",moCode);
        DataRow dsMo = checkHelper.checkData(moParams);
        // The cancel message reports who cancelled, when (formatted yyyy-MM-dd HH:mm:ss) and why.
        if ("y".equals(dsMo.getString("is_cancel"))) {
            String canCelDate = format.format(dsMo.getDate("cancel_date"));
            throw new BusinessException( messageHelper.getAsFormat("bs.msg.0514",dsMo.getString("mo_code"),dsMo.getString("cancel_user"),canCelDate,dsMo.getString("cancel_cause")));
        }
        if ("y".equals(dsMo.getString("is_over"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723",dsMo.getString("mo_code")));
        }
        if (1 != dsMo.getInt("mo_stat") && 5 != dsMo.getInt("mo_stat")){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code","mo_stat"));
        }
        // Folds bs_mo_prog_wp into four 0/1 flags. The WHERE clause admits only rows in some
        // non-idle state, so an order with none gets a row of nulls and passes at once; a row with
        // only wp_stat 4 gives all flags 0 and passes as well.
        String dsStatSql="select \n" +
                "max(case when wp_ld_stat in(1,2) then 1 else 0 end) wp_ld_stat, \n" +
                "max(case when wp_mtld_stat in (1,2) then 1 else 0 end) wp_mtld_stat, \n" +
                "max(case when wp_pstld_stat in(1,2) then 1 else 0 end) wp_pstld_stat, \n" +
                "max(case when wp_stat in (2,3) then 1 else 0 end) wp_stat \n" +
                "from bs_mo_prog_wp \n" +
                "where org_code=:org_code and mo_code=:mo_code and (wp_ld_stat in(1,2) or wp_mtld_stat in (1,2) or wp_pstld_stat in(1,2) or wp_stat in (2,3,4))";
        DataRow dsStatParam = DataRowImpl.create();
        dsStatParam.setString("org_code", orgCode);
        dsStatParam.setString("mo_code",moCode);
        DataRow dsStat = masterDaoHelper.selectOne(dsStatSql,dsStatParam);
        boolean judeIsNull = dsStat.existsAndIsEmpty("wp_ld_stat") && dsStat.existsAndIsEmpty("wp_mtld_stat") && dsStat.existsAndIsEmpty("wp_pstld_stat") && dsStat.existsAndIsEmpty("wp_stat");
        if(judeIsNull){
            return dsMo;
        }
        StringBuilder errorColumn = new StringBuilder();
        // Each raised flag appends its label and a stop sign; the last '、' in the text is removed
        // before the labels go into bs.msg.0680.
        if(dsStat.existsAndNotEmpty("wp_ld_stat") && dsStat.getInt("wp_ld_stat") > 0){
            errorColumn.append(messageHelper.get("bs.msg.2908")).append(messageHelper.get("common.stopsign"));
        }
        if(dsStat.existsAndNotEmpty("wp_mtld_stat") && dsStat.getInt("wp_mtld_stat") > 0){
            errorColumn.append(messageHelper.get("bs.msg.2909")).append(messageHelper.get("common.stopsign"));
        }
        if(dsStat.existsAndNotEmpty("wp_pstld_stat") && dsStat.getInt("wp_pstld_stat") > 0){
            errorColumn.append(messageHelper.get("bs.msg.2910")).append(messageHelper.get("common.stopsign"));
        }
        if(dsStat.existsAndNotEmpty("wp_stat") && dsStat.getInt("wp_stat") > 0){
            errorColumn.append(messageHelper.get("bs.msg.2911")).append(messageHelper.get("common.stopsign"));
        }
        if(errorColumn.length()>0) {
            throw new BusinessException( messageHelper.getAsFormat("bs.msg.0680",moCode, errorColumn.deleteCharAt(errorColumn.lastIndexOf("、"))));
        }
        //检查是否转工
        /**
         * 1、若某MO1已转工（在选择转工区间内），但转源未掉。则MO1不得删除/合批
         * 2、若某MO2为转源（在选择转工区间内），但转目标未掉。则MO2不得删除/合批
         */
        String dsTfSql = "select tf_code,mo_code,mo_code_t \n"
                       + "from bs_mo_tf \n"
                       + "where org_code=:org_code and tf_stat=1 \n"
                       + "and (mo_code_t=:mo_code or mo_code=:mo_code and (case when mo_code_t is null or mo_code_t='' then N'-' else mo_code_t end <>N'-'))";
        DataRow dsTfParam = DataRowImpl.create();
        dsTfParam.setString("org_code", orgCode);
        dsTfParam.setString("mo_code", moCode);
        // Open transfers (tf_stat 1) where this order is the target, or the source with a
        // non-empty target. Being a source is tested first and gives bs.msg.0697; otherwise being
        // a target gives bs.msg.0698, naming the first source order found.
        DataTable dsTf = masterDaoHelper.select(dsTfSql, dsTfParam);
        if(dsTf.isEmpty()) {
            return dsMo;
        }
        List<DataRowImpl> dsTfMoList = dsTf.stream().filter(o -> dsMo.getString("mo_code").equals(o.getString("mo_code"))).collect(Collectors.toList());
        if(dsTfMoList.size() > 0){
            String message = messageHelper.getAsFormat("bs.msg.0697",dsMo.getString("mo_code"));
            throw new BusinessException(message);
        }
        List<DataRowImpl> dsTfMoTlist = dsTf.stream().filter(o -> dsMo.getString("mo_code").equals(o.getString("mo_code_t"))).collect(Collectors.toList());
        if(dsTfMoTlist.size() > 0){
            String message = messageHelper.getAsFormat("bs.msg.0698",dsMo.getString("mo_code"),dsTfMoTlist.get(0).getString("mo_code"));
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
     * 根据机种、线别取定员
     */
    private DataRow getPersonNum(Params params) {
        DataRow result = new DataRowImpl();
        // Returns the headcounts from bs_std_cy for bom_side 0, both the line-specific one and the
        // one stored without a line; union drops duplicate values.
        checkHelper.checkParams(params, "org_code", 5L);
        checkHelper.checkParams(params, "prod_code", 5L);
        checkHelper.checkParams(params, "pl_code", 5L);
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
     * 生产时长 = 投入数量 / 标准产能 * 60,据此取预计完工日期
     */
    private DataRow getPeDateForMo(Params params) {
        // std_cy is the divisor, so it passes the number check first. Minutes are rounded up to
        // INT precision: p_qty 100 and std_cy 30 give 3.33… × 60, which rounds up to 200 when INT
        // precision means whole minutes.
        checkHelper.checkNumberDataRow(params, "std_cy", 515L);
        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal stdCy = params.getNumeric("std_cy");
        BigDecimal mid = NumberUtils.divide(pQty, stdCy);
        BigDecimal pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        params.setNumeric("pdt_times", pdtTimes);
        return bsService.getPeDateForMo(params);
    }

    /**
     * 判断制造令是否存在非初始状态的工序进度
     */
    private DataRow getRecord(Params params) {
        DataRow result = DataRowImpl.create();
        // is_exit is 'y' when any step progress row of the order has left wp_stat 1.
        String sql = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_stat<>1";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        if (row == null) {
            result.setObject("is_exit", "n");
        } else {
            result.setObject("is_exit", "y");
        }
        return result;
    }

    /**
     * 工单拆分
     *
     * @param params 原工单、子工单及拆单物料数据
     * @return 传入的参数
     */
    @ResponseBody
    @MasterTransactional
    @RequestMapping(value = "/bsMoSplit", method = RequestMethod.POST)
    public DataRow bsMoSplit(@RequestBody final Params params) {
        // Splits one order into several. It checks the new periods and stores, the source order's
        // state and quantity, assigns codes that continue after earlier splits, appends the source
        // itself as the remainder row, apportions components per main_code group, reads every
        // dependent table of the source, and lets splitDtForDataBase write everything. It then
        // recomputes material status and refreshes queues, all in one master transaction.
        DataRow dsOrgMo = params.getObject("ds_org_mo", DataRow.class);
        DataTable dsNewMo = params.getObject("ds_new_mo", DataTable.class);
        DataTable dsNewStore = params.getObject("ds_new_store", DataTable.class);
        //赋值aorg_pbdate,aorg_pedate用来判断拆单重叠
        String aOrgCode = dsOrgMo.getString("org_code");
        Date aOrgPbdate = params.getDate("org_pbdate");
        Date aOrgPedate = params.getDate("org_pedate");
        // Each new order's period must not overlap the source's new period org_pbdate to
        // org_pedate (bs.msg.2976).
        dsNewMo.forEach(row -> {
            boolean overLap = BsUtils.hasOverLap(aOrgPbdate, aOrgPedate, row.getDate("pbdate"), row.getDate("pedate"));
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2976", row.getString("mo_str")));
            }
        });
        //拆分的子工单为空
        if (dsNewMo.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0770"));
        }
        //子工单和拆单物料数据验证一致
        Set<String> newMoStrSet = dsNewMo.stream().collect(Collectors.groupingBy(o -> o.getString("mo_str"))).keySet();
        // Every new order, identified by its temporary mo_str, needs at least one store row in
        // ds_new_store (bs.msg.0771).
        Set<String> newStoreMoStrSet = dsNewStore.stream().collect(Collectors.groupingBy(o -> o.getString("mo_str"))).keySet();
        for (String moStr : newMoStrSet) {
            if (!newStoreMoStrSet.contains(moStr)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771", moStr));
            }
        }
        List<String> storeMoStrList = dsNewStore.stream().map(o -> o.getString("mo_str")).collect(Collectors.toList());
        for (int i = 0; i < dsNewMo.size(); i++) {
            String moStr = dsNewMo.get(i).getString("mo_str");
            if (!storeMoStrList.contains(moStr)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771", moStr));
            }
        }
        //物料主数量（累计值）
        BigDecimal aQty = BigDecimal.ZERO;
        //mo
        DataTable tmpMo = new DataTable();
        //物料
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        //排程
        DataTable tmpSched = new DataTable();
        // 检查工单
        DataRow oldMoDsParam = DataRowImpl.create();
        oldMoDsParam.setString("model_code", "bs_mo");
        oldMoDsParam.setLong("check_type", 1);
        oldMoDsParam.setString("org_code", dsOrgMo.getString("org_code"));
        oldMoDsParam.setString("mo_code", dsOrgMo.getString("mo_code"));
        DataRow oldMoDs = checkHelper.checkData(oldMoDsParam);
        // Only orders in mo_stat 1 or 5 that are not cancelled, not closed and not transfer-locked
        // can be split, and the p_qty sent by the client has to equal the stored one.
        if (1 != oldMoDs.getInt("mo_stat") && 5 != oldMoDs.getInt("mo_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(oldMoDs, "mo_code", "mo_stat"));
        }
        if ("y".equals(oldMoDs.getString("is_cancel"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544", oldMoDs.getString("mo_code")));
        }
        if ("y".equals(oldMoDs.getString("is_over"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0545", oldMoDs.getString("mo_code")));
        }
        if ("y".equals(oldMoDs.getString("is_tf_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0689", oldMoDs.getString("mo_code")));
        }
        //检查工单数量是否匹配
        if (NumberUtils.notEqual(oldMoDs.getNumeric("p_qty"), dsOrgMo.getNumeric("p_qty"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0546", oldMoDs.getString("mo_code")));
        }
        //检查工单异常事件
        String dsAnalySql = ""
                + "select min(anay_info_type) anay_info_type \n"
                + "from bs_anay_info \n"
                + "where anay_info_stat = 1 ";
        // Any open anomaly record (anay_info_stat 1) blocks splitting; the query has no org or
        // order filter and reports the lowest anay_info_type.
        DataRow dsAnaly = masterDaoHelper.selectOne(dsAnalySql);
        if (dsAnaly != null && dsAnaly.existsAndNotEmpty("anay_info_type")) {
            String anayInfoType = columnMapHelper.getColumnValueName("anay_info_type", dsAnaly.getInt("anay_info_type"));
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0753", anayInfoType));
        }
        //赋值mo_code
        String moCodeSql = "" +
                "select bs_mo.org_code, bs_mo.mo_code,bs_mo.mo_code_src,bs_mo.created_date  \n" +
                "from bs_mo  \n" +
                "where bs_mo.org_code = :org_code \n" +
                "and bs_mo.mo_code_src = :mo_code_src \n";
        DataRow moCodeParam = DataRowImpl.create();
        moCodeParam.setString("org_code", dsOrgMo.getString("org_code"));
        moCodeParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
        // Earlier split children (mo_code_src = this order) are scanned for the largest number
        // after the last '-', and new codes continue from it. Example: children A-1 and A-3 exist,
        // so two new orders become A-4 and A-5; with no children they become A-1 and A-2.
        DataTable moCodeDt = masterDaoHelper.select(moCodeSql, moCodeParam);
        int nextSeq = 1;
        if (moCodeDt.isNotEmpty()) {
            String maxMoCode = moCodeDt.stream()
                    .max(Comparator.comparing(dataRow -> Integer.parseInt(dataRow.getString("mo_code").substring(dataRow.getString("mo_code").lastIndexOf("-") + 1))))
                    .get()
                    .getString("mo_code");
            String maxSeq = maxMoCode.substring(maxMoCode.lastIndexOf("-") + 1);
            nextSeq = Integer.parseInt(maxSeq) + 1;
        }
        int dsNewMoSeq = 1;
        for (int i = 0; i < dsNewMo.size(); i++) {
            DataRow dsNewMoRow = dsNewMo.get(i);
            String aMoStr = dsNewMoRow.getString("mo_str");
            String aMoCode = dsOrgMo.getString("mo_code");
            StringBuilder aMoCodeStr = new StringBuilder();
            if (moCodeDt.isNotEmpty()) {
                aMoCodeStr.append(aMoCode).append("-").append(nextSeq++);
            } else {
                aMoCodeStr.append(aMoCode).append("-").append(dsNewMoSeq++);
            }

            // aQty sums the new orders' quantities, which the source keeps as the difference
            // further down.
            aQty = NumberUtils.add(aQty, dsNewMoRow.getNumeric("p_qty"));
            // 新工单编号写入
            dsNewMoRow.setString("mo_str", aMoCodeStr.toString());
            // 新工单物料关系归属写入
            dsNewStore.stream().filter(store -> store.getString("mo_str").equals(aMoStr)).forEach(store -> store.setString("mn_code", aMoCodeStr.toString()));
            //子工单表
            DataRowImpl tmpMoRow = new DataRowImpl();
            // A new order starts as a copy of the stored source row, overridden with its code,
            // quantity, pt, route, dates, cycle and headcount.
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

            //排程表
            DataRowImpl tmpSchedRow = new DataRowImpl();
            // Each new order gets a schedule header with its line, period, cycle, headcount and
            // lock flag 'n'.
            tmpSchedRow.setString("mo_code", aMoCodeStr.toString());
            tmpSchedRow.setString("org_code", dsOrgMo.getString("org_code"));
            tmpSchedRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
            tmpSchedRow.setDate("pbdate", dsNewMoRow.getDate("pbdate"));
            tmpSchedRow.setDate("pedate", dsNewMoRow.getDate("pedate"));
            tmpSchedRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
            tmpSchedRow.setNumeric("person_num", dsNewMoRow.getNumeric("person_num"));
            tmpSchedRow.setString("is_slock", "n");
            tmpSched.add(tmpSchedRow);
        }
        DataRowImpl dsNewMoParam = new DataRowImpl();
        dsNewMoParam.setString("mo_str", oldMoDs.getString("mo_code"));
        // The source joins dsNewMo as the remainder row: p_qty is source p_qty minus the split
        // total, std_cy 0, with the source's pt, line and dates. Example: source 1000 with splits
        // of 300 and 200 leaves 500.
        dsNewMoParam.setNumeric("p_qty", NumberUtils.subtract(oldMoDs.getNumeric("p_qty"), aQty));
        dsNewMoParam.setNumeric("std_cy", BigDecimal.ZERO);
        dsNewMoParam.setString("pt_code", oldMoDs.getString("pt_code"));
        dsNewMoParam.setString("pl_code", oldMoDs.getString("pl_code"));
        dsNewMoParam.setDate("pbdate", oldMoDs.getDate("init_pbdate"));
        dsNewMoParam.setDate("pedate", oldMoDs.getDate("init_pedate"));
        dsNewMo.add(dsNewMoParam);
        List<DataRowImpl> oldDsNewMoList = dsNewMo.stream().filter(o -> dsOrgMo.getString("mo_code").equals(o.getString("mo_str"))).collect(Collectors.toList());
        // The remainder row then takes the source's new period as its init dates.
        DataRow oldDsNewMoRow = oldDsNewMoList.get(0);
        oldDsNewMoRow.setDate("init_pbdate", aOrgPbdate);
        oldDsNewMoRow.setDate("init_pedate", aOrgPedate);
        //关联物料备料数据
        DataRow mtrlDsParams = DataRowImpl.create();
        mtrlDsParams.setString("org_code", aOrgCode);
        mtrlDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
        String mtrlDsSql = "" +
                "select a.*,0 fp_nn,0 fp_tn " +
                "from bs_mn_mtrl a " +
                "where org_code=:org_code and mn_code=:mn_code";
        // fp_nn and fp_tn start at 0 and collect, per source component, how much the new orders
        // took.
        DataTable mtrlDs = masterDaoHelper.select(mtrlDsSql, mtrlDsParams);
        DataRow optDsParams = DataRowImpl.create();
        optDsParams.setString("org_code", aOrgCode);
        optDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
        String optDsSql = "" +
                "select a.* , \n" +
                "0 fp_qty \n" +
                "from bs_mn_opts a \n" +
                "where org_code =:org_code \n" +
                "and mn_code=:mn_code \n" +
                "order by seq,sku_mn_qty";
        DataTable optDs = masterDaoHelper.select(optDsSql, optDsParams);
        // Components are processed per main_code group until none remain; each group needs an
        // is_main 'y' row (bs.msg.0311) whose dosage is not zero (bs.msg.0312).
        while (mtrlDs.isNotEmpty()) {
            String aMainCode = mtrlDs.get(0).getString("main_code");
            DataTable subMtrlDs = new DataTable();
            List<DataRowImpl> subMtrl = mtrlDs.stream().filter((mtrl -> aMainCode.equals(mtrl.getString("main_code")))).collect(Collectors.toList());
            subMtrlDs.addRows(subMtrl);
            List<DataRowImpl> isMainList = subMtrlDs.stream().filter(mtrl -> "y".equals(mtrl.getString("is_main"))).collect(Collectors.toList());
            if (isMainList.size() == 0) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0311", mtrlDs.get(0).getString("mtrl_code"), aMainCode));
            }
            BigDecimal adosage = isMainList.get(0).getNumeric("dosage");
            if (NumberUtils.equal(adosage, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0312", aMainCode));
            }
            // Group totals of nn_qty and tn_qty and the source p_qty drive the apportioning for
            // every target order below.
            BigDecimal aTnQtys = subMtrlDs.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal aNnQtys = subMtrlDs.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal aSrcPqty = oldMoDs.getNumeric("p_qty");
            //工单拆分
            for (int i = 0; i < dsNewMo.size(); i++) {
                //nnTnQty和工单的生产数量乘以单位用量一比，这将不再按比例拆分
                String nnFull = "";
                String tnFull = "";
                BigDecimal aFpNn = BigDecimal.ZERO;
                BigDecimal aFpTn = BigDecimal.ZERO;
                // nnFull and tnFull say whether the group totals equal dosage × source p_qty.
                // Example: dosage 2, source p_qty 500 and a tn total of 1000 give tnFull 'y'.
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
                // aQty is reused here as this order's target quantity, dosage × its p_qty.
                aQty = NumberUtils.multiply(adosage, dsNewMo.get(i).getNumeric("p_qty"));
                // Sorting by tn_qty ascending puts the largest row last, and the last row absorbs
                // the remainder.
                List<DataRowImpl> subMtrlDsAfterSort = subMtrlDs.stream().sorted(Comparator.comparing(dataRow -> dataRow.getNumeric("tn_qty"))).collect(Collectors.toList());
                subMtrlDs.clear();
                subMtrlDs.addRows(subMtrlDsAfterSort);
                //子工单物料拆分
                for (int j = 0; j < subMtrlDs.size(); j++) {
                    BigDecimal annQty = BigDecimal.ZERO;
                    BigDecimal atnQty = BigDecimal.ZERO;
                    // The source is the last entry of dsNewMo, so it is handled after every new
                    // order has taken its share.
                    boolean moCodeFlag = dsNewMo.get(i).getString("mo_str").equals(dsOrgMo.getString("mo_code"));
                    BigDecimal aTnQty = BigDecimal.ZERO;
                    long mnSeq = 1;
                    //原工单数量计算
                    if (moCodeFlag) {
                        String isSrc = "y";
                        String newMoStr = dsNewMo.get(i).getString("mo_str");
                        long subMtrlSeq = subMtrlDs.get(j).getLong("seq");
                        List<DataRowImpl> mtrlDsSomeSeq = mtrlDs.stream().filter(x -> x.getLong("seq") == subMtrlSeq).collect(Collectors.toList());
                        DataRow mtrlDsDataRow = mtrlDsSomeSeq.get(0);
                        // The source keeps what is left on each component: its original tn_qty and
                        // nn_qty minus fp_tn and fp_nn, with negatives raised to 0.
                        aTnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("tn_qty"), mtrlDsDataRow.getNumeric("fp_tn"));
                        BigDecimal nnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("nn_qty"), mtrlDsDataRow.getNumeric("fp_nn"));
                        if (NumberUtils.less(aTnQty, BigDecimal.ZERO)) {
                            aTnQty = BigDecimal.ZERO;
                        }
                        if (NumberUtils.less(nnQty, BigDecimal.ZERO)) {
                            nnQty = BigDecimal.ZERO;
                        }
                        //更新验证工单用物料表
                        DataRowImpl tmpMnParam = new DataRowImpl();
                        tmpMnParam.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
                        tmpMnParam.setNumeric("nn_qty", nnQty);
                        tmpMnParam.setNumeric("tn_qty", aTnQty);
                        tmpMnParam.setString("org_code", aOrgCode);
                        // seq continues after the highest seq already in tmpMn for this code; the
                        // first component of a code gets 1.
                        if (tmpMn.isNotEmpty()) {
                            List<String> mnCodeList = tmpMn.stream().map(o -> o.getString("mn_code")).collect(Collectors.toList());
                            if (mnCodeList.contains(newMoStr)) {
                                long maxSeq = tmpMn.stream().filter(o -> newMoStr.equals(o.getString("mn_code"))).max(Comparator.comparing(o -> o.getLong("seq"))).get().getLong("seq");
                                tmpMnParam.setLong("seq", maxSeq + 1);
                            } else {
                                tmpMnParam.setLong("seq", mnSeq++);
                            }
                        } else {
                            tmpMnParam.setLong("seq", mnSeq++);
                        }
                        DataRow subMtrlDsRow = subMtrlDs.get(j);
                        tmpMnParamSet(tmpMnParam, subMtrlDsRow);
                        tmpMn.add(tmpMnParam);
                        //可选物料处理
                        DataRow funSplitMnOptsParam = DataRowImpl.create();
                        funSplitMnOptsParam.setString("mo_code", dsNewMo.get(i).getString("mo_str"));
                        funSplitMnOptsParam.setString("is_src", isSrc);
                        funSplitMnOptsParam.setLong("seq", subMtrlDsRow.getLong("seq"));
                        funSplitMnOptsParam.setNumeric("atnQty", aTnQty);
                        // Options of this component are split along with it; is_src 'y' marks the
                        // source's own share.
                        bsService.funSplitMnOptsForMo(funSplitMnOptsParam, optDs, tmpOpts);
                    } else {
                        // 工单物料用量写表处理
                        if (j == subMtrlDs.size() - 1) {
                            // Last row of a group: with a full total it takes the target minus
                            // what earlier rows of this order took; otherwise its own quantity ×
                            // new p_qty ÷ source p_qty.
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                annQty = NumberUtils.subtract(aQty, aFpNn);
                            } else {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                            }
                            //取整和小数位控制
                            boolean isInt = isIntValue(aSrcPqty) && isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
                            // Results are truncated to INT precision when both source p_qty and
                            // dosage are whole numbers, otherwise to QTY precision.
                            if (isInt) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            } else {
                                annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                            }

                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                atnQty = NumberUtils.subtract(aQty, aFpTn);
                            } else {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                            }
                            if (isInt) {
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            } else {
                                atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                            }
                            // 按拆分比例控制消耗数不得小于需求数
                            if (NumberUtils.less(atnQty, annQty)) {
                                // Only the last row has its tn quantity raised to at least its nn
                                // quantity.
                                atnQty = annQty;
                            }
                        } else {
                            // Earlier rows: with a full total a row gets its share of the target
                            // in proportion to its share of the group total, for example target
                            // 400 and row nn 600 of 1000 give 240; otherwise row quantity × new
                            // p_qty ÷ source p_qty, for example 600 × 200 ÷ 500 gives 240.
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), aQty);
                                annQty = NumberUtils.divide(multiplyResult, aNnQtys);
                            } else {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                annQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                            }
                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), aQty);
                                atnQty = NumberUtils.divide(multiplyResult, aTnQtys);
                            } else {
                                BigDecimal multiplyResult = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                atnQty = NumberUtils.divide(multiplyResult, aSrcPqty);
                            }
                            boolean isInt = isIntValue(aSrcPqty) && isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
                            if (isInt) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            } else {
                                annQty = annQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                atnQty = atnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                            }

                        }
                        DataRow tmpMnRow = DataRowImpl.create();
                        tmpMnRow.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
                        tmpMnRow.setNumeric("nn_qty", annQty);
                        tmpMnRow.setNumeric("tn_qty", atnQty);
                        tmpMnRow.setString("org_code", subMtrlDs.get(j).getString("org_code"));
                        tmpMnRow.setLong("seq", subMtrlDs.get(j).getLong("seq"));
                        tmpMnParamSet(tmpMnRow, subMtrlDs.get(j));
                        tmpMn.add((DataRowImpl) tmpMnRow);
                        // The taken quantities are added to fp_nn and fp_tn of the matching source
                        // component, which the source's own pass subtracts.
                        for (int k = 0; k < mtrlDs.size(); k++) {
                            long mtrlSeq = mtrlDs.get(k).getLong("seq");
                            if (subMtrlDs.get(j).getLong("seq") == mtrlSeq) {
                                mtrlDs.get(k).setNumeric("fp_nn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_nn"), annQty));
                                mtrlDs.get(k).setNumeric("fp_tn", NumberUtils.add(mtrlDs.get(k).getNumeric("fp_tn"), atnQty));
                            }
                        }
                        // aFpNn and aFpTn total what this order took from the group so far,
                        // feeding the remainder on the last row.
                        aFpNn = NumberUtils.add(aFpNn, annQty);
                        aFpTn = NumberUtils.add(aFpTn, atnQty);
                        //可选物料处理
                        String isSrc = "n";
                        DataRow paramsRow = new DataRowImpl();
                        paramsRow.setString("mo_code", dsNewMo.get(i).getString("mo_str"));
                        paramsRow.setString("is_src", isSrc);
                        paramsRow.setLong("seq", subMtrlDs.get(j).getLong("seq"));
                        paramsRow.setNumeric("atnQty", atnQty);
                        bsService.funSplitMnOptsForMo(paramsRow, optDs, tmpOpts);
                    }
                }
            }
            // The finished group is removed, so the loop ends when every main_code group has been
            // processed.
            List<DataRowImpl> mtrlDsList = mtrlDs.stream().filter(m -> !aMainCode.equals(m.getString("main_code"))).collect(Collectors.toList());
            mtrlDs.clear();
            mtrlDs.addRows(mtrlDsList);
        }
        //更新验证工单用物料表
        if (tmpMn.isNotEmpty()) {
            // nn_qty_s and tn_qty_s are recomputed per order and main_code from the apportioned
            // quantities.
            updateTmpMn(tmpMn);
        }

        //关联单据取数
        DataRow allMoParam = DataRowImpl.create();
        allMoParam.setString("org_code", aOrgCode);
        allMoParam.setString("mo_code", dsOrgMo.getString("mo_code"));
        // is_cancel 'n' is used only by the progress and schedule queries below.
        allMoParam.setString("is_cancel", "n");
        //SQL执行后的数据集合
        String bsMoTpSql = bsMoService.getMoTpSql() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoTpDs = masterDaoHelper.select(bsMoTpSql, allMoParam);

        String bsMoTpstruSql = bsMoService.getMoTpStruSql() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoTpstruDs = masterDaoHelper.select(bsMoTpstruSql, allMoParam);

        String bsMoTpWpSql = bsMoService.getMoTpWpSql() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoTpWpDs = masterDaoHelper.select(bsMoTpWpSql, allMoParam);

        String bsMoLbStdaccSql = bsMoService.getMoLbStdacc() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoLbStdaccDs = masterDaoHelper.select(bsMoLbStdaccSql, allMoParam);

        String bsMoFstSql = bsMoService.getMoFst() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoFstDs = masterDaoHelper.select(bsMoFstSql, allMoParam);

        String bsMoMtrllocSql = bsMoService.getMoMtrlloc() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoMtrllocDs = masterDaoHelper.select(bsMoMtrllocSql, allMoParam);

        String bsMoMnMtoolSql = bsMoService.getMoMnMtool() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoMnMtoolDs = masterDaoHelper.select(bsMoMnMtoolSql, allMoParam);

        String bsMoMnPostSql = bsMoService.getMoMnPost() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoMnPostDs = masterDaoHelper.select(bsMoMnPostSql, allMoParam);

        String bsMoRmaSql = bsMoService.getMoRma() + "where org_code = :org_code and mo_code = :mo_code";
        DataTable bsMoRmaDs = masterDaoHelper.select(bsMoRmaSql, allMoParam);
        //工序进度取数
        String dsProgWpSql = ""
                + "with tmp_seq as ( \n"
                + "select max(seq) seq \n"
                + "from bs_mo_prog_wp \n"
                + "where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \n"
                + "select bs_mo_prog_wp.* from \n"
                + "bs_mo_prog_wp  \n"
                + "where org_code=:org_code \n"
                + "and mo_code=:mo_code \n"
                + "and exists(select 1 from tmp_seq x where bs_mo_prog_wp.seq=x.seq) and is_cancel=:is_cancel";
        // Reads step progress rows whose seq equals the largest seq of some step and unit group,
        // among rows not cancelled.
        DataTable dsProgWp = masterDaoHelper.select(dsProgWpSql, allMoParam);
        //排程取数
        String dsSchedWpSql = ""
                + "with tmp_seq as \n"
                + "(select max(seq) seq \n"
                + "from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id,wu_code ) \n"
                + "select bs_mo_sched_wp.* \n"
                + "from bs_mo_sched_wp \n"
                + "where org_code=:org_code \n"
                + "and mo_code=:mo_code \n"
                + "and exists(select 1 from tmp_seq x where bs_mo_sched_wp.seq=x.seq) and is_cancel=:is_cancel ";
        DataTable dsSchedWp = masterDaoHelper.select(dsSchedWpSql, allMoParam);

        //工序取数
        String dsTpWpSql = "select a.*,null new_mo_tpwp_id from bs_mo_tpwp a where org_code=:org_code and mo_code=:mo_code";
        // new_mo_tpwp_id is selected as an empty column alongside the stored route steps.
        DataTable dsTpWp = masterDaoHelper.select(dsTpWpSql, allMoParam);
        /* 获取工单预开工数据 */
        DataRow getMoPrewkDsParam = DataRowImpl.create();
        getMoPrewkDsParam.setString("aorg_code", dsOrgMo.getString("org_code"));
        getMoPrewkDsParam.setString("amo_code", dsOrgMo.getString("mo_code"));
        // aseq -1 is passed to bsGetMoPrewkDs, which returns amoprewk_stat and ds_item for the
        // split.
        getMoPrewkDsParam.setLong("aseq", -1L);
        DataRow getMoPrewkDsResult = bsService.bsGetMoPrewkDs(getMoPrewkDsParam);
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
        splitParam.setObject("ds_item", dsItem);
        splitParam.setInt("amoprewk_stat", amoprewkStat);
        // Everything collected above is written by splitDtForDataBase in one call.
        bsService.splitDtForDataBase(splitParam);

        // 重新计算并修改物料管控状态
        DataRow mtrlMpStatParam = DataRowImpl.create();
        mtrlMpStatParam.setString("aorg_code", dsOrgMo.getString("org_code"));
        mtrlMpStatParam.setString("amo_code", dsOrgMo.getString("mo_code"));
        mtrlMpStatParam.setString("aphase_code", dsOrgMo.getString("phase_code"));
        DataRow mtrlMpStatResult = bsLinkCommonInterface.bsGetMtrlMpStat(mtrlMpStatParam);
        int amtrlMpStat = mtrlMpStatResult.getInt("mtrl_mp_stat");
        // A changed material status updates bs_mo keyed by the request's old_ values and logs
        // EVT_BS00015.
        if (oldMoDs.getInt("mtrl_mp_stat") != amtrlMpStat) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("old_mo_code", dsOrgMo.getObject("mo_code"));
            dataRow.setObject("old_org_code", dsOrgMo.getObject("org_code"));
            dataRow.setObject("old_mtrl_mp_stat", dsOrgMo.getObject("mtrl_mp_stat"));
            dataRow.setInt("mtrl_mp_stat", amtrlMpStat);
            masterDaoHelper.updateTable("bs_mo", dataRow);

            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", dsOrgMo.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
            bsLogDto.getBody().setString("doc_code", dsOrgMo.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            DataRow otherRow = bsLogDto.add("bs_mo");
            otherRow.setObject("mtrl_mp_stat", amtrlMpStat);
            otherRow.setObject("old_mtrl_mp_stat", dsOrgMo.getInt("mtrl_mp_stat"));
            bsService.insertBsDocLog(bsLogDto);
        }

        //刷新工单相关队列
        List<DataRowImpl> dsNewMoPqty = dsNewMo.stream().filter(o -> o.getString("mo_str").equals(dsOrgMo.getString("mo_code"))).collect(Collectors.toList());
        BigDecimal aPqty = dsNewMoPqty.get(0).getNumeric("p_qty");
        // Queues are refreshed with the source's original p_qty from the request and its remainder
        // quantity; the constant 121 is passed through unchanged.
        bsMoService.aboutMoUseBsRefreshQueue(dsOrgMo, dsOrgMo.getNumeric("p_qty"), aPqty, 121);
        // Returns the request parameters, which now carry the final codes in mo_str and mn_code on
        // the store rows.
        return params;
    }

    /**
     * 拆分时判断计划并创建bs_mo
     */
    private DataRow splitDt(Params params) {
        // Builds one proposed split row for the split dialog without saving anything: checks
        // overlaps, fills names, cycle and headcount, and proposes store rows.
        DataRow result = new DataRowImpl();
        DataRow bsMo = params.getObject("bs_mo", DataRow.class);
        DataRow splitParam = params.getObject("split_param", DataRow.class);
        DataTable newMoDt = params.getObject("new_mo_dt", DataTable.class);
        int num = params.getInt("num");

        SimpleDateFormat formatBs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date oldPbdate = splitParam.getDate("old_pbdate");
        Date oldPedate = splitParam.getDate("old_pedate");
        Date newPbdate = splitParam.getDate("new_pbdate");
        Date newPedate = splitParam.getDate("new_pedate");
        String oldPlCode = bsMo.getString("pl_code");
        String newPlCode = splitParam.getString("new_pl_code");
        // Source and proposal on the same non-empty line must not overlap in time (bs.msg.0548).
        if (!newPlCode.isEmpty() && oldPlCode.equals(newPlCode)) {
            boolean overLap = BsUtils.hasOverLap(oldPbdate, oldPedate, newPbdate, newPedate);
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0548"));
            }
        }
        StringBuilder str = new StringBuilder();
        DataRow moDt = new DataRowImpl();
        moDt.setString("global_id", uuidHelper.next());
        // A temporary label of fixed text, '-' and the caller's counter num; bsMoSplit later
        // replaces it with the real code.
        moDt.setString("mo_str", str.append("新工单").append("-").append(num).toString());
        moDt.setNumeric("p_qty", splitParam.getNumeric("split_num"));
        moDt.setString("pt_code", splitParam.getString("new_pt_code"));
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
        //std_cy
        BigDecimal stdCy = BigDecimal.ZERO;
        // cal_res_type 1 takes the cycle entered in the dialog; other types get it from
        // getMoCyForDiscrete for the new route.
        if (1 == bsMo.getInt("cal_res_type")) {
            moDt.setNumeric("std_cy", splitParam.getNumeric("new_std_cy"));
        }
        //非连续性生产（分立件）
        else {
            DataRow moCyForDiscreteParam = DataRowImpl.create();
            moCyForDiscreteParam.setString("org_code", bsMo.getString("org_code"));
            moCyForDiscreteParam.setString("prod_code", bsMo.getString("prod_code"));
            moCyForDiscreteParam.setString("phase_code", bsMo.getString("phase_code"));
            moCyForDiscreteParam.setString("tp_code", splitParam.getString("new_tp_code"));
            DataRow stdCyRow = bsService.getMoCyForDiscrete(moCyForDiscreteParam);
            moDt.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
        }
        moDt.setDate("pbdate", newPbdate);
        moDt.setDate("pedate", newPedate);
        moDt.setString("tp_code", splitParam.getString("new_tp_code"));
        DataRow tpParam = DataRowImpl.create();
        tpParam.setString("org_code", bsMo.getString("org_code"));
        tpParam.setString("tp_code", splitParam.getString("new_tp_code"));
        DataRow tpDt = getTpDt(tpParam);
        moDt.setString("tp_name", tpDt.getString("tp_name"));
        if (splitParam.notExistsOrIsEmpty("new_person_num")) {
            moDt.setNumeric("person_num", BigDecimal.ZERO);
        } else {
            moDt.setNumeric("person_num", splitParam.getNumeric("new_person_num"));
        }

        //判断能力是否冲突
        if (!newPlCode.isEmpty()) {
            // Other open orders (mo_stat 1, 2, 3 or 5, not closed or cancelled) already scheduled
            // on the target line may not overlap the proposal (bs.msg.0690).
            String dsMosSql = "select bs_mo_sched.org_code, \n" +
                    " bs_mo_sched.mo_code, \n" +
                    " bs_mo_sched.pl_code, \n" +
                    " bs_mo_sched.pbdate, \n" +
                    " bs_mo_sched.pedate  \n" +
                    "from bs_mo_sched \n" +
                    "left join bs_mo on bs_mo.mo_code = bs_mo_sched.mo_code " +
                    "and bs_mo.org_code = bs_mo_sched.org_code \n" +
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
            /*
              循环工单，判断当前新工单排产是否冲突
             */
            for (int i = 0; i < dsMos.size(); i++) {
                Date plPbdate = dsMos.get(i).getDate("pbdate");
                Date plPedate = dsMos.get(i).getDate("pedate");
                if (BsUtils.hasOverLap(plPbdate, plPedate, newPbdate, newPedate)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0690", dsMos.get(i).getString("mo_code")));
                }
            }
        }
        /*
          循环新工单，判断当前新工单排产是否冲突
         */
        for (int i = 0; i < newMoDt.size(); i++) {
            DataRow newMo = newMoDt.get(i);
            Date pbdate = newMo.getDate("pbdate");
            Date pedate = newMo.getDate("pedate");
            String moStr = newMo.getString("mo_str");
            String newDtPlCode = newMo.getString("pl_code");
            // Earlier proposals on the same non-empty line may not overlap it either
            // (bs.msg.0549).
            boolean flag = !newPlCode.isEmpty()
                    && !newDtPlCode.isEmpty()
                    && newPlCode.equals(newDtPlCode)
                    && BsUtils.hasOverLap(pbdate, pedate, newPbdate, newPedate);
            if (flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0549", moStr));
            }
        }
        //保存拆分后工单仓库设置
        DataTable bsMnStore = new DataTable();
        //如果拆分后新物料与原物料一致，则使用原仓库设置
        if (bsMo.existsAndNotEmpty("pt_code") && bsMo.getString("pt_code").equals(splitParam.getString("new_pt_code"))) {
            // Same pt_code as the source copies the source's stores; a different one takes the
            // stores configured for the new pt_code in bs_pt_store. Each proposed store row gets a
            // fresh global_id and the proposal's mo_str.
            String mnStoreSql = "select bs_mn_store.store_code,bs_store.store_name \n" +
                    "from bs_mn_store \n" +
                    "left join bs_store on bs_mn_store.org_code = bs_store.org_code " +
                    "and bs_mn_store.store_code = bs_store.store_code \n" +
                    "where bs_mn_store.org_code = :org_code " +
                    "and bs_mn_store.mn_code = :mn_code";
            DataRow mnStoreParam = DataRowImpl.create();
            mnStoreParam.setString("org_code", bsMo.getString("org_code"));
            mnStoreParam.setString("mn_code", bsMo.getString("mo_code"));
            DataTable mnstoreDt = masterDaoHelper.select(mnStoreSql, mnStoreParam);
            for (int i = 0; i < mnstoreDt.size(); i++) {
                DataRowImpl storeRow = (DataRowImpl) mnstoreDt.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                storeRow.setString("pt_code", splitParam.getString("new_pt_code"));
                storeRow.setString("pt_name", splitParam.getString("new_pt_name"));
                bsMnStore.add(storeRow);
            }
        } else {
            String ptStoreSql = "select bs_pt_store.store_code, bs_pt_store.pt_code, bs_pt.pt_name, bs_store.store_name \n" +
                    "from bs_pt_store \n" +
                    "left join bs_store on bs_pt_store.org_code = bs_store.org_code " +
                    "and bs_pt_store.store_code = bs_store.store_code \n" +
                    "left join bs_pt on bs_pt.org_code = bs_pt_store.org_code " +
                    "and bs_pt.pt_code = bs_pt_store.pt_code \n" +
                    "where bs_pt_store.org_code=:org_code " +
                    "and bs_pt_store.pt_code=:pt_code";
            DataRow ptStoreParam = DataRowImpl.create();
            ptStoreParam.setString("org_code", bsMo.getString("org_code"));
            ptStoreParam.setString("pt_code", splitParam.getString("new_pt_code"));
            DataTable dsStore = masterDaoHelper.select(ptStoreSql, ptStoreParam);
            for (int i = 0; i < dsStore.size(); i++) {
                DataRowImpl storeRow = (DataRowImpl) dsStore.get(i);
                storeRow.setString("global_id", uuidHelper.next());
                storeRow.setString("org_code", bsMo.getString("org_code"));
                storeRow.setString("mo_str", moDt.getString("mo_str"));
                bsMnStore.add(storeRow);
            }
        }
        result.setObject("mo_dt", moDt);
        result.setObject("bs_mo_store_dt", bsMnStore);
        return result;
    }

    /**
     * 汇总工单报工数量
     */
    private DataRow reportSumTqty(Params param) {
        DataRow result = new DataRowImpl();
        // Sums t_qty over the order's progress rows and returns it as count; count is 0 when
        // selectOne returns no row.
        String tQtySql = "select sum(t_qty) t_qty_s \n" +
                "from bs_mo_prog \n" +
                "where org_code=:org_code \n" +
                "and mo_code=:mo_code";
        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, param);
        if (tQtysRow != null) {
            result.setObject("count", tQtysRow.getNumeric("t_qty_s"));
            return result;
        }
        //处理无报工时的情况
        result.setObject("count", BigDecimal.ZERO);
        return result;
    }

    /**
     * 拆分工单-暂存：工单
     */
    private void tmpParamSet(DataRow tmpMoRow, DataRow oldMoDs) {
        // Copies the source order's columns onto a split order row.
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
     * 拆分工单-暂存：表制单
     */
    private void tmpMnParamSet(DataRow tmpMnParam, DataRow subMtrlDsRow) {
        // Copies the component attributes that are not apportioned onto a split component row; the
        // nn_qty_s and tn_qty_s copied here are overwritten later by updateTmpMn.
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
     * 按mn_code、main_code分组汇总nn_qty、tn_qty，回写到暂存表的nn_qty_s、tn_qty_s
     */
    private void updateTmpMn(DataTable tmpMn) {
        //mn_code分组
        Map<String, List<DataRowImpl>> mnCodeMap = tmpMn.stream().collect(Collectors.groupingBy(o -> o.getString("mn_code")));
        Set<String> mnCodeKeys = mnCodeMap.keySet();
        // For each order code and main_code group, every member's nn_qty_s and tn_qty_s become the
        // group sums. Example: main M with rows nn 30 and 20 gives both rows nn_qty_s 50.
        for (String mnCode : mnCodeKeys) {
            List<DataRowImpl> mnCodeList = mnCodeMap.get(mnCode);
            //再用main_code分组
            Map<String, List<DataRowImpl>> mainCodeMap = mnCodeList.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                List<DataRowImpl> mainCodeList = mainCodeMap.get(mainCode);
                BigDecimal nnQtys = mainCodeList.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal tnQtys = mainCodeList.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                tmpMn.stream().filter(o -> mnCode.equals(o.getString("mn_code")) && mainCode.equals(o.getString("main_code")))
                        .forEach(row -> {
                            row.setNumeric("nn_qty_s", nnQtys);
                            row.setNumeric("tn_qty_s", tnQtys);
                        });
            }
        }
    }

    /**
     * 生产订单 计划 含有多个工单
     */
    private void bsMoSchedWpSplit(DataTable dsSched, BigDecimal pQty) {
        // Re-apportions p_qty over step schedule rows grouped by mo_tpwp_id. A step with one row
        // gets the whole quantity; the update only touches rows whose p_qty differs.
        final String checkColumn = "mo_tpwp_id";

        DataTable dsSubSched = new DataTable();
        Map<String, List<DataRowImpl>> moTpWpIdMap = (Map) dsSched.stream().collect(Collectors.groupingBy(o -> o.getString(checkColumn)));

        final Set<String> moTpWpIdKeys = moTpWpIdMap.keySet();
        for (String moTpWpKey : moTpWpIdKeys){
            if (moTpWpIdMap.get(moTpWpKey).size() == 1){
                dsSubSched.add(moTpWpIdMap.get(moTpWpKey).get(0));
            }
        }

        if (dsSubSched.isNotEmpty()){
            for (int i=0; i<dsSubSched.size(); i++){
                DataRow dsSubSchedRow = dsSubSched.get(i);
                String moSchedWpUpdateSql = " update bs_mo_sched_wp set p_qty = :p_qty \n" +
                        "where org_code = :org_code and mo_code = :mo_code and seq = :seq and mo_tpwp_id = :mo_tpwp_id and p_qty <> :p_qty ";

                DataRow moSchedWpParam = DataRowImpl.create();
                moSchedWpParam.setString("org_code", dsSubSchedRow.getString("org_code"));
                moSchedWpParam.setString("mo_code", dsSubSchedRow.getString("mo_code"));
                moSchedWpParam.setLong("seq", dsSubSchedRow.getLong("seq"));
                moSchedWpParam.setString("mo_tpwp_id", dsSubSchedRow.getString("mo_tpwp_id"));
                moSchedWpParam.setNumeric("p_qty", pQty);

                masterDaoHelper.update(moSchedWpUpdateSql, moSchedWpParam);
            }

            // 从dsSched中移除已经更新的
            for (int i=0; i<dsSubSched.size(); i++){
                DataRow dsSubProgRow = dsSubSched.get(i);
                // Rows already updated are removed from dsSched, which the caller passed in and
                // therefore sees shrink.
                dsSched.getRows().remove(dsSubProgRow);
            }

            // 如果全部记录都操作完了则退出
            if (dsSched.isEmpty()){
                return ;
            }
        }

        // 剩下的相同生产订单工单工序才需要进来处理
        while (dsSched.isNotEmpty()){
            String moTpWpId = dsSched.get(0).getString(checkColumn);
            dsSubSched.clear();
            // A step with several rows shares pQty by std_cy: each row but the last gets std_cy ×
            // pQty ÷ total cycle, truncated, and the last gets the remainder. Example: pQty 100
            // with cycles 2 and 3 gives 40 and 60.
            List<DataRowImpl> dsSubSchedList = dsSched.stream().filter(o -> moTpWpId.equals(o.getString(checkColumn))).collect(Collectors.toList());
            dsSubSched.addRows(dsSubSchedList);

            BigDecimal fpQty = BigDecimal.ZERO;
            // 计算使用总工时
            BigDecimal qtys = dsSubSched.stream().map(o->o.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // When all cycles are zero the divisor becomes the row count, but each numerator is
            // still zero, so earlier rows get 0 and the last gets pQty.
            if (NumberUtils.equal(qtys, BigDecimal.ZERO)){
                qtys = new BigDecimal(dsSubSched.size());
            }

            // 以这个计算后重新更新计划表数量
            for (int i=0; i<dsSubSched.size(); i++) {
                final DataRow dsSubSchedRow = dsSubSched.get(i);
                // 为除了最后一笔
                BigDecimal afpp = BigDecimal.ZERO;
                if (i != dsSubSched.size() -1) {
                    // 本站工序工时 乘以 总数量
                    BigDecimal mid = dsSubSchedRow.getNumeric("std_cy").multiply(pQty);
                    // 上面结果除以 总工时qtys  得出小数 afpp
                    afpp = NumberUtils.divide(mid, qtys);

                    // The precision is chosen from the share itself: a whole share keeps INT
                    // precision, any other is truncated to QTY precision.
                    if (isIntValue(afpp)) {
                        afpp = afpp.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    } else {
                        afpp = afpp.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                    // 算出 筛选后 已分配总数量
                    fpQty = NumberUtils.add(fpQty, afpp);
                } else{
                    afpp = NumberUtils.subtract(pQty, fpQty);
                }

                String moSchedWpUpdateSql = " update bs_mo_sched_wp set p_qty = :p_qty \n" +
                        "where org_code = :org_code and mo_code = :mo_code and seq = :seq and mo_tpwp_id = :mo_tpwp_id and p_qty <> :p_qty ";
                DataRow moSchedWpParam = DataRowImpl.create();
                moSchedWpParam.setString("org_code", dsSubSchedRow.getString("org_code"));
                moSchedWpParam.setString("mo_code", dsSubSchedRow.getString("mo_code"));
                moSchedWpParam.setLong("seq", dsSubSchedRow.getLong("seq"));
                moSchedWpParam.setString("mo_tpwp_id", dsSubSchedRow.getString("mo_tpwp_id"));
                moSchedWpParam.setNumeric("p_qty", afpp);

                masterDaoHelper.update(moSchedWpUpdateSql, moSchedWpParam);
            }

            // 从dsSched中移除已经更新的
            final List<DataRowImpl> notEqualsMoTpWpId = dsSched.stream().filter(o -> !moTpWpId.equals(o.getString(checkColumn))).collect(Collectors.toList());
            // The handled step is removed, so the loop ends once every step has been processed.
            dsSched.clear();
            dsSched.addRows(notEqualsMoTpWpId);
        }
    }

    private DataRow checkSkuData(Params params) {
        return bsService.checkSkuData(params);
    }

    // 查询生产订单对应的流水号数据
    private DataRow getMnLpnData(Params params) {
        // Lists the order's LPN rows, requiring org_code and mo_code.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mo_code", 3L);
        DataRow result = new DataRowImpl();
        String qureSql = "select mn_inc, org_code, mn_code from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
        DataTable mnLpnData = masterDaoHelper.select(qureSql, params);
        result.setObject("bs_mn_lpn", mnLpnData);
        return result;
    }

    private DataRow checkStoreCode(Params params) {
        return bsService.checkStoreCode(params);
    }

    // 是否为整数值
    private boolean isIntValue(BigDecimal bs) {
        // True when truncating to INT precision leaves the value unchanged; with whole-number INT
        // precision 5.000 gives true and 5.5 false.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    private DataRow getPtDt(DataRow row) {
        // Turns the passed row itself into checkData parameters for the production type; getPlDt
        // and getTpDt below do the same for line and route.
        row.setString("model_code", "bs_pt");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    private DataRow getPlDt(DataRow row) {
        row.setString("model_code", "bs_pl");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    private DataRow getTpDt(DataRow row) {
        row.setString("model_code", "bs_tp");
        row.setLong("check_type", 1L);
        return checkHelper.checkData(row);
    }

    // 是否为整数值
    private boolean checkBigDecimal(BigDecimal bs) {
        // Same whole-number test as isIntValue.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    // 检查BOM版本
    private void checkBomVer(UpdateRowEventObject event) {
        // For a master insert, and for a master update that carries bom_ver, the product decides:
        // with is_bomver_ctrl 'y', bom_ver must be given (bs.msg.0140) and exist in
        // vi_bs_mtrl_bomver; with 'n' it must be null (bs.msg.0145).
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();

            if ("insert".equals(event.getUpdateType())) {
                // 检查产品内码
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                final DataRow row4 = checkHelper.checkData(params);
                String isBomverCtrl = row4.getString("is_bomver_ctrl");
                if ("y".equals(isBomverCtrl)) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", new Object[]{currentRow.getString("prod_code")}));
                    } else {
                        // 检查BOM版本
                        params.clear();
                        params.setLong("check_type", 9L);
                        params.setString("model_code", "vi_bs_mtrl_bomver");
                        params.setString("org_code", currentRow.getString("org_code"));
                        params.setString("prod_code", currentRow.getString("prod_code"));
                        params.setString("bom_ver", currentRow.getString("bom_ver"));
                        checkHelper.checkData(params);
                    }
                } else if ("n".equals(isBomverCtrl)) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", new Object[]{currentRow.getString("prod_code")}));
                    }
                }
            } else if ("update".equals(event.getUpdateType()) && currentRow.exists("bom_ver")) {
                // 检查产品内码
                params.setLong("check_type", 9L);
                // Update reads org and product current-or-old, since the update row may carry only
                // bom_ver.
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                final DataRow row4 = checkHelper.checkData(params);
                String isBomverCtrl = row4.getString("is_bomver_ctrl");
                if ("y".equals(isBomverCtrl)) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", new Object[]{currentRow.getString("prod_code")}));
                    } else {
                        // 检查BOM版本
                        params.setLong("check_type", 9L);
                        params.setString("model_code", "vi_bs_mtrl_bomver");
                        params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                        params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                        params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                        checkHelper.checkData(params);
                    }
                } else if ("n".equals(isBomverCtrl)) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", new Object[]{currentRow.getString("prod_code")}));
                    }
                }
            }
        }
    }

    /**
     * 检查料件编号
     * @param dt 数据
     */
    private void importVerification01(DataTable dt) {

        // 生产订单料件表
        dt.forEach(row -> {
            // 上个校验没过的不进来
            if (row.notExistsOrIsEmpty("_error_message_")) {
                // 料件是否存在
                DataRow mtrlParams = DataRowImpl.create();
                // Looks up each error-free row's material; a failed lookup records the exception
                // message on the row.
                mtrlParams.setString("model_code", "bs_mtrl");
                mtrlParams.setLong("check_type", 9L);
                mtrlParams.setString("org_code", row.getString("org_code"));
                mtrlParams.setString("mtrl_code", row.getString("mtrl_code"));
                try {
                    checkHelper.checkData(mtrlParams);
                } catch (Exception e) {
                    row.setString("_error_message_",e.getMessage());
                }
            }
        });
    }

    /**
     * 检查仓库编号
     */
    private void importVerification02(DataTable dataTable, String isImport) {
        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        // Rows that already carry an error are taken out so the service sees only clean rows, and
        // are appended back at the end afterwards; the same pattern repeats in the wrappers below.
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查仓库信息
        bsService.importVerification02(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 生产订单料件 检查货架信息
     * @param dataTable 数据
     */
    private void importVerification03(DataTable dataTable,String isImport) {
        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查货架信息
        bsService.importVerification03(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 生产订单 阶别料件  检查分配仓信息
     * @param dataTable 数据
     */
    private void importVerification04(DataTable dataTable,String isImport) {

        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        // Verification 04 passes an extra 'y' flag to the service besides isImport.
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查分配仓信息
        bsService.importVerification04(dataTable, isImport,"y");

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 主件 检查是否有重复的数据
     */
    private void importVerification05(DataTable dataTable) {

        // 缓存键值对
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        // Counts each mtrl_code-main_code key; the map is seeded with 0, so the first row makes 1
        // and the second row with the same key throws bs.msg.0447 at once.
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);

            String key = row.getString("mtrl_code")+"-"+row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }

        for (int i = 0; i < dataTable.size(); i++) {
            DataRow mnRow = dataTable.get(i);

            String key = mnRow.getString("mtrl_code")+"-"+mnRow.getString("main_code");
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, someCoutn + 1);
            }

            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0447", new Object[]{mnRow.getString("mtrl_code"), mnRow.getString("main_code")}));
            }
        }
    }

    private void importVerification06(DataTable dataTable,String isImport) {

        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification06(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 主件结构 检查生产比例
     */
    private void importVerification07(DataTable dataTable, String isImport) {
        // 生产订单料件表
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查生产比例
        bsService.importVerification07(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 生产计划 检查工单、序
     */
    private void importVerification11(DataTable dataTable, BigDecimal pQty ,String isImport) {
        // 生产计划
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        // 检查工单、序
        bsService.importVerification11(dataTable, pQty ,isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Bonded verification of the clean rows against the order's is_bonded flag.
     */
    private void importVerification12(DataTable dt, String isBonded) {
        // 生产订单料件
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows((Collection) dt.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dt::remove);

        bsService.importVerification12(dt, isBonded);

        dt.addRows(errExcelTabel.getRows());
    }

    /**
     * 获取最大序号
     * @param tableName 表名
     */
    private long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        // Returns max(seq) + 1 over the rows matching every ref column, or 1 when the maximum
        // comes back as 0. Example: existing seq 3 gives 4.
        StringBuilder str = new StringBuilder();
        str.append("select max(seq) seq from ").append(tableName).append(" where ");

        for (String refCode : refCodes) {
            str.append(refCode).append("= :").append(refCode).append(" and ");
        }
        // Removes the trailing 'and ' left by the loop so the WHERE clause ends after the last
        // condition.
        str.delete(str.length() - 4, str.length());
        DataTable result = masterDaoHelper.select(str.toString(), param);
        if (0L == result.get(0).getLong("seq")) {
            return 1L;
        }
        return result.get(0).getLong("seq") + 1L;
    }

    /**
     * 检查custFifoRuleCode属不属moFifoRuleCode规则内
     */
    private DataRow checkCustFifoRuleBelongMoFifoRule(Params params) {
        // Handler for check_type 16.
        return bsService.checkCustFifoRuleBelongMoFifoRuleMethod(params);
    }

    private DataRow bsShowAnalyDataForm(Params params) {
        DataRow result = new DataRowImpl();

        // 查找表头
        String sql = "select wms_analy_log.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from wms_analy_log \n" +
                " inner join bs_mtrl on wms_analy_log.org_code=bs_mtrl.org_code and wms_analy_log.mtrl_code=bs_mtrl.mtrl_code\n" +
                "left join vi_created_name on wms_analy_log.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_analy_log.updated_by=vi_updated_name.user_code\n" +
                "where wms_analy_log.org_code = :org_code\n" +
                "  and wms_analy_log.analy_code = :analy_code\n" +
                "  and wms_analy_log.analy_ref_code = :analy_ref_code \n" +
                "  and wms_analy_log.analy_ref_type = :analy_ref_type\n" +
                "order by wms_analy_log.mtrlfull_stat desc";
        // Analysis log rows for one analysis code and reference, highest mtrlfull_stat first; the
        // inner join drops rows whose material is not in bs_mtrl.
        DataTable wmsAnalyLogTable = masterDaoHelper.select(sql, params);
        result.setObject("wms_analy_log", wmsAnalyLogTable);

        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/moCalIsLockstock", method = RequestMethod.POST)
    public DataRow moCalIsLockstock(@RequestBody Params params) {
        // Batch stock lock. Each order is refused when its schedule is already locked (message
        // names user and time), its mo_stat is 2, 3 or 4, or it is cancelled or closed; otherwise
        // the schedule gets is_slock 'y', the current user and server time, and the change is
        // logged twice.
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

            // Call checkData for bs_mo
            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type", 1L);
            moParam.setString("org_code", orgCode);
            moParam.setString("mo_code", moCode);
            // This lookup is outside the try, so an exception from it ends the call instead of
            // being counted as one failure.
            DataRow moRow = checkHelper.checkData(moParam);
            int moStat = moRow.getInt("mo_stat");
            String isCancel = moRow.getString("is_cancel");
            String isOver = moRow.getString("is_over");

            try{
                // Call checkData for bs_mo_sched
                DataRow moSchedParam = DataRowImpl.create();
                moSchedParam.setString("model_code", "bs_mo_sched");
                moSchedParam.setLong("check_type", 1L);
                moSchedParam.setString("org_code", orgCode);
                moSchedParam.setString("mo_code", moCode);
                DataRow moSchedRow = checkHelper.checkData(moSchedParam);
                String isSlock = moSchedRow.getString("is_slock");
                String slockUser = moSchedRow.getString("slock_user");
                Date slockDate = moSchedRow.getDate("slock_date");
                if ("y".equals(isSlock)){
                    // Call checkData for ims_user
                    DataRow imsUserParam = DataRowImpl.create();
                    imsUserParam.setString("model_code", "ims_user");
                    imsUserParam.setLong("check_type", 1L);
                    imsUserParam.setString("user_code", slockUser);
                    DataRow userInfo = checkHelper.checkData(imsUserParam);
                    String slockName = userInfo.getString("user_name");
                    // The message shows the locking user's code and name and the formatted lock
                    // time.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0721", moCode,slockUser,slockName,formatHelper.formatDateTime(slockDate)));
                }

                boolean judeStat = 4 == moStat || 2 == moStat || 3 == moStat;
                if (judeStat) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
                }

                // 在已作废或结案的制令上，不允许锁库。
                boolean judeCancel = "y".equals(isCancel);
                if (judeCancel) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", new Object[]{moCode}));
                }

                boolean judeOver = "y".equals(isOver);
                if (judeOver) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", new Object[]{moCode}));
                }

                // Update bs_mo_sched table
                DataRow moSchedUpdateParam = DataRowImpl.create();
                moSchedUpdateParam.setObject("is_slock", "y");
                moSchedUpdateParam.setObject("slock_user", requestHelper.getUser().getUserCode());
                moSchedUpdateParam.setObject("slock_date", masterDaoHelper.getServerDateTime());
                // The old_ fields key the schedule update by org, order and the previous lock
                // values.
                moSchedUpdateParam.setObject("old_org_code",dsMoRow.getObject("org_code"));
                moSchedUpdateParam.setObject("old_mo_code",dsMoRow.getObject("mo_code"));
                moSchedUpdateParam.setObject("old_is_slock",moSchedRow.getObject("is_slock"));
                moSchedUpdateParam.setObject("old_slock_user",moSchedRow.getObject("slock_user"));
                moSchedUpdateParam.setObject("old_slock_date",moSchedRow.getObject("slock_date"));
                masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code",orgCode);
                bsLogDto.getBody().setString("evt_code","EVT_BS00032");
                bsLogDto.getBody().setString("doc_code",moCode);
                bsLogDto.getBody().setString("remark",dsMoRow.getString("remark"));
                bsLogDto.getBody().setInt("doc_src_type",3);
                // The document log stores the update row under the section name bs_mo_shced;
                // insertLog then writes an ims log entry of type 'm'.
                bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
                bsService.insertBsDocLog(bsLogDto);
                insertLog(moSchedRow,moSchedUpdateParam,"m");
                okNum++;
            }catch (Exception ex) {
                // only the first three error messages are collected
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        String message = "";
        // Counts are per order: successes are total minus ngNum.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, totalCount - ngNum, ngNum});
        }
        else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, totalCount - ngNum, ngNum}) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", totalCount - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/moCalIsLockstockCancl", method = RequestMethod.POST)
    public DataRow moCalIsLockstockCancl(@RequestBody Params params) {
        // Batch unlock, mirroring the lock: refuses orders whose schedule is not locked
        // (bs.msg.0724) and the same statuses; otherwise clears lock user and time, logs
        // EVT_BS00033 and an ims log entry.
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

            // Call checkData for bs_mo
            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type", 1L);
            moParam.setString("org_code", orgCode);
            moParam.setString("mo_code", moCode);
            // As in the lock, this lookup sits outside the try.
            DataRow moRow = checkHelper.checkData(moParam);
            int moStat = moRow.getInt("mo_stat");
            String isCancel = moRow.getString("is_cancel");
            String isOver = moRow.getString("is_over");

            try{
                // Call checkData for bs_mo_sched
                DataRow moSchedParam = DataRowImpl.create();
                moSchedParam.setString("model_code", "bs_mo_sched");
                moSchedParam.setLong("check_type", 1L);
                moSchedParam.setString("org_code", orgCode);
                moSchedParam.setString("mo_code", moCode);
                DataRow moSchedRow = checkHelper.checkData(moSchedParam);
                String isSlock = moSchedRow.getString("is_slock");
                moSchedRow.getString("slock_user");
                moSchedRow.getDate("slock_date");
                if ("n".equals(isSlock)){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0724",new Object[]{moCode}));
                }

                boolean judeStat = 4 == moStat || 2 == moStat || 3 == moStat;
                if (judeStat) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
                }

                // 在已作废或结案的制令上，不允许解锁。
                boolean judeCancel = "y".equals(isCancel);
                if (judeCancel) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", new Object[]{moCode}));
                }

                boolean judeOver = "y".equals(isOver);
                if (judeOver) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", new Object[]{moCode}));
                }

                // Update bs_mo_sched table
                DataRow moSchedUpdateParam = DataRowImpl.create();
                moSchedUpdateParam.setObject("is_slock", "n");
                moSchedUpdateParam.setObject("slock_user", null);
                moSchedUpdateParam.setObject("slock_date", null);
                moSchedUpdateParam.setObject("old_org_code",orgCode);
                moSchedUpdateParam.setObject("old_mo_code",moCode);
                moSchedUpdateParam.setObject("old_is_slock",moSchedRow.getObject("is_slock"));
                moSchedUpdateParam.setObject("old_slock_user",moSchedRow.getObject("slock_user"));
                moSchedUpdateParam.setObject("old_slock_date",moSchedRow.getObject("slock_date"));
                masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code",orgCode);
                bsLogDto.getBody().setString("evt_code","EVT_BS00033");
                bsLogDto.getBody().setString("doc_code",moCode);
                bsLogDto.getBody().setInt("doc_src_type",3);
                bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
                bsService.insertBsDocLog(bsLogDto);
                insertLog(moSchedRow,moSchedUpdateParam,"m");
                okNum++;
            }catch (Exception ex) {
                // only the first three error messages are collected
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        String message = "";
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, totalCount - ngNum, ngNum});
        }
        else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, totalCount - ngNum, ngNum}) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", totalCount - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    private DataRow getPbDateFoPlOrPt(Params params){
        return bsService.getPbDateFoPlOrPt(params);
    }

    private DataRow judgeMtrlMgType(Params params){
        return bsService.judgeMtrlMgType(params);
    }

    /**
     * 锁库或解锁时记一笔日志
     */
    private void insertLog(DataRow dataRow,DataRow updateParams,String logType){
        // doc_code is built by CoreUtils.getColumnValue from the row's org_code and mo_code.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"org_code", "mo_code"}));
        masterDaoHelper.insertImsLog(logParams);
    }

    //校验关键料量是否等于每次使用量
    private void judgeMnOptsSkuMnQtyWithMnMtrlTnQty(DataRow row){
        // For every material in the order's options, the sum of sku_mn_qty has to equal tn_qty of
        // that material's main (is_main 'y') component row. Example: tn_qty 100 with options 60
        // and 40 passes; 60 and 30 fails with bs.msg.2306.
        String mnOptsSql = bsMoService.getMnOptsSql()+"where bs_mn_opts.org_code = :org_code  \n" +
                "and bs_mn_opts.mn_code = :mn_code";
        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        mnOptsParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
        DataTable mnOptsTable = masterDaoHelper.select(mnOptsSql, mnOptsParam);//需要的制令品信息

        Map<String, List<DataRowImpl>> mtrlCodeMap = mnOptsTable.stream().collect(Collectors.groupingBy(
                o -> DataRowUtils.getStringOrOld(o, "mtrl_code")));


        Set<String> mtrlCodeKey = mtrlCodeMap.keySet();

        for (String mtrlCode : mtrlCodeKey) {
            String mnMtrlSql = "select tn_qty  \n" +
                    "from bs_mn_mtrl  \n" +
                    "where bs_mn_mtrl.org_code = :org_code  \n" +
                    "and bs_mn_mtrl.mn_code = :mn_code  \n" +
                    "and bs_mn_mtrl.mtrl_code = :mtrl_code  \n" +
                    "and bs_mn_mtrl.is_main = :is_main ";

            DataRow mnMtrlParam = DataRowImpl.create();
            mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
            mnMtrlParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
            mnMtrlParam.setString("mtrl_code", mtrlCode);
            mnMtrlParam.setString("is_main", "y");
            DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, mnMtrlParam);

            // A material without a main row in bs_mn_mtrl is skipped; the others are still
            // checked.
            if (mnMtrlRow == null){
                continue;
            }

            BigDecimal tnQty =mnMtrlRow.getNumeric("tn_qty");//总成品数量
            BigDecimal sumSkuMnQty = mnOptsTable.stream().filter(o -> mtrlCode.equals(o.getString("mtrl_code"))).map(o -> o.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);//叠加原物料数量

            if (NumberUtils.notEqual(sumSkuMnQty, tnQty)){
                // 订单单身料号 $(MtrlCode) 总每次用量 $(SkuMnQty) 不等于 总成品数量 $(TnQty) 不允许保存
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2306",mtrlCode,sumSkuMnQty,tnQty));
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/getMoGeneralData", method = RequestMethod.POST)
    public DataRow getMoGeneralData(@RequestBody Params params) {
        // check_type is required; values 1 to 26 map to the handlers below, and any other value
        // throws common.invalid.operator.type.
        checkHelper.checkParams(params, "check_type", 3L);


        int checkType = params.getInt("check_type");

        if (checkType == 1) {
            return bsService.querBsPtStore(params);
        }
        if (checkType == 2) {
            return getPersonNum(params);
        }
        if (checkType == 3) {
            return bsService.getStdCyDataAfterPersonNum(params);
        }
        if (checkType == 4) {
            return getPeDateForMo(params);
        }
        if (checkType == 5) {
            return bsService.judeTpCodeIsReadOnly(params);
        }
        if (checkType == 6) {
            // check_type 6 proposes one split row for the split dialog, 7 sums reported quantity.
            return splitDt(params);
        }
        if (checkType == 7) {
            return reportSumTqty(params);
        }
        if (checkType == 8) {
            return bsService.frmShowBsTpStru(params);
        }
        if (checkType == 9) {
            // check_type 9 to 13 serve the order-group dialog: detail, candidates, similarity, add
            // and remove.
            return getMoGroupDt(params);
        }
        if (checkType == 10) {
            return queryMoGrpList(params);
        }
        if (checkType == 11) {
            return calculateSimilarity(params);
        }
        if (checkType == 12) {
            return addToMoGrps(params);
        }
        if (checkType == 13) {
            return remFromMoGrps(params);
        }
        if (checkType == 14) {
            return bsService.getLbcreTypeValue(params);
        }
        if (checkType == 15) {
            return checkSkuData(params);
        }
        if (checkType == 16) {
            return checkCustFifoRuleBelongMoFifoRule(params);
        }
        if (checkType == 17) {
            return bsShowAnalyDataForm(params);
        }
        if (checkType == 18) {
            return getMoGroup(params);
        }
        if (checkType == 19) {
            return getPbDateFoPlOrPt(params);
        }
        if (checkType == 20) {
            return checkStoreCode(params);
        }
        if (checkType == 21) {
            return judgeMtrlMgType(params);
        }
        if (checkType == 22) {
            // check_type 22 previews BOM-generated components and options for an order row that is
            // not yet saved.
            return creatData(params);
        }
        if (checkType == 23) {
            return checkMoGrpDtHaveChange(params);
        }
        if (checkType == 24) {
            return bsService.frmShowMoTpStru(params);
        }
        if (checkType == 25) {
            return bsService.beforSaveImportVerification11(params);
        }
        if (checkType == 26) {
            return bsService.bsGetDefaultTpCode(params);
        }
        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
    }
}
