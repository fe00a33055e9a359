/*
 * Handles picking by pallet for return-back work orders. It follows the by-lpn pattern but has its
 * own order check and its own defaults. getMpMnMtrlDtTableForThird validates the order and returns
 * the return-back material table. checkStepScanAndBlind runs the base scan step and, on success,
 * records the blind-issued material and a prompt. checkStepSelectMoCodeAfter defaults opt_src_type
 * to 28 and evt_code to EVT_WMS00033.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/***
 *类说明：回库拣货工单领料按托盘拣货Service
 **/
public class WmsMoMpForReturnBackByLpnService extends BaseWmsMoMpForReturnBackByLpnService {

    /***
    *  第三方app 工序拣货 专用
    **/
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            // The status filter defaults to "0,1", and only the copied row receives it.
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(
                    new Integer[]{0, 1}, ","));
        }
        checkStepSelectMoCode(tableParams);
        return getMpMnMtrlDtTableForReturnBackMoMp(tableParams);
    }

    /**
     * 扫描物料条码/托盘条码/周转瓶,并查询出物料对应可用托盘数据
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        if (params.existsAndNotEmpty("mo_code")) {
            long checkType = 14337L;
            // There is no order-group branch here. The check type is the sum of 14337 and
            // BsCheckType.BsMo.NOTNEED_INCLUDE_POS, formed with BigInteger addition.
            checkHelper.checkData("bs_mo", params, BigInteger.valueOf(checkType).add(BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
        }
        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list", blindList);
        //主物料条码
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code") : null);
        //按托盘扫描时，取所选库存行的托盘ID
        if (params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type")) {
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
        }
        DataRow blindParams = checkStepScanAndBlindBase(params);
        // When the base step returns null, blind_list stays empty and no prompt is set.
        if (blindParams == null) {
            return;
        }
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        //盲发的主物料条码
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        //盲发数据合并返回值
        DataRow blindRow = DataRowImpl.create();
        blindRow.setString("mtrl_code", params.getString("mtrl_code"));
        blindList.add(blindRow);
        //盲发成功时提示
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1221", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code")});
        params.setString("blind_error_msg", blindErrorMsg);
    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        checkHelper.checkData("vi_bs_mo_smt", params, 131073L);
        // Applied only when absent or null, so caller-supplied codes are kept.
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 28);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00033");
        }
    }
}
