/*
 * Reports, per minute, what share of recorded device time was running, waiting, stopped or other,
 * using rows from mes_dev_oee. An inner select narrows the rows by the optional oee_date, mo_code,
 * dev_code, pl_code and org_code fragments and labels each row with its minute. The outer select
 * then sums the four times against total time for each minute, and beforeSelect only supplies a
 * default sort.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("smt/smtDevOeeQuery")
public class SmtDevOeeQueryModel extends QueryDataModel {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public SmtDevOeeQueryModel() {
        this.setModelCode("smt_dev_oee_query");
        this.setTableName("smt_mo_muinfo");
        // Each percentage is the summed time over the summed total_time, times 100, rounded to two
        // places: a run_time sum of 45 against a total_time sum of 60 gives 75.00.
        this.setBaseSelectSql("with temp_oee as(\n" +
                "select t.*,\n" +
                "to_char(t.oee_date,'yyyy-MM-dd HH24:MI') bs_time_interval \n" +
                "from mes_dev_oee t\n" +
                "where 1=1 \n" +
                "$[t.oee_date=oee_date] \n" +
                "$[t.mo_code=mo_code] \n" +
                "$[t.dev_code=dev_code] \n" +
                "$[t.pl_code=pl_code] \n" +
                "$[t.org_code=org_code] \n" +
                ")\n" +
                "select\n" +
                "bs_time_interval,\n" +
                "round(sum(t.run_time)/ sum(t.total_time) * 100, 2) smt_dev_run_percent,\n" +
                "round(sum(t.wait_time)/ sum(t.total_time)* 100, 2) smt_dev_wait_percent,\n" +
                "round(sum(t.stop_time)/ sum(t.total_time)* 100, 2) smt_dev_stop_percent,\n" +
                "round(sum(t.other_time)/ sum(t.total_time)* 100, 2) smt_dev_other_percent\n" +
                "from temp_oee t\n" +
                "group by bs_time_interval \n");

    }

    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // The minute label has the form yyyy-MM-dd HH24:MI, so sorting it as text is also
        // chronological; a sort given by the caller is kept.
        if(StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("bs_time_interval");
        }
    }

}
