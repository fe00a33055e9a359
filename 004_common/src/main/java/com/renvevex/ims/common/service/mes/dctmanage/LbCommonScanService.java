/*
 * Guards the LB identification-code pages by checking that each request carries its required keys.
 * The methods differ only in which keys they demand, such as cur_lbs for scanning or new_lbs for
 * transfer printing. Only mesLbMoWpCheck goes past the key check, passing the row to the scan
 * check service for the work-order and process check.
 */
package com.renvevex.ims.common.service.mes.dctmanage;

import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * LB扫描服务类
 *
 */
public class LbCommonScanService extends BaseService {
  @Autowired
  public MesLbScanCheckService mesLbScanCheckService;

  /**
   * LB标识码扫描页面参数，工单必输参数检查
   */
  public void mesLbCodeScanPage(DataRow dataRow) {
    checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "wp_code", "cur_lbs"}, 3L);
  }

  /**
   * LB标识码登记页面参数获取，工序必输参数检查
   */
  public void mesLbCodeRegister(DataRow dataRow) {
    checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "wp_code", "cur_lbs"}, 3L);
  }

  /**
   * LB标识码申请，单个页面工单工序判断
   */
  public void mesLbMoWpCheck(DataRow dataRow) {
    checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "wp_code", "cur_lbs"}, 3L);
    // The cast needs the runtime object to also be a Params; a DataRow that is not one throws
    // ClassCastException here.
    mesLbScanCheckService.check((Params) dataRow);
  }

  /**
   * LB标识码打印，工单LB号数量及状态检查
   */
  public void mesPrintLbs(DataRow dataRow) {
    checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "cur_lbs"}, 3L);
  }

  /**
   * LB标识码转合流打印，新LB号状态检查
   */
  public void mesPrintTransLbs(DataRow dataRow) {
    // Requires new_lbs instead of cur_lbs and does not require wp_code, the same as mesPrintAcclbs
    // below.
    checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "new_lbs"}, 3L);
  }

  /**
   * LB标识码转合流打印，新LB号状态检查
   */
  public void mesPrintAcclbs(DataRow dataRow) {
    checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_code", "new_lbs"}, 3L);
  }
}
