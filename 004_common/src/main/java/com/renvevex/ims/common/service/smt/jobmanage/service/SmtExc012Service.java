/*
 * Keeps the exce_012 exception records in line with the MSD-controlled materials that are loaded
 * on line for work orders. For each organisation from getOrgTalbe, it reads the on-line MSD loads
 * and the open exception rows, closes exceptions whose LPN is no longer loaded, and then asks the
 * WMS service whether each loaded LPN is past its MSD limit. A passing LPN has its open exception
 * closed. A failing LPN with no open exception gets a new row from initalExcRow. Each close calls
 * removeExcSendStartIot and each add calls addExcSendStopIot; a failure on one row is logged and
 * passed to addException with the returned row, and the run goes on.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * MSD待返修物料异常
 */
public class SmtExc012Service extends BaseExcService {

	/**
	 * Tells whether an LPN is past its MSD limit and how long it has been exposed.
	 */
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	
	@Autowired
	private SmtExceCommonDbService smtExceCommonDbService;
	
	/**
	 * Turns the msd_ex_unit code into its display name for the tip message.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * Formats the exposure time as days, hours, minutes and seconds.
	 */
	@Autowired
	private BsService bsService;

	@Override
	public DataRow excute() {

		DataRow result = DataRowImpl.create();

		DataRow params = DataRowImpl.create();
		// Set once. org_code is overwritten on this same row for each organisation, so the lookups
		// below see the current organisation together with this exception code.
		params.setString("exce_code", getExceCode());

		// 查询启用物料管控的组织代码
		DataTable orgTable = getOrgTalbe(params);
		orgTable.forEach(orgRow -> {

			params.setString("org_code", orgRow.getString("org_code"));
			// 只管理到线物料
			DataTable adsLdTable = this.getAdsLdTable(params);
			DataTable adsExceTable = this.getAdsExceTable(params);
			// With nothing on line, every open exception of this code in the organisation is
			// closed and the organisation is skipped. The return only leaves this lambda.
			if (adsLdTable.isEmpty()) {
				if (adsExceTable.isNotEmpty()) {
					adsExceTable.forEach(excRow -> {
						try {
							// 关闭异常
							this.smtExceCommonDbService.removeExcUpdate(excRow);
							this.removeExcSendStartIot(excRow);
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							this.addException(result, ex);
						}
					});

				}
				return;
			}

			List<DataRowImpl> adsExceList = adsExceTable.getRows();
			// Open exceptions whose lpn_id matches no loaded row are closed. Example: open
			// exceptions for LPNs A and B with only A loaded closes B's exception.
			if (!adsExceList.isEmpty()) {
				// 已不在线的物料对应的MSD异常
				List<DataRowImpl> removeExceList = adsExceList.stream().parallel()
						.filter(adsExce -> adsLdTable.stream().noneMatch(adsLd -> {
							return Objects.equals(adsExce.getObject("lpn_id"), adsLd.getObject("lpn_id"));
						})).collect(Collectors.toList());
				if (!removeExceList.isEmpty()) {
					removeExceList.forEach(excRow -> {
						try {
							// 关闭异常
							this.smtExceCommonDbService.removeExcUpdate(excRow);
							this.removeExcSendStartIot(excRow);
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							this.addException(result, ex);
						}
					});
					// The closed rows are dropped by exce_hand_inc, so later steps do not count
					// them as existing exceptions for their LPN.
					adsExceList = adsExceList.stream().parallel().filter(adsExce -> {
						return removeExceList.stream().noneMatch(removeExce -> {
							return Objects.equals(adsExce.getObject("exce_hand_inc"),
									removeExce.getObject("exce_hand_inc"));
						});
					}).collect(Collectors.toList());
				}
			}

			// 校验通过（未超期）的ADS
			List<DataRow> adsOkLpnList = new ArrayList<>(16);
			DataRow msdParams = DataRowImpl.create();
			// Each loaded row is checked on its own. msdParams is one shared row, cleared before
			// each use so values from the previous LPN do not carry over.
			adsLdTable.forEach(adsLd -> {
				try {
					msdParams.clear();
					msdParams.setString("aorg_code", orgRow.getString("org_code"));
					msdParams.setString("alpn_id", adsLd.getString("lpn_id"));
					// A normal return counts as passing. Any exception counts as failing and is
					// only logged; it is not added to result.
					this.wmsMsdManageService.wmsCheckLpnIsMsdOverDue(msdParams);
					adsOkLpnList.add(adsLd);
				} catch (Exception ex) {
					if (logger.isDebugEnabled()) {
						logger.debug("valid lpn rdTime excetion :" + ex.getMessage());
					}
					logger.error(ex.getMessage(), ex);
				}
			});
			// 没有校验通过的ADS
			if (adsOkLpnList.isEmpty()) {
				// 待纳入到MSD管控的材料
				List<DataRowImpl> finalAdsExceList = new ArrayList<>(adsExceList);
				List<DataRowImpl> addExceList = adsLdTable.stream().parallel()
						.filter(adsLd -> finalAdsExceList.stream().noneMatch(adsExce -> {
							return Objects.equals(adsLd.getObject("lpn_id"), adsExce.getObject("lpn_id"));
						})).collect(Collectors.toList());
				if (!addExceList.isEmpty()) {
					addExceList.forEach(adsLdRow -> {
						try {
							DataRow excRow = this.initalExcRow(adsLdRow);
							this.smtExceCommonDbService.addExceHandle(excRow);
							this.addExcSendStopIot(excRow);
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							this.addException(result, ex);
						}
					});
				}
			} else {
				List<DataRowImpl> newExceList = new ArrayList<>(adsExceList);
				// Example: loads A, B and C, open exceptions for A and C, and only A passes. A's
				// exception is closed, B gets a new exception, and C keeps its existing one.
				adsLdTable.forEach(adsLdRow -> {
					String adsLdLpnId = adsLdRow.getString("lpn_id");
					boolean isOkLpn = adsOkLpnList.stream().anyMatch(adsOkLpn -> {
						return Objects.equals(adsOkLpn.getString("lpn_id"), adsLdLpnId);
					});
					boolean isExce = newExceList.stream().anyMatch(exceRow -> {
						return Objects.equals(exceRow.getString("lpn_id"), adsLdLpnId);
					});
					// 异常存在但当前校验通过，需要关闭异常
					if (isOkLpn && isExce) {
						// 关闭异常
						newExceList.stream().filter(exceRow -> {
							return Objects.equals(exceRow.getString("lpn_id"), adsLdLpnId);
						}).forEach(excRow -> {
							try {
								// 关闭异常
								this.smtExceCommonDbService.removeExcUpdate(excRow);
								this.removeExcSendStartIot(excRow);
							} catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
								this.addException(result, ex);
							}
						});
					}
					// 校验未通过，而且未有异常记录，则记录异常信息
					if (!isOkLpn && !isExce) {
						// 记录异常
						try {
							DataRow excRow = this.initalExcRow(adsLdRow);
							this.smtExceCommonDbService.addExceHandle(excRow);
							this.addExcSendStopIot(excRow);
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							this.addException(result, ex);
						}
					}
				});
			}
		});
		return result;
	}

	@Override
	protected String getExceCode() {
		return "exce_012";
	}

	/**
	 * 生成异常处理行数据
	 */
	protected DataRow initalExcRow(final DataRow adsLdRow) {
		DataRow result = DataRowImpl.create();
		// The key comes from the exce_hand_inc sequence, so each call makes a new record id.
		result.setLong("exce_hand_inc", this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
		result.setObject("org_code", adsLdRow.getString("org_code"));
		// The work order code is stored as the document code.
		result.setObject("doc_code", adsLdRow.getString("mo_code"));
		result.setObject("exce_code", getExceCode());
		result.setObject("dev_code", adsLdRow.getString("dev_code"));
		result.setObject("pl_code", adsLdRow.getString("pl_code"));
		result.setObject("sub_code", adsLdRow.getString("sub_code"));
		result.setObject("pos_code", adsLdRow.getString("pos_code"));
		result.setObject("lpn_id", adsLdRow.getString("lpn_id"));
		result.setObject("lpn", adsLdRow.getString("lpn"));
		result.setObject("mtrl_code", adsLdRow.getString("mtrl_code"));
		result.setObject("exce_info", this.getMsdMtrlTip(adsLdRow));
		// Status 0 is the value getAdsExceTable filters on, so this record is read back as open on
		// later runs.
		result.setObject("exce_hand_stat", 0);
		result.setInt("exce_src", 0);
		return result;
	}

	/**
	 * 当前生产中工单已到线的MSD管控材料
	 */
	private DataTable getAdsLdTable(final DataRow params) {

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setObject("mo_stats", Arrays.asList(2, 3));
		// 只处理到线材料
		dataRow.setObject("ld_stat", 1);
		dataRow.setObject("is_msd", "y");
		dataRow.setObject("mg_type", 1);
		StringBuilder sql = new StringBuilder();
		sql.append("select a.org_code,a.mo_code,a.phase_code,b.lpn_id,b.lpn,b.pl_code,b.wp_code,b.dev_code,\n");
		sql.append("b.sub_code,b.pos_code,b.mtrl_code\n");
		sql.append("from bs_mo a\n");
		sql.append("inner join mes_mo_mtrl_ld b on a.org_code=b.org_code and a.mo_code=b.mo_code\n");
		// The inner joins drop load rows that have no matching phase or material. The material
		// must also carry is_msd y and mg_type 1, and the work order must have mo_stat 2 or 3.
		sql.append("inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n");
		sql.append("inner join bs_mtrl d on b.org_code=d.org_code and b.mtrl_code=d.mtrl_code\n");
		sql.append("where a.org_code=:org_code and a.mo_stat in(:mo_stats) and b.ld_stat = :ld_stat\n");
		sql.append("and d.is_msd = :is_msd and d.mg_type = :mg_type ");
		return this.masterDaoHelper.select(sql.toString(), dataRow);

	}

	/**
	 * 未处理的MSD材料异常
	 */
	private DataTable getAdsExceTable(final DataRow params) {

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("exce_code", params.getString("exce_code"));
		// Only rows with exce_hand_stat 0 are read, the same status initalExcRow writes.
		dataRow.setObject("exce_hand_stat", 0);
		StringBuilder sql = new StringBuilder();

		sql.append(" select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n");
		sql.append(" a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n");
		sql.append(" a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n");
		sql.append(" from bs_exce_handle a\n");
		sql.append(" where a.org_code=:org_code and a.exce_code=:exce_code\n");
		sql.append(" and a.exce_hand_stat=:exce_hand_stat");
		return this.masterDaoHelper.select(sql.toString(), dataRow);
	}
	
	/**
	 * Builds the smt.msg.0107 text from the LPN, its exposure time and the material's exposure
	 * limit with its unit. params must carry org_code and mtrl_code for the query, and lpn_id and
	 * lpn for the message.
	 */
	private String getMsdMtrlTip(final DataRow params) {
		String sql = "select bs_msd_lv.msd_ex_rtm,bs_msd_lv.msd_ex_unit\n"
				+ "from bs_mtrl_msd\n"
				+ "left join bs_msd_lv on bs_mtrl_msd.org_code = bs_msd_lv.org_code\n"
				+ "and bs_mtrl_msd.msd_lv_code=bs_msd_lv.msd_lv_code\n"
				+ "where bs_mtrl_msd.org_code=:org_code and bs_mtrl_msd.mtrl_code=:mtrl_code\n ";
		// The left join keeps the row even when the material has no matching MSD level. A null
		// result means there is no bs_mtrl_msd entry for the material.
		DataRow msdLvRow = this.masterDaoHelper.selectOne(sql, params);
		BigDecimal timeTop = BigDecimal.ZERO;
		if (msdLvRow != null) {
			timeTop = msdLvRow.getNumeric("msd_ex_rtm");
			// Writes the numeric value back so the later getString reads it in BigDecimal form.
			msdLvRow.setObject("msd_ex_rtm", timeTop);
		}
		

		DataRow queryExposeParam = DataRowImpl.create();
		queryExposeParam.setString("aorg_code", params.getString("org_code"));
		queryExposeParam.setString("alpn_id", params.getString("lpn_id"));
		// Without an MSD level row, the limit shows as 0 with no unit. Otherwise, for example with
		// msd_ex_rtm 72, it shows 72 followed by the unit name that columnMapHelper maps from
		// msd_ex_unit.
		String msg = messageHelper.getAsFormat("smt.msg.0107", new Object[] {params.getString("lpn"),
				bsService.convertToDayHourMinutesSecond(this.wmsMsdManageService.queryExposeTime(queryExposeParam)),
				(msdLvRow == null ? String.valueOf(timeTop) : msdLvRow.getString("msd_ex_rtm") + columnMapHelper
						.getColumnValueName("msd_ex_unit", msdLvRow.getInt("msd_ex_unit")))});
		return msg;
	}
}
