/*
 * Shared database steps for Panasonic CIM dock handling, using masterDaoHelper and uuidHelper
 * inherited from BaseService. addSmtIdata inserts the smt_idata audit row and stores it on the
 * param. updateSmtIdata later writes the processor-built update row, taking old_* values from that
 * stored row, so both must run in that order on one param. The other methods add quantities to
 * mes_mo_mtrl_ld and smt_resuck, insert paired smtqueue rows through SmtDevDepthDockCommonService,
 * and derive PCB counts from a request's component list and bs_mo_prog.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.FujiCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PanaCimCommonService extends BaseService {
	private Logger logger = LoggerFactory.getLogger(FujiCommonService.class);	
	
	@Autowired
	private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
	
	/**
	 * 处理posCode：直接返回posCode
	 * 
	 * @param params
	 * @return
	 */
	public String getPosCode(Map<String, Object> params){
		CurrencyMapUtils.getString(params, "posType");
		
		String posCode=null;
		posCode = CurrencyMapUtils.getString(params, "posCode");
		
		return posCode;
	}
	
	/* insertSmtQueueOf550
	 * 功能描述：insert smtqueue，smtqueue_type 分别为 1 和 2 各插入一次
	 * 参数说明：
	 * insertSmtQueueRow
	 */
	@MasterTransactional
	public void insertSmtQueueOf550(DataRow insertSmtQueueRow) {
		// 1 smtqueue_type = 1
		insertSmtQueueRow.setInt("smtqueue_type", 1);
		// The same row object is inserted twice with only smtqueue_type changed, and callers find
		// it left at 2 afterwards.
		smtDevDepthDockCommonService.insertSmtQueue(insertSmtQueueRow);
		// 2 smtqueue_type = 2
		insertSmtQueueRow.setInt("smtqueue_type", 2);
		smtDevDepthDockCommonService.insertSmtQueue(insertSmtQueueRow);
	}
	
	/* updateMesMoMtrlLdOfCutQty 
	 * 参数说明：
	 * qtyParam
	 *  "suck_qty"
	 *  "loss_qty"
	 *  
	 * rsMtrlLdRow
	 */
	@MasterTransactional
	public void updateMesMoMtrlLdOfCutQty(DataRow qtyParam,DataRow rsMtrlLdRow) {
		//1 获取字段值
		BigDecimal suck_qty = qtyParam.getNumeric("suck_qty");
		BigDecimal loss_qty = qtyParam.getNumeric("loss_qty");
		BigDecimal suck_qty_old = rsMtrlLdRow.getNumeric("suck_qty");
		BigDecimal loss_qty_old = rsMtrlLdRow.getNumeric("loss_qty");
		BigDecimal used_qty_old = rsMtrlLdRow.getNumeric("used_qty");
		BigDecimal remain_qty_old = rsMtrlLdRow.getNumeric("remain_qty");
		//2 updateMesMoMtrlLd
		DataRow updateRow = DataRowImpl.create();
		// Suck and loss amounts are added to the stored totals, and only suck_qty also moves
		// used_qty up and remain_qty down. E.g. stored suck 10, loss 2, used 50, remain 100 with
		// suck 3, loss 1 gives 13, 3, 53 and 97.
		updateRow.setObject("suck_qty", NumberUtils.add(suck_qty_old,suck_qty));
		updateRow.setObject("loss_qty", NumberUtils.add(loss_qty_old,loss_qty));
		updateRow.setObject("used_qty", NumberUtils.add(used_qty_old,suck_qty));
		updateRow.setObject("remain_qty", NumberUtils.subtract(remain_qty_old,suck_qty));
		// rsMtrlLdRow must be the currently stored row, since its ld_inc and the quantities read
		// above are passed to the update through BsUtils.
		BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsMtrlLdRow, "ld_inc","suck_qty", "loss_qty", "used_qty", "remain_qty");
		masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
	}
	
	/* addOrEditSmtResuckOfCutQty 
	 * 参数说明：
	 * params
	 *  "org_code"
	 *  "idata_id"
	 *  "suck_qty"
	 *  "loss_qty"
	 *  "lpn"
	 *  "mo_code"
	 *  "lpn_id"
	 */
	@MasterTransactional
	public void addOrEditSmtResuckOfCutQty(DataRow params) {
		// Only an unposted (is_post 'n') record with the same org_code, mo_code and lpn is added
		// to; otherwise a new record is inserted.
		String sql = " select * from smt_resuck \n"
				+ " where org_code =:org_code and mo_code =:mo_code and lpn=:lpn and is_post='n' ";
		DataRow param2 = DataRowImpl.create();
		param2.setString("lpn", params.getString("lpn"));
		param2.setString("org_code", params.getString("org_code"));
		param2.setString("mo_code", params.getString("mo_code"));
		DataRow rsSmtResuck = masterDaoHelper.selectOne(sql, param2);
		String is_post = "n";
		BigDecimal suck_qty = params.getNumeric("suck_qty");
		BigDecimal loss_qty = params.getNumeric("loss_qty");
		
		// Found: quantities are summed, e.g. stored suck 5, loss 1 plus 2 and 0 gives 7 and 1, and
		// is_post is written as 'n' again.
		if(rsSmtResuck != null) {
			BigDecimal suck_qty_old = rsSmtResuck.getNumeric("suck_qty");
			BigDecimal loss_qty_old = rsSmtResuck.getNumeric("loss_qty");
			
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("suck_qty", NumberUtils.add(suck_qty_old,suck_qty));
			updateRow.setObject("loss_qty", NumberUtils.add(loss_qty_old,loss_qty));
			updateRow.setObject("is_post", is_post);
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow,rsSmtResuck,"resuck_inc", "suck_qty", "loss_qty", "is_post");
			masterDaoHelper.updateTable("smt_resuck", updateRow);
		}else {
			//2）不存在 增加记录到smt_resuck 表
			DataRow insertRow = DataRowImpl.create();
			// A new record takes its key from the resuck_inc sequence, copies the listed columns
			// from params (pl_code included), and starts unposted with post_num 0.
			insertRow.setLong("resuck_inc",masterDaoHelper.getSequenceValue("resuck_inc"));
			BsUtils.setColumnCodeAndValueFromRow(insertRow, params, 
					"org_code","idata_id", "mo_code", "pl_code", "lpn_id", "lpn", "suck_qty", "loss_qty" );
				
			insertRow.setString("is_post", is_post);
			
			insertRow.setInt("post_num", 0);
			masterDaoHelper.insertTable("smt_resuck", insertRow);
		}
	}
	
	/* 计算PCB数量 
	 * 1) 按compList中不同pos的个数计算本次PCB数量，
	 *    按产品面计入 top_pcb_count / bot_pcb_count，按轨道计入 one_track / two_track
	 * 2) 加上bs_mo_prog中对应面的数量，取较大值后减去 t_qty（不足则为0）
	 * 3) 业务依赖
	 *   bs_mo_prog.tf_date(正在流程中)
	 */
	public DataRow calcPcbCount(DataRow params) {
		DataRow result=DataRowImpl.create();
		
		BigDecimal pcbCount = BigDecimal.ZERO;
		BigDecimal oneTrackPcbCount =BigDecimal.ZERO;
		BigDecimal twoTrackPcbCount =BigDecimal.ZERO;
		BigDecimal topPcbCount = BigDecimal.ZERO;
		BigDecimal botPcbCount = BigDecimal.ZERO;
		
		
		Map<String,Object> requestData = params.getObject("req_data",Map.class);
		Map<String,Object> requestHead =  CurrencyMapUtils.getObject(requestData, "requestHead", Map.class);
		Map<String, Object> requestBody = CurrencyMapUtils.getObject(requestData, "requestBody", Map.class);
		
		int trackNum = CurrencyMapUtils.getInt(requestHead, "laneNo"); // 轨道
		int bomSide = CurrencyMapUtils.getInt(requestBody, "productSide"); //产品面
		
		// A missing or empty compList leaves all five counts at zero before the bs_mo_prog step.
		if(requestBody.get("compList") != null && 
				CurrencyMapUtils.getObject(requestBody, "compList", List.class).size()>0  ) {
			List<Map<String, Object>> compList = (List<Map<String, Object>>) CurrencyMapUtils.getObject(requestBody, "compList", List.class);
			
			// Counts distinct pos values, not components: pos values 1, 1, 2 give a PCB count of
			// 2.
			Set<String> posSet = compList.stream().map(e-> CurrencyMapUtils.getString(e, "pos")).collect(Collectors.toSet());
			
			pcbCount = BigDecimal.valueOf(posSet.size());
			
			// productSide 1 counts as the top side and any other value as the bottom; laneNo 0 or
			// 1 counts as track one and any other as track two.
			if (bomSide == 1) { topPcbCount = pcbCount;}
			else {botPcbCount = pcbCount;}
			
			if (trackNum == 0 || trackNum == 1) { oneTrackPcbCount = pcbCount;}
			else {twoTrackPcbCount = pcbCount;}
		}
		
		
		String sql="select top_t_qty ,bot_t_qty ,t_qty \n"
				+ "from bs_mo_prog where org_code =:org_code and pl_code =:pl_code and mo_code =:mo_code and tf_date is null";
		// params is also the SQL parameter source, so besides req_data it must carry org_code,
		// pl_code and mo_code; only a bs_mo_prog row with tf_date null matches.
		DataRow rsMoProg = masterDaoHelper.selectOne(sql, params);
		if (rsMoProg != null) {
			BigDecimal top_t_qty = rsMoProg.getNumeric("top_t_qty");
			BigDecimal bot_t_qty = rsMoProg.getNumeric("bot_t_qty");
			BigDecimal t_qty = rsMoProg.getNumeric("t_qty");
			
			// Takes the larger of the top and bottom running totals (bottom on a tie) and
			// subtracts t_qty, floored at zero. E.g. a top count of 2 with top_t_qty 10 against
			// bot_t_qty 11 gives 12; t_qty 9 leaves 3, and t_qty 12 or more leaves 0.
			boolean flag = NumberUtils.lessEqual(NumberUtils.add(topPcbCount,top_t_qty), NumberUtils.add(botPcbCount,bot_t_qty));
			if (flag) {
				pcbCount = NumberUtils.add(botPcbCount,bot_t_qty);
			}else {
				pcbCount = NumberUtils.add(topPcbCount,top_t_qty);
			}
			
			flag = NumberUtils.lessEqual(pcbCount, t_qty);
			if (flag) {
				pcbCount = BigDecimal.ZERO;
			}else {
				pcbCount = NumberUtils.subtract(pcbCount, t_qty);
			}
		}
		
		// Without a bs_mo_prog row, pcb_count is just this request's distinct pos count; the side
		// and track counts never include stored quantities.
		result.setObject("pcb_count", pcbCount);
		result.setObject("one_track_pcb_count", oneTrackPcbCount);
		result.setObject("two_track_pcb_count", twoTrackPcbCount);
		result.setObject("top_pcb_count", topPcbCount);
		result.setObject("bot_pcb_count", botPcbCount);
		
		return result;
	}
	
	/**
	 * 新增一条smt_idata数据
	 * 
	 * @param x
	 */
	public void addSmtIdata(final DevDepthDockProcessorParam x) {
		// 2.1 初始化smt_idata DataRow对象并插入数据库
		Map<String, Object> requestMap = x.getRequestData();
		Map<String, Object> requestHead = (Map<String, Object>) requestMap.get("requestHead");
		// Expects requestHead.transactionId in the request; the audit row starts with a new uuid,
		// org_code "-" and is_pass "n".
		String intfIdataId = (String) requestHead.get("transactionId");
		
		DataRow smtIdataRow = DataRowImpl.create();
		smtIdataRow.setString("idata_id", uuidHelper.next());
		smtIdataRow.setString("org_code", "-");
		smtIdataRow.setString("intf_idata_id", intfIdataId);
		smtIdataRow.setString("intf_name", x.getApiName());
		smtIdataRow.setString("intf_data", x.getRequestBody());
		smtIdataRow.setString("is_pass", "n");

		if (logger.isDebugEnabled()) {
			logger.debug("mesSmtIdataForm-->" + CoreUtils.objectToJson(smtIdataRow));
		}

		// 插入数据库
		masterDaoHelper.insertTable("smt_idata", smtIdataRow);

		// 2.2 设置smtIdataRow
		x.setSmtIdataRow(smtIdataRow);
	}
	
	/**
	 * 更新smt_idata数据
	 * 
	 * @param x
	 */
	public void updateSmtIdata(final DevDepthDockProcessorParam x) {
		DataRow smtIdataRow = x.getSmtIdataRow();
		// Row of new column values prepared by the processor; when it is null nothing is written,
		// even if an exception was recorded.
		DataRow updateIdataRow = x.getUpdateIdataRow();
		
		if(updateIdataRow == null) {
			return;
		}
		
		// 2.2 设置DataRow
		if (x.getException() != null) { // 有异常
			// 生成error错误信息
			Exception e = x.getException();
			// The error text is the exception message followed by whatever the common service
			// appends from the stack trace.
			StringBuilder errMsg = new StringBuilder();
			errMsg.append(e.getMessage());
			smtDevDepthDockCommonService.appendExceptionImportLine(e, errMsg);

			updateIdataRow.setObject("err_info", errMsg.toString());
			updateIdataRow.setObject("old_err_info", smtIdataRow.getObject("err_info"));
		} else {				
			updateIdataRow.setObject("is_pass", "y");
			updateIdataRow.setObject("old_is_pass", smtIdataRow.getString("is_pass"));
			
			// A processor-set err_info on success is still written, with the stored value as
			// old_err_info.
			if(updateIdataRow.existsAndNotEmpty("err_info")) { //error_info 有赋值  更新old_error_info
				updateIdataRow.setObject("old_err_info", smtIdataRow.getObject("err_info"));
			}
		}

		// 2.2 设置其他可能更新的字段值
		if(updateIdataRow.existsAndNotEmpty("org_code") && updateIdataRow.notExistsOrIsEmpty("old_org_code")) { //org_code 有赋值 old_org_code 没赋值
			// Each old_* value is filled from the stored row only when the new value is set and
			// the processor left old_* empty, so an old value the processor supplied takes
			// precedence.
			updateIdataRow.setObject("old_org_code", smtIdataRow.getObject("org_code"));
		}
		if(updateIdataRow.existsAndNotEmpty("mo_code") && updateIdataRow.notExistsOrIsEmpty("old_mo_code")) { //mo_code 有赋值 old_mo_code 没赋值
			updateIdataRow.setObject("old_mo_code", smtIdataRow.getObject("mo_code"));
		}
		if(updateIdataRow.existsAndNotEmpty("lpn") && updateIdataRow.notExistsOrIsEmpty("old_lpn")) { //lpn 有赋值 old_lpn 没赋值
			updateIdataRow.setObject("old_lpn", smtIdataRow.getObject("lpn"));
		}
		if(updateIdataRow.existsAndNotEmpty("remark") && updateIdataRow.notExistsOrIsEmpty("old_remark")) { //remark 有赋值 old_remark 没赋值
			updateIdataRow.setObject("old_remark", smtIdataRow.getObject("remark"));
		}
			
		// old_result_info and old_idata_id always come from the stored row, replacing anything the
		// processor set.
		updateIdataRow.setObject("old_result_info", smtIdataRow.getObject("result_info"));			
		updateIdataRow.setObject("old_idata_id", smtIdataRow.getObject("idata_id"));			
		
		// 更新数据库
		masterDaoHelper.updateTable("smt_idata", updateIdataRow);
	}
}
