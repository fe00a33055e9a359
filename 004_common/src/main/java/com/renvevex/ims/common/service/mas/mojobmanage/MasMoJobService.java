/*
 * Validates and carries out dispatch-job work for manufacturing orders. It splits a job detail
 * into new details, releases details, realigns batch quantities, proposes details for a batch of
 * orders, and groups those proposals into new jobs. Most writes pair with a check method that must
 * run first on the same params, because the check stores rows that the write then reads:
 * split_job_dt, split_qty and lb_list for moJobSplit, and job_dt, job_info and masp0010 for
 * moJobRelease. The batch-proposal pipeline keeps its intermediate results in a scratch DataRow
 * under the params key "row". createMasMoJob fills save lists that saveCreateMasMoJob inserts, and
 * it can release each new detail.
 */
package com.renvevex.ims.common.service.mas.mojobmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCodeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, messageHelper, masterDaoHelper, requestHelper and uuidHelper used below are
 * inherited from BaseService; every lookup, query, insert and update goes through them.
 */
public class MasMoJobService extends BaseService {

	/**
	 * Turns a stored column value into its display name, used to build error messages about
	 * phase_resource and wp_work_type.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Issues new document codes from a dn_rule_code (MAS_MO_JOB_CODE or MAS_MO_JOB_DT_CODE), one
	 * code per createCode call, and writes document logs.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Creates, or pre-checks, the outsourcing record that goes with an outsourced detail
	 * (wp_work_type 2).
	 */
	@Autowired
	private MasWpOutCodeService masWpOutCodeService;
	/**
	 * Handles close checks and closing, the job quantity check, the uncompleted-quantity SQL used
	 * by initMoJobData, and the document job log written after splits and releases.
	 */
	@Autowired
	private MasMoJobCommonService masMoJobCommonService;
	@Autowired
	private FormatHelper formatHelper;
	/**
	 * Reads per-org, per-phase parameters; masp0009 (a comma list of integer resource flags) and
	 * masp0010 (read as an int before release) are the ones used here.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * closeJobCheck, closeJob and jobQtyCheck pass their params straight to MasMoJobCommonService
	 * and add nothing around the call.
	 */
	public void closeJobCheck(DataRow params) {
		masMoJobCommonService.masMOJobCloseCheck(params);
	}

	public void closeJob(DataRow params) {
		masMoJobCommonService.masMOJobClose(params);
	}

	public void jobQtyCheck(DataRow params) {
		masMoJobCommonService.jobQtyCheck(params);
	}

	/**
	 * Checks the total split quantity against the source detail that moJobSplitCheck stored under
	 * split_job_dt; params must already hold split_qty, mo_code, mo_tpwp_id, mo_job_type and
	 * wp_code. It also enforces the batch-presence rule for the source and, when batches are fixed
	 * or not used, deducts the quantity of batches with check_stat 2 at this step.
	 */
	private void jobQtySplitCheck(DataRow params, String useJobLb) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mo_job_type", "split_qty" }, 3L);

		checkHelper.checkParams(params, new String[] { "split_job_dt" }, 1L);

		DataRow dtRow = params.getObject("split_job_dt", DataRow.class);
		// A source with zero uncompleted quantity has nothing to split, so the request stops
		// before any batch query.
		if (NumberUtils.equal(dtRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0116", params.getString("mo_job_dt_code")));
		}

		// 本次拆分数量不能大于可派工数量
		if (NumberUtils.greater(params.getNumeric("split_qty"), dtRow.getNumeric("uncmp_qty"))) {
			// Example: uncmp_qty 50 with split_qty 60 fails here, while split_qty 50 passes this
			// test.
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0134", params.getString("split_qty"),
					dtRow.getString("mo_job_dt_code"), dtRow.getString("uncmp_qty")));
		}

		// A split equal to the source job_qty is rejected even when it fits within uncmp_qty. With
		// job_qty 80 and uncmp_qty 80, splitting 80 fails here and 79 passes.
		if (NumberUtils.equal(params.getNumeric("split_qty"), dtRow.getNumeric("job_qty"))) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0145", params.getString("split_qty")));
		}

		// 获取工序信息
		DataRow wpInfo = null;
		// The process row is read from bs_wp_mas for mo_job_type 3 and from the order's
		// bs_mo_tpwp_mas for other types; only its is_tf_lb and wp_kind are used below.
		if (dtRow.getInt("mo_job_type") == 3) {
			wpInfo = checkHelper.checkData("bs_wp_mas", params, 1L);
		} else {
			wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 1L);
		}
		// Batch dispatch applies only when all five conditions hold: type 1, order use_job_lb "y",
		// in-house work type 1, process is_tf_lb not "y", and wp_kind not 2. In that case the
		// source must still have a waiting batch (lb_job_stat 1). In every other case the source
		// may hold no batch rows at all.
		if (dtRow.getInt("mo_job_type") == 1 && "y".equals(useJobLb) && dtRow.getInt("wp_work_type") == 1
				&& !"y".equals(wpInfo.getString("is_tf_lb")) && wpInfo.getInt("wp_kind") != 2) {
			// 检查是否存在待派工的批次
			String dtSql = " select 1 from  mas_mo_job_lb lb \n" + "where lb.mo_job_dt_code =:mo_job_dt_code "
					+ "and lb.org_code =:org_code " + " and lb.lb_job_stat = 1 ";
			// A missing waiting batch is reported with the same message as a zero uncompleted
			// quantity.
			if (!this.masterDaoHelper.hasData(dtSql, params)) {
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0116", params.getString("mo_job_dt_code")));
			}
		} else {
			// 检查批次表存不存在(不是批次派工的情况下，不能存在批次)
			String dtSql = " select 1 from  mas_mo_job_lb lb \n" + "where lb.mo_job_dt_code =:mo_job_dt_code "
					+ "and lb.org_code =:org_code ";
			// Any batch row on a source that does not use batch dispatch stops the split with
			// mas.msg.0332.
			if (this.masterDaoHelper.hasData(dtSql, params)) {
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0332", params.getString("mo_job_dt_code")));
			}
		}

		// 扣除已转序检验通过的批次数量后检验可拆分数量
		if ("n".equals(useJobLb) || "y".equals(wpInfo.getString("is_tf_lb")) || wpInfo.getInt("wp_kind") == 2) {
			// This limit applies when the order does not use job batches, or the process has fixed
			// batches (is_tf_lb "y" or wp_kind 2). For each batch linked to the source, the query
			// takes only its newest mes_mo_lbwp_sub record (the latest created_date per batch). It
			// then sums lb_qty over those records that have check_stat 2 at this mo_tpwp_id.
			String dtSql = "  select sum(lb_qty) lb_qty from mes_mo_lbwp_sub a\n"
					+ " inner join (\n select mo_code,org_code,lb_code,max(created_date) created_date\n"
					+ " from mes_mo_lbwp_sub where mo_code =:mo_code and org_code =:org_code and\n"
					+ " lb_code in (select lb_code from mas_mo_job_lb where mo_job_dt_code=:mo_job_dt_code)\n"
					+ " group by mo_code,org_code,lb_code\n"
					+ " ) b on a.mo_code = b.mo_code and a.org_code = b.org_code and a.lb_code = b.lb_code\n"
					+ " and a.created_date = b.created_date\n"
					+ " where a.mo_code =:mo_code and a.org_code =:org_code and a.lb_code \n"
					+ " in(select lb_code from mas_mo_job_lb where mo_job_dt_code=:mo_job_dt_code)\n"
					+ " and a.check_stat = 2 and a.mo_tpwp_id =:mo_tpwp_id ";

			DataRow lbRow = masterDaoHelper.selectOne(dtSql, params);
			// Without a result row the split quantity gets no further limit.
			if (null == lbRow) {
				return;
			}
			// Example: uncmp_qty 50 and a checked batch sum of 20 give canJobQty 30, so split_qty
			// 35 fails with mas.msg.0135 and 30 passes.
			if (NumberUtils.greater(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				// 小批可派工数量检验
				BigDecimal canJobQty = NumberUtils.subtract(dtRow.getNumeric("uncmp_qty"), lbRow.getNumeric("lb_qty"));
				if (NumberUtils.greater(params.getNumeric("split_qty"), canJobQty)) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0135", params.getString("split_qty"),
							dtRow.getString("mo_job_dt_code"), canJobQty));
				}
			}
		}
	}

	/**
	 * Returns split_num, the default quantity offered for a split, in a new DataRow. The detail
	 * must be in-house (wp_work_type 1) with job_dt_stat 2 or 3, and its bs_mo_mas row supplies
	 * use_job_lb. Under batch dispatch the default is the summed lb_job_qty of the waiting
	 * batches; otherwise it is uncmp_qty minus now_job_qty.
	 */
	public DataRow getJobSplitQty(DataRow params) {
		DataRow rows = checkHelper.checkData("mas_mo_job_dt", params, 1L);
		checkHelper.checkStat(rows, "mo_job_dt_code", "wp_work_type", 1);
		checkHelper.checkStat(rows, "mo_job_dt_code", "job_dt_stat", new int[] { 2, 3 });

		// bs_mo_mas is looked up using the detail row itself as the key source.
		DataRow moRow = checkHelper.checkData("bs_mo_mas", rows, 1L);
		// 默认拆分数量为可派工数
		BigDecimal splitNum = BigDecimal.ZERO;
		if ("y".equals(moRow.getString("use_job_lb")) && 1 == rows.getInt("wp_work_type")
				&& 1 == rows.getInt("mo_job_type")) {
			// 非固定批次时拆分数量取待派工批次数量合计
			DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", rows, 4194305L);

			// Waiting batches are summed only when the step has movable batches; fixed-batch steps
			// use the plain difference below.
			if (!"y".equals(wpInfo.getString("is_tf_lb")) && wpInfo.getInt("wp_kind") != 2) {
				String wpOutSql = "select sum(lb_job_qty) lb_job_qty from mas_mo_job_lb \n"
						+ " where mo_job_dt_code =:mo_job_dt_code and lb_job_stat = 1 and org_code=:org_code ";
				// An aggregate without GROUP BY returns one row even when no batch matches, and
				// its sum is then null.
				DataRow row = masterDaoHelper.selectOne(wpOutSql, params);
				splitNum = row.getNumeric("lb_job_qty");
			} else {
				// Example: uncmp_qty 100 and now_job_qty 30 give split_num 70.
				splitNum = NumberUtils.subtract(rows.getNumeric("uncmp_qty"), rows.getNumeric("now_job_qty"));
			}
		} else {
			splitNum = NumberUtils.subtract(rows.getNumeric("uncmp_qty"), rows.getNumeric("now_job_qty"));
		}
		// Zero or negative defaults are refused, for example uncmp_qty 30 with now_job_qty 30.
		if (NumberUtils.lessEqual(splitNum, BigDecimal.ZERO)) {
			throw new BusinessException(
					messageHelper.getAsFormat("mas.msg.0116", rows.getString("mo_job_dt_code")));
		}
		DataRow result = new DataRowImpl();
		result.setNumeric("split_num", splitNum);
		return result;
	}

	/**
	 * Lists batches that may be added to the given detail. Type 1 reuses getJobLbList and appends
	 * an exclusion of batches already on the detail. Other types list order batches whose
	 * mes_mo_lbcl_dt rows name this step as cl_mo_tpwp_id, at route steps up to tp_seq with wp_rs
	 * not 0. That list also excludes the detail's own batches.
	 */
	public DataTable getLbCodeList(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mo_tpwp_id", "mo_job_type",
				"mo_job_dt_code" }, 3L);
		DataRow tpwp = checkHelper.checkData("bs_mo_tpwp", params, 1L);
		// tp_seq comes from the route step and is bound by the non-type-1 query; getJobLbList
		// reads it again itself.
		params.setNumeric("tp_seq", tpwp.getNumeric("tp_seq"));

		String wpOutSql = null;
		if (params.getInt("mo_job_type") == 1) {
			if (params.existsAndNotEmpty("mo_job_dt_code")) {
				wpOutSql = " and lb.lb_code not in(select lb_code from mas_mo_job_lb \n"
						+ "where org_code=:org_code and mo_job_dt_code=:mo_job_dt_code) ";
			}
			// Setting where_sql_end even when it is null replaces any value left in params by an
			// earlier call. This matters because getJobLbList appends whatever non-empty text it
			// finds under that key.
			params.setString("where_sql_end", wpOutSql);
			return getJobLbList(params);
		} else {
			wpOutSql = "select lb.*,lb.lb_qty lb_job_qty\n" + "from mes_mo_lb lb \n"
					+ "left join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id \n" + "where  lb.mo_code =:mo_code \n"
					+ "and lb.org_code =:org_code \n" + "and t.tp_seq <=:tp_seq and t.wp_rs <> 0\n"
					+ "and exists (select 1 from mes_mo_lbcl_dt dt \n"
					+ "where dt.lb_code=lb.lb_code and dt.cl_mo_tpwp_id=:mo_tpwp_id)  "
					+ "and lb_code not in(select lb_code from mas_mo_job_lb \n"
					+ "where org_code=:org_code and mo_job_dt_code=:mo_job_dt_code) ";
			return masterDaoHelper.select(wpOutSql, params);
		}
	}

	/**
	 * Validates one new detail row of a split request. map015 holds the integer flags from
	 * masp0009: key 1 makes the workshop mandatory, 2 the team, 4 the work unit, 3 the device and
	 * 5 the employee. Without a flag, order phase_resource 2 or 3 still requires a workshop or a
	 * team. Outsourced rows need out_sup_code and dept_code. Every row needs wp_code, a start not
	 * before curDate, and an end after the start.
	 */
	private void jobDtInfoSplitCheck(DataRow jobRow, DataRow moRow, Map<Integer, String> map015, String useJobLb,
			Date curDate) {
		// 拆分信息主信息检验
		DataTable jobLb = null;
		// The batches chosen for this row, if any, arrive as a DataTable under mo_job_lb.
		if (jobRow.exists("mo_job_lb")) {
			jobLb = jobRow.getObject("mo_job_lb", DataTable.class);
		}
		// 是否固定批次(多包物料和转序检验的是固定批次)
		DataRow wpInfo = null;
		if (jobRow.existsAndNotEmpty("wp_code")) {
			wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", jobRow, 1L);
			// The step id found here is written onto the row so that moJobSplit can insert it with
			// the new detail.
			jobRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

			// Uses the same batch-dispatch rule as jobQtySplitCheck, minus the work-type test.
			// Batch dispatch needs at least one batch; any other case must send none.
			if (jobRow.getInt("mo_job_type") == 1 && "y".equals(useJobLb) && !"y".equals(wpInfo.getString("is_tf_lb"))
					&& wpInfo.getInt("wp_kind") != 2) {
				if (jobLb == null || jobLb.isEmpty()) {
					throw new BusinessException(messageHelper.get("mas.msg.0146"));
				}
			} else {
				// 非批次派工时不能传入批次
				if (jobLb != null && !jobLb.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0333"));
				}
			}
			// 厂内派工检验车间、班组、加工单元、设备、员工
			if (jobRow.getInt("wp_work_type") != 2) {
				// 车间信息检验
				if (jobRow.existsAndNotEmpty("wc_code")) {
					// In-house rows (wp_work_type other than 2) are checked for workshop, team,
					// work unit, device and employee. Each code given must exist, and each code
					// missing is tested against the masp0009 flags.
					checkHelper.checkData("bs_wc", jobRow, 9L);
				} else {
					// Example: masp0009 "1,3" makes a row without wc_code fail with mas.msg.0148,
					// and a row without dev_code fail with mas.msg.0152.
					if (map015.containsKey(1)) {
						throw new BusinessException(
								messageHelper.getAsFormat("mas.msg.0148", jobRow.getString("mo_job_dt_code")));
					} else {
						// Without flag 1, an order whose phase_resource is 2 still needs a
						// workshop.
						if (moRow.getInt("phase_resource") == 2) {
							throw new BusinessException(
									messageHelper.getAsFormat("mas.msg.0149", moRow.getString("mo_code"),
											columnMapHelper.getColumnValueName("phase_resource",
													moRow.getInt("phase_resource")),
											messageHelper.getColumn("wc_code")));
						}
					}
				}

				// 班组信息检验
				if (jobRow.existsAndNotEmpty("team_code")) {
					// 如果是外包工单还为班组赋值则报错
					if (jobRow.getInt("wp_work_type") == 2) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.condition.value.must.empty", messageHelper.getColumn("wp_work_type"),
								columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")),
								messageHelper.getColumn("team_code")));
					}
					checkHelper.checkData("bs_team", jobRow, 9L);
				} else {
					if (map015.containsKey(2)) {
						throw new BusinessException(messageHelper.get("mas.msg.0150"));
					} else {
						// Without flag 2, an order whose phase_resource is 3 needs a team in the
						// same way.
						if (moRow.getInt("phase_resource") == 3) {
							throw new BusinessException(
									messageHelper.getAsFormat("mas.msg.0149", moRow.getString("mo_code"),
											columnMapHelper.getColumnValueName("phase_resource",
													moRow.getInt("phase_resource")),
											messageHelper.getColumn("team_code")));
						}
					}
				}

				// 工序单元信息检验
				if (jobRow.existsAndNotEmpty("wu_code")) {
					if (jobRow.getInt("wp_work_type") == 2) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.condition.value.must.empty", messageHelper.getColumn("wp_work_type"),
								columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")),
								messageHelper.getColumn("wu_code")));
					}

					checkHelper.checkData("bs_wu", jobRow, 131081L);
				} else if (map015.containsKey(4)) {
					throw new BusinessException(messageHelper.get("mas.msg.0151"));
				}

				// 设备信息检验
				if (jobRow.existsAndNotEmpty("dev_code")) {
					if (jobRow.getInt("wp_work_type") == 2) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.condition.value.must.empty", messageHelper.getColumn("wp_work_type"),
								columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")),
								messageHelper.getColumn("dev_code")));
					}
					checkHelper.checkData("bs_dev_mas", jobRow, 3081L);
				} else if (map015.containsKey(3)) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0152"));
				}
				// 员工信息检验
				if (jobRow.existsAndNotEmpty("em_code")) {
					if (jobRow.getInt("wp_work_type") == 2) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.condition.value.must.empty", messageHelper.getColumn("wp_work_type"),
								columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")),
								messageHelper.getColumn("em_code")));
					}
					checkHelper.checkData("bs_emp", jobRow, 37385L);
				} else if (map015.containsKey(5)) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0153"));
				}
			} else {
				// For outsourced rows, out_sup_code and dept_code are both mandatory and each must
				// exist.
				if (jobRow.existsAndNotEmpty("out_sup_code")) {
					if (jobRow.getInt("wp_work_type") == 1) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.condition.value.must.empty", messageHelper.getColumn("wp_work_type"),
								columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")),
								messageHelper.getColumn("out_sup_code")));
					}

					// The supplier code is copied to sup_code so that the bs_sup check reads it
					// under that key.
					jobRow.setString("sup_code", jobRow.getString("out_sup_code"));
					checkHelper.checkData("bs_sup", jobRow, 2057L);
				} else {
					if (jobRow.getInt("wp_work_type") == 2) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.condition.value.not.empty", messageHelper.getColumn("wp_work_type"),
								columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")),
								messageHelper.getColumn("out_sup_code")));
					}
				}
				if (jobRow.existsAndNotEmpty("dept_code")) {
					if (jobRow.getInt("wp_work_type") == 1) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.condition.value.must.empty", messageHelper.getColumn("wp_work_type"),
								columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")),
								messageHelper.getColumn("dept_code")));
					}
					checkHelper.checkData("ims_dept", jobRow, 9L);
				} else {
					if (jobRow.getInt("wp_work_type") == 2) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.condition.value.not.empty", messageHelper.getColumn("wp_work_type"),
								columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")),
								messageHelper.getColumn("dept_code")));
					}
				}
			}

			// 开始时间大于等于当前时间
			if (DateTimeUtils.greater(curDate, jobRow.getDate("job_sdate"))) {
				// A server time later than job_sdate fails, while a start equal to the server time
				// passes. Example: server time 09:00 with job_sdate 08:59 fails.
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0251", checkHelper.getColumnNameAndValue(jobRow, "job_sdate")));
			}
			// 结束时间必须大于开始时间
			if (DateTimeUtils.lessEqual(jobRow.getDate("job_edate"), jobRow.getDate("job_sdate"))) {
				// An end equal to the start also fails, so a new detail needs a positive duration.
				throw new BusinessException(
						messageHelper.getAsFormat("common.column.value.greater", checkHelper.getColumnNameAndValue(jobRow, "job_edate"),
								checkHelper.getColumnNameAndValue(jobRow, "job_sdate")));
			}
		} else {
			// A row without wp_code is rejected before any other check runs.
			throw new BusinessException(
					messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("wp_code")));
		}
	}

	// 批次可派工数量检验
	public void checkLbJobQty(DataRow params) {
		// 必传参数检验
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mo_tpwp_id", "mo_job_type",
				"mo_job_dt_code", "lb_code" }, 3L);
		// Checks new_lb_job_qty for one batch against what that batch can still take at this step,
		// after storing the route step's tp_seq in params. Type 1 uses the getJobLbList
		// availability for this batch alone. Other types use the batch's full lb_qty.
		DataRow tpwp = checkHelper.checkData("bs_mo_tpwp", params, 1L);
		// 工单转序序号
		params.setNumeric("tp_seq", tpwp.getNumeric("tp_seq"));

		DataRow row1 = null;

		// 正常派工与返工派工分别取批次可派工数量
		if (params.getInt("mo_job_type") == 1) {
			// A one-element lb_in_list restricts getJobLbList to this batch, and clearing
			// where_sql_end drops any filter text left by an earlier call. The mo_job_dt_code in
			// params keeps this detail's own batch rows out of the already-dispatched test.
			List<String> lbIn = new ArrayList<>(16);
			lbIn.add(params.getString("lb_code"));
			params.setObject("lb_in_list", lbIn);
			params.setString("where_sql_end", null);
			// The first row is used, since the query is filtered to the single lb_code.
			row1 = getJobLbList(params).get(0);
		} else {
			String wpOutSql = "select lb.mo_code,lb.org_code,lb.lb_code,lb.lb_qty lb_job_qty\n"
					+ "from mes_mo_lb lb \n" + "left join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id \n"
					+ "where  lb.mo_code =:mo_code \n" + "and lb.org_code =:org_code \n" + "and lb.lb_code =:lb_code\n";
			row1 = masterDaoHelper.selectOne(wpOutSql, params);
		}

		// Example: an available lb_job_qty of 40 and new_lb_job_qty 45 raise a SystemException
		// with mas.msg.0234 rather than a BusinessException; 40 passes.
		if (NumberUtils.greater(params.getNumeric("new_lb_job_qty"), row1.getNumeric("lb_job_qty"))) {
			throw new SystemException(
					messageHelper.getAsFormat("mas.msg.0234", params.getString("wp_code"), params.getString("lb_code"),
							params.getString("new_lb_job_qty"), row1.getString("lb_job_qty")));
		}
	}

	// 检验信息是否正确
	public void moJobSplitCheck(DataRow params) {
		// 参数检验
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_dt_code" }, 3L);
		// Check phase of a split, which runs before moJobSplit on the same params. It loads the
		// source detail (in-house, job_dt_stat 2 or 3) and its order (mo_stat not 4), sums the new
		// rows' job_qty into split_qty, and checks that total. It then checks each row and every
		// chosen batch, and leaves split_job_dt, split_qty and lb_list in params for moJobSplit.
		checkHelper.checkParams(params, new String[] { "mo_job_dt" }, 1L);
		// 拆分派工明细检验
		DataRow wpParams = new DataRowImpl();
		wpParams.setString("model_code", "mas_mo_job_dt");
		wpParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(2, 3));
		wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
		wpParams.setLong("check_type", 33L);
		wpParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		wpParams.setString("org_code", params.getString("org_code"));
		DataRow dtRow = checkHelper.checkData(wpParams);
		DataRow job = params.setObject("split_job_dt", dtRow);
		// 拆分工单检验
		DataRow moParams = new DataRowImpl();
		moParams.setString("model_code", "bs_mo_mas");
		moParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
		moParams.setLong("check_type", 1601L);
		moParams.setString("mo_code", dtRow.getString("mo_code"));
		moParams.setString("org_code", params.getString("org_code"));
		DataRow moRow = checkHelper.checkData(moParams);
		// useJobLb is the order-level switch that, together with the step's is_tf_lb and wp_kind,
		// decides whether batches are dispatched one by one.
		String useJobLb = moRow.getString("use_job_lb");

		// 获取阶段参数
		String masp0009 = bsPhasePrmService.getString(params.getString("org_code"), moRow.getString("phase_code"),
				"masp0009", true);
		// Example: masp0009 "1,3,5" gives keys 1, 3 and 5, making workshop, device and employee
		// mandatory for every new row. An entry with a space, such as "1, 3", makes
		// Integer.parseInt throw.
		String[] masp0009List = masp0009.split(",");
		Map<Integer, String> map0009 = new HashMap<>(16);
		for (String i : masp0009List) {
			map0009.put(Integer.parseInt(i), "y");
		}
		// 获取系统日期
		Date curDate = masterDaoHelper.getServerDateTime();

		DataTable jobDt = params.getObject("mo_job_dt", DataTable.class);
		// 总拆分数量检验和各个部分信息的检验
		BigDecimal splitQty = BigDecimal.ZERO;
		// Example: new rows of 30 and 20 give split_qty 50, which jobQtySplitCheck compares with
		// the source quantities.
		for (int i = 0; i < jobDt.size(); i++) {
			DataRow jobInfo = jobDt.get(i);
			splitQty = NumberUtils.add(splitQty, jobInfo.getNumeric("job_qty"));
		}
		// 总拆分数量
		params.setNumeric("split_qty", splitQty);
		// The source detail's order, step, type and process are written into params because
		// jobQtySplitCheck binds them in its queries.
		params.setString("mo_code", dtRow.getString("mo_code"));
		params.setString("mo_tpwp_id", dtRow.getString("mo_tpwp_id"));
		params.setInt("mo_job_type", dtRow.getInt("mo_job_type"));
		params.setString("wp_code", dtRow.getString("wp_code"));
		params.setObject("mo_job", job);
		jobQtySplitCheck(params, useJobLb);

		// 检验拆分派工信息
		for (int i = 0; i < jobDt.size(); i++) {
			DataRow jobInfo = jobDt.get(i);
			// Each row receives the org, order and type before validation, because
			// jobDtInfoSplitCheck and the batch checks read them from the row.
			jobInfo.setString("org_code", params.getString("org_code"));
			jobInfo.setString("mo_code", moRow.getString("mo_code"));
			jobInfo.setInt("mo_job_type", job.getInt("mo_job_type"));
			jobDtInfoSplitCheck(jobInfo, moRow, map0009, useJobLb, curDate);
		}

		// 汇总各个派工明细的批次，并进行检验【合法，无重复】
		Map<String, BigDecimal> lbMap = new HashMap<>(16); // <批次号,派工批次数量>
		DataRow rowInfo = null;
		for (int i = 0; i < jobDt.size(); i++) {
			DataRow jobRow = jobDt.get(i);
			// After the loop, rowInfo is the last row of mo_job_dt. Its org, order, process and
			// step keys feed the batch checks below, and those checks write their query keys onto
			// it.
			rowInfo = jobRow;
			DataTable jobLb = null;
			if (jobRow.exists("mo_job_lb")) {
				jobLb = jobRow.getObject("mo_job_lb", DataTable.class);
			}
			if (jobLb == null || jobLb.isEmpty()) {
				continue;
			} else {
				for (int j = 0; j < jobLb.size(); j++) {
					if (lbMap.containsKey(jobLb.get(j).getString("lb_code"))) {
						BigDecimal lbQty = NumberUtils.add(lbMap.get(jobLb.get(j).getString("lb_code")),
								jobLb.get(j).getNumeric("lb_job_qty"));
						lbMap.remove(jobLb.get(j).getString("lb_code"));
						lbMap.put(jobLb.get(j).getString("lb_code"), lbQty);
					} else {
						lbMap.put(jobLb.get(j).getString("lb_code"), jobLb.get(j).getNumeric("lb_job_qty"));
					}
				}
			}
		}
		// 保存拆分派工默认批次
		params.setObject("lb_list", lbMap);

		// 检验批次可派工数量，每200个批次检验一次
		Map<String, BigDecimal> lbList = new HashMap<>(200);
		int num = 0;
		for (Map.Entry<String, BigDecimal> lbInfo : lbMap.entrySet()) {
			lbList.put(lbInfo.getKey(), lbInfo.getValue());
			num++;
			if (num >= 200) {
				if (params.getInt("mo_job_type") == 1) {
					lbJobQtyNormSplitCheck(lbList, rowInfo, params.getString("mo_job_dt_code"));
				} else {
					lbJobQtyReworkSplitCheck(lbList, rowInfo, params.getString("mo_job_dt_code"));
				}

				num = 0;
				lbList.clear();
			}
		}
		// The remaining partial chunk is checked here; nothing runs when no row had batches.
		if (num > 0) {
			if (params.getInt("mo_job_type") == 1) {
				lbJobQtyNormSplitCheck(lbList, rowInfo, params.getString("mo_job_dt_code"));
			} else {
				lbJobQtyReworkSplitCheck(lbList, rowInfo, params.getString("mo_job_dt_code"));
			}
		}

	}

	/**
	 * Builds and runs the availability query for normal dispatch at step mo_tpwp_id. It returns
	 * each batch with lb_job_qty and lb_uncmp_qty, plus zero counters and lb_job_stat 1 as
	 * defaults for a new batch row. getLbCodeList, checkLbJobQty and lbJobQtyNormSplitCheck share
	 * it and steer it through the params keys mo_job_dt_code, lb_in_list and where_sql_end, so
	 * each caller sets or clears those keys.
	 */
	private DataTable getJobLbList(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mo_tpwp_id" }, 3L);
		DataRow tpwp = checkHelper.checkData("bs_mo_tpwp", params, 1L);
		// 工单转序序号
		params.setNumeric("tp_seq", tpwp.getNumeric("tp_seq"));
		// 工序编号
		params.setString("wp_code", tpwp.getString("wp_code"));

		// tp_seq and wp_code have just been overwritten from the route step; the two filter
		// strings stay empty unless their keys are set.
		String whereSql = "";
		String lbInList = "";
		// Giving a detail code removes that detail's own batch rows from the already-dispatched
		// test, so its batches still count as available to it.
		if (params.existsAndNotEmpty("mo_job_dt_code")) {
			whereSql = " and a.mo_job_dt_code<>:mo_job_dt_code ";
		}
		// The key's mere presence adds the IN filter, so a list left in params by an earlier call
		// keeps filtering.
		if (params.exists("lb_in_list")) {
			lbInList = " and lb.lb_code in (:lb_in_list) ";
		}
		// 结尾Sql语句
		String whereSqlEnd = "";
		// The caller's text is appended as is, after the IN filter.
		if (params.existsAndNotEmpty("where_sql_end")) {
			whereSqlEnd = params.getString("where_sql_end");
		}
		// A batch already at this step with wp_flow_stat 0 offers lb_qty minus wp_pass_qty; any
		// other batch offers its full lb_qty. For example, lb_qty 100 with wp_pass_qty 30 gives
		// 70. The filters keep batches with wp_rs not 0, no rp_code, is_tf_lb not 'y' and lb_qty
		// above 0. A kept batch sits before this step, or at it with flow stat 0, and not past the
		// first is_tf_lb step ahead (1000 when there is none). It must also not be held, with
		// uncompleted quantity, by another type-1 detail at this step in status 1 to 3.
		String lbSql = "select lb.* ," + "(case when  lb.mo_tpwp_id =:mo_tpwp_id and lm.wp_flow_stat =0 \n"
				+ "then lb.lb_qty-lm.wp_pass_qty else lb.lb_qty end)  lb_job_qty\n"
				+ ",0 lb_cmp_qty,0 iw_qty,0 pw_qty,0 qc_qty,0 pass_qty,0 bad_qty,1 lb_job_stat,0 now_lb_job_qty,\n"
				+ "(case when  lb.mo_tpwp_id =:mo_tpwp_id and lm.wp_flow_stat =0 "
				+ "then lb.lb_qty-lm.wp_pass_qty else lb.lb_qty end) lb_uncmp_qty \n" + "from mes_mo_lb lb \n"
				+ "join mes_mo_lb_mas lm on lm.org_code =lb.org_code and lm.lb_code =lb.lb_code and lm.mo_code =lb.mo_code \n"
				+ "left join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id \n" + "where  lb.mo_code =:mo_code \n"
				+ "and lb.org_code =:org_code \n" + " and lb.wp_rs <>0  \n" + "and lm.rp_code is null \n"
				+ "and lb.is_tf_lb <>'y'\n" + "and lb.lb_qty >0\n"
				+ "and (lb.mo_tpwp_id =:mo_tpwp_id and lm.wp_flow_stat =0 and lb.lb_qty>lm.wp_pass_qty or lb.mo_tpwp_id <>:mo_tpwp_id or 1<=:tp_seq and lb.mo_tpwp_id is null)\n"
				+ "and (lb.mo_tpwp_id is null or t.tp_seq <:tp_seq or t.tp_seq =:tp_seq and lm.wp_flow_stat=0) \n"
				+ "and coalesce ((select min(tp_seq) min_seq from bs_mo_tpwp n where n.mo_code =lb.mo_code  and n.org_code =lb.org_code  \n"
				+ "    and n.is_tf_lb ='y' and (lb.mo_tpwp_id is null or t.tp_seq <n.tp_seq or t.tp_seq =n.tp_seq and lm.wp_flow_stat=0)) ,"
				+ "1000)>=:tp_seq\n"
				+ "and not exists (select 1 from mas_mo_job_lb a \n"
				+ "inner join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and b.org_code =a.org_code \n"
				+ "inner join mas_mo_job c on b.mo_job_code = c.mo_job_code  and b.org_code =c.org_code \n"
				+ "where c.mo_code=lb.mo_code  \n" + whereSql + " and c.mo_job_type =1\n"
				+ "and b.org_code=lb.org_code \n" + "and b.mo_tpwp_id=:mo_tpwp_id  \n"
				+ "and b.job_dt_stat in (1,2,3)\n" + "and a.lb_code =lb.lb_code \n" + "and a.lb_uncmp_qty >0\n"
				+ ")" + lbInList + whereSqlEnd;

		return masterDaoHelper.select(lbSql, params);
	}

	// 正常派工批次拆分检验 lbMap:<批次号，批次派工数量>
	private void lbJobQtyNormSplitCheck(Map<String, BigDecimal> lbMap, DataRow params, String splitCode) {
		// 检验派工单的所有批次是否都存在
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "mo_tpwp_id" }, 3L);
		// The first phase binds split_code and requires every batch to be on the source detail
		// with lb_job_stat 1. The second phase requires each batch's summed quantity not to exceed
		// what getJobLbList reports. params here is a row of the split request, so the keys set on
		// it stay there.
		params.setString("split_code", splitCode);
		// Two copies of the chunk track what is still unmatched: lbArray for the source lookup and
		// lbList for the availability lookup.
		Map<String, BigDecimal> lbList = new HashMap<>(16);
		lbList.putAll(lbMap);

		// 判断选择的所有批次是否都存在
		Map<String, BigDecimal> lbArray = new HashMap<>(16);
		lbArray.putAll(lbMap);
		List<String> lbIn = new ArrayList<>(16);
		for (Map.Entry<String, BigDecimal> lbInfo : lbList.entrySet()) {
			lbIn.add(lbInfo.getKey());
		}
		params.setObject("lb_in_list", lbIn);
		String dtSql = " select lb.lb_code,lb.lb_job_stat,lb.org_code from  mas_mo_job_lb lb \n"
				+ "where lb.mo_job_dt_code =:split_code and lb.org_code =:org_code  and lb.lb_code in (:lb_in_list)";

		DataTable dtTable = masterDaoHelper.select(dtSql, params);
		for (int i = 0; i < dtTable.size(); i++) {
			DataRow row2 = dtTable.get(i);
			// checkStat stops the split when a batch on the source is no longer waiting.
			checkHelper.checkStat(row2, "lb_code", "lb_job_stat", 1);
			lbArray.remove(row2.getString("lb_code"));
		}
		// 查看是否都存在，如果出现不存在的，将其返回，提示用户
		if (lbArray.size() > 0) {
			// At most three batch codes go into the message.
			StringBuilder lbCode = new StringBuilder();
			long num = 0;
			for (Map.Entry<String, BigDecimal> lbInfo : lbArray.entrySet()) {
				if (!"".equals(lbCode.toString())) {
					lbCode.append(",");
				}
				if (num >= 3) {
					break;
				}
				lbCode.append(lbInfo.getKey());
				num++;
			}
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0131", lbCode, splitCode));
		}

		// 获取所有可参与派工的批次
		params.setString("mo_job_dt_code", splitCode); // 传入参数lbIn List进行in过滤
		// Setting mo_job_dt_code to the source detail keeps the source's own batch rows from
		// counting as taken. The lb_in_list set above limits the query to this chunk.
		params.setString("where_sql_end", null);
		DataTable table = getJobLbList(params);
		for (int i = 0; i < table.size(); i++) {
			DataRow row3 = table.get(i);
			BigDecimal lbQty = lbList.get(row3.getString("lb_code"));
			// Example: a batch given 25 in total with 20 available fails with mas.msg.0130.
			if (NumberUtils.greater(lbQty, row3.getNumeric("lb_job_qty"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0130", row3.getString("lb_code"),
						params.getString("wp_code"), lbQty, row3.getString("lb_job_qty")));
			}
			lbList.remove(row3.getString("lb_code")); // lbList:UnCheck ,table：has Check
		}
		// Batches left over were not returned as available at this step and are reported with the
		// order code.
		if (lbList.size() > 0) {
			StringBuilder lbCode = new StringBuilder();
			long num = 0;
			for (Map.Entry<String, BigDecimal> lbInfo : lbList.entrySet()) {
				if (!"".equals(lbCode.toString())) {
					lbCode.append(",");
				}
				if (num >= 3) {
					break;
				}
				lbCode.append(lbInfo.getKey());
				num++;
			}
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0131", lbCode, params.getString("mo_code")));
		}
	}

	// 返工派工批次拆分检验
	private void lbJobQtyReworkSplitCheck(Map<String, BigDecimal> lbMap, DataRow params, String splitCode) {
		// 检验派工单的所有批次是否都存在
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "mo_tpwp_id" }, 3L);
		// The rework version follows the same two phases. Batches are looked up in mes_mo_lb under
		// the mo_job_dt_code held in params. Each batch whose mes_mo_lbcl_dt rows name this step
		// may take up to its full lb_qty.
		Map<String, BigDecimal> lbList = new HashMap<>(lbMap);

		// 判断选择的所有批次是否都存在
		Map<String, BigDecimal> lbArray = new HashMap<>(lbMap);
		List<String> lbIn = new ArrayList<>(16);
		for (Map.Entry<String, BigDecimal> lbInfo : lbList.entrySet()) {
			lbIn.add(lbInfo.getKey());
		}

		params.setObject("lb_in_list", lbIn);
		String dtSql = " select lb.lb_job_stat,lb.lb_code from  mes_mo_lb lb \n"
				+ "where lb.mo_job_dt_code =:mo_job_dt_code and lb.org_code =:org_code  and lb.lb_code in (:lb_in_list)";

		DataTable dtTable = masterDaoHelper.select(dtSql, params);
		for (int i = 0; i < dtTable.size(); i++) {
			DataRow row1 = dtTable.get(i);
			checkHelper.checkStat(row1, "lb_code", "lb_job_stat", 1);
			lbArray.remove(row1.getString("lb_code"));
		}
		// 查看是否都存在，如果出现不存在的，将其返回，提示用户
		if (lbArray.size() > 0) {

			StringBuilder lbCode = new StringBuilder();
			long num = 0;
			for (Map.Entry<String, BigDecimal> lbInfo : lbArray.entrySet()) {
				if (!"".equals(lbCode.toString())) {
					lbCode.append(",");
				}
				if (num >= 3) {
					break;
				}
				lbCode.append(lbInfo.getKey());
				num++;
			}
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0131", lbCode, splitCode));
		}

		// 获取所有可参与派工的批次
		String wpOutSql = "select lb.lb_code,lb.lb_qty lb_job_qty\n" + "from mes_mo_lb lb \n"
				+ "left join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id \n" + "where  lb.mo_code =:mo_code \n"
				+ "and lb.org_code =:org_code \n"
				+ "and  exists (select 1 from mes_mo_lbcl_dt dt \n"
				+ "where dt.lb_code=lb.lb_code and dt.cl_mo_tpwp_id=:mo_tpwp_id) and lb.lb_code in (:lb_in_list)";

		// Here availability is the batch's lb_qty as stored, with no deduction for other details.
		DataTable table = masterDaoHelper.select(wpOutSql, params);
		for (int i = 0; i < table.size(); i++) {
			DataRow row1 = table.get(i);
			BigDecimal lbQty = lbList.get(row1.getString("lb_code"));
			if (NumberUtils.greater(lbQty, row1.getNumeric("lb_job_qty"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0130", row1.getString("lb_code"),
						params.getString("wp_code"), lbQty, row1.getString("lb_job_qty")));
			}
			lbList.remove(row1.getString("lb_code"));
		}

		if (lbList.size() > 0) {
			StringBuilder lbCode = new StringBuilder();
			long num = 0;
			for (Map.Entry<String, BigDecimal> lbInfo : lbList.entrySet()) {
				if (!"".equals(lbCode.toString())) {
					lbCode.append(",");
				}
				if (num >= 3) {
					break;
				}
				lbCode.append(lbInfo.getKey());
				num++;
			}
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0131", lbCode, params.getString("mo_code"),
					params.getString("wp_code")));
		}
	}

	// 明细派工拆分
	@MasterTransactional
	public void moJobSplit(DataRow params) {
		// Write phase of a split, run in one transaction. It lowers the source detail by split_qty
		// and deletes the moved batches from the source. It then inserts one new detail per
		// request row with its batches and creates outsourcing records where needed. Finally it
		// recomputes the job header status. It reads split_job_dt, split_qty and lb_list as put
		// into params by moJobSplitCheck.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_dt_code" }, 3L);
		checkHelper.checkParams(params, new String[] { "mo_job_dt" }, 1L);

		// 拆分工单的拆分数量
		BigDecimal splitQty = params.getNumeric("split_qty");
		DataRow dtRow = params.getObject("split_job_dt", DataRow.class);
		// 获取系统当前日期
		Date curDate = masterDaoHelper.getServerDateTime();

		// 更新source派工主信息中的数量信息
		DataRow jobDtParams = new DataRowImpl();
		// Example: job_qty 80, uncmp_qty 50 and a split of 30 leave 50 and 20. A split of 50
		// leaves uncmp_qty 0 and marks the source completed below.
		jobDtParams.setObject("job_qty", NumberUtils.subtract(dtRow.getNumeric("job_qty"), splitQty));
		jobDtParams.setObject("uncmp_qty", NumberUtils.subtract(dtRow.getNumeric("uncmp_qty"), splitQty));
		// 如果可派工数量为0,更新派工单状态为已完工
		if (NumberUtils.equal(dtRow.getNumeric("uncmp_qty"), splitQty)) {
			// Status 4 and real_etime are set only when the split takes the whole uncompleted
			// quantity.
			jobDtParams.setObject("job_dt_stat", 4);
			jobDtParams.setObject("old_job_dt_stat", dtRow.getObject("job_dt_stat"));
			jobDtParams.setObject("real_etime", curDate);
			jobDtParams.setObject("old_real_etime", dtRow.getObject("real_etime"));
		}
		// The old_ keys hold the values read during the check, including the org and detail codes
		// of the row being updated.
		jobDtParams.setObject("old_uncmp_qty", dtRow.getObject("uncmp_qty"));
		jobDtParams.setObject("old_job_qty", dtRow.getObject("job_qty"));
		jobDtParams.setObject("old_org_code", params.getObject("org_code"));
		jobDtParams.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
		masterDaoHelper.updateTable("mas_mo_job_dt", jobDtParams);

		// 记录作业单据更新日志
		DataRow evtParams = new DataRowImpl();
		evtParams.addAll(params);
		evtParams.setString("evt_code", "EVT_MAS0022");
		// The source update is logged as EVT_MAS0022 together with the full request params.
		masMoJobCommonService.insertBsDocJobLog(jobDtParams, evtParams);

		// 删除已拆分批次
		Map<String, BigDecimal> lbMap = (Map<String, BigDecimal>) params.getObject("lb_list", Map.class);
		// Moved batches are deleted from the source 200 codes per statement, reusing the
		// lb_in_list key in params for each chunk.
		List<String> lbIn = new ArrayList<>(16);
		int num = 0;
		for (Map.Entry<String, BigDecimal> lbInfo : lbMap.entrySet()) {
			lbIn.add(lbInfo.getKey());
			num++;
			if (num >= 200) {
				params.setObject("lb_in_list", lbIn);
				final String sql = "delete from mas_mo_job_lb where lb_code in (:lb_in_list) and org_code=:org_code and \n"
						+ " mo_job_dt_code=:mo_job_dt_code";
				masterDaoHelper.update(sql, params);

				num = 0;
				lbIn.clear();
			}
		}
		// Deletes the last partial chunk; an empty lb_list deletes nothing.
		if (num > 0) {
			params.setObject("lb_in_list", lbIn);
			final String sql = "delete from mas_mo_job_lb where lb_code in (:lb_in_list) and org_code=:org_code and \n"
					+ " mo_job_dt_code=:mo_job_dt_code";
			masterDaoHelper.update(sql, params);
		}

		DataTable jobDt = params.getObject("mo_job_dt", DataTable.class);
		for (int i = 0; i < jobDt.size(); ++i) {

			DataRow jobRow = jobDt.get(i);

			// 创建新的派工主信息,并获取编号
			DataRow code = new DataRowImpl();
			code.setString("org_code", params.getString("org_code"));
			code.setString("dn_rule_code", "MAS_MO_JOB_DT_CODE");
			// Each new detail gets its own code from the MAS_MO_JOB_DT_CODE rule.
			String dtCode = bsService.createCode(code);

			DataRow jobDtInfo = new DataRowImpl();
			jobDtInfo.setObject("mo_job_dt_code", dtCode);
			jobDtInfo.setObject("mo_job_code", dtRow.getObject("mo_job_code"));
			jobDtInfo.setObject("org_code", jobRow.getObject("org_code"));
			jobDtInfo.setObject("wp_code", jobRow.getObject("wp_code"));
			jobDtInfo.setObject("mo_tpwp_id", jobRow.getObject("mo_tpwp_id"));
			jobDtInfo.setObject("wc_code", jobRow.getObject("wc_code"));
			jobDtInfo.setObject("team_code", jobRow.getObject("team_code"));
			jobDtInfo.setObject("wu_code", jobRow.getObject("wu_code"));
			jobDtInfo.setObject("dev_code", jobRow.getObject("dev_code"));
			jobDtInfo.setObject("em_code", jobRow.getObject("em_code"));
			jobDtInfo.setObject("out_sup_code", jobRow.getObject("out_sup_code"));
			jobDtInfo.setObject("dept_code", jobRow.getObject("dept_code"));
			// New details start in status 2, with uncmp_qty equal to job_qty and zero counters.
			jobDtInfo.setObject("job_qty", jobRow.getObject("job_qty"));
			jobDtInfo.setObject("cmp_qty", BigDecimal.ZERO); // 已完工量
			jobDtInfo.setObject("uncmp_qty", jobRow.getObject("job_qty")); // 未完工量
			jobDtInfo.setObject("pass_qty", BigDecimal.ZERO); // 已合格量
			jobDtInfo.setObject("ng_qty", BigDecimal.ZERO); // 已报废量
			jobDtInfo.setObject("job_dt_stat", 2);// 派工明细状态:1.待派工；2.未完工;3.部分完工;4.已完工;
			jobDtInfo.setObject("wp_work_type", jobRow.getObject("wp_work_type")); // 工序性质 1厂内 2厂外
			jobDtInfo.setObject("out_ship_qty", BigDecimal.ZERO); // 厂外发货数量
			jobDtInfo.setObject("out_return_qty", BigDecimal.ZERO); // 厂外回货数量
			// The confirmation fields come from the source detail, so the new details share its
			// confirmation state.
			jobDtInfo.setObject("is_job_cfm", dtRow.getObject("is_job_cfm"));
			jobDtInfo.setObject("job_cfm_by", dtRow.getObject("job_cfm_by"));
			jobDtInfo.setObject("job_cfm_date", dtRow.getObject("job_cfm_date"));
			jobDtInfo.setObject("job_sdate", jobRow.getObject("job_sdate"));
			jobDtInfo.setObject("job_edate", jobRow.getObject("job_edate"));

			masterDaoHelper.insertTable("mas_mo_job_dt", jobDtInfo);

			// 记录作业单据增加日志
			DataRow jobLog = new DataRowImpl();
			jobLog.addAll(params);
			jobLog.setString("evt_code", "EVT_MAS0021");
			// Each insert is logged as EVT_MAS0021 before its batches are written.
			masMoJobCommonService.insertBsDocJobLog(jobDtInfo, jobLog);

			// 厂内派工的批次映射表
			if (1 == dtRow.getInt("wp_work_type")) {
				// Batch rows are written when the source detail is in-house. Each new batch row
				// starts waiting (status 1), with its uncompleted quantity equal to its job
				// quantity.
				DataTable jobLb = null;
				if (jobRow.exists("mo_job_lb")) {
					jobLb = jobRow.getObject("mo_job_lb", DataTable.class);
				}
				// A row without batches gets no batch rows but still reaches moJobOutSave below.
				if (jobLb != null && !jobLb.isEmpty()) {
					for (int j = 0; j < jobLb.size(); j++) {

						DataRow lb = jobLb.get(j);
						DataRow lbInfo = new DataRowImpl();
						lbInfo.setObject("mo_job_dt_code", dtCode);
						lbInfo.setObject("org_code", jobRow.getObject("org_code"));
						lbInfo.setObject("lb_code", lb.getObject("lb_code"));
						lbInfo.setObject("lb_job_stat", 1); // 派工状态 1.待派工;2.未完工;3.已完工
						lbInfo.setObject("lb_job_qty", lb.getObject("lb_job_qty"));
						lbInfo.setObject("lb_cmp_qty", BigDecimal.ZERO); // 已完工量
						lbInfo.setObject("lb_uncmp_qty", lb.getObject("lb_job_qty")); // 未完工量
						lbInfo.setObject("pass_qty", BigDecimal.ZERO); // 已合格量
						lbInfo.setObject("ng_qty", BigDecimal.ZERO); // 已报废量

						masterDaoHelper.insertTable("mas_mo_job_lb", lbInfo);
					}
				}
			}
			// 增加厂外工单
			this.moJobOutSave(jobDtInfo);
		}
		// 根据派工明细状态更新派工单状态
		this.updateMasMoJob(params);
	}

	// 拆分时更新派工单
	private void updateMasMoJob(DataRow params) {
		// Recomputes the header status from all of its details. It sets status 3 with real_etime
		// when every detail has job_dt_stat 4, and status 2 otherwise; for example, three details
		// with two completed give 2. It runs after the new details are inserted, so they are
		// counted.
		DataRow t = new DataRowImpl();
		t.setString("org_code", params.getString("org_code"));
		t.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		// The source detail is read using the codes in params, to find its header.
		DataRow dtRow = checkHelper.checkData("mas_mo_job_dt", params, 1L);
		t.clear();
		t.setString("org_code", dtRow.getString("org_code"));
		t.setString("mo_job_code", dtRow.getString("mo_job_code"));
		DataRow jobHd = checkHelper.checkData("mas_mo_job", t, 1L);
		String sql = " select job_dt_stat from mas_mo_job_dt where org_code =:org_code and mo_job_code =:mo_job_code";
		DataTable dts = masterDaoHelper.select(sql, t);
		// A header whose query returns no details is left unchanged.
		if (dts.isNotEmpty()) {
			int i = 0;
			for (DataRowImpl d : dts.getRows()) {
				if (4 == d.getInt("job_dt_stat")) {
					i++;
				}
			}
			DataRow up = new DataRowImpl();
			up.setString("old_org_code", jobHd.getString("org_code"));
			up.setString("old_mo_job_code", jobHd.getString("mo_job_code"));
			up.setObject("old_mo_job_stat", jobHd.getObject("mo_job_stat"));
			// 派工单状态:2:生产中 3:已完工
			up.setObject("mo_job_stat", 2);
			if (i >= dts.size()) {
				up.setObject("mo_job_stat", 3);
				up.setObject("real_etime", masterDaoHelper.getServerDateTime());
			}
			masterDaoHelper.updateTable("mas_mo_job", up);
		}

	}

	// 外包派工时生成外发单
	public void moJobOutSave(DataRow params) {
		// 参数检验
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_dt_code" }, 3L);
		// 当前派工明细的工序性质判断
		DataRow jobData = checkHelper.checkData("mas_mo_job_dt", params, 1L);
		// Only outsourced details (wp_work_type 2) get an outsourcing record, and only when none
		// exists yet for this detail, so repeated calls leave one record. wp_out_type is 1 for
		// type-1 jobs and 2 otherwise, and wp_out_source is 2.
		if (jobData.getInt("wp_work_type") == 2) { // 外包工单
			String wpOutSql = "select 1 from mas_wp_out where mo_job_dt_code =:mo_job_dt_code and org_code =:org_code ";
			if (!masterDaoHelper.hasData(wpOutSql, params)) {
				DataRow wpOut = new DataRowImpl();
				wpOut.setString("org_code", jobData.getString("org_code"));
				wpOut.setString("mo_code", jobData.getString("mo_code"));
				wpOut.setString("sup_code", jobData.getString("out_sup_code"));
				wpOut.setString("dept_code", jobData.getString("dept_code"));
				wpOut.setString("wp_code", jobData.getString("wp_code"));
				wpOut.setString("mo_tpwp_id", jobData.getString("mo_tpwp_id"));
				wpOut.setString("wc_code", jobData.getString("wc_code"));
				wpOut.setDate("plan_start_date", jobData.getDate("job_sdate"));
				// 外发类型按派工类型区分
				if (1 == jobData.getInt("mo_job_type")) {
					wpOut.setInt("wp_out_type", 1);
				} else {
					wpOut.setInt("wp_out_type", 2);
				}
				wpOut.setNumeric("wp_out_qty", jobData.getNumeric("job_qty"));
				wpOut.setString("mo_job_dt_code", jobData.getString("mo_job_dt_code"));
				wpOut.setInt("wp_out_source", 2);
				masWpOutCodeService.wpOutCreate(wpOut);
			}
		}
	}

	// 工单派工下达检验
	public void moJobReleaseCheck(DataRow params) {
		// 必传参数检验
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_dt_code" }, 3L);
		// 派工明细检验
		DataRow wpParams = new DataRowImpl();
		// Check phase of a release. The detail must have job_dt_stat 1, and its header
		// job_audit_stat 2 with mo_job_stat 1 or 2; mo_job_code is taken from params. The detail,
		// the header and masp0010 are left in params as job_dt, job_info and masp0010 for
		// moJobRelease. Outsourced details are also pre-checked by the outsourcing service.
		wpParams.setString("model_code", "mas_mo_job_dt");
		wpParams.setObject("_stat_values_in_job_dt_stat", Collections.singletonList(1));
		wpParams.setLong("check_type", 33L);
		wpParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		wpParams.setString("org_code", params.getString("org_code"));
		DataRow dtRow = checkHelper.checkData(wpParams);
		params.setObject("job_dt", dtRow);
		// 派工主信息检验
		DataRow jobParams = new DataRowImpl();
		jobParams.setString("model_code", "mas_mo_job");
		jobParams.setObject("_stat_values_in_job_audit_stat", Collections.singletonList(2));
		jobParams.setObject("_stat_values_in_mo_job_stat", Arrays.asList(1, 2));
		jobParams.setLong("check_type", 33L);
		jobParams.setString("mo_job_code", params.getString("mo_job_code"));
		jobParams.setString("org_code", params.getString("org_code"));
		DataRow jobInfo = checkHelper.checkData(jobParams);

		// 工单主信息检验
		DataRow moInfo = checkHelper.checkData("bs_mo", jobInfo, 1L);
		params.setObject("job_info", jobInfo);
		// 获取阶段参数
		int masp0010 = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"),
				"masp0010", true);
		params.setInt("masp0010", masp0010);
		// 外包派工检验
		if (2 == dtRow.getInt("wp_work_type")) {
			DataRow wpOut = new DataRowImpl();
			wpOut.setString("org_code", dtRow.getString("org_code"));
			wpOut.setString("mo_code", dtRow.getString("mo_code"));
			wpOut.setString("sup_code", dtRow.getString("out_sup_code"));
			wpOut.setString("dept_code", dtRow.getString("dept_code"));
			wpOut.setString("wp_code", dtRow.getString("wp_code"));
			wpOut.setString("mo_tpwp_id", dtRow.getString("mo_tpwp_id"));
			wpOut.setString("wc_code", dtRow.getString("wc_code"));
			// execute_job "y" is passed only on this pre-check call.
			wpOut.setString("plan_start_date", dtRow.getString("job_sdate"));
			wpOut.setInt("wp_out_type", dtRow.getInt("wp_out_type"));
			wpOut.setNumeric("wp_out_qty", dtRow.getNumeric("job_qty"));
			wpOut.setString("mo_job_dt_code", dtRow.getString("mo_job_dt_code"));
			wpOut.setString("execute_job", "y");
			masWpOutCodeService.wpOutCreateCheck(wpOut);
		}
	}

	// 派工单派工
	@MasterTransactional
	public void moJobRelease(DataRow params) {
		// Releases one detail using what moJobReleaseCheck stored. The header moves from 1 to 2 if
		// it is still 1, and the detail moves from 1 to 2. When masp0010 is 0, or the detail is
		// outsourced, the detail is confirmed at once by the current user at server time.
		// Outsourced details also get an outsourcing record, and masp0010 0 writes the log
		// EVT_MAS0019.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_dt_code" }, 3L);
		checkHelper.checkParams(params, new String[] { "job_dt" }, 1L);

		// 阶段参数masp0010：派工是否需要确认
		int masp0010 = params.getInt("masp0010");

		DataRow dtRow = params.getObject("job_dt", DataRow.class);
		DataRow jobIndo = params.getObject("job_info", DataRow.class);
		// 更新派工主信息状态
		if (1 == jobIndo.getInt("mo_job_stat")) {
			// Only a header still in status 1 is touched; a header already in 2 stays as it is.
			DataRow jobUpdate = new DataRowImpl();
			jobUpdate.setObject("mo_job_stat", 2);
			jobUpdate.setObject("old_mo_job_stat", jobIndo.getObject("mo_job_stat"));
			jobUpdate.setObject("old_org_code", jobIndo.getObject("org_code"));
			jobUpdate.setObject("old_mo_job_code", jobIndo.getObject("mo_job_code"));

			masterDaoHelper.updateTable("mas_mo_job", jobUpdate);
		}

		// 更新派工明细状态 1.待派工;2.未完工;3.部分完工;4.已完工
		DataRow update = new DataRowImpl();
		update.setObject("job_dt_stat", 2);
		// masp0010为0或外包派工时直接确认
		if (masp0010 == 0 || 2 == dtRow.getInt("wp_work_type")) {
			// Confirmation stores the request user's code and the server time, keeping the
			// previous values in old_ keys.
			update.setObject("is_job_cfm", "y");
			update.setObject("job_cfm_by", requestHelper.getUser().getUserCode());
			update.setObject("job_cfm_date", masterDaoHelper.getServerDateTime());
			update.setObject("old_is_job_cfm", dtRow.getObject("is_job_cfm"));
			update.setObject("old_job_cfm_by", dtRow.getObject("job_cfm_by"));
			update.setObject("old_job_cfm_date", dtRow.getObject("job_cfm_date"));
		}

		// The previous status is written as 1, the status that moJobReleaseCheck requires.
		update.setObject("old_job_dt_stat", 1);
		update.setObject("old_org_code", params.getObject("org_code"));
		update.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));

		masterDaoHelper.updateTable("mas_mo_job_dt", update);

		// 如果是外包派工写入外发信息跟踪表
		if (2 == dtRow.getInt("wp_work_type")) {
			// Unlike moJobOutSave, no existing-record test comes before this create.
			DataRow wpOut = new DataRowImpl();
			wpOut.setString("org_code", dtRow.getString("org_code"));
			wpOut.setString("mo_code", dtRow.getString("mo_code"));
			wpOut.setString("sup_code", dtRow.getString("out_sup_code"));
			wpOut.setString("dept_code", dtRow.getString("dept_code"));
			wpOut.setString("wp_code", dtRow.getString("wp_code"));
			wpOut.setString("mo_tpwp_id", dtRow.getString("mo_tpwp_id"));
			wpOut.setString("wc_code", dtRow.getString("wc_code"));
			wpOut.setDate("plan_start_date", dtRow.getDate("job_sdate"));
			wpOut.setInt("wp_out_type", dtRow.getInt("wp_out_type"));
			wpOut.setNumeric("wp_out_qty", dtRow.getNumeric("job_qty"));
			wpOut.setString("mo_job_dt_code", dtRow.getString("mo_job_dt_code"));
			wpOut.setInt("wp_out_source", 2);
			masWpOutCodeService.wpOutCreate(wpOut);
		}

		// masp0010为0时记录作业单据更新日志
		if (masp0010 == 0) {
			// The log carries the detail row plus the event code, while the update row supplies
			// the new values.
			DataRow t = new DataRowImpl();
			t.addAll(dtRow);
			t.setString("evt_code", "EVT_MAS0019");
			masMoJobCommonService.insertBsDocJobLog(update, t);
		}

	}

	// 初始化派工单数据
	public void initMoJobData(DataRow params) {
		// 必传参数检验
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mo_tpwp_id", "job_qty" }, 3L);
		// 工序和派工校验
		String sql = masMoJobCommonService.getUnCmpSql(params);
		// Prepares a new job form for one order step. It checks the requested job_qty against
		// can_job_qty from the common service's uncompleted-quantity query, then allocates a job
		// code and a detail code. It fills params with order, process, product, customer and
		// quantity fields and default resources from the route step. It also sets mo_job_type 1
		// and wp_out_type 1.
		DataRow lbWp = masterDaoHelper.selectOne(sql, params);
		String errMsg = "";
		if (lbWp == null) {
			errMsg = messageHelper.getAsFormat("mas.msg.0352", params.getString("mo_code"),
					params.getString("wp_code"));
		}
		// 可派数量检验
		if ("".equals(errMsg) && NumberUtils.greater(params.getNumeric("job_qty"), lbWp.getNumeric("can_job_qty"))) {
			// The "".equals(errMsg) guard also skips this test when no row was found, so lbWp is
			// never read while null. Example: job_qty 60 with can_job_qty 50 fails.
			errMsg = messageHelper.getAsFormat("mas.msg.0113", params.getString("job_qty"),
					lbWp.getString("can_job_qty"));
		}
		// 检验返回信息
		params.setString("err_message", errMsg);
		// 如果校验失败则中断程序并提示用户
		if (!"".equals(errMsg)) {
			// err_message is written before the throw, and it is empty on success.
			throw new BusinessException(errMsg);
		}
		// 基础信息
		params.setString("org_name", lbWp.getString("org_name"));
		// 创建派工单和派工明细编号
		DataRow codes = new DataRowImpl();
		codes.setString("org_code", params.getString("org_code"));
		codes.setString("dn_rule_code", "MAS_MO_JOB_CODE");
		// One DataRow is reused for both codes by switching dn_rule_code.
		params.setString("mo_job_code", bsService.createCode(codes));
		codes.setString("dn_rule_code", "MAS_MO_JOB_DT_CODE");
		params.setString("mo_job_dt_code", bsService.createCode(codes));
		params.setString("phase_code", lbWp.getString("phase_code"));
		// 工单信息
		params.setString("mo_code", lbWp.getString("mo_code"));
		// 工序信息
		params.setString("wp_code", lbWp.getString("wp_code"));
		params.setString("wp_name", lbWp.getString("wp_name"));
		params.setString("mo_tpwp_id", lbWp.getString("mo_tpwp_id"));
		params.setInt("wp_kind", lbWp.getInt("wp_kind"));
		params.setInt("mo_job_type", 1);
		params.setInt("wp_work_type", lbWp.getInt("wp_work_type"));// 默认工序性质

		// 产品相关
		params.setString("prod_code", lbWp.getString("prod_code"));
		params.setString("prod_name", lbWp.getString("prod_name"));
		params.setString("prod_desc", lbWp.getString("prod_desc"));
		// 客户相关
		params.setString("pro_code", lbWp.getString("pro_code"));
		params.setString("pro_name", lbWp.getString("pro_name"));
		params.setString("pt_code", lbWp.getString("pt_code"));
		params.setString("pt_name", lbWp.getString("pt_name"));
		params.setInt("mo_level", lbWp.getInt("mo_level"));
		params.setString("is_tf_lb", lbWp.getString("is_tf_lb"));
		// 派工数量
		params.setNumeric("p_qty", lbWp.getNumeric("p_qty"));
		params.setNumeric("job_cmp_qty", lbWp.getNumeric("job_cmp_qty"));
		params.setNumeric("can_job_qty", lbWp.getNumeric("can_job_qty"));
		// 阶段资源与派工批次设置
		params.setInt("phase_resource", lbWp.getInt("phase_resource")); // 工单阶段资源
		params.setString("use_job_lb", lbWp.getString("use_job_lb")); // 派工使用批次
		params.setNumeric("wp_clqty", lbWp.getNumeric("wp_clqty"));
		// 其他信息
		params.setDate("delivery_date", lbWp.getDate("delivery_date"));

		// 规格
		params.setObject("wrule_code", lbWp.getObject("wrule_code"));

		// 工单工序信息获取
		DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 4210689L);
		// Route-step resources overwrite params only when they are present, so caller values
		// remain otherwise.
		if (wpInfo.existsAndNotEmpty("wc_code")) {
			params.setString("wc_code", wpInfo.getString("wc_code"));
			params.setString("wc_name", wpInfo.getString("wc_name"));
		}
		if (wpInfo.existsAndNotEmpty("team_code")) {
			params.setString("team_code", wpInfo.getString("team_code"));
			params.setString("team_name", wpInfo.getString("team_name"));
		}
		if (wpInfo.existsAndNotEmpty("wu_code")) {
			params.setString("wu_code", wpInfo.getString("wu_code"));
			params.setString("wu_name", wpInfo.getString("wu_name"));
		}
		if (wpInfo.existsAndNotEmpty("dev_code")) {
			params.setString("dev_code", wpInfo.getString("dev_code"));
			params.setString("dev_name", wpInfo.getString("dev_name"));
		}
		params.setObject("is_rnd_wp_type", wpInfo.getObject("is_rnd_wp_type")); // 是否研发工序
		params.setString("acc_is_exists", wpInfo.getString("acc_is_exists")); // 是否生产会计
		// wp_wp_work_type keeps the route step's own work type, while wp_work_type holds the one
		// from the uncompleted-quantity row.
		params.setInt("wp_wp_work_type", wpInfo.getInt("wp_work_type")); // 工单工序的工序性质

		// 默认外发类型
		params.setInt("wp_out_type", 1);

	}

	// 按批次当前数量修正批次派工数量
	@MasterTransactional
	public void upLbJobQty(DataRow params) {
		// Aligns the waiting batch rows of a detail with the current lb_qty of their batch, and
		// carries the difference into the detail. When everything is done, the header is completed
		// too. The detail must have job_dt_stat 1, 2 or 3.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_dt_code" }, 3L);
		// 派工明细检验
		DataRow wpParams = new DataRowImpl();
		wpParams.setString("model_code", "mas_mo_job_dt");
		wpParams.setObject("_stat_values_in_job_dt_stat", Arrays.asList(1, 2, 3));
		wpParams.setLong("check_type", 33L);
		wpParams.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
		wpParams.setString("org_code", params.getString("org_code"));
		DataRow dtRow = checkHelper.checkData(wpParams);

		final Date curDate = masterDaoHelper.getServerDateTime();
		// 获取派工数量与批次数量不一致的待派工批次
		String jobLbSql = "select a.lb_job_qty,a.lb_code,a.org_code,a.lb_job_stat,a.lb_uncmp_qty,d.lb_qty  from mas_mo_job_lb a\n"
				+ "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n"
				+ "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n"
				+ "left join mes_mo_lb d on a.lb_code = d.lb_code and a.org_code = d.org_code and c.mo_code = d.mo_code \n"
				+ "where a.mo_job_dt_code =:mo_job_dt_code and a.org_code =:org_code \n"
				+ "and a.lb_job_stat=1 and a.lb_job_qty <> d.lb_qty \n";
		DataTable table = masterDaoHelper.select(jobLbSql, params);
		// nuCmpQty sums lb_job_qty minus lb_qty over the changed waiting rows. Example: rows going
		// from 50 to 40 and from 30 to 0 give 10 + 30 = 40, so job_qty 80 and uncmp_qty 80 both
		// become 40 and the second row turns to status 3. A batch that grew from 50 to 60 adds -10
		// and raises the detail.
		BigDecimal nuCmpQty = BigDecimal.ZERO;

		// 循环更新派工明细批次中的数量
		for (int i = 0; i < table.size(); i++) {
			// 派工明细批次信息
			DataRow cur = table.get(i);
			// 派工数量减少量
			BigDecimal newNum = NumberUtils.subtract(cur.getNumeric("lb_job_qty"), cur.getNumeric("lb_qty"));
			// 存放改变的数量总和
			nuCmpQty = NumberUtils.add(nuCmpQty, newNum);
			// 更新当前遍历的派工明细批次信息
			DataRow jobUp = new DataRowImpl();
			// 修正后派工数量为0的情况下其状态改为已完工
			if (NumberUtils.equal(cur.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				// A batch that is now at zero is completed; a nonzero one keeps status 1.
				jobUp.setObject("lb_job_stat", 3);
				jobUp.setObject("old_lb_job_stat", cur.getNumeric("lb_job_stat"));
			}
			jobUp.setObject("lb_uncmp_qty", cur.getNumeric("lb_qty")); // 未完工量
			jobUp.setObject("lb_job_qty", cur.getNumeric("lb_qty")); // 派工量
			jobUp.setObject("old_lb_uncmp_qty", cur.getNumeric("lb_uncmp_qty"));
			jobUp.setObject("old_lb_job_qty", cur.getNumeric("lb_job_qty"));
			jobUp.setObject("old_org_code", params.getObject("org_code"));
			jobUp.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));
			jobUp.setObject("old_lb_code", cur.getObject("lb_code"));

			masterDaoHelper.updateTable("mas_mo_job_lb", jobUp);
		}

		// 查询当前批次派工中的派工单明细批次是否存在未完工状态
		String jobDtEndSql = " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n"
				+ " where org_code =:org_code and lb_job_stat in (1,2) and mo_job_dt_code =:mo_job_dt_code\n";
		// The completion test runs after the batch updates, with dtRow supplying the org and
		// detail codes. When no batch in status 1 or 2 is left, the detail becomes 4 with
		// real_etime.
		DataRow update = new DataRowImpl();
		// 不存在，改变派工明细状态为完工
		if (!this.masterDaoHelper.hasData(jobDtEndSql, dtRow)) {
			update.setObject("job_dt_stat", 4);
			update.setObject("real_etime", curDate);
			update.setObject("old_job_dt_stat", dtRow.getObject("job_dt_stat"));
			update.setObject("old_real_etime", dtRow.getObject("real_etime"));
		}
		// 计算未完工量
		BigDecimal newUnCmp = NumberUtils.subtract(dtRow.getNumeric("uncmp_qty"), nuCmpQty);
		update.setObject("job_qty", NumberUtils.subtract(dtRow.getNumeric("job_qty"), nuCmpQty));
		update.setObject("uncmp_qty", newUnCmp);
		update.setObject("old_job_qty", dtRow.getObject("job_qty"));
		update.setObject("old_uncmp_qty", dtRow.getObject("uncmp_qty"));
		update.setObject("old_org_code", params.getObject("org_code"));
		update.setObject("old_mo_job_dt_code", params.getObject("mo_job_dt_code"));

		masterDaoHelper.updateTable("mas_mo_job_dt", update);

		// 检验派工单状态
		String job = " select 1 from mas_mo_job_dt \n"
				+ " where org_code =:org_code and job_dt_stat in (1,2,3) and mo_job_code =:mo_job_code\n";
		// 如果同单号下的派工明细全都完工，则完工派工单
		if (!masterDaoHelper.hasData(job, dtRow)) {
			// When no detail of the header is left in status 1 to 3, the header becomes 3, with
			// its old values taken from a fresh read.
			final DataRow jobInfo = checkHelper.checkData("mas_mo_job", dtRow, 1L);
			DataRow updateJob = new DataRowImpl();
			updateJob.setObject("mo_job_stat", 3);
			updateJob.setObject("real_etime", curDate);
			updateJob.setObject("old_mo_job_stat", jobInfo.getObject("mo_job_stat"));
			updateJob.setObject("old_real_etime", jobInfo.getObject("real_etime"));
			updateJob.setObject("old_org_code", jobInfo.getObject("org_code"));
			updateJob.setObject("old_mo_job_code", jobInfo.getObject("mo_job_code"));

			masterDaoHelper.updateTable("mas_mo_job", updateJob);

		}

	}

	// 批量工序派工
	public void checkBatchMoJobData(DataRow params) {
		// Proposes new details for one or several orders. A comma list in mo_code runs the
		// pipeline once per order on a copy of params and merges every job_list into one. tips_msg
		// is taken from the last order only when the merged list is still empty. A single code, or
		// none, runs on params directly.
		if (params.existsAndNotEmpty("mo_code")) {
			String moCode = params.getString("mo_code");
			boolean flag = false;
			if (moCode.contains(",")) {
				flag = true;
			}
			if (flag) {
				DataTable temps = new DataTable();
				// Example: "A,B" runs for A, then for B; if neither yields rows, B's tips_msg is
				// returned.
				String[] mos = moCode.split(",");
				for (int i = 0; i < mos.length; i++) {
					DataRow t = new DataRowImpl();
					t.addAll(params);
					t.setString("mo_code", mos[i]);
					dtsBatchMoJobDataEx(t);
					if (t.existsAndNotEmpty("job_list")) {
						temps.addRows(t.getObject("job_list", DataTable.class).getRows());
					}
					if ((mos.length - 1 == i) && temps.isEmpty() && t.existsAndNotEmpty("tips_msg")) {
						params.setObject("tips_msg", t.getObject("tips_msg"));
					}
				}
				params.setObject("job_list", temps);
			} else {
				dtsBatchMoJobDataEx(params);
			}
		} else {
			dtsBatchMoJobDataEx(params);
		}
	}

	// 批量工序派工
	private void dtsBatchMoJobDataEx(DataRow params) {
		// The pipeline order matters: init creates the scratch row, setBatchMoJobDataEx adds
		// mo_hd, the query fills wp_sch_list, and the last step builds job_list. A
		// ClientConfirmException at any step becomes tips_msg instead of propagating, while a
		// BusinessException still propagates.
		try {
			// 基础参数校验
			checkBatchMoJobDataInit(params);
			//特殊情况处理
			boolean flag = checkBatchMoJobDataTf(params);
			// A true flag ends the pipeline with the tip mas.msg.2128, via the catch below.
			if (flag) {
				throw new ClientConfirmException("tips_msg", messageHelper.get("mas.msg.2128"));
			}
			//新增其它需要使用的参数
			setBatchMoJobDataEx(params);
			//获取批量工序派工单作业明细的数据
			getBatchMoJobDataJobList(params);
			//计算可派工数量并生成派工明细
			checkBatchMoJobDataWpSchInfo(params);
		} catch (ClientConfirmException e) {
			params.setObject("tips_msg", e.getMessage());
		}
	}

	// 新增其它需要使用的参数
	private void setBatchMoJobDataEx(DataRow params) {
		// The order row is stored as mo_hd in the scratch row, where checkWpSchPhaseDev reads its
		// phase_code.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow mo = checkHelper.checkData(in);
		row.setObject("mo_hd", mo);
	}

	// 计算可派工数量并生成派工明细
	private void checkBatchMoJobDataWpSchInfo(DataRow params) {
		// For each schedule row, loads the quantities already dispatched but not completed and
		// computes what may still be dispatched. Rows with a positive amount are appended to the
		// scratch job_list. Each result row then gets its status, counters, dates and code, and
		// job_list is exposed in params.
		DataRow row = params.getObject("row", DataRow.class);
		DataTable wpSchList = row.getObject("wp_sch_list", DataTable.class);
		// 逐条计算工序可派工数量，厂内工序按阶段参数补充设备信息
		wpSchList.forEach(wpSchInfo -> {
			// other_job_info in the scratch row is replaced on each iteration, so the quantity
			// steps below read this schedule row's figures.
			getOtherJobInfo(params, wpSchInfo);

			if (1 == params.getInt("wp_work_type")) {
				setWpSchInfo1(params, wpSchInfo);
				// 阶段应用设备派工且未指定设备
				if (checkWpSchPhaseDev(params, wpSchInfo)) {
					// When the phase requires device dispatch and no device was given, the device
					// is taken from the work unit.
					checkWpSchPhaseDevData(params, wpSchInfo);
					DataTable devList = row.getObject("dev_list", DataTable.class);
					//加工单元下的设备必须唯一，否则不允许批量派工
					if (devList.size() != 1) {
						// The unit must have exactly one valid device: none fails with
						// mas.msg.2139, and several fail with mas.msg.2138.
						if (devList.isEmpty()) {
							String msg = messageHelper.getAsFormat("mas.msg.2139", wpSchInfo.getString("wu_code"));
							throw new BusinessException(msg);
						}
						String msg = messageHelper.getAsFormat("mas.msg.2138", wpSchInfo.getString("wu_code"));
						throw new BusinessException(msg);
					} else {
						wpSchInfo.setObject("dev_code", devList.get(0).getObject("dev_code"));
						wpSchInfo.setObject("dev_name", devList.get(0).getObject("dev_name"));
					}
				}

				disOtherJobInfo(params, wpSchInfo);
			} else {
				// Outsourced rows receive workshop, supplier and department from params, and
				// subtract only the step-level uncompleted quantity.
				setWpSchInfo(params, wpSchInfo);
				//厂外工序按工序数量扣除已派未完工数量
				disCanJobQty(params, wpSchInfo);
			}
		});

		// job_list exists only when some schedule row had a positive quantity; otherwise the tip
		// is raised.
		if (row.existsAndNotEmpty("job_list")) {
			DataTable jobList = row.getObject("job_list", DataTable.class);
			jobList.forEach(b -> {
				// With is_global_id, which checkdtsDt sets, rows get a UUID instead of a detail
				// code, so no code is allocated.
				if (params.existsAndNotEmpty("is_global_id")) {
					b.setString("global_id", uuidHelper.next());
				} else {
					String code = getJobDtId(params);
					b.setString("mo_job_dt_code", code);
				}
				b.setObject("job_dt_stat", 1);
				b.setObject("cmp_qty", BigDecimal.ZERO);
				b.setObject("uncmp_qty", b.getObject("job_qty"));
				b.setObject("now_job_qty", BigDecimal.ZERO);
				b.setObject("pass_qty", BigDecimal.ZERO);
				b.setObject("iw_qty", BigDecimal.ZERO);
				b.setObject("pw_qty", BigDecimal.ZERO);
				b.setObject("qc_qty", BigDecimal.ZERO);
				b.setObject("ng_qty", BigDecimal.ZERO);
				b.setObject("out_ship_qty", BigDecimal.ZERO);
				b.setObject("out_return_qty", BigDecimal.ZERO);

				// The start is the given job_sdate, or server time plus 10 minutes. The end is the
				// given job_edate, else the given start plus 10 days, else a fresh server time
				// plus 10 days. Example: with no dates and server time 08:00, the start is 08:10
				// and the end is 08:00 ten days later.
				if (params.existsAndNotEmpty("job_sdate")) {
					b.setObject("job_sdate", params.getObject("job_sdate"));
				} else {
					b.setObject("job_sdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 10));
				}
				if (params.existsAndNotEmpty("job_edate")) {
					b.setObject("job_edate", params.getObject("job_edate"));
				} else if (params.existsAndNotEmpty("job_sdate")) {
					b.setObject("job_edate", DateTimeUtils.addDays(params.getDate("job_sdate"), 10));
				} else {
					b.setObject("job_edate", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 10));
				}
				if (b.notExistsOrIsEmpty("wp_out_type")) {
					b.setObject("wp_out_type", 1);
				}
				b.setObject("is_job_cfm", "n");
			});
			if (jobList.isEmpty()) {
				throw new ClientConfirmException("tips_msg", messageHelper.get("mas.msg.2128"));
			}

			//带出派工信息
			params.setObject("job_list", jobList);
		} else {
			throw new ClientConfirmException("tips_msg", messageHelper.get("mas.msg.2128"));
		}
	}

	/**
	 * Allocates one detail code per call.
	 */
	private String getJobDtId(DataRow params) {
		DataRow code = new DataRowImpl();
		code.setString("org_code", params.getString("org_code"));
		code.setString("dn_rule_code", "MAS_MO_JOB_DT_CODE");
		String dtCode = this.bsService.createCode(code);
		return dtCode;
	}

	// 按车间、加工单元扣除已派未完工数量，计算厂内工序可派工数量
	private void disOtherJobInfo(DataRow params, DataRowImpl wpSchInfo) {
		// Computes the in-house quantity still dispatchable for a schedule row and appends the row
		// when it is positive. In this first branch a wu_code of "-" counts as empty. Without
		// figures, no unit and no workshop uses wp_qty, a workshop alone uses wc_qty, and a real
		// unit uses wu_qty.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow otherJobInfo = row.getObject("other_job_info", DataRow.class);
		BigDecimal canJobQty = null;
		if (null == otherJobInfo) {
			boolean f1 = (wpSchInfo.existsAndNotEmpty("wu_code") && "-".equals(wpSchInfo.getString("wu_code"))
					|| wpSchInfo.notExistsOrIsEmpty("wu_code")) && wpSchInfo.notExistsOrIsEmpty("wc_code");
			boolean f2 = (wpSchInfo.existsAndNotEmpty("wu_code") && "-".equals(wpSchInfo.getString("wu_code"))
					|| wpSchInfo.notExistsOrIsEmpty("wu_code")) && wpSchInfo.existsAndNotEmpty("wc_code");
			boolean f3 = wpSchInfo.existsAndNotEmpty("wu_code") && !"-".equals(wpSchInfo.getString("wu_code"));
			if (f1) {
				canJobQty = wpSchInfo.getNumeric("wp_qty");
			} else if (f2) {
				canJobQty = wpSchInfo.getNumeric("wc_qty");
			} else if (f3) {
				canJobQty = wpSchInfo.getNumeric("wu_qty");
			} else {
				canJobQty = BigDecimal.ZERO;
			}
		} else {
			// With figures, each level present subtracts its uncompleted quantity and the smallest
			// result wins. Example with both unit and workshop: wp 100-20 = 80, wu 50-10 = 40 and
			// wc 70-5 = 65 give 40.
			boolean f1 = (wpSchInfo.existsAndNotEmpty("wu_code") && "-".equals(wpSchInfo.getString("wu_code"))
					|| wpSchInfo.notExistsOrIsEmpty("wu_code")) && wpSchInfo.notExistsOrIsEmpty("wc_code");
			boolean f2 = wpSchInfo.notExistsOrIsEmpty("wu_code") && wpSchInfo.existsAndNotEmpty("wc_code");
			boolean f3 = wpSchInfo.existsAndNotEmpty("wu_code") && wpSchInfo.existsAndNotEmpty("wc_code");
			boolean f4 = wpSchInfo.existsAndNotEmpty("wu_code") && wpSchInfo.notExistsOrIsEmpty("wc_code");
			if (f1) {
				canJobQty = NumberUtils.subtract(wpSchInfo.getNumeric("wp_qty"),
						otherJobInfo.getNumeric("wp_uncmp_qty"));
			} else if (f2) {
				BigDecimal q1 = NumberUtils.subtract(wpSchInfo.getNumeric("wp_qty"),
						otherJobInfo.getNumeric("wp_uncmp_qty"));
				BigDecimal q2 = NumberUtils.subtract(wpSchInfo.getNumeric("wc_qty"),
						otherJobInfo.getNumeric("wc_uncmp_qty"));
				canJobQty = NumberUtils.less(q1, q2) ? q1 : q2;
			} else if (f3) {
				BigDecimal q1 = NumberUtils.subtract(wpSchInfo.getNumeric("wp_qty"),
						otherJobInfo.getNumeric("wp_uncmp_qty"));
				BigDecimal q2 = NumberUtils.subtract(wpSchInfo.getNumeric("wu_qty"),
						otherJobInfo.getNumeric("wu_uncmp_qty"));
				BigDecimal q3 = NumberUtils.subtract(wpSchInfo.getNumeric("wc_qty"),
						otherJobInfo.getNumeric("wc_uncmp_qty"));
				BigDecimal tempQ = NumberUtils.less(q1, q2) ? q1 : q2;
				canJobQty = NumberUtils.less(tempQ, q3) ? tempQ : q3;
			} else if (f4) {
				BigDecimal q1 = NumberUtils.subtract(wpSchInfo.getNumeric("wp_qty"),
						otherJobInfo.getNumeric("wp_uncmp_qty"));
				BigDecimal q2 = NumberUtils.subtract(wpSchInfo.getNumeric("wu_qty"),
						otherJobInfo.getNumeric("wu_uncmp_qty"));
				canJobQty = NumberUtils.less(q1, q2) ? q1 : q2;
			} else {
				canJobQty = BigDecimal.ZERO;
			}
		}

		// A zero or negative result adds nothing, so the step is left out of the proposal.
		if (NumberUtils.greater(canJobQty, BigDecimal.ZERO)) {
			wpSchInfo.setObject("job_qty", canJobQty);

			setJobList(params, wpSchInfo);
		}
	}

	/**
	 * Stores the valid devices of the row's unit as dev_list in the scratch row. A row without a
	 * unit gets an empty table, which the caller reports as mas.msg.2139.
	 */
	private void checkWpSchPhaseDevData(DataRow params, DataRowImpl wpSchInfo) {
		DataRow row = params.getObject("row", DataRow.class);
		if (wpSchInfo.notExistsOrIsEmpty("wu_code")) {
			row.setObject("dev_list", new DataTable());
			return;
		}
		final String sql = "select dev_code,dev_name from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid ='y' ";
		DataRow t = new DataRowImpl();
		t.setObject("org_code", params.getObject("org_code"));
		t.setObject("wu_code", wpSchInfo.getObject("wu_code"));
		DataTable dts = masterDaoHelper.select(sql, t);
		row.setObject("dev_list", dts);
	}

	//获取阶段参数再判断是否符合
	private boolean checkWpSchPhaseDev(DataRow params, DataRowImpl wpSchInfo) {
		// Returns true when masp0009 contains flag 3 and the request gives no dev_code; a blank
		// parameter returns false without parsing.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);

		// 取阶段参数
		final String masp0009 = bsPhasePrmService.getString(params.getString("org_code"), moHd.getString("phase_code"),
				"masp0009", false);
		if (StringUtils.isBlank(masp0009)) {
			return false;
		}
		String[] masp0009List = masp0009.split(",");
		Map<Integer, String> map0009 = new HashMap<>(16);
		for (String i : masp0009List) {
			map0009.put(Integer.parseInt(i), "y");
		}

		// 应用设备派工且未指定设备
		boolean isDev = false;

		if (map0009.containsKey(3) && params.notExistsOrIsEmpty("dev_code")) { // 应用设备派工
			isDev = true;
		}

		return isDev;
	}

	//带出指定的设备和员工信息
	private void setWpSchInfo1(DataRow params, DataRowImpl wpSchInfo) {

		// Device and employee codes given in params are checked by checkData and copied, with
		// their names, onto the schedule row.
		if (params.existsAndNotEmpty("dev_code")) {
			wpSchInfo.setObject("dev_code", params.getObject("dev_code"));

			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_dev");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("dev_code", params.getObject("dev_code"));
			in.setLong("check_type", 1L);
			DataRow dev = checkHelper.checkData(in);

			wpSchInfo.setObject("dev_name", dev.getObject("dev_name"));
		}

		if (params.existsAndNotEmpty("em_code")) {
			wpSchInfo.setObject("em_code", params.getObject("em_code"));

			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_emp");
			in.setObject("em_code", params.getObject("em_code"));
			in.setLong("check_type", 1L);
			DataRow emp = checkHelper.checkData(in);

			wpSchInfo.setObject("em_name", emp.getObject("em_name"));
		}
	}

	//计算厂外工序可派工数量
	private void disCanJobQty(DataRow params, DataRowImpl wpSchInfo) {
		// The outsourced quantity is wp_qty minus the step's uncompleted quantity, so 100 minus 30
		// gives 70; without figures, wp_qty is used as is.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow otherJobInfo = row.getObject("other_job_info", DataRow.class);
		BigDecimal canJobQty = null;
		if (null == otherJobInfo) {
			canJobQty = wpSchInfo.getNumeric("wp_qty");
		} else {
			BigDecimal wpQty = wpSchInfo.getNumeric("wp_qty");
			BigDecimal wpUncmpQty = otherJobInfo.getNumeric("wp_uncmp_qty");
			canJobQty = NumberUtils.subtract(wpQty, wpUncmpQty);
		}

		if (NumberUtils.greater(canJobQty, BigDecimal.ZERO)) {
			wpSchInfo.setObject("job_qty", canJobQty);

			setJobList(params, wpSchInfo);
		}
	}

	/**
	 * Creates job_list in the scratch row on first use, then appends the schedule row.
	 */
	private void setJobList(DataRow params, DataRowImpl wpSchInfo) {
		DataRow row = params.getObject("row", DataRow.class);
		if (row.notExistsOrIsEmpty("job_list")) {
			row.setObject("job_list", new DataTable());
		}
		DataTable jobList = row.getObject("job_list", DataTable.class);
		jobList.add(wpSchInfo);
	}

	//带出指定的车间、供应商和部门信息
	private void setWpSchInfo(DataRow params, DataRowImpl wpSchInfo) {

		// Workshop, supplier and department codes given in params are checked and copied onto the
		// schedule row with their names.
		if (params.existsAndNotEmpty("wc_code")) {
			wpSchInfo.setObject("wc_code", params.getObject("wc_code"));

			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_wc");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("wc_code", params.getObject("wc_code"));
			in.setLong("check_type", 1L);
			DataRow wc = checkHelper.checkData(in);
			wpSchInfo.setObject("wc_name", wc.getObject("wc_name"));
		}

		if (params.existsAndNotEmpty("sup_code")) {
			wpSchInfo.setObject("sup_code", params.getObject("sup_code"));

			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_sup");
			in.setObject("sup_code", params.getObject("sup_code"));
			in.setLong("check_type", 1L);
			DataRow sup = checkHelper.checkData(in);

			wpSchInfo.setObject("sup_name", sup.getObject("sup_name"));
		}

		if (params.existsAndNotEmpty("dept_code")) {

			wpSchInfo.setObject("dept_code", params.getObject("dept_code"));

			DataRow in = new DataRowImpl();
			in.setObject("model_code", "ims_dept");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("dept_code", params.getObject("dept_code"));
			in.setLong("check_type", 1L);
			DataRow dept = checkHelper.checkData(in);

			wpSchInfo.setObject("dept_name", dept.getObject("dept_name"));
		}
	}

	/**
	 * Builds a sum over the order's type-1 details at this step with job_dt_stat 1 to 3. The
	 * wp_uncmp_qty column is always selected. wc_uncmp_qty and wu_uncmp_qty are added only when
	 * the schedule row has a workshop or a real unit (not "-").
	 */
	private void getOtherJobInfo(DataRow params, DataRowImpl b) {
		DataRow t = new DataRowImpl();
		String sql = "select sum(d.uncmp_qty) wp_uncmp_qty \n ";
		if (b.existsAndNotEmpty("wc_code")) {
			sql += " ,sum(case when d.wc_code=:wc_code then d.uncmp_qty else 0 end ) wc_uncmp_qty ";
			t.setObject("wc_code", b.getObject("wc_code"));
		}
		if (b.existsAndNotEmpty("wu_code") && !"-".equals(b.getString("wu_code"))) {
			sql += " ,sum(case when d.wu_code=:wu_code then d.uncmp_qty else 0 end ) wu_uncmp_qty ";
			t.setObject("wu_code", b.getObject("wu_code"));
		}

		sql += "from mas_mo_job_dt d\n" + "left join mas_mo_job j on d.mo_job_code =j.mo_job_code and d.org_code =j.org_code \n"
				+ "left join bs_wu_mas wm on wm.wu_code =d.wu_code and wm.org_code =d.org_code \n"
				+ "where j.org_code=:org_code\n" + "and j.mo_code =:mo_code\n" + "and d.mo_tpwp_id =:mo_tpwp_id \n"
				+ "and d.job_dt_stat in (1,2,3)\n" + "and j.mo_job_type=1";
		t.addAll(params, new String[] { "org_code", "mo_code" });
		t.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
		DataRow otherJobInfo = masterDaoHelper.selectOne(sql, t);
		// 工序其它已经派工的数量
		DataRow row2 = params.getObject("row", DataRow.class);
		// The result is stored as other_job_info in the scratch row for the quantity step that
		// follows.
		row2.setObject("other_job_info", otherJobInfo);
	}

	//获取批量工序派工单作业明细的数据
	private void getBatchMoJobDataJobList(DataRow params) {
		//查询可派工的工序排程数据
		String sql = "select distinct n.mo_code, n.team_code,n.mo_tpwp_id,n.wp_code,n.wp_name,n.wp_work_type,n.wp_qty\n"
				+ ",n.wu_code ,case when n.wp_work_type=1 then least(wp_qty,wu_qty,wc_qty) else 0 end wu_qty \n"
				+ ",n.wc_code,n.wc_name,n.org_name,n.wu_name,n.org_code,n.team_name,case when n.wp_work_type=1 then least(wp_qty,wc_qty) else 0 end  wc_qty    \n"
				+ "from (select mm.team_code,bm.mo_code, bm.mo_tpwp_id,wp.wp_code ,wp.wp_name ,t.wp_work_type ,bm.wu_code ,wm.wc_code ,\n"
				+ " bs.p_qty -sum(bm.wp_tqty) over(partition by bs.mo_tpwp_id,bs.wu_code) wu_qty\n"
				+ ",sum(case when bm.tf_code is null then bs.p_qty else 0 end -bm.wp_tqty) over(partition by t.mo_tpwp_id) wp_qty,\n"
				+ "sum(case when bm.tf_code is null then bs.p_qty else 0 end -bm.wp_tqty) over(partition by t.mo_tpwp_id,wm.wc_code) wc_qty,bm.tf_code\n"
				+ ",bw.wc_name,io.org_name,bw1.wu_name,bm.org_code,bt.team_name    \n" + "from bs_mo_prog_wp bm\n"
				+ "  left join ims_org io on bm.org_code = io.org_code  \n"
				+ " left join bs_mo_sched_wp bs on bs.mo_tpwp_id =bm.mo_tpwp_id and bs.wu_code =bm.wu_code\n"
				+ " left join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n"
				+ " left join bs_wp wp on t.wp_code =wp.wp_code and t.org_code =wp.org_code \n"
				+ " left join bs_wp_mas wpm on  wpm.wp_code =wp.wp_code and wpm.org_code =wp.org_code \n"
				+ " left join bs_wu_mas wm on wm.wu_code =bs.wu_code and wm.org_code =bs.org_code \n"
				+ " left join bs_wc bw on wm.wc_code = bw.wc_code and wm.org_code = bw.org_code  \n"
				+ " left join bs_wu bw1 on wm.wu_code = bw1.wu_code and wm.org_code = bw1.org_code  \n"
				+ " left join bs_mo_mas mm on mm.org_code =bm.org_code and mm.mo_code =bm.mo_code\n"
				+ " left join bs_team bt on bm.org_code = bt.org_code and mm.team_code  = bt.team_code where mm.use_job ='y' and (mm.use_job_lb ='n' or wpm.wp_kind=2 or t.wp_work_type=2 \n"
				+ "or t.is_tf_lb='y') and bm.is_cancel ='n' and t.is_bat_qc ='n'\n"
				+ "and t.wp_work_type=:wp_work_type  \n" + "and bm.org_code =:org_code and bm.mo_code =:mo_code   ";
		// The query reads schedule rows for dispatchable steps. Such a step's order uses jobs, the
		// step is neither cancelled nor batch-QC, and it matches wp_work_type. Batch dispatch must
		// also not apply: use_job_lb "n", wp_kind 2, outsourced, or is_tf_lb. Window sums give
		// wp_qty per step, wc_qty per workshop and wu_qty per unit. In-house steps cap wu_qty and
		// wc_qty with least, for example least(100, 40, 70) = 40, and outsourced steps get 0.
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "wp_work_type", "org_code", "mo_code" });

		if (params.existsAndNotEmpty("wp_code")) {
			sql += " and t.wp_code =:wp_code   ";
			t.setObject("wp_code", params.getObject("wp_code"));
		}
		// The outer filter tests the inner window sums, so a row needs a positive remaining
		// quantity at every level.
		sql += " ) n \n" + "where n.wu_qty>0 and n.wp_qty>0 and n.wc_qty>0  ";
		if (params.existsAndNotEmpty("wu_code")) {
			sql += " and n.wu_code=:wu_code  ";
			t.setObject("wu_code", params.getObject("wu_code"));
		}
		if (1 == params.getInt("wp_work_type") && params.existsAndNotEmpty("wc_code")) {
			sql += " and n.wc_code=:wc_code  ";
			t.setObject("wc_code", params.getObject("wc_code"));
		}
		// Only rows with no tf_code remain.
		sql += " and n.tf_code is null  ";
		if (params.existsAndNotEmpty("dev_code")) {
			sql += " and exists (select 1 from bs_dev d  where n.wu_code=d.wu_code \n"
					+ "and d.org_code =:org_code and  d.dev_code=:dev_code )  ";
			t.setObject("dev_code", params.getObject("dev_code"));
		}

		// An empty result ends the pipeline with a tip rather than an error.
		DataTable wpSchList = masterDaoHelper.select(sql, t);
		if (wpSchList.isEmpty()) {
			throw new ClientConfirmException("tips_msg", messageHelper.get("mas.msg.2128"));
		}
		DataRow row1 = params.getObject("row", DataRow.class);
		row1.setObject("wp_sch_list", wpSchList);
	}

	//特殊情况处理
	private boolean checkBatchMoJobDataTf(DataRow params) {
		// Returns true, which stops the pipeline with a tip, when wp_work_type is not 1 and any of
		// wp_code, sup_code or dept_code is missing. Example: wp_work_type 2 with wp_code and
		// sup_code but no dept_code returns true.
		boolean f1 = params.existsAndNotEmpty("wp_work_type") && 1 == params.getInt("wp_work_type");
		boolean f2 = params.existsAndNotEmpty("wp_code") && params.existsAndNotEmpty("sup_code")
				&& params.existsAndNotEmpty("dept_code");
		if (!f1 && !f2) {
			return true;
		}
		return false;
	}

	//基础参数校验
	private void checkBatchMoJobDataInit(DataRow params) {
		// Creates the scratch row when it is absent; every later pipeline step reads it.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_work_type" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
	}

	/**
	 * Puts the process codes of every detail under one job code into params as mas_mo_job_dts.
	 */
	public void getMasMoJobDts(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_code" }, 3L);
		final String sql = "select wp_code from mas_mo_job_dt where org_code =:org_code and mo_job_code =:mo_job_code ";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_job_code" });
		DataTable dts = masterDaoHelper.select(sql, t);
		params.setObject("mas_mo_job_dts", dts);
	}

	/**
	 * The order matters: init loads mo_hd and mo_mas_hd into the scratch row, and the phase and
	 * team steps read them. The results land in params as is_em, is_team and temp_team_code.
	 */
	public void checkMoTeamData(DataRow params) {
		checkMoTeamDataInit(params);
		checkMoTeamDataPhase(params);
		checkMoTeamDataTeam(params);
	}

	/**
	 * is_team is "y", with temp_team_code set, when the order's bs_mo_mas row has a team.
	 */
	private void checkMoTeamDataTeam(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moMasHd = row.getObject("mo_mas_hd", DataRow.class);
		String isTeam = "n";
		if (moMasHd.existsAndNotEmpty("team_code")) {
			params.setObject("temp_team_code", moMasHd.getObject("team_code"));
			isTeam = "y";
		}
		params.setObject("is_team", isTeam);
	}

	/**
	 * is_em is "y" when masp0009 contains flag 5; a blank parameter gives "n".
	 */
	private void checkMoTeamDataPhase(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// 取阶段参数
		final String masp0009 = bsPhasePrmService.getString(params.getString("org_code"), moHd.getString("phase_code"),
				"masp0009", false);
		if (StringUtils.isBlank(masp0009)) {
			params.setObject("is_em", "n");
			return;
		}
		String[] masp0009List = masp0009.split(",");
		Map<Integer, String> map0009 = new HashMap<>(16);
		for (String i : masp0009List) {
			map0009.put(Integer.parseInt(i), "y");
		}
		String isEm = "n";
		if (map0009.containsKey(5)) { // 应用员工派工
			isEm = "y";
		}
		params.setObject("is_em", isEm);
	}

	/**
	 * A comma list in mo_code is reduced to its first non-blank code and checked again, so ",B,C"
	 * becomes "B". The chosen order's bs_mo and bs_mo_mas rows are then stored in the scratch row.
	 */
	private void checkMoTeamDataInit(DataRow params) {
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		DataRow row = params.getObject("row", DataRow.class);
		String moCode = params.getString("mo_code");
		String tmpMo = "";
		if (moCode.contains(",")) {
			String[] split = moCode.split(",");
			for (String s : split) {
				if (StringUtils.isNotBlank(s)) {
					tmpMo = s;
					break;
				}
			}
			params.setString("mo_code", tmpMo);
			checkHelper.checkParams(params, new String[] { "mo_code" }, 3L);
		}

		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow mo = checkHelper.checkData(in);
		row.setObject("mo_hd", mo);

		in.clear();
		in.setObject("model_code", "bs_mo_mas");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow moMas = checkHelper.checkData(in);
		row.setObject("mo_mas_hd", moMas);
	}

	/**
	 * The steps run in order: a parameter check, then a re-proposal that the submitted rows must
	 * match, then grouping into save lists for saveCreateMasMoJob.
	 */
	public void createMasMoJob(DataRow params) {
		// 创建工单派工单检验
		createMasMoJobParams(params);
		// 检验派工明细是否都可派工
		checkdtsDt(params);
		// 按工单分组生成派工单和明细
		groupMoJob(params);
	}

	/**
	 * Re-runs the batch proposal for every order in dts_dt and requires each submitted row to
	 * match a proposed row. Rows are matched on a key built from order, resources, step, process,
	 * org and now_job_qty. The count of matching proposal rows must equal the count submitted, or
	 * mas.msg.2165 is raised.
	 */
	private void checkdtsDt(DataRow params) {
		DataTable dtsDt = params.getObject("dts_dt", DataTable.class);
		String moTemps = "";
		Map<String, String> moTempMaps = new HashMap<>();
		for (int i = 0; i < dtsDt.getRows().size(); i++) {
			String moCode = dtsDt.getRows().get(i).getString("mo_code");
			if (!moTempMaps.containsKey(moCode)) {
				moTempMaps.put(moCode, "y");
				moTemps += moCode + ",";
			}
		}

		// Distinct codes are joined in first-seen order and the trailing comma is removed, so
		// orders A, B, A give "A,B".
		if (StringUtils.isNotBlank(moTemps)) {
			moTemps = moTemps.substring(0, moTemps.length() - 1);
		}

		//工序派工信息
		DataRow t = new DataRowImpl();
		t.addAll(params);
		t.setString("mo_code", moTemps);
		t.setString("is_global_id", "y");

		// is_global_id makes the proposal use UUIDs, so this re-check allocates no detail codes.
		this.checkBatchMoJobData(t);
		if (t.notExistsOrIsEmpty("job_list")) {
			String msg = messageHelper.get("mas.msg.2165");
			throw new BusinessException(msg);
		}
		DataTable jobList = t.getObject("job_list", DataTable.class);
		DataTable dtsDtTemps = new DataTable();
		Map<String, String> m1 = new HashMap<>();
		dtsDt.forEach(b -> {
			String key = b.getString("mo_code") + b.getString("wc_code") + b.getString("wu_code")
					+ b.getString("team_code") + b.getString("mo_tpwp_id") + b.getString("wp_code")
					+ b.getString("org_code") + b.getString("wc_code") + b.getString("now_job_qty");
			m1.put(key, "y");

		});

		jobList.forEach(b -> {
			String key = b.getString("mo_code") + b.getString("wc_code") + b.getString("wu_code")
					+ b.getString("team_code") + b.getString("mo_tpwp_id") + b.getString("wp_code")
					+ b.getString("org_code") + b.getString("wc_code") + b.getString("now_job_qty");
			if (m1.containsKey(key)) {
				dtsDtTemps.add(b);
			}
		});

		// A proposal that lacks a submitted row, or whose quantity has changed, alters the count
		// and fails.
		if (dtsDtTemps.size() != dtsDt.size()) {
			String msg = messageHelper.get("mas.msg.2165");
			throw new BusinessException(msg);
		}
	}

	/**
	 * Groups the submitted rows by mo_code, allocating one job code per order and one detail code
	 * per row. The header and detail lists are left in params as save_mas_mo_job and
	 * save_mas_mo_job_dt. HashMap iteration order decides which order comes first, so code
	 * allocation need not follow the input order.
	 */
	private void groupMoJob(DataRow params) {
		List<DataRow> masMoJob = new ArrayList<>();
		List<DataRow> masMoJobDt = new ArrayList<>();
		params.setObject("save_mas_mo_job", masMoJob);
		params.setObject("save_mas_mo_job_dt", masMoJobDt);
		DataTable dtsDt = params.getObject("dts_dt", DataTable.class);
		Map<String, DataTable> maps = new HashMap<>();
		dtsDt.forEach(b -> {
			String moCode1 = b.getString("mo_code");
			if (maps.containsKey(moCode1)) {
				DataTable m1 = maps.get(moCode1);
				m1.add(b);
			} else {
				DataTable m1 = new DataTable();
				m1.add(b);
				maps.put(moCode1, m1);
			}
		});

		Iterator<Map.Entry<String, DataTable>> iterator = maps.entrySet().iterator();
		while (iterator.hasNext()) {
			// One DataRow, t, serves every code request in the loop.
			DataRow t = new DataRowImpl();
			// 创建派工单编号
			t.setString("org_code", params.getString("org_code"));
			t.setString("dn_rule_code", "MAS_MO_JOB_CODE");
			String moJobCode = this.bsService.createCode(t);

			Map.Entry<String, DataTable> next = iterator.next();
			String moCode = next.getKey();
			setGroupMoJobHd(params, masMoJob, moJobCode, moCode);

			DataTable dts = next.getValue();
			for (DataRowImpl dt : dts.getRows()) {
				// 创建派工单明细编号
				t.setString("org_code", params.getString("org_code"));
				t.setString("dn_rule_code", "MAS_MO_JOB_DT_CODE");
				String moJobDtCode = this.bsService.createCode(t);
				setGroupMoJobDt(params, masMoJobDt, dt, moJobCode, moJobDtCode);
			}
		}
	}

	//派工单明细的数据
	private void setGroupMoJobDt(DataRow params, List<DataRow> masMoJobDt, DataRow dt, String moJobCode,
			String moJobDtCode) {
		// The detail starts as a copy of the submitted row. Non-empty request values for process,
		// resources, work type, dates and wp_out_type then override it, and sup_code is stored as
		// out_sup_code. New details start in status 1 and unconfirmed.
		DataRow jobDtRow = new DataRowImpl();
		masMoJobDt.add(jobDtRow);

		jobDtRow.addAll(dt);
		jobDtRow.setObject("org_code", params.getString("org_code"));
		jobDtRow.setObject("mo_job_dt_code", moJobDtCode);
		jobDtRow.setObject("mo_job_code", moJobCode);
		if (params.existsAndNotEmpty("wp_code")) {
			jobDtRow.addAll(params, new String[] { "wp_code" });
		}
		if (params.existsAndNotEmpty("wc_code")) {
			jobDtRow.addAll(params, new String[] { "wc_code" });
		}
		if (params.existsAndNotEmpty("team_code")) {
			jobDtRow.addAll(params, new String[] { "team_code" });
		}
		if (params.existsAndNotEmpty("wu_code")) {
			jobDtRow.addAll(params, new String[] { "wu_code" });
		}
		if (params.existsAndNotEmpty("dev_code")) {
			jobDtRow.addAll(params, new String[] { "dev_code" });
		}
		if (params.existsAndNotEmpty("em_code")) {
			jobDtRow.addAll(params, new String[] { "em_code" });
		}
		if (params.existsAndNotEmpty("sup_code")) {
			jobDtRow.setObject("out_sup_code", params.getObject("sup_code"));
		}
		jobDtRow.setObject("job_dt_stat", 1);
		if (params.existsAndNotEmpty("wp_work_type")) {
			jobDtRow.addAll(params, new String[] { "wp_work_type" });
		}
		jobDtRow.setObject("is_job_cfm", "n");
		if (params.existsAndNotEmpty("job_sdate")) {
			jobDtRow.addAll(params, new String[] { "job_sdate" });
		}
		if (params.existsAndNotEmpty("job_edate")) {
			jobDtRow.addAll(params, new String[] { "job_edate" });
		}
		if (params.existsAndNotEmpty("wp_out_type")) {
			jobDtRow.addAll(params, new String[] { "wp_out_type" });
		}

	}

	//派工单主信息的数据
	private void setGroupMoJobHd(DataRow params, List<DataRow> masMoJob, String moJobCode, String moCode) {
		// Headers are type 1 in status 1. job_audit_stat ends at 2 because the second set wins,
		// with the current user and the server time as the audit stamp.
		DataRow jobHdRow = new DataRowImpl();
		masMoJob.add(jobHdRow);
		jobHdRow.setObject("org_code", params.getObject("org_code"));
		jobHdRow.setObject("mo_job_code", moJobCode);
		jobHdRow.setObject("mo_code", moCode);
		jobHdRow.setObject("mo_job_type", 1);
		jobHdRow.setObject("mo_job_stat", 1);
		jobHdRow.setObject("job_audit_stat", 1);
		jobHdRow.setObject("job_audit_stat", 2);
		jobHdRow.setObject("audit_by", requestHelper.getUser().getUserCode());
		jobHdRow.setObject("audit_date", masterDaoHelper.getServerDateTime());
	}

	/**
	 * Only org_code and dts_dt are required before the proposal re-check.
	 */
	private void createMasMoJobParams(DataRow params) {
		// 参数检验
		checkHelper.checkParams(params, new String[] { "org_code", "dts_dt" }, 3L);
	}

	@MasterTransactional
	public void saveCreateMasMoJob(DataRow params) {
		// Saves what groupMoJob prepared, in one transaction: each header is logged twice and the
		// headers inserted, then the details are inserted. When save_type is present, each detail
		// is also released through moJobReleaseCheck and moJobRelease on a fresh copy of params
		// with its own codes.
		if (params.existsAndNotEmpty("save_mas_mo_job")) {
			List<DataRow> list = params.getObject("save_mas_mo_job", List.class);
			for (DataRow hd : list) {
				insertLog(hd, messageHelper.get("common.ui.button.confirm"));
				insertBsDocLog(hd, "EVT_BS00035");
			}

			masterDaoHelper.insertTable("mas_mo_job", list);
		}

		if (params.existsAndNotEmpty("save_mas_mo_job_dt")) {
			List<DataRow> list = params.getObject("save_mas_mo_job_dt", List.class);
			masterDaoHelper.insertTable("mas_mo_job_dt", list);
			if (params.existsAndNotEmpty("save_type")) {
				final DataRow t = new DataRowImpl();
				for (int i = 0; i < list.size(); i++) {
					final DataRow dt = list.get(i);
					t.clear();
					t.addAll(params);
					t.addAll(dt, new String[] { "org_code", "mo_job_dt_code", "mo_job_code" });
					// 逐条下达派工明细
					moJobReleaseCheck(t);
					// The detail just inserted has status 1 and its header has audit status 2,
					// which the release check requires.
					moJobRelease(t);
				}
			}
		}
	}

	/**
	 * 日志打印
	 */
	private void insertLog(DataRow dataRow, String remark) {
		// Writes a log of type "m" holding the whole row, keyed by mo_job_code.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", dataRow);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "mo_job_code"));
		logParams.setString("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 更新单据处理日志
	 *
	 * @param updateParams 更新参数
	 * @param evtCode      事件
	 */
	private void insertBsDocLog(DataRow updateParams, String evtCode) {
		// Builds the document log for a header: the org and job codes are read through
		// getStringOrOld, the server time is the evt_date, doc_src_type is 2, and the header
		// fields go under mas_mo_job.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
		bsLogDto.getBody().setString("evt_code", evtCode);
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "mo_job_code"));
		bsLogDto.getBody().setInt("doc_src_type", 2);
		bsLogDto.add("mas_mo_job").addAll(updateParams);
		bsService.insertBsDocLog(bsLogDto);
	}
}
