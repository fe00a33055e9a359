/*
 * Counts audited inspection records in qc_cl for one year and returns them grouped by ISO week or
 * by month, with a fixed row for every period. beforeSelect turns the year and type conditions
 * into fixed parameters. It also picks lau_type from the menu code and stores the organizations
 * the user may select. The SQL provider then reads type to choose the weekly or the monthly
 * statement. For the mainlist select, afterSelect adds a pass rate to each group row and replaces
 * the columns with one label column plus one column per period. It then rebuilds the rows as a
 * header row followed by every period in order, with zeros where no group exists.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("qc/qcClQueryCount")
public class QcClQueryCounModel extends QueryDataModel {

    /**
     * Supplies the server date and time that sets the default year in beforeSelect.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;


    public QcClQueryCounModel() {
        setModelCode("qc_cl_count");
        setTableName("qc_cl");

        // The framework organization check is switched off for this model, and both statements
        // restrict rows themselves with q.org_code in (:org_power_list), which beforeSelect fills.
        setCheckOrgAuthority("n");
        setBaseSelectSqlProvider(eventObject -> {
        	// type is the fixed parameter stored by beforeSelect; any value other than "w" gets
        	// the monthly statement.
        	String type = eventObject.getFixedParams().getString("type");
        	String sql = "";
        	
        	if("w".equals(type)) {
        		// Group rows are labelled 'W' plus the two-digit ISO week, so a record dated 5
        		// February 2024 lands in 'W06'. qc_cl_total counts every matching record and
        		// qc_cl_ng_total counts those with cl_rs = 2. row_number gives each group row its
        		// own global_id, and prod_code and mtrl_code both filter q.mtrl_code.
        		sql = "select row_number() over(order by 1) as global_id,'W'||to_char(q.cl_date , 'iw') as wek,\n"
        			+ "count(1) qc_cl_total,\n"
        			+ " sum(case when cl_rs=2 then 1 else 0 end) qc_cl_ng_total\n"
        			+ "from qc_cl q \n"
        			+ "left join bs_mtrl m on m.org_code = q.org_code and m.mtrl_code =q.mtrl_code \n"
        			+ "where 1=1\n"
        			+ " and  q.lau_type =:lau_type\n"
        			+ " and  q.is_audit = 'y'\n"
        			+ " and q.cl_date is not null\n"
        			+ " and to_char(q.cl_date,'yyyy') = :year\n"
        			+ " $[q.cl_code=cl_code]\n"
        			+ " $[q.mo_code=mo_code]\n"
        			+ " $[q.pl_code=pl_code]\n"
        			+ " $[q.sup_code=sup_code]\n"
        			+ " $[q.mtrl_code=prod_code]\n"
        			+ " $[q.mtrl_code=mtrl_code]\n"
        			+ " $[q.cust_code=cust_code]\n"
        			+ " $[q.cl_date=cl_date]\n"
        			+ " $[q.created_date=created_date]\n"
        			+ " $[m.phase_code=phase_code]\n"
        			+ " and q.org_code in (:org_power_list)\n"
        			+ " $@and exists (select 1 from qc_cl_lpn l where l.org_code = q.org_code\n"
                    + " and l.cl_code =q.cl_code $[l.lpn =lpn] )#\n"
        			+ " group by 'W'||to_char(q.cl_date , 'iw')  \n";
        	}else {
        		// 'fmmm' drops the leading zero, so March is labelled 'M3'. This is why
        		// afterSelect compares against the unpadded month number, while weeks are compared
        		// against padded numbers.
        		sql = "select row_number() over(order by 1) as global_id,'M'||to_char(q.cl_date , 'fmmm') as mon,\n"
        			+ "count(1) qc_cl_total,\n"
        			+ "sum(case when cl_rs=2 then 1 else 0 end) qc_cl_ng_total\n"
        			+ "from qc_cl q \n"
        			+ "left join bs_mtrl m on m.org_code =q.org_code and m.mtrl_code =q.mtrl_code \n"
        			+ "where 1=1 \n"
        			+ " and q.lau_type =:lau_type\n"
        			+ " and q.is_audit = 'y' and cl_date is not null\n"
        			+ " and to_char(q.cl_date,'yyyy') = :year\n"
        			+ " $[q.cl_code=cl_code]\n"
        			+ " $[q.mo_code=mo_code]\n"
        			+ " $[q.pl_code=pl_code]\n"
        			+ " $[q.sup_code=sup_code]\n"
        			+ " $[q.mtrl_code=prod_code]\n"
        			+ " $[q.mtrl_code=mtrl_code]\n"
        			+ " $[q.cust_code=cust_code]\n"
        			+ " $[q.cl_date=cl_date]\n"
        			+ " $[q.created_date=created_date]\n"
        			+ " $[m.phase_code=phase_code]\n"
        			+ " and q.org_code in (:org_power_list)\n"
                    + " $@and exists (select 1 from qc_cl_lpn l where l.org_code = q.org_code\n"
                    + " and l.cl_code =q.cl_code $[l.lpn =lpn] )#\n"
        			+ " group by 'M'||to_char(q.cl_date , 'fmmm') \n"
        			;
        	}
            return sql;
        });
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Organizations the user may select, bound to the in list of both statements.
        fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
        // 无输入年数据时，默认为当前年
        Collection<ConditionDto> yearList = selectParams.getConditionDto("year");
        // The default is the server's current year as four digits, so it compares directly with
        // to_char(cl_date,'yyyy').
        String year = DriverUtils.parserDate2String(masterDaoHelper.getServerDateTime(), "yyyy");
        if (!yearList.isEmpty()) {
            // Only the condition returned by getAnyOne is used, and its value is taken as text.
            ConditionDto conditionDto = CoreUtils.getAnyOne(yearList);
            year = conditionDto.getCondition().getValue().toString();
            // 参数解析完后删除，避免后面生成where条件时处理。
            selectParams.remove(conditionDto.getGroup());
        }
        fixedParams.setString("year", year);
        Collection<ConditionDto> aList = selectParams.getConditionDto("type");
        // Without a type condition the weekly layout is used.
        String type = "w";
        if (!aList.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            type = conditionDto.getCondition().getValue().toString();
            // 参数解析完后删除，避免后面生成where条件时处理。
            selectParams.remove(conditionDto.getGroup());
        }
        fixedParams.setString("type", type);
        // 根据菜单得到检验单的类型
        Integer clType = 0;
        // Menu codes map lau_type to 7, 8 or 1. Any other menu leaves 0, so the statements then
        // match only records whose lau_type is 0.
        String menuCode = selectParams.getMenuCode();
        if ("qc2100.002".equals(menuCode)) {
            clType = 7;
        } else if ("qc2100.003".equals(menuCode)) {
            clType = 8;
        } else if ("qc2100.005".equals(menuCode)) {
            clType = 1;
        }
        fixedParams.setInt("lau_type", clType);
    }

    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Only the mainlist select is reshaped; other select models get the group rows as the
        // query returns them.
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        String type = fixedParams.getString("type");
        // 处理百分比
        if (dataTable.isNotEmpty()) {
            dataTable.forEach(rw->{
                // pass_rate is (total - NG) / total rounded half up to two decimals, then
                // multiplied by 100, so it moves in whole-percent steps. For example, total 8 and
                // NG 1 give 7/8 = 0.875, which rounds to 0.88 and is stored as 88. Every group row
                // comes from count(1), so total is at least 1 here.
                rw.setNumeric("pass_rate",NumberUtils.multiply(NumberUtils.divide(NumberUtils.subtract(rw.getNumeric("qc_cl_total"), rw.getNumeric("qc_cl_ng_total")),rw.getNumeric("qc_cl_total"),2,RoundingMode.HALF_UP),100));
            });
        }
        // 替换列，按月生成12列或按当年周数生成列
        dataTable.getColumns().clear();
        List<DataRowImpl> newRows = new ArrayList<DataRowImpl>(16);
        // 添加第一行标题
        DataRowImpl oneRow = new DataRowImpl();
        // The first row holds localized labels for the three measures, under the same keys the
        // data rows use.
        oneRow.setString("qc_cl_total", messageHelper.get("qc.msg.0249"));
        oneRow.setString("qc_cl_ng_total", messageHelper.get("qc.msg.0250"));
        oneRow.setString("pass_rate", messageHelper.get("qc.msg.0251"));
        newRows.add(oneRow);
        // rows still holds the group rows, which are read here before clearRows empties the table
        // at the end.
        List<DataRowImpl> rows = dataTable.getRows();
        if ("w".equals(type)) {
            ColumnAttribute week = new ColumnAttribute("week", "s");
            dataTable.getColumns().add(week);
            // The column count follows the queried year; a week key above this count gets no row.
            int wekNum = wekNum(Integer.parseInt(fixedParams.getString("year")));
            for (int i = 1; i <= wekNum; i++) { 
                ColumnAttribute ca = new ColumnAttribute("W" + i, "s"); 
                dataTable.getColumns().add(ca); 
                String finalI;
                // Pads to two digits to match the 'iw' label, so week 6 becomes "06" and matches
                // "W06".
                if (i < 10) {
                	finalI = "0" + String.valueOf(i);
                }else {
                	finalI = String.valueOf(i);
                }
                // substring(1) strips the leading 'W'; the group by leaves at most one row per
                // label.
                Optional<DataRowImpl> row3 = rows.stream().filter(dataRow -> Objects.equals(finalI, dataRow.getString("wek").substring(1))).findFirst();
                if (row3.isPresent()) {
                    DataRowImpl newData = new DataRowImpl(); 
                    // Copies the group row into a new row and removes its label key.
                    newData.addAll(row3.get());
                    newData.remove("wek");
                    newRows.add(newData);
                } else {
                	// 如果数据库查询结果没有对应week,添加空行;对应数据行设为0
                	DataRowImpl dataRow = new DataRowImpl();
                	// A period with no records gets zeros for all three measures, so the table
                	// keeps one row per period in order.
                	dataRow.setNumeric("qc_cl_total", BigDecimal.ZERO);
                	dataRow.setNumeric("qc_cl_ng_total", BigDecimal.ZERO);
                	dataRow.setNumeric("pass_rate", BigDecimal.ZERO);
                    newRows.add(dataRow); 
                }
            }
        } else {
            ColumnAttribute week = new ColumnAttribute("month", "s");
            dataTable.getColumns().add(week);
            // Always twelve months, whatever the year.
            for (int i = 1; i <= 12; i++) {
                ColumnAttribute ca = new ColumnAttribute("M" + i, "s");
                dataTable.getColumns().add(ca);
                int finalI = i;
                Optional<DataRowImpl> row3 = rows.stream().filter(dataRow -> Objects.equals(String.valueOf(finalI), dataRow.getString("mon").substring(1))).findFirst();
                if (row3.isPresent()) {
                    DataRowImpl newData = new DataRowImpl();
                    newData.addAll(row3.get());
                    newData.remove("mon");
                    newRows.add(newData);
                } else {
                	DataRowImpl dataRow = new DataRowImpl();
                	dataRow.setNumeric("qc_cl_total", BigDecimal.ZERO);
                	dataRow.setNumeric("qc_cl_ng_total", BigDecimal.ZERO);
                	dataRow.setNumeric("pass_rate", BigDecimal.ZERO);
                    newRows.add(dataRow); 
                }
            }
        }
        // The table ends with one header row plus one row per period: 53 or 54 rows for weeks, 13
        // for months.
        dataTable.clearRows();
        dataTable.addRows(newRows);
    }
    /**
     * Returns the ISO week count (52 or 53) of the given year. Weeks start on Monday and week 1
     * holds at least four days of the year, the rule behind 'iw'; 28 December is always in the
     * last week.
     */
    private int wekNum(int year) {
        Calendar c = new GregorianCalendar(); 
        // Months are zero-based, so 11 is December. The time of 23:59:59 keeps the date inside 28
        // December.
        c.set(year, 11, 28, 23, 59, 59);
        // Both week settings are set explicitly because the calendar defaults follow the default
        // locale, which may start weeks on Sunday or count week 1 differently. With these
        // settings, 2020 gives 53 and 2021 gives 52.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        int maxWeek = c.get(Calendar.WEEK_OF_YEAR); //今年最大周数
        return maxWeek;
    }
}
