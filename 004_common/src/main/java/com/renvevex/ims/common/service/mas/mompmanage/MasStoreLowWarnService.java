/*
 * Builds and runs warning queries for production-type phases (phase_type 5) and keeps the open
 * rows of wms_alarm_log in step with the inherited low-stock check. The query methods bind fixed
 * status codes and return their rows. Long code lists are run in batches whose results are merged
 * into one table. wmsStoreAlarmLogForMas reads the open alarms, asks the inherited
 * wmsStoreLowerForMes for current shortages, then inserts new alarms and closes stale ones.
 * getTbAllMoData replaces the inherited order query used by that low-stock logic. All database
 * access goes through the inherited masterDaoHelper.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsStoreLowWarnForMesService;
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
 * 档口生产预警服务
 */
public class MasStoreLowWarnService extends BaseWmsStoreLowWarnForMesService {

    /**
     * Rejects input whose aorg_codes collection is absent or null, then runs a single union query
     * over every listed organisation and returns its rows unchanged.
     */
    public DataTable wmsBillWarnForMas(DataRow inParams) {
        //aorg_codes 必传
        checkCollectionExistAndNotNull(inParams, "aorg_codes");

        String querySql = getQueryBillWarnDataSql();
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_code_list", inParams.getObject("aorg_codes"));
        // The literal 5 is also written straight into the other queries of this class, so a change
        // here does not reach them.
        queryParams.setInt("phase_type", 5);
        queryParams.setInt("aux_stat", 2);
        queryParams.setObject("pmn_audit_stat", 2);
        List<Integer> auxTypeList = new ArrayList<>();
        auxTypeList.add(2);
        auxTypeList.add(3);
        queryParams.setObject("aux_type_list", auxTypeList);
        List<Integer> pmnMpStatList = new ArrayList<>();
        pmnMpStatList.add(0);
        pmnMpStatList.add(1);
        queryParams.setObject("pmn_mp_stat_list", pmnMpStatList);
        return masterDaoHelper.select(querySql, queryParams);
    }

    private String getQueryBillWarnDataSql() {
        // The first branch keeps aux documents in the given state whose order sits in a
        // production-type phase, with their material row count and summed quantities. Type 2
        // becomes wave_ref_type 7 and type 3 becomes 9. The second branch adds material documents,
        // where the uncompleted quantity is audit_qty minus the summed lpn_init_qty - bk_qty. For
        // example, audit 100 with pallets (30, bk 5) and (20, bk 0) gives 100 - 45 = 55, or 100
        // when there are no pallet rows. Documents without any material rows are dropped by the
        // inner joins.
        String sqlr = " with tmp_aux as ( \n" +
                "   select a.global_id,a.org_code,wms_aux_code ,aux_type,mn_code mo_code \n" +
                "   from wms_aux a\n" +
                "   inner join bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                "   inner join bs_phase c on a.org_code=c.org_code and b.phase_code=c.phase_code \n" +
                "   where 1=1 \n" +
                "   and a.org_code in (:org_code_list) \n" +
                "   and c.phase_type =:phase_type and aux_stat =:aux_stat \n" +
                "   and aux_type in (:aux_type_list ) \n" +
                "), \n" +
                "tmp_aux_mtrl as ( \n" +
                "   select org_code,wms_aux_code,count(1) mtrl_cn, \n" +
                "   sum(audit_qty) audit_qty,sum(audit_uncmp_qty) audit_uncmp_qty \n" +
                "   from wms_aux_mtrl a \n" +
                "   where exists(select 1 from tmp_aux x where a.org_code=x.org_code and a.wms_aux_code=x.wms_aux_code) \n" +
                "   group by org_code,wms_aux_code \n" +
                "), \n" +
                "tmp_pmn as ( \n" +
                "   select global_id,org_code,pmn_code,pmn_type \n" +
                "   from wms_mn a \n" +
                "   where 1=1 \n" +
                "   and a.org_code in (:org_code_list) \n" +
                "   and pmn_mp_stat in(:pmn_mp_stat_list) and pmn_audit_stat =:pmn_audit_stat \n" +
                "), \n" +
                "tmp_pmn_mtrl as ( \n" +
                "   select org_code,mn_code,count(1) mtrl_cn,sum(tn_qty) audit_qty \n" +
                "   from bs_mn_mtrl a \n" +
                "   where exists(select 1 from tmp_pmn x where a.org_code=x.org_code and a.mn_code = x.pmn_code) \n" +
                "   group by org_code,mn_code \n" +
                "),\n" +
                "tmp_pmn_bl as (\n" +
                "   select org_code,mn_code,sum(a.lpn_init_qty-a.bk_qty) mp_qty \n" +
                "   from bs_mn_lpn a \n" +
                "   where exists(select 1 from tmp_pmn x where a.org_code=x.org_code and a.mn_code=x.pmn_code) \n" +
                "   group by org_code,mn_code \n" +
                ") \n" +
                "select a.global_id,a.org_code,a.wms_aux_code pmn_code,case when a.aux_type=2 then 7 else 9 end wave_ref_type, \n" +
                "   a.mo_code,b.mtrl_cn,b.audit_qty,b.audit_uncmp_qty \n" +
                "   from tmp_aux a \n" +
                "   inner join tmp_aux_mtrl b on a.org_code=b.org_code and a.wms_aux_code=b.wms_aux_code \n" +
                "   union all \n" +
                "   select x.global_id,x.org_code,x.pmn_code,x.pmn_type wave_ref_type,null mo_code,y.mtrl_cn, \n" +
                "   y.audit_qty,y.audit_qty-case when z.mp_qty is null then 0 else z.mp_qty end \n" +
                "from tmp_pmn x \n" +
                "   inner join tmp_pmn_mtrl y on x.org_code=y.org_code and x.pmn_code=y.mn_code \n" +
                "   left join tmp_pmn_bl z on x.org_code=z.org_code and x.pmn_code=z.mn_code \n";
        return sqlr;
    }

    /* 生产单预警 */
    public DataRow wmsMoWarnForMas(DataRow inParams) {
        // Loads the open orders, then hands them to the inherited getMoLowerData with warn_type
        // "mes"; its table is returned under the key mo_lower_data.
        DataRow result = DataRowImpl.create();
        DataTable dsMo = getQueryDsMoDataSql(inParams);
        DataRow queryMoLowerParams = DataRowImpl.create();
        queryMoLowerParams.setObject("ds_mo", dsMo);
        queryMoLowerParams.setString("warn_type", "mes");
        DataTable moLowerData = this.getMoLowerData(queryMoLowerParams);
        result.setObject("mo_lower_data", moLowerData);

        return result;
    }

    /**
     * Builds the order query and also runs it. The phase and material-state filters are appended
     * only when their input lists are present, and the same checks later bind the matching
     * parameters, so the two places must change together.
     */
    private DataTable getQueryDsMoDataSql(DataRow inParams) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(" with tmp_mo as ( \n");
        querySql.append(" select a.global_id,a.org_code,a.mo_code,a.erp_mo,a.p_qty,a.mo_stat,a.mo_mp_stat,a.mtrl_mp_stat, \n");
        querySql.append(" b.phase_code,b.phase_type,c.pl_code,c.pbdate,c.pedate,d.phase_prm_value wmsp0022,e.pl_name, \n");
        querySql.append(" a.prod_code,f.mtrl_name prod_name,f.mtrl_desc prod_desc,a.cust_code,g.cust_name \n");
        querySql.append(" from bs_mo a \n");
        querySql.append(" inner join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code \n");
        querySql.append(" inner join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n");
        querySql.append(" left join bs_phase_prm d on a.org_code=d.org_code and a.phase_code=d.phase_code \n");
        querySql.append(" and d.phase_prm_code=:wmsp0022 \n");
        querySql.append(" left join bs_pl e on a.org_code=e.org_code and c.pl_code=e.pl_code \n");
        querySql.append(" left join bs_mtrl f on a.org_code=f.org_code and a.prod_code=f.mtrl_code \n");
        querySql.append(" left join bs_cust g on a.org_code=g.org_code and a.cust_code=g.cust_code \n");
        querySql.append(" where b.phase_type =:phase_type and a.mo_stat in(:mo_stat_list) \n");
        querySql.append(" and a.is_over =:is_over and a.is_cancel =:is_cancel \n");
        querySql.append(" and a.org_code in (:org_code_list) \n");
        if (inParams.existsAndNotNull("aphase_codes")) {
            querySql.append(" and b.phase_code in (:phase_code_list) \n");
        }
        if (inParams.existsAndNotNull("amtrl_mp_stats")) {
            querySql.append(" and a.mtrl_mp_stat in (:mtrl_mp_stat_list) \n");
        }
        querySql.append(" ), \n");
        // For each order, tmp_bl picks the pallet row whose mn_inc equals the smallest mn_inc
        // dated inside the 180-day window. This gives the first out date and the user. The left
        // join leaves these fields null for orders with no such row.
        querySql.append(" tmp_bl as ( \n");
        querySql.append(" select org_code,mn_code mo_code,mn_out_date ,mn_out_by \n");
        querySql.append(" from bs_mn_lpn x inner join ( select min(mn_inc) min_mn_inc from bs_mn_lpn a \n");
        querySql.append(" where exists(select 1 from tmp_mo x where a.org_code=x.org_code and a.mn_code=x.mo_code) \n");
        querySql.append(" and a.mn_out_date >=:mn_out_date group by org_code,mn_code ) y on x.mn_inc=y.min_mn_inc ) \n");
        querySql.append(" select a.*, \n");
        querySql.append(" b.mn_out_date fout_date,");
        querySql.append(" mn_out_by fout_by, \n");
        querySql.append(" c.user_name fout_by_name \n");
        querySql.append(" from tmp_mo a left join tmp_bl b on a.org_code=b.org_code and a.mo_code = b.mo_code \n");
        querySql.append(" left join ims_user c on b.mn_out_by=c.user_code \n");
        // The organisation list is checked here, after the SQL text is built but before any
        // parameter is bound or any query runs.
        checkCollectionExistAndNotNull(inParams, "aorg_codes");
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_code_list", inParams.getObject("aorg_codes"));
        queryParams.setString("wmsp0022", "wmsp0022");
        queryParams.setInt("phase_type", 5);
        queryParams.setString("is_over", "n");
        queryParams.setString("is_cancel", "n");
        //得到当前时间前180天
        queryParams.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        List<Integer> moStatList = new ArrayList<>();
        moStatList.add(1);
        moStatList.add(5);
        queryParams.setObject("mo_stat_list", moStatList);
        if (inParams.existsAndNotNull("amtrl_mp_stats")) {
            queryParams.setObject("mtrl_mp_stat_list", inParams.getObject("amtrl_mp_stats"));
        }
        DataTable dsMoData = new DataTable();
        if (inParams.existsAndNotNull("aphase_codes")) {
            List<String> phaseList = inParams.getObject("aphase_codes", List.class);
            // Phase codes are sent in batches of at most 50, for example 120 codes give three
            // queries of 50, 50 and 20. phase_code_list is overwritten on each pass and every
            // result is merged into one table.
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
     * Runs under the master transaction, so the closing updates and the new alarm inserts are
     * applied together.
     */
    @MasterTransactional
    public void wmsStoreAlarmLogForMas(DataRow params) {
        checkHelper.checkParams(params, "org_code", 3L);

        // The window runs from 180 days before server time to one day after it. It is written into
        // the caller's own params row, which is then used as the query parameters.
        params.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180)).setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        StringBuilder query = new StringBuilder();
        // Each open alarm row gets a flg column set to 0, which the reconciliation later raises to
        // 1 for alarms that still match a shortage.
        query.append(" select a.*,0 flg from wms_alarm_log a \n");
        query.append(" where a.org_code=:org_code and a.alarm_log_stat=0 and a.created_date between :before_date and :after_date\n");
        query.append(" and exists (select 1 from bs_phase b where a.phase_code =b.phase_code and a.org_code =b.org_code and phase_type = 5 )\n");

        DataTable dsAlarmDataTable = masterDaoHelper.select(query.toString(), params);
        //查询自由管理地点的数据，判断是否有数据  不为空 则需要查找缺料预警
        query = new StringBuilder();
        // Only whether this query returns rows matters: released orders (state 2 or 3) flagged
        // include_pos=1 in a production-type phase.
        query.append("select mo_code\n");
        query.append("from bs_mo\n");
        query.append("where org_code=:org_code and mo_stat in(2,3) and include_pos=1\n");
        query.append("and exists (\n");
        query.append("  select 1 from bs_phase where bs_phase.phase_code =bs_mo.phase_code \n");
        query.append("  and bs_phase.org_code =bs_mo.org_code and bs_phase.phase_type=5\n");
        query.append(")\n");
        DataTable bsMoDataTable = masterDaoHelper.select(query.toString(), params);
        // With no such order there can be no shortage, so every open alarm in the window is
        // closed.
        if (bsMoDataTable.isEmpty()) {
            //说明该库没有关联自由管理区的档口,需清预警数据
            this.updateDsAlarmData(dsAlarmDataTable);
        } else {
            //所有数据实时查:再从查询的这个时间数据中 跟原预警的数据进行比较,已存在则加个flag=1，不在则加入预警数据
            DataRow inParams = DataRowImpl.create();
            // The inherited check takes a single organisation under aorg_code, unlike the
            // aorg_codes list used by the query methods.
            inParams.setString("aorg_code", params.getString("org_code"));
            DataRow lowResult = this.wmsStoreLowerForMes(inParams);
            // An absent or null store_lower_data means no current shortage, so all open alarms are
            // closed, as in the empty-order case.
            if (lowResult.existsAndNotNull("store_lower_data")) {
                DataTable storeLowerData = lowResult.getObject("store_lower_data", DataTable.class);
                this.getAlarmLogDataForStoreLowerData(storeLowerData, dsAlarmDataTable);
            } else {
                //全部清空
                updateDsAlarmData(dsAlarmDataTable);
            }
        }
    }

    /**
     * Open alarms are grouped by the key built from the six location columns. A shortage row with
     * no matching group becomes a new alarm with a fresh id, a copy of all its columns, state 0
     * and a start date. A matching group has each of its alarms flagged 1. For example, with
     * alarms keyed A and B and shortages keyed B and C, B is kept, C is inserted and A is closed.
     */
    private void getAlarmLogDataForStoreLowerData(DataTable storeLowerDataTable, DataTable dsAlarmDataTable) {
        List<DataRow> addList = new ArrayList<>();
        String[] locStrings = {"mo_code", "pl_code", "wp_code", "wu_code", "dev_code", "main_code"};
        Map<String, List<DataRowImpl>> locCollect = dsAlarmDataTable.stream().collect(Collectors.groupingBy(row -> {
            return BsUtils.getKey(row, locStrings);
        }));
        storeLowerDataTable.forEach(storeLowerDataRow -> {
            List<DataRowImpl> dsSubAlarm = new ArrayList<DataRowImpl>();
            String key = BsUtils.getKey(storeLowerDataRow, locStrings);
            // locCollect is not updated as new alarms are queued, so two shortage rows with the
            // same unmatched key each produce their own insert.
            if (locCollect.get(key) != null) dsSubAlarm = locCollect.get(key);
            if (dsSubAlarm == null || dsSubAlarm.isEmpty()) {
                //将数据加入到集合中
                DataRow addRow = DataRowImpl.create();
                addRow.setString("alarm_log_id", uuidHelper.next());
                addRow.addAll(storeLowerDataRow);
                addRow.setInt("alarm_log_stat", 0);
                // The server time is fetched again for each new row rather than once per run.
                addRow.setDate("alarm_bdate", masterDaoHelper.getServerDateTime());
                addList.add(addRow);
            } else {
                //说明有数据
                dsSubAlarm.forEach(dsSubAlarmRow -> {
                    dsSubAlarmRow.setInt("flg", 1);
                });
            }
        });
        // Alarms still at flg 0 matched no current shortage and are passed on to be closed.
        List<DataRowImpl> updList = dsAlarmDataTable.stream().filter(row -> row.getInt("flg") == 0)
                .collect(Collectors.toList());
        //数据清空
        this.updateDsAlarmData(updList);
        if (!addList.isEmpty()) {
            // New alarms are inserted in batches of 5000 rows.
            List<List<DataRow>> lists = BsUtils.splitList(addList, 5000);
            for (List<DataRow> list : lists) {
                masterDaoHelper.insertTable("wms_alarm_log", list);
            }
        }
    }

    /**
     * Delegates to the list overload only when the table has rows.
     */
    private void updateDsAlarmData(DataTable dsAlarmDataTable) {
        if (dsAlarmDataTable.isNotEmpty()) {
            this.updateDsAlarmData(dsAlarmDataTable.getRows());
        }
    }

    /**
     * Alarms already in state 1 are skipped. Each remaining one becomes an update row carrying its
     * id and current state under old_ keys, with the new state 1 and the server time as end date.
     * These rows are written in batches of 1000.
     */
    private void updateDsAlarmData(List<DataRowImpl> dsAlarmDatas) {
        if (!dsAlarmDatas.isEmpty()) {
            List<DataRow> updList = new ArrayList<>();
            dsAlarmDatas.forEach(row -> {
                if (1 != row.getInt("alarm_log_stat")) {
                    DataRow updRow = DataRowImpl.create();
                    updRow.setObject("old_alarm_log_id", row.getString("alarm_log_id"));
                    updRow.setObject("alarm_log_stat", 1);
                    updRow.setObject("old_alarm_log_stat", row.getObject("alarm_log_stat"));
                    updRow.setObject("alarm_edate", masterDaoHelper.getServerDateTime());
                    updList.add(updRow);
                }
            });
            if (!updList.isEmpty()) {
                List<List<DataRow>> lists = BsUtils.splitList(updList, 1000);
                for (List<DataRow> list : lists) {
                    masterDaoHelper.updateTable("wms_alarm_log", list);
                }
            }
        }
    }

    @Override
    protected DataTable getTbAllMoData(DataRow lowParams) {
        DataRow queryParams = DataRowImpl.create();
        // Works on a copy of the caller's parameters, so binding pl_code_list below leaves
        // lowParams without that key.
        queryParams.addAll(lowParams);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.* \n");
        querySql.append(" ,b.pl_code,b.std_cy \n");
        querySql.append(" ,case when e.phase_prm_value is null then N'0' else e.phase_prm_value end bsp0001 \n");
        querySql.append(" ,f.pl_name,g.mtrl_name prod_name,g.mtrl_desc prod_desc \n");
        querySql.append(" ,min(a.created_date) over() bof_date \n");
        querySql.append(" from bs_mo a \n");
        querySql.append(" inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        querySql.append(" inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code \n");
        querySql.append(" left join bs_phase_prm e on a.org_code=e.org_code and a.phase_code=e.phase_code \n");
        querySql.append(" and e.phase_prm_code=:bsp0001 \n");
        querySql.append(" left join bs_pl f on a.org_code=f.org_code and b.pl_code=f.pl_code \n");
        querySql.append(" left join bs_mtrl g on a.org_code=g.org_code and a.prod_code=g.mtrl_code \n");
        querySql.append(" where a.org_code =:org_code \n");
        querySql.append(" and a.mo_stat in (2,3) \n");
        querySql.append(" and a.mo_mp_stat in (1,2) \n");
        querySql.append(" and c.phase_type = 5 \n");
        if (queryParams.existsAndNotEmpty("phase_code_group")) {
            querySql.append(" and a.phase_code in (:phase_codes) \n");
        }
        if (queryParams.existsAndNotEmpty("pl_code_group")) {
            querySql.append(" and b.pl_code in (:pl_code_list) \n");
        }
        if (queryParams.existsAndNotEmpty("mo_code")) {
            querySql.append("and a.mo_code =:mo_code \n");
        }
        DataTable tbAllMo = new DataTable();
        // pl_code_group holds lists of line codes. Each inner list is bound as pl_code_list and
        // queried separately, and the results are merged into one table.
        if (queryParams.existsAndNotEmpty("pl_code_group")) {
            List<List<String>> plCodeGroup = queryParams.getObject("pl_code_group", List.class);

            for (List<String> plCodes : plCodeGroup) {
                queryParams.setObject("pl_code_list", plCodes);
                tbAllMo.mergeDataTable(masterDaoHelper.select(querySql.toString(), queryParams));
            }
        } else {
            tbAllMo.mergeDataTable(masterDaoHelper.select(querySql.toString(), queryParams));
        }

        return tbAllMo;
    }
}
