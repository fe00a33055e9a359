package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

	/**
	 * 前处理，记录批次追溯
	 */
	private void addLbTrack(DataRow mesWpContext) {
		// Retest steps record no lot tracking.
		if("y".equals(mesWpContext.getString("is_retest_wp"))) return;
		var moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
		var wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
		// Only phase_type 2 continues, so the phase test further down always holds.
		if(moInfo.getInt("phase_type") != 2) return;

		//最终批次列表，排除未知批次
		List<DataRowImpl> lbList = getFinalLbList(mesWpContext, true);
		// With no final lots there is nothing to track and no lookups run.
		if(lbList.size() < 1) return;
		DataRow bsMoSmtDataRow = null;
		DataRow bsPlSmtDataRow = null;
		DataRow smtSysPlDataRow = null;

		if(moInfo.getInt("phase_type") == 2) {
			var in = DataRowImpl.create();
			in.setString("org_code", moInfo.getString("org_code"));
			in.setString("mo_code", moInfo.getString("mo_code"));
			// Both tracking branches below read twoway_whole_type and t_qty_type from this row.
			bsMoSmtDataRow = checkHelper.checkData("bs_mo_smt", in, 1L);

			if(moInfo.existsAndNotEmpty("pl_code")) {
				// pl_code is added to the same parameter row. The bs_pl_smt lookup therefore also
				// carries org_code and mo_code.
				in.setString("pl_code", moInfo.getString("pl_code"));
				bsPlSmtDataRow = checkHelper.checkData("bs_pl_smt", in, 0L);

				var sql = "select * from smt_syspl where org_code =:org_code and pl_code =:pl_code";
				smtSysPlDataRow = masterDaoHelper.selectOne(sql, in);
			}
		}


		DataRow lbTrackWpInfo = null;
		if(mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
			lbTrackWpInfo = (DataRow) mesWpContext.getObject("lb_track_wp_info", DataRow.class);
		}

		DataRow spareLbTrackWpInfo = null;
		if(mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
			spareLbTrackWpInfo = (DataRow) mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
		}

		// The spare-tracking block and the regular block run independently. Each may insert its
		// own rows in one call.
		if(null != spareLbTrackWpInfo) {
			List<DataRow> mesMoLbTrackDtos = new ArrayList<>();
			var sql = "select lb_code from mes_mo_lb_track\n" +
					" where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
			// The filter and its parameter must be chosen by the same twoway_whole_type test. Type
			// 0 narrows by et_side, type 1 by track_num, and any other value uses neither.
			if(0 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				sql += " and et_side =:et_side";
			} else if(1 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				sql += " and track_num =:track_num";
			}

			DataRow param = DataRowImpl.create();
			param.setString("org_code", moInfo.getString("org_code"));
			param.setString("mo_code", moInfo.getString("mo_code"));
			// The search window runs from the MO's creation up to one day past the current server
			// time. This lets rows written today still match.
			param.setDate("before_date", moInfo.getDate("created_date"));
			param.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

			if(0 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				param.setInt("et_side", mesWpContext.getInt("et_side"));
			} else if(1 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				param.setInt("track_num", mesWpContext.getInt("track_num"));
			}

			List<String> lbCodeList = lbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
			// Lot codes go into IN lists in groups of 200 to bound each list. The same groups are
			// reused for the mes_mo_lbwp_uno queries further down.
			List<List<String>> grpList = BsUtils.splitList(lbCodeList,200);
			List<DataRow> mesMoLbTrackList = new ArrayList<>();
			for(var grp : grpList) {
				param.setObject("lb_code", grp);
				var dataTable = masterDaoHelper.select(sql, param);
				mesMoLbTrackList.addAll(dataTable.getRows());
			}

			// Lots already tracked for this MO, side or track are skipped below, so the same lot
			// is not inserted twice.
			List<String> existsLbCodeList = mesMoLbTrackList.stream().map(mesMoLbTrack -> mesMoLbTrack.getString("lb_code")).collect(Collectors.toList());
			DataRow nextSpareLbTrackWpInfo = null;
			if(mesWpContext.existsAndNotEmpty("next_spare_lbtrack_lb_info")) {
				nextSpareLbTrackWpInfo = (DataRow) mesWpContext.getObject("next_spare_lbtrack_lb_info", DataRow.class);
			}

			List<DataRow> addLbTrackList = new ArrayList<>(lbList.size());
			if(null != nextSpareLbTrackWpInfo) { // 下一工序不为空
				for(var lbInfo : lbList) {
					if(lbInfo.getInt("final_rs") != 1) continue;
					if(existsLbCodeList.contains(lbInfo.getString("lb_code"))) continue;
					if(nextSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
						// When the next step belongs to a parallel group, the current step must be
						// in that same group. Otherwise the step ids must be equal.
						if(wpInfo.existsAndIsEmpty("par_wp_grp") || !nextSpareLbTrackWpInfo.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))) continue;
					} else {
						if(!nextSpareLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) continue;
					}
					addLbTrackList.add(lbInfo);
				}
			}


			DataRow prevSpareLbTrackWpInfo = null;
			if(mesWpContext.existsAndNotEmpty("prev_spare_lbtrack_lb_info")) {
				prevSpareLbTrackWpInfo = (DataRow) mesWpContext.getObject("prev_spare_lbtrack_lb_info", DataRow.class);
			}

			if(null != prevSpareLbTrackWpInfo) {
				List<DataRowImpl> mesMoLbwpUnoDtoList = new ArrayList<>();
				List<String> parWpGrpList = new ArrayList<>();
				Map<String, List<DataRowImpl>> mesMoLbWpUnoByLbCodeMap = new HashMap<>();
				if(prevSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
					var parWpGrp = prevSpareLbTrackWpInfo.getString("par_wp_grp");
					var bsMoTpwpForms = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
					if(null != bsMoTpwpForms) {
						// This collects the mo_tpwp_id of every step in the previous step's
						// parallel group. Its size is the pass count a lot needs below.
						parWpGrpList = bsMoTpwpForms.stream().filter(m -> m.existsAndNotEmpty("par_wp_grp") &&
								m.getString("par_wp_grp").equals(parWpGrp)).map(m -> m.getString("mo_tpwp_id")).collect(Collectors.toList());
						var dataRow = DataRowImpl.create();
						dataRow.setString("org_code", mesWpContext.getString("org_code"));
						dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
						dataRow.setString("par_wp_grp", prevSpareLbTrackWpInfo.getString("par_wp_grp"));
						dataRow.setInt("wp_rs", 1);
						sql = "select lb_code from mes_mo_lbwp_uno\n" +
								" where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and lb_code in (:lb_code) and wp_rs =:wp_rs and mo_tpwp_id in (:mo_tpwp_id) ";
						for(var grp : grpList) {
							dataRow.setObject("lb_code", grp);
							var dataTable = masterDaoHelper.select(sql, dataRow);
							mesMoLbwpUnoDtoList.addAll(dataTable.getRows());
						}
						mesMoLbWpUnoByLbCodeMap = mesMoLbwpUnoDtoList.stream().collect(Collectors.groupingBy(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code")));
					}
				}

				for(var lbInfo : lbList) {
					if(lbInfo.getInt("final_rs") != 1) continue;
					if(existsLbCodeList.contains(lbInfo.getString("lb_code"))) continue;
					if(prevSpareLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
						List<DataRowImpl> temp = mesMoLbWpUnoByLbCodeMap.get(lbInfo.getString("lb_code"));
						// A lot enters the list only when its passed (wp_rs 1) mes_mo_lbwp_uno row
						// count equals the number of steps in the parallel group. For example,
						// with 3 steps in the group and 2 rows for the lot, the lot is skipped.
						// Other par_wp_grp_type values add the lot without this count. If mo_tpwps
						// was null, both the count and the size are 0, so the lot passes.
						if(prevSpareLbTrackWpInfo.getInt("par_wp_grp_type") == 1 && (temp == null ? 0 : temp.size()) != parWpGrpList.size()) continue;
					} else {
						if(!prevSpareLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) continue;
					}
					addLbTrackList.add(lbInfo);
				}
			}

			if(addLbTrackList.size() > 0) {
				for(var lbInfo : addLbTrackList) {
					var mesMoLbTrackDto = DataRowImpl.create();
					// Each row takes its own sequence value.
					mesMoLbTrackDto.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
					mesMoLbTrackDto.setString("org_code", moInfo.getString("org_code"));
					mesMoLbTrackDto.setString("mo_code", moInfo.getString("mo_code"));
					mesMoLbTrackDto.setString("lb_code", lbInfo.getString("lb_code"));
					// lb_qty stays 0 unless the MO's lbstat_type is 2, in which case the lot's
					// quantity is copied.
					mesMoLbTrackDto.setNumeric("lb_qty", BigDecimal.ZERO);
					if(moInfo.getInt("lbstat_type") == 2) {
						mesMoLbTrackDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
					}

					mesMoLbTrackDto.setString("pl_code", moInfo.getString("pl_code"));
					// The row is stamped with the tracking step's id, not the current step's.
					mesMoLbTrackDto.setString("mo_tpwp_id", spareLbTrackWpInfo.getString("mo_tpwp_id"));
					var etSide = 0;
					if(mesWpContext.existsAndNotEmpty("et_side")) etSide = mesWpContext.getInt("et_side");
					var trackNum = 0;
					if(mesWpContext.existsAndNotEmpty("track_num")) trackNum = mesWpContext.getInt("track_num");

					// An unset or zero side falls back to the MO's bom_side. A two-way MO with
					// t_qty_type 4 always uses bom_side, even when the context gives a side.
					if(etSide == 0) etSide = moInfo.getInt("bom_side");
					if("y".equals(moInfo.getString("is_twoway")) && bsMoSmtDataRow.getInt("t_qty_type") == 4) {
						etSide = moInfo.getInt("bom_side");
					}
					mesMoLbTrackDto.setInt("lbsrc_type", 0); //默认异材料仓
					// The source is 1 when the line's smt_mtrlloc_src is 1, or when any smt_syspl
					// row exists for the line. Both rows stay null when the MO has no pl_code.
					if((null != bsPlSmtDataRow && bsPlSmtDataRow.getInt("smt_mtrlloc_src") == 1) || null != smtSysPlDataRow) { //同材料仓
						mesMoLbTrackDto.setInt("lbsrc_type", 1);
					}
					mesMoLbTrackDto.setInt("et_side", etSide);
					mesMoLbTrackDto.setInt("track_num", trackNum);
					mesMoLbTrackDto.setString("is_post", "n");
					mesMoLbTrackDtos.add(mesMoLbTrackDto);
				}

				// All rows are written in one insert, after every row has been built.
				masterDaoHelper.insertTable("mes_mo_lb_track", mesMoLbTrackDtos);
			}

		}

		// This mirrors the spare block above. It reads lb_track_wp_info and the
		// next_/prev_lb_track_wp_info keys instead.
		if(null != lbTrackWpInfo) {
			List<DataRow> mesMoLbTrackDtos = new ArrayList<>();
			var sql = "select lb_code from mes_mo_lb_track\n" +
					" where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
			if(0 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				sql += " and et_side =:et_side";
			} else if(1 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				sql += " and track_num =:track_num";
			}

			DataRow param = DataRowImpl.create();
			param.setString("org_code", moInfo.getString("org_code"));
			param.setString("mo_code", moInfo.getString("mo_code"));
			param.setDate("before_date", moInfo.getDate("created_date"));
			param.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

			if(0 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				param.setInt("et_side", mesWpContext.getInt("et_side"));
			} else if(1 == bsMoSmtDataRow.getInt("twoway_whole_type")) {
				param.setInt("track_num", mesWpContext.getInt("track_num"));
			}

			List<String> lbCodeList = lbList.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
			List<List<String>> grpList = BsUtils.splitList(lbCodeList,200);
			List<DataRow> mesMoLbTrackList = new ArrayList<>();
			for(var grp : grpList) {
				param.setObject("lb_code", grp);
				var dataTable = masterDaoHelper.select(sql, param);
				mesMoLbTrackList.addAll(dataTable.getRows());
			}

			List<String> existsLbCodeList = mesMoLbTrackList.stream().map(mesMoLbTrack -> mesMoLbTrack.getString("lb_code")).collect(Collectors.toList());
			DataRow nextLbTrackWpInfo = null;
			if(mesWpContext.existsAndNotEmpty("next_lb_track_wp_info")) {
				nextLbTrackWpInfo = (DataRow) mesWpContext.getObject("next_lb_track_wp_info", DataRow.class);
			}

			List<DataRow> addLbTrackList = new ArrayList<>(lbList.size());
			if(null != nextLbTrackWpInfo) { // 下一工序不为空
				for(var lbInfo : lbList) {
					if(lbInfo.getInt("final_rs") != 1) continue;
					if(existsLbCodeList.contains(lbInfo.getString("lb_code"))) continue;
					if(nextLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
						if(wpInfo.existsAndIsEmpty("par_wp_grp") || !nextLbTrackWpInfo.getString("par_wp_grp").equals(wpInfo.getString("par_wp_grp"))) continue;
					} else {
						if(!nextLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) continue;
					}
					addLbTrackList.add(lbInfo);
				}
			}

			DataRow prevLbTrackWpInfo = null;
			if(mesWpContext.existsAndNotEmpty("prev_lb_track_wp_info")) {
				prevLbTrackWpInfo = (DataRow) mesWpContext.getObject("prev_lb_track_wp_info", DataRow.class);
			}

			if(null != prevLbTrackWpInfo) {
				List<DataRowImpl> mesMoLbwpUnoDtoList = new ArrayList<>();
				List<String> parWpGrpList = new ArrayList<>();
				Map<String, List<DataRowImpl>> mesMoLbWpUnoByLbCodeMap = new HashMap<>();
				if(prevLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
					var parWpGrp = prevLbTrackWpInfo.getString("par_wp_grp");
					var bsMoTpwpForms = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
					if(null != bsMoTpwpForms) {
						parWpGrpList = bsMoTpwpForms.stream().filter(m -> m.existsAndNotEmpty("par_wp_grp") &&
								m.getString("par_wp_grp").equals(parWpGrp)).map(m -> m.getString("mo_tpwp_id")).collect(Collectors.toList());
						sql = "select lb_code from mes_mo_lbwp_uno\n" +
								" where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp and lb_code in (:lb_code) and wp_rs =:wp_rs and mo_tpwp_id in (:mo_tpwp_id) ";
						var dataRow = DataRowImpl.create();
						dataRow.setString("org_code", mesWpContext.getString("org_code"));
						dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
						dataRow.setString("par_wp_grp", prevLbTrackWpInfo.getString("par_wp_grp"));
						dataRow.setInt("wp_rs", 1);
						for(var grp : grpList) {
							dataRow.setObject("lb_code", grp);
							var dataTable = masterDaoHelper.select(sql, dataRow);
							mesMoLbwpUnoDtoList.addAll(dataTable.getRows());
						}
						mesMoLbWpUnoByLbCodeMap = mesMoLbwpUnoDtoList.stream().collect(Collectors.groupingBy(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code")));
					}
				}

				for(var lbInfo : lbList) {
					if(lbInfo.getInt("final_rs") != 1) continue;
					if(existsLbCodeList.contains(lbInfo.getString("lb_code"))) continue;
					if(prevLbTrackWpInfo.existsAndNotEmpty("par_wp_grp")) {
						List<DataRowImpl> temp = mesMoLbWpUnoByLbCodeMap.get(lbInfo.getString("lb_code"));
						if(prevLbTrackWpInfo.getInt("par_wp_grp_type") == 1 && (temp == null ? 0 : temp.size()) != parWpGrpList.size()) continue;
					} else {
						if(!prevLbTrackWpInfo.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) continue;
					}
					addLbTrackList.add(lbInfo);
				}
			}

			if(addLbTrackList.size() > 0) {
				for(var lbInfo : addLbTrackList) {
					var mesMoLbTrackDto = DataRowImpl.create();
					mesMoLbTrackDto.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
					mesMoLbTrackDto.setString("org_code", moInfo.getString("org_code"));
					mesMoLbTrackDto.setString("mo_code", moInfo.getString("mo_code"));
					mesMoLbTrackDto.setString("lb_code", lbInfo.getString("lb_code"));
					mesMoLbTrackDto.setNumeric("lb_qty", BigDecimal.ZERO);
					if(moInfo.getInt("lbstat_type") == 2) {
						mesMoLbTrackDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
					}
					mesMoLbTrackDto.setString("pl_code", moInfo.getString("pl_code"));
					mesMoLbTrackDto.setString("mo_tpwp_id", lbTrackWpInfo.getString("mo_tpwp_id"));
					var etSide = 0;
					if(mesWpContext.existsAndNotEmpty("et_side")) etSide = mesWpContext.getInt("et_side");
					var trackNum = 0;
					if(mesWpContext.existsAndNotEmpty("track_num")) trackNum = mesWpContext.getInt("track_num");

					if(etSide == 0) etSide = moInfo.getInt("bom_side");
					if("y".equals(moInfo.getString("is_twoway")) && bsMoSmtDataRow.getInt("t_qty_type") == 4) {
						etSide = moInfo.getInt("bom_side");
					}
					mesMoLbTrackDto.setInt("lbsrc_type", 0); //默认异材料仓
					if((null != bsPlSmtDataRow && bsPlSmtDataRow.getInt("smt_mtrlloc_src") == 1) || null != smtSysPlDataRow) { //同材料仓
						mesMoLbTrackDto.setInt("lbsrc_type", 1);
					}
					mesMoLbTrackDto.setInt("et_side", etSide);
					mesMoLbTrackDto.setInt("track_num", trackNum);
					mesMoLbTrackDto.setString("is_post", "n");
					mesMoLbTrackDtos.add(mesMoLbTrackDto);
				}
				masterDaoHelper.insertTable("mes_mo_lb_track", mesMoLbTrackDtos);
			}

		}

	}

	/**
	 * 校验是否需要撤消批次
	 * @param revokeWp 撤消工序
	 */
	private void checkLbRevoke(DataRow mesWpContext, DataRow revokeWp){
		// Routes the revoke by lot count. More than one lot goes to lbRevoke; otherwise the first
		// lot goes to lbRevokeByGrps.
		var moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
		var mesMoLbclDataRow = DataRowImpl.create();
		mesMoLbclDataRow.setInt("cl_lau_type",1);

		//获取所有结果的批次数据
		List<DataRowImpl> allLbs = getFinalLbList(mesWpContext, true);
		if(allLbs.size() > 1){
			//多批次撤消
			moInfo.setObject("mo_tpwps", mesWpContext.getObject("mo_tpwps"));
			moInfo.setObject("mo_tpstrus", mesWpContext.getObject("mo_tpstrus"));

			if(mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
				moInfo.setObject("lb_track_wp_info", mesWpContext.getObject("lb_track_wp_info", DataRow.class));
			}

			if(mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
				moInfo.setObject("spare_lbtrack_lb_info", mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class));
			}

			lbRevoke(mesMoLbclDataRow,moInfo,allLbs, revokeWp);
		}else{
			// With an empty lot list, get(0) throws IndexOutOfBoundsException.
			lbRevokeByGrps(mesMoLbclDataRow,moInfo,allLbs.get(0), revokeWp);
		}
	}
}
