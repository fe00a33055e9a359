/*
 * Transfers material already issued against one work order onto the target order recorded on its
 * issue record in bs_mn_lpn (the mn_code_t and related *_t columns). The public lookups resolve
 * the order from a scanned label, list candidate issue records, search them by material or lot,
 * and check the entered quantity. They leave a chosen-record table, a quantity and a phase row in
 * the parameter map for save. save runs in one master transaction. checkIsRmmo decides between
 * saveCore, which returns the label through the warehouse return service and, for a non-zero
 * quantity, re-issues it to the target order, and saveIsRmmo, which drives saveCore once per
 * consumption row and then rewrites feeding and consumption data.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpSaveService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceCutForeachDsService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceDevCutQtyService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按料号转料
 */
public class MesTranMtrlQdByMtrlService extends BaseService {

  /**
   * Serves both as the parameter flag and as the id of the ClientConfirmException thrown by
   * validateQty. A client that confirms the warning resends the call with this key set to
   * something other than "n", and the quantity mismatch check then lets the call through.
   */
  private final String CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG = "confirm_to_change_check_qty_warning_msg";
  @Autowired
  private BsIdQrcodeService bsIdQrcodeService;

  @Autowired
  private BsService bsService;

  @Autowired
  BsLpnCommonService bsLpnCommonService;

  @Autowired
  private BsOrgPrmService bsOrgPrmService;

  @Autowired
  private WmsBackCommonService wmsBackCommonService;

  @Autowired
  private ColumnMapHelper columnMapHelper;

  @Autowired
  private WmsBackLpnCommonService wmsBackLpnCommonService;

  /**
   * The SMT, general and MAS picking services below are alternatives; tranMtrlQdMp picks exactly
   * one of them per call from the phase_type of the phase row.
   */
  @Autowired
  private WmsSmtMpSaveService wmsSmtMpSaveService;

  @Autowired
  private WmsUniversalMpSaveService wmsUniversalMpSaveService;

  @Autowired
  private MasMoMpSaveService masMoMpSaveService;

  @Autowired
  private SmtEquipCommonService smtEquipCommonService;

  @Autowired
  private SmtMaterialCommonService smtMaterialCommonService;

  @Autowired
  private SmtProduceDevCutQtyService smtProduceDevCutQtyService;

  @Autowired
  private SmtProduceCutForeachDsService smtProduceCutForeachDsService;

  /**
   * Looks up the bs_phase row for an org and phase code through checkHelper with check type 5 and
   * returns whatever row checkHelper yields.
   */
  public DataRow getPhaseInfo(String orgCode, String phaseCode) {
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("phase_code", phaseCode);
    return checkHelper.checkData("bs_phase", p, 5L);
  }

  /**
   * Loads issue records for a list of mn_inc ids, querying in batches of at most 500 ids so the IN
   * list stays bounded. For example, 1200 ids run three queries of 500, 500 and 200 ids, and the
   * rows of all batches are concatenated in batch order. An empty input list runs no query and
   * returns an empty list. saveIsRmmo uses it to fetch the issue record behind each consumption
   * row.
   */
  public List<DataRow> getBsMnLpnList(List<Long> mnIncList) {
    List<DataRow> rList = new ArrayList<>();
    String sql = "select mn_inc ,org_code ,mn_code ,mn_src_type ,mn_out_by ,mn_out_date ,lpn_id ,lpn,out_store_code ,out_storeloc_code , \n" +
      " mtrl_code ,main_code ,is_main ,mtrl_spcl ,lotno ,sku_code ,is_cmp_sku ,lpn_init_qty ,lpn_out_stat ,lpn_mp_stat , \n" +
      " is_rcv ,rcv_by ,rcv_date ,is_wrqueue ,bk_qty ,bk_by ,bk_date ,lbk_qty ,bk_type ,is_rc, in_store_code ,remain_qty , \n" +
      " mn_out_way ,is_out_qc ,userrt_initqty ,overbk_qty ,wp_code ,pl_code ,dev_code ,wu_code ,sub_code ,pos_code ,pos_type ,dosage , \n" +
      " is_bind ,feeder_code ,bind_by ,bind_date ,unbind_by ,unbind_date ,ld_by ,ld_date ,lld_qty ,ud_by ,ud_date ,lud_qty , \n" +
      " mn_code_t ,wp_code_t ,pl_code_t ,dev_code_t ,wu_code_t ,sub_code_t ,pos_code_t ,mp_stat_t ,is_auto_bind ,is_check_qty , \n" +
      " check_cause ,is_online_check ,online_check_date ,online_check_by ,tf_code ,tf_m_stat \n" +
      " from bs_mn_lpn \n" +
      "where mn_inc in(:mn_inc_list)" +
      " and mn_out_date between :mn_out_date1 and :mn_out_date2";
    // Holds the ids of the batch being filled; it is cleared and reused after every query instead
    // of being replaced.
    List<Long> tmpMnIncList = new ArrayList<>();
    int segIndex = 0;
    for (int i = 0; i < mnIncList.size(); i++) {
      tmpMnIncList.add(mnIncList.get(i));
      segIndex++;
      // A query is only issued when the batch reaches 500 ids or the last id has been added, so a
      // trailing partial batch is never lost.
      if (segIndex < 500 && i < mnIncList.size() - 1) {
        continue;
      }
      DataRow p = DataRowImpl.create();
      p.setObject("mn_inc_list", tmpMnIncList);
      // The date window runs from 180 days before server time to one day after it and is
      // recomputed for every batch, so records issued outside it are not returned even when their
      // id is in the list.
      p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
      p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
      DataTable tmpTable = masterDaoHelper.select(sql, p);
      if (tmpTable.isNotEmpty()) {
        rList.addAll(tmpTable.getRows());
      }
      tmpMnIncList.clear();
      segIndex = 0;
    }
    return rList;
  }

  /**
   * 校验阶段cal_res_type是否为1
   */
  public String validatePhaseCalResTypeIsPl(DataRow params) {
    // Returns the string "y" or "n" rather than a boolean, because the result goes back to a
    // caller as a flag value.
    String result = "n";
    checkHelper.checkParams(params, new String[]{"org_code", "phase_code"}, 5L);
    // The lookup passes check type 0 and this method handles a null row, in which case the result
    // stays "n".
    DataRow row = checkHelper.checkData("bs_phase", params, 0L);
    if (row != null) {
      int calResType = row.getInt("cal_res_type");
      if (calResType == 1) {
        result = "y";
      }
    }
    return result;
  }

  /**
   * Resolves a scanned label QR code to the order, phase and optional line its material belongs
   * to. It takes the label's latest issue record, which must exist, have mn_src_type 2 and belong
   * to the same org. It then validates the phase, the line (only for phases with cal_res_type 1)
   * and the order, and returns org_code, phase_code, pl_code when a line was validated, and
   * mo_code.
   */
  public DataRow scanLpnToFindMo(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode"}, 5L);
    String orgCode = params.getString("org_code");
    String lpnQrcode = params.getString("lpn_qrcode");
    String lpn = invokeGetLpn(orgCode, lpnQrcode);
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setString("lpn", lpn);
    boolean isPackLpn = bsLpnCommonService.isPackLpn(lpn);
    DataRow bsLpnStockRow = null;
    if (isPackLpn) {//PACK码
      bsLpnCommonService.checkSeqLpn(lpn, orgCode);
    } else {//箱码、拆零码
      // Box and split labels are looked up in bs_lpn_stock with check type 1029; that row supplies
      // lpn_id for the latest-issue lookup below.
      bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 1029L);
    }
    // The stock row must have loc_stat 2 before the issue history is consulted.
    checkHelper.checkStat(bsLpnStockRow, "lpn", "loc_stat", 2);
    p.clear();
    p.setObject("aorg_code", orgCode);
    p.setObject("alpn_id", bsLpnStockRow.getString("lpn_id"));
    DataRow lpnLastBsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
    //有出库记录
    if (null == lpnLastBsMnLpnRow) {
      String msg = messageHelper.getAsFormat("smt.msg.0126", lpn);
      throw new BusinessException(msg);
    }
    String mnCode = lpnLastBsMnLpnRow.getString("mn_code");
    int mnSrcType = lpnLastBsMnLpnRow.getInt("mn_src_type");
    // Only issue records with mn_src_type 2 are accepted; any other source type is rejected with
    // smt.msg.0127 naming the label and its issue code.
    if (mnSrcType != 2) {
      String msg = messageHelper.getAsFormat("smt.msg.0127", lpn, mnCode);
      throw new BusinessException(msg);
    }
    String lpnOrgCode = lpnLastBsMnLpnRow.getString("org_code");
    if (!StringUtils.equals(lpnOrgCode, orgCode)) {
      String errMsg = messageHelper.getAsFormat("smt.msg.0129", lpn, mnCode, lpnOrgCode);
      throw new BusinessException(errMsg);
    }
    int lpnMpStat = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
    String aPlCode = null;
    String aMoCode = null;
    // When lpn_mp_stat is 6 the record already carries a transfer target, so the target line and
    // order (pl_code_t, mn_code_t) are used; otherwise the original line and order of the issue
    // are used.
    if (lpnMpStat == 6) {
      aPlCode = lpnLastBsMnLpnRow.getString("pl_code_t");
      aMoCode = lpnLastBsMnLpnRow.getString("mn_code_t");
    } else {
      aPlCode = lpnLastBsMnLpnRow.getString("pl_code");
      aMoCode = lpnLastBsMnLpnRow.getString("mn_code");
    }
    p.clear();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", aMoCode);
    // The order row is only read for its phase_code; the phase is then validated by
    // getValidPhaseCode, which turns any lookup failure into smt.msg.0248.
    DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
    String phaseCode = bsMoRow.getString("phase_code");
    DataRow bsPhaseRow = null;
    DataRow bsPlRow = null;
    // 判断phase取哪一个
    bsPhaseRow = getValidPhaseCode(orgCode, phaseCode, aMoCode, lpn);
    int calResType = bsPhaseRow.getInt("cal_res_type");
    // The line is validated only when the phase has cal_res_type 1; for other phases bsPlRow stays
    // null, and pl_code is left out of the result.
    if (calResType == 1) {
      p.clear();
      p.setString("org_code", orgCode);
      p.setString("pl_code", aPlCode);
      p.setString("phase_code", bsPhaseRow.getString("phase_code"));
      bsPlRow = getValidPlCode(orgCode, aPlCode, aMoCode, phaseCode, lpn);
    }
    // getValidMoCode throws smt.msg.0131 when the order fails the combined checks, so reaching the
    // result means order, phase and, where required, line are all accepted.
    bsMoRow = getValidMoCode(orgCode, aMoCode, lpn, bsPlRow, bsPhaseRow);
    DataRow r = DataRowImpl.create();
    r.setString("org_code", orgCode);
    r.setString("phase_code", bsPhaseRow.getString("phase_code"));
    if (null != bsPlRow) {
      r.setString("pl_code", aPlCode);
    }
    r.setString("mo_code", aMoCode);
    return r;
  }

  /**
   * Lists the issue records already pointed at the given order as their transfer target:
   * lpn_mp_stat 6, lpn_out_stat 1 and material mg_type 2 or 3. It can be narrowed by optional
   * wp_code and dev_code, which are matched against the target columns. mn_code_t is also returned
   * as mo_code_t together with the material name and description. buildBatchDataTable reuses this
   * list as its source.
   */
  public DataTable getToBeCheckData(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    DataRow p = DataRowImpl.create();
    StringBuilder sql = new StringBuilder("select a.* ,a.mn_code_t mo_code_t ,b.mtrl_name ,b.mtrl_desc \n" +
      " from bs_mn_lpn a \n" +
      " inner join bs_mtrl  b \n" +
      " on a.org_code = b.org_code" +
      "  and a.mtrl_code = b.mtrl_code \n" +
      " where  a.org_code =:org_code \n" +
      " and a.mn_code_t =:mo_code \n" +
      " and a.lpn_mp_stat = 6 \n" +
      " and a.lpn_out_stat = 1 \n" +
      " and b.mg_type in (2,3) \n");
    // Optional filters are appended only when present, and their parameters are bound only in that
    // case, so the SQL and the bound names stay in step.
    if (params.existsAndNotEmpty("wp_code")) {
      sql.append(" and a.wp_code_t=:wp_code ");
      p.setString("wp_code", params.getString("wp_code"));
    }
    if (params.existsAndNotEmpty("dev_code")) {
      sql.append(" and a.dev_code_t=:dev_code ");
      p.setString("dev_code", params.getString("dev_code"));
    }
    // Unlike the other issue-record queries, this one only has a lower date bound: six months
    // before server time, with no upper bound.
    sql.append(" and a.mn_out_date>=:mn_out_date \n" +
      " order by case when a.is_check_qty =:is_check_qty then 0 else 1 end,  \n" +
      "  a.wp_code, a.dev_code, a.sub_code, a.pos_code ");
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setDate("mn_out_date", CoreUtils.beforeOfMonth(masterDaoHelper.getServerDateTime(), 6));
    // Rows whose is_check_qty equals "y" sort first; inside each group, rows are ordered by
    // original workplace, device, sub and position.
    p.setString("is_check_qty", "y");  //已复盘过的靠前排
    return masterDaoHelper.select(sql.toString(), p);
  }

  /**
   * 按料号或批号查找可转料的数据
   */
  public DataRow validateMtrlCodeOrLotno(DataRow params) {
    // Finds the issue records that can be transferred for a material code or a lot number typed
    // into obj_code. If obj_code matches a bs_mtrl row, that material must pass check type 8 and
    // must not have mg_type 1, and the search is by material code. Otherwise the search is by lot
    // number. Matches must be in stock with loc_stat 2, have lpn_mp_stat 6, target mo_code and lie
    // within the 180-day issue window. An empty result throws common.no.match.condition.data.
    DataRow r = DataRowImpl.create();
    checkHelper.checkParams(params,
      new String[]{"org_code", "phase_code", "mo_code", "obj_code"},
      5L);
    String orgCode = params.getString("org_code");
    String objCode = params.getString("obj_code");
    String phaseCode = params.getString("phase_code");
    String moCode = params.getString("mo_code");
    String plCode = params.existsAndNotEmpty("pl_code") ? params.getString("pl_code") : "";
    String wpCode = params.existsAndNotEmpty("wp_code") ? params.getString("wp_code") : "";
    String devCode = params.existsAndNotEmpty("dev_code") ? params.getString("dev_code") : "";
    Object choosedMnInc = params.existsAndNotEmpty("choosed_mn_inc") ? params.getObject("choosed_mn_inc") : null;
    boolean isExternalInvoke = isExternalInvoke(params);
    DataRow p = DataRowImpl.create();
    p.clear();
    p.setObject("org_code", orgCode);
    p.setObject("mtrl_code", objCode);
    // Check type 0 lets a missing material come back as null, and that null is what switches the
    // search to lot numbers below.
    DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 0L);
    if (null != bsMtrlRow) {
      checkHelper.checkDataRow(bsMtrlRow, "mtrl_code", 8L);
      checkHelper.checkStatNot(bsMtrlRow, "mtrl_code", "mg_type", 1);
    }
    StringBuilder sql = new StringBuilder();
    sql.append("select b.* ,c.mtrl_name ,c.mtrl_desc ,d.sku_name \n" +
      " from bs_lpn_stock a \n" +
      " inner join bs_mn_lpn b on a.org_code =b.org_code and a.lpn_id =b.lpn_id \n" +
      " inner join bs_mtrl c on a.org_code =c.org_code " +
      " and a.mtrl_code =c.mtrl_code \n" +
      " left join bs_mtrl_sku_hd d on a.org_code =d.org_code " +
      "and a.mtrl_code =d.mtrl_code and a.sku_code =d.sku_code \n" +
      " where a.org_code=:org_code and a.loc_stat =2 and b.lpn_mp_stat =6 and c.mg_type in (2,3) \n" +
      " and b.mn_code_t =:mo_code \n" +
      " and b.mn_out_date between :date1 and :date2 \n");
    if (null != bsMtrlRow) {  //按料号
      sql.append(" and a.mtrl_code =:obj_code \n");
    } else {  //按批号
      sql.append(" and a.lotno =:obj_code \n");
    }
    if (StringUtils.isNotEmpty(wpCode)) {
      sql.append(" and b.wp_code_t =:wp_code \n");
    }
    if (StringUtils.isNotEmpty(devCode)) {
      sql.append(" and b.dev_code_t =:dev_code \n");
    }
    p.clear();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", moCode);
    p.setObject("obj_code", objCode);
    p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
    // wp_code and dev_code are always bound, even when empty, but the SQL only refers to them when
    // they were non-empty.
    p.setObject("wp_code", wpCode);
    p.setObject("dev_code", devCode);
    DataTable dsObjTable = masterDaoHelper.select(sql.toString(), p);
    if (dsObjTable.isEmpty()) {
      String errMsg = messageHelper.getAsFormat("common.no.match.condition.data");
      throw new BusinessException(errMsg);
    }
    p.clear();
    p.setObject("org_code", orgCode);
    p.setObject("phase_code", phaseCode);
    // The phase is checked with type 13 only after matching records were found.
    DataRow bsPhaseRow = checkHelper.checkData("bs_phase", p, 13L);
    // Writing the phase row back into the caller's params lets a later save on the same map skip
    // the getBsPhaseByMoCode lookup.
    params.setObject("bs_phase_row", new Params(bsPhaseRow));
    r.setObject("table_name_choose_bs_mn_lpn_table", dsObjTable);
    r.setObject("bs_phase_row", bsPhaseRow);
    return r;
  }

  /**
   * Checks the quantity entered for the first chosen issue record before saving. A negative
   * quantity is rejected with smt.msg.0254. A quantity that differs from remain_qty raises a
   * client confirmation unless the call is external or already confirmed. A positive quantity is
   * then checked by the warehouse return-quantity check. Example: with remain_qty 100 and qty 80,
   * the first call throws the confirmation. The confirmed resend passes artn_qty 80 to
   * wmsCheckRtnQty, and qty 0 skips that check.
   */
  public void validateQty(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "mo_code", "qty", "table_name_choose_bs_mn_lpn_table"}, 5L);
    String orgCode = params.getString("org_code");
    String phaseCode = params.getString("phase_code");
    String moCode = params.getString("mo_code");
    BigDecimal qty = params.getNumeric("qty");
    DataTable chooseBsMnLpnTable = params.getObject("table_name_choose_bs_mn_lpn_table", DataTable.class);
    DataRow bsMnLpnRow = chooseBsMnLpnTable.get(0);
    long mnInc = bsMnLpnRow.getLong("mn_inc");
    String lpnId = bsMnLpnRow.getString("lpn_id");
    boolean isExternalInvoke = isExternalInvoke(params);
    String confirmToChangeCheckQtyWarningMsg = params.existsAndNotEmpty(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG) ? params.getString(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG) : "n";
    DataRow p = DataRowImpl.create();
    p.clear();
    p.setString("lpn_id", lpnId);
    // The stock row is looked up by lpn_id alone with check type 1029, and its material must exist
    // in bs_mtrl for the org.
    DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 1029L);
    p.clear();
    p.setString("org_code", orgCode);
    p.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
    DataRow lpnBsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);
    String lotno = bsLpnStockRow.getString("lotno");
    String mtrlCode = lpnBsMtrlRow.getString("mtrl_code");
    int mgType = lpnBsMtrlRow.getInt("mg_type");
    if (NumberUtils.less(qty, BigDecimal.ZERO)) {
      String msg = messageHelper.getAsFormat("smt.msg.0254");
      throw new BusinessException(msg);
    }
    BigDecimal remainQty = bsMnLpnRow.getNumeric("remain_qty");
    if (NumberUtils.notEqual(remainQty, qty)
      && !isExternalInvoke
      && StringUtils.equals(confirmToChangeCheckQtyWarningMsg, "n")
      && (params.notExistsOrIsEmpty(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG)
      || StringUtils.equals(params.getString(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG), "n"))) {
      String msg = messageHelper.getAsFormat("smt.msg.0256", remainQty, qty);
      throw new ClientConfirmException(CONFIRM_TO_CHANGE_CHECK_QTY_WARNING_MSG, msg);
    }
    // 退料数量校验
    if (NumberUtils.greater(qty, BigDecimal.ZERO)) {
      p.clear();
      p.setString("aorg_code", orgCode);
      p.setLong("amn_inc", mnInc);
      p.setNumeric("artn_qty", qty);
      wmsBackCommonService.wmsCheckRtnQty(p);
    }
  }

  /**
   * Reads one issue record by org and mn_inc, joined with material name and description,
   * restricted to the 180-day issue window.
   */
  public DataRow getBsMnlpnInfoRow(String orgCode, long mnInc) {
    String sql = "select a.*,b.mtrl_name,b.mtrl_desc from bs_mn_lpn a \n" +
      " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code =b.mtrl_code \n" +
      " where a.org_code=:org_code \n" +
      " and a.mn_inc=:mn_inc \n" +
      " and a.mn_out_date between :mn_out_date1 and :mn_out_date2 ";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setLong("mn_inc", mnInc);
    p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
    return masterDaoHelper.selectOne(sql, p);
  }

  /**
   * 构建批量的复盘数据
   *
   * @param params org_code,mo_code
   */
  public DataTable buildBatchDataTable(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    DataRow bsMoRow = getBsMoInfo(orgCode, moCode);
    String phaseCode = bsMoRow.getString("phase_code");
    DataRow bsPhaseRow = getBsPhaseInfo(orgCode, phaseCode);
    int phaseType = bsPhaseRow.getInt("phase_type");
    DataTable toBeCheckDataTable = getToBeCheckData(params);
    List<DataRowImpl> canBatchRowList = toBeCheckDataTable.stream().filter(x -> StringUtils.equals(x.getString("is_check_qty"), "n")).collect(Collectors.toList());
    canBatchRowList.forEach(x -> {
      x.setObject("phase_type", phaseType);
      x.setObject("mo_code", x.getObject("mn_code"));
      x.setObject("qty", x.getObject("remain_qty"));
      x.setObject("is_external_invoke", "n");
    });
    DataTable resultTable = new DataTable();
    resultTable.addRows(new ArrayList<>(canBatchRowList));
    return resultTable;
  }

  /**
   * Entry point of a transfer save. It fills defaults for missing inputs: opt_src_type 39, the
   * order's phase row and is_external_invoke "n". checkIsRmmo then picks the path: saveIsRmmo when
   * it reports "y", with its consumption rows passed along, otherwise saveCore for the single
   * chosen record.
   */
  @MasterTransactional
  public void save(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "mo_code", "qty"
      , "table_name_choose_bs_mn_lpn_table"}, 5L);
    if (params.notExistsOrIsEmpty("opt_src_type")) {
      params.setObject("opt_src_type", 39);
    }
    // validateMtrlCodeOrLotno normally leaves bs_phase_row in the map; only when it is absent is
    // the phase loaded through the order.
    if (params.notExistsOrIsEmpty("bs_phase_row")) {
      DataRow bsPhaseRow = getBsPhaseByMoCode(params.getString("org_code"), params.getString("mo_code"));
      params.setObject("bs_phase_row", bsPhaseRow);
    }
    if (params.notExistsOrIsEmpty("is_external_invoke")) {
      params.setString("is_external_invoke", "n");
    }
    DataRow r = checkIsRmmo(params);
    String isRmmo = r.getString("is_rmmo");
    if (StringUtils.equals(isRmmo, "y")) {
      List<DataRow> dsLpnCahList = (List<DataRow>) r.getObject("ds_lpn_cah_list", List.class);
      params.setObject("ds_lpn_cah_list", dsLpnCahList);
      saveIsRmmo(params);
    } else {
      saveCore(params);
    }
  }

  /**
   * 写入bs_mtrl_opt_fg记录，近期已写入时拒绝
   */
  @MasterTransactional
  public void insertBsMtrlOptFg(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("ref_code", moCode);
    p.setObject("mtrl_code", "EVT_MES00038");
    // opt_time 0 is part of both the lookup keys and the inserted row.
    p.setObject("opt_time", 0);
    DataRow bsMtrlOptFgRow = checkHelper.checkData("bs_mtrl_opt_fg", p, 0L);
    if (null != bsMtrlOptFgRow) {
      Date createdDate = bsMtrlOptFgRow.getDate("created_date");
      Date now = masterDaoHelper.getServerDateTime(true);
      BigDecimal gap = CoreUtils.differenceOfMin(createdDate, now);
      if (NumberUtils.lessEqual(gap, new BigDecimal("3"))) {
        String errMsg = messageHelper.getAsFormat("smt.msg.0884", moCode);
        throw new BusinessException(errMsg);
      } else {
        // The delete matches on org, order and event code only, through the old_ keys, so every
        // marker for that order is removed before the insert.
        DataRow delP = DataRowImpl.create();
        delP.setObject("old_org_code", orgCode);
        delP.setObject("old_ref_code", moCode);
        delP.setObject("old_mtrl_code", "EVT_MES00038");
        masterDaoHelper.deleteTable("bs_mtrl_opt_fg", delP);
      }
    }
    masterDaoHelper.insertTable("bs_mtrl_opt_fg", p);
  }

  /**
   * 删除bs_mtrl_opt_fg记录
   */
  public void removeBsMtrlOptFg(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("ref_code", moCode);
    p.setObject("mtrl_code", "EVT_MES00038");
    DataRow tmpRow = checkHelper.checkData("bs_mtrl_opt_fg", p, 0L);
    if (null != tmpRow) {
      // The old_ keys are added to the same map that still holds the lookup keys, and the whole
      // map is handed to deleteTable.
      p.setObject("old_org_code", orgCode);
      p.setObject("old_ref_code", moCode);
      p.setObject("old_mtrl_code", "EVT_MES00038");
      masterDaoHelper.deleteTable("bs_mtrl_opt_fg", p);
    }
  }

  /**
   * Transfers one issue record, always the first row of the chosen table. The record must have
   * lpn_mp_stat 6, and a matching bs_mo_mtrlloc slot row must exist for its target order and slot
   * or smt.msg.0748 is thrown. Quantity 0 only runs the return. Any other quantity returns the
   * label, re-issues it to the target order by phase type and repoints bs_mn_lpn_loc at the newest
   * issue record. External calls also write an EVT_MES00038 log.
   */
  private void saveCore(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code",
      "mo_code", "qty", "table_name_choose_bs_mn_lpn_table", "bs_phase_row"}, 5L);
    // is_batch travels in externalParams and makes the return and picking services receive
    // is_update_mo "n".
    String isBatch = params.existsAndNotEmpty("is_batch") ? params.getString("is_batch") : "n";
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    BigDecimal qty = params.getNumeric("qty");
    DataRow bsPhaseRow = params.getObject("bs_phase_row", DataRow.class);
    DataTable chooseBsMnLpnTable = params.getObject("table_name_choose_bs_mn_lpn_table", DataTable.class);
    DataRow lpnBsMnLpnRow = chooseBsMnLpnTable.get(0);
    String lpnId = lpnBsMnLpnRow.getString("lpn_id");
    long mnInc = lpnBsMnLpnRow.getLong("mn_inc");
    DataRow p = DataRowImpl.create();
    checkHelper.checkStat(lpnBsMnLpnRow, "lpn", "lpn_mp_stat", 6);
    BigDecimal remainQty = lpnBsMnLpnRow.getNumeric("remain_qty");
    // A missing target order becomes "-", which is then used as the order key of the slot lookup.
    String moCodeT = lpnBsMnLpnRow.existsAndNotEmpty("mn_code_t") ? lpnBsMnLpnRow.getString("mn_code_t") : "-";
    p.clear();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", moCode);
    DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);
    String lpnMtrlCode = lpnBsMnLpnRow.getString("mtrl_code");
    String wpCodeT = lpnBsMnLpnRow.getString("wp_code_t");
    String devCodeT = lpnBsMnLpnRow.getString("dev_code_t");
    String subCodeT = lpnBsMnLpnRow.getString("sub_code_t");
    String posCodeT = lpnBsMnLpnRow.getString("pos_code_t");
    // The slot lookup runs even when a main code is appointed, so a missing slot row stops the
    // save before any return is made.
    DataRow bsMoMtrllocWithPosCode = getBsMoMtrllocWithPosCode(orgCode, moCodeT, wpCodeT, devCodeT, subCodeT, posCodeT, lpnMtrlCode);
    String finalMainCodeT = null;
    // 主辅料：优先取指定值，其次取条码记录，最后取站位表
    if (params.existsAndNotEmpty("appoint_main_code")) {
      finalMainCodeT = params.getString("appoint_main_code");
    } else if (lpnBsMnLpnRow.existsAndNotEmpty("main_code_t")) {
      finalMainCodeT = lpnBsMnLpnRow.getString("main_code_t");
    } else {
      finalMainCodeT = bsMoMtrllocWithPosCode.getString("main_code");
    }
    p.clear();
    p.setObject("org_code", orgCode);
    p.setObject("mtrl_code", lpnMtrlCode);
    DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);
    // externalParams carries the options shared by the return and picking helpers: batch flag,
    // source type, optional event code, material row, quantity and resolved main code.
    DataRow externalParams = DataRowImpl.create();
    externalParams.setObject("is_batch", isBatch);
    externalParams.setObject("opt_src_type", params.getObject("opt_src_type"));
    if (params.existsAndNotEmpty("evt_code")) {
      externalParams.setObject("evt_code", params.getObject("evt_code"));
    }
    externalParams.setObject("bs_mtrl_row", bsMtrlRow);
    externalParams.setObject("qty", qty);
    externalParams.setObject("main_code", finalMainCodeT);
    if (NumberUtils.equal(qty, BigDecimal.ZERO)) {  //数量为0，全部做退料
      tranMtrlQdBackEqualsZero(mnInc, qty, externalParams);
    } else {  // 数量不为0，先按出库做退料，再按制程领料实现转料处理
      // 退料
      tranMtrlQdBackGreaterThenZero(mnInc, qty, lpnBsMnLpnRow, externalParams);
      // 制程领料
      tranMtrlQdMp(moCode, moCodeT, bsPhaseRow, bsMoSchedRow, lpnBsMnLpnRow, externalParams);
      // 库位关联改指向条码最新的出库记录
      DataRow lpnNewLastBsMnLpnRow = invokeBsGetLpnLastMnInfo(orgCode, lpnBsMnLpnRow.getString("lpn_id"));
      updateBsMnLpnLoc(orgCode, lpnBsMnLpnRow, lpnNewLastBsMnLpnRow);
    }
    // 外部调用时记录日志
    String isExternalInvoke = params.getString("is_external_invoke");
    // The log keeps the quantity before the transfer (remain_qty of the chosen record) beside the
    // transferred quantity.
    if (StringUtils.equals(isExternalInvoke, "y")) {
      BsLogDto bsLogDto = new BsLogDto();
      DataRow body = bsLogDto.getBody();
      body.setObject("org_code", orgCode);
      body.setObject("evt_code", "EVT_MES00038");
      body.setObject("evt_date", masterDaoHelper.getServerDateTime());
      body.setObject("evt_by", requestHelper.getUser().getUserCode());
      body.setObject("lpn_id", lpnId);
      body.setObject("mtrl_code", lpnMtrlCode);
      body.setObject("lpn_qty", qty);
      body.setObject("lpn_qty_bf", remainQty);
      body.setObject("mo_code", moCode);
      bsService.insertBsLog(bsLogDto);
    }
  }

  private void tranMtrlQdBackEqualsZero(long mnInc, BigDecimal qty, DataRow externalParams) {
    invokeWmsBackValidateAndSave(mnInc, qty, externalParams);
  }

  /**
   * After the return, the issue record is reloaded by mn_inc so the following optimistic updates
   * match the values the return service left. The record is then set to lpn_mp_stat 7, and the
   * newest load record is given its modified used quantity.
   */
  private void tranMtrlQdBackGreaterThenZero(long mnInc, BigDecimal qty, DataRow lpnBsMnLpnRow, DataRow externalParams) {
    invokeWmsBackValidateAndSave(mnInc, qty, externalParams);
    DataRow p = DataRowImpl.create();
    p.setLong("mn_inc", lpnBsMnLpnRow.getLong("mn_inc"));
    lpnBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
    updateBsMnLpnWithBack(lpnBsMnLpnRow);
    updateMesMoMtrlldWithBack(qty, lpnBsMnLpnRow);
  }

  /**
   * Chooses the picking service from phase_type: 2 uses the SMT service, 1 the general service and
   * 5 the MAS service. Any other value throws smt.msg.0881 with the display name of the type.
   * Every branch issues to the record's target order moCodeT.
   */
  private void tranMtrlQdMp(String moCode, String moCodeT, DataRow bsPhaseRow, DataRow bsMoSchedRow, DataRow lpnBsMnLpnRow, DataRow externalParams) {
    //按阶段类型选择领料方式
    int phaseType = bsPhaseRow.getInt("phase_type");
    String phaseCode = bsPhaseRow.getString("phase_code");
    if (phaseType == 2) {
      invokeWmsMpValidateAndSaveSmt(moCodeT, lpnBsMnLpnRow, externalParams);
    } else if (phaseType == 1) {
      invokeWmsMpValidateAndSaveCommon(phaseCode, moCodeT, lpnBsMnLpnRow, externalParams);
    } else if (phaseType == 5) {
      invokeWmsMpValidateAndSaveMas(phaseCode, moCodeT, lpnBsMnLpnRow, externalParams);
    } else {
      String phaseTypeValueName = columnMapHelper.getColumnValueName("phase_type", phaseType);
      String errMsg = messageHelper.getAsFormat("smt.msg.0881", phaseTypeValueName);
      throw new BusinessException(errMsg);
    }
  }

  /**
   * Runs the warehouse return as check-then-save. The same map goes to checkByThird, then gets the
   * event, source type and the check result merged in before saveByThird, so the save sees what
   * the check produced. The return skips the return and moisture checks and does not bind a
   * storage location. Default event is EVT_WMS00049 and default source type is 39.
   */
  private void invokeWmsBackValidateAndSave(long mnInc, BigDecimal qty, DataRow externalParams) {
    DataRow p = DataRowImpl.create();
    p.setObject("amn_inc", mnInc);
    p.setObject("aback_qty", qty);
    p.setObject("ais_bind_storeloc", "n");
    p.setObject("askip_back_check", "y"); //跳过退料校验
    p.setObject("askip_msd_check", "y"); //跳过 湿敏检测
    String isBatch = externalParams.existsAndNotEmpty("is_batch") ? externalParams.getString("is_batch") : "n";
    if (StringUtils.equalsIgnoreCase(isBatch, "y")) {
      p.setObject("is_update_mo", "n");
    }
    int optSrcType = externalParams.existsAndNotEmpty("opt_src_type") ? externalParams.getInt("opt_src_type") : 39;
    String evtCode = externalParams.existsAndNotEmpty("evt_code") ? externalParams.getString("evt_code") : "EVT_WMS00049";
    DataRow r = wmsBackLpnCommonService.checkByThird(p);
    p.setObject("evt_code", evtCode);
    p.setObject("opt_src_type", optSrcType);
    if (StringUtils.equalsIgnoreCase(isBatch, "y")) {
      p.setObject("is_update_mo", "n");
    }
    p.addAll(r);
    wmsBackLpnCommonService.saveByThird(p);
  }

  /**
   * Moves every bs_mn_lpn_loc row that pointed at the old issue record onto the new one in a
   * single update.
   */
  private void updateBsMnLpnLoc(String orgCode, DataRow lpnBsMnLpnRow, DataRow lpnNewLastBsMnLpnRow) {
    String sql = "update bs_mn_lpn_loc set mn_inc=:new_mn_inc where mn_inc=:old_mn_inc ";
    DataRow p = DataRowImpl.create();
    p.setObject("new_mn_inc", lpnNewLastBsMnLpnRow.getObject("mn_inc"));
    p.setObject("old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
    masterDaoHelper.update(sql, p);
  }

  /**
   * Sets the issue record to lpn_mp_stat 7; the old_ keys carry the reloaded mn_inc and status the
   * row is matched on.
   */
  private void updateBsMnLpnWithBack(DataRow lpnBsMnLpnRow) {
    DataRow p = DataRowImpl.create();
    p.setObject("lpn_mp_stat", 7);
    p.setObject("old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
    p.setObject("old_lpn_mp_stat", lpnBsMnLpnRow.getObject("lpn_mp_stat"));
    masterDaoHelper.updateTable("bs_mn_lpn", p);
  }

  /**
   * Adjusts the newest load record (highest ld_inc) of the issue record after a partial return.
   * tf_mod_qty becomes qty, and mod_used_qty becomes used_qty minus qty, minus the record's
   * overbk_qty, plus the load's remain_qty. Example: used 300, qty 80, overbk 20, remain 50 gives
   * 250. When the issue record has no load rows nothing is updated.
   */
  private void updateMesMoMtrlldWithBack(BigDecimal qty, DataRow lpnBsMnLpnRow) {
    String sql = "select \n" +
      " ld_inc ,org_code ,mn_inc ,mo_code ,prod_code ,wp_code ,pl_code ,dev_code ,wu_code ,sub_code , \n" +
      " pos_code ,pos_type ,mtrl_code ,mtrl_spcl ,dosage ,is_main ,main_code ,lpn_id ,lpn ,ld_stat , \n" +
      " feeder_code ,ld_qty ,ld_by ,ld_date ,used_qty ,loss_qty ,remain_qty ,suck_qty ,ud_by ,ud_date , \n" +
      " tf_code ,tf_m_stat ,tf_mod_qty ,mod_used_qty ,is_ld_qc ,ld_qc_code ,ld_qc_qlty ,sku_code ,chkqty_stat \n" +
      " from mes_mo_mtrl_ld \n" +
      " where mn_inc=:mn_inc \n" +
      " order by ld_inc desc ";
    DataRow p = DataRowImpl.create();
    p.setObject("mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
    DataTable dsLdTable = masterDaoHelper.select(sql, p);
    if (dsLdTable.isNotEmpty()) {
      DataRow topLdRow = dsLdTable.get(0);
      long tmpLdInc = topLdRow.getLong("ld_inc");
      BigDecimal usedQty = topLdRow.getNumeric("used_qty");
      BigDecimal remainQty = topLdRow.getNumeric("remain_qty");
      BigDecimal overbkQty = lpnBsMnLpnRow.getNumeric("overbk_qty");
      BigDecimal tmpQ = NumberUtils.subtract(usedQty, qty);
      tmpQ = NumberUtils.subtract(tmpQ, overbkQty);  //减去超发累计退料数量
      tmpQ = NumberUtils.add(tmpQ, remainQty);
      p.clear();
      p.setObject("tf_mod_qty", qty);
      p.setObject("mod_used_qty", tmpQ);
      p.setObject("old_ld_inc", topLdRow.getObject("ld_inc"));
      p.setObject("old_tf_mod_qty", topLdRow.getObject("tf_mod_qty"));
      p.setObject("old_mod_used_qty", topLdRow.getObject("mod_used_qty"));
      masterDaoHelper.updateTable("mes_mo_mtrl_ld", p);
    }
  }

  /**
   * Re-issues the label to the target order through the SMT picking service, using the target line
   * and target slot columns of the old record. FIFO, lock, bulk, moisture and user store-power
   * checks are turned off and over-issue is skipped. Materials with mg_type 1 go through the
   * by-label check and save. Others go through the by-material pair with select_out_qty set to
   * qty. Receive and outbound QC details of the old record are copied so the new record keeps
   * them.
   */
  private void invokeWmsMpValidateAndSaveSmt(String moCode, DataRow lpnBsMnLpnRow, DataRow externalParams) {
    String orgCode = lpnBsMnLpnRow.getString("org_code");
    int optSrcType = externalParams.existsAndNotEmpty("opt_src_type") ? externalParams.getInt("opt_src_type") : 39;
    String evtCode = externalParams.existsAndNotEmpty("evt_code") ? externalParams.getString("evt_code") : "EVT_WMS00030";
    // Defaults to the by-label path when no material row is supplied; saveCore always supplies
    // one.
    int mgType = 1;
    if (externalParams.existsAndNotEmpty("bs_mtrl_row")) {
      DataRow bsMtrlRow = externalParams.getObject("bs_mtrl_row", DataRow.class);
      mgType = bsMtrlRow.getInt("mg_type");
    }
    BigDecimal qty = externalParams.existsAndNotEmpty("qty") ? externalParams.getNumeric("qty") : null;
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("pl_code", lpnBsMnLpnRow.getObject("pl_code_t"));
    p.setObject("mo_code", moCode);
    p.setObject("lpn", lpnBsMnLpnRow.getObject("lpn"));
    p.setObject("lpn_id", lpnBsMnLpnRow.getObject("lpn_id"));
    p.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
    // Falls back to the old record's main_code when no resolved main code was passed.
    p.setObject("main_code", externalParams.existsAndNotEmpty("main_code") ? externalParams.getObject("main_code") : lpnBsMnLpnRow.getObject("main_code"));
    p.setObject("sel_wp_code", lpnBsMnLpnRow.getObject("wp_code_t"));
    p.setObject("sel_dev_code", lpnBsMnLpnRow.getObject("dev_code_t"));
    p.setObject("sel_sub_code", lpnBsMnLpnRow.getObject("sub_code_t"));
    p.setObject("sel_pos_code", lpnBsMnLpnRow.getObject("pos_code_t"));
    p.setObject("is_check_fifo", "n");
    p.setObject("is_check_ts_lock", "n");
    p.setObject("is_check_bulk", "n");
    p.setObject("is_skip_over", "y");
    p.setObject("is_check_msd", "n");//按物料转料不用卡湿敏时间
    p.setObject("is_check_user_store_power", "n");
    DataRow r = DataRowImpl.create();
    if (mgType == 1) {
      r = wmsSmtMpSaveService.checkByLpnForThird(p);
    } else {
      p.setObject("select_out_qty", qty);
      r = wmsSmtMpSaveService.checkByMtrlForThird(p);
    }
    // The check result is merged before the fixed MES keys are set, so those keys override any key
    // of the same name coming back from the check.
    p.addAll(r);
    p.setObject("opt_src_type", optSrcType);
    p.setObject("evt_code", evtCode);
    p.setObject("is_mes", "y");
    p.setObject("is_update_mo", "y");
    p.setObject("mes_is_rcv", lpnBsMnLpnRow.getObject("is_rcv"));
    p.setObject("mes_mn_out_way", 2); //按物料转料
    p.setObject("mes_old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
    p.setObject("mes_mp_stat_t", lpnBsMnLpnRow.getObject("mp_stat_t"));
    if (StringUtils.equals("y", lpnBsMnLpnRow.getString("is_rcv"))) {
      p.setObject("mes_rcv_by", lpnBsMnLpnRow.getObject("rcv_by"));
      p.setObject("mes_rcv_date", lpnBsMnLpnRow.getObject("rcv_date"));
    }
    // 出库检验
    p.setNull(new String[]{"mes_out_qc_stat", "mes_out_qc_code", "mes_out_qc_by", "mes_out_qc_date"});
    String isOutQc = lpnBsMnLpnRow.getString("is_out_qc");
    if (StringUtils.equals(isOutQc, "y")) {
      DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
      if (null != bsMnLpnQcRow) {
        p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
        p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
        p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
        p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
      }
    }
    String isBatch = externalParams.existsAndNotEmpty("is_batch") ? externalParams.getString("is_batch") : "n";
    // Batch mode overrides the is_update_mo "y" set above.
    if (StringUtils.equals(isBatch, "y")) {
      p.setObject("is_update_mo", "n");
    }
    if (mgType == 1) {
      wmsSmtMpSaveService.saveByLpnForThird(p);
    } else {
      wmsSmtMpSaveService.saveByMtrlForThird(p);
    }
  }

  /**
   * General-phase variant of the re-issue. It requires main_code in externalParams, sends the
   * phase code and the target workplace, device and wu code, and sends neither line nor sub or
   * position codes. Unlike the SMT and MAS variants, it copies the QC row whenever one exists,
   * without first checking is_out_qc.
   */
  private void invokeWmsMpValidateAndSaveCommon(String phaseCode, String moCode, DataRow lpnBsMnLpnRow, DataRow externalParams) {
    checkHelper.checkParams(externalParams, new String[]{"main_code"}, 5L);
    String finalMainCode = externalParams.getString("main_code");
    String orgCode = lpnBsMnLpnRow.getString("org_code");
    int optSrcType = externalParams.existsAndNotEmpty("opt_src_type") ? externalParams.getInt("opt_src_type") : 39;
    String evtCode = externalParams.existsAndNotEmpty("evt_code") ? externalParams.getString("evt_code") : "EVT_WMS00030";
    int mgType = 1;
    if (externalParams.existsAndNotEmpty("bs_mtrl_row")) {
      DataRow bsMtrlRow = externalParams.getObject("bs_mtrl_row", DataRow.class);
      mgType = bsMtrlRow.getInt("mg_type");
    }
    BigDecimal qty = externalParams.existsAndNotEmpty("qty") ? externalParams.getNumeric("qty") : null;
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("phase_code", phaseCode);
    p.setObject("mo_code", moCode);
    p.setObject("lpn", lpnBsMnLpnRow.getObject("lpn"));
    p.setObject("lpn_id", lpnBsMnLpnRow.getObject("lpn_id"));
    p.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
    p.setObject("main_code", finalMainCode);
    p.setObject("sel_wp_code", lpnBsMnLpnRow.getObject("wp_code_t"));
    p.setObject("sel_dev_code", lpnBsMnLpnRow.getObject("dev_code_t"));
    p.setObject("sel_wu_code", lpnBsMnLpnRow.getObject("wu_code_t"));
    p.setObject("is_check_fifo", "n");
    p.setObject("is_check_ts_lock", "n");
    p.setObject("is_check_bulk", "n");
    p.setObject("is_skip_over", "y");
    p.setObject("is_check_msd", "n"); //按物料转料不用卡湿敏时间
    p.setObject("is_check_user_store_power", "n");
    DataRow r = DataRowImpl.create();
    if (mgType == 1) {
      r = wmsUniversalMpSaveService.checkByLpnForThird(p);
    } else {
      p.setObject("select_out_qty", qty);
      r = wmsUniversalMpSaveService.checkByMtrlForThird(p);
    }
    p.addAll(r);
    p.setObject("opt_src_type", optSrcType);
    p.setObject("evt_code", evtCode);
    p.setObject("is_mes", "y");
    p.setObject("is_update_mo", "y");
    p.setObject("mes_is_rcv", lpnBsMnLpnRow.getObject("is_rcv"));
    p.setObject("mes_mn_out_way", 2); //按物料转料
    p.setObject("mes_old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
    p.setObject("mes_mp_stat_t", lpnBsMnLpnRow.getObject("mp_stat_t"));
    if (StringUtils.equals("y", lpnBsMnLpnRow.getString("is_rcv"))) {
      p.setObject("mes_rcv_by", lpnBsMnLpnRow.getObject("rcv_by"));
      p.setObject("mes_rcv_date", lpnBsMnLpnRow.getObject("rcv_date"));
    }
    // 出库检验
    p.setNull(new String[]{"mes_out_qc_stat", "mes_out_qc_code", "mes_out_qc_by", "mes_out_qc_date"});
    DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
    if (null != bsMnLpnQcRow) {
      p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
      p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
      p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
      p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
    }
    String isBatch = externalParams.existsAndNotEmpty("is_batch") ? externalParams.getString("is_batch") : "n";
    if (StringUtils.equals(isBatch, "y")) {
      p.setObject("is_update_mo", "n");
    }
    if (mgType == 1) {
      wmsUniversalMpSaveService.saveByLpnForThird(p);
    } else {
      wmsUniversalMpSaveService.saveByMtrlForThird(p);
    }
  }

  /**
   * MAS-phase variant of the re-issue. It requires main_code, sends the phase code, and sends the
   * target line only when it is present and not "-". It passes every target slot column
   * (workplace, device, sub, wu and position). Otherwise it follows the same check, merge and save
   * sequence as the SMT variant.
   */
  private void invokeWmsMpValidateAndSaveMas(String phaseCode, String moCode, DataRow lpnBsMnLpnRow, DataRow externalParams) {
    checkHelper.checkParams(externalParams, new String[]{"main_code"}, 5L);
    String finalMainCode = externalParams.getString("main_code");
    String orgCode = lpnBsMnLpnRow.getString("org_code");
    int optSrcType = externalParams.existsAndNotEmpty("opt_src_type") ? externalParams.getInt("opt_src_type") : 39;
    String evtCode = externalParams.existsAndNotEmpty("evt_code") ? externalParams.getString("evt_code") : "EVT_WMS00030";
    int mgType = 1;
    if (externalParams.existsAndNotEmpty("bs_mtrl_row")) {
      DataRow bsMtrlRow = externalParams.getObject("bs_mtrl_row", DataRow.class);
      mgType = bsMtrlRow.getInt("mg_type");
    }
    BigDecimal qty = externalParams.existsAndNotEmpty("qty") ? externalParams.getNumeric("qty") : null;
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("phase_code", phaseCode);
    if (lpnBsMnLpnRow.existsAndNotEmpty("pl_code_t") && !"-".equals(lpnBsMnLpnRow.getString("pl_code_t"))) {
      p.setObject("pl_code", lpnBsMnLpnRow.getObject("pl_code_t"));
    }
    p.setObject("mo_code", moCode);
    p.setObject("lpn", lpnBsMnLpnRow.getObject("lpn"));
    p.setObject("lpn_id", lpnBsMnLpnRow.getObject("lpn_id"));
    p.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
    p.setObject("main_code", finalMainCode);
    p.setObject("sel_wp_code", lpnBsMnLpnRow.getObject("wp_code_t"));
    p.setObject("sel_dev_code", lpnBsMnLpnRow.getObject("dev_code_t"));
    p.setObject("sel_sub_code", lpnBsMnLpnRow.getObject("sub_code_t"));
    p.setObject("sel_wu_code", lpnBsMnLpnRow.getObject("wu_code_t"));
    p.setObject("sel_pos_code", lpnBsMnLpnRow.getObject("pos_code_t"));
    p.setObject("is_check_fifo", "n");
    p.setObject("is_check_ts_lock", "n");
    p.setObject("is_check_bulk", "n");
    p.setObject("is_skip_over", "y");
    p.setObject("is_check_msd", "n");//按物料转料不用卡湿敏时间
    p.setObject("is_check_user_store_power", "n");
    DataRow r = DataRowImpl.create();
    if (mgType == 1) {
      r = masMoMpSaveService.checkByLpnForThird(p);
    } else {
      p.setObject("select_out_qty", qty);
      r = masMoMpSaveService.checkByMtrlForThird(p);
    }
    p.addAll(r);
    p.setObject("opt_src_type", optSrcType);
    p.setObject("evt_code", evtCode);
    p.setObject("is_mes", "y");
    p.setObject("is_update_mo", "y");
    p.setObject("mes_is_rcv", lpnBsMnLpnRow.getObject("is_rcv"));
    p.setObject("mes_mn_out_way", 2); //按物料转料
    p.setObject("mes_old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));
    p.setObject("mes_mp_stat_t", lpnBsMnLpnRow.getObject("mp_stat_t"));
    if (StringUtils.equals("y", lpnBsMnLpnRow.getString("is_rcv"))) {
      p.setObject("mes_rcv_by", lpnBsMnLpnRow.getObject("rcv_by"));
      p.setObject("mes_rcv_date", lpnBsMnLpnRow.getObject("rcv_date"));
    }
    // 出库检验
    p.setNull(new String[]{"mes_out_qc_stat", "mes_out_qc_code", "mes_out_qc_by", "mes_out_qc_date"});
    String isOutQc = lpnBsMnLpnRow.getString("is_out_qc");
    if (StringUtils.equals(isOutQc, "y")) {
      DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
      if (null != bsMnLpnQcRow) {
        p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
        p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
        p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
        p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
      }
    }
    String isBatch = externalParams.existsAndNotEmpty("is_batch") ? externalParams.getString("is_batch") : "n";
    if (StringUtils.equals(isBatch, "y")) {
      p.setObject("is_update_mo", "n");
    }
    if (mgType == 1) {
      masMoMpSaveService.saveByLpnForThird(p);
    } else {
      masMoMpSaveService.saveByMtrlForThird(p);
    }
  }

  /**
   * Reads the outbound QC row of an issue record by mn_inc as a single row.
   */
  private DataRow getBsMnLpnQc(long mnInc) {
    String sql = "select \n" +
      " mn_inc ,out_qc_code ,out_qc_stat ,out_qc_by ,out_qc_date \n" +
      " from bs_mn_lpn_qc where mn_inc=:mn_inc";
    DataRow p = DataRowImpl.create();
    p.setObject("mn_inc", mnInc);
    return masterDaoHelper.selectOne(sql, p);
  }

  /**
   * 是否代投?
   */
  private DataRow checkIsRmmo(DataRow params) {
    DataRow r = DataRowImpl.create();
    String isRmmo = "n";
    List<DataRowImpl> dsLpnCahList = null;
    checkHelper.checkParams(params, new String[]{"org_code",
      "mo_code", "qty", "table_name_choose_bs_mn_lpn_table"}, 5L);
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    BigDecimal qty = params.getNumeric("qty");
    DataTable chooseBsMnLpnTable = params.getObject("table_name_choose_bs_mn_lpn_table", DataTable.class);
    DataRow bsMnLpnRow = chooseBsMnLpnTable.get(0);
    long mnInc = bsMnLpnRow.getLong("mn_inc");
    DataRow p = DataRowImpl.create();
    String lpnId = bsMnLpnRow.getString("lpn_id");
    String lpn = bsMnLpnRow.existsAndNotEmpty("lpn") ? bsMnLpnRow.getString("lpn") : null;
    String mnCodeT = bsMnLpnRow.getString("mn_code_t");
    int mpStatT = bsMnLpnRow.getInt("mp_stat_t");
    p.clear();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
    p.setString("mo_code", mnCodeT);
    // The same map is reused with mo_code replaced by the target order; both orders must exist.
    DataRow bsMoRowMnCodeT = checkHelper.checkData("bs_mo", p, 5L);
    String tmpPhaseCode = bsMoRowMnCodeT.getString("phase_code");
    p.clear();
    p.setString("org_code", orgCode);
    p.setString("phase_code", tmpPhaseCode);
    DataRow bsPhaseRowMnCodeT = checkHelper.checkData("bs_phase", p, 5L);
    int phaseTypeMnCodeT = bsPhaseRowMnCodeT.getInt("phase_type");
    // 仅SMT阶段可代投
    if (mpStatT == 2 && phaseTypeMnCodeT == 2) {
      // An empty result means the target order has no smt_mo_rel row, and the plain path is kept.
      DataTable smtMoCasTable = getSmtMoCas(orgCode, mnCodeT, lpnId);
      if (smtMoCasTable.isNotEmpty()) {
        DataRow tmpRow = smtMoCasTable.get(0);
        Object ldInc = tmpRow.getObject("ld_inc");
        // The consumption conditions sit in the join's ON clause, so a null ld_inc in the first
        // row is taken to mean the label has no open consumption at all.
        if (null == ldInc) {
          isRmmo = "y";
          dsLpnCahList = smtMoCasTable.getRows();
        } else {
          String tmpDevCode = tmpRow.getString("dev_code");
          String tmpSubCode = tmpRow.getString("sub_code");
          String tmpPosCode = tmpRow.getString("pos_code");
          // 需判断是否唯一相同的站位
          DataTable smtMoCasWithSamePosCodeTable = getSmtMoCasWithSamePosCode(orgCode, mnCodeT, tmpDevCode, tmpSubCode, tmpPosCode);
          int size = smtMoCasWithSamePosCodeTable.size();
          // The same-position rows are ordered by ascending ld_inc, so the last row is the most
          // recent load at that position, and it must belong to this label.
          DataRowImpl tmpSamePosCodeRowRow = smtMoCasWithSamePosCodeTable.getRows().get(size - 1);
          String tmpLpnId = tmpSamePosCodeRowRow.getString("lpn_id");
          String tmpLpn = tmpSamePosCodeRowRow.getString("lpn");
          if (!StringUtils.equals(tmpLpnId, lpnId)) {
            String msg = messageHelper.getAsFormat("smt.msg.0259", lpn);
            throw new BusinessException(msg);
          }
          isRmmo = "y";
          dsLpnCahList = smtMoCasWithSamePosCodeTable.getRows();
        }
        // 是否符合代投条件
        int moStat = bsMoRow.getInt("mo_stat");
        if (moStat != 2) {
          String msg = messageHelper.getAsFormat(lpn, moCode);
          throw new BusinessException(msg);
        }
        tmpRow = dsLpnCahList.get(0);
        ldInc = tmpRow.getObject("ld_inc");
        if (ldInc != null) {
          // all_used_qty is a window sum over every returned row. Example: rows using 30 and 20
          // give 50, so qty 40 is rejected with smt.msg.0261 while qty 50 passes.
          BigDecimal allUsedQty = tmpRow.getNumeric("all_used_qty");
          if (NumberUtils.less(qty, allUsedQty)) {
            String msg = messageHelper.getAsFormat("smt.msg.0261", lpn, qty, allUsedQty);
            throw new BusinessException(msg);
          }
        }
      }
    }
    r.setString("is_rmmo", isRmmo);
    r.setObject("ds_lpn_cah_list", dsLpnCahList);
    return r;
  }

  /**
   * Applies a transfer over a set of open consumption rows at one position. Each row needs its
   * issue record inside the 180-day window. Rows of other labels must have lpn_mp_stat 3 and are
   * retargeted, transferred with their used quantity and then closed. The chosen label is
   * transferred with qty minus the total used plus its own used quantity. Feeding and consumption
   * records are then rewritten. Finally, for tube or tape positions, the sub scan rows are marked
   * as scanned in production.
   */
  private void saveIsRmmo(DataRow params) {
    checkHelper.checkParams(params, new String[]{"org_code",
      "mo_code", "qty", "table_name_choose_bs_mn_lpn_table", "ds_lpn_cah_list"}, 5L);
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    BigDecimal qty = params.getNumeric("qty");
    boolean isExternalInvoke = isExternalInvoke(params);
    List<DataRow> dsLpnCahRowList = (List<DataRow>) params.getObject("ds_lpn_cah_list", List.class);
    DataTable chooseBsMnLpnTable = params.getObject("table_name_choose_bs_mn_lpn_table", DataTable.class);
    DataRow lpnBsMnLpnRow = chooseBsMnLpnTable.get(0);
    long mnInc = lpnBsMnLpnRow.getLong("mn_inc");
    String lpnId = lpnBsMnLpnRow.getString("lpn_id");
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);
    checkHelper.checkData("bs_mo", p, 5L);
    p.setString("lpn_id", lpnId);
    checkHelper.checkData("bs_lpn_stock", p, 5L);
    // Missing target columns become "-" so the later slot lookup and tube/tape preparation always
    // receive a value.
    String plCodeT = lpnBsMnLpnRow.existsAndNotEmpty("pl_code_t") ? lpnBsMnLpnRow.getString("pl_code_t") : "-";
    String moCodeT = lpnBsMnLpnRow.existsAndNotEmpty("mn_code_t") ? lpnBsMnLpnRow.getString("mn_code_t") : "-";
    String wpCodeT = lpnBsMnLpnRow.existsAndNotEmpty("wp_code_t") ? lpnBsMnLpnRow.getString("wp_code_t") : "-";
    String devCodeT = lpnBsMnLpnRow.existsAndNotEmpty("dev_code_t") ? lpnBsMnLpnRow.getString("dev_code_t") : "-";
    String subCodeT = lpnBsMnLpnRow.existsAndNotEmpty("sub_code_t") ? lpnBsMnLpnRow.getString("sub_code_t") : "-";
    String posCodeT = lpnBsMnLpnRow.existsAndNotEmpty("pos_code_t") ? lpnBsMnLpnRow.getString("pos_code_t") : "-";
    String plCode = bsMoSchedRow.getString("pl_code");
    // 无消耗记录时以当前码补一行
    DataRow tmpRow = dsLpnCahRowList.get(0);
    Object ldInc = tmpRow.getObject("ld_inc");
    if (null == ldInc) {
      // When there is no consumption, the first row becomes a placeholder for the chosen label:
      // ld_inc -1, zero used quantity and is_s_cmp "y", so updateSmtMoCahIfIsScmpIsN leaves it
      // alone.
      tmpRow.setLong("ld_inc", -1L);
      tmpRow.setString("lpn_id", lpnId);
      tmpRow.setLong("mn_inc", mnInc);
      tmpRow.setNumeric("used_qty", BigDecimal.ZERO);
      tmpRow.setNumeric("all_used_qty", BigDecimal.ZERO);
      tmpRow.setString("is_s_cmp", "y");
    }
    // A set removes duplicate mn_inc values, so each issue record is fetched once.
    Set<Long> mnIncSet = dsLpnCahRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toSet());
    List<DataRow> dsLpnList = getBsMnLpnList(new ArrayList<>(mnIncSet));
    // The tube/tape write context is prepared once for the target line and order and reused for
    // every row.
    DataRow mesMoWpEtTubtapeResultRow = invokeBeforeWriteMesMoWpEtTubetape(orgCode, plCodeT, moCodeT);
    for (DataRow dsLpnCahRow : dsLpnCahRowList) {
      String dsLpnCahLpnId = dsLpnCahRow.getString("lpn_id");
      String dsLpnCahLpn = dsLpnCahRow.getString("lpn");
      long dsLpnCahMnInc = dsLpnCahRow.getLong("mn_inc");
      Optional<DataRow> any = dsLpnList.stream().filter(x -> x.getLong("mn_inc") == dsLpnCahMnInc).findAny();
      if (!any.isPresent()) {
        String msg = messageHelper.getAsFormat("smt.msg.0262", dsLpnCahLpn);
        throw new BusinessException(msg);
      }
      DataRow dsLpn = any.get();
      int lpnMpStat = dsLpn.getInt("lpn_mp_stat");
      // 可以重复代投当前码
      if (lpnMpStat != 3 && !StringUtils.equals(dsLpnCahLpnId, lpnId)) {
        String lpnMpStatValueName = columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat);
        String msg = messageHelper.getAsFormat(dsLpnCahLpn, lpnMpStatValueName);
        throw new BusinessException(msg);
      }
      BigDecimal q1 = null;
      BigDecimal allUsedQty = dsLpnCahRow.getNumeric("all_used_qty");
      BigDecimal usedQty = dsLpnCahRow.getNumeric("used_qty");
      //当前码
      if (StringUtils.equals(dsLpnCahLpnId, lpnId)) {
        BigDecimal tmpD = NumberUtils.subtract(qty, allUsedQty);
        q1 = NumberUtils.add(tmpD, usedQty);
      } else {
        long dsLpnMnInc = dsLpn.getLong("mn_inc");
        // Other labels' issue records are pointed at the chosen record's target slot, at the
        // scheduled line and at this order, with status 6, before saveCore runs on them.
        updateBsMnLpnByDsLpnMnInc(dsLpnMnInc, plCode, moCode, lpnBsMnLpnRow);
        String dsLpnCahMoCode = dsLpnCahRow.getString("mo_code");
        updateBsLpnStockToUseup(dsLpnCahLpnId, dsLpnCahMoCode);
        q1 = usedQty;
      }
      p.clear();
      // saveCore receives a copy of all save parameters with only lpn_id and qty replaced.
      p.addAll(params);
      p.setString("lpn_id", dsLpnCahLpnId);
      p.setNumeric("qty", q1);
      saveCore(p);
      if (!StringUtils.equals(dsLpnCahLpnId, lpnId)) {
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", dsLpn.getObject("mn_code_t"));
        p.setObject("pl_code", dsLpn.getObject("pl_code_t"));
        p.setObject("old_lpn", lpnBsMnLpnRow.getObject("lpn"));
        p.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
        p.setObject("pos_type", lpnBsMnLpnRow.getObject("pos_type"));
        p.setObject("dev_code", dsLpn.getObject("dev_code_t"));
        p.setObject("sub_code", dsLpn.getObject("sub_code_t"));
        p.setObject("pos_code", dsLpn.getObject("pos_code_t"));
        p.setObject("opt_src_type", 39);
        smtMaterialCommonService.reloadFeeding(p);
        // The newest load row is taken for this order and the chosen label's lpn_id; it is closed
        // and its consumption is written with the other label's quantity.
        DataRow lastLdRow = getLpnLastLdInfo(orgCode, moCode, lpnId);
        lpnUseUpWhenNotEqDsLpnCah(orgCode, q1, lastLdRow);
        addMesMoWpEtByPosType(orgCode, q1, lastLdRow, mesMoWpEtTubtapeResultRow);
        updateSmtMoCahIfIsScmpIsN(dsLpnCahRow);
        // Rows of other labels skip the feeding block meant for the chosen label.
        continue;
      }
      if (!isExternalInvoke) {  //外部调用时不需要加料
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", dsLpn.getObject("mn_code_t"));
        p.setObject("pl_code", dsLpn.getObject("pl_code_t"));
        p.setObject("old_lpn", lpnBsMnLpnRow.getObject("lpn"));
        p.setObject("mtrl_code", lpnBsMnLpnRow.getObject("mtrl_code"));
        p.setObject("pos_type", lpnBsMnLpnRow.getObject("pos_type"));
        p.setObject("dev_code", dsLpn.getObject("dev_code_t"));
        p.setObject("sub_code", dsLpn.getObject("sub_code_t"));
        p.setObject("pos_code", dsLpn.getObject("pos_code_t"));
        p.setObject("feeder_code", lpnBsMnLpnRow.getObject("feeder_code"));
        p.setObject("opt_src_type", 39);
        smtMaterialCommonService.reloadFeeding(p);
        DataRow lastLdRow = getLpnLastLdInfo(orgCode, moCode, lpnId);
        BigDecimal q2 = dsLpnCahRow.getNumeric("used_qty");
        // The chosen label's load keeps q1 - q2 as remaining quantity; for example, q1 80 and q2
        // 30 leave 50.
        lpnUseUpWhenEqDsLpnCah(orgCode, q1, q2, lastLdRow, mesMoWpEtTubtapeResultRow);
        addMesMoWpEtByPosType(orgCode, q2, lastLdRow, mesMoWpEtTubtapeResultRow);
        updateSmtMoCahIfIsScmpIsN(dsLpnCahRow);
      }
    }
    // The slot row of the target slot decides the position type; a missing slot row throws
    // smt.msg.0748.
    DataRow bsMtrllocWithPosCodeRow = getBsMoMtrllocWithPosCode(orgCode, moCodeT, wpCodeT, devCodeT, subCodeT, posCodeT, lpnBsMnLpnRow.getString("mtrl_code"));
    int posType = bsMtrllocWithPosCodeRow.getInt("pos_type");
    boolean posTypeIsRibbonOrTubeStrong = posType == 1 || posType == 3;
    if (!isExternalInvoke && posTypeIsRibbonOrTubeStrong) {
      DataTable mesMoSubScanTable = getMesMoSubScan(orgCode, moCode, devCodeT, subCodeT);
      // Tube or tape positions need sub scan rows for the order, device and sub code; none found
      // throws smt.msg.0264.
      if (mesMoSubScanTable.isEmpty()) {
        String msg = messageHelper.getAsFormat("smt.msg.0264", moCode, devCodeT, subCodeT);
        throw new BusinessException(msg);
      }
      mesMoSubScanTable.forEach(x -> {
        String isProdScan = x.getString("is_prod_scan");
        // Only rows whose is_prod_scan is still "n" are updated, matched on their key and their
        // previous scan flag and date.
        if (StringUtils.equals(isProdScan, "n")) {
          DataRow updateP = DataRowImpl.create();
          updateP.setObject("is_prod_scan", "y");
          updateP.setObject("last_scan_date", masterDaoHelper.getServerDateTime());
          updateP.setObject("old_org_code", x.getObject("org_code"));
          updateP.setObject("old_mo_code", x.getObject("mo_code"));
          updateP.setObject("old_dev_code", x.getObject("dev_code"));
          updateP.setObject("old_sub_code", x.getObject("sub_code"));
          updateP.setObject("old_is_prod_scan", isProdScan);
          updateP.setObject("old_last_scan_date", x.getObject("last_scan_date"));
          masterDaoHelper.updateTable("mes_mo_sub_scan", updateP);
        }
      });
    }
  }

  /**
   * Returns the load row with the highest ld_inc for an order and label, or whatever selectOne
   * yields when none exists.
   */
  private DataRow getLpnLastLdInfo(String orgCode, String moCode, String lpnId) {
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", moCode);
    p.setObject("lpn_id", lpnId);
    String sql = "select \n" +
      " global_id ,ld_inc ,org_code ,mn_inc ,mo_code ,prod_code ,wp_code ,pl_code ,dev_code ,wu_code ,sub_code , \n" +
      " pos_code ,pos_type ,mtrl_code ,mtrl_spcl ,dosage ,is_main ,main_code ,lpn_id ,lpn ,ld_stat , \n" +
      " feeder_code ,ld_qty ,ld_by ,ld_date ,used_qty ,loss_qty ,remain_qty ,suck_qty ,ud_by ,ud_date , \n" +
      " tf_code ,tf_m_stat ,tf_mod_qty ,mod_used_qty ,is_ld_qc ,ld_qc_code ,ld_qc_qlty ,sku_code ,chkqty_stat \n" +
      " from mes_mo_mtrl_ld \n" +
      " where ld_inc=( \n" +
      " select max(ld_inc) from mes_mo_mtrl_ld where org_code =:org_code \n" +
      " and mo_code =:mo_code and lpn_id=:lpn_id ) \n";
    return masterDaoHelper.selectOne(sql, p);
  }

  /**
   * Closes a load row of another label: used and suck quantities become q1, remaining becomes zero
   * and ld_stat becomes 2. The use-up call then runs with aneed_update_ld "n", since the row was
   * just updated here.
   */
  private void lpnUseUpWhenNotEqDsLpnCah(String orgCode, BigDecimal q1, DataRow lastLdRow) {
    DataRow p = DataRowImpl.create();
    p.setObject("used_qty", q1);
    p.setObject("suck_qty", q1);
    p.setObject("remain_qty", BigDecimal.ZERO);
    p.setObject("ld_stat", 2);
    p.setObject("old_ld_inc", lastLdRow.getObject("ld_inc"));
    p.setObject("old_used_qty", lastLdRow.getObject("used_qty"));
    p.setObject("old_suck_qty", lastLdRow.getObject("suck_qty"));
    p.setObject("old_remain_qty", lastLdRow.getObject("remain_qty"));
    p.setObject("old_ld_stat", lastLdRow.getObject("ld_stat"));
    masterDaoHelper.updateTable("mes_mo_mtrl_ld", p);
    p.clear();
    p.setObject("aorg_code", orgCode);
    p.setObject("amo_code", lastLdRow.getObject("mo_code"));
    p.setObject("mtrl_ld_dr", lastLdRow);
    p.setObject("us_qty", q1);
    p.setObject("ls_qty", BigDecimal.ZERO);
    p.setObject("aneed_update_ld", "n");
    smtProduceDevCutQtyService.smtLpnUseUp(p);
  }

  /**
   * Updates the chosen label's load row without changing ld_stat: used and suck become q2 and
   * remaining becomes q1 minus q2. The use-up call gets the tube/tape context filtered on dev_code
   * and us_qty q1.
   */
  private void lpnUseUpWhenEqDsLpnCah(String orgCode, BigDecimal q1, BigDecimal q2, DataRow lastLdRow, DataRow mesMoWpEtTubtapeResultRow) {
    DataRow p = DataRowImpl.create();
    p.setObject("used_qty", q2);
    p.setObject("suck_qty", q2);
    p.setObject("remain_qty", NumberUtils.subtract(q1, q2));
    p.setObject("old_ld_inc", lastLdRow.getObject("ld_inc"));
    p.setObject("old_used_qty", lastLdRow.getObject("used_qty"));
    p.setObject("old_suck_qty", lastLdRow.getObject("suck_qty"));
    p.setObject("old_remain_qty", lastLdRow.getObject("remain_qty"));
    masterDaoHelper.updateTable("mes_mo_mtrl_ld", p);
    p.clear();
    p.addAll(mesMoWpEtTubtapeResultRow);
    p.setObject("filter_column", new String[]{"dev_code"});
    p.setObject("aorg_code", orgCode);
    p.setObject("amo_code", lastLdRow.getObject("mo_code"));
    p.setObject("mtrl_ld_dr", lastLdRow);
    p.setObject("us_qty", q1);
    p.setObject("ls_qty", BigDecimal.ZERO);
    p.setObject("aneed_update_ld", "n");
    smtProduceDevCutQtyService.smtLpnUseUp(p);
  }

  /**
   * Writes consumption for a load row by its pos_type. Types 1 and 3 use writeMesMoWpEtTubetape
   * together with the prepared context filtered on dev_code. Type 2 uses writeMesMoWpEtTray and
   * type 4 uses writeMesMoWpEtHandAndPcb. Any other type throws common.undefined. Every branch
   * writes loss_qty zero.
   */
  private void addMesMoWpEtByPosType(String orgCode, BigDecimal q1, DataRow lastLdRow, DataRow mesMoWpEtTubtapeResultRow) {
    DataRow p = DataRowImpl.create();
    int posType = lastLdRow.getInt("pos_type");
    if (posType == 1 || posType == 3) {
      p.addAll(mesMoWpEtTubtapeResultRow);
      p.setObject("filter_column", new String[]{"dev_code"});
      p.setObject("org_code", orgCode);
      p.setObject("global_id", lastLdRow.getObject("global_id"));
      p.setObject("ld_inc", lastLdRow.getObject("ld_inc"));
      p.setObject("suck_qty", q1);
      p.setObject("loss_qty", BigDecimal.ZERO);
      smtProduceCutForeachDsService.writeMesMoWpEtTubetape(p);
    } else if (posType == 2) {
      p.setObject("org_code", orgCode);
      p.setObject("global_id", lastLdRow.getObject("global_id"));
      p.setObject("ld_inc", lastLdRow.getObject("ld_inc"));
      p.setObject("suck_qty", q1);
      p.setObject("loss_qty", BigDecimal.ZERO);
      smtProduceCutForeachDsService.writeMesMoWpEtTray(p);
    } else if (posType == 4) {
      p.setObject("org_code", orgCode);
      p.setObject("global_id", lastLdRow.getObject("global_id"));
      p.setObject("ld_inc", lastLdRow.getObject("ld_inc"));
      p.setObject("suck_qty", q1);
      p.setObject("loss_qty", BigDecimal.ZERO);
      smtProduceCutForeachDsService.writeMesMoWpEtHandAndPcb(p);
    } else {
      String posTypeName = messageHelper.getColumn("pos_type");
      String errMsg = messageHelper.getAsFormat("common.undefined", posTypeName, posType);
      throw new BusinessException(errMsg);
    }
  }

  private void invokeFeederBind(DataRow lpnBsMnLpnRow) {
    String orgCode = lpnBsMnLpnRow.getString("org_code");
    String lpn = lpnBsMnLpnRow.getString("lpn");
    String lpnId = lpnBsMnLpnRow.getString("lpn_id");
    String devCode = lpnBsMnLpnRow.getString("dev_code");
    String feederCode = lpnBsMnLpnRow.getString("feeder_code");
    String plCodeT = lpnBsMnLpnRow.getString("pl_code_t");
    String mnCodeT = lpnBsMnLpnRow.getString("mn_code_t");
    String devCodeT = lpnBsMnLpnRow.getString("dev_code_t");
    String subCodeT = lpnBsMnLpnRow.getString("sub_code_t");
    String posCodeT = lpnBsMnLpnRow.getString("pos_code_t");
    String posCodeTOnlyPrefix = smtEquipCommonService.getPosCodePrefix(lpnBsMnLpnRow.getString("pos_code_t"));
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("dev_code", devCode);
    DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 5L);
    String dmdCode = bsDevRow.getString("dmd_code");
    p.setString("dmd_code", dmdCode);
    DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", p, 5L);
    String isNeedBind = bsDevMdSmtRow.getString("is_need_bind");
    if (!StringUtils.equals(isNeedBind, "y") || StringUtils.isEmpty(feederCode)) { // 不需要绑定,不写入
      return;
    }
    // 需判断此fed信息是否已存在绑定
    DataRow bindRow = getFeederCodeBindRow(orgCode, mnCodeT, feederCode);
    boolean tmpFlag = false;
    if (null != bindRow) {
      String bindDevCode = bindRow.getString("dev_code");
      String bindSubCode = bindRow.getString("sub_code");
      String bindPosCode = smtEquipCommonService.getPosCodePrefix(bindRow.getString("pos_code"));
      if (StringUtils.equals(bindDevCode + bindSubCode + bindPosCode, devCodeT + subCodeT + posCodeTOnlyPrefix)) {//存在当前生产机台
        tmpFlag = true;
      }
    }

    if(null == bindRow || tmpFlag == true) {
      // 需判断此pos_code是否已存在绑定
      boolean posCodeTargetRowHasBind = isPosCodeBindedFeeder(orgCode, mnCodeT, devCodeT, subCodeT, posCodeT);
      if (!posCodeTargetRowHasBind) {
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("pl_code", plCodeT);
        p.setString("mo_code", mnCodeT);
        p.setString("dev_code", devCodeT);
        p.setString("sub_code", subCodeT);
        p.setString("pos_code", posCodeT);
        p.setString("lpn", lpn);
        p.setString("lpn_id", lpnId);
        p.setString("feeder_code", feederCode);
        smtEquipCommonService.feederBind(p);
      }
    }
  }

  private DataRow getFeederCodeBindRow(String orgCode, String moCode, String feederCode) {
    String sql = "select \n" +
      " mn_inc ,org_code ,mn_code ,lpn_id ,lpn , \n" +
      " mtrl_code ,main_code ,is_main ,mtrl_spcl ,sku_code ,lpn_mp_stat , \n" +
      " wp_code ,pl_code ,dev_code ,wu_code ,sub_code ,pos_code ,pos_type ,\n" +
      " dosage ,is_bind ,feeder_code ,bind_by ,bind_date ,unbind_by ,unbind_date , \n" +
      " ld_by ,ld_date ,lld_qty ,ud_by ,ud_date ,lud_qty ,mn_code_t ,wp_code_t ,pl_code_t ,dev_code_t , \n" +
      " wu_code_t ,sub_code_t ,pos_code_t ,mp_stat_t \n" +
      " from bs_mn_lpn \n" +
      " where org_code=:org_code \n" +
      " and mn_code=:mo_code \n" +
      " and feeder_code=:feeder_code \n" +
      " and is_bind='y' \n" +
      " and mn_out_date between :mn_out_date1 and :mn_out_date2 ";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("feeder_code", feederCode);
    p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
    return masterDaoHelper.selectOne(sql, p);
  }

  private boolean isPosCodeBindedFeeder(String orgCode, String moCode, String devCode, String subCode, String posCode) {
    String sql = "select 1 from bs_mn_lpn \n" +
      " where org_code=:org_code \n" +
      " and mn_code=:mo_code \n" +
      " and dev_code=:dev_code \n" +
      " and sub_code=:sub_code \n" +
      " and pos_code=:pos_code \n" +
      " and is_bind='y' \n" +
      " and mn_out_date between :mn_out_date1 and :mn_out_date2 ";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("dev_code", devCode);
    p.setString("sub_code", subCode);
    p.setString("pos_code", posCode);
    p.setDate("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    p.setDate("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
    return masterDaoHelper.hasData(sql, p);
  }

  /**
   * Retargets another label's issue record. It reloads the record by mn_inc and sets lpn_mp_stat
   * 6, the chosen record's target workplace, device, sub and position, and the given line and
   * order. The reloaded values are used as the old_ match values.
   */
  private void updateBsMnLpnByDsLpnMnInc(long mnInc, String plCode, String moCode, DataRow lpnBsMnLpnRow) {
    DataRow p = DataRowImpl.create();
    p.setObject("mn_inc", mnInc);
    DataRow tmpOldBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
    p.clear();
    p.setObject("lpn_mp_stat", 6);
    p.setObject("wp_code_t", lpnBsMnLpnRow.getObject("wp_code_t"));
    p.setObject("dev_code_t", lpnBsMnLpnRow.getObject("dev_code_t"));
    p.setObject("sub_code_t", lpnBsMnLpnRow.getObject("sub_code_t"));
    p.setObject("pos_code_t", lpnBsMnLpnRow.getObject("pos_code_t"));
    p.setObject("pl_code_t", plCode);
    p.setObject("mn_code_t", moCode);
    p.setObject("old_mn_inc", mnInc);
    p.setObject("old_lpn_mp_stat", tmpOldBsMnLpnRow.getObject("lpn_mp_stat"));
    p.setObject("old_wp_code_t", tmpOldBsMnLpnRow.getObject("wp_code_t"));
    p.setObject("old_dev_code_t", tmpOldBsMnLpnRow.getObject("dev_code_t"));
    p.setObject("old_sub_code_t", tmpOldBsMnLpnRow.getObject("sub_code_t"));
    p.setObject("old_pos_code_t", tmpOldBsMnLpnRow.getObject("pos_code_t"));
    p.setObject("old_pl_code_t", tmpOldBsMnLpnRow.getObject("pl_code_t"));
    p.setObject("old_mn_code_t", tmpOldBsMnLpnRow.getObject("mn_code_t"));
    masterDaoHelper.updateTable("bs_mn_lpn", p);
  }

  /**
   * Sets is_useup to "n" on the label's stock row, matched on its previous value. It then logs an
   * EVT_MES00038 event whose bs_lpn_stock detail contains the same update map.
   */
  private void updateBsLpnStockToUseup(String lpnId, String moCode) {
    DataRow p = DataRowImpl.create();
    p.setObject("lpn_id", lpnId);
    DataRow tmpOldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 5L);
    p.clear();
    p.setObject("is_useup", "n");
    p.setObject("old_lpn_id", lpnId);
    p.setObject("old_is_useup", tmpOldBsLpnStockRow.getObject("is_useup"));
    masterDaoHelper.updateTable("bs_lpn_stock", p);
    // log start
    BsLogDto bsLogDto = new BsLogDto();
    DataRow body = bsLogDto.getBody();
    body.setObject("org_code", tmpOldBsLpnStockRow.getObject("org_code"));
    body.setObject("evt_code", "EVT_MES00038");
    body.setObject("evt_date", masterDaoHelper.getServerDateTime());
    body.setObject("evt_by", requestHelper.getUser().getUserCode());
    body.setObject("lpn_id", tmpOldBsLpnStockRow.getObject("lpn_id"));
    body.setObject("lpn", tmpOldBsLpnStockRow.getObject("lpn"));
    body.setObject("mtrl_code", tmpOldBsLpnStockRow.getObject("mtrl_code"));
    DataRow otherRow = bsLogDto.add("bs_lpn_stock");
    otherRow.addAll(p);
    bsService.insertBsLog(bsLogDto);
    // log end
  }

  /**
   * Marks the smt_mo_cah row complete only when its is_s_cmp is "n"; placeholder rows created with
   * "y" are skipped.
   */
  private void updateSmtMoCahIfIsScmpIsN(DataRow dsLpnCahRow) {
    String isScmp = dsLpnCahRow.getString("is_s_cmp");
    if (StringUtils.equals(isScmp, "n")) {
      DataRow updateP = DataRowImpl.create();
      updateP.setObject("is_s_cmp", "y");
      updateP.setObject("old_mo_cah_id", dsLpnCahRow.getObject("mo_cah_id"));
      updateP.setObject("old_is_s_cmp", isScmp);
      masterDaoHelper.updateTable("smt_mo_cah", updateP);
    }
  }

  /**
   * True only when is_external_invoke is present and exactly "y".
   */
  private boolean isExternalInvoke(DataRow params) {
    boolean isExternalInvoke = false;
    if (params.existsAndNotEmpty("is_external_invoke") && StringUtils.equals(params.getString("is_external_invoke"), "y")) {
      isExternalInvoke = true;
    }
    return isExternalInvoke;
  }

  /**
   * Delegates QR-to-label resolution to BsIdQrcodeService.
   */
  private String invokeGetLpn(String orgCode, String lpnQrcode) {
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("lpn_qrcode", lpnQrcode);
    String lpn = bsIdQrcodeService.getLpn(p);
    return lpn;
  }

  /**
   * Returns the label's latest issue record as reported by bsGetLpnLastMnInfo.
   */
  private DataRow invokeBsGetLpnLastMnInfo(String orgCode, String lpnId) {
    DataRow p = DataRowImpl.create();
    p.setString("aorg_code", orgCode);
    p.setString("alpn_id", lpnId);
    return bsService.bsGetLpnLastMnInfo(p);
  }

  private DataRow getBaseQtyThroughBsp061(String orgCode, DataRow bsLpnStockRow, DataRow lpnBsMtrlRow) {
    DataRow r = DataRowImpl.create();
    String isFromePackQty = "n";
    BigDecimal baseQty = null;
    BigDecimal packQty = lpnBsMtrlRow.getNumeric("pack_qty");
    BigDecimal initLqty = bsLpnStockRow.getNumeric("init_lqty");
    int bsp061Val = getBsp061Val(orgCode);
    // 1=装箱数量,2=标准数量,3=单包数且大于0 时为装箱数,否则为标准数量	For param: bsp061
    if (bsp061Val == 1) {
      baseQty = packQty;
      if (NumberUtils.equal(packQty, 0)) {
        baseQty = initLqty;
        isFromePackQty = "n";
      } else {
        isFromePackQty = "y";
      }
    } else if (bsp061Val == 2) {
      baseQty = initLqty;
    } else if (bsp061Val == 3) {
      if (NumberUtils.greater(packQty, BigDecimal.ZERO)) {
        baseQty = packQty;
        isFromePackQty = "y";
      } else {
        baseQty = initLqty;
      }
    } else {
      bsp061Val = 1;
    }
    r.setString("is_frome_pack_qty", isFromePackQty);
    r.setNumeric("base_qty", baseQty);
    return r;
  }

  private int getBsp061Val(String orgCode) {
    String bsPrmCode = "bsp061";
    return bsOrgPrmService.getInt(orgCode, bsPrmCode, true);
  }

  private BigDecimal getBsp099Val(String orgCode) {
    String bsPrmCode = "bsp099";
    return bsOrgPrmService.getNumeric(orgCode, bsPrmCode, true);
  }

  /**
   * Lists open consumption rows (used_qty above zero, is_s_cmp "n") of one label for an order,
   * newest load first. Because those conditions sit in the left join's ON clause, an order present
   * in smt_mo_rel returns rows even without consumption. all_used_qty is the sum of used_qty over
   * the whole result.
   */
  private DataTable getSmtMoCas(String orgCode, String moCode, String lpnId) {
    String sql = "select b.mo_cah_id ,b.ld_inc, b.mn_inc, b.lpn_id, b.lpn, b.dev_code, b.sub_code, b.pos_code, b.used_qty, b.is_s_cmp, " +
      " sum(b.used_qty) over() all_used_qty \n" +
      " from smt_mo_rel a \n" +
      " left join smt_mo_cah b on a.org_code = b.org_code and a.mo_code = b.mo_code " +
      " and b.used_qty > 0 and b.is_s_cmp = 'n' \n" +
      " and b.lpn_id =:lpn_id \n" +
      " where a.org_code =:org_code \n" +
      " and a.mo_code =:mo_code \n" +
      " order by b.ld_inc desc ";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("lpn_id", lpnId);
    return masterDaoHelper.select(sql, p);
  }

  /**
   * Lists every open consumption row of an order at one device, sub and position, oldest load
   * first, with all_used_qty summed over the whole result.
   */
  private DataTable getSmtMoCasWithSamePosCode(String orgCode, String moCode, String devCode, String subCode, String posCode) {
    String sql = "select b.ld_inc,b.mn_inc,b.lpn_id,b.lpn,b.dev_code,b.sub_code,b.pos_code,b.used_qty,b.is_s_cmp, " +
      "sum(b.used_qty) over() all_used_qty \n" +
      "from smt_mo_rel a \n" +
      "inner join smt_mo_cah b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
      "where a.org_code=:org_code \n" +
      "and a.mo_code=:mo_code \n" +
      "and b.used_qty>0 \n" +
      "and b.is_s_cmp='n' \n" +
      "and b.dev_code=:dev_code \n" +
      "and b.sub_code=:sub_code \n" +
      "and b.pos_code=:pos_code \n" +
      "order by b.ld_inc ";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("dev_code", devCode);
    p.setString("sub_code", subCode);
    p.setString("pos_code", posCode);
    return masterDaoHelper.select(sql, p);
  }

  /**
   * Returns the order's slot row for an exact workplace, device, sub, position and material match,
   * and throws smt.msg.0748 with those keys when none exists.
   */
  private DataRow getBsMoMtrllocWithPosCode(String orgCode, String moCode, String wpCode, String devCode, String subCode, String posCode, String lpnMtrlCode) {
    String sql = "select \n" +
      " mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,is_main ,\n " +
      "main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,nctl_ld ,\n" +
      " verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n" +
      " from bs_mo_mtrlloc \n" +
      " where org_code =:org_code \n" +
      " and mo_code =:mo_code\n" +
      " and wp_code=:wp_code \n" +
      " and dev_code=:dev_code \n" +
      " and sub_code=:sub_code \n" +
      " and pos_code =:pos_code\n" +
      " and mtrl_code =:mtrl_code";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("wp_code", wpCode);
    p.setString("dev_code", devCode);
    p.setString("sub_code", subCode);
    p.setString("pos_code", posCode);
    p.setString("mtrl_code", lpnMtrlCode);
    DataRow bsMtrllocWithPosCodeRow = masterDaoHelper.selectOne(sql, p);
    if (null == bsMtrllocWithPosCodeRow) {
      String errMsg = messageHelper.getAsFormat("smt.msg.0748", moCode, devCode, subCode, posCode, lpnMtrlCode);
      throw new BusinessException(errMsg);
    }
    return bsMtrllocWithPosCodeRow;
  }

  /**
   * Reads the sub scan rows of an order for one device and sub code.
   */
  private DataTable getMesMoSubScan(String orgCode, String moCode, String devCode, String subCode) {
    String sql = "select org_code ,mo_code ,dev_code ,sub_code ,wp_code ,is_send_scan ,is_prod_scan  ,last_scan_date \n" +
      " from mes_mo_sub_scan \n" +
      " where org_code=:org_code and mo_code=:mo_code \n" +
      " and dev_code=:dev_code and sub_code=:sub_code\n";
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("dev_code", devCode);
    p.setString("sub_code", subCode);
    return masterDaoHelper.select(sql, p);
  }

  private DataRow getBsMoInfo(String orgCode, String moCode) {
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", moCode);
    return checkHelper.checkData("bs_mo", p, 5L);
  }

  private DataRow getBsPhaseInfo(String orgCode, String phaseCode) {
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("phase_code", phaseCode);
    return checkHelper.checkData("bs_phase", p, 5L);
  }

  /**
   * Loads the phase of an order through a join on bs_mo; checkDataRow with type 5 then validates
   * the result.
   */
  private DataRow getBsPhaseByMoCode(String orgCode, String moCode) {
    String sql = "select a.*  from bs_phase a \n" +
      " inner join bs_mo b on a.org_code =b.org_code and a.phase_code =b.phase_code \n" +
      " where b.org_code =:org_code and b.mo_code =:mo_code ";
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", moCode);
    DataRow tmp = masterDaoHelper.selectOne(sql, p);
    checkHelper.checkDataRow(tmp, "phase_code", 5L);
    return tmp;
  }

  private boolean checkMoCodeIsValid(String orgCode, String moCode, String phaseCode,
                                     String plCode) {
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("mo_code", moCode);
    p.setObject("phase_code", phaseCode);
    p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
    p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
    StringBuilder sql = new StringBuilder("select 1 from bs_mo \n" +
      " inner join bs_mo_sched on bs_mo.org_code =bs_mo_sched.org_code and bs_mo.mo_code =bs_mo_sched.mo_code \n" +
      " where bs_mo.org_code =:org_code and bs_mo.phase_code =:phase_code \n" +
      " and bs_mo.mo_stat<>4 and bs_mo.is_cancel='n' and bs_mo.is_over='n' and bs_mo.include_pos=1 \n");
    if (StringUtils.isNotEmpty(plCode)) {
      sql.append(" and bs_mo_sched.pl_code =:pl_code \n");
      p.setObject("pl_code", plCode);
    }
    sql.append(" and exists(\n" +
      " select 1 from bs_mn_lpn x \n" +
      " inner join bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n" +
      " where x.org_code=bs_mo.org_code and x.mn_code_t=bs_mo.mo_code \n" +
      " and y.mg_type =1 and x.lpn_mp_stat=6 \n" +
      " and x.lpn_out_stat=1 \n" +
      " and x.mn_out_date between :date1 and :date2\n" +
      ")");
    return masterDaoHelper.hasData(sql.toString(), p);
  }

  /**
   * Validates the phase with check type 2061; any failure is replaced by smt.msg.0248 naming the
   * label and order.
   */
  private DataRow getValidPhaseCode(String orgCode, String phaseCode, String moCode, String lpn) {
    DataRow result = null;
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("phase_code", phaseCode);
    try {
      result = checkHelper.checkData("bs_phase", p, 2061L);
    } catch (Exception e) {
      String errMsg = messageHelper.getAsFormat("smt.msg.0248", lpn, moCode);
      throw new BusinessException(errMsg);
    }
    return result;
  }

  /**
   * Validates the line against the order's phase with check type 20493; any failure becomes
   * smt.msg.0130.
   */
  private DataRow getValidPlCode(String orgCode, String plCode, String moCode, String phaseCode, String lpn) {
    DataRow result = null;
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("pl_code", plCode);
    p.setObject("phase_code", phaseCode);
    try {
      result = checkHelper.checkData("bs_pl", p, 20493L);
    } catch (Exception e) {
      String errMsg = messageHelper.getAsFormat("smt.msg.0130", lpn, moCode);
      throw new BusinessException(errMsg);
    }
    return result;
  }

  /**
   * Validates the order with a bit-OR of 16807949 and BsCheckType.BsMo.TRAN_MTRL_QD. For phases
   * with cal_res_type 1, 1048576 is OR-ed in and the line code is passed. Any failure becomes
   * smt.msg.0131 naming the label and order.
   */
  private DataRow getValidMoCode(String orgCode, String moCode, String lpn, DataRow bsPlRow, DataRow bsPhaseRow) {
    DataRow result = null;
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("pl_code", null != bsPlRow ? bsPlRow.getString("pl_code") : null);
    p.setObject("phase_code", bsPhaseRow.getString("phase_code"));
    p.setObject("mo_code", moCode);
    long tmpCheckType = 16807949L;
    BigInteger checkType = CoreUtils.bitOr(
      new Object[]{tmpCheckType, BsCheckType.BsMo.TRAN_MTRL_QD});
    int calResType = bsPhaseRow.getInt("cal_res_type");
    if (calResType == 1) {
      checkType = CoreUtils.bitOr(new Object[]{checkType, 1048576L});
    }
    try {
      result = checkHelper.checkData("bs_mo", p, checkType);
    } catch (Exception e) {
      String errMsg = messageHelper.getAsFormat("smt.msg.0131", lpn, moCode);
      throw new BusinessException(errMsg);
    }
    return result;
  }

  /**
   * Prepares the tube/tape consumption context for a line and order; saveIsRmmo merges the
   * returned row into its use-up and consumption calls.
   */
  private DataRow invokeBeforeWriteMesMoWpEtTubetape(String orgCode, String plCode, String moCode) {
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("pl_code", plCode);
    p.setObject("mo_code", moCode);
    return smtProduceCutForeachDsService.beforeWriteMesMoWpEtTubetape(p);
  }

  private int getMtrlMgType(String orgCode, String mtrlCode) {
    DataRow p = DataRowImpl.create();
    p.setObject("org_code", orgCode);
    p.setObject("mtrl_code", mtrlCode);
    DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);
    int mgType = bsMtrlRow.getInt("mg_type");
    return mgType;
  }

  private boolean isLpnMgType(int mgType) {
    return mgType == 1;
  }

  private boolean isPartNoMgType(int mgType) {
    return mgType == 2;
  }

  private boolean isLotNoMgType(int mgType) {
    return mgType == 3;
  }
}
