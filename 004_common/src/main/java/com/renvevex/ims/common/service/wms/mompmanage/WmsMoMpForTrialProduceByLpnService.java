/*
 * Handles the trial-produce material preparation when the operator scans by package.
 * getMpMnMtrlDtTableForThird copies the request, defaults its status filter, checks the MO and
 * returns the material table. checkStepScanAndBlind works on the shared params row. It records
 * main_code from the selected table row and may take lpn_id from the first stock row. It then asks
 * the base check for blind parameters and, when there are any, writes lpn_id, mtrl_code, a one-row
 * blind_list and blind_error_msg back into params for the front end.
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

public class WmsMoMpForTrialProduceByLpnService extends BaseWmsMoMpForTrialProduceByLpnService {

  public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
    checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);

    DataRow tableParams = DataRowImpl.create();
    tableParams.addAll(params);

    // With no status filter given, the default is the list 0 and 1, which StringUtils.join turns
    // into "0,1". It is set on tableParams, a new row filled from params, not on params itself.
    if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
      tableParams.setString("show_mtrl_mp_stat",
          StringUtils.join(new Integer[] {0, 1}, ","));
    }

    //检测参数的正确性
    checkStepSelectMoCode(tableParams);
    // The MO check runs on tableParams, so the query sees the defaulted filter and anything the
    // check adds.
    return getMpMnMtrlDtTableForTrialProduceMoMp(tableParams);
  }

  @Override
  public void checkStepScanAndBlind(DataRow params) {
    if (params.existsAndNotEmpty("mo_code")) {
      long checkType = 14337L;
      // mo_code is checked against bs_mo only when present. The flag is the local value plus
      // BsCheckType.BsMo.NOTNEED_INCLUDE_POS, added as BigInteger.
      checkHelper.checkData("bs_mo", params, BigInteger.valueOf(checkType).add(BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
    }

    //开始构造可以返回给前端显示的盲盘数据
    List<DataRow> blindList = new ArrayList<>();
    // The list is attached before the early return below, so a caller still finds blind_list, left
    // empty, when no blind prompt is needed.
    params.setObject("blind_list", blindList);

    //1:获取表格中选中的第1行数据
    DataRow selMpMtrlTableRow = getSelectTableRow(params);

    //2:将选中行的main_code保存到params中
    params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code") ? selMpMtrlTableRow.getString("main_code") : null);


    //3:扫码类型为2时,从库存表格第1行获取lpn_id
    if (params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type")) {
      // With scan type 2, lpn_id comes from the first row of bs_lpn_stock_table rather than from
      // the scan.
      DataTable libsDt = params.getObject("bs_lpn_stock_table", DataTable.class);
      DataRow libsDr = libsDt.get(0);
      params.setString("lpn_id", libsDr.getString("lpn_id"));
    }

    //4:调用基类的方法检测扫码的包,返回盲盘参数
    DataRow blindParams = checkStepScanAndBlindBase(params);
    // A null result means no blind prompt. params then keeps main_code and any lpn_id from step 3.
    if (blindParams == null) {
      //无需盲盘提示时直接返回
      return;
    }

    // lpn_id from the stock row replaces any value written in step 3.
    DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
    //保存包ID和物料编号到params中
    params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
    params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

    //5:构造盲盘行及盲盘提示信息
    DataRow blindRow = DataRowImpl.create();
    blindRow.setString("mtrl_code", params.getString("mtrl_code"));
    blindList.add(blindRow);
    String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1221", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"));
    params.setString("blind_error_msg", blindErrorMsg);
  }

  @Override
  protected void checkStepSelectMoCodeAfter(DataRow params) {
    // The selected MO is checked against vi_bs_mo_smt. After that, opt_src_type 123 and evt_code
    // are filled only when absent or null, so values from the caller are kept.
    checkHelper.checkData("vi_bs_mo_smt", params, 131073L);

    //设置默认的操作来源类型
    if (params.notExistsOrIsNull("opt_src_type")) {
      params.setInt("opt_src_type", 123);
    }

    if (params.notExistsOrIsNull("evt_code")) {
      params.setString("evt_code", "EVT_WMS00063");
    }

  }
}
