/*
 * Builds a spot-check board with one row per device or measuring tool that needs checks, and one
 * column per recent day showing the state of its check sheet. beforeSelect turns the optional
 * pre_day condition into a date window and stores it in fixedParams. The base query then lists
 * each item once. afterSelect replaces every row with a pivoted row from getDevSpotCheckBoard,
 * which runs one detail query per day, so N items over D days issue N times D extra queries.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("eam/eamDevSpotCheckBoard")
public class EamDevSpotCheckBoardModel extends QueryDataModel {

	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	public EamDevSpotCheckBoardModel() {
		this.setModelCode("eam_dev_spot_check_board");
		// The CTE merges devices (eam_model_src 1) and measuring tools (eam_model_src 2) that are
		// valid, not in the excluded status, and whose model has checks enabled. Grouping by
		// org_code and dev_code gives one row per item, and row_number supplies a temporary
		// global_id that getDevSpotCheckBoard later overwrites.
		this.setBaseSelectSql(//
				"with temp_data as ("
						+ "\n select a.global_id,a.dev_code ,a.dev_name,b.dmd_code md_code,b.dmd_name md_name,1 as eam_type,a.org_code,a.pl_code,b.dmd_type md_type ,1 eam_model_src "
						+ "\n from bs_dev a inner join bs_dev_md b on A.org_code =B.org_code and a.dmd_code = b.dmd_code"
						+ "\n where a.dev_stat <> 6 and b.is_dev_chk ='y' and a.is_valid ='y'"
						+ "\n union all "
						+ "\n select e.global_id,e.mtool_code dev_code,e.mtool_name dev_name," + "\n f.mmd_code md_code,f.mmd_name md_name,2 as eam_type,e.org_code ,e.pl_code,f.mmd_type md_type ,2 eam_model_src from bs_mtool e inner join bs_mtool_md f on e.org_code=f.org_code and e.mmd_code = f.mmd_code "
						+ "\nwhere e.mtool_stat <> 3 and f.is_mtool_chk ='y' and e.is_valid ='y')"
						+ "\nselect cast(row_number()over(order by 1) as varchar(128)) global_id,a.org_code,a.dev_code eam_code"
						+ "\n from temp_data a "
						+ "\n left join eam_uk_hd b on  a.org_code =b.org_code and a.dev_code = b.ref_code and b.uk_cyc_type =1 and b.eam_model_src =a.eam_model_src and b.uk_stat in (0,1,2,3)"
						+ "\n and b.uk_pbdate >= to_timestamp(:start_date,'yyyymmdd')"
						+ "\n and b.uk_pbdate <= to_timestamp(:end_date,'yyyymmdd')"

						+ "\nleft join bs_pl c on c.org_code=a.org_code and c.pl_code = a.pl_code  \n"//

						+ " where 1=1 group by a.org_code,a.dev_code"//
		);
		this.setTableName("bs_dev");// 设置主表名
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		Date now = masterDaoHelper.getServerDateTime();// 当前服务器时间
		int days = 5;// 约束时间
		// pre_day is removed from the conditions instead of being applied as a filter, because no
		// queried column carries it; removing its group keeps it out of the WHERE clause.
		Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("pre_day");
		// 如果前端传递过来了约束时间，则设置约束日期
		if (!conditionDtos.isEmpty()) {
			ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtos);
			days = Integer.parseInt(NumberUtils.toStr((BigDecimal) conditionDto.getCondition().getValue()));
			selectParams.remove(conditionDto.getGroup());
		}
		// With days 5, the start is four days before now and the end is the day after now.
		// to_timestamp reads both as midnight, so the window runs from the start of the oldest day
		// to midnight after today and covers five calendar days.
		Date startDate = DateTimeUtils.addDays(now, -days + 1);
		fixedParams.setString("start_date", DateTimeUtils.format(startDate, "yyyyMMdd"));
		Date endDate = DateTimeUtils.addDays(now, 1);
		fixedParams.setString("end_date", DateTimeUtils.format(endDate, "yyyyMMdd"));
		// afterSelect receives the same fixedParams and reads pre_day to decide how many day
		// columns to build.
		fixedParams.setInt("pre_day", days);
	}

	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		List<DataRowImpl> result = new ArrayList<>();
		Date now = masterDaoHelper.getServerDateTime();// 当前服务器时间
		dataTable.stream().forEach(dr -> {
			// 提取出点检日期，需要的结果集
			DataRowImpl checkBoard = getDevSpotCheckBoard(dr, fixedParams, now);
			result.add(checkBoard);
		});
		dataTable.clear();
		dataTable.addRows(result);
	}

	/**
	 * 提取出点检日期，需要的结果集
	 * 
	 * @param dr
	 *            主表结果集
	 * @param fixedParams
	 *            固定查询参数
	 * @param now
	 *            当前服务时间
	 * @return
	 */
	private DataRowImpl getDevSpotCheckBoard(DataRow dr, DataRow fixedParams, Date now) {
		// Days are walked from today backwards, with i = 1 being today. Each day's column is
		// created with the non-check-day label before its query runs.
		DataRowImpl columnRow = new DataRowImpl();
		int preDay = fixedParams.getInt("pre_day");// 要约束的天数
		for (int i = 1; i <= preDay; i++) {
			// 当前循环的日期
			Date date = DateTimeUtils.addDays(now, -i + 1);
			// 设置动态表头，点检日期
			columnRow.setString("D" + DateTimeUtils.format(date, "yyyyMMdd"), getColumnValueName(0));
			// Repeats the base CTE but returns sheet and item fields for the single org_code and
			// eam_code carried in dr, ordered by uk_pbdate so the earliest sheet in the window
			// comes first.
			String sql = " with temp_data as ("
					+ "\n select a.global_id,a.dev_code ,a.dev_name,b.dmd_code md_code,b.dmd_name md_name,1 as eam_type,a.org_code,a.pl_code,b.dmd_type md_type ,1 eam_model_src "
					+ "\n from bs_dev a inner join bs_dev_md b on A.org_code =B.org_code and a.dmd_code = b.dmd_code"
					+ "\n where a.dev_stat <> 6 and b.is_dev_chk ='y' and a.is_valid ='y'"
					+ "\n union all " + "\n select e.global_id,e.mtool_code dev_code,e.mtool_name dev_name," + "\n f.mmd_code md_code,f.mmd_name md_name,2 as eam_type,e.org_code ,e.pl_code,f.mmd_type md_type ,2 eam_model_src from bs_mtool e inner join bs_mtool_md f on e.org_code=f.org_code and e.mmd_code = f.mmd_code "
					+ "\nwhere e.mtool_stat <> 3 and f.is_mtool_chk ='y' and e.is_valid ='y')"

					+ "\nselect a.global_id ,a.org_code,a.dev_code eam_code, b.uk_pbdate, b.uk_code, b.uk_stat,b.uk_rs, c.pl_code,c.pl_name,a.eam_type,a.dev_name eam_name,a.md_type,a.md_code, a.md_name"
					+ "\n from temp_data a "
					+ "\n left join eam_uk_hd b on  a.org_code =b.org_code and a.dev_code = b.ref_code and b.uk_cyc_type =1 and b.eam_model_src =a.eam_model_src and b.uk_stat in (0,1,2,3)"
					+ "\n and b.uk_pbdate >= to_timestamp(:start_date,'yyyymmdd')"
					+ "\n and b.uk_pbdate <= to_timestamp(:end_date,'yyyymmdd')"

					+ "\nleft join bs_pl c on c.org_code=a.org_code and c.pl_code = a.pl_code  \n"//

					+ " where 1=1 and a.org_code = :org_code and a.dev_code= :eam_code order by b.uk_pbdate";
			// 对date进行循环开始
			Date startDate = DateTimeUtils.addDays(now, -i + 1);
			// dr also serves as the parameter row: its start_date moves to the loop day while
			// end_date stays fixed. With i = 2 the query covers yesterday and today, and if
			// yesterday has no sheet, today's sheet is returned again and rewrites today's column
			// with the same state.
			dr.setString("start_date", DateTimeUtils.format(startDate, "yyyyMMdd"));
			dr.setString("end_date", fixedParams.getString("end_date"));
			DataRow data = masterDaoHelper.selectOne(sql, dr);
			if (data != null) {
				int ukStat = data.getInt("uk_stat");// 点检单状态
				int ukRs = data.getInt("uk_rs");// 点检结果
				Date ukPbdate = data.getDate("uk_pbdate");// 点检日期
				// The key is built from the sheet's own date, which can differ from the loop day.
				// When no sheet was joined the date is null, and no day column is written.
				String format = ukPbdate != null ? "D" + DateTimeUtils.format(ukPbdate, "yyyyMMdd") : "";
				// 当前结果数据是否要添加到columnRow中
				if (columnRow.exists(format)) {
					// 未生成
					if (ukStat == 0) {
						columnRow.setString(format, getColumnValueName(1));
					}
					// 未开始
					else if (ukStat == 1) {
						columnRow.setString(format, getColumnValueName(1));
					}
					// 进行中
					else if (ukStat == 2) {
						columnRow.setString(format, getColumnValueName(2));
					}
					// 已完成，且完全正常
					else if (ukStat == 3 && ukRs == 0) {
						columnRow.setString(format, getColumnValueName(3));
					}
					// 已完成，有异常，不停机
					else if (ukStat == 3 && ukRs == 1) {
						columnRow.setString(format, getColumnValueName(4));
					}
					// 已完成，有异常，必须停机
					else if (ukStat == 3 && ukRs == 2) {
						columnRow.setString(format, getColumnValueName(5));
					}
				}
				// Item fields are copied from every returned row, so the values left at the end
				// come from the last day queried.
				columnRow.setObject("global_id", data.getObject("global_id"));
				columnRow.setObject("pl_code", data.getObject("pl_code"));
				columnRow.setObject("pl_name", data.getObject("pl_name"));
				columnRow.setObject("eam_type", columnMapHelper.getColumnValueName("eam_model_src", data.getInt("eam_type")));
				columnRow.setObject("eam_code", data.getObject("eam_code"));
				columnRow.setObject("eam_name", data.getObject("eam_name"));
				// The model type is translated with the dmd_type map for devices (eam_type 1) and
				// with the mmd_type map otherwise.
				if (data.getInt("eam_type") == 1) {
					columnRow.setObject("eam_md_type_t", columnMapHelper.getColumnValueName("dmd_type", data.getInt("md_type")));
				} else {
					columnRow.setObject("eam_md_type_t", columnMapHelper.getColumnValueName("mmd_type", data.getInt("md_type")));
				}
				columnRow.setObject("eam_model_code", data.getObject("md_code"));
				columnRow.setObject("eam_model_name", data.getObject("md_name"));
			}
		}
		return columnRow;
	}

	/**
	 * Maps display states 0 to 5 to labels: states 0 and 2 come from message keys and the rest
	 * from column value maps. State 3 reuses the label for uk_stat code 0, and any other number
	 * returns an empty string.
	 */
	private String getColumnValueName(int showStat) {
		String message = "";
		if (showStat == 0) {// 非点检日期
			message = messageHelper.getAsFormat("eam.msg.0389");
		} else if (showStat == 1) {// 点检日期，未点检
			message = columnMapHelper.getColumnValueName("uk_stat", 1);
		} else if (showStat == 2) {// 点检日期，点检中
			message = messageHelper.getAsFormat("eam.msg.0404");
		} else if (showStat == 3) {// 已完成，且完全正常
			message = columnMapHelper.getColumnValueName("uk_stat", 0);
		} else if (showStat == 4) {// 已完成，有异常，不停机
			message = columnMapHelper.getColumnValueName("uk_rs", 1);
		} else if (showStat == 5) {// 已完成，有异常，必须停机
			message = columnMapHelper.getColumnValueName("uk_rs", 2);
		}
		return message;
	}

}
