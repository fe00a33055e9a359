/*
 * Reports device time usage from mes_dev_oee, grouped per org, device and time interval. The
 * constructor sets a base SQL whose CTE tags each row with to_char(created_date, :total_type); the
 * outer query sums run, wait, stop, other and total time and gives each share as a percentage.
 * beforeSelect binds the org list, a default sort and the total_type format, which it takes out of
 * the caller's conditions. afterSelect then fills the mes_* columns with hour-minute-second
 * strings, for the mainlist and complete select models only.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("smt/smtDevActivationQuery")
public class SmtDevActivationQueryModel extends QueryDataModel {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public SmtDevActivationQueryModel() {
        super();
        setModelCode("smt_dev_activation_query");
        setTableName("mes_dev_oee");
        // The pattern bound to :total_type sets the interval: yyyy-MM-dd gives one group per day,
        // and a caller condition can supply another to_char pattern. Each percent is a share of
        // the summed total_time, so run 30 of total 120 gives round(25.000, 2) = 25.00. The mes_*
        // columns are selected as null so that the rows already carry them when afterSelect runs.
        setBaseSelectSql(
                "with temp_oee as(\n" +
                        "    select t.*,dev.dev_name ,\n" +
                        "        to_char(t.created_date,:total_type) bs_time_interval\n" +
                        "    from mes_dev_oee t\n" +
                        "    left join bs_dev dev on dev.org_code =t.org_code and dev.dev_code =t.dev_code\n" +
                        "    where 1=1 \n" +
                        "    $[t.oee_date=oee_date]\n" +
                        "    $[t.mo_code=mo_code]\n" +
                        "    $[t.dev_code=dev_code]\n" +
                        "    $[dev.dmd_code=dmd_code]\n" +
                        "    $[t.pl_code=pl_code]\n" +
                        "    $[t.org_code=org_code]\n" +
                        "    ${ and t.org_code in (:org_power_list)}\n" +
                        ")\n" +
                        "select\n" +
                        "    cast(row_number ()over(order by 1) as varchar(128)) global_id,bs_time_interval,\n" +
                        "    t.org_code,\n" +
                        "    t.dev_code,t.dev_name ,r.org_name ,\n" +
                        "    sum(t.run_time) run_time,\n" +
                        "    round(sum(t.run_time)/ sum(t.total_time) * 100, 2) mes_dev_run_percent, \n" +
                        "    sum(t.wait_time) wait_time ,\n" +
                        "    round(sum(t.wait_time)/ sum(t.total_time)* 100, 2) mes_dev_wait_percent,\n" +
                        "    sum(t.stop_time) stop_time ,\n" +
                        "    round(sum(t.stop_time)/ sum(t.total_time)* 100, 2) mes_dev_stop_percent,\n" +
                        "    sum(t.other_time) other_time, \n" +
                        "    round(sum(t.other_time)/ sum(t.total_time)* 100, 2) mes_dev_other_percent,\n" +
                        "    sum(t.total_time) total_time, \n" +
                        "    null mes_run_time,null mes_wait_time,null mes_stop_time,null mes_other_time,null mes_total_time \n" +
                        "from temp_oee t\n" +
                        "left join ims_org r on r.org_code =t.org_code \n" +
                        "group by t.org_code,t.dev_code,bs_time_interval,t.dev_name ,r.org_name");
        // Org filtering comes from the org_power_list clause in the base SQL, whose list
        // beforeSelect binds.
        setCheckOrgAuthority("n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Supplies the list that the CTE's org_power_list clause reads.
        fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
        // A caller's own order is kept; otherwise rows sort by interval, then by org and device.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("bs_time_interval,org_code,dev_code");
        }
        // Without a total_type condition, the interval is daily.
        String totalType = "yyyy-MM-dd";
        Collection<ConditionDto> aList = selectParams.getConditionDto("total_type");
        // When total_type arrives as a query condition, one of its conditions supplies the format
        // string. Its group is then removed from selectParams, so total_type reaches the SQL only
        // through the :total_type bind and not as a filter.
        if(!aList.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            totalType = conditionDto.getCondition().getValue().toString();
            selectParams.remove(conditionDto.getGroup());
        }
        fixedParams.setString("total_type",totalType);
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Other select models get the rows unchanged, so their mes_* columns stay null.
        if (!"mainlist".equals(selectParams.getSelectModel()) && !"complete".equals(selectParams.getSelectModel())){
            return;
        }
        // Each summed time column is read as a long and formatted by
        // BsUtils.convertToHourMinutesSecond into its matching mes_* column, for example run_time
        // into mes_run_time.
        for (DataRow row : dataTable.getRows()) {
            String mesRunTime = BsUtils.convertToHourMinutesSecond(row.getLong("run_time"));
            row.setString("mes_run_time",mesRunTime);
            String mesWaitTime = BsUtils.convertToHourMinutesSecond(row.getLong("wait_time"));
            row.setString("mes_wait_time",mesWaitTime);
            String mesStopTime = BsUtils.convertToHourMinutesSecond(row.getLong("stop_time"));
            row.setString("mes_stop_time",mesStopTime);
            String mesOtherTime = BsUtils.convertToHourMinutesSecond(row.getLong("other_time"));
            row.setString("mes_other_time",mesOtherTime);
            String mesTotalTime = BsUtils.convertToHourMinutesSecond(row.getLong("total_time"));
            row.setString("mes_total_time",mesTotalTime);
        }
    }
}
