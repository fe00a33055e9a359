package com.renvevex.ims.common.service.wms.billmpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {
    @Autowired
    protected WmsStrategyService wmsStrategyService;

    /**
     * Checks the LPN stock quantity against the remaining material, SKU and lot number quantities
     * of the selected material line. When over-issue is allowed the over message is stored in params,
     * otherwise the split check is run with the matching error message.
     *
     * @param mpMtrlDtList
     * @param params
     * @param lpnStockRow
     */
    protected void checkLpnSkuAndLotno(List<DataRow> mpMtrlDtList, DataRow params, DataRow lpnStockRow) {
        // Clears any over message left by an earlier call, so params carry one only when this call
        // finds an over-issue.
        params.remove("over_msg");
        String lpn = lpnStockRow.getString("lpn");
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        DataRow selRow = this.getRealSelectMtrlDtRow(mpMtrlDtList, params, lpnStockRow);
        if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{11})) {
            // check_rma_code is set only for pmn_type 11. It later switches the over error to the
            // message that names the RMA code.
            params.setObject("check_rma_code", selRow.getObject("rma_code"));
            params.setObject("rma_code", selRow.getObject("rma_code"));
        }
        List<DataRow> compList = new ArrayList<DataRow>();
        compList.add(selRow);
        boolean isSkipOver = this.isSkipOverCheck(params);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        // mg_type is copied into params for the helpers called below.
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
        // This runs before any LPN quantity comparison, so an option/total mismatch is reported
        // first.
        this.checkMtrlOptsAndMnMtrlQty(selRow, params);
        // compList only ever holds selRow, so this loop runs once.
        for (DataRow row : compList) {
            if (row.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("sup_code") && "y".equals(bsMtrlRow.getString("is_led"))) {
                int bsp024 = wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);
                // With bsp024 equal to 1, an LED material with a SKU must come from the same
                // supplier as the LPN stock.
                if (1 == bsp024 && !params.getString("sup_code").equals(lpnStockRow.getString("sup_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0917", lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"), lpnStockRow.getString("sku_code"), this.getPmnTypeName(params), params.getString("mn_code")));
                }
            }
            BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
            BigDecimal maxSubMnQty;
            if (isPointTag) {
                // The material remainder is the planned quantity minus what is already issued. For
                // example, tn_qty 100 and out_mtrl_qty 30 give 70, so an LPN of 80 counts as over.
                maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
            } else {
                if (this.isMnProd(params)) {
                    // For main products the limit uses tn_qty_s, the line total, and out_main_qty
                    // instead of the per-line tn_qty and out_mtrl_qty.
                    maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty_s").subtract(this.getNumberOrDefaultZero(row, "out_main_qty"));
                } else {
                    maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
                }
            }
            boolean isMtrlOver = NumberUtils.greater(lpnQty, maxSubMnQty);
            // The material-level tip applies when the LPN exceeds the material remainder, or when
            // the line has no SKU and no lot number is selected.
            boolean isTipNotSkuAndLotno = isMtrlOver || (row.notExistsOrIsEmpty("sku_code") && params.notExistsOrIsEmpty("sel_lotno"));
            if (isTipNotSkuAndLotno) {
                if (isMtrlOver) {
                    boolean hasMtrlSkuOrLotno = row.existsAndNotEmpty("sku_code") || (1 == bsp131 && row.existsAndNotEmpty("lotno"));
                    if (hasMtrlSkuOrLotno) {
                        BigDecimal subSkuMnQty = this.getNumberOrDefaultZero(row, "mn_qty").subtract(this.getNumberOrDefaultZero(row, "out_qty"));
                        BigDecimal subMtrlMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
                        BigDecimal maxSkuMnQty = subSkuMnQty.min(subMtrlMnQty);
                        // maxSkuMnQty is the smaller of the two remainders, so it never exceeds
                        // subMtrlMnQty and this test always passes. A line with a SKU, or with a
                        // lot number when bsp131 is 1, therefore never takes the material-level
                        // tip; the SKU or lot checks below handle it instead.
                        if (NumberUtils.greaterEqual(subMtrlMnQty, maxSkuMnQty)) isTipNotSkuAndLotno = false;
                    }
                }
                if (isTipNotSkuAndLotno) {
                    if (lpnQty.compareTo(maxSubMnQty) > 0 && !isSkipOver) {
                        if (this.isAllowMtrlOver(params, row.getInt("mtrl_lev"))) {
                            BsUtils.copyNotBlankValue(params, lpnStockRow, new String[]{"old_lpn_qty"});
                            // The remainder can be negative once a line is already over-issued, so
                            // messages show at least zero. For example, tn_qty 50 and out_mtrl_qty
                            // 60 give -10, which is shown as 0.
                            params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0949", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnQty, row.getString("mtrl_code"), maxSubMnQty.max(BigDecimal.ZERO)));
                            this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, maxSubMnQty);
                            this.checkOverLpnNum(params, row, isPointTag);
                        } else {
                            String errorMsg = messageHelper.getAsFormat("wms.msg.0926", lpnStockRow.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO));
                            // The mg_type decides which message wording is used. For mg_type 3 the
                            // RMA message names the material and lot number, and otherwise it
                            // names only the material.
                            if (1 != bsMtrlRow.getInt("mg_type")) {
                                errorMsg = messageHelper.getAsFormat("wms.msg.1330", lpnStockRow.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO));
                            }
                            if (params.existsAndNotEmpty("check_rma_code")) {
                                errorMsg = messageHelper.getAsFormat("wms.msg.0781", checkHelper.getColumnNameAndValue(lpnStockRow, "lpn"), lpnQty, params.getString("check_rma_code"), maxSubMnQty.max(BigDecimal.ZERO));
                                if (1 != bsMtrlRow.getInt("mg_type")) {
                                    String columnName = 3 == bsMtrlRow.getInt("mg_type") ? checkHelper.getColumnNameAndValue(lpnStockRow, new String[]{"mtrl_code", "lotno"}) : checkHelper.getColumnNameAndValue(lpnStockRow, new String[]{"mtrl_code"});
                                    errorMsg = messageHelper.getAsFormat("wms.msg.0781", columnName, lpnQty, params.getString("check_rma_code"), maxSubMnQty.max(BigDecimal.ZERO));
                                }
                            }
                            // Only reached when over-issue is not allowed, with the message chosen
                            // above.
                            this.checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
                        }
                    }
                    // Runs even when isSkipOver suppressed the quantity comparison.
                    this.checkMainAndMtrlAllowOverAttr(params, mpMtrlDtList, row, isPointTag, lpnQty);
                    // The early return skips the removal at the end of the method, so
                    // main_other_list has to be cleared here as well.
                    params.remove("main_other_list");
                    return;
                }
            }
            if (row.existsAndNotEmpty("sku_code")) {
                BigDecimal subMnQty = this.getNumberOrDefaultZero(row, "mn_qty").subtract(this.getNumberOrDefaultZero(row, "out_qty"));
                maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
                // the SKU remainder may not exceed the material remainder
                subMnQty = subMnQty.min(maxSubMnQty);
                if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
                    if (this.isAllowMtrlOver(params, row.getInt("mtrl_lev"))) {
                        params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0947", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO)));
                        // A line with a lot number replaces the SKU message with one that also
                        // names the lot. For mg_type 1 that message names the LPN rather than the
                        // material.
                        if (row.existsAndNotEmpty("lotno")) {
                            params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0978", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                            if (1 == bsMtrlRow.getInt("mg_type")) {
                                params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0978", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                            }
                        }
                        this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                        this.checkOverLpnNum(params, row, isPointTag);
                    } else {
                        String errorMsg = messageHelper.getAsFormat("wms.msg.0919", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO));
                        if (row.existsAndNotEmpty("lotno")) {
                            errorMsg = messageHelper.getAsFormat("wms.msg.0979", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                            if (1 == bsMtrlRow.getInt("mg_type")) {
                                errorMsg = messageHelper.getAsFormat("wms.msg.0979", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                            }
                        }
                        this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                    }
                }
            } else if (1 == bsp131 || 2 == bsp131) {
                if (row.existsAndNotEmpty("lotno")) {
                    BigDecimal subMnQty = this.getNumberOrDefaultZero(row, "mn_qty").subtract(this.getNumberOrDefaultZero(row, "out_qty"));
                    maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
                    // the lot number remainder may not exceed the material remainder
                    subMnQty = subMnQty.min(maxSubMnQty);
                    if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
                        if (this.isAllowMtrlOver(params, row.getInt("mtrl_lev"))) {
                            params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0948", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                            if (1 == bsMtrlRow.getInt("mg_type")) {
                                params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0948", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                            }
                            this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                            this.checkOverLpnNum(params, row, isPointTag);
                        } else {
                            String errorMsg = messageHelper.getAsFormat("wms.msg.0920", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                            if (1 == bsMtrlRow.getInt("mg_type")) {
                                errorMsg = messageHelper.getAsFormat("wms.msg.0920", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                            }
                            this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                        }
                    }
                }
            }
            this.checkMainAndMtrlAllowOverAttr(params, mpMtrlDtList, row, isPointTag, lpnQty);
        }
        params.remove("main_other_list");
    }

    /**
     * Checks that the option quantities of the bill's material add up to its total quantity.
     *
     * @param selRow selected material line
     * @param params request parameters
     */
    private void checkMtrlOptsAndMnMtrlQty(DataRow selRow, DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("mtrl_code", selRow.getString("mtrl_code"));
        checkParams.setString("main_code", selRow.getString("main_code"));
        checkParams.setString("mn_code", params.getString("mn_code"));
        checkParams.setString("org_code", params.getString("org_code"));
        StringBuilder query = new StringBuilder();
        query.append("with temp_mn_mtrl as (").append("\n");
        // tn_qty_s sums tn_qty over every line of this bill with the same org, main and material
        // code.
        query.append("  select org_code,mn_code,seq,main_code,mtrl_code,tn_qty,sum(tn_qty) over(partition by org_code,main_code,mtrl_code ) tn_qty_s from bs_mn_mtrl").append("\n");
        query.append("  where org_code =:org_code and mn_code =:mn_code").append("\n");
        query.append(")").append("\n");
        query.append("select temp_mn_mtrl.main_code,temp_mn_mtrl.mtrl_code,temp_mn_mtrl.tn_qty_s").append("\n");
        // Each line contributes its option quantities, or its own tn_qty when it has no option
        // rows. For example, lines of 60 and 40 with options 30 and 30 on the first give 30+30+40
        // = 100, which matches tn_qty_s.
        query.append(",sum(case when bs_mn_opts.sku_mn_qty is null then temp_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end ) sku_mn_qty").append("\n");
        query.append("from temp_mn_mtrl").append("\n");
        query.append("left join bs_mn_opts on temp_mn_mtrl.org_code =bs_mn_opts.org_code and temp_mn_mtrl.mn_code =bs_mn_opts.mn_code and temp_mn_mtrl.seq =bs_mn_opts.seq").append("\n");
        query.append("where temp_mn_mtrl.main_code =:main_code").append("\n");
        query.append("and temp_mn_mtrl.mtrl_code =:mtrl_code").append("\n");
        query.append("group by temp_mn_mtrl.main_code,temp_mn_mtrl.mtrl_code,tn_qty_s").append("\n");
        DataRow oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        // No row means the bill has no line for this main and material code. The LPN-specific
        // message is used only for mg_type 1 when an LPN is given.
        if (oneRow == null) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
            if (1 == bsMtrlRow.getInt("mg_type") && params.existsAndNotEmpty("lpn")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", params.getString("lpn"), params.getString("mtrl_code"), this.getPmnTypeName(params), params.getString("mn_code")));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", params.getString("mtrl_code"), this.getPmnTypeName(params), params.getString("mn_code")));
            }
        } else if (!NumberUtils.equal(oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty"))) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
            if (1 == bsMtrlRow.getInt("mg_type")) {
                if (params.existsAndNotEmpty("pmn_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", params.getString("lpn"), selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", params.getString("lpn"), selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty")));
                }
            } else {
                if (params.existsAndNotEmpty("pmn_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", selRow.getString("mtrl_code"), this.getPmnTypeName(params), params.getString("pmn_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", selRow.getString("mtrl_code"), messageHelper.getColumn("pmn_code"), params.getString("mn_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty")));
                }
            }
        }
    }

    /**
     * Finds the material line matching the LPN's material and main code and copies its
     * main code and dosage into saveParams.
     *
     * @param mpMtrlDtList material lines
     * @param saveParams
     * @param bsMnLpnRow
     * @return
     */
    private DataRow getRealSelectMtrlDtRowForRcv(List<DataRow> mpMtrlDtList, DataRow saveParams, DataRow bsMnLpnRow) {
        String mtrlCode = bsMnLpnRow.getString("mtrl_code");
        DataRow selRow = DataRowImpl.create();
        for (DataRow row : mpMtrlDtList) {
            // equals is called on the line's values, so each line is expected to carry mtrl_code
            // and main_code.
            if (row.getString("mtrl_code").equals(mtrlCode) && row.getString("main_code").equals(bsMnLpnRow.getString("main_code"))) {
                selRow.addAll(row);
                break;
            }
        }

        saveParams.setString("main_code", selRow.getString("main_code"));
        saveParams.setString("dosage", selRow.getString("dosage"));
        return selRow;
    }
}
