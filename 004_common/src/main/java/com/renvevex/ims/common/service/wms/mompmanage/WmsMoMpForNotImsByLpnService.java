/*
 * Handles picking by pallet for non-main work orders, as a subclass of the base by-lpn picking
 * service. getMpMnMtrlDtTableForThird validates an order and returns its pickable material table.
 * checkStepScanAndBlind validates the order, resolves main_code and lpn_id, and runs the base scan
 * step. When that step yields a stock row, it records the blind-issued material and a prompt in
 * params. checkStepSelectMoCodeAfter supplies default operation-source and event codes.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/***
 *类说明：非主工单工段拣货-按托盘拣货Service
 **/
public class WmsMoMpForNotImsByLpnService extends BaseWmsMoMpForNotImsByLpnService {

    /***
    *  第三方app 工序拣货 专用
    **/
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        // Works on a separate row, so the show_mtrl_mp_stat default is not written into the
        // caller's params.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            // Joining 0 and 1 with a comma gives "0,1" when the caller chose no statuses.
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(
                    new Integer[]{0, 1}, ","));
        }
        checkStepSelectMoCode(tableParams);
        return getMpMnMtrlDtTableForNotImsMoMp(tableParams);
    }

    /**
     * 扫描物料条码/托盘条码/周转瓶,并查询出物料对应可用托盘数据
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        if (params.existsAndNotEmpty("mo_code")){
            // In group mode the order is checked against bs_mo only when the group has no open
            // order: not cancelled, not over, and mo_stat other than 4.
            if (this.showAllMoDateTableInfo(params)){//判断是否需要显示所有工单权限信息
                String sql = "select mo_code from bs_mo where org_code =:org_code and mo_grp =:mo_grp and is_cancel='n' and is_over='n' and mo_stat <>4";
                DataTable dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isEmpty()){
                    checkHelper.checkData("bs_mo", params, 14337L);
                }
            }else {
                this.checkHelper.checkData("bs_mo", params,
                        14337L);
            }

        }
        // Placed in params before the base call, so callers find an empty list even when the
        // method returns early.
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
        DataRow blindParams=checkStepScanAndBlindBase(params);
        // A null result ends the step with an empty blind_list and no blind_error_msg.
        if (blindParams==null){
			return;
		}
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row",DataRow.class);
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
        // Defaults are applied only when the caller left the value absent or null.
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 27);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00032");
        }
    }

    /**
     * 非主工单是否允许不打印标签
     */
    @Override
    protected boolean isNotImsMoAllowNotLabel(DataRow params) {
        int outLabelControlModel = wmsStrategyService.getPhasePrmOutLabelControlModelStrategy(params, null, null);
        // Only strategy value 1 allows skipping labels.
        return 1 == outLabelControlModel;
    }
}
