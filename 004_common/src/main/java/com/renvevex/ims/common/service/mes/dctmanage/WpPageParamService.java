/*
 * Checks the process scan page: the org, work-order and process codes must be present before the
 * row is cast to Params and the work-order and process pair is checked.
 */
package com.renvevex.ims.common.service.mes.dctmanage;

import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class WpPageParamService extends BaseService {

  @Autowired
  public MesLbScanCheckService mesLbScanCheckService;

  public void mesWpCodeScanPage(DataRow dataRow) {
    // 1,工序必输参数检查
    checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
    // 2,工单工序号校验
    mesLbScanCheckService.checkMoWp((Params) dataRow);
  }
}
