package com.renvevex.ims.common.service.wms.msdmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsMsdManageService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	/**
	 * 处理拆封LPN的时间并检查时间。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>is_check 是否检查。</li>
	 *            <li>row 拆封LPN的数据。</li>
	 *            </ul>
	 */
	@SuppressWarnings("unused")
	private void disLpnTime(DataRow params) {
		// Only an is_check value of exactly "y" runs the check. Any other value, or none, returns
		// without touching the database.
		if (params.existsAndNotEmpty("is_check") && "y".equals(params.getString("is_check"))) {
			DataRow row = params.getObject("row", DataRow.class);
			DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);

			DataRow t = new DataRowImpl();
			t.addAll(bsLpnStock, new String[] { "org_code", "lpn_id" });

			boolean isPass = false;
			String mtrlCode = bsLpnStock.getString("mtrl_code");

			String pkSql = "select mtrl_code from wms_msd_pk where org_code = :org_code and lpn_id = :lpn_id";
			DataRow pkRowData = masterDaoHelper.selectOne(pkSql, t);
			if (pkRowData != null) {
				isPass = true;
				mtrlCode = pkRowData.getString("mtrl_code");
			}

			// The wms_msd_rd lookup runs after the wms_msd_pk lookup, so when both rows exist the
			// material code from wms_msd_rd wins. Only rows with btm > 0 count.
			String rdSql = "select mtrl_code from wms_msd_rd where org_code = :org_code and lpn_id = :lpn_id and btm > 0 ";
			DataRow rdRowData = masterDaoHelper.selectOne(rdSql, t);
			if (rdRowData != null) {
				isPass = true;
				mtrlCode = rdRowData.getString("mtrl_code");
			}

			if (!isPass) { // 该条码并非拆包LPN
				mtrlCode = bsLpnStock.getString("mtrl_code");
			}

			t.setObject("mtrl_code", mtrlCode);

			String lvSql = "select bs_msd_lv.msd_ex_rtm from bs_mtrl_msd "
					+ "left join bs_msd_lv on bs_mtrl_msd.org_code = bs_msd_lv.org_code and bs_mtrl_msd.msd_lv_code = bs_msd_lv.msd_lv_code "
					+ "where bs_mtrl_msd.org_code = :org_code and bs_mtrl_msd.mtrl_code = :mtrl_code";
			DataRow lvRowData = masterDaoHelper.selectOne(lvSql, t);

			if (lvRowData == null) {
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(t, new String[] { "org_code", "mtrl_code" }));
			}

			// msd_ex_rtm is in hours and is turned into seconds here, for example 72 h × 3600 =
			// 259200 s. longValue() drops any fraction.
			long exTime = NumberUtils.multiply(lvRowData.getNumeric("msd_ex_rtm"), new BigDecimal(3600)).longValue();

			long rdTime = getRdTime(t);

			long l = exTime - rdTime;
			// Exposure time equal to the limit also counts as expired. The overrun k is shown to
			// the user as hours, minutes and seconds.
			if (l <= 0) {
				long k = rdTime - exTime;
				String time = BsUtils.convertToHourMinutesSecond(k);
				String msg = messageHelper.getAsFormat("wms.msg.1665", bsLpnStock.getString("lpn"), time);
				throw new BusinessException(msg);
			}

		}
	}

	/**
	 * 处理CheckPacketLpn中wmsMsdPkRow数据组装。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>org_code 组织代码。</li>
	 *            <li>row 拆封LPN的数据。</li>
	 *            </ul>
	 */
	private void disCheckPacketLpnSaveRow(DataRow params) {
		// Either lookup may find nothing, and null is then stored under the key.
		// disSaveLpnWmsMsdRd relies on that null to choose insert over update.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select org_code,lpn_id,btime from wms_msd_pk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		row.setObject("wms_msd_pk_hd", dataRow);

		String rdSql = "select org_code,lpn_id,btm from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRowRd = masterDaoHelper.selectOne(rdSql, bsLpnStock);
		row.setObject("wms_msd_rd_hd", dataRowRd);

	}

	/**
	 * 保存拆封LPN参数校验参数。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>org_code 组织代码。</li>
	 *            <li>lpn_qrcode lpn条码。</li>
	 *            <li>row 保存拆封LPN的数据。</li>
	 *            </ul>
	 */
	private void disSaveLpnPacketParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode", "row" }, 3);
	}

	/**
	 * 保存拆封LPN参数校验参数。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>org_code 组织代码</li>
	 *            <li>lpn_qrcode LPN条码。</li>
	 *            <li>row 数据行。</li>
	 *            </ul>
	 */
	private void disposeSaveUnpackLpnParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode", "row" }, 3);
	}

	/**
	 * 检查扫描的LPN。
	 * 
	 * @param params
	 *            数据行, 必须有以下字段：
	 *            <ul>
	 *            <li>org_code 组织代码。</li>
	 *            <li>lpn_qrcode LPN条码。</li>
	 *            </ul>
	 */
	private void checkStepScanLpn(DataRow params) {
		// When lpn_id is given it takes precedence and lpn_qrcode is not read. In both branches
		// lpn_qrcode is overwritten with the resolved LPN number, and later steps read it as that
		// number.
		DataRow in = new DataRowImpl();

		if (params.existsAndNotEmpty("lpn_id")) {
			in.setObject("model_code", "bs_lpn_stock");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("lpn_id", params.getObject("lpn_id"));
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			params.setString("lpn_qrcode", dataRow.getString("lpn"));
		} else {
			checkHelper.checkParams(params, "lpn_qrcode", 3);
			String lpnQrcode = params.getString("lpn_qrcode");
			String orgCode = params.getString("org_code");
			in.setObject("org_code", orgCode);
			in.setObject("lpn_qrcode", lpnQrcode);
			String lpn = bsIdQrcodeService.getLpn(in);
			params.setString("lpn_qrcode", lpn);
		}
	}

	/**
	 * 校验扫描的lpn。
	 * 
	 * @param params
	 *            数据行，lpn_qrcode为必须的值。
	 */
	private void disposeCheckBtm(DataRow params) {
		checkHelper.checkParams(params, "lpn_qrcode", 3);
		String lpn = params.getString("lpn_qrcode");
		String orgCode = params.getString("org_code");
		DataRow par = DataRowImpl.create();
		par.setString("org_code", orgCode);
		par.setString("lpn", lpn);
		DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", par, 3L);
		params.setObject("lpn", bsLpnStock.getObject("lpn"));

		DataRow sqlPar = DataRowImpl.create();
		sqlPar.setObject("org_code", params.getObject("org_code"));
		sqlPar.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));

		String sql = "select msd_bx_code from wms_msd_hk where org_code = :org_code and lpn_id = :lpn_id";
		DataRow hkRowData = masterDaoHelper.selectOne(sql, sqlPar);
		// A reel inside a dry cabinet is rejected before any unpack or exposure checks run.
		if (hkRowData != null) {
			throw new BusinessException(
					 //此卷标[?1]在航空干燥柜[?2]中，不能清洗拆封卷标。
					messageHelper.getAsFormat("wms.msg.0501", bsLpnStock.getObject("lpn"), hkRowData.getObject("msd_bx_code")));
		}

		// mtrlCode is only used when one of the two lookups below set it. Otherwise the method
		// throws at the isPass check first.
		String mtrlCode = "";
		boolean isPass = false;

		String pkSql = "select mtrl_code from wms_msd_pk where org_code = :org_code and lpn_id = :lpn_id";
		DataRow pkRowData = masterDaoHelper.selectOne(pkSql, sqlPar);
		if (pkRowData != null) {
			isPass = true;
			mtrlCode = pkRowData.getString("mtrl_code");
		}

		String rdSql = "select mtrl_code from wms_msd_rd where org_code = :org_code and lpn_id = :lpn_id and btm > 0 ";
		DataRow rdRowData = masterDaoHelper.selectOne(rdSql, sqlPar);
		if (rdRowData != null) {
			isPass = true;
			mtrlCode = rdRowData.getString("mtrl_code");
		}

		if (!isPass) { // 该条码并非拆包LPN
			throw new BusinessException(
 					messageHelper.getAsFormat("wms.msg.0502", params.getObject("lpn")));
					//此卷标[?1]不属于拆封卷标，无需清洗拆封卷标。
		}

		sqlPar.setObject("mtrl_code", mtrlCode);

		String lvSql = "select bs_msd_lv.msd_ex_rtm from bs_mtrl_msd "
				+ "left join bs_msd_lv on bs_mtrl_msd.org_code = bs_msd_lv.org_code and bs_mtrl_msd.msd_lv_code = bs_msd_lv.msd_lv_code "
				+ "where bs_mtrl_msd.org_code = :org_code and bs_mtrl_msd.mtrl_code = :mtrl_code";
		DataRow lvRowData = masterDaoHelper.selectOne(lvSql, sqlPar);

		if (lvRowData == null) {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(sqlPar, new String[] { "org_code", "mtrl_code" }));
		}

		// Same hours-to-seconds conversion as in disLpnTime, for example 168 h gives 604800 s.
		long exTime = NumberUtils.multiply(lvRowData.getNumeric("msd_ex_rtm"), new BigDecimal(3600)).longValue();

		long rdTime = getRdTime(sqlPar);

		// Exposure time is still left, so clearing it needs the client's consent. The request
		// passes once confirm_msd_clear_btm is present with any value other than "n". When no time
		// is left, the method returns without asking.
		if (exTime > rdTime) {
			String timeStr = calcTimeSpendText(exTime - rdTime);
			String confirmMsg = messageHelper.getAsFormat("wms.msg.0503", bsLpnStock.getString("lpn"), timeStr);
 			//此卷标[?1]还有[?2]的室温暴露时间，未达到其最短暴露时间，是否强制清除剩余拆封时间。
			if (params.notExistsOrIsEmpty("confirm_msd_clear_btm") || "n".equals(params.getString("confirm_msd_clear_btm"))) {
				throw new ClientConfirmException("confirm_msd_clear_btm", confirmMsg);
			}
		}
	}

	/**
	 * 计算时间花费文本 转换为 HH:mm:ss
	 * 
	 * @param second
	 *            传入的时间单位为秒
	 */
	protected String calcTimeSpendText(long second) {
		// Splits seconds into h:m:s, for example 3725 s gives 01:02:05. Hours are not capped, so
		// 100 h or more gives three or more hour digits.
		long hour = NumberUtils.divide(BigDecimal.valueOf(second), 3600).longValue();
		long min = NumberUtils.divide(NumberUtils.subtract(BigDecimal.valueOf(second), NumberUtils.multiply(BigDecimal.valueOf(hour), 3600)), 60).longValue();
		long sec = second - hour * 60 * 60 - min * 60;
		return reStrTwo(hour) + ":" + reStrTwo(min) + ":" + reStrTwo(sec);
	}

	/**
	 * Pads only single-digit values, for example 5 becomes "05", while 123 stays "123".
	 */
	protected String reStrTwo(long s) {
		if ((s + "").length() == 0) {
			return "00";
		} else if ((s + "").length() == 1) {
			return "0" + s;
		}
		return s + "";
	}

	/**
	 * 检查拆封LPN的温湿度卡的管控记录是否存在。
	 * 
	 * @param params
	 *            将比对组装好数据。
	 */
	private void disCheckUnpackLpnWmsMsdPk(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select 1 from wms_msd_pk where org_code=:org_code and lpn_id =:lpn_id ";
		// An existing wms_msd_pk row means the reel was already unpacked, so unpacking it again is
		// refused. disCkPacketLpnWmsMsdPk applies the opposite rule.
		if (masterDaoHelper.hasData(sql, bsLpnStock)) {
			// [?]已拆包的物料不可拆包!
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0346", bsLpnStock.getObject("lpn")));
		}
	}

	/**
	 * 根据卷标对应的物料编号校验物料是否是温湿度管控物料。
	 * 
	 * @param params
	 *            将比对的数据的lpn_id,已经处理好放在row内。
	 */
	private void disCkUnpackLpnBsMtrl(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mtrl");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setLong("check_type", 9);
		DataRow dataRow = checkHelper.checkData(in);
		// Only an explicit "n" rejects the material. Any other is_msd value passes.
		if ("n".equals(dataRow.getString("is_msd"))) {
			String msg = messageHelper.getAsFormat("wms.msg.1651", params.getObject("lpn_qrcode"),
					bsLpnStock.getObject("mtrl_code"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * 检查卷标对应的lpn的主数据。
	 * 
	 * @param params
	 */
	@SuppressWarnings("unused")
	private void disCkUnpackLpnBsLpnStock(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// The sequence check runs before the stock lookup, so its error is reported first.
		bsLpnCommonService.checkSeqLpn(params.getString("lpn_qrcode"), params.getString("org_code"));
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn", params.getObject("lpn_qrcode"));
		in.setLong("check_type", 5129);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_lpn_stock_hd", dataRow);
	}

	/**
	 * 处理检查要拆封的lpn参数。
	 * 
	 * @param params
	 */
	private void disCkUnpackLpnParams(DataRow params) {
		checkHelper.checkDataRow(params, new String[] { "org_code" }, 3);
		// With lpn_id present, lpn_qrcode is not required. org_code is always required.
		if (params.existsAndNotEmpty("lpn_id")) {
			return;
		}
		if (params.notExistsOrIsEmpty("lpn_qrcode")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.getColumn("lpn")));
		}
	}

	/**
	 * 拆封完成后，需要给工单物料写入log。
	 * 
	 * @param params
	 *            从params内获取信息。
	 */
	private void disSaveLpnAddBsLog(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00010");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		otherBsLogRow.setObject("msd_stat", 1);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 保存拆封LPN时向拆封卷标拆封领料表增加数据。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>lpn_id 卷标LPNID。</li>
	 *            <li>org_code 组织代码。</li>
	 *            <li>row 要输出的数据。</li>
	 *            </ul>
	 */
	private void disSaveLpnAddWmsMsdPd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// The database server's clock is used, so btime is on the same clock as other
		// server-stamped rows.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);
		in.setObject("msd_opt_type", 1);
		in.setObject("utime", 0);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 * 保存拆封LPN时拆封卷标室温暴露表数据 。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>row 要输出的数据。</li>
	 *            </ul>
	 */
	private void disSaveLpnWmsMsdRd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		String userCode = requestHelper.getUser().getUserCode();
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		DataRow dataRow = row.getObject("wms_msd_rd_hd", DataRow.class);
		// No wms_msd_rd row was loaded, so one is inserted with btm, htm and ktm at 0. An existing
		// row only gets its updated_by and updated_date changed. The old_* values name the row as
		// it was loaded.
		if (null == dataRow) {
			// 新增
			in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
			in.setObject("org_code", bsLpnStock.getObject("org_code"));
			in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
			in.setObject("btm", 0);
			in.setObject("htm", 0);
			in.setObject("ktm", 0);
			masterDaoHelper.insertTable("wms_msd_rd", in);
		} else {
			// 更新
			in.setObject("old_updated_by", dataRow.getObject("updated_by"));
			in.setObject("updated_by", userCode);
			in.setObject("old_updated_date", dataRow.getObject("updated_date"));
			in.setObject("updated_date", serverDateTime);
			in.setObject("old_org_code", dataRow.getObject("org_code"));
			in.setObject("old_lpn_id", dataRow.getObject("lpn_id"));

			masterDaoHelper.updateTable("wms_msd_rd", in);
		}
	}

	/**
	 * 保存拆封LPN时向拆封卷标干燥领料表(wms_msd_pk)中记录卷标的拆封管理数据。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>row 要输出的数据。</li>
	 *            <li>lpn_id 卷标LPNID。</li>
	 *            <li>org_code 组织代码。</li>
	 *            </ul>
	 */
	private void disSaveLpnAddWmsMsdPk(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		masterDaoHelper.insertTable("wms_msd_pk", in);
	}

	/**
	 * 检查拆封lpn并且组装数据。
	 * 
	 * @param params
	 *            需要检查的lpn的lpn以及组织代码(org_code)。
	 * @param row
	 *            处理好的数据。
	 */
	private void getBsLpnStock(DataRow params, DataRow row) {
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn", params.getObject("lpn_qrcode"));
		in.setLong("check_type", 1033);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_lpn_stock_hd", dataRow);
	}

	/**
	 * 保存拆封LPN时修改lpn的拆封状态。
	 * 
	 * @param params
	 *            params 参数中必须有的值:
	 *            <ul>
	 *            <li>row 要修改的lpn数据。</li>
	 *            </ul>
	 */
	private void disSaveLpnUpBsMsdStat(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// Any non-empty oven value skips both the status update and its log.
		if (params.existsAndNotEmpty("oven")) {
			return;
		}
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);

		DataRow in = new DataRowImpl();
		// old_msd_stat holds the value read with the stock record. msd_stat 1 must match the value
		// disSaveLpnAddBsLog records.
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("msd_stat", 1);
		in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);

		// The ims log stores the same update row as JSON, keyed by the LPN number.
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * 检查拆封lpn之前,检查lpn物流状态。<br>
	 * <lu>
	 * <li>如果物流状态=2，则不能拆包
	 * <li>其他正常拆包
	 * </lu>
	 * 
	 * @param params
	 *            需要检查的卷标lpn.
	 */
	private void disCkPacketLpnBsMnLpn(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// Only the row with the highest mn_inc for this lpn_id is checked, which is the latest
		// movement.
		String sql = "select lpn_mp_stat from bs_mn_lpn where \n" + "mn_inc =(select max(mn_inc)from bs_mn_lpn where lpn_id=:lpn_id)";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		// An LPN with no movement record is allowed. Among the movement states, only lpn_mp_stat 2
		// blocks it.
		if (null == dataRow) {
			return;
		}
		// 物流状态
		// [?1]的[?2]是[?3]，不允许执行此操作。
		if (2 == dataRow.getInt("lpn_mp_stat")) {
			String paramLpn = messageHelper.get("column.lpn"); // lpn
			String paramLpnLockType = messageHelper.get("column.lpn_mp_stat"); // 物流状态
			String lpn = bsLpnStock.getString("lpn"); // 传入的lpn
			String lpnLockTypeMessage = columnMapHelper.getColumnValueName("lpn_mp_stat", dataRow.getInt("lpn_mp_stat")); // 选中的值
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", paramLpn, lpn, paramLpnLockType, lpnLockTypeMessage);
			throw new BusinessException(message);
		}

	}

	/**
	 * 校验拆封LPN是否不在航空干燥柜中。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>lpn_id
	 *            <li>row 拆封的lpn数据。
	 *            </ul>
	 */
	private void disCkPacketLpnWmsMsdHk(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select msd_bx_code from wms_msd_hk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		// [?1]在航空干燥柜[?2]中，不能做拆封操作。
		if (null != dataRow) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0347", bsLpnStock.getObject("lpn"), dataRow.getObject("msd_bx_code")));
		}
	}

	/**
	 * 检查拆封卷标是否已拆封。
	 * 
	 * @param params
	 *            params参数中必须有的几个参数 。
	 *            <ul>
	 *            <li>lpn 卷标编号。</li>
	 *            <li>lpn_id LPNID。</li>
	 *            <li>row 要处理的数据。</li>
	 *            <li>org_code 组织代码。</li>
	 *            </ul>
	 */
	private void disCkPacketLpnWmsMsdPk(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select 1 from wms_msd_pk where org_code=:org_code and lpn_id =:lpn_id ";
		// A reel without a wms_msd_pk row has not been unpacked yet, so this packet operation is
		// refused.
		if (!masterDaoHelper.hasData(sql, bsLpnStock)) {
			// [?]还未拆包。
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0348", bsLpnStock.getObject("lpn")));
		}
	}

	/**
	 * 根据卷标对应的物料编号校验物料是否是温湿度管控物料。
	 * 
	 * @param params
	 *            将比对的数据的lpn_id,已经处理好放在row内。
	 */
	private void disCkPacketLpnBsMtrl(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mtrl");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setLong("check_type", 9);
		DataRow dataRow = checkHelper.checkData(in);
		if ("n".equals(dataRow.getString("is_msd"))) {
			String msg = messageHelper.getAsFormat("wms.msg.1651", params.getObject("lpn_qrcode"),
					bsLpnStock.getObject("mtrl_code"));
			throw new BusinessException(msg);
		}
	}
}
