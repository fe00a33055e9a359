/*
 * Drives label-based lending-out picking against a borrow order held in wms_brw_hd and
 * wms_brw_mtrl. The checkStep methods match a scanned or selected label against the order's
 * uncompleted details and decide whether the label must be split and how any new label is
 * obtained. They report back to the client through flags written into the shared params row, such
 * as is_save, split_flag, is_input_new_lpn_qrcode and max_input_qty. The save methods then
 * optionally split the label, lock the lent stock to the borrow code, record it in wms_brw_lpn,
 * and move quantity from uncompleted to completed. They also recompute the header out status and
 * write the queue, location transfer, log and bs_mtrl_opt_fg rows. The same params row passes from
 * step to step, so values set by the checks (old_lpn_qty, old_lpn_id, select_brw_qty,
 * split_brw_qty) are read again when saving, and the checks must run on that row first.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通用物料外借拣货类<br>
 */
public class WmsMtrlBrwOutByLpnService extends BaseService {

  /**
   * 外借明细表参数名
   */
  private static final String WMS_BRW_MTRL_TABLE = "wms_brw_mtrl_table";

  /**
   * 标签库存表参数名
   */
  private static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

  /**
   * Appended to the current menu code to form the bs_local_prm key under which a user's chosen
   * split mode is kept per organization.
   */
  private static final String MENU_CODE_SUFFIX = "-lpn_split";

  /**
   * Params key whose presence alone switches on the per-user material permission check in
   * isCheckUserMtrlPower.
   */
  private static final String MTRL_POWER_KEY = "is_check_user_mtrl_power_for_brw";

  /**
   * Params key holding y or n for whether the scanned label must be split. checkSplitLpn and
   * checkStockBrwMtrlExists set it; checkStepScanLpnAfter and checkInputBrwQty read it.
   */
  private static final String SPLIT_FLAG = "split_flag";

  /**
   * Params key holding the quantity to split off the label. When present, saveByLpnForSeqLpn uses
   * it in preference to select_brw_qty, and checkSplitLpn skips its own decision.
   */
  private static final String SPLIT_BRW_QTY = "split_brw_qty";

  @Autowired
  private WmsQueueCommonService wmsQueueCommonService;
  @Autowired
  private BsService bsService;
  @Autowired
  private WmsStrategyService wmsStrategyService;
  @Autowired
  private BsLpnCommonService bsLpnCommonService;
  @Autowired
  private BsIdQrcodeService bsIdQrcodeService;
  @Autowired
  private BsLpnStockService bsLpnStockService;
  @Autowired
  private WmsTsHdCustomService wmsTsHdCustomService;
  @Autowired
  private WmsMsdManageService wmsMsdManageService;
  @Autowired
  private WmsServiceIntercept wmsServiceIntercept;
  /**
   * Supplies new-label creation, simple new-label validation and the split save that
   * saveBySplitLpn delegates to.
   */
  @Autowired
  private WmsInStorePartByLpnService wmsInStorePartByLpnService;
  @Autowired
  private FormatHelper formatHelper;
  @Autowired
  private ColumnMapHelper columnMapHelper;

  /**
   * 功能描述: 选择外借单号<br>
   */
  public void checkSelectBrwCode(DataRow params) {
    // The store is validated only when the client sent a store_code; the borrow header is always
    // validated.
    checkHelper.checkData("wms_brw_hd", params, 513L);

    if (params.existsAndNotEmpty("store_code")) {
      checkHelper.checkData("bs_store", params, 262665L);
    }
    // mn_code mirrors the borrow code so that saveByLpnForSeqLpn, which copies mn_code into
    // saveParams, carries the order reference under that key as well.
    params.setString("mn_code", params.getString("brw_code"));
  }

  /**
   * 功能描述: 获取外借单未领取明细<br>
   */
  public DataTable getBrwMtrlUncmpData(DataRow params) {
    // Loads every detail of the order, then keeps only rows whose brw_uncmp_qty is above zero. For
    // example, details with uncompleted 5, 0 and -1 leave only the first. Each kept row gets a
    // suggested store and location from setStorelocCode, which means one query per row.
    DataTable wmsBrwMtrlDt = getBrwMtrlBaseData(params);
    Collection<DataRowImpl> filterRows = wmsBrwMtrlDt.subRows(row -> {
      if (NumberUtils.lessEqual(row.getNumeric("brw_uncmp_qty"), BigDecimal.ZERO)) {
        // 如果brw_uncmp_qty=0的数据过滤掉
        return false;
      } else {
        // 获取当前用户库存存在数量各物料仓别
        setStorelocCode(row);
        return true;
      }
    });
    // The kept rows go into a fresh table, so an empty result means no detail is left to pick;
    // updateWmsBrwDto relies on exactly that test.
    DataTable rightData = new DataTable();
    rightData.addRows(filterRows);
    return rightData;
  }

  /**
   * 功能描述: 选择外借单明细记录<br>
   */
  public void checkSelectBrwMtrlRow(DataRow selRow) {
    String mtrlCode = selRow.getString("mtrl_code");
    String brwCode = selRow.getString("brw_code");
    // The material master must exist. The detail lookup uses 0L and is followed by a null
    // assertion, so a material that is not on the order is reported with the material and borrow
    // codes.
    DataRow bsMtrlRow =
        this.checkHelper.checkData("bs_mtrl", selRow, 1L);
    DataRow brwMtrlRow = this.checkHelper.checkData("wms_brw_mtrl", selRow, 0L);
    // 如果为空，则物料代码在该单据里不存在
    BusinessAssertion.isNotNull(brwMtrlRow,
        messageHelper.getAsFormat("wms.msg.2380", new Object[] {mtrlCode, brwCode}));
    // 校验未领取数量
    BigDecimal uncmpQty = brwMtrlRow.getNumeric("brw_uncmp_qty");
    // A detail that is already fully picked, with uncompleted quantity zero or below, cannot be
    // selected.
    if (NumberUtils.lessEqual(uncmpQty, BigDecimal.ZERO)) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.2380", new Object[] {mtrlCode, uncmpQty}));
    }
    // Copies the material names and the three quantity columns onto the selected row for display,
    // then fills a suggested store location.
    BsUtils.setColumnCodeAndValueFromRow(selRow, bsMtrlRow, new String[] {"mtrl_name", "mtrl_desc"});
    BsUtils.setColumnCodeAndValueFromRow(selRow, brwMtrlRow,
        new String[] {"brw_qty", "brw_uncmp_qty", "brw_cmp_qty"});
    setStorelocCode(selRow);
  }

  /**
   * 功能描述: 选择标签库存记录<br>
   */
  public void checkStepSelectLpnStockTable(DataRow params) {
    // Takes the first row of the label stock table chosen by the user. select_lpn_id marks a label
    // picked from the list rather than scanned, which checkSplitLpn and checkInputBrwQty handle
    // differently.
    DataTable dataTable = params.getObject(BS_LPN_STOCK_TABLE, DataTable.class);
    DataRow selectRow = dataTable.get(0);
    params.setString("select_lpn_id", selectRow.getString("lpn_id"));
    params.setString("lpn_id", selectRow.getString("lpn_id"));
    checkStepScanLpnCommon(params);
  }

  /**
   * 功能描述: checkStepScan Lpn Common<br>
   */
  public void checkStepScanLpnCommon(DataRow params) {
    // 校验是否:连续容器分拆
    this.checkStepScanLpnForSeqLpn(params);
    // 调用前校验自定义
    checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForBrwOutApi(params));
    // For a label picked from the list with no quantity entered yet, stop before the quantity and
    // split checks. The client then asks for select_brw_qty, and the next call continues.
    if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_brw_qty")) {
      return;
    }
    checkStepScanLpnAfter(params);
  }

  /**
   * 功能描述: 保存前校验<br>
   */
  public void checkBeforeSaveForSeqLpn(DataRow params) {
    // Re-runs the order, outer-label and label checks just before saving. This refreshes
    // old_lpn_qty, old_lpn_id, max_input_qty and the split flags against current stock.
    checkSelectBrwCode(params);
    if (params.existsAndNotEmpty("ext_lpn")) {
      this.checkStepScanExtLpn(params);
    }
    // 连续包装分拆
    this.checkStepScanLpnCommon(params);
  }

  /**
   * 功能描述: 获取标签表数据<br>
   */
  public DataRow getWmsBrwBsLpnStockDt(DataRow params) {
    // The result always carries the table key, holding null when nothing qualifies, so the client
    // gets the same shape either way.
    DataRow result = DataRowImpl.create();
    result.setObject(BS_LPN_STOCK_TABLE, null);
    String orgCode = params.getString("org_code");
    String lpn = params.getString("scan_lpn");
    // 取得当前标签的的下阶标签
    DataRow nodeParams = DataRowImpl.create();
    nodeParams.setString("lpn", lpn);
    nodeParams.setString("org_code", orgCode);
    // Resolves the child outer labels below the scanned label through the label tree. The stock
    // query then takes rows whose ext_lpn is one of them.
    List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
    nodeParams.setObject("ext_lpn_list", extLpns);
    StringBuilder query = new StringBuilder();
    query.append("select a.lpn_id,a.lpn,a.lpn_qty,a.qlty_stat \n");
    query.append(",a.mtrl_code,a.sku_code,a.lotno \n");
    query.append(",a.fifo_date ,a.store_code ,a.storeloc_code \n");
    query.append(",c.sku_name \n");
    query.append("from bs_lpn_stock a \n");
    query.append("inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n");
    query.append("left join bs_mtrl_sku_hd c on c.org_code =a.org_code and c.mtrl_code =a.mtrl_code "
        + "and c.sku_code =a.sku_code \n");
    // Only rows with positive quantity that pass these location, type, lock, MSD and quality
    // filters are offered.
    query.append("where a.org_code =:org_code and a.lpn_qty > 0 and a.loc_stat = 1 and a.lpn_type = 2 \n");
    query.append("and a.lpn_lock_type = 0 and a.msd_stat <> 2 and a.qlty_stat <> 1 \n");
    query.append("and a.ext_lpn in (:ext_lpn_list) \n");
    DataTable dataTable = masterDaoHelper.select(query.toString(), nodeParams);
    if (dataTable.isEmpty()) {
      // 如果当前下阶物料无标签则直接返回空
      return result;
    }
    // Restricts the result to materials that still have an uncompleted quantity on this order;
    // params must therefore carry org_code and brw_code.
    DataTable brwMtrlTable = getBrwMtrlUncmpData(params);
    // 外借单明细物料
    Set<String> mtrlSet = brwMtrlTable.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toSet());
    List<DataRowImpl> list = dataTable.stream().filter(row -> mtrlSet.contains(row.getString("mtrl_code")))
        .collect(Collectors.toList());
    if (list.isEmpty()) {
      // 如果当前下阶物料明细不包含在此外借单中则直接返回空
      return result;
    }
    // 加载最大50条
    list = list.stream().limit(50).collect(Collectors.toList());
    // 重新设置
    dataTable.clearRows();
    // The query result is replaced by at most 50 matching rows, and the total size reports this
    // trimmed count rather than the full match count.
    dataTable.addRows(list);
    dataTable.setTotalSize(list.size());
    result.setObject("bs_lpn_stock_table", dataTable);
    return result;
  }

  /**
   * 功能描述: 扫描标签<br>
   */
  public void checkStepScanLpn(DataRow params) {
    analysisLpnQrcode(params);
    // Runs after the QR code has been resolved into lpn, scan_lpn and scan_lpn_type. Type 2 takes
    // the MP path; any other type goes through the single-label checks.
    if (2 == params.getInt("scan_lpn_type")) {
      // 校验是否：MP外借
      this.checkStepScanLpnForPackLpn(params);
    }
    else {
      // 校验是否：连续容器分拆
      this.checkStepScanLpnCommon(params);
    }
  }

  /**
   * 功能描述: MP标签外借保存<br>
   */
  @MasterTransactional
  public void saveByLpnForPackLpn(DataRow params) {
    // Expects the table that checkStepScanLpnForPackLpn stored. The stock service orders the rows,
    // then each label is re-checked and saved in turn within this one transactional call.
    DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
    List<DataRow> bulkList = this.bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(lpnStockTable, params);
    int index = 1;
    for (DataRow row : bulkList) {
      // last_index is set to y only before the final label. For three labels it appears on the
      // third pass, so the all-SEQ tree rebuild in updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut
      // runs once, after every label has been moved.
      if (index == bulkList.size()) {
        params.setString("last_index", "y");
      }
      index++;
      params.setString("lpn_id", row.getString("lpn_id"));
      params.setString("lpn", row.getString("lpn"));
      // lpn_id and lpn are overwritten for each row before re-checking, so each save reads that
      // label's own old_lpn_qty and old_lpn_id.
      this.checkStepScanLpnCommon(params);
      this.saveByLpnForSeqLpn(params);
    }
    params.remove("bs_lpn_stock_table");
  }

  /**
   * 功能描述: 标签外借保存<br>
   */
  @MasterTransactional
  public void saveByLpnForSeqLpn(DataRow params) {
    // Read before anything changes, then passed to saveBsMtrlOptFgDto. That method chooses insert
    // for 0 and otherwise updates using this value as the old opt_times.
    long oldOptTimes = getMtrlOptFgOptTimes(params);

    // 释放动态任务占用关联栈板
    DataRow delTsLpnParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "lpn_id"});
    // Releases any dynamic stock-take task hold on this label before it is moved. The keys are
    // passed with an a prefix.
    this.wmsTsHdCustomService.releaseDynamicTsLpn(delTsLpnParams);
    // 校验是否：MSD物料业务操作
    DataRow oldBsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
    this.autoOperateMsdMtrl(params, oldBsLpnStockRow);

    // Source type 128 is a default, applied only when the caller supplied none.
    if (params.notExistsOrIsEmpty("opt_src_type")) {
      params.setInt("opt_src_type", 128);
    }
    // 分拆循环
    String finalLpnId = params.getString("lpn_id");
    // By default the whole label is lent at its current quantity, and the branches below narrow
    // this. For example, old_lpn_qty 10 and select_brw_qty 4 give finalOutQty 4 and the split
    // label's id. A split_brw_qty of 3 would take priority over both.
    BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
    if (params.existsAndNotNull(SPLIT_BRW_QTY)) {
      // 进行赋值分拆的记录，如果分拆数量不为空的话，不管外借数量为多少，都优先分拆库存
      finalOutQty = params.getNumeric(SPLIT_BRW_QTY);
      finalLpnId = this.saveBySplitLpn(params, finalOutQty);
    }
    // When no split_brw_qty is given and old_lpn_qty >= select_brw_qty, the label is split by
    // select_brw_qty. With equal quantities, saveBySplitLpn keeps the same label instead of
    // splitting.
    else if (params.existsAndNotNull("select_brw_qty")
        && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_brw_qty")) >= 0) {
      // 原标签数量不小于外借数量时，按外借数量将标签外借出来
      finalOutQty = params.getNumeric("select_brw_qty");
      finalLpnId = this.saveBySplitLpn(params, finalOutQty);
    }

    // 必要数据赋值
    DataRow saveParams = DataRowImpl.create();
    // Only non-blank keys are copied, so absent flags such as pack_lpn_out_flag or last_index stay
    // absent in saveParams. The later existsAndNotEmpty tests therefore give the same answers
    // there as on params.
    BsUtils.copyNotBlankValue(params, saveParams,
        new String[] {"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type",
            "pack_lpn_out_flag", "mn_code", "main_code", "sel_sku_code", "brw_code", "max_need_qty", "last_index",
            "scan_lpn", "is_all_seq_lpn"});
    // The header is read once here and stored, so updateWmsBrwDto can compare its old statuses
    // after the detail update.
    DataRow wmsBrwRow = this.checkHelper.checkData("wms_brw_hd", saveParams, 1L);
    saveParams.setObject("wms_brw_row", wmsBrwRow);
    saveParams.setString("lpn_id", finalLpnId);

    // Stock is reloaded by finalLpnId, which after a split is the new label, so every following
    // update acts on the lent part only.
    DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
    saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
    // After a split, the new label becomes the old_lpn_id key for the stock update, and its own
    // quantity replaces old_lpn_qty.
    if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
      saveParams.setString("old_lpn_id", finalLpnId);
      saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
    }
    // lpn_qty carries the lent quantity into the detail, queue and transfer updates; final_lpn_qty
    // reports it back to the client.
    saveParams.setNumeric("lpn_qty", finalOutQty);
    params.setNumeric("final_lpn_qty", finalOutQty);

    saveParams.setInt("doc_src_type", 2);
    saveParams.setString("evt_code", "EVT_WMS00067");
    // The four updates that follow depend on their order. The stock update stores stock_update_row
    // for the queue log. The wms_brw_lpn insert stores wms_brw_mtrl_row for the detail update. The
    // header update re-queries uncompleted details, so it must come after the detail update.
    saveParams.setString("ref_trx_code", saveParams.getString("brw_code"));

    // 更新标签库存
    updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
    // wms_brw_lpn插入
    insertWmsBrwLpnRow(saveParams, bsLpnStockRow);
    // 更新外借明细wms_brw_mtrl
    updateWmsBrwMtrlRow(saveParams, bsLpnStockRow);
    // 外借单wms_brw_hd更新
    updateWmsBrwDto(saveParams);

    params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));

    // These values come from bsLpnStockRow, which the stock update may have changed in memory
    // (lpn, lpn_type), so the queue and logs carry the label as it now stands.
    saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
    saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
    saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
    saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
    saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
    saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
    saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
    saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
    // trx_type and opt_src_type are fixed here, whatever default params held earlier.
    saveParams.setString("trx_type", "WMS0026");
    saveParams.setInt("opt_src_type", 128);
    saveParams.setString("ref_trx_code", params.getString("brw_code"));

    // 外借事件处理，插入：ioqueue物料异动，storetran仓别异动，bslog物料异动
    addBsQueueAndMtrlTranAndLogByMn(saveParams, bsLpnStockRow);
    // Stored so that the custom save hook below receives it together with the other save values.
    saveParams.setLong("old_opt_times", oldOptTimes);
    // 更新bs_mtrl_opt_fg
    saveBsMtrlOptFgDto(saveParams, oldOptTimes);

    // The custom save hook runs after all writes of this method.
    checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForBrwOutApi(saveParams));
    // 返回结果表
    DataRow newBrwRow = this.checkHelper.checkData("wms_brw_hd", params, 1L);
    params.setInt("brw_audit_stat", newBrwRow.getInt("brw_audit_stat"));
    params.setString("cur_hd_cmp_out",
        BsUtils.convertBooleanToYN(newBrwRow.getInt("brw_out_stat") == 2));
    params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
    DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
    params.setString("mtrl_code", bsMtrlRow.getString("mtrl_code"));
    params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
    params.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
    // sku_code is returned only for materials with is_use_sku = y; otherwise the value set during
    // the scan step stays in params.
    if (StringUtils.equals("y", bsMtrlRow.getString("is_use_sku"))) {
      params.setString("sku_code", bsLpnStockRow.getString("sku_code"));
    }
    params.setString("lotno", bsLpnStockRow.getString("lotno"));
  }

  /**
   * 功能描述: insert bs_queue and bs_mtrl_tran<br>
   */
  private void addBsQueueAndMtrlTranAndLogByMn(DataRow saveParams, DataRow bsLpnStockRow) {
    BigDecimal lpnQty = saveParams.getNumeric("lpn_qty");
    // 插入IOQueue
    DataRow queueParams = CaseSensitiveDataRowImpl.create();
    BsUtils.copyNotBlankValue(saveParams, queueParams, new String[] {"org_code", "mtrl_code", "trx_type",
        "store_code", "opt_src_type", "lpn_id", "lpn", "erp_lotno", "sku_code", "ref_trx_code"});
    queueParams.setNumeric("quantity", lpnQty);
    DataRow newParamOutRow = DataRowImpl.create();
    this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);
    // A location transfer with io_type 2 is written only when the label had a storage location.
    // bsLpnStockRow still holds that value in memory even though the stock update cleared it in
    // the table.
    if (StringUtils.isNotEmpty(bsLpnStockRow.getString("storeloc_code"))) {
      // 仓别异动
      DataRow tranParams = BsUtils.deepCopyColumnValueRow(saveParams,
          new String[] {"org_code", "mtrl_code", "store_code", "lpn", "lpn_id", "opt_src_type", "ref_trx_code"});
      tranParams.setInt("io_type", 2);
      tranParams.setNumeric("trx_qty", lpnQty);
      tranParams.setString("storeloc_code", bsLpnStockRow.getString("storeloc_code"));
      this.wmsQueueCommonService.insertBsStorelocTranDto(tranParams);
    }
    // stock_update_row is stored by updateBsLpnStockDtoAndLpnTree, so that method must have run
    // first; its changed columns are attached to the log.
    DataRow stockUpdateRow = saveParams.getObject("stock_update_row", DataRow.class);
    // bs_log
    BsLogDto bsLogDto = new BsLogDto();
    bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
    bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
    bsLogDto.getBody().setString("lpn_id", saveParams.getString("lpn_id"));
    bsLogDto.getBody().setString("lpn", bsLpnStockRow.getString("lpn"));
    bsLogDto.getBody().setString("mtrl_code", saveParams.getString("mtrl_code"));
    // This save does not change lpn_qty, so the before and after quantities in the log take the
    // same stock value.
    bsLogDto.getBody().setNumeric("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
    bsLogDto.getBody().setNumeric("lpn_qty_bf", bsLpnStockRow.getNumeric("lpn_qty"));
    if (saveParams.existsAndNotEmpty("ref_trx_code")) {
      bsLogDto.getBody().setString("ref_trx_code", saveParams.getString("ref_trx_code"));
    }
    bsLogDto.add("bs_lpn_stock").addAll(stockUpdateRow);
    this.bsService.insertBsLog(bsLogDto);
  }

  /**
   * 功能描述: 新增或更新bs_mtrl_opt_fg<br>
   */
  private void saveBsMtrlOptFgDto(DataRow params, long oldOptTimes) {
    // Zero means getMtrlOptFgOptTimes found no row for this organization, borrow code and
    // material, so a row starting at 1 is inserted. Otherwise opt_times goes from n to n+1 (for
    // example 3 to 4), with the read value given as old_opt_times.
    if (oldOptTimes == 0) {
      DataRow insertRow = BsUtils.deepCopyColumnValueRow(params, new String[] {"org_code", "mtrl_code"});
      insertRow.setString("ref_code", params.getString("brw_code"));
      insertRow.setInt("opt_times", 1);
      this.masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertRow);
    }
    else {
      DataRow updRow = DataRowImpl.create();
      BsUtils.setOldColumnCodeAndValueFromRow(updRow, params, new String[] {"org_code", "mtrl_code"});
      updRow.setObject("old_ref_code", params.getString("brw_code"));
      updRow.setObject("old_opt_times", oldOptTimes);
      updRow.setObject("opt_times", oldOptTimes + 1);
      this.masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
    }
  }

  /**
   * 功能描述: get base data <br>
   */
  private DataTable getBrwMtrlBaseData(DataRow params) {
    DataRow queryParams =
        BsUtils.deepCopyColumnValueRow(params, new String[] {"org_code", "brw_code"});
    // store_code defaults to an empty string so every row gets a value. setStorelocCode adds the
    // store filter only when it is non-empty.
    String storeCode = DataRowUtils.getStringOrDef(params, "store_code", "");

    // The blank store_code and storeloc_code columns are placeholders, filled afterwards per row.
    String sql =
        "select a.*,b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,m.munit_name,'' store_code,'' storeloc_code \n"
            + "from wms_brw_mtrl a \n"
            + "left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code"
            + " \n"
            + "left join vi_bs_munit m on b.org_code = m.org_code and b.munit = m.munit"
            + " \n"
            + "where a.org_code=:org_code and a.brw_code=:brw_code \n";
    DataTable mtrlData = this.masterDaoHelper.select(sql, queryParams);
    mtrlData.forEach(row -> row.setString("store_code", storeCode));
    return mtrlData;
  }

  /**
   * 功能描述: 外借单据更新<br>
   */
  private void updateWmsBrwDto(DataRow saveParams) {
    // Must run after the detail update: an empty uncompleted list means every detail is fully
    // picked, which gives out status 2; otherwise the status is 1.
    DataTable brwMtrlData = getBrwMtrlUncmpData(saveParams);
    DataRow wmsBrwRow = saveParams.getObject("wms_brw_row", DataRow.class);
    int oldBrwOutStat = wmsBrwRow.getInt("brw_out_stat");
    int oldBrwInStat = wmsBrwRow.getInt("brw_in_stat");
    // 明细全部领取完成时为2，否则为1
    int newBrwOutStat = brwMtrlData.isEmpty() ? 2 : 1;
    DataRow updateRow = DataRowImpl.create();

    // Writes only when the out status changes or the in status is 3. For example, old out 1 with
    // details still uncompleted and in status 0 writes nothing, because the in-status branches sit
    // inside this condition.
    if (oldBrwOutStat != newBrwOutStat || 3 == oldBrwInStat) {
      updateRow.setInt("old_brw_out_stat", oldBrwOutStat);
      updateRow.setInt("brw_out_stat", newBrwOutStat);
      // In status 3 becomes 2 and 0 becomes 1; any other in status is left as it is.
      if (3 == oldBrwInStat) {
        updateRow.setInt("old_brw_in_stat", oldBrwInStat);
        updateRow.setInt("brw_in_stat", 2);
      }
      if (0 == oldBrwInStat) {
        updateRow.setInt("old_brw_in_stat", oldBrwInStat);
        updateRow.setInt("brw_in_stat", 1);
      }
    }
    // old_org_code and old_brw_code key the header update. A document log then records the changed
    // columns under event EVT_WMS00067.
    if (!updateRow.isEmpty()) {
      BsUtils.setOldColumnCodeAndValueFromRow(updateRow, wmsBrwRow, new String[] {"org_code",
          "brw_code"});
      this.masterDaoHelper.updateTable("wms_brw_hd", updateRow);
      // 插入单据日志
      BsLogDto bsLogDto = new BsLogDto();
      bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(wmsBrwRow, "org_code"));
      bsLogDto.getBody().setString("evt_code", "EVT_WMS00067");
      bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(wmsBrwRow, "brw_code"));
      bsLogDto.getBody().setInt("doc_src_type", 2);
      bsLogDto.add("wms_brw_hd").addAll(updateRow);
      this.bsService.insertBsDocLog(bsLogDto);
    }
  }

  /**
   * Builds a bs_log entry for a label from stock_update_row, with the same body as the log part of
   * addBsQueueAndMtrlTranAndLogByMn.
   */
  private void addBsLogDtoByBrw(DataRow saveParams, DataRow bsLpnStockRow) {
    DataRow stockUpdateRow = saveParams.getObject("stock_update_row", DataRow.class);
    BsLogDto bsLogDto = new BsLogDto();
    bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
    bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
    bsLogDto.getBody().setString("lpn_id", saveParams.getString("lpn_id"));
    bsLogDto.getBody().setString("lpn", bsLpnStockRow.getString("lpn"));
    bsLogDto.getBody().setString("mtrl_code", saveParams.getString("mtrl_code"));
    bsLogDto.getBody().setNumeric("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
    bsLogDto.getBody().setNumeric("lpn_qty_bf", bsLpnStockRow.getNumeric("lpn_qty"));
    if (saveParams.existsAndNotEmpty("ref_trx_code")) {
      bsLogDto.getBody().setString("ref_trx_code", saveParams.getString("ref_trx_code"));
    }
    bsLogDto.add("bs_lpn_stock").addAll(stockUpdateRow);
    this.bsService.insertBsLog(bsLogDto);
  }

  /**
   * 功能描述: 更新外借明细<br>
   */
  private void updateWmsBrwMtrlRow(DataRow saveParams, DataRow bsLpnStockRow) {
    // 物料明细信息
    DataRow brwMtrlRow = saveParams.getObject("wms_brw_mtrl_row", DataRow.class);
    // 外借数量
    BigDecimal lpnQty = saveParams.getNumeric("lpn_qty");
    // wms_brw_mtrl_row is placed on saveParams by insertWmsBrwLpnRow, so that call must come
    // first. The lent quantity moves from uncompleted to completed: uncmp 10, cmp 0 and lent 4
    // give uncmp 6 and cmp 4, with the read values passed as old values.
    DataRow updateRow = DataRowImpl.create();
    BsUtils.setOldColumnCodeAndValueFromRow(updateRow, brwMtrlRow, new String[] {"org_code",
        "brw_code", "seq", "brw_uncmp_qty", "brw_cmp_qty"});
    updateRow.setNumeric("brw_uncmp_qty",
        NumberUtils.subtract(brwMtrlRow.getNumeric("brw_uncmp_qty"), lpnQty));
    updateRow.setNumeric("brw_cmp_qty",
        NumberUtils.add(brwMtrlRow.getNumeric("brw_cmp_qty"), lpnQty));
    this.masterDaoHelper.updateTable("wms_brw_mtrl", updateRow);
  }

  /**
   * 功能描述: 插入外借标签记录 wms_brw_lpn<br>
   */
  private void insertWmsBrwLpnRow(DataRow saveParams, DataRow bsLpnStockRow) {
    // The order detail is found by the lent label's material, and its seq keys the new wms_brw_lpn
    // row.
    String queryWmsBrwMtrlSql =
        "select org_code,brw_code,seq,brw_qty,brw_uncmp_qty, brw_cmp_qty,"
            + "brw_back_qty from wms_brw_mtrl \n"
            + "where org_code =:org_code and brw_code=:brw_code and mtrl_code =:mtrl_code \n";
    DataRow queryParams =
        BsUtils.deepCopyColumnValueRow(saveParams, new String[] {"org_code", "brw_code"});
    queryParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
    DataRow brwMtrlRow = this.masterDaoHelper.selectOne(queryWmsBrwMtrlSql, queryParams);
    DataRow insertRow =
        BsUtils.deepCopyColumnValueRow(brwMtrlRow, new String[] {"org_code", "brw_code", "seq"});
    insertRow.setString("lpn_id", saveParams.getString("lpn_id"));
    insertRow.setString("out_storeloc_code", bsLpnStockRow.getString("storeloc_code"));
    // Stored for updateWmsBrwMtrlRow, which computes the new quantities from the values fetched
    // here.
    saveParams.setObject("wms_brw_mtrl_row", brwMtrlRow);
    this.masterDaoHelper.insertTable("wms_brw_lpn", insertRow);
  }

  /**
   * 功能描述: 更新标签库存及标签树<br>
   */
  private void updateBsLpnStockDtoAndLpnTree(DataRow saveParams, DataRow bsLpnStockRow) {
    // old_lpn_id, the lent label after any split, keys the update; the current lpn, lock type and
    // lock code are added as old values.
    DataRow updRow = BsUtils.deepCopyColumnValueRow(saveParams, new String[] {"old_lpn_id"});
    BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow,
        new String[] {"lpn", "lpn_lock_type", "ref_lock_code"});
    // Lending clears the storage location and the outer label, and sets lock type 9 with the
    // borrow code as ref_lock_code. The branches below may put an ext_lpn back.
    if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
      updRow.setNull("storeloc_code");
      updRow.setObject("old_storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
    }
    updRow.setNull("ext_lpn");
    updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
    updRow.setInt("lpn_lock_type", 9);
    updRow.setString("ref_lock_code", saveParams.getString("brw_code"));

    // An outer label scanned by the user becomes the new parent.
    if (saveParams.existsAndNotEmpty("ext_lpn")) {
      updRow.setObject("ext_lpn", saveParams.getString("ext_lpn"));
      updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
    }
    // 整包外借时保留原外层标签
    if (saveParams.existsAndNotEmpty("pack_lpn_out_flag")
        && "y".equals(saveParams.getString("pack_lpn_out_flag"))) {
      // Whole-pack lending keeps the original parent, overriding any scanned ext_lpn.
      updRow.setObject("ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
    }
    // 需要新生成标签信息
    else if (saveParams.existsAndNotNull("new_lpn_type")) {
      // 转MP标签
      if (2 == saveParams.getInt("new_lpn_type")) {
        // A new MP label becomes the parent, and the stock is converted to lpn_type 2 both in the
        // update and in the in-memory row that later steps read.
        updRow.setObject("ext_lpn", saveParams.getObject("new_lpn"));
        updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
        if (2 != bsLpnStockRow.getInt("lpn_type")) {
          updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
          updRow.setObject("lpn_type", 2);
          bsLpnStockRow.setObject("lpn_type", 2);
        }
      }
      else if (NumberUtils.equal(saveParams.getNumeric("old_lpn_qty"),
          saveParams.getNumeric("lpn_qty"))) {
        // 全部库存都需要打印新标签
        updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
        // A new simple label replaces the stock's lpn only when the whole label quantity is lent
        // (old_lpn_qty equals lpn_qty, for example 10 of 10); the type is then set to 1.
        updRow.setObject("lpn", saveParams.getObject("new_lpn"));
        bsLpnStockRow.setString("lpn", updRow.getString("lpn"));
        if (1 != bsLpnStockRow.getInt("lpn_type")) {
          updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
          updRow.setObject("lpn_type", 1);
          bsLpnStockRow.setObject("lpn_type", 1);
        }
      }
    }
    // An explicitly empty storeloc_code in params also clears the location.
    if (saveParams.existsAndIsEmpty("storeloc_code")) {
      // 如果是空值的时候需要清空
      updRow.setNull("storeloc_code");
      BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] {"storeloc_code"});
    }
    // For a type-2 stock with a parent, the stock's lpn takes the parent's value, in the update
    // and in memory.
    if (updRow.existsAndNotEmpty("ext_lpn") && 2 == bsLpnStockRow.getInt("lpn_type")) {
      updRow.setObject("lpn", updRow.getObject("ext_lpn"));
      updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
      bsLpnStockRow.setString("lpn", updRow.getString("ext_lpn"));
    }
    // Whenever the stock has a location, it is cleared here with the stock value as the old value,
    // whatever the earlier branches set.
    if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
      // 用库存的库位记录
      BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] {"storeloc_code"});
      updRow.setNull("storeloc_code");
    }
    // The copy drops lpn and ext_lpn when they equal their old values, so unchanged columns are
    // not written. updRow keeps them for the log and the tree logic below.
    DataRow newUpdRow = DataRowImpl.create();
    newUpdRow.addAll(updRow);
    if (StringUtils.equals(this.getStringOrDefaultBlank(newUpdRow, "lpn"),
        this.getStringOrDefaultBlank(newUpdRow, "old_lpn"))) {
      newUpdRow.remove("lpn");
    }
    if (StringUtils.equals(this.getStringOrDefaultBlank(newUpdRow, "ext_lpn"),
        this.getStringOrDefaultBlank(newUpdRow, "old_ext_lpn"))) {
      newUpdRow.remove("ext_lpn");
    }

    this.masterDaoHelper.updateTable("bs_lpn_stock", newUpdRow);
    // ims_log uses the in-memory row, so a replaced lpn is already visible in it.
    insertImsLog(saveParams, bsLpnStockRow);
    saveParams.setObject("stock_update_row", updRow);
    // Whole-pack and all-SEQ lending hand the tree and registration work to the pack method;
    // otherwise this single label's tree links are adjusted here.
    if (isAllSeqLpn(saveParams) || this.isPackLpnOut(saveParams)) {
      // 整包外借或全部为SEQ标签时，更新标签树与标签注册信息
      updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(saveParams);
    }
    else {
      DataRow treeRow = DataRowImpl.create();
      treeRow.setString("org_code", saveParams.getString("org_code"));
      // With a scanned parent, that parent is registered in the tree. If the stock's new parent
      // differs from it, as with a new MP label, the new parent is placed under the scanned one.
      if (saveParams.existsAndNotEmpty("ext_lpn")) {
        treeRow.setString("ext_lpn", saveParams.getString("ext_lpn"));
        if (updRow.existsAndNotEmpty("ext_lpn")
            && !updRow.getString("ext_lpn").equals(saveParams.getString("ext_lpn"))) {
          // 新外层标签与传入的外层标签不同时，将新外层标签挂到传入的外层标签下
          treeRow.setString("lpn", updRow.getString("ext_lpn"));
        }
        this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
      }
      else if (updRow.existsAndNotEmpty("ext_lpn")
          && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))) {
        // Without a scanned parent, a changed new parent is registered in the tree on its own.
        treeRow.setString("ext_lpn", updRow.getString("ext_lpn"));
        this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
      }
      DataRow delTreeRow = DataRowImpl.create();
      delTreeRow.setString("org_code", saveParams.getString("org_code"));
      // The old parent relation is deleted when the label has lost its parent or moved to a
      // different one.
      if (updRow.notExistsOrIsEmpty("ext_lpn")) {
        if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
          delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
          this.bsLpnCommonService.deletePackRelationForMp(delTreeRow);
        }
      }
      else {
        if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")
            && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))) {
          delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
          this.bsLpnCommonService.deletePackRelationForMp(delTreeRow);
        }
      }
      // Every node in the tree of the new parent has its registration updated.
      if (updRow.existsAndNotEmpty("ext_lpn")) {
        updateBsLpnRegForExtLpn(saveParams, bsLpnStockRow.getString("org_code"),
            updRow.getString("ext_lpn"));
      }
      // 更新标签状态至已使用
      if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
        // The lent label's own registration, if it exists and is unused, is marked used by the
        // current user at the server time.
        DataRow bsLpnRegRow = this.checkHelper.checkData("bs_lpn_reg", bsLpnStockRow, 0L);
        if (bsLpnRegRow != null && "n".equals(bsLpnRegRow.getString("is_lpn_used"))) {
          DataRow updateRow = DataRowImpl.create();
          updateRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
          updateRow.setObject("is_lpn_used", "y");
          updateRow.setObject("old_is_lpn_used", "n");
          updateRow.setObject("used_by", this.requestHelper.getUser().getUserCode());
          updateRow.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
          updateRow.setObject("used_date", this.masterDaoHelper.getServerDateTime());
          updateRow.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
          this.masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
        }
      }
    }
  }

  /**
   * 功能描述: 整包外借或全部为SEQ标签外借时，更新标签树与标签注册信息。<br>
   */
  private void updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(DataRow saveParams) {
    // Repeats the caller's condition, so the method does nothing unless the lending is whole-pack
    // or all-SEQ.
    if (!isAllSeqLpn(saveParams) && !this.isPackLpnOut(saveParams)) {
      return;
    }
    // For all-SEQ lending, the tree is rebuilt only on the last label of the loop in
    // saveByLpnForPackLpn, which is marked by last_index.
    if (isAllSeqLpn(saveParams) && saveParams.notExists("last_index")) {
      return;
    }
    String orgCode = saveParams.getString("org_code");
    String scanLpn = saveParams.getString("scan_lpn");
    String topExtLpn = "";
    String clearExtLpn = "";

    DataRow treeRow = DataRowImpl.create();
    treeRow.setString("org_code", orgCode);
    // Whole-pack lending: the scanned pack is placed under the scanned ext_lpn, or detached from
    // its previous parent when none was given. The previous parent's relation is then cleared, and
    // registrations are updated from the topmost resulting node.
    if (this.isPackLpnOut(saveParams)) {
      topExtLpn = scanLpn;
      DataRow oldBsLpnTreeRow = this.bsLpnCommonService.getBsLpnTreeDataRow(scanLpn, orgCode);
      if (oldBsLpnTreeRow != null) {
        clearExtLpn = oldBsLpnTreeRow.getString("ext_lpn");
      }
      if (saveParams.existsAndNotEmpty("ext_lpn")) {
        String extLpn = saveParams.getString("ext_lpn");
        treeRow.setString("ext_lpn", extLpn);
        treeRow.setString("lpn", scanLpn);
        this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
        topExtLpn = extLpn;
      }
      else {
        if (StringUtils.isNotBlank(clearExtLpn)) {
          treeRow.setNull("ext_lpn");
          treeRow.setString("lpn", scanLpn);
          this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
        }
      }
    }
    else {
      // All-SEQ lending: a scanned outer label is registered as a node without a child, and the
      // scanned label's own relations are cleared.
      if (saveParams.existsAndNotEmpty("ext_lpn")) {
        String extLpn = saveParams.getString("ext_lpn");
        treeRow.setString("ext_lpn", extLpn);
        treeRow.setNull("lpn");
        this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
        topExtLpn = extLpn;
      }
      clearExtLpn = scanLpn;
    }
    // A blank clearExtLpn, for example a pack that had no previous parent, skips the delete.
    this.deletePackRelationForMp(orgCode, clearExtLpn);
    updateBsLpnRegForExtLpn(saveParams, orgCode, topExtLpn);
  }

  private void deletePackRelationForMp(String orgCode, String clearExtLpn) {
    // Deletes only when both the organization and the outer label are non-blank.
    if (StringUtils.isNotBlank(orgCode) && StringUtils.isNotBlank(clearExtLpn)) {
      DataRow delTreeRow = DataRowImpl.create();
      delTreeRow.setString("org_code", orgCode);
      delTreeRow.setString("ext_lpn", clearExtLpn);
      this.bsLpnCommonService.deletePackRelationForMp(delTreeRow);
    }
  }

  protected void updateBsLpnRegForExtLpn(DataRow saveParams, String orgCode, String lpn) {
    // Loads every node of the tree containing lpn and updates each registration row. lpn_loc_stat
    // goes from 1 to 2 only when the overridable hook allows it, and unused labels become used.
    // Rows with nothing to change are not written.
    if (StringUtils.isBlank(lpn)) {
      return;
    }
    DataRow nodeParams = DataRowImpl.create();
    nodeParams.setString("lpn", lpn);
    nodeParams.setString("org_code", orgCode);
    List<String> extLpns = this.bsLpnCommonService.getAllNodeLpnsForOneOfNode(nodeParams);
    if (extLpns == null || extLpns.size() <= 0) {
      return;
    }
    DataRow lpnParams = DataRowImpl.create();
    lpnParams.setObject("lpn_list", extLpns);
    String sql =
        "select lpn_loc_stat,lpn,is_lpn_used,used_by,used_date from bs_lpn_reg where lpn in (:lpn_list)";
    DataTable lpnDataTable = this.masterDaoHelper.select(sql, lpnParams);
    if (lpnDataTable.isEmpty()) {
      return;
    }
    lpnDataTable.forEach(row -> {
      DataRow updRow = DataRowImpl.create();
      if (this.isUpdateBsLpnRegOutLocStatFlg(saveParams) && 1 == row.getInt("lpn_loc_stat")) {
        updRow.setObject("old_lpn_loc_stat", 1);
        updRow.setObject("lpn_loc_stat", 2);
      }
      if ("n".equals(row.getString("is_lpn_used"))) {
        updRow.setObject("old_is_lpn_used", "n");
        updRow.setObject("is_lpn_used", "y");
        // User and date are filled only when they were null, so existing values are kept when a
        // label is marked used.
        if (row.isNull("used_by")) {
          updRow.setNull("old_used_by");
          updRow.setObject("used_by", this.requestHelper.getUser().getUserCode());
        }
        if (row.isNull("used_date")) {
          updRow.setNull("old_used_date");
          updRow.setObject("used_date", this.masterDaoHelper.getServerDateTime());
        }
      }
      // 如果不为空则更新bs_lpn_reg表
      if (!updRow.isEmpty()) {
        updRow.setObject("old_lpn", row.getString("lpn"));
        this.masterDaoHelper.updateTable("bs_lpn_reg", updRow);
      }
    });
  }

  /**
   * 功能描述: 判断是否需要更新标签位置状态。默认不需要，子类可重写。<br>
   */
  protected boolean isUpdateBsLpnRegOutLocStatFlg(DataRow saveParams) {
    return false;
  }

  /**
   * 功能描述: ims_log<br>
   */
  protected void insertImsLog(DataRow params, DataRow bsLpnStockRow) {
    // doc_code is the material by default, the label for mg_type 1, and the lot number for mg_type
    // 3 when the stock has one; mg_type 3 with an empty lotno keeps the material.
    DataRow imsLogInsertParams = DataRowImpl.create();
    imsLogInsertParams.setString("log_type", "m");
    String docCode = bsLpnStockRow.getString("mtrl_code");
    // mg_type is fetched from the material master only when params lacks it, and is then stored on
    // params.
    if (params.notExistsOrIsEmpty("mg_type")) {
      DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
      params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
    }
    int mgType = params.getInt("mg_type");
    if (1 == mgType) {
      docCode = bsLpnStockRow.getString("lpn");
    }
    if (3 == mgType && bsLpnStockRow.existsAndNotEmpty("lotno")) {
      docCode = bsLpnStockRow.getString("lotno");
    }

    imsLogInsertParams.setString("doc_code", docCode);
    this.masterDaoHelper.insertImsLog(imsLogInsertParams);
  }

  /**
   * 功能描述: 传入的标签是否：MP外借<br>
   */
  public boolean isPackLpnOut(DataRow params) {
    if (params.notExistsOrIsEmpty("pack_lpn_out_flag")) {
      return false;
    }
    // Only the exact value y counts; n, r or anything else gives false.
    return "y".equals(params.getString("pack_lpn_out_flag"));
  }

  /**
   * 功能描述: 扫描标签后的数量与分拆校验<br>
   */
  private void checkStepScanLpnAfter(DataRow params) {
    // 已输入外借数量时校验输入数量
    if (params.exists("select_brw_qty")) {
      // An entered quantity takes priority over the split flags; otherwise no split, or an empty
      // split flag, goes straight to saving.
      this.checkInputBrwQty(params);
    }
    else if (params.notExistsOrIsEmpty(SPLIT_FLAG) || "n".equals(params.getString(SPLIT_FLAG))) {
      // 如果不要分拆的话则直接走保存的流程
      params.setString("is_save", "y");
    }
    else if (params.existsAndNotEmpty("not_allow_split") && "y".equals(params.getString("not_allow_split"))) {
      // When splitting is not allowed, the whole label quantity is checked as if it were the split
      // quantity. The temporary key is then removed so the save does not split.
      if (params.notExists(SPLIT_BRW_QTY)) {
        params.setObject(SPLIT_BRW_QTY, params.getObject("old_lpn_qty"));
        this.checkStepScanSplitBrwQty(params);
        params.remove(SPLIT_BRW_QTY);
      }
      else {
        this.checkStepScanSplitBrwQty(params);
      }
    }
    else {
      // A split is needed but no quantity has been given yet: return without is_save so the client
      // asks for split_brw_qty.
      if (params.notExists(SPLIT_BRW_QTY)) {
        return;
      }
      this.checkStepScanSplitBrwQty(params);
    }
  }

  /**
   * 功能描述: 校验输入的分拆数量<br>
   */
  private void checkStepScanSplitBrwQty(DataRow params) {
    // The quantity must be positive, no more than the label stock, and no more than max_input_qty.
    // For example, stock 10 with uncompleted 6 gives a max of 6, so 7 fails the third test.
    BigDecimal splitOutQty = params.getNumeric(SPLIT_BRW_QTY);
    if (NumberUtils.lessEqual(splitOutQty, BigDecimal.ZERO)) {
      throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
          new Object[] {checkHelper.getColumnNameAndValue(params, SPLIT_BRW_QTY, "wms.msg.2382")}));
    }

    // 获取输入的分拆数量判断是否大于当前的标签库存数量
    DataRow lpnStockParams = BsUtils.deepCopyColumnValueRow(params, new String[] {"lpn_id"});
    DataRow lpnStockRow = this.checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);
    BigDecimal stockQty = lpnStockRow.getNumeric("lpn_qty");
    if (NumberUtils.greater(splitOutQty, stockQty)) {
      throw new BusinessException(
          messageHelper.getAsFormat("wms.msg.2410", new Object[] {splitOutQty, NumberUtils.toStr(stockQty)}));
    }
    if (NumberUtils.greater(splitOutQty, params.getNumeric("max_input_qty"))) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.2411",
          new Object[] {splitOutQty, params.getString("mtrl_code"), NumberUtils.toStr(params.getNumeric("max_input_qty"))}));
    }
    // 根据策略判定是打印新标签还是自动打印标签
    int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
    // The default is auto print with no new-label prompt. Strategy 1, or a cnl or olp_cnl split
    // mode, requires a new label from the user.
    params.setString("is_input_new_lpn_qrcode", "n");

    params.setString("lpn_brw_out_way", "auto_print");
    if (1 == bsp007) {
      // 需要手动打印新标签
      params.setString("lpn_brw_out_way", "new_lpn");
      // 校验NEW_LPN_QRCODE新标签
      if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
        // 通知界面输入新标签
        params.setString("is_input_new_lpn_qrcode", "y");
        // Returns without is_save until the client sends new_lpn_qrcode.
        return;
      }
      this.checkStepScanNewLpn(params, lpnStockRow);
    }
    else if (params.existsAndNotEmpty("seq_lpn_split_model")
        && Arrays.asList("cnl", "olp_cnl").contains(params.getString("seq_lpn_split_model"))) {
      params.setString("lpn_brw_out_way", "new_lpn");
      // 校验NEW_LPN_QRCODE新标签
      if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
        // 通知界面输入新标签
        params.setString("is_input_new_lpn_qrcode", "y");
        return;
      }
      this.checkStepScanNewLpn(params, lpnStockRow);
    }
    // 其他需要保存
    params.setString("is_save", "y");
  }

  /**
   * 功能描述: 用户扫描新标签<br>
   */
  private void checkStepScanNewLpn(DataRow params, DataRow lpnStockRow) {
    // is_skip_check_new_lpn = y returns early, so new_lpn and new_lpn_type are not set by this
    // method.
    boolean isSkipCheckNewLpn = params.existsAndNotEmpty("is_skip_check_new_lpn")
        && "y".equals(params.getString("is_skip_check_new_lpn"));
    if (isSkipCheckNewLpn) {
      return;
    }
    DataRow checkParams = DataRowImpl.create();
    checkParams.setString("lpn_qrcode", params.getString("new_lpn_qrcode"));
    checkParams.setString("org_code", params.getString("org_code"));

    // The new code is parsed on its own row so that the scanned label's lpn and type in params
    // stay untouched.
    analysisLpnQrcode(checkParams);
    params.setString("new_lpn", checkParams.getString("lpn"));
    params.setInt("new_lpn_type", checkParams.getInt("scan_lpn_type"));

    // A new MP label must pass the outer-label checks and may not hold materials with mtrl_spcl 2
    // or 3, or MSD materials. A new simple label is checked by the in-store split service against
    // the old label's sku, lot, supplier and customer.
    if (2 == checkParams.getInt("scan_lpn_type")) {
      // 新标签为MP标签
      DataRow checkExtParams =
          BsUtils.deepCopyColumnValueRow(params, new String[] {"org_code", "brw_code"});
      checkExtParams.setString("ext_lpn", params.getString("new_lpn"));
      this.checkStepScanExtLpn(checkExtParams);
      // 检查MP新标签与原标签物料关系
      DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 1L);
      if (3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl")) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336",
            new Object[] {params.getString("new_lpn"), params.getString("mtrl_code"),
                columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))}));
      }
      if ("y".equals(bsMtrlRow.getString("is_msd"))) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337",
            new Object[] {params.getString("new_lpn"), params.getString("mtrl_code")}));
      }
      DataRow checkLpnParams = DataRowImpl.create();
      checkLpnParams.setString("ext_lpn", params.getString("new_lpn"));
      checkLpnParams.setString("mtrl_code", params.getString("mtrl_code"));
      this.bsLpnCommonService.checkPackAndMtrlRelation(checkLpnParams);
    }
    else {
      // 新标签为简单标签
      DataRow splitCheckParams = DataRowImpl.create();
      splitCheckParams.setString("old_lpn", params.getString("lpn"));
      splitCheckParams.setString("new_lpn_qrcode", params.getString("new_lpn_qrcode"));
      splitCheckParams.setString("org_code", params.getString("org_code"));
      splitCheckParams.setString("mtrl_code", params.getString("mtrl_code"));
      splitCheckParams.setString("old_lpn_sku_code", lpnStockRow.getString("sku_code"));
      splitCheckParams.setString("old_lpn_lotno", lpnStockRow.getString("lotno"));
      splitCheckParams.setString("old_lpn_sup_code", lpnStockRow.getString("sup_code"));
      splitCheckParams.setString("old_lpn_cust_code", lpnStockRow.getString("cust_code"));
      // 根据传入数据判断新标签是否可用
      this.wmsInStorePartByLpnService.checkStepScanNewLpn(splitCheckParams);
    }
  }

  /**
   * 功能描述: 扫描MP标签<br>
   */
  private void checkStepScanLpnForPackLpn(DataRow params) {
    // Only the all-SEQ case moves on to saving. The user must first confirm whole-pack lending
    // through a pack_lpn_out_flag confirmation, then the child stock table is stored for
    // saveByLpnForPackLpn.
    DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);
    if (isAllSeqLpn(params)) {
      // 全部为SEQ标签时需确认整包外借
      if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
        throw new ClientConfirmException("pack_lpn_out_flag",
            messageHelper.getAsFormat("wms.msg.0954", new Object[] {params.getString("scan_lpn")}));
      }
      // 为全部标签外借赋值
      params.setObject("bs_lpn_stock_table", lpnStockTable);
      params.setString("is_save", "y");
      return;
    }
  }

  /**
   * 功能描述: checkStepScanLpnForPackLpnCommon <br>
   */
  private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
    // Fails when the pack has no child outer labels, has no stock below them, or has none of that
    // stock with loc_stat 1.
    String orgCode = params.getString("org_code");
    // 包装标签
    String lpn = params.getString("scan_lpn");
    // 取得当前标签的的下阶标签
    DataRow nodeParams = DataRowImpl.create();
    nodeParams.setString("lpn", lpn);
    nodeParams.setString("org_code", orgCode);
    List<String> extLpns = this.bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
    if (CollectionUtils.isEmpty(extLpns)) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006",
          new Object[] {messageHelper.getColumn("lpn"), lpn}));
    }
    nodeParams.setObject("ext_lpn_list", extLpns);
    String query =
        "select a.org_code,a.lpn_id,a.lpn,a.ext_lpn,a.lpn_type,a.lpn_qty,a.init_lqty,a.sup_code "
            + "\n"
            + ",a.mtrl_code,a.sku_code,a.lotno,a.fifo_date,a.loc_stat,a.store_code \n"
            + ",b.is_use_sku,b.pack_qty \n" + "from bs_lpn_stock a \n"
            + "left join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code "
            + "=b.mtrl_code \n" + "where a.ext_lpn in (:ext_lpn_list) and a.org_code=:org_code "
            + "\n";
    DataTable dataTable = this.masterDaoHelper.select(query, nodeParams);
    if (dataTable.isEmpty()) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006",
          new Object[] {messageHelper.getColumn("lpn"), lpn}));
    }
    // 只要当前MP内有一条库存在仓则认为当前标签在仓
    boolean locStatMatch = dataTable.stream().anyMatch(row -> (1 == row.getInt("loc_stat")));
    if (!locStatMatch) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.1234", new Object[] {lpn}));
    }
    // 下阶没有MP标签时视为全部为SEQ标签
    params.setString("is_all_seq_lpn", "n");
    // With no type-2 row below the pack it counts as all-SEQ, and the full stock table is
    // returned. Otherwise at least one row's material must be on the borrow order, and an empty
    // table is returned.
    DataRow packLpnRow =
        dataTable.stream().filter(row -> (2 == row.getInt("lpn_type"))).findAny().orElse(null);
    if (packLpnRow == null) {
      params.setString("is_all_seq_lpn", "y");
      return dataTable;
    }
    // 获取外借单明细map
    DataRow brwMtrlMap = CaseSensitiveDataRowImpl.create();
    DataTable mnMtrlTable = getBrwMtrlBaseData(params);
    mnMtrlTable.forEach(row -> brwMtrlMap.setString(row.getString("mtrl_code"), "y"));
    DataRow hasMtrlRow = dataTable.stream()
        .filter(row -> (brwMtrlMap.exists(row.getString("mtrl_code")))).findAny().orElse(null);
    if (hasMtrlRow == null) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955", new Object[] {lpn,
          messageHelper.getColumn("brw_code"), params.getString("brw_code")}));
    }
    return new DataTable();
  }

  /**
   * 功能描述: 选择MP标签外借方式<br>
   */
  public void checkStepSelectLpnMpOutWay(DataRow params) {
    // new_pack_lpn is accepted when mtrl_spcl is neither 2 nor 3, or when the whole label is lent
    // (old_lpn_qty equals select_brw_qty, with missing values read as zero). For example, spcl 3
    // with 10 of 10 passes, while spcl 3 with 4 of 10 throws wms.msg.1336; MSD materials are still
    // refused for partial lending.
    if ("new_pack_lpn".equals(params.getString("lpn_brw_out_way"))) {
      DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 1L);
      // 检查新MP外借物料是否是合法物料
      if ((3 != bsMtrlRow.getInt("mtrl_spcl") && 2 != bsMtrlRow.getInt("mtrl_spcl"))
          || !NumberUtils.notEqual(this.getNumberOrDefaultZero(params, "old_lpn_qty"),
              this.getNumberOrDefaultZero(params, "select_brw_qty"))) {
        // MSD物料部分外借时不允许新建MP标签
        if ("y".equals(bsMtrlRow.getString("is_msd"))
            && NumberUtils.notEqual(this.getNumberOrDefaultZero(params, "old_lpn_qty"),
                this.getNumberOrDefaultZero(params, "select_brw_qty"))) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337",
              new Object[] {params.getString("ext_lpn"), params.getString("mtrl_code")}));
        }

        params.setString("is_save", "y");
        // Once the way is accepted, ext_lpn must be present.
        this.checkHelper.checkParams(params, "ext_lpn", 3L);
      }
      else {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336",
            new Object[] {params.getString("ext_lpn"), params.getString("mtrl_code"),
                columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))}));
      }
    }
    else if ("auto_print".equals(params.getString("lpn_brw_out_way"))) {
      params.setString("is_save", "y");
    }
    else {
      // Any other way asks the client for a new label code.
      params.setString("is_input_new_lpn_qrcode", "y");
    }
  }

  /**
   * 功能描述: 校验是否：连续容器分拆<br>
   */
  private void checkStepScanLpnForSeqLpn(DataRow params) {
    // 取得 标签库存
    DataRow checkStockParams = DataRowImpl.create();
    // Stock is looked up by lpn, and also by lpn_id when known, together with the borrow code.
    checkStockParams.setString("org_code", params.getString("org_code"));
    checkStockParams.setString("brw_code", params.getString("brw_code"));
    checkStockParams.setString("lpn", params.getString("lpn"));
    if (params.existsAndNotEmpty("lpn_id")) {
      checkStockParams.setString("lpn_id", params.getString("lpn_id"));
    }

    // 数据检查
    checkStockParams.setLong("check_type", 70378412196865L);
    // When the permission check applies, the user and control item 2 are passed, and one more bit
    // is ORed into the check mask.
    if (isCheckUserMtrlPower(params)) {
      checkStockParams.setObject("auser_code", getUserCode());
      checkStockParams.setObject("auser_ctl_item", getAuserCtlItemKey());
      checkStockParams.setLong("check_type",
          checkStockParams.getLong("check_type") | 0x8000000000000L);
    }

    DataRow lpnStockRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(checkStockParams);
    // 判断是否已被盘点任务锁定
    DataRow tsLockRow = this.wmsTsHdCustomService
        .getLpnLockInfo(BsUtils.addColumnCodePrefixA(lpnStockRow, new String[] {"org_code", "lpn_id"}));
    // A label held by a stock-take task, indicated by a returned ts_code, cannot be lent.
    if (tsLockRow != null && tsLockRow.existsAndNotEmpty("ts_code")) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0906",
          new Object[] {getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow),
              tsLockRow.getString("ts_code")}));
    }
    // old_lpn_qty and old_lpn_id record the real stock before the in-memory quantity is replaced
    // below; the save path splits from these values.
    params.setNumeric("old_lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
    params.setString("old_lpn_id", lpnStockRow.getString("lpn_id"));

    // Later checks use the intended lending quantity: select_brw_qty, or split_brw_qty when
    // present, since that one is applied second.
    if (params.exists("select_brw_qty")) {
      lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_brw_qty"));
    }
    if (params.exists("split_brw_qty")) {
      lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_brw_qty"));
    }
    // 检查EXT_LPN与LPN INFO对应关系
    this.checkExtLpnAndLpnRalation(params, lpnStockRow);

    // 外借单与标签对应关系检查
    this.checkStockBrwMtrlExists(params, lpnStockRow);

    // The client's cached selection is replaced by the detail row of the scanned label's material
    // through setRowNum. An order with no uncompleted detail is rejected first.
    DataTable pdaBrwDt =
        params.getObject(WMS_BRW_MTRL_TABLE, DataTable.class);
    DataTable wmsBrwMtrlDt = getBrwMtrlUncmpData(params);
    BusinessAssertion.isFalse(wmsBrwMtrlDt.isEmpty(),
        messageHelper.get("common.not.data.operator"));
    this.setRowNum(pdaBrwDt, wmsBrwMtrlDt, lpnStockRow.getString("mtrl_code"));
    DataRow brwSelectRow = this.getSelectRow(params);
    // 外借单明细物料未领取数量
    BigDecimal brwUnCmpQty = brwSelectRow.getNumeric("brw_uncmp_qty");
    // 标签数量
    BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
    // max_input_qty is the smaller of the uncompleted and label quantities; for example,
    // uncompleted 6 and label 10 give 6.
    BigDecimal maxQty = brwUnCmpQty.min(lpnQty);
    // 最大输入数量
    params.setNumeric("max_input_qty", maxQty);
    // 当前扫描码数量
    params.setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
    // 当前扫描码物料
    params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

    // 判定是否需要分拆
    checkSplitLpn(lpnQty, brwUnCmpQty, params);

    // 赋值
    params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
    params.setString("alpn_id", lpnStockRow.getString("lpn_id"));

    params.setString("sku_code", lpnStockRow.getString("sku_code"));
    params.setString("lotno", lpnStockRow.getString("lotno"));
  }

  /**
   * 功能描述: 判定是否需要分拆<br>
   */
  private void checkSplitLpn(BigDecimal lpnQty, BigDecimal brwUnCmpQty, DataRow params) {
    // A split quantity already given skips the decision, and a label no larger than the
    // uncompleted quantity needs no split.
    if (params.existsAndNotNull(SPLIT_BRW_QTY)) {
      return;
    }
    if (NumberUtils.lessEqual(lpnQty, brwUnCmpQty)) {
      // 不需要分拆
      return;
    }
    String mtrlCode = params.getString("mtrl_code");
    // 全部为SEQ标签时不支持分拆
    if (isAllSeqLpn(params)) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.2390",
          new Object[] {lpnQty, mtrlCode, brwUnCmpQty}));
    }
    // split_flag is y for a scanned label and n for one picked from the list, where the entered
    // quantity drives the split. A label with serial numbers continues only when not_allow_split =
    // y; otherwise wms.msg.2391 is thrown.
    if (NumberUtils.greater(brwUnCmpQty, BigDecimal.ZERO)
        && NumberUtils.greater(lpnQty, brwUnCmpQty)) {
      // 需要分拆
      if (params.existsAndNotNull("select_lpn_id")) {
        // 是在弹出选择标签时进入这里
        params.setString(SPLIT_FLAG, "n");
      }
      else {
        params.setString(SPLIT_FLAG, "y");
      }
      if (!this.bsLpnCommonService.hasSnInBsSnTree(params)) {
        return;
      }
      if (params.existsAndNotEmpty("not_allow_split") && "y".equals(params.getString("not_allow_split"))) {
        return;
      }
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.2391",
          new Object[] {lpnQty, mtrlCode, brwUnCmpQty}));
    }
  }

  /**
   * 功能描述: 输入外借数量时校验<br>
   */
  public void checkInputBrwQty(DataRow params) {
    BigDecimal inputQty = params.getNumeric("select_brw_qty");
    // 需要分拆时以输入数量作为分拆数量
    if (BsUtils.checkColumnEquals(params, SPLIT_FLAG, new Object[] {"y"})) {
      // When a split is flagged, the entered quantity becomes the split quantity that
      // saveByLpnForSeqLpn uses.
      params.setNumeric(SPLIT_BRW_QTY, params.getNumeric("select_brw_qty"));
    }
    // 输入数量校验
    if (NumberUtils.lessEqual(inputQty, BigDecimal.ZERO)) {
      throw new BusinessException(
          messageHelper.getAsFormat("common.column.value.greater.zero", new Object[] {checkHelper
              .getColumnNameAndValue(params, "select_brw_qty", "wms.msg.2382")}));
    }
    // 获取选择的外借明细
    DataRow row = this.checkHelper.checkData("wms_brw_mtrl", this.getSelectRow(params), 1L);

    DataRow lpnStockParams = DataRowImpl.create();
    // A label picked from the list is looked up by id, a scanned one by lpn.
    if (params.existsAndNotEmpty("select_lpn_id")) {
      lpnStockParams.setString("lpn_id", params.getString("select_lpn_id"));
    }
    else {
      lpnStockParams.setString("lpn", params.getString("lpn"));
    }
    DataRow bsLpnStockRow =
        this.checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);
    BigDecimal uncmpQty = row.getNumeric("brw_uncmp_qty");
    BigDecimal lpnQty = bsLpnStockRow.getNumeric("lpn_qty");
    // 输入数量与当前未领取明细数量对比
    if (NumberUtils.greater(inputQty, uncmpQty)) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.2411",
          new Object[] {inputQty, row.getString("mtrl_code"), uncmpQty}));
    }
    // The entered quantity may not exceed the label stock; listed and scanned labels get different
    // messages.
    if (NumberUtils.greater(inputQty, lpnQty)) {
      if (params.existsAndNotEmpty("select_lpn_id")) {
        throw new BusinessException(
            messageHelper.getAsFormat("wms.msg.2409", new Object[] {inputQty, lpnQty}));
      }
      else {
        throw new BusinessException(
            messageHelper.getAsFormat("wms.msg.2410", new Object[] {inputQty, lpnQty}));
      }
    }
    checkStepScanSelectOutQtyAfter(params, bsLpnStockRow);
  }

  /**
   * 功能描述: 输入外借数量后确定外借方式<br>
   */
  private void checkStepScanSelectOutQtyAfter(DataRow params, DataRow lpnStockRow) {
    params.setString("is_input_new_lpn_qrcode", "n");
    // 获取全包下阶MP
    DataRow nodeParams = DataRowImpl.create();
    nodeParams.setString("lpn", lpnStockRow.getString("ext_lpn"));
    nodeParams.setString("org_code", lpnStockRow.getString("org_code"));
    // Looks under the label's parent for in-place, positive stock in the same store, fetching at
    // most two rows. Exactly one row, with the whole quantity lent, means the whole pack is being
    // lent.
    List<String> extLpns = this.bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
    nodeParams.setObject("ext_lpn_list", extLpns);
    nodeParams.setString("store_code", lpnStockRow.getString("store_code"));
    String sql = "select lpn_id from bs_lpn_stock "
        + "where loc_stat=1 and lpn_qty>0 and ext_lpn in (:ext_lpn_list) and store_code"
        + "=:store_code and org_code=:org_code";
    DataTable dataTable = this.masterDaoHelper.selectTop(sql, nodeParams, 2);
    BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");
    if (dataTable.size() == 1 && params.getNumeric("select_brw_qty").compareTo(oldLpnQty) == 0) {
      // 是全包
      if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
        // The user must confirm. The value r continues to choosing the label way, while y falls
        // through to saving.
        throw new ClientConfirmException("pack_lpn_out_flag",
            this.messageHelper.getAsFormat("wms.msg.0954", new Object[] {lpnStockRow.getString("ext_lpn")}));
      }
      if ("r".equals(params.getString("pack_lpn_out_flag"))) {
        if (params.notExistsOrIsEmpty("lpn_brw_out_way")) {
          // 根据策略判定是打印新标签还是自动打印标签
          int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
          // With no parent and strategy 1 the client must supply a new label. Either return here
          // leaves is_save unset, so the client chooses a way first.
          if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
            params.setString("lpn_brw_out_way", "new_lpn");
            // 需要手动打印新标签，通知界面输入新标签
            params.setString("is_input_new_lpn_qrcode", "y");
            return;
          }
          return;
        }
        else if ("new_lpn".equals(params.getString("lpn_brw_out_way"))) {
          // 校验NEW_LPN_QRCODE新标签
          if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
            // 通知界面输入新标签
            params.setString("is_input_new_lpn_qrcode", "y");
            return;
          }
          // 确定是否可用
          this.checkStepScanNewLpn(params, lpnStockRow);
        }
      }

    }
    else {
      if (params.notExistsOrIsEmpty("lpn_brw_out_way")) {
        // 根据策略判定是打印新标签还是自动打印标签
        int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
          params.setString("lpn_brw_out_way", "new_lpn");
          // 需要手动打印新标签，通知界面输入新标签
          params.setString("is_input_new_lpn_qrcode", "y");
          return;
        }
        return;
      }
      else {
        if ("new_lpn".equals(params.getString("lpn_brw_out_way"))) {
          // 校验NEW_LPN_QRCODE新标签
          if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
            // 通知界面输入新标签
            params.setString("is_input_new_lpn_qrcode", "y");
            return;
          }
          // 确定是否可用
          this.checkStepScanNewLpn(params, lpnStockRow);
        }
      }
    }
    // 其他需要保存
    params.setString("is_save", "y");
  }

  /**
   * 功能描述: 业务检查用<br>
   */
  private void checkStockBrwMtrlExists(DataRow params, DataRow lpnStockRow) {
    String lpn = lpnStockRow.getString("lpn");// 当前扫描码
    String mtrlCode = lpnStockRow.getString("mtrl_code");// 当前扫描码物料
    String brwCode = params.getString("brw_code");// 外借单据
    BigDecimal alpnQty = lpnStockRow.getNumeric("lpn_qty");// 当前物料扫描码数量
    // 检查当前外借单明细中是否有该物料
    DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, new String[] {"brw_code"});
    BsUtils.copyNotBlankValue(lpnStockRow, checkParams, new String[] {"org_code", "mtrl_code", "lpn_id", "lpn"});
    String sql =
        "select seq,brw_uncmp_qty from wms_brw_mtrl where brw_code=:brw_code and org_code=:org_code"
            + " and mtrl_code=:mtrl_code";
    // The label's material must appear on the order; the lookup uses brw_code, org_code and
    // mtrl_code.
    DataRow wmsBrwMtrlRow = this.masterDaoHelper.selectOne(sql, checkParams);
    BusinessAssertion.isNotNull(wmsBrwMtrlRow,
        messageHelper.getAsFormat("wms.msg.2383", new Object[] {lpn, mtrlCode, brwCode}));
    BigDecimal brwUnCmpQty = wmsBrwMtrlRow.getNumeric("brw_uncmp_qty");// 外借单未完成数量
    this.checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);

    // 标签数量大于未完成数量时需要分拆
    if (NumberUtils.greater(alpnQty, brwUnCmpQty)) {
      // When the label exceeds the uncompleted quantity, split_flag is y if anything is still
      // uncompleted; otherwise wms.msg.2390 is thrown. For example, label 10 with uncompleted 0
      // throws, and with uncompleted 4 it sets y.
      params.setString(SPLIT_FLAG, BsUtils.convertBooleanToYN(NumberUtils.greater(brwUnCmpQty, BigDecimal.ZERO)));
      if ("n".equals(params.getString(SPLIT_FLAG))) {
        throw new BusinessException(
            messageHelper.getAsFormat("wms.msg.2390", new Object[] {alpnQty, mtrlCode, brwUnCmpQty}));
      }
    }
    // 检查当前标签所对应外借单是否已经扫描该标签
    sql = "select lpn_id from wms_brw_lpn where org_code =:org_code and brw_code =:brw_code and lpn_id"
        + " =:lpn_id ";
    // A label id may be lent only once per order.
    BusinessAssertion.isFalse(this.masterDaoHelper.hasData(sql, checkParams), messageHelper.getAsFormat(
        "common.record.exists.with", new Object[] {checkHelper.getColumnNameAndValue(checkParams, "lpn"),
            checkHelper.getColumnNameAndValue(checkParams, "brw_code")}));

    // 校验分拆时标签是否有序列号信息
    if (BsUtils.checkColumnEquals(params, SPLIT_FLAG, new Object[] {"y"})
        && bsLpnCommonService.hasSnInBsSnTree(params)) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0950",
          new Object[] {params.getString("lpn"), alpnQty, mtrlCode, brwUnCmpQty}));
    }
  }

  /**
   * 功能描述: 检查EXT_LPN与LPN INFO对应关系<br>
   */
  protected void checkExtLpnAndLpnRalation(DataRow params, DataRow lpnStockRow) {
    // Applies only with a scanned outer label. A stock whose lpn equals its ext_lpn, or that has
    // no lpn, is checked against the pack's materials; any other stock is checked as a SEQ label
    // inside the pack.
    if (params.existsAndNotEmpty("ext_lpn")) {
      // MP外借
      if (lpnStockRow.getString("ext_lpn").equals(lpnStockRow.getString("lpn"))
          || lpnStockRow.notExistsOrIsEmpty("lpn")) {
        // 顶层MP,或当前库存没有标签
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ext_lpn", params.getString("ext_lpn"));
        checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        this.bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
      }
      else {
        // 分层MP外借
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ext_lpn", params.getString("ext_lpn"));
        checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        checkParams.setString("seq_lpn", lpnStockRow.getString("lpn"));// SEQ标签检查
        this.bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(checkParams);
      }
    }
  }

  /**
   * 功能描述: 获取当前选择记录<br>
   */
  public DataRow getSelectRow(DataRow params) {
    // Returns the first row; setRowNum keeps the chosen detail at index 0.
    DataTable dataTable = params.getObject(WMS_BRW_MTRL_TABLE, DataTable.class);
    DataRow selRow = dataTable.get(0);
    return selRow;
  }

  /**
   * 功能描述: 扫描外层MP标签<br>
   */
  public void checkStepScanExtLpn(DataRow params) {
    // Without a scanned outer label nothing is checked.
    if (params.existsAndNotEmpty("ext_lpn")) {
      String extLpn = params.getString("ext_lpn");
      this.bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));
      // 检查MP下层标签是否被其他单据占用
      DataRow selParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "brw_code"});
      selParams.setString("lpn_o", extLpn);

      // Without a tree node for the outer label, there are no descendants to check.
      String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
      DataRow oneRow = this.masterDaoHelper.selectOne(sql, selParams);
      if (oneRow == null) {
        return;
      }
      // Appending % to the node_path makes the LIKE match the node itself and every node below it.
      selParams.setString("node_path", oneRow.getString("node_path") + "%");
      StringBuilder query = new StringBuilder();
      query.append(
          "select b.mn_code,b.mn_src_type,max(case when b.lpn_mp_stat=2 then 1 else 0 end ) ld_flg\n");
      query.append("from bs_lpn_stock a\n");
      query.append(
          "inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id\n");
      query.append("where exists(\n");
      query.append(
          "select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x"
              + ".org_code=:aorg_code and x.node_path like :node_path\n");
      query.append(")\n");
      query.append("and a.loc_stat =2\n");
      // Rejects the pack when any out-of-place descendant stock has a bs_mn_lpn entry in states 1,
      // 2, 4 or 6 with an out date within the last 180 days.
      selParams.setDate("mn_out_date",
          CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
      query.append("and b.mn_out_date>=:mn_out_date\n");
      query.append("and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type\n");

      DataRow dsOutRow = this.masterDaoHelper.selectOne(query.toString(), selParams);
      BusinessAssertion.isNull(dsOutRow, messageHelper.getAsFormat("wms.msg.0788", new Object[] {extLpn}));

      query = new StringBuilder();
      // Rejects when any descendant is on an ro line with line state 0 or 1 whose header ro_stat
      // is 1.
      query.append("select 1 from wms_ro_lpn_dt a \n");
      query.append("inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code\n");
      query.append("where exists(\n");
      query.append(
          "select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x"
              + ".org_code=:aorg_code and x.node_path like :node_path\n");
      query.append(")\n");
      query.append("and b.ro_stat =1 ");
      query.append(" and a.ro_lpn_stat in(0,1)\n");
      BusinessAssertion.isFalse(this.masterDaoHelper.hasData(query.toString(), selParams),
          messageHelper.getAsFormat("wms.msg.0966", new Object[] {extLpn}));

      query = new StringBuilder();
      // Rejects when any descendant is on an unconfirmed store confirmation created within the
      // last 180 days.
      query.append("select 1 from wms_store_cfm_dt  a\n");
      query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code "
          + "=b.scfm_code\n");
      query.append("where exists(\n");
      query.append(
          "select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x"
              + ".org_code=:aorg_code and x.node_path like :node_path\n");
      query.append(")\n");
      query.append("and b.is_scfm='n'\n");
      selParams.setDate("created_date",
          CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
      query.append("and a.created_date>=:created_date\n");

      BusinessAssertion.isFalse(this.masterDaoHelper.hasData(query.toString(), selParams),
          messageHelper.getAsFormat("wms.msg.0966", new Object[] {extLpn}));

      query = new StringBuilder();
      // flag is 0 for stock locked with type 9 to this borrow order and 1 otherwise. If any
      // in-place, positive descendant is not locked to this order, the max is 1 and wms.msg.2381
      // is thrown; for example, flags 0 and 1 give 1. No rows at all pass.
      query.append(
          "select max(case when lpn_lock_type = 9 and ref_lock_code =:abrw_code then 0 else 1 end)"
              + " flag from bs_lpn_stock a \n");
      query.append("where exists( \n");
      query.append(
          "select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x"
              + ".org_code=:aorg_code and x.node_path like :node_path\n");
      query.append(") \n");
      query.append("and a.loc_stat=1  and a.lpn_qty>0\n");
      DataRow res = this.masterDaoHelper.selectOne(query.toString(), selParams);
      if (res != null && NumberUtils.equal(res.getNumeric("flag"), BigDecimal.ONE)) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.2381",
            new Object[] {extLpn, params.getString("brw_code")}));
      }
    }
  }

  /**
   * 功能描述: 解析标签二维码<br>
   */
  private void analysisLpnQrcode(DataRow params) {
    DataRow checkParams = DataRowImpl.create();
    checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
    checkParams.setString("org_code", params.getString("org_code"));
    // The label is resolved from params. scan_lpn and scan_lpn_type are filled only when one of
    // them is missing, so values from an earlier step are kept.
    String lpn = this.bsIdQrcodeService.getLpn(params);
    params.setString("lpn", lpn);
    // scan_lpn与scan_lpn_type都已有值时不再判断标签类型
    if (params.notExistsOrIsEmpty("scan_lpn") || params.notExistsOrIsEmpty("scan_lpn_type")) {
      // 默认为简单标签
      params.setInt("scan_lpn_type", 1);
      params.setString("scan_lpn", lpn);
      // 确定扫描的标签是MP还是简单标签
      if (bsLpnCommonService.isPackLpn(lpn)) {
        params.setInt("scan_lpn_type", 2);
        this.bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
      }
    }
  }

  /**
   * 功能描述: 将扫描物料对应的明细设为当前选择行<br>
   */
  private void setRowNum(DataTable cacheDataTable, DataTable lastDataTable, String val) {
    // rownum is the 1-based position of the first detail with the material in the uncompleted
    // list; a match in the third row gives 3. That detail replaces the cache's first row, and no
    // match leaves the cache unchanged.
    int rownum = 1;
    for (DataRowImpl row : lastDataTable.getRows()) {
      if (!row.getString("mtrl_code").equals(val)) {
        rownum++;
      }
      else {
        // 删除前一条记录
        cacheDataTable.remove(0);
        row.setString("rownum", String.valueOf(rownum));
        // 获取当前用户库存存在数量各物料仓别
        setStorelocCode(row);
        cacheDataTable.add(row);
        return;
      }
    }
  }

  /**
   * 功能描述: 设置物料库位<br>
   */
  private void setStorelocCode(DataRow row) {
    // Picks one in-place, unlocked, positive stock row of the material with quality 2 or 3 and a
    // location, limited to the row's store when given. selectOne yields a single suggestion.
    String sql = "select store_code,storeloc_code from bs_lpn_stock "
        + "\nwhere org_code=:org_code and mtrl_code=:mtrl_code and qlty_stat in (2,3) and"
        + " loc_stat=1 \n"
        + "and lpn_qty>0 and lpn_lock_type=0 and storeloc_code is not null \n";
    if (row.existsAndNotEmpty("store_code")) {
      sql += "and store_code=:store_code ";
    }
    DataRow recLocRow = this.masterDaoHelper.selectOne(sql, row);
    // No match clears the location but keeps the store_code.
    if (recLocRow == null) {
      row.setNull("storeloc_code");
      return;
    }
    row.setString("store_code", recLocRow.getString("store_code"));
    row.setString("storeloc_code", DataRowUtils.getStringOrDef(recLocRow, "storeloc_code", ""));
  }

  /**
   * 功能描述: 按管理方式取得标签、物料或批号的栏位描述<br>
   */
  protected String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
    // Stock rows without lpn_type are described by material. For mg_type 1 the text depends on
    // scan_lpn_type and lpn_type, mg_type 2 gives the material column, and any other type gives
    // the material code plus the lot column.
    if (lpnStockRow.notExists("lpn_type")) {
      return messageHelper.getColumn("mtrl_code");
    }
    // 管理方式 bs_mtrl.mg_type 0-lotno批号管理；1-lpn包装标签管理；2-物料件管理；3-自定义批管理
    DataRow bsMtrlRow =
        this.checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
    if (1 == bsMtrlRow.getInt("mg_type")) {
      if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
        // scan_lpn_type可以判断出是MP还是简单标签
        if (1 == lpnStockRow.getInt("scan_lpn_type")) {
          return messageHelper.getColumn("lpn");
        }
        else if (2 == lpnStockRow.getInt("lpn_type")) {
          return messageHelper.getAsFormat("bs.msg.2160",
              new Object[] {
                  DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn",
                      lpnStockRow.getString("ext_lpn")),
                  lpnStockRow.getString("mtrl_code"),
                  formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date"))});
        }
        else {
          return messageHelper.getAsFormat("bs.msg.0606",
              new Object[] {DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn",
                  lpnStockRow.getString("ext_lpn"))});
        }
      }
      else if (2 == lpnStockRow.getInt("lpn_type")) {
        return messageHelper.getAsFormat("bs.msg.2160",
            new Object[] {lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"),
                formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date"))});
      }
      else {
        return messageHelper.getColumn("lpn");
      }
    }
    else if (2 == bsMtrlRow.getInt("mg_type")) {
      return messageHelper.getColumn("mtrl_code");
    }
    return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon")
        + lpnStockRow.getString("mtrl_code") + messageHelper.get("common.stopsign")
        + messageHelper.getColumn("lotno");
  }

  /**
   * 功能描述: 按管理方式取得标签、物料或批号的值<br>
   */
  protected String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
    // Pairs with getLpnOrMtrlOrLotnoColumnDesc for the same row. For a type-2 stock under mg_type
    // 1 it returns a quantity text, preferring old_lpn_qty.
    if (lpnStockRow.notExists("lpn_type")) {
      return lpnStockRow.getString("mtrl_code");
    }
    // 管理方式 bs_mtrl.mg_type 0-lotno批号管理；1-lpn包装标签管理；2-物料件管理；3-自定义批管理
    DataRow bsMtrlRow =
        this.checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
    if (1 == bsMtrlRow.getInt("mg_type")) {
      if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
        // scan_lpn_type可以判断出是MP还是简单标签
        if (1 == lpnStockRow.getInt("scan_lpn_type")) {
          return lpnStockRow.getString("scan_lpn");
        }
        else if (2 == lpnStockRow.getInt("lpn_type")) {
          return DataRowUtils.getStringOrDef(lpnStockRow, "old_lpn_qty",
              lpnStockRow.getString("lpn_qty"));
        }
        else {
          return lpnStockRow.getString("lpn");
        }
      }
      else if (2 == lpnStockRow.getInt("lpn_type")) {
        return lpnStockRow.getString("lpn_qty");
      }
      else {
        return lpnStockRow.getString("lpn");
      }
    }
    else if (2 == bsMtrlRow.getInt("mg_type")) {
      return lpnStockRow.getString("mtrl_code");
    }
    return lpnStockRow.getString("lotno");
  }

  /**
   * 功能描述: 分拆出库物料时，获取分拆方式<br>
   */
  public DataTable selectSeqLpnSplitModel(DataRow params) {
    // Strategy 1 offers only cnl, selected and read-only. Otherwise the user's saved choice is
    // read from bs_local_prm as JSON keyed by org code, and all four modes are listed.
    this.checkHelper.checkParams(params, new String[] {"org_code", "_menu_code_"}, 3L);
    String orgCode = params.getString("org_code");
    DataTable dataTable = new DataTable();

    int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
    String curLocalValue = "";
    String lpnSplitLocalPrmCode = requestHelper.getMenuCode() + MENU_CODE_SUFFIX;
    boolean isAddAllParams = false;
    if (1 == bsp007) {
      // 手动打印标签
      DataRowImpl info = new DataRowImpl();
      info.setString("value", "cnl");
      info.setString("label", getSeqLpnSplitModelMsg(info.getString("value")));
      info.setString("selected", "y");
      info.setString("readonly", "y");
      dataTable.add(info);
    }
    else {
      DataRow selParams = DataRowImpl.create();
      selParams.setString("user_code", this.getUserCode());
      selParams.setString("local_prm_code", lpnSplitLocalPrmCode);
      DataRow oneRow = this.checkHelper.checkData("bs_local_prm", selParams, 0L);
      if (oneRow != null && "y".equals(oneRow.getString("is_valid"))) {
        // Only a row with is_valid = y is used, and only when it holds a non-empty value for the
        // current organization.
        DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"),
            CaseSensitiveDataRowImpl.class);
        if (localDataRow.existsAndNotEmpty(orgCode)) {
          curLocalValue = localDataRow.getString(orgCode);
        }
      }
      isAddAllParams = true;
    }

    if (isAddAllParams) {
      // 自动打印方式
      List<String> modelStrs = Arrays.asList("acnlp", "olp_acnlp", "cnl", "olp_cnl");
      // A saved value that is not one of the four modes is dropped, so acnlp becomes the selected
      // default.
      if (!modelStrs.contains(curLocalValue)) {
        curLocalValue = "";
      }
      for (int i = 0; i < modelStrs.size(); i++) {
        String value = modelStrs.get(i);
        DataRowImpl info = new DataRowImpl();
        info.setString("value", value);
        info.setString("label", getSeqLpnSplitModelMsg(info.getString("value")));
        info.setString("selected", "n");

        if (StringUtils.isEmpty(curLocalValue) && value.equals("acnlp")) {
          info.setString("selected", "y");
        }

        if (StringUtils.isNotEmpty(curLocalValue) && curLocalValue.equals(value)) {
          info.setString("selected", "y");
        }

        if (i == 0) {
          info.setString("required", "y");
        }
        dataTable.add(info);
      }
    }
    dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
    dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
    dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
    return dataTable;
  }

  /**
   * 功能描述: 取得分拆方式的显示文字<br>
   */
  public String getSeqLpnSplitModelMsg(String value) {
    // olp also has a label, although selectSeqLpnSplitModel does not offer it; unknown values give
    // an empty string.
    if ("acnlp".equals(value)) {
      return messageHelper.get("bs.msg.2172");
    }
    else if ("olp_acnlp".equals(value)) {
      return messageHelper.get("bs.msg.2173");
    }
    else if ("cnl".equals(value)) {
      return messageHelper.get("bs.msg.2174");
    }
    else if ("olp_cnl".equals(value)) {
      return messageHelper.get("bs.msg.2175");
    }
    else if ("olp".equals(value)) {
      return messageHelper.get("bs.msg.2171");
    }
    else {
      return "";
    }
  }

  /**
   * 功能描述: 取得当前用户代码，无用户时为空串<br>
   */
  private String getUserCode() {
    return requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
  }

  private boolean isCheckUserMtrlPower(DataRow params) {
    // The key's presence, not its value, starts the check. The answer then comes from
    // bsIsMtrlUserPower with the current user (blank when none) and control item 2.
    if (params.exists(MTRL_POWER_KEY)) {
      DataRow checkMtrlPowerParams =
          BsUtils.addColumnCodePrefixA(params, new String[] {"org_code"});
      String userCode =
          this.requestHelper.getUser() == null ? "" : this.requestHelper.getUser().getUserCode();
      checkMtrlPowerParams.setString("auser_code", userCode);
      checkMtrlPowerParams.setInt("auser_ctl_item", getAuserCtlItemKey());
      return this.bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
    }
    return false;
  }

  /**
   * 功能描述: MP下阶是否全部为SEQ标签。<br>
   */
  public boolean isAllSeqLpn(DataRow params) {
    if (params.notExistsOrIsEmpty("is_all_seq_lpn")) {
      return false;
    }
    return "y".equals(params.getString("is_all_seq_lpn"));
  }

  /**
   * get AUSER_CTL_ITEM KEY
   */
  private int getAuserCtlItemKey() {
    return 2;
  }

  /**
   * get String or Blank for Default
   *
   * @param dataRow dataRow
   * @param columnCode columnCode
   * @return value or blank
   */
  private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
    return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
  }

  /**
   * get BigDecimal or Default Zero <br>
   */
  private BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
    return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
  }

  /**
   * 取得bs_mtrl_opt_fg.opt_times<br>
   */
  private long getMtrlOptFgOptTimes(DataRow params) {
    // Keyed by organization, borrow code and the mtrl_code on params, which the check steps set
    // from the scanned stock. A missing row gives 0.
    String sql =
        "select mtrl_code,opt_times from bs_mtrl_opt_fg \n"
            + "where org_code=:org_code and ref_code=:brw_code and mtrl_code=:mtrl_code \n";
    DataRow oneRow = this.masterDaoHelper.selectOne(sql, params);
    return (oneRow == null) ? 0 : oneRow.getLong("opt_times");
  }

  /**
   * 功能描述: autoOperateMsdMtrl <br>
   */
  private void autoOperateMsdMtrl(DataRow params, DataRow lpnStockRow) {
    // is_msd is recorded on params before any early return. Only MSD materials with mg_type 1
    // whose stock msd_stat is 4 trigger the pack or THC handling, which is checked before it runs.
    DataRow mtrlRow = this.checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
    params.setString("is_msd", mtrlRow.getString("is_msd"));
    // 如果不是MSD物料,那么不需要进行处理
    if ("n".equals(mtrlRow.getString("is_msd"))) {
      return;
    }
    if (1 != mtrlRow.getInt("mg_type")) {
      // 如果不是lpn管理那不进行处理
      return;
    }
    if (4 == lpnStockRow.getInt("msd_stat")) {
      DataRow msdParams = DataRowImpl.create();
      msdParams.setString("org_code", lpnStockRow.getString("org_code"));
      msdParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
      this.wmsMsdManageService.checkDisposePackOrThc(msdParams);
      this.wmsMsdManageService.disposePackOrThc(msdParams);
    }

  }

  private String saveBySplitLpn(DataRow params, BigDecimal splitQty) {
    // Lending the whole label does not split it. With auto print and no new label type, a new
    // simple label is created and set for printing, and params' lpn_id is returned. A missing
    // lpn_brw_out_way counts as new_lpn, not auto print.
    if (params.existsAndNotNull("select_brw_qty")
        && NumberUtils.equal(params.getNumeric("old_lpn_qty"), params.getNumeric("select_brw_qty"))) {
      // 外借数量跟选择的数量一样 不用分拆
      if (params.notExistsOrIsEmpty("new_lpn_type") && "auto_print"
          .equals(DataRowUtils.getStringOrDef(params, "lpn_brw_out_way", "new_lpn"))) {
        // 自动打印时生成新标签
        params.setInt("new_lpn_type", 1);
        DataRow bsLpnStockRow =
            this.checkHelper.checkData("bs_lpn_stock", params, 1L);
        this.wmsInStorePartByLpnService.createNewLpn(params, bsLpnStockRow);
        params.setString("print_lpn_id", params.getString("lpn_id"));
        params.setNumeric("print_lpn_qty", params.getNumeric("select_brw_qty"));
      }

      return params.getString("lpn_id");
    }
    // A partial amount is split with a newly printed label by default. A user-supplied new_lpn or
    // ext_lpn becomes the target instead, except that ext_lpn with auto print generates a new
    // label placed under that outer label.
    DataRow splitParams = DataRowImpl.create();
    splitParams.setString("old_lpn", params.getString("scan_lpn")); // 当前扫描的是哪个标签
    splitParams.setString("print_type", "new");
    splitParams.setNumeric("split_qty", splitQty);
    boolean isCreateNewLpn = false;
    if (params.existsAndNotEmpty("new_lpn")) {
      splitParams.setString("print_type", "");
      splitParams.setString("new_lpn", params.getString("new_lpn"));
    }
    else if (params.existsAndNotEmpty("ext_lpn")) {
      splitParams.setString("print_type", "");
      splitParams.setString("new_lpn", params.getString("ext_lpn"));
      if ("auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_brw_out_way", "new_lpn"))) {
        // 选择自动生成外借
        splitParams.setString("print_type", "new");
        splitParams.setNull("new_lpn");
        splitParams.setString("new_ext_lpn", params.getString("ext_lpn"));
        isCreateNewLpn = true;
      }

    }
    else {
      splitParams.setString("print_type", "new");
      splitParams.setNull("new_lpn");
      isCreateNewLpn = true;
    }
    // 只有打印新标签时才会设置print_lpn_id
    int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
    // 该策略下按分拆方式决定是否打印原标签
    if (2 == bsp007) {
      // Under strategy 2 the old label may also be marked for printing, depending on the split
      // mode.
      setPrintOldLpnIdInParams(params);
    }
    BsUtils.copyNotBlankValue(params, splitParams,
        new String[] {"org_code", "lpn_id", "old_lpn_qty", "opt_src_type"});
    this.wmsInStorePartByLpnService.saveByLpn(splitParams);
    // print_lpn_id is set only when a label was generated; the new label id produced by the split
    // is returned in every case.
    if (isCreateNewLpn) {
      params.setString("print_lpn_id", splitParams.getString("new_lpn_id"));
      params.setNumeric("print_lpn_qty", splitQty);
    }
    return splitParams.getString("new_lpn_id");
  }

  /**
   * 分拆方式包含打印原标签时，设置print_old_lpn_id。
   */
  private void setPrintOldLpnIdInParams(DataRow params) {
    // 已输入外借数量时不赋值,只在进行分拆动作的时候进行赋值
    if (params.existsAndNotEmpty("select_brw_qty")) {
      return;
    }
    // The old label is printed only for modes olp_acnlp, olp_cnl or olp, and only when no quantity
    // was entered.
    if (params.existsAndNotEmpty("seq_lpn_split_model")) {
      List<String> showElements = Arrays.asList("olp_acnlp", "olp_cnl", "olp");
      String seqLpnSplitModelValue = params.getString("seq_lpn_split_model");
      if (showElements.contains(seqLpnSplitModelValue)) {
        params.setString("print_old_lpn_id", params.getString("lpn_id"));
      }
    }
  }

  /**
   * 功能描述: 盲扫标签<br>
   */
  public void checkStepScanLpnBlind(DataRow params) {
    DataRow blindParams = this.checkStepScanLpnBlindBase(params);
    // Null means an MP label: blind scanning stops without error, and blind has already been set
    // to n.
    if (blindParams == null) {
      return;
    }
    DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
    this.checkStockBrwMtrlExists(params, lpnStockRow);
    params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
  }

  /**
   * 功能描述: 盲扫标签基础校验，MP标签时返回null<br>
   */
  public DataRow checkStepScanLpnBlindBase(DataRow params) {
    params.setString("blind", "y");
    analysisLpnQrcode(params);
    if (2 == params.getInt("scan_lpn_type")) {
      // MP标签不盲扫
      params.setString("blind", "n");
      return null;
    }
    DataRow lpnStockCheckDataRow = DataRowImpl.create();
    lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
    lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
    if (params.existsAndNotEmpty("lpn_id")) {
      lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
    }
    // 数据检查
    long checkType = 1025L;
    // Here any non-empty value adds the extra check bit, whereas isCheckUserMtrlPower asks the
    // permission service.
    if (params.existsAndNotEmpty("is_check_user_mtrl_power_for_brw")) {
      lpnStockCheckDataRow.setInt("auser_ctl_item", 2);
      checkType |= 0x8000000000000L;

    }
    lpnStockCheckDataRow.setLong("check_type", checkType);
    DataRow lpnStockRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);

    DataRow blindParams = DataRowImpl.create();
    blindParams.setString("org_code", lpnStockRow.getString("org_code"));
    blindParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
    blindParams.setString("brw_code", params.getString("brw_code"));
    blindParams.setObject("lpn_stock_row", lpnStockRow);
    return blindParams;
  }

  /**
   * 盲扫获取的物料等于选择数据<br>
   * 参数：<br>
   * blind_sel_row:[string]-[y/n]<br>
   */
  public void checkBlindEqualsSelectRow(DataRow params) {
    // Defaults to n; it becomes y only when the blind-scanned material equals the first selected
    // detail's material.
    params.setString("blind_sel_row", "n");
    if (!params.exists(WMS_BRW_MTRL_TABLE) || !params.existsAndNotEmpty("mtrl_code")) {
      // 如果没有选择数据表，或没有物料。那么直接返回
      return;
    }
    DataRow selMpMtrlTableRow = getSelectRow(params);
    if (selMpMtrlTableRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
      params.setString("blind_sel_row", "y");
    }
  }
}
