/*
 * Handles SMT difference processing per material, reusing the LPN-based base service and
 * overriding its scan, blind and order-check steps. The blind step builds the list of candidate
 * rows for the scanned stock row. Rows from getMtrlDtForBlind are all kept for materials without
 * SKU use; otherwise they are filtered by SKU compatibility, with results cached per SKU pair. If
 * no row is kept, a BusinessException carries a message chosen by the stock row's SKU state;
 * otherwise the list is finalized and the material is checked against the order. Save checks run
 * in a fixed sequence over one shared params row.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WmsMoMpForSmtDiffByMtrlService extends BaseWmsMoMpForSmtDiffByLpnService {
    @Override
    protected List<Integer> getCompareMgType(){
        return Arrays.asList(2, 3);
    }

    @Override
    public void checkBeforeSave(DataRow params) {
        // Same fixed step order as the interactive flow; external LPN scanning runs only when
        // ext_lpn is given.
        checkStepSelectMoCode(params);
        checkStepSelectMtrlTable(params);
        if(params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpn(params);
        }
        checkStepScanCode(params);
        checkStepSelectLpnStockTable(params);
        checkStepScanSelectOutQty(params);
    }

    @Override
    protected void checkStepScanCodeForMtrlCode(DataRow params) {
        super.checkStepScanCodeForMtrlCode(params);

        // Unlike the return-back service, the scanned material is checked against the order group
        // rather than a single order.
        checkMnMtrlExistsForMtrlCodeForMoGrp(params, params.getString("scan_code"));
    }

    @Override
    public void saveByMtrl(DataRow params) {
        super.saveByMtrl(params);
    }

    @Override
    public void checkStepScanAndBlind(DataRow params) {
        if(params.existsAndNotEmpty("mo_code")) {
            checkHelper.checkData("bs_mo", params, 14337L);
        }

        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list", blindList);

        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.getString("main_code"));

        // In LPN mode lpn_id is taken from the first stock row only when scan_lpn_type is 2;
        // otherwise both lpn_id and mtrl_code come from that row, which must exist.
        if(isMgTypeForLpn()){
            if(params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type")) {
                DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
                params.setString("lpn_id", selectRow.getString("lpn_id"));
            }
        }
        else{
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
            params.setString("mtrl_code", selectRow.getString("mtrl_code"));
        }

        DataRow blindParams = checkStepScanAndBlindBase(params);

        // A null result ends the step with blind_list left as an empty list and no error message
        // stored.
        if(blindParams == null){
            return;
        }

        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        // These overwrite the values set above, and the bs_mtrl check below reads the mtrl_code
        // set here, so this order matters.
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        DataTable dataTable = getMtrlDtForBlind(params, blindParams);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);

        if("y".equals(bsMtrlRow.getString("is_use_sku"))){
            int skuControlModel = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);

            // caches per sku pair whether the skus are compatible ("y") or not ("n")
            DataRow existsRow = CaseSensitiveDataRowImpl.create();

            for(DataRowImpl row : (List<DataRowImpl>) (List) dataTable.getRows()){
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));

                // Org and material are the same on every pass, so the SKU pair alone identifies a
                // comparison; for example, three rows with SKU S1 against stock SKU S0 call
                // bsGetDiffSkuValue once and reuse the cached answer twice.
                String key = getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});

                if(existsRow.exists(key)){
                    if("y".equals(existsRow.getString(key))){
                        blindList.add(row);
                    }
                    else if(2 == skuControlModel && row.notExistsOrIsEmpty("sku_code")){
                        blindList.add(row);
                    }
                }
                else{
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);

                    // An empty difference result counts as compatible.
                    if(skuDataTable.isEmpty()){
                        blindList.add(row);
                        existsRow.setString(key, "y");
                    }
                    else{
                        existsRow.setString(key, "n");
                        // Under control model 2, a row with no sku_code is accepted even when the
                        // pair is incompatible.
                        if(2 == skuControlModel && row.notExistsOrIsEmpty("sku_code")){
                            blindList.add(row);
                        }
                    }
                }
            }
        }
        else{
            blindList.addAll(dataTable.getRows());
        }

        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259", lpnStockRow.getString("mtrl_code"));

        // With SKU use the default message is replaced: a stock row without sku_code reports its
        // LPN, material or lot, after scan_lpn_type and scan_lpn are copied onto it; otherwise the
        // message names the material and SKU.
        if("y".equals(bsMtrlRow.getString("is_use_sku"))){
            if(lpnStockRow.notExistsOrIsEmpty("sku_code")){
                if(params.existsAndNotEmpty("scan_lpn_type")) {
                    lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                }

                blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow));
            }
            else{
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.1338", lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"));
            }
        }

        // Raised only when no row passed the filter, using the message chosen above.
        if(blindList.isEmpty()){
            throw new BusinessException(blindErrorMsg);
        }

        params.setString("blind_error_msg", blindErrorMsg);

        // Finalizing and the order check run only on a non-empty list.
        getFinalBlindList(params, blindParams, blindList);

        checkMnMtrlExists(params, lpnStockRow);
    }

    @Override
    protected DataRow checkStepSelectMoCodeForMo(DataRow params){
        // Status filters go on a separate row, so params does not receive these
        // underscore-prefixed keys.
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));

        // Extra flags are ORed onto the base mask: when not_check_mo_pl is absent or "n", 0x1000
        // and 0x10000 are added, and 0x2000 as well if pl_code is given; with any other value the
        // base mask is used alone.
        long checkType = 312929L;
        // 是否检查 排程编号   n是   y否
        if("n".equals(DataRowUtils.getStringOrDef(params, "not_check_mo_pl", "n"))){
            checkType |= 0x1000L | 0x10000L;
            if(params.existsAndNotEmpty("pl_code")){
                checkType |= 0x2000L;
            }
        }

        DataRow bsMoRow = checkHelper.checkData("vi_bs_mo_smt", checkParams, checkType);
        return bsMoRow;
    }
}
