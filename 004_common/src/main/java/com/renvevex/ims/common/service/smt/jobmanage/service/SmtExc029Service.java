/*
 * Raises alarm records for running work orders whose scan rows, from the sub-scan or tray-scan
 * table, have not been refreshed within a per-phase minute limit. For each organization, getAdsMo
 * returns up to 100 overdue scan rows. getAdsExce then loads the open records for all of those
 * orders in one query, and phaseInit caches each phase's mesp0066 setting. A row gets a new record
 * only when mesp0066 enables its kind of check and no open record exists for the same order and
 * device, and the same sub_code or '-'. This check only adds records and never closes them;
 * failures are logged and collected into the returned result.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 机台没有给产量ID号的防呆
 * 通过 钢网&扩板 校验判断
 *
 */
public class SmtExc029Service extends BaseExcService {

    /**
     * Supplies phase parameter values; phaseInit reads mesp0066 through it.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Stores new records through addExceHandle.
     */
    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;

    /**
     * 检查钢网/扩板扫描是否超时
     *
     * @return 事件数据
     */
    @Override
    public DataRow excute() {

        // Collects the errors passed to addException and is returned after all organizations have
        // been processed.
        DataRow result = DataRowImpl.create();

        // 准备初步查询参数
        DataRow commParam = DataRowImpl.create();
        // The check code lets getOrgTalbe return only the organizations that have this check
        // enabled.
        commParam.setString("exce_code", getExceCode());

        // 查询启用该异常的组织
        DataTable aBaseExceOrgTable = this.getOrgTalbe(commParam);

        // commParam is reused: org_code and then mo_codes are overwritten for each organization
        // before the queries read them.
        for (DataRowImpl orgRow : aBaseExceOrgTable.getRows()) {

            // 补充查询参数
            commParam.setString("org_code", orgRow.getString("org_code"));

            // 查询扫描超时的工单
            DataTable adsMoTable = this.getAdsMo(commParam);

            // Organizations with no overdue scan rows are skipped before any record or parameter
            // lookup.
            if (adsMoTable.isEmpty()) {
                // 无符合条件的工单
                continue;
            }

            // 扫描超时的工单号集合
            List<String> moCods = adsMoTable.stream()
                    .map(mo -> mo.getString("mo_code"))
                    .collect(Collectors.toList());

            // 补充查询参数
            commParam.setObject("mo_codes", moCods);

            // 查询异常记录
            DataTable adsExceTable = this.getAdsExce(commParam);

            // Maps "org&phase" to that phase's parameters. It is rebuilt for each organization, so
            // each phase is looked up at most once per organization.
            Map<String, Map<String, String>> phaseMap = new HashMap<>(16);

            // This must run before the loop below, which reads phaseMap.get(key) without a
            // presence check.
            this.phaseInit(adsMoTable, phaseMap);

            adsMoTable.forEach(adsMo -> {
                String key = new StringBuilder(adsMo.getString("org_code")).append("&")
                        .append(adsMo.getString("phase_code")).toString();
                // mesp0066 is a comma-separated list: a "0" token enables the pos_type 1 check and
                // a "1" token enables the pos_type 2 check. For example, "0,1" enables both and
                // "1" enables only pos_type 2.
                String mesp0066 = phaseMap.get(key).get("mesp0066");
                List<String> mesp0066List = Arrays.stream(mesp0066.split(",")).collect(Collectors.toList());

                // getAdsMo returns only pos_type 1 or 2, so the else branch handles pos_type 2
                // rows.
                if (1 == adsMo.getInt("pos_type")) {  // 钢网检查
                    if (mesp0066List.contains(String.valueOf(0))) {
                        // A pos_type 1 row counts as already reported when an open record has the
                        // same order, device and sub_code.
                        List<DataRow> exitList = adsExceTable.stream()
                                .filter(exce -> Objects.equals(adsMo.getString("mo_code"),
                                        exce.getString("doc_code")) &&
                                        Objects.equals(adsMo.getString("dev_code"),
                                                exce.getString("dev_code")) &&
                                        Objects.equals(adsMo.getString("sub_code"),
                                                exce.getString("sub_code"))
                                ).collect(Collectors.toList());
                        // An overdue row is recorded only once while its record stays open.
                        if (exitList.isEmpty()) {
                            try {
                                DataRow excRow = this.initalExcRow(adsMo);
                                smtExceCommonDbService.addExceHandle(excRow);
                                // 发起异常生成事件
                                addExcSendStopIot(excRow);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        }
                    }
                } else {  // 扩板检查
                    if (mesp0066List.contains(String.valueOf(1))) {
                        // pos_type 2 rows carry '-' as sub_code from the SQL, so their duplicate
                        // check matches records whose sub_code is '-'.
                        List<DataRow> exitList = adsExceTable.stream()
                                .filter(exce -> Objects.equals(adsMo.getString("mo_code"),
                                        exce.getString("doc_code")) &&
                                        Objects.equals(adsMo.getString("dev_code"),
                                                exce.getString("dev_code")) &&
                                        Objects.equals("-",
                                                exce.getString("sub_code"))
                                ).collect(Collectors.toList());
                        if (exitList.isEmpty()) {
                            try {
                                DataRow excRow = this.initalExcRow(adsMo);
                                smtExceCommonDbService.addExceHandle(excRow);
                                // 发起异常生成事件
                                addExcSendStopIot(excRow);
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
        // The same code selects the organizations, tags new records and filters the open records
        // in getAdsExce.
        return "exce_029";
    }

    /**
     * 生成异常对象
     *
     * @param adsMo adsMo
     * @return 异常对象
     */
    protected DataRow initalExcRow(final DataRow adsMo) {
        // Builds an open record from one overdue scan row, with doc_code holding the order code
        // that getAdsExce matches on.
        DataRow addData = DataRowImpl.create();
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("org_code", adsMo.getString("org_code"));
        addData.setObject("exce_code", this.getExceCode());
        addData.setObject("doc_code", adsMo.getString("mo_code"));
        addData.setObject("wp_code", adsMo.getString("wp_code"));
        addData.setObject("dev_code", adsMo.getString("dev_code"));
        addData.setObject("sub_code", adsMo.getString("sub_code"));
        addData.setObject("pl_code", adsMo.getString("pl_code"));

        // The SQL falls back to created_date when no scan exists, so this holds the time of the
        // last scan or creation.
        Date lastScanDate = adsMo.getDate("last_scan_date");
        // Elapsed whole minutes, cut down by integer division: 5,430,000 ms / 1000 / 60 = 90.
        Long minute = (masterDaoHelper.getServerDateTime().getTime() - lastScanDate.getTime()) / 1000 / 60;

        // The message reports the device, the sub_code ('-' for tray rows) and the minutes since
        // the last scan.
        String msg = messageHelper.getAsFormat("smt.msg.0113", new Object[]{
                adsMo.getString("dev_code"), adsMo.getString("sub_code"), minute
        });
        addData.setObject("exce_info", msg);
        // State 0 is the value getAdsExce filters on, so later runs find this record and do not
        // add it again.
        addData.setObject("exce_hand_stat", 0);
        addData.setInt("exce_src", 0);
        return addData;
    }

    /**
     * 机种投产参数 mesp0066 初始化
     *
     * @param adsMoTable adsMoTable
     * @param phaseMap   机种投产参数 Map
     */
    private void phaseInit(final DataTable adsMoTable, Map<String, Map<String, String>> phaseMap) {
        // Looks up mesp0066 once for each distinct org and phase pair; pairs already in the map
        // are skipped.
        adsMoTable.forEach(adsMo -> {
            String orgCode = adsMo.getString("org_code");
            String phaseCode = adsMo.getString("phase_code");
            String key = new StringBuilder(orgCode).append("&").append(phaseCode).toString();
            if (phaseMap.containsKey(key)) {
                return;
            }
            Map<String, String> phaseValueMap = new HashMap<>(16);
            String sp0066 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0066", true);
            phaseValueMap.put("mesp0066", sp0066);
            phaseMap.put(key, phaseValueMap);
        });
    }

    /**
     * 查询异常数据
     *
     * @param param param
     * @return 异常数据
     */
    private DataTable getAdsExce(final DataRow param) {
        // Loads the open (state 0) exce_029 records of every order in mo_codes with one IN query.
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("exce_code", this.getExceCode());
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
     * 查询需要检查的工单
     *
     * @param param performParam
     * @return mo table
     */
    private DataTable getAdsMo(final DataRow param) {
        // Selects scan rows that are past their limit for orders with the listed statuses, phase
        // type 2 and no lock flag. Type 0 passes on its own, while the listed types need
        // include_pos 1.
        DataRow queryData = DataRowImpl.create();
        List<Integer> moStatList = new ArrayList<>(16);
        moStatList.add(2);
        moStatList.add(3);
        List<Integer> moTypeList = new ArrayList<>(16);
        moTypeList.add(1);
        moTypeList.add(2);
        List<Integer> posTypeList = new ArrayList<>(16);
        posTypeList.add(1);
        posTypeList.add(3);

        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_stats", moStatList);
        queryData.setObject("mo_types", moTypeList);
        queryData.setObject("phase_type", 2);
        queryData.setObject("is_tf_lock", "n");
        queryData.setObject("mo_type", 0);
        queryData.setObject("include_pos", 1);
        queryData.setObject("pos_types", posTypeList);
        queryData.setObject("is_prod_scan", "y");
        // Server time to the minute as yyyyMMddHHmm. The SQL compares it as a string with the last
        // scan plus mesp0067 minutes in the same digit layout, so string order matches time order.
        // For example, a last scan at 1000 with a 30-minute limit gives 1030, which is flagged
        // from 1031 on.
        queryData.setObject("date1", CoreUtils.formatDate(masterDaoHelper.getServerDateTime(), "yyyyMMddHHmm"));

        // tmp_mo reads the mesp0067 minute limit per phase and uses 30 when the value is missing
        // or empty. The first branch returns sub-scan rows as pos_type 1, needing a material
        // location of type 1 or 3 and is_prod_scan 'y'. The second branch returns tray-scan rows
        // as pos_type 2 with sub_code '-', needing a type 2 location.
        String adsMoSql = "with tmp_mo as ( select a.org_code,a.mo_code,a.phase_code,case when d.phase_prm_value is null or d.phase_prm_value='' then 30\n" +
                " else cast(d.phase_prm_value as numeric(12,4)) end mesp0067,e.pl_code \n" +
                "from bs_mo a inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "  left join bs_phase_prm d on c.org_code=d.org_code and c.phase_code=d.phase_code and d.phase_prm_code='mesp0067'\n" +
                " left join bs_mo_sched e on a.org_code=e.org_code and a.mo_code=e.mo_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.mo_stat in(:mo_stats)  and c.phase_type = :phase_type  and a.is_tf_lock=:is_tf_lock\n" +
                "  and 1=case when a.mo_type = :mo_type or a.mo_type in (:mo_types) and a.include_pos = :include_pos then 1 else 0 end " +
                ")\n" +
                "select a.org_code,a.mo_code,a.phase_code,d.wp_code,d.dev_code,d.sub_code,1 pos_type,case when d.last_scan_date is null then d.created_date else d.last_scan_date end last_scan_date,a.pl_code  \n" +
                "from tmp_mo a inner join mes_mo_sub_scan d on a.org_code=d.org_code and a.mo_code=d.mo_code\t\n" +
                "where exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mo_code=x.mo_code and d.dev_code=x.dev_code and d.sub_code=x.sub_code and x.pos_type in (:pos_types))  and is_prod_scan=:is_prod_scan\n" +
                "  and to_char(case when d.last_scan_date is null then d.created_date else d.last_scan_date end + interval '1' minute * mesp0067,'yyyymmddhh24mi') < :date1 \n" +
                "union all\n" +
                "select a.org_code,a.mo_code,a.phase_code,d.wp_code,d.dev_code,N'-' sub_code,2 pos_type,case when d.last_scan_date is null then d.created_date else d.last_scan_date end last_scan_date,a.pl_code\n" +
                "from tmp_mo a  inner join mes_mo_tray_scan d on a.org_code=d.org_code and a.mo_code=d.mo_code\t\n" +
                "where exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mo_code=x.mo_code and d.dev_code=x.dev_code and x.pos_type=2)\n" +
                "  and to_char(case when d.last_scan_date is null then d.created_date else d.last_scan_date end +interval '1' minute * mesp0067,'yyyymmddhh24mi') < :date1";
        // At most 100 overdue rows per organization are handled in one run.
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
    }
}
