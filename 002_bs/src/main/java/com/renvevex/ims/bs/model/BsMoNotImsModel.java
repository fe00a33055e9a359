/*
 * Backs the production-order screen (model code bs_mo) with a master model, four editable child
 * tables and a set of POST endpoints. The constructor fixes the joined read SQL, the default
 * values, the verification rules and the child models for stores, materials, material options and
 * RMA rows. On every saved master or child row, beforeUpdateRow fills codes and dates before the
 * write; after a master insert or update, afterUpdateRow builds material lines, the schedule row,
 * the plan status and a document log. afterImport re-validates rows imported into the child grids.
 * The endpoints report, complete, cancel, split and delete orders and manage order groups, while
 * moInterface routes the remaining read-style requests by check_type to private helpers, most of
 * which delegate to BsService.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import java.text.SimpleDateFormat;
import com.renvevex.ims.bs.util.BsUtils;
import java.util.Comparator;
import java.util.Set;

@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {
	/**
	 * Main business service: code generation, standard-capacity lookup, material validations,
	 * document logs and most of the check_type helpers go through it.
	 */
	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService phasePrmService;

	/**
	 * Reads organisation-level parameters such as bsp032 to bsp035, which the material import uses
	 * for fl_day defaults and the bonded check.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Supplies the SQL prefixes for material, option, plan and RMA selects; this model appends its
	 * own where clauses to them.
	 */
	@Autowired
	private BsMoService bsMoService;

	/**
	 * Reads the phase-level parameters (mesp0097, mesp0044, mespp0003 and others) that switch the
	 * reporting, completion and grouping rules below; most calls pass true as the last argument
	 * and one passes false.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * Used only after a split, to recompute the material preparation status of the source order.
	 */
	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;

	/**
	 * Lets a custom interface override the generated order code on insert; it is called through
	 * checkHelper.checkCustomInterfaceCall.
	 */
	@Autowired
	BsServiceIntercept bsServiceIntercept;
	/**
	 * Same literal that saveMoGrp and checkMoGrp compare the mo_grp parameter against when a
	 * brand-new group is requested.
	 */
	private static final String ADD_GROUP = "add_group";

	/**
	 * Wires the whole model once: read SQL, defaults, key columns, relation and number rules, then
	 * the child models in the order attachments, stores, materials, options, RMA. Child SQL binds
	 * :org_code and :mo_code, so each child row set is loaded per parent order.
	 */
	public BsMoNotImsModel() {

		setModelCode("bs_mo");
// The inner query keeps only orders whose phase has phase_type 3. It takes pbdate and pedate from
// bs_mo_sched when present, falls back to init_pbdate and init_pedate otherwise, and adds t_qty as
// the sum of bs_mo_prog quantities per order. For example, an order with no schedule row and
// progress rows of 40 and 25 shows its initial dates and t_qty 65. The outer joins add only names
// and status columns.
setBaseSelectSql("select bs_mo.*,vi_bs_prod.prod_name,vi_bs_prod.mg_type,vi_bs_prod.prod_desc,vi_bs_prod.prod_model, \n" +
"bs_cust.cust_name,bs_wplan.prod_lotno as wplan_prod_lotno,bs_sup.sup_name,bs_pt.pt_name,bs_pl.pl_name,bs_store.store_name as vm_store_name,bs_mtrl_sku_hd.sku_name as prod_sku_name,ims_org.org_name, \n" +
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
"where b.phase_type=3\n" +
")\n" +
"select a.*,c.pl_code ,d.t_qty ,\n" +
"case when c.pbdate is null then a.init_pbdate else c.pbdate end pbdate, \n" +
"case when c.pedate is null then a.init_pedate else c.pedate end pedate\n" +
"from tmp_mo a\n" +
"left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
"left join (\n" +
"select x.org_code,x.mo_code,sum(t_qty) t_qty \n" +
"from bs_mo_prog x, tmp_mo y \n" +
"where x.org_code=y.org_code and x.mo_code=y.mo_code \n" +
"group by  x.org_code,x.mo_code) d on a.org_code=d.org_code and a.mo_code=d.mo_code\n" +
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
"left join bs_wplan_analy on bs_mo.org_code=bs_wplan_analy.org_code and bs_mo.wplan_code=bs_wplan_analy.wplan_code \n" +
" left join bs_mo_analy on bs_mo.org_code=bs_mo_analy.org_code and bs_mo.mo_code=bs_mo_analy.mo_code \n" +
" left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
"left join ims_user on ims_user.user_code = bs_mo_sched.slock_user \n");
		// Fills every new master row before user input is applied: the status and flag columns
		// start at fixed values, for example mo_stat 1, is_cancel n and lbcre_type 10. isComplexMo
		// inserts its generated orders directly and therefore sets these columns itself.
		setDefaultValueProvider(values -> {

			values.setInt("mo_type", 0);

			values.setString("is_outs", "n");

			values.setInt("cal_res_type", 1);

			values.setInt("mo_stat", 1);

			values.setInt("mo_mp_stat", 0);

			values.setInt("mtrl_mp_stat", 0);

			values.setInt("mo_omtrl_type", 0);

			values.setString("is_over", "n");

			values.setString("is_bonded", "n");

			values.setString("is_prochk", "n");

			values.setString("is_cancel", "n");

			values.setInt("fl_rule", 1);

			values.setInt("rcv_stat", 0);

			values.setString("is_tf_lock", "n");

			values.setString("is_complex_mo", "n");

			values.setString("have_paused", "n");

			values.setString("is_mtrlover", "n");

			values.setInt("lbcre_type", 10);

			values.setInt("pspl_fst_type", 0);

		});
		setUpdateWhereColumns(new String[]{"phase_code", "is_bonded", "prod_code", "bom_ver", "pl_code", "pl_name", "cust_code", "cal_res_type", "p_qty", "init_pbdate", "init_pedate","wplan_code"});
		// Each relation rule names a column and the table it must match. The flag argument is
		// built with CoreUtils.bitOr and differs per rule, so copy the exact value when adding a
		// similar rule.
		addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(9L)));

		addVerificationRule(new UpdateRelationVerificationRule("wplan_code","bs_wplan",CoreUtils.bitOr(1545L)));

		addVerificationRule(new UpdateRelationVerificationRule("phase_code","bs_phase",CoreUtils.bitOr(8201L)));

		// p_qty gets a number rule on every save; for new orders in a phase_type 2 phase,
		// beforeUpdateRow runs a further number check on p_qty.
		addVerificationRule(new UpdateNumberVerificationRule("p_qty", 512L));

		// Adds the attachment child model that goes with supportAtt on the annotation.
		add(new ImsAttsDataModel());

        // Store child: mn_code is selected as mo_code so the parent's :mo_code binds the rows, and
        // beforeUpdateRow writes mn_code back from the parent on insert.
        SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
bsMnStoreModel.setBaseSelectSql("select bs_mn_store.global_id,bs_mn_store.mn_code as mo_code, bs_mn_store.org_code,bs_mn_store.store_code,\n" +
"bs_mn_store.created_by , \n" +
"bs_mn_store.created_date , \n" +
"bs_mn_store.updated_by , \n" +
"bs_mn_store.updated_date , \n" +
"bs_store.store_name, \n" +
"ims_org.org_name, \n" +
"vi_created_name.created_name, \n" +
"vi_updated_name.updated_name, \n" +
"bs_mn_store.remark \n" +
"from bs_mn_store \n" +
"left join ims_org on bs_mn_store.org_code = ims_org.org_code\n" +
"left join vi_created_name on bs_mn_store.created_by=vi_created_name.user_code\n" +
"left join vi_updated_name on bs_mn_store.updated_by=vi_updated_name.user_code\n" +
"left join bs_store on bs_store.org_code = bs_mn_store.org_code and bs_store.store_code = bs_mn_store.store_code \n" +
"where bs_mn_store.org_code=:org_code and bs_mn_store.mn_code=:mo_code\n");
// Validates store_code against bs_store and names store_name as the column that comes with the
// match.
bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code","bs_store",CoreUtils.bitOr(66057L), new String[]{"store_name"}));


        add(bsMnStoreModel);

        // Material child: the bs_mn_mtrl lines of one order, keyed by mn_code and seq.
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
"ims_org.org_name, \n" +
"vi_created_name.created_name, \n" +
"vi_updated_name.updated_name, \n" +
"bs_mtrl.is_led \n" +
"from bs_mn_mtrl \n" +
"left join ims_org on bs_mn_mtrl.org_code = ims_org.org_code\n" +
"left join vi_created_name on bs_mn_mtrl.created_by=vi_created_name.user_code\n" +
"left join vi_updated_name on bs_mn_mtrl.updated_by=vi_updated_name.user_code\n" +
"left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
"where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :mo_code\n");
		// seq is assigned automatically from 1. bs_mn_opts joins back on that seq, so an option
		// row belongs to the material line with the same seq.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);
		// New grid lines default to not_merge n and mn_src_type 2; lines built from the BOM in
		// afterUpdateRow set not_merge themselves.
		bsMnMtrlModel.setDefaultValueProvider(values -> {

			values.setString("not_merge", "n");
			values.setInt("mn_src_type",2);
		});

		// mtrl_code must exist in bs_mtrl; the listed material attributes are the columns named
		// alongside the rule.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code","bs_mtrl",CoreUtils.bitOr(9L),new String[]{"mtrl_name", "mtrl_desc", "is_led", "is_use_sku", "mtrl_spcl", "mtrl_lev", "is_bomver_ctrl", "mg_type", "munit"}));
		// nn_qty and tn_qty are limited to the range from 0 to DbConstants.QTY_MAX_VALUE.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("nn_qty",2048L,BigDecimal.valueOf(0),DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty",2048L,BigDecimal.valueOf(0),DbConstants.QTY_MAX_VALUE));
		add(bsMnMtrlModel);

		// fl_day gets its own number rule. beforeUpdateRow also calls checkMoForChangeFlDay when
		// an update row carries fl_day.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day", 36864L));
		add(bsMnMtrlModel);

        // Option child: joins bs_mn_mtrl on org, material, mn_code and seq to show is_main and
        // main_code of the owning line, and joins bs_mtrl_sku_hd for the SKU name.
        SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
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
"ims_org.org_name, \n" +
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
"where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:mo_code\n");
		// sub_seq numbers the options from 1; combined with seq, it places each option under a
		// material line.
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");
		bsMnOptsModel.setAutoIncBaseNum(1);


		add(bsMnOptsModel);

        // RMA child: the rma_code rows of one order. afterImport checks each imported code against
        // stock attributes, and bsMoSplit copies the rows to every new order.
        SubDataModel bsMoRmaModel = new SubDataModel("bs_mo_rma");
bsMoRmaModel.setBaseSelectSql("select bs_mo_rma.*, \n" +
"vi_created_name.created_name, \n" +
"vi_updated_name.updated_name, \n" +
"ims_org.org_name \n" +
"from bs_mo_rma \n" +
"left join ims_org on bs_mo_rma.org_code = ims_org.org_code\n" +
"left join vi_created_name on bs_mo_rma.created_by=vi_created_name.user_code\n" +
"left join vi_updated_name on bs_mo_rma.updated_by=vi_updated_name.user_code\n" +
"where bs_mo_rma.org_code=:org_code and bs_mo_rma.mo_code = :mo_code \n");


		add(bsMoRmaModel);

	}

	/**
	 * Runs before each row of this model or of a child model is written, and the order of steps
	 * matters. A master insert first fixes mo_code, so the custom interface and the later steps
	 * see the final code. checkBomVer runs for every event. The child branches copy the parent's
	 * code onto the row. The last master block sets dates, first_bom_side and is_complex_mo.
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// Code generation happens only for master inserts; updates keep their mo_code.
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			//无工作计划时按编码规则生成工单号
			if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")) {
				// Rows that arrive with a wplan_code keep the mo_code they came with; for the
				// others, the BS_MO_CODE rule of the organisation produces one.
				DataRow params = new DataRowImpl();
				params.setString("org_code", event.getCurrentRow().getString("org_code"));
				params.setString("dn_rule_code", "BS_MO_CODE");
				event.getCurrentRow().setString("mo_code", bsService.createCode(params));
			}

			//判断是否有自定义生成工单生成接口，若开启则新增（生成工单）时调用
			DataRow inParams = DataRowImpl.create();
			// The interceptor receives organisation, phase, the current mo_code and the plan code;
			// the plan is set to null rather than empty when missing.
			inParams.setString("aorg_code", event.getCurrentRow().getString("org_code"));
			inParams.setString("aphase_code",event.getCurrentRow().getString("phase_code"));
			inParams.setString("amo_code",event.getCurrentRow().getString("mo_code"));
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				inParams.setString("awplan_code", event.getCurrentRow().getString("wplan_code"));
			} else {
				inParams.setNull("awplan_code");
			}

			DataRow outParams = DataRowImpl.create();
			// checkCustomInterfaceCall wraps the interceptor call, and the interceptor reports
			// back only through outParams.
			checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));
			//若存在返回新增（生成工单）再覆盖为新工单编码
			if (outParams.existsAndNotEmpty("new_mo_code")) {
				// A returned new_mo_code replaces both a rule-generated code and a caller-supplied
				// one, and child rows saved afterwards take this value through getStringOrOld on
				// the parent.
				event.getCurrentRow().setString("mo_code", outParams.getString("new_mo_code"));
			}
		}

		// Called for every event; it returns at once unless the event belongs to this master
		// model.
		checkBomVer(event);

		// Child stores: only the parent's mo_code is copied. Insert rows get it as mn_code, and
		// update and delete rows as old_mn_code, matching the old_ key convention this file uses
		// with updateTable and deleteTable.
		if (event.getModel() ==  getModel("bs_mn_store")) {
			boolean jude = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType());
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

		// Child material lines follow the same code copying as stores. In addition, an update that
		// carries fl_day asks the service to confirm that the order still allows an fl_day change
		// before the row is written.
		if (event.getModel() ==  getModel("bs_mn_mtrl")) {
			DataRow dataRow = event.getParentRow();
			if ("insert".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("mn_code", moCode);
			}
			if ("update".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				String orgCode = DataRowUtils.getStringOrOld(dataRow,"org_code");
				event.getCurrentRow().setString("old_mn_code", moCode);
				//单身修改fl_day时，需要校验工单
				if(event.getCurrentRow().existsAndNotEmpty("fl_day")){
					DataRow checkParam = DataRowImpl.create();
					checkParam.setString("org_code",orgCode);
					checkParam.setString("mo_code",moCode);
					bsService.checkMoForChangeFlDay(checkParam);
				}
			}
			if ("delete".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("old_mn_code", moCode);
			}

		}

		// Options get mn_code for inserts, updates and deletes alike, unlike stores and materials,
		// which use old_mn_code on update and delete.
		if (event.getModel() ==  getModel("bs_mn_opts")) {
			boolean jude = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType());
			DataRow dataRow = event.getParentRow();
			if (jude) {
				String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("mn_code", moCode);
			}
		}
		// Second master-insert block: plan dates, phase-dependent fields and is_complex_mo. It
		// runs after mo_code is final.
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// With cal_res_type 1, the end date is recalculated only when the requested start is
			// not in the future. Example: server time 08:00 and init_pbdate 07:30 give a start of
			// 08:03 and an end computed by initPeDate from that start, p_qty and the line's
			// standard capacity. A start of 09:00 is kept as entered, together with its end date.
			if (1 == event.getCurrentRow().getInt("cal_res_type")) {
				if (DateTimeUtils.lessEqual(event.getCurrentRow().getDate("init_pbdate"), masterDaoHelper.getServerDateTime())) {

					Params getPeDateParam = new Params();
					getPeDateParam.setString("org_code", event.getCurrentRow().getString("org_code"));
					getPeDateParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
					getPeDateParam.setString("phase_code", event.getCurrentRow().getString("phase_code"));
					// An empty pl_code is passed as an empty string, so the capacity lookup in
					// initPeDate always receives the key.
					if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
						getPeDateParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
					} else {
						getPeDateParam.setString("pl_code", "");
					}
					// The three-minute margin is added to a fresh read of the server time, both in
					// this parameter and in the row value set below.
					getPeDateParam.setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					getPeDateParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));

					DataRow result = initPeDate(getPeDateParam);

					event.getCurrentRow().setDate("init_pedate", result.getDate("init_pedate"));
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
				}
			} else {
				// For other cal_res_type values, any supplied start is replaced by server time
				// plus three minutes and then checked against server time; a null start is left
				// null.
				if (event.getCurrentRow().existsAndNotNull("init_pbdate")) {
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pbdate", 16389L, masterDaoHelper.getServerDateTime());
				}
			}

			// The end date is checked against the start date settled just above, so this check
			// must stay after the start may have moved.
			if (event.getCurrentRow().existsAndNotNull("init_pedate")) {
				checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pedate", 4101L, event.getCurrentRow().getDate("init_pbdate"));
			}
			// Reads the phase with check_type 1; checkData returns the bs_phase row whose
			// phase_type decides the next two steps.
			String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code");
			String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code");
			DataRow phasParams = DataRowImpl.create();
			phasParams.setString("model_code", "bs_phase");
			phasParams.setLong("check_type", 1L);
			phasParams.setString("org_code", orgCode);
			phasParams.setString("phase_code", phaseCode);
			DataRow phaseRow = checkHelper.checkData(phasParams);
			int phaseType = phaseRow.getInt("phase_type");

			// Only phase_type 2 gets the extra p_qty check.
			if (2 == phaseType) {
				checkHelper.checkNumberDataRow(event.getCurrentRow(), "p_qty", 33280L);
			}

			// Every phase other than type 2 forces first_bom_side to 0.
			if (2 != phaseType) {
				event.getCurrentRow().setInt("first_bom_side", 0);
			}
			// is_complex_mo is recomputed here rather than taken from the input: y only when the
			// linked plan has is_vm_wplan y, and n when there is no plan. afterUpdateRow uses the
			// flag to fan the order out through isComplexMo.
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				DataRow wplanParams = DataRowImpl.create();
				wplanParams.setString("model_code", "bs_wplan");
				wplanParams.setLong("check_type", 1L);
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
	}


    /**
     * Runs after each master row is written; child events are ignored here. Inserts build material
     * lines, options, the schedule row, the plan status and an EVT_BS00016 log. Updates keep
     * bs_mo_sched in step with pl_code and log EVT_BS00017. Both then check bonded status against
     * stores and, when is_bonded is present, the phase permissions of the stored material lines.
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {

        // 若是该模型触发的动作
        if (event.getModel() == this) {
            // 若是insert
            if ("insert".equals(event.getUpdateType())) {

                String moCode = event.getCurrentRow().getString("mo_code");

                String orgCode = event.getCurrentRow().getString("org_code");

                int moType = event.getCurrentRow().getInt("mo_type");

                String prodCode = event.getCurrentRow().getString("prod_code");

                // These tables gather the material and option lines that end up attached to the
                // new order, whether they came from the grid, the plan regroup or the BOM.
                DataTable dsMnMtrlForMtrlloc = new DataTable();

                DataTable dsOptsForMtrlloc = new DataTable();

                // 若S表中有料件
                if (event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {

                    // 获取S表的行项目
                    dsMnMtrlForMtrlloc = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class);

                    // 判断mo_type是否满足数据源
                    if (1 == moType || 2 == moType) {
                        DataRow params = DataRowImpl.create();

                        params.setString("prod_code", prodCode);

                        params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);

                        params.setInt("mo_type", moType);

                        // mo_type 1 and 2 get an extra check of the grid lines against the product
                        // through judeMoTyeToBsMnMtrl; mo_type 0 lines are not checked here.
                        bsService.judeMoTyeToBsMnMtrl(params);
                    }
                }

                // 获取S表的选项
                if (event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")) {
                    dsOptsForMtrlloc = event.getCurrentRow().getObject("bs_mn_opts", DataTable.class);
                }

                // 若存储地点为空,则报错‘bs.msg.0578-存储地点不能为空’
                if (event.getCurrentRow().notExistsOrIsEmpty("bs_mn_store")) {
                    // The test reads the bs_mn_store entry of the submitted row, not the table;
                    // the update path below queries the table instead.
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0578"));// "存储地点不能为空"
                }

                // 按工单重分配
                // 排产表中有生产计划则按工单重分配料件选项的分配
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {

                    // With a plan, material and option lines are regenerated from the plan for
                    // this order. The service first adjusts them against the current row, the
                    // material-option consistency check must pass, and then the lines are inserted
                    // directly.
                    Params param = new Params();
                    param.setString("org_code", orgCode);
                    param.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    param.setString("mo_code", event.getCurrentRow().getString("mo_code"));

                    // regroupWplanForNotIms returns the new material lines as tmpMn and their
                    // options as dsOpts.
                    DataRow dataRow = bsService.regroupWplanForNotIms(param);

                    DataTable tmpMn = dataRow.getObject("tmpMn", DataTable.class);
                    DataTable dsOpts = dataRow.getObject("dsOpts", DataTable.class);

                    DataRow dealRegroupWplanTmpMnParam = DataRowImpl.create();
                    dealRegroupWplanTmpMnParam.setObject("tmp_mn", tmpMn);
                    dealRegroupWplanTmpMnParam.setObject("row", event.getCurrentRow());
                    this.bsService.dealRegroupWplanTmpMn(dealRegroupWplanTmpMnParam);

                    // Standard orders (mo_type 0) must receive at least one material line from the
                    // plan.
                    if (tmpMn.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                        throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0599"));// "未按工单重新分配生产料件BOM,不允许保存单据"
                    }

                    // 判断mo_type是否满足数据源
                    if (1 == moType || 2 == moType) {
                        DataRow params = DataRowImpl.create();

                        params.setString("prod_code", prodCode);

                        params.setObject("bs_mn_mtrl", tmpMn);

                        params.setInt("mo_type", moType);

                        bsService.judeMoTyeToBsMnMtrl(params);
                    }

                    DataRow judgeParam = new DataRowImpl();
                    judgeParam.setObject("bs_mn_mtrl", tmpMn);
                    judgeParam.setObject("bs_mn_opts", dsOpts);
                    bsService.judgeMnMtrlWithMnOpts(judgeParam);

                    // Materials are inserted before options, the same order used in isComplexMo
                    // and bsMoSplit.
                    this.masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                    this.masterDaoHelper.insertTable("bs_mn_opts", dsOpts);

                    dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                    dsOptsForMtrlloc.addRows(dsOpts.getRows());

                }

                // 排产表中没有生产计划且单据中料件表中没有数据，则按MO_CODE重生成料件

                // 排产表中没有生产计划且料件表中有数据的情况下，不按工单生成料件
                if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")
                        && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {

                    // 获取S表的行项目为空时
                    if (dsMnMtrlForMtrlloc.isEmpty()) {
                        // With no plan and no grid lines, the lines are built from the product's
                        // BOM via createData, which throws when no matching BOM exists.
                        DataRow createDataRow = createData(event.getCurrentRow());

                        // 获取到返回值
                        DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);

                        // BOM lines arrive without keys; each gets the order code, the
                        // organisation, a fresh global_id and not_merge n before insert.
                        for (int i = 0; i < bsMnMtrl.size(); i++) {
                            bsMnMtrl.get(i).setString("mn_code", moCode);
                            bsMnMtrl.get(i).setString("org_code", orgCode);
                            bsMnMtrl.get(i).setString("global_id", this.uuidHelper.next());
                            bsMnMtrl.get(i).setString("not_merge", "n");
                        }

                        // Same rule as on the plan path: a standard order with an empty BOM result
                        // is rejected with bs.msg.0599.
                        if (bsMnMtrl.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0599"));// "未按工单重新分配生产料件BOM,不允许保存单据"
                        }

                        // 判断生产料件表是否有值
                        if (bsMnMtrl.isNotEmpty()) {

                            if (event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {

                                if (1 == moType || 2 == moType) {
                                    DataRow params = DataRowImpl.create();

                                    params.setString("prod_code", prodCode);

                                    params.setObject("bs_mn_mtrl", bsMnMtrl);

                                    params.setInt("mo_type", moType);

                                    bsService.judeMoTyeToBsMnMtrl(params);
                                }

                                this.masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
                                dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
                            }

                        }
                    } else { // 排产表中没有生产计划，料件表中已有数据的情况下

                        // 判断mo_type是否满足数据源
                        if (1 == moType || 2 == moType) {
                            DataRow params = DataRowImpl.create();

                            params.setString("prod_code", prodCode);

                            params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);

                            params.setInt("mo_type", moType);

                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                    }

                }

                // 插入排产表数据
                DataRow schedParam = DataRowImpl.create();
                schedParam.setString("org_code", event.getCurrentRow().getString("org_code"));// 公司代码
                schedParam.setString("mo_code", moCode);// 生产工单代码
                schedParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));// 生产工段代码
                schedParam.setDate("pbdate", event.getCurrentRow().getDate("init_pbdate"));// 初始计划开工日
                schedParam.setDate("pedate", event.getCurrentRow().getDate("init_pedate"));// 初始计划完工日
                schedParam.setNumeric("person_num", BigDecimal.ZERO);// 投入人数
                schedParam.setString("is_slock", "n");// 齐料
                // 获取标准产能
                DataRow rowParam = DataRowImpl.create();
                rowParam.setString("aorg_code", event.getCurrentRow().getString("org_code"));// 公司代码

                // apl_code is set only when the order has a line; without one, the capacity lookup
                // runs without a line key.
                if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
                    rowParam.setString("apl_code", event.getCurrentRow().getString("pl_code"));// 生产工段代码
                }
                rowParam.setString("aprod_code", event.getCurrentRow().getString("prod_code"));// 成品代码
                rowParam.setString("aphase_code", event.getCurrentRow().getString("phase_code"));// 制程代码
                rowParam.setInt("abom_side", 0);// 工艺BOM共用侧

                // 如果产品料号是非料件，就没有标准产能，不报错，把标准产能设置为0
                try {
                    // An empty result gives std_cy 0. When the lookup throws the bs.msg.0127 text
                    // for this product, std_cy is 0 as well; any other exception is also caught,
                    // and std_cy is then left unset on the schedule row.
                    DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(rowParam);
                    if (stdCyDataTable.isEmpty()) {
                        schedParam.setNumeric("std_cy", BigDecimal.ZERO);// 标准产能
                    } else {
                        schedParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));// 标准产能
                    }
                } catch (Exception e) {
                    if (this.messageHelper.getAsFormat("bs.msg.0127", prodCode).equals(e.getMessage())) {
                        schedParam.setNumeric("std_cy", BigDecimal.ZERO);// 标准产能
                    }
                }

                // Every new order gets exactly one schedule row, even without a pl_code.
                this.masterDaoHelper.insertTable("bs_mo_sched", schedParam);

                // 判断是否联产品生成
                if ("y".equals(event.getCurrentRow().getString("is_complex_mo"))) {
                    DataRow params = DataRowImpl.create();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("mo_code", event.getCurrentRow().getString("mo_code"));
                    params.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    params.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    params.setDate("init_pbdate", event.getCurrentRow().getDate("init_pbdate"));
                    params.setDate("init_pedate", event.getCurrentRow().getDate("init_pedate"));
                    params.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));

                    // A complex order fans out into one child order per child plan, each inserted
                    // with is_cancel y. isComplexMo throws when the plan has fewer than two
                    // children.
                    isComplexMo(params);
                }

                // 若非空在更新生产计划状态
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    // The plan moves to wplan_stat 1; the old_ values identify the plan row and
                    // give 0 as its previous status.
                    DataRow wplanParam = DataRowImpl.create();
                    wplanParam.setInt("wplan_stat", 1);
                    wplanParam.setObject("old_wplan_stat", 0);
                    wplanParam.setObject("old_org_code", event.getCurrentRow().getString("org_code"));
                    wplanParam.setObject("old_wplan_code", event.getCurrentRow().getString("wplan_code"));
                    this.masterDaoHelper.updateTable("bs_wplan", wplanParam);
                }

                // The lines are read back from the tables rather than taken from the in-memory
                // tables, so rows from every path above are checked together.
                DataRow judgeParam = DataRowImpl.create();
                judgeParam.setString("org_code", orgCode);
                judgeParam.setString("mn_code", moCode);

                // 生成数据源
                String mnOptsSql = bsMoService.getMnOptsSql() + "where bs_mn_opts.org_code = :org_code  \n"
                        + "and bs_mn_opts.mn_code = :mn_code";

                // 获取数据源
                String mnMtrlSql = "select bs_mn_mtrl.*,  \n"
                        + "bs_mtrl.mtrl_name, \n" + "bs_mtrl.mtrl_desc, \n" + "bs_mtrl.mtrl_spcl, \n"
                        + "bs_mtrl.mtrl_lev, \n" + "bs_mtrl.munit, \n" + "bs_mtrl.is_use_sku, \n"
                        + "bs_mtrl.is_bomver_ctrl, \n" + "bs_mtrl.mg_type, \n" + "bs_mtrl.is_led \n"
                        + "from bs_mn_mtrl  \n"
                        + "left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n"
                        + "where bs_mn_mtrl.org_code = :org_code  \n"
                        + "and bs_mn_mtrl.mn_code = :mn_code  ";

                // 根据取数sql获取D/S表中的行
                DataTable dsMnOpts = this.masterDaoHelper.select(mnOptsSql, judgeParam);
                DataTable dsMnMtrl = this.masterDaoHelper.select(mnMtrlSql, judgeParam);

                // 判断料件与选项的一致性
                DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
                judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl", dsMnMtrl);
                judgeMnMtrlWithMnOpts.setObject("bs_mn_opts", dsMnOpts);

                // Checks that material lines and their options agree, now across the saved data.
                this.bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);

                // 统一的料件校验
                if (dsMnMtrl.isNotEmpty()) {
                    // The material checks run with n as the import flag, the value used for saved
                    // data.
                    bsService.importVerification13(dsMnMtrl, "n");
                }

                // 生成日志
                BsLogDto bsLogDto = new BsLogDto();
                // 组织代码
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("org_code"));
                // 事件类型（EVT_BS00016，生产工单新增）
                bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
                // 单号
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("mo_code"));
                // 单据来源类型
                bsLogDto.getBody().setInt("doc_src_type", 3);
                // The log keeps every column of the saved row except the internal _update_type_
                // marker.
                DataRow dataLog = DataRowImpl.create();
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                bsLogDto.add("bs_mo").addAll(dataLog);
                // 如果更新了生产计划，在这里添加
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    // Logs the plan status change made above, from 0 to 1.
                    DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
                    otherWpalnRow.setObject("wplan_stat", 1);
                    otherWpalnRow.setObject("old_wplan_stat", 0);
                }
                // 写日志
                this.bsService.insertBsDocLog(bsLogDto);

            }

            // Update path: the order must still have at least one store line in bs_mn_store.
            if ("update".equals(event.getUpdateType())) {
                // 校验存储地点是否存在
                String mnStoreSql = "select 1 \n" + "from bs_mn_store \n" + "where org_code = :org_code \n"
                        + "and mn_code = :mn_code";
                DataRow mnStoreParam = DataRowImpl.create();
                mnStoreParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnStoreParam.setString("mn_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                if (!this.masterDaoHelper.hasData(mnStoreSql, mnStoreParam)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0578"));// "存储地点不能为空"
                }

                // 原来有PL_CODE
                // 若编辑后为空则删除排产表

                boolean plCodeChangeButEmpty = event.getCurrentRow().existsAndIsEmpty("pl_code")
                        && event.getCurrentRow().existsAndNotEmpty("old_pl_code");
                // When the line is cleared, only the schedule row of the old line is deleted, so
                // the order is left without a schedule row.
                if (plCodeChangeButEmpty) {
                    // 删除排产表数据
                    String moSchedSql = "delete from bs_mo_sched where org_code = :org_code and mo_code = :mo_code and pl_code = :pl_code ";
                    DataRow moSchedParam = DataRowImpl.create();
                    moSchedParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moSchedParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    moSchedParam.setString("pl_code", event.getCurrentRow().getString("old_pl_code"));
                    this.masterDaoHelper.update(moSchedSql, moSchedParam);
                }

                // 原来有PL_CODE
                // 若编辑后有pl_code,则将所有原来old_pl_code的载工更新为新的pl_code
                boolean plCodeChange = event.getCurrentRow().existsAndNotEmpty("pl_code")
                        && event.getCurrentRow().existsAndNotEmpty("old_pl_code");
                // When the line changes from one value to another, the service moves the schedule
                // from old_pl_code to pl_code. It uses dates from the row or its old values,
                // person_num 0, is_slock n and std_cy for the new line.
                if (plCodeChange) {
                    Params changePlCodeParam = new Params();
                    changePlCodeParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    changePlCodeParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    changePlCodeParam.setString("old_pl_code", event.getCurrentRow().getString("old_pl_code"));
                    changePlCodeParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    changePlCodeParam.setDate("pbdate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                    changePlCodeParam.setDate("pedate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                    changePlCodeParam.setNumeric("person_num", BigDecimal.ZERO);
                    changePlCodeParam.setString("is_slock", "n");
                    // 获取标准产能
                    DataRow rowParam = DataRowImpl.create();
                    rowParam.setString("aorg_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    rowParam.setString("apl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                    rowParam.setString("aprod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    rowParam.setString("aphase_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    rowParam.setInt("abom_side", 0);

                    // If the capacity lookup or reading its first row throws, std_cy becomes 0.
                    try {
                        DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
                        changePlCodeParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
                    } catch (Exception e) {
                        changePlCodeParam.setNumeric("std_cy", BigDecimal.ZERO);
                    }

                    this.bsService.changePlCodeForMoSched(changePlCodeParam);
                }

                // 若原来没有PL_CODE(之前为空值)但这次更新的单据不为'',则插入
                // bs_mo_sched(生产管理单据)
                boolean oldPlCodeIsEmpty = event.getCurrentRow().existsAndNotEmpty("pl_code")
                        && event.getCurrentRow().existsAndIsEmpty("old_pl_code");
                // When a line is added where none was set, every schedule row of the order is
                // deleted and one new row for the new line is inserted, leaving a single schedule
                // row.
                if (oldPlCodeIsEmpty) {
                    // 删除排产表数据
                    String moSchedSql = "delete from bs_mo_sched where org_code = :org_code and mo_code = :mo_code ";
                    DataRow moSchedParam = DataRowImpl.create();
                    moSchedParam.setObject("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));// 公司代码
                    moSchedParam.setObject("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));// 生产工单代码
                    this.masterDaoHelper.update(moSchedSql, moSchedParam);

                    DataRow changePlCodeParam = new DataRowImpl();
                    changePlCodeParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));// 公司代码
                    changePlCodeParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));// 生产工单代码
                    changePlCodeParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));// 生产工段代码
                    changePlCodeParam.setDate("pbdate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));// 初始计划开工日
                    changePlCodeParam.setDate("pedate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));// 初始计划完工日
                    changePlCodeParam.setNumeric("person_num", BigDecimal.ZERO);// 投入人数
                    changePlCodeParam.setString("is_slock", "n");// 齐料
                    // 获取标准产能
                    DataRow rowParam = DataRowImpl.create();
                    rowParam.setString("aorg_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));// 公司代码
                    rowParam.setString("apl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));// 生产工段代码
                    rowParam.setString("aprod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));// 成品代码
                    rowParam.setString("aphase_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));// 制程代码
                    rowParam.setInt("abom_side", 0);// 工艺BOM共用侧

                    try {
                        DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
                        changePlCodeParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));// 标准产能
                    } catch (Exception e) {
                        changePlCodeParam.setNumeric("std_cy", BigDecimal.ZERO);// 标准产能
                    }
                    // 插入排产表数据
                    this.masterDaoHelper.insertTable("bs_mo_sched", changePlCodeParam);
                }

                // 初始排程更新
                this.bsService.updateInitPbdateOrInitPedate(event.getCurrentRow());

                // 生成日志
                BsLogDto bsLogDto = new BsLogDto();
                // 组织代码
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("old_org_code"));
                // 事件类型（EVT_BS00017，生产工单修改）
                bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
                // 单号
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("old_mo_code"));
                // 单据来源类型
                bsLogDto.getBody().setInt("doc_src_type", 3);

                // The update log is keyed by old_org_code and old_mo_code, the values before this
                // update, and stores the submitted row without _update_type_.
                DataRow dataLog = DataRowImpl.create();
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                bsLogDto.add("bs_mo").addAll(dataLog);
                this.bsService.insertBsDocLog(bsLogDto);
            }

            // 如果是insert和update
            boolean insertOrUpdate = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());

            // For inserts and updates, the order's is_bonded must agree with its stores.
            if (insertOrUpdate) {
                bsService.checkMoShouldEqMnStoreIsBonded(event.getCurrentRow());
            }

            // 保税标识有值时校验料件表的制程权限
            if (insertOrUpdate && event.getCurrentRow().existsAndNotEmpty("is_bonded")) {

                // 获取生产料件表数据
                String mnMtrlSql = bsMoService.getMnMtrlSql() + "where org_code = :org_code \n"
                        + "and mn_code = :mo_code ";

                // The material lines are read from the table, set on the current row as bs_mn_mtrl
                // and passed with that row to the phase-permission check; this changes the event
                // row.
                DataRow mnMtrlParam = DataRowImpl.create();
                mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnMtrlParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));

                // 根据mnMtrlSql的语句取出数据
                DataTable dsMnMtrl = this.masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                // 如果有数据进入方法调用
                if (dsMnMtrl.isNotEmpty()) {
                    // 料件行项目 = 数据源
                    event.getCurrentRow().setObject("bs_mn_mtrl", dsMnMtrl);

                    bsService.checkMnMtrlTableForPhasePrm(event.getCurrentRow());
                }
            }
        }
    }

	/**
	 * Post-processes imports into the three child grids. Each branch acts only on step import with
	 * virtual_import y. It works on the rows of result_data, merged with any rows already in the
	 * grid, marks failures in _error_message_, and ends with importHelper.rebuildResult.
	 */
	@Override
	protected void afterImport(final DataRow importParams, final DataRow result) {
		if ("import".equals(importParams.getString("step"))) {
			if ("bs_mn_mtrl".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);
				// Each Excel row first gets its fl_day defaults from the service; rows it marks
				// with need_init_fl_day y are overwritten below.
				excelDataTable.forEach(row -> bsService.initImportMtrlFlDay(importParams, row));
				// Grid rows and Excel rows are validated together, so duplicates across both are
				// found; with an empty or absent grid, only the Excel rows are used.
				DataTable dataTable = null;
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

				// Header values of the order come from importParams and are stamped onto every row
				// below.
				String orgCode = importParams.getString("org_code");
				String prodCode = importParams.getString("prod_code");
				String phaseCode = importParams.getString("phase_code");
				BigDecimal pQty = importParams.getNumeric("p_qty");
				String isBonded = importParams.getString("is_bonded");
				// 查询fifoA、fifoB、fifoC的默认值
				// FIFO时间(A 类原材料)
				BigDecimal fifoA = bsOrgPrmService.getNumeric(orgCode, "bsp032", true);
				// FIFO时间(B 类原材料)
				BigDecimal fifoB = bsOrgPrmService.getNumeric(orgCode, "bsp033", true);
				// FIFO时间(C 类原材料)
				BigDecimal fifoC = bsOrgPrmService.getNumeric(orgCode, "bsp034", true);


				//检查当前工单所使用的fifo规则是否属于客户指定fifo
				DataRow checkParam = new DataRowImpl();
				// checkCustFifoRuleBelongMoFifoRuleMethod answers through belong_cust whether
				// fl_day comes from the customer (y) or from the organisation parameters (n).
				checkParam.setInt("fl_rule", importParams.getInt("fl_rule"));
				if (importParams.exists("cust_code")) {
					checkParam.setString("cust_code", importParams.getString("cust_code"));
				}
				DataRow ruleMethod = bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);

				// Without cust_code, custInfo stays an empty row; it is read only when belong_cust
				// is y.
				DataRow custInfo = new DataRowImpl();
				if (importParams.existsAndNotEmpty("cust_code")) {
					custInfo = bsService.getCustByCustCode(importParams);
				}

				DataRow finalCustInfo = custInfo;
				dataTable.forEach(row -> {
							row.setString("org_code", orgCode);
							row.setString("phase_code", phaseCode);
							row.setString("prod_code", prodCode);

							// A material that fails the bs_mtrl check marks the row with the
							// exception message, and the row skips the fl_day step.
							DataRow mtrlDt = new DataRowImpl();
							try {
								DataRow mtrlParam = DataRowImpl.create();
								mtrlParam.setString("mtrl_code", row.getString("mtrl_code"));
								mtrlParam.setString("org_code", orgCode);
								mtrlDt = getMtrlByMtrlCode(mtrlParam);
							} catch (Exception e) {
								row.setString("_error_message_", e.getMessage());
								return;
							}

							// fl_day follows the material level: level 1 takes the A value, level
							// 2 the B value, and level 3 or any other level the C value. Example:
							// belong_cust n with bsp032 10, bsp033 20 and bsp034 30 gives a level
							// 5 material fl_day 30. When belong_cust is missing or empty, fl_day
							// keeps the value the service set.
							if (row.exists("need_init_fl_day") && "y".equals(row.getString("need_init_fl_day"))) {
								int mtrlLev = mtrlDt.getInt("mtrl_lev");

								//按物料等级设置fl_day：不属于客户指定时取组织参数，属于客户指定时取客户设置

							if (ruleMethod.existsAndNotEmpty("belong_cust") && "n".equals(ruleMethod.getString("belong_cust"))){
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

							if(ruleMethod.existsAndNotEmpty("belong_cust") && "y".equals(ruleMethod.getString("belong_cust"))){

									if (1 == mtrlLev) {
										// Customer FIFO values are read with getInt and wrapped in
										// a new BigDecimal.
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
						}
				);


				// The wrappers set aside rows that already carry _error_message_, validate the
				// rest through the service and append the set-aside rows at the end, so each call
				// can reorder the table.
				importVerification06(dataTable, "y");
				importVerification07(dataTable, "y");


				// 料号+主料组合不能重复
				List<DataRowImpl> notErrList = dataTable.stream().filter(dataRow -> dataRow.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
				// Among rows without errors, the first row for a given mtrl_code and main_code
				// pair is kept and each later one is marked; for example, of two rows M1/M1 the
				// second is marked. The key is the two values joined by a comma, and a null value
				// is appended as the text null.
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
						dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{unique}));
					} else {
						map.put(key.toString(), null);
					}
				}
				//非主料的主料号不能与自身料号相同
				notErrList = dataTable.stream().filter(dataRow -> dataRow.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
				// Only rows that carry an empty _error_message_ key and have is_main n are
				// checked; a row whose main_code equals its own mtrl_code is marked with
				// bs.msg.0562.
				for (DataRowImpl dt : notErrList) {
					if (dt.existsAndIsEmpty("_error_message_") && "n".equals(dt.getString("is_main"))) {
						String mainCode = dt.getString("main_code");
						String mtrlCode = dt.getString("mtrl_code");
						if (mainCode.equals(mtrlCode)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0562", new Object[]{mtrlCode}));
						}
					}
				}

				importVerification02(dataTable, "y");

				importVerification03(dataTable, "y");

				importVerification04(dataTable, "y");

				// importVerification12 runs only when bsp035 is 2 and wmsp0002 is 1, comparing the
				// rows with the order's is_bonded.
				int wmsp0002 = bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);
				int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);

				//参数bsp035为2 同时 wmsp0002为1时, 检查 dt中的 is_bonded与参数isBonded
				if (2 == bsp035 && 1 == wmsp0002) {
					importVerification12(dataTable, isBonded);
				}
				// importVerification13 receives y here; afterUpdateRow passes n when it checks
				// saved lines.
				bsService.importVerification13(dataTable, "y");
				importHelper.rebuildResult(importParams, result);
			}

			// Store import: only the bonded-status rule is applied, through the service, using
			// header values from importParams.
			if ("bs_mn_store".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				DataTable subImportDataTable = result.getObject("result_data", DataTable.class);
				//工单仓校验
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
			// RMA import: grid and Excel rows are merged. Each rma_code must exist as an lpn
			// attribute value of type 1 on stock of the order's product, and a repeated code is
			// marked on its second and later occurrences.
			if ("bs_mo_rma".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);
				DataTable dataTable = new DataTable();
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
				String moCode = importParams.getString("mo_code");
				String prodCode = importParams.getString("prod_code");
				AtomicInteger row = new AtomicInteger();

				List<String> columnCodes = new ArrayList<>();
				DataTable finalDataTable = dataTable;
				for (DataRowImpl dt : dataTable.getRows()) {
					//检查RMA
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
					// A code with no matching stock attribute gets the undefined-value message
					// built from org_code, prod_code and rma_code.
					if (!masterDaoHelper.hasData(sql, rmaParam)) {
						dt.setString("_error_message_", checkHelper.getColumnUndefinedMsg(rmaParam, new String[]{"org_code", "prod_code", "rma_code"}));
					}


					// Uniqueness is keyed on the column-name-and-value text from checkHelper; only
					// the first occurrence is kept, and it is given org_code.
					if (dt.existsAndIsEmpty("_error_message_")) {
						columnCodes.clear();
						if (dt.existsAndNotEmpty("rma_code")) {
							columnCodes.add("rma_code");
						}
						String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
						String isUnique = map.get(unique);
						if ("y".equals(isUnique)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{unique}));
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

	/**
	 * 初始化计划开始时间：产线上未结工单的最大计划结束时间加2分钟，
	 * 该时间为空或早于服务器时间时取当前时间加2分钟
	 */
	private DataRow initPbDate(Params param) {
		DataRow result = new DataRowImpl();
		DataRow rowParam = DataRowImpl.create();
		rowParam.setString("org_code", param.getString("org_code"));
		rowParam.setString("pl_code", param.getString("pl_code"));
		// Only open orders on the same line count: mo_stat 1, 2, 3 or 5, not cancelled and not
		// over.
		String sql = "select max(a.init_pedate) init_pedate\n" +
				"from bs_mo a \n" +
				"inner join bs_mo_sched b on a.org_Code=b.org_code and a.mo_code=b.mo_code\n" +
				"where a.org_code=:org_code and b.pl_code=:pl_code and a.mo_stat in(1,2,3,5) and a.is_cancel= 'n' and a.is_over= 'n'";

		DataRow dataRow = masterDaoHelper.selectOne(sql, rowParam);
		boolean judgeDate = dataRow.existsAndIsNull("init_pedate") ||
				DateTimeUtils.less(dataRow.getDate("init_pedate"), masterDaoHelper.getServerDateTime());
		// The fallback uses the application clock through Calendar, while the comparison uses the
		// database server time. Example: a latest end of 10:00 and a server time of 09:00 give a
		// start of 10:02.
		if (judgeDate) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 2);
			Date date = calendar.getTime();
			result.setDate("init_pbdate", date);
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dataRow.getDate("init_pedate"));
			calendar.add(Calendar.MINUTE, 2);
			Date date = calendar.getTime();
			result.setDate("init_pbdate", date);
		}
		return result;
	}

	/**
	 * Returns init_pedate as init_pbdate plus a run time in seconds derived from p_qty and the
	 * standard capacity std_cy, with a minimum of 1800 seconds.
	 */
	private DataRow initPeDate(Params param) {

		BigDecimal t = BigDecimal.ZERO;
		DataRow result = new DataRowImpl();
		DataRow rowParam = DataRowImpl.create();
		rowParam.setString("aorg_code", param.getString("org_code"));
		rowParam.setString("apl_code", param.getString("pl_code"));
		rowParam.setString("aprod_code", param.getString("prod_code"));
		rowParam.setString("aphase_code", param.getString("phase_code"));
		rowParam.setInt("abom_side", 0);
		DataTable stdCyDataTable = new DataTable();
		// A failed or empty capacity lookup falls back to 1800 seconds; after a failure
		// stdCyDataTable stays empty, so the emptiness check below gives the same result.
		try {
			stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
		} catch (Exception e) {
			t = new BigDecimal(1800);
		}

		if (stdCyDataTable.isEmpty()) {
			t = new BigDecimal(1800);
		}
		if (stdCyDataTable.isNotEmpty()) {
			BigDecimal stdCy = stdCyDataTable.get(0).getNumeric("std_cy");
			// The run time in seconds is p_qty / std_cy * 3600, cut at the QTY precision and
			// rounded up at the INT precision. Example: p_qty 1000 and std_cy 400 give 9000
			// seconds (2.5 hours); p_qty 100 gives 900, which is raised to 1800.
			BigDecimal pQty = NumberUtils.multiply(NumberUtils.divide(param.getNumeric("p_qty"), stdCy), new BigDecimal(3600)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
			t = pQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
			if (NumberUtils.less(t, new BigDecimal(1800))) {
				t = new BigDecimal(1800);
			}
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(param.getDate("init_pbdate"));
		calendar.add(Calendar.SECOND, t.intValue());
		Date date = calendar.getTime();
		result.setDate("init_pedate", date);
		return result;
	}

	/**
	 * Answers is_report y when the largest t_qty among the order's progress rows is above zero; no
	 * rows, or no positive quantity, give n.
	 */
	private DataRow checkMoIsReport(Params param) {
		DataRow result = new DataRowImpl();
		String sql = "SELECT max(bs_mo_prog.t_qty) t_qty FROM bs_mo_prog WHERE bs_mo_prog.org_code = :org_code and bs_mo_prog.mo_code = :mo_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, param);
		boolean jude = dataRow.existsAndNotEmpty("t_qty") && NumberUtils.greater(dataRow.getNumeric("t_qty"), BigDecimal.ZERO);
		if (jude) {
			result.setString("is_report", "y");
		} else {
			result.setString("is_report", "n");
		}
		return result;
	}

	/**
	 * allowed is n when the order already has a bs_mn_lpn row, and y when selectOne returns null.
	 */
	private DataRow checkMnLpn(Params param) {
		DataRow result = new DataRowImpl();
		DataRow rowParam = DataRowImpl.create();
		rowParam.setString("org_code", param.getString("org_code"));
		rowParam.setString("mo_code", param.getString("mo_code"));
		String sql = "select 1 from bs_mn_lpn where mn_code=:mo_code and org_code=:org_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, rowParam);
		if (dataRow != null) {
			result.setString("allowed", "n");
		} else {
			result.setString("allowed", "y");
		}
		return result;
	}

	/**
	 * Lists the bs_pt_store rows of a pt_code. Callers that pass a variable typed DataRow, such as
	 * splitDt, bind to the getPtDt(DataRow) overload instead, which looks up bs_pt.
	 */
	private DataRow getPtDt(Params param) {
		DataRow result = new DataRowImpl();
		DataRow rowParam = DataRowImpl.create();
		rowParam.setString("org_code", param.getString("org_code"));
		rowParam.setString("pt_code", param.getString("pt_code"));

		String sql = "select org_code,pt_code,store_code,remark \n" +
				"from bs_pt_store \n" +
				"where org_code=:org_code and pt_code=:pt_code ";
		DataTable ptDtTable = masterDaoHelper.select(sql, rowParam);
		result.setObject("bs_pt_store", ptDtTable);

		return result;
	}

	/**
	 * Reports produced quantity against an order inside a transaction; org_code and mo_code must
	 * be present before bsReportMo runs.
	 */
	@ResponseBody
	@RequestMapping(value = "/reportMo", method = RequestMethod.POST)
	@MasterTransactional
	public DataRow reportMo(@RequestBody final Params param) {
		checkHelper.checkParams(param, "org_code", 5L);
		checkHelper.checkParams(param, "mo_code", 5L);
		return bsReportMo(param);
	}

	/**
	 * Completes an order inside a transaction after the same parameter checks; the rules are in
	 * bsCompleteMo.
	 */
	@ResponseBody
	@RequestMapping(value = "/completeMo", method = RequestMethod.POST)
	@MasterTransactional
	public DataRow completeMo(@RequestBody final Params param) {
		checkHelper.checkParams(param, "org_code", 5L);
		checkHelper.checkParams(param, "mo_code", 5L);
		return bsCompleteMo(param);
	}

	/**
	 * count is the summed t_qty of the order's progress rows; the zero fallback applies only when
	 * selectOne returns null.
	 */
	private DataRow reportSumTqty(Params param) {
		DataRow result = new DataRowImpl();
		String tQtySql = "select sum(t_qty) t_qty_s\n" +
				"from bs_mo_prog \n" +
				"where org_code=:org_code and mo_code=:mo_code";
		DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, param);
		if (tQtysRow != null) {
			result.setObject("count", tQtysRow.getNumeric("t_qty_s"));
			return result;
		} else {
			//不存在此工单上报信息
			result.setObject("count", BigDecimal.ZERO);
			return result;
		}
	}

	//判断客户指定FIFO规则是否属于工单指定的FIFO规则
	private DataRow checkCustFifoRuleBelongMoFifoRule(Params params) {

		return bsService.checkCustFifoRuleBelongMoFifoRuleMethod(params);
	}

    /*
     *@method 上报生产订单
     */
    private DataRow bsReportMo(Params params) {
        // Checks run in this order: cancelled, over, mo_stat 4, then the overrun limits. Only
        // after all of them pass is a bs_mo_prog row inserted and logged as EVT_BS00020.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1);
        moParams.setString("org_code", params.getString("org_code"));
        moParams.setString("mo_code", params.getString("mo_code"));
        DataRow dsMo = checkHelper.checkData(moParams);
        if ("y".equals(dsMo.getString("is_cancel"))) {
            // A cancelled order without complete cancel data gets bs.msg.0544; otherwise
            // bs.msg.0514 names who cancelled it, when and why.
            boolean judge = dsMo.notExistsOrIsEmpty("cancel_user") || dsMo.notExistsOrIsEmpty("cancel_date") || dsMo.notExistsOrIsEmpty("cancel_cause");
            if (judge) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0544", new Object[]{dsMo.getString("mo_code")}));
            }
            String canCelDate= format.format(dsMo.getDate("cancel_date"));
            String cancelCause= dsMo.getString("cancel_cause");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0514", new Object[]{dsMo.getString("mo_code"),dsMo.getString("cancel_user"),canCelDate,cancelCause}));
        }
        if ("y".equals(dsMo.getString("is_over"))) {
            String moCode=dsMo.getString("mo_code");
            String message=messageHelper.getAsFormat("bs.msg.0545", new Object[]{moCode});
            //订单{0}为业务完工订单,不允许报工
            throw new BusinessException(message);
        }
        //判断订单状态
        if (4 == dsMo.getInt("mo_stat")) {
            String paramMoCode=messageHelper.get("column.mo_code");
            String moCode=dsMo.getString("mo_code");
            String paramMoStat=messageHelper.get("column.mo_stat");
            int moStat=dsMo.getInt("mo_stat");
            String value = columnMapHelper.getColumnValueName("mo_stat", moStat);
            String message=messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramMoCode,moCode,paramMoStat,value});
            //{0}:{1} {2}状态为{3},不允许操作!
            throw new BusinessException(message);
        }

        BigDecimal tQtys=BigDecimal.ZERO;
        String tQtySql = "select sum(t_qty) t_qty_s \n"
                + "from bs_mo_prog \n"
                + "where org_code=:org_code \n"
                + "and mo_code=:mo_code";
        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, params);
        tQtys=tQtysRow.getNumeric("t_qty_s");

        // aQty is the amount by which all reports, this one included, would exceed p_qty; tmpNum
        // is that excess as a percentage of p_qty. Example: p_qty 100, earlier reports of 90 and
        // t_qty 15 give aQty 5 and tmpNum 5, while t_qty 10 gives aQty 0.
        BigDecimal aQty = NumberUtils.subtract(NumberUtils.add(params.getNumeric("t_qty"), tQtys), dsMo.getNumeric("p_qty"));
        //计算百分比
        BigDecimal tmpNum = NumberUtils.multiply(NumberUtils.divide(aQty, dsMo.getNumeric("p_qty")), 100).abs();
        //基本项校验
        if (NumberUtils.lessEqual(aQty, BigDecimal.ZERO)) {
            // With no overrun (aQty zero or below), the report is stored without reading any phase
            // parameter.
            DataRow bsMoProgParam = DataRowImpl.create();
            bsMoProgParam.setString("org_code", params.getString("org_code"));
            bsMoProgParam.setString("mo_code", params.getString("mo_code"));
            // seq is one above the highest existing seq of the order, or 1 for its first progress
            // row.
            long maxSeq = getMaxSeqFormBsMoProg(params);
            bsMoProgParam.setLong("seq", maxSeq + 1);
            bsMoProgParam.setString("pl_code", params.getString("pl_code"));
            bsMoProgParam.setNumeric("t_qty", params.getNumeric("t_qty"));
            //计算标准产能
            DataRow stdCyParam=new DataRowImpl();
            // The capacity lookup here uses organisation, product and phase from the request only,
            // without a line code; a failure stores std_cy 0.
            stdCyParam.setString("aorg_code",params.getString("org_code"));
            stdCyParam.setString("aprod_code",params.getString("prod_code"));
            stdCyParam.setString("aphase_code",params.getString("phase_code"));
            stdCyParam.setInt("abom_side",0);
            try{
                DataTable stdCyTable=bsService.bsGetStdCyDataSet(stdCyParam);
                if(stdCyTable.isEmpty()){
                    bsMoProgParam.setNumeric("std_cy",BigDecimal.ZERO);
                }else{
                    bsMoProgParam.setNumeric("std_cy",stdCyTable.get(0).getNumeric("std_cy"));
                }
            }catch (Exception e){
                bsMoProgParam.setNumeric("std_cy",BigDecimal.ZERO);
            }

            masterDaoHelper.insertTable("bs_mo_prog", bsMoProgParam);
            //记录日志
            BsLogDto bsLogDto=new BsLogDto();
            bsLogDto.getBody().setString("org_code",params.getString("org_code"));
            bsLogDto.getBody().setString("evt_code","EVT_BS00020");
            bsLogDto.getBody().setString("doc_code",params.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            bsLogDto.add("bs_mo_prog").addAll(bsMoProgParam);
            bsService.insertBsDocLog(bsLogDto);
            return bsMoProgParam;
        }
        //当基础项校验无误的时候
        int mesp0097Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0097", true);
        // mesp0097 selects the overrun rule: 1 rejects any overrun, 2 compares aQty with the fixed
        // quantity mesp0098, 3 with mesp0099 percent of p_qty, and 4 with the larger of those two
        // limits.
        if (1 == mesp0097Value) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0515", new Object[]{dsMo.getString("mo_code"), params.getNumeric("t_qty"), NumberUtils.subtract(dsMo.getNumeric("p_qty"), tQtys)}));
        }
        int mesp0098Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0098", true);
        // Example for rule 2: mesp0098 3 and aQty 5 reject the report, while aQty 3 passes because
        // the test is strictly greater.
        boolean mesp0098Flag = 2 == mesp0097Value && NumberUtils.greater(aQty, mesp0098Value);
        if (mesp0098Flag) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0516", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty, mesp0098Value}));
        }
        int mesp0099Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0099", true);
        //当前批次计划数量+计划数量x%的生产批次数量，固然mesp0099Value需要除以100
        BigDecimal compareNum = NumberUtils.multiply(dsMo.getNumeric("p_qty"), (mesp0099Value));
        // compareNumNext is mesp0099 percent of p_qty: p_qty 200 and mesp0099 5 give a limit of
        // 10.
        BigDecimal compareNumNext=NumberUtils.divide(NumberUtils.multiply(compareNum,BigDecimal.ONE),new BigDecimal(100));
        boolean mesp0099Flag = 3 == mesp0097Value && NumberUtils.greater(aQty, compareNumNext);
        if (mesp0099Flag) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0517", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, mesp0099Value}));
        }
        //开关为4时，取两种上限中较大者校验
        BigDecimal maxNum=BigDecimal.ZERO;
        if(NumberUtils.greater(compareNumNext,mesp0098Value)){//当计算所得的批次（新）大于mesp0098
            maxNum=compareNumNext;
        }else{
            maxNum=new BigDecimal(mesp0098Value);
        }
        // For rule 4 the message follows the larger limit: bs.msg.0517 when the percentage limit
        // is larger, and bs.msg.0516 otherwise, including when both limits are equal.
        boolean compareFlag=4 == mesp0097Value && NumberUtils.greater(aQty, maxNum);
        if (compareFlag) {
            if(NumberUtils.greater(compareNumNext,mesp0098Value)){//当计算所得的批次（新）大于mesp0098
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0517", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, mesp0099Value}));
            }else{
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0516", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty, new BigDecimal(mesp0098Value)}));
            }
        }
        //当以上参数校验无误的时候做报工的操作
        DataRow bsMoProgParam = DataRowImpl.create();
        // Same insert and log as the no-overrun path above. It is reached when the overrun stays
        // within the active limit or when mesp0097 is none of 1 to 4.
        bsMoProgParam.setString("org_code", params.getString("org_code"));
        bsMoProgParam.setString("mo_code", params.getString("mo_code"));
        long maxSeq = getMaxSeqFormBsMoProg(params);
        bsMoProgParam.setLong("seq", maxSeq + 1);
        bsMoProgParam.setString("pl_code", params.getString("pl_code"));
        bsMoProgParam.setNumeric("t_qty", params.getNumeric("t_qty"));
        //计算标准产能
        DataRow stdCyParam=new DataRowImpl();
        stdCyParam.setString("aorg_code",params.getString("org_code"));
        stdCyParam.setString("aprod_code",params.getString("prod_code"));
        stdCyParam.setString("aphase_code",params.getString("phase_code"));
        stdCyParam.setInt("abom_side",0);
        try{
            DataTable stdCyTable=bsService.bsGetStdCyDataSet(stdCyParam);
            if(stdCyTable.isEmpty()){
                bsMoProgParam.setNumeric("std_cy",BigDecimal.ZERO);
            }else{
                bsMoProgParam.setNumeric("std_cy",stdCyTable.get(0).getNumeric("std_cy"));
            }
        }catch (Exception e){
            bsMoProgParam.setNumeric("std_cy",BigDecimal.ZERO);
        }

        masterDaoHelper.insertTable("bs_mo_prog", bsMoProgParam);
        //记录日志
        BsLogDto bsLogDto=new BsLogDto();
        bsLogDto.getBody().setString("org_code",params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code","EVT_BS00020");
        bsLogDto.getBody().setString("doc_code",params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.add("bs_mo_prog").addAll(bsMoProgParam);
        bsService.insertBsDocLog(bsLogDto);
        return bsMoProgParam;
    }

    /* create bs_MO_Prog */
	private DataRow bsCompleteMo(Params params) {
        // Completion runs its checks in this order: unreceived lpn lines, cancelled, over, mo_stat
        // 4, overrun limits, shortfall limits, lpn lines still out. It then sets mo_stat 4, stores
        // the final progress row and, when mesp0044 is 0, queues the completed quantity before
        // logging EVT_MES00014.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 检查数据合法性
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1);
        moParams.setString("org_code", params.getString("org_code"));
        moParams.setString("mo_code", params.getString("mo_code"));
        DataRow dsMo = checkHelper.checkData(moParams);

        // phase parameter mesp0089 = 1: the mo must have no unreceived lpn
        int mesp0089value = bsPhasePrmService.getInt(dsMo.getString("org_code"), dsMo.getString("phase_code"), "mesp0089", true);

        // The lpn check applies only to rcv_type 1 or 2 and looks for lines with mn_src_type 1
        // that are not received.
        boolean judge = (1 == mesp0089value) && (1 == dsMo.getInt("rcv_type") || 2 == dsMo.getInt("rcv_type"));
        if (judge) {
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", dsMo.getObject("org_code"));
            temp.setObject("mn_code", dsMo.getObject("mo_code"));
            String sql = "select global_id,is_rcv from bs_mn_lpn where org_code = :org_code and mn_code =:mn_code and mn_src_type = 1 and is_rcv = 'n' ";
            if (masterDaoHelper.hasData(sql, temp)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2397", new Object[]{dsMo.getString("mo_code")}));
            }
        }
        // a cancelled mo cannot be completed
        if ("y".equals(dsMo.getString("is_cancel"))) {
        	// Builds bs.msg.0514 from the stored cancel user, date and cause; there is no separate
        	// message here for missing cancel data.
        	String canCelDate = format.format(dsMo.getDate("cancel_date"));
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0514"
            		, new Object[]{dsMo.getString("mo_code"), dsMo.getString("cancel_user")
            				, canCelDate, dsMo.getString("cancel_cause")}));
        }

        //若is_over值为y,提示：数据；已经关闭’，不能进行此操作
        if ("y".equals(dsMo.getString("is_over"))) {
            // Uses the generic not-allowed message with the display name of the is_over value.
            String paramMoCode = messageHelper.get("column.mo_code");
            String paramIsOver = messageHelper.get("column.is_over");
            String moCode = dsMo.getString("mo_code");
            String isOver = dsMo.getString("is_over");
            String value = columnMapHelper.getColumnValueName("is_over", isOver);
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramMoCode, moCode, paramIsOver, value});
            throw new BusinessException(message);
        }

        // check the mo_stat
        if (4 == dsMo.getInt("mo_stat")) {
            String paramMoCode = messageHelper.get("column.mo_code");
            String moCode = dsMo.getString("mo_code");
            String paramMoStat = messageHelper.get("column.mo_stat");
            int moStat = dsMo.getInt("mo_stat");
            String value = columnMapHelper.getColumnValueName("mo_stat", moStat);
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramMoCode, moCode, paramMoStat, value});
            throw new BusinessException(message);
        }

        // 超产校验
        // 获取mo 已经生产数量
        BigDecimal tQtys = BigDecimal.ZERO;
        String tQtySql = "select sum(t_qty) t_qty_s \n"
                + "from bs_mo_prog \n"
                + "where org_code=:org_code \n"
                + "and mo_code=:mo_code";
        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, params);
        // aQty and tmpNum below are computed as in bsReportMo: all reported quantity plus this
        // t_qty minus p_qty, and that difference as an absolute percentage of p_qty.
        tQtys = tQtysRow.getNumeric("t_qty_s");

        // store the over_out_qty (aqty)
        BigDecimal aQty = NumberUtils.subtract(NumberUtils.add(params.getNumeric("t_qty"), tQtys), dsMo.getNumeric("p_qty"));
        // 超产率
        BigDecimal tmpNum = NumberUtils
                .multiply(NumberUtils.divide(aQty, dsMo.getNumeric("p_qty")), 100)
                .abs();

        // if aQty>0:超产
        // 1 检查/All Not Allow :禁止超产
        if (NumberUtils.greater(aQty, BigDecimal.ZERO)) {
            // The overrun rules mirror bsReportMo, except that mesp0098 is read here as a number
            // rather than an int. An aQty of exactly zero skips both the overrun and the shortfall
            // checks.
            int mesp0097Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0097", true);

            if (1 == mesp0097Value) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0515",
                        new Object[]{dsMo.getString("mo_code"),
                                params.getNumeric("t_qty"),
                                NumberUtils.subtract(dsMo.getNumeric("p_qty"), tQtys)}));
            }

            // 2 检查/By Qty :按数量检查超产限制
            BigDecimal mesp0098Value = bsPhasePrmService.getNumeric(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0098", true);

            boolean mesp0098Flag = (2 == mesp0097Value && NumberUtils.greater(aQty, mesp0098Value));
            if (mesp0098Flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0516", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty, mesp0098Value}));
            }
            // 3 检查/By Rate:按比例检查超产限制
            int mesp0099Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0099", true);
            BigDecimal compareNum = NumberUtils.multiply(dsMo.getNumeric("p_qty"), new BigDecimal(mesp0099Value));
            BigDecimal compareNumNext = NumberUtils.divide(NumberUtils.multiply(compareNum, BigDecimal.ONE), new BigDecimal(100));

            boolean mesp0099Flag = (3 == mesp0097Value && NumberUtils.greater(aQty, compareNumNext));
            if (mesp0099Flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0517",
                        new Object[]{params.getString("mo_code"),
                                params.getNumeric("t_qty"),
                                tmpNum,
                                mesp0099Value}));
            }
            // 4 检查/By Qty and Rate: 按数量和比例检查超产
            BigDecimal maxNum;
            if (NumberUtils.greater(compareNumNext, mesp0098Value)) {
                maxNum = compareNumNext;
            } else {
                maxNum = mesp0098Value;
            }
            boolean compareFlag = (4 == mesp0097Value && NumberUtils.greater(aQty, maxNum));
            // When both limits are equal, this method reports bs.msg.0517, the percentage message.
            if (compareFlag) {
                if (NumberUtils.greater(mesp0098Value, compareNumNext)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0516", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty, mesp0098Value}));
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0517", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, mesp0099Value}));

            }
        }
        // 缺产校验
        // if aQty < 0 缺产
        if (NumberUtils.less(aQty, BigDecimal.ZERO)) {
            // The shortfall rules use mesp0094 as the mode, mesp0095 as the quantity limit and
            // mesp0096 as the percentage limit, compared with the absolute shortfall. Example:
            // p_qty 100 and a total of 90 give a shortfall of 10; mode 3 with mesp0096 5 has a
            // limit of 5 and rejects, while mode 2 with mesp0095 10 accepts.
            int mesp0094Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0094", true);
            int mesp0095Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0095", true);
            int mesp0096Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0096", true);

            // 1 :禁止少产
            if (1 == mesp0094Value) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0518", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), NumberUtils.subtract(dsMo.getNumeric("p_qty"), tQtys)}));
            }
            // 2 ：按数量检查少产限制
            boolean mesp0094Flag2 = (2 == mesp0094Value && NumberUtils.greater(aQty.abs(), mesp0095Value));
            if (mesp0094Flag2) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0520", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty.abs(), mesp0095Value}));
            }
            // 3 ：按比例检查少产限制
            BigDecimal compareNum = NumberUtils.multiply(dsMo.getNumeric("p_qty"), mesp0096Value);
            BigDecimal compareNumNext = NumberUtils.divide(NumberUtils.multiply(compareNum, BigDecimal.ONE), new BigDecimal(100));
            boolean mesp0095Flag3 = (3 == mesp0094Value && NumberUtils.greater(aQty.abs(), compareNumNext));
            NumberUtils.divide(params.getNumeric("t_qty"), dsMo.getNumeric("p_qty"));

            if (mesp0095Flag3) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0519", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, mesp0096Value}));
            }
            // 4 :按少产数量和少产率检查限制
            BigDecimal maxNum = BigDecimal.ZERO;
            if (NumberUtils.greater(compareNumNext, mesp0095Value)) {
                maxNum = compareNumNext;
            } else {
                maxNum = new BigDecimal(mesp0095Value);
            }
            boolean compareFlag = (4 == mesp0094Value && NumberUtils.greater(aQty.abs(), maxNum));

            // Mode 4 uses the larger limit and, unlike the overrun block, reports bs.msg.0520 when
            // the two limits are equal.
            if (compareFlag) {
                if (NumberUtils.greater(compareNumNext, mesp0095Value)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0519", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, new BigDecimal(mesp0096Value)}));
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0520", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty.abs(), mesp0095Value}));
            }
        }

        // Second lpn check, reading mesp0089 with false as the last argument: unreceived lines
        // whose lpn_out_stat is 1 block completion with bs.msg.2993.
        int mesp0089Value = bsPhasePrmService.getInt(dsMo.getString("org_code"), dsMo.getString("phase_code"), "mesp0089", false);
        if (1 == mesp0089Value
                && (1 == dsMo.getInt("rcv_type") || 2 == dsMo.getInt("rcv_type"))) {
            String judgeSql = "select 1 \n"
                    + "from bs_mn_lpn \n"
                    + "where org_code=:org_code \n"
                    + "and mn_code=:mo_code \n"
                    + "and is_rcv=:is_rcv \n"
                    + "and lpn_out_stat=1 ";
            DataRow judgeParam = DataRowImpl.create();
            judgeParam.setString("org_code", dsMo.getString("org_code"));
            judgeParam.setString("mo_code", dsMo.getString("mo_code"));
            judgeParam.setString("is_rcv", "n");
            if (masterDaoHelper.hasData(judgeSql, judgeParam)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2993", new Object[]{dsMo.getString("mo_code")}));
            }
        }

        // update bs_mo表mo_state = ‘4’(complete I)
		// 来源单号：org_code+mo_code 更新来源明细表生产数量字段，调用AW004—标准产能取得
		DataRow updateMoParam = DataRowImpl.create();
		// The status goes to 4 with the old status as the matching value; the progress row and
		// queue entries below follow in the same request.
		updateMoParam.setInt("mo_stat", 4);
		updateMoParam.setObject("old_mo_stat", dsMo.getInt("mo_stat"));

		updateMoParam.setObject("old_org_code", params.getString("org_code"));
		updateMoParam.setObject("old_mo_code", params.getString("mo_code"));

		masterDaoHelper.updateTable("bs_mo", updateMoParam);

		DataRow bsMoProgParam = DataRowImpl.create();
		bsMoProgParam.setString("org_code", params.getString("org_code"));
		bsMoProgParam.setString("mo_code", params.getString("mo_code"));
		long maxSeq = getMaxSeqFormBsMoProg(params);
		bsMoProgParam.setLong("seq", maxSeq + 1);
		bsMoProgParam.setString("pl_code", params.getString("pl_code"));
		bsMoProgParam.setNumeric("t_qty", params.getNumeric("t_qty"));
		// The final progress row also records when and by whom the order was completed.
		bsMoProgParam.setDate("tf_date", masterDaoHelper.getServerDateTime());
		bsMoProgParam.setString("tf_user", requestHelper.getUser().getUserCode());
		DataRow stdCyParam = new DataRowImpl();
		stdCyParam.setString("aorg_code", params.getString("org_code"));
		stdCyParam.setString("aprod_code", params.getString("prod_code"));
		stdCyParam.setString("aphase_code", params.getString("phase_code"));
		stdCyParam.setInt("abom_side", 0);

		// 调用AW004-标准产能取得功能，取回标准产能
		try {
			DataTable stdCyTable = bsService.bsGetStdCyDataSet(stdCyParam);
			if (stdCyTable.isEmpty()) {
				bsMoProgParam.setNumeric("std_cy", BigDecimal.ZERO);
			} else {
				bsMoProgParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
			}
		} catch (Exception e) {
			bsMoProgParam.setNumeric("std_cy", BigDecimal.ZERO);
		}
		masterDaoHelper.insertTable("bs_mo_prog", bsMoProgParam);

		// mesp0044 = 0: queue the completed quantity, or close the complex mo
		int mesp0044Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0044", true);
		// With mesp0044 0, the completed total is queued; it covers all progress rows, including
		// the one just inserted. A normal order gets one MES0001 entry; a complex order has the
		// total split across its child orders.
		if (0 == mesp0044Value) {
            DataRow sumParam = DataRowImpl.create();
            sumParam.setString("org_code", params.getString("org_code"));
            sumParam.setString("mo_code", params.getString("mo_code"));
            DataRow sumTqtysFromMoGrop = getSumTqtysFromMoGrop(sumParam);

            // not a complex mo: insert into bs_queue
            if ("n".equals(dsMo.getString("is_complex_mo"))) {
                DataRow bsQueueParam = DataRowImpl.create();

                // queue_inc comes from a database sequence and trx_code from the BS_TRX_CODE
                // numbering rule, so each queue entry gets new values.
                bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                bsQueueParam.setString("org_code", params.getString("org_code"));

                DataRow codeParams = DataRowImpl.create();
                codeParams.setString("org_code", params.getString("org_code"));
                codeParams.setString("dn_rule_code", "BS_TRX_CODE");
                String aTrxCode = bsService.createCode(codeParams);
                bsQueueParam.setString("trx_code", aTrxCode);
                bsQueueParam.setInt("trx_seq", 1);
                // server_date
                bsQueueParam.setDate("trx_date", masterDaoHelper.getServerDateTime());
                bsQueueParam.setString("trx_by", requestHelper.getUser().getUserCode());
                bsQueueParam.setString("trx_type", "MES0001");
                bsQueueParam.setInt("o_inf_type", 1);
                bsQueueParam.setNumeric("quantity", sumTqtysFromMoGrop.getNumeric("t_qtys"));
                bsQueueParam.setInt("opt_src_type", 49);
                bsQueueParam.setString("erp_mo", dsMo.getString("erp_mo"));
                bsQueueParam.setString("mo_code", dsMo.getString("mo_code"));
                bsQueueParam.setString("mtrl_code", dsMo.getString("prod_code"));
                bsQueueParam.setNumeric("post_num", BigDecimal.ZERO);
                bsQueueParam.setString("trx_post", "n");
                bsQueueParam.setString("is_del", "n");
                masterDaoHelper.insertTable("bs_queue", bsQueueParam);
            } else {
                DataRow overMoParam = DataRowImpl.create();
                overMoParam.setString("org_code", params.getString("org_code"));
                overMoParam.setString("mo_code", params.getString("mo_code"));
                overMoParam.setNumeric("p_qty", dsMo.getNumeric("p_qty"));
                overMoParam.setNumeric("at_qty", sumTqtysFromMoGrop.getNumeric("t_qtys"));
                overMoIfIsComplexMo(overMoParam);
            }
		}

		// mo_code insert bs_doc_log
		BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        // The log stores t_qty and std_cy of the new progress row with empty old values, plus the
        // mo_stat change to 4.
        DataRow otherRow = bsLogDto.add("bs_mo_prog");
        otherRow.setObject("old_t_qty", "");
        otherRow.setObject("t_qty", params.getNumeric("t_qty"));
        otherRow.setObject("old_std_cy", null);
        otherRow.setObject("std_cy", bsMoProgParam.getNumeric("std_cy"));

        DataRow otherRow2 = bsLogDto.add("bs_mo");
        otherRow2.setObject("old_mo_stat", dsMo.getInt("mo_stat"));
        otherRow2.setObject("mo_stat", 4);

		bsService.insertBsDocLog(bsLogDto);
		return bsMoProgParam;
	}

	/**
	 * Marks an order cancelled with the current user, the server time and the given cause. Orders
	 * that are already cancelled, over or at mo_stat 4 are rejected.
	 */
	@ResponseBody
	@RequestMapping(value = "/moCancel", method = RequestMethod.POST)
	public DataRow moCancel(@RequestBody final Params params) {
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1);
        moParams.setString("org_code", params.getString("org_code"));
        moParams.setString("mo_code", params.getString("mo_code"));
        DataRow dsMo = checkHelper.checkData(moParams);

        // an already cancelled mo cannot be cancelled again
        if ("y".equals(dsMo.getString("is_cancel"))) {
        	// A second cancel is rejected with bs.msg.0521, which names the earlier cancel user,
        	// date and cause.
        	String canCelDate = format.format(dsMo.getDate("cancel_date")); 
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0521"
            		, new Object[]{params.getString("mo_code"), dsMo.getString("cancel_user")
            				, canCelDate, dsMo.getString("cancel_cause")}));
        }

        // 若is_over值为y,提示：数据；已经关闭’，不能进行此操作
        if ("y".equals(dsMo.getString("is_over"))) {
            String paramMoCode = messageHelper.get("column.mo_code");
            String paramIsOver = messageHelper.get("column.is_over");
            String moCode = dsMo.getString("mo_code");
            String isOver = dsMo.getString("is_over");
            String value = columnMapHelper.getColumnValueName("is_over", isOver);
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramMoCode, moCode, paramIsOver, value});
            throw new BusinessException(message);
        }

		if (4 == dsMo.getInt("mo_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
		}

		DataRow updateMoParam = DataRowImpl.create();
		updateMoParam.setString("is_cancel", "y");
		updateMoParam.setString("cancel_user", requestHelper.getUser().getUserCode());
		updateMoParam.setDate("cancel_date", masterDaoHelper.getServerDateTime());
		updateMoParam.setString("cancel_cause", params.getString("cancel_cause"));

		// The old_ values describe the row as it stood before cancelling, with is_cancel n.
		updateMoParam.setObject("old_is_cancel", "n");
		updateMoParam.setObject("old_cancel_user", dsMo.getString("cancel_user"));
		updateMoParam.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
		updateMoParam.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
		updateMoParam.setObject("old_org_code", params.getString("org_code"));
		updateMoParam.setObject("old_mo_code", params.getString("mo_code"));
		masterDaoHelper.updateTable("bs_mo", updateMoParam);

		// org_code ,mo_code insert bs_Doc_log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        // Logs EVT_BS00011 with the old and new value of each cancel column.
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
		return updateMoParam;
	}

    /**
     * 判断是否拆分单据
     */
    private void isComplexMo(DataRow params) {
        // Takes the parent order's keys and dates; wplan_code is the virtual plan whose children
        // are turned into orders.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wplanCode = params.getString("wplan_code");
        int moType = params.getInt("mo_type");
        String prodCode = params.getString("prod_code");

        DataRow wplanParam = DataRowImpl.create();
        wplanParam.setString("org_code", orgCode);
        wplanParam.setString("wplan_code", wplanCode);

        // 查出子生产单
        String sonWplanSql = bsMoService.getWplanSql() +" " +
                "where org_code= :org_code and vm_wplan_code= :wplan_code and wplan_code<> :wplan_code";
        // Child plans are those whose vm_wplan_code points at this plan, the plan itself excluded.
        DataTable dsWplan = masterDaoHelper.select(sonWplanSql, wplanParam);

        // 不存在子生产指令
        if (dsWplan.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0540", new Object[]{wplanCode}));
        }

        // 仅存在一个子生产指令
        if (dsWplan.size() == 1) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541",new Object[]{wplanCode}));
        }

        // 子生产单物料
        String dsMnSql = bsMoService.getWplanMnMtrlSql() +
                " a \n" +
                "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code " +
                "and x. org_code=:org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code) " +
                "and bom_side=0";


        String dsOptsSql = bsMoService.getWplanMnMtrlOptsSql() +
                " a \n" +
                "where exists(select 1 from bs_wplan x where a.org_code=x.org_code and a.wplan_code=x.wplan_code " +
                "and x. org_code= :org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code)";


        // Both queries load the lines of all child plans at once (materials only for bom_side 0);
        // the loop filters out each child's lines by wplan_code.
        DataTable dsMn  = masterDaoHelper.select(dsMnSql, wplanParam);

        DataTable dsOpts = masterDaoHelper.select(dsOptsSql, wplanParam);

        dsWplan.forEach(wplanRow -> {
            String wplanCodeRow = wplanRow.getString("wplan_code");
            DataTable dsSubMn = new DataTable();
            DataTable dsSubOpts = new DataTable();
            // The filtered rows are the same row objects as in dsMn and dsOpts and are changed in
            // place below.
            dsSubMn.addRows(dsMn.stream().filter(o->wplanCodeRow.equals(o.getString("wplan_code"))).collect(Collectors.toList()));
            dsSubOpts.addRows(dsOpts.stream().filter(o->wplanCodeRow.equals(o.getString("wplan_code"))).collect(Collectors.toList()));
            // Each child plan needs at least one bom_side 0 material line; otherwise bs.msg.0542
            // names the parent and the child plan.
            if (dsSubMn.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0542", new Object[]{wplanCode, wplanCodeRow}));
            }

            DataRow bsMoParam = DataRowImpl.create();
            StringBuilder moCodeForWplan = new StringBuilder();
            // The child order code is the child plan code with -UD appended, so plan W100 gives
            // order W100-UD; the options loop builds the same string.
            moCodeForWplan.append(wplanCodeRow).append("-UD");

            bsMoParam.setString("mo_code", moCodeForWplan.toString());
            bsMoParam.setString("org_code", wplanRow.getString("org_code"));
            bsMoParam.setString("phase_code", wplanRow.getString("phase_code"));
            bsMoParam.setString("wplan_code", wplanRow.getString("wplan_code"));
            bsMoParam.setString("erp_mo", wplanRow.getString("erp_mo"));
            bsMoParam.setInt("mo_type", wplanRow.getInt("mo_type"));
            bsMoParam.setString("prod_code", wplanRow.getString("prod_code"));
            bsMoParam.setString("cust_code", wplanRow.getString("cust_code"));
            bsMoParam.setNumeric("p_qty", wplanRow.getNumeric("p_qty"));
            bsMoParam.setDate("init_pbdate", params.getDate("init_pbdate"));
            bsMoParam.setDate("init_pedate", params.getDate("init_pedate"));
            bsMoParam.setDate("delivery_date", wplanRow.getDate("delivery_date"));
            bsMoParam.setString("is_outs", wplanRow.getString("is_outs"));
            bsMoParam.setString("sup_code", wplanRow.getString("sup_code"));
            bsMoParam.setString("bom_ver", wplanRow.getString("bom_ver"));
            bsMoParam.setString("prod_sku_code", wplanRow.getString("prod_sku_code"));
            bsMoParam.setString("prod_lotno", wplanRow.getString("prod_lotno"));
            bsMoParam.setString("mtrl_lotno", wplanRow.getString("mtrl_lotno"));
            // Child orders are inserted with is_cancel y and with complex_mo_code pointing at the
            // parent order. overMoIfIsComplexMo and delMo find them through complex_mo_code.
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
            bsMoParam.setNumeric("lb_stdqty",BigDecimal.ZERO);
            bsMoParam.setInt("pspl_fst_type",0);
            bsMoParam.setInt("cal_res_type",1);
            bsMoParam.setInt("mo_stat",1);
            bsMoParam.setInt("fl_rule",1);
            bsMoParam.setInt("include_pos",1);
            bsMoParam.setInt("mtrl_mp_stat",0);
            masterDaoHelper.insertTable("bs_mo", bsMoParam);
            for (int i = 0; i < dsSubMn.size(); i++) {
                DataRow dsSubMnRow = dsSubMn.get(i);
                dsSubMnRow.setString("mn_code", moCodeForWplan.toString());
                dsSubMnRow.setInt("mn_src_type", 2);
                dsSubMnRow.setString("not_merge", "n");
                dsSubMnRow.setNumeric("audit_uncmp_qty",BigDecimal.ZERO);
                dsSubMnRow.setNumeric("audit_cmp_qty",BigDecimal.ZERO);
            }

            // The type check uses the parent's product and mo_type, not those of the child plan.
            if (1 == moType || 2 == moType) {
                DataRow judeParams = DataRowImpl.create();
                judeParams.setString("prod_code", prodCode);
                judeParams.setObject("bs_mn_mtrl", dsSubMn);
                judeParams.setInt("mo_type", moType);
                bsService.judeMoTyeToBsMnMtrl(judeParams);
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);
            for (int i = 0; i < dsSubOpts.size(); i++) {
                DataRow dsSunOptsRow = dsSubOpts.get(i);
                dsSunOptsRow.setString("mn_code", new StringBuilder(wplanRow.getString("wplan_code")).append("-UD").toString());
            }
            masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);
        });
    }

    /**
     * 获取最大变化序号
     */
    private long getMaxSeqFormBsMoProg(Params param) {
        // Relies on selectOne returning the first row of the descending seq order, so the highest
        // seq comes back; no progress rows give 0. Example: seqs 1, 2 and 3 return 3, and the
        // caller writes 4.
        String sql = "select " +
                "bs_mo_prog.org_code, " +
                "bs_mo_prog.mo_code, " +
                "bs_mo_prog.seq " +
                "from bs_mo_prog \n" +
                "where bs_mo_prog.org_code = :org_code " +
                "and bs_mo_prog.mo_code = :mo_code order by bs_mo_prog.seq desc";
        DataRow dataRow = masterDaoHelper.selectOne(sql, param);
        if (null != dataRow) {
            return dataRow.getInt("seq");
        }
        return 0;
    }

    /**
     * 获取已完工数量
     */
    private DataRow getSumTqtysFromMoGrop(DataRow params) {
        // Returns a row whose t_qtys is the order's total progress quantity; callers read t_qtys
        // from it directly.
        String sql = "select sum(t_qty) t_qtys from bs_mo_prog " +
                "where bs_mo_prog.org_code = :org_code " +
                "and bs_mo_prog.mo_code = :mo_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        return dataRow;
    }

    /**
     * 校验sku数据
     */
    private DataRow checkSkuData(Params params){
        return bsService.checkSkuData(params);
    }

    /**
     * 拆分单时需要的组件数据
     */
    private DataRow splitDt(Params params) {
        // Validates one proposed split for check_type 10 and returns the new order row (mo_dt) and
        // its store lines (bs_mo_store_dt) for the screen; nothing is written.
        DataRow result = new DataRowImpl();
        DataRow bsMo = params.getObject("bs_mo", DataRow.class);
        DataRow splitParam = params.getObject("split_param", DataRow.class);
        //UI传递过来的拆分记录
        DataTable newMoDt = params.getObject("new_mo_dt", DataTable.class);
        // num numbers the proposal in the mo_str label; mo_str is the temporary key that bsMoSplit
        // later replaces with the real order code.
        int num = params.getInt("num");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date oldPbdate = splitParam.getDate("old_pbdate");
        Date oldPedate = splitParam.getDate("old_pedate");
        Date newPbdate = splitParam.getDate("new_pbdate");
        Date newPedate = splitParam.getDate("new_pedate");
        String oldPlCode = bsMo.getString("pl_code");
        String newPlCode = splitParam.getString("new_pl_code");
        //当是同一条线的时候的时候比较拆分前后的时间段是否重叠
        if (!newPlCode.isEmpty() && oldPlCode.equals(newPlCode)) {
            // On the same line, the remaining period of the source order and the new period must
            // not overlap.
            boolean overLap = BsUtils.hasOverLap(oldPbdate, oldPedate, newPbdate, newPedate);
            if (overLap) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0548", new Object[0]));
            }
        }
        StringBuilder moStrBuilder = new StringBuilder();
        DataRow moDt = new DataRowImpl();
        moDt.setString("global_id", uuidHelper.next());
        // mo_str is a fixed prefix, a dash and num.
        moDt.setString("mo_str", moStrBuilder.append("新工单").append("-").append(num).toString());
        moDt.setNumeric("p_qty", splitParam.getNumeric("split_num"));
        moDt.setString("pt_code", splitParam.getString("new_pt_code"));
        if (splitParam.existsAndNotEmpty("new_pt_code")){
            DataRow ptParam=DataRowImpl.create();
            ptParam.setString("org_code", bsMo.getString("org_code"));
            ptParam.setString("pt_code", splitParam.getString("new_pt_code"));
            // ptParam is typed DataRow, so this calls getPtDt(DataRow), which checks bs_pt and
            // returns its pt_name.
            DataRow ptDt=getPtDt(ptParam);
            moDt.setString("pt_name", ptDt.getString("pt_name"));
        }
        moDt.setString("pl_code", splitParam.getString("new_pl_code"));
        if (splitParam.existsAndNotEmpty("new_pl_code")){
            DataRow plParam=DataRowImpl.create();
            plParam.setString("org_code", bsMo.getString("org_code"));
            plParam.setString("pl_code", splitParam.getString("new_pl_code"));
            DataRow plDt=getPlDt(plParam);
            moDt.setString("pl_name", plDt.getString("pl_name"));
        }
        // std_cy is looked up for the new line and stays 0 when the lookup is empty or fails.
        BigDecimal stdCy = BigDecimal.ZERO;
        DataRow paramStdCy = DataRowImpl.create();
        paramStdCy.setString("aorg_code", bsMo.getString("org_code"));
        paramStdCy.setString("aprod_code", bsMo.getString("prod_code"));
        paramStdCy.setString("aphase_code", bsMo.getString("phase_code"));
        paramStdCy.setString("apl_code", splitParam.getString("new_pl_code"));
        paramStdCy.setInt("abom_side", 0);
        try {
            DataTable stdCyTable = bsService.bsGetStdCyDataSet(paramStdCy);
            if (stdCyTable.isEmpty()) {
                moDt.setNumeric("std_cy", stdCy);
            } else {
                stdCy = stdCyTable.get(0).getNumeric("std_cy");
                moDt.setNumeric("std_cy", stdCy);
            }
        } catch (Exception e) {
            moDt.setNumeric("std_cy", stdCy);
        }
        moDt.setDate("pbdate", newPbdate);
        moDt.setDate("pedate", newPedate);
        /*校验拆分的时间段的资源是否已排程*/
        if (!newPlCode.isEmpty()) {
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
                    "and bs_mo.mo_code <> :mo_code \n" +
                    "and bs_mo.org_code = :org_code \n" +
                    "and bs_mo_sched.pl_code = :pl_code";
            DataRow dsMosParam = DataRowImpl.create();
            dsMosParam.setString("org_code", bsMo.getString("org_code"));
            dsMosParam.setString("pl_code", newPlCode);
            dsMosParam.setString("mo_code", bsMo.getString("mo_code"));
            // Any open order on the new line, other than the source order, whose scheduled period
            // overlaps the new period blocks the split with bs.msg.0690.
            DataTable dsMos = masterDaoHelper.select(dsMosSql, dsMosParam);
            for (int i = 0; i < dsMos.size(); i++) {
                Date plPbdate = dsMos.get(i).getDate("pbdate");
                Date plPedate = dsMos.get(i).getDate("pedate");
                boolean hasOverLap = BsUtils.hasOverLap(plPbdate, plPedate, newPbdate, newPedate);
                if (hasOverLap) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0690", new Object[]{dsMos.get(i).getString("mo_code")}));
                }
            }
        }
        //拆分新单与已拆分的新单判断时间段是否重叠
        for (int i = 0; i < newMoDt.size(); i++) {
            DataRow newMo = newMoDt.get(i);
            Date pbdate = newMo.getDate("pbdate");
            Date pedate = newMo.getDate("pedate");
            String moStr = newMo.getString("mo_str");
            String newDtPlCode = newMo.getString("pl_code");
            //当为同一条线并且时间重叠的时候
            boolean flag = !newPlCode.isEmpty() && !newDtPlCode.isEmpty()
                    && newPlCode.equals(newDtPlCode)
                    && BsUtils.hasOverLap(pbdate, pedate, newPbdate, newPedate);
            // Proposals already accepted on screen (newMoDt) are compared only when both sides
            // name the same non-empty line.
            if (flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0549", new Object[]{moStr}));
            }
        }
        DataTable bsMnStore = new DataTable();
        //制令单原品号=新品号品号的时候取原单的仓库
        if (bsMo.existsAndNotEmpty("pt_code") && bsMo.getString("pt_code").equals(splitParam.getString("new_pt_code"))) {
            // With the same pt_code as the source, the source order's stores are copied; otherwise
            // the stores registered for the new pt_code in bs_pt_store are used. Each copied row
            // gets a new global_id and the proposal's mo_str.
            String mnStoreSql = "select bs_mn_store.store_code,bs_store.store_name \n" +
                    "from bs_mn_store \n" +
                    "left join bs_store on bs_mn_store.org_code = bs_store.org_code and bs_mn_store.store_code = bs_store.store_code \n" +
                    "where bs_mn_store.org_code = :org_code and bs_mn_store.mn_code = :mn_code";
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
        //制令单原品号不等于新品号品号的时候取品号库存信息
        } else {
            String ptStoreSql = "select bs_pt_store.store_code, bs_pt_store.pt_code, bs_pt.pt_name, bs_store.store_name \n" +
                    "from bs_pt_store \n" +
                    "left join bs_store on bs_pt_store.org_code = bs_store.org_code and bs_pt_store.store_code = bs_store.store_code \n" +
                    "left join bs_pt on bs_pt.org_code = bs_pt_store.org_code and bs_pt.pt_code = bs_pt_store.pt_code \n" +
                    "where bs_pt_store.org_code=:org_code and bs_pt_store.pt_code=:pt_code";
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
     * 获取产品代码对应的相关仓库
     */
    private DataRow getUpdatePtCodeStoreDt(Params params) {
        return bsService.getUpdatePtCodeStoreDt(params);
    }

    //获取工作线信息
    private DataRow getPlDt(DataRow row) {
        // Adds model_code and check_type to the caller's row before checkData, so the row passed
        // in is changed.
        row.setString("model_code", "bs_pl");
        row.setLong("check_type", 1);
        return checkHelper.checkData(row);
    }

    //获取品号信息
    private DataRow getPtDt(DataRow row) {
        // Same pattern as getPlDt, for bs_pt; the row passed in is changed.
        row.setString("model_code", "bs_pt");
        row.setLong("check_type", 1);
        return checkHelper.checkData(row);
    }

    /**
     * 利用生产订单渐进原理拆解生产订单
     */
    @ResponseBody
    @MasterTransactional
    @RequestMapping(value = "/bsMoSplit", method = RequestMethod.POST)
    public DataRow bsMoSplit(@RequestBody final Params params) {
        // dsOrgMo is the source order as the screen saw it, dsNewMo the proposed new orders keyed
        // by mo_str, and dsNewStore their store lines; org_pbdate and org_pedate are the source
        // order's new period. In one transaction the method creates the new orders, shrinks the
        // source, redistributes material and option lines, copies RMA rows, and writes schedules
        // and logs.
        final DataRow dsOrgMo = params.getObject("dsOrgMo", DataRow.class);
        final DataTable dsNewMo = params.getObject("dsNewMo", DataTable.class);
        final DataTable dsNewStore = params.getObject("dsNewStore", DataTable.class);

        // 源头生产订单数据
        final String moOrgCode = dsOrgMo.getString("org_code");
        final String moCode = dsOrgMo.getString("mo_code");
        final int moStat = dsOrgMo.getInt("mo_stat");
        final Date aOrgPbdate = params.getDate("org_pbdate");
        final Date aOrgPedate = params.getDate("org_pedate");

        // 校验上传的新生产订单
        dsNewMo.forEach(row -> {
            // No new order's period may overlap the source order's new period.
            boolean overLap = BsUtils.hasOverLap(aOrgPbdate,
                    aOrgPedate,
                    row.getDate("pbdate"),
                    row.getDate("pedate"));

            if (overLap) {
                // 生产订单的计划开始日期和计划结束日期不能在上层生产订单的开始日期和结束日期范围内
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2976", row.getString("mo_str")));
            }
        });

        // 校验是否有新生产订单
        if (dsNewMo.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0770"));
        }

        // 校验收料存储信息是否存在
        if (dsNewStore.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0771", dsOrgMo.getString("mo_code")));
        }

        // Every proposed order needs at least one store line whose mo_str matches it.
        List<String> storeMoStrList = dsNewStore.stream().map(o -> o.getString("mo_str")).collect(Collectors.toList());
        for (int i = 0; i < dsNewMo.size(); i++) {
            String moStr = dsNewMo.get(i).getString("mo_str");
            if (!storeMoStrList.contains(moStr)) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0771", moStr));
            }
        }

        BigDecimal aQty = BigDecimal.ZERO;
        DataTable tmpMo = new DataTable();
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        DataTable tmpSched = new DataTable();

        // 校验并取业务数据：生产订单
        DataRow oldMoDsParam = DataRowImpl.create();
        oldMoDsParam.setString("model_code", "bs_mo");
        oldMoDsParam.setLong("check_type", 1L);
        oldMoDsParam.setString("org_code", dsOrgMo.getString("org_code"));
        oldMoDsParam.setString("mo_code", dsOrgMo.getString("mo_code"));
        // Rereads the source order. The split is refused when the order is at mo_stat 4, is
        // cancelled or over, or when its p_qty no longer equals the value the screen sent, so a
        // change made since the screen loaded stops the split.
        DataRow oldMoDs = this.checkHelper.checkData(oldMoDsParam);

        // 校验状态
        if (4 == (oldMoDs.getInt("mo_stat"))) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(oldMoDs, "mo_code", "mo_stat"));
        }

        // 校验：不能取消
        if ("y".equals(oldMoDs.getString("is_cancel"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0544", oldMoDs.getString("mo_code")));
        }

        // 校验：不能完工
        if ("y".equals(oldMoDs.getString("is_over"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0545", oldMoDs.getString("mo_code")));
        }

        // 校验：生产订单计划数量没变动
        if (NumberUtils.notEqual(oldMoDs.getNumeric("p_qty"), dsOrgMo.getNumeric("p_qty"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0546", oldMoDs.getString("mo_code")));
        }

        // 查出已从该生产订单拆分出的生产订单
        String moCodeSql = "select bs_mo.org_code, \n"
                + "bs_mo.mo_code, \n"
                + "bs_mo.mo_code_src \n"
                + "from bs_mo  \n"
                + "where bs_mo.org_code = :org_code \n"
                + "and bs_mo.mo_code_src = :mo_code_src \n";
        DataRow moCodeParam = DataRowImpl.create();
        moCodeParam.setString("org_code", dsOrgMo.getString("org_code"));
        moCodeParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
        // Earlier splits of this order are found through mo_code_src.
        DataTable moCodeDt = masterDaoHelper.select(moCodeSql, moCodeParam);

        long haveOldSeq = 1L;
        if (moCodeDt.isNotEmpty()) {
            // New codes continue after the highest numeric suffix of earlier splits: existing
            // MO1-1 and MO1-3 make MO1-4 the next code. Every earlier child code must end in a
            // dash and digits, or parseInt throws.
            DataRowImpl maxMoCodeDr = moCodeDt.stream().max(Comparator.comparing(row -> {
                String moCodeRow = row.getString("mo_code");
                String substring = moCodeRow.substring(moCodeRow.lastIndexOf("-") + 1);
                return Integer.parseInt(substring);
            })).get();
            String maxMoCode = maxMoCodeDr.getString("mo_code");
            String maxSeq = maxMoCode.substring(maxMoCode.lastIndexOf("-") + 1);
            haveOldSeq = Integer.parseInt(maxSeq) + 1;
        }

        int dsNewMoSeq = 1;
        for (int i = 0; i < dsNewMo.size(); i++) {
            DataRow dsNewMoRow = dsNewMo.get(i);
            String aMoStr = dsNewMoRow.getString("mo_str");
            String aMoCode = dsOrgMo.getString("mo_code");
            StringBuilder aMoCodeStr = new StringBuilder();

            // Without earlier splits, the new codes run MO1-1, MO1-2 and so on in dsNewMo order.
            if (moCodeDt.isNotEmpty()) {
                // 生产订单需要连号
                aMoCodeStr.append(aMoCode).append("-").append(haveOldSeq++);
            } else {
                aMoCodeStr.append(aMoCode).append("-").append(dsNewMoSeq++);
            }

            // aQty sums the new orders' p_qty; the source keeps its p_qty minus that sum.
            aQty = NumberUtils.add(aQty, dsNewMoRow.getNumeric("p_qty"));
            // The proposal's mo_str is replaced by the real code in dsNewMo and in the matching
            // store rows, so later lookups by mo_str find the real code.
            dsNewMoRow.setString("mo_str", aMoCodeStr.toString());

            //保存生产订单收料存储信息表：更新子订单号
            dsNewStore.stream().filter(store -> store.getString("mo_str").equals(aMoStr)).forEach(store -> store.setString("mo_str", aMoCodeStr.toString()));

            // 基本信息
            DataRowImpl tmpMoRow = new DataRowImpl();
            // A new order starts as a copy of every column of the reread source order, then takes
            // its own code, quantity, pt_code, dates and std_cy.
            tmpMoRow.addAll(oldMoDs);

            // 编号相关
            tmpMoRow.setString("mo_code", aMoCodeStr.toString());
            tmpMoRow.setNumeric("p_qty", dsNewMoRow.getNumeric("p_qty"));

            // 产品相关
            tmpMoRow.setString("pt_code", dsNewMoRow.getString("pt_code"));
            tmpMoRow.setDate("init_pbdate", dsNewMoRow.getDate("pbdate"));
            tmpMoRow.setDate("init_pedate", dsNewMoRow.getDate("pedate"));
            tmpMoRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
            tmpMoRow.setNumeric("person_num", BigDecimal.ZERO);
            tmpMo.add(tmpMoRow);

            // 生成生产订单排程
            DataRowImpl tmpSchedRow = new DataRowImpl();
            tmpSchedRow.setString("mo_code", aMoCodeStr.toString());
            tmpSchedRow.setString("org_code", dsOrgMo.getString("org_code"));
            tmpSchedRow.setString("pl_code", dsNewMoRow.getString("pl_code"));
            tmpSchedRow.setDate("pbdate", dsNewMoRow.getDate("pbdate"));
            tmpSchedRow.setDate("pedate", dsNewMoRow.getDate("pedate"));
            tmpSchedRow.setNumeric("std_cy", dsNewMoRow.getNumeric("std_cy"));
            tmpSchedRow.setNumeric("person_num", BigDecimal.ZERO);
            tmpSchedRow.setString("is_slock", "n");
            tmpSched.add(tmpSchedRow);
        }

        // 更改源头生产订单的数量
        DataRowImpl dsNewMoParam = new DataRowImpl();
        // The source order is appended as the last dsNewMo row with its remaining quantity; for
        // example, 100 split into 30 and 20 leaves 50. Because it comes last, it receives in the
        // material loop what the new orders did not take.
        dsNewMoParam.setString("mo_str", oldMoDs.getString("mo_code"));
        dsNewMoParam.setNumeric("p_qty", NumberUtils.subtract(oldMoDs.getNumeric("p_qty"), aQty));
        dsNewMoParam.setNumeric("std_cy", BigDecimal.ZERO);
        dsNewMoParam.setString("pt_code", oldMoDs.getString("pt_code"));
        dsNewMoParam.setString("pl_code", null);
        dsNewMoParam.setDate("pbdate", oldMoDs.getDate("init_pbdate"));
        dsNewMoParam.setDate("pedate", oldMoDs.getDate("init_pedate"));

        dsNewMo.add(dsNewMoParam);

        /*
            重新分配生产订单拆分到默认表
         */
        // 取物料需求信息
        DataRow mtrlDsParams = DataRowImpl.create();
        mtrlDsParams.setString("org_code", dsOrgMo.getString("org_code"));
        mtrlDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
        // fp_nn and fp_tn start at 0 on every source line and count what has already been handed
        // to new orders.
        String mtrlDsSql = "select a.*,0 fp_nn,0 fp_tn from bs_mn_mtrl a where org_code=:org_code and mn_code=:mn_code";
        DataTable mtrlDs = masterDaoHelper.select(mtrlDsSql, mtrlDsParams);

        // 取bom用量需求信息
        DataRow optDsParams = DataRowImpl.create();
        optDsParams.setString("org_code", dsOrgMo.getString("org_code"));
        optDsParams.setString("mn_code", dsOrgMo.getString("mo_code"));
        String optDsSql = "select a.*,0 fp_qty from bs_mn_opts a where org_code =:org_code and mn_code=:mn_code order by seq,sku_mn_qty";
        DataTable optDs = masterDaoHelper.select(optDsSql, optDsParams);

        // 循环替代品物料需求
        while (mtrlDs.isNotEmpty()) {
            // 取第一行main_code替代物料号 物料组
            String aMainCode = mtrlDs.get(0).getString("main_code");
            // Each pass handles one substitute group, all lines sharing the main_code of the first
            // remaining line, and removes that group at the end, so the loop ends when every group
            // is done.
            DataTable subMtrlDs = new DataTable();
            List<DataRowImpl> subMtrl = mtrlDs.stream().filter(mtrl -> aMainCode.equals(mtrl.getString("main_code"))).collect(Collectors.toList());
            subMtrlDs.addRows(subMtrl);

            // 5 筛选出is_main = y的数据行
            List<DataRowImpl> isMainList = subMtrl.stream().filter(mtrl -> "y".equals(mtrl.getString("is_main"))).collect(Collectors.toList());
            //     存在主料，且用量不为0
            if (isMainList.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0311", mtrlDs.get(0).getString("mtrl_code"), aMainCode));
            }
            // A group needs a main line (is_main y) with non-zero dosage; that dosage is the
            // per-unit usage the split is based on.
            BigDecimal adosage = isMainList.get(0).getNumeric("dosage");
            if (NumberUtils.equal(adosage, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0312", aMainCode));
            }
            // 需求数量和已分配数量
            BigDecimal aTnQtys = subMtrlDs.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // aTnQtys and aNnQtys are the group totals of tn_qty and nn_qty on the source order.
            BigDecimal aNnQtys = subMtrlDs.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal aSrcPqty = oldMoDs.getNumeric("p_qty");

            // 基于生产订单渐进思想拆解物料
            for (int i = 0; i < dsNewMo.size(); i++) {
                String nnFull = "";
                String tnFull = "";
                BigDecimal aFpNn = BigDecimal.ZERO;
                BigDecimal aFpTn = BigDecimal.ZERO;

                // nnFull and tnFull say whether the group total equals dosage times the source
                // p_qty; for example, dosage 2 and p_qty 100 need a total of 200.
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

                // aQty is now the group demand of the target order: dosage times its p_qty.
                aQty = NumberUtils.multiply(adosage, dsNewMo.get(i).getNumeric("p_qty"));

                // Lines are processed in ascending tn_qty order, so the largest line comes last
                // and takes the rounding remainder.
                List<DataRowImpl> subMtrlDsAfterSort = subMtrlDs.stream().sorted(Comparator.comparing(row -> row.getNumeric("tn_qty"))).collect(Collectors.toList());

                subMtrlDs.clear();
                subMtrlDs.addRows(subMtrlDsAfterSort);

                for (int j = 0; j < subMtrlDs.size(); j++) {
                    DataRow subMtrlDsRow = subMtrlDs.get(j);
                    BigDecimal annQty = BigDecimal.ZERO;
                    BigDecimal atnQty = BigDecimal.ZERO;

                    // 12 判断是否是被拆分的源头生产订单
                    boolean moCodeFlag = dsNewMo.get(i).getString("mo_str").equals(dsOrgMo.getString("mo_code"));
                    // The source order is recognised by its code and is the last target, reached
                    // after all new orders have added to fp_nn and fp_tn.
                    BigDecimal aTnQty = BigDecimal.ZERO;
                    int mnSeq = 1;
                    // 13 源头生产订单
                    if (moCodeFlag) {
                        String isSrc = "y";
                        // 17 生产订单不变             “y”
                        long subMtrlSeq = subMtrlDs.get(j).getLong("seq");
                        List<DataRowImpl> mtrlDsSomeSeq = mtrlDs.stream().filter(x -> x.getLong("seq") == subMtrlSeq).collect(Collectors.toList());
                        DataRow mtrlDsDataRow = mtrlDsSomeSeq.get(0);

                        // 14 需求数量-已拆数量
                        aTnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("tn_qty"), mtrlDsDataRow.getNumeric("fp_tn"));
                        // The source keeps each line's original quantity minus what was given
                        // away, never below 0.
                        BigDecimal nnQty = NumberUtils.subtract(mtrlDsDataRow.getNumeric("nn_qty"), mtrlDsDataRow.getNumeric("fp_nn"));

                        // 15 剩余数量为负数时置为0
                        if (NumberUtils.less(aTnQty, BigDecimal.ZERO)) {
                            aTnQty = BigDecimal.ZERO;
                        }

                        // 16
                        if (NumberUtils.less(nnQty, BigDecimal.ZERO)) {
                            nnQty = BigDecimal.ZERO;
                        }

                        DataRowImpl tmpMnParam = new DataRowImpl();
                        tmpMnParam.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
                        tmpMnParam.setNumeric("nn_qty", nnQty);
                        tmpMnParam.setNumeric("tn_qty", aTnQty);
                        tmpMnParam.setString("org_code", moOrgCode);
                        tmpMnParamSet(tmpMnParam, subMtrlDsRow);
                        tmpMn.add(tmpMnParam);

                        DataRow funSplitMnOptsParam = DataRowImpl.create();
                        funSplitMnOptsParam.setString("mo_code", dsNewMo.get(i).getString("mo_str"));
                        funSplitMnOptsParam.setString("is_src", isSrc);
                        funSplitMnOptsParam.setInt("seq", subMtrlDsRow.getInt("seq"));
                        funSplitMnOptsParam.setNumeric("atnQty", aTnQty);
                        // The service splits the option lines of this material line into tmpOpts,
                        // using the line's tn_qty share.
                        bsService.funSplitMnOptsForMo(funSplitMnOptsParam, optDs, tmpOpts);

                    } else {
                        // 18 新生产订单，按比例分配物料需求
                        // 19 最后一条数据
                        if (j == subMtrlDs.size() - 1) {

                            //nn_qty > 0 and equal(nn_qty, 用量*上层生产订单的数量)
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                // In a full group, the last line takes the target demand minus
                                // what the earlier lines gave this target. Example: dosage 2,
                                // source p_qty 100, lines B nn 80 and A nn 120 (total 200), new
                                // p_qty 30: aQty is 60, B gets 80*60/200 = 24, A gets 60-24 = 36,
                                // and the source keeps 56 and 84.
                                annQty = NumberUtils.subtract(aQty, aFpNn);
                            } else {
                                // Without a full group, each line is scaled by the target p_qty
                                // over the source p_qty.
                                annQty = NumberUtils.multiply(dsNewMo.get(i).getNumeric("p_qty"), subMtrlDs.get(j).getNumeric("nn_qty"));
                                annQty = NumberUtils.divide(annQty, aSrcPqty);
                            }

                            // When the source p_qty and the line's dosage are whole numbers, the
                            // shares are truncated at the INT precision.
                            boolean isInt = this.isIntValue(aSrcPqty) && this.isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
                            if (isInt) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }

                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                atnQty = NumberUtils.subtract(aQty, aFpTn);
                            } else {
                                atnQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                atnQty = NumberUtils.divide(atnQty, aSrcPqty);
                            }

                            if (isInt) {
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }
                            // The last line's tn_qty is raised to its nn_qty when it would
                            // otherwise be smaller.
                            if (NumberUtils.less(atnQty, annQty)) {
                                atnQty = annQty;
                            }
                        } else {
                            //最后一条之前的数据
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                // For lines before the last, a full group gives each line a share
                                // of the target demand in proportion to the line's part of the
                                // group total.
                                annQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), aQty);
                                annQty = NumberUtils.divide(annQty, aNnQtys);
                            } else {
                                annQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("nn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                annQty = NumberUtils.divide(annQty, aSrcPqty);
                            }

                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                atnQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), aQty);
                                atnQty = NumberUtils.divide(atnQty, aTnQtys);
                            } else {
                                atnQty = NumberUtils.multiply(subMtrlDs.get(j).getNumeric("tn_qty"), dsNewMo.get(i).getNumeric("p_qty"));
                                atnQty = NumberUtils.divide(atnQty, aSrcPqty);
                            }

                            boolean isInt = this.isIntValue(aSrcPqty) && this.isIntValue(subMtrlDs.get(j).getNumeric("dosage"));
                            if (isInt) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }
                        }

                        DataRowImpl tmpMnRow = new DataRowImpl();
                        tmpMnRow.setString("mn_code", dsNewMo.get(i).getString("mo_str"));
                        tmpMnRow.setNumeric("nn_qty", annQty);
                        tmpMnRow.setNumeric("tn_qty", atnQty);
                        tmpMnRow.setString("org_code", subMtrlDs.get(j).getString("org_code"));
                        tmpMnParamSet(tmpMnRow, subMtrlDs.get(j));
                        tmpMn.add(tmpMnRow);

                        // 累计已经拆件的
                        mtrlDs.stream().filter(o -> subMtrlDsRow.getLong("seq") == o.getLong("seq")).forEach(row -> {
                            // Records on the source line with the same seq what this line gave to
                            // the target; the source branch subtracts it later.
                            row.setNumeric("fp_nn", NumberUtils.add(row.getNumeric("fp_nn"), tmpMnRow.getNumeric("nn_qty")));
                            row.setNumeric("fp_tn", NumberUtils.add(row.getNumeric("fp_tn"), tmpMnRow.getNumeric("tn_qty")));
                        });

                        // aFpNn and aFpTn restart at 0 for each target order and feed the last
                        // line's remainder.
                        aFpNn = NumberUtils.add(aFpNn, annQty);
                        aFpTn = NumberUtils.add(aFpTn, atnQty);

                        String isSrc = "n";
                        DataRow paramsRow = new DataRowImpl();
                        paramsRow.setString("mo_code", dsNewMo.get(i).getString("mo_str"));
                        paramsRow.setString("is_src", isSrc);
                        paramsRow.setInt("seq", subMtrlDs.get(j).getInt("seq"));
                        paramsRow.setNumeric("atnQty", atnQty);
                        bsService.funSplitMnOptsForMo(paramsRow, optDs, tmpOpts);
                    }
                }
            }
            // 删除main_code = aMainCode的数据，即替代物料列表
            List<DataRowImpl> mtrlDsList = mtrlDs.stream().filter(m -> !aMainCode.equals(m.getString("main_code"))).collect(Collectors.toList());
            // Drops the finished group from mtrlDs.
            mtrlDs.clear();
            mtrlDs.addRows(mtrlDsList);
        }
        if (tmpMn.isNotEmpty()) {
            // updateTmpMn fills nn_qty_s and tn_qty_s with the group totals per main_code and
            // order.
            updateTmpMn(tmpMn);
        }
        // 更新源头生产订单数据
        List<DataRowImpl> dsNewMoPqty = dsNewMo.stream().filter(o -> o.getString("mo_str").equals(moCode)).collect(Collectors.toList());
        // The source's remaining p_qty is read back from its dsNewMo row.
        BigDecimal aPqty = dsNewMoPqty.get(0).getNumeric("p_qty");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("old_mo_code", moCode);
        dataRow.setObject("old_org_code", moOrgCode);
        dataRow.setObject("old_mo_stat", moStat);
        dataRow.setObject("old_p_qty", dsOrgMo.getNumeric("p_qty"));
        dataRow.setNumeric("p_qty", aPqty);
        dataRow.setDate("init_pbdate", aOrgPbdate);
        dataRow.setDate("init_pedate", aOrgPedate);
        // The source update matches on the old code, organisation, status and p_qty, and writes
        // the remaining quantity and the new period.
        masterDaoHelper.updateTable("bs_mo", dataRow);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", moOrgCode);
        bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
        bsLogDto.getBody().setString("doc_code", moCode);
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.getBody().setString("remark", this.messageHelper.get("bs.msg.3059"));

        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.setObject("old_p_qty", dsOrgMo.getNumeric("p_qty"));
        otherRow.setObject("p_qty", aPqty);
        otherRow.setObject("old_init_pbdate", dsOrgMo.getDate("init_pbdate"));
        otherRow.setObject("init_pbdate", aOrgPbdate);
        otherRow.setObject("old_init_pedate", dsOrgMo.getDate("init_pedate"));
        otherRow.setObject("init_pedate", aOrgPedate);

        bsService.insertBsDocLog(bsLogDto);

        String dsRmaSql = this.bsMoService.getMoRma() + "where org_code = :org_code \n" +
                "and mo_code = :mo_code";
        DataRow dsRmaParam = DataRowImpl.create();
        dsRmaParam.setString("org_code", dsOrgMo.getString("org_code"));
        dsRmaParam.setString("mo_code", dsOrgMo.getString("mo_code"));

        DataTable dsRma = masterDaoHelper.select(dsRmaSql, dsRmaParam);

        for (int i = 0; i < tmpMo.size(); i++) {
            DataRow tmpMoParam = tmpMo.get(i);
            // New orders record the source in mo_code_src and restart their preparation, receipt
            // and label fields.
            tmpMoParam.setString("mo_code_src", dsOrgMo.getString("mo_code"));
            tmpMoParam.setInt("mo_mp_stat", 0);
            tmpMoParam.setDate("mo_mp_bdate", null);
            tmpMoParam.setDate("mo_mp_edate", null);
            tmpMoParam.setNumeric("pm_dpart", BigDecimal.ZERO);
            tmpMoParam.setInt("mtrl_mp_stat", 0);
            tmpMoParam.setInt("rcv_stat", 0);
            tmpMoParam.setInt("lbcre_type", 10);
            tmpMoParam.setDate("rcv_bdate", null);
            tmpMoParam.setDate("rcv_edate", null);

            masterDaoHelper.insertTable("bs_mo", tmpMoParam);

            // Schedule data comes from the dsNewMo row whose mo_str equals the new code.
            List<DataRowImpl> bsMoSchedParamList = dsNewMo.stream().filter(o -> o.getString("mo_str").equals(tmpMoParam.getString("mo_code"))).collect(Collectors.toList());
            DataRow bsMoSchedParam = bsMoSchedParamList.get(0);

            DataRow param = DataRowImpl.create();
            param.setString("org_code", dsOrgMo.getString("org_code"));
            param.setString("mo_code", bsMoSchedParam.getString("mo_str"));
            param.setString("pl_code", bsMoSchedParam.getString("pl_code"));
            param.setDate("pbdate", bsMoSchedParam.getDate("pbdate"));
            param.setDate("pedate", bsMoSchedParam.getDate("pedate"));
            param.setNumeric("std_cy", bsMoSchedParam.getNumeric("std_cy"));
            param.setNumeric("person_num", BigDecimal.ZERO);
            param.setString("is_slock", "n");

            masterDaoHelper.insertTable("bs_mo_sched", param);

            BsLogDto bsLogDto2 = new BsLogDto();
            bsLogDto2.getBody().setString("org_code", tmpMoParam.getString("org_code"));
            bsLogDto2.getBody().setString("evt_code", "EVT_BS00015");
            bsLogDto2.getBody().setString("doc_code", tmpMoParam.getString("mo_code"));
            bsLogDto2.getBody().setInt("doc_src_type", 3);
            bsLogDto2.getBody().setString("remark", this.messageHelper.get("bs.msg.3060"));

            bsLogDto2.add("bs_mo").addAll(tmpMoParam);

            bsService.insertBsDocLog(bsLogDto2);

            DataTable insertDsRma = new DataTable();

            // Every RMA row of the source order is copied to each new order; the source keeps its
            // own rows.
            dsRma.forEach(row -> {
                DataRowImpl insertRow = new DataRowImpl();
                insertRow.addAll(row);
                insertRow.setString("org_code", dsOrgMo.getString("org_code"));
                insertRow.setString("mo_code", bsMoSchedParam.getString("mo_str"));

                insertDsRma.add(insertRow);
            });

            masterDaoHelper.insertTable("bs_mo_rma", insertDsRma);
        }

        /*
            重新生成BOM用量和物料需求
         */
        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", moOrgCode);
        mnOptsParam.setString("mo_code", moCode);
        // The source's material and option lines are deleted and replaced by tmpMn and tmpOpts,
        // which hold the lines of the source and of all new orders.
        String bsMnOptsSql = "delete from bs_mn_opts where org_code=:org_code and mn_code=:mo_code";
        masterDaoHelper.update(bsMnOptsSql, mnOptsParam);

        DataRow mnMtrlParam = DataRowImpl.create();
        mnMtrlParam.setString("org_code", moOrgCode);
        mnMtrlParam.setString("mn_code", moCode);
        String bsMnMtrlSql = "delete from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code";
        masterDaoHelper.update(bsMnMtrlSql, mnMtrlParam);

        if (tmpMn.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
        }

        if (tmpOpts.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
        }

        //保存生产订单收料存储信息表
        dsNewStore.forEach(row -> {
            // Only the new orders' stores are inserted; the source order keeps its existing
            // bs_mn_store rows.
            row.setString("mn_code", row.getString("mo_str"));
            row.setString("org_code", moOrgCode);
        });
        masterDaoHelper.insertTable("bs_mn_store", dsNewStore);

        // 通过物料的物料组计算工单与物料备料状态
        DataRow mtrlMpStatParam = DataRowImpl.create();
        mtrlMpStatParam.setString("aorg_code", dsOrgMo.getString("org_code"));
        mtrlMpStatParam.setString("amo_code", dsOrgMo.getString("mo_code"));
        mtrlMpStatParam.setString("aphase_code", dsOrgMo.getString("phase_code"));
        // After the lines change, the material preparation status of the source is recomputed. It
        // is written, with its own EVT_BS00015 log, only when it differs.
        DataRow mtrlMpStatResult = this.bsLinkCommonInterface.bsGetMtrlMpStatForNotIms(mtrlMpStatParam);

        int amtrlMpStat = mtrlMpStatResult.getInt("mtrl_mp_stat");

        if (oldMoDs.getInt("mtrl_mp_stat") != amtrlMpStat) {
            DataRow dataRowParam = DataRowImpl.create();
            dataRowParam.setObject("old_mo_code", dsOrgMo.getObject("mo_code"));
            dataRowParam.setObject("old_org_code", dsOrgMo.getObject("org_code"));
            dataRowParam.setObject("old_mtrl_mp_stat", dsOrgMo.getObject("mtrl_mp_stat"));
            dataRowParam.setInt("mtrl_mp_stat", amtrlMpStat);

            masterDaoHelper.updateTable("bs_mo", dataRowParam);

            BsLogDto bsLogDtoForMo = new BsLogDto();
            bsLogDtoForMo.getBody().setString("org_code", dsOrgMo.getString("org_code"));
            bsLogDtoForMo.getBody().setString("evt_code", "EVT_BS00015");
            bsLogDtoForMo.getBody().setString("doc_code", dsOrgMo.getString("mo_code"));
            bsLogDtoForMo.getBody().setInt("doc_src_type", 3);

            DataRow otherRowForMo = bsLogDtoForMo.add("bs_mo");
            otherRowForMo.setObject("mtrl_mp_stat", amtrlMpStat);
            otherRowForMo.setObject("old_mtrl_mp_stat", dsOrgMo.getInt("mtrl_mp_stat"));

            bsService.insertBsDocLog(bsLogDtoForMo);
        }

        // Returns the request parameters, including dsNewMo and dsNewStore with the real codes
        // filled in.
        return params;
    }

    /**
     * 获取tmpMn中该组织、工单的下一个seq（最大seq加1，无数据时为1）
     */
    private long getMaxSeq(DataTable tmpMn, String orgCode, String moCode) {
        boolean nData = tmpMn.stream().noneMatch(f -> orgCode.equals(f.getString("org_code")) && moCode.equals(f.getString("mn_code")));

        if (nData) {
            return 1;
        }
        List<DataRowImpl> tmpMnList = tmpMn.stream().filter(o -> orgCode.equals(o.getString("org_code")) && moCode.equals(o.getString("mn_code"))).collect(Collectors.toList());

        // Example: lines with seq 1 and 4 for the same organisation and order return 5.
        return tmpMnList.stream().max(Comparator.comparing(o -> o.getLong("seq"))).get().getLong("seq") + 1;
    }

    /**
     * 赋值给母单实体
     */
    private void tmpParamSet(DataRow tmpMoRow, DataRow oldMoDs) {
        // Copies the listed columns by name; columns not listed keep whatever the target row
        // already had.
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
     * 赋值给物料明细实体
     */
    private void tmpMnParamSet(DataRow tmpMnParam, DataRow subMtrlDsRow) {
        // Copies the line's fields except mn_code, nn_qty, tn_qty and org_code, which both callers
        // set beforehand for the target order.
        tmpMnParam.setLong("seq", subMtrlDsRow.getLong("seq"));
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
     * 判断是否是 int型数字
     */
    private boolean isIntValue(BigDecimal bs) {
        // Compares the value with itself truncated at the INT precision; with INT precision 0,
        // 12.00 gives true and 12.50 gives false.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    /**
     * 按main_code和mn_code分组，把组内nn_qty、tn_qty的合计更新到nn_qty_s、tn_qty_s
     */
    private void updateTmpMn(DataTable tmpMn) {

        // The group key joins main_code and mn_code with a dash. Example: lines of order X for
        // main M with nn_qty 24 and 36 both get nn_qty_s 60.
        Map<String, List<DataRowImpl>> mainCodeMap = tmpMn.stream().collect(Collectors.groupingBy(o -> o.getString("main_code") + "-" + o.getString("mn_code")));

        Set<String> mainCodeKey = mainCodeMap.keySet();

        for (String mainCode : mainCodeKey) {

            BigDecimal nnQtys = tmpMn.stream().filter(o -> mainCode.equals(o.getString("main_code") + "-" + o.getString("mn_code"))).map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal tnQtys = tmpMn.stream().filter(o -> mainCode.equals(o.getString("main_code") + "-" + o.getString("mn_code"))).map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            tmpMn.stream().filter(o -> mainCode.equals(o.getString("main_code") + "-" + o.getString("mn_code"))).forEach(row -> {
                row.setNumeric("nn_qty_s", nnQtys);
                row.setNumeric("tn_qty_s", tnQtys);
            });

        }

    }

    /**
     * Deletes orders in a batch. Each input row names either one order or a plan; a plan row
     * covers every order of that plan or, when the plan has an origin (wplan_code_org), every
     * order of every plan with that origin. Orders that pass the checks are deleted with their
     * child data, their plans get wplan_stat 0, and each deletion is logged as EVT_BS00012; the
     * result reports totals and the collected error text.
     */
    @ResponseBody
    @RequestMapping(value = "/delMo", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow delMo(@RequestBody Params params) {
        List<String> moArr = new ArrayList<>();
        DataTable dsDelMo = params.getObject("dsdelmo", DataTable.class);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean judgeExistWplanCode;
        String wplanSql;
        DataRow wplanParam;
        DataRow moParam;
        int okNum = 0;
        int ngNum = 0;
        DataTable dsDel = new DataTable();
        DataTable dsMo;
        // Reset for each input row and set to "y" on its first rejected order. Orders of that row
        // below are queued only while it is still "n".
        String aFlg = "n";
        StringBuilder errMsg = new StringBuilder();
        DataRow result = new DataRowImpl();
        // tmpWplan remembers plans already expanded, so a later input row for the same plan is
        // skipped.
        DataTable tmpWplan = new DataTable();
        String aWplanCodeOrg = "";
        for (int i = 0; i < dsDelMo.size(); i++) {
            aFlg = "n";
            DataRow dsDelMoRow = dsDelMo.get(i);
            String dsDelOrgCode = dsDelMoRow.getString("org_code");
            String awplanCode;
            if (dsDelMoRow.existsAndNotEmpty("wplan_code")) {
                awplanCode = dsDelMoRow.getString("wplan_code");
            } else {
                awplanCode = "";
            }
            aWplanCodeOrg = "";
            if (!awplanCode.isEmpty()) {
                // An input row whose plan was already covered by an earlier row is skipped without
                // counting.
                judgeExistWplanCode = tmpWplan.stream().anyMatch(o -> dsDelOrgCode.equals(o.getString("org_code"))
                        && awplanCode.equals(o.getString("wplan_code")));
                if (judgeExistWplanCode) {
                    continue;
                }
                // Finds the origin plan: the largest wplan_code_org among the plan itself and the
                // plans that name it as origin.
                wplanSql = "select max(wplan_code_org) wplan_code_org \n" +
                        "from bs_wplan \n" +
                        "where org_code = :org_code \n" +
                        "and (wplan_code=:awplan_code or wplan_code_org=:awplan_code)";
                wplanParam = DataRowImpl.create();
                wplanParam.setString("org_code", dsDelOrgCode);
                wplanParam.setString("awplan_code", awplanCode);
                DataRow wplanRow = this.masterDaoHelper.selectOne(wplanSql, wplanParam);
                if (wplanRow != null && wplanRow.existsAndNotEmpty("wplan_code_org")) {
                    aWplanCodeOrg = wplanRow.getString("wplan_code_org");
                }
            }

            StringBuilder moSql;
            moSql = new StringBuilder();
            moParam = DataRowImpl.create();
            // t_qty sums only positive progress quantities, and phase_type comes from the order's
            // phase.
            moSql.append("select bs_mo.org_code, \n" +
                    "bs_mo.mo_code, \n" +
                    "bs_mo.wplan_code, \n" +
                    "bs_mo.is_over, \n" +
                    "bs_mo.mo_stat, \n" +
                    "bs_mo.is_cancel, \n" +
                    "bs_mo.cancel_date, \n" +
                    "bs_mo.cancel_user, \n" +
                    "bs_mo.mtrl_mp_stat, \n" +
                    "bs_mo.cancel_cause, \n" +
                    "bs_mo.is_complex_mo, \n" +
                    "sum(bs_mo_prog.t_qty) t_qty, \n" +
                    "bs_phase.phase_type \n" +
                    "from bs_mo \n" +
                    "left join bs_mo_prog on bs_mo.org_code = bs_mo_prog.org_code and bs_mo.mo_code = bs_mo_prog.mo_code and bs_mo_prog.t_qty > 0 \n" +
                    "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n" +
                    "where bs_mo.org_code=:org_code ");

            moParam.setString("org_code", dsDelMoRow.getString("org_code"));

            // The filter depends on the row: with no plan and no origin, select by mo_code; with a
            // plan but no origin, by wplan_code; with any origin, every plan that has that origin
            // or is it.
            if (aWplanCodeOrg.isEmpty() && dsDelMoRow.notExistsOrIsEmpty("wplan_code")) {
                moSql.append(" and bs_mo.mo_code=:mo_code \n ");
                moParam.setString("mo_code", dsDelMoRow.getString("mo_code"));
            }
            if (aWplanCodeOrg.isEmpty() && dsDelMoRow.existsAndNotEmpty("wplan_code")) {
                moSql.append(" and bs_mo.wplan_code=:wplan_code \n ");
                moParam.setString("wplan_code", dsDelMoRow.getString("wplan_code"));
            }
            if (!aWplanCodeOrg.isEmpty()) {
                moSql.append(" and exists(select 1 from bs_wplan x where bs_mo.org_code=x.org_code and bs_mo.wplan_code=x.wplan_code and (x.wplan_code_org = :awplan_code_org or x.wplan_code = :awplan_code_org)) ");
                moParam.setString("awplan_code_org", aWplanCodeOrg);
            }
            moSql.append(" group by bs_mo.org_code,bs_mo.mo_code,bs_mo.wplan_code,bs_mo.is_over,bs_mo.mo_stat," +
                    "bs_mo.is_cancel,bs_mo.cancel_date,bs_mo.cancel_user,bs_mo.mtrl_mp_stat,bs_mo.cancel_cause,bs_mo.is_complex_mo,bs_phase.phase_type ");

            dsMo = masterDaoHelper.select(moSql.toString(), moParam);

            // No matching order counts as one failure and adds the undefined-value message.
            if (dsMo.isEmpty()) {
                errMsg.append(checkHelper.getColumnUndefinedMsg(dsDelMoRow, new String[]{"mo_code", "org_code"}));
                ngNum++;
                continue;
            }

            for (int j = 0; j < dsMo.size(); j++) {
                DataRow dsMoRow = dsMo.get(j);
                String txt = "";

                // Checks run in a fixed order (cancelled, over, mo_stat 4, mtrl_mp_stat not 0,
                // positive t_qty, rows in mes_mo_lb, phase_type not 3), and the first that applies
                // rejects the order. Because aFlg turns y whenever the message text is non-empty,
                // the queuing block inside a rejecting branch runs only when that text is empty.
                if ("y".equals(dsMoRow.getString("is_cancel"))) {
                    //工单已取消
                    String canCelDate = format.format(dsMoRow.getDate("cancel_date"));
                    txt = messageHelper.getAsFormat("bs.msg.0514", new Object[]{dsMoRow.getString("mo_code"), dsMoRow.getString("cancel_user"), canCelDate, dsMoRow.getString("cancel_cause")});
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {
                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo",dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else if ("y".equals(dsMoRow.getString("is_over"))) {
                    //工单已结单
                    txt = messageHelper.getAsFormat("bs.msg.0545", new Object[]{dsMoRow.getString("mo_code")});
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {

                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else if (4 == dsMoRow.getInt("mo_stat")) {
                    //工单状态不允许操作
                    txt = checkHelper.getColumnStatNotOptMsg(dsMoRow, "mo_code", "mo_stat");
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {

                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else if (0 != dsMoRow.getInt("mtrl_mp_stat")) {
                    String mtrlMpStatValue = columnMapHelper.getColumnValueName("mtrl_mp_stat", dsMoRow.getInt("mtrl_mp_stat"));
                    //工单的物料请购状态不为0
                    txt = messageHelper.getAsFormat("bs.msg.2905", new Object[]{dsMoRow.getString("mo_code"), mtrlMpStatValue});
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {

                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else if (NumberUtils.greater(dsMoRow.getNumeric("t_qty"), BigDecimal.ZERO)) {
                    //工单的t_qty大于0
                    txt = messageHelper.getAsFormat("bs.msg.2904", new Object[]{dsMoRow.getString("mo_code"), dsMoRow.getNumeric("t_qty")});
                    if (!txt.isEmpty()) {
                        ngNum++;
                        aFlg = "y";
                        errMsg.append(txt);
                        errMsg.append("\n");
                    }
                    if ("n".equals(aFlg)) {

                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                } else {
                    String dsLbSql = "select 1 \n" +
                            "from mes_mo_lb \n" +
                            "where org_code = :org_code \n" +
                            "and mo_code = :mo_code";
                    DataRow dsLpParam = DataRowImpl.create();
                    dsLpParam.setString("org_code", dsMoRow.getString("org_code"));
                    dsLpParam.setString("mo_code", dsMoRow.getString("mo_code"));
                    // Orders with rows in mes_mo_lb are rejected with bs.msg.3029.
                    if (masterDaoHelper.hasData(dsLbSql, dsLpParam)) {
                        //工单在mes_mo_lb中已有数据
                        txt = messageHelper.getAsFormat("bs.msg.3029", new Object[]{dsMoRow.getString("mo_code")});
                        if (!txt.isEmpty()) {
                            ngNum++;
                            aFlg = "y";
                            errMsg.append(txt);
                            errMsg.append("\n");
                        }
                        if ("n".equals(aFlg)) {
                            DataRowImpl delRow = new DataRowImpl();
                            delRow.setString("org_code", dsMoRow.getString("org_code"));
                            delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                            delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                            delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                            dsDel.add(delRow);
                        }
                    } else if (3 != dsMoRow.getInt("phase_type")) {
                        //工单的阶段类型不为3
                        txt = messageHelper.getAsFormat("bs.msg.3058", new Object[]{dsMoRow.getString("mo_code"), aWplanCodeOrg});
                        if (!txt.isEmpty()) {
                            ngNum++;
                            aFlg = "y";
                            errMsg.append(txt);
                            errMsg.append("\n");
                        }
                        if ("n".equals(aFlg)) {
                            DataRowImpl delRow = new DataRowImpl();
                            delRow.setString("org_code", dsMoRow.getString("org_code"));
                            delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                            delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                            delRow.setString("is_complex_mo", dsMoRow.getString("is_complex_mo"));
                            dsDel.add(delRow);
                        }
                    } else if (txt.isEmpty() && "n".equals(aFlg)) {
                        // An order that passed every check is queued only while no earlier order
                        // of the same input row was rejected.
                        DataRowImpl delRow = new DataRowImpl();
                        delRow.setString("org_code", dsMoRow.getString("org_code"));
                        delRow.setString("wplan_code", dsMoRow.getString("wplan_code"));
                        delRow.setString("mo_code", dsMoRow.getString("mo_code"));
                        delRow.setString("is_complex_mo",dsMoRow.getString("is_complex_mo"));
                        dsDel.add(delRow);
                    }
                }

            }
            // Every plan met through this input row is remembered in tmpWplan.
            if (!awplanCode.isEmpty()) {
                List<String> wplanCodeList = dsMo.stream().map(o -> o.getString("wplan_code")).distinct().collect(Collectors.toList());
                wplanCodeList.forEach(wplanCode -> {
                    DataRowImpl tempWplanParam = new DataRowImpl();
                    tempWplanParam.setString("org_code", dsDelOrgCode);
                    tempWplanParam.setString("wplan_code", wplanCode);
                    tmpWplan.add(tempWplanParam);
                });
            }
            //生产计划下有工单不允许删除时，该计划查出的工单都不删除
            if ("y".equals(aFlg) && dsDelMoRow.existsAndNotEmpty("wplan_code")) {
                // When a plan row had any rejected order, every order found for it is taken back
                // out of the delete list, including orders queued before the rejection, so the
                // orders of a plan row are deleted all or none.
                List<String> moList = new ArrayList<>(16);
                dsMo.forEach(mo -> moList.add(dsDelMoRow.getString("org_code") + mo.getString("mo_code")));
                if (!moList.isEmpty()) {
                    List<DataRowImpl> dsDelList = dsDel.stream().filter(o -> !moList.contains(o.getString("org_code") + o.getString("mo_code"))).collect(Collectors.toList());
                    dsDel.clear();
                    dsDel.addRows(dsDelList);
                }
            }
            // moArr collects plain plan codes here; the deletion loop adds org|plan keys to it.
            if (!awplanCode.isEmpty() && !moArr.contains(awplanCode)) {
                moArr.add(awplanCode);
            }
        }
        for (int i = 0; i < dsDel.size(); i++) {
            DataRow dsDelRow = dsDel.get(i);
            aFlg = "n";
            // delMosData removes the order and its schedule, analysis, progress, RMA, material,
            // option, backup and store rows.
            delMosData(dsDelRow);

            int oldWplanStat;
            oldWplanStat = 0;
            // For a complex order, each child order found by complex_mo_code that has a plan loses
            // its bs_mo, material and option rows. Its plan goes back to wplan_stat 0 when that
            // plan has no vm_wplan_code.
            if ("y".equals(dsDelRow.getString("is_complex_mo"))) {
                DataRow cmpMoParam = DataRowImpl.create();
                cmpMoParam.setString("org_code", dsDelRow.getString("org_code"));
                cmpMoParam.setString("mo_code", dsDelRow.getString("mo_code"));
                String cmpMoSql = "select org_code,mo_code,wplan_code from bs_mo where org_code=:org_code and complex_mo_code=:mo_code and wplan_code is not null";
                DataTable dsCmpMo = masterDaoHelper.select(cmpMoSql, cmpMoParam);
                if (dsCmpMo.isNotEmpty()) {
                    for (int j = 0; j < dsCmpMo.size(); j++) {
                        DataRow dsCmpMoRow = dsCmpMo.get(j);
                        delMoAndMnData(dsCmpMoRow);
                        DataRow wplanParams = DataRowImpl.create();
                        wplanParams.setString("model_code", "bs_wplan");
                        wplanParams.setLong("check_type", 1L);
                        wplanParams.setString("org_code", dsCmpMoRow.getString("org_code"));
                        wplanParams.setString("wplan_code", dsCmpMoRow.getString("wplan_code"));
                        DataRow wplanRow = checkHelper.checkData(wplanParams);
                        if (wplanRow.notExistsOrIsEmpty("vm_wplan_code")) {
                            DataRow updateWplanParam = DataRowImpl.create();
                            updateWplanParam.setInt("wplan_stat", 0);
                            updateWplanParam.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
                            updateWplanParam.setObject("old_org_code", dsCmpMoRow.getString("org_code"));
                            updateWplanParam.setObject("old_wplan_code", dsCmpMoRow.getString("wplan_code"));
                            masterDaoHelper.updateTable("bs_wplan", updateWplanParam);
                        }
                    }
                }
            }
            if (dsDelRow.existsAndNotEmpty("wplan_code")) {

                String txtOrg = dsDelRow.getString("org_code");
                String txtWplan = dsDelRow.getString("wplan_code");
                StringBuilder keyBuilder = new StringBuilder();
                String txt = keyBuilder.append(txtOrg).append("|").append(txtWplan).toString();
                // Each plan is reset and logged once, because the org|plan key is checked and
                // added before the update. The plain codes put into moArr earlier never match this
                // key form.
                if (!moArr.contains(txt)) {
                    aFlg = "y";
                    moArr.add(txt);
                    DataRow wplanParams = DataRowImpl.create();
                    wplanParams.setString("model_code", "bs_wplan");
                    wplanParams.setLong("check_type", 1L);
                    wplanParams.setString("org_code", dsDelRow.getString("org_code"));
                    wplanParams.setString("wplan_code", dsDelRow.getString("wplan_code"));
                    DataRow wplanRow = checkHelper.checkData(wplanParams);

                    DataRow updateWplanParam = DataRowImpl.create();
                    updateWplanParam.setInt("wplan_stat", 0);
                    updateWplanParam.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
                    updateWplanParam.setObject("old_org_code", dsDelRow.getString("org_code"));
                    updateWplanParam.setObject("old_wplan_code", dsDelRow.getString("wplan_code"));
                    masterDaoHelper.updateTable("bs_wplan", updateWplanParam);
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", dsDelRow.getString("org_code"));
                    bsLogDto.getBody().setString("evt_code", "EVT_BS00012");
                    bsLogDto.getBody().setString("doc_code", dsDelRow.getString("wplan_code"));
                    bsLogDto.getBody().setInt("doc_src_type", 3);
                    DataRow otherRow = bsLogDto.add("bs_wplan");
                    otherRow.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
                    otherRow.setObject("wplan_stat", 0);
                    bsService.insertBsDocLog(bsLogDto);

                }
            }
            // One EVT_BS00012 log is written per deleted order, with the plan code as remark when
            // there is one.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", dsDelRow.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00012");
            bsLogDto.getBody().setString("doc_code", dsDelRow.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            if (dsDelRow.existsAndNotEmpty("wplan_code")) {
                bsLogDto.getBody().setString("remark", dsDelRow.getString("wplan_code"));
            }
            bsService.insertBsDocLog(bsLogDto);
            okNum++;
        }
        String message = "";
        // ngNum grows once per rejected order and once per input row that matched nothing, while
        // total_count is the number of input rows; the success figure is their difference.
        if (ngNum == 0) {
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
     * 获取工单分组
     *
     * @param params 参数
     * @return 工单分组
     */
    private DataRow getMoGroup(Params params) {
        // Lists the distinct mo_grp values of open orders in a phase, highest code first,
        // optionally limited to one line.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "phase_code", 3L);
        DataRow result = new DataRowImpl();

        StringBuilder querySql = new StringBuilder();
        // The CASE maps empty and null groups to '-' and drops them, so a group literally named
        // '-' is dropped as well.
        querySql.append("select bs_mo.mo_grp \n" +
                "from bs_mo \n" +
                "left join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \n" +
                "left join bs_pl on bs_mo_sched.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code \n" +
                "where bs_mo.org_code=:org_code \n" +
                "and bs_mo.phase_code=:phase_code \n" +
                "and bs_mo.mo_stat<>4 \n" +
                "and bs_mo.is_cancel='n' \n" +
                "and bs_mo.is_over='n' \n" +
                "and case when bs_mo.mo_grp='' or bs_mo.mo_grp is null then N'-' else bs_mo.mo_grp end<>'-' ");
        if (params.existsAndNotEmpty("pl_code")) {
            querySql.append(" and bs_pl.pl_code=:pl_code ");
        }
        querySql.append(" group by bs_mo.mo_grp order by bs_mo.mo_grp desc ");

        DataTable moGroupTable = masterDaoHelper.select(querySql.toString(), params);
        result.setObject("mo_group", moGroupTable);
        return result;
    }

    /**
     * 获取工单分组明细
     *
     * @param params 参数
     * @return 工单分组明细
     */
    private DataRow getMoGroupDt(Params params) {
        // phase_type 3 is added to the caller's params before the service reads the group's detail
        // rows.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mo_grp", 3L);

        DataRow result = new DataRowImpl();
        params.setInt("phase_type", 3);

        DataRow groupDtResult = bsService.getMoGrpDt(params);
        result.setObject("group_dt", groupDtResult.getObject("group_dt", DataTable.class));

        return result;
    }

    /**
     * 计算相似度
     *
     * @param params 参数
     * @return 相似度
     */
    private DataRow calculateSimilarity(Params params) {
        checkHelper.checkParams(params, "org_code", 3L);
        return getSimilarity(params);
    }

    /**
     * Lists orders that can join a group: open, not prepared (mo_mp_stat 0), mo_type 0, in the
     * given phase, ungrouped or already in the requested group, and not in bs_mo_grp_list.
     */
    private DataRow queryMoGrpList(Params para) {
        // #region 参数
        DataTable bsMoGrpList = para.getObject("bs_mo_grp_list", DataTable.class);
        DataRow dr = new DataRowImpl();
        //#endregion

        //#region sql
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(
                        " select a.org_code, \n" +
                        "b.pl_code, \n" +
                        "a.mo_code, \n" +
                        "a.mo_type, \n" +
                        "a.phase_code, \n" +
                        "f.phase_name, \n" +
                        "e.mtrl_code prod_code, \n" +
                        "a.sup_code, \n" +
                        "g.sup_name, \n" +
                        " a.p_qty, \n" +
                        "b.pbdate, \n" +
                        "b.pedate, \n" +
                        "a.pt_code, \n" +
                        "a.mo_stat, \n" +
                        "a.mo_mp_stat, \n" +
                        "a.is_bonded, \n" +
                        "a.fl_rule, \n" +
                        "a.mtrl_mp_stat, \n" +
                        "e.mtrl_name prod_name, \n" +
                        "e.mtrl_desc prod_desc, \n" +
                        "a.remark, \n" +
                        "a.mo_grp\n" +
                        "from bs_mo a \n" +
                        "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                        "  left join bs_mtrl e on a.org_code=e.org_code and a.prod_code=e.mtrl_code \n" +
                        "  inner join bs_phase f on a.org_code=f.org_code and a.phase_code=f.phase_code and f.phase_type='3'\n" +
                        "left join bs_sup g on a.sup_code = g.sup_code \n" +
                        "where 1=1\n" +
                        "  and a.org_code=:org_code \n" +
                        "  and a.mo_stat not in (4) \n" +
                        "   and a.mo_mp_stat = 0\n" +
                        "  and a.is_cancel='n' \n" +
                        "  and a.is_over='n' \n" +
                        "  and case when a.mo_grp='' or a.mo_grp is null or a.mo_grp=:mo_grp then N'-' else a.mo_grp end = '-' \n"
        );
        sqlBuilder.append(" and a.mo_type=0\n" +
                "  and a.phase_code=:phase_code\n" +
                "  and a.mo_code not in (:mo_code_list) ");
        if (para.existsAndNotEmpty("pl_code")) {
            sqlBuilder.append(" and b.pl_code=:pl_code ");
        }
        sqlBuilder.append(" order by a.phase_code,b.pl_code,b.pbdate ");
        //#endregion


        //#region 计算
        DataTable moGrpDt = new DataTable();
        // Exclusion codes are sent in chunks of 500 through BsUtils.splitList; the query runs once
        // per chunk and the results are concatenated. An empty list binds a single space, so the
        // not in clause still has a value.
        List<String> moCodeList = bsMoGrpList.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
        if (moCodeList.isEmpty()) {
            para.setString("mo_code_list", " ");
            moGrpDt = masterDaoHelper.select(sqlBuilder.toString(), para);
        } else {
            List<List<String>> moCodeListForLoop = BsUtils.splitList(moCodeList, 500);
            for (List<String> moCodeListGroup : moCodeListForLoop) {
                para.setObject("mo_code_list", moCodeListGroup);
                DataTable moGrpDtGroup = masterDaoHelper.select(sqlBuilder.toString(), para);
                moGrpDt.addRows(moGrpDtGroup.getRows());
            }
        }

        // Each row gets a fresh global_id for the screen grid.
        for (int i = 0; i < moGrpDt.size(); i++) {
            DataRow groupRow = moGrpDt.get(i);
            groupRow.setString("global_id", uuidHelper.next());
        }

        dr.setObject("mo_grp_dt", moGrpDt);
        //#endregion
        return dr;
    }

    /**
     * Checks the orders in dsMos against the target group and appends each one that passes to
     * dsGrps, which is returned together with the error text.
     */
    private DataRow addToMoGrps(Params para) {
        /**
         * 1.参数准备
         */
        //MO_GRP
        checkMoGrp(para.getString("mo_grp"), para.getString("org_code"));

        //dsGrps
        DataTable dsGrps = para.getObject("dsGrps", DataTable.class);

        //dsMos
        DataTable dsMos = para.getObject("dsMos", DataTable.class);

        //结果消息定义
        StringBuilder errMsg = new StringBuilder();

        //错误标识 n：成功  y：失败
        String errFlag = "n";

        DataRow result = new DataRowImpl();

        //错误上限
        int ngNum = 0;

        /**
         * 分组超过指定个数警告
         */
        int prmValue = bsPhasePrmService.getInt(para.getString("org_code"), para.getString("phase_code"), "mespp0003", true);
        // The combined count of grouped and new orders may not exceed mespp0003. Example: a limit
        // of 10 with 7 grouped and 4 new orders is refused before any order is checked.
        if (dsGrps.size() + dsMos.size() > prmValue) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0555", prmValue));
        }

         /**
         * 2.逻辑判断
         */
        for (int i = 0; i < dsMos.size(); i++) {
            //dsMos 当前行
            DataRow dsMosRow = dsMos.get(i);

            String moCode = dsMosRow.getString("mo_code");
            String orgCode = dsMosRow.getString("org_code");

            DataRow param = DataRowImpl.create();
            param.setString("org_code", orgCode);
            param.setString("mo_code", moCode);
            String qureSql = "select bs_mo.mo_code, \n" +
                    "bs_mo_sched.pl_code, \n" +
                    "bs_mo.mo_stat, \n" +
                    "bs_mo.mo_mp_stat, \n" +
                    "bs_mo.mtrl_mp_stat, \n" +
                    "bs_mo.mo_grp, \n" +
                    "bs_mo.mo_grp_type, \n" +
                    "bs_mo.is_cancel, \n" +
                    "bs_mo.phase_code, \n" +
                    "bs_mo.org_code, \n" +
                    "bs_mo.is_bonded, \n" +
                    "bs_mo.fl_rule \n" +
                    "from bs_mo \n" +
                    "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
                    "where bs_mo.org_code=:org_code \n" +
                    "and bs_mo.mo_code=:mo_code";
            DataRow dsMo = masterDaoHelper.selectOne(qureSql, param);

            // errFlag is reset for each order; the first failing rule sets it, and the order is
            // then not added.
            errFlag = "n";

            if (!dsMo.isEmpty()) {
                //判断工厂不相同
                if (!para.getString("org_code").equals(dsMo.getString("org_code"))) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "org_code"});
                    // ngNum++ <= 3 compares before incrementing, so messages are kept for the
                    // first four failures only; later failures still stop their orders.
                    if (ngNum++ <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    errFlag = "y";
                } //判断结案状态
                else if (4 == dsMo.getInt("mo_stat")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mo_stat"});
                    if (ngNum++ <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    errFlag = "y";
                } //判断物料拆单状态
                else if (0 != dsMo.getInt("mtrl_mp_stat")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mtrl_mp_stat"});
                    if (ngNum++ <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    errFlag = "y";
                } //判断分组不一致
                else if (dsMo.existsAndNotEmpty("mo_grp") && !para.getString("mo_grp").equals(dsMo.getString("mo_grp"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0556", dsMo.getString("mo_code"));
                    if (ngNum++ <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                    errFlag = "y";
                }
                else if (dsGrps.isNotEmpty()) {
                    //判断制程不一致
                    DataRow dsGrp = dsGrps.get(0);

                    // Phase, is_bonded and fl_rule are compared with the first row of dsGrps. When
                    // dsGrps starts empty, these comparisons are skipped for the first order that
                    // passes, which then becomes the reference for the orders after it.
                    if (!dsGrp.getString("phase_code").equals(dsMo.getString("phase_code"))) {
                        String message = messageHelper.getAsFormat("bs.msg.0557", dsMo.getString("mo_code"), dsMo.getString("phase_code"));
                        if (ngNum++ <= 3) {
                            if(errMsg.length() > 0) {
                                errMsg.append("\n");
                            }
                            errMsg.append(message);
                        }
                        errFlag = "y";
                    }
                    //判断是否保税不一致
                    else if (!dsGrp.getString("is_bonded").equals(dsMo.getString("is_bonded"))) {
                        String message = messageHelper.getAsFormat("bs.msg.0558", dsMo.getString("mo_code"));
                        if (ngNum++ <= 3) {
                            if(errMsg.length() > 0) {
                                errMsg.append("\n");
                            }
                            errMsg.append(message);
                        }
                        errFlag = "y";
                    }
                    //判断流程规则不一致
                    else if (dsGrp.getInt("fl_rule") != dsMo.getInt("fl_rule")) {
                        String message = messageHelper.getAsFormat("bs.msg.0559", dsMo.getString("mo_code"));
                        if (ngNum++ <= 3) {
                            if(errMsg.length() > 0) {
                                errMsg.append("\n");
                            }
                            errMsg.append(message);
                        }
                        errFlag = "y";
                    }
                    //判断制程参数mespp0017
                    else {
                        // With mespp0017 1, every grouped row and the order must share one
                        // non-empty pl_code.
                        int mespp0017= bsPhasePrmService.getInt(orgCode,para.getString("phase_code"),"mespp0017", true);
                        boolean jude = (1== mespp0017);
                        if(jude) {
                            //判断线别不一致
                            boolean plCodeCompareJude = dsGrps.isEmpty()
                                    || dsMo.notExistsOrIsEmpty("pl_code")
                                    || dsGrps.stream().anyMatch(o -> o.notExistsOrIsEmpty("pl_code"))
                                    || dsGrps.stream().anyMatch(o -> !o.getString("pl_code").equals(dsMo.getString("pl_code")));
                            if (plCodeCompareJude) {
                                String message = messageHelper.getAsFormat("bs.msg.0696", dsMo.getString("mo_code"), dsMo.getString("pl_code"));
                                if (ngNum++ <= 3) {
                                    if (errMsg.length() > 0) {
                                        errMsg.append("\n");
                                    }
                                    errMsg.append(message);
                                }
                                errFlag = "y";
                            }
                        }
                    }

                }
            }
            else {
                String message = checkHelper.getColumnUndefinedMsg(param, new String[]{"mo_code"});
                if (ngNum++ <= 3) {
                    if(errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(message);
                }
                errFlag = "y";
            }
            if (!errFlag.equals("y")) {
                // Orders that pass are added to the same dsGrps table that is returned in the
                // result.
                dsGrps.getRows().add((DataRowImpl)dsMosRow);
            }
        }
        /**
         * 3.返回检查结果
         */
        result.setObject("result_message", errMsg);
        result.setObject("dsGrps", dsGrps);
        return result;
    }

    /**
     * Removes orders from the dsGrps table in para when they are still removable; rejected orders
     * stay, and their messages are returned as errmsg.
     */
    private DataRow remFromMoGrps(Params para) {
        /**
         * 1.参数准备
         */
        //MO_GRP
        checkMoGrp(para.getString("mo_grp"), para.getString("org_code"));

        //dsGrps
        DataTable dsGrps = para.getObject("dsGrps", DataTable.class);

        //结果消息定义
        StringBuilder errMsg = new StringBuilder();
        //错误标识 n：成功  y：失败
        String errFlag = "n";
        DataRow result = new DataRowImpl();
        /**
         * 2.逻辑判断
         */
        for (int i = dsGrps.size(); i > 0 ; i--) {
            //dsGrps 当前行
            DataRow dsGrpRow = dsGrps.get(i-1);

            // The loop walks from the end, so rows can be removed by index without shifting rows
            // not yet visited.
            String moCode = dsGrpRow.getString("mo_code");
            String orgCode = dsGrpRow.getString("org_code");

            DataRow param = DataRowImpl.create();
            param.setString("org_code", orgCode);
            param.setString("mo_code", moCode);
            String qureSql = "select org_code, mo_code, mo_stat, \n" +
                    "mtrl_mp_stat, \n" +
                    "mo_grp, \n" +
                    "is_cancel, \n" +
                    "phase_code, \n" +
                    "is_bonded, \n" +
                    "fl_rule \n" +
                    "from bs_mo \n" +
                    "where org_code=:org_code and mo_code=:mo_code";
            DataRow dsMo = masterDaoHelper.selectOne(qureSql, param);

            errFlag = "n";

            if (!dsMo.isEmpty()) {
                //判断结案状态
                if (4 == dsMo.getInt("mo_stat")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mo_stat"});
                    errMsg.append(message).append("\n");
                    errFlag = "y";
                }
                //判断物料拆单状态
                if (0 != dsMo.getInt("mtrl_mp_stat")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mtrl_mp_stat"});
                    errMsg.append(message).append("\n");
                    errFlag = "y";
                }
                //判断分组不一致
                if (dsMo.existsAndNotEmpty("mo_grp") && !para.getString("mo_grp").equals(dsMo.getString("mo_grp"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0556", dsMo.getString("mo_code"));
                    errMsg.append(message).append("\n");
                    errFlag = "y";
                }
                if(errFlag.equals("n")) {
                    dsGrps.getRows().remove(i-1);
                }
            }
            else {
                String message = checkHelper.getColumnUndefinedMsg(param, new String[]{"mo_code"});
                errMsg.append(message).append("\n");
                errFlag = "y";
            }
        }
        /**
         * 3.返回检查结果
         */
        result.setObject("errmsg", errMsg);
        return result;
    }

    /**
     * Saves group membership through the service for phase_type 3 orders. The value add_group asks
     * for a new group code from the BS_MO_GRP rule; otherwise mo_grp_code is sent empty.
     */
    @ResponseBody
    @RequestMapping(value = "/saveMoGrp", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow saveMoGrp(@RequestBody final Params params) {
        params.setInt("phase_type", 3);
        String moGrp = params.getString("mo_grp");
        String moGrpCode = "";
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
     * Returns the bs_mn_lpn rows of one order after requiring org_code and mo_code.
     */
    private DataRow getMnLpnData(Params para) {
        checkHelper.checkParams(para, "org_code", 3L);
        checkHelper.checkParams(para, "mo_code", 3L);

        DataRow result = new DataRowImpl();

        String qureSql = "select mn_inc, org_code, mn_code from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
        DataTable mnLpnData = masterDaoHelper.select(qureSql, para);
        result.setObject("bs_mn_lpn", mnLpnData);
        return result;
    }

    private DataRow judgeMtrlMgType(Params para) {
        return bsService.judgeMtrlMgType(para);
    }

    /**
     * Builds material lines from the BOM of the first bs_mo row (check_type 8) and runs the form
     * validations with import flag n. importVerification05 throws on the first repeated material
     * and main-code pair instead of marking the row.
     */
    private DataRow creatData(Params para) {
        DataTable rows = para.getObject("bs_mo",DataTable.class);
        DataRow row = rows.get(0);
        DataRow result = createData(row);
        DataTable mnMtrlTable = result.getObject("bs_mn_mtrl" , DataTable.class);
        mnMtrlTable.forEach(o ->{
            o.setString("phase_code",row.getString("phase_code"));
            o.setString("prod_code",row.getString("prod_code"));
        });
        //生产物料与产出物料验证
        importVerification02(mnMtrlTable,"n");
        //表单物料验证
        importVerification03(mnMtrlTable,"n");
        //物料供应商验证
        importVerification06(mnMtrlTable,"n");
        //物消耗时验证
        importVerification04(mnMtrlTable,"n");
        importVerification05(mnMtrlTable);
        //计算用量
        importVerification07(mnMtrlTable,"n");

        return result;
    }

    /**
     * Spreads the completed quantity of a complex order over its child orders. Children are
     * grouped by product, and a group's share is its p_qty total times at_qty over the parent
     * p_qty. Example: a parent with p_qty 200 and 100 completed gives a product group whose p_qty
     * total is 100 a share of 50.
     */
    private void overMoIfIsComplexMo(DataRow params) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal atQty = params.getNumeric("at_qty");

        //#region 获取复合工单数据
        String dsCmpMoSql = "select mo_code, \n" +
                "erp_mo, \n" +
                "prod_code, \n" +
                "p_qty \n" +
                "from bs_mo \n" +
                "where org_code=:org_code \n" +
                "and complex_mo_code=:mo_code ";
        DataRow dsCmpMoParam = DataRowImpl.create();
        dsCmpMoParam.setString("org_code", orgCode);
        dsCmpMoParam.setString("mo_code", moCode);
        // A complex order without child orders cannot be completed; the check below raises
        // bs.msg.3010.
        DataTable dsCmpMo = masterDaoHelper.select(dsCmpMoSql, dsCmpMoParam);
        //#endregion
        if (dsCmpMo.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3010", moCode));
        }
        while (dsCmpMo.isNotEmpty()) {

            //#region aprod_code
            String aprodCode = dsCmpMo.get(0).getString("prod_code");
            //#endregion

            //#region ds_sub_cmp_mo
            DataTable dsSubCmpMo = new DataTable();
            List<DataRowImpl> subList = dsCmpMo.stream().filter(o -> aprodCode.equals(o.getString("prod_code"))).collect(Collectors.toList());
            dsSubCmpMo.addRows(subList);
            //#endregion

            //#region aP_qtys
            BigDecimal apQtys = dsSubCmpMo.stream().map(o -> o.getNumeric("p_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //#endregion

            //#region aT_qtys
            BigDecimal atQtys = NumberUtils.divide(NumberUtils.multiply(apQtys, atQty), pQty);
            BigDecimal atQtysTotal = atQtys;
            //#endregion

            //#region 插入队列业务
            for (int i=0; i<dsSubCmpMo.size();i++) {
                DataRow dsSubCmpRow = dsSubCmpMo.get(i);
                //#region anewtQty
                BigDecimal anewtQty = BigDecimal.ZERO;
                if (i == dsSubCmpMo.size() - 1) {
                    anewtQty = atQtys;
                } else {
                    // For every row but the last, the share is taken from the original group
                    // total. With p_qty values 20, 30 and 50 (apQtys 100) and atQtys 50, the first
                    // row gets 0.2*50=10 and the second 0.3*50=15; the last row then receives the
                    // remaining 25.
                    anewtQty = NumberUtils.multiply(NumberUtils.divide(dsSubCmpRow.getNumeric("p_qty"),apQtys), atQtysTotal);
                    // Truncation applies when the parent p_qty and the completed quantity are
                    // whole numbers; the last row then absorbs what truncation left.
                    boolean judgeIsInt = isIntValue(pQty) && isIntValue(atQty);
                    if(judgeIsInt){
                        anewtQty = anewtQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    }
                    atQtys = NumberUtils.subtract(atQtys, anewtQty);
                }
                //#endregion
                if (NumberUtils.greater(anewtQty, BigDecimal.ZERO)) {
                    // Rows whose share is zero or negative get no queue entry.
                    DataRow bsQueueParam = DataRowImpl.create();
                    bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    bsQueueParam.setString("org_code", params.getString("org_code"));
                    //#region aTrx_code
                    DataRow codeParams = DataRowImpl.create();
                    codeParams.setString("org_code", params.getString("org_code"));
                    codeParams.setString("dn_rule_code", "BS_TRX_CODE");
                    String aTrxCode = bsService.createCode(codeParams);
                    //#endregion
                    bsQueueParam.setString("trx_code", aTrxCode);
                    bsQueueParam.setInt("trx_seq", 1);
                    bsQueueParam.setDate("trx_date", masterDaoHelper.getServerDateTime());
                    bsQueueParam.setString("trx_by", requestHelper.getUser().getUserCode());
                    bsQueueParam.setString("trx_type", "MES0001");
                    bsQueueParam.setInt("o_inf_type", 1);
                    bsQueueParam.setNumeric("quantity", anewtQty);
                    bsQueueParam.setInt("opt_src_type", 49);
                    bsQueueParam.setString("erp_mo", dsSubCmpRow.getString("erp_mo"));
                    bsQueueParam.setString("mo_code", dsSubCmpRow.getString("mo_code"));
                    bsQueueParam.setString("mtrl_code", dsSubCmpRow.getString("prod_code"));
                    // Queue entries of child orders also carry the parent code in complex_mo_code.
                    bsQueueParam.setString("complex_mo_code", moCode);
                    bsQueueParam.setNumeric("post_num", BigDecimal.ZERO);
                    bsQueueParam.setString("trx_post", "n");
                    bsQueueParam.setString("is_del", "n");
                    masterDaoHelper.insertTable("bs_queue", bsQueueParam);

                }
            }
            //#endregion

            //#region ds_cmp_mo
            List<DataRowImpl> needSaveList =dsCmpMo.stream().filter(o -> !aprodCode.equals(o.getString("prod_code"))).collect(Collectors.toList());
            dsCmpMo.clear();
            dsCmpMo.addRows(needSaveList);
            //#endregion

        }

    }

    /**
     * Builds material lines from the product's BOM. The version filter depends on the material's
     * is_bomver_ctrl: y matches bom_ver, and anything else matches only BOMs without a version. No
     * BOM, or a BOM header without material rows, raises bs.msg.0707 or bs.msg.0708; the service
     * turns the BOM rows into bs_mn_mtrl lines.
     */
    private DataRow createData(DataRow row) {
        DataTable dsBomDt = new DataTable();

        DataTable dsNptDt = new DataTable();            //表单数据
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(row, "org_code", 5L);
        checkHelper.checkParams(row, "prod_code", 5L);
        StringBuilder querSql = new StringBuilder();
        // nn_qty and tn_qty start at 0 in the query and are filled in by the service.
        querSql.append("select a.is_valid, \n" +
                "b.*, \n" +
                "cast (0 as numeric(20,6)) nn_qty, \n" +
                "cast (0 as numeric(20,6)) tn_qty \n" +
                "from bs_bom a \n" +
                "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
                "where a.org_code=:org_code \n" +
                "and a.prod_code=:prod_code ");
        //#region 参数处理
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String bomVer = row.getString("bom_ver");
        String prodCode = row.getString("prod_code");
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);
        DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);

        if("y".equals(mtrlDt.getString("is_bomver_ctrl"))){
            querSql.append(" and a.bom_ver=:bom_ver ");
        }else{
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }
        dsBomDt = masterDaoHelper.select(querSql.toString(), row);
        //#endregion
        List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id")).collect(Collectors.toList());
        // The left join yields a row with a null bom_id for a header without material lines, and
        // that counts as missing.
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            if("y".equals(mtrlDt.getString("is_bomver_ctrl"))){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
            }else{
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
            }
        }
        DataRow dealBomDtParam = DataRowImpl.create();
        dealBomDtParam.setObject("row", row);
        dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
        dealBomDtParam.setObject("mtrl_dt", mtrlDt);


        //将表单数据放到一个DataTable中返回
        result.setObject("bs_mn_mtrl",bsService.createDataForDsBomDt(dealBomDtParam));
        return result;
    }

	/**
	 * 车间库存信息查询
	 */
	@ResponseBody
	@RequestMapping(value = "/querBsPtStore", method = RequestMethod.POST)
	public DataRow querBsPtStore(@RequestBody Params params){
		// Also reached through moInterface with check_type 9.
		return bsService.querBsPtStore(params);
	}

	/**
	 * Removes an order and all of its dependent rows. bs_mo and bs_mo_sched go through deleteTable
	 * with old_ keys, bs_mo_analy only when a row exists, and the rest through plain deletes by
	 * organisation and order code.
	 */
	private void delMosData(DataRow dsDelRow) {
		//删除相关
		DataRow delparam = DataRowImpl.create();
		delparam.setString("org_code",dsDelRow.getString("org_code"));
		delparam.setString("mo_code",dsDelRow.getString("mo_code"));
		DataRow deleteAboutMoParam = DataRowImpl.create();
		deleteAboutMoParam.setObject("old_org_code", dsDelRow.getObject("org_code"));
		deleteAboutMoParam.setObject("old_mo_code", dsDelRow.getObject("mo_code"));

		masterDaoHelper.deleteTable("bs_mo", deleteAboutMoParam);

		masterDaoHelper.deleteTable("bs_mo_sched", deleteAboutMoParam);

		existsAndDelete("bs_mo_analy", deleteAboutMoParam);

		String delMoProgSql = " delete from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoProgSql, delparam);

		String delMoRmaSql = " delete from bs_mo_rma where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoRmaSql, delparam);

		String delMnMtrlSql = " delete from bs_mn_mtrl where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlSql, delparam);

		String delMoOptsSql = " delete from bs_mn_opts where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMoOptsSql, delparam);

		String delMnMtrlBakSql = " delete from bs_mn_mtrl_bak where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlBakSql, delparam);

		String delMnOptsBakSql = " delete from bs_mn_opts_bak where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnOptsBakSql, delparam);

		String delMnStoreSql = " delete from bs_mn_store where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnStoreSql, delparam);
	}

	/**
	 * Lighter delete for the children of a complex order: only their bs_mo, bs_mn_mtrl and
	 * bs_mn_opts rows are removed.
	 */
	private void delMoAndMnData(DataRow dsCmpMoRow) {
		//删除相关
		DataRow delparam = DataRowImpl.create();
		delparam.setString("org_code",dsCmpMoRow.getString("org_code"));
		delparam.setString("mo_code",dsCmpMoRow.getString("mo_code"));

		String delMoSql = " delete from bs_mo where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSql, delparam);

		String delMnMtrlSql = " delete from bs_mn_mtrl where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlSql, delparam);

		String delMoOptsSql = " delete from bs_mn_opts where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMoOptsSql, delparam);
	}

	/**
	 * Scores how alike the material lists of the given orders are: the materials with positive
	 * quantity in every order, as a percentage of the distinct materials across them, rounded to
	 * two places. Example: two orders with materials A, B, C, D and A, B give 2*100/4 = 50.
	 */
	private DataRow getSimilarity(Params params){
		DataTable dsMoGrpDt = params.getObject("ds_mo_grp_dt",DataTable.class);
		List<String> moCodeList = new ArrayList<>();
		int count = 0;
		// With no orders, the list holds a quoted empty string and count stays 0.
		if(dsMoGrpDt.isEmpty()){
			moCodeList.add("''");
		}else{
			moCodeList = dsMoGrpDt.stream().map(o->o.getString("mo_code")).collect(Collectors.toList());
			count = moCodeList.size();
		}
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("with tmp_mtrl as \n" +
				"(select a.mo_code, b.mtrl_code \n" +
				"from bs_mo a \n" +
				"inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n" +
				"left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='bsp0001' \n" +
				"where 1=1 \n" +
				"and a.org_code=:org_code \n" +
				"and a.mo_code in (:mo_code_list) ");
		// The quantity tested is tn_qty when the phase parameter bsp0001 is 0 or missing, and
		// tn_qty_s otherwise.
		sqlBuilder.append(" and case when c.phase_prm_value='0' or c.phase_prm_code is null or c.phase_prm_code='' then b.tn_qty " +
				"else b.tn_qty_s end >0 \n" +
				"group by a.mo_code,b.mtrl_code), \n" +
				"tmp_same as \n" +
				"( select mtrl_code \n" +
				"from tmp_mtrl \n" +
				"group by mtrl_code \n" +
				"having count(1)=:count ), \n" +
				"tmp_all as ( select mtrl_code from tmp_mtrl group by mtrl_code ) \n" +
				"select round(case when a.all_cn is null or a.all_cn = 0 or b.same_cn is null then 0 else b.same_cn*100/a.all_cn end,2) save_raet \n" +
				"from " +
				"(select count(1) all_cn from tmp_all) a \n" +
				"left join (select count(1) same_cn from tmp_same) b on 1=1 ");

		DataRow queryParam = DataRowImpl.create();
		queryParam.setString("org_code",params.getString("org_code"));
		queryParam.setObject("mo_code_list",moCodeList);
		queryParam.setInt("count",count);

		DataRow groupDt = masterDaoHelper.selectOne(sqlBuilder.toString(), queryParam);
		return groupDt;
	}

	/**
	 * Checks and returns the bs_mtrl row with check_type 1; any exception from the check reaches
	 * the caller, and afterImport catches it as a row error.
	 */
	private DataRow getMtrlByMtrlCode(DataRow params){
		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("model_code", "bs_mtrl");
		mtrlParams.setLong("check_type", 1L);
		mtrlParams.setString("org_code", params.getString("org_code"));
		mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
		DataRow result = checkHelper.checkData(mtrlParams);
		return result;
	}

	/**
	 * An existing group may be changed only while none of its orders is at mo_stat 4 or has
	 * mo_mp_stat 1 or 2. An unknown group name raises the undefined-value message, and add_group
	 * skips the check.
	 */
	private void checkMoGrp(String moGrp, String orgCode) {
		if(!"add_group".equals(moGrp)){
			DataRow param = DataRowImpl.create();
			param.setString("mo_grp", moGrp);
			param.setString("org_code", orgCode);

			String sql = "select distinct mo_stat,mo_mp_stat from bs_mo where mo_grp=:mo_grp and org_code=:org_code";
			DataTable dsGrp = masterDaoHelper.select(sql, param);
			if(dsGrp.isEmpty()){
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(param, new String[] { "mo_grp" }));
			}else{
				for(int i=0; i<dsGrp.size(); i++){
					DataRow grpRow = dsGrp.get(i);
					boolean flag = (4 == grpRow.getInt("mo_stat") || 1 == grpRow.getInt("mo_mp_stat") || 2 == grpRow.getInt("mo_mp_stat"));
					if(flag){
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0554", new Object[]{moGrp}));
					}
				}
			}
		}
	}

	/**
	 * Enforces the product's BOM-version rule on master rows. With is_bomver_ctrl y, a bom_ver is
	 * required and must exist for the product in vi_bs_mtrl_bomver; with n, a bom_ver is refused.
	 * Updates are checked only when the row carries bom_ver, using old values for organisation and
	 * product.
	 */
	private void checkBomVer(UpdateRowEventObject event) {

		if (event.getModel() == this) {
			DataRow currentRow = event.getCurrentRow();
			DataRow params = DataRowImpl.create();
			if ("insert".equals(event.getUpdateType())) {
				params.setLong("check_type", 9L);
				params.setString("model_code", "vi_bs_prod");
				params.setString("org_code", currentRow.getString("org_code"));
				params.setString("prod_code", currentRow.getString("prod_code"));
				DataRow prodRow = checkHelper.checkData(params);
				if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
					if (currentRow.isNull("bom_ver")) {
						throw new BusinessException(
								messageHelper.getAsFormat("bs.msg.0140", new Object[] {currentRow.getString("prod_code") }));
					} else {
						params.clear();
						params.setLong("check_type", 9L);
						params.setString("model_code", "vi_bs_mtrl_bomver");
						params.setString("org_code", currentRow.getString("org_code"));
						params.setString("prod_code", currentRow.getString("prod_code"));
						params.setString("bom_ver", currentRow.getString("bom_ver"));
						checkHelper.checkData(params);
					}
				} else if ("n".equals(prodRow.getString("is_bomver_ctrl"))) {
					if (currentRow.isNotNull("bom_ver")) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", new Object[] {currentRow.getString("prod_code") }));
					}
				}
			} else if ("update".equals(event.getUpdateType())) {
				if (currentRow.exists("bom_ver")) {
					params.setLong("check_type", 9L);
					params.setString("model_code", "vi_bs_prod");
					params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
					params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
					DataRow prodRow = checkHelper.checkData(params);
					if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
						if (currentRow.isNull("bom_ver")) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140",
									new Object[] {currentRow.getString("prod_code") }));
						} else {
							params.setLong("check_type", 9L);
							params.setString("model_code", "vi_bs_mtrl_bomver");
							params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
							params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
							params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
							checkHelper.checkData(params);
						}
					} else if ("n".equals(prodRow.getString("is_bomver_ctrl"))) {
						if (currentRow.isNotNull("bom_ver")) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", new Object[] {currentRow.getString("prod_code") }));
						}
					}

				}

			}
		}
	}

	/**
	 * Sets aside rows already marked with _error_message_, validates the others through the
	 * service and appends the set-aside rows at the end, so they are not checked twice and end up
	 * last in the table.
	 */
	private void importVerification02(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification02(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	/**
	 * Same set-aside pattern as importVerification02, for the service's importVerification03.
	 */
	private void importVerification03(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification03(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	/**
	 * Same set-aside pattern; the service call also receives a fixed n as its third argument.
	 */
	private void importVerification04(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification04(dataTable, isImport, "n");
		dataTable.addRows(errExcelTabel.getRows());
	}

	/**
	 * Counts each mtrl_code-main_code key; the second occurrence reaches a count of 2 and throws
	 * bs.msg.0447 for that pair. Example: keys M1-M1, M2-M1, M1-M1 stop at the third row.
	 */
	private void importVerification05(DataTable dataTable){
		Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        for (int i = 0; i < dataTable.size(); i++){
            DataRow row = dataTable.get(i);
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }

        for (int i = 0; i < dataTable.size(); i++){
            DataRow mnRow = dataTable.get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            if(mtrlCodeAndMainCodeMap.containsKey(key)){
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, someCoutn+1);
            }
            if(mtrlCodeAndMainCodeMap.get(key) > 1){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0447", new Object[] {mnRow.getString("mtrl_code"), mnRow.getString("main_code")}));
            }
        }
	}

	/**
	 * Same set-aside pattern, for the service's importVerification06.
	 */
	private void importVerification06(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification06(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	/**
	 * Same set-aside pattern, for the service's importVerification07.
	 */
	private void importVerification07(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification07(dataTable,isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	/**
	 * Same set-aside pattern; the order's p_qty is passed to the service with the rows.
	 */
	private void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification11(dataTable, pQty, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	/**
	 * Same set-aside pattern; the order's is_bonded is passed to the service with the rows.
	 */
	private void importVerification12(DataTable dt, String isBonded){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dt.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dt.remove(v));
		bsService.importVerification12(dt, isBonded);
		dt.addRows(errExcelTabel.getRows());
	}

	/**
	 * Marks each row without an error whose material fails the bs_mtrl check (check_type 9) with
	 * the exception message.
	 */
	private void importVerification01(DataTable dt){
		dt.forEach(row -> {
			if(row.notExistsOrIsEmpty("_error_message_")){
				//判断物料编码是否存在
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
	 * Per-row quantity rules, applied only when dosage, nn_qty and tn_qty are all present: none
	 * may be negative, and nn_qty may not exceed tn_qty.
	 */
	private void importVerification02(DataRow row){
		if(row.existsAndNotEmpty("dosage") && row.existsAndNotEmpty("nn_qty") && row.existsAndNotEmpty("tn_qty")){
			if(NumberUtils.less(row.getNumeric("dosage"), BigDecimal.ZERO)){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0530", new Object[]{row.getString("mtrl_code")}));
			}
			if(NumberUtils.less(row.getNumeric("nn_qty"), BigDecimal.ZERO)){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0531", new Object[]{row.getString("mtrl_code")}));
			}
			if(NumberUtils.less(row.getNumeric("tn_qty"), BigDecimal.ZERO)){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0532", new Object[]{row.getString("mtrl_code")}));
			}
			if(NumberUtils.greater(row.getNumeric("nn_qty"), row.getNumeric("tn_qty"))){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0428", new Object[]{row.getString("mtrl_code")}));
			}
		}
	}

	/**
	 * A main line (is_main y) must be its own main_code and may not have a negative dosage.
	 */
	private void importVerification03(DataRow row){
		if("y".equals(row.getString("is_main"))){
			if(!row.getString("mtrl_code").equals(row.getString("main_code"))){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0429", new Object[]{row.getString("mtrl_code"), row.getString("main_code")}));
			}
			if(NumberUtils.less(row.getNumeric("dosage"), BigDecimal.ZERO)){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0430", new Object[]{row.getString("mtrl_code")}));
			}
		}
	}

	/**
	 * Loads analysis log rows for an analy_code and reference. The inner join to bs_mtrl drops
	 * rows whose material is missing, and rows are ordered by mtrlfull_stat descending.
	 */
	private DataRow bsShowAnalyDataForm(Params params) {
		DataRow result = new DataRowImpl();
		String sql = "select wms_analy_log.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name \n" +
				"from wms_analy_log \n" +
				" inner join bs_mtrl on wms_analy_log.org_code=bs_mtrl.org_code and wms_analy_log.mtrl_code=bs_mtrl.mtrl_code \n" +
				"left join vi_created_name on wms_analy_log.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on wms_analy_log.updated_by=vi_updated_name.user_code \n" +
				"where wms_analy_log.org_code = :org_code \n" +
				"  and wms_analy_log.analy_code = :analy_code \n" +
				"  and wms_analy_log.analy_ref_code = :analy_ref_code \n" +
				"  and wms_analy_log.analy_ref_type = :analy_ref_type \n" +
				"order by wms_analy_log.mtrlfull_stat desc";
		DataTable wmsAnalyLogTable = masterDaoHelper.select(sql,params);
		result.setObject("wms_analy_log", wmsAnalyLogTable);
		return result;
	}

	/**
	 * Loads the current group detail through getMoGroupDt, which also validates org_code and
	 * mo_grp, and lets the service compare it with what the caller sent.
	 */
	private DataRow checkMoGrpDtHaveChange(Params params){
		DataTable groupDt = getMoGroupDt(params).getObject("group_dt",DataTable.class);
		params.setObject("group_dt",groupDt);
		return bsService.checkMoGrpDtHaveChange(params);
	}

	/**
	 * 按 check_type 分发到对应的处理方法
	 */
	@ResponseBody
	@RequestMapping(value = "/getMoNotImsData", method = RequestMethod.POST)
	public DataRow moInterface(@RequestBody Params params) {
		// check_type must be present; the values 1 to 19 each map to one helper, and any other
		// value raises common.invalid.operator.type.
		checkHelper.checkParams(params, "check_type", 3L);
		int checkType = params.getInt("check_type");
		if (1 == checkType) {
			// Types 1 and 2 supply the screen's default plan dates from initPbDate and initPeDate.
			return initPbDate(params);
		} else if (2 == checkType) {
			return initPeDate(params);
		} else if (3 == checkType) {
			return reportSumTqty(params);
		} else if (4 == checkType) {
			return bsService.checkSkuData(params);
		} else if (5 == checkType) {
			return getMoGroup(params);
		} else if (6 == checkType) {
			return getMoGroupDt(params);
		} else if (7 == checkType) {
			return calculateSimilarity(params);
		} else if (8 == checkType) {
			return creatData(params);
		} else if (9 == checkType) {
			// Type 9 reuses the querBsPtStore endpoint method.
			return querBsPtStore(params);
		} else if (10 == checkType) {
			return splitDt(params);
		} else if (11 == checkType) {
			return queryMoGrpList(params);
		} else if (12 == checkType) {
			return addToMoGrps(params);
		} else if (13 == checkType) {
			return remFromMoGrps(params);
		} else if (14 == checkType) {
			return checkMoIsReport(params);
		} else if (15 == checkType) {
			return bsShowAnalyDataForm(params);
		} else if (16 == checkType) {
			return checkCustFifoRuleBelongMoFifoRule(params);
		} else if (17 == checkType) {
			return judgeMtrlMgType(params);
		} else if (checkType == 18) {
			return checkMoGrpDtHaveChange(params);
		} else if(checkType == 19){
			return bsService.beforSaveImportVerification11(params);
		}else {
			throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{checkType}));
		}
	}
}
