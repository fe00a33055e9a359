package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;
	
	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	/**
	 * Moves the lot back from its current step to the step in revokeBsMoTpwpDataRow. In order it
	 * runs the custom before-save hook, the split and step checks, clears sample-check and QC
	 * rows, reverts step records, writes the lbcl rows and runs the after-save hook. Any failed
	 * check throws BusinessException.
	 */
	private void lbRevoke(DataRow mesMoLbclDataRow, DataRow moInfo, DataRow lbInfo,
						  DataRow revokeBsMoTpwpDataRow) {
		String orgCode = moInfo.getString("org_code");
		String moCode = moInfo.getString("mo_code");
		String lbCode = lbInfo.getString("lb_code");

		// 批次回退前自定义校验
		DataRow params = DataRowImpl.create();
		params.setString("org_code", orgCode);
		params.setString("mo_code", moCode);
		DataRowImpl curLb = new DataRowImpl();
		curLb.addAll(lbInfo);
		DataTable curLbs = new DataTable();
		curLbs.add(curLb);
		params.setObject("cur_lbs", curLbs);
		params.setString("revoke_wp_code", revokeBsMoTpwpDataRow.getString("wp_code"));

		// The custom hook runs before any reads or writes so it can reject the revoke early.
		// params is reused for the after-save hook.
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpRevokeBeforeSaveForApi(params));

		//批次是否在某个在制品执行完工后拆过批
		lbInfo.setDate("before_date", moInfo.getDate("created_date"));
		lbInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		// For a lot marked complete at a step, any split row matching lb_code or ext_lb_code
		// blocks the revoke.
		if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
			String sql = "select mmsl.sin_code from mes_mo_sin_lb mmsl\n" +
					" where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code =:lb_code or mmsl.ext_lb_code =:lb_code)";
			DataRow mesMoSinLbDataRow = masterDaoHelper.selectOne(sql, lbInfo);
			if (null != mesMoSinLbDataRow) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0137", lbCode, mesMoSinLbDataRow.getString("sin_code")));
			}
		}

		List<DataRowImpl> wpList = mesLbScanCheckService.getWpList(orgCode, moCode);
		List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode, wpList);
		List<DataRow> lastClctWps = mesLbScanCheckService.getLastClctWp(tpstruList, wpList);
		DataRow lbTrackWpInfo = null;
		DataRow spareLbTrackWpInfo = null;
		// Track-step info is filled only for phase_type 2. Otherwise both values stay null when
		// passed to lbRevokeByWps.
		if (moInfo.getInt("phase_type") == 2) {
			DataRow mesWpContext = DataRowImpl.create();
			mesWpContext.setObject("mo_tpwps", wpList);
			mesWpContext.setObject("mo_tpstrus", tpstruList);
			mesWpContext.setObject("mo_info", moInfo);

			mesLbScanCheckService.fillLbTrackWp(mesWpContext);
			mesLbScanCheckService.fillSpareLbTrackWp(mesWpContext);

            if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
                lbTrackWpInfo = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
            }
            if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                spareLbTrackWpInfo = mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
            }
		}
		//获取需要回退的在制品信息
		DataRow revokeWpInfo = null;
		DataRow lbwpInfo = null;
		// The target step must be in the order's step list, matched by mo_tpwp_id. The lot's
		// current step must be there too, or 0819 is thrown.
		List<DataRow> findByWpCode=wpList.stream().filter(b->b.getString("mo_tpwp_id").equals(revokeBsMoTpwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
		if (findByWpCode!=null && findByWpCode.size() > 0) {
			revokeWpInfo = findByWpCode.get(0);
			List<DataRow> findByMoTpwpId=wpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
			if (findByMoTpwpId.size()>0){
				lbwpInfo = findByMoTpwpId.get(0);
			}
			if (lbwpInfo == null){
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", lbCode));
			}
		} else {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(revokeBsMoTpwpDataRow, new String[]{"org_code", "mo_code", "wp_code"}));
		}
		List<String> lbCodeList = new ArrayList<>();
		lbCodeList.add(lbCode);

		Map<String, List<String>> tfMap = new HashMap<>();
		Set<String> lbCodes = new HashSet<>();
		lbCodes.add(lbCode);
		// For src_lb_type 2 no transfer lots are gathered. Otherwise getTfLbsPrev may add codes to
		// lbCodes and entries to tfMap.
		if (lbInfo.getInt("src_lb_type") != 2) {
			this.getTfLbsPrev(moInfo, lbCodeList, lbCodes, tfMap);
		}
		List<DataRowImpl> lbwpDataRows = mesLbScanCheckService.getLbwpsByLbs(moInfo, new ArrayList<>(lbCodes));
		boolean flag;
		if ("y".equals(lbwpInfo.getString("is_ngdeal_wp"))){
            //获取带回修流程的在制品记录
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("mo_code", moCode);
            dataRow.setString("mo_tpwp_id", lbwpInfo.getString("mo_tpwp_id"));
            // A set is bound here so the IN clause covers the lot and any transfer lots.
            dataRow.setObject("lb_code", lbCodes);
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			String sql = "select lbwp_id, org_code, mo_code, lb_code, lb_qty, lb_sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, wp_code, pl_code, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, cur_wvalue, wp_flow_stat, retest_stat, is_wp_cmp, bat_lbwp_id, et_side, track_num, sd_cl_user, sd_cl_date, pallet_code, rework_tp_code, is_lbwp_copy, pre_mo_tpwp_id, pre_wp_code\n" +
					" from mes_mo_lbwp\n" +
					" where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and created_date between :before_date and :after_date and rework_tp_code is not null";
			DataTable dataTable = masterDaoHelper.select(sql,dataRow);
			if (dataTable.isNotEmpty()){
				lbwpDataRows.addAll(dataTable.getRows());
				// The resort happens only when rework rows were added. Otherwise the order from
				// getLbwpsByLbs is kept.
				lbwpDataRows=lbwpDataRows.stream().sorted(Comparator.comparing(j->j.getString("lbwp_id"),Comparator.reverseOrder())).collect(Collectors.toList());
			}
		}

        Map<String, List<DataRowImpl>> lbwpByLbcode = lbwpDataRows.stream().collect(Collectors.groupingBy(mesMoLbwp -> mesMoLbwp.getString("lb_code")));
        for (Map.Entry<String, List<DataRowImpl>> entry : lbwpByLbcode.entrySet()) {
            if (entry.getValue().size() == 0) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
            }
        }
        //判断批次是否可退到当前在制品
		flag = this.checkLbRevokeLbwp(lbwpDataRows, revokeWpInfo, lbwpInfo);
		if (!flag) {
			// For a non-defect step a failed check always throws, whichever message applies.
			if ("n".equals(lbwpInfo.getString("is_ngdeal_wp"))){
				List<DataRow> revokeWpList = new ArrayList<>();
				//收集回退区间内的非不良处理工步
				for (DataRow bsMoTpwp : wpList) {
					// Bounds are inclusive. With the target at seq 20 and the lot at seq 50,
					// non-defect steps with seq 20, 30, 40 and 50 are collected. The first of
					// these without a step record is reported by 1092, otherwise 0514 is thrown.
					if (!"y".equals(bsMoTpwp.getString("is_ngdeal_wp"))
									&& !( bsMoTpwp.getLong("seq") < revokeWpInfo.getLong("seq") || bsMoTpwp.getLong("seq") > lbwpInfo.getLong("seq") ) ) {
						revokeWpList.add(bsMoTpwp);
					}					
				}
				List<String> list=lbwpDataRows.stream().map(mesMoLbwp -> mesMoLbwp.getString("mo_tpwp_id")).collect(Collectors.toList());
				List<DataRow> noFindWpList = revokeWpList.stream().filter(revokeWp-> !list.contains(revokeWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
				if (noFindWpList.size()>0){
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.1092", lbInfo.getString("lb_code"), noFindWpList.get(0).getString("wp_code")));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
				}
			} else {
				// 取当前工步以外最新的在制品记录，比较回退工步与其所在工步的顺序
                String curBsMoTpwpId = lbwpInfo.getString("mo_tpwp_id");
                // temp.get(0) is taken as the latest record, which relies on lbwpDataRows being
                // sorted by lbwp_id descending in the rework branch above.
                List<DataRowImpl> temp=lbwpDataRows.stream().filter(mesMoLbwp -> !mesMoLbwp.getString("mo_tpwp_id").equals(curBsMoTpwpId)).collect(Collectors.toList());
                if (temp.size() > 0) {
                    List<DataRowImpl> curBsMoTpwpList=wpList.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(temp.get(0).getString("mo_tpwp_id"))).collect(Collectors.toList());
                    if (curBsMoTpwpList.size() > 0) {
						// Ends the revoke here when the target is at or after the latest other
						// step. Nothing after this point runs, so no rows are cleared or written
						// and the after-save hook is not called.
						if (revokeWpInfo.getLong("seq") >= curBsMoTpwpList.get(0).getLong("seq")) {
							return;
						}
						// Going back past the latest other step is allowed only for steps with
						// is_rnd_wp_type 2.
						if (revokeWpInfo.getInt("is_rnd_wp_type") != 2) {
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
						}
						flag = true;
					}
				}
			}
		}
		// Also catches the defect-step branch when no other-step record or matching step was
		// found.
		if (!flag) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0514", lbInfo.getString("lb_code"), revokeWpInfo.getString("wp_code")));
		}
		// The header records a revoke from the lot's current step (clb) to the target step (cle).
		// It is posted and audited by the same user at the same time.
		DataRow mesMoLbclDto = DataRowImpl.create();
		mesMoLbclDto.setString("lbcl_id", uuidHelper.next());
		mesMoLbclDto.setString("org_code", orgCode);
		mesMoLbclDto.setString("mo_code", moCode);
		mesMoLbclDto.setString("lb_code", lbCode);
		mesMoLbclDto.setString("lbtype_code", lbInfo.getString("lbtype_code"));
		mesMoLbclDto.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
		mesMoLbclDto.setString("clb_mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
		mesMoLbclDto.setString("cle_mo_tpwp_id", revokeWpInfo.getString("mo_tpwp_id"));
		mesMoLbclDto.setInt("cl_lau_type", mesMoLbclDataRow.getInt("cl_lau_type"));
		if ( mesMoLbclDataRow.existsAndNotEmpty("cl_cause")) {
			mesMoLbclDto.setString("cl_cause", mesMoLbclDataRow.getString("cl_cause"));
		}
		mesMoLbclDto.setInt("lbcel_stat", 3);
		mesMoLbclDto.setString("post_by", requestHelper.getUser().getUserCode());
		mesMoLbclDto.setDate("post_date", masterDaoHelper.getServerDateTime());
		mesMoLbclDto.setString("audit_by", requestHelper.getUser().getUserCode());
		mesMoLbclDto.setDate("audit_date", masterDaoHelper.getServerDateTime());

		List<DataRow> mesMoLbclDtList = new ArrayList<>();
		// The detail list is attached empty. lbRevokeByWps fills it, so the inserts must stay
		// after that call.
		mesMoLbclDto.setObject("mes_mo_lbcl_dts", mesMoLbclDtList);

		// 清除批次相关的抽检记录及QC判定记录
		if ("y".equals(lbInfo.getString("is_sdcl"))) {
			String sql = "select mmsl.org_code, mmsl.sdcl_code, mmsl.lb_code\n" +
					" from mes_mo_sdcl mms left join mes_mo_sdcl_lb mmsl on mms.org_code = mmsl.org_code and mms.sdcl_code = mmsl.sdcl_code" +
					" where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.sdcl_stat != 3 and mms.created_date between :before_date and :after_date and mmsl.created_date between :before_date and :after_date and (mmsl.lb_code =:lb_code or mmsl.ext_lb_code = :lb_code)";
			DataTable dataTable = masterDaoHelper.select(sql, lbInfo);
			if (dataTable.isNotEmpty()) {
				Map<String, List<DataRowImpl>> sdclGrp = dataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("sdcl_code")));
				for (Map.Entry<String, List<DataRowImpl>> entry : sdclGrp.entrySet()) {
					DataRow mesMoSdcl = DataRowImpl.create();
					mesMoSdcl.setString("org_code", orgCode);
					mesMoSdcl.setString("sdcl_code", entry.getKey());
					mesMoSdcl.setDate("before_date", moInfo.getDate("created_date"));
					mesMoSdcl.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sd_cl_user, sd_cl_date, lb_qty, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs, mrb_code, mrb_rs, ck_cl_user, ck_cl_date\n" +
							" from mes_mo_sdcl\n" +
							" where org_code =:org_code and sdcl_code =:sdcl_code and created_date between :before_date and :after_date";
					mesMoSdcl = masterDaoHelper.selectOne(sql, mesMoSdcl);

					if (mesMoSdcl.getInt("sdcl_stat") == 3) {
						throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mesMoSdcl, "sdcl_code", "sdcl_stat"));
					}
					// When the QC record is not in stat 3, this lot's QC lines are deleted. Then
					// the header quantity is reset to the sum of the remaining lines, or the
					// header is deleted if that sum is not above zero.
					DataRow qcCl = checkHelper.checkData("qc_cl", mesMoSdcl, 0L);
					if (null != qcCl) {
						if (qcCl.getInt("cl_stat") != 3) {
							List<DataRowImpl> mesMoSdclLbList = entry.getValue();
							List<DataRow> deleteQcLpnList = new ArrayList<>(mesMoSdclLbList.size());

							List<String> sdclLbCodeList = mesMoSdclLbList.stream().map(mesMoSdclLb -> mesMoSdclLb.getString("lb_code")).collect(Collectors.toList());
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", orgCode);
							dataRow.setString("cl_code", qcCl.getString("cl_code"));
							dataRow.setDate("before_date", moInfo.getDate("created_date"));
							dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
							dataTable = new DataTable();
							sql = "select org_code, cl_code, lpn, seq, init_lqty from qc_cl_lpn\n" +
									" where org_code =:org_code and cl_code =:cl_code and lpn in (:lpn) and created_date between :before_date and :after_date";
							// Lot codes go to the IN clause in chunks of 500. For example, 1200
							// codes make three queries of 500, 500 and 200.
							List<List<String>> grpList = BsUtils.splitList(new ArrayList<>(sdclLbCodeList), 500);
							for (List<String> grp : grpList) {
								dataRow.setObject("lpn", grp);
								DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
								dataTable.addRows(grpDataTable.getRows());
							}
							Map<String, DataRowImpl> map = new HashMap<>(dataTable.size());
							dataTable.forEach(qcClLpn -> map.put(qcClLpn.getString("lpn"), qcClLpn));

							for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
								DataRow qcClLpn = map.get(mesMoSdclLb.getString("lb_code"));
								if (null != qcClLpn) {
									DataRow deleteQcLpn = DataRowImpl.create();
									// Keys prefixed old_ select the row that deleteTable and
									// updateTable act on.
									deleteQcLpn.setObject("old_org_code", qcClLpn.getObject("org_code"));
									deleteQcLpn.setObject("old_cl_code", qcClLpn.getObject("cl_code"));
									deleteQcLpn.setObject("old_seq", qcClLpn.getObject("seq"));
									deleteQcLpnList.add(deleteQcLpn);
								}
							}
							masterDaoHelper.deleteTable("qc_cl_lpn", deleteQcLpnList);

							dataRow = DataRowImpl.create();
							dataRow.setString("org_code", orgCode);
							dataRow.setString("cl_code", qcCl.getString("cl_code"));
							dataRow.setDate("before_date", moInfo.getDate("created_date"));
							dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
							sql = "select sum(lpn_qty) lpn_qty from qc_cl_lpn\n" +
									" where org_code =:org_code and cl_code =:cl_code and  created_date between :before_date and :after_date";
							dataRow = masterDaoHelper.selectOne(sql, dataRow);
							if (NumberUtils.greater(dataRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
								DataRow updateQcCl = DataRowImpl.create();
								updateQcCl.setObject("old_org_code", qcCl.getObject("org_code"));
								updateQcCl.setObject("old_cl_code", qcCl.getObject("cl_code"));
								updateQcCl.setObject("old_sd_mqty", qcCl.getObject("sd_mqty"));
								updateQcCl.setNumeric("sd_mqty", dataRow.getNumeric("lpn_qty"));
								masterDaoHelper.updateTable("qc_cl", updateQcCl);
							} else {
								dataRow = DataRowImpl.create();
								dataRow.setObject("old_org_code", qcCl.getObject("org_code"));
								dataRow.setObject("old_cl_code", qcCl.getObject("cl_code"));
								masterDaoHelper.deleteTable("qc_cl", dataRow);
							}
						} else if (mesMoLbclDataRow.getInt("cl_lau_type") == 2) {
							throw new BusinessException(checkHelper.getColumnStatNotOptMsg(qcCl, "cl_code", "cl_stat"));
						}
					}
					// When the QC record is in stat 3, the sample-check rows are kept and the next
					// group is processed.
					if (null != qcCl && (null == qcCl || qcCl.getInt("cl_stat") == 3)) {
						continue;
					}
					List<DataRowImpl> mesMoSdclLbList = entry.getValue();
					List<DataRow> deleteMesMoSdclLbList = new ArrayList<>(mesMoSdclLbList.size());
					for (DataRowImpl mesMoSdclLb : mesMoSdclLbList) {
						DataRow dataRow = DataRowImpl.create();
						dataRow.setObject("old_org_code", mesMoSdclLb.getObject("org_code"));
						dataRow.setObject("old_sdcl_code", mesMoSdclLb.getObject("sdcl_code"));
						dataRow.setObject("old_lb_code", mesMoSdclLb.getObject("lb_code"));
						deleteMesMoSdclLbList.add(dataRow);
					}
					// Lot links are deleted before the sum is taken, so lb_qty reflects only the
					// remaining lots. A sum not above zero deletes the header.
					masterDaoHelper.deleteTable("mes_mo_sdcl_lb", deleteMesMoSdclLbList);

					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", orgCode);
					dataRow.setString("sdcl_code", mesMoSdcl.getString("sdcl_code"));
					dataRow.setDate("before_date", moInfo.getDate("created_date"));
					dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
					sql = "select sum(lb_qty) lb_qty from mes_mo_sdcl_lb\n" +
							" where org_code =:org_code and sdcl_code =:sdcl_code and created_date between :before_date and :after_date";
					dataRow = masterDaoHelper.selectOne(sql, dataRow);
					if (NumberUtils.greater(dataRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
						DataRow updateMesMoSdcl = DataRowImpl.create();
						updateMesMoSdcl.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
						updateMesMoSdcl.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
						updateMesMoSdcl.setObject("old_lb_qty", mesMoSdcl.getObject("lb_qty"));
						updateMesMoSdcl.setNumeric("lb_qty", dataRow.getNumeric("lb_qty"));
						masterDaoHelper.updateTable("mes_mo_sdcl", updateMesMoSdcl);
					} else {
						dataRow = DataRowImpl.create();
						dataRow.setObject("old_org_code", mesMoSdcl.getObject("org_code"));
						dataRow.setObject("old_sdcl_code", mesMoSdcl.getObject("sdcl_code"));
						masterDaoHelper.deleteTable("mes_mo_sdcl", dataRow);
					}
				}
			}
		}

		// Reverts the step records and adds detail rows to mesMoLbclDto.
		this.lbRevokeByWps(moInfo, lbInfo, lbwpByLbcode, revokeWpInfo, lbTrackWpInfo, spareLbTrackWpInfo, lastClctWps, mesMoLbclDto, wpList, tpstruList, tfMap);

		// 流程卡回退记录
		masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);
		masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclDto);
		List<DataRow> mesMoLbclList = new ArrayList<>(1);
		mesMoLbclList.add(mesMoLbclDto);
		// The after-save hook receives the written header and details.
		params.setObject("dsMesMoLbcl", mesMoLbclList);
		params.setObject("dsMesMoLbclDt", mesMoLbclDtList);

		// 回退完毕接口
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpRevokeAfterSaveForApi(params));
	}

}
