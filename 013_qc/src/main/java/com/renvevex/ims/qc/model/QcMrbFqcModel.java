/*
 * Runs the FQC material review (MRB) document on qc_mrb, with submit, unsubmit and confirm, plus
 * extra POST endpoints for LPN picking, splitting and label printing. The master query is built
 * per request from the menu_code that beforeSelect copies into the fixed params. Sub-models load
 * the picked and unpicked LPN rows, the check-list projects and the attachments. Updates to an
 * audited MRB are refused. Confirming a row delegates to QcMrbService, then may push the result
 * downstream and calls the custom intercept hook. Most endpoints check required params and URL
 * authority for the org before delegating to a service.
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
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "qc/qcMrbFqc", supportAtt = true)
public class QcMrbFqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    @Autowired
    private QcMrbService qcMrbService;
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private QcClService qcClService;
    @Autowired
    private MesMoLbService mesMoLbService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Project-specific hook, always called through checkHelper.checkCustomInterfaceCall after
     * confirm and after print-data assembly.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * The master model is qc_mrb. Sub-models are added in this order: picked LPNs, unpicked LPNs,
     * check-list projects, attachments.
     */
    public QcMrbFqcModel() {

        setModelCode("qc_mrb");
        // Builds the SQL on every select. The WHERE on bs_phase.phase_type drops MRBs whose check
        // list, order or phase can't be joined, because a NULL phase_type fails the IN test.
        setBaseSelectSqlProvider(eventObject -> {

            final StringBuilder bsSql = new StringBuilder("select qc_mrb.*,\n" +
                    "bs_mtrl.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc," +
                    "bs_mtrl.mg_type, bs_mtrl.is_use_sku, bs_cust.cust_name, bs_cust.cust_code, qc_cl.inspect_loc_code, qc_cl.sd_mqty, qc_cl.sd_date, qc_cl.sd_trx_code, qc_cl.cl_lb_type,\n" +
                    "ims_org.org_name,bs_store.store_name,\n" +
                    "au_user.user_name audit_user_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                    "from\n" +
                    "qc_mrb \n" +
                    "left join vi_created_name on qc_mrb.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on qc_mrb.updated_by=vi_updated_name.user_code\n" +
                    "left join ims_org on qc_mrb.org_code = ims_org.org_code \n" +
                    "left join ims_user au_user on qc_mrb.audit_user = au_user.user_code\n" +
                    "left join qc_cl on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                    "left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_mrb.bad_store_code \n" +
                    "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                    "left join bs_mo on qc_cl.org_code = bs_mo.org_code and bs_mo.mo_code = qc_cl.mo_code\n" +
                    "left join bs_phase on qc_cl.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n" +
                    "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code where bs_phase.phase_type in (1,2,3) \n");
            // Set by beforeSelect; if no menu code was given, the extra lau_type filter is
            // skipped.
            final String menuCode = eventObject.getFixedParams().getString("menu_code");
            // QC1500.002 FQC检测确认
            if ("qc1500.002".equals(menuCode)) {
                // Under FQC confirm menu qc1500.002, only check lists with lau_type 7 are listed.
                // The menu code is compared in lower case, so any other case skips the filter.
                bsSql.append(" and qc_cl.lau_type = 7");
            }

            return bsSql.toString();
        });
        // Defaults for a new MRB: nothing picked yet, not picking-complete, not audited.
        setDefaultValueProvider(values -> {
            values.setNumeric("pick_qty", BigDecimal.ZERO);
            values.setInt("mrb_rs", 0);
            values.setInt("pick_scan_type", 1);
            values.setString("is_pick_cmp", "n");
            values.setString("is_audit", "n");
            values.setInt("nglb_flowto", 1);
        });

        // The picked LPNs (is_pick = 'y') of one MRB, joined through qc_mrb and qc_cl to resolve
        // the SKU name for the check list's material.
        final SubDataModel qcMrbLpnYesModel = new SubDataModel("qc_mrb_lpn_y");
        qcMrbLpnYesModel.setTableName("qc_mrb_lpn");
        qcMrbLpnYesModel.setBaseSelectSql("select qc_mrb_lpn.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl_sku_hd.sku_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mrb_lpn\n" +
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n" +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n" +
                "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'y' ");


        add(qcMrbLpnYesModel);

        // Same query as qc_mrb_lpn_y on the same table, but for unpicked rows (is_pick = 'n').
        // Together the two split every LPN of the MRB by pick state.
        final SubDataModel qcMrbLpnNotModel = new SubDataModel("qc_mrb_lpn_n");
        qcMrbLpnNotModel.setTableName("qc_mrb_lpn");
        qcMrbLpnNotModel.setBaseSelectSql("select qc_mrb_lpn.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl_sku_hd.sku_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mrb_lpn\n" +
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n" +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n" +
                "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'n' ");

        add(qcMrbLpnNotModel);

        // Check-list projects are bound by :cl_code rather than :mrb_code, so they belong to the
        // MRB's source check list.
        final SubDataModel qcClPrjModel = new SubDataModel("qc_cl_prj");
        qcClPrjModel.setBaseSelectSql("select qc_cl_prj.*,\n" +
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

        add(qcClPrjModel);

        // Attachment sub-model, matching supportAtt = true on the annotation.
        add(new ImsAttsDataModel());
    }

    @Override
    public void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {

        // Must run before the SQL provider, which reads menu_code from these same fixed params.
        fixedParams.setString("menu_code", selectParams.getMenuCode());
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {

        // Only updates to the master qc_mrb row are checked here; sub-model rows and inserts go
        // straight to the parent handler.
        final var isUpdate = Objects.equals("update", event.getUpdateType());
        if (isUpdate && Objects.equals("qc_mrb", event.getModel().getModelCode())) {

            // MRB主表检查已审核
            event.getCurrentRow().setString("mrb_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "mrb_code"));
            // mrb_code and org_code are written back as current values from
            // DataRowUtils.getStringOrOld, so both keys are present on the row passed to the
            // lookup below.
            event.getCurrentRow().setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));

            // Reads the stored MRB row, so the audit flag comes from the database and not from
            // what the client sent.
            var dataRowDb = checkHelper.checkData("qc_mrb", event.getCurrentRow(),
                    1L);

            if (Objects.equals("y", dataRowDb.getString("is_audit"))) {

                // An audited MRB (is_audit = 'y') can't be edited; the message names its mrb_code.
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116",
                        new Object[]{dataRowDb.getString("mrb_code")}));
            }
        }

        // Runs the parent handling only after the audit check has passed.
        super.beforeUpdateRow(event);
    }

    /**
     * The confirm, submit and unSubmit entry points each call the MasterDataModel internal flow,
     * which in turn calls the row-level overrides such as confirmRow.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    public DataRow submit(final Params params) {
        return internalSubmit(params);
    }

    public DataRow unSubmit(final Params params) {

        return internalUnSubmit(params);
    }

    /**
     * Called for each row being confirmed. The service confirm runs first, then the downstream
     * push, then the custom hook.
     */
    @Override
    public void confirmRow(DataRow params, DataRow dataRow) {
        qcMrbService.confirmRow(dataRow);

        // 推送下游
        final DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));

        // Loads the MRB's source check list by org_code and cl_code to see whether it came from a
        // transaction.
        final DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
        // Results are pushed downstream only when the check list has a non-empty sd_trx_code;
        // otherwise confirming just updates the MRB.
        if (clRow.existsAndNotEmpty("sd_trx_code")) {
            qcClCommonService.pushQcResult(dataRow, 7, true);
        }

        // 调用自定义接口
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForMrbAuditApi(dataRow));
    }

    @ResponseBody
    @RequestMapping(value = "/getMrbLpnData", method = RequestMethod.POST)
    public DataRow getMrbLpnData(@RequestBody Params params) {
        // Both org_code and mrb_code are required. A read-only lookup needs only select rights for
        // the org.
        checkHelper.checkParams(params, new String[]{
                "org_code",
                "mrb_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));

        return qcMrbService.getMrbLpnData(params);
    }

    @ResponseBody
    @RequestMapping(value = "/pickLpn", method = RequestMethod.POST)
    public void pickLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{
                "org_code",
                "mrb_code"}, 3L);
        // Picking changes LPN state, so it needs modify rights for the org.
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        qcMrbService.pickLpn(params);
    }

    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        // Splitting also needs mtrl_code, which the other LPN endpoints don't require.
        checkHelper.checkParams(params, new String[]{
                "org_code",
                "mrb_code",
                "mtrl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        return qcMrbService.splitLpn(params);
    }

    @ResponseBody
    @RequestMapping(value = "/pickComplete", method = RequestMethod.POST)
    public void pickComplete(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{
                "org_code",
                "mrb_code"}, 3L);
        // Marks picking as complete for the MRB; needs modify rights for the org.
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        qcMrbService.pickComplete(params);
    }

    /**
     * 打印数据
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // select_data must hold at least one row: only the first row's lpn is used to look up the
        // label and its print template.
        checkHelper.checkParams(params, new String[]{
                "org_code",
                "print_method",
                "select_data"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));

        final DataTable selectData = params.getObject("select_data", DataTable.class);
        final DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("lb_code", selectData.get(0).getString("lpn"));

        // Gets both the template code (a_print_temp_code) and the print rows (ds_mo_lb_print) for
        // that label from the MES label service.
        final DataRow mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);

        // The template code is placed into params before checkLabelTempData, which reads
        // label_temp_code from them.
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        final DataRow result = bsLabelPrintService.checkLabelTempData(params);

        DataTable printDataTable = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        // Renames the print table to mes_mo_lb before it is returned under print_datas.
        printDataTable.setTableName("mes_mo_lb");

        result.setObject("print_datas", printDataTable);

        // 记录来源页面
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(
                () -> qcServiceIntercept.qcGetWebPrintDataApi(params, result));

        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/getClStdAtts", method = RequestMethod.POST)
    public DataTable getClStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params,
                new String[]{"org_code",
                        "cl_code"},
                3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));

        // Attachments belong to the check list itself: ims_atts.att_ref_id matches
        // qc_cl.global_id, looked up by org_code and cl_code.
        final String sql = "select ims_atts.*  from ims_atts\n" +
                " join qc_cl on qc_cl.global_id=ims_atts.att_ref_id " +
                "where qc_cl.org_code=:org_code and qc_cl.cl_code=:cl_code ";
        var clAtts = masterDaoHelper.select(sql, params);

        return clAtts;
    }
}
