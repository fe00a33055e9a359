/*
 * Lists LPN stock rows whose lock type is 4 and unlocks them in batches. The list is enriched with
 * org, location, store, material and user names. The select SQL filters on the :lpn_lock_type
 * parameter, which beforeSelect always fixes to 4. lpnBatckUnLock takes the posted rows, draws one
 * lock code for the whole request, and passes each row to the lock service with lock type 0. A
 * failing row is logged and counted without stopping the rest, and the response reports totals
 * plus a localized summary.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsBsLpnStockLockService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("wms/wmsBsLpnStockUnLock")
public class WmsBsLpnStockUnLockModel extends MasterDataModel{

	@Autowired
	private BsService bsService;
	
	@Autowired
	private WmsBsLpnStockLockService wmsBsLpnStockLockService;
	
	
	public WmsBsLpnStockUnLockModel() {
		setModelCode("wms_bs_lpn_stock_un_lock");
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
				+ "where bs_lpn_stock.lpn_lock_type = :lpn_lock_type ");
		
	}
	
	
	@Override
	protected void beforeSelect(SelectParams selectParams,DataRow fixedParams){
		// Fixes the filter to lock type 4, the only rows this screen shows; the batch unlock
		// writes 0, so an unlocked row drops out of the next query.
		fixedParams.setInt("lpn_lock_type", 4);
		
	}
	
	@ResponseBody
	@RequestMapping(value = "/lpnBatckUnLock", method = RequestMethod.POST)	
	public DataRow lpnBatckUnLock(@RequestBody DataTable tables) {
		int success = 0;
		int unSuccess = 0;
		DataRow result = new DataRowImpl();
		result.setObject("result", "ok");
		// total is set here and again later as total_count; both come from the posted row count.
		result.setInt("total", tables.size());
		// One parameter row is shared by every posted row: user, org and server time are set once,
		// and the per-row keys below are overwritten on each pass, so each service call sees only
		// its own bsLpnStock.
		DataRow par = new DataRowImpl();
		par.setObject("user_code", this.requestHelper.getUser().getUserCode());
		par.setObject("org_code", this.requestHelper.getUser().getOrgCode());
		par.setDate("user_date", this.masterDaoHelper.getServerDateTime());
		// One code from rule BS_STOCK_LOCK_CODE covers the whole batch, so every row unlocked by
		// one request gets the same alockCode; it is drawn even when no rows are posted.
		String alockCode=getBsStockLockCode();
		StringBuilder errMsg = new StringBuilder();
		for (int i = 0; i < tables.size(); i++) {
			DataRow row = tables.get(i);
			// Each row runs in its own try, so one failure does not stop the loop.
			try {
				par.setObject("evt_code", "EVT_WMS00042");
				par.setObject("lpn_lock_type", 0);
				par.setObject("remark",this.messageHelper.get("wms.msg.0318"));
				par.setObject("alockCode", alockCode);
				par.setObject("bsLpnStock", row);
				this.wmsBsLpnStockLockService.savelpnLock(par);
				success++;
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				unSuccess++;
				// Only the first three failure messages go into errMsg, separated by newlines;
				// five failures give unSuccess 5 but three lines of detail.
				if (unSuccess <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(e.getMessage());
				}
			}
		}

		String message = "";
		// With no failures the plain summary is used; otherwise the error summary with total,
		// success and failure counts is followed by the collected messages.
		if (unSuccess == 0) {
			message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg",
					new Object[] { tables.size(), success, unSuccess });
		} else {
			message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
					new Object[] { Integer.valueOf(tables.size()), Integer.valueOf(success),
							Integer.valueOf(unSuccess) })
					+ "\n" + errMsg;
		}

		// result stays "ok" even when rows fail, so callers must read total_error_count to detect
		// failures.
		result.setObject("result_message", message);
		result.setInt("total_count", tables.size());
		result.setInt("total_success_count", success);
		result.setInt("total_error_count", unSuccess);

		return result;
	}
	
	
	/**
	 * 获取解锁编码
	 * 
	 * @return
	 */
	private String getBsStockLockCode() {
		
		// Asks the numbering service for the next code under rule BS_STOCK_LOCK_CODE, scoped to
		// the current user's org.
		DataRow par = new DataRowImpl();
		par.setObject("org_code",this.requestHelper.getUser().getOrgCode());
		par.setObject("dn_rule_code", "BS_STOCK_LOCK_CODE");
		return this.bsService.createCode(par);
	}
}
