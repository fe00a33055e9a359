/*
 * Backs the PQC quality-handling form, reading qc_mrb headers joined to their inspection record
 * (qc_cl rows with lau_type 13) and to material, supplier, customer, store and user names. Child
 * models are registered for picked and unpicked LPN rows, for the linked inspection's project
 * lines and for attachments. Header edits are refused once the stored row is audited. Submit,
 * unsubmit and confirm go through the base class's internal operations, while confirmRow holds the
 * audit work: the service confirm, an optional MES barcode check, a transaction queue entry, a
 * result push and a custom interface call. The extra POST endpoints validate required parameters
 * and URL authority for the org_code before delegating to QcMrbService or running a query.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesMoSinService;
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
 * @description \~chinese 质量处理单，PQC \~english
 */
@DataModel(value = "qc/qcMrbPqc", supportAtt = true)
public class QcMrbPqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Service for MRB header work used here: row confirmation, LPN result lookup, picking,
     * splitting and pick completion.
     */
    @Autowired
    private QcMrbService qcMrbService;
    /**
     * Used only to push the inspection result when confirming a row that has a source transaction
     * code.
     */
    @Autowired
    private QcClCommonService qcClCommonService;
    /**
     * Used only to queue the transaction when a row is confirmed.
     */
    @Autowired
    private QcClService qcClService;

    /**
     * Target of the custom interface call made at the end of confirmRow.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * Used only when MES is enabled, to check pallet and label data of the inbound order against
     * the MRB's LPN results.
     */
    @Autowired
    private MesMoSinService mesMoSinService;

    /**
     * The model code qc_mrb_pqc set here is what beforeUpdateRow compares against to tell header
     * updates from updates to the child models.
     */
    public QcMrbPqcModel() {
        this.setModelCode("qc_mrb_pqc");
        this.setTableName("qc_mrb");
        StringBuilder sql = new StringBuilder();
        sql.append("select qc_mrb.*,\n");
        sql.append("bs_mtrl.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,bs_mtrl.mg_type, bs_mtrl.is_use_sku, bs_sup.sup_name, bs_sup.sup_code, qc_cl.inspect_loc_code, qc_cl.sd_mqty, qc_cl.sd_date, \n");
        sql.append("ims_org.org_name,bs_store.store_name,wms_ro_hd.rosrc_type,bs_cust.cust_name,bs_cust.cust_code,\n");
        sql.append("au_user.user_name audit_user_name,\n");
        sql.append("vi_created_name.created_name,\n");
        sql.append("vi_updated_name.updated_name\n");
        // The filter on qc_cl.lau_type sits on a left-joined table, so MRB rows with no matching
        // inspection, or with an inspection of another type, are left out of this model.
        sql.append("from\n")
                .append("qc_mrb left join vi_created_name on qc_mrb.created_by=vi_created_name.user_code\n")
                .append("left join vi_updated_name on qc_mrb.updated_by=vi_updated_name.user_code\n")
                .append("left join ims_org on qc_mrb.org_code = ims_org.org_code \n")
                .append("left join ims_user au_user on qc_mrb.audit_user = au_user.user_code\n")
                .append("left join qc_cl on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n")
                .append("left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n")
                .append("left join wms_ro_hd on wms_ro_hd.ro_code = qc_cl.sd_trx_code and wms_ro_hd.org_code = qc_mrb.org_code\n")
                .append("left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_mrb.bad_store_code \n")
                .append("left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n")
                .append("left join bs_sup on qc_cl.sup_code = bs_sup.sup_code\n")
                .append("where qc_cl.lau_type = 13");
        this.setBaseSelectSql(sql.toString());
        // New headers start with a zero pick quantity, result 0, pick scan type 1, pick not
        // complete and is_audit 'n'; that is_audit value is what beforeUpdateRow and the query
        // board test.
        this.setDefaultValueProvider(values -> {
            values.setNumeric("pick_qty", BigDecimal.ZERO);//拣选数量
            values.setInt("mrb_rs", 0);//判定
            values.setInt("pick_scan_type", 1);//拣选类型
            values.setString("is_pick_cmp", "n");//是否拣选完成
            values.setString("is_audit", "n");
        });
        //子数据模型 按照org_code,mrb_code 用于拣选
        SubDataModel qcMrbLpnYesModel = new SubDataModel("qc_mrb_lpn_y");
        // Both LPN child models write to qc_mrb_lpn and use the same joins, differing only in the
        // is_pick filter ('y' here, 'n' in the second), so a row shows in one list or the other by
        // its is_pick value.
        qcMrbLpnYesModel.setTableName("qc_mrb_lpn");
        StringBuilder sbw = new StringBuilder();
        sbw.append("select qc_mrb_lpn.*,qc_cl_lpn.lpn_rs,\n");
        sbw.append("ims_org.org_name,\n");
        sbw.append("bs_mtrl_sku_hd.sku_name, \n");
        sbw.append("vi_created_name.created_name,\n");
        sbw.append("vi_updated_name.updated_name\n");
        sbw.append("from qc_mrb_lpn\n");
        sbw.append("left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n");
        sbw.append("left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n");
        // qc_cl_lpn is matched on seq within the linked inspection to bring in lpn_rs, the
        // inspection result for that LPN.
        sbw.append("left join qc_cl_lpn on qc_mrb_lpn.org_code = qc_cl_lpn.org_code and qc_cl_lpn.seq = qc_mrb_lpn.seq and qc_cl_lpn.cl_code = qc_cl.cl_code \n");
        sbw.append("left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n");
        sbw.append("left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n");
        sbw.append("left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n");
        // qc_mrb_lpn supplies only the SKU code, so the SKU name is looked up with the
        // inspection's material code.
        sbw.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n");
        sbw.append("where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'y' ");
        qcMrbLpnYesModel.setBaseSelectSql(sbw.toString());
        this.add(qcMrbLpnYesModel);
        //子数据模型 按照org_code,mrb_code 用于拣选，未拣
        SubDataModel qcMrbLpnNotModel = new SubDataModel("qc_mrb_lpn_n");
        // Same query as the picked list apart from is_pick = 'n', giving the LPNs still to pick.
        qcMrbLpnNotModel.setTableName("qc_mrb_lpn");
        sbw = new StringBuilder();
        sbw.append("select qc_mrb_lpn.*,qc_cl_lpn.lpn_rs,\n");
        sbw.append("ims_org.org_name,\n");
        sbw.append("bs_mtrl_sku_hd.sku_name, \n");
        sbw.append("vi_created_name.created_name,\n");
        sbw.append("vi_updated_name.updated_name\n");
        sbw.append("from qc_mrb_lpn\n");
        sbw.append("left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n");
        sbw.append("left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n");
        sbw.append("left join qc_cl_lpn on qc_mrb_lpn.org_code = qc_cl_lpn.org_code and qc_cl_lpn.seq = qc_mrb_lpn.seq and qc_cl_lpn.cl_code = qc_cl.cl_code \n");
        sbw.append("left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n");
        sbw.append("left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n");
        sbw.append("left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n");
        sbw.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n");
        sbw.append("where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'n' ");
        qcMrbLpnNotModel.setBaseSelectSql(sbw.toString());
        this.add(qcMrbLpnNotModel);

        // Keyed by cl_code rather than mrb_code, this child lists the project lines of the linked
        // inspection; unlike the LPN models it sets no table name.
        SubDataModel qcClPrjModel = new SubDataModel("qc_cl_prj");
        StringBuilder qcclPrjSql = new StringBuilder();
        qcclPrjSql.append("select qc_cl_prj.*,\n");
        qcclPrjSql.append("bs_spl_prj.spl_prj_name,\n");
        qcclPrjSql.append("qc_spl_sch.spl_sch_name,\n");
        qcclPrjSql.append("qc_spl_sch.spl_sch_type,\n");
        qcclPrjSql.append("vi_bs_spl_tool.spl_tool_name,\n");
        qcclPrjSql.append("bs_mtrl.mtrl_name sub_mtrl_name,\n");
        qcclPrjSql.append("ims_org.org_name,\n");
        qcclPrjSql.append("vi_created_name.created_name,\n");
        qcclPrjSql.append("vi_updated_name.updated_name\n");
        qcclPrjSql.append("from qc_cl_prj\n");
        qcclPrjSql.append("left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n");
        qcclPrjSql.append("left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n");
        qcclPrjSql.append("left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n");
        qcclPrjSql.append("left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n");
        qcclPrjSql.append("left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n");
        qcclPrjSql.append("left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n");
        qcclPrjSql.append("left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n");
        qcclPrjSql.append("where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        qcClPrjModel.setBaseSelectSql(qcclPrjSql.toString());
        this.add(qcClPrjModel);

        // Attachment child model, matching supportAtt = true on the annotation.
        this.add(new ImsAttsDataModel());
    }

    /**
     * @description \~chinese 模型查询前 \~english
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only updates to the header model are checked; inserts, deletes and rows of the child
        // models pass straight to the base class.
        boolean isUpdate = Objects.equals("update", event.getUpdateType());
        if (isUpdate && Objects.equals("qc_mrb_pqc", event.getModel().getModelCode())) {
            // The key columns are written onto the current row before checkData, which takes that
            // row as its lookup key, so the stored header can be found even when the change set
            // holds only edited fields.
            event.getCurrentRow().setString("mrb_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mrb_code"));
            event.getCurrentRow().setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            // Loads the stored qc_mrb row; if it is already audited ('y'), qc.msg.0116 is raised
            // with its MRB code, so a confirmed handling form cannot be edited.
            DataRow qcMrbDataRow = checkHelper.checkData("qc_mrb", event.getCurrentRow(), 1L); //判断是否可修改状态
            if (Objects.equals("y", qcMrbDataRow.getString("is_audit"))) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116", qcMrbDataRow.getString("mrb_code")));
            }
        }
        super.beforeUpdateRow(event);
    }

    /**
     * 审核单据
     */
    @Override
    public DataRow confirm(Params params) {
        // confirm, submit and unSubmit each hand the parameters unchanged to the matching internal
        // operation of the base class.
        return internalConfirm(params);
    }

    /**
     * @description \~chinese 提交单据 \~english
     */
    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    /**
     * @description \~chinese 反提交单据 \~english
     */
    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    @Override
    public void confirmRow(DataRow params, DataRow dataRow) {
        // The service confirm runs first; the linked inspection is then loaded by org_code and
        // cl_code, because its sd_trx_code drives the MES check and the result push below.
        qcMrbService.confirmRow(dataRow);
        DataRow qcClParams = DataRowImpl.create();
        qcClParams.setString("org_code", dataRow.getString("org_code"));
        qcClParams.setString("cl_code", dataRow.getString("cl_code"));
        DataRow qcCl = checkHelper.checkData("qc_cl", qcClParams, 1L);
        //启用MES时：校验入库条码信息
        if (grantHelper.enableMes()) {
            DataTable qcClLpns = qcMrbService.getMrbLpnResult(dataRow);
            DataRow inParam = DataRowImpl.create();
            inParam.setString("org_code", dataRow.getString("org_code"));
            inParam.setString("sin_code", qcCl.getString("sd_trx_code"));
            inParam.setObject("qc_cl_lpn", qcClLpns);
            mesMoSinService.mesCheckMoSinPalletAndExtLb(inParam);
        }

        // Type 13 is the same inspection type the header query filters on; the result push runs
        // only when the inspection carries a source transaction code.
        qcClService.insertTrxQueue(dataRow, 13, true);
        if (StringUtils.isNotEmpty(qcCl.getString("sd_trx_code"))) {
            qcClCommonService.pushQcResult(dataRow, 13, true);
        }

        //质量处理单审核时的接口
        checkHelper.checkCustomInterfaceCall(() -> {
            qcServiceIntercept.qcSaveForMrbAuditApi(dataRow);
        });

    }

    @ResponseBody
    @RequestMapping(value = "/getMrbLpnData", method = RequestMethod.POST)
    public DataRow getMrbLpnData(@RequestBody Params params) {
        // Each endpoint below first requires org_code and mrb_code, then checks URL authority for
        // that org: "select" for reads, "modify" for picking, splitting and pick completion.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcMrbService.getMrbLpnData(params);
    }

    @ResponseBody
    @RequestMapping(value = "/pickLpn", method = RequestMethod.POST)
    public void pickLpn(@RequestBody Params params) {
        // Picking changes LPN rows, so it needs "modify" authority rather than "select".
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickLpn(params);
    }

    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        // Splitting returns the service's resulting row to the caller, unlike pickLpn and
        // pickComplete, which return nothing.
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcMrbService.splitLpn(params);
    }

    @ResponseBody
    @RequestMapping(value = "/pickComplete", method = RequestMethod.POST)
    public void pickComplete(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        // Pick completion is left to the service.
        qcMrbService.pickComplete(params);
    }

    /**
     * 质检单的附件
     */
    @ResponseBody
    @RequestMapping(value = "/getClStdAtts", method = RequestMethod.POST)
    public DataTable getClStdAtts(@RequestBody Params params) {
        // Requires org_code and cl_code, since attachments belong to the inspection rather than to
        // the MRB.
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // Attachments are linked through qc_cl.global_id = ims_atts.att_ref_id, so these are the
        // inspection's own files, not those held by the ImsAttsDataModel child of this form.
        String sql = "select ims_atts.*  from ims_atts\n"
                + " join qc_cl on qc_cl.global_id=ims_atts.att_ref_id"
                + " where qc_cl.org_code=:org_code and qc_cl.cl_code=:cl_code ";
        DataTable clAtts = masterDaoHelper.select(sql, params);
        return clAtts;
    }

}
