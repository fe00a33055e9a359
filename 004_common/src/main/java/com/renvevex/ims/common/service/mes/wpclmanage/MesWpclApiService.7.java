package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesPackWpScanService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * API behaviors for scanning steps. Each public method checks its input, updates the meswp
 * context, and stores that context in the behavior params row whose behavior_seq matches the
 * request.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {

	@Autowired
	private MesAccWpScanService mesAccWpScanService;
	@Autowired
	private MesPackWpScanService mesPackWpScanService;
	@Autowired
	protected BsPhasePrmService bsPhasePrmService;
	@Autowired
	private MesAccWpScanService mesAccWpScanservice;


    /**
     * Treats avalue as the pallet code. cur_lbs must already be in the context. lpn and prod_code
     * are set before checkLpn runs. pallet_code is stored only after the check passes.
     */
    public DataRow checkPalletLpn(DataRow inParams) {
		checkParams(inParams, "pallet_code");
		DataRow result = DataRowImpl.create();
		result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
		String palletCode = inParams.getString("avalue");
		DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
		if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			throw new BusinessException(
					messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
		}
		mesWpContext.setObject("lpn", palletCode);
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		// cur_lbs.mo_info.prod_code 一对多
		mesWpContext.setObject("prod_code", moInfo.getString("prod_code"));
		mesPackWpScanService.checkLpn(mesWpContext);

		mesWpContext.setObject("pallet_code", palletCode);
		DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
		// Reuses the first behavior row with the request's behavior_seq. If there is none, a row
		// with input, output and show_info is appended to the same table.
		DataRowImpl dataRow = behaviorParam.stream()
				.filter(row -> row.getLong("behavior_seq") == inParams
						.getLong("behavior_seq"))
				.findFirst().orElse(null);
		if (dataRow != null) {
			DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			showInfo.setObject("pallet_code", palletCode);
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		} else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			DataRow showInfo = new DataRowImpl();
			showInfo.setObject("pallet_code", palletCode);
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));

			behaviorParam.add(dataRow);
		}
		return result;
	}

	/**
	 * Submits the current label. The cur_lbs check comes before the wp_info check, so a missing
	 * label is reported first. submitLb runs inside the master transaction wrapper.
	 */
	public DataRow packWpSubmit(DataRow inParams) {
		checkParams(inParams, null);
		DataRow result = DataRowImpl.create();
		result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));

		// 先检查一下行为参数带上来的工单信息是否缺乏cur_lbs
		DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
		if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			throw new BusinessException(
					messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
		}
		DataTable dataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
		// Every cur_lbs row gets its own server time read for old_lbwp_pbdate.
		dataTable.forEach(row -> row.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime()));

		if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
			throw new BusinessException(messageHelper.get("bs.msg.2670"));
		}
		DataTable table = mesWpContext.getObject("cur_lbs", DataTable.class);
		// Only the first cur_lbs row becomes lb_info for the submit.
		mesWpContext.setObject("lb_info", table.get(0));
		mesWpContext.remove("cpx_context");
		mesWpContext.setObject("data_trans_type", 1);
		checkHelper.doMasterTransactionWrapper(() -> mesPackWpScanService.submitLb(mesWpContext));
		
		DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream()
				.filter(row -> row.getLong("behavior_seq") == inParams
						.getLong("behavior_seq"))
				.findFirst().orElse(null);
		if (dataRow != null) {
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		} else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			DataRow showInfo = new DataRowImpl();

			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));

			behaviorParam.add(dataRow);
		}


		return result;
	}

    /**
     * Treats avalue as the accumulation board code. It is checked in this order: cur_lbs, wp_info,
     * then the step's own acc_lbs.
     */
    public DataRow checkAccLb(DataRow inParams) {
		checkParams(inParams, "acclb_code");
		DataRow result = DataRowImpl.create();
		result.setObject(getBehaviorParamsKey(), inParams.getObject(getBehaviorParamsKey()));
		String acclbCode = inParams.getString("avalue");
		String orgCode = inParams.getString("org_code");
		DataRow mesWpContext = getMesWpContextForBehaviorParam(inParams);
		if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			throw new BusinessException(messageHelper.get("bs.msg.2675"));
		}
		if (mesWpContext.notExistsOrIsEmpty("wp_info")) {
			throw new BusinessException(messageHelper.get("bs.msg.2670"));
		}
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		if (wpInfo.notExistsOrIsEmpty("acc_lbs")) {
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.2674", wpInfo.getString("wp_code")));
		}
		// On the first scan, the context's acc_lbs is seeded from wp_info.
		if (mesWpContext.notExistsOrIsEmpty("acc_lbs")) {
			mesWpContext.setObject("acc_lbs", wpInfo.getObject("acc_lbs"));
		}
		DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
		boolean lbCodeBool = accLbs.stream()
				.anyMatch(row -> row.getString("acclb_code").equals(acclbCode));
		// A code already in the context's acc_lbs is rejected only when phase parameter mesp0125
		// is 2. Any other value lets the repeat through.
		if (lbCodeBool) {
			int mesp0125 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"),
					mesWpContext.getString("phase_code"), "mesp0125", false);
			if (mesp0125 == 2) {
				// 输入重复的累积板
				String mess = messageHelper.getColumn("acclb_code") + messageHelper.get("common.colon")
						+ acclbCode;
				throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", mess));
			}
		}
		String sql = "select lb_grp from mes_mo_lb_acclb where org_code=:org_code \n"
				+ "and acclb_code =:acclb_code and mo_code =:mo_code and lb_grp is not null";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("acclb_code", acclbCode);
		p.setObject("mo_code", mesWpContext.getString("mo_code"));
		// If the board has an lb_grp for this mo, every distinct board code in that group is
		// collected. The second query reuses p with lb_grp added.
		DataRow albGrp = masterDaoHelper.selectOne(sql, p);
		DataTable aGrpList = new DataTable();
		if (albGrp != null) {
			sql = "select distinct(a.acclb_code) acclb_code from mes_mo_lb_acclb a\n"
					+ "where a.org_code=:org_code and a.lb_grp =:lb_grp and a.mo_code =:mo_code";
			p.setObject("lb_grp", albGrp.getObject("lb_grp"));
			aGrpList = masterDaoHelper.select(sql, p);
		}

		// With no group, the list holds only the scanned code. Show_info then shows it alone, and
		// a group shows as "A、B".
		if (aGrpList.isEmpty()) {
			// 单板
			DataRowImpl dataRow = new DataRowImpl();
			dataRow.setObject("acclb_code", acclbCode);
			aGrpList.add(dataRow);
		}

		// accLbCheck reads acclb_code from the context for its lookup and its write-back, so it
		// must be set first.
		mesWpContext.setString("acclb_code", acclbCode);
		accLbCheck(mesWpContext);
		
		DataTable behaviorParam = inParams.getObject(getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream()
				.filter(row -> row.getLong("behavior_seq") == inParams
						.getLong("behavior_seq"))
				.findFirst().orElse(null);
		List<String> aGrps = aGrpList.stream().map(grp -> grp.getString("acclb_code"))
				.collect(Collectors.toList());
		if (dataRow != null) {
			DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			showInfo.setObject("acclb_code", String.join("、", aGrps));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		} else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			DataRow showInfo = new DataRowImpl();
			showInfo.setObject("acclb_code", String.join("、", aGrps));
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));

			behaviorParam.add(dataRow);
		}
		
		return result;
    }

	/**
	 * acc_ok starts as "y" and turns "n" below if any step slot still has no acclb_code. The whole
	 * check runs only when wp_info has acc_lbs and wp_rs is not 0.
	 */
	private void accLbCheck(DataRow mesWpContext) {
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

		mesWpContext.setString("acc_ok", "y");

		//如果工序存在累积板信息（不完整），并且工序结果为PASS才执行累积板校验
		if (wpInfo.existsAndNotEmpty("acc_lbs") && !(mesWpContext.getInt("wp_rs") == 0)) {
			List<DataRowImpl> wpAccList = wpInfo.getObject("acc_lbs", DataTable.class).getRows();

			if (mesWpContext.notExists("acc_lbs")) {
				throw new BusinessException(
						messageHelper.getAsFormat("mes.msg.0530", wpInfo.getString("wp_code")));
			}
			DataTable pageAccList = mesWpContext.getObject("acc_lbs", DataTable.class);
			//界面扫描的累计版
			if (pageAccList.size() > 0) {
				// From here on the context is the row returned by this call. wpInfo and lbInfo
				// were read from the earlier one.
				mesWpContext = mesAccWpScanService.accLbCheck(mesWpContext);
				int index = 0;
				// Slots pair with page rows by position, so page row i fills slot i. That happens
				// only when the slot's bs_mo_lb_stdacc_id is in that page row's bs_mo_lb_stdaccs.
				// Slots past the page count get only lb_code.
				for (DataRowImpl wpAccDataRow : wpAccList) {
					// 回写扫描板条码
					wpAccDataRow.setString("lb_code", lbInfo.getString("lb_code"));
					// 界面上扫描的累积板
					if (index < pageAccList.size()) {
						DataRow pageAccDataRow = pageAccList.get(index);
						//已经扫描过累积板，直接回写记录中
						if (pageAccDataRow.existsAndNotEmpty("acclb_code")) {
							List<DataRow> passList = pageAccDataRow
									.getObject("bs_mo_lb_stdaccs", List.class);
							List<String> ids = passList.stream()
									.map(accInfo -> accInfo.getString("bs_mo_lb_stdacc_id"))
									.collect(Collectors.toList());
							if (ids.contains(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {
								wpAccDataRow.setString("acclb_code", pageAccDataRow.getString("acclb_code"));
								wpAccDataRow.setString("op_user_code", pageAccDataRow.getString("op_user_code"));
								wpAccDataRow.setString("op_user_name", pageAccDataRow.getString("op_user_name"));
								wpAccDataRow.setObject("op_date", pageAccDataRow.getObject("op_date"));
							}
						}
						
					}
					index++;
				}
			}

			//板组累积组板
			String sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code";
			// Bound from the context: org_code, mo_code and acclb_code.
			DataRow mesMoLbAcclb = masterDaoHelper.selectOne(sql, mesWpContext);

			if (null == mesMoLbAcclb || !mesMoLbAcclb.existsAndNotEmpty("lb_grp")) {

				// Only slots without acclb_code are candidates. When mesp0112 is 1, just the first
				// candidate is checked. Otherwise all of them are.
				List<DataRowImpl> temp = wpAccList.stream()
						.filter(wpAcc -> wpAcc.notExistsOrIsEmpty("acclb_code"))
						.collect(Collectors.toList());

				DataRowImpl accLb = new DataRowImpl();
				accLb.setString("acclb_code", mesWpContext.getString("acclb_code"));
				accLb.setString("org_code", mesWpContext.getString("org_code"));

				List<String> errorMsgs = new ArrayList<>();
				int mesp0112 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"),
						mesWpContext.getString("phase_code"), "mesp0112", true);
				List<DataRowImpl> passList = new ArrayList<>();
				//单板
				if (1 == mesp0112) {
					List<DataRowImpl> list = new ArrayList<>(1);
					list.add(temp.get(0));
					for (DataRow bsMoLbStdAcclb : list) {
						bsMoLbStdAcclb.setString("phase_code", mesWpContext.getString("phase_code"));
					};
					passList = mesAccWpScanservice.checkBsMoLbStdacc(list, accLb, errorMsgs);
				} else {
					for (DataRow bsMoLbStdAcclb : temp) {
						bsMoLbStdAcclb.setString("phase_code", mesWpContext.getString("phase_code"));
					};
					passList = mesAccWpScanservice.checkBsMoLbStdacc(temp, accLb, errorMsgs);
				}
				if (passList.size() == 0) {
					throw new BusinessException(errorMsgs.get(0));
				}

				// The break means one scan fills at most one slot. It is the first empty slot
				// whose id passed, stamped with the current user and server time.
				for (DataRowImpl wpAccDataRow : wpAccList) {
					if (wpAccDataRow.notExistsOrIsEmpty("acclb_code") && mesWpContext.existsAndNotEmpty("acclb_code")) {
						List<String> ids = passList.stream()
								.map(accInfo -> accInfo.getString("bs_mo_lb_stdacc_id"))
								.collect(Collectors.toList());
						if (ids.contains(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {
							wpAccDataRow.setString("acclb_code", accLb.getString("acclb_code"));
							wpAccDataRow.setString("op_user_code", requestHelper.getUser().getUserCode());
							wpAccDataRow.setString("op_user_name", requestHelper.getUser().getUserName());
							wpAccDataRow.setDate("op_date", masterDaoHelper.getServerDateTime());
							break;
						}
					}
				}
				

			} else {

				//取出映射板
				sql = "select * from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code and acclb_code <>:acclb_code and lb_grp =:lb_grp";
				// Loads the other boards in the same lb_grp. The scanned board's own row is then
				// added, so the table holds the whole group.
				DataTable dataTable = masterDaoHelper.select(sql, mesMoLbAcclb);

				DataRowImpl dataRow= new DataRowImpl();
				dataRow.addAll(mesMoLbAcclb);
				dataTable.add(dataRow);
				
				List<DataRowImpl> temp = wpAccList.stream()
						.filter(wpAcc -> wpAcc.notExistsOrIsEmpty("acclb_code"))
						.collect(Collectors.toList());

				// The group must fit the empty slots. For example, 3 group boards with 2 empty
				// slots is rejected with both counts.
				if (dataTable.size() > temp.size()) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.1773", dataTable.size(), temp.size()));
				}

				int mesp0112 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"),
						mesWpContext.getString("phase_code"), "mesp0112", true);

				for (DataRowImpl wpAccDataRow : wpAccList) {
					if (wpAccDataRow.notExistsOrIsEmpty("acclb_code")) {

						boolean find = false;
						// A matched group board is removed, so each board fills at most one slot.
						// With mesp0112 at 1, an empty slot with no match fails while unmatched
						// boards remain.
						Iterator<DataRowImpl> iterator = dataTable.getRows().iterator();
						while (iterator.hasNext()) {
							DataRowImpl accGrp = iterator.next();
							if (accGrp.getString("bs_mo_lb_stdacc_id")
									.equals(wpAccDataRow.getString("bs_mo_lb_stdacc_id"))) {

								wpAccDataRow.setString("acclb_code", accGrp.getString("acclb_code"));
								wpAccDataRow.setString("op_user_code", requestHelper.getUser().getUserCode());
								wpAccDataRow.setString("op_user_name", requestHelper.getUser().getUserName());
								wpAccDataRow.setDate("op_date", masterDaoHelper.getServerDateTime());
								find = true;
								iterator.remove();
								break;
							}
						}

						if (!find) {
							if (mesp0112 == 1 && dataTable.size() > 0) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.1119", mesWpContext.getString("acclb_code")));
							}
						}
					}
				}
			}

			// The context's acc_lbs is replaced with the updated step slots.
			DataTable dataTable = new DataTable();
			dataTable.addRows(wpAccList);
			mesWpContext.setObject("acc_lbs", dataTable);

			//同一累积板对应多个挂点时，检查这些挂点是否需要校验超时
			List<String> accLbCodeList = wpAccList.stream()
					.filter(wpAcc -> wpAcc.existsAndNotEmpty("acclb_code"))
					.map(wpAcc -> wpAcc.getString("acclb_code"))
					.collect(Collectors.toMap(e -> e, e -> 1, Integer::sum)).entrySet().stream()
					.filter(e -> e.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
			if (accLbCodeList.size() > 0) {
				sql = "select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b\n"
						+ "  where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and is_chk_ootime = 'y'";
				DataTable accDataTable = masterDaoHelper.select(sql, wpInfo);
				if (accDataTable.size() > 0) {
					List<String> ids = accDataTable.stream()
							.map(bsMoLbStdacc -> bsMoLbStdacc.getString("bs_mo_lb_stdacc_id"))
							.collect(Collectors.toList());

					for (String accLbCode : accLbCodeList) {
						Set<String> curIds = wpAccList.stream()
								.filter(wpAcc -> accLbCode.equals(wpAcc.getString("acclb_code")))
								.map(wpAcc -> wpAcc.getString("bs_mo_lb_stdacc_id"))
								.collect(Collectors.toSet());
						for (String bsMoLbStdaccId : curIds) {
							if (ids.contains(bsMoLbStdaccId)) {
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.1700",
										messageHelper.getColumn("acclb_code"), accLbCode));
							}
						}
					}
				}
			}

			// Any slot still empty marks the step as not fully accumulated.
			for (DataRowImpl wpAccDataRow : wpAccList) {
				if (wpAccDataRow.notExistsOrIsEmpty("acclb_code")) {
					mesWpContext.setString("acc_ok", "n");
				}
			}
		}

	}

}
