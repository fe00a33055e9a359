/*
 * Handles an online stock count for one material on a work order. queryStayInventoryDataList loads
 * the candidate LPN rows into a new row under stay_inventory_data_list. checkAllStepData validates
 * the order, material, selected row, reason and counted quantity, copying lookup values such as
 * oladj_type_name back into params. saveData then reads the first listed row and branches on
 * lpn_mp_stat: 1 rewrites the LPN in bs_mn_lpn, 2 rewrites its latest mes_mo_mtrl_ld load record.
 * Each branch writes an EVT_MES00025 event log and puts remain_qty into params for the caller.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesOnlineInventoryByMtrlService extends BaseService{
	
	@Autowired
	private BsService bsService;
	/**
	 * Key under which the candidate LPN table travels in params between the query, the checks and
	 * the save; only its first row is ever used.
	 */
	private static final String STAY_INVENTORY_DATA_LIST="stay_inventory_data_list";
	
	public void checkAllStepData(DataRow params) {
		this.checkSelectMoData(params);
		this.checkBsMtrlData(params);
		this.checkSelectStayInventoryRow(params);
		this.checkInventoryQty(params);
		// The reason lookup copies oladj_type_name into params, and the log remark built in
		// saveData reads it from there, so these checks should run before saveData.
		DataRow inventoryReason = checkHelper.checkData("vi_bs_online_adj_reason", params, 1L);
		BsUtils.setColumnCodeAndValueFromRow(params, inventoryReason, new String[] {"oladj_type_name"});
	}
	
	@MasterTransactional
	public void saveData(DataRow params) {
		DataRow bsMnLpnRow=params.getObject(STAY_INVENTORY_DATA_LIST,DataTable.class).get(0);
		checkHelper.checkStat(bsMnLpnRow, "lpn","lpn_mp_stat", 1,2);
		// Only statuses 1 and 2 have a branch below; any other value leads to no update and no
		// log.
		int lpnMpStat = bsMnLpnRow.getInt("lpn_mp_stat");
		if(1==lpnMpStat) {//更新批次，插入LOG
			this.updateBsMnLpnAndInsertLog(params, bsMnLpnRow);
		}
		if(2==lpnMpStat) {//更新最后上料批记录，插入LOG
			this.updateMesMoMtrlLdAndInsertLog(params, bsMnLpnRow);
		}
	}

	private void updateMesMoMtrlLdAndInsertLog(DataRow params, DataRow bsMnLpnRow) {
		BigDecimal qdy = params.getNumeric("inventory_qty");
		DataRow smRow = this.getLpnLastMtrlSmRow(params, bsMnLpnRow);
		BigDecimal oldQty = smRow.getNumeric("remain_qty");
		// qty is the signed change from stock to count, e.g. counted 80 against remain_qty 100
		// gives -20.
		BigDecimal qty = NumberUtils.subtract(qdy, oldQty);
		//更新上料批记录数量
		DataRow updatePrams = DataRowImpl.create();
		// Takes ld_inc, remain_qty and used_qty from the load record as the old column values this
		// update is built against.
		BsUtils.setOldColumnCodeAndValueFromRow(updatePrams, smRow, new String[] {"ld_inc","remain_qty","used_qty"});
		updatePrams.setObject("remain_qty", NumberUtils.add(oldQty, qty));
		// Used quantity moves opposite to remain quantity: with qty -20, remain_qty 100 becomes 80
		// and used_qty 30 becomes 50.
		updatePrams.setObject("used_qty", NumberUtils.subtract(smRow.getNumeric("used_qty"), qty));
		//插入事件日志
		BsLogDto insertBsLog = new BsLogDto();
		insertBsLog.getBody().setString("evt_code", "EVT_MES00025");
		BsUtils.setColumnCodeAndValueFromRowOrOld(insertBsLog.getBody(), smRow,   new String[]{ "org_code",
			"lpn", "lpn_id", "mtrl_code"});
		insertBsLog.getBody().setObject("lpn_qty", NumberUtils.add(oldQty, qty));
		insertBsLog.getBody().setObject("lpn_qty_bf", oldQty);
		insertBsLog.getBody().setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
		// Remark reads as reason code, " - ", reason name, e.g. "A1 - Loss".
		String remark = StringUtils.join(new String[] {params.getString("oladj_type_code")+" - "+params.getObject("oladj_type_name")});
		insertBsLog.getBody().setObject("remark", remark);
		DataRow bsLogDataRow = DataRowImpl.create();
		BsUtils.setOldColumnCodeAndValueFromRow(bsLogDataRow, bsMnLpnRow, new String[]{ "pl_code", "wp_code",
		"dev_code", "sub_code", "pos_code",
		"remain_qty","is_online_check", "online_check_by", "online_check_date"});
		// Attaches the snapshot of LPN columns under the mes_mo_mtrl_ld table name in the log.
		insertBsLog.add("mes_mo_mtrl_ld").addAll(bsLogDataRow);
		
		// The table row is updated first and the event log inserted after it.
		masterDaoHelper.updateTable("mes_mo_mtrl_ld", updatePrams);
		bsService.insertBsLog(insertBsLog);
		
		/*
	    返回 参数 给前台
		*/
	   params.setNumeric("remain_qty",bsMnLpnRow.getNumeric("remain_qty"));
		
	}

	private void updateBsMnLpnAndInsertLog(DataRow params, DataRow bsMnLpnRow) {
		/*
		* 更新 批次 数量 以及 记录 线验信息 
		* 1 批次 数量 取 ： 盘点数量
		* 2 插入 事件日志
		*/
		BigDecimal qdy = params.getNumeric("inventory_qty");
		// Same difference scheme as the load-record branch, but applied to the LPN row itself.
		BigDecimal oldQty = bsMnLpnRow.getNumeric("remain_qty");
		BigDecimal qty = NumberUtils.subtract(qdy, oldQty);
		//更新工单主批信息
		DataRow updatePrams = DataRowImpl.create();
		BsUtils.setOldColumnCodeAndValueFromRow(updatePrams, bsMnLpnRow, new String[] {"remain_qty","mn_inc","is_online_check","online_check_by"});
		// remain_qty + (inventory_qty - remain_qty) leaves the LPN holding exactly the counted
		// quantity, e.g. 100 + (80 - 100) = 80.
		updatePrams.setObject("remain_qty", NumberUtils.add(bsMnLpnRow.getNumeric("remain_qty"), qty));
		updatePrams.setObject("is_online_check", "y");
		// Marks the LPN as line-checked by the current user at the database server's time.
		updatePrams.setObject("online_check_by", requestHelper.getUser().getUserCode());
		updatePrams.setObject("online_check_date", masterDaoHelper.getServerDateTime());
		
		
		//插入事件日志
		BsLogDto insertBsLog = new BsLogDto();
		insertBsLog.getBody().setString("evt_code", "EVT_MES00025");
	
		BsUtils.setColumnCodeAndValueFromRowOrOld(insertBsLog.getBody(), bsMnLpnRow,   new String[]{ "org_code",
				"lpn", "lpn_id", "mtrl_code"});
		// Here the after-quantity logged is the counted quantity directly.
		insertBsLog.getBody().setObject("lpn_qty", qdy);
		insertBsLog.getBody().setObject("lpn_qty_bf", oldQty);
		insertBsLog.getBody().setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
		String remark = StringUtils.join(new String[] {params.getString("oladj_type_code")+" - "+params.getObject("oladj_type_name")});
		insertBsLog.getBody().setObject("remark", remark);
		DataRow bsLogDataRow = DataRowImpl.create();
		BsUtils.setOldColumnCodeAndValueFromRow(bsLogDataRow, bsMnLpnRow, new String[]{ "pl_code", "wp_code",
				"dev_code", "sub_code", "pos_code",
				"remain_qty","is_online_check", "online_check_by", "online_check_date"});
		insertBsLog.add("bs_mn_lpn").addAll(bsLogDataRow);
		
		masterDaoHelper.updateTable("bs_mn_lpn", updatePrams);
		bsService.insertBsLog(insertBsLog);
		
		/*
		    返回 参数 给前台
		*/
	   params.setNumeric("remain_qty",bsMnLpnRow.getNumeric("remain_qty"));
		
	}
	
	public void checkSelectMoData(DataRow params) {
		checkHelper.checkData("ims_org", params, 9L);
		// The bs_phase row's cal_res_type decides below how the order is checked.
		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params,2049L + 8L);
		int calResType = bsPhaseRow.getInt("cal_res_type");
		long bsMoCheckType = 4339745L;
		// When cal_res_type is 1, an extra flag is OR-ed into the order check and the production
		// line row is validated too.
		if (1 == calResType) {
			bsMoCheckType |= 1048576L;
			checkHelper.checkData("bs_pl", params, 4617L);
		}
		
		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, bsMoCheckType);
		// Copies prod_code and prod_name from the order row into params.
		BsUtils.setColumnCodeAndValueFromRow(params, bsMoRow, new String[] { "prod_code", "prod_name" });
	}

	public void checkBsMtrlData(DataRow params) {
		checkHelper.checkData("bs_mtrl", params, 524297L);
	}

	public void checkSelectStayInventoryRow(DataRow params) {
		DataTable stayInventoryDataTable=params.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class);
		// An empty list fails with the same message the query method uses, naming the material and
		// order.
		if(stayInventoryDataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0158", new Object[] {params.getString("mtrl_code"),params.getString("mo_code")}));
		}
		DataRow bsMnLpnRow = stayInventoryDataTable.get(0);
		int lpnMpStat = bsMnLpnRow.getInt("lpn_mp_stat");
		// Only status 2 depends on a load record; other statuses pass without a lookup.
		if(2!=lpnMpStat) {
			return;
		}
		
		//寻找物料最后上料批记录
		this.getLpnLastMtrlSmRow(params,bsMnLpnRow);
		
		
	}

	public void checkInventoryQty(DataRow params) {
		checkHelper.checkNumberDataRow(params, "inventory_qty", 4097L);
		// The ceiling is the sum of lpn_init_qty - overbk_qty over every LPN of this org, order
		// and material, e.g. (500 - 20) + (300 - 0) = 780.
		String querySql = "select sum(lpn_init_qty - overbk_qty) max_qty from bs_mn_lpn \n"
				+ "where org_code=:org_code \n"
				+ "and mn_code=:mo_code \n"
				+ "and mtrl_code =:mtrl_code \n";
		DataRow maxRow = masterDaoHelper.selectOne(querySql, params);
		BigDecimal max = maxRow.getNumeric("max_qty");
		// A count equal to the ceiling is accepted; only a larger one is rejected.
		if(NumberUtils.greater(params.getNumeric("inventory_qty"), max)) {
			String msgColumn = checkHelper.getColumnNameAndValue(params, "inventory_qty");
			String msg = messageHelper.getAsFormat("common.column.value.less.equal", new Object[] {msgColumn, max});
			throw new BusinessException(msg);
		}
	}
	
	private DataRow getLpnLastMtrlSmRow (DataRow params,DataRow bsMnLpnRow) {
		// Picks the single load record with the highest ld_inc for the LPN's mn_inc, taken from
		// bsMnLpnRow rather than params.
		String querySql = "select * from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld where mn_inc=:mn_inc) \n";
		DataRow smRow = masterDaoHelper.selectOne(querySql,bsMnLpnRow);
		// No load record for a mounted LPN fails with mes.msg.0160.
		if(null==smRow) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0160", new Object[] {bsMnLpnRow.getString("mtrl_code")}));
		}
		// The latest load record must have ld_stat 1; any other status fails with mes.msg.0161.
		if(1!=smRow.getInt("ld_stat")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0161", new Object[] {bsMnLpnRow.getString("mtrl_code")}));
		}
		return smRow;
		
	}
	
	public DataRow queryStayInventoryDataList(DataRow params) {
		checkHelper.checkParams(params, new String[] {"org_code","mo_code","mtrl_code"}, 3L);
		String querySql = " select a.*,b.mtrl_name,b.mtrl_desc from bs_mn_lpn a \n"
				+ "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
				+ "where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code \n" + "and a.lpn_mp_stat in (1,2) and a.mn_out_date >=:mn_out_date \n";
		DataRow queryParams = DataRowImpl.create();
		// A fresh row carries only the three keys plus the date, so other request values never
		// bind into the query.
		BsUtils.setColumnCodeAndValueFromRow(queryParams, params,new String[] {"org_code","mo_code","mtrl_code"});
		// Cutoff is 180 days before the server's current time.
		queryParams.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		DataTable stayInventoryDataTable = masterDaoHelper.select(querySql, queryParams);
		if(stayInventoryDataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0158", new Object[] {params.getString("mtrl_code"),params.getString("mo_code")}));
		}
		DataRow result = DataRowImpl.create();
		// Returned under the same key that checkSelectStayInventoryRow and saveData read back from
		// params.
		result.setObject(STAY_INVENTORY_DATA_LIST, stayInventoryDataTable);
		return result;
		
	}
}
