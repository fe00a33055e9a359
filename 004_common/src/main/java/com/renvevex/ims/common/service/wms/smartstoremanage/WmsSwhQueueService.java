/*
 * Writes new records to the wms_swh_queue table and, after a queue record has run, updates the
 * status of the location it used, either a bs_storeloc row or a bs_online_mtrlloc row. The insert
 * methods fill a fresh row from the caller's parameters, starting every status column at 0 and
 * putting "." in unused code columns. When no lot number is given, one is generated from the
 * WMS_SWH_LOTNO rule. Releasing an LPN lock goes through the smart-store unlock service. It then
 * either frees the location by calling updateStorelocByExecuteStatus or re-issues an outbound
 * order. Online-location bind and unbind pass "a"-prefixed parameter rows to the MES online store
 * service.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineStoreOperaService;
import com.renvevex.ims.common.service.wms.putoutmanage.WmsPutOutByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class WmsSwhQueueService extends BaseService {
	private static final Logger logger = LoggerFactory
			.getLogger(WmsSwhQueueService.class);
	@Autowired
	private BsService bsService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private WmsPutOutByLpnService wmsPutOutByLpnService;

	@Autowired
	private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;
	@Autowired
	@Lazy
	private MesOnlineStoreOperaService mesOnlineStoreOperaService;

	/**
	 * 根据LPN插入立体仓队列记录
	 * 
	 * @param params
	 *            swh_op_type,org_code,swh_lotno,swh_queue_inc
	 */
	@MasterTransactional
	public void insertSwhDevQueueList(DataRow params) {
		// Loads the LPN stock row for params. Its mtrl_code is copied into params so that the
		// bs_mtrl lookup that follows finds the material of that LPN.
		DataRow lpnRow = checkHelper.checkData("bs_lpn_stock", params, 0x1001l);
		params.setString("mtrl_code", lpnRow.getString("mtrl_code"));
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0x01l);

		DataRow row1 = DataRowImpl.create();
		row1.setObject("swh_queue_inc", params.getObject("swh_queue_inc"));
		// The generated lot number is written back into params, so the copy from params below puts
		// it on row1.
		if (params.notExistsOrIsEmpty("swh_lotno")) {
			DataRow ruleParams = new DataRowImpl();
			ruleParams.setString("org_code", params.getString("org_code"));
			ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");
			params.setString("swh_lotno", bsService.createCode(ruleParams));
		}
		// The swhsrc_type copied here is overwritten with 0 a few steps below.
		BsUtils.copyNotBlankValue(params, row1, "org_code", "swh_dev_code",
				"swh_devlayer_no", "swh_dmd_type", "swh_loc_no", "swh_lotno",
				"ims_type", "swhsrc_type", "storeloc_code", "mo_grp");
		// LPN identity, quantity and store come from the stock row rather than from params.
		BsUtils.copyNotBlankValue(lpnRow, row1, "lpn_id", "lpn", "lpn_qty",
				"store_code");
		BsUtils.copyNotBlankValue(mtrlRow, row1, "mtrl_code", "main_code",
				"wp_code", "dev_code", "sub_code", "pos_code", "wu_code");

		// A new entry starts with every status at 0, is_del "n" and ref_code ".".
		row1.setInt("swhsrc_type", 0);
		row1.setInt("swh_op_type", params.getInt("swh_op_type"));
		row1.setString("ref_code", ".");
		row1.setInt("send_status", 0);
		row1.setInt("exec_status", 0);
		row1.setInt("ims_status", 0);
		row1.setString("is_del", "n");
		row1.setInt("queue_status", 0);
		masterDaoHelper.insertTable("wms_swh_queue", row1);
	}

	/**
	 * 入库单比较货位插入入库队列记录
	 * 
	 * @param params
	 *            swh_op_type,org_code,swh_lotno,swh_queue_inc
	 */
	@MasterTransactional
	public void insertSwhDevQueueListByCompareStoreLoc(DataRow params) {
		// Only the device row is checked. No LPN or material is looked up, so those columns are
		// filled with 0 or "." below.
		checkHelper.checkData("bs_swh_dev", params, 0x01l);

		DataRow row = DataRowImpl.create();
		row.setObject("swh_queue_inc", params.getObject("swh_queue_inc"));
		if (params.notExistsOrIsEmpty("swh_lotno")) {
			DataRow ruleParams = new DataRowImpl();
			ruleParams.setString("org_code", params.getString("org_code"));
			ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");
			// The generated lot number is set directly on row. The copy below takes only org_code
			// and swh_dev_code from params.
			row.setString("swh_lotno", bsService.createCode(ruleParams));
		}
		BsUtils.copyNotBlankValue(params, row, "org_code", "swh_dev_code");

		row.setInt("swh_op_type", params.getInt("swh_op_type"));
		row.setInt("send_status", 0);
		row.setInt("exec_status", 0);
		row.setInt("ims_status", 0);
		row.setString("is_del", "n");
		row.setInt("queue_status", 0);
		// 初始化为0
		row.setObject("swh_dmd_type", 0);
		row.setObject("swh_devlayer_no", 0);
		row.setObject("swh_loc_no", 0);
		// 初始化为.
		row.setString("store_code", ".");
		row.setString("storeloc_code", ".");
		row.setString("ref_code", ".");
		// 定义为0
		row.setInt("swhsrc_type", 0);

		row.setString("mtrl_code", ".");
		row.setString("lpn_id", ".");
		masterDaoHelper.insertTable("wms_swh_queue", row);
	}

	/**
	 * 根据立体仓操作类型设置出入库类型
	 * 
	 * @param newParams
	 * @param imsType
	 */
	public void setEvtCodeAndOptSrcTypeByImsType(DataRow newParams, int imsType) {
		// Maps imsType to opt_src_type and evt_code. Types 14 to 17 keep the same number, 12 gives
		// 13, 13 gives 11 and 18 gives 32. For example, imsType 18 sets opt_src_type 32 and
		// EVT_WMS00037. Any other value leaves newParams untouched.
		if (13 == imsType) {
			newParams.setInt("opt_src_type", 11);
			newParams.setString("evt_code", "EVT_WMS00016");
		} else if (12 == imsType) {
			newParams.setInt("opt_src_type", 13);
			newParams.setString("evt_code", "EVT_WMS00017");
		} else if (14 == imsType) {
			newParams.setInt("opt_src_type", 14);
			newParams.setString("evt_code", "EVT_WMS00018");
		} else if (15 == imsType) {
			newParams.setInt("opt_src_type", 15);
			newParams.setString("evt_code", "EVT_WMS00019");
		} else if (16 == imsType) {
			newParams.setInt("opt_src_type", 16);
			newParams.setString("evt_code", "EVT_WMS00020");
		}else if (17 == imsType) {
			newParams.setInt("opt_src_type", 17);
			newParams.setString("evt_code", "EVT_WMS00046");
		} else if (18 == imsType) {
			newParams.setInt("opt_src_type", 32);
			newParams.setString("evt_code", "EVT_WMS00037");
		}
	}

	/**
	 * 执行结果后更新仓库货位的占用状态
	 * 
	 * @param drSwhQueue
	 *            执行中队列记录
	 * @param executeStatus
	 *            6：执行成功；7：执行失败;
	 */
	@MasterTransactional
	public int updateStorelocByExecuteStatus(DataRow drSwhQueue, String executeStatus) {
		// This value is returned when executeStatus is neither "6" nor "7", as with the "1" passed
		// by releaseLpnStockLockByImsOrExecStatus.
		int execStatus = 2;
		// 更新货位占用
		DataRow drStoreloc = new DataRowImpl();
		drStoreloc.setObject("org_code", drSwhQueue.getObject("org_code"));
		drStoreloc.setObject("store_code", drSwhQueue.getObject("store_code"));
		drStoreloc.setObject("storeloc_code",
				drSwhQueue.getObject("storeloc_code"));
		// Looks up the location the queue record points at by org, store and location code.
		drStoreloc = checkHelper.checkData("bs_storeloc", drStoreloc, 0x01l);

		DataRow updateBsStoreloc = new DataRowImpl();
		// The old_ fields carry the location row's current key and state alongside the new values
		// set below.
		updateBsStoreloc.setObject("old_org_code", drStoreloc.getObject("org_code"));
		updateBsStoreloc.setObject("old_store_code", drStoreloc.getObject("store_code"));
		updateBsStoreloc.setObject("old_storeloc_code", drStoreloc.getObject("storeloc_code"));
		updateBsStoreloc.setObject("old_swh_loc_stat", drStoreloc.getObject("swh_loc_stat"));		
		updateBsStoreloc.setObject("old_swh_errmsg", drStoreloc.getObject("swh_errmsg"));
 
		// 货位状态 0：预约占用货位，1打板完成(立库货位上料完成):2 执行成功（修改货位状态） 7：执行失败;
		updateBsStoreloc.setObject("swh_loc_stat", 2);
		if ("6".equals(executeStatus)) {
			execStatus = 6;
			// 货位执行后状态
			updateBsStoreloc.setObject("swh_errmsg", messageHelper.get("wms.msg.2077"));
		} else if ("7".equals(executeStatus)) {
			// A failure also hands drSwhQueue to wmsPutOutByLpnService before the location update
			// is written.
			execStatus = 7;
			// 货位执行后状态
			updateBsStoreloc.setObject("swh_errmsg", messageHelper.get("wms.msg.2078"));
			// 失败需重新下发出库
			wmsPutOutByLpnService.saveByLpnForThird(drSwhQueue);
		} else {
			// For any other status, swh_errmsg is set only when the queue record carries its own
			// message.
			if (drSwhQueue.existsAndNotEmpty("swh_errmsg")) {
				updateBsStoreloc.setObject("swh_errmsg", drSwhQueue.getString("swh_errmsg"));
			}
		}
		masterDaoHelper.updateTable("bs_storeloc", updateBsStoreloc);
		return execStatus;
	}

	/**
	 * 取消/失败/异常释放LPN预约
	 * 
	 * @param drSwhQueue
	 *            执行中队列记录
	 * @param imsStatus
	 *            Ims状态
	 * @param execStatus
	 *            执行失败状态
	 * @param isPutOut
	 *            失败是否需重新发出库
	 */
	@MasterTransactional
	public void releaseLpnStockLockByImsOrExecStatus(DataRow drSwhQueue,
			int imsStatus, int execStatus, boolean isPutOut) {
		String delReason = "";
		// imsStatus 2 names the reason after its ims_status value. Any other imsStatus names it
		// after the exec_status value. Both cases use message wms.msg.2080 with the column label.
		if (2 == imsStatus) {
			delReason = messageHelper.getAsFormat("wms.msg.2080",
					messageHelper.getColumn("ims_status"),
					columnMapHelper.getColumnValueName("ims_status", imsStatus));
		} else {
			delReason = messageHelper.getAsFormat("wms.msg.2080",
					messageHelper.getColumn("exec_status"),
					columnMapHelper.getColumnValueName("exec_status",execStatus));
		}
		
		DataRow drLpnStock = new DataRowImpl();
		drLpnStock.setString("lpn_id", drSwhQueue.getString("lpn_id"));
		// When this lookup yields null, the method releases and changes nothing.
		drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 0);

		if (drLpnStock != null) {
			DataRow releaseParams = new DataRowImpl();
			releaseParams.setString("aorg_code",  drSwhQueue.getString("org_code"));
			DataTable dsLpn = new DataTable();
			// Builds a one-row table in the ds_lpn shape the unlock service reads. It holds the
			// queue key and status fields from drSwhQueue, the lock fields from the stock row, and
			// delReason.
			DataRow releaseLpn = DataRowImpl.create() 
					.addAll(drSwhQueue, "swh_queue_inc", "is_del","queue_status") 
					.addAll(drLpnStock, "lpn_id", "lpn", "mtrl_code",
						"lpn_lock_type", "ref_lock_code")
					.setString("del_reason", delReason);
			dsLpn.add((DataRowImpl) releaseLpn);
			releaseParams.setObject("ds_lpn", dsLpn);
			// 按LPN解锁
			wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(releaseParams);
			// 取消
			drSwhQueue.setObject("queue_status", 8);
			if(isPutOut) {
				// 强制释放占用货位
				updateStorelocByExecuteStatus(drSwhQueue, "1");
 			} else {
 				// 正常生成出货单取消操作
 				if(drLpnStock.existsAndNotEmpty("storeloc_code")) {
 					wmsPutOutByLpnService.saveByLpnForThird(drLpnStock);
 				}
 			}
		} 
	}
	

	/**
	 * 执行结果后更新线边库货位的使用状态
	 * 
	 * @param drSwhQueue
	 *            执行中队列记录
	 * @param executeStatus
	 *            6：执行成功；7：执行失败;
	 */
	@MasterTransactional
	public int updateOnlineLocByExecuteStatus(DataRow drSwhQueue, String executeStatus) {
		// Unlike the bs_storeloc variant, this one returns the queue record's current exec_status
		// by default. A failure here does not re-issue an outbound order.
		int execStatus = drSwhQueue.getInt("exec_status");
		// 更新货位占用
		DataRow drOnlineLoc = new DataRowImpl();
		drOnlineLoc.setObject("org_code", drSwhQueue.getObject("org_code"));
		// The queue record's storeloc_code serves as the online location code.
		drOnlineLoc.setObject("onlineloc_code", drSwhQueue.getObject("storeloc_code"));
		drOnlineLoc = checkHelper.checkData("bs_online_mtrlloc", drOnlineLoc, 0x01l);

		DataRow updateBsOnlineLoc = new DataRowImpl();
		updateBsOnlineLoc.setObject("old_org_code", drOnlineLoc.getObject("org_code"));
		updateBsOnlineLoc.setObject("old_onlineloc_code", drOnlineLoc.getObject("onlineloc_code"));
		updateBsOnlineLoc.setObject("old_onlineloc_stat", drOnlineLoc.getObject("onlineloc_stat"));		 
		updateBsOnlineLoc.setObject("old_swh_errmsg", drOnlineLoc.getObject("swh_errmsg"));
		//入库货位状态 0：空闲  1：预约占用 2 物料占用
		updateBsOnlineLoc.setObject("onlineloc_stat", 2);
		if ("6".equals(executeStatus)) {
			execStatus = 6;
			// 货位执行后状态
			updateBsOnlineLoc.setObject("swh_errmsg", messageHelper.get("wms.msg.2077"));
		} else if ("7".equals(executeStatus)) {
			execStatus = 7;
			// 货位执行后状态
			updateBsOnlineLoc.setObject("swh_errmsg", messageHelper.get("wms.msg.2078"));
		} else {
			if (drSwhQueue.existsAndNotEmpty("swh_errmsg")) {
				updateBsOnlineLoc.setObject("swh_errmsg", drSwhQueue.getString("swh_errmsg"));
			}
		}
		masterDaoHelper.updateTable("bs_online_mtrlloc", updateBsOnlineLoc);
		return execStatus;
	}

	/**
	 * 操作立体仓上线扫码绑定Lpn
	 * 
	 * @param drSwhQueue
	 *            执行中队列记录
	 */
	@MasterTransactional
	public void saveOnlineLocBind(DataRow drSwhQueue) {
		// Checks the MN, LPN and material fields that are copied into the bind row below.
		checkHelper.checkParams(drSwhQueue,
				new String[] { "mn_inc", "lpn_id", "lpn", "mtrl_code" }, 3);

		DataRow saveParams = new DataRowImpl();
		saveParams.setObject("aorg_code", drSwhQueue.getObject("org_code"));
		saveParams.setObject("aswh_dev_code", drSwhQueue.getObject("swh_dev_code"));
		saveParams.setObject("aonlineloc_code", drSwhQueue.getObject("storeloc_code"));

		// 上线操作MN
		DataRow drBsMnLpn = new DataRowImpl();
		BsUtils.copyNotBlankValue(drSwhQueue, drBsMnLpn, "mn_inc", "lpn_id", "lpn", "mtrl_code");
		saveParams.setObject("dr_bs_mn_lpn", drBsMnLpn);
		// 校验MN上线绑定，生成DrMnLpnLoc对象绑定
		DataRow drMnLpnLoc = checkHelper.checkData("bs_mn_lpn_loc", drBsMnLpn, 0);
		saveParams.setObject("dr_bs_mn_lpn_loc", drMnLpnLoc);

		// 操作立体仓的绑定处理（线边库货位MN绑定）
		mesOnlineStoreOperaService.mesSaveOnLineLocBind(saveParams);
	}

	/**
	 * 操作立体仓线边解绑处理
	 * 
	 * @param drSwhQueue
	 *            执行中队列记录
	 */
	@MasterTransactional
	public void saveOnlineLocUnbind(DataRow drSwhQueue) {
		// Checks the same four fields as binding.
		checkHelper.checkParams(drSwhQueue, new String[] { "mn_inc", "lpn_id", "lpn", "mtrl_code" }, 3);
		
		// Unbinding needs no device code. Org, MN, location, LPN and material all go to
		// mesFreeOnLineLoc as "a"-prefixed keys.
		DataRow saveParams = new DataRowImpl();
		saveParams.setObject("aorg_code",drSwhQueue.getObject("org_code"));
		saveParams.setObject("amn_inc",drSwhQueue.getObject("mn_inc"));
		saveParams.setObject("aonlineloc_code", drSwhQueue.getObject("storeloc_code"));
		saveParams.setObject("alpn_id", drSwhQueue.getObject("lpn_id"));
		saveParams.setObject("amtrl_code", drSwhQueue.getObject("mtrl_code"));
		saveParams.setObject("alpn", drSwhQueue.getObject("lpn"));
		
		//线边解绑操作
		mesOnlineStoreOperaService.mesFreeOnLineLoc(saveParams);
	}
}
