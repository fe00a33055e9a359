/*
 * Handles receiving against a wms_aux document by material, using the same base step hooks as LPN
 * receiving. The scan step takes the first row of bs_lpn_stock_table, loads that stock row by
 * lpn_id and mtrl_code, checks the material belongs to the document and records a one-entry
 * blind_list and message. Scanning a material code also checks document membership and the MO
 * match. checkBeforeSave re-runs the step checks in a fixed order.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 按物料收货
 */
public class WmsAuxRcvByMtrlService extends BaseWmsAuxRcvByLpnService {

    /**
     * 校验参数，获得材料表
     */
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        // Besides org_code and wms_aux_code, store_code is required; the checks then run on a copy
        // of params.
        checkHelper.checkParams(params, new String[]{"org_code", "wms_aux_code", "store_code"}, 3L);

        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        this.checkStepSelectMoCode(tableParams);

        return getMpMnMtrlDtTable(tableParams);
    }

    @Override
    public void checkStepScanAndBlind(DataRow params) {
        checkHelper.checkData("wms_aux", params,
                2561L);
        if (params.existsAndNotEmpty("mo_code")) {
            checkHelper.checkData("bs_mo", params,
                    6145L);
            DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
            checkMoIsTfLock(bsMoRow);
        }

        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list", blindList);
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code") : selMpMtrlTableRow.getString("mtrl_code"));

        // The first selected stock row always supplies lpn_id and mtrl_code here, so
        // bs_lpn_stock_table must not be empty.
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        params.setString("mtrl_code", selectRow.getString("mtrl_code"));

        // The stock row is read by the lpn_id and mtrl_code just written to params and then
        // checked against the document's materials.
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params,
                1L);

        // 校验是否存在于wms_aux_mtrl中
        this.checkMtrlExistsInWmsAux(params, lpnStockRow);

        // 存储一个物料的值
        DataRow blindRow = DataRowImpl.create();
        blindRow.setString("mtrl_code", params.getString("mtrl_code"));
        blindList.add(blindRow);

        // The message carries only the material code, unlike the LPN variant.
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259", selectRow.getString("mtrl_code"));
        params.setString("blind_error_msg", blindErrorMsg);

    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        // As in the LPN variant, defaults only fill missing or null opt_src_type and evt_code.
        checkHelper.checkData("wms_aux", params,
                1048577L);
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 30);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00035");
        }
    }

    @Override
    protected List<Integer> getCompareMgType() {
        // Supplies 2 and 3 as the mg_type values for the base class's comparison.
        return Arrays.asList(2, 3);
    }

    @Override
    protected void checkStepScanCodeForMtrlCode(DataRow params) {
        super.checkStepScanCodeForMtrlCode(params);

        // A row holding only mtrl_code and org_code, taken from scan_code, is passed in place of a
        // stock row.
        DataRow lpnStockRow = DataRowImpl.create();
        lpnStockRow.setString("mtrl_code", params.getString("scan_code"));
        lpnStockRow.setString("org_code", params.getString("org_code"));
        // 校验是否存在于wms_aux_mtrl中
        this.checkMtrlExistsInWmsAux(params, lpnStockRow);

        //校验物料的mo是否匹配
        this.checkMnMtrlExistsForMtrlCodeForMo(params, params.getString("scan_code"));
    }

    @Override
    public void checkBeforeSave(DataRow params) {
        // Order: MO selection, material table, external LPN only when ext_lpn is given, scan code,
        // stock table, then out quantity.
        checkStepSelectMoCode(params);
        checkStepSelectMtrlTable(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpn(params);
        }
        checkStepScanCode(params);
        checkStepSelectLpnStockTable(params);
        checkStepScanSelectOutQty(params);
    }
}
