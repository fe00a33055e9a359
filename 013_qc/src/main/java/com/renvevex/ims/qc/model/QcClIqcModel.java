/*
 * Backs the IQC inspection form page. An instance initializer registers the qc_cl header query,
 * which only returns rows with lau_type = 1, along with its defaults, update checks and six sub
 * models; an attachment model is also nested under the project model. The framework base class
 * drives select, update, submit, unsubmit, confirm and import through the hooks overridden here,
 * and per-row work goes to QcClService. Confirm then branches either to QcMrbService or to the
 * transaction queue and QcClCommonService. Every POST endpoint checks the org_code permission and
 * most also check their parameters; getMtrlStdAtts and getPrintData query directly, while the
 * others delegate to QcClService.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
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
 * Page model of the IQC inspection form
 *
 */
@DataModel(value = "qc/qcClIqc", supportAtt = true)
public class QcClIqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {
	/**
	 * Injected services shared by the row hooks and endpoints; none of them is used inside the
	 * instance initializer.
	 */
	@Autowired
	private QcClService qcClService;
	@Autowired
	private QcMrbService qcMrbService;
	@Autowired
	private QcClCommonService qcClCommonService;
	@Autowired
	private BsLabelPrintService bsLabelPrintService;
	@Autowired
	private QcServiceIntercept qcServiceIntercept;
	
	{
		// The model code is what beforeUpdateRow compares against, so header events can be told
		// apart from sub model events.
		setModelCode("qc_cl");
		// The header query left-joins every lookup, so a qc_cl row still appears when its
		// material, supplier, store or user is missing; those name columns then come back null.
		// The fixed where clause keeps only lau_type = 1, the same literal that this class passes
		// to the QcClService calls.
		setBaseSelectSql("select qc_cl.*,\n"
				+ "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, "
				+ "bs_sup.sup_name, bs_cust.cust_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n"
				+ "ims_org.org_name,bs_mtrl_sku_hd.sku_name,bs_store.store_name,bs_inspect_loc.inspect_loc_name, \n"
				+ "au_user.user_name audit_user_name,\n"
				+ "sd_user.user_name sd_user_name,\n"
				+ "cl_user.user_name cl_user_name,\n"
				+ "unsd_user.user_name unsd_user_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from\n"
				+ "qc_cl left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n"
				+ "left join ims_org on qc_cl.org_code = ims_org.org_code \n"
				+ "left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_cl.bad_store_code \n"
				+ "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n"
				+ "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n"
				+ "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n"
				+ "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n"
				+ "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n"
				+ "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n"
				+ "left join bs_sup on qc_cl.sup_code = bs_sup.sup_code\n"
				+ "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n"
				+ "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n"
				+ "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n"
				+ "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n"
				+ "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n"
				+ "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n where qc_cl.lau_type = 1");
		// Seeds each new header row, for example cl_stat, cl_rs and tspl_stat start at 0,
		// tspl_ctrl at 2, and the is_* flags at "n". confirmRow later branches on is_mrb and
		// cl_rs, so a row left at these defaults takes the non-MRB path.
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
		// Columns listed here go into the update's where clause, so a save only succeeds if these
		// values still match the stored row as the client last read it.
		setUpdateWhereColumns(new String[] { "sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat",
				"is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916", "tspl_type_code" });
		// The flag values passed to these rules are handed to the framework as given; each
		// relation rule ties a code column to the table that must hold that code.
		addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(new Object[] { Long.valueOf(9L) })));
		addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl",
				CoreUtils.bitOr(new Object[] { Long.valueOf(9L) })));
		addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",
				CoreUtils.bitOr(new Object[] { Long.valueOf(9L) })));
		addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type",
				CoreUtils.bitOr(new Object[] { Long.valueOf(9L) })));
		// cl_code is generated on insert rather than typed in, and the sub model queries below
		// bind it as :cl_code.
		setAutoCodeColumns(new String[] { "cl_code" });

		// Inspection projects of the form, loaded per header through :org_code and :cl_code, with
		// sampling project, scheme, tool and sub material names joined in.
		SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
		qcsClPrjModel.setBaseSelectSql(
				"select qc_cl_prj.*,\n" + "bs_spl_prj.spl_prj_name,\n" + "qc_spl_sch.spl_sch_name,\n"
						+ "qc_spl_sch.spl_sch_type,\n" + "vi_bs_spl_tool.spl_tool_name,\n"
						+ "bs_mtrl.mtrl_name sub_mtrl_name,\n" + "ims_org.org_name,\n"
						+ "vi_created_name.created_name,\n" + "vi_updated_name.updated_name\n" + "from qc_cl_prj\n"
						+ "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n"
						+ "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n"
						+ "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n"
						+ "left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n"
						+ "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n"
						+ "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n"
						+ "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n"
						+ "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
		// A new project row starts with one sample and with no acceptance, rejection, level or AQL
		// values, so these remain null until a scheme fills them in.
		qcsClPrjModel.setDefaultValueProvider(values -> {
			values.setInt("spl_count", 1);
			values.setNull("spl_ac");
			values.setNull("spl_re");
			values.setNull("spl_lev");
			values.setNull("aql");
			values.setInt("val_src_type", 1);
		});
		// The same optimistic where-column check is applied to project rows; it includes
		// spl_sch_type, which confirmRow reads.
		qcsClPrjModel.setUpdateWhereColumns(new String[] { "spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac",
				"spl_re", "spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs", "sub_mtrl_code" });
		qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(new Object[] { Long.valueOf(9L) })));
		qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj",
				CoreUtils.bitOr(new Object[] { Long.valueOf(9L) })));
		qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch",
				CoreUtils.bitOr(new Object[] { Long.valueOf(9L) })));
		qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool",CoreUtils.bitOr(new Object[] { Long.valueOf(9L) })));
		qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));
		// seq is numbered automatically from 1 within each header. The dt_atts query and the
		// qc_cl_proc join both depend on it.
		qcsClPrjModel.setAutoIncColumnCode("seq");
		qcsClPrjModel.setAutoIncBaseNum(1);

		// Attachments of a single project row, stored in ims_atts and linked through the project's
		// global_id. The inner join on qc_cl_prj with :seq narrows them to the selected project.
		SubDataModel dtAttsModel = new SubDataModel("dt_atts");
		dtAttsModel.setTableName("ims_atts");
		dtAttsModel.setBaseSelectSql(
				"select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n"
						+ "from ims_atts\n" + "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n"
						+ "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n"
						+ " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
		// Nesting under the project model is what supplies the :seq of the current project to the
		// attachment query.
		qcsClPrjModel.add(dtAttsModel);
		add(qcsClPrjModel);

		// License plate rows of the form; the header is joined in only to reach mtrl_code, which
		// is needed for the SKU name lookup.
		SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
		qcsClLpnModel.setBaseSelectSql("select qc_cl_lpn.*,\n" + "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n" + "vi_updated_name.updated_name,\n"
				+ "bs_mtrl_sku_hd.sku_name \n" + "from qc_cl_lpn\n"
				+ "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
				+ "left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n"
				+ "where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code=:cl_code");
		qcsClLpnModel.setDefaultValueProvider(values -> {
			values.setInt("lpn_rs", 0);
		});
		// lpn_rs starts at 0, and the lot, quantity and result columns take part in the update
		// where check.
		qcsClLpnModel.setUpdateWhereColumns(new String[] { "sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs" });
		qcsClLpnModel.setAutoIncColumnCode("seq");
		qcsClLpnModel.setAutoIncBaseNum(1);
		add(qcsClLpnModel);
		
		// Valid samples for the form's material, bound by :mtrl_code rather than :cl_code; rows
		// whose is_valid is not 'y' are filtered out.
		SubDataModel qcMtrlSampleModel = new SubDataModel("qc_mtrl_sample");
		qcMtrlSampleModel.setBaseSelectSql("select qc_mtrl_sample.*,\n" + 
				"bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,\n" + 
				"bs_sup.sup_name,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from\n" + 
				"qc_mtrl_sample \n" + 
				"left join ims_org on qc_mtrl_sample.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on qc_mtrl_sample.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on qc_mtrl_sample.updated_by=vi_updated_name.user_code\n" + 
				"left join bs_mtrl on bs_mtrl.org_code = qc_mtrl_sample.org_code and bs_mtrl.mtrl_code = qc_mtrl_sample.mtrl_code\n" + 
				"left join bs_sup on bs_sup.sup_code = qc_mtrl_sample.sup_code\n" + 
				"where qc_mtrl_sample.org_code = :org_code and qc_mtrl_sample.mtrl_code=:mtrl_code and qc_mtrl_sample.is_valid='y' ");
		add(qcMtrlSampleModel);
		
		// Inspection process rows. Because these are inner joins, a process row only appears when
		// its project, its header, its lpn at lpn_seq and its sampling project all exist. Projects
		// are matched on spl_prj_code and not on seq, so a process row appears once for each
		// project of the header that shares that code.
		SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
		qcClProcModel.setBaseSelectSql("select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" + 
				"inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" + 
				"inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" + 
				"inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" + 
				"inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
		add(qcClProcModel);
		// Adds the header's own attachment model, separate from the per-project dt_atts.
		add(new ImsAttsDataModel());
		
		// Log rows linked through the header's global_id; the newest unapplylog_inc comes first.
		SubDataModel unapplyLogModel=new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
	}

	/**
     * Turns an lpn condition into an exists subquery on qc_cl_lpn.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // When the client gives no order, urgent forms come first (assuming is_urgent 'y' sorts
        // above 'n') and then the oldest forms.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }
        // lpn is a column of qc_cl_lpn and not of the header query, so a filter on it has to be
        // rewritten before it can run.
        Collection<ConditionDto> aList = selectParams.getConditionDto("lpn");
        if (CollectionUtils.isNotEmpty(aList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // The user's value is moved into a bound parameter, for example lpn = L001 becomes
            // fixedParams lpn=L001, so the text of the condition can become raw SQL.
            fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
            // The exists subquery correlates to the header row through the alias xx, so a header
            // matches when any of its lpn rows carries the value.
            conditionDto.getCondition().setValue(
                    "exists (select 1  from qc_cl_lpn where xx.org_code = qc_cl_lpn.org_code and xx.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn.lpn = :lpn )");
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The base checks run first; the QC-specific check comes after them.
        super.beforeUpdateRow(event);
        // This hook also fires for sub model rows, so only qc_cl header rows get passed to
        // checkQcCl, together with the update type.
        if (Objects.equals("qc_cl", event.getModel().getModelCode())) {
            qcClService.checkQcCl(event.getCurrentRow(), 1, event.getUpdateType());
        }
    }

    /**
     * The three public operations hand off to the base class; the per-row work is done in the
     * overridden submitRow, unSubmitRow and confirmRow below.
     */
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
     * Submit delegates with the same literal 1 that the header query filters on; unSubmit passes
     * the request params as well.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        qcClService.submitRow(dataRow, 1);
    }

    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        qcClService.unSubmitRow(params, dataRow);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // The service confirmation runs first; everything below reads the row's prjs table and
        // flags after that call.
        qcClService.confirmRow(dataRow);
        // take the sampling scheme of the first project whose scheme type is 1, 2, 3, 5 or 6
        DataTable prjs = dataRow.getObject("prjs", DataTable.class);
        // sd_trx_code is read after the service call, and it decides below whether the result is
        // pushed.
        String sdTrxCode = dataRow.getString("sd_trx_code");
        String splSchCode = null;
        // For example, projects with scheme types 4, 2 and 5 give the second project's scheme and
        // type 2 on the header. A matching project with an empty scheme code still ends the loop,
        // and the rule update is then skipped.
        if (prjs.isNotEmpty()) {
            for (DataRow r : prjs.getRows()) {
                int splSchType = DataRowUtils.getIntOrOld(r, "spl_sch_type");
                if (Arrays.asList(1, 2, 3, 5, 6).contains(splSchType)) {
                    splSchCode = DataRowUtils.getStringOrOld(r, "spl_sch_code");
                    dataRow.setInt("spl_sch_type", splSchType);
                    dataRow.setString("spl_sch_code", splSchCode);
                    break;
                }
            }
        }
        // The QC rule is only updated when a qualifying project provided a non-empty scheme code.
        if (StringUtils.isNotEmpty(splSchCode)) {
            qcClService.updateQcRule(dataRow, 1);
        }
        // The MRB path needs both is_mrb = "y" and cl_rs = 2. Any other combination, including
        // is_mrb "y" with cl_rs 1, takes the transaction queue path instead.
        if (Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2) {
            qcMrbService.addMrb(dataRow);
        } else {
            // The queue entry is always written on this path, while the result is pushed only when
            // the row carries a source transaction code.
            qcClService.insertTrxQueue(dataRow, 1, false);
            if (StringUtils.isNotEmpty(sdTrxCode)) {
                qcClCommonService.pushQcResult(dataRow, 1, false);
            }
        }
        // The custom interface hook runs last, after either branch, with the confirmed row.
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForClAuditApi(dataRow));
    }

    @ResponseBody 
    @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)  
    public DataRow selectQcClData(@RequestBody Params params) {
       // The permission check on org_code comes before the dispatch, so even an invalid check_type
       // is only reported to users who pass it.
       checkHelper.checkParams(params, "check_type", 3L);
       int checkType=params.getInt("check_type");
       authorityHelper.checkUrl("select",params.getString("org_code"));
       // check_type chooses the query: 1 project data and complex material, 2 material parameters,
       // 3 getAcre, 4 get1916Result.
       if(checkType==1) {
    	   return qcClService.getPrjDataAndComplexMtrl(params, 1);
       }else if(checkType==2) {
    	   return qcClService.getMtrlParams(params, 1);
       }else if(checkType==3) {
    	   return qcClService.getAcre(params, 1);
       }else if(checkType==4) {
    	   return qcClService.get1916Result(params, 1);
       }else {
    	   // Any other value, such as 0 or 5, fails with a business error that quotes the given
    	   // type.
    	   throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
       }
    }
    @ResponseBody 
    @RequestMapping(value = "/queryProc", method = RequestMethod.POST)  
    public DataTable queryProc(@RequestBody Params params) {
    	// org_code, mtrl_code and cl_code are required before the process rows are queried with
    	// select permission.
    	checkHelper.checkParams(params,new String[]{"org_code","mtrl_code","cl_code"}, 3L);
    	authorityHelper.checkUrl("select",params.getString("org_code"));
    	return qcClService.queryProc(params);
    }
    @ResponseBody 
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)  
    public DataRow splitLpn(@RequestBody Params params) {
    	checkHelper.checkParams(params,new String[]{"org_code","mtrl_code","cl_code"}, 3L);
    	// Splitting changes data, so it needs modify permission rather than select.
    	authorityHelper.checkUrl("modify",params.getString("org_code"));
    	return qcClService.splitLpn(params, 1);
    }
    @ResponseBody 
    @RequestMapping(value = "/editQcData", method = RequestMethod.POST)  
    public DataRow editProc(@RequestBody Params params) {
    	// Only the permission is checked here; any parameter validation is left to editQcData.
    	authorityHelper.checkUrl("modify",params.getString("org_code"));
    	return qcClService.editQcData(params);
    }
    
    @ResponseBody 
    @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)  
    public DataTable getMtrlStdAtts(@RequestBody Params params) {
    	checkHelper.checkParams(params,new String[]{"org_code","mtrl_code"}, 3L);
    	authorityHelper.checkUrl("select",params.getString("org_code"));
    	// Standard attachments of the material, linked through the global_id of its qc_mtrl row,
    	// in the same way dt_atts links to projects.
    	String sql="select ims_atts.*  from ims_atts\n"
    			+ " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
    	DataTable mtrlAtts=masterDaoHelper.select(sql, params);
    	return mtrlAtts;
    }
    
    @Override
    protected DataRow internalImportData(DataRow params) {
        // Only the "import" step gets the extra checks; every other step goes straight to the base
        // import.
        if ("import".equals(params.getString("step"))) {
            DataRow result = super.internalImportData(params);
            // The base check runs on the result of the framework import and can add to its error
            // count.
            qcClService.importProcBaseCheck(params,result);
            // The sampling count check only runs when no errors have been counted, so a form with
            // errors returns without it.
            if (result.getInt("total_error_count") > 0) {
                return result;
            } else {
                qcClService.importProcSplCountCheck(params, result);
                return result;
            }
        }
        return super.internalImportData(params);
    }
    
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
    	// select_data holds the rows picked for printing; its first row decides below whether
    	// cl_code or mrb_code is bound.
    	checkHelper.checkParams(params,new String[]{"org_code","mg_type","label_temp_code","print_method","select_data"}, 3L);
    	authorityHelper.checkUrl("select",params.getString("org_code"));
    	DataTable selectData=params.getObject("select_data",DataTable.class);
        // The result row comes from the label template check, and print_datas is added to it
        // later.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        String mtrlSql="select qc_cl_lpn.*,bs_mtrl.mtrl_code,\n" + 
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
        		"left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n"
        		+ " where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code = :cl_code and qc_cl_lpn.seq in (:seq_list)";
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
        // mg_type selects the data source. 1 merges registered lpn rows with inspection lpn rows,
        // while 2 and 3 read only the inspection lpn rows. For any other value print_datas is
        // null.
        int mgType=params.getInt("mg_type");
        DataTable printDataTable=null;
        if(mgType==1) {
        	String sql="select bs_lpn_reg.*,\n" + 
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
        			"left join vi_updated_name on bs_lpn_reg.updated_by=vi_updated_name.user_code\n"
        			+ " where bs_lpn_reg.org_code = :org_code and bs_lpn_reg.lpn in (:lpn_list)";
        	// Registered lpn rows are looked up by the lpn values of the selected rows.
        	DataRow inParams=DataRowImpl.create();
        	List<String> lpnList= new ArrayList<>(16);
        	selectData.forEach(x->lpnList.add(x.getString("lpn")));
        	inParams.setObject("lpn_list", lpnList);
        	inParams.setObject("org_code", params.getObject("org_code"));
        	DataTable regLpnTable= masterDaoHelper.select(sql, inParams);
        	// The same parameter row is reused, so it is cleared to avoid carrying lpn_list into
        	// the next query.
        	inParams.clear();
			List<Object> seqList= new ArrayList<>(16);
        	selectData.forEach(x -> seqList.add(x.getObject("seq")));
			inParams.setObject("seq_list", seqList);
			inParams.setObject("org_code", params.getObject("org_code"));
			// rows coming from MRB processing are read from qc_mrb_lpn
            if(selectData.get(0).existsAndNotEmpty("mrb_code")){
                mtrlSql = mtrlMrbSql;
                inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
            }else{
                inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
            }
        	// mtrlSql has either been switched to the MRB query or left as the qc_cl_lpn query,
        	// and the matching code was bound just above.
        	DataTable qcLpnTable= masterDaoHelper.select(mtrlSql, inParams);
        	if(qcLpnTable.isNotEmpty()) {
        		qcLpnTable.forEach(x->{
        			// Each inspection row is matched by lpn. For example, registered rows [A qty
        			// 10, B qty 5] and inspection rows [A qty 8, C qty 3] give [B, A qty 8, C]: A
        			// is removed and re-added at the end, C is appended, and B is kept.
        			Optional<DataRowImpl> findFirst=regLpnTable.stream().filter(y->Objects.equals(y.getString("lpn"), x.getString("lpn"))).findFirst();
        			if(!findFirst.isPresent()) {
        				regLpnTable.add(x);
        			}else {
        				DataRow regLpnRow=findFirst.get();
        				// replace the registered row when its lpn_qty differs
        				if(NumberUtils.notEqual(regLpnRow.getNumeric("lpn_qty"),x.getNumeric("lpn_qty"))) {
        					regLpnTable.remove(regLpnRow);
        					regLpnTable.add(x);
        				}
        			}
        		});
        	}
        	// The merged table is labelled bs_lpn_reg, even though some of its rows come from
        	// qc_cl_lpn or qc_mrb_lpn.
        	printDataTable=regLpnTable;
        	printDataTable.setTableName("bs_lpn_reg");
        }else if(mgType==3){
        	// Types 3 and 2 build the same query; they differ only in the table name set below.
        	DataRow inParams=DataRowImpl.create();
			List<Object> seqList= new ArrayList<>(16);
        	selectData.forEach(x -> seqList.add(x.getObject("seq")));
			inParams.setObject("seq_list", seqList);
			inParams.setObject("org_code", params.getObject("org_code"));
            if(selectData.get(0).existsAndNotEmpty("mrb_code")){
                mtrlSql = mtrlMrbSql;
                inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
            }else{
                inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
            }
			printDataTable=  masterDaoHelper.select(mtrlSql, inParams);
			printDataTable.setTableName("qc_cl_lpn");
        }else if(mgType==2){
        	DataRow inParams=DataRowImpl.create();
			List<Object> seqList= new ArrayList<>(16);
        	selectData.forEach(x -> seqList.add(x.getObject("seq")));
			inParams.setObject("seq_list", seqList);
			inParams.setObject("org_code", params.getObject("org_code"));
            if(selectData.get(0).existsAndNotEmpty("mrb_code")){
                mtrlSql = mtrlMrbSql;
                inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
            }else{
                inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
            }
			printDataTable=  masterDaoHelper.select(mtrlSql, inParams);
			printDataTable.setTableName("qc_cl_lpn");
        }
        // For these two types the lot quantity on the label is the lpn quantity, for example
        // lpn_qty 50 gives lotno_qty 50.
        if(mgType==3||mgType==2) {
        	printDataTable.forEach(x->x.setObject("lotno_qty",x.getObject("lpn_qty")));
        }
        
        result.setObject("print_datas",printDataTable);
        // The request URI is added to params before the custom hook, which receives both params
        // and the result.
        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(()-> qcServiceIntercept.qcGetWebPrintDataApi(params,result));
        return result;
    }
}
