/*
 * Serves the qc/qcClPqc data model: it reads and updates qc_cl headers whose lau_type is 13,
 * together with their child tables, and routes the submit, unsubmit and confirm workflow to
 * QcClService and related services. The constructor builds the master select SQL, the defaults,
 * the update-where columns, the verification rules and a tree of sub-models that the
 * MasterDataModel base runs. These sub-models are project lines with their attachments, lot rows,
 * process results, master attachments and an unapply log. Overridden hooks adjust selection, row
 * checks and import, while extra POST endpoints delegate lookups, lot splitting and label print
 * assembly. The literal 13 passed to each service call matches the lau_type filter in the base
 * SQL.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoSinService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under the qc/qcClPqc path with attachment support. The public confirm,
 * submit and unSubmit methods only hand their Params to the inherited internalConfirm,
 * internalSubmit and internalUnSubmit; the per-row work is in the overridden confirmRow, submitRow
 * and unSubmitRow below.
 */
@DataModel(value = "qc/qcClPqc", supportAtt = true)
public class QcClPqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

	/**
	 * Carries the inspection-record rules used here: the row check before update, per-row submit,
	 * unsubmit and confirm, queue insertion, and the lookups behind the extra endpoints.
	 */
	@Autowired
	private QcClService qcClService;

	/**
	 * Used only in confirmRow, to add an MRB record when the header has is_mrb = y and cl_rs 2.
	 */
	@Autowired
	private QcMrbService qcMrbService;

	/**
	 * Used only in confirmRow, to push the result when the header carries an sd_trx_code and the
	 * MRB branch was not taken.
	 */
	@Autowired
	private QcClCommonService qcClCommonService;
	
	/**
	 * Used only in getPrintData, to validate the label template and supply the result row that the
	 * print data is added to.
	 */
	@Autowired
	private BsLabelPrintService bsLabelPrintService;
	
	/**
	 * Custom interface hooks, invoked through checkHelper at the end of confirmRow and of
	 * getPrintData.
	 */
	@Autowired
	private QcServiceIntercept qcServiceIntercept;
	
	/**
	 * Consulted only in confirmRow when MES is enabled, to check pallets and external labels for
	 * the header's sd_trx_code.
	 */
	@Autowired
	private MesMoSinService mesMoSinService;	

	/**
	 * 无参构造方法，初始化
	 */
	public QcClPqcModel() {
		// beforeUpdateRow compares the event model's code with this value, so checkQcCl runs only
		// for events raised by this model.
		setModelCode("qc_cl_pqc");
		// Writes target qc_cl, while reads use the joined select below; the lau_type = 13
		// restriction exists only in that select.
		setTableName("qc_cl");
				
		// Left joins add display names without dropping headers whose references are missing. Four
		// ims_user aliases resolve the names of audit_user, sd_user, cl_user and unsd_user. The
		// where clause keeps only lau_type 13.
		String baseSql = "select qc_cl.*,\n" +
				"bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_sup.sup_name, bs_cust.cust_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" +
				"ims_org.org_name,bs_mtrl_sku_hd.sku_name,bs_store.store_name, \n" +
				"au_user.user_name audit_user_name,\n" +
				"sd_user.user_name sd_user_name,\n" +
				"cl_user.user_name cl_user_name,\n" +
				"unsd_user.user_name unsd_user_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from\n" +
				"qc_cl left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" +
				"left join ims_org on qc_cl.org_code = ims_org.org_code \n" +
				"left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_cl.bad_store_code \n" +
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n" +
				"left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n" +
				"left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" +
				"left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n" +
				"left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" +
				"left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
				"left join bs_sup on qc_cl.sup_code = bs_sup.sup_code\n" +
				"left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
				"left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n" +
				"left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n" +
				"left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n" +
				"left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
				"left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n" +
				" where qc_cl.lau_type = 13";

		setBaseSelectSql(baseSql);

		// Starting values for a new header. Because is_mrb is n and cl_rs is 0, a fresh record
		// takes the queue branch in confirmRow, not the MRB branch, unless these values are
		// changed.
		setDefaultValueProvider((values) -> {
			values.setInt("pack_cnt", 0);
			values.setInt("cl_stat", 0);
			values.setInt("cl_rs", 0);
			values.setInt("tspl_stat", 0);
			values.setInt("tspl_ctrl",2);
			values.setString("is_urgent", "n");
			values.setString("is_sts_qc", "n");
			values.setString("is_audit", "n");
			values.setString("is_mrb", "n");
			values.setInt("cl_lb_type", 1);
		});

		// Registers these header columns with the base class as update-where columns. sd_mqty,
		// mtrl_code, sup_code and tspl_type_code also get verification rules below.
		setUpdateWhereColumns(new String[]{"sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat","is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916", "tspl_type_code"});

		// sd_mqty gets a numeric rule with flag 512L; project lines use the same flag for
		// spl_count.
		addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// The material code is checked against the QC material table qc_mtrl, not bs_mtrl. The
		// other relation rules tie org_code, sup_code and tspl_type_code to ims_org, bs_sup and
		// qc_tspl_type with the same flag.
		addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(9L)));

		addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
		
		addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(9L)));

		// cl_code is filled by the framework's auto-code mechanism. Every child query below keys
		// on org_code plus this cl_code.
		setAutoCodeColumns("cl_code");

		//从表:品质检验工程
		SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");

		// Lists project lines for one header, bound to the parent's :org_code and :cl_code. Joins
		// add the project, scheme, tool and sub-material names. spl_sch_type is taken from
		// qc_spl_sch and is also an update-where column below.
		String qcsClPrjBaseSql = "select qc_cl_prj.*,\n" +
				"bs_spl_prj.spl_prj_name,\n" +
				"qc_spl_sch.spl_sch_name,\n" +
				"qc_spl_sch.spl_sch_type,\n" +
				"vi_bs_spl_tool.spl_tool_name,\n" +
				"bs_mtrl.mtrl_name sub_mtrl_name,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from qc_cl_prj\n" +
				"left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" +
				"left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
				"left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" +
				"left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n" +
				"left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
				"left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
				"where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code";

		qcsClPrjModel.setBaseSelectSql(qcsClPrjBaseSql);

		// A new line starts with spl_count 1, with spl_ac, spl_re, spl_lev and aql cleared, and
		// with val_src_type 1, the manual-entry value per the inline note.
		qcsClPrjModel.setDefaultValueProvider((values -> {
			values.setInt("spl_count", 1);
			values.setNull("spl_ac");
			values.setNull("spl_re");
			values.setNull("spl_lev");
			values.setNull("aql");
			values.setInt("val_src_type", 1);//人工录入
		}));

		qcsClPrjModel.setUpdateWhereColumns(new String[]{"spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac", "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs", "sub_mtrl_code"});

		qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L)));

		qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L)));

		qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L)));

		qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));

		// seq numbers the lines from 1. The attachment sub-model below finds a line's files
		// through org_code, cl_code and this seq.
		qcsClPrjModel.setAutoIncColumnCode("seq");

		qcsClPrjModel.setAutoIncBaseNum(1);

		//创建附件表，名为dt_atts
		SubDataModel dtAttsModel = new SubDataModel("dt_atts");

		// Line attachments live in the shared ims_atts table. They are linked to a project line
		// through its global_id rather than its cl_code, hence the inner join to qc_cl_prj in the
		// query.
		dtAttsModel.setTableName("ims_atts");

		String dtAttsBaseSql = "select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
				"from ims_atts\n" +
				"left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
				" join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ";

		dtAttsModel.setBaseSelectSql(dtAttsBaseSql);

		//将附件表添加到品质检验工程从表
		qcsClPrjModel.add(dtAttsModel);

		//将品质检验工程表添加到品质检验记录主表
		add(qcsClPrjModel);

		//从表:批内追溯
		SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");

		// Lists lot rows for one header. qc_cl is joined back only to get mtrl_code, because the
		// SKU name lookup needs the header's material combined with the row's sku_code.
		String qcsClLpnBaseSql = "select qc_cl_lpn.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name,\n" +
				"bs_mtrl_sku_hd.sku_name \n" +
				"from qc_cl_lpn\n" +
				"left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"+
				"left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n" +
				"left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" +
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" +
				"where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code=:cl_code";
		qcsClLpnModel.setBaseSelectSql(qcsClLpnBaseSql);

		qcsClLpnModel.setDefaultValueProvider((values -> {
			values.setInt("lpn_rs", 0);
		}));

		qcsClLpnModel.setUpdateWhereColumns(new String[]{"sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs"});

		// seq numbers the lot rows from 1. qc_cl_proc rows point at them through lpn_seq, and
		// getPrintData selects them by lists of these values.
		qcsClLpnModel.setAutoIncColumnCode("seq");

		qcsClLpnModel.setAutoIncBaseNum(1);

		add(qcsClLpnModel);

		//主表附件
		add(new ImsAttsDataModel());

		//创建品质检验工程表的接收处理结果表(qc_cl_proc)
		SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
		/**
		 * qc_cl_proc.*,品质检验工程表的seq，抽样计划，物料，箱/盘号，批次，料号
		 */
		String qcClProcSql = "select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" +
				"inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" +
				"inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" +
				"inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" +
				"inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ";
		// Because of the inner joins, a proc row is listed only when its project line (matched on
		// spl_prj_code), its header, its lot row (via lpn_seq) and its bs_spl_prj entry all exist.
		// Material and NG item names are optional left joins.
		qcClProcModel.setBaseSelectSql(qcClProcSql);
		add(qcClProcModel);

		// The unapply log is bound to the header's global_id rather than org_code and cl_code.
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");

		String unapplyLoggSql = "select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
				"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
				"where bs_unapply_log.unapply_global_id = :global_id";

		unapplyLogModel.setBaseSelectSql(unapplyLoggSql);

		// Sorts by unapplylog_inc descending, so the row with the highest increment is listed
		// first.
		unapplyLogModel.setOrderBy("unapplylog_inc desc");

		add(unapplyLogModel);

	}


	/**
	 * Sets the default order (urgent first, then oldest created) only when the caller gave none.
	 * An lpn filter is rewritten because lpn is a column of qc_cl_lpn, not of the header.
	 */
	@Override
	public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

		if(StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("is_urgent desc,created_date asc");
		}

		Collection<ConditionDto> aList = selectParams.getConditionDto("lpn");

		if(CollectionUtils.isNotEmpty(aList)) {

			// When several lpn conditions arrive, only one of them, picked by getAnyOne, is
			// rewritten.
			ConditionDto conditionDto = CoreUtils.getAnyOne(aList);

			conditionDto.getCondition().setCustom("n");

			conditionDto.getCondition().setOperator("sql");

			// The original filter value must be copied into fixedParams as :lpn before the next
			// step overwrites it with the exists subquery text that refers to :lpn.
			fixedParams.setObject("lpn", conditionDto.getCondition().getValue());

			conditionDto.getCondition().setValue("exists (select 1  from qc_cl_lpn where xx.org_code = qc_cl_lpn.org_code and xx.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn.lpn = :lpn )");
		}
	}

	/**
	 * Runs the base checks first. checkQcCl then runs with code 13 and the update type, only for
	 * events whose model code is qc_cl_pqc.
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		//父类方法
		super.beforeUpdateRow(event);
		if (Objects.equals("qc_cl_pqc",event.getModel().getModelCode())) {
			qcClService.checkQcCl(event.getCurrentRow(), 13, event.getUpdateType());
		}
	}

	public DataRow confirm(Params params) {

		return internalConfirm(params);
	}

	public DataRow submit(Params params) {

		return internalSubmit(params);
	}

	public DataRow unSubmit(Params params) {

		return internalUnSubmit(params);
	}

	/**
	 * Submits one row with code 13. The params row is not passed on, unlike unSubmitRow, which
	 * forwards both rows.
	 */
	protected void submitRow(DataRow params, DataRow dataRow) {

		qcClService.submitRow(dataRow, 13);
	}

	protected void unSubmitRow(DataRow params, DataRow dataRow) {

		qcClService.unSubmitRow(params, dataRow);
	}

	/**
	 * Confirms one header in this order: service confirmation, an optional MES pallet check,
	 * copying the scheme from the first qualifying project line, a QC rule update, then either an
	 * MRB record or a queue entry with a result push, and last the custom interface hook.
	 */
	@Override
	protected void confirmRow(DataRow params, DataRow dataRow){

		qcClService.confirmRow(dataRow);
		// Read up front because it serves both as the sin_code for the MES check and as the
		// trigger for pushing the result later.
		String sdTrxCode = dataRow.getString("sd_trx_code");

		if (grantHelper.enableMes()) {
			// Reloads this header's lot rows from qc_cl_lpn (lpn, quantity, result, scrap and
			// external label) and hands them to the MES service under the key qc_cl_lpn.
			String sql = "select lpn,lpn_qty,lpn_rs,scrap_qty,ext_lpn from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
			DataRow selectParams = DataRowImpl.create();
			selectParams.setString("org_code", dataRow.getString("org_code"));
			selectParams.setString("cl_code", dataRow.getString("cl_code"));
			DataTable lpns = masterDaoHelper.select(sql, selectParams);
			DataRow sinParams = DataRowImpl.create();
			sinParams.setString("org_code", dataRow.getString("org_code"));
			sinParams.setString("sin_code", sdTrxCode);
			sinParams.setObject("qc_cl_lpn", lpns);
			mesMoSinService.mesCheckMoSinPalletAndExtLb(sinParams);
		}

		// prjs is read from the incoming row as a DataTable of project lines.
		DataTable prjs = dataRow.getObject("prjs", DataTable.class);

		String splSchCode = null;

		if (prjs.isNotEmpty()) {
			// Walks the lines in order and stops at the first whose spl_sch_type is 1, 2, 3, 5 or
			// 6, copying that type and its spl_sch_code onto the header. For example, types [4, 2,
			// 1] pick the second line, and a line of type 4 never sets a scheme.
			for (DataRow r : prjs.getRows()) {
				int splSchType = DataRowUtils.getIntOrOld(r, "spl_sch_type");

				if(Arrays.asList(1,2,3,5,6).contains(splSchType)) {
					splSchCode = DataRowUtils.getStringOrOld(r,"spl_sch_code");
					dataRow.setInt("spl_sch_type", splSchType);
					dataRow.setString("spl_sch_code",splSchCode);
					break;
				}
			}
		}

		// updateQcRule runs only when the chosen line had a non-empty scheme code. If that code is
		// empty, the header still gets the line's spl_sch_type, but no rule update runs.
		if (StringUtils.isNotEmpty(splSchCode)) {
			qcClService.updateQcRule(dataRow, 13);
		}

		// The MRB branch needs both is_mrb = y and cl_rs 2; for example, is_mrb y with cl_rs 1
		// goes to the queue branch. The MRB branch queues and pushes nothing here.
		if (Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2) {

			qcMrbService.addMrb(dataRow);
		} else {

			qcClService.insertTrxQueue(dataRow, 13,false);

			// The result is pushed only when the header has an sd_trx_code, with the same false
			// flag that was passed to insertTrxQueue.
			if (StringUtils.isNotEmpty(sdTrxCode)) {
				qcClCommonService.pushQcResult(dataRow, 13, false);
			}
		}

		// The custom interface call runs after either branch, wrapped by checkHelper.
		this.checkHelper.checkCustomInterfaceCall(()-> qcServiceIntercept.qcSaveForClAuditApi(dataRow));
	}

	/**
	 * Dispatches on check_type: 1 returns project data and the complex material, 2 material
	 * parameters, 3 getAcre and 4 get1916Result, each called with code 13. Any other value throws
	 * a BusinessException that carries the given type.
	 */
	@ResponseBody
	@RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
	public DataRow selectQcClData(@RequestBody Params params){

		// check_type is verified before it is read as an int, and the select permission for the
		// org is checked before any lookup.
		this.checkHelper.checkParams(params, "check_type", 3L);

		int checkType = params.getInt("check_type");

		this.authorityHelper.checkUrl("select", params.getString("org_code"));

		if (checkType == 1) {
			return qcClService.getPrjDataAndComplexMtrl(params, 13);
		}else if (checkType == 2) {
			return qcClService.getMtrlParams(params, 13);
		}else if (checkType == 3) {
			return qcClService.getAcre(params, 13);
		}else if (checkType == 4) {
			return qcClService.get1916Result(params,13);
		}else {
			throw new BusinessException(this.messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{params.getInt("check_type")}));
		}
	}

	/**
	 * Requires org_code, mtrl_code and cl_code and the select permission, then returns the
	 * service's process rows unchanged.
	 */
	@ResponseBody
	@RequestMapping(value = "/queryProc", method = RequestMethod.POST)
	public DataTable queryProc(@RequestBody Params params){
		this.checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"} , 3L);

		this.authorityHelper.checkUrl("select", params.getString("org_code"));

		return qcClService.queryProc(params);

	}
	
	/**
	 * Takes the same required keys as queryProc, but checks the modify permission rather than
	 * select before the service splits the lot with code 13.
	 */
	@ResponseBody
	@RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
	public DataRow splitLpn(@RequestBody Params params){
		this.checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"} , 3L);

		this.authorityHelper.checkUrl("modify", params.getString("org_code"));

		return qcClService.splitLpn(params,13);

	}

	/**
	 * Checks only the modify permission for the given org_code before delegating. No checkParams
	 * runs here, so required keys are left to editQcData. The URL is /editQcData, while the Java
	 * method is named editProc.
	 */
	@ResponseBody
	@RequestMapping(value = "/editQcData", method = RequestMethod.POST)
	public DataRow editProc(@RequestBody Params params){
		this.authorityHelper.checkUrl("modify", params.getString("org_code"));

		return qcClService.editQcData(params);

	}

	/**
	 * Returns the attachments stored on the material's qc_mtrl row, matched through
	 * qc_mtrl.global_id to ims_atts.att_ref_id, the same linking used for project-line
	 * attachments.
	 */
	@ResponseBody
	@RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
	public DataTable getMtrlStdAtts(@RequestBody Params params){
		this.checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"} , 3L);

		this.authorityHelper.checkUrl("select", params.getString("org_code"));

		String sql = "select ims_atts.*  "
				+ "from ims_atts\n"
				+ " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id "
				+ "where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
		DataTable mtrlAtts = masterDaoHelper.select(sql, params);

		return mtrlAtts;
	}

	/**
	 * In the import step, the base import runs first and its result goes through
	 * importProcBaseCheck. The spl_count check runs only when total_error_count is still 0; with 2
	 * base errors, for example, the result returns at once. Other steps go straight to the base.
	 */
	@Override
	protected DataRow internalImportData(DataRow params) {
		if ("import".equals(params.getString("step"))) {
			DataRow result = super.internalImportData(params);
			qcClService.importProcBaseCheck(params, result);
			if (result.getInt("total_error_count") > 0) {
				return result;
			}
			qcClService.importProcSplCountCheck(params, result);
			return result;
		} else {
			return super.internalImportData(params);
		}
	}
	
	/**
	 * Builds label print rows for the selected lot rows. Required keys are checked and the label
	 * template is validated into the result row; then mg_type chooses the source. Type 1 merges
	 * registered lot data from bs_lpn_reg with QC lot rows, types 2 and 3 return the QC rows
	 * directly, and the rows end up under print_datas.
	 */
	@ResponseBody
	@PostMapping("/getPrintData")
	public DataRow getPrintData(@RequestBody final Params params){

		this.checkHelper.checkParams(params, new String[]{"org_code", "mg_type", "label_temp_code", "print_method", "select_data"}, 3L);

		this.authorityHelper.checkUrl("select",params.getString("org_code"));		

		// select_data holds the chosen rows. Only its first row decides whether the lot rows come
		// from the MRB table (mrb_code present) or from qc_cl_lpn by cl_code, and that decision
		// applies to every selected row.
		DataTable selectData = params.getObject("select_data",DataTable.class);
		DataRow result = bsLabelPrintService.checkLabelTempData(params);

		// Both lot queries bind :seq_list with IN and reach material data through qc_cl; the MRB
		// form goes via qc_mrb. mtrlSql is swapped for mtrlMrbSql when the selection comes from an
		// MRB record.
		String mtrlSql = "select qc_cl_lpn.*,bs_mtrl.mtrl_code,\n" +
			"bs_mtrl.mtrl_name,\n" +
			"bs_mtrl.mtrl_desc,\n" +
			"bs_mtrl.is_led,\n" +
			"bs_mtrl.is_msd,\n" +
			"bs_mtrl.munit,\n" +
			"bs_mtrl.is_use_sku,\n" +
			"ims_org.org_name,\n" +
			"bs_mtrl_sku_hd.sku_name,\n" +
			"vi_created_name.created_name,\n" +
			"vi_updated_name.updated_name\n" +
			"from qc_cl_lpn\n" +
			"left join qc_cl on qc_cl.cl_code = qc_cl_lpn.cl_code and qc_cl.org_code = qc_cl_lpn.org_code\n" +
			"left join bs_mtrl_sku_hd on qc_cl_lpn.org_code = bs_mtrl_sku_hd.org_code\n" +
			"and qc_cl.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
			"and qc_cl_lpn.sku_code = bs_mtrl_sku_hd.sku_code\n" +
			"left join bs_mtrl on qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
			"and qc_cl.org_code = bs_mtrl.org_code\n" +
			"left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n" +
			"left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" +
			"left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" +
			" where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code = :cl_code and qc_cl_lpn.seq in (:seq_list)";

		String mtrlMrbSql = "select qc_mrb_lpn.*,bs_mtrl.mtrl_code,\n" +
			"bs_mtrl.mtrl_name,\n" +
			"bs_mtrl.mtrl_desc,\n" +
			"bs_mtrl.is_led,\n" +
			"bs_mtrl.is_msd,\n" +
			"bs_mtrl.munit,\n" +
			"bs_mtrl.is_use_sku,\n" +
			"ims_org.org_name,\n" +
			"bs_mtrl_sku_hd.sku_name,\n" +
			"vi_created_name.created_name,\n" +
			"vi_updated_name.updated_name\n" +
			"from qc_mrb_lpn\n" +
			"left join qc_mrb on qc_mrb.mrb_code = qc_mrb_lpn.mrb_code and qc_mrb.org_code = qc_mrb_lpn.org_code\n" +
			"left join qc_cl on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
			"left join bs_mtrl_sku_hd on qc_mrb_lpn.org_code = bs_mtrl_sku_hd.org_code\n" +
			"and qc_cl.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
			"and qc_mrb_lpn.sku_code = bs_mtrl_sku_hd.sku_code\n" +
			"left join bs_mtrl on qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
			"and qc_cl.org_code = bs_mtrl.org_code\n" +
			"left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n" +
			"left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
			"left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
			" where qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code = :mrb_code and qc_mrb_lpn.seq in (:seq_list)";

		int mgType = params.getInt("mg_type");


		DataTable printDataTable = null;
		if (mgType == 1) {
			String sql = "select bs_lpn_reg.*,\n" +
				"bs_mtrl.mtrl_name,\n" +
				"bs_mtrl.mtrl_desc,\n" +
				"bs_mtrl.is_led,\n" +
				"bs_mtrl.is_msd,\n" +
				"bs_mtrl.munit,\n" +
				"bs_mtrl.is_use_sku,\n" +
				"bs_mtrl_msd.msd_lv_code,\n" +
				"bs_sup.sup_name,\n" +
				"bs_cust.cust_name,\n" +
				"bs_mf.mf_name,\n" +
				"ims_org.org_name,\n" +
				"bs_country.country_name,\n" +
				"bs_mtrl_sku_hd.sku_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from bs_lpn_reg\n" +
				"left join bs_mtrl_sku_hd on bs_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n" +
				"and bs_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
				"and bs_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n" +
				"left join bs_country on bs_lpn_reg.country_code = bs_country.country_code\n" +
				"left join bs_mf on bs_lpn_reg.mf_code = bs_mf.mf_code\n" +
				"left join bs_sup on bs_lpn_reg.sup_code = bs_sup.sup_code\n" +
				"left join bs_cust on bs_lpn_reg.cust_code = bs_cust.cust_code\n" +
				"left join bs_mtrl on bs_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
				"and bs_lpn_reg.org_code = bs_mtrl.org_code\n" +
				"left join bs_mtrl_msd on bs_lpn_reg.mtrl_code = bs_mtrl_msd.mtrl_code\n" +
				"and bs_lpn_reg.org_code = bs_mtrl_msd.org_code\n" +
				"left join ims_org on bs_lpn_reg.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_lpn_reg.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_lpn_reg.updated_by=vi_updated_name.user_code\n" +
				" where bs_lpn_reg.org_code = :org_code and bs_lpn_reg.lpn in (:lpn_list)";

			DataRow inParams = DataRowImpl.create();

			List<String> lpnList = new ArrayList<String>(16);

			selectData.forEach(x -> {
				lpnList.add(x.getString("lpn"));
			});

			inParams.setObject("lpn_list", lpnList);

			inParams.setObject("org_code", params.getObject("org_code"));

			// Registered rows are fetched by lpn; inParams is then cleared and reused, so that
			// lpn_list does not carry into the seq-based QC query.
			DataTable regLpnTable = masterDaoHelper.select(sql, inParams);

			inParams.clear();

			List<Object> seqList = new ArrayList<Object>(16);

			selectData.forEach(x -> {
				seqList.add(x.getObject("seq"));
			});

			inParams.setObject("seq_list", seqList);

			inParams.setObject("org_code", params.getObject("org_code"));

			if (selectData.get(0).existsAndNotEmpty("mrb_code")) {
				mtrlSql = mtrlMrbSql;
				inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
			} else {
				inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
			}
			DataTable qcLpnTable = masterDaoHelper.select(mtrlSql, inParams);

			// 物料信息在品质的同步到物流
			if (qcLpnTable.isNotEmpty()) {

				// For each QC row: if no registered row has the same lpn, the QC row is appended.
				// If the first match has a different lpn_qty, that match is replaced by the QC
				// row; if the quantities are equal, the registered row is kept. For example,
				// registered A=100 with QC rows A=80 and B=50 gives A=80 and B=50.
				qcLpnTable.forEach(x -> {
					Optional<DataRowImpl> findFirst = regLpnTable.stream().filter((y) -> Objects.equals(y.getString("lpn"), x.getString("lpn"))).findFirst();
					// 批次数量在品质的同步到物流
					if (!findFirst.isPresent()) {
						regLpnTable.add(x);
					} else {
						DataRow regLpnRow = findFirst.get();
						if (NumberUtils.notEqual(regLpnRow.getNumeric("lpn_qty"), x.getNumeric("lpn_qty"))) {
							regLpnTable.remove(regLpnRow);
							regLpnTable.add(x);
						}
					}

				});
			}
			printDataTable = regLpnTable;

			// The merged table is labelled bs_lpn_reg even when some of its rows came from the QC
			// query.
			printDataTable.setTableName("bs_lpn_reg");
		} else if (mgType == 3) {

			DataRow inParams = DataRowImpl.create();
			List<Object> seqList = new ArrayList<Object>(16);

			selectData.forEach(x -> {
				seqList.add(x.getObject("seq"));
			});

			inParams.setObject("seq_list", seqList);

			inParams.setObject("org_code", params.getObject("org_code"));

			if (selectData.get(0).existsAndNotEmpty("mrb_code")) {
				mtrlSql = mtrlMrbSql;
				inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
			} else {
				inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
			}

			printDataTable = masterDaoHelper.select(mtrlSql, inParams);

			printDataTable.setTableName("qc_cl_lpn");

		} else if (mgType == 2) {

			DataRow inParams = DataRowImpl.create();

			List<Object> seqList = new ArrayList<Object>(16);

			selectData.forEach(x -> {
				seqList.add(x.getObject("seq"));
			});

			inParams.setObject("seq_list", seqList);

			inParams.setObject("org_code", params.getObject("org_code"));
			
			if (selectData.get(0).existsAndNotEmpty("mrb_code")) {
				mtrlSql = mtrlMrbSql;
				inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
			} else {
				inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
			}

			printDataTable = masterDaoHelper.select(mtrlSql, inParams);

			printDataTable.setTableName("qc_cl_lpn");
		}

		// For mg_type 2 and 3, each row's lpn_qty is copied into lotno_qty; mg_type 1 rows keep
		// the columns they were selected or merged with.
		if (mgType == 3 || mgType == 2) {
			printDataTable.forEach(x -> {
				x.setObject("lotno_qty", x.getObject("lpn_qty"));
			});
		}

		result.setObject("print_datas", printDataTable);
		// The request URI is added to params just before the custom hook, which receives both
		// params and the result.
		params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
		this.checkHelper.checkCustomInterfaceCall(()-> qcServiceIntercept.qcGetWebPrintDataApi(params, result));

		return result;
	}
}
