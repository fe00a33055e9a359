package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {
    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected BsService bsService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected WmsInStorePartByLpnService wmsInStorePartByLpnService;
    @Autowired
    protected WmsMnRecommendService wmsMnRecommendService;
    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * 按推荐规则校验LPN是否可用，is_skip_rec_check为y时跳过
     */
    protected void checkLpnByMnRecommendValid(DataRow params, DataRow lpnStockRow) {
        if (params.existsAndNotEmpty("is_skip_rec_check") && "y".equals(params.getString("is_skip_rec_check"))) {
            return;
        }
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 5);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{
                "org_code"
                , "pmn_code"
                , "store_code"
                , "storesub_code"
                , "mtrl_code"
                , "main_code"
                , "lpn_id"
                , "is_check_rc"
                , "is_check_fifo"
                , "is_check_bulk"
                , "is_check_msd"
                , "is_check_ts_lock"
                , "is_check_lpn_lock_type"
                , "scan_lpn_type", "scan_lpn"
        });

        if (params.existsAndNotEmpty("sel_sku_code")) {
            recParams.setString("sku_code", params.getString("sel_sku_code"));
        }
        if (params.existsAndNotEmpty("sel_lotno")) {
            recParams.setString("lotno", params.getString("sel_lotno"));
        }
        recParams.setString("store_code", lpnStockRow.getString("store_code"));
        if (BsUtils.checkColumnEquals(params, "pmn_type", 11)) {
            recParams.setObject("rma_code", params.getString("rma_code"));
            recParams.setObject("check_rma_code", params.getString("check_rma_code"));
        }
        wmsMnRecommendService.recommend(recParams);
    }

    /**
     * 校验拆分出库数量
     */
    private void checkStepScanSplitOutQty(DataRow params) {
        BigDecimal splitOutQty = params.getNumeric("split_out_qty");
        if (splitOutQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0952", splitOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("lpn_id"));
        DataRow lpnStockRow = this.checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if (splitOutQty.compareTo(maxOutQty) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1262", splitOutQty, maxOutQty));
        }

        boolean isSkipOver = isSkipOverCheck(params);
        if (params.exists("need_Lpn_qty") && !isSkipOver) {
            maxOutQty = params.getNumeric("need_Lpn_qty");
        }
        if (splitOutQty.compareTo(maxOutQty) > 0) {
            String errorMsg = messageHelper.getAsFormat("wms.msg.0951", lpnStockRow.getString("mtrl_code"), splitOutQty, "", maxOutQty);
            if (params.existsAndNotEmpty("sel_sku_code") || params.existsAndNotEmpty("sel_lotno")) {
                errorMsg = messageHelper.getAsFormat("wms.msg.0951", lpnStockRow.getString("mtrl_code"), splitOutQty, getColumnDescForSkuAndLotno(params) + " ", maxOutQty);
            }
            throw new BusinessException(errorMsg);
        }

        // 拆包打印方式策略：1 表示需录入新的拆包LPN
        int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        params.setString("is_input_new_lpn_qrcode", "n");
        params.setString("lpn_mp_out_way", "auto_print"); // 字典：自动生成拆包LPN
        if (1 == bsp007) {
            params.setString("lpn_mp_out_way", "new_lpn"); // 字典：录入拆包LPN
            if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                params.setString("is_input_new_lpn_qrcode", "y");
                return;
            } else {
                this.checkStepScanNewLpn(params, lpnStockRow);
            }
        } else {
            if (params.existsAndNotEmpty("seq_lpn_split_model") && Arrays.asList("cnl", "olp_cnl").contains(params.getString("seq_lpn_split_model"))) {
                params.setString("lpn_mp_out_way", "new_lpn"); // 字典：录入拆包LPN
                if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                    params.setString("is_input_new_lpn_qrcode", "y");
                    return;
                } else {
                    this.checkStepScanNewLpn(params, lpnStockRow);
                }
            }
        }
        params.setString("is_save", "y");
    }

    /**
     * 校验选择的出库数量
     */
    protected void checkStepScanSelectOutQty(DataRow params) {
        BigDecimal selectOutQty = params.getNumeric("select_out_qty");
        if (selectOutQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0952", selectOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("select_lpn_id"));
        DataRow lpnStockRow = this.checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if (selectOutQty.compareTo(maxOutQty) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0953", selectOutQty, maxOutQty));
        }
        boolean isSkipOver = isSkipOverCheck(params);
        if (params.exists("need_Lpn_qty") && !isSkipOver) {
            maxOutQty = params.getNumeric("need_Lpn_qty");
            if (selectOutQty.compareTo(maxOutQty) > 0 && params.notExistsOrIsEmpty("over_msg")) {
                String errorMsg = messageHelper.getAsFormat("wms.msg.0951", lpnStockRow.getString("mtrl_code"), selectOutQty, "", maxOutQty);
                if (params.existsAndNotEmpty("sel_sku_code") || params.existsAndNotEmpty("sel_lotno")) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.0951", lpnStockRow.getString("mtrl_code"), selectOutQty, getColumnDescForSkuAndLotno(params) + " ", maxOutQty);
                }
                throw new BusinessException(errorMsg);
            }
        }
        if (1 == params.getInt("mg_type")) {
            this.checkStepScanSelectOutQtyAfter(params, lpnStockRow);
        } else {
            this.checkStepScanSelectOutQtyAfterOver(params);
        }
    }

    protected String getColumnDescForSkuAndLotno(DataRow params) {
        if (params.existsAndNotEmpty("sel_sku_code") && params.existsAndNotEmpty("sel_lotno")) {
            return messageHelper.getColumn("sku_code") + messageHelper.get("common.colon") + params.getString("sel_sku_code") + messageHelper.get("common.stopsign") +
                    messageHelper.getColumn("lotno") + messageHelper.get("common.colon") + params.getString("sel_lotno");
        } else if (params.existsAndNotEmpty("sel_sku_code")) {
            return messageHelper.getColumn("sku_code") + messageHelper.get("common.colon") + params.getString("sel_sku_code");
        } else if (params.existsAndNotEmpty("sel_lotno")) {
            return messageHelper.getColumn("lotno") + messageHelper.get("common.colon") + params.getString("sel_lotno");
        } else {
            return "";
        }
    }

    /**
     * 出库数量验证之后的动作
     */
    private void checkStepScanSelectOutQtyAfter(DataRow params, DataRow lpnStockRow) {
        params.setString("is_input_new_lpn_qrcode", "n");

        // 当前LPN的所有子节点LPN列表
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpnStockRow.getString("ext_lpn")); // 托盘码/箱码 【ext_lpn】
        nodeParams.setString("org_code", lpnStockRow.getString("org_code"));
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        nodeParams.setObject("ext_lpn_list", extLpns);
        nodeParams.setString("store_code", lpnStockRow.getString("store_code"));
        String sql = "select lpn_id from bs_lpn_stock where loc_stat=1 and lpn_qty>0 and ext_lpn in (:ext_lpn_list) and store_code=:store_code and org_code=:org_code";
        DataTable dataTable = this.masterDaoHelper.selectTop(sql, nodeParams, 2);

        // 子节点只有一条在库记录且出库数量等于原LPN数量时，确认是否整托（包）出库
        BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");
        if (dataTable.size() == 1
                && (params.getNumeric("select_out_qty").compareTo(oldLpnQty) == 0)) {
            if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
                throw new ClientConfirmException("pack_lpn_out_flag", messageHelper.getAsFormat("wms.msg.0954", lpnStockRow.getString("ext_lpn")));
            }
            if ("r".equals(params.getString("pack_lpn_out_flag"))) {
                if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                    int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
                    if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
                        params.setString("lpn_mp_out_way", "new_lpn"); // 字典：录入拆包LPN
                        params.setString("is_input_new_lpn_qrcode", "y");
                        return;
                    }
                    return;
                } else if ("new_lpn".equals(params.getString("lpn_mp_out_way"))) {
                    if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                        params.setString("is_input_new_lpn_qrcode", "y");
                        return;
                    } else {
                        checkStepScanNewLpn(params, lpnStockRow);
                    }
                }
            }
        } else {
            if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);

                if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
                    params.setString("lpn_mp_out_way", "new_lpn"); // 字典：录入拆包LPN
                    params.setString("is_input_new_lpn_qrcode", "y");
                    return;
                }
                return;
            } else if ("new_lpn".equals(params.getString("lpn_mp_out_way"))) {
                if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                    params.setString("is_input_new_lpn_qrcode", "y");
                    return;
                } else {
                    checkStepScanNewLpn(params, lpnStockRow);
                }
            }
        }
        checkStepScanSelectOutQtyAfterOver(params);
    }

    /**
     * 出库数量验证之后的超出确认提示
     */
    private void checkStepScanSelectOutQtyAfterOver(DataRow params) {
        if (params.existsAndNotEmpty("over_msg") && (params.notExistsOrIsEmpty("over_flag") || "n".equals(params.getString("over_flag")))) {
            throw new ClientConfirmException("over_flag", params.getString("over_msg"));
        }
        params.setString("is_save", "y");
    }

    /**
     * 校验新LPN条码[new_lpn_qrcode]，params中会记录新LPN及其类型
     */
    private void checkStepScanNewLpn(DataRow params, DataRow lpnStockRow) {
        boolean isSkipCheckNewLpn = params.existsAndNotEmpty("is_skip_check_new_lpn") && "y".equals(params.getString("is_skip_check_new_lpn"));
        if (isSkipCheckNewLpn) {
            return;
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("new_lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        analysisLpnQrcode(checkParams);
        params.setString("new_lpn", checkParams.getString("lpn"));
        params.setInt("new_lpn_type", checkParams.getInt("scan_lpn_type"));
        if (2 == checkParams.getInt("scan_lpn_type")) {
            DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 1);
            if (3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336", params.getString("new_lpn"), params.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))));
            }
            if ("y".equals(bsMtrlRow.getString("is_msd"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337", params.getString("new_lpn"), params.getString("mtrl_code")));
            }
            // 检查新的Pack LPN与物料关系
            DataRow checkLpnParams = DataRowImpl.create();
            checkLpnParams.setString("ext_lpn", params.getString("new_lpn")); // 托盘码/箱码 【ext_lpn】
            checkLpnParams.setString("mtrl_code", params.getString("mtrl_code"));
            this.bsLpnCommonService.checkPackAndMtrlRelation(checkLpnParams);

            // 按扩展LPN校验新LPN
            DataRow checkExtLpnParams = DataRowImpl.create().addAll(params);
            checkExtLpnParams.setString("ext_lpn", params.getString("new_lpn")); // 托盘码/箱码 【ext_lpn】
            this.checkStepScanExtLpn(checkExtLpnParams);
        } else {
            DataRow splitCheckParams = DataRowImpl.create();
            splitCheckParams.setString("old_lpn", params.getString("lpn"));
            splitCheckParams.setString("new_lpn_qrcode", params.getString("new_lpn_qrcode"));
            splitCheckParams.setString("org_code", params.getString("org_code"));
            splitCheckParams.setString("mtrl_code", params.getString("mtrl_code"));
            splitCheckParams.setString("old_lpn_sku_code", lpnStockRow.getString("sku_code"));
            splitCheckParams.setString("old_lpn_lotno", lpnStockRow.getString("lotno"));
            splitCheckParams.setString("old_lpn_sup_code", lpnStockRow.getString("sup_code"));
            splitCheckParams.setString("old_lpn_cust_code", lpnStockRow.getString("cust_code"));
            this.wmsInStorePartByLpnService.checkStepScanNewLpn(splitCheckParams);
        }
    }

    protected void checkStepScanLpnAfter(DataRow params) {
        //如果存在出库数量则直接走出库数量的验证提示
        if (params.exists("select_out_qty")) {
            this.checkStepScanSelectOutQty(params);
            return;
        }

        if (params.notExistsOrIsEmpty("split_flag") || "n".equals(params.getString("split_flag"))) {
            if (params.existsAndNotEmpty("over_msg") && (params.notExistsOrIsEmpty("over_flag") || "n".equals(params.getString("over_flag")))) {
                throw new ClientConfirmException("over_flag", params.getString("over_msg"));
            }
            params.setString("is_save", "y");
        } else {
            if (params.existsAndNotEmpty("not_allow_split") && "y".equals(params.getString("not_allow_split"))) {
                if (params.notExists("split_out_qty")) {
                    params.setObject("split_out_qty", params.getObject("old_lpn_qty"));
                    this.checkStepScanSplitOutQty(params);
                    params.remove("split_out_qty");
                } else {
                    this.checkStepScanSplitOutQty(params);
                }
            } else {
                if (params.notExists("split_out_qty")) {
                    return;
                } else {
                    this.checkStepScanSplitOutQty(params);
                }
            }
        }
    }

    protected DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
        String orgCode = params.getString("org_code");
        String lpn = params.getString("scan_lpn");//扫描的LPN
        //以扫描的LPN作为父节点查找其子节点
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpn);
        nodeParams.setString("org_code", orgCode);

        //LPN的所有子节点(扩展LPN列表)
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        if (extLpns == null || extLpns.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", messageHelper.getColumn("lpn"), lpn));
        }

        nodeParams.setObject("ext_lpn_list", extLpns);

        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.org_code,bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.ext_lpn,bs_lpn_stock.lpn_type,bs_lpn_stock.lpn_qty,bs_lpn_stock.init_lqty,bs_lpn_stock.sup_code\n");
        query.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno,bs_lpn_stock.fifo_date,bs_lpn_stock.loc_stat,bs_lpn_stock.store_code\n");
        query.append(",bs_mtrl.is_use_sku,bs_mtrl.pack_qty\n");
        query.append("from bs_lpn_stock\n");
        query.append("left join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("where bs_lpn_stock.ext_lpn in (:ext_lpn_list) and bs_lpn_stock.org_code=:org_code\n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), nodeParams);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", messageHelper.getColumn("lpn"), lpn));
        }
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_user_store_power", "y"))) {
            DataRow checkStorePowerParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(checkStorePowerParams, dataTable.get(0), new String[]{"org_code", "store_code"});
            checkStorePowerParams.setString("user_code", requestHelper.getUser().getUserCode());
            this.bsService.bsCheckUserStorePower(checkStorePowerParams); //判断是否有仓库权限
        }
        boolean locStatMatch = dataTable.stream().anyMatch(row5 -> 1 == row5.getInt("loc_stat"));
        if (!locStatMatch) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1234", lpn));
        }
        params.setString("is_all_seq_lpn", "n");
        DataRow packLpnRow = dataTable.stream().filter(row5 -> 2 == row5.getInt("lpn_type")).findAny().orElse(null);
        if (packLpnRow == null) {
            params.setString("is_all_seq_lpn", "y");
            return dataTable;
        }
        DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
        DataTable mnMtrlTable = this.wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(params);
        mnMtrlTable.forEach(row5 -> {
            if (1 == row5.getInt("mg_type")) {
                mnMtrlMap.setString(row5.getString("mtrl_code"), "y");
            }
        });
        DataRow hasMtrlRow = dataTable.stream().filter(row5 -> {
            String mtrlCode = row5.getString("mtrl_code");
            return mnMtrlMap.exists(mtrlCode);
        }).findAny().orElse(null);

        if (hasMtrlRow == null) {
            if (params.existsAndNotEmpty("pmn_type")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955", lpn, getPmnTypeName(params), params.getString("mn_code")));
            } else {
                throw new BusinessException("请开发在此处自行补充对应的错误提示。");
            }
        }
        return new DataTable();

    }

    protected String getKey(DataRow row, String[] columnCodes) {
        return BsUtils.getKey(row, columnCodes);
    }

}
