/*
 * Serves MRB records from table qc_mrb, joined to their checklist, material, customer, store and
 * user names, and limited to checklists whose lau_type is 3. The constructor attaches four
 * sub-models: picked LPN lines, unpicked LPN lines, the checklist's inspection projects and
 * attachments. Edits to a stored MRB are refused once its stored is_audit is 'y'. Confirming a row
 * runs the MRB service step and then rewrites LPN stock with logs. Unless the checklist's is_qctrx
 * is 'n', it also writes queue and stock transaction records; it may then hand the checklist to
 * WMS disassembly and finally calls a custom interface hook. The POST endpoints check required
 * parameters and org authority, then call the MRB service or run a direct attachment query.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsDisassyService;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered as data model qc/qcMrbIsc with attachment support. checkHelper, masterDaoHelper,
 * authorityHelper, messageHelper, grantHelper, uuidHelper, requestHelper and columnMapHelper are
 * not declared in this class and come from its MasterDataModel hierarchy.
 */
@DataModel(
        value = "qc/qcMrbIsc"
        , supportAtt = true
)
public class QcMrbIscModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {
    /**
     * Confirms MRB rows and handles the LPN pick, split and pick-complete actions. It also
     * supplies the per-LPN result table that drives the stock rewrite in
     * insertTrxQueueAndUpdateStock.
     */
    @Autowired
    private QcMrbService qcMrbService;
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private QcClService qcClService;
    /**
     * Used for the LPN and document logs, and to generate the transaction code from the
     * BS_TRX_CODE rule.
     */
    @Autowired
    private BsService bsService;
    /**
     * Its qcSaveForMrbAuditApi hook is the last step of confirmRow and runs through
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;
    /**
     * Called from confirmRow only when WMS is enabled and the checklist's sd_trx_code matches an
     * existing wms_disassy row.
     */
    @Autowired
    private WmsDisassyService wmsDisassyService;

    /**
     * Builds the whole model at construction time: the master query and defaults first, then the
     * sub-models in this order: picked LPNs, unpicked LPNs, checklist projects and attachments.
     */
    public QcMrbIscModel() {
        setModelCode("qc_mrb");
        // The WHERE clause filters on qc_cl.lau_type, a left-joined column. An MRB row with no
        // matching qc_cl row (by cl_code and org_code) has NULL there and is dropped, the same as
        // rows with another lau_type, so that join acts as an inner join. bs_cust is joined on
        // cust_code alone, without org_code.
        setBaseSelectSql("select qc_mrb.*," +
                "\nbs_mtrl.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,bs_mtrl.mg_type, bs_mtrl.is_use_sku, bs_cust.cust_name, bs_cust.cust_code, qc_cl.inspect_loc_code, qc_cl.sd_mqty, qc_cl.sd_date, qc_cl.sd_trx_code, " +
                "\nims_org.org_name,bs_store.store_name," +
                "\nau_user.user_name audit_user_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom" +
                "\nqc_mrb left join vi_created_name on qc_mrb.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on qc_mrb.updated_by=vi_updated_name.user_code" +
                "\nleft join ims_org on qc_mrb.org_code = ims_org.org_code " +
                "\nleft join ims_user au_user on qc_mrb.audit_user = au_user.user_code" +
                "\nleft join qc_cl on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code" +
                "\nleft join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_mrb.bad_store_code " +
                "\nleft join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code" +
                "\nleft join bs_cust on qc_cl.cust_code = bs_cust.cust_code" +
                "\nwhere qc_cl.lau_type = 3");
        // Defaults for new master rows: pick quantity zero, mrb_rs 0, pick_scan_type 1, and
        // is_pick_cmp and is_audit both 'n'. A new MRB therefore starts unaudited and passes the
        // audit guard in beforeUpdateRow.
        setDefaultValueProvider(values -> {
            values.setNumeric("pick_qty", BigDecimal.ZERO);
            values.setInt("mrb_rs", 0);
            values.setInt("pick_scan_type", 1);
            values.setString("is_pick_cmp", "n");
            values.setString("is_audit", "n");
        });
        //拣货LPN
        SubDataModel qcMrbLpnYesModel = new SubDataModel("qc_mrb_lpn_y");
        // Both LPN sub-models use table qc_mrb_lpn under different model codes, so the table name
        // must be set explicitly. They differ only in the is_pick filter, 'y' here and 'n' in the
        // next one, which splits one table into picked and unpicked lists.
        qcMrbLpnYesModel.setTableName("qc_mrb_lpn");
        // :org_code and :mrb_code are bound at query time. The SKU name needs a material code,
        // which the LPN line does not carry, so it is reached through qc_mrb and then
        // qc_cl.mtrl_code.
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
        this.add(qcMrbLpnYesModel);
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
        // Unlike the LPN lists, this sub-model is keyed by cl_code. It shows the inspection
        // projects of the checklist the MRB refers to, with the sample project, scheme, tool and
        // sub-material names.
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
        // Attachment sub-model, matching supportAtt = true in the @DataModel annotation.
        this.add(new ImsAttsDataModel());
    }

    /**
     * Pass-through override, so selection behaves exactly as in the base model.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
    }

    /**
     * Only updates whose model code is qc_mrb are checked. Inserts, deletes and updates of
     * sub-model rows go straight to the base handler.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        boolean isUpdate = Objects.equals("update", event.getUpdateType());
        if (isUpdate) {
            if (Objects.equals("qc_mrb", event.getModel().getModelCode())) {
                // DataRowUtils.getStringOrOld falls back to the old value when the current one is
                // absent, so the lookup below gets both mrb_code and org_code even when the row
                // carries them only as old values.
                event.getCurrentRow().setString("mrb_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mrb_code"));
                event.getCurrentRow().setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                // Reads the stored row, not the edited one, so the stored audit flag decides.
                // Unlike the 0L lookup in confirmRow, this result is used without a null check.
                DataRow dataRowDb = checkHelper.checkData("qc_mrb", event.getCurrentRow(), 1L);
                if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
                    // Message qc.msg.0116 is formatted with the stored mrb_code. Throwing here
                    // stops the update before the base handler runs.
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116", dataRowDb.getString("mrb_code")));
                }
            }
        }
        // Base processing runs only after the audit check has passed.
        super.beforeUpdateRow(event);
    }

    /**
     * Public entry for confirming; it delegates to the inherited internalConfirm, while confirmRow
     * below holds this model's row-level steps.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Submit and unsubmit delegate to the inherited internalSubmit and internalUnSubmit. This
     * class adds no row logic for either.
     */
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * @param params  参数
     * @param dataRow 待提交数据，行对象。
     */
    @Override
    public void confirmRow(DataRow params, DataRow dataRow) {
        // Step order: the MRB service confirms the row first, then LPN stock, logs and
        // transactions are rewritten, then WMS disassembly may run, and the interface hook runs
        // last after all stock writes.
        qcMrbService.confirmRow(dataRow);
        this.insertTrxQueueAndUpdateStock(dataRow);
        // Reloads the checklist by org_code and cl_code with check type 1 to read sd_trx_code.
        // insertTrxQueueAndUpdateStock loads the same checklist separately.
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
        // Disassembly runs only when WMS is enabled, the checklist has a non-empty sd_trx_code,
        // and a wms_disassy row with that code exists. The 0L lookup result is null-checked, and
        // null skips the call.
        if(grantHelper.enableWms()){
            if (clRow.existsAndNotEmpty("sd_trx_code")) {
                DataRow selectParams = DataRowImpl.create();
                selectParams.setString("org_code", clRow.getString("org_code"));
                selectParams.setString("disassy_code", clRow.getString("sd_trx_code"));
                DataRow disassyRow = checkHelper.checkData("wms_disassy", selectParams, 0L);
                if (null != disassyRow) {
                    // The same params row is cleared and refilled so that disassy_code is not
                    // passed to qcToDisassy, which receives only org_code and cl_code.
                    selectParams.clear();
                    selectParams.setString("org_code", clRow.getString("org_code"));
                    selectParams.setString("cl_code", clRow.getString("cl_code"));
                    wmsDisassyService.qcToDisassy(selectParams);
                }
            }
        }
        // Runs after every stock write of this confirmation and receives the same dataRow.
        checkHelper.checkCustomInterfaceCall(() -> {
            qcServiceIntercept.qcSaveForMrbAuditApi(dataRow);
        });
    }

    /**
     * org_code and mrb_code are both required (check mode 3), and the caller needs select
     * authority for that org before the LPN data is read.
     */
    @ResponseBody
    @RequestMapping(value = "/getMrbLpnData", method = RequestMethod.POST)
    public DataRow getMrbLpnData(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcMrbService.getMrbLpnData(params);
    }

    /**
     * Needs modify authority because the service changes pick state; returns nothing.
     */
    @ResponseBody
    @RequestMapping(value = "/pickLpn", method = RequestMethod.POST)
    public void pickLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickLpn(params);
    }

    /**
     * Needs modify authority and returns the row produced by the service split.
     */
    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcMrbService.splitLpn(params);
    }

    /**
     * Same checks as pickLpn, then the service marks picking complete.
     */
    @ResponseBody
    @RequestMapping(value = "/pickComplete", method = RequestMethod.POST)
    public void pickComplete(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mrb_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickComplete(params);
    }

    /**
     * Returns the checklist's own attachments: the ims_atts rows whose att_ref_id equals
     * qc_cl.global_id. The inner join gives an empty table when no checklist matches.
     */
    @ResponseBody
    @RequestMapping(value = "/getClStdAtts", method = RequestMethod.POST)
    public DataTable getClStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        String sql = "select ims_atts.*  from ims_atts\n" +
                " join qc_cl on qc_cl.global_id=ims_atts.att_ref_id where qc_cl.org_code=:org_code and qc_cl.cl_code=:cl_code ";
        DataTable clAtts = masterDaoHelper.select(sql, params);
        return clAtts;
    }
    /**
     * 按MRB结果更新LPN库存，写日志，并生成事务队列及库存交易记录
     *
     * @param dataRow 单据
     */
    private void insertTrxQueueAndUpdateStock(DataRow dataRow) {
        // Works in three passes over the same LPN result table. The first looks up each LPN's
        // stock row before anything is written. The second updates or inserts bs_lpn_stock rows
        // with logs. The third runs after the document log, only when is_qctrx is not 'n', and
        // writes queue and transaction rows. Keeping lookups apart from writes leaves the
        // pre-confirmation quantities and statuses available to the later passes.
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
        // The rows read below use seq, ext_seq, lpn_id (empty for LPNs split off during the MRB),
        // lpn_qty, scrap_qty, lpn_rs, qc_scfm_stat, qlty_stat_old, src_seq, and the optional lpn,
        // lotno and ext_lpn.
        DataTable lpns = qcMrbService.getMrbLpnResult(dataRow);
        lpns.forEach(d->{
            // Rows with qc_scfm_stat 3 move their whole quantity to scrap. For example, lpn_qty 5
            // and scrap_qty 2 become lpn_qty 0 and scrap_qty 7, and every later branch treats
            // lpn_qty 0 as scrap. The rows in lpns are changed in place, so all passes see this.
            if(d.getInt("qc_scfm_stat")==3){
                d.setNumeric("scrap_qty", NumberUtils.add(d.getNumeric("lpn_qty"), d.getNumeric("scrap_qty")));
                d.setNumeric("lpn_qty", BigDecimal.ZERO);
            }
        });
        // clLpnMap maps a result seq to the stock row for an existing LPN, or to a copy of the
        // result row for a split one. stockLpnMap maps ext_seq to the stock row of each existing
        // LPN. Split rows find their source stock through their own ext_seq, so each split row
        // needs an ext_seq shared with a row that has an lpn_id.
        Map<Long, DataRowImpl> clLpnMap = new HashMap<>(16);
        Map<String,DataRowImpl> stockLpnMap =new HashMap<>(16);
        String sql = "select * from bs_mtrl where org_code = :org_code and mtrl_code = :mtrl_code and is_valid = 'y'" ;
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code",DataRowUtils.getStringOrOld(dataRow,"org_code"));
        selectParams.setString("mtrl_code",DataRowUtils.getStringOrOld(dataRow,"mtrl_code"));
        masterDaoHelper.selectOne(sql,selectParams);
        lpns.forEach(d->{
            DataRow lpnStockRow = null;
            //无库存LPN时使用结果行副本
            DataRow rawRow = DataRowImpl.create();
            // A copy of d, not d itself, goes into the map because the new lpn_id is later written
            // into this map entry. d keeps its empty lpn_id, so the transaction pass still takes
            // the split branch for it.
            rawRow.addAll(d);
            if(d.existsAndNotEmpty("lpn_id")){
                DataRow lpnStockParam = DataRowImpl.create();
                lpnStockParam.setString("lpn_id",d.getString("lpn_id"));
                lpnStockParam.setString("org_code",dataRow.getString("org_code"));
                lpnStockParam.setLong("check_type",1L);
                lpnStockParam.setString("model_code","bs_lpn_stock");
                // Looks up bs_lpn_stock by lpn_id and org_code with check type 1. This runs before
                // any update, so the row's lpn_qty, qlty_stat and is_scrap are the
                // pre-confirmation values.
                lpnStockRow = checkHelper.checkData(lpnStockParam);
                // If two rows with an lpn_id share an ext_seq, the later one wins in this map.
                stockLpnMap.put(d.getString("ext_seq"),(DataRowImpl) lpnStockRow);
            }
            // Equal seq values would overwrite each other here, so seq has to be unique within the
            // result.
            clLpnMap.put(d.getLong("seq"),lpnStockRow==null?(DataRowImpl) rawRow:(DataRowImpl)lpnStockRow);
        });

        // Second pass: existing LPNs are updated in place, and split rows become new stock rows.
        lpns.forEach(d->{
            if(d.existsAndNotEmpty("lpn_id")){
                DataRow lpnRow1 = clLpnMap.get(d.getLong("seq"));
                DataRow updateRow = DataRowImpl.create();
                // The old_ fields carry the values read in the first pass. The whole updateRow,
                // old and new values together, is also copied into the log section below.
                updateRow.setObject("old_lpn_id",lpnRow1.getObject("lpn_id"));
                updateRow.setObject("old_qlty_stat",lpnRow1.getObject("qlty_stat"));
                updateRow.setObject("old_lpn_qty",lpnRow1.getObject("lpn_qty"));
                // Zero lpn_qty means the LPN is scrapped: the stock quantity becomes scrap_qty and
                // is_scrap becomes 'y'. For example, after the stat-3 move, lpn_qty 0 and
                // scrap_qty 7 give stock lpn_qty 7 with is_scrap 'y'.
                if(NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)){
                    updateRow.setObject("lpn_qty",d.getObject("scrap_qty"));
                    updateRow.setObject("old_is_scrap",lpnRow1.getObject("is_scrap"));
                    updateRow.setObject("is_scrap","y");
                }else{
                    updateRow.setObject("lpn_qty",d.getObject("lpn_qty"));
                }
                // A row with lpn_rs other than 2 ends with is_scrap 'n' unless lpn_qty is 0, which
                // keeps the scrap flag set above.
                if(d.getInt("lpn_rs")==2){
                    updateRow.setObject("qlty_stat",3);
                }else{
                    updateRow.setObject("qlty_stat",2);
                    if(!NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)){
                        updateRow.setObject("old_is_scrap",lpnRow1.getObject("is_scrap"));
                        updateRow.setObject("is_scrap","n");
                    }
                }
                // A result row without ext_lpn clears the stock's ext_lpn and keeps the previous
                // value in old_ext_lpn. A non-empty ext_lpn is never put into updateRow, so the
                // stock's ext_lpn is not set.
                if(d.notExistsOrIsEmpty("ext_lpn")){
                    updateRow.setObject("old_ext_lpn",lpnRow1.getObject("ext_lpn"));
                    updateRow.setNull("ext_lpn");
                }
                masterDaoHelper.updateTable("bs_lpn_stock",updateRow);

                // One log per existing LPN: lpn_qty_bf is the quantity read before the update and
                // lpn_qty is the new one, e.g. 10 before and 8 after. lpn and storeloc_code are
                // added only when the stock row has them.
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code",lpnRow1.getObject("org_code"));
                bsLogDto.getBody().setObject("evt_code","EVT_QCS000033");
                bsLogDto.getBody().setObject("lpn_id",lpnRow1.getObject("lpn_id"));
                bsLogDto.getBody().setObject("lpn_qty",updateRow.getObject("lpn_qty"));
                bsLogDto.getBody().setObject("lpn_qty_bf",lpnRow1.getObject("lpn_qty"));
                bsLogDto.getBody().setString("ref_trx_code",dataRow.getString("mrb_code"));
                if(lpnRow1.existsAndNotEmpty("lpn")){
                    bsLogDto.getBody().setObject("lpn",lpnRow1.getObject("lpn"));
                }
                bsLogDto.getBody().setObject("mtrl_code",lpnRow1.getObject("mtrl_code"));
                if(lpnRow1.existsAndNotEmpty("storeloc_code")){
                    bsLogDto.getBody().setObject("storeloc_code",lpnRow1.getObject("storeloc_code"));
                }
                bsLogDto.getBody().setObject("qlty_stat",updateRow.getObject("qlty_stat"));
                // The update row is attached as a bs_lpn_stock section of the same log through
                // addAll. The split branch instead copies only non-null values.
                DataRow otherRow = bsLogDto.add("bs_lpn_stock");
                otherRow.addAll(updateRow);
                bsService.insertBsLog(bsLogDto);
            }else{
                // Split branch: the new stock row starts as a copy of the source LPN's stock row,
                // found by ext_seq.
                DataRow lpnStock = stockLpnMap.get(d.getString("ext_seq"));
                DataRow newLpnStock = new DataRowImpl();
                newLpnStock.addAll(lpnStock);
                // Identity, audit and quantity columns are dropped. The insert then gets a fresh
                // lpn_id from uuidHelper, its own audit fields, and the quantities set from the
                // result row below.
                newLpnStock.remove(new String[]{
                        "global_id",
                        "created_by",
                        "created_date",
                        "updated_by",
                        "updated_date",
                        "lpn_id",
                        "init_lqty",
                        "lpn_qty"
                });
                newLpnStock.setString("lpn_id",uuidHelper.next());
                // Same status rule as for existing LPNs: lpn_rs 2 gives qlty_stat 3, anything else
                // gives 2.
                if(d.getInt("lpn_rs")==2){
                    newLpnStock.setObject("qlty_stat",3);

                }else{
                    newLpnStock.setObject("qlty_stat",2);
                }
                // lpn and lotno are overwritten only when the result row has them; otherwise the
                // source LPN's values stay.
                if(d.existsAndNotEmpty("lpn")){
                    newLpnStock.setObject("lpn",d.getObject("lpn"));
                }
                if(d.existsAndNotEmpty("lotno")){
                    newLpnStock.setObject("lotno",d.getObject("lotno"));
                }
                // On a new LPN, init_lqty equals lpn_qty. With lpn_qty 0 both take scrap_qty and
                // is_scrap becomes 'y'; otherwise is_scrap keeps the value copied from the source
                // LPN.
                if(NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)){
                    newLpnStock.setObject("lpn_qty",d.getObject("scrap_qty"));
                    newLpnStock.setObject("init_lqty",d.getObject("scrap_qty"));
                    newLpnStock.setObject("is_scrap","y");
                }else{
                    newLpnStock.setObject("lpn_qty",d.getObject("lpn_qty"));
                    newLpnStock.setObject("init_lqty",d.getObject("lpn_qty"));
                }
                // Without ext_lpn, the copied ext_lpn is cleared, as in the existing-LPN branch.
                if(d.notExistsOrIsEmpty("ext_lpn")){
                    newLpnStock.setNull("ext_lpn");
                }

                masterDaoHelper.insertTable("bs_lpn_stock",newLpnStock);
                // Writes the new id into the copied result row held in clLpnMap. Later split rows
                // and the transaction pass then find this LPN's id by seq.
                clLpnMap.get(d.getLong("seq")).setString("lpn_id",newLpnStock.getString("lpn_id"));
                DataRow addSplitRow = DataRowImpl.create();
                addSplitRow.setObject("lpn_id",newLpnStock.getObject("lpn_id"));
                // src_seq is parsed from a string to match the Long seq keys, and a null or
                // non-numeric src_seq throws NumberFormatException. A source that is itself a
                // split row has its new id only if it came earlier in lpns.
                addSplitRow.setObject("src_lpn_id",clLpnMap.get(Long.valueOf(d.getString("src_seq"))).getObject("lpn_id"));
                // org_lpn_id is the stock LPN reached through ext_seq. src_lpn_id is the direct
                // source, and the two differ when src_seq points at another split row.
                addSplitRow.setObject("org_lpn_id",stockLpnMap.get(d.getString("ext_seq")).getObject("lpn_id"));
                masterDaoHelper.insertTable("bs_lpn_stock_split",addSplitRow);
                // Log for the new LPN. It has no lpn_qty_bf, and its org_code comes from the
                // result row, not the stock copy.
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code",d.getObject("org_code"));
                bsLogDto.getBody().setObject("evt_code","EVT_QCS000033");
                bsLogDto.getBody().setObject("lpn_id",newLpnStock.getObject("lpn_id"));
                bsLogDto.getBody().setObject("lpn_qty",newLpnStock.getObject("lpn_qty"));
                bsLogDto.getBody().setString("ref_trx_code",dataRow.getString("mrb_code"));
                if(d.existsAndNotEmpty("lpn")){
                    bsLogDto.getBody().setObject("lpn",d.getObject("lpn"));
                }
                bsLogDto.getBody().setString("mtrl_code",newLpnStock.getString("mtrl_code"));
                if(newLpnStock.existsAndNotEmpty("storeloc_code")){
                    bsLogDto.getBody().setObject("storeloc_code",newLpnStock.getObject("storeloc_code"));
                }
                bsLogDto.getBody().setObject("qlty_stat",newLpnStock.getObject("qlty_stat"));
                DataRow otherRow = bsLogDto.add("bs_lpn_stock");
                // Only non-null values of the new stock row go into the log section.
                newLpnStock.forEach((k,v)->{if(v!=null){otherRow.setObject(k,v);}});
                bsService.insertBsLog(bsLogDto);


            }
        });
        // One document log per confirmation, written after all LPN logs. doc_src_type is 9, and
        // the remark holds the display name columnMapHelper returns for the checklist's cl_rs
        // value.
        BsLogDto bsDocLogDto = new BsLogDto();
        bsDocLogDto.getBody().setObject("org_code",dataRow.getObject("org_code"));
        bsDocLogDto.getBody().setObject("evt_code","EVT_QCS000033");
        bsDocLogDto.getBody().setObject("doc_code",dataRow.getObject("mrb_code"));
        bsDocLogDto.getBody().setInt("doc_src_type", 9);

        String clRsValue = columnMapHelper.getColumnValueName("cl_rs", clRow.getInt("cl_rs"));
        bsDocLogDto.getBody().setObject("remark",clRsValue);
        bsService.insertBsDocLog(bsDocLogDto);
        // Stock rows and logs are already written when this returns; only the queue and
        // transaction records are skipped. A null is_qctrx does not equal "n", so it continues.
        if(Objects.equals(clRow.getString("is_qctrx"),"n"))return;
        // trxSeq numbers the queue rows and bs_mtrl_tran rows under one trxCode in creation order;
        // bs_storeloc_tran rows take no number. For example, two components and a changed quantity
        // on one LPN give queue seqs 1 and 2 and transaction seq 3.
        long trxSeq = 1L;
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code",clRow.getString("org_code"));
        codeParams.setString("dn_rule_code","BS_TRX_CODE");
        // One code from rule BS_TRX_CODE is shared by every record written below.
        String trxCode = bsService.createCode(codeParams);
        DataRow tempRow = DataRowImpl.create();
        sql = "select * from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code = :mtrl_code";
        // :org_code and :mtrl_code are bound from the MRB row itself, so the component list
        // depends on the mtrl_code that row carries.
        DataTable mtrlTable = masterDaoHelper.select(sql,dataRow);

        DataRow mtrlBoard = DataRowImpl.create();
        if(mtrlTable.isNotEmpty()) {
            // Components are grouped by mtrl_code and their board_qty summed into mtrlBoard, while
            // tempRow maps each code to itself for the loops below. For example, rows (A,2), (A,1)
            // and (B,4) give A=3 and B=4, so each qualifying LPN later yields two queue rows.
            Map<String,List<DataRowImpl>> mtrlMap = mtrlTable.stream().collect(Collectors.groupingBy(e->DataRowUtils.getStringOrOld(e,"mtrl_code")));
            mtrlMap.forEach((k,v)->{
                v.forEach(d->{
                    mtrlBoard.setLong(k,mtrlBoard.existsAndNotEmpty(k)?(mtrlBoard.getLong(k)+d.getLong("board_qty")):d.getLong("board_qty"));
                    tempRow.setString(k,k);
                });
            });
        }
        // Without components, the checklist material itself is the only entry, with factor 1, so
        // each qualifying LPN yields exactly one queue row.
        if(mtrlBoard.keySet().size()<=0){
            mtrlBoard.setLong(clRow.getString("mtrl_code"),1L);
            tempRow.setString(clRow.getString("mtrl_code"),clRow.getString("mtrl_code"));
        }
        // Third pass, by index, in the same order as the earlier passes.
        for (int i = 0; i < lpns.size(); i++) {
            DataRow clLpnRow = lpns.get(i);

            if(clLpnRow.existsAndNotEmpty("lpn_id")){
                // lpnRow is the stock row read in the first pass, so its lpn_qty is the quantity
                // before this confirmation, not the value just written.
                DataRow lpnRow = clLpnMap.get(clLpnRow.getLong("seq"));
                // Records are written when the quantity changed or when lpn_rs differs from
                // qlty_stat_old - 1. Stock 10 with result 8 triggers this. Result 10 with lpn_rs 1
                // and qlty_stat_old 2 writes nothing. Result 10 with lpn_rs 2 and qlty_stat_old 2
                // writes queue rows only, because the material transaction below needs a quantity
                // change.
                if(!NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), lpnRow.getNumeric("lpn_qty"))||clLpnRow.getInt("lpn_rs")!=(clLpnRow.getInt("qlty_stat_old")-1)){
                    // diffQty is before minus after, positive when stock shrank: 10 - 8 = 2. For a
                    // scrapped LPN the result lpn_qty is 0, so diffQty is the full previous stock
                    // quantity.
                    BigDecimal diffQty = NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), clLpnRow.getNumeric("lpn_qty"));
                    // One queue row per mtrlBoard entry, each with its own queue_inc sequence
                    // value and the next trxSeq.
                    for(Map.Entry<String,Object> entry : mtrlBoard.entrySet()){
                        String mtrlCode = tempRow.getString(entry.getKey());
                        Long boardQty = (Long)entry.getValue();
                        DataRow lpnBsQueue = DataRowImpl.create();
                        lpnBsQueue.setObject("queue_inc",masterDaoHelper.getSequenceValue("queue_inc"));
                        lpnBsQueue.setObject("org_code",clRow.getObject("org_code"));
                        lpnBsQueue.setObject("trx_code",trxCode);
                        lpnBsQueue.setObject("trx_seq",trxSeq++);
                        lpnBsQueue.setObject("trx_date",masterDaoHelper.getServerDateTime());
                        lpnBsQueue.setObject("trx_by",requestHelper.getUser().getUserCode());
                        //QCS0006-来料检验合格入库，QCS0007-来料检验不合格入库，QCS0008-来料报废
                        if(clLpnRow.getInt("lpn_rs")==2){
                            lpnBsQueue.setObject("trx_type","QCS0007");
                        }else{
                            lpnBsQueue.setObject("trx_type","QCS0006");
                        }
                        if(NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"),BigDecimal.ZERO)){
                            lpnBsQueue.setObject("trx_type","QCS0008");
                        }
                        lpnBsQueue.setObject("o_inf_type",1);
                        lpnBsQueue.setObject("mtrl_code",mtrlCode);
                        // The queue quantity is the result quantity times the board factor, not
                        // the difference: result 8 with factor 3 gives 24. A scrapped LPN uses
                        // scrap_qty, e.g. 7 × 3 = 21.
                        lpnBsQueue.setObject("quantity",NumberUtils.multiply(clLpnRow.getNumeric("lpn_qty"),boardQty.longValue()));
                        if(NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"),BigDecimal.ZERO)){
                            lpnBsQueue.setObject("quantity",NumberUtils.multiply(clLpnRow.getNumeric("scrap_qty"),boardQty.longValue()));
                        }
                        // Supplier and reference fields come from the checklist. ref_trx_code and
                        // ref_trx_seq are set again further down, and those later values are the
                        // ones inserted.
                        if(clRow.existsAndNotEmpty("sup_code")){
                            lpnBsQueue.setObject("sup_code",clRow.getString("sup_code"));
                        }
                        lpnBsQueue.setObject("ref_trx_code",dataRow.getString("mrb_code"));
                        if(clRow.existsAndNotEmpty("ref_trx_seq")){
                            lpnBsQueue.setObject("ref_trx_seq",clRow.getString("ref_trx_seq"));
                        }
                        // The LPN-specific fields come from the stock row read before the update,
                        // and erp_lotno repeats lotno.
                        lpnBsQueue.setString("lpn_id",lpnRow.getString("lpn_id"));
                        if(lpnRow.existsAndNotEmpty("lpn")){
                            lpnBsQueue.setString("lpn",lpnRow.getString("lpn"));
                        }

                        if(lpnRow.existsAndNotEmpty("lotno")){
                            lpnBsQueue.setString("lotno",lpnRow.getString("lotno"));
                        }
                        if(lpnRow.existsAndNotEmpty("store_code")){
                            lpnBsQueue.setString("store_code",lpnRow.getString("store_code"));
                        }
                        if(lpnRow.existsAndNotEmpty("sku_code")){
                            lpnBsQueue.setString("sku_code",lpnRow.getString("sku_code"));
                        }
                        if(lpnRow.existsAndNotEmpty("lotno")){
                            lpnBsQueue.setString("erp_lotno",lpnRow.getString("lotno"));
                        }
                        // The RMA code is read from the LPN attribute of type 1, using lpnRow's
                        // lpn_id as the parameter. When no attribute exists, rma_code stays unset.
                        sql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                        DataRow rmaDb = masterDaoHelper.selectOne(sql,lpnRow);
                        if(rmaDb!=null){
                            lpnBsQueue.setString("rma_code", rmaDb.getString("lpnattr_value"));
                        }
                        lpnBsQueue.setString("ref_trx_code",dataRow.getString("mrb_code"));
                        // ref_trx_seq ends as the result row's seq. The row is queued with
                        // trx_post 'n' and post_num 0.
                        lpnBsQueue.setObject("ref_trx_seq",clLpnRow.getObject("seq"));
                        lpnBsQueue.setObject("opt_src_type",116);
                        lpnBsQueue.setObject("trx_post","n");
                        lpnBsQueue.setObject("post_num",0);
                        lpnBsQueue.setObject("is_del","n");
                        masterDaoHelper.insertTable("bs_queue",lpnBsQueue);
                    }
                    // Material and location transactions are written only for quantity changes, as
                    // outbound rows with trx_qty diffQty. A status-only change produces queue rows
                    // alone.
                    if(!NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), lpnRow.getNumeric("lpn_qty"))) {
                        DataRow tranRow = DataRowImpl.create();
                        // Takes a tran_inc sequence value and continues trxSeq after this LPN's
                        // queue rows.
                        tranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
                        tranRow.setString("org_code", clRow.getString("org_code"));
                        tranRow.setString("trx_code", trxCode);
                        tranRow.setLong("trx_seq", trxSeq++);
                        // Same trx_type rule as the queue rows, with QCS0008 overriding for zero
                        // quantity.
                        if (clLpnRow.getInt("lpn_rs") == 2) {
                            tranRow.setObject("trx_type", "QCS0007");
                        } else {
                            tranRow.setObject("trx_type", "QCS0006");
                        }
                        if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                            tranRow.setObject("trx_type", "QCS0008");
                        }
                        tranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                        tranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                        tranRow.setInt("opt_src_type", 116);
                        tranRow.setNumeric("trx_qty", diffQty);
                        //=2-出
                        // =1-入
                        tranRow.setInt("io_type", 2);
                        tranRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                        if (lpnRow.existsAndNotEmpty("lpn")) {
                            tranRow.setString("lpn", lpnRow.getString("lpn"));
                        }
                        if (lpnRow.existsAndNotEmpty("lotno")) {
                            tranRow.setString("lotno", lpnRow.getString("lotno"));
                        }
                        if (lpnRow.existsAndNotEmpty("store_code")) {
                            tranRow.setString("store_code", lpnRow.getString("store_code"));
                        }
                        if (lpnRow.existsAndNotEmpty("sku_code")) {
                            tranRow.setString("sku_code", lpnRow.getString("sku_code"));
                        }
                        tranRow.setString("ref_trx_code", dataRow.getString("mrb_code"));
                        tranRow.setObject("ref_trx_seq", clLpnRow.getObject("seq"));
                        // Unlike the queue rows, this transaction uses the checklist material and
                        // the plain difference, with no component split or board factor.
                        tranRow.setString("mtrl_code", clRow.getString("mtrl_code"));
                        tranRow.setString("is_vmtran", "n");
                        masterDaoHelper.insertTable("bs_mtrl_tran", tranRow);
                        // A location transaction is added only when the stock row has a
                        // storeloc_code, with the same diffQty and direction as the material
                        // transaction.
                        if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                            DataRow storclocRow = DataRowImpl.create();
                            storclocRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                            storclocRow.setObject("org_code", clRow.getString("org_code"));
                            storclocRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                            storclocRow.setString("trx_by", requestHelper.getUser().getUserCode());
                            storclocRow.setInt("opt_src_type", 116);
                            storclocRow.setObject("trx_qty", diffQty);
                            storclocRow.setObject("io_type", 2);
                            storclocRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                            if(lpnRow.existsAndNotEmpty("lpn")){
                                storclocRow.setString("lpn", lpnRow.getString("lpn"));
                            }
                            if (lpnRow.existsAndNotEmpty("lotno")) {
                                storclocRow.setString("lotno", lpnRow.getString("lotno"));
                            }
                            if (lpnRow.existsAndNotEmpty("store_code")) {
                                storclocRow.setString("store_code", lpnRow.getString("store_code"));
                            }
                            if (lpnRow.existsAndNotEmpty("sku_code")) {
                                storclocRow.setString("sku_code", lpnRow.getString("sku_code"));
                            }
                            if(lpnRow.existsAndNotEmpty("storeloc_code")){
                                storclocRow.setString("storeloc_code",lpnRow.getString("storeloc_code"));
                            }
                            storclocRow.setObject("mtrl_code", clRow.getObject("mtrl_code"));

                            masterDaoHelper.insertTable("bs_storeloc_tran", storclocRow);
                        }
                    }
                }

            }else{
                //拆分出的新LPN，按入库记录
                DataRow lpnSrcRow = stockLpnMap.get(clLpnRow.getString("ext_seq"));
                // lpnRow is the copied result row that received the new lpn_id in the second pass.
                // lpnSrcRow is the source stock row, which supplies the store, SKU and location.
                DataRow lpnRow = clLpnMap.get(clLpnRow.getLong("seq"));
                // A new LPN is booked in full: diffQty is its lpn_qty, or its scrap_qty when
                // lpn_qty is 0. For example, lpn_qty 0 and scrap_qty 7 give 7.
                BigDecimal diffQty = clLpnRow.getNumeric("lpn_qty");
                if(NumberUtils.equal(diffQty,BigDecimal.ZERO)){
                    diffQty = clLpnRow.getNumeric("scrap_qty");
                }
                // Unlike the existing-LPN branch, there is no change check here. Each split row
                // writes one queue row per mtrlBoard entry, with quantity diffQty times the board
                // factor, e.g. 4 × 3 = 12.
                for(Map.Entry<String,Object> entry : mtrlBoard.entrySet()){
                    String mtrlCode = tempRow.getString(entry.getKey());
                    Long boardQty = (Long)entry.getValue();
                    DataRow lpnBsQueue = DataRowImpl.create();
                    lpnBsQueue.setObject("queue_inc",masterDaoHelper.getSequenceValue("queue_inc"));
                    lpnBsQueue.setObject("org_code",clRow.getObject("org_code"));
                    lpnBsQueue.setObject("trx_code",trxCode);
                    lpnBsQueue.setObject("trx_seq",trxSeq++);
                    lpnBsQueue.setObject("trx_date",masterDaoHelper.getServerDateTime());
                    lpnBsQueue.setObject("trx_by",requestHelper.getUser().getUserCode());
                    if(clLpnRow.getInt("lpn_rs")==2){
                        lpnBsQueue.setObject("trx_type","QCS0007");
                    }else{
                        lpnBsQueue.setObject("trx_type","QCS0006");
                    }
                    if(NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"),BigDecimal.ZERO)){
                        lpnBsQueue.setObject("trx_type","QCS0008");
                    }
                    lpnBsQueue.setObject("o_inf_type",1);
                    lpnBsQueue.setObject("mtrl_code",mtrlCode);
                    lpnBsQueue.setObject("quantity",NumberUtils.multiply(diffQty,boardQty.longValue()));
                    if(clRow.existsAndNotEmpty("sup_code")){
                        lpnBsQueue.setObject("sup_code",clRow.getString("sup_code"));
                    }
                    lpnBsQueue.setObject("ref_trx_code",dataRow.getString("mrb_code"));
                    if(clRow.existsAndNotEmpty("ref_trx_seq")){
                        lpnBsQueue.setObject("ref_trx_seq",clRow.getString("ref_trx_seq"));
                    }
                    // lpn and lotno come from the result row, while the store, SKU, ERP lot and
                    // RMA codes come from the source stock.
                    lpnBsQueue.setString("lpn_id",lpnRow.getString("lpn_id"));
                    if(clLpnRow.existsAndNotEmpty("lpn")){
                        lpnBsQueue.setString("lpn",clLpnRow.getString("lpn"));
                    }
                    if(clLpnRow.existsAndNotEmpty("lotno")){
                        lpnBsQueue.setString("lotno",clLpnRow.getString("lotno"));
                    }
                    if(lpnSrcRow.existsAndNotEmpty("store_code")){
                        lpnBsQueue.setString("store_code",lpnSrcRow.getString("store_code"));
                    }
                    if(lpnSrcRow.existsAndNotEmpty("sku_code")){
                        lpnBsQueue.setString("sku_code",lpnSrcRow.getString("sku_code"));
                    }
                    if(lpnSrcRow.existsAndNotEmpty("lotno")){
                        lpnBsQueue.setString("erp_lotno",lpnSrcRow.getString("lotno"));
                    }
                    if(lpnSrcRow.existsAndNotEmpty("rma_code")){
                        lpnBsQueue.setString("rma_code", lpnSrcRow.getString("rma_code"));
                    }
                    if(lpnSrcRow.existsAndNotEmpty("lotno")){
                        lpnBsQueue.setString("erp_lotno",lpnRow.getString("lotno"));
                    }
                    // The RMA attribute is looked up by the source LPN's lpn_id. When found, it
                    // replaces any rma_code taken from the source row above.
                    sql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                    DataRow rmaDb = masterDaoHelper.selectOne(sql,lpnSrcRow);
                    if(rmaDb!=null){
                        lpnBsQueue.setString("rma_code", rmaDb.getString("lpnattr_value"));
                    }
                    lpnBsQueue.setString("ref_trx_code",dataRow.getString("mrb_code"));
                    lpnBsQueue.setObject("ref_trx_seq",clLpnRow.getObject("seq"));
                    lpnBsQueue.setObject("opt_src_type",116);
                    lpnBsQueue.setObject("trx_post","n");
                    lpnBsQueue.setObject("post_num",0);
                    lpnBsQueue.setObject("is_del","n");
                    masterDaoHelper.insertTable("bs_queue",lpnBsQueue);
                }

                // diffQty is zero only when lpn_qty and scrap_qty are both zero; that skips the
                // material and location transactions but not the queue rows above. Otherwise the
                // full quantity is booked inbound.
                if(!NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                    DataRow tranRow = DataRowImpl.create();
                    tranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
                    tranRow.setString("org_code", clRow.getString("org_code"));
                    tranRow.setString("trx_code", trxCode);
                    tranRow.setLong("trx_seq", trxSeq++);
                    if (clLpnRow.getInt("lpn_rs") == 2) {
                        tranRow.setObject("trx_type", "QCS0007");
                    } else {
                        tranRow.setObject("trx_type", "QCS0006");
                    }
                    if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        tranRow.setObject("trx_type", "QCS0008");
                    }
                    tranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                    tranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                    tranRow.setInt("opt_src_type", 116);
                    tranRow.setNumeric("trx_qty", diffQty);
                    //=2-出
                    // =1-入
                    tranRow.setInt("io_type", 1);
                    tranRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                    if(clLpnRow.existsAndNotEmpty("lpn")){
                        tranRow.setString("lpn", clLpnRow.getString("lpn"));
                    }
                    if (clLpnRow.existsAndNotEmpty("lotno")) {
                        tranRow.setString("lotno", clLpnRow.getString("lotno"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("store_code")) {
                        tranRow.setString("store_code", lpnSrcRow.getString("store_code"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("sku_code")) {
                        tranRow.setString("sku_code", lpnSrcRow.getString("sku_code"));
                    }

                    tranRow.setString("ref_trx_code", dataRow.getString("mrb_code"));
                    tranRow.setObject("ref_trx_seq", clLpnRow.getObject("seq"));
                    tranRow.setString("mtrl_code", clRow.getString("mtrl_code"));
                    tranRow.setString("is_vmtran", "n");
                    masterDaoHelper.insertTable("bs_mtrl_tran", tranRow);
                    // A location transaction is written only when the source stock row has a
                    // storeloc_code. It uses the source's store, SKU and location, with inbound
                    // direction.
                    if (lpnSrcRow.existsAndNotEmpty("storeloc_code")) {
                        DataRow storclocRow = DataRowImpl.create();
                        storclocRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                        storclocRow.setObject("org_code", clRow.getString("org_code"));
                        storclocRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                        storclocRow.setString("trx_by", requestHelper.getUser().getUserCode());
                        storclocRow.setInt("opt_src_type", 116);
                        storclocRow.setObject("trx_qty", diffQty);
                        //=1-入
                        storclocRow.setObject("io_type", 1);
                        storclocRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                        if(clLpnRow.existsAndNotEmpty("lpn")){
                            storclocRow.setString("lpn", clLpnRow.getString("lpn"));
                        }
                        if (clLpnRow.existsAndNotEmpty("lotno")) {
                            storclocRow.setString("lotno", clLpnRow.getString("lotno"));
                        }
                        if (lpnSrcRow.existsAndNotEmpty("store_code")) {
                            storclocRow.setString("store_code", lpnSrcRow.getString("store_code"));
                        }
                        if (lpnSrcRow.existsAndNotEmpty("sku_code")) {
                            storclocRow.setString("sku_code", lpnSrcRow.getString("sku_code"));
                        }
                        if(lpnSrcRow.existsAndNotEmpty("storeloc_code")){
                            storclocRow.setString("storeloc_code",lpnSrcRow.getString("storeloc_code"));
                        }
                        storclocRow.setObject("mtrl_code", clRow.getObject("mtrl_code"));

                        masterDaoHelper.insertTable("bs_storeloc_tran", storclocRow);
                    }
                }
            }
        }
    }


}
