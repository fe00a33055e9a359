/*
 * Lists every spare feeder whose model row has smd_type 2, with its load, pick and loss totals
 * from mes_mo_mtrl_ld, a loss rate per thousand picks, and org and creator/updater names. The
 * temp_ld CTE sums load rows per org, feeder, model and serial. The outer query left-joins that
 * CTE to bs_spare, so feeders with no loads still appear. The $[column=param] fragments pair a SQL
 * column with a request parameter name. beforeSelect only supplies a default ordering.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("smt/smtSpareFeederLossRateQuery")
public class SmtSpareFeederLossRateQueryModel extends QueryDataModel {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public SmtSpareFeederLossRateQueryModel() {
        setModelCode("smt_spare_feeder_loss_rate_query");
        setTableName("bs_spare");
        // The rate is sum(loss)*1000.0/sum(suck) rounded to three places. For example, 3 lost out
        // of 2000 picked gives 1.5. A zero pick total yields 0 rather than a division by zero. The
        // ld_date >= created_date join condition counts only load rows dated on or after the spare
        // record was created. The outer CASE expressions turn the nulls left by the outer join
        // into 0.
        setBaseSelectSql("with temp_ld as (\n" +
                "select ld.org_code ,ld.feeder_code ,sp.smd_code ,sp.mf_dev_sn,\n" +
                "sum(ld.ld_qty ) as ld_qty,\n" +
                "sum(ld.suck_qty ) as suck_qty,\n" +
                "sum(ld.loss_qty) as loss_qty,\n" +
                "case when sum(ld.suck_qty)=0 then 0 else round(sum(ld.loss_qty)*1000.0/sum(ld.suck_qty),3) end mes_loss_rate \n" +
                "from mes_mo_mtrl_ld ld \n" +
                "inner join bs_spare sp on ld.org_code =sp.org_code and ld.feeder_code =sp.spare_code and ld.ld_date >= sp.created_date \n" +
                "where 1=1 \n" +
                "$[ld.ld_date=ld_date]\n" +
                "$[ld.feeder_code=feeder_code]\n" +
                "$[sp.smd_code=bs_feeder_smd_code]\n" +
                "$[sp.mf_dev_sn=mf_dev_sn]\n" +
                "$[ld.org_code=org_code]\n" +
                "group by ld.org_code ,ld.feeder_code , sp.smd_code ,sp.mf_dev_sn\n" +
                ")\n" +
                "select sp.*,\n" +
                "sp.spare_code feeder_code,sp.spare_name bs_feeder_name,\n" +
                "sp.smd_code bs_feeder_smd_code,\n" +
                "md.smd_name bs_feeder_smd_name,\n" +
                "case when ld.ld_qty is null then 0 else ld.ld_qty end as ld_qty,\n" +
                "case when ld.suck_qty is null then 0 else ld.suck_qty end as suck_qty,\n" +
                "case when ld.loss_qty is null then 0 else ld.loss_qty end as loss_qty,\n" +
                "case when ld.mes_loss_rate is null then 0 else ld.mes_loss_rate end as mes_loss_rate,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from bs_spare sp \n" +
                "left join temp_ld ld on ld.org_code =sp.org_code and ld.feeder_code =sp.spare_code \n" +
                "inner join bs_spare_md md on md.org_code =sp.org_code and md.smd_code =sp.smd_code and md.smd_type =2\n" +
                "left join ims_org r on r.org_code =sp.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = sp.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = sp.updated_by\n" +
                "where 1=1\n" +
                "$[sp.spare_code=feeder_code]\n" +
                "$[sp.smd_code=bs_feeder_smd_code]\n" +
                "$[sp.mf_dev_sn=mf_dev_sn]\n" +
                "$[sp.org_code=org_code]\n" +
                "\n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Applies only when the caller gave no order; a supplied orderBy is left untouched.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("org_code,feeder_code");
        }
    }
}
