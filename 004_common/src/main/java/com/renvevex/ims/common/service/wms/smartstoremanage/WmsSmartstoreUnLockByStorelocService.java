/*
 * Releases smart-warehouse queue entries for one store location. checkStepOrgCode checks the org
 * and the store and fills in store_name. checkStepScanStoreloc rejects a location whose is_swh_loc
 * is "n", then loads the open lock-type 5 or 6 queue rows at that store and location into
 * "ds_lpn". saveUnLockByStoreloc records the release through the common service and dispatches
 * each row by swh_dmd_type as the lpn variant does. Per-row errors are kept in a small set of
 * distinct messages and joined into "err_info".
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSmartstoreUnLockByStorelocService extends BaseService {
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
	public void checkStepScanStoreloc(DataRow params) {
		// The location must exist under check code 521; its is_swh_loc flag decides whether device
		// release is allowed.
		DataRow storelocRow=checkHelper.checkData("bs_storeloc", params, 521L);
		if("n".equals(storelocRow.getString("is_swh_loc"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1505", params.getString("storeloc_code"),params.getString("org_code"),params.getString("store_code")));
		}
		StringBuilder dsLpnSql=new StringBuilder(
				" select a.org_code,a.swh_queue_inc,a.is_del,a.queue_status,a.lpn_id,a.lpn,a.mtrl_code,b.lpn_lock_type,b.ref_lock_code,a.store_code,a.storeloc_code,a.swh_dmd_type,a.swh_op_type,a.del_reason,a.ref_code,a.swhsrc_type \n"+
				 " from wms_swh_queue a \n"+
				" inner join bs_lpn_stock b on a.lpn_id = b.lpn_id \n"+
				" where a.org_code=:org_code and a.is_del = :is_del \n"+
                " and a.queue_status in(0,1,2)\n"+
				" and a.created_date between :date1 and :date2 \n"+
				" and b.lpn_lock_type in(5,6)\n"+
                " and a.store_code = :store_code\n"+
				" and a.storeloc_code=:storeloc_code \n");
		DataRow dsLpnParams = DataRowImpl.create();
		dsLpnParams.setObject("is_del", "n");
		dsLpnParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
		dsLpnParams.setObject("date2", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),-1));
		// org_code, store_code and storeloc_code are copied from params into the named parameters,
		// so params must carry all three.
		BsUtils.setColumnCodeAndValueFromRow(dsLpnParams, params, new String[] {"org_code","store_code","storeloc_code"});
		DataTable dsLpnTable = masterDaoHelper.select(dsLpnSql.toString(),dsLpnParams);
		// No matching open queue row at the location raises message 1506 with the location code.
		if(dsLpnTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1506", params.getString("storeloc_code")));
		}
		params.setObject("ds_lpn", dsLpnTable);
	}
	
	/**
	 * Expects ds_lpn from checkStepScanStoreloc; the release record is saved before the rows are
	 * processed.
	 */
	public void saveUnLockByStoreloc(DataRow params) {
		params.setObject("aorg_code", params.getObject("org_code"));
		wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(params);
		DataTable dsLpnTable = params.getObject("ds_lpn", DataTable.class);
		if(dsLpnTable.isNotEmpty()) {
			StringBuilder closeErrMsg=new StringBuilder();
			// The set drops repeated messages. The size test runs before add, so up to four
			// distinct messages get in: the fourth is added at size 3, and later ones are skipped
			// at size 4.
			final Set<String> setList=new HashSet<String>(16);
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
						wmsSwhDevService.deleteShelfColourUsedRecordForMp(delParams);
						// The colour record is cleared for every type-4 row, while the device
						// cancel runs only at queue_status 2.
						if(2 == queueRow.getInt("queue_status")) {
							// 调用取消接口
							unLockByInductShelf(queueRow);
						}
					}else {
						// 其他-智能货架
						// 仅执行中的指令才撤回
						boolean isCan = 2 ==queueRow.getInt("queue_status") && 0 == queueRow.getInt("swh_dmd_type");
						// Only smart-shelf rows of type 0 that are executing (status 2) are
						// withdrawn; other rows reaching this branch are left unchanged.
						if(isCan) {
							unLockBySmartWhse(queueRow);
						}
					}
				} catch (Exception e) {
					logger.error("处理仓储设备队列数据失败，异常如下：");
					logger.error(e.getMessage(),e);
					if(setList.size()<=3) {
						setList.add(e.getMessage());
					}
				}
			});
			// HashSet has no fixed order, so the joined messages may come out in any order, with
			// no separator between them.
			if(setList.size()>0) {
				Iterator<String> it=setList.iterator();
				while(it.hasNext()) {
					closeErrMsg.append(it.next());
				}
				params.setString("err_info",closeErrMsg.toString());
			}
		}
	}
	public void checkStepOrgCode(DataRow params) {
		checkHelper.checkData("ims_org",params,3L);
		// The bs_store lookup (check 327689) supplies store_name for later steps.
		DataRow storelocRow=checkHelper.checkData("bs_store", params, 327689L);
		params.setString("store_name", storelocRow.getString("store_name"));
	}

	/**
	 * Unlike unLockByInductShelf, the whole queue row is passed to checkData as the lookup
	 * parameters. The row is then marked deleted with status 8 and cancelled on the smart tower by
	 * swh_op_type (1 put, 2 take).
	 */
	private void unLockBySmartWhse(DataRow queueRow) {
		//查询wms_swh_queue最新数据
		DataRow newQueueRow = checkHelper.checkData("wms_swh_queue", queueRow, 1L);
		String delReason= messageHelper.get("wms.msg.1836");
		//更新指令状态、是否删除、删除原因
		DataRow  drUpdate =  DataRowImpl.create();
		drUpdate.setObject("is_del","y");
		drUpdate.setObject("del_reason", delReason);
		drUpdate.setObject("queue_status", 8);
		BsUtils.setOldColumnCodeAndValueFromRow(drUpdate, newQueueRow,
				new String[] {"swh_queue_inc","is_del","del_reason","queue_status"});
		masterDaoHelper.updateTable("wms_swh_queue", drUpdate);

		DataRow postParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(newQueueRow, postParams, new String[] {
				"org_code","swh_dev_code","store_code","storeloc_code","swh_queue_inc"
		});
		if(1 == newQueueRow.getInt("swh_op_type")) {
			// 取消上架入库指令请求接口
			smartTowerPostImplService.cancelPutMtrl(postParams);
		}else if(2 == newQueueRow.getInt("swh_op_type")) {
			// 取消指令(智能存储-出库指令)
			smartTowerPostImplService.cancelTakeMtrl(postParams);
		}
	}

	/**
	 * Re-reads the entry by swh_queue_inc, marks it deleted with status 8, then cancels on the
	 * induction shelf. Type 1 posts the five copied fields; type 2 sends a one-row storeloc_codes
	 * table.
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
			// The table has exactly one row, holding six fields of this entry.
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
