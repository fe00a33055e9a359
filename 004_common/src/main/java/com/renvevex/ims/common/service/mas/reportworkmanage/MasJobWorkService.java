/*
 * Checks production reports against dispatched work-order tasks and books them, passing all state
 * through one mutable params DataRow. checkJob and checkJobStartWork validate the scanned batch,
 * then either verify a given task code (checkStartJob) or search for a fitting open task
 * (searchStartJob); both paths leave the chosen task in job_dt_info. checkJob then builds a
 * one-entry job_list carrying the quantities to report, while jobBoxLbCheck builds job_list for a
 * scan of many batches instead. jobBoxLbEx consumes job_list: beforeSaveJobBoxLb creates
 * pending-update lists under params.row, saveJobBoxLb fills them per task and batch, and
 * afterSaveJobBoxLb writes them, so these must run in that order within one transaction.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, messageHelper, masterDaoHelper and requestHelper are not declared here and come
 * from BaseService. No method returns its findings; each reads and writes keys on the caller's
 * params row, so a later call depends on keys an earlier one left, such as job_dt_info, lb_list,
 * job_lb_info, job_lb_list and the scratch row.
 */
public class MasJobWorkService extends BaseService {

	/**
	 * Turns stored code values (mo_job_type, job_dt_stat) into display names for error messages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Reads per-phase parameters; checkJob uses it for masp0008, which decides whether an
	 * inspection report also records an in-process quantity.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * 自动派单
	 * 
	 * @param params
	 */
	public void checkJob(DataRow params) {

		// Entry for a single-batch report. It checks org_code, mo_code, wp_code, lb_code and
		// batch, and expects mo_info, wp_info and cur_lbs to be in params already. It does nothing
		// when the order's use_job flag is not "y"; otherwise it picks the task, runs the quantity
		// checks and leaves job_list with one task row whose job_lb table holds the batch to
		// report, ready for jobBoxLbEx.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "lb_code", "batch" }, 3);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		if (!"y".equals(moInfo.getString("use_job"))) {
			return;
		}

		// A caller may supply the task as a whole row in mo_job_dt_info; its code is copied to
		// mo_job_dt_code so the branch below verifies that task instead of searching for one.
		if (params.existsAndNotEmpty("mo_job_dt_info")) {
			DataRow jobDtInfo = params.getObject("mo_job_dt_info", DataRow.class);
			params.setObject("mo_job_dt_code", jobDtInfo.getObject("mo_job_dt_code"));
		}

		// 验证及获取批次数据
		if (params.notExistsOrIsEmpty("lb_list")) {
			// Without lb_list, the batch list gets one entry: lb_info if present, otherwise the
			// mes_mo_lb record loaded for org_code, mo_code and lb_code. A loaded record is also
			// stored as lb_info, because later steps read lb_info directly.
			List<DataRow> lbList = new ArrayList<>();
			if (params.notExistsOrIsEmpty("lb_info")) {

				DataRow in = new DataRowImpl();
				in.setString("model_code", "mes_mo_lb");
				in.addAll(params, new String[] { "org_code", "mo_code" });
				in.setObject("lb_code", params.getString("lb_code"));
				in.setLong("check_type", 1);
				DataRow lbInfo = checkHelper.checkData(in);
				lbList.add(lbInfo);
				params.setObject("lb_info", lbInfo);

			} else {
				DataRow lbInfo = params.getObject("lb_info", DataRow.class);
				lbList.add(lbInfo);
			}
			params.setObject("lb_list", lbList);
		}

		// 检查工单任务
		if (params.existsAndNotEmpty("mo_job_dt_code")) {
			// A known task code is validated against the scan; without one, searchStartJob looks
			// for a matching open task. Either path has to leave job_dt_info set, since the next
			// lines read it straight away.
			checkStartJob(params);
		} else {
			searchStartJob(params);
		}

		// 获取工单任务
		DataRow jobInfo = params.getObject("job_dt_info", DataRow.class);
		params.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));
		// Loads the parent mas_mo_job record of the task; its mo_job_type decides below whether
		// task-batch rows will be updated.
		DataRow job = checkHelper.checkData("mas_mo_job", jobInfo, 1);
		params.setObject("job_info", job);
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);

		// The quantity checks run only when mas_wp_rs is 3, lb_work_type is 2 and scan_lb_code is
		// "n"; any other combination goes straight to building the report rows.
		boolean flagA = params.existsAndNotEmpty("mas_wp_rs") && 3 == params.getInt("mas_wp_rs");
		if (params.exists("lb_work_type") && flagA && 2 == params.getInt("lb_work_type")
				&& params.existsAndNotEmpty("scan_lb_code") && "n".equals(params.getString("scan_lb_code"))) {

			// Example: wp_pass_qty 40 plus cur_report_qty 70 gives 110, which exceeds lb_qty 100
			// and throws mas.msg.0199. With cur_report_qty 50 the total of 90 falls short, which
			// also throws when batch is "n", so a single scan has to bring the batch exactly to
			// lb_qty.
			BigDecimal newLbQty = NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"),
					params.getNumeric("cur_report_qty"));
			// 检测批次是否大于批次数量
			if (NumberUtils.greater(newLbQty, lbInfo.getNumeric("lb_qty"))) {
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0199", new Object[] { params.getString("lb_code"), newLbQty,
								lbInfo.getString("lb_qty") /* 批次号{0}投产数量{1}不能大于批次数量{2} */ }));
			}
			// 单个扫描时，输入的数量小于批次数量时提示
			if (NumberUtils.less(newLbQty, lbInfo.getNumeric("lb_qty")) && "n".equals(params.getString("batch"))) {
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0199", new Object[] { params.getString("lb_code"), newLbQty,
								lbInfo.getString("lb_qty") }));
			}

			// When a task-batch row is known, the reported quantity is capped by that row's
			// lb_uncmp_qty; otherwise it is capped by the task's uncmp_qty.
			if (params.exists("job_lb_info")) {
				DataRow jobLb = params.getObject("job_lb_info", DataRow.class);
				if (NumberUtils.greater(params.getNumeric("cur_report_qty"), jobLb.getNumeric("lb_uncmp_qty"))) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0201",
							new Object[] { params.getString("lb_code"), newLbQty, jobInfo.getString("mo_job_dt_code"),
									jobLb.getString("lb_uncmp_qty")
							/* 批次号{0}投产数量{1}不能大于工单任务{2}批次未完成数{3} */}));
				}
			} else {
				// 判断未完数是否大于工单任务未完数
				if (NumberUtils.greater(params.getNumeric("cur_report_qty"), jobInfo.getNumeric("uncmp_qty"))) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0200",
							new Object[] { params.getString("lb_code"),
									newLbQty, jobInfo.getString("mo_job_dt_code"),
									jobInfo.getString("uncmp_qty")
							/* 批次号{0}投产数量{1}不能大于工单任务{2}未完成数{3} */}));
				}
			}
		}
		// The first cur_lbs row is tagged with the chosen task code, so cur_lbs must be present
		// and non-empty here.
		DataRow lbRow = params.getObject("cur_lbs", DataTable.class).get(0);
		lbRow.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));

		// jobDt is a new row filled from the task row, so the lbwp_* report fields and nested
		// tables set on it below are not set on job_dt_info.
		DataRow jobDt = new DataRowImpl();
		jobDt.addAll(jobInfo);
		DataTable table = new DataTable();
		DataRow jobLb = null;
		// jobLb is the task-batch row when one was found, else lb_info. It is changed in place, so
		// after this method that params entry also carries the report quantities.
		if (params.exists("job_lb_info")) {
			jobLb = params.getObject("job_lb_info", DataRow.class);
		} else {
			jobLb = params.getObject("lb_info", DataRow.class);
		}
		// 报工类型是巡检任务、维修任务时直接按批次数量上报，否则按传入的上报数量
		if (params.notExistsOrIsEmpty("lb_work_type") || params.getInt("lb_work_type") == 2) {
			if (8 == params.getInt("report_work_type")) {
				// 巡检
				jobLb.setObject("lbwp_pass_qty", lbRow.getNumeric("lb_qty"));
				jobLb.setObject("lbwp_iw_qty", 0);
				jobLb.setObject("lbwp_pw_qty", 0);
				jobLb.setObject("lbwp_bad_qty", 0);
				jobLb.setObject("lbwp_qc_qty", 0);
				// masp0008 is read for the order's org and phase. When it is 1, the inspection
				// also records lb_qty as lbwp_now_job_qty; otherwise that quantity is 0.
				int masp0008 = bsPhasePrmService.getInt(moInfo.getString("org_code"),
						moInfo.getString("phase_code"), "masp0008", true);
				if (masp0008 == 1) {
					jobDt.setObject("lbwp_now_job_qty", lbRow.getNumeric("lb_qty"));
				} else {
					jobDt.setObject("lbwp_now_job_qty", 0);
				}
				jobDt.setObject("lbwp_pass_qty", lbRow.getNumeric("lb_qty"));
				jobDt.setObject("lbwp_iw_qty", 0);
				jobDt.setObject("lbwp_pw_qty", 0);
				jobDt.setObject("lbwp_bad_qty", 0);
				jobDt.setObject("lbwp_qc_qty", 0);
			} else if (7 == params.getInt("report_work_type")) {
				// 维修计划
				jobLb.setObject("lbwp_pass_qty", lbRow.getNumeric("lb_qty"));
				jobLb.setObject("lbwp_iw_qty", 0);
				jobLb.setObject("lbwp_pw_qty", 0);
				jobLb.setObject("lbwp_bad_qty", 0);
				jobLb.setObject("lbwp_qc_qty", 0);
				// Repair reports record no in-process quantity.
				jobDt.setObject("lbwp_now_job_qty", 0);

				jobDt.setObject("lbwp_pass_qty", lbRow.getNumeric("lb_qty"));
				jobDt.setObject("lbwp_iw_qty", 0);
				jobDt.setObject("lbwp_pw_qty", 0);
				jobDt.setObject("lbwp_bad_qty", 0);
				jobDt.setObject("lbwp_qc_qty", 0);
			} else {
				// Without lbwp_pass_qty nothing is set here, and jobDt then carries no report
				// quantities.
				if (params.existsAndNotEmpty("lbwp_pass_qty")) {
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
					// lbwp_now_job_qty is the sum of the four reported counts: pass 90, iw 3, pw 2
					// and bad 5 give 100. qc is reported as 0 on this path.
					BigDecimal jobQty = NumberUtils.add(params.getNumeric("lbwp_pass_qty"),
							params.getNumeric("lbwp_iw_qty"), params.getNumeric("lbwp_pw_qty"),
							params.getNumeric("lbwp_bad_qty"));
					jobDt.setObject("lbwp_now_job_qty", jobQty);
				}
			}

		}

		table.add((DataRowImpl) jobLb);

		jobDt.setObject("job_lb", table);
		// cur_job_lb is the key that makes saveJobBoxLb update mas_mo_job_lb rows. It is added
		// only when the order uses task batches (use_job_lb "y"), the task is mo_job_type 1, the
		// operation's is_tf_lb is not "y" and its wp_kind is not 2.
		if ("y".equals(moInfo.getString("use_job_lb")) && job.getInt("mo_job_type") == 1
				&& !wpInfo.getString("is_tf_lb").equals("y") && 2 != wpInfo.getInt("wp_kind")) {
			jobDt.setObject("cur_job_lb", table);
		}

		// now_work_num takes lb_qty from lb_info, even when jobLb is the task-batch row.
		jobDt.setNumeric("now_work_num", lbInfo.getNumeric("lb_qty"));
		jobDt.setObject("job_info", job);
		jobDt.setObject("mo_info", moInfo);

		// On this path job_list holds exactly this one task.
		DataTable allJob = new DataTable();
		allJob.add((DataRowImpl) jobDt);
		params.setObject("job_list", allJob);

	}

	/**
	 * 判断工单任务
	 * 
	 * @param params
	 */
	public void checkStartJob(DataRow params) {
		// 验证参数
		checkStartJobInit(params);
		// 工作单信息
		DataRow jobDtInfo = checkStartJobInfo(params);

		// 相同的检测
		checkStartJobInfoEqNot(params, jobDtInfo);

		// 指定人员的检测
		checkStartJobInfoNmpIsNotEm(params, jobDtInfo);

		// 数量及任务类型的检测
		checkStartJobInfoNmpIsEm(params, jobDtInfo);

		// job_dt_info is stored only after every check has passed, because each check throws
		// BusinessException on failure. checkStartJobInfoNmpIsEm also leaves job_lb_list, possibly
		// job_lb_info, and the totals on row for later steps.
		params.setObject("job_dt_info", jobDtInfo);
	}

	/**
	 * 检测工单任数量是否大于未完数量
	 * 
	 * @param params
	 * @param jobDtInfo
	 */
	private void checkStartJobInfoNmpIsEm(DataRow params, DataRow jobDtInfo) {

		// Checks that the scanned batches fit the given task. queryJobLbList loads the task's
		// batch rows into job_lb_list, disLbList puts t_lb_qty and t_start_job_qty on the scratch
		// row, and the capacity and task-type tests below read those values. lb_list and row must
		// already exist, which checkStartJobInit ensures.
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);
		DataRow row = params.getObject("row", DataRow.class);

		// The order of these two calls matters, because disLbList reads the job_lb_list that
		// queryJobLbList has just stored.
		queryJobLbList(params);
		disLbList(params);

		BigDecimal tStartJobQty = row.getNumeric("t_start_job_qty");
		BigDecimal tLbQty = row.getNumeric("t_lb_qty");
		BigDecimal uncmpQty = jobDtInfo.getNumeric("uncmp_qty");
		BigDecimal nowJobQty = jobDtInfo.getNumeric("now_job_qty");

		// Rejects the report when the batches' remaining quantity exceeds the task's free quantity
		// plus what was already started for it. Example: t_lb_qty 60, uncmp_qty 80, now_job_qty 30
		// and t_start_job_qty 0 give 60 > 50, which throws mas.msg.0197. With 20 already started
		// the limit is 70, and the check passes.
		if (NumberUtils.greater(tLbQty, NumberUtils.add(NumberUtils.subtract(uncmpQty, nowJobQty), tStartJobQty))) {
			// The message quotes the first batch's remaining quantity and the task's free
			// quantity, not the totals compared above.
			BigDecimal num1 = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
			BigDecimal num2 = NumberUtils.subtract(jobDtInfo.getNumeric("uncmp_qty"),
					jobDtInfo.getNumeric("now_job_qty"));
			// 批次未完工数量大于工单任务可用数量
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0197",
					new Object[] { params.getString("lb_code"), num1, params.getString("mo_job_dt_code"), num2 }));

		}

		// The task type has to match the first batch. A batch with isrp_tpwp "y" (commented as a
		// kit task) needs mo_job_type 3, and any other batch needs mo_job_type 1. The message
		// names the task's actual type through columnMapHelper.
		DataRow lbListHd = lbList.get(0);
		if ("y".equals(lbListHd.getString("isrp_tpwp"))) {// 齐套任务
			if (3 == jobDtInfo.getInt("mo_job_type"))
				return;
			throw new BusinessException(
					messageHelper.getAsFormat(
							"mas.msg.0194", /*
											 * 批次{0}不能下达到工单任务{1},该批次对应的任务为{2}
											 */ new Object[] {
													params.getString("lb_code"), params.getString("mo_job_dt_code"),
													columnMapHelper.getColumnValueName("mo_job_type",
															jobDtInfo.getInt("mo_job_type")) }));
		} else {
			if (1 == jobDtInfo.getInt("mo_job_type"))
				return;
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.2129",
					new Object[] { params.getString("lb_code"), wpInfo.getString("wp_code"),
							params.getString("mo_job_dt_code"),
							columnMapHelper.getColumnValueName("mo_job_type", jobDtInfo.getInt("mo_job_type")) }));
		}
	}

	/**
	 * 获取已下达的工单任务
	 * 
	 * @param params
	 * @return
	 */
	private DataTable queryJobLbList(DataRow params) {
		// Loads every mas_mo_job_lb row of the task named by org_code and mo_job_dt_code in params
		// and stores them as job_lb_list. An empty table means the task has no batch rows yet,
		// which switches disLbList to its other branch.
		DataRow row = params.getObject("row", DataRow.class);
		String sql = "select global_id, org_code, mo_job_dt_code, lb_code, lb_job_stat, "
				+ "lb_job_qty, lb_cmp_qty, pass_qty, ng_qty, real_stime, real_etime, remark, "
				+ "created_by, created_date, updated_by, updated_date, lb_uncmp_qty, iw_qty, pw_qty, qc_qty, now_lb_job_qty "
				+ " from mas_mo_job_lb \n" + "where org_code=:org_code and mo_job_dt_code=:mo_job_dt_code ";
		DataTable jobLbList = masterDaoHelper.select(sql, params);
		params.setObject("job_lb_list", jobLbList);
		return jobLbList;
	}

	/**
	 * 工单任务批次数量汇总
	 * 
	 * @param params
	 */
	private void disLbList(DataRow params) {

		// Totals the batches in lb_list against the task. When the task already has batch rows,
		// each batch must be among them with enough lb_uncmp_qty, and the started total follows
		// the running remaining total. When the task has none, each batch's earlier start (a
		// mes_mo_lbwp_sub row with wp_rs 99) must belong to this same task, and its start_job_qty
		// is added. The results go to row.t_lb_qty and row.t_start_job_qty.
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow row = params.getObject("row", DataRow.class);
		BigDecimal tStartJobQty = BigDecimal.ZERO;
		BigDecimal tLbQty = BigDecimal.ZERO;
		List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);

		DataTable jobLbList = params.getObject("job_lb_list", DataTable.class);
		for (DataRowImpl lbListLbInfo : lbList) {

			BigDecimal lbQty = lbListLbInfo.getNumeric("lb_qty");
			BigDecimal passQty = lbListLbInfo.getNumeric("wp_pass_qty");
			// tLbQty adds lb_qty minus wp_pass_qty per batch: a batch of 100 with 40 passed and a
			// batch of 50 with 50 passed give 60 + 0 = 60.
			tLbQty = NumberUtils.subtract(NumberUtils.add(tLbQty, lbQty), passQty);
			if (jobLbList.isNotEmpty()) {
				// 校验批次是否已下达过
				DataRow t = new DataRowImpl();
				t.setObject("lb_code", lbListLbInfo.get("lb_code"));
				t.setObject("mo_job_dt_code", params.getObject("mo_job_dt_code"));

				// checkJobLbListOne throws mas.msg.0204 when the batch has no row under this task.
				DataRow jobLbInfo = checkJobLbListOne(t, jobLbList);
				if (null != jobLbInfo) {
					params.setObject("job_lb_info", jobLbInfo);
					// 未完数量大于传递过来的未完数量
					BigDecimal lbUncmpQty = jobLbInfo.getNumeric("lb_uncmp_qty");
					BigDecimal subtract = NumberUtils.subtract(lbQty, passQty);
					// Example: lb_qty 100 with wp_pass_qty 40 leaves 60; a task-batch lb_uncmp_qty
					// of 50 is smaller and throws mas.msg.2157.
					if (NumberUtils.less(lbUncmpQty, subtract)) {
						// 批次{0}本次报工数量{1}大于工单任务{2}该批次未完工数{3}
						String msg = messageHelper.getAsFormat("mas.msg.2157",
								new Object[] { lbListLbInfo.getString("lb_code"), NumberUtils.toStr(subtract),
										jobLbInfo.getString("mo_job_dt_code"), lbUncmpQty });
						throw new BusinessException(msg);
					}
				}

				// Set to the running tLbQty. The caller's test tLbQty > (uncmp_qty - now_job_qty)
				// + tStartJobQty then fails only when now_job_qty exceeds uncmp_qty.
				tStartJobQty = tLbQty;

			} else {
				// 检测lbwp_id关联的工单任务号判断是否为本次工单任务号
				if (lbListLbInfo.notExistsOrIsEmpty("lbwp_id"))
					continue;
				// Batches without lbwp_id are skipped before this query, and batches without a
				// matching sub row are skipped after it; both add nothing to the started total.
				String sql = "select s.mo_job_dt_code,s.start_job_qty from mes_mo_lbwp_sub s where s.wp_rs =99 and s.lbwp_id =:lbwp_id";
				DataRow t = new DataRowImpl();
				t.setObject("lbwp_id", lbListLbInfo.getObject("lbwp_id"));
				DataRow lbwpInfo = masterDaoHelper.selectOne(sql, t);
				if (null == lbwpInfo)
					continue;

				// A batch already started under a different task cannot be reported on this one,
				// which throws mas.msg.2156.
				if (!params.getString("mo_job_dt_code").equals(lbwpInfo.getString("mo_job_dt_code"))) {
					// 工单任务号{0}已为批次{1}做过任务,不能为工单任务{2}重新做任务
					String msg = messageHelper
							.getAsFormat("mas.msg.2156",
									new Object[] { lbwpInfo.getString("mo_job_dt_code"), lbInfo.getString("lb_code"),
											params.getString("mo_job_dt_code") });
					throw new BusinessException(msg);
				}

				tStartJobQty = NumberUtils.add(tStartJobQty, lbwpInfo.getNumeric("start_job_qty"));
			}
		}
		row.setNumeric("t_start_job_qty", tStartJobQty);
		row.setNumeric("t_lb_qty", tLbQty);
	}

	/**
	 * 获取下达工单任务批次信息
	 * 
	 * @param params
	 */
	private void getJobLbInfo(DataRow params) {
		String jobLbSql = " select global_id, org_code, mo_job_dt_code, lb_code, lb_job_stat, lb_job_qty, "
				+ "lb_cmp_qty, pass_qty, ng_qty, real_stime, real_etime, remark, created_by, "
				+ "created_date, updated_by, updated_date, lb_uncmp_qty, iw_qty, pw_qty, qc_qty, now_lb_job_qty  from  mas_mo_job_lb \n"
				+ "where org_code=:org_code and mo_job_dt_code=:mo_job_dt_code and lb_code=:lb_code \n";

		DataRow jobLb = masterDaoHelper.selectOne(jobLbSql, params);
		if (null != jobLb) {
			params.setObject("job_lb_info", jobLb);
			return;
		}
		throw new BusinessException(messageHelper.getAsFormat("mas.msg.0204",
				new Object[] { params.getString("lb_code"), params.getString("mo_job_dt_code") }/* 批次({0})不能为工单任务({1}) */));
	}

	private DataRow checkJobLbListOne(DataRow lbInfo, DataTable jobLbList) {

		// Returns the first row in jobLbList with the same lb_code. When there is no match it
		// throws mas.msg.0204 naming the batch and the task, so it never returns null.
		String lbCode = lbInfo.getString("lb_code");
		List<DataRowImpl> list = jobLbList.stream().filter(b -> lbCode.equals(b.getString("lb_code"))).collect(Collectors.toList());
		if (list.isEmpty())
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0204",
					new Object[] { lbInfo.getString("lb_code"), lbInfo.getString("mo_job_dt_code") }/* 批次({0})不能为工单任务({1}) */));

		return list.get(0);
	}

	/**
	 * 工单任务指定了人员时，检测当前用户是否为该人员
	 * 
	 * @param params
	 * @param jobDtInfo
	 */
	private void checkStartJobInfoNmpIsNotEm(DataRow params, DataRow jobDtInfo) {
		// Runs only when the task names an employee. The logged-in user's code is looked up in
		// bs_emp for the same org. No row throws mas.msg.0190, and no row whose em_code equals the
		// task's throws mas.msg.0191.
		if (jobDtInfo.existsAndNotEmpty("em_code")) {
			String userCode = requestHelper.getUser().getUserCode();
			DataRow emCheck = new DataRowImpl();
			emCheck.setString("org_code", params.getString("org_code"));
			emCheck.setString("login_user_code", userCode);
			// 验证工单任务的人员和用户关联的人员是否相同
			String lbMasSql = "select em_code,org_code,login_user_code from bs_emp \n "
					+ "where org_code=:org_code and login_user_code=:login_user_code \n";

			DataTable masEmpInfos = masterDaoHelper.select(lbMasSql, emCheck);
			if (masEmpInfos.isEmpty()) {
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0190", new Object[] { userCode }/* 用户{0}的未关联人员 */));
			}
			String emCode = jobDtInfo.getString("em_code");
			// One user may map to several employee rows, and any one match is enough. Rows with an
			// empty em_code are filtered out before the comparison.
			List<DataRowImpl> list = masEmpInfos.stream()
					.filter(b -> b.existsAndNotEmpty("em_code") && b.getString("em_code").equals(emCode))
					.collect(Collectors.toList());
			if (list.isEmpty()) {
				// The message quotes the first linked row's em_code next to the task's em_code.
				String emCode1 = masEmpInfos.get(0).getString("em_code");
				// 当前用户{0}关联的人员代码为{1},该订单任务{2}指定了人员{3}:
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0191", new Object[] { emCheck.getString("login_user_code"),
								emCode1, jobDtInfo.getString("mo_job_dt_code"), jobDtInfo.getString("em_code") }));

			}
		}
	}

	/**
	 * 检测传递过来的参数和已下达工单任务是否相同
	 * 
	 * @param params
	 * @param jobDtInfo
	 */
	private void checkStartJobInfoEqNot(DataRow params, DataRow jobDtInfo) {

		// Each of mo_code, wp_code, wu_code, dev_code, wc_code and team_code that the task fixes
		// has to equal the scanned value; a field the task leaves empty is not checked (see
		// checkSame).
		checkSame(params, jobDtInfo, "mo_code", "mo_job_dt_code", "mo_code");
		checkSame(params, jobDtInfo, "wp_code", "mo_job_dt_code", "wp_code");
		checkSame(params, jobDtInfo, "wu_code", "mo_job_dt_code", "wu_code");
		checkSame(params, jobDtInfo, "dev_code", "mo_job_dt_code", "dev_code");
		checkSame(params, jobDtInfo, "wc_code", "mo_job_dt_code", "wc_code");
		checkSame(params, jobDtInfo, "team_code", "mo_job_dt_code", "team_code");
	}

	/**
	 * @param params
	 * @return
	 */
	private DataRow checkStartJobInfo(DataRow params) {
		// Loads the mas_mo_job_dt row for org_code and mo_job_dt_code through
		// checkHelper.checkData.
		DataRow jobDtParams = new DataRowImpl();
		jobDtParams.setString("model_code", "mas_mo_job_dt");
		// Passes job_dt_stat values 2 and 3 and wp_work_type value 1 under _stat_values_in_ keys,
		// together with check_type 545, as checkData expects them.
		jobDtParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(2, 3));
		jobDtParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
		jobDtParams.setLong("check_type", 545L);
		jobDtParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		jobDtParams.setString("org_code", params.getString("org_code"));
		DataRow dtRow = checkHelper.checkData(jobDtParams);
		return dtRow;
	}

	/**
	 * 验证参数
	 * 
	 * @param params
	 */
	private void checkStartJobInit(DataRow params) {
		// 验证参数
		checkHelper.checkDataRow(params,
				new String[] { "org_code", "mo_code", "wp_code", "lb_code", "lb_work_type" }, 3);

		// Builds a one-entry lb_list the same way checkJob does. Unlike checkJob, this branch does
		// not store a loaded record back as lb_info, which the check on the next statement also
		// requires.
		if (params.notExistsOrIsEmpty("lb_list")) {
			List<DataRow> lbList = new ArrayList<>();
			if (params.notExistsOrIsEmpty("lb_info")) {

				DataRow in = new DataRowImpl();
				in.setString("model_code", "mes_mo_lb");
				in.addAll(params, new String[] { "org_code", "mo_code" });
				in.setObject("lb_code", params.getString("lb_code"));
				in.setLong("check_type", 1);
				DataRow lbInfo = checkHelper.checkData(in);
				lbList.add(lbInfo);

			} else {
				DataRow lbInfo = params.getObject("lb_info", DataRow.class);
				lbList.add(lbInfo);
			}
			params.setObject("lb_list", lbList);
		}
		// Checks batch, lb_list and lb_info only after lb_list is guaranteed to exist.
		checkHelper.checkParams(params, new String[] { "batch", "lb_list", "lb_info" }, 3);
		// 获取临时变量
		if (params.notExistsOrIsEmpty("row")) {
			// row is the scratch DataRow on which disLbList leaves its totals.
			params.setObject("row", new DataRowImpl());
		}
	}

	private void checkSame(DataRow params, DataRow dtRow, String column1, String column2, String column3) {
		// Compares one column of the scanned params with the task row dtRow, and does nothing when
		// dtRow leaves column1 empty. Otherwise col1 is the formatted name and value from params,
		// or the name, a colon and the null label when params lacks the value. col1 must equal
		// col3, the same formatting of dtRow's column3, and column2 (the task code) only feeds
		// mas.msg.0189. Example: task wc_code A with scan B, or with no wc_code scanned, throws.
		if (dtRow.existsAndNotEmpty(column1)) {
			String col1 = "";
			if (params.notExistsOrIsEmpty(column1)) {
				col1 = messageHelper.getColumn(column1) + messageHelper.get("common.colon")
						+ messageHelper.get("common.ui.null");
			} else {
				col1 = checkHelper.getColumnNameAndValue(params, column1);
			}

			// Every caller passes the same column for column1 and column3, so equal values produce
			// identical formatted strings.
			String col2 = checkHelper.getColumnNameAndValue(dtRow, column2);
			String col3 = checkHelper.getColumnNameAndValue(dtRow, column3);
			if (dtRow.existsAndNotEmpty(column3) && !col1.equals(col3)) {
				throw new BusinessException(
						messageHelper.getAsFormat(
								"mas.msg.0189",
								new Object[] { col1 /* 0-物料信息 */, col2 /* 1-工单任务号 */, col3 /* 2-工单任务物料信息 */ }));
			}
		}
	}

	/**
	 * 搜索未完成的工单任务 已弃用
	 * 
	 * @param params
	 */
	@Deprecated
	public void searchStartJobEx(DataRow params) {

		// Older single-query search. Besides org, order, operation type 1, status 2 or 3 and
		// confirmation, it restricts kit batches (isrp_tpwp "y") to mo_job_type 3 tasks on wp_code
		// and all others to mo_job_type 1 tasks on mo_tpwp_id. It also requires free quantity
		// uncmp_qty - now_job_qty of at least the batch's remaining quantity. The first row found
		// becomes job_dt_info and supplies mo_job_dt_code.
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		if (params.notExistsOrIsEmpty("lb_list")) {
			List<DataRow> lbList = new ArrayList<>();
			lbList.add(lbInfo);
			params.setObject("lb_list", lbList);
		}
		DataRow wherePms = new DataRowImpl();
		StringBuilder whereSql = new StringBuilder();
		// Each optional key is bound as null when absent, so every named parameter referenced
		// below exists in wherePms.
		wherePms.setObject("org_code", params.existsAndNotEmpty("org_code") ? params.getObject("org_code") : null);
		wherePms.setObject("mo_code", params.existsAndNotEmpty("mo_code") ? params.getObject("mo_code") : null);
		wherePms.setObject("lb_code", params.existsAndNotEmpty("lb_code") ? params.getObject("lb_code") : null);
		wherePms.setObject("login_user_code",
				params.existsAndNotEmpty("login_user_code") ? params.getObject("login_user_code") : null);
		wherePms.setObject("wp_code", params.existsAndNotEmpty("wp_code") ? params.getObject("wp_code") : null);
		wherePms.setObject("wc_code", params.existsAndNotEmpty("wc_code") ? params.getObject("wc_code") : null);
		wherePms.setObject("team_code", params.existsAndNotEmpty("team_code") ? params.getObject("team_code") : null);
		wherePms.setObject("wu_code", params.existsAndNotEmpty("wu_code") ? params.getObject("wu_code") : null);
		wherePms.setObject("dev_code", params.existsAndNotEmpty("dev_code") ? params.getObject("dev_code") : null);
		wherePms.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

		whereSql.append(" and d.org_code=:org_code \n");
		whereSql.append(" and j.mo_code=:mo_code \n");
		whereSql.append(" and d.wp_work_type =1 \n");
		if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
			whereSql.append(" and d.wp_code =:wp_code \n");
			whereSql.append(" and j.mo_job_type =3 \n");
		} else {
			whereSql.append(" and d.mo_tpwp_id =:mo_tpwp_id \n");
			whereSql.append(" and j.mo_job_type =1 \n");
		}
		whereSql.append(" and d.job_dt_stat  in (2,3) and d.is_job_cfm ='y' \n");
		// An optional field given in params matches tasks that leave it null or equal it; when it
		// is not given, only tasks with it null match. login_user_code narrows the search only
		// when given.
		if (params.existsAndNotEmpty("wc_code")) {
			whereSql.append(" and (d.wc_code is null or d.wc_code =:wc_code) \n");
		} else {
			whereSql.append(" and d.wc_code is null \n");
		}

		if (params.existsAndNotEmpty("team_code")) {
			whereSql.append(" and (d.team_code is null or d.team_code =:team_code) \n");
		} else {
			whereSql.append(" and d.team_code is null \n");
		}
		if (params.existsAndNotEmpty("wu_code")) {
			whereSql.append(" and (d.wu_code is null or d.wu_code =:wu_code) \n");
		} else {
			whereSql.append(" and d.wu_code is null \n");
		}
		if (params.existsAndNotEmpty("dev_code")) {
			whereSql.append(" and (d.dev_code is null or d.dev_code =:dev_code) \n");
		} else {
			whereSql.append(" and d.dev_code is null \n");
		}
		if (params.existsAndNotEmpty("login_user_code")) {
			whereSql.append(" and (d.em_code is null or be.login_user_code=:login_user_code) \n");
		}
		// cur_job_qty is the batch's remaining quantity: lb_qty 100 with 40 passed needs a task
		// with at least 60 free.
		wherePms.setNumeric("cur_job_qty",
				NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty")));
		whereSql.append("and d.uncmp_qty-d.now_job_qty >=:cur_job_qty \n");
		// 为派工批次添加的限制
		if ("y".equals(moInfo.getString("use_job_lb")) && !wpInfo.getString("is_tf_lb").equals("y")
				&& wpInfo.getInt("wp_kind") != 2) {
			// For orders using task batches, a task qualifies only if it has an open row for this
			// batch (lb_uncmp_qty > 0, lb_job_stat 1 or 2); otherwise only tasks without any batch
			// rows qualify.
			whereSql.append("and exists(select 1 from mas_mo_job_lb where org_code = d.org_code and ");
			whereSql.append(" mo_job_dt_code = d.mo_job_dt_code and lb_code=:lb_code and lb_uncmp_qty > 0 \n");
			whereSql.append(" and lb_job_stat in (1,2) ) \n");
		} else {
			whereSql.append("and not exists(select 1 from mas_mo_job_lb where org_code = d.org_code and ");
			whereSql.append(" mo_job_dt_code = d.mo_job_dt_code ) \n");
		}
		String jobSql = "select d.*,j.mo_code,j.mo_job_type,j.job_audit_stat,j.mo_job_stat,\n"
				+ "bs_wc.wc_name,bs_team.team_name,bs_wu.wu_name,bs_dev.dev_name\n "
				+ "from mas_mo_job_dt d\nleft join mas_mo_job j on d.mo_job_code=j.mo_job_code "
				+ "and d.org_code = j.org_code \nleft join bs_wc on d.org_code = bs_wc.org_code "
				+ "and d.wc_code = bs_wc.wc_code \nleft join bs_team on d.org_code = bs_team.org_code "
				+ "and d.team_code = bs_team.team_code \nleft join bs_wu on d.wu_code = bs_wu.wu_code "
				+ "and d.org_code = bs_wu.org_code \nleft join bs_dev on d.dev_code = bs_dev.dev_code "
				+ "and d.org_code = bs_dev.org_code \nleft join bs_emp be on be.em_code =d.em_code and d.org_code =be.org_code \n "
				+ "where 1=1 " + whereSql;
		// No qualifying task throws mas.msg.0193 naming the batch.
		DataTable jobTable = masterDaoHelper.select(jobSql, wherePms);
		if (jobTable.isEmpty()) {
			// 没有找到应该已下达的任务批次({0})
			throw new BusinessException(
					messageHelper.getAsFormat("mas.msg.0193", new Object[] { lbInfo.getString("lb_code") }));
		}
		params.setObject("job_dt_info", jobTable.get(0));
		params.setObject("mo_job_dt_code", jobTable.get(0).getObject("mo_job_dt_code"));

		// After the task is chosen, its batch rows are loaded and, for plain batches of task-batch
		// orders, validated against the scan.
		queryJobLbListLb(params);

		getSearchStartJobJobLbInfo(params);
	}

	public void searchStartJob(DataRow params) {
		// Search path used when no task code is given. It builds lb_list, totals the remaining
		// quantity into t_job_qty, and then either resolves the task through the batch's own
		// task-batch row (when checkSearchStartJobMo allows) or lists candidate tasks for the
		// operation.
		searchStartJobParams(params);
		List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);
		DataRowImpl lbInfo = lbList.get(0);
		// 获取所有批次的数量
		getTjobQty(params);

		boolean flagY = checkSearchStartJobMo(params);
		// job_lb_list is reset to an empty table, so it stays empty unless getJobLbList fills it
		// below; disBatExecJobBoxLbEx reads it later.
		params.setObject("job_lb_list", new DataTable());
		if (flagY) {
			// 获取工单任务
			getJobDtInfo(params);

			getJobLbList(params, lbInfo);
		} else {

			getAllJobDtList(params, lbInfo);
			// getAllJobDtList sets job_dt_info only when exactly one candidate exists. With
			// several, getAllJobList picks one with a stricter query and the method returns
			// without the checks below, because that query already filters on confirmation, free
			// quantity, employee and the wc/team/wu/dev fields.
			if (params.notExistsOrIsEmpty("job_dt_info")) {
				getAllJobList(params, lbInfo);
				return;
			}

		}
		checkSearchStartJob(params, lbInfo);
	}

	private void checkSearchStartJob(DataRow params, DataRowImpl lbInfo) {

		// Final checks for a task found by searching: capacity, confirmation, the optional fields
		// and the named employee.
		List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);

		DataRow jobDtInfo = params.getObject("job_dt_info", DataRow.class);

		// Free quantity is uncmp_qty minus now_job_qty. Example: t_job_qty 60 against uncmp_qty
		// 100 and now_job_qty 50 gives 60 > 50 and throws: mas.msg.2169 for one batch, or
		// mas.msg.2170 with the batch group lb_grp for several.
		BigDecimal tJobQty = params.getNumeric("t_job_qty");
		BigDecimal qty1 = NumberUtils.subtract(jobDtInfo.getNumeric("uncmp_qty"),
				jobDtInfo.getNumeric("now_job_qty"));
		boolean b = NumberUtils.greater(tJobQty, qty1);
		if (b) {
			if (lbList.size() == 1) {
				// "批次({0})数量({1})大于工单任务({2})的未完工待做数量({3})"
				String msg = messageHelper.getAsFormat("mas.msg.2169",
						new Object[] { lbInfo.getString("lb_code"), NumberUtils.toStr(tJobQty),
								jobDtInfo.getString("mo_job_dt_code"), NumberUtils.toStr(qty1) });
				throw new BusinessException(msg);
			} else {
				// 批次工序{0},总报工数量{1}大于工单任务{2}的未完工待做数量{3}
				String msg = messageHelper.getAsFormat("mas.msg.2170",
						new Object[] { lbInfo.getString("lb_grp"), NumberUtils.toStr(tJobQty),
								jobDtInfo.getString("mo_job_dt_code"), NumberUtils.toStr(qty1) });
				throw new BusinessException(msg);
			}
		}

		// 验证该任务是否确认
		if ("n".equals(jobDtInfo.getString("is_job_cfm"))) {
			// A task still unconfirmed (is_job_cfm "n") cannot be reported; an empty flag passes
			// this test.
			String msg = messageHelper.getAsFormat("mas.msg.0188", new Object[] { jobDtInfo.getString("mo_job_dt_code") });
			throw new BusinessException(msg);
		}

		// mo_code and wp_code are not compared here, because the search queries already selected
		// on them.
		checkSame(params, jobDtInfo, "wu_code", "mo_job_dt_code", "wu_code");
		checkSame(params, jobDtInfo, "dev_code", "mo_job_dt_code", "dev_code");
		checkSame(params, jobDtInfo, "wc_code", "mo_job_dt_code", "wc_code");
		checkSame(params, jobDtInfo, "team_code", "mo_job_dt_code", "team_code");


		checkStartJobInfoNmpIsNotEm(params, jobDtInfo);
	}

	private void getJobLbList(DataRow params, DataRowImpl lbInfo) {
		// Loads, for each scanned batch, the task row joined with that batch's open task-batch row
		// (lb_uncmp_qty > 0).
		DataRow jobDtInfo = params.getObject("job_dt_info", DataRow.class);
		List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);
		DataRow t = new DataRowImpl();
		t.setObject("org_code", params.getObject("org_code"));
		t.setObject("mo_job_dt_code", jobDtInfo.getObject("mo_job_dt_code"));
		String sql = "select d.global_id,d.org_code,d.mo_job_dt_code,d.mo_job_code,d.wp_code,d.mo_tpwp_id,\n"
				+ "d.wc_code,d.team_code,d.wu_code,d.dev_code,d.em_code,d.job_qty,d.cmp_qty,d.uncmp_qty,\n"
				+ "d.pass_qty,d.ng_qty,d.job_dt_stat,d.wp_work_type,d.out_sup_code,d.out_ship_qty,\n"
				+ "d.out_return_qty,d.dept_code,d.is_job_cfm,d.job_cfm_by,d.job_cfm_date,d.job_sdate,\n"
				+ "d.job_edate,d.real_stime,d.real_etime,d.close_by,d.close_date,d.close_reason,\n"
				+ "d.now_job_qty,d.iw_qty,\n"
				+ "d.pw_qty,d.qc_qty,d.wp_out_type,jl.lb_code,jl.lb_job_stat,jl.lb_job_qty,\n"
				+ "jl.lb_cmp_qty,jl.lb_uncmp_qty,jl.now_lb_job_qty  from mas_mo_job_dt d \n inner join mas_mo_job_lb jl on jl.org_code=d.org_code "
				+ "and jl.mo_job_dt_code=d.mo_job_dt_code  \n"
				+ " where  d.org_code =:org_code \n and jl.lb_uncmp_qty >0 \n and d.mo_job_dt_code=:mo_job_dt_code \n and jl.lb_code in (:lbs )";
		List<String> lbs = new ArrayList<>();
		DataTable dts = new DataTable();
		// 每批查询的批次数
		int count = 200;

		// lb_code values are sent in groups of 200, clearing the list after each full group: 450
		// batches run queries of 200, 200 and 50.
		for (DataRowImpl b : lbList) {
			lbs.add(b.getString("lb_code"));
			// 判断数量，超过count也要执行一次
			if (lbs.size() >= count) {
				t.setObject("lbs", lbs);
				DataTable ds = masterDaoHelper.select(sql, t);
				dts.addRows(ds.getRows());
				lbs.clear();
			}
		}
		if (lbs.size() >= 1) {
			t.setObject("lbs", lbs);
			DataTable ds = masterDaoHelper.select(sql, t);
			dts.addRows(ds.getRows());
		}
		// Every scanned batch has to yield one row; a batch that is missing or already fully
		// reported leaves the counts unequal and throws mas.msg.2168.
		if (lbList.size() != dts.size()) {
			// 工单任务{0}批次工序:{1}没有找到工单任务和相应的批次数据
			String msg = messageHelper.getAsFormat("mas.msg.2168",
					new Object[] { jobDtInfo.getString("mo_job_dt_code"), lbInfo.getString("lb_grp") });
			throw new BusinessException(msg);
		}
		// The first joined row becomes job_lb_info, and the whole table becomes job_lb_list for
		// the per-batch loop.
		DataRow dataRow = dts.get(0);
		params.setObject("job_lb_info", dataRow);
		params.setObject("job_lb_list", dts);
	}

	private void getAllJobList(DataRow params, DataRowImpl lbInfo) {

		// Picks a task among several candidates. The task must have the same order, org and
		// operation, operation type 1, status 2 or 3, be confirmed, have either no employee or one
		// linked to the login user, and have free quantity of at least t_job_qty. The first row
		// returned becomes job_dt_info, and none throws mas.msg.2167.
		String sql = "select d.* from mas_mo_job_dt d \n" + "inner join mas_mo_job j on d.org_code =j.org_code "
				+ "and d.mo_job_code =j.mo_job_code  "
				+ "left join bs_emp be on be.em_code =d.em_code and d.org_code =be.org_code\n"
				+ "where j.mo_code =:mo_code\nand d.org_code =:org_code\nand d.wp_code=:wp_code\n"
				+ "and d.wp_work_type =1  \n"
				+ "and j.mo_job_type =:mo_job_type  and d.job_dt_stat  in (2,3)\n"
				+ "and d.is_job_cfm ='y' and (d.em_code is null or be.login_user_code=:em_code)\n"
				+ "  and d.uncmp_qty-d.now_job_qty>=:qty  ";
		DataRow t = new DataRowImpl();
		// The login user's code is bound as em_code and compared with bs_emp.login_user_code
		// through the join.
		t.setObject("em_code", requestHelper.getUser().getUserCode());
		t.setObject("qty", params.getObject("t_job_qty"));
		t.addAll(params, new String[] { "org_code", "mo_code", "wp_code" });

		// Kit batches (isrp_tpwp "y") look for mo_job_type 3 tasks, all others for mo_job_type 1.
		int moJobType = lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp")) ? 3 : 1;
		t.setObject("mo_job_type", moJobType);
		if (lbInfo.notExistsOrIsEmpty("isrp_tpwp") && "n".equals(lbInfo.getString("isrp_type"))) {
			sql += " and d.mo_tpwp_id=:mo_tpwp_id ";
			t.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
		}
		// Same optional-field rule as the other searches: a given value matches null or equal, an
		// absent one matches only null.
		if (params.existsAndNotEmpty("wu_code")) {
			sql += " and (d.wu_code  is null or  d.wu_code =:wu_code ) ";
			t.setObject("wu_code", params.getObject("wu_code"));
		} else {
			sql += " and d.wu_code is null ";

		}
		if (params.existsAndNotEmpty("wc_code")) {
			sql += " and (d.wc_code  is null or  d.wc_code =:wc_code ) ";
			t.setObject("wc_code", params.getObject("wc_code"));
		} else {
			sql += " and d.wc_code is null ";

		}
		if (params.existsAndNotEmpty("team_code")) {
			sql += " and (d.team_code  is null or  d.team_code =:team_code ) ";
			t.setObject("team_code", params.getObject("team_code"));
		} else {
			sql += " and d.team_code is null ";

		}
		if (params.existsAndNotEmpty("dev_code")) {
			sql += " and (d.dev_code  is null or  d.dev_code =:dev_code ) ";
			t.setObject("dev_code", params.getObject("dev_code"));
		} else {
			sql += " and d.dev_code is null ";

		}

		DataTable jobDtList = masterDaoHelper.select(sql, t);
		if (jobDtList.isEmpty()) {
			throw new BusinessException(
					messageHelper.getAsFormat("mas.msg.2167", new Object[] { params.getString("lb_code") }));
		}
		params.setObject("job_dt_info", jobDtList.get(0));

	}

	private void getAllJobDtList(DataRow params, DataRowImpl lbInfo) {
		// Lists candidate tasks for the order, operation and task type without any quantity,
		// confirmation or field filter, and stores them as all_job_dt_list. No candidate throws
		// mas.msg.0193.
		String sql = "select d.* from mas_mo_job_dt d \n" + "inner join mas_mo_job j on d.org_code =j.org_code "
				+ "and d.mo_job_code =j.mo_job_code \n"
				+ "where j.mo_code =:mo_code\nand d.org_code =:org_code\nand d.wp_code=:wp_code\n"
				+ "and d.wp_work_type =1  \n" + "and j.mo_job_type =:mo_job_type  \n" + "and d.job_dt_stat  in (2,3)";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code", "wp_code" });
		int moJobType = lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp")) ? 3 : 1;
		t.setObject("mo_job_type", moJobType);
		if (lbInfo.notExistsOrIsEmpty("isrp_tpwp") && "n".equals(lbInfo.getString("isrp_type"))) {
			sql += " and d.mo_tpwp_id=:mo_tpwp_id ";
			t.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
		}

		DataTable allJobDtList = masterDaoHelper.select(sql, t);
		if (allJobDtList.isEmpty()) {
			// 没有找到应该已下达的任务批次({0})
			throw new BusinessException(
					messageHelper.getAsFormat("mas.msg.0193", new Object[] { params.getString("lb_code") }));
		}

		params.setObject("all_job_dt_list", allJobDtList);
		// Only a single candidate is taken as the task directly; the caller handles several.
		if (allJobDtList.size() == 1) {
			params.setObject("job_dt_info", allJobDtList.get(0));
		}
	}

	private boolean checkSearchStartJobMo(DataRow params) {
		// Loads mo_info and wp_info from bs_mo_mas and bs_wp_mas when they are absent, because
		// later steps read both.
		if (params.notExistsOrIsEmpty("mo_info")) {
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo_mas");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1);
			DataRow mo = checkHelper.checkData(in);
			params.setObject("mo_info", mo);
		}
		if (params.notExistsOrIsEmpty("wp_info")) {
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_wp_mas");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("wp_code", params.getObject("wp_code"));
			in.setLong("check_type", 1);
			DataRow wp = checkHelper.checkData(in);
			params.setObject("wp_info", wp);
		}

		List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		// 为派工批次添加的限制
		boolean b1 = "y".equals(moInfo.getString("use_job_lb"));
		// Returns true only when the order uses task batches, wp_kind is not 2, is_tf_lb is
		// exactly "n" and no scanned batch is a kit batch. A single kit batch in lb_list turns the
		// whole search to the candidate-list path.
		boolean b2 = true;
		boolean b3 = 2 != wpInfo.getInt("wp_kind");
		boolean b4 = "n".equals(wpInfo.getString("is_tf_lb"));
		for (DataRowImpl dataRow : lbList) {
			if (dataRow.existsAndNotEmpty("isrp_tpwp") && "y".equals(dataRow.getString("isrp_tpwp"))) {
				b2 = false;
			}
		}

		return b1 && b2 && b3 && b4;
	}

	private void getJobDtInfo(DataRow params) {

		// Finds the mo_job_type 1 task for this order, operation and mo_tpwp_id that holds an open
		// row for lb_code (lb_uncmp_qty > 0); the query orders by job_dt_stat. The result becomes
		// job_dt_info, and none throws mas.msg.0193. mo_tpwp_id must be in params, which
		// searchStartJobParams checks.
		String sql = "select d.* from mas_mo_job_dt d \n" + "inner join mas_mo_job j on d.org_code =j.org_code "
				+ "and d.mo_job_code =j.mo_job_code \n"
				+ "inner join mas_mo_job_lb jl on jl.org_code=d.org_code and jl.mo_job_dt_code=d.mo_job_dt_code \n"
				+ "where j.mo_code =:mo_code\nand d.org_code =:org_code\nand d.mo_tpwp_id =:mo_tpwp_id   \n"
				+ "and d.wp_code=:wp_code\n" + "and d.wp_work_type =1  \n" + "and d.job_dt_stat  in (2,3)\n"
				+ "and j.mo_job_type =1  \n" + "and jl.lb_code =:lb_code \nand jl.lb_uncmp_qty>0\norder by d.job_dt_stat ";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code", "mo_tpwp_id", "wp_code", "lb_code" });
		DataRow jobDtInfo = masterDaoHelper.selectOne(sql, t);
		if (null == jobDtInfo) {
			throw new BusinessException(
					messageHelper.getAsFormat("mas.msg.0193", new Object[] { params.getString("lb_code") }));

		}
		params.setObject("job_dt_info", jobDtInfo);
	}

	private void getTjobQty(DataRow params) {

		// Computes t_job_qty, the total still to report over lb_list: batches of 100 with 40
		// passed and 50 with 10 passed give 60 + 40 = 100.
		List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);

		BigDecimal tJobQty = BigDecimal.ZERO;
		boolean flag = false;
		for (int i = 0; i < lbList.size(); i++) {
			DataRowImpl lb = lbList.get(i);
			if (lb.notExistsOrIsEmpty("wp_pass_qty")) {
				flag = true;
				break;
			}
			tJobQty = NumberUtils.add(tJobQty,
					NumberUtils.subtract(lb.getNumeric("lb_qty"), lb.getNumeric("wp_pass_qty")));
		}
		// If any batch lacks wp_pass_qty, the partial sum is dropped and the total is summed in
		// SQL from mes_mo_lb joined to mes_mo_lb_mas, 200 lb_codes per query, with the part totals
		// added.
		if (flag) {
			tJobQty = BigDecimal.ZERO;

			String sql = "select sum(a.lb_qty -b.wp_pass_qty) qty from mes_mo_lb a\n"
					+ "left join mes_mo_lb_mas b on a.org_code = b.org_code and a.lb_code = b.lb_code and a.mo_code = b.mo_code \n"
					+ "where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code in(:lbs) ";
			DataRow t = new DataRowImpl();
			t.addAll(params, new String[] { "org_code", "mo_code" });
			List<String> lbs = new ArrayList<>();
			// 每批查询的批次数
			int count = 200;

			for (DataRowImpl b : lbList) {
				lbs.add(b.getString("lb_code"));
				// 判断数量，超过count也要执行一次
				if (lbs.size() >= count) {
					t.setObject("lbs", lbs);
					DataRow dataRow = masterDaoHelper.selectOne(sql, t);
					tJobQty = NumberUtils.add(tJobQty, dataRow.getNumeric("qty"));
					lbs.clear();
				}
			}
			if (lbs.size() >= 1) {
				t.setObject("lbs", lbs);
				DataRow dataRow = masterDaoHelper.selectOne(sql, t);
				tJobQty = NumberUtils.add(tJobQty, dataRow.getNumeric("qty"));
			}

		}
		params.setObject("t_job_qty", tJobQty);

	}

	private void searchStartJobParams(DataRow params) {
		// Checks org_code, lb_code, mo_code, wp_code and mo_tpwp_id, creates the scratch row, and
		// builds a one-entry lb_list the same way checkJob does when the caller passed none.
		checkHelper.checkDataRow(params, new String[] { "org_code",
				"lb_code", "mo_code", "wp_code", "mo_tpwp_id" }, 3);
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}

		if (params.notExistsOrIsEmpty("lb_list")) {
			List<DataRow> lbList = new ArrayList<>();
			if (params.notExistsOrIsEmpty("lb_info")) {

				DataRow in = new DataRowImpl();
				in.setString("model_code", "mes_mo_lb");
				in.addAll(params, new String[] { "org_code", "mo_code" });
				in.setObject("lb_code", params.getString("lb_code"));
				in.setLong("check_type", 1);
				DataRow lbInfo = checkHelper.checkData(in);
				lbList.add(lbInfo);

			} else {
				DataRow lbInfo = params.getObject("lb_info", DataRow.class);
				lbList.add(lbInfo);
			}
			params.setObject("lb_list", lbList);

		}
		// lb_list is checked again after the list has been built.
		checkHelper.checkDataRow(params, new String[] { "lb_list" }, 3);

	}

	private void queryJobLbListLb(DataRow params) {
		// Does anything only for orders with use_job_lb "y".
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow row = params.getObject("row", DataRow.class);

		if ("y".equals(moInfo.getString("use_job_lb"))) {
			String jobLbSql = "select global_id, org_code, mo_job_dt_code, lb_code, lb_job_stat, "
					+ "lb_job_qty, lb_cmp_qty, pass_qty, ng_qty, real_stime, real_etime, remark, "
					+ "created_by, created_date, updated_by, updated_date, lb_uncmp_qty, iw_qty, pw_qty, qc_qty, now_lb_job_qty "
					+ "from mas_mo_job_lb \n" + "where org_code=:org_code and mo_job_dt_code=:mo_job_dt_code \n";
			// With several batches, the task's rows for those lb_codes are loaded into job_lb_list
			// in groups of 200.
			if (params.existsAndNotEmpty("lb_list") && ((List<DataRowImpl>) params.getObject("lb_list", List.class)).size() > 1) {
				List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);
				DataTable jobLbList = new DataTable();
				// 每批查询的批次数
				int count = 200;

				jobLbSql += " and lb_code in(:lbs) ";
				List<String> lbs = new ArrayList<>();
				DataRow t = new DataRowImpl();
				t.addAll(params, new String[] { "org_code", "mo_job_dt_code" });
				for (DataRowImpl hd : lbList) {
					lbs.add(hd.getString("lb_code"));
					// 判断数量，超过count也要执行一次
					if (lbs.size() >= count) {
						t.setObject("lbs", lbs);
						DataTable dts = masterDaoHelper.select(jobLbSql, t);
						jobLbList.addRows(dts.getRows());
						lbs.clear();
					}
				}
				if (lbs.size() >= 1) {
					t.setObject("lbs", lbs);
					DataTable dts = masterDaoHelper.select(jobLbSql, t);
					jobLbList.addRows(dts.getRows());
				}

				params.setObject("job_lb_list", jobLbList);
			} else {
				// With one batch, only its row is loaded into job_lb_info, which stays unset when
				// there is none. This branch binds params directly, so mo_job_dt_code must already
				// be there, as searchStartJobEx sets it.
				jobLbSql += " and lb_code=:lb_code ";
				DataRow jobLb = masterDaoHelper.selectOne(jobLbSql, params);
				if (null != jobLb) {
					params.setObject("job_lb_info", jobLb);
				}
			}
		}

	}

	private void disJobLbList(DataRow params) {

		// Confirms that each batch in lb_list has an open row (lb_uncmp_qty > 0) under
		// job_dt_info's task by comparing the row count with the list size. All lb_codes go into
		// one IN list.
		DataRow jobDtInfo = params.getObject("job_dt_info", DataRow.class);
		List<DataRowImpl> lbList = (List<DataRowImpl>) params.getObject("lb_list", List.class);
		List<String> lbs = new ArrayList<>();
		lbList.forEach(b -> {
			lbs.add(b.getString("lb_code"));
		});

		String sql = "select d.global_id from mas_mo_job_dt d \n"
				+ "inner join mas_mo_job_lb jl on jl.org_code=d.org_code and jl.mo_job_dt_code=d.mo_job_dt_code  \n"
				+ "where d.org_code =:org_code\n" + "and jl.lb_uncmp_qty >0\n"
				+ "and d.mo_job_dt_code=:mo_job_dt_code\n" + "and jl.lb_code in (:lbs)";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code" });

		t.setObject("mo_job_dt_code", jobDtInfo.getObject("mo_job_dt_code"));
		t.setObject("lbs", lbs);
		DataTable jobLbList = masterDaoHelper.select(sql, t);
		// A shortfall throws mas.msg.2158 naming the task and the first batch's lb_grp.
		if(jobLbList.size()==lbList.size())
			return;
		// 工单任务{0}批次工序:{1}没有找到工单任务和相应的批次数据
		DataRow dataRow = lbList.get(0);
		String msg = messageHelper.getAsFormat("mas.msg.2158",
				new Object[] { jobDtInfo.getObject("mo_job_dt_code"), dataRow.getString("lb_grp") });
		throw new BusinessException(msg);
	}

	/**
	 * 获取已下达任务的批次信息并校验
	 */
	private void getSearchStartJobJobLbInfo(DataRow params) {

		// Applies only to task-batch orders when the batch's isrp_tpwp is exactly "n" and wp_kind
		// is not 2. It loads the task joined with this batch's task-batch row for the order and
		// mo_tpwp_id, then checks that row step by step.
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		boolean f1 = "y".equals(moInfo.getString("use_job_lb"));
		boolean f2 = "n".equals(lbInfo.getString("isrp_tpwp"));
		boolean f3 = 2 != wpInfo.getInt("wp_kind");
		if (f1 && f2 && f3) {
			// 获取任务数据
			String sql = "select d.global_id,d.org_code,d.mo_job_dt_code,d.mo_job_code,d.wp_code,\n"
					+ "  d.mo_tpwp_id,d.wc_code,d.team_code,d.wu_code,d.dev_code,d.em_code,d.job_qty,\n"
					+ "  d.cmp_qty,d.uncmp_qty,d.job_dt_stat,d.wp_work_type,\n"
					+ "  d.out_sup_code,d.out_ship_qty,d.out_return_qty,d.dept_code,d.is_job_cfm,d.job_cfm_by,\n"
					+ "  d.job_cfm_date,d.job_sdate,d.job_edate,d.close_by,\n"
					+ "  d.close_date,d.close_reason,d.remark,d.created_by,d.created_date,d.updated_by,\n"
					+ "  d.updated_date,d.now_job_qty,d.wp_out_type,jl.lb_code,\n"
					+ "  jl.lb_job_stat,jl.lb_job_qty,jl.lb_cmp_qty,jl.pass_qty,\n"
					+ "  jl.ng_qty,jl.real_stime,jl.real_etime,jl.lb_uncmp_qty,jl.iw_qty,jl.pw_qty,jl.qc_qty,\n"
					+ "  jl.now_lb_job_qty \n" + "  from mas_mo_job_dt d \n"
					+ "inner join mas_mo_job j on d.org_code =j.org_code and d.mo_job_code =j.mo_job_code \n"
					+ "inner join mas_mo_job_lb jl on jl.org_code=d.org_code and jl.mo_job_dt_code=d.mo_job_dt_code  \n"
					+ "where j.mo_code =:mo_code\n" + "and d.org_code =:org_code\n" + "and d.mo_tpwp_id =:mo_tpwp_id  \n"
					+ "and jl.lb_code=:lb_code ";

			DataRow t = new DataRowImpl();
			t.setObject("org_code", moInfo.getObject("org_code"));
			t.setObject("mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
			t.setObject("mo_code", moInfo.getObject("mo_code"));
			t.setObject("lb_code", lbInfo.getObject("lb_code"));

			// A missing row throws mas.msg.0193.
			DataRow jobLbInfo = masterDaoHelper.selectOne(sql, t);
			if (null == jobLbInfo) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0193",
						new Object[] { lbInfo.getString("lb_code") }/* 没有找到即将已下达的任务批次({0}) */
				));
			}
			// 校验工单任务状态
			if (2 != jobLbInfo.getInt("job_dt_stat") && 3 != jobLbInfo.getInt("job_dt_stat")) {
				// A task status other than 2 or 3 throws mas.msg.2130 with the status's display
				// name.
				String v1 = columnMapHelper.getColumnValueName("job_dt_stat", jobLbInfo.getInt("job_dt_stat"));
				String msg = messageHelper.getAsFormat("mas.msg.2130",
						new Object[] { jobLbInfo.getString("mo_job_dt_code"), v1 });
				throw new BusinessException(msg);

			}
			// An unconfirmed task throws mas.msg.0188.
			if ("n".equals(jobLbInfo.getString("is_job_cfm"))) {
				String msg = messageHelper.getAsFormat("mas.msg.0188",
						new Object[] { jobLbInfo.getString("mo_job_dt_code") });
				throw new BusinessException(msg);
			}

			// 根据登录者判断
			if (jobLbInfo.existsAndNotEmpty("em_code") && null != requestHelper && null != requestHelper.getUser()
					&& StringUtils.isNotBlank(requestHelper.getUser().getUserCode())) {
				params.setObject("login_user_code", requestHelper.getUser().getUserCode());

				t.clear();
				t.setString("em_code", jobLbInfo.getString("em_code"));
				DataRow dataRow = checkHelper.checkData("bs_emp", t, 1);
				checkSame(params, dataRow, "login_user_code", "mo_job_dt_code", "login_user_code");
			}

			checkSame(params, jobLbInfo, "wu_code", "mo_job_dt_code", "wu_code");
			checkSame(params, jobLbInfo, "dev_code", "mo_job_dt_code", "dev_code");
			checkSame(params, jobLbInfo, "wc_code", "mo_job_dt_code", "wc_code");
			checkSame(params, jobLbInfo, "team_code", "mo_job_dt_code", "team_code");

			// The row is stored as job_lb_info, and disJobLbList then checks every batch in
			// lb_list against the same task.
			params.setObject("job_lb_info", jobLbInfo);
			disJobLbList(params);
		}
	}

	/**
	 * Books the report built in job_list inside one master transaction. beforeSaveJobBoxLb has to
	 * run first, because saveJobBoxLb appends to the lists it puts on row. With is_bat_exec "y"
	 * each batch is prepared and saved in turn, otherwise this happens once; afterSaveJobBoxLb
	 * then writes the collected rows and re-checks whether the parent job is complete.
	 */
	@MasterTransactional
	public void jobBoxLbEx(DataRow params) {
		// 创建用来存储批量操作数据的列表
		beforeSaveJobBoxLb(params);

		// 判断是否批量执行
		if (params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {

			disBatExecJobBoxLbEx(params);

		} else {
			// 录入逻辑
			disLbSaveJobBoxLb(params);
			// 保存数据
			saveJobBoxLb(params);
		}

		// 保存mas数据
		afterSaveJobBoxLb(params);

	}

	/**
	 * @param params
	 */
	@Deprecated
	@MasterTransactional
	public void jobBoxLb(DataRow params) {
		// Variant that writes each update as soon as it is computed instead of collecting them,
		// and does nothing without job_list.
		if (!params.exists("job_list")) {
			return;
		}
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		// lb_info is replaced by its mes_mo_lb_mas record, whose wp_rs, wp_flow_stat, lb_qty and
		// wp_pass_qty drive the decisions below.
		lbInfo = checkHelper.checkData("mes_mo_lb_mas", lbInfo, 1);
		Date curDate = masterDaoHelper.getServerDateTime();
		DataTable jobTable = params.getObject("job_list", DataTable.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);

		boolean f1 = true;

		// f1 gates every write. t1 holds for a retest operation (is_retest "y") that reports more
		// than zero bad units, and t2 for a batch whose wp_rs is 99. Either one suppresses the
		// updates, while the quantities are still computed.
		boolean t1 = wpInfo.existsAndNotEmpty("is_retest") && "y".equals(wpInfo.getString("is_retest"))
				&& params.existsAndNotEmpty("lbwp_bad_qty")
				&& NumberUtils.greater(params.getNumeric("lbwp_bad_qty"), BigDecimal.ZERO);

		boolean t2 = lbInfo.existsAndNotEmpty("wp_rs") && 99 == lbInfo.getInt("wp_rs");

		if (t1 || t2) {
			f1 = false;
		}

		for (int i = 0; i < jobTable.size(); i++) {
			DataRow jobDt = jobTable.get(i);
			// 获取工序报工数
			BigDecimal jobPassQty = jobDt.getNumeric("lbwp_pass_qty");
			BigDecimal jobBadQty = jobDt.getNumeric("lbwp_bad_qty");
			BigDecimal jobIwQty = jobDt.getNumeric("lbwp_iw_qty");
			BigDecimal jobPwQty = jobDt.getNumeric("lbwp_pw_qty");
			BigDecimal jobQcQty = jobDt.getNumeric("lbwp_qc_qty");
			BigDecimal nowJobQty = jobDt.getNumeric("lbwp_now_job_qty");

			// Total reported for the task: pass 90, bad 5, iw 3, pw 2 and qc 0 give 100.
			BigDecimal jobReportQty = NumberUtils.add(jobPassQty, jobBadQty, jobIwQty, jobPwQty, jobQcQty);

			BigDecimal newUnCmpQty = BigDecimal.ZERO;
			String isFinish = "n";
			// 最后一次更新的mas_mo_job_lb数据
			DataRow masMoJobDtTemp = null;

			// Task-batch path, taken under the same conditions checkJob used to add cur_job_lb.
			if (jobDt.exists("cur_job_lb") && "y".equals(moInfo.getString("use_job_lb"))
					&& !wpInfo.getString("is_tf_lb").equals("y") && 2 != wpInfo.getInt("wp_kind")) {

				// 循环更新
				DataTable lbList = jobDt.getObject("cur_job_lb", DataTable.class);
				for (int j = 0; j < lbList.size(); j++) {
					DataRow lb = lbList.get(j);
					DataRow lbUp = new DataRowImpl();
					BigDecimal passQty = lb.getNumeric("lbwp_pass_qty");
					BigDecimal badQty = lb.getNumeric("lbwp_bad_qty");
					BigDecimal iwQty = lb.getNumeric("lbwp_iw_qty");
					BigDecimal pwQty = lb.getNumeric("lbwp_pw_qty");
					BigDecimal qcQty = lb.getNumeric("lbwp_qc_qty");
					BigDecimal reportQty = NumberUtils.add(passQty, badQty, iwQty, pwQty, qcQty);

					// 批次的累计报工数
					lbUp.setObject("real_stime", curDate);
					// Each batch counter grows by this report: lb_cmp_qty by the total, and pass,
					// iw, pw, qc and ng by their own parts.
					lbUp.setObject("lb_cmp_qty", NumberUtils.add(lb.getNumeric("lb_cmp_qty"), reportQty));
					lbUp.setObject("pass_qty", NumberUtils.add(lb.getNumeric("pass_qty"), passQty));

					lbUp.setObject("iw_qty", NumberUtils.add(lb.getNumeric("iw_qty"), iwQty));
					lbUp.setObject("pw_qty", NumberUtils.add(lb.getNumeric("pw_qty"), pwQty));
					lbUp.setObject("qc_qty", NumberUtils.add(lb.getNumeric("qc_qty"), qcQty));

					lbUp.setObject("ng_qty", NumberUtils.add(lb.getNumeric("ng_qty"), badQty));
					// The lb_uncmp_qty set here is replaced further down, either by 0 for a
					// finished batch or in the end by lb_job_qty minus the new lb_cmp_qty.
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lb.getNumeric("lb_uncmp_qty"), reportQty));
					// Any in-process quantity on the task-batch row is cleared when the batch
					// reports.
					if (NumberUtils.greater(lb.getNumeric("now_lb_job_qty"), BigDecimal.ZERO)) {
						lbUp.setObject("now_lb_job_qty", 0);
						lbUp.setObject("old_now_lb_job_qty", lb.getObject("now_lb_job_qty"));
					}

					lb.setString("mo_code", jobDt.getString("mo_code"));
					lb.setString("org_code", jobDt.getString("org_code"));
					// Each task-batch row reloads its batch record and recomputes f1 from t1 and
					// that batch's wp_rs. Each batch's flag therefore decides its own write, and
					// the task writes below follow the last batch's flag.
					lbInfo = checkHelper.checkData("mes_mo_lb_mas", lb, 1);
					t2 = lbInfo.existsAndNotEmpty("wp_rs") && 99 == lbInfo.getInt("wp_rs");
					if (!t1 && !t2)
						f1 = true;
					else
						f1 = false;

					// 判断合格数是否大于等于lb_qty
					boolean jobEnd = false;
					// A batch counts as finished when wp_flow_stat is 1 or wp_pass_qty has reached
					// lb_qty. A finished batch gets lb_job_stat 3 and real_etime; any other batch
					// gets lb_job_stat 2.
					if (1 == lbInfo.getInt("wp_flow_stat")
							|| NumberUtils.lessEqual(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"))) {
						jobEnd = true;
					}
					if (jobEnd) {
						lbUp.setObject("lb_uncmp_qty", BigDecimal.ZERO);
						// newUnCmpQty collects how far the task's uncmp_qty drops: the batch's
						// whole remaining quantity when it finished, otherwise just this report.
						newUnCmpQty = NumberUtils.add(newUnCmpQty, lb.getNumeric("lb_uncmp_qty"));
					} else {
						newUnCmpQty = NumberUtils.add(newUnCmpQty, reportQty);
					}
					if (jobEnd) {
						lbUp.setObject("lb_job_stat", 3);
					} else {
						lbUp.setObject("lb_job_stat", 2);
					}
					// 最后真实完成时间
					if (jobEnd) {
						lbUp.setObject("real_etime", curDate);
						lbUp.setObject("old_real_etime", lb.getObject("real_etime"));
					}

					// Each new value is paired with an old_ key holding the value read before this
					// report, including the key columns old_lb_code, old_mo_job_dt_code and
					// old_org_code.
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

					// 重新计算批次任务数量和未完数量
					BigDecimal ngQtyTemp = lb.getNumeric("ng_qty");
					BigDecimal iwQtyTemp = lb.getNumeric("iw_qty");
					BigDecimal pwQtyTemp = lb.getNumeric("pw_qty");

					// lb_job_qty is rebuilt as the batch quantity plus the batch's earlier pw, iw
					// and ng counts; when old_lb_info is present, its lb_qty is used. Example:
					// lb_qty 100, ng 2, iw 1 and pw 0 give 103, and with lb_cmp_qty now at 80 the
					// new lb_uncmp_qty is 23.
					BigDecimal lbQtyTemp = lbInfo.getNumeric("lb_qty");
					if (params.existsAndNotEmpty("old_lb_info")) {
						DataRow oldLbInfo = params.getObject("old_lb_info", DataRow.class);
						lbQtyTemp = oldLbInfo.getNumeric("lb_qty");
					}

					BigDecimal lbJobQty = NumberUtils.add(lbQtyTemp, pwQtyTemp, iwQtyTemp, ngQtyTemp);
					lbUp.setObject("old_lb_job_qty", lb.getObject("lb_job_qty"));
					lbUp.setObject("lb_job_qty", lbJobQty);
					lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
					BigDecimal lbCmpQty = lbUp.getNumeric("lb_cmp_qty");
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lbJobQty, lbCmpQty));

					// masMoJobDtTemp keeps a copy of the last task-batch update; the task's
					// job_qty is adjusted from it below.
					masMoJobDtTemp = new DataRowImpl();
					masMoJobDtTemp.addAll(lbUp);

					if (f1) {
						masterDaoHelper.updateTable("mas_mo_job_lb", lbUp);
					}
				}
				// 判断是不是所有的lb都调整完了
				String lbSql = "select 1 from mas_mo_job_lb where mo_job_dt_code=:mo_job_dt_code\n"
						+ " and org_code=:org_code and lb_job_stat <> 3 ";
				// 判断任务是否做完
				if (!masterDaoHelper.hasData(lbSql, jobDt)) {
					// The task is finished when none of its task-batch rows remains with
					// lb_job_stat other than 3. When f1 is true, the rows just written are part of
					// what this query reads.
					isFinish = "y";
				}
			} else {
				// 报工数大于等于任务未完数时任务完成
				if (NumberUtils.lessEqual(jobDt.getNumeric("uncmp_qty"), jobReportQty)) {
					// Without task batches, the task finishes once this report covers its
					// uncmp_qty, for example 100 reported against 80 open.
					isFinish = "y";
				}
			}

			// jobUp holds the task changes: cmp_qty grows by the whole report, and the counters
			// grow by their parts.
			DataRow jobUp = new DataRowImpl();
			jobUp.setObject("cmp_qty", NumberUtils.add(jobDt.getNumeric("cmp_qty"), jobReportQty));
			if (jobDt.exists("cur_job_lb") && "y".equals(moInfo.getString("use_job_lb"))
					&& !wpInfo.getString("is_tf_lb").equals("y") && 2 != wpInfo.getInt("wp_kind")) {
				// uncmp_qty falls by newUnCmpQty on the task-batch path and by the full report
				// otherwise.
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), newUnCmpQty));
			} else {
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), jobReportQty));
			}
			jobUp.setObject("pass_qty", NumberUtils.add(jobDt.getNumeric("pass_qty"), jobPassQty));
			jobUp.setObject("ng_qty", NumberUtils.add(jobDt.getNumeric("ng_qty"), jobBadQty));
			jobUp.setObject("iw_qty", NumberUtils.add(jobDt.getNumeric("iw_qty"), jobIwQty));
			jobUp.setObject("pw_qty", NumberUtils.add(jobDt.getNumeric("pw_qty"), jobPwQty));
			jobUp.setObject("qc_qty", NumberUtils.add(jobDt.getNumeric("qc_qty"), jobQcQty));

			// The first report on a task stamps real_stime and sets status 3; a finishing report
			// then sets status 4 and real_etime, overriding the 3.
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

			// 按批次任务数量的变化调整工单任务数量和未完数
			if (null != masMoJobDtTemp) {
				// Only the last processed batch's change in lb_job_qty is applied: job_qty minus
				// (old_lb_job_qty - lb_job_qty). uncmp_qty then becomes job_qty minus the new
				// cmp_qty, replacing the value set above. Example: job_qty 500, old 100 and new
				// 103 give 503, and cmp_qty 280 leaves 223.
				BigDecimal jobQty = jobDt.getNumeric("job_qty");
				// 表示有更新批次
				if (masMoJobDtTemp.existsAndNotEmpty("lb_job_qty")) {
					BigDecimal oldLbJobQty = masMoJobDtTemp.getNumeric("old_lb_job_qty");
					BigDecimal lbJobQty = masMoJobDtTemp.getNumeric("lb_job_qty");

					jobUp.setObject("old_job_qty", jobQty);
					jobUp.setObject("job_qty", NumberUtils.subtract(jobQty, NumberUtils.subtract(oldLbJobQty, lbJobQty)));
				}

				BigDecimal cmpQty = jobUp.getNumeric("cmp_qty");
				BigDecimal tempJobQty = jobUp.notExistsOrIsEmpty("job_qty") ? jobDt.getNumeric("job_qty")
						: jobUp.getNumeric("job_qty");

				jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(tempJobQty, cmpQty));
			}
			// When the latest log entry is lb_work_type 1 on a non-retest operation, now_job_qty
			// is reduced by that entry's start_job_qty, or by lbwp_now_job_qty when the entry has
			// none, and floored at zero: 30 minus 40 stores 0.
			if (params.existsAndNotEmpty("last_current_lb_log")) {
				DataTable lastCurrentLbLog = params.getObject("last_current_lb_log", DataTable.class);
				// 最后一次扫描的批次是当前输入的批次
				if (lastCurrentLbLog.size() >= 1) {
					DataRow dataRow = lastCurrentLbLog.get(0);
					// 判断当前批次做完才扣减
					boolean t3 = (1 == dataRow.getInt("lb_work_type") && wpInfo.existsAndNotEmpty("is_retest")
							&& "n".equals(wpInfo.getString("is_retest")));
					if (t3) {
						BigDecimal tempQty = dataRow.existsAndNotEmpty("start_job_qty")
								? dataRow.getNumeric("start_job_qty")
								: nowJobQty;
						// 扣减在制数量
						BigDecimal nowJobQty1 = jobDt.getNumeric("now_job_qty");
						jobUp.setObject("old_now_job_qty", nowJobQty1);
						BigDecimal qty = NumberUtils.subtract(jobDt.getNumeric("now_job_qty"), tempQty);
						qty = NumberUtils.greater(qty, BigDecimal.ZERO) ? qty : BigDecimal.ZERO;
						jobUp.setObject("now_job_qty", qty);
					}
				}
			}

			// The task row is written only when f1 holds for the last batch processed.
			if (f1) {
				masterDaoHelper.updateTable("mas_mo_job_dt", jobUp);
			}
			// job collects only the parent mas_mo_job changes and is written only when isUpdate
			// becomes "y".
			DataRow job = new DataRowImpl();
			DataRow jobInfo = jobDt.getObject("job_info", DataRow.class);

			String isUpdate = "n";
			// 判断工单任务是否做完，调整工单任务的状态
			if ("y".equals(isFinish)) {

				// The parent job is closed (mo_job_stat 3 and real_etime) when this task finished
				// and no sibling task is in status 1, 2 or 3. old_mo_job_stat is set to 2 whatever
				// the stored value is.
				String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n"
						+ " and org_code=:org_code and job_dt_stat in (1,2,3) ";
				if (!masterDaoHelper.hasData(dtSql, jobDt)) {
					job.setObject("mo_job_stat", 3);
					job.setObject("old_mo_job_stat", 2);
					job.setObject("real_etime", curDate);
					job.setObject("old_real_etime", jobInfo.getObject("real_etime"));
					isUpdate = "y";
				}
			}
			// The parent job's real_stime is stamped on its first report.
			if (jobInfo.existsAndIsEmpty("real_stime")) {
				job.setObject("real_stime", curDate);
				job.setObject("old_real_stime", jobInfo.getObject("real_stime"));
				isUpdate = "y";
			}

			if ("y".equals(isUpdate)) {
				job.setObject("old_org_code", jobInfo.getObject("org_code"));
				job.setObject("old_mo_job_code", jobInfo.getObject("mo_job_code"));
				if (f1) {
					masterDaoHelper.updateTable("mas_mo_job", job);
				}
			}

		}
	}

	/**
	 * @param params
	 */
	private void disBatExecJobBoxLbEx(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// Zero or one batch is handled as a single report. With several, each row of lb_lists (a
		// DataTable, a different key from lb_list) becomes lb_info in turn and is prepared and
		// saved.
		boolean f1 = params.notExistsOrIsEmpty("lb_list");
		boolean f2 = params.existsAndNotEmpty("lb_list")
				&& ((List<DataRowImpl>) params.getObject("lb_list", List.class)).size() == 1;
		if (f1 || f2) {// 为空或等于1时执行一次即可
			disLbSaveJobBoxLb(params);
			// 保存数据
			saveJobBoxLb(params);
			return;
		}
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		// Copy of lb_info, restored at the end because the loop overwrites lb_info for each batch.
		DataRow oldLbInfo = new DataRowImpl();
		oldLbInfo.addAll(lbInfo);
		// 每个批次执行一次
		DataTable lbList = params.getObject("lb_lists", DataTable.class);
		DataTable jobLbInfos = params.getObject("job_lb_list", DataTable.class);
		for (DataRowImpl lbTemp : lbList.getRows()) {
			String lbCode = lbTemp.getString("lb_code");
			// A batch with a row in job_lb_list reports its full lb_qty, as passed when mas_wp_rs
			// is 1 and as bad otherwise. A batch without one has job_lb_info removed, so
			// disLbSaveJobBoxLb falls back to lb_info.
			DataTable list = BsUtils.commonKey(jobLbInfos, "lb_code", lbCode, "lb_code", true);
			params.setObject("lb_info", lbTemp);
			if (list.isNotEmpty()) {
				params.setObject("job_lb_info", list.get(0));
				if (1 == params.getInt("mas_wp_rs")) {
					params.setObject("lbwp_pass_qty", lbTemp.getObject("lb_qty"));
				} else {
					params.setObject("lbwp_bad_qty", lbTemp.getObject("lb_qty"));
				}
			} else {
				params.remove("job_lb_info");
			}
			// 录入逻辑
			disLbSaveJobBoxLb(params);
			// 保存数据
			saveJobBoxLb(params);
		}
		// Later steps such as afterSaveJobBoxLb see the original lb_info again.
		params.setObject("lb_info", oldLbInfo);
	}

	private void disLbSaveJobBoxLb(DataRow params) {
		// Same preparation as the end of checkJob, except that the quantity checks and
		// now_work_num use old_lb_info and there are no inspection or repair branches. Under batch
		// execution it runs once per batch, each time replacing job_list with a single task row
		// that saveJobBoxLb consumes right after.
		DataRow jobInfo = params.getObject("job_dt_info", DataRow.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		params.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));
		DataRow job = checkHelper.checkData("mas_mo_job", jobInfo, 1);
		params.setObject("job_info", job);

		// old_lb_info is read unconditionally when now_work_num is set, so callers have to supply
		// it.
		DataRow oldLbInfo = params.getObject("old_lb_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		boolean flagA = params.existsAndNotEmpty("mas_wp_rs") && 3 == params.getInt("mas_wp_rs");
		// Same gate as in checkJob: the checks run only for mas_wp_rs 3, lb_work_type 2 and
		// scan_lb_code "n". For example, 40 passed plus 70 reported exceeds lb_qty 100.
		if (params.exists("lb_work_type") && flagA && 2 == params.getInt("lb_work_type")
				&& params.existsAndNotEmpty("scan_lb_code") && "n".equals(params.getString("scan_lb_code"))) {

			BigDecimal newLbQty = NumberUtils.add(oldLbInfo.getNumeric("wp_pass_qty"),
					params.getNumeric("cur_report_qty"));
			// 检测批次是否大于批次数量
			if (NumberUtils.greater(newLbQty, oldLbInfo.getNumeric("lb_qty"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0199",
						new Object[] { params.getString("lb_code"), newLbQty,
								oldLbInfo.getString("lb_qty") /* 批次号{0}投产数量{1}不能大于批次数量{2} */ }));
			}
			// 单个扫描时，输入的数量小于批次数量时提示
			if (NumberUtils.less(newLbQty, oldLbInfo.getNumeric("lb_qty")) && "n".equals(params.getString("batch"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0199",
						new Object[] { params.getString("lb_code"), newLbQty,
								oldLbInfo.getString("lb_qty") }));
			}

			if (params.exists("job_lb_info")) {
				DataRow jobLb = params.getObject("job_lb_info", DataRow.class);
				if (NumberUtils.greater(params.getNumeric("cur_report_qty"), jobLb.getNumeric("lb_uncmp_qty"))) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0201",
							new Object[] { params.getString("lb_code"), newLbQty,
									jobInfo.getString("mo_job_dt_code"), jobLb.getString("lb_uncmp_qty")
							/* 批次号{0}投产数量{1}不能大于工单任务{2}批次未完成数{3} */}));
				}
			} else {
				// 判断未完数是否大于工单任务未完数
				if (NumberUtils.greater(params.getNumeric("cur_report_qty"), jobInfo.getNumeric("uncmp_qty"))) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0200",
							new Object[] { params.getString("lb_code"),
									newLbQty, jobInfo.getString("mo_job_dt_code"),
									jobInfo.getString("uncmp_qty")
							/* 批次号{0}投产数量{1}不能大于工单任务{2}未完成数{3} */}));
				}
			}
		}
		// The first cur_lbs row is tagged with the task code, as in checkJob.
		DataRow lbRow = params.getObject("cur_lbs", DataTable.class).get(0);
		lbRow.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));

		DataRow jobDt = new DataRowImpl();
		jobDt.addAll(jobInfo);
		DataTable table = new DataTable();
		DataRow jobLb = null;
		// jobLb is the task-batch row when one is known, else lb_info, and is changed in place.
		if (params.exists("job_lb_info")) {
			jobLb = params.getObject("job_lb_info", DataRow.class);
		} else {
			jobLb = params.getObject("lb_info", DataRow.class);
		}

		// Quantities are set only when lb_work_type is missing or 2 and lbwp_pass_qty is given;
		// lbwp_now_job_qty is the sum of pass, iw, pw and bad.
		if (params.notExistsOrIsEmpty("lb_work_type") || params.getInt("lb_work_type") == 2) {
			if (params.existsAndNotEmpty("lbwp_pass_qty")) {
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
				BigDecimal jobQty = NumberUtils.add(params.getNumeric("lbwp_pass_qty"),
						params.getNumeric("lbwp_iw_qty"), params.getNumeric("lbwp_pw_qty"),
						params.getNumeric("lbwp_bad_qty"));
				jobDt.setObject("lbwp_now_job_qty", jobQty);
			}
		}
		table.add((DataRowImpl) jobLb);

		jobDt.setObject("job_lb", table);
		// Same conditions as in checkJob for adding cur_job_lb, which drives the task-batch
		// updates.
		if ("y".equals(moInfo.getString("use_job_lb")) && job.getInt("mo_job_type") == 1
				&& !wpInfo.getString("is_tf_lb").equals("y") && 2 != wpInfo.getInt("wp_kind")) {
			jobDt.setObject("cur_job_lb", table);
		}

		// now_work_num comes from old_lb_info, not from the batch currently in lb_info.
		jobDt.setNumeric("now_work_num", oldLbInfo.getNumeric("lb_qty"));
		jobDt.setObject("job_info", job);
		jobDt.setObject("mo_info", moInfo);
		DataTable allJob = new DataTable();
		allJob.add((DataRowImpl) jobDt);
		params.setObject("job_list", allJob);
	}

	/**
	 * @param params
	 */
	private void afterSaveJobBoxLb(DataRow params) {
		// Writes the collected mas_mo_job_lb and mas_mo_job_dt updates, then runs the job check
		// that saveJobBoxLb left on row. The check runs here because the task status changes it
		// depends on are only written by the updates just above.
		DataRow row = params.getObject("row", DataRow.class);
		List<DataRow> masMoJobLb = (List<DataRow>) row.getObject("mas_mo_job_lb", List.class);
		List<DataRow> masMoJobDt = (List<DataRow>) row.getObject("mas_mo_job_dt", List.class);
		List<DataRow> masMoJob = (List<DataRow>) row.getObject("mas_mo_job", List.class);

		// Each table is written in one updateTable call with the whole list, and empty lists are
		// skipped. Both lists must exist, which beforeSaveJobBoxLb ensures.
		if (!masMoJobLb.isEmpty())
			masterDaoHelper.updateTable("mas_mo_job_lb", masMoJobLb);
		if (!masMoJobDt.isEmpty())
			masterDaoHelper.updateTable("mas_mo_job_dt", masMoJobDt);
		// When no task of the job remains in status 1, 2 or 3, the job gets mo_job_stat 3 and the
		// server time as real_etime.
		if (row.existsAndNotEmpty("mas_mo_job_sql")) {
			String masMoJobSql = row.getString("mas_mo_job_sql");
			DataRow masMoJobHd = row.getObject("mas_mo_job_sql_hd", DataRow.class);
			if (!masterDaoHelper.hasData(masMoJobSql, masMoJobHd)) {
				DataRow t = new DataRowImpl();
				t.setObject("org_code", DataRowUtils.getStringOrOld(masMoJobHd, "org_code"));
				t.setObject("mo_job_code", DataRowUtils.getStringOrOld(masMoJobHd, "mo_job_code"));

				// The job is reloaded so its current mo_job_stat can be stored as old_mo_job_stat.
				DataRow job = checkHelper.checkData("mas_mo_job", t, 1);

				masMoJobHd.setObject("mo_job_stat", 3);
				masMoJobHd.setObject("old_mo_job_stat", job.getObject("mo_job_stat"));
				masMoJobHd.setObject("real_etime", masterDaoHelper.getServerDateTime());
				masterDaoHelper.updateTable("mas_mo_job", masMoJobHd);
			}
		}

	}

	/**
	 * @param params
	 */
	private void beforeSaveJobBoxLb(DataRow params) {
		// Creates the scratch row if needed and puts fresh, empty lists for the three tables on
		// it, which discards anything left on the same params by an earlier call.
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
	 * 计算工单任务及批次的报工数据，放入待保存列表
	 * 
	 * @param params
	 */
	private void saveJobBoxLb(DataRow params) {
		// Computes the same task and task-batch updates as jobBoxLb, but appends them to the lists
		// on row for afterSaveJobBoxLb instead of writing them.
		DataRow row = params.getObject("row", DataRow.class);
		List<DataRow> masMoJobLb = (List<DataRow>) row.getObject("mas_mo_job_lb", List.class);
		List<DataRow> masMoJobDt = (List<DataRow>) row.getObject("mas_mo_job_dt", List.class);
		List<DataRow> masMoJob = (List<DataRow>) row.getObject("mas_mo_job", List.class);
		// Returns without effect when job_list is absent, which is the case when jobBoxLbCheck
		// found no batch that uses tasks.
		if (!params.exists("job_list")) {
			return;
		}
		DataRow lbInfo = params.getObject("lb_info", DataRow.class);
		// lb_info is replaced by its mes_mo_lb_mas record; its lb_code is compared with each
		// task-batch row below.
		lbInfo = checkHelper.checkData("mes_mo_lb_mas", lbInfo, 1);
		Date curDate = masterDaoHelper.getServerDateTime();
		DataTable jobTable = params.getObject("job_list", DataTable.class);
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);

		boolean f1 = true;

		// f1 gates queuing: a retest operation reporting more than zero bad units, or a batch with
		// wp_rs 99, keeps the rows out of the lists.
		boolean t1 = wpInfo.existsAndNotEmpty("is_retest") && "y".equals(wpInfo.getString("is_retest"))
				&& params.existsAndNotEmpty("lbwp_bad_qty")
				&& NumberUtils.greater(params.getNumeric("lbwp_bad_qty"), BigDecimal.ZERO);

		boolean t2 = lbInfo.existsAndNotEmpty("wp_rs") && 99 == lbInfo.getInt("wp_rs");

		if (t1 || t2) {
			f1 = false;
		}

		// One pass per task in job_list; checkJob and disLbSaveJobBoxLb put exactly one there,
		// while jobBoxLbCheck may put several.
		for (int i = 0; i < jobTable.size(); i++) {
			DataRow jobDt = jobTable.get(i);
			// 获取工序报工数
			BigDecimal jobPassQty = jobDt.getNumeric("lbwp_pass_qty");
			BigDecimal jobBadQty = jobDt.getNumeric("lbwp_bad_qty");
			BigDecimal jobIwQty = jobDt.getNumeric("lbwp_iw_qty");
			BigDecimal jobPwQty = jobDt.getNumeric("lbwp_pw_qty");
			BigDecimal jobQcQty = jobDt.getNumeric("lbwp_qc_qty");
			BigDecimal nowJobQty = jobDt.getNumeric("lbwp_now_job_qty");

			BigDecimal jobReportQty = NumberUtils.add(jobPassQty, jobBadQty, jobIwQty, jobPwQty, jobQcQty);

			// newUnCmpQty and masMoJobDtTemp start fresh for every task.
			BigDecimal newUnCmpQty = BigDecimal.ZERO;
			String isFinish = "n";
			// 最后一次更新的mas_mo_job_lb数据
			DataRow masMoJobDtTemp = null;

			// Task-batch path, taken only when cur_job_lb is present and the order and operation
			// conditions still hold.
			if (jobDt.exists("cur_job_lb") && "y".equals(moInfo.getString("use_job_lb"))
					&& !wpInfo.getString("is_tf_lb").equals("y") && 2 != wpInfo.getInt("wp_kind")) {

				// 循环更新
				DataTable lbList = jobDt.getObject("cur_job_lb", DataTable.class);
				for (int j = 0; j < lbList.size(); j++) {
					DataRow lb = lbList.get(j);
					DataRow lbUp = new DataRowImpl();
					BigDecimal passQty = lb.getNumeric("lbwp_pass_qty");
					BigDecimal badQty = lb.getNumeric("lbwp_bad_qty");
					BigDecimal iwQty = lb.getNumeric("lbwp_iw_qty");
					BigDecimal pwQty = lb.getNumeric("lbwp_pw_qty");
					BigDecimal qcQty = lb.getNumeric("lbwp_qc_qty");
					BigDecimal reportQty = NumberUtils.add(passQty, badQty, iwQty, pwQty, qcQty);

					// 批次的累计报工数
					lbUp.setObject("lb_cmp_qty", NumberUtils.add(lb.getNumeric("lb_cmp_qty"), reportQty));
					// The batch counters grow by this report, each by its own part.
					lbUp.setObject("pass_qty", NumberUtils.add(lb.getNumeric("pass_qty"), passQty));

					lbUp.setObject("iw_qty", NumberUtils.add(lb.getNumeric("iw_qty"), iwQty));
					lbUp.setObject("pw_qty", NumberUtils.add(lb.getNumeric("pw_qty"), pwQty));
					lbUp.setObject("qc_qty", NumberUtils.add(lb.getNumeric("qc_qty"), qcQty));

					lbUp.setObject("ng_qty", NumberUtils.add(lb.getNumeric("ng_qty"), badQty));
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lb.getNumeric("lb_uncmp_qty"), reportQty));
					if (NumberUtils.greater(lb.getNumeric("now_lb_job_qty"), BigDecimal.ZERO)) {
						lbUp.setObject("now_lb_job_qty", 0);
						lbUp.setObject("old_now_lb_job_qty", lb.getObject("now_lb_job_qty"));
					}

					lb.setString("mo_code", jobDt.getString("mo_code"));
					lb.setString("org_code", jobDt.getString("org_code"));
					// 批次不同时重新获取批次信息
					if (!lbInfo.getString("lb_code").equals(lb.getString("lb_code"))) {
						// The batch record is reloaded, and f1 recomputed, only when the
						// task-batch row belongs to a different batch from the current lbInfo.
						lbInfo = checkHelper.checkData("mes_mo_lb_mas", lb, 1);
						t2 = lbInfo.existsAndNotEmpty("wp_rs") && 99 == lbInfo.getInt("wp_rs");
						if (!t1 && !t2)
							f1 = true;
						else
							f1 = false;
					}

					// 判断合格数是否大于等于lb_qty
					boolean jobEnd = false;
					// A batch is finished when wp_flow_stat is 1 or wp_pass_qty has reached
					// lb_qty; it then contributes its whole remaining quantity to newUnCmpQty,
					// otherwise only this report.
					if (1 == lbInfo.getInt("wp_flow_stat")
							|| NumberUtils.lessEqual(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"))) {
						jobEnd = true;
					}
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
					// 最后真实完成时间
					if (jobEnd) {
						lbUp.setObject("real_etime", curDate);
						lbUp.setObject("old_real_etime", lb.getObject("real_etime"));
					}

					// old_ keys keep the values read before this report next to the new ones,
					// including the key columns.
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

					// 重新计算批次任务数量和未完数量
					BigDecimal ngQtyTemp = lb.getNumeric("ng_qty");
					BigDecimal iwQtyTemp = lb.getNumeric("iw_qty");
					BigDecimal pwQtyTemp = lb.getNumeric("pw_qty");

					// lb_job_qty is lb_qty (taken from old_lb_info when present) plus the batch's
					// earlier pw, iw and ng: 100 + 0 + 1 + 2 = 103, and with lb_cmp_qty 80 that
					// leaves lb_uncmp_qty 23.
					BigDecimal lbQtyTemp = lbInfo.getNumeric("lb_qty");
					if (params.existsAndNotEmpty("old_lb_info")) {
						DataRow oldLbInfo = params.getObject("old_lb_info", DataRow.class);
						lbQtyTemp = oldLbInfo.getNumeric("lb_qty");
					}

					BigDecimal lbJobQty = NumberUtils.add(lbQtyTemp, pwQtyTemp, iwQtyTemp, ngQtyTemp);
					lbUp.setObject("old_lb_job_qty", lb.getObject("lb_job_qty"));
					lbUp.setObject("lb_job_qty", lbJobQty);
					lbUp.setObject("old_lb_uncmp_qty", lb.getObject("lb_uncmp_qty"));
					BigDecimal lbCmpQty = lbUp.getNumeric("lb_cmp_qty");
					lbUp.setObject("lb_uncmp_qty", NumberUtils.subtract(lbJobQty, lbCmpQty));

					masMoJobDtTemp = new DataRowImpl();
					masMoJobDtTemp.addAll(lbUp);

					// Only batches that pass f1 are queued.
					if (f1) {
						masMoJobLb.add(lbUp);
					}
				}
				// 判断是不是所有的lb都调整完了
				String lbSql = "select 1 from mas_mo_job_lb where mo_job_dt_code=:mo_job_dt_code\n"
						+ " and org_code=:org_code and lb_job_stat <> 3 ";
				// 判断任务是否做完
				if (!masterDaoHelper.hasData(lbSql, jobDt)) {
					isFinish = "y";
				}
			} else {
				// 报工数大于等于任务未完数时任务完成
				if (NumberUtils.lessEqual(jobDt.getNumeric("uncmp_qty"), jobReportQty)) {
					isFinish = "y";
				}
			}

			DataRow jobUp = new DataRowImpl();
			// old_job_dt_stat is set on every task update, not only when the status changes.
			jobUp.setObject("old_job_dt_stat", jobDt.getObject("job_dt_stat"));
			jobUp.setObject("cmp_qty", NumberUtils.add(jobDt.getNumeric("cmp_qty"), jobReportQty));
			// uncmp_qty falls by newUnCmpQty on the task-batch path and by the full report
			// otherwise.
			if (jobDt.exists("cur_job_lb") && "y".equals(moInfo.getString("use_job_lb"))
					&& !wpInfo.getString("is_tf_lb").equals("y") && 2 != wpInfo.getInt("wp_kind")) {
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), newUnCmpQty));
			} else {
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), jobReportQty));
			}
			jobUp.setObject("pass_qty", NumberUtils.add(jobDt.getNumeric("pass_qty"), jobPassQty));
			jobUp.setObject("ng_qty", NumberUtils.add(jobDt.getNumeric("ng_qty"), jobBadQty));
			jobUp.setObject("iw_qty", NumberUtils.add(jobDt.getNumeric("iw_qty"), jobIwQty));
			jobUp.setObject("pw_qty", NumberUtils.add(jobDt.getNumeric("pw_qty"), jobPwQty));
			jobUp.setObject("qc_qty", NumberUtils.add(jobDt.getNumeric("qc_qty"), jobQcQty));

			// The first report sets status 3 and real_stime, and a finishing report sets status 4
			// and real_etime.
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

			// 按批次任务数量的变化调整工单任务数量和未完数
			if (null != masMoJobDtTemp) {
				// Only the last batch's lb_job_qty change moves job_qty, and uncmp_qty is
				// recomputed as job_qty minus the new cmp_qty: 500 adjusted by a change from 100
				// to 103 gives 503, less 280 done leaves 223.
				BigDecimal jobQty = jobDt.getNumeric("job_qty");
				// 表示有更新批次
				if (masMoJobDtTemp.existsAndNotEmpty("lb_job_qty")) {
					BigDecimal oldLbJobQty = masMoJobDtTemp.getNumeric("old_lb_job_qty");
					BigDecimal lbJobQty = masMoJobDtTemp.getNumeric("lb_job_qty");

					jobUp.setObject("old_job_qty", jobQty);
					jobUp.setObject("job_qty", NumberUtils.subtract(jobQty, NumberUtils.subtract(oldLbJobQty, lbJobQty)));
				}

				BigDecimal cmpQty = jobUp.getNumeric("cmp_qty");
				BigDecimal tempJobQty = jobUp.notExistsOrIsEmpty("job_qty") ? jobDt.getNumeric("job_qty")
						: jobUp.getNumeric("job_qty");

				jobUp.setObject("old_uncmp_qty", jobDt.getObject("uncmp_qty"));
				jobUp.setObject("uncmp_qty", NumberUtils.subtract(tempJobQty, cmpQty));
			}
			// The in-process reduction is skipped under batch execution, which reduces now_job_qty
			// per batch further down instead.
			if ((!params.existsAndNotEmpty("is_bat_exec") || !"y".equals(params.getString("is_bat_exec")))
					&& params.existsAndNotEmpty("last_current_lb_log")) {
				DataTable lastCurrentLbLog = params.getObject("last_current_lb_log", DataTable.class);
				// 最后一次扫描的批次是当前输入的批次
				if (lastCurrentLbLog.size() >= 1) {
					DataRow dataRow = lastCurrentLbLog.get(0);
					// 判断当前批次做完才扣减
					boolean t3 = (1 == dataRow.getInt("lb_work_type") && wpInfo.existsAndNotEmpty("is_retest")
							&& "n".equals(wpInfo.getString("is_retest")));
					// now_job_qty drops by the log entry's start_job_qty, or by lbwp_now_job_qty
					// when the entry has none, and never below zero.
					if (t3) {
						BigDecimal tempQty = dataRow.existsAndNotEmpty("start_job_qty")
								? dataRow.getNumeric("start_job_qty")
								: nowJobQty;
						// 扣减在制数量
						BigDecimal nowJobQty1 = jobDt.getNumeric("now_job_qty");
						jobUp.setObject("old_now_job_qty", nowJobQty1);
						BigDecimal qty = NumberUtils.subtract(jobDt.getNumeric("now_job_qty"), tempQty);
						qty = NumberUtils.greater(qty, BigDecimal.ZERO) ? qty : BigDecimal.ZERO;
						jobUp.setObject("now_job_qty", qty);
					}
				}
			}

			DataRow job = new DataRowImpl();
			DataRow jobInfo = jobDt.getObject("job_info", DataRow.class);
			if (f1) {
				// Under batch execution, all batches fold into the first queued task row. The
				// first batch queues jobUp with now_job_qty reduced by its lb_qty and floored at
				// zero. Each later batch adds its lb_qty to cmp_qty, takes it from uncmp_qty and
				// now_job_qty, adds its pass and bad counts, and sets status 4 once uncmp_qty
				// reaches zero: after a first row showing 70 open, batches of 50 leave 20, then
				// -30 with status 4.
				if (params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))) {
					// 批量执行时各批次累加到同一条工单任务数据
					if (masMoJobDt.size() == 0) {
						BigDecimal qty = NumberUtils.subtract(jobDt.getNumeric("now_job_qty"),
								lbInfo.getNumeric("lb_qty"));
						qty = NumberUtils.lessEqual(qty, BigDecimal.ZERO) ? BigDecimal.ZERO : qty;
						jobUp.setObject("now_job_qty", qty);
						masMoJobDt.add(jobUp);
					} else {
						DataRow dataRow = masMoJobDt.get(0);
						dataRow.setObject("cmp_qty",
								NumberUtils.add(dataRow.getNumeric("cmp_qty"), lbInfo.getNumeric("lb_qty")));
						dataRow.setObject("uncmp_qty",
								NumberUtils.subtract(dataRow.getNumeric("uncmp_qty"), lbInfo.getNumeric("lb_qty")));
						BigDecimal qty = NumberUtils.subtract(dataRow.getNumeric("now_job_qty"),
								lbInfo.getNumeric("lb_qty"));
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
					// A single report queues its task row as computed.
					masMoJobDt.add(jobUp);
				}
			}

			// The job closes only when no task of it is in status 1, 2 or 3. Because the task
			// update is still only queued, the same check is saved on row so afterSaveJobBoxLb
			// repeats it after writing the tasks.
			String isUpdate = "n";
			// 判断工单任务是否做完，调整工单任务的状态
			if ("y".equals(isFinish)) {

				String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n"
						+ " and org_code=:org_code and job_dt_stat in (1,2,3) ";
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

			if (f1) {
				if ("y".equals(isUpdate)) {
					job.setObject("old_org_code", jobInfo.getObject("org_code"));
					job.setObject("old_mo_job_code", jobInfo.getObject("mo_job_code"));
					masMoJob.add(job);
				}
				// 保存后再判断工单是否完成
				String dtSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code\n"
						+ " and org_code=:org_code and job_dt_stat in (1,2,3) ";
				// The check row carries the job key, the old_ key values and, on the first report,
				// real_stime; afterSaveJobBoxLb writes it to mas_mo_job when the check finds no
				// open task. Each task in job_list replaces it, so only the last task's job is
				// rechecked.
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

		}
		// 未完数不大于0的工单任务置为完成
		if (!masMoJobDt.isEmpty()) {
			// Any queued task row whose uncmp_qty is zero or less is finished with status 4 and
			// the server time as real_etime, including rows folded together under batch execution.
			for (DataRow dataRow : masMoJobDt) {
				BigDecimal uncmpQty = dataRow.getNumeric("uncmp_qty");
				if (NumberUtils.lessEqual(uncmpQty, BigDecimal.ZERO)) {
					dataRow.setObject("real_etime", masterDaoHelper.getServerDateTime());
					dataRow.setObject("job_dt_stat", 4);
				}
			}
		}
	}

	public void jobBoxLbCheck(DataRow params) {

		// Builds job_list for a scan of many batches (cur_lbs). Each batch is loaded with its
		// latest mes_mo_lb record, and batches of orders without use_job are skipped. The rest are
		// grouped per mo_code into those with an rp_code scanned as not normal (moRpMap) and all
		// others (moNoneMap), with lb_qty totalled as box_num. Tasks are then found per group, and
		// every matched cur_lbs row gets its mo_job_dt_code.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "rp_is_normal" }, 3);

		DataTable lbList = params.getObject("cur_lbs", DataTable.class);
		// curLb, the last scanned batch, is the batch named in mas.msg.0280 failures.
		String curLb = lbList.get(lbList.size() - 1).getString("lb_code");
		DataRow wpInfo = params.getObject("wp_info", DataRow.class);
		// 是否是重测工序返回的批次
		String rpIsNormal = params.getString("rp_is_normal");
		// 该工序工单齐套物料
		DataRow tpWP = checkHelper.checkData("bs_mo_tpwp_mas", params, 1);
		params.setString("box_mo_tpwp_id", tpWP.getString("mo_tpwp_id"));
		// 将工单存放到单独的map里面
		Map<String, DataRow> moNoneMap = new HashMap<String, DataRow>(16);
		DataTable moNoneLb = new DataTable();
		Map<String, DataRow> moRpMap = new HashMap<String, DataRow>(16);
		DataTable moRpLb = new DataTable();
		Map<String, DataRow> moReturnMap = new HashMap<String, DataRow>(16);
		DataTable moReturnLb = new DataTable();
		long jobLbCount = 0;
		// 检测批次的信息
		for (int i = 0; i < lbList.size(); i++) {
			DataRow lbRow = lbList.get(i);
			lbRow.setString("org_code", params.getString("org_code"));
			// The subquery picks the mes_mo_lb row with the newest created_date for this lb_code,
			// so a batch code recorded more than once resolves to its latest record.
			String lbSql = "select a.*,c.lb_is_out,c.lb_code mas_lb_code,c.rp_code,\n"
					+ "c.heat_code,c.heat_lotno,c.scrap_type,c.isrp_tpwp,c.lb_stat,c.wp_flow_stat, \n"
					+ "c.wp_flow_qty,c.wp_pass_qty,d.use_job from mes_mo_lb a \n"
					+ "left join mes_mo_lb_mas c\n"
					+ "on a.mo_code = c.mo_code and a.lb_code  =c.lb_code and a.org_code = c.org_code\n"
					+ "left join bs_mo_mas d\n" + "on a.mo_code = d.mo_code and a.org_code = d.org_code\n"
					+ "where a.org_code=:org_code  and a.lb_code =:lb_code \n"
					+ " and a.created_date = ( select max(created_date)\n"
					+ "from mes_mo_lb where org_code=:org_code  and lb_code =:lb_code)";

			DataRow lbInfo = masterDaoHelper.selectOne(lbSql, lbRow);

			// An unknown batch throws the undefined-column message for lb_code and org_code.
			if (null == lbInfo) {
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(lbRow, new String[] { "lb_code", "org_code" }));
			}
			// 工单不使用任务的批次跳过
			if (lbInfo.existsAndIsEmpty("use_job") || "n".equals(lbInfo.getString("use_job"))) {
				// A batch whose order has use_job empty or "n" takes no part in task reporting.
				continue;
			}

			// Counts batches that use tasks; with none, the method ends before any task lookup.
			jobLbCount++;

			// 有重测代码且非正常返回的批次
			if (lbInfo.existsAndNotEmpty("rp_code") && !"y".equals(rpIsNormal)) {
				// An rp_code with rp_is_normal other than "y" puts the batch in the kit group,
				// whose tasks are looked up as mo_job_type 3.
				DataRow curMo = null;
				if (moRpMap.containsKey(lbInfo.getString("mo_code"))) {
					curMo = moRpMap.get(lbInfo.getString("mo_code"));
					moRpMap.remove(lbInfo.getString("mo_code"));
				} else {
					curMo = checkHelper.checkData("bs_mo_mas", params, 0);
				}
				BigDecimal boxNum = BigDecimal.ZERO;
				if (curMo.exists("box_num")) {
					boxNum = curMo.getNumeric("box_num");
				}
				// box_num accumulates lb_qty per mo_code: batches of 30 and 20 give 50.
				boxNum = NumberUtils.add(boxNum, lbInfo.getNumeric("lb_qty"));
				curMo.setNumeric("box_num", boxNum);
				moRpMap.put(lbInfo.getString("mo_code"), curMo);
				moRpLb.add((DataRowImpl) lbInfo);

			}
			// 有重测代码且正常返回的批次
			else if (lbInfo.existsAndNotEmpty("rp_code") && "y".equals(rpIsNormal)) {
				// An rp_code with rp_is_normal "y" joins the plain group, just like a batch
				// without an rp_code.
				DataRow curMo = null;
				if (moNoneMap.containsKey(lbInfo.getString("mo_code"))) {
					curMo = moNoneMap.get(lbInfo.getString("mo_code"));
					moNoneMap.remove(lbInfo.getString("mo_code"));
				} else {
					curMo = checkHelper.checkData("bs_mo_mas", params, 0);
				}
				BigDecimal boxNum = BigDecimal.ZERO;
				if (curMo.exists("box_num")) {
					boxNum = curMo.getNumeric("box_num");
				}
				boxNum = NumberUtils.add(boxNum, lbInfo.getNumeric("lb_qty"));
				curMo.setNumeric("box_num", boxNum);
				moNoneMap.put(lbInfo.getString("mo_code"), curMo);
				moNoneLb.add((DataRowImpl) lbInfo);
			} else {
				DataRow curMo = null;
				if (moNoneMap.containsKey(lbInfo.getString("mo_code"))) {
					curMo = moNoneMap.get(lbInfo.getString("mo_code"));
					moNoneMap.remove(lbInfo.getString("mo_code"));
				} else {
					curMo = checkHelper.checkData("bs_mo_mas", params, 0);
				}
				BigDecimal boxNum = BigDecimal.ZERO;
				if (curMo.exists("box_num")) {
					boxNum = curMo.getNumeric("box_num");
				}
				boxNum = NumberUtils.add(boxNum, lbInfo.getNumeric("lb_qty"));
				curMo.setNumeric("box_num", boxNum);
				moNoneMap.put(lbInfo.getString("mo_code"), curMo);
				moNoneLb.add((DataRowImpl) lbInfo);
			}
		}
		// With no task-using batch, this method leaves job_list untouched, so nothing is reported.
		if (jobLbCount == 0) {
			return;
		}

		DataTable jobList = new DataTable();

		// 返工任务、齐套任务和普通任务的上报处理
		DataTable allJob = new DataTable();

		allJob.clear();

		// Shared filter for the group queries: a given wc_code, team_code, wu_code or dev_code
		// matches tasks with it null or equal, and an absent one matches only null. A given
		// login_user_code restricts tasks with an employee to that user.
		StringBuffer whereSql = new StringBuffer();
		if (params.existsAndNotEmpty("wc_code")) {
			whereSql.append(" and (d.wc_code is null or d.wc_code =:wc_code) \n");
		} else {
			whereSql.append(" and d.wc_code is null \n");
		}

		if (params.existsAndNotEmpty("team_code")) {
			whereSql.append(" and (d.team_code is null or d.team_code =:team_code) \n");
		} else {
			whereSql.append(" and d.team_code is null \n");
		}

		if (params.existsAndNotEmpty("wu_code")) {
			whereSql.append(" and (d.wu_code is null or d.wu_code =:wu_code) \n");
		} else {
			whereSql.append(" and d.wu_code is null \n");
		}
		if (params.existsAndNotEmpty("dev_code")) {
			whereSql.append(" and (d.dev_code is null or d.dev_code =:dev_code) \n");
		} else {
			whereSql.append(" and d.dev_code is null \n");
		}
		if (params.existsAndNotEmpty("login_user_code")) {
			whereSql.append(" and (d.em_code is null or be.login_user_code=:login_user_code) \n");
		}

		// 循环做完所有的退回的批次
		for (Map.Entry<String, DataRow> moInfo : moReturnMap.entrySet()) {
			DataRow mo = moInfo.getValue();
			BigDecimal allNum = BigDecimal.ZERO;

			for (int i = 0; i < moReturnLb.size(); i++) {
				DataRow lb = moReturnLb.get(i);
				if (lb.getString("mo_code").equals(mo.getString("mo_code"))) {
					// 累加批次
					allNum = NumberUtils.add(allNum, lb.getNumeric("lb_qty"));
				}
			}
			DataRow lbCheck = new DataRowImpl();
			lbCheck.addAll(params);
			lbCheck.setString("org_code", params.getString("org_code"));
			lbCheck.setNumeric("uncmp_qty", allNum);
			lbCheck.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
			lbCheck.setString("mo_code", params.getString("mo_code"));

			String lbSql = "select d.*,j.mo_code,j.mo_job_type,j.job_audit_stat,j.mo_job_stat \n"
					+ " from mas_mo_job_dt d\n" + " left join mas_mo_job j on d.mo_job_code=j.mo_job_code"
					+ " and d.org_code = j.org_code \n"
					+ "left join bs_emp be on be.em_code =d.em_code and d.org_code =be.org_code \n"
					+ " where 1=1  and d.org_code=:org_code\n" + " and j.mo_code=:mo_code\n"
					+ " and d.wp_work_type =1 \n" + " and d.mo_tpwp_id =:mo_tpwp_id\n"
					+ " and j.mo_job_type =2 \n" + " and d.job_dt_stat  in (2,3) and d.is_job_cfm ='y' \n"
					+ " and d.uncmp_qty >=:uncmp_qty\n" + whereSql + " order by d.created_date ";
			DataRow lbInfo = masterDaoHelper.selectOne(lbSql, lbCheck);
			if (null == lbInfo) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0280",
						new Object[] { curLb}));
			}
			DataRow jobDt = checkHelper.checkData("mas_mo_job_dt", lbInfo, 0);
			// 查找批次明细

			DataTable table = new DataTable();
			for (int i = 0; i < moReturnLb.size(); i++) {
				DataRow lb = moReturnLb.get(i);
				if (lb.getString("mo_code").equals(mo.getString("mo_code"))) {
					table.add((DataRowImpl) lb);
					addMoJobDtCode(lb, jobDt, lbList);
				}
			}
			jobDt.setObject("job_lb", table);
			jobDt.setNumeric("now_work_num", allNum);
			jobDt.setObject("lbwp_pass_qty", allNum);
			jobDt.setObject("lbwp_iw_qty", 0);
			jobDt.setObject("lbwp_pw_qty", 0);
			jobDt.setObject("lbwp_bad_qty", 0);
			jobDt.setObject("lbwp_qc_qty", 0);
			jobDt.setObject("lbwp_now_job_qty", 0);

			DataRow job = checkHelper.checkData("mas_mo_job", jobDt, 1);
			jobDt.setObject("job_info", job);
			jobDt.setObject("mo_info", mo);

			allJob.add((DataRowImpl) jobDt);
		}

		for (int i = 0; i < allJob.size(); i++) {
			jobList.add((DataRowImpl) allJob.get(i));
		}
		allJob.clear();
		// 齐套任务的处理

		for (Map.Entry<String, DataRow> moInfo : moRpMap.entrySet()) {
			// Kit group: for each order, the batches' lb_qty is summed and a confirmed mo_job_type
			// 3 task on this wp_code with uncmp_qty of at least that sum is taken, the query
			// ordering by created_date. None throws mas.msg.0280.
			DataRow mo = moInfo.getValue();
			BigDecimal allNum = BigDecimal.ZERO;

			for (int i = 0; i < moRpLb.size(); i++) {
				DataRow lb = moRpLb.get(i);
				if (lb.getString("mo_code").equals(mo.getString("mo_code"))) {
					// 累加批次
					allNum = NumberUtils.add(allNum, lb.getNumeric("lb_qty"));
				}
			}
			DataRow lbCheck = new DataRowImpl();
			lbCheck.addAll(params);
			lbCheck.setString("org_code", params.getString("org_code"));
			lbCheck.setNumeric("uncmp_qty", allNum);
			lbCheck.setString("wp_code", wpInfo.getString("wp_code"));
			lbCheck.setString("mo_code", params.getString("mo_code"));

			String lbSql = "select d.*,j.mo_code,j.mo_job_type,j.job_audit_stat,j.mo_job_stat \n"
					+ " from mas_mo_job_dt d\n" + " left join mas_mo_job j on d.mo_job_code=j.mo_job_code"
					+ " and d.org_code = j.org_code \n"
					+ "left join bs_emp be on be.em_code =d.em_code and d.org_code =be.org_code \n"
					+ " where 1=1  and d.org_code=:org_code\n" + " and j.mo_code=:mo_code\n"
					+ " and d.wp_work_type =1 \n" + " and d.wp_code =:wp_code\n"
					+ " and j.mo_job_type =3 \n" + " and d.job_dt_stat  in (2,3) and d.is_job_cfm ='y' \n"
					+ " and d.uncmp_qty >=:uncmp_qty\n" + whereSql + " order by d.created_date ";
			DataRow lbInfo = masterDaoHelper.selectOne(lbSql, lbCheck);
			if (null == lbInfo) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0280",
						new Object[] { curLb}));
			}
			DataRow jobDt = checkHelper.checkData("mas_mo_job_dt", lbInfo, 0);
			// 查找批次明细

			DataTable table = new DataTable();
			// Each batch of the order goes into job_lb, and its cur_lbs row is tagged with the
			// task code.
			for (int i = 0; i < moRpLb.size(); i++) {
				DataRow lb = moRpLb.get(i);
				if (lb.getString("mo_code").equals(mo.getString("mo_code"))) {
					table.add((DataRowImpl) lb);
					addMoJobDtCode(lb, jobDt, lbList);
				}
			}
			// The task reports the whole sum as passed, with every other count and
			// lbwp_now_job_qty set to zero.
			jobDt.setObject("job_lb", table);
			jobDt.setNumeric("now_work_num", allNum);
			jobDt.setObject("lbwp_pass_qty", allNum);
			jobDt.setObject("lbwp_iw_qty", 0);
			jobDt.setObject("lbwp_pw_qty", 0);
			jobDt.setObject("lbwp_bad_qty", 0);
			jobDt.setObject("lbwp_qc_qty", 0);
			jobDt.setObject("lbwp_now_job_qty", 0);

			DataRow job = checkHelper.checkData("mas_mo_job", jobDt, 1);
			jobDt.setObject("job_info", job);
			jobDt.setObject("mo_info", mo);

			allJob.add((DataRowImpl) jobDt);
		}

		// The kit-group tasks are moved to jobList before the plain group reuses allJob.
		for (int i = 0; i < allJob.size(); i++) {
			jobList.add((DataRowImpl) allJob.get(i));
		}
		allJob.clear();

		// 有下达派工批次的按批次单独处理，其余的统一上报

		for (Map.Entry<String, DataRow> moInfo : moNoneMap.entrySet()) {
			DataRow mo = moInfo.getValue();
			// Plain group with task batches (order use_job_lb "y", tpwp is_tf_lb not "y", wp_kind
			// not 2). Each batch needs a task-batch row in lb_job_stat 1 under a confirmed
			// mo_job_type 1 task for mo_tpwp_id, else mas.msg.0207. Batches that share a task are
			// merged into one job_list entry.
			if ("y".equals(mo.getString("use_job_lb")) && !tpWP.getString("is_tf_lb").equals("y")
					&& 2 != tpWP.getInt("wp_kind")) {
				for (int i = 0; i < moNoneLb.size(); i++) {
					DataRow lb = moNoneLb.get(i);
					if (lb.getString("mo_code").equals(mo.getString("mo_code"))) {
						DataRow lbCheck = new DataRowImpl();
						lbCheck.addAll(params);
						lbCheck.setString("org_code", params.getString("org_code"));
						lbCheck.setString("lb_code", lb.getString("lb_code"));
						lbCheck.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
						lbCheck.setString("mo_code", params.getString("mo_code"));

						String lbSql = "select a.*,j.mo_job_code from mas_mo_job_lb a \n"
								+ " left join mas_mo_job_dt d on a.org_code  = d.org_code and a.mo_job_dt_code = d.mo_job_dt_code \n"
								+ " left join mas_mo_job j on d.mo_job_code=j.mo_job_code and d.org_code = j.org_code \n"
								+ "left join bs_emp be on be.em_code =d.em_code and d.org_code =be.org_code \n "
								+ " where d.org_code=:org_code\n" + " and j.mo_code=:mo_code\n"
								+ " and d.wp_work_type =1 \n" + " and d.mo_tpwp_id =:mo_tpwp_id\n"
								+ " and j.mo_job_type =1 \n"
								+ " and d.job_dt_stat  in (2,3) and d.is_job_cfm ='y' and a.lb_code =:lb_code \n"
								+ " and a.lb_job_stat  = 1 " + whereSql;
						DataRow lbInfo = masterDaoHelper.selectOne(lbSql, lbCheck);
						if (null == lbInfo) {
							throw new BusinessException(
									messageHelper.getAsFormat("mas.msg.0207",
							new Object[] { lbCheck.getString("mo_code"),lbCheck.getString("lb_code") }));
						}
						// 判断之前有没有循环过
						String isAdd = "n";
						DataRow jobDt = null;
						// Looks for an entry already built for this task code; on a match the
						// batch is appended to it instead of creating a new entry.
						for (int j = 0; j < allJob.size(); j++) {
							if (allJob.get(j).getString("mo_job_dt_code")
									.equals(lbInfo.getString("mo_job_dt_code"))) {
								isAdd = "y";
								jobDt = allJob.get(j);
							}
						}
						if ("y".equals(isAdd)) {
							// 加入到之前的任务
							DataTable table = jobDt.getObject("cur_job_lb", DataTable.class);
							// Each task-batch row reports its lb_job_qty as passed, and the task's
							// now_work_num and lbwp_pass_qty grow by it: rows of 40 and 60 on one
							// task give 100.
							lbInfo.setObject("lbwp_pass_qty", lbInfo.getNumeric("lb_job_qty"));
							lbInfo.setObject("lbwp_iw_qty", 0);
							lbInfo.setObject("lbwp_pw_qty", 0);
							lbInfo.setObject("lbwp_bad_qty", 0);
							lbInfo.setObject("lbwp_qc_qty", 0);

							table.add((DataRowImpl) lbInfo);
							DataTable lbTable = jobDt.getObject("job_lb", DataTable.class);
							lbTable.add((DataRowImpl) lb);
							BigDecimal curNum = NumberUtils.add(jobDt.getNumeric("now_work_num"),
									lbInfo.getNumeric("lb_job_qty"));
							jobDt.setNumeric("now_work_num", curNum);
							jobDt.setObject("lbwp_pass_qty", curNum);
							jobDt.setObject("lbwp_iw_qty", 0);
							jobDt.setObject("lbwp_pw_qty", 0);
							jobDt.setObject("lbwp_bad_qty", 0);
							jobDt.setObject("lbwp_qc_qty", 0);
							jobDt.setObject("lbwp_now_job_qty", 0);
							addMoJobDtCode(lb, jobDt, lbList);

						} else {
							// The first batch of a task creates the entry: cur_job_lb holds the
							// task-batch rows and job_lb the scanned batch rows, and cur_job_lb
							// makes saveJobBoxLb update mas_mo_job_lb.
							jobDt = checkHelper.checkData("mas_mo_job_dt", lbInfo, 0);
							DataTable table = new DataTable();

							lbInfo.setObject("lbwp_pass_qty", lbInfo.getNumeric("lb_job_qty"));
							lbInfo.setObject("lbwp_iw_qty", 0);
							lbInfo.setObject("lbwp_pw_qty", 0);
							lbInfo.setObject("lbwp_bad_qty", 0);
							lbInfo.setObject("lbwp_qc_qty", 0);

							table.add((DataRowImpl) lbInfo);
							jobDt.setObject("cur_job_lb", table);

							DataTable lbTable = new DataTable();

							lbTable.add((DataRowImpl) lb);
							jobDt.setObject("job_lb", lbTable);

							jobDt.setNumeric("now_work_num", lbInfo.getNumeric("lb_job_qty"));
							jobDt.setObject("lbwp_pass_qty", lbInfo.getNumeric("lb_job_qty"));
							jobDt.setObject("lbwp_iw_qty", 0);
							jobDt.setObject("lbwp_pw_qty", 0);
							jobDt.setObject("lbwp_bad_qty", 0);
							jobDt.setObject("lbwp_qc_qty", 0);
							jobDt.setObject("lbwp_now_job_qty", 0);

							DataRow job = checkHelper.checkData("mas_mo_job", jobDt, 1);
							jobDt.setObject("job_info", job);
							jobDt.setObject("mo_info", mo);

							allJob.add((DataRowImpl) jobDt);
							addMoJobDtCode(lb, jobDt, lbList);
						}

					}
				}
			} else {
				// Plain group without task batches: works like the kit group but uses mo_job_type
				// 1 tasks on mo_tpwp_id and reports the summed lb_qty of the order's batches.
				BigDecimal allNum = BigDecimal.ZERO;

				for (int i = 0; i < moNoneLb.size(); i++) {
					DataRow lb = moNoneLb.get(i);
					if (lb.getString("mo_code").equals(mo.getString("mo_code"))) {
						// 累加批次
						allNum = NumberUtils.add(allNum, lb.getNumeric("lb_qty"));
					}
				}
				DataRow lbCheck = new DataRowImpl();
				lbCheck.addAll(params);
				lbCheck.setString("org_code", params.getString("org_code"));
				lbCheck.setNumeric("uncmp_qty", allNum);
				lbCheck.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
				lbCheck.setString("mo_code", params.getString("mo_code"));

				String lbSql = "select d.*,j.mo_code,j.mo_job_type,j.job_audit_stat,j.mo_job_stat \n"
						+ " from mas_mo_job_dt d\n" + " left join mas_mo_job j on d.mo_job_code=j.mo_job_code"
						+ " and d.org_code = j.org_code \n"
						+ "left join bs_emp be on be.em_code =d.em_code and d.org_code =be.org_code \n"
						+ " where 1=1  and d.org_code=:org_code\n" + " and j.mo_code=:mo_code\n"
						+ " and d.wp_work_type =1 \n" + " and d.mo_tpwp_id =:mo_tpwp_id\n"
						+ " and j.mo_job_type =1 \n" + " and d.job_dt_stat  in (2,3) and d.is_job_cfm ='y' \n"
						+ " and d.uncmp_qty >=:uncmp_qty\n" + whereSql + " order by d.created_date ";
				// None throws mas.msg.0280 with the last scanned batch.
				DataRow lbInfo = masterDaoHelper.selectOne(lbSql, lbCheck);
				if (null == lbInfo) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0280",
							new Object[] { curLb }));
				}
				DataRow jobDt = checkHelper.checkData("mas_mo_job_dt", lbInfo, 0);
				// 查找批次明细

				DataTable table = new DataTable();
				for (int i = 0; i < moNoneLb.size(); i++) {
					DataRow lb = moNoneLb.get(i);
					if (lb.getString("mo_code").equals(mo.getString("mo_code"))) {
						table.add((DataRowImpl) lb);
						addMoJobDtCode(lb, jobDt, lbList);
					}
				}
				jobDt.setObject("job_lb", table);
				jobDt.setNumeric("now_work_num", allNum);
				jobDt.setObject("lbwp_pass_qty", allNum);
				jobDt.setObject("lbwp_iw_qty", 0);
				jobDt.setObject("lbwp_pw_qty", 0);
				jobDt.setObject("lbwp_bad_qty", 0);
				jobDt.setObject("lbwp_qc_qty", 0);
				jobDt.setObject("lbwp_now_job_qty", 0);

				DataRow job = checkHelper.checkData("mas_mo_job", jobDt, 1);
				jobDt.setObject("job_info", job);
				jobDt.setObject("mo_info", mo);

				allJob.add((DataRowImpl) jobDt);

			}
		}

		for (int i = 0; i < allJob.size(); i++) {
			jobList.add((DataRowImpl) allJob.get(i));
		}
		// job_list holds the kit-group tasks first, then the plain-group tasks, in map iteration
		// order within each group.
		params.setObject("job_list", jobList);
	}

	private void addMoJobDtCode(DataRow lbInfo, DataRow jobInfo, DataTable lbList) {
		// Tags the first row of lbList with the same lb_code and mo_code with the task's code;
		// rows without a match are left as they are.
		for (int j = 0; j < lbList.size(); j++) {
			DataRow lbRow = lbList.get(j);
			if (lbInfo.getString("lb_code").equals(lbRow.getString("lb_code"))
					&& lbInfo.getString("mo_code").equals(lbRow.getString("mo_code"))) {
				lbRow.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));
				break;
			}
		}
	}

	/**
	 * 做任务
	 * 
	 * @param params
	 */
	public void checkJobStartWork(DataRow params) {
		// 验证参数
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "lb_code", "batch" }, 3);
		// Validation-only counterpart of checkJob for starting work. It uses the same parameter
		// check, use_job shortcut and task check or search, but runs no quantity checks and builds
		// no job_list.
		DataRow moInfo = params.getObject("mo_info", DataRow.class);
		if (!"y".equals(moInfo.getString("use_job"))) {
			return;
		}
		// 检查工单任务
		if (params.existsAndNotEmpty("mo_job_dt_code")) {
			checkStartJob(params);
		} else {
			searchStartJob(params);
		}
		// 获取工单任务信息
		checkJobStartWorkHtml(params);
	}

	private void checkJobStartWorkHtml(DataRow params) {
		// 获取工单任务
		DataRow jobInfo = params.getObject("job_dt_info", DataRow.class);
		// Copies the chosen task's code to params, loads its mas_mo_job as job_info and tags the
		// first cur_lbs row, as checkJob does before building the report.
		params.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));
		DataRow job = checkHelper.checkData("mas_mo_job", jobInfo, 1);
		params.setObject("job_info", job);
		DataRow lbRow = params.getObject("cur_lbs", DataTable.class).get(0);
		lbRow.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));
	}

}
