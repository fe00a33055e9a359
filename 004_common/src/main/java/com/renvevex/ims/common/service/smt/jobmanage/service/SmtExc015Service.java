/*
 * Scans each exception organization for open manufacturing orders whose reported defect rate has
 * risen above the material's standard warning rate, and raises an exception for them. For each
 * organization, excute loads up to 100 candidate orders and drops those that already have a
 * pending exception. It then compares aggregated work-position reports with the latest temporary
 * snapshot for each order. When the computed rate exceeds the standard, it writes an
 * exception-handle row, sends the stop signal and writes a new snapshot. Phase parameters are
 * cached per organization and phase, so later runs can measure only the quantities added since
 * that snapshot.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 监测MO良率过低服务
 */
public class SmtExc015Service extends BaseExcService {

  @Autowired
  private BsPhasePrmService bsPhasePrmService;
  @Autowired
  private SmtExceCommonDbService smtExceCommonDbService;
  @Override
  public DataRow excute() {
    // Collects per-row failures through addException, so one failing order does not stop the
    // remaining orders or organizations.
    DataRow result = DataRowImpl.create();
    // Shared query parameters are reused across organizations; org_code and mo_codes are
    // overwritten on each iteration.
    DataRow commParam = DataRowImpl.create();
    commParam.setString("exce_code", getExceCode());
    //ExceBaseOrg
    DataTable aBaseExceOrgTable = getOrgTalbe(commParam);

    for (DataRowImpl orgRow : aBaseExceOrgTable.getRows()) {
      commParam.setString("org_code", orgRow.getString("org_code"));
      //工单
      DataTable adsMoTable = getAdsMo(commParam);
      if (adsMoTable.isEmpty()) {
        continue;
      }
      List<DataRowImpl> adsMoList = adsMoTable.getRows();
      List<String> moCods = adsMoTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
      // The helper queries bind this list into their "in (:mo_codes)" clauses.
      commParam.setObject("mo_codes", moCods);
      //待处理异常
      DataTable adsExceTable = getAdsExce(commParam);
      //phase map
      Map<String, Map<String,  String>> phaseMap = new HashMap<>(16);
      // Built from the unfiltered order table, so every order that survives the next filter has
      // its org&phase key in phaseMap.
      phaseInit(adsMoTable, phaseMap);
      if (adsExceTable.isNotEmpty()) {
        //排除异常处理里有异常单据
        adsMoList = adsMoList.stream().parallel().filter(adsMo -> adsExceTable.stream().noneMatch(adsExce -> Objects.equals(adsMo.getObject("mo_code"), adsExce.getObject("doc_code")))).collect(
            Collectors.toList());
        if (adsMoList.isEmpty()) {
          continue;
        }
        moCods = adsMoList.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
        // Later queries see only orders without a pending exception.
        commParam.setObject("mo_codes", moCods);
      }
      //工单过账
      DataTable adsTable = getAdsT(commParam);
      if (adsTable.isEmpty()) {
        continue;
      }
      //异常临时记录
      DataTable adsPreTable = getAdsPreT(commParam);
      // Effectively final copy of the filtered list, needed because it is captured by the lambda
      // below.
      List<DataRowImpl> finalAdsMoList = adsMoList;
      adsTable.forEach(adsT -> {
        boolean isTrue = false;
        // Left null when there are no snapshots; it is only dereferenced when isTrue is set.
        Optional<DataRowImpl> preDataRow = null;
        //对应工单（含标准不良率）
        Optional<DataRowImpl> adsMoDataRow = finalAdsMoList.stream().filter(adsMo -> Objects.equals(adsT.getString("mo_code")
            , adsMo.getString("mo_code"))).findFirst();
        //phase map key
        String key = new StringBuilder(adsMoDataRow.get().getString("org_code"))
            .append("&").append(adsMoDataRow.get().getString("phase_code")).toString();
        if (adsPreTable.isNotEmpty()) {
          preDataRow = adsPreTable.stream().filter(adsPreT -> Objects.equals(adsT.getString("mo_code"), adsPreT.getString("mo_code"))).findFirst();
          if (preDataRow.isPresent()) {
            isTrue = true;
          }
        }
        BigDecimal tQty = BigDecimal.ZERO;
        BigDecimal ngQty = BigDecimal.ZERO;
        BigDecimal fr = BigDecimal.ZERO;
        //有上次临时记录：间隔未到则跳过，否则按增量计算
        if (isTrue) {
          // mesp0065 is the re-check interval in minutes, converted to seconds. For example, 1.5
          // becomes 90 seconds, so a snapshot created at 10:00:00 blocks re-evaluation until after
          // 10:01:30 server time.
          String sp0065Str = phaseMap.get(key).get("mesp0065");
          Calendar instance = Calendar.getInstance();
          instance.setTime(preDataRow.get().getDate("created_date"));
          instance.add(Calendar.SECOND, NumberUtils.multiply(new BigDecimal(sp0065Str), new BigDecimal(60)).intValue());
          long createTime = instance.getTime().getTime();
          long curTime = masterDaoHelper.getServerDateTime().getTime();
          if (createTime >= curTime) {
            return;
          }
          // Uses only the quantities reported since the snapshot, taken as the current totals
          // minus the snapshot's tmp_qty1 and tmp_qty2.
          tQty = NumberUtils.subtract(adsT.getNumeric("wp_tqty"), preDataRow.get().getNumeric("tmp_qty1"));
          ngQty = NumberUtils.subtract(adsT.getNumeric("wp_ngqty"), preDataRow.get().getNumeric("tmp_qty2"));
        } else {
          tQty = adsT.getNumeric("wp_tqty");
          ngQty = adsT.getNumeric("wp_ngqty");
        }
        if (NumberUtils.equal(ngQty, BigDecimal.ZERO)) {
          fr = BigDecimal.ZERO;
        } else {
          // The rate is a percentage with two decimals, HALF_UP. For example, ngQty 3 and tQty 200
          // gives 300/200 = 1.50.
          fr = NumberUtils.divide(NumberUtils.multiply(ngQty, new BigDecimal(100)), tQty, 2, RoundingMode.HALF_UP);
        }
        boolean isNotExce = adsExceTable.stream().noneMatch(adsExce -> Objects.equals(adsT.getString("mo_code"), adsExce.getString("doc_code")));
        //良率低于标准值，生成异常
        boolean isOk = NumberUtils.greater(adsMoDataRow.get().getNumeric("fr"), BigDecimal.ZERO) &&
            NumberUtils.greater(fr, adsMoDataRow.get().getNumeric("fr"));
        if (isNotExce && isOk) {
          DataRow parmData = DataRowImpl.create();
          parmData.setObject("ads_t", adsT);
          parmData.setObject("phase_value_map", phaseMap.get(key));
          parmData.setObject("fr", fr);
          parmData.setObject("ads_mo", adsMoDataRow.get());
          try {
            DataRow excRow = initalExcRow(parmData);
            this.smtExceCommonDbService.addExceHandle(excRow);
            this.addExcSendStopIot(excRow);
          } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            this.addException(result, e);
          }
          // Runs outside the try, so a snapshot is recorded even when building or sending the
          // exception failed. That snapshot starts the next interval.
          this.smtExceCommonDbService.addBsExcTmpBy0015(adsT, this.getExceCode());
        }
      });
    }
    return result;
  }

  @Override
  protected String getExceCode() {
    // Code used to look up organizations, pending exceptions and snapshots that belong to this
    // check.
    return "exce_015";
  }

  /**
   * 初始化异常记录
   */
  protected DataRow initalExcRow(final DataRow params) {
    // Expects the four keys set in excute: ads_t, phase_value_map, fr and ads_mo.
    DataRow adsT = params.getObject("ads_t", DataRow.class);
    Map<String, String> phaseValueMap = params.getObject("phase_value_map", Map.class);
    BigDecimal fr = params.getObject("fr", BigDecimal.class);
    DataRow adsMo = params.getObject("ads_mo", DataRow.class);

    DataRow addData = DataRowImpl.create();
    // The primary key comes from the exce_hand_inc sequence.
    addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
    addData.setObject("org_code", adsT.getString("org_code"));
    addData.setObject("doc_code", adsT.getString("mo_code"));
    addData.setObject("pl_code", DataRowUtils.getStringOrDef(adsMo, "pl_code", ""));
    addData.setObject("exce_code", this.getExceCode());
    // Multiplying by one only rescales the standard rate to two decimals, HALF_UP, so both rates
    // print alike in the message.
    BigDecimal moFr = NumberUtils.multiply(adsMo.getNumeric("fr"), BigDecimal.ONE, 2, RoundingMode.HALF_UP);
    String msg = messageHelper.getAsFormat("smt.msg.0110",
        new Object[]{adsT.getString("mo_code"), fr.toString() + "%", moFr.toString() + "%"});
    addData.setObject("exce_info", msg);
    // Status 0 is the pending state that getAdsExce filters on, so this order is excluded from
    // later runs until the exception is handled.
    addData.setObject("exce_hand_stat", 0);
    addData.setInt("exce_src", 0);

    return addData;
  }

  /**
   * 4-获取异常临时表数据
   */
  private DataTable getAdsPreT(final DataRow commonParam) {
    DataRow queryData = DataRowImpl.create();
    queryData.setObject("org_code", commonParam.getObject("org_code"));
    queryData.setObject("mo_codes", commonParam.getObject("mo_codes"));
    queryData.setObject("exce_code", this.getExceCode());
    // The window function keeps, per order, only the row with the highest excetmp_inc, which is
    // the latest snapshot for this exception code.
    String sql =
        "select mo_code,tmp_qty1,tmp_qty2,created_date \n" +
            " from ( select doc_code mo_code,tmp_qty1,tmp_qty2,created_date,excetmp_inc,\n" +
            " max(excetmp_inc) over(partition by doc_code) excetmp_inc_max \n" +
            " from bs_exce_tmp where org_code=:org_code and doc_code in (:mo_codes) \n" +
            " and exce_code=:exce_code ) a where excetmp_inc = excetmp_inc_max";
    return masterDaoHelper.select(sql, queryData);
  }

  /**
   * 3-获取MO汇报数据
   */
  private DataTable getAdsT(final DataRow commonParam) {
    DataRow queryData = DataRowImpl.create();
    queryData.setObject("org_code", commonParam.getObject("org_code"));
    queryData.setObject("mo_codes", commonParam.getObject("mo_codes"));
    // Total quantity takes the maximum across work positions, while defect quantity is summed over
    // them. Rows with wp_tqty of zero or less are ignored, and orders without such rows are absent
    // from the result.
    String sql = "select org_code,mo_code, max(wp_tqty) wp_tqty,sum(wp_ngqty) wp_ngqty \n" +
        "from bs_mo_prog_wp where org_code=:org_code and mo_code in (:mo_codes) " +
        " and wp_tqty>0 group by org_code,mo_code";
    return masterDaoHelper.select(sql, queryData);
  }

  /**
   * 缓存phase参数
   */
  private void phaseInit(final DataTable adsMoTable, Map<String, Map<String, String>> phaseMap) {
    adsMoTable.forEach(adsMo -> {
      String orgCode = adsMo.getString("org_code");
      String phaseCode = adsMo.getString("phase_code");
      String key = new StringBuilder(orgCode).append("&").append(phaseCode).toString();
      // Each org&phase pair queries the parameter service only once per organization pass.
      if (phaseMap.containsKey(key)) {
        return;
      }
      Map<String, String> phaseValueMap = new HashMap<>(16);
      BigDecimal sp0065 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0065", true);
      // Stored as a string and parsed back into a BigDecimal at use.
      phaseValueMap.put("mesp0065", sp0065.toString());
      phaseMap.put(key, phaseValueMap);
    });
  }

  /**
   * 2-获取待处理异常
   */
  private DataTable getAdsExce(final DataRow param) {
    DataRow queryData = DataRowImpl.create();
    queryData.setObject("org_code", param.getObject("org_code"));
    queryData.setObject("exce_code", this.getExceCode());
    // Only unhandled exceptions (status 0) block an order from being checked again.
    queryData.setObject("exce_hand_stat", 0);
    queryData.setObject("mo_codes", param.getObject("mo_codes"));
    String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n" +
        " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
        " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" +
        " from bs_exce_handle a\n" +
        " where a.org_code=:org_code and a.exce_code=:exce_code  and a.exce_hand_stat = :exce_hand_stat and a.doc_code in(:mo_codes)";
    return masterDaoHelper.select(adsMoSql, queryData);
  }

  /**
   * 1-获取工单
   */
  private DataTable getAdsMo(final DataRow param) {
    DataRow queryData = DataRowImpl.create();
    List<Integer> moStatList = new ArrayList<>(16);
    moStatList.add(2);
    moStatList.add(3);
    queryData.setObject("org_code", param.getObject("org_code"));
    queryData.setObject("mo_stats", moStatList);
    queryData.setObject("phase_type", 3);
    queryData.setObject("is_tf_lock", "n");
    queryData.setObject("cal_res_type", 1);
    // Selects orders with status 2 or 3, phase type other than 3, tf lock "n" and cal_res_type 1.
    // The standard warning rate is aliased as fr.
    String adsMoSql = " select a.org_code,a.mo_code,a.phase_code,b.std_warn_fr as fr,s.pl_code\n" +
        " from bs_mo a \n" +
        " inner join bs_mtrl b on a.org_code=b.org_code and a.prod_code=b.mtrl_code\n" +
        " inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
        " left join bs_mo_sched s on a.org_code=s.org_code and a.mo_code = s.mo_code\n" +
        " where a.org_code=:org_code  and a.mo_stat in(:mo_stats)\n" +
        " and c.phase_type <> :phase_type\n" +
        " and a.is_tf_lock=:is_tf_lock \n" +
        " and a.cal_res_type=:cal_res_type \n" +
        " group by a.org_code,a.mo_code,a.phase_code,b.std_warn_fr,s.pl_code";
    // At most 100 orders are checked per organization per run. The group by collapses duplicate
    // join rows, but an order with several distinct pl_code values still appears once per value,
    // and excute uses the first match.
    return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
  }
}
