/*
 * Backs the nonconforming-product handling screen, whose records live in qc_mrb and are tied to
 * inspection lots in qc_cl. The constructor sets up the header query, which applies a per-user
 * visibility filter, along with new-record defaults and four sub-models: picked pallets, unpicked
 * pallets, the lot's inspection items and attachments. beforeUpdateRow refuses edits to audited
 * headers. confirmRow checks pallets accepted by special acceptance for a missing split, then
 * queues transactions, pushes the result and calls a custom hook. Each POST endpoint checks its
 * required params and org-level authority before handing picking, splitting, attachment lookup or
 * print-data assembly to services.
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
import com.renvevex.ims.fa.core.util.NumberUtils;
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
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>说明：不合格品处理(WPQC)</p>
 */
@DataModel(value = "qc/qcMrbWpQc", supportAtt = true)
public class QcMrbWpQcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Injected collaborators: qcMrbService handles confirm, pallet lookup, picking and splitting,
     * and the remaining services are used by confirmRow and getPrintData.
     */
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
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    public QcMrbWpQcModel() {
        // beforeUpdateRow compares event model codes against this "qc_mrb" value to tell header
        // rows apart from sub-model rows.
        this.setModelCode("qc_mrb");

        // The where clause on qc_cl.lau_type also drops headers with no matching lot, so that left
        // join acts as an inner join. A row is visible if the current user is a valid admin, or is
        // listed for the lot's inspection type in qc_user_pw_qctp, or the type has no entries at
        // all in qc_user_pw_mrb.
        this.setBaseSelectSql("select qc_mrb.*,\n" +
                "bs_mtrl.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,bs_mtrl.mg_type, bs_mtrl.is_use_sku, bs_cust.cust_name, bs_cust.cust_code, qc_cl.inspect_loc_code, qc_cl.sd_mqty, qc_cl.sd_date, qc_cl.sd_trx_code, qc_cl.cl_lb_type,\n" +
                "ims_org.org_name,bs_store.store_name,qc_qctp_type.qctp_code,qc_qctp_type.qctp_name,qc_qctp_type.qctp_spcl,qc_qctp_type.scrap_num,qc_cl_mas.heat_code,qc_cl_mas.heat_lotno,\n" +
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
                "left join qc_cl_mas on qc_cl.org_code = qc_cl_mas.org_code and qc_cl.cl_code = qc_cl_mas.cl_code \n" +
                "left join qc_qctp_type on qc_cl_mas.org_code = qc_qctp_type.org_code and qc_cl_mas.qctp_code = qc_qctp_type.qctp_code \n" +
                "left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_mrb.bad_store_code \n" +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code \n" +
                "where qc_cl.lau_type = 12 \n" +
                "and ( (exists (select 1 from ims_user u where u.is_admin='y' and u.is_valid='y' and u.user_code=:current_user_code ) \n" +
                "or exists(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code and qc_cl.org_code=qu.org_code \n" +
                "and qu.user_code = :current_user_code)) or not exists(select 1 from  qc_user_pw_mrb qu where qu.qctp_code = qc_qctp_type.qctp_code and qc_cl.org_code=qu.org_code))");

        // New headers start with zero picked quantity, picking not complete and not audited. The
        // is_audit value of 'n' keeps them editable under beforeUpdateRow.
        this.setDefaultValueProvider(values -> {
            values.setNumeric("pick_qty", BigDecimal.ZERO);
            values.setInt("mrb_rs", 0);
            values.setInt("pick_scan_type", 1);
            values.setString("is_pick_cmp", "n");
            values.setString("is_audit", "n");
            values.setInt("nglb_flowto", 1);
        });

        // Pallet rows with is_pick = 'y' for the header bound by :org_code and :mrb_code; this
        // query alone joins qc_mrb_lpn_mas on seq to add scrap_type.
        SubDataModel qcMrbLpnYesModel = new SubDataModel("qc_mrb_lpn_y");
        // The model code differs from the table, so the table is named here; both pallet
        // sub-models read and write qc_mrb_lpn.
        qcMrbLpnYesModel.setTableName("qc_mrb_lpn");
        qcMrbLpnYesModel.setBaseSelectSql("select qc_mrb_lpn.*,qc_mrb_lpn_mas.scrap_type,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl_sku_hd.sku_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mrb_lpn\n" +
                "left join qc_mrb_lpn_mas on qc_mrb_lpn_mas.org_code = qc_mrb_lpn.org_code and qc_mrb_lpn_mas.mrb_code = qc_mrb_lpn.mrb_code and qc_mrb_lpn_mas.seq = qc_mrb_lpn.seq \n" +
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n" +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n" +
                "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'y' ");
        this.add(qcMrbLpnYesModel);

        // Same pallet table and key, but only rows with is_pick = 'n'. Together the two sub-models
        // split a record's pallets into picked and unpicked lists.
        SubDataModel qcMrbLpnNotModel = new SubDataModel("qc_mrb_lpn_n");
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
        this.add(qcMrbLpnNotModel);

        // Inspection items come from the lot, keyed by :cl_code and not by the record's mrb_code.
        SubDataModel qcClPrjModel = new SubDataModel("qc_cl_prj");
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

        this.add(qcClPrjModel);

        // Attachment sub-model, matching supportAtt = true on the annotation.
        this.add(new ImsAttsDataModel());
    }

    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Before each select, the request's menu code is copied into the fixed parameters.
        fixedParams.setString("menu_code", selectParams.getMenuCode());
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only "update" events on the header are checked; inserts, deletes and sub-model rows go
        // straight to the base handling.
        boolean isUpdate = Objects.equals("update", event.getUpdateType());
        if (isUpdate && Objects.equals("qc_mrb", event.getModel().getModelCode())) {
            // Key fields are written back through getStringOrOld so that checkData can locate the
            // stored header even when the submitted row does not carry them.
            event.getCurrentRow().setString("mrb_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mrb_code"));
            event.getCurrentRow().setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            // The audit flag is read from the stored row, not from the submitted values, so a
            // change to is_audit in the request cannot get an audited record edited.
            DataRow dataRowDb = checkHelper.checkData("qc_mrb", event.getCurrentRow(), 1L);
            if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
                //已审核
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116", dataRowDb.getString("mrb_code")));
            }
        }

        // The base handling runs only after the audit check has passed.
        super.beforeUpdateRow(event);
    }

    // 确认
    @Override
    public DataRow confirm(Params params) {
        // Confirm, submit and unSubmit all delegate to the base class's internal operations.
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
    public void confirmRow(DataRow params, DataRow dataRow) {
        // The service confirms the row first. Then the lot is loaded so that its mo_code can key
        // the label lookups below.
        qcMrbService.confirmRow(dataRow);
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);

        // Pallet results for this record. Rows carrying src_seq are split children whose src_seq
        // points at the parent's seq.
        DataTable lpns = qcMrbService.getMrbLpnResult(dataRow);
        for (int i = 0; i < lpns.size(); i++) {
            DataRow d = lpns.get(i);
            // Only original pallets (no src_seq) with lpn_rs 2, special acceptance, are checked.
            // For example, a label with lb_qty 100 and init_lqty 80 has changed size, so some
            // row's src_seq must equal this row's seq, or qc.msg.0661 is raised. Equal quantities
            // skip the search.
            if (d.notExistsOrIsEmpty("src_seq") && d.getInt("lpn_rs") == 2) {
                //特采,校验拆分后的数量
                DataRow lbParams = new DataRowImpl();
                lbParams.setString("org_code", dataRow.getString("org_code"));
                lbParams.setString("mo_code", clRow.getString("mo_code"));
                lbParams.setString("lb_code", d.getString("lpn"));
                DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 1L);
                if (NumberUtils.notEqual(lbRow.getNumeric("lb_qty"), d.getNumeric("init_lqty"))) {
                    Optional<DataRowImpl> findFirst = lpns.stream().filter(y -> Objects.equals(d.getObject("seq"), y.getObject("src_seq"))).findFirst();
                    if (!findFirst.isPresent()) {
                        //特采后拆分后的原始栈板码没有拆分
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0661", d.getString("lpn")));
                    }
                }
            }
        }
        // Queueing, the result push and the custom hook run only after every pallet passes the
        // check, so a rejected record produces none of them.
        qcClService.insertTrxQueue(dataRow, 12, true);
        qcClCommonService.pushQcResult(dataRow, 12, true);
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForMrbAuditApi(dataRow));
    }

    @ResponseBody
    @RequestMapping(value = "/getMrbLpnData", method = RequestMethod.POST)
    public DataRow getMrbLpnData(@RequestBody final Params params) {
        // Endpoints require org_code and mrb_code and check "select" authority for the org before
        // delegating.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcMrbService.getMrbLpnData(params);
    }

    @ResponseBody
    @RequestMapping(value = "/pickLpn", method = RequestMethod.POST)
    public void pickLpn(@RequestBody final Params params) {
        // Picking changes data, so it needs "modify" authority on the org.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickLpn(params);
    }

    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody final Params params) {
        // Splitting additionally requires mtrl_code and "modify" authority.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code", "mtrl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcMrbService.splitLpn(params);
    }

    @ResponseBody
    @RequestMapping(value = "/pickComplete", method = RequestMethod.POST)
    public void pickComplete(@RequestBody final Params params) {
        // Completing the pick needs the same key and "modify" authority as pickLpn.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickComplete(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getClStdAtts", method = RequestMethod.POST)
    public DataTable getClStdAtts(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // Returns the attachments of the inspection lot, matched through qc_cl.global_id =
        // att_ref_id, not the attachments of the qc_mrb record itself.
        String sql = "select ims_atts.*  from ims_atts\n" +
                " join qc_cl on qc_cl.global_id=ims_atts.att_ref_id where qc_cl.org_code=:org_code and qc_cl.cl_code=:cl_code ";
        DataTable clAtts = masterDaoHelper.select(sql, params);
        return clAtts;
    }

    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "print_method", "select_data"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // Only the first selected row's lpn drives the template lookup, so select_data must hold
        // at least one row.
        DataTable selectData = params.getObject("select_data", DataTable.class);

        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("lb_code", selectData.get(0).getString("lpn"));
        // 取标签的打印模板及打印数据
        DataRow mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
        // The label template code from the MES result goes into params, and checkLabelTempData
        // builds the result row from those params.
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        // The MES print rows are tagged with table name mes_mo_lb and attached to the result as
        // print_datas.
        DataTable printDataTable = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        printDataTable.setTableName("mes_mo_lb");

        result.setObject("print_datas", printDataTable);

        // The request URI is added to params before the custom print hook receives both params and
        // the result that is then returned.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcGetWebPrintDataApi(params, result));
        return result;
    }
}
