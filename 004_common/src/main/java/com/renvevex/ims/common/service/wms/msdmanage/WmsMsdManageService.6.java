package com.renvevex.ims.common.service.wms.msdmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * MSD 管理服务类
 * </p>
 */
@SuppressWarnings("all")
public class WmsMsdManageService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private FormatHelper formatHelper;

	/**
	 * 干燥设备上锁-改变干燥柜状态
	 * @param params
	 */
	private void disSaveOvenPutInBsDev(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		// If update_flag is "n", both the device update and its log are skipped. A missing flag or
		// any other value goes ahead.
		if (params.existsAndNotEmpty("update_flag")&&"n".equals(params.getString("update_flag"))) {
			return;
		}else{
			DataRow dataRow = row.getObject("bs_dev_hd",DataRow.class);
			DataRow upRow = new DataRowImpl();
			// Prior values go under old_ keys next to the new ones, the same pairing every
			// updateTable call in this class uses.
			upRow.setObject("old_org_code", dataRow.getObject("org_code"));
			upRow.setObject("old_dev_code", dataRow.getObject("dev_code"));
			upRow.setObject("old_msd_bx_te", dataRow.getObject("msd_bx_te"));
			upRow.setObject("old_dev_stat", dataRow.getObject("dev_stat"));
			// ds_hk_msd_wd takes precedence over ds_hk_hd. In either case only the first row's
			// msd_bx_te is used, and an empty ds_hk_msd_wd is rejected.
			if(params.exists("ds_hk_msd_wd")){
				DataTable dsHkMsdWd = params.getObject("ds_hk_msd_wd",DataTable.class);
				if (dsHkMsdWd.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0369"));
				}
				DataRow wdRow = dsHkMsdWd.get(0);
				upRow.setObject("msd_bx_te", wdRow.getObject("msd_bx_te"));
			}else{
				DataTable dsHk = row.getObject("ds_hk_hd", DataTable.class);
				upRow.setObject("msd_bx_te", dsHk.get(0).getObject("msd_bx_te"));
			}
			upRow.setObject("dev_stat", 1);
			masterDaoHelper.updateTable("bs_dev", upRow);
			DataRow logRow = DataRowImpl.create();
			logRow.setObject("log_type", "m");
			// The log keeps the full update row, old values included, as JSON under the box code.
			logRow.setObject("log_data", CoreUtils.objectToJsonBytes(upRow));
			logRow.setObject("doc_code", params.getObject("msd_bx_code"));
			masterDaoHelper.insertImsLog(logRow);
		}
	}

	/**
	 * 干燥柜上架-上架时新增MSD环境
	 * @param params
	 */
	private void disSaveOvenPutInAddWmsMsdHk(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		// btime comes from the server clock, the same clock the elapsed-time checks later compare
		// against.
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("msd_bx_code", params.getObject("msd_bx_code"));
		in.setObject("btime", serverDateTime);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		// New records start unconfirmed. affirmQuaLityLpnUpWmsMsdHk later sets "y", and
		// disposeCkAqLpnWmsMsdHk then refuses the lpn.
		in.setObject("is_qc_cfm", "n");
		masterDaoHelper.insertTable("wms_msd_hk", in);
	}

	/**
	 * 干燥柜上架-修改元件MSD状态
	 * @param params
	 */
	private void disSaveOpInUpBsLpnStockMsdStat(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("msd_stat", 2);
		in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * 干燥柜上架-元件上架 验证干燥柜上的元件 是否需要拆托
	 * @param params
	 */
	private void disSaveOpInCheckWmsMsdPk(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		Boolean aBoolean = row.getObject("wms_msd_pk_boolean",Boolean.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		params.setString("lpn_id",bsLpnStock.getString("lpn_id"));
		DataRow temp = new DataRowImpl();
		// The callees work on temp, so the oven flag is set and removed on the copy and never on
		// params. lpn_id is put on params first so the copy carries it.
		temp.addAll(params);
		//拆托
		if (!aBoolean) {
			//检测是否需要拆托信息
			this.disposeCheckUnpackLpn(temp);
			//新增拆托流程，需要拆托时进行拆托
			temp.setObject("oven","y");
			this.disposeSaveUnpackLpn(temp);
			temp.remove("oven");
		}
		//货位出库
		Boolean bBoolean = row.getObject("wms_msd_hw_boolean",Boolean.class);
		// When both flags are true, unpacking runs before stock-out. Both flags must be in row,
		// because they are unboxed directly.
		if (bBoolean) {
			this.disposeCheckThcOutLpn(temp);
			//新增出库流程，需要出库时进行出库
			temp.setObject("oven","y");
			this.disposeSaveLpnThcOut(temp);
			temp.remove("oven");
		}
	}

	/**
	 * 防潮柜下架-获取防潮包装盒信息
	 * @param params
	 */
	private void disCkAqLpnDsBox(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow wmsMsdHk = row.getObject("wms_msd_hk_hd",DataRow.class);
		String sql = "select msd_bx_te,msd_bx_te_l,msd_bx_te_h \n" +
					"from vi_bs_dev_bx where org_code=:org_code  and msd_bx_code=:msd_bx_code";
		// wmsMsdHk supplies both the org_code and msd_bx_code binds. If no box matches, the step
		// stops.
		DataRow dataRow = masterDaoHelper.selectOne(sql, wmsMsdHk);
		if (null == dataRow ) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					messageHelper.get("column.msd_bx_code"),wmsMsdHk.getObject("msd_bx_code"),params.getObject("org_code")));
		}
		row.setObject("ds_box_hd", dataRow);
	}

	/**
	 * 防潮柜下架-校验下架是否超时
	 * @param params
	 */
	private void disposeCkAqLpnWmsmsdHkBtime(DataRow params) {
		// This reads wms_msd_hk_hd from disposeCkAqLpnWmsMsdHk and ds_hk_hd from disCkAqLpnDsHk,
		// which in turn needs ds_box_hd from disCkAqLpnDsBox, so those must run first in that
		// order.
		DataRow row = params.getObject("row",DataRow.class);
		DataRow wmsMsdHk = row.getObject("wms_msd_hk_hd",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow dsHk = row.getObject("ds_hk_hd",DataRow.class);

		BigDecimal msdBeTm = dsHk.getNumeric("msd_be_tm");
		// msd_be_tm is in hours and is turned into milliseconds at 3,600,000 per hour; for
		// example, 1.5 becomes 5,400,000. Any fraction of a millisecond is dropped by longValue.
		long msdBeTmTime = NumberUtils.multiply(msdBeTm, 3600000).longValue();
		Date btime = wmsMsdHk.getDate("btime");
		Date currentDate = masterDaoHelper.getServerDateTime();
		BsUtils.getDayHourMinSecCompare(row, btime, currentDate);
		DataRow minRow = row.getObject("min_row",DataRow.class);
		long min = minRow.getLong("min");
		long sec = minRow.getLong("sec");
		// Elapsed time is built only from the min and sec fields that getDayHourMinSecCompare puts
		// into row under min_row. For example, min 90 and sec 30 give 5,430,000 ms.
		long useTime = min * 60 * 1000 + sec *1000;
		if (useTime < msdBeTmTime) {
			// 时 分 秒 毫秒
			long dayConds=24*60*60*1000L;
			long hourConds=60*60*1000L;
			long minConds=60*1000L;
			long secConds=1000L;
			long time = msdBeTmTime - useTime;
			// The remaining time is shown as hh:mm:ss with whole days dropped by the modulo, so 25
			// hours left shows as 01:00:00. For example, 5,430,000 ms left shows as 01:30:30.
			long hour1 = time%dayConds/hourConds;
			long min1 = (time%dayConds)%hourConds/minConds;
			long sec1 = (time%dayConds)%hourConds%minConds/secConds;
			String errorMsg = messageHelper.getAsFormat("wms.msg.0361", bsLpnStock.getObject("lpn"),
					toTwoNumString(hour1)+":"+ toTwoNumString(min1)+":"+ toTwoNumString(sec1));
			// When is_pc_skll is present and not empty, a drying shortfall is let through without
			// a prompt.
			if (params.existsAndNotEmpty("is_pc_skll")) {
				return;
			}
			// The client is asked to confirm. The step passes only when the request comes back
			// with affirm_quality_is_ok set to something other than "n".
			if (params.notExistsOrIsEmpty("affirm_quality_is_ok")||"n".equals(params.getString("affirm_quality_is_ok"))) {
				throw new ClientConfirmException("affirm_quality_is_ok",errorMsg);
			}
		}
	}

	/**
	 *  数字不足两位时前补0
	 * @param srcNum
	 */
	private String toTwoNumString(long srcNum){
		String temp = srcNum+"";
		// Pads to two digits, so 5 gives "05" and 12 stays "12".
		return temp.length()>=2?temp:"0"+temp;
	}

	/**
	 * 防潮柜下架-验证防潮包装盒对应的干燥时间信息
	 * @param params
	 */
	private void disCkAqLpnDsHk(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow msdHd = row.getObject("msd_hda",DataRow.class);
		DataRow dsBox = row.getObject("ds_box_hd",DataRow.class);
		BigDecimal msdBxTe = dsBox.getNumeric("msd_bx_te");
		DataRow in = new DataRowImpl();
		in.setObject("org_code", msdHd.getObject("org_code"));
		in.setObject("msd_si_code", msdHd.getObject("msd_si_code"));
		in.setObject("msd_lv_code", msdHd.getObject("msd_lv_code"));
		in.setObject("msd_bx_te", msdBxTe);
		String s = "select msd_be_tm,is_valid from bs_msd_be \n" +
					"where org_code=:org_code and msd_si_code=:msd_si_code and msd_lv_code=:msd_lv_code and msd_bx_te =:msd_bx_te ";
		// The drying rule has to match the box temperature exactly, along with org, msd_si_code
		// and msd_lv_code. A match marked is_valid "n" is also refused.
		DataRow dataRow = masterDaoHelper.selectOne(s, in);
		if (null == dataRow) {
			String errorMsg =
					messageHelper.getAsFormat("common.multi.column.undefined", checkHelper.getColumnNameAndValue(in, new String[]{"org_code","msd_si_code","msd_lv_code","msd_bx_te"}));
			throw new BusinessException(errorMsg);
		}
		if("n".equals(dataRow.getString("is_valid"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0356", msdHd.getObject("msd_lv_code"), msdHd.getObject("msd_si_code")));
		}
		row.setObject("ds_hk_hd",dataRow);
	}

	/**
	 * 防潮柜下架-检测该元件是否已经确认
	 * @param params
	 */
	private void disposeCkAqLpnWmsMsdHk(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		String s = "select qc_cfm_date,lpn_id,org_code,msd_bx_code,is_qc_cfm,qc_cfm_by,btime from wms_msd_hk where org_code =:org_code and lpn_id =:lpn_id ";
		// The stock row supplies the org_code and lpn_id binds. If there is no wms_msd_hk record,
		// the error reports the lpn's current msd_stat.
		DataRow dataRow = masterDaoHelper.selectOne(s, bsLpnStock);
		if (null == dataRow) {
			String paramLpn = messageHelper.get("column.lpn");
			String lpnQrcode = params.getString("lpn_qrcode");
			String paramMsdStat = messageHelper.get("column.msd_stat");
			int msdStat = bsLpnStock.getInt("msd_stat");
			String value = columnMapHelper.getColumnValueName("msd_stat",msdStat);
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", paramLpn, lpnQrcode, paramMsdStat, value);
			throw new BusinessException(message);
		}
		// An lpn that is already confirmed is refused, and the message gives who confirmed it and
		// when.
		if ("y".equals(dataRow.getString("is_qc_cfm"))){
			String lpnQrcode = params.getString("lpn_qrcode");
			String qcCfmBy = dataRow.getString("qc_cfm_by");
			Date qcCfmDate = dataRow.getDate("qc_cfm_date");
			String value = formatHelper.formatDateTime(qcCfmDate);
			String message = messageHelper.getAsFormat("wms.msg.0360", lpnQrcode, value, qcCfmBy);
			throw new BusinessException(message);
		}
		row.setObject("wms_msd_hk_hd",dataRow);
	}

	/**
	 * 防潮柜下架-下架时新增BS日志
	 * @param params
	 */
	private void disSaveAqLpnAddBsLog(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00054");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 软烧拷分容后-元件确认-更新防潮柜元件信息
	 * @param params
	 */
	private void affirmQuaLityLpnUpWmsMsdHk(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow dataRow = row.getObject("wms_msd_hk_hd",DataRow.class);
		DataRow upRow = new DataRowImpl();
		upRow.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		upRow.setObject("old_org_code", bsLpnStock.getObject("org_code"));
		// The old confirmation values come from the wms_msd_hk_hd row loaded earlier, not from a
		// fresh read.
		upRow.setObject("old_is_qc_cfm",dataRow.getObject("is_qc_cfm"));
		upRow.setObject("is_qc_cfm", "y");
		upRow.setObject("old_qc_cfm_by",dataRow.getObject("qc_cfm_by"));
		upRow.setObject("qc_cfm_by", requestHelper.getUser().getUserCode());
		upRow.setObject("old_qc_cfm_date", dataRow.getObject("qc_cfm_date"));
		upRow.setObject("qc_cfm_date", serverDateTime);
		masterDaoHelper.updateTable("wms_msd_hk", upRow);
	}

	/**
	 * 软烧拷分容后-元件确认-新增MSD盘点单
	 * @param params
	 */
	private void affirmQuaLityLpnAddWmsMsdPd(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow in = new DataRowImpl();
		// Each call inserts a new count record with its own id. utime starts at 0.
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);
		in.setObject("msd_opt_type", 8);
		in.setObject("utime", 0);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 * SOP调查-防潮柜下架-检测干燥时间
	 * @param params
	 */
	private void disCkPoScanLpnWmsmsdHkBtime(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow wmsMsdHk = row.getObject("wms_msd_hk_hd",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow dsHk = row.getObject("ds_hk_hd",DataRow.class);
		BigDecimal msdBeTm = dsHk.getNumeric("msd_be_tm");
		long msdBeTmTime = NumberUtils.multiply(msdBeTm, 3600000).longValue();
		Date btime = wmsMsdHk.getDate("btime");
		Date currentDate = masterDaoHelper.getServerDateTime();
		BsUtils.getDayHourMinSecCompare(row, btime, currentDate);
		DataRow minRow = row.getObject("min_row",DataRow.class);
		long min = minRow.getLong("min");
		long sec = minRow.getLong("sec");
		long useTime = min * 60 * 1000 + sec *1000;
		if (useTime < msdBeTmTime) {
			// 时 分 秒 毫秒
			long dayConds=24*60*60*1000L;
			long hourConds=60*60*1000L;
			long minConds=60*1000L;
			long secConds=1000L;
			long time = msdBeTmTime - useTime;
			long hour1 = time%dayConds/hourConds;
			long min1 = (time%dayConds)%hourConds/minConds;
			long sec1 = (time%dayConds)%hourConds%minConds/secConds;
			String errorMsg = messageHelper.getAsFormat("wms.msg.0394", bsLpnStock.getObject("lpn"),
					toTwoNumString(hour1)+":"+ toTwoNumString(min1)+":"+ toTwoNumString(sec1));
			// Unlike the take-down check, this path has no confirmation, so any shortfall always
			// stops the scan.
			throw new BusinessException(errorMsg);
		}
	}

	/**
	 * SOP调查-防潮柜下架-根据策略检查是否需要拷分容
	 * @param params
	 */
	private void disCkPoScanLpnStrategy(DataRow params){
		DataRow row = params.getObject("row", DataRow.class);
		int bsp077 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp077", true);
		// When bsp077 is 2 the confirmation check is skipped. Otherwise only is_qc_cfm equal to
		// "n" blocks the scan.
		if (2 == bsp077) {
			return;
		}
		DataRow wmsMsdHk = row.getObject("wms_msd_hk_hd",DataRow.class);
		if ("n".equals(wmsMsdHk.getString("is_qc_cfm"))) {
			String lpnQrcode = params.getString("lpn_qrcode");
			String message = messageHelper.getAsFormat("wms.msg.0362", messageHelper.getColumn("lpn"), lpnQrcode);
			throw new BusinessException(message);
		}
	}

	/**
	 * 外出验证此元件是否可以执行外出操作
	 * @param params
	 */
	private void disCkPacketOutScanLpnWmsMsdHk(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		// Unlike the take-down query, this one does not select qc_cfm_date.
		String s = "select lpn_id,org_code,msd_bx_code,is_qc_cfm,qc_cfm_by,btime from wms_msd_hk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(s, bsLpnStock);
		if (null == dataRow) {
			String paramLpn = messageHelper.get("column.lpn");
			String lpnQrcode = params.getString("lpn_qrcode");
			String paramMsdStat = messageHelper.get("column.msd_stat");
			int msdStat = bsLpnStock.getInt("msd_stat");
			String value = columnMapHelper.getColumnValueName("msd_stat",msdStat);
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", paramLpn, lpnQrcode, paramMsdStat, value);
			throw new BusinessException(message);
		}
		row.setObject("wms_msd_hk_hd",dataRow);
	}

	/**
	 * 外出验证元件是否需要确认
	 * @param params
	 * @param row
	 */
	private void getDisposeSavePacketOutLpnWmsMsdHk(DataRow params,DataRow row){
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code","wms_msd_hk");
		in.setObject("org_code",bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
		in.setLong("check_type",9);
		// Whatever checkData returns replaces any wms_msd_hk_hd already in row.
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("wms_msd_hk_hd",dataRow);
	}

	/**
	 * 防潮柜外出-外出时新增BS日志
	 * @param params
	 */
	private void disSpOutLpnAddBsLog(DataRow params,DataRow row){
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00011");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		// This only records the msd_stat change to 3 in the log. bs_lpn_stock itself is not
		// updated here.
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		otherBsLogRow.setObject("msd_stat", 3);
		bsService.insertBsLog(bsLogDto);
	}
}
