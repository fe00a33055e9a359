/*
 * Builds an hourly pass/fail quality report per work process from label records in mes_mo_lbwp,
 * where the SQL text is assembled on each query rather than fixed. beforeSelect runs first: it
 * moves the date conditions into the :begin_date/:end_date parameters, turns the summary_level
 * conditions into a digit string under a fixed-parameter key, and removes both from the select
 * conditions. The SQL provider then reads that string to choose extra grouping columns, joins and
 * name lookups. It renders the user's remaining conditions inside the CTE that filters label rows.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@DataModel(value = "mes/mesWpDailyRpQuery")
public class MesWpDailyRpQueryModel extends QueryDataModel {
    /**
     * Fixed-parameter key carrying the concatenated summary-level digits from beforeSelect to the
     * SQL provider.
     */
    private final String SUM_LEVEL_ = "__sum_level__";
    public MesWpDailyRpQueryModel() {
        setModelCode("bs_lpn_stock");
        // Org restriction is applied instead by the :org_power_list parameter, which beforeSelect
        // binds from the authority helper.
        setCheckOrgAuthority("n");
        setBaseSelectSqlProvider((BaseSelectSqlEventObject eventObject) -> {
            String sumLevel = "";
            // Without the key, sumLevel stays empty and rows are grouped only by hour, org and
            // work process.
            if (eventObject.getFixedParams().exists(SUM_LEVEL_))sumLevel = eventObject.getFixedParams().getString(SUM_LEVEL_);
            // tmp_mo keeps MOs whose progress row was created or updated inside the range, or
            // spans it. tmp_lbwp buckets each label by hour, so a row created at 14:37 gets a
            // time_hh ending in 14:00:00.
            StringBuilder stringBuilder = new StringBuilder("with tmp_mo as (\n" +
                    "\tselect org_code,mo_code,created_date from bs_mo_prog where org_code in (:org_power_list)\n" +
                    "\tand ((created_date>=:begin_date and created_date<=:end_date) or\n" +
                    "\t(updated_date>=:begin_date and updated_date<=:end_date) or\n" +
                    "\t(created_date<=:begin_date and updated_date>=:end_date))\n" +
                    "),\n" +
                    "tmp_mo_info as (select a.org_code,a.mo_code,a.pt_code,a.prod_code from bs_mo a where \n" +
                    "exists (select 1 from tmp_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.created_date=x.created_date)\n" +
                    "),\n" +
                    "tmp_lbwp as (\n" +
                    "   select a.global_id,to_char(a.created_date,'yyyy-mm-dd hh24')||':00:00' time_hh,a.org_code,a.pl_code,a.mo_code,a.wp_code,a.lb_code,a.lb_qty,a.wp_rs,a.lbwp_id\n" +
                    "   from mes_mo_lbwp a \n");
            SelectParams selectParams = eventObject.getSelectParams();
            Collection<ConditionDto> ptCode = selectParams.getConditionDto("b.pt_code");
            Collection<ConditionDto> prodCode = selectParams.getConditionDto("b.prod_code");
            // bs_mo is joined as b only when the user filters on b.pt_code or b.prod_code, so the
            // where clause appended below can resolve those columns.
            if (!ptCode.isEmpty() || !prodCode.isEmpty()){
                stringBuilder.append("inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code");
            }
            // An is_tf_lb that is null or empty counts as 'n'. Rows marked 'y' are kept only when
            // wp_rs<>1, so they count as NG. Copies are excluded, and only flow state 1 rows
            // created inside the range are kept.
            stringBuilder.append( "   where 1=1 \n" +
                    "     and ((case when a.is_tf_lb is null or a.is_tf_lb='' then N'n' else a.is_tf_lb end)='n'  \n" +
                    "       or ((case when a.is_tf_lb is null or a.is_tf_lb='' then N'n' else a.is_tf_lb end)='y' and a.wp_rs<>1))  \n" +
                    "     and a.is_lbwp_copy<>'y' and a.wp_flow_stat=1\n" +
                    "     and a.created_date>=:begin_date  and a.created_date<=:end_date\n" +
                    "     and exists (select 1 from tmp_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code) \n");
            if (null != selectParams) {
                // The user's conditions are rendered here, inside tmp_lbwp. The params are then
                // cleared so the framework does not append them again after the final select.
                String whereSql = selectParams.whereSql(getDatabaseType(), null);
                selectParams.clear();
                if (StringUtils.isNotEmpty(whereSql)) {
                    stringBuilder.append("and " + whereSql);
                    stringBuilder.append("\n");
                }
                // Deduplication: for each org/mo/wp/label key seen more than once, only the row
                // with the lowest lbwp_id is kept. Keys seen once pass through with rn 1. For
                // example, a label recorded with lbwp_id 7 and 9 is counted once, via 7.
                stringBuilder.append("),\n" +
                    " tmp_more as (\n" +
                    " \tselect org_code,mo_code,wp_code,lb_code from tmp_lbwp group by org_code,mo_code,wp_code,lb_code having count(1)>1\n" +
                    " ),\n" +
                    " tmp_lbwp_final as (\n" +
                    "    select a.* from (\n" +
                    " \tselect a.*,row_number() over(partition by a.org_code,a.mo_code,a.wp_code,a.lb_code order by a.lbwp_id asc) rn from tmp_lbwp a \n" +
                    " \tinner join tmp_more b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.wp_code=b.wp_code and a.lb_code=b.lb_code \n" +
                    "    ) a where a.rn=1\n" +
                    "    union all \n" +
                    " \tselect a.*,1 rn from tmp_lbwp a \n" +
                    " \tleft join tmp_more b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.wp_code=b.wp_code and a.lb_code=b.lb_code\n" +
                    " \twhere b.org_code is null\n" +
                    " ),\n" +
                    "tmp_hz_final as (\n" +
                    " select max(a.global_id) global_id,a.time_hh,a.org_code\n");
            // Each digit adds dimensions: 1 adds product type, 2 adds production line, 3 adds MO
            // plus product, and 4 adds product. With "13", pt_code, mo_code and prod_code are
            // selected. Digit 4 adds nothing here when 3 is present, because 3 already selects
            // prod_code.
            stringBuilder.append(sumLevel.contains("1")?",b.pt_code ":"");
            stringBuilder.append(sumLevel.contains("2")?",a.pl_code ":"");
            stringBuilder.append(sumLevel.contains("3")?",a.mo_code,b.prod_code ":"");
            stringBuilder.append((sumLevel.contains("4") && !sumLevel.contains("3"))?",b.prod_code ":"");
            // ng_qtys sums lb_qty where wp_rs<>1, and ok_qtys is the total minus that sum. ftq is
            // the OK percentage, and 100 when the total is zero. With a total of 200 and NG of 10,
            // ftq = round((1-10/200)*100,2) = 95.
            stringBuilder.append(
                    "  ,a.wp_code\n" +
                    " ,sum(a.lb_qty) t_qtys,\n" +
                    " sum(a.lb_qty)-sum(case when a.wp_rs<>1 then a.lb_qty else 0 end) ok_qtys,\n" +
                    " sum(case when a.wp_rs<>1 then a.lb_qty else 0 end) ng_qtys,\n" +
                    " case when sum(a.lb_qty)=0 then 100 else round((1-sum(case when a.wp_rs<>1 then a.lb_qty else 0 end)/sum(a.lb_qty))*100,2) end ftq\n" +
                    " from tmp_lbwp_final a\n");
            // Here b is tmp_mo_info, needed whenever b.pt_code or b.prod_code is selected. Level 2
            // uses only a.pl_code from the label rows.
            if (sumLevel.contains("1")||sumLevel.contains("3")||sumLevel.contains("4")) {
                stringBuilder.append("inner join tmp_mo_info b on a.org_code=b.org_code and a.mo_code=b.mo_code\n");
            }
            stringBuilder.append(" where 1=1\n" +
                    " group by a.time_hh,a.org_code\n");
            // The grouping columns track the dimension columns chosen for the select list above.
            stringBuilder.append(sumLevel.contains("1")?",b.pt_code ":"");
            stringBuilder.append(sumLevel.contains("2")?",a.pl_code ":"");
            stringBuilder.append(sumLevel.contains("3")?",a.mo_code,b.prod_code ":"");
            stringBuilder.append(sumLevel.contains("4")?",b.prod_code ":"");
            stringBuilder.append(
                    "  ,a.wp_code\n" +
                    " )\n" +
                    " select a.*,f.wp_name,g.org_name\n");
            // Name columns follow the same digits, each backed by the matching left join below.
            stringBuilder.append(sumLevel.contains("1")?",d.pt_name ":"");
            stringBuilder.append(sumLevel.contains("2")?",e.pl_name ":"");
            stringBuilder.append(sumLevel.contains("3")?",c.prod_name,c.prod_desc ":"");
            stringBuilder.append((sumLevel.contains("4") && !sumLevel.contains("3"))?",c.prod_name,c.prod_desc ":"");
            stringBuilder.append(
                    " from tmp_hz_final a \n");
            // Left joins keep aggregated rows even when a product, type or line record has no
            // match.
            if (sumLevel.contains("3")||sumLevel.contains("4")) {
                stringBuilder.append(" left join vi_bs_prod c on a.org_code=c.org_code and a.prod_code=c.prod_code \n");
            }
            if (sumLevel.contains("1")) {
                stringBuilder.append(" left join bs_pt d on a.org_code=d.org_code and a.pt_code=d.pt_code \n");
            }
            if (sumLevel.contains("2")) {
                stringBuilder.append(" left join bs_pl e on a.org_code=e.org_code and a.pl_code=e.pl_code \n");
            }
            stringBuilder.append(
                    " left join bs_wp f on a.org_code=f.org_code and a.wp_code=f.wp_code\n" +
                    " left join ims_org g on a.org_code=g.org_code\n");

            } else {return getBaseSelectSql();

            }
            return stringBuilder.toString();
        });
    }
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // The allowed org list is bound on every call, including metadata requests.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // Reset first so digits from a previous query never carry over.
        fixedParams.setString(SUM_LEVEL_, "");
        // A metadata request only needs column shapes, so the dates are bound as null and
        // condition handling is skipped.
        if ("metadata".equals(selectParams.getSelectModel())) {
            fixedParams.setObject("begin_date", null);
            fixedParams.setObject("end_date", null);
            return;
        }
        // The default order follows the hourly bucket.
        if (StringUtils.isEmpty(selectParams.getOrderBy()))selectParams.setOrderBy("time_hh asc");
        Collection<ConditionDto> summaryLevel = selectParams.getConditionDto("summary_level");
        Collection<ConditionDto> createdDate = selectParams.getConditionDto("a.created_date");
        // Values are concatenated in condition order, so the values "1" and "3" give "13".
        for (ConditionDto conditionDto:summaryLevel) {
            Object value = conditionDto.getCondition().getValue();
            if (null!=value && StringUtils.isNotEmpty(value.toString()))fixedParams.setString(SUM_LEVEL_,fixedParams.getString(SUM_LEVEL_)+value);
        }
        // The "ge" operator sets begin_date, and any other operator sets end_date, so a range
        // given as ge plus le fills both.
        for (ConditionDto conditionDto:createdDate) {Object value = conditionDto.getCondition().getValue();if (Objects.equals("ge",conditionDto.getCondition().getOperator())){
                fixedParams.setObject("begin_date", value);
            } else {
                fixedParams.setObject("end_date", value);
            }
        }
        // summary_level is not a column and the dates are bound through named parameters, so their
        // groups are removed before whereSql renders the remaining conditions.
        if (!summaryLevel.isEmpty())selectParams.remove(CoreUtils.getAnyOne(summaryLevel).getGroup());
        if (!createdDate.isEmpty())selectParams.remove(CoreUtils.getAnyOne(createdDate).getGroup());
    }
}
