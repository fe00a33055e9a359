/*
 * Builds an IPQC patrol-inspection alert board. A base query lists open bs_mo rows whose product
 * has an inspection type of 1 (by duration) or 2 (by quantity), and afterSelect replaces those
 * rows with alert rows built product by product. beforeSelect must bind the organization list and
 * a 180-day cutoff before the base query runs. For each org and product group, the qcsp0002 phase
 * parameter chooses between an mo-level query and a process-level query. Duration cases are costed
 * against work calendars through getWorksLongTime and then filtered by setDsToResult, while
 * quantity cases are filtered inside their SQL. The tables for each product are merged back into
 * the original table and given display strings.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ims_qc_ipqc_alert_report_board[IPQC过程巡检工序警示看板]
 */
@DataModel(value = "qc/qcIpqcAlertReportBoard")
public class QcIpqcAlertReportBoardModel extends QueryDataModel {

    /**
     * Supplies the server clock used for the 180-day cutoff and for open tf_date values, and runs
     * every ad hoc query in afterSelect.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    /**
     * Read only for the qcsp0002 phase parameter of each row's org_code and phase_code; a result
     * of exactly 1 sets the route flag in afterSelect.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Returns calendar detail rows carrying b_ofdate, e_ofdate, times and time_type for a line
     * code or pt code over a requested date range.
     */
    @Autowired
    private BsService bsService;

    /**
     * Registers the model code and the base select. The named parameters org_power_list and date1
     * are left unbound here and must be supplied by beforeSelect, or the query cannot run.
     */
    public QcIpqcAlertReportBoardModel() {
        // 模型基本信息
        setModelCode("qc_ipqc_alert_report_board");

        //查询SQL
        StringBuilder sql = new StringBuilder();
        // global_id, mo_code, phase_code and the product columns feed the grouping in afterSelect;
        // after the rebuild, the board rows come from the ad hoc queries instead.
        sql.append("select b.global_id ,b.org_code ,b.mo_code ,b.prod_code ,b.phase_code ,a.mtrl_name prod_name,a.mtrl_desc prod_desc,\n");
        // The three empty-string columns only reserve ipqc_itv_std, ipqc_theory and ipqc_reality;
        // afterSelect overwrites them with display values for each rebuilt row.
        sql.append(" qm.ipqc_tqty ,qm.ipqc_dpart,qm.ipqc_type,'' ipqc_itv_std,'' ipqc_theory,'' ipqc_reality \n");
        sql.append("from bs_mo b \n");
        // The inner join keeps only products that have a qc_mtrl setting, so an order for a
        // product without one never reaches the board.
        sql.append(" inner join qc_mtrl qm on qm.org_code =b.org_code and qm.mtrl_code =b.prod_code \n");
        sql.append("left join bs_mtrl a on b.org_code =a.org_code and b.prod_code =a.mtrl_code  \n");
        sql.append("where 1=1 and qm.ipqc_type in (1,2) and qm.is_valid =N'y' \n");
        // Only orders that are not cancelled, not over and at mo_stat 2 are listed, and each such
        // order can appear once for each row bs_mo holds for it.
        sql.append("and b.is_cancel =N'n' and b.is_over =N'n' and b.mo_stat =2 \n");
        sql.append("and b.org_code in (:org_power_list) and b.created_date >=:date1 \n");
        setBaseSelectSql(sql.toString());

        //更新表名
        setTableName("qc_cl");
    }

    /**
     * Binds the two parameters that the base SQL leaves open. Both are recomputed on every select,
     * so the 180-day window moves with the server clock instead of staying fixed at model
     * creation.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        //限制本组织或下级组织代码
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        //限制日期,180天
        fixedParams.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
    }

    /**
     * Only the mainlist select is rebuilt; every other select model keeps the base query rows
     * untouched.
     */
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        // An empty base result skips all the work, so the table is returned with no rows.
        if (dataTable.isNotEmpty()) {
            //主结果集按组织和工号分组
            Map<String, List<DataRow>> prodGroup = dataTable.stream().collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"org_code", "prod_code"})));
            // Rows are cleared only after grouping, because prodGroup still holds them. From here
            // on, dataTable is refilled only from resultMap, so a group that yields no result
            // table adds nothing to the board.
            dataTable.clearRows();
            //每个工号下流转卡查询结果集，最后拼接返回
            Map<String, DataTable> resultMap = new HashMap<>();
            //工号下按巡检数量的mo工单集合，一个工号一个list
            Map<String, List<DataRow>> dsIqpcTqtyMap = new HashMap<>();
            //工号下按巡检时长的mo工单集合，一个工号一个list
            Map<String, List<DataRow>> dsIqpcDpartMap = new HashMap<>();
            // Each key is the combined org_code and prod_code value built by BsUtils.getKey, so
            // the same product in two organizations is handled as two separate groups.
            Set<String> keySet = prodGroup.keySet();
            // 遍历主结果集，获取每个工号下的mo工单和巡检方式
            for (String prodCode : keySet) {
                //工单号集合
                List<String> moList = new ArrayList<>();
                // A single list is shared by whichever of the two maps receives this group, and
                // put stores that same list again each time. moList mirrors it, so a mo_code
                // already seen in an earlier row of the group is skipped.
                List<DataRow> dsProdMos = new ArrayList<>();
                //定义一个参数表示该工号下是否启用工艺版本
                boolean isMo = false;
                // Every row of the group is examined, but the choice between duration and quantity
                // is read from the first row of the group, not from the current row. isMo ends up
                // holding the qcsp0002 result of the last row, and that value alone decides the
                // branch below. For example, rows whose phases give 1 and then 0 leave isMo false.
                for (DataRow dsProdMo : prodGroup.get(prodCode)) {
                    //先判断该工号下，工单对应工序的工序参数qcsp0002是否启用，表示在工序节点是否启用工艺路线
                    int qcsp0002 = bsPhasePrmService.getInt(dsProdMo.getString("org_code"), dsProdMo.getString("phase_code"), "qcsp0002", false);
                    // Any value other than 1, such as 0 or 2, goes to the else branch. Its list
                    // building is identical, so the two branches differ only in the isMo value
                    // they leave behind.
                    if (qcsp0002 == 1) {
                        //启用工艺路线
                        isMo = true;
                        //判断具体是按巡检时长还是按数量
                        if (1 == prodGroup.get(prodCode).get(0).getInt("ipqc_type")) {
                            //按巡检时长
                            if (!dsIqpcDpartMap.containsKey(prodCode)) {
                                dsProdMos.add(dsProdMo);
                                dsIqpcDpartMap.put(prodCode, dsProdMos);
                                moList.add(dsProdMo.getString("mo_code"));
                            } else {
                                //去重判断
                                if (!moList.contains(dsProdMo.getString("mo_code"))) {
                                    dsProdMos.add(dsProdMo);
                                    dsIqpcDpartMap.put(prodCode, dsProdMos);
                                    moList.add(dsProdMo.getString("mo_code"));
                                }
                            }
                        } else {
                            //按数量
                            if (!dsIqpcTqtyMap.containsKey(prodCode)) {
                                dsProdMos.add(dsProdMo);
                                dsIqpcTqtyMap.put(prodCode, dsProdMos);
                                moList.add(dsProdMo.getString("mo_code"));
                            } else {
                                if (!moList.contains(dsProdMo.getString("mo_code"))) {
                                    dsProdMos.add(dsProdMo);
                                    dsIqpcTqtyMap.put(prodCode, dsProdMos);
                                    moList.add(dsProdMo.getString("mo_code"));
                                }
                            }
                        }
                        continue;
                    } else {
                        //未启用工艺路线
                        isMo = false;
                        //判断具体是按巡检时长还是按数量
                        if (1 == prodGroup.get(prodCode).get(0).getInt("ipqc_type")) {
                            //按巡检时长
                            if (!dsIqpcDpartMap.containsKey(prodCode)) {
                                dsProdMos.add(dsProdMo);
                                dsIqpcDpartMap.put(prodCode, dsProdMos);
                                moList.add(dsProdMo.getString("mo_code"));
                            } else {
                                //去重判断
                                if (!moList.contains(dsProdMo.getString("mo_code"))) {
                                    dsProdMos.add(dsProdMo);
                                    dsIqpcDpartMap.put(prodCode, dsProdMos);
                                    moList.add(dsProdMo.getString("mo_code"));
                                }
                            }
                        } else {
                            //按数量
                            if (!dsIqpcTqtyMap.containsKey(prodCode)) {
                                dsProdMos.add(dsProdMo);
                                dsIqpcTqtyMap.put(prodCode, dsProdMos);
                                moList.add(dsProdMo.getString("mo_code"));
                            } else {
                                if (!moList.contains(dsProdMo.getString("mo_code"))) {
                                    dsProdMos.add(dsProdMo);
                                    dsIqpcTqtyMap.put(prodCode, dsProdMos);
                                    moList.add(dsProdMo.getString("mo_code"));
                                }
                            }
                        }
                    }
                }
                if (moList.isEmpty()) {
                    continue;
                }
                // The route branch works at the mo level and matches cards whose qc_wp_code is
                // null. The else branch works per process wp_code and work unit, and matches cards
                // that have a qc_wp_code.
                if (isMo) {
                    //启用工艺路线按巡检时长
                    if (1 == prodGroup.get(prodCode).get(0).getInt("ipqc_type")) {
                        //根据mo_code获取流转卡信息，同一工单只取最近的一条
                        String dpartSql = " with temp_cl as (\n" +
                                "select * from (\n" +
                                "select qc.org_code ,qc.cl_code,qc.cl_stat,qc.mo_code,qc.ol_count ,qc.qc_wp_code ,qc.wu_code ,qc.created_by ,qc.created_date,\n" +
                                "row_number()over (partition by qc.org_code,qc.mo_code order by created_date desc) as rn from qc_cl qc \n" +
                                "where 1=1 and qc.lau_type =6 and qc.ipqc_type =1 \n" +
                                "and qc.ipqc_dpart =:ipqc_dpart \n" +
                                "and qc.org_code =:org_code and qc.mtrl_code =:prod_code and qc.mo_code in (:ds_mo_code) and qc.qc_wp_code is null) u where u.rn=1\n" +
                                " ),\n" +
                                " temp_mo as (\n" +
                                " select b.pt_code,b.org_code ,b.mo_code ,b.prod_code ,b.cust_code ,case when mp.tb_date is null  then mp.created_date  else mp.tb_date end tb_date ,mp.tf_date ,mp.pl_code,bp.pt_name \n" +
                                "from bs_mo b \n" +
                                "inner join bs_mo_prog mp on mp.org_code =b.org_code and mp.mo_code =b.mo_code and mp.tf_code is null\n" +
                                " left join bs_pt bp on bp.org_code =b.org_code and bp.pt_code =b.pt_code \n" +
                                "where 1=1 and b.org_code =:org_code and b.prod_code =:prod_code and b.mo_code in (:ds_mo_code)\n" +
                                "and b.created_date >=:date1\n" +
                                ")\n" +
                                "select t.*,cust.cust_name ,cl.cl_code,cl.cl_stat,cl.ol_count,cl.created_by,cl.created_date,:ipqc_dpart ipqc_dpart,\n" +
                                " :ipqc_type ipqc_type,bm.mtrl_name prod_name,bm.mtrl_desc prod_desc,pl.pl_name,\n" +
                                " r.org_name ,vcn.created_name\n" +
                                " from temp_mo t\n" +
                                " left join temp_cl cl on cl.org_code=t.org_code and cl.mo_code=t.mo_code\n" +
                                " left join bs_mtrl bm on bm.org_code =t.org_code and bm.mtrl_code=t.prod_code \n" +
                                "left join bs_pl pl on pl.org_code =t.org_code and pl.pl_code=t.pl_code \n" +
                                " left join bs_cust cust on cust.cust_code =t.cust_code\n" +
                                " left join ims_org r on r.org_code =t.org_code \n" +
                                " left join vi_created_name vcn on vcn.user_code = cl.created_by\n";

                        // The mo list is bound as the IN list. The scalar values come from the
                        // first stored row, which is always the first row of the group.
                        DataRow checkParams = DataRowImpl.create();
                        checkParams.setObject("ds_mo_code", moList);
                        //限制日期,180天
                        checkParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
                        // The card filter in temp_cl uses this ipqc_dpart, so a newer card saved
                        // under a different standard is not counted for this product.
                        checkParams.setObject("ipqc_dpart", dsIqpcDpartMap.get(prodCode).get(0).getObject("ipqc_dpart"));
                        checkParams.setObject("org_code", dsIqpcDpartMap.get(prodCode).get(0).getObject("org_code"));
                        checkParams.setObject("prod_code", dsIqpcDpartMap.get(prodCode).get(0).getObject("prod_code"));
                        checkParams.setObject("ipqc_type", dsIqpcDpartMap.get(prodCode).get(0).getObject("ipqc_type"));
                        // temp_cl keeps only the newest duration card per org and mo_code (rn = 1
                        // by created_date descending). temp_mo yields one row per open progress
                        // row, with tb_date falling back to created_date, so an order with three
                        // open progress rows returns three rows that all join the same card.
                        DataTable dsMoInfo = masterDaoHelper.select(dpartSql, checkParams);
                        // 实际时长，理论时长，巡检标准，
                        //结果集
                        DataTable dsToResult = new DataTable();
                        // Rows with a pl_code are timed against that line's calendar. Rows without
                        // one are timed against the calendar of their pt_code.
                        DataTable dsMoWpPtInfo = new DataTable();
                        DataTable dsMoWpPlInfo = new DataTable();
                        //计算时间
                        for (DataRowImpl dsInfo : dsMoInfo.getRows()) {
                            //如果tf_date为空，则用服务器当前时间,并且要区分pl_code为空的，为空的表示移交的，反之就是报工的
                            if (dsInfo.isNull("tf_date")) {
                                // An unfinished progress row is treated as running until now, so
                                // both its span and the calendar range requested below reach the
                                // current server time.
                                dsInfo.setDate("tf_date", masterDaoHelper.getServerDateTime());
                            }
                            //核算时间字段为pl是报工时间,pt是移交时间
                            //移交
                            if (dsInfo.isNull("pl_code")) {
                                dsMoWpPtInfo.add(dsInfo);
                            } else {
                                //报工
                                dsMoWpPlInfo.add(dsInfo);
                            }
                        }
                        //报工时间map
                        Map<String, List<DataRow>> plMap = dsMoWpPlInfo.stream().collect(Collectors.groupingBy(dataRow -> dataRow.getString("pl_code")));
                        //移交时间map
                        Map<String, List<DataRow>> ptMap = dsMoWpPtInfo.stream().collect(Collectors.groupingBy(dataRow -> dataRow.getString("pt_code")));
                        Set<String> plCodes = plMap.keySet();
                        //产线的日历
                        Map<String, DataTable> plDataMap = new HashMap<>();
                        Set<String> ptCodes = ptMap.keySet();
                        //人员的日历
                        Map<String, DataTable> ptDataMap = new HashMap<>();

                        //计算日历
                        for (String plCode : plCodes) {
                            // The range for each line runs from the earliest tb_date to the latest
                            // tf_date of all its rows, so a single service call covers every span.
                            // For example, rows from 08:00 to 10:00 and from 09:00 to 12:00
                            // request 08:00 to 12:00.
                            Date minPlTbDate = plMap.get(plCode).get(0).getDate("tb_date");
                            Date maxPlTfDate = plMap.get(plCode).get(0).getDate("tf_date");
                            //计算该plcode最小时间和最大时间
                            for (DataRow row : plMap.get(plCode)) {
                                if (DateTimeUtils.less(row.getDate("tb_date"), minPlTbDate)) {
                                    minPlTbDate = row.getDate("tb_date");
                                }
                                if (DateTimeUtils.less(maxPlTfDate, row.getDate("tf_date"))) {
                                    maxPlTfDate = row.getDate("tf_date");
                                }
                            }
                            //获取此plCode的作业日历明细
                            DataRow calDataParam = DataRowImpl.create();
                            // obj_type 2 is used for line codes here and 1 for pt codes in the
                            // next loop. The org_code sent is the one on the first row of the
                            // group.
                            calDataParam.setInt("obj_type", 2);
                            calDataParam.setString("org_code", plMap.get(plCode).get(0).getString("org_code"));
                            calDataParam.setString("obj_code", plCode);
                            calDataParam.setDate("b_ofdate", minPlTbDate);
                            calDataParam.setDate("e_ofdate", maxPlTfDate);
                            DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                            //只保留time_type为1或者3的数据
                            List<DataRowImpl> adsPartList = calDetailDataSet.stream().filter(d -> d.getInt("time_type") == 1 || d.getInt("time_type") == 3).collect(Collectors.toList());
                            calDetailDataSet.clearRows();
                            // The kept rows are put back into the same DataTable object, which is
                            // then cached by line code for the timing loop.
                            calDetailDataSet.addRows(adsPartList);
                            plDataMap.put(plCode, calDetailDataSet);
                        }
                        //计算人员日历
                        for (String ptCode : ptCodes) {
                            // Repeats the range and filter steps of the line loop, keyed by
                            // pt_code, for the rows that carry no pl_code.
                            Date minPlTbDate = ptMap.get(ptCode).get(0).getDate("tb_date");
                            Date maxPlTfDate = ptMap.get(ptCode).get(0).getDate("tf_date");
                            //计算该ptcode最小时间和最大时间
                            for (DataRow row : ptMap.get(ptCode)) {
                                if (DateTimeUtils.less(row.getDate("tb_date"), minPlTbDate)) {
                                    minPlTbDate = row.getDate("tb_date");
                                }
                                if (DateTimeUtils.less(maxPlTfDate, row.getDate("tf_date"))) {
                                    maxPlTfDate = row.getDate("tf_date");
                                }
                            }
                            //获取此ptCode的作业日历明细
                            DataRow calDataParam = DataRowImpl.create();
                            calDataParam.setInt("obj_type", 1);
                            calDataParam.setString("org_code", ptMap.get(ptCode).get(0).getString("org_code"));
                            calDataParam.setString("obj_code", ptCode);
                            calDataParam.setDate("b_ofdate", minPlTbDate);
                            calDataParam.setDate("e_ofdate", maxPlTfDate);
                            DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                            //只保留time_type为1或者3的数据
                            List<DataRowImpl> adsPartList = calDetailDataSet.stream().filter(d -> d.getInt("time_type") == 1 || d.getInt("time_type") == 3).collect(Collectors.toList());
                            calDetailDataSet.clearRows();
                            calDetailDataSet.addRows(adsPartList);
                            ptDataMap.put(ptCode, calDetailDataSet);
                        }
                        // Line-timed rows are regrouped by mo_code. The calendar is chosen by the
                        // pl_code of each order's first row, so if one order's rows name two
                        // lines, every span is still costed against the first line's calendar.
                        Map<String, List<DataRow>> moMap = dsMoWpPlInfo.stream().collect(Collectors.groupingBy(dataRow -> dataRow.getString("mo_code")));
                        Set<String> moCodes = moMap.keySet();
                        //报工的时间计算
                        for (String moCode : moCodes) {
                            DataTable calDetailDataSet = plDataMap.get(moMap.get(moCode).get(0).getString("pl_code"));
                            //for计算报工情况的时长
                            BigDecimal moWorksTime = BigDecimal.ZERO;
                            for (DataRow row : moMap.get(moCode)) {
                                //获取开始结束之间的时长
                                BigDecimal worksLongTime = getWorksLongTime(row.getDate("tb_date"), row.getDate("tf_date"), calDetailDataSet);
                                moWorksTime = NumberUtils.add(moWorksTime, worksLongTime);
                            }
                            //获取总的时长，分钟转小时
                            moMap.get(moCode).get(0).setObject("works_time", NumberUtils.divide(moWorksTime, 60, 4, RoundingMode.DOWN));
                            // setDsToResult divides works_time directly by us_ol_range. Here
                            // us_ol_range is copied from the product's ipqc_dpart, which was also
                            // echoed into the row by the query.
                            moMap.get(moCode).get(0).setObject("us_ol_range", moMap.get(moCode).get(0).getObject("ipqc_dpart"));
                            // Only the first row of each order is added. An order that has both
                            // line-timed and pt-timed progress rows therefore gives two board
                            // rows, one from each loop.
                            DataRowImpl dataRowImpl = (DataRowImpl) moMap.get(moCode).get(0);
                            //添加到要展示的结果集里
                            dsToResult.add(dataRowImpl);
                        }
                        //移交的时间计算
                        moMap = dsMoWpPtInfo.stream().collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"mo_code"})));
                        moCodes = moMap.keySet();
                        for (String moCode : moCodes) {
                            DataTable calDetailDataSet = ptDataMap.get(moMap.get(moCode).get(0).getString("pt_code"));
                            //for计算移交情况的时长
                            BigDecimal moWorksTime = BigDecimal.ZERO;
                            for (DataRow row : moMap.get(moCode)) {
                                BigDecimal worksLongTime = getWorksLongTime(row.getDate("tb_date"), row.getDate("tf_date"), calDetailDataSet);
                                moWorksTime = NumberUtils.add(moWorksTime, worksLongTime);
                            }
                            //获取总的时长，分钟转小时
                            moMap.get(moCode).get(0).setObject("works_time", NumberUtils.divide(moWorksTime, 60, 4, RoundingMode.DOWN));
                            moMap.get(moCode).get(0).setObject("us_ol_range", moMap.get(moCode).get(0).getObject("ipqc_dpart"));
                            //添加到要展示的结果集里
                            DataRowImpl dataRowImpl = (DataRowImpl) moMap.get(moCode).get(0);
                            dsToResult.add(dataRowImpl);
                        }
                        DataTable table = new DataTable();
                        // setDsToResult copies only the rows that are due into a fresh table. That
                        // table becomes this product's result even when it ends up empty.
                        setDsToResult(dsToResult, table);
                        resultMap.put(prodCode, table);
                    } else {
                        //启用工艺路线按巡检数量查出流转卡对应的结果集
                        //根据mo_code获取流转卡信息，同一工单只取最近的一条
                        String tqtySql = "with temp_cl as (\n" +
                                "select * from (\n" +
                                "select qc.org_code ,qc.cl_code,qc.cl_stat,qc.mo_code,qc.ol_count ,qc.created_by ,qc.created_date,\n" +
                                "row_number()over (partition by qc.org_code,qc.mo_code order by created_date desc) as rn from qc_cl qc \n" +
                                "where 1=1 and qc.lau_type =6 and qc.ipqc_type =2 \n" +
                                "and qc.ipqc_tqty =:ipqc_tqty \n" +
                                "and qc.org_code =:org_code and qc.mtrl_code =:prod_code and qc.mo_code in (:ds_mo_code) and qc.qc_wp_code is null) u where u.rn=1\n" +
                                " ),\n" +
                                " temp_mo as (\n" +
                                " select b.org_code ,b.mo_code ,b.prod_code ,b.cust_code,mp.pl_code,sum(mp.t_qty) t_qty,\n" +
                                " trunc(sum(mp.t_qty) / :ipqc_tqty) to_ol_count,bp.pt_code,bp.pt_name\n" +
                                "from bs_mo b \n" +
                                "left join bs_mo_prog mp on mp.org_code =b.org_code and mp.mo_code =b.mo_code and mp.tf_code is null \n" +
                                " left join bs_pt bp on bp.org_code =b.org_code and bp.pt_code =b.pt_code \n" +
                                "where 1=1 and b.org_code =:org_code and b.prod_code =:prod_code and b.mo_code in (:ds_mo_code)\n" +
                                "and b.created_date >=:date1\n" +
                                "group by b.org_code ,b.mo_code,b.prod_code ,b.cust_code ,mp.pl_code,bp.pt_code,bp.pt_name \n" +
                                ") \n" +
                                "select mo.*,cust.cust_name ,pl.pl_name,\n" +
                                "mo.to_ol_count * :ipqc_tqty ol_qpart,\n" +
                                ":ipqc_tqty ipqc_tqty,:ipqc_type ipqc_type,\n" +
                                "cl.cl_code,cl.created_by,cl.created_date,\n" +
                                "bm.mtrl_name prod_name,bm.mtrl_desc prod_desc,\n" +
                                "r.org_name ,vcn.created_name\n" +
                                "from temp_mo mo\n" +
                                "left join temp_cl cl on cl.org_code=mo.org_code and cl.mo_code=mo.mo_code\n" +
                                "left join bs_mtrl bm on bm.org_code =mo.org_code and bm.mtrl_code=mo.prod_code \n" +
                                "left join bs_pl pl on pl.org_code =mo.org_code and pl.pl_code=mo.pl_code \n" +
                                "left join bs_cust cust on cust.cust_code =mo.cust_code\n" +
                                "left join ims_org r on r.org_code =bm.org_code \n" +
                                "left join vi_created_name vcn on vcn.user_code = cl.created_by \n" +
                                "where to_ol_count > 0 and (cl.ol_count is null or cl.ol_count < to_ol_count \n" +
                                "or (cl.ol_count = to_ol_count and cl.cl_stat !=3)) \n";
                        // The query above sums t_qty over the MO's progress rows with a null
                        // tf_code. Its due count is trunc(sum / ipqc_tqty), and ol_qpart is that
                        // count times ipqc_tqty. For example, 250 pieces at a standard of 100 give
                        // a count of 2 and an ol_qpart of 200. Of rows due at least once, the WHERE keeps rows with no card,
                        // rows with fewer cards than due, and rows with the due count saved but
                        // cl_stat not 3. This is the same rule setDsToResult applies to durations,
                        // so the result goes into resultMap without further filtering. ipqc_tqty
                        // is a divisor there and has to be non-zero.
                        DataRow checkParams = DataRowImpl.create();
                        // In this query ipqc_tqty is bound as a value and is also the divisor
                        // inside the SQL. temp_mo groups by pl_code as well, so an order spread
                        // over two lines gives two rows, each with its own due count. An order
                        // with no open progress has a null sum and fails the to_ol_count > 0 test.
                        checkParams.setObject("ds_mo_code", moList);
                        //限制日期,180天
                        checkParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
                        checkParams.setObject("ipqc_tqty", dsIqpcTqtyMap.get(prodCode).get(0).getObject("ipqc_tqty"));
                        checkParams.setObject("org_code", dsIqpcTqtyMap.get(prodCode).get(0).getObject("org_code"));
                        checkParams.setObject("prod_code", dsIqpcTqtyMap.get(prodCode).get(0).getObject("prod_code"));
                        checkParams.setObject("ipqc_type", dsIqpcTqtyMap.get(prodCode).get(0).getObject("ipqc_type"));
                        DataTable tqtyResult = masterDaoHelper.select(tqtySql, checkParams);
                        // The SQL result is stored as is; setDsToResult is not applied to quantity
                        // rows.
                        resultMap.put(prodCode, tqtyResult);
                    }
                } else {
                    //未启用工艺路线按时长查出每个流转卡对应的结果集合并
                    if (1 == prodGroup.get(prodCode).get(0).getInt("ipqc_type")) {
                        //根据mo_code获取流转卡信息，同一工单工序只取最近的一条
                        String dpartWpSql = "with temp_cl as (\n" +
                                "select * from (\n" +
                                "select qc.org_code ,qc.cl_code,qc.cl_stat,qc.mo_code,qc.ol_count ,qc.qc_wp_code ,qc.wu_code ,qc.ipqc_dpart,qc.created_by ,qc.created_date,\n" +
                                "row_number()over (partition by qc.org_code,qc.mo_code,qc.qc_wp_code,qc.wu_code,qc.ipqc_dpart order by created_date desc) as rn from qc_cl qc \n" +
                                "where 1=1 and qc.lau_type =6 and qc.ipqc_type =1 \n" +
                                "and qc.org_code =:org_code and qc.mtrl_code =:prod_code and qc.mo_code in (:ds_mo_code) and qc.qc_wp_code is not null) u where u.rn=1\n" +
                                " ),\n" +
                                " temp_mo_wp as (\n" +
                                " select b.org_code ,b.mo_code ,b.prod_code ,b.cust_code ,tp.wp_code ,mp.wu_code ,cl.ol_count, cl.cl_stat, cl.cl_code,cl.created_by,cl.created_date,\n" +
                                "case when sched.pl_code is null then wu.pl_code else sched.pl_code end pl_code ,\n" +
                                "b.pt_code ,wu.wu_name , \n" +
                                " case when mp.tb_date is null then mp.created_date  else mp.tb_date end tb_date ,mp.tf_date ,prj.us_ol_range,bp.pt_name \n" +
                                "from bs_mo b \n" +
                                "inner join bs_mo_prog_wp mp on mp.org_code =b.org_code and mp.mo_code =b.mo_code \n" +
                                "inner join bs_mo_tpwp tp on tp.mo_tpwp_id =mp.mo_tpwp_id \n" +
                                "inner join qc_mtrl_prj prj on prj.org_code =b.org_code and prj.mtrl_code =b.prod_code \n" +
                                "and prj.wp_code =tp.wp_code and prj.us_ol ='y' \n" +
                                "left join temp_cl cl on cl.org_code=tp.org_code and cl.mo_code=tp.mo_code and cl.qc_wp_code=tp.wp_code\n" +
                                "and cl.ipqc_dpart=prj.us_ol_range\n" +
                                " and ((cl.wu_code is null and mp.wu_code is null) or (cl.wu_code=mp.wu_code)) \n" +
                                "left join bs_mo_sched sched on sched.org_code =b.org_code and sched.mo_code =b.mo_code \n" +
                                "left join bs_wu wu on wu.org_code =b.org_code and wu.wu_code=mp.wu_code\n" +
                                " left join bs_pt bp on bp.org_code =b.org_code and bp.pt_code =b.pt_code \n" +
                                "where 1=1 and b.org_code =:org_code and b.prod_code =:prod_code and b.mo_code in (:ds_mo_code)\n" +
                                "and b.created_date >=:date1\n" +
                                ")\n" +
                                "select t.*,cust.cust_name ,\n" +
                                " bm.mtrl_name prod_name,bm.mtrl_desc prod_desc,pl.pl_name,\n" +
                                " r.org_name ,vcn.created_name,1 ipqc_type \n" +
                                " from temp_mo_wp t\n" +
                                " left join bs_mtrl bm on bm.org_code =t.org_code and bm.mtrl_code=t.prod_code \n" +
                                " left join bs_cust cust on cust.cust_code =t.cust_code\n" +
                                " left join bs_pl pl on pl.org_code =t.org_code and pl.pl_code=t.pl_code \n" +
                                " left join ims_org r on r.org_code =t.org_code \n" +
                                " left join vi_created_name vcn on vcn.user_code = t.created_by \n";
                        // In this process-level duration query, the standard comes per process
                        // from qc_mtrl_prj.us_ol_range, only for processes with us_ol set to 'y'.
                        // The newest card is matched on mo_code, wp_code, work unit and that
                        // range. The line code falls back from the schedule's pl_code to the work
                        // unit's pl_code. Only org_code, prod_code, the mo list and date1 are
                        // bound, and ipqc_type is the constant 1 in the select.
                        DataTable dsToResult = new DataTable();
                        DataRow checkParams = DataRowImpl.create();
                        checkParams.setObject("ds_mo_code", moList);
                        //限制日期,180天
                        checkParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
                        checkParams.setObject("org_code", dsIqpcDpartMap.get(prodCode).get(0).getObject("org_code"));
                        checkParams.setObject("prod_code", dsIqpcDpartMap.get(prodCode).get(0).getObject("prod_code"));
                        DataTable dsMoWpInfo = masterDaoHelper.select(dpartWpSql, checkParams);
                        // An empty result skips this group, so no entry for it reaches resultMap.
                        // The route branch has no such check and stores an empty table instead.
                        if (dsMoWpInfo.isEmpty()) {
                            continue;
                        }
                        // 实际时长，理论时长，巡检标准，
                        DataTable dsMoWpPtInfo = new DataTable();
                        DataTable dsMoWpPlInfo = new DataTable();
                        //计算时间
                        for (DataRowImpl dsInfo : dsMoWpInfo.getRows()) {
                            //如果tf_date为空，则用服务器当前时间,并且要区分pl_code为空的，为空的表示移交的，反之就是报工的
                            if (dsInfo.isNull("tf_date")) {
                                // As in the route branch, an open tf_date is set to the server
                                // time before the rows are split and the calendar ranges are
                                // computed.
                                dsInfo.setDate("tf_date", masterDaoHelper.getServerDateTime());
                            }
                            //核算时间字段为pl是报工时间,pt是移交时间
                            //移交
                            if (dsInfo.isNull("pl_code")) {
                                dsMoWpPtInfo.add(dsInfo);
                            } else {
                                //报工
                                dsMoWpPlInfo.add(dsInfo);
                            }
                        }
                        //报工时间map
                        Map<String, List<DataRow>> plMap = dsMoWpPlInfo.stream().collect(Collectors.groupingBy(dataRow -> dataRow.getString("pl_code")));
                        //移交时间map
                        Map<String, List<DataRow>> ptMap = dsMoWpPtInfo.stream().collect(Collectors.groupingBy(dataRow -> dataRow.getString("pt_code")));
                        Set<String> plCodes = plMap.keySet();
                        //产线的日历
                        Map<String, DataTable> plDataMap = new HashMap<>();
                        Set<String> ptCodes = ptMap.keySet();
                        //人员的日历
                        Map<String, DataTable> ptDataMap = new HashMap<>();
                        //计算日历
                        for (String plCode : plCodes) {
                            // The calendar fetch mirrors the route branch: the earliest tb_date to
                            // the latest tf_date for each code, obj_type 2 for lines and 1 for pt
                            // codes, and only time_type 1 or 3 rows kept.
                            Date minPlTbDate = plMap.get(plCode).get(0).getDate("tb_date");
                            Date maxPlTfDate = plMap.get(plCode).get(0).getDate("tf_date");
                            //计算该plcode最小时间和最大时间
                            for (DataRow row : plMap.get(plCode)) {
                                if (DateTimeUtils.less(row.getDate("tb_date"), minPlTbDate)) {
                                    minPlTbDate = row.getDate("tb_date");
                                }
                                if (DateTimeUtils.less(maxPlTfDate, row.getDate("tf_date"))) {
                                    maxPlTfDate = row.getDate("tf_date");
                                }
                            }
                            //获取此plCode的作业日历明细
                            DataRow calDataParam = DataRowImpl.create();
                            calDataParam.setInt("obj_type", 2);
                            calDataParam.setString("org_code", plMap.get(plCode).get(0).getString("org_code"));
                            calDataParam.setString("obj_code", plCode);
                            calDataParam.setDate("b_ofdate", minPlTbDate);
                            calDataParam.setDate("e_ofdate", maxPlTfDate);
                            DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                            //只保留time_type为1或者3的数据
                            List<DataRowImpl> adsPartList = calDetailDataSet.stream().filter(d -> d.getInt("time_type") == 1 || d.getInt("time_type") == 3).collect(Collectors.toList());
                            calDetailDataSet.clearRows();
                            calDetailDataSet.addRows(adsPartList);
                            plDataMap.put(plCode, calDetailDataSet);
                        }
                        //计算人员日历
                        for (String ptCode : ptCodes) {
                            Date minPlTbDate = ptMap.get(ptCode).get(0).getDate("tb_date");
                            Date maxPlTfDate = ptMap.get(ptCode).get(0).getDate("tf_date");
                            //计算该ptcode最小时间和最大时间
                            for (DataRow row : ptMap.get(ptCode)) {
                                if (DateTimeUtils.less(row.getDate("tb_date"), minPlTbDate)) {
                                    minPlTbDate = row.getDate("tb_date");
                                }
                                if (DateTimeUtils.less(maxPlTfDate, row.getDate("tf_date"))) {
                                    maxPlTfDate = row.getDate("tf_date");
                                }
                            }
                            //获取此ptCode的作业日历明细
                            DataRow calDataParam = DataRowImpl.create();
                            calDataParam.setInt("obj_type", 1);
                            calDataParam.setString("org_code", ptMap.get(ptCode).get(0).getString("org_code"));
                            calDataParam.setString("obj_code", ptCode);
                            calDataParam.setDate("b_ofdate", minPlTbDate);
                            calDataParam.setDate("e_ofdate", maxPlTfDate);
                            DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                            //只保留time_type为1或者3的数据
                            List<DataRowImpl> adsPartList = calDetailDataSet.stream().filter(d -> d.getInt("time_type") == 1 || d.getInt("time_type") == 3).collect(Collectors.toList());
                            calDetailDataSet.clearRows();
                            calDetailDataSet.addRows(adsPartList);
                            ptDataMap.put(ptCode, calDetailDataSet);
                        }
                        // Each group here is an order, process and work unit combination, so one
                        // order yields one board row per process and unit. The calendar again
                        // comes from the first row's pl_code.
                        Map<String, List<DataRow>> moMap = dsMoWpPlInfo.stream().collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"mo_code", "wp_code", "wu_code"})));
                        Set<String> moCodes = moMap.keySet();
                        //报工的时间计算
                        for (String moCode : moCodes) {
                            DataTable calDetailDataSet = plDataMap.get(moMap.get(moCode).get(0).getString("pl_code"));
                            //for计算报工情况的时长
                            BigDecimal moWorksTime = BigDecimal.ZERO;
                            for (DataRow row : moMap.get(moCode)) {
                                //获取开始结束之间的时长
                                BigDecimal worksLongTime = getWorksLongTime(row.getDate("tb_date"), row.getDate("tf_date"), calDetailDataSet);
                                moWorksTime = NumberUtils.add(moWorksTime, worksLongTime);
                            }
                            //分钟转小时
                            moMap.get(moCode).get(0).setObject("works_time", NumberUtils.divide(moWorksTime, 60, 4, RoundingMode.DOWN));
                            dsToResult.add((DataRowImpl) moMap.get(moCode).get(0));
                        }
                        // Pt-timed rows use the same three-part key as the line-timed rows, so
                        // both loops produce one row per order, process and unit.
                        moMap = dsMoWpPtInfo.stream().collect(Collectors.groupingBy(dataRow -> BsUtils.getKey(dataRow, new String[]{"mo_code", "wp_code", "wu_code"})));
                        moCodes = moMap.keySet();
                        //移交的时间计算
                        for (String moCode : moCodes) {
                            DataTable calDetailDataSet = ptDataMap.get(moMap.get(moCode).get(0).getString("pt_code"));
                            //for计算移交情况的时长
                            BigDecimal moWorksTime = BigDecimal.ZERO;
                            for (DataRow row : moMap.get(moCode)) {
                                //获取开始结束之间的时长
                                BigDecimal worksLongTime = getWorksLongTime(row.getDate("tb_date"), row.getDate("tf_date"), calDetailDataSet);
                                moWorksTime = NumberUtils.add(moWorksTime, worksLongTime);
                            }
                            //分钟转小时
                            moMap.get(moCode).get(0).setObject("works_time", NumberUtils.divide(moWorksTime, 60, 4, RoundingMode.DOWN));
                            dsToResult.add((DataRowImpl) moMap.get(moCode).get(0));
                        }
                        DataTable table = new DataTable();
                        setDsToResult(dsToResult, table);
                        // The filtered table is stored for the product even when no row is due,
                        // which leaves a key with zero rows.
                        resultMap.put(prodCode, table);
                    } else {
                        //未启用工艺路线按巡检数量查出每个流转卡对应的结果集
                        //根据mo_code获取流转卡信息，同一工单工序只取最近的一条
                        String tqtyWpSql = "with temp_cl as (\n" +
                                "select * from (\n" +
                                "select qc.org_code ,qc.cl_code,qc.cl_stat,qc.mo_code,qc.ol_count ,qc.qc_wp_code ,qc.wu_code ,qc.created_by ,qc.created_date,\n" +
                                "row_number()over (partition by qc.org_code,qc.mo_code,qc.qc_wp_code,qc.wu_code order by created_date desc) as rn from qc_cl qc \n" +
                                "where 1=1 and qc.lau_type =6 and qc.ipqc_type =2 \n" +
                                "and qc.ipqc_tqty =:ipqc_tqty \n" +
                                "and qc.org_code =:org_code and qc.mtrl_code =:prod_code and qc.mo_code in (:ds_mo_code) and qc.qc_wp_code is not null) u where u.rn=1\n" +
                                " ),\n" +
                                " temp_mo_wp as (\n" +
                                " select b.org_code ,b.mo_code ,b.prod_code ,b.cust_code ,pg.pl_code,tp.wp_code ,mp.wu_code ,sum(mp.wp_tqty) t_qty,\n" +
                                " trunc(sum(mp.wp_tqty) / :ipqc_tqty) to_ol_count, bp.pt_code, bp.pt_name\n" +
                                "from bs_mo b \n" +
                                "left join bs_mo_prog pg on pg.org_code =b.org_code and pg.mo_code =b.mo_code and pg.tf_code is null \n" +
                                "inner join bs_mo_prog_wp mp on mp.org_code =b.org_code and mp.mo_code =b.mo_code and mp.tf_code is null \n" +
                                "inner join bs_mo_tpwp tp on tp.mo_tpwp_id =mp.mo_tpwp_id \n" +
                                "inner join qc_mtrl_prj prj on prj.org_code =b.org_code and prj.mtrl_code =b.prod_code \n" +
                                "and prj.wp_code =tp.wp_code and prj.us_ol =N'y' \n" +
                                " left join bs_pt bp on bp.org_code =b.org_code and bp.pt_code =b.pt_code \n" +
                                "where 1=1 and b.org_code =:org_code and b.prod_code =:prod_code and b.mo_code in (:ds_mo_code)\n" +
                                "and b.created_date >=:date1\n" +
                                "group by b.org_code ,b.mo_code,b.prod_code ,b.cust_code,pg.pl_code,tp.wp_code ,mp.wu_code,\n" +
                                " bp.pt_code, bp.pt_name \n" +
                                " )\n" +
                                " select t.*,cust.cust_name ,\n" +
                                " t.to_ol_count * :ipqc_tqty ol_qpart,\n" +
                                " :ipqc_tqty ipqc_tqty,:ipqc_type ipqc_type,\n" +
                                " cl.cl_code,cl.created_by,cl.created_date,\n" +
                                " bm.mtrl_name prod_name,bm.mtrl_desc prod_desc,wu.wu_name ,pl.pl_name,r.org_name ,vcn.created_name\n" +
                                " from temp_mo_wp t\n" +
                                " left join temp_cl cl on cl.org_code=t.org_code and cl.mo_code=t.mo_code and cl.qc_wp_code=t.wp_code\n" +
                                " and ((cl.wu_code is null and t.wu_code is null) or (cl.wu_code=t.wu_code)) \n" +
                                " left join bs_mtrl bm on bm.org_code =t.org_code and bm.mtrl_code=t.prod_code \n" +
                                " left join bs_cust cust on cust.cust_code =t.cust_code\n" +
                                "left join bs_pl pl on pl.org_code =t.org_code and pl.pl_code=t.pl_code \n" +
                                " left join bs_wu wu on wu.org_code =t.org_code and wu.wu_code=t.wu_code\n" +
                                " left join ims_org r on r.org_code =t.org_code \n" +
                                " left join vi_created_name vcn on vcn.user_code = cl.created_by \n" +
                                " where to_ol_count > 0 and (cl.ol_count is null or cl.ol_count < to_ol_count \n" +
                                " or (cl.ol_count = to_ol_count and cl.cl_stat !=3)) \n";
                        // The process-level quantity query sums wp_tqty per order, line, process
                        // and work unit. It keeps the newest card per org, order, process and unit
                        // with the same ipqc_tqty, and applies the same due-count filter as the
                        // route quantity query. For example, 340 pieces at a standard of 100 give
                        // a to_ol_count of 3 and an ol_qpart of 300, and a row with cl.ol_count 3
                        // and cl_stat 3 is dropped.
                        DataRow checkParams = DataRowImpl.create();
                        checkParams.setObject("ds_mo_code", moList);
                        //限制日期,180天
                        checkParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
                        checkParams.setObject("ipqc_tqty", dsIqpcTqtyMap.get(prodCode).get(0).getObject("ipqc_tqty"));
                        checkParams.setObject("org_code", dsIqpcTqtyMap.get(prodCode).get(0).getObject("org_code"));
                        checkParams.setObject("prod_code", dsIqpcTqtyMap.get(prodCode).get(0).getObject("prod_code"));
                        checkParams.setObject("ipqc_type", dsIqpcTqtyMap.get(prodCode).get(0).getObject("ipqc_type"));
                        DataTable tqtyWpResult = masterDaoHelper.select(tqtyWpSql, checkParams);
                        // As with the route quantity query, this result is stored unfiltered, and
                        // its ipqc_type comes from the bound parameter.
                        resultMap.put(prodCode, tqtyWpResult);
                    }
                }
            }
            //现在多个结果集需要拼接成一个
            if (!resultMap.isEmpty()) {
                // The tables for each product are appended in resultMap's key order. HashMap sets
                // no fixed order, so the code does not decide the row order on the board.
                Set<String> prodCodes = resultMap.keySet();
                int num = 0;
                for (String prodCode : prodCodes) {
                    if (num == 0) {
                        // Column attributes are taken from the first table only, before its rows
                        // are merged, so every later table is merged into that layout.
                        dataTable.assignedColumnAttribute(resultMap.get(prodCode));
                        num++;
                    }
                    dataTable.mergeDataTable(resultMap.get(prodCode));
                }
                //设置result的总数
                dataTable.setTotalSize(dataTable.size());
                // global_id is filled only for rows that lack the column, from a counter that
                // rises only when it is used, so such rows get 0, 1, 2 and so on. None of the four
                // queries selects global_id.
                long rowNo = 0;
                for (DataRow row : dataTable.getRows()) {
                    if (row.notExists("global_id")) {
                        row.setString("global_id", rowNo++ + "");
                    }
                    if (1 == row.getInt("ipqc_type")) {
                        // For duration rows, each hour value becomes seconds through two
                        // multiplications by 60 before formatting, and longValue drops any
                        // fractional second. For example, an ipqc_dpart of 1.5 gives 5400 seconds,
                        // and a works_time of 2.5000 gives 9000.
                        BigDecimal ipqcDpart = NumberUtils.multiply(row.existsAndNotEmpty("ipqc_dpart") ? row.getNumeric("ipqc_dpart") : BigDecimal.ZERO, 60);
                        ipqcDpart = NumberUtils.multiply(ipqcDpart, 60);
                        String ipqcItvStd = BsUtils.convertToHourMinutesSecond(ipqcDpart.longValue());
                        // ol_hpart is set by setDsToResult. Process quantity rows and missing
                        // values count as zero here.
                        BigDecimal olHpart = NumberUtils.multiply(row.existsAndNotEmpty("ol_hpart") ? row.getNumeric("ol_hpart") : BigDecimal.ZERO, 60);
                        olHpart = NumberUtils.multiply(olHpart, 60);
                        String ipqcTheory = BsUtils.convertToHourMinutesSecond(olHpart.longValue());
                        BigDecimal worksTime = NumberUtils.multiply(row.existsAndNotEmpty("works_time") ? row.getNumeric("works_time") : BigDecimal.ZERO, 60);
                        worksTime = NumberUtils.multiply(worksTime, 60);
                        String ipqcReality = BsUtils.convertToHourMinutesSecond(worksTime.longValue());
                        row.setObject("ipqc_itv_std", ipqcItvStd);
                        row.setObject("ipqc_theory", ipqcTheory);
                        row.setObject("ipqc_reality", ipqcReality);
                    } else if (2 == row.getInt("ipqc_type")) {
                        // Quantity rows show the standard, the due quantity and the produced
                        // quantity as raw values, with 0 for any that are missing or empty. Rows
                        // of any other ipqc_type keep their fields unchanged.
                        row.setObject("ipqc_itv_std", row.existsAndNotEmpty("ipqc_tqty") ? row.getObject("ipqc_tqty") : 0);
                        row.setObject("ipqc_theory", row.existsAndNotEmpty("ol_qpart") ? row.getObject("ol_qpart") : 0);
                        row.setObject("ipqc_reality", row.existsAndNotEmpty("t_qty") ? row.getObject("t_qty") : 0);
                    }
                }
            }
        }


    }

    /**
     * 计算理论时长，并筛选需要提醒的记录
     */
    private void setDsToResult(DataTable dsToResult, DataTable table) {
        // Only rows that are due for another card are copied into table, and each row also gets
        // ol_hpart. For example, works_time 5.5 with us_ol_range 2 gives 2 checks and an ol_hpart
        // of 4. With ol_count 1 the row is added, with 2 it is added only if cl_stat is not 3, and
        // with 3 it is left out.
        for (DataRowImpl row : dsToResult.getRows()) {
            //次数 = 报工时长 / 巡检标准
            BigDecimal toOlCount = BigDecimal.ZERO;
            //次数向下取整
            toOlCount = NumberUtils.divide(row.getNumeric("works_time"), row.getNumeric("us_ol_range"), 0, RoundingMode.DOWN);
            //如果次数为0，不加入结果集
            if (!NumberUtils.notEqual(toOlCount, 0)) {
                // When not even one check is due, ol_hpart holds the standard itself and the row
                // is not added.
                row.setObject("ol_hpart", NumberUtils.divide(row.getNumeric("us_ol_range"), 1));
            } else {
                //理论时长=巡检标准*巡检次数
                row.setObject("ol_hpart", NumberUtils.multiply(row.getNumeric("us_ol_range"), toOlCount));
                //如果为空或为0，则表示该mo还没有保存流转卡，直接加入结果集
                if (row.isNull("ol_count") || NumberUtils.equal(row.getNumeric("ol_count"), 0)) {
                    table.add(row);
                } else {
                    // An ol_count above the due count matches neither test below, so the row is
                    // left out.
                    if (NumberUtils.greater(toOlCount, row.getNumeric("ol_count"))) {
                        //已存流转卡次数小于理论次数，需要增加流转卡个数
                        table.add(row);
                    } else if (NumberUtils.equal(toOlCount, row.getNumeric("ol_count"))) {
                        //保存的流转卡次数=理论次数，需要验证已保存流转卡状态值,不为3，需要增加一张流转卡提醒，反之（不处理）
                        if (3 != row.getInt("cl_stat")) {
                            table.add(row);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据传下来的开始结束时间，和天数日历获取之间的时间
     *
     * @param tbDate           开始时间
     * @param tfDate           结束时间
     * @param calDetailDataSet 天数日历
     */
    private BigDecimal getWorksLongTime(Date tbDate, Date tfDate, DataTable calDetailDataSet) {
        // The sum is in minutes, and callers divide it by 60 to get hours. The four conditions
        // exclude one another, so each calendar row adds at most once. A row that ends at or
        // before tbDate, or starts at or after tfDate, adds nothing. A row lying wholly inside the
        // span uses its times column rather than its own start and end.
        BigDecimal thisWorksTime = BigDecimal.ZERO;
        // Each calendar row is compared with the span in four separate cases. A row lying wholly
        // inside the span adds its times value multiplied by 60. A row that starts before tbDate
        // and ends inside the span adds the time from tbDate to its end. A row that starts inside
        // the span and ends after tfDate adds the time from its start to tfDate. The two partial
        // cases turn seconds into minutes. Example: for the span 09:30 to 11:00, a calendar row
        // 08:00 to 10:00 adds 30 minutes and a row 10:30 to 12:00 adds another 30. A row that
        // starts before tbDate and ends after tfDate adds the whole span from tbDate to tfDate. An
        // empty calendar returns zero.
        for (DataRow row : calDetailDataSet.getRows()) {
            //如果开始时间结束时间都介于之间，直接增加这段时间
            if (DateTimeUtils.greaterEqual(row.getDate("b_ofdate"), tbDate) &&
                    DateTimeUtils.lessEqual(row.getDate("e_ofdate"), tfDate)) {
                //这段时长乘60
                BigDecimal times = NumberUtils.multiply(row.getNumeric("times"), 60);
                //时间叠加
                thisWorksTime = NumberUtils.add(thisWorksTime, times);
            }

            //如果日历的开始时间小于流转卡开始时间，结束时间位于其中
            if (DateTimeUtils.less(row.getDate("b_ofdate"), tbDate) &&
                    DateTimeUtils.greater(row.getDate("e_ofdate"), tbDate) &&
                    DateTimeUtils.lessEqual(row.getDate("e_ofdate"), tfDate)
            ) {
                //获取时长，直接用结束时间减开始时间，取差值
                Duration duration = DateTimeUtils.between(tbDate, row.getDate("e_ofdate"));
                //秒转分钟
                BigDecimal times = NumberUtils.divide(BigDecimal.valueOf(duration.getSeconds()), 60);
                //时间叠加
                thisWorksTime = NumberUtils.add(thisWorksTime, times);
            }

            //如果日历的开始时间位于其中，且结束时间大于结束时间
            if (DateTimeUtils.greaterEqual(row.getDate("b_ofdate"), tbDate) &&
                    DateTimeUtils.less(row.getDate("b_ofdate"), tfDate) &&
                    DateTimeUtils.greater(row.getDate("e_ofdate"), tfDate)

            ) {
                //获取时长，直接用结束时间减开始时间，取差值
                Duration duration = DateTimeUtils.between(row.getDate("b_ofdate"), tfDate);
                //秒转分钟
                BigDecimal times = NumberUtils.divide(BigDecimal.valueOf(duration.getSeconds()), 60);
                //时间叠加
                thisWorksTime = NumberUtils.add(thisWorksTime, times);
            }

            //如果日历的开始时间小于流转卡开始时间，且结束时间大于流转卡结束时间
            if (DateTimeUtils.less(row.getDate("b_ofdate"), tbDate) &&
                    DateTimeUtils.greater(row.getDate("e_ofdate"), tfDate)
            ) {
                // Both ends are clipped here, so only the span itself is counted. For example,
                // 09:30 to 11:00 inside a calendar row from 08:00 to 12:00 adds 90 minutes.
                Duration duration = DateTimeUtils.between(tbDate, tfDate);
                //秒转分钟
                BigDecimal times = NumberUtils.divide(BigDecimal.valueOf(duration.getSeconds()), 60);
                //时间叠加
                thisWorksTime = NumberUtils.add(thisWorksTime, times);
            }
        }
        return thisWorksTime;
    }

    /**
     * Copies every code of the set into a new list in the set's iteration order, which a HashSet
     * does not fix. An empty set gives an empty list.
     */
    private List getList(HashSet<String> codes) {
        List<String> result = new ArrayList<>();
        Iterator<String> iterator = codes.stream().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            String next = iterator.next();
            result.add(next);
        }
        return result;
    }

    /**
     * 设置报工时间和数量
     */
    private void setTimeAndNumber(DataRow row, int qcsp0002, DataTable dsProg1, DataTable tQty1, DataTable dsProg2, DataTable tQty2) {
        // Sets t_time and t_qty on row from the progress tables passed in. With qcsp0002 at 1,
        // rows match on org_code and mo_code (dsProg1, tQty1); with 2, they must also match
        // wp_code (dsProg2, tQty2). The server time is read once, so every open span ends at the
        // same instant.
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        String tTime = null;
        long tTimes = 0;
        BigDecimal tQty = BigDecimal.ZERO;
        if (1 == qcsp0002) {
            //按工单匹配
            if (1 == row.getInt("ipqc_type")) {
                //按时长
                DataTable dsProg = new DataTable();
                // Matching progress rows are copied into new DataRowImpl objects before they are
                // collected, so the totals below read those copies.
                for (int i = 0; i < dsProg1.size(); i++) {
                    DataRow dataRow = dsProg1.get(i);
                    DataRowImpl dataRowImpl = new DataRowImpl();
                    dataRowImpl.addAll(dataRow);
                    //过滤
                    if (row.getString("org_code").equals(dataRow.getString("org_code")) &&
                            row.getString("mo_code").equals(dataRow.getString("mo_code"))) {
                        dsProg.add(dataRowImpl);
                    }
                }
                // Spans are summed in milliseconds. Rows with no tb_date are skipped, and a
                // missing tf_date counts up to now. For example, 08:00 to 09:15 plus 10:00 to an
                // open end at 10:30 sum to 6300000 ms.
                for (int i = 0; i < dsProg.size(); i++) {
                    if (dsProg.get(i).isNotNull("tb_date")) {
                        Date tfDate = dsProg.get(i).isNotNull("tf_date") ? dsProg.get(i).getDate("tf_date") : serverDateTime;
                        long tbTime = dsProg.get(i).getDate("tb_date").getTime();
                        long tfTime = tfDate.getTime();
                        tTimes = tTimes + tfTime - tbTime;
                    }
                }
                // Dividing by 1000 turns milliseconds into whole seconds and drops any remainder;
                // 6300000 ms becomes 6300 seconds before formatting.
                tTime = BsUtils.convertToHourMinutesSecond(tTimes / 1000);

            }
            if (2 == row.getInt("ipqc_type")) {
                //按数量
                DataRow tQtyRow = null;
                // Only the first matching quantity row is used; the break ignores any later row
                // for the same org_code and mo_code.
                for (int i = 0; i < tQty1.size(); i++) {
                    DataRow dataRow = tQty1.get(i);
                    if (row.getString("org_code").equals(dataRow.getString("org_code")) &&
                            row.getString("mo_code").equals(dataRow.getString("mo_code"))) {
                        tQtyRow = dataRow;
                        break;

                    }
                }
                // With no match, t_qty stays zero.
                if (tQtyRow != null) {
                    tQty = NumberUtils.add(tQty, tQtyRow.getNumeric("t_qty"));
                }
            }
        } else if (2 == qcsp0002) {
            //按工单和作业工序匹配
            if (1 == row.getInt("ipqc_type")) {
                //按时长
                DataTable dsProg = new DataTable();
                // Same as the order-level case, except the filter also requires a matching
                // wp_code, so each process is timed on its own.
                for (int i = 0; i < dsProg2.size(); i++) {
                    DataRow dataRow = dsProg2.get(i);
                    DataRowImpl dataRowImpl = new DataRowImpl();
                    dataRowImpl.addAll(dataRow);
                    //过滤
                    if (row.getString("org_code").equals(dataRow.getString("org_code")) &&
                            row.getString("mo_code").equals(dataRow.getString("mo_code")) &&
                            row.getString("wp_code").equals(dataRow.getString("wp_code"))
                    ) {
                        dsProg.add(dataRowImpl);
                    }
                }
                for (int i = 0; i < dsProg.size(); i++) {
                    if (dsProg.get(i).isNotNull("tb_date")) {
                        Date tfDate = dsProg.get(i).isNotNull("tf_date") ? dsProg.get(i).getDate("tf_date") : serverDateTime;
                        long tbTime = dsProg.get(i).getDate("tb_date").getTime();
                        long tfTime = tfDate.getTime();
                        tTimes = tTimes + tfTime - tbTime;
                    }
                }
                tTime = BsUtils.convertToHourMinutesSecond(tTimes / 1000);
            }
            if (2 == row.getInt("ipqc_type")) {
                //按数量
                DataRow tQtyRow = null;
                // The first row matching org_code, mo_code and wp_code supplies the quantity; any
                // later match is ignored.
                for (int i = 0; i < tQty2.size(); i++) {
                    DataRow dataRow = tQty2.get(i);
                    //过滤
                    if (row.getString("org_code").equals(dataRow.getString("org_code")) &&
                            row.getString("mo_code").equals(dataRow.getString("mo_code")) &&
                            row.getString("wp_code").equals(dataRow.getString("wp_code"))) {
                        tQtyRow = dataRow;
                        break;
                    }
                }
                if (tQtyRow != null) {
                    tQty = NumberUtils.add(tQty, tQtyRow.getNumeric("t_qty"));
                }
            }
        }
        // Both columns are written on every call. t_time stays null when ipqc_type is not 1 or
        // qcsp0002 is neither 1 nor 2, and t_qty stays zero when nothing matched.
        row.setString("t_time", tTime);
        row.setNumeric("t_qty", tQty);
    }
}
