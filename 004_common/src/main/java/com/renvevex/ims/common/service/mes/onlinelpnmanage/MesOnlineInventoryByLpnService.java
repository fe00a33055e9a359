/*
 * Records an online stock count for one scanned barcode (lpn) and writes the counted quantity back
 * to production records. The scanned code is resolved either to a plain barcode, with its latest
 * bs_mn_lpn row, or to a pack barcode, whose contained bs_mn_lpn rows come from the barcode tree.
 * checkLpnData and checkAllStepData validate the barcode, its order, its material, its load record
 * and the counted quantity, copying order and material fields into params. saveData then updates
 * bs_mn_lpn or mes_mo_mtrl_ld and writes an event log; for in-use SMT barcodes it also takes the
 * barcode offline and feeds it again. All calls share state through the params DataRow (lpn_type,
 * phase_type, stay_inventory_data_list, cur_bs_mn_lpn_row), so checks must run before saveData and
 * before sendMtrlUpdateQtyForDevDepthDock.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * 在线库存 通过条码
 * 
 */
public class MesOnlineInventoryByLpnService extends BaseService {

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Turns the mn_src_type code into its display name for the rejection message in
     * checkBsMnLpnRowData.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used only when saving an in-use barcode on an SMT phase, to take the barcode offline with
     * the counted amount before it is fed again.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * Supplies the validate and save feeding calls that put an in-use SMT barcode back at its
     * position after the count.
     */
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;

    /**
     * Receives the single-barcode quantity change built by sendMtrlUpdateQtyForDevDepthDock.
     */
    @Autowired
    private SmtDevDepthDockService smtDevDepthDockService;

    /**
     * 指示键：确认物料位置类型为否则继续
     */
    private static final String CONFIRM_BY_POST_TYPE = "confirm_by_post_type";
    /**
     * 指示键：待在线库存处理数据行列表
     */
    private static final String STAY_INVENTORY_DATA_LIST = "stay_inventory_data_list";

    /**
     * 在线库存条码 录入条码后检查所有
     * 
     * @param params 传入参数
     *               params：
     *               ims_org行数据
     *               lpn条码：lpn
     *               lpn_type
     *               stay_inventory_data_list
     *               lpn_type
     *               dev_code：设备代码
     *               wp_code：工站代码
     */
    public void checkAllStepData(DataRow params) {
        // The org row is validated first so that every later lookup keyed by org_code runs against
        // a checked organisation.
        checkImsOrgData(params);
        DataRow bsMnLpnRow = DataRowImpl.create();
        // For a pack barcode (lpn_type 2), the row is taken from the list already in params, so
        // stay_inventory_data_list must have been put there before this call. Only this branch
        // runs the production-line permission check here, because getBsMnLpnRow runs the same
        // check itself for plain barcodes.
        if (BsUtils.checkColumnEquals(params, "lpn_type", 2)) {// 为组合条码，变量MesOnlineInventoryByLpn已经查询条码
            bsMnLpnRow = params.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class).get(0);
            if (bsMnLpnRow.existsAndNotEmpty("pl_code")) {
                DataRow checkUserPlParams = DataRowImpl.create();
                checkUserPlParams.setObject("user_code", requestHelper.getUser().getUserCode());
                BsUtils.setColumnCodeAndValueFromRowOrOld(checkUserPlParams, bsMnLpnRow, new String[] { "org_code", "pl_code" });
                bsService.bsCheckUserPlPower(checkUserPlParams);
            }
        }
        else {
            bsMnLpnRow = getBsMnLpnRow(params);
        }
        // Fills mtrl_*, mo_code, phase_code, phase_type, t_qty_type and pl_code into params;
        // checkInventoryQty and saveData depend on these values.
        checkBsMnLpnRowData(params, bsMnLpnRow);

        // Resolves the barcode row a second time and rejects a count above the phase's allowed
        // multiple of the initial quantity.
        checkInventoryQty(params);
        // The adjustment reason must exist in vi_bs_online_adj_reason; its name is copied so that
        // saveData can build the log remark as "code-name".
        DataRow inventoryReason = checkHelper.checkData("vi_bs_online_adj_reason", params, 1);
        BsUtils.setColumnCodeAndValueFromRow(params, inventoryReason, new String[] { "oladj_type_name" });
        // Keeps the checked row in params, because sendMtrlUpdateQtyForDevDepthDock reads it under
        // cur_bs_mn_lpn_row and sends nothing without it.
        params.setObject("cur_bs_mn_lpn_row", bsMnLpnRow);
    }

    /**
     * 提交数据，修改条码库存量
     * 
     * @param params 传入参数
     */
    @MasterTransactional
    public void saveData(DataRow params) {
        // The row is looked up again here instead of reusing cur_bs_mn_lpn_row, so a plain barcode
        // is saved against its current bs_mn_lpn row. A pack barcode still uses the first row of
        // the list in params.
        DataRow bsMnLpnRow = DataRowImpl.create();
        if (BsUtils.checkColumnEquals(params, "lpn_type", 2)) {// 为组合条码，变量MesOnlineInventoryByLpn已经查询条码
            bsMnLpnRow = params.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class).get(0);
        }
        else {
            bsMnLpnRow = getBsMnLpnRow(params);
        }
        // All table writes and log inserts for the count happen inside this call, made from the
        // annotated saveData.
        updateBsMnLpnData(params, bsMnLpnRow);
    }

    /**
     * 修改条码库存量
     * 
     * @param params     传入参数
     * @param bsMnLpnRow bs_mn_lpn 行数据
     */
    private void updateBsMnLpnData(DataRow params, DataRow bsMnLpnRow) {
        // Counted quantity as entered and validated by checkInventoryQty.
        BigDecimal inventorQty = params.getNumeric("inventory_qty");// 盘点库存量
        // phase_type was copied from bs_mo during the checks; 2 selects the SMT path and 1 the
        // non-SMT path below.
        int phaseType = params.getInt("phase_type");
        // 1 marks a barcode that is only put on line; 2 marks a barcode in use on a load record.
        int lpnMpStat = bsMnLpnRow.getInt("lpn_mp_stat");// 条码员工确认状态
        BigDecimal oldQty = bsMnLpnRow.getNumeric("remain_qty");// 原工单库存数量
        DataRow smRow = DataRowImpl.create();
        String isLdQc = "";
        // 条码为用上线状态
        if (2 == lpnMpStat) {
            // For an in-use barcode, the baseline for the difference is the remaining quantity on
            // its latest active load record, not on bs_mn_lpn. A quality value of 1 or 2 on that
            // record sets isLdQc to "n", and every feeding call below then forwards it as
            // is_ld_qc.
            smRow = getLpnLastMtrlSmRow(params, bsMnLpnRow);
            oldQty = smRow.getNumeric("remain_qty");// 原条码余量
            int ldQcQlty = smRow.getInt("ld_qc_qlty");
            if (1 == ldQcQlty || 2 == ldQcQlty) {
                isLdQc = "n";
            }
        }
        // Example: counted 80 against a baseline of 100 gives diffQty -20; a count above the
        // baseline gives a positive difference.
        BigDecimal diffQty = NumberUtils.subtract(inventorQty, oldQty); // 数量差值
        BigDecimal remainQty = oldQty;// 工单库存量
        DataRow updateBsMnLpnParams = DataRowImpl.create();
        // The prior column values are captured before the new ones are set, and they travel with
        // the update under old_ keys (see the later removal of old_remain_qty).
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnLpnParams, bsMnLpnRow,
                new String[] { "remain_qty", "mn_inc", "is_online_check", "online_check_by" });
        // The difference is applied to bs_mn_lpn's own remain_qty. Example for an in-use barcode:
        // load record remain 60, counted 50, so the difference is -10; a bs_mn_lpn remain of 500
        // becomes 490.
        remainQty = NumberUtils.add(bsMnLpnRow.getNumeric("remain_qty"), diffQty);
        updateBsMnLpnParams.setObject("remain_qty", remainQty);
        updateBsMnLpnParams.setObject("is_online_check", "y");
        updateBsMnLpnParams.setObject("online_check_by", requestHelper.getUser().getUserCode());
        updateBsMnLpnParams.setObject("online_check_date", masterDaoHelper.getServerDateTime());

        // One log event is built here and finished by whichever branch below writes data;
        // lpn_qty_bf records the baseline used for the difference.
        BsLogDto insertBsLog = new BsLogDto();
        insertBsLog.getBody().setString("evt_code", "EVT_MES00025");
        BsUtils.setColumnCodeAndValueFromRowOrOld(insertBsLog.getBody(), bsMnLpnRow,
                new String[] { "org_code", "lpn", "lpn_id", "mtrl_code" });
        insertBsLog.getBody().setObject("lpn_qty", inventorQty);
        insertBsLog.getBody().setObject("lpn_qty_bf", oldQty);
        insertBsLog.getBody().setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
        insertBsLog.getBody().setObject("remark", StringUtils.join(new String[] { params.getString("oladj_type_code") + "-" + params.getObject("oladj_type_name") }));

        // The log detail row holds the old values of the bs_mn_lpn location and check columns,
        // overlaid with the new check values.
        DataRow bsLogDataRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(bsLogDataRow, bsMnLpnRow,
                new String[] { "mn_inc", "pl_code", "wp_code", "dev_code", "sub_code", "pos_code", "remain_qty", "is_online_check", "online_check_by", "online_check_date" });
        BsUtils.setColumnCodeAndValueFromRow(bsLogDataRow, updateBsMnLpnParams,
                new String[] { "remain_qty", "is_online_check", "online_check_by", "online_check_date" });

        // 在制为投线状态，修改条码表bs_mn_lpn库存量余量
        if (1 == lpnMpStat) {
            masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpnParams);
            insertBsLog.add("bs_mn_lpn").addAll(bsLogDataRow);
            bsService.insertBsLog(insertBsLog);
        }

        // 条码为在用状态且制令阶段种类为SMT
        if (2 == lpnMpStat && 2 == phaseType) {
            // 将原条码置为下线状态
            DataRow offLpnRow = BsUtils.addColumnCodePrefixA(bsMnLpnRow, new String[] { "org_code", "lpn_id" });
            offLpnRow.setObject("lpn_offline_all", "n");
            offLpnRow.setNumeric("arq", inventorQty);
            DataRow result = DataRowImpl.create();
            // The check and save calls share one result row, so the save step sees what the check
            // step put there.
            mesLpnOfflineService.checkLpnOffline(offLpnRow, result);
            mesLpnOfflineService.saveLpnOffline(offLpnRow, result);
            // remain_qty and its old value are dropped, so this update writes only the check flag,
            // the checker and the date; the counted amount reached the offline step as arq.
            updateBsMnLpnParams.remove("remain_qty");// 条码下线
            updateBsMnLpnParams.remove("old_remain_qty");
            insertBsLog.getBody().setObject("lpn_qty", inventorQty);
            bsLogDataRow.remove("remain_qty");
            insertBsLog.add("bs_mn_lpn").addAll(bsLogDataRow);

            masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpnParams);
            bsService.insertBsLog(insertBsLog);

            // 将修改库存后的条码放线到原位置
            DataRow feedParams = BsUtils.deepCopyColumnValueRow(bsMnLpnRow, new String[] { "org_code", "pl_code" });
            feedParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
            feedParams.setString("lpn_qrcode", bsMnLpnRow.getString("lpn"));
            feedParams.setInt("opt_src_type", 54);// 在线库存

            // SMT 物料
            if (4 == bsMnLpnRow.getInt("mtrl_spcl")) {
                DataRow pcbResult = smtMaterialCommonService.smtPcbFeedingValidateLpn(feedParams);
                DataRow m3 = pcbResult.getObject("m3", DataRow.class);
                feedParams.setObject("m3", m3);
                feedParams.setObject("ld_qty", m3.getObject("remain_qty"));
                if (StringUtils.isNotBlank(isLdQc)) {
                    feedParams.setObject("is_ld_qc", isLdQc);
                }
                smtMaterialCommonService.smtPcbFeedingSave(feedParams);
            }
            // SMT非SMT物料
            if (1 == bsMnLpnRow.getInt("mtrl_spcl")) {
                int posType = bsMnLpnRow.getInt("pos_type");
                if (1 == posType || 3 == posType) {
                    // The same barcode and mn_inc are given as both old and new, so the fill-up
                    // puts the counted barcode back in its own place.
                    feedParams.setObject("old_lpn", bsMnLpnRow.getObject("lpn"));
                    feedParams.setObject("old_lpn_bs_mn_inc", bsMnLpnRow.getObject("mn_inc"));
                    feedParams.setObject("new_lpn", bsMnLpnRow.getString("lpn"));
                    feedParams.setObject("new_lpn_bs_mn_inc", bsMnLpnRow.getObject("mn_inc"));
                    BsUtils.setColumnCodeAndValueFromRow(feedParams, bsMnLpnRow, new String[] { "dev_code", "sub_code", "pos_code" });
                    if (StringUtils.isNotBlank(isLdQc)) {
                        feedParams.setObject("is_ld_qc", isLdQc);
                    }
                    smtMaterialCommonService.smtMtrlFillUpSave(feedParams);
                }
                if (2 == posType) {
                    BsUtils.setColumnCodeAndValueFromRow(feedParams, bsMnLpnRow, new String[] { "dev_code", "pos_code" });
                    DataRow trayResult = smtMaterialCommonService.smtTrayFeedingValidateLpn(feedParams);
                    DataRow m3 = trayResult.getObject("m3", DataRow.class);
                    feedParams.setObject("m3", m3);
                    feedParams.setObject("ld_qty", m3.getObject("remain_qty"));
                    if (StringUtils.isNotBlank(isLdQc)) {
                        feedParams.setObject("is_ld_qc", isLdQc);
                    }
                    smtMaterialCommonService.smtTrayFeedingSave(feedParams);
                }
                if (4 == posType) {
                    BsUtils.setColumnCodeAndValueFromRow(feedParams, bsMnLpnRow, new String[] { "dev_code", "pos_code" });
                    // Hand-put feeding validates against the lpn in params, which
                    // analysisLpnQrcode had already replaced with the parsed barcode.
                    feedParams.setObject("lpn_qrcode", params.getObject("lpn"));
                    DataRow handResult = smtMaterialCommonService.smtHandPutFeedingValidateLpn(feedParams);
                    DataRow m3 = handResult.getObject("m3", DataRow.class);
                    feedParams.setObject("m3", m3);
                    feedParams.setObject("ld_qty", m3.getObject("remain_qty"));
                    if (StringUtils.isNotBlank(isLdQc)) {
                        feedParams.setObject("is_ld_qc", isLdQc);
                    }
                    smtMaterialCommonService.smtHandPutFeedingSave(feedParams);
                }

            }
        }

        // 条码为在用状态且制令阶段种类为非SMT，修改投入记录mes_mo_mtrl_ld余量
        if (2 == lpnMpStat && 1 == phaseType) {
            DataRow updateMesMoMtrlldParams = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateMesMoMtrlldParams, smRow, new String[] { "ld_inc", "remain_qty", "used_qty" });
            remainQty = NumberUtils.add(smRow.getNumeric("remain_qty"), diffQty);
            updateMesMoMtrlldParams.setObject("remain_qty", remainQty);
            updateMesMoMtrlldParams.setObject("used_qty", NumberUtils.subtract(smRow.getNumeric("used_qty"), diffQty));

            // Because the baseline here equals the load record's remain_qty, this logged lpn_qty
            // works out to the counted quantity.
            insertBsLog.getBody().setObject("lpn_qty", NumberUtils.add(smRow.getNumeric("remain_qty"), diffQty));
            // The log identity and detail are switched to the load record's barcode and location,
            // and the detail is filed under mes_mo_mtrl_ld.
            BsUtils.setColumnCodeAndValueFromRow(insertBsLog.getBody(), smRow, new String[] { "lpn_id", "lpn", "mtrl_code" });

            BsUtils.setOldColumnCodeAndValueFromRow(bsLogDataRow, smRow,
                    new String[] { "pl_code", "wp_code", "dev_code", "sub_code", "pos_code", "remain_qty", "used_qty" });
            BsUtils.setColumnCodeAndValueFromRow(bsLogDataRow, updateMesMoMtrlldParams, new String[] { "remain_qty", "used_qty" });
            insertBsLog.add("mes_mo_mtrl_ld").addAll(bsLogDataRow);

            masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateMesMoMtrlldParams);
            bsService.insertBsLog(insertBsLog);
        }
        // Hands back the remain_qty of bs_mn_lpn as read before the update, since bsMnLpnRow
        // itself is never changed in this method.
        params.setNumeric("remain_qty", bsMnLpnRow.getNumeric("remain_qty"));
    }

    /**
     * 检查ims_org 行数据
     * 
     * @param params 传入参数
     *               ims_org数据库表行数据
     */
    public void checkImsOrgData(DataRow params) {
        // 验证ims_org
        checkHelper.checkData("ims_org", params, 9);
    }

    /**
     * 检查条码数据
     * 
     * @param params 传入参数
     *               lpn条码：lpn
     */
    public void checkLpnData(DataRow params) {
        // 使用条码规则解析出值
        analysisLpnQrcode(params);
        // analysisLpnQrcode has set lpn_type: 1 for a plain barcode, 2 for a pack barcode.
        DataRow bsMnLpnRow = DataRowImpl.create();
        if (1 == params.getInt("lpn_type")) {
            // 条码一般条码
            // 验证并获取bs_mn_lpn row行数据
            bsMnLpnRow = getBsMnLpnRow(params);
        }
        else if (2 == params.getInt("lpn_type")) {
            // 查询树信息
            DataRow dataRows = queryPackLpnByTreeNodePath(params);
            // Only the first row of the pack's list is validated here, and the list is not stored
            // in params.
            DataTable mnLpns = dataRows.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class);
            bsMnLpnRow = mnLpns.get(0);
        }
        else {
            // Any other lpn_type is rejected as an undefined lpn.
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[] { "lpn" }));
        }
        checkBsMnLpnRowData(params, bsMnLpnRow);

    }

    /**
     * 检查库存量 盘点库存量需在0和投线量(需less(mesp0047*参数lpn_init_qty,小于)inventory_qty)之内
     * 
     * @param params 传入参数
     *               inventory_qty：盘点库存量
     *               lpn条码：lpn
     */
    public void checkInventoryQty(DataRow params) {
        checkHelper.checkNumberDataRow(params, "inventory_qty", 4097);// 验证录入盘点库存量在0到输入小数点位数之间

        BigDecimal inventoryQty = params.getNumeric("inventory_qty");// 盘点库存量
        DataRow bsMnLpnRow = DataRowImpl.create();
        // Resolves the row the same way as checkAllStepData, because this method can be called on
        // its own.
        if (BsUtils.checkColumnEquals(params, "lpn_type", 2)) {// 为组合条码，变量MesOnlineInventoryByLpn已经查询条码
            bsMnLpnRow = params.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class).get(0);
        }
        else {
            bsMnLpnRow = getBsMnLpnRow(params);
        }

        DataRow checkBsMoParams = DataRowImpl.create();
        checkBsMoParams.setObject("org_code", params.getObject("org_code"));
        checkBsMoParams.setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
        // The order is loaded here to get phase_code, which the mesp0047 lookup needs.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", checkBsMoParams, 1);
        BsUtils.setColumnCodeAndValueFromRow(params, bsMoRow, new String[] { "mo_code", "phase_code", "phase_type", "t_qty_type" });

        // Example: mesp0047 1.2 and lpn_init_qty 100 give a limit of 120. A count of 130 is
        // rejected, and exactly 120 passes because the test is strictly greater. A parameter of
        // zero or less disables the limit.
        BigDecimal mesp0047Prm = getMesp0047Prm(params);
        BigDecimal lpnInitQty = bsMnLpnRow.getNumeric("lpn_init_qty");// 初始装量
        BigDecimal lpnInitQtyMultPrmVal = NumberUtils.multiply(lpnInitQty, mesp0047Prm);
        if (NumberUtils.greater(mesp0047Prm, BigDecimal.ZERO) && NumberUtils.greater(inventoryQty, lpnInitQtyMultPrmVal)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0157", new Object[] { params.getString("lpn"), inventoryQty, lpnInitQty, mesp0047Prm }));// 扫描的lpn条码为{&amp;}，盘点数量{&amp;},不能大于原数量{&amp;}*{&amp;}!
        }
    }

    /**
     * 获取树信息
     * 
     * @param params 传入参数
     *               lpn条码：lpn
     * @return 树信息
     */
    public DataRow queryPackLpnByTreeNodePath(DataRow params) {
        // Without a tree row or node_path, the pack cannot be expanded, so the scan is rejected.
        DataRow bsTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(params);
        if (bsTreeRow == null || bsTreeRow.existsAndIsEmpty("node_path")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0023", new Object[] { params.getString("lpn") }));
        }
        // Selects stock rows in loc_stat 2 whose ext_lpn is any tree node at or below the scanned
        // node (node_path prefix match). Each row's bs_mn_lpn must be in status 1 or 2 and have an
        // mn_out_date within the last 180 days. ext_flg is the highest lpn_type across the whole
        // result.
        String querySql = "select b.*,b.mn_code mo_code, \n"//
                + "c.mtrl_name,c.mtrl_desc,a.lpn_type,max(a.lpn_type) over() ext_flg \n"//
                + "from bs_lpn_stock a \n"//
                + "inner join bs_mn_lpn b on a.org_code = b.org_code and a.lpn_id =b.lpn_id \n"//
                + "inner join bs_mtrl c on a.org_code = c.org_code and a.mtrl_code = c.mtrl_code \n"//
                + "where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code =:org_code and x.node_path like :node_path ) \n"//
                + "and a.loc_stat = 2 and b.mn_out_date >=:mn_out_date \n"//
                + "and b.lpn_mp_stat in(1,2)";//
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("org_code"));
        queryParams.setString("node_path", bsTreeRow.getString("node_path") + "%");
        queryParams.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        DataTable bsLpnDataTable = masterDaoHelper.select(querySql, queryParams);
        if (bsLpnDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0145", new Object[] { params.getString("lpn") }));
        }
        // ext_flg holds the same value on every row, so this filter keeps all rows when that
        // maximum is 2 and none otherwise; none raises mes.msg.0146.
        Collection<DataRowImpl> dataRowList = bsLpnDataTable.subRows(lpnRow -> 2 == lpnRow.getInt("ext_flg"));
        if (dataRowList.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0146", new Object[] { params.getString("lpn") }));
        }
        // The table is emptied and refilled with the kept rows, so callers receive the filtered
        // set under the list key.
        bsLpnDataTable.clearRows();
        bsLpnDataTable.addRows(dataRowList);
        DataRow result = DataRowImpl.create();
        result.setObject(STAY_INVENTORY_DATA_LIST, bsLpnDataTable);
        return result;
    }

    /**
     * 检查bs_mn_lpn row 行数据是否满足要求
     * 
     * @param params     传入参数
     *                   lpn条码：lpn
     * @param bsMnLpnRow bs_mn_lpn行数据
     */
    public void checkBsMnLpnRowData(DataRow params, DataRow bsMnLpnRow) {
        // An empty row means the barcode has no production-order record.
        BusinessAssertion.isFalse(bsMnLpnRow.isEmpty(), messageHelper.getAsFormat("mes.msg.0133", new Object[] { params.getString("lpn") }));// 条码{&amp;}未到制令里投线！
        checkHelper.checkStat(bsMnLpnRow, "lpn", "lpn_mp_stat", new int[] { 1, 2 });// 验证条码员工确认状态为在制、在用
        // The material must exist; its code, name and description are copied into params for
        // display and for later checks.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsMnLpnRow, 1);
        BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, new String[] { "mtrl_code", "mtrl_name", "mtrl_desc" });
        String lpn = params.getString("lpn");
        // Only mn_src_type 2 is accepted; any other source is rejected with its display name and
        // the order number.
        if (2 != bsMnLpnRow.getInt("mn_src_type")) {// 制令来源为总成
            String mnSrcTypeName = columnMapHelper.getColumnValueName("mn_src_type", bsMnLpnRow.getInt("mn_src_type"));
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0134", new Object[] { lpn, bsMnLpnRow.getString("mn_code"), mnSrcTypeName }));// 条码{&amp;}投线的制令号{&amp;}来源是{&amp;},请先到分拣作业收取返回无法进行条码在线库存!
        }
        DataRow checkBsMoParams = DataRowImpl.create();
        checkBsMoParams.setObject("org_code", params.getObject("org_code"));
        checkBsMoParams.setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
        // This bs_mo check uses a different mode from the one in checkInventoryQty; phase_type
        // copied here drives the SMT checks below.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", checkBsMoParams, 131073);
        BsUtils.setColumnCodeAndValueFromRow(params, bsMoRow, new String[] { "mo_code", "phase_code", "phase_type", "t_qty_type" });

        // A barcode not yet received (is_rcv "n") is rejected only when the order's rcv_type is 1
        // or 2.
        if ("n".equals(bsMnLpnRow.getString("is_rcv"))) {
            int rcvType = bsMoRow.getInt("rcv_type");
            if (1 == rcvType || 2 == rcvType) { // 制令的收货类型为取消或挂起
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0441", new Object[] { lpn })); // 条码{&}未收货不能做{&}
            }
        }
        // An in-use barcode needs an active latest load record, and on SMT that record must be the
        // newest load at its position.
        if (2 == bsMnLpnRow.getInt("lpn_mp_stat")) {// 条码为员工确认在用状态
            DataRow smRow = getLpnLastMtrlSmRow(params, bsMnLpnRow);
            checkLocLastMtrlData(params, bsMnLpnRow, smRow);
        }
        if (2 == params.getInt("phase_type")) {
            checkDataByMoPhaseTypeIsSmt(params, bsMnLpnRow);
        }
        // pl_code is copied only when the order has one; sendMtrlUpdateQtyForDevDepthDock sends
        // nothing without it.
        if (bsMoRow.existsAndNotEmpty("pl_code")) {
            BsUtils.setColumnCodeAndValueFromRow(params, bsMoRow, new String[] { "pl_code" });
        }

    }

    /**
     * 检查SMT相关数据
     * 
     * @param params 传入参数
     *               lpn条码：lpn
     *               t_qty_type：制令加料模式
     *               mtrl_code：物料代码
     * @param bsMnLpnRow bs_mn_lpn行数据
     */
    private void checkDataByMoPhaseTypeIsSmt(DataRow params, DataRow bsMnLpnRow) {
        // SMT-special material (mtrl_spcl 4) is allowed only when the phase parameter mesp0046
        // equals 1.
        boolean mesprm0046 = getMesp0046Prm(params);
        if (!mesprm0046 && 4 == bsMnLpnRow.getInt("mtrl_spcl")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0143", new Object[] { params.getString("lpn") }));// 条码<&>为SMT物料不能进行在线库存作业，请到SMT投线标签确认
        }
        // The position-type confirmation applies only to orders whose t_qty_type is 1 or 2.
        int bsMoQtyType = params.getInt("t_qty_type");
        boolean moQtyTypeFlag = 1 == bsMoQtyType || 2 == bsMoQtyType;
        if (moQtyTypeFlag) {
            // Counts the main material location rows for the order and main_code, binding mn_code
            // and main_code from the barcode row; the confirmation is considered only when exactly
            // one row exists.
            String queryBsLocSql = "select count(1) cn,max(pos_type) pos_type from bs_mo_mtrlloc \n" + "where org_code =:org_code \n" + "and mo_code =:mn_code and main_code =:main_code and is_main ='y' ";
            DataRow bsLocRow = masterDaoHelper.selectOne(queryBsLocSql, bsMnLpnRow);
            if (BsUtils.checkColumnEquals(bsLocRow, "cn", 1)) {
                int postType = bsLocRow.getInt("pos_type");
                boolean postTypeIsRibbonOrTrayFlag = 1 == postType || 3 == postType;
                // For pos_type 1 or 3, the client is asked to confirm. The check passes on a later
                // call only when params carries confirm_by_post_type with a value other than "n".
                if (postTypeIsRibbonOrTrayFlag && (params.notExistsOrIsEmpty(CONFIRM_BY_POST_TYPE) || "n".equals(params.getString(CONFIRM_BY_POST_TYPE)))) {
                    // 条码<&{mtrl_code}>的物料是有卷料标签或者Tray料标签,是否继续在线库存作业?
                    throw new ClientConfirmException(CONFIRM_BY_POST_TYPE, messageHelper.getAsFormat("mes.msg.0144", new Object[] { params.getString("mtrl_code") }));
                }
            }
        }
    }

    /**
     * 检查上料位置上的最后投入的条码是不是给定的条码
     * 
     * @param params     传入参数
     *                   lpn条码：lpn
     *                   phase_type：制令阶段种类
     * @param bsMnLpnRow bs_mn_lpn 行数据
     * @param smRow      投线数据
     */
    private void checkLocLastMtrlData(DataRow params, DataRow bsMnLpnRow, DataRow smRow) {
        // The position check applies only to SMT phases.
        if (2 != params.getInt("phase_type")) {
            return;
        }
        DataRow queryLocLastParams = DataRowImpl.create();
        // Position keys come from the barcode row, and the order number comes from its mn_code.
        BsUtils.setColumnCodeAndValueFromRow(queryLocLastParams, bsMnLpnRow, new String[] { "org_code", "pl_code", "dev_code", "sub_code", "pos_code", "main_code" });
        queryLocLastParams.setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
        // 上料位置上的最后投入的条码不是给定的条码
        String queryLocLastSql = " select ld_inc,lpn from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld \n"
                + " where org_code =:org_code and mo_code =:mo_code \n"
                + " and pl_code =:pl_code  \n"
                + " and dev_code =:dev_code \n"
                + " and sub_code =:sub_code \n"
                + " and pos_code =:pos_code \n"
                + " and main_code =:main_code ) \n";
        // Finds the newest load record at this exact line, device, sub, position and main code for
        // the order.
        DataRow locLastData = masterDaoHelper.selectOne(queryLocLastSql, queryLocLastParams);
        // The check passes only when that newest record is the barcode's own latest load.
        // Otherwise the error names the barcode that was loaded last, or an empty string when the
        // position has no load.
        if (locLastData != null && smRow.getLong("ld_inc") == locLastData.getLong("ld_inc")) {
            return;
        }
        String ssmLpn = locLastData == null ? "" : locLastData.getString("lpn");
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0142", new Object[] { params.getString("lpn"), ssmLpn }));// 条码<&>不存在于投线列表中 当前状态为在制状态({&}),不予在线库存
    }

    /**
     * 根据条码规则解析出条码
     * 
     * @param params 传入参数
     *               lpn条码：lpn
     */
    private void analysisLpnQrcode(DataRow params) {
        // The scanned value is replaced in params by the parsed barcode, so every later lookup
        // uses the parsed lpn.
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setObject("lpn", lpn);// 解析出lpn
        // A pack barcode is checked against the org and marked as lpn_type 2. Any other barcode
        // must pass the sequence check and have a stock row whose lpn_type is not 0, and is marked
        // as lpn_type 1.
        if (bsLpnCommonService.isPackLpn(lpn)) {
            // 外箱或虚拟上级
            bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
            params.setInt("lpn_type", 2);// 组合条码
        }
        else {
            bsLpnCommonService.checkSeqLpn(params);
            DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1);
            checkHelper.checkStatNot(bsLpnStock, "lpn", "lpn_type", 0);// 不为未知条码
            params.setInt("lpn_type", 1);// 一般条码
        }
    }

    /**
     * 获取Mesp0046参数值
     * 
     * @param params 传入参数
     *               org_code：组织代码
     *               phase_code 阶段代码
     * @return mesp0046参数值
     */
    private boolean getMesp0046Prm(DataRow params) {
        // The parameter is read per org and phase; only the value 1 counts as enabled.
        int mesprm0046 = bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"), "mesp0046", true);
        return 1 == mesprm0046;
    }

    /**
     * 获取Mesp0047参数值
     * 
     * @param params 传入参数
     *               org_code：组织代码
     *               phase_code 阶段代码
     * @return mesp0047参数值
     */
    private BigDecimal getMesp0047Prm(DataRow params) {
        // Multiplier for lpn_init_qty that checkInventoryQty uses as the upper bound for a count.
        return bsPhasePrmService.getNumeric(params.getString("org_code"), params.getString("phase_code"), "mesp0047", true);
    }

    /**
     * 获取最后一次投入记录
     * 
     * @param params 传入参数
     *               lpn条码：lpn
     * @param bsMnLpnRow bs_mn_lpn表行数据
     * @return mes_mo_mtrl_ld
     */
    private DataRow getLpnLastMtrlSmRow(DataRow params, DataRow bsMnLpnRow) {
        // 查询条码最后一次物料投入记录
        String querySql = "select ld_inc,ld_stat,ld_qc_qlty,lpn_id,lpn,mtrl_code \n"//
                + ",pl_code,wp_code,dev_code,sub_code,pos_code,remain_qty,used_qty \n"//
                + "from mes_mo_mtrl_ld \n"//
                + "where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld where mn_inc=:mn_inc) \n";
        // Takes the load record with the highest ld_inc for the barcode's mn_inc, binding mn_inc
        // from bsMnLpnRow.
        DataRow smRow = masterDaoHelper.selectOne(querySql, bsMnLpnRow);
        if (smRow == null) {
            // 条码<code>不存在于投线列表中
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0140", new Object[] { params.getString("lpn") }));
        }
        // Only a load record with ld_stat 1 can be counted; any other state is rejected.
        if (1 != smRow.getInt("ld_stat")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0141", new Object[] { params.getString("lpn") }));// 条码<code>当前状态为未投入状态,不予在线库存
        }
        // 前端显示余量
        params.setNumeric("remain_qty", smRow.getNumeric("remain_qty"));
        // This method runs during both the checks and saveData, and each call overwrites
        // remain_qty in params.
        return smRow;
    }

    /**
     * 获取bs_mn_lpn 行数据
     */
    private DataRow getBsMnLpnRow(DataRow params) {
        // 获取最后条码库存属性
        DataRow lpnStockCheckParams = DataRowImpl.create();
        // Stock attributes are checked with a fixed check_type, and the stock row found supplies
        // the org_code and lpn_id used below.
        BsUtils.setColumnCodeAndValueFromRow(lpnStockCheckParams, params, new String[] { "org_code", "lpn" });
        lpnStockCheckParams.setLong("check_type", 0x8401);
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckParams);

        // 查询bs_lpn条码
        DataRow queryBsMnLpnParams = DataRowImpl.create();
        // The latest production-order row is fetched by org and lpn_id, passed under a-prefixed
        // keys.
        queryBsMnLpnParams.setObject("aorg_code", lpnStockRow.getObject("org_code"));
        queryBsMnLpnParams.setObject("alpn_id", lpnStockRow.getObject("lpn_id"));
        DataRow bsMnLpnRow = bsService.bsGetLpnLastMnInfo(queryBsMnLpnParams);
        BusinessAssertion.isTrue(bsMnLpnRow != null, messageHelper.getAsFormat("mes.msg.0133", new Object[] { params.getString("lpn") }));// 条码{&amp;}未到制令里投线！
        checkHelper.checkStat(bsMnLpnRow, "lpn", "lpn_mp_stat", new int[] { 1, 2 });// 验证条码员工确认状态为在制、在用
        // When the order row has a production line, the current user must hold permission for it.
        if (bsMnLpnRow.existsAndNotEmpty("pl_code")) {
            DataRow checkUserPlParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRowOrOld(checkUserPlParams, bsMnLpnRow, new String[] { "org_code", "pl_code" });
            checkUserPlParams.setObject("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserPlPower(checkUserPlParams);
        }
        // The material lookup here uses the stock row, not the order row.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 3);
        BsUtils.setColumnCodeAndValueFromRow(params, bsMtrlRow, new String[] { "mtrl_code", "mtrl_name", "mtrl_desc" });
        // Copies order, location, status and quantity fields into params for display; mn_inc and
        // remain_qty here are the values as read.
        BsUtils.setColumnCodeAndValueFromRow(params, bsMnLpnRow, new String[] { "mn_code", "dev_code", "wp_code", "pos_code", "lpn_mp_stat", "remain_qty", "mn_inc" });
        return bsMnLpnRow;
    }

    /**
     * 通知智能仓对口数据修改通知IMS更改智能仓库存管理
     * 
     * @param params 传入参数
     */
    public DataRow sendMtrlUpdateQtyForDevDepthDock(DataRow params) {
        // Each early return yields an empty result and sends nothing: no checked row, no usable
        // pl_code, or no usable dev_code on the row ("-" counts as none).
        DataRow bsMnLpnRow = params.getObject("cur_bs_mn_lpn_row", DataRow.class);
        DataRow result = DataRowImpl.create();
        if (bsMnLpnRow == null) {
            return result;
        }
        if (params.notExistsOrIsEmpty("pl_code") || "-".equals(params.getString("pl_code"))) {
            return result;
        }
        if (bsMnLpnRow.notExistsOrIsEmpty("dev_code") || "-".equals(bsMnLpnRow.getString("dev_code"))) {
            return result;
        }
        BigDecimal inventoryQty = params.getNumeric("inventory_qty");// 盘点库存量
        DataRow businessParams = DataRowImpl.create();
        // pos_type 2 is sent as operation 4 (tray quantity change); any other or missing pos_type
        // is sent as 3.
        if (bsMnLpnRow.existsAndNotEmpty("pos_type") && 2 == bsMnLpnRow.getInt("pos_type")) {
            businessParams.setInt("dev_opt_type", 4);// 变更数量Tray盘
        }
        else {
            businessParams.setInt("dev_opt_type", 3);// 变更数量
        }
        businessParams.setInt("ims_exec_type", 7);// Mes智能仓业务的来源类别
        BsUtils.setColumnCodeAndValueFromRow(businessParams, params, new String[] { "org_code", "pl_code" });
        // A dev_code given in params takes precedence over the one on the checked row.
        if (params.existsAndNotEmpty("dev_code")) {
            businessParams.setString("dev_code", params.getString("dev_code"));
        }
        else {
            businessParams.setString("dev_code", bsMnLpnRow.getString("dev_code"));
        }
        if (businessParams.notExistsOrIsEmpty("dev_code")) {
            return result;
        }
        // The message carries a single barcode whose lpn_qty is the counted quantity, together
        // with its location and feeder fields.
        List<DataRow> lpnList = new ArrayList<>();
        DataRow lpnRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(lpnRow, bsMnLpnRow, new String[] { "lpn_id", "lpn", "lpn_init_qty", "mtrl_code", "main_code" });
        lpnRow.setObject("lpn_qty", inventoryQty);
        BsUtils.setColumnCodeAndValueFromRow(lpnRow, bsMnLpnRow, new String[] { "pl_code", "dev_code", "sub_code", "pos_code", "pos_type", "feeder_code" });
        lpnList.add(lpnRow);
        businessParams.setObject("lpn_list", lpnList);
        DataRow sendParams = DataRowImpl.create();
        sendParams.setString("org_code", params.getString("org_code"));
        sendParams.setString("pl_code", params.getString("pl_code"));
        sendParams.setString("dev_code", businessParams.getString("dev_code"));
        // Only is_send_synch "y" switches the send to synchronous by setting async "n".
        if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))) {
            sendParams.setObject("async", "n");// 同步发送
        }
        sendParams.setObject("business_params", businessParams);
        result = smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
        // A nonzero ret_code raises an error with ret_msg only in synchronous mode; in any other
        // mode the result is returned unchanged.
        if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch")) && result.existsAndNotEmpty("ret_code")
                && result.getInt("ret_code") != 0) {
            throw new BusinessException(result.getString("ret_msg"));
        }
        return result;
    }
}
