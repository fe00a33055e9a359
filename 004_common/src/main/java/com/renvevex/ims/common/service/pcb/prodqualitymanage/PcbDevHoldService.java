/*
 * Validates and records holds on devices. pcbCheckDevHold looks up each device code together with
 * its bs_dev_pcb row. It rejects unknown, disabled or wrong-state devices and returns code, hold
 * flag and model code for each device. pcbSaveDevHold reads such maps from abs_dev_list in one
 * master transaction. It creates a hold header with hold_type 2 and sets is_hold to 'y' on devices
 * reported as 'n', logging each change to the general log and the device event log. It then adds a
 * numbered detail row for every device in the list.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 设备保留服务
 */
public class PcbDevHoldService extends BaseService{
	/**
	 * 基础服务
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * 设备保留验证
	 * @param inParam
	 * @return
	 */
	public List<Map<String, Object>> pcbCheckDevHold(DataRow inParam) {
		// Requires the same header keys as the save, although only the org and device list are
		// used here.
		checkHelper.checkParams(inParam, new String[] {"aorg_code","ahold_cause","ahold_src","adev_code_list"}, 3L);
		String aorgCode = inParam.getString("aorg_code");
		//设备code列表
		List<String> adevCodeList = (List<String>)inParam.getObject("adev_code_list", ArrayList.class);
		//结果设备code列表
		List<Map<String, Object>> bsDevList = new ArrayList<>();
		// One parameter row is reused; dev_code is overwritten on each pass.
		DataRow params = DataRowImpl.create();
		params.setObject("org_code", aorgCode);
		for (String devCode : adevCodeList) {			
			params.setObject("dev_code", devCode);
			//验证设备存在
			String sql = "select bs_dev.dev_code,bs_dev_pcb.is_hold,bs_dev.dmd_code,bs_dev.is_valid,bs_dev.dev_stat\n"
					+ "from bs_dev\n"
					+ "left join bs_dev_pcb on bs_dev.org_code=bs_dev_pcb.org_code\n"
					+ "and bs_dev.dev_code=bs_dev_pcb.dev_code\n"
					+ "where bs_dev.org_code=:org_code and bs_dev.dev_code=:dev_code";
			// The left join still finds a device that has no bs_dev_pcb row, with is_hold null;
			// the null check below handles a missing bs_dev row.
			DataRow devRow = masterDaoHelper.selectOne(sql, params);
			if(devRow==null) {
				throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", new Object[] {checkHelper.getColumnNameAndValue(params, "dev_code"), "org_code"}));
			}
			//验证设备有效
			if("n".equals(devRow.getString("is_valid"))) {
				// Only an is_valid of exactly "n" is rejected; any other value, including null,
				// passes.
				throw new BusinessException(messageHelper.getAsFormat("common.multi.column.not.enabled", new Object[] {checkHelper.getColumnNameAndValue(params, "dev_code")}));
			}
			//验证设备状态
			checkHelper.checkStat(devRow, "dev_code", "dev_stat", new int[]{1,2});
			
			Map<String, Object> map = new HashMap<>(16);
			map.put("dev_code", devRow.getString("dev_code"));
			// May be null because of the left join; the save updates only when the value is
			// exactly "n".
			map.put("is_hold", devRow.getString("is_hold"));
			map.put("dmd_code", devRow.getString("dmd_code"));
			bsDevList.add(map);
		}
		return bsDevList;
	}
	/**
	 * 执行设备保留
	 * @param inParam
	 */
	@MasterTransactional
	public void pcbSaveDevHold(DataRow inParam) {
		checkHelper.checkParams(inParam, new String[] {"aorg_code","ahold_cause","ahold_src","abs_dev_list"}, 3L);
		String aorgCode = inParam.getString("aorg_code");
		String aholdCause = inParam.getString("ahold_cause");
		int aholdSrc = inParam.getInt("ahold_src"); 
		//保留设备列表
		List<Map<String, Object>> bsDevList = (List<Map<String, Object>>)inParam.getObject("abs_dev_list", ArrayList.class); 
		//master fields
		DataRow params = new DataRowImpl();
		params.setObject("org_code", aorgCode);
		params.setObject("hold_cause",aholdCause) ;
		params.setInt("hold_src",aholdSrc) ;
		// The cycle hold service writes 4 here; 2 marks a device hold in the same tables.
		params.setInt("hold_type",2) ;
		if(inParam.exists("ahold_src_code")) {//hold source code may be null,need to visit exists 
			params.setObject("hold_src_code",inParam.getString("ahold_src_code")) ;
		}
		params.setObject("dn_rule_code","PCB_HOLDDOC_CODE");
		String holdCode = bsService.createCode(params);
		params.setObject("hold_code",holdCode) ;
		masterDaoHelper.insertTable("pcb_hold_hd", params);
		// Each entry should carry dev_code, is_hold and dmd_code as returned by pcbCheckDevHold;
		// the header org replaces any org in the entry.
		for (Map<String, Object> devMap : bsDevList) {
			DataRow bsDev = new DataRowImpl().addMap(devMap);
			bsDev.setObject("org_code", aorgCode);	
			// A device reported as 'y' or with a null flag is not updated or logged, but still
			// gets a detail row under the new hold code, so one device can appear in several
			// holds.
			if("n".equals(bsDev.getString("is_hold"))) {
				//更新pcb设备档案
				DataRow updateBsDevPcb = new DataRowImpl();
				updateBsDevPcb.setObject("old_org_code", bsDev.getObject("org_code"));
				updateBsDevPcb.setObject("old_dev_code", bsDev.getObject("dev_code"));				
				updateBsDevPcb.setObject("old_is_hold", bsDev.getObject("is_hold"));
				updateBsDevPcb.setObject("is_hold","y");
				masterDaoHelper.updateTable("bs_dev_pcb", updateBsDevPcb);
				// No remark is passed, so the log's remark is null.
				insertLog(bsDev, updateBsDevPcb, null, new String[] { "dev_code" });
				// Reads dmd_code and the reported is_hold from the same entry to build the device
				// event.
				insertBsEamLog(bsDev);				
			}			
			
			// params still holds the header fields; dev_code, is_hold, seq, hold_date and hold_by
			// are replaced for each device.
			params.setObject("dev_code", bsDev.getObject("dev_code"));
			params.setObject("is_hold", "y");
			// Numbers detail rows 1, 2, 3… per hold code, because each call sees the rows inserted
			// before it.
			params.setLong("seq", autoSeq(aorgCode, holdCode));
			params.setDate("hold_date", masterDaoHelper.getServerDateTime());
			params.setObject("hold_by", requestHelper.getUser().getUserCode());				
			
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
		// Returns 1 when no detail exists for this org and hold code, otherwise the highest seq
		// plus one.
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
	 * @param remark
	 * @param columnValueArray
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
		// Like the cycle services' log, but with an extra remark field.
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
		logParams.setObject("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}
	/**
	 * 插入Bs设备日志
	 * @param params
	 */
	private void insertBsEamLog(DataRow params) {
		// The event body carries org, event code, server time, user, device code and model code,
		// with model source 1.
		BsLogDto logDto = new BsLogDto();
		logDto.getBody().setObject("org_code", params.getObject("org_code"));
		logDto.getBody().setObject("evt_code", "EVT_PCB00002");
		logDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		logDto.getBody().setObject("evt_by", requestHelper.getUser().getUserCode());
		logDto.getBody().setObject("eam_code", params.getObject("dev_code"));
		logDto.getBody().setObject("eam_model_code", params.getObject("dmd_code"));
		logDto.getBody().setInt("eam_model_src", 1);
		
		DataRow logData = new DataRowImpl();
		// The reported flag becomes the old value, so the event shows is_hold moving from, for
		// example, 'n' to 'y'.
		logData.setObject("old_is_hold", params.getObject("is_hold"));
		logData.setObject("is_hold", "y");
		
		// The change is filed under the bs_dev_pcb section of the event before it is written.
		logDto.add("bs_dev_pcb").addAll(logData);
		bsService.insertBsEamLog(logDto);
	}
}
