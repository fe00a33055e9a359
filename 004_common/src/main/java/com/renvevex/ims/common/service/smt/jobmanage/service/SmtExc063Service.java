/*
 * Raises and clears exce_063 exception records for material loads that are still waiting for their
 * QC check after a delay set per phase. For each organisation from getOrgTalbe, excute reads up to
 * 100 work orders. It caches the phase parameter mesp0091 per organisation and phase in phaseInit,
 * and loads the open exceptions for all those orders in one query. For each order, getAdsLpn finds
 * the overdue loads, and these are compared by lpn_id with the order's open exceptions. New
 * overdue loads get an exception plus a stop IoT message, and exceptions with no overdue load left
 * are released with a start IoT message; commParam is shared across these steps and rebuilt per
 * order.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Description:  工單上料狀態異常排除作業</p>
 *
 */
public class SmtExc063Service extends BaseExcService {
	
	// Autowired ==============================================================================================
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	@Autowired
	private SmtExceCommonDbService smtExceCommonDbService;

	// Logic ==================================================================================================
	
	/**
	 * 執行
	 */
	@Override
	public DataRow excute() {
		// Each failing row adds its exception here through addException, so one bad row does not
		// stop the others and the caller sees every collected failure.
		DataRow result = DataRowImpl.create();
		DataRow commParam = DataRowImpl.create();
		commParam.setString("exce_code", getExceCode());
		// The organisation list is read while commParam holds only exce_code; later steps
		// overwrite and clear that shared row.
		DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
		aBaseExceOrgTable.forEach(orgData -> {
			commParam.setString("org_code", orgData.getString("org_code"));
			//生產工單表
			DataTable adsMoTable = getAdsMo(commParam);
			Map<String, BigDecimal> phaseMap = new HashMap<>(16);
			// An organisation with no orders is skipped before any parameter or exception query
			// runs; the return only ends this lambda call.
			if(adsMoTable.isEmpty())  return;
			this.phaseInit(adsMoTable, phaseMap);
			// All order codes go into one IN list, so the open exceptions for the whole
			// organisation are fetched once rather than once per order.
			List<String> moCods = adsMoTable.stream().map(adsMoRow->adsMoRow.getString("mo_code")).collect(Collectors.toList());
			commParam.setObject("mo_codes", moCods);
			DataTable adsExceTable = getAdsExce(commParam);
			for (int i = 0; i < adsMoTable.size(); i++) {
				DataRow adsMoRow = adsMoTable.get(i);
				// Same key format as phaseInit, org_code followed directly by phase_code, and
				// phaseInit saw these same rows, so the lookup finds the cached value.
				StringBuilder key = new StringBuilder(adsMoRow.getString("org_code")).append(adsMoRow.getString("phase_code"));
				BigDecimal sp0091 = phaseMap.get(key.toString());
				// Clearing drops org_code, mo_codes and exce_code from the shared row, so
				// getAdsLpn receives only the order's four columns and sp0091; the next
				// organisation sets org_code again before getAdsMo reads it.
				commParam.clear();
				BsUtils.setColumnCodeAndValueFromRow(commParam, adsMoRow, new String [] {"org_code","mo_code","created_date","phase_code"});
				commParam.setObject("sp0091", sp0091);
				DataTable adsLpnTable = getAdsLpn(commParam);
				String amoCode = adsMoRow.getString("mo_code");
				// Open exceptions store the order code in doc_code, so this narrows the
				// organisation-wide exception list to the current order.
				List<DataRowImpl> exceListRow = adsExceTable.stream().filter(adsExceRow -> Objects.equals(adsExceRow.getString("doc_code"), amoCode)).collect(Collectors.toList());
				//將所有的異常都拉出來
				if(exceListRow.isEmpty()) {
					// With no open exception for the order, every overdue load is new; for
					// example, three overdue loads give three exception rows and three stop
					// messages.
					if(adsLpnTable.isNotEmpty()) {
						adsLpnTable.forEach(adsLpnRow->{
							try {
								DataRow excRow = this.initalExcRow(adsLpnRow);
								smtExceCommonDbService.addExceHandle(excRow);
								this.addExcSendStopIot(excRow);
							}catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
								addException(result, ex);
							}
						});
					}
					continue;
				}
				//找出lpn_id 存在adsLpnTable , 不存exceListRow 的，作新增異常排除及停拉的列對應的iot消息推送
				List<DataRowImpl> addExceList = adsLpnTable.stream().parallel().filter(adsLpnRow -> exceListRow.stream().noneMatch(exceRow->Objects.equals(adsLpnRow.getObject("lpn_id"), exceRow.getObject("lpn_id")))).collect(Collectors.toList());
				if(!addExceList.isEmpty()) {
					addExceList.forEach(adsLpnRow->{
						try {
							DataRow excRow = this.initalExcRow(adsLpnRow);
							smtExceCommonDbService.addExceHandle(excRow);
							this.addExcSendStopIot(excRow);
						}catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							addException(result, ex);
						}
					});
				}
				//找出lpn_id 存在exceListRow , 不存在adsLpnTable 的，作釋放異常排除及啟拉的列對應的iot消息推送
				List<DataRowImpl> removeExceList = exceListRow.stream().parallel().filter(exceRow -> adsLpnTable.stream().noneMatch(adsLpnRow->Objects.equals(exceRow.getObject("lpn_id"), adsLpnRow.getObject("lpn_id")))).collect(Collectors.toList());
				if(!removeExceList.isEmpty()) {
					removeExceList.forEach(removeExceRow->{
						try {
							smtExceCommonDbService.removeExcUpdate(removeExceRow);
							this.removeExcSendStartIot(removeExceRow);
						}catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							addException(result, ex);
						}
					});
				}
			}
		});
		return result;
	}

	@Override
	protected String getExceCode() {
		return "exce_063";
	}

	/**
	 * Builds a new exception row from an overdue load: a fresh exce_hand_inc from the sequence,
	 * the location and material columns copied over, the order code as doc_code, the smt.msg.0199
	 * text, and status 0, the value getAdsExce reads back as open.
	 */
	protected DataRow initalExcRow(final DataRow adsLpnRow) {
		DataRow addData = DataRowImpl.create();
		addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
		BsUtils.setColumnCodeAndValueFromRow(addData, adsLpnRow, new String[] {"org_code","mtrl_code","lpn","lpn_id","wp_code","pl_code","dev_code","sub_code","pos_code","wu_code"});
		addData.setObject("doc_code", adsLpnRow.getString("mo_code"));
		addData.setObject("exce_code", getExceCode());
		addData.setObject("exce_hand_stat", 0);
		addData.setObject("exce_info", messageHelper.getAsFormat("smt.msg.0199"));
		addData.setInt("exce_src", 0);
		return addData;
	}

	/**
	 * Looks up mesp0091 once per distinct organisation and phase pair; later rows with the same
	 * key return early, so ten orders in one phase cost one parameter call.
	 */
	private void phaseInit(final DataTable adsMoTable, Map<String, BigDecimal> phaseMap) {
		adsMoTable.forEach(adsScan->{
			String orgCode = adsScan.getString("org_code");
			String phaseCode = adsScan.getString("phase_code");
			StringBuilder key = new StringBuilder(orgCode).append(phaseCode);
			if(phaseMap.containsKey(key.toString())) return;
			BigDecimal sp0091 = bsPhasePrmService.getNumeric(orgCode, phaseCode,"mesp0091",true);
			phaseMap.put(key.toString(), sp0091);
		});
	}
	
	private DataTable getAdsExce(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("mo_codes", param.getObject("mo_codes"));
		queryData.setObject("exce_code", getExceCode())	;
		queryData.setObject("exce_hand_stat", 0);
		// Returns only status-0 rows for exce_063 whose doc_code is one of the organisation's
		// order codes.
		String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
						+ " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
						+ " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n"
						+ " from bs_exce_handle a\n"
						+ " where a.org_code=:org_code and a.exce_code=:exce_code \n"
						+ " and a.exce_hand_stat = :exce_hand_stat and a.doc_code in(:mo_codes)";
		return masterDaoHelper.select(adsMoSql, queryData);
	}

	private DataTable getAdsLpn(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryData, param, new String[]{"org_code","mo_code"});
		queryData.setObject("ld_stat", 1);
		queryData.setObject("is_ld_qc", "y");
		queryData.setObject("mo_created_date", param.getObject("created_date"));
		// date1 is server time minus sp0091 minutes, so only loads older than that delay and still
		// without a QC code count as overdue.
		queryData.setObject("date1", getBefoDateTime(masterDaoHelper.getServerDateTime(), param.getNumeric("sp0091")));
		DataRow queryPhaseData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryPhaseData, param, new String[]{"org_code","phase_code"});
		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", queryPhaseData, 1L);
		String adsMoSql = " select * from mes_mo_mtrl_ld \n"
				+ " where org_code = :org_code and mo_code = :mo_code \n"
				+ " and ld_stat = :ld_stat and is_ld_qc = :is_ld_qc and ld_qc_code is null\n"
				+ " and ld_date between :mo_created_date and :date1 ";
		// For phase type 2, row_number keeps only the newest load (highest ld_inc) per dev, sub,
		// pos and main code, and the QC conditions are tested on that row only, so an older
		// unchecked load replaced by a newer one is not reported.
		if (2 == bsPhaseRow.getInt("phase_type")) {
			adsMoSql = " select b.* from (\n" + 
					" select a.*,row_number() over(partition by a.dev_code,a.sub_code,a.pos_code,a.main_code order by a.ld_inc desc) rw \n" + 
					" from mes_mo_mtrl_ld a \n" + 
					" where a.org_code=:org_code and a.mo_code=:mo_code \n" + 
					" and a.ld_stat = :ld_stat and a.ld_date between :mo_created_date and :date1  ) b \n" + 
					" where   b.rw=1 and  b.is_ld_qc=:is_ld_qc  and  b.ld_qc_code is null  ";
		}
		return masterDaoHelper.select(adsMoSql, queryData);
	}
	
	/**
	 * Converts minutes to seconds and subtracts them; for example, 30 minutes gives 1800 seconds,
	 * so 10:00:00 becomes 09:30:00. intValue drops any fraction of a second, so 0.51 minutes
	 * becomes 30 seconds.
	 */
	private Date getBefoDateTime(Date time, BigDecimal minute) {
		minute = NumberUtils.multiply(minute, new BigDecimal(60));
		Calendar instance = Calendar.getInstance();
		instance.setTime(time);
		instance.add(Calendar.SECOND, -minute.intValue());
		time = instance.getTime();
		return time;
	}
	
	/**
	 * 獲取生產中及轉線中的工單
	 */
	private DataTable getAdsMo(final DataRow params) {
		DataRow queryData = DataRowImpl.create();
		queryData.setString("org_code", params.getString("org_code"));
		queryData.setObject("dev_tf_stat", 2);
		queryData.setObject("is_tf_lock", "n");

		// Orders in status 2 or 3, plus orders in status 1 or 5 that are the target (mo_code_t) of
		// a changeover row with dev_tf_stat 2; the two halves cover separate status sets.
		String adsMoSql = " select org_code,mo_code,phase_code,created_date from bs_mo a where mo_stat in (2,3)  and org_code=:org_code \n"
				+ "  union all\n"
				+ " select org_code,mo_code,phase_code,created_date from bs_mo a where mo_stat in(1,5)  and org_code=:org_code\n"
				+ "  and exists(select 1 from smt_dev_tf x \n"
				+ " where a.org_code=x.org_code and a.mo_code=x.mo_code_t and x.dev_tf_stat = :dev_tf_stat ) \n";
		
        // Only the first 100 rows are read per organisation in each run, and any beyond that are
        // not checked in this run; no ordering is given, so the database decides which 100.
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
	}
	
}
