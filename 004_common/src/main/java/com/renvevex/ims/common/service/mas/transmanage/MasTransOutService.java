/*
 * Backs a scan-driven transfer-out step: a scanned batch code is resolved to its audited transfer
 * task, the batch and any grouped batches are checked against that task, and the transfer is then
 * committed. scanLbFindTraTaskCode and checkTraTaskCode validate the task and copy its details
 * into the caller's DataRow. checkLbCode validates the batch and stores tra_task_row, tra_lb_row
 * and lb_list in the same params, and saveData reads exactly those entries, so checkLbCode must
 * run first on the same DataRow. saveData marks each listed batch link and the task as status 2 in
 * one transaction, and checkAllLbIsScan reports whether any link of the task is still at status 1.
 */
package com.renvevex.ims.common.service.mas.transmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasTransOutService extends BaseService {

	@Autowired
	private BsService bsService;

	/**
	 * Reads the organisation and the scanned batch code, makes sure the batch exists, then finds
	 * an open link (tra_lb_status 1) from that batch to a task with mas_audit_stat 2. The task's
	 * key and the fields filled in by checkTraTaskCode are merged into result, which is returned.
	 */
	public DataRow scanLbFindTraTaskCode(DataRow params, DataRow result) {
		String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L,
				String.class);
		String lbCode = checkHelper.checkDataRowAndGetValue(params, "scan_lb_find_tra_task_code",
		        3L, String.class);
		String sql = "select mes_mo_lb.* from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";
		DataRow lbParams = new DataRowImpl();
		lbParams.setString("org_code", orgCode);
		lbParams.setString("lb_code", lbCode);
		// The returned row is used only as an existence check; its columns are not read.
		DataRow lbRow = masterDaoHelper.selectOne(sql, lbParams);
		if (lbRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0765", lbCode, orgCode));
		}

		String traSql = "select t.* from mas_tra_lb b \n"
				+ "join mas_tra_task t on t.org_code=b.org_code and t.tra_task_code=b.tra_task_code\n"
				+ "where b.lb_code=:lb_code\n" + "and b.org_code=:org_code\n" + "and b.tra_lb_status =1\n"
				+ "and t.mas_audit_stat =2";

		// Reuses lbParams because the join query binds the same two names, org_code and lb_code.
		DataRow traLbRow = masterDaoHelper.selectOne(traSql, lbParams);
		if (traLbRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0941", lbCode));
		}
		DataRow traP = new DataRowImpl();
		traP.setString("org_code", traLbRow.getString("org_code"));
		traP.setString("tra_task_code", traLbRow.getString("tra_task_code"));
		// checkTraTaskCode reloads the full task, can still reject it on status, and adds the
		// task's work-process, location, supplier and bat_exec entries to traP before they are
		// copied into result.
		this.checkTraTaskCode(traP);
		result.addAll(traP);

		return result;
	}

	/**
	 * 校验移转任务单状态，并回填任务单信息
	 *
	 * @param params
	 *            包含机构编码和移转任务单号
	 */
	public void checkTraTaskCode(DataRow params) {
		// Both keys must be present before getTraTask runs, because getTraTask builds its query
		// parameters from them.
		checkHelper.checkParams(params, 
				new String[] { "org_code", "tra_task_code" },
				3L);
		DataRow row = this.getTraTask(params);
		// A task at tra_task_status 3 cannot be operated on, and audit status must be exactly 2,
		// the same condition the scan query applies.
		if (row.getInt("tra_task_status") == 3) {
			throw new BusinessException(
					checkHelper.getColumnStatNotOptMsg(row, "tra_task_code", "tra_task_status"));
		}
		if (row.getInt("mas_audit_stat") != 2) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row, "tra_task_code", "mas_audit_stat"));
		}
		// Copies the task's source and target waiting locations and suppliers into the caller's
		// params so later steps and the screen can use them without another query.
		params.setString("mo_code", row.getString("mo_code"));
		params.setString("wp_code", row.getString("wp_code"));
		params.setString("wp_name", row.getString("wp_name"));
		params.setString("src_wait_loc_code", row.getString("src_wait_loc_code"));
		params.setString("src_wait_loc_name", row.getString("src_wait_loc_name"));
		params.setString("src_sup_code", row.getString("src_sup_code"));
		params.setString("src_sup_name", row.getString("src_sup_name"));
		params.setString("to_wait_loc_code", row.getString("to_wait_loc_code"));
		params.setString("to_wait_loc_name", row.getString("to_wait_loc_name"));
		params.setString("to_sup_code", row.getString("to_sup_code"));
		params.setString("to_sup_name", row.getString("to_sup_name"));

		// The bs_mo_tpwp_mas lookup may return null; null or any is_bat_exec value other than "y"
		// gives bat_exec "n".
		DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params,
		        0L);
		if (wpInfo != null && "y".equals(wpInfo.getString("is_bat_exec"))) {
			params.setString("bat_exec", "y");
		} else {
			params.setString("bat_exec", "n");
		}
	}

	/**
	 * Validates one scanned batch against the given task and prepares params for saveData. The
	 * task and batch are re-read rather than trusted from the request, and when batch execution
	 * applies, the other open batches of the same group are added to lb_list.
	 */
	public void checkLbCode(DataRow params) {
		checkHelper.checkParams(params,
		        new String[] { "org_code", "tra_task_code", "lb_code" },
		        3L);
		// Defaults to "n" and becomes "y" only when other batches of the group are added to
		// lb_list below.
		params.setString("show_grp", "n");
		// 重新获取移转任务单信息
		DataRow traTaskRowData = this.getTraTask(params);
		
		// 重新获取批次信息
		DataRow lbInfo = getMesMoLbData(params);

		// 移转任务单中是否存在批次，如果存在则校验状态，不存在给出提示
		DataRow traLbParams = new DataRowImpl();
		// Looks up the mas_tra_lb row that links this batch to this task; a null result means the
		// batch was never assigned to the task.
		traLbParams.setString("org_code", traTaskRowData.getString("org_code"));
		traLbParams.setString("tra_task_code", traTaskRowData.getString("tra_task_code"));
		traLbParams.setString("lb_code", params.getString("lb_code"));
		traLbParams.setString("model_code", "mas_tra_lb");
		traLbParams.setLong("check_type", 0L);
		DataRow traLbRow = checkHelper.checkData(traLbParams);
		if (traLbRow == null) {
			String msg = messageHelper.getAsFormat("mas.msg.0531", lbInfo.getString("lb_code"),
					traTaskRowData.getString("tra_task_code"));
			throw new BusinessException(msg);
		}
		// Only links still at status 1, not yet transferred out, may be processed.
		if (traLbRow.getInt("tra_lb_status") != 1) {
			throw new BusinessException(
					checkHelper.getColumnStatNotOptMsg(traLbRow, "lb_code", "tra_lb_status"));
		}
		/**
		 * 把移转任务单的移转状态回填给批次
		 */
		lbInfo.setInt("tra_lb_status", traLbRow.getInt("tra_lb_status"));
		// The task code, link status and tra_qty are written onto the batch row because saveData
		// reads them from every lb_list entry, and the group query below binds tra_task_code from
		// lbInfo.
		lbInfo.setString("tra_task_code", traLbRow.getString("tra_task_code"));
		lbInfo.setNumeric("tra_qty", traLbRow.getNumeric("tra_qty"));
		// The batch's current work process, taken from its mo_tpwp_id, must match the task's
		// process. For example, a batch at process P1 scanned against a task for P2 is rejected.
		if (!traTaskRowData.getString("wp_code").equals(lbInfo.getString("wp_code"))) {
			String msg = messageHelper.getAsFormat("mas.msg.0505", new Object[] {
			        lbInfo.getString("lb_code"), lbInfo.getString("wp_code"),
			        traTaskRowData.getString("tra_task_code"),
			        traTaskRowData.getString("wp_code") });
			throw new BusinessException(msg);
		}
		// The scanned batch is always the first entry; grouped batches follow it.
		List<DataRow> lbList = new ArrayList();
		lbList.add(lbInfo);

		// 是否批量执行

		if (params.existsAndNotEmpty("is_bat_exec")
				&& "y".equals(params.getString("is_bat_exec"))
				&& lbInfo.existsAndNotEmpty("lb_grp")) {
			// Finds batches of the same order and group that have wp_rs 1 or 99 and a positive
			// quantity but are not linked to this task. If any exist, need_ask is set so the
			// caller can ask the user about them.
			String notTraLbSql = "select lb.lb_code from mes_mo_lb lb\n"
					+ "where lb.org_code =:org_code and lb.mo_code =:mo_code  and lb.lb_grp=:lb_grp\n"
					+ "and lb.wp_rs in (1,99) and lb.lb_qty >0\n"
					+ "and not exists (select 1 from mas_tra_lb tlb \n"
					+ "where tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code and tlb.tra_task_code=:tra_task_code)\n";
			// Named parameters bind from lbInfo, which now carries org_code, mo_code, lb_grp and
			// tra_task_code.
			DataTable notTraLbList = masterDaoHelper.select(notTraLbSql, lbInfo);
			if (notTraLbList.isNotEmpty()) {//表示还有至少一个批次需要移转
				params.setString("need_ask", "y");
			}

			// Selects the group's other batches on the same mo_tpwp_id that are still open in this
			// task. Their rows include tra_task_code, tra_qty and tra_lb_status, so saveData can
			// treat them like lbInfo.
			String batSql = "select lb.*,tlb.tra_task_code,tlb.tra_qty,tlb.tra_lb_status from mes_mo_lb lb \n"
					+ "join mas_tra_lb tlb  on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n"
					+ "where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code <> :lb_code \n"
					+ " and lb.lb_grp=:lb_grp \n" + "and lb.mo_tpwp_id =:mo_tpwp_id\n" + "and tlb.tra_lb_status =1\n"
					+ "and tlb.tra_task_code =:tra_task_code\n";

			DataRow batP = new DataRowImpl();
			batP.setString("org_code", params.getString("org_code"));
			batP.setString("mo_code", lbInfo.getString("mo_code"));
			batP.setString("lb_code", lbInfo.getString("lb_code"));
			batP.setString("lb_grp", lbInfo.getString("lb_grp"));
			batP.setString("mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
			batP.setString("tra_task_code", traTaskRowData.getString("tra_task_code"));
			DataTable batLbList = masterDaoHelper.select(batSql, batP);
			if (batLbList.isNotEmpty()) {
				// The raw cast lets the DAO's row list be added to the List<DataRow> element by
				// element.
				for (DataRowImpl batLbRow : (List<DataRowImpl>) (List) batLbList.getRows()) {
					lbList.add(batLbRow);
				}
				params.setString("show_grp", "y");
			}

		}
		params.setObject("lb_grp", lbInfo.getObject("lb_grp"));
		// Sums only positive lb_qty values across lb_list. For example, quantities 10, 5 and 0
		// give a lb_grp_qty of 15; without grouping, it equals the scanned batch's quantity.
		BigDecimal qtys = lbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("lb_qty"), BigDecimal.ZERO))
				.map(o -> o.getNumeric("lb_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
		params.setNumeric("lb_grp_qty", qtys);
		params.setObject("lb_qty", lbInfo.getObject("lb_qty"));
		// These three objects are the input contract of saveData.
		params.setObject("tra_task_row", traTaskRowData);
		params.setObject("tra_lb_row", traLbRow);
		params.setObject("lb_list", lbList);
		
	}

	/**
	 * 检查该移转单的批次是否全部处理
	 */
	public void checkAllLbIsScan(DataRow params) {
		// Sets all_lb_is_scan to "n" if any link of the task is still at status 1, otherwise "y".
		// A task with no links at all also yields "y".
		checkHelper.checkParams(params, new String[] { "org_code", "tra_task_code" },
		        3L);
		String sql = "select 1 from mas_tra_lb \n"
				+ "where mas_tra_lb.org_code  =:org_code and mas_tra_lb.tra_task_code  =:tra_task_code and tra_lb_status =1 ";
		DataRow traLbParams = new DataRowImpl();
		traLbParams.setString("org_code", params.getString("org_code"));
		traLbParams.setString("tra_task_code", params.getString("tra_task_code"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, traLbParams);
		if (dataRow == null) {
			params.setString("all_lb_is_scan", "y");
		} else {
			params.setString("all_lb_is_scan", "n");
		}
	}

	/**
	 * Loads the task with its order, work process, path and resolved endpoints. A path end of type
	 * 1 resolves through mas_tra_pos to a waiting location and plant, and type 2 resolves to a
	 * supplier, so for each end only one of the two join chains yields values.
	 */
	private DataRow getTraTask(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "tra_task_code" },
		        3L);
		DataRow paramsT = new DataRowImpl();
		paramsT.setString("tra_task_code", params.getString("tra_task_code"));
		paramsT.setString("org_code", params.getString("org_code"));
		String sql = "select mas_tra_task.*,bs_mo.mo_stat,bs_mo.prod_code,bs_wp.wp_name,bs_wp.wp_work_type,"
				+ "mas_tra_path.tra_path_name,mas_tra_path.tra_tool,mas_tra_path.src_pos_type,mas_tra_path.src_pos_code,"
				+ "mas_tra_path.to_pos_type,mas_tra_path.to_pos_code,\n" + "mas_tra_pos1.tra_pos_name as src_tra_pos_name,\n"
				+ "mas_tra_pos1.wait_loc_code as src_wait_loc_code,\n" + "mas_tra_pos2.sup_code as src_sup_code,\n"
				+ "bs_wait_loc1.wait_loc_name as src_wait_loc_name,\n" + "bs_wait_loc1.pt_code as src_pt_code,\n"
				+ "bs_pt1.pt_name as src_pt_name,\n" + "bs_sup1.sup_name as src_sup_name,\n"
				+ "mas_tra_pos3.tra_pos_name as to_tra_pos_name,\n" + "mas_tra_pos3.wait_loc_code as to_wait_loc_code,\n"
				+ "mas_tra_pos4.sup_code as to_sup_code,\n" + "bs_wait_loc2.wait_loc_name as to_wait_loc_name,\n"
				+ "bs_wait_loc2.pt_code as to_pt_code,\n" + "bs_pt2.pt_name as to_pt_name,\n" + "bs_sup2.sup_name as to_sup_name,\n"
				+ "ims_user.user_name as audit_name\n\n" + "from mas_tra_task\n"
				+ "left join bs_mo on bs_mo.org_code =mas_tra_task.org_code and bs_mo.mo_code =mas_tra_task.mo_code\n"
				+ "left join bs_wp on bs_wp.org_code =mas_tra_task.org_code and bs_wp.wp_code =mas_tra_task.wp_code\n"
				+ "left join mas_tra_path on mas_tra_path.org_code =mas_tra_task.org_code and mas_tra_path.tra_path_code =mas_tra_task.tra_path_code\n\n"
				+ "left join mas_tra_pos mas_tra_pos1 on mas_tra_pos1.org_code = mas_tra_path.org_code and mas_tra_pos1.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 1 \n"
				+ "left join mas_tra_pos mas_tra_pos2 on mas_tra_pos2.org_code = mas_tra_path.org_code and mas_tra_pos2.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 2\n"
				+ "left join bs_wait_loc bs_wait_loc1 on bs_wait_loc1.org_code = mas_tra_pos1.org_code and bs_wait_loc1.wait_loc_code =mas_tra_pos1.wait_loc_code\n"
				+ "left join bs_pt bs_pt1 on bs_pt1.org_code =bs_wait_loc1.org_code and bs_pt1.pt_code =bs_wait_loc1.pt_code\n"
				+ "left join bs_sup bs_sup1 on bs_sup1.sup_code =mas_tra_pos2.sup_code \n\n"
				+ "left join mas_tra_pos mas_tra_pos3 on mas_tra_pos3.org_code = mas_tra_path.org_code and mas_tra_pos3.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 1 \n"
				+ "left join mas_tra_pos mas_tra_pos4 on mas_tra_pos4.org_code = mas_tra_path.org_code and mas_tra_pos4.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 2\n"
				+ "left join bs_wait_loc bs_wait_loc2 on bs_wait_loc2.org_code = mas_tra_pos3.org_code and bs_wait_loc2.wait_loc_code =mas_tra_pos3.wait_loc_code\n"
				+ "left join bs_pt bs_pt2 on bs_pt2.org_code =bs_wait_loc2.org_code and bs_pt2.pt_code =bs_wait_loc2.pt_code\n"
				+ "left join bs_sup bs_sup2 on bs_sup2.sup_code =mas_tra_pos4.sup_code\n" + "left join ims_user on mas_tra_task.audit_by  = ims_user.user_code\n"
				+ "where mas_tra_task.org_code= :org_code and mas_tra_task.tra_task_code= :tra_task_code " + "\n";
		DataRow traTaskRow = masterDaoHelper.selectOne(sql, paramsT);
		// A missing task raises SystemException, not BusinessException, unlike the other lookups
		// here.
		if (traTaskRow == null) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		return traTaskRow;
	}

	/**
	 * Loads the batch with order, schedule, product, customer, process and mes_mo_lb_mas details.
	 * If several rows share the code, the newest by created_date is selected first.
	 */
	private DataRow getMesMoLbData(DataRow params) {
		DataRow lbParams = new DataRowImpl();
		lbParams.setString("org_code", params.getString("org_code"));
		lbParams.setString("lb_code", params.getString("lb_code"));
		String sql = "select "
				+ "mml.org_code, mml.mo_code, mml.lb_code, mml.lb_qty, mml.init_lb_qty, mml.wp_sp_qty, mml.is_wp_cmp, mml.mo_tpwp_id, mml.wp_rs,"
				+ "mml.lb_grp, mml.ng_judge_type, mml.is_sdcl, mml.remark, bms.pl_code, pl.pl_name, mo.is_over, mo.is_cancel, mo.prod_code, mtrl.mtrl_name prod_name, "
				+ "mo.mo_stat, mo.cust_code, cust.cust_name, bmt.wp_code, wp.wp_name,\n"
				+ " mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno,mes_mo_lb_mas.wp_pass_qty "
				+ ",mes_mo_lb_mas.lb_is_out ,mes_mo_lb_mas.scrap_type ,mes_mo_lb_mas.isrp_tpwp ,mes_mo_lb_mas.rp_code ,mes_mo_lb_mas.wp_flow_stat   \n"
				+ " from mes_mo_lb mml\n" + "  left join bs_mo mo on mo.org_code = mml.org_code and mo.mo_code = mml.mo_code\n"
				+ "  left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n"
				+ "  left join bs_pl pl on bms.org_code = pl.org_code and pl.pl_code = bms.pl_code\n"
				+ "  left join bs_mtrl mtrl on mtrl.org_code = mo.org_code and mtrl.mtrl_code = mo.prod_code\n"
				+ "  left join bs_cust cust on cust.cust_code = mo.cust_code\n"
				+ "  left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mml.mo_tpwp_id and bmt.mo_code = mml.mo_code\n"
				+ "  left join bs_wp wp on wp.org_code = bmt.org_code and bmt.wp_code = wp.wp_code\n"
				+ "  left join mes_mo_lb_mas on mes_mo_lb_mas.org_code=mml.org_code and mes_mo_lb_mas.mo_code =mml.mo_code and mes_mo_lb_mas.lb_code=mml.lb_code \n"
				+ "  where mml.org_code =:org_code and mml.lb_code =:lb_code order by mml.created_date desc\n";
		DataRow mesMoLbData = masterDaoHelper.selectOne(sql, lbParams);
		if (mesMoLbData == null) {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, 
					new String[] { "lb_code", "org_code" }));
		}
		// A batch with zero quantity cannot be transferred.
		if (NumberUtils.equal(mesMoLbData.getNumeric("lb_qty"), BigDecimal.ZERO)) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2727", mesMoLbData.getString("lb_code")));
		}
		// Writes lb_qty and mo_code back into the caller's params as a side effect.
		params.setObject("lb_qty", mesMoLbData.getNumeric("lb_qty"));
		params.setObject("mo_code", mesMoLbData.getString("mo_code"));
		return mesMoLbData;
	}

	/**
	 * 提交保存移转出站，更新批次及移转任务单状态
	 */
	@MasterTransactional
	public void saveData(DataRow params) {
		// Both objects must have been placed in params by checkLbCode; saveData reads nothing from
		// the database itself.
		DataRow traTaskRow = params.getObject("tra_task_row", DataRow.class);
		List<DataRow> lbList = (List<DataRow>) params.getObject("lb_list", List.class);
		List<DataRow> traLbList = new ArrayList();
		// Each batch gets one update row: new status 2 and tra_qty set to the batch's current
		// lb_qty, plus old_ entries carrying the key and the status and quantity read during
		// checkLbCode.
		for (DataRow dataRow : lbList) {
			DataRow traLbParam = DataRowImpl.create();
			traLbParam.setObject("tra_lb_status", 2);
			traLbParam.setObject("tra_qty", dataRow.getNumeric("lb_qty"));
			traLbParam.setObject("old_org_code", dataRow.getObject("org_code"));
			// The task code comes from the task row, so grouped batches and the scanned batch are
			// updated under the same task.
			traLbParam.setObject("old_tra_task_code", traTaskRow.getObject("tra_task_code"));
			traLbParam.setObject("old_lb_code", dataRow.getObject("lb_code"));
			traLbParam.setObject("old_tra_lb_status", dataRow.getInt("tra_lb_status"));
			traLbParam.setObject("old_tra_qty", dataRow.getObject("tra_qty"));
			traLbList.add(traLbParam);
		}
		// Skips the table update when lb_list is empty.
		if (traLbList.size() > 0) {
			masterDaoHelper.updateTable("mas_tra_lb", traLbList);
		}
		// The task is set to status 2 even if other links of the task remain at status 1;
		// checkAllLbIsScan is the separate way to see whether any remain.
		DataRow traTaskParam = DataRowImpl.create();
		traTaskParam.setObject("tra_task_status", 2);

		traTaskParam.setObject("old_org_code", traTaskRow.getObject("org_code"));
		traTaskParam.setObject("old_tra_task_code", traTaskRow.getObject("tra_task_code"));
		traTaskParam.setObject("old_tra_task_status", traTaskRow.getInt("tra_task_status"));
		masterDaoHelper.updateTable("mas_tra_task", traTaskParam);

	}

}
