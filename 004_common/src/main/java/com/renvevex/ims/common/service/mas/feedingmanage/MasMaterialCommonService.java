/*
 * Loads material onto a work process in two modes: by scanned label (lpn_qrcode) or by material
 * code (mtrl_code). Each mode has a check method and a save method. Each method first passes its
 * required keys to checkHelper.checkParams. It then hands every step, in a fixed order, to the
 * matching injected service.
 */
package com.renvevex.ims.common.service.mas.feedingmanage;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class MasMaterialCommonService extends BaseService {
  
  @Autowired
  protected MasUpperFeedByLpnService masUpperFeedByLpnService;
  @Autowired
  protected MasUpperFeedByMtrlService masUpperFeedByMtrlService;
  
  /**
   * @param inParams
   * -|wp_code|工序编号|string|||y
   * -|dev_code|设备编号|string|||n
   * -|wu_code|工位编号|string|||n
   * -|lpn_qrcode|条码|string|||y
   * -|inventory_qty|备料数量 |Numeric|||y
   */
  public void masUpperFeedByLpnCheck(DataRow inParams) {
    // Besides the javadoc keys, org_code, mo_code and phase_code are also passed as required.
    // dev_code and wu_code are not in the list, so they are optional here.
    checkHelper.checkParams(inParams, new String[]{"org_code","mo_code","phase_code", "wp_code", "lpn_qrcode", "inventory_qty"}, 5L);
    masUpperFeedByLpnService.checkWpCode(inParams);
    // The device and station checks run only when the code is present, non-empty and not the
    // placeholder "-". For example, dev_code "-" skips checkDevCode, while "D01" runs it.
    if (inParams.existsAndNotEmpty("dev_code") && !"-".equals(inParams.getString("dev_code"))) {
      masUpperFeedByLpnService.checkDevCode(inParams);
    }
    if (inParams.existsAndNotEmpty("wu_code") && !"-".equals(inParams.getString("wu_code"))) {
      masUpperFeedByLpnService.checkWuCode(inParams);
    }
    masUpperFeedByLpnService.checkLpn(inParams);
    masUpperFeedByLpnService.beforeCheckQty(inParams);
  }
  
  /**
   * @param inParams
   * -|wp_code|工序编号|string|||y
   * -|dev_code|设备编号|string|||n
   * -|wu_code|工位编号|string|||y
   * -|lpn_qrcode|条码|string|||y
   * -|inventory_qty|备料数量 |Numeric|||y
   */
  public void masUpperFeedByLpnSave(DataRow inParams) {
    // Unlike the check step, wu_code is in the required list when saving.
    // saveTranMtrlQdAndWholeLpnBorrow runs before save.
    checkHelper.checkParams(inParams, new String[]{"org_code", "mo_code", "phase_code", "wp_code", "wu_code", "lpn_qrcode", "inventory_qty"}, 5L);
    masUpperFeedByLpnService.saveTranMtrlQdAndWholeLpnBorrow(inParams);
    masUpperFeedByLpnService.save(inParams);
  }
  
  /**
   * @param inParams 
   * -|wp_code|工序编号|string|||y
   * -|mtrl_code|材料编号|string|||y
   * -|inventory_qty|备料数量 |Numeric|||y 
   */
  public void masUpperFeedByMtrlCheck(DataRow inParams){
    checkHelper.checkParams(inParams, new String[]{"org_code", "mo_code","phase_code", "wp_code", "mtrl_code", "inventory_qty"}, 5L);
    masUpperFeedByMtrlService.checkBeforeSave(inParams);
  }
  
  /**
   * @param inParams
   * -|wp_code|工序编号|string|||y
   * -|wu_code|工位编号|string|||n
   * -|mtrl_code|材料编号|string|||y
   * -|main_code|主档编号 |string|||y
   * -|inventory_qty|备料数量 |Numeric|||y
   * -|ld_qty|可供数量|Numeric|||y
   * -|is_qty|计量备料数量|string|||n
   * -|bs_mo_row|工单行数据|DataRow|||y
   * -|wait_feed_list|待上料列表|DataTable|||y
   */
  public void masUpperFeedByMtrlSave(DataRow inParams){
    checkHelper.checkParams(inParams, new String[]{"org_code", "mo_code", "phase_code",
        "wp_code", "mtrl_code", "main_code", "inventory_qty", "ld_qty", "wait_feed_list", "bs_mo_row"}, 5L);
    masUpperFeedByMtrlService.beforeCheckQty(inParams);
    // The branch depends only on whether the key is_qty exists, not on its value. Without it,
    // checkLdQty runs and then save. With it, saveTranMtrlQdAndWholeLpnBorrow runs first, then
    // checkLdQty, then save.
    if(inParams.notExists("is_qty")){//非计量上料
      masUpperFeedByMtrlService.checkLdQty(inParams);
      masUpperFeedByMtrlService.save(inParams);
    }else {//计量上料
      masUpperFeedByMtrlService.saveTranMtrlQdAndWholeLpnBorrow(inParams);
      masUpperFeedByMtrlService.checkLdQty(inParams);
      masUpperFeedByMtrlService.save(inParams);
    }
    
  }
}
