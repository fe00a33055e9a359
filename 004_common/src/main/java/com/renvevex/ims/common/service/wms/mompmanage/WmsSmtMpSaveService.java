/*
 * Checks and saves an SMT work-order material issue in two ways, by box code through
 * WmsMoMpForSmtFirstByLpnService and by material through WmsMoMpForSmtDiffByMtrlService. Each
 * check method validates the input, fills in default flags and copies the input into a new row. It
 * then looks up the chosen work-order location with getMainMoMtrllocData and runs the delegate's
 * check steps in a fixed order, passing results between steps through keys in that row, which it
 * returns. Each save method runs inside @MasterTransactional. It validates its own input, sets the
 * event code, checks MES-only fields when is_mes is y, and hands off to the delegate's save.
 * saveRcv passes straight to WmsMoCommonService.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSmtMpSaveService extends BaseService {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Runs the check steps and the save for the box-code route.
	 */
	@Autowired
	private WmsMoMpForSmtFirstByLpnService wmsMoMpForSmtFirstByLpnService;

	@Autowired
	private WmsMoCommonService wmsMoCommonService;

	/**
	 * Runs the check steps and the save for the by-material route.
	 */
	@Autowired
	private WmsMoMpForSmtDiffByMtrlService wmsMoMpForSmtDiffByMtrlService;
	
	/**
	 * 按箱码校验SMT工单备料出库
	 */
	public DataRow checkByLpnForThird(DataRow checkParams){
		//参数检查
		checkHelper.checkParams(checkParams, new String[]{ "org_code",//组织代码
				"pl_code",//计划代码
				"mo_code",//工单代码
				"lpn",//托盘码
				"lpn_id",//托盘id
				"mtrl_code",//物料代码
				"main_code",//主件代码
				"sel_wp_code",//选择线体代码
				"sel_dev_code",//选择设备代码
				"sel_sub_code",//选择部件代码
				"sel_pos_code",//选择位置代码
				"is_skip_over",//跳过超领
				"is_check_fifo",//是否校验FIFO
				"is_check_bulk",//是否校验散装
				"is_check_msd",//是否校验MSD
				"is_check_ts_lock"//是否校验temporary_stop锁
		},3L);

		//跳过超领时设置超领标记
		if("y".equals(checkParams.getString("is_skip_over"))){
			// is_skip_over=y is turned into over_flag=y. not_allow_split defaults to y only when
			// the caller did not send it.
			checkParams.remove("is_skip_over");
			checkParams.setString("over_flag","y");
			if(checkParams.notExists("not_allow_split")) {//超领默认不允许拆包
				checkParams.setString("not_allow_split","y");
			}
		}
		// Each flag keeps the caller's value when present, otherwise y, y and n. These writes
		// change checkParams itself, not only the copy below.
		checkParams.setString("is_check_user_store_power",DataRowUtils.getStringOrDef(checkParams,"is_check_user_store_power","y"));//是否检查仓权限
		checkParams.setString("is_check_lpn_lock_type",DataRowUtils.getStringOrDef(checkParams,"is_check_lpn_lock_type","y"));//是否检查可用
		checkParams.setString("is_skip_rec_check",DataRowUtils.getStringOrDef(checkParams,"is_skip_rec_check","n"));//是否跳过参考位置检查


		DataRow params = DataRowImpl.create();
		params.addAll(checkParams);
		//params参数转换
		{
			//lpn_qrcode
			params.setString("lpn_qrcode",params.getString("lpn"));

			//ob_rute为mtrl_code
			params.setString("ob_rute", "mtrl_code");//选择模式为按物料

			// Rework issue is always switched off on this route, whatever the caller sent.
			params.setString("is_rework_mp","n");

		}
		wmsMoMpForSmtFirstByLpnService.checkStepSelectMoCode(params);

		// 构造已选择的物料位置
		DataTable mtrlDataTable = new DataTable();
		// The sel_* inputs are stored under unprefixed names (wp_code, dev_code, sub_code,
		// pos_code) because the location query binds those names.
		DataRowImpl selRow = new DataRowImpl();
		selRow.setString("org_code",params.getString("org_code"));
		selRow.setString("mo_code",params.getString("mo_code"));
		selRow.setString("mtrl_code",params.getString("mtrl_code"));
		selRow.setString("main_code",params.getString("main_code"));
		selRow.setString("wp_code",params.getString("sel_wp_code"));
		selRow.setString("dev_code",params.getString("sel_dev_code"));
		selRow.setString("sub_code",params.getString("sel_sub_code"));
		selRow.setString("pos_code",params.getString("sel_pos_code"));

		DataRow locRow = this.getMainMoMtrllocData(selRow);

		//非空检查
		if(locRow == null){
			// There is no location row for this work order and position, so the check stops with
			// message wms.msg.0414, filled with the material and work-order codes.
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0414",
					new Object[]{selRow.getString("mtrl_code"), selRow.getString("mo_code")}));
		}

		// This merges dosage, pos_type, fbl_cmp and sku_code into the selected row.
		selRow.addAll(locRow);// SKU
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl",params,1L);// 是否使用SKU
		//不使用sku
		if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
			// When the material does not use SKU, sku_code is cleared on the table row only.
			// sel_sku_code below is still taken from locRow.
			selRow.setNull("sku_code");
		}
		//传递物料位置的sku_code
		params.setString("sel_sku_code",locRow.getString("sku_code"));
		mtrlDataTable.add(selRow);
		// checkStepSelectMtrlTable reads the selection from this key as a one-row table.
		params.setObject("wms_mn_mtrl_dt_table",mtrlDataTable);

		//选择物料位置
		wmsMoMpForSmtFirstByLpnService.checkStepSelectMtrlTable(params);
		
		// A split-off box code, when sent, is passed on as new_lpn_qrcode for the scan step.
		if(params.existsAndNotEmpty("new_lpn")) {
			params.setString("new_lpn_qrcode",params.getString("new_lpn"));//拆包出来的新lpn
		}
		// 扫描箱码
		wmsMoMpForSmtFirstByLpnService.checkStepScanLpn(params);
		// scan_lpn_type is read after checkStepScanLpn, and only value 2 runs the extra box steps
		// below.
		if(2 == params.getInt("scan_lpn_type")) {
			params.setString("select_lpn_id",params.getString("lpn_id"));
			// 未传出库数量时取箱数量
			if (params.notExistsOrIsEmpty("select_out_qty")) {
				DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
				// With no quantity given, the whole box quantity (lpn_qty from bs_lpn_stock) is
				// issued.
				params.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
			}
			// pack_lpn_out_flag defaults to y but keeps any caller value.
			if (params.notExists("pack_lpn_out_flag")) {
				params.setString("pack_lpn_out_flag", "y");
			}

			wmsMoMpForSmtFirstByLpnService.checkStepScanLpnCommon(params);
		}

		return params;
	}

	/**
	 * SMT备料按箱码保存
	 */
	@MasterTransactional
	public void saveByLpnForThird(DataRow params){
		// The same three keys are required by both save methods before any defaults are applied.
		checkHelper.checkParams(params,new String[]{//是否修改MO,
				"opt_src_type", "is_update_mo", "is_mes"}, 3L);

		// The default event code is replaced by aevt_code when that is present and non-empty.
		params.setString("evt_code", "EVT_WMS00030");
		if(params.existsAndNotEmpty("aevt_code")){
			params.setString("evt_code", params.getString("aevt_code"));
		}

		// The MES fields are checked only when is_mes is y; other callers skip this whole block.
		if("y".equals(params.getString("is_mes"))){
			checkHelper.checkParams(params, new String[]{ "mes_mn_out_way",//MES拣货出库方式，1：一次出库到位，2：分次出库
					"mes_is_rcv",//MES工单是否已领料,是领料换盘,否视为第一次领料
					"mes_old_mn_inc"//MES旧领料单行号
			},3L);

			// A missing or empty mes_mp_stat_t becomes 0.
			if(params.notExistsOrIsEmpty("mes_mp_stat_t")){
				params.setInt("mes_mp_stat_t",0);
			}

			if(params.existsAndNotNull("mes_out_qc_stat")){
				// A non-zero mes_out_qc_stat requires the inspector, date and code. A zero value
				// is removed so that it is not passed on.
				if(0!=params.getInt("mes_out_qc_stat")){
					checkHelper.checkParams(params, new String[]{"mes_out_qc_by", "mes_out_qc_date"}, 3L);
					checkHelper.checkParams(params, new String[]{"mes_out_qc_code"}, 1L);
				}else{
					params.remove("mes_out_qc_stat");
				}
			}

			// When the work order has already had material received, the receiver and receive date
			// are also required.
			if("y".equals(params.getString("mes_is_rcv"))){
				checkHelper.checkParams(params, new String[]{"mes_rcv_by", "mes_rcv_date"}, 3L);
			}
		}

		wmsMoMpForSmtFirstByLpnService.saveByLpnForSeqLpn(params);
	}

	/**
	 * 按物料校验SMT工单备料出库
	 */
	public DataRow checkByMtrlForThird(DataRow checkParams){

		//参数检查
		this.checkHelper.checkParams(checkParams,new String[]{"org_code",//组织代码
				"pl_code",//计划代码
				"mo_code",//工单代码
				"lpn_id",//托盘id
				"mtrl_code",//物料代码
				"main_code",//主件代码
				"sel_wp_code",//选择线体代码
				"sel_dev_code",//选择设备代码
				"sel_sub_code",//选择部件代码
				"sel_pos_code",//选择位置代码
				"is_skip_over",//跳过超领
				"is_check_fifo",//是否校验FIFO
				"is_check_bulk",//是否校验散装
				"is_check_msd",//是否校验MSD
				"is_check_ts_lock",//是否校验temporary_stop锁
				"select_out_qty"},3L);

		// Unlike the box-code route, skipping the over-issue check here does not default
		// not_allow_split.
		if("y".equals(checkParams.getString("is_skip_over"))){
			checkParams.remove("is_skip_over");
			checkParams.setString("over_flag","y");
		}

		checkParams.setString("is_check_user_store_power",DataRowUtils.getStringOrDef(checkParams,"is_check_user_store_power","y"));//是否检查仓权限
		checkParams.setString("is_check_lpn_lock_type",DataRowUtils.getStringOrDef(checkParams,"is_check_lpn_lock_type","y"));//是否检查可用
		checkParams.setString("is_skip_rec_check",DataRowUtils.getStringOrDef(checkParams,"is_skip_rec_check","n"));//是否跳过参考位置检查


		// The copy keeps the step keys added below out of the caller's row. The flag changes above
		// are already on checkParams.
		DataRow params = DataRowImpl.create();
		params.addAll(checkParams);
		//params参数转换
		{
			//ob_rute为mtrl_code
			params.setString("ob_rute","mtrl_code");//选择模式为按物料

			params.setString("is_rework_mp","n");

		}

		this.wmsMoMpForSmtDiffByMtrlService.checkStepSelectMoCode(params);

		// 构造已选择的物料位置
		DataTable mtrlDataTable = new DataTable();
		DataRowImpl selRow = new DataRowImpl();
		selRow.setString("org_code",params.getString("org_code"));
		selRow.setString("mo_code",params.getString("mo_code"));
		selRow.setString("mtrl_code",params.getString("mtrl_code"));
		selRow.setString("main_code",params.getString("main_code"));
		selRow.setString("wp_code",params.getString("sel_wp_code"));
		selRow.setString("dev_code",params.getString("sel_dev_code"));
		selRow.setString("sub_code",params.getString("sel_sub_code"));
		selRow.setString("pos_code",params.getString("sel_pos_code"));

		DataRow locRow = this.getMainMoMtrllocData(selRow);

		//非空检查
		if(locRow == null){
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0414",
					new Object[]{selRow.getString("mtrl_code"), selRow.getString("mo_code")}));
		}

		selRow.addAll(locRow);// SKU
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl",params,1L);// 是否使用SKU
		//不使用sku
		if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
			selRow.setNull("sku_code");
		}
		//传递物料位置的sku_code
		params.setString("sel_sku_code",locRow.getString("sku_code"));
		mtrlDataTable.add(selRow);
		params.setObject("wms_mn_mtrl_dt_table",mtrlDataTable);

		//选择物料位置
		this.wmsMoMpForSmtDiffByMtrlService.checkStepSelectMtrlTable(params);

		//扫描物料代码
		params.setString("scan_code",params.getString("mtrl_code"));
		// The material code is fed in as the scanned code, so no physical scan is needed on this
		// route.
		this.wmsMoMpForSmtDiffByMtrlService.checkStepScanCode(params);

		DataTable lpnStockDataTable = new DataTable();
		// This builds a one-row stock selection from the given lpn_id so that
		// checkStepSelectLpnStockTable can run as if the stock had been picked.
		DataRowImpl lpnStockRow = new DataRowImpl();
		lpnStockRow.setString("mtrl_code",params.getString("mtrl_code"));
		lpnStockRow.setString("lpn_id",params.getString("lpn_id"));
		lpnStockDataTable.add(lpnStockRow);

		params.setObject("bs_lpn_stock_table",lpnStockDataTable);

		//选择库存
		this.wmsMoMpForSmtDiffByMtrlService.checkStepSelectLpnStockTable(params);

		//校验出库数量
		this.wmsMoMpForSmtDiffByMtrlService.checkStepScanSelectOutQty(params);

		// The returned row carries every key set by the step checks.
		return params;
	}
	/**
	 * Same validation and event-code handling as saveByLpnForThird, but it hands off to the
	 * by-material save.
	 */
	@MasterTransactional
	public void saveByMtrlForThird(DataRow params){
		checkHelper.checkParams(params,new String[]{//是否修改MO,
				"opt_src_type", "is_update_mo", "is_mes"}, 3L);

		params.setString("evt_code", "EVT_WMS00030");
		if(params.existsAndNotEmpty("aevt_code")){
			params.setString("evt_code", params.getString("aevt_code"));
		}

		if("y".equals(params.getString("is_mes"))){
			checkHelper.checkParams(params, new String[]{ "mes_mn_out_way",//MES拣货出库方式，1：一次出库到位，2：分次出库
					"mes_is_rcv",//MES工单是否已领料,是领料换盘,否视为第一次领料
					"mes_old_mn_inc"//MES旧领料单行号
			},3L);

			if(params.notExistsOrIsEmpty("mes_mp_stat_t")){
				params.setInt("mes_mp_stat_t",0);
			}

			if(params.existsAndNotNull("mes_out_qc_stat")){
				if(0!=params.getInt("mes_out_qc_stat")){
					checkHelper.checkParams(params, new String[]{"mes_out_qc_by", "mes_out_qc_date"}, 3L);
					checkHelper.checkParams(params, new String[]{"mes_out_qc_code"}, 1L);
				}else{
					params.remove("mes_out_qc_stat");
				}
			}

			if("y".equals(params.getString("mes_is_rcv"))){
				checkHelper.checkParams(params, new String[]{"mes_rcv_by", "mes_rcv_date"}, 3L);
			}
		}

		wmsMoMpForSmtDiffByMtrlService.saveByMtrl(params);
	}
	/**
	 * 取工单物料位置对应的用量、位置类型等信息
	 *
	 * @param moMtrllocRow 需含组织代码，工单代码，主件代码，
	 *                     线体代码，设备代码，部件代码，位置代码
	 * @return 查询到的工单物料位置记录，不存在时为null
	 */
	private DataRow getMainMoMtrllocData(DataRow moMtrllocRow) {
		StringBuilder query = new StringBuilder();
		// mtrl_code is not in the filter, so the row is found by work order, main code and
		// position alone; the named parameters are bound from moMtrllocRow.
		query.append("select dosage,pos_type,fbl_cmp,sku_code\n");
		query.append("from bs_mo_mtrlloc\n");
		query.append("where org_code=:org_code and mo_code =:mo_code and main_code=:main_code\n");
		query.append("and wp_code=:wp_code and dev_code=:dev_code and sub_code=:sub_code and pos_code=:pos_code\n");

		return this.masterDaoHelper.selectOne(query.toString(), moMtrllocRow);
	}

	/**
	 * 按工单保存接收
	 */
	@MasterTransactional
	public void saveRcv(DataRow params){
		// No checks are made here, and the whole receive runs in the master transaction.
		this.wmsMoCommonService.saveRcvByMo(params);
	}

}
