/*
 * Entry points for tableware borrowing from the MES screens, covering part-LPN and whole-LPN
 * borrowing. Each method first checks that its required keys are present, then hands the same
 * inParams to the part or whole borrow service. The check methods run several validations in a
 * fixed order, while the save methods delegate in a single call. The part-borrow check reuses the
 * whole-borrow service for the LPN and serial-number checks, and the part service for the quantity
 * and the new LPN.
 */
package com.renvevex.ims.common.service.mes.borrowmanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MesBorrowCommonService extends BaseService {
  @Autowired
  private MesPartLpnBorrowService mesPartLpnBorrowService;
  @Autowired
  private MesWholeLpnBorrowService mesWholeLpnBorrowService;

  /**
   * 部分餐具借料，扫描LPN校验
   *
   * @param inParams 参数
   */
  public void mesPartLpnBorrowCheck(DataRow inParams) {
    // 1，参数合法性校验
    checkHelper.checkParams(inParams,
        new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "wu_code_t", "scan_lpn", "scan_new_lpn", "qty"},
        5L);
    // 2，校验LPN满足条件
    mesWholeLpnBorrowService.checkLpn(inParams);
    // 3，校验报工数量
    mesPartLpnBorrowService.checkInputQty(inParams);
    // 4，保存LPN校验，MES扫描SN校验保存标准
    if (inParams.existsAndNotEmpty("sn_qrcode_list")) {
      // The cast is unchecked: a list element that is not a String throws ClassCastException when
      // the loop reaches it.
      List<String> snList = (List<String>) inParams.getObject("sn_qrcode_list", List.class);
      for (String sn : snList) {
        // A fresh row per serial number keeps each check's parameters separate. lpn and mn_inc are
        // copied from inParams even though only scan_lpn is among the required keys. Mode 1,
        // passed below, marks the part-borrow scan, as against mode 2 in the whole-borrow check.
        DataRow snParams = DataRowImpl.create();
        snParams.setString("org_code", inParams.getString("org_code"));
        snParams.setString("lpn", inParams.getString("lpn"));
        snParams.setString("qty", inParams.getString("qty"));
        snParams.setLong("mn_inc", inParams.getLong("mn_inc"));
        snParams.setString("sn_qrcode", sn);
        mesWholeLpnBorrowService.checkScanSn(snParams, 1);
      }
    }
    // 5，检查新LPN
    mesPartLpnBorrowService.checkNewLpn(inParams);
  }

  /**
   * 部分餐具借料，扫描保存
   *
   * @param inParams 参数
   */
  public void mesPartLpnBorrowSave(DataRow inParams) {
    // 1，参数合法性校验
    checkHelper.checkParams(inParams,
        new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "pl_code_t", "wu_code_t", "lpn", "new_lpn", "qty", "lpn_mtrl_code", "main_code"},
        5L);
    // 2，开始保存
    mesPartLpnBorrowService.save(inParams);
  }

  /**
   * 整包餐具借料，扫描LPN校验
   *
   * @param inParams 参数
   */
  public void mesWholeLpnBorrowCheck(DataRow inParams) {
    // 1，参数合法性校验
    checkHelper.checkParams(inParams,
        new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "wu_code_t", "scan_lpn", "qty"},
        5L);
    // 2，校验LPN满足条件
    mesWholeLpnBorrowService.checkLpn(inParams);
    // 3，校验报工数量
    mesWholeLpnBorrowService.checkInputQty(inParams);
    // 4，保存LPN校验，MES扫描SN校验保存标准
    if (inParams.existsAndNotEmpty("sn_qrcode_list")) {
      List<String> snList = (List<String>) inParams.getObject("sn_qrcode_list", List.class);
      for (String sn : snList) {
        DataRow snParams = DataRowImpl.create();
        snParams.setString("org_code", inParams.getString("org_code"));
        snParams.setString("lpn", inParams.getString("lpn"));
        snParams.setString("qty", inParams.getString("qty"));
        snParams.setLong("mn_inc", inParams.getLong("mn_inc"));
        snParams.setString("sn_qrcode", sn);
        // Mode 2 is passed here; the rest of the loop matches the part-borrow check, one fresh
        // parameter row per serial number.
        mesWholeLpnBorrowService.checkScanSn(snParams, 2);
      }
    }
  }

  /**
   * 整包餐具借料，扫描保存
   *
   * @param inParams 参数
   */
  public void mesWholeLpnBorrowSave(DataRow inParams) {
    // 1，参数合法性校验
    checkHelper.checkParams(inParams,
        new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "wu_code_t", "lpn_id", "lpn", "qty", "mn_inc", "lpn_mtrl_code", "main_code"},
        5L);
    // 2，开始保存
    mesWholeLpnBorrowService.save(inParams);
  }

  /**
   * 餐具借料，计算量可款校验
   *
   * @param inParams 保存参数
   */
  public void mesCheckJLQty(DataRow inParams) {
    // 1，参数合法性校验
    checkHelper.checkParams(inParams,
        new String[]{"aorg_code", "amo_code", "amtrl_code", "aqd_qty"},
        5L);
    // The keys here carry an a prefix, unlike the other methods, and the quantity check is
    // delegated to the whole-borrow service.
    mesWholeLpnBorrowService.mesCheckJLQty(inParams);
  }
}
