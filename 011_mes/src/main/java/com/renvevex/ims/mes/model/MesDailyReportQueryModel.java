/*
 * Builds a per-shift production output report for manufacturing orders from the conditions a user
 * picks. beforeSelect runs first: it turns the created_date, is_shift, evt_date, shift_info and
 * code filters into keys on fixedParams, falls back to the server's current day when no range is
 * given, and in shift mode calls getShift to resolve the chosen shifts into ds_shift_dt.
 * afterSelect then works only for the mainlist select model: it builds one time window per shift,
 * or one for the whole range, rejects overlapping windows or more than ten, runs three SQL queries
 * per window and computes cycle time, pass rate and defect figures in Java. The framework's own
 * result rows are discarded and replaced with these report rows, which are sorted and returned as
 * a single page.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 产出时段明细报表
 *
 */
@DataModel("mes/mesDailyReportQuery")
public class MesDailyReportQueryModel extends QueryDataModel {

  /**
   * Used for the server clock, which supplies the default date range and the fallback fw_bdate,
   * and for every SQL select in this model.
   */
  @Autowired
  private MasterDaoHelper masterDaoHelper;

  /**
   * Formats the evt_date condition into the day string that getShift prefixes to each shift's
   * begin and end time.
   */
  @Autowired
  private FormatHelper formathelper;

  /**
   * Key in fixedParams that carries the shift flag from beforeSelect to afterSelect; it is set to
   * "n" first and is replaced only by a non-empty is_shift condition value.
   */
  private final String IS_SHIFT__ = "__is_shift__";

  /** 构造函数 */
  public MesDailyReportQueryModel() {
    // Model code under which the framework registers this query model.
    this.setModelCode("mes_daily_report_query");
    this.setTableName("mes_mo_lbwp");
    // The base query selects an empty N'' literal for every report column from ims_org, so it only
    // fixes the column set; in mainlist mode afterSelect clears whatever this returns and fills
    // the table itself.
    this.setBaseSelectSqlProvider(eventObject -> {
      StringBuilder stringBuilder = new StringBuilder(
          "select N'' org_code, "
              + "\nN'' global_id, "
              + "\nN'' prod_code, "
              + "\nN'' pt_code, "
              + "\nN'' pl_code, "
              + "\nN'' cust_code, "
              + "\nN'' prod_model, "
              + "\nN'' is_shift, "
              + "\nN'' shift_info, "
              + "\nN'' evt_date, "
              + "\nN'' created_date, "
              + "\nN'' shift_code "
              + "\n from ims_org");
      return stringBuilder.toString();
    });
    //禁用组织管控,组织管控在select方法内手动管控
    this.setCheckOrgAuthority("n");
  }

  /**
   * Runs before the framework query and moves each relevant condition into fixedParams, removing
   * the condition groups it consumes (created_date, is_shift, evt_date, shift_info) so they are
   * not applied to the empty-literal base query.
   */
  @Override
  protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
    // Stays empty unless an is_shift condition has a non-empty value, so the shift branch below
    // runs only when that value is exactly "y".
    String isShift = "";
    //组织管控
    fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    // Default non-shift mode; afterSelect then builds a single window from start_date to end_date
    // instead of reading ds_shift_dt.
    fixedParams.setString(IS_SHIFT__, "n");
    //init
    String[] moCols = new String[]{"prod_code", "cust_code", "pt_code"};
    String[] mtrlCols = new String[]{"prod_model", "org_code"};
    String[] plCols = new String[]{"pl_code"};
    List<String> moList = new ArrayList<>();
    Collections.addAll(moList, moCols);
    List<String> mtrlList = new ArrayList<>();
    Collections.addAll(mtrlList, mtrlCols);
    List<String> plList = new ArrayList<>();
    Collections.addAll(plList, plCols);


    //计算时间
    Collection<ConditionDto> createdDateDtos = selectParams.getConditionDto("created_date");

    // Counts created_date conditions in the order the collection yields them: the first value
    // becomes start_date, the second end_date, and any further ones are ignored.
    int i = 0;
    for (ConditionDto conditionDto : createdDateDtos) {
      // 处理成查询语句需要的了类型,并当作数据查询的条件
      if (i == 0) {
        // The condition value is cast straight to Date, so a created_date condition must carry a
        // Date object.
        fixedParams.setDate("start_date", (Date) conditionDto.getCondition().getValue());
      } else if (i == 1) {
        fixedParams.setDate("end_date", (Date) conditionDto.getCondition().getValue());
      }
      i++;
    }

    // When no created_date condition exists, the range defaults to the server's current day.
    if (!createdDateDtos.isEmpty()) {
      //移除时间组签
      selectParams.remove(CoreUtils.getAnyOne(createdDateDtos).getGroup());
      //只选择了天数

      try {
        // Only an end was given: the start becomes midnight of the end's day, for example an end
        // at 15:20 gives a start at 00:00:00 of that same day.
        if (fixedParams.notExistsOrIsEmpty("start_date") && fixedParams
            .existsAndNotEmpty("end_date")) {
          Date startDate = DateTimeUtils.parseDate(
              DateTimeUtils.format(fixedParams.getDate("end_date"), "yyyy-MM-dd") + " 00:00:00",
              "yyyy-MM-dd HH:mm:ss");
          //赋值
          fixedParams.setDate("start_date", startDate);
        }

        // Only a start was given: the end becomes 23:59:59 of the start's day, for example a start
        // at 09:10 gives an end at 23:59:59 that day.
        if (fixedParams.existsAndNotEmpty("start_date") && fixedParams
            .notExistsOrIsEmpty("end_date")) {
          Date endDate = DateTimeUtils.parseDate(
              DateTimeUtils.format(fixedParams.getDate("start_date"), "yyyy-MM-dd") + " 23:59:59",
              "yyyy-MM-dd HH:mm:ss");
          //赋值
          fixedParams.setDate("end_date", endDate);
        }

        // Conditions were present but neither carried a value, so the range falls back to the
        // whole current day by the server clock, as in the branch with no conditions.
        if (fixedParams.notExistsOrIsEmpty("start_date") && fixedParams
            .notExistsOrIsEmpty("end_date")) {
          Date startDate = DateTimeUtils.parseDate(
              DateTimeUtils.format(masterDaoHelper.getServerDateTime(), "yyyy-MM-dd")
                  + " 00:00:00",
              "yyyy-MM-dd HH:mm:ss");
          Date endDate = DateTimeUtils.parseDate(
              DateTimeUtils.format(masterDaoHelper.getServerDateTime(), "yyyy-MM-dd")
                  + " 23:59:59",
              "yyyy-MM-dd HH:mm:ss");
          //赋值
          fixedParams.setDate("start_date", startDate);
          fixedParams.setDate("end_date", endDate);
        }

        // Validates end_date against start_date through checkHelper; a failure here, like any
        // parse failure above, is turned into a BusinessException by the catch below.
        checkHelper.checkDateDataRow(fixedParams, "end_date", 517L, fixedParams.getDate("start_date"));
      } catch (Exception e) {
        // Keeps the original exception as the cause so the parse or check failure is still
        // traceable.
        throw new BusinessException(e.getMessage(), e);
      }
    } else {
      //如果时间为空则赋值当前时间
      try {
        //开始时间
        Date startDate = DateTimeUtils.parseDate(
            DateTimeUtils.format(masterDaoHelper.getServerDateTime(), "yyyy-MM-dd") + " 00:00:00",
            "yyyy-MM-dd HH:mm:ss");
        //赋值
        fixedParams.setDate("start_date", startDate);

        //结束时间
        Date endDate = DateTimeUtils.parseDate(
            DateTimeUtils.format(masterDaoHelper.getServerDateTime(), "yyyy-MM-dd") + " 23:59:59",
            "yyyy-MM-dd HH:mm:ss");
        //赋值
        fixedParams.setDate("end_date", endDate);
      } catch (Exception e) {
        // Rewraps a date parse failure the same way as the branch above.
        throw new BusinessException(e.getMessage(), e);
      }
    }
    // evt_date_other holds the date that afterSelect formats into every report row's evt_date; in
    // shift mode it is overwritten with the evt_date condition value.
    fixedParams.setDate("evt_date_other", fixedParams.getDate("start_date"));
    //获取启用班次,判断是否启用班次
    Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("is_shift");
    // If several is_shift conditions carry values, the last non-empty one wins, both in
    // fixedParams and in the local flag.
    for (ConditionDto conditionDto : conditionDtos) {
      String value = (String) conditionDto.getCondition().getValue();
      if (StringUtils.isNotEmpty(value)) {
        fixedParams.setString(IS_SHIFT__, value);
        isShift = value;
      }
    }
    // Removing the whole group stops the framework from filtering the base query on is_shift,
    // which is only an empty literal there.
    if (!conditionDtos.isEmpty()) {
      //移除组
      selectParams.remove(CoreUtils.getAnyOne(conditionDtos).getGroup());
    }

    if (isShift.equals("y")) {
      // Only the first evt_date condition is used; it replaces the created_date range with the
      // whole day of that date.
      Collection<ConditionDto> evtDateDtos = selectParams.getConditionDto("evt_date");
      for (ConditionDto conditionDto : evtDateDtos) {
        // beginOfDate and endOfDate bound the chosen day, so the shift day overrides any
        // created_date range set earlier.
        fixedParams.setDate("start_date",
            CoreUtils.beginOfDate((Date) conditionDto.getCondition().getValue()));
        fixedParams.setDate("end_date",
            CoreUtils.endOfDate((Date) conditionDto.getCondition().getValue()));
        fixedParams.setObject("evt_date", conditionDto.getCondition().getValue());
        fixedParams.setObject("evt_date_other", conditionDto.getCondition().getValue());
        break;
      }
      //获取班次详情
      this.getShift(selectParams, fixedParams);
      // The evt_date group is removed only after getShift, because getShift reads the evt_date
      // condition from selectParams; removing it earlier would leave the shift date null.
      if (!evtDateDtos.isEmpty()) {
        selectParams.remove(CoreUtils.getAnyOne(evtDateDtos).getGroup());
      }
      // The shift_code value is copied as a String, while its condition group stays in
      // selectParams.
      Collection<ConditionDto> shiftConditionDtos = selectParams.getConditionDto("shift_code");
      if (!shiftConditionDtos.isEmpty()) {
        fixedParams.setString("shift_code",
            (String) CoreUtils.getAnyOne(shiftConditionDtos).getCondition().getValue());
      }
    }

    //LB进展-汇报进展条件
    //组织
    Collection<ConditionDto> orgConditionDtos = selectParams.getConditionDto("org_code");
    // Only the first org_code condition is examined: "in" stores its list under org_code_in and
    // "eq" stores its String under org_code_eq; other operators set neither key, and afterSelect
    // then applies no organisation filter beyond the user's allowed list.
    if (!orgConditionDtos.isEmpty()) {
      if ("in".equals(CoreUtils.getAnyOne(orgConditionDtos).getCondition().getOperator())) {
        fixedParams.setObject("org_code_in",
            CoreUtils.getAnyOne(orgConditionDtos).getCondition().getValue());
      }
      if ("eq".equals(CoreUtils.getAnyOne(orgConditionDtos).getCondition().getOperator())) {
        fixedParams.setString("org_code_eq",
            (String) CoreUtils.getAnyOne(orgConditionDtos).getCondition().getValue());
      }
    }

    //物料
    Collection<ConditionDto> prodConditionDtos = selectParams.getConditionDto("prod_code");
    // Product filter, stored under prod_code_in or prod_code_eq by the same in/eq rule;
    // afterSelect turns it into a clause on bs_mo.prod_code.
    if (!prodConditionDtos.isEmpty()) {
      if ("in".equals(CoreUtils.getAnyOne(prodConditionDtos).getCondition().getOperator())) {
        fixedParams.setObject("prod_code_in",
            CoreUtils.getAnyOne(prodConditionDtos).getCondition().getValue());
      }
      if ("eq".equals(CoreUtils.getAnyOne(prodConditionDtos).getCondition().getOperator())) {
        fixedParams.setString("prod_code_eq",
            (String) CoreUtils.getAnyOne(prodConditionDtos).getCondition().getValue());
      }
    }

    //工艺
    Collection<ConditionDto> ptConditionDtos = selectParams.getConditionDto("pt_code");
    // Process filter using the same in/eq rule; afterSelect matches it against bs_mo.pt_code.
    if (!ptConditionDtos.isEmpty()) {
      if ("in".equals(CoreUtils.getAnyOne(ptConditionDtos).getCondition().getOperator())) {
        fixedParams.setObject("pt_code_in",
            CoreUtils.getAnyOne(ptConditionDtos).getCondition().getValue());
      }
      if ("eq".equals(CoreUtils.getAnyOne(ptConditionDtos).getCondition().getOperator())) {
        fixedParams.setString("pt_code_eq",
            (String) CoreUtils.getAnyOne(ptConditionDtos).getCondition().getValue());
      }
    }

    //产线
    Collection<ConditionDto> plConditionDtos = selectParams.getConditionDto("pl_code");
    // Line filter using the same in/eq rule; afterSelect applies it through an exists subquery on
    // bs_mo_sched rather than on bs_mo itself.
    if (!plConditionDtos.isEmpty()) {
      if ("in".equals(CoreUtils.getAnyOne(plConditionDtos).getCondition().getOperator())) {
        fixedParams.setObject("pl_code_in",
            CoreUtils.getAnyOne(plConditionDtos).getCondition().getValue());
      }
      if ("eq".equals(CoreUtils.getAnyOne(plConditionDtos).getCondition().getOperator())) {
        fixedParams.setString("pl_code_eq",
            (String) CoreUtils.getAnyOne(plConditionDtos).getCondition().getValue());
      }
    }

    //客户
    Collection<ConditionDto> custConditionDtos = selectParams.getConditionDto("cust_code");
    // Customer filter using the same in/eq rule; afterSelect matches it against bs_mo.cust_code.
    if (!custConditionDtos.isEmpty()) {
      if ("in".equals(CoreUtils.getAnyOne(custConditionDtos).getCondition().getOperator())) {
        fixedParams.setObject("cust_code_in",
            CoreUtils.getAnyOne(custConditionDtos).getCondition().getValue());
      }
      if ("eq".equals(CoreUtils.getAnyOne(custConditionDtos).getCondition().getOperator())) {
        fixedParams.setString("cust_code_eq",
            (String) CoreUtils.getAnyOne(custConditionDtos).getCondition().getValue());
      }
    }

    //产品型号
    Collection<ConditionDto> prodModelConditionDtos = selectParams.getConditionDto("prod_model");
    // Model filter using the same in/eq rule; afterSelect applies it through an exists subquery on
    // bs_mtrl joined by org_code and the product code.
    if (!prodModelConditionDtos.isEmpty()) {
      if ("in".equals(CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getOperator())) {
        fixedParams.setObject("prod_model_in",
            CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getValue());
      }
      if ("eq".equals(CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getOperator())) {
        fixedParams.setString("prod_model_eq",
            (String) CoreUtils.getAnyOne(prodModelConditionDtos).getCondition().getValue());
      }
    }
  }

  /*
   * 获取班次详情
   * */
  private void getShift(SelectParams selectParams, DataRow fixedParams) {
    // Resolves the requested shifts into concrete time windows: it parses the shift_info condition
    // text into code/begin/end rows, looks each up in bs_shift_dt, and turns every match into
    // start_date and end_date on the evt_date day, storing the result as ds_shift_dt for
    // afterSelect.
    Collection<ConditionDto> shiftInfoDto = selectParams.getConditionDto("shift_info");
    Collection<ConditionDto> orgCodeDto = selectParams.getConditionDto("org_code");
    // Reads the evt_date condition, the day on which every shift window is placed.
    Collection<ConditionDto> createdDateDto = selectParams.getConditionDto("evt_date");
    Date evtDate = null;
    String shiftInfoText = "";
    // Declared as Object because it holds a single String for "eq" and a List of codes for "in";
    // either form is bound to the in (:org_code) clause of the lookup query.
    Object orgCode = "";
    DataTable table = new DataTable();
    // With "eq" the shift_info value is one entry; with "in" the list is joined with commas here
    // and split again below.
    if ("eq".equals(CoreUtils.getAnyOne(shiftInfoDto).getCondition().getOperator())) {
      for (ConditionDto conditionDto : shiftInfoDto) {
        shiftInfoText = (String) conditionDto.getCondition().getValue();
        break;
      }
    }
    if ("in".equals(CoreUtils.getAnyOne(shiftInfoDto).getCondition().getOperator())) {
      List<String> shiftInfoList = (List<String>) CoreUtils.getAnyOne(shiftInfoDto).getCondition()
          .getValue();
      // For example entries "A 08:00~20:00" and "B 20:00~08:00" become the text "A 08:00~20:00,B
      // 20:00~08:00".
      shiftInfoText = String.join(",", shiftInfoList);
    }
    if ("eq".equals(CoreUtils.getAnyOne(orgCodeDto).getCondition().getOperator())) {
      for (ConditionDto conditionDto : orgCodeDto) {
        orgCode = (String) conditionDto.getCondition().getValue();
        break;
      }
    }
    // With "in", the list of selected organisations is bound as the org_code value of each
    // shift row.
    if ("in".equals(CoreUtils.getAnyOne(orgCodeDto).getCondition().getOperator())) {
      List<String> orgList = (List<String>) CoreUtils.getAnyOne(orgCodeDto).getCondition()
          .getValue();
      orgCode = orgList;
    }
    // Only the first evt_date condition is taken; with none, evtDate stays null when it is
    // formatted below.
    for (ConditionDto conditionDto : createdDateDto) {
      evtDate = (Date) conditionDto.getCondition().getValue();
      break;
    }

    // Each entry has the form code, space, begin~end; "A 08:00~20:00" yields shift_code A, shift_b
    // 08:00 and shift_e 20:00. An entry without a space or a tilde makes the array index access
    // throw ArrayIndexOutOfBoundsException.
    if ("in".equals(CoreUtils.getAnyOne(shiftInfoDto).getCondition().getOperator())) {
      String[] shiftS = shiftInfoText.split(",");
      for (String info : shiftS) {
        DataRowImpl dataRow = new DataRowImpl();
        dataRow.setObject("org_code", orgCode);
        String[] shift = info.split(" ");
        dataRow.setString("shift_code", shift[0]);
        String[] split = shift[1].split("~");
        String shiftB = split[0];
        String shiftE = split[1];
        dataRow.setString("shift_b", shiftB);
        dataRow.setString("shift_e", shiftE);
        table.add(dataRow);
      }
    }
    // Same parsing for a single "eq" entry, producing one lookup row.
    if ("eq".equals(CoreUtils.getAnyOne(shiftInfoDto).getCondition().getOperator())) {
      DataRowImpl dataRow = new DataRowImpl();
      dataRow.setObject("org_code", orgCode);
      String[] shift = shiftInfoText.split(" ");
      dataRow.setString("shift_code", shift[0]);
      String[] split = shift[1].split("~");
      String shiftB = split[0];
      String shiftE = split[1];
      dataRow.setString("shift_b", shiftB);
      dataRow.setString("shift_e", shiftE);
      table.add(dataRow);
    }

    //移除组
    if (!shiftInfoDto.isEmpty()) {
      // The shift_info text has been consumed into the lookup rows, so its group is dropped before
      // the framework query.
      selectParams.remove(CoreUtils.getAnyOne(shiftInfoDto).getGroup());
    }
    // Looks up the shift definition whose code, begin and end match an entry exactly, within the
    // requested organisations, and takes its shift_name from bs_shift; distinct removes rows
    // repeated across organisations.
    StringBuilder sb = new StringBuilder();
    sb.append(
        "select distinct s.shift_code,s.shift_name ,d.shift_b ,d.shift_e "
            + "\nfrom bs_shift_dt d "
            + "\nleft join bs_shift s on s.org_code =d.org_code and s.shift_code =d.shift_code");
    sb.append(
        "\nwhere d.org_code in (:org_code) and d.shift_code =:shift_code and d.shift_b =:shift_b and d.shift_e=:shift_e");

    // One query per requested entry, each bound with that entry's org_code, shift_code, shift_b
    // and shift_e; all matches are merged into temp, and an entry with no match adds nothing.
    DataTable temp = new DataTable();
    for (DataRow row : table.getRows()) {
      DataTable select = masterDaoHelper.select(sb.toString(), row);
      temp.mergeDataTable(select);
    }
    for (DataRow row : temp.getRows()) {
      // The same evt date string is used for every shift, so all windows start on the chosen day.
      String date = formathelper.formatDate(evtDate);
      //查看班次是否有跨天
      String shiftB = row.getString("shift_b");
      String shiftE = row.getString("shift_e");
      String[] splitB = shiftB.split(":");
      String[] splitE = shiftE.split(":");
      // A shift crosses midnight when its begin is later than its end on a 24-hour clock:
      // 20:00~08:00 has 20 > 8, and 08:30~08:10 has equal hours and 30 > 10, so both count as
      // cross-day.
      boolean judge = Integer.parseInt(splitB[0]) > Integer.parseInt(splitE[0])
          || (Integer.parseInt(splitB[0]) == Integer.parseInt(splitE[0])) && (
          Integer.parseInt(splitB[1]) > Integer.parseInt(splitE[1]));
      //赋值，加时间维度初始化
      String startDate = date + " " + row.getString("shift_b") + ":00";
      String endDate = date + " " + row.getString("shift_e") + ":00";
      // For a cross-day shift the end moves to the following day, so 20:00~08:00 runs from
      // 20:00:00 on the evt day to 08:00:00 the next day.
      if (judge) {
        try {
          //跨天+1
          endDate = DateTimeUtils.format(
              DateTimeUtils.addDays(DateTimeUtils.parseDate(date, "yyyy-MM-dd"), 1),
              "yyyy-MM-dd") + " " + row.getString("shift_e") + ":00";
        } catch (ParseException ex) {
          // A failure to parse the formatted day is raised as a SystemException, not as a
          // BusinessException.
          throw new SystemException(ex.getMessage(), ex);
        }
      }
      // date_time keeps the formatted evt day on each window row.
      row.setString("date_time", date);
      // The local date-time strings are converted with the request's time zone, so the stored Date
      // values match what the user chose in their own zone.
      row.setDate("start_date",
          DateTimeUtils.convertDateWithTimeZone(startDate, requestHelper.getTimeZone(),
              "yyyy-MM-dd HH:mm:ss"));
      row.setDate("end_date",
          DateTimeUtils.convertDateWithTimeZone(endDate, requestHelper.getTimeZone(),
              "yyyy-MM-dd HH:mm:ss"));
      // Copies all query parameters and the user's organisation list onto each window row.
      row.addAll(selectParams.getParams());
      row.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));

    }
    // afterSelect reads this table back under the same key when the shift flag is "y".
    fixedParams.setObject("ds_shift_dt", temp);
  }

  /**
   * Replaces the framework's result with the report rows built here; every select model other than
   * mainlist keeps the framework result unchanged.
   */
  @Override
  protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
    if (!"mainlist".equals(selectParams.getSelectModel())) {
      return;
    }

    // Holds the time windows the report is split into, one per shift or a single one for the whole
    // range.
    DataTable dsShiftDt = new DataTable();

    //当不启用班次时与日期维度无关，默认一个班次（只有一天查询数据）
    if ("y".equals(fixedParams.getString(IS_SHIFT__))) {
      // In shift mode the windows come from getShift; if no shift definition matched, this table
      // is empty and so is the report.
      dsShiftDt = fixedParams.getObject("ds_shift_dt", DataTable.class);
    } else {
      // Without shifts a single window spans start_date to end_date, and its shift fields are null
      // so the report rows carry no shift code or name.
      DataRowImpl dsShiftRow = new DataRowImpl();
      dsShiftRow.setDate("start_date", fixedParams.getDate("start_date"));
      dsShiftRow.setDate("end_date", fixedParams.getDate("end_date"));
      dsShiftRow.setNull("shift_code");
      dsShiftRow.setNull("shift_name");
      dsShiftRow.setNull("shift_b");
      dsShiftRow.setNull("shift_e");
      dsShiftRow.setNull("date_time");
      dsShiftDt.add(dsShiftRow);
    }

    // Sorting uses the string form of start_date, then the table is refilled in that order so the
    // overlap check below can compare each window with later ones.
    List<DataRowImpl> sortTable = dsShiftDt.stream()
        .sorted(Comparator.comparing(o -> o.getString("start_date"))).collect(Collectors.toList());
    dsShiftDt.clearRows();
    dsShiftDt.addRows(sortTable);

    //判断筛选的班次时间是否有重叠
    for (int i = 0; i < dsShiftDt.size(); i++) {
      // Every pair with i < j is compared, so n windows need n(n-1)/2 checks, and the first
      // overlapping pair raises an error.
      for (int j = i + 1; j < dsShiftDt.size(); j++) {
        // if 相交,then
        compareTimeUtilForDay(dsShiftDt.get(i), dsShiftDt.get(j));
      }
    }
    // More than ten windows is rejected with message mes.msg.2701; the overlap check above runs
    // first, so an overlap is reported before this limit.
    if (10 < dsShiftDt.size()) {
      throw new BusinessException(messageHelper.get("mes.msg.2701"));
    }

    // Accumulates the report rows of every window; rows of one window can be found again by
    // org_code, mo_code, start_date and end_date.
    DataTable dsRpt = new DataTable();

    // For each window three queries run with the same filters: order information with defect and
    // pass quantities, input quantities per order, and consumption and defect point counts.
    dsShiftDt.forEach(shiftRow -> {
      //Drs_RPT_MO_INFOR 生产订单信息
      StringBuilder dsMoInfoSql = new StringBuilder();
      // Parameter row for the order information query; each query has its own row so the bindings
      // of one cannot affect another.
      DataRow dsMoInfoParam = DataRowImpl.create();

      dsMoInfoParam.setDate("start_date", shiftRow.getDate("start_date"));
      dsMoInfoParam.setDate("end_date", shiftRow.getDate("end_date"));
      // String copies of the window bounds are selected back as the start_date and end_date
      // columns and parsed again into Date values in the per-row step below.
      dsMoInfoParam.setString("str_start_date",
          DateTimeUtils.format(shiftRow.getDate("start_date"), "yyyy-MM-dd HH:mm:ss"));
      dsMoInfoParam.setString("str_end_date",
          DateTimeUtils.format(shiftRow.getDate("end_date"), "yyyy-MM-dd HH:mm:ss"));
      dsMoInfoParam.setString("shift_code", shiftRow.getString("shift_code"));
      dsMoInfoParam.setString("shift_name", shiftRow.getString("shift_name"));
      // The org_code binding takes whichever of the in list or the eq String beforeSelect stored.
      if (fixedParams.exists("org_code_in")) {
        dsMoInfoParam.setObject("org_code", fixedParams.getObject("org_code_in"));
      }
      if (fixedParams.exists("org_code_eq")) {
        dsMoInfoParam.setString("org_code", fixedParams.getString("org_code_eq"));
      }
      // Limits every order to the organisations the user may select, on top of any organisation
      // condition.
      dsMoInfoParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));

      // tmp_mo keeps orders whose progress touches the window: begun inside it, finished inside
      // it, begun before it and not finished, or begun before it and finished after it.
      dsMoInfoSql.append(
          "with tmp_mo as (\n  select a.*\n  from bs_mo a \n"
              + " where a.org_code in (:user_org_code_list) \n"
              + " and exists( select 1\n"
              + "      from bs_mo_prog x\n"
              + "      where x.org_code=a.org_code  \n"
              + "        and x.mo_code=a.mo_code\n"
              + "        and (x.tb_date between :start_date and :end_date\n"
              + "         or x.tf_date between :start_date and :end_date\n"
              + "         or x.tb_date <:start_date and x.tf_date is null \n"
              + "         or x.tb_date <:start_date and x.tf_date >:end_date\n"
              + "         ) )\n");
      // An empty "in" list appends "is null" instead of an empty IN list, so an empty selection
      // matches only orders without an organisation.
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
      // Each filter appends a clause only when beforeSelect stored its key, and binds its value
      // under the plain column name used in the clause.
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
        dsMoInfoParam.setString("pt_code",
            fixedParams.getString("pt_code_eq"));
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
        dsMoInfoParam.setString("cust_code",
            fixedParams.getString("cust_code_eq"));
      }
      // Line filters test bs_mo_sched through exists, so an order matches when any of its schedule
      // rows has the line.
      if (fixedParams.exists("pl_code_in")) {
        dsMoInfoParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
        if (fixedParams.existsAndIsEmpty("pl_code_in")) {
          dsMoInfoSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code is null) \n");
        } else {
          dsMoInfoSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
        }
      }
      if (fixedParams.exists("pl_code_eq")) {
        dsMoInfoParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
        if (fixedParams.existsAndIsEmpty("pl_code_eq")) {
          dsMoInfoSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code is null) \n");
        } else {
          dsMoInfoSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
        }
      }
      // Model filters test the product's bs_mtrl row through exists, matching on org_code and
      // prod_code.
      if (fixedParams.exists("prod_model_in")) {
        dsMoInfoParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
        if (fixedParams.existsAndIsEmpty("prod_model_in")) {
          dsMoInfoSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model is null)  \n");
        } else {
          dsMoInfoSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model in (:prod_model))  \n");
        }
      }
      if (fixedParams.exists("prod_model_eq")) {
        dsMoInfoParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
        if (fixedParams.existsAndIsEmpty("prod_model_eq")) {
          dsMoInfoSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model is null)  \n");
        } else {
          dsMoInfoSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model = :prod_model)  \n");
        }
      }
      // Ends tmp_mo; temp_tpwp then takes mes_mo_lbwp records of tmp_mo orders created inside the
      // window that pass the fixed status filters and have no mes_mo_lbcl_dt record created inside
      // the window.
      dsMoInfoSql.append(" ), \n");

      //查询工单
      dsMoInfoSql.append(
          " temp_tpwp as (\n  select m.* \n  from mes_mo_lbwp m \n  where m.wp_flow_stat =1 \n  and "
              + "m.wp_rs <>99 \n  and m.ng_judge_type = 0 \n  and m.is_lbwp_copy = N'n' \n  and not"
              + " exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d"
              + ".created_date between :start_date and :end_date) "
              + "\n  and m.is_tf_lb= N'n' \n  and m.created_date between :start_date and :end_date"
              + " \n  and exists(select 1 from tmp_mo x where m.org_code=x.org_code and m"
              + ".mo_code=x.mo_code)\n), \n");

      //动态工艺报废数量
      dsMoInfoSql.append(
          " temp_ng as(\n"
              + "  select sum(c.ng_qty) ng_qty, c.mo_code,c.org_code  \n"
              + "  from( \n"
              + "  select min(a.lb_qty) as ng_qty , a.mo_code,a.org_code  \n"
              + "  from temp_tpwp a\n"
              + "  where a.wp_rs in (0,2) \n"
              + "  and a.ng_judge_type <> 2 \n"
              + "  group by org_code,mo_code,lb_code \n"
              + "  ) c  \n"
              + "  group  by c.mo_code,c.org_code  \n"
              + " ), \n ");

      //实生产入库数
      dsMoInfoSql.append(" temp_fpy as(\n"
          + "  select org_code,mo_code,sum(lb_qty)lb_qty \n"
          + "  from (\n"
          + "  select org_code,mo_code, lb_code, min(lb_qty)lb_qty, min(wp_rs)wp_rs\n"
          + "  from temp_tpwp a \n"
          + "  where a.is_tf_lb = N'n' \n"
          + "  and a.ng_judge_type <> 2 \n"
          + "  group by org_code,mo_code, lb_code\n"
          + "  ) x \n"
          + "  where wp_rs =1 \n"
          + "  group by org_code,mo_code\n"
          + " ) \n ");

      // temp_ng adds, per order, the smallest lb_qty of each lb_code among records with wp_rs 0 or
      // 2 (codes with 10 and 8 count 8); temp_fpy adds the same minimum for codes whose lowest
      // wp_rs is 1. Orders with no such records get 0, and the zero columns are placeholders
      // filled in Java.
      dsMoInfoSql.append(" select mo.*, :shift_code shift_code, :shift_name shift_name,  \n"
          + "  case when ng.ng_qty is null then 0 else ng.ng_qty end mes_ng_qty, \n"
          + "  0 mes_inp_qty, \n"
          + "  case when fp.lb_qty is null then 0 else fp.lb_qty end mes_fpy_qty, \n"
          + "  pl.pl_code ,pl.pl_name, pt.pt_name ,prod.mtrl_name prod_name,prod.mtrl_desc "
          + "bs_prod_desc,prod.prod_model ,prod.std_warn_fpy ,\n"
          + "  cs.cust_name ,m.tb_date,m.fw_bdate ,smt.t_qty_type,ms.std_png_rate,\n"
          + "  r.org_name ,vcn.created_name,vun.updated_name,\n"
          + "  :str_start_date start_date ,\n"
          + "  :str_end_date end_date ,\n"
          + "  0 cl_time ,\n"
          + "  0 fpy ,\n"
          + "  0 dosages ,\n"
          + "  0 point_loc_bad_qty ,\n"
          + "  0 point_loc_fra_def \n"
          + "from tmp_mo mo  \n"
          + "  inner join bs_mo_prog m on m.org_code=mo.org_code and m.mo_code=mo.mo_code  \n"
          + "  left join bs_mo_smt smt on smt.org_code =mo.org_code and smt.mo_code =mo.mo_code\n"
          + "  left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code"
          + " \n"
          + "  left join bs_mtrl_smt ms on ms.org_code =mo.org_code and ms.mtrl_code =mo.prod_code \n "
          + " left join bs_cust cs on cs.cust_code =mo.cust_code \n "
          + " left join bs_mo_sched sch on sch.org_code=mo.org_code and sch.mo_code=mo.mo_code \n"
          + "  left join bs_pl pl on pl.org_code =sch.org_code and pl.pl_code =sch.pl_code \n"
          + "  left join bs_pt pt on pt.org_code =mo.org_code and pt.pt_code =mo.pt_code \n"
          + "  left join ims_org r on r.org_code =mo.org_code \n"
          + "  left join vi_created_name vcn on vcn.user_code = mo.created_by \n"
          + "  left join vi_updated_name vun on vun.user_code = mo.updated_by  \n"
          + "  left join temp_ng ng on ng.org_code=mo.org_code and ng.mo_code=mo.mo_code \n"
          + "  left join temp_fpy fp on fp.org_code=mo.org_code and fp.mo_code=mo.mo_code \n ");
      //批量查询报工数量
      DataTable dsMoInfo = masterDaoHelper.select(dsMoInfoSql.toString(), dsMoInfoParam);

      //投产数
      StringBuilder dsInpSql = new StringBuilder();
      // Parameter row for the input quantity query, bound with the same window and filters as the
      // order information query.
      DataRow dsInpParam = DataRowImpl.create();

      dsInpParam.setDate("start_date", shiftRow.getDate("start_date"));
      dsInpParam.setDate("end_date", shiftRow.getDate("end_date"));
      if (fixedParams.exists("org_code_in")) {
        dsInpParam.setObject("org_code", fixedParams.getObject("org_code_in"));
      }
      if (fixedParams.exists("org_code_eq")) {
        dsInpParam.setString("org_code", fixedParams.getString("org_code_eq"));
      }
      dsInpParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));

      // Same tmp_mo definition and filters as the order information query, so both queries cover
      // the same orders.
      dsInpSql.append(
          "with tmp_mo as (\n  select a.*\n  from bs_mo a \n"
              + " where a.org_code in (:user_org_code_list) \n"
              + " and exists( select 1\n"
              + "      from bs_mo_prog x\n"
              + "      where x.org_code=a.org_code  \n"
              + "        and x.mo_code=a.mo_code\n"
              + "        and (x.tb_date between :start_date and :end_date\n"
              + "         or x.tf_date between :start_date and :end_date\n"
              + "         or x.tb_date <:start_date and x.tf_date is null \n"
              + "         or x.tb_date <:start_date and x.tf_date >:end_date\n"
              + "         ) )\n");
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
        dsInpParam.setString("pt_code",
            fixedParams.getString("pt_code_eq"));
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
        dsInpParam.setString("cust_code",
            fixedParams.getString("cust_code_eq"));
      }
      if (fixedParams.exists("pl_code_in")) {
        dsInpParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
        if (fixedParams.existsAndIsEmpty("pl_code_in")) {
          dsInpSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code is null) \n");
        } else {
          dsInpSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
        }
      }
      if (fixedParams.exists("pl_code_eq")) {
        dsInpParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
        if (fixedParams.existsAndIsEmpty("pl_code_eq")) {
          dsInpSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code is null) \n");
        } else {
          dsInpSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
        }
      }
      if (fixedParams.exists("prod_model_in")) {
        dsInpParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
        if (fixedParams.existsAndIsEmpty("prod_model_in")) {
          dsInpSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model is null)  \n");
        } else {
          dsInpSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model in (:prod_model))  \n");
        }
      }
      if (fixedParams.exists("prod_model_eq")) {
        dsInpParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
        if (fixedParams.existsAndIsEmpty("prod_model_eq")) {
          dsInpSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model is null)  \n");
        } else {
          dsInpSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model = :prod_model)  \n");
        }
      }
      // The temp_tpwp definition that follows matches the one in the order information query.
      dsInpSql.append(" ), \n");

      dsInpSql.append(
          " temp_tpwp as (\n  select m.* \n  from mes_mo_lbwp m \n  where m.wp_flow_stat =1 \n  and "
              + "m.wp_rs <>99 \n  and m.ng_judge_type = 0 \n  and m.is_lbwp_copy = N'n' \n  and not"
              + " exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id and d"
              + ".created_date between :start_date and :end_date) "
              + "\n  and m.is_tf_lb= N'n' \n  and m.created_date between :start_date and :end_date"
              + " \n  and exists(select 1 from tmp_mo x where m.org_code=x.org_code and m"
              + ".mo_code=x.mo_code)\n), \n");

      //每个订单按seq取第一道采集工序
      dsInpSql.append(
          " temp_fwp as(\n"
              + "  select * \n"
              + "  from ( \n"
              + "  select b.mo_tpwp_id,b.org_code ,b.mo_code, seq, row_number() over(partition by "
              + "b.org_code ,b.mo_code order by seq) rn \n  "
              + "from bs_mo_tpwp b  \n  where b.is_ngdeal_wp = N'n' \n  and b.is_clct_wp = N'y'  "
              + "\n  and b.is_bat_qc = N'n' \n  and b.is_rnd_wp_type = 1  "
              + "\n  and exists(select 1 from tmp_mo mo where mo.org_code =b.org_code and mo"
              + ".mo_code = b.mo_code)\n  ) g \n  where rn = 1 ) \n");

      // temp_fwp picks, per order, the bs_mo_tpwp process with the lowest seq that passes the flag
      // conditions; inp_qty adds lb_qty of the window's records on that process, for example 50
      // and 70 give 120.
      dsInpSql.append(
          "select sum(a.lb_qty) inp_qty, a.org_code,a.mo_code \n"
              + "   from temp_tpwp a \n"
              + "   inner join temp_fwp f on f.org_code = a.org_code and f.mo_code=a.mo_code and a"
              + ".mo_tpwp_id = f.mo_tpwp_id\n"
              + "   where a.is_tf_lb = N'n'  \n"
              + "   group by a.org_code,a.mo_code\n");
      //批量查询报工数量
      DataTable dsInp = masterDaoHelper.select(dsInpSql.toString(), dsInpParam);

      //Drs_RPT_MO_DL 盆率
      StringBuilder dsDlSql = new StringBuilder();
      // Parameter row for the consumption and defect point query.
      DataRow dsDlParam = DataRowImpl.create();

      dsDlParam.setDate("start_date", shiftRow.getDate("start_date"));
      dsDlParam.setDate("end_date", shiftRow.getDate("end_date"));
      if (fixedParams.exists("org_code_in")) {
        dsDlParam.setObject("org_code", fixedParams.getObject("org_code_in"));
      }
      if (fixedParams.exists("org_code_eq")) {
        dsDlParam.setString("org_code", fixedParams.getString("org_code_eq"));
      }
      dsDlParam.setObject("user_org_code_list", authorityHelper.getOrgList("select"));

      // This tmp_mo keeps only orders whose phase has phase_type 2; other orders get no row here,
      // so their dosages and point figures stay 0.
      dsDlSql.append(" with tmp_mo as (\n"
          + "  select a.org_code,a.mo_code,a.created_date,a.phase_code\n"
          + "  from bs_mo a \n"
          + "  inner join bs_phase d on a.org_code=d.org_code and a.phase_code=d.phase_code \n"
          + "  and d.phase_type =2 \n"
          + "  where a.org_code in (:user_org_code_list) \n"
          + "  and exists( select 1\n"
          + "  from bs_mo_prog x\n"
          + "  where x.org_code=a.org_code  \n"
          + "  and x.mo_code=a.mo_code\n"
          + "  and (x.tb_date between :start_date and :end_date\n"
          + "  or x.tf_date between :start_date and :end_date\n"
          + "  or x.tb_date < :start_date and x.tf_date is null \n"
          + "  or x.tb_date < :start_date and x.tf_date > :end_date\n"
          + "  )) \n ");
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
        dsDlParam.setString("pt_code",
            fixedParams.getString("pt_code_eq"));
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
        dsDlParam.setString("cust_code",
            fixedParams.getString("cust_code_eq"));
      }
      if (fixedParams.exists("pl_code_in")) {
        dsDlParam.setObject("pl_code", fixedParams.getObject("pl_code_in"));
        if (fixedParams.existsAndIsEmpty("pl_code_in")) {
          dsDlSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code is null) \n");
        } else {
          dsDlSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code in (:pl_code)) \n");
        }
      }
      if (fixedParams.exists("pl_code_eq")) {
        dsDlParam.setString("pl_code", fixedParams.getString("pl_code_eq"));
        if (fixedParams.existsAndIsEmpty("pl_code_eq")) {
          dsDlSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code is null) \n");
        } else {
          dsDlSql.append(
              " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code "
                  + "and a.mo_code=x.mo_code and x.pl_code = :pl_code) \n");
        }
      }
      if (fixedParams.exists("prod_model_in")) {
        dsDlParam.setObject("prod_model", fixedParams.getObject("prod_model_in"));
        if (fixedParams.existsAndIsEmpty("prod_model_in")) {
          dsDlSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model is null)  \n");
        } else {
          dsDlSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model in (:prod_model))  \n");
        }
      }
      if (fixedParams.exists("prod_model_eq")) {
        dsDlParam.setString("prod_model", fixedParams.getString("prod_model_eq"));
        if (fixedParams.existsAndIsEmpty("prod_model_eq")) {
          dsDlSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model is null)  \n");
        } else {
          dsDlSql.append(
              " and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.prod_code=x"
                  + ".mtrl_code and x.prod_model = :prod_model)  \n");
        }
      }
      // tmp_dgs adds the dosage of main bs_mn_mtrl rows whose mn_code is the order code and which
      // were created between the order's creation and now_after_one_day; tmp_ngLoc counts distinct
      // spl_point_loc values in mes_mo_lbwp_rp within the window.
      dsDlSql.append(" ), \n");
      //消耗、盆缺孔数
      dsDlSql.append(" tmp_dgs as (\n"
          + "select a.org_code,a.mo_code,sum(dosage) dosages\n"
          + "from tmp_mo a \n"
          + "inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n"
          + "where b.is_main=N'y' and b.created_date between a.created_date and :now_after_one_day "
          + "\n"
          + "group by a.org_code,a.mo_code\n"
          + "),\n"
          + "tmp_ngLoc as (\n"
          + "select a.org_code,a.mo_code,count(distinct(b.spl_point_loc)) as ng_point_cut \n"
          + "from tmp_mo a \n"
          + "inner join mes_mo_lbwp_rp b on a.org_code=b.org_code and a.mo_code = b.mo_code \n"
          + "where b.created_date between :start_date and :end_date\n"
          + "and b.spl_point_loc is not null\n"
          + "group by a.org_code,a.mo_code\n"
          + ")\n"
          + "select a.*,case when b.dosages is null then 0 else b.dosages end dosages,\n"
          + "case when c.ng_point_cut is null then 0 else c.ng_point_cut end ng_point_cut\n"
          + "from tmp_mo a \n"
          + "left join tmp_dgs b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
          + "left join tmp_ngLoc c on a.org_code=c.org_code and a.mo_code=c.mo_code\n "
      );
      // now_after_one_day is the server time plus one day; it only has to be bound before the
      // select, not before the SQL is built.
      dsDlParam.setDate("now_after_one_day", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
      DataTable dsDl = masterDaoHelper.select(dsDlSql.toString(), dsDlParam);

      // Each order row of this window gets its metrics computed and is added to dsRpt or matched
      // with a row already there.
      dsMoInfo.forEach(dsMoInforRow -> {
        try {
          // Turns the string window bounds back into Date values; a malformed value raises a
          // BusinessException carrying only the message.
          dsMoInforRow.setDate("start_date",
              DateTimeUtils.parseDate(dsMoInforRow.getString("start_date"), "yyyy-MM-dd HH:mm:ss"));
          dsMoInforRow.setDate("end_date",
              DateTimeUtils.parseDate(dsMoInforRow.getString("end_date"), "yyyy-MM-dd HH:mm:ss"));
        } catch (ParseException e) {
          throw new BusinessException(e.getMessage());
        }
        DataTable drRpt;

        //DrRpt_Inpfwp 投产数
        DataTable drInp;

        //Drs_RPT_MO_DL 盆率
        DataTable drDl;

        // drRpt collects rows already in dsRpt for this order and window, so the same order
        // returned twice for one window yields a single report row.
        drRpt = new DataTable();

        String orgCode = dsMoInforRow.getString("org_code");
        String moCode = dsMoInforRow.getString("mo_code");
        Date startDate = dsMoInforRow.getDate("start_date");
        Date endDate = dsMoInforRow.getDate("end_date");

        //DRRpt_MO
        drRpt.addRows(
            dsRpt.stream()
                .filter(o -> o.existsAndNotEmpty("org_code") && orgCode
                    .equals(o.getString("org_code"))
                    && o.existsAndNotEmpty("mo_code") && moCode.equals(o.getString("mo_code"))
                    && o.existsAndNotEmpty("start_date") && DateTimeUtils
                    .equal(startDate, o.getDate("start_date"))
                    && o.existsAndNotEmpty("end_date") && DateTimeUtils
                    .equal(endDate, o.getDate("end_date")))
                .collect(Collectors.toList()));

        //DrRpt_MO_DL
        drDl = new DataTable();
        // Matching by org_code and mo_code is enough because dsDl was queried for this window
        // only; drDl.get(0) below uses the first match.
        drDl.addRows(
            dsDl.stream()
                .filter(o -> o.existsAndNotEmpty("org_code") && orgCode
                    .equals(o.getString("org_code"))
                    && o.existsAndNotEmpty("mo_code") && moCode.equals(o.getString("mo_code")))
                .collect(Collectors.toList()));

        //DrRpt_Inpfwp
        drInp = new DataTable();
        // dsInp is grouped by org_code and mo_code, so this normally finds at most one row.
        drInp.addRows(
            dsInp.stream()
                .filter(o -> o.existsAndNotEmpty("org_code") && orgCode
                    .equals(o.getString("org_code"))
                    && o.existsAndNotEmpty("mo_code") && moCode.equals(o.getString("mo_code")))
                .collect(Collectors.toList()));

        // 计算投产数mes_inp_qty
        if (drInp.isNotEmpty()) {
          // Without a match mes_inp_qty keeps the 0 selected by the SQL.
          dsMoInforRow.setNumeric("mes_inp_qty", drInp.stream().map(o -> o.getNumeric("inp_qty"))
              .reduce(BigDecimal.ZERO, BigDecimal::add));
        }

        // The five figures start at zero and stay zero when their inputs are missing.
        BigDecimal aclTime = BigDecimal.ZERO;
        BigDecimal afpy = BigDecimal.ZERO;
        BigDecimal adosages = BigDecimal.ZERO;
        BigDecimal apointLocBadQty = BigDecimal.ZERO;
        BigDecimal apointLocFraDef = BigDecimal.ZERO;

        //有tb_date时取fw_bdate(为空取当前时间)与tb_date相差的分钟数,否则为0
        if (dsMoInforRow.existsAndNotEmpty("tb_date")) {
          // With no fw_bdate the cycle time is measured up to the current server time.
          Date afwBdate = masterDaoHelper.getServerDateTime();
          if (dsMoInforRow.existsAndNotEmpty("fw_bdate")) {
            afwBdate = dsMoInforRow.getDate("fw_bdate");
          }
          // Seconds between the two dates divided by 60, cut to two decimals, with abs so the
          // order of the dates does not matter: fw_bdate 10:00 and tb_date 08:30 give 5400 / 60 =
          // 90.00.
          aclTime = NumberUtils.divide(
                  BigDecimal.valueOf(DateTimeUtils.betweenSecond(afwBdate, dsMoInforRow.getDate("tb_date"))), 60)
              .setScale(2, RoundingMode.DOWN).abs();
        } else {
          aclTime = BigDecimal.ZERO;
        }
        //投产数>=报废数且投产数不为0时计算直通率,否则为0
        if (NumberUtils.greaterEqual(dsMoInforRow.getNumeric("mes_inp_qty"),
            dsMoInforRow.getNumeric("mes_ng_qty")) && NumberUtils
            .notEqual(dsMoInforRow.getNumeric("mes_inp_qty"), BigDecimal.ZERO)) {
          // Pass rate is (input minus defects) * 100 / input, cut to two decimals: input 200 and
          // defects 5 give 19500 / 200 = 97.50.
          afpy = NumberUtils.divide(NumberUtils
              .multiply(NumberUtils.subtract(dsMoInforRow.getNumeric("mes_inp_qty"),
                  dsMoInforRow.getNumeric("mes_ng_qty")), 100), dsMoInforRow.getNumeric("mes_inp_qty"))
              .setScale(2, RoundingMode.DOWN);
        }
        //没有满查mo_code,即为0
        if (drDl.isNotEmpty()) {
          // Total consumption is dosages times input, for example 0.5 * 200 = 100.
          adosages = NumberUtils
              .multiply(drDl.get(0).getNumeric("dosages"), dsMoInforRow.getNumeric("mes_inp_qty"));
          apointLocBadQty = drDl.get(0).getNumeric("ng_point_cut");
          // The guard keeps the divisor, dosages times input, above zero.
          if (NumberUtils.greater(drDl.get(0).getNumeric("dosages"), BigDecimal.ZERO)
              && NumberUtils.notEqual(dsMoInforRow.getNumeric("mes_inp_qty"), BigDecimal.ZERO)) {
            // Defect points per million: ng_point_cut * 1000000 / (dosages * input), so 3 points
            // with 0.5 and 200 give 3000000 / 100 = 30000, cut to the scale of ColumnDescDef.INT's
            // precision.
            apointLocFraDef = NumberUtils
                .divide(NumberUtils
                        .multiply(drDl.get(0).getNumeric("ng_point_cut"), 1000000),
                    NumberUtils.multiply(drDl.get(0).getNumeric("dosages"), dsMoInforRow.getNumeric("mes_inp_qty")))
                .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
          }
        }
        //判断筛选的明细表，是否已存在数据
        if (drRpt.isEmpty()) {
          // The new row copies every column of the order row, then the computed figures replace
          // the placeholder zeros from the SQL.
          DataRowImpl newDrRptRow = new DataRowImpl();
          newDrRptRow.addAll(dsMoInforRow);
          newDrRptRow.setNumeric("cl_time", aclTime);
          newDrRptRow.setNumeric("fpy", afpy);
          newDrRptRow.setNumeric("dosages", adosages);
          newDrRptRow.setNumeric("point_loc_bad_qty", apointLocBadQty);
          newDrRptRow.setNumeric("point_loc_fra_def", apointLocFraDef);
          dsRpt.add(newDrRptRow);
        } else {
          // When a row for this order and window already exists, no new row is added; the matching
          // rows found by the window bounds get their cl_time written instead.
          List<DataRowImpl> filterList = dsRpt.stream()
              .filter(o -> dsMoInforRow.getString("org_code").equals(o.getString("org_code")) &&
                  dsMoInforRow.getString("mo_code").equals(o.getString("mo_code")) &&
                  DateTimeUtils.equal(shiftRow.getDate("start_date"), o.getDate("start_date")) &&
                  DateTimeUtils.equal(shiftRow.getDate("end_date"), o.getDate("end_date"))
              )
              .collect(Collectors.toList());
          for (int k = 0; k < filterList.size(); k++) {
            DataRow filterRow = filterList.get(k);
            filterRow.setNumeric("cl_time", aclTime);
            aclTime = NumberUtils.add(filterRow.getNumeric("cl_time"), aclTime);
          }
        }
      });

    });
    // AtomicLong lets the lambda below increment the counter; global_id runs from 0 upward in
    // dsRpt order.
    AtomicLong num = new AtomicLong();
    //按请求时区转换日期
    dsRpt.forEach(rpt -> {
      rpt.setString("global_id", (num.getAndIncrement() + ""));
      // Every row gets the same evt_date, the evt_date_other day formatted in the request's time
      // zone.
      rpt.setString("evt_date",
          DateTimeUtils
              .dateToStrWithTimeZone(fixedParams.getDate("evt_date_other"), requestHelper.getTimeZone(),
                  "yyyy-MM-dd"));
    });

    // The framework rows are replaced wholesale by the report rows.
    dataTable.clearRows();
    dataTable.addRows(dsRpt.getRows());
    // Rows are ordered by shift_code descending, then by start_date descending within a shift.
    List<DataRowImpl> sortList = dataTable.stream().sorted(
        Comparator.comparing(row -> ((DataRow) row).getString("shift_code"), Comparator.reverseOrder())
            .thenComparing(row -> ((DataRow) row).getDate("start_date"), Comparator.reverseOrder())
    ).collect(Collectors.toList());
    dataTable.clearRows();
    dataTable.addRows(sortList);

    // Total and page size both equal the row count, so the whole report comes back as one page.
    dataTable.setTotalSize(dataTable.size());
    dataTable.setPageSize(dataTable.size());
  }

  /**
   * Builds the end of row's shift on its cal_date day and the begin of nextRow's shift on its
   * cal_date day, and throws bs.msg.2345 with both shift codes and the first day when that end is
   * later than that begin; a row ending at 20:00 followed by one starting at 19:30 on the same day
   * fails. Every exception, including its own BusinessException and parse errors, is rewrapped as
   * a BusinessException.
   */
  private void judeTwoRowTime(DataRow row, DataRow nextRow) {
    // New formatter instances are created on each call, so no SimpleDateFormat is shared between
    // calls.
    SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat yearToDay = new SimpleDateFormat("yyyy-MM-dd");
    try {
      //前面班次结束时间
      String firstYearToDay = yearToDay.format(row.getDate("cal_date"));
      String firstFullShiftEtimeString =
          firstYearToDay + " " + row.getString("shift_e") + ":00";
      Date firstFullShiftEtime = sp.parse(firstFullShiftEtimeString);

      //后面班次起始时间
      String secondYearToDay = yearToDay.format(nextRow.getDate("cal_date"));
      String secondFullShiftBtimeString =
          secondYearToDay + " " + nextRow.getString("shift_b") + ":00";
      Date secondFullShiftEtime = sp.parse(secondFullShiftBtimeString);

      // Compared in epoch milliseconds; an end equal to the next begin passes.
      boolean jude = firstFullShiftEtime.getTime() > secondFullShiftEtime.getTime();
      if (jude) {
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2345",new Object[]{nextRow.getString("shift_code"),
            row.getString("shift_code"), firstYearToDay}));
      }
    } catch (Exception e) {
      throw new BusinessException(e.getMessage(), e);
    }
  }

  /**
   * Rejects two windows that overlap, given that nextRow starts no earlier than firstRow after the
   * sort in afterSelect. Only a next start strictly before the first end counts, so 08:00~20:00
   * followed by 20:00~08:00 passes, while a next start of 19:00 throws mes.msg.2702.
   */
  private void compareTimeUtilForDay(DataRow firstRow, DataRow nextRow) {
    Date endTime = firstRow.getDate("end_date");
    Date beginTime = nextRow.getDate("start_date");
    //后一班次的开始时间早于前一班次的结束时间,存在时间重叠
    if (DateTimeUtils.less(beginTime, endTime)) {
      // Both windows are rendered as start~end in yyyy-MM-dd HH:mm:ss so the message shows the
      // exact clashing ranges.
      StringBuilder rowColumValue = new StringBuilder();
      StringBuilder rowColumValueNext = new StringBuilder();
      rowColumValue.append(DateTimeUtils.format(firstRow.getDate("start_date"), "yyyy-MM-dd HH:mm:ss"))
          .append("~").append(
              DateTimeUtils.format(firstRow.getDate("end_date"), "yyyy-MM-dd HH:mm:ss"));
      rowColumValueNext.append(DateTimeUtils.format(nextRow.getDate("start_date"), "yyyy-MM-dd HH:mm:ss"))
          .append("~").append(
              DateTimeUtils.format(nextRow.getDate("end_date"), "yyyy-MM-dd HH:mm:ss"));
      // The message arguments are the first shift code, its range, the next shift code and its
      // range, in that order.
      throw new BusinessException(messageHelper.getAsFormat("mes.msg.2702",new Object[]{firstRow.getString("shift_code"),rowColumValue.toString(),
          nextRow.getString("shift_code"),rowColumValueNext.toString()}));
    }
  }

}
