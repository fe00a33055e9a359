/*
 * Applies the outcome of a smart tower API call to its queue row in wms_swh_queue.
 * updateSwhQueueBySmartTowerResp loads the queue row and acts only while queue_status is 0 or 1.
 * For brand 1, updateSwhQueueByZkuResp derives new send, exec and queue statuses from the request,
 * response and error data in postResult; for other brands the update row carries no new statuses.
 * Along the way, a putaway that fails releases its stock lock through
 * WmsSmartstoreUnLockCommonService. A device-reported error is also written onto the storage or
 * online location by updateStorelocExec. The row update, the release and the location update all
 * run inside one master transaction.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonRespApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * WmsSmartTowerAfterPostService
 * <p>业务说明：ApiService执行完。执行的操作
 *
 */
public class WmsSmartTowerAfterPostService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;

	/**
	 * updateSwhQueueBySmartTowerResp
	 * <p>业务说明：立体库操作排队表修改
	 */
	@MasterTransactional
	public void updateSwhQueueBySmartTowerResp(DataRow params, DataRow postResult) {
		checkHelper.checkParams(params, new String[] { "swh_dmd_brand", "swh_queue_inc" }, 3L);
		// 检查当前仓库指令表的记录
		DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 0L);
		// A missing queue row is not treated as an error; the method simply updates nothing.
		if (drSwhQueue == null) {
			// 没有数据立即返回
			return;
		}
		int queueStatus = drSwhQueue.getInt("queue_status");
		// Rows in any other queue status are left untouched, so this method never overwrites them
		// with a later response.
		if (0 == queueStatus || 1 == queueStatus) {
			int swhDmdBrand = params.getInt("swh_dmd_brand");
			DataRow updateSwhQueue = new DataRowImpl();
			if (1 == swhDmdBrand) {
				updateSwhQueue = updateSwhQueueByZkuResp(drSwhQueue, postResult);
			}
			// Reloaded after the response handling, so the old values copied below come from the
			// row as it stands after any stock release done there.
			drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 1L);
			BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateSwhQueue, drSwhQueue, new String[] { "swh_queue_inc", "send_status", "send_data", "send_re_time", "exec_status", "queue_status", });
			masterDaoHelper.updateTable("wms_swh_queue", updateSwhQueue);
		}
	}

	/**
	 * 根据中控机返回数据，修改仓库指令表的发送状态
	 *
	 */
	private DataRow updateSwhQueueByZkuResp(DataRow drSwhQueue, DataRow postResult) {
		// The request DTO supplies opType and status, and it is serialised into send_data at the
		// end.
		ZkuMtCommonReqApiDto reqApiDto = postResult.getObject("request_data", ZkuMtCommonReqApiDto.class);

		ZkuMtCommonRespApiDto respApiDto = new ZkuMtCommonRespApiDto();
		String opType = reqApiDto.getOpType();

		int swhOpType = drSwhQueue.getInt("swh_op_type");
		int sendStatus = drSwhQueue.getInt("send_status");
		int execStatus = drSwhQueue.getInt("exec_status");
		int queueStatus = drSwhQueue.getInt("queue_status");

		int resultStatus = postResult.getInt("result_status");

		// 若没有反馈信息，则返回无法访问硬件
		if (postResult.exists("error_msg")) {
			// Send 2 and queue 4 mark a call that got no answer; exec_status is kept and is not
			// written later, because send_status is not 1.
			sendStatus = 2;
			queueStatus = 4;
		} else {
			sendStatus = 1;
			// Exec 3 survives only when the call fails, the response status is "1" and opType is
			// neither "1" nor "2"; every other branch below overwrites it.
			if ("3".equals(reqApiDto.getStatus())) {
				// 执行中
				execStatus = 3;
			}
			if (1 == resultStatus) {
				// 通用成功异常默认是成功 否则为失败
				execStatus = 1;
				if (8 != queueStatus) {
					// Op types 1, 2, 9 and 10 move to queue 2 with exec reset to 0; all other
					// types finish at queue 3. For example, op type 2 with result_status 1 gives
					// queue 2, so no stock release happens below.
					if (1 == swhOpType || 2 == swhOpType || 9 == swhOpType
						|| 10 == swhOpType) {
						queueStatus = 2;
						execStatus = 0;
					} else {
						queueStatus = 3;
					}
				}
			} else {
				respApiDto = postResult.getObject("response_data", ZkuMtCommonRespApiDto.class);
				String respStatus = respApiDto.getStatus();
				// A failed call whose response status is "1" sets exec 6 for opType "1" or 7 for
				// "2", sets queue 5, and writes the response's error text onto the location.
				if ("1".equals(respStatus)) {
					if ("1".equals(opType)) {
						execStatus = 6;
					}
					if ("2".equals(opType)) {
						execStatus = 7;
					}
					queueStatus = 5;
					updateStorelocExec(drSwhQueue, respApiDto);
				} else {
					execStatus = 2;
					queueStatus = 5;
				}
			}
		}
		// Putaway rows (op type 2) that did not reach queue 2 release the stock of their lpn_id.
		// For example, an unreachable device gives queue 4 and a release whose reason names the
		// send status.
		if (2 != queueStatus && 2 == swhOpType) {
			// 指定上架，释放库存，没调用成功。库存没使用
			DataRow drLpnStock = new DataRowImpl();
			drLpnStock.setString("lpn_id", drSwhQueue.getString("lpn_id"));
			// A null result means no stock row exists for the lpn_id, and nothing is released.
			drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);
			if (drLpnStock != null) {
				String delReason = "";
				if (2 == sendStatus) {
					// 指令发送失败时
					delReason = messageHelper.getAsFormat("wms.msg.2080", new Object[] { messageHelper.getColumn("send_status"), columnMapHelper.getColumnValueName("send_status", sendStatus) });
				} else {
					delReason = messageHelper.getAsFormat("wms.msg.2080", new Object[] { messageHelper.getColumn("exec_status"), columnMapHelper.getColumnValueName("exec_status", execStatus) });
				}

				DataRow releaseParams = new DataRowImpl();
				releaseParams.setString("aorg_code", drSwhQueue.getString("org_code"));
				DataTable dsLpn = new DataTable();
				// 接口用的 DataTable ds_lpn
				DataRow releaseLpn = DataRowImpl.create()
												.addAll(drSwhQueue, new String[]{"swh_queue_inc", "is_del", "queue_status"})
												.addAll(drLpnStock, new String[]{"lpn_id", "lpn", "mtrl_code", "lpn_lock_type", "ref_lock_code"})
												.setString("del_reason", delReason);
				dsLpn.add((DataRowImpl) releaseLpn);
				releaseParams.setObject("ds_lpn", dsLpn);
				wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(releaseParams);
			}
		}

		// 接口的数据 也传到wms_swh_queue里面
		DataRowImpl updateSwhQueue = new DataRowImpl();
		updateSwhQueue.setObject("send_status", sendStatus);
		updateSwhQueue.setObject("send_data", CoreUtils.objectToJson(reqApiDto));
		updateSwhQueue.setObject("send_date", postResult.getDate("request_date"));

		// Response data, timing and exec_status are written only when the call was sent;
		// queue_status is always written.
		if (1 == sendStatus) {
			updateSwhQueue.setObject("send_re_data", postResult.getString("response_data"));
			// resp_time_cost is divided by 1000 in long arithmetic, so 2500 becomes 2 and the
			// remainder is dropped.
			updateSwhQueue.setObject("send_re_time", BigDecimal.valueOf(postResult.getLong("resp_time_cost") / 1000L));
			updateSwhQueue.setObject("exec_status", execStatus);
		}
		updateSwhQueue.setObject("queue_status", queueStatus);
		return updateSwhQueue;
	}

	private void updateStorelocExec(DataRow drSwhQueue, ZkuMtCommonRespApiDto respApiDto) {
		// The device's swhdev_loc_stat chooses the table to flag: 0 updates bs_storeloc, 1 updates
		// bs_online_mtrlloc, and any other value changes nothing.
		DataRow drSwhDev = checkHelper.checkData("bs_swh_dev", drSwhQueue, 1L);
		int swhDevLocStat = drSwhDev.getInt("swhdev_loc_stat");
		boolean isInStock = 0 == swhDevLocStat;
		boolean isOnline = 1 == swhDevLocStat;
		if (isInStock) {
			DataRow drStoreloc = new DataRowImpl();
			drStoreloc.setObject("org_code", drSwhQueue.getObject("org_code"));
			drStoreloc.setObject("store_code", drSwhQueue.getObject("store_code"));
			drStoreloc.setObject("storeloc_code", drSwhQueue.getObject("storeloc_code"));
			drStoreloc = checkHelper.checkData("bs_storeloc", drStoreloc, 1L);

			DataRow updateBsStoreloc = new DataRowImpl();
			// The old_-prefixed columns carry the row's current key and values for updateTable,
			// while swh_loc_stat 2 and the error text are the new values.
			updateBsStoreloc.setObject("old_org_code", drStoreloc.getObject("org_code"));
			updateBsStoreloc.setObject("old_store_code", drStoreloc.getObject("store_code"));
			updateBsStoreloc.setObject("old_storeloc_code", drStoreloc.getObject("storeloc_code"));
			updateBsStoreloc.setObject("old_swh_loc_stat", drStoreloc.getObject("swh_loc_stat"));
			updateBsStoreloc.setObject("old_swh_errmsg", drStoreloc.getObject("swh_errmsg"));

			updateBsStoreloc.setObject("swh_loc_stat", 2);
			updateBsStoreloc.setObject("swh_errmsg", respApiDto.getError());
			masterDaoHelper.updateTable("bs_storeloc", updateBsStoreloc);
		}

		if (isOnline) {
			DataRow drOnlineLoc = new DataRowImpl();
			drOnlineLoc.setObject("org_code", drSwhQueue.getObject("org_code"));
			// The queue's storeloc_code is used as the online location code when looking up the
			// online material location.
			drOnlineLoc.setObject("onlineloc_code", drSwhQueue.getObject("storeloc_code"));
			drOnlineLoc = checkHelper.checkData("bs_online_mtrlloc", drOnlineLoc, 1L);

			DataRow updateBsStoreloc = new DataRowImpl();
			updateBsStoreloc.setObject("old_org_code", drOnlineLoc.getObject("org_code"));
			updateBsStoreloc.setObject("old_onlineloc_code", drOnlineLoc.getObject("onlineloc_code"));
			updateBsStoreloc.setObject("old_onlineloc_stat", drOnlineLoc.getObject("onlineloc_stat"));
			updateBsStoreloc.setObject("old_swh_errmsg", drOnlineLoc.getObject("swh_errmsg"));

			updateBsStoreloc.setObject("onlineloc_stat", 2);
			updateBsStoreloc.setObject("swh_errmsg", respApiDto.getError());
			masterDaoHelper.updateTable("bs_online_mtrlloc", updateBsStoreloc);
		}
	}

}
