package com.renvevex.ims.common.service.wms.msdmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * MSD steps for LPN outbound and for split copying; each method passes its results to later steps
 * through keys in inParam and in its nested "row" DataRow, so the call order matters.
 */
public class WmsMsdManageService extends BaseService {

	/**
	 * LPN出库-更新插入MSD明细数据
	 *
	 * @param inParam
	 * @param row
	 */
	private void disSpOutLpnAddWmsMsdPd(DataRow inParam, DataRow row) {
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();

		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bs_lpn_stock_hd.getObject("org_code"));
		in.setObject("lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		in.setObject("mtrl_code", bs_lpn_stock_hd.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);// 开始时间等于当前时间
		in.setObject("msd_opt_type", 4);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		in.setObject("msd_bx_code", row.getObject("adevCode"));

		// 回写 utime 耗时(分钟) = 当前时间 - wms_msd_hk的 btime
		DataRow wms_msd_hk_hd = (DataRow)row.getObject("wms_msd_hk_hd",DataRow.class);
		Date btime = wms_msd_hk_hd.getDate("btime");
		// 计算天时分秒的间隔
		BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);
		DataRow min_row = (DataRow) row.getObject("min_row",DataRow.class);
		long min = min_row.getLong("min");
		long sec = min_row.getLong("sec");
		BigDecimal bd = null;
		// With no seconds the division is skipped and the whole minutes are used as they are.
		if(0L == sec){
			bd = new BigDecimal(min);
		}else {
			// utime is minutes with seconds as a fraction, rounded to 2 places HALF_UP; 12 min 45
			// s gives 12.75, and 12 min 20 s gives 12.33.
			bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60),min);
		}
		BigDecimal bigDecimal = bd.setScale(2, RoundingMode.HALF_UP);
		in.setObject("utime", bigDecimal);

		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 * LPN出库- 更新BS_DEV的设备状态，删除MSD相关表
	 *
	 * @param inParam
	 * @param row
	 */
	private void disSpOutLpnUpBsDevDelTables(DataRow inParam, DataRow row) {
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class) ;
		DataRow dataRow = (DataRow) row.getObject("wms_msd_hk_hd",DataRow.class);
		String msdBxCode = dataRow.getString("msd_bx_code");
		// disSpOutLpnAddWmsMsdPd reads adevCode from row; within this class it is set only here,
		// from the box code of the wms_msd_hk row about to be deleted, so this step must run
		// before that one.
		row.setObject("adevCode",msdBxCode);

		// 删除wms_msd_pk表
		DataRow delPk = new DataRowImpl();
		delPk.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delPk.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));

		// 删除wms_msd_hw表
		DataRow delHw = new DataRowImpl();
		delHw.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delHw.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));

		// 删除wms_msd_hk
		DataRow delHk = new DataRowImpl();
		delHk.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delHk.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));

		// 删除wms_msd_rd
		DataRow delRd = new DataRowImpl();
		delRd.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delRd.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));


		// The three flags must be present in row; the cast value is unboxed, so a missing flag
		// throws instead of skipping the delete.
		Boolean aBoolean = (Boolean)row.getObject("wms_msd_pk_boolean",Boolean.class);
		 if(aBoolean){
			 masterDaoHelper.deleteTable("wms_msd_pk", delPk);
		 }

		 Boolean bBoolean = (Boolean)row.getObject("wms_msd_hw_boolean",Boolean.class);
		 if(bBoolean){
			 masterDaoHelper.deleteTable("wms_msd_hw", delHw);
		 }
			Boolean dBoolean = (Boolean)row.getObject("wms_msd_rd_boolean",Boolean.class);
			 if(dBoolean){
				 masterDaoHelper.deleteTable("wms_msd_rd", delRd);
			 }
		// wms_msd_hk is always deleted, and before the check below, so the check counts only the
		// other LPNs still in the same box.
		masterDaoHelper.deleteTable("wms_msd_hk", delHk);



		String sql = "select 1 from wms_msd_hk where org_code =:org_code and msd_bx_code =:msd_bx_code ";
		// Binds org_code and msd_bx_code from the deleted wms_msd_hk row, not from inParam.
		Boolean cBoolean = masterDaoHelper.hasData(sql, dataRow);
		// The device status is changed and logged only when no LPN is left in this box for the
		// organization.
		if(!cBoolean){
			// 同一个工厂下,msd_bx_code(主键dev表code)没有正在使用的箱子了;更新dev的状态
			DataRow devHd = (DataRow) row.getObject("bs_dev_hd",DataRow.class);
			DataRow upDev = new DataRowImpl();
			upDev.setObject("old_org_code", inParam.getObject("org_code"));
			upDev.setObject("old_dev_code", devHd.getObject("dev_code"));
			upDev.setObject("dev_stat",2);
			upDev.setObject("old_dev_stat", devHd.getInt("dev_stat"));
			masterDaoHelper.updateTable("bs_dev", upDev);
			// 记入日志
			DataRow logRow = DataRowImpl.create();
			logRow.setObject("log_type", "m");
			logRow.setObject("log_data",
					CoreUtils.objectToJsonBytes(upDev));
			logRow.setObject("doc_code", devHd.getObject("dev_code"));
			masterDaoHelper.insertImsLog(logRow);
		}
	}

	/**
	 * LPN出库- 更新LPN库存表的msd状态
	 *
	 * @param inParam
	 * @param row
	 */
	private void disSpOutLpnStockMsdStat(DataRow inParam, DataRow row) {
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		// This path sets msd_stat 3; disSaveBcScanLpnStockMsdStat sets 1 for the same record.
		in.setObject("msd_stat", 3);
		in.setObject("old_msd_stat", bs_lpn_stock_hd.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);

		// 记入日志
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bs_lpn_stock_hd.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * 根据wms_msd_hk 的btime 判断LPN是否到可解除时间
	 *
	 * @param inParam
	 */
	private void disCkBcScanLpnWmsmsdHkBtime(DataRow inParam) {
		// 弹窗确认后再次调用时清除标记直接返回
		 if(inParam.existsAndNotEmpty("bake_cancel_pop_up")){
		 	// The flag is removed so that only the confirmed repeat call skips the check, and
		 	// later calls check again.
		 	inParam.remove("bake_cancel_pop_up");
		 	return;
		 }

		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		DataRow wms_msd_hk = (DataRow) row.getObject("wms_msd_hk_hd",DataRow.class);
		DataRow bs_lpn_stock_hd = (DataRow)row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow ds_hk_hd = (DataRow) row.getObject("ds_hk_hd",DataRow.class);

		// msd_be_tm 为烘烤所需时长(小时)
		BigDecimal msd_be_tm = ds_hk_hd.getNumeric("msd_be_tm");
		// Hours are turned into milliseconds; 1.5 h gives 5,400,000. longValue drops any fraction
		// of a millisecond.
		long msdBeTmTime = NumberUtils.multiply(msd_be_tm,3600*1000).longValue();// 烘烤所需时长 小时*60*60*1000毫秒
		// 当前时间 - wms_msd_hk.btime < msd_be_tm 就表示没到
		Date btime = wms_msd_hk.getDate("btime");
		Date currentDate = masterDaoHelper.getServerDateTime();

		// 计算天时分秒的间隔
		BsUtils.getDayHourMinSecCompare(row, btime, currentDate);
		DataRow min_row = (DataRow) row.getObject("min_row",DataRow.class);
		long min = min_row.getLong("min");
		long sec = min_row.getLong("sec");
		// Elapsed time in milliseconds, on the same scale as msdBeTmTime; 90 min 30 s gives
		// 5,430,000, which is at or past a 1.5 h bake.
		long useTime = min*60*1000+sec*1000;

		// At or past the bake time the method only sets a message and a flag and does not stop the
		// flow; the caller shows the popup and calls again.
		if(useTime >= msdBeTmTime ){
			String errorMsg = messageHelper.getAsFormat("wms.msg.0368",new Object[]{bs_lpn_stock_hd.getString("lpn")});
			row.setObject("bake_cancel_pop_up_message",errorMsg);
			inParam.setObject("bake_cancel_pop_up","bake_cancel_pop_up");
		}
	}

	/**
	 * LPN出库-更新插入MSD明细数据
	 *
	 * @param inParam
	 */
	private void disSaveBcScanLpnAddWmsMsdPd(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		DataRow bs_lpn_stock_hd = (DataRow)row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();

		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bs_lpn_stock_hd.getObject("org_code"));
		in.setObject("lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		in.setObject("mtrl_code", bs_lpn_stock_hd.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);// 开始时间等于当前时间
		in.setObject("msd_opt_type", 9);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		in.setObject("msd_bx_code", row.getObject("adevCode"));
		// 回写 utime 耗时(分钟) = 当前时间 - wms_msd_hk的 btime
		DataRow wms_msd_hk_hd = (DataRow)row.getObject("wms_msd_hk_hd",DataRow.class);
		Date btime = wms_msd_hk_hd.getDate("btime");

		// 计算天时分秒的间隔
		BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);
		DataRow min_row = (DataRow) row.getObject("min_row",DataRow.class);
		long min = min_row.getLong("min");
		long sec = min_row.getLong("sec");
		BigDecimal bd = null;
		if(0L == sec){
			bd = new BigDecimal(min);
		}else {
			bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60),min);
		}
		BigDecimal bigDecimal = bd.setScale(2, RoundingMode.HALF_UP);
		in.setObject("utime", bigDecimal);

		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 *
	 * LPN出库, POD出库确认, 扫描仓位需删除已经存在的wms_msd_hk 和给对应设备状态改空闲
	 * @param inParam
	 */
	private void disSaveBcScanLpnDelWmsMsdHkOrDev(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);

		DataRow bs_lpn_stock_hd = (DataRow)row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow dataRow = (DataRow) row.getObject("wms_msd_hk_hd",DataRow.class);
		String msdBxCode = dataRow.getString("msd_bx_code");
		// Keeps the box code in row before its wms_msd_hk row is deleted, so a later step can
		// still write it as msd_bx_code.
		row.setObject("adevCode",msdBxCode);
		DataRow delHk = new DataRowImpl();
		delHk.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delHk.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		// Deleted before the check below so the current LPN no longer counts as using the box.
		masterDaoHelper.deleteTable("wms_msd_hk", delHk);

		String sql = "select 1 from wms_msd_hk where org_code =:org_code and msd_bx_code =:msd_bx_code ";
		Boolean aBoolean = masterDaoHelper.hasData(sql, dataRow);
		if(!aBoolean){
			// 同一个工厂下,msd_bx_code(主键dev表code)没有正在使用的箱子了;更新dev的状态
			DataRow devHd = (DataRow) row.getObject("bs_dev_hd",DataRow.class);
			DataRow upDev = new DataRowImpl();
			upDev.setObject("old_org_code", inParam.getObject("org_code"));
			upDev.setObject("old_dev_code", devHd.getObject("dev_code"));
			upDev.setObject("dev_stat",2);
			upDev.setObject("old_dev_stat", devHd.getInt("dev_stat"));
			masterDaoHelper.updateTable("bs_dev", upDev);
			// 记入日志
			DataRow logRow = DataRowImpl.create();
			logRow.setObject("log_type", "m");
			logRow.setObject("log_data",
					CoreUtils.objectToJsonBytes(upDev));
			logRow.setObject("doc_code", devHd.getObject("dev_code"));
			masterDaoHelper.insertImsLog(logRow);
		}
	}

	/**
	 * 	LPN出库, POD出库确认, 扫描仓位需更新LPN的MSD状态
	 * @param inParam
	 */
	private void disSaveBcScanLpnStockMsdStat(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		DataRow bs_lpn_stock_hd = (DataRow)row.getObject("bs_lpn_stock_hd",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		// This path sets msd_stat 1; disSpOutLpnStockMsdStat sets 3.
		in.setObject("msd_stat", 1);
		in.setObject("old_msd_stat", bs_lpn_stock_hd.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);

		// 记入日志
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bs_lpn_stock_hd.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	// 分库拆批 wmsCopMsdRdForSplit 自定义服务开始



	/**
	 * 复制创建wms_msd_pd
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdPd(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		// 如果无数据就 直接退出
		if(row.notExists("wms_msd_pd")){
			return;
		}

		DataTable dts = (DataTable) row.getObject("wms_msd_pd", DataTable.class);
		DataTable adds = new DataTable();

		dts.forEach(wms_msd_hk -> {
			DataRowImpl in = new DataRowImpl();
			adds.add(in);
			// Each copy gets a new msd_pd_id so it does not reuse the key of the source row.
			in.setObject("msd_pd_id", uuidHelper.next());
			// Copies are moved to the destination LPN; every other field comes from the source
			// row.
			in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
			in.setObject("org_code", wms_msd_hk.getObject("org_code"));
			in.setObject("mtrl_code", wms_msd_hk.getObject("mtrl_code"));
			// A non-empty amtrl_code replaces the copied material code; the same rule holds in
			// every copy method here.
			if(inParam.existsAndNotEmpty("amtrl_code")){
				in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
			}
			in.setObject("btime", wms_msd_hk.getObject("btime"));
			in.setObject("msd_opt_type", wms_msd_hk.getObject("msd_opt_type"));
			in.setObject("utime", wms_msd_hk.getObject("utime"));
			in.setObject("msd_bx_code", wms_msd_hk.getObject("msd_bx_code"));
			in.setObject("msd_dp_code", wms_msd_hk.getObject("msd_dp_code"));
			in.setObject("msd_opt_by", wms_msd_hk.getObject("msd_opt_by"));
			in.setObject("remark", wms_msd_hk.getObject("remark"));
		});

		// The source LPN may have no wms_msd_pd rows; the insert is skipped when nothing was
		// copied.
		if(adds.isNotEmpty()){
			masterDaoHelper.insertTable("wms_msd_pd", adds);
		}
	}

	/**
	 * 复制创建一条wms_msd_hw
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdHw(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		// The get method stores null when the source LPN has no wms_msd_hw row, so nothing is
		// copied.
		if(row.existsAndIsNull("wms_msd_hw")){
			return;
		}
		DataRow wms_msd_hk = (DataRow) row.getObject("wms_msd_hw", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
		in.setObject("org_code", wms_msd_hk.getObject("org_code"));
		in.setObject("mtrl_code", wms_msd_hk.getObject("mtrl_code"));
		if(inParam.existsAndNotEmpty("amtrl_code")){
			in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
		}
		in.setObject("btime", wms_msd_hk.getObject("btime"));
		in.setObject("msd_opt_by", wms_msd_hk.getObject("msd_opt_by"));
		in.setObject("msd_dp_code", wms_msd_hk.getObject("msd_dp_code"));
		masterDaoHelper.insertTable("wms_msd_hw", in);

	}

	/**
	 * 复制创建一条wms_msd_hk
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdHk(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		// The get method stores null when the source LPN has no wms_msd_hk row, so nothing is
		// copied.
		if(row.existsAndIsNull("wms_msd_hk")){
			return;
		}
		DataRow wms_msd_hk = (DataRow) row.getObject("wms_msd_hk", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
		in.setObject("org_code", wms_msd_hk.getObject("org_code"));
		in.setObject("mtrl_code", wms_msd_hk.getObject("mtrl_code"));
		if(inParam.existsAndNotEmpty("amtrl_code")){
			in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
		}
		in.setObject("msd_bx_code", wms_msd_hk.getObject("msd_bx_code"));
		in.setObject("btime", wms_msd_hk.getObject("btime"));
		in.setObject("msd_opt_by", wms_msd_hk.getObject("msd_opt_by"));
		in.setObject("is_qc_cfm", wms_msd_hk.getObject("is_qc_cfm"));
		in.setObject("qc_cfm_by", wms_msd_hk.getObject("qc_cfm_by"));
		in.setObject("qc_cfm_date", wms_msd_hk.getObject("qc_cfm_date"));
		in.setObject("remark", wms_msd_hk.getObject("remark"));
		masterDaoHelper.insertTable("wms_msd_hk", in);
	}

	/**
	 * 复制创建一条wms_msd_pk
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdPk(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		// The get method stores null when the source LPN has no wms_msd_pk row, so nothing is
		// copied.
		if(row.existsAndIsNull("wms_msd_pk")){
			return;
		}
		DataRow wms_msd_pk = (DataRow) row.getObject("wms_msd_pk", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
		in.setObject("org_code", wms_msd_pk.getObject("org_code"));
		in.setObject("mtrl_code", wms_msd_pk.getObject("mtrl_code"));
		if(inParam.existsAndNotEmpty("amtrl_code")){
			in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
		}
		in.setObject("btime", wms_msd_pk.getObject("btime"));
		in.setObject("msd_opt_by", wms_msd_pk.getObject("msd_opt_by"));
		in.setObject("remark", wms_msd_pk.getObject("remark"));
		masterDaoHelper.insertTable("wms_msd_pk", in);
	}

	/**
	 * 复制创建一条wms_msd_rd
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdRd(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		// The get method stores null when the source LPN has no wms_msd_rd row, so nothing is
		// copied.
		if(row.existsAndIsNull("wms_msd_rd")){
			return;
		}
		DataRow wms_msd_rd = (DataRow) row.getObject("wms_msd_rd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
		in.setObject("org_code", wms_msd_rd.getObject("org_code"));
		in.setObject("mtrl_code", wms_msd_rd.getObject("mtrl_code"));
		if(inParam.existsAndNotEmpty("amtrl_code")){
			in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
		}
		in.setObject("btm", wms_msd_rd.getObject("btm"));
		in.setObject("htm", wms_msd_rd.getObject("htm"));
		in.setObject("ktm", wms_msd_rd.getObject("ktm"));
		in.setObject("remark", wms_msd_rd.getObject("remark"));
		masterDaoHelper.insertTable("wms_msd_rd", in);
	}


	/**
	 * 获取wms_msd_pd数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdPd(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		// Rows are matched by asrc_lpn_id from inParam only, with no org_code filter; the result
		// may be empty but is always stored.
		String sql = "select msd_pd_id,lpn_id,org_code,mtrl_code,btime,msd_opt_type,utime,msd_bx_code,msd_dp_code,msd_opt_by,remark from wms_msd_pd where lpn_id =:asrc_lpn_id ";
		DataTable dts = masterDaoHelper.select(sql,inParam);
		row.setObject("wms_msd_pd",dts);
	}

	/**
	 * 获取wms_msd_hw数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdHw(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		String sql = "select lpn_id,org_code,mtrl_code,btime,msd_opt_by,msd_dp_code from wms_msd_hw where lpn_id =:asrc_lpn_id ";
		// selectOne returns at most one row.
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		if(null == dataRow){
			// null is stored on purpose, so that the copy method finds the key present but null
			// and skips the insert.
			row.setObject("wms_msd_hw",null);
			return;
		}
		row.setObject("wms_msd_hw",dataRow);
	}

	/**
	 * 获取wms_msd_hk数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdHk(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		String sql = "select lpn_id,org_code,mtrl_code,msd_bx_code,btime, msd_opt_by,is_qc_cfm,qc_cfm_by,qc_cfm_date,remark  from wms_msd_hk where lpn_id =:asrc_lpn_id";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		if(null == dataRow){
			row.setObject("wms_msd_hk",null);
			return;
		}
		row.setObject("wms_msd_hk",dataRow);
	}

	/**
	 * 获取wms_msd_pk数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdPk(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		String sql = "select lpn_id,org_code,mtrl_code,btime ,msd_opt_by ,remark from wms_msd_pk where lpn_id =:asrc_lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		if(null == dataRow){
			row.setObject("wms_msd_pk",null);
			return;
		}
		row.setObject("wms_msd_pk",dataRow);
	}

	/**
	 * 获取wms_msd_rd数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdRd(DataRow inParam) {
		DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
		String sql = "select lpn_id,org_code,mtrl_code,btm,htm,ktm,remark from wms_msd_rd where lpn_id =:asrc_lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		if(null == dataRow){
			row.setObject("wms_msd_rd",null);
			return;
		}
		row.setObject("wms_msd_rd",dataRow);
	}


	// 分库拆批 wmsCopMsdRdForSplit 自定义服务结束


}
