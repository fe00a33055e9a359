/*
 * Validates and records work reports for manufacturing orders, closes report detail lines, builds
 * the shared query of order steps still open for reporting, stocks finished carriers
 * automatically, and rolls back carrier quantities when a carrier is scrapped. moJobCreateCheck
 * checks each detail and the summed quantity per step before moJobCreate inserts the header and
 * its details. masMOJobCloseCheck must run before masMOJobClose, because it stores mo_job_code and
 * the detail snapshot in params. In the scrap flow, checkLbScrapUpJob fills a shared DataRow under
 * the params key "row", and saveLbScrapUpJob reads it, so both must get the same params in that
 * order.
 */
package com.renvevex.ims.common.service.mas.mojobmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The checkHelper, masterDaoHelper, messageHelper and requestHelper used throughout are not
 * declared here, so they are inherited from BaseService; the fields below are injected by Spring.
 */
public class MasMoJobCommonService extends BaseService {

	/**
	 * Turns coded column values such as phase_resource, wp_work_type and check_stat into display
	 * names inside error messages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Generates new job codes from a numbering rule and writes document log entries.
	 */
	@Autowired
	private BsService bsService;

	@Autowired
	private FormatHelper formatHelper;

	/**
	 * Supplies the phase parameters masp0009 (required resources) and masp0010 (auto-confirm
	 * switch) for the order's phase.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * Provides the maximum reportable quantity, the stock-in check, the last collection step and
	 * the stock-in itself.
	 */
	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;

	/**
	 *
	 * @Title 工单报工的检测
	 * @param params org_code*,mo_code*,mo_job_type*,wp_out_type,mo_job_dt*[mo_job_dt_code*,wp_code*,wc_code,team_code,wu_code,dev_code,
	 *        em_code,out_sup_code,dept_code,job_qty,job_sdate,job_edate,
	 *        wp_work_type*[1:资源,2:外协],mo_job_lb]
	 */
	public void moJobCreateCheck(final DataRow params) {
		// 定义该方法用于工单报工时使用
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mo_job_type" }, 3L);
		// 报工明细必填
		checkHelper.checkParams(params, new String[] { "mo_job_dt" }, 1L);
		// 以当前时间校验报工开始日期
		Date curDate = masterDaoHelper.getServerDateTime();
		// The key check above does not stop an empty table, so an empty detail list is rejected
		// here with mas.msg.0109.
		DataTable jobDt = params.getObject("mo_job_dt", DataTable.class);
		if (jobDt.isEmpty()) {
			throw new BusinessException(messageHelper.get("mas.msg.0109"));
		}
		// Looks up the order through the bs_mo_mas model, excluding orders with mo_stat 4. moRow
		// supplies phase_code, use_job_lb and phase_resource to every detail check.
		DataRow wpParams = new DataRowImpl();
		wpParams.setString("model_code", "bs_mo_mas");
		wpParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
		wpParams.setLong("check_type", 1601L);
		wpParams.setString("mo_code", params.getString("mo_code"));
		wpParams.setString("org_code", params.getString("org_code"));
		DataRow moRow = checkHelper.checkData(wpParams);
		// masp0009 is a comma-separated list of integers, and each one becomes a key marking a
		// resource that resource-type lines must name. For example, "1,2" makes jobDtInfoCheck
		// demand a work center (key 1) and a team (key 2). A non-numeric entry makes parseInt
		// throw NumberFormatException.
		String masp0009 = bsPhasePrmService.getString(params.getString("org_code"), moRow.getString("phase_code"), "masp0009", true);
		String[] masp0009List = masp0009.split(",");
		Map<Integer, String> map0009 = new HashMap<>(16);
		for (String s : masp0009List) {
			map0009.put(Integer.parseInt(s), "y");
		}
		String useJobLb = moRow.getString("use_job_lb");
		// Copies org_code and mo_code into each detail so the per-row lookups can key on them.
		// jobDtInfoCheck also writes mo_tpwp_id into the row, and the totals below group by it, so
		// this loop must finish first.
		for (int i = 0; i < jobDt.size(); i++) {
			DataRow jobRow = jobDt.get(i);
			jobRow.setString("org_code", params.getString("org_code"));
			jobRow.setString("mo_code", params.getString("mo_code"));
			jobDtInfoCheck(jobRow, moRow, map0009, useJobLb, curDate);
		}
		// 这里需要先判断单据的工序资源类型是否正确，再进行判断数量过多
		Map<String, BigDecimal> wpMap = new HashMap<>(16);
		// Sums job_qty per routing step, so quantity limits apply to the combined amount. For
		// example, two lines on the same mo_tpwp_id with 30 and 20 become one entry of 50, which
		// is checked once.
		for (int i = 0; i < jobDt.size(); i++) {
			if (wpMap.containsKey(jobDt.get(i).getString("mo_tpwp_id"))) {
				BigDecimal jobQty = NumberUtils.add(wpMap.get(jobDt.get(i).getString("mo_tpwp_id")), jobDt.get(i).getNumeric("job_qty"));
				wpMap.remove(jobDt.get(i).getString("mo_tpwp_id"));
				wpMap.put(jobDt.get(i).getString("mo_tpwp_id"), jobQty);
			} else {
				wpMap.put(jobDt.get(i).getString("mo_tpwp_id"), jobDt.get(i).getNumeric("job_qty"));
			}
		}
		// 这里直接进行判断，数量不能过多
		DataRow qtyCheck = new DataRowImpl();
		// One row is reused for every step and each pass overwrites mo_tpwp_id and new_job_qty.
		// Neither is_add nor mo_job_dt_code is set, so jobQtyCheck reports with mas.msg.0113 and
		// excludes no existing detail from its totals.
		qtyCheck.setString("org_code", params.getString("org_code"));
		qtyCheck.setString("mo_code", params.getString("mo_code"));
		qtyCheck.setInt("mo_job_type", params.getInt("mo_job_type"));
		qtyCheck.setInt("wp_out_type", params.getInt("wp_out_type"));
		for (Map.Entry<String, BigDecimal> enter : wpMap.entrySet()) {
			qtyCheck.setString("mo_tpwp_id", enter.getKey());
			qtyCheck.setNumeric("new_job_qty", enter.getValue());
			jobQtyCheck(qtyCheck);
		}
	}

	/**
	 * Rejects a new report quantity larger than what is still reportable for the order. It is
	 * limited to one step when mo_tpwp_id or wp_code is given, and the step-level remainder
	 * applies only when wp_out_type and mo_job_type are both 1.
	 */
	public void jobQtyCheck(DataRow params) {
		// 重点进行数量校验，不允许数量校验有问题
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mo_job_type", "new_job_qty" }, 3L);
		// The order row supplies phase_code and p_qty for the allowance calculation.
		DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
		DataRow param = DataRowImpl.create();
		param.setString("org_code", moInfo.getString("org_code"));
		param.setString("phase_code", moInfo.getString("phase_code"));
		param.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
		param.setString("is_mas_up", "y");
		// The base allowance comes from the order's planned quantity p_qty as adjusted by
		// getMaxPqty, with is_mas_up set to y.
		BigDecimal pQty = masReportWorkPublicFunService.getMaxPqty(param);
		// Sums wp_clqty from bs_mo_prog_wp, skipping steps flagged is_retest. The filter below
		// narrows this to one mo_tpwp_id, or otherwise to one wp_code, or otherwise leaves the
		// whole order.
		String sql = "select sum(case when b.is_retest = n'n' then a.wp_clqty else 0 end) qty  \n" + "from bs_mo_prog_wp a\n"
				+ "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code AND \n" + "a.mo_tpwp_id = b.mo_tpwp_id \n"
				+ "where a.org_code =:org_code and a.mo_code =:mo_code ";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code" });
		if (params.existsAndNotEmpty("mo_tpwp_id")) {
			sql = sql + " and a.mo_tpwp_id =:mo_tpwp_id ";
			t.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
		} else if (params.existsAndNotEmpty("wp_code")) {
			sql = sql + " and b.wp_code =:wp_code ";
			t.setObject("wp_code", params.getObject("wp_code"));
		}
		DataRow progHd = masterDaoHelper.selectOne(sql, t);
		// When no row comes back, nothing is added. Otherwise the sum is added, so a base of 100
		// with 10 of wp_clqty gives an allowance of 110.
		BigDecimal tQty = null == progHd ? BigDecimal.ZERO : progHd.getNumeric("qty");
		pQty = NumberUtils.add(pQty, tQty);

		if (params.getInt("wp_out_type") == 1 && params.getInt("mo_job_type") == 1) {
			// Counts what the step has already reported under mo_job_type 1. A closed detail
			// (job_dt_stat 5) contributes only pass_qty, while any other detail contributes
			// pass_qty plus uncmp_qty, so a freshly created detail counts in full.
			String wpOutSql = "select sum(case when d.job_dt_stat =5 then d.pass_qty  else d.pass_qty +d.uncmp_qty end) total_job_qty \n"
					+ "from mas_mo_job_dt d\n" + "left join mas_mo_job j on d.mo_job_code =j.mo_job_code and d.org_code =j.org_code \n"
					+ "where j.org_code=:org_code and j.mo_code =:mo_code and j.mo_job_type=1  and d.wp_out_type=1  \n"
					+ " and d.mo_tpwp_id =:mo_tpwp_id ";
			// When a mo_job_dt_code is supplied, that detail is left out of the reported total.
			if (params.existsAndNotEmpty("mo_job_dt_code")) {
				wpOutSql = wpOutSql + " and d.mo_job_dt_code <> :mo_job_dt_code ";
			}
			BigDecimal num1 = BigDecimal.ZERO;
			// params itself is the bind source here, so mo_tpwp_id must be present in params for
			// this query.
			DataRow row5 = masterDaoHelper.selectOne(wpOutSql, params);
			// No earlier report on the step means the whole allowance is still open.
			if (row5.notExistsOrIsEmpty("total_job_qty")) {
				// 说明非本产品未进行报工，当前产品允许与工单数量一步到位
				// 判断输入的数量是否大于未报工数量
				num1 = pQty;
			} else {
				// For example, an allowance of 110 minus 80 already reported leaves 30, so a new
				// quantity of 40 is rejected.
				num1 = NumberUtils.subtract(pQty, row5.getNumeric("total_job_qty"));
			}
			// Over-reporting elsewhere can push the remainder below zero, so it is floored at zero
			// and any positive new quantity then fails.
			if (NumberUtils.less(num1, BigDecimal.ZERO)) {
				num1 = BigDecimal.ZERO;
			}
			if (NumberUtils.greater(params.getNumeric("new_job_qty"), num1)) {
				// With is_add set to y, the message mas.msg.0353 also names wp_code; otherwise
				// mas.msg.0113 is used.
				if (params.existsAndNotEmpty("is_add") && "y".equals(params.getString("is_add"))) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0353", params.getString("wp_code"),
							params.getString("new_job_qty"), num1));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0113", params.getString("new_job_qty"), num1));
				}

			}
		} else {
			// 判断输入的数量是否大于未报工数量
			if (NumberUtils.greater(params.getNumeric("new_job_qty"), pQty)) {
				if (params.existsAndNotEmpty("is_add") && "y".equals(params.getString("is_add"))) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0353", params.getString("wp_code"),
							params.getString("new_job_qty"), moInfo.getNumeric("p_qty")));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0113", params.getString("new_job_qty"), moInfo.getNumeric("p_qty")));
				}
			}
		}
	}

	// 共用的待报工工单列表
	public String getUnCmpSql(final DataRow params) {
		// When org_code is present, sqlStr2 restricts the result to one org_code, mo_code and
		// mo_tpwp_id, so callers that pass org_code must also bind those two. Without org_code the
		// list covers every organization and order.
		String sqlStr1 = "";
		String sqlStr2 = "";
		if (params.existsAndNotEmpty("org_code")) {
			sqlStr1 = " and a.org_code=:org_code ";
			sqlStr2 = " and a.org_code=:org_code and a.mo_code=:mo_code and a.mo_tpwp_id=:mo_tpwp_id ";
		}
		DataRow param = new DataRowImpl();
		param.addAll(params);
		String sql = "\n" + "select a.*,(select phase_prm_value from bs_phase_prm where phase_prm_code = 'mesp0097' and phase_code = a.phase_code and \n"
				+ "org_code = a.org_code) mesp0097," + "(select phase_prm_value from bs_phase_prm where phase_prm_code = 'mesp0098' and phase_code = a.phase_code and \n"
				+ "org_code = a.org_code) mesp0098," + "(select phase_prm_value from bs_phase_prm where phase_prm_code = 'mesp0099' and phase_code = a.phase_code and \n"
				+ "org_code = a.org_code) mesp0099 from bs_phase a where 1=1 " + sqlStr1;
		DataTable table = masterDaoHelper.select(sql, param);
		StringBuilder sql1 = new StringBuilder();
		sql1.append(",phase_prm as( ");
		for (int i = 0; i < table.size(); i++) {
			DataRow cur = table.get(i);
			if (i != 0) {
				sql1.append(" union all ");
			}
			String str = " select '" + cur.getString("org_code") + "' org_code, '" + cur.getString("phase_code") + "' phase_code ";
			if (!cur.existsAndIsEmpty("mesp0097") && 1 != Integer.parseInt(cur.getString("mesp0097")) && 0 != Integer.parseInt(cur.getString("mesp0097"))) {
				str = str + "," + cur.getString("mesp0097") + " mesp0097," + cur.getString("mesp0098") + " mesp0098," + cur.getString("mesp0099")
						+ " mesp0099 from (select 1 from bs_phase where global_id = \n (select max(global_id) from bs_phase)) a ";
			} else {
				str = str + ",0 mesp0097,0 mesp0098,0 mesp0099 from (select 1 from bs_phase where global_id = \n (select max(global_id) from bs_phase)) a ";
			}
			sql1.append(str);
		}
		sql1.append(") ");
		// The cl_tp CTE totals wp_clqty per order step for orders that have mo_stat other than 4,
		// are neither over nor cancelled, sit in phase_type 5, use reporting, and have
		// phase_resource other than 1.
		String subSql = "with cl_tp as(select a.mo_code,a.mo_tpwp_id,a.org_code,sum(a.wp_clqty) wp_clqty from bs_mo_prog_wp a \n" + "left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n"
				+ "left join bs_phase c on b.phase_code = c.phase_code and c.org_code = b.org_code \n"
				+ "left join bs_mo_mas mm on mm.mo_code=b.mo_code and mm.org_code=b.org_code\n"
				+ "left join bs_phase_mas  pm on b.phase_code =pm.phase_code and  b.org_code =pm.org_code\n"
				+ "where b.mo_stat <> 4 and b.is_over = 'n' and b.is_cancel = 'n'\n" + "and c.phase_type = 5 and mm.use_job ='y' and pm.phase_resource <> 1\n"
				+ "group by a.mo_code,a.mo_tpwp_id,a.org_code)";
		// job_is_cmp_qty repeats jobQtyCheck's reported-total rule for mo_job_type 1. can_job_qty
		// is cur_p_qty minus that total plus wp_clqty, so p_qty 100 with 60 reported and 5 of
		// wp_clqty gives 45, and with no reports it is p_qty. Only steps with is_clct_wp y and
		// is_bat_qc n are listed, and the outer filter keeps steps with no reports or with p_qty
		// above the reported total.
		String sqlMas = "select t.*,(case when t.job_is_cmp_qty is null then 0 else t.job_is_cmp_qty end) job_cmp_qty,\n"
				+ "(case when t.job_is_cmp_qty is null then  t.cur_p_qty else t.cur_p_qty-t.job_is_cmp_qty + t.wp_clqty end) can_job_qty \n" + "from (\n" + subSql
				+ "select a.global_id,a.org_code,org.org_name,b.mo_code,b.prod_code "
				+ ",b.created_date,b.delivery_date,mm.pro_code,mm.mo_level,mm.use_job_lb\n"
				+ ",p.pro_name,a.wp_code,a.mo_tpwp_id,a.tp_seq,a.wp_work_type,c.mtrl_name prod_name,c.mtrl_desc prod_desc\n" + ",b.pt_code,pt.pt_name,\n" + "(\n"
				+ "select sum(case when d.job_dt_stat =5 then d.pass_qty else d.pass_qty+d.uncmp_qty end) total_job_qty \n" + "from mas_mo_job_dt d\n"
				+ "left join mas_mo_job j on d.mo_job_code =j.mo_job_code and d.org_code =j.org_code \n" + "where j.org_code=a.org_code\n" + "and j.mo_code =a.mo_code\n"
				+ "and d.mo_tpwp_id=a.mo_tpwp_id\n" + " and j.mo_job_type=1   \n"
				+ ") as job_is_cmp_qty,tpwp.wc_code,wc.wc_name,mm.team_code,team.team_name,wp.wp_name,b.phase_code,\n p_qty cur_p_qty,p_qty,bs_wp_mas.wp_kind,"
				+ "a.is_tf_lb,bs_phase_mas.phase_resource,cl.wp_clqty,a.wrule_code \n" + "from bs_mo_tpwp a \n"
				+ "left join bs_mo b on a.mo_code = b.mo_code and a.org_code=b.org_code\n" + "left join bs_mtrl c on b.prod_code = c.mtrl_code and b.org_code=c.org_code\n"
				+ "left join bs_mo_mas mm on mm.mo_code=b.mo_code and mm.org_code=b.org_code\n"
				+ "left join cl_tp cl on a.mo_code  = cl.mo_code and a.org_code=cl.org_code and a.mo_tpwp_id = cl.mo_tpwp_id\n"
				+ "left join bs_pro_info p on p.pro_code=mm.pro_code and p.org_code=mm.org_code\n"
				+ "left join bs_phase on b.phase_code = bs_phase.phase_code and  b.org_code = bs_phase.org_code\n"
				+ "left join bs_phase_mas on b.phase_code = bs_phase_mas.phase_code and  b.org_code = bs_phase_mas.org_code\n"
				+ "left join ims_org org on a.org_code = org.org_code  \n" + "left join bs_mo_tpwp_mas tpwp on a.mo_tpwp_id = tpwp.mo_tpwp_id \n"
				+ "left join bs_wc wc on tpwp.org_code  = wc.org_code and wc.wc_code = tpwp.wc_code\n"
				+ "left join bs_team team on mm.team_code  = team.team_code and mm.org_code = team.org_code \n"
				+ "left join bs_wp wp on a.org_code = wp.org_code and wp.wp_code = a.wp_code\n"
				+ "left join bs_wp_mas on a.org_code = bs_wp_mas.org_code and bs_wp_mas.wp_code = a.wp_code\n"
				+ "left join bs_pt pt on b.pt_code = pt.pt_code and b.org_code=pt.org_code\n"
				+ "where  bs_phase.phase_type=5\n" + "" + sqlStr2 + "and bs_phase_mas.phase_resource <> 1 \n"
				+ "and mm.use_job='y'\n" + "and b.is_over ='n' \n" + "and b.is_cancel='n' \n" + "and b.mo_stat <> 4\n" + "and a.is_clct_wp= 'y' and a.is_bat_qc = 'n' \n"
				+ ") t where t.job_is_cmp_qty is null or t.p_qty>t.job_is_cmp_qty \n";
		// Only the SQL text is returned; the caller runs it and must bind the named parameters
		// used in sqlStr2.
		return sqlMas;
	}

	// 报工明细的校验
	private void jobDtInfoCheck(final DataRow jobRow, final DataRow moRow, final Map<Integer, String> map015, final String useJobLb, final Date curDate) {
		// mo_job_lb stays null when the key is absent, and the carrier rule below treats null and
		// empty the same.
		DataTable jobLb = null;
		if (jobRow.exists("mo_job_lb")) {
			jobLb = jobRow.getObject("mo_job_lb", DataTable.class);
		}
		// With use_job_lb y, every resource line must carry carrier rows; with n, no line may
		// carry any. Any other value skips both rules.
		if ("y".equals(useJobLb) && 1 == jobRow.getInt("wp_work_type") && (jobLb == null || jobLb.isEmpty())) {
			// 说明用载具时，报工数据明细中一定是有载具数量的
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0117", jobRow.getString("mo_job_dt_code")));
		} else if ("n".equals(useJobLb) && jobLb != null && !jobLb.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0118", jobRow.getString("mo_job_dt_code")));
		}
		// 进行mo_tpwp_id的整理
		if (jobRow.existsAndNotEmpty("wp_code")) {
			// 进行mo_tpwp_id的确定
			DataRow row = checkHelper.checkData("bs_mo_tpwp_mas", jobRow, 1L);
			jobRow.setString("mo_tpwp_id", row.getString("mo_tpwp_id"));
			// A resource line without a work center fails when masp0009 contains 1, or when the
			// order's phase_resource is 2.
			if (jobRow.existsAndNotEmpty("wc_code")) {
				checkHelper.checkData("bs_wc", jobRow, 9L);
			} else if (1 == jobRow.getInt("wp_work_type")) {
				// 判断是否关联工作中心
				if (map015.containsKey(1)) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0120", jobRow.getString("mo_job_dt_code")));
				}
				if (moRow.getInt("phase_resource") == 2) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0125", moRow.getString("mo_code"),
							columnMapHelper.getColumnValueName("phase_resource", moRow.getInt("phase_resource")), jobRow.getString("mo_job_dt_code"), jobRow.getString("wc_code")));
				}

			}
			// Teams follow the same pattern: outsourced lines may not name one, and a missing team
			// on a resource line fails under masp0009 key 2 or phase_resource 2.
			if (jobRow.existsAndNotEmpty("team_code")) {
				if (jobRow.getInt("wp_work_type") == 2) {
					// 当工序为外协工序时，是不能输入使用人为班组的
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0126", moRow.getString("mo_job_dt_code"),
							columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")), jobRow.getString("team_code")));
				}
				checkHelper.checkData("bs_team", jobRow, 9L);
			} else if (1 == jobRow.getInt("wp_work_type")) {
				// 判断是否关联班组
				if (map015.containsKey(2)) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0121", jobRow.getString("mo_job_dt_code")));
				}
				if (moRow.getInt("phase_resource") == 2) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0125", moRow.getString("mo_code"),
							columnMapHelper.getColumnValueName("phase_resource", moRow.getInt("phase_resource")), jobRow.getString("mo_job_dt_code"), jobRow.getString("team_code")));
				}

			}
			// A wu_code is rejected on outsourced lines and required on resource lines when
			// masp0009 contains 4.
			if (jobRow.existsAndNotEmpty("wu_code")) {
				if (jobRow.getInt("wp_work_type") == 2) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0126", moRow.getString("mo_job_dt_code"),
							columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")), jobRow.getString("wu_code")));
				}
				checkHelper.checkData("bs_wu", jobRow, 131081L);
			} else if (1 == jobRow.getInt("wp_work_type") && map015.containsKey(4)) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0125", jobRow.getString("mo_job_dt_code")));
			}
			// A device is rejected on outsourced lines and required on resource lines when
			// masp0009 contains 3.
			if (jobRow.existsAndNotEmpty("dev_code")) {
				if (jobRow.getInt("wp_work_type") == 2) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0126", moRow.getString("mo_job_dt_code"),
							columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")), jobRow.getString("dev_code")));
				}
				checkHelper.checkData("bs_dev_mas", jobRow, 3081L);
			} else if (1 == jobRow.getInt("wp_work_type") && map015.containsKey(3)) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0123", jobRow.getString("mo_job_dt_code")));
			}
			// An employee is rejected on outsourced lines and required on resource lines when
			// masp0009 contains 5.
			if (jobRow.existsAndNotEmpty("em_code")) {
				if (jobRow.getInt("wp_work_type") == 2) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0126", moRow.getString("mo_job_dt_code"),
							columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")), jobRow.getString("em_code")));
				}
				checkHelper.checkData("bs_emp", jobRow, 37385L);
			} else if (1 == jobRow.getInt("wp_work_type") && map015.containsKey(5)) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0124", jobRow.getString("mo_job_dt_code")));
			}
			// A supplier is allowed only on outsourced lines. It is copied to sup_code before the
			// bs_sup lookup, and an outsourced line without one fails with mas.msg.0127.
			if (jobRow.existsAndNotEmpty("out_sup_code")) {
				if (jobRow.getInt("wp_work_type") == 1) {

					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0126", moRow.getString("mo_job_dt_code"),
							columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")), jobRow.getString("em_code")));
				}
				jobRow.setString("sup_code", jobRow.getString("out_sup_code"));
				checkHelper.checkData("bs_sup", jobRow, 2057L);
			} else if (jobRow.getInt("wp_work_type") == 2) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0127", moRow.getString("mo_job_dt_code"),
						columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")), jobRow.getString("out_sup_code")));
			}
			// A department is allowed only on outsourced lines, and an outsourced line without one
			// fails with mas.msg.0127.
			if (jobRow.existsAndNotEmpty("dept_code")) {
				if (jobRow.getInt("wp_work_type") == 1) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0126", moRow.getString("mo_job_dt_code"),
							columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")), jobRow.getString("dept_code")));
				}
				checkHelper.checkData("ims_dept", jobRow, 9L);
			} else if (jobRow.getInt("wp_work_type") == 2) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0127", moRow.getString("mo_job_dt_code"),
						columnMapHelper.getColumnValueName("wp_work_type", moRow.getInt("wp_work_type")), jobRow.getString("dept_code")));
			}
			// The start date may not lie before the server time taken once in moJobCreateCheck. A
			// start one minute earlier than that time fails, while an equal time passes.
			if (DateTimeUtils.greater(curDate, jobRow.getDate("job_sdate"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0128", jobRow.getString("mo_job_dt_code"), jobRow.getDate("job_sdate"), curDate));
			}
			// An end date, when given, must be strictly after the start date, so equal timestamps
			// are rejected.
			if (jobRow.existsAndNotEmpty("job_edate") && DateTimeUtils.lessEqual(jobRow.getDate("job_edate"), jobRow.getDate("job_sdate"))) {
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0129", moRow.getString("mo_job_dt_code"), jobRow.getDate("job_sdate"), jobRow.getDate("job_edate")));
			}
		} else {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0119", this.checkHelper.getColumnNameAndValue(jobRow, "mo_job_dt_code"), messageHelper.getColumn("wp_code")));
		}
	}

	private void lbJobQtyNormCheck(Map<String, BigDecimal> lbMap, DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "mo_tpwp_id" }, 3L);
		Map<String, BigDecimal> lbList = new HashMap<>(lbMap);
		List<String> lbArray = new ArrayList<>(16);
		for (Map.Entry<String, BigDecimal> lbInfo : lbList.entrySet()) {
			lbArray.add(lbInfo.getKey());
		}
		params.setObject("cur_lb_list", lbArray);
		String wpOutSql = "with lb_total as (select sum(case when b.job_dt_stat =5 then a.pass_qty else a.pass_qty+a.lb_uncmp_qty end ) pass_qty,\n"
				+ "a.lb_code,b.mo_tpwp_id  from mas_mo_job_lb a \n" + "left join mas_mo_job_dt b on a.mo_job_dt_code = a.mo_job_dt_code\n"
				+ "left join mas_mo_job c on b.mo_job_code = c.mo_job_code\n" + "where c.mo_code=:mo_code and c.mo_job_type =1 and b.org_code=:org_code\n"
				+ "and b.mo_tpwp_id =:mo_tpwp_id \n" + "group by a.lb_code ,b.mo_tpwp_id)\n"
				+ "select lb.mo_code,lb.lb_code,lb.lb_qty,(case when tal.lb_code is null \n" + "then lb.lb_qty else lb.lb_qty -tal.pass_qty end) lb_job_qty\n" + "from mes_mo_lb lb \n"
				+ "left join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id and t.org_code = lb.org_code \n"
				+ "left join lb_total tal on lb.lb_code =tal.lb_code and t.mo_tpwp_id =tal.mo_tpwp_id\n"
				+ "where lb.mo_code =:mo_code and lb.org_code =:org_code  and lb.lb_code in (:cur_lb_list)";
		DataTable table = masterDaoHelper.select(wpOutSql, params);
		for (int i = 0; i < table.size(); i++) {
			DataRow row1 = table.get(i);
			BigDecimal lbQty = lbList.get(row1.getString("lb_code"));
			if (NumberUtils.greater(lbQty, row1.getNumeric("lb_job_qty"))) {
				// 说明载具已做过报工
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0130", row1.getString("lb_code"), params.getString("wp_code"), lbQty, row1.getString("lb_job_qty")));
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
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0131", lbCode, params.getString("mo_code")));
		}
	}

	private void lbJobQtyReworkCheck(Map<String, BigDecimal> lbMap, DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "mo_tpwp_id" }, 3L);
		Map<String, BigDecimal> lbList = new HashMap<>(lbMap);
		List<String> lbArray = new ArrayList<>(16);
		for (Map.Entry<String, BigDecimal> lbInfo : lbList.entrySet()) {
			lbArray.add(lbInfo.getKey());
		}
		params.setObject("cur_lb_list", lbArray);
		String wpOutSql = "select lb.lb_code,lb.org_code,lb.mo_code,lb.lb_qty lb_job_qty\n" + "from mes_mo_lb lb \n"
				+ "left join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id \n" + "where  lb.mo_code =:mo_code \n" + "and lb.org_code =:org_code \n"
				+ "and  exists (select 1 from mes_mo_lbcl_dt dt \n" + "where dt.lb_code=lb.lb_code and dt.cl_mo_tpwp_id=:mo_tpwp_id) and lb.lb_code in (:cur_lb_list)";
		DataTable table = masterDaoHelper.select(wpOutSql, params);
		for (int i = 0; i < table.size(); i++) {
			DataRow row1 = table.get(i);
			BigDecimal lbQty = lbList.get(row1.getString("lb_code"));
			if (NumberUtils.greater(lbQty, row1.getNumeric("lb_job_qty"))) {
				// 说明载具已做过报工
				throw new BusinessException(
						messageHelper.getAsFormat("mas.msg.0130", row1.getString("lb_code"), params.getString("wp_code"), lbQty, row1.getString("lb_job_qty")));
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
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0131", lbCode, params.getString("mo_code"), params.getString("wp_code")));
		}
	}

	/**
	 * Inserts one mas_mo_job header and one mas_mo_job_dt row per input detail in a single
	 * transaction. It does not validate, so moJobCreateCheck must run first and set mo_tpwp_id on
	 * every detail; mo_job_dt_code is taken from the input as given.
	 */
	@MasterTransactional
	public void moJobCreate(final DataRow params) {
		// 进行报工的汇总
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mo_job_type" }, 3L);
		checkHelper.checkParams(params, new String[] { "mo_job_dt" }, 1L);
		// The order row is needed only for its phase_code, which keys the masp0010 lookup.
		DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
		Date curDate = masterDaoHelper.getServerDateTime();
		String userCode = requestHelper.getUser().getUserCode();
		DataRow jobRow = new DataRowImpl();
		DataRow codeParams = DataRowImpl.create();
		codeParams.setObject("org_code", params.getObject("org_code"));
		codeParams.setObject("dn_rule_code", "MAS_MO_JOB_CODE");
		// The header code comes from the numbering rule MAS_MO_JOB_CODE for the organization, and
		// every detail is linked to it.
		String jobCode = bsService.createCode(codeParams);
		jobRow.setObject("org_code", params.getObject("org_code"));
		jobRow.setObject("mo_job_code", jobCode);
		jobRow.setObject("mo_code", params.getObject("mo_code"));
		jobRow.setObject("mo_job_type", params.getObject("mo_job_type"));
		// The header is created already in mo_job_stat 2 and job_audit_stat 2, with the current
		// user and server time as auditor and audit date.
		jobRow.setObject("mo_job_stat", 2);
		jobRow.setObject("job_audit_stat", 2);
		jobRow.setObject("real_stime", curDate);
		jobRow.setObject("audit_by", userCode);
		jobRow.setObject("audit_date", curDate);
		masterDaoHelper.insertTable("mas_mo_job", jobRow);
		// 进行数据明细的汇总
		DataTable dtTable = params.getObject("mo_job_dt", DataTable.class);
		for (int i = 0; i < dtTable.size(); i++) {
			DataRow curRow = dtTable.get(i);
			// Optional resource codes are copied only when present and non-empty, so absent ones
			// are never put into the insert.
			DataRow dtRow = new DataRowImpl();
			dtRow.setObject("org_code", params.getObject("org_code"));
			dtRow.setObject("mo_job_dt_code", curRow.getObject("mo_job_dt_code"));
			dtRow.setObject("mo_job_code", jobCode);
			dtRow.setObject("wp_code", curRow.getObject("wp_code"));
			dtRow.setObject("mo_tpwp_id", curRow.getObject("mo_tpwp_id"));
			if (curRow.existsAndNotEmpty("wc_code")) {
				dtRow.setObject("wc_code", curRow.getObject("wc_code"));
			}
			if (curRow.existsAndNotEmpty("team_code")) {
				dtRow.setObject("team_code", curRow.getObject("team_code"));
			}
			if (curRow.existsAndNotEmpty("wu_code")) {
				dtRow.setObject("wu_code", curRow.getObject("wu_code"));
			}
			if (curRow.existsAndNotEmpty("dev_code")) {
				dtRow.setObject("dev_code", curRow.getObject("dev_code"));
			}
			if (curRow.existsAndNotEmpty("em_code")) {
				dtRow.setObject("em_code", curRow.getObject("em_code"));
			}
			// A new detail starts with uncmp_qty equal to job_qty and every other quantity at
			// zero. For example, job_qty 50 gives uncmp_qty 50 and cmp_qty 0, which is why
			// jobQtyCheck counts a fresh detail at its full amount.
			dtRow.setObject("job_qty", curRow.getObject("job_qty"));
			dtRow.setObject("cmp_qty", BigDecimal.ZERO);
			dtRow.setObject("uncmp_qty", curRow.getObject("job_qty"));
			dtRow.setObject("iw_qty", BigDecimal.ZERO);
			dtRow.setObject("pw_qty", BigDecimal.ZERO);
			dtRow.setObject("qc_qty", BigDecimal.ZERO);
			dtRow.setObject("pass_qty", BigDecimal.ZERO);
			dtRow.setObject("ng_qty", BigDecimal.ZERO);
			dtRow.setObject("job_dt_stat", 2);
			// 工序加工类型，外协报工时使用
			dtRow.setObject("wp_work_type", curRow.getObject("wp_work_type"));
			if (curRow.existsAndNotEmpty("out_sup_code")) {
				dtRow.setObject("out_sup_code", curRow.getObject("out_sup_code"));
			}
			dtRow.setObject("out_ship_qty", BigDecimal.ZERO);
			dtRow.setObject("out_return_qty", BigDecimal.ZERO);
			dtRow.setObject("now_job_qty", BigDecimal.ZERO);
			if (curRow.existsAndNotEmpty("dept_code")) {
				dtRow.setObject("dept_code", curRow.getObject("dept_code"));
			}
			// 外协工序或masp0010为0时报工直接确认
			int mas0010 = bsPhasePrmService.getInt(params.getString("org_code"), moInfo.getString("phase_code"), "masp0010", true);
			// Outsourced lines are confirmed at once by the current user. Resource lines are
			// confirmed only when masp0010 is 0; otherwise is_job_cfm is n.
			if (2 == dtRow.getInt("wp_work_type")) {
				dtRow.setObject("is_job_cfm", "y");
				dtRow.setObject("job_cfm_by", requestHelper.getUser().getUserCode());
				dtRow.setObject("job_cfm_date", masterDaoHelper.getServerDateTime());
			} else if (mas0010 == 0) {
				dtRow.setObject("is_job_cfm", "y");
				dtRow.setObject("job_cfm_by", requestHelper.getUser().getUserCode());
				dtRow.setObject("job_cfm_date", masterDaoHelper.getServerDateTime());
			} else {
				dtRow.setObject("is_job_cfm", "n");
			}
			dtRow.setObject("job_sdate", curRow.getObject("job_sdate"));
			// With no end date, the start date is stored as the end date too.
			if (curRow.existsAndNotEmpty("job_edate")) {
				dtRow.setObject("job_edate", curRow.getObject("job_edate"));
			} else {
				dtRow.setObject("job_edate", curRow.getObject("job_sdate"));
			}

			masterDaoHelper.insertTable("mas_mo_job_dt", dtRow);
		}
	}

	/**
	 * Verifies that one report detail may be closed and leaves the data masMOJobClose needs in
	 * params. Any failure throws a BusinessException.
	 */
	public void masMOJobCloseCheck(final DataRow params) {
		// 报工单结案,判定工单报工是否存在报工流程单
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_dt_code" }, 3L);
		checkHelper.checkParams(params, new String[] { "close_reason" }, 1L);
		// Only details in job_dt_stat 2 or 3 with wp_work_type 1 can be closed.
		DataRow rows = checkHelper.checkData("mas_mo_job_dt", params, 1L);
		checkHelper.checkStat(rows, "mo_job_dt_code", "job_dt_stat", new int[] { 2, 3 });
		checkHelper.checkStat(rows, "mo_job_dt_code", "wp_work_type", 1);
		// These two entries are the ones masMOJobClose requires, so skipping this method makes the
		// close fail its parameter check.
		params.setString("mo_job_code", rows.getString("mo_job_code"));
		params.setObject("mas_mo_job_dt", rows);
		// For each carrier of this detail, the inner join keeps only its newest mes_mo_lbwp_sub
		// record by created_date. Of those, only rows with lb_work_type 1, or lb_work_type 2 with
		// check_stat 2, and is_lbwp_copy n remain.
		String wpOutSql = "select mj.now_job_qty,a.lb_work_type,a.check_stat,a.lb_code,a.mo_code,a.org_code\n" + "from mes_mo_lbwp_sub a \n"
				+ "inner join (select lb_code,max(created_date) created_date\n" + "from mes_mo_lbwp_sub where mo_job_dt_code =:mo_job_dt_code \n"
				+ "and org_code =:org_code group by lb_code ) b\n" + "on a.lb_code = b.lb_code and a.created_date = b.created_date\n"
				+ "left join mas_mo_job_dt mj on a.org_code = mj.org_code\n" + "and a.mo_job_dt_code = mj.mo_job_dt_code  \n"
				+ "where (lb_work_type = 1 or (lb_work_type =2 and check_stat = 2))\n" + "and a.is_lbwp_copy = 'n'  ";
		DataTable lbInfos = masterDaoHelper.select(wpOutSql, params);
		for (int i = 0; i < lbInfos.size(); i++) {
			DataRow lbInfo = lbInfos.get(i);
			// A remaining record with check_stat 2 blocks closing with mas.msg.0112. Otherwise a
			// detail now_job_qty above zero blocks it with mas.msg.0342.
			if (lbInfo.getInt("check_stat") == 2) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0112", params.getString("mo_job_dt_code"), lbInfo.getString("lb_code"),
						columnMapHelper.getColumnValueName("check_stat", lbInfo.getInt("check_stat"))));
			} else if (NumberUtils.greater(lbInfo.getNumeric("now_job_qty"), BigDecimal.ZERO)) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0342", params.getString("mo_job_dt_code")));
			}
		}
	}

	/**
	 *
	 * @Title 报工明细结案
	 * @param params org_code*,mo_job_dt_code*,mo_job_code*,close_reason*,mas_mo_job_dt*
	 */
	@MasterTransactional
	public void masMOJobClose(final DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_job_dt_code", "mo_job_code" }, 3L);
		checkHelper.checkParams(params, new String[] { "close_reason", "mas_mo_job_dt" }, 1L);
		// The snapshot stored by masMOJobCloseCheck supplies the old_ values, so it has to come
		// from that check for the same detail.
		DataRow dtRow = params.getObject("mas_mo_job_dt", DataRow.class);
		// Sets job_dt_stat 5 with reason, server time and current user. Each old_ key carries the
		// snapshot's earlier value beside the new one.
		DataRow update = new DataRowImpl();
		update.setObject("job_dt_stat", 5);
		update.setObject("close_reason", params.getObject("close_reason"));
		update.setObject("close_date", masterDaoHelper.getServerDateTime());
		update.setObject("close_by", requestHelper.getUser().getUserCode());
		update.setObject("old_job_dt_stat", dtRow.getObject("job_dt_stat"));
		update.setObject("old_close_reason", dtRow.getObject("close_reason"));
		update.setObject("old_close_by", dtRow.getObject("close_by"));
		update.setObject("old_close_date", dtRow.getObject("close_date"));
		update.setObject("old_org_code", dtRow.getObject("org_code"));
		update.setObject("old_mo_job_dt_code", dtRow.getObject("mo_job_dt_code"));
		masterDaoHelper.updateTable("mas_mo_job_dt", update);
		// The detail update has already run in this transaction, so the just-closed detail no
		// longer counts. When no detail of the job stays in status 1, 2 or 3, the header moves to
		// mo_job_stat 3.
		String wpOutSql = "select 1 from mas_mo_job_dt where mo_job_code=:mo_job_code and job_dt_stat in (1,2,3)";
		if (!masterDaoHelper.hasData(wpOutSql, params)) {
			DataRow job = checkHelper.checkData("mas_mo_job", params, 1L);
			DataRow jobUpdate = new DataRowImpl();
			jobUpdate.setObject("mo_job_stat", 3);
			jobUpdate.setObject("close_reason", params.getObject("close_reason"));
			jobUpdate.setObject("real_etime", masterDaoHelper.getServerDateTime());
			jobUpdate.setObject("old_real_etime", job.getObject("real_etime"));
			jobUpdate.setObject("old_mo_job_stat", job.getObject("mo_job_stat"));
			jobUpdate.setObject("old_org_code", job.getObject("org_code"));
			jobUpdate.setObject("old_mo_job_code", job.getObject("mo_job_code"));
			masterDaoHelper.updateTable("mas_mo_job", jobUpdate);
		}
		// A copy of params gets evt_code EVT_BS00030, so the caller's params stay unchanged, and
		// the detail update map becomes the log body.
		DataRow row10 = new DataRowImpl();
		row10.addAll(params);
		row10.setString("evt_code", "EVT_BS00030");
		this.insertBsDocJobLog(update, row10);
	}

	/**
	 *
	 * @Description 查询指定工单工序未完成的报工明细，close_job为y时将其结案
	 * @param params org_code*,mo_code*,wp_code*,close_job*
	 * @return
	 */
	public DataTable getUnCmpJobByMoWp(DataRow params) {
		// Selects details in status 1, 2 or 3 whose header belongs to the given order and whose
		// wp_code matches.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "close_job" }, 3L);
		// 报工处理
		String jobSql = "select a.* from mas_mo_job_dt a\n" + "  left join mas_mo_job b on a.mo_job_code = b.mo_job_code and a.org_code = b.org_code \n"
				+ "  where a.org_code=:org_code and a.job_dt_stat in (1,2,3) \n" + " and b.mo_code=:mo_code and a.wp_code=:wp_code";
		DataTable table = masterDaoHelper.select(jobSql, params);
		// Each selected row serves directly as the close parameters, and close_reason is added
		// first because the check requires it. The first detail failing its check throws, and the
		// details after it are not attempted.
		if ("y".equals(params.getString("close_job"))) {
			for (int i = 0; i < table.size(); i++) {
				DataRow row = table.get(i);
				row.setString("close_reason", messageHelper.get("mas.msg.0302"));
				this.masMOJobCloseCheck(row);
				this.masMOJobClose(row);
			}
		}
		// The returned rows keep their values from before any close, plus the close_reason,
		// mo_job_code and mas_mo_job_dt entries added while closing.
		return table;
	}

	/**
	 *
	 * @Description 工单报工完工入库，工艺路线配置自动入库时进行入库
	 * @param params org_code*,mo_code*
	 * @return
	 */
	public void moInStoreByWpChange(DataRow params) {
		// Stocks in finished carriers only when the order's current routing (the tp_code on bs_mo)
		// has auto_in y; otherwise it returns quietly.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
		// 判断工艺路线是否配置自动入库
		String tpSql = "select auto_in from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n" + "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
		DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
		if (null == tpInfo) {
			return;
		}
		if (!"y".equals(tpInfo.getString("auto_in"))) {
			return;
		}
		// The order row goes into params as mo_info for the public stock-in service.
		DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
		params.setObject("mo_info", moInfo);
		// 先进行入库校验
		masReportWorkPublicFunService.moInStoreCheck(params);
		List<DataRow> lastWps = masReportWorkPublicFunService.getLastClctWp(params.getString("mo_code"), params.getString("org_code"));
		// Only the first step returned by getLastClctWp is used; an empty list would throw
		// IndexOutOfBoundsException.
		params.setString("mo_tpwp_id", lastWps.get(0).getString("mo_tpwp_id"));
		// Picks carriers at that step with is_wp_cmp y and no new_lb_code; with none, stock-in is
		// skipped.
		String lbSql = " select a.*,b.phase_code,b.prod_sku_code  from mes_mo_lb a\n" + " left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n"
				+ " where a.mo_code =:mo_code and a.org_code =:org_code and a.is_wp_cmp='y' and a.new_lb_code is null and a.mo_tpwp_id =:mo_tpwp_id \n";
		DataTable table = masterDaoHelper.select(lbSql, params);
		if (table.isEmpty()) {
			return;
		}
		params.setObject("cur_lbs", table);
		masReportWorkPublicFunService.moInStore(params);
	}

	/**
	 * Writes one document log entry with doc_src_type 3. The organization, event and document code
	 * come from params, with mo_job_dt_code as the document code, and dataRow goes in as the
	 * mas_mo_job_dt body.
	 */
	public void insertBsDocJobLog(DataRow dataRow, DataRow params) {
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", params.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
		bsLogDto.getBody().setString("doc_code", params.getString("mo_job_dt_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);
		// 获取默认对象
		DataRow otherRow = bsLogDto.add("mas_mo_job_dt");
		// 添加业务数据
		otherRow.addAll(dataRow);
		bsService.insertBsDocLog(bsLogDto);
	}

	/**
	 * 载具报废转报工的检查
	 *
	 * @param params 输入参数
	 */
	public void checkLbScrapUpJob(DataRow params) {
		// After the parameter check, the queries store mo_hd, mes_mo_lb_mas_hd, mas_mo_job_lb_dts
		// and msd_mo_job_lbs in params' row. saveLbScrapUpJob relies on that filled row.
		checkLbScrapUpJobExInit(params);
		queryLbScrapUpJobExDatas(params);
	}

	/**
	 * 载具报废转报工的保存
	 *
	 * @param params 输入参数
	 */
	@MasterTransactional
	public void saveLbScrapUpJob(DataRow params) {
		// The init only creates row when it is missing, so a row filled by checkLbScrapUpJob
		// survives into the save.
		checkLbScrapUpJobExInit(params);
		// This reads mo_hd from the row, so checkLbScrapUpJob must already have run on the same
		// params.
		if (isUseJobLbSkip(params)) {
			return;
		}
		if (isLbScrapUpJobExSkip(params)) {
			return;
		}
		// Nothing is written when the order does not use carrier reporting or when no open carrier
		// lines were found.
		upMasMoJobLb(params);
	}

	private boolean isUseJobLbSkip(DataRow params) {
		// Returns true, meaning skip, unless the order's use_job_lb is exactly y; a missing or
		// empty flag also skips.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		boolean f = moHd.existsAndNotEmpty("use_job_lb") && moHd.getString("use_job_lb").equals("y");
		if (f) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Closes the job header that owns carrier line b once none of its carrier lines remains open.
	 * It is called once per carrier line after every carrier update has been written.
	 */
	private void upMasMoJob(DataRow params, DataRow b) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable msdMoJobLbs = row.getObject("msd_mo_job_lbs", DataTable.class);
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code", "lb_code" });
		t.setObject("mo_job_code", b.getObject("mo_job_code"));
		// 先使用子循环过滤mo_job_code
		String tempLbJobCode = ((params.existsAndNotEmpty("lb_code")) ? params.getString("lb_code") : "")
				+ ((b.existsAndNotEmpty("mo_job_code")) ? b.getString("mo_job_code") : "");
		List<DataRowImpl> list = msdMoJobLbs.stream().filter(k -> tempLbJobCode
				.equals(((k.existsAndNotEmpty("lb_code")) ? k.getString("lb_code") : "") + ((k.existsAndNotEmpty("mo_job_code")) ? k.getString("mo_job_code") : "")))
				.collect(Collectors.toList());
		// When the pre-update list for the order holds no line with that key, the header is left
		// alone.
		if (list.isEmpty()) {
			return;
		}
		// The job header is closed (mo_job_stat 3) only when every carrier line of this job, as
		// stored after the update, has lb_job_stat 3.
		String openLbSql = "select 1 from mas_mo_job_lb a \n"
				+ "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n"
				+ "where b.mo_job_code =:mo_job_code and a.org_code =:org_code and a.lb_job_stat <> 3 ";
		// t still holds org_code, mo_code, lb_code and mo_job_code; the query binds only
		// mo_job_code and org_code.
		if (!masterDaoHelper.hasData(openLbSql, t)) {
			// t is cleared and reused, first to load the current header through the mas_mo_job
			// model and then as the update map, with old_mo_job_stat taken from that load.
			t.clear();
			t.setObject("model_code", "mas_mo_job");
			t.setObject("org_code", params.getObject("org_code"));
			t.setObject("mo_job_code", b.getObject("mo_job_code"));
			t.setLong("check_type", 1L);
			DataRow dataRow = checkHelper.checkData(t);
			t.clear();
			t.setObject("old_org_code", params.getObject("org_code"));
			t.setObject("old_mo_job_code", b.getObject("mo_job_code"));
			t.setObject("old_mo_job_stat", dataRow.getObject("mo_job_stat"));
			t.setObject("mo_job_stat", 3);
			t.setObject("real_etime", masterDaoHelper.getServerDateTime());
			masterDaoHelper.updateTable("mas_mo_job", t);
		}
	}

	/**
	 * Adjusts the report detail that owns carrier line p by the change just made to that carrier's
	 * quantity, then hands over to upMasMoJob.
	 */
	private void upMasMoJobDt(DataRow params, DataRow p) {
		final String moJobDtCodeCurr = p.getString("mo_job_dt_code");
		DataRow row = params.getObject("row", DataRow.class);
		DataRow t = new DataRowImpl();
		t.setObject("model_code", "mas_mo_job_dt");
		t.setObject("org_code", params.getObject("org_code"));
		t.setObject("mo_job_dt_code", moJobDtCodeCurr);
		t.setLong("check_type", 0L);
		// The lookup result is tested for null below, and a missing detail goes straight to the
		// header step.
		DataRow masMoJobDtHd = checkHelper.checkData(t);
		// upMasMoJobLb always stores this table before calling here, with one update per carrier
		// line, and the skip check guarantees at least one line.
		DataTable masMoJobLbUps = row.getObject("mas_mo_job_lb_ups", DataTable.class);
		if (masMoJobLbUps.isNotEmpty()) {
			DataTable ups = new DataTable();
			// 先设置条件,简化循环次数
			DataTable tempDts1 = BsUtils.commonKey(masMoJobLbUps, "old_mo_job_dt_code", moJobDtCodeCurr, "mo_job_dt_code", true);
			if (null == masMoJobDtHd || tempDts1.isEmpty()) {
				upMasMoJob(params, p);
				return;
			}
			DataRow oldDataRow = masMoJobDtHd;
			DataRow newDataRow = tempDts1.get(0);
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			up.setObject("old_org_code", oldDataRow.getObject("org_code"));
			up.setObject("old_mo_job_dt_code", moJobDtCodeCurr);
			// 更新job_qty
			BigDecimal oldJobQty = oldDataRow.getNumeric("job_qty");
			BigDecimal oldLbJobQty = newDataRow.getNumeric("old_lb_job_qty");
			BigDecimal newLbJobQty = newDataRow.getNumeric("lb_job_qty");
			up.setObject("old_job_qty", oldJobQty);
			// The detail quantity swaps the carrier's old amount for its new one. For example,
			// job_qty 100 with a carrier going from 30 to 0 gives 70, and going from 30 to 25
			// gives 95.
			BigDecimal newJobQty = NumberUtils.add(NumberUtils.subtract(oldJobQty, oldLbJobQty), newLbJobQty);
			up.setObject("job_qty", newJobQty);
			// 更新uncmp_qty
			BigDecimal oldUncmpQty = oldDataRow.getNumeric("uncmp_qty");
			up.setObject("old_uncmp_qty", oldUncmpQty);
			// uncmp_qty is recomputed the same way, so uncmp_qty 30 with a carrier going from 30
			// to 0 becomes 0.
			BigDecimal newUncmpQty = NumberUtils.add(NumberUtils.subtract(oldUncmpQty, oldLbJobQty), newLbJobQty);
			up.setObject("uncmp_qty", newUncmpQty);
			// 更新job_dt_stat
			up.setObject("old_job_dt_stat", oldDataRow.getObject("job_dt_stat"));
			// Only a remaining quantity of exactly zero moves the detail to job_dt_stat 4 and
			// stamps real_etime; otherwise no status key is put into the update.
			if (NumberUtils.equal(newUncmpQty, BigDecimal.ZERO)) {
				up.setObject("job_dt_stat", 4);
			}
			if (up.existsAndNotEmpty("job_dt_stat")) {
				up.setObject("real_etime", masterDaoHelper.getServerDateTime());
			}
			if (ups.isNotEmpty()) {
				masterDaoHelper.updateTable("mas_mo_job_dt", ups.getRows());
			}
			upMasMoJob(params, p);
		}

	}

	/**
	 * Resets every open carrier line of the scrapped carrier, writes those updates as one batch,
	 * and then updates each owning detail and header.
	 */
	private void upMasMoJobLb(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable masMoJobLbDts = row.getObject("mas_mo_job_lb_dts", DataTable.class);
		DataRow mesMoLbMasHd = row.getObject("mes_mo_lb_mas_hd", DataRow.class);
		DataTable ups = new DataTable();
		// When no mes_mo_lb row exists or its wp_rs is 0, the carrier quantities drop to zero.
		// Otherwise both reset to the carrier's lb_qty.
		boolean f = null == mesMoLbMasHd || 0 == mesMoLbMasHd.getInt("wp_rs");
		masMoJobLbDts.forEach(b -> {
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			up.setObject("old_mo_job_dt_code", b.getObject("mo_job_dt_code"));
			up.setObject("old_lb_code", b.getObject("lb_code"));
			up.setObject("old_org_code", b.getObject("org_code"));
			up.setObject("old_lb_job_qty", b.getObject("lb_job_qty"));
			up.setObject("old_lb_uncmp_qty", b.getObject("lb_uncmp_qty"));
			if (f) {
				up.setObject("lb_job_qty", BigDecimal.ZERO);
				up.setObject("lb_uncmp_qty", BigDecimal.ZERO);
			} else {
				up.setObject("lb_job_qty", mesMoLbMasHd.getObject("lb_qty"));
				up.setObject("lb_uncmp_qty", mesMoLbMasHd.getObject("lb_qty"));
			}
			// lb_job_stat 3 is put into the update only when the new uncmp quantity is zero, so
			// with a positive lb_qty no status is put.
			boolean f1 = NumberUtils.equal(up.getNumeric("lb_uncmp_qty"), BigDecimal.ZERO);
			if (f1) {
				up.setObject("lb_job_stat", 3);
			}
			up.setObject("old_lb_job_stat", b.getObject("lb_job_stat"));});
			// The batch is stored as mas_mo_job_lb_ups for upMasMoJobDt, which needs the old and
			// new carrier quantities.
			if (ups.isNotEmpty()) {
				masterDaoHelper.updateTable("mas_mo_job_lb", ups.getRows());
				row.setObject("mas_mo_job_lb_ups",ups);
				}



				// Detail and header updates run only after every carrier update is written, so
				// upMasMoJob's open-line query sees the new carrier states.
				masMoJobLbDts.forEach(b -> {
				upMasMoJobDt(params, b);
				});

	}

	private boolean isLbScrapUpJobExSkip(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// Skips when the carrier-line query left no entry or an empty table, so no update runs.
		if (row.notExistsOrIsEmpty("mas_mo_job_lb_dts")) {
			return true;
		}
		DataTable masMoJobLbDts = row.getObject("mas_mo_job_lb_dts", DataTable.class);
		if (masMoJobLbDts.isEmpty()) {
			return true;
		}
		return false;
	}

	private void queryLbScrapUpJobExDatas(DataRow params) {
		//查询工单主数据
		queryMoMas(params);
		//查询载具报废表子数据
		queryMesMoLbMasHd(params);
		//查询工单工序载具明细
		queryMasMoJobLbDts(params);
		//查询工单工序主档列表
		queryMasMoJobLbs(params);
	}

	/**
	 * Loads every carrier line of the order with its job code before any update runs. upMasMoJob
	 * uses this snapshot to decide whether a job has a line for the carrier.
	 */
	private void queryMasMoJobLbs(DataRow params) {
		String sql = "select a.lb_job_stat,a.lb_code,c.mo_job_code \n" + "from mas_mo_job_lb a \n"
				+ "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n"
				+ "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n"
				+ "where c.mo_code =:mo_code and a.org_code =:org_code";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, t);
		DataRow row1 = params.getObject("row", DataRow.class);
		row1.setObject("msd_mo_job_lbs", dts);
	}

	private void queryMesMoLbMasHd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code", "lb_code" });
		String sql = " select a.org_code,a.mo_code,a.lb_code,a.wp_rs,b.scrap_type,a.lb_qty \n"
				+ "from mes_mo_lb a  left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
				+ "and a.lb_code = b.lb_code and a.org_code = b.org_code \n" + "where a.mo_code =:mo_code and a.lb_code =:lb_code and a.org_code =:org_code \n";
		// Binds params directly and stores null when no mes_mo_lb row matches; upMasMoJobLb treats
		// that null like wp_rs 0.
		DataRow lbRow = masterDaoHelper.selectOne(sql, params);
		row.setObject("mes_mo_lb_mas_hd", lbRow);
	}

	private void queryMoMas(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code" });
		// Loads the order with its bs_mo_mas data, whose use_job_lb drives isUseJobLbSkip.
		DataRow moInfo = checkHelper.checkData("bs_mo", t, BsCheckType.BsMo.GET_MO_MAS_DATA);
		// 只有阶段类型为报工时，允许将报废载具转报工
		checkHelper.checkStat(moInfo, "mo_code", "phase_type", 5);
		row.setObject("mo_hd", moInfo);
	}

	private void queryMasMoJobLbDts(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow mesMoLbMasHd = row.getObject("mes_mo_lb_mas_hd", DataRow.class);
		// Selects lines of this carrier on the order that are open: lb_job_stat 1, detail status 1
		// to 3, and lb_job_qty above zero.
		String sql = " select c.mo_job_code,a.global_id,a.org_code,a.mo_job_dt_code,a.lb_code,a.lb_job_stat,\n" + "a.lb_job_qty,a.now_lb_job_qty,a.lb_cmp_qty,a.lb_uncmp_qty,a.iw_qty,a.pw_qty,\n"
				+ "a.qc_qty,a.pass_qty,a.ng_qty,a.real_stime,a.real_etime,a.remark\n" + "from mas_mo_job_lb a \n"
				+ "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n"
				+ "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n"
				+ "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code \n"
				+ "and a.lb_job_stat = 1 and b.job_dt_stat in (1,2,3) and a.lb_job_qty >0 ";
		DataRow t = new DataRowImpl();
		if (null != mesMoLbMasHd) {
			// When the carrier row exists, lines already at lb_qty are dropped unless wp_rs is 0.
			// For example, with lb_qty 20 and wp_rs 1, a line at 20 is left out, while a line at
			// 25 is kept and later reset to 20.
			sql = sql + " and (a.lb_job_qty <>:lb_qty or 0=:wp_rs) ";
			t.setObject("lb_qty", mesMoLbMasHd.getObject("lb_qty"));
			t.setObject("wp_rs", mesMoLbMasHd.getObject("wp_rs"));
		}
		t.addAll(params, new String[] { "org_code", "mo_code", "lb_code" });
		DataTable dts = masterDaoHelper.select(sql, t);
		row.setObject("mas_mo_job_lb_dts", dts);
	}

	private void checkLbScrapUpJobExInit(DataRow params) {
		// 参数检查
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "lb_code" }, 3L);
		// 检查上下文变量
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
	}

	/**
	 * 载具报废转报工
	 *
	 * @param params 输入参数
	 */
	public void lbScrapUpJob(DataRow params) {
		// Rolls back all open report lines of one carrier on the order, given mas_lb_change_type,
		// then closes the details and headers left with nothing open.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "lb_code", "mas_lb_change_type" }, 3L);
		String lbSql = " select a.org_code,a.mo_code,a.lb_code,a.wp_rs,b.scrap_type \n" + "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
				+ "and a.lb_code = b.lb_code and a.org_code = b.org_code \n" + "where a.mo_code =:mo_code and a.lb_code =:lb_code and a.org_code =:org_code \n";
		DataRow lbRow = masterDaoHelper.selectOne(lbSql, params);
		// For mas_lb_change_type 3, it continues only when the carrier row no longer exists. For
		// any other type, the row must exist with wp_rs 0 and a non-empty scrap_type.
		if (params.getInt("mas_lb_change_type") == 3) {
			if (null != lbRow) {
				return;
			}
		} else {
			if (null == lbRow) {
				return;
			} else if (0 != lbRow.getInt("wp_rs")) {
				return;
			} else if (lbRow.notExistsOrIsEmpty("scrap_type")) {
				return;
			}
		}
		// The order must have both use_job and use_job_lb set to y; otherwise nothing changes.
		DataRow moRow = checkHelper.checkData("bs_mo_mas", params, 1L);
		//使用报工且使用载具报工时，才允许将载具报废转报工
		if (!moRow.getString("use_job").equals("y") || !moRow.getString("use_job_lb").equals("y")) {
			return;
		}
		Date curDate = masterDaoHelper.getServerDateTime();
		//jobSql ,mo_job和mo_job_dt和mo_job_lb联合查询
		String jobSql = " select a.lb_uncmp_qty,a.lb_code,a.lb_job_stat,a.org_code,c.mo_code,c.mo_job_code,b.mo_job_dt_code,b.uncmp_qty,\n"
				+ "a.lb_job_qty,b.job_qty,b.job_dt_stat,c.mo_job_stat,b.real_etime,c.real_etime job_etime\n" + "from mas_mo_job_lb a \n"
				+ "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n"
				+ "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n"
				+ "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat = 1 \n";
		DataTable jobTable = masterDaoHelper.select(jobSql, params);
		for (int i = 0; i < jobTable.size(); i++) {
			// 将报废载具转报工，则需根据原报工信息，更新报工单工序明细的报工数量和未完工数量
			DataRow cur = jobTable.get(i);
			// The carrier's reported quantity is removed from its detail below, so it is read
			// before the carrier line is zeroed.
			BigDecimal lbQty = cur.getNumeric("lb_job_qty");
			// 更新mas_mo_job_lb
			{
				// Closes the carrier line with lb_job_stat 3 and zero quantities.
				DataRow updateJobLb = new DataRowImpl();
				updateJobLb.setObject("lb_job_stat", 3);
				updateJobLb.setObject("lb_job_qty", BigDecimal.ZERO);
				updateJobLb.setObject("lb_uncmp_qty", BigDecimal.ZERO);
				updateJobLb.setObject("old_lb_uncmp_qty", cur.getObject("lb_uncmp_qty"));
				updateJobLb.setObject("old_lb_job_stat", cur.getObject("lb_job_stat"));
				updateJobLb.setObject("old_lb_job_qty", cur.getObject("lb_job_qty"));
				updateJobLb.setObject("old_org_code", cur.getObject("org_code"));
				updateJobLb.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
				updateJobLb.setObject("old_lb_code", cur.getObject("lb_code"));
				masterDaoHelper.updateTable("mas_mo_job_lb", updateJobLb);
			}
			{
				String jobDtSql = " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n" + " where org_code =:org_code and mo_job_dt_code =:mo_job_dt_code\n";
				DataTable jobLbTable = masterDaoHelper.select(jobDtSql, cur);
				if (!jobLbTable.isEmpty()) {
					// 更新mas_mo_job_dt
					{
						DataRow dtRow = new DataRowImpl();
						// Subtracts the carrier quantity from the detail's snapshot values. For
						// example, uncmp_qty 40 and job_qty 100 with a carrier of 15 become 25 and
						// 85.
						dtRow.setNumeric("uncmp_qty", NumberUtils.subtract(cur.getNumeric("uncmp_qty"), lbQty));
						dtRow.setNumeric("job_qty", NumberUtils.subtract(cur.getNumeric("job_qty"), lbQty));
						dtRow.setObject("old_uncmp_qty", cur.getObject("uncmp_qty"));
						dtRow.setObject("old_job_qty", cur.getObject("job_qty"));
						dtRow.setObject("old_org_code", cur.getObject("org_code"));
						dtRow.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
						masterDaoHelper.updateTable("mas_mo_job_dt", dtRow);
					}
					// 载具全部完成时更新mas_mo_job_dt和mas_mo_job的状态
					{
						String jobDtEndSql = " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n"
								+ " where org_code =:org_code and lb_job_stat in (1,2) and mo_job_dt_code =:mo_job_dt_code\n";
						// When no carrier of the detail is left in lb_job_stat 1 or 2, the detail
						// moves to job_dt_stat 4. Then, if no detail of the job stays in status 1
						// to 3, the header moves to mo_job_stat 3, both stamped with the same
						// server time.
						if (!masterDaoHelper.hasData(jobDtEndSql, cur)) {
							{
								DataRow update = new DataRowImpl();
								update.setObject("job_dt_stat", 4);
								update.setObject("real_etime", curDate);
								update.setObject("old_job_dt_stat", cur.getObject("job_dt_stat"));
								update.setObject("old_real_etime", cur.getObject("real_etime"));
								update.setObject("old_org_code", cur.getObject("org_code"));
								update.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
								masterDaoHelper.updateTable("mas_mo_job_dt", update);
							}
							{
								String job = " select 1 from mas_mo_job_dt \n" + " where org_code =:org_code and job_dt_stat in (1,2,3) and mo_job_code =:mo_job_code\n";
								if (!masterDaoHelper.hasData(job, cur)) {
									DataRow updateJob = new DataRowImpl();
									updateJob.setObject("mo_job_stat", 3);
									updateJob.setObject("real_etime", curDate);
									updateJob.setObject("old_mo_job_stat", cur.getObject("mo_job_stat"));
									updateJob.setObject("old_real_etime", cur.getObject("job_etime"));
									updateJob.setObject("old_org_code", cur.getObject("org_code"));
									updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
									masterDaoHelper.updateTable("mas_mo_job", updateJob);
								}
							}
						}
					}
				} else {
					{
						DataRow dtRow = new DataRowImpl();
						dtRow.setObject("old_org_code", cur.getObject("org_code"));
						dtRow.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
						masterDaoHelper.deleteTable("mas_mo_job_dt", dtRow);
					}
					{
						String job = " select mo_job_dt_code,job_dt_stat,org_code from mas_mo_job_dt \n" + " where org_code =:org_code and mo_job_code =:mo_job_code\n";
						DataTable jobDt = masterDaoHelper.select(job, cur);
						if (jobDt.isEmpty()) {
							DataRow updateJob = new DataRowImpl();
							updateJob.setObject("old_org_code", cur.getObject("org_code"));
							updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
							masterDaoHelper.deleteTable("mas_mo_job", updateJob);
						} else {
							List<DataRow> list;
							if ((list = jobDt.stream().filter(res -> 1 == res.getInt("job_dt_stat") || 2 == res.getInt("job_dt_stat") || 3 == res.getInt("job_dt_stat")).collect(Collectors.toList())).isEmpty()) {
								DataRow updateJob = new DataRowImpl();
								updateJob.setObject("mo_job_stat", 3);
								updateJob.setObject("real_etime", curDate);
								updateJob.setObject("old_mo_job_stat", cur.getObject("mo_job_stat"));
								updateJob.setObject("old_real_etime", cur.getObject("job_etime"));
								updateJob.setObject("old_org_code", cur.getObject("org_code"));
								updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
								masterDaoHelper.updateTable("mas_mo_job", updateJob);
							}
						}
					}
				}
			}
		}
	}
}
