package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service rolls back the effects of a LOT scan submit at a route step. Route lookups go
 * through MesLbScanCheckService.
 */
@Service
public class MesLbScanSubmitService extends BaseService {
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;

	/**
	 * Restore LOT parts for this step
	 *
	 * @param allRevokeLbList Revoke LOT list
	 * @param mesMoDataRow MES工單
	 * @param bsMoTpwpDataRow 步骤节点
	 * @param mesMoLbclList LOT类型
	 * @param bsMoTpwpList 步骤节点
	 * @param bsMoTpstruList 步骤关联
	 * @param mesMoLbwpByLbcodeMap LOT节点步骤
	 */
	private void lbRecoverByGrp(List<DataRowImpl> allRevokeLbList, DataRow mesMoDataRow, DataRow bsMoTpwpDataRow, Map<String, DataRow> mesMoLbclList, List<DataRowImpl> bsMoTpwpList, List<DataRowImpl> bsMoTpstruList, Map<String, List<DataRowImpl>> mesMoLbwpByLbcodeMap) {
		//Retrieve the code list of the LOT to be recovered
		List<String> lbCodeList = allRevokeLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
		//split into batches
		int batchSize = 1000;
		// Keeps each "lb_code in (:lb_code)" list to at most 1000 codes. For example, 2500 codes
		// give batches of 1000, 1000 and 500. An empty revoke list gives no batches, so every
		// per-batch select is skipped.
		List<List<String>> grpList = BsUtils.splitList(lbCodeList, batchSize);
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", bsMoTpwpDataRow.getString("org_code"));
		dataRow.setString("mo_code", bsMoTpwpDataRow.getString("mo_code"));
		dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
		// Every query below limits rows to created_date between the order's creation and one day
		// past the current server time. This window must be bound on each row passed as query
		// parameters, or the named parameters are missing.
		dataRow.setDate("before_date", mesMoDataRow.getDate("created_date"));
		dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// The same window is copied onto bsMoTpwpDataRow because the parallel-group query further
		// down binds its parameters from that row, not from dataRow.
		bsMoTpwpDataRow.setDate("before_date", mesMoDataRow.getDate("created_date"));
		bsMoTpwpDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// Only when standard accumulation settings exist for this step
		String sql = "select 1 from bs_mo_lb_stdacc\n" + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
		// Per-batch queries run only if this step has any standard accumulation setting.
		if (masterDaoHelper.hasData(sql, dataRow)) {
			sql = "select mo_acclb_id, lb_code, mo_tpwp_id, is_use from mes_mo_lb_acclb\n" + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";

			List<DataRow> updateList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				if (dataTable.isNotEmpty()) {
					for (DataRow mesMoLbAcclbDataRow : dataTable.getRows()) {
						DataRow updateMesMoLbAcclb = DataRowImpl.create();
						updateMesMoLbAcclb.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
						updateMesMoLbAcclb.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
						updateMesMoLbAcclb.setObject("old_mo_tpwp_id", mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
						updateMesMoLbAcclb.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));

						// This detaches the accumulation row from the LOT and step and marks it
						// unused. The old_ keys hold the values read from the row, and the others
						// are the new values.
						updateMesMoLbAcclb.setString("lb_code", null);
						updateMesMoLbAcclb.setString("mo_tpwp_id", null);
						updateMesMoLbAcclb.setString("is_use", "n");

						updateList.add(updateMesMoLbAcclb);
					}
				}
			}
			masterDaoHelper.updateTable("mes_mo_lb_acclb", updateList);
		}
		// delete
		if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
			// mes_mo_lbwp_uno rows are removed only for steps in a parallel group.
			sql = "select lbwp_uno_id from mes_mo_lbwp_uno\n" + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";
			List<DataRow> delList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable mesMoLbwpUnoDataTable = masterDaoHelper.select(sql, dataRow);
				if (mesMoLbwpUnoDataTable.isNotEmpty()) {
					for (DataRow mesMoLbwpUno : mesMoLbwpUnoDataTable.getRows()) {
						DataRow delDataRow = DataRowImpl.create();
						delDataRow.setObject("old_lbwp_uno_id", mesMoLbwpUno.getObject("lbwp_uno_id"));
						delList.add(delDataRow);
					}
				}
			}
			masterDaoHelper.deleteTable("mes_mo_lbwp_uno", delList);
		}
		// Reset random check flags of a random grouping step
		if (bsMoTpwpDataRow.getInt("is_rnd_wp_type") == 2 && (bsMoTpwpDataRow.getInt("rnd_wp_type") == 1 || bsMoTpwpDataRow.getInt("rnd_wp_type") == 2)) {
			sql = "select rndlb_id, is_rndgrp_cmp, is_rnd_cmp, is_skip_rnd from mes_mo_rndlb\n" + " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
			List<DataRow> updateList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable mesMoRndlbDataTable = masterDaoHelper.select(sql, dataRow);
				if (mesMoRndlbDataTable.isNotEmpty()) {
					for (DataRow mesMoRndlbDataRow : mesMoRndlbDataTable.getRows()) {
						if ("y".equals(mesMoRndlbDataRow.getString("is_rnd_cmp")) || "y".equals(mesMoRndlbDataRow.getString("is_skip_rnd"))) {
							DataRow updateDataRow = DataRowImpl.create();
							updateDataRow.setObject("old_rndlb_id", mesMoRndlbDataRow.getObject("rndlb_id"));
							if ("y".equals(mesMoRndlbDataRow.getString("is_rnd_cmp"))) {
								updateDataRow.setObject("old_is_rnd_cmp", mesMoRndlbDataRow.getObject("is_rnd_cmp"));    // old LOT status
								updateDataRow.setObject("is_rnd_cmp", "n");    // new LOT status
							}
							if ("y".equals(mesMoRndlbDataRow.getString("is_skip_rnd"))) {
								updateDataRow.setObject("old_is_skip_rnd", mesMoRndlbDataRow.getObject("is_skip_rnd"));    //旧LOT state
								updateDataRow.setObject("is_skip_rnd", "n");    //新LOT状态
							}
							updateList.add(updateDataRow);
						}
					}
				}
			}
			masterDaoHelper.updateTable("mes_mo_rndlb", updateList);
		}
		// For a parallel group, search the following random steps from its first step
		String wpCode = bsMoTpwpDataRow.getString("wp_code");
		// For a parallel group, the following random steps are searched from the group's
		// lowest-seq step. get() throws if the query returns no row.
		if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
			sql = "select org_code, mo_code, seq, wp_code from bs_mo_tpwp\n" + " where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and created_date between :before_date and :after_date";
			DataTable bsMoTpwpDataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
			DataRow firstParWp = bsMoTpwpDataTable.stream()
					.min(Comparator.comparing(o -> o.getLong("seq")))
					.get();

			wpCode = firstParWp.getString("wp_code");
		}
		List<DataRowImpl> nextRndWpList = mesLbScanCheckService.getNextRndWps(0, bsMoTpwpDataRow.getString("mo_code"), wpCode, "y", bsMoTpstruList);
		if (nextRndWpList.size() > 0) {
			// Delete random check records of the following random steps
			for (DataRow rndWp : nextRndWpList) {
				// Only random steps of type 1 or 2 have their records deleted. rndWp is the
				// parameter row here, so it receives the date window and each lb_code batch.
				if (rndWp.getInt("rnd_wp_type") != 1 && rndWp.getInt("rnd_wp_type") != 2)
					continue;
				rndWp.setDate("before_date", mesMoDataRow.getDate("created_date"));
				rndWp.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

				sql = "select rndlb_id from mes_mo_rndlb\n" + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";
				List<DataRow> rndDelList = new ArrayList<>();
				for (List<String> grp : grpList) {
					rndWp.setObject("lb_code", grp);
					DataTable dataTable = masterDaoHelper.select(sql, rndWp);
					if (dataTable.isNotEmpty()) {
						for (DataRow mesMoRndLbDataRow : dataTable.getRows()) {
							DataRow del = DataRowImpl.create();
							del.setObject("old_rndlb_id", mesMoRndLbDataRow.getObject("rndlb_id"));
							rndDelList.add(del);
						}
					}
				}
				masterDaoHelper.deleteTable("mes_mo_rndlb", rndDelList);
			}
		}
		// Clear LOT time records
		sql = "select 1 from mes_mo_lbtime\n" + " where org_code =:org_code and mo_code =:mo_code and ctrl_mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
		if (masterDaoHelper.hasData(sql, dataRow)) {
			sql = "select lbtime_id, ctrl_wp_rs, ctrl_lbwp_id from mes_mo_lbtime\n" + " where org_code =:org_code and mo_code =:mo_code and ctrl_mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and ctrl_wp_rs <> 0 and ctrl_lbwp_id is not null and created_date between :before_date and :after_date";
			List<DataRow> updateList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				if (dataTable.isNotEmpty()) {
					for (DataRow mesMoLbTimeDataRow : dataTable.getRows()) {
						DataRow update = DataRowImpl.create();
						update.setObject("old_lbtime_id", mesMoLbTimeDataRow.getObject("lbtime_id"));
						update.setObject("old_ctrl_wp_rs", mesMoLbTimeDataRow.getObject("ctrl_wp_rs"));
						update.setObject("old_ctrl_lbwp_id", mesMoLbTimeDataRow.getObject("ctrl_lbwp_id"));

						update.setDate("ctrl_wp_pbdate", null);
						update.setDate("ctrl_wp_pedate", null);
						update.setInt("ctrl_wp_rs", 0);
						update.setString("ctrl_lbwp_id", null);

						updateList.add(update);
					}
				}
			}
			masterDaoHelper.updateTable("mes_mo_lbtime", updateList);
		}
		// Time records where this step is the previous step are deleted outright rather than
		// reset.
		sql = "select 1 from mes_mo_lbtime\n" + " where org_code =:org_code and mo_code =:mo_code and pre_mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
		if (masterDaoHelper.hasData(sql, dataRow)) {
			sql = "select lbtime_id from mes_mo_lbtime\n" + " where org_code =:org_code and mo_code =:mo_code and pre_mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date";
			List<DataRow> deleteList = new ArrayList<>();
			for (List<String> grp : grpList) {
				dataRow.setObject("lb_code", grp);
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);
				if (dataTable.isNotEmpty()) {
					for (DataRow mesMoLbTimeDataRow : dataTable.getRows()) {
						DataRow delete = DataRowImpl.create();
						delete.setObject("old_lbtime_id", mesMoLbTimeDataRow.getObject("lbtime_id"));
						deleteList.add(delete);
					}
				}
			}
			masterDaoHelper.deleteTable("mes_mo_lbtime", deleteList);
		}
		// Build the LOT updates and the rework records to delete
		List<DataRow> delMesMoLbRpList = new ArrayList<>();
		List<DataRow> updateMesMoLbList = new ArrayList<>();
		for (DataRow lbInfo : allRevokeLbList) {
			// Every revoked lb_code must have an entry in mesMoLbclList. A missing one fails with
			// a NullPointerException at the first cl_lau_type read.
			DataRow mesMoLbclDataRow = mesMoLbclList.get(lbInfo.getString("lb_code"));
			DataRow updateMesMoLb = DataRowImpl.create();
			updateMesMoLb.setObject("old_org_code", lbInfo.getObject("org_code"));
			updateMesMoLb.setObject("old_mo_code", lbInfo.getObject("mo_code"));
			updateMesMoLb.setObject("old_lb_code", lbInfo.getObject("lb_code"));

			if ("y".equals(lbInfo.getString("is_sdcl"))) {
				updateMesMoLb.setObject("old_is_sdcl", lbInfo.getObject("is_sdcl"));
				updateMesMoLb.setObject("old_sd_cl_user", lbInfo.getObject("sd_cl_user"));

				updateMesMoLb.setString("is_sdcl", "n");
				updateMesMoLb.setString("sd_cl_user", null);
				updateMesMoLb.setDate("sd_cl_date", null);
			}
			// The flag is written back onto lbInfo, so the same row object queues its rework
			// record for deletion at most once, even if it appears twice in allRevokeLbList.
			if (lbInfo.notExists("clear_rework_tp_code")) {
				lbInfo.setString("clear_rework_tp_code", "n");
			}
			// With cl_lau_type 2, rework_tp_code, next_mo_tpwp_id and next_wp_code are cleared.
			if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("rework_tp_code")) {
				updateMesMoLb.setObject("old_rework_tp_code", lbInfo.getObject("rework_tp_code"));
				updateMesMoLb.setString("rework_tp_code", null);
				if ("n".equals(lbInfo.getString("clear_rework_tp_code"))) {
					DataRow delDataRow = DataRowImpl.create();
					delDataRow.setObject("old_org_code", lbInfo.getObject("org_code"));
					delDataRow.setObject("old_mo_code", lbInfo.getObject("mo_code"));
					delDataRow.setObject("old_lb_code", lbInfo.getObject("lb_code"));
					delMesMoLbRpList.add(delDataRow);
					lbInfo.setString("clear_rework_tp_code", "y");
				}
			}
			if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
				updateMesMoLb.setObject("old_is_wp_cmp", lbInfo.getObject("is_wp_cmp"));
				updateMesMoLb.setString("is_wp_cmp", "n");
			}
			if ("y".equals(lbInfo.getString("is_tf_lb"))) {
				updateMesMoLb.setObject("old_is_tf_lb", lbInfo.getObject("is_tf_lb"));
				updateMesMoLb.setString("is_tf_lb", "n");
				if (lbInfo.existsAndNotEmpty("pallet_code")) {
					updateMesMoLb.setObject("old_pallet_code", lbInfo.getObject("pallet_code"));
					updateMesMoLb.setString("pallet_code", null);
				}
				if ("y".equals(lbInfo.getString("is_cpx_pack"))) {
					updateMesMoLb.setObject("old_is_cpx_pack", lbInfo.getObject("is_cpx_pack"));
					updateMesMoLb.setString("is_cpx_pack", "n");
				}
			}
			if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
				updateMesMoLb.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));
				updateMesMoLb.setString("next_mo_tpwp_id", null);
			}
			if (mesMoLbclDataRow.getInt("cl_lau_type") == 2 && lbInfo.existsAndNotEmpty("next_wp_code")) {
				updateMesMoLb.setObject("old_next_wp_code", lbInfo.getObject("next_wp_code"));
				updateMesMoLb.setString("next_wp_code", null);
			}
			if (lbInfo.existsAndNotEmpty("cur_wvalue")) {
				updateMesMoLb.setObject("old_cur_wvalue", lbInfo.getObject("cur_wvalue"));
				updateMesMoLb.setString("cur_wvalue", null);
			}
			List<DataRowImpl> lbwpDataRows = mesMoLbwpByLbcodeMap.get(lbInfo.getString("lb_code"));
			boolean update = false;
			// If the LOT has flowed to the current step
			if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(mesMoLbclDataRow.getString("cle_mo_tpwp_id"))) {
				List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream()
						.filter(l -> l.getString("mo_code").equals(bsMoTpwpDataRow.getString("mo_code"))
								&& l.getString("mo_tpwp_id").equals(bsMoTpwpDataRow.getString("mo_tpwp_id"))
								&& l.getString("lb_code").equals(lbInfo.getString("lb_code"))
						)
						.collect(Collectors.toList());
				if (mesMoLbwpDataRows.size() == 0) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
				}
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
					// The transfer is undone directly only when the LOT already carries the step's
					// new lbtype_code. Otherwise the LOT is rolled back from its lbwp history like
					// a normal step.
					if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
						//如果转出的lbtype_code 等于lbScanData的 new_lbtype_code，则只恢复new_lbtype_code情况
						tflbRecover(updateMesMoLb, lbInfo);
						commonlbRecover(updateMesMoLb, lbInfo);
						update = true;
					} else {
						DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
						// For lbwp_dpart_type 1 with exactly two rows, the second row is used.
						// Which row is second depends on the order of the lists in
						// mesMoLbwpByLbcodeMap.
						if (1 == bsMoTpwpDataRow.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size() == 2) {
							mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
						}
						// The LOT is restored from its lbwp row at the previous step. Without a
						// previous step, only a first step may fall back to the initial state, and
						// any other step is rejected with mes.msg.0514.
						if (mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")) {
							String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
							//Query the mesMoLbwp rows of the previous step
							List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream()
									.filter(l -> l.getString("mo_code").equals(bsMoTpwpDataRow.getString("mo_code"))
											&& l.getString("mo_tpwp_id").equals(preMoTpwpId)
											&& l.getString("lb_code").equals(lbInfo.getString("lb_code"))
									)
									.collect(Collectors.toList());
							if (preMesMoLbwpDataRows.size() == 0) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
							}
							DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);
							updateByMesMoLbwp(updateMesMoLb, lbInfo, preMesMoLbwpDataRow);
							if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
								String prevBsMoTpwpId = preMesMoLbwpDataRow.getString("mo_tpwp_id");
								List<DataRowImpl> preBsMoTpwpList = bsMoTpwpList
										.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(prevBsMoTpwpId))
										.collect(Collectors.toList());
								if (preBsMoTpwpList.size() > 0) {
									DataRow prevBsMoTpwp = preBsMoTpwpList.get(0);
									//Determine whether it is a random step, if so, convert it to the first step of the random step
									if (prevBsMoTpwp.existsAndNotEmpty("par_wp_grp")) {
										String parWpGrp = prevBsMoTpwp.getString("par_wp_grp");
										List<DataRow> randomWpGrpList = bsMoTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
										prevBsMoTpwp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
									}
									List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(prevBsMoTpwp.getString("wp_code"), "y", bsMoTpstruList);
									updateMesMoLb.setObject("old_next_wp_code", lbInfo.getObject("next_wp_code"));
									// next_wp_code is fixed only when there is exactly one
									// following step and it is outside a parallel group. Otherwise
									// it is cleared.
									if (nextWpList.size() == 1 && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")) {
										updateMesMoLb.setString("next_wp_code", nextWpList.get(0).getString("wp_code"));
									} else {
										updateMesMoLb.setString("next_wp_code", null);
									}
								}
							}
							update = true;

						} else if ("y".equals(bsMoTpwpDataRow.getString("is_first_wp"))) {
							initlbRecover(updateMesMoLb, lbInfo);
							commonlbRecover(updateMesMoLb, lbInfo);
							update = true;
						} else {
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
						}
					}
				} else {
					DataRow mesMoLbwpDataRow = mesMoLbwpDataRows.get(0);
					if (1 == bsMoTpwpDataRow.getInt("lbwp_dpart_type") && mesMoLbwpDataRows.size() == 2) {
						mesMoLbwpDataRow = mesMoLbwpDataRows.get(1);
					}
					if (mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")) {
						//如果pre_mo_tpwp_id有值
						String preMoTpwpId = mesMoLbwpDataRow.getString("pre_mo_tpwp_id");
						List<DataRowImpl> preMesMoLbwpDataRows = lbwpDataRows.stream()
								.filter(l -> l.getString("mo_code").equals(bsMoTpwpDataRow.getString("mo_code"))
										&& l.getString("mo_tpwp_id").equals(preMoTpwpId)
										&& l.getString("lb_code").equals(lbInfo.getString("lb_code"))
								)
								.collect(Collectors.toList());
						if (preMesMoLbwpDataRows.size() == 0) {
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
						}
						DataRow preMesMoLbwpDataRow = preMesMoLbwpDataRows.get(0);
						updateByMesMoLbwp(updateMesMoLb, lbInfo, preMesMoLbwpDataRow);
						if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
							String prevBsMoTpwpId = preMesMoLbwpDataRow.getString("mo_tpwp_id");
							List<DataRowImpl> preBsMoTpwpList = bsMoTpwpList
									.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(prevBsMoTpwpId))
									.collect(Collectors.toList());
							if (preBsMoTpwpList.size() > 0) {
								DataRow prevBsMoTpwp = preBsMoTpwpList.get(0);
								//Determine whether it is a random step, if so, convert it to the first step of the random step
								if (prevBsMoTpwp.existsAndNotEmpty("par_wp_grp")) {
									String parWpGrp = prevBsMoTpwp.getString("par_wp_grp");
									List<DataRow> randomWpGrpList = bsMoTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
									prevBsMoTpwp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
								}
								List<DataRowImpl> nextWpList = mesLbScanCheckService.getNextWps(prevBsMoTpwp.getString("wp_code"), "y", bsMoTpstruList);
								updateMesMoLb.setObject("old_next_wp_code", lbInfo.getObject("next_wp_code"));
								if (nextWpList.size() == 1 && nextWpList.get(0).existsAndIsEmpty("par_wp_grp")) {
									updateMesMoLb.setString("next_wp_code", nextWpList.get(0).getString("wp_code"));
								} else {
									updateMesMoLb.setString("next_wp_code", null);
								}
							}
						}
						update = true;
					} else if ("y".equals(bsMoTpwpDataRow.getString("is_first_wp"))) {
						initlbRecover(updateMesMoLb, lbInfo);
						commonlbRecover(updateMesMoLb, lbInfo);
						update = true;
					} else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", new Object[]{lbInfo.getString("lb_code"), bsMoTpwpDataRow.getString("wp_code")}));
					}
				}
			} else {
				if ("y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))) {
					if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
						tflbRecover(updateMesMoLb, lbInfo);
						commonlbRecover(updateMesMoLb, lbInfo);
						update = true;
					}
				}
			}
			// The resets collected above for is_sdcl, rework_tp_code, is_wp_cmp, is_tf_lb, next
			// step and cur_wvalue are written only when update is true. Otherwise they are dropped
			// for this LOT.
			if (update) {
				updateMesMoLbList.add(updateMesMoLb);
			}

			// This recomputes this step's lbwp rows for the flow record. get(0) below throws if
			// the LOT has none for this step, which the branch for LOTs at other steps does not
			// check.
			List<DataRowImpl> mesMoLbwpDataRows = lbwpDataRows.stream()
					.filter(l -> l.getString("mo_code").equals(bsMoTpwpDataRow.getString("mo_code"))
							&& l.getString("mo_tpwp_id").equals(bsMoTpwpDataRow.getString("mo_tpwp_id"))
							&& l.getString("lb_code").equals(lbInfo.getString("lb_code"))
					)
					.collect(Collectors.toList());


			// For lbwp_dpart_type 1 with several rows, only rows with wp_flow_stat 0 are kept as
			// the source for device, work unit and lbwp_id.
			if (mesMoLbwpDataRows.size() > 1 && bsMoTpwpDataRow.getInt("lbwp_dpart_type") == 1) {
				mesMoLbwpDataRows = mesMoLbwpDataRows
						.stream().filter(mesMoLbwp -> mesMoLbwp.getInt("wp_flow_stat") == 0)
						.collect(Collectors.toList());
			}
			//Add LOT flow data
			DataRow mesMoLbclDtDataRow = DataRowImpl.create();
			mesMoLbclDtDataRow.setString("lbcl_id", mesMoLbclDataRow.getString("lbcl_id"));
			mesMoLbclDtDataRow.setString("lb_code", lbInfo.getString("lb_code"));

			// The flow sequence goes up by one per step. A stored 4 gives 5, and a missing value
			// gives 1. The new value is written back at the end of the loop, so a repeated lb_code
			// gets 5 and then 6.
			long clTpwpSeq = mesMoLbclDataRow.existsAndNotEmpty("cl_tpwp_seq") ? mesMoLbclDataRow.getLong("cl_tpwp_seq") + 1 : 1;
			mesMoLbclDtDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
			mesMoLbclDtDataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
			mesMoLbclDtDataRow.setString("cl_dev_code", mesMoLbwpDataRows.get(0).getString("dev_code"));
			mesMoLbclDtDataRow.setString("cl_wu_code", mesMoLbwpDataRows.get(0).getString("wu_code"));
			mesMoLbclDtDataRow.setString("lbwp_id", mesMoLbwpDataRows.get(0).getString("lbwp_id"));

			// The list must already be present in the lbcl row. The flow record is only added in
			// memory here and is not written to the database by this method.
			List<DataRow> mesMoLbclDtList = (List<DataRow>) mesMoLbclDataRow.getObject("mes_mo_lbcl_dts", List.class);
			mesMoLbclDtList.add(mesMoLbclDtDataRow);
			mesMoLbclDataRow.setLong("cl_tpwp_seq", clTpwpSeq);
		}
		// Rework cleanup runs in this order: valid mes_lb_tp rows, their mes_lb_tpstru and
		// mes_lb_tpwp children by lb_tp_id, then mes_mo_lb_rp. The child rows are found by id, so
		// deleting the parent rows first does not hide them.
		if (delMesMoLbRpList.size() > 0) {
			List<String> delLbCodeList = delMesMoLbRpList.stream().map(delMesMoLbRp -> delMesMoLbRp.getString("old_lb_code")).collect(Collectors.toList());
			dataRow.setObject("lb_code", delLbCodeList);

			sql = "select lb_tp_id from mes_lb_tp\n"
					+ " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and is_valid = 'y' and created_date between :before_date and :after_date";

			DataTable mesLbTpDataTable = masterDaoHelper.select(sql, dataRow);

			if(mesLbTpDataTable.isNotEmpty()) {
				//2.刪除所有符合條件的 mes_lb_tp
				List<String> lbTpIdList = mesLbTpDataTable.stream()
						.map(mesLbTp -> mesLbTp.getString("lb_tp_id"))
						.collect(Collectors.toList());

				List<DataRowImpl> delMesLbTpList = new ArrayList<>(mesLbTpDataTable.size());
				for (String lbTpId : lbTpIdList) {
					DataRowImpl delDataRow = new DataRowImpl();
					delDataRow.setObject("old_lb_tp_id", lbTpId);
					delMesLbTpList.add(delDataRow);
				}
				masterDaoHelper.deleteTable("mes_lb_tp", delMesLbTpList);

				//3.查出所有符合條件的 mes_lb_tpstru，刪除
				dataRow.setObject("lb_tp_id", lbTpIdList);
				sql = "select lb_tpstru_id from mes_lb_tpstru where lb_tp_id in (:lb_tp_id)";

				DataTable mesLbTpstruDataTable = masterDaoHelper.select(sql, dataRow);
				if (mesLbTpstruDataTable.isNotEmpty()) {
					List<DataRowImpl> delList = new ArrayList<>(mesLbTpstruDataTable.size());
					for (DataRow mesLbTpstru : mesLbTpstruDataTable.getRows()) {
						DataRowImpl del = new DataRowImpl();
						del.setObject("old_lb_tpstru_id", mesLbTpstru.getObject("lb_tpstru_id"));
						delList.add(del);
					}
					masterDaoHelper.deleteTable("mes_lb_tpstru", delList);
				}

				//4.查出所有符合條件的 mes_lb_tpwp，刪除
				sql = "select lb_tpwp_id from mes_lb_tpwp where lb_tp_id in (:lb_tp_id)";

				DataTable mesLbTpwpDataTable = masterDaoHelper.select(sql, dataRow);
				if (mesLbTpwpDataTable.isNotEmpty()) {
					List<DataRowImpl> delList = new ArrayList<>(mesLbTpwpDataTable.size());
					for (DataRow mesLbTpwp : mesLbTpwpDataTable.getRows()) {
						DataRowImpl del = new DataRowImpl();
						del.setObject("old_lb_tpwp_id", mesLbTpwp.getObject("lb_tpwp_id"));
						delList.add(del);
					}
					masterDaoHelper.deleteTable("mes_lb_tpwp", delList);
				}

			}
			masterDaoHelper.deleteTable("mes_mo_lb_rp", delMesMoLbRpList);
		}
		// The LOT rows are updated last, after all dependent records for the batches have been
		// changed.
		if (updateMesMoLbList.size() > 0) {
			masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLbList);
		}
	}

}
