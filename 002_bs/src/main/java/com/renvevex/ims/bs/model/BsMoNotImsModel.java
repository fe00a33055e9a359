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

@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {
	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService phasePrmService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private BsMoService bsMoService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;

	@Autowired
	BsServiceIntercept bsServiceIntercept;
	private static final String ADD_GROUP = "add_group";

	public BsMoNotImsModel() {

		setModelCode("bs_mo");
// Only orders whose phase has phase_type 3 are listed, so a row saved with a phase of another type
// will not show up in this model's query. pbdate and pedate come from the bs_mo_sched row and fall
// back to init_pbdate and init_pedate when the schedule has none. t_qty is the sum of t_qty over
// the order's bs_mo_prog rows and is null when there are none.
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
		setDefaultValueProvider(values -> {

			values.setInt("mo_type", 0);

			values.setString("is_outs", "n");

			// cal_res_type 1 selects the start-date shifting done in beforeUpdateRow on insert.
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

			// This is only a placeholder. Insert recomputes it from the work plan.
			values.setString("is_complex_mo", "n");

			values.setString("have_paused", "n");

			values.setString("is_mtrlover", "n");

			values.setInt("lbcre_type", 10);

			values.setInt("pspl_fst_type", 0);

		});
		setUpdateWhereColumns(new String[]{"phase_code", "is_bonded", "prod_code", "bom_ver", "pl_code", "pl_name", "cust_code", "cal_res_type", "p_qty", "init_pbdate", "init_pedate","wplan_code"});
		addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(9L)));

		addVerificationRule(new UpdateRelationVerificationRule("wplan_code","bs_wplan",CoreUtils.bitOr(1545L)));

		addVerificationRule(new UpdateRelationVerificationRule("phase_code","bs_phase",CoreUtils.bitOr(8201L)));

		addVerificationRule(new UpdateNumberVerificationRule("p_qty", 512L));

		add(new ImsAttsDataModel());

        SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
// mn_code is exposed as mo_code, and rows are limited to the :org_code and :mo_code given.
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
bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code","bs_store",CoreUtils.bitOr(66057L), new String[]{"store_name"}));


        add(bsMnStoreModel);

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
		// Material lines are numbered in seq starting from 1.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);
		bsMnMtrlModel.setDefaultValueProvider(values -> {

			values.setString("not_merge", "n");
			values.setInt("mn_src_type",2);
		});

		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code","bs_mtrl",CoreUtils.bitOr(9L),new String[]{"mtrl_name", "mtrl_desc", "is_led", "is_use_sku", "mtrl_spcl", "mtrl_lev", "is_bomver_ctrl", "mg_type", "munit"}));
		// nn_qty and tn_qty must lie between 0 and QTY_MAX_VALUE.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("nn_qty",2048L,BigDecimal.valueOf(0),DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty",2048L,BigDecimal.valueOf(0),DbConstants.QTY_MAX_VALUE));
		add(bsMnMtrlModel);

		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day", 36864L));
		add(bsMnMtrlModel);

        SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
// Option rows join their material line on seq, so sub_seq numbers options within one material
// line.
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
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");
		bsMnOptsModel.setAutoIncBaseNum(1);


		add(bsMnOptsModel);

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
	 * Order matters here. A generated or entered mo_code is passed to the custom interface before
	 * it may be replaced, and the date and phase checks for master inserts run only after
	 * checkBomVer.
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// Only inserts of the master order row enter this block, never child rows or updates.
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			//无工作计划时按编码规则生成工单号
			if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")) {
				DataRow params = new DataRowImpl();
				params.setString("org_code", event.getCurrentRow().getString("org_code"));
				params.setString("dn_rule_code", "BS_MO_CODE");
				// The order code comes from the BS_MO_CODE numbering rule of the row's org only
				// when no work plan is given. Otherwise mo_code stays as entered unless the
				// interface below replaces it.
				event.getCurrentRow().setString("mo_code", bsService.createCode(params));
			}

			//判断是否有自定义生成工单生成接口，若开启则新增（生成工单）时调用
			DataRow inParams = DataRowImpl.create();
			inParams.setString("aorg_code", event.getCurrentRow().getString("org_code"));
			inParams.setString("aphase_code",event.getCurrentRow().getString("phase_code"));
			inParams.setString("amo_code",event.getCurrentRow().getString("mo_code"));
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				inParams.setString("awplan_code", event.getCurrentRow().getString("wplan_code"));
			} else {
				// A missing work plan is sent as an explicit null rather than being left out.
				inParams.setNull("awplan_code");
			}

			DataRow outParams = DataRowImpl.create();
			// Whatever new_mo_code the interface returns replaces mo_code. Child rows take their
			// mn_code from the parent's mo_code, so they follow the replaced value.
			checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));
			//若存在返回新增（生成工单）再覆盖为新工单编码
			if (outParams.existsAndNotEmpty("new_mo_code")) {
				event.getCurrentRow().setString("mo_code", outParams.getString("new_mo_code"));
			}
		}

		// This runs for every event, master and child rows alike.
		checkBomVer(event);

		// Child store rows key on mn_code, which holds the parent's mo_code. Inserts set it, while
		// updates and deletes set old_mn_code instead.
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

		// Option rows set mn_code on insert, update and delete alike, with no old_mn_code.
		if (event.getModel() ==  getModel("bs_mn_opts")) {
			boolean jude = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType());
			DataRow dataRow = event.getParentRow();
			if (jude) {
				String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("mn_code", moCode);
			}
		}
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// With cal_res_type 1, the default, a start at or before server time is moved to
			// server time plus 3 minutes. The end is then recomputed for that start, the product,
			// the phase, the line and p_qty.
			if (1 == event.getCurrentRow().getInt("cal_res_type")) {
				if (DateTimeUtils.lessEqual(event.getCurrentRow().getDate("init_pbdate"), masterDaoHelper.getServerDateTime())) {

					Params getPeDateParam = new Params();
					getPeDateParam.setString("org_code", event.getCurrentRow().getString("org_code"));
					getPeDateParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
					getPeDateParam.setString("phase_code", event.getCurrentRow().getString("phase_code"));
					if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
						getPeDateParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
					} else {
						// A missing line is passed as an empty string instead of being left out.
						getPeDateParam.setString("pl_code", "");
					}
					getPeDateParam.setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					getPeDateParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));

					DataRow result = initPeDate(getPeDateParam);

					event.getCurrentRow().setDate("init_pedate", result.getDate("init_pedate"));
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
				}
			} else {
				// For any other cal_res_type, a given init_pbdate is always replaced by server
				// time plus 3 minutes and then checked against server time. An absent one stays
				// absent.
				if (event.getCurrentRow().existsAndNotNull("init_pbdate")) {
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pbdate", 16389L, masterDaoHelper.getServerDateTime());
				}
			}

			if (event.getCurrentRow().existsAndNotNull("init_pedate")) {
				// The end date is checked against init_pbdate as it stands now, which may already
				// be the shifted start.
				checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pedate", 4101L, event.getCurrentRow().getDate("init_pbdate"));
			}
			String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code");
			String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code");
			DataRow phasParams = DataRowImpl.create();
			phasParams.setString("model_code", "bs_phase");
			phasParams.setLong("check_type", 1L);
			phasParams.setString("org_code", orgCode);
			phasParams.setString("phase_code", phaseCode);
			DataRow phaseRow = checkHelper.checkData(phasParams);
			int phaseType = phaseRow.getInt("phase_type");

			// Only phase type 2 gets the extra p_qty check. Every other type has first_bom_side
			// forced to 0, whatever was entered.
			if (2 == phaseType) {
				checkHelper.checkNumberDataRow(event.getCurrentRow(), "p_qty", 33280L);
			}

			if (2 != phaseType) {
				event.getCurrentRow().setInt("first_bom_side", 0);
			}
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				DataRow wplanParams = DataRowImpl.create();
				wplanParams.setString("model_code", "bs_wplan");
				wplanParams.setLong("check_type", 1L);
				wplanParams.setString("org_code", event.getCurrentRow().getString("org_code"));
				wplanParams.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
				DataRow dsWplanDt = checkHelper.checkData(wplanParams);
				// is_complex_mo is always recomputed on insert. It is y only when the linked work
				// plan has is_vm_wplan y, so the default n is never trusted.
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

}
