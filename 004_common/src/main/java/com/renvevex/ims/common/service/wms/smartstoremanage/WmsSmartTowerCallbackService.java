/*
 * Handles a smart tower's callback for one queued request. It works out the new execution, IMS and
 * queue statuses and returns them in a row of columns to update. On a reported success it runs the
 * stock posting for the tower's location: an in-warehouse tower (loc state 0) binds or takes out
 * the label, and a line-side tower (loc state 1) updates the line-side supply relation. On a
 * cancel or recall it calls the queue service to restore locations, and a posting exception moves
 * the queue to manual handling. The take-out path picks, by the request's source type, a pair of
 * document services and calls check before save.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.bs.wcs.util.WcsSmartTowerLogService;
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
 * 智能料塔回调 - 服务层，处理一般逻辑
 */
public class WmsSmartTowerCallbackService extends BaseService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	@Autowired
	private WmsPutOutByLpnService wmsPutOutByLpnService;//标签-出库
	@Autowired
	private WmsStorelocBindService wmsStorelocBindService;//储位绑定
	
	@Autowired
	private WmsMnProdByLpnService wmsMnProdByLpnService;//标签-生产入库
	@Autowired
	private WmsMnOtherByLpnService wmsMnOtherByLpnService;//标签-其他入库
	@Autowired
	private WmsMnBadByLpnService wmsMnBadByLpnService;//标签-不良品
	@Autowired
	private WmsMnSupSrByLpnService wmsMnSupSrByLpnService;//标签-供应商退货入库
	@Autowired
	private WmsMnScrapByLpnService wmsMnScrapByLpnService;//标签-报废入库
	@Autowired
	private WmsMnCustomByLpnService wmsMnCustomByLpnService;//标签-客户退货入库
	@Autowired
	private WmsMnProdShipByLpnService wmsMnProdShipByLpnService;//标签-拒收原因入库
	
	@Autowired
	private WmsAuxRcvMpSaveService wmsAuxRcvMpSaveService;//入库单 MP
	@Autowired
	private WmsAuxSupplyMpSaveService wmsAuxSupplyMpSaveService;//出库单 MP	
	
	@Autowired
	private WmsSmtMpSaveService wmsSmtMpSaveService;//MO-SMT投产领料MP
	@Autowired
	private WmsUniversalMpSaveService wmsUniversalMpSaveService;//MO-通用投产领料MP
	@Autowired
	private WmsNotImsMpSaveService wmsNotImsMpSaveService;//MO-退库(非整单退库)MP
	@Autowired
	private WmsReturnBackMpSaveService wmsReturnBackMpSaveService;//MO-整单退库MP
	@Autowired
	private WmsTrialProduceMpSaveService wmsTrialProduceMpSaveService;//MO-试制投产领料MP

	@Autowired
	private WmsAllotByLpnService wmsAllotByLpnService;//标签-调拨
	
	@Autowired
	private WmsWavePickByLpnService wmsWavePickByLpnService;//标签-波次捡料
	
	/**
	 * Shared helper for line-side bind and unbind, location updates after cancel or error, event
	 * and source-type setup, and releasing label locks.
	 */
	@Autowired
	private WmsSwhQueueService wmsSwhQueueService;//智能料塔请求记录
	
	@Autowired
	private WcsSmartTowerLogService wcsSmartTowerLogService;
		
	/**
	 * 根据指定的智能料塔请求记录更新回调数据（包含执行库存操作） 
	 * @param drSwhQueue 系统的请求记录
	 * @param reqApiDto 料塔回调的请求信息
	 * @return 要更新的请求记录数据
	 */
	public DataRow saveZkuCallbackByQueue(DataRow drSwhQueue, ZkuMtCommonReqApiDto reqApiDto) {				
		// Holds only the columns to write back. drSwhQueue is the input, but the error branch also
		// writes swh_errmsg onto it, so the caller sees that change.
		DataRow updateSwhQueue = new DataRowImpl(); // 要更新的结果
		// This first exec_status comes from the reported status, but the final execStatus written
		// before return replaces it.
		updateSwhQueue.setInt("exec_status", castSwhReqStatusToExecStatus(reqApiDto.getStatus()));
		// The whole callback DTO is kept as JSON in swh_data.
		updateSwhQueue.setObject("swh_data", CoreUtils.objectToJson(reqApiDto));
		updateSwhQueue.setDate("exec_date", masterDaoHelper.getServerDateTime(true));
		
		// 变量定义
		int swhOpType = drSwhQueue.getInt("swh_op_type"); // 设备操作类型
		// The status locals start from the stored record, so a branch that doesn't assign them
		// keeps the stored value. For example, a cancel on a tower whose loc state is neither 0
		// nor 1 leaves execStatus as stored.
		int execStatus = drSwhQueue.getInt("exec_status"); // 结果状态
		int imsStatus = drSwhQueue.getInt("ims_status"); // IMS后续状态
		int queueStatus = drSwhQueue.getInt("queue_status"); // 执行状态
		String opType = reqApiDto.getOpType(); // 操作类型
		String status = reqApiDto.getStatus(); // 执行结果
		
		// 料塔设备
		DataRow drSwhDev = this.checkHelper.checkData("bs_swh_dev", drSwhQueue, 1L);
		int swhDevLocStat = drSwhDev.getInt("swhdev_loc_stat");			
		boolean isInStock = (0 == swhDevLocStat); // 库内料塔
		boolean isOnline = (1 == swhDevLocStat); // 线边仓
		
		// Any status other than "1", including null or empty, counts as a failure.
		if (!"1".equals(status)) { 
			// 执行失败，记录IMS失败消息
			queueStatus = 5; // 执行失败
			// For "6" or "7", execStatus is the result of the location update for the tower's
			// position. Other failure codes, such as "2" or "5", set it to 2.
			if ("6".equals(status) || "7".equals(status)) {
				// 取消或撤回：按料塔所在位置还原储位
				if (isInStock) {
					execStatus = wmsSwhQueueService.updateStorelocByExecuteStatus(drSwhQueue, status);
				}
				if (isOnline) {
					execStatus = wmsSwhQueueService.updateOnlineLocByExecuteStatus(drSwhQueue, status);
				}
			}
			else {
				execStatus = 2; // 未成功，此时IMS状态为 null或 失败，等待人为处理
			}
		}
		else {
			// 执行成功，执行回写操作(拿放操作)
			updateSwhQueue.setDate("ims_date", masterDaoHelper.getServerDateTime(true));
			long startTime = System.currentTimeMillis();
			try {
				// 载架绑定
				if ("1".equals(opType)) {
					if (isInStock) {
						DataRow saveParams = new DataRowImpl();
						saveParams.setString("alpn_id", drSwhQueue.getString("lpn_id"));						
						saveParams.setString("astoreloc_code", drSwhQueue.getString("storeloc_code"));
						// 查询标签是否有外部来源，如果有则确认移除外部标签
						DataRow drLpnStock = new DataRowImpl();
						drLpnStock.setString("lpn_id", drSwhQueue.getString("lpn_id"));
						// Looks up the label's stock row by lpn_id alone. Its ext_lpn and
						// lpn_lock_type decide which confirmation flags are passed to the bind.
						drLpnStock = this.checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);
						if (drLpnStock.existsAndNotEmpty("ext_lpn")) {
							saveParams.setString("confirm_remove_ext_lpn", "y");
						}
						// 如果是占用状态的标签，自动取消WAVE Key	
						if (1 == drLpnStock.getInt("lpn_lock_type")) {
							saveParams.setString("confirm_remove_wave", "y");
						}

						// Check runs before save. If check throws, nothing is saved and the catch
						// block below takes over.
						this.wmsStorelocBindService.checkStorelocBindForThird(saveParams);
						this.wmsStorelocBindService.saveStorelocBindForThird(saveParams);
					}
					if (isOnline) {
						this.wmsSwhQueueService.saveOnlineLocBind(drSwhQueue); // 更新线上储位关系的供应状态
					}
				}
				
				// 载架解绑
				if ("2".equals(opType)) {
					if (isInStock) {
						// Taking a label out of an in-warehouse tower posts a stock movement for
						// the request's source document.
						saveCallbackTakeOutBySwhQueue(drSwhQueue);
					}
					if (isOnline) {	
						this.wmsSwhQueueService.saveOnlineLocUnbind(drSwhQueue); // 更新线上储位关系的供应状态
					}
				}
				
				// 执行成功
				execStatus = 1; 
				imsStatus = 1; // IMS操作状态
				queueStatus = 3; // 执行成功
			} catch (Exception e) {
				// 未完成-等待人工处理
				logger.error("IMS数据处理异常：", e);
				
				// 拼接异常消息
				String strackMsg = CoreUtils.throwableToStrackMsg(e); 
				// The tower log entry is keyed by device code and carries the queue id and the
				// full stack text.
				String errorMsg = this.messageHelper.getAsFormat("wms.msg.2121", new Object[] {drSwhQueue.getLong("swh_queue_inc"), strackMsg});
				this.wcsSmartTowerLogService.writeLog(drSwhQueue.getString("swh_dev_code"), errorMsg);
				
				imsStatus = 2; // IMS操作状态
				queueStatus = 6; // 人工处理								
				
				// A BusinessException keeps its own message, without truncation. Any other
				// exception stores its stack text cut to the STR_MAX column size.
				String reMsg = strackMsg;
				if (e instanceof BusinessException) {
					// 业务异常直接显示异常信息
					reMsg = e.getMessage();
				}
				else if (strackMsg.length() > ColumnDescDef.STR_MAX.getSize()) {
					reMsg = strackMsg.substring(0, ColumnDescDef.STR_MAX.getSize());
				}	
				updateSwhQueue.setString("ims_re_msg", reMsg);
				drSwhQueue.setString("swh_errmsg", reMsg);
				
				// 还原储位
				if (1 == swhOpType) {
					this.wmsSwhQueueService.updateStorelocByExecuteStatus(drSwhQueue, status);
				}
			} finally {
				// Runs on both success and exception, so ims_time is always set. Integer division
				// truncates to whole seconds: 1999 ms gives 1.
				long timeCost = System.currentTimeMillis() - startTime;
				updateSwhQueue.setNumeric("ims_time", BigDecimal.valueOf(timeCost / 1000)); // IMS耗时				
			}
		}
		
		// 未成功的出库请求，释放标签锁定
		if (3 != queueStatus) {
			if (2 == swhOpType) {
				boolean isPutOut = (0 == drSwhQueue.getInt("swhsrc_type") && 20 != drSwhQueue.getInt("ims_type")); // 出库（非波次下放）
				this.wmsSwhQueueService.releaseLpnStockLockByImsOrExecStatus(drSwhQueue, imsStatus, execStatus, isPutOut);
			}
		}
		
		// 更新状态
		updateSwhQueue.setObject("exec_status", execStatus);
		updateSwhQueue.setInt("ims_status", imsStatus);
		updateSwhQueue.setInt("queue_status", queueStatus);
		// Hands the listed column codes, with the key swh_queue_inc, to the helper together with
		// drSwhQueue, which it reads values from.
		BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateSwhQueue, drSwhQueue, 
				"swh_queue_inc","exec_status","ims_status","ims_re_msg","ims_time","queue_status");
		return updateSwhQueue;
	}
	
	/**
	 * 根据智能料塔请求记录，处理解绑 - IMS逻辑
	 * @param drSwhQueue 智能料塔请求记录
	 */
	public void saveCallbackTakeOutBySwhQueue(DataRow drSwhQueue) {
		// The flags below are set to skip or disable checks in the downstream third-party posting
		// services. All of these services receive this same row or the row their check returns.
		DataRow saveParams = new DataRowImpl();
		saveParams.setString("org_code", drSwhQueue.getString("org_code"));
		saveParams.setString("lpn_id", drSwhQueue.getString("lpn_id"));
		saveParams.setString("lpn", drSwhQueue.getString("lpn"));
		saveParams.setString("mtrl_code", drSwhQueue.getString("mtrl_code"));
		saveParams.setString("main_code", drSwhQueue.getString("main_code"));
		saveParams.setString("ob_rute", "mtrl_code");
		saveParams.setString("is_skip_over", "y");
		saveParams.setString("is_check_fifo", "n");
		saveParams.setString("is_check_bulk", "n");
		saveParams.setString("is_check_msd", "n");
		saveParams.setString("is_check_ts_lock", "n");
		saveParams.setString("is_check_lpn_lock_type", "n");
		saveParams.setString("is_skip_rec_check", "y");
		saveParams.setString("is_skip_check_new_lpn", "y");
		saveParams.setObject("is_check_user_store_power", "n");
		String refCode = drSwhQueue.getString("ref_code");
		int swhsrcType = drSwhQueue.getInt("swhsrc_type");
		int imsType = drSwhQueue.getInt("ims_type");
		
		DataRow checkResult = new DataRowImpl();
		
		// 任务来源
		this.wmsSwhQueueService.setEvtCodeAndOptSrcTypeByImsType(saveParams, imsType);
		
		/* 标签操作 */
		// 出库（非波次）
		if (0 == swhsrcType && 20 != drSwhQueue.getInt("ims_type")) {
			this.wmsPutOutByLpnService.checkLpnForThird(saveParams);
			this.wmsPutOutByLpnService.saveByLpnForThird(saveParams);
		
		}
		// 投产领料
		if (1 == swhsrcType) {
			saveParams.setString("mo_code", refCode);
			// The work order is looked up by mo_code, and its phase and line codes are copied into
			// the params.
			DataRow drBsMo = this.checkHelper.checkData("bs_mo", saveParams, 1L);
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
			// Dispatch order: phase type 3 is tested first, whatever include_pos holds. Otherwise
			// include_pos selects the top-up source type and picks SMT for phase 2 or universal
			// for the rest. Without include_pos, mo_type 1 or 2 picks whole-order return and any
			// other mo_type picks trial.
			int phaseType = drBsMo.getInt("phase_type");
			boolean includePos = (1 == drBsMo.getInt("include_pos"));
			// 根据不同类型分别处理
			if (3 == phaseType) {
				// 退库(非整单退库)MP
				checkResult = this.wmsNotImsMpSaveService.checkByLpnForThird(saveParams);
				// Save receives the row returned by check, not saveParams.
				this.wmsNotImsMpSaveService.saveByLpnForThird(checkResult);
			}
			else if (includePos) {
				saveParams.setInt("opt_src_type", 25); // 补料
				if (2 == phaseType) {
					// SMT
					checkResult = this.wmsSmtMpSaveService.checkByLpnForThird(saveParams);
					this.wmsSmtMpSaveService.saveByLpnForThird(checkResult);
				}
				else {
					// 通用
					checkResult = this.wmsUniversalMpSaveService.checkByLpnForThird(saveParams);
					this.wmsUniversalMpSaveService.saveByLpnForThird(checkResult);
				}
			}
			else {
				int moType = drBsMo.getInt("mo_type");
				if (1 == moType || 2 == moType) {
					// 整单退库
					checkResult = this.wmsReturnBackMpSaveService.checkByLpnForThird(saveParams);
					this.wmsReturnBackMpSaveService.saveByLpnForThird(checkResult);
				}
				else {
					// 试制
					checkResult = this.wmsTrialProduceMpSaveService.checkByLpnForThird(saveParams);
					this.wmsTrialProduceMpSaveService.saveByLpnForThird(checkResult);
				}
			}
		}
		// MN单
		if (2 == swhsrcType) {
			saveParams.setString("pmn_code", refCode);
			DataRow drWmsMn = this.checkHelper.checkData("wms_mn", saveParams, 1L);
			// pmn_type values with no branch below, such as 7 to 10, post nothing.
			int pmnType = drWmsMn.getInt("pmn_type");
			if (1 == pmnType) {
				// 生产入库
				checkResult = this.wmsMnProdByLpnService.checkByLpnForThird(saveParams);
				this.wmsMnProdByLpnService.saveByLpnForThird(checkResult);
			}
			if (2 == pmnType) {
				// 其他入库
				checkResult = this.wmsMnOtherByLpnService.checkByLpnForThird(saveParams);
				this.wmsMnOtherByLpnService.saveByLpnForThird(checkResult);
			}
			if (3 == pmnType) {
				// 不良品
				checkResult = this.wmsMnBadByLpnService.checkByLpnForThird(saveParams);
				this.wmsMnBadByLpnService.saveByLpnForThird(checkResult);
			}
			if (4 == pmnType) {
				// 供应商退货
				checkResult = this.wmsMnSupSrByLpnService.checkByLpnForThird(saveParams);
				this.wmsMnSupSrByLpnService.saveByLpnForThird(checkResult);
			}
			if (5 == pmnType) {
				// 报废
				checkResult = this.wmsMnScrapByLpnService.checkByLpnForThird(saveParams);
				this.wmsMnScrapByLpnService.saveByLpnForThird(checkResult);
			}
			if (6 == pmnType) {
				// 客户退货
				checkResult = this.wmsMnCustomByLpnService.checkByLpnForThird(saveParams);
				this.wmsMnCustomByLpnService.saveByLpnForThird(checkResult);
			}
			if (11 == pmnType) {
				// 拒收原因
				checkResult = this.wmsMnProdShipByLpnService.checkByLpnForThird(saveParams);
				this.wmsMnProdShipByLpnService.saveByLpnForThird(checkResult);
			}
		}
		// 流动单据出入库类型
		if (4 == swhsrcType) {
			saveParams.setString("wms_aux_code", refCode);
			DataRow drWmsAux = this.checkHelper.checkData("wms_aux", saveParams, 1L);
			// Only aux types 2 (receipt) and 3 (issue) post. Any other type does nothing.
			int auxType = drWmsAux.getInt("aux_type");
			if (2 == auxType) {
				// 入库单
				checkResult = this.wmsAuxRcvMpSaveService.checkByLpnForThird(saveParams);
				this.wmsAuxRcvMpSaveService.saveByLpnForThird(checkResult);
			}			
			if (3 == auxType) {
				// 出库单
				checkResult = this.wmsAuxSupplyMpSaveService.checkByLpnForThird(saveParams);
				this.wmsAuxSupplyMpSaveService.saveByLpnForThird(checkResult);
			}				
		}
		// 调拨单
		if (5 == swhsrcType) {
			saveParams.setString("allot_code", refCode);
			// The transfer service uses the same check-then-save pattern under different method
			// names.
			checkResult = this.wmsAllotByLpnService.thirdCallBackCheck(saveParams);
			this.wmsAllotByLpnService.thirdCallBackSave(checkResult);
		}
		// 波次捡料
		if (20 == drSwhQueue.getInt("ims_type")) {
			saveParams.setString("wave_code", refCode);
			saveParams.setInt("opt_src_type", 18); // 波次
			saveParams.setString("evt_code", "EVT_WMS00022"); // 波次拣货
			checkResult = this.wmsWavePickByLpnService.checkByLpnForThird(saveParams);
			this.wmsWavePickByLpnService.saveByLpnForThird(checkResult);
		}
	}

	/**
	 * 料塔请求状态转为执行状态
	 * @param reqStatus 料塔请求状态
	 * @return 执行状态
	 */
	private int castSwhReqStatusToExecStatus(String reqStatus) {
		// Literal-first equals means a null status falls through to 0 instead of throwing. Each of
		// "1" to "7" maps to the same number, and anything else maps to 0.
		if ("1".equals(reqStatus)) {
			return 1; // 正常
		}
		if ("2".equals(reqStatus)) {
			return 2; // 未成功
		}
		if ("3".equals(reqStatus)) {
			return 3; // 缓存
		}
		if ("4".equals(reqStatus)) {
			return 4; // 命令
		}
		if ("5".equals(reqStatus)) {
			return 5; // 执行失败
		}
		if ("6".equals(reqStatus)) {
			return 6; // 取消
		}
		if ("7".equals(reqStatus)) {
			return 7; // 撤回
		}
		// 空串/非法状态
		return 0;
	}
	
}
