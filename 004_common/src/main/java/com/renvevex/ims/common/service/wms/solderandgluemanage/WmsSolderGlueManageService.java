/*
 * Runs the barcode lifecycle of solder and glue materials: marking a barcode used up, giving it
 * back, freezing it back onto the shelf with a counted quantity, setting or cancelling a rewarm
 * timer, and a scheduled job that processes timers whose due time has passed. Most operations come
 * as a check method and a @MasterTransactional save method that share a working DataRow stored in
 * params under "row". The check fills that row with the stock record, material rows and stats, and
 * the save reads them back, so the check must run on the same params first. Freezing needs three
 * calls in order: disCheckFreezeScanLpn, disCheckFreezeScanNum, disposeSaveFreezeScanNum. Writes
 * go to bs_lpn_stock, wms_sruse, wms_sr_stats, wms_sr_timer, bs_queue and bs_mtrl_tran, with ims
 * log rows or bs_log events recording the changes.
 */
package com.renvevex.ims.common.service.wms.solderandgluemanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Relies on masterDaoHelper, checkHelper, messageHelper, uuidHelper and requestHelper, which are
 * not declared here and so come from BaseService. Rule failures are reported by throwing
 * BusinessException with a formatted message, and a thrown exception ends the operation.
 */
public class WmsSolderGlueManageService extends BaseService {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private BsService bsService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	/**
	 * Used by the expiry job and by disCheckWarmingScanLpn to run the rewarm rules for a barcode
	 * before anything is written.
	 */
	@Autowired
	private WmsReWarmService wmsReWarmService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private FormatHelper formatHelper;

	/**
	 * Row key for the server time. Each operation reads it once, so every record written by one
	 * save carries the same timestamp.
	 */
	private static final String SERVER_DATE_TIME = "server_date_time";// 服务器当前时间 Date

	private static final String TIMEING_CHAMBRIEREN_0 = "timeing_chambrieren_0";// DataTable 同物料同仓库的计时记录
	private static final String TIMEING_CHAMBRIEREN_1 = "timeing_chambrieren_1";// AtomicBoolean 当前条码是否已存在于计时记录中
	private static final String TIMEING_CHAMBRIEREN_2 = "timeing_chambrieren_2";// DataRow 当前条码的计时记录
	/**
	 * Read from params, not row, because the client sends it back. When it is absent or "n" and
	 * the barcode already has a timer, the check stops and asks. The prompt stores the key's own
	 * name as the value, which is not "n", so resending the same params lets the check go on.
	 */
	private static final String TIMEING_CHAMBRIEREN_3 = "timeing_chambrieren_3";// 是否已提示修改回温时间
	private static final String TIMEING_CHAMBRIEREN_4 = "timeing_chambrieren_4"; // AtomicInteger fifo_date 检查通过的记录数
	private static final String TIMEING_CHAMBRIEREN_3_MESSAGE = "timeing_chambrieren_3_message";// String 是否要弹窗
	/**
	 * Only the exact value "y" counts as confirmation. The check itself writes the key's name as
	 * the value, so the caller must replace it with "y" to confirm.
	 */
	private static final String CANCEL_TIMEING_CHAMBRIEREN_0 = "cancel_timeing_chambrieren_0";// String 是否要取消还温
	private static final String CANCEL_TIMEING_CHAMBRIEREN_0_MESSAGE = "cancel_timeing_chambrieren_0_message";
	/**
	 * Key for the bs_lpn_stock row found by the lookups. Nearly every later step reads it, so a
	 * lookup must run before them.
	 */
	private static final String BS_LPN_STOCK_HD = "bs_lpn_stock_hd";
	private static final String WMS_SR_STATS_HD = "wms_sr_stats_hd";
	private static final String BS_LPN_ATTR_HD = "bs_lpn_attr_hd";
	private static final String WMS_SR_TIMER_HD = "wms_sr_timer_hd";

	/**
	 * 回温到期自动撤销
	 *
	 */
	public DataRow wmsJobForSrLw() {
		// row only carries the query result. result gathers job exceptions and is what the job
		// returns.
		DataRow row = new DataRowImpl();
		DataRow result = new DataRowImpl();

		// 获取所有的wms_sr_timer满足条件
		wmsJobForSrLwGetAllData(row);
		// No due timers means an empty result and no work.
		if (row.notExistsOrIsEmpty("dts")) {
			return result;
		}
		DataTable dts = row.getObject("dts", DataTable.class);
		// Keyed by mtrl_code and org_code joined with no separator, for example "M1" and "O2" give
		// "M1O2". After one failure, the remaining due timers of that material and organization
		// are skipped for this run.
		Map<String, String> temp = new HashMap<>(16);

		// Each timer runs inside its own try, so one failing barcode is logged and recorded while
		// the loop continues with the next row.
		dts.forEach(b -> { // 遍历数据
			try {
				// 同一物料编码+组织编码已处理失败的跳过
				if (temp.containsKey(b.getString("mtrl_code") + b.getString("org_code"))) {
					return;
				}
				// Built from the joined timer row. The barcode text from bs_lpn_stock goes in as
				// lpn_qrcode, and the timer's hw_stat is passed through.
				DataRow in = new DataRowImpl();
				in.setObject("org_code", b.getObject("org_code"));
				in.setObject("store_code", b.getObject("store_code"));
				in.setObject("lpn_qrcode", b.getObject("lpn"));
				in.setObject("hw_stat", b.getObject("hw_stat"));
				in.setObject("check_freeze_fifo", "n");
				in.setString("wms_sg_check_user_mtrl_power", "y");
				in.setObject("check_freeze_fifo", "n");
				// The check and the save get the same in row, so anything the check stores in it
				// is available to the save.
				wmsReWarmService.checkReWarmDataByLpn(in);
				// The original timer row is handed to the save as up_data, together with the job
				// marker.
				in.setObject("up_data", b); // old_data
				in.setObject("job", "y");
				wmsReWarmService.saveReWarmDataByLpnJob(in);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// Logs the failure and also records it in the returned result, so the job caller
				// can see which barcodes failed.
				checkHelper.addJobException(result, e);
				temp.put(b.getString("mtrl_code") + b.getString("org_code"), "y");
			}
		});

		return result;
	}

	/**
	 * 先进行解包操作
	 *
	 */
	public void disCheckUseUpScanLpn(DataRow params) {
		// A fresh row is attached to params before any check, and disposeSaveUseUpScanLpn later
		// reads the stock and material data from it. The order matters: the QR code is resolved to
		// a barcode before the stock lookup uses it, and the state check needs the stock row.
		DataRow row = new DataRowImpl();
		params.setObject("row", row);
		// 检查必要参数是否存在，校验物料&库存&条码状态
		disCheckUnpackLpnParams(params);

		// 检查查询lpn流水号是否正确
		checkStepScanLpn(params);

		// --检查 库存
		disCheckLpnBsLpnStock(params, row);

		// -- 检查 物料
		disCheckUseUpScanLpnBsMtrl(params, row);

		// -- 物料条码状态检查
		disCheckUseUpScanLpnBsLpnStock(params, row);

	}

	/**
	 * 保存解包的数据
	 *
	 */
	@MasterTransactional
	public void disposeSaveUseUpScanLpn(DataRow params) {
		// 检查必要参数
		disposeSaveUseUpScanLpnParams(params);
		// The row built by disCheckUseUpScanLpn. The parameter check above requires "row" to be
		// present.
		DataRow row = params.getObject("row", DataRow.class);
		// Taken from the database server, not the JVM clock, and stored on row for the stats
		// minute calculation.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		row.setDate(SERVER_DATE_TIME, serverDateTime);

		// 物料条码状态变更为“10-已使用完毕”，并且标记使用完毕
		disposeSaveUseUpBsLpnStock(params, row);

		// Wms_sruse 新增该条码数据
		disposeSaveUseUpAddWmsSruse(params, row);

		// 根据回温记录表操作（根据物料、条码查询记录表，存在则修改回温打开时间和回温累计分钟）
		disposeSaveUseUpWmsSrStats(params, row);

		// BS_LOG增加日志
		disposeSaveUseUpLpnAddBsLog(params, row);
	}

	/**
	 * 查询条码
	 */
	public void getResultLpnMtrlData(DataRow params) {
		// Does not resolve the QR code: lpn_qrcode is looked up directly as a barcode. The row
		// stays local until the end, so a failed lookup leaves params untouched.
		DataRow row = new DataRowImpl();
		// 检查必要参数是否存在
		disCheckUnpackLpnParams(params);

		// Throws when no matching stock exists, so bsLpnStock below is not null.
		getBsLpnStock(params, row);
		// -- 查询物料
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mtrl");
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setLong("check_type", 9L);
		// The material row supplies only the name and description copied into the result.
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("lpn", bsLpnStock.getObject("lpn"));
		row.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		row.setObject("store_code", bsLpnStock.getObject("store_code"));
		row.setObject("mtrl_name", dataRow.getObject("mtrl_name"));
		row.setObject("mtrl_desc", dataRow.getObject("mtrl_desc"));
		// Replaces any earlier "row" in params with this display row.
		params.setObject("row", row);
	}

	/**
	 * 回收条码检查
	 */
	public void disCheckGiveBackScanLpn(DataRow params) {
		// Same shared-row setup as the use-up check, but the state check allows only states 7 and
		// 9, and the check also enforces the allowed thaw time.
		DataRow row = new DataRowImpl();
		params.setObject("row", row);

		// Set before the checks because disCheckGiveBackLpnDate measures the open session up to
		// this time.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		row.setDate(SERVER_DATE_TIME, serverDateTime);
		// 检查必要参数是否存在，校验物料&库存&条码状态
		disCheckUnpackLpnParams(params);

		// 检查查询lpn流水号是否正确
		checkStepScanLpn(params);

		// *回收条码检查库存
		disCheckGiveBackScanLpnBsLpnStock(params, row);

		// -- 检查 物料
		disCheckUseUpScanLpnBsMtrl(params, row);

		// -- 条码状态检查
		disCheckGiveBackLpnState(params, row);

		// -- 累计解冻时间检查
		disCheckGiveBackLpnDate(params, row);

	}

	/**
	 * 保存回收条码
	 */
	@MasterTransactional
	public void disposeSaveGiveBackScanLpn(DataRow params) {
		// 检查必要参数
		disposeSaveGiveBackScanLpnParams(params);
		// Carries the stock row and the stats row loaded by disCheckGiveBackScanLpn.
		DataRow row = params.getObject("row", DataRow.class);
		// Stored on row so the closed thaw session in wms_sr_stats ends at this time.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		row.setDate(SERVER_DATE_TIME, serverDateTime);

		// *物料库存条码状态更改为“11-已回收待使用”
		disposeSaveGiveBackBsLpnStock(params, row);

		// wms_sruse 增加记录
		disposeSaveGiveBackAddWmsSruse(params, row);

		// 根据回温记录表操作（根据物料、条码查询记录表，存在则修改回温打开时间和回温累计分钟）
		disposeSaveGiveBackWmsSrStats(params, row);

		// BS_LOG增加日志
		disposeSaveGiveBackAddBsLog(params, row);

	}

	/**
	 * 扫码后进行检查冻存
	 *
	 */
	public void disCheckFreezeScanLpn(DataRow params) {
		// An existing row is reused, so values a caller placed in it stay available to the later
		// freeze steps.
		if (params.notExistsOrIsEmpty("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
		DataRow row = params.getObject("row", DataRow.class);
		// Used by disCheckGiveBackLpnDateFreeze to add the open session minutes to the stored thaw
		// total.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		row.setDate(SERVER_DATE_TIME, serverDateTime);

		// -- 检查必要参数
		disCheckUnpackLpnParams(params);

		// 检查查询lpn流水号是否正确
		checkStepScanLpn(params);

		// *检查库存及盘点锁定
		disCheckFreezeBsLpnStock(params, row);

		// -- 检查 物料
		disCheckUseUpScanLpnBsMtrl(params, row);

		// -- 条码状态检查
		disCheckFreezeLpnState(params, row);

		// -- 累计解冻超时检查
		disCheckGiveBackLpnDateFreeze(params, row);
		// 未设置专冻时间（temp_dpart <= 0）则直接上架，不做后续检查
		DataRow bsMtrlSr = row.getObject("bs_mtrl_sr_hd", DataRow.class);
		// bs_mtrl_sr_hd was stored by disCheckGiveBackLpnDateFreeze just above. With temp_dpart 0
		// or negative, the rewarm count limit and the store permission check are both skipped.
		if (bsMtrlSr.getNumeric("temp_dpart").compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		// -- 判断存在专属冻存 检查次数
		disCheckFreezeWmsSrStatsHwNums(params, row);

		// -- 检查用户仓库权限
		disCheckFreezeBsCheckUserStorePower(params, row);

	}

	/**
	 * 检查冻存数量
	 */
	public void disCheckFreezeScanNum(DataRow params) {
		// 检查页面输入条码数量参数
		disCheckFreezeScanNumParams(params);
		// disCheckFreezeScanNumParams creates an empty row when none is passed. The save still
		// needs mtrl_hd and the stats entries, which only disCheckFreezeScanLpn stores, so that
		// scan check must run first on the same params.
		DataRow row = params.getObject("row", DataRow.class);

		// Reloads the stock row, which overwrites the one stored by the scan check. It also
		// resolves nothing, so lpn_qrcode must already hold the barcode.
		getBsLpnStock(params, row);
		// * 判断用户输入的数量是否大于条码初始数量乘以策略 bsp099
		disCheckFreezeScanNumStrategy(params, row);

		// 获取条码属性
		disCheckFreezeScanNumBsLpnAttr(params, row);

	}

	/**
	 * 保存冻存上架
	 */
	@MasterTransactional
	public void disposeSaveFreezeScanNum(DataRow params) {

		// 检查页面输入条码数量参数
		disposeSaveFreezeScanNumParams(params);
		// Holds the stock row, mtrl_hd, the stats entries and the barcode attribute row from the
		// checks.
		DataRow row = params.getObject("row", DataRow.class);
		// One timestamp shared by the sruse start time, the queue transaction date and the stats
		// minute calculation.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		row.setDate(SERVER_DATE_TIME, serverDateTime);

		// *保存条码库存
		disSaveFreezeScanNumBsLpnStock(params, row);

		// *增加 wms_sruse 记录
		disSaveFreezeScanNumAddWmsSruse(params, row);

		// *保存或者增加回温记录表
		disSaveFreezeScanNumWmsSrStats(params, row);

		// 插入队列表
		disSaveFreezeScanNumBsQueue(params, row);

		// 插入物料事务
		disSaveFreezeScanNumBsMtrlTran(params, row);

		// 插入日志
		disSaveFreezeScanNumAddBsLog(params, row);
	}

	/**
	 * 检验日期-- 还温/解冻
	 *
	 */
	public void disCheckWarmingScanOraCode(DataRow params) {
		// 检测参数
		disCheckWarmingScanOraCodeParams(params);
		// This row is local and not attached to params. The method only checks the date, so
		// nothing from it reaches a save.
		DataRow row = new DataRowImpl();
		/*
		 * -- 日期对比 回温时间不可小于等于当前时间
		 */
		row.setDate(SERVER_DATE_TIME, masterDaoHelper.getServerDateTime());
		// Throws unless timing_date is strictly later than the server time.
		disCheckWarmingDateContrast(params, row);

	}

	/**
	 * 扫码设置回温计时前的检查：条码、回温时间、同物料计时记录及冷却时间
	 *
	 */
	public void disCheckWarmingScanLpn(DataRow params) {
		// 检查参数
		disCheckWarmingParams(params);

		// Always a new row, so a row from an earlier call is dropped. disposeSaveWarmingScanLpn
		// reads the stock row and the timer row stored here.
		DataRow row = new DataRowImpl();
		params.setObject("row", row);
		// Read by disCheckWarmingDateContrast a few steps below.
		row.setDate(SERVER_DATE_TIME, masterDaoHelper.getServerDateTime());
		// 检查条码是否正确
		checkStepScanLpn(params);

		// 检查条码
		getBsLpnStock(params, row);

		// -- 时间策略检查 wms_sg_check_user_mtrl_power
		DataRow in = new DataRowImpl();
		// The store code comes from the stock row just loaded, not from the request.
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn_qrcode", params.getObject("lpn_qrcode"));
		in.setObject("check_freeze_fifo", "n");
		in.setObject("store_code", row.getObject(BS_LPN_STOCK_HD, DataRow.class).getObject("store_code"));
		in.setString("wms_sg_check_user_mtrl_power", "y");
		// Runs the shared rewarm rules with the user material permission switch set. An exception
		// here stops the check before any timer rules run.
		wmsReWarmService.checkReWarmDataByLpn(in);

		// *回温时间（日期、时间）不能小于等于当前日期、时间
		disCheckWarmingDateContrast(params, row);

		// *同物料同仓库的计时记录
		disCheckWarmingMtrlRecord(params, row);

		// 取得当前条码的计时记录
		disCheckWarmingScanLpnWmsSrTimer(params, row);
		// Active timers (hw_stat 1) of the same organization, material and store. The list can
		// include this barcode's own timer.
		DataTable tcResults = row.getObject(TIMEING_CHAMBRIEREN_0, DataTable.class);
		// With no other timer to compare against, only the cooling time rule applies.
		if (tcResults.isEmpty()) {
			disCkWarmingLpnOrMtrlFzTime(params, row);
			return;
		}
		// 当前条码是否已在计时记录中
		disCheckWarmingMtrlRecordLpn(params, row);
		// Set by disCheckWarmingMtrlRecordLpn just above. TIMEING_CHAMBRIEREN_2 then holds the
		// matching timer.
		AtomicBoolean flag = row.getObject(TIMEING_CHAMBRIEREN_1, AtomicBoolean.class);
		// An existing timer that is not yet confirmed ends the check with an error or a prompt,
		// and the FIFO comparisons run only after confirmation.
		if (flag.get()
				&& (params.notExists(TIMEING_CHAMBRIEREN_3) || "n".equals(params.getString(TIMEING_CHAMBRIEREN_3)))) {
			// 已存在且未确认修改：检查回温时间是否相同，并提示是否修改
			disCheckWarmingLpnTimeEq(params, row);
			return;
		}
		// **是否影响fifo_date
		AtomicInteger resultTempSum = new AtomicInteger(0);
		// Shared by both FIFO loops, which add one for each timer that passes.
		row.setObject(TIMEING_CHAMBRIEREN_4, resultTempSum);
		// 日期小于
		disCheckWarmingLpnFifoDateLt(params, row);
		// 日期大于
		disCheckWarmingLpnFifoDateGt(params, row);
		// The cooling check runs last, after the FIFO rules pass.
		disCkWarmingLpnOrMtrlFzTime(params, row);
	}

	/**
	 * 保存同步计时器and insert or update_wms_sr_timer
	 *
	 */
	@MasterTransactional
	public void disposeSaveWarmingScanLpn(DataRow params) {
		// 检查参数
		disposeSaveWarmingScanLpnParams(params);
		// Row from disCheckWarmingScanLpn, which stored the stock row and this barcode's active
		// timer, or null if it has none.
		DataRow row = params.getObject("row", DataRow.class);

		// **更新或者插入wms_sr_timer
		disposeSaveWarmingWmsSrTimer(params, row);
	}

	/**
	 * 还温解冻 条码取消计时，
	 *
	 */
	public void disCheckWarmingOffScanLpn(DataRow params) {
		// The row is attached to params because disSaveWarmingOffScanLpn needs the stock row and
		// the active timer stored here.
		DataRow row = new DataRowImpl();
		params.setObject("row", row);

		// Set for consistency with the other checks. The cancel path does no time calculation.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		row.setDate(SERVER_DATE_TIME, serverDateTime);
		// 检查必要参数是否存在，校验物料&库存&条码状态
		disCheckUnpackLpnParams(params);

		// 检查查询lpn流水号是否正确
		checkStepScanLpn(params);

		// *检查库存
		disCheckLpnBsLpnStock(params, row);

		// -- 检查 物料
		disCheckUseUpScanLpnBsMtrl(params, row);

		// -- 选择查询条码
		disCheckWarmingOffWmsSrTimer(params, row);

		// 查询计时中的记录并存储
		disCheckWarmingOffScanLpnSaveWmsSrTimer(params, row);
	}

	/**
	 * 还温解冻 条码取消计时
	 *
	 */
	@MasterTransactional
	public void disSaveWarmingOffScanLpn(DataRow params) {
		// 检查参数
		disSaveWarmingOffScanLpnParams(params);
		// Holds the stock row and the active timer found by the check.
		DataRow row = params.getObject("row", DataRow.class);

		// Throws when the barcode has no active timer, so a cancel with nothing to delete fails.
		disSaveWarmingOffDel(params, row);
	}

	/**
	 * 检查组织
	 *
	 */
	public void checkOrg(DataRow params) {
		// Validates org_code against ims_org.
		checkStepOrgCode(params);
	}

	/**
	 * Requires the shared row as well, so the cancel check must have run on these params.
	 */
	private void disSaveWarmingOffScanLpnParams(DataRow params) {

		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode", "row" }, 3L);

	}

	/**
	 * Stores the active timer of the barcode, or null, under WMS_SR_TIMER_HD for the cancel save
	 * to delete.
	 */
	private void disCheckWarmingOffScanLpnSaveWmsSrTimer(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		// The bind names carry the old_ prefix. The values are the barcode id, the organization
		// and hw_stat 1.
		String sql = "select sr_timer_id,hw_stat  from wms_sr_timer " + "where org_code =:old_org_code and lpn_id =:old_lpn_id and hw_stat=:old_hw_stat ";

		DataRow inSql = new DataRowImpl();
		inSql.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		inSql.setObject("old_org_code", params.getObject("org_code"));
		inSql.setObject("old_hw_stat", 1);

		// selectOne returns at most one row, and null when the barcode has no active timer.
		DataRow dataRow = masterDaoHelper.selectOne(sql, inSql);
		row.setObject(WMS_SR_TIMER_HD, dataRow);
	}

	private void disposeSaveWarmingScanLpnParams(DataRow params) {

		checkHelper.checkParams(params,
				new String[] { "org_code", "timing_date", "lpn_qrcode", "row" },
				3L
		);
	}

	/**
	 * Same lookup as for cancelling, but it also reads hw_pre_date, which the save sends as
	 * old_hw_pre_date when it updates the timer.
	 */
	private void disCheckWarmingScanLpnWmsSrTimer(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		String sql = "select sr_timer_id,hw_stat,hw_pre_date  from wms_sr_timer "
				+ "where org_code =:old_org_code and lpn_id =:old_lpn_id and hw_stat=:old_hw_stat ";

		DataRow inSql = new DataRowImpl();
		inSql.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		inSql.setObject("old_org_code", params.getObject("org_code"));
		inSql.setObject("old_hw_stat", 1);

		// A null result makes disposeSaveWarmingWmsSrTimer insert a new timer instead of updating
		// one.
		DataRow dataRow = masterDaoHelper.selectOne(sql, inSql);
		row.setObject(WMS_SR_TIMER_HD, dataRow);

	}

	/**
	 * scan_num is checked again here because the save writes it as the new barcode quantity.
	 */
	private void disposeSaveFreezeScanNumParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode", "scan_num", "row" },
				3L);

	}

	/**
	 * The whole stock row is passed as the bind parameters, so :lpn_id takes its lpn_id. When no
	 * type 1 attribute exists the row is null, and the queue insert then uses an empty rma_code.
	 */
	private void disCheckFreezeScanNumBsLpnAttr(DataRow params, DataRow row) {
		DataRow lpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		String sqlBsLpnAttr = "select lpnattr_value  from bs_lpn_attr where lpn_id =:lpn_id" + " and lpnattr_type = 1";
		// 获取条码属性表
		DataRow dataAttrRow = masterDaoHelper.selectOne(sqlBsLpnAttr, lpnStock);
		row.setObject(BS_LPN_ATTR_HD, dataAttrRow);

	}

	/**
	 * Requires the shared row, so disCheckGiveBackScanLpn must have run on the same params.
	 */
	private void disposeSaveGiveBackScanLpnParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode", "row" },
				3L);
	}

	/**
	 * Requires the shared row, so disCheckUseUpScanLpn must have run on the same params.
	 */
	private void disposeSaveUseUpScanLpnParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode", "row" },
				3L);
	}

	/**
	 * Selects active timers whose due time hw_pre_date is at or before the server time, newest
	 * fifo_date first. The left join keeps timers without a stock row, and their lpn is then null.
	 */
	private void wmsJobForSrLwGetAllData(DataRow row) {
		String sql = " select timer.sr_timer_id, timer.org_code, timer.lpn_id, timer.mtrl_code, timer.store_code,\n"
				+ " timer.hw_stat, timer.hw_pre_date,bls.lpn  \n" + " from wms_sr_timer timer\n"
				+ " left join bs_lpn_stock bls on bls.org_code = timer.org_code\n"
				+ " and bls.lpn_id = timer.lpn_id \n" + " where hw_stat = 1 and hw_pre_date <=:current_date order by bls.fifo_date desc ";

		DataRow temp = new DataRowImpl();
		temp.setDate("current_date", masterDaoHelper.getServerDateTime());

		// At most 50 timers per run, so a larger backlog is handled over later runs.
		DataTable dts = masterDaoHelper.selectTop(sql, temp, 50);
		row.setObject("dts", dts);
	}

	/**
	 * Deletes the active timer found by the check and logs the delete criteria.
	 */
	private void disSaveWarmingOffDel(DataRow params, DataRow row) {

		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow dataRow = row.getObject(WMS_SR_TIMER_HD, DataRow.class); // sr_timer_id
		// No active timer, even though the check passed (for example when the latest timer row was
		// not hw_stat 1): reported as "no timer set".
		if (null == dataRow) {
			// 条码未设置任何计时
			String message = messageHelper.getAsFormat("wms.msg.0392", new Object[] { bsLpnStock.getObject("lpn") });
			throw new BusinessException(message);
		}

		// The delete names the timer id, barcode id, organization and hw_stat 1 under old_ keys,
		// the same form used by the other updates here.
		DataRow del = new DataRowImpl();

		del.setObject("old_sr_timer_id", dataRow.getObject("sr_timer_id"));
		del.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		del.setObject("old_org_code", params.getObject("org_code"));
		del.setObject("old_hw_stat", 1);
		masterDaoHelper.deleteTable("wms_sr_timer", del);

		// The ims log stores the delete row as JSON with type "d", keyed by the barcode text.
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "d");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(del));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * Takes the barcode's most recently created timer whatever its status. No timer raises 0392,
	 * hw_stat 2 raises a not-operable message, and otherwise the method asks for confirmation
	 * unless it was already given.
	 */
	private void disCheckWarmingOffWmsSrTimer(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		String sql = "select sr_timer_id,hw_stat from wms_sr_timer " + "where org_code =:org_code and lpn_id =:lpn_id "
				+ " order by created_date desc ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		if (null == dataRow) {
			// 条码未设置任何计时
			String message = messageHelper.getAsFormat("wms.msg.0392", new Object[] { bsLpnStock.getObject("lpn") });
			throw new BusinessException(message);
		}
		// Copies hw_stat into the stock row so the not-operable message can name the status value
		// before the throw.
		if (2 == dataRow.getInt("hw_stat")) {
			bsLpnStock.addAll(dataRow, new String[] { "hw_stat" });
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStock, "lpn", "hw_stat"));
		}
		// 已确认取消时直接通过，否则返回确认提示
		if (params.exists(CANCEL_TIMEING_CHAMBRIEREN_0)) {
			if ("y".equals(params.getString(CANCEL_TIMEING_CHAMBRIEREN_0))) {
				return;
			}
		}
		// Sets the prompt flag and the message, then returns normally rather than throwing. The
		// caller must show the message and call again with the flag set to "y".
		String message = messageHelper.getAsFormat("wms.msg.0393", new Object[] { bsLpnStock.getObject("lpn") });
		params.setObject(CANCEL_TIMEING_CHAMBRIEREN_0, CANCEL_TIMEING_CHAMBRIEREN_0);
		params.setObject(CANCEL_TIMEING_CHAMBRIEREN_0_MESSAGE, message);
	}

	/**
	 * A null timer row means insert, anything else means update. Both paths write an ims log row
	 * keyed by the barcode.
	 */
	private void disposeSaveWarmingWmsSrTimer(DataRow params, DataRow row) {

		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow dataRow = row.getObject(WMS_SR_TIMER_HD, DataRow.class); // sr_timer_id
		DataRow logRow = DataRowImpl.create();
		// A new timer starts as active (hw_stat 1), due at the requested timing_date, with the
		// barcode's material and store.
		if (null == dataRow) {
			DataRow addTimer = new DataRowImpl();
			// The new timer id comes from uuidHelper.
			addTimer.setObject("sr_timer_id", uuidHelper.next());
			addTimer.setObject("org_code", params.getObject("org_code"));
			addTimer.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
			addTimer.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
			addTimer.setObject("store_code", bsLpnStock.getObject("store_code"));
			addTimer.setObject("hw_stat", 1);
			addTimer.setObject("hw_pre_date", params.getObject("timing_date"));
			masterDaoHelper.insertTable("wms_sr_timer", addTimer);

			logRow.setObject("log_type", "a");
			logRow.setObject("log_data", CoreUtils.objectToJsonBytes(addTimer));
		} else {
			DataRow upTimer = new DataRowImpl();
			upTimer.setObject("old_sr_timer_id", dataRow.getObject("sr_timer_id"));
			// The update names the timer by id together with the due time read during the check,
			// and changes only hw_pre_date.
			upTimer.setObject("old_hw_pre_date", dataRow.getObject("hw_pre_date"));
			upTimer.setObject("hw_pre_date", params.getObject("timing_date"));
			masterDaoHelper.updateTable("wms_sr_timer", upTimer);

			logRow.setObject("log_type", "m");
			logRow.setObject("log_data", CoreUtils.objectToJsonBytes(upTimer));
		}
		// Shared by both branches; log_type is "a" for the insert and "m" for the update.
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * Only organization and timing date are required: this date-only check does not look at a
	 * barcode.
	 */
	private void disCheckWarmingScanOraCodeParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "timing_date" },
				3L);
	}

	/**
	 * Applies only when the barcode is in state 8 and the material's cool_dpart is above zero. The
	 * requested rewarm time must then be at least cool_dpart minutes after the start of the latest
	 * state 8 wms_sruse record.
	 */
	private void disCkWarmingLpnOrMtrlFzTime(DataRow params, DataRow row) {
		// 判断出该条码为冻存中时，检测冷却时间是否已满足
		DataRow bsLpnStockHd = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		int spStat = bsLpnStockHd.getInt("sp_stat");
		String mtrlCode = bsLpnStockHd.getString("mtrl_code");// 获取到物料编码

		// -- 检查是否存在物料专冻，并获取
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mtrl_sr");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtrl_code", mtrlCode);
		in.setLong("check_type", 9L);

		// Throws when the bs_mtrl_sr row is missing, so cool_dpart is read from an existing row.
		DataRow dataRow = checkHelper.checkData(in); // 物料
		BigDecimal coolDpart = dataRow.getNumeric("cool_dpart");// 冷却分钟

		// -- 判断条码状态是（8-冻存中）和存在冷却分钟
		if (8 == spStat && coolDpart.compareTo(BigDecimal.ZERO) == 1) {
			// -- 计算距冻存开始的时间，和物料 专冻 中的冷却分钟比较，不可小于冷却分钟
			Date timingDate = params.getDate("timing_date");// 填写的回温时间
			// 通过条码查询最近的冻存记录，并提取开始时间
			String sql = "select sruse_id,sr_sdate  from wms_sruse" + " where org_code =:org_code \n"
					+ " and lpn_id =:lpn_id and sr_stat =:sr_stat order by created_date desc";
			DataRow inParam = new DataRowImpl();
			inParam.setObject("org_code", params.getObject("org_code"));
			inParam.setObject("lpn_id", bsLpnStockHd.getObject("lpn_id"));
			inParam.setObject("sr_stat", 8);
			// Orders by created_date descending, so the most recent freeze record gives the start
			// time.
			DataRow wmsSruseRow = masterDaoHelper.selectOne(sql, inParam);

			// State 8 with no freeze history cannot be measured, so it is rejected, with the
			// display name of sp_stat in the message.
			if (null == wmsSruseRow) {
				// 该条码没有冻存记录
				String value = columnMapHelper.getColumnValueName("sp_stat", bsLpnStockHd.getInt("sp_stat"));
				String message = messageHelper.getAsFormat("wms.msg.0389", new Object[] { bsLpnStockHd.getObject("lpn"), value });
				throw new BusinessException(message);
			}

			Date srSdate = wmsSruseRow.getDate("sr_sdate");// 冻存开始时间
			// 比较时间,毫秒数
			long t = timingDate.getTime() - srSdate.getTime();

			// Keeps the raw millisecond gap for the message, because coolDpart is rescaled below.
			BigDecimal temp = BigDecimal.valueOf(t);
			// Converts minutes to milliseconds. For example cool_dpart 30 gives 30 × 60 × 1000 =
			// 1,800,000 ms.
			coolDpart = NumberUtils.multiply(coolDpart, 60);
			coolDpart = NumberUtils.multiply(coolDpart, 1000);

			// A freeze start at 10:00 with a rewarm time of 10:20 gives 1,200,000 ms, which is
			// less than 1,800,000, so the check fails.
			if (NumberUtils.less(BigDecimal.valueOf(t), coolDpart)) {
				// 当 时间 没有达到 物料规定的冷却分钟时间，需要返回报错结果
				long l = NumberUtils.divide(coolDpart, 1000).longValue(); // 秒数
				String s = BsUtils.convertToHourMinutesSecond(l);
				String s2 = BsUtils.convertToHourMinutesSecond(NumberUtils.divide(temp, 1000).longValue());// 时分秒，时间
				String message = messageHelper.getAsFormat("wms.msg.0388", new Object[] { bsLpnStockHd.getObject("lpn"), s2, s });
				throw new BusinessException(message);
			}
		}
	}

	/**
	 * FIFO rule for timers due after the requested time: this barcode's fifo_date must not be
	 * later than the fifo_date of those barcodes.
	 */
	private void disCheckWarmingLpnFifoDateGt(DataRow params, DataRow row) {
		DataTable tcResults = row.getObject(TIMEING_CHAMBRIEREN_0, DataTable.class);
		Date timingDate = params.getDate("timing_date");
		tcResults.forEach(b -> {
			Date hwPreDate = b.getDate("hw_pre_date");// 记录中存在的回温时间
			// An equal due time matches neither this loop nor the Lt loop, so such a timer is
			// never compared.
			if (hwPreDate.getTime() > timingDate.getTime()) {
				disCheckWarmingLpnFifoDateGtDispose(hwPreDate, row, b);
			}
		});

	}

	/**
	 * Loads the stock row of the other barcode by its lpn_id. For example, another timer due at
	 * 14:00, a request for 12:00, fifo_date on day 5 for the other barcode and day 7 for this one
	 * means 7 > 5, so 0387 is raised.
	 */
	private void disCheckWarmingLpnFifoDateGtDispose(Date hwPreDate, DataRow row, DataRow b) {
		// 通过条码匹配bs_lpn_stock
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", b.getObject("org_code"));
		in.setObject("lpn_id", b.getObject("lpn_id"));
		in.setLong("check_type", 1L);

		// Throws when that barcode's stock row no longer exists.
		DataRow dataRow = checkHelper.checkData(in); // 记录中的条码信息

		DataRow bsLpnStockHd = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		Date fifoDate = dataRow.getDate("fifo_date");

		// Comparison is impossible without the other barcode's FIFO date, so it is reported as
		// empty.
		if (null == fifoDate) {
			// 记录中条码的fifo_date为空
			String message = messageHelper.getAsFormat("wms.msg.0391",
					new Object[] { dataRow.getObject("lpn"), messageHelper.getColumn("fifo_date"), "空" });
			throw new BusinessException(message);
		}
		// Equal FIFO dates pass.
		if (bsLpnStockHd.getDate("fifo_date").getTime() > fifoDate.getTime()) {
			// 当前条码FIFO时间晚于回温时间更晚的记录条码，违反先进先出
			String mtrlCode = b.getString("mtrl_code");
			String value = formatHelper.formatDateTime(hwPreDate);
			String message = messageHelper.getAsFormat("wms.msg.0387",
					new Object[] { mtrlCode, value });
			throw new BusinessException(message);
		}

		// The counter exists because disCheckWarmingScanLpn put it on row before calling this
		// loop.
		AtomicInteger resultTempSum = row.getObject(TIMEING_CHAMBRIEREN_4, AtomicInteger.class);
		resultTempSum.incrementAndGet();

	}

	/**
	 * Mirror rule for timers due before the requested time: this barcode's fifo_date must not be
	 * earlier than theirs.
	 */
	private void disCheckWarmingLpnFifoDateLt(DataRow params, DataRow row) {
		DataTable tcResults = row.getObject(TIMEING_CHAMBRIEREN_0, DataTable.class);
		Date timingDate = params.getDate("timing_date");
		tcResults.forEach(b -> {
			Date hwPreDate = b.getDate("hw_pre_date");// 记录中存在的回温时间
			if (hwPreDate.getTime() < timingDate.getTime()) {
				disCheckWarmingLpnFifoDateLtDispose(hwPreDate, row, b);
			}
		});

	}

	/**
	 * Same lookup as the Gt case. For example, another timer due at 10:00, a request for 12:00,
	 * the other barcode's fifo_date on day 5 and this one's on day 3 means 3 < 5, so 0386 is
	 * raised.
	 */
	private void disCheckWarmingLpnFifoDateLtDispose(Date hwPreDate, DataRow row, DataRow b) {
		// 通过条码匹配bs_lpn_stock
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", b.getObject("org_code"));
		in.setObject("lpn_id", b.getObject("lpn_id"));
		in.setLong("check_type", 1L);

		DataRow dataRow = checkHelper.checkData(in); // 记录中的条码信息

		DataRow bsLpnStockHd = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		Date fifoDate = dataRow.getDate("fifo_date");

		if (null == fifoDate) {
			// 记录中条码的fifo_date为空
			String message = messageHelper.getAsFormat("wms.msg.0391",
					new Object[] { dataRow.getObject("lpn"), messageHelper.getColumn("fifo_date"), "空" });
			throw new BusinessException(message);
		}
		// Equal FIFO dates pass. Unlike the Gt message, this message also names the store code.
		if (bsLpnStockHd.getDate("fifo_date").getTime() < fifoDate.getTime()) {
			// 当前条码FIFO时间早于回温时间更早的记录条码，违反先进先出
			String mtrlCode = b.getString("mtrl_code");
			String storeCode = b.getString("store_code");

			String value = formatHelper.formatDateTime(hwPreDate);
			String message = messageHelper.getAsFormat("wms.msg.0386", new Object[] { mtrlCode, storeCode,
					value });
			throw new BusinessException(message);
		}

		// Counts this timer as passed, the same way the Gt loop does.
		AtomicInteger resultTempSum = row.getObject(TIMEING_CHAMBRIEREN_4, AtomicInteger.class);
		resultTempSum.incrementAndGet();

	}

	/**
	 * Runs only when this barcode already has an active timer. The same due time is an error, and
	 * a different one sets the prompt flag and a message showing the current due time.
	 */
	private void disCheckWarmingLpnTimeEq(DataRow params, DataRow row) {
		// 当前条码已有计时记录
		DataRow dataRow = row.getObject(TIMEING_CHAMBRIEREN_2, DataRow.class);
		DataRow bsLpnStockHd = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		Date hwPreDate = dataRow.getDate("hw_pre_date");// 记录中存在的回温时间
		Date timingDate = params.getDate("timing_date");// 填写的回温时间

		// Compared to the millisecond, so times that differ only in seconds count as different.
		if (hwPreDate.getTime() == timingDate.getTime()) {
			String dateValue = formatHelper.formatDateTime(timingDate);
			// 同条码同回温时间的记录已存在
			String message = messageHelper.getAsFormat("wms.msg.0385", new Object[] { params.getString("lpn_qrcode"), dateValue });
			throw new BusinessException(message);
		}
		// Marks the prompt in params. The method returns without error, and the client must
		// confirm and call again.
		params.setObject(TIMEING_CHAMBRIEREN_3, TIMEING_CHAMBRIEREN_3);
		String dateValue = formatHelper.formatDateTime(hwPreDate);

		// 提示是否需要修改回温时间
		String message = messageHelper.getAsFormat("wms.msg.0390", new Object[] { bsLpnStockHd.getObject("lpn"), dateValue });
		params.setObject(TIMEING_CHAMBRIEREN_3_MESSAGE, message);
	}

	/**
	 * Scans the same-material timers for this barcode's id. If more than one matches, the last
	 * match is the one stored under TIMEING_CHAMBRIEREN_2.
	 */
	private void disCheckWarmingMtrlRecordLpn(DataRow params, DataRow row) {
		DataTable tcResults = row.getObject(TIMEING_CHAMBRIEREN_0, DataTable.class);
		DataRow bsLpnStockHd = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		String lpnId = bsLpnStockHd.getString("lpn_id");

		// The AtomicBoolean lets the lambda record a match, and it is then stored on row for the
		// caller.
		AtomicBoolean flag = new AtomicBoolean(false);

		tcResults.forEach(b -> {
			if (lpnId.equals(b.getString("lpn_id"))) {
				row.setObject(TIMEING_CHAMBRIEREN_2, b);
				flag.set(true);
			}
		});

		row.setObject(TIMEING_CHAMBRIEREN_1, flag);

	}

	/**
	 * hw_stat is bound as 1, so only active timers take part in the FIFO checks.
	 */
	private void disCheckWarmingMtrlRecord(DataRow params, DataRow row) {
		DataRow bsLpnStockHd = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtrl_code", bsLpnStockHd.getObject("mtrl_code"));
		in.setObject("store_code", bsLpnStockHd.getObject("store_code"));
		in.setObject("hw_stat", 1);

		String sql = "select org_code,sr_timer_id,lpn_id,hw_stat,hw_pre_date,remark,mtrl_code,store_code from wms_sr_timer \n"
				+ "where org_code =:org_code and mtrl_code =:mtrl_code and store_code =:store_code and hw_stat = :hw_stat ";

		DataTable dataRows = masterDaoHelper.select(sql, in);
		row.setObject(TIMEING_CHAMBRIEREN_0, dataRows);
	}

	/**
	 * The rewarm time must be strictly in the future. A time equal to the server time is rejected
	 * as well.
	 */
	private void disCheckWarmingDateContrast(DataRow params, DataRow row) {
		Date timingDate = params.getDate("timing_date");
		Date currDataTime = row.getDate(SERVER_DATE_TIME);
		if (timingDate.getTime() <= currDataTime.getTime()) {
			String msg1 = formatHelper.formatDateTime(timingDate);
			formatHelper.formatDateTime(currDataTime);
			String message = messageHelper.getAsFormat("wms.msg.0384", new Object[] { msg1 });
			throw new BusinessException(message);
		}

	}

	/**
	 * lpn_qrcode is required because the warming scan resolves and looks up the barcode.
	 */
	private void disCheckWarmingParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "timing_date", "lpn_qrcode" },
				3L);
	}

	/**
	 * bs_log event EVT_WMS00009 with old values from the stock row loaded by the check and new
	 * values from the stock update.
	 */
	private void disSaveFreezeScanNumAddBsLog(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00009");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("old_sp_stat", bsLpnStock.getObject("sp_stat"));
		// disSaveFreezeScanNumBsLpnStock stores bs_lpn_stock_hd_up before this log in the save, so
		// its sp_stat (8, 0 or 5) is logged. The fixed 8 applies only when that row is absent.
		if (row.existsAndNotEmpty("bs_lpn_stock_hd_up")) {
			DataRow bsLpnStockHdUp = row.getObject("bs_lpn_stock_hd_up", DataRow.class);
			if (bsLpnStockHdUp.existsAndNotEmpty("sp_stat")) {
				otherBsLogRow.setObject("sp_stat", bsLpnStockHdUp.getObject("sp_stat"));
			}
		} else {
			otherBsLogRow.setObject("sp_stat", 8);// -- 8-冻存中
		}

		otherBsLogRow.setObject("old_loc_stat", bsLpnStock.getObject("loc_stat"));
		// Mirrors the stock update, which sets loc_stat 1 and is_useup "n".
		otherBsLogRow.setObject("loc_stat", 1);

		otherBsLogRow.setObject("old_is_useup", bsLpnStock.getObject("is_useup"));
		otherBsLogRow.setObject("is_useup", "n");// 用完 y/n --

		// Both the bs_lpn_stock detail and the log body record the quantity before and after, the
		// after value being scan_num.
		otherBsLogRow.setObject("old_lpn_qty", bsLpnStock.getObject("lpn_qty")); // --更新数量 旧新
		otherBsLogRow.setObject("lpn_qty", params.getObject("scan_num"));

		bsLogDto.getBody().setObject("lpn_qty", params.getObject("scan_num")); // lpn数量
		bsLogDto.getBody().setObject("lpn_qty_bf", bsLpnStock.getObject("lpn_qty"));

		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * Copies the transaction header fields from the bs_queue row stored under bs_queue_log, so it
	 * must run after disSaveFreezeScanNumBsQueue.
	 */
	private void disSaveFreezeScanNumBsMtrlTran(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow bsQueueLog = row.getObject("bs_queue_log", DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsQueueLog.getObject("org_code"));
		in.setObject("trx_code", bsQueueLog.getObject("trx_code"));
		in.setObject("trx_seq", bsQueueLog.getObject("trx_seq"));
		in.setObject("trx_date", bsQueueLog.getObject("trx_date"));
		in.setObject("trx_by", bsQueueLog.getObject("trx_by"));
		in.setObject("trx_type", bsQueueLog.getObject("trx_type"));
		in.setObject("opt_src_type", bsQueueLog.getObject("opt_src_type"));
		in.setObject("trx_qty", params.getObject("scan_num"));
		// io_type 1 is written together with the frozen quantity as trx_qty.
		in.setObject("io_type", 1);
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("lpn", bsLpnStock.getObject("lpn"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("store_code", bsLpnStock.getObject("store_code"));
		in.setObject("erp_lotno", bsLpnStock.getObject("erp_lotno"));
		in.setObject("sku_code", bsLpnStock.getObject("sku_code"));
		in.setObject("is_vmtran", "n");
		// tran_inc comes from the database sequence of the same name.
		in.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		masterDaoHelper.insertTable("bs_mtrl_tran", in);

	}

	/**
	 * Writes one bs_queue transaction of type WMS0002 for the frozen quantity. The trx_code is
	 * generated from the BS_TRX_CODE number rule, and the detail sequence is 1.
	 */
	private void disSaveFreezeScanNumBsQueue(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);

		DataRow selParams = new DataRowImpl();
		selParams.setObject("org_code", params.getObject("org_code"));
		selParams.setObject("dn_rule_code", "BS_TRX_CODE");

		String trxCode = bsService.createCode(selParams);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("trx_code", trxCode);
		in.setObject("trx_seq", 1);// 事务明细序号
		in.setObject("trx_date", serverDateTime);// 当前时间
		// The transaction is attributed to the logged-in user.
		in.setObject("trx_by", requestHelper.getUser().getUserCode());// 当前登录用户

		in.setObject("trx_type", "WMS0002");
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("lpn", bsLpnStock.getObject("lpn"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("store_code", bsLpnStock.getObject("store_code"));
		in.setObject("quantity", params.getObject("scan_num")); // 数量
		in.setObject("opt_src_type", 10);
		in.setObject("erp_lotno", bsLpnStock.getObject("erp_lotno"));
		in.setObject("sku_code", bsLpnStock.getObject("sku_code"));
		// Null when disCheckFreezeScanNum found no type 1 barcode attribute.
		DataRow dataAttrRow = row.getObject(BS_LPN_ATTR_HD, DataRow.class);
		if (null == dataAttrRow) {
			in.setObject("rma_code", "");
		} else {
			in.setObject("rma_code", dataAttrRow.getObject("lpnattr_value"));
		}
		in.setObject("trx_post", "n");
		in.setObject("merge_qty", 0);
		in.setObject("o_inf_type", 1);
		in.setObject("ref_trx_seq", 0);
		in.setObject("is_del", "n");
		in.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
		masterDaoHelper.insertTable("bs_queue", in);
		// Stored for the material transaction step that follows.
		row.setObject("bs_queue_log", in);
	}

	/**
	 * Inserts the stats row the check prepared when the barcode had none. Otherwise it updates the
	 * existing row by organization and barcode, pointing it at the new wms_sruse record and adding
	 * any open thaw minutes.
	 */
	private void disSaveFreezeScanNumWmsSrStats(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		// Set by disSaveFreezeScanNumAddWmsSruse, which the save runs earlier.
		String uuid = row.getString("uuid");
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);

		DataRow dataRow = null;
		if (row.existsAndNotEmpty("wms_sr_stats_hd_insert")) { // 回温记录不存在，需新增
			dataRow = row.getObject("wms_sr_stats_hd_insert", DataRow.class);
		} else {
			dataRow = row.getObject(WMS_SR_STATS_HD, DataRow.class);
		}

		BigDecimal openDparts = dataRow.getNumeric("open_dparts"); // -- 累计解冻时间
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		up.setObject("sruse_id", uuid);
		up.setObject("old_sruse_id", dataRow.getObject("sruse_id"));

		// A newly prepared row has no open_sdate, so this block only matters on the update path.
		if (dataRow.existsAndNotEmpty("open_sdate")) {
			DataRow mtrlHd = row.getObject("mtrl_hd", DataRow.class);
			Date openSdate = dataRow.getDate("open_sdate");
			// Only types other than 2 close the open session. For sr_type 2, the session stays
			// open: the minutes so far are added and open_sdate moves on to the current time.
			if (2 != mtrlHd.getInt("sr_type")) {
				up.setObject("open_sdate", "");
				up.setObject("old_open_sdate", openSdate);
			} else {
				up.setObject("open_sdate", serverDateTime);
				up.setObject("old_open_sdate", openSdate);
			}
			// Writes a min_row under row holding the min and sec values for the period from the
			// session start to the server time.
			BsUtils.getDayHourMinSecCompare(row, openSdate, serverDateTime);
			DataRow minRow = row.getObject("min_row", DataRow.class);
			long min = minRow.getLong("min");
			long sec = minRow.getLong("sec");
			BigDecimal v1 = null;
			// If min_row reports min 12 and sec 30, v1 = 12 + 30 / 60 = 12.5, stored as 12.50
			// after rounding and added to open_dparts.
			if (0 == sec) {
				v1 = new BigDecimal(min); // 直接分钟的方式保存
			} else {
				v1 = NumberUtils.add(BigDecimal.valueOf(min), NumberUtils.divide(BigDecimal.valueOf(sec), 60));
				// min + 秒转化的分钟的时间
			}
			// 保留两位小数
			BigDecimal bigDecimal = v1.setScale(2, RoundingMode.HALF_UP);
			up.setObject("open_dparts", openDparts.add(bigDecimal));
			up.setObject("old_open_dparts", openDparts);
		}
		// A new stats row starts with both lpn_qty and remain_qty equal to the frozen quantity.
		if (row.existsAndNotEmpty("wms_sr_stats_hd_insert")) {
			dataRow.setObject("lpn_qty", params.getObject("scan_num"));
			dataRow.setObject("remain_qty", params.getObject("scan_num"));

			masterDaoHelper.insertTable("wms_sr_stats", dataRow);
		} else {
			masterDaoHelper.updateTable("wms_sr_stats", up);
		}

	}

	/**
	 * Inserts the wms_sruse record for the freeze and stores its id under "uuid" for the stats
	 * step. A new stats row reuses the sruse_id prepared for it, so both rows share one id.
	 */
	private void disSaveFreezeScanNumAddWmsSruse(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);
		String uuid = "";
		if (row.existsAndNotEmpty("wms_sr_stats_hd_insert")) {
			DataRow wmsSrStatsHdInsert = row.getObject("wms_sr_stats_hd_insert", DataRow.class);
			uuid = wmsSrStatsHdInsert.getString("sruse_id");
		} else {
			uuid = uuidHelper.next();// 生成uuid
		}

		DataRow dsSr = null; // wms_sr_stats
		if (row.existsAndNotEmpty("wms_sr_stats_hd_insert")) { // 回温记录不存在，需新增
			dsSr = row.getObject("wms_sr_stats_hd_insert", DataRow.class);
		} else {
			dsSr = row.getObject(WMS_SR_STATS_HD, DataRow.class);
		}
		DataRow mtrlHd = row.getObject("mtrl_hd", DataRow.class);
		int srStat = 8; // 8 -- 冻存中
		// sr_type 2 does not take state 8: it takes state 0 without an open session and state 5
		// with one. disSaveFreezeScanNumBsLpnStock applies the same rule to sp_stat.
		if (2 == mtrlHd.getInt("sr_type")) {
			if (dsSr.notExistsOrIsEmpty("open_sdate")) {
				srStat = 0;
			} else {
				srStat = 5;
			}
		}
		// Read by disSaveFreezeScanNumWmsSrStats as the new sruse_id.
		row.setObject("uuid", uuid);

		DataRow in = new DataRowImpl();
		in.setObject("sruse_id", uuid);
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("lpn", bsLpnStock.getObject("lpn"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("store_code", bsLpnStock.getObject("store_code"));
		in.setObject("sr_date", serverDateTime);
		in.setObject("sr_sdate", serverDateTime);// 直接添加开始时间
		in.setObject("sr_stat", srStat);
		in.setObject("sr_dpart", 0);
		in.setObject("vi_value", 0);
		masterDaoHelper.insertTable("wms_sruse", in);
	}

	/**
	 * Updates the barcode's state, location state, use-up flag and quantity, then stores the
	 * update row for the bs_log step. The state follows the same sr_type and open-session rule as
	 * the sruse record.
	 */
	private void disSaveFreezeScanNumBsLpnStock(DataRow params, DataRow row) {
		DataRow dsSr = null; // wms_sr_stats
		if (row.existsAndNotEmpty("wms_sr_stats_hd_insert")) { // 回温记录不存在，需新增
			dsSr = row.getObject("wms_sr_stats_hd_insert", DataRow.class);
		} else {
			dsSr = row.getObject(WMS_SR_STATS_HD, DataRow.class);
		}

		DataRow mtrlHd = row.getObject("mtrl_hd", DataRow.class);
		int spStat = 8; // 8 -- 冻存中
		if (2 == mtrlHd.getInt("sr_type")) {
			if (dsSr.notExistsOrIsEmpty("open_sdate")) {
				spStat = 0;
			} else {
				spStat = 5;
			}
		}
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		// sp_stat is 8 unless the material's sr_type is 2, in which case it is 0 or 5.
		in.setObject("sp_stat", spStat);
		in.setObject("old_sp_stat", bsLpnStock.getObject("sp_stat"));// 旧库存状态
		in.setObject("loc_stat", 1);
		in.setObject("old_loc_stat", bsLpnStock.getObject("loc_stat"));
		in.setObject("is_useup", "n");// 用完 y/n --
		in.setObject("old_is_useup", bsLpnStock.getObject("is_useup"));
		in.setObject("lpn_qty", params.getObject("scan_num")); // --更新数量 旧新
		in.setObject("old_lpn_qty", bsLpnStock.getObject("lpn_qty"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);
		// disSaveFreezeScanNumAddBsLog reads this row to log the new sp_stat.
		row.setObject("bs_lpn_stock_hd_up", in);

		// The ims log stores the full update row as JSON with type "m".
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);

	}

	/**
	 * The entered quantity may not exceed the initial quantity times org parameter bsp099. With
	 * init_lqty 100 and bsp099 1.2 the limit is 120, so 120 passes and 121 fails.
	 */
	private void disCheckFreezeScanNumStrategy(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		// Read per organization from the org parameter table.
		BigDecimal bsp099 = bsOrgPrmService.getNumeric(params.getString("org_code"), "bsp099", true);// 策略参数
		BigDecimal initLqty = bsLpnStock.getNumeric("init_lqty");// 条码初始数量
		BigDecimal scanNum = params.getNumeric("scan_num");// 页面录入数量
		if (NumberUtils.greater(scanNum, NumberUtils.multiply(initLqty, bsp099))) {
			// 录入数量大于条码初始数量乘以策略参数
			String message = messageHelper.getAsFormat("wms.msg.0381",
					new Object[] { bsLpnStock.getString("lpn"), scanNum, initLqty.multiply(bsp099) });
			throw new BusinessException(message);
		}
	}

	/**
	 * A zero or negative scan_num is passed to checkNumberDataRow under the lpn_qty name so that
	 * lpn_qty is the field reported.
	 */
	private void disCheckFreezeScanNumParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "scan_num", "lpn_qrcode" },
				3L);
		if (NumberUtils.lessEqual(params.getNumeric("scan_num"), BigDecimal.ZERO)) {
			DataRow temp = new DataRowImpl();
			temp.setObject("lpn_qty", params.getObject("scan_num"));
			checkHelper.checkNumberDataRow(temp, "lpn_qty", 513L);
		}
		// Creates an empty row when none exists, so later steps can store values in it.
		if (params.notExistsOrIsEmpty("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
	}

	/**
	 * Checks that the current user may work in the barcode's store; the store comes from the stock
	 * row.
	 */
	private void disCheckFreezeBsCheckUserStorePower(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setObject("org_code", params.getObject("org_code"));
		paramsPower.setObject("store_code", bsLpnStock.getObject("store_code"));
		paramsPower.setObject("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);
	}

	/**
	 * temp_times above zero is the rewarm limit, and hw_nums equal to or above it is rejected.
	 * temp_times 3 with hw_nums 3 fails, and temp_times 0 turns the limit off.
	 */
	private void disCheckFreezeWmsSrStatsHwNums(DataRow params, DataRow row) {
		DataRow bsMtrlSr = row.getObject("bs_mtrl_sr_hd", DataRow.class);
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow wmsSrStats = row.getObject(WMS_SR_STATS_HD, DataRow.class);

		BigDecimal tempTimes = bsMtrlSr.getNumeric("temp_times");
		// A newly prepared stats row has hw_nums 0, so it passes any positive limit.
		BigDecimal hwNums = wmsSrStats.getNumeric("hw_nums");

		if (tempTimes.compareTo(BigDecimal.ZERO) == 1 && hwNums.compareTo(tempTimes) != -1) {// hw_nums >= temp_times
			// 回温次数已达到策略设置的最大次数
			String message = messageHelper.getAsFormat("wms.msg.0380", new Object[] { bsLpnStock.getString("lpn"), hwNums, tempTimes });
			throw new BusinessException(message);
		}
	}

	/**
	 * Only states 8 and 10 are refused. Every other state may be frozen.
	 */
	private void disCheckFreezeLpnState(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		int spStat = bsLpnStock.getInt("sp_stat");
		// 8、10 状态不可冻存
		if (8 != spStat && 10 != spStat) {
			return;
		}
		throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStock, "lpn", "sp_stat"));
	}

	/**
	 * Stock lookup for freezing that also refuses a barcode locked by a stocktake, naming the lock
	 * time and stocktake code.
	 */
	private void disCheckFreezeBsLpnStock(DataRow params, DataRow row) {
		bsLpnCommonService.checkSeqLpn(params.getString("lpn_qrcode"), params.getString("org_code"));
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn", params.getObject("lpn_qrcode"));
		long checkType = 37897L;
		// Only the key's presence is tested. When present, a permission item and an extra check
		// flag bit are added.
		if (params.exists("wms_sg_check_user_mtrl_power")) {
			// 因为保存使用条码权限，所以加个开关
			in.setInt("auser_ctl_item", 8);
			checkType |= 0x8000000000000L;
		}
		in.setLong("check_type", checkType);

		DataRow dataRow = checkHelper.checkData(in);

		row.setObject(BS_LPN_STOCK_HD, dataRow);

		// 检查条码是否被盘点锁定
		DataRow tsLockInParams = new DataRowImpl();
		tsLockInParams.setObject("aorg_code", params.getObject("org_code"));
		tsLockInParams.setObject("alpn_id", dataRow.getObject("lpn_id"));
		// The lock is checked by the barcode id taken from the stock row just loaded.
		DataRow tsLockResult = wmsTsHdCustomService.getLpnLockInfo(tsLockInParams);
		if ("y".equals(tsLockResult.getString("is_lock"))) {
			String message = messageHelper.getAsFormat("wms.msg.0285",
					new Object[] { dataRow.getString("lpn"), formatHelper.formatDateTime(tsLockResult.getDate("ts_lock_date")),
							tsLockResult.getString("ts_code") });
			throw new BusinessException(message);
		}
	}

	/**
	 * bs_log event EVT_WMS00008 recording the state change from the loaded state to 11.
	 */
	private void disposeSaveGiveBackAddBsLog(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00008");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));

		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("old_sp_stat", bsLpnStock.getObject("sp_stat"));
		otherBsLogRow.setObject("sp_stat", 11);// --已回收待使用

		bsService.insertBsLog(bsLogDto);

	}

	/**
	 * Closes the open thaw session, if there is one, by clearing open_sdate and adding the elapsed
	 * minutes and seconds to open_dparts. The stats row is also pointed at the new wms_sruse
	 * record.
	 */
	private void disposeSaveGiveBackWmsSrStats(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		// Set by disposeSaveGiveBackAddWmsSruse, which the save runs before this step.
		String uuid = row.getString("uuid");
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);

		DataRow dataRow = row.getObject(WMS_SR_STATS_HD, DataRow.class);
		BigDecimal openDparts = dataRow.getNumeric("open_dparts"); // -- 累计解冻时间
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		up.setObject("sruse_id", uuid);
		up.setObject("old_sruse_id", dataRow.getObject("sruse_id"));

		if (dataRow.existsAndNotEmpty("open_sdate")) {
			Date openSdate = dataRow.getDate("open_sdate");
			// Cleared rather than moved forward, so time after the give-back does not count toward
			// the thaw total.
			up.setObject("open_sdate", "");
			up.setObject("old_open_sdate", openSdate);
			BsUtils.getDayHourMinSecCompare(row, openSdate, serverDateTime);
			DataRow minRow = row.getObject("min_row", DataRow.class);
			long min = minRow.getLong("min");
			long sec = minRow.getLong("sec");
			BigDecimal v1 = null;
			if (0 == sec) {
				v1 = new BigDecimal(min); // 直接分钟的方式保存
			} else {
				v1 = NumberUtils.add(BigDecimal.valueOf(min), NumberUtils.divide(BigDecimal.valueOf(sec), 60));
				// min + 秒转化的分钟的时间
			}
			// 保留两位小数
			BigDecimal bigDecimal = v1.setScale(2, RoundingMode.HALF_UP);
			up.setObject("open_dparts", openDparts.add(bigDecimal));
			up.setObject("old_open_dparts", openDparts);
		}

		// Runs even without an open session; sruse_id is still updated.
		masterDaoHelper.updateTable("wms_sr_stats", up);

	}

	/**
	 * Stores its new id under "uuid" for the stats update that follows.
	 */
	private void disposeSaveGiveBackAddWmsSruse(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);
		String uuid = uuidHelper.next();// 生成uuid
		row.setObject("uuid", uuid);

		DataRow in = new DataRowImpl();
		in.setObject("sruse_id", uuid);
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("lpn", bsLpnStock.getObject("lpn"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("store_code", bsLpnStock.getObject("store_code"));
		in.setObject("sr_date", serverDateTime);
		// The give-back record carries a start time, unlike the use-up record.
		in.setObject("sr_sdate", serverDateTime);// 直接添加开始时间
		in.setObject("sr_stat", 11); // -- 已回收待使用
		in.setObject("sr_dpart", 0);
		in.setObject("vi_value", 0);
		masterDaoHelper.insertTable("wms_sruse", in);
	}

	/**
	 * Sets state 11 and keeps the old state in the update row; the update row is also written to
	 * the ims log.
	 */
	private void disposeSaveGiveBackBsLpnStock(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("sp_stat", 11); // -- 已回收待使用
		in.setObject("old_sp_stat", bsLpnStock.getObject("sp_stat"));// 旧库存状态
		masterDaoHelper.updateTable("bs_lpn_stock", in);
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * Freeze variant of the thaw-time check. A missing stats row is allowed and a new one is
	 * prepared for insert. open_dpart is read as hours and open_dparts as minutes. With open_dpart
	 * 2 the limit is 120 minutes, so 100 stored minutes plus 25 open minutes gives 125 and fails.
	 */
	private void disCheckGiveBackLpnDateFreeze(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "wms_sr_stats");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setLong("check_type", 0L);
		DataRow srRow = checkHelper.checkData(in);
		// The lookup here uses check_type 0 and may return null, unlike disCheckGiveBackLpnDate.
		if (null == srRow) {
			// 回温记录不存在时准备新增的记录
			srRow = new DataRowImpl();
			// The prepared row starts with hw_nums 0 and open_dparts 0. The freeze save inserts it
			// and reuses its sruse_id for the new wms_sruse record.
			row.setObject("wms_sr_stats_hd_insert", srRow);
			srRow.setObject("org_code", params.getObject("org_code"));
			srRow.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
			srRow.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
			srRow.setObject("hw_nums", 0);
			srRow.setObject("open_dparts", 0);
			srRow.setObject("sruse_id", uuidHelper.next());
		}
		row.setObject(WMS_SR_STATS_HD, srRow);
		// -- 检查是否存在物料专冻编码，并获取
		DataRow mtrlIn = new DataRowImpl();
		mtrlIn.setObject("model_code", "bs_mtrl_sr");
		mtrlIn.setObject("org_code", params.getObject("org_code"));
		mtrlIn.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		mtrlIn.setLong("check_type", 9L);
		DataRow mtrlRow = checkHelper.checkData(mtrlIn);
		row.setObject("bs_mtrl_sr_hd", mtrlRow);
		BigDecimal openDpart = mtrlRow.getNumeric("open_dpart");// 可解冻时间
		BigDecimal openDparts = srRow.getNumeric("open_dparts");// 累计解冻时间
		BigDecimal tempSum = openDparts;
		// An allowed thaw time of zero is always rejected, before elapsed time is counted.
		if (openDpart.compareTo(BigDecimal.ZERO) == 0) {
			// 累计解冻时间超过可解冻时间
			String s1 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(tempSum, 60).longValue());
			String s2 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(openDpart, 3600).longValue());
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0379", new Object[] { bsLpnStock.getString("lpn"), s1, s2 }));
		}
		// Only whole minutes of the open session are added here. The save paths also add the
		// seconds.
		if (srRow.existsAndNotEmpty("open_sdate")) {
			Date openSdate = srRow.getDate("open_sdate");
			BsUtils.getDayHourMinSecCompare(row, openSdate, serverDateTime);

			DataRow minRow = row.getObject("min_row", DataRow.class);
			long min = minRow.getLong("min");
			BigDecimal bigMin = BigDecimal.valueOf(min);
			tempSum = tempSum.add(bigMin);
		}
		// Reaching the limit exactly counts as exceeded.
		if (NumberUtils.greaterEqual(tempSum, NumberUtils.multiply(openDpart, 60))) {
			String s1 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(tempSum, 60).longValue());
			String s2 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(openDpart, 3600).longValue());
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0379", new Object[] { bsLpnStock.getString("lpn"), s1, s2 }));
		}
	}

	/**
	 * Give-back variant of the thaw-time check. The stats row must exist (check_type 9), and it is
	 * stored under WMS_SR_STATS_HD for the save.
	 */
	private void disCheckGiveBackLpnDate(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);
		// -- 检查条码回温记录
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "wms_sr_stats");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setLong("check_type", 9L);

		DataRow srRow = checkHelper.checkData(in);
		row.setObject(WMS_SR_STATS_HD, srRow);

		// -- 检查是否存在物料专冻编码，并获取
		DataRow mtrlIn = new DataRowImpl();
		mtrlIn.setObject("model_code", "bs_mtrl_sr");

		mtrlIn.setObject("org_code", params.getObject("org_code"));
		mtrlIn.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		mtrlIn.setLong("check_type", 9L);
		DataRow mtrlRow = checkHelper.checkData(mtrlIn);
		// Stored for symmetry with the freeze check. The give-back save does not read it.
		row.setObject("bs_mtrl_sr_hd", mtrlRow);

		// -- 检查累计时间
		BigDecimal openDpart = mtrlRow.getNumeric("open_dpart");// 可解冻时间
		BigDecimal openDparts = srRow.getNumeric("open_dparts");// 累计解冻时间
		BigDecimal tempSum = openDparts;
		// A material with open_dpart 0 can never be given back.
		if (openDpart.compareTo(BigDecimal.ZERO) == 0) {
			// 累计解冻时间超过可解冻时间
			String s1 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(tempSum, 60).longValue());
			String s2 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(openDpart, 3600).longValue());
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0379", new Object[] { bsLpnStock.getString("lpn"), s1, s2 }));
		}
		// Adds the whole minutes of the open session to the stored total, as in the freeze
		// variant.
		if (srRow.existsAndNotEmpty("open_sdate")) {
			Date openSdate = srRow.getDate("open_sdate");
			BsUtils.getDayHourMinSecCompare(row, openSdate, serverDateTime);

			DataRow minRow = row.getObject("min_row", DataRow.class);
			long min = minRow.getLong("min");
			BigDecimal bigMin = BigDecimal.valueOf(min);
			tempSum = tempSum.add(bigMin);
		}
		// Reaching the limit exactly counts as exceeded. For example open_dpart 1 gives a limit of
		// 60, so a total of 60 minutes fails.
		if (NumberUtils.greaterEqual(tempSum, NumberUtils.multiply(openDpart, 60))) {
			String s1 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(tempSum, 60).longValue());
			String s2 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(openDpart, 3600).longValue());
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0379", new Object[] { bsLpnStock.getString("lpn"), s1, s2 }));
		}
	}

	/**
	 * Give-back is allowed only from states 7 and 9.
	 */
	private void disCheckGiveBackLpnState(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		int spStat = bsLpnStock.getInt("sp_stat");
		if (7 == spStat || 9 == spStat) { // 只允许 7、9 状态回收
			return;
		}
		throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStock, "lpn", "sp_stat"));
	}

	/**
	 * bs_log event EVT_WMS00007 recording the change to state 10 and is_useup "y".
	 */
	private void disposeSaveUseUpLpnAddBsLog(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00007");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));

		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("old_sp_stat", bsLpnStock.getObject("sp_stat"));
		otherBsLogRow.setObject("sp_stat", 10);// --已使用完毕

		otherBsLogRow.setObject("old_is_useup", bsLpnStock.getObject("is_useup"));
		otherBsLogRow.setObject("is_useup", "y");// 用完 y/n --

		bsService.insertBsLog(bsLogDto);

	}

	/**
	 * Loads the stats row itself instead of taking one from the check (check_type 9, so it must
	 * exist). It then closes any open thaw session and points the row at the new wms_sruse record.
	 */
	private void disposeSaveUseUpWmsSrStats(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		String uuid = row.getString("uuid");
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);

		DataRow in = new DataRowImpl();
		in.setObject("model_code", "wms_sr_stats");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setLong("check_type", 9L);
		DataRow dataRow = checkHelper.checkData(in);
		BigDecimal openDparts = dataRow.getNumeric("open_dparts"); // -- 累计解冻时间
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		// Set by disposeSaveUseUpAddWmsSruse, which the save runs before this step.
		up.setObject("sruse_id", uuid);
		up.setObject("old_sruse_id", dataRow.getObject("sruse_id"));

		if (dataRow.existsAndNotEmpty("open_sdate")) {
			Date openSdate = dataRow.getDate("open_sdate");
			up.setObject("open_sdate", "");
			up.setObject("old_open_sdate", openSdate);
			BsUtils.getDayHourMinSecCompare(row, openSdate, serverDateTime);
			DataRow minRow = row.getObject("min_row", DataRow.class);
			long min = minRow.getLong("min");
			long sec = minRow.getLong("sec");
			BigDecimal v1 = null;
			if (0 == sec) {
				v1 = new BigDecimal(min); // 直接分钟的方式保存
			} else {
				v1 = NumberUtils.add(BigDecimal.valueOf(min), NumberUtils.divide(BigDecimal.valueOf(sec), 60));
				// min + 秒转化的分钟的时间
			}
			// 保留两位小数
			BigDecimal bigDecimal = v1.setScale(2, RoundingMode.HALF_UP);
			// Adds the minutes and seconds of the closed session rounded to two places. For
			// example min 5 and sec 15 give 5.25.
			up.setObject("open_dparts", openDparts.add(bigDecimal));
			up.setObject("old_open_dparts", openDparts);
		}

		masterDaoHelper.updateTable("wms_sr_stats", up);

	}

	/**
	 * Writes the state 10 wms_sruse record with no sr_sdate and stores its id under "uuid".
	 */
	private void disposeSaveUseUpAddWmsSruse(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		Date serverDateTime = row.getDate(SERVER_DATE_TIME);
		String uuid = uuidHelper.next();// 生成uuid
		row.setObject("uuid", uuid);

		DataRow in = new DataRowImpl();
		in.setObject("sruse_id", uuid);
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("lpn", bsLpnStock.getObject("lpn"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("store_code", bsLpnStock.getObject("store_code"));
		in.setObject("sr_date", serverDateTime);
		in.setObject("sr_stat", 10); // -- 已使用完毕
		in.setObject("sr_dpart", 0);
		in.setObject("vi_value", 0);
		masterDaoHelper.insertTable("wms_sruse", in);
	}

	/**
	 * Marks the barcode used up: state 10 and is_useup "y", with the old values kept in the same
	 * update row and written to the ims log.
	 */
	private void disposeSaveUseUpBsLpnStock(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("sp_stat", 10); // -- 已使用完毕
		in.setObject("old_sp_stat", bsLpnStock.getObject("sp_stat"));// 旧库存状态

		in.setObject("is_useup", "y");
		in.setObject("old_is_useup", bsLpnStock.getObject("is_useup"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);

		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);

	}

	/**
	 * Use-up, and also the warm-off check that shares disCheckLpnBsLpnStock, apply here only for
	 * use-up: states 1, 6, 7, 9 and 11 pass, any other state throws.
	 */
	private void disCheckUseUpScanLpnBsLpnStock(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		int spStat = bsLpnStock.getInt("sp_stat");
		if (1 == spStat || 6 == spStat || 9 == spStat || 11 == spStat || 7 == spStat) { // 只允许 1、6、7、9、11 状态
			return;
		}
		throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStock, "lpn", "sp_stat"));
	}

	/**
	 * Stores the material row under mtrl_hd. The freeze save reads its sr_type from there. Only
	 * materials with mtrl_spcl 2 or 3 may be handled, and any other value is rejected with its
	 * display name.
	 */
	private void disCheckUseUpScanLpnBsMtrl(DataRow params, DataRow row) {
		DataRow bsLpnStock = row.getObject(BS_LPN_STOCK_HD, DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mtrl");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setLong("check_type", 9L);
		DataRow mtrlRow = checkHelper.checkData(in);
		row.setObject("mtrl_hd", mtrlRow);
		if (2 != mtrlRow.getInt("mtrl_spcl") && 3 != mtrlRow.getInt("mtrl_spcl")) {
			String value = columnMapHelper.getColumnValueName("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));
			// 物料特性不是 2 或 3 时不可操作
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0378", new Object[] { params.getString("lpn_qrcode"), mtrlRow.getString("mtrl_code"), value }));
		}
	}

	/**
	 * The first check of most flows: organization and scanned code must be present.
	 */
	private void disCheckUnpackLpnParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode" },
				3L);
	}

	/**
	 * Resolves the scanned QR code to a barcode and writes it back over lpn_qrcode. From here on
	 * lpn_qrcode holds the barcode text that the stock lookups match on.
	 */
	private void checkStepScanLpn(DataRow params) {
		// -- 检查扫码
		checkHelper.checkParams(params, "lpn_qrcode", 3L);
		String lpnQrcode = params.getString("lpn_qrcode");
		String orgCode = params.getString("org_code");

		// 解析二维码得到条码
		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setObject("org_code", orgCode);
		strategyDataRow.setObject("lpn_qrcode", lpnQrcode);
		String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn_qrcode", lpn);
	}

	/**
	 * Stock lookup used by use-up and warm-off. It uses a different check type from the freeze and
	 * give-back lookups, and adds the user material permission flag only when that key is present
	 * in params.
	 */
	private void disCheckLpnBsLpnStock(DataRow params, DataRow row) {
		bsLpnCommonService.checkSeqLpn(params.getString("lpn_qrcode"), params.getString("org_code"));
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn", params.getObject("lpn_qrcode"));
		long checkType = 5129L;
		if (params.exists("wms_sg_check_user_mtrl_power")) {
			// 需要时增加用户物料权限检查
			in.setInt("auser_ctl_item", 8);
			checkType |= 0x8000000000000L;
		}
		in.setLong("check_type", checkType);

		DataRow dataRow = checkHelper.checkData(in);
		row.setObject(BS_LPN_STOCK_HD, dataRow);
	}

	/**
	 * Plain stock lookup with no permission or lock checks. The sequence check here takes the
	 * whole request row.
	 */
	private void getBsLpnStock(DataRow params, DataRow row) {
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn", params.getObject("lpn_qrcode"));
		in.setLong("check_type", 5129L);
		bsLpnCommonService.checkSeqLpn(in);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject(BS_LPN_STOCK_HD, dataRow);
	}

	/**
	 * Give-back lookup. It uses the same check type as the freeze lookup, but has no stocktake
	 * lock check and no permission switch.
	 */
	private void disCheckGiveBackScanLpnBsLpnStock(DataRow params, DataRow row) {
		bsLpnCommonService.checkSeqLpn(params.getString("lpn_qrcode"), params.getString("org_code"));
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn", params.getObject("lpn_qrcode"));

		in.setLong("check_type", 37897L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject(BS_LPN_STOCK_HD, dataRow);
	}

	/**
	 * Throws when org_code does not name an existing organization.
	 */
	private void checkStepOrgCode(DataRow params) {
		checkHelper.checkData("ims_org", params, 3L);
	}

}
