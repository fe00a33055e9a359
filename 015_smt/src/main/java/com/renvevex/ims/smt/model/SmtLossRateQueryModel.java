/*
 * Sums suck_qty and loss_qty from mes_mo_mtrl_ld into time buckets defined by a to_char format,
 * and reports a loss rate per thousand for each bucket. beforeSelect takes the format from the
 * total_type condition, defaulting to yyyyMMdd, and stores it as a fixed parameter. The SQL
 * provider reads that fixed parameter to build the group by clause, so the two must agree for
 * bucketing to work.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

@DataModel(value = "smt/smtLossRateQuery")
public class SmtLossRateQueryModel extends QueryDataModel {
    public SmtLossRateQueryModel() {
        setModelCode("smt_loss_rate_query");
        setTableName("mes_mo_mtrl_ld");
        // The bucket label formats the latest ld_date in each group with the same pattern used for
        // grouping. With yyyyMM, all rows of one month share a group. The rate is 0 when the
        // summed suck_qty is 0; for example, 3 lost of 2000 gives 1.50.
        setBaseSelectSqlProvider((eventObject)->{
                StringBuilder stringBuilder = new StringBuilder("select row_number()over(order by 1) global_id,\n"+
                "to_char(max(a.ld_date),:total_type) bs_time_interval,\n"+
                "  sum(a.suck_qty) as suck_qty,\n"+
                "  sum(a.loss_qty) as loss_qty,\n"+
                "  case when sum(a.suck_qty)=0 then 0 else round(sum(a.loss_qty)*1000.0/sum(a.suck_qty),2) end smt_sum_loss_rate \n"+
                " from mes_mo_mtrl_ld a\n"+
                " left join bs_mo b on b.org_code =a.org_code and a.mo_code =b.mo_code \n"+
                " left join bs_mtrl c on a.mtrl_code =c.mtrl_code and c.org_code =a.org_code\n"+
                " where 1=1\n"+
                " $@ and exists (select 1 from bs_mtrl p where p.org_code =b.org_code and p.mtrl_code =b.prod_code $[p.prod_model =prod_model])#\n"+
                " $[a.ld_date = ld_date]\n"+
                " $[a.prod_code = prod_code]\n"+
                " $[a.mo_code = mo_code]\n"+
                " $[a.pl_code = pl_code]\n"+
                " $[b.cust_code = cust_code]\n"+
                " $[a.mtrl_code = mtrl_code]\n"+
                " $[a.org_code = org_code]\n");
                DataRow fixedParams = eventObject.getFixedParams();
                if (fixedParams != null) {
                        // the format is placed inside a SQL literal, so quotes are doubled
                        String totalType = StringUtils.replace(fixedParams.getString("total_type"), "'", "''");
                        // The group by and order by are appended after all the optional filters,
                        // so the filters apply to individual rows before they are bucketed.
                        stringBuilder.append(" group by to_char(a.ld_date,'" + totalType + "')"
                                + " order by bs_time_interval");
                        return stringBuilder.toString();
                }
             return getBaseSelectSql();
        });
    }
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("bs_time_interval");
        }

        // The default format buckets by calendar day.
        String totalType = "yyyyMMdd";
        // If several total_type conditions arrive, any one of them is used. Its group is removed
        // from the select params so that only the fixed parameter carries the format.
        Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("total_type");
        if (!conditionDtos.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtos);
            totalType = conditionDto.getCondition().getValue().toString();
            selectParams.remove(conditionDto.getGroup());
        }
        fixedParams.setString("total_type", totalType);
    }
}
