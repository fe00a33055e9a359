package com.renvevex.ims.mes.model;

import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Methods pass data through request attributes: delete_bs_mo_tpwp_list, del_lb_list,
 * up_bs_mo_tpwp_list, up_tpstrus and all_tpstrus. A missing or empty attribute makes the step a
 * no-op.
 */
@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {

	/**
	 * 工序业务
	 */
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;

	/**
	 * 小批业务处理
	 */
	@Autowired
	private MasMoJobCommonService masMoJobCommonService;

	/**
	 * 公共处理业务接口
	 */
	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;

	/****************
	 * 删除工序列表处理
	 *
	 * @param currentRow
	 ****************/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void masterDisposeMasDelWp(DataRow currentRow) {
		// 获取删除的工序列表
		Object deleteBsMoTpwpListTemp = requestHelper.getAttribute("delete_bs_mo_tpwp_list");
		if (null == deleteBsMoTpwpListTemp) {
			return;
		}

		// Elements are assumed to be DataRow; the raw cast is not checked until each element is
		// read.
		List<DataRow> deleteBsMoTpwpList = (List) deleteBsMoTpwpListTemp;
		if (deleteBsMoTpwpList.isEmpty()) {
			return;
		}

		// 小批ID列表
		List<String> moIds = new ArrayList<>();

		// Checks and deletions are interleaved. masterDisposeMasDelData deletes attr and qctp rows
		// before the last three checks run, so a row that fails them has already had those deletes
		// issued in this call.
		for (DataRow dataRow : deleteBsMoTpwpList) {
			if (!moIds.contains(dataRow.getString("mo_tpwp_id"))) {
				moIds.add(dataRow.getString("mo_tpwp_id"));
			}
			// 判断是否发出
			masterDisposeMasWpOut(dataRow);

			// 判断小批次是否有未完成的小批次
			masterDisposeMasJob(currentRow, dataRow);

			// 判断工序中链表中是否有包含选电字
			masterDisposeMasDelWpSub(dataRow);

			// 删除关联附属信息
			masterDisposeMasDelData(dataRow);

			// 判断是否下游工序已经报工的SIN
			masterDisposeMasDelLb(dataRow);

			// 判断工序是否关联了工序RP单
			masterDisposeMasRp(dataRow);

			// 判断是否关联传递任务
			masterDisTraTask(dataRow);
		}

		// Runs only after every row passed all checks. The list is non-empty here, which
		// setMasDelLbList needs for get(0). moIds holds distinct mo_tpwp_id values, not job IDs.
		setMasDelLbList(deleteBsMoTpwpList, moIds);
	}

	private void masterDisTraTask(DataRow dataRow) {
		// Tasks are matched by step code. A task whose status and audit state are both in 1 or 2
		// blocks deletion, and its status is shown by display name.
		String sql = "select t.tra_task_code,t.tra_task_status " + " from mas_tra_task t "
				+ "where t.org_code =:org_code and t.mo_code =:mo_code "
				+ "and t.wp_code =:wp_code and t.tra_task_status in (1,2) and t.mas_audit_stat in (1,2)";
		DataRow t = new DataRowImpl();
		t.setString("org_code", dataRow.getString("org_code"));
		t.setString("mo_code", dataRow.getString("mo_code"));
		t.setString("wp_code", dataRow.getString("wp_code"));

		// selectOne is used, so only one blocking task is reported even if several exist.
		DataRow traTask = masterDaoHelper.selectOne(sql, t);
		if (null != traTask) {
			String v = columnMapHelper.getColumnValueName("tra_task_status", traTask.getInt("tra_task_status"));
			String msg = messageHelper.getAsFormat("mas.msg.2166", new Object[] { dataRow.getString("wp_code"),
					traTask.getString("tra_task_code"), v });
			throw new BusinessException(msg);
		}
	}

	/**
	 * Takes org_code and mo_code from the first row only, so all deleted steps must share one
	 * order. It publishes del_lb_list, which masterDisposeMasUpLb later reads from the same
	 * request.
	 */
	private void setMasDelLbList(List<DataRow> deleteBsMoTpwpList, List<String> moIds) {
		DataRow temp = new DataRowImpl();
		DataRow dataRow = deleteBsMoTpwpList.get(0);
		temp.setObject("org_code", dataRow.getObject("org_code"));
		temp.setObject("mo_code", dataRow.getObject("mo_code"));
		temp.setObject("ids", moIds);

		String sql = "select org_code, mo_code, lb_code, mo_tpwp_id \n"
				+ "from mes_mo_lb where org_code =:org_code and mo_code =:mo_code \n" + "and mo_tpwp_id in (:ids)";

		DataTable lbs = masterDaoHelper.select(sql, temp);
		if (lbs.isEmpty()) {
			return;
		}

		String sql2 = "select lb_code  from mes_mo_lb_mas\n" + "where org_code =:org_code and mo_code =:mo_code "
				+ "and rp_code is not null";

		DataTable lbMas = masterDaoHelper.select(sql2, temp);
		if (lbMas.isEmpty()) {
			return;
		}

		// Keeps only lots of the deleted steps whose lb_code also has an rp_code in mes_mo_lb_mas.
		// The map is used just for key lookup, so duplicate lb_code rows collapse harmlessly.
		Map<String, Object> map = new HashMap<>();
		DataTable temps = new DataTable();
		lbMas.forEach(b -> map.put(b.getString("lb_code"), b));
		lbs.forEach(b -> {
			if (map.containsKey(b.getString("lb_code"))) {
				temps.add(b);
			}
		});

		requestHelper.setAttribute("del_lb_list", temps);

	}

	/************************************
	 * 判断工序是否发出
	 *
	 * @param dataRow
	 ************************************/
	private void masterDisposeMasWpOut(DataRow dataRow) {
		// Without all three keys the query cannot bind, so the check is skipped rather than
		// failed.
		if (dataRow.notExistsOrIsEmpty("org_code") || dataRow.notExistsOrIsEmpty("mo_code")
				|| dataRow.notExistsOrIsEmpty("mo_tpwp_id")) {
			return;
		}

		// Any issue record whose wp_out_stat is not 2 blocks deletion. Only the first record found
		// is named in the message.
		String sql = "select wp_out_code from mas_wp_out \n"
				+ " where org_code =:org_code and mo_code =:mo_code  and mo_tpwp_id =:mo_tpwp_id and wp_out_stat != 2";

		DataRow temp = new DataRowImpl();
		temp.addAll(dataRow, new String[] { "org_code", "mo_code", "mo_tpwp_id" });

		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isNotEmpty()) {
			DataRow lbMasRow = dts.get(0);
			String msg = messageHelper.getAsFormat("mas.msg.2021",
					new Object[] { dataRow.getString("wp_code"), lbMasRow.getString("wp_out_code") });
			throw new BusinessException(msg);
		}

	}

	/****************
	 * 判断是否转涉及小批次
	 *
	 * @param currentRow
	 * @param dataRow
	 ****************/
	private void masterDisposeMasJob(DataRow currentRow, DataRow dataRow) {
		DataRow temp = new DataRowImpl();
		temp.addAll(dataRow, new String[] { "org_code", "mo_code", "wp_code" });
		temp.setObject("close_job", "n");

		if (currentRow.existsAndNotEmpty("add_confirm_4997")) {
			temp.setObject("close_job", currentRow.getString("add_confirm_4997"));
		}

		// The service call runs even after confirmation because temp carries the user's answer as
		// close_job ("n" unless add_confirm_4997 is set). Returning before this line would skip
		// the call, not just the prompt.
		DataTable cmpJobByMoWp = masMoJobCommonService.getUnCmpJobByMoWp(temp);

		// 已经有二次确认了,不提示按钮
		if (currentRow.existsAndNotEmpty("add_confirm_4997")) {
			return;
		}

		if (cmpJobByMoWp.isNotEmpty()) {
			String msg = messageHelper.getAsFormat("bs.msg.3101", new Object[] { dataRow.getString("wp_code") });
			// Code 4997 pairs with the add_confirm_4997 field read above. Once the resubmitted row
			// carries that field, the check returns before reaching here.
			throw new BusinessException(4997, msg);
		}

	}

	/*****
	 * 判断工序是否关联了RP单
	 *
	 * @param dataRow
	 *****/
	private void masterDisposeMasRp(DataRow dataRow) {
		DataRow rpGet = new DataRowImpl();
		rpGet.setString("org_code", dataRow.getString("org_code"));
		rpGet.setString("mo_code", dataRow.getString("mo_code"));
		rpGet.setString("wp_code", dataRow.getString("wp_code"));

		// The first merged report row found is named; any row at all blocks deletion.
		DataTable rpMergeInfo = masReportWorkPublicFunService.getRpMergeInfo(rpGet);
		if (rpMergeInfo.isNotEmpty()) {
			DataRow info = rpMergeInfo.get(0);
			String msg = messageHelper.getAsFormat("bs.msg.2600",
					new Object[] { info.getString("rp_code"), dataRow.getString("wp_code") });
			throw new BusinessException(msg);
		}
	}

	/*************
	 * 判断是否存在已报工在制
	 *
	 * @param dataRow
	 *************/
	private void masterDisposeMasDelLb(DataRow dataRow) {
		if (dataRow.notExistsOrIsEmpty("org_code") || dataRow.notExistsOrIsEmpty("mo_code")
				|| dataRow.notExistsOrIsEmpty("mo_tpwp_id")) {
			return;
		}

		// The filter on b.mo_tpwp_id drops unmatched joined rows, so only lots tied to this step
		// with wp_flow_stat 0 block deletion.
		String sql = "select a.lb_code from mes_mo_lb_mas a \n" + "left join mes_mo_lb b on a.org_code = b.org_code "
				+ "and a.mo_code = b.mo_code \n" + "and a.lb_code = b.lb_code \n"
				+ "where a.org_code=:org_code and a.mo_code =:mo_code \n"
				+ "and a.wp_flow_stat =0 and b.mo_tpwp_id =:mo_tpwp_id";

		DataRow temp = new DataRowImpl();
		temp.addAll(dataRow, new String[] { "org_code", "mo_code", "mo_tpwp_id" });

		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isNotEmpty()) {
			DataRow lbMasRow = dts.get(0);
			String msg = messageHelper.getAsFormat("bs.msg.2599",
					new Object[] { lbMasRow.getString("lb_code"), dataRow.getString("wp_code") });
			throw new BusinessException(msg);
		}

	}

	/*******************
	 * 删除关联附属信息
	 *
	 * @param dataRow
	 *******************/
	private void masterDisposeMasDelData(DataRow dataRow) {
		DataRow temp = new DataRowImpl();
		temp.addAll(dataRow, new String[] { "org_code", "mo_code", "mo_tpwp_id" });

		// 删除附属信息
		String delQql = " delete from bs_mo_tpwp_attr where mo_tpwp_id =:mo_tpwp_id and org_code=:org_code and mo_code =:mo_code";
		masterDaoHelper.update(delQql, temp);

		// 删除电字信息
		delQql = " delete from bs_mo_tpwp_qctp where mo_tpwp_id =:mo_tpwp_id and org_code=:org_code and mo_code =:mo_code";
		masterDaoHelper.update(delQql, temp);

	}

	/***************
	 * 判断工序中链表中是否包含选电字的
	 *
	 * @param dataRow
	 ***************/
	private void masterDisposeMasDelWpSub(DataRow dataRow) {
		DataRow temps = new DataRowImpl();
		temps.setObject("org_code", dataRow.getObject("org_code"));
		temps.setObject("wp_code", dataRow.getObject("wp_code"));
		temps.setObject("mo_code", dataRow.getObject("mo_code"));

		// Matches by wp_code and mo_code rather than mo_tpwp_id, so any lot record of the same
		// step code with check_stat 2 blocks deletion.
		String sql = "select qctp_code from mes_mo_lbwp_sub \n" + " where org_code=:org_code \n"
				+ " and wp_code =:wp_code and mo_code =:mo_code \n " + "and check_stat = 2 ";

		DataTable dtsQctpCodes = masterDaoHelper.select(sql, temps);
		if (dtsQctpCodes.isNotEmpty()) {
			String qctpTemps = dtsQctpCodes.get(0).getString("qctp_code");
			String msg = messageHelper.getAsFormat("bs.msg.2598",
					new Object[] { temps.getString("wp_code"), qctpTemps });
			throw new BusinessException(msg);
		}
	}

	/**********
	 * 下游批次是否存在接收
	 *
	 * @param event
	 **********/
	private void masterDisposeMasNgLb(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();

		if (currentRow.notExistsOrIsEmpty("old_org_code") || currentRow.notExistsOrIsEmpty("old_mo_code")
				|| currentRow.notExistsOrIsEmpty("old_tp_code")) {
			return;
		}

		DataRow temp = new DataRowImpl();
		temp.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
		temp.setString("mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));

		String sql = "select 1 from mes_mo_lb \n" + "where org_code =:org_code and mo_code =:mo_code \n"
				+ "and mo_tpwp_id =:mo_tpwp_id and wp_rs = 0 ";

	}

	/*******************
	 * 工序更新
	 * 
	 * @param event
	 *******************/
	private void masterDisposeMasUp(UpdateRowEventObject event) {
		// 判断是否在制单据
		masterDisMasUpBsMoTpwpMasAdd(event);

		// 自动入库时按工序变更处理完工入库
		masterDisposeMasUpSin(event);

		// 删除工序数据
		masterDisposeMasUpDelTpwp();

		// 更新在制批次的工序ID
		masterDisposeMasUpLb();

		// 预选工序设置为空
		masterDisposeMasUpBsMoTpMas(event);

		// 校验RND 类型属性是否勾选
		checkRndWpKindType(event);

	}

	/*******************
	 * 校验研发的工序的基本属性
	 *
	 * @param event
	 *******************/
	@SuppressWarnings("unchecked")
	private void checkRndWpKindType(UpdateRowEventObject event) {
		// 工序列表
		Object upTpstrus = requestHelper.getAttribute("all_tpstrus");
		// Reads all_tpstrus, not the up_tpstrus list used by masterDisMasUpQctp.
		if (null == upTpstrus) {
			return;
		}

		List<DataRowImpl> upTpstrus1 = (List<DataRowImpl>) upTpstrus;
		if (upTpstrus1.isEmpty()) {
			return;
		}

		// A row can hit both blocks when wp_work_type and wp_kind are both 2. The first matching
		// rule throws, so only one message is shown per save.
		for (DataRowImpl wpRow : upTpstrus1) {
			// 研发任务属性内容校验
			if (wpRow.existsAndNotEmpty("wp_work_type") && 2 == wpRow.getInt("wp_work_type")) {
				// 研发类型不能为 制程类型的电子
				if (wpRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == wpRow.getInt("is_rnd_wp_type")) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_work_type"),
									columnMapHelper.getColumnValueName("wp_work_type", wpRow.getInt("wp_work_type")),
									messageHelper.getColumn("is_rnd_wp_type") });
					throw new BusinessException(msg);
				}

				// 存在绑定组类型-
				boolean f1 = wpRow.existsAndNotEmpty("par_wp_grp_type") && wpRow.existsAndNotEmpty("par_wp_grp")
						&& 0 != wpRow.getInt("par_wp_grp_type");
				if (f1) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_work_type"),
									columnMapHelper.getColumnValueName("wp_work_type", wpRow.getInt("wp_work_type")),
									messageHelper.get("bs.msg.0418") });
					throw new BusinessException(msg);
				}

				// 不能为客供和转接
				if ("y".equals(wpRow.getString("is_tf_lb"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_work_type"),
									columnMapHelper.getColumnValueName("wp_work_type", wpRow.getInt("wp_work_type")),
									messageHelper.getColumn("is_tf_lb") });
					throw new BusinessException(msg);
				}

				// 不能为可复测
				if ("y".equals(wpRow.getString("is_retest"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_work_type"),
									columnMapHelper.getColumnValueName("wp_work_type", wpRow.getInt("wp_work_type")),
									messageHelper.getColumn("is_retest") });
					throw new BusinessException(msg);
				}
			}

			// 工序种类属性内容校验
			if (wpRow.existsAndNotEmpty("wp_kind") && 2 == wpRow.getInt("wp_kind")) {
				// 可复测
				if ("y".equals(wpRow.getString("is_retest"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_kind"),
									columnMapHelper.getColumnValueName("wp_kind", wpRow.getInt("wp_kind")),
									messageHelper.getColumn("is_retest") });
					throw new BusinessException(msg);
				}

				// 研发类型不能为 制程类型的电子
				if (wpRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == wpRow.getInt("is_rnd_wp_type")) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_kind"),
									columnMapHelper.getColumnValueName("wp_kind", wpRow.getInt("wp_kind")),
									messageHelper.getColumn("is_rnd_wp_type") });
					throw new BusinessException(msg);
				}

				// 不能为客供和转接
				if ("y".equals(wpRow.getString("is_tf_lb"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_kind"),
									columnMapHelper.getColumnValueName("wp_kind", wpRow.getInt("wp_kind")),
									messageHelper.getColumn("is_tf_lb") });
					throw new BusinessException(msg);
				}
			}
		}

	}

	/*****************************
	 * 判断关联电字的工序的下游工序是否为批量检验
	 *
	 * @param event
	 *****************************/
	@SuppressWarnings("unchecked")
	private void masterDisMasUpQctp(UpdateRowEventObject event) {
		// 获取更新的工序列表
		Object upBsMoTpwpList = requestHelper.getAttribute("up_bs_mo_tpwp_list");
		if (null == upBsMoTpwpList) {
			return;
		}

		List<DataRow> upBsMoTpwpList1 = (List<DataRow>) upBsMoTpwpList;
		if (upBsMoTpwpList1.isEmpty()) {
			return;
		}

		// 获取工序列表
		Object upTpstrus = requestHelper.getAttribute("up_tpstrus");
		if (null == upTpstrus) {
			return;
		}

		List<DataRowImpl> upTpstrus1 = (List<DataRowImpl>) upTpstrus;
		if (upTpstrus1.isEmpty()) {
			return;
		}

		String sql = "select 1 from bs_mo_tpwp_qctp\n"
				+ "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id ";

		// Only updated steps that have rows in bs_mo_tpwp_qctp are checked. Their downstream
		// steps, looked up in up_tpstrus, must not have is_bat_qc "y".
		upBsMoTpwpList1.forEach(b -> {
			DataRow temp = new DataRowImpl();
			temp.addAll(b, new String[] { "org_code", "mo_code", "mo_tpwp_id" });
			if (masterDaoHelper.hasData(sql, temp)) {
				if (b.notExistsOrIsEmpty("wp_code")) {
					// Inside forEach, return only moves on to the next step; it does not end the
					// method.
					return;
				}

				List<DataRowImpl> ws = mesLbScanCheckService.getNextWps(b.getString("wp_code"), "y", upTpstrus1);
				if (ws.isEmpty()) {
					return;
				}

				ws.forEach(k -> {
					if (k.notExistsOrIsEmpty("is_bat_qc")) {
						// Same as above: a missing is_bat_qc skips just this downstream step.
						return;
					}
					if ("y".equals(k.getString("is_bat_qc"))) {
						String msg = messageHelper.getAsFormat("mes.msg.1796",
								new Object[] { b.getString("wp_code"), k.getString("wp_code") });
						throw new BusinessException(msg);
					}
				});

			}
		});
	}

	/************************
	 * 在制处理
	 ************************/
	private void masterDisposeMasUpLb() {
		// del_lb_list is set only by setMasDelLbList. Without the delete checks earlier in this
		// request, this step does nothing.
		Object lbList = requestHelper.getAttribute("del_lb_list");
		if (null == lbList) {
			return;
		}

		DataTable upLbList = (DataTable) lbList;

		if (upLbList.isEmpty()) {
			return;
		}

		// 在制更新判断
		DataTable ups = new DataTable();

		for (DataRow dataRow : upLbList.getRows()) {
			// Each row identifies the lot through old_-prefixed key fields, the same naming this
			// class reads at 301. It writes the mo_tpwp_id read at 117.
			DataRowImpl up = new DataRowImpl();
			ups.add(up);

			up.setObject("old_org_code", dataRow.getObject("org_code"));
			up.setObject("old_mo_code", dataRow.getObject("mo_code"));
			up.setObject("old_lb_code", dataRow.getObject("lb_code"));
			up.setObject("old_mo_tpwp_id", "");
			up.setObject("mo_tpwp_id", dataRow.getObject("mo_tpwp_id"));
		}

		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
		}
	}

	/*******************
	 * 处理删除工序数据
	 *******************/
	private void masterDisposeMasUpDelTpwp() {

		// 获取删除的工序列表
		Object deleteBsMoTpwpListTemp = requestHelper.getAttribute("delete_bs_mo_tpwp_list");
		if (null == deleteBsMoTpwpListTemp) {
			return;
		}

		@SuppressWarnings("unchecked")
		List<DataRow> deleteBsMoTpwpList = (List<DataRow>) deleteBsMoTpwpListTemp;
		if (deleteBsMoTpwpList.isEmpty()) {
			return;
		}

		// org_code is taken from the first row, so every id is assumed to belong to that
		// organisation.
		String delSql = "delete from bs_mo_tpwp_mas where mo_tpwp_id in(:ids) and org_code =:org_code ";
		List<String> ids = new ArrayList<>();
		for (DataRow dataRow : deleteBsMoTpwpList) {
			ids.add(dataRow.getString("mo_tpwp_id"));
		}

		if (!ids.isEmpty()) {
			DataRow temp = new DataRowImpl();
			temp.setObject("org_code", deleteBsMoTpwpList.get(0).getObject("org_code"));
			temp.setObject("ids", ids);
			masterDaoHelper.update(delSql, temp);
		}
	}

	/******************************
	 * 自动入库取消工序更新处理
	 *
	 * @param event
	 ******************************/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void masterDisposeMasUpSin(UpdateRowEventObject event) {
		// 获取当前表单主信息
		DataRow currentRow = event.getCurrentRow();

		// 获取删除的工序列表
		Object deleteBsMoTpwpListTemp = requestHelper.getAttribute("delete_bs_mo_tpwp_list");
		if (null == deleteBsMoTpwpListTemp) {
			return;
		}

		List<DataRow> deleteBsMoTpwpList = (List) deleteBsMoTpwpListTemp;
		if (deleteBsMoTpwpList.isEmpty()) {
			return;
		}

		// f2 falls back to old_auto_in only when auto_in is absent. Example: auto_in absent and
		// old "y" calls the service; auto_in "n" or present-but-empty does not, whatever the old
		// value.
		boolean f1 = currentRow.existsAndNotEmpty("auto_in") && "y".equals(currentRow.getString("auto_in"));
		boolean f2 = currentRow.notExists("auto_in") && currentRow.existsAndNotEmpty("old_auto_in")
				&& "y".equals(currentRow.getString("old_auto_in"));

		if (f1 || f2) {
			// 判断是否完工入库
			DataRow temp = new DataRowImpl();
			// Only org_code and mo_code from the first deleted step are passed, so the service
			// works per order, not per step.
			temp.addAll(deleteBsMoTpwpList.get(0), new String[] { "org_code", "mo_code" });
			masMoJobCommonService.moInStoreByWpChange(temp);
		}
	}

}
