/*
 * Lists LPN stock that can be locked and locks a chosen batch of it. beforeSelect fills the three
 * parameters of the base query, so the list holds only stock with quantity above 0, quality status
 * other than 1 and lock type 0. lpnBatckLock makes one lock code for the whole batch and then, row
 * by row, runs the auxiliary stock check and the lock service with a shared parameter row. It
 * counts successes and failures and returns a summary with up to three error messages.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsBsLpnStockLockService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsStockAuxiliaryManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 捆包锁定
 */
@DataModel("wms/wmsBsLpnStockLock")
public class WmsBsLpnStockLockModel extends MasterDataModel {

	/**
	 * Used only to generate the batch lock code.
	 */
	@Autowired
	private BsService bsService;

	@Autowired
	private WmsBsLpnStockLockService wmsBsLpnStockLockService;
	
	@Autowired
	private WmsStockAuxiliaryManageService auxiliaryManageService;

	/**
	 * The model code differs from the table name; the table is bs_lpn_stock, and the base query's
	 * :lpn_qty, :qlty_stat and :lpn_lock_type come from beforeSelect.
	 */
	public WmsBsLpnStockLockModel() {
		setModelCode("wms_bs_lpn_stock_lock");
		setTableName("bs_lpn_stock");

		setBaseSelectSql("select bs_lpn_stock.*,ims_org.org_name,bs_storeloc.storesub_code,bs_storeloc.storerack_code,\n"
				+ "vi_created_name.created_name,vi_updated_name.updated_name,bs_store.store_name,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n"
				+ "from bs_lpn_stock\n"
				+ "left join bs_storeloc on bs_storeloc.org_code = bs_lpn_stock.org_code and bs_storeloc.store_code = bs_lpn_stock.store_code \n"
				+ "and bs_storeloc.storeloc_code = bs_lpn_stock.storeloc_code \n"
				+ "left join bs_store on bs_store.org_code = bs_lpn_stock.org_code and bs_store.store_code = bs_lpn_stock.store_code \n"
				+ "left join bs_mtrl on bs_mtrl.org_code = bs_lpn_stock.org_code and bs_mtrl.mtrl_code = bs_lpn_stock.mtrl_code \n"
			    + "left join ims_org on bs_lpn_stock.org_code = ims_org.org_code\n" 
				+ "left join vi_created_name on bs_lpn_stock.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_lpn_stock.updated_by=vi_updated_name.user_code\n"
				+ "where bs_lpn_stock.lpn_qty > :lpn_qty and bs_lpn_stock.qlty_stat <> :qlty_stat \n"
				+ "and bs_lpn_stock.lpn_lock_type = :lpn_lock_type ");
	}

	/**
	 * Fills the fixed parameters with 0, 1 and 0 so that the base SQL always has values for its
	 * three placeholders.
	 */
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// 只查数量大于0的库存，不查询质量状态为1的数据，只查询未锁定的数据
		fixedParams.setInt("lpn_qty", 0);
		fixedParams.setInt("qlty_stat", 1);
		fixedParams.setInt("lpn_lock_type", 0);
	}
	
	
	/**
	 * 批量锁定捆包，返回成功与失败的统计
	 */
	@ResponseBody
	@RequestMapping(value = "/lpnBatckLock", method = RequestMethod.POST)
	public DataRow lpnBatckLock(@RequestBody DataTable tables) {
		// One row adds to exactly one of these counters, so success + unSuccess equals
		// tables.size() at the end.
		int success = 0;
		int unSuccess = 0;

		DataRow result = new DataRowImpl();
		result.setObject("result", "ok");
		result.setInt("total", tables.size());
		// par is created once and reused; the user, org and server date stay fixed while the loop
		// overwrites the per-row keys.
		DataRow par = new DataRowImpl();
		par.setObject("user_code", requestHelper.getUser().getUserCode());
		par.setObject("org_code", requestHelper.getUser().getOrgCode());
		par.setDate("user_date", masterDaoHelper.getServerDateTime());
		StringBuilder errMsg = new StringBuilder();
		// Generated once before the loop, so every row in the batch is saved under the same lock
		// code; a code is made even for an empty table.
		String alockCode = getBsStockLockCode();
		for (int i = 0; i < tables.size(); i++) {
			DataRow row = tables.get(i);
			try {

				// Every row is saved with event EVT_WMS00041 and lock type 4.
				par.setObject("evt_code", "EVT_WMS00041");
				par.setObject("lpn_lock_type", 4);
				par.setObject("remark",messageHelper.get("wms.msg.0317"));
				par.setObject("alockCode", alockCode);
				par.setObject("bsLpnStock", row);
				// The incoming row is changed in place: its lpn value is copied to lpn_qrcode
				// before the check uses it.
				row.setObject("lpn_qrcode", row.getObject("lpn"));
				// The check runs before the save, so a row that fails it is never saved and is
				// counted as a failure.
				auxiliaryManageService.checkStockLockLpnPc(row);
				wmsBsLpnStockLockService.savelpnLock(par);
				
				success++;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				unSuccess++;
				// Only the first three messages are kept, one per line; with 5 failures the count
				// is 5 but three messages appear.
				if (unSuccess <= 3) {
					if (errMsg.length() > 0)
						errMsg.append("\n");
					errMsg.append(e.getMessage());
				}
			}
		}

		String message = "";
		// The counts go into a localized message; with failures the error template is used and the
		// collected messages follow on a new line.
		if (unSuccess == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", tables.size(), success, unSuccess);

		} else
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", tables.size(), success,
					unSuccess) + "\n"
					+ errMsg;
		result.setObject("result_message", message);

		result.setInt("total_count", tables.size());
		result.setInt("total_success_count", success);
		result.setInt("total_error_count", unSuccess);
		return result;
	}

	/**
	 * Builds a code with rule BS_STOCK_LOCK_CODE for the current user's org.
	 */
	private String getBsStockLockCode() {
		DataRow par = new DataRowImpl();
		par.setObject("org_code", requestHelper.getUser().getOrgCode());
		par.setObject("dn_rule_code", "BS_STOCK_LOCK_CODE");
		return bsService.createCode(par);
	}
	
	/**
	 * Checks the lpn_id key with flag 5L.
	 */
	private void checkLpnId(DataRow params) {
		checkHelper.checkDataRow(params, "lpn_id", 5L);
	}
	
	/**
	 * 校验捆包库存存在且未锁定
	 */
	private DataRow checkBsLpnStockData(DataRow paramMap) {
		DataRow bsLpnStock = getBsLpnStock( paramMap);
		checkLpnLockType(bsLpnStock);
		return bsLpnStock;
	}
	
	/**
	 * Any lock type other than 0 raises a BusinessException naming the LPN and the display name of
	 * its lock type.
	 */
	private void checkLpnLockType(DataRow bsLpnStock) {
		int lpnLockType = bsLpnStock.getInt("lpn_lock_type");
		if (0 != lpnLockType) {
			String paramLpn = messageHelper.get("column.lpn");
			String paramLpnLockType = messageHelper.get("column.lpn_lock_type");
			String lpn = bsLpnStock.getString("lpn");
			String lpnLockTypeMessage = columnMapHelper.getColumnValueName("lpn_lock_type", lpnLockType);
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", paramLpn, lpn, paramLpnLockType, lpnLockTypeMessage);
			//当前锁定状态不能做当前操作
			throw new BusinessException(message);
		}
	}
	
	/**
	 * Looks up the bs_lpn_stock row by lpn_id through checkHelper.checkData with check_type 1 and
	 * returns that row.
	 */
	private DataRow getBsLpnStock(DataRow params) {
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_lpn_stock");
		in.setObject("lpn_id", params.getObject("lpn_id"));
		in.setLong("check_type", 1L);
		DataRow dataRow = checkHelper.checkData(in);
		return dataRow;
	}
}
