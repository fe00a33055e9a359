/*
 * Serves a material shortage report from wms_analy_mtrl_rpt for one org_code and analy_code
 * through two POST endpoints. getLeftDataTable returns one row per material with its totals,
 * rc_qty, name and description. Each row also gets a date_key row that maps seven consecutive
 * dates to that material's summed rows for the day. getRightDataTable returns the same seven-day
 * window as a date-sorted map of dates to rows summed per material and day. When start_date is
 * absent, both take the window from the Monday on or before the earliest tn_date; otherwise they
 * use start_date and end_date from the request. Dates are formatted as yyyy-MM-dd so the keys
 * match the to_char output of the queries.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *  物料缺料追踪报表
 */
@DataModel("wms/wmsQtaMaterialShortageQuery")
public class WmsQtaMaterialShortageQueryModel extends QueryDataModel {

	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@ResponseBody
	@PostMapping(value = "/getLeftDataTable")
	public DataTable getLeftDataTable(@RequestBody final Params params) {
		// Every query below binds org_code and analy_code, so both are checked up front.
		checkHelper.checkParams(params, new String[] {"org_code","analy_code" }, 5L);
		// tmp_rpt sums quantities per material and numbers the rows as a string global_id. tmp_rc
		// sums per material only LPNs with is_rc 'y', listed in bs_rc_lpn at mn_inc 0 and absent
		// from bs_rc_pass at mn_inc 0. For loc_stat 2 it uses remain_qty from the LPN's highest
		// mn_inc in bs_mn_lpn, and lpn_qty otherwise. rc_qty is null for a material with no such
		// LPNs.
		String sql = "with tmp_rpt as (\n" +
				"  select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,\n" +
				"  mtrl_code,sum(analy_tn_qty) analy_tn_qty,sum(true_tn_qty) true_tn_qty\n" +
				"from wms_analy_mtrl_rpt where org_code=:org_code and analy_code=:analy_code \n" +
				"group by mtrl_code ),\n" +
				"tmp_rc as (\n" +
				"  select mtrl_code,sum(case when a.loc_stat=2 then (select c.remain_qty from bs_mn_lpn c where b.mn_inc=c.mn_inc) else a.lpn_qty end) rc_qty\n" +
				"    from bs_lpn_stock a\n" +
				"    left join (select max(mn_inc) mn_inc,lpn_id from bs_mn_lpn where 1=1 group by lpn_id) b on a.lpn_id =b.lpn_id\n" +
				"    where a.org_code=:org_code and a.is_rc='y'\n" +
				"    and exists (select 1 from tmp_rpt x where x.mtrl_code=a.mtrl_code)\n" +
				"    and exists (select 1 from bs_rc_lpn x where x.lpn_id=a.lpn_id and x.mn_inc=0)\n" +
				"    and not exists (select 1 from bs_rc_pass y where y.lpn_id=a.lpn_id and y.mn_inc=0)\n" +
				"    group by mtrl_code)\n" +
				"select a.*,b.rc_qty,c.mtrl_name,c.mtrl_desc \n" +
				"from tmp_rpt a\n" +
				"left join tmp_rc b on a.mtrl_code=b.mtrl_code\n" +
				"left join bs_mtrl c on c.org_code=:org_code and a.mtrl_code=c.mtrl_code\n" +
				"where 1=1 \n" +
				"order by a.mtrl_code" ;

		DataTable leftTable  =masterDaoHelper.select(sql,params) ;

		// The span is read once; every material row then uses the same minimum and maximum dates.
		String sqlMin = "select min(tn_date) min_date,max(tn_date) max_date from wms_analy_mtrl_rpt where org_code=:org_code and analy_code=:analy_code" ;
		DataRow dataRow =masterDaoHelper.selectOne(sqlMin,params);
		for(DataRow leftRow : leftTable.getRows()){
			DataRow dateRow = DataRowImpl.create() ;
			//如果没找到时间，默认从现在开始一周的数据 不然显示太空
			if(dataRow.notExistsOrIsEmpty("min_date")){
				Date serverDateTime = masterDaoHelper.getServerDateTime();
				// Keys are date strings with null values, so the grid shows seven empty days
				// starting today and the row gets no start_date or end_date.
				dateRow.setObject(DateTimeUtils.format(serverDateTime,"yyyy-MM-dd"),null);
				dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(serverDateTime,1),"yyyy-MM-dd"),null);
				dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(serverDateTime,2),"yyyy-MM-dd"),null);
				dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(serverDateTime,3),"yyyy-MM-dd"),null);
				dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(serverDateTime,4),"yyyy-MM-dd"),null);
				dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(serverDateTime,5),"yyyy-MM-dd"),null);
				dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(serverDateTime,6),"yyyy-MM-dd"),null);
				leftRow.setObject("date_key",dateRow);
				continue;
			}

			//找到最小时间 赋值时间每周的第一天和周日
			Date minDate = dataRow.getDate("min_date");
			Date maxDate = dataRow.getDate("max_date");

			Date startDate = null;
			Date endDate =null ;
			//找当前周的周一

			if(params.notExistsOrIsEmpty("start_date")){
				LocalDateTime minTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(minDate.getTime()), ZoneId.systemDefault());
				LocalDateTime minDateTime = minTime.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
				startDate = Date.from(minDateTime.atZone(ZoneId.systemDefault()).toInstant());
				endDate =DateTimeUtils.addDays(startDate,6);


				LocalDateTime maxTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(maxDate.getTime()), ZoneId.systemDefault());
				LocalDateTime maxDateTime = maxTime.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
				Date maxDateFrom = Date.from(maxDateTime.atZone(ZoneId.systemDefault()).toInstant());
				leftRow.setObject("start_date",DateTimeUtils.format(startDate,"yyyy-MM-dd"));
				leftRow.setObject("end_date",DateTimeUtils.format(maxDateFrom,"yyyy-MM-dd"));
			}else{
				LocalDateTime minTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(minDate.getTime()), ZoneId.systemDefault());
				LocalDateTime minDateTime = minTime.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
				Date weekStart = Date.from(minDateTime.atZone(ZoneId.systemDefault()).toInstant());

				LocalDateTime maxTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(maxDate.getTime()), ZoneId.systemDefault());
				LocalDateTime maxDateTime = maxTime.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
				Date maxDateFrom = Date.from(maxDateTime.atZone(ZoneId.systemDefault()).toInstant());

				leftRow.setObject("start_date",DateTimeUtils.format(weekStart,"yyyy-MM-dd"));
				leftRow.setObject("end_date",DateTimeUtils.format(maxDateFrom,"yyyy-MM-dd"));

				startDate = params.getDate("start_date");
				endDate =  params.getDate("end_date");
			}

			// Seven keys are always created from startDate whatever endDate is. Rows for other
			// dates inside a longer requested range are added as extra keys by the loop below.
			dateRow.setObject(DateTimeUtils.format(startDate,"yyyy-MM-dd"),null);
			dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(startDate,1),"yyyy-MM-dd"),null);
			dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(startDate,2),"yyyy-MM-dd"),null);
			dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(startDate,3),"yyyy-MM-dd"),null);
			dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(startDate,4),"yyyy-MM-dd"),null);
			dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(startDate,5),"yyyy-MM-dd"),null);
			dateRow.setObject(DateTimeUtils.format(DateTimeUtils.addDays(startDate,6),"yyyy-MM-dd"),null);


			// ql_qty is need minus full quantity; for example, analy_tn_qty 100 and full_qty 60
			// give 40.
			String sqlRpt = "select mtrl_code,to_char(tn_date,'yyyy-mm-dd') tn_date,\n" +
					"sum(analy_tn_qty) need_qty,sum(full_qty) isuse_qty,sum(analy_tn_qty)-sum(full_qty) ql_qty\n" +
					"from wms_analy_mtrl_rpt where org_code=:org_code and analy_code=:analy_code\n" +
					"and tn_date between :start_date and :end_date\n" +
					"group by mtrl_code,tn_date\n" +
					"order by mtrl_code,tn_date" ;
			// A separate parameter row is used so the computed Date values are bound instead of
			// the request's own start_date and end_date.
			DataRow p =DataRowImpl.create() ;
			p.setObject("org_code",params.getString("org_code"));
			p.setObject("analy_code",params.getString("analy_code"));
			p.setObject("start_date",startDate);
			p.setObject("end_date",endDate);
			DataTable select = masterDaoHelper.select(sqlRpt, p);

			// The query returns every material in the window and runs once per left row; only this
			// row's material is kept.
			List<DataRowImpl> collect = select.stream().filter(e -> e.getString("mtrl_code").equals(leftRow.getString("mtrl_code"))).collect(Collectors.toList());
			for(DataRowImpl rptRow : collect){
				// to_char's yyyy-mm-dd matches the Java yyyy-MM-dd pattern, so a day with data
				// replaces its null placeholder.
				dateRow.setObject(rptRow.getString("tn_date"),rptRow);
			}
			leftRow.setObject("date_key",dateRow);

		}

		return leftTable ;
	}

	@ResponseBody
	@PostMapping(value = "/getRightDataTable")
	public Map<String, List<DataRow>> getRightDataTable(@RequestBody final Params params) {
		checkHelper.checkParams(params, new String[] {"org_code","analy_code" }, 5L);
		Map<String,List<DataRow>> map = new HashMap<>(16);

		String sql = "select min(tn_date) min_date,max(tn_date) max_date from wms_analy_mtrl_rpt where org_code=:org_code and analy_code=:analy_code" ;
		DataRow dataRow =masterDaoHelper.selectOne(sql,params);
		// With no data for the analysis, an empty map is returned, unlike the left table's default
		// week.
		if(dataRow.notExistsOrIsEmpty("min_date")){
			return map ;
		}
		Date minDate = dataRow.getDate("min_date");
		Date maxDate = dataRow.getDate("max_date");

		Date startDate = null;
		Date endDate =null ;
		//找当前周的周一

		if(params.notExistsOrIsEmpty("start_date")){
			LocalDateTime minTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(minDate.getTime()), ZoneId.systemDefault());
			LocalDateTime minDateTime = minTime.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
			startDate = Date.from(minDateTime.atZone(ZoneId.systemDefault()).toInstant());
			endDate =DateTimeUtils.addDays(startDate,6);

			LocalDateTime maxTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(maxDate.getTime()), ZoneId.systemDefault());
			LocalDateTime maxDateTime = maxTime.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
			Date maxDateFrom = Date.from(maxDateTime.atZone(ZoneId.systemDefault()).toInstant());
			// This key for the last Sunday of the data span is added only when no start_date is
			// given. Its list is filled from the week's query, so it gets rows only if that Sunday
			// lies inside the week.
			map.put(DateTimeUtils.format(maxDateFrom,"yyyy-MM-dd"), null);
		}else{
			startDate = params.getDate("start_date");
			endDate =  params.getDate("end_date");
		}

		map.put(DateTimeUtils.format(startDate,"yyyy-MM-dd"),null);
		map.put(DateTimeUtils.format(DateTimeUtils.addDays(startDate,1),"yyyy-MM-dd"),null);
		map.put(DateTimeUtils.format(DateTimeUtils.addDays(startDate,2),"yyyy-MM-dd"),null);
		map.put(DateTimeUtils.format(DateTimeUtils.addDays(startDate,3),"yyyy-MM-dd"),null);
		map.put(DateTimeUtils.format(DateTimeUtils.addDays(startDate,4),"yyyy-MM-dd"),null);
		map.put(DateTimeUtils.format(DateTimeUtils.addDays(startDate,5),"yyyy-MM-dd"),null);
		map.put(DateTimeUtils.format(DateTimeUtils.addDays(startDate,6),"yyyy-MM-dd"),null);


		// mtrl_code is grouped but not selected, so each date's list holds one unnamed row per
		// material active that day.
		String sqlRpt = "select to_char(tn_date,'yyyy-mm-dd') tn_date,\n" +
				"sum(analy_tn_qty) need_qty,sum(full_qty) isuse_qty,sum(analy_tn_qty)-sum(full_qty) ql_qty\n" +
				"from wms_analy_mtrl_rpt where org_code=:org_code and analy_code=:analy_code\n" +
				"and tn_date between :start_date and :end_date\n" +
				"group by mtrl_code,tn_date\n" +
				"order by mtrl_code,tn_date" ;
		DataRow p =DataRowImpl.create() ;
		p.setObject("org_code",params.getString("org_code"));
		p.setObject("analy_code",params.getString("analy_code"));
		p.setObject("start_date",startDate);
		p.setObject("end_date",endDate);
		DataTable select = masterDaoHelper.select(sqlRpt, p);
		// put only replaces the values of existing keys during the keySet loop, so the map's
		// structure does not change while it is iterated.
		for(String key : map.keySet()) {
			List<DataRow> list = select.stream().filter(e -> e.getString("tn_date").equals(key)).collect(Collectors.toList());
			map.put(key,list);
		}
		// A TreeMap sorts the yyyy-MM-dd keys as strings, which orders them by date.
		return new TreeMap<>(map);
	}
}
