/*
 * Moves an eam_rp document through rp_stat values 2, 3, 4 and 6, and appends numbered eam_rp_sch
 * schedule rows for it. Each write method builds one update or insert row and saves it with
 * masterDaoHelper. It then records the change twice: once through insertLog, and once as a bs_log
 * entry via bsService.insertBsDocLog, all inside @MasterTransactional. The write methods never
 * test the current rp_stat themselves. The checkRpStat* methods load the stored row through
 * checkHelper.checkData and assert the allowed status, and revUserCheck asserts that the current
 * user is the reviewer on the newest schedule row, so these guards must run before the matching
 * write.
 */
package com.renvevex.ims.common.service.eam;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no state of its own besides bsService; checkHelper, masterDaoHelper, requestHelper and
 * messageHelper are used as inherited from BaseService.
 */
public class EamRpComService extends BaseService {
	
	/**
	 * Used only at the end of each write method, to store the assembled bs_log entry.
	 */
	@Autowired
	private BsService bsService;
	
	
	//生成一条分配计划信息  （eam_rp表update修改，eam_rp_sch表新增）
	@MasterTransactional
	public void assignInsertDB(DataRow eamRpData , DataRow data ) {
		// 获取当前单据 eam_rp 参数
		String orgCode = checkHelper.checkParamsAndGetValue(eamRpData, "org_code", 3, String.class);
		// The document key is taken from eamRpData, the stored row, while the new values (dates,
		// pir, reviewer) come from the request row data.
		String rpCode = checkHelper.checkParamsAndGetValue(eamRpData, "rp_code", 3, String.class);

		//获取前台传入参数 rp_pbdate rp_pedate pir
		Date rpPbDate = checkHelper.checkParamsAndGetValue(data, "rp_pbdate", 3, Date.class);
		Date rpPeDate = checkHelper.checkParamsAndGetValue(data, "rp_pedate", 3, Date.class);
		Integer pir = checkHelper.checkParamsAndGetValue(data, "pir", 3, Integer.class);
		String rpRevUser = checkHelper.checkParamsAndGetValue(data, "rp_rev_user", 3, String.class);

		//1.eam_rp修改
		DataRow eamRpUpdateParam = DataRowImpl.create();
		// Status 2 is written whatever the old value was; checkRpStatIsUndone, which accepts only
		// 1, is the guard that fits this step.
		eamRpUpdateParam.setObject("rp_stat", 2);  //分配
		eamRpUpdateParam.setObject("rp_pbdate",rpPbDate);
		eamRpUpdateParam.setObject("rp_pedate",rpPeDate);
		eamRpUpdateParam.setObject("pir",pir);
		//old
		eamRpUpdateParam.setObject("old_rp_stat", eamRpData.getObject("rp_stat")); //老状态
		eamRpUpdateParam.setObject("old_rp_pbdate", eamRpData.getObject("rp_pbdate"));
		eamRpUpdateParam.setObject("old_rp_pedate", eamRpData.getObject("rp_pedate"));
		eamRpUpdateParam.setObject("old_pir", eamRpData.getObject("pir"));
		eamRpUpdateParam.setObject("old_org_code", eamRpData.getObject("org_code"));
		eamRpUpdateParam.setObject("old_rp_code", eamRpData.getObject("rp_code"));
		//eam_rp修改
		masterDaoHelper.updateTable("eam_rp", eamRpUpdateParam);

		/** 生成ref单据日志 start **/
		this.insertLog( eamRpData,eamRpUpdateParam, messageHelper.get("eam.msg.0234"), new String[]{"rp_code"});
		/** end **/
		/** 生成执行计划单 start**/
		Object autoSeq = autoSeq(orgCode, rpCode);

		//2.eam_rp_sch 生成分配计划信息主表
		DataRow insertEamRpSch = DataRowImpl.create();
		insertEamRpSch.setObject("org_code", orgCode);
		insertEamRpSch.setObject("rp_code", rpCode);
		insertEamRpSch.setObject("seq",autoSeq);
		// assign_type 1 marks the first assignment; reassignInsertDB writes 2 for the same table.
		insertEamRpSch.setObject("assign_type", 1);
		insertEamRpSch.setObject("assign_user",requestHelper.getUser().getUserCode());
		insertEamRpSch.setObject("assign_date",masterDaoHelper.getServerDateTime());
		insertEamRpSch.setObject("assign_desc", data.getString("assign_desc"));
		// A new schedule row always starts at rp_rev_stat 1; receiveInsertDB later sets the newest
		// row to 2.
		insertEamRpSch.setObject("rp_rev_stat", 1);
		insertEamRpSch.setObject("rp_rev_user",rpRevUser);
		//eam_rp_sch
		masterDaoHelper.insertTable("eam_rp_sch", insertEamRpSch);
		/** end **/

		/** bs_log表 log日志 start**/
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", orgCode);
		// The body identifies the event and document; each changed table is then added as its own
		// DataRow under the entry.
		bsLogDto.getBody().setString("evt_code", "EVT_EAM000024");
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", rpCode);
		bsLogDto.getBody().setInt("doc_src_type", 5);
		// This log row repeats the new and old eam_rp values but leaves out the old_org_code and
		// old_rp_code key columns used by the update.
		DataRow eamRpBsDocLog = bsLogDto.add("eam_rp");
		eamRpBsDocLog.setObject("rp_stat", 2);
		eamRpBsDocLog.setObject("rp_pbdate",rpPbDate);
		eamRpBsDocLog.setObject("rp_pedate",rpPeDate);
		eamRpBsDocLog.setObject("pir",pir);
		//old
		eamRpBsDocLog.setObject("old_rp_stat", eamRpData.getObject("rp_stat"));
		eamRpBsDocLog.setObject("old_rp_pbdate", eamRpData.getObject("rp_pbdate"));
		eamRpBsDocLog.setObject("old_rp_pedate", eamRpData.getObject("rp_pedate"));
		eamRpBsDocLog.setObject("old_pir", eamRpData.getObject("pir"));

		DataRow spcRpSchBsLog = bsLogDto.add("eam_rp_sch");
		// addAll copies every column of the inserted schedule row, seq included, so the log shows
		// exactly what was stored.
		spcRpSchBsLog.addAll(insertEamRpSch);

		bsService.insertBsDocLog(bsLogDto);
		/** end **/
	}

	//再分配，添加一条分配计划信息  （eam_rp_sch表新增）
	@MasterTransactional
	public void reassignInsertDB(DataRow eamRpData , DataRow data) {

		// Reassignment leaves eam_rp untouched, so rp_stat keeps its current value and only a new
		// schedule row is added.
		String orgCode = checkHelper.checkParamsAndGetValue(eamRpData, "org_code", 3, String.class);
		String rpCode =  checkHelper.checkParamsAndGetValue(eamRpData, "rp_code", 3, String.class);
		String rpRevUser =   checkHelper.checkParamsAndGetValue(data, "rp_rev_user", 3, String.class);

		/** 生成执行计划单 start**/
		Object autoSeq = autoSeq( orgCode, rpCode);
		//1.eam_rp_sch 生成分配计划信息主表
		DataRow insertEamRpSch = DataRowImpl.create();
		insertEamRpSch.setObject("org_code", orgCode);
		insertEamRpSch.setObject("rp_code", rpCode);
		insertEamRpSch.setObject("seq", autoSeq);
		insertEamRpSch.setObject("assign_type",2);   //再分配类型
		insertEamRpSch.setObject("assign_user", requestHelper.getUser().getUserCode());
		insertEamRpSch.setObject("assign_date",  masterDaoHelper.getServerDateTime());
		insertEamRpSch.setObject("assign_desc", data.getString("assign_desc"));
		insertEamRpSch.setObject("rp_rev_stat", 1);  //单据执行状态
		insertEamRpSch.setObject("rp_rev_user", rpRevUser);

		masterDaoHelper.insertTable("eam_rp_sch",insertEamRpSch);
		/** end **/
		/** bs_log表 log日志 start**/
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", orgCode);
		bsLogDto.getBody().setString("evt_code", "EVT_EAM000025");
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", rpCode);
		bsLogDto.getBody().setInt("doc_src_type", 5);

		DataRow spcRpSchBsLog = bsLogDto.add("eam_rp_sch");
		spcRpSchBsLog.addAll(insertEamRpSch);

		bsService.insertBsDocLog(bsLogDto);
		/** end **/
	}


	//接收，修改最新一条分配计划信息  （eam_rp and eam_rp_sch表update修改）
	@MasterTransactional
	public void receiveInsertDB(DataRow eamRpData ) {

		String orgCode = checkHelper.checkParamsAndGetValue(eamRpData, "org_code", 3, String.class);
		String rpCode = checkHelper.checkParamsAndGetValue(eamRpData, "rp_code", 3, String.class);

		//1.eam_rp接收
		DataRow eamRpUpdateParam = DataRowImpl.create();
		// Only rp_stat changes on eam_rp; the receive date is stored on the schedule row instead.
		eamRpUpdateParam.setObject("rp_stat", 3);   //接收
		//old
		eamRpUpdateParam.setObject("old_rp_stat", eamRpData.getObject("rp_stat"));
		eamRpUpdateParam.setObject("old_org_code", eamRpData.getObject("org_code"));
		eamRpUpdateParam.setObject("old_rp_code", eamRpData.getObject("rp_code"));
		masterDaoHelper.updateTable("eam_rp", eamRpUpdateParam);

		/** 生成ref单据日志 start**/
		this.insertLog(eamRpData, eamRpUpdateParam,messageHelper.get("eam.msg.0232"), new String[]{"rp_code"});
		/** end **/

		//根据单据编号规则（org_code、rp_code、max（seq））查询 eam_rp_sch最大序号单据
		DataRow RpSchRow = DataRowImpl.create();
		RpSchRow.setObject("org_code", orgCode);
		RpSchRow.setObject("rp_code", rpCode);
		// Reads the schedule row with the highest seq for this document, the same "current" row
		// that autoSeq counts from and revUserCheck checks the reviewer against.
		String sql = "select org_code,rp_code,seq,rp_rev_stat,rp_rev_date from eam_rp_sch where org_code = :org_code and rp_code = :rp_code and seq = (select max(seq) from eam_rp_sch where org_code = :org_code and rp_code = :rp_code)\n";
		DataRow param = masterDaoHelper.selectOne(sql, RpSchRow);
		//修改最大序号单据执行状态
		DataRow updateRpSchRow = DataRowImpl.create();
		updateRpSchRow.setObject("rp_rev_stat", 2);
		updateRpSchRow.setObject("rp_rev_date", masterDaoHelper.getServerDateTime());
		//日志
		updateRpSchRow.setObject("old_rp_rev_stat",param.getObject("rp_rev_stat"));
		updateRpSchRow.setObject("old_rp_rev_date",param.getObject("rp_rev_date"));

		updateRpSchRow.setObject("old_org_code", param.getObject("org_code"));
		updateRpSchRow.setObject("old_rp_code", param.getObject("rp_code"));
		// Unlike the eam_rp updates, the old_ key here also carries seq, narrowing the update to
		// the one newest schedule row rather than all of the document's rows.
		updateRpSchRow.setObject("old_seq", param.getObject("seq"));
		masterDaoHelper.updateTable("eam_rp_sch", updateRpSchRow);

		/** bs_log表 log日志 start**/
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", orgCode);
		bsLogDto.getBody().setString("evt_code", "EVT_EAM000026");
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", rpCode);
		bsLogDto.getBody().setInt("doc_src_type", 5);

		DataRow rpBsLog = bsLogDto.add("eam_rp");
		rpBsLog.setObject("rp_stat", 3);
		rpBsLog.setObject("old_rp_stat", eamRpData.getObject("rp_stat"));

		DataRow spcRpSchBsLog = bsLogDto.add("eam_rp_sch");
		spcRpSchBsLog.setObject("rp_rev_stat", 2);
		// This timestamp comes from a separate getServerDateTime call, not from the value written
		// into updateRpSchRow.
		spcRpSchBsLog.setObject("rp_rev_date", masterDaoHelper.getServerDateTime());
		spcRpSchBsLog.setObject("old_rp_rev_stat", param.getObject("rp_rev_stat"));
		spcRpSchBsLog.setObject("old_rp_rev_date", param.getObject("rp_rev_date"));

		bsService.insertBsDocLog(bsLogDto);
		/** end **/

	}

	/**
	 * One row serves as both the key source and the source of old values, unlike the other write
	 * methods, which take the stored row and the request row separately.
	 */
	@MasterTransactional
	public void maintainInsertDB(DataRow data) {

		String orgCode  = checkHelper.checkParamsAndGetValue(data, "org_code", 3, String.class);
		String rpCode  = checkHelper.checkParamsAndGetValue(data, "rp_code", 3, String.class);
		//1.eam_rp维护
		DataRow  eamRpUpdateParam = DataRowImpl.create();
		eamRpUpdateParam.setObject("rp_stat" , 4);  //维护状态
		// Writes the server time into rk_pbdate (not rp_pbdate) and the current user into rp_by,
		// keeping their earlier values as old_ columns.
		eamRpUpdateParam.setObject("rk_pbdate", masterDaoHelper.getServerDateTime());
		eamRpUpdateParam.setObject("rp_by",requestHelper.getUser().getUserCode());
		//日志
		eamRpUpdateParam.setObject("old_rp_stat", data.getObject("rp_stat"));  //维护之前状态
		eamRpUpdateParam.setObject("old_rk_pbdate", data.getObject("rk_pbdate"));
		eamRpUpdateParam.setObject("old_rp_by", data.getObject("rp_by"));
		eamRpUpdateParam.setObject("old_org_code", data.getObject("org_code"));
		eamRpUpdateParam.setObject("old_rp_code", data.getObject("rp_code"));
		masterDaoHelper.updateTable("eam_rp",eamRpUpdateParam);

		/** 生成ref单据日志 start **/
		this.insertLog( data,eamRpUpdateParam, messageHelper.get("eam.msg.0235"), new String[]{"rp_code"});
		/** end **/

		/** bs_log表 log日志 start**/
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", orgCode);
		bsLogDto.getBody().setString("evt_code", "EVT_EAM000027");
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", rpCode);
		bsLogDto.getBody().setInt("doc_src_type", 5);

		DataRow rpBsLog = bsLogDto.add("eam_rp");
		rpBsLog.setObject("rp_stat", 4);
		// Copies the new values from the update row, so the log carries exactly the time and user
		// that were written.
		rpBsLog.setObject("rk_pbdate", eamRpUpdateParam.getObject("rk_pbdate"));
		rpBsLog.setObject("rp_by", eamRpUpdateParam.getObject("rp_by"));
		rpBsLog.setObject("old_rp_stat", data.getObject("rp_stat"));
		rpBsLog.setObject("old_rk_pbdate", data.getObject("rk_pbdate"));
		rpBsLog.setObject("old_rp_by", data.getObject("rp_by"));

		bsService.insertBsDocLog(bsLogDto);
		/** end **/
	}

	//评分
	@MasterTransactional
	public void scoreInsertDB(DataRow eamRpData , DataRow data) {

		String orgCode = checkHelper.checkParamsAndGetValue(eamRpData, "org_code", 3, String.class);
		String rpCode = checkHelper.checkParamsAndGetValue(eamRpData, "rp_code", 3, String.class);

		Integer endScore = checkHelper.checkParamsAndGetValue(data, "end_score", 3, Integer.class);

		//1.eam_rp评分
		DataRow updateParam = DataRowImpl.create();
		// Writes status 6 directly; checkRpStatScore, the guard for this step, requires 5
		// beforehand, and no method here sets 5.
		updateParam.setObject("rp_stat", 6);  //状态 完成
		updateParam.setObject("end_score", endScore);  //评分
		updateParam.setObject("end_comment", data.getObject("end_comment"));

		//日志
		updateParam.setObject("old_rp_stat", eamRpData.getObject("rp_stat"));
		updateParam.setObject("old_end_score", eamRpData.getObject("end_score"));
		updateParam.setObject("old_end_comment", eamRpData.getObject("end_comment"));

		updateParam.setObject("old_org_code", eamRpData.getObject("org_code"));
		updateParam.setObject("old_rp_code", eamRpData.getObject("rp_code"));
		masterDaoHelper.updateTable("eam_rp", updateParam);

		/** 生成ref单据日志 start**/
		this.insertLog( eamRpData,updateParam, messageHelper.get("eam.msg.0233"), new String[]{"rp_code"});
		/** end **/


		/** bs_log表 log日志 start**/
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", orgCode);
		bsLogDto.getBody().setString("evt_code", "EVT_BS00030");
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", rpCode);
		bsLogDto.getBody().setInt("doc_src_type", 5);

		DataRow spcFlowDtBsLog = bsLogDto.add("eam_rp");
		spcFlowDtBsLog.setObject("rp_stat", 6); //完成
		spcFlowDtBsLog.setObject("end_score", updateParam.getObject("end_score"));
		spcFlowDtBsLog.setObject("end_comment", updateParam.getObject("end_comment"));

		spcFlowDtBsLog.setObject("old_rp_stat", eamRpData.getObject("rp_stat"));
		spcFlowDtBsLog.setObject("old_end_score", eamRpData.getObject("end_score"));
		spcFlowDtBsLog.setObject("old_end_comment", eamRpData.getObject("end_comment"));

		bsService.insertBsDocLog(bsLogDto);
		/** end **/
	}


	//生成ref单据日志
	public void insertLog(DataRow eamRpData,DataRow updateParams, String remark, String... columnValueArray) {
		// log_type is the fixed value "m"; log_data holds the whole update row, new and old_
		// columns alike.
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "m");
		logParams.setObject("log_data", updateParams);
		// doc_code is built from the named columns of eamRpData; every caller here passes only
		// rp_code.
		logParams.setObject("doc_code", CoreUtils.getColumnValue(eamRpData, columnValueArray));
		logParams.setObject("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}

	//再分配、接收、评分、维护执行人(rev_user)验证
	public DataRow revUserCheck(Params params) {
		// type is required; it selects both the message key below and which permission rule
		// applies.
		checkHelper.checkParamsAndGetValue(params, "type", 3, String.class);
		DataRow resultRow = DataRowImpl.create();
		String type = params.getString("type");
		// Maps type to a message key: "reassign" to 0231, "receive" to 0232, "score" to 0233, and
		// any other value to 0333. The key is used only in the non-reassign failure message.
		String msg = "reassign".equals(type) ? "eam.msg.0231" : ("receive".equals(type) ? "eam.msg.0232" : ("score".equals(type) ? "eam.msg.0233" : "eam.msg.0333"));
		DataTable dataTable = params.getObject("dataTable",DataTable.class);
		// Each selected document is checked in turn against its own newest schedule row.
		for(DataRow row : dataTable.getRows()) {
			String org_code = row.getString("org_code");
			String rp_code = row.getString("rp_code");
			DataRow dt = DataRowImpl.create();
			dt.setObject("org_code", org_code);
			dt.setObject("rp_code", rp_code);
			// The left join brings in the reviewer's user_name for the error message; if no
			// matching user exists the name is null but the row is still returned.
			String sql = "select eam_rp_sch.rp_rev_user,ims_user.user_name  from eam_rp_sch \n" +
					"left join ims_user on ims_user.org_code = eam_rp_sch.org_code and ims_user.user_code = eam_rp_sch.rp_rev_user \n" +
					"where eam_rp_sch.org_code =:org_code and rp_code =:rp_code and seq =(\n" +
					"select max(seq) from eam_rp_sch where eam_rp_sch.org_code =:org_code and rp_code =:rp_code)";
			DataRow rpSchRow = masterDaoHelper.selectOne(sql, dt);
			// A document with no schedule row is skipped without any assertion.
			if(rpSchRow != null) {
				// True when the current user is the reviewer named on the newest schedule row.
				boolean errFlag = rpSchRow.getString("rp_rev_user").equals(requestHelper.getUser().getUserCode());
				if("reassign".equals(type)) {
					//再分配允许执行人或创建人操作
					String rpSql = "select created_by from eam_rp where org_code = :org_code and rp_code = :rp_code";
					DataRow rpRow = masterDaoHelper.selectOne(rpSql, dt);
					// Reassignment also admits the user who created the eam_rp row. For example,
					// if user A created it and B is the reviewer, both A and B pass, while user C
					// fails with eam.msg.0399.
					boolean by = errFlag || (rpRow != null
							&& requestHelper.getUser().getUserCode().equals(rpRow.getString("created_by")));
					BusinessAssertion.isTrue(by,
							messageHelper.getAsFormat("eam.msg.0399",
									new Object[]{dt.getString("rp_code"),
											rpSchRow.getString("rp_rev_user"),
											rpSchRow.getString("user_name")}));
					// resultRow is overwritten for every checked document, so the result holds the
					// reviewer of the last document that has a schedule row, or stays empty if
					// none has one.
					resultRow.setString("rp_rev_user",rpSchRow.getString("rp_rev_user"));
				} else {
					// For receive, score and any other type, only the reviewer passes; the failure
					// message embeds the action name resolved from msg.
					BusinessAssertion.isTrue(errFlag,
							messageHelper.getAsFormat("eam.msg.0229",
									new Object[]{dt.getString("rp_code"),
											rpSchRow.getString("rp_rev_user"),
											rpSchRow.getString("user_name"),
											messageHelper.getAsFormat(msg,new Object[] {})}));

					resultRow.setString("rp_rev_user",rpSchRow.getString("rp_rev_user"));
				}
			}
		}
		return resultRow;
	}

	//验证状态为未进行（1）的信息
	public DataRow checkRpStatIsUndone(DataRow data) {
		// Only org_code and rp_code are copied into the lookup, together with model_code eam_rp
		// and check_type 1L; checkHelper.checkData returns the stored row whose rp_stat is tested.
		checkHelper.checkParamsAndGetValue(data, "org_code", 3, String.class);
		checkHelper.checkParamsAndGetValue(data, "rp_code", 3, String.class);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", data.getString("org_code"));
		checkParams.setString("rp_code", data.getString("rp_code"));
		checkParams.setString("model_code", "eam_rp");
		checkParams.setLong("check_type", 1L);

		DataRow checkData = checkHelper.checkData(checkParams);
		int rpStat = checkData.getInt("rp_stat");
		// Only status 1 passes; the stored row is returned so the caller can use it as eamRpData.
		boolean status = 1 == rpStat;
		BusinessAssertion.isTrue(status, checkHelper.getColumnStatNotOptMsg(checkData, "rp_code", "rp_stat"));
		return checkData;
	}

	//判断状态 分配(2)接收(3)
	public void checkRpStatIsReceiveIsMaintain(DataRow data) {
		checkHelper.checkParamsAndGetValue(data, "org_code", 3, String.class);
		checkHelper.checkParamsAndGetValue(data, "rp_code", 3, String.class);

		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", data.getString("org_code"));
		checkParams.setString("rp_code", data.getString("rp_code"));
		checkParams.setString("model_code", "eam_rp");
		checkParams.setLong("check_type", 1L);

		DataRow checkData = checkHelper.checkData(checkParams);
		int rpStat = checkData.getInt("rp_stat");
		// Accepts both 2 and 3; unlike the other checks, it returns nothing.
		boolean status = 2 == rpStat || 3 == rpStat;
		BusinessAssertion.isTrue(status, checkHelper.getColumnStatNotOptMsg(checkData, "rp_code", "rp_stat"));
	}

	//判断状态为 分配 rp_stat==2 ；
	public DataRow checkRpStatIsReceive(DataRow data) {
		checkHelper.checkParamsAndGetValue(data, "org_code", 3, String.class);
		checkHelper.checkParamsAndGetValue(data, "rp_code", 3, String.class);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", data.getString("org_code"));
		checkParams.setString("rp_code", data.getString("rp_code"));
		checkParams.setString("model_code", "eam_rp");
		checkParams.setLong("check_type", 1L);

		DataRow checkData = checkHelper.checkData(checkParams);
		int rpStat = checkData.getInt("rp_stat");
		// Only status 2 passes, the value assignInsertDB writes.
		boolean status = 2 == rpStat;
		BusinessAssertion.isTrue(status, checkHelper.getColumnStatNotOptMsg(checkData, "rp_code", "rp_stat"));
		return checkData;
	}

	//判断状态为 接收 rp_stat==3
	public DataRow checkRpStat(DataRow data) {
		checkHelper.checkParamsAndGetValue(data, "org_code", 3, String.class);
		checkHelper.checkParamsAndGetValue(data, "rp_code", 3, String.class);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", data.getString("org_code"));
		checkParams.setString("rp_code", data.getString("rp_code"));
		checkParams.setString("model_code", "eam_rp");
		checkParams.setLong("check_type", 1L);
		DataRow checkData = checkHelper.checkData(checkParams);
		int rpStat = checkData.getInt("rp_stat");
		// Only status 3 passes, the value receiveInsertDB writes.
		boolean status = 3 == rpStat;
		BusinessAssertion.isTrue(status, checkHelper.getColumnStatNotOptMsg(checkData, "rp_code", "rp_stat"));
		return checkData;
	}

	//评分前判断状态是否为5
	public DataRow checkRpStatScore(DataRow data) {
		checkHelper.checkParamsAndGetValue(data, "org_code", 3, String.class);
		checkHelper.checkParamsAndGetValue(data, "rp_code", 3, String.class);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", data.getString("org_code"));
		checkParams.setString("rp_code", data.getString("rp_code"));
		checkParams.setString("model_code", "eam_rp");
		checkParams.setLong("check_type", 1L);

		DataRow checkData = checkHelper.checkData(checkParams);
		int rpStat = checkData.getInt("rp_stat");
		// Only status 5 passes; scoreInsertDB then moves the row to 6.
		boolean status = 5 == rpStat;
		BusinessAssertion.isTrue(status, checkHelper.getColumnStatNotOptMsg(checkData, "rp_code", "rp_stat"));
		return checkData;
	}


	/**
	 * Computes the next seq for one document as max(seq)+1 within org_code and rp_code.
	 */
	private Object autoSeq(String orgCode, String rpCode) {
		//取得分配计划 执行次数
		DataRow dtParam = DataRowImpl.create();
		dtParam.setObject("rp_code", rpCode);
		dtParam.setObject("org_code", orgCode);
		// max(seq) is null when the document has no schedule rows yet, so the case turns that into
		// 1 instead of null.
		String sqlDt = "select \n" +
				"case  \n" +
				"when max(seq)+1 is null then 1 else max(seq)+1 \n" +
				"end seq \n" +
				"from \n" +
				"eam_rp_sch \n" +
				"where \n" +
				"org_code = :org_code \n" +
				"and rp_code = :rp_code";
		DataRow row2 = masterDaoHelper.selectOne(sqlDt, dtParam);
		// The value is returned with whatever numeric type the database driver gives, and is
		// stored unchanged into the new row's seq.
		return row2.getObject("seq");
	}

}
