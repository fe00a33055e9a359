/*
 * Applies device callbacks from the inductive shelf to swh_queue rows and returns the queue column
 * changes instead of writing them itself. saveNocCallbackByQueue and saveRuiweiCallbackByQueue
 * read api_url and request_data from params, decode request_data into the vendor DTO and pass each
 * queue row to updateSwhQueueByCallback. That method branches on swh_op_type: 1 binds the LPN to
 * the storage location named in the callback, and 2 calls takeOutByCallback. takeOutByCallback
 * picks a check-then-save service from swhsrc_type, ims_type and the type of the referenced
 * document. Each row's failure is caught, logged and written into the returned row rather than
 * thrown.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocTakeOutReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiPutInCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiTakeOutCallbackReqApiDto;
import com.renvevex.ims.bs.wcs.util.WcsInductShelfLogService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBadByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnCustomByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnScrapByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnSupSrByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.putoutmanage.WmsPutOutByLpnService;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWavePickByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds only a logger and injected services, so every method works on the rows passed in and both
 * vendor entry points can share updateSwhQueueByCallback.
 */
public class WmsInductShelfCallbackService extends BaseService {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private ColumnMapHelper				columnMapHelper;
	@Autowired
	private WmsPutOutByLpnService		wmsPutOutByLpnService;
	@Autowired
	private WmsStorelocBindService		wmsStorelocBindService;
	// 取料单保存服务对象
	@Autowired
	private WmsMnProdByLpnService		wmsMnProdByLpnService;
	@Autowired
	private WmsMnOtherByLpnService		wmsMnOtherByLpnService;
	@Autowired
	private WmsMnBadByLpnService		wmsMnBadByLpnService;
	@Autowired
	private WmsMnSupSrByLpnService		wmsMnSupSrByLpnService;
	@Autowired
	private WmsMnScrapByLpnService		wmsMnScrapByLpnService;
	@Autowired
	private WmsMnCustomByLpnService		wmsMnCustomByLpnService;
	@Autowired
	private WmsMnProdShipByLpnService		wmsMnProdShipByLpnService;
	// 入料单保存服务对象
	@Autowired
	private WmsAuxRcvMpSaveService		wmsAuxRcvMpSaveService;

	@Autowired
	private WmsAuxSupplyMpSaveService		wmsAuxSupplyMpSaveService;

	// 工单保存服务对象
	@Autowired
	private WmsSmtMpSaveService				wmsSmtMpSaveService;

	// 工单保存服务对象
	@Autowired
	private WmsUniversalMpSaveService		wmsUniversalMpSaveService;
	// 非实施保存服务类
	@Autowired
	private WmsNotImsMpSaveService			wmsNotImsMpSaveService;
	// 领退料保存服务类
	@Autowired
	private WmsReturnBackMpSaveService		wmsReturnBackMpSaveService;
	// 试产单保存服务对象
	@Autowired
	private WmsTrialProduceMpSaveService	wmsTrialProduceMpSaveService;
	// 调拨单保存
	@Autowired
	private WmsAllotByLpnService			wmsAllotByLpnService;

	// 波次保存服务
	@Autowired
	private WmsWavePickByLpnService	wmsWavePickByLpnService;

	/**
	 * Supplies evt_code and opt_src_type for a take-out, and releases the LPN stock lock after a
	 * failed take-out.
	 */
	@Autowired
	private WmsSwhQueueService	wmsSwhQueueService;

	/**
	 * Receives the failure text built in updateSwhQueueByCallback, keyed by the queue row's
	 * swh_dev_code.
	 */
	@Autowired
	private WcsInductShelfLogService wcsInductShelfLogService;

	/**
	 * 保存诺领单据出库回调
	 * @param params
	 * @return DataRow
	 */
	public DataRow saveNocCallbackByQueue(DataRow params, DataRow drSwhQueue,DataTable swhQueueGroup) {
		// Only the /down/update callback is handled; for any other api_url the returned
		// update_swh_queue_group is empty. drSwhQueue is passed back unchanged under
		// update_swh_queue_row, so the caller gets both the group's updates and the head row.
		DataRow result = new DataRowImpl();

		DataTable updateSwhQueueGroup = new DataTable();

		String apiUrl=params.getString("api_url");
		if ("/down/update".equals(apiUrl)) {
			NocTakeOutReqApiDto reqApiDto = params.getObject("request_data", NocTakeOutReqApiDto.class);
			// The same decoded request is applied to every row of the group, so every row gets the
			// same swh_data. One row failing does not stop the others, because
			// updateSwhQueueByCallback catches its own exceptions.
			for (DataRowImpl swhQueueRow : swhQueueGroup.getRows()) {
				DataRow updateSwhQueue=this.updateSwhQueueByCallback(params, swhQueueRow, reqApiDto);
				updateSwhQueueGroup.add((DataRowImpl)updateSwhQueue);
			}
			
		}
		result.setObject("update_swh_queue_group",updateSwhQueueGroup);
		result.setObject("update_swh_queue_row", drSwhQueue);
		return result;
	}	
	
	/**
	 * 保存瑞威回调消息
	 * @param params
	 * @return DataRow
	 */
	public DataRow saveRuiweiCallbackByQueue(DataRow params, DataRow drSwhQueue) {
		DataRow result = new DataRowImpl();
		
		// api_url selects the DTO type. When it matches neither path, reqApiDto stays null and the
		// queue row is still processed with a null request.
		String apiUrl=params.getString("api_url");
		
		Object reqApiDto=null;
		
		// 判断是否回调类型为瑞威上架回调
		if ("/material_online_postback".equals(apiUrl)) {
			RuiweiPutInCallbackReqApiDto putInReqApiDto = params.getObject("request_data", RuiweiPutInCallbackReqApiDto.class);
			// The put-in position becomes storeloc_code in params, which the swh_op_type 1 branch
			// of updateSwhQueueByCallback requires and binds the LPN to.
			params.setString("storeloc_code", putInReqApiDto.getPositionInfo());
			reqApiDto=putInReqApiDto;
		}
		// 判断是否回调类型为瑞威下架回调
		if ("/material_pick_postback".equals(apiUrl)) {
			reqApiDto = params.getObject("request_data", RuiweiTakeOutCallbackReqApiDto.class);
		}		
		
		DataRow updateSwhQueue = this.updateSwhQueueByCallback(params,drSwhQueue,reqApiDto);

		// Unlike the Noc path, only this single row's update is returned.
		result.setObject("update_swh_queue_row", updateSwhQueue);
		return result;
	}


	/**
	 * Processes one queue row and returns a new row of column changes, not drSwhQueue. On success
	 * it sets ims_status 1 and queue_status 3; on any exception it sets 2 and 6 and stores the
	 * message in ims_re_msg. exec_status is carried over unchanged. The inputs are also changed:
	 * drSwhQueue gets swh_errmsg on failure, and params receives org_code and store_code during a
	 * bind.
	 */
	public DataRow updateSwhQueueByCallback(DataRow params,DataRow drSwhQueue,Object reqApiDto){
		int execStatus=drSwhQueue.getInt("exec_status");
		int imsStatus=drSwhQueue.getInt("ims_status");
		int queueStatus=drSwhQueue.getInt("queue_status");

		int swhOpType=drSwhQueue.getInt("swh_op_type");
		int swhsrcType = drSwhQueue.getInt("swhsrc_type");

		// Only swhsrc_type 0 counts as put-out, and the flag is used only by the lock release
		// after a failure.
		boolean isPutOut = (0 == swhsrcType);

		DataRowImpl updateSwhQueue = new DataRowImpl();
		updateSwhQueue.setObject("swh_data", CoreUtils.objectToJson(reqApiDto));
		// exec_date and ims_date both get the server time whatever the outcome.
		updateSwhQueue.setDate("exec_date", masterDaoHelper.getServerDateTime(true));
		updateSwhQueue.setDate("ims_date", masterDaoHelper.getServerDateTime(true));				

		long startTime = System.currentTimeMillis();	
		// saveParams starts with the queue row's org and LPN keys; the bind or take-out branch
		// adds the rest.
		DataRow saveParams = new DataRowImpl();
		saveParams.setString("org_code", drSwhQueue.getString("org_code"));
		saveParams.setString("lpn_id", drSwhQueue.getString("lpn_id"));
		saveParams.setString("lpn", drSwhQueue.getString("lpn"));
		try {
			if (1 == swhOpType) {
				DataRow drLpnStock=new DataRowImpl();
				drLpnStock.setString("lpn_id", drSwhQueue.getString("lpn_id"));
				// If this lookup yields no stock row, no binding is done and the row still ends as
				// a success.
				drLpnStock=checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);

				if (null!=drLpnStock) {
					if (drLpnStock.existsAndNotEmpty("ext_lpn")) {
						// 填充参数确认移除外部Lpn
						saveParams.setString("confirm_remove_ext_lpn", "y");
					}
					if (1 == drLpnStock.getInt("lpn_lock_type")) {
						// 填充参数确认移除波次锁定
						saveParams.setString("confirm_remove_wave", "y");
					}

					// Org and store come from the stock row, not the callback, because the
					// occupancy and location queries below read them from params.
					params.setString("org_code", drLpnStock.getString("org_code"));
					params.setString("store_code", drLpnStock.getString("store_code"));

					// 判断储位编码是否存在
					checkHelper.checkParams(params, new String[]{"storeloc_code"}, 3L);
					String storelocCode = params.getString("storeloc_code");
					
					// 判断储位是否存在存货
					String querySql = "select 1 from bs_lpn_stock where org_code = :org_code and store_code = :store_code and storeloc_code = :storeloc_code and lpn_lock_type <> 3";
					// Rejects the bind when any stock other than lpn_lock_type 3 already sits at
					// the target location in the same org and store. The thrown
					// BusinessException's message becomes ims_re_msg.
					if (masterDaoHelper.hasData(querySql, params)) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1877", new Object[]{storelocCode}));
					}

					// 根据设备及储位编码查询储位信息
					String qryStoreloc = "select store_code, storeloc_code, swh_devlayer_no, swh_loc_no \n" +
										"from bs_storeloc where org_code = :org_code and store_code = :store_code \n" +
										"and swh_dev_code = :swh_dev_code and storeloc_code = :storeloc_code";
					// This lookup also filters on swh_dev_code from params. If no location row
					// matches, the old and new location columns are left out of the update, but
					// the bind below still runs.
					DataRow drStoreloc = masterDaoHelper.selectOne(qryStoreloc, params);

					if (null != drStoreloc) {
						// 设置原库位信息到swh_queue中
						updateSwhQueue.setObject("old_storeloc_code", drSwhQueue.getObject("storeloc_code"));
						updateSwhQueue.setObject("old_swh_devlayer_no", drSwhQueue.getObject("swh_devlayer_no"));
						updateSwhQueue.setObject("old_swh_loc_no", drSwhQueue.getObject("swh_loc_no"));

						// 设置新库位信息到swh_queue中
						updateSwhQueue.setObject("storeloc_code", drStoreloc.getObject("storeloc_code"));
						updateSwhQueue.setObject("swh_devlayer_no", drStoreloc.getObject("swh_devlayer_no"));
						updateSwhQueue.setObject("swh_loc_no", drStoreloc.getObject("swh_loc_no"));
					}

					// The check runs before the save, and an exception from the check stops the
					// save from running.
					saveParams.setString("alpn_id", drSwhQueue.getString("lpn_id"));
					saveParams.setString("astoreloc_code", storelocCode);
					wmsStorelocBindService.checkStorelocBindForThird(saveParams);
					wmsStorelocBindService.saveStorelocBindForThird(saveParams);
				}

			}
			
			// Not an else: any op type other than 1 or 2 skips both branches and is still marked a
			// success.
			if (2 == swhOpType) {
				this.takeOutByCallback(drSwhQueue,saveParams);
			}
			
			imsStatus = 1;
			queueStatus = 3;
		} catch (Exception e) {
			// Every exception from a check or a save lands here: the stack text is logged against
			// the device, and status pair 2/6 is recorded.
			logger.error("IMS数据处理异常：", e);
			String strackMsg = CoreUtils.throwableToStrackMsg(e);
			String errorMsg = messageHelper.getAsFormat("wms.msg.2121", new Object[]{drSwhQueue.getLong("swh_queue_inc"), strackMsg});
			wcsInductShelfLogService.writeLog(drSwhQueue.getString("swh_dev_code"), errorMsg);
			imsStatus = 2;
			queueStatus = 6;
			String reMsg = strackMsg;
			// A BusinessException keeps its user message. Any other exception keeps the stack
			// text, cut to ColumnDescDef.STR_MAX's size; with a size of N, a longer trace keeps
			// only its first N characters.
			if (e instanceof BusinessException) {
				reMsg = e.getMessage();
			} else if (strackMsg.length() > ColumnDescDef.STR_MAX.getSize()) {
				reMsg = strackMsg.substring(0, ColumnDescDef.STR_MAX.getSize());
			}
			updateSwhQueue.setObject("ims_re_msg", reMsg);
			drSwhQueue.setString("swh_errmsg", reMsg);
		} finally {
			long timeCost = (System.currentTimeMillis() - startTime);
			// Integer division keeps whole seconds only: 1999 ms gives 1, and 999 ms gives 0.
			updateSwhQueue.setNumeric("ims_time", BigDecimal.valueOf(timeCost / 1000L));
		}
		
		// 当执行失败时, 需要释放掉LPN库存的锁定状态
		if ((3 != queueStatus) && (2 == swhOpType)) {
			wmsSwhQueueService.releaseLpnStockLockByImsOrExecStatus(drSwhQueue, imsStatus, execStatus, isPutOut);
		}
		
		// The statuses are set before the old-value copy below, which reads swh_queue_inc and the
		// status columns from drSwhQueue.
		updateSwhQueue.setObject("exec_status", execStatus);
		updateSwhQueue.setInt("ims_status",imsStatus);
		updateSwhQueue.setInt("queue_status",queueStatus);
		// 保存旧的字段值
		BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateSwhQueue, drSwhQueue, new String[]{
				"swh_queue_inc",
				"exec_status",
				"ims_status", 
				"ims_re_msg",  
				"ims_time", 
				"queue_status"
			});		
		
		return updateSwhQueue;		
	}	
	
	/**
	 * Posts one taken-out LPN against the queue row's reference document (ref_code), with most
	 * stock and lock checks switched off by the flags below. Each branch runs a check and passes
	 * its result to the matching save; errors propagate to updateSwhQueueByCallback. The branches
	 * are independent ifs: swhsrc_type picks at most one document branch, and ims_type 20 adds the
	 * wave branch. With swhsrc_type 0 and ims_type 20, only the wave posting runs.
	 */
	public void takeOutByCallback(DataRow drSwhQueue, DataRow saveParams)  {
		String refCode=drSwhQueue.getString("ref_code");
		
		DataRow checkResult=new DataRowImpl();
		// 填充通用的参数
		saveParams.setString("mtrl_code", drSwhQueue.getString("mtrl_code"));
		saveParams.setString("main_code", drSwhQueue.getString("main_code"));
		saveParams.setString("ob_rute", "mtrl_code");
		saveParams.setString("is_skip_over", "y");
		saveParams.setString("is_check_fifo", "n");
		saveParams.setString("is_check_bulk", "n");
		saveParams.setString("is_check_msd", "n");
		saveParams.setString("is_check_ts_lock", "n");
		// Lpn锁定状态是否检测
		saveParams.setString("is_check_lpn_lock_type", "n");
		// 是否跳过超领检测
		saveParams.setString("is_skip_rec_check", "y");
		saveParams.setString("is_skip_check_new_lpn", "y");
		saveParams.setObject("is_check_user_store_power", "n");
		
		int swhsrcType=drSwhQueue.getInt("swhsrc_type");

		int imsType=drSwhQueue.getInt("ims_type");
		// Sets evt_code and opt_src_type from ims_type. The whole-order work-order branch (25) and
		// the wave branch (18) then override opt_src_type.
		wmsSwhQueueService.setEvtCodeAndOptSrcTypeByImsType(saveParams, imsType);

		// 当出库单据项为出库单时的处理
		if ((0 == swhsrcType) && (20 != drSwhQueue.getInt("ims_type"))) {
			// 出库相关信息保存处理
			wmsPutOutByLpnService.checkLpnForThird(saveParams);
			wmsPutOutByLpnService.saveByLpnForThird(saveParams);
		}

		// 当出库单据项为工单时
		if (1 == swhsrcType) {
			// The bs_mo lookup reads saveParams, so mo_code must be set first; phase_code and
			// pl_code are then copied from the order.
			saveParams.setString("mo_code", refCode);
			DataRow drBsMo = checkHelper.checkData("bs_mo", saveParams, 1L);

			// 将工单相关信息填充到参数中
			saveParams.setString("phase_code", drBsMo.getString("phase_code"));
			saveParams.setString("pl_code", drBsMo.getString("pl_code"));
			saveParams.setString("sel_wp_code", drSwhQueue.getString("wp_code"));
			saveParams.setString("sel_wu_code", drSwhQueue.getString("wu_code"));
			saveParams.setString("sel_dev_code", drSwhQueue.getString("dev_code"));
			saveParams.setString("sel_sub_code", drSwhQueue.getString("sub_code"));
			saveParams.setString("sel_pos_code", drSwhQueue.getString("pos_code"));
			saveParams.setNull("sel_sku_code");
			saveParams.setString("is_update_mo", "y");
			saveParams.setString("is_mes", "n");

			int phaseType = drBsMo.getInt("phase_type");
			// Selection order: phase_type 3 takes precedence over include_pos. With include_pos,
			// phase_type 2 picks the SMT service and any other type the universal one. Without it,
			// mo_type 1 or 2 picks return-back, and anything else picks trial production.
			boolean includePos = (1 == drBsMo.getInt("include_pos"));

			// 当为非实施单
			if (3 == phaseType) {
				checkResult = wmsNotImsMpSaveService.checkByLpnForThird(saveParams);
				wmsNotImsMpSaveService.saveByLpnForThird(checkResult);		
			// 当包含工位为整单模式
			} else if (includePos) {
				saveParams.setInt("opt_src_type", 25);
				// 当为生产工单
				if (2 == phaseType) {
					checkResult = wmsSmtMpSaveService.checkByLpnForThird(saveParams);
					wmsSmtMpSaveService.saveByLpnForThird(checkResult);						
				// 当为非生产工单
				} else {
					checkResult = wmsUniversalMpSaveService.checkByLpnForThird(saveParams);
					wmsUniversalMpSaveService.saveByLpnForThird(checkResult);						
				}
			// 当不包含工位时
			} else {
				if ((1 == drBsMo.getInt("mo_type")) || (2 == drBsMo.getInt("mo_type"))) {
					checkResult = wmsReturnBackMpSaveService.checkByLpnForThird(saveParams);
					wmsReturnBackMpSaveService.saveByLpnForThird(checkResult);
				} else {
					checkResult = wmsTrialProduceMpSaveService.checkByLpnForThird(saveParams);
					wmsTrialProduceMpSaveService.saveByLpnForThird(checkResult);
				}					
			}
		}

		// 取料单处理
		if (2 == swhsrcType) {
			// The document is loaded by pmn_code, and pmn_type selects one service. Types other
			// than 1 to 6 and 11 post nothing, yet the callback still counts as a success.
			saveParams.setString("pmn_code", refCode);
			DataRow drWmsMn = checkHelper.checkData("wms_mn", saveParams, 1L);

			int pmnType = drWmsMn.getInt("pmn_type");
			if (1 == pmnType) {
				checkResult = wmsMnProdByLpnService.checkByLpnForThird(saveParams);
				wmsMnProdByLpnService.saveByLpnForThird(checkResult);
			}
			if (2 == pmnType) {
				checkResult = wmsMnOtherByLpnService.checkByLpnForThird(saveParams);
				wmsMnOtherByLpnService.saveByLpnForThird(checkResult);
			}
			if (3 == pmnType) {
				checkResult = wmsMnBadByLpnService.checkByLpnForThird(saveParams);
				wmsMnBadByLpnService.saveByLpnForThird(checkResult);
			}
			if (4 == pmnType) {
				checkResult = wmsMnSupSrByLpnService.checkByLpnForThird(saveParams);
				wmsMnSupSrByLpnService.saveByLpnForThird(checkResult);
			}
			if (5 == pmnType) {
				checkResult = wmsMnScrapByLpnService.checkByLpnForThird(saveParams);
				wmsMnScrapByLpnService.saveByLpnForThird(checkResult);
			}
			if (6 == pmnType) {
				checkResult = wmsMnCustomByLpnService.checkByLpnForThird(saveParams);
				wmsMnCustomByLpnService.saveByLpnForThird(checkResult);
			}
			if (11 == pmnType) {
				checkResult = wmsMnProdShipByLpnService.checkByLpnForThird(saveParams);
				wmsMnProdShipByLpnService.saveByLpnForThird(checkResult);
			}	
		}

		// 入料单处理
		if (4 == swhsrcType) {
			saveParams.setString("wms_aux_code", refCode);
			DataRow drWmsAux = checkHelper.checkData("wms_aux", saveParams, 1L);

			// Only aux_type 2 and 3 have a service; any other type posts nothing.
			int auxType = drWmsAux.getInt("aux_type");
			if (2 == auxType) {
				checkResult = wmsAuxRcvMpSaveService.checkByLpnForThird(saveParams);
				wmsAuxRcvMpSaveService.saveByLpnForThird(checkResult);		
			}
			if (3 == auxType) {
				checkResult = wmsAuxSupplyMpSaveService.checkByLpnForThird(saveParams);
				wmsAuxSupplyMpSaveService.saveByLpnForThird(checkResult);		
			}					
		}

		// 调拨单处理
		if (5 == swhsrcType) {
			saveParams.setString("allot_code", refCode);

			// Transfers use the allot service's callback check/save pair, with no document lookup
			// here.
			checkResult = wmsAllotByLpnService.thirdCallBackCheck(saveParams);
			wmsAllotByLpnService.thirdCallBackSave(checkResult);
		}

		// 当波次单时
		if (20 == drSwhQueue.getInt("ims_type")) {
			// These values are set after setEvtCodeAndOptSrcTypeByImsType, so they replace what it
			// set.
			saveParams.setString("wave_code", refCode);
			saveParams.setInt("opt_src_type", 18);
			saveParams.setString("evt_code", "EVT_WMS00022");

			checkResult = wmsWavePickByLpnService.checkByLpnForThird(saveParams);
			wmsWavePickByLpnService.saveByLpnForThird(checkResult);		
		}
	}
	
}
