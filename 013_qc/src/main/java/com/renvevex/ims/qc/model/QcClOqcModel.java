/*
 * Serves OQC inspection records: qc_cl rows whose lau_type is 8, together with their inspection
 * items, LPN rows, process rows and attachments. The constructor sets up the master query, its
 * defaults and its checks, then adds the child models. Items get their own attachment child, which
 * is queried per item through :seq. Save, submit, unsubmit and confirm pass each row to
 * QcClService, and confirm also handles the sampling scheme, MRB creation, result pushing and a
 * custom interface call, in that order. The POST endpoints check parameters and URL authority
 * before they delegate to the services or run a query.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * OQC检查
 */
@DataModel(value = "qc/qcClOqc", supportAtt = true)
public class QcClOqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {
    /**
     * Used by the update check, the submit, unsubmit and confirm steps, and most endpoints; where
     * a method takes a type argument it gets 8, the same value the master query filters lau_type
     * on.
     */
    @Autowired
    private QcClService qcClService;
    /**
     * Called only from confirmRow, when is_mrb is "y" and cl_rs is 2.
     */
    @Autowired
    private QcMrbService qcMrbService;
    /**
     * Called only from confirmRow, to push the result when no MRB was created and sd_trx_code is
     * non-empty.
     */
    @Autowired
    private QcClCommonService qcClCommonService;
    /**
     * Reached only through checkHelper.checkCustomInterfaceCall as the last step of confirmRow.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * The order is master query, defaults, rules and auto code first, then the child models, each
     * fully set up before add attaches it.
     */
    public QcClOqcModel() {
        // beforeUpdateRow compares against this code, so checkQcCl runs for master rows and is
        // skipped for child-model rows.
        setModelCode("qc_cl");

        // Every lookup is a left join, so a qc_cl row is returned even when a user, material,
        // customer or MRB lookup is missing. The fixed where clause means this model only ever
        // lists lau_type 8 records.
        setBaseSelectSql("select qc_cl.*,\n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_cust.cust_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" +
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
                "left join ims_org on qc_cl.org_code = ims_org.org_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n" +
                "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n" +
                "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" +
                "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n" +
                "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
                "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n" +
                "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n" +
                "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n" +
                "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n" +
                " where qc_cl.lau_type = 8");

        // New master rows start at status and result 0 with all flags "n", so confirmRow will not
        // create an MRB unless is_mrb is later set to "y".
        setDefaultValueProvider(values ->{
            values.setInt("pack_cnt",0);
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

        setUpdateWhereColumns("sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat", "is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916", "tspl_type_code");

        addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));
        // mtrl_code is related to qc_mtrl rather than bs_mtrl; qc_mtrl is also the table the
        // master query joins for spl_type_code.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl",  CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",  CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type",  CoreUtils.bitOr(9L)));
        // cl_code is the value each child query binds as :cl_code, together with org_code.
        setAutoCodeColumns("cl_code");
        // Inspection items of a record; confirmRow reads them back as the "prjs" table when it
        // picks the sampling scheme.
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
        qcsClPrjModel.setBaseSelectSql("select qc_cl_prj.*,\n" +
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
                "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        // A new item starts with spl_count 1 and cleared sampling fields (aql, level, accept and
        // reject numbers), which the user or the service then fills.
        qcsClPrjModel.setDefaultValueProvider(values ->{
            values.setInt("spl_count",1);
            values.setNull("spl_ac");
            values.setNull("spl_re");
            values.setNull("spl_lev");
            values.setNull("aql");
            values.setInt("val_src_type",1);
        });
        qcsClPrjModel.setUpdateWhereColumns("spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac", "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs", "sub_mtrl_code");
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L)));
        // spl_count is given the same number rule and flag value as sd_mqty on the master.
        qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512 * 1L));
        // seq numbers items from 1 within a record; the attachment child binds it as :seq.
        qcsClPrjModel.setAutoIncColumnCode("seq");
        qcsClPrjModel.setAutoIncBaseNum(1);

        // Item attachments live in ims_atts and link to an item through its global_id in
        // att_ref_id. Nesting this model under the item model is what supplies :seq, so each item
        // lists only its own files.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
        qcsClPrjModel.add(dtAttsModel);
        add(qcsClPrjModel);

        // The SKU name join uses qc_cl.mtrl_code because the material comes from the parent
        // record, which is why qc_cl is joined here at all.
        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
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
        // lpn_rs starts at 0, like cl_rs on the master.
        qcsClLpnModel.setDefaultValueProvider(values ->{
            values.setInt("lpn_rs", 0);
            
        });
        qcsClLpnModel.setUpdateWhereColumns("sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs");

        qcsClLpnModel.setAutoIncColumnCode("seq");
        qcsClLpnModel.setAutoIncBaseNum(1);
        add(qcsClLpnModel);

        // No defaults, update columns or rules are set for process rows. Its inner joins drop any
        // process row that lacks a matching item (by spl_prj_code), parent record, LPN (lpn_seq to
        // seq) or bs_spl_prj row.
        SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
        qcClProcModel.setBaseSelectSql("select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" +
                "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" +
                "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" +
                "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" +
                "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
        add(qcClProcModel);
        // Record-level attachments, as enabled by supportAtt = true.
        add(new ImsAttsDataModel());
    }

    /**
     * A caller's own order is kept; without one, urgent records come first ("y" sorts after "n",
     * so desc puts it first), then the oldest.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The inherited handling runs before the service check.
        super.beforeUpdateRow(event);
        if (Objects.equals("qc_cl", event.getModel().getModelCode())) {
            qcClService.checkQcCl(event.getCurrentRow(), 8, event.getUpdateType());
        }
    }

    /**
     * The per-row work for confirm, submit and unsubmit is in confirmRow, submitRow and
     * unSubmitRow below.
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

    protected void submitRow(DataRow params, DataRow dataRow) {
        // The request params are not passed on; only the row and the type value 8 are.
        qcClService.submitRow(dataRow, 8);
    }

    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Unlike submitRow, both params and row are passed and no type value is given.
        qcClService.unSubmitRow(params, dataRow);
    }

    /**
     * The order matters: the service confirms first, then the sampling scheme is taken from the
     * items, then MRB or push, and the custom interface last.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        qcClService.confirmRow(dataRow);

        // If "prjs" is absent or empty, splSchCode stays null, the master's scheme is left as is
        // and updateQcRule is skipped.
        DataTable prjs = dataRow.getObject("prjs", DataTable.class);
        String sdTrxCode = dataRow.getString("sd_trx_code");
        String splSchCode = null;
        if(null != prjs && !prjs.isEmpty()){
            for (DataRow r : prjs.getRows()) {
                int splSchType = DataRowUtils.getIntOrOld(r, "spl_sch_type");
                // Example: items with spl_sch_type 4 and then 2, so the first is skipped and the
                // second sets the master's type to 2 and its code; the break stops later items
                // from overriding it.
                if(Arrays.asList(1, 2, 3, 5, 6).contains(splSchType)) {
                    //取第一个符合抽样类型的检验项目的抽样方案，覆盖单据的抽样方案与抽样类型
                    splSchCode = DataRowUtils.getStringOrOld(r, "spl_sch_code");
                    dataRow.setInt("spl_sch_type", splSchType);
                    dataRow.setString("spl_sch_code", splSchCode);
                    break;
                }
            }
        }
        // A matching item with an empty spl_sch_code still overwrites the master's type and code
        // above, but then the rule update does not run.
        if (StringUtils.isNotEmpty(splSchCode))
            qcClService.updateQcRule(dataRow, 8);

        // The two branches exclude each other: when an MRB is created, the result is not pushed
        // even if sd_trx_code is set.
        if (Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2) {
            qcMrbService.addMrb(dataRow);
        } else if (StringUtils.isNotEmpty(sdTrxCode)) {
            qcClCommonService.pushQcResult(dataRow, 8,false);
        }
        // Runs on every confirm, whichever branch above was taken.
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForClAuditApi(dataRow));
    }

    @ResponseBody
    @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
    public DataRow selectQcClData(@RequestBody Params params) {

        // check_type must be present before getInt reads it. The authority check uses org_code
        // from the same params.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        authorityHelper.checkUrl("select", params.getString("org_code"));

        // Values 1 to 4 each map to one service query; any other value throws, with the value in
        // the message.
        if (checkType == 1) {
            return qcClService.getPrjDataAndComplexMtrl(params, 8);
        } else if (checkType == 2) {
            return qcClService.getMtrlParams(params, 8);
        } else if (checkType == 3) {
            return qcClService.getAcre(params, 8);
        } else if (checkType == 4) {
            return qcClService.get1916Result(params, 8);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
        }
    }

    @ResponseBody
    @RequestMapping(value = "/queryProc", method = RequestMethod.POST)
    public DataTable queryProc(@RequestBody Params params) {
        // All three keys are required before the process query runs.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcClService.queryProc(params);
    }

    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {

        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        // Splitting changes data, so "modify" authority is checked, not "select".
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        return qcClService.splitLpn(params, 8);
    }

    @ResponseBody
    @RequestMapping(value = "/editQcData", method = RequestMethod.POST)
    public DataRow editProc(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.editQcData(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
    public DataTable getMtrlStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));

        // Uses the same global_id to att_ref_id link as item attachments, but on the qc_mtrl
        // record, so it returns the material's standard files; the named parameters are bound from
        // params.
        String sql = "select ims_atts.*  from ims_atts\n" +
                " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
        DataTable mtrlAtts = masterDaoHelper.select(sql,params);
        return mtrlAtts;
    }

    @Override
    protected DataRow internalImportData(DataRow params) {
        // Only the "import" step adds the extra checks; every other step goes straight to the
        // inherited import.
        if("import".equals(params.getString("step"))){
            DataRow result =  super.internalImportData(params);
            qcClService.importProcBaseCheck(params,result);
            // The base check has to pass before the sample count check runs. For example, a
            // total_error_count of 3 returns the result with those errors and skips
            // importProcSplCountCheck.
            if(result.getInt("total_error_count") >0) return result;
            qcClService.importProcSplCountCheck(params,result);
            return result;
        }
        return super.internalImportData(params);
    }
}
