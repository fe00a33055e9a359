package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsMpService extends BaseService {

    /**
     * 是否开启主辅料同一级定额分隔策略
     **/
    boolean isMainAndMtrlAllowOverRangeStrategy(final DataRow params) {
        // Whenever pmn_type is present, only pmn_type 1 with element 2 in the strategy gives true,
        // whatever phase_code is. Without pmn_type, a blank phase_code gives false and any other
        // checks element 1. The strategy is looked up before any branch, so it is always read.
        String phaseCode = getStringOrDefaultBlank(params, "phase_code");
        String value = this.wmsStrategyService.getAllMainAndMtrlAllowOverRangeStrategy(params, null,null);
        if (StringUtils.isBlank(phaseCode)) {
            if(params.exists("pmn_type")) {
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType && BsUtils.includeElement(value, 2));
            }
            return false;
        } else {
            if(params.exists("pmn_type")) {
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType && BsUtils.includeElement(value, 2));
            }
            return BsUtils.includeElement(value, 1);
        }
    }
    /**
     * 是否开启主辅料同一级定额分隔策略
     **/
    private boolean isMainAndMtrlAllowOverNotRangeStrategy(final DataRow params) {
        // Same decision rules as isMainAndMtrlAllowOverRangeStrategy, but driven by the "not
        // range" strategy value.
        String phaseCode = getStringOrDefaultBlank(params, "phase_code");
        String value = this.wmsStrategyService.getAllMainAndMtrlAllowOverNotRangeStrategy(params, null,null);
        if (StringUtils.isBlank(phaseCode)) {
            if(params.exists("pmn_type")) {
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType && BsUtils.includeElement(value, 2));
            }
            return false;
        } else {
            if(params.exists("pmn_type")) {
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType && BsUtils.includeElement(value, 2));
            }
            return BsUtils.includeElement(value, 1);
        }
    }

    /**
     * Returns 0 when no row matches. params must hold org_code, ref_code and mtrl_code.
     */
    protected long getMtrlOptFgOptTimes(final DataRow params) {
        String sql = "select mtrl_code,opt_times from bs_mtrl_opt_fg where org_code=:org_code and ref_code=:ref_code and mtrl_code=:mtrl_code";
        DataRow oneRow = masterDaoHelper.selectOne(sql,params);
        if(oneRow!=null && !oneRow.isEmpty()) {
            return oneRow.getLong("opt_times");
        }
        return 0L;
    }

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    @Autowired
    protected BsLpnStockService bsLpnStockService;

    @Autowired
    protected WmsInStorePartByLpnService wmsInStorePartByLpnService;
    // 分托接口,适用于物料管理
    protected String saveBySplitMtrl(final DataRow params, final BigDecimal splitQty) {
        DataRow splitParams = DataRowImpl.create();
        splitParams.setNumeric("asplit_qty", splitQty);
        // Only these columns are copied, renamed by addColumnCodePrefixA to match the asplit_qty
        // style keys.
        splitParams.addAll(BsUtils.addColumnCodePrefixA(params, "org_code", "lpn_id", "old_lpn_qty", "opt_src_type","evt_code","mg_type"));
        return this.wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
    }
    /**
     * 序列号分托
     */
    protected String saveBySplitLpn(final DataRow params, final BigDecimal splitQty) {
        // 全部数量都分托到同一个托盘上了
        if(params.existsAndNotNull("select_out_qty") && NumberUtils.equal(params.getNumeric("old_lpn_qty"), params.getNumeric("select_out_qty"))) {
            // 三个条件均满足才认为按整托分托
            if(this.isMgTypeLpn(params) && params.notExistsOrIsEmpty("new_lpn_type") && "auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                // Mark as new_lpn_type 1 before creating the pallet, so createNewLpn sees it.
                params.setInt("new_lpn_type", 1);
                // 创建新托盘保存
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                this.wmsInStorePartByLpnService.createNewLpn(params, bsLpnStockRow);
                params.setString("print_lpn_id", params.getString("lpn_id"));
                params.setNumeric("print_lpn_qty", params.getNumeric("select_out_qty"));
            }
            // A whole-pallet split moves nothing, so the original lpn_id is returned.
            return params.getString("lpn_id");
        }
        if(!this.isMgTypeLpn(params)) {
            return this.saveBySplitMtrl(params, splitQty);
        }
        DataRow splitParams = DataRowImpl.create();
        // The print_type "new" with no new_lpn makes saveByLpn generate a pallet. Its id is read
        // back from new_lpn_id.
        splitParams.setString("old_lpn", params.getString("scan_lpn"));
        splitParams.setString("print_type", "new");
        splitParams.setNumeric("split_qty", splitQty);
        boolean isCreateNewLpn = false;
        // 优先取输入的新托盘码，其次取外部码，都没有则生成新托盘
        if(params.existsAndNotEmpty("new_lpn")) {
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("new_lpn"));
        } else if (params.existsAndNotEmpty("ext_lpn")){
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("ext_lpn"));
            // With auto_print, a new pallet is generated and the external code is attached to it
            // as new_ext_lpn instead of being used as the pallet code.
            if("auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                splitParams.setString("print_type", "new");
                splitParams.setNull("new_lpn");
                splitParams.setString("new_ext_lpn", params.getString("ext_lpn"));
                isCreateNewLpn = true;
            }
        } else{
            splitParams.setString("print_type", "new");
            splitParams.setNull("new_lpn");
            isCreateNewLpn = true;
        }
        BsUtils.copyNotBlankValue(params, splitParams, "org_code", "lpn_id", "old_lpn_qty", "opt_src_type", "evt_code");
        // The hook runs after splitParams is complete and before the strategy and the save, so it
        // can still change what is saved.
        this.saveBySplitLpnBefore(params, splitParams);
        int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // 打印原托码策略
        if(2 == bsp007) {
            this.setPrintOldLpnIdInParams(params);
        }

        // This is checked after the hook and the print setting, so both still take effect when no
        // split is saved. The original lpn_id is returned in that case.
        if("y".equals(DataRowUtils.getStringOrDef(params, "not_ims_not_create_new_lpn", "n"))) {
            return params.getString("lpn_id");
        }

        this.wmsInStorePartByLpnService.saveByLpn(splitParams);
        if(isCreateNewLpn) {
            // Print fields are filled only for generated pallets, not for a scanned or external
            // new_lpn.
            params.setString("print_lpn_id", splitParams.getString("new_lpn_id"));
            params.setNumeric("print_lpn_qty", splitQty);
        }
        return splitParams.getString("new_lpn_id");
    }

    /**
     * 设置打印原始托盘码
     */
    protected void setPrintOldLpnIdInParams(final DataRow params) {
        // 原托打印条码和拆托同一个策略，只有指定的拆托模式才打印原托码
        if(params.existsAndNotEmpty("select_out_qty")) {
            // Selecting an out quantity never prints the original pallet code.
            return;
        }
        if(params.existsAndNotEmpty("seq_lpn_split_model")) {
            List<String> showElements = Arrays.asList("olp_acnlp", "olp_cnl", "olp");
            String seqLpnSplitModelValue = params.getString("seq_lpn_split_model");
            if(showElements.contains(seqLpnSplitModelValue)) {
                params.setString("print_old_lpn_id", params.getString("lpn_id"));
            }
        }
    }

    /**
     * An empty hook that subclasses override to adjust splitParams.
     */
    protected void saveBySplitLpnBefore(final DataRow params, final DataRow splitParams) {}


    //--------------------------------------质检相关的分类开始--------------------------------------
    /**
     * 出库质检判断所用的策略值，子类可重写
     */
    protected DataRow setIsOutQcAttrBefore() {
        // These are the strategy elements that switch quality checking on. A subclass can return
        // other values to change the trigger without touching setIsOutQcAttr.
        DataRow strategyValueRow = DataRowImpl.create();
        // phase_code不为空时的策略值
        strategyValueRow.setInt("wmsp0029", 2);
        strategyValueRow.setInt("wmsp0036", 2);
        // phase_code为空时的策略值
        strategyValueRow.setInt("bsp159", 1);
        strategyValueRow.setInt("bsp160", 1);
        return strategyValueRow;
    }
    /**
     * 设置是否出库质检属性 is_out_qc
     */
    protected void setIsOutQcAttr(final DataRow saveParams) {
        DataRow strategyValueRow = this.setIsOutQcAttrBefore();
        // Level 3 requires org_code, mtrl_code and lpn_id before any strategy lookup.
        this.checkHelper.checkParams(saveParams, new String[]{"org_code", "mtrl_code", "lpn_id"}, 3L);
        // The default is "n". Either check can set "y", and nothing sets it back.
        String isOutQc = "n";
        if(saveParams.existsAndNotEmpty("phase_code")) {
            String wmsp0029 = this.wmsStrategyService.getPhasePrmOqcAllCheckRangeStrategy(saveParams, null, null);
            String wmsp0036 = this.wmsStrategyService.getPhasePrmOutQuantityBulkCheckStrategy(saveParams, null,null);
            // 是否开启了整箱质检
            if(BsUtils.includeElement(wmsp0029, strategyValueRow.getInt("wmsp0029"))) {
                isOutQc = "y";
            }
            // 是否开启整散质检
            if(BsUtils.includeElement(wmsp0036, strategyValueRow.getInt("wmsp0036"))) {
                // Material and stock rows are loaded only when the bulk check is enabled.
                DataRow mtrlRow = checkHelper.checkData("bs_mtrl", saveParams, 1L);
                DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
                DataRow checkParams = DataRowImpl.create();
                checkParams.setInt("bsp061", this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(saveParams, null));
                checkParams.setNumeric("pack_qty", mtrlRow.getNumeric("pack_qty"));
                checkParams.setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
                checkParams.setNumeric("init_lqty", lpnStockRow.getNumeric("init_lqty"));
                if(this.bsLpnStockService.isBulkMtrl(checkParams)) {
                    isOutQc = "y";
                }
            }
        } else {
            String bsp159 = this.wmsStrategyService.getBsPrmOqcAllCheckRangeStrategy(saveParams, null);
            String bsp160 = this.wmsStrategyService.getBsPrmOutQuantityBulkCheckStrategy(saveParams, null);
            // 是否开启了整箱质检
            if(BsUtils.includeElement(bsp159, strategyValueRow.getInt("bsp159"))) {
                isOutQc = "y";
            }
            // 是否开启整散质检
            if(BsUtils.includeElement(bsp160, strategyValueRow.getInt("bsp160"))) {
                DataRow mtrlRow = checkHelper.checkData("bs_mtrl", saveParams, 1L);
                DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
                DataRow checkParams = DataRowImpl.create();
                checkParams.setInt("bsp061", this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(saveParams, null));
                checkParams.setNumeric("pack_qty", mtrlRow.getNumeric("pack_qty"));
                checkParams.setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
                checkParams.setNumeric("init_lqty", lpnStockRow.getNumeric("init_lqty"));
                if(this.bsLpnStockService.isBulkMtrl(checkParams)) {
                    isOutQc = "y";
                }
            }
        }
        saveParams.setString("is_out_qc", isOutQc);
    }
    //--------------------------------------质检相关的分类结束--------------------------------------

    /**
     * 可重写的更新总账
     */
    protected void updateBsLpnStockDtoAndLpnTree(final DataRow saveParams, final DataRow bsLpnStockRow) {
        // The sku code is captured before the stock row is updated.
        saveParams.setString("stock_sku_code", bsLpnStockRow.getString("sku_code"));
        // 更新总账
        DataRow updRow = DataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams, updRow, "old_lpn_id", "old_lpn_qty");
        updRow.setObject("old_loc_stat", 1);
        updRow.setObject("loc_stat", 2);
        // The remaining stock is the current quantity minus the quantity split off, for example
        // 100 - 30 = 70.
        updRow.setObject("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty").subtract(saveParams.getNumeric("lpn_qty")));

        // By default the external code is cleared and the previous one is kept in old_ext_lpn. The
        // branches below may overwrite it.
        updRow.setObject("ext_lpn", "");
        updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));

        // 这里分拖时将目标托盘的外部条码更新到总账
        if (saveParams.existsAndNotEmpty("ext_lpn")) {
            updRow.setObject("ext_lpn", saveParams.getString("ext_lpn")); // 扫描的外部码或者指定的外部码
            updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
        }
        // For pack-out stock the pallet keeps its own external code, even if ext_lpn was given.
        if ((saveParams.existsAndNotEmpty("pack_lpn_out_flag")) && ("y".equals(saveParams.getString("pack_lpn_out_flag")))) {
            updRow.setObject("ext_lpn", bsLpnStockRow.getObject("ext_lpn")); // 包装中间库存 分托之后外部条码是本身
        } else if (saveParams.existsAndNotNull("new_lpn_type")) {// 存在拆托规则
            // 新托盘码作为外部码
            if (2 == saveParams.getInt("new_lpn_type")) {
                updRow.setObject("ext_lpn", saveParams.getObject("new_lpn"));
                updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
                if (2 != bsLpnStockRow.getInt("lpn_type")) {
                    updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
                    updRow.setObject("lpn_type", 2);
                    bsLpnStockRow.setObject("lpn_type", 2);
                }
            } else if (NumberUtils.equal(saveParams.getNumeric("old_lpn_qty"), saveParams.getNumeric("lpn_qty"))) {
                // 分托数量等于总数量数量全部分出去也就是整托直接绑定到新托盘
                updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn")); // 当前托盘
                updRow.setObject("lpn", saveParams.getObject("new_lpn")); // 整托绑定到新托盘上
                bsLpnStockRow.setString("lpn", updRow.getString("lpn")); // 运行期需要用到
                // A whole-pallet rebind forces lpn_type to 1, also in memory, so the type-2
                // rebinding below does not fire.
                if (1 != bsLpnStockRow.getInt("lpn_type")) {
                    updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
                    updRow.setObject("lpn_type", 1);
                    bsLpnStockRow.setObject("lpn_type", 1);
                }
            }
        }
        // This runs after the split rules above, because lpn_type may just have been set to 2
        // there. A type-2 pallet takes its lpn from the new external code. bsLpnStockRow is
        // updated too, because the log and the bs_lpn_reg step read its lpn.
        if (updRow.existsAndNotEmpty("ext_lpn") && 2 == bsLpnStockRow.getInt("lpn_type")) {
            updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
            updRow.setObject("lpn", updRow.getObject("ext_lpn"));
            bsLpnStockRow.setString("lpn", updRow.getString("ext_lpn")); // 运行期需要用到
        }

        if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
            updRow.setObject("old_storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
            updRow.setObject("storeloc_code", "");
        }

        // Lock types 6, 5 and 8 are released to 0 and their reference cleared. Other lock types
        // are left as they are.
        if (Arrays.asList(6, 5,8).contains(bsLpnStockRow.getInt("lpn_lock_type"))) {
            updRow.setObject("lpn_lock_type", 0);
            updRow.setObject("old_lpn_lock_type", bsLpnStockRow.getObject("lpn_lock_type"));
            updRow.setObject("ref_lock_code", "");
            updRow.setObject("old_ref_lock_code", bsLpnStockRow.getObject("ref_lock_code"));
        }
        if (saveParams.existsAndNotEmpty("update_is_useup") && !StringUtils.equals(bsLpnStockRow.getString("is_useup"), saveParams.getString("update_is_useup"))) {
            updRow.setObject("old_is_useup", bsLpnStockRow.getObject("is_useup"));
            updRow.setObject("is_useup", saveParams.getObject("update_is_useup"));
        }
        // When no external code remains, both lpn and ext_lpn are nulled and the old values are
        // recorded.
        if (!this.isMgTypeForLpn() && updRow.notExistsOrIsEmpty("ext_lpn")) {
            if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                updRow.setObject("lpn", null);
                updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
            }
            if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
                updRow.setObject("ext_lpn", null);
                updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
            }
        }
        // 未变化的托盘码不参与更新
        DataRow newUpdRow = DataRowImpl.create();
        // Work on a copy so that dropping unchanged lpn/ext_lpn affects only the table update.
        // updRow keeps every key for the tree handling below and for stock_update_row.
        newUpdRow.addAll(updRow);
        if (StringUtils.equals(getStringOrDefaultBlank(newUpdRow, "lpn"), getStringOrDefaultBlank(newUpdRow, "old_lpn"))) {
            newUpdRow.remove("lpn");
        }
        if (StringUtils.equals(getStringOrDefaultBlank(newUpdRow, "ext_lpn"), getStringOrDefaultBlank(newUpdRow, "old_ext_lpn"))) {
            newUpdRow.remove("ext_lpn");
        }
        this.masterDaoHelper.updateTable("bs_lpn_stock", newUpdRow);
        // The log is built from bsLpnStockRow after its in-memory lpn changes, so for mg_type 1
        // the doc_code is the new pallet code.
        DataRow imsLogInsertParams = this.getInsertImsLogData(bsLpnStockRow);
        this.masterDaoHelper.insertImsLog(imsLogInsertParams);
        // 供子类使用
        saveParams.setObject("stock_update_row", updRow);

        if (this.isAllSeqLpn(saveParams) || this.isPackLpnOut(saveParams)) {
            this.updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(saveParams);
        } else {
            DataRow treeRow = DataRowImpl.create();
            treeRow.setString("org_code", saveParams.getString("org_code"));
            if (saveParams.existsAndNotEmpty("ext_lpn")) {
                treeRow.setString("ext_lpn", saveParams.getString("ext_lpn"));
                // The tree gets an explicit lpn only when the stored external code differs from
                // the scanned one. That happens, for example, on pack-out or with new_lpn_type 2.
                if (updRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(saveParams.getString("ext_lpn"))) {
                    treeRow.setString("lpn", updRow.getString("ext_lpn"));
                }
                this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
            } else if (updRow.existsAndNotEmpty("ext_lpn")) {
                // 没有进行分托操作也要绑定外部码
                treeRow.setString("ext_lpn", updRow.getString("ext_lpn"));
                this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
            }
            // 树形关系去除旧的母托盘码
            DataRow delTreeRow = DataRowImpl.create();
            delTreeRow.setString("org_code", saveParams.getString("org_code"));
            if (updRow.notExistsOrIsEmpty("ext_lpn")) {
                // 把托盘的树关系删除
                if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
                    delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
                    this.bsLpnCommonService.deletePackRelationForMp(delTreeRow);
                }
            } else {
                // The old parent relation is deleted only when the external code actually changed.
                if (bsLpnStockRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))) {
                    delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
                    this.bsLpnCommonService.deletePackRelationForMp(delTreeRow);
                }
            }
            if (updRow.existsAndNotEmpty("ext_lpn")) {
                this.updateBsLpnRegForExtLpn(bsLpnStockRow.getString("org_code"), updRow.getString("ext_lpn"));
            } else if (!this.isMgTypeForLpn()) {
                // Clearing these in memory makes the bs_lpn_reg step below skip this pallet.
                bsLpnStockRow.setNull("lpn", "ext_lpn");
            }
            // 原始托盘标记为已使用
            if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                // Level 0 lets this return without a row, which the null check covers.
                DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", bsLpnStockRow, 0L);
                if (bsLpnRegRow!=null && "n".equals(bsLpnRegRow.getString("is_lpn_used"))) {
                    DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
                    updateRow.setObject("is_lpn_used", "y");
                    updateRow.setObject("old_is_lpn_used", "n");
                    updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
                    updateRow.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
                    updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                    updateRow.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
                    this.masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
                }
            }
        }
    }

    /**
     * doc_code is the lpn for mg_type 1 and the lotno for mg_type 3. It falls back to mtrl_code
     * for any other type, or when that value is empty.
     */
    protected DataRow getInsertImsLogData(final DataRow bsLpnStockRow) {
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        DataRow imsLogInsertParams = DataRowImpl.create();
        imsLogInsertParams.setString("log_type", "m");
        if (1 == bsMtrlRow.getInt("mg_type")) {
            imsLogInsertParams.setString("doc_code", bsLpnStockRow.getString("lpn"));
        }
        if (3 == bsMtrlRow.getInt("mg_type")) {
            imsLogInsertParams.setString("doc_code", bsLpnStockRow.getString("lotno"));
        }
        if (imsLogInsertParams.notExistsOrIsEmpty("doc_code")) {
            imsLogInsertParams.setString("doc_code", bsLpnStockRow.getString("mtrl_code"));
        }
        return imsLogInsertParams;
    }

}
