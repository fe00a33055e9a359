/*
 * Checks a batch scan submission against a work order's batch route. It loads the order, the
 * batch's route steps (mo_tpwps) and the transitions between them (mo_tpstrus), then resolves each
 * submitted batch to its stored row, expanding lot groups when asked. From these it finds the
 * steps each batch may enter next, validates the requested step, the carriers and the time windows
 * between steps. All state travels in one mutable context row: check() first calls mesLbCodeInfo,
 * which fills mo_info, cur_lbs, lb_info, mo_tpwps and mo_tpstrus, and wp_info when wp_code is
 * given; checkMoWp, checkLbCodeRc and wpTimeControll then read those keys. Route walking runs in
 * memory through recursive helpers that share a depth guard based on the square of the transition
 * count.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * <h3>批次扫描提交校验</h3>
 */
public class MesLbScanRpCheckService extends BaseService {

  /**
   * Used only by checkLbCodeRc, which passes it the collected batch, group and accessory codes
   * through bsGetMoreLpnsRcCodeForMes.
   */
  @Autowired
  private BsRcService bsRcService;

  /**
   * Supplies the phase-level parameters read here: mesp0085 in getMoInfo, and mesp0086 and
   * mesp0087 in checkMoWp.
   */
  @Autowired
  private BsPhasePrmService bsPhasePrmService;

  @Autowired
  private ColumnMapHelper columnMapHelper;

  /**
   * <h3>wpcl调用的批次提交检查</h3>
   * <p>
   * 检查前将上下文中的DataTable转换为List，检查后再转换回DataTable
   * </p>
   *
   * @param mesWpContext 检查上下文
   */
  @SuppressWarnings("unchecked")
  public void checkForWpcl(DataRow mesWpContext) {

    // Must run before check: it turns mo_tpwps, mo_tpstrus, mes_mo_lbtimes and each nested
    // grp_other_lbs from DataTable into row lists, which is the shape check and its helpers cast
    // these keys to.
    this.wpclInvokeMesMethodBefore(mesWpContext);

    this.check(mesWpContext);

    // Puts the DataTable and Params shapes back for the caller. If check throws, this line is
    // never reached and the context stays in list form.
    this.wpclInvokeMesMethodAfter(mesWpContext);
  }

  /**
   * wpcl调用的工单工序检查
   *
   * @param mesWpContext
   */
  @SuppressWarnings("unchecked")
  public void checkMoWpForWpcl(DataRow mesWpContext) {

    // Same before/after wrapping as checkForWpcl, but it runs only the step resolution. The
    // context must already hold mo_info, mo_tpwps, mo_tpstrus, lb_info and cur_lbs.
    this.wpclInvokeMesMethodBefore(mesWpContext);

    this.checkMoWp(mesWpContext);

    this.wpclInvokeMesMethodAfter(mesWpContext);
  }

  /**
   * Prepares the context in place for the checking code. Table-valued keys are replaced by their
   * row lists, and mo_info plus each transition's bs_mo_tpwp and prev_bs_mo_tpwp are copied into
   * new DataRowImpl rows. Later code reads those rows with getObject(..., DataRowImpl.class) and
   * writes flags onto them. Missing or empty keys are left untouched.
   */
  private void wpclInvokeMesMethodBefore(DataRow mesWpContext) {
    //将DataTable转换成List<DataRowImpl>

    if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
      DataTable dataTable = mesWpContext.getObject("mo_tpwps", DataTable.class);
      // The route helpers cast mo_tpwps to List, so the table object itself cannot stay under this
      // key.
      mesWpContext.setObject("mo_tpwps", dataTable.getRows());
    }

    if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
      DataTable dataTable = mesWpContext.getObject("mo_tpstrus", DataTable.class);

      // getNextWps and getLastClctWp read the current and previous step of every transition, so
      // both are rebuilt as DataRowImpl before any navigation.
      for (DataRow dataRow : dataTable.getRows()) {
        DataRow tpwpRow = DataRowImpl.create();
        tpwpRow.addAll(dataRow.getObject("bs_mo_tpwp", DataRow.class));
        dataRow.setObject("bs_mo_tpwp", tpwpRow);

        DataRow prevTpwpRow = DataRowImpl.create();
        prevTpwpRow.addAll(dataRow.getObject("prev_bs_mo_tpwp", DataRow.class));
        dataRow.setObject("prev_bs_mo_tpwp", prevTpwpRow);
      }


      mesWpContext.setObject("mo_tpstrus", dataTable.getRows());
    }

    if (mesWpContext.existsAndNotEmpty("mo_info")) {
      DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
      DataRow dataRow = DataRowImpl.create();
      dataRow.addAll(moInfo);
      mesWpContext.setObject("mo_info", dataRow);
    }

    if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
      DataTable dataTable = mesWpContext.getObject("mes_mo_lbtimes", DataTable.class);
      mesWpContext.setObject("mes_mo_lbtimes", dataTable.getRows());
    }

    // Only the nested group lists are converted here. cur_lbs stays a DataTable because check and
    // its helpers read it with getObject(..., DataTable.class).
    if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
      DataTable curLbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);

      for (DataRow curRow : curLbsTable.getRows()) {
        if (curRow.existsAndNotEmpty("grp_other_lbs")) {
          DataTable dataTable = curRow.getObject("grp_other_lbs", DataTable.class);
          curRow.setObject("grp_other_lbs", dataTable.getRows());
        }
      }
    }


  }

  /**
   * Reverses wpclInvokeMesMethodBefore after a check that succeeded. Single-row values are wrapped
   * in Params; this covers wp_info, lb_info and lbwp_info, which the check itself adds. List
   * values are rebuilt into DataTables, and cur_rs and final_rs get column attribute i on cur_lbs
   * and on every rebuilt group table.
   */
  private void wpclInvokeMesMethodAfter(DataRow mesWpContext) {

    if (mesWpContext.existsAndNotEmpty("mo_info")) {
      mesWpContext.setObject("mo_info", new Params(
          mesWpContext.getObject("mo_info", DataRow.class)));
    }

    if (mesWpContext.existsAndNotEmpty("wp_info")) {
      mesWpContext.setObject("wp_info", new Params(
          mesWpContext.getObject("wp_info", DataRow.class)));
    }

    if (mesWpContext.existsAndNotEmpty("lb_info")) {
      mesWpContext.setObject("lb_info", new Params(
          mesWpContext.getObject("lb_info", DataRow.class)));
    }

    if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
      // The unchecked cast holds because wpclInvokeMesMethodBefore or mesLbCodeInfo stored a List
      // under this key.
      List<DataRowImpl> moTpwps = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
      DataTable dataTable = new DataTable();
      dataTable.addRows(moTpwps);
      mesWpContext.setObject("mo_tpwps", dataTable);
    }

    if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
      List<DataRowImpl> moTpstrus = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus",
          List.class);

      // Each transition's step rows are wrapped in Params in place before the list goes back into
      // a table.
      for (DataRowImpl bsMoTpstru : moTpstrus) {
        bsMoTpstru.setObject("bs_mo_tpwp", new Params(
            bsMoTpstru.getObject("bs_mo_tpwp", DataRow.class)));
        bsMoTpstru.setObject("prev_bs_mo_tpwp", new Params(
            bsMoTpstru.getObject("prev_bs_mo_tpwp", DataRow.class)));
      }


      DataTable dataTable = new DataTable();
      dataTable.addRows(moTpstrus);
      mesWpContext.setObject("mo_tpstrus", dataTable);
    }

    if (mesWpContext.existsAndNotEmpty("lbwp_info")) {
      mesWpContext.setObject("lbwp_info", new Params(
          mesWpContext.getObject("lbwp_info", DataRow.class)));
    }

    if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
      List<DataRowImpl> moTpwps = (List<DataRowImpl>) mesWpContext.getObject("mes_mo_lbtimes",
          List.class);
      DataTable dataTable = new DataTable();
      dataTable.addRows(moTpwps);
      mesWpContext.setObject("mes_mo_lbtimes", dataTable);
    }

    if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
      DataTable curLbsTable = mesWpContext.getObject("cur_lbs", DataTable.class);

      for (DataRow curRow : curLbsTable.getRows()) {
        if (curRow.existsAndNotEmpty("grp_other_lbs")) {
          List<DataRowImpl> grpOtherLbs = (List<DataRowImpl>) curRow.getObject("grp_other_lbs",
              List.class);

          DataTable dataTable = new DataTable();
          dataTable.addRows(grpOtherLbs);
          // mesLbCodeInfo wrote cur_rs and final_rs with setInt, and the rebuilt group table is
          // tagged with attribute i for both columns to match.
          dataTable.setColumnAttribute(new ColumnAttribute("cur_rs", "i"));
          dataTable.setColumnAttribute(new ColumnAttribute("final_rs", "i"));

          curRow.setObject("grp_other_lbs", dataTable);
        }
        
        // checkMoWp puts lbwp_info on each batch row with setObject, so it is wrapped here the
        // same way as the top-level rows.
        if (curRow.existsAndNotEmpty("lbwp_info")) {
            curRow.setObject("lbwp_info", new Params(
                curRow.getObject("lbwp_info", DataRow.class)));
          }
      }

      // The outer cur_lbs table gets the same attributes as the group tables, because both hold
      // rows whose results mesLbCodeInfo set.
      curLbsTable.setColumnAttribute(new ColumnAttribute("cur_rs", "i"));
      curLbsTable.setColumnAttribute(new ColumnAttribute("final_rs", "i"));
    }

  }

  /**
   * <h3>批次提交检查接口</h3>
   * <p>
   * 参数解释（所有参数为mesWpContext对象的列）：
   * <br>org_code：必填，组织代码
   * <br>mo_code：必填，工单代码
   * <br>cur_lbs：必填，datatable，当前要扫描的批次
   * <br>tmp_lb_grp：批次临时组，cur_lbs为空时按临时组查询批次
   * <br>wp_code：当前工序代码
   * <br>wu_code：工序组代码
   * <br>wp_rs：批次当前结果的默认值
   * <br>final_rs：批次最终结果的默认值
   * <br>wp_type：工序操作类型，9-撤销工序
   * <br>is_lbwp_by_grp：是否按批次组提交，y-是
   * </p>
   *
   * @param mesWpContext
   * @return mesWpContext
   */
  @SuppressWarnings("unchecked")
  public DataRow check(DataRow mesWpContext) {
    // Checks through checkHelper that org_code, mo_code and cur_lbs are present before any lookup
    // runs.
    checkHelper.checkParams(mesWpContext, new String[]{"org_code", "mo_code", "cur_lbs",}, 3L);

    // step1 批次信息
    this.mesLbCodeInfo(mesWpContext);

    // wp_type 9 takes the revoke path, which checks only batch state and skips next-step
    // resolution, the carrier check and the time windows. getWpInfo rejects type 9, so a revoke
    // that sends wp_code must already carry wp_info.
    if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 9) {
      // 撤销工序
      checkRevokeMoWp(mesWpContext);
    } else {
      // step2 工单工序检查
      this.checkMoWp(mesWpContext);

      // step3 批次载具校验
      this.checkLbCodeRc(mesWpContext);

      // 检查工序时间
      this.wpTimeControll(mesWpContext, false);
    }

    // The same context object is returned, filled in by every step above.
    return mesWpContext;

  }

  /**
   * 获取工单信息
   *
   * @param orgCode
   * @param moCode
   * @return
   */
  public DataRow getMoInfo(String orgCode, String moCode) {
    // This row holds the bind values for both the bs_mo lookup and the exception query;
    // exce_hand_stat is added to it below.
    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("org_code", orgCode);
    dataRow.setString("mo_code", moCode);

    // step1 获取工单信息
    DataRow moInfo = checkHelper.checkData("bs_mo", dataRow, 2049L);

    // mesp0085为1时，工单存在未处理的异常则不允许继续
    int mesp0085 = bsPhasePrmService.getInt(moInfo.getString("org_code"),
        moInfo.getString("phase_code"), "mesp0085", false);
    // With mesp0085 set to 1 for the order's phase, any unhandled exception record (exce_hand_stat
    // 0) on this order blocks it. The record's type must have exce_stats containing the character
    // 6.
    if (1 == mesp0085) {
      dataRow.setInt("exce_hand_stat", 0);

      String sql =
          "select b.exce_code, b.exce_name from bs_exce_handle a\n" +
              "  left join bs_exce b on a.org_code = b.org_code and a.exce_code = b.exce_code\n" +
              " left join bs_exce_type c on b.org_code = c.org_code and b.exce_type_code = c.exce_type_code\n" +
              " where a.doc_code =:mo_code and a.org_code =:org_code" +
              " and a.exce_hand_stat =:exce_hand_stat and ( c.exce_stats like '%6%'" +
              " or c.exce_stats like '6%' or c.exce_stats like '%6')";

      DataTable dataTable = masterDaoHelper.select(sql, dataRow);
      if (dataTable.isNotEmpty()) {
        // Only the first matching exception is reported, formatted as exce_name:exce_code.
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0840",
            new Object[]{moInfo.getString("mo_code"),
                dataTable.get(0).getString("exce_name") + ":" + dataTable.get(0).getString("exce_code")}));
      }
    }
    return moInfo;
  }

  /**
   * 获取批次下一工序，没有则为空
   */
  @SuppressWarnings("unchecked")
  public List<DataRowImpl> getLbNextWp(DataRow mesWpContext) {
    // Needs the context built by mesLbCodeInfo: mo_tpwps and mo_tpstrus as lists and lb_info as
    // the batch row.
    checkHelper.checkDataRow(mesWpContext, new String[]{"org_code", "mo_code",
            "lb_code", "mo_tpwps", "mo_tpstrus", "lb_info",}, 5L);

    // step1 工单流程工序
    List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps",
        List.class);
    // 当前批次
    DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
    // mo_info is not in the required-key list, but getMesMoLbwpUnos reads its org_code, mo_code
    // and created_date.
    DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

    DataRow lbwpInfo = null;


    // step2 获取批次已投入的工序记录
    DataTable curLbDataTable = new DataTable();
    DataRowImpl curLb = new DataRowImpl();
    curLb.setString("lb_code", lbInfo.getString("lb_code"));
    curLbDataTable.add(curLb);
    // The single lb_code is wrapped in a one-row table so the chunked uno query used for
    // multi-batch checks can be reused.
    List<DataRowImpl> mesMoLbwpUnos = this.getMesMoLbwpUnos(moInfo, curLbDataTable);

    // step3 特定不合格判定的批次不存在下工序
    List<DataRowImpl> nextWpList = new ArrayList<DataRowImpl>();
    // With wp_rs 0, ng_judge_type 4 always ends the route, and ng_judge_type 3 ends it only at
    // zero quantity. Both return an empty list rather than throwing.
    if (lbInfo.getInt("wp_rs") == 0) {
      if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO) &&
          lbInfo.getInt("ng_judge_type") == 3) {
        return nextWpList;
      } else if (lbInfo.getInt("ng_judge_type") == 4) {
        return nextWpList;
      }
    }

    // A batch of exactly zero quantity never has a next step, whatever its result.
    if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {//批次数量为0则不能进站
      return nextWpList;
    }

    List<DataRowImpl> lbNextWpList = new ArrayList<DataRowImpl>();
    // Finds the batch's current route step by lb_tpwp_id. A batch with no lb_tpwp_id, or one whose
    // step is not in the route, keeps lbwpInfo as null.
    if (lbInfo.existsAndNotEmpty("lb_tpwp_id")) {

      // step4 查找批次当前工序
      List<DataRow> findByMoTpwpId = moTpwpList.stream()
          .filter(w -> w.getString("lb_tpwp_id").equals(lbInfo.getString("lb_tpwp_id")))
          .collect(Collectors.toList());
      if (findByMoTpwpId != null && findByMoTpwpId.size() > 0) {
        lbwpInfo = findByMoTpwpId.get(0);
      }
    }

    // The context's lbwp_info is filled only when empty. The batch row always gets its own value.
    if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
      mesWpContext.setObject("lbwp_info", lbwpInfo);
    }
    // getLbWps reads lbwp_info from the batch row, so it must be set before step 5.
    lbInfo.setObject("lbwp_info", lbwpInfo);

    // step5 获取批次下一工序
    lbNextWpList = this.getLbWps(mesWpContext, lbInfo, mesMoLbwpUnos);
    // step6 填充并行工序组的工序
    lbNextWpList = this.fillNextParWpGrpWps(lbInfo, lbNextWpList, moTpwpList, mesMoLbwpUnos);

    return lbNextWpList;
  }

  /**
   * 获取工序信息
   *
   * @param mesWpContext
   * @return
   */
  private DataRow getWpInfo(DataRow mesWpContext) {
    // Builds a checkData request for model mes_lb_tpwp_mes, keyed by lb_tp_id, wp_code, org_code
    // and mo_code. lb_tp_id comes from the mes_lb_tp lookup in mesLbCodeInfo, which must run
    // first.
    DataRow mesLbTpwpDataRow = new DataRowImpl();
    mesLbTpwpDataRow.setString("model_code", "mes_lb_tpwp_mes");
    mesLbTpwpDataRow.setString("lb_tp_id", mesWpContext.getString("lb_tp_id"));
    mesLbTpwpDataRow.setString("wp_code", mesWpContext.getString("wp_code"));
    mesLbTpwpDataRow.setString("org_code", mesWpContext.getString("org_code"));
    mesLbTpwpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
    // wp_type selects the check_type value passed to checkData, and an absent wp_type uses 1. Any
    // other value, including revoke type 9, raises mes.msg.1118 naming the first submitted batch.
    if (mesWpContext.existsAndNotEmpty("wp_type")) {
      if (mesWpContext.getInt("wp_type") == 1) {
        mesLbTpwpDataRow.setLong("check_type", 105984L);
      } else if (mesWpContext.getInt("wp_type") == 2) {
        mesLbTpwpDataRow.setLong("check_type", 40448L);
      } else if (mesWpContext.getInt("wp_type") == 7) {
        mesLbTpwpDataRow.setLong("check_type", 626176L);
      } else if (mesWpContext.getInt("wp_type") == 8) {
        mesLbTpwpDataRow.setLong("check_type", 1153536L);
      } else if (mesWpContext.getInt("wp_type") == 6) {
        mesLbTpwpDataRow.setLong("check_type", 2170368L);
      } else {
        DataTable curDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1118",
            new Object[]{curDataTable.get(0).getString("lb_code")}));
      }
    } else {
      mesLbTpwpDataRow.setLong("check_type", 1L);
    }
    // The request row is replaced by whatever row checkData returns, which mesLbCodeInfo stores as
    // wp_info.
    mesLbTpwpDataRow = checkHelper.checkData(mesLbTpwpDataRow);

    return mesLbTpwpDataRow;
  }


  /**
   * 校验载具是否可用
   */
  private void checkLbCodeRc(DataRow mesWpContext) {
    // mo_info comes from mesLbCodeInfo and wp_info from checkMoWp, so this check must run after
    // checkMoWp.
    DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
    DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

    // step1 载具校验
    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("aorg_code", mesWpContext.getString("org_code"));
    dataRow.setString("amtrl_code", moInfo.getString("prod_code"));
    dataRow.setString("acust_code", moInfo.getString("cust_code"));
    dataRow.setString("amo_code", moInfo.getString("mo_code"));
    dataRow.setString("awp_code", wpInfo.getString("wp_code"));

    // Codes are gathered in a fixed order: submitted batches, then their group members, then
    // new_lbs, then the acclb_code values from acc_lbs. Duplicates are not removed.
    List<String> lpnList = new ArrayList<String>(16);
    dataRow.setObject("alpns", lpnList);
    // 当前批次
    if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
      DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

      lpnList.addAll(curLbDataTable.stream().map(curLb -> curLb.getString("lb_code"))
          .collect(Collectors.toList()));

      // 批次组其他批次
      for (DataRowImpl curLb : curLbDataTable.getRows()) {
        // Here grp_other_lbs holds a List, set in mesLbCodeInfo, not a DataTable.
        if (curLb.existsAndNotEmpty("grp_other_lbs")) {
          List<DataRowImpl> lbsGrpList = (List<DataRowImpl>) curLb.getObject("grp_other_lbs",
              List.class);
          lpnList.addAll(lbsGrpList.stream().map(grp -> grp.getString("lb_code"))
              .collect(Collectors.toList()));
        }
      }
    }

    // 新批次
    if (mesWpContext.existsAndNotEmpty("new_lbs")) {
      DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);

      lpnList.addAll(newLbDataTable.stream().map(curLb -> curLb.getString("lb_code"))
          .collect(Collectors.toList()));
    }

    // acc_lbs中的acclb_code
    if (mesWpContext.existsAndNotEmpty("acc_lbs")) {
      DataTable accDataTable = mesWpContext.getObject("acc_lbs", DataTable.class);

      // acc_lbs rows without acclb_code are dropped, so no empty code joins the list.
      List<DataRowImpl> accLbs = accDataTable.stream()
          .filter(accLb -> accLb.existsAndNotEmpty("acclb_code")).collect(Collectors.toList());

      lpnList.addAll(
          accLbs.stream().map(accLb -> accLb.getString("acclb_code")).collect(Collectors.toList()));
    }

    // The request uses a-prefixed keys for org, product, customer, order and step, plus the code
    // list. The return value is not read, and the request row is not used afterwards.
    bsRcService.bsGetMoreLpnsRcCodeForMes(dataRow);
  }

  /**
   * <h3>检查批次从前工序结束到现在的时间间隔（分钟）是否在定制时间范围内</h3>
   * <p>
   * 参数解释：
   * <br>org_code：必填
   * <br>mo_code：必填，工单代码
   * <br>is_retest_wp: 可填，是否复判工序
   * <br>cur_lbs：批次信息，final_rs：最终结果
   * <br>mes_mo_lbtimes：批次定制时间，为空时从数据库查询并回填
   * </p>
   *
   * @param mesWpContext
   * @param submit       检查工序/提交工序
   */
  public void wpTimeControll(DataRow mesWpContext, boolean submit) {
    // checkMoWp sets is_retest_wp, so inside check() this early exit depends on step resolution
    // having already run.
    if (mesWpContext.existsAndNotEmpty("is_retest_wp") &&
        "y".equals(mesWpContext.getString("is_retest_wp"))) {
      // 复判工序不检查定制时间
      return;
    }

    // 当前工序
    DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

    // Each submitted batch is followed by its group members, and every one is checked against its
    // own time records.
    List<DataRow> lbForms = new ArrayList<>();
    DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
    for (DataRow curLb : curLbDataTable.getRows()) {
      lbForms.add(curLb);

      if (curLb.existsAndNotEmpty("grp_other_lbs")) {
        List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
        lbForms.addAll(lbsGrpList);
      }
    }

    // A list already in mes_mo_lbtimes skips the query. A later call with submit true therefore
    // reuses what the earlier check call loaded and stored.
    List<DataRowImpl> mesMoLbtimeList = null;
    if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
      mesMoLbtimeList = (List<DataRowImpl>) mesWpContext.getObject("mes_mo_lbtimes", List.class);
    }

    // step1 批次定制时间
    if (null == mesMoLbtimeList) {
      List<String> lbCodes = new ArrayList<>();
      for (DataRow mesMoLbDataRow : lbForms) {
        lbCodes.add(mesMoLbDataRow.getString("lb_code"));
      }

      DataRow dataRow = DataRowImpl.create();
      dataRow.setString("org_code", mesWpContext.getString("org_code"));
      dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
      // Selects records whose control step is the step being entered. The bs_wpparm_lbtime join
      // supplies lb_min_dpart and lb_max_dpart for the pair made of the previous step and this
      // step.
      dataRow.setString("ctrl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
      dataRow.setObject("lb_code", lbCodes);

      // The window bounds created_date. mesLbCodeInfo sets it from the order's creation date to
      // one day past server time.
      dataRow.setDate("before_date", mesWpContext.getDate("before_date"));
      dataRow.setDate("after_date", mesWpContext.getDate("after_date"));

      String sql =
          "select m.lbtime_id, m.org_code, m.mo_code, m.lb_code, m.pre_mo_tpwp_id, m.pre_lbwp_id, m.pre_wp_pbdate," +
              " m.pre_wp_pedate, m.ctrl_mo_tpwp_id, m.ctrl_wp_pbdate, m.ctrl_wp_pedate, m.ctrl_wp_rs, m.ctrl_lbwp_id," +
              " bwl.lb_max_dpart, bwl.lb_min_dpart from mes_mo_lbtime m" +
              "\n left join bs_mo bm on m.org_code = bm.org_code and m.mo_code = bm.mo_code" +
              "\n left join mes_lb_tpwp pbmt on m.org_code = pbmt.org_code and m.pre_mo_tpwp_id = pbmt.lb_tpwp_id" +
              "\n left join mes_lb_tpwp cbmt on m.org_code = cbmt.org_code and m.ctrl_mo_tpwp_id = cbmt.lb_tpwp_id" +
              "\n left join bs_wpparm bw on bw.org_code = bm.org_code and bm.prod_code = bw.prod_code" +
              "\n left join bs_wpparm_lbtime bwl on bwl.prod_wpparm_code = bw.prod_wpparm_code and " +
              "bwl.after_wp_code = cbmt.wp_code and bw.wp_code = pbmt.wp_code" +
              "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.ctrl_mo_tpwp_id =:ctrl_mo_tpwp_id and m.lb_code in (:lb_code)" +
              " and m.created_date between :before_date and :after_date";

      DataTable dataTable = masterDaoHelper.select(sql, dataRow);
      mesMoLbtimeList = dataTable.getRows();

      mesWpContext.setObject("mes_mo_lbtimes", mesMoLbtimeList);
    }

    // No record for any batch means no time window applies.
    if (mesMoLbtimeList.size() == 0) {
      // 定制时间为空
      return;
    }

    List<DataRow> updateParams = new ArrayList<>();

    for (DataRow mesMoLbDataRow : lbForms) {
      if (mesMoLbDataRow.getInt("final_rs") == 2) {
        // 最终结果为2时不检查
        continue;
      }

      // 当前批次的定制时间
      List<DataRowImpl> lbMesMoLbtimeList = mesMoLbtimeList.stream()
          .filter(m -> m.getString("lb_code").equals(mesMoLbDataRow.getString("lb_code")))
          .collect(Collectors.toList());


      if (lbMesMoLbtimeList == null || lbMesMoLbtimeList.isEmpty()) {
        // 批次没有定制时间
        continue;
      }

      // One row per batch, stamped with the current server time and this batch's lbwp_id. With
      // submit true it supplies the new control values written to each of the batch's records.
      DataRow mesMoLbtimeDto = DataRowImpl.create();
      mesMoLbtimeDto.setDate("ctrl_wp_pbdate", masterDaoHelper.getServerDateTime());
      mesMoLbtimeDto.setDate("ctrl_wp_pedate", masterDaoHelper.getServerDateTime());
      mesMoLbtimeDto.setString("ctrl_lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
      for (DataRow mesMoLbtimeDataRow : lbMesMoLbtimeList) {
        mesMoLbtimeDto.setString("lbtime_id", mesMoLbtimeDataRow.getString("lbtime_id"));

        // Minutes since the previous step ended, cut down by toMinutes. For example, an end 90
        // minutes and 40 seconds ago gives 90.
        long timeGap =
            DateTimeUtils.between(mesMoLbtimeDataRow.getDate("pre_wp_pedate"),
                masterDaoHelper.getServerDateTime()).toMinutes();

        boolean flag = true;
        String timeRange = StringUtils.EMPTY;
        // A limit of zero or less counts as unset. With min 30, max 120 and a gap of 90, both
        // tests pass and timeRange reads 30.0~120.0; with only max 120 it reads <=120.0.
        if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_min_dpart"), BigDecimal.ZERO)) {
          flag =
              NumberUtils.greaterEqual(new BigDecimal(timeGap),
                  mesMoLbtimeDataRow.getNumeric("lb_min_dpart"));
          // The limit is scaled to QTY precision, rounding down, and then printed through
          // doubleValue, so 30 shows as 30.0.
          timeRange = ">=" + mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(
              ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
        }

        if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_max_dpart"), BigDecimal.ZERO)) {
          if (StringUtils.isEmpty(timeRange)) {
            timeRange = "<=" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(
                ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
          } else {
            timeRange =
                mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(
                    ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue()
                    + "~" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(
                    ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
          }

          // The max test runs only if the min test passed, so flag fails at the first bound
          // broken.
          if (flag) {
            flag =
                NumberUtils.lessEqual(new BigDecimal(timeGap),
                    mesMoLbtimeDataRow.getNumeric("lb_max_dpart"));
          }
        }

        if (flag) {
          // In submit mode a passing record is queued with its stored control values under
          // old_-prefixed keys next to the new ones. All queued rows are written in one call after
          // the loop.
          if (submit) {
            mesMoLbtimeDto.setInt("ctrl_wp_rs", 1);
            DataRow dataRow = DataRowImpl.create();
            dataRow
                .setObject("old_lbtime_id", mesMoLbtimeDataRow.getObject("lbtime_id"));
            dataRow.setObject("old_ctrl_wp_pbdate",
                mesMoLbtimeDataRow.getObject("ctrl_wp_pbdate"));
            dataRow.setObject("old_ctrl_wp_pedate",
                mesMoLbtimeDataRow.getObject("ctrl_wp_pedate"));
            dataRow.setObject("old_ctrl_lbwp_id",
                mesMoLbtimeDataRow.getObject("ctrl_lbwp_id"));
            dataRow.setObject("old_ctrl_wp_rs", mesMoLbtimeDataRow.getObject("ctrl_wp_rs"));
            dataRow.setDate("ctrl_wp_pbdate", mesMoLbtimeDto.getDate("ctrl_wp_pbdate"));
            dataRow.setDate("ctrl_wp_pedate", mesMoLbtimeDto.getDate("ctrl_wp_pedate"));
            dataRow.setString("ctrl_lbwp_id", mesMoLbtimeDto.getString("ctrl_lbwp_id"));
            dataRow.setInt("ctrl_wp_rs", mesMoLbtimeDto.getInt("ctrl_wp_rs"));
            updateParams.add(dataRow);
          }
        } else {
          // In submit mode a failing record is written at once with ctrl_wp_rs 2, just before the
          // exception. Rows queued for earlier passing records are not written, because the batch
          // update after the loop is never reached.
          if (submit) {
            mesMoLbtimeDto.setInt("ctrl_wp_rs", 2);
            this.updateMesMoLbtime(mesMoLbtimeDto, mesMoLbtimeDataRow);
          }
          // The message carries the measured gap in minutes and the range text built above.
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0839",
              new Object[]{Long.valueOf(timeGap), timeRange}));
        }
      }
    }
    // Check mode (submit false) never queues rows, so it never writes.
    if (updateParams.size() > 0) {

      masterDaoHelper.updateTable("mes_mo_lbtime", updateParams);
    }
  }

  /**
   * 更新定制时间
   *
   * @param newMesMoLbtime 新的定制时间数据
   * @param oldMesMoLbtime 原定制时间数据
   */
  @MasterTransactional
  public void updateMesMoLbtime(DataRow newMesMoLbtime, DataRow oldMesMoLbtime) {
    // Uses the same key layout as the rows queued in wpTimeControll: old_ keys hold the stored
    // values and plain keys hold the new control values.
    DataRow dataRow = DataRowImpl.create();
    dataRow.setObject("old_lbtime_id", oldMesMoLbtime.getObject("lbtime_id"));
    dataRow.setObject("old_ctrl_wp_pbdate", oldMesMoLbtime.getObject("ctrl_wp_pbdate"));
    dataRow.setObject("old_ctrl_wp_pedate", oldMesMoLbtime.getObject("ctrl_wp_pedate"));
    dataRow.setObject("old_ctrl_lbwp_id", oldMesMoLbtime.getObject("ctrl_lbwp_id"));
    dataRow.setObject("old_ctrl_wp_rs", oldMesMoLbtime.getObject("ctrl_wp_rs"));
    dataRow.setDate("ctrl_wp_pbdate", newMesMoLbtime.getDate("ctrl_wp_pbdate"));
    dataRow.setDate("ctrl_wp_pedate", newMesMoLbtime.getDate("ctrl_wp_pedate"));
    dataRow.setString("ctrl_lbwp_id", newMesMoLbtime.getString("ctrl_lbwp_id"));
    dataRow.setInt("ctrl_wp_rs", newMesMoLbtime.getInt("ctrl_wp_rs"));

    masterDaoHelper.updateTable("mes_mo_lbtime", dataRow);
  }

  /**
   * Fills the context with everything later checks read. It loads the order and the date window,
   * resolves the route and step when wp_code is given, and decides group mode. It then fills
   * cur_lbs from tmp_lb_grp when empty and replaces each submitted row with its stored row,
   * carrying over remarks, judgements and results. Finally it loads the route steps and
   * transitions for lb_tp_id. It throws on duplicate, unknown or empty batch sets.
   */
  public void mesLbCodeInfo(DataRow mesWpContext) {
    // 当前批次
    DataRow curLbInfo = mesWpContext.getObject("lb_info", DataRow.class);

    // step1 获取工单信息
    String isLbwpByGrp = "n";
    // mo_info is loaded only when absent. A caller that supplies mo_info skips getMoInfo, its
    // exception check, and the copy of order attributes below.
    if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
      DataRow moInfo = this.getMoInfo(mesWpContext.getString("org_code"),
          mesWpContext.getString("mo_code"));

      if (null != moInfo) {
        mesWpContext.setObject("mo_info", moInfo);

        // 工单属性
        mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
        mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
        mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
        mesWpContext.setString("pl_code", moInfo.getString("pl_code"));

        // The window runs from order creation to one day past current server time, so rows created
        // during this request still fall inside the between bounds used later.
        mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
        mesWpContext.setDate("after_date",
            DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

      }
    }

    // Fallback for a caller-supplied mo_info: the window is set only when both bounds are missing.
    if (mesWpContext.notExistsOrIsEmpty("before_date") &&
        mesWpContext.notExistsOrIsEmpty("after_date") &&
        mesWpContext.existsAndNotEmpty("mo_info")) {

      DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

      mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
      mesWpContext.setDate("after_date",
          DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
    }

    // step2 获取批次流程和工序信息
    if (mesWpContext.existsAndNotEmpty("mo_code") &&
        mesWpContext.existsAndNotEmpty("wp_code") &&
        mesWpContext.notExistsOrIsEmpty("wp_info")) {

      DataRow dataRow = DataRowImpl.create();
      dataRow.setString("org_code", mesWpContext.getString("org_code"));
      dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
      // lb_code comes from the caller's lb_info, read before step 3 replaces lb_info with the
      // first resolved batch. This branch therefore needs lb_info on input.
      dataRow.setString("lb_code", curLbInfo.getString("lb_code"));

      dataRow.setDate("before_date", mesWpContext.getDate("before_date"));
      dataRow.setDate("after_date", mesWpContext.getDate("after_date"));

      String sql = "select lb_tp_id, tp_code from mes_lb_tp" +
          "\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code" +
          " and is_valid = 'y'" +
          " and created_date between :before_date and :after_date";

      // rework_tp_code and lb_tp_id come from the batch's valid route record. Because they are set
      // here, the fallback copies from the first batch at the end of this method are skipped.
      DataRow mesLbTpDataRow = masterDaoHelper.selectOne(sql, dataRow);
      mesWpContext.setString("rework_tp_code", mesLbTpDataRow.getString("tp_code"));
      mesWpContext.setString("lb_tp_id", mesLbTpDataRow.getString("lb_tp_id"));

      // getWpInfo uses the lb_tp_id stored just above, so these two steps must stay in this order.
      if (mesWpContext.existsAndNotEmpty("wp_code") &&
          mesWpContext.notExistsOrIsEmpty("wp_info")) {
        DataRow wpInfo = this.getWpInfo(mesWpContext);
        mesWpContext.setObject("wp_info", wpInfo);

        // A step with is_bat_exec y turns on group submission unless the caller already sent
        // is_lbwp_by_grp. A caller's n therefore overrides the step flag.
        if (mesWpContext.notExistsOrIsEmpty("is_lbwp_by_grp") &&
            "y".equals(wpInfo.getString("is_bat_exec"))) {

          // 工序支持批次组批量执行
          isLbwpByGrp = "y";
        }
      }
    }

    // An explicit y from the caller always forces group mode. The key is then rewritten as y or n
    // for every later reader.
    if (mesWpContext.existsAndNotEmpty("is_lbwp_by_grp") &&
        "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
      isLbwpByGrp = "y";
    }

    mesWpContext.setString("is_lbwp_by_grp", isLbwpByGrp);

    // step3 当前批次
    List<DataRowImpl> curLbs = new ArrayList<DataRowImpl>();
    DataTable curLbsDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

    // With no submitted batches, the temporary group supplies them. It needs mo_code and the date
    // window, and an empty result raises mes.msg.0800.
    if (curLbsDataTable.isEmpty() && mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
      checkHelper.checkParams(mesWpContext, new String[]{"mo_code"}, 3L);

      String lbSql = "select lb_code from mes_mo_lb_rp\n" +
          "where org_code =:org_code and mo_code =:mo_code and tmp_lb_grp =:tmp_lb_grp" +
          " and created_date between :before_date and :after_date";

      DataTable dataTable = masterDaoHelper.select(lbSql, mesWpContext);
      if (dataTable.isEmpty()) {
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0800",
            new Object[]{mesWpContext.getString("tmp_lb_grp")}));
      }

      curLbsDataTable = dataTable;
      mesWpContext.setObject("cur_lbs", curLbsDataTable);
    }

    // Duplicate lb_code values among the submitted rows are rejected before any batch lookup.
    if (curLbsDataTable.isNotEmpty()) {
      HashSet<String> repeat = new HashSet<String>();
      for (DataRow mesMoLbDataRow : curLbsDataTable.getRows()) {
        if (!repeat.add(mesMoLbDataRow.getString("lb_code"))) {
          //如果添加失败，说明此批次号重复
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0801",
              new Object[]{mesMoLbDataRow.getString("lb_code")}));
        }
      }

      // getLbsAndGrpLbs may replace cur_lbs in its reset case, so the table is read again instead
      // of reusing curLbsDataTable.
      List<DataRowImpl> allLbs = this.getLbsAndGrpLbs(mesWpContext);
      DataTable newCurLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

      for (Iterator<DataRowImpl> iterator = newCurLbDataTable.getRows().iterator(); iterator
          .hasNext(); ) {

        DataRow curLb = iterator.next();

        String lbCode = curLb.getString("lb_code");

        // The context's lb_code tracks the batch in progress. It feeds the not-found message and
        // ends up holding the last batch's code.
        mesWpContext.setString("lb_code", lbCode);
        List<DataRowImpl> curMoLbDataRows = allLbs.stream()
            .filter(lb -> curLb.getString("lb_code").equals(lb.getString("lb_code")))
            .collect(Collectors.toList());
        DataRowImpl lbInfo = null;

        if (curMoLbDataRows.size() > 0) {
          lbInfo = curMoLbDataRows.get(0);
        }

        // A submitted code with no mes_mo_lb_rp row inside the window raises an error naming the
        // org, order and batch.
        if (null == lbInfo) {
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.1211",
              new Object[]{mesWpContext.getString("org_code"),
                  mesWpContext.getString("mo_code"), mesWpContext.getString("lb_code")}));
        }


        // From here on, cur_lbs receives the stored row, not the submitted one; submitted fields
        // are copied onto it one by one below.
        DataRowImpl curLbDb = lbInfo;

        BigDecimal totalCapacity = BigDecimal.valueOf(0);
        // In group mode each group is attached to the first submitted batch that belongs to it. A
        // later submitted batch of a used group hits continue and is left out of cur_lbs. For
        // example, if A and B share group G and A comes first, A gets grp_other_lbs [B] and B is
        // dropped.
        if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("lb_grp")) {
          @SuppressWarnings("unchecked") Map<String, List<DataRow>> map = (Map<String, List<DataRow>>) mesWpContext
              .getObject("lbs_by_grp", Map.class);
          if (null != map && map.size() > 0) {

            if (null == map.get(curLbDb.getString("lb_grp"))) {
              continue;
            }
            List<DataRow> grpLbs = map.get(curLbDb.getString("lb_grp"));
            List<DataRow> otherGrpLbs = grpLbs.stream().filter(
                lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code")))
                .collect(Collectors.toList());
            curLbDb.setObject("grp_other_lbs", otherGrpLbs);


            // lb_grp_capacity sums the other members' lb_qty, leaving out this batch; members of
            // 10 and 15 give 25. jumpEnable adds it to the submitted quantity.
            if (otherGrpLbs != null && otherGrpLbs.size() > 0) {
              for (DataRow grpLbDataRow : otherGrpLbs) {
                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
              }
            }

            // Setting the group's entry to null marks it as used for the rest of this loop.
            map.put(curLbDb.getString("lb_grp"), null);

          }
        }
        // Outside group mode, or for a batch without lb_grp, capacity stays 0.
        lbInfo.setNumeric("lb_grp_capacity", totalCapacity);
        // 填入本次批次投入备注
        if (curLb.existsAndNotEmpty("lbwp_remark")) {
          curLbDb.setString("lbwp_remark", curLb.getString("lbwp_remark"));
        }
        if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
          curLbDb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
        }
        if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
          curLbDb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
        }

        // cur_rs and final_rs sent by the caller win. The stored-row query does not select these
        // columns, so the defaults below come from context wp_rs and final_rs.
        if (curLb.existsAndNotEmpty("cur_rs")) {
          curLbDb.setInt("cur_rs", curLb.getInt("cur_rs"));
        }

        if (curLb.existsAndNotEmpty("final_rs")) {
          curLbDb.setInt("final_rs", curLb.getInt("final_rs"));
        }

        // Defaults apply only when no value was submitted for this batch.
        if (curLbDb.notExistsOrIsEmpty("cur_rs")) {
          curLbDb.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
        }
        if (curLbDb.notExistsOrIsEmpty("final_rs")) {
          curLbDb.setInt("final_rs", mesWpContext.getInt("final_rs"));
        }

        // 批次组其他批次
        if (curLbDb.existsAndNotEmpty("grp_other_lbs")) {
          List<DataRow> grpOtherLbs =
              (List<DataRow>) curLbDb.getObject("grp_other_lbs", List.class);

          // Group members take the submitting batch's remark and judgement fields. For cur_rs and
          // final_rs they get only the context defaults, never that batch's submitted values.
          for (DataRow lbGrp : grpOtherLbs) {
            if (curLb.existsAndNotEmpty("lbwp_remark")) {
              lbGrp.setString("lbwp_remark", curLb.getString("lbwp_remark"));
            }

            if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
              lbGrp.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
            }

            if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
              lbGrp.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
            }

            if (lbGrp.notExistsOrIsEmpty("cur_rs")) {
              lbGrp.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
            }

            if (lbGrp.notExistsOrIsEmpty("final_rs")) {
              lbGrp.setInt("final_rs", mesWpContext.getInt("final_rs"));
            }


          }
        }
        curLbs.add(curLbDb);
      }
    }

    // cur_lbs is rebuilt from stored rows only; skipped group members and rows dropped by continue
    // are absent.
    DataTable dataTable = new DataTable();
    dataTable.addRows(curLbs);

    mesWpContext.setObject("cur_lbs", dataTable);

    // 当前批次
    DataRow firstLbInfo = curLbs.get(0);
    // curLbs must be non-empty at this point, because get(0) above needs at least one resolved
    // batch. lb_info becomes the first batch, which getLbNextWp, checkMoWp and checkRevokeMoWp
    // then read.
    mesWpContext.setObject("lb_info", firstLbInfo);
    // lb_tp_id and rework_tp_code fall back to the first batch's joined mes_lb_tp values when step
    // 2 did not run.
    if (mesWpContext.notExistsOrIsEmpty("lb_tp_id")) {
      mesWpContext.setString("lb_tp_id", firstLbInfo.getString("lb_tp_id"));
    }
    if (mesWpContext.notExistsOrIsEmpty("rework_tp_code")) {
      mesWpContext.setString("rework_tp_code", firstLbInfo.getString("rework_tp_code"));
    }


    // step4 获取批次流程工序
    List<DataRowImpl> wpList = this.getWpList(mesWpContext.getString("lb_tp_id"));
    // Steps are ordered by seq, then wp_code. getTpstruList later writes mo_code and the first and
    // last markers onto these same rows.
    mesWpContext.setObject("mo_tpwps", wpList);

    // step5 获取批次流程工序流转顺序
    List<DataRowImpl> tpstruList =
        this.getTpstruList(mesWpContext.getString("mo_code"), mesWpContext.getString("lb_tp_id"),
            wpList);
    mesWpContext.setObject("mo_tpstrus", tpstruList);
  }


  /**
   * 获取批次流程工序
   *
   * @param lbTpId 批次流程ID
   * @return
   */
  public List<DataRowImpl> getWpList(String lbTpId) {
    // Each step row is joined to bs_wp for its name and to bs_wpparm and bs_wpparm_lbtime for time
    // limits. lb_tpwp_id is also selected as mo_tpwp_id, so helpers using either key find the
    // step.
    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("lb_tp_id", lbTpId);

    String sql =
        "select b.lb_tpwp_id, b.org_code, b.lb_tp_id, b.tp_seq, b.wp_code, b.seq, b.is_clct_wp, b.is_ngdeal_wp," +
            " b.is_bat_exec, b.is_rex_bat, b.is_tf_lb, b.is_bat_qc, b.cl_lev_type, b.lbwp_dpart_type, b.is_retest," +
            " b.is_rnd_wp_type, b.rnd_wp_type, b.rnd_wp_nu, b.rnd_wp_de, b.rnd_ctl_type, b.is_auto_rp," +
            " b.bat_qc_rnd_type, b.wrule_code, b.rework_tp_code, b.par_wp_grp, b.par_wp_grp_type, b.wp_work_type, b.lb_tpwp_id mo_tpwp_id, w.wp_name, " +
            "bwl.after_wp_code, bwl.lb_min_dpart, bwl.lb_max_dpart, bw.lbwp_max_dpart, bw.lbwp_min_dpart" +
            "\n  from mes_lb_tpwp b" +
            "\n  left join mes_lb_tp mlt on mlt.lb_tp_id = b.lb_tp_id " +
            "\n  left join bs_wp w on w.org_code = mlt.org_code and w.wp_code = b.wp_code" +
            "\n  left join bs_mo m on m.org_code = mlt.org_code and m.mo_code = mlt.mo_code" +
            "\n  left join bs_wpparm bw on m.org_code = bw.org_code and m.prod_code = bw.prod_code and bw.tp_code = mlt.tp_code and bw.wp_code = b.wp_code" +
            "\n  left join bs_wpparm_lbtime bwl on bw.prod_wpparm_code = bwl.prod_wpparm_code" +
            "\n where b.lb_tp_id =:lb_tp_id order by b.seq asc,b.wp_code asc";

    DataTable dataTable = masterDaoHelper.select(sql, dataRow);

    return dataTable.getRows();
  }


  /**
   * Loads mes_mo_lb_rp rows for the submitted codes and expands them in group mode. When submitted
   * batches carry lb_grp, all members of those groups are loaded and stored as lbs_grp and
   * lbs_by_grp. When none carries a group, each lb_code is tried as a group name, and any rows
   * found replace cur_lbs outright.
   */
  private List<DataRowImpl> getLbsAndGrpLbs(DataRow mesWpContext) {
    DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
    String isLbwpByGrp = mesWpContext.getString("is_lbwp_by_grp");

    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("org_code", mesWpContext.getString("org_code"));
    dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
    dataRow.setObject("lb_code",
        curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList()));
    dataRow.setDate("before_date", mesWpContext.getDate("before_date"));
    dataRow.setDate("after_date", mesWpContext.getDate("after_date"));

    String lbSql =
        "select m.org_code, m.mo_code, m.lb_code, m.lb_tpwp_id, m.lb_qty, m.init_lb_qty, m.lbtype_code," +
            " m.lb_grp, m.tmp_lb_grp, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type," +
            " m.next_lb_tpwp_id, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue," +
            " m.lbwp_id, m.bat_lbwp_id, m.is_wp_cmp, m.is_sdcl, m.sd_cl_user, m.sd_cl_date, m.lb_tpwp_id mo_tpwp_id, mlt.lb_tp_id, mlt.tp_code rework_tp_code" +
            "\n from mes_mo_lb_rp m" +
            "\n left join mes_lb_tp mlt on m.org_code = mlt.org_code and m.mo_code = mlt.mo_code and m.lb_code = mlt.lb_code and mlt.is_valid = 'y'" +
            "\nwhere m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date\n";

    DataTable mesMoLbRpDataTable = masterDaoHelper.select(lbSql, dataRow);
    List<DataRowImpl> allLbs = mesMoLbRpDataTable.getRows();

    // Expansion runs only in group mode and only when at least one submitted batch was found.
    if ("y".equals(isLbwpByGrp) && allLbs.size() > 0) {
      List<DataRow> grpLbs = allLbs.stream().filter(lb -> lb.existsAndNotEmpty("lb_grp")).collect(
          Collectors.toList());
      Set<String> lbGrps = grpLbs.stream().map(grpLb -> grpLb.getString("lb_grp")).collect(Collectors.toSet());
      boolean reset = false;
      // reset marks the fallback where the lb_code values themselves are used as group names.
      if (lbGrps.size() == 0) {
        Set<String> lbIds = allLbs.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toSet());
        lbGrps.addAll(lbIds);
        reset = true;
      }

      lbSql =
          "select m.org_code, m.mo_code, m.lb_code, m.lb_tpwp_id, m.lb_qty, m.init_lb_qty, m.lbtype_code," +
              " m.lb_grp, m.tmp_lb_grp, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type," +
              " m.next_lb_tpwp_id, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue," +
              " m.lbwp_id, m.bat_lbwp_id, m.is_wp_cmp, m.is_sdcl, m.sd_cl_user, m.sd_cl_date, m.lb_tpwp_id mo_tpwp_id, mlt.lb_tp_id, mlt.tp_code rework_tp_code" +
              "\n from mes_mo_lb_rp m" +
              "\nleft join mes_lb_tp mlt on m.org_code = mlt.org_code and m.mo_code = mlt.mo_code and m.lb_code = mlt.lb_code and mlt.is_valid = 'y'" +
              "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp" +
              " and m.created_date between :before_date and :after_date ";

      List<DataRowImpl> allMoLbGrpList = new ArrayList<DataRowImpl>();
      Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<String, List<DataRowImpl>>(16);
      // One query per group, binding lb_grp on the shared parameter row. Groups that return no
      // rows stay out of lbsByLbGrp.
      for (String lbGrp : lbGrps) {
        dataRow.setString("lb_grp", lbGrp);
        DataTable dataTable = masterDaoHelper.select(lbSql, dataRow);
        if (dataTable.isEmpty()) {
          continue;
        }

        List<DataRowImpl> moLbGrpList = dataTable.getRows();
        allMoLbGrpList.addAll(moLbGrpList);
        lbsByLbGrp.put(lbGrp, moLbGrpList);
      }
      // If no group lookup returned rows, the plain batch rows are returned and no group keys are
      // set.
      if (CollectionUtils.isEmpty(allMoLbGrpList)) {
        return allLbs;
      }

      // In reset mode both the returned list and cur_lbs become the group rows, so the submitted
      // codes are replaced by rows carrying those values as lb_grp. lbs_by_grp stays unset, so
      // mesLbCodeInfo attaches no groups.
      if (reset) {
        allLbs = allMoLbGrpList;

        DataTable dataTable = new DataTable();
        dataTable.addRows(allMoLbGrpList);
        mesWpContext.setObject("cur_lbs", dataTable);
      } else {
        // Each lbs_by_grp entry lists every member, including the submitted batch; mesLbCodeInfo
        // filters that batch out when it builds grp_other_lbs.
        mesWpContext.setObject("lbs_grp", lbGrps);
        mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
      }
    }

    return allLbs;
  }


  /**
   * 获取批次流程工序流转顺序
   *
   * @param moCode     工单代码
   * @param lbTpId     批次流程ID
   * @param mesLbTpwps 批次流程工序
   * @return
   */
  @SuppressWarnings("unchecked")
  public List<DataRowImpl> getTpstruList(String moCode, String lbTpId,
                                         List<DataRowImpl> mesLbTpwps) {
    // Loads the route's transitions. Each row links a step (wp_code, tp_seq) to its predecessor
    // (pre_wp_code, pre_tp_seq), and navigation matches is_pre_pass against the pass flag.
    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("lb_tp_id", lbTpId);

    // 获取工序流转顺序
    String sql = " select lb_tpstru_id, org_code, lb_tp_id, tp_seq, wp_code, pre_tp_seq, pre_wp_code," +
        " is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass\n" +
        " from mes_lb_tpstru\n" +
        " where lb_tp_id =:lb_tp_id";

    DataTable dataTable = masterDaoHelper.select(sql, dataRow);

    if (dataTable.isNotEmpty()) {
      // Each transition gets bs_mo_tpwp (its step) and, when pre_wp_code is set, prev_bs_mo_tpwp
      // (its predecessor). Both are taken from mesLbTpwps by matching wp_code and tp_seq.
      for (DataRow mesLbTpstruDataRow : dataTable.getRows()) {
        List<DataRow> curMesLbTpwpForms = mesLbTpwps.stream()
            .filter(b -> b.getString("wp_code").equals(mesLbTpstruDataRow.getString("wp_code")) &&
                b.getLong("tp_seq") == mesLbTpstruDataRow.getLong("tp_seq")
            ).collect(Collectors.toList());

        if (curMesLbTpwpForms.size() > 0) {
          mesLbTpstruDataRow.setObject("bs_mo_tpwp", curMesLbTpwpForms.get(0));
        }

        if (mesLbTpstruDataRow.existsAndNotEmpty("pre_wp_code")) {
          List<DataRow> prevBsMoTpwpForms = mesLbTpwps.stream()
              .filter(b -> b.getString("wp_code").equals(mesLbTpstruDataRow.getString("pre_wp_code")) &&
                  b.getLong("tp_seq") == mesLbTpstruDataRow.getLong("pre_tp_seq")
              ).collect(Collectors.toList());

          if (prevBsMoTpwpForms.size() > 0) {
            mesLbTpstruDataRow.setObject("prev_bs_mo_tpwp",
                prevBsMoTpwpForms.get(0));
          }
        }
      }
    }


    List<DataRowImpl> mesLbTpstrus = dataTable.getRows();
    // mo_code is written onto every step and transition because later helpers read it from step
    // rows, such as getFirstClctWp passing firstWp's mo_code into the recursive search.
    for (DataRow mesLbTpwp : mesLbTpwps) {
      mesLbTpwp.setString("mo_code", moCode);
    }
    for (DataRow mesLbTpstru : mesLbTpstrus) {
      mesLbTpstru.setString("mo_code", moCode);
    }

    // 首采集工序
    List<DataRowImpl> firstWps = this.getFirstClctWp(moCode, mesLbTpstrus, mesLbTpwps);
    // A route without a first collection step fails with mes.msg.0808. A null returned by
    // getFirstClctWp ends up here too.
    if (firstWps == null || firstWps.size() < 1) {
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0808", new Object[]{moCode}));
    } else {
      List<String> firstWpList = new ArrayList<String>(firstWps.size());
      for (DataRow firstWpDataRow : firstWps) {
        firstWpList.add(firstWpDataRow.getString("lb_tpwp_id"));
      }
      // Every step whose lb_tpwp_id is in the first list gets is_first_wp y. getLbWps offers these
      // steps to batches that have not started.
      for (int i = 0; i < mesLbTpwps.size(); i++) {
        DataRow mesLbTpwp = mesLbTpwps.get(i);
        if (firstWpList.contains(mesLbTpwp.getString("lb_tpwp_id"))) {
          mesLbTpwp.setString("is_first_wp", "y");
        } else {
          mesLbTpwp.setString("is_first_wp", "n");
        }
      }
    }

    // 最后一个采集工序
    List<DataRow> lastWps = this.getLastClctWp(mesLbTpstrus, mesLbTpwps);
    // A null or empty last list raises mes.msg.0892. Otherwise each listed step is marked
    // is_last_wp y, which getRelationWps reads.
    if (lastWps == null || lastWps.size() < 1) {
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0892", new Object[]{moCode}));
    } else {
      List<String> lastWpList = new ArrayList<String>(lastWps.size());
      for (DataRow lastWpDataRow : lastWps) {
        lastWpList.add(lastWpDataRow.getString("lb_tpwp_id"));
      }
      for (int i = 0; i < mesLbTpwps.size(); i++) {
        DataRow mesLbTpwp = mesLbTpwps.get(i);
        if (lastWpList.contains(mesLbTpwp.getString("lb_tpwp_id"))) {
          mesLbTpwp.setString("is_last_wp", "y");
        } else {
          mesLbTpwp.setString("is_last_wp", "n");
        }
      }

      // For each step that is not NG handling, nextwp_is_ngdeal_wp becomes y when some transition
      // leaves it with is_pre_pass n. The tp_seq of the first such transition is kept in
      // nextwp_is_ngdeal_wp_tpseq.
      for (DataRow mesLbTpwp : mesLbTpwps) {
        if ("y".equals(mesLbTpwp.getString("is_ngdeal_wp"))) {
          continue;
        }

        List<DataRow> bsMoTpstruForms = mesLbTpstrus.stream()
            .filter(b -> (b.existsAndNotEmpty("prev_bs_mo_tpwp")) &&
                (b.getObject("prev_bs_mo_tpwp", DataRow.class))
                    .getString("lb_tpwp_id").equals(mesLbTpwp.getString("lb_tpwp_id")) &&
                "n".equals(b.getString("is_pre_pass")))
            .collect(Collectors.toList());

        mesLbTpwp.setString("nextwp_is_ngdeal_wp", "n");

        if (bsMoTpstruForms.size() > 0) {
          mesLbTpwp.setString("nextwp_is_ngdeal_wp", "y");

          mesLbTpwp.setLong("nextwp_is_ngdeal_wp_tpseq", bsMoTpstruForms.get(0).getLong("tp_seq"));
        }
      }


      // Returns the transition rows enriched above, in query order.
      return dataTable.getRows();
    }
  }

  /**
   * 向前查找最近的非抽测采集工序
   *
   * @param i          递归层数
   * @param moCode     工单代码
   * @param wpCode     工序代码
   * @param isPass     是否通过
   * @param tpstruList 工序流转顺序
   * @return
   */
  public List<DataRowImpl> getPrevClctNotRndWps(int i, String moCode, String wpCode, String isPass,
                                                List<DataRowImpl> tpstruList) {
    // Depth guard shared by the recursive walkers. It throws mes.msg.0842 only when depth exceeds
    // both 2 and the square of the transition count; with 3 transitions, the 10th level throws.
    if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
      //如果找了两层还没找到工序，且查找层数大于流程流转数的平方，则说明流程存在循环
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
    }

    // The first level follows transitions whose is_pre_pass equals isPass, and deeper levels
    // always follow y.
    List<DataRowImpl> prevWpList = getPrevWps(wpCode, isPass, tpstruList);
    List<DataRowImpl> prevClctNotRndWps = new ArrayList<DataRowImpl>();
    if (prevWpList != null && prevWpList.size() > 0) {
      for (DataRowImpl prevWpDataRow : prevWpList) {
        // The first collecting, non-sampling, non-NG predecessor found ends the whole search. It
        // is returned with whatever earlier branches gathered, and the remaining branches are not
        // visited.
        if (prevWpDataRow.getString("is_clct_wp").equals("y") &&
            prevWpDataRow.getInt("is_rnd_wp_type") == 1 &&
            "n".equals(prevWpDataRow.getString("is_ngdeal_wp"))) {

          //前工序是采集工序且不是抽测工序则直接返回，否则继续向前查找
          prevClctNotRndWps.add(prevWpDataRow);
          return prevClctNotRndWps;
        }


        List<DataRowImpl> curPrevClctNotRndWps = getPrevClctNotRndWps(i, moCode,
            prevWpDataRow.getString("wp_code"), "y", tpstruList);
        if (curPrevClctNotRndWps != null && curPrevClctNotRndWps.size() > 0) {
          prevClctNotRndWps.addAll(curPrevClctNotRndWps);

        }
      }
    }
    return prevClctNotRndWps;
  }

  /**
   * 向后查找最近的非抽测采集工序
   *
   * @param i          递归层数
   * @param moCode     工单代码
   * @param wpCode     工序代码
   * @param isPass     是否通过
   * @param tpstruList 工序流转顺序
   * @return
   */
  private List<DataRowImpl> getNextClctNotRndWps(int i, String moCode, String wpCode, String isPass,
                                                 List<DataRowImpl> tpstruList) {
    // Same depth guard as the backward walkers; callers start i at 0.
    if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
      //如果找了两层还没找到工序，且查找层数大于流程流转数的平方，则说明流程存在循环
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
    }
    List<DataRowImpl> nextWpList = getNextWps(wpCode, isPass, tpstruList);

    // 去除ng重测工序
    nextWpList = nextWpList.stream()
        .filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp")))
        .collect(Collectors.toList());
    List<DataRowImpl> nextClctNotRndWps = new ArrayList<DataRowImpl>();
    if (nextWpList != null && nextWpList.size() > 0) {
      for (DataRowImpl nextWp : nextWpList) {
        // The first collecting successor with is_rnd_wp_type 1 ends the search at once. Other
        // successors are walked through along y transitions.
        if (nextWp.getString("is_clct_wp").equals("y") &&
            nextWp.getInt("is_rnd_wp_type") == 1) {

          //找到不是抽测工序的采集工序则直接返回，否则继续向后查找
          nextClctNotRndWps.add(nextWp);
          return nextClctNotRndWps;
        }
        List<DataRowImpl> curNextClctNotRndWps = getNextClctNotRndWps(i, moCode,
            nextWp.getString("wp_code"), "y", tpstruList);
        if (curNextClctNotRndWps != null && curNextClctNotRndWps.size() > 0) {
          nextClctNotRndWps.addAll(curNextClctNotRndWps);

        }
      }
    }
    return nextClctNotRndWps;
  }

  /**
   * 获取下一流程工序，工序代码为空时获取第一个流程工序
   *
   * @param wpCode
   * @param isPass
   * @param tpstruList
   * @return
   */
  private List<DataRowImpl> getNextWps(String wpCode, String isPass,
                                       List<DataRowImpl> tpstruList) {
    // With a wpCode, returns the step of every transition whose pre_wp_code matches; an empty
    // isPass accepts either result. Without a wpCode, it returns the start of the route.
    List<DataRowImpl> nextWpList = new ArrayList<DataRowImpl>();
    if (StringUtils.isNotEmpty(wpCode)) {

      List<DataRow> bsMoTpstruForms = null;
      if (StringUtils.isEmpty(isPass)) {
        bsMoTpstruForms = tpstruList.stream().filter(t -> wpCode.equals(t.getString("pre_wp_code")))
            .collect(Collectors.toList());
      } else {
        bsMoTpstruForms = tpstruList.stream()
            .filter(t -> wpCode.equals(t.getString("pre_wp_code")) &&
                t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
      }


      if (bsMoTpstruForms != null && bsMoTpstruForms.size() > 0) {
        for (DataRow bsMoTpstruForm : bsMoTpstruForms) {
          nextWpList.add(bsMoTpstruForm.getObject("bs_mo_tpwp",
              DataRowImpl.class));
        }
      }
    } else {
      // 获取第一个流程工序

      if (tpstruList.size() == 1) {
        // 单条流转记录
        if (tpstruList.get(0).existsAndNotEmpty("prev_bs_mo_tpwp")) {
          // With a single transition, the start is its predecessor if it has one, otherwise its
          // own step.
          nextWpList.add(tpstruList.get(0).getObject("prev_bs_mo_tpwp",
              DataRowImpl.class));
        } else {
          nextWpList.add(tpstruList.get(0).getObject("bs_mo_tpwp",
              DataRowImpl.class));
        }
      } else {
        // The start is the first non-NG predecessor that never appears as any filtered
        // transition's wp_code. For example, with transitions A→B and B→C, predecessors A and B
        // are checked, and A is returned because nothing leads into it.
        List<DataRow> prevTpstrus = new ArrayList<DataRow>();
        if (StringUtils.isEmpty(isPass)) {
          prevTpstrus = tpstruList.stream().filter(
              t -> (t.existsAndNotEmpty("prev_bs_mo_tpwp")) &&
                  t.getObject("prev_bs_mo_tpwp", DataRow.class).getString("is_ngdeal_wp").equals("n"))
              .collect(Collectors.toList());
        } else {
          prevTpstrus = tpstruList.stream()
              .filter(
                  t -> t.existsAndNotEmpty("prev_bs_mo_tpwp") &&
                      t.getObject("prev_bs_mo_tpwp", DataRow.class).getString(
                          "is_ngdeal_wp").equals("n") &&
                      t.getString("is_pre_pass").equals(isPass)
              ).collect(Collectors.toList());
        }

        for (DataRow bsMoTpstruForm : prevTpstrus) {
          DataRowImpl prevWp = bsMoTpstruForm.getObject("prev_bs_mo_tpwp",
              DataRowImpl.class);
          List<DataRow> bsMoTpstruForms = null;

          if (StringUtils.isEmpty(isPass)) {
            bsMoTpstruForms = prevTpstrus.stream()
                .filter(t -> t.getString("wp_code").equals(prevWp.getString("wp_code")))
                .collect(Collectors.toList());
          } else {
            bsMoTpstruForms = prevTpstrus.stream()
                .filter(
                    t -> t.getString("wp_code").equals(prevWp.getString("wp_code")) &&
                        t.getString("is_pre_pass").equals(isPass)
                ).collect(Collectors.toList());
          }

          // A predecessor that is itself the target of another filtered transition is not a start.
          if (bsMoTpstruForms != null && bsMoTpstruForms.size() >= 1) {
            continue;
          }
          // Only the first start found is returned, even if the route has several.
          nextWpList.add(prevWp);
          return nextWpList;
        }
      }
    }
    return nextWpList;
  }


  /**
   * 获取前工序
   *
   * @param wpCode
   * @param isPass
   * @param tpstruList
   * @return
   */
  public List<DataRowImpl> getPrevWps(String wpCode, String isPass,
                                      List<DataRowImpl> tpstruList) {
    // Collects the predecessor of every transition into wpCode whose is_pre_pass equals isPass.
    // Unlike getNextWps, an empty isPass is not a wildcard and matches nothing.
    List<DataRowImpl> prevWpList = new ArrayList<DataRowImpl>();
    if (StringUtils.isNotEmpty(wpCode)) {
      List<DataRow> bsMoTpstruList = tpstruList.stream().filter(
          t -> t.existsAndNotEmpty("prev_bs_mo_tpwp") && t.getString("wp_code").equals(wpCode)
              && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
      if (bsMoTpstruList.size() > 0) {
        for (DataRow bsMoTpstruDataRow : bsMoTpstruList) {
          prevWpList.add(bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp",
              DataRowImpl.class));
        }
      }
    }
    return prevWpList;
  }

  /**
   * 获取首采集工序
   *
   * @param moCode     工单代码
   * @param tpstruList 工序流转顺序
   * @param tpwpList   流程工序
   * @return
   */
  public List<DataRowImpl> getFirstClctWp(String moCode, List<DataRowImpl> tpstruList,
                                          List<DataRowImpl> tpwpList) {

    // A route with no transitions treats every step as first.
    if (tpstruList.size() == 0) {
      return tpwpList;
    }

    // 只有一个非ng重测的采集工序时直接返回
    List<DataRowImpl> passBsMoTpwpList = tpwpList.stream().filter(
        bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_clct_wp")) && "n".equals(
            bsMoTpwp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
    // When exactly one collecting, non-NG step exists, it is the first step, whatever the
    // transitions say.
    if (passBsMoTpwpList.size() == 1) {
      return passBsMoTpwpList;
    }

    // Otherwise the search starts at the route start (null wpCode), follows pass transitions, and
    // keeps the first collection step on each branch.
    List<DataRowImpl> nextWpList = getNextClctWp(0, moCode, null, "y", tpstruList);

    nextWpList = nextWpList.stream()
        .filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
    if (nextWpList != null && nextWpList.size() > 0) {
      DataRowImpl firstWp = nextWpList.get(0);

      // The other members of the first step's parallel group are added, compared by mo_tpwp_id, so
      // a new batch may enter any of them.
      if (firstWp.existsAndNotEmpty("par_wp_grp")) {
        String parWpGrp = firstWp.getString("par_wp_grp");
        String moTpwpId = firstWp.getString("mo_tpwp_id");


        // 并行工序组
        List<DataRowImpl> parWpGrpList = tpwpList.stream().filter(
            bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && parWpGrp.equals(
                bsMoTpwp.getString("par_wp_grp")) &&
                !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
        if (parWpGrpList.size() > 0) {
          nextWpList.addAll(parWpGrpList);
        }
      }

      // If the first step found is a sampling step, the next non-sampling collection step and its
      // parallel group are appended as well. Finding none returns null, which getTpstruList
      // reports as mes.msg.0808.
      if (firstWp.getInt("is_rnd_wp_type") == 2) {
        // 抽测工序
        List<DataRowImpl> prevClctNotRndWps = this.getNextClctNotRndWps(0, firstWp.getString(
            "mo_code"), firstWp.getString("wp_code"), "y", tpstruList);
        if (prevClctNotRndWps != null && prevClctNotRndWps.size() > 0) {
          firstWp = prevClctNotRndWps.get(0);

          nextWpList.add(firstWp);

          if (firstWp.existsAndNotEmpty("par_wp_grp")) {
            String parWpGrp = firstWp.getString("par_wp_grp");
            String moTpwpId = firstWp.getString("mo_tpwp_id");
            // 并行工序组
            List<DataRowImpl> parWpGrpList = tpwpList.stream().filter(
                bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && parWpGrp.equals(
                    bsMoTpwp.getString("par_wp_grp")) &&
                    !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId))
                .collect(Collectors.toList());
            if (parWpGrpList.size() > 0) {
              nextWpList.addAll(parWpGrpList);
            }
          }
        } else {
          return null;
        }
      }

    }
    return nextWpList;
  }

  /**
   * 获取最后一个采集工序（非NG）
   *
   * @param tpstruList 工序流转顺序
   * @param tpwpList   流程工序
   * @return
   */
  public List<DataRow> getLastClctWp(List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {


    List<DataRow> nextWpList = new ArrayList<DataRow>();

    // With no transitions, the first step is taken as the last, so tpwpList must be non-empty.
    if (tpstruList.size() == 0) {
      nextWpList.add(tpwpList.get(0));
    } else if (tpstruList.size() == 1) {
      DataRow tpstruDataRow = tpstruList.get(0);
      DataRow bsMoTpwpDataRow = tpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
      DataRow prevBsMoTpwpDataRow = tpstruDataRow.getObject("prev_bs_mo_tpwp",
          DataRow.class);

      // With one transition, the last is its own step if that step collects, otherwise its
      // predecessor if that collects. If neither collects, the list stays empty and getTpstruList
      // throws mes.msg.0892.
      if (bsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
        nextWpList.add(bsMoTpwpDataRow);
      } else if (prevBsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
        nextWpList.add(prevBsMoTpwpDataRow);
      }
    } else {
      // Otherwise the first non-NG transition whose wp_code is no other transition's pre_wp_code
      // is taken as the end; for A→B→C this gives C.
      List<DataRow> curTpstrus =
          tpstruList.stream().filter(
              t -> t.getObject("bs_mo_tpwp", DataRow.class).getString(
                  "is_ngdeal_wp").equals("n")).collect(Collectors.toList());

      for (DataRow bsMoTpstruDataRow : curTpstrus) {
        List<DataRow> bsMoTpstruForms =
            curTpstrus.stream().filter(t -> t.existsAndNotEmpty("pre_wp_code") &&
                t.getString("pre_wp_code").equals(bsMoTpstruDataRow.getString("wp_code")))
                .collect(Collectors.toList());
        if (bsMoTpstruForms != null && bsMoTpstruForms.size() >= 1) {
          continue;
        }
        nextWpList.add(bsMoTpstruDataRow.getObject("bs_mo_tpwp", DataRow.class));
        break;
      }
    }
    if (nextWpList != null && nextWpList.size() > 0) {
      DataRow lastWp = nextWpList.get(0);

      // 并行工序组
      if (lastWp.existsAndNotEmpty("par_wp_grp")) {
        // Parallel members here are excluded by wp_code, not by mo_tpwp_id as in getFirstClctWp.
        String parWpGrp = lastWp.getString("par_wp_grp");
        String wpCode = lastWp.getString("wp_code");

        List<DataRowImpl> parWpGrpList = tpwpList.stream().filter(
            bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && parWpGrp.equals(
                bsMoTpwp.getString("par_wp_grp")) &&
                !bsMoTpwp.getString("wp_code").equals(wpCode))
            .collect(Collectors.toList());
        if (parWpGrpList.size() > 0) {
          nextWpList.addAll(parWpGrpList);
        }
      }


      // If the end step does not collect or is a sampling step, the search walks back to the
      // nearest collecting, non-sampling step and appends it after that step's group members. The
      // original end step stays first in the list, so getTpstruList marks both as last.
      if (lastWp.getString("is_clct_wp").equals("n") ||
          lastWp.getInt("is_rnd_wp_type") == 2) {
        // 不是采集工序或是抽测工序
        List<DataRowImpl> prevClctNotRndWps = this.getPrevClctNotRndWps(0, lastWp.getString(
            "mo_code"), lastWp.getString("wp_code"), "y", tpstruList);
        if (prevClctNotRndWps != null && prevClctNotRndWps.size() > 0) {
          lastWp = prevClctNotRndWps.get(0);


          // 并行工序组
          if (lastWp.existsAndNotEmpty("par_wp_grp")) {
            String parWpGrp = lastWp.getString("par_wp_grp");
            String moTpwpId = lastWp.getString("mo_tpwp_id");
            List<DataRowImpl> parWpGrpList = tpwpList.stream().filter(
                bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && parWpGrp.equals(
                    bsMoTpwp.getString("par_wp_grp")) &&
                    !bsMoTpwp.getString("lb_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (parWpGrpList.size() > 0) {
              nextWpList.addAll(parWpGrpList);
            }
          }

          nextWpList.add(lastWp);
        } else {
          return null;
        }
      }
    }

    return nextWpList;
  }

  /**
   * 向后查找采集工序
   *
   * @param i          递归层数
   * @param moCode     工单代码
   * @param wpCode     工序代码，为空时从第一个流程工序开始
   * @param isPass     是否通过
   * @param tpstruList 工序流转顺序
   * @return
   */
  public List<DataRowImpl> getNextClctWp(int i, String moCode, String wpCode, String isPass,
                                         List<DataRowImpl> tpstruList) {
    // Depth guard as in the other walkers; a null wpCode starts from the route start through
    // getNextWps.
    if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
      //如果找了两层还没找到工序，且查找层数大于流程流转数的平方，则说明流程存在循环
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
    }
    List<DataRowImpl> nextWps = getNextWps(wpCode, isPass, tpstruList);

    List<DataRowImpl> nextClctWps = new ArrayList<DataRowImpl>();
    if (nextWps != null && nextWps.size() > 0) {
      for (DataRowImpl nextWp : nextWps) {
        // Each branch keeps its first collection step and the loop moves on to the other branches,
        // so parallel branches each contribute one step and duplicates are possible.
        if (nextWp.getString("is_clct_wp").equals("y")) {

          //找到采集工序则加入结果，不再向后查找
          nextClctWps.add(nextWp);
          continue;
        }

        // Non-collecting steps are passed through, following only pass (y) transitions past them.
        List<DataRowImpl> curNextClctWps = getNextClctWp(i, moCode, nextWp.getString(
            "wp_code"), "y", tpstruList);
        if (curNextClctWps != null && curNextClctWps.size() > 0) {
          nextClctWps.addAll(curNextClctWps);
        }
      }
    }
    return nextClctWps;
  }

  /**
   * 向前查找连续的非采集工序
   *
   * @param i          递归层数
   * @param moCode     工单代码
   * @param wpCode     工序代码
   * @param isPass     是否通过
   * @param tpstruList 工序流转顺序
   * @return
   */
  public List<DataRowImpl> getPrevNotClctWps(int i, String moCode, String wpCode, String isPass,
                                             List<DataRowImpl> tpstruList) {
    if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
      //如果找了两层还没找到工序，且查找层数大于流程流转数的平方，则说明流程存在循环
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
    }

    List<DataRowImpl> prevWpList = getPrevWps(wpCode, isPass, tpstruList);
    List<DataRowImpl> prevNotClctWps = new ArrayList<DataRowImpl>();
    if (prevWpList != null && prevWpList.size() > 0) {

      for (DataRowImpl prevWp : prevWpList) {
        // Builds the unbroken chain of non-collecting predecessors. A collecting predecessor ends
        // its branch and is not included.
        if (prevWp.getString("is_clct_wp").equals("n")) {

          //非采集工序加入结果并继续向前查找
          prevNotClctWps.add(prevWp);
          List<DataRowImpl> curPrevNotClctWps = getPrevNotClctWps(i, moCode, prevWp.getString(
              "wp_code"), "y", tpstruList);
          if (curPrevNotClctWps != null && curPrevNotClctWps.size() > 0) {
            prevNotClctWps.addAll(curPrevNotClctWps);
          }
        }
      }
    }
    return prevNotClctWps;
  }

  /**
   * 向后查找连续的非采集工序
   *
   * @param i          递归层数
   * @param moCode     工单代码
   * @param wpCode     工序代码
   * @param isPass     是否通过
   * @param tpstruList 工序流转顺序
   * @return
   */
  public List<DataRowImpl> getNextNotClctWps(int i, String moCode, String wpCode, String isPass,
                                             List<DataRowImpl> tpstruList) {
    if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
      //如果找了两层还没找到工序，且查找层数大于流程流转数的平方，则说明流程存在循环
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
    }
    List<DataRowImpl> nextWps = getNextWps(wpCode, isPass, tpstruList);
    List<DataRowImpl> nextNotClctWps = new ArrayList<DataRowImpl>();
    if (nextWps != null && nextWps.size() > 0) {
      for (DataRowImpl nextWp : nextWps) {
        // Mirror of getPrevNotClctWps going forward. A collecting successor ends its branch and is
        // left out.
        if (nextWp.getString("is_clct_wp").equals("n")) {

          //非采集工序加入结果并继续向后查找
          nextNotClctWps.add(nextWp);
          List<DataRowImpl> curNextNotClctWps = getNextNotClctWps(i, moCode, nextWp.getString(
              "wp_code"), "y", tpstruList);
          if (curNextNotClctWps != null && curNextNotClctWps.size() > 0) {
            nextNotClctWps.addAll(curNextNotClctWps);
          }
        }
      }
    }
    return nextNotClctWps;
  }

  /**
   * 获取批次下一工序
   *
   * @param mesWpContext
   * @param lbInfo
   * @param mesMoLbwpUnos
   * @return
   */
  private List<DataRowImpl> getLbWps(DataRow mesWpContext, DataRow lbInfo,
                                     List<DataRowImpl> mesMoLbwpUnos) {
    @SuppressWarnings("unchecked") List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext
        .getObject("mo_tpwps", List.class);

    // lbwp_info on the batch row is its current step. It is null for a batch that has not started
    // or whose step is missing from the route.
    List<DataRowImpl> nextWpList = new ArrayList<>();
    DataRowImpl lbwpInfo = lbInfo.getObject("lbwp_info", DataRowImpl.class);

    // An lb_tpwp_id that is present but empty means the batch has not entered a step. Then
    // next_lb_tpwp_id names a forced first step; otherwise every step with is_first_wp y is
    // offered.
    if (lbInfo.existsAndIsEmpty("lb_tpwp_id")) {
      // 未开始
      if (lbInfo.existsAndNotEmpty("next_lb_tpwp_id")) {
        // 指定下工序
        List<DataRowImpl> findByMoTpwpId = moTpwpList.stream()
            .filter(w -> w.getString("lb_tpwp_id").equals(lbInfo.getString("next_lb_tpwp_id")))
            .collect(Collectors.toList());
        if (null != findByMoTpwpId && findByMoTpwpId.size() > 0) {
          nextWpList.add(findByMoTpwpId.get(0));
        }
      } else {
        List<DataRowImpl> firstWps = moTpwpList.stream().filter(
                bsMoTpwp1 -> "y".equals(bsMoTpwp1.getString("is_first_wp")))
            .collect(Collectors.toList());
        nextWpList.addAll(firstWps);
      }

    } else {
      List<DataRowImpl> retestWpList = null;

      // Retest steps are looked up unless wp_rs is 0. The result, possibly null, is stored as
      // retest_wps for checkMoWp to set is_retest_wp.
      if (lbInfo.getInt("wp_rs") != 0) {
        // 获取前复判工序
        retestWpList = this.getPrevRetestWps(lbInfo.getString("org_code"),
            lbInfo.getString("mo_code"), lbInfo.getString("lb_code"), moTpwpList);
      }

      mesWpContext.setObject("retest_wps", retestWpList);


      // pass is false only when wp_rs is 99 and the current step is missing or not marked
      // non-collecting. In that case the current step itself is returned, and any other result
      // moves forward.
      boolean pass =
          lbInfo.getInt("wp_rs") != 99 || (null != lbwpInfo &&
              lbwpInfo.getString("is_clct_wp").equals("n"));
      if (pass) {
        // Only wp_rs 1 follows y transitions; every other forward case, such as 99 on a
        // non-collecting step, follows n transitions.
        String isPass = (lbInfo.getInt("wp_rs") == 1 ? "y" : "n");

        DataRow curWpInfo = lbwpInfo;
        // For a parallel group of type 2, navigation starts from the member with the lowest seq,
        // so all members share one set of successors.
        if (null != curWpInfo && curWpInfo.existsAndNotEmpty("par_wp_grp") &&
            curWpInfo.getInt("par_wp_grp_type") == 2) {
          List<DataRow> randomWpGrpList = moTpwpList.stream()
              .filter(b -> b.getString("par_wp_grp").equals(lbwpInfo.getString("par_wp_grp"))).collect(
                  Collectors.toList());

          DataRow firstRandomWp = randomWpGrpList.stream().min(
              Comparator.comparing(o -> o.getLong("seq"))).get();
          if (!firstRandomWp.getString("lb_tpwp_id")
              .equals(curWpInfo.getString("lb_tpwp_id"))) {
            curWpInfo = firstRandomWp;
          }
        }

        String parWpGrp = null;
        // For a parallel group of type 1 with wp_rs 1, members not yet entered are offered first.
        // Once every member has an uno record, navigation continues from the lowest-seq member.
        if (null != lbwpInfo && lbwpInfo.existsAndNotEmpty("par_wp_grp") &&
            lbwpInfo.getInt("par_wp_grp_type") == 1) {
          parWpGrp = lbwpInfo.getString("par_wp_grp");
        }

        List<DataRowImpl> nextParWps = new ArrayList<DataRowImpl>();

        if (!StringUtils.isEmpty(parWpGrp) && lbInfo.getInt("wp_rs") == 1) {
          String finalParWpGrp = parWpGrp;
          List<DataRow> parWpGrps = moTpwpList.stream()
              .filter(b -> b.getString("par_wp_grp").equals(finalParWpGrp)).collect(Collectors.toList());


          //并行工序组
          nextParWps = this.getParWpGrpWps(parWpGrp, moTpwpList, mesMoLbwpUnos);
          if (nextParWps == null || nextParWps.size() < 1) {
            DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq")))
                .get();

            curWpInfo = firstParWp;
          }
        }

        String wpCode = null;
        if (null != curWpInfo) {
          wpCode = curWpInfo.getString("wp_code");
        }

        List<DataRowImpl> bsMoTpwps = new ArrayList<DataRowImpl>();
        if (nextParWps != null && nextParWps.size() > 0) {
          bsMoTpwps = nextParWps;
        } else {
          // getNextLbwps returns null when its own depth guard trips; the next check turns that
          // into an empty list.
          bsMoTpwps = this.getNextLbwps(0, wpCode, isPass, mesWpContext);
        }

        if (bsMoTpwps == null) {
          bsMoTpwps = new ArrayList<DataRowImpl>();
        }
        // Retest steps found earlier are offered next to the normal successors.
        if (retestWpList != null && retestWpList.size() > 0) {
          bsMoTpwps.addAll(retestWpList);
        }

        // A set next_lb_tpwp_id replaces the whole candidate list with that one route step, if the
        // step exists.
        if (lbInfo.existsAndNotEmpty("next_lb_tpwp_id")) {
          // 指定下工序
          bsMoTpwps.clear();
          List<DataRowImpl> findByBsMoTpwpId = moTpwpList.stream()
              .filter(w -> w.getString("lb_tpwp_id").equals(lbInfo.getString("next_lb_tpwp_id")))
              .collect(Collectors.toList());
          if (null != findByBsMoTpwpId && findByBsMoTpwpId.size() > 0) {
            bsMoTpwps.add(findByBsMoTpwpId.get(0));
          }

        }

        // An empty list is an error: mes.msg.0860 when the batch is marked is_wp_cmp y,
        // mes.msg.0820 otherwise.
        if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
          if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
            // 批次工序已完成
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860",
                new Object[]{lbInfo.getString("lb_code")}));
          } else {
            // 当前批次下没有下工序
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820",
                new Object[]{lbInfo.getString("lb_code")}));
          }

        }
        DataRowImpl curNextWp = null;

        for (DataRowImpl bsMoTpwp : bsMoTpwps) {
          nextWpList.add(bsMoTpwp);


          if (bsMoTpwp.getString("lb_tpwp_id").equals(lbInfo.getString("next_lb_tpwp_id"))) {
            // 指定下工序
            curNextWp = bsMoTpwp;
          }
        }

        if (lbInfo.existsAndNotEmpty("next_lb_tpwp_id")) {
          if (curNextWp == null) {
            List<String> nextWpCodeList =
                nextWpList.stream()
                    .map(b -> b.getString("wp_code") + "：" + b.getString("wp_name"))
                    .collect(
                        Collectors.toList());

            // 当前批次指定下工序不存在
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0843",
                new Object[]{lbInfo.getString("lb_code"), nextWpCodeList}));

          } else {
            // With a forced next step, the result is narrowed to that single step.
            nextWpList = new ArrayList<>();
            nextWpList.add(curNextWp);
          }
        }
      } else {
        nextWpList.add(lbwpInfo);
      }
    }

    return nextWpList;
  }

  /**
   * 获取批次已投入的工序记录
   *
   * @param moInfo
   * @param curLbDataTable
   * @return
   */
  private List<DataRowImpl> getMesMoLbwpUnos(DataRow moInfo, DataTable curLbDataTable) {
    // Gathers the lb_code and mo_tpwp_id pairs from mes_mo_lbwp_uno for the given batches.
    // getParWpGrpWps treats any listed mo_tpwp_id as a group member already entered.
    List<String> lbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code"))
        .collect(Collectors.toList());

    List<DataRowImpl> mesMoLbwpUnoList = new ArrayList<DataRowImpl>(lbCodeList.size() * 2);

    // Codes are split into chunks of 500 to keep each IN list bounded; 1,200 codes make three
    // queries of 500, 500 and 200.
    List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);

    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("org_code", moInfo.getString("org_code"));
    dataRow.setString("mo_code", moInfo.getString("mo_code"));
    // Same window as mesLbCodeInfo, but computed straight from moInfo, so callers need not have
    // set before_date.
    dataRow.setDate("before_date", moInfo.getDate("created_date"));
    dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

    for (List<String> grp : grpList) {
      dataRow.setObject("lb_code", grp);
      String sql = "select m.lb_code, m.mo_tpwp_id" +
          "\n from mes_mo_lbwp_uno m" +
          "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";

      DataTable dataTable = masterDaoHelper.select(sql, dataRow);
      mesMoLbwpUnoList.addAll(dataTable.getRows());
    }

    return mesMoLbwpUnoList;
  }

  /**
   * 获取批次投入数据
   *
   * @param orgCode      组织代码
   * @param moCode       工单代码
   * @param reworkTpCode 流程代码
   * @param lbCodeList   批次代码
   * @return
   */
  public List<DataRowImpl> getLbwpsByLbs(String orgCode, String moCode, String reworkTpCode,
                                    List<String> lbCodeList) {

    // rework_tp_code is bound even when null; getPrevRetestWps passes null when the batch has no
    // valid route.
    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("org_code", orgCode);
    dataRow.setString("mo_code", moCode);
    dataRow.setObject("lb_code", lbCodeList);
    dataRow.setString("rework_tp_code", reworkTpCode);

    checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "lb_code",}, 5L);

    // Rows with ng_judge_type 5 and rows that already have a mes_mo_lbcl_dt record (the join finds
    // no lbcl_id) are excluded.
    String sql = "select m.lbwp_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lb_sku_code, m.lbtype_code, " +
        "m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.wp_code, m.pl_code, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, " +
        "m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, " +
        "m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.cur_wvalue, " +
        "m.wp_flow_stat, m.retest_stat, m.is_wp_cmp, m.bat_lbwp_id, m.et_side, m.track_num, m.sd_cl_user, m.sd_cl_date, " +
        "m.pallet_code, m.rework_tp_code, m.is_lbwp_copy, m.pre_mo_tpwp_id, m.pre_wp_code, m.remark, m.created_by, m.created_date, " +
        "m.updated_by, m.updated_date\n" +
        " from mes_mo_lbwp m left join mes_mo_lbcl_dt mmld on mmld.lbwp_id = m.lbwp_id\n"
        + " where m.org_code =:org_code and m.mo_code =:mo_code and m.rework_tp_code =:rework_tp_code and m.lb_code in (:lb_code) and m.ng_judge_type != 5 and mmld.lbcl_id is null";

    DataTable dataTable = masterDaoHelper.select(sql, dataRow);

    // Keeps rows with retest_stat 0 that either have wp_flow_stat 1, or have wp_flow_stat 0, wp_rs
    // other than 99 and no end date. They are sorted by lbwp_id descending as strings, so 9 comes
    // before 10.
    if (dataTable.isNotEmpty()) {
      // 筛选未复判且已完成，或未完成且未结束的投入数据，按投入ID倒序
      return dataTable.stream().filter(m -> (m.getInt("retest_stat") == 0) &&
          (m.getInt("wp_flow_stat") == 1 ||
              (m.getInt("wp_flow_stat") == 0 && m.getInt("wp_rs") != 99 &&
                  m.existsAndIsEmpty("lbwp_pedate"))))
          .sorted(Comparator.comparing(j -> j.getString("lbwp_id"), Comparator.reverseOrder()))
          .collect(Collectors.toList());
    } else {
      return dataTable.getRows();
    }


  }

  /**
   * 获取批次投入数据
   *
   * @param orgCode
   * @param moCode
   * @param reworkTpCode
   * @param lbCode
   * @return
   */
  public List<DataRowImpl> getLbwpsByLb(String orgCode, String moCode, String reworkTpCode,
                                   String lbCode) {
    // Wraps a single code in a list for getLbwpsByLbs.
    List<String> lbCodes = Arrays.asList(lbCode);
    return getLbwpsByLbs(orgCode, moCode, reworkTpCode, lbCodes);
  }

  /**
   * 根据批次已完成的投入记录获取其前复判工序
   *
   * @param moTpwpList 工单流程工序
   * @return
   */
  private List<DataRowImpl> getPrevRetestWps(String orgCode, String moCode, String lbCode,
                                             List<DataRowImpl> moTpwpList) {

    // Returns the route steps marked is_retest that the batch has completed records for, newest
    // record first and without duplicates.
    List<DataRowImpl> prevRetestWps = new ArrayList<DataRowImpl>();

    List<DataRow> findRetestWps =
        moTpwpList.stream().filter(b -> b.existsAndNotEmpty("is_retest") && b.getString(
            "is_retest").equals("y")).collect(Collectors.toList());
    // Routes without retest steps skip both queries.
    if (findRetestWps == null || findRetestWps.size() <= 0) {
      return prevRetestWps;
    }

    DataRow lbTpParams = DataRowImpl.create();
    lbTpParams.setString("org_code", orgCode);
    lbTpParams.setString("mo_code", moCode);
    lbTpParams.setString("lb_code", lbCode);
    // The batch's valid route code filters its records; when no route is found, null is passed on.
    DataRow mesLbTpDataRow = masterDaoHelper.selectOne("select tp_code from mes_lb_tp\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and is_valid = 'y'", lbTpParams);
    String reworkTpCode = null == mesLbTpDataRow ? null : mesLbTpDataRow.getString("tp_code");
    List<DataRowImpl> lbwpForms = getLbwpsByLb(orgCode, moCode, reworkTpCode, lbCode);
    if (lbwpForms == null || lbwpForms.size() <= 0) {
      return prevRetestWps;
    }

    // Narrows getLbwpsByLbs's filter to completed records (wp_flow_stat 1) not yet retested.
    lbwpForms = lbwpForms.stream()
        .filter(
            l -> l.getInt("retest_stat") == 0 &&
                l.getInt("wp_flow_stat") == 1
        ).collect(Collectors.toList());

    for (DataRow lbwpForm : lbwpForms) {
      List<DataRowImpl> findLbWps =
          moTpwpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpForm.getString(
              "mo_tpwp_id"))).collect(Collectors.toList());
      if (findLbWps == null || findLbWps.size() <= 0) {
        continue;
      }

      // 当前批次已经执行完的工序
      DataRowImpl lbwpInfo = findLbWps.get(0);

      // A completed step marked is_tf_lb stops the scan and returns what was found so far. Since
      // records run newest first, retest steps done before that step are not offered.
      if ("y".equals(lbwpInfo.getString("is_tf_lb"))) {
        return prevRetestWps;
      }

      List<DataRow> isRetestWps = findRetestWps.stream().filter(
          b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))).collect(
          Collectors.toList());

      if (isRetestWps == null || isRetestWps.size() <= 0) {
        continue;
      }

      // 去除重复的工序
      List<DataRow> hasExists = prevRetestWps.stream().filter(
          b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))).collect(
          Collectors.toList());

      // Each retest step is added only once, compared by mo_tpwp_id.
      if (hasExists != null && hasExists.size() >= 1) {
        continue;
      }

      prevRetestWps.add(lbwpInfo);
    }

    return prevRetestWps;
  }


  /**
   * 填充并行工序组的工序
   *
   * @param lbInfo
   * @param nextWpList
   * @param wpList
   * @param mesMoLbwpUnoDtos
   * @return
   */
  private List<DataRowImpl> fillNextParWpGrpWps(DataRow lbInfo, List<DataRowImpl> nextWpList,
                                                List<DataRowImpl> wpList,
                                                List<DataRowImpl> mesMoLbwpUnoDtos) {
    // A null or empty list passes through unchanged.
    if (nextWpList == null || nextWpList.size() < 1) {
      return nextWpList;
    }

    // A batch with a current step expands groups only when wp_rs is 1; a batch without mo_tpwp_id
    // always expands.
    if (lbInfo.existsAndNotEmpty("mo_tpwp_id") && lbInfo.getInt("wp_rs") != 1) {
      return nextWpList;
    }

    // 并行工序组
    List<DataRowImpl> parWpGrps = new ArrayList<>();
    // Each candidate in a parallel group pulls in the group members not yet entered, compared by
    // mo_tpwp_id. The passed list is extended in place and returned.
    for (DataRow nextWp : nextWpList) {
      if (nextWp.existsAndNotEmpty("par_wp_grp")) {
        List<DataRowImpl> findByParWpGrp =
            this.getParWpGrpWps(nextWp.getString("par_wp_grp"), wpList, mesMoLbwpUnoDtos);
        if (findByParWpGrp != null && findByParWpGrp.size() > 0) {
          for (DataRowImpl grpWp : findByParWpGrp) {
            List<DataRow> findByBsMoTpwpId = parWpGrps.stream().filter(
                b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(
                Collectors.toList());
            if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() >= 1) {
              continue;
            }
            parWpGrps.add(grpWp);
          }
        }
      }
    }
    for (DataRowImpl grpWp : parWpGrps) {
      List<DataRow> findByBsMoTpwpId = nextWpList.stream().filter(
          b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(
          Collectors.toList());
      if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() >= 1) {
        continue;
      }
      nextWpList.add(grpWp);
    }

    return nextWpList;
  }

  /**
   * 获取并行工序组中批次尚未投入的工序
   *
   * @param parWpGrp
   * @return
   */
  private List<DataRowImpl> getParWpGrpWps(String parWpGrp, List<DataRowImpl> wpList,
                                           List<DataRowImpl> mesMoLbwpUnoDtos) {
    // A blank group name yields an empty list.
    List<DataRowImpl> parWpGrps = new ArrayList<DataRowImpl>();
    if (StringUtils.isNotBlank(parWpGrp)) {
      parWpGrps = wpList.stream().filter(
          b -> b.existsAndNotEmpty("par_wp_grp") && b.getString("par_wp_grp").equals(parWpGrp))
          .collect(Collectors.toList());
      // Members whose mo_tpwp_id appears in the uno records are removed, and with no uno records
      // every member stays. For a group S1, S2, S3 with an uno record for S2, the result is S1 and
      // S3.
      if (parWpGrps.size() > 0 && mesMoLbwpUnoDtos.size() > 0) {
        for (Iterator<DataRowImpl> iterator = parWpGrps.iterator(); iterator.hasNext(); ) {
          DataRowImpl grpWp = iterator.next();
          List<DataRow> findByBsMoTpwpId = mesMoLbwpUnoDtos.stream().filter(
              b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(
              Collectors.toList());
          if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() > 0) {
            iterator.remove();
          }
        }
      }
    }

    return parWpGrps;
  }


  /**
   * 撤销工序时检查批次状态
   *
   * @param mesWpContext
   */
  private void checkRevokeMoWp(DataRow mesWpContext) {
    // Nothing is checked when cur_lbs is empty.
    DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
    if (curLbDataTable.isEmpty()) {
      return;
    }

    // 工单流程工序
    @SuppressWarnings("unchecked") List<DataRowImpl> mesLbTpwpList = (List<DataRowImpl>) mesWpContext
        .getObject("mo_tpwps", List.class);

    // 当前批次
    DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

    DataRow lbwpInfo = null;

    // The step being revoked is the batch's current lb_tpwp_id step.
    List<DataRow> findByMoTpwpId = mesLbTpwpList.stream()
        .filter(w -> w.getString("lb_tpwp_id").equals(lbInfo.getString("lb_tpwp_id")))
        .collect(Collectors.toList());
    if (findByMoTpwpId.size() > 0) {
      lbwpInfo = findByMoTpwpId.get(0);
    }

    // For an NG-handling current step with next_lb_tpwp_id set, the step comes from pre_mo_tpwp_id
    // in the batch's own mes_mo_lbwp record, read by lbwp_id. The window dates are written onto
    // lb_info so it can serve as the bind row.
    if (null != lbwpInfo && "y".equals(lbwpInfo.getString("is_ngdeal_wp")) &&
        lbInfo.existsAndNotEmpty("next_lb_tpwp_id")) {
      //如果撤销的是ng处理工序，则取投入记录的前工序
      DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
      lbInfo.setDate("before_date", moInfo.getDate("created_date"));
      lbInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
      String sql =
          "select pre_mo_tpwp_id, pre_wp_code" +
              "\n from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lbwp_id =:lbwp_id" +
              " and created_date between :before_date and :after_date";
      DataRow mesMoLbwpDataRow = masterDaoHelper.selectOne(sql, lbInfo);
      if (null != mesMoLbwpDataRow && mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")) {
        findByMoTpwpId = mesLbTpwpList.stream()
            .filter(w -> w.getString("mo_tpwp_id")
                .equals(mesMoLbwpDataRow.getString("pre_mo_tpwp_id")))
            .collect(Collectors.toList());
        if (findByMoTpwpId.size() > 0) {
          lbwpInfo = findByMoTpwpId.get(0);
        }
      }
    }

    // Stored even when no step was found.
    mesWpContext.setObject("lbwp_info", lbwpInfo);

    for (DataRow curLb : curLbDataTable.getRows()) {
      // Batches with wp_rs 0 cannot be revoked (mes.msg.0483), and the quantity must be above
      // zero.
      if (curLb.getInt("wp_rs") == 0) {
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483",
            new Object[]{curLb.getString("lb_code")}));
      }

      // 批次数量需大于0
      if (NumberUtils.lessEqual(curLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0845",
            new Object[]{curLb.getString("lb_code")}));
      }

      if (curLb.existsAndNotEmpty("grp_other_lbs")) {
        int mainLbWpRs = curLb.getInt("wp_rs");

        // A batch's effective step is next_lb_tpwp_id when set, else lb_tpwp_id. Every group
        // member must share it and the main batch's wp_rs, or the revoke fails.
        String mainMoTpwpId = curLb.existsAndIsEmpty("next_lb_tpwp_id") ?
            curLb.getString("lb_tpwp_id") : curLb.getString("next_lb_tpwp_id");

        List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
        for (Iterator<DataRow> iterator = lbsGrpList.iterator(); iterator.hasNext(); ) {
          DataRow lbGrp = iterator.next();
          if (lbGrp.getInt("wp_rs") == 0) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483",
                new Object[]{lbGrp.getString("lb_code")}));
          }

          // 批次数量需大于0
          if (NumberUtils.lessEqual(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",
                new Object[]{lbGrp.getString("lb_code")}));
          }

          String grpMoTpwpId = lbGrp.existsAndIsEmpty("next_lb_tpwp_id") ?
              lbGrp.getString("lb_tpwp_id") : lbGrp.getString("next_lb_tpwp_id");

          // 批次组工序需一致
          if (!mainMoTpwpId.equals(grpMoTpwpId)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818",
                new Object[]{lbGrp.getString("lb_grp")}));
          }

          int grpLbWpRs = lbGrp.getInt("wp_rs");
          if (mainLbWpRs != grpLbWpRs) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101",
                new Object[]{lbGrp.getString("lb_grp")}));
          }
        }
      }
    }
  }

  /**
   * 获取前采集工序及其之前连续的非采集工序
   *
   * @param i          递归层数
   * @param moCode     工单代码
   * @param wpCode     工序代码
   * @param isPass     是否通过
   * @param tpstruList 工序流转顺序
   * @return
   */
  public List<DataRowImpl> getPrevClctWps(int i, String moCode, String wpCode, String isPass,
                                          List<DataRowImpl> tpstruList) {
    if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
      //如果找了两层还没找到工序，且查找层数大于流程流转数的平方，则说明流程存在循环
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
    }

    List<DataRowImpl> prevWpList = getPrevWps(wpCode, isPass, tpstruList);
    List<DataRowImpl> prevClctWps = new ArrayList<DataRowImpl>();
    if (prevWpList != null && prevWpList.size() > 0) {

      for (DataRowImpl prevWp : prevWpList) {
        // Each collecting, non-NG predecessor is added first, followed by the chain of
        // non-collecting steps before it.
        if (prevWp.getString("is_clct_wp").equals("y") &&
            prevWp.getString("is_ngdeal_wp").equals("n")) {

          prevClctWps.add(prevWp);
          List<DataRowImpl> curPrevClctWps = getPrevNotClctWps(i, moCode, prevWp.getString(
              "wp_code"), "y", tpstruList);
          if (curPrevClctWps != null && curPrevClctWps.size() > 0) {
            prevClctWps.addAll(curPrevClctWps);

          }
        }
      }
    }
    return prevClctWps;
  }


  /**
   * 判断当前批次工序
   */
  private void checkMoWp(DataRow mesWpContext) {
    // 工单信息
    DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

    // 工单流程工序
    @SuppressWarnings("unchecked") List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext
        .getObject("mo_tpwps", List.class);
    @SuppressWarnings("unchecked") List<DataRowImpl> moTpstruList = (List<DataRowImpl>) mesWpContext
        .getObject("mo_tpstrus", List.class);
    // Without lb_info no batch was resolved, so all step checks are skipped.
    DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
    if (null == lbInfo) {
      return;
    }

    DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
    DataRow lbwpInfo = null;
    DataRow wpInfo = null;

    // Uno records of all submitted batches are merged, so a parallel member entered by any of them
    // counts as entered for each.
    List<DataRowImpl> mesMoLbwpUnos = this.getMesMoLbwpUnos(moInfo, curLbDataTable);

    //step1:获取各个批次下一工序，再将多个批次下一工序取交集
    List<DataRowImpl> nextWpList = new ArrayList<DataRowImpl>();
    // Step 1 intersects the next-step sets of all batches. If batch 1 allows {S2, S3} and batch 2
    // allows {S3, S4}, only S3 remains; an empty intersection raises mes.msg.0822.
    for (DataRow lbForm : curLbDataTable.getRows()) {
      List<DataRowImpl> lbNextWpList = new ArrayList<DataRowImpl>();
      // lbwpInfo is declared outside the loop, so a batch without a matching mo_tpwp_id keeps the
      // previous batch's step.
      if (lbForm.existsAndNotEmpty("mo_tpwp_id")) {
        List<DataRow> findByMoTpwpId = moTpwpList.stream()
            .filter(w -> w.getString("mo_tpwp_id").equals(lbForm.getString("mo_tpwp_id")))
            .collect(Collectors.toList());
        if (findByMoTpwpId != null && findByMoTpwpId.size() > 0) {
          lbwpInfo = findByMoTpwpId.get(0);
        }
      }

      // The context's lbwp_info is filled once, from the first batch, unless the caller supplied
      // it.
      if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
        mesWpContext.setObject("lbwp_info", lbwpInfo);
      }

      lbForm.setObject("lbwp_info", lbwpInfo);

      // 获取批次下一工序
      lbNextWpList = this.getLbWps(mesWpContext, lbForm, mesMoLbwpUnos);

      // 填充并行工序组的工序
      lbNextWpList = this.fillNextParWpGrpWps(lbForm, lbNextWpList, moTpwpList, mesMoLbwpUnos);

      if (lbNextWpList == null || lbNextWpList.size() < 1) {
        // 当前批次下没有下工序
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820",
            new Object[]{lbForm.getString("lb_code")}));
      }

      // wpInfo is taken from the first batch's candidates, and the next block then requires
      // wp_code among every batch's candidates.
      if (mesWpContext.existsAndNotEmpty("wp_code") && wpInfo == null) {
        List<DataRow> findByWpCode = lbNextWpList.stream()
            .filter(b -> b.getString("wp_code").equals(mesWpContext.getString("wp_code")))
            .collect(Collectors.toList());
        if (findByWpCode == null || findByWpCode.size() < 1) {

          List<String> nextWpNameList =
              lbNextWpList.stream()
                  .map(
                      bsMoTpwp -> bsMoTpwp.getString("wp_code") + "：" + bsMoTpwp
                          .getString("wp_name")).collect(
                      Collectors.toList());
          // 校验批次下一工序不存在
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
              new Object[]{lbForm.getString("lb_code"), nextWpNameList}));
        } else {
          wpInfo = findByWpCode.get(0);
        }
      }

      if (mesWpContext.existsAndNotEmpty("wp_code") && lbNextWpList.size() > 0) {
        List<String> nextWpCodeList =
            lbNextWpList.stream()
                .map(obj -> obj.getString("wp_code") + "：" + obj.getString("wp_name"))
                .collect(
                    Collectors.toList());

        List<DataRow> findByWpCode = lbNextWpList.stream()
            .filter(b -> b.getString("wp_code").equals(mesWpContext.getString("wp_code")))
            .collect(Collectors.toList());

        if (findByWpCode == null || findByWpCode.size() < 1) {
          // 校验批次下一工序不存在
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
              new Object[]{lbForm.getString("lb_code"), nextWpCodeList}));
        }
      }

      if (nextWpList.size() < 1) {
        nextWpList = lbNextWpList;
      } else {
        // 取交集
        List<String> beforeMoTpwpIdList =
            nextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id"))
                .collect(Collectors.toList());

        List<String> afterMoTpwpIdList =
            lbNextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id")).collect(
                Collectors.toList());

        beforeMoTpwpIdList.retainAll(afterMoTpwpIdList);

        if (beforeMoTpwpIdList.size() > 0) {
          // The intersection is rebuilt from moTpwpList, so the kept rows are route rows in route
          // order rather than any batch's candidate rows.
          nextWpList =
              moTpwpList.stream()
                  .filter(
                      bsMoTpwp -> beforeMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id")))
                  .collect(Collectors.toList());

        } else {
          // 批次下一工序不存在
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
              new Object[]{lbInfo.getString("lb_code"), "[]"}));

        }
      }
    }

    //step2:从工序集合中获取当前工序
    List<String> nextWpCodeList =
        nextWpList.stream().map(obj -> obj.getString("wp_code") + ":" + obj.getString("wp_name"))
            .collect(
                Collectors.toList());

    // Step 2: with wp_code, the requested step must be in the intersection. Without it exactly one
    // candidate must remain, otherwise wp_code is reported as missing.
    if (mesWpContext.existsAndNotEmpty("wp_code")) {
      List<DataRow> findByWpCode = nextWpList.stream()
          .filter(b -> b.getString("wp_code").equals(mesWpContext.getString("wp_code")))
          .collect(Collectors.toList());
      if (findByWpCode == null || findByWpCode.size() < 1) {
        // 校验批次下一工序不存在
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
            new Object[]{lbInfo.getString("lb_code"), nextWpCodeList}));
      }
      wpInfo = findByWpCode.get(0);
    } else {
      if (nextWpList.size() > 1) {
        throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
            new Object[]{messageHelper.getColumn("wp_code")}));
      }
      // 当前工序
      wpInfo = nextWpList.get(0);
    }

    if (wpInfo == null) {
      // 当前批次下没有下工序
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820",
          new Object[]{lbInfo.getString("lb_code")}));
    }

    // 检查工序时间参数
    String sqlBsWpparm =
        "select b.lbwp_max_dpart, b.lbwp_min_dpart from bs_wpparm b" +
            "\n where b.tp_code is null and b.org_code =:org_code and b.prod_code =:prod_code and b.wp_code =:wp_code";

    // For a step with lbwp_dpart_type 1 and a missing limit, the limits start from phase
    // parameters mesp0086 and mesp0087. The product's route-independent bs_wpparm row (tp_code
    // null) then overrides them.
    if (wpInfo.getInt("lbwp_dpart_type") == 1 &&
        (wpInfo.existsAndIsEmpty("lbwp_min_dpart") || wpInfo.existsAndIsEmpty("lbwp_max_dpart"))) {

      // 最小时间（分钟）
      BigDecimal lbwpMinDpart = bsPhasePrmService.getNumeric(moInfo.getString("org_code"),
          moInfo.getString("phase_code"), "mesp0086", false);
      // 最大时间（分钟）
      BigDecimal lbwpMaxDpart = bsPhasePrmService.getNumeric(moInfo.getString("org_code"),
          moInfo.getString("phase_code"), "mesp0087", false);

      DataRow dataRow = DataRowImpl.create();
      dataRow.setString("org_code", mesWpContext.getString("org_code"));
      dataRow.setString("prod_code", moInfo.getString("prod_code"));
      dataRow.setString("wp_code", wpInfo.getString("wp_code"));
      DataRow bsWpparmDataRow = masterDaoHelper.selectOne(sqlBsWpparm, dataRow);
      if (null != bsWpparmDataRow) {
        // 检查的最小时间
        BigDecimal bsWpparmMinDpart = bsWpparmDataRow.getNumeric("lbwp_min_dpart");
        // 检查的最大时间
        BigDecimal bsWpparmMaxDpart = bsWpparmDataRow.getNumeric("lbwp_max_dpart");

        // If bs_wpparm gives only a minimum, a non-zero phase maximum is dropped while a zero one
        // is kept. With phase max 60, bs_wpparm min 5 and no max, the limits become min 5 and max
        // null.
        if (bsWpparmMinDpart != null) {
          lbwpMinDpart = bsWpparmMinDpart;

          if (null == bsWpparmMaxDpart) {
            if (null != lbwpMaxDpart &&
                NumberUtils.notEqual(lbwpMaxDpart, BigDecimal.ZERO)) {
              lbwpMaxDpart = null;
            }
          }
        }

        if (bsWpparmMaxDpart != null) {
          lbwpMaxDpart = bsWpparmMaxDpart;
        }
      }

      // Both limits null is an error. Otherwise the resolved limits overwrite the step row, which
      // the time check below reads.
      if (lbwpMaxDpart == null && lbwpMinDpart == null) {
        // 工序需填写时间间隔
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0824",
            new Object[]{wpInfo.getString("wp_code")}));
      } else {
        wpInfo.setNumeric("lbwp_min_dpart", lbwpMinDpart);
        wpInfo.setNumeric("lbwp_max_dpart", lbwpMaxDpart);
      }
    }

    // 当前工序是否是ng处理工序的下一工序
    String moTpwpId = wpInfo.getString("mo_tpwp_id");
    // Both conditions test the predecessor, so the flag is y only when the chosen step is itself
    // NG handling and has an outgoing transition. This overwrites the value getTpstruList set.
    List<DataRow> bsMoTpstruForms = moTpstruList
        .stream()
        .filter(
            b -> b.existsAndNotEmpty("prev_bs_mo_tpwp")
                && b.getObject("prev_bs_mo_tpwp", DataRow.class).getString(
                "mo_tpwp_id").equals(moTpwpId)
                &&
                "y".equals(
                    b.getObject("prev_bs_mo_tpwp", DataRow.class).getString(
                        "is_ngdeal_wp")))
        .collect(Collectors.toList());

    wpInfo.setString("nextwp_is_ngdeal_wp", "n");

    if (bsMoTpstruForms.size() > 0) {
      wpInfo.setString("nextwp_is_ngdeal_wp", "y");
    }

    // is_retest_wp is y when the chosen step is in retest_wps from getLbWps. wpTimeControll and
    // the is_wp_cmp check below read it.
    mesWpContext.setString("is_retest_wp", "n");
    if (mesWpContext.existsAndNotEmpty("retest_wps")) {

      // 检查是否是复判工序
      List<DataRow> retestWpList = (List<DataRow>) mesWpContext.getObject("retest_wps", List.class);

      List<DataRow> findByBsMoTpwpId = retestWpList.stream()
          .filter(b -> b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
      if (findByBsMoTpwpId.size() > 0) {
        mesWpContext.setString("is_retest_wp", "y");
      }
    }

    // For wp_type 1, a step carrying wrule_code is rejected.
    if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt(
        "wp_type") == 1 &&
        wpInfo.existsAndNotEmpty("wrule_code")) {
      // 批次提交时工序不能定义wrule_code
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0825",
          new Object[]{wpInfo.getString("wp_code")}));
    }

    // The chosen step and its code are written back, so a call without wp_code ends up holding the
    // single candidate's code.
    mesWpContext.setObject("wp_info", wpInfo);
    mesWpContext.setString("wp_code", wpInfo.getString("wp_code"));

    // For an NG-handling step, pre_tp_seq is the tp_seq of the batch's previous step. The query
    // lists where the batch may go next: successors with tp_seq up to pre_tp_seq, plus one
    // successor matching the pass-path collection step that follows pre_tp_seq.
    if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
      wpInfo.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
      mesWpContext.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq")); // ng处理工序的前工序流转序列

      // ng处理工序之后可去的目标工序
      String sql =
          "select a.wp_code, b.wp_name, a.tp_seq, 0 rw from mes_lb_tpstru a" +
              " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code" +
              " where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id" +
              " and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq\n"
              + "union all \nselect wp_code, wp_name, tp_seq, rw from (\nselect a.wp_code, b.wp_name, a.tp_seq, row_number() over (order by pre_tp_seq) rw from mes_lb_tpstru a "
              + " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code"
              + " where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq "
              + " and a.tp_seq = (select bmt1.tp_seq from mes_lb_tpstru bmt1 left join mes_lb_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.lb_tp_id = bmt2.lb_tp_id and bmt1.wp_code = bmt2.wp_code where bmt1.org_code =:org_code and bmt1.lb_tp_id =:lb_tp_id and bmt1.pre_tp_clct_seq=:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y') \n"
              + ") x where rw = 1";

      DataTable dataTable = masterDaoHelper.select(sql, wpInfo);

      // A single target is exposed as next_wp_code and next_wp_name; several targets leave them
      // unset.
      if (dataTable.size() == 1) {
        mesWpContext.setString("next_wp_code", dataTable.get(0).getString("wp_code"));
        mesWpContext.setString("next_wp_name", dataTable.get(0).getString("wp_name"));
      }

      // A requested next_tpwp_code must be among the targets and exist in the route by wp_code and
      // tp_seq. That route row becomes next_wp_info.
      if (mesWpContext.existsAndNotEmpty("next_tpwp_code")) {
        if (dataTable.isEmpty()) {
          // 指定的下工序未定义
          throw new BusinessException(messageHelper.getAsFormat("common.undefined",
              new Object[]{messageHelper.getColumn("mes_next_tpwp_code"),
                  mesWpContext.getString("wp_code")}));
        }

        List<DataRow> temp = dataTable.stream()
            .filter(
                pointWp -> pointWp.getString("wp_code").equals(mesWpContext.getString("next_tpwp_code")))
            .collect(Collectors.toList());

        if (temp.size() == 0) {
          // 指定的下工序未定义
          throw new BusinessException(messageHelper.getAsFormat("common.undefined",
              new Object[]{messageHelper.getColumn("mes_next_tpwp_code"),
                  mesWpContext.getString("wp_code")}));
        }

        DataRow nextWp = temp.get(0);

        DataRow finalNextWp = nextWp;
        temp =
            moTpwpList.stream()
                .filter(
                    bsMoTpwp -> finalNextWp.getString("wp_code").equals(
                        bsMoTpwp.getString("wp_code")) &&
                        finalNextWp.getLong("tp_seq") == bsMoTpwp.getLong("tp_seq"))
                .collect(Collectors.toList());

        if (temp.size() == 0) {
          // 流程工序不包含目标工序
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0859",
              new Object[]{mesWpContext.getString("next_tpwp_code")}));
        }

        nextWp = temp.get(0);
        mesWpContext.setObject("next_wp_info", nextWp);
      }
    }


    // Only collection steps can be submitted through this check.
    if ("n".equals(wpInfo.getString("is_clct_wp"))) {
      // 当前工序不是采集工序
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0826",
          new Object[]{wpInfo.getString("wp_code")}));
    }

    // 拼缝报废批次
    List<DataRow> scrapLbAcross = new ArrayList<>();

    List<String> lbCodeList = curLbDataTable.stream().map(obj -> obj.getString("lb_code"))
        .collect(
            Collectors.toList());

    // 查询批次在当前工序的mes_mo_lbcl_dt记录
    DataRow in = DataRowImpl.create();
    in.setObject("lb_code", lbCodeList);
    in.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
    in.setDate("before_date", mesWpContext.getDate("before_date"));
    in.setDate("after_date", mesWpContext.getDate("after_date"));

    // Batches with a mes_mo_lbcl_dt record for this step inside the window are marked is_lbcl y.
    String clDtSql = "select mmld.lb_code from mes_mo_lbcl_dt mmld"
        + "\n where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id and mmld.created_date between :before_date and :after_date";

    DataTable clDtDataTable = masterDaoHelper.select(clDtSql, in);


    // 当前提交的批次结果
    for (DataRow curLb : curLbDataTable.getRows()) {
      List<DataRow> temp =
          clDtDataTable.stream()
              .filter(m -> m.getString("lb_code").equals(curLb.getString("lb_code")))
              .collect(Collectors.toList());

      curLb.setString("is_lbcl", temp.size() > 0 ? "y" : "n");

      // 数量检查
      if (NumberUtils.equal(curLb.getNumeric("lb_qty"), BigDecimal.ZERO) &&
          curLb.getInt("ng_judge_type") == 3) {
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1059",
            new Object[]{curLb.getString("lb_code")}));
      }

      // A failed batch (wp_rs 0) may only enter an NG-handling step.
      if (curLb.getInt("wp_rs") == 0 &&
          "n".equals(wpInfo.getString("is_ngdeal_wp"))) {
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0829",
            new Object[]{curLb.getString("lb_code")}));
      }

      if (NumberUtils.lessEqual(curLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",
            new Object[]{curLb.getString("lb_code")}));
      }

      // Outside group mode, group members and capacity are cleared, so later checks and jumpEnable
      // see the batch alone.
      if ("n".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
        // 非批次组提交时清除批次组信息
        curLb.setNull("grp_other_lbs");
        curLb.setNumeric("lb_grp_capacity", BigDecimal.ZERO);
      }


      // 批次不合格校验
      if (curLb.getInt("final_rs") == 0 && wpInfo.getString("is_ngdeal_wp")
          .equals("n")
          && curLb.notExistsOrIsEmpty("lbwp_ng_judge_type")) {
        // 未做不合格判定时，需存在不合格流向的下工序
        List<DataRowImpl> bsMoTpwpDataRows =
            this.getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
        // A batch with final_rs 0 at a normal step and no lbwp_ng_judge_type needs a successor on
        // the fail path, found by getNextLbwps with isPass n. Otherwise it fails with
        // mes.msg.0862.
        if (bsMoTpwpDataRows == null || bsMoTpwpDataRows.size() < 1) {
          // 批次结果不合格，需要进行不合格判定
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862",
              new Object[]{curLb.getString("lb_code")}));
        }
      }
      // 检查工序时间
      if (wpInfo.getInt("lbwp_dpart_type") == 1 && (mesWpContext
          .notExists("is_start_lbwp") || "n".equals(mesWpContext.getString("is_start_lbwp")))) {
        // Timed steps need lbwp_pbdate and wp_rs 99 unless is_start_lbwp is y. The gap counts
        // minutes from lbwp_pbdate to server time.
        checkHelper.checkDataRow(curLb, new String[]{"lbwp_pbdate",}, 3L);

        if (curLb.getInt("wp_rs") != 99) {
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.1063",
              new Object[]{curLb.getString("lb_code")}));
        }

        // 最小时间（分钟）
        BigDecimal lbwpMinDpart = wpInfo.getNumeric("lbwp_min_dpart");
        // 最大时间（分钟）
        BigDecimal lbwpMaxDpart = wpInfo.getNumeric("lbwp_max_dpart");

        long timeGap =
            DateTimeUtils.between(curLb.getDate("lbwp_pbdate"),
                masterDaoHelper.getServerDateTime()).toMinutes();

        boolean flag = true;
        String timeRange = StringUtils.EMPTY;
        if (lbwpMinDpart != null && NumberUtils.greater(lbwpMinDpart, BigDecimal.ZERO)) {
          flag = NumberUtils.greaterEqual(new BigDecimal(timeGap), lbwpMinDpart);
          // Unlike wpTimeControll, limits print with HALF_UP scaling and trailing zeros stripped,
          // so 30.000 shows as 30.
          timeRange = ">=" + lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(),
              RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }

        if (lbwpMaxDpart != null && NumberUtils.greater(lbwpMaxDpart, BigDecimal.ZERO)) {
          if (StringUtils.isEmpty(timeRange)) {
            timeRange = "<=" + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(),
                RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
          } else {
            // When both limits exist the range reads min~max, for example 5~60.
            timeRange =
                lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(),
                    RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                    + "~"
                    + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(),
                    RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
          }

          if (flag) {
            flag = NumberUtils.lessEqual(new BigDecimal(timeGap), lbwpMaxDpart);
          }
        }

        // 时间不满足且最终结果为1时报错
        if (!flag && curLb.getInt("final_rs") == 1) {
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0870",
              new Object[]{Long.valueOf(timeGap), timeRange}));
        }
        // A time breach fails only batches with final_rs 1. For the rest the outcome is kept as
        // flag on wpInfo, and each later batch overwrites it.
        wpInfo.setObject("flag", flag);
      }

      // 批次组其他批次
      if (curLb.existsAndNotEmpty("grp_other_lbs")) {

        int mainLbWpRs = curLb.getInt("wp_rs");

        // The main batch uses mo_tpwp_id and members use lb_tpwp_id; getLbsAndGrpLbs selects both
        // from the same column.
        String mainMoTpwpId = curLb.existsAndIsEmpty("next_lb_tpwp_id") ?
            curLb.getString("mo_tpwp_id") : curLb.getString("next_lb_tpwp_id");

        List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
        for (Iterator<DataRow> iterator = lbsGrpList.iterator(); iterator.hasNext(); ) {
          // At a normal step, members with ng_judge_type 3 leave the group. Those with
          // is_lb_across y are collected into scrap_lb_across.
          DataRow lbGrp = iterator.next();
          // 报废判定的批次，且当前工序不是ng处理工序
          if (lbGrp.getInt("ng_judge_type") == 3 && "n"
              .contentEquals(wpInfo.getString("is_ngdeal_wp"))) {
            if (lbGrp.existsAndNotEmpty("is_lb_across") && "y"
                .equals(lbGrp.getString("is_lb_across"))) {
              // 拼缝报废批次
              scrapLbAcross.add(lbGrp);
            }
            iterator.remove();
          } else {
            // 数量检查
            if (NumberUtils.lessEqual(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
              throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",
                  new Object[]{lbGrp.getString("lb_code")}));
            }

            String grpMoTpwpId = lbGrp.existsAndIsEmpty("next_lb_tpwp_id") ?
                lbGrp.getString("lb_tpwp_id") : lbGrp.getString("next_lb_tpwp_id");

            // 批次组工序需一致
            if (!mainMoTpwpId.equals(grpMoTpwpId)) {
              // A member on a different step or with a different wp_rs is an error at a normal
              // step, but at an NG-handling step it is only dropped from the group.
              if (!"y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818",
                    new Object[]{lbGrp.getString("lb_grp")}));
              }
              iterator.remove();
              continue;
            }

            int grpLbWpRs = lbGrp.getInt("wp_rs");
            if (mainLbWpRs != grpLbWpRs) {
              if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                iterator.remove();
              } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101",
                    new Object[]{lbGrp.getString("lb_grp")}));
              }
            }
          }
        }
      }

      // A batch marked is_wp_cmp y is rejected unless the chosen step is a retest step.
      if ("n".equals(mesWpContext.getString("is_retest_wp")) &&
          "y".equals(curLb.getString("is_wp_cmp"))) {
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860",
            new Object[]{curLb.getString("lb_code")}));
      }
    }


    mesWpContext.setObject("scrap_lb_across", scrapLbAcross);

    // step3: 检查并获取工序组
    String wuCode =
        mesWpContext.existsAndNotEmpty("wu_code") ? mesWpContext.getString("wu_code") : null;
    // Step 3: a given wu_code is checked against the step's bs_wp_wu links; without one no unit is
    // set.
    DataRow wuInfo = this.getWuByWp(moInfo, wpInfo, wuCode);
    if (null != wuInfo) {
      mesWpContext.setObject("wu_info", wuInfo);
      mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
      mesWpContext.setString("wu_name", wuInfo.getString("wu_name"));
    }

    // step4：检查并获取设备
    DataRow devInfo = this.getDevByWu(wuInfo);
    // Step 4: a device is set only when the unit has exactly one valid device.
    if (null != devInfo) {
      mesWpContext.setObject("dev_info", devInfo);
      mesWpContext.setString("dev_code", devInfo.getString("dev_code"));
    }

    List<DataRow> relationWpList = new ArrayList<>();
    // relation_wps holds the step itself. For the last collection step with a passing batch, the
    // non-collecting steps after it are added; NG-handling steps get only themselves.
    if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
      relationWpList = this.getRelationWps(mesWpContext);
    } else {
      // ng处理工序直接设置当前工序
      relationWpList.add(wpInfo);
    }


    mesWpContext.setObject("relation_wps", relationWpList);

  }

  /**
   * 检查并获取工序组
   *
   * @param moInfo
   * @param wpInfo
   * @param wuCode 工序组代码
   * @return
   */
  public DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode) {
    // Returns the unit only when the code is among the step's units; a code not linked to the step
    // throws. A blank code, or a step with no units, returns null.
    if (StringUtils.isNotBlank(wuCode)) {
      DataRow dataRow = DataRowImpl.create();
      dataRow.setString("org_code", moInfo.getString("org_code"));
      dataRow.setString("wp_code", wpInfo.getString("wp_code"));
      String sql =
          "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark from bs_wu b" +
              "\n where b.org_code =:org_code and b.wu_code in (select wu_code from bs_wp_wu where org_code =:org_code and wp_code =:wp_code)";
      DataTable dataTable = masterDaoHelper.select(sql, dataRow);
      if (dataTable.size() > 0) {
        // 获取工序对应的工序组
        List<DataRow> bsWuList = dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode))
            .collect(Collectors.toList());
        if (bsWuList.size() == 0) {
          DataRow temp = DataRowImpl.create();
          temp.setString("wp_code", wpInfo.getString("wp_code"));
          temp.setString("wu_code", wuCode);

          // 工序下未定义该工序组
          throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp,
              new String[]{"wp_code", "wu_code"}));
        }
        if (bsWuList.size() == 1) {
          // 当前工序的工序组
          return bsWuList.get(0);
        }
      }
    }
    return null;
  }

  /**
   * 检查并获取设备
   *
   * @param wuInfo
   * @return
   */
  public DataRow getDevByWu(DataRow wuInfo) {
    // With no unit there is no device lookup; several valid devices also return null.
    if (null != wuInfo) {
      String sql =
          "select org_code, dmd_code, dev_code, dev_name, pt_code, pl_code, wu_code, dev_stat, iot_dev_code" +
              "\n from bs_dev" +
              "\n where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
      DataTable dataTable = masterDaoHelper.select(sql, wuInfo);
      if (dataTable.isNotEmpty() && dataTable.size() == 1) {
        // 工序组下唯一的设备
        return dataTable.get(0);
      }
    }
    return null;
  }


  /**
   * 获取批次下一工序
   *
   * @param i            递归层数
   * @param wpCode       当前工序代码
   * @param isPass       是否PASS
   * @param mesWpContext
   * @return
   */
  @SuppressWarnings("unchecked")
  public List<DataRowImpl> getNextLbwps(int i, String wpCode, String isPass, DataRow mesWpContext) {
    // This depth guard returns null instead of throwing, and getLbWps turns null into an empty
    // list.
    i++;

    List<DataRowImpl> tpstruList =
        (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
    if (i > 2 && i > tpstruList.size() * tpstruList.size()) {
      //如果找了两层还没找到工序，且查找层数大于流程流转数的平方，则说明此工序下的批次无法找到下一工序
      return null;
    }


    List<DataRowImpl> nextWpList = new ArrayList<DataRowImpl>();
    // Candidates are the first collection step on each branch after wpCode, along transitions
    // whose is_pre_pass equals isPass.
    List<DataRowImpl> bsMoTpwpForms =
        this.getNextClctWp(0, mesWpContext.getString("mo_code"), wpCode, isPass, tpstruList);

    // If the requested wp_code is already among the candidates, they are returned without
    // expansion, so no sampling-skip decision is made.
    if (mesWpContext.existsAndNotEmpty("wp_code") && bsMoTpwpForms != null &&
        bsMoTpwpForms.size() > 0) {
      List<DataRow> findByWpCode = bsMoTpwpForms.stream()
          .filter(b -> b.getString("wp_code").equals(mesWpContext.getString("wp_code")))
          .collect(Collectors.toList());
      if (findByWpCode != null && findByWpCode.size() > 0) {
        return bsMoTpwpForms;
      }
    }
    for (DataRowImpl bsMoTpwpDataRow : bsMoTpwpForms) {
      nextWpList.add(bsMoTpwpDataRow);

      // Only non-NG sampling steps (is_rnd_wp_type 2) can be skipped; other candidates stay as
      // they are.
      if ("y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp")) ||
          bsMoTpwpDataRow.getInt("is_rnd_wp_type") != 2) {
        // ng处理工序或非抽测工序
        continue;
      }

      // rnd_wp_type 1 and 2 both ask jumpEnable. A false result keeps only the sampling step on
      // this branch, while rnd_wp_type 0 is always treated as skippable.
      if (bsMoTpwpDataRow.getInt("rnd_wp_type") != 0) {
        if (bsMoTpwpDataRow.getInt("rnd_wp_type") == 1) {
          boolean hasJump = this.jumpEnable(bsMoTpwpDataRow, mesWpContext);
          if (!hasJump) {
            continue;
          }
        } else if (bsMoTpwpDataRow.getInt("rnd_wp_type") == 2) {
          // 根据抽测批次数据计算样本数，确定是跳过还是进入抽测工序
          boolean hasJump = this.jumpEnable(bsMoTpwpDataRow, mesWpContext);
          if (!hasJump) {
            continue;
          }
        }
      }

      // For a skippable sampling step, the steps after it along pass transitions are added, minus
      // NG-handling ones; the sampling step itself stays in the list.
      List<DataRowImpl> rndNextWpList =
          this.getNextLbwps(bsMoTpwpDataRow.getString("wp_code"), "y", mesWpContext, "y");
      if (null != rndNextWpList && rndNextWpList.size() > 0) {
        nextWpList.addAll(rndNextWpList);
      }
    }

    return nextWpList;
  }

  /**
   * 功能描述:
   * <ul>
   * <li>1、获取抽测工序之后的工序</li>
   * <li>2、排除NG处理工序</li>
   * </ul>
   *
   * @param wpCode
   * @param isPass 是否通过
   * @param excludeNg 是否排除ng工序
   * @return {@link List<DataRowImpl>}
   */
  public List<DataRowImpl> getNextLbwps(String wpCode, String isPass, DataRow mesWpContext,
                                         String excludeNg) {

    // The lookup always follows y transitions whatever isPass holds, and the depth count restarts
    // at 0.
    List<DataRowImpl> nextWpList = this.getNextLbwps(0, wpCode, "y", mesWpContext);
    if ("y".equals(excludeNg)) {
      nextWpList = nextWpList.stream()
          .filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
    }

    return nextWpList;
  }


  /**
   * 功能描述: 判断抽测工序是否可以跳过
   *
   * @param bsMoTpwpForm 抽测工序
   * @param mesWpContext
   * @return 可以跳过返回true
   */
  public boolean jumpEnable(DataRow bsMoTpwpForm, DataRow mesWpContext) {
    // true means the sampling step may be skipped. The quota and counts come from mes_mo_rndlb
    // records grouped by rnd_grp.
    boolean flag = true;

    Integer isRndWpType = bsMoTpwpForm.getInt("is_rnd_wp_type");
    // 当前工单
    DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

    DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
    // 抽测类型
    Integer wpRndType = bsMoTpwpForm.getInt("rnd_wp_type");

    // 抽测比例（分子）
    BigDecimal rndWpNu = bsMoTpwpForm.getNumeric("rnd_wp_nu");

    // 抽测比例（分母）
    BigDecimal rndWpDe = bsMoTpwpForm.getNumeric("rnd_wp_de");


    // 抽测工序的批次
    List<DataRowImpl> lbRndList = new ArrayList<DataRowImpl>();

    // 当前工序抽测批次信息
    DataTable mesMoRndlbDataTable = new DataTable();
    // Sampling records of the submitted batches at this step are loaded in chunks of 500.
    List<String> lbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code"))
        .collect(Collectors.toList());

    List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);

    DataRow dataRow = DataRowImpl.create();
    dataRow.setString("org_code", mesWpContext.getString("org_code"));
    dataRow.setString("mo_code", moInfo.getString("mo_code"));
    dataRow.setString("mo_tpwp_id", bsMoTpwpForm.getString("mo_tpwp_id"));
    dataRow.setDate("before_date", moInfo.getDate("created_date"));
    dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

    for (List<String> grp : grpList) {
      dataRow.setObject("lb_code", grp);
      String sql =
          "select global_id, rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp from mes_mo_rndlb m"
              +
              "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";

      DataTable dataTable = masterDaoHelper.select(sql, dataRow);
      mesMoRndlbDataTable.addRows(dataTable.getRows());
    }

    if (mesMoRndlbDataTable.isNotEmpty()) {
      lbRndList = mesMoRndlbDataTable.getRows();
    }

    // No sampling record for any submitted batch means the step may be skipped.
    if (lbRndList.size() < 1) {
      // 批次没有抽测记录，则直接跳过
      return true;
    }

    // 按抽测组逐组判断
    Map<String, List<DataRow>> lbRndsByGrp =
        lbRndList.stream().collect(Collectors.groupingBy(rndLb -> rndLb.getString("rnd_grp")));
    // Each sampling group is judged from all its records in the order. The first group that needs
    // sampling sets flag false and ends the loop.
    for (Map.Entry<String, List<DataRow>> entry : lbRndsByGrp.entrySet()) {

      // 批次数量统计
      BigDecimal batchQty = BigDecimal.ZERO;

      // 跳过数量
      BigDecimal jumpQty = BigDecimal.ZERO;

      // 抽测完成数量
      BigDecimal curLbRndQty = BigDecimal.ZERO;

      dataRow.setString("rnd_grp", entry.getKey());
      String sql =
          "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp from mes_mo_rndlb"
              +
              "\n where org_code =:org_code and mo_code =:mo_code and rnd_grp =:rnd_grp and created_date between :before_date and :after_date";

      DataTable dataTable = masterDaoHelper.select(sql, dataRow);
      for (DataRow rndlbDataRow : dataTable.getRows()) {
        // 总批次数量
        batchQty = NumberUtils.add(batchQty, rndlbDataRow.getNumeric("lb_qty"));
        // 汇总跳过数量
        if ("y".equals(rndlbDataRow.getString("is_skip_rnd"))) {
          jumpQty = NumberUtils.add(jumpQty, rndlbDataRow.getNumeric("lb_qty"));
        }

        // 抽测完成数量
        if ("y".equals(rndlbDataRow.getString("is_rnd_cmp"))) {
          curLbRndQty = NumberUtils.add(curLbRndQty, rndlbDataRow.getNumeric("lb_qty"));
        }
      }

      // For sampling type 2 the base is the order's p_qty instead of the group's summed lb_qty.
      if (isRndWpType == 2 && wpRndType == 2) {
        // 使用工单数量
        batchQty = moInfo.getNumeric("p_qty");
      }

      // 批次数量不足分母时按分母计算
      if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
        // A base at or below the denominator is raised to it. Then shouldRndQty is base × nu/de (4
        // decimals) rounded HALF_UP to a whole number; nu 1, de 20, base 250 gives 12.5, rounded
        // to 13.
        batchQty = rndWpDe;
      }

      // 应抽测数量
      BigDecimal shouldRndQty = NumberUtils
          .multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0,
              RoundingMode.HALF_UP);

      // With bat_qc_rnd_type 2, any shortfall in completed sampling forces sampling at once,
      // before the surplus test.
      if (bsMoTpwpForm.getInt("bat_qc_rnd_type") == 2
          &&
          NumberUtils.greater(shouldRndQty, BigDecimal.ZERO) &&
          NumberUtils.less(curLbRndQty, shouldRndQty)) {
        flag = false;
        // Aiming at a different step while sampling is required raises mes.msg.0822, naming the
        // group's last record and this sampling step.
        if (mesWpContext.existsAndNotEmpty("wp_code") &&
            !mesWpContext.getString("wp_code").equals(bsMoTpwpForm.getString("wp_code"))) {
          // 需抽测时不能越过抽测工序
          DataRow mesMoRndlbForm = entry.getValue().get(entry.getValue().size() - 1);

          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
              new Object[]{mesMoRndlbForm.getString("lb_code"),
                  bsMoTpwpForm.getString("wp_code") + ":" + bsMoTpwpForm.getString("wp_name")}));

        }

        break;
      }

      // 本次提交的批次数量
      BigDecimal curSkipQty = BigDecimal.ZERO;

      for (DataRow rndlbForm : entry.getValue()) {

        // Each record's batch is looked up in cur_lbs, and its group capacity counts too: a batch
        // of 10 with lb_grp_capacity 25 adds 35.
        DataRow mesMoLbForm =
            curLbDataTable.stream().filter(o -> o.getString("lb_code").equals(rndlbForm.getString("lb_code")))
                .collect(Collectors.toList()).get(0);

        curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_qty"));

        // 加上批次组其他批次数量
        if (mesMoLbForm.existsAndNotEmpty("lb_grp_capacity")) {
          curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_grp_capacity"));
        }
      }

      // 剩余可跳过数量 = 总数量 - 已跳过数量 - 本次数量 + 抽测完成数量
      BigDecimal surplusQty =
          NumberUtils.subtract(batchQty, jumpQty).subtract(curSkipQty)
              .add(curLbRndQty);

      // surplus = base − skipped − this submission + sampled. With 100 − 40 − 30 + 5 = 35, the
      // group may be skipped when shouldRndQty is 10 but not when it is 40.
      if (NumberUtils.greaterEqual(surplusQty, shouldRndQty)) {
        // 剩余数量足够抽测，可以跳过
        continue;
      }

      flag = false;
    
      if (mesWpContext.existsAndNotEmpty("wp_code") &&
          !mesWpContext.getString("wp_code").equals(bsMoTpwpForm.getString("wp_code"))) {
        // 需抽测时不能越过抽测工序
        DataRow mesMoRndlbForm = entry.getValue().get(entry.getValue().size() - 1);

        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
            new Object[]{mesMoRndlbForm.getString("lb_code"),
                bsMoTpwpForm.getString("wp_code") + ":" + bsMoTpwpForm.getString("wp_name")}));
      }
      break;
    }
    return flag;
  }

  /**
   * 获取当前工序的关联工序
   * <p/>
   * 当前工序是最后一个采集工序且有合格批次时，加入其后的非采集工序
   *
   * @param mesWpContext
   * @return
   */
  private List<DataRow> getRelationWps(DataRow mesWpContext) {
    // 工单信息
    DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
    DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
    List<DataRowImpl> tpstruList =
        (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);

    List<DataRow> relationWps = new ArrayList<DataRow>();

    boolean hasPass = false;
    boolean hasNg = false;

    // 检查当前是否有合格或不合格批次
    DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
    // hasPass ends the scan at the first final_rs 1, and hasNg needs a final_rs 0 before that. If
    // every batch has another result, the list stays empty.
    if (curLbDataTable.isNotEmpty()) {
      for (DataRow curLb : curLbDataTable.getRows()) {
        if (curLb.getInt("final_rs") == 1) {
          // 合格
          hasPass = true;
          break;
        } else if (curLb.getInt("final_rs") == 0) {
          hasNg = true;
        }
      }
    }

    if (!hasPass && !hasNg) {
      return relationWps;
    }

    // 当前工序
    relationWps.add(wpInfo);

    // Only the last collection step with a passing batch pulls in the non-collecting steps that
    // follow it.
    if (wpInfo.existsAndNotEmpty("is_last_wp") &&
        wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))) {

      if (hasPass) {
        // 最后一个采集工序之后的非采集工序
        List<DataRowImpl> nextWps =
            this.getNextNotClctWps(0, moInfo.getString("mo_code"), wpInfo.getString("wp_code"),
                "y", tpstruList);
        if (nextWps != null && nextWps.size() > 0) {
          for (DataRow nextWp : nextWps) {
            relationWps.add(nextWp);
          }
        }
      }
    }

    return relationWps;
  }

  /**
   * 向后查找连续的抽测采集工序
   *
   * @param i          递归层数
   * @param moCode     工单代码
   * @param wpCode     工序代码
   * @param isPass     是否通过
   * @param tpstruList 工序流转顺序
   * @return
   */
  public List<DataRowImpl> getNextRndWps(int i, String moCode, String wpCode, String isPass,
                                         List<DataRowImpl> tpstruList) {
    if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
      //如果找了两层还没找到工序，且查找层数大于流程流转数的平方，则说明流程存在循环
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
    }
    // Each level restarts getNextClctWp at depth 0, drops NG-handling steps and keeps chains of
    // consecutive sampling collection steps. A non-sampling step ends its branch.
    List<DataRowImpl> nextWps = getNextClctWp(0, moCode, wpCode, isPass, tpstruList);

    nextWps = nextWps.stream()
        .filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
    List<DataRowImpl> relationWps = new ArrayList<DataRowImpl>();
    if (nextWps != null && nextWps.size() > 0) {
      for (DataRowImpl nextWp : nextWps) {
        if (nextWp.getString("is_clct_wp").equals("y") &&
            nextWp.getInt("is_rnd_wp_type") == 2) {

          //找到抽测工序则继续向后查找
          relationWps.add(nextWp);
          List<DataRowImpl> curNextRndWps = getNextRndWps(i, moCode, nextWp.getString("wp_code"),
              "y", tpstruList);
          if (curNextRndWps != null && curNextRndWps.size() > 0) {
            relationWps.addAll(curNextRndWps);
          }
        }
      }
    }
    return relationWps;
  }

  /**
   * 获取当前工序与批次已完成工序之间的抽测工序
   *
   * @param lbwpInfo   批次已完成工序
   * @param wpInfo     当前工序
   * @param isPass     是否通过
   * @param tpstruList 工序流转顺序
   */
  public List<DataRow> getPrevRndWps(DataRow lbwpInfo, DataRow wpInfo, String isPass,
                                     List<DataRowImpl> tpstruList) {
    // Walks back from wpInfo toward the batch's completed step. Sampling steps met on the way are
    // prepended, so the result runs oldest first.
    List<DataRow> prevRndWps = new ArrayList<DataRow>();
    if (lbwpInfo == null) {
      return prevRndWps;
    }
    List<DataRowImpl> prevWps = getPrevWps(wpInfo.getString("wp_code"), isPass, tpstruList);
    if (prevWps != null && prevWps.size() > 0) {
      for (DataRow prevWp : prevWps) {
        // Reaching the completed step as a direct predecessor returns everything gathered so far.
        // Non-sampling predecessors are never walked through.
        if (prevWp.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))) {
          return prevRndWps;
        }
        if (prevWp.getString("is_clct_wp").equals("y") && prevWp.getInt("is_rnd_wp_type") == 2) {
          // 抽测工序
          prevRndWps.add(0, prevWp);

          List<DataRow> curPrevRndWps = getPrevRndWps(lbwpInfo, prevWp, isPass, tpstruList);
          if (curPrevRndWps != null && curPrevRndWps.size() > 0) {
            prevRndWps.addAll(0, curPrevRndWps);
          }
        }
      }
    }
    return prevRndWps;
  }

}
