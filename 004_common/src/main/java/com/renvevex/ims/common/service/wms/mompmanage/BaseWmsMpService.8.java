package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared steps for material issue by LPN. Subclasses override the hooks for mode-specific
 * behaviour.
 */
public class BaseWmsMpService extends BaseService {

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected BsService bsService;
    @Autowired
    protected BsIdQrcodeService bsIdQrcodeService;

    /**
     * 更新上级LPN 截料
     */
    protected void updateBsLpnRegForExtLpn(String orgCode, String lpn) {
        // A blank LPN is a no-op, which covers callers whose top pallet stayed empty.
        if (StringUtils.isBlank(lpn)) {
            return;
        }

        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpn);
        nodeParams.setString("org_code", orgCode);

        // Nothing is updated when the lookup returns null or no LPNs.
        List<String> extLpns = bsLpnCommonService.getAllNodeLpnsForOneOfNode(nodeParams);
        if (extLpns == null || extLpns.size() <= 0) {
            return;
        }

        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setObject("lpn_list", extLpns);

        String sql = "select lpn_loc_stat,lpn,is_lpn_used,used_by,used_date from bs_lpn_reg where lpn in (:lpn_list)";

        DataTable lpnDataTable = masterDaoHelper.select(sql, lpnParams);
        if (lpnDataTable.isNotEmpty()) {
            // Only columns whose state actually changes are set. Each new value is paired with its
            // old_ value, and old_lpn names the row.
            lpnDataTable.forEach(lpnRow -> {
                DataRow updRow = DataRowImpl.create();
                // Only status 1 moves to 2; any other location status is left as is.
                if (1 == lpnRow.getInt("lpn_loc_stat")) { //在库
                    updRow.setObject("old_lpn_loc_stat", 1);
                    updRow.setObject("lpn_loc_stat", 2); //在制
                }

                if ("n".equals(lpnRow.getString("is_lpn_used"))) { //未启用
                    updRow.setObject("old_is_lpn_used", "n");
                    updRow.setObject("is_lpn_used", "y");

                    // used_by and used_date are filled only when empty, so values set earlier are
                    // kept.
                    if (lpnRow.isNull("used_by")) {
                        updRow.setNull("old_used_by");
                        updRow.setObject("used_by", requestHelper.getUser().getUserCode());
                    }

                    if (lpnRow.isNull("used_date")) {
                        updRow.setNull("old_used_date");
                        updRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                    }
                }

                // Rows already in production and in use produce an empty row and are not updated.
                if (!updRow.isEmpty()) {
                    updRow.setObject("old_lpn", lpnRow.getString("lpn"));
                    masterDaoHelper.updateTable("bs_lpn_reg", updRow);
                }
            });
        }
    }


    /**
     * Moves pack relations after a scan-out. It runs only in pack-LPN-out or all-sequence mode.
     * The relation is added or updated first, and then every bs_lpn_tree relation whose ext_lpn is
     * clearExtLpn is deleted.
     */
    protected void updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(DataRow saveParams) {

        if (!isAllSeqLpn(saveParams) && !isPackLpnOut(saveParams)) {
            return;
        }

        //连续模式下没有last_index，直接退出
        if (isAllSeqLpn(saveParams) && saveParams.notExists("last_index")) {
            // Sequence mode needs last_index; without it no relation is touched.
            return;
        }

        String orgCode = saveParams.getString("org_code");
        //要执行截料的LPN
        String scanLpn = saveParams.getString("scan_lpn");

        //上级栈板
        String topExtLpn = "";
        //需要清空上级栈板的lpn
        String clearExtLpn = "";


        DataRow treeRow = DataRowImpl.create();
        treeRow.setString("org_code", orgCode);

        // Pack scan: the scanned LPN gets the new parent, or is detached when there is none.
        // clearExtLpn holds its previous parent, whose relations are removed afterwards.
        if (isPackLpnOut(saveParams)) {
            //扫描LPN执行截料的情况下
            topExtLpn = scanLpn;

            //获取原有绑定关系
            DataRow oldBsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(scanLpn, orgCode);
            if (oldBsLpnTreeRow != null) {
                clearExtLpn = oldBsLpnTreeRow.getString("ext_lpn");
            }


            if (saveParams.existsAndNotEmpty("ext_lpn")) {
                //上级LPN不为空，添加上级栈板关系
                String extLpn = saveParams.getString("ext_lpn");
                treeRow.setString("ext_lpn", extLpn);
                treeRow.setString("lpn", scanLpn);
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
                topExtLpn = extLpn;
            } else if (StringUtils.isNotBlank(clearExtLpn)) {
                //清空原有绑定关系
                treeRow.setNull("ext_lpn");
                treeRow.setString("lpn", scanLpn);
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
            }

        } else {
            //扫描上级栈板执行截明细的情况下
            if (saveParams.existsAndNotEmpty("ext_lpn")) {
                //上级LPN不为空，先添加上级栈板关系
                String extLpn = saveParams.getString("ext_lpn");
                treeRow.setString("ext_lpn", extLpn);
                treeRow.setNull("lpn");
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
                topExtLpn = extLpn;
            }

            //然后删除截明细的源栈板与上级栈板的关系
            clearExtLpn = scanLpn;
        }

        //删除原有关系
        deletePackRelationForMp(orgCode, clearExtLpn);

        //更新上级栈板的LPN登记
        updateBsLpnRegForExtLpn(orgCode, topExtLpn);


    }

    private void deletePackRelationForMp(String orgCode, String clearExtLpn) {
        // Blank org or LPN skips deletion, so an empty clearExtLpn deletes nothing.
        if (StringUtils.isNotBlank(orgCode) && StringUtils.isNotBlank(clearExtLpn)) {
            DataRow delTreeRow = DataRowImpl.create();
            delTreeRow.setString("org_code", orgCode);
            delTreeRow.setString("ext_lpn", clearExtLpn);
            bsLpnCommonService.deletePackRelationForMp(delTreeRow);
        }
    }

    protected DataRow addBsMnLpnDto(DataRow saveParams, DataRow bsLpnStockRow) {
        String userCode = requestHelper.getUser().getUserCode();
        //添加MO拨料表
        DataRow insertBsMnLpnRow = DataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams, insertBsMnLpnRow, new String[]{"org_code", "mn_code", "mn_src_type", "main_code", "dosage", "is_wrqueue", "is_out_qc"});
        insertBsMnLpnRow.setString("mn_out_by", userCode);
        insertBsMnLpnRow.setDate("mn_out_date", masterDaoHelper.getServerDateTime());

        // Issuer and date default to the current user and server time, and are replaced by
        // mn_out_by and amn_out_date when given.
        if (saveParams.existsAndNotEmpty("mn_out_by")) {
            insertBsMnLpnRow.setString("mn_out_by", saveParams.getString("mn_out_by"));
        }

        if (saveParams.existsAndNotEmpty("amn_out_date")) {
            insertBsMnLpnRow.setDate("mn_out_date", saveParams.getDate("amn_out_date"));
        }

        BsUtils.copyNotBlankValue(bsLpnStockRow, insertBsMnLpnRow, new String[]{"lpn_id", "lpn", "mtrl_code", "lotno", "sku_code"});


        insertBsMnLpnRow.setString("out_store_code", bsLpnStockRow.getString("store_code"));
        insertBsMnLpnRow.setString("out_storeloc_code", bsLpnStockRow.getString("storeloc_code"));
        insertBsMnLpnRow.setString("is_cmp_sku", "y");
        // remain_qty starts equal to the initial quantity, both taken from lpn_qty.
        insertBsMnLpnRow.setNumeric("lpn_init_qty", saveParams.getNumeric("lpn_qty"));
        insertBsMnLpnRow.setInt("lpn_out_stat", 1);
        insertBsMnLpnRow.setNumeric("remain_qty", saveParams.getNumeric("lpn_qty"));
        insertBsMnLpnRow.setString("is_main", "n");

        // is_main becomes y only when the main code equals the row's material code.
        if (insertBsMnLpnRow.getString("main_code").equals(insertBsMnLpnRow.getString("mtrl_code"))) {
            insertBsMnLpnRow.setString("is_main", "y");
        }

        //获取物料专用
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", insertBsMnLpnRow, 1L);
        insertBsMnLpnRow.setInt("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));

        //生成inc
        insertBsMnLpnRow.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        //添加LPN
        insertBsMnLpnRow.setInt("lpn_mp_stat", 0);
        insertBsMnLpnRow.setString("is_rcv", "n");
        insertBsMnLpnRow.setNumeric("bk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNumeric("lbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setInt("bk_type", 0);
        insertBsMnLpnRow.setString("is_rc", "n");

        //是否断点续传
        BsUtils.copyNotBlankValue(saveParams, insertBsMnLpnRow, new String[]{"is_rc"});

        //出库方式
        //出库方式输入值
        insertBsMnLpnRow.setInt("mn_out_way", 1);
        // A non-null mes_mn_out_way replaces the default way 1; an empty value is not filtered out
        // here.
        if (saveParams.existsAndNotNull("mes_mn_out_way")) {
            insertBsMnLpnRow.setObject("mn_out_way", saveParams.getObject("mes_mn_out_way"));
        }


        insertBsMnLpnRow.setNumeric("userrt_initqty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNumeric("overbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setString("wp_code", "-");
        insertBsMnLpnRow.setString("pl_code", "-");
        insertBsMnLpnRow.setString("dev_code", "-");
        insertBsMnLpnRow.setString("wu_code", "-");
        insertBsMnLpnRow.setString("sub_code", "-");
        insertBsMnLpnRow.setString("pos_code", "-");
        insertBsMnLpnRow.setInt("pos_type", 0);

        // dosage is copied only when non-blank, so it otherwise defaults to zero.
        if (insertBsMnLpnRow.notExistsOrIsNull("dosage")) {
            insertBsMnLpnRow.setNumeric("dosage", BigDecimal.ZERO);
        }

        insertBsMnLpnRow.setString("is_bind", "n");
        insertBsMnLpnRow.setNumeric("lld_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNumeric("lud_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setString("is_auto_bind", "n");
        insertBsMnLpnRow.setString("is_check_qty", "n");
        insertBsMnLpnRow.setString("is_online_check", "n");
        insertBsMnLpnRow.setInt("tf_m_stat", 0);
        insertBsMnLpnRow.setInt("mp_stat_t", 0);

        // mn_inc is copied back before the hook and the insert, so callers can link later rows,
        // such as bs_mn_sn_tree, to this record.
        saveParams.setObject("mn_inc", insertBsMnLpnRow.getObject("mn_inc"));
        // The hook runs after all defaults and before the insert, so a subclass can override any
        // column.
        addBsMnLpnDtoAfter(saveParams, insertBsMnLpnRow);
        masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);
        return insertBsMnLpnRow;
    }

    /**
     * Empty by default; subclasses adjust the row before it is inserted.
     */
    protected void addBsMnLpnDtoAfter(DataRow saveParams, DataRow insertBsMnLpnRow) {
    }

    protected void addBsMnSnTreeList(DataRow bsMnLpnRow) {
        List<DataRow> insertBsMnSnTreeList = new ArrayList<>();

        // Blank LPNs and pack LPNs leave both serial tables untouched.
        if (bsMnLpnRow.notExistsOrIsEmpty("lpn")) {
            return;
        }

        if (bsLpnCommonService.isPackLpn(bsMnLpnRow.getString("lpn"))) {
            return;
        }

        DataTable snDataTable = bsLpnCommonService.bsGetStockSnByLpn(bsMnLpnRow.getString("lpn"), bsMnLpnRow.getString("org_code"));
        // Only when there is more than one serial row is the tree copied into bs_mn_sn_tree under
        // mn_inc. With exactly one row, its bs_sn_tree binding is deleted but nothing is copied.
        if (snDataTable.isNotEmpty() && snDataTable.size() > 1) {
            for (DataRowImpl row : snDataTable.getRows()) {
                DataRow insertBsMnSnTreeRow = DataRowImpl.create();
                insertBsMnSnTreeRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
                insertBsMnSnTreeRow.setObject("lpn", row.getObject("lpn"));
                insertBsMnSnTreeRow.setObject("ext_lpn", row.getObject("ext_lpn"));
                insertBsMnSnTreeList.add(insertBsMnSnTreeRow);

                //删除毛料绑定关系
                DataRow delBsSnTreeRow = DataRowImpl.create();
                delBsSnTreeRow.setObject("old_sn_tree_node", row.getObject("sn_tree_node"));
                masterDaoHelper.deleteTable("bs_sn_tree", delBsSnTreeRow);
            }
        }

        if (snDataTable.isNotEmpty() && snDataTable.size() == 1) {
            for (DataRowImpl row : snDataTable.getRows()) {
                //删除毛料绑定关系
                DataRow delBsSnTreeRow = DataRowImpl.create();
                delBsSnTreeRow.setObject("old_sn_tree_node", row.getObject("sn_tree_node"));
                masterDaoHelper.deleteTable("bs_sn_tree", delBsSnTreeRow);
            }
        }

        if (insertBsMnSnTreeList.size() > 0) {
            masterDaoHelper.insertTable("bs_mn_sn_tree", insertBsMnSnTreeList);
        }
    }

    /**
     * 连续模式保存，需子类重写
     */
    public void saveByLpnForSeqLpn(DataRow params) {
        // Subclasses that support sequence mode must override this; the base version always
        // throws.
        throw new BusinessException(getOverrideFuncExceptionMsg("saveByLpnForSeqLpn"));
    }


    protected void saveBsMtrlOptFgDto(DataRow saveParams) {
        //bs_mtrl_opt_fg 首次插入，否则操作次数加一
        int oldOptTimes = saveParams.getInt("old_opt_times");
        // A zero old count means no row exists yet, so one is inserted with count 1. Otherwise the
        // row matching the old count is updated, e.g. 3 becomes 4.
        if (oldOptTimes == 0) {
            DataRow insertRow = DataRowImpl.create();
            insertRow.setString("org_code", saveParams.getString("org_code"));
            insertRow.setString("ref_code", saveParams.getString("mn_code"));
            insertRow.setString("mtrl_code", saveParams.getString("mtrl_code"));
            insertRow.setInt("opt_times", 1);
            masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertRow);
        } else {
            DataRow updRow = DataRowImpl.create();
            updRow.setObject("old_org_code", saveParams.getObject("org_code"));
            updRow.setObject("old_ref_code", saveParams.getObject("mn_code"));
            updRow.setObject("old_mtrl_code", saveParams.getObject("mtrl_code"));
            updRow.setObject("old_opt_times", oldOptTimes);
            updRow.setObject("opt_times", oldOptTimes + 1);
            masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
        }
    }


    protected void addBsLogDtoByMo(DataRow saveParams, DataRow bsMnLpnRow) {

        // stock_update_row must be present, since its quantities are read without a null check.
        DataRow stockUpdateRow = (DataRow) saveParams.getObject("stock_update_row", DataRow.class);

        BsLogDto bsLogDto = new BsLogDto();

        bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
        bsLogDto.getBody().setString("lpn_id", saveParams.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", saveParams.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", saveParams.getString("mtrl_code"));
        bsLogDto.getBody().setString("mo_code", saveParams.getString("mo_code"));
        bsLogDto.getBody().setNumeric("lpn_qty", stockUpdateRow.getNumeric("lpn_qty"));
        bsLogDto.getBody().setNumeric("lpn_qty_bf", stockUpdateRow.getNumeric("old_lpn_qty"));

        if (saveParams.existsAndNotEmpty("ref_trx_code")) {
            bsLogDto.getBody().setString("ref_trx_code", saveParams.getString("ref_trx_code"));
        }

        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.setObject("old_lpn_qty", stockUpdateRow.getObject("old_lpn_qty"));
        otherRow.setObject("lpn_qty", stockUpdateRow.getObject("lpn_qty"));


        // A column is logged only when it is present and its old and new values differ.
        if (stockUpdateRow.exists("storeloc_code")
                && !StringUtils.equals(stockUpdateRow.getString("old_storeloc_code"), stockUpdateRow.getString("storeloc_code"))) {
            otherRow.setObject("old_storeloc_code", stockUpdateRow.getObject("old_storeloc_code"));
            otherRow.setObject("storeloc_code", stockUpdateRow.getObject("storeloc_code"));
        }
        if (stockUpdateRow.exists("ext_lpn") && !StringUtils.equals(stockUpdateRow.getString("old_ext_lpn"),
                stockUpdateRow.getString("ext_lpn"))) {
            otherRow.setObject("old_ext_lpn", stockUpdateRow.getObject("old_ext_lpn"));
            otherRow.setObject("ext_lpn", stockUpdateRow.getObject("ext_lpn"));
        }
        if (stockUpdateRow.exists("is_useup")
                && !StringUtils.equals(stockUpdateRow.getString("old_is_useup"), stockUpdateRow.getString("is_useup"))) {
            otherRow.setObject("old_is_useup", stockUpdateRow.getObject("old_is_useup"));
            otherRow.setObject("is_useup", stockUpdateRow.getObject("is_useup"));
        }

        if (stockUpdateRow.exists("loc_stat") && stockUpdateRow.getInt("old_loc_stat") != stockUpdateRow.getInt("loc_stat")) {
            otherRow.setObject("old_loc_stat", stockUpdateRow.getObject("old_loc_stat"));
            otherRow.setObject("loc_stat", stockUpdateRow.getObject("loc_stat"));
        }

        DataRow bsMnLpnDataRow = bsLogDto.add("bs_mn_lpn");

        // Only non-empty attributes of the issue row go into the log.
        bsMnLpnDataRow.addAll(BsUtils.exludeEmptyAttr(bsMnLpnRow));

        bsService.insertBsLog(bsLogDto);
    }

    /**
     * The scan code is tried as a material, then as a storage location of store_code, and
     * otherwise as a pallet. A code valid as both material and location is treated as material.
     */
    public void checkStepScanCode(DataRow params) {
        String scanCode =
                (String) checkHelper.checkParamsAndGetValue(params, "scan_code", 3L, String.class);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", scanCode);
        DataRow oneRow = checkHelper.checkData("bs_mtrl", checkParams, 0L);

        if (oneRow != null) {
            //物料
            checkStepScanCodeForMtrlCode(params);
            return;
        }

        //库位
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", scanCode);
        oneRow = checkHelper.checkData("bs_storeloc", checkParams, 0L);
        if (oneRow != null) {
            checkStepScanCodeForStorelocCode(params);
            return;
        }

        //栈板
        checkStepScanCodeForCtuExtLpn(params);
    }

    protected void checkStepScanCodeForMtrlCode(DataRow params) {

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("scan_code"));
        checkParams.setObject("_stat_values_in_mg_type", Arrays.asList(2, 3));
        long checkType = 41L;

        // If the power key is configured and present in params but isCheckMpUserMtrlPower returns
        // false, check_type is never set. Otherwise it is 41, or 41 OR-ed with the user material
        // power flag.
        if (StringUtils.isNotBlank(getCheckUserMtrlPowerParamsKey()) &&
                params.existsAndNotEmpty(getCheckUserMtrlPowerParamsKey())) {
            if (isCheckMpUserMtrlPower(params)) {
                checkParams.setObject("check_type", CoreUtils.bitOr(checkType,
                        BsCheckType.BsMtrl.CHECK_USER_MTRL_POWER));
                checkParams.setObject("auser_ctl_item", getAuserCtlItemKey());
            }
        } else {
            checkParams.setObject("check_type", checkType);
        }

        checkHelper.checkData(checkParams);

        setScanCodeTypeValue(params, "mtrl_code", params.getString("scan_code"));
    }

    /**
     * By default the user material power check is applied whenever its key is present.
     */
    protected boolean isCheckMpUserMtrlPower(DataRow params) {
        return true;
    }

    protected void checkStepScanCodeForStorelocCode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", params.getString("scan_code"));
        checkHelper.checkData("bs_storeloc", checkParams, 9L);

        setScanCodeTypeValue(params, "storeloc_code", params.getString("scan_code"));
    }

    protected void checkStepScanCodeForCtuExtLpn(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("lpn_qrcode", params.getString("scan_code"));
        String lpn = bsIdQrcodeService.getLpn(checkParams);
        checkParams.setString("lpn", lpn);
        DataRow oneRow = checkHelper.checkData("bs_lpn_reg", checkParams, 0L);

        //非栈板或栈板不存在，报错
        if (oneRow == null) {
            // A QR code that resolves to no registered LPN fails here, before the pack and tree
            // checks.
            throw new BusinessException(checkStepScanCodeNotExistErrorMsg(params));
        }

        bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));

        oneRow = bsLpnCommonService.getBsLpnTreeDataRow(lpn, params.getString("org_code"));
        if (oneRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006",
                    messageHelper.getColumn("pack_lpn"), lpn));
        }

        setScanCodeTypeValue(params, "ext_lpn", lpn);

        // The node path plus a percent sign gives a prefix pattern. For example, path "P01"
        // becomes "P01%", which matches the pallet and every node below it.
        String nodePathLike = oneRow.getString("node_path") + "%";
        params.setString("node_path_like", nodePathLike);
    }

    protected String checkStepScanCodeNotExistErrorMsg(DataRow params) {
        return messageHelper.getAsFormat("wms.msg.0349", params.getString("scan_code"), params.getString("org_code"));
    }

    /**
     * Stores the value under "scan_code_" plus the type, e.g. scan_code_mtrl_code.
     */
    protected void setScanCodeTypeValue(DataRow params, String type, String value) {
        params.setString("scan_code_" + type, value);
    }

    /**
     * For pallet scans the resolved LPN is returned instead of the raw QR code in scan_code.
     */
    protected String getScanCodeValue(DataRow params) {
        if (isScanCodeType(params, "ext_lpn")) {
            return params.getString("scan_code_ext_lpn");
        } else {
            return params.getString("scan_code");
        }
    }
}
