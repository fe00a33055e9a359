/*
 * Defines the data model for MRB records whose linked inspection record (qc_cl) has lau_type 8.
 * The model has a qc_mrb header, two child views of its LPN lines split by the is_pick flag, the
 * inspection record's project lines, and attachments. Header inserts get default values, and
 * updates are refused once the stored row is audited. confirmRow hands the row to QcMrbService,
 * may push the inspection result, and then calls the interception hook. The HTTP endpoints check
 * the required parameters and the org-level URL permission before passing picking, splitting and
 * completion work to QcMrbService.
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

/**
 * Registered with supportAtt = true; the ImsAttsDataModel child added at the end of the
 * constructor is the matching attachment grid.
 */
@DataModel(value = "qc/qcMrbOqc", supportAtt = true)
public class QcMrbOqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {
    @Autowired
    private QcMrbService qcMrbService;
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private QcClService qcClService;
    /**
     * Used only in confirmRow, where it is wrapped in checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    public QcMrbOqcModel() {
        setModelCode("qc_mrb");
        // The qc_cl filter sits in WHERE on a left-joined table, so MRB rows without a matching
        // qc_cl row drop out as well as rows of other lau_type values. The qc_cl join matches on
        // both cl_code and org_code, and the store and material lookups are keyed on
        // qc_cl.org_code.
        setBaseSelectSql("select qc_mrb.*,\n" +
                "bs_mtrl.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,bs_mtrl.mg_type, bs_mtrl.is_use_sku, bs_cust.cust_name, bs_cust.cust_code, qc_cl.inspect_loc_code, qc_cl.sd_mqty, qc_cl.sd_date, qc_cl.sd_trx_code, \n" +
                "ims_org.org_name,bs_store.store_name,\n" +
                "au_user.user_name audit_user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "qc_mrb left join vi_created_name on qc_mrb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org on qc_mrb.org_code = ims_org.org_code \n" +
                "left join ims_user au_user on qc_mrb.audit_user = au_user.user_code\n" +
                "left join qc_cl on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                "left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_mrb.bad_store_code \n" +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
                "where qc_cl.lau_type = 8");


        // A new header starts with zero picked quantity, mrb_rs 0, pick_scan_type 1, and
        // is_pick_cmp and is_audit both 'n'. It is therefore unaudited until confirmed, which is
        // the flag beforeUpdateRow checks.
        setDefaultValueProvider(values -> {
            values.setNumeric("pick_qty", BigDecimal.ZERO);
            values.setInt("mrb_rs", 0);
            values.setInt("pick_scan_type", 1);
            values.setString("is_pick_cmp", "n");
            values.setString("is_audit", "n");

        });

        // Both LPN child models read qc_mrb_lpn and differ only in the is_pick filter ('y' here,
        // 'n' in the next one), so picked and unpicked lines load as separate sets for the same
        // org_code and mrb_code. The SKU name is found through the material of the inspection
        // record reached via qc_mrb.cl_code.
        SubDataModel qcMrbLpnYesModel = new SubDataModel("qc_mrb_lpn_y");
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
        add(qcMrbLpnNotModel);

        // Project lines belong to the inspection record, so they are bound by :cl_code rather than
        // :mrb_code.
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

        add(new ImsAttsDataModel());


    }

    /**
     * Adds nothing to the base class behaviour.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
    }

    /**
     * 阻止编辑已经进行稽核完成的流水单
     *
     * @param event
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only updates on the header model are checked; inserts, deletes and child-model rows go
        // straight to the base class.
        boolean isUpdate = Objects.equals("update", event.getUpdateType());
        if (isUpdate && Objects.equals("qc_mrb", event.getModel().getModelCode())) {
            // The keys are set to the current value or, failing that, the old one, so the lookup
            // below has mrb_code and org_code even if the client sent only changed fields.
            event.getCurrentRow().setString("mrb_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mrb_code"));
            event.getCurrentRow().setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            // The audit flag is read from the stored row, not the incoming one, so an is_audit
            // value sent by the client does not affect this check.
            DataRow dataRowDb = checkHelper.checkData("qc_mrb", event.getCurrentRow(), 1L);
            if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
                // The message is formatted with the record's mrb_code.
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116", new Object[]{dataRowDb.getString("mrb_code")}));
            }
        }


        // Reached only when the row is not a header update or the stored header is not yet
        // audited.
        super.beforeUpdateRow(event);
    }

    /**
     * 稽核流水单
     *
     * @param params params
     * @return 结果
     */
    public DataRow confirm(Params params) {
        // confirm, submit and unSubmit each hand over to the matching internal method of
        // MasterDataModel.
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


    /**
     * 稽核流水单
     *
     * @param params  params
     * @param dataRow dataRow
     */
    @Override
    public void confirmRow(DataRow params, DataRow dataRow) {
        // The service processes the MRB row first, and only then is the inspection record loaded
        // by the MRB's org_code and cl_code.
        qcMrbService.confirmRow(dataRow);
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));

        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
        // The result is pushed only when the inspection record has a non-empty sd_trx_code. The 8
        // passed here is the same lau_type value that filters the header query.
        if (StringUtils.isNotEmpty(clRow.getString("sd_trx_code"))) {
            qcClCommonService.pushQcResult(dataRow, 8, true);
        }
        //检查是否继续使用标准接口
        checkHelper.checkCustomInterfaceCall(() -> {
            // Receives the same MRB row already handled by the service and, when sd_trx_code is
            // set, pushed above.
            qcServiceIntercept.qcSaveForMrbAuditApi(dataRow);
        });
    }


    /**
     * 获取批次
     * 参数:
     * org_code
     * mrb_code
     *
     * @param params org_code
     *               mrb_code
     * @return data
     */
    @ResponseBody
    @RequestMapping(value = "/getMrbLpnData", method = {RequestMethod.POST})
    public DataRow getMrbLpnData(@RequestBody Params params) {
        // Both keys must be present before the permission check runs for the target org; reading
        // needs only select rights.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcMrbService.getMrbLpnData(params);

    }

    /**
     * 捡货
     * 参数:
     * lpn
     * org_code
     * mrb_code
     *
     * @param params params
     */
    @ResponseBody
    @RequestMapping(value = "/pickLpn", method = {RequestMethod.POST})
    public void pickLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        // Picking changes data, so it requires modify rights on the org rather than select.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickLpn(params);
    }

    /**
     * 拆分批次
     * 参数:
     * org_code
     * mrb_code
     * lpn_code
     * lpn_qty
     *
     * @param params params
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = {RequestMethod.POST})
    public DataRow splitLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code", "mrb_code"}, 3L);
        // A split also needs modify rights on the org; the service returns the resulting data.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcMrbService.splitLpn(params);
    }

    /**
     * 捡查完成
     * 参数:
     * org_code
     * mrb_code
     *
     * @param params params
     */
    @ResponseBody
    @RequestMapping(value = "/pickComplete", method = {RequestMethod.POST})
    public void pickComplete(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        // Completion of picking is a modifying action and uses the same modify check as pickLpn
        // and splitLpn.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickComplete(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getClStdAtts", method = {RequestMethod.POST})
    public DataTable getClStdAtts(@RequestBody Params params) {
        // Both org_code and cl_code are required, and reading needs only select rights on the org.
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        StringBuilder sql = new StringBuilder();
        sql.append("select ims_atts.*  from ims_atts\n");
        // Attachments are matched through the inspection record's global_id as att_ref_id, so this
        // returns the attachments of the qc_cl record, not those of the MRB. :org_code and
        // :cl_code are bound from params.
        sql.append(" join qc_cl on qc_cl.global_id=ims_atts.att_ref_id where qc_cl.org_code=:org_code and qc_cl.cl_code=:cl_code ");
        DataTable clAtts = masterDaoHelper.select(sql.toString(), params);
        return clAtts;
    }
}
