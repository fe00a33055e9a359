/*
 * Lets outside systems check and save material receipts against an auxiliary request, either by
 * box (lpn) or by material. Each check method checks the required keys and fills in defaults. It
 * then copies the parameters into a new row and runs WmsAuxRcvByLpnService's or
 * WmsAuxRcvByMtrlService's step checks in a fixed order, returning that row. Each save method
 * requires only opt_src_type and hands the row to the matching service's save inside a master
 * transaction. saveRcv instead links the box to its latest request and passes it to
 * WmsMoCommonService.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsAuxRcvMpSaveService extends BaseService {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private WmsAuxRcvByLpnService wmsAuxRcvByLpnService;
	@Autowired
	private WmsAuxRcvByMtrlService wmsAuxRcvByMtrlService;
	@Autowired
	private WmsMoCommonService wmsMoCommonService;
	
	// region 外部调用接口(按箱校验)
	
	/**
	 * 第三方系统调用接口，按箱校验领料<br/> 
	   1、申请单、物料校验，调用wmsAuxRcvByLpnService#checkStepSelectMoCode和wmsAuxRcvByLpnService#checkStepSelectMtrlTable<br/>  
	   2、箱码校验，调用wmsAuxRcvByLpnService#checkStepScanLpn，按箱扫描时再调用wmsAuxRcvByLpnService#checkStepScanLpnCommon<br/> 
	   
	 * @param checkParams
				{<br/> 
				 org_code：组织代码<br/>
				 wms_aux_code：领料申请代码<br/> 
				 lpn_id：箱ID<br/> 
				 lpn：箱号<br/> 
				 mtrl_code：物料编码<br/> 
				 select_out_qty：下架数量<br/>
				 is_skip_over : 是否是跳站超发，y:是，n:否 <br/> 
				}<br/>
	 */
	public DataRow checkByLpnForThird(DataRow checkParams) {
		logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
		// All listed keys must be present before any defaults are applied.
		this.checkHelper.checkParams(checkParams, new String[]{"org_code", "wms_aux_code", "lpn", "lpn_id", "mtrl_code", "is_skip_over", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock"}, 3L);
		// Only the value "y" turns is_skip_over into over_flag=y, and not_allow_split then
		// defaults to "y" unless the caller sent one. Any other value leaves is_skip_over in
		// place.
		if ("y".equals(checkParams.getString("is_skip_over"))) { // 是否是超跳站
			checkParams.remove("is_skip_over");
			checkParams.setString("over_flag", "y");
			if (checkParams.notExists("not_allow_split")) {
				checkParams.setString("not_allow_split", "y");
			}
		}
		// Caller values win; when absent, the store-power and lock-type checks are on ("y") and
		// the record check is not skipped ("n").
		checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
		checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
		checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
		
		// The step services write their results into this copy. checkParams keeps only the
		// defaults set above.
		DataRow params = DataRowImpl.create();
		params.addAll(checkParams);
		
		DataRow wmsAuxRow = this.checkHelper.checkData("wms_aux", params, 1L);
		// The request row's mn_code is passed on as mo_code, the box number doubles as lpn_qrcode,
		// and the out route is fixed to mtrl_code before the request step runs.
		params.setString("mo_code", wmsAuxRow.getString("mn_code"));
		params.setString("lpn_qrcode", params.getString("lpn"));
		params.setString("ob_rute", "mtrl_code");
		this.wmsAuxRcvByLpnService.checkStepSelectMoCode(params);
		
		// A one-row table holding just this org and material stands in for the material selection
		// the table step expects.
		DataTable mtrlDataTable = new DataTable();
		DataRowImpl selRow = new DataRowImpl();
		selRow.setString("org_code", params.getString("org_code"));
		selRow.setString("mtrl_code", params.getString("mtrl_code"));
		mtrlDataTable.add(selRow);
		params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
		
		this.wmsAuxRcvByLpnService.checkStepSelectMtrlTable(params);
		
		// A new_lpn, when given, is supplied as new_lpn_qrcode before the scan step.
		if (params.existsAndNotEmpty("new_lpn")) { // 溯源码
			params.setString("new_lpn_qrcode", params.getString("new_lpn"));
		}
		this.wmsAuxRcvByLpnService.checkStepScanLpn(params);
		// scan_lpn_type is read after checkStepScanLpn. Only type 2 selects this lpn_id and runs
		// the common box check.
		if( 2 == params.getInt("scan_lpn_type") ){
			params.setString("select_lpn_id", params.getString("lpn_id"));
			// When no quantity is sent, the box's whole stock is used; for example, lpn_qty 50
			// becomes select_out_qty 50.
			if( params.notExistsOrIsEmpty("select_out_qty") ){
				DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
				params.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty")); // 接口不用计算数量，直接取本身库存数量
			}
			// Defaults to "y" only if the caller left the key out.
			if( params.notExists("pack_lpn_out_flag") ){
				params.setString("pack_lpn_out_flag", "y");
			}
			this.wmsAuxRcvByLpnService.checkStepScanLpnCommon(params);
		}
		
		// The returned row carries every key the steps added.
		return params;
	}
	
	/**
	 * 第三方系统调用接口<br/> 
	   按箱保存领料，调用wmsAuxRcvByLpnService#saveByLpnForSeqLpn<br/> 
	 * @param params
				{<br/> 
				 opt_src_type ： 来源单据类型 <br/>
				}<br/>
	 */
	@MasterTransactional
	public void saveByLpnForThird(DataRow params) {
		// Only the source type is checked here. All other validation is left to
		// saveByLpnForSeqLpn.
		this.checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
		
		this.wmsAuxRcvByLpnService.saveByLpnForSeqLpn(params);
	}

	// endregion
	
	
	// region 外部调用接口(按单据校验)
	
	/**
	 * 第三方系统调用接口，按物料校验领料<br/>
	 * @param checkParams
	 * @return
	 */
	public DataRow checkByMtrlForThird(DataRow checkParams) {
		logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
		// Unlike the by-box check, select_out_qty and main_code are required here, and lpn is not.
		this.checkHelper.checkParams(checkParams, new String[]{"org_code", "wms_aux_code"
				, "lpn_id", "mtrl_code"
				, "main_code", "is_skip_over"
				, "is_check_fifo", "is_check_bulk"
				, "is_check_msd", "is_check_ts_lock"
				, "select_out_qty"
		}, 3L);
		// No not_allow_split default is applied on this path.
		if ("y".equals(checkParams.getString("is_skip_over"))) { // 是否是超跳站
			checkParams.remove("is_skip_over");
			checkParams.setString("over_flag", "y");
		}
		checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
		checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
		checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
		
		DataRow params = DataRowImpl.create();
		params.addAll(checkParams);
		DataRow wmsAuxRow = this.checkHelper.checkData("wms_aux", params, 1L);
		params.setString("mo_code", wmsAuxRow.getString("mn_code"));
		params.setString("ob_rute", "mtrl_code");
		this.wmsAuxRcvByMtrlService.checkStepSelectMoCode(params);
		
		// The box's stock row supplies store_code to the later steps.
		DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
		params.setString("store_code", bsLpnStockRow.getString("store_code"));
		
		DataTable mtrlDataTable = new DataTable();
		DataRowImpl selRow = new DataRowImpl();
		selRow.setString("org_code", params.getString("org_code"));
		selRow.setString("mtrl_code", params.getString("mtrl_code"));
		mtrlDataTable.add(selRow);
		params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);
		this.wmsAuxRcvByMtrlService.checkStepSelectMtrlTable(params);
		
		// The material code is used as the scanned code.
		params.setString("scan_code", params.getString("mtrl_code"));
		this.wmsAuxRcvByMtrlService.checkStepScanCode(params);
		
		// A one-row table with this box and material drives the stock-selection step and then the
		// quantity check.
		DataTable lpnStockDataTable = new DataTable();
		DataRowImpl lpnStockRow = new DataRowImpl();
		lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
		lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
		lpnStockDataTable.add(lpnStockRow);
		params.setObject("bs_lpn_stock_table", lpnStockDataTable);
		this.wmsAuxRcvByMtrlService.checkStepSelectLpnStockTable(params);
		this.wmsAuxRcvByMtrlService.checkStepScanSelectOutQty(params);

		return params;
	}
	
	/**
	 * 第三方系统调用接口<br/> 按物料保存领料
	 * @param params
				{<br/> 
				 opt_src_type ： 来源单据类型 <br/>
				}<br/>
	 */
	@MasterTransactional
	public void saveByMtrlForThird(DataRow params) {
		checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
		
		this.wmsAuxRcvByMtrlService.saveByMtrl(params);
		
	}
	
	
	@MasterTransactional
	public void saveRcv(DataRow params) {
		// Quantity saving is switched off, and the transaction type is fixed to WMS0005.
		params.setString("is_save_vm_qty", "n");
		params.setString("trx_type", "WMS0005"); // 领料申请交易
		
		// 取该箱最近一次关联的申请单作为关联单号
		String sql = "select wms_aux_code from wms_aux_lpn where org_code =:org_code and lpn_id =:lpn_id order by created_date desc";
		// Rows are sorted by created_date descending, so selectOne takes the most recent request
		// for this box. With no row, ref_trx_code stays unset.
		DataRow auxRow = this.masterDaoHelper.selectOne(sql, params);
		if ( auxRow != null ) {
			params.setString("ref_trx_code", auxRow.getString("wms_aux_code"));
		}

		this.wmsMoCommonService.saveRcvByMo(params);
	}
	
	// endregion

}
