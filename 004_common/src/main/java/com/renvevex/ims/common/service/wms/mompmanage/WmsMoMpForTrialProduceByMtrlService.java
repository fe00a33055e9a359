/*
 * Handles the trial-produce material preparation when the operator scans by material. Unlike the
 * package variant, checkStepScanAndBlind calls no base scan check and always builds one blind row,
 * taking the package and material from the first stock row. checkBeforeSave runs the checks in
 * order on the same params row: MO, material table row, optional external package, scan code,
 * package stock table, then out quantity.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WmsMoMpForTrialProduceByMtrlService extends BaseWmsMoMpForTrialProduceByLpnService {
  public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
    // Same table query as the package variant: org_code and mo_code are required, and the filter
    // defaults to "0,1" on a copy of params.
    checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);

    DataRow tableParams = DataRowImpl.create();
    tableParams.addAll(params);

    if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
      tableParams.setString("show_mtrl_mp_stat",
          StringUtils.join(new Integer[] {0, 1}, ","));
    }

    //检测参数的正确性
    checkStepSelectMoCode(tableParams);
    return getMpMnMtrlDtTableForTrialProduceMoMp(tableParams);
  }

  @Override
  public void checkStepScanAndBlind(DataRow params) {
    if (params.existsAndNotEmpty("mo_code")) {
      long checkType = 14337L;
      // Here the bs_mo check uses the plain flag, without NOTNEED_INCLUDE_POS.
      checkHelper.checkData("bs_mo", params, checkType);
    }

    //开始构造可以返回给前端显示的盲盘数据
    List<DataRow> blindList = new ArrayList<>();
    params.setObject("blind_list", blindList);

    //1:获取表格中选中的第1行数据
    DataRow selMpMtrlTableRow = getSelectTableRow(params);

    //2:将选中行的main_code保存到params中
    params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code") : null);

    //3:从库存表格中获取第1行包数据
    DataTable libsDt = params.getObject("bs_lpn_stock_table", DataTable.class);
    // The first stock row supplies both lpn_id and mtrl_code; nothing checks the scanned package
    // first.
    DataRow libsDr = libsDt.get(0);


    //保存包ID和物料编号
    params.setString("lpn_id", libsDr.getString("lpn_id"));
    params.setString("mtrl_code", libsDr.getString("mtrl_code"));

    DataRow blindRow = DataRowImpl.create();
    blindRow.setString("mtrl_code", params.getString("mtrl_code"));
    blindList.add(blindRow);
    // The prompt is formatted with the material code only, with no package number.
    String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259", libsDr.getString("mtrl_code"));
    params.setString("blind_error_msg", blindErrorMsg);
  }

  @Override
  protected void checkStepSelectMoCodeAfter(DataRow params) {
    // Same defaults as the package variant, but the view check uses a different flag.
    checkHelper.checkData("vi_bs_mo_smt", params, 262145L);

    //设置默认的操作来源类型
    if (params.notExistsOrIsNull("opt_src_type")) {
      params.setInt("opt_src_type", 123);
    }

    if (params.notExistsOrIsNull("evt_code")) {
      params.setString("evt_code", "EVT_WMS00063");
    }
  }

  @Override
  protected List<Integer> getCompareMgType() {
    // Management types 2 and 3 are the ones compared for this material variant.
    return Arrays.asList(2, 3);
  }

  @Override
  protected void checkStepScanCodeForMtrlCode(DataRow params) {
    // The base scan check runs first. Then the scanned code must also be one of the materials of
    // this MO.
    super.checkStepScanCodeForMtrlCode(params);
    //检测工单维度是否存在当前扫码物料
    checkMnMtrlExistsForMtrlCodeForMo(params, params.getString("scan_code"));
  }

  @Override
  public void checkBeforeSave(DataRow params) {
    //检测选择的工单
    checkStepSelectMoCode(params);

    //检测选中的物料表格行
    checkStepSelectMtrlTable(params);

    //存在ext_lpn时检测扫描的外部包
    if (params.existsAndNotEmpty("ext_lpn")) {
      // The external package is checked only when ext_lpn is supplied; all the other steps always
      // run.
      checkStepScanExtLpn(params);
    }

    //检测扫码
    checkStepScanCode(params);

    //检测选中的包库存表格
    checkStepSelectLpnStockTable(params);

    //检测选择的出库数量
    checkStepScanSelectOutQty(params);
  }

}
