/*
 * Exposes the qc_cl inspection records through a master data model. The base query keeps only rows
 * with lau_type 7 whose order phase has phase_type 1, 2 or 3. Child models are attached for
 * project lines, LPN lines, process records and attachments. Validation, submit, unsubmit and
 * confirm are handed to QcClService, most calls passing the same 7 that the base query filters on.
 * Confirm also picks a sampling scheme and then either opens an MRB or pushes the result. The
 * extra POST endpoints each call authorityHelper.checkUrl before they hand off to a service or run
 * a query.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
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

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under the "qc/qcClFqc" key. The three operation interfaces are met by the public
 * confirm, submit and unSubmit methods below, which pass through to helpers inherited from the
 * parent class.
 */
@DataModel(value = "qc/qcClFqc", supportAtt = true)
public class QcClFqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Injected services. qcClService does the validation, submit, unsubmit and confirm work and
     * backs most endpoints. The other five are used only inside confirmRow or getPrintData.
     */
    @Autowired
    private QcClService qcClService;
    @Autowired
    private QcMrbService qcMrbService;
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private MesMoLbService mesMoLbService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * Everything here is set once per instance: the master query, defaults, update columns,
     * verification rules, auto-coded key and four child models plus an attachment model.
     */
    public QcClFqcModel() {
        setModelCode("qc_cl");
        // The WHERE clause tests bs_phase.phase_type, which is reached through two left joins. A
        // record whose mo_code has no bs_mo row, or whose order has no bs_phase row, yields NULL
        // there and drops out. Those left joins therefore act as required matches.
        setBaseSelectSql("select qc_cl.*,\n"
                + "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_cust.cust_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n"
                + "ims_org.org_name,bs_mtrl_sku_hd.sku_name,sd_wp.wp_code sd_wp_name,qc_wp.wp_name qc_wp_name,\n"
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
                + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n"
                + "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n"
                + "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n"
                + "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n"
                + "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n"

                + "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n"
                + "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n"
                + "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n"
                + "left join bs_wp sd_wp on sd_wp.org_code = qc_cl.org_code and sd_wp.wp_code = qc_cl.sd_wp_code\n"
                + "left join bs_wp qc_wp on qc_wp.org_code = qc_cl.org_code and qc_wp.wp_code = qc_cl.qc_wp_code\n"
                + "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n"
                + "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n"
                + "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n"
                + "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n"
                + "left join bs_mo on qc_cl.org_code = bs_mo.org_code and bs_mo.mo_code = qc_cl.mo_code\n"
                + "left join bs_phase on qc_cl.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n"
                + "where bs_phase.phase_type in (1,2,3) and qc_cl.lau_type = 7");
        // New master rows start with counters and status fields at 0, the four y/n flags at "n",
        // tspl_ctrl at 2 and cl_lb_type at 1.
        setDefaultValueProvider((values) -> {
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
        // Four of these columns also carry verification rules just below: sd_mqty, mtrl_code,
        // sup_code and tspl_type_code.
        setUpdateWhereColumns("sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat", "is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916", "tspl_type_code");
        // mtrl_code is verified against qc_mtrl, while the select joins bs_mtrl only for names.
        // Each relation rule here uses the same flag value as the project-line rules.
        addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(9L)));
        // cl_code is generated automatically. It is the key that every child query binds as
        // :cl_code, alongside :org_code.
        setAutoCodeColumns("cl_code");

        // Project lines of one record, selected by the parent key pair :org_code and :cl_code.
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
        qcsClPrjModel.setBaseSelectSql("select qc_cl_prj.*,\n"
                + "bs_spl_prj.spl_prj_name,\n"
                + "qc_spl_sch.spl_sch_name,\n"
                + "qc_spl_sch.spl_sch_type,\n"
                + "vi_bs_spl_tool.spl_tool_name,\n"
                + "bs_mtrl.mtrl_name sub_mtrl_name,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_cl_prj\n"
                + "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n"
                + "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n"
                + "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n"
                + "left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n"
                + "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n"
                + "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n"
                + "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        // A new project line starts with spl_count 1 and val_src_type 1. Its acceptance,
        // rejection, level and aql columns are set explicitly to null.
        qcsClPrjModel.setDefaultValueProvider((values) -> {
            values.setInt("spl_count", 1);
            values.setNull("spl_ac");
            values.setNull("spl_re");
            values.setNull("spl_lev");
            values.setNull("aql");
            values.setInt("val_src_type", 1);
        });
        qcsClPrjModel.setUpdateWhereColumns("spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac", "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs", "sub_mtrl_code");
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));
        // seq numbers project lines from 1. The dt_atts query filters on seq, so each seq value
        // ties attachments to one specific line.
        qcsClPrjModel.setAutoIncColumnCode("seq");
        qcsClPrjModel.setAutoIncBaseNum(1);

        // The dt_atts model reads and writes ims_atts under another name. Its inner join from
        // qc_cl_prj.global_id to att_ref_id, plus the org, cl and seq filters, limits it to
        // attachments of a single project line.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n"
                + "from ims_atts\n"
                + "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n"
                + " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id"
                + " where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
        // dt_atts is nested under the project model rather than the master, which matches its need
        // for :seq.
        qcsClPrjModel.add(dtAttsModel);
        add(qcsClPrjModel);

        // qc_cl is joined back here only to supply mtrl_code for the bs_mtrl_sku_hd lookup. None
        // of its columns are selected.
        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
        qcsClLpnModel.setBaseSelectSql("select qc_cl_lpn.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name,\n"
                + "bs_mtrl_sku_hd.sku_name \n"
                + "from qc_cl_lpn\n"
                + "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
                + "left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n"
                + "left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n"
                + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n"
                + "where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code=:cl_code");
        // New LPN lines start with lpn_rs 0. seq is auto-numbered from 1, and qc_cl_proc links to
        // it through lpn_seq.
        qcsClLpnModel.setDefaultValueProvider((values) -> {
            values.setInt("lpn_rs", 0);
        });
        qcsClLpnModel.setUpdateWhereColumns("sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs");
        qcsClLpnModel.setAutoIncColumnCode("seq");
        qcsClLpnModel.setAutoIncBaseNum(1);
        add(qcsClLpnModel);

        // The joins from qc_cl_proc are inner joins. A process row is listed only when a project
        // line with the same spl_prj_code, the master record, an LPN line with seq equal to
        // lpn_seq, and the bs_spl_prj entry all exist. This model sets no defaults and no
        // auto-increment column.
        SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
        qcClProcModel.setBaseSelectSql("select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,"
                + "bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n"
                + "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n"
                + "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n"
                + "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n"
                + "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code "
                + "left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code "
                + "left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code "
                + "where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
        add(qcClProcModel);

        // Attachment model at master level, next to the child models above.
        add(new ImsAttsDataModel());
    }

    /**
     * The default order applies only when the caller sends none; any caller-supplied order
     * replaces it entirely. With "y"/"n" flags, descending puts "y" first. Rows (n, day1), (y,
     * day3) and (y, day2) come out as (y, day2), (y, day3), (n, day1).
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Parent checks run first. Only rows of the master model reach checkQcCl; rows of
        // qc_cl_prj and the other children skip it.
        super.beforeUpdateRow(event);
        if (Objects.equals("qc_cl", event.getModel().getModelCode())) {
            qcClService.checkQcCl(event.getCurrentRow(), 7, event.getUpdateType());
        }
    }

    @Override
    public DataRow confirm(Params params) {
        // The public operations do no work of their own and return whatever the inherited internal
        // helpers return.
        return internalConfirm(params);
    }

    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        // The request params are ignored here; only the row and 7 go to the service.
        qcClService.submitRow(dataRow, 7);
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Unlike submitRow, this passes the request params through and no 7.
        qcClService.unSubmitRow(params, dataRow);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // The service confirm runs before the scheme lookup, and sd_trx_code is read right after
        // it. When prjs is null or empty no scheme is chosen and updateQcRule is skipped. For
        // example, with project types [4, 2, 1] the second line (type 2) wins, and its code and
        // type are copied onto the master row.
        qcClService.confirmRow(dataRow);
        DataTable prjs = dataRow.getObject("prjs", DataTable.class);
        String sdTrxCode = dataRow.getString("sd_trx_code");
        String splSchCode = null;
        // take the sampling scheme of the first project whose scheme type is one of the listed ones
        if (null != prjs && !prjs.isEmpty()) {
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
        // The chosen type and code are already set on dataRow when updateQcRule runs. If the
        // chosen line has an empty spl_sch_code, the type is still copied but the rule update is
        // skipped.
        if (StringUtils.isNotEmpty(splSchCode)) {
            qcClService.updateQcRule(dataRow, 7);
        }
        // The two branches are exclusive. When is_mrb is "y" and cl_rs is 2, an MRB is added and
        // nothing is pushed, even with an sd_trx_code. Otherwise the result is pushed only when
        // sd_trx_code is non-empty.
        if (Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2) {
            qcMrbService.addMrb(dataRow);
        } else if (StringUtils.isNotEmpty(sdTrxCode)) {
            qcClCommonService.pushQcResult(dataRow, 7, false);
        }
        // The custom hook runs last, after the service confirm, rule update and MRB or push steps.
        checkHelper.checkCustomInterfaceCall(()
                -> qcServiceIntercept.qcSaveForClAuditApi(dataRow));

    }

    /**
     * check_type is required and chooses the lookup. For example, 3 routes to getAcre. Any value
     * outside 1 to 4 raises a BusinessException whose message includes that value.
     */
    @ResponseBody
    @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
    public DataRow selectQcClData(@RequestBody Params params) {
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        authorityHelper.checkUrl("select", params.getString("org_code"));
        if (checkType == 1) {
            return qcClService.getPrjDataAndComplexMtrl(params, 7);
        } else if (checkType == 2) {
            return qcClService.getMtrlParams(params, 7);
        } else if (checkType == 3) {
            return qcClService.getAcre(params, 7);
        } else if (checkType == 4) {
            return qcClService.get1916Result(params, 7);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
        }
    }

    /**
     * Requires org_code, mtrl_code and cl_code and read permission on the organisation before the
     * service builds the process table.
     */
    @ResponseBody
    @RequestMapping(value = "/queryProc", method = RequestMethod.POST)
    public DataTable queryProc(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code","mtrl_code","cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcClService.queryProc(params);
    }

    /**
     * Takes the same three required keys as queryProc but checks "modify" rather than "select"
     * permission, since the service changes LPN data.
     */
    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code","mtrl_code","cl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitLpn(params, 7);
    }

    /**
     * No checkParams call is made here; apart from the authority check, all input goes to
     * editQcData as received.
     */
    @ResponseBody
    @RequestMapping(value = "/editQcData", method = RequestMethod.POST)
    public DataRow editProc(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.editQcData(params);
    }

    /**
     * Returns attachments linked to the material's qc_mtrl row, matched by global_id to
     * att_ref_id. The table is empty when the material has none.
     */
    @ResponseBody
    @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
    public DataTable getMtrlStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code","mtrl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        String sql = "select ims_atts.*  from ims_atts\n"
                + " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
        DataTable mtrlAtts = masterDaoHelper.select(sql, params);
        return mtrlAtts;
    }

    @Override
    protected DataRow internalImportData(DataRow params) {
        // Only the "import" step adds the two service checks; every other step goes straight to
        // the parent import. The base check runs first. If it leaves total_error_count above 0,
        // say 3, the result is returned before importProcSplCountCheck runs.
        if ("import".equals(params.getString("step"))) {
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

    /**
     * Builds label print data from the selected rows. Each row's lpn is passed as lb_code to the
     * label-template lookup, and the returned rows are gathered into one table.
     */
    @ResponseBody
    @PostMapping(value = "/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "print_method", "select_data"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataTable printDataTable = new DataTable();
        selectData.forEach(x -> {
            DataRow printParams = DataRowImpl.create();
            printParams.setString("org_code", params.getString("org_code"));
            printParams.setString("lb_code", x.getString("lpn"));
            DataRow mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
            // label_temp_code is overwritten on every pass, so checkLabelTempData sees the last
            // row's template. With an empty select_data the loop adds no rows and leaves
            // label_temp_code unchanged.
            params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
            DataTable molbTable = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
            printDataTable.addRows(molbTable.getRows());
        });
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // The gathered rows are named mes_mo_lb before being placed in the result as print_datas.
        printDataTable.setTableName("mes_mo_lb");
        result.setObject("print_datas", printDataTable);
        // cur_uri is put into params before the custom hook runs, so the hook receives the request
        // URI along with the result built above.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(()
                -> qcServiceIntercept.qcGetWebPrintDataApi(params, result));
        return result;
    }

}
