/*
 * Serves a read-only board of mes_mo_lbtime rows whose controlling work process has no end date
 * yet. One SQL query builds the rows and Java code then narrows them. beforeSelect sets the
 * creation-date cutoff from queryDaoHelper's server time. The base query joins order, product,
 * phase, work process and limit data. For the mainlist select model only, afterSelect keeps rows
 * whose time since pre_wp_pedate has reached a warning threshold. A separate POST endpoint returns
 * the phases of the organizations the caller may select.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *	莱宝时间预警看板
 */
@DataModel("mes/mesMoLbTimeWarnBoard")
public class MesMoLbTimeWarnBoardModel extends QueryDataModel {

    public MesMoLbTimeWarnBoardModel() {
        setModelCode("mes_mo_lb_time_warn_board");
        // The temp_lbtime CTE keeps rows created on or after :date_1 whose ctrl_wp_pedate is null.
        // Because b.is_cancel = 'n' is in the WHERE clause, only rows with a matching bs_mo row
        // remain. temp_wpparm ranks tp_code-specific bs_wpparm rows before generic ones for each
        // org, product, work process and order, so the rn=1 join picks the specific row when both
        // exist. Each limit column prefers bs_mo_tpwp_lbtime and falls back to bs_wpparm_lbtime,
        // and after_wp_code and after_wp_name prefer the process named by ctrl_wp_code.
        setBaseSelectSql("with temp_lbtime as ( \n" +
                "select a.global_id,a.org_code ,a.mo_code ,a.lb_code,a.pre_wp_pbdate,a.pre_wp_pedate, \n" +
                "a.pre_lbwp_id,a.pre_mo_tpwp_id,a.ctrl_mo_tpwp_id ,a.ctrl_wp_code,\n" +
                "b.prod_code ,b.mo_stat,b.mo_mp_stat,b.phase_code \n" +
                "from mes_mo_lbtime a \n" +
                "left join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "where  a.ctrl_wp_pedate is null and b.is_cancel = 'n'\n" +
                "and a.created_date >=:date_1 \n" +
                ") \n" +
                ",temp_wpparm as (\n" +
                "select t.org_code,t.mo_code,c.wp_code ,c.prod_wpparm_code ,\n" +
                "row_number() over(partition by c.org_code ,c.prod_code ,c.wp_code ,m.mo_code order by case when c.tp_code is null then 1 else 0 end asc) rn \n" +
                "from temp_lbtime t\n" +
                "inner join bs_mo m on m.org_code =t.org_code and m.mo_code =t.mo_code\n" +
                "inner join bs_mo_tpwp preTp1 on preTp1.mo_tpwp_id =t.pre_mo_tpwp_id \n" +
                "inner join bs_wpparm c on c.org_code=t.org_code and c.prod_code=t.prod_code and c.wp_code =preTp1.wp_code \n" +
                "and (c.tp_code is null or c.tp_code=m.tp_code) \n" +
                ") \n" +
                "select a.*,bm.mtrl_name as prod_name,bm.mtrl_desc as prod_desc,\n" +
                "bp.phase_name,mml.lb_qty,bw1.wp_code,bw1.wp_name,\n" +
                "case when a.ctrl_wp_code is not null then a.ctrl_wp_code else bw2.wp_code end after_wp_code, \n" +
                "case when bw3.wp_name is not null then bw3.wp_name else bw2.wp_name end after_wp_name, \n" +
                "case when bmtl.lb_max_dpart is not null then bmtl.lb_max_dpart else wl.lb_max_dpart end lb_max_dpart, \n" +
                "case when bmtl.lb_max_ew_dpart is not null then bmtl.lb_max_ew_dpart else wl.lb_max_ew_dpart end lb_max_ew_dpart, \n" +
                "case when bmtl.lb_min_dpart is not null then bmtl.lb_min_dpart else wl.lb_min_dpart end lb_min_dpart,\n" +
                "case when bmtl.lb_min_ew_dpart is not null then bmtl.lb_min_ew_dpart else wl.lb_min_ew_dpart end lb_min_ew_dpart \n" +
                "from temp_lbtime a \n" +
                "left join bs_mtrl bm on bm.org_code=a.org_code and bm.mtrl_code = a.prod_code \n" +
                "left join bs_phase bp on bp.org_code=a.org_code and bp.phase_code = a.phase_code \n" +
                "left join mes_mo_lbwp mml on mml.lbwp_id = a.pre_lbwp_id \n" +
                "left join bs_mo_tpwp preTp1 on preTp1.mo_tpwp_id =a.pre_mo_tpwp_id \n" +
                "left join bs_mo_tpwp preTp2 on preTp2.mo_tpwp_id =a.ctrl_mo_tpwp_id \n" +
                "left join bs_wp bw1 on bw1.org_code=a.org_code and preTp1.wp_code = bw1.wp_code \n" +
                "left join bs_wp bw2 on bw2.org_code=a.org_code and preTp2.wp_code = bw2.wp_code \n" +
                "left join bs_wp bw3 on bw3.org_code=a.org_code and a.ctrl_wp_code = bw3.wp_code \n" +
                "left join bs_mo_tpwp_lbtime bmtl on bmtl.mo_tpwp_id =a.pre_mo_tpwp_id and (bmtl.after_wp_code=a.ctrl_wp_code or preTp2.wp_code=bmtl.after_wp_code)\n" +
                "left join temp_wpparm c on c.org_code=a.org_code and a.mo_code=c.mo_code and preTp1.wp_code =c.wp_code and c.rn=1\n" +
                "left join bs_wpparm_lbtime wl on c.prod_wpparm_code =wl.prod_wpparm_code and (wl.after_wp_code=preTp2.wp_code or wl.after_wp_code=a.ctrl_wp_code)\n");
        setTableName("mes_mo_lbtime");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams,DataRow fixedParams) {
        // The cutoff comes from CoreUtils.beforeOfDay applied to queryDaoHelper's server date time
        // and 180. It binds :date_1 in temp_lbtime, which limits how far back mes_mo_lbtime rows
        // are read.
        Date dbDate = queryDaoHelper.getServerDateTime();
        fixedParams.setDate("date_1", CoreUtils.beforeOfDay(dbDate,180));
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable result) {
        // Other select models get the query result unfiltered and with its original total.
        if(!"mainlist".equals(selectParams.getSelectModel())){
            return;
        }

        Date currentDate = queryDaoHelper.getServerDateTime();

        // A row is kept if either the max pair or the min pair of limits passes its check. It is
        // dropped only when neither pair does.
        Collection<DataRowImpl> rightRows = result.subRows((row)->{

            // Seconds elapsed from pre_wp_pedate to the current server time; this one value is
            // compared with both thresholds below.
            long diffTime = DateTimeUtils.betweenSecond(row.getDate("pre_wp_pedate"),currentDate);

            BigDecimal lbMaxDpart = row.getNumeric("lb_max_dpart");
            BigDecimal lbMaxEwDpart = row.getNumeric("lb_max_ew_dpart");

            // The max check runs only when both values differ from zero. The threshold is
            // (lb_max_dpart - lb_max_ew_dpart) * 60, compared with the elapsed seconds. For
            // example, 120 and 30 give 5400, so the row is kept once 5400 or more seconds have
            // passed.
            if(NumberUtils.notEqual(lbMaxDpart,BigDecimal.ZERO)
                    && NumberUtils.notEqual(lbMaxEwDpart,BigDecimal.ZERO)){

                BigDecimal diffLb = NumberUtils.subtract(lbMaxDpart,lbMaxEwDpart)
                        .multiply(new BigDecimal(60));
                if (NumberUtils.lessEqual(diffLb,diffTime)) {
                    return true;
                }
            }

            BigDecimal lbMinDpart = row.getNumeric("lb_min_dpart");
            BigDecimal lbMinEwDpart = row.getNumeric("lb_min_ew_dpart");

            // The min pair is tested the same way. For example, 30 and 10 give (30 - 10) * 60 =
            // 1200, so 1200 elapsed seconds are enough to keep the row.
            if(NumberUtils.notEqual(lbMinDpart,BigDecimal.ZERO)
                    && NumberUtils.notEqual(lbMinEwDpart,BigDecimal.ZERO)){

                BigDecimal diffLb = NumberUtils.subtract(lbMinDpart,lbMinEwDpart)
                        .multiply(new BigDecimal(60));
                if (NumberUtils.lessEqual(diffLb,diffTime)) {
                    return true;
                }
            }
            // Reached when each pair either holds a zero or has not reached its threshold, which
            // removes the row from the board.
            return false;
        });

        // The filtered rows replace the query's rows, and the total size is reset to their count,
        // so the reported total matches the rows returned rather than the count before filtering.
        result.clearRows();
        result.addRows(rightRows);
        result.setTotalSize(rightRows.size());
    }

    /**
     * Lists bs_phase rows with their organization name, using its own SQL rather than the model's
     * base query.
     */
    @ResponseBody
    @RequestMapping(value = "/getPhaseData", method = RequestMethod.POST)
    public DataRow getPhaseData(@RequestBody final Params params){

        String querySql =  "select bs_phase.global_id,bs_phase.phase_code,bs_phase.phase_name,bs_phase.org_code,ims_org.org_name \n"+
                           "from bs_phase left join ims_org on bs_phase.org_code = ims_org.org_code \n"+
                           "where bs_phase.org_code in (:org_power_list) \n";

        DataRow queryParams = DataRowImpl.create();
        queryParams.addAll(params);
        // org_power_list is set after the request parameters are copied and feeds the IN clause.
        // The phases returned are therefore limited to organizations that authorityHelper grants
        // for select.
        queryParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));//加载组织权限

        DataTable dataTable = queryDaoHelper.select(querySql,queryParams);
        DataRow result = DataRowImpl.create();
        // The phase table is returned under the key bs_phase inside a newly created row.
        result.setObject("bs_phase",dataTable);

        return result;
    }

    /**
     * Injected by Spring and used by beforeSelect, afterSelect and getPhaseData for the server
     * time and for running queries.
     */
    @Autowired
    private QueryDaoHelper queryDaoHelper;

}
