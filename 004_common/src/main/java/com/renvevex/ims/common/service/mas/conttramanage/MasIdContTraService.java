/*
 * Checks and carries out moving one container from a source store to a target store against a
 * container transfer document, counting one unit of progress per scan. The check methods validate
 * input and put working rows into the shared params map: mas_cont_tra_row, the first row of
 * mas_cont_tra_dt_table and cont_row. saveData then reads those rows, so checkContTraAndDt and
 * checkContCode must run first. saveData runs in one transaction and does three things in order:
 * it relocates the container, advances and maybe closes the transfer, and writes queue and
 * container transaction rows.
 */
package com.renvevex.ims.common.service.mas.conttramanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <cn>容器身份转移操作类
 * 
 */
public class MasIdContTraService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * Used for the user store permission checks, for document code generation and for writing the
	 * business document change log.
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * Supplies the organisation parameter bsp082, which chooses how insertBsQueue writes queue
	 * rows.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Supplies the full detail list of a transfer, so getShowInfo can swap in the detail row that
	 * matches the scanned container's model.
	 */
	@Autowired
	private MasContTraService masContTraService;
	
	/**
	 * <cn>验证仓库编码
	 * @param params  [org_code,src_store_code,to_store_code]
	 */
	public void checkStoreCode(DataRow params){
		// All three codes are required, then each store is looked up and checked for the current
		// user. The two store names are copied back into params as src_store_name and
		// to_store_name.
		checkHelper.checkParams(
				params, 
				new String[]{"org_code","src_store_code","to_store_code"},
				3L);	 
	    // 校验仓库
		DataRow scrStoreParams = new DataRowImpl();
		scrStoreParams.setString("model_code", "bs_store");
		scrStoreParams.setString("org_code",  params.getString("org_code"));
		scrStoreParams.setString("store_code", params.getString("src_store_code")); 
		scrStoreParams.setString("src_store_code", params.getString("src_store_code"));
		scrStoreParams.setString("to_store_code", params.getString("to_store_code"));
		// Both lookups send the same check_type and both store codes; only store_code differs, so
		// each call returns the row for its own store.
		scrStoreParams.setLong("check_type", 536936457L);
		DataRow srcRow = checkHelper.checkData(scrStoreParams);
		params.setString("src_store_name", srcRow.getString("store_name"));

		DataRow toStoreParams = new DataRowImpl();
		toStoreParams.setString("model_code", "bs_store");
		toStoreParams.setString("org_code",  params.getString("org_code"));
		toStoreParams.setString("store_code", params.getString("to_store_code")); 
		toStoreParams.setString("src_store_code", params.getString("src_store_code"));
		toStoreParams.setString("to_store_code", params.getString("to_store_code"));
		toStoreParams.setLong("check_type", 536936457L);
		DataRow toRow = checkHelper.checkData(toStoreParams);
		params.setString("to_store_name", toRow.getString("store_name"));
		
		// 校验仓库权限
		String orgCode = params.getString("org_code");
		// The user needs permission on the source store; the next block asks the same for the
		// target store.
		String srcStoreCode = params.getString("src_store_code");
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", orgCode);
		paramsPower.setString("store_code", srcStoreCode);
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);
		
		String toStoreCode = params.getString("to_store_code");
		DataRow toPparamsPower = DataRowImpl.create();
		toPparamsPower.setString("org_code", orgCode);
		toPparamsPower.setString("store_code", toStoreCode);
		toPparamsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(toPparamsPower); 
	}
	
	/**
	 * <cn>验证容器转移单存在
	 * @param params [org_code,cont_tra_code]
	 */
	public void checkContTra(DataRow params){
		// Requires org_code and cont_tra_code, then checks that the transfer document exists; the
		// matched row is not kept.
		checkHelper.checkParams(
				params, 
				new String[]{"org_code","cont_tra_code"},
				3L);
		checkHelper.checkData("mas_cont_tra", params, 222209L);
		 
	}
	
	/**
	 * <cn>校验容器转移单、容器单据是否存在
	 * @param params [org_code,mas_cont_tra_dt_table]	
	 */
	public void checkContTraAndDt(DataRow params){
		// Only the first detail row is used, and its keys serve as the lookup for both the
		// transfer header and the detail.
		DataTable masContTraDtTable = params.getObject("mas_cont_tra_dt_table", DataTable.class); 
		DataRow masContTraDtRow = masContTraDtTable.get(0);
		
		// 校验容器转移单据
		DataRow masContTra = checkHelper.checkData("mas_cont_tra",masContTraDtRow, 1L);	
		// 校验容器转移明细
		DataRow masContTraDt = checkHelper.checkData("mas_cont_tra_dt",masContTraDtRow, 1L);
		
		DataRow contMdParams = new DataRowImpl();
		contMdParams.setString("org_code",params.getString("org_code"));  
		contMdParams.setString("cont_md_code",masContTraDt.getString("cont_md_code")); 
		// The model is looked up with org_code from params and the model code from the detail, not
		// from the first table row itself.
		DataRow contMdRow= checkHelper.checkData("mas_cont_md", contMdParams, 9L); 
		
		// Put into params for display, and for later steps: mas_cont_tra_row is required by
		// checkContCode and saveData.
		params.setObject("cont_md_code", contMdRow.getObject("cont_md_code"));
		params.setObject("cont_md_name", contMdRow.getObject("cont_md_name"));
		params.setObject("cont_md_type", contMdRow.getObject("cont_md_type"));
		params.setObject("cont_tra_qty", masContTraDt.getObject("cont_tra_qty"));
		params.setObject("mas_cont_tra_row", masContTra);
		// Shown as completed/uncompleted, for example cmp_qty 2 and uncmp_qty 5 give "2/5".
		params.setObject("cmp_and_uncmp_qty", masContTraDt.getString("cmp_qty")+"/"+masContTraDt.getString("uncmp_qty"));
	}
	
	/**
	 * <cn>验证目标仓库库位
	 * @param params [org_code,to_store_code,to_storeloc_code]
	 */
	public void checkToStoreloc(DataRow params){
		// 参数检查
		checkHelper.checkParams(
				params, 
				"to_storeloc_code",
				3L);
		
		// Only to_storeloc_code is checked as a required parameter here; org_code and
		// to_store_code are taken as already present from checkStoreCode.
		String toStorelocCode = params.getString("to_storeloc_code");
		// 库位检查
		
		DataRow pm = new DataRowImpl();
		pm.setString("org_code", params.getString("org_code"));
		pm.setString("store_code", params.getString("to_store_code"));
		pm.setString("storeloc_code", toStorelocCode);
		// The location must belong to the target store, since store_code is set from
		// to_store_code.
		checkHelper.checkData("bs_storeloc", pm, 1545L);
	}
	
	/**
	 * <cn>验证容器编码
	 * @param params  [org_code,cont_tra_code,cont_qrcode]
	 */
	public void checkContCode(DataRow params){ 
		
		// Set by checkContTraAndDt; without it this method cannot run.
		DataRow masContTraRow = params.getObject("mas_cont_tra_row", DataRow.class);
		
		// Permission is checked only for the store codes the transfer actually has filled in; an
		// empty code skips its check.
		if (masContTraRow.existsAndNotEmpty("src_store_code")) {
			DataRow storePowerParam = DataRowImpl.create();
			storePowerParam.setString("org_code", masContTraRow.getString("org_code"));
			storePowerParam.setString("store_code", masContTraRow.getString("src_store_code"));
			storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
			bsService.bsCheckUserStorePower(storePowerParam);
		}
		if (masContTraRow.existsAndNotEmpty("to_store_code")) {
			DataRow storePowerParam = DataRowImpl.create();
			storePowerParam.setString("org_code", masContTraRow.getString("org_code"));
			storePowerParam.setString("store_code", masContTraRow.getString("to_store_code"));
			storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
			bsService.bsCheckUserStorePower(storePowerParam);
		}
	
		// The scanned cont_qrcode is used directly as the container code, and the source store is
		// part of the lookup.
		DataRow contParams = DataRowImpl.create();
		contParams.setString("org_code", params.getString("org_code"));  
		contParams.setString("cont_code", params.getString("cont_qrcode"));
		contParams.setString("src_store_code", masContTraRow.getString("src_store_code"));
		DataRow contInfo = checkHelper.checkData("mas_cont", contParams, 3593L);
				
		params.setObject("cont_row", contInfo);
		params.setString("cont_code", params.getString("cont_qrcode"));

		// The container row itself is the lookup key for its model, and the model code is then
		// kept in params for getShowInfo.
		DataRow masContMd = checkHelper.checkData("mas_cont_md", contInfo, 9L);
		params.setString("cont_md_code",masContMd.getString("cont_md_code"));
		
		// Finds the detail line of this transfer for the container's model, whichever line the
		// user first selected.
		String sql = "select uncmp_qty from mas_cont_tra_dt where org_code=:org_code and cont_tra_code=:cont_tra_code and cont_md_code = :cont_md_code";
		DataRow dtParams = new DataRowImpl();
		dtParams.setString("org_code", params.getString("org_code"));
		dtParams.setString("cont_tra_code", masContTraRow.getString("cont_tra_code"));
		dtParams.setString("cont_md_code", contInfo.getString("cont_md_code"));
		DataRow dtRow = masterDaoHelper.selectOne(sql, dtParams);

		// 转移单无此容器
		if(dtRow==null){
			// The scanned container's model is not on this transfer at all.
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0825",contInfo.getString("cont_md_code"),masContTraRow.getString("cont_tra_code")));
		}
		// 承载容器超过转移数量
		if (NumberUtils.equal(dtRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
			// The detail line for this model is already complete, so no further container of this
			// model can be accepted.
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0826",contInfo.getString("cont_md_code")));
		}
		// Runs only after both checks pass, so the first table row is then aligned with the
		// scanned container's model.
		getShowInfo(params);
	}

	/**
	 * <cn>身份转移
	 * @param params
	 */
	@MasterTransactional
	public void saveData(DataRow params){
		//更新容器信息表
        updateMasCont(params);
		// 更新容器转移单
		updateContTra(params);
		
		//插入bsQueue表
		insertBsQueue(params);

	}
	
	/**
	 * <cn>获取显示信息
	 * @param params
	 */
	private void getShowInfo(DataRow params) {

		// Makes the first row of mas_cont_tra_dt_table the detail line matching the scanned model,
		// because updateContTra and initBsQueue read only get(0).
		DataTable contTraDtTable = params.getObject("mas_cont_tra_dt_table", DataTable.class);
		DataRow selDtRow = contTraDtTable.get(0);
		
		// If the selected line already matches, nothing is changed and no extra query runs.
		if(selDtRow.getString("cont_md_code").equals(params.getString("cont_md_code"))){
			return;
		}
		
		DataRow result = masContTraService.getContTraDtId(params);
		
		//获取转移单明细信息
		DataTable dataTable =result.getObject("mas_cont_tra_dt_table", DataTable.class);
		// An empty detail list stops the operation with a business error.
		BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.get("common.not.data.operator"));
		
		// Zero-based position in the fetched list; if the third row matches, rownum becomes "2".
		// If no row matches, the table is left as it was.
		int rownum=0;
		for (DataRowImpl row : dataTable.getRows()) {

			if(row.getString("cont_md_code").equals(params.getString("cont_md_code"))){
				// The first row is removed and the match is appended; for a single-row table the
				// match ends up at index 0.
				contTraDtTable.remove(0);
				row.setString("rownum", String.valueOf(rownum));
				contTraDtTable.add(row);
				break;
			}
			rownum++;
		}
	}
	/**
	 * <cn>更新容器信息
	 * @param params
	 */
	private void updateMasCont(DataRow params){

		   // Moves the container to the target store, matching it by the keys and old location
		   // read earlier in checkContCode.
		   DataRow contRow = params.getObject("cont_row",DataRow.class);

		   DataRow upParam = DataRowImpl.create();
           upParam.setObject("store_code",params.getObject("to_store_code"));
           // Without a target location the container's location is cleared rather than kept, since
           // the old location belongs to the source store.
           if (params.existsAndNotEmpty("to_storeloc_code")) {
        	   upParam.setObject("storeloc_code", params.getObject("to_storeloc_code"));
           }else {
        	   upParam.setObject("storeloc_code", null);
           }

           // These old_ values come from cont_row as read during the checks.
           upParam.setObject("old_org_code",contRow.getObject("org_code"));
           upParam.setObject("old_cont_code",contRow.getObject("cont_code"));   
           upParam.setObject("old_store_code",contRow.getObject("store_code"));   
           upParam.setObject("old_storeloc_code",contRow.getObject("storeloc_code"));  
         
           masterDaoHelper.updateTable("mas_cont",upParam); 
	}
	
	/**
	 * <cn>更新容器转移单
	 * @param params
	 */
	private void updateContTra(DataRow params){
		// Records one container against the transfer, updates the detail counts and then sets the
		// header status from the remaining work.
		DataRow masContTraRow = params.getObject("mas_cont_tra_row",DataRow.class);
		DataRow masContTraDtRow = params.getObject("mas_cont_tra_dt_table",DataTable.class).get(0);
		DataRow contRow = params.getObject("cont_row",DataRow.class);
		
		//1.插入容器转移单批次信息
		DataRow contTraLpnParams = new DataRowImpl();
		// Each scan adds one lot row with a new id and a count of 1.
		contTraLpnParams.setObject("tra_lpn_id",uuidHelper.next());
		contTraLpnParams.setObject("org_code", params.getObject("org_code"));
		contTraLpnParams.setObject("cont_tra_code", params.getObject("cont_tra_code"));
		contTraLpnParams.setObject("cont_md_code", contRow.getObject("cont_md_code"));
		contTraLpnParams.setObject("cont_code", contRow.getObject("cont_code"));
		// This is the container's location before updateMasCont, because cont_row was read during
		// the checks.
		contTraLpnParams.setObject("storeloc_code", contRow.getObject("storeloc_code"));
		contTraLpnParams.setObject("cont_qty",1);
		masterDaoHelper.insertTable("mas_cont_tra_lpn", contTraLpnParams);
		
		//2.更新容器转移单明细
		DataRow contTraDtUpParam = DataRowImpl.create();

		// Moves one unit from uncompleted to completed. For example, uncmp 3 and cmp 2 become 2
		// and 3, and the display string becomes "3/2".
		contTraDtUpParam.setObject("uncmp_qty", NumberUtils.subtract(masContTraDtRow.getNumeric("uncmp_qty"), 1));
		contTraDtUpParam.setObject("cmp_qty", NumberUtils.add(masContTraDtRow.getNumeric("cmp_qty"),1 ));
		
		contTraDtUpParam.setObject("old_org_code", masContTraDtRow.getObject("org_code"));
		contTraDtUpParam.setObject("old_cont_tra_code", masContTraDtRow.getObject("cont_tra_code"));
		contTraDtUpParam.setObject("old_cont_md_code", masContTraDtRow.getObject("cont_md_code"));
		contTraDtUpParam.setObject("old_uncmp_qty", masContTraDtRow.getObject("uncmp_qty"));
		contTraDtUpParam.setObject("old_cmp_qty", masContTraDtRow.getObject("cmp_qty"));

		masterDaoHelper.updateTable("mas_cont_tra_dt", contTraDtUpParam);
		// Replaces the display value that checkContTraAndDt set, so the caller sees the counts
		// after the scan.
		params.setObject("cmp_and_uncmp_qty", contTraDtUpParam.getString("cmp_qty")+"/"+contTraDtUpParam.getString("uncmp_qty")); 
		
		//如果该明细未完成数量为 0 ，则做标记
		if (NumberUtils.equal(contTraDtUpParam.getNumeric("uncmp_qty"),  BigDecimal.ZERO)) {
			// Set only when this scan finishes the detail line; otherwise the key is absent.
			params.setString("uncmp_qty_is_zero", "y");
		}
		//验证了 容器转移单明细的表
		DataRow dtDataRow = checkHelper.checkData("mas_cont_tra_dt", masContTraDtRow, 1L);
		// Stores the row checkData returns for the updated detail's keys, for use after saveData.
		params.setObject("mas_cont_tra_dt_row", dtDataRow);
		
		//3.更新容器转移单 
		// 容器转移单状态判断,容器转移单完成 
		DataRow contTraUpParam = DataRowImpl.create();
		
		// Runs after the detail update in the same transaction, so a line this scan just finished
		// no longer counts as open.
		String sql = "select 1 from mas_cont_tra_dt where org_code=:org_code and cont_tra_code=:cont_tra_code and uncmp_qty>0 ";
		if (masterDaoHelper.hasData(sql, masContTraDtRow)) {
			// While any line is still open the header gets status 2. Otherwise it gets status 3,
			// audit status 3 and the close user and time.
			contTraUpParam.setInt("cont_tra_stat", 2);
		}else {
			contTraUpParam.setInt("cont_tra_stat",3);
			contTraUpParam.setInt("cont_tra_audit_stat",3);			  
			// When no user is available, close_by is written as null instead of failing.
			contTraUpParam.setObject("close_by", requestHelper.getUser()!=null ? requestHelper.getUser().getUserCode(): null);
			contTraUpParam.setObject("close_date", masterDaoHelper.getServerDateTime());	
			
			contTraUpParam.setObject("old_cont_tra_audit_stat",masContTraRow.getObject("cont_tra_audit_stat"));			  
			contTraUpParam.setObject("old_close_by",masContTraRow.getObject("close_by"));
			contTraUpParam.setObject("old_close_date",masContTraRow.getObject("close_date"));
		}
		
		// The header keys and prior status are always sent; the prior audit and close values are
		// added only in the closing branch.
		contTraUpParam.setObject("old_org_code",masContTraRow.getObject("org_code"));
		contTraUpParam.setObject("old_cont_tra_code",masContTraRow.getObject("cont_tra_code"));
		contTraUpParam.setObject("old_cont_tra_stat",masContTraRow.getObject("cont_tra_stat"));
		  
		masterDaoHelper.updateTable("mas_cont_tra", contTraUpParam);

		// 自动关闭容器转移单,记录容器转移单日志
		if (masContTraRow.getInt("cont_tra_stat") != contTraUpParam.getInt("cont_tra_stat")) {
			// The logs are written only when the status actually changes, so repeated scans on an
			// open transfer add no log rows.
			insertLog(masContTraRow, contTraUpParam, "m");
			// 业务单据异动日志
			insertBsDocLog(contTraUpParam, "EVT_MAS0012");
		}
		
	}
	
	/**
	 * Writes a change log entry of the given type, holding the update values and the transfer code
	 * as the document code.
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", logType);
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[] { "cont_tra_code" }));
		masterDaoHelper.insertImsLog(logParams);
	}
	
	/**
	 * contTraUpParam holds org_code and cont_tra_code only under old_ keys, which is why
	 * getStringOrOld is used to read them.
	 */
	private void insertBsDocLog(DataRow updateParams, String evtCode) {
		// 业务异动日志
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
		bsLogDto.getBody().setString("evt_code", evtCode);
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
		bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_tra_code"));
		bsLogDto.getBody().setInt("doc_src_type", 2);
		// The full update row, including its old_ entries, is attached under the mas_cont_tra
		// section.
		bsLogDto.add("mas_cont_tra").addAll(updateParams);
		bsService.insertBsDocLog(bsLogDto);
	}
	
	/**
	 * <cn>插入bsQueue表
	 * @param dataRow  [cont_tra_code,org_code,src_store_code,to_store_code,cont_md_code,cont_code]
	 */
	private void insertBsQueue(DataRow dataRow){
		// Each scan moves exactly one container, so every queue row carries quantity 1.
		BigDecimal quantity = new BigDecimal(1);
		
		// 变更身份是否需要变更实物
		int bsp082Strategy = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp082",true);

		// 变化身份信息 且 变更实物信息
		String queueOutTrxCode = "";
		String queueInTrxCode = "";
				
		// bsp082 value 1 writes one MAS0012 row that names both stores. Value 2 writes a MAS0013
		// row for the source store and a MAS0014 row for the target store. Any other value writes
		// no queue row.
		if(1 == bsp082Strategy){
			// 组合
			DataRow rowInit =initBsQueue(dataRow,quantity,"MAS0012",512,1);
			rowInit.setObject("store_code", dataRow.getString("src_store_code"));
			rowInit.setObject("to_store_code", dataRow.getString("to_store_code")); 
			rowInit.setObject("to_org_code", dataRow.getString("org_code"));
			masterDaoHelper.insertTable("bs_queue", rowInit);
		}else if(2 == bsp082Strategy){
			// 分裂
			DataRow rowSrcInit =initBsQueue(dataRow,quantity,"MAS0013",513,1);
			// The generated transaction codes are kept, so the container transaction rows can
			// share them under strategy 2.
			queueOutTrxCode = rowSrcInit.getString("trx_code");
			rowSrcInit.setObject("store_code", dataRow.getString("src_store_code"));
			masterDaoHelper.insertTable("bs_queue", rowSrcInit);
			
			DataRow rowToInit =initBsQueue(dataRow,quantity,"MAS0014",514,1);
			queueInTrxCode = rowToInit.getString("trx_code");
			rowToInit.setObject("store_code", dataRow.getString("to_store_code"));
			masterDaoHelper.insertTable("bs_queue", rowToInit);
		}
		
		//插入容器转移异动日志表
		addMasContTrans(dataRow,bsp082Strategy,queueOutTrxCode,"MAS0013",1,2);

		// The two container transaction rows are always written, an outgoing one (io_type 2) and
		// an incoming one (io_type 1), whatever the strategy. Their codes are empty strings only
		// under strategy 2 when no queue row was written, which cannot happen.
		addMasContTrans(dataRow,bsp082Strategy,queueInTrxCode,"MAS0014",1,1);
	}
	
	/**
	 * <cn>初始化queue队列信息
	 * @param dataRow  [cont_tra_code,org_code,cont_md_code,cont_code]
	 */
	private DataRow initBsQueue(DataRow dataRow,BigDecimal quantity,String trxType,int optSrcType,int trxSeq){
		// Builds a queue row but does not insert it; the caller adds the store codes and inserts
		// it.
		DataRow contRow = dataRow.getObject("cont_row",DataRow.class);
		DataRow masContTraDtRow = dataRow.getObject("mas_cont_tra_dt_table",DataTable.class).get(0);
	
		DataRow insertRow = DataRowImpl.create();
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", dataRow.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		// Each row gets its own code from the BS_TRX_CODE rule and its own queue_inc sequence
		// value, so the two rows of strategy 2 have different codes.
		String trxCode = bsService.createCode(codeParams);
		insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
		insertRow.setObject("org_code",dataRow.getString("org_code"));
		insertRow.setObject("trx_code",trxCode);
		insertRow.setObject("trx_seq",trxSeq);
		insertRow.setObject("trx_date",masterDaoHelper.getServerDateTime());
		insertRow.setObject("trx_by",requestHelper.getUser().getUserCode());	
		insertRow.setObject("trx_type",trxType);
		// The container model is used as the material and the container code as the lpn, which
		// ties the queue row to this exact container.
		insertRow.setObject("mtrl_code",contRow.getString("cont_md_code"));	
		insertRow.setObject("quantity",quantity);	
		insertRow.setObject("opt_src_type",optSrcType);	
		insertRow.setObject("o_inf_type",1);	
		insertRow.setObject("trx_post","n");	
		insertRow.setObject("is_del","n");	
		// Refers back to the transfer through the selected detail row's cont_tra_code.
		insertRow.setObject("ref_trx_code",masContTraDtRow.getString("cont_tra_code"));	
		insertRow.setObject("lpn",contRow.getString("cont_code"));	 
		return insertRow;
	}

	/**
	 * <cn>添加物料异动信息
	 * @param dataRow
	 * @param trxType
	 * @param trxSeq
	 * @param ioType
	 */
	private void addBsMtrlTran(DataRow dataRow,String trxType,int optSrcType,int ioType,int trxSeq){
		// Builds a material transaction row from a row shaped like a queue row, taking its code,
		// date, user, material, store, quantity and lpn fields as they are, and inserts it with a
		// new tran_inc sequence value.
		DataRow p = DataRowImpl.create();
		p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		p.setObject("org_code", dataRow.getObject("org_code"));
		p.setObject("trx_code", dataRow.getObject("trx_code"));
		p.setObject("trx_seq", trxSeq);  
		p.setObject("trx_type", trxType);
		p.setObject("trx_date", dataRow.getObject("trx_date"));
		p.setObject("trx_by", dataRow.getObject("trx_by"));
		p.setObject("opt_src_type", optSrcType);
		p.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
		p.setObject("store_code", dataRow.getObject("store_code"));

		p.setObject("ref_trx_code", dataRow.getObject("ref_trx_code"));
		p.setObject("ref_trx_seq", dataRow.getObject("ref_trx_seq"));
		
		p.setObject("trx_qty", dataRow.getObject("quantity"));
		p.setObject("io_type", ioType);
		
		p.setObject("is_vmtran","n");
		p.setObject("lpn_id", dataRow.getObject("lpn_id"));
		p.setObject("lpn", dataRow.getObject("lpn"));
		
		masterDaoHelper.insertTable("bs_mtrl_tran",p);
	}
	
	/**
	 * <cn>添加容器异动信息
	 * @param dataRow
	 * @param trxType
	 * @param trxSeq
	 * @param ioType
	 */
	private void addMasContTrans(DataRow dataRow,int bsp082Strategy,String queueTrxCode,String trxType,int trxSeq,int ioType){
		// Writes one container transaction row for a count of 1; the store depends on the
		// direction of trxType.
		DataRow contRow = dataRow.getObject("cont_row",DataRow.class);
		DataRow masContTraRow = dataRow.getObject("mas_cont_tra_row",DataRow.class);
		
		String trxCode="";
		
		// Under strategy 2 the row reuses the code of its matching queue row. In every other case
		// a fresh code is generated, so the out and in rows then get different codes.
		if(2 == bsp082Strategy){
			// 追踪队列内容
			trxCode = queueTrxCode;
		}else{
			DataRow codeParams = DataRowImpl.create();
			codeParams.setString("org_code", dataRow.getString("org_code"));
			codeParams.setString("dn_rule_code", "BS_TRX_CODE");
			trxCode = bsService.createCode(codeParams);
		}
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code",dataRow.getObject("org_code"));
		p.setObject("trx_code",trxCode);
		p.setObject("trx_seq",trxSeq);
		p.setObject("trx_type", trxType); 
		p.setObject("trx_date",masterDaoHelper.getServerDateTime());
		p.setObject("cont_md_code",contRow.getString("cont_md_code"));
		p.setObject("cont_code",contRow.getString("cont_code"));
		p.setObject("io_type",ioType);
		// MAS0013 is the outgoing side and uses the transfer's source store; every other type uses
		// the target store.
		if ("MAS0013".equals(trxType)) {
			p.setObject("store_code",masContTraRow.getObject("src_store_code"));
		}else {
			p.setObject("store_code",masContTraRow.getObject("to_store_code"));
		}
		p.setObject("qty", 1);
		p.setObject("src_trx_code",masContTraRow.getObject("cont_tra_code"));
		masterDaoHelper.insertTable("mas_cont_trans", p);
	}
}
