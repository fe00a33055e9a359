/*
 * Guides an LPN onto a storeloc of an induct shelf device by validating scans, queueing a device
 * task, sending device commands and then binding the storeloc. The methods share state only
 * through the caller's params row. checkScanCode resolves the scanned code to a device and fills
 * swh_dev_code, store_code, is_voice and induct_storeloc_code, which checkScanLpn,
 * insertWmsSwhQueueData, sendVoiceAction and the send methods then read. checkScanLpn and
 * bindStoreloc both run inductShelfPutInAfterCheckStoreloc, which can stop the flow with
 * ClientConfirmException until the client resends params with confirm_remove_ext_lpn or
 * confirm_remove_wave set to "y". bindStoreloc acts only when the device result carries
 * astoreloc_code, and checkAfterSave then looks the light storeloc up again.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhQueueService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 引导式绑定库位
 *
 */
public class WmsInductShelfStorelocBindByLpnService extends BaseService {
	/** 客户端确认标识字段常量 */
	private static final String CONFIRM_REMOVE_WAVE = "confirm_remove_wave";
	/**
	 * Each key serves twice: as the ClientConfirmException key the client answers, and as the
	 * params key whose value "y" lets inductShelfPutInAfterCheckStoreloc pass that prompt on the
	 * next call.
	 */
	private static final String CONFIRM_REMOVE_EXT_LPN = "confirm_remove_ext_lpn";

	/** 参数错误校验方式 */
	private static final Long DEFAULT_PARAMS_CHECK_TYPE = 3L;
	/**
	 * Both check-type constants are passed unchanged to checkHelper: one for required parameters
	 * in checkScanCode, the other for the ims_org lookup in checkImsOrgData.
	 */
	private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

	/**
	 * Only used to log voice broadcast failures, which sendVoiceAction does not rethrow.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private WmsLightStorelocBindByLpnService wmsLightStorelocBindByLpnService;
	@Autowired
	private WmsStorelocBindService wmsStorelocBindService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private WmsSwhQueueService wmsSwhQueueService;
	@Autowired
	private WmsSwhDevApiService wmsSwhDevApiService;

	/**
	 * Writes one wms_swh_queue task for the scanned LPN on the device and returns that row.
	 * swh_dmd_type 4 is the same type the scan checks require of the device. swh_op_type 1 is
	 * counted by the conflict query in checkScanLpn, which skips only op type 2. The returned row
	 * carries swh_queue_inc and matches the queue keys sendShelfPutInAction copies.
	 */
	@MasterTransactional
	public DataRow insertWmsSwhQueueData(DataRow params) {
		//获取LPN相关信息
		DataRow bsLpnStockRow = getBsLpnStockRow(params);

		DataRow insertQueueParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "swh_dev_code"});
		BsUtils.setColumnCodeAndValueFromRow(insertQueueParams, bsLpnStockRow, new String[]{"lpn", "lpn_id", "mtrl_code", "store_code"});
		// A fresh sequence value identifies this queue task; sendShelfPutInAction copies it as
		// swh_queue_inc into the device command.
		insertQueueParams.setObject("swh_queue_inc", masterDaoHelper.getSequenceValue("swh_queue_inc"));
		insertQueueParams.setInt("swh_dmd_type", 4);
		insertQueueParams.setInt("swhsrc_type", 0);
		insertQueueParams.setInt("swh_op_type", 1);
		// The queue targets the light storeloc chosen during scanning, and the bs_storeloc row
		// read with it supplies swh_devlayer_no and swh_loc_no for the queue row.
		insertQueueParams.setString("storeloc_code", params.getString("induct_storeloc_code"));
		DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", insertQueueParams, 1L);
		BsUtils.setColumnCodeAndValueFromRow(insertQueueParams, bsStorelocRow, new String[]{"swh_devlayer_no", "swh_loc_no"});
		this.wmsSwhQueueService.insertSwhDevQueueList(insertQueueParams);

		//回写参数
		params.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		BsUtils.setColumnCodeAndValueFromRow(params, bsLpnStockRow, new String[]{"store_code", "lpn_qty", "mtrl_code", "mtrl_name", "mtrl_desc"});
		params.setString("wms_induct_shelf_code", params.getString("swh_dev_code"));

		return insertQueueParams;
	}

	/**
	 * 绑定库位(引导式绑定)
	 *
	 * @param params 包含LPN信息
	 * @param putInActionResult 入库指令返回内容
	 */
	@MasterTransactional
	public void bindStoreloc(DataRow params, DataRow putInActionResult) {
		//----------------------------------------------------------------
		//---------------------------绑定库位------------------------------
		//----------------------------------------------------------------
		if (putInActionResult.existsAndNotEmpty("astoreloc_code")) {
			// Binding happens only when the device result holds astoreloc_code; otherwise nothing
			// changes. LPN stock is read again here and the same pre-bind checks as in
			// checkScanLpn are repeated, so missing confirmations still raise
			// ClientConfirmException at this point.
			DataRow bsLpnStockRow = getBsLpnStockRow(params);
			// Copies the four columns under "a"-prefixed keys (lpn becomes alpn, store_code
			// becomes astore_code). The storeloc query in inductShelfPutInAfterCheckStoreloc binds
			// to that key shape, and saveStorelocBindForThird receives it.
			DataRow bindStorelocParams = BsUtils.addColumnCodePrefixA(bsLpnStockRow, new String[]{"org_code", "lpn_id", "lpn", "store_code"});
			bindStorelocParams.setString("aswh_dev_code", params.getString("swh_dev_code"));
			bindStorelocParams.setString("astoreloc_code", putInActionResult.getString("astoreloc_code"));
			bindStorelocParams.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
			bindStorelocParams.setString("ref_lock_code", bsLpnStockRow.getString("ref_lock_code"));
			// lpn_lock_type 1 makes the pre-bind check demand the wave confirmation.
			bindStorelocParams.setInt("lpn_lock_type", bsLpnStockRow.getInt("lpn_lock_type"));
			//绑定前逻辑校验(关键)
			inductShelfPutInAfterCheckStoreloc(params, bindStorelocParams);

			bindStorelocParams.setString("scan_lpn_is_pack", "n");
			//入库后确认选择信息回写
			if (params.existsAndNotEmpty(CONFIRM_REMOVE_EXT_LPN)) {
				bindStorelocParams.setString(CONFIRM_REMOVE_EXT_LPN, params.getString(CONFIRM_REMOVE_EXT_LPN));
			}
			if (params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE)) {
				bindStorelocParams.setString(CONFIRM_REMOVE_WAVE, params.getString(CONFIRM_REMOVE_WAVE));
			}

			wmsStorelocBindService.saveStorelocBindForThird(bindStorelocParams);

			// From here on, induct_storeloc_code holds the storeloc actually bound, not the light
			// storeloc picked during scanning.
			params.setString("induct_storeloc_code", putInActionResult.getString("astoreloc_code"));
		}
		//----------------------------------------------------------------
		//------------------------绑定库位完毕------------------------------
		//----------------------------------------------------------------
	}

	/**
	 * Looks the device's light storeloc up again after saving and stores it under both
	 * new_induct_storeloc_code and induct_storeloc_code. Unlike getLightStorelocCode, it does not
	 * raise wms.msg.1820 for a missing result: an absent storeloc_code becomes an empty string.
	 */
	public void checkAfterSave(DataRow params) {
		//----------------------------------------------------------------
		//------------------------绑定后续--------------------------------
		//----------------------------------------------------------------
		//动态获取组托弹亮灯的库位编码
		{
			DataRow checkRow = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "swh_dev_code"});
			DataRow resultRow = wmsLightStorelocBindByLpnService.getStoreLocCode(checkRow);
			String newLightStorelocCode = DataRowUtils.getStringOrDef(resultRow, "storeloc_code", "");
			params.setString("new_induct_storeloc_code", newLightStorelocCode);
			params.setString("induct_storeloc_code", newLightStorelocCode);
		}

	}

	/**
	 * 查询数据并对数据进行业务校验
	 */
	public void checkImsOrgData(DataRow params) {
		//1。数据检验
		checkHelper.checkData("ims_org", params, DEFAULT_MODEL_CHECK_TYPE.longValue());
	}

	/**
	 * 扫描LPN
	 */
	public void checkScanLpn(DataRow params){
		//1。解析LPN
		analysisLpnQrcode(params);

		//2。 获取LPN相关信息
		DataRow bsLpnStockRow = getBsLpnStockRow(params);

		//3．检查作业类型冲突
		DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "swh_dev_code"});
		// The window uses database server time, not JVM time. With server time 10:00, queue rows
		// created from 10:00 the day before to 10:00 the day after are counted.
		Date currentDate = masterDaoHelper.getServerDateTime();
		queryParams.setDate("yesterday", DateUtils.addDays(currentDate, -1));
		queryParams.setDate("tomorrow", DateUtils.addDays(currentDate, 1));
		queryParams.setString("storeloc_code", params.getString("induct_storeloc_code"));
		// Any undeleted task on the device with status 0, 1 or 2 and an op type other than 2
		// blocks the scan. Grouping by swh_dmd_type with min(swh_op_type) gives one row per demand
		// type for the message.
		String querySql = " select swh_dmd_type,min(swh_op_type) swh_op_type \n" +
				"from wms_swh_queue \n" +
				"where swh_dev_code=:swh_dev_code \n" +
				"and swh_op_type not in (2) \n" +
				"and queue_status in (0,1,2) \n" +
				"and is_del='n' \n" +
				"and created_date between :yesterday and :tomorrow \n" +
				"group by swh_dmd_type \n";
		DataRow taskRow = masterDaoHelper.selectOne(querySql, queryParams);
		if (taskRow != null) {
			String swhDevCode = queryParams.getString("swh_dev_code");
			// Codes are turned into display names only for the error text.
			String dmdType    = columnMapHelper.getColumnValueName("swh_dmd_type", taskRow.getInt("swh_dmd_type"));
			String optType    = columnMapHelper.getColumnValueName("swh_op_type", taskRow.getInt("swh_op_type"));
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.1019",
							new Object[]{dmdType, swhDevCode, optType}));
		}

		//4．判断该货位是否存在错误信息
		querySql = "select storeloc_code,swh_dev_code,swh_errmsg \n"
				+ "from bs_storeloc a \n"
				+ "where org_code =:org_code \n"
				+ "and swh_dev_code =:swh_dev_code \n"
				+ "and is_valid='y' \n"
				+ "and is_swh_loc='y' \n"
				+ "and swh_loc_stat = 2 \n";
		DataRow drErrorRow = masterDaoHelper.selectOne(querySql, queryParams);
		if (drErrorRow != null) {
			throw new BusinessException(messageHelper
					.getAsFormat("wms.msg.2313", new Object[] {
							drErrorRow.getString("swh_dev_code"),
							drErrorRow.getString("storeloc_code"),
							drErrorRow.getString("swh_errmsg")
			}));
		}


		//----------------------------------------------------------------
		//---------------------------检查绑定等信息--------------------------
		//----------------------------------------------------------------
		DataRow bindStorelocParams = BsUtils.addColumnCodePrefixA(bsLpnStockRow, new String[]{"org_code", "lpn_id", "lpn", "store_code"});
		bindStorelocParams.setString("aswh_dev_code", params.getString("swh_dev_code"));
		bindStorelocParams.setString("astoreloc_code", params.getString("induct_storeloc_code"));
		bindStorelocParams.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
		bindStorelocParams.setString("ref_lock_code", bsLpnStockRow.getString("ref_lock_code"));
		bindStorelocParams.setInt("lpn_lock_type", bsLpnStockRow.getInt("lpn_lock_type"));
		//绑定前逻辑校验(关键)
		inductShelfPutInAfterCheckStoreloc(params, bindStorelocParams);
	}

	/**
	 * 扫描组托弹亮灯编码
	 */
	public void checkScanCode(DataRow params) {
		//----------------------------------------------------------------
		//------------------------扫描感应货架绑定库位---------------------
		//----------------------------------------------------------------
		//校验传入参数
		checkHelper.checkParams(params, new String[]{"org_code", "scan_code"}, DEFAULT_PARAMS_CHECK_TYPE.longValue());

		// The scanned value is tried first as a device code. The same value is also set as
		// storeloc_code for the fallback lookup when no device matches.
		String scanCode = params.getString("scan_code");
		DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code"});
		queryParams.setString("swh_dev_code", scanCode);
		queryParams.setString("storeloc_code", scanCode);
		// The device lookup ignores org_code, so a device of another org is found here and then
		// rejected by the org check in checkInductShelfCode.
		DataRow dsSwh = getBsSwhDevRow(queryParams);
		if (dsSwh != null) {
			//感应货架绑定校验
			checkInductShelfCode(params,dsSwh);
		} else {
			// This existence check runs across all orgs; checkScanStorelocCode then repeats the
			// lookup restricted to org_code and reports an org-specific error.
			String querySql = "select 1 from bs_storeloc where storeloc_code=:storeloc_code \n";
			if(!masterDaoHelper.hasData(querySql, queryParams)) {
				String errorMsg = messageHelper.getAsFormat("common.multi.column.undefined",
						new Object[] {messageHelper.get("wms.msg.2301")+ messageHelper.get("common.colon")+scanCode});
				throw new BusinessException(errorMsg);
			}
			//库位绑定校验
			checkScanStorelocCode(params);
		}

	}
	
	/**
	 * Sends a voice command only when is_voice is "y", a value filled from the device's demand row
	 * during scanning. Any exception is logged and not rethrown, so a voice failure does not abort
	 * the caller.
	 */
	public void sendVoiceAction(DataRow params) {
		//1。如果需要播报语音则发送
		if ("y".equals(params.getString("is_voice"))) {
			DataRow voiceParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "swh_dev_code"});
			voiceParams.setString("is_custom_msg", "y");
			try {
				wmsSwhDevApiService.enableVoiceForInductShelf(voiceParams);
			} catch (Exception e) {
				logger.error("发送语音播报指令异常："+e.getMessage(), e);
			}
		}
	}

	/**
	 * Keys are set on a new row built from params, so user_code and is_custom_msg are not added to
	 * the caller's params.
	 */
	public void sendUserShelfBindAction(DataRow params) {
		//调用感应货架组件接口 下发绑定指令（复制一份参数）
		DataRow sendBindParams = DataRowImpl.create().addAll(params);
		sendBindParams.setString("user_code", requestHelper.getUser().getUserCode());
		sendBindParams.setString("is_custom_msg", "y");
		wmsSwhDevApiService.sendUserShelfBindAction(sendBindParams);
	}

	/**
	 * 绑定前逻辑校验，仿照正常绑定流程传入参数
	 *
	 * @param params 原参数
	 * @param bindStorelocParams 绑定库位相关参数
	 */
	private void inductShelfPutInAfterCheckStoreloc(DataRow params, DataRow bindStorelocParams) {
		//1。 原货位绑定校验
		String querySql = "select 1 from bs_lpn_stock where org_code = :aorg_code \n" +
				"and storeloc_code =:astoreloc_code and store_code =:astore_code and lpn_lock_type <> 3";
		// The target storeloc counts as occupied when any stock row in the same org and store sits
		// on it with lpn_lock_type other than 3. That raises wms.msg.1877 before the bind service
		// is asked.
		boolean storelocExistBindFlg = masterDaoHelper.hasData(querySql, bindStorelocParams);
		if (storelocExistBindFlg) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1877", new Object[] { bindStorelocParams.getString("astoreloc_code") }));
		}

		// 2.绑定校验
		String lpn = bindStorelocParams.getString("alpn");
		// A separate row is handed to the check so that keys it sets do not end up in
		// bindStorelocParams.
		DataRow checkBindParams = DataRowImpl.create().addAll(bindStorelocParams);
		wmsStorelocBindService.checkStorelocBindForThird(checkBindParams);

		//3。若外部LPN不为空，弹框提示
		if (bindStorelocParams.existsAndNotEmpty("ext_lpn")) {
			// Only the exact value "y" counts as confirmed. The ext_lpn prompt comes first, so the
			// prompts arrive one per request. Example: with ext_lpn set and lpn_lock_type 1, the
			// first call asks about ext_lpn, and the second call, carrying that flag as "y", asks
			// about the wave.
			boolean isConfirm = params.existsAndNotEmpty(CONFIRM_REMOVE_EXT_LPN) && "y".equals(params.getString(CONFIRM_REMOVE_EXT_LPN));
			if (!isConfirm) {
				String message = this.messageHelper.getAsFormat("wms.msg.0211", new Object[] { lpn, bindStorelocParams.getString("ext_lpn") });
				throw new ClientConfirmException(CONFIRM_REMOVE_EXT_LPN, message);
			}
		}
		//4。若LPN已经被波次锁定，则查询是否要绑定库位
		if (bindStorelocParams.getInt("lpn_lock_type") == 1) {
			// Lock type 1 means the LPN is locked by a wave named in ref_lock_code; checking
			// passes only once the client sends confirm_remove_wave as "y".
			boolean isConfirm = params.existsAndNotEmpty(CONFIRM_REMOVE_WAVE) && "y".equals(params.getString(CONFIRM_REMOVE_WAVE));
			if (!isConfirm) {
				String message = this.messageHelper.getAsFormat("wms.msg.0212", new Object[] { lpn, bindStorelocParams.getString("ref_lock_code") });
				throw new ClientConfirmException(CONFIRM_REMOVE_WAVE, message);
			}
		}
	}

	/**
	 * Merges the queue row's org_code, swh_dev_code, swh_queue_inc, store_code and lpn into a new
	 * row built from params and flags is_custom_msg. The queue row itself is passed along too, and
	 * the device API result is returned as is.
	 */
	public DataRow sendShelfPutInAction(DataRow params, DataRow queueParams) {
		DataRow sendPutInParams = DataRowImpl.create().addAll(params);
		sendPutInParams.addAll(BsUtils.deepCopyColumnValueRow(queueParams, new String[]{"org_code", "swh_dev_code", "swh_queue_inc", "store_code", "lpn"}));
		sendPutInParams.setString("is_custom_msg","y");
		return wmsSwhDevApiService.sendShelfPutInAction(sendPutInParams, queueParams);//通知硬件驱动
	}

	/**
	 * 智能货架情况对货位进行防呆，只允许绑定智能货位
	 */
	private void checkScanStorelocCode(DataRow params) {
		//----------------------------检查货位是否可用--------------------------
		String orgCode = params.getString("org_code");
		// The scanned code is treated as a storeloc code and stored as storeloc_code in params for
		// the query.
		String storelocCode = params.getString("scan_code");
		params.setString("storeloc_code", storelocCode);
		String querySql = "select org_code, store_code, storeloc_code, is_valid, is_swh_loc,swh_dev_code \n"
				+ "from bs_storeloc \n"
				+ "where org_code=:org_code \n"
				+ "and storeloc_code=:storeloc_code \n";
		DataTable dsStoreloc = masterDaoHelper.select(querySql, params);
		if (dsStoreloc.isEmpty()) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(params, new String[]{"storeloc_code", "org_code"})
			);
		}
		// More than one row for the same org and storeloc code is rejected with wms.msg.1517
		// rather than picking one.
		if (dsStoreloc.size() > 1) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1517", new Object[]{storelocCode, orgCode}));
		}

		DataRow bsStorelocRow = dsStoreloc.get(0);
		String  storeCode = bsStorelocRow.getString("store_code");
		// Only an explicit "n" rejects here. The next checks likewise reject is_swh_loc "n" and an
		// empty swh_dev_code.
		if("n".equals(bsStorelocRow.getString("is_valid"))){//校验货位是否有效
			throw new BusinessException(
					checkHelper.getColumnNotEnableMsg(bsStorelocRow, new String[]{"org_code", "store_code", "storeloc_code"})
			);
		}

		if("n".equals(bsStorelocRow.getString("is_swh_loc"))){//校验是否是自动化货位
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.1519",
							new Object[]{storelocCode, orgCode, storeCode})
			);
		}

		if(bsStorelocRow.existsAndIsEmpty("swh_dev_code")){//检查自动化设备
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.1520",
							new Object[]{orgCode, storeCode, storelocCode})
			);
		}
		//----------------------检查自动化设备/配方编码----------------------
		String swhDevCode = bsStorelocRow.getString("swh_dev_code");
		// The storeloc row carries swh_dev_code, the only column getBsSwhDevRow filters on.
		DataRow dsSwhRow = getBsSwhDevRow(bsStorelocRow);
		if(dsSwhRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1800", new Object[]{storelocCode, swhDevCode}));
		}

		// 检查自动化设备是否匹配组织
		if (!StringUtils.equals(orgCode, dsSwhRow.getString("org_code"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2305", new Object[]{storelocCode, swhDevCode, dsSwhRow.getString("org_code")}));
		}

		// 判断驱动是否启用
		if (!StringUtils.equals("y", dsSwhRow.getString("is_valid"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2303", new Object[]{storelocCode, swhDevCode}));
		}

		// 检查自动化设备的自动化业务单据类型是否空
		if (dsSwhRow.existsAndIsEmpty("swh_dmd_type")) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1806", new Object[]{storelocCode, dsSwhRow.getString("swh_dmd_code")}));
		}

		// Only demand type 4 passes, the same type insertWmsSwhQueueData writes into the queue.
		if (4 != dsSwhRow.getInt("swh_dmd_type")) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.1801",
							new Object[]{storelocCode, dsSwhRow.getString("swh_dmd_code"),
									columnMapHelper.getColumnValueName("swh_dmd_type", dsSwhRow.getInt("swh_dmd_type"))})
			);
		}

		//添加到参数中，方便下一步组装
		BsUtils.setColumnCodeAndValueFromRow(params, dsSwhRow, new String[]{"swh_dev_code", "swh_dmd_brand", "is_voice"});
		// The scanned storeloc is not kept as the target: induct_storeloc_code becomes the
		// device's light storeloc, which must exist or getLightStorelocCode throws wms.msg.1820.
		params.setString("store_code", bsStorelocRow.getString("store_code"));
		params.setString("induct_storeloc_code", getLightStorelocCode(dsSwhRow));
	}

	/**
	 * 检查感应货架 并获取组信息
	 * 数据有效性校验
	 * 1。组织
	 * 2。是否启用
	 * 3。单据类型
	 * 4。数据检验
	 * @param params 复制可用参数
	 * @param dsSwhRow 设备信息
	 */
	private void checkInductShelfCode(DataRow params, DataRow dsSwhRow) {
		// 检查扫描的自动化设备是否存在和有效，
		//1. 检查自动化设备的所有权人
		String orgCode = dsSwhRow.getString("org_code");
		// Mirrors the storeloc path but starts from a device row. The org must match params,
		// is_valid must be "y", the demand type must be set and equal 4, and the bs_swh_dev row
		// must pass checkData.
		String swhDevCode = dsSwhRow.getString("swh_dev_code");
		String swhDmdCode = dsSwhRow.getString("swh_dmd_code");
		int swhDmdType = dsSwhRow.getInt("swh_dmd_type");
		if (!StringUtils.equals(orgCode, params.getString("org_code"))) {
			String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
					new Object[] {messageHelper.getColumn("wms_shelf_code"),
							swhDevCode,
							messageHelper.getColumn("org_code"),
							orgCode}
			);
			throw new BusinessException(errorMsg);
		}

		// 判断货架是否启用
		if (!StringUtils.equals("y", dsSwhRow.getString("is_valid"))) {
			String errorMsg = messageHelper.getAsFormat("common.multi.column.not.enabled",
					new Object[] {messageHelper.getColumn("wms_shelf_code")
							+ messageHelper.get("common.colon") + swhDevCode}
			);
			throw new BusinessException(errorMsg);
		}

		// 检查自动化设备的自动化业务单据类型是否存在
		if (dsSwhRow.existsAndIsEmpty("swh_dmd_type")) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1807", new Object[]{swhDevCode, swhDmdCode}));
		}

		if (4 != swhDmdType) {
			String typeMsg = columnMapHelper.getColumnValueName("swh_dmd_type", swhDmdType);
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.1808",
							new Object[]{swhDevCode, swhDmdCode, typeMsg})
			);
		}

		//4。检查bs_swh_dev表
		checkHelper.checkData("bs_swh_dev", dsSwhRow, 32769L);

		//添加到参数中，方便下一步组装
		BsUtils.setColumnCodeAndValueFromRow(params, dsSwhRow, new String[]{"swh_dev_code", "swh_dmd_brand", "is_voice"});
		params.setString("swh_dev_code", dsSwhRow.getString("swh_dev_code"));
		params.setString("induct_storeloc_code", getLightStorelocCode(dsSwhRow));
		// store_code comes from the bs_storeloc row joined in getBsSwhDevRow, so it stays empty
		// when the device has no storeloc in its org.
		params.setString("store_code", dsSwhRow.getString("store_code"));
	}

	/**
	 * [查询并返回亮灯库位编码]
	 * @param params 	参数中包含swh_dev_code
	 * @return 亮灯库位编码
	 */
	private String getLightStorelocCode(DataRow params) {
		// Throws wms.msg.1820 when the light storeloc service returns no row or an empty
		// storeloc_code, so both scan paths stop if the device has no light storeloc.
		DataRow checkRow = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "swh_dev_code"});
		DataRow lightStorelocRow = wmsLightStorelocBindByLpnService.getStoreLocCode(checkRow);
		if (lightStorelocRow == null || lightStorelocRow.notExistsOrIsEmpty("storeloc_code")) {
			throw new BusinessException(
					messageHelper.get("wms.msg.1820")
			);
		}
		return lightStorelocRow.getString("storeloc_code");
	}

	/** --------------------------公共方法区----------------------------- */
	/**
	 * 获取Lpn基本信息
	 *
	 * @param params 参数
	 * @return   返回LPN基本信息内容
	 */
	private DataRow getBsLpnStockRow(DataRow params) {
		// Reads the LPN's stock row by org_code and lpn and adds mtrl_name and mtrl_desc from
		// bs_mtrl. Callers take lpn_id, store_code, ext_lpn, ref_lock_code and lpn_lock_type from
		// the result.
		DataRow checkStockParams = BsUtils.deepCopyColumnValueRow(
				params, new String[]{"org_code", "lpn"});

		//1。准备是否校验用户管理属性控制物料
		long checkType = 105553116271617L;
		// The key's presence alone turns on the user material-permission check, whatever its
		// value: auser_ctl_item is set to 1 and an extra flag is OR'd into the check type.
		if(params.exists("check_user_mtrl_power_for_induct_shelf_bind")){
			//需要校验用户物料权限
			checkStockParams.setInt("auser_ctl_item", 1);
			checkType |= 0x8000000000000L;
		}

		//2。 获取LPN数据
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkStockParams, checkType);

		//3。获取物料基本信息
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
		BsUtils.setColumnCodeAndValueFromRow(bsLpnStockRow, bsMtrlRow, new String[]{"mtrl_name", "mtrl_desc"});
		return bsLpnStockRow;
	}

	/**
	 * 获取自动化设备相关信息
	 * @param params 参数中包含自动化设备信息
	 * @return dataRow 返回自动化设备信息内容
	 */
	private DataRow getBsSwhDevRow(DataRow params) {
		// Left joins keep a device row even without a demand row or storeloc, leaving
		// swh_dmd_type, is_voice and store_code empty. The filter is swh_dev_code only.
		String querySql = "select a.swh_dev_code, a.swh_dmd_code, a.org_code, a.swhapi_url, a.swhapi_key, \n"
				+ " b.swh_dmd_type, b.is_voice, b.swh_dmd_brand ,c.store_code,a.is_valid \n"
				+ " from bs_swh_dev a \n"
				+ " left join bs_swh_dmd b on a.swh_dmd_code = b.swh_dmd_code \n"
				+ " left join bs_storeloc c on a.swh_dev_code = c.swh_dev_code and a.org_code = c.org_code \n"
				+ "where a.swh_dev_code =:swh_dev_code \n";
		return masterDaoHelper.selectOne(querySql, params);
	}

	/**
	 * [解析LPN码]
	 *
	 * @param params
	 *            接收LPN的参数
	 */
	private void analysisLpnQrcode(DataRow params) {
		// Resolves the scanned QR content in params to an lpn and overwrites lpn with it.
		// checkSeqLpn then validates it before scan_lpn_type is set to 1.
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", lpn);
		this.bsLpnCommonService.checkSeqLpn(params);

		// 标记扫描类型为LPN
		params.setInt("scan_lpn_type", 1);
	}

}
