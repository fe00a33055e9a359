package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {
	@Autowired
	private BsService bsService;
    @Autowired
    private MesMoLbService mesMoLbService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	private void lbAcrossMoWp(DataRow mesWpContext) {
		DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
		DataRow scanLbInfo = (DataRow) mesWpContext.getObject("lb_info", DataRow.class);
		List<DataRowImpl> moTpwps = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
		Integer mesP0109 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0109", false);
		// The side check applies only when phase_type is 2, parameter mesp0109 is 1, the MO has a
		// wplan_code, and the scanned label's type equals the MO's init_lbtype_code.
		if(moInfo.getInt("phase_type") == 2 && mesP0109 == 1 && moInfo.existsAndNotEmpty("wplan_code") && scanLbInfo.getString("lbtype_code").equals(moInfo.getString("init_lbtype_code"))){//判断掺入面别
			DataRow bsWplanDataRow = DataRowImpl.create();
			bsWplanDataRow.setString("model_code", "bs_wplan");
			bsWplanDataRow.setString("org_code", moInfo.getString("org_code"));
			bsWplanDataRow.setString("wplan_code", moInfo.getString("wplan_code"));
			bsWplanDataRow.setLong("check_type", 1L);
			bsWplanDataRow = checkHelper.checkData(bsWplanDataRow);
			Integer firstBomSide = bsWplanDataRow.getInt("first_bom_side");
			if(0 != firstBomSide) {
				Integer bomSide = moInfo.getInt("bom_side");
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("wplan_code", moInfo.getString("wplan_code"));
				dataRow.setString("mo_code", moInfo.getString("mo_code"));
				dataRow.setInt("bom_side", bomSide);
				// An MO with no bs_mo_smt row never matches, since a null bom_side fails the NOT
				// IN test; side 0 and the current side are both excluded.
				String otherMoSql = "select a.org_code, a.mo_code, a.created_date\n" +
						" from bs_mo a\n" +
						" left join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code\n" +
						" where a.org_code =:org_code and a.wplan_code =:wplan_code and a.mo_code <>:mo_code and b.bom_side not in (0,:bom_side)";
				Boolean returnError = false;
				// 首面是T且次面是B或者首面是B且次面是T
				boolean pass = (1 == firstBomSide && bomSide == 2) || (2 == firstBomSide && bomSide == 1);
				if(pass) {
					DataRow otherMo = masterDaoHelper.selectOne(otherMoSql, dataRow);
					if(null != otherMo) {
						DataRow lbInfo = (DataRow) mesWpContext.getObject("lb_info", DataRow.class);
						String lbSql = "select m.is_wp_cmp from mes_mo_lb m\n" +
								" where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and created_date between :before_date and :after_date";
						dataRow.setString("lb_code", lbInfo.getString("lb_code"));
						dataRow.setString("mo_code", otherMo.getString("mo_code"));
						dataRow.setDate("before_date", otherMo.getDate("created_date"));
						dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
						DataRow mesMoLbDataRow = masterDaoHelper.selectOne(lbSql, dataRow);
						if(null == mesMoLbDataRow || "n".equals(mesMoLbDataRow.getString("is_wp_cmp"))) {
							returnError = true;
						}
					} else {
						// With no MO on another side under the same work plan, the scan is refused
						// with mes.msg.0809.
						returnError = true;
					}
				}
				if(returnError) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0809",
							new Object[]{moInfo.getString("wplan_code")}));
				}
			}
		}
		DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
		List<DataRow> acrossLbSource;
		for(DataRow lbInfo : curLbDataTable.getRows()) {
			// A label already moved to chg_mo_code must not be unfinished there; if no row is
			// found there, the scan passes.
			if(moInfo.getInt("phase_type") == 2 && "y".equals(lbInfo.getString("is_chg_lb"))) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", lbInfo.getString("org_code"));
				dataRow.setString("mo_code", lbInfo.getString("chg_mo_code"));
				dataRow.setString("lb_code", lbInfo.getString("lb_code"));
				String sql = "select is_wp_cmp from mes_mo_lb\n" +
						" where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
				DataRow otherLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
				if(null != otherLbDataRow && "n".equals(otherLbDataRow.getString("is_wp_cmp"))) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0810",
							new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("chg_mo_code")}));
				}
			}
			// Labels already on this MO skip all crossing checks and are not rebased.
			if(lbInfo.getString("mo_code").equals(moInfo.getString("mo_code"))) {
				continue;
			}
			// Crossing requires a target label type, since fillLbAcrossInfo copies
			// init_lbtype_code onto the label.
			if(moInfo.existsAndIsEmpty("init_lbtype_code")) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[]{moInfo.getString("mo_code")}));
			}
			// An unfinished label may cross only when ng_judge_type is 3.
			if ("n".equals(lbInfo.getString("is_wp_cmp")) && lbInfo.getInt("ng_judge_type") != 3) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0811",
						new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("mo_code")}));
			}
			boolean lbAcross = false;
			if(moInfo.getInt("phase_type") == 2) {
				if(mesP0109 == 1) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", lbInfo.getString("org_code"));
					dataRow.setString("mo_code", lbInfo.getString("mo_code"));
					DataRow oldMoInfoDataRow = checkHelper.checkData("bs_mo", dataRow, 1L);
					if (oldMoInfoDataRow.existsAndNotEmpty("wplan_code")) {
						if(moInfo.getString("wplan_code").equals(oldMoInfoDataRow.getString("wplan_code")) && oldMoInfoDataRow.getString("prod_code").equals(moInfo.getString("prod_code"))) {
							// Crossing is allowed only with the same work plan and product and
							// opposite sides, 1 to 2 or 2 to 1.
							if(oldMoInfoDataRow.getInt("bom_side") == 1 && moInfo.getInt("bom_side") == 2) {
								//首面是T面的跨到次面是B面才能跨批次
								lbAcross = true;
							} else if (oldMoInfoDataRow.getInt("bom_side") == 2 && moInfo.getInt("bom_side") == 1) {
								//首面是B面的跨到次面是T面才能跨批次
								lbAcross = true;
							}
						}
					}
				}
			}
			// Fallback when the side rule does not apply: the label's prod_code must be one of the
			// mtrl_code rows recorded for this MO, e.g. prod_code P1 passes only if bs_mn_mtrl
			// lists P1. An empty list raises mes.msg.0812.
			if(!lbAcross) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("mn_code", moInfo.getString("mo_code"));
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
				String mnMtrSql = "select mtrl_code, main_code from bs_mn_mtrl m\n" +
						" where m.org_code =:org_code and m.mn_code =:mn_code and m.created_date between :before_date and :after_date";
				DataTable dataTable = masterDaoHelper.select(mnMtrSql, dataRow);
				if(dataTable.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0812",
							new Object[]{moInfo.getString("mo_code")}));
				}
				List<DataRowImpl> mnMtrlDtos = dataTable.getRows();
				boolean hasMnMtrl = false;
				for(DataRowImpl bsMnMtrlDataRow : mnMtrlDtos) {
					if(bsMnMtrlDataRow.getString("mtrl_code").equals(lbInfo.getString("prod_code"))) {
						hasMnMtrl = true;
						break;
					}
				}
				if(!hasMnMtrl) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0813",
							new Object[]{moInfo.getString("mo_code"), lbInfo.getString("mo_code"), lbInfo.getString("prod_code")}));
				}
				DataRow params = DataRowImpl.create();
				params.setString("org_code", mesWpContext.getString("org_code"));
				params.setString("mo_code", mesWpContext.getString("mo_code"));
				lbAcross = true;
			}
			if(!lbAcross) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0814",
						new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("mo_code")}));
			}
			DataRow params = DataRowImpl.create();
			params.setString("org_code", mesWpContext.getString("org_code"));
			params.setString("mo_code", moInfo.getString("mo_code"));
			params.setNumeric("lb_num", BigDecimal.ONE);
			params.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
			// This counts one more label with its lb_qty against this MO's quantities.
			mesMoLbService.checkLbQtyExceMoPqtys(params);
			DataRow bsLbtypeDataRow = new DataRowImpl();
			bsLbtypeDataRow.setString("model_code", "bs_lbtype");
			bsLbtypeDataRow.setString("org_code", moInfo.getString("org_code"));
			bsLbtypeDataRow.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
			bsLbtypeDataRow.setLong("check_type", 1L);
			bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
			// The OL label rule is checked only when the init label type has lb_crt_type 3 and the
			// MO has an olbrule_code.
			if(null != bsLbtypeDataRow && bsLbtypeDataRow.getInt("lb_crt_type") == 3 && moInfo.existsAndNotEmpty("olbrule_code")) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("aorg_code", moInfo.getString("org_code"));
				dataRow.setString("aolbrule_code", moInfo.getString("olbrule_code"));
				dataRow.setString("alabel_id", lbInfo.getString("lb_code"));
				bsService.bsCheckOllabel(dataRow);
				if(moInfo.getInt("phase_type") == 2) {
					checkSmtMoLb(moInfo, lbInfo.getString("lb_code"));
				}
			}
			List<String> firstWpList = moTpwps.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
			// When a wp_code is given, crossing labels may only be scanned at a work process
			// flagged is_first_wp; an empty wp_code skips this.
			if(mesWpContext.existsAndNotEmpty("wp_code") && !firstWpList.contains(mesWpContext.getString("wp_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0815",
						new Object[]{lbInfo.getString("lb_code"), mesWpContext.getString("mo_code"),
								moTpwps.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).map(bsMoTpwp -> bsMoTpwp.getString("wp_code") + "：" + bsMoTpwp.getString("wp_name")).collect(Collectors.toList())}));
			}
			acrossLbSource = new ArrayList<>();
			// The old_ keys locate the label's current row; the other keys mark it as moved to
			// this MO by the current user.
			DataRow updateDataRow = DataRowImpl.create();
			updateDataRow.setObject("old_org_code", lbInfo.getObject("org_code"));
			updateDataRow.setObject("old_mo_code", lbInfo.getObject("mo_code"));
			updateDataRow.setObject("old_lb_code", lbInfo.getObject("lb_code"));
			updateDataRow.setObject("old_is_chg_lb", lbInfo.getObject("is_chg_lb"));
			updateDataRow.setObject("old_chg_mo_code", lbInfo.getObject("chg_mo_code"));
			updateDataRow.setObject("old_chglb_user", lbInfo.getObject("chglb_user"));
			updateDataRow.setString("is_chg_lb", "y");
			updateDataRow.setString("chglb_user", this.requestHelper.getUser().getUserCode());
			updateDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
			updateDataRow.setDate("chglb_date", this.masterDaoHelper.getServerDateTime());
			acrossLbSource.add(updateDataRow);
			// This must run after the old_ values are copied above, because it overwrites mo_code
			// and the flags on lbInfo in place; the update row would otherwise find the label
			// under the target MO.
			this.fillLbAcrossInfo(lbInfo, moInfo);
			if (lbInfo.existsAndNotEmpty("grp_other_lbs")) {
				List<DataRow> lbsGrpList = (List<DataRow>) lbInfo.getObject("grp_other_lbs", List.class);
				Iterator<DataRow> lbGrpIterator = lbsGrpList.iterator();

				while (lbGrpIterator.hasNext()) {
					DataRow lbGrp = (DataRow) lbGrpIterator.next();
					// Grouped labels follow the same rule as the main label: unfinished ones are
					// refused unless ng_judge_type is 3.
					if (!lbGrp.getString("is_wp_cmp").equals("y") && lbGrp.getInt("ng_judge_type") != 3) {
						throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0816", new Object[]{lbGrp.getString("lb_code"), moInfo.getString("mo_code")}));
					}

					DataRow updateGrpDataRow = DataRowImpl.create();
					updateGrpDataRow.setObject("old_org_code", lbGrp.getObject("org_code"));
					updateGrpDataRow.setObject("old_mo_code", lbGrp.getObject("mo_code"));
					updateGrpDataRow.setObject("old_lb_code", lbGrp.getObject("lb_code"));
					updateGrpDataRow.setObject("old_is_chg_lb", lbGrp.getObject("is_chg_lb"));
					updateGrpDataRow.setObject("old_chg_mo_code", lbGrp.getObject("chg_mo_code"));
					updateGrpDataRow.setObject("old_chglb_user", lbGrp.getObject("chglb_user"));
					updateGrpDataRow.setString("is_chg_lb", "y");
					updateGrpDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
					updateGrpDataRow.setString("chglb_user", this.requestHelper.getUser().getUserCode());
					updateGrpDataRow.setDate("chglb_date", this.masterDaoHelper.getServerDateTime());
					acrossLbSource.add(updateGrpDataRow);
					this.fillLbAcrossInfo(lbGrp, moInfo);
				}

				this.checkLbAndGrpLbAsSample(lbInfo, lbsGrpList);
			}

			mesWpContext.setObject("across_lb_source", acrossLbSource);
		}

	}

	/**
	 * Rejects the label if it sits unfinished, and not cpx-packed, on an SMT-phase MO of the same
	 * phase (mo_type not 1 or 2) outside this MO's work plan.
	 */
	private void checkSmtMoLb(DataRow moInfo, String lbCode) {
		String otherMoSql = "select a.mo_code\n" +
				" from bs_mo a left join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code\n" +
				" where a.org_code =:org_code and a.wplan_code =:wplan_code";
		// moInfo itself supplies :org_code and :wplan_code.
		DataTable dataTable = masterDaoHelper.select(otherMoSql, moInfo);
		List<String> moCodes = new ArrayList(dataTable.size());
		if(dataTable.isNotEmpty()) {
			moCodes.addAll((Collection)dataTable.stream().map(bsMo -> bsMo.getString("mo_code")).collect(Collectors.toList()));
		}
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", moInfo.getString("org_code"));
		dataRow.setString("phase_code", moInfo.getString("phase_code"));
		dataRow.setString("lb_code", lbCode);
		String sql = "select a.mo_code from mes_mo_lb a\n" +
				"\tleft join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
				"\tleft join bs_phase c on b.org_code = c.org_code and b.phase_code = c.phase_code \n" +
				"\twhere a.org_code =:org_code and c.phase_type = 2 \n" +
				" and b.mo_type not in (1,2) and c.phase_code =:phase_code and a.lb_code =:lb_code \n" +
				" and a.is_wp_cmp != 'y' and a.is_cpx_pack = 'n'";
		DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
		if(mesMoLbDataTable.isNotEmpty()) {
			List<DataRowImpl> mesMoLbs = (List)mesMoLbDataTable.stream().filter(lb-> !moCodes.contains(lb.getString("mo_code"))).collect(Collectors.toList());
			if(mesMoLbs.size() > 0) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0830",
						new Object[]{dataRow.getString("lb_code"), dataRow.getString("phase_code")}));
			}
		}
	}

	/**
	 * Rebases the label onto the target MO, keeping its origin in the src_ fields and clearing
	 * print, group, process and track state.
	 */
	private void fillLbAcrossInfo(DataRow lbInfo, DataRow moInfo) {
		// The source values are copied before mo_code is overwritten two lines down; lb_code
		// itself is left unchanged, so src_lb_code equals lb_code.
		lbInfo.setString("src_mo_code", lbInfo.getString("mo_code"));
		lbInfo.setString("src_lb_code", lbInfo.getString("lb_code"));
		lbInfo.setString("mo_code", moInfo.getString("mo_code"));
		lbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
		lbInfo.setString("is_wp_cmp", "n");
		lbInfo.setString("is_tf_lb", "n");
		lbInfo.setString("is_chg_lb", "n");
		lbInfo.setString("is_split_lb", "n");
		lbInfo.setString("is_sdcl", "n");
		lbInfo.setString("is_cpx_pack", "n");
		lbInfo.setString("is_print", "y");
		lbInfo.setString("print_user", null);
		lbInfo.setDate("print_date", null);
		lbInfo.setLong("print_times", 0L);
		lbInfo.setString("tmp_lb_grp", null);
		// A zero wp_rs stays 0; any other value becomes 99.
		if(lbInfo.getInt("wp_rs") != 0) {
			lbInfo.setInt("wp_rs", 99);
		}

		lbInfo.setString("mo_tpwp_id", null);
		lbInfo.setString("cur_wvalue", null);
		lbInfo.setInt("et_side", 0);
		lbInfo.setInt("track_num", 0);
		lbInfo.setString("is_exist", "n");
	}

}
