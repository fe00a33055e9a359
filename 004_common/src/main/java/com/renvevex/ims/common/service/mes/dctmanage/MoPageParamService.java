/*
 * Prepares the work-order scan page. After checking org_code and mo_code, it loads the work order
 * and its process list and writes both back into the caller's row, which serves as the output.
 */
package com.renvevex.ims.common.service.mes.dctmanage;

import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MoPageParamService extends BaseService {

  @Autowired
  public MesLbScanCheckService mesLbScanCheckService;

  public void mesUserCodeScanPage(DataRow dataRow) {
    // 1,工单必输参数检查
    checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code"}, 3L);
    // 2,校验和获取工单信息
    DataRow moInfo = mesLbScanCheckService.getMoInfo(dataRow.getString("org_code"), dataRow.getString("mo_code"));
    // Stored before the list lookup, so the row already holds mo_info even if that lookup fails.
    dataRow.setObject("mo_info", moInfo);
    // 3,获得工单工序list
    List<DataRowImpl> moTpwps = mesLbScanCheckService.getWpList(dataRow.getString("org_code"),
        dataRow.getString("mo_code"));
    dataRow.setObject("mo_tpwps", moTpwps);
  }
}
