/*
 * Exposes material review (MRB) records as a data model with web endpoints. Each record is tied to
 * an inspection record in qc_cl whose lau_type is 1. The constructor fixes the header query, the
 * defaults for new rows and three child queries: picked LPNs, unpicked LPNs and the inspection's
 * project rows. Updates are refused once a record is audited. Confirmation runs the service steps
 * in a fixed order. Each endpoint checks its required parameters and the caller's authority for
 * the organization before it hands off to QcMrbService or runs its own attachment query.
 */
package com.renvevex.ims.qc.model;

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

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "qc/qcMrbIqc" , supportAtt = true)
public class QcMrbIqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {


    /**
     * Handles the MRB work behind confirmation, LPN lookup, picking, splitting and pick
     * completion.
     */
    @Autowired
    private QcMrbService qcMrbService;
    @Autowired
    private QcClCommonService qcClCommonService;
    /**
     * Used only in confirmRow, to insert the transaction queue entry for the confirmed record.
     */
    @Autowired
    private QcClService qcClService;
    /**
     * Custom hook, called last in confirmRow through checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    public QcMrbIqcModel() {
        // 模型的唯一标识。必须填。
        this.setModelCode("qc_mrb");
        // The WHERE filter on qc_cl.lau_type tests a column of a left-joined table, so an MRB row
        // with no matching qc_cl row is dropped from results, not returned with null inspection
        // columns. Material, supplier, receipt type and store names are all reached through the
        // joined qc_cl row.
        this.setBaseSelectSql("select qc_mrb.*,\n" +
                "bs_mtrl.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,bs_mtrl.mg_type, bs_mtrl.is_use_sku, bs_sup.sup_name, bs_sup.sup_code, qc_cl.inspect_loc_code, qc_cl.sd_mqty, qc_cl.sd_date, \n" +
                "ims_org.org_name,bs_store.store_name,wms_ro_hd.rosrc_type,\n" +
                "au_user.user_name audit_user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "qc_mrb left join vi_created_name on qc_mrb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org on qc_mrb.org_code = ims_org.org_code \n" +
                "left join ims_user au_user on qc_mrb.audit_user = au_user.user_code\n" +
                "left join qc_cl on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                "left join wms_ro_hd on wms_ro_hd.ro_code = qc_cl.sd_trx_code and wms_ro_hd.org_code = qc_mrb.org_code\n" +
                "left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_mrb.bad_store_code \n" +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_sup on qc_cl.sup_code = bs_sup.sup_code\n" +
                "where qc_cl.lau_type = 1");

        // 新建对象时，设置默认值
        this.setDefaultValueProvider(values -> {
            // New records start unpicked and unaudited with a zero pick quantity. beforeUpdateRow
            // relies on is_audit holding "y" or "n".
            values.setNumeric("pick_qty", BigDecimal.ZERO);
            values.setInt("mrb_rs", 0);
            values.setInt("pick_scan_type", 1);
            values.setString("is_pick_cmp", "n");
            values.setString("is_audit", "n");
        });


        //不良品LPN标签
        SubDataModel qcMrbLpnYesModel = new SubDataModel("qc_mrb_lpn_y");
        // Both LPN child models write to qc_mrb_lpn and differ only in the is_pick filter of their
        // queries. A row whose is_pick changes moves from one list to the other on the next load.
        qcMrbLpnYesModel.setTableName("qc_mrb_lpn");
        // qc_cl_lpn is matched on seq and on the linked inspection code, to bring in each label's
        // lpn_rs. The SKU name is matched through the inspection's material code.
        qcMrbLpnYesModel.setBaseSelectSql("select qc_mrb_lpn.*,qc_cl_lpn.lpn_rs,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl_sku_hd.sku_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mrb_lpn\n" +
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n" +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join qc_cl_lpn on qc_mrb_lpn.org_code = qc_cl_lpn.org_code and qc_cl_lpn.seq = qc_mrb_lpn.seq and qc_cl_lpn.cl_code = qc_cl.cl_code \n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n"+
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n" +
                "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'y' ");
        this.add(qcMrbLpnYesModel);

        //不良品LPN标签
        SubDataModel qcMrbLpnNotModel = new SubDataModel("qc_mrb_lpn_n");
        // Same table as qc_mrb_lpn_y, so saves from either list land in the same rows.
        qcMrbLpnNotModel.setTableName("qc_mrb_lpn");
        qcMrbLpnNotModel.setBaseSelectSql("select qc_mrb_lpn.*,qc_cl_lpn.lpn_rs,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl_sku_hd.sku_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mrb_lpn\n" +
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n" +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join qc_cl_lpn on qc_mrb_lpn.org_code = qc_cl_lpn.org_code and qc_cl_lpn.seq = qc_mrb_lpn.seq and qc_cl_lpn.cl_code = qc_cl.cl_code \n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n"+
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n" +
                "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'n' ");
        this.add(qcMrbLpnNotModel);

        // Filtered by :cl_code, not :mrb_code, so this lists the project rows of the linked
        // inspection record rather than rows owned by the MRB record.
        SubDataModel qcClPrjModel=new SubDataModel("qc_cl_prj");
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
                "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n"+
                "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
                "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        this.add(qcClPrjModel);
        // 支持上传附件
        this.add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Adds no filtering of its own; selection uses the base query as set in the constructor.
        super.beforeSelect(selectParams, fixedParams);

    }


    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only updates to the header model are checked; inserts, deletes and child-model rows pass
        // straight to the superclass.
        boolean isUpdate = Objects.equals("update", event.getUpdateType());
        if (isUpdate&&(Objects.equals("qc_mrb", event.getModel().getModelCode()))) {
            // Fills the key fields from the old values when the client did not resend them, so the
            // lookup below always has org_code and mrb_code.
            event.getCurrentRow().setString("mrb_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"mrb_code"));
            event.getCurrentRow().setString("org_code",DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
            // The audit flag is read from the row returned by checkData, not from the submitted
            // row, so a client cannot bypass the lock by sending is_audit as "n".
            DataRow dataRowDb = checkHelper.checkData("qc_mrb",event.getCurrentRow(),1L);
            // Example: a record confirmed earlier with is_audit = "y" makes any further edit throw
            // qc.msg.0116, with its mrb_code in the message.
            if(Objects.equals("y",dataRowDb.getString("is_audit"))){
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116",new Object[]{dataRowDb.getString("mrb_code")}));
            }
        }
        super.beforeUpdateRow(event);
    }

    /**
     * The three operations delegate to the framework's internal handlers; no MRB-specific logic
     * runs at this level.
     */
    @Override
    public DataRow confirm(Params params) {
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
        // The service step runs first, so the queue insert, the result push and the hook below all
        // see the row after the service has handled it.
        qcMrbService.confirmRow(dataRow);
        DataRow clParams= DataRowImpl.create();
        clParams.setString("org_code",dataRow.getString("org_code"));
        clParams.setString("cl_code",dataRow.getString("cl_code"));
        // Loads the linked inspection record by organization and inspection code, only to read its
        // sd_trx_code.
        DataRow clRow=checkHelper.checkData("qc_cl", clParams,1L);
        // The queue entry is inserted for every confirmation, whether or not a source transaction
        // exists.
        qcClService.insertTrxQueue(dataRow,1,true);
        // The result is pushed back only when the inspection has a source transaction code; null
        // and empty string both skip the push.
        if(StringUtils.isNotEmpty(clRow.getString("sd_trx_code"))){
            qcClCommonService.pushQcResult(dataRow,1,true);
        }
        // Runs last, after all internal steps, through checkHelper.checkCustomInterfaceCall.
        checkHelper.checkCustomInterfaceCall(()-> qcServiceIntercept.qcSaveForMrbAuditApi(dataRow));
    }


    @ResponseBody
    @RequestMapping(value = "/getMrbLpnData", method = RequestMethod.POST)
    public DataRow getMrbLpnData(@RequestBody Params params) {
        // Requires both keys before the authority check; read access is checked against the
        // organization given in the request.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcMrbService.getMrbLpnData(params);
    }


    //拣选LPN
    @ResponseBody
    @RequestMapping(value = "/pickLpn", method = RequestMethod.POST)
    public void pickLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        // Picking changes data, so "modify" rights for the organization are required, not
        // "select".
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickLpn(params);
    }

    //拆分LPN
    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        // Same "modify" authority as picking; the service returns the resulting row data to the
        // caller.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcMrbService.splitLpn(params);
    }

    //拣选完成
    @ResponseBody
    @RequestMapping(value = "/pickComplete", method = RequestMethod.POST)
    public void pickComplete(@RequestBody Params params) {
        // Completes picking for the whole MRB record identified by org_code and mrb_code.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickComplete(params);
    }

    //根据检验单带出附件信息
    @ResponseBody
    @RequestMapping(value = "/getClStdAtts", method = RequestMethod.POST)
    public DataTable getClStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // Attachments are tied to an inspection record through its global_id, so this returns
        // every attachment of the inspection given by org_code and cl_code, not the MRB record's
        // own attachments.
        String sql="select ims_atts.*  from ims_atts\n" +
                " join qc_cl on qc_cl.global_id=ims_atts.att_ref_id where qc_cl.org_code=:org_code and qc_cl.cl_code=:cl_code ";
        DataTable clAtts=masterDaoHelper.select(sql,params);
        return clAtts;
    }

}
