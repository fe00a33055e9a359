/*
 * Builds a yearly manufacturing-quality report with one row per organization per month.
 * beforeSelect turns the year condition into a start_date/end_date range capped at the end of
 * today. It also copies the in/eq filters for organization, material, product type, line, customer
 * and model into fixedParams under *_in or *_eq keys. For the mainlist select, afterSelect walks
 * that range month by month and runs three SQL queries per month: NG and good counts, input and
 * SMT input, and dosage and NG point locations. It merges these in Java into yield, D/P and
 * defects per million points, then replaces the framework's rows with the sorted, numbered result
 * as a single page.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "mes/mesYearReportQuery")
public class MesYearReportQueryModel extends QueryDataModel {
    /**
     * Runs the three report queries in afterSelect and supplies the server date that caps the
     * report range and bounds the dosage rows.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * 构造函数
     */
    public MesYearReportQueryModel() {
        super();
        this.setModelCode("mes_year_report_query");
        this.setTableName("mes_mo_lbwp");
        // The base select yields only empty N'' text columns named after the filter fields, taken
        // from ims_org. For the mainlist select, afterSelect clears whatever this returned and
        // fills the table with computed rows.
        this.setBaseSelectSql("select N'' org_code, \n" +
                "N'' global_id, \n" +
                "N'' prod_code, \n" +
                "N'' pt_code, \n" +
                "N'' pl_code, \n" +
                "N'' cust_code, \n" +
                "N'' prod_model, \n" +
                "N'' shift_info, \n" +
                "N'' evt_date, \n" +
                "N'' created_date, \n" +
                "N'' shift_code \n" +
                " from ims_org");
    }

    /**
     * 查询前处理
     *
     * @param selectParams 查询参数
     * @param fixedParams  固定参数
     */
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        fixedParams.setObject("group_format", "mm");
        //年份处理
        Collection<ConditionDto> yearDtos = selectParams.getConditionDto("year");
        int year = 0;
        try {
            fixedParams.setObject("start", DateTimeUtils.parseDate("2021-1-1", new String[]{"yyyy-MM-dd"}));
            fixedParams.setObject("end", DateTimeUtils.parseDate("2021-12-31", new String[]{"yyyy-MM-dd"}));
        } catch (ParseException e) {
            // A date parse failure is logged at debug level and rethrown as a BusinessException
            // carrying the same message.
            this.logger.debug(e.getMessage(), e);
            throw new BusinessException(e.getMessage());
        }
        // afterSelect reads start_date and end_date without checking them, so the mainlist path
        // depends on a year condition being present; without one, neither key is set here.
        if (!yearDtos.isEmpty()) {
            // Only one year condition is read, via getAnyOne. A null value yields year 0, and a
            // non-null value must be an Integer or the cast fails.
            year = CoreUtils.getAnyOne(yearDtos).getCondition().getValue() == null ? 0 : (Integer) CoreUtils.getAnyOne(yearDtos).getCondition().getValue();
            // The range starts on the first day of January of the chosen year, as
            // BsUtils.getMonthStartDate(year, 1) returns it.
            fixedParams.setObject("start_date", BsUtils.getMonthStartDate(year, 1));
            Date end = BsUtils.getMonthEndDate(year, 12);
            Date dateTime = this.masterDaoHelper.getServerDateTime();
            dateTime = CoreUtils.beginOfDate(dateTime);
            // The end is clamped to today: if December's end date lies after the start of today,
            // end_date becomes the end of today instead. For the current year queried part-way
            // through, afterSelect therefore loops only up to the current month; for a past year
            // the December end date stays.
            fixedParams.setObject("end_date", end.compareTo(dateTime) > 0 ? CoreUtils.endOfDate(dateTime) : end);
        }
        if (!yearDtos.isEmpty()) {
            // Once read, the year condition's group is removed from selectParams; the base select
            // has no year column to match it against.
            selectParams.remove(CoreUtils.getAnyOne(yearDtos).getGroup());
        }
        //组织过滤
        Collection<ConditionDto> orgConditionDtos = selectParams.getConditionDto("org_code");
        if (!orgConditionDtos.isEmpty()) {
            // Only the in and eq operators are copied into fixedParams; any other operator on
            // org_code is not carried over. An in value is stored unchanged and later bound to an
            // in (...) list, while an eq value is cast to String.
            if ("in".equals(CoreUtils.getAnyOne(orgConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("org_code_in", CoreUtils.getAnyOne(orgConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(orgConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("org_code_eq", (String) CoreUtils.getAnyOne(orgConditionDtos).getCondition().getValue());
            }
        }
        //物料编码过滤
        Collection<ConditionDto> prodConditionDtos = selectParams.getConditionDto("prod_code");
        if (!prodConditionDtos.isEmpty()) {
            // Material code follows the same in/eq pattern. afterSelect compares it with
            // bs_mo.prod_code and also uses it for the model lookup in bs_mtrl.
            if ("in".equals(CoreUtils.getAnyOne(prodConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("prod_code_in", CoreUtils.getAnyOne(prodConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(prodConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("prod_code_eq", (String) CoreUtils.getAnyOne(prodConditionDtos).getCondition().getValue());
            }
        }
        //产品类别过滤
        Collection<ConditionDto> ptConditionDtos = selectParams.getConditionDto("pt_code");
        if (!ptConditionDtos.isEmpty()) {
            // Product type goes to pt_code_in or pt_code_eq and is tested directly against
            // bs_mo.pt_code in each query.
            if ("in".equals(CoreUtils.getAnyOne(ptConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("pt_code_in", CoreUtils.getAnyOne(ptConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(ptConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("pt_code_eq", (String) CoreUtils.getAnyOne(ptConditionDtos).getCondition().getValue());
            }
        }
        //产线
        Collection<ConditionDto> plConditionDtos = selectParams.getConditionDto("pl_code");
        if (!plConditionDtos.isEmpty()) {
            // Line codes are not a bs_mo column. afterSelect tests them through bs_mo_sched, so
            // they only travel via these keys.
            if ("in".equals(CoreUtils.getAnyOne(plConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("pl_code_in", CoreUtils.getAnyOne(plConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(plConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("pl_code_eq", (String) CoreUtils.getAnyOne(plConditionDtos).getCondition().getValue());
            }
        }

        //客户
        Collection<ConditionDto> custConditionDtos = selectParams.getConditionDto("cust_code");
        if (!custConditionDtos.isEmpty()) {
            // Customer goes to cust_code_in or cust_code_eq and is compared with bs_mo.cust_code.
            if ("in".equals(CoreUtils.getAnyOne(custConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("cust_code_in", CoreUtils.getAnyOne(custConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(custConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("cust_code_eq", (String) CoreUtils.getAnyOne(custConditionDtos).getCondition().getValue());
            }
        }

        //产品型号
        Collection<ConditionDto> prodModelConditionDtos = selectParams.getConditionDto("prod_model");
        if (!prodModelConditionDtos.isEmpty()) {
            // Product model is tested through bs_mtrl, looked up by the work order's material
            // code.
            if ("in".equals(CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("prod_model_in", CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("prod_model_eq", (String) CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getValue());
            }
        }
    }

    /**
     * 查询后处理
     *
     * @param selectParams 查询参数
     * @param fixedParams  固定参数
     * @param dataTable    查询结果
     */
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Only the mainlist select is rebuilt here; any other select model keeps the rows the base
        // select produced.
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        // Both dates come from beforeSelect. end_date may be the end of today when the current
        // year is queried.
        Date startDate = fixedParams.getDate("start_date");
        Date endDate = fixedParams.getDate("end_date");
        // The +1 turns the zero-based month into 1 to 12, so January is 1 and December is 12.
        int startMonth = DateTimeUtils.getMonth(startDate) + 1;
        int endMonth = DateTimeUtils.getMonth(endDate) + 1;
        // resultTb collects every month's rows before they replace dataTable's contents at the
        // end.
        DataTable resultTb = new DataTable();
        int loopCount = 1;
        // Months are counted within a single year, which holds because beforeSelect places both
        // dates in the same year. Example: a start in January and an end clamped into June give 6
        // - 1 = 5, so the loop runs 5 + 1 = 6 times, January to June.
        int differenceRatio = endMonth - startMonth;
        //起止月份差值加一即为需要循环的月数
        for (int i = 0; i < differenceRatio + loopCount; i++) {
            //计算各月的起止时间
            Date startDateParam = DateTimeUtils.addMonths(fixedParams.getDate("start_date"), i);
            // Each month's window runs from its first instant to one second before the next month
            // begins, i.e. up to 23:59:59 on the month's last day. The last month's window is not
            // shortened to end_date.
            Date endDateParam = DateTimeUtils.addSeconds(DateTimeUtils.addMonths(startDateParam, 1), -1);

            /////////////////////////////////////////////////////////// **** 工单信息开始****/////////////////////////////////////////////////////////////////
            DataRow dsMoInfoParam = DataRowImpl.create();
            // The org filter value is bound under the plain name org_code here; the matching SQL
            // clause is appended further down, inside tmp_mo.
            if (fixedParams.exists("org_code_in")) {
                dsMoInfoParam.setObject("org_code", fixedParams.getObject("org_code_in"));
            }
            // An eq value would overwrite the in binding, but beforeSelect sets at most one of the
            // two, because it reads a single condition with one operator.
            if (fixedParams.exists("org_code_eq")) {
                dsMoInfoParam.setString("org_code", fixedParams.getString("org_code_eq"));
            }
            // This query uses the month window, so every CTE built below only sees that month's
            // work orders and pass records.
            dsMoInfoParam.setDate("start_date", startDateParam);
            dsMoInfoParam.setDate("end_date", endDateParam);
            // Work orders are always limited to the organizations authorityHelper returns for
            // select, on top of any explicit org filter.
            dsMoInfoParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
            // tmp_mo keeps work orders with a progress record that overlaps the window. It may
            // start inside it, finish inside it, start before and stay unfinished, or start before
            // and finish after.
            StringBuilder dsMoInfoSql = new StringBuilder();
            //取工单
            dsMoInfoSql.append("with tmp_mo as (\n" +
                    "  select a.org_code,a.mo_code \n" +
                    "  from bs_mo a \n" +
                    " where a.org_code in (:user_org_code_list) \n" +
                    " and exists( select 1\n" +
                    "      from bs_mo_prog x\n" +
                    "      where x.org_code=a.org_code  \n" +
                    "        and x.mo_code=a.mo_code\n" +
                    "        and (x.tb_date between :start_date and :end_date\n" +
                    "         or x.tf_date between :start_date and :end_date\n" +
                    "         or x.tb_date <:start_date and x.tf_date is null \n" +
                    "         or x.tb_date <:start_date and x.tf_date >:end_date\n" +
                    "         ) )\n");
            //组织
            if (fixedParams.exists("org_code_in")) {
                // An empty filter value becomes an is null test rather than an empty in () list; a
                // non-empty value uses the org_code binding set above.
                if (fixedParams.existsAndIsEmpty("org_code_in")) {
                    dsMoInfoSql.append(" and a.org_code is null \n");
                } else {
                    dsMoInfoSql.append(" and a.org_code in (:org_code) \n");
                }
            }
            // The eq variant uses = instead of in but binds the same org_code name.
            if (fixedParams.exists("org_code_eq")) {
                if (fixedParams.existsAndIsEmpty("org_code_eq")) {
                    dsMoInfoSql.append(" and a.org_code is null \n");
                } else {
                    dsMoInfoSql.append(" and a.org_code = :org_code \n");
                }
            }
            //物料
            if (fixedParams.exists("prod_code_in")) {
                if (fixedParams.existsAndIsEmpty("prod_code_in")) {
                    dsMoInfoSql.append(" and a.prod_code is null \n");
                } else {
                    dsMoInfoSql.append(" and a.prod_code in (:prod_code) \n");
                }
                // Each filter's clause and its binding must stay paired: prod_code is bound only
                // when one of its clauses was appended, otherwise the named parameter would be
                // missing.
                dsMoInfoParam.setObject("prod_code", fixedParams.getObject("prod_code_in"));
            }
            if (fixedParams.exists("prod_code_eq")) {
                if (fixedParams.existsAndIsEmpty("prod_code_eq")) {
                    dsMoInfoSql.append(" and a.prod_code is null \n");
                } else {
                    dsMoInfoSql.append(" and a.prod_code = :prod_code \n");
                }
                // The eq value is bound as a String; the in value is passed unchanged with
                // setObject for the in list.
                dsMoInfoParam.setString("prod_code", fixedParams.getString("prod_code_eq"));
            }
            //产品类别
            if (fixedParams.exists("pt_code_in")) {
                if (fixedParams.existsAndIsEmpty("pt_code_in")) {
                    dsMoInfoSql.append(" and a.pt_code is null \n");
                } else {
                    dsMoInfoSql.append(" and a.pt_code in (:pt_code) \n");
                }
                dsMoInfoParam.setObject("pt_code", fixedParams.getObject("pt_code_in"));
            }
            if (fixedParams.exists("pt_code_eq")) {
                if (fixedParams.existsAndIsEmpty("pt_code_eq")) {
                    dsMoInfoSql.append(" and a.pt_code is null \n");
                } else {
                    dsMoInfoSql.append(" and a.pt_code = :pt_code \n");
                }
                dsMoInfoParam.setString("pt_code", fixedParams.getString("pt_code_eq"));
            }
            //客户
            if (fixedParams.exists("cust_code_in")) {
                if (fixedParams.existsAndIsEmpty("cust_code_in")) {
                    dsMoInfoSql.append(" and a.cust_code is null \n");
                } else {
                    dsMoInfoSql.append(" and a.cust_code in (:cust_code) \n");
                }
                dsMoInfoParam.setObject("cust_code", fixedParams.getObject("cust_code_in"));
            }
            if (fixedParams.exists("cust_code_eq")) {
                if (fixedParams.existsAndIsEmpty("cust_code_eq")) {
                    dsMoInfoSql.append(" and a.cust_code is null \n");
                } else {
                    dsMoInfoSql.append(" and a.cust_code = :cust_code \n");
                }
                dsMoInfoParam.setString("cust_code", fixedParams.getString("cust_code_eq"));
            }

            //产线
            if (fixedParams.exists("pl_code_in")) {
                // Line filters are checked against bs_mo_sched. A work order passes if any of its
                // schedule rows carries the line, so one scheduled on several lines matches each
                // of them.
                dsMoInfoParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
                if (fixedParams.existsAndIsEmpty("pl_code_in")) {
                    dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
                } else {
                    dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
                }
            }
            if (fixedParams.exists("pl_code_eq")) {
                dsMoInfoParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
                if (fixedParams.existsAndIsEmpty("pl_code_eq")) {
                    dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
                } else {
                    // In the eq form of the line test, an empty value looks for schedule rows with
                    // no line at all.
                    dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
                }
            }

            //产品型号
            if (fixedParams.exists("prod_model_in")) {
                dsMoInfoParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
                if (fixedParams.existsAndIsEmpty("prod_model_in")) {
                    // Model filters join the work order's prod_code to bs_mtrl.mtrl_code within
                    // the same organization and test prod_model there.
                    dsMoInfoSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
                } else {
                    dsMoInfoSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model in (:prod_model))  \n");
                }
            }
            if (fixedParams.exists("prod_model_eq")) {
                dsMoInfoParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
                if (fixedParams.existsAndIsEmpty("prod_model_eq")) {
                    dsMoInfoSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
                } else {
                    dsMoInfoSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model = :prod_model)  \n");
                }
            }

            // Closes tmp_mo, so every filter clause has to be appended before this point.
            // temp_tpwp below keeps pass records created in the month with wp_flow_stat 1 and
            // ng_judge_type 0, excluding copies, transfer labels, wp_rs 99 and records that have a
            // mes_mo_lbcl_dt row in the month. Each kept record is tagged with its yyyymm creation
            // month.
            dsMoInfoSql.append(" ), \n");
            //工单子工位
            dsMoInfoSql.append("tmp_mowptp as (\n" +
                    "  select *\n" +
                    "  from bs_mo_tpwp a \n" +
                    "  where exists(select 1 from tmp_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code)\n), \n");
            //取标签过站记录
            dsMoInfoSql.append("temp_tpwp as ( \n" +
                    "  select m.* ,to_char(m.created_date,'yyyymm') mes_rpt_date \n" +
                    "  from mes_mo_lbwp m \n" +
                    "  where m.wp_flow_stat =1  \n" +
                    "  and m.wp_rs <>99  \n" +
                    "  and m.ng_judge_type = 0 \n" +
                    "    and m.is_lbwp_copy = N'n' \n" +
                    "    and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d.created_date between :start_date and :end_date) \n" +
                    "    and m.is_tf_lb = N'n' \n" +
                    "    and m.created_date between :start_date and :end_date\n" +
                    "    and exists(select 1 from tmp_mo x where m.org_code=x.org_code and m.mo_code=x.mo_code)\n), \n");

            //录入不良数
            dsMoInfoSql.append("temp_ng as(\n" +
                    "  select sum(c.ng_qty) ng_qty, c.mes_rpt_date,c.org_code  \n" +
                    "  from( \n" +
                    "  select min(a.lb_qty) as ng_qty , a.mo_code,a.org_code ,mes_rpt_date \n" +
                    "  from temp_tpwp a\n" +
                    "  where a.wp_rs in (0,2) \n" +
                    "  and a.ng_judge_type <> 2 \n" +
                    "  group by org_code,mo_code,lb_code ,mes_rpt_date\n" +
                    "  ) c  \n" +
                    "  group  by c.mes_rpt_date,c.org_code  \n" +
                    " ),\n");

            //良品数
            dsMoInfoSql.append("temp_fpy as(\n" +
                    "  select org_code,mes_rpt_date,sum(lb_qty)lb_qty \n" +
                    "  from (\n" +
                    "  select org_code,mo_code, lb_code, min(lb_qty) lb_qty, min(wp_rs)wp_rs,mes_rpt_date\n" +
                    "  from temp_tpwp a \n" +
                    "  where a.is_tf_lb = N'n' \n" +
                    "  and a.ng_judge_type <> 2 \n" +
                    "  group by org_code,mo_code, lb_code,mes_rpt_date\n" +
                    "  ) x \n" +
                    "  where wp_rs =1 \n" +
                    "  group by org_code,mes_rpt_date\n" +
                    " ),\n");

            //日期 使用当月起始日期的年月字符串(yyyymm)
            String dateFormat = DateTimeUtils.format(dsMoInfoParam.getDate("start_date"), "yyyy");
            // The month comes from the window start and is padded to two digits below. This makes
            // the key match the to_char(..., 'yyyymm') tags on the SQL side, because the month
            // rows are joined on that text.
            int month = DateTimeUtils.getMonth(dsMoInfoParam.getDate("start_date")) + 1;
            // Example: March gives the year text plus "0" plus 3, ending in "03"; October gives
            // the year text plus "10" with no padding.
            if (month < 10) {
                dateFormat = dateFormat + "0" + month;
            } else {
                dateFormat = dateFormat + month;
            }
            // start_date_ is the only value in tmp_date, so every row of this query carries this
            // month's key.
            dsMoInfoParam.setString("start_date_", dateFormat);
            dsMoInfoSql.append("tmp_date as ( \n" +
                    "select :start_date_ mes_rpt_date \n");
            // tmp_date selects one constant row. Oracle needs a from clause, so dual is added
            // there, while other database types select the constant without one.
            if (configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                dsMoInfoSql.append("from dual \n");
            }
            // The final select cross-joins that single month row with each distinct organization
            // in tmp_mo. Every organization with a qualifying work order thus gets a row for the
            // month even with no pass records; missing NG and good counts become 0, and the other
            // figures start at 0 for the merge below.
            dsMoInfoSql.append(" ) \n");

            //拼Sql
            dsMoInfoSql.append("select mo.org_code,o.org_name,mo.mes_rpt_date, \n" +
                    "case when ng.ng_qty is null then 0 else ng.ng_qty end mes_ng_qty, \n" +
                    "0 mes_inp_qty, \n" +
                    "case when fp.lb_qty is null then 0 else fp.lb_qty end mes_fpy_qty,  \n" +
                    "0 smt_inp_qty, \n" +
                    "0 fpy ,\n" +
                    "0 dosages ,\n" +
                    "0 point_loc_bad_qty ,\n" +
                    "0 point_loc_fra_def \n" +
                    "from (select b.org_code,a.mes_rpt_date \n" +
                    "from tmp_date a \n" +
                    "inner join (select distinct org_code from tmp_mo) b on 1=1 \n" +
                    ") mo \n" +
                    "  left join ims_org o on o.org_code = mo.org_code \n" +
                    "  left join temp_ng ng on ng.org_code=mo.org_code and ng.mes_rpt_date=mo.mes_rpt_date \n" +
                    "  left join temp_fpy fp on fp.org_code=mo.org_code and fp.mes_rpt_date=mo.mes_rpt_date \n");

            // temp_ng takes one quantity per label, the smallest lb_qty among its records with
            // wp_rs 0 or 2, and sums these per org and month. temp_fpy counts a label as good only
            // when the smallest wp_rs over its records is 1, so records with 1 and 2 count and
            // records with 0 and 1 do not; it sums those labels' smallest lb_qty.
            DataTable dsMoInfo = masterDaoHelper.select(dsMoInfoSql.toString(), dsMoInfoParam);
            /////////////////////////////////////////////////////////// **** 工单信息结束****/////////////////////////////////////////////////////////////////


            //////////////////////////////////////////////////////////// **** 表面贴装部产量开始****/////////////////////////////////////////////////////////////////
            StringBuilder dsInpSql = new StringBuilder();
            DataRow dsInpParam = DataRowImpl.create();
            // Unlike the other two queries, this one binds the whole report range rather than the
            // month window, so each pass returns rows for every month. The merge keeps only the
            // rows whose mes_rpt_date equals the current month.
            dsInpParam.setDate("start_date", fixedParams.getDate("start_date"));
            dsInpParam.setDate("end_date", fixedParams.getDate("end_date"));
            // Org binding and filter clauses repeat the first query's, but tmp_mo here keeps every
            // bs_mo column.
            if (fixedParams.exists("org_code_in")) {
                dsInpParam.setObject("org_code", fixedParams.getObject("org_code_in"));
            }
            if (fixedParams.exists("org_code_eq")) {
                dsInpParam.setString("org_code", fixedParams.getString("org_code_eq"));
            }
            dsInpParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
            //取工单
            dsInpSql.append("with tmp_mo as (\n" +
                    "  select a.*\n" +
                    "  from bs_mo a \n" +
                    " where a.org_code in (:user_org_code_list) \n" +
                    " and exists( select 1\n" +
                    "      from bs_mo_prog x\n" +
                    "      where x.org_code=a.org_code  \n" +
                    "        and x.mo_code=a.mo_code\n" +
                    "        and (x.tb_date between :start_date and :end_date\n" +
                    "         or x.tf_date between :start_date and :end_date\n" +
                    "         or x.tb_date <:start_date and x.tf_date is null \n" +
                    "         or x.tb_date <:start_date and x.tf_date >:end_date\n" +
                    "         ) )\n");
            //组织
            if (fixedParams.exists("org_code_in")) {
                if (fixedParams.existsAndIsEmpty("org_code_in")) {
                    dsInpSql.append(" and a.org_code is null \n");
                } else {
                    dsInpSql.append(" and a.org_code in (:org_code) \n");
                }
            }
            if (fixedParams.exists("org_code_eq")) {
                if (fixedParams.existsAndIsEmpty("org_code_eq")) {
                    dsInpSql.append(" and a.org_code is null \n");
                } else {
                    dsInpSql.append(" and a.org_code = :org_code \n");
                }
            }
            //物料
            if (fixedParams.exists("prod_code_in")) {
                if (fixedParams.existsAndIsEmpty("prod_code_in")) {
                    dsInpSql.append(" and a.prod_code is null \n");
                } else {
                    dsInpSql.append(" and a.prod_code in (:prod_code) \n");
                }
                dsInpParam.setObject("prod_code", fixedParams.getObject("prod_code_in"));
            }
            if (fixedParams.exists("prod_code_eq")) {
                if (fixedParams.existsAndIsEmpty("prod_code_eq")) {
                    dsInpSql.append(" and a.prod_code is null \n");
                } else {
                    dsInpSql.append(" and a.prod_code = :prod_code \n");
                }
                dsInpParam.setString("prod_code", fixedParams.getString("prod_code_eq"));
            }
            //产品类别
            if (fixedParams.exists("pt_code_in")) {
                if (fixedParams.existsAndIsEmpty("pt_code_in")) {
                    dsInpSql.append(" and a.pt_code is null \n");
                } else {
                    dsInpSql.append(" and a.pt_code in (:pt_code) \n");
                }
                dsInpParam.setObject("pt_code", fixedParams.getObject("pt_code_in"));
            }
            if (fixedParams.exists("pt_code_eq")) {
                if (fixedParams.existsAndIsEmpty("pt_code_eq")) {
                    dsInpSql.append(" and a.pt_code is null \n");
                } else {
                    dsInpSql.append(" and a.pt_code = :pt_code \n");
                }
                dsInpParam.setString("pt_code", fixedParams.getString("pt_code_eq"));
            }
            //客户
            if (fixedParams.exists("cust_code_in")) {
                if (fixedParams.existsAndIsEmpty("cust_code_in")) {
                    dsInpSql.append(" and a.cust_code is null \n");
                } else {
                    dsInpSql.append(" and a.cust_code in (:cust_code) \n");
                }
                dsInpParam.setObject("cust_code", fixedParams.getObject("cust_code_in"));
            }
            if (fixedParams.exists("cust_code_eq")) {
                if (fixedParams.existsAndIsEmpty("cust_code_eq")) {
                    dsInpSql.append(" and a.cust_code is null \n");
                } else {
                    dsInpSql.append(" and a.cust_code = :cust_code \n");
                }
                dsInpParam.setString("cust_code", fixedParams.getString("cust_code_eq"));
            }

            //产线
            if (fixedParams.exists("pl_code_in")) {
                dsInpParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
                if (fixedParams.existsAndIsEmpty("pl_code_in")) {
                    dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
                } else {
                    dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
                }
            }
            if (fixedParams.exists("pl_code_eq")) {
                dsInpParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
                if (fixedParams.existsAndIsEmpty("pl_code_eq")) {
                    dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
                } else {
                    dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
                }
            }

            //产品型号
            if (fixedParams.exists("prod_model_in")) {
                dsInpParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
                if (fixedParams.existsAndIsEmpty("prod_model_in")) {
                    dsInpSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
                } else {
                    dsInpSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model in (:prod_model))  \n");
                }
            }
            if (fixedParams.exists("prod_model_eq")) {
                dsInpParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
                if (fixedParams.existsAndIsEmpty("prod_model_eq")) {
                    dsInpSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
                } else {
                    dsInpSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model = :prod_model)  \n");
                }
            }

            // Closes tmp_mo; temp_tpwp below applies the same pass-record rules as the first
            // query, but over the whole range.
            dsInpSql.append(" ), \n");

            //产量
            dsInpSql.append(" temp_tpwp as (\n" +
                    "  select m.*, to_char(m.created_date,'yyyymm') mes_rpt_date \n" +
                    "  from mes_mo_lbwp m \n" +
                    "  where m.wp_flow_stat =1 \n" +
                    "  and m.wp_rs <>99 \n" +
                    "  and m.ng_judge_type = 0 \n" +
                    "  and m.is_lbwp_copy = N'n' \n" +
                    "  and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d.created_date between :start_date and :end_date) \n" +
                    "  and m.is_tf_lb= N'n' \n" +
                    "  and m.created_date between :start_date and :end_date \n" +
                    "  and exists(select 1 from tmp_mo x where m.org_code=x.org_code and m.mo_code=x.mo_code)\n), \n");


            // temp_fwp picks, per work order, the sub-station with the lowest seq among collection
            // points that are neither NG handling nor batch QC and have is_rnd_wp_type 1. It marks
            // the work order is_smt 'y' when bs_mo_smt holds a row for it.
            dsInpSql.append(" temp_fwp as(\n" +
                    "  select g.*, \n" +
                    "  case when c.org_code is null then N'n' else N'y' end is_smt \n" +
                    "  from ( \n" +
                    "  select b.mo_tpwp_id,b.org_code ,b.mo_code, seq, row_number() over(partition by b.org_code ,b.mo_code order by seq) rn \n" +
                    "  from bs_mo_tpwp b  \n" +
                    "  where b.is_ngdeal_wp = N'n' \n" +
                    "  and b.is_clct_wp = N'y'  \n" +
                    "  and b.is_bat_qc = N'n' \n" +
                    "  and b.is_rnd_wp_type = 1  \n" +
                    "  and exists(select 1 from tmp_mo mo where mo.org_code =b.org_code and mo.mo_code = b.mo_code)\n" +
                    "  ) g \n" +
                    "left join bs_mo_smt c on g.org_code=c.org_code and g.mo_code=c.mo_code \n" +
                    "  where rn = 1 ) \n");

            //smt
            dsInpSql.append("select sum(a.lb_qty) inp_qty, a.org_code,a.mo_code, a.mes_rpt_date,\n" +
                    "sum(case when f.is_smt=N'y' then a.lb_qty else 0 end ) smt_inp_qty \n" +
                    "   from temp_tpwp a \n" +
                    "   inner join temp_fwp f on f.org_code = a.org_code and f.mo_code=a.mo_code and a.mo_tpwp_id = f.mo_tpwp_id\n" +
                    "   where a.is_tf_lb = N'n'  \n" +
                    "   group by a.org_code,a.mo_code,a.mes_rpt_date \n");
            // Each row gives, per org, work order and month, the label quantity recorded at that
            // first station as inp_qty, and the same quantity counted only for SMT work orders as
            // smt_inp_qty.
            DataTable dsInp = masterDaoHelper.select(dsInpSql.toString(), dsInpParam);
            //////////////////////////////////////////////////////////// **** 表面贴装部产量结束****/////////////////////////////////////////////////////////////////


            StringBuilder dsDlSql = new StringBuilder();
            // The third query covers dosage and NG point locations for the month window, and its
            // tmp_mo only keeps work orders whose phase has phase_type 2.
            DataRow dsDlParam = new DataRowImpl();
            if (fixedParams.exists("org_code_in")) {
                dsDlParam.setObject("org_code", fixedParams.getObject("org_code_in"));
            }
            if (fixedParams.exists("org_code_eq")) {
                dsDlParam.setString("org_code", fixedParams.getString("org_code_eq"));
            }
            dsDlParam.setDate("start_date", startDateParam);
            dsDlParam.setDate("end_date", endDateParam);
            dsDlParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
            //点锡炉 D/P
            dsDlSql.append("with tmp_mo as (\n" +
                    "  select a.org_code,a.mo_code,a.created_date,a.phase_code\n" +
                    "  from bs_mo a\n" +
                    "  inner join bs_phase d on a.org_code=d.org_code and a.phase_code=d.phase_code \n" +
                    "  and d.phase_type =2\n" +
                    "where a.org_code in (:user_org_code_list) \n" +
                    " and exists( select 1\n" +
                    "  from bs_mo_prog x\n" +
                    "  where x.org_code=a.org_code  \n" +
                    "  and x.mo_code=a.mo_code\n" +
                    "  and (x.tb_date between :start_date and :end_date\n" +
                    "  or x.tf_date between :start_date and :end_date\n" +
                    "  or x.tb_date <:start_date and x.tf_date is null \n" +
                    "  or x.tb_date <:start_date and x.tf_date >:end_date\n" +
                    "  ))\n");
            //组织
            if (fixedParams.exists("org_code_in")) {
                // These filter clauses repeat the first two queries'. A change to one filter has
                // to be made in all three so that their work order sets stay aligned.
                if (fixedParams.existsAndIsEmpty("org_code_in")) {
                    dsDlSql.append(" and a.org_code is null \n");
                } else {
                    dsDlSql.append(" and a.org_code in (:org_code) \n");
                }
            }
            if (fixedParams.exists("org_code_eq")) {
                if (fixedParams.existsAndIsEmpty("org_code_eq")) {
                    dsDlSql.append(" and a.org_code is null \n");
                } else {
                    dsDlSql.append(" and a.org_code = :org_code \n");
                }
            }

            //物料
            if (fixedParams.exists("prod_code_in")) {
                if (fixedParams.existsAndIsEmpty("prod_code_in")) {
                    dsDlSql.append(" and a.prod_code is null \n");
                } else {
                    dsDlSql.append(" and a.prod_code in (:prod_code) \n");
                }
                dsDlParam.setObject("prod_code", fixedParams.getObject("prod_code_in"));
            }
            if (fixedParams.exists("prod_code_eq")) {
                if (fixedParams.existsAndIsEmpty("prod_code_eq")) {
                    dsDlSql.append(" and a.prod_code is null \n");
                } else {
                    dsDlSql.append(" and a.prod_code = :prod_code \n");
                }
                dsDlParam.setString("prod_code", fixedParams.getString("prod_code_eq"));
            }
            //产品类别
            if (fixedParams.exists("pt_code_in")) {
                if (fixedParams.existsAndIsEmpty("pt_code_in")) {
                    dsDlSql.append(" and a.pt_code is null \n");
                } else {
                    dsDlSql.append(" and a.pt_code in (:pt_code) \n");
                }
                dsDlParam.setObject("pt_code", fixedParams.getObject("pt_code_in"));
            }
            if (fixedParams.exists("pt_code_eq")) {
                if (fixedParams.existsAndIsEmpty("pt_code_eq")) {
                    dsDlSql.append(" and a.pt_code is null \n");
                } else {
                    dsDlSql.append(" and a.pt_code = :pt_code \n");
                }
                dsDlParam.setString("pt_code", fixedParams.getString("pt_code_eq"));
            }
            //客户
            if (fixedParams.exists("cust_code_in")) {
                if (fixedParams.existsAndIsEmpty("cust_code_in")) {
                    dsDlSql.append(" and a.cust_code is null \n");
                } else {
                    dsDlSql.append(" and a.cust_code in (:cust_code) \n");
                }
                dsDlParam.setObject("cust_code", fixedParams.getObject("cust_code_in"));
            }
            if (fixedParams.exists("cust_code_eq")) {
                if (fixedParams.existsAndIsEmpty("cust_code_eq")) {
                    dsDlSql.append(" and a.cust_code is null \n");
                } else {
                    dsDlSql.append(" and a.cust_code = :cust_code \n");
                }
                dsDlParam.setString("cust_code", fixedParams.getString("cust_code_eq"));
            }

            //产线
            if (fixedParams.exists("pl_code_in")) {
                dsDlParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
                if (fixedParams.existsAndIsEmpty("pl_code_in")) {
                    dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
                } else {
                    dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
                }
            }
            if (fixedParams.exists("pl_code_eq")) {
                dsDlParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
                if (fixedParams.existsAndIsEmpty("pl_code_eq")) {
                    dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
                } else {
                    dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
                }
            }

            //产品型号
            if (fixedParams.exists("prod_model_in")) {
                dsDlParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
                if (fixedParams.existsAndIsEmpty("prod_model_in")) {
                    dsDlSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
                } else {
                    dsDlSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model in (:prod_model))  \n");
                }
            }
            if (fixedParams.exists("prod_model_eq")) {
                dsDlParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
                if (fixedParams.existsAndIsEmpty("prod_model_eq")) {
                    dsDlSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
                } else {
                    dsDlSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model = :prod_model)  \n");
                }
            }
            // Closes tmp_mo. tmp_dgs then sums, per work order, the dosage of bs_mn_mtrl rows
            // flagged is_main 'y' whose mn_code equals the mo_code, created between the work
            // order's creation and :now.
            dsDlSql.append("), \n");

            //计算d/p
            dsDlSql.append("tmp_dgs as (\n" +
                    "select a.org_code,a.mo_code,sum(dosage) dosages\n" +
                    "from tmp_mo a \n" +
                    "inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n" +
                    "where b.is_main = N'y' and b.created_date between a.created_date and :now \n" +
                    "group by a.org_code,a.mo_code\n" +
                    "),\n");
            // now is the server time plus one day, so rows created today still fall inside the
            // upper bound. It is bound before the select runs, so its place after the SQL text
            // does not matter.
            dsDlParam.setDate("now", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            //按月计算去重后的不良点位数
            dsDlSql.append("tmp_ngLoc as (\n" +
                    "  select org_code,mo_code,mes_rpt_date,sum(ng_point_cut) ng_point_cut\n" +
                    "  from (\n" +
                    "  select a.org_code,a.mo_code,count(distinct(b.spl_point_loc)) as ng_point_cut,\n" +
                    "  to_char(b.created_date,'yyyymm') mes_rpt_date  \n" +
                    "  from tmp_mo a \n" +
                    "  inner join mes_mo_lbwp_rp b on a.org_code=b.org_code and a.mo_code = b.mo_code \n" +
                    "  where b.created_date between :start_date and :end_date\n" +
                    "  and b.spl_point_loc is not null\n" +
                    "  group by a.org_code,a.mo_code,to_char(b.created_date,'yyyymm')\n" +
                    "  ) x\n" +
                    "  group by org_code,mo_code,mes_rpt_date\n" +
                    ")\n" +
                    " select b.org_code, c.mes_rpt_date,max(b.dosages) dosages,\n" +
                    " sum(case when c.ng_point_cut is null then 0 else c.ng_point_cut end) ng_point_cut\n" +
                    " from tmp_dgs b \n" +
                    " left join tmp_ngLoc c on b.org_code=c.org_code and b.mo_code=c.mo_code\n" +
                    " group by b.org_code, c.mes_rpt_date\n");
            //执行查询，得出用量与不良点位数
            DataTable dsDl = masterDaoHelper.select(dsDlSql.toString(), dsDlParam);

            //选取dataTable中的值赋值给之前的表格
            dsMoInfo.forEach(dsMoInforRow -> {
                // mes_rpt_ym copies the yyyymm key and becomes the sort key once all months are
                // collected.
                dsMoInforRow.setString("mes_rpt_ym", dsMoInforRow.getString("mes_rpt_date"));

                DataTable drDl = new DataTable();
                // tmp_ngLoc counts distinct non-null spl_point_loc values per work order and
                // month, and the outer select groups by org and month, taking the largest dosage
                // and summing NG points. Work orders without repair rows form a null-month group,
                // which this filter skips. Matching both org and month leaves at most one row.
                drDl.addRows(dsDl.stream().filter(o ->
                        dsMoInforRow.getString("org_code").equals(o.getString("org_code")) && o.existsAndNotEmpty("mes_rpt_date") && dsMoInforRow.getString("mes_rpt_date").equals(o.getString("mes_rpt_date"))
                ).collect(Collectors.toList()));
                DataTable drInp = new DataTable();
                // There may be several matching rows here, one per work order of this org and
                // month; rows lacking org or month are excluded.
                drInp.addRows(dsInp.stream().filter(o -> o.existsAndNotEmpty("org_code")
                        && dsMoInforRow.getString("org_code").equals(o.getString("org_code")) && o.existsAndNotEmpty("mes_rpt_date") && dsMoInforRow.getString("mes_rpt_date").equals(o.getString("mes_rpt_date"))).collect(Collectors.toList()));

                // Quantities are summed over all the org's work orders for the month. Without
                // matches, mes_inp_qty and smt_inp_qty keep the 0 the SQL selected.
                if (drInp.isNotEmpty()) {
                    dsMoInforRow.setNumeric("mes_inp_qty", drInp.stream().map(o -> o.getNumeric("inp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dsMoInforRow.setNumeric("smt_inp_qty", drInp.stream().map(o -> o.getNumeric("smt_inp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add));
                }

                // All four figures start at 0, so a row lacking yield or D/P data still gets
                // numeric values.
                BigDecimal afpy = BigDecimal.ZERO;
                BigDecimal adosages = BigDecimal.ZERO;
                BigDecimal apointLocBadQty = BigDecimal.ZERO;
                BigDecimal apointLocFraDef = BigDecimal.ZERO;
                //良率
                if (NumberUtils.greaterEqual(dsMoInforRow.getNumeric("mes_inp_qty"), dsMoInforRow.getNumeric("mes_ng_qty"))
                        && NumberUtils.notEqual(dsMoInforRow.getNumeric("mes_inp_qty"), BigDecimal.ZERO)) {
                    // Yield is computed only when input is nonzero and not below the NG count; it
                    // is (input - NG) × 100 / input, truncated to two decimals. Example: input 200
                    // and NG 5 give 195 × 100 / 200 = 97.50, while input 0 or NG above input
                    // leaves 0.
                    afpy = NumberUtils.divide(
                            NumberUtils.multiply(NumberUtils.subtract(dsMoInforRow.getNumeric("mes_inp_qty"), dsMoInforRow.getNumeric("mes_ng_qty")), 100),
                            dsMoInforRow.getNumeric("mes_inp_qty")).setScale(2, RoundingMode.DOWN);
                }
                //D/P
                if (drDl.isNotEmpty()) {
                    //dp值
                    adosages = NumberUtils.multiply(drDl.get(0).getNumeric("dosages")
                            , dsMoInforRow.getNumeric("smt_inp_qty"));

                    //不良点位数，及按百万点计算的不良率
                    apointLocBadQty = drDl.get(0).getNumeric("ng_point_cut");
                    // The dosages written to the row is the matched dosage times smt_inp_qty, and
                    // point_loc_bad_qty is the month's NG point count. The rate below requires
                    // both dosage and SMT input to be positive, which also keeps its divisor away
                    // from zero.
                    if (NumberUtils.greater(drDl.get(0).getNumeric("dosages"), BigDecimal.ZERO)
                            && NumberUtils.greater(dsMoInforRow.getNumeric("smt_inp_qty"), BigDecimal.ZERO)
                            && NumberUtils.notEqual(dsMoInforRow.getNumeric("smt_inp_qty"), BigDecimal.ZERO)) {
                        // Defects per million points is NG points × 1,000,000 / (dosage × SMT
                        // input), truncated to the INT column's scale. Example: 3 NG points,
                        // dosage 500 and SMT input 2000 give 3,000,000 / 1,000,000 = 3.
                        apointLocFraDef = NumberUtils.divide(NumberUtils.multiply(drDl.get(0).getNumeric("ng_point_cut"), 1000000)
                                , NumberUtils.multiply(drDl.get(0).getNumeric("dosages")
                                        , dsMoInforRow.getNumeric("smt_inp_qty"))).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    }
                }
                // The computed figures overwrite the zeros the SQL selected for these columns.
                dsMoInforRow.setNumeric("fpy", afpy);
                dsMoInforRow.setNumeric("dosages", adosages);
                dsMoInforRow.setNumeric("point_loc_bad_qty", apointLocBadQty);
                dsMoInforRow.setNumeric("point_loc_fra_def", apointLocFraDef);
                dsMoInforRow.setNumeric("point_loc_fra_def", apointLocFraDef);
            });
            // The month's rows, one per organization, are appended after those of earlier months.
            resultTb.addRows(dsMoInfo.getRows());
        }
        //为每行生成唯一的global_id
        int num = 0;
        // global_id is a running counter over all months ("0", "1", ...), unique within this
        // result. Rows were appended month by month, so the ids already follow the order of the
        // sort below.
        for (DataRow row : resultTb.getRows()) {
            row.setString("global_id", (num++) + "");
        }
        // The framework's rows are replaced entirely by the computed ones.
        dataTable.clearRows();
        dataTable.addRows(resultTb.getRows());
        // yyyymm strings have a fixed width, so string order is chronological. Stream.sorted is
        // stable on this ordered stream, so organizations keep their query order within a month.
        List<DataRowImpl> sortList = dataTable.stream().sorted(Comparator.comparing(o -> o.getString("mes_rpt_ym"))).collect(Collectors.toList());
        dataTable.clear();
        dataTable.addRows(sortList);
        //分页数更改
        dataTable.setTotalSize(dataTable.size());
        dataTable.setPageSize(dataTable.size());
    }

}
