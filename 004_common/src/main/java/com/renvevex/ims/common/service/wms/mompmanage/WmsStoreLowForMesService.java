/*
 * Serves stock-shortage warnings to MES and keeps the wms_alarm_log table in line with current
 * shortages. wmsBillWarnForMes returns audited material-prep documents that are still open.
 * wmsMoWarnForMes collects in-production orders, each with its first recent issue, and passes them
 * to getMoLowerData for per-item shortages. wmsStoreAlarmLogForMes loads an org's open alarm rows
 * and marks the ones matched by a current shortage from wmsStoreLowerForMes. It then closes the
 * unmarked rows and inserts shortages that have no row yet. Every query, insert and update goes
 * through masterDaoHelper, and timestamps come from the database server clock.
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
 * 库存限额预警for MES
 */
public class WmsStoreLowForMesService extends BaseWmsStoreLowWarnForMesService {

    /**
     * 套料待备料汇总表数据预警
     *
     * @param inParams 入参主要信息
     * @return 数据 DataTable
     */
    public DataTable wmsBillWarnForMes(DataRow inParams) {
        // aorg_codes is checked before anything else because it feeds the org_code_list bind used
        // by both halves of the union query.
        checkCollectionExistAndNotNull(inParams, "aorg_codes");
        String querySql = this.getQueryBillWarnDataSql();
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_code_list", inParams.getObject("aorg_codes"));
        // phase_type 1 marks in-production phases (see the same bind in getQueryDsMoDataSql), and
        // both document kinds must be audited (status 2).
        queryParams.setInt("phase_type", 1);
        queryParams.setInt("aux_stat", 2);// 已审核
        queryParams.setObject("pmn_audit_stat", 2);
        // 只选择套料和原料单
        List<Integer> auxTypeList = new ArrayList<>();
        // The SQL maps aux_type 2 to wave_ref_type 7 and any other listed type, here only 3, to 9.
        auxTypeList.add(2);// 套料
        auxTypeList.add(3);// 原料单
        queryParams.setObject("aux_type_list", auxTypeList);
        List<Integer> pmnMpStatList = new ArrayList<>();
        // Only the prep document branch (wms_mn) uses this list, keeping documents that are not
        // yet prepared or only partly prepared.
        pmnMpStatList.add(0);// 未备料
        pmnMpStatList.add(1);// 部分备料
        queryParams.setObject("pmn_mp_stat_list", pmnMpStatList);
        return masterDaoHelper.select(querySql, queryParams);
    }

    /**
     * Both union branches yield the same eight columns: global_id, org_code, pmn_code,
     * wave_ref_type, mo_code, mtrl_cn, audit_qty, audit_uncmp_qty. The inner joins to the
     * per-document aggregates drop any document with no material lines. In the second branch the
     * uncompleted quantity is the total tn_qty minus the sum of (lpn_init_qty - bk_qty), or minus
     * 0 when no lpn rows exist. For example, tn_qty totalling 100 and one lpn row with 60 initial
     * and 10 returned gives 100 - 50 = 50.
     */
    private String getQueryBillWarnDataSql() {
        return " with tmp_aux as ( \n" +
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
                "),\n"
                +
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
    }

    /**
     * 生产任务超期未领预警
     * 参数:
     * 1. aorg_codes 工厂
     * 2. amtrl_mp_stats 需求满足状态
     * 3. aphase_codes 工段
     *
     * @param inParams 入参信息
     * @return DataRow
     */
    public DataRow wmsMoWarnForMes(DataRow inParams) {
        // The caller gets a row holding one key, mo_lower_data, with the per-item shortage table.
        DataRow result = DataRowImpl.create();
        // 1.获取符合条件的DS订单号 （只取在制单据）
        DataTable dsMo = this.getQueryDsMoDataSql(inParams);
        // 2. 获取订单汇总各子项欠领
        DataRow queryMoLowerParams = DataRowImpl.create();
        // The whole order table is passed as an object, and warn_type "mes" goes to getMoLowerData
        // with it.
        queryMoLowerParams.setObject("ds_mo", dsMo);
        queryMoLowerParams.setString("warn_type", "mes");
        DataTable moLowerData = this.getMoLowerData(queryMoLowerParams);
        result.setObject("mo_lower_data", moLowerData);
        return result;
    }

    /**
     * Builds and runs the order query in two CTEs. tmp_mo holds the filtered orders with phase,
     * schedule, line, product and customer details, plus the phase parameter wmsp0022, which is
     * null when no such parameter row exists. tmp_bl holds the issue row with the smallest mn_inc
     * per order within the date window. The final select left-joins the issue data, so orders with
     * no issue in the window still appear, with null fout_* columns.
     */
    private DataTable getQueryDsMoDataSql(DataRow inParams) {
        // 查询在制订单及其首次发料信息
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
        // Optional filters are added to the SQL text only when the matching input is present, and
        // the binds below are set under the same conditions so every placeholder has a value.
        if (inParams.existsAndNotNull("aphase_codes")) {
            querySql.append(" and b.phase_code in (:phase_code_list) \n");
        }
        if (inParams.existsAndNotNull("amtrl_mp_stats")) {
            querySql.append(" and a.mtrl_mp_stat in (:mtrl_mp_stat_list) \n");
        }
        querySql.append(" ), \n");
        querySql.append(" tmp_bl as ( \n");
        querySql.append(" select org_code,mn_code mo_code,mn_out_date ,mn_out_by \n");
        querySql.append(" from bs_mn_lpn x inner join ( select min(mn_inc) min_mn_inc from bs_mn_lpn a \n");
        querySql.append(" where exists(select 1 from tmp_mo x where a.org_code=x.org_code and a.mn_code=x.mo_code) \n");
        // min(mn_inc) per org and order picks the earliest issue row. Its date and user become
        // fout_date and fout_by.
        querySql.append(" and a.mn_out_date >=:mn_out_date group by org_code,mn_code ) y on x.mn_inc=y.min_mn_inc ) \n");
        querySql.append(" select a.*, \n");
        querySql.append(" b.mn_out_date fout_date,");
        querySql.append(" mn_out_by fout_by, \n");
        querySql.append(" c.user_name fout_by_name \n");
        querySql.append(" from tmp_mo a left join tmp_bl b on a.org_code=b.org_code and a.mo_code = b.mo_code \n");
        querySql.append(" left join ims_user c on b.mn_out_by=c.user_code \n");

        // The check runs after the SQL text is built but before any bind is read from the input.
        checkCollectionExistAndNotNull(inParams, "aorg_codes");


        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_code_list", inParams.getObject("aorg_codes"));
        queryParams.setString("wmsp0022", "wmsp0022");// 设置超期交料天数 param_code
        queryParams.setInt("phase_type", 1);// 查询在制
        queryParams.setString("is_over", "n");
        queryParams.setString("is_cancel", "n");
        // Issues are counted only from 180 days before the server time onward.
        queryParams.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));// 只查180天内的发料
        // 订单状态
        List<Integer> moStatList = new ArrayList<>();
        // Only orders with mo_stat 1 or 5 are taken.
        moStatList.add(1);
        moStatList.add(5);
        queryParams.setObject("mo_stat_list", moStatList);
        if (inParams.existsAndNotNull("amtrl_mp_stats")) {
            queryParams.setObject("mtrl_mp_stat_list", inParams.getObject("amtrl_mp_stats"));
        }

        DataTable dsMoData = new DataTable();
        if (inParams.existsAndNotNull("aphase_codes")) {
            List<String> phaseList = inParams.getObject("aphase_codes", List.class);
            // Phase codes are queried in groups of 50, reusing the same queryParams and
            // overwriting phase_code_list each time. For example, 120 codes run three queries of
            // 50, 50 and 20 rows of codes, and the results are merged into one table.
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
     * 写预警
     *
     * @param params org_code
     */
    @MasterTransactional
    public void wmsStoreAlarmLogForMes(DataRow params) {
        // org_code is required. It is the only input the queries below read.
        checkHelper.checkParams(params, "org_code", 3L);

        // 查询180天内未关闭的预警记录
        params.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180))
                .setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // The window runs from 180 days back to one day ahead of server time. The two bounds are
        // written into the caller's params row and bound from there.
        StringBuilder query = new StringBuilder();
        // Each loaded alarm gets a flg of 0. Alarms still matched by a current shortage are set to
        // 1 later, and only the rows left at 0 are closed.
        query.append(" select a.*,0 flg from wms_alarm_log a \n");
        query.append(" where a.org_code=:org_code and a.alarm_log_stat=0 and a.created_date between :before_date and :after_date\n");
        query.append(" and exists (select 1 from bs_phase b where a.phase_code =b.phase_code and a.org_code =b.org_code and phase_type=1 )\n");
        DataTable dsAlarmDataTable = masterDaoHelper.select(query.toString(), params);

        // 根据组织查找订单
        query = new StringBuilder();
        // Only the emptiness of this result is used. It decides whether any in-production order
        // with mo_stat 2 or 3 and include_pos 1 still exists for the org.
        query.append("select mo_code\n");
        query.append("from bs_mo\n");
        query.append("where org_code=:org_code and mo_stat in(2,3) and include_pos=1\n");
        query.append("and exists (\n");
        query.append("  select 1 from bs_phase where bs_phase.phase_code =bs_mo.phase_code \n");
        query.append("  and bs_phase.org_code =bs_mo.org_code and bs_phase.phase_type=1\n");
        query.append(")\n");
        DataTable bsMoDataTable = masterDaoHelper.select(query.toString(), params);

        // With no such order, every open alarm loaded above is closed and no new alarms are
        // written.
        if (bsMoDataTable.isEmpty()) {
            // 没有有效需求，将预警信息状态变更为关闭
            this.updateDsAlarmData(dsAlarmDataTable);
        } else {
            // 查询库存缺口
            DataRow inParams = DataRowImpl.create();

            inParams.setString("aorg_code", params.getString("org_code"));
            // The shortage lookup takes a single org under aorg_code, unlike the list form used by
            // the other queries.
            DataRow lowResult = this.wmsStoreLowerForMes(inParams);
            if (lowResult.existsAndNotNull("store_lower_data")) {
                // 合并预警信息
                DataTable storeLowerData = lowResult.getObject("store_lower_data", DataTable.class);
                // Runs when shortages exist. It reconciles them with the open alarms, closing
                // stale rows and inserting new ones.
                this.getAlarmLogDataForStoreLowerData(storeLowerData, dsAlarmDataTable);
            } else {
                // 没有缺口，将预警信息中的状态变更为关闭
                this.updateDsAlarmData(dsAlarmDataTable);
            }
        }
    }

    /**
     * 对比预警数据与库里的预警记录，新增新的预警，关闭已不存在的预警
     *
     * @param storeLowerDataTable 预警数据
     * @param dsAlarmDataTable    库里的预警数据
     */
    private void getAlarmLogDataForStoreLowerData(DataTable storeLowerDataTable, DataTable dsAlarmDataTable) {
        // Holds the new alarm rows to insert after the loop.
        List<DataRow> addList = new ArrayList<>();
        // wms_alarm_log表中根据一下字段来判断是否能唯一确定一条记录
        String[] locStrings = new String[]{"mo_code", "pl_code", "wp_code", "wu_code", "dev_code", "main_code"};
        // 按照订单、线别、工序、单元、设备、物料的组合根据分组
        Map<String, List<DataRowImpl>> locCollect = dsAlarmDataTable.stream().collect(Collectors.groupingBy(row ->
                BsUtils.getKey(row, locStrings)));
        // 预警结果集循环与数据库对比
        storeLowerDataTable.forEach(storeLowerDataRow -> {
            // Starts empty, so a shortage whose key has no group in locCollect falls through to
            // the insert branch.
            List<DataRowImpl> dsSubAlarm = new ArrayList<>();
            String key = BsUtils.getKey(storeLowerDataRow, locStrings);
            if (locCollect.get(key) != null) {
                dsSubAlarm = locCollect.get(key);
            }
            // 已在数据库里的标记flg=1，否则是新的预警数据，将其数据添加到列表中
            if (dsSubAlarm != null && !dsSubAlarm.isEmpty()) {
                // Every stored alarm sharing the key is kept open, including duplicates with the
                // same key.
                dsSubAlarm.forEach(dsSubAlarmRow -> dsSubAlarmRow.setInt("flg", 1));
            } else {
                DataRow addRow = DataRowImpl.create();
                // A new alarm gets a fresh id, then every column of the shortage row, then open
                // status 0 and a start time from the server clock.
                addRow.setString("alarm_log_id", uuidHelper.next());
                addRow.addAll(storeLowerDataRow);
                addRow.setInt("alarm_log_stat", 0);
                addRow.setDate("alarm_bdate", masterDaoHelper.getServerDateTime());
                addList.add(addRow);
            }
        });
        // 更新flg=0的数据
        List<DataRowImpl> updList = dsAlarmDataTable.stream().filter(row -> row.getInt("flg") == 0).collect(Collectors.toList());
        this.updateDsAlarmData(updList);
        if (!addList.isEmpty()) {
            // Inserts are sent in batches of 5000 rows. For example, 12000 rows go as 5000, 5000
            // and 2000.
            List<List<DataRow>> lists = BsUtils.splitList(addList, 5000);// 切割，防止数据太多，sql有大量实参
            for (List<DataRow> list : lists) {
                masterDaoHelper.insertTable("wms_alarm_log", list);
            }
        }
    }

    /**
     * 更新DS表预警数据
     *
     * @param dsAlarmDataTable DS表预警数据
     */
    private void updateDsAlarmData(DataTable dsAlarmDataTable) {
        // Table overload. It skips an empty table and otherwise delegates to the list version with
        // the table's rows.
        if (dsAlarmDataTable.isNotEmpty()) {
            this.updateDsAlarmData(dsAlarmDataTable.getRows());
        }
    }

    /**
     * 更新需处理数据
     *
     * @param dsAlarmDatas 列表
     */
    private void updateDsAlarmData(List<DataRowImpl> dsAlarmDatas) {
        if (!dsAlarmDatas.isEmpty()) {
            List<DataRow> updList = new ArrayList<>();
            dsAlarmDatas.forEach(row -> {
                // Rows already at status 1 are skipped. The alarm query loads only status 0 rows,
                // so this matters only for other callers.
                if (1 != row.getInt("alarm_log_stat")) {
                    DataRow updRow = DataRowImpl.create();
                    // The row's current id and status go under old_ keys next to the new values
                    // (status 1 and alarm_edate) in the row given to updateTable.
                    updRow.setObject("old_alarm_log_id", row.getString("alarm_log_id"));
                    updRow.setObject("alarm_log_stat", 1);
                    updRow.setObject("old_alarm_log_stat", row.getObject("alarm_log_stat"));
                    updRow.setObject("alarm_edate", masterDaoHelper.getServerDateTime());
                    updList.add(updRow);
                }
            });
            if (!updList.isEmpty()) {
                // For example, 2500 rows are updated in batches of 1000, 1000 and 500.
                List<List<DataRow>> lists = BsUtils.splitList(updList, 1000);// 分批更新，每批最多1000条
                for (List<DataRow> list : lists) {
                    masterDaoHelper.updateTable("wms_alarm_log", list);
                }
            }
        }
    }
}
