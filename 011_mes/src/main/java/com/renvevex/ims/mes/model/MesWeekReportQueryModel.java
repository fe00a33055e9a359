/*
 * Builds a per-organization, per-day production report (input, defect, first-pass and point-defect
 * figures) for the mes/mesWeekReportQuery data model by hooking into the framework's select cycle.
 * beforeSelect turns the year and week conditions into a start_date/end_date range and copies each
 * filter condition into fixedParams under an _in or _eq key. afterSelect reads those keys to build
 * three native SQL queries that share the same work-order filter, joins their results in Java by
 * organization and report day, and computes the derived rates per row. It then replaces the
 * framework's result table with the sorted report rows. afterSelect relies on beforeSelect having
 * run first, because it reads start_date and end_date from fixedParams without any default of its
 * own.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.util.FormatHelper;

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
 * @Description : mes_week_report_query
 */
@DataModel("mes/mesWeekReportQuery")
public class MesWeekReportQueryModel extends QueryDataModel {
	
	/**
	 * Supplies the database server's clock for the date range and runs all three report queries in
	 * afterSelect.
	 */
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	
	@Autowired
	private FormatHelper formathelper;
		
	/**
	 * @Description : 构造函数
	 */
	public MesWeekReportQueryModel() {
		// The table and base select only give the framework a column set to work with; for the
		// main list, afterSelect discards whatever the base select returned and fills the table
		// from its own queries.
		setModelCode("mes_week_report_query");
		setTableName("mes_mo_lbwp");
		// Each declared column is an empty literal taken once per ims_org row, so filter
		// conditions on these names have real columns to refer to while the report values come
		// from elsewhere.
		setBaseSelectSql("select N'' org_code, \n"+
				"N'' global_id, \n"+
				"N'' prod_code, \n"+
				"N'' pt_code, \n"+
				"N'' pl_code, \n"+
				"N'' cust_code, \n"+
				"N'' prod_model, \n"+
				"N'' is_shift, \n"+
				"N'' shift_info, \n"+
				"N'' evt_date, \n"+
				"N'' created_date, \n"+
				"N'' shift_code \n"+
				" from ims_org");		
		// Organization scoping is not left to the framework here; each query in afterSelect
		// restricts bs_mo to the user's orgs through the user_org_code_list parameter.
		setCheckOrgAuthority("n");
	}
	
	/**
	 * Runs before the framework's query. It converts year/week into a date range capped at today,
	 * rejects ranges that end before they start, and turns the org, product, pt, pl, customer and
	 * model conditions into fixedParams entries for afterSelect. Year and week are removed from
	 * selectParams, while the other conditions stay in place.
	 */
	@Override
	protected void beforeSelect(SelectParams selectParams,DataRow fixedParams) {
		
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		
		fixedParams.setObject("group_format", "yyyy-MM-dd");
		
		// Each condition is read through getAnyOne, so when a field carries several conditions
		// only one of them is used.
		Collection<ConditionDto> yearDtos = selectParams.getConditionDto("year");
		Collection<ConditionDto> weekDtos = selectParams.getConditionDto("week");
		
		// 自然周
		int year =  0;
		// year and week stay 0 unless both conditions are present, and a zero year is what the
		// error message at the range check then shows.
		int week = 0;
		// A fixed default range is set first, so that start_date and end_date always exist even
		// when year or week is missing; a parse failure of these literals is rethrown as a
		// SystemException.
		try {
			fixedParams.setObject("start_date", DateTimeUtils.parseDate("2021-8-1", "yyyy-MM-dd"));
			fixedParams.setObject("end_date", DateTimeUtils.parseDate("2021-8-31", "yyyy-MM-dd"));
		} catch (ParseException ex) {
			throw new SystemException(ex.getMessage(), ex);
		}
		
		// The week range replaces the default only when both year and week were given; with just
		// one of them, the default range stays and the lone condition is still removed below.
		if (!yearDtos.isEmpty() && !weekDtos.isEmpty()) {
			// A null condition value becomes 0; otherwise the value must already be an Integer for
			// the cast to succeed.
			year = CoreUtils.getAnyOne(yearDtos).getCondition().getValue() == null ? 0 : 
				(Integer)CoreUtils.getAnyOne(yearDtos).getCondition().getValue();
			week = CoreUtils.getAnyOne(weekDtos).getCondition().getValue() == null ? 0 : 
				(Integer)CoreUtils.getAnyOne(weekDtos).getCondition().getValue();
			fixedParams.setObject("start_date", CoreUtils.getWeekStartDate(year,week));
			Date end = CoreUtils.getWeekEndDate(year,week);
			// The server's date, truncated to the start of the day, serves as "today", so the cap
			// does not depend on the application host's clock.
			Date dateTime = masterDaoHelper.getServerDateTime();
			dateTime = CoreUtils.beginOfDate(dateTime);
			// The end is capped at the end of today when the week ends later. Example: asking for
			// the current week on a Wednesday gives Monday as start_date and Wednesday's end of
			// day as end_date instead of Sunday.
			fixedParams.setObject("end_date", end.compareTo(dateTime) > 0?CoreUtils.endOfDate(dateTime):end);
		}
		
		// year and week are not columns of the base select, so their condition groups are removed
		// to keep the framework from applying them to that query.
		if (!yearDtos.isEmpty()) {
			selectParams.remove(CoreUtils.getAnyOne(yearDtos).getGroup());
		}
		if (!weekDtos.isEmpty()) {
			selectParams.remove(CoreUtils.getAnyOne(weekDtos).getGroup());
		}
		
		// This fires when the whole requested week lies after today: the cap pulls end_date back
		// to today while start_date remains in the future. The message gets the requested year and
		// the current week number from getWeekForYear.
		if (DateTimeUtils.less(fixedParams.getDate("end_date"), fixedParams.getDate("start_date"))) {
			throw new BusinessException(
					messageHelper.getAsFormat("mes.msg.2703", year, getWeekForYear(masterDaoHelper.getServerDateTime())));
		}
		
		// Only the in and eq operators are carried over. in stores the raw value (a collection)
		// under org_code_in, and eq stores a String under org_code_eq; any other operator is
		// ignored by the report queries.
		Collection<ConditionDto> orgConditionDtos = selectParams.getConditionDto("org_code");
		if (!orgConditionDtos.isEmpty()) {
			// When a field has an in condition, its value is passed through unchanged, including
			// an empty collection; afterSelect turns an empty one into an is null test.
			if ("in".equals(CoreUtils.getAnyOne(orgConditionDtos).getCondition().getOperator())) {
				fixedParams.setObject("org_code_in", CoreUtils.getAnyOne(orgConditionDtos).getCondition().getValue());
			}
			if ("eq".equals(CoreUtils.getAnyOne(orgConditionDtos).getCondition().getOperator())) {
				fixedParams.setString("org_code_eq", (String) CoreUtils.getAnyOne(orgConditionDtos).getCondition().getValue());
			}
		}
		// The remaining filters follow the same pattern, each producing a <field>_in or <field>_eq
		// key that afterSelect checks with exists.
		Collection<ConditionDto> prodConditionDtos = selectParams.getConditionDto("prod_code");
		if (!prodConditionDtos.isEmpty()) {
			if ("in".equals(CoreUtils.getAnyOne(prodConditionDtos).getCondition().getOperator())) {
				fixedParams.setObject("prod_code_in", CoreUtils.getAnyOne(prodConditionDtos).getCondition().getValue());
			}
			if ("eq".equals(CoreUtils.getAnyOne(prodConditionDtos).getCondition().getOperator())) {
				fixedParams.setString("prod_code_eq", (String) CoreUtils.getAnyOne(prodConditionDtos).getCondition().getValue());
			}
		}
		Collection<ConditionDto> ptConditionDtos = selectParams.getConditionDto("pt_code");
		if (!ptConditionDtos.isEmpty()) {
			if ("in".equals(CoreUtils.getAnyOne(ptConditionDtos).getCondition().getOperator())) {
				fixedParams.setObject("pt_code_in", CoreUtils.getAnyOne(ptConditionDtos).getCondition().getValue());
			}
			if ("eq".equals(CoreUtils.getAnyOne(ptConditionDtos).getCondition().getOperator())) {
				fixedParams.setString("pt_code_eq", (String) CoreUtils.getAnyOne(ptConditionDtos).getCondition().getValue());
			}
		}
		Collection<ConditionDto> plConditionDtos = selectParams.getConditionDto("pl_code");
		if (!plConditionDtos.isEmpty()) {
			if ("in".equals(CoreUtils.getAnyOne(plConditionDtos).getCondition().getOperator())) {
				fixedParams.setObject("pl_code_in", CoreUtils.getAnyOne(plConditionDtos).getCondition().getValue());
			}
			if ("eq".equals(CoreUtils.getAnyOne(plConditionDtos).getCondition().getOperator())) {
				fixedParams.setString("pl_code_eq", (String) CoreUtils.getAnyOne(plConditionDtos).getCondition().getValue());
			}
		}
		Collection<ConditionDto> custConditionDtos = selectParams.getConditionDto("cust_code");
		if (!custConditionDtos.isEmpty()) {
			if ("in".equals(CoreUtils.getAnyOne(custConditionDtos).getCondition().getOperator())) {
				fixedParams.setObject("cust_code_in", CoreUtils.getAnyOne(custConditionDtos).getCondition().getValue());
			}
			if ("eq".equals(CoreUtils.getAnyOne(custConditionDtos).getCondition().getOperator())) {
				fixedParams.setString("cust_code_eq", (String) CoreUtils.getAnyOne(custConditionDtos).getCondition().getValue());
			}
		}
		Collection<ConditionDto> prodModelConditionDtos = selectParams.getConditionDto("prod_model");
		if (!prodModelConditionDtos.isEmpty()) {
			if ("in".equals(CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getOperator())) {
				fixedParams.setObject("prod_model_in", CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getValue());
			}
			if ("eq".equals(CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getOperator())) {
				fixedParams.setString("prod_model_eq", (String) CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getValue());
			}
		}
	}
	
	/**
	 * Only for the main list, this runs three queries over the work orders that match the filters
	 * and were active in the date range. The first gives one row per organization and day with
	 * defect and first-pass quantities, the second gives input quantities per work order and day,
	 * and the third gives dosage and defect-point counts. The second and third results are folded
	 * into the first, and the rows are sorted by day before replacing the framework's result.
	 */
	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		
		// Other select models keep the framework's own result untouched.
		if (!"mainlist".equals(selectParams.getSelectModel())) {
			return;
		}
		
		// The row counter is an AtomicLong because the forEach lambda below cannot reassign a
		// captured local variable.
		final AtomicLong num = new AtomicLong();
		
		// The org filter is bound under the single name org_code; whether it holds a collection or
		// a String depends on which key beforeSelect stored.
		final DataRow dsMoInfoParam = DataRowImpl.create();
		if(fixedParams.exists("org_code_in")) {
			dsMoInfoParam.setObject("org_code", fixedParams.getObject("org_code_in"));			
		}
		if(fixedParams.exists("org_code_eq")) {
			dsMoInfoParam.setString("org_code", fixedParams.getString("org_code_eq"));			
		}
		dsMoInfoParam.setDate("start_date", fixedParams.getDate("start_date"));
		dsMoInfoParam.setDate("end_date", fixedParams.getDate("end_date"));
		
		// This list confines every query to organizations the user may select, independent of any
		// org filter the user entered.
		dsMoInfoParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
		final StringBuilder dsMoInfoSql = new StringBuilder();
		// tmp_mo selects the work orders that every later CTE in this query is restricted to.
		dsMoInfoSql.append("with tmp_mo as (\n");
		dsMoInfoSql.append("  select a.org_code,a.mo_code \n"); // 复合条件查询返回用户所在组织对应的生产工单
		dsMoInfoSql.append("  from bs_mo a \n");
		dsMoInfoSql.append(" where a.org_code in (:user_org_code_list) \n");
		dsMoInfoSql.append(" and exists( select 1\n");
		dsMoInfoSql.append("      from bs_mo_prog x\n");
		dsMoInfoSql.append("      where x.org_code=a.org_code  \n");
		dsMoInfoSql.append("        and x.mo_code=a.mo_code\n");
		// A work order counts as active in the range when tb_date or tf_date falls inside it, or
		// when tb_date is before the start and tf_date is either null or after the end.
		dsMoInfoSql.append("        and (x.tb_date between :start_date and :end_date\n");
		dsMoInfoSql.append("         or x.tf_date between :start_date and :end_date\n");
		dsMoInfoSql.append("         or x.tb_date <:start_date and x.tf_date is null \n");
		dsMoInfoSql.append("         or x.tb_date <:start_date and x.tf_date >:end_date\n");
		dsMoInfoSql.append("         ) )\n");
		// An empty in-list becomes an is null test because the SQL "in ()" is not valid; this test
		// matches no rows when org_code is always filled.
		if (fixedParams.exists("org_code_in")) {
			if(fixedParams.existsAndIsEmpty("org_code_in")) {
				dsMoInfoSql.append(" and a.org_code is null \n");
			} else {
				dsMoInfoSql.append(" and a.org_code in (:org_code) \n");
			}
		}
		// An empty eq value is handled the same way, so it never binds an empty string as an
		// equality test.
		if (fixedParams.exists("org_code_eq")) {
			if(fixedParams.existsAndIsEmpty("org_code_eq")) {
				dsMoInfoSql.append(" and a.org_code is null \n");
			} else {
				dsMoInfoSql.append(" and a.org_code = :org_code \n");
			}
		}
		// For the bs_mo columns the predicate is appended first and the parameter bound
		// afterwards; the order does not matter, because the parameters are resolved only when the
		// query runs.
		if (fixedParams.exists("prod_code_in")) {
			if(fixedParams.existsAndIsEmpty("prod_code_in")) {
				dsMoInfoSql.append(" and a.prod_code is null \n");
			} else {
				dsMoInfoSql.append(" and a.prod_code in (:prod_code) \n");
			}
			dsMoInfoParam.setObject("prod_code", fixedParams.getObject("prod_code_in"));
		}
		if (fixedParams.exists("prod_code_eq")) {
			if(fixedParams.existsAndIsEmpty("prod_code_eq")) {
				dsMoInfoSql.append(" and a.prod_code is null \n");
			} else {
				dsMoInfoSql.append(" and a.prod_code = :prod_code \n");
			}
			dsMoInfoParam.setString("prod_code", fixedParams.getString("prod_code_eq"));
		}
		if (fixedParams.exists("pt_code_in")) {
			if(fixedParams.existsAndIsEmpty("pt_code_in")) {
				dsMoInfoSql.append(" and a.pt_code is null \n");
			} else {
				dsMoInfoSql.append(" and a.pt_code in (:pt_code) \n");
			}
			dsMoInfoParam.setObject("pt_code", fixedParams.getObject("pt_code_in"));
		}
		if (fixedParams.exists("pt_code_eq")) {
			if(fixedParams.existsAndIsEmpty("pt_code_eq")) {
				dsMoInfoSql.append(" and a.pt_code is null \n");
			} else {
				dsMoInfoSql.append(" and a.pt_code = :pt_code \n");
			}
			dsMoInfoParam.setString("pt_code", fixedParams.getString("pt_code_eq"));
		}
		if (fixedParams.exists("cust_code_in")) {
			if(fixedParams.existsAndIsEmpty("cust_code_in")) {
				dsMoInfoSql.append(" and a.cust_code is null \n");
			} else {
				dsMoInfoSql.append(" and a.cust_code in (:cust_code) \n");
			}
			dsMoInfoParam.setObject("cust_code", fixedParams.getObject("cust_code_in"));
		}
		if (fixedParams.exists("cust_code_eq")) {
			if(fixedParams.existsAndIsEmpty("cust_code_eq")) {
				dsMoInfoSql.append(" and a.cust_code is null \n");
			} else {
				dsMoInfoSql.append(" and a.cust_code = :cust_code \n");
			}
			dsMoInfoParam.setString("cust_code", fixedParams.getString("cust_code_eq"));
		}
		// pl_code is not a bs_mo column, so the line filter is applied through bs_mo_sched. A work
		// order passes if any of its schedule rows matches.
		if (fixedParams.exists("pl_code_in")) {
			dsMoInfoParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
			if(fixedParams.existsAndIsEmpty("pl_code_in")) {
				dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
			} else {
				dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
			}
		}
		if (fixedParams.exists("pl_code_eq")) {
			dsMoInfoParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
			if(fixedParams.existsAndIsEmpty("pl_code_eq")) {
				dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
			} else {
				dsMoInfoSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
			}
		}
		// prod_model belongs to the material, so the filter matches the work order's prod_code
		// against bs_mtrl.mtrl_code within the same organization.
		if (fixedParams.exists("prod_model_in")) {
			dsMoInfoParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
			if(fixedParams.existsAndIsEmpty("prod_model_in")) {
				dsMoInfoSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
			} else {
				dsMoInfoSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model in (:prod_model))  \n");
			}
		}
		if (fixedParams.exists("prod_model_eq")) {
			dsMoInfoParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
			if(fixedParams.existsAndIsEmpty("prod_model_eq")) {
				dsMoInfoSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
			} else {
				dsMoInfoSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model = :prod_model)  \n");
			}
		}
		dsMoInfoSql.append(" ), \n");
		dsMoInfoSql.append("tmp_mowptp as (\n");
		dsMoInfoSql.append("  select *\n");
		dsMoInfoSql.append("  from bs_mo_tpwp a \n");
		dsMoInfoSql.append("  where exists(select 1 from tmp_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code)\n");
		dsMoInfoSql.append("), \n");
		// temp_tpwp holds the work-procedure label rows in the range that pass the status flags.
		// mes_rpt_date, the created_date formatted as yyyy-mm-dd, is the day key shared by all
		// later joins.
		dsMoInfoSql.append("temp_tpwp as ( \n");
		dsMoInfoSql.append("  select m.* ,to_char(m.created_date,'yyyy-mm-dd') mes_rpt_date \n");
		dsMoInfoSql.append("  from mes_mo_lbwp m \n");
		dsMoInfoSql.append("  where m.wp_flow_stat =1  \n");
		dsMoInfoSql.append("  and m.wp_rs <>99  \n");
		dsMoInfoSql.append("  and m.ng_judge_type = 0 \n");
		dsMoInfoSql.append("    and m.is_lbwp_copy = N'n' \n");
		// A label row is dropped when any mes_mo_lbcl_dt row refers to it within the same date
		// range.
		dsMoInfoSql.append("    and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d.created_date between :start_date and :end_date) \n");
		dsMoInfoSql.append("    and m.is_tf_lb = N'n' \n");
		dsMoInfoSql.append("    and m.created_date between :start_date and :end_date\n");
		dsMoInfoSql.append("    and exists(select 1 from tmp_mo x where m.org_code=x.org_code and m.mo_code=x.mo_code)\n");
		dsMoInfoSql.append("), \n");
		// temp_ng gives the defect quantity per organization and day, counting labels with wp_rs 0
		// or 2.
		dsMoInfoSql.append("temp_ng as(\n");
		dsMoInfoSql.append("  select sum(c.ng_qty) ng_qty, c.mes_rpt_date,c.org_code  \n");
		dsMoInfoSql.append("  from( \n");
		// The inner group takes each label's quantity once per day. Example: a label of qty 10
		// with three matching rows contributes 10, not 30.
		dsMoInfoSql.append("  select min(a.lb_qty) as ng_qty , a.mo_code,a.org_code ,mes_rpt_date \n");
		dsMoInfoSql.append("  from temp_tpwp a\n");
		dsMoInfoSql.append("  where a.wp_rs in (0,2) \n");
		dsMoInfoSql.append("  and a.ng_judge_type <> 2 \n");
		dsMoInfoSql.append("  group by org_code,mo_code,lb_code ,mes_rpt_date\n");
		dsMoInfoSql.append("  ) c  \n");
		dsMoInfoSql.append("  group  by c.mes_rpt_date,c.org_code  \n ),\n");
		// temp_fpy gives the first-pass quantity per organization and day.
		dsMoInfoSql.append("temp_fpy as(\n");
		dsMoInfoSql.append("  select org_code,mes_rpt_date,sum(lb_qty)lb_qty \n");
		dsMoInfoSql.append("  from (\n");
		dsMoInfoSql.append("  select org_code,mo_code, lb_code, min(lb_qty) lb_qty, min(wp_rs)wp_rs,mes_rpt_date\n");
		dsMoInfoSql.append("  from temp_tpwp a \n");
		dsMoInfoSql.append("  where a.is_tf_lb = N'n' \n");
		dsMoInfoSql.append("  and a.ng_judge_type <> 2 \n");
		dsMoInfoSql.append("  group by org_code,mo_code, lb_code,mes_rpt_date\n");
		dsMoInfoSql.append("  ) x \n");
		// A label counts only when its smallest wp_rs in that day is 1, so any row with wp_rs 0
		// for the same label and day excludes it.
		dsMoInfoSql.append("  where wp_rs =1 \n");
		dsMoInfoSql.append("  group by org_code,mes_rpt_date\n");
		dsMoInfoSql.append(" ),\n");
		dsMoInfoSql.append("tmp_date as ( \n");
		
		
		// The range length in hours is computed from the seconds between start_date and end_date
		// and rounded up at the scale of the INT column precision.
		BigDecimal hours=NumberUtils.divide(BigDecimal.valueOf(DateTimeUtils.betweenSecond(fixedParams.getDate("start_date"),fixedParams.getDate("end_date"))),3600)
				.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
		// The day count is rounded up in the same way, and intValue drops any fraction that scale
		// leaves. With a zero scale, a Monday 00:00 to Sunday 23:59:59 range gives 604799 s, then
		// 168 h, then 7 days.
		BigDecimal day=NumberUtils.divide(hours, 24).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
		
		// tmp_date is built as a union of one literal row per day, since no calendar table is
		// queried. Each day is its own bound parameter start_date_0, start_date_1 and so on.
		for (int i = 0; i < day.intValue(); i++) {
			dsMoInfoSql.append("select :start_date_" + i + " mes_rpt_date \n");
			// Oracle requires a FROM clause on a constant select, so dual is added only for that
			// database type.
			if (configHelper.getDatabaseType() == DatabaseType.ORACLE) {
				dsMoInfoSql.append("from dual \n");
			}
			// union all goes between rows only, not after the last one.
			if ((i + 1) != day.intValue()) {
				dsMoInfoSql.append("union all \n");
			}
			// The day is bound as a yyyy-MM-dd string so that it compares equal to the to_char day
			// keys produced by the CTEs above.
			dsMoInfoParam.setString("start_date_"+i, DateTimeUtils.format(DateTimeUtils.addDays(fixedParams.getDate("start_date"), i),"yyyy-MM-dd"));
		}
		dsMoInfoSql.append(" ) \n");
		// The outer query produces exactly one row per organization and day, and the zero columns
		// are placeholders overwritten in Java below.
		dsMoInfoSql.append("select mo.org_code,o.org_name,mo.mes_rpt_date, \n");
		dsMoInfoSql.append("  case when ng.ng_qty is null then 0 else ng.ng_qty end mes_ng_qty, \n"); 
		dsMoInfoSql.append("  0 mes_inp_qty, \n");
		dsMoInfoSql.append("  case when fp.lb_qty is null then 0 else fp.lb_qty end mes_fpy_qty,  \n");
		dsMoInfoSql.append("  0 smt_inp_qty, \n");
		dsMoInfoSql.append("  0 fpy  ,\n");
		dsMoInfoSql.append("  0 dosages  ,\n");
		dsMoInfoSql.append("  0 point_loc_bad_qty,\n");
		dsMoInfoSql.append("  0 point_loc_fra_def \n");
		dsMoInfoSql.append("  from (select b.org_code,a.mes_rpt_date\n");
		dsMoInfoSql.append("  from tmp_date a \n");
		// The cross join of days with the distinct organizations of tmp_mo means an organization
		// gets a row for every day even when it reported nothing. The left joins and case
		// expressions then turn missing quantities into 0.
		dsMoInfoSql.append("  inner join (select distinct org_code from tmp_mo) b on 1=1\n");
		dsMoInfoSql.append("  ) mo\n");
		dsMoInfoSql.append("  left join ims_org o on o.org_code = mo.org_code \n");
		dsMoInfoSql.append("  left join temp_ng ng on ng.org_code=mo.org_code and ng.mes_rpt_date=mo.mes_rpt_date \n");
		dsMoInfoSql.append("  left join temp_fpy fp on fp.org_code=mo.org_code and fp.mes_rpt_date=mo.mes_rpt_date \n");
		
		DataTable dsMoInfo = this.masterDaoHelper.select(dsMoInfoSql.toString(), dsMoInfoParam);
		
		
		// The second query computes input quantities. Its work-order filter repeats the first
		// query's so that both cover the same set of work orders.
		final StringBuilder dsInpSql = new StringBuilder();
		final DataRow dsInpParam = DataRowImpl.create();
		dsInpParam.setDate("start_date", fixedParams.getDate("start_date"));
		dsInpParam.setDate("end_date", fixedParams.getDate("end_date"));
		if(fixedParams.exists("org_code_in")) {
			dsInpParam.setObject("org_code", fixedParams.getObject("org_code_in"));			
		}
		if(fixedParams.exists("org_code_eq")) {
			dsInpParam.setString("org_code", fixedParams.getString("org_code_eq"));			
		}
		dsInpParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
		dsInpSql.append("with tmp_mo as (\n");
		dsInpSql.append("  select a.*\n");
		dsInpSql.append("  from bs_mo a \n");
		dsInpSql.append(" where a.org_code in (:user_org_code_list) \n");
		dsInpSql.append(" and exists( select 1\n");
		dsInpSql.append("      from bs_mo_prog x\n");
		dsInpSql.append("      where x.org_code=a.org_code  \n");
		dsInpSql.append("        and x.mo_code=a.mo_code\n");
		dsInpSql.append("        and (x.tb_date between :start_date and :end_date\n");
		dsInpSql.append("         or x.tf_date between :start_date and :end_date\n");
		dsInpSql.append("         or x.tb_date <:start_date and x.tf_date is null \n");
		dsInpSql.append("         or x.tb_date <:start_date and x.tf_date >:end_date\n");
		dsInpSql.append("         ) )\n");
		if (fixedParams.exists("org_code_in")) {
			if(fixedParams.existsAndIsEmpty("org_code_in")) {
				dsInpSql.append(" and a.org_code is null \n");
			} else {
				dsInpSql.append(" and a.org_code in (:org_code) \n");
			}
		}
		
		if (fixedParams.exists("org_code_eq")) {
			if(fixedParams.existsAndIsEmpty("org_code_eq")) {
				dsInpSql.append(" and a.org_code is null \n");
			} else {
				dsInpSql.append(" and a.org_code = :org_code \n");
			}
		}
		
		if (fixedParams.exists("prod_code_in")) {
			if(fixedParams.existsAndIsEmpty("prod_code_in")) {
				dsInpSql.append(" and a.prod_code is null \n");
			} else {
				dsInpSql.append(" and a.prod_code in (:prod_code) \n");
			}
			dsInpParam.setObject("prod_code", fixedParams.getObject("prod_code_in"));
		}
		if (fixedParams.exists("prod_code_eq")) {
			if(fixedParams.existsAndIsEmpty("prod_code_eq")) {
				dsInpSql.append(" and a.prod_code is null \n");
			} else {
				dsInpSql.append(" and a.prod_code = :prod_code \n");
			}
			dsInpParam.setString("prod_code", fixedParams.getString("prod_code_eq"));
		}
		if (fixedParams.exists("pt_code_in")) {
			if(fixedParams.existsAndIsEmpty("pt_code_in")) {
				dsInpSql.append(" and a.pt_code is null \n");
			} else {
				dsInpSql.append(" and a.pt_code in (:pt_code) \n");
			}
			dsInpParam.setObject("pt_code", fixedParams.getObject("pt_code_in"));
		}
		if (fixedParams.exists("pt_code_eq")) {
			if(fixedParams.existsAndIsEmpty("pt_code_eq")) {
				dsInpSql.append(" and a.pt_code is null \n");
			} else {
				dsInpSql.append(" and a.pt_code = :pt_code \n");
			}
			dsInpParam.setString("pt_code", fixedParams.getString("pt_code_eq"));
		}
		if (fixedParams.exists("cust_code_in")) {
			if(fixedParams.existsAndIsEmpty("cust_code_in")) {
				dsInpSql.append(" and a.cust_code is null \n");
			} else {
				dsInpSql.append(" and a.cust_code in (:cust_code) \n");
			}
			dsInpParam.setObject("cust_code", fixedParams.getObject("cust_code_in"));
		}
		if (fixedParams.exists("cust_code_eq")) {
			if(fixedParams.existsAndIsEmpty("cust_code_eq")) {
				dsInpSql.append(" and a.cust_code is null \n");
			} else {
				dsInpSql.append(" and a.cust_code = :cust_code \n");
			}
			dsInpParam.setString("cust_code", fixedParams.getString("cust_code_eq"));
		}
		if (fixedParams.exists("pl_code_in")) {
			dsInpParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
			if(fixedParams.existsAndIsEmpty("pl_code_in")) {
				dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
			} else {
				dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
			}
		}
		if (fixedParams.exists("pl_code_eq")) {
			dsInpParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
			if(fixedParams.existsAndIsEmpty("pl_code_eq")) {
				dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
			} else {
				dsInpSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
			}
		}
		if (fixedParams.exists("prod_model_in")) {
			dsInpParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
			if(fixedParams.existsAndIsEmpty("prod_model_in")) {
				dsInpSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
			} else {
				dsInpSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model in (:prod_model))  \n");
			}
		}
		if (fixedParams.exists("prod_model_eq")) {
			dsInpParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
			if(fixedParams.existsAndIsEmpty("prod_model_eq")) {
				dsInpSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
			} else {
				dsInpSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model = :prod_model)  \n");
			}
		}
		dsInpSql.append(" ), \n");
		dsInpSql.append(" temp_tpwp as (\n");
		dsInpSql.append("  select m.*, to_char(m.created_date,'yyyy-mm-dd') mes_rpt_date \n");
		dsInpSql.append("  from mes_mo_lbwp m \n");
		dsInpSql.append("  where m.wp_flow_stat =1 \n");
		dsInpSql.append("  and m.wp_rs <>99 \n");
		dsInpSql.append(" and m.ng_judge_type = 0 \n");
		dsInpSql.append("  and m.is_lbwp_copy = N'n' \n");
		dsInpSql.append("  and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d.created_date between :start_date and :end_date) \n");
		dsInpSql.append("  and m.is_tf_lb= N'n' \n");
		dsInpSql.append("  and m.created_date between :start_date and :end_date \n");
		dsInpSql.append("  and exists(select 1 from tmp_mo x where m.org_code=x.org_code and m.mo_code=x.mo_code)\n");
		dsInpSql.append("), \n");
		// temp_fwp picks, for each work order, one procedure from bs_mo_tpwp among those with the
		// listed flag values, and marks is_smt y when the work order has a bs_mo_smt row.
		dsInpSql.append(" temp_fwp as(\n");
		dsInpSql.append("  select g.*, \n");
		dsInpSql.append("  case when c.org_code is null then N'n' else N'y' end is_smt \n");
		dsInpSql.append("  from ( \n");
		// Numbering by seq within each organization and work order, and keeping rn = 1 below,
		// selects the procedure with the lowest seq.
		dsInpSql.append("  select b.mo_tpwp_id,b.org_code ,b.mo_code, seq, row_number() over(partition by b.org_code ,b.mo_code order by seq) rn \n");
		dsInpSql.append("  from bs_mo_tpwp b  \n");
		dsInpSql.append("  where b.is_ngdeal_wp = N'n' \n");
		dsInpSql.append("  and b.is_clct_wp = N'y'  \n");
		dsInpSql.append("  and b.is_bat_qc = N'n' \n");
		dsInpSql.append("  and b.is_rnd_wp_type = 1  \n");
		dsInpSql.append("  and exists(select 1 from tmp_mo mo where mo.org_code =b.org_code and mo.mo_code = b.mo_code)\n");
		dsInpSql.append("  ) g \n");
		dsInpSql.append("left join bs_mo_smt c on g.org_code=c.org_code and g.mo_code=c.mo_code \n");
		dsInpSql.append("  where rn = 1 ) \n");
		// Input is the label quantity recorded at that chosen procedure, summed per organization,
		// work order and day; smt_inp_qty is the part belonging to work orders marked as SMT.
		dsInpSql.append("select sum(a.lb_qty) inp_qty, a.org_code,a.mo_code, a.mes_rpt_date,\n");
		dsInpSql.append("sum(case when f.is_smt=N'y' then a.lb_qty else 0 end ) smt_inp_qty \n");
		dsInpSql.append("   from temp_tpwp a \n");
		dsInpSql.append("   inner join temp_fwp f on f.org_code = a.org_code and f.mo_code=a.mo_code and a.mo_tpwp_id = f.mo_tpwp_id\n");
		dsInpSql.append("   where a.is_tf_lb = N'n'  \n");
		dsInpSql.append("   group by a.org_code,a.mo_code,a.mes_rpt_date \n");
		DataTable dsInp = this.masterDaoHelper.select(dsInpSql.toString(), dsInpParam);
		
		
		// The third query gives dosage and defect-point figures. It is limited to work orders
		// whose phase has phase_type 2, and it applies the same filters as the other two queries.
		final StringBuilder dsDlSql = new StringBuilder();
		final DataRow dsDlParam = new DataRowImpl();
		
		if(fixedParams.exists("org_code_in")) {						
			dsDlParam.setObject("org_code", fixedParams.getObject("org_code_in"));			
		}
		if(fixedParams.exists("org_code_eq")) {						
			dsDlParam.setString("org_code", fixedParams.getString("org_code_eq"));			
		}
		dsDlParam.setDate("start_date", fixedParams.getDate("start_date"));
		dsDlParam.setDate("end_date", fixedParams.getDate("end_date"));
		dsDlParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));
		dsDlSql.append("with tmp_mo as (\n");
		dsDlSql.append("  select a.org_code,a.mo_code,a.created_date,a.phase_code\n");
		dsDlSql.append("  from bs_mo a\n");
		dsDlSql.append("  inner join bs_phase d on a.org_code=d.org_code and a.phase_code=d.phase_code \n");
		dsDlSql.append("  and d.phase_type =2\n");
		dsDlSql.append("where a.org_code in (:user_org_code_list) \n");
		dsDlSql.append(" and exists( select 1\n");
		dsDlSql.append("  from bs_mo_prog x\n");
		dsDlSql.append("  where x.org_code=a.org_code  \n");
		dsDlSql.append("  and x.mo_code=a.mo_code\n");
		dsDlSql.append("  and (x.tb_date between :start_date and :end_date\n");
		dsDlSql.append("  or x.tf_date between :start_date and :end_date\n");
		dsDlSql.append("  or x.tb_date <:start_date and x.tf_date is null \n");
		dsDlSql.append("  or x.tb_date <:start_date and x.tf_date >:end_date\n");
		dsDlSql.append("  ))\n");
		if (fixedParams.exists("org_code_in")) {
			if(fixedParams.existsAndIsEmpty("org_code_in")) {
				dsDlSql.append(" and a.org_code is null \n");
			} else {
				dsDlSql.append(" and a.org_code in (:org_code) \n");
			}
		}
		if (fixedParams.exists("org_code_eq")) {
			if(fixedParams.existsAndIsEmpty("org_code_eq")) {
				dsDlSql.append(" and a.org_code is null \n");
			} else {
				dsDlSql.append(" and a.org_code = :org_code \n");
			}
		}
		if (fixedParams.exists("prod_code_in")) {
			if(fixedParams.existsAndIsEmpty("prod_code_in")) {
				dsDlSql.append(" and a.prod_code is null \n");
			} else {
				dsDlSql.append(" and a.prod_code in (:prod_code) \n");
			}
			dsDlParam.setObject("prod_code", fixedParams.getObject("prod_code_in"));
		}
		if (fixedParams.exists("prod_code_eq")) {
			if(fixedParams.existsAndIsEmpty("prod_code_eq")) {
				dsDlSql.append(" and a.prod_code is null \n");
			} else {
				dsDlSql.append(" and a.prod_code = :prod_code \n");
			}
			dsDlParam.setString("prod_code", fixedParams.getString("prod_code_eq"));
		}
		if (fixedParams.exists("pt_code_in")) {
			if(fixedParams.existsAndIsEmpty("pt_code_in")) {
				dsDlSql.append(" and a.pt_code is null \n");
			} else {
				dsDlSql.append(" and a.pt_code in (:pt_code) \n");
			}
			dsDlParam.setObject("pt_code", fixedParams.getObject("pt_code_in"));
		}
		if (fixedParams.exists("pt_code_eq")) {
			if(fixedParams.existsAndIsEmpty("pt_code_eq")) {
				dsDlSql.append(" and a.pt_code is null \n");
			} else {
				dsDlSql.append(" and a.pt_code = :pt_code \n");
			}
			dsDlParam.setString("pt_code", fixedParams.getString("pt_code_eq"));
		}
		if (fixedParams.exists("cust_code_in")) {
			if(fixedParams.existsAndIsEmpty("cust_code_in")) {
				dsDlSql.append(" and a.cust_code is null \n");
			} else {
				dsDlSql.append(" and a.cust_code in (:cust_code) \n");
			}
			dsDlParam.setObject("cust_code", fixedParams.getObject("cust_code_in"));
		}
		if (fixedParams.exists("cust_code_eq")) {
			if(fixedParams.existsAndIsEmpty("cust_code_eq")) {
				dsDlSql.append(" and a.cust_code is null \n");
			} else {
				dsDlSql.append(" and a.cust_code = :cust_code \n");
			}
			dsDlParam.setString("cust_code", fixedParams.getString("cust_code_eq"));
		}
		if (fixedParams.exists("pl_code_in")) {
			dsDlParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
			if(fixedParams.existsAndIsEmpty("pl_code_in")) {
				dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
			} else {
				dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
			}
		}
		if (fixedParams.exists("pl_code_eq")) {
			dsDlParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
			if(fixedParams.existsAndIsEmpty("pl_code_eq")) {
				dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code is null) \n");
			} else {
				dsDlSql.append(" and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
			}
		}
		if (fixedParams.exists("prod_model_in")) {
			dsDlParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
			if(fixedParams.existsAndIsEmpty("prod_model_in")) {
				dsDlSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
			} else {
				dsDlSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model in (:prod_model))  \n");
			}
		}
		if (fixedParams.exists("prod_model_eq")) {
			dsDlParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
			if(fixedParams.existsAndIsEmpty("prod_model_eq")) {
				dsDlSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model is null)  \n");
			} else {
				dsDlSql.append(" and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x.mtrl_code and x.prod_model = :prod_model)  \n");
			}
		}
		dsDlSql.append("), \n");
		// tmp_dgs sums the dosage of main (is_main = y) bs_mn_mtrl rows per work order, matching
		// mn_code to mo_code.
		dsDlSql.append("tmp_dgs as (\n");
		dsDlSql.append("select a.org_code,a.mo_code,sum(dosage) dosages\n"); 
		dsDlSql.append("from tmp_mo a \n");
		dsDlSql.append("inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n");
		dsDlSql.append("where b.is_main = N'y' and b.created_date between a.created_date and :now \n");
		dsDlSql.append("group by a.org_code,a.mo_code\n");
		dsDlSql.append("),\n");
		// now is the server time plus one day, so that material rows created up to the current
		// moment fall inside the between bound.
		dsDlParam.setDate("now", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
		// tmp_ngLoc counts the distinct spl_point_loc values per work order and day in
		// mes_mo_lbwp_rp.
		dsDlSql.append("tmp_ngLoc as (\n");
		dsDlSql.append("  select org_code,mo_code,mes_rpt_date,sum(ng_point_cut) ng_point_cut\n");
		dsDlSql.append("  from (\n");
		dsDlSql.append("  select a.org_code,a.mo_code,count(distinct(b.spl_point_loc)) as ng_point_cut,\n");
		dsDlSql.append("  to_char(b.created_date,'yyyy-mm-dd') mes_rpt_date  \n");
		dsDlSql.append("  from tmp_mo a \n");		
		dsDlSql.append("  inner join mes_mo_lbwp_rp b on a.org_code=b.org_code and a.mo_code = b.mo_code \n");
		dsDlSql.append("  where b.created_date between :start_date and :end_date\n");
		dsDlSql.append("  and b.spl_point_loc is not null\n");
		dsDlSql.append("  group by a.org_code,a.mo_code,to_char(b.created_date,'yyyy-mm-dd')\n");
		dsDlSql.append("  ) x\n");
		dsDlSql.append("  group by org_code,mo_code,mes_rpt_date\n)\n");
		// The result is per organization and day: the largest work-order dosage and the summed
		// point count. A work order without tmp_ngLoc rows leaves mes_rpt_date null in a group of
		// its own.
		dsDlSql.append(" select b.org_code, c.mes_rpt_date,max(b.dosages) dosages,\n");
		dsDlSql.append(" sum(case when c.ng_point_cut is null then 0 else c.ng_point_cut end) ng_point_cut\n");
		dsDlSql.append(" from tmp_dgs b \n");
		dsDlSql.append(" left join tmp_ngLoc c on b.org_code=c.org_code and b.mo_code=c.mo_code\n");
		dsDlSql.append(" group by b.org_code, c.mes_rpt_date\n");

		DataTable dsDl = this.masterDaoHelper.select(dsDlSql.toString(), dsDlParam);
		dsDl.forEach(row -> {
        	try {
        		// Those null-day rows are kept but left unparsed, and the matching below skips
        		// them.
        		if(row.existsAndNotEmpty("mes_rpt_date")) {
        			row.setDate("mes_rpt_date", DateTimeUtils.parseDate(row.getString("mes_rpt_date"), "yyyy-MM-dd"));
        		}
			} catch (ParseException e) {
				throw new BusinessException(e.getMessage());
			}
        });

		// Every input row gets a day, because temp_tpwp rows are limited to a created_date inside
		// the range.
		dsInp.forEach(row ->{
			try {
				row.setDate("mes_rpt_date", DateTimeUtils.parseDate(row.getString("mes_rpt_date"), "yyyy-MM-dd"));
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		});
		// The string day keys of all three tables are now Dates, so rows are matched with
		// DateTimeUtils.equal rather than by string comparison.
		dsMoInfo.forEach(dsMoInforRow ->{
			try {
				dsMoInforRow.setDate("mes_rpt_date", DateTimeUtils.parseDate(dsMoInforRow.getString("mes_rpt_date"), "yyyy-MM-dd"));
				// evt_date copies the report day and is the key used to sort the final list.
				dsMoInforRow.setDate("evt_date", dsMoInforRow.getDate("mes_rpt_date"));
			} catch (ParseException e) {
				throw new BusinessException(e.getMessage());
			}
			String orgCode=dsMoInforRow.getString("org_code");
			
			// dsDl is grouped by organization and day, so at most one row matches here, and only
			// the first row is read below.
			DataTable drDl = new DataTable();
			drDl.addRows(dsDl.stream().filter(o ->dsMoInforRow.getString("org_code").equals(o.getString("org_code"))
					&& o.existsAndNotEmpty(("mes_rpt_date"))
					&& DateTimeUtils.equal(o.getDate("mes_rpt_date"), dsMoInforRow.getDate("mes_rpt_date"))).collect(Collectors.toList()));
			DataTable drInp = new DataTable();
			// dsInp has one row per work order, so several rows can match, and their quantities
			// are summed.
			drInp.addRows(dsInp.stream().filter(o->o.existsAndNotEmpty("org_code") && orgCode.equals(o.getString("org_code"))
					&& o.existsAndNotEmpty(("mes_rpt_date"))
					&& DateTimeUtils.equal(o.getDate("mes_rpt_date"), dsMoInforRow.getDate("mes_rpt_date"))).collect(Collectors.toList()));			
			// Without matching input rows, mes_inp_qty and smt_inp_qty keep the 0 set by the first
			// query.
			if(drInp.isNotEmpty()) {
				dsMoInforRow.setNumeric("mes_inp_qty", drInp.stream()
                		.map(o -> o.getNumeric("inp_qty"))
                		.reduce(BigDecimal.ZERO,BigDecimal::add));
				dsMoInforRow.setNumeric("smt_inp_qty", drInp.stream()
                		.map(o -> o.getNumeric("smt_inp_qty"))
                		.reduce(BigDecimal.ZERO,BigDecimal::add));
			}
			BigDecimal afpy = BigDecimal.ZERO;
			BigDecimal adosages = BigDecimal.ZERO;
			BigDecimal apointLocBadQty = BigDecimal.ZERO;
			BigDecimal apointLocFraDef = BigDecimal.ZERO;
			// First-pass yield is computed only when input is non-zero and at least the defect
			// quantity; otherwise it stays 0. Example: input 200 and defects 5 give (200 - 5) *
			// 100 / 200 = 97.50, truncated to two decimals.
			if(NumberUtils.greaterEqual(dsMoInforRow.getNumeric("mes_inp_qty"), dsMoInforRow.getNumeric("mes_ng_qty")) && NumberUtils.notEqual(dsMoInforRow.getNumeric("mes_inp_qty"),BigDecimal.ZERO)) {//(inp_qty-ng_qty)*100/inp_qty
				afpy = NumberUtils.divide(NumberUtils.multiply(NumberUtils.subtract(dsMoInforRow.getNumeric("mes_inp_qty"), dsMoInforRow.getNumeric("mes_ng_qty")),100 ), dsMoInforRow.getNumeric("mes_inp_qty")).setScale(2, RoundingMode.DOWN);
			}
			if(drDl.isNotEmpty()) {
				// Total dosage is the organization's dosage times its SMT input. Example: dosage
				// 300 and SMT input 50 give 15000.
				adosages = NumberUtils.multiply(drDl.get(0).getNumeric("dosages"),dsMoInforRow.getNumeric("smt_inp_qty"));
				apointLocBadQty = drDl.get(0).getNumeric("ng_point_cut");
				// The rate is computed only when both dosage and SMT input are positive, which
				// keeps the divisor non-zero.
				if(NumberUtils.greater(drDl.get(0).getNumeric("dosages"), BigDecimal.ZERO) && NumberUtils.greater(dsMoInforRow.getNumeric("smt_inp_qty"), BigDecimal.ZERO) && NumberUtils.notEqual(dsMoInforRow.getNumeric("smt_inp_qty"),BigDecimal.ZERO)) {
					// Defect points per million placements, rounded down. Example: 3 defect points
					// with dosage 300 and SMT input 50 give 3 * 1000000 / 15000 = 200.
					apointLocFraDef = NumberUtils.divide(NumberUtils.multiply(drDl.get(0).getNumeric("ng_point_cut"), 1000000),NumberUtils.multiply(drDl.get(0).getNumeric("dosages"), dsMoInforRow.getNumeric("smt_inp_qty"))).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
				}
			}
			dsMoInforRow.setNumeric("fpy",afpy);
			dsMoInforRow.setNumeric("dosages",adosages);
			dsMoInforRow.setNumeric("point_loc_bad_qty", apointLocBadQty);
			dsMoInforRow.setNumeric("point_loc_fra_def", apointLocFraDef);
			// global_id numbers the rows 0, 1, 2 and so on in dsMoInfo order before sorting.
			dsMoInforRow.setString("global_id", num.getAndIncrement()+"");
		});
		
		dataTable.clearRows(); // 清除rows 设置dsList 并按 evt_date 排序

		dataTable.addRows(dsMoInfo.getRows());
		
		// Stream.sorted is stable on this ordered stream, so rows with the same day keep their
		// relative organization order from dsMoInfo.
		List<DataRowImpl> sortList = dataTable.stream().sorted(Comparator.comparing(o -> o.getDate("evt_date"))).collect(Collectors.toList());
    	dataTable.clear();
    	dataTable.addRows(sortList);
		
		// Setting both totals to the row count makes the framework treat the full report as a
		// single page.
		dataTable.setTotalSize(dataTable.size());
        dataTable.setPageSize(dataTable.size());
	}
	
	// 获取指定日期是当年的第几周
	public int getWeekForYear(Date date) {
		// The week number is computed with Monday as the first day of the week; the other week
		// rules come from the default Calendar for the current locale and time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(date);
		// Calendar months start at 0, so 1 is added to get 1 for January through 12 for December.
		int month = calendar.get(Calendar.MONTH) + 1;
		// 如果是十二月份最后一周
		if (12 == month && 1 == calendar.get(Calendar.WEEK_OF_YEAR)) {
			// A December date that Calendar places in week 1, which belongs to the next year, is
			// reported as week 53 of the current year instead. Example: a late-December day whose
			// Monday-started week runs into January returns 53, not 1.
			return 53;
		} else {
			return calendar.get(Calendar.WEEK_OF_YEAR);
		}
	}
}
