/*
 * Applies a storage device's reply to an induct-shelf API call to the wms_swh_queue table. The
 * public method either updates one queue row (swh_queue_inc) or a batch of pending rows
 * (swh_queue_inc_group). For each row it calls updateSwhQueueByResp, which derives new send, exec
 * and queue statuses from the brand code, API path and response. That method may also mark the
 * storage location as failed, or release the LPN through WmsSmartstoreUnLockCommonService. The
 * private helpers decode the brand-specific response and request DTOs for brand codes 4 and 5.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocAlarmReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCancelAlarmReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCancelTakeoutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocPutInReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocSingleTakeOutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocTakeOutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiBaseReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCancelTakeoutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiPutInReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiTakeOutReqApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsInductShelfAfterPostService extends BaseService {

	/**
	 * Turns a status column value into its display name for the release reason text.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Releases an LPN's queue lock when a put-away request does not end in queue status 2.
	 */
	@Autowired
	private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;

	/** 根据智能存储服务器响应数据更新排队表 */
	@MasterTransactional
	public void updateSwhQueueByInductShelfResp(DataRow params, DataRow postResult) {
		checkHelper.checkParams(params, new String[] { "swh_dmd_brand", "swh_dev_code", "api_url" }, 3L);
		String swhDevCode = params.getString("swh_dev_code");
		// If a single id is given and its row is not found, the method returns here, so
		// swh_queue_inc_group is also skipped.
		if (params.existsAndNotEmpty("swh_queue_inc")) {
			DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 0L);
			if (drSwhQueue == null)
				return;
			int queueStatus = drSwhQueue.getInt("queue_status");
			// Only rows still in queue status 0 are updated, so a reply that arrives again for an
			// already processed row changes nothing.
			if (0 == queueStatus) {
				DataRow updateSwhQueue = updateSwhQueueByResp(drSwhQueue, postResult);
				// The row is read again with the stricter check mode after updateSwhQueueByResp,
				// whose release step may have changed the table. The old values used in the update
				// then come from the current row.
				drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 1L);
				BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateSwhQueue, drSwhQueue, new String[] { "swh_queue_inc",
						"swh_dev_code", "send_status", "send_data", "send_re_time", "exec_status", "queue_status" });
				this.masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueue);
			}
		}
		if (params.existsAndNotEmpty("swh_queue_inc_group")) {
			List<Long> swhQueueIncList = new ArrayList<>(16);
			// qryParams holds a reference to swhQueueIncList, not a copy, so adding ids to the
			// list and clearing it changes what each select sees without setting the parameter
			// again.
			DataRow qryParams = DataRowImpl.create().setObject("swh_dev_code", swhDevCode)
					.setObject("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 1))
					.setObject("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1))
					.setObject("swh_queue_inc_list", swhQueueIncList);
			DataTable dsSwhQueueInc = params.getObject("swh_queue_inc_group", DataTable.class);
			DataTable dsSwhQueue = new DataTable();
			// Only rows not yet sent and still queued are picked up, and only those created within
			// one day either side of the server time.
			String sql = "select swh_queue_inc, swh_op_type, swh_dev_code, org_code, store_code, storeloc_code, lpn_id, \n"
					+ "send_status, send_date, send_data, send_re_time, exec_status, queue_status, is_del \n"
					+ "from wms_swh_queue \n"
					+ "where swh_queue_inc in (:swh_queue_inc_list) and swh_dev_code = :swh_dev_code \n"
					+ "and send_status = 0 and queue_status = 0 \n" + "and created_date between :before_date and :after_date";
			// query in batches of 100 ids
			if (dsSwhQueueInc.size() > 100) {
				// Example: 250 ids run a select after the 100th and the 200th id, and the
				// remaining 50 are handled by the check after the loop.
				long count = 0L;
				for (int i = 0; i < dsSwhQueueInc.size(); i++) {
					count++;
					DataRow drSwhQueue = dsSwhQueueInc.get(i);
					swhQueueIncList.add(Long.valueOf(drSwhQueue.getLong("swh_queue_inc")));
					if (count >= 100L) {
						count = 0L;
						DataTable dsBatchSwhQueue = this.masterDaoHelper.select(sql, qryParams);
						dsSwhQueue.addRows(dsBatchSwhQueue.getRows());
						swhQueueIncList.clear();
					}
				}
				// Queries the last partial batch. When the id count is an exact multiple of 100,
				// count is 0 here and no extra select runs.
				if (count > 0L) {
					DataTable dsBatchSwhQueue = this.masterDaoHelper.select(sql, qryParams);
					dsSwhQueue.addRows(dsBatchSwhQueue.getRows());
				}
			} else {
				for (DataRow drSwhQueue : dsSwhQueueInc.getRows())
					swhQueueIncList.add(Long.valueOf(drSwhQueue.getLong("swh_queue_inc")));
				// With 100 ids or fewer, one select is enough, and its result replaces the empty
				// table.
				dsSwhQueue = this.masterDaoHelper.select(sql, qryParams);
			}
			List<DataRow> updateSwhQueueList = new ArrayList<>();
			dsSwhQueue.forEach(drSwhQueue -> {
				DataRow updateSwhQueue = updateSwhQueueByResp(drSwhQueue, postResult);
				BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateSwhQueue, drSwhQueue, new String[] { "swh_queue_inc",
						"swh_dev_code", "send_status", "send_data", "send_re_time", "exec_status", "queue_status" });
				updateSwhQueueList.add(updateSwhQueue);
			});
			// All rows of the group are written in one updateTable call, after every status has
			// been derived.
			this.masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueueList);
		}
	}

	/**
	 * Builds the update row for one queue entry and returns it without saving it. It writes
	 * directly to bs_storeloc and through the release service, so it must run inside the caller's
	 * transaction.
	 */
	private DataRow updateSwhQueueByResp(DataRow drSwhQueue, DataRow postResult) {
		checkHelper.checkParams(postResult, new String[] { "api_url", "swh_dmd_brand" }, 3L);
		int swhDmdBrand = postResult.getInt("swh_dmd_brand");
		int swhOpType = drSwhQueue.getInt("swh_op_type");
		int sendStatus = drSwhQueue.getInt("send_status");
		int execStatus = drSwhQueue.getInt("exec_status");
		int queueStatus = drSwhQueue.getInt("queue_status");
		// check cancel
		boolean isCancel = isCancel(postResult);
		// A cancel call starts with exec status 3, which stays the same if the call ended in
		// error_msg.
		if (isCancel)
			execStatus = 3;
		// update sendStatus/execStatus/queueStatus
		if (postResult.exists("error_msg")) { // error
			sendStatus = 2;
			queueStatus = 4;
		} else { // success
			sendStatus = 1;
			if (isApiResultSuccess(postResult)) {
				execStatus = 1;
				// On success, operation type 2 goes to queue status 2 and other types go to 3.
				// Brand 5 with operation type 1 also goes to 2. Example: brand 5, type 1 gives 3
				// first, then 2.
				if (2 == swhOpType)
					queueStatus = 2;
				else
					queueStatus = 3;
				if (1 == swhOpType && 5 == swhDmdBrand)
					queueStatus = 2;
				// A successful cancel overrides the above with exec status 5 and queue status 8.
				if (isCancel) {
					execStatus = 5;
					queueStatus = 8;
				}
			} else {
				if (isCancel)
					execStatus = 4;
				else
					execStatus = 2; // failed
				queueStatus = 5;
				// For a rejected operation of type 1, the location is looked up by its three key
				// columns. Its swh_loc_stat is set to 2 and the device's message is stored in
				// swh_errmsg.
				if (1 == swhOpType) {
					DataRow drStoreloc = new DataRowImpl();
					drStoreloc.setObject("org_code", drSwhQueue.getObject("org_code"));
					drStoreloc.setObject("store_code", drSwhQueue.getObject("store_code"));
					drStoreloc.setObject("storeloc_code", drSwhQueue.getObject("storeloc_code"));
					drStoreloc = checkHelper.checkData("bs_storeloc", drStoreloc, 1L);
					// set storeloc status
					DataRow updateBsStoreloc = new DataRowImpl();
					// The old_ columns carry the current key and values for the update's match
					// condition.
					updateBsStoreloc.setObject("old_org_code", drStoreloc.getObject("org_code"));
					updateBsStoreloc.setObject("old_store_code", drStoreloc.getObject("store_code"));
					updateBsStoreloc.setObject("old_storeloc_code", drStoreloc.getObject("storeloc_code"));
					updateBsStoreloc.setObject("old_swh_loc_stat", drStoreloc.getObject("swh_loc_stat"));
					updateBsStoreloc.setObject("old_swh_errmsg", drStoreloc.getObject("swh_errmsg"));
					updateBsStoreloc.setObject("swh_loc_stat", Integer.valueOf(2));
					updateBsStoreloc.setObject("swh_errmsg", getApiResultMsg(postResult));
					this.masterDaoHelper.updateTable("bs_storeloc", updateBsStoreloc);
				}
			}
		}
		// A put-away (type 2) that did not reach queue status 2, whether through error, rejection
		// or cancel, releases the LPN lock if the LPN has a stock row.
		if (2 != queueStatus && 2 == swhOpType) {
			// get lpn_stock
			DataRow drLpnStock = new DataRowImpl();
			drLpnStock.setString("lpn_id", drSwhQueue.getString("lpn_id"));
			drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);
			if (drLpnStock != null) {
				// release swh queue
				String delReason = "";
				// The reason names the send status when sending failed, otherwise the exec status,
				// each shown with its display name.
				if (2 == sendStatus)
					delReason = this.messageHelper.getAsFormat("wms.msg.2080", new Object[] {
							this.messageHelper.getColumn("send_status"),
							this.columnMapHelper.getColumnValueName("send_status", sendStatus) });
				else
					delReason = this.messageHelper.getAsFormat("wms.msg.2080", new Object[] {
							this.messageHelper.getColumn("exec_status"),
							this.columnMapHelper.getColumnValueName("exec_status", execStatus) });
				DataRow releaseParams = new DataRowImpl();
				releaseParams.setString("aorg_code", drSwhQueue.getString("org_code"));
				DataTable dsLpn = new DataTable();
				// The release entry merges queue fields with LPN stock fields. It is built before
				// is_del and queue_status are changed below, so it carries the row's earlier
				// values.
				DataRow releaseLpn = DataRowImpl.create()
						.addAll(drSwhQueue, new String[] { "swh_queue_inc", "is_del", "queue_status" })
						.addAll(drLpnStock, new String[] { "lpn_id", "lpn", "mtrl_code", "lpn_lock_type", "ref_lock_code" })
						.setString("del_reason", delReason);
				dsLpn.add((DataRowImpl) releaseLpn);
				releaseParams.setObject("ds_lpn", dsLpn);
				this.wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(releaseParams);
				// These changes go to the row passed in. The returned update row is still built
				// from the local status variables.
				drSwhQueue.setObject("is_del", "y");
				drSwhQueue.setObject("queue_status", Integer.valueOf(8));
			}
		}
		// set queue
		DataRowImpl updateSwhQueue = new DataRowImpl();
		updateSwhQueue.setObject("send_status", Integer.valueOf(sendStatus));
		// The request DTO is stored as JSON, cut to the STR_MAX column size so the update does not
		// fail on long payloads.
		String sendData = CoreUtils.objectToJson(getReqApiDto(postResult));
		// truncate to the column's maximum length
		if (sendData.length() > ColumnDescDef.STR_MAX.getSize())
			sendData = sendData.substring(0, ColumnDescDef.STR_MAX.getSize());
		updateSwhQueue.setObject("send_data", sendData);
		updateSwhQueue.setObject("send_date", postResult.getDate("request_date"));
		// Response data, response time and exec status are written only when the call was sent.
		// After a transport error these columns keep their existing values.
		if (1 == sendStatus) {
			updateSwhQueue.setObject("send_re_data", postResult.getString("response_data"));
			// Integer division turns milliseconds into whole seconds, so 2500 becomes 2.
			updateSwhQueue.setObject("send_re_time", BigDecimal.valueOf(postResult.getLong("resp_time_cost") / 1000L));
			updateSwhQueue.setObject("exec_status", Integer.valueOf(execStatus));
		}
		updateSwhQueue.setObject("queue_status", Integer.valueOf(queueStatus));
		return (DataRow) updateSwhQueue;
	}

	/**
	 * A call counts as a cancel only for brand 4 with /CancelDown or brand 5 with
	 * /cancel_material_issue. Any other brand returns false.
	 */
	private boolean isCancel(DataRow params) {
		checkHelper.checkParams(params, new String[] { "api_url", "swh_dmd_brand" }, 3L);
		boolean isCancel = false;
		String apiUrl = params.getString("api_url");
		int swhDmdBrand = params.getInt("swh_dmd_brand");
		if (4 == swhDmdBrand) {
			// 取消出库指令
			isCancel = "/CancelDown".equals(apiUrl);
		}
		if (5 == swhDmdBrand) {
			// 取消出库指令
			isCancel = "/cancel_material_issue".equals(apiUrl);
		}
		return isCancel;
	}

	/**
	 * Brand 4 reports success as a boolean flag and brand 5 as status 0. Any other brand is
	 * treated as failed.
	 */
	private boolean isApiResultSuccess(DataRow params) {
		boolean isSuccess = false;
		int swhDmdBrand = params.getInt("swh_dmd_brand");
		if (4 == swhDmdBrand) {
			NocCommonRespApiDto respApiDto = params.getObject("response_data",
					NocCommonRespApiDto.class);
			isSuccess = respApiDto.isStatus();
		}
		if (5 == swhDmdBrand) {
			RuiweiCommonRespApiDto respApiDto = params.getObject("response_data",
					RuiweiCommonRespApiDto.class);
			isSuccess = (0 == respApiDto.getStatus());
		}
		return isSuccess;
	}

	/**
	 * Reads the message field, whose getter differs by brand. An empty string is returned for
	 * other brands.
	 */
	private String getApiResultMsg(DataRow params) {
		String resultMsg = "";
		int swhDmdBrand = params.getInt("swh_dmd_brand");
		if (4 == swhDmdBrand) {
			NocCommonRespApiDto respApiDto = params.getObject("response_data",
					NocCommonRespApiDto.class);
			resultMsg = respApiDto.getMessage();
		}
		if (5 == swhDmdBrand) {
			RuiweiCommonRespApiDto respApiDto = params.getObject("response_data",
					RuiweiCommonRespApiDto.class);
			resultMsg = respApiDto.getMsg();
		}
		return resultMsg;
	}

	/**
	 * Picks the request DTO class from the brand and API path so the request data can be
	 * serialised. A path with no match returns null.
	 */
	private Object getReqApiDto(DataRow params) {
		Object reqApiDto = null;
		String apiUrl = params.getString("api_url");
		int swhDmdBrand = params.getInt("swh_dmd_brand");
		if (4 == swhDmdBrand) {
			if ("/up".equals(apiUrl))
				reqApiDto = params.getObject("request_data", NocPutInReqApiDto.class);
			if ("/down".equals(apiUrl))
				reqApiDto = params.getObject("request_data", NocTakeOutReqApiDto.class);
			if ("/downsingle".equals(apiUrl))
				reqApiDto = params.getObject("request_data", NocSingleTakeOutReqApiDto.class);
			if ("/CancelDown".equals(apiUrl))
				reqApiDto = params.getObject("request_data", NocCancelTakeoutReqApiDto.class);
			if ("/SetAlarm".equals(apiUrl))
				reqApiDto = params.getObject("request_data", NocAlarmReqApiDto.class);
			if ("/CancelAlarm".equals(apiUrl))
				reqApiDto = params.getObject("request_data", NocCancelAlarmReqApiDto.class);
		}
		if (5 == swhDmdBrand) {
			if ("/bind_shelf".equals(apiUrl))
				reqApiDto = params.getObject("request_data", RuiweiBaseReqApiDto.class);
			if ("/material_in".equals(apiUrl))
				reqApiDto = params.getObject("request_data", RuiweiPutInReqApiDto.class);
			if ("/push_issue_list".equals(apiUrl))
				reqApiDto = params.getObject("request_data", RuiweiTakeOutReqApiDto.class);
			if ("/cancel_material_issue".equals(apiUrl))
				reqApiDto = params.getObject("request_data", RuiweiCancelTakeoutReqApiDto.class);
		}
		return reqApiDto;
	}

}
