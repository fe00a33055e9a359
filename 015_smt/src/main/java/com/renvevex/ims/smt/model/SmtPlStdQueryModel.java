/*
 * Backs a query screen and an hourly chart for production orders on their lines. The constructor
 * fixes the base SQL, which lists started orders (mo_stat 2 to 5 with a tb_date) with their line,
 * schedule and summed flow quantity, and beforeSelect supplies a default ordering.
 * getProdPlDiagrams builds an hourly series for one order on one line. It merges the actual flow
 * quantity per hour from smt_wp_board with the standard output per calendar hour, derived from the
 * line calendar and std_cy, then sorts the rows by hour key.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "smt/smtPlStdQuery")
public class SmtPlStdQueryModel extends QueryDataModel {

    @Autowired
    protected BsService bsService;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public SmtPlStdQueryModel() {
        // access userCode/ model_code
        setModelCode("smt_pl_std_query");
        // base table
        setTableName("smt_wp_board");
        // The temp_pqtys CTE totals t_qty per org, order and line over rows flagged
        // is_tqty_flag='y', and is joined on pg.pl_code so each row carries the flow of its
        // progress line. A null tf_date is replaced by the :current_date_time bind value, so an
        // unfinished run shows that time as its end. Because the where clause tests pg.tb_date,
        // orders without a progress row are dropped despite the left join.
        setBaseSelectSql("with temp_pqtys as( \n select  sum(a.t_qty) bs_total_flow_qty,\n a.org_code,a.mo_code,a.pl_code \nfrom smt_wp_board a where a.is_tqty_flag='y' group by a.org_code,a.mo_code, a.pl_code\n) \t\nselect cast(row_number ()over(order by 1) as varchar(128)) global_id," +
                "m.mo_code,m.prod_code,m.p_qty,\nm.mo_stat,m.wplan_code,m.pt_code,m.phase_code,m.mo_type,m.cust_code,\nm.bom_ver,m.erp_mo,m.tp_code,m.is_over,m.is_outs,m.sup_code,m.org_code,\n" +
                "m.created_by,m.created_date,m.updated_by,m.updated_date,m.remark,\nprod.mtrl_name prod_name,prod.mtrl_desc prod_desc,prod.prod_model,\nsch.pbdate ," +
                "sch.pedate ,sch.person_num ,ph.phase_name ,\npl.pl_code ,pl.pl_name ,pt.pt_name ,cust.cust_name ,smt.bom_side ,smt.joined_board ,\ntp.tp_name ,sup.sup_name ,\n" +
                "pg.tb_date ,\ncase when pg.tf_date is null then :current_date_time else pg.tf_date end tf_date,\npg.std_cy ,pg.tf_code ,\ntps.bs_total_flow_qty,\ntu.user_name tb_user_name,\ntfu.user_name tf_user_name,\nr.org_name ," +
                "vcn.created_name,vun.updated_name\n" +
                "from bs_mo m \n" +
                "left join bs_phase ph on ph.org_code =m.org_code and ph.phase_code =m.phase_code \n" +
                "left join bs_mo_smt smt on smt.org_code =m.org_code and smt.mo_code =m.mo_code \n" +
                "left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n" +
                "left join bs_mo_prog pg on pg.org_code =m.org_code and pg.mo_code =m.mo_code \n" +
                "left join bs_mo_sched sch on sch.org_code =m.org_code and sch.mo_code =m.mo_code and pg.pl_code =sch.pl_code \n" +
                "left join temp_pqtys tps on tps.org_code=m.org_code and tps.mo_code=m.mo_code and tps.pl_code=pg.pl_code \n" +
                "left join bs_pl pl on pl.org_code =pg.org_code and pl.pl_code =pg.pl_code \n" +
                "left join bs_pt pt on pt.org_code =pl.org_code and pt.pt_code =pl.pt_code \n" +
                "left join bs_cust cust on cust.cust_code =m.cust_code \n" +
                "left join bs_sup sup on sup.sup_code =m.sup_code \n" +
                "left join bs_tp tp on tp.org_code =m.org_code and tp.tp_code =m.tp_code \n" +
                "left join ims_user tu on tu.user_code = pg.tb_user \n" +
                "left join ims_user tfu on tfu.user_code = pg.tf_user  \n" +
                "left join ims_org r on r.org_code =m.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where 1=1 and m.mo_stat in (2,3,4,5) and pg.tb_date is not null\n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

        // Applies only when the caller gave no ordering; a caller's own ordering is kept.
        if (StringUtils.isEmpty(selectParams.getOrderBy()))
            selectParams.setOrderBy("org_code,pl_code,pbdate");
    }

    /**
     * <h2>智能跟焊节拍(标准CT) 曲线图 数据取得</h2>
     */
    @ResponseBody
    @RequestMapping(value = "/getProdPlDiagrams")
    public DataTable getProdPlDiagrams(@RequestBody Params params) {
        //校验并获取参数
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // org_code and mo_code are only validated here; their values reach the hourly SQL through
        // params itself, which is also the bind source for pl_code, tb_date and tf_date.
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        String plCode = checkHelper.checkParamsAndGetValue(params, "pl_code", 3L, String.class);
        BigDecimal stdCy = checkHelper.checkParamsAndGetValue(params, "std_cy", 3L, BigDecimal.class);
        Date tbDate = checkHelper.checkParamsAndGetValue(params, "tb_date", 3L, Date.class);
        Date tfDate = checkHelper.checkParamsAndGetValue(params, "tf_date", 3L, Date.class);

        DataTable result = new DataTable();

        // Both this to_char pattern and the SimpleDateFormat below give zero-padded 'yyyy-mm-dd
        // HH:00:00' text, so actual and calendar rows can be matched by string and sorted
        // lexicographically in time order. work_std_cy comes back as 0 and is filled in afterwards
        // from the calendar.
        String sql = "select to_char(a.board_date,'yyyy-mm-dd hh24') || ':00:00' bs_time_interval,\n" +
                " sum(a.t_qty) real_flow_qty,\n" +
                " 0 as work_std_cy\n" +
                "from smt_wp_board a  where 1=1\n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code and a.pl_code =:pl_code \n" +
                "and a.is_tqty_flag='y' \n" +
                "and a.board_date between :tb_date and :tf_date\n" +
                "group by to_char(a.board_date,'yyyy-mm-dd hh24') || ':00:00', a.mo_code,a.pl_code";

        DataTable dataTable = masterDaoHelper.select(sql, params);

        // Calendar request keyed by obj_type 2 and obj_code set to pl_code, over the same tb_date
        // to tf_date window as the flow query.
        DataRow calDataParam = DataRowImpl.create();
        calDataParam.setInt("obj_type", 2);
        calDataParam.setString("org_code", params.getString("org_code"));
        calDataParam.setString("obj_code", plCode);
        calDataParam.setDate("b_ofdate", tbDate);
        calDataParam.setDate("e_ofdate", tfDate);
        DataTable dsCalDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);

        //只取 time_type 为 1 或 3 的日历时段
        List<DataRow> dsWorkDate = dsCalDetailDataSet.stream().filter(row -> row.getInt("time_type") == 1 || row.getInt("time_type") == 3).collect(Collectors.toList());

        // HH is the 24-hour field, matching hh24 in the SQL; minutes and seconds are literal
        // zeros, so every timestamp within one hour maps to one key.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
        //按日历时段生成工作节拍数据
        DataTable dsWorkTable = new DataTable();
        for (DataRow dataRow : dsWorkDate) {
            DataRowImpl rsWork = new DataRowImpl();
            // A slot's standard output is its times value scaled by std_cy, e.g. times 2 with
            // std_cy 30 gives work_std_cy 60; the slot is keyed by the hour of its b_ofdate and
            // starts with zero real flow.
            BigDecimal workStdCy = NumberUtils.multiply(dataRow.getNumeric("times"), stdCy);
            String key = format.format(dataRow.getDate("b_ofdate"));
            rsWork.setString("bs_time_interval", key);
            rsWork.setNumeric("real_flow_qty", BigDecimal.ZERO);
            rsWork.setNumeric("work_std_cy", workStdCy);
            dsWorkTable.add(rsWork);
        }

        //给计算结果赋工作节拍
        for (DataRow dataRow : dataTable.getRows()) {
            // Each actual hour takes work_std_cy from the first calendar row with the same key,
            // and that row is removed so the merge below adds only hours with no actual flow. A
            // second calendar row with the same hour stays in dsWorkTable and is merged as its own
            // row.
            DataRowImpl dsWorkRow = dsWorkTable.stream().filter(row -> StringUtils.equalsIgnoreCase(row.getString("bs_time_interval"), dataRow.getString("bs_time_interval"))).findFirst().orElse(null);
            if (dsWorkRow != null) {
                dataRow.setNumeric("work_std_cy", dsWorkRow.getNumeric("work_std_cy"));
                dsWorkTable.remove(dsWorkRow);
            }
        }

        DataTable mergeDataTable = dataTable.mergeDataTable(dsWorkTable);
        //实际报工时间段数据为空的情况下赋值
        if (mergeDataTable.isEmpty()) {
            //计算实际报工天数
            int aDay = CoreUtils.differenceOfDaysByMillSecond(tbDate, tfDate);
            // Reached only when there are neither actual nor calendar rows. A zero day count adds
            // one zero row at tbDate's hour. Otherwise the loop adds one zero row per day, e.g. a
            // count of 3 gives rows keyed by CoreUtils.afterOfDay(tbDate, i) for i 0 to 2. A
            // negative count adds nothing.
            if (aDay == 0) {
                DataRowImpl rsWork = new DataRowImpl();
                rsWork.setString("bs_time_interval", format.format(tbDate));
                rsWork.setNumeric("real_flow_qty", BigDecimal.ZERO);
                rsWork.setNumeric("work_std_cy", BigDecimal.ZERO);
                mergeDataTable.add(rsWork);
            }

            for (int i = 0; i < aDay; i++) {
                DataRowImpl rsWork = new DataRowImpl();
                String key = format.format(CoreUtils.afterOfDay(tbDate, i));
                rsWork.setString("bs_time_interval", key);
                rsWork.setNumeric("real_flow_qty", BigDecimal.ZERO);
                rsWork.setNumeric("work_std_cy", BigDecimal.ZERO);
                mergeDataTable.add(rsWork);
            }

        }


        // Sorting the fixed-width hour strings gives time order; the sorted rows are placed in a
        // new result table.
        List<DataRowImpl> timeInterval = mergeDataTable.stream().sorted(Comparator.comparing(o->o.getString("bs_time_interval"))).collect(Collectors.toList());
        result.addRows(timeInterval);
        return result;
    }
}
