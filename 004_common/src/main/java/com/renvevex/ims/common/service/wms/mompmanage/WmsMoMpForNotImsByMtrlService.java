/*
 * Handles picking by material for non-main work orders, built on the same base class as the
 * by-pallet service. Unlike that service, checkStepScanAndBlind never calls the base scan step. It
 * always takes lpn_id and mtrl_code from the first selected stock row.
 * checkStepScanCodeForMtrlCode adds a check that the scanned material belongs to the order group.
 * checkBeforeSave replays the picking steps in order before a save.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/***
 *类说明：非主工单工段拣货-按物料拣货 Service
 **/
public class WmsMoMpForNotImsByMtrlService extends BaseWmsMoMpForNotImsByLpnService {

    /***
     *  第三方app 工序拣货 专用
     **/
    public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        // store_code is required here as well, unlike the by-lpn variant.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "store_code"}, 3L);
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")){
            tableParams.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1},","));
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
            // Same group rule as the by-lpn service: bs_mo is checked only when the group has no
            // open order.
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
        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list", blindList);
        //主物料条码
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code") : null);
        //取所选库存行的托盘与物料
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        params.setString("mtrl_code", selectRow.getString("mtrl_code"));
        //返回值
        DataRow blindRow = DataRowImpl.create();
        blindRow.setString("mtrl_code", params.getString("mtrl_code"));
        blindList.add(blindRow);
        //盲发成功时提示
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259", new Object[]{selectRow.getString("mtrl_code")});
        params.setString("blind_error_msg", blindErrorMsg);
    }

    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        checkHelper.checkData("vi_bs_mo_smt", params, 262145L);
        // Same defaults as the by-lpn service, applied only when absent or null.
        if (params.notExistsOrIsNull("opt_src_type")) {
            params.setInt("opt_src_type", 27);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00032");
        }
    }

    /**
     * 获取物料成分对比类型
     */
    @Override
    protected List<Integer> getCompareMgType() {
        // Returns component comparison types 2 and 3.
        return Arrays.asList(new Integer[]{2, 3});
    }

    /**
     * 校验扫描码是否可用/是否在弹框中选择条码
     */
    @Override
    protected void checkStepScanCodeForMtrlCode(DataRow params) {
        super.checkStepScanCodeForMtrlCode(params);
        // Runs after the parent check, so the membership test sees params as the parent left them.
        checkMnMtrlExistsForMtrlCodeForMoGrp(params, params.getString("scan_code"));
    }

    /**
     * 保存前新添-检查
     */
    @Override
    public void checkBeforeSave(DataRow params) {
        // Order of the steps: order first, then material table, then the optional external pallet,
        // then scan code, stock selection and finally the out quantity. Each later step reads
        // values that the earlier steps put into params.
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
