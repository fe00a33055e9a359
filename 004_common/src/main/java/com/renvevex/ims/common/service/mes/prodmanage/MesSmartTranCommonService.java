/*
 * Runs a work order's smart transfer and confirms the resulting lot transfers. upMoTf validates
 * and defaults the request and runs several checks in MesSmartTranService and
 * SmtIntelligenceTranService. It then calls disSmartTranTf to create the pending issue records and
 * mark the transfer complete, and it writes a transfer log afterwards whether or not that step
 * fails. disTranMtrlQdBatch is a separate entry point: it loads the order's eligible lots, splits
 * them by the material's mg_type, hands each part to a different batch confirm service and writes
 * a combined summary back into params.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单智能调拨common
 */
public class MesSmartTranCommonService extends BaseService {
	
	@Autowired
	private MesSmartTranService mesSmartTranService;
	
	@Autowired
	private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
	
	@Autowired
	private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;
   
    @Autowired
	private SmtIntelligenceTranService smtIntelligenceTranService;
	
	/**
	 * 智能调拨总方法
	 * @param params
	 */
	public void disSmartTranTf(DataRow params) {
		//智能调拨
		mesSmartTranService.saveMo(params);//智能调拨生成领料待确认单
		//智能调拨完成处理
		mesSmartTranService.upSmartTranTfCom(params);
	}
	
	/**
	 * 智能调拨确认
	 * @param params
	 */
	public void disTranMtrlQdBatch(DataRow params) {
		// Both org_code and mo_code are required; with no eligible lots the method returns without
		// setting any result keys in params.
		checkHelper.checkParams(params, new String[]{"org_code","mo_code"},3L); 
		//获取批次
		DataTable dts = queryBsMnLpns(params);
		if(dts.isEmpty()) {
			return;
		}
		DataTable lpns = new DataTable();//维护SN批次
		DataTable notLpns = new DataTable();
		// Each lot is prepared for confirmation with phase_type 1, its full remaining quantity as
		// qty, the source order as mo_code and, when present, its target order mn_code_t as
		// mo_code_t; lots whose material has mg_type 1 take the SN path and all others take the
		// by-material path.
		dts.forEach(b->{
			b.setObject("phase_type", 1);
			b.setObject("qty", b.getObject("remain_qty"));
			b.setObject("mo_code", params.getObject("mo_code"));
			if(b.existsAndNotEmpty("mn_code_t")) {
				b.setObject("mo_code_t", b.getObject("mn_code_t"));
			}			
			if(1 == b.getInt("mg_type")) {
				lpns.add(b);
			} else {
				notLpns.add(b);
			}
		});
		long total = 0l;
		long success = 0l;
		long failure = 0l;
		List<String> failureMsgList = null;
		//维护SN批次
		if(lpns.isNotEmpty()) {
			disSnList(params,lpns);
			DataRow tmpResultRow = mesTranMtrlQdCommonService.tranMtrlQdBatch(lpns);
			total += tmpResultRow.getLong("total");
			success += tmpResultRow.getLong("success");
			failure += tmpResultRow.getLong("failure");
			// The SN path's failure messages start the combined list, and the by-material path
			// appends its own messages to it below.
			failureMsgList = (List<String>) tmpResultRow.getObject("failure_msg_list", List.class);
		}
		//不维护SN批次
		if(notLpns.isNotEmpty()) {
			// The by-material service takes one parameter row rather than the table; the order
			// must exist in bs_mo to supply phase_code, and the target order is taken from the
			// first lot only.
			DataRow temp = new DataRowImpl();
			temp.setObject("org_code", params.getObject("org_code"));
			temp.setObject("mo_code", params.getObject("mo_code"));
			DataRow mo = checkHelper.checkData("bs_mo", temp, 1L);
			temp.setObject("mo_code_t", notLpns.get(0).getObject("mo_code_t"));
			temp.setObject("phase_code", mo.getObject("phase_code"));
			temp.setObject("bs_mn_lpn_table", notLpns);
			DataRow tmpResultRow = mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(temp);
			total += tmpResultRow.getLong("total");
			success += tmpResultRow.getLong("success");
			failure += tmpResultRow.getLong("failure");
			if(null == failureMsgList) {
				failureMsgList = (List<String>) tmpResultRow.getObject("failure_msg_list", List.class);
			} else {
				List<String> failureMsgList2 = (List<String>) tmpResultRow.getObject("failure_msg_list", List.class);
				if(!failureMsgList2.isEmpty()) {
					for(String s:failureMsgList2) {
						failureMsgList.add(s);
					}
				}
			}
		}
		String msg = null;
		StringBuilder sb = new StringBuilder();
		// With failures, the message is the error summary followed by at most the first three
		// failure texts, one per line, because the loop stops after index 2; for example, five
		// failures show three texts.
		if(!failureMsgList.isEmpty()) {
			sb.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg",total,success,failure));
			for(int i=0;i<failureMsgList.size();i++) {
				if(sb.length()>0) {
					sb.append(System.lineSeparator());
				}
				sb.append(failureMsgList.get(i));
				if(i==2) {
					break;
				}
			}
		}else {
			sb.append(messageHelper.getAsFormat("common.ui.batch.operator.msg",total,success,failure));
		}
		msg = sb.toString();
		params.setString("result_message",msg);
		params.setLong("total_count", total);
		params.setLong("total_success_count", success);
		// total_error_count is the number of collected failure messages, not the summed failure
		// counter.
		params.setLong("total_error_count", failureMsgList.size());
	}
	
	/**
	 * 带入sn_lst参数
	 * @param params
	 * @param lpns
	 */
	public void disSnList(DataRow params,DataTable lpns) {
		if(lpns.isEmpty()) {
			return;
		}
		// Loads every (lpn, ext_lpn) pair of the order's SN tree once; each qualifying lot then
		// gets the lpn values whose ext_lpn equals the lot's own lpn.
		String sql = "select a.lpn,a.ext_lpn \n"
				+ " from bs_mn_sn_tree a \n"
				+ " inner join bs_mn_lpn b on a.mn_inc=b.mn_inc \n"
				+ " where b.org_code=:org_code and b.mn_code=:mo_code \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("mo_code", params.getObject("mo_code"));
		DataTable ls = masterDaoHelper.select(sql, p);
		if(ls.isNotEmpty()) {
			lpns.forEach(b->{
				boolean flag = false;
				// A lot qualifies when its remaining quantity still equals its initial quantity
				// or, failing that, when mes_mo_mtrl_ld has no record for its mn_inc; for example,
				// initial 100 with 60 remaining qualifies only when no such record exists.
				if(NumberUtils.equal(b.getNumeric("lpn_init_qty"), b.getNumeric("remain_qty"))) {
					flag = true;//原批次数量和剩余数量相等
				}
				if(!flag) {
					String sqlT = "select 1 from mes_mo_mtrl_ld \n"
							+ " where mn_inc =:mn_inc ";
					// The shared row p keeps org_code and mo_code from the first query, so only
					// mn_inc changes from lot to lot.
					p.setObject("mn_inc", b.getObject("mn_inc"));
					if(!masterDaoHelper.hasData(sqlT, p)) {
						flag = true;
					}
				}
				if(flag) {
					List<String>  snList = new ArrayList<>();
					for(DataRowImpl k:ls.getRows()) {
						if(b.existsAndNotEmpty("lpn") && b.getString("lpn").equals(k.getString("ext_lpn"))) {
							snList.add(k.getString("lpn"));
						}
					}
					// A lot with no matching SN gets no sn_list key at all.
					if(!snList.isEmpty()) {
						b.setObject("sn_list", snList);
					}
				}
			});
		}
	}
	
	/**
	 * 智能调拨
	 * @param params
	 * @return
	 */
	public DataRow upMoTf(DataRow params) {
		checkTfData(params);
		mesSmartTranService.ckMoTfCf(params);
		smtIntelligenceTranService.checkBeforeSave(params);/*智能调拨时确认智能调拨表单中是否存在或有数据之前判断*/
		mesSmartTranService.checkSmartTranTfMo(params);
		mesSmartTranService.checkSmartTranTf(params);
    	// If any of the checks above left end_tips in params, the call aborts with a business
    	// error naming the order before anything is saved.
    	if(params.exists("end_tips")){
    		throw new BusinessException(messageHelper.getAsFormat("mes.msg.2208", params.getObject("mo_code")));
    	}
    	
		// The exception is rethrown unchanged, and the finally block runs lastTranTfMoLog after
		// disSmartTranTf whether it succeeds or fails.
		try {
			disSmartTranTf(params);
		}catch(Exception e) {
			throw e;
		}finally{
			mesSmartTranService.lastTranTfMoLog(params);
		}
		return params;
	}
	
	/**
	 * 判断表单类型
	 * @param params
	 */
	private void checkTfData(DataRow params) {
		// All six keys are required; s_time is stamped with the current time, and an empty row
		// entry is created when row is absent or empty so that later steps can write into it.
		checkHelper.checkDataRow(params, new String[]{"org_code","mo_code","tf_mo_stat","mtrl_tf_type","mtool_tf_type","post_tf_type"},5L);
		
		//更换行参数设置
		params.setDate("s_time", new Date());
		
		if(params.notExistsOrIsEmpty("row")) {
			DataRow row1 = new DataRowImpl();
			params.setObject("row", row1);
		}
	}
	
	/**
	 * 查询批次
	 * @param params
	 * @return
	 */
	private DataTable queryBsMnLpns(DataRow params) {
		DataRow temp = new DataRowImpl();
		// Selects the order's lots with lpn_mp_stat 6, is_check_qty 'n', a set target order and
		// mn_out_date between 180 days before and one day after the database server time; mg_type
		// comes from bs_mtrl through a left join.
		String sql = "select a.lpn_init_qty,b.mg_type,a.org_code,a.lpn_id,a.lpn,a.remain_qty, a.is_wrqueue,a.feeder_code, \n" + 
				" a.mn_inc,a.mn_code ,a.dev_code ,a.sub_code ,a.pos_code ,a.mtrl_code ,a.main_code ,\n" + 
				" a.mn_code_t ,a.dev_code_t ,a.sub_code_t ,a.pos_code_t ,a.wp_code_t ,a.pl_code_t ,a.wu_code_t \n" + 
				" from bs_mn_lpn a\n" + 
				" left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" + 
				" where a.org_code =:org_code \n" + 
				" and a.mn_code =:mo_code \n" + 
				" and a.lpn_mp_stat =6 \n" + 
				" and a.is_check_qty ='n' \n" + 
				" and a.mn_out_date between :date1 and :date2 and a.mn_code_t is not null ";
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		temp.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		temp.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
		DataTable dts = masterDaoHelper.select(sql, temp);
		return dts;
	}
}
