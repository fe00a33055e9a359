/*
 * Validates and saves the start and report steps for lb records, in either a heat flow
 * (report_work_type 3, when is_heat_report is "y") or a normal flow (report_work_type 2). Every
 * public method reads and writes one shared DataRow params, which carries lb_info, wp_info,
 * mo_info, job rows and the flags that pick each branch. The check methods (checkLb,
 * checkHeatLbStartWork) run the common lb checks and return early when the expected work type
 * differs from the requested one. Otherwise they check the job and preview start records into
 * lb_report_info. The save methods write mes_mo_lbwp, mes_mo_lbwp_mas and mes_mo_lbwp_sub rows and
 * update the lb, job and progress tables. The newer saveStartHeatLb and saveReportWorkEx first
 * collect rows into lists under params "row" and then write each list in one pass. The report
 * paths optionally build heat_lotno before lbCommonSubmit, then update job quantities, run the
 * scrap-job calls and assemble the report record.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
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

/**
 * @Description:工作流程lb作业服务类
 */
public class MasHeatReportWorkByLbService extends BaseService{

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private MasReportWorkCommonService masReportWorkCommonService;

	@Autowired
	private MasJobWorkService masJobWorkService;

	@Autowired
	private BsService bsService;

	@Autowired
	private MasMoJobCommonService masMoJobCommonService;

	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;

	@Autowired
	private MasCommonService masCommonService;

	/**
	 * Used in checkMasHeatLb, to turn lb_uprack_stat value 1 into its display name for the error
	 * message.
	 */
	@Autowired
	protected ColumnMapHelper columnMapHelper;

	/**
	 * 
	* @title: checkLb
	* @description: 批量核查条码
	 */
	@Deprecated
	public DataRow checkLb(DataRow params) {
		// Batch check of the lbs in cur_lbs. It fills params with report_work_type, lb_code,
		// mo_tpwp_id and mo_code, and returns the same params object. If the work type does not
		// match, the returned params carries lb_work_type_is_diff "y" and no job check is done.
		checkHelper.checkParams(params, new String[] { "cur_lbs", "org_code" }, 3);
		// The requested work type is kept before the common checks run. Start info is assembled
		// further down only when lb_work_type is still 1 and still equals this value.
		int firstType = params.getInt("lb_work_type");

		DataTable curLbsTable = params.getObject("cur_lbs", DataTable.class);

		// Example: is_heat_report "y" gives report_work_type 3, and any other value or a missing
		// key gives 2. Later branches test for 3 to add heat_code and the wp_kind check, and test
		// for 2 to choose the batch flag.
		if (params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report"))) {
			params.setInt("report_work_type", 3);
		} else {
			params.setInt("report_work_type", 2);
		}

		// Only the first row of cur_lbs supplies lb_code, so cur_lbs must hold at least one row.
		// The remaining rows are not read here.
		params.setString("lb_code", curLbsTable.get(0).getString("lb_code"));
		int lbWorkType = params.getInt("lb_work_type");

		// 校验lb的基本信息
		masReportWorkCommonService.lbCommonCheck(params);

		// Runs the mas_heat_lb lb_uprack_stat check before the wp checks, so a failing heat lb
		// stops the whole check with a BusinessException.
		heatCodeCheck(params);

		// 校验工序的生效日期和是否有效
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		// wp_info is read only after lbCommonCheck, so by this point the params must carry it. Its
		// mo_tpwp_id becomes the key used by the heat lb query.
		params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

		// The wp_kind status check with 2 is applied only for report_work_type 3. Normal reports
		// skip it.
		if (3 == params.getInt("report_work_type")) {
			// 只有为热处理的时候才校验
			checkHelper.checkStat(wpInfo, "wp_code", "wp_kind", 2);
		}

		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		params.setString("mo_code", moInfo.getString("mo_code"));
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);

		// 后台获取工作类型
		int willLbWorkType = masReportWorkCommonService.getWillLbWorkType(lbInfo);
		// When the work type computed from lb_info differs from the requested one, setLbWorkType
		// updates params and the method returns at once. No job check and no start info happen in
		// that case.
		if (lbWorkType != willLbWorkType) {
			// 校验不通过，设置工作类型并返回。
			masReportWorkCommonService.setLbWorkType(params, lbInfo);
			params.setString("lb_work_type_is_diff", "y");
			return params;
		}

		// 校验任务
		if ("y".equals(moInfo.getString("use_job"))) {
			int phasePrmValue = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0006", true);
			params.setString("batch", "n");
			if (2 == params.getInt("report_work_type")) {
				if (0 == phasePrmValue) {
					// 0：表示作业上传任务校验的时候不需要校验批号
					params.setString("batch", "n");
				} else {
					// 1：表示作业上传任务校验的时候需要校验批号
					params.setString("batch", "y");
				}
			}
			// checkJob runs after batch is set so that it can read the flag. job_dt_info is read
			// from params right after it returns.
			masJobWorkService.checkJob(params);
			DataRow jobInfo = params.getObject("job_dt_info", DataRow.class);
			// dev_code is filled from the job detail only when params has a dev_code key whose
			// value is empty and the job detail has a non-empty one. An absent key is left absent.
			if (params.existsAndIsEmpty("dev_code") && jobInfo.existsAndNotEmpty("dev_code")) {
				params.setString("dev_code", jobInfo.getString("dev_code"));
			}
			if (params.existsAndIsEmpty("dev_code") && jobInfo.existsAndNotEmpty("dev_code")) {
				params.setString("dev_code", jobInfo.getString("dev_code"));
			}
			if (params.existsAndIsEmpty("dev_code") && jobInfo.existsAndNotEmpty("dev_code")) {
				params.setString("dev_code", jobInfo.getString("dev_code"));
			}
			if (params.existsAndIsEmpty("dev_code") && jobInfo.existsAndNotEmpty("dev_code")) {
				params.setString("dev_code", jobInfo.getString("dev_code"));
			}
		}

		heatCodeCheck(params);

		// The assembled start record is built only for start work (type 1) whose type is unchanged
		// since entry.
		if (1 == params.getInt("lb_work_type")) {
			if (firstType == params.getInt("lb_work_type")) {
				// 开工作业：组装开始信息
				addStartInfo(params, lbInfo);
			}
		}

		return params;
	}

	/**
	 * Heat lb check. It does something only when is_heat_report is "y". Missing org_code or
	 * lb_code fails in checkParams, and wp_info must be in params. It throws when the mas_heat_lb
	 * row for this lb_code and mo_tpwp_id has lb_uprack_stat 1. If no row is found, or the status
	 * has any other value, the check passes.
	 */
	public void heatCodeCheck(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lb_code" }, 3);

		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		// mo_tpwp_id is copied from wp_info before the query because the SQL binds :mo_tpwp_id
		// from params.
		params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

		// 热处理作业才校验
		if (params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report"))) {

			// 开工校验：热处理扒炉完成校验
			String lbHeatSql = "select lb_uprack_stat,lb_code from mas_heat_lb where lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id ";
			DataRow row1 = masterDaoHelper.selectOne(lbHeatSql, params);
			if (null != row1 && 1 == row1.getInt("lb_uprack_stat")) {
				// The message is built from the found row's lb_code and lb_uprack_stat columns.
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row1, "lb_code", "lb_uprack_stat"));
			}
		}
	}

	/**
	 * 
	* @title: addStartInfo
	* @description: 组装开工上报记录
	 */
	private DataRow addStartInfo(DataRow params, DataRow lbInfo) {
		// Builds an unsaved start report row for one lb; callers put the result into
		// lb_report_info. All report quantities are zero, lbwp_pbdate is the server time and
		// lbwp_pedate is null. lb_code and lb_qty come from the lbInfo argument, so batch callers
		// pass each lb_lists row in turn, while the wp, mo, wc, wu, dev and team data come from
		// params.
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		Date curDate = masterDaoHelper.getServerDateTime();

		// 开工上报记录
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

		// mo_job_dt_code is copied only when present and non-empty in params, so a start without a
		// job leaves it out.
		if (params.existsAndNotEmpty("mo_job_dt_code")) {
			lbReport.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		}

		// The presence of wc_code decides the branch, but the code and name are read from wc_info.
		// Whenever wc_code is non-empty, wc_info must therefore be present. The same rule holds
		// below for wu, dev and team.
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
		lbReport.setObject("lbwp_pbdate", curDate);
		lbReport.setString("lbwp_pedate", null);
		lbReport.setDate("op_date", curDate);
		lbReport.setString("op_user_code", requestHelper.getUser().getUserCode());
		lbReport.setString("op_user_name", requestHelper.getUser().getUserName());
		// lb_grp is carried only for batch execution (is_bat_exec "y") and only when the lb row
		// has a group value.
		if (lbInfo.existsAndNotEmpty("lb_grp") && params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			lbReport.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		}
		return lbReport;
	}

	/**
	 * 
	* @title: startSave
	* @description: 开工保存
	 */
	@Deprecated
	@MasterTransactional
	public void startSave(DataRow params) {
		// Writes a start for one lb directly to the database within one @MasterTransactional call.
		// It inserts the three lbwp rows, updates mes_mo_lb and mes_mo_lb_mas, and, with a job,
		// updates the job detail and header. For an lb without rp_code it also sets the progress
		// dates.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "lb_code", "lb_work_type" }, 3);

		// One server time is used for every row written here, so lbwp_pbdate matches across
		// mes_mo_lbwp, mes_mo_lbwp_sub and mes_mo_lb.
		Date curDate = masterDaoHelper.getServerDateTime();

		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);

		DataRow jobDtInfo = null;
		DataRow job = null;

		// Job rows are read only when use_job is "y". Otherwise jobDtInfo and job stay null, and
		// each later job access is guarded by the same use_job test.
		if ("y".equals(moInfo.getString("use_job"))) {
			jobDtInfo = params.getObject("job_dt_info", DataRow.class);
			job = params.getObject("job_info", DataRow.class);
		}

		String wuCode = "";
		if (params.existsAndNotEmpty("wu_code")) {
			wuCode = params.getString("wu_code");
		}

		// 执行开工作业
		// 插入mes_mo_lbwp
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
		if (params.existsAndNotEmpty("dev_code")) {
			lbLog.setObject("dev_code", params.getObject("dev_code"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			lbLog.setObject("wu_code", params.getObject("wu_code"));
		}
		lbLog.setObject("wp_rs", 99);
		lbLog.setObject("is_tf_lb", lbInfo.getObject("is_tf_lb"));
		lbLog.setObject("lpn", lbInfo.getObject("lpn"));
		lbLog.setObject("lpn_id", lbInfo.getObject("lpn_id"));
		lbLog.setObject("is_wp_cmp", "n");
		lbLog.setInt("wp_flow_stat", 0);
		// bat_lbwp_id gets its own new id, separate from lbwpId.
		lbLog.setObject("bat_lbwp_id", uuidHelper.next());
		lbLog.setObject("lbwp_pbdate", curDate);

		masterDaoHelper.insertTable("mes_mo_lbwp", lbLog);

		// 插入mes_mo_lbwp_mas
		DataRow lbMasLog = new DataRowImpl();
		lbMasLog.setObject("lbwp_id", lbwpId);
		lbMasLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_iw_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_pw_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
		// The mas row is marked as work type 1 with check_stat 1. jobBoxLb later finds the start
		// record by lbwp_id and lb_work_type 1.
		lbMasLog.setObject("lb_work_type", 1);
		lbMasLog.setObject("check_stat", 1);
		if (params.existsAndNotEmpty("wc_code")) {
			lbMasLog.setObject("wc_code", params.getObject("wc_code"));
		}
		if (params.existsAndNotEmpty("team_code")) {
			lbMasLog.setObject("team_code", params.getObject("team_code"));
		}
		if ("y".equals(moInfo.getString("use_job"))) {
			lbMasLog.setObject("mo_job_dt_code", jobDtInfo.getObject("mo_job_dt_code"));
		}
		// 作业上传（热处理）
		if (3 == params.getInt("report_work_type")) {
			lbMasLog.setObject("heat_code", params.getObject("dev_code"));
		}

		// 是否需要处理任务数量
		if ("y".equals(moInfo.getString("use_job")) && job != null) {
			lbMasLog.setNumeric("start_job_qty", lbInfo.getNumeric("lb_qty"));
		}

		masterDaoHelper.insertTable("mes_mo_lbwp_mas", lbMasLog);

		// 插入mes_mo_lbwp_sub
		DataRow lbSubLog = new DataRowImpl();
		String lbSubId = uuidHelper.next();
		// The new sub id is also left in params, so the caller can read lbwp_sub_id after the
		// save.
		params.setString("lbwp_sub_id", lbSubId);
		lbSubLog.setObject("org_code", params.getObject("org_code"));
		lbSubLog.setObject("mo_code", params.getObject("mo_code"));
		lbSubLog.setObject("lb_code", params.getObject("lb_code"));
		lbSubLog.setObject("lb_qty", lbInfo.getObject("lb_qty"));
		lbSubLog.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbSubLog.setObject("wp_code", params.getObject("wp_code"));
		lbSubLog.setObject("pl_code", moInfo.getObject("pl_code"));
		if (params.existsAndNotEmpty("dev_code")) {
			lbSubLog.setObject("dev_code", params.getObject("dev_code"));
			// 热处理上报作业
			if (3 == params.getInt("report_work_type")) {
				lbSubLog.setObject("heat_code", params.getObject("dev_code"));
			}
		}
		if (params.existsAndNotEmpty("wu_code")) {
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
		if ("y".equals(moInfo.getString("use_job"))) {
			lbSubLog.setObject("mo_job_dt_code", jobDtInfo.getObject("mo_job_dt_code"));
		}
		if (params.existsAndNotEmpty("wc_code")) {
			lbSubLog.setObject("wc_code", params.getObject("wc_code"));
		}
		if (params.existsAndNotEmpty("team_code")) {
			lbSubLog.setObject("team_code", params.getObject("team_code"));
		}
		lbSubLog.setObject("wp_code", params.getObject("wp_code"));
		masterDaoHelper.insertTable("mes_mo_lbwp_sub", lbSubLog);

		// 更新mes_mo_lb
		DataRow lbUpdate = new DataRowImpl();
		lbUpdate.setObject("lbwp_id", lbwpId);
		lbUpdate.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbUpdate.setObject("next_mo_tpwp_id", null);
		lbUpdate.setObject("wp_rs", 99);
		lbUpdate.setObject("lbwp_pbdate", curDate);
		lbUpdate.setObject("lbwp_pedate", null);
		lbUpdate.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
		// dev_code and wu_code are changed only when given, each with its old value from lb_info.
		if (params.existsAndNotEmpty("dev_code")) {
			lbUpdate.setObject("dev_code", params.getObject("dev_code"));
			lbUpdate.setObject("old_dev_code", lbInfo.getObject("dev_code"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			lbUpdate.setObject("wu_code", params.getObject("wu_code"));
			lbUpdate.setObject("old_wu_code", lbInfo.getObject("wu_code"));
		}
		lbUpdate.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
		lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
		lbUpdate.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));
		lbUpdate.setObject("old_lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
		lbUpdate.setObject("old_lbwp_pedate", lbInfo.getObject("lbwp_pedate"));
		lbUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
		lbUpdate.setObject("old_mo_code", lbInfo.getObject("mo_code"));
		lbUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
		masterDaoHelper.updateTable("mes_mo_lb", lbUpdate);

		// 更新mes_mo_lb_mas
		DataRow lbMasUpdate = new DataRowImpl();
		// 作业上传（热处理）
		if (3 == params.getInt("report_work_type")) {
			lbMasUpdate.setObject("heat_code", params.getObject("dev_code"));
			lbMasUpdate.setObject("old_heat_code", lbInfo.getObject("heat_code"));
		}
		// The lb is set to lb_stat 1 and wp_flow_stat 0. In the heat flow, heat_code is also
		// replaced by dev_code.
		lbMasUpdate.setObject("lb_stat", 1);
		lbMasUpdate.setObject("wp_flow_stat", 0);
		lbMasUpdate.setObject("old_lb_stat", lbInfo.getObject("lb_stat"));
		lbMasUpdate.setObject("old_wp_flow_stat", lbInfo.getObject("wp_flow_stat"));
		lbMasUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
		lbMasUpdate.setObject("old_mo_code", lbInfo.getObject("mo_code"));
		lbMasUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
		masterDaoHelper.updateTable("mes_mo_lb_mas", lbMasUpdate);

		// 存在任务时更新mas_mo_job_dt和mas_mo_job
		if ("y".equals(moInfo.getString("use_job")) && job != null) {
			// The quantity still to do on this lb is lb_qty minus wp_pass_qty, capped at the
			// detail's uncmp_qty. Example: lb_qty 10 and wp_pass_qty 4 give 6, and with uncmp_qty
			// 5 the result is 5. Here now_job_qty is replaced by this value, whereas
			// saveStartHeatLbEx adds it to the existing value.
			BigDecimal nowJobQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));

			BigDecimal uncmpQty = jobDtInfo.getNumeric("uncmp_qty");
			if (NumberUtils.less(uncmpQty, nowJobQty)) {
				nowJobQty = uncmpQty;
			}

			DataRow jobUpdate = new DataRowImpl();
			jobUpdate.setObject("job_dt_stat", 3);
			jobUpdate.setObject("now_job_qty", nowJobQty);
			// real_stime is stamped only on the first start of the detail, while it is still
			// empty. The detail's job_dt_stat is set to 3 on every start.
			if (jobDtInfo.existsAndIsEmpty("real_stime")) {
				jobUpdate.setObject("real_stime", curDate);
				jobUpdate.setObject("old_real_stime", jobDtInfo.getObject("real_stime"));
			}
			jobUpdate.setObject("old_job_dt_stat", jobDtInfo.getObject("job_dt_stat"));
			jobUpdate.setObject("old_now_job_qty", jobDtInfo.getObject("now_job_qty"));
			jobUpdate.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
			jobUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
			masterDaoHelper.updateTable("mas_mo_job_dt", jobUpdate);

			// The job header is moved to mo_job_stat 2 with a new real_stime only while its
			// real_etime is empty.
			if (job.existsAndIsEmpty("real_etime")) {
				DataRow jobUp = new DataRowImpl();
				jobUp.setObject("mo_job_stat", 2);
				jobUp.setObject("old_mo_job_stat", job.getObject("mo_job_stat"));
				jobUp.setObject("real_stime", curDate);
				jobUp.setObject("old_real_stime", job.getObject("real_stime"));
				jobUp.setObject("old_mo_job_code", job.getObject("mo_job_code"));
				jobUp.setObject("old_org_code", job.getObject("org_code"));
				masterDaoHelper.updateTable("mas_mo_job", jobUp);
			}
		}

		if ("y".equals(params.getString("is_heat_report"))) {
		}
		String isEnd = "n";
		String isFirst = "n";
		// Progress dates are touched only for an lb without rp_code. getLastClctWp must return at
		// least one row, because its first row is compared.
		if (lbInfo.notExistsOrIsEmpty("rp_code")) {
			List<DataRow> lastWps = masReportWorkPublicFunService.getLastClctWp(moInfo.getString("mo_code"), moInfo.getString("org_code"));
			// 工序等于末道工序
			if (wpInfo.getString("wp_code").equals(lastWps.get(0).getString("wp_code"))) {
				isEnd = "y";
			}

			DataRow firstInfo = masCommonService.getMoFirstWp(moInfo);
			// 工序等于第一道工序
			if (wpInfo.getString("wp_code").equals(firstInfo.getString("wp_code"))) {
				isFirst = "y";
			}

			// 更新bs_mo_prog
			String proSql = " select * from bs_mo_prog where mo_code =:mo_code and org_code=:org_code ";
			DataRow proInfo = masterDaoHelper.selectOne(proSql, moInfo);
			if (null != proInfo) {
				// 首工序需要更新fw_bdate
				if (isFirst.equals("y") && proInfo.existsAndIsEmpty("fw_bdate")) {
					DataRow upParam = new DataRowImpl();
					upParam.setObject("fw_bdate", curDate);
					upParam.setObject("old_fw_bdate", proInfo.getObject("fw_bdate"));
					upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
					upParam.setObject("old_org_code", proInfo.getObject("org_code"));
					upParam.setObject("old_seq", proInfo.getObject("seq"));
					masterDaoHelper.updateTable("bs_mo_prog", upParam);
				}
				// 末工序需要更新lw_bdate
				if (isEnd.equals("y") && proInfo.existsAndIsEmpty("lw_bdate")) {
					DataRow upParam = new DataRowImpl();
					upParam.setObject("lw_bdate", curDate);
					upParam.setObject("old_lw_bdate", proInfo.getObject("lw_bdate"));
					upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
					upParam.setObject("old_org_code", proInfo.getObject("org_code"));
					upParam.setObject("old_seq", proInfo.getObject("seq"));
					masterDaoHelper.updateTable("bs_mo_prog", upParam);
				}

			}

			// 更新bs_mo_prog_wp
			DataRow proWpInfo = masReportWorkCommonService.getWpProg(moInfo, wpInfo, wuCode);
			if (null != proWpInfo && proWpInfo.existsAndIsEmpty("wp_tbdate")) {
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
	}

	/**
	 * 
	* @title: reportWork
	* @description: 上报作业，并组装上报记录
	 */
	@Deprecated
	@MasterTransactional
	public void reportWork(DataRow params) {
		// Report step for one lb in a single transaction. It builds heat_lotno when configured,
		// submits through lbCommonSubmit, updates job quantities when use_job is "y", and runs the
		// scrap-job check and save. The assembled report record is left in params lb_report_info
		// for the caller.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code" }, 3);

		// 批号自动生成
		// 1：表示自动生成热处理上报批号
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		// Phase parameter masp0013 equal to 1 turns on lot number generation. heat_lotno becomes
		// dev_code followed by a code from rule MAS_HEAT_LOTNO for this org. Any other value
		// leaves heat_lotno as the caller sent it.
		int masp0013 = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0013", true);
		if (1 == masp0013) {
			DataRow code = new DataRowImpl();
			code.setString("org_code", params.getString("org_code"));
			code.setString("dn_rule_code", "MAS_HEAT_LOTNO");
			String lotCode = params.getString("dev_code") + bsService.createCode(code);
			params.setString("heat_lotno", lotCode);
		}

		// The common submit runs before the job update and the report record, which then read
		// lb_info and possibly mes_mo_lbwp_mas_hd from params.
		masReportWorkCommonService.lbCommonSubmit(params);

		// 任务编号刷数据
		if ("y".equals(moInfo.getString("use_job"))) {
			// Job quantities are updated only for mo_info use_job "y". jobBoxLb itself returns at
			// once when there is no job_list.
			jobBoxLb(params);
		}

		Date curDate = masterDaoHelper.getServerDateTime();

		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);

		// 上报记录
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

		lbReport.setNumeric("lbwp_pass_qty", params.getNumeric("lbwp_pass_qty"));
		lbReport.setNumeric("lbwp_iw_qty", params.getNumeric("lbwp_iw_qty"));
		lbReport.setNumeric("lbwp_pw_qty", params.getNumeric("lbwp_pw_qty"));
		lbReport.setNumeric("lbwp_bad_qty", params.getNumeric("lbwp_bad_qty"));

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
		// Start time comes from the lb's stored lbwp_pbdate and end time is now, so the record
		// spans start to report.
		lbReport.setObject("lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
		lbReport.setObject("lbwp_pedate", curDate);
		lbReport.setDate("op_date", curDate);
		lbReport.setString("op_user_code", requestHelper.getUser().getUserCode());
		lbReport.setString("op_user_name", requestHelper.getUser().getUserName());

		if (params.existsAndNotEmpty("mo_job_dt_code")) {
			lbReport.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		}

		if (params.existsAndNotEmpty("heat_lotno")) {
			lbReport.setString("heat_lotno", params.getString("heat_lotno"));
		}

		// lack_qty defaults to 0 and is taken from mes_mo_lbwp_mas_hd when params holds that row.
		lbReport.setObject("lack_qty", 0);
		if (params.existsAndNotEmpty("mes_mo_lbwp_mas_hd")) {
			DataRow mesMoLbwpMasHd = params.getObject("mes_mo_lbwp_mas_hd", DataRow.class);
			lbReport.setObject("lack_qty", mesMoLbwpMasHd.getObject("lack_qty"));
		}

		// The scrap job check and save use only the lb's org_code, mo_code and lb_code. The check
		// runs first, so the save is reached only if the check does not throw.
		DataRow t = new DataRowImpl();
		t.setObject("org_code", lbInfo.getObject("org_code"));
		t.setObject("mo_code", lbInfo.getObject("mo_code"));
		t.setObject("lb_code", lbInfo.getObject("lb_code"));
		masMoJobCommonService.checkLbScrapUpJob(t);
		masMoJobCommonService.saveLbScrapUpJob(t);

		// 以上报数量为准
		BigDecimal sumQty = NumberUtils.add(new BigDecimal[] { params.getNumeric("lbwp_pass_qty"), lbReport.getNumeric("lbwp_iw_qty"),
				lbReport.getNumeric("lbwp_pw_qty"), lbReport.getNumeric("lbwp_bad_qty"), lbReport.getNumeric("lack_qty") });
		lbReport.setObject("lb_qty", sumQty);

		params.setObject("lb_report_info", lbReport);
	}

	/**
	 * 
	* @title: jobBoxLb
	* @description: 任务刷数
	 */
	@Deprecated
	public void jobBoxLb(DataRow params) {
		// Folds one report into the job tables. It reads only the first row of job_list and
		// updates mas_mo_job_lb (on the per-lb branch), mas_mo_job_dt and, when needed,
		// mas_mo_job. Without a job_list key it does nothing.
		if (!params.exists("job_list")) {
			return;
		}
		Date curDate = masterDaoHelper.getServerDateTime();
		DataTable jobTable = params.getObject("job_list", DataTable.class);// 对应于任务的列表

		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);

		DataRow jobDt = jobTable.get(0);
		BigDecimal jobPassQty = jobDt.getNumeric("lbwp_pass_qty");
		BigDecimal jobBadQty = jobDt.getNumeric("lbwp_bad_qty");
		BigDecimal jobIwQty = jobDt.getNumeric("lbwp_iw_qty");
		BigDecimal jobPwQty = jobDt.getNumeric("lbwp_pw_qty");
		BigDecimal jobQcQty = jobDt.getNumeric("lbwp_qc_qty");
		// The detail's reported total is the sum of pass, bad, iw, pw and qc. Example: 8+1+1+0+0
		// gives 10.
		BigDecimal jobReportQty = NumberUtils.add(new BigDecimal[] { jobPassQty, jobBadQty, jobIwQty, jobPwQty, jobQcQty });
		BigDecimal newUnCmpQty = BigDecimal.ZERO;

		String isFinish = "n";
		// 更新mas_mo_job_lb的数据
		DataRow lbUp = new DataRowImpl();
		// The per-lb branch runs only when the job row carries cur_job_lb, mo_info use_job_lb is
		// "y", the wp is_tf_lb is not "y" and wp_kind is not 2. Otherwise completion is judged by
		// quantity alone.
		if (jobDt.exists("cur_job_lb") && "y".equals(moInfo.getString("use_job_lb")) && !wpInfo.getString("is_tf_lb").equals("y")
				&& 2 != wpInfo.getInt("wp_kind")) {
			DataTable lbList = jobDt.getObject("cur_job_lb", DataTable.class);
			DataRow lb = lbList.get(0);

			BigDecimal passQty = lb.getNumeric("lbwp_pass_qty");
			BigDecimal badQty = lb.getNumeric("lbwp_bad_qty");
			BigDecimal iwQty = lb.getNumeric("lbwp_iw_qty");
			BigDecimal pwQty = lb.getNumeric("lbwp_pw_qty");
			BigDecimal qcQty = lb.getNumeric("lbwp_qc_qty");
			BigDecimal reportQty = NumberUtils.add(new BigDecimal[] { passQty, badQty, iwQty, pwQty, qcQty });

			// The stored mas_mo_job_lb row supplies the iw, pw and ng totals recorded before this
			// report, which feed lb_job_qty.
			DataRow masMoJobLb = checkHelper.checkData("mas_mo_job_lb", lb, 1);

			BigDecimal iwQtyOld = masMoJobLb.getNumeric("iw_qty");
			BigDecimal pwQtyOld = masMoJobLb.getNumeric("pw_qty");
			BigDecimal badQtyOld = masMoJobLb.getNumeric("ng_qty");

			DataRow lbInfoOld = params.getObject("lb_info", DataRow.class);

			lbUp.setObject("real_stime", curDate);
			// 任务条码数量 = 条码数量 + 原有的内废、外废、不良数量
			lbUp.setObject("lb_job_qty", NumberUtils.add(new BigDecimal[] { lbInfoOld.getNumeric("lb_qty"), iwQtyOld, pwQtyOld, badQtyOld }));
			// 任务条码累计已加工数量
			lbUp.setObject("lb_cmp_qty", NumberUtils.add(lb.getNumeric("lb_cmp_qty"), reportQty));
			lbUp.setObject("pass_qty", NumberUtils.add(lb.getNumeric("pass_qty"), passQty));
			lbUp.setObject("iw_qty", NumberUtils.add(lb.getNumeric("iw_qty"), iwQty));
			lbUp.setObject("pw_qty", NumberUtils.add(lb.getNumeric("pw_qty"), pwQty));
			lbUp.setObject("qc_qty", NumberUtils.add(lb.getNumeric("qc_qty"), qcQty));
			lbUp.setObject("ng_qty", NumberUtils.add(lb.getNumeric("ng_qty"), badQty));

			// Example: lb_job_qty 13 minus lb_cmp_qty 11 gives lb_uncmp_qty 2. When the lb turns
			// out to be finished, this is reset to 0 below.
			lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lbUp.getNumeric("lb_job_qty"), lbUp.getNumeric("lb_cmp_qty")));

			// 初始化当前条码数量为0
			if (NumberUtils.greater(lb.getNumeric("now_lb_job_qty"), BigDecimal.ZERO)) {
				lbUp.setObject("now_lb_job_qty", 0);
				lbUp.setObject("old_now_lb_job_qty", lb.getObject("now_lb_job_qty"));
			}

			// The job lb row gets mo_code and org_code from the job row so that checkData can load
			// the lb's mes_mo_lb_mas row.
			lb.setString("mo_code", jobDt.getString("mo_code"));
			lb.setString("org_code", jobDt.getString("org_code"));
			DataRow lbMasInfo = checkHelper.checkData("mes_mo_lb_mas", lb, 1);

			// 已经加工完成
			boolean jobEnd = false;
			// 完成：工序已完成或者剩余未执行数量=0
			if (1 == lbMasInfo.getInt("wp_flow_stat") || NumberUtils.lessEqual(lbMasInfo.getNumeric("lb_qty"), lbMasInfo.getNumeric("wp_pass_qty"))) {
				jobEnd = true;
			}

			// 任务条码未完成数量=任务台数-累计已加工数量(lb_cmp_qty,lb_job_qty)
			if (jobEnd) {
				lbUp.setObject("lb_uncmp_qty", BigDecimal.ZERO);
				newUnCmpQty = NumberUtils.add(newUnCmpQty, lb.getNumeric("lb_uncmp_qty"));
			} else {
				newUnCmpQty = NumberUtils.add(newUnCmpQty, reportQty);
			}

			if (jobEnd) {
				lbUp.setObject("lb_job_stat", 3);
			} else {
				lbUp.setObject("lb_job_stat", 2);
			}

			if (jobEnd) {
				lbUp.setObject("real_etime", curDate);
				lbUp.setObject("old_real_etime", lb.getObject("real_etime"));
			}

			lbUp.setObject("old_lb_job_qty", lb.getObject("lb_job_qty"));
			lbUp.setObject("old_lb_cmp_qty", lb.getObject("lb_cmp_qty"));
			lbUp.setObject("old_pass_qty", lb.getObject("pass_qty"));
			lbUp.setObject("old_iw_qty", lb.getObject("iw_qty"));
			lbUp.setObject("old_pw_qty", lb.getObject("pw_qty"));
			lbUp.setObject("old_qc_qty", lb.getObject("qc_qty"));
			lbUp.setObject("old_ng_qty", lb.getObject("ng_qty"));
			lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
			lbUp.setObject("old_lb_job_stat", lb.getObject("lb_job_stat"));
			lbUp.setObject("old_real_stime", lb.getObject("real_stime"));
			lbUp.setObject("old_lb_code", lb.getObject("lb_code"));
			lbUp.setObject("old_mo_job_dt_code", lb.getObject("mo_job_dt_code"));
			lbUp.setObject("old_org_code", lb.getObject("org_code"));
			masterDaoHelper.updateTable("mas_mo_job_lb", lbUp);

			// This runs after the mas_mo_job_lb update in the same transaction, so the updated row
			// is already counted. The detail finishes when no job lb under it still has
			// lb_job_stat other than 3.
			String lbSql = "select 1 from mas_mo_job_lb where mo_job_dt_code=:mo_job_dt_code\n" + " and org_code=:org_code and lb_job_stat <> 3 ";
			if (!masterDaoHelper.hasData(lbSql, jobDt)) {
				isFinish = "y";
			}
		} else {

			// Without per-lb tracking, the detail finishes when its uncmp_qty is at most this
			// report. Example: uncmp_qty 5 and a report of 5 finish it.
			if (NumberUtils.lessEqual(jobDt.getNumeric("uncmp_qty"), jobReportQty)) {
				isFinish = "y";
			}
		}

		DataRow jobUp = new DataRowImpl();
		jobUp.setObject("cmp_qty", NumberUtils.add(jobDt.getNumeric("cmp_qty"), jobReportQty));
		// With job_lb_info present, job_qty shrinks by how much the lb's job quantity dropped, and
		// uncmp_qty follows it. Example: job_qty 100, old lb_job_qty 13 and new 12 give 99; with
		// cmp_qty 40, uncmp_qty is 59.
		if ("y".equals(moInfo.getString("use_job")) && params.exists("job_lb_info")) {
			DataRow jobLbOld = params.getObject("job_lb_info", DataRow.class);
			jobUp.setObject("job_qty", NumberUtils.subtract(jobDt.getNumeric("job_qty"),
					NumberUtils.subtract(jobLbOld.getNumeric("lb_job_qty"), lbUp.getNumeric("lb_job_qty"))));
			jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobUp.getNumeric("job_qty"), jobUp.getNumeric("cmp_qty")));
		} else {
			jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("job_qty"), jobUp.getNumeric("cmp_qty")));
		}
		jobUp.setObject("pass_qty", NumberUtils.add(jobDt.getNumeric("pass_qty"), jobPassQty));
		jobUp.setObject("ng_qty", NumberUtils.add(jobDt.getNumeric("ng_qty"), jobBadQty));
		jobUp.setObject("iw_qty", NumberUtils.add(jobDt.getNumeric("iw_qty"), jobIwQty));
		jobUp.setObject("pw_qty", NumberUtils.add(jobDt.getNumeric("pw_qty"), jobPwQty));
		jobUp.setObject("qc_qty", NumberUtils.add(jobDt.getNumeric("qc_qty"), jobQcQty));

		DataRow lbwpMasRow = new DataRowImpl();
		// For an lb with lb_stat 1 and an lbwp_id, the start record's start_job_qty is loaded.
		// Finding one marks lb_info with last_lb_work_type 1.
		if (lbInfo.getInt("lb_stat") == 1) {
			if (lbInfo.existsAndNotEmpty("lbwp_id")) {
				String lbwpMasSql = "select start_job_qty from mes_mo_lbwp_mas where lbwp_id=:lbwp_id and lb_work_type =1";
				lbwpMasRow = masterDaoHelper.selectOne(lbwpMasSql, lbInfo);
				if (lbwpMasRow != null) {
					lbInfo.setInt("last_lb_work_type", 1);
				}
			}
		}
		// 上次为开工时，扣减开工时记录的任务数量
		if (lbInfo.existsAndNotNull("last_lb_work_type") && lbInfo.getInt("last_lb_work_type") == 1) {
			// After a start, the quantity counted as in progress at start is removed from
			// now_job_qty. A negative result is clamped to 0. Example: now_job_qty 6 minus
			// start_job_qty 8 gives -2, so 0 is stored.
			jobUp.setObject("now_job_qty", NumberUtils.subtract(jobDt.getNumeric("now_job_qty"), lbwpMasRow.getNumeric("start_job_qty")));
		}
		if (jobUp.existsAndNotNull("now_job_qty") && NumberUtils.less(jobUp.getNumeric("now_job_qty"), BigDecimal.ZERO)) {
			jobUp.setObject("now_job_qty", BigDecimal.ZERO);
		}

		// On the detail's first report, real_stime is stamped and job_dt_stat is set to 3. Because
		// the finish block runs after this, a report that also finishes the detail ends with stat
		// 4.
		if (jobDt.existsAndIsEmpty("real_stime")) {
			jobUp.setObject("real_stime", curDate);
			jobUp.setObject("old_real_stime", jobDt.getObject("real_stime"));
			jobUp.setObject("job_dt_stat", 3);
			jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
		}

		if ("y".equals(isFinish)) {
			jobUp.setObject("real_etime", curDate);
			jobUp.setObject("old_real_etime", jobDt.getObject("real_etime"));
			jobUp.setObject("job_dt_stat", 4);
			jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
		}

		jobUp.setObject("old_job_qty", jobDt.getObject("job_qty"));
		jobUp.setObject("old_cmp_qty", jobDt.getObject("cmp_qty"));
		jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
		jobUp.setObject("old_pass_qty", jobDt.getObject("pass_qty"));
		jobUp.setObject("old_ng_qty", jobDt.getNumeric("ng_qty"));
		jobUp.setObject("old_iw_qty", jobDt.getNumeric("iw_qty"));
		jobUp.setObject("old_pw_qty", jobDt.getNumeric("pw_qty"));
		jobUp.setObject("old_qc_qty", jobDt.getNumeric("qc_qty"));
		jobUp.setObject("old_now_job_qty", jobDt.getObject("now_job_qty"));

		jobUp.setObject("old_mo_job_dt_code", jobDt.getObject("mo_job_dt_code"));
		jobUp.setObject("old_org_code", jobDt.getObject("org_code"));
		masterDaoHelper.updateTable("mas_mo_job_dt", jobUp);

		// 更新mas_mo_job的数据：
		DataRow job = new DataRowImpl();
		DataRow jobInfo = jobDt.getObject("job_info", DataRow.class);
		String isUpdate = "n";
		// The header closes (mo_job_stat 3, real_etime now) only when this detail finished and no
		// detail under mo_job_code is still in stat 1, 2 or 3. The query runs after the detail
		// update, so this detail's new stat is already counted.
		if ("y".equals(isFinish)) {
			String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n" + " and org_code=:org_code and job_dt_stat in (1,2,3) ";
			if (!masterDaoHelper.hasData(dtSql, jobDt)) {
				job.setObject("mo_job_stat", 3);
				job.setObject("old_mo_job_stat", 2);
				job.setObject("real_etime", curDate);
				job.setObject("old_real_etime", jobInfo.getObject("real_etime"));
				isUpdate = "y";
			}
		}

		if (jobInfo.existsAndIsEmpty("real_stime")) {
			job.setObject("real_stime", curDate);
			job.setObject("old_real_stime", jobInfo.getObject("real_stime"));
			isUpdate = "y";
		}

		// mas_mo_job is updated only when it was closed or first started here.
		if ("y".equals(isUpdate)) {
			job.setObject("old_org_code", jobInfo.getObject("org_code"));
			job.setObject("old_mo_job_code", jobInfo.getObject("mo_job_code"));
			masterDaoHelper.updateTable("mas_mo_job", job);
		}
	}

	/**
	 * 
	* @title: autoHeatLbReportWork
	* @description: 根据判定结果自动设置上报数量
	 */
	public void autoHeatLbReportWork(DataRow params) {

		// is_skip stays "y" when mas_wp_rs is missing, empty or 3, telling the caller no automatic
		// quantities were set. It becomes "n" only after quantities are filled and the ng check
		// passes.
		params.setString("is_skip", "y");
		if (params.notExistsOrIsEmpty("mas_wp_rs")) {
			// 需要前台传递标识，后台判断通过或者不通过！
			return;
		}

		int masWpWr = params.getInt("mas_wp_rs");
		if (3 == masWpWr) {
			return;
		}

		// The input messages are checked before any quantity is written, so a failed check leaves
		// the reported quantities untouched.
		autoHeatLbReportWorkMsg(params);

		params.setObject("lbwp_iw_qty", BigDecimal.ZERO);
		params.setObject("lbwp_pw_qty", BigDecimal.ZERO);
		params.setObject("lack_qty", BigDecimal.ZERO);
		params.setObject("lbwp_pass_qty", BigDecimal.ZERO);
		params.setObject("lbwp_bad_qty", BigDecimal.ZERO);

		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		// The remaining quantity is lb_qty minus wp_pass_qty. Value 1 reports all of it as pass,
		// value 2 as bad, and any other value leaves every quantity at 0. Example: lb_qty 10 and
		// wp_pass_qty 3 with value 1 give pass 7.
		BigDecimal qty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
		if (1 == masWpWr) {
			params.setObject("lbwp_pass_qty", qty);
		}

		if (2 == masWpWr) {
			params.setObject("lbwp_bad_qty", qty);
		}

		// scan_lb_code "n" marks the quantities as set here rather than scanned. disLbSaveJobBoxLb
		// reads this flag in its quantity check.
		params.setObject("scan_lb_code", "n");

		// A bad quantity above zero requires a non-empty ng_item_list. Otherwise a
		// BusinessException is raised.
		if (params.existsAndNotEmpty("lbwp_bad_qty") && NumberUtils.greater(params.getNumeric("lbwp_bad_qty"), BigDecimal.ZERO)) {
			DataTable ngItemList = params.getObject("ng_item_list", DataTable.class);
			if (ngItemList.isEmpty()) {
				throw new BusinessException(messageHelper.get("mas.msg.2140"));
			}
		}
		params.setString("is_skip", "n");
	}

	/**
	 * The first matching problem raises a BusinessException. is_error_attr_msg needs only to
	 * exist, even with an empty value, to throw attr_msg. The wu and dev flags must be non-empty
	 * to throw. A missing heat_lotno is always an error here.
	 */
	private void autoHeatLbReportWorkMsg(DataRow params) {
		if (params.exists("is_error_attr_msg")) {
			throw new BusinessException(params.getString("attr_msg"));
		}

		if (params.existsAndNotEmpty("is_error_wu_msg")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.getColumn("wu_code")));
		}

		if (params.existsAndNotEmpty("is_error_dev_msg")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.getColumn("heat_code")));
		}

		if (params.notExistsOrIsEmpty("heat_lotno")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.getColumn("heat_lotno")));
		}
	}

	/**
	 * 
	* @title: checkHeatLbStartWork 
	* @description: 开工作业校验
	 */
	public DataRow checkHeatLbStartWork(DataRow params) {
		// Start check for the heat flow. It fills report_work_type and lb_code from cur_lbs, runs
		// lbCommonCheck, then the heat and wp checks. If the work type matches and mo_code and
		// wp_code are set, it runs the heat lb, job and lb list steps and previews the start
		// records.
		checkHeatLbStartWorkParams(params);

		masReportWorkCommonService.lbCommonCheck(params);

		// Both flags are taken after lbCommonCheck but before checkHeatLbData copies mo_code from
		// mo_info. A diff flag set by lbCommonCheck therefore also skips the later steps.
		boolean lbWorkTypeNotDiff = params.notExists("lb_work_type_is_diff") || !"y".equals(params.getString("lb_work_type_is_diff")); // 有值为y说明工作类型不一致
		boolean moOrWpEmpty = params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code"); // 两者有一个为空就为true
		// true means the expected work type differed. lb_work_type_is_diff is then "y" and params
		// returns without job checks.
		if (checkHeatLbData(params)) {
			return params;
		}

		// 工单或工序为空时不继续校验
		if (moOrWpEmpty) {
			return params;
		}

		// The order matters because heatLbStartWorkaddStartInfo reads the lb_lists table that
		// setLbLists builds for multi-row lb_list. The job check may also fill dev_code before the
		// records are assembled.
		if (lbWorkTypeNotDiff) {
			checkMasHeatLb(params);
			checkHeatLbJob(params);
			heatCodeCheck(params);

			setLbLists(params);
			heatLbStartWorkaddStartInfo(params);
		}

		return params;
	}

	/**
	 * 
	* @title: checkMasHeatLb
	* @description: 热扒炉校验（开工不作校验）
	 */
	private void checkMasHeatLb(DataRow params) {
		// Start work (type 1) skips this check. Any other type fails if any mas_heat_lb row for
		// this lb_code and org_code has lb_uprack_stat 1, whatever its mo_tpwp_id.
		if (1 == params.getInt("lb_work_type")) {
			return;
		}

		// 通过热扒炉查询热单是否有扒炉
		String sql = " select 1 from mas_heat_lb\n" + " where lb_code =:lb_code and org_code =:org_code and lb_uprack_stat = 1 ";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "lb_code" });
		DataTable dts = masterDaoHelper.select(sql, t);
		if (dts.isNotEmpty()) {
			// The message uses the lb_code and the display name of status value 1.
			String v = columnMapHelper.getColumnValueName("lb_uprack_stat", 1);
			String msg = messageHelper.getAsFormat("mas.msg.0934", new Object[] { params.getString("lb_code"), v });
			throw new BusinessException(msg);
		}
	}

	/**
	 * Loads the full lb rows for a multi-row lb_list into params lb_lists, as a mes_mo_lb left
	 * join mes_mo_lb_mas result. An empty or single-row lb_list leaves lb_lists unset, and callers
	 * then use lb_info instead.
	 */
	private void setLbLists(DataRow params) {
		boolean lbListEmpty = params.notExistsOrIsEmpty("lb_list");
		boolean lbListSingle = params.existsAndNotEmpty("lb_list") && params.getObject("lb_list", List.class).size() == 1;
		if (lbListEmpty || lbListSingle) {
			return;
		}
		String sql = "select a.global_id,a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.init_lb_qty,a.sku_code,\n"
				+ "a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,a.dev_code,a.wu_code,a.lbwp_pbdate,\n"
				+ "a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,a.is_tf_lb,a.new_lbtype_code,\n"
				+ "a.new_lb_code,a.src_lb_code,a.src_mo_code,a.src_lb_type,a.is_split_lb,a.wp_rp_qty,\n"
				+ "a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.wp_pt_qty,a.cur_wvalue,a.et_side,a.track_num,\n"
				+ "a.lpn_id,a.lpn,a.lb_grp_user,a.lb_grp_date,a.lbwp_id,a.bat_lbwp_id,a.rma_code,a.is_wp_cmp,\n"
				+ "a.is_chg_lb,a.chg_mo_code,a.chglb_user,a.chglb_date,a.is_print,a.print_user,a.print_date,\n"
				+ "a.print_times,a.is_sdcl,a.sd_cl_user,a.sd_cl_date,a.is_cpx_pack,a.pallet_code,\n"
				+ "a.rework_tp_code,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n"
				+ "a.org_lb_code,a.is_third_print,a.next_wp_code,b.wp_flow_stat,b.scrap_type,\n"
				+ "b.lb_stat,b.wp_flow_qty,\n" + "b.heat_code,b.heat_lotno,b.wp_pass_qty,b.lb_is_out,b.isrp_tpwp,b.rp_code\n"
				+ "from mes_mo_lb a \n" + "left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
				+ "and a.lb_code = b.lb_code \n" + "where a.org_code = :org_code and a.mo_code=:mo_code and a.lb_code in(:lbs)";
		// lb_list entries are read as DataRowImpl and only their lb_code is used. Codes with no
		// mes_mo_lb row under this org_code and mo_code are absent from the result, and row order
		// follows the query results.
		List<DataRowImpl> list = params.getObject("lb_list", List.class);
		int count = 200;
		List<String> lbs = new ArrayList<>();
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable lbLists = new DataTable();
		for (DataRowImpl hd : list) {
			lbs.add(hd.getString("lb_code"));
			// Codes are queried in chunks of 200 to bound the in list. Example: 450 codes give
			// queries of 200, 200 and 50, the last from the leftover chunk. The list is cleared
			// only after each select returns.
			if (lbs.size() >= count) {
				t.setObject("lbs", lbs);
				DataTable dts = masterDaoHelper.select(sql, t);
				lbLists.addRows(dts.getRows());
				lbs.clear();
			}
		}
		if (lbs.size() >= 1) {
			t.setObject("lbs", lbs);
			DataTable dts = masterDaoHelper.select(sql, t);
			lbLists.addRows(dts.getRows());
		}
		params.setObject("lb_lists", lbLists);

	}

	/**
	 * 
	* @title: heatLbStartWorkaddStartInfo
	* @description: 组装开工上报信息
	 */
	private void heatLbStartWorkaddStartInfo(DataRow params) {
		// Start records are previewed only for lb_work_type 1. A single lb stores one DataRow in
		// lb_report_info, several lbs store a DataTable with one row per lb_lists row. Readers
		// must handle both shapes.
		if (1 == params.getInt("lb_work_type")) {
			if (params.notExistsOrIsEmpty("lb_work_type")) {
				return;
			}

			int firstType = params.getInt("lb_work_type");
			if (1 == params.getInt("lb_work_type")) {
				if (firstType == params.getInt("lb_work_type")) {
					// 开工作业：组装开始信息
					boolean lbListEmpty = params.notExistsOrIsEmpty("lb_list");
					boolean lbListSingle = params.existsAndNotEmpty("lb_list") && params.getObject("lb_list", List.class).size() == 1;
					if (lbListEmpty || lbListSingle) {
						// 单条码
						DataRow lbInfo = params.getObject("lb_info", DataRow.class);
						DataRow lbReport = addStartInfo(params, lbInfo);
						params.setObject("lb_report_info", lbReport);
					} else {
						// The multi-row path needs lb_lists from setLbLists. Each row passes
						// through addStartInfo with the same params, so wp, mo, wc, dev and team
						// data are shared across lbs.
						DataTable lbList = params.getObject("lb_lists", DataTable.class);
						DataTable lbReportInfos = new DataTable();
						for (DataRowImpl lbTemp : lbList.getRows()) {
							DataRow lbReport = addStartInfo(params, lbTemp);
							lbReportInfos.add((DataRowImpl) lbReport);
						}
						params.setObject("lb_report_info", lbReportInfos);
					}
				}
			}
		}
	}

	/**
	 * 
	* @title: checkHeatLbJob
	* @description: 校验任务
	 */
	private void checkHeatLbJob(DataRow params) {
		// Same job check as in checkLb. With use_job "y" it picks batch from masp0006 and
		// report_work_type, calls checkJob, and fills an empty dev_code from the job detail.
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		if ("y".equals(moInfo.getString("use_job"))) {
			int phasePrmValue = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0006", true);
			params.setString("batch", "n");
			if (2 == params.getInt("report_work_type")) {
				if (0 == phasePrmValue) {
					// 0：表示作业上传任务校验的时候不需要校验批号
					params.setString("batch", "n");
				} else {
					// 1：表示作业上传任务校验的时候需要校验批号
					params.setString("batch", "y");
				}
			}
			masJobWorkService.checkJob(params);
			DataRow jobInfo = params.getObject("job_dt_info", DataRow.class);
			if (params.existsAndIsEmpty("dev_code") && jobInfo.existsAndNotEmpty("dev_code")) {
				params.setString("dev_code", jobInfo.getString("dev_code"));
			}
			if (params.existsAndIsEmpty("dev_code") && jobInfo.existsAndNotEmpty("dev_code")) {
				params.setString("dev_code", jobInfo.getString("dev_code"));
			}
			if (params.existsAndIsEmpty("dev_code") && jobInfo.existsAndNotEmpty("dev_code")) {
				params.setString("dev_code", jobInfo.getString("dev_code"));
			}
			if (params.existsAndIsEmpty("dev_code") && jobInfo.existsAndNotEmpty("dev_code")) {
				params.setString("dev_code", jobInfo.getString("dev_code"));
			}
		}
	}

	/**
	 * 
	* @title: checkHeatLbData
	* @description: 工序是否可用
	 */
	private boolean checkHeatLbData(DataRow params) {
		// 热处理扒炉校验
		heatCodeCheck(params);

		// 校验工序的生效日期和是否有效
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		// Runs the heat lb check, copies mo_tpwp_id and mo_code into params and checks wp_kind for
		// the heat flow. It returns true only when the work type computed from lb_info differs
		// from the requested lb_work_type, after setting the new type and the diff flag.
		params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

		if (params.getInt("report_work_type") == 3) {
			// 只有为热处理的时候才校验
			checkHelper.checkStat(wpInfo, "wp_code", "wp_kind", 2);
		}

		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		params.setString("mo_code", moInfo.getString("mo_code"));
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);

		// 后台获取工作类型
		int willLbWorkType = masReportWorkCommonService.getWillLbWorkType(lbInfo);
		if (params.getInt("lb_work_type") != willLbWorkType) {
			// 校验不通过，设置工作类型并返回。
			masReportWorkCommonService.setLbWorkType(params, lbInfo);
			params.setString("lb_work_type_is_diff", "y");
			return true;
		}
		return false;
	}

	/**
	 * 
	* @title: checkHeatLbStartWorkParams
	* @description: 开工参数校验
	 */
	private void checkHeatLbStartWorkParams(DataRow params) {
		// Same setup as checkLb but through checkDataRow. cur_lbs must have at least one row, and
		// only its first row's lb_code is used.
		checkHelper.checkDataRow(params, new String[] { "cur_lbs", "org_code" }, 3);

		DataTable curLbsTable = params.getObject("cur_lbs", DataTable.class);

		if (params.exists("is_heat_report") && "y".equals(params.getString("is_heat_report"))) {
			params.setInt("report_work_type", 3);
		} else {
			params.setInt("report_work_type", 2);
		}

		params.setString("lb_code", curLbsTable.get(0).getString("lb_code"));
	}

	/**
	 * 
	* @title: saveStartHeatLb
	* @description: 开工保存
	 */
	@MasterTransactional
	public void saveStartHeatLb(DataRow params) {
		// Saves a heat start in one transaction, in this order. The params are checked and the row
		// container is ensured. The nine empty row lists are created. Rows for each lb are
		// collected, one lb or every lb_lists row in batch mode. Then each non-empty list is
		// written. Nothing is written until all rows are built, so a failure while building writes
		// nothing.
		startHeatLbParams(params);

		// 初始化保存数据的容器
		beforeSaveStartHeatLb(params);

		// 批量时逐个条码组装保存数据
		disSaveStartHeatLb(params);

		// 保存数据到数据库中
		afterSaveStartHeatLb(params);
	}

	/**
	 * With mo_job_dt_code set, the job detail is checked with stat values 2 and 3, wp_work_type 1,
	 * check type 15905 and the login user. Any exception from the check clears mo_job_dt_code to
	 * null, so the start continues without a job link instead of failing.
	 */
	public void reStartSaveJobStartWork(DataRow params) {
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);

		if (params.existsAndNotEmpty("mo_job_dt_code")) {
			try {
				DataRow jobParams = new DataRowImpl();
				jobParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(2, 3)); // 状态不为已完成
				jobParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1)); // 如果工序为开工工作类型
				jobParams.setString("model_code", "mas_mo_job_dt");
				jobParams.setLong("check_type", 15905);
				jobParams.setString("wp_code", wpInfo.getString("wp_code"));
				jobParams.setString("org_code", wpInfo.getString("org_code"));
				jobParams.setString("mo_code", moInfo.getString("mo_code"));
				jobParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
				jobParams.setString("login_user_code", this.requestHelper.getUser().getUserCode());
				checkHelper.checkData(jobParams);
				params.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
			} catch (Exception e) { // 校验不通过则不关联任务
				params.setString("mo_job_dt_code", null);
			}
		}
	}

	/**
	 * Writes the collected rows: inserts first (lbwp, lbwp_mas, lbwp_sub), then updates (lb,
	 * lb_mas, job detail, job, progress, wp progress). Empty lists are skipped. The list keys,
	 * including "mes_mo_Lbwps" with its capital L, must match those set in beforeSaveStartHeatLb.
	 */
	private void afterSaveStartHeatLb(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);

		List<DataRow> mesMoLbwps = row.getObject("mes_mo_Lbwps", List.class);
		List<DataRow> mesMoLbwpMass = row.getObject("mes_mo_lbwp_mass", List.class);
		List<DataRow> mesMoLbwpSubs = row.getObject("mes_mo_lbwp_subs", List.class);
		List<DataRow> mesMoLbs = row.getObject("mes_mo_lbs", List.class);
		List<DataRow> mesMoLbMass = row.getObject("mes_mo_lb_mass", List.class);
		List<DataRow> masMoJobDts = row.getObject("mas_mo_job_dts", List.class);
		List<DataRow> masMoJobs = row.getObject("mas_mo_jobs", List.class);
		List<DataRow> bsMoProgs = row.getObject("bs_mo_progs", List.class);
		List<DataRow> bsMoProgWps = row.getObject("bs_mo_prog_wps", List.class);

		if (!mesMoLbwps.isEmpty()) {
			masterDaoHelper.insertTable("mes_mo_lbwp", mesMoLbwps);
		}

		if (!mesMoLbwpMass.isEmpty()) {
			masterDaoHelper.insertTable("mes_mo_lbwp_mas", mesMoLbwpMass);
		}

		if (!mesMoLbwpSubs.isEmpty()) {
			masterDaoHelper.insertTable("mes_mo_lbwp_sub", mesMoLbwpSubs);
		}

		if (!mesMoLbs.isEmpty()) {
			masterDaoHelper.updateTable("mes_mo_lb", mesMoLbs);
		}

		if (!mesMoLbMass.isEmpty()) {
			masterDaoHelper.updateTable("mes_mo_lb_mas", mesMoLbMass);
		}

		if (!masMoJobDts.isEmpty()) {
			masterDaoHelper.updateTable("mas_mo_job_dt", masMoJobDts);
		}

		if (!masMoJobs.isEmpty()) {
			masterDaoHelper.updateTable("mas_mo_job", masMoJobs);
		}

		if (!bsMoProgs.isEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog", bsMoProgs);
		}

		if (!bsMoProgWps.isEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog_wp", bsMoProgWps);
		}
	}

	/**
	 * Batch handling applies only when is_bat_exec is "y". Otherwise the single lb_info is saved.
	 */
	private void disSaveStartHeatLb(DataRow params) {
		if (params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			disSaveStartHeatLbEx(params);
		} else {
			saveStartHeatLbEx(params);
		}
	}

	/**
	 * For several lbs, lb_info is swapped to each lb_lists row so saveStartHeatLbEx handles that
	 * lb. Afterwards lb_info is restored from a copy made with addAll, so later steps see the
	 * original values rather than the last loop row.
	 */
	private void disSaveStartHeatLbEx(DataRow params) {
		boolean lbListEmpty = params.notExistsOrIsEmpty("lb_list");
		boolean lbListSingle = params.existsAndNotEmpty("lb_list") && params.getObject("lb_list", List.class).size() == 1;
		if (lbListEmpty || lbListSingle) {
			// 单条码
			saveStartHeatLbEx(params);
		} else {
			DataRow lbInfo = params.getObject("lb_info", DataRow.class);
			DataRow oldLbInfo = new DataRowImpl();
			oldLbInfo.addAll(lbInfo);
			DataTable lbList = params.getObject("lb_lists", DataTable.class);
			for (DataRowImpl lbTemp : lbList.getRows()) {
				params.setObject("lb_info", lbTemp);
				saveStartHeatLbEx(params);
			}
			params.setObject("lb_info", oldLbInfo);
		}
	}

	/**
	 * 
	* @title: saveStartHeatLbEx
	* @description: 组装开工保存数据
	 */
	private void saveStartHeatLbEx(DataRow params) {
		// Collects one lb's start rows into the lists under params "row" instead of writing them.
		// The lists must already exist. The lb keys come from lb_info, so the same method serves
		// each batch row. Compared with startSave, it also copies lb_grp in batch mode, puts
		// start_job_qty on the sub row, and adds to now_job_qty instead of replacing it.
		DataRow row = params.getObject("row", DataRow.class);

		List<DataRow> mesMoLbwps = row.getObject("mes_mo_Lbwps", List.class);
		List<DataRow> mesMoLbwpMass = row.getObject("mes_mo_lbwp_mass", List.class);
		List<DataRow> mesMoLbwpSubs = row.getObject("mes_mo_lbwp_subs", List.class);
		List<DataRow> mesMoLbs = row.getObject("mes_mo_lbs", List.class);
		List<DataRow> mesMoLbMass = row.getObject("mes_mo_lb_mass", List.class);
		List<DataRow> masMoJobDts = row.getObject("mas_mo_job_dts", List.class);
		List<DataRow> masMoJobs = row.getObject("mas_mo_jobs", List.class);
		List<DataRow> bsMoProgs = row.getObject("bs_mo_progs", List.class);
		List<DataRow> bsMoProgWps = row.getObject("bs_mo_prog_wps", List.class);

		Date curDate = masterDaoHelper.getServerDateTime();

		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);

		DataRow jobDtInfo = null;
		DataRow job = null;

		if ("y".equals(moInfo.getString("use_job"))) {
			jobDtInfo = params.getObject("job_dt_info", DataRow.class);
			job = params.getObject("job_info", DataRow.class);
		}

		String wuCode = "";
		if (params.existsAndNotEmpty("wu_code")) {
			wuCode = params.getString("wu_code");
		}

		// 执行开工作业
		// mes_mo_lbwp
		String lbwpId = uuidHelper.next();
		DataRow lbLog = new DataRowImpl();
		lbLog.setObject("org_code", params.getObject("org_code"));
		lbLog.setObject("mo_code", params.getObject("mo_code"));
		lbLog.setObject("lb_code", lbInfo.getObject("lb_code"));
		lbLog.setObject("lbwp_id", lbwpId);
		lbLog.setObject("lb_qty", lbInfo.getObject("lb_qty"));
		lbLog.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
		lbLog.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbLog.setObject("wp_code", params.getObject("wp_code"));
		lbLog.setObject("pl_code", moInfo.getObject("pl_code"));
		if (params.existsAndNotEmpty("dev_code")) {
			lbLog.setObject("dev_code", params.getObject("dev_code"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			lbLog.setObject("wu_code", params.getObject("wu_code"));
		}
		lbLog.setObject("wp_rs", 99);
		lbLog.setObject("is_tf_lb", lbInfo.getObject("is_tf_lb"));
		lbLog.setObject("lpn", lbInfo.getObject("lpn"));
		lbLog.setObject("lpn_id", lbInfo.getObject("lpn_id"));
		lbLog.setObject("is_wp_cmp", "n");
		lbLog.setInt("wp_flow_stat", 0);
		lbLog.setObject("bat_lbwp_id", uuidHelper.next());
		lbLog.setObject("lbwp_pbdate", curDate);
		if (lbInfo.existsAndNotEmpty("lb_grp") && params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			lbLog.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		}
		mesMoLbwps.add(lbLog);

		// mes_mo_lbwp_mas
		DataRow lbMasLog = new DataRowImpl();
		lbMasLog.setObject("lbwp_id", lbwpId);
		lbMasLog.setObject("lbwp_pass_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_iw_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_pw_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_qc_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lbwp_bad_qty", BigDecimal.ZERO);
		lbMasLog.setObject("lb_work_type", 1);
		lbMasLog.setObject("check_stat", 1);
		if (params.existsAndNotEmpty("wc_code")) {
			lbMasLog.setObject("wc_code", params.getObject("wc_code"));
		}
		if (params.existsAndNotEmpty("team_code")) {
			lbMasLog.setObject("team_code", params.getObject("team_code"));
		}
		if ("y".equals(moInfo.getString("use_job"))) {
			lbMasLog.setObject("mo_job_dt_code", jobDtInfo.getObject("mo_job_dt_code"));
		}
		// 作业上传（热处理）
		if (3 == params.getInt("report_work_type")) {
			lbMasLog.setObject("heat_code", params.getObject("dev_code"));
		}

		// 是否需要处理任务数量
		if ("y".equals(moInfo.getString("use_job")) && job != null) {
			lbMasLog.setNumeric("start_job_qty", lbInfo.getNumeric("lb_qty"));
		}
		// start_job_qty is set on the lbwp mas row and also on the sub row, so a later report can
		// take it from either record.
		mesMoLbwpMass.add(lbMasLog);

		// mes_mo_lbwp_sub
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
		if (params.existsAndNotEmpty("dev_code")) {
			lbSubLog.setObject("dev_code", params.getObject("dev_code"));
			// 热处理上报作业
			if (3 == params.getInt("report_work_type")) {
				lbSubLog.setObject("heat_code", params.getObject("dev_code"));
			}
		}
		if (params.existsAndNotEmpty("wu_code")) {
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
		if ("y".equals(moInfo.getString("use_job"))) {
			lbSubLog.setObject("mo_job_dt_code", jobDtInfo.getObject("mo_job_dt_code"));
		}
		if (params.existsAndNotEmpty("wc_code")) {
			lbSubLog.setObject("wc_code", params.getObject("wc_code"));
		}
		if (params.existsAndNotEmpty("team_code")) {
			lbSubLog.setObject("team_code", params.getObject("team_code"));
		}
		lbSubLog.setObject("wp_code", params.getObject("wp_code"));
		if ("y".equals(moInfo.getString("use_job")) && job != null) {
			lbSubLog.setObject("start_job_qty", lbInfo.getObject("lb_qty"));
		}
		if (lbInfo.existsAndNotEmpty("lb_grp") && params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			lbSubLog.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		}
		mesMoLbwpSubs.add(lbSubLog);

		// 更新mes_mo_lb
		DataRow lbUpdate = new DataRowImpl();
		lbUpdate.setObject("lbwp_id", lbwpId);
		lbUpdate.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
		lbUpdate.setObject("next_mo_tpwp_id", null);
		lbUpdate.setObject("wp_rs", 99);
		lbUpdate.setObject("lbwp_pbdate", curDate);
		lbUpdate.setObject("lbwp_pedate", null);
		lbUpdate.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
		if (params.existsAndNotEmpty("dev_code")) {
			lbUpdate.setObject("dev_code", params.getObject("dev_code"));
			lbUpdate.setObject("old_dev_code", lbInfo.getObject("dev_code"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			lbUpdate.setObject("wu_code", params.getObject("wu_code"));
			lbUpdate.setObject("old_wu_code", lbInfo.getObject("wu_code"));
		}
		lbUpdate.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
		lbUpdate.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
		lbUpdate.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));
		lbUpdate.setObject("old_lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
		lbUpdate.setObject("old_lbwp_pedate", lbInfo.getObject("lbwp_pedate"));
		lbUpdate.setObject("old_lb_code", lbInfo.getObject("lb_code"));
		lbUpdate.setObject("old_mo_code", lbInfo.getObject("mo_code"));
		lbUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));
		mesMoLbs.add(lbUpdate);

		// 更新mes_mo_lb_mas
		DataRow lbMasUpdate = new DataRowImpl();
		// 作业上传（热处理）
		if (3 == params.getInt("report_work_type")) {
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

		// 存在任务时更新mas_mo_job_dt和mas_mo_job
		if ("y".equals(moInfo.getString("use_job")) && job != null) {

			// As in startSave, the remaining lb quantity is capped at uncmp_qty, but here it is
			// added to the detail's existing now_job_qty so starts accumulate.
			BigDecimal nowJobQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));

			BigDecimal uncmpQty = jobDtInfo.getNumeric("uncmp_qty");
			if (NumberUtils.less(uncmpQty, nowJobQty)) {
				nowJobQty = uncmpQty;
			}

			DataRow jobUpdate = new DataRowImpl();
			jobUpdate.setObject("job_dt_stat", 3);
			// 当前开工数量在原有基础上累加
			BigDecimal newNowJobQty = NumberUtils.add(nowJobQty, jobDtInfo.getNumeric("now_job_qty"));
			jobUpdate.setObject("now_job_qty", newNowJobQty);
			if (jobDtInfo.existsAndIsEmpty("real_stime")) {
				jobUpdate.setObject("real_stime", curDate);
				jobUpdate.setObject("old_real_stime", jobDtInfo.getObject("real_stime"));
			}
			jobUpdate.setObject("old_job_dt_stat", jobDtInfo.getObject("job_dt_stat"));
			jobUpdate.setObject("old_now_job_qty", jobDtInfo.getObject("now_job_qty"));
			jobUpdate.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
			jobUpdate.setObject("old_org_code", lbInfo.getObject("org_code"));

			// In batch mode all lbs share one detail row, and later lbs add their capped quantity
			// to it. Example: existing now_job_qty 2 and lbs of 5, 4 and 6 give 7, then 11, then
			// 17.
			if (params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
				if (masMoJobDts.isEmpty()) {
					masMoJobDts.add(jobUpdate);
				} else {
					DataRow dataRow = masMoJobDts.get(0);
					dataRow.setObject("now_job_qty", NumberUtils.add(dataRow.getNumeric("now_job_qty"), nowJobQty));
				}
			} else {
				masMoJobDts.add(jobUpdate);
			}

			if (job.existsAndIsEmpty("real_etime")) {
				DataRow jobUp = new DataRowImpl();
				jobUp.setObject("mo_job_stat", 2);
				jobUp.setObject("old_mo_job_stat", job.getObject("mo_job_stat"));
				jobUp.setObject("real_stime", curDate);
				jobUp.setObject("old_real_stime", job.getObject("real_stime"));
				jobUp.setObject("old_mo_job_code", job.getObject("mo_job_code"));
				jobUp.setObject("old_org_code", job.getObject("org_code"));
				// In batch mode the job header update is queued once, for the first lb that needs
				// it.
				if (params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
					if (masMoJobs.size() == 0) {
						masMoJobs.add(jobUp);
					}
				} else {
					masMoJobs.add(jobUp);
				}
			}
		}

		if ("y".equals(params.getString("is_heat_report"))) {
		}
		String isEnd = "n";
		String isFirst = "n";
		// Same progress rule as startSave. The update rows are queued into bs_mo_progs and
		// bs_mo_prog_wps and written by afterSaveStartHeatLb.
		if (lbInfo.notExistsOrIsEmpty("rp_code")) {
			List<DataRow> lastWps = masReportWorkPublicFunService.getLastClctWp(moInfo.getString("mo_code"), moInfo.getString("org_code"));
			// 工序等于末道工序
			if (wpInfo.getString("wp_code").equals(lastWps.get(0).getString("wp_code"))) {
				isEnd = "y";
			}

			DataRow firstInfo = masCommonService.getMoFirstWp(moInfo);
			// 工序等于第一道工序
			if (wpInfo.getString("wp_code").equals(firstInfo.getString("wp_code"))) {
				isFirst = "y";
			}

			// 更新bs_mo_prog
			String proSql = " select * from bs_mo_prog where mo_code =:mo_code and org_code=:org_code ";
			DataRow proInfo = masterDaoHelper.selectOne(proSql, moInfo);
			if (null != proInfo) {
				// 首工序需要更新fw_bdate
				if (isFirst.equals("y") && proInfo.existsAndIsEmpty("fw_bdate")) {
					DataRow upParam = new DataRowImpl();
					upParam.setObject("fw_bdate", curDate);
					upParam.setObject("old_fw_bdate", proInfo.getObject("fw_bdate"));
					upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
					upParam.setObject("old_org_code", proInfo.getObject("org_code"));
					upParam.setObject("old_seq", proInfo.getObject("seq"));
					bsMoProgs.add(upParam);
				}
				// 末工序需要更新lw_bdate
				if (isEnd.equals("y") && proInfo.existsAndIsEmpty("lw_bdate")) {
					DataRow upParam = new DataRowImpl();
					upParam.setObject("lw_bdate", curDate);
					upParam.setObject("old_lw_bdate", proInfo.getObject("lw_bdate"));
					upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
					upParam.setObject("old_org_code", proInfo.getObject("org_code"));
					upParam.setObject("old_seq", proInfo.getObject("seq"));
					bsMoProgs.add(upParam);
				}

			}

			// 更新bs_mo_prog_wp
			DataRow proWpInfo = masReportWorkCommonService.getWpProg(moInfo, wpInfo, wuCode);
			if (null != proWpInfo && proWpInfo.existsAndIsEmpty("wp_tbdate")) {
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
	 * Puts fresh empty lists under fixed keys in params "row". saveStartHeatLbEx appends to them
	 * and afterSaveStartHeatLb reads them. "row" must already exist, which startHeatLbParams
	 * ensures.
	 */
	private void beforeSaveStartHeatLb(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);

		List<DataRow> mesMoLbwps = new ArrayList<>();
		List<DataRow> mesMoLbwpMass = new ArrayList<>();
		List<DataRow> mesMoLbwpSubs = new ArrayList<>();
		List<DataRow> mesMoLbs = new ArrayList<>();
		List<DataRow> mesMoLbMass = new ArrayList<>();
		List<DataRow> masMoJobDts = new ArrayList<>();
		List<DataRow> masMoJobs = new ArrayList<>();
		List<DataRow> bsMoProgs = new ArrayList<>();
		List<DataRow> bsMoProgWps = new ArrayList<>();

		row.setObject("mes_mo_Lbwps", mesMoLbwps);
		row.setObject("mes_mo_lbwp_mass", mesMoLbwpMass);
		row.setObject("mes_mo_lbwp_subs", mesMoLbwpSubs);
		row.setObject("mes_mo_lbs", mesMoLbs);
		row.setObject("mes_mo_lb_mass", mesMoLbMass);
		row.setObject("mas_mo_job_dts", masMoJobDts);
		row.setObject("mas_mo_jobs", masMoJobs);
		row.setObject("bs_mo_progs", bsMoProgs);
		row.setObject("bs_mo_prog_wps", bsMoProgWps);
	}

	private void startHeatLbParams(DataRow params) {
		// Requires org_code, mo_code, wp_code, lb_code and lb_work_type, and creates the "row"
		// container when absent.
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "wp_code", "lb_code", "lb_work_type" }, 3);

		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
	}

	/**
	 * 
	 * @Title: saveReportWorkEx
	 * @Description: 扩展上报保存
	 */
	@MasterTransactional
	public void saveReportWorkEx(DataRow params) {
		// Extended report save in one transaction. The order is required: parameter check, lot
		// number, common submit, job updates, scrap jobs, and report records last so that they
		// read the final params.
		saveReportWorkExParams(params);

		// 批号自动生成
		checkHeatLotno(params);

		masReportWorkCommonService.lbCommonSubmit(params);

		// 任务上报刷数
		disSaveJobReportWorkEx(params);

		disLbScrapUpJob(params);

		// 组装上报记录
		setJobReportWorkExHtml(params);
	}

	/**
	 * Runs the scrap-job check and save per lb. Without mas_wp_rs it does this for lb_info. With
	 * mas_wp_rs 1 it does nothing. With any other value it does this for lb_info, or for each
	 * lb_lists row when lb_list has several entries. The same key row t is reused with lb_code
	 * overwritten each time.
	 */
	private void disLbScrapUpJob(DataRow params) {

		DataRow t = new DataRowImpl();
		t.setObject("org_code", params.getObject("org_code"));
		t.setObject("mo_code", params.getObject("mo_code"));
		if (params.notExistsOrIsEmpty("mas_wp_rs")) {
			DataRow lbInfo = params.getObject("lb_info", DataRow.class);
			t.setObject("lb_code", lbInfo.getObject("lb_code"));
			masMoJobCommonService.checkLbScrapUpJob(t);
			masMoJobCommonService.saveLbScrapUpJob(t);
		} else {
			if (1 != params.getInt("mas_wp_rs")) {
				// 判断是否有多台：一台正常走，多台需要逐台处理
				boolean lbListEmpty = params.notExistsOrIsEmpty("lb_list");
				boolean lbListSingle = params.existsAndNotEmpty("lb_list") && params.getObject("lb_list", List.class).size() == 1;
				if (lbListEmpty || lbListSingle) {
					DataRow lbInfo = params.getObject("lb_info", DataRow.class);
					t.setObject("lb_code", lbInfo.getObject("lb_code"));
					masMoJobCommonService.checkLbScrapUpJob(t);
					masMoJobCommonService.saveLbScrapUpJob(t);
				} else {
					DataTable lbList = params.getObject("lb_lists", DataTable.class);
					for (DataRowImpl lbTemp : lbList.getRows()) {
						t.setObject("lb_code", lbTemp.getObject("lb_code"));
						masMoJobCommonService.checkLbScrapUpJob(t);
						masMoJobCommonService.saveLbScrapUpJob(t);
					}
				}
			}
		}
	}

	/**
	 * 
	* @title: disSaveJobReportWorkEx
	* @description: 任务上报刷数
	 */
	private void disSaveJobReportWorkEx(DataRow params) {
		// 任务编号刷数据
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		// Job updates happen only for use_job "y".
		if ("y".equals(moInfo.getString("use_job"))) {
			jobBoxLbEx(params);
		}
	}

	/**
	 * 
	* @title: jobBoxLbEx
	* @description: 任务刷数
	 */
	private void jobBoxLbEx(DataRow params) {
		// Creates fresh job lists first and writes them at the end. In between, batch mode folds
		// every lb into those shared lists, while the single path builds job_list and saves it
		// once.
		beforeSaveJobBoxLb(params);

		if (params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			disBatExecJobBoxLbEx(params);
		} else {
			disLbSaveJobBoxLb(params);
			saveJobBoxLb(params);
		}

		afterSaveJobBoxLb(params);
	}

	/**
	 * Updates job lbs before job details, then runs the deferred header check left by
	 * saveJobBoxLb. It runs after the detail updates so that their new stats count.
	 */
	private void afterSaveJobBoxLb(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		List<DataRow> masMoJobLb = row.getObject("mas_mo_job_lb", List.class);
		List<DataRow> masMoJobDt = row.getObject("mas_mo_job_dt", List.class);
		List<DataRow> masMoJob = row.getObject("mas_mo_job", List.class);

		if (!masMoJobLb.isEmpty()) {
			masterDaoHelper.updateTable("mas_mo_job_lb", masMoJobLb);
		}

		if (!masMoJobDt.isEmpty()) {
			masterDaoHelper.updateTable("mas_mo_job_dt", masMoJobDt);
		}

		if (row.existsAndNotEmpty("mas_mo_job_sql")) {
			String masMoJobSql = row.getString("mas_mo_job_sql");
			DataRow masMoJobHd = row.getObject("mas_mo_job_sql_hd", DataRow.class);
			// When no detail under the stored mo_job_code is in stat 1, 2 or 3, the header is
			// loaded for its current mo_job_stat and closed with stat 3 and the server time as
			// real_etime. The key falls back to the old_ value through getStringOrOld.
			if (!masterDaoHelper.hasData(masMoJobSql, masMoJobHd)) {
				DataRow t = new DataRowImpl();
				t.setObject("org_code", DataRowUtils.getStringOrOld(masMoJobHd, "org_code"));
				t.setObject("mo_job_code", DataRowUtils.getStringOrOld(masMoJobHd, "mo_job_code"));
				DataRow job = checkHelper.checkData("mas_mo_job", t, 1);

				masMoJobHd.setObject("mo_job_stat", 3);
				masMoJobHd.setObject("old_mo_job_stat", job.getObject("mo_job_stat"));
				masMoJobHd.setObject("real_etime", masterDaoHelper.getServerDateTime());
				masterDaoHelper.updateTable("mas_mo_job", masMoJobHd);
			}
		}
	}

	/**
	 * Turns each job_list row into job lb, detail and header update rows in the shared lists. It
	 * returns when there is no job_list. lb_info is reloaded from mes_mo_lb_mas first, so
	 * quantities and flow state reflect the database.
	 */
	private void saveJobBoxLb(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		List<DataRow> masMoJobLb = row.getObject("mas_mo_job_lb", List.class);
		List<DataRow> masMoJobDt = row.getObject("mas_mo_job_dt", List.class);
		List<DataRow> masMoJob = row.getObject("mas_mo_job", List.class);

		if (!params.exists("job_list")) {
			return;
		}

		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		lbInfo = checkHelper.checkData("mes_mo_lb_mas", lbInfo, 1);

		Date curDate = masterDaoHelper.getServerDateTime();
		DataTable jobTable = params.getObject("job_list", DataTable.class);// 对应于任务的列表

		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);

		// Each job row is handled in turn. jobReportQty is the sum of its five reported
		// quantities, and lbwp_now_job_qty is kept as the fallback start quantity.
		for (int i = 0; i < jobTable.size(); i++) {
			DataRow jobDt = jobTable.get(i);
			BigDecimal jobPassQty = jobDt.getNumeric("lbwp_pass_qty");
			BigDecimal jobBadQty = jobDt.getNumeric("lbwp_bad_qty");
			BigDecimal jobIwQty = jobDt.getNumeric("lbwp_iw_qty");
			BigDecimal jobPwQty = jobDt.getNumeric("lbwp_pw_qty");
			BigDecimal jobQcQty = jobDt.getNumeric("lbwp_qc_qty");
			BigDecimal nowJobQty = jobDt.getNumeric("lbwp_now_job_qty");
			BigDecimal jobReportQty = NumberUtils.add(new BigDecimal[] { jobPassQty, jobBadQty, jobIwQty, jobPwQty, jobQcQty });
			BigDecimal newUnCmpQty = BigDecimal.ZERO;

			String isFinish = "n";
			// 更新mas_mo_job_lb的数据
			DataRow masMoJobDtTemp = null;
			// Per-lb tracking uses the same gate as jobBoxLb. Every cur_job_lb row gets its own
			// update row.
			if (jobDt.exists("cur_job_lb") && "y".equals(moInfo.getString("use_job_lb")) && !wpInfo.getString("is_tf_lb").equals("y")
					&& 2 != wpInfo.getInt("wp_kind")) {
				DataTable lbList = jobDt.getObject("cur_job_lb", DataTable.class);
				for (int j = 0; j < lbList.size(); j++) {

					DataRow lb = lbList.get(j);
					DataRow lbUp = new DataRowImpl();

					BigDecimal passQty = lb.getNumeric("lbwp_pass_qty");
					BigDecimal badQty = lb.getNumeric("lbwp_bad_qty");
					BigDecimal iwQty = lb.getNumeric("lbwp_iw_qty");
					BigDecimal pwQty = lb.getNumeric("lbwp_pw_qty");
					BigDecimal qcQty = lb.getNumeric("lbwp_qc_qty");
					BigDecimal reportQty = NumberUtils.add(new BigDecimal[] { passQty, badQty, iwQty, pwQty, qcQty });

					// 任务条码累计已加工数量
					lbUp.setObject("lb_cmp_qty", NumberUtils.add(lb.getNumeric("lb_cmp_qty"), reportQty));
					lbUp.setObject("pass_qty", NumberUtils.add(lb.getNumeric("pass_qty"), passQty));
					lbUp.setObject("iw_qty", NumberUtils.add(lb.getNumeric("iw_qty"), iwQty));
					lbUp.setObject("pw_qty", NumberUtils.add(lb.getNumeric("pw_qty"), pwQty));
					lbUp.setObject("qc_qty", NumberUtils.add(lb.getNumeric("qc_qty"), qcQty));
					lbUp.setObject("ng_qty", NumberUtils.add(lb.getNumeric("ng_qty"), badQty));

					// This first value is replaced below, once lb_job_qty has been recomputed.
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lb.getNumeric("lb_uncmp_qty"), reportQty));

					// 初始化当前条码数量为0
					if (NumberUtils.greater(lb.getNumeric("now_lb_job_qty"), BigDecimal.ZERO)) {
						lbUp.setObject("now_lb_job_qty", 0);
						lbUp.setObject("old_now_lb_job_qty", lb.getObject("now_lb_job_qty"));
					}

					lb.setString("mo_code", jobDt.getString("mo_code"));
					lb.setString("org_code", jobDt.getString("org_code"));
					// The stored lb row is reloaded only when this job lb is a different lb from
					// the one already loaded.
					if (!lbInfo.getString("lb_code").equals(lb.getString("lb_code"))) {
						lbInfo = checkHelper.checkData("mes_mo_lb_mas", lb, 1);
					}

					// 已经加工完成
					boolean jobEnd = false;
					// 完成：工序已完成或者剩余未执行数量=0
					if (1 == lbInfo.getInt("wp_flow_stat") || NumberUtils.lessEqual(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"))) {
						jobEnd = true;
					}

					// 任务条码未完成数量=任务台数-累计已加工数量(lb_cmp_qty,lb_job_qty)
					if (jobEnd) {
						lbUp.setObject("lb_uncmp_qty", BigDecimal.ZERO);
						newUnCmpQty = NumberUtils.add(newUnCmpQty, lb.getNumeric("lb_uncmp_qty"));
					} else {
						newUnCmpQty = NumberUtils.add(newUnCmpQty, reportQty);
					}

					if (jobEnd) {
						lbUp.setObject("lb_job_stat", 3);
					} else {
						lbUp.setObject("lb_job_stat", 2);
					}

					if (jobEnd) {
						lbUp.setObject("real_etime", curDate);
						lbUp.setObject("old_real_etime", lb.getObject("real_etime"));
					}

					lbUp.setObject("old_lb_cmp_qty", lb.getObject("lb_cmp_qty"));
					lbUp.setObject("old_pass_qty", lb.getObject("pass_qty"));
					lbUp.setObject("old_iw_qty", lb.getObject("iw_qty"));
					lbUp.setObject("old_pw_qty", lb.getObject("pw_qty"));
					lbUp.setObject("old_qc_qty", lb.getObject("qc_qty"));
					lbUp.setObject("old_ng_qty", lb.getObject("ng_qty"));
					lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
					lbUp.setObject("old_lb_job_stat", lb.getObject("lb_job_stat"));
					lbUp.setObject("old_real_stime", lb.getObject("real_stime"));
					lbUp.setObject("old_lb_code", lb.getObject("lb_code"));
					lbUp.setObject("old_mo_job_dt_code", lb.getObject("mo_job_dt_code"));
					lbUp.setObject("old_org_code", lb.getObject("org_code"));

					// 重新计算任务条码数量
					BigDecimal ngQtyTemp = lb.getNumeric("ng_qty");
					BigDecimal iwQtyTemp = lb.getNumeric("iw_qty");
					BigDecimal pwQtyTemp = lb.getNumeric("pw_qty");
					BigDecimal lbQtyTemp = lbInfo.getNumeric("lb_qty");
					if (params.existsAndNotEmpty("old_lb_info")) {
						DataRow oldLbInfo = params.getObject("old_lb_info", DataRow.class);
						lbQtyTemp = oldLbInfo.getNumeric("lb_qty");
					}
					BigDecimal lbJobQty = NumberUtils.add(new BigDecimal[] { lbQtyTemp, pwQtyTemp, iwQtyTemp, ngQtyTemp });
					lbUp.setObject("old_lb_job_qty", lb.getObject("lb_job_qty"));
					lbUp.setObject("lb_job_qty", lbJobQty);
					lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
					BigDecimal lbCmpQty = lbUp.getNumeric("lb_cmp_qty");
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lbJobQty, lbCmpQty));
					// A copy of the last job lb update is kept so that the detail's job_qty can
					// follow the change in lb_job_qty below.
					masMoJobDtTemp = new DataRowImpl();
					masMoJobDtTemp.addAll(lbUp);

					masMoJobLb.add(lbUp);

				}
				// Runs before the job lb updates are written, so it sees the stored lb_job_stat
				// values rather than the ones just computed.
				String lbSql = "select 1 from mas_mo_job_lb where mo_job_dt_code=:mo_job_dt_code\n" + " and org_code=:org_code and lb_job_stat <> 3 ";
				if (!masterDaoHelper.hasData(lbSql, jobDt)) {
					isFinish = "y";
				}
			} else {

				if (NumberUtils.lessEqual(jobDt.getNumeric("uncmp_qty"), jobReportQty)) {
					isFinish = "y";
				}
			}

			// 更新mas_mo_job_dt的数据
			DataRow jobUp = new DataRowImpl();
			jobUp.setObject("cmp_qty", NumberUtils.add(jobDt.getNumeric("cmp_qty"), jobReportQty));
			// With per-lb tracking, uncmp_qty falls by the summed per-lb amounts. Otherwise it
			// falls by the reported total.
			if (jobDt.exists("cur_job_lb") && "y".equals(moInfo.getString("use_job_lb")) && !wpInfo.getString("is_tf_lb").equals("y")
					&& 2 != wpInfo.getInt("wp_kind")) {
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), newUnCmpQty));
			} else {
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), jobReportQty));
			}
			jobUp.setObject("pass_qty", NumberUtils.add(jobDt.getNumeric("pass_qty"), jobPassQty));
			jobUp.setObject("ng_qty", NumberUtils.add(jobDt.getNumeric("ng_qty"), jobBadQty));
			jobUp.setObject("iw_qty", NumberUtils.add(jobDt.getNumeric("iw_qty"), jobIwQty));
			jobUp.setObject("pw_qty", NumberUtils.add(jobDt.getNumeric("pw_qty"), jobPwQty));
			jobUp.setObject("qc_qty", NumberUtils.add(jobDt.getNumeric("qc_qty"), jobQcQty));

			if (jobDt.existsAndIsEmpty("real_stime")) {
				jobUp.setObject("real_stime", curDate);
				jobUp.setObject("old_real_stime", jobDt.getObject("real_stime"));
				jobUp.setObject("job_dt_stat", 3);
				jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
			}

			if ("y".equals(isFinish)) {
				jobUp.setObject("real_etime", curDate);
				jobUp.setObject("old_real_etime", jobDt.getObject("real_etime"));
				jobUp.setObject("job_dt_stat", 4);
				jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
			}

			jobUp.setObject("old_cmp_qty", jobDt.getObject("cmp_qty"));
			jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
			jobUp.setObject("old_pass_qty", jobDt.getObject("pass_qty"));
			jobUp.setObject("old_ng_qty", jobDt.getNumeric("ng_qty"));
			jobUp.setObject("old_iw_qty", jobDt.getNumeric("iw_qty"));
			jobUp.setObject("old_pw_qty", jobDt.getNumeric("pw_qty"));
			jobUp.setObject("old_qc_qty", jobDt.getNumeric("qc_qty"));
			jobUp.setObject("old_now_job_qty", jobDt.getObject("now_job_qty"));

			jobUp.setObject("old_mo_job_dt_code", jobDt.getObject("mo_job_dt_code"));
			jobUp.setObject("old_org_code", jobDt.getObject("org_code"));
			// After per-lb updates, job_qty shifts by the drop in lb_job_qty and uncmp_qty is
			// recomputed from it. Example: job_qty 100, old 13 and new 12 give 99; with cmp_qty
			// 45, uncmp_qty is 54.
			if (null != masMoJobDtTemp) {
				BigDecimal jobQty = jobDt.getNumeric("job_qty");
				if (masMoJobDtTemp.existsAndNotEmpty("lb_job_qty")) {
					BigDecimal oldLbJobQty = masMoJobDtTemp.getNumeric("old_lb_job_qty");
					BigDecimal lbJobQty = masMoJobDtTemp.getNumeric("lb_job_qty");
					jobUp.setObject("old_job_qty", jobQty);
					jobUp.setObject("job_qty", NumberUtils.subtract(jobQty, NumberUtils.subtract(oldLbJobQty, lbJobQty)));
				}
				BigDecimal cmpQty = jobUp.getNumeric("cmp_qty");
				BigDecimal tempJobQty = jobUp.notExistsOrIsEmpty("job_qty") ? jobDt.getNumeric("job_qty") : jobUp.getNumeric("job_qty");
				jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(tempJobQty, cmpQty));
			}

			// 非批量执行时：上次为开工（非复测工序），扣减开工时记录的当前作业数量
			if (!params.existsAndNotEmpty("is_bat_exec") || !"y".equals(params.getString("is_bat_exec"))) {

				if (params.existsAndNotEmpty("last_current_lb_log")) {
					DataTable lastCurrentLbLog = params.getObject("last_current_lb_log", DataTable.class);
					if (lastCurrentLbLog.size() >= 1) {
						DataRow dataRow = lastCurrentLbLog.get(0);
						boolean isNormalLbWork = 1 == dataRow.getInt("lb_work_type") && wpInfo.existsAndNotEmpty("is_retest")
								&& "n".equals(wpInfo.getString("is_retest"));
						if (isNormalLbWork) {
							BigDecimal tempQty = dataRow.existsAndNotEmpty("start_job_qty") ? dataRow.getNumeric("start_job_qty") : nowJobQty;

							BigDecimal nowJobQty1 = jobDt.getNumeric("now_job_qty");
							jobUp.setObject("old_now_job_qty", nowJobQty1);
							BigDecimal qty = NumberUtils.subtract(jobDt.getNumeric("now_job_qty"), tempQty);
							qty = NumberUtils.greater(qty, BigDecimal.ZERO) ? qty : BigDecimal.ZERO;
							jobUp.setObject("now_job_qty", qty);
						}
					}
				}
			}

			// 更新mas_mo_job的数据：
			DataRow job = new DataRowImpl();
			DataRow jobInfo = jobDt.getObject("job_info", DataRow.class);

			// In batch mode the first lb adds the detail row with now_job_qty reduced by its
			// lb_qty. Later lbs fold into that row: cmp_qty goes up and uncmp_qty and now_job_qty
			// go down by each lb_qty, and pass and ng accumulate. Example: uncmp_qty 20 after the
			// first lb and a second lb of 4 give 16. Stat 4 follows when uncmp_qty reaches 0 or
			// below.
			if (params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
				if (masMoJobDt.size() == 0) {
					// 当前数量要减去当前条码的数量
					BigDecimal qty = NumberUtils.subtract(jobDt.getNumeric("now_job_qty"), lbInfo.getNumeric("lb_qty"));
					qty = NumberUtils.lessEqual(qty, BigDecimal.ZERO) ? BigDecimal.ZERO : qty;
					jobUp.setObject("now_job_qty", qty);
					masMoJobDt.add(jobUp);
				} else {
					DataRow dataRow = masMoJobDt.get(0);
					dataRow.setObject("cmp_qty", NumberUtils.add(dataRow.getNumeric("cmp_qty"), lbInfo.getNumeric("lb_qty")));
					dataRow.setObject("uncmp_qty", NumberUtils.subtract(dataRow.getNumeric("uncmp_qty"), lbInfo.getNumeric("lb_qty")));
					BigDecimal qty = NumberUtils.subtract(dataRow.getNumeric("now_job_qty"), lbInfo.getNumeric("lb_qty"));
					qty = NumberUtils.lessEqual(qty, BigDecimal.ZERO) ? BigDecimal.ZERO : qty;
					dataRow.setObject("now_job_qty", qty);
					dataRow.setObject("pass_qty", NumberUtils.add(dataRow.getNumeric("pass_qty"), jobPassQty));
					dataRow.setObject("ng_qty", NumberUtils.add(dataRow.getNumeric("ng_qty"), jobBadQty));
					if (NumberUtils.lessEqual(dataRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
						dataRow.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
						dataRow.setObject("job_dt_stat", 4);
					}
				}
			} else {
				masMoJobDt.add(jobUp);
			}

			// The header is queued for update only when it closes here or gets its first
			// real_stime.
			String isUpdate = "n";
			if ("y".equals(isFinish)) {
				String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n" + " and org_code=:org_code and job_dt_stat in (1,2,3) ";
				if (!masterDaoHelper.hasData(dtSql, jobDt)) {
					job.setObject("mo_job_stat", 3);
					job.setObject("old_mo_job_stat", 2);
					job.setObject("real_etime", curDate);
					job.setObject("old_real_etime", jobInfo.getObject("real_etime"));
					isUpdate = "y";
				}
			}

			if (jobInfo.existsAndIsEmpty("real_stime")) {
				job.setObject("real_stime", curDate);
				job.setObject("old_real_stime", jobInfo.getObject("real_stime"));
				isUpdate = "y";
			}

			if ("y".equals(isUpdate)) {
				job.setObject("old_org_code", jobInfo.getObject("org_code"));
				job.setObject("old_mo_job_code", jobInfo.getObject("mo_job_code"));
				masMoJob.add(job);
			}

			// 延迟到保存完成后，处理已完成状态的任务
			String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n" + " and org_code=:org_code and job_dt_stat in (1,2,3) ";
			DataRow t = new DataRowImpl();
			t.addAll(jobDt, new String[] { "org_code", "mo_job_code" });
			if (jobInfo.existsAndIsEmpty("real_stime")) {
				t.setObject("real_stime", curDate);
				t.setObject("old_real_stime", jobInfo.getObject("real_stime"));
			}
			t.setObject("old_org_code", jobInfo.getObject("org_code"));
			t.setObject("old_mo_job_code", jobInfo.getObject("mo_job_code"));
			row.setObject("mas_mo_job_sql", dtSql);
			row.setObject("mas_mo_job_sql_hd", t);

		}

		// Any queued detail whose uncmp_qty is at most 0 is marked stat 4 with the current server
		// time, covering the batch totals built above.
		if (!masMoJobDt.isEmpty()) {
			for (DataRow dataRow : masMoJobDt) {
				BigDecimal uncmpQty = dataRow.getNumeric("uncmp_qty");
				if (NumberUtils.lessEqual(uncmpQty, BigDecimal.ZERO)) {
					dataRow.setObject("real_etime", masterDaoHelper.getServerDateTime());
					dataRow.setObject("job_dt_stat", 4);
				}
			}
		}
	}

	/**
	 * Builds a one-row job_list from job_dt_info for saveJobBoxLb. It sets params mo_job_dt_code
	 * and job_info, checks the scanned quantity, and copies the reported quantities onto the job
	 * lb and job rows.
	 */
	private void disLbSaveJobBoxLb(DataRow params) {
		DataRow jobInfo = params.getObject("job_dt_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		params.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));

		DataRow job = checkHelper.checkData("mas_mo_job", jobInfo, 1);
		params.setObject("job_info", job);

		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);

		// The quantity check applies to mas_wp_rs 3, lb_work_type 2 and scan_lb_code "n", and
		// needs old_lb_info. newLbQty is wp_pass_qty plus cur_report_qty. Example with old lb_qty
		// 10: 6+5=11 always fails, 6+3=9 fails when batch is "n", and 10 passes.
		boolean flagA = params.existsAndNotEmpty("mas_wp_rs") && 3 == params.getInt("mas_wp_rs");
		if (params.exists("lb_work_type") && flagA && 2 == params.getInt("lb_work_type") && params.existsAndNotEmpty("scan_lb_code")
				&& "n".equals(params.getString("scan_lb_code"))) {
			BigDecimal newLbQty = NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"), params.getNumeric("cur_report_qty"));
			DataRow oldLbInfo = params.getObject("old_lb_info", DataRow.class);
			if (NumberUtils.greater(newLbQty, oldLbInfo.getNumeric("lb_qty"))) {
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0199", params.getString("lb_code"), newLbQty, oldLbInfo.getString("lb_qty")));
			}

			if (NumberUtils.less(newLbQty, oldLbInfo.getNumeric("lb_qty"))) {
				if ("n".equals(params.getString("batch"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("mas.msg.0199", params.getString("lb_code"), newLbQty, oldLbInfo.getString("lb_qty")));
				}
			}
		}

		DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
		DataRow lbRow = curLbs.get(0);
		// The first cur_lbs row is tagged with this job detail code.
		lbRow.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));
		DataRow jobDt = new DataRowImpl();
		jobDt.addAll(jobInfo);

		DataTable table = new DataTable();
		DataRow jobLb = null;
		// The job lb row comes from job_lb_info when present, otherwise lb_info itself, so
		// quantities written below land on that row.
		if (params.exists("job_lb_info")) {
			jobLb = params.getObject("job_lb_info", DataRow.class);
		} else {
			jobLb = params.getObject("lb_info", DataRow.class);
		}

		// 报工时设置上报数量
		if ((params.notExistsOrIsEmpty("lb_work_type") || params.getInt("lb_work_type") == 2) && params.existsAndNotEmpty("lbwp_pass_qty")) {
			jobLb.setObject("lbwp_pass_qty", params.getNumeric("lbwp_pass_qty"));
			jobLb.setObject("lbwp_iw_qty", params.getNumeric("lbwp_iw_qty"));
			jobLb.setObject("lbwp_pw_qty", params.getNumeric("lbwp_pw_qty"));
			jobLb.setObject("lbwp_bad_qty", params.getNumeric("lbwp_bad_qty"));
			jobLb.setObject("lbwp_qc_qty", 0);

			jobDt.setObject("lbwp_pass_qty", params.getNumeric("lbwp_pass_qty"));
			jobDt.setObject("lbwp_iw_qty", params.getNumeric("lbwp_iw_qty"));
			jobDt.setObject("lbwp_pw_qty", params.getNumeric("lbwp_pw_qty"));
			jobDt.setObject("lbwp_bad_qty", params.getNumeric("lbwp_bad_qty"));
			jobDt.setObject("lbwp_qc_qty", 0);
			BigDecimal jobQty = NumberUtils.add(new BigDecimal[] { params.getNumeric("lbwp_pass_qty"), params.getNumeric("lbwp_iw_qty"),
					params.getNumeric("lbwp_pw_qty"), params.getNumeric("lbwp_bad_qty") });
			jobDt.setObject("lbwp_now_job_qty", jobQty);
		}

		table.add((DataRowImpl) jobLb);
		jobDt.setObject("job_lb", table);

		// cur_job_lb is attached, which turns on per-lb tracking in saveJobBoxLb, only for
		// use_job_lb "y", mo_job_type 1, a non-tf wp and wp_kind other than 2.
		if ("y".equals(moInfo.getString("use_job_lb")) && job.getInt("mo_job_type") == 1 && !wpInfo.getString("is_tf_lb").equals("y")
				&& 2 != wpInfo.getInt("wp_kind")) {
			jobDt.setObject("cur_job_lb", table);
		}

		// 当前条码数量
		jobDt.setNumeric("now_work_num", lbInfo.getNumeric("lb_qty"));
		jobDt.setObject("job_info", job);
		jobDt.setObject("mo_info", moInfo);

		// job_list is replaced on each call, so a batch loop processes one lb's job row at a time.
		DataTable allJob = new DataTable();
		allJob.add((DataRowImpl) jobDt);
		params.setObject("job_list", allJob);
	}

	/**
	 * In batch mode several lbs are handled one by one. lb_info becomes each lb_lists row, its job
	 * lb row is looked up in job_lb_list by lb_code, and its full lb_qty is reported as pass
	 * (mas_wp_rs 1) or as bad. The job_list is then built and saved into the shared lists, and
	 * lb_info is restored from a copy at the end.
	 */
	private void disBatExecJobBoxLbEx(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		boolean lbListEmpty = params.notExistsOrIsEmpty("lb_list");
		boolean lbListSingle = params.existsAndNotEmpty("lb_list") && params.getObject("lb_list", List.class).size() == 1;
		if (lbListEmpty || lbListSingle) {
			// 单条码
			disLbSaveJobBoxLb(params);
			saveJobBoxLb(params);
		} else {
			DataRow lbInfo = params.getObject("lb_info", DataRow.class);
			DataRow oldLbInfo = new DataRowImpl();
			oldLbInfo.addAll(lbInfo);
			DataTable lbList = params.getObject("lb_lists", DataTable.class);
			DataTable jobLbInfos = params.getObject("job_lb_list", DataTable.class);
			for (DataRowImpl lbTemp : lbList.getRows()) {
				String lbCode = lbTemp.getString("lb_code");
				DataTable list = BsUtils.commonKey(jobLbInfos, "lb_code", lbCode, "lb_code", true);
				params.setObject("lb_info", lbTemp);
				if (list.isNotEmpty()) {
					params.setObject("job_lb_info", list.get(0));
					if (1 == params.getInt("mas_wp_rs")) {
						params.setObject("lbwp_pass_qty", lbTemp.getObject("lb_qty"));
					} else {
						params.setObject("lbwp_bad_qty", lbTemp.getObject("lb_qty"));
					}
				}
				disLbSaveJobBoxLb(params);
				saveJobBoxLb(params);
			}
			params.setObject("lb_info", oldLbInfo);
		}
	}

	/**
	 * Creates "row" if needed and puts fresh job lists under keys that differ from the start
	 * lists, so both can share one row.
	 */
	private void beforeSaveJobBoxLb(DataRow params) {
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		List<DataRow> masMoJobLb = new ArrayList<>();
		List<DataRow> masMoJobDt = new ArrayList<>();
		List<DataRow> masMoJob = new ArrayList<>();
		DataRow row = params.getObject("row", DataRow.class);
		row.setObject("mas_mo_job_lb", masMoJobLb);
		row.setObject("mas_mo_job_dt", masMoJobDt);
		row.setObject("mas_mo_job", masMoJob);
	}

	/**
	 * 
	* @title: setJobReportWorkExHtml
	* @description: 组装上报记录
	 */
	private void setJobReportWorkExHtml(DataRow params) {
		// lb_list
		boolean lbListEmpty = params.notExistsOrIsEmpty("lb_list");
		// A single lb is reloaded from mes_mo_lb (check type 1) and one DataRow goes to
		// lb_report_info. Several lbs give a DataTable with a record per lb_lists row, each using
		// the same reported quantities from params.
		boolean lbListSingle = params.existsAndNotEmpty("lb_list") && params.getObject("lb_list", List.class).size() == 1;
		if (lbListEmpty || lbListSingle) {
			DataRow lbInfo = params.getObject("lb_info", DataRow.class);
			DataRow t = new DataRowImpl();
			t.setObject("org_code", lbInfo.getObject("org_code"));
			t.setObject("mo_code", lbInfo.getObject("mo_code"));
			t.setObject("lb_code", lbInfo.getObject("lb_code"));
			t.setObject("model_code", "mes_mo_lb");
			t.setLong("check_type", 1);
			DataRow lbHd = checkHelper.checkData(t);
			DataRow lbReport = setJobReportWorkExHtmlEx(params, lbHd);
			params.setObject("lb_report_info", lbReport);
		} else {
			DataTable lbList = params.getObject("lb_lists", DataTable.class);
			DataTable lbReportInfos = new DataTable();
			for (DataRowImpl lbTemp : lbList.getRows()) {
				DataRow lbReport = setJobReportWorkExHtmlEx(params, lbTemp);
				lbReportInfos.add((DataRowImpl) lbReport);
			}
			params.setObject("lb_report_info", lbReportInfos);
		}

	}

	/**
	 * Builds one report record like reportWork does. The lb's stored lbwp_pbdate is the start, now
	 * is the end, lack_qty comes from mes_mo_lbwp_mas_hd when present, and lb_qty is replaced by
	 * the sum of pass, iw, pw, bad and lack.
	 */
	private DataRow setJobReportWorkExHtmlEx(DataRow params, DataRow lbInfo) {
		Date curDate = masterDaoHelper.getServerDateTime();

		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);

		// 上报记录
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
		lbReport.setObject("lbwp_pbdate", lbInfo.getObject("lbwp_pbdate"));
		lbReport.setObject("lbwp_pedate", curDate);
		lbReport.setDate("op_date", curDate);
		lbReport.setString("op_user_code", requestHelper.getUser().getUserCode());
		lbReport.setString("op_user_name", requestHelper.getUser().getUserName());

		if (params.existsAndNotEmpty("mo_job_dt_code")) {
			lbReport.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		}

		if (params.existsAndNotEmpty("heat_lotno")) {
			lbReport.setString("heat_lotno", params.getString("heat_lotno"));
		}

		lbReport.setObject("lack_qty", 0);
		if (params.existsAndNotEmpty("mes_mo_lbwp_mas_hd")) {
			DataRow mesMoLbwpMasHd = params.getObject("mes_mo_lbwp_mas_hd", DataRow.class);
			lbReport.setObject("lack_qty", mesMoLbwpMasHd.getObject("lack_qty"));
		}

		BigDecimal sumQty = NumberUtils.add(new BigDecimal[] { params.getNumeric("lbwp_pass_qty"), lbReport.getNumeric("lbwp_iw_qty"),
				lbReport.getNumeric("lbwp_pw_qty"), lbReport.getNumeric("lbwp_bad_qty"), lbReport.getNumeric("lack_qty") });
		lbReport.setObject("lb_qty", sumQty);
		if (lbInfo.existsAndNotEmpty("lb_grp") && params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
			lbReport.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		}

		return lbReport;
	}

	// 批号自动生成
	private void checkHeatLotno(DataRow params) {
		// Same rule as in reportWork. masp0013 equal to 1 sets heat_lotno to dev_code followed by
		// a generated MAS_HEAT_LOTNO code, and any other value keeps the given heat_lotno.
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		int masp0013 = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0013", true);
		if (1 == masp0013) {
			DataRow code = new DataRowImpl();
			code.setString("org_code", params.getString("org_code"));
			code.setString("dn_rule_code", "MAS_HEAT_LOTNO");
			String lotCode = params.getString("dev_code") + bsService.createCode(code);
			params.setString("heat_lotno", lotCode);
		}
	}

	private void saveReportWorkExParams(DataRow params) {
		// The extended report requires org_code, mo_code and wp_code.
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "wp_code" }, 3);
	}

}
