package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MasLbScanCheckService extends BaseService {

	/**
	 * Checks every grouped label against curLb and edits lbsGrpList in place. The removal of
	 * ng_judge_type 3 zero-quantity rows must come before the general zero-quantity error, or
	 * those rows would throw instead of being dropped. Every other mismatch throws on the first
	 * offending row.
	 */
	private void checkLbAndGrpLbAsSample(DataRow curLb, List<DataRow> lbsGrpList) {
		int mainLbWpRs = curLb.getInt("wp_rs");
		String curMoTpwpId = curLb.getString("mo_tpwp_id");
		String nextMoTpwpId = curLb.getString("next_mo_tpwp_id");

		for (Iterator<DataRow> iterator = lbsGrpList.iterator(); iterator.hasNext();) {
			DataRow lbGrp = iterator.next();
			// 若ng_judge_type=3且lb_qty为0,则删除
			if (lbGrp.getInt("ng_judge_type") == 3 && NumberUtils.equal(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				iterator.remove();
				continue;
			}

			// 其余数量为0的条码，报错
			if (NumberUtils.equal(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817", new Object[] { lbGrp.getString("lb_code") }));
			}

			String curGrpMoTpwpId = lbGrp.getString("mo_tpwp_id");
			String nextGrpMoTpwpId = lbGrp.getString("next_mo_tpwp_id");

			// 若当前条码和分组条码的mo_tpwp_id和next_mo_tpwp_id不一致，则报错
			if (!curMoTpwpId.equals(curGrpMoTpwpId) || !nextMoTpwpId.equals(nextGrpMoTpwpId)) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", new Object[] { lbGrp.getString("lb_grp") }));
			}

			// 若条码的wp_rs不同，报错
			int grpLbWpRs = lbGrp.getInt("wp_rs");
			if (mainLbWpRs != grpLbWpRs) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", new Object[] { lbGrp.getString("lb_grp") }));
			}

			// 分组条码，不能为不良品中间状态
			if (lbGrp.existsAndNotEmpty("rework_tp_code")) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1118", new Object[] { lbGrp.getString("lb_code") }));
			}
		}
	}

	/**
	 * @param mesWpContext cur_lbs
	 * @return List<DataRowImpl>
	 */
	private List<DataRowImpl> getLbsAndGrpLbs(DataRow mesWpContext) {
		DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);

		// 筛选出 lb_code 所有的值（列表）
		List<String> lbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());

		// ① 查询客户条码信息 - 特定工站且传进来MO号时，按MO创建时间到次日查询
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", mesWpContext.getString("org_code"));

		// 此为需要处理的核心List，返回的结构体
		List<DataRowImpl> allLbs = new ArrayList<>();

		String lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,m.lbtype_code, m.lb_grp, m.tmp_lb_grp,"
				+ " m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb,"
				+ " m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty,"
				+ " m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
				+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times, m.is_sdcl, m.sd_cl_user,"
				+ " m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
				+ "\n from mes_mo_lb m"
				+ "\n where m.org_code =:org_code and m.lb_code in (:lb_code)";
		// 仅当满足以下条件时，使用更复杂的 SQL 查询，带后24小时
		if (mesWpContext.existsAndNotEmpty("wp_type") && //
				(mesWpContext.getInt("wp_type") == 8 || mesWpContext.getInt("wp_type") == 7 || mesWpContext.getInt("wp_type") == 9) //
				&& mesWpContext.existsAndNotEmpty("mo_code")) {
			// Only for wp_type 7, 8 or 9 with a mo_code, the query is narrowed to that MO and to
			// labels created from the MO's creation time up to one day after server time. mo_info
			// must already be in the context at this point.
			dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
			DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
			dataRow.setDate("before_date", moInfo.getDate("created_date"));
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty, m.lbtype_code, m.lb_grp, m.tmp_lb_grp,"
					+ " m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb,"
					+ " m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty,"
					+ " m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times, m.is_sdcl, m.sd_cl_user,"
					+ " m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code)"
					+ " and m.created_date between :before_date and :after_date";
		}

		// lb_code values are bound into the IN list 500 at a time, and the rows from all chunks
		// are merged before sorting. Example: 1200 codes give three queries of 500, 500 and 200.
		List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
		DataTable dataTable = new DataTable();
		for (List<String> lbCodes : grpList) {
			dataRow.setObject("lb_code", lbCodes);

			DataTable temp = masterDaoHelper.select(lbSql, dataRow);
			dataTable.addRows(temp.getRows());
		}

		// lbCodeList 得到的所有值 经遍历后都查询到的范围
		List<DataRowImpl> queryMesMoLbList = dataTable.getRows();

		// 按照 created_date global_id DESC排序
		if (queryMesMoLbList.size() > 0) {
			// Sorts newest first by created_date, then by global_id descending. Line 154 relies on
			// this order: when a label code exists under several MOs and none is chosen by
			// mo_code, temp.get(0) is the most recently created row.
			queryMesMoLbList = queryMesMoLbList.stream()//
					.sorted(
							Comparator.comparing((DataRow row) -> row.getDate("created_date"), Comparator.reverseOrder())//
									.thenComparing((row) -> row.getString("global_id"), Comparator.reverseOrder())//
					)
					.collect(Collectors.toList());
		}

		// ② 处理前端map数据[{qty:, lb_code: }]
		for (DataRow lbInfo : curLbDataTable.getRows()) {

			// 一般 过滤后 List只有一条数据 ,前端页面展示mo_code条码数量>1 筛选不为空
			List<DataRowImpl> lbByMoInfos = null;

			// 只留下 1:1 的条码数据
			List<DataRowImpl> temp = queryMesMoLbList.stream()//
					.filter(mesMoLb -> mesMoLb.getString("lb_code").equals(lbInfo.getString("lb_code")))//
					.collect(Collectors.toList());

			// With a context mo_code, every row of that MO is kept for the label. If none match,
			// or there is no mo_code, only the newest row is kept. Example: label A under MO1
			// (older) and MO2 (newer) with mo_code MO1 keeps the MO1 row; without mo_code it keeps
			// the MO2 row.
			if (mesWpContext.existsAndNotEmpty("mo_code")) {
				// 筛选mo_code相同的数据
				lbByMoInfos = temp.stream()//
						.filter(obj -> obj.getString("mo_code").equals(mesWpContext.getString("mo_code")))//
						.collect(Collectors.toList());
			}

			// A scanned code with no matching row is skipped here, so allLbs can be shorter than
			// cur_lbs.
			if (CollectionUtils.isEmpty(lbByMoInfos)) {
				if (temp.size() > 0) {
					allLbs.add(temp.get(0));// 结果为1:1数据
				}
			} else {
				allLbs.addAll(lbByMoInfos);
			}
		}

		// ③ 从查询出来的条码信息中获取组织和MO
		String orgCode = null;
		String moCode = null;
		Date moCreateDate = null;
		// Without a mo_code, the MO comes from the first collected row, which is the newest
		// matching row of the first scanned label that was found. Its fields are then copied into
		// the context for later steps.
		if (mesWpContext.notExistsOrIsEmpty("mo_code")) {
			if (allLbs.size() <= 0) {
				// An empty result always throws, citing org_code and the first scanned label code.
				// For wp_type 9, that code is written into the context before the message is
				// built.
				if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 9) {
					DataTable curLbsDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
					mesWpContext.setString("lb_code", curLbsDataTable.get(0).getString("lb_code"));
					throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] { "org_code", "lb_code" }));
				}
				DataRow temp = DataRowImpl.create();
				temp.setString("org_code", mesWpContext.getString("org_code"));
				temp.setString("lb_code", lbCodeList.get(0));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[] { "org_code", "lb_code" }));
			}

			orgCode = allLbs.get(0).getString("org_code");
			moCode = allLbs.get(0).getString("mo_code");

			// 获取MO和组织
			DataRow moInfo = this.getMoInfo(orgCode, moCode);

			if (null != moInfo) {
				// 保存工单信息
				mesWpContext.setObject("mo_info", moInfo);

				// 保存工单基本信息 - 为了方便从context里取值
				mesWpContext.setString("mo_code", moInfo.getString("mo_code"));
				mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
				mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
				mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
				mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
				mesWpContext.setString("pl_code", moInfo.getString("pl_code"));

				moCreateDate = moInfo.getDate("created_date");
			}

			// production_confirm "y" returns at once, skipping all group lookup and the
			// getLbMasData enrichment at the end.
			if (moInfo.existsAndNotEmpty("production_confirm") && "y".equals(moInfo.getString("production_confirm"))) {
				mesWpContext.setString("production_confirm", "y");
				return allLbs;
			}

		} else {
			// 从context信息获取mo信息
			DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
			orgCode = moInfo.getString("org_code");
			moCode = moInfo.getString("mo_code");
			moCreateDate = moInfo.getDate("created_date");
		}

		// ④ 根据分组获取所有分组条码信息
		// 是否启用分组条码
		String isLbwpByGrp = mesWpContext.getString("is_lbwp_by_grp");
		if ("y".equals(isLbwpByGrp) && allLbs.size() > 0) {
			// 默认不是临时组
			mesWpContext.setString("is_tmp_grp", "n");

			// In the no-mo_code path, moCode was taken from this same row, so the flag is only
			// false when the context already held a different MO.
			boolean lbCodeInCurMo = false;// 扫描的条码属于相同MO
			DataRowImpl lbInfo = allLbs.get(0);
			if (lbInfo.getString("mo_code").equals(moCode)) {
				lbCodeInCurMo = true;
			}

			dataRow.setString("mo_code", moCode);
			dataRow.setDate("before_date", moCreateDate);
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

			if (lbCodeInCurMo) {
				// lbCodeInCurMo为true,则分组条码就在临时组条码带出的数据中
				// 获取临时组条码信息
				Set<String> tmpLbGrps = allLbs.stream()//
						.filter(lb -> lb.existsAndNotEmpty("tmp_lb_grp"))//
						.map(grpLb -> grpLb.getString("tmp_lb_grp"))//
						.collect(Collectors.toSet());

				// 若有临时组条码，则通过临时组条码得到分组条码集合列表
				if (tmpLbGrps.size() > 0) {
					// Temporary groups take precedence. When any scanned row has tmp_lb_grp,
					// lb_grp is never consulted, and both exits below return before getLbMasData
					// runs.
					lbSql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty," + " m.lbtype_code, m.lb_grp,"
							+ " m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
							+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
							+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
							+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
							+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
							+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.next_wp_code"
							+ "\n from mes_mo_lb m"
							+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.tmp_lb_grp =:tmp_lb_grp"
							+ " and m.created_date between :before_date and :after_date";

					List<DataRowImpl> allMoLbGrpList = new ArrayList<>();
					// 根据tmpLbGrp分组分离List<DataRowImpl>
					Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
					for (String tmpLbGrp : tmpLbGrps) {
						// Each temporary group is queried on its own, and lbs_by_grp maps the
						// group to its rows. An empty group still gets an entry with an empty
						// list.
						dataRow.setString("tmp_lb_grp", tmpLbGrp);
						dataTable = masterDaoHelper.select(lbSql, dataRow);
						allMoLbGrpList.addAll(dataTable.getRows());

						lbsByLbGrp.put(tmpLbGrp, dataTable.getRows());
					}

					// tmpLbGrps没查到 返回现有值
					if (allMoLbGrpList.size() == 0) {
						// If no temporary group yields rows, the context keeps is_tmp_grp "n" and
						// gets no lbs_grp.
						return allLbs;
					}

					mesWpContext.setObject("lbs_grp", tmpLbGrps);
					mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
					mesWpContext.setString("is_tmp_grp", "y");

					return allLbs;
				}
			}

			boolean reset = false;
			Set<String> lbGrps = allLbs.stream()//
					.filter(lb -> lb.existsAndNotEmpty("lb_grp"))//
					.map(grpLb -> grpLb.getString("lb_grp"))//
					.collect(Collectors.toSet());
			// When no row has lb_grp, each label code is used as its own group. reset then makes
			// the group results replace allLbs and cur_lbs.
			if (lbGrps.size() == 0) {
				// 若条码都没有lb_grp,则以条码作为lb_grp
				Set<String> lbIds = allLbs.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toSet());
				lbGrps.addAll(lbIds);
				reset = true;
			}

			// 条码不属于当前MO时，按条码所属MO查询
			if (!lbCodeInCurMo) {
				DataRow otherBsMoDataRow = DataRowImpl.create();
				otherBsMoDataRow.setString("org_code", orgCode);
				otherBsMoDataRow.setString("mo_code", lbInfo.getString("mo_code"));

				otherBsMoDataRow = checkHelper.checkData("bs_mo", otherBsMoDataRow, 1L);

				dataRow.setString("mo_code", otherBsMoDataRow.getString("mo_code"));

				dataRow.setDate("before_date", otherBsMoDataRow.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			}

			lbSql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty," + " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
					+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
					+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
					+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
					+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp"
					+ " and m.created_date between :before_date and :after_date";

			List<DataRowImpl> allMoLbGrpList = new ArrayList<>();
			Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
			for (String lbGrp : lbGrps) {
				dataRow.setString("lb_grp", lbGrp);
				dataTable = masterDaoHelper.select(lbSql, dataRow);
				allMoLbGrpList.addAll(dataTable.getRows());

				lbsByLbGrp.put(lbGrp, dataTable.getRows());
			}

			// An empty group result leaves allLbs, cur_lbs and lbs_grp as they were, and skips
			// enrichment.
			if (allMoLbGrpList.size() == 0) {
				return allLbs;
			}

			// 若从分组条码列表中查询到mes_mo_lb的数据
			if (reset) {
				// allLbs now refers to the same list object as the group results.
				allLbs = allMoLbGrpList; // 以分组查询结果作为当前条码
				dataTable = new DataTable();
				dataTable.addRows(allMoLbGrpList);
				mesWpContext.setObject("cur_lbs", dataTable);

				mesWpContext.setObject("lbs_grp", lbGrps);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
			} else {
				mesWpContext.setObject("lbs_grp", lbGrps);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
			}

		} else if ("y".equals(isLbwpByGrp) && CollectionUtils.isEmpty(allLbs)) {
			// 默认不是临时组
			mesWpContext.setString("is_tmp_grp", "n");
			// This branch runs only when grouping is on and no scanned code matched a label, so
			// the scanned codes are treated as group codes. mo_code must be present in the
			// context.
			checkHelper.checkParams(mesWpContext, new String[] { "mo_code" }, 3L);

			lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,"
					+ " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
					+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
					+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
					+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
					+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.lb_grp =:lb_grp";

			// For wp_type 7, 8 or 9, the MO and creation-date window are added. mo_code was
			// already bound into dataRow when the first query was built.
			if (mesWpContext.existsAndNotEmpty("wp_type") && //
					(mesWpContext.getInt("wp_type") == 8 || mesWpContext.getInt("wp_type") == 7 || mesWpContext.getInt("wp_type") == 9)) {

				lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,"
						+ " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
						+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
						+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
						+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
						+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
						+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
						+ "\n from mes_mo_lb m"
						+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp"
						+ " and m.created_date between :before_date and :after_date";

				DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			}

			Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
			List<String> lbGrps = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
			dataTable = new DataTable();
			// For each scanned group code, rows are sorted newest first and narrowed to the
			// context MO when any row matches. The group is keyed by the scanned code, and the
			// first row's lb_code is recorded as a current label.
			for (DataRow lbGrp : curLbDataTable.getRows()) {
				dataRow.setString("lb_grp", lbGrp.getString("lb_code"));
				dataTable = masterDaoHelper.select(lbSql, dataRow);
				if (dataTable.isEmpty()) {
					continue;
				}

				List<DataRowImpl> queryAll = dataTable.getRows();
				// comparing reversed 时间倒序
				if (queryAll.size() > 1) {
					queryAll = queryAll.stream()//
							.sorted(
									Comparator.comparing((DataRow row) -> row.getDate("created_date"), Comparator.reverseOrder())//
											.thenComparing((row) -> row.getString("global_id"), Comparator.reverseOrder())//
							)
							.collect(Collectors.toList());
				}

				// 优先取当前MO的条码
				List<DataRowImpl> lbGrpByMoList = queryAll.stream()//
						.filter(obj -> mesWpContext.getString("mo_code").equals(obj.getString("mo_code")))//
						.collect(Collectors.toList());
				if (lbGrpByMoList.size() > 0) {
					queryAll = lbGrpByMoList;
				}

				allLbs.addAll(queryAll);
				lbsByLbGrp.put(lbGrp.getString("lb_code"), queryAll);

				DataRowImpl curLb = new DataRowImpl();
				curLb.setString("lb_code", queryAll.get(0).getString("lb_code"));
				dataTable.add(curLb);
			}

			// The context is only updated when at least one group code matched.
			if (allLbs.size() > 0) {
				mesWpContext.setObject("cur_lbs", dataTable);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
				mesWpContext.setObject("lbs_grp", lbGrps);
			}

		}

		// 获取条码的所有信息
		for (DataRowImpl row : dataTable.getRows()) {
			this.getLbMasData(row);
		}

		for (DataRowImpl allLb : allLbs) {
			this.getLbMasData(allLb);
		}

		return allLbs;

	}

}
