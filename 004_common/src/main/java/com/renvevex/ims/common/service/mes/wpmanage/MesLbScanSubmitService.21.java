package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {
  protected final Logger logger = LoggerFactory.getLogger(this.getClass());

  @Autowired
  private MesLbScanCheckService mesLbScanCheckService;

  /**
   * 回撤时更新工序进度,最后一道工序时更新工单进度
   */
  private String revokeWpProgByGrp(DataRow moInfo, DataRow bsMoTpwpDataRow, List<DataRow> lastClctWps, List<DataRowImpl> lbwpDataRowList, String isWpCmp) {
    // This total runs across every wu_code group and is never reset. The order-progress step below
    // subtracts the whole sum from t_qty once.
    BigDecimal wpClqty = BigDecimal.ZERO;

    // 根据工单+组别+工序批次 更新 工序进度
    Map<String, List<DataRowImpl>> mesMoLbwpMap = lbwpDataRowList.stream().collect(Collectors.groupingBy(
      lbwpData -> lbwpData.getString("wu_code")));

    // 遍历工序分组
    for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbwpMap.entrySet()) {
      String wuCode = entry.getKey();
      // 线条码根据工序实例回退列表
      List<DataRowImpl> mesMoLbwpListByWu = entry.getValue();
      // 获取进度工序
      DataRow bsMoProgWpDataRow = mesLbScanCheckService.getWpProg(moInfo, bsMoTpwpDataRow, wuCode);

      List<String> lbCodeList =
        mesMoLbwpListByWu.stream().map(mesMoLbwp -> mesMoLbwp.getString("lb_code")).collect(Collectors.toList());
      DataRow dataRow = DataRowImpl.create();
      dataRow.setObject("lb_code", lbCodeList);
      dataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
      dataRow.setDate("before_date", moInfo.getDate("created_date"));
      // The created_date window runs from order creation to one day past server time. It bounds
      // the lookup without excluding rows written today.
      dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

      // 查询线条码产出工序表
      long startTime = System.currentTimeMillis();
      String sql = "select m.lb_code from mes_mo_lbcl_dt m\n" +
        " where m.cl_mo_tpwp_id =:cl_mo_tpwp_id and m.lb_code in (:lb_code)" +
        " and m.created_date between :before_date and :after_date";
      DataTable mesMoLbclDtDataTable = masterDaoHelper.select(sql, dataRow);
      long endTime = System.currentTimeMillis();
      logger.info("---------------回撤 查询回撤日志 -------------" + (endTime - startTime));
      //设置最新的工序值
      DataRow updateBsMoProgWp = DataRowImpl.create();
      // The old_ fields pass the row's key and read values to updateTable next to the new values.
      updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
      updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
      updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));

      BigDecimal wuWpClqty = BigDecimal.ZERO, wuWpFpsqty = BigDecimal.ZERO,
        wuWpPsqty = BigDecimal.ZERO, wuWpNgqty = BigDecimal.ZERO, wuWpSpqty = BigDecimal.ZERO,
        wuWpRwqty = BigDecimal.ZERO, wuWpMjqty = BigDecimal.ZERO;
      for (DataRow lbwpDataRow : mesMoLbwpListByWu) {
        wpClqty = NumberUtils.add(wpClqty, lbwpDataRow.getNumeric("lb_qty"));
        wuWpClqty = NumberUtils.add(wuWpClqty, lbwpDataRow.getNumeric("lb_qty"));

        // 当前工序实例在产出工序表中的数据
        List<DataRowImpl> curLbMesMoLbCldtList = (List) mesMoLbclDtDataTable.stream().filter(mesMoLbclDt -> mesMoLbclDt.getString("lb_code")
          .equals(lbwpDataRow.getString("lb_code"))).collect(Collectors.toList());

        // wp_rs 1 counts as good and 0 as bad. Any other value still adds to the rolled-back total
        // but to neither of these.
        if (lbwpDataRow.getInt("wp_rs") == 1) {
          // Good quantity counts as first pass only when this code has no output row for the
          // process in mes_mo_lbcl_dt.
          if (curLbMesMoLbCldtList.size() == 0) {
            wuWpFpsqty = NumberUtils.add(wuWpFpsqty, lbwpDataRow.getNumeric("lb_qty"));
          }
          wuWpPsqty = NumberUtils.add(wuWpPsqty, lbwpDataRow.getNumeric("lb_qty"));
        } else if (lbwpDataRow.getInt("wp_rs") == 0) {
          wuWpNgqty = NumberUtils.add(wuWpNgqty, lbwpDataRow.getNumeric("lb_qty"));
        }

        // The else-if chain counts one of spare, rework or scrap per row, in that order of
        // precedence. A row holding both wp_spqty and wp_rwqty adds only to spare.
        if (lbwpDataRow.existsAndNotEmpty("wp_spqty")) {
          wuWpSpqty = NumberUtils.add(wuWpSpqty, lbwpDataRow.getNumeric("wp_spqty"));
        } else if (lbwpDataRow.existsAndNotEmpty("wp_rwqty")) {
          wuWpRwqty = NumberUtils.add(wuWpRwqty, lbwpDataRow.getNumeric("wp_rwqty"));
        } else if (lbwpDataRow.existsAndNotEmpty("wp_mjqty")) {
          wuWpMjqty = NumberUtils.add(wuWpMjqty, lbwpDataRow.getNumeric("wp_mjqty"));
        }

      }

      // 工序实例各数量扣除
      // 完成数量-->取这笔线条码的组别之和
      BigDecimal wpTqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_tqty"), wuWpClqty);
      updateBsMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
      updateBsMoProgWp.setNumeric("wp_tqty", (wpTqty));

      // 一次良率数量-->取这笔线条码中的rs字段为1且无产出工序数据的计数
      BigDecimal wpFpsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), wuWpFpsqty);
      updateBsMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
      updateBsMoProgWp.setNumeric("wp_fpsqty", wpFpsqty);

      // 成品数量-->取这笔线条码中的rs字段为1的计数
      BigDecimal wpPsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_psqty"), wuWpPsqty);
      updateBsMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
      updateBsMoProgWp.setNumeric("wp_psqty", wpPsqty);

      // 不良数量-->取这笔线条码中的rs字段为0的计数
      BigDecimal wpNgqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), wuWpNgqty);
      updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
      updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);

      // 按良品数量扣减,不小于0
      BigDecimal wpScqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_scqty"), wuWpPsqty);
      // Scheduled, rework and scrap are floored at zero, but total, first-pass, good and bad are
      // not and can go negative. Example: wp_scqty 3 minus 5 good gives -2, stored as 0.
      if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
        wpScqty = BigDecimal.ZERO;
      }
      updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
      updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);

      // 重工数量
      BigDecimal wpRwqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_rwqty"), wuWpRwqty);
      if (NumberUtils.lessEqual(wpRwqty, BigDecimal.ZERO)) {
        wpRwqty = BigDecimal.ZERO;
      }
      updateBsMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
      updateBsMoProgWp.setNumeric("wp_rwqty", wpRwqty);

      // 报废数量
      BigDecimal wpMjqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_mjqty"), wuWpMjqty);
      if (NumberUtils.lessEqual(wpMjqty, BigDecimal.ZERO)) {
        wpMjqty = BigDecimal.ZERO;
      }
      updateBsMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
      updateBsMoProgWp.setNumeric("wp_mjqty", wpMjqty);

      // 回撤数量累加
      updateBsMoProgWp.setObject("old_wp_clqty", bsMoProgWpDataRow.getNumeric("wp_clqty"));
      // The amount taken off wp_tqty is added to wp_clqty. Example: wp_tqty 10, wp_clqty 2 and a
      // group of 3 give 7 and 5.
      updateBsMoProgWp.setNumeric("wp_clqty", NumberUtils.add(bsMoProgWpDataRow.getNumeric("wp_clqty"), wuWpClqty));

      startTime = System.currentTimeMillis();
      masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
      endTime = System.currentTimeMillis();
      logger.info("---------------回撤 更新工序进度 -------------" + (endTime - startTime));
    }


    List<String> lastWpList = new ArrayList<>();
    if (lastClctWps != null) {
      for (DataRow lastWpDataRow : lastClctWps) {
        lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
      }
    }

    // 判断是否是最后一道工序
    if (lastClctWps != null && lastWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id")) && "y".equals(isWpCmp)) {
      DataRow dataRow = DataRowImpl.create();
      dataRow.setString("org_code", moInfo.getString("org_code"));
      dataRow.setString("mo_code", moInfo.getString("mo_code"));

      // 工单最后一道工序，按工单阶段、设备及工单状态判断是否扣减工单进度
      List<Integer> moStats = new ArrayList<>(2);
      moStats.add(4);
      moStats.add(5);
      // && binds tighter than ||, so a phase_type other than 2 always reduces the order progress.
      // For phase 2 it needs no bonded SMT device or include_pos 0, and also mo_stat not 4 or 5.
      if (moInfo.getInt("phase_type") != 2 || (this.checkSmtDevBjoint(moInfo) || moInfo.getInt("include_pos") == 0)
        && !moStats.contains(moInfo.getInt("mo_stat"))) {
        long startTime = System.currentTimeMillis();
        //更新工单进度
        String sql = "select org_code, mo_code, seq, t_qty\n from \n" +
          "bs_mo_prog where org_code =:org_code and mo_code =:mo_code and seq = (select max(bmp.seq) from bs_mo_prog bmp where bmp.org_code =:org_code and bmp.mo_code =:mo_code)";
        DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sql, dataRow);

        DataRow updateBsMoProg = DataRowImpl.create();
        updateBsMoProg.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
        updateBsMoProg.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
        updateBsMoProg.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
        updateBsMoProg.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
        updateBsMoProg.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDataRow.getNumeric("t_qty"), wpClqty));
        masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
        long endTime = System.currentTimeMillis();
        logger.info("---------------回撤 更新工单进度 -------------" + (endTime - startTime));
      }

      // This is set to "n" whenever the last-process branch runs, even when the mo_stat check left
      // bs_mo_prog unchanged. Otherwise the input flag is returned as given.
      isWpCmp = "n";
    }

    return isWpCmp;
  }

  /**
   * Returns true for any phase other than 2. For phase 2 it returns true only when no device on
   * the order's scheduled lines has dmd_type 2 and is_bjoint 'y'. moInfo supplies org_code and
   * mo_code as query parameters.
   */
  private boolean checkSmtDevBjoint(DataRow moInfo) {
    if (moInfo.getInt("phase_type") != 2) {
      return true;
    } else {
      String sql = "select b.global_id from bs_mo_sched s\n" +
        "left join bs_pl_dev a on s.org_code = a.org_code and s.pl_code = a.pl_code\n" +
        "left join bs_dev b on a.org_code = b.org_code and a.dev_code = b.dev_code\n" +
        "left join bs_dev_md c on b.org_code = c.org_code and b.dmd_code = c.dmd_code\n" +
        "WHERE s.org_code =:org_code and s.mo_code =:mo_code and c.dmd_type = 2 and b.is_bjoint = 'y'";
      DataTable dataTable = this.masterDaoHelper.select(sql, moInfo);
      return dataTable.isEmpty();
    }
  }


  /**
   * 非转出工序,或线条码没有新线条码时返回 true
   *
   * @param lbInfo                          线条码
   * @param mesMoLbwpDataRow                被回撤的这笔工序实例
   * @return boolean
   */
  private boolean hasLbCl(DataRow lbInfo, DataRow mesMoLbwpDataRow) {
    // A process with is_tf_lb "n" is always true. Otherwise the result is true only when
    // new_lb_code is present and empty.
    boolean hasLbCl = false;
    if ("n".equals(mesMoLbwpDataRow.getString("is_tf_lb"))) {
      hasLbCl = true;
    }
    if (!hasLbCl) {
      hasLbCl = lbInfo.existsAndIsEmpty("new_lb_code");
    }

    return hasLbCl;
  }

  /**
   * 回撤线条码
   *
   * @param moInfo             工单
   * @param lbInfo             线条码信息
   * @param lbwpByLbCode       线条码工序实例
   * @param lbTrackWpInfo      线条码基于工序实例的追溯信息
   * @param spareLbTrackWpInfo 线条码基于工序下的追溯信息
   * @param lastClctWps        最后一道工序
   * @param mesMoTflbDataRows        转出或育成的子线条码
   */
  private void revokeWpLb(DataRow moInfo, DataRow lbInfo, Map<String, List<DataRowImpl>> lbwpByLbCode,
                          DataRow revokeWpInfo, DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo,
                          List<DataRow> lastClctWps, DataRow mesMoLbclDataRow,
                          List<DataRowImpl> moTpwpList, List<DataRowImpl> tpstruList,
                          DataRow bsMoTpwpDataRow, List<DataRowImpl> mesMoTflbDataRows,
                          Map<String, List<String>> tfMap) {

    List<DataRowImpl> lbwpDataRows = lbwpByLbCode.get(lbInfo.getString("lb_code"));
    if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))
      && null != mesMoTflbDataRows && mesMoTflbDataRows.size() > 0) {
      //回撤的转出线条码或者育成线条号
      if (mesMoTflbDataRows.size() == 1) {
        // With exactly one transferred child, a child lb_qty greater than its new_lb_qty stops the
        // revoke.
        if (NumberUtils.greater(mesMoTflbDataRows.get(0).getNumeric("lb_qty"),
          mesMoTflbDataRows.get(0).getNumeric("new_lb_qty"))) {
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0516",
            new Object[]{bsMoTpwpDataRow.getString("wp_code")}));

        }
      }
      // Children are revoked only when this code's type equals the process's new_lbtype_code. Any
      // other type gets a plain recover.
      if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
        //线条码回撤 还原
        lbRecover(lbInfo, bsMoTpwpDataRow, mesMoLbclDataRow, moTpwpList, tpstruList, lbwpDataRows);

        for (DataRow mesMoTflbDataRow : mesMoTflbDataRows) {
          // The same creation-to-tomorrow window bounds each child's mes_mo_lb lookup.
          mesMoTflbDataRow.setDate("before_date", moInfo.getDate("created_date"));
          mesMoTflbDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
          String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty,lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n" +
            " from mes_mo_lb\n" +
            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date ";
          DataRow oldMesMoLbDataRow = this.masterDaoHelper.selectOne(sql, mesMoTflbDataRow);
          DataRow lbwpInfo = null;
          List<DataRow> findByMoTpwpId =
            moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(oldMesMoLbDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
          if (findByMoTpwpId.size() > 0) {
            lbwpInfo = findByMoTpwpId.get(0);
          }
          List<DataRowImpl> allMesMoLbwpList = new ArrayList<>();
          // The child's own process rows come first, then getAllMesMoLbwp adds rows reached
          // through tfMap.
          allMesMoLbwpList.addAll(lbwpByLbCode.get(oldMesMoLbDataRow.getString("lb_code")));
          this.getAllMesMoLbwp(oldMesMoLbDataRow.getString("lb_code"), lbwpByLbCode, tfMap, allMesMoLbwpList);
          boolean flag = this.checkLbRevokeLbwp(allMesMoLbwpList, revokeWpInfo, lbwpInfo);
          if (!flag && "n".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
            List<DataRow> revokeWpList = new ArrayList<>();
            for (DataRow bsMoTpwp : moTpwpList) {
              if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp"))) {
                continue;
              }
              // The range runs inclusively from the revoked process's seq to the child's current
              // process seq, skipping NG-handling processes.
              if (bsMoTpwp.getLong("seq") >= revokeWpInfo.getLong("seq")
                && bsMoTpwp.getLong("seq") <= lbwpInfo.getLong("seq")) {
                revokeWpList.add(bsMoTpwp);
              }
            }
            // These ids come from the parent code's process rows, not the child's.
            List<String> list =
              lbwpDataRows.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());

            List<DataRow> noFindWpList =
              revokeWpList.stream().filter(revokeWp -> !list.contains(revokeWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
            // Message 1092 is raised when a process in the range is missing from those rows.
            // Otherwise the failed check raises 0514.
            if (noFindWpList.size() > 0) {
              //回撤工序为线条码的不标准工序，无法回撤
              throw new BusinessException(messageHelper.getAsFormat("mes.msg.1092",
                new Object[]{oldMesMoLbDataRow.getString("lb_code"), noFindWpList.get(0).getString("wp_code")}));
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")}));

          }
          //根据子线条码回撤按原有逻辑回撤
          this.lbRevokeByWps(moInfo, oldMesMoLbDataRow, lbwpByLbCode,
            revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo,
            lastClctWps, mesMoLbclDataRow, moTpwpList, tpstruList, tfMap);
          //移除数据
          DataRow deleteMesMoTflb = DataRowImpl.create();
          deleteMesMoTflb.setObject("old_org_code", mesMoTflbDataRow.getObject("org_code"));
          deleteMesMoTflb.setObject("old_mo_code", mesMoTflbDataRow.getObject("mo_code"));
          deleteMesMoTflb.setObject("old_lb_code", mesMoTflbDataRow.getObject("lb_code"));
          deleteMesMoTflb.setObject("old_new_lb_code", mesMoTflbDataRow.getObject("new_lb_code"));
          this.masterDaoHelper.deleteTable("mes_mo_tflb", deleteMesMoTflb);

        }
      } else {
        //线条码回撤
        lbRecover(lbInfo, bsMoTpwpDataRow, mesMoLbclDataRow, moTpwpList, tpstruList, lbwpDataRows);
      }
    } else {
      //线条码回撤
      lbRecover(lbInfo, bsMoTpwpDataRow, mesMoLbclDataRow, moTpwpList, tpstruList, lbwpDataRows);
    }
  }


}
