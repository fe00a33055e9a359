/*
 * Reports material loading totals from mes_mo_mtrl_ld, grouped by org, line, work position,
 * device, order, material, main flag and dosage, with names joined in and the latest ld_date of
 * each group. mes_loss_rate is loss_qty*1000/suck_qty over the group, rounded to 3 places, and is
 * 0 when the summed suck_qty is 0; for example, 5 lost of 4000 gives 1.250. beforeSelect only
 * supplies a default sort.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "smt/smtMoMtrlLossRateQuery")
public class SmtMoMtrlLossRateQueryModel extends QueryDataModel {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public SmtMoMtrlLossRateQueryModel() {
        setModelCode("smt_mo_mtrl_loss_rate_query");
        setTableName("mes_mo_mtrl_ld");
        // global_id is a row number over a constant ordering, so it only numbers the rows and is
        // tied to no column. The ld_date filter is applied to individual rows before grouping, so
        // the reported ld_date is the latest matching date in each group.
        setBaseSelectSql("select cast(row_number() over(order by max(1) desc) as varchar(128)) global_id,\n" +
                " m.org_code,m.pl_code ,m.wp_code ,max(m.ld_date) ld_date,\n" +
                "m.dev_code ,m.mo_code ,m.mtrl_code ,m.is_main ,m.dosage ,wp.wp_name ,pl.pl_name ,dev.dev_name ,\n" +
                "prod.mtrl_code prod_code,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
                "mt.mtrl_name ,mt.mtrl_desc ,mt.munit ,mt.mtrl_lev ,prod.prod_model ,r.org_name ,\n" +
                "sum(m.ld_qty ) as ld_qty,\n" +
                "sum(m.suck_qty ) as suck_qty,\n" +
                "sum(m.loss_qty) as loss_qty,\n" +
                "case when sum(m.suck_qty)=0 then 0 else round(sum(m.loss_qty)*1000.0/sum(m.suck_qty),3) end mes_loss_rate\n" +
                "from mes_mo_mtrl_ld m \n" +
                "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n" +
                "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
                "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                "left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n" +
                "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
                "left join ims_org r on r.org_code =m.org_code \n" +
                "where 1=1 \n" +
                "$[m.ld_date=ld_date]\n" +
                "$[m.mo_code=mo_code]\n" +
                "$[mo.prod_code=prod_code]\n" +
                "$[prod.prod_model=prod_model]\n" +
                "$[m.mtrl_code=mtrl_code]\n" +
                "$[m.pl_code =pl_code]\n" +
                "$[m.org_code =org_code]\n" +
                "group by m.org_code,m.pl_code ,m.wp_code ,m.dev_code ,m.mo_code ,m.mtrl_code ,m.is_main ,m.dosage ,wp.wp_name ,pl.pl_name ,dev.dev_name ,\n" +
                "prod.mtrl_name ,prod.mtrl_desc ,prod.mtrl_code,\n" +
                "mt.mtrl_name ,mt.mtrl_desc ,mt.munit ,mt.mtrl_lev ,prod.prod_model ,r.org_name \n");
    }

    /**
     * Shows the most recently loaded groups first when the caller gives no order.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("ld_date desc");
        }
    }

}
