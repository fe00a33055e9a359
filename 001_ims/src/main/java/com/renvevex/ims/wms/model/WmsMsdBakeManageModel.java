/*
 * Backs the dehumidification (bake) management screen for the wms_msd_hk table, joining material,
 * MSD level, box, stock, org and user data onto each row. After a query, every row that has a
 * btime gets four computed columns: start time, elapsed time, remaining time and progress percent,
 * all taken from the server clock and the msd_be_tm hours. Sorting on those columns is done in
 * memory: beforeSelect saves the requested order in the msd_sort request attribute, and
 * afterSelect reads it back. The POST endpoints check their parameters and copy lpn into
 * lpn_qrcode, then call WmsMsdManageService to check first and save second.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsScfmCommonService;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsStoreCfmHdService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsBsLpnStockLockService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 除湿管理
 */
@DataModel("wms/wmsMsdBakeManage")
public class WmsMsdBakeManageModel extends MasterDataModel {
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsBsLpnStockLockService wmsBsLpnStockLockService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private WmsStoreCfmHdService wmsStoreCfmHdService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private WmsScfmCommonService wmsScfmCommonService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;

	/**
	 * Request key of the flag that, when "y" and no ds_hk_msd_wd is sent, makes ovenPutIn return
	 * box data instead of saving.
	 */
	private String dsHkMsdBox = "dshkmsdbox";

	/**
	 * The select begins with four empty-string placeholder columns so the computed columns exist
	 * in every result; afterSelect overwrites them for rows that have a btime.
	 */
	public WmsMsdBakeManageModel() {
		this.setModelCode("wms_msd_manage");
		this.setTableName("wms_msd_hk");
		this.setBaseSelectSql(
				"select '' wms_msd_hk_begin_hk_date ,'' wms_msd_hk_hk_times,'' wms_msd_hk_re_times ,\n" +
						"'' wms_msd_hk_hk_rate ,wms_msd_hk.*,d.msd_bx_name,b.mtrl_name,b.mtrl_desc,c.msd_lv_code,g.msd_lv_name,c.msd_si_code,\n" +
						"f.msd_si_name,e.msd_bx_te,e.msd_be_tm,bs_lpn_stock.lpn,io.org_name,vi_created_name.created_name,\n" +
						"vi_updated_name.updated_name,iuqc.user_name as qc_cfm_by_name,iumsd.user_name as msd_opt_by_name \n" +
						"from wms_msd_hk wms_msd_hk \n" +
						"inner join bs_mtrl b on wms_msd_hk.org_code=b.org_code and wms_msd_hk.mtrl_code=b.mtrl_code \n" +
						"left join bs_mtrl_msd c on wms_msd_hk.org_code=c.org_code and wms_msd_hk.mtrl_code=c.mtrl_code \n" +
						"left join vi_bs_dev_bx d on wms_msd_hk.org_code=d.org_code and wms_msd_hk.msd_bx_code=d.msd_bx_code \n" +
						"left join bs_msd_be e on c.org_code=e.org_code and c.msd_si_code=e.msd_si_code \n" +
						"and c.msd_lv_code=e.msd_lv_code \n" +
						"and d.msd_bx_te=e.msd_bx_te \n" +
						"left join vi_created_name on wms_msd_hk.created_by=vi_created_name.user_code\n" +
						"left join vi_updated_name on wms_msd_hk.updated_by=vi_updated_name.user_code\n" +
						"left join bs_msd_si f on c.org_code=f.org_code and c.msd_si_code=f.msd_si_code \n" +
						"left join bs_msd_lv g on c.org_code=g.org_code and c.msd_lv_code=g.msd_lv_code \n" +
						"left join bs_lpn_stock bs_lpn_stock on bs_lpn_stock.org_code = wms_msd_hk.org_code and bs_lpn_stock.lpn_id = wms_msd_hk.lpn_id \n" +
						"left join ims_org io on io.org_code = wms_msd_hk.org_code \n" +
						"left join ims_user iuqc on iuqc.user_code = wms_msd_hk.qc_cfm_by \n" +
						"left join ims_user iumsd on iumsd.user_code = wms_msd_hk.msd_opt_by\n");
		// 添加验证规则
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org", CoreUtils.bitOr(9L)));

	}


	/**
	 * 按计算列排序时，改为查询后在内存中排序
	 */
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		super.beforeSelect(selectParams, fixedParams);
		// The four computed columns are constant '' in SQL, so ordering by them in the database
		// means nothing; the requested order is kept under msd_sort and the SQL order is replaced
		// by org_code asc.
		if (selectParams.getOrderBy().contains("wms_msd_hk_begin_hk_date")
				|| selectParams.getOrderBy().contains("wms_msd_hk_hk_times")
				|| selectParams.getOrderBy().contains("wms_msd_hk_re_times")
				|| selectParams.getOrderBy().contains("wms_msd_hk_hk_rate")) {
			requestHelper.setAttribute("msd_sort", selectParams.getOrderBy());
			selectParams.setOrderBy("org_code asc");
		}

	}

	/**
	 * 查询后数据处理
	 */
	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		super.afterSelect(selectParams, fixedParams, dataTable);
		// An empty result skips all computation, so nothing reads btime or msd_sort.
		if (dataTable.size() > 0) {
			// Values must be filled before sorting, because the sort reads the computed columns.
			afterSelectSetBtime(dataTable);
			afterSelectSetBtimeSort(dataTable);
		}
	}

	private void afterSelectSetBtimeSort(DataTable dts) {
		// Only present when beforeSelect saw a computed column in this request's order-by.
		Object obj = requestHelper.getAttribute("msd_sort");
		if (null == obj) {
			return;
		}
		String msdSort = (String) obj;
		List<DataRowImpl> datas = null;
		if (msdSort.contains("wms_msd_hk_begin_hk_date")) {
			// "asc" is a substring test on the whole order-by text; anything without it sorts
			// descending.
			if (msdSort.contains("asc")) {
				datas = dts.stream().sorted(Comparator.comparing(j -> j.getDate("wms_msd_hk_begin_hk_date").getTime(),
						Comparator.naturalOrder())).collect(Collectors.toList());
			} else {
				datas = dts.stream().sorted(Comparator.comparing(j -> j.getDate("wms_msd_hk_begin_hk_date").getTime(),
						Comparator.reverseOrder())).collect(Collectors.toList());
			}
		} else if (msdSort.contains("wms_msd_hk_hk_times")) {
			// This and the next two columns are compared as text, so order follows characters, not
			// numbers: ascending puts "100%" before "99.50%" because '1' < '9'.
			if (msdSort.contains("asc")) {
				datas = dts.stream().sorted(Comparator.comparing(j -> j.getString("wms_msd_hk_hk_times"),
						Comparator.naturalOrder())).collect(Collectors.toList());
			} else {
				datas = dts.stream().sorted(Comparator.comparing(j -> j.getString("wms_msd_hk_hk_times"),
						Comparator.reverseOrder())).collect(Collectors.toList());
			}
		} else if (msdSort.contains("wms_msd_hk_re_times")) {
			if (msdSort.contains("asc")) {
				datas = dts.stream().sorted(Comparator.comparing(j -> j.getString("wms_msd_hk_re_times"),
						Comparator.naturalOrder())).collect(Collectors.toList());
			} else {
				datas = dts.stream().sorted(Comparator.comparing(j -> j.getString("wms_msd_hk_re_times"),
						Comparator.reverseOrder())).collect(Collectors.toList());
			}
		} else if (msdSort.contains("wms_msd_hk_hk_rate")) {
			if (msdSort.contains("asc")) {
				datas = dts.stream().sorted(Comparator.comparing(j -> j.getString("wms_msd_hk_hk_rate"),
						Comparator.naturalOrder())).collect(Collectors.toList());
			} else {
				datas = dts.stream().sorted(Comparator.comparing(j -> j.getString("wms_msd_hk_hk_rate"),
						Comparator.reverseOrder())).collect(Collectors.toList());
			}
		}
		// Removes the sorted rows from the table and appends them again in the new order.
		dts.remove(datas);
		dts.addRows(datas);

	}


	private void afterSelectSetBtime(DataTable dataTable) {
		dataTable.forEach(b -> {
			// Rows without btime are left untouched, so their computed columns keep the ''
			// placeholder.
			if (b.notExists("btime")) {
				return;
			}
			// One server time per row is shared by the remaining-time and percent steps, so both
			// use the same instant.
			Date currentDate = masterDaoHelper.getServerDateTime();
			afterSelectSetBtimeBeginHkDate(b);
			afterSelectSetBtimeHkTimes(b);
			afterSelectSetBtimeReTimes(b, currentDate);
			afterSelectSetBtimeHkRate(b, currentDate);
		});
	}

	/**
	 * 除湿率转换
	 */
	private void afterSelectSetBtimeHkRate(DataRow b, Date currentDate) {

		DataRow row = new DataRowImpl();
		BigDecimal msdBeTm = b.getNumeric("msd_be_tm");
		// Converts the allowed bake hours to milliseconds, e.g. 24 h gives 86,400,000.
		long msdBeTmTime = NumberUtils.multiply(msdBeTm, 3600000).longValue();
		Date btime = b.getDate("btime");
		// BsUtils fills row with a min_row entry whose min and sec fields make up the elapsed time
		// below.
		BsUtils.getDayHourMinSecCompare(row, btime, currentDate);
		DataRow minRow = row.getObject("min_row", DataRow.class);
		long min = minRow.getLong("min");
		long sec = minRow.getLong("sec");
		long useTime = min * 60L * 1000L + sec * 1000L;
		// Elapsed time at or past the allowed time caps the progress at 100%.
		if (useTime >= msdBeTmTime) {
			b.setObject("wms_msd_hk_hk_rate", "100%");
			return;
		}
		long secConds = 1000L;
		// Both times are turned into seconds, divided and multiplied by 100, e.g. 12 h elapsed of
		// 24 h gives 43200 / 86400 × 100 = 50, shown as "50.00%".
		BigDecimal allSec = NumberUtils.multiply(
				NumberUtils.divide(NumberUtils.divide(BigDecimal.valueOf(useTime),
						secConds), NumberUtils.divide(BigDecimal.valueOf(msdBeTmTime), secConds)), 100);
		BigDecimal bigDecimal = allSec.setScale(2, RoundingMode.HALF_UP);
		b.setObject("wms_msd_hk_hk_rate", bigDecimal + "%");
	}

	/**
	 * 剩余时间
	 */
	private void afterSelectSetBtimeReTimes(DataRow b, Date currentDate) {

		DataRow row = new DataRowImpl();
		BigDecimal msdBeTm = b.getNumeric("msd_be_tm");
		// Same elapsed-time computation as the percent step; the two must stay in step, or the
		// percent and remaining time will disagree.
		long msdBeTmTime = NumberUtils.multiply(msdBeTm, 3600000).longValue();
		Date btime = b.getDate("btime");
		BsUtils.getDayHourMinSecCompare(row, btime, currentDate);
		DataRow minRow = row.getObject("min_row", DataRow.class);
		long min = minRow.getLong("min");
		long sec = minRow.getLong("sec");
		long useTime = min * 60L * 1000L + sec * 1000L;

		// Remaining time never goes below zero; once the limit is reached it shows 00:00:00.
		if (useTime >= msdBeTmTime) {
			b.setObject("wms_msd_hk_re_times", "00:00:00");

			return;
		}
		// E.g. a 24 h limit with 23 h elapsed leaves 3,600,000 ms, so 3600 seconds go to the
		// formatter.
		long time = msdBeTmTime - useTime;
		String s = BsUtils.convertToHourMinutesSecond(NumberUtils.divide(BigDecimal.valueOf(time), 1000).longValue());
		b.setObject("wms_msd_hk_re_times", s);
	}

	/**
	 * 除湿时间
	 */
	private void afterSelectSetBtimeHkTimes(DataRow b) {
		DataRow row = new DataRowImpl();
		Date btime = b.getDate("btime");
		// Reads the server time on its own, separately from the instant shared by the other two
		// steps.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);
		// The elapsed-time text is taken as BsUtils formats it, under the key sfm.
		String sfm = row.getString("sfm");
		b.setObject("wms_msd_hk_hk_times", sfm);
	}


	/**
	 * 开始除湿时间
	 */
	private void afterSelectSetBtimeBeginHkDate(DataRow b) {
		b.setObject("wms_msd_hk_begin_hk_date", b.getDate("btime"));
	}

	/**
	 * 单个数字转成成对的字符数据
	 */
	private String toTwoNumString(long srcNum) {
		String temp = srcNum + "";
		// Only a length of exactly two is kept as is; any other length gets one leading zero, e.g.
		// 5 becomes "05".
		return temp.length() == 2 ? temp : "0" + temp;
	}

	/**
	 * 放入烤箱
	 */
	@ResponseBody
	@RequestMapping(value = "/ovenPutIn", method = {RequestMethod.POST})
	public DataRow ovenPutIn(@RequestBody final Params params) {
		// 参数解析
		this.ovenPutInParams(params);
		// 检查扫入的托盘条码
		wmsMsdManageService.disposeCheckOvenPutInLpn(params);
		// The lpn check runs first in any case; with the box flag set to "y" and no ds_hk_msd_wd,
		// box data is returned and nothing is saved.
		if(params.existsAndNotEmpty(dsHkMsdBox)  && "y".equals(params.getString(dsHkMsdBox)) && params.notExists("ds_hk_msd_wd")){
			DataRow dataRow = wmsMsdManageService.queryShowDsHkMsdBox(params);
			return dataRow;
		}
		// 保存放入烤箱
		wmsMsdManageService.disposeSaveOvenPutIn(params);
		// 返回客户端消息

		return params;
	}

	/**
	 * 封签出库
	 */
	@ResponseBody
	@RequestMapping(value = "/packetOut", method = {RequestMethod.POST})
	public DataRow packetOut(@RequestBody final Params params){
		// 参数解析
		this.packetOutParams(params);
		// 检查扫入的lpn
		wmsMsdManageService.disposeCheckPacketOutScanLpn(params);
		// 保存封签出库
		wmsMsdManageService.disposeSavePacketOutLpn(params);
		// Returns the request parameters as the services left them after checking and saving.
		return params;
	}

	/**
	 * 烘烤取消
	 */
	@ResponseBody
	@RequestMapping(value = "/bakeCancel", method = {RequestMethod.POST})
	public DataRow bakeCancel(@RequestBody final DataTable tables){
		// Each row is checked and saved on its own, so one failing row does not stop the rest;
		// result stays "ok" even when rows fail.
		int success = 0; int unSuccess = 0;
		List<String> list = new ArrayList<>();
		DataRow result = new DataRowImpl();
		result.setString("result", "ok");
		result.setInt("total", tables.size());
		StringBuilder errMsg = new StringBuilder();
		for(int i = 0; i < tables.size(); i++){
			DataRow row2 = tables.get(i);
			try {
				// Checks org_code and lpn and copies lpn into lpn_qrcode before the service calls,
				// which run in check-then-save order.
				this.bakeCancelSetRowCheckData(row2);
				// 检查扫入的lpn
				wmsMsdManageService.disposeCheckBakeCancelScanLpn(row2);
				// 保存烘烤取消
				wmsMsdManageService.disposeSaveBakeCancelScanLpn(row2);
				success++;
			} catch (Exception e) {
				// Failures are logged and counted; the failing row's lpn_id is collected for the
				// client.
				logger.error(e.getMessage(), e);
				unSuccess++;
				// Only the first three error messages are shown, joined by newlines, to keep the
				// message short.
				if (unSuccess <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(e.getMessage());
				}
				list.add(row2.getString("lpn_id"));
			}
		}
		String message = "";
		// With no failures the plain batch message is used; otherwise the error template is
		// followed by the collected messages.
		if (unSuccess == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
					new Object[]{tables.size(), success, unSuccess});
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
					new Object[]{tables.size(), success, unSuccess}) + "\n"
					+ errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", tables.size());
		result.setInt("total_success_count", success);
		result.setInt("total_error_count", unSuccess);
		// dts holds the lpn_id of each failed row, in input order.
		result.setObject("dts", list);
		return result;
	}

	/**
	 * 确认品质
	 */
	@ResponseBody
	@RequestMapping(value = "/affirmQuality", method = {RequestMethod.POST})
	public DataRow affirmQuality(@RequestBody final DataTable tables){
		// Same per-row batch pattern as bakeCancel, with the quality-confirmation service calls.
		int success = 0; int unSuccess = 0;
		List<String> list = new ArrayList<>();
		DataRow result = new DataRowImpl();
		result.setString("result", "ok");
		result.setInt("total", tables.size());
		StringBuilder errMsg = new StringBuilder();
		for(int i = 0; i < tables.size(); i++){
			DataRow row2 = tables.get(i);
			try {
				// Reuses the bake-cancel parameter check, so each row also needs org_code and lpn.
				this.bakeCancelSetRowCheckData(row2);
				// Set before the check so both service calls see the flag on the row.
				row2.setObject("is_pc_skll", "y");
				// 检查选中的LPN
				wmsMsdManageService.disposeCheckAffirmQualityLpn(row2);
				// 保存确认品质
				wmsMsdManageService.disposeSaveAffirmQuaLityLpn(row2);
				success++;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				unSuccess++;
				if (unSuccess <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(e.getMessage());
				}
				list.add(row2.getString("lpn_id"));
			}
		}
		String message = "";
		if (unSuccess == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
					new Object[]{tables.size(), success, unSuccess});
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
					new Object[]{tables.size(), success, unSuccess}) + "\n"
					+ errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", tables.size());
		result.setInt("total_success_count", success);
		result.setInt("total_error_count", unSuccess);
		result.setObject("dts", list);
		return result;
	}

	/**
	 * 放入烤箱参数
	 */
	private void ovenPutInParams(DataRow params) {
		// org_code, lpn and msd_bx_code must all be present; the services read the scanned code
		// from lpn_qrcode, not from lpn.
		checkHelper.checkDataRow(params, new String[]{"org_code","lpn", "msd_bx_code"}, 3L);
		params.setString("lpn_qrcode", params.getString("lpn"));
	}

	/**
	 * 封签出库参数
	 */
	private void packetOutParams(Params params) {
		// Sealed outbound needs no box code, only org_code and lpn.
		checkHelper.checkDataRow(params, new String[]{"org_code","lpn"}, 3L);
		params.setString("lpn_qrcode", params.getString("lpn"));
	}

	/** 校验列表数据的参数 */
	private void bakeCancelSetRowCheckData(DataRow row) {
		// Uses checkParams per row, unlike the single-request endpoints, which use checkDataRow;
		// lpn is then copied into lpn_qrcode for the services.
		checkHelper.checkParams(row, new String[]{"org_code", "lpn"}, 3L);
		row.setString("lpn_qrcode", row.getString("lpn"));
	}
}
