/*
 * Checks scanned lb codes against a mo and wp, builds preview rows for starting or reporting work,
 * and records a start of work across the lb, lbwp, job and progress tables. The check methods
 * (checkLb, checkJobStartWork) fill one shared params DataRow with keys such as mo_info, wp_info,
 * lb_info, job_dt_info, dev_code, heat_lotno and a lb_report_info preview, and the save and report
 * methods expect those keys to be present already. startSaveJobStartWork runs beforeStartSaveEx,
 * then startSaveEx once per lb, then alterStartSaveEx, and holds the pending insert and update
 * rows as lists under params.row between those steps. The deprecated startSave and jobReportWork
 * write or build directly, while jobReportWorkEx runs the common submit, the job update, the
 * per-lb scrap-up handling and the report preview in turn.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.rpmanage.MasRpService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanRpCheckService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasMoJobBookingService extends BaseService {

	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;
	@Autowired
	private MesLbScanRpCheckService mesLbScanRpCheckService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Reads integer settings per org_code and mo phase_code; masp0006 decides the batch flag
	 * passed to the job check, and masp0013 decides whether a heat lot number is generated.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private MasCommonService masCommonService;
	/**
	 * Supplies the lbCommonCheck and lbCommonSubmit steps, which run before this class reads
	 * wp_info and mo_info from params, and getWpProg, which returns the wp progress row.
	 */
	@Autowired
	private MasReportWorkCommonService masReportWorkCommonService;
	/**
	 * Handles the lb check when the request lacks mo_code or wp_code.
	 */
	@Autowired
	private MasLbReportWorkService masLbReportWorkService;
	@Autowired
	private MesInvestService mesInvestService;
	/**
	 * createCode produces the generated part of a heat lot number under rule MAS_HEAT_LOTNO.
	 */
	@Autowired
	private BsService bsService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private MesMoLbCommonService mesMoLbCommonService;
	@Autowired
	private QcClMasCommonService qcClMasCommonService;
	@Autowired
	private MasRpService masRpService;
	/**
	 * Gives the list used to decide whether a start is at the last wp, and the moInStore step.
	 */
	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;
	@Autowired
	private BsMoLbRpService bsMoLbRpService;
	/**
	 * Runs the per-lb scrap-up check and then its save after report work.
	 */
	@Autowired
	private MasMoJobCommonService masMoJobCommonService;
	/**
	 * Provides the job checks (checkJob, checkJobStartWork), after which job_dt_info is read from
	 * params, and the job box steps run on report submit.
	 */
	@Autowired
	private MasJobWorkService masJobWorkService;

	/**
	 * Rejects a heat-report scan when mas_heat_lb already shows lb_uprack_stat 1 for this lb and
	 * the current mo_tpwp_id. wp_info must already be in params, because its mo_tpwp_id is copied
	 * in as the query's bind value. Outside heat report mode only that copy happens. A missing
	 * mas_heat_lb row, or any other status, lets the check pass.
	 */
	public void heatCodeCheck(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "lb_code"}, 3);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		if(params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report"))) {
			String lbHeatSql = "select lb_uprack_stat,lb_code from mas_heat_lb where lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id ";
			DataRow row1 = masterDaoHelper.selectOne(lbHeatSql, params);
			if(null != row1 && 1 == row1.getInt("lb_uprack_stat")) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row1, "lb_code", "lb_uprack_stat"));
			}
		}
		
	}
	
	/**
	 * Validates the scanned lb for a start or report screen and returns the same params, enriched.
	 * With both mo_code and wp_code it runs the common check, the job check, the heat check and
	 * heat lot numbering itself, and may build the start preview. Otherwise it hands the lb to
	 * masLbReportWorkService and, for a scanned lb at lb_work_type 2, reloads the open start
	 * record from the database.
	 */
	public DataRow checkLb(DataRow params) {
		checkHelper.checkParams(params, new String[]{"cur_lbs", "org_code"}, 3);
		// Read before any service call, so the test before setStartInfo compares the submitted
		// lb_work_type with whatever value the calls below leave in params.
		int firstType = params.getInt("lb_work_type");
		DataTable curLbsTable = params.getObject("cur_lbs", DataTable.class);
		// report_work_type becomes 3 for a heat report and 2 otherwise. Later, the batch flag is
		// only computed for 2, and heat_code columns are only written for 3.
		if(params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report"))) {
			params.setInt("report_work_type", 3);
		}
		else {
			params.setInt("report_work_type", 2);
		}
		// Only the first row of cur_lbs is used as lb_code; this method does not read further
		// rows.
		params.setString("lb_code", curLbsTable.get(0).getString("lb_code"));
		if(!params.notExistsOrIsEmpty("mo_code") && !params.notExistsOrIsEmpty("wp_code")) {
			masReportWorkCommonService.lbCommonCheck(params);
			DataRow wpInfo = params.getObject("wp_info", DataRow.class);
			params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
			DataRow moInfo = params.getObject("mo_info", DataRow.class);
			params.setString("mo_code", moInfo.getString("mo_code"));
			// For lb_work_type 2, the newest lb_work_type 1 sub record of this lb, filtered to the
			// given mo and wp, supplies mo_job_dt_code and is kept as lbwp_sub_info. When no such
			// record exists, both keys stay as they were.
			if(params.getInt("lb_work_type") == 2) {
				StringBuffer whereSql = new StringBuffer();
				if(params.existsAndNotEmpty("mo_code")) {
					whereSql.append(" and a.mo_code=:mo_code");
				}
				if(params.existsAndNotEmpty("wp_code")) {
					whereSql.append(" and a.wp_code=:wp_code");
				}
				// Rows are ordered newest first, so the row selectOne returns is the latest start
				// record for the lb.
				String jobSql = " select a.*,b.wp_pass_qty from mes_mo_lbwp_sub a left join mes_mo_lb_mas b on a.mo_code = b.mo_code\n" + 
						"and a.org_code = b.org_code and a.lb_code = b.lb_code where a.lb_code =:lb_code \n" + 
						" and a.lb_work_type = 1 and a.org_code=:org_code\n" + whereSql
						+ " order by a.created_date desc ";
				DataRow subInfo = masterDaoHelper.selectOne(jobSql, params);
				if(null != subInfo) {
					params.setString("mo_job_dt_code", subInfo.getString("mo_job_dt_code"));
					params.setObject("lbwp_sub_info", subInfo);
				}
			}
			// For job-managed mos, the batch flag starts at n and only report_work_type 2 reads
			// phase setting masp0006: 0 keeps n, and any other value gives y. Example: a heat
			// report (type 3) always passes batch n to checkJob, whatever masp0006 holds.
			if("y".equals(moInfo.getString("use_job"))) {
			    int phasePrmValue = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0006", true);
                params.setString("batch", "n");
                if(2 == params.getInt("report_work_type")) {
                    if(0 == phasePrmValue) {
                        params.setString("batch", "n");
                    }
                    else {
                        params.setString("batch", "y");
                    }
                }
                masJobWorkService.checkJob(params);
                DataRow jobInfo = params.getObject("job_dt_info", DataRow.class);
                // dev_code is taken from the job detail only when the request has the key with an
                // empty value; a missing key, or a value the operator chose, is left alone.
                if(params.existsAndIsEmpty("dev_code")) {
                    if(jobInfo.existsAndNotEmpty("dev_code")) {
                        params.setString("dev_code", jobInfo.getString("dev_code"));
                    }
                }
			}
			heatCodeCheck(params);
			// A heat lot number is only made for a heat report that has a dev_code (possibly the
			// one just filled from the job detail) at lb_work_type 2. When phase setting masp0013
			// is 1, the lot number is dev_code followed by a new MAS_HEAT_LOTNO code; any other
			// value clears heat_lotno to null. For lb_work_type 1, heat_lotno is left as received.
			if(params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report")) && params.existsAndNotEmpty("dev_code")) {
				if(2 == params.getInt("lb_work_type")) {
					int masp0013 = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0013", true);
					if(1 == masp0013) {
						DataRow code = new DataRowImpl();
		                code.setString("org_code", params.getString("org_code"));
		                code.setString("dn_rule_code", "MAS_HEAT_LOTNO");
  		                String lotCode = params.getString("dev_code") + bsService.createCode(code);
		                params.setString("heat_lotno", lotCode);
					}
					else {
						params.setString("heat_lotno", null);
					}
	                
				}
			}
			// The start preview is only built when lb_work_type is 1 and still equals the value
			// read on entry.
			if(1 == params.getInt("lb_work_type") && firstType == params.getInt("lb_work_type")){
				setStartInfo(params);
			}
			return params;
		}
		
		// Without both mo_code and wp_code, masLbReportWorkService checks the lb. The rest of this
		// path only reloads data for a scanned lb at lb_work_type 2.
		masLbReportWorkService.checkLb(params);
		
		heatCodeCheck(params);
		
		// For a scanned lb at lb_work_type 2, the open start is looked up in the database, and its
		// record replaces the request's lb, dev, wu, team and wc values.
		if(params.getInt("lb_work_type") == 2 && "y".equals(params.getString("scan_lb_code"))) {
			StringBuffer whereSql = new StringBuffer();
			if(params.existsAndNotEmpty("mo_code")) {
				whereSql.append(" and a.mo_code=:mo_code");
			}
			if(params.existsAndNotEmpty("wp_code")) {
				whereSql.append(" and a.wp_code=:wp_code");
			}
			String lbSql = "select a.*,b.lb_stat from mes_mo_lb a \n" + 
					" left join mes_mo_lb_mas b on a.mo_code = b.mo_code and a.lb_code = b.lb_code and a.org_code = b.org_code \n" + 
					"where a.lb_code =:lb_code \n" + 
					" and a.org_code=:org_code\n" + 
					" order by a.created_date desc  ";
			// Takes the newest mes_mo_lb row for the lb in this org. If there is none, the lb code
			// is unknown and the scan is rejected.
			DataRow lbInfo = masterDaoHelper.selectOne(lbSql, params);
			if(null == lbInfo) {
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
			}
			
			// Finds the sub row whose lbwp_id equals the lb's current lbwp_id and whose wp_rs is
			// still 99, the value startSaveEx and startSave write when a start is recorded. It is
			// therefore the sub row of the lb's latest start while wp_rs is unchanged. phase_code
			// comes from bs_mo for the masp0013 lookup below.
			String jobSql = "select a.*,b.wp_pass_qty,c.phase_code from mes_mo_lbwp_sub a \n" + 
					" left join mes_mo_lb_mas b on a.mo_code = b.mo_code\n" + 
					"and a.org_code = b.org_code and a.lb_code = b.lb_code \n" + 
					"left join bs_mo c on a.mo_code = c.mo_code and a.org_code = c.org_code \n" + 
					"where a.lbwp_id =:lbwp_id and a.wp_rs=99 ";
			DataRow subInfo = masterDaoHelper.selectOne(jobSql, lbInfo);
			// Each of dev_code, wu_code, team_code and wc_code is first set to null and then
			// refilled only from the sub row, so request values never mix with the recorded start.
			// A wu_code of "-" is treated as none.
			if(null != subInfo) {
				params.setString("mo_job_dt_code", subInfo.getString("mo_job_dt_code"));
				params.setObject("lbwp_sub_info", subInfo);
				params.setObject("lb_info", subInfo);
				params.setString("dev_code", null);
				if(subInfo.existsAndNotEmpty("dev_code")) {
					params.setString("dev_code", subInfo.getString("dev_code"));
				}
				params.setString("wu_code", null);
				if(subInfo.existsAndNotEmpty("wu_code")) {
					if(!"-".equals(subInfo.getString("wu_code"))){
						params.setString("wu_code", subInfo.getString("wu_code"));
					}
				}
				params.setString("team_code", null);
				if(subInfo.existsAndNotEmpty("team_code")) {
					params.setString("team_code", subInfo.getString("team_code"));
				}
				params.setString("wc_code", null);
				if(subInfo.existsAndNotEmpty("wc_code")) {
					params.setString("wc_code", subInfo.getString("wc_code"));
				}
				// mo_code and wp_code are also taken from the sub row, so a scan that lacked them
				// still ends up with the start's mo and wp.
				params.setString("mo_code", subInfo.getString("mo_code"));
				params.setString("wp_code", subInfo.getString("wp_code"));
				params.setString("lbwp_sub_id", subInfo.getString("lbwp_sub_id"));
				if(params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report")) && params.existsAndNotEmpty("dev_code")) {
					// Uses the same lot numbering as the other branch, but the phase comes from
					// the sub row's joined bs_mo, and lb_work_type is already known to be 2.
					int masp0013 = bsPhasePrmService.getInt(params.getString("org_code"), subInfo.getString("phase_code"), "masp0013", true);
					if(1 == masp0013) {
						DataRow code = new DataRowImpl();
		                code.setString("org_code", params.getString("org_code"));
		                code.setString("dn_rule_code", "MAS_HEAT_LOTNO");
  		                String lotCode = params.getString("dev_code") + bsService.createCode(code);
		                params.setString("heat_lotno", lotCode);
					}
					else {
						params.setString("heat_lotno", null);
					}
	                
				}
				// The whole lb_qty of the started sub row is proposed as the passed quantity.
				params.setNumeric("lbwp_pass_qty", subInfo.getNumeric("lb_qty"));
			}
			// The other quantities are zeroed even when no sub row was found, so the screen starts
			// from empty counts.
			params.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			params.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			params.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
		}
		
		return params;
	}

	/**
	 * Builds the start preview in lb_report_info. When lb_list is missing, empty or holds exactly
	 * one entry, it builds one row from lb_info. Otherwise it builds a DataTable with one row per
	 * lb in lb_lists, the database rows setLbLists loads for a longer lb_list. Nothing is built
	 * when lb_work_type is missing, empty or not 1.
	 */
	private void setStartInfo(DataRow params) {
		if(params.notExistsOrIsEmpty("lb_work_type")) {
			return;
		}
		int firstType = params.getInt("lb_work_type");
		if(1 == params.getInt("lb_work_type") && firstType == params.getInt("lb_work_type")){
			boolean f1 = params.notExistsOrIsEmpty("lb_list");
			// lb_list arrives as a List of rows; the unchecked cast is only used to read its size.
			boolean f2 = params.existsAndNotEmpty("lb_list") && ((List<DataRow>)params.getObject("lb_list", List.class)).size() == 1;
			if(f1 || f2) {
				DataRow lbInfo = params.getObject("lb_info", DataRow.class);
				DataRow lbReport = setStartInfoEx(params, lbInfo);
				params.setObject("lb_report_info", lbReport);
			}
			else {
				DataTable lbList = params.getObject("lb_lists", DataTable.class);
				DataTable lbReportInfos = new DataTable();
				for(DataRowImpl lbTemp : lbList.getRows()) {
					DataRow lbReport = setStartInfoEx(params, lbTemp);
					lbReportInfos.add((DataRowImpl) lbReport);
				}
				params.setObject("lb_report_info", lbReportInfos);
			}
		}
	}

	/**
	 * Makes one preview row for lbInfo. Mo, wp, product and customer data come from params, all
	 * quantities are zero, and the operator is the current request user. Names for wc, wu, dev and
	 * team are read from wc_info, wu_info, dev_info and team_info, so each of those rows must be
	 * in params whenever the matching code is non-empty.
	 */
	private DataRow setStartInfoEx(DataRow params, DataRow lbInfo) {
		Date curDate = masterDaoHelper.getServerDateTime();
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow lbReport = new DataRowImpl();
		lbReport.setString("global_id", uuidHelper.next());
		lbReport.setString("org_code", params.getString("org_code"));
		lbReport.setString("mo_code", params.getString("mo_code"));
		lbReport.setString("lb_code", lbInfo.getString("lb_code"));
		lbReport.setInt("lb_work_type", params.getInt("lb_work_type"));
		lbReport.setString("wp_code", params.getString("wp_code"));
		lbReport.setString("wp_name", wpInfo.getString("wp_name"));
		lbReport.setString("prod_code", moInfo.getString("prod_code"));
		lbReport.setString("prod_name", moInfo.getString("prod_name"));
		lbReport.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
		lbReport.setNumeric("lbwp_pass_qty", BigDecimal.ZERO);
		lbReport.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
		lbReport.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
		lbReport.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
		if (params.existsAndNotEmpty("mo_job_dt_code")) {
			lbReport.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		}
		if (params.existsAndNotEmpty("wc_code")) {
			DataRow wcInfo = params.getObject("wc_info", DataRow.class);
			lbReport.setString("wc_code", wcInfo.getString("wc_code"));
			lbReport.setString("wc_name", wcInfo.getString("wc_name"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			DataRow wuInfo = params.getObject("wu_info", DataRow.class);
			lbReport.setString("wu_code", wuInfo.getString("wu_code"));
			lbReport.setString("wu_name", wuInfo.getString("wu_name"));
		}
		if (params.existsAndNotEmpty("dev_code")) {
			DataRow devInfo = params.getObject("dev_info", DataRow.class);
			lbReport.setString("dev_code", devInfo.getString("dev_code"));
			lbReport.setString("dev_name", devInfo.getString("dev_name"));
		}
		if (params.existsAndNotEmpty("team_code")) {
			DataRow teamInfo = params.getObject("team_info", DataRow.class);
			lbReport.setString("team_code", teamInfo.getString("team_code"));
			lbReport.setString("team_name", teamInfo.getString("team_name"));
		}
		lbReport.setString("cust_code", moInfo.getString("cust_code"));
		lbReport.setString("cust_name", moInfo.getString("cust_name"));
		// Start time shows the server clock; end time stays null because work has only started.
		lbReport.setObject("lbwp_pbdate", curDate);
		lbReport.setString("lbwp_pedate", null);
		lbReport.setDate("op_date", curDate);
		lbReport.setString("op_user_code", requestHelper.getUser().getUserCode());
		lbReport.setString("op_user_name", requestHelper.getUser().getUserName());
		lbReport.setObject("lack_qty", BigDecimal.ZERO);
		// lb_grp is carried over only in batch execution (is_bat_exec y) and only when the lb has
		// one.
		if(lbInfo.existsAndNotEmpty("lb_grp") && params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			lbReport.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		}
		return lbReport;
	}

	@MasterTransactional
	public void startSaveJobStartWork(DataRow params) {
		startSaveJobStartWorkParams(params);
		beforeStartSaveEx(params);
		// Batch execution may cover many lbs; otherwise only the lb in lb_info is started.
		if(params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			disBatExecStartSaveEx(params);
		}
		else {
			startSaveEx(params);
		}
		alterStartSaveEx(params);
	}

	/**
	 * In batch mode, starts a single lb directly, or loops over lb_lists. Before each startSaveEx
	 * call, it puts the current row into lb_info and its matching job_lb_list row into
	 * job_lb_info.
	 */
	private void disBatExecStartSaveEx(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		boolean f1 = params.notExistsOrIsEmpty("lb_list");
		boolean f2 = params.existsAndNotEmpty("lb_list") && ((List<DataRow>)params.getObject("lb_list", List.class)).size() == 1;
		if(f1 || f2) {
			startSaveEx(params);
		}
		else {
			DataRow lbInfo = params.getObject("lb_info", DataRow.class);
			// A copy of lb_info is kept because the loop replaces lb_info with each lb in turn.
			// Putting the copy back leaves lb_info as it was before the loop, for alterStartSaveEx
			// and anything after it.
			DataRow oldLbInfo = new DataRowImpl();
			oldLbInfo.addAll(lbInfo);
			DataTable lbList = params.getObject("lb_lists", DataTable.class);
			DataTable jobLbInfos = params.getObject("job_lb_list", DataTable.class);
			for(DataRowImpl lbTemp : lbList.getRows()) {
				String lbCode = lbTemp.getString("lb_code");
				// Matches job_lb_list rows on this lb_code through BsUtils.commonKey. The first
				// match becomes job_lb_info. No match stores null, and startSaveEx, which tests
				// existsAndNotNull, then skips the per-lb job update for that lb.
				DataTable list = BsUtils.commonKey(jobLbInfos, "lb_code", lbCode, "lb_code", true);
				params.setObject("lb_info", lbTemp);
				if(list.isNotEmpty()) {
					params.setObject("job_lb_info", list.get(0));
				}
				else {
					params.setObject("job_lb_info", null);
				}
				startSaveEx(params);
			}
			params.setObject("lb_info", oldLbInfo);
		}
	}

	/**
	 * A missing org_code, mo_code, wp_code, lb_code or lb_work_type stops the start before any row
	 * is collected.
	 */
	private void startSaveJobStartWorkParams(DataRow params) {
		checkHelper.checkParams(
				params,
				new String[] { "org_code", "mo_code", "wp_code", "lb_code", "lb_work_type" },
				3);
	}

	/**
	 * Deprecated single-lb start that writes each table as it goes, instead of collecting rows for
	 * alterStartSaveEx. It differs from startSaveEx in these ways: it takes lb_code from params,
	 * tests job_lb_info with exists, also zeroes start_job_qty when wp_info has a wrule_code,
	 * never copies lb_grp, and re-checks mo_job_dt_code at the end.
	 */
	@Deprecated
	@MasterTransactional
	public void startSave(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "lb_code", "lb_work_type" }, 3);
		Date curDate = masterDaoHelper.getServerDateTime();
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow jobInfo = null;
		DataRow job = null;
		if("y".equals(moInfo.getString("use_job"))) {
			jobInfo = params.getObject("job_dt_info", DataRow.class);
			job = params.getObject("job_info", DataRow.class);
		}
		String wuCode = "";
		if(params.existsAndNotEmpty("wu_code")) {
			wuCode = params.getString("wu_code");
		}
		// f1 becomes false for a retest wp (is_retest y). The mas_mo_job_lb and mas_mo_job_dt
		// updates are then skipped, while the lb and lbwp rows are still written.
		boolean f1 = true;
		boolean t1 = wpInfo.existsAndNotEmpty("is_retest") && "y".equals(wpInfo.getString("is_retest"));
		if(t1) {
			f1 = false;
		}
		// One new lbwp_id ties together the mes_mo_lbwp, mes_mo_lbwp_mas and mes_mo_lbwp_sub rows
		// written here, and becomes the lb's current lbwp_id in mes_mo_lb.
		String lbwpId = uuidHelper.next();
		DataRow lbLog = new DataRowImpl();
		lbLog.setObject("org_code", params.getObject("org_code"));
		lbLog.setObject("mo_code", params.getObject("mo_code"));
		lbLog.setObject("lb_code", params.getObject("lb_code"));
		lbLog.setObject("lbwp_id", lbwpId);
		lbLog.setObject("lb_qty", lbInfo.getObject("lb_qty"));
		lbLog.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
		lbLog.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbLog.setObject("wp_code", params.getObject("wp_code"));
		lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
		if(params.existsAndNotEmpty("dev_code")) {
			lbLog.setObject("dev_code", params.getObject("dev_code"));
		}
		if(params.existsAndNotEmpty("wu_code")) {
			lbLog.setObject("wu_code", params.getObject("wu_code"));
		}
		// wp_rs 99 marks the row as a start; checkLb and returnHtmlDatas look up the sub row by
		// lbwp_id together with wp_rs 99.
		lbLog.setObject("wp_rs", 99);
		lbLog.setObject("is_tf_lb", lbInfo.getObject("is_tf_lb"));
		lbLog.setObject("lpn", lbInfo.getObject("lpn"));
		lbLog.setObject("lpn_id", lbInfo.getObject("lpn_id"));
		lbLog.setObject("is_wp_cmp", "n");
		lbLog.setInt("wp_flow_stat", 0);
		// bat_lbwp_id gets its own uuid, separate from lbwp_id.
		lbLog.setObject("bat_lbwp_id", uuidHelper.next());
		lbLog.setObject("lbwp_pbdate", curDate);
		masterDaoHelper.insertTable("mes_mo_lbwp", lbLog);
		DataRow lbMasLog = new DataRowImpl();
		lbMasLog.setObject("lbwp_id", lbwpId);
		lbMasLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_iw_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_pw_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lb_work_type", 1);
		lbMasLog.setObject("check_stat", 1);
		if(params.existsAndNotEmpty("wc_code")) {
			lbMasLog.setObject("wc_code", params.getObject("wc_code"));
		}
		if(params.existsAndNotEmpty("team_code")) {
			lbMasLog.setObject("team_code", params.getObject("team_code"));
		}
		if("y".equals(moInfo.getString("use_job"))) {			
			lbMasLog.setObject("mo_job_dt_code", jobInfo.getObject("mo_job_dt_code"));
		}
		// In heat reports (report_work_type 3), dev_code is also stored as heat_code.
		if(3 == params.getInt("report_work_type")) {
            lbMasLog.setObject("heat_code", params.getObject("dev_code"));
        }
		DataRow lbSubLog = new DataRowImpl();
		String lbSubId = uuidHelper.next();
		// The new sub id is written back to params so callers can reach the sub row.
		params.setString("lbwp_sub_id", lbSubId);
		lbSubLog.setObject("org_code", params.getObject("org_code"));
		lbSubLog.setObject("mo_code", params.getObject("mo_code"));
		lbSubLog.setObject("lb_code", params.getObject("lb_code"));
		lbSubLog.setObject("lb_qty", lbInfo.getObject("lb_qty"));
		lbSubLog.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbSubLog.setObject("wp_code", params.getObject("wp_code"));
		lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
		if(params.existsAndNotEmpty("dev_code")) {
			lbSubLog.setObject("dev_code", params.getObject("dev_code"));
			if(3 == params.getInt("report_work_type")) {
	            lbSubLog.setObject("heat_code", params.getObject("dev_code"));
	        }
		}
		if(params.existsAndNotEmpty("wu_code")) {
			lbSubLog.setObject("wu_code", params.getObject("wu_code"));
		}
		lbSubLog.setObject("lbwp_id", lbwpId);
		lbSubLog.setObject("lbwp_sub_id", lbSubId);
		lbSubLog.setObject("lbwp_pbdate", curDate);
		lbSubLog.setObject("wp_rs", 99);
		lbSubLog.setObject("wp_flow_stat", 0);
		lbSubLog.setObject("is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
		lbSubLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lbwp_iw_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lbwp_pw_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lb_work_type", 1);
		lbSubLog.setObject("check_stat", 1);
		lbSubLog.setObject("rp_code", lbInfo.getObject("rp_code"));
		if("y".equals(moInfo.getString("use_job"))) {						
			lbSubLog.setObject("mo_job_dt_code", jobInfo.getObject("mo_job_dt_code"));
		}
		if(params.existsAndNotEmpty("wc_code")) {
			lbSubLog.setObject("wc_code", params.getObject("wc_code"));
		}
		if(params.existsAndNotEmpty("team_code")) {
			lbSubLog.setObject("team_code", params.getObject("team_code"));
		}
		// Each update row pairs the new values with old_-prefixed values taken from the loaded
		// lb_info, including that row's lb_code, mo_code and org_code. The whole row is passed to
		// updateTable.
		DataRow lbUpdate = new DataRowImpl();
		lbUpdate.setObject("lbwp_id", lbwpId);
		lbUpdate.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbUpdate.setObject("lbwp_pbdate", curDate);
		lbUpdate.setObject("lbwp_pedate", null);
		lbUpdate.setObject("wp_rs", 99);
		lbUpdate.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
		if(params.existsAndNotEmpty("dev_code")) {
			lbUpdate.setObject("dev_code", params.getObject("dev_code"));
			lbUpdate.setObject("old_dev_code", lbInfo.getObject("dev_code"));
		}
		if(params.existsAndNotEmpty("wu_code")) {
			lbUpdate.setObject("wu_code", params.getObject("wu_code"));
			lbUpdate.setObject("old_wu_code", lbInfo.getObject("wu_code"));
		}
		lbUpdate.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
		lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
		lbUpdate.setObject("old_lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
		lbUpdate.setObject("old_lbwp_pedate", lbInfo.getObject("lbwp_pedate"));
		lbUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
		lbUpdate.setObject("old_mo_code", lbInfo.getObject("mo_code"));
		lbUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
		// is_wp_cmp is reset to n only for lb_work_type 1.
		if(1 == params.getInt("lb_work_type")) {
			lbUpdate.setObject("is_wp_cmp", "n");
			lbUpdate.setObject("old_is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
		}
		masterDaoHelper.updateTable("mes_mo_lb", lbUpdate);
		DataRow lbMasUpdate = new DataRowImpl();
		if(3 == params.getInt("report_work_type")) {
            lbMasUpdate.setObject("heat_code", params.getObject("dev_code"));
            lbMasUpdate.setObject("old_heat_code", lbInfo.getObject("heat_code"));
        }
		// Every start sets the lb master to lb_stat 1 and wp_flow_stat 0.
		lbMasUpdate.setObject("lb_stat", 1);
		lbMasUpdate.setObject("wp_flow_stat", 0);
		lbMasUpdate.setObject("old_lb_stat", lbInfo.getObject("lb_stat"));
		lbMasUpdate.setObject("old_wp_flow_stat", lbInfo.getObject("wp_flow_stat"));
		lbMasUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
		lbMasUpdate.setObject("old_mo_code", lbInfo.getObject("mo_code"));
		lbMasUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
		masterDaoHelper.updateTable("mes_mo_lb_mas", lbMasUpdate);
		
		DataRow jobLbUpdate = null;
		if("y".equals(moInfo.getString("use_job"))) {
			BigDecimal unWorkJobNum = BigDecimal.ZERO;
			if(params.exists("job_lb_info")) {
				DataRow jobLb = params.getObject("job_lb_info", DataRow.class);
				// The quantity still to work on this lb is lb_qty minus wp_pass_qty, capped at the
				// job lb's lb_uncmp_qty. Example: lb_qty 100 and wp_pass_qty 30 give 70; with
				// lb_uncmp_qty 50, the value becomes 50.
				BigDecimal unWorkNum = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
				if(NumberUtils.greater(unWorkNum, jobLb.getNumeric("lb_uncmp_qty"))) {
					unWorkNum = jobLb.getNumeric("lb_uncmp_qty");
				}
				unWorkJobNum = unWorkNum;
				jobLbUpdate = new DataRowImpl();
				jobLbUpdate.setObject("lb_job_stat", 2);
				jobLbUpdate.setObject("now_lb_job_qty", unWorkNum);
				// real_stime is set only on the first start, while it is still empty.
				if(jobLb.existsAndIsEmpty("real_stime")) {
					jobLbUpdate.setObject("real_stime", curDate);
					jobLbUpdate.setObject("old_real_stime", jobLb.getObject("real_stime"));
				}
				jobLbUpdate.setObject("old_lb_job_stat", jobLb.getObject("lb_job_stat"));
				jobLbUpdate.setObject("old_now_lb_job_qty", jobLb.getObject("now_lb_job_qty"));
				jobLbUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
				jobLbUpdate.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
				jobLbUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
				
				BigDecimal lbQty = lbInfo.getNumeric("lb_qty");
				BigDecimal iwQty = jobLb.getNumeric("iw_qty");
				BigDecimal pwQty = jobLb.getNumeric("pw_qty");
				BigDecimal ngQty = jobLb.getNumeric("ng_qty");
				BigDecimal lbCmpQty = jobLb.getNumeric("lb_cmp_qty");
				// lb_job_qty is recomputed as lb_qty plus iw_qty, pw_qty and ng_qty, and
				// lb_uncmp_qty as that total minus lb_cmp_qty. Example: 100 + 2 + 3 + 5 = 110, and
				// with lb_cmp_qty 40 the uncompleted quantity is 70.
				BigDecimal lbJobQty = NumberUtils.add(lbQty, NumberUtils.add(iwQty, NumberUtils.add(pwQty, ngQty)));
				jobLbUpdate.setObject("old_lb_job_qty", jobLb.getObject("lb_job_qty"));
				jobLbUpdate.setObject("lb_job_qty", lbJobQty);
				jobLbUpdate.setObject("old_lb_uncmp_qty", jobLb.getObject("lb_uncmp_qty"));
				jobLbUpdate.setObject("lb_uncmp_qty", NumberUtils.subtract(lbJobQty, lbCmpQty));
				if(f1) {
					masterDaoHelper.updateTable("mas_mo_job_lb", jobLbUpdate);
				}
			}
			
			BigDecimal nowJobQty = BigDecimal.ZERO;
			// A zero result, from having no job_lb_info or a cap of zero, falls back to lb_qty
			// minus wp_pass_qty for both now_job_qty and start_job_qty. Example: now_job_qty 200,
			// lb_qty 100 and wp_pass_qty 30 give now_job_qty 270 and a start quantity of 70.
			if(NumberUtils.equal(unWorkJobNum, BigDecimal.ZERO)) {
				nowJobQty = NumberUtils.add(jobInfo.getNumeric("now_job_qty"), NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty")));
				unWorkJobNum = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
			}
			else{
				nowJobQty = NumberUtils.add(jobInfo.getNumeric("now_job_qty"), unWorkJobNum);
			}
			
			DataRow jobUpdate = new DataRowImpl();
			jobUpdate.setObject("job_dt_stat", 3);
			jobUpdate.setObject("now_job_qty", nowJobQty);
			if(jobInfo.existsAndIsEmpty("real_stime")) {
				jobUpdate.setObject("real_stime", curDate);
				jobUpdate.setObject("old_real_stime", jobInfo.getObject("real_stime"));
			}
			jobUpdate.setObject("old_job_dt_stat", jobInfo.getObject("job_dt_stat"));
			jobUpdate.setObject("old_now_job_qty", jobInfo.getObject("now_job_qty"));
			jobUpdate.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
			jobUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
			// When the job lb changed, job_qty moves by the same amount as lb_job_qty, and
			// uncmp_qty follows. Example: job_qty 500, old lb_job_qty 100 and new lb_job_qty 110
			// give 500 - (100 - 110) = 510; with cmp_qty 200, uncmp_qty becomes 310.
			if(null != jobLbUpdate) {
				BigDecimal jobQtyOld = jobInfo.getNumeric("job_qty");
				BigDecimal oldLbJobQty = jobLbUpdate.getNumeric("old_lb_job_qty");
				BigDecimal lbbJobQty = jobLbUpdate.getNumeric("lb_job_qty");
				BigDecimal jobQty = NumberUtils.subtract(jobQtyOld, NumberUtils.subtract(oldLbJobQty, lbbJobQty));
				jobUpdate.setObject("old_job_qty", jobQtyOld);
				jobUpdate.setObject("job_qty", jobQty);
				BigDecimal cmpQty = jobInfo.getNumeric("cmp_qty");
				BigDecimal unCmpQtyOld = jobInfo.getNumeric("uncmp_qty");
				jobUpdate.setObject("old_uncmp_qty", unCmpQtyOld);
				BigDecimal uncmpQty = NumberUtils.subtract(jobQty, cmpQty);
				jobUpdate.setObject("uncmp_qty", uncmpQty);
			}
			if(f1) {				
				masterDaoHelper.updateTable("mas_mo_job_dt", jobUpdate);
			}
			
			// start_job_qty on the lbwp master and sub rows equals the amount just added to
			// now_job_qty in either branch above.
			lbMasLog.setObject("start_job_qty", unWorkJobNum);
			lbSubLog.setObject("start_job_qty", unWorkJobNum);
			boolean f3 = wpInfo.existsAndNotEmpty("is_retest") && "y".equals(wpInfo.getString("is_retest"));
			boolean f4 = wpInfo.existsAndNotEmpty("wrule_code");
			// Retest wps, and wps with a wrule_code, record a start_job_qty of zero.
			if(f3 || f4) {
				lbMasLog.setObject("start_job_qty", BigDecimal.ZERO);
				lbSubLog.setObject("start_job_qty", BigDecimal.ZERO);
			}
			// The job's real_stime is set to now whenever its real_etime is empty, replacing any
			// earlier start time.
			if(job.existsAndIsEmpty("real_etime")) {
				DataRow jobUp = new DataRowImpl();
				jobUp.setObject("real_stime", curDate);
				jobUp.setObject("old_real_stime", job.getObject("real_stime"));
				jobUp.setObject("old_mo_job_code", job.getObject("mo_job_code"));
				jobUp.setObject("old_org_code", job.getObject("org_code"));
				masterDaoHelper.updateTable("mas_mo_job", jobUp);
			}
		}
		
		lbSubLog.setObject("wp_code", params.getObject("wp_code"));
		masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasLog);
		masterDaoHelper.insertTable("mes_mo_lbwp_sub", lbSubLog);
		
		if("y".equals(params.getString("is_heat_report"))) {
		}

		
		// Progress dates are only touched for lbs without an rp_code. isEnd is y when this wp is
		// the first entry getLastClctWp returns, which requires that list to be non-empty.
		String isEnd = "n";
		if(lbInfo.notExistsOrIsEmpty("rp_code")) {
			List<DataRow> lastWps = masReportWorkPublicFunService.getLastClctWp(moInfo.getString("mo_code"),
					moInfo.getString("org_code"));
			if (wpInfo.getString("wp_code").equals(lastWps.get(0).getString("wp_code"))) {
				isEnd = "y";
			}
		    String proSql = " select * from bs_mo_prog where mo_code =:mo_code and org_code=:org_code ";
			DataRow proInfo = masterDaoHelper.selectOne(proSql, moInfo);
			if(null != proInfo) {
				// fw_bdate and lw_bdate are each filled only once, while still empty; lw_bdate is
				// filled only at the last wp.
				if(proInfo.existsAndIsEmpty("fw_bdate")) {
					DataRow upParam = new DataRowImpl();
					upParam.setObject("fw_bdate", curDate);
					upParam.setObject("old_fw_bdate", proInfo.getObject("fw_bdate"));
					upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
					upParam.setObject("old_org_code", proInfo.getObject("org_code"));
					upParam.setObject("old_seq", proInfo.getObject("seq"));
					masterDaoHelper.updateTable("bs_mo_prog", upParam);
				}
				if(isEnd.equals("y") && proInfo.existsAndIsEmpty("lw_bdate")) {
					DataRow upParam = new DataRowImpl();
					upParam.setObject("lw_bdate", curDate);
					upParam.setObject("old_lw_bdate", proInfo.getObject("lw_bdate"));
					upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
					upParam.setObject("old_org_code", proInfo.getObject("org_code"));
					upParam.setObject("old_seq", proInfo.getObject("seq"));
					masterDaoHelper.updateTable("bs_mo_prog", upParam);
				}
			}
			// The wp progress row is looked up with the start's wu_code, or an empty string when
			// none was given, and gets wp_tbdate only once.
			DataRow proWpInfo = masReportWorkCommonService.getWpProg(moInfo, wpInfo, wuCode);
			if(null != proWpInfo && proWpInfo.existsAndIsEmpty("wp_tbdate")) {
				DataRow upParam = new DataRowImpl();
				upParam.setObject("wp_tbdate", curDate);
				upParam.setObject("old_wp_tbdate", proWpInfo.getObject("wp_tbdate"));
				upParam.setObject("old_mo_code", proWpInfo.getObject("mo_code"));
				upParam.setObject("old_org_code", proWpInfo.getObject("org_code"));
				upParam.setObject("old_mo_tpwp_id", proWpInfo.getObject("mo_tpwp_id"));
				upParam.setObject("old_seq", proWpInfo.getObject("seq"));
				masterDaoHelper.updateTable("bs_mo_prog_wp", upParam);
			}
		}
		// mo_job_dt_code is kept only if checkHelper.checkData accepts it under the job_dt_stat 2
		// or 3 and wp_work_type 1 filters for this mo, wp and user. Any exception from the check
		// clears it to null instead of failing the start.
		if(params.existsAndNotEmpty("mo_job_dt_code")) {	
			try {				
				DataRow jobParams = new DataRowImpl();
				jobParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(2, 3));
				jobParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
				jobParams.setString("model_code", "mas_mo_job_dt");
				jobParams.setLong("check_type", 15905L);
				jobParams.setString("wp_code", wpInfo.getString("wp_code"));
				jobParams.setString("org_code", wpInfo.getString("org_code"));
				jobParams.setString("mo_code", moInfo.getString("mo_code"));
				jobParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
				jobParams.setString("login_user_code", requestHelper.getUser().getUserCode());
				checkHelper.checkData(jobParams);
				params.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
			}catch (Exception e) {
				params.setString("mo_job_dt_code", null);
			}
		}
	}
	
	/**
	 * Writes the collected rows in a fixed order: mes_mo_lbwp inserts; then updates to mes_mo_lb,
	 * mes_mo_lb_mas and the job tables; then mes_mo_lbwp_mas and mes_mo_lbwp_sub inserts; then
	 * progress updates. Empty lists are skipped. The lists are read without null checks, so
	 * beforeStartSaveEx must have run on the same params.
	 */
	private void alterStartSaveEx(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		List<DataRow> mesMoLbwps = (List<DataRow>) row.getObject("mes_mo_lbwps", List.class);
		List<DataRow> mesMoLbs = (List<DataRow>) row.getObject("mes_mo_lbs", List.class);
		List<DataRow> mesMoLbMass = (List<DataRow>) row.getObject("mes_mo_lb_mass", List.class);
		List<DataRow> mesMoJobLbs = (List<DataRow>) row.getObject("mes_mo_job_lbs", List.class);
		List<DataRow> masMoJobDts = (List<DataRow>) row.getObject("mas_mo_job_dts", List.class);
		List<DataRow> masMoJobs = (List<DataRow>) row.getObject("mas_mo_jobs", List.class);
		List<DataRow> mesMoLbwpMass = (List<DataRow>) row.getObject("mes_mo_lbwp_mass", List.class);
		List<DataRow> mesMoLbwpSubs = (List<DataRow>) row.getObject("mes_mo_lbwp_subs", List.class);
		List<DataRow> bsMoProgs = (List<DataRow>) row.getObject("bs_mo_progs", List.class);
		List<DataRow> bsMoProgWps = (List<DataRow>) row.getObject("bs_mo_prog_wps", List.class);
		
		if(!mesMoLbwps.isEmpty()) {
			masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbwps);
		}
		if(!mesMoLbs.isEmpty()) {
			masterDaoHelper.updateTable("mes_mo_lb", mesMoLbs);
		}
		if(!mesMoLbMass.isEmpty()) {
			masterDaoHelper.updateTable("mes_mo_lb_mas", mesMoLbMass);
		}
		if(!mesMoJobLbs.isEmpty()) {
			masterDaoHelper.updateTable("mas_mo_job_lb", mesMoJobLbs);
		}
		if(!masMoJobDts.isEmpty()) {
			masterDaoHelper.updateTable("mas_mo_job_dt", masMoJobDts);
		}
		if(!masMoJobs.isEmpty()) {
			masterDaoHelper.updateTable("mas_mo_job", masMoJobs);
		}
		if(!mesMoLbwpMass.isEmpty()) {
			masterDaoHelper.insertTable("mes_mo_lbwp_mas", mesMoLbwpMass);
		}
		if(!mesMoLbwpSubs.isEmpty()) {
			masterDaoHelper.insertTable("mes_mo_lbwp_sub", mesMoLbwpSubs);
		}
		if(!bsMoProgs.isEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog", bsMoProgs);
		}
		if(!bsMoProgWps.isEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog_wp", bsMoProgWps);
		}
	}

	/**
	 * Creates params.row when missing and always puts fresh empty lists into it, so rows left over
	 * from an earlier call on the same params are never written twice.
	 */
	private void beforeStartSaveEx(DataRow params) {
		if(params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		List<DataRow> mesMoLbwps = new ArrayList<>();
		List<DataRow> mesMoLbs = new ArrayList<>();
		List<DataRow> mesMoLbMass = new ArrayList<>();
		List<DataRow> mesMoJobLbs = new ArrayList<>();
		List<DataRow> masMoJobDts = new ArrayList<>();
		List<DataRow> masMoJobs = new ArrayList<>();
		List<DataRow> mesMoLbwpMass = new ArrayList<>();
		List<DataRow> mesMoLbwpSubs = new ArrayList<>();
		List<DataRow> bsMoProgs = new ArrayList<>();
		List<DataRow> bsMoProgWps = new ArrayList<>();
		DataRow row = params.getObject("row", DataRow.class);
		row.setObject("mes_mo_lbwps", mesMoLbwps);
		row.setObject("mes_mo_lbs", mesMoLbs);
		row.setObject("mes_mo_lb_mass", mesMoLbMass);
		row.setObject("mes_mo_job_lbs", mesMoJobLbs);
		row.setObject("mas_mo_job_dts", masMoJobDts);
		row.setObject("mas_mo_jobs", masMoJobs);
		row.setObject("mes_mo_lbwp_mass", mesMoLbwpMass);
		row.setObject("mes_mo_lbwp_subs", mesMoLbwpSubs);
		row.setObject("bs_mo_progs", bsMoProgs);
		row.setObject("bs_mo_prog_wps", bsMoProgWps);
		
	}
	
	/**
	 * Builds the same start rows as startSave for the lb in lb_info, but adds them to the lists
	 * under params.row instead of writing them. In batch execution, the job detail and job rows
	 * are merged, so only one of each is queued for the whole batch.
	 */
	private void startSaveEx(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		List<DataRow> mesMoLbwps = (List<DataRow>) row.getObject("mes_mo_lbwps", List.class);
		List<DataRow> mesMoLbs = (List<DataRow>) row.getObject("mes_mo_lbs", List.class);
		List<DataRow> mesMoLbMass = (List<DataRow>) row.getObject("mes_mo_lb_mass", List.class);
		List<DataRow> mesMoJobLbs = (List<DataRow>) row.getObject("mes_mo_job_lbs", List.class);
		List<DataRow> masMoJobDts = (List<DataRow>) row.getObject("mas_mo_job_dts", List.class);
		List<DataRow> masMoJobs = (List<DataRow>) row.getObject("mas_mo_jobs", List.class);
		List<DataRow> mesMoLbwpMass = (List<DataRow>) row.getObject("mes_mo_lbwp_mass", List.class);
		List<DataRow> mesMoLbwpSubs = (List<DataRow>) row.getObject("mes_mo_lbwp_subs", List.class);
		List<DataRow> bsMoProgs = (List<DataRow>) row.getObject("bs_mo_progs", List.class);
		List<DataRow> bsMoProgWps = (List<DataRow>) row.getObject("bs_mo_prog_wps", List.class);
		Date curDate = masterDaoHelper.getServerDateTime();
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow jobInfo = null;
		DataRow job = null;
		if("y".equals(moInfo.getString("use_job"))) {
			jobInfo = params.getObject("job_dt_info", DataRow.class);
			job = params.getObject("job_info", DataRow.class);
		}
		String wuCode = "";
		if(params.existsAndNotEmpty("wu_code")) {
			wuCode = params.getString("wu_code");
		}
		// As in startSave, a retest wp leaves mas_mo_job_lb and mas_mo_job_dt unchanged.
		boolean f1 = true;
		boolean t1 = wpInfo.existsAndNotEmpty("is_retest") && "y".equals(wpInfo.getString("is_retest"));
		if(t1) {
			f1 = false;
		}
		String lbwpId = uuidHelper.next();
		DataRow lbLog = new DataRowImpl();
		lbLog.setObject("org_code", params.getObject("org_code"));
		lbLog.setObject("mo_code", params.getObject("mo_code"));
		// lb_code comes from lb_info rather than params, because in batch runs lb_info holds the
		// lb of the current loop turn.
		lbLog.setObject("lb_code", lbInfo.getObject("lb_code"));
		lbLog.setObject("lbwp_id", lbwpId);
		lbLog.setObject("lb_qty", lbInfo.getObject("lb_qty"));
		lbLog.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
		lbLog.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbLog.setObject("wp_code", params.getObject("wp_code"));
		lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
		if(params.existsAndNotEmpty("dev_code")) {
			lbLog.setObject("dev_code", params.getObject("dev_code"));
		}
		if(params.existsAndNotEmpty("wu_code")) {
			lbLog.setObject("wu_code", params.getObject("wu_code"));
		}
		lbLog.setObject("wp_rs", 99);
		lbLog.setObject("is_tf_lb", lbInfo.getObject("is_tf_lb"));
		lbLog.setObject("lpn", lbInfo.getObject("lpn"));
		lbLog.setObject("lpn_id", lbInfo.getObject("lpn_id"));
		lbLog.setObject("is_wp_cmp", "n");
		lbLog.setInt("wp_flow_stat", 0);
		// Each started lb gets its own bat_lbwp_id.
		lbLog.setObject("bat_lbwp_id", uuidHelper.next());
		lbLog.setObject("lbwp_pbdate", curDate);
		if(lbInfo.existsAndNotEmpty("lb_grp") && params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			lbLog.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		}
		mesMoLbwps.add(lbLog);
		DataRow lbMasLog = new DataRowImpl();
		lbMasLog.setObject("lbwp_id", lbwpId);
		lbMasLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_iw_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_pw_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lb_work_type", 1);
		lbMasLog.setObject("check_stat", 1);
		if(params.existsAndNotEmpty("wc_code")) {
			lbMasLog.setObject("wc_code", params.getObject("wc_code"));
		}
		if(params.existsAndNotEmpty("team_code")) {
			lbMasLog.setObject("team_code", params.getObject("team_code"));
		}
		if("y".equals(moInfo.getString("use_job"))) {			
			lbMasLog.setObject("mo_job_dt_code", jobInfo.getObject("mo_job_dt_code"));
		}
		if(3 == params.getInt("report_work_type")) {
            lbMasLog.setObject("heat_code", params.getObject("dev_code"));
        }
		DataRow lbSubLog = new DataRowImpl();
		String lbSubId = uuidHelper.next();
		params.setString("lbwp_sub_id", lbSubId);
		lbSubLog.setObject("org_code", params.getObject("org_code"));
		lbSubLog.setObject("mo_code", params.getObject("mo_code"));
		lbSubLog.setObject("lb_code", lbInfo.getObject("lb_code"));
		lbSubLog.setObject("lb_qty", lbInfo.getObject("lb_qty"));
		lbSubLog.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbSubLog.setObject("wp_code", params.getObject("wp_code"));
		lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
		if(params.existsAndNotEmpty("dev_code")) {
			lbSubLog.setObject("dev_code", params.getObject("dev_code"));
			if(3 == params.getInt("report_work_type")) {
	            lbSubLog.setObject("heat_code", params.getObject("dev_code"));
	        }
		}
		if(params.existsAndNotEmpty("wu_code")) {
			lbSubLog.setObject("wu_code", params.getObject("wu_code"));
		}
		lbSubLog.setObject("lbwp_id", lbwpId);
		lbSubLog.setObject("lbwp_sub_id", lbSubId);
		lbSubLog.setObject("lbwp_pbdate", curDate);
		lbSubLog.setObject("wp_rs", 99);
		lbSubLog.setObject("wp_flow_stat", 0);
		lbSubLog.setObject("is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
		lbSubLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lbwp_iw_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lbwp_pw_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
		lbSubLog.setObject("lb_work_type", 1);
		lbSubLog.setObject("check_stat", 1);
		lbSubLog.setObject("rp_code", lbInfo.getObject("rp_code"));
		if("y".equals(moInfo.getString("use_job"))) {						
			lbSubLog.setObject("mo_job_dt_code", jobInfo.getObject("mo_job_dt_code"));
		}
		if(params.existsAndNotEmpty("wc_code")) {
			lbSubLog.setObject("wc_code", params.getObject("wc_code"));
		}
		if(params.existsAndNotEmpty("team_code")) {
			lbSubLog.setObject("team_code", params.getObject("team_code"));
		}
		DataRow lbUpdate = new DataRowImpl();
		lbUpdate.setObject("lbwp_id", lbwpId);
		lbUpdate.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbUpdate.setObject("lbwp_pbdate", curDate);
		lbUpdate.setObject("lbwp_pedate", null);
		lbUpdate.setObject("wp_rs", 99);
		lbUpdate.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
		if(params.existsAndNotEmpty("dev_code")) {
			lbUpdate.setObject("dev_code", params.getObject("dev_code"));
			lbUpdate.setObject("old_dev_code", lbInfo.getObject("dev_code"));
		}
		if(params.existsAndNotEmpty("wu_code")) {
			lbUpdate.setObject("wu_code", params.getObject("wu_code"));
			lbUpdate.setObject("old_wu_code", lbInfo.getObject("wu_code"));
		}
		lbUpdate.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
		lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
		lbUpdate.setObject("old_lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
		lbUpdate.setObject("old_lbwp_pedate", lbInfo.getObject("lbwp_pedate"));
		lbUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
		lbUpdate.setObject("old_mo_code", lbInfo.getObject("mo_code"));
		lbUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
		if(1 == params.getInt("lb_work_type")) {
			lbUpdate.setObject("is_wp_cmp", "n");
			lbUpdate.setObject("old_is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
		}
		mesMoLbs.add(lbUpdate);
		DataRow lbMasUpdate = new DataRowImpl();
		if(3 == params.getInt("report_work_type")) {
            lbMasUpdate.setObject("heat_code", params.getObject("dev_code"));
            lbMasUpdate.setObject("old_heat_code", lbInfo.getObject("heat_code"));
        }
		lbMasUpdate.setObject("lb_stat", 1);
		lbMasUpdate.setObject("wp_flow_stat", 0);
		lbMasUpdate.setObject("old_lb_stat", lbInfo.getObject("lb_stat"));
		lbMasUpdate.setObject("old_wp_flow_stat", lbInfo.getObject("wp_flow_stat"));
		lbMasUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
		lbMasUpdate.setObject("old_mo_code", lbInfo.getObject("mo_code"));
		lbMasUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
		mesMoLbMass.add(lbMasUpdate);
		
		DataRow jobLbUpdate = null;
		if("y".equals(moInfo.getString("use_job"))) {
			BigDecimal unWorkJobNum = BigDecimal.ZERO;
			// existsAndNotNull lets disBatExecStartSaveEx pass null for an lb with no job lb row
			// and skip this block.
			if(params.existsAndNotNull("job_lb_info")) {
				DataRow jobLb = params.getObject("job_lb_info", DataRow.class);
				BigDecimal unWorkNum = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
				if(NumberUtils.greater(unWorkNum, jobLb.getNumeric("lb_uncmp_qty"))) {
					unWorkNum = jobLb.getNumeric("lb_uncmp_qty");
				}
				unWorkJobNum = unWorkNum;
				jobLbUpdate = new DataRowImpl();
				jobLbUpdate.setObject("lb_job_stat", 2);
				jobLbUpdate.setObject("now_lb_job_qty", unWorkNum);
				if(jobLb.existsAndIsEmpty("real_stime")) {
					jobLbUpdate.setObject("real_stime", curDate);
					jobLbUpdate.setObject("old_real_stime", jobLb.getObject("real_stime"));
				}
				jobLbUpdate.setObject("old_lb_job_stat", jobLb.getObject("lb_job_stat"));
				jobLbUpdate.setObject("old_now_lb_job_qty", jobLb.getObject("now_lb_job_qty"));
				jobLbUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
				jobLbUpdate.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
				jobLbUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
				
				// Uses the same lb_job_qty and lb_uncmp_qty rule as startSave. Example: lb_qty 60,
				// iw 0, pw 1 and ng 4 give 65; with lb_cmp_qty 15, the new lb_uncmp_qty is 50.
				BigDecimal lbQty = lbInfo.getNumeric("lb_qty");
				BigDecimal iwQty = jobLb.getNumeric("iw_qty");
				BigDecimal pwQty = jobLb.getNumeric("pw_qty");
				BigDecimal ngQty = jobLb.getNumeric("ng_qty");
				BigDecimal lbCmpQty = jobLb.getNumeric("lb_cmp_qty");
				BigDecimal lbJobQty = NumberUtils.add(lbQty, NumberUtils.add(iwQty, NumberUtils.add(pwQty, ngQty)));
				jobLbUpdate.setObject("old_lb_job_qty", jobLb.getObject("lb_job_qty"));
				jobLbUpdate.setObject("lb_job_qty", lbJobQty);
				jobLbUpdate.setObject("old_lb_uncmp_qty", jobLb.getObject("lb_uncmp_qty"));
				jobLbUpdate.setObject("lb_uncmp_qty", NumberUtils.subtract(lbJobQty, lbCmpQty));
				if(f1) {
					mesMoJobLbs.add(jobLbUpdate);
				}
			}
			
			// Example: a zero unWorkJobNum with lb_qty 60 and wp_pass_qty 0 adds 60 to now_job_qty
			// and records 60 as start_job_qty.
			BigDecimal nowJobQty = BigDecimal.ZERO;
			if(NumberUtils.equal(unWorkJobNum, BigDecimal.ZERO)) {
				nowJobQty = NumberUtils.add(jobInfo.getNumeric("now_job_qty"), NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty")));
				unWorkJobNum = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
			}
			else{
				nowJobQty = NumberUtils.add(jobInfo.getNumeric("now_job_qty"), unWorkJobNum);
			}
			
			DataRow jobUpdate = new DataRowImpl();
			jobUpdate.setObject("job_dt_stat", 3);
			jobUpdate.setObject("now_job_qty", nowJobQty);
			if(jobInfo.existsAndIsEmpty("real_stime")) {
				jobUpdate.setObject("real_stime", curDate);
				jobUpdate.setObject("old_real_stime", jobInfo.getObject("real_stime"));
			}
			jobUpdate.setObject("old_job_dt_stat", jobInfo.getObject("job_dt_stat"));
			jobUpdate.setObject("old_now_job_qty", jobInfo.getObject("now_job_qty"));
			jobUpdate.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
			jobUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
			// job_qty is adjusted as in startSave, and only when a job lb row was updated for this
			// lb.
			if(null != jobLbUpdate) {
				BigDecimal jobQtyOld = jobInfo.getNumeric("job_qty");
				BigDecimal oldLbJobQty = jobLbUpdate.getNumeric("old_lb_job_qty");
				BigDecimal lbbJobQty = jobLbUpdate.getNumeric("lb_job_qty");
				BigDecimal jobQty = NumberUtils.subtract(jobQtyOld, NumberUtils.subtract(oldLbJobQty, lbbJobQty));
				jobUpdate.setObject("old_job_qty", jobQtyOld);
				jobUpdate.setObject("job_qty", jobQty);
				BigDecimal cmpQty = jobInfo.getNumeric("cmp_qty");
				BigDecimal unCmpQtyOld = jobInfo.getNumeric("uncmp_qty");
				jobUpdate.setObject("old_uncmp_qty", unCmpQtyOld);
				BigDecimal uncmpQty = NumberUtils.subtract(jobQty, cmpQty);
				jobUpdate.setObject("uncmp_qty", uncmpQty);
			}
			if(f1) {				
				// In batch execution, only the first lb queues the job detail update; every later
				// lb adds its unWorkJobNum to that row's now_job_qty. Example: lbs with 70, 50 and
				// 20 leave the queued row at the original now_job_qty plus 140. job_qty and
				// uncmp_qty in that row stay as computed for the first lb.
				if(params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
					if(masMoJobDts.isEmpty()) {
						masMoJobDts.add(jobUpdate);
					}
					else {
						DataRow dataRow = masMoJobDts.get(0);
						dataRow.setObject("now_job_qty", NumberUtils.add(dataRow.getNumeric("now_job_qty"), unWorkJobNum));
					}
					
				}
				else {
					
					masMoJobDts.add(jobUpdate);
				}
			}
			
			lbMasLog.setObject("start_job_qty", unWorkJobNum);
			lbSubLog.setObject("start_job_qty", unWorkJobNum);
			// Unlike startSave, only a retest wp zeroes start_job_qty here; a wrule_code does not.
			boolean f3 = wpInfo.existsAndNotEmpty("is_retest") && "y".equals(wpInfo.getString("is_retest"));
			if(f3) {
				lbMasLog.setObject("start_job_qty", BigDecimal.ZERO);
				lbSubLog.setObject("start_job_qty", BigDecimal.ZERO);
			}
			if(job.existsAndIsEmpty("real_etime")) {
				DataRow jobUp = new DataRowImpl();
				jobUp.setObject("real_stime", curDate);
				jobUp.setObject("old_real_stime", job.getObject("real_stime"));
				jobUp.setObject("old_mo_job_code", job.getObject("mo_job_code"));
				jobUp.setObject("old_org_code", job.getObject("org_code"));
				// The mas_mo_job row is queued once per batch, or once per call otherwise.
				if(params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
					if(masMoJobs.size() == 0) {
						masMoJobs.add(jobUp);
					}
				}
				else {
					masMoJobs.add(jobUp);
				}
			}
		}
		
		lbSubLog.setObject("wp_code", params.getObject("wp_code"));
		// lb_grp is copied to the sub row in batch execution, matching the mes_mo_lbwp row above.
		if(lbInfo.existsAndNotEmpty("lb_grp") && params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			lbSubLog.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		}
		mesMoLbwpMass.add(lbMasLog);
		mesMoLbwpSubs.add(lbSubLog);
		
		String isEnd = "n";
		if(lbInfo.notExistsOrIsEmpty("rp_code")) {
			List<DataRow> lastWps = masReportWorkPublicFunService.getLastClctWp(moInfo.getString("mo_code"),
					moInfo.getString("org_code"));
			if (wpInfo.getString("wp_code").equals(lastWps.get(0).getString("wp_code"))) {
				isEnd = "y";
			}
		    // Because writes are deferred, each lb in a batch reads bs_mo_prog before any queued
		    // change lands. Every lb that sees an empty fw_bdate or lw_bdate therefore queues its
		    // own update row.
		    String proSql = " select * from bs_mo_prog where mo_code =:mo_code and org_code=:org_code ";
			DataRow proInfo = masterDaoHelper.selectOne(proSql, moInfo);
			if(null != proInfo) {
				if(proInfo.existsAndIsEmpty("fw_bdate")) {
					DataRow upParam = new DataRowImpl();
					upParam.setObject("fw_bdate", curDate);
					upParam.setObject("old_fw_bdate", proInfo.getObject("fw_bdate"));
					upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
					upParam.setObject("old_org_code", proInfo.getObject("org_code"));
					upParam.setObject("old_seq", proInfo.getObject("seq"));
					bsMoProgs.add(upParam);
				}
				if(isEnd.equals("y") && proInfo.existsAndIsEmpty("lw_bdate")) {
					DataRow upParam = new DataRowImpl();
					upParam.setObject("lw_bdate", curDate);
					upParam.setObject("old_lw_bdate", proInfo.getObject("lw_bdate"));
					upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
					upParam.setObject("old_org_code", proInfo.getObject("org_code"));
					upParam.setObject("old_seq", proInfo.getObject("seq"));
					bsMoProgs.add(upParam);
				}
			}
			DataRow proWpInfo = masReportWorkCommonService.getWpProg(moInfo, wpInfo, wuCode);
			if(null != proWpInfo && proWpInfo.existsAndIsEmpty("wp_tbdate")) {
				DataRow upParam = new DataRowImpl();
				upParam.setObject("wp_tbdate", curDate);
				upParam.setObject("old_wp_tbdate", proWpInfo.getObject("wp_tbdate"));
				upParam.setObject("old_mo_code", proWpInfo.getObject("mo_code"));
				upParam.setObject("old_org_code", proWpInfo.getObject("org_code"));
				upParam.setObject("old_mo_tpwp_id", proWpInfo.getObject("mo_tpwp_id"));
				upParam.setObject("old_seq", proWpInfo.getObject("seq"));
				bsMoProgWps.add(upParam);
			}
		}
	}
	
	
	/**
	 * Deprecated report submit. It runs the common submit, the job box step for job-managed mos,
	 * and the lb scrap-up check and save. It then builds a single lb_report_info preview from the
	 * submitted quantities.
	 */
	@Deprecated
	@MasterTransactional
	public void jobReportWork(DataRow params){
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3);
		masReportWorkCommonService.lbCommonSubmit(params);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		if("y".equals(moInfo.getString("use_job"))) {
			masJobWorkService.jobBoxLb(params);
		}
		Date curDate = masterDaoHelper.getServerDateTime();
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow lbReport = new DataRowImpl();
		lbReport.setString("global_id", uuidHelper.next());
		lbReport.setString("org_code", params.getString("org_code"));
		lbReport.setString("mo_code", params.getString("mo_code"));
		lbReport.setString("lb_code", params.getString("lb_code"));
		lbReport.setInt("lb_work_type", params.getInt("lb_work_type"));
		lbReport.setString("wp_code", params.getString("wp_code"));
		lbReport.setString("wp_name", wpInfo.getString("wp_name"));
		lbReport.setString("prod_code", moInfo.getString("prod_code"));
		lbReport.setString("prod_name", moInfo.getString("prod_name"));
		lbReport.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
		// Reported quantities are copied from params as submitted.
		lbReport.setNumeric("lbwp_pass_qty", params.getNumeric("lbwp_pass_qty"));
		lbReport.setNumeric("lbwp_iw_qty", params.getNumeric("lbwp_iw_qty"));
		lbReport.setNumeric("lbwp_pw_qty", params.getNumeric("lbwp_pw_qty"));
		lbReport.setNumeric("lbwp_bad_qty", params.getNumeric("lbwp_bad_qty"));
 		if (params.existsAndNotEmpty("wc_code")){
			DataRow wcInfo = params.getObject("wc_info", DataRow.class);
			lbReport.setString("wc_code", wcInfo.getString("wc_code"));
			lbReport.setString("wc_name", wcInfo.getString("wc_name"));
		}
		if (params.existsAndNotEmpty("wu_code")){
			DataRow wuInfo = params.getObject("wu_info", DataRow.class);
			lbReport.setString("wu_code", wuInfo.getString("wu_code"));
			lbReport.setString("wu_name", wuInfo.getString("wu_name"));
		}
		if (params.existsAndNotEmpty("dev_code")){
			DataRow devInfo = params.getObject("dev_info", DataRow.class);
			lbReport.setString("dev_code", devInfo.getString("dev_code"));
			lbReport.setString("dev_name", devInfo.getString("dev_name"));
		}
		if (params.existsAndNotEmpty("team_code")){
			DataRow teamInfo = params.getObject("team_info", DataRow.class);
			lbReport.setString("team_code", teamInfo.getString("team_code"));
			lbReport.setString("team_name", teamInfo.getString("team_name"));
		}
		lbReport.setString("cust_code", moInfo.getString("cust_code"));
		lbReport.setString("cust_name", moInfo.getString("cust_name"));
		// Start time comes from the lb's lbwp_pbdate; end time is the server time of this call.
		lbReport.setObject("lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
		lbReport.setObject("lbwp_pedate", curDate);
		lbReport.setDate("op_date", curDate);
		lbReport.setString("op_user_code", requestHelper.getUser().getUserCode());
		lbReport.setString("op_user_name", requestHelper.getUser().getUserName());
		if (params.existsAndNotEmpty("mo_job_dt_code")){
			lbReport.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		}
		if (params.existsAndNotEmpty("heat_lotno")){
			lbReport.setString("heat_lotno", params.getString("heat_lotno"));
		}
		// lack_qty defaults to 0 and is overridden by mes_mo_lbwp_mas_hd when that row is present.
		lbReport.setObject("lack_qty", 0);
		if(params.existsAndNotEmpty("mes_mo_lbwp_mas_hd")) {
			DataRow mesMoLbwpMasHd = params.getObject("mes_mo_lbwp_mas_hd", DataRow.class);
			lbReport.setObject("lack_qty", mesMoLbwpMasHd.getObject("lack_qty"));
		}
		DataRow t = new DataRowImpl();
		t.setObject("org_code", lbInfo.getObject("org_code"));
		t.setObject("mo_code", lbInfo.getObject("mo_code"));
		t.setObject("lb_code", lbInfo.getObject("lb_code"));
		// The scrap-up check runs before its save for the lb in lb_info.
		masMoJobCommonService.checkLbScrapUpJob(t);
		masMoJobCommonService.saveLbScrapUpJob(t);
		// lb_qty in the preview is the sum of the pass, iw, pw, bad and lack quantities, not the
		// lb's stored lb_qty. Example: 80 + 5 + 3 + 10 + 2 gives 100.
		BigDecimal sumQty = NumberUtils.add(new BigDecimal[]{params.getNumeric("lbwp_pass_qty"),
				lbReport.getNumeric("lbwp_iw_qty"), lbReport.getNumeric("lbwp_pw_qty"),
				lbReport.getNumeric("lbwp_bad_qty"), lbReport.getNumeric("lack_qty")});
		lbReport.setObject("lb_qty", sumQty);
 		params.setObject("lb_report_info", lbReport);
	}

	/**
	 * Passes params straight to masReportWorkPublicFunService.moInStore.
	 */
	public void moInStore(DataRow params) {
		masReportWorkPublicFunService.moInStore(params);
	}

	/**
	 * Prepares an automatic report from mas_wp_rs and uses is_skip to flag whether it should be
	 * skipped. A missing mas_wp_rs, or the value 3, leaves is_skip y. Otherwise, the preset error
	 * flags are checked, all quantities are zeroed, and the lb's remaining quantity goes to pass
	 * for 1 or to bad for 2. Example: lb_qty 100 and wp_pass_qty 30 give 70 passed for 1, or 70
	 * bad for 2.
	 */
	public void autoJobStavrtWork(DataRow params) {
		params.setString("is_skip", "y");
		if(params.notExistsOrIsEmpty("mas_wp_rs")) {
			return;
		}
		int masWpWr = params.getInt("mas_wp_rs");
		if(3 == masWpWr) {
			return;
		}
		autoHeatLbReportWorkMsg(params);
		// Any other mas_wp_rs value, such as 4, keeps all quantities at zero but still ends with
		// is_skip n.
		params.setObject("lbwp_iw_qty", BigDecimal.ZERO);
		params.setObject("lbwp_pw_qty", BigDecimal.ZERO);
		params.setObject("lack_qty", BigDecimal.ZERO);
		params.setObject("lbwp_pass_qty", BigDecimal.ZERO);
		params.setObject("lbwp_bad_qty", BigDecimal.ZERO);
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		BigDecimal qty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
		if(1 == masWpWr) {
			params.setObject("lbwp_pass_qty", qty);
		}
		if(2 == masWpWr) {
			params.setObject("lbwp_bad_qty", qty);
		}
		// scan_lb_code n keeps the scanned-lb reload in checkLb and returnHtmlDatas from running
		// for these params.
		params.setObject("scan_lb_code", "n");
		// A positive bad quantity requires at least one row in ng_item_list; otherwise message
		// mas.msg.2140 is thrown. ng_item_list must therefore be present in params.
		if(params.existsAndNotEmpty("lbwp_bad_qty") && NumberUtils.greater(params.getNumeric("lbwp_bad_qty"), BigDecimal.ZERO)) {
			DataTable ngItemList = params.getObject("ng_item_list", DataTable.class);
			if(ngItemList.isEmpty()) {
				throw new BusinessException(messageHelper.get("mas.msg.2140"));
			}
		}
		params.setString("is_skip", "n");
	}
	
	
	/**
	 * Raises errors flagged earlier in params. The mere presence of is_error_attr_msg throws
	 * attr_msg as the message, and a non-empty is_error_wu_msg throws the empty-value message for
	 * wu_code.
	 */
	private void autoHeatLbReportWorkMsg(DataRow params) {
		if(params.exists("is_error_attr_msg")) {
			throw new BusinessException(params.getString("attr_msg"));
		}
		if(params.existsAndNotEmpty("is_error_wu_msg")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", new Object[] {messageHelper.getColumn("wu_code")}));
		}
	}

	/**
	 * Start check split into steps. When mo_code or wp_code is missing, returnHtmlDatas does the
	 * fallback check and params are returned at once. Otherwise the common check runs and, unless
	 * lb_work_type_is_diff is y, the open sub record, job check, batch lb list and start preview
	 * follow. setLbLists must come before setStartInfo because the multi-lb preview reads
	 * lb_lists.
	 */
	public DataRow checkJobStartWork(DataRow params) {
		checkJobStartWorkParams(params);
		boolean exeHtml = returnHtmlDatas(params);
		if(exeHtml) {
			return params;
		}
		masReportWorkCommonService.lbCommonCheck(params);
		boolean b1  = params.notExists("lb_work_type_is_diff") || !"y".equals(params.getString("lb_work_type_is_diff"));
		if(b1) {
			queryLbwpSubInfo(params);
			checkJob(params);
			setLbLists(params);
			setStartInfo(params);
		}
		return params;
	}

	/**
	 * Makes the same lookup checkLb makes inline; without a matching row, mo_job_dt_code and
	 * lbwp_sub_info stay unchanged.
	 */
	private void queryLbwpSubInfo(DataRow params) {
		if(params.getInt("lb_work_type") == 2) {
			StringBuffer whereSql = new StringBuffer();
			if(params.existsAndNotEmpty("mo_code")) {
				whereSql.append(" and a.mo_code=:mo_code");
			}
			if(params.existsAndNotEmpty("wp_code")) {
				whereSql.append(" and a.wp_code=:wp_code");
			}
			String jobSql = " select a.*,b.wp_pass_qty from mes_mo_lbwp_sub a left join mes_mo_lb_mas b on a.mo_code = b.mo_code\n" + 
					"and a.org_code = b.org_code and a.lb_code = b.lb_code where a.lb_code =:lb_code \n" + 
					" and a.lb_work_type = 1 and a.org_code=:org_code\n" + whereSql
					+ " order by a.created_date desc ";
			DataRow subInfo = masterDaoHelper.selectOne(jobSql, params);
			if(null != subInfo) {
				params.setString("mo_job_dt_code", subInfo.getString("mo_job_dt_code"));
				params.setObject("lbwp_sub_info", subInfo);
			}
		}
	}

	/**
	 * For an lb_list of two or more entries, loads each lb's mes_mo_lb row, joined with its
	 * mes_mo_lb_mas status, into lb_lists. Each IN list holds at most 200 lb codes. Codes with no
	 * mes_mo_lb row in this org and mo simply produce no row.
	 */
	private void setLbLists(DataRow params) {
		boolean f1 = params.notExistsOrIsEmpty("lb_list");
		boolean f2 = params.existsAndNotEmpty("lb_list") && ((List<DataRow>)params.getObject("lb_list", List.class)).size() == 1;
		if(!f1 && !f2) {
			String sql = "select a.global_id,a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.init_lb_qty,a.sku_code,\n" + 
					"a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,a.dev_code,a.wu_code,a.lbwp_pbdate,\n" + 
					"a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,a.is_tf_lb,a.new_lbtype_code,\n" + 
					"a.new_lb_code,a.src_lb_code,a.src_mo_code,a.src_lb_type,a.is_split_lb,a.wp_rp_qty,\n" + 
					"a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.wp_pt_qty,a.cur_wvalue,a.et_side,a.track_num,\n" + 
					"a.lpn_id,a.lpn,a.lb_grp_user,a.lb_grp_date,a.lbwp_id,a.bat_lbwp_id,a.rma_code,a.is_wp_cmp,\n" + 
					"a.is_chg_lb,a.chg_mo_code,a.chglb_user,a.chglb_date,a.is_print,a.print_user,a.print_date,\n" + 
					"a.print_times,a.is_sdcl,a.sd_cl_user,a.sd_cl_date,a.is_cpx_pack,a.pallet_code,\n" + 
					"a.rework_tp_code,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n" + 
					"a.org_lb_code,a.is_third_print,a.next_wp_code,b.wp_flow_stat,b.scrap_type,\n" + 
					"b.lb_stat,b.wp_flow_qty,\n" + 
					"b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.isrp_tpwp,b.rp_code\n" + 
					"from mes_mo_lb a \n" + 
					"left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" + 
					"and a.lb_code = b.lb_code \n" + 
					"where a.org_code = :org_code and a.mo_code=:mo_code and a.lb_code in(:lbs)";
			// lb_list rows only supply lb_code; org_code and mo_code for the query come from
			// params.
			List<DataRowImpl> list = (List<DataRowImpl>) params.getObject("lb_list", List.class);
			int count = 200;
			List<String> lbs = new ArrayList<>();
			DataRow t = new DataRowImpl();
			t.addAll(params, new String[] {"org_code" , "mo_code"});
			DataTable lbLists = new DataTable();
			for(DataRowImpl hd : list) {
				lbs.add(hd.getString("lb_code"));
				// A full chunk is queried and cleared at once. Example: 450 codes run queries of
				// 200 and 200 in the loop, then 50 after it.
				if(lbs.size() >= count) {
					t.setObject("lbs", lbs);
					DataTable dts = masterDaoHelper.select(sql, t);
					lbLists.addRows(dts.getRows());
					lbs.clear();
				}
			}
			// Queries the leftover codes below a full chunk; skipped when the count was an exact
			// multiple of 200.
			if(lbs.size() >= 1) {
				t.setObject("lbs", lbs);
				DataTable dts = masterDaoHelper.select(sql, t);
				lbLists.addRows(dts.getRows());
			}
			params.setObject("lb_lists", lbLists);
		}
	}

	/**
	 * Copies mo_tpwp_id and mo_code from the loaded wp and mo. For job-managed mos, it then sets
	 * the batch flag from masp0006 as checkLb does and calls masJobWorkService.checkJobStartWork,
	 * after which job_dt_info is read for the dev_code default.
	 */
	private void checkJob(DataRow params) {
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		params.setString("mo_code", moInfo.getString("mo_code"));
		
		if("y".equals(moInfo.getString("use_job"))) {
		    int phasePrmValue = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0006", true);
            params.setString("batch", "n");
            if(2 == params.getInt("report_work_type")) {
                if(0 == phasePrmValue) {
                    params.setString("batch", "n");
                }
                else {
                    params.setString("batch", "y");
                }
            }
            
			masJobWorkService.checkJobStartWork(params);
			DataRow jobInfo = params.getObject("job_dt_info", DataRow.class);
			if(params.existsAndIsEmpty("dev_code")) {
				if(jobInfo.existsAndNotEmpty("dev_code")) {
					params.setString("dev_code", jobInfo.getString("dev_code"));
				}
			}
		}
	}

	/**
	 * Returns false without doing anything when both mo_code and wp_code are present. Otherwise it
	 * runs masLbReportWorkService.checkLb and the heat check, reloads a scanned lb's start at
	 * lb_work_type 2 just as checkLb does, and returns true so checkJobStartWork returns params as
	 * they stand.
	 */
	private boolean returnHtmlDatas(DataRow params) {
		boolean b1 = params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code");
		if(!b1) {
			return false;
		}
		masLbReportWorkService.checkLb(params);
		heatCodeCheck(params);
		if(params.getInt("lb_work_type") == 2 && "y".equals(params.getString("scan_lb_code"))) {
			StringBuffer whereSql = new StringBuffer();
			if(params.existsAndNotEmpty("mo_code")) {
				whereSql.append(" and a.mo_code=:mo_code");
			}
			if(params.existsAndNotEmpty("wp_code")) {
				whereSql.append(" and a.wp_code=:wp_code");
			}
			String lbSql = "select a.*,b.lb_stat from mes_mo_lb a \n" + 
					" left join mes_mo_lb_mas b on a.mo_code = b.mo_code and a.lb_code = b.lb_code and a.org_code = b.org_code \n" + 
					"where a.lb_code =:lb_code \n" + 
					" and a.org_code=:org_code\n" + 
					" order by a.created_date desc  ";
			DataRow lbInfo = masterDaoHelper.selectOne(lbSql, params);
			if(null == lbInfo) {
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
			}
			
			String jobSql = "select a.*,b.wp_pass_qty,c.phase_code from mes_mo_lbwp_sub a \n" + 
					" left join mes_mo_lb_mas b on a.mo_code = b.mo_code\n" + 
					"and a.org_code = b.org_code and a.lb_code = b.lb_code \n" + 
					"left join bs_mo c on a.mo_code = c.mo_code and a.org_code = c.org_code \n" + 
					"where a.lbwp_id =:lbwp_id and a.wp_rs=99 ";
			DataRow subInfo = masterDaoHelper.selectOne(jobSql, lbInfo);
			if(null != subInfo) {
				params.setString("mo_job_dt_code", subInfo.getString("mo_job_dt_code"));
				params.setObject("lbwp_sub_info", subInfo);
				params.setObject("lb_info", subInfo);
				params.setString("dev_code", null);
				if(subInfo.existsAndNotEmpty("dev_code")) {
					params.setString("dev_code", subInfo.getString("dev_code"));
				}
				params.setString("wu_code", null);
				if(subInfo.existsAndNotEmpty("wu_code")) {
					if(!"-".equals(subInfo.getString("wu_code"))){
						params.setString("wu_code", subInfo.getString("wu_code"));
					}
				}
				params.setString("team_code", null);
				if(subInfo.existsAndNotEmpty("team_code")) {
					params.setString("team_code", subInfo.getString("team_code"));
				}
				params.setString("wc_code", null);
				if(subInfo.existsAndNotEmpty("wc_code")) {
					params.setString("wc_code", subInfo.getString("wc_code"));
				}
				params.setString("mo_code", subInfo.getString("mo_code"));
				params.setString("wp_code", subInfo.getString("wp_code"));
				params.setString("lbwp_sub_id", subInfo.getString("lbwp_sub_id"));
				// Heat lot numbering uses the phase of the started mo, joined from bs_mo.
				if(params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report")) && params.existsAndNotEmpty("dev_code")) {
					int masp0013 = bsPhasePrmService.getInt(params.getString("org_code"), subInfo.getString("phase_code"), "masp0013", true);
					if(1 == masp0013) {
						DataRow code = new DataRowImpl();
		                code.setString("org_code", params.getString("org_code"));
		                code.setString("dn_rule_code", "MAS_HEAT_LOTNO");
  		                String lotCode = params.getString("dev_code") + bsService.createCode(code);
		                params.setString("heat_lotno", lotCode);
					}
					else {
						params.setString("heat_lotno", null);
					}
	                
				}
				params.setNumeric("lbwp_pass_qty", subInfo.getNumeric("lb_qty"));
			}
			params.setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
			params.setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
			params.setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
		}
		return true;
	}

	/**
	 * Requires cur_lbs and org_code, then sets report_work_type (3 for heat reports, 2 otherwise)
	 * and takes lb_code from the first cur_lbs row.
	 */
	private void checkJobStartWorkParams(DataRow params) {
		checkHelper.checkParams(params, new String[]{"cur_lbs", "org_code"}, 3);
		DataTable curLbsTable = params.getObject("cur_lbs", DataTable.class);
		if(params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report"))) {
			params.setInt("report_work_type", 3);
		}
		else {
			params.setInt("report_work_type", 2);
		}
		params.setString("lb_code", curLbsTable.get(0).getString("lb_code"));
	}

	public void reStartSaveJobStartWork(DataRow params) {
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		if(params.existsAndNotEmpty("mo_job_dt_code")) {	
			try {				
				DataRow jobParams = new DataRowImpl();
				jobParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(2, 3));
				jobParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
				jobParams.setString("model_code", "mas_mo_job_dt");
				jobParams.setLong("check_type", 15905L);
				jobParams.setString("wp_code", wpInfo.getString("wp_code"));
				jobParams.setString("org_code", wpInfo.getString("org_code"));
				jobParams.setString("mo_code", moInfo.getString("mo_code"));
				jobParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
				jobParams.setString("login_user_code", requestHelper.getUser().getUserCode());
				checkHelper.checkData(jobParams);
				params.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
			}catch (Exception e) {
				params.setString("mo_job_dt_code", null);
			}
		}
	}

	@MasterTransactional
	public void jobReportWorkEx(DataRow params) {
		checkJobReportWorkExParams(params);
		masReportWorkCommonService.lbCommonSubmit(params);
		disSaveJobReportWorkEx(params);
		disLbScrapUpJob(params);
		setJobReportWorkExHtml(params);
		
	}

	private void disSaveJobReportWorkEx(DataRow params) {
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		if("y".equals(moInfo.getString("use_job"))) {
			masJobWorkService.jobBoxLbEx(params);
		}
	}

	/**
	 * Runs the scrap-up check and save per lb, chosen by mas_wp_rs. Missing means the lb in
	 * lb_info; 1 means none; any other value means lb_info for a single lb, or each row of
	 * lb_lists for a batch. The same t row is reused, with lb_code replaced on each turn.
	 */
	private void disLbScrapUpJob(DataRow params) {
		DataRow t = new DataRowImpl();
		t.setObject("org_code", params.getObject("org_code"));
		t.setObject("mo_code", params.getObject("mo_code"));
		if(params.notExistsOrIsEmpty("mas_wp_rs")) {
			DataRow lbInfo = params.getObject("lb_info", DataRow.class);
			t.setObject("lb_code", lbInfo.getObject("lb_code"));
			masMoJobCommonService.checkLbScrapUpJob(t);
			masMoJobCommonService.saveLbScrapUpJob(t);
		}
		else if(1 != params.getInt("mas_wp_rs")) {
			boolean f1 = params.notExistsOrIsEmpty("lb_list");
			boolean f2 = params.existsAndNotEmpty("lb_list") && ((List<DataRow>)params.getObject("lb_list", List.class)).size() == 1;
			if(f1 || f2) {
				DataRow lbInfo = params.getObject("lb_info", DataRow.class);
				t.setObject("lb_code", lbInfo.getObject("lb_code"));
				masMoJobCommonService.checkLbScrapUpJob(t);
				masMoJobCommonService.saveLbScrapUpJob(t);
			}
			else {
				DataTable lbList = params.getObject("lb_lists", DataTable.class);
				for(DataRowImpl lbTemp : lbList.getRows()) {
					t.setObject("lb_code", lbTemp.getObject("lb_code"));
					masMoJobCommonService.checkLbScrapUpJob(t);
					masMoJobCommonService.saveLbScrapUpJob(t);
				}
			}
		}
	}

	/**
	 * For a single lb, the preview is built from the row checkHelper.checkData returns for the lb
	 * under model mes_mo_lb, read after the submit, not from the lb_info in params. For a batch,
	 * each row of lb_lists is used.
	 */
	private void setJobReportWorkExHtml(DataRow params) {
		boolean f1 = params.notExistsOrIsEmpty("lb_list");
		boolean f2 = params.existsAndNotEmpty("lb_list") && ((List<DataRow>)params.getObject("lb_list", List.class)).size() == 1;
		if(f1 || f2) {
			DataRow lbInfo = params.getObject("lb_info", DataRow.class);
			DataRow t = new DataRowImpl();
			t.setObject("org_code", lbInfo.getObject("org_code"));
			t.setObject("mo_code", lbInfo.getObject("mo_code"));
			t.setObject("lb_code", lbInfo.getObject("lb_code"));
			t.setObject("model_code", "mes_mo_lb");
			t.setLong("check_type", 1L);
			DataRow lbHd = checkHelper.checkData(t);
			DataRow lbReport = setJobReportWorkExHtmlEx(params, lbHd);
			params.setObject("lb_report_info", lbReport);
		}
		else {
			DataTable lbList = params.getObject("lb_lists", DataTable.class);
			DataTable lbReportInfos = new DataTable();
			for(DataRowImpl lbTemp : lbList.getRows()) {
				DataRow lbReport = setJobReportWorkExHtmlEx(params, lbTemp);
				lbReportInfos.add((DataRowImpl) lbReport);
			}
			params.setObject("lb_report_info", lbReportInfos);
		}
	}

	/**
	 * Builds the report preview row for one lb in the same way as jobReportWork, adding lb_grp in
	 * batch execution.
	 */
	private DataRow setJobReportWorkExHtmlEx(DataRow params, DataRow lbInfo) {
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		Date curDate = masterDaoHelper.getServerDateTime();
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow lbReport = new DataRowImpl();
		lbReport.setString("global_id", uuidHelper.next());
		lbReport.setString("org_code", params.getString("org_code"));
		lbReport.setString("mo_code", params.getString("mo_code"));
		lbReport.setString("lb_code", lbInfo.getString("lb_code"));
		lbReport.setInt("lb_work_type", params.getInt("lb_work_type"));
		lbReport.setString("wp_code", params.getString("wp_code"));
		lbReport.setString("wp_name", wpInfo.getString("wp_name"));
		lbReport.setString("prod_code", moInfo.getString("prod_code"));
		lbReport.setString("prod_name", moInfo.getString("prod_name"));
		lbReport.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
		lbReport.setNumeric("lbwp_pass_qty", params.getNumeric("lbwp_pass_qty"));
		lbReport.setNumeric("lbwp_iw_qty", params.getNumeric("lbwp_iw_qty"));
		lbReport.setNumeric("lbwp_pw_qty", params.getNumeric("lbwp_pw_qty"));
		lbReport.setNumeric("lbwp_bad_qty", params.getNumeric("lbwp_bad_qty"));
 		if (params.existsAndNotEmpty("wc_code")){
			DataRow wcInfo = params.getObject("wc_info", DataRow.class);
			lbReport.setString("wc_code", wcInfo.getString("wc_code"));
			lbReport.setString("wc_name", wcInfo.getString("wc_name"));
		}
		if (params.existsAndNotEmpty("wu_code")){
			DataRow wuInfo = params.getObject("wu_info", DataRow.class);
			lbReport.setString("wu_code", wuInfo.getString("wu_code"));
			lbReport.setString("wu_name", wuInfo.getString("wu_name"));
		}
		if (params.existsAndNotEmpty("dev_code")){
			DataRow devInfo = params.getObject("dev_info", DataRow.class);
			lbReport.setString("dev_code", devInfo.getString("dev_code"));
			lbReport.setString("dev_name", devInfo.getString("dev_name"));
		}
		if (params.existsAndNotEmpty("team_code")){
			DataRow teamInfo = params.getObject("team_info", DataRow.class);
			lbReport.setString("team_code", teamInfo.getString("team_code"));
			lbReport.setString("team_name", teamInfo.getString("team_name"));
		}
		lbReport.setString("cust_code", moInfo.getString("cust_code"));
		lbReport.setString("cust_name", moInfo.getString("cust_name"));
		lbReport.setObject("lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
		lbReport.setObject("lbwp_pedate", curDate);
		lbReport.setDate("op_date", curDate);
		lbReport.setString("op_user_code", requestHelper.getUser().getUserCode());
		lbReport.setString("op_user_name", requestHelper.getUser().getUserName());
		if (params.existsAndNotEmpty("mo_job_dt_code")){
			lbReport.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		}
		if (params.existsAndNotEmpty("heat_lotno")){
			lbReport.setString("heat_lotno", params.getString("heat_lotno"));
		}
		lbReport.setObject("lack_qty", 0);
		if(params.existsAndNotEmpty("mes_mo_lbwp_mas_hd")) {
			DataRow mesMoLbwpMasHd = params.getObject("mes_mo_lbwp_mas_hd", DataRow.class);
			lbReport.setObject("lack_qty", mesMoLbwpMasHd.getObject("lack_qty"));
		}
		
		// lb_qty shows old_lb_info's lb_qty when that row is present; otherwise it is the sum of
		// the pass, iw, pw, bad and lack quantities. Example: with no old_lb_info, 60 + 0 + 0 + 4
		// + 1 gives 65.
		BigDecimal sumQty = BigDecimal.ZERO;
		if(params.existsAndNotEmpty("old_lb_info")) {
			DataRow oldLbInfo = params.getObject("old_lb_info", DataRow.class);
			sumQty = oldLbInfo.getNumeric("lb_qty");
		}else {
			sumQty = NumberUtils.add(new BigDecimal[]{params.getNumeric("lbwp_pass_qty"),
					lbReport.getNumeric("lbwp_iw_qty"), lbReport.getNumeric("lbwp_pw_qty"),
					lbReport.getNumeric("lbwp_bad_qty"), lbReport.getNumeric("lack_qty")});
		}
		lbReport.setObject("lb_qty", sumQty);
		if(lbInfo.existsAndNotEmpty("lb_grp") && params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			lbReport.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		}
		
		return lbReport;
	}

	/**
	 * Only org_code, mo_code and wp_code are required before the submit.
	 */
	private void checkJobReportWorkExParams(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3);
	}
}
