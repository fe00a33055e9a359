/*
 * Provides the material-based variant of MO replenishment by overriding step hooks of
 * BaseWmsAuxSupplyByLpnService and adding a third-party table lookup. A caller first fixes the
 * document through checkStepSelectMoCode, whose after-hook checks the document and fills default
 * source and event values. Scanning a material code adds a document-membership check.
 * checkStepScanAndBlind turns the chosen stocking row and the scanned LPN stock into blind_list
 * and blind_error_msg inside params. checkBeforeSave replays the step checks in order on one
 * params row.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 按物料补货 Service
 *
 */
public class WmsAuxSupplyByMtrlService extends BaseWmsAuxSupplyByLpnService {
    
    /**
     * 第三方 按物料补货：获取物料备货表数据
     * 
     * @param params
     *      org_code
     *      wms_aux_code
     *      store_code：仓库
     * @return DataTable
     */
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "org_code", "wms_aux_code", "store_code"
        }, 3L);
        // The selection step and the table query run on a fresh row built from params, so values
        // they set go to that row and not to the caller's row.
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        this.checkStepSelectMoCode(tableParams);
        return this.getMpMnMtrlDtTable(tableParams);
    }

    /**
     * 校验扫描的LPN库存物料，生成盲扫列表及盲扫失败时的提示信息
     * 
     * @param params
     *      bs_lpn_stock_table：选择的LPN库存
     *      not_control_sku：是否不控制SKU
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        checkHelper.checkData("wms_aux", params, 3073L);

        if (params.existsAndNotEmpty("mo_code")) {
            DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 14337L);
            checkMoIsTfLock(bsMoRow);
        }

        List<DataRow> blindList = new ArrayList<>();
        // The list is stored before it is filled, so the rows added in the loop below are the ones
        // seen through "blind_list".
        params.setObject("blind_list", blindList);
        // 获取用户选择的行
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        // main_code falls back to the row's mtrl_code when the selected row has no non-empty
        // main_code.
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ?
                selMpMtrlTableRow.getString("main_code") : selMpMtrlTableRow.getString("mtrl_code"));
        // Only the first selected LPN stock row is used; lpn_id and mtrl_code are put into params
        // before the checks below, which read them from params.
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        params.setString("mtrl_code", selectRow.getString("mtrl_code"));
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("is_use_sku", bsMtrlRow.getString("is_use_sku"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        this.checkMtrlExistsInWmsAux(params, lpnStockRow);
        List<String> mtrlSkuList = this.checkMtrlSkuExistsInWmsAux(params, lpnStockRow);

        // With not_control_sku "y", the selected row's SKU is added as well, or a blank through
        // getStringOrDefaultBlank; the list is not de-duplicated, so a SKU already returned
        // appears twice.
        if (params.existsAndNotEmpty("not_control_sku") && "y".equals(
                params.getString("not_control_sku"))) {
            mtrlSkuList.add(this.getStringOrDefaultBlank(selMpMtrlTableRow, "sku_code"));
        }

        // If no SKU was found, the LPN stock SKU is used, so blind_list always gets at least one
        // row.
        if (mtrlSkuList.isEmpty()) {
            mtrlSkuList.add(lpnStockRow.getString("sku_code"));
        }

        // Each blind row is a copy of the selected stocking row with mtrl_code and one SKU
        // overwritten; for example two SKUs give two rows differing only in sku_code.
        for (String skuCode : mtrlSkuList) {
            DataRow blindRow = DataRowImpl.create();
            blindRow.addAll(selMpMtrlTableRow);
            blindRow.setString("mtrl_code", params.getString("mtrl_code"));
            blindRow.setString("sku_code", skuCode);
            blindList.add(blindRow);
        }

        String blindErrorMsg = messageHelper.getAsFormat(
                "wms.msg.1259",
                new Object[]{lpnStockRow.getString("mtrl_code")}
        );
        // The default message is replaced only when the material uses SKU and the selected row has
        // a sku_code column; the choice then depends on whether the LPN stock row carries a SKU.
        if ("y".equals(bsMtrlRow.getString("is_use_sku")) && selMpMtrlTableRow.exists("sku_code")) {
            if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                blindErrorMsg = messageHelper.getAsFormat(
                        "wms.msg.0910",
                        new Object[]{
                                messageHelper.getColumn("mtrl_code"),
                                lpnStockRow.getString("mtrl_code")
                        }
                );
            } else {
                blindErrorMsg = messageHelper.getAsFormat(
                        "wms.msg.1338",
                        new Object[]{
                                lpnStockRow.getString("mtrl_code"),
                                lpnStockRow.getString("sku_code")
                        }
                );
            }
        }

        // 盲扫失败时的提示信息
        params.setString("blind_error_msg", blindErrorMsg);
    }

    /**
     * 按物料补货：选择单据后的补充行为
     * 1、校验单据
     * 2、设置操作来源、事件编号的默认值
     * @param params
     */
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        checkHelper.checkData("wms_aux",
                params,
                1048577L);

        // Defaults apply only when the key is missing or null, so values the caller passes are
        // kept.
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 31);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00036");
        }
    }

    /**
     * 按物料补货扩展：获取 MO、MP物料 比较的维度
     */
    @Override
    protected List<Integer> getCompareMgType() {
       // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
       return Arrays.asList(2, 3);
    }

    /**
     * 步骤：扫描物料编号(校验) 补充行为
     * 1、补充校验物料是否存在于单据中
     */
    @Override
    protected void checkStepScanCodeForMtrlCode(DataRow params) {
        super.checkStepScanCodeForMtrlCode(params);

        // Builds a minimal stock row from the scanned code and org so the document-membership
        // check can run without a real LPN stock record.
        DataRow lpnStockRow = DataRowImpl.create();
        lpnStockRow.setString("mtrl_code", params.getString("scan_code"));
        lpnStockRow.setString("org_code", params.getString("org_code"));
        this.checkMtrlExistsInWmsAux(params, lpnStockRow);
        this.checkMnMtrlExistsForMtrlCodeForMo(params, params.getString("scan_code"));
    }

    /**
     * Reruns the interactive step checks in their step order on the same params; the external-LPN
     * step runs only when ext_lpn is given.
     */
    @Override
    public void checkBeforeSave(DataRow params) {
        this.checkStepSelectMoCode(params);
        this.checkStepSelectMtrlTable(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            this.checkStepScanExtLpn(params);
        }
        this.checkStepScanCode(params);
        this.checkStepSelectLpnStockTable(params);
        this.checkStepScanSelectOutQty(params);
    }
}
