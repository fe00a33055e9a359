/*
 * Serves quality-control "cl" records whose lau_type is 11, together with their inspection
 * projects, LPN rows, process rows and attachments. The constructor sets up the master query and
 * sub models: default values, update columns, verification rules and auto-numbering. Row checks,
 * submit, unsubmit and confirm are handed to QcClService, passing 11 where the service takes that
 * argument. The extra POST endpoints check the required parameters and the caller's rights for
 * org_code before calling a service or running a query.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "qc/qcClOutQc", supportAtt = true)
public class QcClOutQcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {
	/**
	 * Injected services that do the business work; this class mostly checks input, chooses which
	 * call to make and supplies the constant 11.
	 */
	@Autowired
	private QcClService qcClService;
	@Autowired
	private QcMrbService qcMrbService;
	@Autowired
	private QcClCommonService qcClCommonService;
	@Autowired
	private BsService bsService;
	@Autowired
	private QcServiceIntercept qcServiceIntercept;

	/**
	 * Order matters: the project model gets its attachment child before it is added, and the sub
	 * models are attached after the master setup. Each sub query is bound by :org_code and
	 * :cl_code, so it reads only the rows of one cl record.
	 */
	public QcClOutQcModel() {
		setModelCode("qc_cl");
		// Every join is a left join, so a cl row still appears when a lookup such as supplier or
		// SKU has no match. The closing filter keeps this model to lau_type 11 rows only.
		setBaseSelectSql("""
				select qc_cl.*,
				bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_sup.sup_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,
				ims_org.org_name,bs_mtrl_sku_hd.sku_name,
				au_user.user_name audit_user_name,
				sd_user.user_name sd_user_name,
				cl_user.user_name cl_user_name,
				unsd_user.user_name unsd_user_name,
				vi_created_name.created_name,
				vi_updated_name.updated_name
				from
				qc_cl left join vi_created_name on qc_cl.created_by=vi_created_name.user_code
				left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code
				left join ims_org on qc_cl.org_code = ims_org.org_code\s
				left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code\s
				left join ims_user au_user on qc_cl.audit_user = au_user.user_code
				left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code
				left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code
				left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code
				left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code
				left join bs_sup on qc_cl.sup_code = bs_sup.sup_code
				left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code
				left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code
				left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code
				left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code
				left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code
				 where qc_cl.lau_type = 11""");
		// New master rows start with zero counts and states, all yes/no flags set to "n",
		// tspl_ctrl at 2 and cl_lb_type at 1.
		setDefaultValueProvider(values -> {
			values.setInt("pack_cnt", 0);
			values.setInt("cl_stat", 0);
			values.setInt("cl_rs", 0);
			values.setInt("tspl_stat", 0);
			values.setInt("tspl_ctrl", 2);
			values.setString("is_urgent", "n");
			values.setString("is_sts_qc", "n");
			values.setString("is_audit", "n");
			values.setString("is_mrb", "n");
			values.setInt("cl_lb_type", 1);
		});
		setUpdateWhereColumns(
				"sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat", "is_audit", "sup_code",
				"cl_rs", "qc_lev105e","qc_lev1916");

		// Both number rules in this file use the same flag value, and every relation rule uses
		// CoreUtils.bitOr(0B1001L). Each relation rule names the table that the code column must
		// refer to.
		addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 0B1000000000L));
		addVerificationRule(
				new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(0B1001L)));
		addVerificationRule(
				new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(0B1001L)));
		addVerificationRule(
				new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(0B1001L)));
		addVerificationRule(
				new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(0B1001L)));
		// cl_code is generated when a row is created, so callers need not provide it.
		setAutoCodeColumns("cl_code");
		// Inspection project rows of the cl record; spl_count defaults to 1 and the sampling
		// limits start as null.
		SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
		qcsClPrjModel.setBaseSelectSql("""
				select qc_cl_prj.*,
				bs_spl_prj.spl_prj_name,
				qc_spl_sch.spl_sch_name,
				qc_spl_sch.spl_sch_type,
				vi_bs_spl_tool.spl_tool_name,
				bs_mtrl.mtrl_name sub_mtrl_name,
				ims_org.org_name,
				vi_created_name.created_name,
				vi_updated_name.updated_name
				from qc_cl_prj
				left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code
				left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code
				left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code
				left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code
				left join ims_org on qc_cl_prj.org_code = ims_org.org_code
				left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code
				left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code
				where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code""");
		qcsClPrjModel.setDefaultValueProvider(values -> {
			values.setInt("spl_count", 1);
			values.setNull("spl_ac");
			values.setNull("spl_re");
			values.setNull("spl_lev");
			values.setNull("aql");
			values.setInt("val_src_type", 1);
		});
		qcsClPrjModel.setUpdateWhereColumns(
				"spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac", "spl_re",
				"spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs", "sub_mtrl_code");
		qcsClPrjModel.addVerificationRule(
				new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(0B1001L)));
		qcsClPrjModel.addVerificationRule(
				new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(0B1001L)));
		qcsClPrjModel.addVerificationRule(
				new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(0B1001L)));
		qcsClPrjModel.addVerificationRule(
				new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(0B1001L)));
		qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 0B1000000000L));
		// seq is auto-incremented per project row starting from 1; the attachment query below
		// filters on this seq.
		qcsClPrjModel.setAutoIncColumnCode("seq");
		qcsClPrjModel.setAutoIncBaseNum(1);
		// Project attachments live in ims_atts and are linked through qc_cl_prj.global_id =
		// att_ref_id; the query also needs :seq, so it returns the files of a single project row.
		SubDataModel dtAttsModel=new SubDataModel("dt_atts");
		dtAttsModel.setTableName("ims_atts");
		dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
				"from ims_atts\n" +
				"left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
				" join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
		// Added under the project model rather than the master, matching its :seq parameter.
		qcsClPrjModel.add(dtAttsModel);
		add(qcsClPrjModel);
		// LPN rows have no mtrl_code of their own, so the query joins qc_cl to take the material
		// code used in the SKU name lookup.
		SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
		qcsClLpnModel.setBaseSelectSql("""
				select qc_cl_lpn.*,
				ims_org.org_name,
				vi_created_name.created_name,
				vi_updated_name.updated_name,
				bs_mtrl_sku_hd.sku_name\s
				from qc_cl_lpn
				left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code\s
				left join ims_org on qc_cl_lpn.org_code = ims_org.org_code
				left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code
				left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code
				left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code\s
				where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code=:cl_code""");
		qcsClLpnModel.setDefaultValueProvider(values -> {
			values.setInt("lpn_rs", 0);
		});
		qcsClLpnModel.setUpdateWhereColumns("sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs");
		// LPN seq is also numbered from 1; process rows refer to it through lpn_seq.
		qcsClLpnModel.setAutoIncColumnCode("seq");
		qcsClLpnModel.setAutoIncBaseNum(1);
		add(qcsClLpnModel);
		// Process rows are read through inner joins, so a row shows only when its project, master,
		// LPN (lpn_seq = seq) and sampling project all exist. This model sets no defaults, update
		// columns or rules.
		SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
		qcClProcModel.setBaseSelectSql("select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n"
				+ "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n"
				+ "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n"
				+ "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n"
				+ "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
		add(qcClProcModel);
		// General attachment support for the master, as enabled by supportAtt = true.
		add(new ImsAttsDataModel());
	}

	/**
	 * Sorts only when the caller gave no order. Since "y" sorts after "n", descending is_urgent
	 * puts urgent rows first, then the oldest created first.
	 */
	@Override
	public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("is_urgent desc,created_date asc");
		}
	}

	/**
	 * The base checks run first. Only master rows (model code qc_cl) go through checkQcCl with 11
	 * and the update type; sub-model rows skip it.
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		if (Objects.equals("qc_cl", event.getModel().getModelCode())) {
			qcClService.checkQcCl(event.getCurrentRow(), 11, event.getUpdateType());
		}
	}

	/**
	 * The three workflow entry points pass straight to the base class's internal routines; this
	 * model's own steps are in the row overrides below.
	 */
	@Override
	public DataRow confirm(Params params) {
		return this.internalConfirm(params);
	}

	@Override
	public DataRow submit(Params params) {
		return this.internalSubmit(params);
	}

	@Override
	public DataRow unSubmit(Params params) {
		return this.internalUnSubmit(params);
	}

	@Override
	protected void submitRow(DataRow params, DataRow dataRow) {
		qcClService.submitRow(dataRow, 11);
	}

	@Override
	protected void unSubmitRow(DataRow params, DataRow dataRow) {
		qcClService.unSubmitRow(params, dataRow);
	}

	/**
	 * Steps run in order: confirm the row, queue its transaction with 11 and false, then push the
	 * result. The push is skipped when sd_trx_code is null or empty.
	 */
	@Override
	protected void confirmRow(DataRow params, DataRow dataRow) {
		qcClService.confirmRow(dataRow);
		qcClService.insertTrxQueue(dataRow, 11, false);
		String sdTrxCode = dataRow.getString("sd_trx_code");
		if (StringUtils.isNotEmpty(sdTrxCode)) {
			qcClCommonService.pushQcResult(dataRow, 11, false);
		}
		// The custom audit interface call runs last and is wrapped by checkHelper.
		checkHelper.checkCustomInterfaceCall(() -> {
			qcServiceIntercept.qcSaveForClAuditApi(dataRow);
		});
	}

	/**
	 * check_type is required. Values 1 to 4 pick the service call, for example 3 calls getAcre.
	 * Any other value, such as 5, reaches the throw with that value in the message.
	 */
	@ResponseBody
	@RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
	public DataRow selectQcClData(@RequestBody Params params) {
		checkHelper.checkParams(params, "check_type", 3L);
		int checkType = params.getInt("check_type");
		// The select right for org_code is checked before any dispatch, so an invalid check_type
		// from an unauthorised caller fails the authority check first.
		authorityHelper.checkUrl("select", params.getString("org_code"));
			if (checkType == 1) {
				return qcClService.getPrjDataAndComplexMtrl(params, 11);
			} else if (checkType == 2) {
				return qcClService.getMtrlParams(params, 11);
			} else if (checkType == 3) {
				return qcClService.getAcre(params, 11);
			} else if (checkType == 4) {
				return qcClService.get1916Result(params, 11);
			}
		throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type",params.getInt("check_type")));

	}

	/**
	 * Needs org_code, mtrl_code and cl_code, plus the select right.
	 */
	@ResponseBody
	@RequestMapping(value = "/queryProc", method = RequestMethod.POST)
	public DataTable queryProc(@RequestBody Params params) {
		checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
		authorityHelper.checkUrl("select", params.getString("org_code"));
		return qcClService.queryProc(params);
	}

	/**
	 * Needs the same three keys, but the modify right because it changes LPN data; the service
	 * gets 11.
	 */
	@ResponseBody
	@RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
	public DataRow splitLpn(@RequestBody Params params) {
		checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		return qcClService.splitLpn(params, 11);
	}

	/**
	 * Mapped to /editQcData. Only the modify right is checked; no parameter presence check is done
	 * here.
	 */
	@ResponseBody
	@RequestMapping(value = "/editQcData", method = RequestMethod.POST)
	public DataRow editProc(@RequestBody Params params) {
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		return qcClService.editQcData(params);
	}

	/**
	 * Returns the attachments of the qc_mtrl record for the material, linked by global_id =
	 * att_ref_id, with a direct query instead of a sub model.
	 */
	@ResponseBody
	@RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
	public DataTable getMtrlStdAtts(@RequestBody Params params) {
		checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
		authorityHelper.checkUrl("select", params.getString("org_code"));
		String sql = "select ims_atts.*  from ims_atts\n"
				+ " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
		DataTable mtrlAtts = masterDaoHelper.select(sql, params);
		return mtrlAtts;
	}


	/**
	 * Extra checks run only when step equals "import"; any other step, null included, just runs
	 * the base import. The base check runs first, and if total_error_count is above zero (say 2)
	 * the result is returned without the spl_count check. The spl_count check runs only when it is
	 * 0.
	 */
	@Override
	protected DataRow internalImportData(DataRow params) {
		if (Objects.equals("import", params.getString("step"))) {
			DataRow result = super.internalImportData(params);
			qcClService.importProcBaseCheck(params, result);
			if (result.getInt("total_error_count") > 0) {
				return result;
			}
			qcClService.importProcSplCountCheck(params, result);
			return result;
		}
		return super.internalImportData(params);
	}
}
