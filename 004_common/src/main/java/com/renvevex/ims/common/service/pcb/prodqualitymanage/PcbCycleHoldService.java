/*
 * Validates and records holds on production cycles. pcbCheckCycleHold checks each entry of the
 * cycle list against the prod, prod version and cycle tables. pcbSaveCycleHold runs in one master
 * transaction and creates a hold header with a generated code. For each cycle it then sets is_hold
 * to 'y' on the pcb_cycle row, writes a change log and adds a numbered detail row. One params row
 * is shared between the header insert and every detail insert.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工序保留服务
 */
public class PcbCycleHoldService extends BaseService{
	/**
	 * 基础服务
	 */
	@Autowired
	private BsService bsService;
	/**
	 * 验证保留工序
	 * @param inParam
	 */
	public void pcbCheckCycleHold(DataRow inParam) {
		// Requires the same four header keys as pcbSaveCycleHold, so a request that passes here
		// also carries what the save reads.
		checkHelper.checkParams(inParam, new String[] {"aorg_code","ahold_src","acycle_list","ahold_cause"}, 3L);
		String aorgCode = inParam.getString("aorg_code");
		//工序列表数据
		List<Map<String, Object>> acycleList = (List<Map<String, Object>>)inParam.getObject("acycle_list", ArrayList.class);			
		for (Map<String, Object> acycleMap : acycleList) {
			DataRow cycle = new DataRowImpl().addMap(acycleMap);
			checkHelper.checkParams(cycle, new String[]{"prod_code","prod_ver","cycle_code"}, 3L);
			// The header org replaces any org in the entry, so every lookup below is keyed by the
			// caller's org plus the entry's prod and cycle keys.
			cycle.setString("org_code", aorgCode);
			//验证工单
			DataRow viPcbProdDr = checkHelper.checkData("vi_pcb_prod",cycle,9L);
			//验证工单状态
			checkHelper.checkStat(viPcbProdDr,"prod_code","phase_type",4);
			//验证指令线路
			checkHelper.checkData("vi_pcb_prod_ver",cycle,1L);			
			//验证工序
			checkHelper.checkData("pcb_cycle", cycle, 1L);
		}
	}
	/**
	 * 执行工序保留
	 * @param inParam
	 */
	@MasterTransactional
	public void pcbSaveCycleHold(DataRow inParam) {				
		checkHelper.checkParams(inParam, new String[] {"aorg_code","ahold_src","acycle_list","ahold_cause"}, 3L);
		String aorgCode = inParam.getString("aorg_code");
		String aholdCause = inParam.getString("ahold_cause");
		int aholdSrc = inParam.getInt("ahold_src"); 		
		//工序列表数据
		List<Map<String, Object>> acycleList = (List<Map<String, Object>>)inParam.getObject("acycle_list", ArrayList.class);	
		//master fields
		DataRow params = new DataRowImpl();
		params.setObject("org_code", aorgCode);
		params.setObject("hold_cause",aholdCause) ;
		params.setInt("hold_src",aholdSrc) ;
		// The device hold service writes 2 here into the same pcb_hold_hd table, so this value
		// separates cycle holds from device holds.
		params.setInt("hold_type",4) ;
		// hold_src_code is optional and is copied only when the key exists.
		if(inParam.exists("ahold_src_code")) {//ahold_src_code可能不存在
			params.setObject("hold_src_code",inParam.getObject("ahold_src_code")) ;
		}
		params.setObject("dn_rule_code","PCB_HOLDDOC_CODE");
		// createCode gets the whole params row, with dn_rule_code choosing the numbering rule; the
		// returned code links the header to every detail row.
		String holdCode = bsService.createCode(params);

		params.setObject("hold_code",holdCode) ;
		// params is not reset after this insert. Each pcb_hold_dt insert therefore starts from the
		// header fields, and the per-cycle keys set below overwrite the previous entry's values.
		masterDaoHelper.insertTable("pcb_hold_hd", params);
		
		for (Map<String, Object> acycleMap : acycleList) {
			DataRow cycle = new DataRowImpl().addMap(acycleMap);
			//验证参数
			checkHelper.checkParams(cycle, new String[]{"prod_code","prod_ver","cycle_code"}, 3L);
						
			DataRow updatePcbCycle = new DataRowImpl();				
			// The old_ keys carry the row's current values, including the is_hold the caller
			// reported for the entry; is_hold carries the new value 'y'.
			updatePcbCycle.setObject("old_org_code", aorgCode);
			updatePcbCycle.setObject("old_cycle_code", cycle.getObject("cycle_code"));
			updatePcbCycle.setObject("old_prod_code", cycle.getObject("prod_code"));
			updatePcbCycle.setObject("old_prod_ver", cycle.getObject("prod_ver"));
			updatePcbCycle.setObject("old_is_hold", cycle.getObject("is_hold"));
			updatePcbCycle.setObject("is_hold","y");
			masterDaoHelper.updateTable("pcb_cycle", updatePcbCycle);
			// doc_code comes from the entry's cycle_code, and the logged data is the update row,
			// so both old and new is_hold are recorded.
			insertLog(cycle, updatePcbCycle, new String[] { "cycle_code" });
			
			// autoSeq runs after the previous detail insert. Three cycles in one request therefore
			// get seq 1, 2 and 3 under the new hold code.
			params.setLong("seq", autoSeq(aorgCode, holdCode));	
			params.setObject("cycle_code", cycle.getObject("cycle_code")) ;
			params.setObject("prod_code", cycle.getObject("prod_code"));
			params.setObject("prod_ver", cycle.getObject("prod_ver"));				
			params.setObject("is_hold", "y");
			// User and server time are read again for each detail row.
			params.setObject("hold_by", requestHelper.getUser().getUserCode());
			params.setDate("hold_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("pcb_hold_dt", params);
		}
	}
	/**
	 * dt自动row序列
	 * @param orgCode
	 * @param holdCode
	 * @return
	 */
	private long autoSeq(String orgCode, String holdCode) {
		DataRow dtParam = DataRowImpl.create();
		dtParam.setString("hold_code", holdCode);
		dtParam.setString("org_code", orgCode);
		// max(seq)+1 is null when no detail exists for this org and hold code, so the first row
		// gets 1; with rows 1 and 2 present it returns 3.
		String sqlDt = "select \n"
				+ "case  \n"
				+ "when max(seq)+1 is null then 1 else max(seq)+1 \n"
				+ "end seq \n"
				+ "from \n"
				+ "pcb_hold_dt \n"
				+ "where \n"
				+ "org_code = :org_code \n"
				+ "and hold_code = :hold_code";
    				
		DataRow seqRow = masterDaoHelper.selectOne(sqlDt, dtParam);
		return seqRow.getLong("seq");
	} 
	/**
	 * 插入日志
	 * @param dataRow
	 * @param updateParams
	 * @param columnValueArray
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String[] columnValueArray) {
		// Log type "m" stores the update row as data; doc_code is built by
		// CoreUtils.getColumnValue from the listed columns of the source row.
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
		masterDaoHelper.insertImsLog(logParams);
	}
}
