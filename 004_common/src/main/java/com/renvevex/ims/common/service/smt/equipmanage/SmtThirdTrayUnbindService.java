/*
 * Unbinds SMT trays and tells the depth-docking device about removed material. checkScanTrayCode
 * checks that a scanned code is a known spare of tray type and reports whether it still has active
 * bindings. save moves every active binding to the unbound state and writes a BS log and an IMS
 * log for each one. sendFeederUnBindForDevDepthDock turns the same active bindings into an unload
 * request for the device. All three read through querySmtTrayBindInBind, which returns only rows
 * with tray_bind_stat 1. A send after save therefore finds nothing and returns an empty result, so
 * any device notification has to come before the save.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 托盘解绑业务
 */
public class SmtThirdTrayUnbindService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private EamSpareCommonService eamSpareCommonService;

	@Autowired
	private BsService bsService;

	@Autowired
	private SmtRelieveCommonService smtRelieveCommonService;

	@Autowired
	private MesLpnOfflineService mesLpnOfflineService;

	@Autowired
	private SmtEquipCommonService smtEquipCommonService;

	@Autowired
	private SmtServiceIntercept smtServiceIntercept;

	@Autowired
	private SmtDevDepthDockService smtDevDepthDockService;


	/**
	 * Returns an empty string when the tray still has active bindings, or the smt.msg.1479 text
	 * when it has none; an unknown tray or a spare of another type throws instead, so only an
	 * empty result means the tray can be unbound.
	 */
	public String checkScanTrayCode(DataRow params) {

		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String trayCode = checkHelper.checkParamsAndGetValue(params, "tray_code", 3L, String.class);

		DataRow spareParam = DataRowImpl.create();
		spareParam.setString("org_code", params.getString("org_code"));
		spareParam.setString("spare_code", trayCode);
		// With level 0L the lookup can return null, and the branch below turns that into an
		// undefined-column message.
		DataRow bsSpareRow = checkHelper.checkData("bs_spare", spareParam, 0L);
		if (bsSpareRow == null) {
			// 托盘不存在或不属于该组织
			spareParam.setString("tray_code", params.getString("tray_code"));
			// tray_code is added to the lookup row just before this, so the message can name both
			// the scanned tray code and the organisation.
			String msg = checkHelper.getColumnUndefinedMsg(spareParam, new String[] { "tray_code", "org_code" });
			throw new BusinessException(msg);
		}
		// Only spares whose smd_type is 5 pass; the error shows the spare code, the smd code and
		// the display name of the type it actually has.
		if (bsSpareRow.getInt("smd_type") != 5) {
			String smdTypeName = columnMapHelper.getColumnValueName("smd_type", bsSpareRow.getInt("smd_type"));
			// 不属于托盘类型
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0135", bsSpareRow.getString("spare_code"),
					bsSpareRow.getString("smd_code"), smdTypeName));
		}

		DataTable smtTrayBindDatatable = querySmtTrayBindInBind(params);

		String msg = "";
		// A tray with, say, three active bindings yields three rows and an empty message; only
		// zero rows produce the text.
		if (smtTrayBindDatatable.isEmpty()) {
			msg = messageHelper.getAsFormat("smt.msg.1479", trayCode);
		}

		return msg;
	}

	/**
	 * Selects the active bindings (tray_bind_stat 1) of one tray in one organisation. The left
	 * join keeps bindings that have no matching bs_mn_lpn row, and remain_qty is null for those.
	 */
	private DataTable querySmtTrayBindInBind(DataRow params) {
		String orgCode = params.getString("org_code");
		String trayCode = params.getString("tray_code");

		String sql = "select a.*,b.remain_qty \n" + 
				" from smt_tray_bind a \n" + 
				" left join bs_mn_lpn b on a.mn_inc=b.mn_inc \n" + 
				" where a.org_code=:org_code and a.tray_code=:tray_code and a.tray_bind_stat=1";
		
		DataRow trayParam = DataRowImpl.create();
		trayParam.setString("org_code", orgCode);
		trayParam.setString("tray_code", trayCode);
		DataTable smtTrayBindDatatable = masterDaoHelper.select(sql, trayParam);

		return smtTrayBindDatatable;
	}

	@MasterTransactional
	public void save(DataRow params) {
		checkHelper.checkDataRow(params, new String[] { "org_code", "tray_code" }, 3L);
		// One server timestamp is read once, so every binding unbound in this call gets the same
		// unbind_date.
		Date now = masterDaoHelper.getServerDateTime();
		String userCode = requestHelper.getUser().getUserCode();
		
		DataTable smtTrayBindDatatable = querySmtTrayBindInBind(params);

		// The caller's params object receives the bindings as read before the update, so the
		// caller can see which LPNs were removed once save returns.
		params.setObject("remove_lpn", smtTrayBindDatatable);
		for (DataRow smtTrayBindRow : smtTrayBindDatatable.getRows()) {

			// Each active binding gets its own update row: status 2 with the current user and
			// time.
			DataRow updateTrayBindRow = DataRowImpl.create();
			updateTrayBindRow.setObject("tray_bind_stat", 2);
			updateTrayBindRow.setObject("unbind_by", userCode);
			updateTrayBindRow.setObject("unbind_date", now);

			// The old_ entries hold the values as read, with old_tray_bind_inc naming the binding
			// row; the same row goes to updateTable and to both logs.
			updateTrayBindRow.setObject("old_tray_bind_stat", smtTrayBindRow.getObject("tray_bind_stat"));
			updateTrayBindRow.setObject("old_unbind_by", smtTrayBindRow.getObject("unbind_by"));
			updateTrayBindRow.setObject("old_unbind_date", smtTrayBindRow.getObject("unbind_date"));
			updateTrayBindRow.setObject("old_tray_bind_inc", smtTrayBindRow.getObject("tray_bind_inc"));

			masterDaoHelper.updateTable("smt_tray_bind", updateTrayBindRow);

			// 写BS日志
			insertBsLog(params, smtTrayBindRow, updateTrayBindRow);
			// 写IMS日志
			DataRow logParams = new DataRowImpl();
			logParams.setString("log_type", "m");
			logParams.setObject("log_data", updateTrayBindRow);
			// The IMS log is keyed by the tray code, not by the LPN, so one tray document collects
			// one entry per unbound binding.
			logParams.setString("doc_code", CoreUtils.getColumnValue(params, "tray_code"));
			masterDaoHelper.insertImsLog(logParams);			
		}
	}

	/**
	 * Builds one EVT_MES00056 BS event per binding. The body identifies the LPN, material,
	 * quantity and order. The smt_tray_bind detail pairs the new unbind values with the binding's
	 * prior state, including who bound it and where it sat: tray, line, order, wp, device, sub and
	 * position.
	 */
	private void insertBsLog(DataRow params, DataRow smtTrayBindRow, DataRow updateTrayBindRow) {
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", smtTrayBindRow.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00056");
		bsLogDto.getBody().setObject("lpn_id", smtTrayBindRow.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", smtTrayBindRow.getObject("lpn"));
		bsLogDto.getBody().setObject("mtrl_code", smtTrayBindRow.getObject("mtrl_code"));
		// remain_qty comes from the left join in querySmtTrayBindInBind, so lpn_qty is null when
		// no bs_mn_lpn row matches.
		bsLogDto.getBody().setObject("lpn_qty", smtTrayBindRow.getObject("remain_qty"));
		bsLogDto.getBody().setObject("mo_code", smtTrayBindRow.getObject("mo_code"));

		DataRow otherRow = bsLogDto.add("smt_tray_bind");
		otherRow.setObject("tray_bind_stat", updateTrayBindRow.getObject("tray_bind_stat"));
		otherRow.setObject("unbind_by", updateTrayBindRow.getObject("unbind_by"));
		otherRow.setObject("unbind_date", updateTrayBindRow.getObject("unbind_date"));

		otherRow.setObject("old_tray_bind_stat", smtTrayBindRow.getObject("tray_bind_stat"));
		otherRow.setObject("old_unbind_by", smtTrayBindRow.getObject("unbind_by"));
		otherRow.setObject("old_unbind_date", smtTrayBindRow.getObject("unbind_date"));
		otherRow.setObject("old_bind_by", smtTrayBindRow.getObject("bind_by"));
		otherRow.setObject("old_bind_date", smtTrayBindRow.getObject("bind_date"));

		otherRow.setObject("old_tray_code", smtTrayBindRow.getObject("tray_code"));
		otherRow.setObject("old_pl_code", smtTrayBindRow.getObject("pl_code"));
		otherRow.setObject("old_mo_code", smtTrayBindRow.getObject("mo_code"));
		otherRow.setObject("old_wp_code", smtTrayBindRow.getObject("wp_code"));
		otherRow.setObject("old_dev_code", smtTrayBindRow.getObject("dev_code"));
		otherRow.setObject("old_sub_code", smtTrayBindRow.getObject("sub_code"));
		otherRow.setObject("old_pos_code", smtTrayBindRow.getObject("pos_code"));

		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 写IMS日志
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {

		// 写IMS日志
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		// Unlike save, which keys its IMS log by tray_code, this helper uses the row's spare_code
		// as the document code and also stores a remark.
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "spare_code"));
		logParams.setString("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 将托盘上绑定中的物料作为一次卸料发送给深度对接设备
	 */	
	public DataRow sendFeederUnBindForDevDepthDock(DataRow params) {

		String orgCode = params.getString("org_code");
		String trayCode = params.getString("tray_code");
		DataRow result = DataRowImpl.create();
		DataTable smtTrayBindDatatable = querySmtTrayBindInBind(params);
		// With no active bindings, the empty result row is returned and the device is never
		// contacted.
		if (smtTrayBindDatatable.isEmpty()) {
			return result;
		}

		List<DataRow> lpnList = new ArrayList<>(16);
		// Each binding becomes one LPN entry with the tray code as feeder_code and a zero
		// quantity; the binding's mo_code is sent as mn_code.
		for (DataRow trayBindRow : smtTrayBindDatatable.getRows()) {
			DataRow lpnRow = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(lpnRow, trayBindRow, new String[] { "lpn_id",
					"lpn", "mtrl_code", "sub_code", "pos_code" });
			lpnRow.setString("feeder_code", trayCode);
			lpnRow.setObject("qty", BigDecimal.ZERO);
			lpnRow.setObject("id_stt", 10);
			lpnRow.setObject("mn_code", trayBindRow.getObject("mo_code"));
			lpnRow.setObject("main_code", trayBindRow.getObject("main_code"));
			lpnList.add(lpnRow);
		}

		// Organisation, line and device come from the first binding only, so every listed LPN is
		// sent to that single device.
		DataRow firstTrayBindRow = smtTrayBindDatatable.get(0);

		DataRow businessParams = DataRowImpl.create();
		businessParams.setInt("dev_opt_type", 8);
		businessParams.setInt("ims_exec_type", 10);
		BsUtils.setColumnCodeAndValueFromRow(businessParams, firstTrayBindRow,
				new String[] { "org_code", "pl_code", "dev_code" });
		businessParams.setObject("lpn_list", lpnList);

		DataRow sendParams = DataRowImpl.create();
		sendParams.setString("org_code", firstTrayBindRow.getString("org_code"));
		sendParams.setString("pl_code", firstTrayBindRow.getString("pl_code"));
		sendParams.setString("dev_code", firstTrayBindRow.getString("dev_code"));
		// Only is_send_synch "y" sets async to "n"; otherwise the async key is absent and the dock
		// service decides.
		if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch"))) {
			sendParams.setObject("async", "n");
		}
		sendParams.setObject("business_params", businessParams);
		
		result = smtDevDepthDockService.devDepthDockSendEntrance(sendParams);
		// A non-zero ret_code becomes a BusinessException only in synchronous mode; for example
		// ret_code 1 with is_send_synch "y" throws ret_msg, while the same result without it is
		// returned as is.
		if (params.existsAndNotEmpty("is_send_synch") && "y".equals(params.getString("is_send_synch")) && result.existsAndNotEmpty("ret_code")
				&& result.getInt("ret_code") != 0) {
			throw new BusinessException(result.getString("ret_msg"));
		}
		return result;
	}
}
