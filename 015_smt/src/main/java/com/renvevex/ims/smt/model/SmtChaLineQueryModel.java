/*
 * Serves two POST endpoints that report SMT line-change time from manufacturing-order progress
 * rows. Both build the same join of bs_mo and bs_mo_prog, limited to the caller's org list and to
 * tb_date between start_date and end_date, and both return an empty table when either date is
 * missing. getRsResult groups rows by day, ISO week or month and returns, per group, the total
 * elapsed minutes and a row count, sorted by interval. getDetail returns every row with its own
 * elapsed time as an hour-minute-second string. Elapsed time runs from tb_date to fw_bdate, or to
 * masterDaoHelper's server time when fw_bdate is empty.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * SMT切线统计查询
 */
@DataModel("smt/smtChaLineQuery")
public class SmtChaLineQueryModel extends QueryDataModel {

  @Autowired
  protected MasterDaoHelper masterDaoHelper;

  @ResponseBody
  @RequestMapping(value = "/getRsResult", method = {RequestMethod.POST})
  public DataTable getRsResult(@RequestBody final Params params){
    // total_type picks the grouping below: 0 groups by yyyy-MM-dd day, 1 by week_no, 2 by yyyy-MM
    // month. Any other value leaves the map empty, so the response has no rows.
    Integer type = checkHelper.checkParamsAndGetValue(params, "total_type", 3L, Integer.class);
    DataTable rsResult = new DataTable();
    // Both bounds are needed because the range filter binds :start_date and :end_date together.
    // Once this guard passes, start_date is present, so that filter is always appended.
    if (params.notExistsOrIsEmpty("start_date") || params.notExistsOrIsEmpty("end_date")){
      return rsResult;
    }
    StringBuilder sql = new StringBuilder();
    // The inner join with tb_date not null keeps only progress rows that have a tb_date, which the
    // getDate("tb_date") calls below rely on. In week_no, iyyy is the ISO year that owns the iw
    // ISO week, so every week keeps a single label that sorts in time order.
    sql.append("select mo.*,\n" +
            "sch.pbdate ,\n" +
            "pg.tb_date,\n" +
            "pg.fw_bdate,\n"+
            "to_char(tb_date,'iyyy-iw') week_no,\n" +
            "prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,pt.pt_name ,pl.pl_code ,pl.pl_name ,ph.phase_name,\n" +
            "r.org_name ,vcn.created_name,vun.updated_name\n" +
            "from bs_mo mo \n" +
            "left join bs_pt pt on pt.org_code =mo.org_code and pt.pt_code =mo.pt_code \n" +
            "inner join bs_mo_prog pg on pg.org_code =mo.org_code and pg.mo_code =mo.mo_code and pg.tb_date is not null\n" +
            "left join bs_pl pl on pl.org_code =pg.org_code and pl.pl_code =pg.pl_code \n" +
            "left join bs_mo_sched sch on sch.org_code =mo.org_code and sch.mo_code =mo.mo_code and sch.pl_code =pg.pl_code \n" +
            "left join bs_phase ph on ph.org_code =mo.org_code and ph.phase_code =mo.phase_code \n" +
            "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
            "left join ims_org r on r.org_code =mo.org_code \n" +
            "left join vi_created_name vcn on vcn.user_code = mo.created_by \n" +
            "left join vi_updated_name vun on vun.user_code = mo.updated_by\n" +
            "where 1=1 and mo.org_code in (:org_power_list)\n");
    // The SQL always contains in (:org_power_list), so this bind must be set before the select,
    // whichever optional filters are added.
    params.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));

    if (params.existsAndNotEmpty("org_code")){
      sql.append("and mo.org_code =:org_code \n");
    }
    if (params.existsAndNotEmpty("prod_code")){
      sql.append("and mo.prod_code =:prod_code \n");
    }
    if (params.existsAndNotEmpty("pl_code")){
      sql.append("and pg.pl_code =:pl_code \n");
    }
    if (params.existsAndNotEmpty("start_date")) {
      sql.append("and pg.tb_date between :start_date and :end_date \n");
    }
    DataTable dsMoTb = masterDaoHelper.select(sql.toString(), params);

    // HashMap keeps no key order, which is why the rows are sorted by interval before returning.
    Map<String, List<DataRowImpl>> map = new HashMap<>(16);
    if (type == 0) {
       map = (Map) dsMoTb.stream().collect(Collectors.groupingBy(e -> DateFormatUtils.format(e.getDate("tb_date"),"yyyy-MM-dd")));
    } else if (type == 1) {
       map = (Map) dsMoTb.stream().collect(Collectors.groupingBy(e -> e.getString("week_no")));
    } else if (type == 2) {
       map = (Map) dsMoTb.stream().collect(Collectors.groupingBy(e -> DateFormatUtils.format(e.getDate("tb_date"),"yyyy-MM")));
    }

    for (String key : map.keySet()) {
      DataRowImpl result = new DataRowImpl();
      List<DataRowImpl> dataRows = map.get(key);
      // Each row gets a cl_time in whole minutes, written back onto the row so the sum below can
      // read it. Integer division truncates: a 150,000 ms gap becomes 150 s and then 2 minutes.
      for (DataRow dataRow : dataRows) {
        if (dataRow.existsAndNotEmpty("fw_bdate")) {
          long tbDate = dataRow.getDate("tb_date").getTime();
          long endDate = dataRow.getDate("fw_bdate").getTime();
          long time = (endDate - tbDate) / 1000 / 60;
          dataRow.setLong("cl_time",time);
        } else {
          // Without fw_bdate the change is measured up to masterDaoHelper.getServerDateTime(),
          // fetched once per such row, so an open change grows on each call.
          long tbDate = dataRow.getDate("tb_date").getTime();
          long currentTime = masterDaoHelper.getServerDateTime().getTime();
          long time = (currentTime - tbDate) / 1000 / 60;
          dataRow.setLong("cl_time",time);
        }
      }
      // getNumeric reads back the longs just stored, and the sum starts from BigDecimal.ZERO. For
      // example, rows of 2, 5 and 10 minutes give cl_time 17 with smt_cl_number 3.
      BigDecimal clTime = dataRows.stream().map(row -> row.getNumeric("cl_time")).reduce(BigDecimal.ZERO,BigDecimal::add);
      result.setObject("cl_time",clTime);
      result.setObject("bs_time_interval",key);
      result.setObject("smt_cl_number",dataRows.size());
      rsResult.add(result);
    }
    // Keys are compared as strings. yyyy-MM-dd and yyyy-MM keys lead with the year and use
    // fixed-width, zero-padded fields, so string order matches time order.
    rsResult.getRows().sort(Comparator.comparing(row -> row.getString("bs_time_interval")));

    return rsResult;
  }

  @ResponseBody
  @RequestMapping(value = "/getDetail", method = {RequestMethod.POST})
  public DataTable getDetail(@RequestBody final Params params){
    // Same date guard as getRsResult: an empty table is returned when either bound is missing.
    if (params.notExistsOrIsEmpty("start_date") || params.notExistsOrIsEmpty("end_date")){
      return new DataTable();
    }
    StringBuilder sql = new StringBuilder();
    // Unlike getRsResult, this query lists the mo columns explicitly and adds a row_number
    // global_id cast to varchar. Its week_no holds only the iw week number, without the ISO year.
    sql.append("select cast(row_number ()over(order by 1) as varchar(128)) global_id,mo.mo_code,mo.prod_code,mo.pt_code,\n" + "mo.phase_code,mo.mo_stat,mo.p_qty,mo.org_code,mo.created_by,mo.created_date,mo.updated_by,mo.updated_date,\n" + "mo.remark,sch.pbdate ,\n" +
            "pg.tb_date,\n" +
                    "pg.fw_bdate,\n"+
            "to_char(tb_date,'iw') week_no,\n" +
            "prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,pt.pt_name ,pl.pl_code ,pl.pl_name ,ph.phase_name,\n" +
            "r.org_name ,vcn.created_name,vun.updated_name\n" +
            "from bs_mo mo \n" +
            "left join bs_pt pt on pt.org_code =mo.org_code and pt.pt_code =mo.pt_code \n" +
            "inner join bs_mo_prog pg on pg.org_code =mo.org_code and pg.mo_code =mo.mo_code and pg.tb_date is not null\n" +
            "left join bs_pl pl on pl.org_code =pg.org_code and pl.pl_code =pg.pl_code \n" +
            "left join bs_mo_sched sch on sch.org_code =mo.org_code and sch.mo_code =mo.mo_code and sch.pl_code =pg.pl_code \n" +
            "left join bs_phase ph on ph.org_code =mo.org_code and ph.phase_code =mo.phase_code \n" +
            "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
            "left join ims_org r on r.org_code =mo.org_code \n" +
            "left join vi_created_name vcn on vcn.user_code = mo.created_by \n" +
            "left join vi_updated_name vun on vun.user_code = mo.updated_by\n" +
            "where 1=1 and mo.org_code in (:org_power_list)\n");
    params.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
    if (params.existsAndNotEmpty("org_code")){
      sql.append("and mo.org_code =:org_code \n");
    }
    if (params.existsAndNotEmpty("prod_code")){
      sql.append("and mo.prod_code =:prod_code \n");
    }
    if (params.existsAndNotEmpty("pl_code")){
      sql.append("and pg.pl_code =:pl_code \n");
    }
    if (params.existsAndNotEmpty("start_date")) {
      sql.append("and pg.tb_date between :start_date and :end_date \n");
    }
    DataTable dsMoTb = masterDaoHelper.select(sql.toString(), params);

    // Elapsed time here is kept in seconds, not minutes, and BsUtils.convertToHourMinutesSecond
    // formats it into smt_cl_time. For example, a 5,400,000 ms gap gives 5400 seconds.
    for (DataRow dataRow : dsMoTb.getRows()) {
      if (dataRow.existsAndNotEmpty("fw_bdate")) {
        long tbDate = dataRow.getDate("tb_date").getTime();
        long endDate = dataRow.getDate("fw_bdate").getTime();
        long time = (endDate - tbDate) / 1000 ;
        dataRow.setString("smt_cl_time", BsUtils.convertToHourMinutesSecond(time));
      } else {
        // As in getRsResult, a row without fw_bdate is measured up to the current server time.
        long tbDate = dataRow.getDate("tb_date").getTime();
        long currentTime = masterDaoHelper.getServerDateTime().getTime();
        long time =(currentTime - tbDate) / 1000 ;
        dataRow.setString("smt_cl_time",BsUtils.convertToHourMinutesSecond(time));
      }
    }

    return dsMoTb;
  }
}
