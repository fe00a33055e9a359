/*
 * Raises and clears exce_082 exceptions for employees who stay on a post longer than its
 * single-shift or total time limit. For each organisation, excute reads the active postings that
 * have a limit and the open exce_082 exceptions. It matches them by order code and by the
 * pstld_user-ps_code string that each exception stores in lpn. Exceptions whose posting is gone
 * are released with a start IoT message, and postings that already have an exception are removed
 * from the table so they are not raised twice. Each remaining posting is timed against the server
 * clock and can raise up to two exceptions, one for each limit it exceeds.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Description: 員工超過秏時上崗</p>
 *
 */
public class SmtExc082Service extends BaseExcService {
	
	// Autowired ==============================================================================================
	@Autowired
	private SmtExceCommonDbService smtExceCommonDbService;

	// Logic ==================================================================================================
	
	/**
	 * 執行
	 */
	@Override
	public DataRow excute() {
		// Collects per-row failures through addException so that processing carries on past a bad
		// row.
		DataRow result = DataRowImpl.create();
		DataRow commParam = DataRowImpl.create();
		commParam.setString("exce_code", getExceCode());
		DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
		aBaseExceOrgTable.forEach(orgData -> {
			commParam.setString("org_code", orgData.getString("org_code"));
			//獲取工單上崗表
			DataTable adsPostTable = getAdsPost(commParam);
			// A snapshot of the postings: the matching below searches this list while rows are
			// removed from adsPostTable, so a second exception for the same posting still finds
			// its row.
			List<DataRowImpl> oldList = new ArrayList<>(16);
			oldList.addAll(adsPostTable.getRows());
			//異常處理表
			DataTable adsExceTable = getAdsExce(commParam);
			adsExceTable.forEach(adsExceRow->{
				// getAdsExce aliases doc_code to mo_code and lpn to emps_code, so exception rows
				// compare directly with posting rows on these two columns.
				DataRow gwEqRow = oldList.stream().filter(adPostRow-> Objects.equals(adPostRow.getString("mo_code"),adsExceRow.getString("mo_code")) && Objects.equals(adPostRow.getString("emps_code"),adsExceRow.getString("emps_code"))).findFirst().orElse(null);
				if(gwEqRow != null) {
					// The posting is still active and already has an open exception, so it is
					// dropped here and the timing pass below does not raise a duplicate.
					adsPostTable.getRows().remove(gwEqRow);
				}else {
					try {
						// No active posting matches any more, so the exception is released and a
						// start message is sent.
						smtExceCommonDbService.removeExcUpdate(adsExceRow);
						this.removeExcSendStartIot(adsExceRow);
					}catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						addException(result, ex);
					}
				}
			});
			//檢查上崗時長是否超時
			adsPostTable.forEach(adsPostRow->{
				// Time since the last posting recorded in bs_emp_post, measured against the server
				// clock, which is queried again for each row.
				long ldTimesSecond = DateTimeUtils.betweenSecond(adsPostRow.getDate("last_pstld_date"), masterDaoHelper.getServerDateTime());
	    		// Seconds become hours rounded to two places; for example, 5430 seconds is 1.5083,
	    		// which gives 1.51 hours.
	    		BigDecimal ldTimesHour = NumberUtils.divide(BigDecimal.valueOf(ldTimesSecond), 3600, 2, RoundingMode.HALF_UP);
	    		// Adds the hours already accumulated; for example, 1.51 current plus 6.50 recorded
	    		// gives 8.01.
	    		BigDecimal allLdTimesHour = NumberUtils.add(ldTimesHour, adsPostRow.getNumeric("all_work_times"));
	    		// The single limit is checked only when it is above zero; with a limit of 1.50 and
	    		// 1.51 hours an exception is raised, and ld_time marks this case for the message
	    		// choice in initalExcRow.
	    		if(NumberUtils.greater(adsPostRow.getNumeric("one_work_uptimes"), BigDecimal.ZERO) && NumberUtils.greater(ldTimesHour,adsPostRow.getNumeric("one_work_uptimes"))) {
	    			try {
	    				adsPostRow.setNumeric("ld_time", ldTimesHour);
		    			DataRow excRow = this.initalExcRow(adsPostRow);
						smtExceCommonDbService.addExceHandle(excRow);
						this.addExcSendStopIot(excRow);
	    			}catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						addException(result, ex);
					} 
	    		}
	    		// The total limit is checked on its own, so one posting can raise both exceptions
	    		// in a run; with 1.51 h, 6.50 recorded and limits of 1.50 and 8.00, both fire.
	    		if(NumberUtils.greater(adsPostRow.getNumeric("all_work_uptimes"), BigDecimal.ZERO) && NumberUtils.greater(allLdTimesHour,adsPostRow.getNumeric("all_work_uptimes"))) {
	    			try {
	    				// ld_time is cleared first because initalExcRow picks smt.msg.1403
	    				// whenever ld_time is set; without this the second exception would repeat
	    				// the single-limit text.
	    				if(adsPostRow.existsAndNotEmpty("ld_time"))adsPostRow.setNull("ld_time");
	    				adsPostRow.setNumeric("allld_time",allLdTimesHour);
	    				DataRow excRow = this.initalExcRow(adsPostRow);
						smtExceCommonDbService.addExceHandle(excRow);
						this.addExcSendStopIot(excRow);
	    			}catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						addException(result, ex);
					}  
	    		}
			});
		});
		return result;
	}

	@Override
	protected String getExceCode() {
		return "exce_082";
	}

	/**
	 * Builds an open exception row (status 0) for a posting. The order code goes to doc_code and
	 * the pstld_user-ps_code string to lpn, which getAdsExce later reads back as mo_code and
	 * emps_code for matching.
	 */
	protected DataRow initalExcRow(final DataRow adsPostRow) {
		DataRow addData = DataRowImpl.create();
		addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
		BsUtils.setColumnCodeAndValueFromRow(addData, adsPostRow, new String[] {"org_code","pl_code","wp_code","dev_code","wu_code"});
		addData.setObject("doc_code", adsPostRow.getString("mo_code"));
		addData.setObject("lpn", adsPostRow.getString("emps_code"));
		addData.setObject("exce_code", getExceCode());
		addData.setObject("exce_hand_stat", 0);
		String msg = "";
		// smt.msg.1403 reports the posting date, current hours and single limit, while
		// smt.msg.1404 reports the total hours and total limit.
		if(adsPostRow.existsAndNotEmpty("ld_time")) msg = messageHelper.getAsFormat("smt.msg.1403", new Object[]{adsPostRow.getString("emps_code"),adsPostRow.getString("ps_code"),CoreUtils.formatDate(adsPostRow.getDate("pstld_date"), "yyyy-MM-dd HH:mm:ss"),adsPostRow.getNumeric("ld_time"),adsPostRow.getNumeric("one_work_uptimes")});
		else msg = messageHelper.getAsFormat("smt.msg.1404", new Object[] {adsPostRow.getString("emps_code"),adsPostRow.getString("ps_code"),adsPostRow.getNumeric("allld_time"),adsPostRow.getNumeric("all_work_uptimes")});
		addData.setObject("exce_info", msg);
		addData.setInt("exce_src", 0);
		return addData;
	}
	
	private DataTable getAdsExce(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("exce_code", getExceCode())	;
		queryData.setObject("exce_hand_stat", 0);
		// Reads every open exce_082 exception of the organisation, not only those for the postings
		// loaded, so exceptions whose posting falls outside the posting query's date window are
		// also released.
		String adsExceSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
						+ " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
						+ " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date ,a.doc_code mo_code,a.lpn emps_code \n"
						+ " from bs_exce_handle a \n"
						+ " where a.org_code=:org_code and a.exce_code=:exce_code and a.exce_hand_stat =:exce_hand_stat";
		return masterDaoHelper.select(adsExceSql, queryData);
	}
	
	/**
	 * 工單上崗表
	 */
	private DataTable getAdsPost(final DataRow params) {
		// Null limits and null accumulated hours become 0 in SQL, so the comparisons and the
		// addition in excute get numbers from these columns. Rows without a last_pstld_date are
		// excluded because elapsed time is measured from it.
		DataRow queryData = DataRowImpl.create();
		queryData.setString("org_code", params.getString("org_code"));
		queryData.setObject("pstld_stat", 1);
		queryData.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		queryData.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		//分批次处理
		String adsMoSql = " select a.post_ld_id,\n"
				+ " a.org_code, a.mo_code, a.wp_code, a.pl_code, a.dev_code,\n"
				+ " a.wu_code, a.pstld_stat, a.pstld_date, a.pstld_user, a.ps_code,\n"
				+ " a.gop_code, a.this_op_times, a.tot_op_times, a.aup_op_times,\n"
				+ " a.skd_pstld_user, a.ptud_date, a.tf_code, a.post_deal_type,a.pstld_user||'-'||a.ps_code emps_code,\n"
				+ " case when b.all_work_uptimes is null then 0 else b.all_work_uptimes end all_work_uptimes,\n"
				+ " case when b.one_work_uptimes is null then 0 else b.one_work_uptimes end one_work_uptimes,\n"
				+ " case when c.all_work_times is null then 0 else c.all_work_times end all_work_times,\n"
				+ " c.last_pstld_date,0 ld_times,0 all_ld_times\n"
				+ " from mes_mo_post_ld a\n"
				+ " inner join bs_post b on a.org_code=b.org_code and a.ps_code=b.ps_code\n"
				+ " inner join bs_emp_post c on a.ps_code=c.ps_code and a.pstld_user=c.em_code \n"
				+ " where a.org_code=:org_code and a.pstld_stat = :pstld_stat and c.last_pstld_date is not null\n"
				+ " and (case when b.one_work_uptimes is null then 0 else b.one_work_uptimes end > 0 \n"
				+ " or case when b.all_work_uptimes is null then 0 else b.all_work_uptimes end > 0)\n"
				+ " and a.created_date between :date1 and :date2 /*date1、date2值分别为当前时间-180天、当前时间+1天*/";
        // Only active postings created from 180 days before to one day after now are read, and
        // only where the post has a single or total limit above zero.
        return masterDaoHelper.select(adsMoSql, queryData);
	}

	
}
