/*
 * Builds a monthly production report split into week rows per organization, served as the data
 * model at mes/mesMonthReportByWeekQuery. beforeSelect turns the year and month conditions into a
 * start and end date window, clamps the end to the current server day, and copies the org,
 * product, pt, pl, customer and model conditions into fixedParams as field_in or field_eq keys.
 * afterSelect runs only for the mainlist select model. It reads those keys to run three native SQL
 * queries: a grid of week by organization with NG and first-pass quantities, input quantities per
 * order, and dosage with NG point counts. It then merges the three row by row, computes the yield
 * and defect ratios, and replaces the base result with the week rows sorted by label. The two week
 * helpers produce the week labels and the week counts that the SQL date rows are built from.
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
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description:依周分月报查询
 */
@DataModel("mes/mesMonthReportByWeekQuery")
public class MesMonthReportByWeekQueryModel extends QueryDataModel {

    /**
     * Supplies the server clock, which clamps end_date in beforeSelect and sets :now for the
     * dosage query. It also runs each of the three native queries in afterSelect with named
     * parameters.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public MesMonthReportByWeekQueryModel() {
        // tableName is mes_mo_lbwp, the same table that temp_tpwp reads in afterSelect.
        setModelCode("mes_month_report_by_week_query");
        setTableName("mes_mo_lbwp");
        // The base select yields only empty-string columns read from ims_org. For mainlist
        // queries, afterSelect clears whatever it returns and inserts the computed week rows
        // instead.
        setBaseSelectSql("select N'' org_code, \n" +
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
     * Runs before the base query. It sets the date window, strips the year and month conditions so
     * the base SQL never applies them, and mirrors each filter condition into fixedParams, where
     * afterSelect later picks them up. The range check has to come after the clamping, because
     * clamping is what can push end_date before start_date.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        fixedParams.setObject("group_format", "iw");
        // 处理日期
        Collection<ConditionDto> yearDtos = selectParams.getConditionDto("year");
        Collection<ConditionDto> monthDtos = selectParams.getConditionDto("month");
        int year = 0;
        int month = 0;
        try {
            // Fixed default dates are set first so that start_date and end_date always exist, even
            // when year or month is missing. Both the range check and afterSelect read them
            // without checking. A parse failure is logged and rethrown as a BusinessException.
            fixedParams.setObject("start_date", DateTimeUtils.parseDate("2021-8-1", "yyyy-MM-dd"));
            fixedParams.setObject("end_date", DateTimeUtils.parseDate("2021-8-31", "yyyy-MM-dd"));
        } catch (ParseException e) {
            logger.debug(e.getMessage(), e);
            throw new BusinessException(e.getMessage());
        }
        // The window is replaced with a specific month only when both year and month are given. A
        // null condition value falls back to 0, and a non-null value must be an Integer for the
        // cast to succeed.
        if (!yearDtos.isEmpty() && !monthDtos.isEmpty()) {
            year = CoreUtils.getAnyOne(yearDtos).getCondition().getValue() == null ? 0 : (int) CoreUtils.getAnyOne(yearDtos).getCondition().getValue();
            month = CoreUtils.getAnyOne(monthDtos).getCondition().getValue() == null ? 0 : (int) CoreUtils.getAnyOne(monthDtos).getCondition().getValue();
            fixedParams.setObject("start_date", BsUtils.getMonthStartDate(year, month));
            Date end = BsUtils.getMonthEndDate(year, month);
            // 只要大于当天， 结束日期都为当天的最后的时间
            Date dateTime = masterDaoHelper.getServerDateTime();
            // Truncating to the start of the day makes the comparison below ignore the current
            // time of day.
            dateTime = CoreUtils.beginOfDate(dateTime);
            // The month end is compared against the start of today but replaced with the end of
            // today, so the current month runs through the whole current day. Example: querying
            // the current month, whose last day is still ahead, gives end_date at today's end of
            // day. A past month keeps its own month end.
            fixedParams.setObject("end_date", end.compareTo(dateTime) > 0 ? CoreUtils.endOfDate(dateTime) : end);
        }
        // Each group is removed whether or not the other one was given. A lone year or a lone
        // month is therefore dropped silently, and the default dates stay in force.
        if (!yearDtos.isEmpty()) {
            selectParams.remove(CoreUtils.getAnyOne(yearDtos).getGroup());
        }
        if (!monthDtos.isEmpty()) {
            selectParams.remove(CoreUtils.getAnyOne(monthDtos).getGroup());
        }
        // 如果年和月大于当前年和月 进行提示
        if (DateTimeUtils.less(fixedParams.getDate("end_date"), fixedParams.getDate("start_date"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.2704",
                    year,
                    DateTimeUtils.getMonth(masterDaoHelper.getServerDateTime()) + 1));
        }
        // Only one condition is read for each filter field. An in operator copies its value as is
        // into field_in, eq casts it to String into field_eq, and any other operator is ignored.
        // At most one of the two keys therefore exists per field, so afterSelect can bind both to
        // one shared parameter name. These conditions stay in selectParams.
        Collection<ConditionDto> tempConditionDtos = selectParams.getConditionDto("org_code");
        if (!tempConditionDtos.isEmpty()) {
            if ("in".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("org_code_in", CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("org_code_eq", (String) CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
        }
        // The same copying repeats for prod_code and then for pt_code, pl_code, cust_code and
        // prod_model.
        tempConditionDtos = selectParams.getConditionDto("prod_code");
        if (!tempConditionDtos.isEmpty()) {
            if ("in".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("prod_code_in", CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("prod_code_eq", (String) CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
        }
        tempConditionDtos = selectParams.getConditionDto("pt_code");
        if (!tempConditionDtos.isEmpty()) {
            if ("in".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("pt_code_in", CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("pt_code_eq", (String) CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
        }
        tempConditionDtos = selectParams.getConditionDto("pl_code");
        if (!tempConditionDtos.isEmpty()) {
            if ("in".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("pl_code_in", CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("pl_code_eq", (String) CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
        }
        tempConditionDtos = selectParams.getConditionDto("cust_code");
        if (!tempConditionDtos.isEmpty()) {
            if ("in".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("cust_code_in", CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("cust_code_eq", (String) CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
        }
        tempConditionDtos = selectParams.getConditionDto("prod_model");
        if (!tempConditionDtos.isEmpty()) {
            if ("in".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setObject("prod_model_in", CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
            if ("eq".equals(CoreUtils.getAnyOne(tempConditionDtos).getCondition().getOperator())) {
                fixedParams.setString("prod_model_eq", (String) CoreUtils.getAnyOne(tempConditionDtos).getCondition().getValue());
            }
        }
    }

    /**
     * Builds the displayed rows with its own SQL, while other select models keep the base result
     * untouched. The three queries each rebuild the same work-order filter block, and all of them
     * bind start_date and end_date from fixedParams, so beforeSelect must have run first on the
     * same fixedParams.
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // afterselect 中 再写自定义查询
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        AtomicLong num = new AtomicLong();
        // 2. 查询被展示的内容（按 周分月展示）
        // 2.1 工单
        DataRow dsMoInfoParam = DataRowImpl.create();
        if (fixedParams.exists("org_code_in")) {
            dsMoInfoParam.setObject("org_code", fixedParams.getObject("org_code_in"));
        }
        if (fixedParams.exists("org_code_eq")) {
            dsMoInfoParam.setString("org_code", fixedParams.getString("org_code_eq"));
        }
        dsMoInfoParam.setDate("start_date", fixedParams.getDate("start_date"));
        dsMoInfoParam.setDate("end_date", fixedParams.getDate("end_date"));
        dsMoInfoParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
        StringBuilder dsMoInfoSql = new StringBuilder();
        // tmp_mo keeps work orders in the user's authorized orgs whose progress rows overlap the
        // window. An order qualifies if it started in the window, finished in it, started before
        // it and is still open, or started before it and finished after it.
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
        // Every filter follows the same pattern: an empty value turns into an is null test instead
        // of an empty in list or equality, and otherwise the named parameter is used.
        if (fixedParams.exists("org_code_in")) {
            if (fixedParams.existsAndIsEmpty("org_code_in")) {
                dsMoInfoSql.append(" and a.org_code is null \n");
            } else {
                dsMoInfoSql.append(" and a.org_code in (:org_code) \n");
            }
        }
        if (fixedParams.exists("org_code_eq")) {
            if (fixedParams.existsAndIsEmpty("org_code_eq")) {
                dsMoInfoSql.append(" and a.org_code is null \n");
            } else {
                dsMoInfoSql.append(" and a.org_code = :org_code \n");
            }
        }
        // From prod_code on, each field binds its parameter inside its own block, unlike org_code,
        // which was bound before the SQL was built.
        if (fixedParams.exists("prod_code_in")) {
            if (fixedParams.existsAndIsEmpty("prod_code_in")) {
                dsMoInfoSql.append(" and a.prod_code is null \n");
            } else {
                dsMoInfoSql.append(" and a.prod_code in (:prod_code) \n");
            }
            dsMoInfoParam.setObject("prod_code", fixedParams.getObject("prod_code_in"));
        }
        if (fixedParams.exists("prod_code_eq")) {
            if (fixedParams.existsAndIsEmpty("prod_code_eq")) {
                dsMoInfoSql.append(" and a.prod_code is null \n");
            } else {
                dsMoInfoSql.append(" and a.prod_code = :prod_code \n");
            }
            dsMoInfoParam.setString("prod_code", fixedParams.getString("prod_code_eq"));
        }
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
        // Production line filters go through bs_mo_sched with exists, so an order passes if any
        // one of its schedule rows matches.
        if (fixedParams.exists("pl_code_in")) {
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
                dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
            }
        }
        // Product model is matched through bs_mtrl, joining the order's prod_code to mtrl_code
        // within the same org.
        if (fixedParams.exists("prod_model_in")) {
            dsMoInfoParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
            if (fixedParams.existsAndIsEmpty("prod_model_in")) {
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
        // Closes tmp_mo. Every filter clause must be appended before this point because each one
        // extends its where clause.
        dsMoInfoSql.append(" ), \n");
        dsMoInfoSql.append("tmp_mowptp as (\n" +
                "  select *\n" +
                "  from bs_mo_tpwp a \n" +
                "  where exists(select 1 from tmp_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code)\n" +
                "), \n");
        // temp_tpwp holds mes_mo_lbwp rows created inside the window for the filtered orders. They
        // are restricted by fixed flag and status columns, and rows with a mes_mo_lbcl_dt detail
        // created in the window are excluded. Each row is tagged with
        // to_char(created_date,'yyyyiw'), the four-digit year followed by the ISO week, and every
        // later join uses that tag as its key.
        dsMoInfoSql.append("temp_tpwp as ( \n" +
                "  select m.* ,to_char(m.created_date,'yyyyiw') mes_rpt_date \n" +

                "  from mes_mo_lbwp m \n" +

                "  where m.wp_flow_stat =1  \n" +

                "  and m.wp_rs <>99  \n" +

                "  and m.ng_judge_type = 0 \n" +
                "    and m.is_lbwp_copy = N'n' \n" +
                "    and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d.created_date between :start_date and :end_date) \n" +
                "    and m.is_tf_lb = N'n' \n" +
                "    and m.created_date between :start_date and :end_date\n" +
                "    and exists(select 1 from tmp_mo x where m.org_code=x.org_code and m.mo_code=x.mo_code)\n" +
                "), \n");
        // temp_ng counts each label once per order and week by taking the minimum lb_qty across
        // its rows with wp_rs 0 or 2. It then sums those counts per org and week. Example: a label
        // seen at three processes with quantity 10 contributes 10, not 30.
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
                " )," +
                "\n");
        // temp_fpy groups the same way, but keeps only the labels whose smallest wp_rs is 1. It
        // sums their minimum lb_qty per org and week into the first-pass quantity.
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
                " )," +
                "\n");
        //日期生成
        dsMoInfoSql.append("tmp_date as ( \n");
        BigDecimal realDiffTime = NumberUtils.divide(BigDecimal.valueOf(DateTimeUtils.betweenSecond(fixedParams.getDate("start_date"),
                fixedParams.getDate("end_date"))), 3600).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);

        // loopCount is the difference between the end and start week numbers, and the loop emits
        // loopCount + 1 rows. Example: a start in week 31 and an end in week 35 give 4, so five
        // week rows. getWeekForYearToInt maps a late-December week 1 to 53, so an end date in that
        // week does not make the difference negative.
        int loopCount = getWeekForYearToInt(fixedParams.getDate("end_date")) - getWeekForYearToInt(fixedParams.getDate("start_date"));
        for (int i = 0; i < loopCount + 1; i++) {
            // Each row is a bound parameter start_date_i that holds a week label, not a date.
            // Oracle needs from dual for a select without a table, and the other database types
            // take none. union all joins the rows and is left off after the last one.
            dsMoInfoSql.append("select :start_date_" + i + " mes_rpt_date \n");
            if (configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                dsMoInfoSql.append("from dual \n");
            }
            if ((i + 1) != (loopCount + 1)) {
                dsMoInfoSql.append("union all \n");
            }
            // 参数处理
            String dateFormat = "";
            // On the last iteration, adding i weeks to start_date can pass end_date when the month
            // ends midweek, and the label then comes from end_date's week. The year part always
            // comes from start_date, and getWeekForYear pads the week to two digits, so week 5
            // becomes yyyy05.
            if (DateTimeUtils.greater(DateTimeUtils.addWeeks(fixedParams.getDate("start_date"), i), fixedParams.getDate("end_date"))) {
                dateFormat = DateTimeUtils.format(fixedParams.getDate("start_date"), "yyyy") + getWeekForYear(fixedParams.getDate("end_date"));
            } else {
                dateFormat = DateTimeUtils.format(fixedParams.getDate("start_date"), "yyyy") + getWeekForYear(DateTimeUtils.addWeeks(fixedParams.getDate("start_date"), i));
            }
            dsMoInfoParam.setString("start_date_" + i, dateFormat);
        }
        dsMoInfoSql.append(" ) \n");
        // The grid crosses every week label with each distinct org in tmp_mo, so weeks with no
        // activity still appear. NG and first-pass quantities come from left joins that default to
        // 0. The remaining quantity and ratio columns are selected as 0 and filled in Java after
        // the other two queries run.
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


        // One row per org and week label. This table becomes the report body.
        DataTable dsMoInfo = masterDaoHelper.select(dsMoInfoSql.toString(), dsMoInfoParam);
        // 2.2 投入工单
        StringBuilder dsInpSql = new StringBuilder();
        // Parameters for the input query, bound the same way as for the grid query.
        DataRow dsInpParam = DataRowImpl.create();
        dsInpParam.setDate("start_date", fixedParams.getDate("start_date"));
        dsInpParam.setDate("end_date", fixedParams.getDate("end_date"));
        if (fixedParams.exists("org_code_in")) {
            dsInpParam.setObject("org_code", fixedParams.getObject("org_code_in"));
        }
        if (fixedParams.exists("org_code_eq")) {
            dsInpParam.setString("org_code", fixedParams.getString("org_code_eq"));
        }
        dsInpParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
        // This tmp_mo has the same filters as the grid query but selects every bs_mo column.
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
        // Same filter clauses as the grid query. When adding a filter, keep all three copies in
        // step, or the input and dosage figures will cover a different set of orders than the
        // grid.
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
                // 有值且等于操作
                dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
            }
        }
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
        dsInpSql.append(" ), \n");
        // Same temp_tpwp definition as the grid query, so the week labels line up between the two
        // results.
        dsInpSql.append(" temp_tpwp as (\n" +
                "  select m.*, to_char(m.created_date,'yyyyiw') mes_rpt_date \n" +
                "  from mes_mo_lbwp m \n" +
                "  where m.wp_flow_stat =1 \n" +
                "  and m.wp_rs <>99 \n" +
                "  and m.ng_judge_type = 0 \n" +
                "  and m.is_lbwp_copy = N'n' \n" +
                "  and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d.created_date between :start_date and :end_date) \n" +
                "  and m.is_tf_lb= N'n' \n" +
                "  and m.created_date between :start_date and :end_date \n" +
                "  and exists(select 1 from tmp_mo x where m.org_code=x.org_code and m.mo_code=x.mo_code)\n" +
                "), \n");
        // temp_fwp picks, for each work order, the bs_mo_tpwp row with the lowest seq among those
        // that pass the fixed flag filters (rn = 1). It marks that row is_smt y when the order has
        // a bs_mo_smt row.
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
        // Input quantity sums lb_qty over the temp_tpwp rows recorded at that first process, per
        // org, order and week. smt_inp_qty sums the same quantity, but only for orders flagged
        // is_smt.
        dsInpSql.append("select sum(a.lb_qty) inp_qty, a.org_code,a.mo_code, a.mes_rpt_date,\n" +
                "sum(case when f.is_smt=N'y' then a.lb_qty else 0 end ) smt_inp_qty \n" +
                "   from temp_tpwp a \n" +
                "   inner join temp_fwp f on f.org_code = a.org_code and f.mo_code=a.mo_code and a.mo_tpwp_id = f.mo_tpwp_id\n" +
                "   where a.is_tf_lb = N'n'  \n" +
                "   group by a.org_code,a.mo_code,a.mes_rpt_date \n");
        // Rows here are per order, so the Java merge sums them per org and week.
        DataTable dsInp = masterDaoHelper.select(dsInpSql.toString(), dsInpParam);
        //2.3 用量
        StringBuilder dsDlSql = new StringBuilder();
        // Parameters for the dosage query, with the same filter binding as the other two queries.
        DataRow dsDlParam = new DataRowImpl();
        if (fixedParams.exists("org_code_in")) {
            dsDlParam.setObject("org_code", fixedParams.getObject("org_code_in"));
        }
        if (fixedParams.exists("org_code_eq")) {
            dsDlParam.setString("org_code", fixedParams.getString("org_code_eq"));
        }
        dsDlParam.setDate("start_date", fixedParams.getDate("start_date"));
        dsDlParam.setDate("end_date", fixedParams.getDate("end_date"));
        dsDlParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
        // Here tmp_mo also joins bs_phase and keeps only orders whose phase has phase_type 2. It
        // carries created_date so that dosage rows can be bounded by when the order was created.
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
        // The same filter block as the two queries above.
        if (fixedParams.exists("org_code_in")) {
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
                // 有值且等于操作
                dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
            }
        }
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
        dsDlSql.append("), \n");
        // tmp_dgs sums the dosage of the main bs_mn_mtrl rows whose mn_code matches the order and
        // that were created between the order's creation and :now.
        dsDlSql.append("tmp_dgs as (\n" +
                "select a.org_code,a.mo_code,sum(dosage) dosages\n" +
                "from tmp_mo a \n" +
                "inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n" +
                "where b.is_main = N'y' and b.created_date between a.created_date and :now \n" +
                "group by a.org_code,a.mo_code\n" +
                "),\n");
        // :now is the server time plus one day, so rows created during the current day fall inside
        // the range. It can be bound after the SQL text is appended because nothing runs until the
        // select.
        dsDlParam.setDate("now", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        // tmp_ngLoc counts distinct non-null spl_point_loc values from mes_mo_lbwp_rp in the
        // window, per org, order and week. The outer query keeps the largest order dosage and sums
        // the point counts per org and week.
        dsDlSql.append("tmp_ngLoc as (\n" +
                "  select org_code,mo_code,mes_rpt_date,sum(ng_point_cut) ng_point_cut\n" +
                "  from (\n" +
                "  select a.org_code,a.mo_code,count(distinct(b.spl_point_loc)) as ng_point_cut,\n" +
                "  to_char(b.created_date,'yyyyiw') mes_rpt_date  \n" +
                "  from tmp_mo a \n" +
                "  inner join mes_mo_lbwp_rp b on a.org_code=b.org_code and a.mo_code = b.mo_code \n" +
                "  where b.created_date between :start_date and :end_date\n" +
                "  and b.spl_point_loc is not null\n" +
                "  group by a.org_code,a.mo_code,to_char(b.created_date,'yyyyiw')\n" +
                "  ) x\n" +
                "  group by org_code,mo_code,mes_rpt_date\n" +
                ")\n" +
                " select b.org_code, c.mes_rpt_date,max(b.dosages) dosages,\n" +
                " sum(case when c.ng_point_cut is null then 0 else c.ng_point_cut end) ng_point_cut\n" +
                " from tmp_dgs b \n" +
                " left join tmp_ngLoc c on b.org_code=c.org_code and b.mo_code=c.mo_code\n" +
                " group by b.org_code, c.mes_rpt_date\n");
        // One row per org and week, holding the maximum dosage and the total NG points.
        DataTable dsDl = masterDaoHelper.select(dsDlSql.toString(), dsDlParam);
        // 3.格式化成展示结果
        dsMoInfo.forEach(dsMoInforRow -> {
            // mes_rpt_yw copies the week label into the column the final sort reads.
            dsMoInforRow.setString("mes_rpt_yw", dsMoInforRow.getString("mes_rpt_date"));
            DataTable drDl = new DataTable();
            // A dosage row must have a non-empty week label to match. An order with no point rows
            // gets a null week from the left join and is skipped here.
            drDl.addRows(dsDl.stream().filter(o -> dsMoInforRow.getString("org_code").equals(o.getString("org_code")) && o.existsAndNotEmpty("mes_rpt_date") && dsMoInforRow.getString("mes_rpt_date").equals(o.getString("mes_rpt_date"))).collect(Collectors.toList()));
            DataTable drInp = new DataTable();
            // Input rows also need a non-empty org_code. Several order rows can match one grid
            // row, and they are summed below.
            drInp.addRows(dsInp.stream().filter(o -> o.existsAndNotEmpty("org_code") && dsMoInforRow.getString("org_code").equals(o.getString("org_code")) && o.existsAndNotEmpty("mes_rpt_date") && dsMoInforRow.getString("mes_rpt_date").equals(o.getString("mes_rpt_date"))).collect(Collectors.toList()));
            BigDecimal afpy = BigDecimal.ZERO;
            BigDecimal adosages = BigDecimal.ZERO;
            BigDecimal apointLocBadQty = BigDecimal.ZERO;
            BigDecimal apointLocFraDef = BigDecimal.ZERO;
            // Without matching input rows, both input quantities stay at the 0 selected by the
            // grid query.
            if (drInp.isNotEmpty()) {
                dsMoInforRow.setNumeric("mes_inp_qty",
                        drInp.stream().map(o -> o.getNumeric("inp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add));
                dsMoInforRow.setNumeric("smt_inp_qty",
                        drInp.stream().map(o -> o.getNumeric("smt_inp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            // First-pass yield is input minus NG, times 100, over input, truncated to two
            // decimals. It stays 0 when input is 0 or NG exceeds input. Example: input 200 and NG
            // 10 give 190 * 100 / 200 = 95.00.
            if (NumberUtils.greaterEqual(dsMoInforRow.getNumeric("mes_inp_qty"), dsMoInforRow.getNumeric("mes_ng_qty")) && NumberUtils.notEqual(dsMoInforRow.getNumeric("mes_inp_qty"), BigDecimal.ZERO)) {
                afpy = NumberUtils.divide(NumberUtils.multiply(NumberUtils.subtract(dsMoInforRow.getNumeric("mes_inp_qty"), dsMoInforRow.getNumeric("mes_ng_qty")), 100), dsMoInforRow.getNumeric("mes_inp_qty")).setScale(2, RoundingMode.DOWN);
            }
            // Only the first matching dosage row is used. Dosage is that row's dosage times the
            // smt input, e.g. 500 * 40 = 20000.
            if (drDl.isNotEmpty()) {
                adosages = NumberUtils.multiply(drDl.get(0).getNumeric("dosages"), dsMoInforRow.getNumeric("smt_inp_qty"));
                // The NG point count is copied as is, even when no ratio can be computed.
                apointLocBadQty = drDl.get(0).getNumeric("ng_point_cut");
                if (NumberUtils.greater(drDl.get(0).getNumeric("dosages"), BigDecimal.ZERO) && NumberUtils.greater(dsMoInforRow.getNumeric("smt_inp_qty"), BigDecimal.ZERO) && NumberUtils.notEqual(dsMoInforRow.getNumeric("smt_inp_qty"), BigDecimal.ZERO)) {
                    // The point defect ratio is NG points times 1,000,000 over dosage times smt
                    // input, truncated. It is computed only when both factors are positive, so the
                    // divisor is never 0. Example: 3 points, dosage 500 and smt input 40 give
                    // 3,000,000 / 20,000 = 150.
                    apointLocFraDef = NumberUtils.divide(NumberUtils.multiply(drDl.get(0).getNumeric("ng_point_cut"), 1000000), NumberUtils.multiply(drDl.get(0).getNumeric("dosages"), dsMoInforRow.getNumeric("smt_inp_qty"))).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                }
            }

            // The computed values overwrite the zeros selected by the grid query.
            dsMoInforRow.setNumeric("fpy", afpy);
            dsMoInforRow.setNumeric("dosages", adosages);
            dsMoInforRow.setNumeric("point_loc_bad_qty", apointLocBadQty);
            dsMoInforRow.setNumeric("point_loc_fra_def", apointLocFraDef);
            // global_id numbers the rows from 0 in grid order, before sorting. AtomicLong lets the
            // lambda increment a counter held in an effectively final variable.
            dsMoInforRow.setString("global_id", (num.getAndIncrement()) + "");
        });

        // The base query's rows are discarded and replaced with the computed rows.
        dataTable.clearRows();
        dataTable.addRows(dsMoInfo.getRows());
        // A string sort gives week order because the labels are fixed width: four-digit year, then
        // two-digit week. A late-December ISO week 01 label sorts first.
        List<DataRowImpl> sortList = dataTable.stream().sorted(Comparator.comparing(o -> o.getString("mes_rpt_yw"))).collect(Collectors.toList());
        dataTable.clear();
        dataTable.addRows(sortList);
        // Total size and page size both equal the row count, so the whole month comes back as a
        // single page.
        dataTable.setTotalSize(dataTable.size());
        dataTable.setPageSize(dataTable.size());
    }

    // 获取某天是年中第几周
    public String getWeekForYear(Date date) {

        // Monday starts the week and week 1 holds at least four days, as in ISO weeks, so the
        // label matches the SQL 'iw' week. Late-December days in the next year's week 1 label as
        // 01. The result is zero-padded to two digits, so week 5 becomes "05".
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY); // 设置一周的起始时间为周一
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.setTime(date);

        // Calendar.getInstance uses the default time zone, so the week is the one the date falls
        // in as seen in that zone.
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        return String.format("%02d", week);
    }

    // 获取某天是年中第几周
    public int getWeekForYearToInt(Date date) {

        // Monday starts the week, with Calendar's default first week and a week-53 rule for late
        // December, returned as an int so that week counts can be subtracted.
        Calendar calendar = Calendar.getInstance();
        // Unlike getWeekForYear, this leaves the minimal days in the first week at Calendar's
        // default, so for some dates the two helpers can give different week numbers.
        calendar.setFirstDayOfWeek(Calendar.MONDAY); // 设置一周的起始时间为周一
        calendar.setTime(date);

        int month = calendar.get(Calendar.MONTH) + 1; // 注意：月的范围是0-11
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        // Example: a December day that Calendar places in week 1 of the next year returns 53,
        // which keeps the end-minus-start week difference in afterSelect from going negative.
        // Early-January days that fall in the previous year's last week get no such adjustment.
        if (12 == month && 1 == week) {
            week = 53;
        }
        return week;
    }
}
