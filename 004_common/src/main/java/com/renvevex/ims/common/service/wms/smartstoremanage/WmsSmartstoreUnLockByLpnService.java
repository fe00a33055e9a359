/*
 * Releases smart-warehouse device queue entries found by scanning a licence-plate QR code.
 * checkStepScanLpn turns the code into an lpn and checks it as a pack lpn or a sequence lpn. It
 * then loads the open queue rows (status 0–2, not deleted, inside a 180-day created_date window)
 * into params "ds_lpn". saveUnLockByLpn reads that table, so it must run afterwards. For each row
 * it closes a kanban light, clears and cancels on an induction shelf, or cancels on the smart
 * tower. Per-row failures are logged and joined into "err_info" rather than stopping the loop.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSmartstoreUnLockByLpnService extends BaseService {
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;
	@Autowired
	private WmsSwhDevService wmsSwhDevService;
	@Autowired
	private WmsSwhDevApiService wmsSwhDevApiService;
	@Autowired
	private SmartTowerPostImplService smartTowerPostImplService;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Needs lpn_qrcode (check code 3) and org_code in params, and writes lpn, mtrl_code and ds_lpn
	 * back into params for the save step.
	 */
	public void checkStepScanLpn(DataRow params) {
		checkHelper.checkParams(params, "lpn_qrcode", 3L);
		String lpnQrcode=params.getString("lpn_qrcode");
		String orgCode=params.getString("org_code");
		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", lpnQrcode);
		String lpn=bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn", lpn);
		StringBuilder dsLpnSql=new StringBuilder(
				" select a.org_code,a.swh_queue_inc,a.is_del,a.queue_status,a.del_reason,a.swh_dev_code,a.lpn_id,a.lpn,a.mtrl_code,b.lpn_lock_type,b.ref_lock_code,a.store_code,a.storeloc_code,a.swh_dmd_type,a.swh_op_type,a.ref_code,a.swhsrc_type\n"+
                " from wms_swh_queue a \n"+
				" inner join bs_lpn_stock b on a.lpn_id = b.lpn_id \n"+
				" where a.org_code=:aorg_code and a.is_del = :is_del \n"+
                " and a.queue_status in(0,1,2)\n"+
				" and a.created_date between :date1 and :date2 \n");
		// Lock-type filtering is on unless check_lock_type holds some value other than "y". For
		// example, absent or "y" keeps only lock types 5 and 6, while "n" drops that filter in
		// both the SQL and the stock check.
		boolean isCheck=params.notExistsOrIsEmpty("check_lock_type")||((params.existsAndNotEmpty("check_lock_type"))&&("y".equals(params.getString("check_lock_type"))));
		if(isCheck) {
			dsLpnSql.append("and b.lpn_lock_type in(5,6)");
		}
		DataRow dsLpnParams = DataRowImpl.create();
		dsLpnParams.setObject("aorg_code", orgCode);
		dsLpnParams.setObject("is_del", "n");
		// The window runs from CoreUtils.beforeOfDay(server time, 180) to beforeOfDay(server time,
		// -1), both taken from the database server clock.
		dsLpnParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
		dsLpnParams.setObject("date2", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),-1));
		boolean isPackLpn=bsLpnCommonService.isPackLpn(lpn);
		if(isPackLpn) {
			bsLpnCommonService.checkPackLpn(lpn,params.getString("org_code"));
			DataRow drLpnReg=new DataRowImpl();
			drLpnReg.setString("org_code", orgCode);
			drLpnReg.setString("lpn", lpn);
			checkHelper.checkData("bs_lpn_reg", drLpnReg, 18945L);
			DataRow drLpnTree=bsLpnCommonService.getBsLpnTreeDataRow(lpn, orgCode);
			if(drLpnTree==null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0615", lpn));
			}
			// A pack lpn matches stock whose ext_lpn is any bs_lpn_tree node whose path starts
			// with this node's path. For example, node_path P gives the pattern "P%", which covers
			// P itself and everything under it.
			dsLpnSql.append(" and exists(select 1 from bs_lpn_tree x where x.org_code = :aorg_code and b.ext_lpn=x.lpn and x.node_path like :node_path_like )");
			dsLpnParams.setString("node_path_like", drLpnTree.getString("node_path")+"%");
		}else {
			bsLpnCommonService.checkSeqLpn(lpn, params.getString("org_code"));
			DataRow lpnStockCheckDataRow = DataRowImpl.create();
			lpnStockCheckDataRow.setString("lpn", lpn);
			lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
			// When lock checking is on, the stock row must have lock type 5 or 6 (check 152609);
			// otherwise check 152577 is used instead.
			if(isCheck) {
				lpnStockCheckDataRow.setObject("_stat_values_in_lpn_lock_type", Arrays.asList(5,6));
				lpnStockCheckDataRow.setLong("check_type",152609L);
			}else {
				lpnStockCheckDataRow.setLong("check_type",152577L);
			}
			DataRow dataRow=bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
			// A sequence lpn narrows the query to the single lpn_id returned by the stock check,
			// and its mtrl_code comes from that stock row.
			dsLpnSql.append(" and a.lpn_id =:alpn_id ");
			dsLpnParams.setObject("alpn_id", dataRow.getObject("lpn_id"));
			params.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
		}
		DataTable dsLpnTable = masterDaoHelper.select(dsLpnSql.toString(),dsLpnParams);
		// No open queue row is an error, with message 1502 for a pack lpn and 1503 for a sequence
		// lpn.
		if(dsLpnTable.isEmpty()) {
			String mesg="";
			if(isPackLpn) {
				mesg=messageHelper.getAsFormat("wms.msg.1502",lpn);
			}else {
				mesg=messageHelper.getAsFormat("wms.msg.1503",lpn);
			}
			throw new BusinessException(mesg);
		}
		// For a pack lpn, mtrl_code is taken from the first matched queue row only, even if
		// several rows match.
		if(isPackLpn) {
			params.setObject("mtrl_code", dsLpnTable.get(0).getObject("mtrl_code"));
		}
		params.setObject("ds_lpn", dsLpnTable);
	}
	/**
	 * Expects ds_lpn set by checkStepScanLpn. The release record is saved before any device is
	 * touched, so a device failure still leaves the release saved.
	 */
	public void saveUnLockByLpn(DataRow params) {
		// The common service reads the org under aorg_code, so it is copied from org_code first.
		params.setObject("aorg_code", params.getObject("org_code"));
		wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(params);
		DataTable dsLpnTable = params.getObject("ds_lpn", DataTable.class);
		//处理数据
		final StringBuilder errInfo = new StringBuilder();
		if(dsLpnTable.isNotEmpty()) {
			dsLpnTable.forEach(queueRow->{
				try {
					if(1 ==queueRow.getInt("swh_dmd_type")){
						// 智能仓库-看板
						DataRow lightRow = DataRowImpl.create();
						lightRow.setObject("aorg_code", queueRow.getObject("org_code"));
						lightRow.setObject("awms_swh_queue", queueRow);
						wmsSmartstoreUnLockCommonService.wmsCloseLightByRelease(lightRow);
					}else if(4 == queueRow.getInt("swh_dmd_type")) {
						// 智能仓储；电磁感应智能货架
						DataRow delParams = DataRowImpl.create();
						delParams.setObject("swh_queue_inc", queueRow.getObject("swh_queue_inc"));
						// The shelf colour record is deleted for every type-4 row, but the device
						// cancel call is made only when queue_status is 2.
						wmsSwhDevService.deleteShelfColourUsedRecordForMp(delParams);

						if(2 == queueRow.getInt("queue_status")) {
							// 调用取消接口
							unLockByInductShelf(queueRow);
						}
					}else {
						// 其他-智能货架
						// 仅执行中的指令才撤回
						boolean isCan = 2 ==queueRow.getInt("queue_status")
								&& 0 == queueRow.getInt("swh_dmd_type");
						// Every type other than 1 and 4 falls here, but only type 0 with status 2
						// is cancelled. For example, a type-0 row at status 1, or any type-3 row,
						// is skipped.
						if(isCan) {
							unLockBySmartWhse(queueRow);
						}
					}
				} catch (Exception e) {
					// Catching per row keeps the loop going, so a failure on one device still lets
					// the other rows be released.
					logger.error("处理仓储设备队列数据失败，异常如下：");
					logger.error(e.getMessage(),e);
					errInfo.append(e.getMessage());
				}
			});
			// err_info is set only when at least one failure left a non-blank message.
			if(StringUtils.isNotBlank(errInfo)) {
				params.setString("err_info", errInfo.toString());
			}
		}
	}
	public void checkStepOrgCode(DataRow params) {
		checkHelper.checkData("ims_org",params,3L);
	}

	/**
	 * Re-reads the queue row by swh_queue_inc so it acts on current values. It marks the row
	 * deleted with status 8, then asks the smart tower to cancel: swh_op_type 1 cancels a put and
	 * 2 cancels a take. Any other type is only marked in the table.
	 */
	private void unLockBySmartWhse(DataRow queueRow) {
		//查询wms_swh_queue最新数据
		DataRow newSwhQueueParam = DataRowImpl.create();
		newSwhQueueParam.setObject("swh_queue_inc", queueRow.getObject("swh_queue_inc"));
		DataRow newSwhQueueRow = checkHelper.checkData("wms_swh_queue", newSwhQueueParam, 1L);
		String delReason= messageHelper.get("wms.msg.1836");
		//更新指令状态、是否删除、删除原因
		DataRow  drUpdate =  DataRowImpl.create();
		drUpdate.setObject("is_del","y");
		drUpdate.setObject("del_reason", delReason);
		drUpdate.setObject("queue_status", 8);
		// Supplies the fresh row's values for these four columns, including the key swh_queue_inc,
		// alongside the new values given to updateTable.
		BsUtils.setOldColumnCodeAndValueFromRow(drUpdate, newSwhQueueRow,
				new String[] {"swh_queue_inc","is_del","del_reason","queue_status"});
		masterDaoHelper.updateTable("wms_swh_queue", drUpdate);

		DataRow postParams = DataRowImpl.create();
		// Only the non-blank values among the five listed fields are posted to the device.
		BsUtils.copyNotBlankValue(newSwhQueueRow, postParams, new String[] {
				"org_code","swh_dev_code","store_code","storeloc_code","swh_queue_inc"
		});
		if(1 == newSwhQueueRow.getInt("swh_op_type")) {
			// 取消上架队列请求接口
			smartTowerPostImplService.cancelPutMtrl(postParams);
		}else if(2 == newSwhQueueRow.getInt("swh_op_type")) {
			// 取消下架队列请求接口
			smartTowerPostImplService.cancelTakeMtrl(postParams);
		}

	}

	/**
	 * Same marking as unLockBySmartWhse, but the cancel goes through WmsSwhDevApiService. A put-in
	 * cancel posts the five copied fields; a take-out cancel sends org_code plus a one-row table
	 * under storeloc_codes.
	 */
	private void unLockByInductShelf(DataRow queueRow) {
		//查询wms_swh_queue最新数据
		DataRow newSwhQueueParam = DataRowImpl.create();
		newSwhQueueParam.setObject("swh_queue_inc", queueRow.getObject("swh_queue_inc"));
		DataRow newSwhQueueRow = checkHelper.checkData("wms_swh_queue", newSwhQueueParam, 1L);
		String delReason= messageHelper.get("wms.msg.1836");
		//更新指令状态、是否删除、删除原因
		DataRow  drUpdate =  DataRowImpl.create();
		drUpdate.setObject("is_del","y");
		drUpdate.setObject("del_reason", delReason);
		drUpdate.setObject("queue_status", 8);
		BsUtils.setOldColumnCodeAndValueFromRow(drUpdate, newSwhQueueRow,
				new String[] {"swh_queue_inc","is_del","del_reason","queue_status"});
		masterDaoHelper.updateTable("wms_swh_queue", drUpdate);

		DataRow postParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(newSwhQueueRow, postParams, new String[] {
				"org_code","swh_dev_code","store_code","storeloc_code","swh_queue_inc"
		});
		if(1 == newSwhQueueRow.getInt("swh_op_type")) {
			// 取消上架入库指令请求接口
			wmsSwhDevApiService.cancelPutInForInductShelf(postParams);
		}else if(2 == newSwhQueueRow.getInt("swh_op_type")) {
			// 取消下架出库接口
			DataRow p = DataRowImpl.create();
			p.setString("org_code", newSwhQueueRow.getString("org_code"));
			// The table holds exactly one row, carrying six fields of this queue entry.
			DataTable storelocTabel = new DataTable();
			DataRowImpl storelocRow = new DataRowImpl();
			BsUtils.setColumnCodeAndValueFromRow(storelocRow, newSwhQueueRow,
					new String[] {
							"swh_queue_inc","swh_lotno","swh_dev_code","storeloc_code","swh_loc_no","lpn"
					});
			storelocTabel.add(storelocRow);
			p.setObject("storeloc_codes", storelocTabel);
			wmsSwhDevApiService.cancelTakeOutForInductShelf(p);

		}
	}
}
