/*
 * Raises and clears exception-handling records with code exce_010 for manufacturing orders that
 * use material of special class 3. For each organization from getOrgTalbe, excute loads up to 100
 * candidate orders and caches the mesp0055 phase parameter per org and phase. It then runs two
 * batch queries: which orders have class-3 rows in bs_mn_lpn dated within 90 days, and which
 * already have an open record. Orders with such rows lose their open records and get a start
 * signal. Orders with neither get a new record and a stop signal once the parameter's limit has
 * passed. Each failure is logged and collected into the returned row without ending the loop.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc010Service extends BaseExcService {

  @Autowired private BsPhasePrmService bsPhasePrmService;

  @Autowired private SmtExceCommonDbService smtExceCommonDbService;

  /**
   * 执行异常规则任务.
   *
   * @return 返回结果
   */
  @Override
  public DataRow excute() {
    DataRow result = DataRowImpl.create();
    DataRow commParam = DataRowImpl.create();
    // commParam is reused across organizations; org_code and mo_codes are overwritten each pass,
    // so every query sees the current organization only.
    commParam.setString("exce_code", this.getExceCode());
    DataTable aBaseExceOrgTable = this.getOrgTalbe(commParam);
    for (DataRowImpl orgRow : aBaseExceOrgTable.getRows()) {
      commParam.setString("org_code", orgRow.getString("org_code"));
      // 获取需要处理的MO
      DataTable adsMoTable = this.getAdsMo(commParam);
      // Skipping here also keeps the later mo_codes IN lists from being built from an empty list.
      if (adsMoTable.isEmpty()) {
        continue;
      }
      // Keyed by org_code concatenated with phase_code and rebuilt for each organization, so each
      // org+phase pair is looked up once per run.
      Map<String, Integer> sp0055Map = new HashMap<String, Integer>(16);
      this.initPhasePrm(adsMoTable.getRows(), sp0055Map);
      List<String> moCods =
          adsMoTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
      commParam.setObject("mo_codes", moCods);
      DataTable adsJyTable = this.getAdsJy(commParam);
      DataTable adsExceTable = this.getAdsExce(commParam);
      adsMoTable.forEach(
          adsMoRow -> {
            String amoCode = adsMoRow.getString("mo_code");
            // Compares against the mo_code alias that getAdsJy gives to mn_code.
            boolean isJy =
                adsJyTable
                    .stream()
                    .filter(adsJyRow -> adsJyRow.getString("mo_code").equals(amoCode))
                    .findAny()
                    .isPresent();
            boolean isExce =
                adsExceTable
                    .stream()
                    .filter(adsExceRow -> adsExceRow.getString("doc_code").equals(amoCode))
                    .findAny()
                    .isPresent();
            // Four cases: recent class-3 rows with an open record clears it; recent rows without a
            // record does nothing; no rows but an open record does nothing, to avoid a duplicate;
            // no rows and no record may raise a new one.
            if (isJy) {
              if (isExce) {
                List<DataRow> exceRowList =
                    adsExceTable
                        .stream()
                        .filter(adsExceRow -> Objects.equals(adsExceRow.getString("doc_code"), amoCode))
                        .collect(Collectors.toList());
                exceRowList.forEach(
                    aexceRow -> {
                      try {
                        // The record is removed before the start signal, so if removal throws, no
                        // signal goes out for that record; other records still get processed.
                        smtExceCommonDbService.removeExcUpdate(aexceRow);
                        this.removeExcSendStartIot(aexceRow);
                      } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        addException(result, ex);
                      }
                    });
              }
            } else {
              if (!isExce) {
                StringBuilder phaseKey =
                    new StringBuilder(adsMoRow.getString("org_code")).append(adsMoRow.getString("phase_code"));
                // mesp0055 is read as minutes and converted to milliseconds. For example, 30 gives
                // 1,800,000 ms, so a record is raised only when tb_date is more than 30 minutes
                // older than the server time.
                if (sp0055Map.get(phaseKey.toString()) * 60 * 1000
                    < masterDaoHelper.getServerDateTime().getTime() - adsMoRow.getDate("tb_date").getTime()) {
                  try {
                      // The record is stored before the stop signal that is built from it.
                      DataRow excRow = this.initalExcRow(adsMoRow);
                      smtExceCommonDbService.addExceHandle(excRow);
                      this.addExcSendStopIot(excRow);
                  } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    addException(result, ex);
                  }
                }
              }
            }
          });
    }

    return result;
  }

  @Override
  protected String getExceCode() {
    return "exce_010";
  }

  /**
   * Builds a new record with a sequence id, doc_code set to the order code, pl_code defaulting to
   * an empty string, and a message carrying the order's class-3 material code. Status 0 is the
   * value that getAdsExce filters on, so later runs treat this record as open.
   */
  protected DataRow initalExcRow(final DataRow adsMoDataRow) {
    DataRow addData = DataRowImpl.create();
    addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
    addData.setObject("org_code", adsMoDataRow.getString("org_code"));
    addData.setObject("pl_code", DataRowUtils.getStringOrDef(adsMoDataRow, "pl_code", ""));
    addData.setObject("doc_code", adsMoDataRow.getString("mo_code"));
    addData.setObject("exce_code", this.getExceCode());
    String info = messageHelper.getAsFormat("smt.msg.0106", new Object[] {this.getMtrlCode(adsMoDataRow)});
    addData.setObject("exce_info", info);

    addData.setObject("exce_hand_stat", 0);
    addData.setInt("exce_src", 0);
    return addData;
  }

  private DataTable getAdsJy(final DataRow param) {
    DataRow queryData = DataRowImpl.create();
    // The window is 90 days back from the database server time, not the JVM clock.
    queryData.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 90));
    queryData.setObject("mtrl_spcl", 3);
    queryData.setObject("org_code", param.getObject("org_code"));
    queryData.setObject("mo_codes", param.getObject("mo_codes"));
    // mn_code is renamed to mo_code so the rows can be matched against order codes in excute.
    String adsMoSql =
        " select distinct mn_code mo_code  from bs_mn_lpn"
            + " where org_code=:org_code and mn_code in (:mo_codes) "
            + " and mtrl_spcl = :mtrl_spcl and mn_out_date >= :date";
    return masterDaoHelper.select(adsMoSql, queryData);
  }

  private DataTable getAdsExce(final DataRow param) {
    DataRow queryData = DataRowImpl.create();
    queryData.setObject("org_code", param.getObject("org_code"));
    // Only open records (status 0) for this exception code count, which is what blocks a duplicate
    // raise.
    queryData.setObject("exce_hand_stat", 0);
    queryData.setObject("mo_codes", param.getObject("mo_codes"));
    queryData.setObject("exce_code", this.getExceCode());
    String adsMoSql =
        " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
            + " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
            + " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n"
            + " from bs_exce_handle a\n"
            + " where a.org_code=:org_code and a.exce_hand_stat = :exce_hand_stat \n"
            + " and a.doc_code in(:mo_codes) and a.exce_code = :exce_code ";
    return masterDaoHelper.select(adsMoSql, queryData);
  }

  /**
   * Fills sp0055Map in place; the containsKey check avoids a repeat parameter lookup for an
   * org+phase pair that is already cached.
   */
  private void initPhasePrm(List<DataRowImpl> adsMoList, Map<String, Integer> sp0055Map) {
    for (DataRow adsMoRow : adsMoList) {
      StringBuilder phaseKey =
          new StringBuilder(adsMoRow.getString("org_code")).append(adsMoRow.getString("phase_code"));
      String key = phaseKey.toString();
      Integer sp0055 = null;
      if (sp0055Map.containsKey(key.toString())) {
        continue;
      }
      sp0055 =
          bsPhasePrmService.getInt(
              adsMoRow.getString("org_code"), adsMoRow.getString("phase_code"), "mesp0055", true);
      sp0055Map.put(key, sp0055);
    }
  }

  private DataTable getAdsMo(final DataRow param) {
    DataRow queryData = DataRowImpl.create();
    // Only orders in status 2 or 3 are candidates.
    List<Integer> moStatList = new ArrayList<Integer>(16);
    moStatList.add(2);
    moStatList.add(3);
    queryData.setObject("org_code", param.getObject("org_code"));
    queryData.setObject("mo_stats", moStatList);
    queryData.setObject("phase_type", 2);
    queryData.setObject("is_tf_lock", "n");
    queryData.setObject("is_prod_scan", "n");
    String adsMoSql =
        "select a.org_code,a.mo_code,b.pl_code,a.phase_code,"
            + " case when e.tb_date is null then e.created_date else e.tb_date end tb_date\n"
            + "from bs_mo a  \n"
            + "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
            + "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
            + "  inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code "
            + " and e.tf_date is null\n"
            + "where a.org_code = :org_code\n"
            + "  and a.mo_stat in(:mo_stats) and c.phase_type = :phase_type \n"
            + "  and a.is_tf_lock= :is_tf_lock "
            + " and exists(select 1 from bs_mo_mtrlloc x,bs_mtrl y "
            + "where x.org_code=y.org_code"
            + "   and x.mtrl_code=y.mtrl_code"
            + " and y.mtrl_spcl=3 and a.org_code=x.org_code "
            + " and a.mo_code=x.mo_code) \n";
    // Capped at 100 orders per organization per call.
    return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
  }

  private String getMtrlCode(final DataRow param) {
    DataRow queryData = DataRowImpl.create();
    queryData.setObject("mtrl_spcl", 3);
    queryData.setObject("mo_code", param.getObject("mo_code"));
    String sql =
        "select max(y.mtrl_code) mtrl_code from bs_mo_mtrlloc x,bs_mtrl y where "
        + "x.org_code=y.org_code and x.mtrl_code=y.mtrl_code "
        + "and y.mtrl_spcl = :mtrl_spcl and x.mo_code=:mo_code";
    DataRow mtrlRow = masterDaoHelper.selectOne(sql, queryData);
    // max picks one code when several class-3 materials are linked to the order; the result is
    // null when none is found, and it feeds the message in initalExcRow.
    return mtrlRow.existsAndNotEmpty("mtrl_code") ? mtrlRow.getString("mtrl_code") : null;
  }
}
