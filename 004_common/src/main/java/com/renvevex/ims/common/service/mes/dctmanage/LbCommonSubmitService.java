/*
 * Passes LB work-order and process submissions straight to the submit service. The scan-end entry
 * point takes a row but does nothing with it.
 */
package com.renvevex.ims.common.service.mes.dctmanage;

import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanSubmitService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class LbCommonSubmitService extends BaseService {
  @Autowired
  public MesLbScanSubmitService mesLbScanSubmitService;

  /**
   * LB工单工序提交
   */
  public void mesLbMoWpSubmit(DataRow dataRow) {
    // No key check runs here before the row is cast to Params and submitted.
    mesLbScanSubmitService.submit((Params) dataRow);
  }

  /**
   * LB扫描工单结束
   */
  public void mesLbScanEnd(DataRow dataRow) {
  }


}
