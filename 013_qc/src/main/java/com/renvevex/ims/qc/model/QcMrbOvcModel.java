/*
 * Handles MRB disposition records that belong to inspection records with lau_type 2. The qc_mrb
 * header is listed with inspection, material, customer, store and user names, and three child
 * grids show picked LPN lines, unpicked LPN lines and the inspection items, plus attachments.
 * Extra POST endpoints check the required parameters and the caller's URL authority for the
 * organisation, then pass LPN read, pick, split and pick-complete work to the MRB service. Header
 * edits are refused once the record is audited. Confirming a row runs the service's confirmRow,
 * then rewrites or splits bs_lpn_stock rows and writes logs, emits transaction rows unless the
 * inspection record opts out, and finally calls the custom audit interface.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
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
import com.renvevex.ims.fa.core.util.DateTimeUtils;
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
 * Submit, unsubmit and confirm each hand straight to the matching inherited internal method.
 * Row-level confirmation work for this model is in the confirmRow override.
 */
@DataModel(value = "qc/qcMrbOvc", supportAtt = true)
public class QcMrbOvcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Performs MRB confirmation and every LPN read, pick, split and pick-complete action that the
     * endpoints expose. It also supplies the LPN result rows used to update stock.
     */
    @Autowired
    private QcMrbService qcMrbService;

    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private QcClService qcClService;

    /**
     * Generates the transaction code and writes the per-LPN and per-document business logs during
     * confirmation.
     */
    @Autowired
    private BsService bsService;

    /**
     * Called only after stock and transactions have been written, and only through
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    public QcMrbOvcModel() {
        // beforeUpdateRow compares against this model code to tell header updates apart from
        // child-grid updates.
        setModelCode("qc_mrb");
        // The header query left-joins qc_cl on cl_code and org_code, but the where clause tests
        // qc_cl.lau_type = 2. Headers without a matching inspection record are therefore filtered
        // out, just as with an inner join. Material, customer and store organisation come through
        // the inspection record, while the store name is matched on the header's own
        // bad_store_code.
        setBaseSelectSql("select qc_mrb.*,\n" +
                "bs_mtrl.mtrl_code, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc," +
                "bs_mtrl.mg_type, bs_mtrl.is_use_sku, bs_cust.cust_name, bs_cust.cust_code, qc_cl.inspect_loc_code, qc_cl.sd_mqty, qc_cl.sd_date, qc_cl.sd_trx_code, \n"
                +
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
                "left join bs_store on bs_store.org_code = qc_cl.org_code and bs_store.store_code = qc_mrb.bad_store_code \n"
                +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
                "where qc_cl.lau_type = 2");
        // New headers start with zero pick quantity, mrb_rs 0 and pick_scan_type 1, and with
        // is_pick_cmp and is_audit both 'n'.
        setDefaultValueProvider(defaultValues -> {
            defaultValues.setNumeric("pick_qty", BigDecimal.ZERO);
            defaultValues.setInt("mrb_rs", 0);
            defaultValues.setInt("pick_scan_type", 1);
            defaultValues.setString("is_pick_cmp", "n");
            defaultValues.setString("is_audit", "n");
        });

        // The picked and unpicked grids share table qc_mrb_lpn and the same query, differing only
        // in is_pick 'y' versus 'n'. A line shows in one grid or the other according to that flag
        // alone.
        SubDataModel qcMrbLpnYesModel = new SubDataModel("qc_mrb_lpn_y");
        qcMrbLpnYesModel.setTableName("qc_mrb_lpn");
        // SKU names are matched on the inspection record's material, reached through the MRB
        // header, together with the line's own sku_code. A line whose header or inspection record
        // is missing gets no sku_name.
        qcMrbLpnYesModel.setBaseSelectSql("select qc_mrb_lpn.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl_sku_hd.sku_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mrb_lpn\n" +
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n"
                +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n"
                +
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
                "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n"
                +
                "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n"
                +
                "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'n' ");
        add(qcMrbLpnNotModel);

        // This grid is filtered by cl_code rather than mrb_code, so it shows the items of the
        // inspection record that the header points at.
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
                "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n"
                +
                "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n"
                +
                "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n"
                +
                "left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n"
                +
                "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
                "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        add(qcClPrjModel);

        // The attachment grid goes with supportAtt on the annotation. getClStdAtts reads the
        // inspection record's attachments separately.
        add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Only updates of the header row are checked here; inserts and child-grid rows go straight
        // to the base handling.
        boolean isUpdate = Objects.equals("update", event.getUpdateType());
        if (isUpdate && Objects.equals("qc_mrb", event.getModel().getModelCode())) {
            // Both keys are rewritten through getStringOrOld so that the lookup below receives
            // org_code and mrb_code for the stored row, even when the client sent only changed
            // columns.
            event.getCurrentRow().setString("mrb_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "mrb_code"));
            event.getCurrentRow().setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            // Reads the stored header with check type 1 instead of trusting the submitted
            // is_audit. If the stored row is audited, the edit is rejected with message
            // qc.msg.0116, naming the MRB code.
            DataRow dataRowDb = checkHelper.checkData("qc_mrb", event.getCurrentRow(), 1L);
            if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0116",
                        new Object[] { dataRowDb.getString("mrb_code") }));
            }
        }
        // The base handler runs only after the audit check passes, so a rejected edit never
        // reaches it.
        super.beforeUpdateRow(event);
    }

    /**
     * 审核
     */
    @Override
    public DataRow confirm(Params params) {
        // Confirmation is left to the inherited internalConfirm.
        return this.internalConfirm(params);
    }

    /**
     * 完成
     */
    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    /**
     * 取消完成
     */
    @Override
    public DataRow unSubmit(Params params) {
        return this.internalUnSubmit(params);
    }

    @Override
    public void confirmRow(DataRow params, DataRow dataRow) {
        // Order matters here. The service confirms the row first, then stock and transactions are
        // rewritten from the MRB LPN results, and the external audit interface sees the row only
        // after both steps. An exception in either earlier step stops the later ones.
        qcMrbService.confirmRow(dataRow);
        insertTrxQueueAndUpdateStock(dataRow);
        checkHelper.checkCustomInterfaceCall(() -> {
            qcServiceIntercept.qcSaveForMrbAuditApi(dataRow);
        });
    }

    /**
     * 获取MRB lpn数据.
     * 
     * @param params
     *               <ul>
     *               <li><i>org_code</i>&nbsp;String&nbsp;&nbsp;&nbsp;机构号
     *               <li><i>mrb_code</i>&nbsp;String&nbsp;&nbsp;&nbsp;MRB单据
     *               </ul>
     */
    @ResponseBody
    @RequestMapping(value = "/getMrbLpnData", method = RequestMethod.POST)
    public DataRow getMrbLpnData(@RequestBody Params params) {
        // Both org_code and mrb_code are required (check type 3). The caller also needs select
        // authority on that organisation before the service is reached.
        checkHelper.checkParams(params, new String[] { "org_code", "mrb_code" }, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcMrbService.getMrbLpnData(params);
    }

    @ResponseBody
    @RequestMapping(value = "/pickLpn", method = RequestMethod.POST)
    public void pickLpn(@RequestBody Params params) {
        // Picking changes data, so modify authority is required here rather than select.
        checkHelper.checkParams(params, new String[] { "org_code", "mrb_code" }, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickLpn(params);
    }

    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        // The same two keys are validated and modify authority is required before the split is
        // delegated. The service's result row is returned to the caller.
        checkHelper.checkParams(params, new String[] { "org_code", "mrb_code", "mrb_code" }, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcMrbService.splitLpn(params);
    }

    @ResponseBody
    @RequestMapping(value = "/pickComplete", method = RequestMethod.POST)
    public void pickComplete(@RequestBody Params params) {
        // Uses the same checks as pickLpn; completing the pick is left entirely to the service.
        checkHelper.checkParams(params, new String[] { "org_code", "mrb_code" }, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        qcMrbService.pickComplete(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getClStdAtts", method = RequestMethod.POST)
    public DataTable getClStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[] { "org_code", "cl_code" }, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // Attachments are linked to the inspection record through its global_id, stored in
        // ims_atts.att_ref_id. The record is matched by org_code and cl_code, and every attachment
        // row found is returned as read.
        String sql = "select ims_atts.*  from ims_atts\n "
                + "join qc_cl on qc_cl.global_id=ims_atts.att_ref_id where qc_cl.org_code=:org_code and qc_cl.cl_code=:cl_code ";
        DataTable clAtts = masterDaoHelper.select(sql, params);
        return clAtts;
    }

    /**
     * 检验结果处理：更新LPN库存并生成交易数据
     */
    private void insertTrxQueueAndUpdateStock(DataRow dataRow) {
        // 获取QC信息
        DataRow clParams = DataRowImpl.create();
        // The inspection record must exist (check type 1). It supplies cl_rs, is_qctrx, sup_code,
        // ref_trx_seq, ssng_qty, bad_store_code and the material code used in the transaction
        // steps below.
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);

        // 获取明细表所有数据
        DataTable lpns = qcMrbService.getMrbLpnResult(dataRow);

        // 报废的LPN：数量全部计入报废数量
        lpns.forEach((lpn) -> {
            // Scrapped lines (qc_scfm_stat 3) are normalised so that every later step can treat
            // lpn_qty 0 as scrap. For example, lpn_qty 10 and scrap_qty 2 become lpn_qty 0 and
            // scrap_qty 12. The rows in lpns change in place, before the raw copies below are
            // taken.
            if (lpn.getInt("qc_scfm_stat") == 3) {
                lpn.setNumeric("scrap_qty", NumberUtils.add(lpn.getNumeric("lpn_qty"), lpn.getNumeric("scrap_qty")));
                lpn.setNumeric("lpn_qty", BigDecimal.ZERO);
            }
        });

        // 流水表辅助数据结构
        Map<Long, DataRowImpl> clLpnMap = new HashMap<>(16);
        // bs_Lpn_stock表辅助数据结构
        Map<String, DataRowImpl> stockLpnMap = new HashMap<>(16);

        // The shelf-life code is read for the MRB row's mtrl_code. All bs_sl_life steps for that
        // code are then loaded once, ahead of the per-line loops.
        String sql = "select sl_code from bs_mtrl where org_code = :org_code and mtrl_code = :mtrl_code and is_valid = 'y'";
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        selectParams.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
        DataRow drow = masterDaoHelper.selectOne(sql, selectParams);

        sql = "select org_code,sl_code,sl_times,rv_shelf_life from bs_sl_life where org_code = :org_code and sl_code = :sl_code ";
        selectParams = DataRowImpl.create();
        selectParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        selectParams.setString("sl_code", DataRowUtils.getStringOrOld(drow, "sl_code"));
        DataTable slLife = masterDaoHelper.select(sql, selectParams);

        // The first pass builds the lookups the later passes depend on. clLpnMap maps each line's
        // seq to its current bs_lpn_stock row when the line has an lpn_id, and otherwise to a copy
        // of the line itself. stockLpnMap maps ext_seq to a stock row, and only lines with an
        // lpn_id add to it.
        lpns.forEach((d) -> {
            DataRow lpnStockRow = null;
            // A copy is needed because the second pass writes the new lpn_id into this map entry.
            // Writing it into the line itself would make the line look existing in the third pass,
            // which branches on the line's empty lpn_id.
            DataRow rawRow = DataRowImpl.create();
            rawRow.addAll(d);
            if (d.existsAndNotEmpty("lpn_id")) {
                // LPN_ID存在

                // 校验Stock表中是否存在
                DataRow lpnStockParam = DataRowImpl.create();
                lpnStockParam.setString("lpn_id", d.getString("lpn_id"));
                lpnStockParam.setString("org_code", dataRow.getString("org_code"));
                lpnStockParam.setLong("check_type", 1L);
                lpnStockParam.setString("model_code", "bs_lpn_stock");
                // Reads the stock row with check type 1. Since no update has run yet, this row
                // holds the values from before this confirmation. The later passes use those
                // values for old_ columns and quantity differences.
                lpnStockRow = checkHelper.checkData(lpnStockParam);
                // Keyed by ext_seq so that lines split off this LPN, which carry no lpn_id, can
                // find their source stock row. Each new line needs a line with an lpn_id sharing
                // its ext_seq; otherwise its lookup returns null.
                stockLpnMap.put(d.getString("ext_seq"), (DataRowImpl) lpnStockRow);
            }
            // Every line gets an entry keyed by its seq, so the later lookups by seq or src_seq
            // find an entry whenever that seq exists in lpns.
            clLpnMap.put(d.getLong("seq"), lpnStockRow == null ? (DataRowImpl) rawRow : (DataRowImpl) lpnStockRow);
        });

        // The second pass rewrites stock. A line with an lpn_id updates its stock row. A line
        // without one is inserted as a new LPN copied from the stock row with the same ext_seq.
        lpns.forEach((d) -> {
            if (d.existsAndNotEmpty("lpn_id")) { // 已存在的LPN，更新库存
                DataRow lpnRow1 = clLpnMap.get(d.getLong("seq"));

                // Each changed column is paired with an old_ value taken from the stock row read
                // in the first pass. review_times goes up by one on every update, for example from
                // 1 to 2.
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_lpn_id", lpnRow1.getObject("lpn_id"));
                updateRow.setObject("old_qlty_stat", lpnRow1.getObject("qlty_stat"));
                updateRow.setObject("old_review_times", lpnRow1.getObject("review_times"));
                updateRow.setObject("review_times", lpnRow1.getLong("review_times") + 1L);
                updateRow.setObject("old_lpn_qty", lpnRow1.getObject("lpn_qty"));

                // A zero quantity means scrap here. The stock keeps the scrapped amount as its
                // quantity and is flagged is_scrap 'y'. For example, a line normalised to
                // scrap_qty 12 leaves lpn_qty 12 with is_scrap 'y'.
                if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                    updateRow.setObject("lpn_qty", d.getObject("scrap_qty"));
                    updateRow.setObject("old_is_scrap", lpnRow1.getObject("is_scrap"));
                    updateRow.setObject("is_scrap", "y");
                } else {
                    updateRow.setObject("lpn_qty", d.getObject("lpn_qty"));
                }
                // lpn_rs 2 sets quality status 3, and any other value sets 2. Only the status-2
                // path resets is_scrap to 'n' for a non-zero line and may extend the expiry date.
                if (d.getInt("lpn_rs") == 2) { // MRB是否让步接收
                    updateRow.setObject("qlty_stat", 3);
                } else {
                    updateRow.setObject("qlty_stat", 2);
                    if (!NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        updateRow.setObject("old_is_scrap", lpnRow1.getObject("is_scrap"));
                        updateRow.setObject("is_scrap", "n");
                    }

                    // Expiry is extended when a shelf-life step matches the new review count. With
                    // review_times 1 the new count is 2, so a row with sl_times 2 and
                    // rv_shelf_life 30 moves exp_date 30 days past the stock row's date. Each
                    // match starts from the unchanged stock date, so with several matches the last
                    // one wins.
                    for (int i1 = 0; i1 < slLife.size(); i1++) {
                        DataRow life = slLife.get(i1);
                        if (life.getLong("sl_times") == lpnRow1.getLong("review_times") + 1) {
                            updateRow.setObject("old_exp_date", lpnRow1.getObject("exp_date"));
                            updateRow.setObject("exp_date",
                                    DateTimeUtils.addDays(lpnRow1.getDate("exp_date"), life.getInt("rv_shelf_life")));
                        }
                    }
                }

                // An empty ext_lpn on the line clears the stock row's ext_lpn, and its previous
                // value is kept as old_ext_lpn.
                if (d.notExistsOrIsEmpty("ext_lpn")) {
                    updateRow.setObject("old_ext_lpn", lpnRow1.getObject("ext_lpn"));
                    updateRow.setNull("ext_lpn");
                }

                masterDaoHelper.updateTable("bs_lpn_stock", updateRow);

                // One business log is written per updated LPN under event EVT_QCS000032. It
                // records the quantity before and after and the new quality status, with the whole
                // update row attached as bs_lpn_stock detail. lpn and storeloc_code are added only
                // when the stock row has them.
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code", lpnRow1.getObject("org_code")); // 机构代码
                bsLogDto.getBody().setObject("evt_code", "EVT_QCS000032"); // 业务事件代码
                bsLogDto.getBody().setObject("lpn_id", lpnRow1.getObject("lpn_id")); // lpn_id
                bsLogDto.getBody().setObject("lpn_qty", updateRow.getObject("lpn_qty")); // lpn_qty
                bsLogDto.getBody().setObject("lpn_qty_bf", lpnRow1.getObject("lpn_qty")); // lpn_qty_bf

                bsLogDto.getBody().setString("ref_trx_code", dataRow.getString("mrb_code")); // 引用交易代码
                if (lpnRow1.existsAndNotEmpty("lpn")) {
                    bsLogDto.getBody().setObject("lpn", lpnRow1.getObject("lpn")); // lpn
                }
                bsLogDto.getBody().setObject("mtrl_code", lpnRow1.getObject("mtrl_code")); // 物料
                if (lpnRow1.existsAndNotEmpty("storeloc_code")) {
                    bsLogDto.getBody().setObject("storeloc_code", lpnRow1.getObject("storeloc_code")); // 储位代码
                }
                bsLogDto.getBody().setObject("qlty_stat", updateRow.getObject("qlty_stat")); // 检验状态

                DataRow otherRow = bsLogDto.add("bs_lpn_stock");
                otherRow.addAll(updateRow);

                bsService.insertBsLog(bsLogDto);
            } else {
                // 新增新批号

                DataRow lpnStock = stockLpnMap.get(d.getString("ext_seq"));

                // The new LPN starts as a copy of the source stock row, minus audit columns,
                // identity and quantities, so the remaining columns carry over. This includes
                // material and storage location, which later steps read back. If no line with an
                // lpn_id shares this ext_seq, lpnStock is null.
                DataRow newLpnStock = new DataRowImpl();
                newLpnStock.addAll(lpnStock);
                newLpnStock.remove(new String[] { "global_id", "created_by", "created_date", "updated_by", "updated_date" });
                newLpnStock.remove(new String[] { "lpn_id", "init_lqty", "lpn_qty" });

                // A fresh uuid becomes the lpn_id, and quality status follows the same lpn_rs rule
                // as for existing lines. A non-scrap new line sets no is_scrap or expiry of its
                // own, so it keeps whatever the source row had.
                newLpnStock.setString("lpn_id", uuidHelper.next());
                if (d.getInt("lpn_rs") == 2) {
                    newLpnStock.setObject("qlty_stat", 3);
                } else {
                    newLpnStock.setObject("qlty_stat", 2);
                }
                if (d.existsAndNotEmpty("lpn")) {
                    newLpnStock.setObject("lpn", d.getObject("lpn"));
                }
                if (d.existsAndNotEmpty("lotno")) {
                    newLpnStock.setObject("lotno", d.getObject("lotno"));
                }
                // Zero quantity again means scrap: lpn_qty and init_lqty both take the scrap
                // amount, and is_scrap becomes 'y'. Otherwise both take the line quantity.
                if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                    newLpnStock.setObject("lpn_qty", d.getObject("scrap_qty"));
                    newLpnStock.setObject("init_lqty", d.getObject("scrap_qty"));
                    newLpnStock.setObject("is_scrap", "y");
                } else {
                    newLpnStock.setObject("lpn_qty", d.getObject("lpn_qty"));
                    newLpnStock.setObject("init_lqty", d.getObject("lpn_qty"));
                }
                if (d.notExistsOrIsEmpty("ext_lpn")) {
                    newLpnStock.setNull("ext_lpn");
                }
                // review_times continues from the source LPN, so a source at 1 gives the new LPN
                // 2.
                newLpnStock.setObject("review_times", lpnStock.getLong("review_times") + 1L);

                masterDaoHelper.insertTable("bs_lpn_stock", newLpnStock);
                // Writing the new id into the map entry lets the third pass, and later lines whose
                // src_seq names this line, use the inserted LPN. A src_seq that names another new
                // line therefore gets the inserted id only if that line comes earlier in lpns.
                clLpnMap.get(d.getLong("seq")).setString("lpn_id", newLpnStock.getString("lpn_id"));

                // The split record links the new LPN to its direct source and to the original LPN
                // reached through ext_seq. The direct source is the line named by src_seq, which
                // is parsed with Long.valueOf and so must be a numeric string.
                DataRow addSplitRow = DataRowImpl.create();
                addSplitRow.setObject("lpn_id", newLpnStock.getObject("lpn_id"));
                addSplitRow.setObject("src_lpn_id", clLpnMap.get(Long.valueOf(d.getString("src_seq"))).getObject("lpn_id"));
                addSplitRow.setObject("org_lpn_id", stockLpnMap.get(d.getString("ext_seq")).getObject("lpn_id"));
                masterDaoHelper.insertTable("bs_lpn_stock_split", addSplitRow);

                // This log mirrors the update log. The bs_lpn_stock detail gets only the non-null
                // columns of the inserted row, so a cleared ext_lpn is left out.
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code", d.getObject("org_code")); // 机构代码
                bsLogDto.getBody().setObject("evt_code", "EVT_QCS000032"); // 业务事件代码
                bsLogDto.getBody().setObject("lpn_id", newLpnStock.getObject("lpn_id")); // lpn_id
                bsLogDto.getBody().setObject("lpn_qty", newLpnStock.getObject("lpn_qty")); // lpn_qty
                bsLogDto.getBody().setString("ref_trx_code", dataRow.getString("mrb_code")); // 引用交易代码
                if (d.existsAndNotEmpty("lpn")) {
                    bsLogDto.getBody().setObject("lpn", d.getObject("lpn")); // lpn
                }
                bsLogDto.getBody().setString("mtrl_code", newLpnStock.getString("mtrl_code")); // 物料
                if (newLpnStock.existsAndNotEmpty("storeloc_code")) {
                    bsLogDto.getBody().setObject("storeloc_code", newLpnStock.getObject("storeloc_code")); // 储位代码
                }
                bsLogDto.getBody().setObject("qlty_stat", newLpnStock.getObject("qlty_stat")); // 检验状态

                DataRow otherRow = bsLogDto.add("bs_lpn_stock");
                newLpnStock.forEach((k, v) -> {
                    if (v != null) {
                        otherRow.setObject(k, v);
                    }
                });

                bsService.insertBsLog(bsLogDto);
            }
        });

        // One document log is written for the whole MRB under the same event, with source type 9.
        // Its remark is the display name of the inspection result cl_rs.
        BsLogDto bsDocLogDto = new BsLogDto();
        bsDocLogDto.getBody().setObject("org_code", dataRow.getObject("org_code")); // 机构代码
        bsDocLogDto.getBody().setObject("evt_code", "EVT_QCS000032"); // 业务事件代码
        bsDocLogDto.getBody().setObject("doc_code", dataRow.getObject("mrb_code")); // 单据号
        bsDocLogDto.getBody().setInt("doc_src_type", 9); // 单据来源类型
        String clRsValue = columnMapHelper.getColumnValueName("cl_rs", clRow.getInt("cl_rs"));
        bsDocLogDto.getBody().setObject("remark", clRsValue); // 备注

        bsService.insertBsDocLog(bsDocLogDto);

        // 如果无需关联交易，则不生成交易数据
        if (Objects.equals(clRow.getString("is_qctrx"), "n")) {
            // Stock updates and both kinds of log are already written at this point. is_qctrx 'n'
            // skips only the transaction records that follow.
            return;
        }

        // 写交易数据,获取交易单号
        long trxSeq = 1L;
        // trxSeq numbers every queue and material transaction row under the single new code, in
        // the order they are written. For example, one changed LPN with two kit components gets
        // queue rows 1 and 2, and its bs_mtrl_tran row gets 3. Location transaction rows carry no
        // trx_code or trx_seq.
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", clRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);

        // tempRow maps each component code to itself. The loops below read the material code for
        // each mtrlBoard key through it.
        DataRow tempRow = DataRowImpl.create();

        // 处理套装的物料编码
        sql = "select org_code,complex_mtrl_code,mtrl_code,seq,prod_code,board_qty from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code = :mtrl_code";
        // dataRow supplies :org_code and :mtrl_code, so the rows found are the kit components of
        // the MRB's material.
        DataTable mtrlTable = masterDaoHelper.select(sql, dataRow);
        DataRow mtrlBoard = DataRowImpl.create();

        if (mtrlTable.isNotEmpty()) {
            // Component rows are grouped by mtrl_code and their board_qty values summed into
            // mtrlBoard. For example, rows A 2, A 3 and B 1 give A 5 and B 1.
            Map<String, List<DataRowImpl>> mtrlMap = (Map) mtrlTable.stream()
                    .collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "mtrl_code")));
            mtrlMap.forEach((k, v) -> {
                v.forEach((d) -> {
                    mtrlBoard.setLong(k,
                            mtrlBoard.existsAndNotEmpty(k) ? mtrlBoard.getLong(k) + d.getLong("board_qty")
                                    : d.getLong("board_qty"));
                    tempRow.setString(k, k);
                });
            });
        }
        // A material with no kit rows is treated as one component of itself with count 1, using
        // the inspection record's mtrl_code. Queue quantities then equal the line quantities.
        if (mtrlBoard.keySet().size() <= 0) {
            mtrlBoard.setLong(clRow.getString("mtrl_code"), 1L);
            tempRow.setString(clRow.getString("mtrl_code"), clRow.getString("mtrl_code"));
        }

        // The third pass writes transaction records per line. It uses the pre-confirmation stock
        // row for existing LPNs and the newly inserted LPN for split lines.
        for (int i = 0; i < lpns.size(); i++) {
            DataRow clLpnRow = lpns.get(i);
            if (clLpnRow.existsAndNotEmpty("lpn_id")) { // 已存在的LPN
                // lpnRow is the stock row read in the first pass, so its lpn_qty is the quantity
                // from before the stock update above.
                DataRow lpnRow = clLpnMap.get(clLpnRow.getLong("seq"));

                // 数量和状态都未变化的LPN 不重复生成交易队列
                if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), lpnRow.getNumeric("lpn_qty"))
                        && clLpnRow.getInt("lpn_rs") == clLpnRow.getInt("qlty_stat_old") - 1) {
                    // A line is skipped when both quantity and status are unchanged. Status is
                    // checked as lpn_rs against qlty_stat_old minus 1, so qlty_stat_old 3 matches
                    // lpn_rs 2 and qlty_stat_old 2 matches lpn_rs 1.
                    continue;
                }

                BigDecimal diffQty = NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"),
                        clLpnRow.getNumeric("lpn_qty"));

                // One bs_queue row is written per kit component, and each takes the next trxSeq.
                for (Map.Entry<String, Object> entry : mtrlBoard.entrySet()) {
                    String mtrlCode = tempRow.getString(entry.getKey());
                    Long boardQty = (Long) entry.getValue();

                    // 维护交易队列
                    DataRow lpnBsQueue = DataRowImpl.create();
                    // Each queue row takes its own queue_inc from the database sequence, plus the
                    // server time and the current user's code.
                    lpnBsQueue.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    lpnBsQueue.setObject("org_code", clRow.getObject("org_code"));
                    lpnBsQueue.setObject("trx_code", trxCode);
                    lpnBsQueue.setObject("trx_seq", trxSeq++);
                    lpnBsQueue.setObject("trx_date", masterDaoHelper.getServerDateTime());
                    lpnBsQueue.setObject("trx_by", requestHelper.getUser().getUserCode());
                    // The transaction type follows the line: QCS0004 when lpn_rs is 2, otherwise
                    // QCS0003. QCS0005 overrides both when the line quantity is zero.
                    if (clLpnRow.getInt("lpn_rs") == 2) {
                        lpnBsQueue.setObject("trx_type", "QCS0004");
                    } else {
                        lpnBsQueue.setObject("trx_type", "QCS0003");
                    }
                    if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        lpnBsQueue.setObject("trx_type", "QCS0005");
                    }

                    lpnBsQueue.setObject("o_inf_type", 1);
                    lpnBsQueue.setObject("mtrl_code", mtrlCode);
                    // Queue quantity is the line's remaining quantity times the component count,
                    // not diffQty. For example, lpn_qty 80 with count 5 gives 400. A zero line
                    // uses scrap_qty instead.
                    lpnBsQueue.setObject("quantity",
                            NumberUtils.multiply(clLpnRow.getNumeric("lpn_qty"), boardQty.longValue()));
                    if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        lpnBsQueue.setObject("quantity",
                                NumberUtils.multiply(clLpnRow.getNumeric("scrap_qty"), boardQty.longValue()));
                    }
                    // sup_code and ref_trx_seq are copied from the inspection record only when
                    // present there.
                    if (clRow.existsAndNotEmpty("sup_code")) {
                        lpnBsQueue.setObject("sup_code", clRow.getString("sup_code"));
                    }
                    lpnBsQueue.setObject("ref_trx_code", dataRow.getString("mrb_code"));
                    if (clRow.existsAndNotEmpty("ref_trx_seq")) {
                        lpnBsQueue.setObject("ref_trx_seq", clRow.getString("ref_trx_seq"));
                    }
                    // 取旧的 LPN数据
                    lpnBsQueue.setString("lpn_id", lpnRow.getString("lpn_id"));
                    // Identity fields come from the stock row as it was before this confirmation.
                    // lotno is sent twice, as lotno and as erp_lotno.
                    if (lpnRow.existsAndNotEmpty("lpn")) {
                        lpnBsQueue.setString("lpn", lpnRow.getString("lpn"));
                    }
                    if (lpnRow.existsAndNotEmpty("lotno")) {
                        lpnBsQueue.setString("lotno", lpnRow.getString("lotno"));
                    }
                    if (lpnRow.existsAndNotEmpty("store_code")) {
                        lpnBsQueue.setString("store_code", lpnRow.getString("store_code"));
                    }
                    if (lpnRow.existsAndNotEmpty("sku_code")) {
                        lpnBsQueue.setString("sku_code", lpnRow.getString("sku_code"));
                    }
                    if (lpnRow.existsAndNotEmpty("lotno")) {
                        lpnBsQueue.setString("erp_lotno", lpnRow.getString("lotno"));
                    }

                    // The RMA code comes from the LPN's bs_lpn_attr row with lpnattr_type 1, bound
                    // by the old lpn_id in lpnRow. It is queried once per component.
                    String rmaSql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                    DataRow rmaDb = masterDaoHelper.selectOne(rmaSql, lpnRow);
                    if (rmaDb != null) {
                        lpnBsQueue.setString("rma_code", rmaDb.getString("lpnattr_value"));
                    }
                    lpnBsQueue.setString("ref_trx_code", dataRow.getString("mrb_code"));
                    // This replaces the inspection record's ref_trx_seq set above, so the stored
                    // value is the line's seq.
                    lpnBsQueue.setObject("ref_trx_seq", clLpnRow.getObject("seq"));

                    // Rows are written unsent: trx_post 'n', post_num 0 and is_del 'n'. Like every
                    // transaction row here, they use source type 115.
                    lpnBsQueue.setObject("opt_src_type", 115);
                    lpnBsQueue.setObject("trx_post", "n"); // 是否已发送
                    lpnBsQueue.setObject("post_num", 0); // 发送次数
                    lpnBsQueue.setObject("is_del", "n"); // 是否删除
                    masterDaoHelper.insertTable("bs_queue", lpnBsQueue);
                }
                // 维护物料交易表
                if (!NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), lpnRow.getNumeric("lpn_qty"))) {

                    // A material transaction is written only when the quantity changed, so a
                    // status-only change produces queue rows but no bs_mtrl_tran. It is written
                    // once per line, not per component, with the inspection record's mtrl_code,
                    // diffQty and io_type 2.
                    DataRow tranRow = DataRowImpl.create();
                    tranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
                    tranRow.setString("org_code", clRow.getString("org_code"));
                    tranRow.setString("trx_code", trxCode);
                    tranRow.setLong("trx_seq", trxSeq++);
                    if (clLpnRow.getInt("lpn_rs") == 2) {
                        tranRow.setObject("trx_type", "QCS0004");
                    } else {
                        tranRow.setObject("trx_type", "QCS0003");
                    }
                    if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        tranRow.setObject("trx_type", "QCS0005");
                    }

                    tranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                    tranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                    tranRow.setInt("opt_src_type", 115);
                    tranRow.setNumeric("trx_qty", diffQty);
                    tranRow.setInt("io_type", 2);

                    // 取旧的 LPN数据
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
                    tranRow.setString("mtrl_code", clRow.getString("mtrl_code"));

                    tranRow.setString("is_vmtran", "n"); // 默认"n"

                    masterDaoHelper.insertTable("bs_mtrl_tran", tranRow);

                    // 维护储位物料交易
                    if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                        // A location transaction mirrors the material transaction, with the same
                        // diffQty and io_type, when the old LPN has a storage location.
                        DataRow storclocRow = DataRowImpl.create();
                        storclocRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                        storclocRow.setObject("org_code", clRow.getString("org_code"));
                        storclocRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                        storclocRow.setString("trx_by", requestHelper.getUser().getUserCode());
                        storclocRow.setInt("opt_src_type", 115);
                        storclocRow.setObject("trx_qty", diffQty);
                        storclocRow.setObject("io_type", 2);
                        storclocRow.setString("lpn_id", lpnRow.getString("lpn_id"));

                        if (lpnRow.existsAndNotEmpty("lpn")) {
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
                        if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                            storclocRow.setString("storeloc_code", lpnRow.getString("storeloc_code"));
                        }
                        storclocRow.setObject("mtrl_code", clRow.getObject("mtrl_code"));

                        masterDaoHelper.insertTable("bs_storeloc_tran", storclocRow);
                    }
                }
            } else {
                // 新增批号
                DataRow lpnSrcRow = stockLpnMap.get(clLpnRow.getString("ext_seq"));
                // lpnSrcRow is the source stock row shared through ext_seq, and lpnRow is the map
                // entry that now holds the inserted lpn_id. lpn and lotno come from the line,
                // while store and SKU come from the source.
                DataRow lpnRow = clLpnMap.get(clLpnRow.getLong("seq"));

                // The whole new quantity counts as the change: the line quantity, or scrap_qty
                // when that is zero. For example, a split of 30 gives diffQty 30.
                BigDecimal diffQty = clLpnRow.getNumeric("lpn_qty");
                if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                    diffQty = clLpnRow.getNumeric("scrap_qty");
                }

                for (Map.Entry<String, Object> entry : mtrlBoard.entrySet()) {
                    String mtrlCode = tempRow.getString(entry.getKey());
                    Long boardQty = (Long) entry.getValue();
                    // 维护交易队列
                    DataRow lpnBsQueue = DataRowImpl.create();
                    lpnBsQueue.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    lpnBsQueue.setObject("org_code", clRow.getObject("org_code"));
                    lpnBsQueue.setObject("trx_code", trxCode);
                    lpnBsQueue.setObject("trx_seq", trxSeq++);
                    lpnBsQueue.setObject("trx_date", masterDaoHelper.getServerDateTime());
                    lpnBsQueue.setObject("trx_by", requestHelper.getUser().getUserCode());
                    if (clLpnRow.getInt("lpn_rs") == 2) {
                        lpnBsQueue.setObject("trx_type", "QCS0004");
                    } else {
                        lpnBsQueue.setObject("trx_type", "QCS0003");
                    }
                    if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        lpnBsQueue.setObject("trx_type", "QCS0005");
                    }

                    lpnBsQueue.setObject("o_inf_type", 1);
                    lpnBsQueue.setObject("mtrl_code", mtrlCode);
                    // Unlike existing LPNs, the queue quantity here is diffQty times the component
                    // count.
                    lpnBsQueue.setObject("quantity", NumberUtils.multiply(diffQty, boardQty.longValue()));
                    if (clRow.existsAndNotEmpty("sup_code")) {
                        lpnBsQueue.setObject("sup_code", clRow.getString("sup_code"));
                    }

                    // 关联字段如果报废,取质检页签.不良地点进库储位
                    if (clRow.getInt("cl_rs") == 1 && clRow.existsAndNotEmpty("ssng_qty")
                            && NumberUtils.greater(clRow.getNumeric("ssng_qty"), BigDecimal.ZERO)
                            && clRow.existsAndNotEmpty("bad_store_code")) {
                        // The bad-goods store applies when cl_rs is 1 with a positive ssng_qty and
                        // a bad_store_code. The source row's store_code, when present, overwrites
                        // it a few lines below.
                        lpnBsQueue.setObject("store_code", clRow.getString("bad_store_code"));
                    }

                    lpnBsQueue.setObject("ref_trx_code", dataRow.getString("mrb_code"));
                    if (clRow.existsAndNotEmpty("ref_trx_seq")) {
                        lpnBsQueue.setObject("ref_trx_seq", clRow.getString("ref_trx_seq"));
                    }

                    // 以新批号为准
                    lpnBsQueue.setString("lpn_id", lpnRow.getString("lpn_id"));
                    if (clLpnRow.existsAndNotEmpty("lpn")) {
                        lpnBsQueue.setString("lpn", clLpnRow.getString("lpn"));
                    }
                    if (clLpnRow.existsAndNotEmpty("lotno")) {
                        lpnBsQueue.setString("lotno", clLpnRow.getString("lotno"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("store_code")) {
                        lpnBsQueue.setString("store_code", lpnSrcRow.getString("store_code"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("sku_code")) {
                        lpnBsQueue.setString("sku_code", lpnSrcRow.getString("sku_code"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("lotno")) {
                        lpnBsQueue.setString("erp_lotno", lpnSrcRow.getString("lotno"));
                    }

                    String rmaSql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                    // The RMA lookup binds the source stock row, so the new LPN reports the source
                    // LPN's RMA code.
                    DataRow rmaDb = masterDaoHelper.selectOne(rmaSql, lpnSrcRow);
                    if (rmaDb != null) {
                        lpnBsQueue.setString("rma_code", rmaDb.getString("lpnattr_value"));
                    }

                    lpnBsQueue.setString("ref_trx_code", dataRow.getString("mrb_code"));
                    lpnBsQueue.setObject("ref_trx_seq", clLpnRow.getObject("seq"));

                    lpnBsQueue.setObject("opt_src_type", 115);
                    lpnBsQueue.setObject("trx_post", "n"); // 是否已发送
                    lpnBsQueue.setObject("post_num", 0); // 发送次数
                    lpnBsQueue.setObject("is_del", "n"); // 是否删除

                    masterDaoHelper.insertTable("bs_queue", lpnBsQueue);
                }
                // 维护物料交易表
                if (!NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                    // Skipped when diffQty is zero, which happens when both lpn_qty and scrap_qty
                    // are zero. The new stock is recorded with io_type 1, where existing LPNs use
                    // 2.
                    DataRow tranRow = DataRowImpl.create();
                    tranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
                    tranRow.setString("org_code", clRow.getString("org_code"));
                    tranRow.setString("trx_code", trxCode);
                    tranRow.setLong("trx_seq", trxSeq++);
                    if (clLpnRow.getInt("lpn_rs") == 2) {
                        tranRow.setObject("trx_type", "QCS0004");
                    } else {
                        tranRow.setObject("trx_type", "QCS0003");
                    }
                    if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        tranRow.setObject("trx_type", "QCS0005");
                    }

                    tranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                    tranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                    tranRow.setInt("opt_src_type", 115);
                    tranRow.setNumeric("trx_qty", diffQty);
                    tranRow.setInt("io_type", 1);

                    // 以新批号为准
                    tranRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                    if (clLpnRow.existsAndNotEmpty("lpn")) {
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

                    tranRow.setString("is_vmtran", "n"); // 默认"n"

                    masterDaoHelper.insertTable("bs_mtrl_tran", tranRow);
                    // 维护储位物料交易
                    if (lpnSrcRow.existsAndNotEmpty("storeloc_code")) {
                        // The location row uses the source LPN's storage location, which the
                        // inserted copy kept. It is written only when the source has one.
                        DataRow storclocRow = DataRowImpl.create();
                        storclocRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                        storclocRow.setObject("org_code", clRow.getString("org_code"));
                        storclocRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                        storclocRow.setString("trx_by", requestHelper.getUser().getUserCode());
                        storclocRow.setInt("opt_src_type", 115);
                        storclocRow.setObject("trx_qty", diffQty);
                        storclocRow.setObject("io_type", 1);
                        storclocRow.setString("lpn_id", lpnRow.getString("lpn_id"));

                        if (clLpnRow.existsAndNotEmpty("lpn")) {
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
                        if (lpnSrcRow.existsAndNotEmpty("storeloc_code")) {
                            storclocRow.setString("storeloc_code", lpnSrcRow.getString("storeloc_code"));
                        }
                        storclocRow.setObject("mtrl_code", clRow.getObject("mtrl_code"));

                        masterDaoHelper.insertTable("bs_storeloc_tran", storclocRow);
                    }
                }
            }
        }

    }

}
