/*
 * Validates and saves LPN scans against warehouse documents of pmn_type 5, which this class fixes.
 * It also offers entry points for third-party callers to check and save an LPN and to post a
 * receipt. One mutable DataRow is passed through every step, and each step reads the keys that
 * earlier steps filled. The check path runs in this order: checkStepSelectPmnCode loads the
 * document, getWmsMnScrapMtrlDtTable lists its materials, analysisLpnQrcode parses the scan, and
 * checkStepScanLpnCommon validates the stock. The save path then splits the LPN, updates stock and
 * document rows, and writes queue, transaction and log records. When pmn_io_type is 2, the save,
 * queue, log and store checks switch to a move into the document's inc_store_code.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclass of WmsSwhDevByLpnService that overrides its hooks, such as getFixParamsByPmnType,
 * setIsOutQcAttr and the queue and log methods, so the inherited LPN flow runs with this document
 * type's fixed values.
 */
public class WmsMnScrapByLpnService extends WmsSwhDevByLpnService {

  /**
   * Key that holds the document's material table in the query result, and the key under which its
   * first row is handed to PdaUtils.
   */
  private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

  /**
   * Only used by addBsQueueAndMtrlTranAndLogByMn to insert queue rows.
   */
  @Autowired
  private WmsQueueCommonService wmsQueueCommonService;


  /**
   * 第三方接口扫描LPN
   */
  public DataRow checkByLpnForThird(DataRow checkParams) {

    // These three defaults fill only absent keys, so values the caller supplies are kept. The
    // is_check_lpn_lock_type flag later decides whether checkStepScanLpnForSeqLpn runs the second
    // lock check and the TS check.
    checkParams.setString("is_check_user_store_power",
        DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
    checkParams.setString("is_check_lpn_lock_type",
        DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
    checkParams.setString("is_skip_rec_check",
        DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));

    // All later set and remove calls go to this new row, which is filled from checkParams, and
    // this new row is the one returned.
    DataRow params = DataRowImpl.create();
    params.addAll(checkParams);

    // The four keys must be present before anything else runs.
    checkHelper.checkParams(params, new String[] {"org_code", "pmn_code", "is_skip_over", "lpn"},
        3L);
    // When is_skip_over is "y", it is swapped for over_flag "y", and not_allow_split defaults to
    // "y" unless the caller already gave one.
    if ("y".equals(params.getString("is_skip_over"))) {
      params.remove("is_skip_over");
      params.setString("over_flag", "y");

      // Checks the caller's row, which at this point holds the same entries as params.
      if (checkParams.notExists("not_allow_split")) {
        params.setString("not_allow_split", "y");
      }
    }

    // Makes the key present with a null value. With ob_rute storeloc_code, the material query then
    // filters on "store_code is null".
    if (params.notExists("store_code")) {
      params.setNull("store_code");
    }

    if (params.notExists("storesub_code")) {
      params.setNull("storesub_code");
    }

    // show_all "y" keeps material rows whose audit_uncmp_qty is 0. An ob_rute of mtrl_code leaves
    // tmp_loc empty and sorts by material.
    params.setString("show_all", "y");
    if (params.notExists("ob_rute")) {
      params.setString("ob_rute", "mtrl_code");
    }

    // 单据有效性检查
    checkStepSelectPmnCode(params);

    // 获取单据物料数据
    DataTable mtrlDtTable = getWmsMnScrapMtrlDtTable(params);

    // An empty table skips this step, and checkStepSelectMtrlTableCommon then receives the empty
    // table.
    if (mtrlDtTable.isNotEmpty()) {
      PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
    }

    // 校验第一步选择的物料
    checkStepSelectMtrlTableCommon(params, mtrlDtTable);

    // 校验外部LPN
    if (params.existsAndNotEmpty("ext_lpn")) {
      // The external LPN is checked only when the caller sent a non-empty value.
      checkStepScanExtLpn(params);
    }

    // 扫描LPN转code
    params.setString("lpn_qrcode", params.getString("lpn"));
    // analysisLpnQrcode reads lpn_qrcode, which is why the raw lpn is copied into it first. The
    // scan_lpn_type tested just below is read from params after this parse.
    analysisLpnQrcode(params);

    // 混装托盘
    if (2 == params.getInt("scan_lpn_type")) {
      // For a mixed pallet (type 2), a box id and quantity are required. Because select_out_qty is
      // then present, checkStepScanLpnCommon does not return early and goes on to
      // checkStepScanLpnAfter.
      checkHelper.checkParams(params, new String[] {"lpn_id", "select_out_qty", "pack_lpn_out_flag"}, 3L);
      params.setString("select_lpn_id", params.getString("lpn_id"));
    }

    // 扫描LPN公共校验
    checkStepScanLpnCommon(params);

    // The caller receives the enriched copy; checkParams itself only gained the three defaulted
    // flags.
    return params;
  }

  /**
   * 第三方接口保存LPN
   */
  @MasterTransactional
  public void saveByLpnForThird(DataRow params) {
    // Besides these two keys, saveByLpnForSeqLpn reads values that the check step left in params,
    // such as pmn_io_type, lpn_id, old_lpn_qty and max_need_qty.
    checkHelper.checkParams(params, new String[] {"opt_src_type", "evt_code"}, 3L);

    saveByLpnForSeqLpn(params);
  }


  /**
   * 第三方接口保存接收完工
   */
  @MasterTransactional
  public void saveRcvByLpnForThird(DataRow params) {

    // The caller's row is copied, so the overrides below can compare against the caller's own
    // evt_code and opt_src_type.
    DataRow saveParams = DataRowImpl.create();
    saveParams.addAll(params);

    // The bs_mn_lpn row is found from the caller's keys, and that row is then used as the key for
    // the stock lookup.
    DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
    DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);

    // The document is identified from the LPN record's org_code and mn_code, not from caller
    // input.
    saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
    saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));

    // The document's pmn_type and phase_code are copied from the loaded row rather than fixed to
    // 5.
    DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams,
        131073L);

    saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
    saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));

    // These are the same constants as getFixParamsByPmnType. Non-empty caller values for evt_code
    // and opt_src_type replace them just below.
    saveParams.setString("evt_code", "EVT_WMS00020");
    saveParams.setInt("doc_src_type", 1);
    saveParams.setInt("mn_src_type", 1);
    saveParams.setString("trx_type", "BS0046");
    saveParams.setInt("opt_src_type", 16);

    if (params.existsAndNotEmpty("evt_code")) {
      saveParams.setString("evt_code", params.getString("evt_code"));
    }
    if (params.existsAndNotEmpty("opt_src_type")) {
      saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
    }

    // Documents with rcv_type 2 get is_wrqueue "n"; every other rcv_type gets "y".
    saveParams.setString("is_wrqueue",
        wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");

    saveParams.setString("is_mp_over_range", "n");
    // 用lpn行的批号数量
    saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
    // Batch, SKU, store and location values come from the LPN stock row.
    saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
    saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
    saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
    saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
    saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
    saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
    saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
    saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
    // The quantity posted is what is left of the LPN's initial quantity after bk_qty, for example
    // 100 - 30 = 70.
    saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
    saveParams.setObject("wms_mn_row", wmsMnRow);
    saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));

    // The document's material rows for this mtrl_code are passed to the queue and log step.
    List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);

    // 推回缓存及日志
    addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);

  }

  /**
   * 选择单据号有效性检查
   */
  public void checkStepSelectPmnCode(DataRow params) {

    // Fixed to 5 before the lookups, so the wms_mn check sees this type among its keys. The
    // current user's code is added for the same check.
    params.setInt("pmn_type", 5);
    // 操作权限
    params.setString("user_code", requestHelper.getUser().getUserCode());

    // 检查机构有效性
    checkHelper.checkData("ims_org", params, 1L);
    // 检查单据有效性
    DataRow wmsMnRow = checkHelper.checkData("wms_mn", params,
        131585L);

    // 检查业务参数
    params.setString("phase_code", wmsMnRow.getString("phase_code"));
    // Both mn_code and ref_code take the document's pmn_code. getWmsMnScrapMtrlDtTable filters
    // bs_mn_mtrl by :mn_code.
    params.setString("mn_code", wmsMnRow.getString("pmn_code"));
    // 公共参数设置
    params.setString("ref_code", wmsMnRow.getString("pmn_code"));
    params.setString("cust_code",
        getStringOrDefaultBlank(wmsMnRow, "cust_code")); // 客户
    params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code")); // 生产批号
    // sup_code is bound as :sup_code when the material query groups by storage location.
    params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code")); // 供应商
    params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type")); // 制造单领料方式
    params.setInt("fl_rule", wmsMnRow.getInt("fl_rule")); // 先进先出规则

    // 出入库类型
    params.setInt("pmn_io_type", wmsMnRow.getInt("pmn_io_type"));
    // 进仓仓库
    params.setString("inc_store_code", wmsMnRow.getString("inc_store_code"));

    // Both flags are forced to "n" here. checkStepScanLpnForSeqLpn only defaults them when they
    // are absent.
    params.setString("is_check_rc", "n");
    params.setString("is_check_msd", "n");
  }


  /** 查询报废单扫描物料条码接口 */
  public DataRow getWmsMnScrapMtrlDt(DataRow params) {
    // The user-power filter is applied to the table after the query and before it is returned.
    DataTable dataTable = getWmsMnScrapMtrlDtTable(params);
    DataRow result = DataRowImpl.create();
    filterMtrlDtByUserPower(params, dataTable);
    result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
    return result;
  }

  /**
   * 查询报废单物料
   */
  public DataTable getWmsMnScrapMtrlDtTable(DataRow params) {
    // ob_rute picks which tmp_loc CTE is appended and how the rows are ordered.
    boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));
    boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));

    // An absent or empty show_all counts as "n", which hides rows with no audit_uncmp_qty left.
    String showAll = params.notExistsOrIsEmpty("show_all") ? "n" : params.getString("show_all");

    StringBuilder query = new StringBuilder();

    // 单据物料
    query.append("with tmp_mn as ( \n");
    // tmp_mn sums quantities per material over all of the document's bs_mn_mtrl rows.
    // audit_cmp_qty becomes bl_qty, the amount already done.
    query.append(
        "select a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc, \n");
    query.append(
        "sum(a.tn_qty) tn_qty,sum(a.audit_cmp_qty) bl_qty ,sum(a.audit_uncmp_qty) audit_uncmp_qty \n");
    query.append("from bs_mn_mtrl a \n");
    query.append(
        "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
    query.append("where a.org_code =:org_code and a.mn_code =:mn_code \n");
    // A missing mg_type defaults to 1 and keeps bs_mtrl.mg_type 1. Any other value selects mg_type
    // 2 or 3.
    if (1 == DataRowUtils.getNumericOrDef(params, "mg_type", BigDecimal.valueOf(1)).intValue()) {
      query.append("and b.mg_type=1 \n");
    } else {
      query.append("and b.mg_type in (2,3) \n");
    }
    // Lines with no positive tn_qty are left out before grouping.
    query.append("and a.tn_qty > 0 \n");

    query.append(
        "group by a.mtrl_code,a.main_code,a.is_main,b.mtrl_name,b.mtrl_desc \n");
    query.append("), \n");

    // The where 1=0 yields no rows, so the left join gives a null storeloc_code for every
    // material.
    if (isObRuteByMtrl) {
      query.append("tmp_loc as ( \n");
      query.append("select null mtrl_code,null storeloc_code \n");
      query.append("from bs_mn_mtrl \n");
      query.append("where 1=0 \n");
      query.append(") \n");
    }

    // For each material on the document, this takes the largest storeloc_code held in bs_lpn_stock
    // for the document's supplier.
    if (isObRuteByStoreloc) {
      query.append("tmp_loc as (\n");
      query.append(
          "select mtrl_code,max(storeloc_code) storeloc_code\n");
      query.append(
          "from bs_lpn_stock a \n");
      query.append("where a.org_code=:org_code \n");
      query.append(
          "and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code) \n");

      // Without a store_code, only stock with a null store qualifies.
      if (params.existsAndNotEmpty("store_code")) {
        query.append("and a.store_code =:store_code \n");
      } else {
        query.append("and a.store_code is null \n");
      }

      query.append("and a.sup_code =:sup_code \n");
      query.append("group by mtrl_code \n");

      query.append(") \n");
    }

    // The outer select renames columns for the client: mn_qty is tn_qty, sub_qty is what remains,
    // and out_qty is bl_qty. sku_code and lotno are always null.
    query.append(
        "select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty,tn_qty tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from ( ");
    query.append(
        "select a.*,b.storeloc_code, \n");
    // re_qty and over_qty are clamped at zero. For example, tn 10 and bl 4 give re 6 and over 0,
    // while tn 10 and bl 12 give re 0 and over 2.
    query.append(
        "case when a.tn_qty-a.bl_qty>=0 then a.tn_qty-a.bl_qty else 0 end re_qty, \n");
    query.append(
        "case when a.bl_qty-a.tn_qty<0 then 0 else a.bl_qty-a.tn_qty end over_qty \n");
    query.append("from tmp_mn a ");

    query.append(
        "left join tmp_loc b on a.mtrl_code=b.mtrl_code \n");

    query.append("where 1=1  \n");
    // Only show_all "n" adds this filter.
    if ("n".equals(showAll)) {
      query.append("and a.audit_uncmp_qty > 0 \n");
    }
    // The ordering sits inside the derived table that the outer select reads.
    query.append("order by \n");

    if (isObRuteByMtrl) {
      query.append(
          "a.mtrl_code \n");
    }

    // 库位排序
    if (isObRuteByStoreloc) {
      query.append(
          "b.storeloc_code \n");
    }
    query.append(") a\n");

    // Named parameters bind from params: :org_code and :mn_code always, and :store_code and
    // :sup_code on the storage-location route.
    DataTable result = masterDaoHelper.select(query.toString(), params);

    // 设置物料属性相关数据
    wmsGetMtrlMpTableDataApi(params, result);

    return result;
  }

  /**
   * 校验第一步选择的物料
   */
  public void checkStepSelectMtrlTable(DataRow params) {
    // ref_code is taken from mn_code before the table is queried and passed to the shared material
    // check.
    params.setString("ref_code", params.getString("mn_code"));
    DataTable mtrlDtTable = getWmsMnScrapMtrlDtTable(params);
    checkStepSelectMtrlTableCommon(params, mtrlDtTable);
  }

  /**
   * 扫描LPN校验
   */
  public void checkStepScanLpn(DataRow params) {
    // scan_lpn_type is set by this parse. Mixed pallets (type 2) go to the pallet check, and every
    // other type goes to the common check.
    analysisLpnQrcode(params);

    // 混装托盘
    if (2 == params.getInt("scan_lpn_type")) {
      checkStepScanLpnForPackLpn(params);
    } else {
      checkStepScanLpnCommon(params);
    }
  }

  /**
   * 批量选中LPN，然后扫描检验，前台调此步骤
   */
  public void checkStepSelectLpnStockTable(DataRow params) {

    // 因为只勾选一条数据
    DataRow selectRow =
        params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
    // Only the first row of the table is used. Because lpn_id and select_lpn_id are both set, the
    // common check stops before checkStepScanLpnAfter unless select_out_qty is also present.
    params.setString("select_lpn_id", selectRow.getString("lpn_id"));
    params.setString("lpn_id", selectRow.getString("lpn_id"));

    // 扫描LPN公共校验
    checkStepScanLpnCommon(params);

  }

  /**
   * 扫描LPN公用校验
   */
  public void checkStepScanLpnCommon(DataRow params) {
    // 顺序托盘校验
    checkStepScanLpnForSeqLpn(params);

    // 扫描LPN自定义校验(应用层)
    checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));

    // 扫描LPN之选择的箱
    if (params.existsAndNotEmpty("select_lpn_id")
        && params.notExists("select_out_qty")) {
      // With a box chosen but no quantity yet, the client is expected to ask for one before the
      // post-check runs.
      return;
    }

    // 校验LPN之后
    checkStepScanLpnAfter(params);

  }

  /**
   * 混装托盘出库校验
   */
  private void checkStepScanLpnForPackLpn(DataRow params) {

    // 混装托盘公用校验
    DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);

    // 混装托盘全部扫描
    if (isAllSeqLpn(params)) {
      // When the whole mixed pallet was scanned, a non-empty pack_lpn_out_flag other than "n"
      // stores the stock table for saveByLpnForPackLpn and marks is_save. Otherwise a
      // ClientConfirmException keyed on pack_lpn_out_flag asks the user to confirm.
      if (!(params.notExistsOrIsEmpty("pack_lpn_out_flag"))
          && !"n".equals(params.getString("pack_lpn_out_flag"))) {
        params.setObject("bs_lpn_stock_table", lpnStockTable);
        params.setString("is_save", "y");
      } else {
        throw new ClientConfirmException("pack_lpn_out_flag",
            messageHelper.getAsFormat("wms.msg.0954", params.getString("scan_lpn")));
      }

      // A pallet that was only partly scanned gets no further action here.
      return;
    }

  }

  /**
   * 普通托盘出库校验
   */
  private void checkStepScanLpnForSeqLpn(DataRow params) {

    // This separate row is the key set for the stock validation. Its lpn starts as the typed lpn
    // and is replaced by scan_lpn after addValidationForBsLpnStock has run.
    DataRow lpnStockCheckDataRow = DataRowImpl.create();
    lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
    lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));

    // 是否有指定LPN，如果有则在库存中找到该LPN
    if (params.existsAndNotEmpty("lpn_id")) {
      lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
    }

    // 业务校验类型
    lpnStockCheckDataRow.setLong("check_type", 1212302337L);

    addValidationForBsLpnStock(params, lpnStockCheckDataRow);

    // From here the validation uses the LPN code produced by the QR parse.
    lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));

    // 业务检查LPN有效性
    DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);

    // This copies scan_lpn and scan_lpn_type from the stock row into params and, for io type 2,
    // compares stores.
    checkMnScrapInStore(params, lpnStockRow);
    // 设置弹框的信息
    params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
    params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
    params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
    params.setString("lpn_id", lpnStockRow.getString("lpn_id"));

    // 锁定类型校验
    if (!checkTowerAndLightShelfLockData(params)
        && "y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
      // The second validation reuses the same key row with another check_type. It runs only when
      // the tower or light-shelf check returns false and lock checking is on.
      lpnStockCheckDataRow.setLong("check_type", 8589934593L);

      bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
    }



    // The stock row's lpn_qty is overwritten in memory for the checks that follow. split_out_qty
    // wins over select_out_qty because it is applied second: with select 20 and split 15, the
    // value is 15.
    checkStoreCodeAndStoresubCode(params, lpnStockRow);
    if (params.exists("select_out_qty")) {
      lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
    }
    if (params.exists("split_out_qty")) {
      lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
    }

    // 物料信息
    DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);
    // Check level 0 can return no row. A null or empty row raises wms.msg.0918 with the LPN,
    // material and org.
    if (mtrlRow == null || mtrlRow.isEmpty()) {
      throw new BusinessException(
          messageHelper.getAsFormat("wms.msg.0918", lpnStockRow.getString("lpn"),
              lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
    }

    // 获得物料是否使用sku
    params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

    // 来源单据号是否存在校验数据
    setRcDataInParams(params, lpnStockRow);

    // TS库校验
    if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
      // The TS check shares the same flag as the lock-type check above.
      checkTsLockData(lpnStockRow);
    }

    // 检查erp批次
    checkErpLotnoData(params, lpnStockRow);

    // 检查外部lpn和新lpn的关系
    checkExtLpnAndLpnRalation(params, lpnStockRow);

    // 检查扫描LPN的有效性
    checkMnMtrlExists(params, lpnStockRow);

    // 检查该LPN的SKU和批号是否存在于拣货列表中
    List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
    // Verifies that the LPN's SKU and lot appear among the document's pick rows for this material.
    checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);

    // These flags are defaulted to "n" only when absent, so an earlier "y" is kept.
    params.setString("is_check_rc", DataRowUtils.getStringOrDef(params, "is_check_rc", "n"));
    params.setString("is_check_msd", DataRowUtils.getStringOrDef(params, "is_check_msd", "n"));

    // LPN的推荐性相关校验(提前购码-预绑定)
    checkLpnByMnRecommendValid(params, lpnStockRow);

  }

  /**
   * 混装托盘相关操作
   */
  @MasterTransactional
  public void saveByLpnForPackLpn(DataRow params) {

    // This table is the one placed in params by checkStepScanLpnForPackLpn when the whole pallet
    // was confirmed.
    DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);

    // 根据混bulk及先进fiFo进行排序
    List<DataRow> bulkList = bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(
        lpnStockTable, params);

    // 遍历混装托盘所有LPN行
    int index = 1;
    // Each pallet row is re-checked and saved in order within one transaction. last_index "y" is
    // set just before the last row is handled; with 3 rows, that happens on the third pass.
    for (DataRow row : bulkList) {
      // 标记最后一个LPN
      if (index == bulkList.size()) {
        params.setString("last_index", "y");
      }
      index += 1;
      // Each pass overwrites lpn_id and lpn, so the check and save act on that row's LPN.
      params.setString("lpn_id", row.getString("lpn_id"));
      params.setString("lpn", row.getString("lpn"));
      checkStepScanLpnCommon(params);
      saveByLpnForSeqLpn(params);
    }

    // These keys are cleared after the loop so they do not carry into the next scan. Each save
    // sets the light_off keys again.
    params.remove("bs_lpn_stock_table");
    params.remove("light_off_lpn_id");
    params.remove("light_off_storeloc_code");
    params.remove("light_off_store_code");

  }

  /** 顺序LPN保存前校验 */
  public void checkBeforeSaveForSeqLpn(DataRow params) {

    // 选择单据号有效性检查
    checkStepSelectPmnCode(params);
    // 扫描外部LPN校验
    if (params.existsAndNotEmpty("ext_lpn")) {
      // Same order as the check path: document first, then the optional external LPN, then the LPN
      // itself.
      checkStepScanExtLpn(params);
    }
    // 扫描LPN公共校验
    checkStepScanLpnCommon(params);
  }

  /**
   * 顺序LPN出库
   */
  @MasterTransactional
  public void saveByLpnForSeqLpn(DataRow params) {
    int pmnIoType = params.getInt("pmn_io_type");
    // pmn_io_type 2 selects the branch that moves stock into the document's inc_store_code.
    boolean ioIsIn = (2 == pmnIoType);

    // Read before any update, then saved as old_opt_times for saveBsMtrlOptFgDto.
    long oldOptTimes = getMtrlOptFgOptTimes(params);

    DataRow comParams = DataRowImpl.create();
    comParams.setString("aorg_code", params.getString("org_code"));
    comParams.setString("alpn_id", params.getString("lpn_id"));
    // The release is keyed by aorg_code and alpn_id and runs before the stock row is loaded.
    wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
    // 原单行中扫描的LPN
    DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params,
        1L);
    // MSD物料自动处理
    autoOperateMsdMtrl(params, oldBsLpnStockRow);

    if (params.notExistsOrIsEmpty("opt_src_type")) {
      // A missing or empty opt_src_type defaults to 16, the same value getFixParamsByPmnType uses.
      params.setInt("opt_src_type", 16);
    }

    // 校验LPN中回传值给PDA赋值
    params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
    // The light-off values come from the original LPN, before any split changes the id.
    params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
    params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

    // 默认原单行的LPN进行出库
    String finalLpnId = params.getString("lpn_id");
    // By default the whole quantity of the scanned LPN is moved under its own id.
    BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");

    // 拆分出库
    if (params.existsAndNotNull("split_out_qty")) {
      finalOutQty = params.getNumeric("split_out_qty");
      // saveBySplitLpn returns the id of the LPN that carries the split quantity, and that id is
      // then saved.
      finalLpnId = saveBySplitLpn(params, finalOutQty);
    }

    // 扫描LPN之选择的箱
    if (params.existsAndNotNull("select_out_qty")
        && !params.existsAndNotNull("split_out_qty")
        && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
      // select_out_qty is used only when there is no split quantity and it does not exceed
      // old_lpn_qty. With old 50 and select 20, 20 is split off; with select 60, the whole 50
      // moves.
      finalOutQty = params.getNumeric("select_out_qty");
      finalLpnId = saveBySplitLpn(params, finalOutQty);
    }

    DataRow saveParams = DataRowImpl.create();
    // Only listed keys with non-blank values are copied into the save row.
    BsUtils.copyNotBlankValue(params, saveParams, new String[] {"org_code", "old_lpn_id",
        "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag",
        "mn_code", "main_code", "phase_code",
        "sel_sku_code", "sel_lotno", "pmn_type", "pmn_code", "max_need_qty", "last_index",
        "scan_lpn", "is_all_seq_lpn"});
    setPdaDataToSaveParams(params, saveParams);
    DataRow wmsMnRow =
        checkHelper.checkData("wms_mn", saveParams, 1L);
    saveParams.setObject("wms_mn_row", wmsMnRow);
    saveParams.setString("lpn_id", finalLpnId);
    // The stock row of the LPN actually moved, which is the split one if a split took place.
    DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams,
        1L);
    saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

    // After a split, old_lpn_id and old_lpn_qty in the save row point at the new LPN and its stock
    // quantity.
    if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
      saveParams.setString("old_lpn_id", finalLpnId);
      saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
    }

    saveParams.setNumeric("lpn_qty", finalOutQty);
    params.setNumeric("final_lpn_qty", finalOutQty);
    // The fixed type values are added after the copy. Non-empty evt_code and opt_src_type from
    // params then override them.
    saveParams.addAll(getFixParamsByPmnType());

    if (params.existsAndNotEmpty("evt_code")) {
      saveParams.setString("evt_code", params.getString("evt_code"));
    }
    if (params.existsAndNotEmpty("opt_src_type")) {
      saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
    }

    // Same rule as the receipt save: rcv_type 2 turns queue writing off.
    saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");

    saveParams.setString("is_allow_back", "n");
    saveParams.setString("is_mp_over_range", "n");
    saveParams.setInt("pmn_io_type", pmnIoType);
    saveParams.setObject("inc_store_code", wmsMnRow.getObject("inc_store_code"));
    setIsOutQcAttr(saveParams);

    // The strategy value is read with params. In the io type 2 branch, a value of 1 switches
    // trx_type to BS0047.
    int allotTradeModelValue = wmsStrategyService.getBsPrmAllotTradeModelStrategy(params, null);

    // For io type 2, inc_store_code must be present on the document (check level 3L). It becomes
    // the target store_code, and the LPN's current store is kept as lpn_store_code.
    if (ioIsIn) {
      saveParams.setString("is_scrap", "y");
      String aincStoreCode = checkHelper.checkDataRowAndGetValue(wmsMnRow, "inc_store_code",
          3L, String.class);

      if (1 == allotTradeModelValue) {
        saveParams.setString("trx_type", "BS0047");
      }

      saveParams.setObject("inc_store_code", aincStoreCode);
      saveParams.setObject("lpn_store_code", bsLpnStockRow.getString("store_code"));
      saveParams.setObject("store_code", aincStoreCode);

    }

    // 更新LPN状态和LPN树
    updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
    // 新增辅表
    DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);

    // 插入拣货行
    addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);

    // 新增序列号树
    addBsMnSnTreeList(bsMnLpnRow);

    // 更新执行数
    updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);

    // The document header is updated after the material executed quantities.
    updateWmsMnDto(saveParams);

    params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
    // not_success_row is whatever the save steps left in saveParams.
    params.setObject("not_success_row", saveParams.getObject("not_success_row"));

    // cur_mtrl_mp_stat is "n" while more is needed than was moved: need 30 and out 20 gives "n",
    // need 20 and out 20 gives "y".
    if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
      params.setObject("cur_mtrl_mp_stat", "n");
    } else {
      params.setObject("cur_mtrl_mp_stat", "y");
    }

    saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
    saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
    saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
    // store_code is reset to the stock row's store, undoing the io type 2 override. The queue step
    // reads inc_store_code separately.
    saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
    saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
    saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
    saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
    saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
    saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));

    BsUtils.copyNotBlankValue(params, saveParams, new String[] {"max_over_need_qty"});
    // 插入队列、日志
    addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);

    // The custom save hook runs after the queue and log records are written.
    checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));

    // The option time read at the start is passed on so the one-time flag save can compare against
    // it.
    saveParams.setLong("old_opt_times", oldOptTimes);
    // 设置物料主辅册一次性标识
    this.saveBsMtrlOptFgDto(saveParams);

    // 返回物料信息供下一次扫描使用
    DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow,
        1L);

    // Returned to the client so the next scan can show the last material, lot and SKU.
    params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
    params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
    params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
    params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
    params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
    params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

  }


  /**
   * Only io type 1 keeps the parent check. Otherwise the new pallet label is checked against this
   * company's stock below.
   */
  @Override
  protected void checkMtrlInStockForNewPackLpn(DataRow params) {

    if (BsUtils.checkColumnEquals(params, "pmn_io_type", new Object[] {1})) {
      super.checkMtrlInStockForNewPackLpn(params);
      return;
    }

    // 报废出库时新标签托盘不能是本公司入库的东西
    String newExtLpn = params.getString("new_lpn");

    // 判斷是否是包托罐
    bsLpnCommonService.checkPackLpn(newExtLpn, params.getString("org_code"));


    DataRow selParams = DataRowImpl.create();
    selParams.setString("aorg_code", params.getString("org_code"));
    selParams.setString("lpn_o", newExtLpn);

    // A new_lpn without a bs_lpn_tree node needs none of the further checks.
    String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
    DataRow oneRow = masterDaoHelper.selectOne(sql, selParams);
    if (null == oneRow) {
      return;
    }
    
    // The trailing % matches the pallet's node_path prefix, so the pallet itself and every node
    // beneath it are covered.
    selParams.setString("node_path", oneRow.getString("node_path") + "%");
    
    //不存在子阶段物料已是复合状态，继续此次分道，允许包托盘出库
    String querySql = " select 1 from bs_lpn_stock a \n"
                    + " inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id \n"
                    + " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n"
                    + " and x.org_code=:aorg_code and x.node_path like :node_path ) \n"
                    + " and a.loc_stat =2 \n"
                    + " and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type \n"; //包托盘是父节点，取之lpn找对应的lpn节点
                    
    // Any stock under the pallet with loc_stat 2 whose bs_mn_lpn row has lpn_mp_stat 1, 2, 4 or 6
    // raises wms.msg.0788.
    DataRow dsOutRow = masterDaoHelper.selectOne(querySql, selParams);
    if (null != dsOutRow) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0788", newExtLpn));
    }

    
    // The stay and confirm check runs only after the descendant check above passes.
    checkStayAndConfirmStockForNewPackLpn(params);

    // 检查包托盘下已入库物料所在仓库
    querySql = " select distinct store_code  from bs_lpn_stock a  \n"
             + " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code \n"
             + " and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n"
             + " and a.loc_stat=1 and a.lpn_qty>0 \n";
    
    // When the pallet holds stock with loc_stat 1 and a positive quantity, the first store code
    // returned must equal the document's inc_store_code, otherwise wms.msg.0785 is raised.
    DataRow dsInStockRow = masterDaoHelper.selectOne(querySql, selParams);
    if (null != dsInStockRow) {
      String billStoreCode = params.getString("inc_store_code");
      if (!StringUtils.equals(billStoreCode, dsInStockRow.getString("store_code"))) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0785", newExtLpn,
            dsInStockRow.getString("store_code")));
      }
    }

  }

  @Override
  protected void addBsQueueAndMtrlTranAndLogByMn(DataRow saveParams, DataRow bsMnLpnRow) {
    // A separate case-sensitive row collects the queue and transaction values, so saveParams is
    // not changed.
    DataRow queueParams = CaseSensitiveDataRowImpl.create();
    queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
    queueParams.setObject("wms_mn_row", saveParams.getObject("wms_mn_row"));

    queueParams.setObject("erp_lotno", saveParams.getObject("erp_lotno"));
    queueParams.setObject("lotno", saveParams.getObject("lotno"));
    queueParams.setObject("sku_code", saveParams.getObject("sku_code"));
    queueParams.setObject("lpn", saveParams.getObject("lpn"));
    queueParams.setObject("qlty_stat", saveParams.getObject("qlty_stat"));

    BsUtils.copyNotBlankValue(saveParams, queueParams,
        new String[] {"main_code", "mtrl_code", "trx_type", "org_code", "store_code",
            "opt_src_type", "lpn_id", "mn_code", "storeloc_code",
            "pmn_code", "pmn_io_type", "inc_store_code"});
    queueParams.setString("vm_store_code", saveParams.getString("vm_store_code"));

    queueParams.setNumeric("quantity", saveParams.getNumeric("lpn_qty"));

    // The strategy is read with the queue row, which now holds the copied keys.
    int allotTradeModelValue = wmsStrategyService.getBsPrmAllotTradeModelStrategy(queueParams, null);
    DataRow newParamOutRow = DataRowImpl.create();
    // For io type 2, a strategy other than 2 writes one BS0047 queue row from the source store to
    // inc_store_code. Strategy 2 writes BS0048 from the source store and BS0049 into
    // inc_store_code.
    if (2 == saveParams.getInt("pmn_io_type")) {
      if (2 != allotTradeModelValue) {
        queueParams.setString("store_code", saveParams.getString("store_code"));
        queueParams.setString("to_store_code", saveParams.getString("inc_store_code"));
        queueParams.setString("to_org_code", saveParams.getString("org_code"));
        queueParams.setString("trx_type", "BS0047");
        wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);
      } else {
        queueParams.setString("trx_type", "BS0048");
        queueParams.setString("store_code", saveParams.getString("store_code"));
        wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);

        queueParams.setString("trx_type", "BS0049");
        queueParams.setString("store_code", saveParams.getString("inc_store_code"));
        wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);
      }

      // The to_ keys are dropped before the material transactions, which are always written as
      // BS0048 out of the source store and BS0049 into inc_store_code.
      queueParams.remove(new String[] {"to_org_code", "to_store_code"});

      queueParams.setString("store_code", saveParams.getString("store_code"));
      queueParams.setString("trx_type", "BS0048");
      queueParams.setInt("io_type", 2);
      addBsMtrlTranDtoByMn(queueParams);

      queueParams.setString("trx_type", "BS0049");
      queueParams.setString("store_code", saveParams.getString("inc_store_code"));
      queueParams.setInt("io_type", 1);
      addBsMtrlTranDtoByMn(queueParams);
    } else {
      // All other io types write one outgoing queue row and one material transaction of BS0046
      // from the source store.
      queueParams.setInt("io_type", 2);
      queueParams.setString("store_code", saveParams.getString("store_code"));
      queueParams.setString("trx_type", "BS0046");

      // 队列
      wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);
      // 物料账户
      addBsMtrlTranDtoByMn(queueParams);
    }


    // store_code is restored to the source store, because the io type 2 branch left it as
    // inc_store_code before the storage-location transaction.
    queueParams.setString("store_code", saveParams.getString("store_code"));
    // 添加储位账
    wmsMnMpQueueService.addBsStorelocTranDtoByMn(queueParams);
    // 插日志文件
    addBsLogDtoByMn(saveParams, bsMnLpnRow);

  }

  /**
   * 生成日志初始化之后的处理（报废单扫描LPN）
   */
  @Override
  protected void addBsLogDtoByMnAfter(DataRow saveParams, BsLogDto bsLogDto) {
    // 入库类型时日志不记录数量
    if (2 == saveParams.getInt("pmn_io_type")) {
      // For io type 2, quantities are removed from both the log body and its bs_lpn_stock
      // snapshot.
      bsLogDto.getBody().remove(new String[] {"lpn_qty", "lpn_qty_bf"});
      DataRow bsLpnStockRow = bsLogDto.get("bs_lpn_stock");
      bsLpnStockRow.remove(new String[] {"lpn_qty", "lpn_qty_bf"});
    }
  }

  @Override
  protected boolean isUpdateBsLpnRegOutLocStatFlg(DataRow saveParams) {
    // Only pmn_io_type 1 returns true.
    return BsUtils.checkColumnEquals(saveParams, "pmn_io_type", new Object[] {1});
  }

  @Override
  protected DataRow getFixParamsByPmnType() {
    // These constants fill the type-specific keys of the shared save flow.
    DataRow fixParams = DataRowImpl.create();
    fixParams.setInt("pmn_type", 5);
    fixParams.setString("evt_code", "EVT_WMS00020");
    fixParams.setInt("doc_src_type", 1);
    fixParams.setInt("mn_src_type", 1);
    fixParams.setString("trx_type", "BS0046");
    fixParams.setInt("opt_src_type", 16);

    return fixParams;
  }

  @Override
  protected void setIsOutQcAttr(DataRow saveParams) {
    // 是否过质检交易
    saveParams.setString("is_out_qc", "n");
  }

  /**
   * Copies scan_lpn and scan_lpn_type from the stock row into params. Then, for io type 2 only, it
   * checks the LPN's store against the document's inc_store_code.
   */
  public void checkMnScrapInStore(DataRow params, DataRow lpnStockRow) {
    BsUtils.setColumnCodeAndValueFromRow(lpnStockRow, params, new String[] {"scan_lpn", "scan_lpn_type"});

    if (BsUtils.checkColumnEquals(params, "pmn_io_type", new Object[] {2})) {
      String inStoreCode = params.getString("inc_store_code");
      String lpnStoreCode = lpnStockRow.getString("store_code");
      checkHelper.getColumnNameAndValue(lpnStockRow, "lpn");

      // 目前来源仓库一样
      if (StringUtils.equals(inStoreCode, lpnStoreCode)) {
        // An LPN already in the target store is rejected with wms.msg.0789.
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0789",
            getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
            getLpnOrMtrlOrLotno(lpnStockRow), lpnStoreCode));
      }

      // Org parameter bsp079 controls the bonded-store comparison. Values 1 and 3 compare the
      // is_bonded flags of the target store and the LPN's store; any other value skips the
      // comparison.
      int bsp079Strategy = bsOrgPrmService.getInt(params
          .getString("org_code"), "bsp079", false);

      if (1 == bsp079Strategy || 3 == bsp079Strategy) {
        DataRow checkStoreParams = DataRowImpl.create();
        checkStoreParams.setObject("org_code", params.getObject("org_code"));

        checkStoreParams.setObject("store_code", inStoreCode);
        DataRow billStoreRow = checkHelper.checkData("bs_store", checkStoreParams,
            1L);
        String billStoreBond = billStoreRow.getString("is_bonded");

        // 判断来源仓库是否是保税仓
        DataRow lpnStoreRow =
            checkHelper.checkData("bs_store", lpnStockRow, 1L);
        String lpnStoreBond = lpnStoreRow.getString("is_bonded");

        // 目的仓库和来源仓库
        if (1 == bsp079Strategy
            && !StringUtils.equals(billStoreBond, lpnStoreBond)) {

          String errorMsg = messageHelper.getAsFormat("wms.msg.0783",
              getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
              getLpnOrMtrlOrLotno(lpnStockRow),
              lpnStoreCode, inStoreCode);

          // With strategy 1, any difference in is_bonded fails. It raises wms.msg.0784 when the
          // LPN's store is "n" and wms.msg.0783 otherwise.
          if ("n".equals(lpnStoreBond)) {
            errorMsg = messageHelper.getAsFormat("wms.msg.0784",
                getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                getLpnOrMtrlOrLotno(lpnStockRow),
                lpnStoreCode, inStoreCode);
          }

          throw new BusinessException(errorMsg);
        }

        // 是否关外仓保总库
        if (3 == bsp079Strategy
            && "y".equals(billStoreBond) && !billStoreBond.equals(lpnStoreBond)) {
          // With strategy 3, the check fails only when the target store is bonded ("y") and the
          // LPN's store flag differs.
          String errorMsg = messageHelper.getAsFormat("wms.msg.0784",
              getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
              getLpnOrMtrlOrLotno(lpnStockRow),
              lpnStoreCode, inStoreCode);

          throw new BusinessException(errorMsg);
        }
      }
    }
  }
}
