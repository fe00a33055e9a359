/*
 * Binds a scanned container (LPN) to a free light location on a light shelf device, lights that
 * location, and later switches light locations off again. Every step passes one mutable DataRow:
 * the check methods resolve the device, pick a free location with getStoreLocCode, choose a light
 * colour with getStoreLocColour and write keys such as storeloc_code, swh_dev_code and
 * swh_colour_code into it. checkLpn then adds lpn_id, which saveByLpn forwards to the
 * location-bind service, and addBsSwhColourUse reads the colour keys to light the shelf and record
 * the port use. Closing works the same way: the close-check methods find the colour in use, and
 * the matching save method deletes the bs_swh_colour_use rows and calls the device API to turn the
 * light off.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * WMS 亮灯分配容器
 */
public class WmsLightStorelocBindByLpnService extends BaseService {

 /**
  * Turns a stored swh_dmd_type or swh_colour_cls number into its display name for error messages.
  */
 @Autowired
 private ColumnMapHelper columnMapHelper;
 /**
  * Remote device API used to switch single locations, or all locations of a device, on and off.
  */
 @Autowired
 private WmsSwhDevApiService wmsSwhDevApiService;
 @Autowired
 private BsOrgPrmService bsOrgPrmService;
 /**
  * Location-bind service that both validates and saves the LPN-to-location binding; saveByLpn and
  * checkLpn build their parameter rows with the a-prefixed keys it reads.
  */
 @Autowired
 private WmsStorelocBindService wmsStorelocBindService;

 @Autowired
 private BsIdQrcodeService bsIdQrcodeService;
 @Autowired
 private BsLpnCommonService bsLpnCommonService;
 @Autowired
 private BsService bsService;


 @Autowired
 private BsLpnStockService bsLpnStockService;
 /**
  * 客户确认标识
  */
 private static final String CONFIRM_REMOVE_WAVE = "confirm_remove_wave";
 /**
  * Key of the client confirmation for an LPN that carries an external LPN; the value "y" under
  * this key lets checkLpn pass that prompt.
  */
 private static final String CONFIRM_REMOVE_EXT_LPN = "confirm_remove_ext_lpn";
 protected final Logger logger = LoggerFactory.getLogger(getClass());

 /**
  * Checks that the org_code in params refers to an existing organisation record; any failure
  * surfaces as an exception from checkHelper.
  */
 public void checkStepOrgCode(DataRow params) {
  checkHelper.checkData("ims_org", params, 3L);
 }

 /**
  * Runs before saveByLpn. It validates the organisation, falls back to the light location, and
  * then runs checkLpn, which fills lpn_id and the material fields that the save step relies on.
  */
 public void checkBeforeSave(DataRow params) {
  // storeloc_code为空但light_storeloc_code不为空时，将light_storeloc_code作为storeloc_code使用
  checkStepOrgCode(params);
  if (params.notExistsOrIsEmpty("storeloc_code") && params.existsAndNotEmpty("light_storeloc_code")) {
   params.setString("storeloc_code", params.getString("light_storeloc_code"));
  }
  // 校验LPN
  checkLpn(params);
 }

 /**
  * Builds a fresh parameter row for the bind service instead of passing params directly, so only
  * lpn_id, storeloc_code and the two confirmation flags reach it. lpn_id must already have been
  * written by checkLpn.
  */
 @MasterTransactional
 public void saveByLpn(DataRow params) {
  DataRow bindStoreParams = DataRowImpl.create();
  bindStoreParams.setObject("opt_src_type", 3);
  bindStoreParams.setString("alpn_id", params.getString("lpn_id"));
  bindStoreParams.setString("astoreloc_code", params.getString("storeloc_code"));
  bindStoreParams.setString("scan_lpn_is_pack", "n");
  // Forwards the confirmation flags only when present, so the bind service raises the same
  // confirmation prompts that checkLpn already answered.
  if (params.existsAndNotEmpty(CONFIRM_REMOVE_EXT_LPN)) {
   bindStoreParams.setString(CONFIRM_REMOVE_EXT_LPN, params.getString(CONFIRM_REMOVE_EXT_LPN));
  }
  if (params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE)) {
   bindStoreParams.setString(CONFIRM_REMOVE_WAVE, params.getString(CONFIRM_REMOVE_WAVE));
  }
  // 先校验再保存
  wmsStorelocBindService.checkStorelocBindForThird(bindStoreParams);
  // The check is repeated right before saving, inside this transaction, because the data may have
  // changed since checkLpn ran.
  wmsStorelocBindService.saveStorelocBindForThird(bindStoreParams);
 }

 /**
  * 校验容器
  * 1、判断录入的lpn是否存在    2、判断lpn是否可用
  * 3、判断是否能使用逐箱
  */
 public void checkLpn(DataRow params) {
  // 根据扫描的码，还原为LPN信息
  checkHelper.checkParams(params, "lpn_qrcode", 3L);
  // Requires lpn_qrcode. It is translated into the real LPN code before any stock lookup, because
  // scanned codes are not LPN codes themselves.
  String lpnQrcode = params.getString("lpn_qrcode");
  String orgCode = params.getString("org_code");
  DataRow strategyDataRow = DataRowImpl.create();
  strategyDataRow.setString("org_code", orgCode);
  strategyDataRow.setString("lpn_qrcode", lpnQrcode);
  // The resolved LPN is written back into params because checkSeqLpn and the stock check below
  // both read params.getString("lpn").
  String lpn = this.bsIdQrcodeService.getLpn(strategyDataRow);
  params.setString("lpn", lpn);
  // 校验LPN是否可用
  this.bsLpnCommonService.checkSeqLpn(params);
  // 校验LPN是否存在
  DataRow lpnStockCheckDataRow = DataRowImpl.create();
  lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
  lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
  lpnStockCheckDataRow.setString("store_code", params.getString("store_code"));
  // LPN库存校验类型
  long checkType = 105553116267521L;
  // 判断该库位上是否已存在LPN库存
  String sql = "select 1 from bs_lpn_stock where org_code = :org_code and store_code=:store_code" +
      " and storeloc_code = :storeloc_code and lpn_lock_type <> 3";
  // Parameters for the occupancy query come from params, so storeloc_code must already hold the
  // light location chosen by checkStepStoreloc or checkLightStorelocCode. If any stock row at that
  // location passes the lock-type filter, the location counts as occupied and binding is refused.
  DataRow exitParams = DataRowImpl.create();
  BsUtils.setColumnCodeAndValueFromRow(exitParams, params, "org_code", "store_code", "storeloc_code");
  // hasData only tests whether a row exists, so one qualifying stock row at the location is enough
  // to raise wms.msg.1877.
  if (this.masterDaoHelper.hasData(sql, exitParams)) {
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1877", params.getString("storeloc_code")));
  }
  // 判断是否开启了校验用户建档的品
  if (isCheckUserMtrlPower(params)) {
   // When the caller asked for a user material check, the flag is set and an extra bit is ORed
   // into checkType below, keeping all base checks. Without the request, checkType stays at its
   // base value.
   lpnStockCheckDataRow.setInt("auser_ctl_item", 1);
   // 校验当前用户是否建档该品
   checkType |= 0x8000000000000L;
  }
  // The stock service receives the combined bit mask and returns the LPN stock row, or throws when
  // a checked attribute fails.
  lpnStockCheckDataRow.setLong("check_type", checkType);
  DataRow bsLpnStockRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
  // 判断是否可以使用逐箱
  DataRow bindStoreParams = DataRowImpl.create();
  bindStoreParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
  bindStoreParams.setString("astoreloc_code", params.getString("storeloc_code"));
  // Runs the bind service's validation with the stock row's lpn_id before any confirmation prompt.
  // An invalid binding therefore fails at once, not after the user has confirmed.
  wmsStorelocBindService.checkStorelocBindForThird(bindStoreParams);
  //如果存在外部lpn则弹框提示
  if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
   // 表示客户是否确认
   boolean isConfirm = params.existsAndNotEmpty(CONFIRM_REMOVE_EXT_LPN)
       && "y".equals(params.getString(CONFIRM_REMOVE_EXT_LPN));
   // Throws a client-confirm exception named by the key. The client can resend the same params
   // with that key set to "y", and this branch is then skipped.
   if (!isConfirm) {
    String message = this.messageHelper.getAsFormat("wms.msg.0211", lpn, bsLpnStockRow.getString("ext_lpn"));
    throw new ClientConfirmException(CONFIRM_REMOVE_EXT_LPN, message);
   }
  }
  //如果存在波次锁提示客户确认
  if (bsLpnStockRow.getInt("lpn_lock_type") == 1) {
   // Same confirmation pattern as for the external LPN, but for a lock of type 1. Both
   // confirmations may be needed one after the other, each raised on a separate call.
   boolean isConfirm = params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE)
       && "y".equals(params.getString(CONFIRM_REMOVE_WAVE));
   if (!isConfirm) {
    String message = this.messageHelper
        .getAsFormat("wms.msg.0212", lpn, bsLpnStockRow.getString("ref_lock_code"));
    throw new ClientConfirmException(CONFIRM_REMOVE_WAVE, message);
   }
  }
  // 库存
  params.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
  // lpn_id and lpn_qty come from the stock row, not from the scan; saveByLpn reads lpn_id from
  // here.
  params.setObject("lpn_qty", bsLpnStockRow.getObject("lpn_qty"));

  // 添加品信息
  DataRow mtrlParam = DataRowImpl.create();
  BsUtils.setColumnCodeAndValueFromRow(mtrlParam, bsLpnStockRow, "org_code", "mtrl_code");
  // Loads the material of the LPN's stock by org_code and mtrl_code; the code, name and
  // description are copied back for display.
  DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParam, 1L);
  params.setString("mtrl_code", bsMtrlRow.getString("mtrl_code"));
  params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
  params.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
 }

 /**
  * 输入库位编码校验
  *
  * @param params
  */
 public void checkStepStoreloc(DataRow params) {
  // Requires org_code and storeloc_code. The scanned storeloc_code is later replaced by a free
  // light location on the same device, while the scanned row itself is kept under bs_storeloc_row.
  checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code"}, 5L);
  // 获取库位信息
  String storelocSql = "select org_code, store_code, storeloc_code, storeloc_type, storesub_code, \n" +
       " storerack_code, is_swh_loc, swh_dev_code, swh_devlayer_no, swh_loc_no,\n" +
       " swh_loc_stat, swh_errmsg, is_valid \n" +
       " from bs_storeloc where org_code=:org_code \n" +
       " and storeloc_code = :storeloc_code";
  // The lookup is by organisation and location code only, without store_code, so the same code in
  // two stores of one organisation returns several rows.
  DataTable storelocTable = masterDaoHelper.select(storelocSql, params);
  // library code is not exists
  BusinessAssertion.isFalse(storelocTable.isEmpty(), checkHelper.getColumnUndefinedMsg(params, "storeloc_code", "org_code"));
  // Two or more rows mean the code cannot be resolved to one store, so the caller must say which
  // store.
  if (storelocTable.size() >= 2) {
   // 找到同一机构下不同仓的储位编码相同的库位，请指定仓编码
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1517", params.getString("storeloc_code"),
       params.getString("org_code")));
  }
  // Safe to index 0 here: the assertion above has already thrown on an empty table.
  DataRow bsStorelocRow = storelocTable.get(0);
  // The location must be enabled, flagged as a light location, and linked to a device code; each
  // failure has its own message.
  if ("n".equals(bsStorelocRow.getString("is_valid"))) {
   throw new BusinessException(messageHelper.getAsFormat("common.multi.column.not.enabled",
       checkHelper.getColumnNameAndValue(bsStorelocRow, "org_code", "store_code", "storeloc_code")));
  }
  if ("n".equals(bsStorelocRow.getString("is_swh_loc"))) {
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1519"
       , bsStorelocRow.getString("storeloc_code")
       , bsStorelocRow.getString("org_code")
       , bsStorelocRow.getString("store_code")));
  }
  if (bsStorelocRow.existsAndIsEmpty("swh_dev_code")) {
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1520"
       , bsStorelocRow.getString("org_code")
       , bsStorelocRow.getString("store_code")
       , bsStorelocRow.getString("storeloc_code")
   ));
  }
  // Loads the device of the location, together with its demand type from bs_swh_dmd. The left
  // joins let a device whose demand row is missing still return, and the swh_dmd_type check below
  // reports it.
  String dsSwhSql = " select a.swh_dev_code,a.swh_dmd_code,b.swh_dmd_type,a.swhapi_url,a.swhapi_key,\n" +
      " bs.store_code,a.is_valid \n" +
      " from bs_swh_dev a \n" +
      " left join bs_swh_dmd b on a.swh_dmd_code = b.swh_dmd_code \n" +
      " left join bs_storeloc bs on bs.swh_dev_code = a.swh_dev_code and bs.org_code = a.org_code\n" +
      " where a.swh_dev_code = :swh_dev_code and a.org_code=:org_code";
  DataRow dsParam = DataRowImpl.create();
  dsParam.setString("swh_dev_code", bsStorelocRow.getString("swh_dev_code"));
  dsParam.setString("org_code", bsStorelocRow.getString("org_code"));
  // If the bs_storeloc join yields several rows, selectOne decides which is returned; the
  // store_code in this row is not used further here.
  DataRow dsSwhRow = masterDaoHelper.selectOne(dsSwhSql, dsParam);
  if (dsSwhRow == null) {
   // 库位{0}的设备编码{1}未找到，请维护后重试
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1800", bsStorelocRow.getString("storeloc_code"), bsStorelocRow.getString("swh_dev_code")));
  }
  if (dsSwhRow.existsAndIsEmpty("swh_dmd_type")) {
   // 库位{0}的需求编码{1}需求类型为空，请检查后重试
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1806", bsStorelocRow.getString("storeloc_code"), dsSwhRow.getString("swh_dmd_code")));
  }
  if ("n".equals(dsSwhRow.getString("is_valid"))) {
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1881", bsStorelocRow.getString("storeloc_code"), dsSwhRow.getString("swh_dev_code")));
  }
  // Only demand type 1 is accepted. For example, type 2 throws wms.msg.1801 with the type's
  // display name looked up through columnMapHelper.
  if (1 != dsSwhRow.getInt("swh_dmd_type")) {
   // 库位{0}的需求编码{1}需求类型{2}不是亮灯分配容器，请检查后重试
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1801",
       bsStorelocRow.getString("storeloc_code"),
       dsSwhRow.getString("swh_dmd_code"),
       columnMapHelper.getColumnValueName("swh_dmd_type", dsSwhRow.getInt("swh_dmd_type"))
   ));
  }
  // getStoreLocColour below reads swh_dmd_code and swh_dev_code from params, so both must be set
  // before that call.
  params.setString("swh_dmd_code", dsSwhRow.getString("swh_dmd_code"));
  params.setString("swh_dev_code", dsSwhRow.getString("swh_dev_code"));
  // 获取亮灯设备下颜色
  DataTable dsColourTable = getStoreLocColour(params);
  // Search parameters for a free location: by default any free location on the same device.
  DataRow findStorelocParams = DataRowImpl.create();
  findStorelocParams.setString("org_code", params.getString("org_code"));
  findStorelocParams.setString("swh_dev_code", bsStorelocRow.getString("swh_dev_code"));
  // 如果传入需要快捷亮灯的库位的排层，
  if (params.existsAndNotEmpty("bind_tc_storeloc")
      && "y".equals(params.getString("bind_tc_storeloc"))) {
   // With bind_tc_storeloc = "y" the search is limited to the scanned location's layer
   // (swh_devlayer_no), so the chosen light sits on the same layer.
   findStorelocParams.setObject("swh_devlayer_no", bsStorelocRow.getObject("swh_devlayer_no"));
   params.setObject("swh_devlayer_no", bsStorelocRow.getObject("swh_devlayer_no"));
  }
  // getStoreLocCode always returns a row because it selects an aggregate. When no location
  // qualifies, storeloc_code in that row is empty, which the next check catches.
  DataRow lihtStorelocRow = getStoreLocCode(findStorelocParams);
  if (lihtStorelocRow.notExistsOrIsEmpty("storeloc_code")) {
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1820"));
  }
  // Both light_storeloc_code and storeloc_code now hold the chosen free location, so checkLpn,
  // saveByLpn and lightOnShelf all act on it rather than on the scanned code.
  String lightStorelocCode = lihtStorelocRow.getString("storeloc_code");
  // 录入执行库位编码为亮灯库位编码
  params.setString("light_storeloc_code", lightStorelocCode);
  params.setString("storeloc_code", lightStorelocCode);
  params.setString("swh_dev_code", dsSwhRow.getString("swh_dev_code"));
  params.setObject("ds_colour_table", dsColourTable);
  // The full scanned location row and the filtered colour table are kept in params for later
  // steps.
  params.setObject("bs_storeloc_row", bsStorelocRow);
  params.setObject("store_code", bsStorelocRow.getString("store_code"));
 }

 /**
  * Accepts in obj_code either a light device code or a location code. It tries the device first,
  * then falls back to treating the value as a location and running checkStepStoreloc.
  */
 public void checkLightStorelocCode(DataRow params) {
  String swhDevCode = params.getString("obj_code");
  String dsSwhSql = " select a.swh_dev_code,a.swh_dmd_code,b.swh_dmd_type,a.swhapi_url,a.swhapi_key,\n" +
      " a.org_code,a.swh_dev_code as light_shelf_code,bs.store_code,a.is_valid \n" +
      " from bs_swh_dev a\n" +
      " left join bs_swh_dmd b on a.swh_dmd_code = b.swh_dmd_code \n" +
      " left join bs_storeloc bs on bs.swh_dev_code = a.swh_dev_code and bs.org_code = a.org_code\n" +
      " where a.swh_dev_code = :swh_dev_code ";
  DataRow dsParam = DataRowImpl.create();
  dsParam.setString("swh_dev_code", swhDevCode);
  dsParam.setString("org_code", params.getString("org_code"));
  // The query filters on device code only. The organisation is compared in code further down, so a
  // device of another organisation is found and then rejected with wms.msg.1880.
  DataRow dsSwhRow = masterDaoHelper.selectOne(dsSwhSql, dsParam);
  // With no device row, the value must be a location code of this organisation, or wms.msg.1821 is
  // thrown.
  if (dsSwhRow == null) {
   // 未找到亮灯设备时，按库位编码查找
   String storeSql = "select store_code from bs_storeloc where org_code = :org_code and storeloc_code = :storeloc_code";
   DataRow storelocParams = DataRowImpl.create();
   BsUtils.setColumnCodeAndValueFromRow(storelocParams, params, "org_code");
   storelocParams.setString("storeloc_code", swhDevCode);
   DataTable storelocTable = this.masterDaoHelper.select(storeSql, storelocParams);
   if (storelocTable.isEmpty()) {
    // 亮灯设备编码或库位编码不存在
    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1821", swhDevCode));
   }
   // Placing the code in storeloc_code is what lets checkStepStoreloc validate it;
   // checkStepStoreloc then overwrites storeloc_code with the chosen free light location.
   params.setString("storeloc_code", swhDevCode);
   // 检查库位
   this.checkStepStoreloc(params);
   // 设置库位所在仓编码
   params.setString("store_code", storelocTable.get(0).getString("store_code"));
  } else {
   // Assumes the device row has a non-null org_code, since equals is called on it.
   if (!dsSwhRow.getString("org_code").equals(params.getString("org_code"))) {
    String message = messageHelper.getAsFormat("wms.msg.1880", dsSwhRow.getString("light_shelf_code"), dsSwhRow.getString("org_code"));
    throw new BusinessException(message);
   }
   if ("n".equals(dsSwhRow.getString("is_valid"))) {
    String message = messageHelper.getAsFormat("wms.msg.1882", dsSwhRow.getString("light_shelf_code"));
    throw new BusinessException(message);
   }
   if (dsSwhRow.existsAndIsEmpty("swh_dmd_type")) {
    // 设备编码{0}的需求编码{1}需求类型为空，请检查后重试
    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1807", swhDevCode, dsSwhRow.getString("swh_dmd_code")));
   }
   if (1 != dsSwhRow.getInt("swh_dmd_type")) {
    // 设备编码{0}的需求编码{1}需求类型{2}不是亮灯分配容器，请检查后重试
    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1808",
        swhDevCode,
        dsSwhRow.getString("swh_dmd_code"),
        columnMapHelper.getColumnValueName("swh_dmd_type", dsSwhRow.getInt("swh_dmd_type"))
    ));
   }
   // checkData runs further validation on the device row itself; the numeric argument selects
   // which checks run and is passed as it stands.
   checkHelper.checkData("bs_swh_dev", dsSwhRow, 32769L);
   params.setString("swh_dmd_code", dsSwhRow.getString("swh_dmd_code"));
   params.setString("swh_dev_code", dsSwhRow.getString("swh_dev_code"));
   // 获取亮灯设备下颜色
   DataTable dsColourTable = getStoreLocColour(params);
   //  是否有空置可用储位
   DataRow findStorelocParams = DataRowImpl.create();
   findStorelocParams.setString("org_code", params.getString("org_code"));
   findStorelocParams.setString("swh_dev_code", dsSwhRow.getString("swh_dev_code"));
   // Unlike checkStepStoreloc, no layer filter is set here, so any free location on the device may
   // be chosen.
   DataRow lihtStorelocRow = getStoreLocCode(findStorelocParams);
   if (lihtStorelocRow.notExistsOrIsEmpty("storeloc_code")) {
    // 当前无可用闲置库位
    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1820"));
   }
   params.setString("swh_dev_code", dsSwhRow.getString("swh_dev_code"));
   params.setObject("ds_colour_table", dsColourTable);
   // 录入执行库位编码为亮灯库位编码
   params.setString("light_storeloc_code", lihtStorelocRow.getString("storeloc_code"));
   // 亮灯快捷操作默认执行库位为亮灯库位
   params.setString("storeloc_code", lihtStorelocRow.getString("storeloc_code"));
   // store_code comes from the bs_storeloc join of the device query and may be null if the device
   // has no location rows.
   params.setString("store_code", dsSwhRow.getString("store_code"));
  }
 }

 /**
  * 将物料端口分配在灯上
  *
  * @param params
  */
 @MasterTransactional
 public void addBsSwhColourUse(DataRow params) {
  // 亮灯
  this.lightOnShelf(params);
  // Lights first and inserts the usage row afterwards, both in one transaction. A failing device
  // call therefore leaves no usage row, and a failing insert rolls back only the database side.
  DataRow addRow = DataRowImpl.create();
  BsUtils.setColumnCodeAndValueFromRow(addRow, params, "swh_dev_code", "swh_dmd_code");
  addRow.setString("swh_colour_code", params.getString("swh_colour_code"));
  addRow.setString("is_flash", "n");
  // Each usage row gets a new id. The colour code comes from getStoreLocColour, which refuses a
  // colour already in use on this device.
  addRow.setString("swh_colour_use_id", uuidHelper.next());
  // 保存占用端口信息
  masterDaoHelper.insertTable("bs_swh_colour_use", addRow);
 }

 /**
  * Passes org, store, location and colour to the device API for a single location.
  */
 public void lightOnShelf(DataRow params) {
  DataRow lightRow = DataRowImpl.create();
  BsUtils.setColumnCodeAndValueFromRow(lightRow, params, "org_code", "store_code", "storeloc_code", "swh_colour_code");
  // light_storeloc_code wins over storeloc_code when present. Because the check methods set both
  // to the same value, this only matters when a caller changed storeloc_code.
  if (params.existsAndNotNull("light_storeloc_code")) {
   // 亮灯库位赋值为执行操作库位
   lightRow.setString("storeloc_code", params.getString("light_storeloc_code"));
  }
  // One light-on call per invocation.
  wmsSwhDevApiService.lightOnShelfStorelocOne(lightRow);
 }

 /**
  * 核实待关亮灯编码是否合法
  *
  * @param params
  */
 public void checkCloseLightShelf(DataRow params) {
  // close_light_shelf_code is treated as a device code here. checkCloseLightShelfByStoreloc
  // handles the location-code variant.
  DataRow swhDevParams = DataRowImpl.create();
  swhDevParams.setString("org_code", params.getString("org_code"));
  swhDevParams.setString("swh_dev_code", params.getString("close_light_shelf_code"));
  // 检查亮灯设备
  DataRow bsSwhDevRow = this.checkHelper.checkData("bs_swh_dev", swhDevParams, 3073L);
  // Lists every colour use on the device together with each colour's class. The left join leaves
  // swh_colour_cls null for a use whose colour row is missing.
  String sql = " select bs_swh_colour_use.global_id, bs_swh_colour_use.swh_colour_use_id,\n" +
      " bs_swh_colour_use.swh_dev_code, bs_swh_colour_use.swh_colour_code, bs_swh_colour_use.swh_dmd_code,\n" +
      " bs_swh_colour_use.is_flash, bs_swh_colour_use.ref_code, bs_swh_colour.swh_colour_cls \n" +
      " from bs_swh_colour_use left join bs_swh_colour on  \n" +
      " bs_swh_colour_use.swh_colour_code = bs_swh_colour.swh_colour_code  \n" +
      " and bs_swh_colour_use.swh_dmd_code = bs_swh_colour.swh_dmd_code \n" +
      " where swh_dev_code = :swh_dev_code \n";
  // 获取端口占用信息
  DataRow sqlParam = DataRowImpl.create();
  sqlParam.setObject("swh_dev_code", bsSwhDevRow.getObject("swh_dev_code"));
  DataTable colourUseTable = this.masterDaoHelper.select(sql, sqlParam);
  // No usage rows at all means nothing is lit on this device to turn off.
  if (colourUseTable.isEmpty()) {
   // 设备{0}未绑定褪灯颜色，请先绑定后重试
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1867", bsSwhDevRow.getString("swh_dev_code")));
  }
  // Only class-2 colours count as lit location colours here; the other classes are ignored.
  boolean isExitBind = colourUseTable.stream().anyMatch(row -> 2 == row.getInt("swh_colour_cls"));
  // When usage rows exist but none are of class 2, the code looks for the reason to give a precise
  // message: no class-2 colour defined, none enabled, or an enabled one (the default) simply not
  // bound.
  if (!isExitBind) {
   // 灯需求{1}不存在类型{0}的颜色，请维护后重试
   String colourSql = " select swh_dmd_code, swh_colour_code, swh_colour_name, swh_colour_cls, is_valid \n" +
       " from bs_swh_colour\n" +
       " where swh_dmd_code = :swh_dmd_code and swh_colour_cls = 2  ";
   DataRow colourParams = DataRowImpl.create();
   colourParams.setString("swh_dmd_code", bsSwhDevRow.getString("swh_dmd_code"));
   DataTable colourAllTable = masterDaoHelper.select(colourSql, colourParams);
   if (colourAllTable.isEmpty()) {
    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1817", columnMapHelper.getColumnValueName("swh_colour_cls", 2), bsSwhDevRow.getString("swh_dmd_code")));
   }
   // Picks the first enabled class-2 colour in query order only to name it in the message; this
   // branch always ends in an exception.
   DataRow colourRow = colourAllTable.stream().filter(row -> Objects.equals("y", row.getString("is_valid"))).findFirst().orElse(null);
   if (colourRow == null) {
    // 灯颜色均未启用，请维护后重试
    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1818", colourAllTable.get(0).getString("swh_colour_code"), bsSwhDevRow.getString("swh_dmd_code")));
   }
   // 设备{0}未绑定褪灯颜色（默认为{1}），请先绑定后重试
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1868", bsSwhDevRow.getString("swh_dev_code"), colourRow.getString("swh_colour_code")));
  }
  // From here on, at least one class-2 usage row exists.
  params.setString("swh_dev_code", bsSwhDevRow.getString("swh_dev_code"));
  // Reuses the same DataTable object but keeps only class-2 rows, so saveCloseLightShelf deletes
  // exactly those colours.
  List<DataRowImpl> closList = colourUseTable.stream().filter(row -> 2 == row.getInt("swh_colour_cls")).collect(Collectors.toList());
  // Rows are cleared and re-added because use_colour_table is expected as a DataTable, not as a
  // plain list.
  colourUseTable.clearRows();
  colourUseTable.addRows(closList);
  params.setObject("use_colour_table", colourUseTable);
 }

 /**
  * 核实待关亮灯编码是否合法
  *
  * @param params
  */
 public void checkCloseLightShelfByStoreloc(DataRow params) {
  // 检查储位信息
  DataRow bsStorelocParams = DataRowImpl.create();
  // Resolves close_light_shelf_code as a location code within the organisation; several rows are
  // possible when stores share the code.
  bsStorelocParams.setString("org_code", params.getString("org_code"));
  bsStorelocParams.setString("storeloc_code", params.getString("close_light_shelf_code"));
  String storelocSql = "select store_code,storeloc_code,org_code,swh_dev_code,is_swh_loc from bs_storeloc where org_code=:org_code and storeloc_code = :storeloc_code";
  DataTable bsStorelocTable = this.masterDaoHelper.select(storelocSql, bsStorelocParams);
  // 请检查储位编码{0}所在机构{1}是否系统存在
  BusinessAssertion.isFalse(bsStorelocTable.isEmpty(), messageHelper.getAsFormat("common.undefined.with.org",
      messageHelper.get("wms.msg.1883"), params.getString("close_light_shelf_code"), params.getString("org_code")));
  // Among matching rows, the first with is_swh_loc = "y" is used; its store and device drive the
  // rest of the check.
  DataRowImpl closStorelocRow = bsStorelocTable.stream().filter(storelocRow -> Objects.equals(storelocRow.getString("is_swh_loc"), "y")).findFirst().orElse(null);
  // 储位编码{0}不是亮灯储位，无需关灯
  if (closStorelocRow == null) {
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1021", params.getString("close_light_shelf_code")));
  }
  // storeloc_code and store_code are written so that saveCloseLightShelfByStoreloc can switch off
  // this exact location.
  params.setString("storeloc_code", params.getString("close_light_shelf_code"));
  params.setString("store_code", closStorelocRow.getString("store_code"));
  // 检查亮灯设备
  DataRow swhDevParams = DataRowImpl.create();
  swhDevParams.setString("org_code", params.getString("org_code"));
  swhDevParams.setString("swh_dev_code", closStorelocRow.getString("swh_dev_code"));
  // The device of the location must pass the same device checks as in checkCloseLightShelf.
  DataRow bsSwhDevRow = this.checkHelper.checkData("bs_swh_dev", swhDevParams, 3073L);
  String sql = " select bs_swh_colour_use.global_id, bs_swh_colour_use.swh_colour_use_id,\n" +
      " bs_swh_colour_use.swh_dev_code, bs_swh_colour_use.swh_colour_code, bs_swh_colour_use.swh_dmd_code,\n" +
      " bs_swh_colour_use.is_flash, bs_swh_colour_use.ref_code, bs_swh_colour.swh_colour_cls \n" +
      " from bs_swh_colour_use left join bs_swh_colour on  \n" +
      " bs_swh_colour_use.swh_colour_code = bs_swh_colour.swh_colour_code  \n" +
      " and bs_swh_colour_use.swh_dmd_code = bs_swh_colour.swh_dmd_code \n" +
      " where swh_dev_code = :swh_dev_code \n";
  // 获取端口占用信息
  DataRow sqlParam = DataRowImpl.create();
  sqlParam.setObject("swh_dev_code", bsSwhDevRow.getObject("swh_dev_code"));
  DataTable colourUseTable = this.masterDaoHelper.select(sql, sqlParam);
  if (colourUseTable.isEmpty()) {
   // 设备{0}未绑定褪灯颜色，请先绑定后重试
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1867", bsSwhDevRow.getString("swh_dev_code")));
  }
  // Same class-2 check and diagnostic messages as in checkCloseLightShelf.
  boolean isExitBind = colourUseTable.stream().anyMatch(row -> 2 == row.getInt("swh_colour_cls"));
  if (!isExitBind) {
   // 灯需求{1}不存在类型{0}的颜色，请维护后重试
   String colourSql = " select swh_dmd_code, swh_colour_code, swh_colour_name, swh_colour_cls, is_valid \n" +
       " from bs_swh_colour\n" +
       " where swh_dmd_code = :swh_dmd_code and swh_colour_cls = 2  ";
   DataRow colourParams = DataRowImpl.create();
   colourParams.setString("swh_dmd_code", bsSwhDevRow.getString("swh_dmd_code"));
   DataTable colourAllTable = masterDaoHelper.select(colourSql, colourParams);
   if (colourAllTable.isEmpty()) {
    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1817", columnMapHelper.getColumnValueName("swh_colour_cls", 2), bsSwhDevRow.getString("swh_dmd_code")));
   }
   DataRow colourRow = colourAllTable.stream().filter(row -> Objects.equals("y", row.getString("is_valid"))).findFirst().orElse(null);
   if (colourRow == null) {
    // 灯颜色均未启用，请维护后重试
    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1818", colourAllTable.get(0).getString("swh_colour_code"), bsSwhDevRow.getString("swh_dmd_code")));
   }
   // 设备{0}未绑定褪灯颜色（默认为{1}），请先绑定后重试
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1868", bsSwhDevRow.getString("swh_dev_code"), colourRow.getString("swh_colour_code")));
  }
  params.setString("swh_dev_code", bsSwhDevRow.getString("swh_dev_code"));
  // The anyMatch check above guarantees a class-2 row, so this is non-null. When several exist,
  // only the first one's colour is released.
  DataRowImpl useColourRow = colourUseTable.stream().filter(row -> 2 == row.getInt("swh_colour_cls")).collect(Collectors.toList()).stream().findFirst().orElse(null);
  params.setObject("use_swh_colour_code", useColourRow.getString("swh_colour_code"));
 }

 /**
  * Expects swh_dev_code, use_swh_colour_code, storeloc_code, store_code and org_code, as written
  * by checkCloseLightShelfByStoreloc.
  */
 public void saveCloseLightShelfByStoreloc(DataRow params) {
  String deleteSql = " delete from bs_swh_colour_use where swh_dev_code = :swh_dev_code and swh_colour_code = :use_swh_colour_code ";
  DataRow sqlParam = DataRowImpl.create();
  sqlParam.setObject("swh_dev_code", params.getObject("swh_dev_code"));
  sqlParam.setObject("use_swh_colour_code", params.getString("use_swh_colour_code"));
  // Deletes every usage row of that device and colour, then turns off only the single location.
  masterDaoHelper.update(deleteSql, sqlParam);
  DataRow offRow = new DataRowImpl();
  BsUtils.setColumnCodeAndValueFromRow(offRow, params, "storeloc_code", "store_code", "org_code");
  // The database delete is done before the device call, and this method is not transactional
  // itself, so a failing device call does not restore the deleted rows.
  wmsSwhDevApiService.lightOffShelfStorelocOne(offRow);
 }

 /**
  * 保存关灯信息
  *
  * @param params
  */
 @Deprecated
 public void saveCloseLightShelf(DataRow params) {
  // Reads the filtered table left by checkCloseLightShelf, so that check must run first on the
  // same params.
  List<String> closeColourList = params.getObject("use_colour_table", DataTable.class).stream().map(row -> row.getString("swh_colour_code")).collect(Collectors.toList());
  String deleteSql = " delete from bs_swh_colour_use where swh_dev_code = :swh_dev_code and swh_colour_code in(:swh_colour_codes)";
  DataRow sqlParam = DataRowImpl.create();
  sqlParam.setObject("swh_dev_code", params.getObject("swh_dev_code"));
  sqlParam.setObject("swh_colour_codes", closeColourList);
  // The IN list of colour codes comes from a collection parameter. If the list were empty it would
  // match nothing, but checkCloseLightShelf never leaves it empty.
  masterDaoHelper.update(deleteSql, sqlParam);
  // 获取储位数据，传递给设备远程调用
  String sql = " select org_code, store_code, storeloc_code, storeloc_type, storesub_code,\n" +
      " storerack_code, is_swh_loc, swh_dev_code, swh_devlayer_no, swh_loc_no, swh_loc_stat \n" +
      " from bs_storeloc \n" +
      " where org_code = :org_code and swh_dev_code =:swh_dev_code ";
  // Selects every location of the device in the organisation, using org_code and swh_dev_code
  // straight from params.
  DataTable storelocTable = masterDaoHelper.select(sql, params);
  // 远程调用关灯接口
  DataRow colsPrams = DataRowImpl.create();
  colsPrams.setObject("org_code", params.getString("org_code"));
  colsPrams.setObject("storeloc_codes", storelocTable);
  // All of those locations are turned off in one call, whether or not each one was lit.
  wmsSwhDevApiService.lightOffShelfStorelocs(colsPrams);
 }

 /**
  * @param params {org_code,store_code,storeloc_code,swh_dev_code,swh_colour_code}
  */
 public void wmsCloseLightForStoreLoc(DataRow params) {
  // 删除该占灯信息
  String sql = " delete from bs_swh_colour_use where swh_dev_code = :swh_dev_code and swh_colour_code = :swh_colour_code ";
  // Frees one device/colour pair; params must already carry swh_dev_code and swh_colour_code.
  DataRow sqlParam = DataRowImpl.create();
  sqlParam.setObject("swh_dev_code", params.getObject("swh_dev_code"));
  sqlParam.setObject("swh_colour_code", params.getObject("swh_colour_code"));
  masterDaoHelper.update(sql, sqlParam);
  // 远程调用关灯接口
  DataRow lightRow = DataRowImpl.create();
  BsUtils.setColumnCodeAndValueFromRow(lightRow, params, "org_code", "store_code", "storeloc_code");
  // Then turns off the single location given by org, store and location code.
  wmsSwhDevApiService.lightOffShelfStorelocOne(lightRow);
 }

 /**
  * Returns a one-row result whose storeloc_code is the lowest free light location on the device,
  * or empty when none qualifies. Callers must set org_code and swh_dev_code, and may set
  * swh_devlayer_no.
  */
 public DataRow getStoreLocCode(DataRow params) {
  DataRow sqlParams = DataRowImpl.create();
  // The CTE keeps the device's valid light locations in state 0 or 1 that have no queue entry of
  // op type 1 and status 0–2 inside the date window. Example: for A01, A02 and A03, with A02
  // queued, the CTE keeps A01 and A03.
  StringBuilder sb = new StringBuilder("with tmp_locs as ( \n" +
      " select org_code,store_code,storeloc_code \n" +
      " from bs_storeloc \n" +
      " where org_code =:org_code \n" +
      " and swh_dev_code =:swh_dev_code \n" +
      " and is_valid = :is_valid \n" +
      " and is_swh_loc = :is_swh_loc \n" +
      " and swh_loc_stat in(:swh_loc_stat) \n" +
      " and not exists(select 1 from wms_swh_queue x \n" +
      " where x.created_date between :start_date and :end_date \n" +
      " and bs_storeloc.swh_dev_code=x.swh_dev_code and x.swh_op_type=1 and x.queue_status in (0,1,2) \n" +
      " and bs_storeloc.storeloc_code=x.storeloc_code and bs_storeloc.org_code=x.org_code \n" +
      " and bs_storeloc.store_code=x.store_code ) \n");
  // The layer filter is appended before the CTE is closed below, so it lands inside the CTE's
  // WHERE clause; appending it after the ")" would produce broken SQL.
  if (params.existsAndNotEmpty("swh_devlayer_no")) {
   sb.append("and swh_devlayer_no = :swh_devlayer_no\n");
   sqlParams.setObject("swh_devlayer_no", params.getObject("swh_devlayer_no"));
  }
  // The anti-join drops locations holding any bs_lpn_stock row, and min picks the lowest code
  // left. If A01 holds stock, A03 is returned; with no candidates min yields NULL.
  sb.append(")\n" +
      " select min(a.storeloc_code) storeloc_code\n" +
      " from tmp_locs a\n" +
      " left join bs_lpn_stock b on a.org_code = b.org_code \n" +
      " and a.store_code = b.store_code and a.storeloc_code = b.storeloc_code\n" +
      " where b.org_code is null\n");
  // Fixed filter values are set here; only org_code and swh_dev_code come from the caller.
  BsUtils.setColumnCodeAndValueFromRow(sqlParams, params, "org_code", "swh_dev_code");
  sqlParams.setString("is_valid", "y");
  sqlParams.setString("is_swh_loc", "y");
  // The window runs from one day before to one day after the database server's current time, so
  // only recent queue entries block a location. The clock is read separately for each bound.
  sqlParams.setDate("start_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
  sqlParams.setDate("end_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
  List<Integer> locStat = new ArrayList<>(16);
  locStat.add(0);
  locStat.add(1);
  sqlParams.setObject("swh_loc_stat", locStat);
  // An aggregate without GROUP BY always returns exactly one row, so this result is never null.
  return masterDaoHelper.selectOne(sb.toString(), sqlParams);
 }

 /**
  * Loads the demand's colours of classes 1 and 2. Each class must have at least one enabled
  * colour, and the first enabled class-2 colour becomes the light colour written into params.
  * Returns only the enabled colours.
  */
 public DataTable getStoreLocColour(DataRow params) {
  String sql = " select a.swh_colour_code,a.swh_colour_name,a.swh_colour_cls,a.is_valid \n" +
      " from bs_swh_colour a \n" +
      " where a.swh_dmd_code=:swh_dmd_code \n" +
      " and a.swh_colour_cls in(:swh_colour_cls)";
  DataRow selectParam = DataRowImpl.create();
  selectParam.setString("swh_dmd_code", params.getString("swh_dmd_code"));
  List<Integer> clsList = new ArrayList<Integer>(16);
  clsList.add(1);
  clsList.add(2);
  selectParam.setObject("swh_colour_cls", clsList);
  DataTable colourTable = masterDaoHelper.select(sql, selectParam);
  // Class 1 needs at least one row (else wms.msg.1817) and at least one enabled row (else
  // wms.msg.1818 naming the first one).
  List<DataRowImpl> colourOffListRow = colourTable.stream().filter(row -> 1 == row.getInt("swh_colour_cls")).collect(Collectors.toList());
  if (colourOffListRow.size() == 0) {
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1817", columnMapHelper.getColumnValueName("swh_colour_cls", 1), params.getString("swh_dmd_code")));
  }
  Boolean isOff = colourOffListRow.stream().anyMatch(row -> Objects.equals("y", row.getString("is_valid")));
  if (!isOff) {
   // 该类型的灯颜色均未启用
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1818", colourOffListRow.get(0).getString("swh_colour_code"), params.getString("swh_dmd_code")));
  }
  // The same two checks apply to class 2, the class used to light a location.
  List<DataRowImpl> colourStorelcoListRow = colourTable.stream().filter(row -> 2 == row.getInt("swh_colour_cls")).collect(Collectors.toList());
  if (colourStorelcoListRow == null || colourStorelcoListRow.isEmpty()) {
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1817", columnMapHelper.getColumnValueName("swh_colour_cls", 2), params.getString("swh_dmd_code")));
  }
  Boolean isUp = colourStorelcoListRow.stream().anyMatch(row -> Objects.equals("y", row.getString("is_valid")));
  if (!isUp) {
   // 该类型的灯颜色均未启用
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1818", colourStorelcoListRow.get(0).getString("swh_colour_code"), params.getString("swh_dmd_code")));
  }
  // Enabled colours are kept for the returned table; their class-2 subset supplies the colour to
  // use.
  List<DataRowImpl> colourOkListRow = colourTable.stream().filter(row -> Objects.equals("y", row.getString("is_valid"))).collect(Collectors.toList());
  List<DataRowImpl> storelcoList = colourOkListRow.stream().filter(row -> 2 == row.getInt("swh_colour_cls")).collect(Collectors.toList());
  // 亮灯前判断是否存在灯颜色占用信息
  DataRow colourDataRow = storelcoList.get(0);
  // Refuses a colour already recorded as in use on this device. Since only the first enabled
  // class-2 colour is tried, a second enabled colour is not used as a fallback.
  String useColourSql = "select 1 from bs_swh_colour_use where swh_dev_code = :swh_dev_code and swh_colour_code = :swh_colour_code ";
  DataRow useParam = DataRowImpl.create();
  useParam.setString("swh_dmd_code", params.getString("swh_dmd_code"));
  useParam.setString("swh_dev_code", params.getString("swh_dev_code"));
  useParam.setString("swh_colour_code", colourDataRow.getString("swh_colour_code"));
  // Example: if colour C1 is already in bs_swh_colour_use for this device, wms.msg.1819 is thrown
  // even when an unused colour C2 is enabled.
  if (masterDaoHelper.hasData(useColourSql, useParam)) {
   // 灯颜色{0}：端口{1}已被其他需求占用，等待数据同步后重试
   throw new BusinessException(messageHelper.getAsFormat("wms.msg.1819", colourDataRow.getString("swh_colour_code"), colourDataRow.getString("swh_colour_name")));
  }
  // Like checkCloseLightShelf, the original table object is refilled, here with the enabled
  // colours only.
  colourTable.clearRows();
  colourTable.addRows(colourOkListRow);
  // addBsSwhColourUse and lightOnShelf read swh_colour_code from params, so this method must run
  // before them.
  params.setString("swh_colour_code", colourDataRow.getString("swh_colour_code"));
  params.setString("swh_colour_name", colourDataRow.getString("swh_colour_name"));
  return colourTable;
 }

 /**
  * 判断是否需要校验当前用户的物料权限
  *
  * @param params
  * @return
  */
 public boolean isCheckUserMtrlPower(DataRow params) {
  // 判断是否存在is_check_user_mtrl_power，不存在，不需要判断
  if (params.exists("is_check_user_mtrl_power")) {
   // Only the presence of the key matters, not its value. The check row gets org_code under its
   // prefixed name.
   DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params, "org_code");
   // Without a logged-in user the user code is empty and the result is left to bsIsMtrlUserPower.
   String userCode = this.requestHelper.getUser() == null ? "" : this.requestHelper.getUser().getUserCode();
   checkMtrlPowerParams.setString("auser_code", userCode);
   checkMtrlPowerParams.setInt("auser_ctl_item", 1);
   // A true result makes checkLpn add the user material flag to its stock checks.
   return this.bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
  }
  return false;
 }

 /**
  * Removes every usage row carrying the given ref_code in one statement; no light is switched off
  * here.
  */
 @MasterTransactional
 public void deleteSwhColourUseByRefCode(DataRow params) {
  // A null ref_code matches no rows, because "=" never matches NULL in SQL.
  String sql = " delete from bs_swh_colour_use where ref_code=:ref_code ";
  DataRow sqlParam = DataRowImpl.create();
  sqlParam.setObject("ref_code", params.getObject("ref_code"));
  masterDaoHelper.update(sql,sqlParam);
 }
}
