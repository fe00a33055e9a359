/*
 * Handles returning line-side material for a manufacturing order per material rather than per LPN,
 * by overriding step hooks of the LPN-based return service it extends. Each step reads and writes
 * keys on one shared params row, so later steps depend on values such as mo_code, lpn_id and
 * mtrl_code that earlier steps set. The third-party entry validates the order and returns its
 * material table. checkBeforeSave replays the scan steps in a fixed order before saving.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 退货线边物料 按物料维度 逻辑实现类
 * 后续如果给第三方提供接口的服务，请使用这个类
 *
 */
public class WmsMoMpForReturnBackByMtrlService extends BaseWmsMoMpForReturnBackByLpnService {

    public DataTable getMpMnMtrlDtTableForThird(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code","mo_code"}, 3L);

        // Defaults go on a separate row filled from params, so the caller's row gets no new keys;
        // when show_mtrl_mp_stat is absent or empty it becomes "0,1".
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);

        if(tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")){
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0,1}, ","));
        }

        checkStepSelectMoCode(tableParams);

        return getMpMnMtrlDtTableForReturnBackMoMp(tableParams);
    }

    @Override
    public void checkStepScanAndBlind(DataRow params) {
        if(params.existsAndNotEmpty("mo_code")) {
            checkHelper.checkData("bs_mo", params, 14337L);
        }

        List<DataRow> blindList = new ArrayList<>();
        // The list is put into params before it is filled, so the row added below is visible
        // through params.
        params.setObject("blind_list", blindList);

        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code")  : null);

        // Only the first stock row is used, so bs_lpn_stock_table must hold at least one row.
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        params.setString("mtrl_code", selectRow.getString("mtrl_code"));

        DataRow blindRow = DataRowImpl.create();
        blindRow.setString("mtrl_code", params.getString("mtrl_code"));
        blindList.add(blindRow);

        // The message is stored for later steps, not thrown here.
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259", selectRow.getString("mtrl_code"));

        params.setString("blind_error_msg", blindErrorMsg);
    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        checkHelper.checkData("vi_bs_mo_smt", params, 262145L);
        // Defaults apply only when the caller left the key absent or null.
        if(params.notExistsOrIsNull("opt_src_type"))params.setInt("opt_src_type", 28);
        if(params.notExistsOrIsNull("evt_code"))params.setString("evt_code", "EVT_WMS00033");
    }

    @Override
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(2, 3);
    }

    @Override
    protected void checkStepScanCodeForMtrlCode(DataRow params) {
        super.checkStepScanCodeForMtrlCode(params);

        checkMnMtrlExistsForMtrlCodeForMo(params, params.getString("scan_code"));
    }

    @Override
    public void checkBeforeSave(DataRow params) {
        // Steps run in the same order as the interactive flow; the external LPN step is skipped
        // when ext_lpn is empty.
        checkStepSelectMoCode(params);
        checkStepSelectMtrlTable(params);
        if(params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpn(params);
        }
        checkStepScanCode(params);
        checkStepSelectLpnStockTable(params);
        checkStepScanSelectOutQty(params);
    }
}
