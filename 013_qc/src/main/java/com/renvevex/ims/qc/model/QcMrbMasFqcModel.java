/*
 * Serves the FQC variant of the defective-product disposition document (table qc_mrb) as a master
 * data model. It also carries two LPN lists split by the is_pick flag, the linked inspection's
 * project rows and attachments. The header query joins each disposition to its inspection,
 * material, customer, bad-goods store and work-order phase, and keeps only rows whose phase_type
 * is 5 and whose inspection lau_type is 7. Edits to an existing header are refused once the stored
 * header is audited. Confirming runs the service confirm, checks that the inspection exists,
 * queues stock transactions, pushes the result and then calls a custom hook. The extra POST
 * endpoints check required parameters and URL authority for the row's org_code before handing
 * picking, splitting, attachment and print-data work to services.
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

/**
 * 不良品处置单 FQC处置单
 */
@DataModel(value = "qc/qcMrbMasFqc", supportAtt = true)
public class QcMrbMasFqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Services used by confirmRow and the endpoints; this class keeps no state of its own between
     * calls.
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

    public QcMrbMasFqcModel() {
        // beforeUpdateRow compares this code with the event's model code to tell header rows apart
        // from sub-model rows.
        setModelCode("qc_mrb");

        // Every join is a left join, but the WHERE conditions on bs_phase.phase_type and
        // qc_cl.lau_type drop any disposition that has no matching inspection, work order or phase
        // row. Such a disposition is never listed here.
        setBaseSelectSql("select qc_mrb.*,\n" +
                "bs_mtrl.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,bs_mtrl.mg_type, bs_mtrl.is_use_sku, bs_cust.cust_name, bs_cust.cust_code, qc_cl.inspect_loc_code, qc_cl.sd_mqty, qc_cl.sd_date, qc_cl.sd_trx_code, qc_cl.cl_lb_type,\n" +
                "ims_org.org_name,bs_store.store_name,qc_qctp_type.qctp_code,qc_qctp_type.qctp_name,qc_qctp_type.qctp_spcl,qc_qctp_type.scrap_num,\n" +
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
                "left join bs_mo on qc_cl.org_code = bs_mo.org_code and bs_mo.mo_code = qc_cl.mo_code\n" +
                "left join bs_phase on qc_cl.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n" +
                "where bs_phase.phase_type = 5 and qc_cl.lau_type = 7");


        // Starting values for a new header: nothing picked, not pick-complete and not audited.
        // is_audit starting at "n" is what lets beforeUpdateRow accept later edits.
        setDefaultValueProvider(values -> {
            values.setNumeric("pick_qty", BigDecimal.ZERO);
            values.setInt("mrb_rs", 0);
            values.setInt("pick_scan_type", 1);
            values.setString("is_pick_cmp", "n");
            values.setString("is_audit", "n");
            values.setInt("nglb_flowto", 1);
        });

        // The picked-LPN list reads qc_mrb_lpn rows with is_pick = 'y' for the header's org_code
        // and mrb_code.
        SubDataModel qcMrbLpnYesModel = new SubDataModel("qc_mrb_lpn_y");
        qcMrbLpnYesModel.setTableName("qc_mrb_lpn");
        // Only this list joins qc_mrb_lpn_mas, on org, mrb_code and seq, to add scrap_type. The
        // SKU name is looked up through the inspection's material code, not a material column on
        // the LPN row.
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
        // Registering the sub-model attaches it to this master so it is loaded along with the
        // header.
        add(qcMrbLpnYesModel);

        // The unpicked list uses the same table with is_pick = 'n'. A row with any other is_pick
        // value, including null, shows in neither list.
        SubDataModel qcMrbLpnNotModel = new SubDataModel("qc_mrb_lpn_n");
        qcMrbLpnNotModel.setTableName("qc_mrb_lpn");
        // This list selects no scrap_type, unlike the picked list.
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


        // Project rows belong to the inspection, so this sub-model is filtered by cl_code rather
        // than mrb_code.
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
        add(qcClPrjModel);

        // Attachment sub-model, matching supportAtt = true on the annotation.
        add(new ImsAttsDataModel());
    }

    /**
     * Puts the request's menu code into the fixed parameters used for selects on this model.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        //设置系统参数menu_code
        fixedParams.setString("menu_code", selectParams.getMenuCode());
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only updates are checked; inserts and deletes go straight to the parent hook.
        boolean isUpdate = Objects.equals("update", event.getUpdateType());
        // The model-code test limits the audit check to header rows, so LPN, project and
        // attachment row updates are not blocked by it.
        if (isUpdate && Objects.equals("qc_mrb", event.getModel().getModelCode())) {
            // Both key columns are written onto the current row through getStringOrOld before
            // checkData, which looks up the stored header by them.
            event.getCurrentRow().setString("mrb_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mrb_code"));
            event.getCurrentRow().setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            // The audit flag is read from the stored row that checkData returns, not from the
            // submitted values.
            DataRow dataRowDb = checkHelper.checkData("qc_mrb", event.getCurrentRow(), 1L);
            // An audited header throws message qc.msg.0116, formatted with its mrb_code, and the
            // update stops before the parent hook runs.
            if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116",
                        new Object[]{dataRowDb.getString("mrb_code")}));
            }
        }
        // Reached only when the row is not an audited header.
        super.beforeUpdateRow(event);
    }

    /**
     * Thin public wrappers over the inherited confirm, submit and unsubmit flows. Of the three,
     * only confirm has row-level logic in this class, in confirmRow.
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

    @Override
    public void confirmRow(DataRow params, DataRow dataRow) {
        // The service confirm runs before the inspection check. If the inspection lookup then
        // fails, the exception stops the queue, push and hook steps below.
        qcMrbService.confirmRow(dataRow);
        //校验检验单存在
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        // With 1L, checkData fails when no qc_cl row matches this org_code and cl_code.
        checkHelper.checkData("qc_cl", clParams, 1L);
        //写库存事务队列
        qcClService.insertTrxQueue(dataRow, 7, true);
        //推送检验结果
        qcClCommonService.pushQcResult(dataRow, 7, true);

        // The custom interface hook runs last, after the transaction queue and the result push.
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForMrbAuditApi(dataRow));
    }

    /**
     * 获取处置单LPN数据
     */
    @ResponseBody
    @RequestMapping(value = "/getMrbLpnData", method = RequestMethod.POST)
    public DataRow getMrbLpnData(@RequestBody Params params) {

        // Reads require org_code and mrb_code and "select" authority on that org. The pick, split
        // and complete endpoints below require "modify" instead.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));

        return qcMrbService.getMrbLpnData(params);
    }

    /**
     * 拣货LPN
     */
    @ResponseBody
    @RequestMapping(value = "/pickLpn", method = RequestMethod.POST)
    public void pickLpn(@RequestBody Params params) {

        // Picking changes LPN data, so it checks "modify" authority rather than "select".
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        qcMrbService.pickLpn(params);
    }

    /**
     * 拆分LPN
     */
    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {

        // Splitting also needs mtrl_code on top of the header keys.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code", "mtrl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        return qcMrbService.splitLpn(params);
    }

    /**
     * 拣货完成
     */
    @ResponseBody
    @RequestMapping(value = "/pickComplete", method = RequestMethod.POST)
    public void pickComplete(@RequestBody Params params) {

        // Marks picking done through the service; this endpoint returns nothing.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        qcMrbService.pickComplete(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getClStdAtts", method = RequestMethod.POST)
    public DataTable getClStdAtts(@RequestBody Params params) {
        // Needs both inspection keys, because attachments are found through the inspection rather
        // than the disposition.
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // Attachments are matched by the inspection's global_id equal to att_ref_id. An inspection
        // with no attachments gives an empty table.
        String sql = "select ims_atts.*  from ims_atts\n" +
                " join qc_cl on qc_cl.global_id=ims_atts.att_ref_id where qc_cl.org_code=:org_code and qc_cl.cl_code=:cl_code ";
        DataTable clAtts = masterDaoHelper.select(sql, params);
        return clAtts;
    }

    @PostMapping("/getPrintData")
    @ResponseBody
    public DataRow getPrintData(@RequestBody final Params params) {
        // select_data must hold at least one row, because only the first row's lpn is sent to MES
        // as lb_code and the other rows are not read.
        checkHelper.checkParams(params, new String[]{"org_code", "print_method", "select_data"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        DataTable selectData = params.getObject("select_data", DataTable.class);

        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("lb_code", selectData.get(0).getString("lpn"));
        // The MES reply supplies both the template code and the print dataset used below.
        DataRow mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
        // The template code is put into params before checkLabelTempData, which is called with
        // params to check that the template exists locally.
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        //校验当前模版在本地数据库是否存在
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        DataTable printDataTable = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        // The MES print rows are renamed to mes_mo_lb before being returned under print_datas.
        printDataTable.setTableName("mes_mo_lb");
        result.setObject("print_datas", printDataTable);

        //调用自定义接口
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        // The hook is given the same result object that is returned.
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcGetWebPrintDataApi(params, result));
        return result;
    }
}
