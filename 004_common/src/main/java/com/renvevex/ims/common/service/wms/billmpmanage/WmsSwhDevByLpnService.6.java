package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Picks the material line to draw from for a given LPN stock row, validates over-issue
 * and split rules, and applies the related strategy checks.
 */
public class WmsSwhDevByLpnService extends BaseService {

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    /**
     *  根据条码获取原材料行
     * @param mpMtrlDtList
     * @param params
     * @param lpnStockRow
     * @return
     */
    private DataRow getRealSelectMtrlDtRow(List<DataRow> mpMtrlDtList, DataRow params, DataRow lpnStockRow){
        //条码座位获取原材料行信息
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        // rma_code is cleared first, so a value already on the stock row is never kept. It is
        // refilled only for pmn_type 11 when an lpnattr_type 1 attribute exists.
        lpnStockRow.setNull("rma_code");
        if(BsUtils.checkColumnEquals(params, "pmn_type", 11)){
            DataRow checkRmaParams = DataRowImpl.create();
            checkRmaParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            checkRmaParams.setInt("lpnattr_type", 1);
            DataRow rmaRow = checkHelper.checkData("bs_lpn_attr", checkRmaParams, 0);
            if(rmaRow != null){
                lpnStockRow.setObject("rma_code", rmaRow.getObject("lpnattr_value"));
            }
        }
        String rmaCode = lpnStockRow.getString("rma_code");
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        List<DataRow> otherMtrlDtRowList = new ArrayList<>();
        // The returned list is discarded. An override can only change the candidates by changing
        // mpMtrlDtList in place.
        filterRmaCode(mpMtrlDtList, params, lpnStockRow);
        for(DataRow row : mpMtrlDtList){
            if(row.getString("mtrl_code").equals(mtrlCode)){
                if (!BsUtils.checkColumnEquals(params, "pmn_type", 11)
                        || rmaCode.equals(row.getString("rma_code"))) {
                    if (lpnStockRow.getString("sku_code").equals(row.getString("sku_code")) &&
                            lpnStockRow.getString("lotno").equals(row.getString("lotno"))) {
                        // An exact SKU and lot match is put at the front. The selection loop below
                        // keeps the earlier row on a tie, so an exact match wins whenever its
                        // remaining quantity is not smaller than another candidate's.
                        otherMtrlDtRowList.add(0, row);
                    } else if ((row.existsAndNotEmpty("sku_code") && !lpnStockRow.getString("sku_code").equals(row.getString("sku_code")))) {
                        continue;
                    } else if (row.notExistsOrIsEmpty("lotno")) {
                        otherMtrlDtRowList.add(row);
                    } else if (lpnStockRow.getString("lotno").equals(row.getString("lotno"))) {
                        otherMtrlDtRowList.add(row);
                    } else if (1 == bsp131) {
                        continue;
                    } else {
                        otherMtrlDtRowList.add(row);
                    }
                }

            }
        }
        // No candidate was found, so the code looks for the reason. Rows are tried in this order:
        // SKU matches, then lot matches, then every row, so the first error raised comes from the
        // closest match. Duplicate rows do no harm, because the first failing check throws. If no
        // check fails, selRow stays empty and params receive empty selections.
        if(otherMtrlDtRowList.isEmpty()){
            List<DataRow> skuCollect = mpMtrlDtList.stream().filter(t -> t.getString("mtrl_code").equals(mtrlCode)
                    && getStringOrDefaultBlank(t, "sku_code").equals(lpnStockRow.getString("sku_code"))
            ).collect(Collectors.toList());
            List<DataRow> lotnoCollect = mpMtrlDtList.stream().filter(t -> t.getString("mtrl_code").equals(mtrlCode)
                    && getStringOrDefaultBlank(t, "lotno").equals(lpnStockRow.getString("lotno"))
            ).collect(Collectors.toList());
            List<DataRow> errorCollect = new ArrayList<>();
            errorCollect.addAll(skuCollect);
            errorCollect.addAll(lotnoCollect);
            errorCollect.addAll(mpMtrlDtList);
            for (DataRow row : errorCollect) {
                if(row.getString("mtrl_code").equals(mtrlCode)){
                    if(row.existsAndNotEmpty("sku_code")){
                        if(lpnStockRow.notExistsOrIsNull("sku_code")){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),  getLpnOrMtrlOrLotno(lpnStockRow)));
                        } else if( 2 != DataRowUtils.getIntOrDef(row,"mg_type",1) && lpnStockRow.existsAndNotEmpty("lotno") && 1 == bsp131){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0977", mtrlCode, lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"), getPmnTypeName(params), params.getString("mn_code")));
                        }else if(!lpnStockRow.getString("sku_code").equals(row.getString("sku_code"))){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0914", mtrlCode, lpnStockRow.getString("sku_code"), getPmnTypeName(params), params.getString("mn_code")));
                        }
                    }
                    if(1 == bsp131 && !isMgTypePartNo(params) && row.existsAndNotEmpty("lotno")){
                        if(lpnStockRow.notExistsOrIsNull("lotno")){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1834",getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
                        }else if(!lpnStockRow.getString("lotno").equals(row.getString("lotno"))){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0916", mtrlCode, lpnStockRow.getString("lotno"), getPmnTypeName(params), params.getString("mn_code")));
                        }
                    }
                }
            }
        }
        //过滤可投行，按单元查

        DataRow selRow = DataRowImpl.create();
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        BigDecimal maxMnQty = BigDecimal.ZERO;
        for(DataRow row : otherMtrlDtRowList) {
            if(isPointTag){
                BigDecimal subMnQty = getNumberOrDefaultZero(row,"mn_qty").subtract(getNumberOrDefaultZero(row,"out_qty"));
                BigDecimal maxSubMnQty =  getNumberOrDefaultZero(row,"tn_qty").subtract(getNumberOrDefaultZero(row,"out_mtrl_qty"));
                // The remaining quantity is the smaller of the unissued order quantity and the
                // unissued material quantity. For example, mn_qty 10 with out_qty 4 gives 6, and
                // tn_qty 8 with out_mtrl_qty 5 gives 3, so 3 is used.
                subMnQty =subMnQty.min(maxSubMnQty);
                if(selRow.isEmpty()){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                } else if(subMnQty.compareTo(maxMnQty) > 0){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                }
            }else if(!row.existsAndNotEmpty("sku_code") && !row.existsAndNotEmpty("lotno")) {
                BigDecimal subMnQty = getNumberOrDefaultZero(row,"tn_qty_s").subtract(getNumberOrDefaultZero(row,"out_main_qty"));
                if(selRow.isEmpty()){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                } else if(subMnQty.compareTo(maxMnQty) > 0){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                }
            } else {
                BigDecimal subMnQty = getNumberOrDefaultZero(row,"mn_qty").subtract(getNumberOrDefaultZero(row,"out_qty"));
                BigDecimal maxSubMnQty =  getNumberOrDefaultZero(row,"tn_qty").subtract(getNumberOrDefaultZero(row,"out_mtrl_qty"));
                subMnQty =subMnQty.min(maxSubMnQty);
                if(selRow.isEmpty()){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                } else if(subMnQty.compareTo(maxMnQty) > 0){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                }
            }
        }
        // The selection is handed back to the caller through params, not only through the return
        // value.
        params.setString("main_code", selRow.getString("main_code"));
        params.setString("dosage", selRow.getString("dosage"));
        params.setString("sel_sku_code", selRow.getString("sku_code"));
        params.setString("sel_lotno", selRow.getString("lotno"));
        if(params.existsAndNotEmpty("pmn_type") && 11 == params.getInt("pmn_type")){
            params.setString("check_rma_code", selRow.getString("rma_code"));
            params.setString("rma_code", selRow.getString("rma_code"));
            params.setString("so_code", selRow.getString("so_code"));
        }
        BigDecimal maxNeedQty = calcMpSubNeedQtyByMn(params, selRow);
        params.setNumeric("max_need_qty", maxNeedQty);
        // When neither an SKU nor a lot was selected, the over-issue limit equals the need.
        // Otherwise it is recomputed from a new row that carries only pmn_type and org_code.
        if(params.existsAndIsEmpty("sel_sku_code") && params.existsAndIsEmpty("sel_lotno")){
            params.setNumeric("max_over_need_qty", maxNeedQty);
        } else {
            DataRow needQtyParms = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params, needQtyParms, new String[]{"pmn_type", "org_code"});
            BigDecimal maxOverNeedQty = calcMpSubNeedQtyByMn(needQtyParms, selRow);
            params.setNumeric("max_over_need_qty", maxOverNeedQty);
        }

        return selRow;
    }

    /**
     * 如果有退货的，应该匹配到对应的rma原材料行
     * @return
     */
    protected List<DataRow> filterRmaCode(List<DataRow> mpMtrlDtList, DataRow params, DataRow lpnStockRow) {
        return mpMtrlDtList;
    }
    /**
     * mg_type 是否为料号级管控
     * @param params
     * @return
     */
    protected boolean isMgTypePartNo(DataRow params){
        // An absent or null mg_type means the check is not material-level.
        if(params.notExistsOrIsNull("mg_type")){
            return false;
        }
        return 2 == params.getInt("mg_type");
    }

    /**
     * mg_type 是否为料号+批次级管控
     * @param params
     * @return
     */
    protected boolean isMgTypePartLotno(DataRow params){
        // An absent or null mg_type means the check is not material plus lot level.
        if(params.notExistsOrIsNull("mg_type")){
            return false;
        }
        return 3 == params.getInt("mg_type");
    }

    /**
     * 是否能跳过所有超投以及允许校验
     * @param params
     * @return
     */
    private boolean isSkipOverCheck(DataRow params) {
        //is_skip_over_valid 为 y 时跳过超投校验
        if (params.existsAndNotEmpty("is_skip_over_valid")
                && "y".equals(params.getString("is_skip_over_valid"))) {
            // Only the exact lowercase value "y" counts. is_skip_over_valid is checked before the
            // per-row is_skip_over.
            return true;
        }

        //is_skip_over 为 y 时该行不校验超投
        if (params.notExistsOrIsEmpty("is_skip_over")) {
            return false;
        }
        return params.existsAndNotEmpty("is_skip_over")
                && "y".equals(params.getString("is_skip_over"));

    }

    /**
     * 校验主原材料与原材料的超投设置
     * @param params
     * @param row
     * @param isPointTag
     */
    private void checkMainAndMtrlAllowOverAttr(DataRow params,List<DataRow> mpMtrlDtList,DataRow row,boolean isPointTag,BigDecimal lpnQty){
        // This check applies only in point mode and only when over-issue checks are not skipped.
        if(!isPointTag || isSkipOverCheck(params)){
            return;
        }
        List<DataRow> mainList = new ArrayList<>();
        if(params.existsAndNotNull("main_other_list")){
            mainList = (List<DataRow>) params.getObject("main_other_list", List.class);
        }
        List<DataRow> list = new ArrayList<>();
        String mtrlCode = row.getString("mtrl_code");
        String mainCode = row.getString("main_code");
        boolean hasMainMtrl = false;
        //收集同一主原材料下的行，仅当存在其它原材料时才校验
        for(DataRow dataRow : mainList){
            // Only rows under the same main code that still have a positive tn_qty are collected.
            if(dataRow.getString("main_code").equals(mainCode) && dataRow.getNumeric("tn_qty").compareTo(BigDecimal.ZERO)>0) {
                list.add(dataRow);
                if(!mtrlCode.equals(dataRow.getString("mtrl_code"))){
                    hasMainMtrl = true;
                }
            }
        }
        // The check runs only when another material shares the main code.
        if(!hasMainMtrl){
            return;
        }
        boolean isNotAllow = isMainAndMtrlAllowOverNotRangeStrategy(params);
        BigDecimal maxSubMnQty =  getNumberOrDefaultZero(row,"tn_qty").subtract(getNumberOrDefaultZero(row,"out_mtrl_qty"));
        // The not-allowed strategy is checked first and takes precedence over the in-range
        // strategy.
        if(isNotAllow){
            //如果不能超投，则看截取Lpn还是报错
            if(lpnQty.compareTo(maxSubMnQty) > 0){
                String errorMsg = messageHelper.getAsFormat("wms.msg.0926", row.getString("mtrl_code"), lpnQty,maxSubMnQty.max(BigDecimal.ZERO));
                if(1 != params.getInt("mg_type")){
                    errorMsg = messageHelper.getAsFormat("wms.msg.1330", row.getString("mtrl_code"), lpnQty,maxSubMnQty.max(BigDecimal.ZERO));
                }
                checkSplitLpn(lpnQty, maxSubMnQty, params,errorMsg);
            }
        } else {
            boolean isAllowOver = isMainAndMtrlAllowOverRangeStrategy(params);
            if(isAllowOver) {
                //同一主原材料下其它原材料未投完时不允许超投
                boolean isOtherOver = true;
                String errorMtrlCode = "";
                BigDecimal errorMaxMnQty = BigDecimal.ZERO;
                // The first other material under the same main code that still has a positive
                // remaining quantity blocks the over-issue.
                for (DataRow mainRow : list) {
                    if (mainRow.getString("mtrl_code").equals(mtrlCode)) {
                        continue;
                    }
                    BigDecimal thisMtrlSubMnQty = getNumberOrDefaultZero(mainRow, "tn_qty").subtract(getNumberOrDefaultZero(mainRow, "out_mtrl_qty"));
                    if (thisMtrlSubMnQty.compareTo(BigDecimal.ZERO) > 0) {
                        isOtherOver = false;
                        errorMaxMnQty = thisMtrlSubMnQty;
                        errorMtrlCode = mainRow.getString("mtrl_code");
                        break;
                    }
                }
                if(!isOtherOver){
                    String errorMsg = "";
                    // The message depends on whether the blocking material, the current one, or
                    // neither is the main material.
                    if(errorMtrlCode.equals(mainCode)) {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0928", errorMtrlCode, errorMaxMnQty);
                    } else if(mtrlCode.equals(mainCode)){
                        errorMsg = messageHelper.getAsFormat("wms.msg.0929", errorMtrlCode, errorMaxMnQty);
                    } else{
                        errorMsg = messageHelper.getAsFormat("wms.msg.0930", errorMtrlCode, errorMaxMnQty);
                    }
                    checkSplitLpn(lpnQty, maxSubMnQty, params,errorMsg);
                }

            }

        }

    }

    /**
     * 检查某种原材料扣料次数
     * @param params
     * @param row
     * @param isPointTag
     */
    private void checkOverLpnNum(DataRow params,DataRow row,Boolean isPointTag) {
        if (params.notExistsOrIsEmpty("phase_code")) {
            return;
        }
        int maxNum = 0;
        if (params.existsAndNotEmpty("pmn_code")) {
            maxNum = wmsStrategyService.getPhasePrmMnProdAllowOverNumberStrategy(params, null, null);
        }
        // Without phase_code or pmn_code, or with a limit of zero or less, the number of
        // over-issues is not limited.
        if(maxNum <= 0 ){
            return;
        }
        BigDecimal maxTnQty =  row.getNumeric("tn_qty");
        String sql = "select lpn_id,(lpn_init_qty - bk_qty) lpn_qty from bs_mn_lpn where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code and main_code=:main_code and (lpn_init_qty - bk_qty)>0 order by mn_inc";
        // In non-point mode every material under the main code is counted, against tn_qty_s.
        if(!isPointTag){
            maxTnQty =  row.getNumeric("tn_qty_s");
            sql = "select lpn_id,(lpn_init_qty - bk_qty) lpn_qty from bs_mn_lpn where mn_code=:mn_code and org_code=:org_code and main_code=:main_code and (lpn_init_qty - bk_qty)>0 order by mn_inc";
        }
        int overNum = 0;
        BigDecimal curOutQty = BigDecimal.ZERO;
        DataTable dataTable = masterDaoHelper.select(sql, params);
        // LPNs are added up in mn_inc order, and each one is counted once the running total passes
        // maxTnQty. For example, with tn_qty 100 and LPNs of 60, 50 and 30, the totals are 60, 110
        // and 140, so overNum is 2.
        for(DataRowImpl tableRow : dataTable.getRows()){
            curOutQty = curOutQty.add(tableRow.getNumeric("lpn_qty"));
            if(curOutQty.compareTo(maxTnQty) > 0){
                overNum = overNum+1;
            }
        }
        // Reaching the limit already fails, so with maxNum 2 the example above throws.
        if(overNum >= maxNum){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0927", params.getString("mtrl_code"),maxNum));
        }
    }
    /**
     * 判断是要报错还是需要拆条码
     * @param lpnQty
     * @param subMnQty
     * @param params
     */
    private void checkSplitLpn(BigDecimal lpnQty,BigDecimal subMnQty ,DataRow params,String errorMsg){
        // need_Lpn_qty is only overwritten when the caller already set it, and this happens before
        // any early return.
        if(params.existsAndNotNull("need_Lpn_qty")){
            params.setNumeric("need_Lpn_qty", subMnQty);
        }
        // split_out_qty is present when the split was already decided, so nothing more is checked.
        if (params.existsAndNotNull("split_out_qty")) {
            return ;
        }
        if (lpnQty.compareTo(subMnQty) <= 0) {
            return;
        }
        // During continuous scanning an oversized LPN is always an error and is never split.
        if(isAllSeqLpn(params)){
            throw new BusinessException(errorMsg);
        }else if(subMnQty.compareTo(BigDecimal.ZERO) > 0 && lpnQty.compareTo(subMnQty) > 0){
            //点选条码时不拆分
            if(params.existsAndNotNull("select_lpn_id")){
                params.setString("split_flag", "n");
            }else{
                params.setString("split_flag", "y");
            }
            //need_Lpn_qty 取较小的可拆分数量
            if(params.existsAndNotNull("need_Lpn_qty")){
                if(params.getNumeric("need_Lpn_qty").compareTo(subMnQty) > 0){
                    params.setNumeric("need_Lpn_qty", subMnQty);
                }
            } else {
                params.setNumeric("need_Lpn_qty", subMnQty);
            }
            //无条码或条码下没有 SN 时不报错
            if(params.notExistsOrIsEmpty("lpn")){
                return;
            }
            if(!bsLpnCommonService.hasSnInBsSnTree(params)){
                return;
            }

            if(params.existsAndNotEmpty("not_allow_split")
                    && "y".equals(params.getString("not_allow_split"))){
                return ;
            }
            if(params.existsAndNotEmpty("check_rma_code")){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1460",
                        checkHelper.getColumnNameAndValue(params,"lpn"),lpnQty,params.getString("check_rma_code") , subMnQty));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0950",
                    params.getString("lpn"),lpnQty,subMnQty));
        }else{
            throw new BusinessException(errorMsg);
        }
    }

    /**
     * 是否条码连续扫描
     *
     * @param params
     * @return
     */
    public boolean isAllSeqLpn(DataRow params){
        if(params.notExistsOrIsEmpty("is_all_seq_lpn")){
            return false;
        }
        return "y".equals(params.getString("is_all_seq_lpn"));
    }

    /**
     * 该原材料级别是否允许超投
     */
    protected boolean isAllowMtrlOver(DataRow params, int mtrlLev) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_omtrl_type"}, 3L);

        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mo_omtrl_type" , "phase_code"});
        // pmn_type is passed on as wave_ref_type.
        checkParams.setInt("wave_ref_type",params.getInt("pmn_type"));
        DataRow row = wmsMoCommonService.getOverAndNotMpMtrllev(checkParams);

        String allowOverMtrlLevStr = row.getString("allow");

        // The test is a plain substring check. For example, with "2,3", levels 2 and 3 pass and
        // level 1 fails.
        return allowOverMtrlLevStr.contains(mtrlLev + "");

    }

    /**
     * 主原材料和原材料 是否不允许超投
     * @param params
     * @return
     */
    private boolean isMainAndMtrlAllowOverNotRangeStrategy(DataRow params){
        String phaseCode = getStringOrDefaultBlank(params,"phase_code");
        String value = wmsStrategyService.getAllMainAndMtrlAllowOverNotRangeStrategy(params, null, null);
        // Whenever pmn_type is present, the result is true only for pmn_type 1 with 2 in the
        // value. Without pmn_type, a blank phase gives false; otherwise the result depends on 1
        // being in the value.
        if(StringUtils.isBlank(phaseCode)){
            if(params.exists("pmn_type")){
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType) && BsUtils.includeElement(value,2);
            }
            return false;
        }

        if(params.exists("pmn_type")){
            int pmnType = params.getInt("pmn_type");
            return (1 == pmnType) && BsUtils.includeElement(value,2);
        }
        return BsUtils.includeElement(value,1);
    }

    /**
     * 主原材料和原材料 允许范围内超投
     * @param params
     * @return
     */
    private boolean isMainAndMtrlAllowOverRangeStrategy(DataRow params){
        String phaseCode = getStringOrDefaultBlank(params,"phase_code");
        String value = wmsStrategyService.getAllMainAndMtrlAllowOverRangeStrategy(params, null, null);
        // Same rule as the not-allowed strategy. When pmn_type is present, only pmn_type 1 with 2
        // in the value gives true. Without pmn_type, a blank phase gives false; otherwise the
        // result depends on 1 being in the value.
        if(StringUtils.isBlank(phaseCode)){
            if(params.exists("pmn_type")){
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType) && BsUtils.includeElement(value,2);
            }
            return false;
        }

        if(params.exists("pmn_type")){
            int pmnType = params.getInt("pmn_type");
            return (1 == pmnType) && BsUtils.includeElement(value,2);
        }
        return BsUtils.includeElement(value,1);

    }

}
