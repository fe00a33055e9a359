/*
 * Serves one kind of quality-check record: the master query keeps only qc_cl rows with lau_type =
 * 10, and the same literal 10 is passed to every QcClService call that takes a type. The
 * constructor sets the master SQL, defaults, verification rules and auto-code column, then
 * attaches sub-models for projects (with their own attachments), lpn rows, proc rows and record
 * attachments. The inherited MasterDataModel flow calls the hooks overridden here (beforeSelect,
 * beforeUpdateRow, the per-row submit, unsubmit and confirm steps, import), and these hand the row
 * work to the injected services. The extra POST endpoints each check permission on org_code before
 * delegating.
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

/**
 * The data model is registered under the "qc/qcClReturnMtrlQc" path with attachment support
 * enabled; the endpoints below are mapped relative to it.
 */
@DataModel(value = "qc/qcClReturnMtrlQc", supportAtt = true)
public class QcClReturnMtrlQcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation,
        ConfirmOperation {

    /**
     * Services injected by Spring; the constructor never touches them, so they are used only once
     * the hooks and endpoints run.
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

    public QcClReturnMtrlQcModel() {
        // The model code "qc_cl" is the value beforeUpdateRow compares against to tell master rows
        // from sub-model rows.
        setModelCode("qc_cl");
        //language = off
        setBaseSelectSql("select qc_cl.*,\n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_sup.sup_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" +
                "ims_org.org_name,bs_mtrl_sku_hd.sku_name,\n" +
                "au_user.user_name audit_user_name,\n" +
                "sd_user.user_name sd_user_name,\n" +
                "cl_user.user_name cl_user_name,\n" +
                "unsd_user.user_name unsd_user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "qc_cl left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org on qc_cl.org_code = ims_org.org_code \n"+
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n"+
                "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n" +
                "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" +
                "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n" +
                "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_sup on qc_cl.sup_code = bs_sup.sup_code\n" +
                "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n" +
                "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n" +
                "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n" +
                "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n" +
                " where qc_cl.lau_type = 10");
        //language = on
        setDefaultValueProvider((values) -> {
            // Defaults applied to new master rows: counters and statuses start at 0, the y/n flags
            // start at "n", and tspl_ctrl and cl_lb_type get the values set here.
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
        // Columns handed to the framework's update-where setting for the master row.
        setUpdateWhereColumns(new String[]{
                "sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat", "is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916"
        });
        // The flag arguments on these rules are passed unchanged to the framework rule classes.
        addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(
                9L
        )));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(
                9L
        )));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(
                9L
        )));
        addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(
                9L
        )));
        // cl_code is filled by the framework's auto-code mechanism, so callers need not supply it
        // for new records.
        setAutoCodeColumns(new String[]{"cl_code"});


        // Project sub-model; its query is bound by :org_code and :cl_code, so it returns only the
        // project rows of a single record.
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
        //language = off
        qcsClPrjModel.setBaseSelectSql(
                "select qc_cl_prj.*,\n" +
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
                        "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code"
        );
        //language = on
        qcsClPrjModel.setDefaultValueProvider((values) -> {
            // New project rows start with spl_count 1 and val_src_type 1. The acceptance,
            // rejection, level and aql fields are cleared to null rather than left to table
            // defaults.
            values.setInt("spl_count", 1);
            values.setNull("spl_ac");
            values.setNull("spl_re");
            values.setNull("spl_lev");
            values.setNull("aql");
            values.setInt("val_src_type", 1);
        });
        qcsClPrjModel.setUpdateWhereColumns(new String[]{
                "spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac","spl_re","spl_sch_code","val_src_type","spl_lev","spl_item_rs","sub_mtrl_code"
        });
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(
                9L
        )));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(
                9L
        )));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(
                9L
        )));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(
                9L
        )));
        // The same number rule type used on sd_mqty is applied to spl_count, with the same flag.
        qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));
        // seq numbers the project rows within a record and starts from 1. The attachment query
        // below and the proc query's lpn join both match on a seq column.
        qcsClPrjModel.setAutoIncColumnCode("seq");
        qcsClPrjModel.setAutoIncBaseNum(1);

        // Attachment sub-model nested under the project model and stored in ims_atts; the inner
        // join on global_id = att_ref_id, together with :seq, limits it to the attachments of one
        // project row.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        //language = off
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
        //language = on
        qcsClPrjModel.add(dtAttsModel);
        add(qcsClPrjModel);
        // Lpn sub-model. qc_cl is joined only to supply mtrl_code, because the SKU-name lookup
        // needs the material and lpn rows do not carry it in this query.
        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
        //language = off
        qcsClLpnModel.setBaseSelectSql("select qc_cl_lpn.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "bs_mtrl_sku_hd.sku_name \n" +
                "from qc_cl_lpn\n" +
                "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n" +
                "left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" +
                "where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code=:cl_code");
        //language = on
        qcsClLpnModel.setDefaultValueProvider(values -> values.setInt("lpn_rs", 0));
        // New lpn rows default lpn_rs to 0; lpn rows are also numbered by seq from 1.
        qcsClLpnModel.setUpdateWhereColumns(new String[]{
                "sku_code", "lotno", "lpn","lpn_qty","init_lqty","lpn_rs"
        });

        qcsClLpnModel.setAutoIncColumnCode("seq");
        qcsClLpnModel.setAutoIncBaseNum(1);
        add(qcsClLpnModel);

        // Proc sub-model, read-only in this class: it has no defaults or rules. Its inner joins
        // drop any proc row that lacks a matching project by spl_prj_code, a master record, an lpn
        // row whose seq equals lpn_seq, or a bs_spl_prj entry. Missing material or NG-item names
        // only come back as null.
        SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
        //language = off
        qcClProcModel.setBaseSelectSql("select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" +
                "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" +
                "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" +
                "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" +
                "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
        //language = on
        add(qcClProcModel);

        // Attachments of the master record itself, separate from the per-project attachments
        // above.
        add(new ImsAttsDataModel());
    }

    /**
     * When the caller gives no ordering, rows with is_urgent "y" sort before "n", and within each
     * group the oldest records come first. An explicit orderBy is left untouched.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }
    }

    /**
     * super runs first so the inherited checks apply before the service check. Only master rows
     * (model code "qc_cl") go to checkQcCl, together with the literal 10 and the update type; rows
     * of the sub-models skip it.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        if (Objects.equals("qc_cl", event.getModel().getModelCode())) {
            qcClService.checkQcCl(event.getCurrentRow(), 10, event.getUpdateType());
        }
    }

    /**
     * Public confirm, submit and unsubmit entry points; each returns whatever the matching
     * inherited internal method returns.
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
     * Per-row submit hook: only the row and the literal 10 reach the service, so the params
     * argument is ignored here.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        qcClService.submitRow(dataRow, 10);
    }

    /**
     * Unlike submitRow, this passes the request params along with the row and no type literal.
     */
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        qcClService.unSubmitRow(params, dataRow);
    }

    /**
     * The order is fixed: confirm the row, queue its transaction with type 10 and false, push the
     * result only when sd_trx_code is neither null nor empty, and finally run the custom audit
     * interface through checkHelper. A row without sd_trx_code is confirmed and queued but not
     * pushed.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        qcClService.confirmRow(dataRow);
        qcClService.insertTrxQueue(dataRow, 10, false);
        String sdTrxCode = dataRow.getString("sd_trx_code");
        if (StringUtils.isNotEmpty(sdTrxCode)) {
            qcClCommonService.pushQcResult(dataRow, 10, false);
        }
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForClAuditApi(dataRow));
    }

    /**
     * check_type is validated before getInt reads it, and the select permission is checked for the
     * request's org_code. Values 1 to 4 each pick one service lookup (for example 3 returns
     * getAcre's result). Any other value, such as 5, reaches the throw, and the message includes
     * the rejected number.
     */
    @ResponseBody
    @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
    public DataRow selectQcClData(@RequestBody Params params) {
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        authorityHelper.checkUrl("select", params.getString("org_code"));
        if (checkType == 1) {
            return qcClService.getPrjDataAndComplexMtrl(params, 10);
        } else if (checkType == 2) {
            return qcClService.getMtrlParams(params, 10);
        } else if (checkType == 3) {
            return qcClService.getAcre(params, 10);
        }else if (checkType == 4) {
            return qcClService.get1916Result(params, 10);
        }
        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
    }

    /**
     * Requires org_code, mtrl_code and cl_code, and select permission, before the proc rows are
     * fetched through the service.
     */
    @ResponseBody
    @RequestMapping(value = "/queryProc", method = RequestMethod.POST)
    public DataTable queryProc(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcClService.queryProc(params);
    }

    /**
     * The same three parameters are required as for queryProc, but splitting lpn rows changes
     * data, so the modify permission is checked instead and the type literal 10 is passed on.
     */
    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitLpn(params, 10);
    }

    /**
     * Mapped as /editQcData. Unlike the neighbouring endpoints it has no checkParams step: only
     * the modify permission check on org_code runs before the params go to the service.
     */
    @ResponseBody
    @RequestMapping(value = "/editQcData", method = RequestMethod.POST)
    public DataRow editProc(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.editQcData(params);
    }

    /**
     * Returns the standard attachments of the material's qc_mtrl record, matched through its
     * global_id. An empty table comes back when the material has no qc_mtrl row or no attachments.
     */
    @ResponseBody
    @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
    public DataTable getMtrlStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        //language = off
        String sql="select ims_atts.*  from ims_atts\n" +
                " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
        //language = on
        DataTable mtrlAtts = masterDaoHelper.select(sql, params);
        return mtrlAtts;
    }

    /**
     * Only the "import" step adds the service checks; any other step, including a missing step
     * (equals on the literal handles null), goes straight to the inherited import. After the
     * inherited import, the base check runs first; if it reports any errors in total_error_count
     * the result returns at once, so the spl-count check runs only on data that passed the base
     * check.
     */
    @Override
    protected DataRow internalImportData(DataRow params) {
        if("import".equals(params.getString("step"))) {
            DataRow result = super.internalImportData(params);
            qcClService.importProcBaseCheck(params, result);
            if (result.getInt("total_error_count") > 0) {
                return result;
            }
            qcClService.importProcSplCountCheck(params, result);
            return result;
        }else{
            return super.internalImportData(params);
        }
    }
}
