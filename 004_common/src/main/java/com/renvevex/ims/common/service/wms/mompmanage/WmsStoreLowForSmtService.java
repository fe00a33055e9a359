/*
 * Builds the SMT store warning data. Bill warnings come from one union query over auxiliary bills
 * and material bills. MO warnings come from a filtered MO query whose table is passed, tagged
 * "smt", to the inherited getMoLowerData. Alarm logs are reconciled against the inherited
 * wmsStoreLowerForSmt result: open logs still matched by a current low-stock row are kept,
 * unmatched low-stock rows get new logs, and the remaining open logs are closed, all in one master
 * transaction. The two query methods read org codes from the aorg_codes list, while the log
 * routine takes a single org_code and passes it on as aorg_code.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 贴片料仓预警信息
 * wmsBillWarnForSmt 获取贴片领料单预警信息
 * wmsMoWarnForSmt 根据ds加工单以及对应的物料获取预警信息
 */
public class WmsStoreLowForSmtService extends BaseWmsStoreLowWarnForSmtService {
    /**
     * 贴片料仓状态预警-拣料单预警,不分页
     * 拣料工序 补退料状态已审核且未完结的贴片补退料单(状态：已审核）
     *         补料，加工工序，补退料状态为：未拣料，未备齐
     *         退料，生产线工序，补退料状态为：未退料
     */
    public DataTable wmsBillWarnForSmt(DataRow inParams) {
        // aorg_codes must be present before anything is bound; it becomes org_code_list and
        // filters both branches of the union.
        checkCollectionExistAndNotNull(inParams, "aorg_codes");
        String querySql = getQueryBillWarnDataSql();
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_code_list", inParams.getObject("aorg_codes"));

        // phase_type_list only filters the aux branch, through the MO's phase; the wms_mn branch
        // does not use it.
        List<Integer> phaseTypeList = new ArrayList<>();
        phaseTypeList.add(2);
        phaseTypeList.add(3);
        queryParams.setObject("phase_type_list", phaseTypeList);
        // aux_stat filters tmp_aux and pmn_audit_stat filters tmp_pmn, both with the value 2.
        queryParams.setInt("aux_stat", 2);
        queryParams.setInt("pmn_audit_stat", 2);

        //aux_type in(2=补料,3=领料）
        List<Integer> auxTypeList = new ArrayList<>();
        auxTypeList.add(2);
        auxTypeList.add(3);
        queryParams.setObject("aux_type_list", auxTypeList);

        //pmn_mp_stat in(0=未拣料,1=未备齐）
        List<Integer> pmnMpStatList = new ArrayList<>();
        pmnMpStatList.add(0);
        pmnMpStatList.add(1);
        queryParams.setObject("pmn_mp_stat_list", pmnMpStatList);
        // No paging is applied. Each returned row is one bill with pmn_code, wave_ref_type,
        // mo_code, mtrl_cn, audit_qty and audit_uncmp_qty.
        return masterDaoHelper.select(querySql, queryParams);
    }

    /**
     * Builds the bill warning SQL from five CTEs and a two-branch union all. Every named parameter
     * it uses is bound in wmsBillWarnForSmt.
     */
    private String getQueryBillWarnDataSql() {
        StringBuilder querySql = new StringBuilder();
        // tmp_aux keeps wms_aux bills whose MO is in a listed phase type. The inner joins drop
        // bills that have no matching bs_mo or bs_phase row.
        querySql.append("with tmp_aux as ( \n");
        querySql.append("   select a.global_id,a.org_code,wms_aux_code ,aux_type,mn_code mo_code \n");
        querySql.append("   from wms_aux a \n");
        querySql.append("   inner join bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n");
        querySql.append("   inner join bs_phase c on a.org_code=c.org_code and b.phase_code=c.phase_code \n");
        querySql.append("   where a.org_code in (:org_code_list) \n");
        querySql.append("   and c.phase_type in (:phase_type_list) and aux_stat =:aux_stat \n");
        querySql.append("   and aux_type in (:aux_type_list) \n");
        querySql.append("), \n");
        // Gives each aux bill its material line count and its summed audit_qty and
        // audit_uncmp_qty.
        querySql.append("tmp_aux_mtrl as ( \n");
        querySql.append("   select org_code,wms_aux_code,count(1) mtrl_cn, \n");
        querySql.append("   sum(audit_qty) audit_qty,sum(audit_uncmp_qty) audit_uncmp_qty \n");
        querySql.append("   from wms_aux_mtrl a \n");
        querySql.append("   where exists(select 1 from tmp_aux x where a.org_code=x.org_code and a.wms_aux_code=x.wms_aux_code) \n");
        querySql.append("   group by org_code,wms_aux_code \n");
        querySql.append("), \n");
        // tmp_pmn selects wms_mn bills by pick status and audit status only; no MO or phase join
        // is involved.
        querySql.append("tmp_pmn as ( \n");
        querySql.append("   select global_id,org_code,pmn_code,pmn_type \n");
        querySql.append("   from wms_mn a \n");
        querySql.append("   where a.org_code in (:org_code_list) \n");
        querySql.append("   and pmn_mp_stat in (:pmn_mp_stat_list) and pmn_audit_stat =:pmn_audit_stat \n");
        querySql.append("), \n");
        querySql.append("tmp_pmn_mtrl as ( \n");
        querySql.append("   select org_code,mn_code,count(1) mtrl_cn,sum(tn_qty) audit_qty \n");
        querySql.append("   from bs_mn_mtrl a \n");
        querySql.append("   where exists(select 1 from tmp_pmn x where a.org_code=x.org_code and a.mn_code=x.pmn_code) \n");
        querySql.append("   group by org_code,mn_code \n");
        querySql.append("), \n");
        // mp_qty is the summed initial LPN quantity minus the backed quantity. For example, LPNs
        // with 100 and 10, and 50 and 0, give 90 + 50 = 140.
        querySql.append("tmp_pmn_bl as ( \n");
        querySql.append("   select org_code,mn_code,sum(a.lpn_init_qty-a.bk_qty) mp_qty \n");
        querySql.append("   from bs_mn_lpn a \n");
        querySql.append("   where exists(select 1 from tmp_pmn x where a.org_code=x.org_code and a.mn_code=x.pmn_code) \n");
        querySql.append("   group by org_code,mn_code \n");
        querySql.append(") \n");
        // Both branches output eight columns in the same order, which union all needs. aux_type 2
        // maps to wave_ref_type 7, and the other listed aux_type maps to 9.
        querySql.append("select a.global_id,a.org_code,a.wms_aux_code pmn_code,case when a.aux_type=2 then 7 else 9 end wave_ref_type, \n");
        querySql.append("   a.mo_code,b.mtrl_cn,b.audit_qty,b.audit_uncmp_qty \n");
        querySql.append("   from tmp_aux a \n");
        querySql.append("   inner join tmp_aux_mtrl b on a.org_code=b.org_code and a.wms_aux_code=b.wms_aux_code \n");
        querySql.append("   union all\n");
        // The uncompleted quantity is audit_qty minus mp_qty, with a missing mp_qty counted as 0.
        // For example, 200 audited and 140 picked gives 60; a bill with no LPN rows gives 200.
        querySql.append("   select x.global_id,x.org_code,x.pmn_code,x.pmn_type wave_ref_type,null mo_code,y.mtrl_cn," +
                "   y.audit_qty, y.audit_qty-case when z.mp_qty is null then 0 else z.mp_qty end \n");
        querySql.append("from tmp_pmn x\n");
        // The inner join drops bills that have no bs_mn_mtrl lines. The left join below keeps
        // bills that have no LPN rows.
        querySql.append("   inner join tmp_pmn_mtrl y on x.org_code=y.org_code and x.pmn_code=y.mn_code \n");
        querySql.append("   left join tmp_pmn_bl z on x.org_code=z.org_code and x.pmn_code=z.mn_code \n");
        return querySql.toString();
    }

    /**
     * 贴片料仓状态预警-加工单预警
     * 已下发,正常 的 加工工序 的加工单
     * 先获取加工单，然后根据加工单 获取其物料
     */
    public DataRow wmsMoWarnForSmt(DataRow inParams) {
        DataRow result = DataRowImpl.create();
        //获取需要预警的贴片（即获取可以做料仓下限预警）需要预警的加工单
        DataTable dsMo = getQueryDsMoDataSql(inParams);
        // The MO table is passed under ds_mo with warn_type "smt", and whatever getMoLowerData
        // returns is exposed as mo_lower_data.
        DataRow queryMoLowerParams = DataRowImpl.create();
        queryMoLowerParams.setObject("ds_mo",dsMo);
        queryMoLowerParams.setString("warn_type","smt");
        DataTable moLowerData = getMoLowerData(queryMoLowerParams);
        result.setObject("mo_lower_data", moLowerData);
        return result;
    }

    /**
     * Despite its name, this runs the MO query and returns the rows. Each row carries MO,
     * schedule, line, product and customer fields plus the first recent LPN out date and user.
     */
    private DataTable getQueryDsMoDataSql(DataRow inParams) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(" with tmp_mo as ( \n");
        querySql.append(" select a.global_id,a.org_code,a.mo_code,a.erp_mo,a.p_qty,a.mo_stat,a.mo_mp_stat,a.mtrl_mp_stat, \n");
        querySql.append(" b.phase_type,c.pl_code,c.pbdate,c.pedate,d.phase_prm_value wmsp0022,e.pl_name, \n");
        querySql.append(" a.prod_code,f.mtrl_name prod_name,f.mtrl_desc prod_desc,a.cust_code,g.cust_name,a.mo_grp,a.include_pos \n");
        querySql.append(" from bs_mo a \n");
        querySql.append(" inner join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code \n");
        querySql.append(" inner join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n");
        querySql.append(" left join bs_phase_prm d on a.org_code=d.org_code and a.phase_code=d.phase_code \n");
        querySql.append(" and d.phase_prm_code=:wmsp0022 \n");
        querySql.append(" left join bs_pl e on a.org_code=e.org_code and c.pl_code=e.pl_code \n");
        querySql.append(" left join bs_mtrl f on a.org_code=f.org_code and a.prod_code=f.mtrl_code \n");
        querySql.append(" left join bs_cust g on a.org_code=g.org_code and a.cust_code=g.cust_code \n");
        querySql.append(" where b.phase_type in (:phase_type_list)  and a.mo_stat in (:mo_stat_list) \n");
        querySql.append(" and a.is_over =:is_over and a.is_cancel =:is_cancel \n");
        // Keeps an MO if its phase_type is 3, or it has include_pos 0, or it has is_prochk 'y';
        // any other MO is filtered out.
        querySql.append(" and 1 = case when b.phase_type = 3 or a.include_pos = 0 or a.is_prochk =:is_prochk then 1 else 0 end \n");
        querySql.append(" and a.org_code in (:org_code_list) \n");
        // The optional filters are appended only when their input exists, and the matching
        // parameters are bound below under the same conditions, so SQL and bindings stay in step.
        if (inParams.existsAndNotNull("aphase_codes")) {
            querySql.append(" and b.phase_code in (:phase_code_list) \n");
        }
        if (inParams.existsAndNotNull("amtrl_mp_stats")) {
            querySql.append(" and a.mtrl_mp_stat in (:mtrl_mp_stat_list) \n");
        }
        querySql.append(" ), \n");
        querySql.append(" tmp_bl as ( \n");
        querySql.append(" select org_code,mn_code mo_code,mn_out_date ,mn_out_by \n");
        querySql.append(" from bs_mn_lpn x \n");
        // For each MO, finds the smallest mn_inc among its bs_mn_lpn rows with mn_out_date on or
        // after the cutoff. Joining back on mn_inc picks that row's out date and out user.
        querySql.append(" inner join ( select min(mn_inc) min_mn_inc from bs_mn_lpn a \n");
        querySql.append(" where exists(select 1 from tmp_mo x where a.org_code=x.org_code and a.mn_code=x.mo_code) \n");
        querySql.append(" and a.mn_out_date >=:mn_out_date group by org_code,mn_code ) y on x.mn_inc=y.min_mn_inc ) \n");
        querySql.append(" select a.*, \n");
        querySql.append(" b.mn_out_date fout_date, \n");
        querySql.append(" mn_out_by fout_by, \n");
        querySql.append(" c.user_name fout_by_name \n");
        // The left joins keep MOs that have no recent LPN row, and their fout_date, fout_by and
        // fout_by_name are null.
        querySql.append(" from tmp_mo a left join tmp_bl b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        querySql.append(" left join ims_user c on b.mn_out_by=c.user_code \n");
        // The org list is checked after the SQL text is built but before any query runs.
        checkCollectionExistAndNotNull(inParams, "aorg_codes");
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_code_list", inParams.getObject("aorg_codes"));
        // The parameter code is bound to the literal "wmsp0022". Its value comes back as the
        // wmsp0022 column, which is null when the phase has no such parameter because of the left
        // join.
        queryParams.setObject("wmsp0022", "wmsp0022");
        queryParams.setObject("is_over", "n");
        queryParams.setObject("is_cancel", "n");
        queryParams.setObject("is_prochk", "y");
        // Only LPN rows with an out date within 180 days of the database server time count toward
        // the first out date.
        queryParams.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        List<Integer> moStatList = new ArrayList<>();
        moStatList.add(1);
        moStatList.add(5);
        queryParams.setObject("mo_stat_list", moStatList);
        List<Integer> phaseTypeList = new ArrayList<>();
        phaseTypeList.add(2);
        phaseTypeList.add(3);
        queryParams.setObject("phase_type_list", phaseTypeList);
        if (inParams.existsAndNotNull("amtrl_mp_stats")) {
            queryParams.setObject("mtrl_mp_stat_list", inParams.getObject("amtrl_mp_stats"));
        }
        DataTable dsMoData = new DataTable();
        // Phase codes are queried in chunks of 50 and the results merged, reusing queryParams and
        // replacing only phase_code_list. For example, 120 codes run three queries of 50, 50 and
        // 20.
        if (inParams.existsAndNotNull("aphase_codes")) {
            List<String> phaseList = inParams.getObject("aphase_codes", List.class);
            for (List<String> phaseGroup : BsUtils.splitList(phaseList, 50)) {
                queryParams.setObject("phase_code_list", phaseGroup);
                dsMoData.mergeDataTable(masterDaoHelper.select(querySql.toString(), queryParams));
            }
        } else {
            dsMoData = masterDaoHelper.select(querySql.toString(), queryParams);
        }
        return dsMoData;
    }

    /**
     * 加工单料仓补退料预警日志保存
     */
    @MasterTransactional
    public void wmsStoreAlarmLogForSmt(DataRow params){
        //org_code
        checkHelper.checkParams(params,"org_code",3L);
        //before_date
        params.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180))
                .setObject("after_date",CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        // params now also holds before_date, 180 days back, and after_date, 1 day ahead. These are
        // written into the caller's row and bound in the first query.
        StringBuilder query = new StringBuilder();
        // The constant flg 0 column marks each open log as unmatched until the reconciliation sets
        // it to 1.
        query.append(" select a.*,0 flg from wms_alarm_log a \n");
        query.append(" where a.org_code=:org_code and a.alarm_log_stat=0 and a.created_date between :before_date and :after_date\n");
        query.append(" and exists (select 1 from bs_phase b where a.phase_code =b.phase_code and a.org_code =b.org_code and phase_type=2 )\n");
        DataTable dsAlarmDataTable = masterDaoHelper.select(query.toString(),params);
        query = new StringBuilder();
        // Only whether this result is empty matters: it tells whether any MO of phase type 2 with
        // status 2 or 3 and include_pos 1 exists.
        query.append("select mo_code\n");
        query.append("from bs_mo\n");
        query.append("where org_code=:org_code and mo_stat in(2,3) and include_pos=1\n");
        query.append("and exists (\n");
        query.append("  select 1 from bs_phase where bs_phase.phase_code =bs_mo.phase_code \n");
        query.append("  and bs_phase.org_code =bs_mo.org_code and bs_phase.phase_type=2\n");
        query.append(")\n");
        DataTable bsMoDataTable = masterDaoHelper.select(query.toString(),params);
        // With no such MO, every open log loaded above is closed and low-stock data is not
        // computed.
        if(bsMoDataTable.isEmpty()){
            updateDsAlarmData(dsAlarmDataTable);
        }else{
            DataRow inParams = DataRowImpl.create();
            // wmsStoreLowerForSmt takes the single org under aorg_code, not the aorg_codes list.
            inParams.setString("aorg_code", params.getString("org_code"));
            DataRow lowResult = wmsStoreLowerForSmt(inParams);
            // A missing or null store_lower_data is treated as no low stock, so all open logs are
            // closed.
            if (lowResult.existsAndNotNull("store_lower_data")) {
                DataTable storeLowerData = lowResult.getObject("store_lower_data", DataTable.class);
                getAlarmLogDataForStoreLowerData(storeLowerData,dsAlarmDataTable);
            }else{
                updateDsAlarmData(dsAlarmDataTable);
            }
        }
    }

    /**
     * Matches current low-stock rows to open logs. It inserts a log for each unmatched low-stock
     * row and closes each open log that no low-stock row matched.
     */
    private void getAlarmLogDataForStoreLowerData(DataTable storeLowerDataTable, DataTable dsAlarmDataTable) {
        List<DataRow> addList = new ArrayList<>();

        // The tray key omits sub_code and pos_code, so one tray-level low row matches every open
        // log of that MO, line, device and material.
        String[] trayStrings = new String[]{"mo_code", "pl_code", "dev_code","main_code"};
        String[] locStrings = new String[]{"mo_code", "pl_code", "dev_code", "sub_code", "pos_code","main_code"};
        // Both maps hold the same row objects as dsAlarmDataTable. Setting flg through either map
        // therefore marks the row that the filter after the loop reads.
        Map<String, List<DataRowImpl>> trayCollect = dsAlarmDataTable.stream()
                .collect(Collectors.groupingBy(row -> BsUtils.getKey(row, trayStrings)));
        Map<String, List<DataRowImpl>> locCollect = dsAlarmDataTable.stream()
                .collect(Collectors.groupingBy(row -> BsUtils.getKey(row, locStrings)));
        //1.先看存在不存在dsAlarmDataTable中
        storeLowerDataTable.forEach(storeLowerDataRow -> {
            List<DataRowImpl> dsSubAlarm=new ArrayList<>();
            // pos_type 2 rows match on the tray key, and all other rows match on the full location
            // key.
            int posType = storeLowerDataRow.getInt("pos_type");
            if (2==posType) {
                String key=BsUtils.getKey(storeLowerDataRow, trayStrings);
                if(trayCollect.get(key)!=null){
                    dsSubAlarm=trayCollect.get(key);
                }
            } else {
                String key = BsUtils.getKey(storeLowerDataRow, locStrings);
                if(locCollect.get(key)!=null){
                    dsSubAlarm=locCollect.get(key);
                }
            }
            //不存在,插入
            if(dsSubAlarm==null || dsSubAlarm.isEmpty()){
                // The new log gets a fresh id and all columns of the low-stock row.
                DataRow addRow = DataRowImpl.create();
                addRow.setString("alarm_log_id", uuidHelper.next());
                addRow.addAll(storeLowerDataRow);
                // alarm_log_stat and alarm_bdate are set after addAll, so they win over any
                // same-named column copied from the low-stock row.
                addRow.setInt("alarm_log_stat", 0);
                addRow.setDate("alarm_bdate", masterDaoHelper.getServerDateTime());
                addList.add(addRow);

            }else{
                //存在,更新
                dsSubAlarm.forEach(dsSubAlarmRow -> dsSubAlarmRow.setInt("flg",1));
            }

        });
        //2.dsAlarm满足当前条件但是不存在storeLowerDataTable中
        List<DataRowImpl> updList = dsAlarmDataTable.stream().filter(row -> row.getInt("flg") == 0).collect(Collectors.toList());
        updateDsAlarmData(updList);

        if (!addList.isEmpty()) {
            // Inserts run in batches of 5000; for example, 12000 new logs give batches of 5000,
            // 5000 and 2000.
            List<List<DataRow>> lists = BsUtils.splitList(addList, 5000);
            for (List<DataRow> list : lists) {
                masterDaoHelper.insertTable("wms_alarm_log", list);
            }
        }
    }

    /**
     * Table overload that skips empty tables and passes the rows to the list version.
     */
    private void updateDsAlarmData(DataTable dsAlarmDataTable) {
        if(dsAlarmDataTable.isNotEmpty()){
            updateDsAlarmData(dsAlarmDataTable.getRows());
        }
    }

    private void updateDsAlarmData(List<DataRowImpl> dsAlarmDatas) {
        if(!dsAlarmDatas.isEmpty()){
            List<DataRow> updList=new ArrayList<>();
            dsAlarmDatas.forEach(row -> {
                //把所有不存在的都直接更新为1
                if(1 != row.getInt("alarm_log_stat")){
                    DataRow updRow = DataRowImpl.create();
                    // Each update row carries the log id and the current status under old_ names.
                    // The new status is 1 and the end date is the server time.
                    updRow.setObject("old_alarm_log_id", row.getString("alarm_log_id"));
                    updRow.setObject("alarm_log_stat", 1);
                    updRow.setObject("old_alarm_log_stat", row.getObject("alarm_log_stat"));
                    updRow.setObject("alarm_edate", masterDaoHelper.getServerDateTime());
                    updList.add(updRow);
                }
            });
            if(!updList.isEmpty()){
                // Updates run in batches of 1000; for example, 2300 rows give batches of 1000,
                // 1000 and 300.
                List<List<DataRow>> lists = BsUtils.splitList(updList, 1000);
                for(List<DataRow> list : lists){
                    masterDaoHelper.updateTable("wms_alarm_log", list);
                }
            }
        }
    }
}
