/*
 * Records each incoming device request and applies the quantities it reports to the production
 * tables. addSmtIdata inserts the raw request into smt_idata with is_pass "n" and leaves that row
 * on the DevDepthDockProcessorParam. updateSmtIdata must run after it, because it reads the stored
 * values back from that row to build the old_ columns of the update. The remaining methods take a
 * per-reel map (suckQty, lossQty, lpn, lpn_id) plus a context row. They add its counts to
 * mes_mo_mtrl_ld and smt_resuck and insert usage rows into smt_mo_muinfo, while calcPcbCount and
 * getBomSide read the data that decides board counts.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.FujiCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EuroplacerCommonService extends BaseService {


	private Logger logger = LoggerFactory.getLogger(FujiCommonService.class);

	@Autowired
	private SmtDevDepthDockCommonService smtDevDepthDockCommonService;

	/**
	 * Inserts the request log row before any parsing result is known. org_code starts as "-" and
	 * is_pass as "n" until updateSmtIdata records the outcome.
	 */
	public void addSmtIdata(DevDepthDockProcessorParam processorParam) {
		//处理新增接口信息
		Map<String, Object> requestMap = processorParam.getRequestData();

		String intfIdataId = CurrencyMapUtils.getString(requestMap, "id");

		DataRow smtIdataRow = DataRowImpl.create();
		smtIdataRow.setString("idata_id", uuidHelper.next());
		smtIdataRow.setString("org_code", "-");
		smtIdataRow.setString("intf_idata_id", intfIdataId);
		smtIdataRow.setString("intf_name", processorParam.getApiName());
		smtIdataRow.setString("intf_data", processorParam.getRequestBody());
		smtIdataRow.setString("is_pass", "n");

		if (logger.isDebugEnabled()) {
			logger.debug("mesSmtIdataForm-->" + CoreUtils.objectToJson(smtIdataRow));
		}
		masterDaoHelper.insertTable("smt_idata", smtIdataRow);

		// updateSmtIdata reads this exact row back to supply the stored values, including
		// idata_id, for its old_ columns.
		processorParam.setSmtIdataRow(smtIdataRow);

	}

	/**
	 * Does nothing unless the processing step placed an update row on the param. It relies on
	 * addSmtIdata having set the smt_idata row first.
	 */
	public void updateSmtIdata(DevDepthDockProcessorParam processorParam) {
		DataRow smtIdataRow = processorParam.getSmtIdataRow();

		DataRow updateIdataRow = processorParam.getUpdateIdataRow();
		if (updateIdataRow == null) {
			return;
		}
		// 如果throwable不为null就有异常
		if (processorParam.getException() != null) {
			Exception e = processorParam.getException();
			StringBuilder errMsg = new StringBuilder();
			errMsg.append(e.getMessage());
			smtDevDepthDockCommonService.appendExceptionImportLine(e, errMsg);

			updateIdataRow.setObject("err_info", errMsg.toString());
			updateIdataRow.setObject("old_err_info", smtIdataRow.getObject("err_info"));
		} else {
			// 设置解析是否成功
			updateIdataRow.setObject("is_pass", "y");
			updateIdataRow.setObject("old_is_pass", smtIdataRow.getString("is_pass"));

			// old_err_info is only filled when the caller also wrote a new err_info on success.
			if (updateIdataRow.existsAndNotEmpty("err_info")) {
				updateIdataRow.setObject("old_err_info", smtIdataRow.getObject("err_info"));
			}
		}

		// For org_code, mo_code, lpn and remark, the stored value is copied only when the caller
		// set a new value and gave no old_ value of its own.
		if (updateIdataRow.existsAndNotEmpty("org_code") && updateIdataRow.notExistsOrIsEmpty("old_org_code")) {
			updateIdataRow.setObject("old_org_code", smtIdataRow.getObject("org_code"));
		}
		if (updateIdataRow.existsAndNotEmpty("mo_code") && updateIdataRow.notExistsOrIsEmpty("old_mo_code")) {
			updateIdataRow.setObject("old_mo_code", smtIdataRow.getObject("mo_code"));
		}

		if (updateIdataRow.existsAndNotEmpty("lpn") && updateIdataRow.notExistsOrIsEmpty("old_lpn")) {
			updateIdataRow.setObject("old_lpn", smtIdataRow.getObject("lpn"));
		}

		if (updateIdataRow.existsAndNotEmpty("remark") && updateIdataRow.notExistsOrIsEmpty("old_remark")) {
			updateIdataRow.setObject("old_remark", smtIdataRow.getObject("remark"));
		}

		// old_idata_id comes from the inserted row, tying this update to the record created by
		// addSmtIdata.
		updateIdataRow.setObject("old_result_info", smtIdataRow.getObject("result_info"));
		updateIdataRow.setObject("old_idata_id", smtIdataRow.getObject("idata_id"));
		masterDaoHelper.updateTable("smt_idata", updateIdataRow);

	}

	/**
	 * Adds one reel report to the material-load row. For example, stored suck 100, loss 5, used
	 * 100 and remain 500, with a report of suckQty 20 and lossQty 2, gives suck 120, loss 7, used
	 * 120 and remain 480. Only suckQty is taken off remain_qty, while lossQty only raises
	 * loss_qty.
	 */
	public void updateMtrlLdToCutQty(Map<String, Object> rsLpn, DataRow extendRow, DataRow mtrlLdRow) {
		BigDecimal lpnSuckQty = CurrencyMapUtils.getNumeric(rsLpn, "suckQty");
		BigDecimal lpnLossQty = CurrencyMapUtils.getNumeric(rsLpn, "lossQty");
		BigDecimal oldSuckQty = mtrlLdRow.getNumeric("suck_qty");
		BigDecimal oldLossQty = mtrlLdRow.getNumeric("loss_qty");
		BigDecimal oldUsedQty = mtrlLdRow.getNumeric("used_qty");
		BigDecimal oldRemainQty = mtrlLdRow.getNumeric("remain_qty");

		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("suck_qty",
				NumberUtils.add(oldSuckQty, lpnSuckQty));
		updateRow.setObject("loss_qty",
				NumberUtils.add(oldLossQty, lpnLossQty));
		updateRow.setObject("used_qty",
				NumberUtils.add(oldUsedQty, lpnSuckQty));

		updateRow.setObject("remain_qty",
				NumberUtils.subtract(oldRemainQty, lpnSuckQty));

		// ld_inc is carried over from the loaded row along with the old quantities for the update.
		BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlLdRow,
				"ld_inc", "suck_qty", "loss_qty", "used_qty", "remain_qty");

		masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
	}

	/**
	 * Keeps one unposted (is_post 'n') resuck row per org, mo and lpn. A match gets the new counts
	 * added to it, and no match inserts a fresh row.
	 */
	public void addOrEditSmtResuckToCutQty(Map<String, Object> rsLpn, DataRow extendRow) {

		BigDecimal lpnSuckQty = CurrencyMapUtils.getNumeric(rsLpn, "suckQty");
		BigDecimal lpnLossQty = CurrencyMapUtils.getNumeric(rsLpn, "lossQty");
		String lpn = CurrencyMapUtils.getString(rsLpn, "lpn");
		String lpnId = CurrencyMapUtils.getString(rsLpn, "lpn_id");

		String sql = " select * from smt_resuck \n " +
				"where org_code =:org_code and mo_code =:mo_code and lpn=:lpn and is_post='n' ";


		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, extendRow, "org_code", "mo_code");
		p.setString("lpn", CurrencyMapUtils.getString(rsLpn, "lpn"));

		DataRow resuckRow = masterDaoHelper.selectOne(sql, p);

		if (resuckRow != null) {
			BigDecimal oldSuckQty = resuckRow.getNumeric("suck_qty");
			BigDecimal oldLossQty = resuckRow.getNumeric("loss_qty");

			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("suck_qty", NumberUtils.add(oldSuckQty, lpnSuckQty));
			updateRow.setObject("loss_qty", NumberUtils.add(oldLossQty, lpnLossQty));
			updateRow.setObject("is_post", "n");
			// The stored lpn_id is only replaced by a real value, so a blank or "-" report never
			// overwrites it.
			if (StringUtils.isNotBlank(lpnId) && !"-".equals(lpnId)) {
				updateRow.setObject("lpn_id", lpnId);
				updateRow.setObject("old_lpn_id", resuckRow.getObject("lpn_id"));
			}
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, resuckRow,
					"resuck_inc", "suck_qty", "loss_qty", "is_post");

			masterDaoHelper.updateTable("smt_resuck", updateRow);
		} else {
			DataRow insertRow = DataRowImpl.create();


			// A new row takes its resuck_inc key from the database sequence of the same name.
			// post_num starts at 0.
			insertRow.setLong("resuck_inc", masterDaoHelper.getSequenceValue("resuck_inc"));
			BsUtils.setColumnCodeAndValueFromRow(insertRow, extendRow, "org_code", "idata_id", "mo_code",
					"pl_code");
			insertRow.setString("lpn_id", lpnId);
			insertRow.setString("lpn", lpn);

			insertRow.setObject("suck_qty", lpnSuckQty);
			insertRow.setObject("loss_qty", lpnLossQty);
			insertRow.setString("is_post", "n");
			insertRow.setInt("post_num", 0);

			masterDaoHelper.insertTable("smt_resuck", insertRow);

		}

	}

	/**
	 * Returns the request's pcbCount only when no matching trace record exists for the bar code.
	 * Otherwise pcb_count stays 0. The track, top and bottom counts are always 0.
	 */
	public DataRow calcPcbCount(DataRow params) {
		DataRow result = DataRowImpl.create();
		BigDecimal pcbCount = BigDecimal.ZERO;
		BigDecimal oneTrackPcbCount = BigDecimal.ZERO;
		BigDecimal twoTrackPcbCount = BigDecimal.ZERO;
		BigDecimal topPcbCount = BigDecimal.ZERO;
		BigDecimal botPcbCount = BigDecimal.ZERO;
		Map<String, Object> requestData = params.getObject("req_data", Map.class);
		Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
		String barCode = CurrencyMapUtils.getString(reqBody, "barCode");
		String tempSql = "select 1 from mes_mo_trace_mtrl a \n" +
				"   left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
				"   where a.org_code=:org_code and a.mo_code=:mo_code and a.lb_code=:bar_code " +
				"    and (a.ld_inc is null or b.mtrl_spcl=1)" +
				"    and a.created_date between :date1 and :date2 ";
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code");
		p.setObject("bar_code", barCode);
		// The search window runs from 90 days before to 1 day after the database server's current
		// time.
		p.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 90));
		p.setDate("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

		boolean dsLbTraceHasData = masterDaoHelper.hasData(tempSql, p
		);
		if (!dsLbTraceHasData) {
			pcbCount = CurrencyMapUtils.getNumeric(reqBody, "pcbCount");
		}
		result.setObject("pcb_count", pcbCount);
		result.setObject("one_track_pcb_count", oneTrackPcbCount);
		result.setObject("two_track_pcb_count", twoTrackPcbCount);
		result.setObject("top_pcb_count", topPcbCount);
		result.setObject("bot_pcb_count", botPcbCount);
		return result;

	}

	/**
	 * Returns 0 when the order has no bs_mo_smt row or its bom_side is empty.
	 */
	public int getBomSide(DataRow params) {
		int bomSide = 0;
		String sql = "select bom_side from bs_mo_smt where org_code=:org_code and mo_code=:mo_code ";
		DataRow bsMoSmtRow = masterDaoHelper.selectOne(sql, params);
		if (bsMoSmtRow != null) {
			if (bsMoSmtRow.existsAndNotEmpty("bom_side")) {
				bomSide = bsMoSmtRow.getInt("bom_side");
			}
		}
		return bomSide;
	}


	/**
	 * Fills in the reported lpn_id on unposted resuck rows for this lpn that still hold the "-"
	 * placeholder. Each matching row is updated by its resuck_inc.
	 */
	public void updateSmtResuckLpnId(Map<String, Object> rsLpn, DataRow extendRow) {
		String lpnId = CurrencyMapUtils.getString(rsLpn, "lpn_id");
		String sql = " select resuck_inc,org_code,lpn,lpn_id from smt_resuck \n " +
				"where org_code =:org_code and mo_code =:mo_code and lpn=:lpn and is_post='n' and lpn_id=:lpn_id ";
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, extendRow, "org_code", "mo_code");
		p.setString("lpn", CurrencyMapUtils.getString(rsLpn, "lpn"));
		// The query filters on "-" rather than the reported id, so only placeholder rows are
		// selected.
		p.setString("lpn_id", "-");

		DataTable resuckTable = masterDaoHelper.select(sql, p);
		if (resuckTable.isNotEmpty()) {
			for (DataRow resuckRow : resuckTable.getRows()) {
				DataRow updateRow = DataRowImpl.create();
				updateRow.setObject("lpn_id", lpnId);
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, resuckRow,
						"resuck_inc", "lpn_id");
				masterDaoHelper.updateTable("smt_resuck", updateRow);
			}
		}
	}

	/**
	 * Adds one usage entry per reel report. The location columns come from the material-load row
	 * and dev_time comes from extendRow. track_num and the cumulative suck_qtys and loss_qtys
	 * start at zero.
	 */
	public void insertSmtMoMuinfo(Map<String, Object> rsLpn, DataRow extendRow, DataRow mtrlLdRow) {

		BigDecimal lpnSuckQty = CurrencyMapUtils.getNumeric(rsLpn, "suckQty");
		BigDecimal lpnLossQty = CurrencyMapUtils.getNumeric(rsLpn, "lossQty");
		Date devTime = extendRow.getDate("dev_time");

		DataRow addSmtMoMuinfoRow = DataRowImpl.create();
		addSmtMoMuinfoRow.setObject("muinfo_id", uuidHelper.next());

		BsUtils.setColumnCodeAndValueFromRow(addSmtMoMuinfoRow, mtrlLdRow,
				"org_code", "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code");
		addSmtMoMuinfoRow.setObject("dev_time", devTime);
		addSmtMoMuinfoRow.setObject("track_num", 0);
		addSmtMoMuinfoRow.setObject("suck_qty", lpnSuckQty);
		addSmtMoMuinfoRow.setObject("loss_qty", lpnLossQty);
		addSmtMoMuinfoRow.setObject("suck_qtys", BigDecimal.ZERO);
		addSmtMoMuinfoRow.setObject("loss_qtys", BigDecimal.ZERO);

		masterDaoHelper.insertTable("smt_mo_muinfo", addSmtMoMuinfoRow);
	}

}
