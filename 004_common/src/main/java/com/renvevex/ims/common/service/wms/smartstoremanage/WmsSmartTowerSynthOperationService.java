/*
 * Drives a storage tower device from the warehouse side. Requests are checked against local tables
 * before the tower is called through SmartTowerPostImplService, and any reply whose result_status
 * is not 1 becomes a BusinessException carrying result_msg. Put-in, take-out and comparison first
 * take a swh_queue_inc sequence value and write queue rows tagged with an op type (1, 2 or 5),
 * then pass that same value to the tower. Many methods also write keys back into the caller's
 * params, which later steps read. For take-out, outMtrlCheck fills lpn_id and mtrl_code, which
 * outMtrlSave requires. Other methods clear location faults, force-delete queue tasks and log
 * actions through insertImsLog.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsInternalService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.putoutmanage.WmsPutOutByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSmartTowerSynthOperationService extends BaseService {

	@Autowired
	private BsInternalService bsInternalService;
	@Autowired
	private WmsStorelocBindService wmsStorelocBindService;
	@Autowired
	private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private SmartTowerPostImplService smartTowerPostImplService;
	@Autowired
	private WmsSwhQueueService wmsSwhQueueService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private WmsPutOutByLpnService wmsPutOutByLpnService;

	/**
	 * Result key in inMtrlCheckLpn that tells the caller whether the LPN is already bound to the
	 * requested location ("y") or not ("n").
	 */
	public static final String CONFIRM_BIND_STORELOC_CODE="confirm_bind_storeloc_code";

	/**
	 * 测试连接
	 * check参数，主表bsSwhDev的swhapi_url不能为空
	 * copy参数，请求接口
	 */
	public void testConnection(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code","swh_dev_code"}, 3L);

		// checkData resolves the device row from org_code and swh_dev_code. The checks below read
		// swhapi_url from it.
		DataRow drSwhDev = checkHelper.checkData("bs_swh_dev",params,2569L);
		if (drSwhDev.existsAndIsEmpty("swhapi_url"))
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1901", drSwhDev.getString("swh_dev_code")));

		// Read before the try block so the wrapped error message can name the URL.
		String swhapiUrl=drSwhDev.getString("swhapi_url");
		try{
			DataRow checkParams = DataRowImpl.create();
			// Only the two identifying keys are forwarded. copyNotBlankValue skips blank values.
			BsUtils.copyNotBlankValue(params,checkParams, "org_code", "swh_dev_code");
			smartTowerPostImplService.testConnect(checkParams);
		}catch(Exception e){
			String message = this.messageHelper.getAsFormat("wms.msg.1904",swhapiUrl);
			throw new BusinessException(message,e);
		}
	}

	/**
	 * 系统自检
	 *
	 * 	check参数，主表bsSwhDev的swhapi_url不能为空
	 * 	testconnect成功后记log
	 * 	请求接口
	 * 	返回通过或者失败信息
	 */
	public DataRow inspect(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code","swh_dev_code"}, 3L);

		DataRow drSwhDev = checkHelper.checkData("bs_swh_dev",params,2569L);
		if (drSwhDev.existsAndIsEmpty("swhapi_url"))
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1901", drSwhDev.getString("swh_dev_code")));

		// If the connection test throws, no log row is written and the self-check is never sent.
		this.testConnection(params);

		// 记LOG
		String swhDevCode=params.getString("swh_dev_code");
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type","a");
		logParams.setObject("log_data",params);
		logParams.setObject("doc_code",swhDevCode);
		logParams.setObject("remark",this.messageHelper.get("wms.msg.1912"));
		// The log is written before the self-check, so a failed self-check still leaves this entry
		// behind.
		masterDaoHelper.insertImsLog(logParams);

		// 拷贝数据，请求接口
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params,checkParams, "org_code", "swh_dev_code");
		DataRow drResult = smartTowerPostImplService.selfCheck(checkParams);

		// result_status不为1时，按result_msg报错
		if (1 != drResult.getInt("result_status"))
			throw new BusinessException(drResult.getString("result_msg"));

		// On success an empty row is returned. Failure is reported only by the exception above.
		return new DataRowImpl();
	}

	/**
	 * bs_check_swh_task
	 */
	public DataRow bsCheckSwhTask(DataRow params) {
		DataRow result = DataRowImpl.create();
		checkHelper.checkParams(params, new String[]{"swh_dev_code"}, 3L);

		// The internal service reads the device code under aswh_dev_code. This writes into the
		// caller's params, so later copies of params will include that key.
		params.setString("aswh_dev_code",params.getString("swh_dev_code"));

		this.bsInternalService.bsCheckSwhTask(params);

		// code 0 is set whenever the internal check returns normally.
		result.setInt("code", 0);
		return result;
	}

	/**
	 * 物料入库面板：扫描lpn二维码
	 */
	public DataRow inMtrlCheckLpn(DataRow params) {
		checkHelper.checkParams(params, new String[]{"lpn_qrcode","org_code", "swh_dev_code", "store_code", "storeloc_code"}, 3L);

		DataRow result = new DataRowImpl();

		String message ="";
		String confirm="n";
		// Resolves the LPN from lpn_qrcode and stores it in params, so the bs_lpn_stock lookup
		// below can find it.
		String alpn=bsIdQrcodeService.getLpn(params);
		params.setString("lpn",alpn);
		bsLpnCommonService.checkSeqLpn(alpn,params.getString("org_code"));

		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock",params, 35192966239237L);

		// An LPN whose stock row has no location goes through the bind check. One that already
		// sits on a location must be on the requested location.
		if (bsLpnStockRow.existsAndIsEmpty("storeloc_code")){
			try {
				// Confirmation flags from an earlier round trip are passed on, so a client that
				// answered a prompt can get past it.
				BsUtils.copyNotBlankValue(params,bsLpnStockRow, "confirm_remove_ext_lpn", "confirm_remove_wave");
				this.wmsStorelocBindService.checkLpnIdForStorelocBind(bsLpnStockRow);
			} catch (ClientConfirmException e) {
				// The exception's name is used as the result key with value "y", and the message
				// goes with it. On this early return, lpn_id is not written to params and the bind
				// flag is not set.
				result.setString(e.getName(),"y");
				result.setString("message",e.getMessage());
				return result;
			}
		} else {
			String storelocCode = params.getString("storeloc_code");
			String lpn = bsLpnStockRow.getString("lpn");

			// If the LPN is on another location, the error names both the LPN and its current
			// location.
			if(!storelocCode.equals(bsLpnStockRow.getString("storeloc_code"))) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1909",lpn, bsLpnStockRow.getString("storeloc_code")));
			}

			message = this.messageHelper.getAsFormat("wms.msg.1908", lpn,storelocCode);
			// The LPN already sits on the requested location, so the caller gets a confirmation
			// message and the flag "y".
			confirm="y";
		}

		result.setString("message",message);
		result.setString(CONFIRM_BIND_STORELOC_CODE,confirm);
		// Written back so the caller's save step can use the resolved lpn_id without another
		// lookup.
		params.setString("lpn_id",bsLpnStockRow.getString("lpn_id"));
		return result;
	}

	/**
	 * 物料入库面板：保存。
	 */
	public void inMtrlSave(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code", "storeloc_code", "lpn_qrcode"}, 3L);

		checkHelper.checkData("ims_org",params, 9L);
		String storelocCode = params.getString("storeloc_code");

		// **********校验参数，本地db校验**********
		// （1）判断swhdev的url不为空，如果为空，说明接口地址未设置
		DataRow drSwhDev = checkHelper.checkData("bs_swh_dev",params, 2569L);
		if (drSwhDev.existsAndIsEmpty("swhapi_url"))
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1901", drSwhDev.getString("swh_dev_code")));

		//（2）校验工作状态：取后台工作标记。判断当前入库物料的货位下，是否已有lpn,如果已有说明该货位上有物料，不允许入库
		bsCheckSwhTask(params);

		DataRow queryParams = DataRowImpl.create();
		queryParams.setString("org_code",params.getString("org_code"));
		queryParams.setString("store_code",params.getString("store_code"));
		queryParams.setString("storeloc_code",storelocCode);

		// The location must exist for the org, store and location code taken from params.
		DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", queryParams, 16905L);

		String queryLpnSql = "select lpn_id,lpn,mtrl_code from bs_lpn_stock where org_code=:org_code and store_code=:store_code and storeloc_code=:storeloc_code";
		// Any LPN already on the location blocks the put-in. The error names the location and the
		// LPN found there.
		DataRow drBsLpnStock = this.masterDaoHelper.selectOne(queryLpnSql,queryParams);
		if (drBsLpnStock != null)
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1905", storelocCode,drBsLpnStock.getString("lpn")));

		// （3）针对swh_loc_stat状态进行校验,如果状态是禁用，提示：该货位已禁用，不允许入库
		int swhLocStat = bsStorelocRow.getInt("swh_loc_stat");
		// Put-in is refused for a location whose swh_loc_stat is 2.
		if(2 == swhLocStat)
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1906",storelocCode));

		// **********拷贝参数，在统一的地方赋值，请求指令**********
		String lpn=bsIdQrcodeService.getLpn(params);
		params.setString("lpn",lpn);

		// The same sequence value goes into the queue rows and the tower request, which ties the
		// two together.
		long swhQueueInc = this.masterDaoHelper.getSequenceValue("swh_queue_inc");
		params.setObject("swh_queue_inc", swhQueueInc);
		params.setInt("swh_op_type",1);
		// Writes back the value already in params.
		params.setString("store_code",params.getString("store_code"));
		params.setString("storeloc_code",storelocCode);

		// The queue row is inserted before the tower is asked. A rejected request therefore
		// happens after the insert.
		this.wmsSwhQueueService.insertSwhDevQueueList(params);

		DataRow checkParams = DataRowImpl.create();
		// The LPN is not forwarded. The tower request carries only the location keys and the queue
		// number.
		BsUtils.copyNotBlankValue(params,checkParams, "org_code","swh_dev_code","store_code","storeloc_code", "swh_queue_inc");

		DataRow drResult = this.smartTowerPostImplService.putMtrl(checkParams);
		if (1 != drResult.getInt("result_status"))
			throw new BusinessException(drResult.getString("result_msg"));
	}

	/**
	 * 物料出库面板：保存。
	 */
	public void outMtrlSave(DataRow params) {
		// No device URL or location checks here. These required keys are the ones outMtrlCheck
		// checks and fills in first.
		checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code", "store_code","storeloc_code","lpn_id","mtrl_code"}, 3L);

		long swhQueueInc = this.masterDaoHelper.getSequenceValue("swh_queue_inc");
		params.setObject("swh_queue_inc", swhQueueInc);
		// Op type 2 marks the queue rows as take-out, where put-in uses 1.
		params.setInt("swh_op_type",2);

		this.wmsSwhQueueService.insertSwhDevQueueList(params);

		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params,checkParams, "org_code","swh_dev_code","store_code","storeloc_code", "swh_queue_inc");

		// lpn_id and mtrl_code go only into the queue rows. The tower request identifies the slot
		// by location and queue number.
		DataRow drResult = this.smartTowerPostImplService.takeMtrl(checkParams);
		if (1 != drResult.getInt("result_status"))
			throw new BusinessException(drResult.getString("result_msg"));
	}

	/**
	 * 物料出库面板：出库校验
	 */
	public void outMtrlCheck(DataRow params) {
		checkHelper.checkParams(params, new String[]{"swh_dev_code", "org_code","storeloc_code"}, 3L);

		String storelocCode=params.getString("storeloc_code");
		String orgCode=params.getString("org_code");

		// （1）判断swhdev的url不为空，如果为空，说明接口地址未设置
		DataRow drSwhDev = checkHelper.checkData("bs_swh_dev",params, 2569L);
		if (drSwhDev.existsAndIsEmpty("swhapi_url"))
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1901", drSwhDev.getString("swh_dev_code")));

		// （2）校验工作状态：取后台工作标记
		bsCheckSwhTask(params);

		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code",orgCode);
		checkParams.setString("store_code",params.getString("store_code"));
		checkParams.setString("storeloc_code",storelocCode);

		// The location lookup here uses a different checkData code than the put-in path.
		DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", checkParams, 1L);

		// 判断当前该货位上是否有物料
		String queryLpnSql = "select lpn_id,mtrl_code,lpn from bs_lpn_stock where org_code=:org_code and store_code=:store_code and storeloc_code=:storeloc_code";
		DataRow drBsLpnStock = this.masterDaoHelper.selectOne(queryLpnSql,checkParams);
		// This is the reverse of put-in: take-out needs stock on the location, otherwise
		// wms.msg.1920 is raised.
		if (drBsLpnStock == null)
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1920", storelocCode));

		// （3）针对swh_loc_stat状态进行校验,如果状态是禁用，不允许出库操作
		int swhLocStat = bsStorelocRow.getInt("swh_loc_stat");
		if(2 == swhLocStat)
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1906",storelocCode));

		params.setString("store_code",params.getString("store_code"));
		// These two values are what outMtrlSave later requires, so this method must run before it.
		params.setString("lpn_id",drBsLpnStock.getString("lpn_id"));
		params.setString("mtrl_code",drBsLpnStock.getString("mtrl_code"));

		DataRow drLpnStock = DataRowImpl.create();
		// Only lpn_id is set by this method. lpn is copied only if the caller already supplied it,
		// because blank values are skipped.
		BsUtils.copyNotBlankValue(params,drLpnStock, "org_code","lpn","lpn_id");
		// The final check is made on the LPN itself through the put-out service, after all
		// location checks pass.
		this.wmsPutOutByLpnService.checkLpnForThird(drLpnStock);
	}
	
	public void clearSmartStoreSave(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code"}, 3L);

		DataRow drSwhDev = checkHelper.checkData("bs_swh_dev",params, 2569L);
		if (drSwhDev.existsAndIsEmpty("swhapi_url"))
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1901", drSwhDev.getString("swh_dev_code")));

		// （2）校验工作状态：取后台工作标记。判断货位下是否已有lpn,如果已有说明该货位上有物料，不允许清空
		bsCheckSwhTask(params);

		//Check主表
		DataTable dataTable = params.getObject("data_rows",DataTable.class);
		// An empty row set is a SystemException rather than a business error.
		if (dataTable.isEmpty())
			throw new SystemException(this.messageHelper.get("common.no.data.operator"));

		List<DataRowImpl> dataRows = dataTable.getRows();

		// 拷贝数据，请求接口
		DataRow checkParams = DataRowImpl.create();
		// One request row is reused for every location. store_code and storeloc_code are
		// overwritten on each pass.
		BsUtils.copyNotBlankValue(params,checkParams, "org_code", "swh_dev_code");

		for (DataRowImpl row : dataRows) {
			String storelocCode = row.getString("storeloc_code");

			DataRow queryParams = DataRowImpl.create();
			// org_code comes from the device row, not from the caller.
			queryParams.setString("org_code", drSwhDev.getString("org_code"));
			queryParams.setString("store_code", row.getString("store_code"));
			queryParams.setString("storeloc_code", storelocCode);

			this.checkHelper.checkData("bs_storeloc", queryParams, 16905L);

			String queryLpnSql = "select lpn_id,lpn,mtrl_code from bs_lpn_stock where org_code=:org_code and store_code=:store_code and storeloc_code=:storeloc_code";
			DataRow drBsLpnStock = this.masterDaoHelper.selectOne(queryLpnSql, queryParams);
			// A location that still holds an LPN stops the whole loop. Locations handled in
			// earlier passes have already been sent to the tower.
			if (drBsLpnStock != null) {
				String lpn = drBsLpnStock.getString("lpn");
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1905", storelocCode, lpn));
			}

			checkParams.setString("store_code", row.getString("store_code"));
			checkParams.setString("storeloc_code", storelocCode);

			DataRow drResult = this.smartTowerPostImplService.cleanSingleStorelocHaveMtrl(checkParams);
			if (1 != drResult.getInt("result_status"))
				throw new BusinessException(drResult.getString("result_msg"));
		}

		// Joins the codes of every submitted row for the log. For example, rows A1 and A2 give
		// "A1,A2".
		String storelocCodeStr = dataRows.stream().map(res->res.getString("storeloc_code"))
				.collect(Collectors.joining(","));
		DataRow logData = new DataRowImpl();
		logData.setObject("bs_storeloc",storelocCodeStr);

		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "d");
		logParams.setObject("log_data", CoreUtils.objectToJsonBytes(logData));
		logParams.setString("doc_code", params.getString("swh_dev_code"));
		logParams.setString("remark", this.messageHelper.get("wms.msg.1916"));
		// The log is written only after every location has passed its checks and its tower call.
		masterDaoHelper.insertImsLog(logParams);
	}

	public DataTable compareStoreLoc(DataRow params) {
		checkHelper.checkParams(params, new String[]{"swh_dev_code", "org_code","data_rows","swh_devlayer_no_list"}, 3L);

		// Same URL check that the other entry points write inline.
		this.checkBsSwhDevUrlAndKey(params);

		// （2）校验工作状态：取后台工作标记
		bsCheckSwhTask(params);

		//Check主表
		DataTable dataTable = params.getObject("data_rows",DataTable.class);
		if (dataTable.isEmpty())
			throw new SystemException(this.messageHelper.get("common.no.data.operator"));

		// （3）在wms_swh_queue 插入wms_swh_queue_list
		long swhQueueInc = this.masterDaoHelper.getSequenceValue("swh_queue_inc");
		params.setObject("swh_queue_inc", swhQueueInc);
		// Op type 5 marks a comparison run, and its queue rows come from a separate insert method.
		params.setInt("swh_op_type",5);

		this.wmsSwhQueueService.insertSwhDevQueueListByCompareStoreLoc(params);

		// 拷贝数据，请求接口
		DataRow postParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params,postParams, "org_code","swh_dev_code");
		postParams.setObject("swh_queue_inc",swhQueueInc);

		DataRow drResult = smartTowerPostImplService.queryAllStorelocHaveMtrl(postParams);
		if (1 != drResult.getInt("result_status"))
			throw new BusinessException(drResult.getString("result_msg"));

		// The tower's answer maps "layer-location" keys to "y" or "n", meaning occupied or empty
		// as seen by the tower.
		DataRow dsLtLoc = drResult.getObject("smart_tower_storeloc_data",DataRow.class);

		List<DataRowImpl> dsLoc = dataTable.getRows();
		// Every location on the requested layers is loaded. Only those also listed in data_rows
		// are marked and annotated. The others are returned with is_sel unset and swh_info null.
		DataTable dsNewLoc = getStorelocData(params);
		for (DataRowImpl dataRow : dsNewLoc.getRows()) {
			String astorelocCode = dataRow.getString("storeloc_code");

			boolean storelocCodeMatch = dsLoc.stream()
					.anyMatch(row -> row.getString("storeloc_code")
							.equals(astorelocCode));
			if (!storelocCodeMatch) continue;

			dataRow.setString("is_sel", "y");

			String swhDevlayerNo = dataRow.getString("swh_devlayer_no");
			String swhLocNo = dataRow.getString("swh_loc_no");

			String isHas="";
			// For example, layer "3" and location "12" give the key "3-12". A missing or null
			// entry leaves isHas blank.
			if (dsLtLoc.existsAndNotNull(swhDevlayerNo+"-"+swhLocNo))
				isHas=dsLtLoc.getString(swhDevlayerNo+"-"+swhLocNo);

			if (StringUtils.isNotBlank(isHas)) {
				// && binds tighter than ||, so this is true for "y" with a local LPN or "n" with
				// none, meaning the tower and local stock agree.
				boolean allMatch = "y".equals(isHas) && dataRow.existsAndNotEmpty("lpn_id")
						|| "n".equals(isHas) && dataRow.existsAndIsEmpty("lpn_id");
				if (allMatch) {
					dataRow.setString("swh_info", this.messageHelper.get("smt.msg.0642"));
				}

				// Local stock shows an LPN, but the tower reports the slot empty.
				if (dataRow.existsAndNotEmpty("lpn_id") && "n".equals(isHas)) {
					dataRow.setString("swh_info", this.messageHelper.get("wms.msg.1926"));
				}

				// The tower reports the slot occupied, but local stock has no LPN.
				if (dataRow.existsAndIsEmpty("lpn_id") && "y".equals(isHas)) {
					dataRow.setString("swh_info", this.messageHelper.get("wms.msg.1927"));
				}
			} else
				dataRow.setString("swh_info", this.messageHelper.get("wms.msg.1925"));
		}

		return dsNewLoc;
	}

	/**
	 * 清空异常
	 * 货位swh_loc_stat为2时，改为1并清空swh_errmsg，记日志
	 */
	@MasterTransactional
	public DataRow clearImsExceptionSave(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code", "storeloc_code"}, 3L);

		this.checkHelper.checkData("bs_swh_dev", params, 2569L);
		// Writes back the value already in params. store_code is not among the required keys.
		params.setString("store_code", params.getString("store_code"));

		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code",params.getString("org_code"));
		checkParams.setString("store_code",params.getString("store_code"));
		checkParams.setString("storeloc_code",params.getString("storeloc_code"));

		// With this code, checkData returns null for a missing row instead of throwing, which the
		// null check below handles.
		DataRow bsStorelocRow=this.checkHelper.checkData("bs_storeloc", checkParams, 0L);
		if(bsStorelocRow==null){
			String msg = messageHelper.getAsFormat("common.zero.row.affected","bs_storeloc");
			throw new BusinessException(msg);
		}

		// Only a location with swh_loc_stat 2 can be cleared. For any other state, the error shows
		// the state's display name from columnMapHelper.
		if (2 != bsStorelocRow.getInt("swh_loc_stat"))
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1928",bsStorelocRow.getString("storeloc_code"),
					this.columnMapHelper.getColumnValueName("swh_loc_stat",bsStorelocRow.getInt("swh_loc_stat"))));

		DataRow updateRow = DataRowImpl.create();
		// Copies the current key and status values as old_ entries, the same shape forceDel builds
		// by hand. updateTable then gets both the prior and the new values.
		BsUtils.setOldColumnCodeAndValueFromRow(updateRow,bsStorelocRow,"org_code","store_code",
				"storeloc_code","swh_loc_stat","swh_errmsg");

		updateRow.setObject("swh_loc_stat", 1);
		updateRow.setNull("swh_errmsg");
		// The method is @MasterTransactional, so this update and the log insert below commit or
		// roll back together.
		this.masterDaoHelper.updateTable("bs_storeloc", updateRow);

		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type","m");
		logParams.setObject("log_data",updateRow);
		logParams.setString("doc_code", bsStorelocRow.getString("storeloc_code"));
		masterDaoHelper.insertImsLog(logParams);

		DataRow drReturn = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params,drReturn, "storeloc_code");
		// Returns the cleared location and its new state without reading the row again.
		drReturn.setInt("swh_loc_stat", 1);
		return drReturn;
	}

	/**
	 * 强制删除SWH任务
	 * 流程：当前swh_queue_inc
	 * （1）判断否已删除，已删除报错。
	 * （2）状态不在0、1、2时，不允许删除。
	 * （3）判断lpn是否存在，不存在直接标记删除wms_swh_queue记录；
	 * （4）lpn存在，调用wmsSaveSwhRelease
	 */
	public void forceDel(DataRow params) {
		checkHelper.checkParams(params, new String[]{"swh_queue_inc"}, 3L);

		// The queue row is looked up by swh_queue_inc alone.
		DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue",params,1L);

		long swhQueueInc=drSwhQueue.getLong("swh_queue_inc");

		//（1）判断否已删除，已删除报错。
		if ("y".equals(drSwhQueue.getString("is_del")))
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1009",swhQueueInc));

		//判断状态，只允许0、1、2状态删除
		int queueStatus=drSwhQueue.getInt("queue_status");
		// Only queue states 0, 1 and 2 can be force-deleted. Any other state is reported by its
		// display name.
		if(0 != queueStatus && 1 != queueStatus && 2 != queueStatus)
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1010",swhQueueInc,this.columnMapHelper.getColumnValueName("queue_status",queueStatus)));

		//判断lpn是否存在，不存在就直接标记删除wms_swh_queue，否则就调接口wmsSaveSwhRelease
		DataRow drLpnStock =checkHelper.checkData("bs_lpn_stock",drSwhQueue,0L);

		if(drLpnStock!=null){
			// Queue fields and LPN fields are merged into one row, because the release service
			// takes its LPNs as a ds_lpn table.
			DataRow innerLpnParams=DataRowImpl.create()
					.addAll(drSwhQueue,"swh_queue_inc","is_del","queue_status")
					.addAll(drLpnStock,"lpn_id","lpn","mtrl_code","lpn_lock_type","ref_lock_code");

			DataTable dsLpn =new DataTable();
			dsLpn.add((DataRowImpl)innerLpnParams);

			DataRow saveParams=new DataRowImpl();
			saveParams.setString("aorg_code",drSwhQueue.getString("org_code"));
			saveParams.setObject("ds_lpn",dsLpn);

			// When stock exists, the queue row is not updated here. The release service is given
			// the queue state and the LPN's lock fields instead.
			wmsSmartstoreUnLockCommonService.wmsSaveSwhRelease(saveParams);
		} else {
			// The old_ values are the row's current values, sent with the new is_del and
			// del_reason.
			DataRow updateSwhQueue=DataRowImpl.create()
					.setObject("old_swh_queue_inc",drSwhQueue.getObject("swh_queue_inc"))
					.setObject("old_is_del",drSwhQueue.getObject("is_del"))
					.setObject("old_del_reason",drSwhQueue.getObject("del_reason"))
					.setObject("is_del", "y");

			updateSwhQueue.setObject("del_reason",this.messageHelper.get("wms.msg.1504"));
			masterDaoHelper.updateTable("wms_swh_queue",updateSwhQueue);
		}
	}

	public DataTable getStorelocData(DataRow params) {
		checkHelper.checkParams(params, new String[]{"swh_dev_code", "org_code","swh_devlayer_no_list"}, 3L);

		List<DataRow> noList = (List<DataRow>) params.getObject("swh_devlayer_no_list", List.class);
		// An empty layer list returns an empty table and no query is run, which avoids an IN
		// clause with no values.
		if (noList.isEmpty()) return new DataTable();

		StringBuilder query=new StringBuilder();
		// The left joins keep locations that have no stock, with null lpn_id and lpn. A location
		// holding more than one stock row appears once per row. swh_info is selected as null so
		// compareStoreLoc has a column to fill.
		query.append("select b.global_id,b.store_code,bs_store.store_name,b.storeloc_code,b.swh_devlayer_no,b.swh_loc_no,c.mtrl_code,d.mtrl_name,d.mtrl_desc,c.lpn_id,c.lpn,c.lpn_qty,null swh_info,"+
			"b.swh_loc_stat,b.swh_errmsg,b.is_valid,b.created_by,b.updated_by,b.created_date,b.updated_date,vi_created_name.created_name,vi_updated_name.updated_name\n" +
			"from bs_swh_devlayer a \n" +
			"inner join bs_storeloc b on a.swh_dev_code=b.swh_dev_code and a.swh_devlayer_no=b.swh_devlayer_no \n" +
			"left join bs_lpn_stock c on b.org_code=c.org_code and b.store_code=c.store_code and b.storeloc_code=c.storeloc_code \n" +
			"left join bs_mtrl d on c.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n" +
			"left join bs_store on b.store_code = bs_store.store_code and b.org_code = bs_store.org_code\n"+
			"left join vi_created_name on b.created_by=vi_created_name.user_code \n" +
			"left join vi_updated_name on b.updated_by=vi_updated_name.user_code \n" +
			"where a.swh_dev_code=:swh_dev_code\n" +
			"and b.org_code=:org_code\n");
		query.append("and a.swh_devlayer_no in (:swh_devlayer_no_list)");

		DataTable dataTable=masterDaoHelper.select(query.toString(), params);

		return dataTable;
	}

	/**
	 * Throws wms.msg.1901 when the device row has an empty swhapi_url.
	 */
	private void checkBsSwhDevUrlAndKey(DataRow params){
		DataRow drSwhDev = checkHelper.checkData("bs_swh_dev",params,2569L);
		if (drSwhDev.existsAndIsEmpty("swhapi_url"))
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1901", drSwhDev.getString("swh_dev_code")));
	}
}
