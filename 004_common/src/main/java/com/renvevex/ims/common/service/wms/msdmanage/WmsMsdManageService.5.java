package com.renvevex.ims.common.service.wms.msdmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsMsdManageService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	// 修改 wms.msdManage lpn出库（）保存业务处理明细 更新WMS湿敏卡 条码
	private void disSaveLpnThcOutUpWmsMsdHw(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow hwHd = row.getObject("wms_msd_hw_hd", DataRow.class);

		row.setObject("adevCode", hwHd.getObject("msd_dp_code"));
		row.setObject("utime", hwHd.getObject("btime"));

		DataRow delHw = DataRowImpl.create();
		delHw.setObject("old_org_code", bsLpnStock.getObject("org_code"));
		delHw.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		// The LPN's own row is deleted before the check below, so the check only finds other
		// barcodes still on this card.
		masterDaoHelper.deleteTable("wms_msd_hw", delHw);

		// 检查湿敏卡上是否还有其他条码，没有则更新设备状态
		DataRow hwHw = row.getObject("wms_msd_hw_hd", DataRow.class);
		String sqlHw = "select 1 from wms_msd_hw where org_code =:org_code and msd_dp_code = :msd_dp_code";
		Boolean aBoolean = masterDaoHelper.hasData(sqlHw, hwHw);
		// The device goes to status 2 only when no barcode is left on the card. A missing
		// bs_dev_hd is an error only in that case.
		if (!aBoolean) {
			// 无效 设备编码 msd_dp_code
			DataRow devHd = row.getObject("bs_dev_hd", DataRow.class);
			if (null == devHd) {
				throw new BusinessException(
						messageHelper.getAsFormat("common.undefined.with.org",
								new Object[] { messageHelper.get("column.msd_dp_code"), hwHd.getObject("msd_dp_code"), hwHd.getObject("org_code") }));
			}
			// bs_dev
			DataRow devUp = DataRowImpl.create();
			devUp.setObject("old_org_code", devHd.getObject("org_code"));
			devUp.setObject("old_dev_code", devHd.getObject("dev_code"));
			devUp.setObject("old_dev_stat", devHd.getObject("dev_stat"));
			devUp.setObject("dev_stat", 2);
			masterDaoHelper.updateTable("bs_dev", devUp);
			// 插入日志
			DataRow logRow = DataRowImpl.create();
			logRow.setObject("log_type", "m");
			logRow.setObject("log_data", CoreUtils.objectToJsonBytes(devUp));
			logRow.setObject("doc_code", hwHd.getObject("msd_dp_code"));
			masterDaoHelper.insertImsLog(logRow);

		}

	}

	// 修改 wms.msdManage lpn出库（）保存业务处理明细 累加WMS RD时长
	private void disSaveLpnThcOutWmsMsdRd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow dataRow = row.getObject("wms_msd_hw_hd", DataRow.class);
		if (null == dataRow) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					new Object[] { messageHelper.get("column.lpn"), bsLpnStock.getObject("lpn"), bsLpnStock.getObject("org_code") }));
		}
		DataRow dataRowRd = row.getObject("wms_msd_rd_hd", DataRow.class);
		if (null == dataRowRd) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					new Object[] { messageHelper.get("column.lpn"), bsLpnStock.getObject("lpn"), bsLpnStock.getObject("org_code") }));
		}
		Date btime = dataRow.getDate("btime");
		// getDayHourMinSecCompare is given row and leaves min_row on it, so min_row must be read
		// only after this call.
		BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);
		DataRow minRow = row.getObject("min_row", DataRow.class);
		long min = minRow.getLong("min");
		long sec = minRow.getLong("sec");
		BigDecimal bd = null;
		if (0 == sec) {
			bd = new BigDecimal(min);
		} else {
			// Seconds become a fraction of a minute; for example min 12 and sec 45 give 12 + 45/60
			// = 12.75.
			bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60), min);
		}
		// Truncated, not rounded, to two decimals, so 12.339 is stored as 12.33 and the total
		// never exceeds the measured time.
		BigDecimal bigDecimal = bd.setScale(2, RoundingMode.DOWN);
		DataRow in = new DataRowImpl();
		in.setObject("old_org_code", bsLpnStock.getObject("org_code"));
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("old_htm", dataRowRd.getObject("htm"));
		// The new time is added to the current htm, and old_htm carries the value it was read at.
		in.setObject("htm", bigDecimal.add(dataRowRd.getNumeric("htm")));
		masterDaoHelper.updateTable("wms_msd_rd", in);
	}

	// 修改 wms.msdManage lpn出库（）保存业务处理明细 结束LPN的MSD状态
	private void disSaveLpnThcOutUpBsMsdStat(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// Taking an LPN out of the oven leaves its MSD state unchanged.
		if (params.existsAndNotEmpty("oven")) {// 烤箱内出库结束MSD状态不做处理
			return;
		}
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		// The old_ keys hold the values as read, and the plain key holds the new state.
		in.setObject("msd_stat", 1);
		in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);
		// 插入日志
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	private void disCkOpInLpnDsHkOrDsBoxIsNull(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// 条码没有绑定MSD【MSD条码】盒
		if (row.isNotNull("msd_bx_hd")) {
			return;
		}
		// 物料的编织时间范围 ds_hk_hd
		DataTable dsHk = row.getObject("ds_hk_hd", DataTable.class);
		// 获取设备当中的MSD盒
		DataRow dsBox = row.getObject("ds_box_hd", DataRow.class);
		// 最低
		BigDecimal msdBxTel = dsBox.getNumeric("msd_bx_te_l");
		// 最高
		BigDecimal msdBxTeh = dsBox.getNumeric("msd_bx_te_h");
		// 过滤
		queryExcludeDsHks(dsHk, msdBxTel, msdBxTeh);
		// An error is raised when no bake rule fits the box's range.
		if (dsHk.isEmpty()) {
			DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0359",
					new Object[] { bsLpnStock.getObject("mtrl_code"), msdBxTel, msdBxTeh }));
		}
		// update_flag is set to "y" once at least one rule fits, replacing the "n" set by
		// getDisposeCheckOvenPutInLpnDsBox.
		params.setObject("update_flag", "y");
		// 唯一就不处理
		if (dsHk.size() == 1) {
			// With a single matching rule, ds_hk_msd_wd and dshkmsdbox are not set.
			return;
		}
		// 否则如有需要处理
		if (dsHk.size() > 1) {
			params.setObject("dshkmsdbox", "y");
		}
		row.setObject("ds_hk_msd_wd", dsHk);
	}

	/**
	 * 
	 * intruduction : 过滤msd_bx_te不在范围之内的数据
	 *
	 * @param dsHk
	 *            待过滤的数据
	 * @param msdBxTel
	 *            下限
	 * @param msdBxTeh
	 *            上限
	 */
	private void queryExcludeDsHks(DataTable dsHk, BigDecimal msdBxTel, BigDecimal msdBxTeh) {
		// After a removal the recursive call rescans from index 0 on the shrunken table, so no row
		// is skipped when later rows shift down. Rows are kept only if msd_bx_te lies between the
		// lower and upper bound, both inclusive. Each removed row adds one level of recursion.
		for (int i = 0; i < dsHk.size(); i++) {
			DataRow dataRow = dsHk.get(i);
			BigDecimal msdBxTe = dataRow.getNumeric("msd_bx_te");
			if (!NumberUtils.greaterEqual(msdBxTe, msdBxTel) || !NumberUtils.lessEqual(msdBxTe, msdBxTeh)) {
				dsHk.remove(dataRow);
				queryExcludeDsHks(dsHk, msdBxTel, msdBxTeh);
			}
		}

	}

	private void disCkOpInLpnDsHkOrDsBoxIsNotNull(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// 条码绑定MSD【MSD条码】盒
		if (row.isNull("msd_bx_hd")) {
			return;
		}
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// 获取设备当中的MSD盒
		DataRow dsBox = row.getObject("ds_box_hd", DataRow.class);
		// 获取MSD盒的msd_bx_te
		BigDecimal msdBxTe = dsBox.getNumeric("msd_bx_te");
		// 物料的编织时间
		DataTable dsHk = row.getObject("ds_hk_hd", DataTable.class);
		// The bound box's msd_bx_te must equal one rule's value. An empty rule table always raises
		// the error.
		for (int i = 0; i < dsHk.size(); i++) {
			DataRow dataRow = dsHk.get(i);
			if (NumberUtils.equal(msdBxTe, dataRow.getNumeric("msd_bx_te"))) {
				return;
			}
		}
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.0357", new Object[] { bsLpnStock.getObject("mtrl_code"), msdBxTe }));
	}

	private void disCkOpInLpnWmhMsdBxCodeIsEmpty(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		String sql = "select lpn_id,org_code,msd_bx_code from wms_msd_hk where org_code =:org_code and msd_bx_code =:msd_bx_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		if(null == dataRow) {//不存在时
			// msd_bx_hd is set to null explicitly, so the isNull and isNotNull checks that branch
			// on it see an unbound barcode.
			row.setObject("msd_bx_hd", null);
			return;
		}
		row.setObject("msd_bx_hd",dataRow);
	}

	private void getDisposeCheckOvenPutInLpnDsHk(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow msdHd = row.getObject("msd_hda", DataRow.class);
		String sql = "select msd_be_tm,msd_bx_te,is_valid from bs_msd_be \n" + "where org_code=:org_code and msd_si_code=:msd_si_code and msd_lv_code=:msd_lv_code ";
		DataTable dataTable = masterDaoHelper.select(sql, msdHd);
		// The error for no rule at all differs from the error below, which is for rules that exist
		// but are all invalid.
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0355", new Object[] { msdHd.getObject("msd_lv_code"), msdHd.getObject("msd_si_code") }));
		}
		getDisposeCheckOvenPutInLpnDsHkDelIsValid(dataTable);
		if(dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0356", new Object[] { msdHd.getObject("msd_lv_code"), msdHd.getObject("msd_si_code") }));

		}
		row.setObject("ds_hk_hd", dataTable);
	}
	//删除无效行
	/**
	 * 
	 * intruduction : 删除无效的行
	 *
	 * @param dataTable
	 */
	private void getDisposeCheckOvenPutInLpnDsHkDelIsValid(DataTable dataTable) {
		// Only rows whose is_valid is exactly "n" are removed. A null or any other value keeps the
		// row. The call restarts the scan after each removal, as in queryExcludeDsHks.
		for(int i=0;i<dataTable.size();i++) {
			DataRow dataRow = dataTable.get(i);
			if("n".equals(dataRow.getString("is_valid"))) {
				dataTable.remove(dataRow);
				getDisposeCheckOvenPutInLpnDsHkDelIsValid(dataTable);
			}
		}
	}

	private void getDisposeCheckOvenPutInLpnDsBox(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		String sql = "select msd_bx_te,msd_bx_te_l,msd_bx_te_h \n" + "from vi_bs_dev_bx where org_code=:org_code  and msd_bx_code=:msd_bx_code";
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		if (null == dataRow) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					new Object[] { messageHelper.get("column.msd_bx_code"), params.getObject("msd_bx_code"), params.getObject("org_code") }));
		}
		row.setObject("ds_box_hd", dataRow);
		// This resets update_flag to "n". Running it after the unbound-box check would overwrite
		// that check's "y".
		params.setObject("update_flag", "n");
	}

	private void disCkOvenPutInLpnBsMtrlMsd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select org_code,mtrl_code,msd_si_code,msd_lv_code from bs_mtrl_msd " + "where org_code =:org_code and mtrl_code =:mtrl_code";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		if (null == dataRow) {
			// A material without MSD settings raises a SystemException, not a BusinessException.
			throw new SystemException(messageHelper.getAsFormat("wms.msg.0354", new Object[] { bsLpnStock.getObject("mtrl_code") }));
		}
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_msd_lv");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("msd_lv_code", dataRow.getObject("msd_lv_code"));
		in.setLong("check_type", 9);
		checkHelper.checkData(in);
		// The same row is reused for the second check, so it is cleared to drop the msd_lv_code
		// key.
		in.clear();
		in.setObject("model_code", "bs_msd_si");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("msd_si_code", dataRow.getObject("msd_si_code"));
		in.setLong("check_type", 9);
		checkHelper.checkData(in);
		row.setObject("msd_hda", dataRow);
	}

	private void disCkOvenPutInLpnBsMnLpnStat(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// 查找LPN最新一条制造序号记录的状态
		String sqlMn = "select lpn_mp_stat from bs_mn_lpn \n" + "where mn_inc=(select max(mn_inc) from bs_mn_lpn where org_code =:org_code and lpn_id=:lpn_id)";
		DataRow bsMnLpnHd = masterDaoHelper.selectOne(sqlMn, bsLpnStock);
		// 找不到不处理
		if (null == bsMnLpnHd) {
			return;
		}
		// 状态为2时不可操作
		if (2 == bsMnLpnHd.getInt("lpn_mp_stat")) {
			columnMapHelper.getColumnValueName("lpn_mp_stat", bsMnLpnHd.getInt("lpn_mp_stat"));
			// lpn_mp_stat is copied onto the stock row so the error message can show it.
			bsLpnStock.addAll(bsMnLpnHd, new String[] { "lpn_mp_stat" });
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStock, "lpn", "lpn_mp_stat"));
		}
	}

	private void disCkOvenPutInLpnWmsMsdHk(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select msd_bx_code from wms_msd_hk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		// 条码已绑定MSD盒
		if (null != dataRow) {
			throw new SystemException(messageHelper.getAsFormat("wms.msg.0345", new Object[] { bsLpnStock.getObject("lpn"), dataRow.getObject("msd_bx_code") }));
		}
	}

	/**
	 * Unlike getDisposeCheckOvenPutInLpnDsHk, this does not read is_valid or drop invalid rules.
	 */
	private void queryShowDsHkMsdBoxDsHk(DataRow params, DataRow row) {
		DataRow msdHd = row.getObject("msd_hda", DataRow.class);
		String sql = "select msd_be_tm,msd_bx_te from bs_msd_be \n" + "where org_code=:org_code and msd_si_code=:msd_si_code and msd_lv_code=:msd_lv_code ";
		DataTable dataTable = masterDaoHelper.select(sql, msdHd);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0355", new Object[] { msdHd.getObject("msd_lv_code"), msdHd.getObject("msd_si_code") }));
		}
		row.setObject("ds_hk_hd", dataTable);
	}

	private void queryShowDsHkMsdBoxDsHkOrDsBoxIsNull(DataRow params, DataRow row) {
		// 物料的编织时间范围 ds_hk_hd
		DataTable dsHk = row.getObject("ds_hk_hd", DataTable.class);
		// 获取设备当中的MSD盒
		DataRow dsBox = row.getObject("ds_box_hd", DataRow.class);
		// 最低
		BigDecimal msdBxTel = dsBox.getNumeric("msd_bx_te_l");
		// 最高
		BigDecimal msdBxTeh = dsBox.getNumeric("msd_bx_te_h");
		// 过滤
		queryExcludeDsHks(dsHk, msdBxTel, msdBxTeh);
		if (dsHk.isEmpty()) {
			DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0359",
					new Object[] { bsLpnStock.getObject("mtrl_code"), msdBxTel, msdBxTeh }));
		}
		params.setObject("update_flag", "y");
		// 否则如有需要处理
		if (dsHk.size() > 1) {
			params.setObject("dshkmsdbox", "y");
		}
		row.setObject("ds_hk_msd_wd", dsHk);
	}

	private void disposeSaveOvenPutInDsBox(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// This is the same lookup as getDisposeCheckOvenPutInLpnDsBox, but it leaves update_flag
		// alone.
		String sql = "select msd_bx_te,msd_bx_te_l,msd_bx_te_h \n" + "from vi_bs_dev_bx where org_code=:org_code  and msd_bx_code=:msd_bx_code";
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		if (null == dataRow) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					new Object[] { messageHelper.get("column.msd_bx_code"), params.getObject("msd_bx_code"), params.getObject("org_code") }));
		}
		row.setObject("ds_box_hd", dataRow);
	}

	private void disSaveOvenPutInAddBsLog(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// 其他信息插入日志
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00014");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		// lpn.MSD状态
		otherBsLogRow.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		// The log records msd_stat moving from the stock's current value to 2.
		otherBsLogRow.setObject("msd_stat", 2);
		// 日志
		bsService.insertBsLog(bsLogDto);
	}

	private void disSaveOvenPutInAddWmsMsdPd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		// WMS MSD处理记录
		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);
		// The record is written with operation type 3 and a utime of 0, starting at server time.
		in.setObject("msd_opt_type", 3);
		in.setObject("utime", 0);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		in.setObject("msd_bx_code", params.getObject("msd_bx_code"));
		masterDaoHelper.insertTable("wms_msd_pd", in);
	}
}
