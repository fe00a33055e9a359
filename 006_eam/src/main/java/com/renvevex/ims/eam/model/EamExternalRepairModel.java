/*
 * Manages external repair bills: a header in eam_mn_hd, limited to rows with eam_mn_type 1, with
 * resource detail rows, serial detail rows and a log of cancelled submissions as sub-models. The
 * row overrides move a bill's status: submit takes it from 0 to 1, confirm from 1 to 2, close from
 * 1 or 2 to 3, and unsubmit steps it back one level. Every header change writes a document log
 * entry. Before any header row is saved, a new header gets a generated code, and edits or deletes
 * need stored status 0. Deleting a header whose source type is 2 puts the referenced serial items
 * back into their earlier status. A batch endpoint records repair completion row by row, counts
 * successes and failures, and returns the refreshed detail list.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.billmanage.EamExternalRepairService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 外维修
 *
 */
@DataModel(value = "eam/eamExternalRepair", supportAtt = true)
public class EamExternalRepairModel extends MasterDataModel implements SubmitOperation,
		UnSubmitOperation, ConfirmOperation,CloseDocOperation {
	
	/**
	 * Used in this class only to generate a new header's eam_mn_code from a numbering rule.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Handles the repair-completion queries and the completion registration for each row.
	 */
	@Autowired
	private EamExternalRepairService eamExternalRepairService;

	/**
	 * Builds the whole model: header SQL, defaults, verification rules and the three sub-models,
	 * each with its own select bound to the parent keys.
	 */
	public EamExternalRepairModel() {
		setModelCode("eam_mn_hd");
		// Every join is a left join, so a missing org, dept or user leaves a null name and does
		// not drop the bill. The user table is joined four times under aliases for poster,
		// auditor, closer and cmprp user. The where clause keeps only bills of type 1.
		setBaseSelectSql(""
				+ "select \n"
				+ "eam_mn_hd.*, \n"
				+ "ims_org.org_name, \n"
				+ "ims_dept.dept_name, \n"
				+ "ims_user.user_name as post_name, \n"
				+ "ims_user2.user_name as audit_name, \n"
				+ "ims_user3.user_name as close_user_name, \n"
				+ "ims_user4.user_name as cmprp_user_name, \n"
				+ "vi_created_name.created_name, \n"
				+ "vi_updated_name.updated_name \n"
				+ "from eam_mn_hd \n"
				+ "left join ims_org on eam_mn_hd.org_code = ims_org.org_code \n"
				+ "left join vi_created_name on eam_mn_hd.created_by = vi_created_name.user_code \n"
				+ "left join vi_updated_name on eam_mn_hd.updated_by = vi_updated_name.user_code \n"
				+ "left join ims_dept on ims_dept.org_code = eam_mn_hd.org_code and ims_dept.dept_code = eam_mn_hd.dept_code \n"
				+ "left join ims_user on ims_user.user_code = eam_mn_hd.post_by \n"
				+ "left join ims_user ims_user2 on ims_user2.user_code = eam_mn_hd.audit_by \n"
				+ "left join ims_user ims_user3 on ims_user3.user_code = eam_mn_hd.close_user \n"
				+ "left join ims_user ims_user4 on ims_user4.user_code = eam_mn_hd.cmprp_user \n"
			+ "where eam_mn_hd.eam_mn_type = 1\n");
		// New headers get type 1, which matches the select filter so they show up again after
		// saving. They also get status 0, which submit and the edit/delete checks need, and source
		// type 1, so a later delete skips the serial restore that only type 2 runs.
		setDefaultValueProvider((values)->{
			values.setInt("eam_mn_type", 1);
			values.setInt("eam_model_src", 2);
			values.setInt("eam_mn_stat", 0);
			values.setInt("eam_mn_src_type", 1);
			values.setString("is_cmprp", "n");
		});
		//机构代码关联校验
		addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(9L)));
		//部门代码关联校验
		addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
		// eam_mn_code is also overwritten in beforeUpdateRow on insert with a code from the
		// EAM_MN_CODE rule.
		setAutoCodeColumns("eam_mn_code");
		setUpdateWhereColumns("eam_mn_stat");
		//资源明细
		SubDataModel dtModel = new SubDataModel("eam_mn_md_dt");
		// md_name and md_type take the spare model value first, then the device model, then the
		// tool model. Rows are tied to their header through the :org_code and :eam_mn_code
		// parameters. The two store joins add no selected columns.
		dtModel.setBaseSelectSql(""
			+ "select \n"
			+ "eam_mn_md_dt.*, \n"
			+ "ims_org.org_name, \n"
			+ "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name,\n"
			+ "case when bs_spare_md.smd_type is not null then bs_spare_md.smd_type when bs_dev_md.dmd_type is not null then bs_dev_md.dmd_type else bs_mtool_md.mmd_type end md_type,\n"
			+ "bs_spare_md.smd_name, \n"
			+ "bs_spare_md.smd_type, \n"
			+ "bs_dev_md.dmd_name, \n"
			+ "bs_dev_md.dmd_type, \n"
			+ "bs_mtool_md.mmd_name, \n"
			+ "bs_mtool_md.mmd_type, \n"
			+ "vi_created_name.created_name, \n"
			+ "vi_updated_name.updated_name \n"
			+ "from eam_mn_md_dt  \n"
			+ "left join ims_org on eam_mn_md_dt.org_code = ims_org.org_code  \n"
			+ "left join vi_created_name on eam_mn_md_dt.created_by=vi_created_name.user_code  \n"
			+ "left join vi_updated_name on eam_mn_md_dt.updated_by=vi_updated_name.user_code  \n"
			+ "left join bs_spare_md on eam_mn_md_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_md_dt.org_code = bs_spare_md.org_code  \n"
			+ "left join bs_dev_md on eam_mn_md_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_md_dt.org_code = bs_dev_md.org_code \n"
			+ "left join bs_mtool_md on eam_mn_md_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_md_dt.org_code = bs_mtool_md.org_code \n"
			+ "left join bs_store on eam_mn_md_dt.src_store_code = bs_store.store_code  \n"
			+ "left join bs_store bs_store1 on eam_mn_md_dt.to_store_code = bs_store1.store_code  \n"
			+ "where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code");
		// audit_qty must be a number from zero up to DbConstants.INT_MAX_VALUE, checked with the
		// flag value given.
		dtModel.addVerificationRule(new UpdateNumberVerificationRule("audit_qty",98304L,BigDecimal.ZERO,DbConstants.INT_MAX_VALUE));
		// seq is numbered automatically per detail row, starting at 1.
		dtModel.setAutoIncColumnCode("seq");
		dtModel.setAutoIncBaseNum(1);
		add(dtModel);
		//序列明细
		SubDataModel idDtModel = new SubDataModel("eam_mn_id_dt");
        // ref_code is matched in the tool, device and spare tables, each scoped by org, so
        // whichever table holds the serial code fills its own code column and the others stay
        // null.
        idDtModel.setBaseSelectSql(""
            + "select  \n"
            + "eam_mn_id_dt.*,  \n"
            + "ims_org.org_name,  \n"
            + "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name, \n"
            + "bs_spare.spare_code, \n"
            + "bs_dev.dev_code, \n"
            + "bs_mtool.mtool_code, \n"
            + "bs_spare_md.smd_name, \n"
            + "bs_dev_md.dmd_name, \n"
            + "bs_mtool_md.mmd_name, \n"
            + "vi_created_name.created_name,  \n"
            + "vi_updated_name.updated_name  \n"
            + "from  eam_mn_id_dt   \n"
            + "left join ims_org on eam_mn_id_dt.org_code = ims_org.org_code   \n"
            + "left join vi_created_name on eam_mn_id_dt.created_by=vi_created_name.user_code   \n"
            + "left join vi_updated_name on eam_mn_id_dt.updated_by=vi_updated_name.user_code   \n"
            + "left join bs_spare_md on eam_mn_id_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_id_dt.org_code = bs_spare_md.org_code   \n"
            + "left join bs_dev_md on eam_mn_id_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_id_dt.org_code = bs_dev_md.org_code \n"
            + "left join bs_mtool_md on eam_mn_id_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_id_dt.org_code = bs_mtool_md.org_code  \n"
            + " left join bs_mtool on eam_mn_id_dt.ref_code = bs_mtool.mtool_code and eam_mn_id_dt.org_code = bs_mtool.org_code   \n"
            + "left join bs_dev on eam_mn_id_dt.ref_code = bs_dev.dev_code and eam_mn_id_dt.org_code = bs_dev.org_code   \n"
            + "left join bs_spare on eam_mn_id_dt.ref_code = bs_spare.spare_code and eam_mn_id_dt.org_code = bs_spare.org_code   \n"
            + "where eam_mn_id_dt.org_code = :org_code and eam_mn_id_dt.eam_mn_code = :eam_mn_code");
        // Attachments hang off each serial detail row, not off the header.
        idDtModel.add(new ImsAttsDataModel());

        add(idDtModel);
        //取消提交日志
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Log rows link to the header through its global_id, the same value unSubmitRow stores as
        // unapply_global_id.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n"
        		+ "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"
        		+ "where bs_unapply_log.unapply_global_id = :global_id");
        // Newest cancellation first, since unapplylog_inc is taken from a sequence when each log
        // row is written.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
	}
	/* ------------------------------------------公开方法------------------------------------------------ */
	
	@Override
	public DataRow closeDoc(Params params) {
		return internalCloseDoc(params);
	}
	
	
	@Override
	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}

	@Override
	public DataRow submit(Params params) {
		return internalSubmit(params);
	}

	@Override
	public DataRow unSubmit(Params params) {
		return internalUnSubmit(params);
	}
	
	 /* ------------------------------------------回调方法------------------------------------------------ */
    
    /**
     * 数据行更新前事件
     * @param event 回调事件对象
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
    	// The update type string picks the branch. isParent makes sure detail-row saves run none
    	// of the header rules.
    	DataRow row = event.getCurrentRow();
    	boolean isInsert = "insert".equals(event.getUpdateType());
    	boolean isUpdate = "update".equals(event.getUpdateType());
    	boolean isDelete = "delete".equals(event.getUpdateType());
    	boolean isParent = event.getModel() == this;
    	// The code is generated per org, so two orgs can each run their own EAM_MN_CODE sequence.
    	if(isParent && isInsert){
			DataRow params = new DataRowImpl();
			params.setString("org_code", row.getString("org_code"));
			params.setString("dn_rule_code", "EAM_MN_CODE");
			row.setString("eam_mn_code", bsService.createCode(params));
    	}
    	// Edits are allowed only while the stored bill is still pending submission (status 0).
    	if(isParent && isUpdate){
    		checkEamMnStatIsIng(event);
    	}
    	// The status check comes first, so a submitted bill throws before any serial item status
    	// is changed.
    	if(isParent && isDelete){
    		checkEamMnStatIsIng(event);
    		updateEamRefStatByDeleteEamMnHd(event);
    	}
    }
    
	/**
	 * Puts the serial items of a deleted type-2 bill back into their earlier state, based on the
	 * header's model source. It re-checks that the row is a header delete, so a call from anywhere
	 * else does nothing.
	 */
	private void updateEamRefStatByDeleteEamMnHd(final UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		String updateType = event.getUpdateType();
		boolean isDelete = "delete".equals(updateType);
		if (event.getModel() == this && isDelete) {
			// On delete the current values may be empty, so org and source are read from the old
			// values.
			String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
			int eamModelSrc = DataRowUtils.getIntOld(currentRow, "eam_model_src");
			int eamMnSrcType = DataRowUtils.getIntOld(currentRow, "eam_mn_src_type");
			//来源类型为2时，恢复关联序列的状态
			if (eamMnSrcType == 2) {
				// Reads every serial reference of the bill. With no serial rows the loop does
				// nothing.
				String sql = " select ref_code from eam_mn_id_dt where org_code=:org_code and eam_mn_code=:eam_mn_code ";
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setString("eam_mn_code", DataRowUtils.getStringOrOld(currentRow, "eam_mn_code"));
				DataTable idDataTable = masterDaoHelper.select(sql, p);
				// Each update pairs a new status with old_ key and status values, so only items in
				// the stated earlier status change. Example: source 1 with ref_code D1 sets bs_dev
				// D1 from 4 to 8 and leaves it alone if it is in any other status.
				for (DataRow idRow : idDataTable.getRows()) {
					DataRow updateRow = DataRowImpl.create();
					updateRow.setObject("old_org_code", orgCode);
					//设备：状态由4更新为8
					if(eamModelSrc == 1){
						updateRow.setObject("dev_stat", 8);
						updateRow.setObject("old_dev_code", idRow.getString("ref_code"));
						updateRow.setObject("old_dev_stat", 4);
						masterDaoHelper.updateTable("bs_dev", updateRow);
					} else if(eamModelSrc == 2){
						updateRow.setObject("mtool_stat", 6);
						updateRow.setObject("old_mtool_code", idRow.getString("ref_code"));
						updateRow.setObject("old_mtool_stat", 2);
						masterDaoHelper.updateTable("bs_mtool", updateRow);
					} else {
						updateRow.setObject("spare_stat", 6);
						updateRow.setObject("old_spare_code", idRow.getString("ref_code"));
						updateRow.setObject("old_spare_stat", 2);
						masterDaoHelper.updateTable("bs_spare", updateRow);
					}
				}
			}
		}
	}

	
	
	
	/**
	 * 后台虚拟导入数据行事件对象
	 * 
	 * @param event
	 *            回调事件对象
	 */
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		// General row checks run first, for every sub-model.
		checkVirtualImportRow(event);
		// 明细表校验
		if (event.getModel() == getModel("eam_mn_md_dt")) {
			DataRow parentRow = event.getParentRow();
			// The parent's eam_model_src decides which model table checks the code: 1 device, 2
			// tool, 3 spare. For any other value no lookup runs, but the quantity copy still
			// happens.
			int eamModelSrc = parentRow.getInt("eam_model_src");
			String orgCode = parentRow.getString("org_code");
			DataRow row = event.getCurrentRow();
			// eam_model_code must be present before it is used as a lookup key.
			checkHelper.checkDataRow(row, "eam_model_code", 3L);
			String eamModelCode = row.getString("eam_model_code");
			String eamModelName = "";
			int eamModelType = 0;
			// 设备
			if (eamModelSrc == 1) {
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("org_code", orgCode);
				paramsRow.setString("dmd_code", eamModelCode);
				paramsRow.setString("model_code", "bs_dev_md");
				// Device lookups use check_type 521, while tools and spares use 9.
				paramsRow.setLong("check_type", 521L);
				// checkData returns the matching model row, and its name and type are copied onto
				// the import row for display.
				DataRow data = checkHelper.checkData(paramsRow);
				row.setString("dmd_name", data.getString("dmd_name"));
				row.setInt("dmd_type", data.getInt("dmd_type"));
			}
			// 工具
			else if (eamModelSrc == 2) {
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("org_code", orgCode);
				paramsRow.setString("mmd_code", eamModelCode);
				paramsRow.setString("model_code", "bs_mtool_md");
				paramsRow.setLong("check_type", 9L);
				DataRow data = checkHelper.checkData(paramsRow);
				row.setString("mmd_name", data.getString("mmd_name"));
				row.setInt("mmd_type", data.getInt("mmd_type"));
			}
			// 备件
			else if (eamModelSrc == 3) {
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("org_code", orgCode);
				paramsRow.setString("smd_code", eamModelCode);
				paramsRow.setString("model_code", "bs_spare_md");
				paramsRow.setLong("check_type", 9L);
				DataRow data = checkHelper.checkData(paramsRow);
				row.setString("smd_name", data.getString("smd_name"));
				row.setInt("smd_type", data.getInt("smd_type"));
			}
			// Each imported detail starts with audit_uncmp_qty equal to audit_qty. Example:
			// audit_qty 5 gives audit_uncmp_qty 5.
			row.setObject("audit_uncmp_qty", row.getObject("audit_qty"));
		}
		// Reached only if no check above threw, so a failing row is never marked as applied.
		event.setApplied(true);
	}
	
	//查询明细返回维修完成登记子表数据
	@ResponseBody
	@RequestMapping(value="/queryRepairComplete",method=RequestMethod.POST)
    public DataRow queryRepairComplete(@RequestBody Params params) {
		// Passes the request straight to the service. No permission check is made here, unlike the
		// confirm endpoint.
		return eamExternalRepairService.queryRepairComplete(params);
	}
	
	//维修完成登记
	@ResponseBody
    @RequestMapping(value = "/confirmRepairComplete", method = RequestMethod.POST)
	public DataRow confirmRepairComplete(@RequestBody Params params) {
		// The modify permission for the request's org is checked before any row is touched.
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		DataRow result = new DataRowImpl();
		// One server timestamp is read once and set as "now" on every row, so all rows in the
		// batch carry the same time.
		Date now = masterDaoHelper.getServerDateTime();
		// The dataTable parameter is required and must be a DataTable.
		DataTable dsLpn = checkHelper.checkParamsAndGetValue(params, "dataTable", 2L, DataTable.class);
		int totalCount = dsLpn.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // Rows are handled one at a time. An exception is logged, its message is added on a new
        // line, and the row is counted as failed while the remaining rows carry on.
        for (DataRowImpl dataRow : dsLpn.getRows()) {
            try {
            	dataRow.setDate("now",now);
            	eamExternalRepairService.confirmRepairComplete(dataRow);
                okNum++;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                if (errMsg.length() > 0) {
                    errMsg.append("\n");
                }
                errMsg.append(e.getMessage());
                ngNum++;
            }
        }
        String message = "";
        // With no failures the plain summary is used. Otherwise the error format is followed by
        // the collected messages. Example: 5 rows with 2 failing give counts 5, 3 and 2, then both
        // messages.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                totalCount,
                okNum,
                ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                totalCount,
                okNum,
                ngNum) + "\n" + errMsg;
        }
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", okNum);
		result.setInt("total_error_count", ngNum);
		//登记之后重新查询明细
		DataRow firstRow = dsLpn.get(0);
		int eamModelSrc = firstRow.getInt("eam_model_src");
		String eamMnCode = firstRow.getString("eam_mn_code");
		String orgCode = firstRow.getString("org_code");
    	DataTable dataTable = eamExternalRepairService.queryRepairCompleteDetailData(eamModelSrc, orgCode, eamMnCode);
		result.setObject("dataTable", dataTable).setInt("eam_model_src", eamModelSrc);
		return result;
	}

	/**
	 * Needs an existing bill in status 0 with at least one resource detail row. It then moves the
	 * bill to status 1 and records who submitted it and when.
	 */
	@Override
	protected void submitRow(DataRow params, DataRow dataRow) {
		//验证单据存在且状态正确
		checkHelper.checkStat(checkHelper.checkData("eam_mn_hd", dataRow, 1L), "eam_mn_code", "eam_mn_stat", 0);
		
		//验证明细页至少有一行数据
		String sql = "select 1 from eam_mn_md_dt where org_code=:org_code and eam_mn_code=:eam_mn_code";
		// The org_code and eam_mn_code of dataRow are bound as the query parameters.
		Boolean flag = masterDaoHelper.hasData(sql, dataRow);
		BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0294", dataRow.getObject("eam_mn_code")));
		
		//更新提交状态及信息
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("eam_mn_stat", 1);			
		updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
		updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
		
		// The old_ values carry the header's current status, poster and keys alongside the new
		// values.
		updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
		updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
		masterDaoHelper.updateTable("eam_mn_hd", updateParams);
		  
		//添加单据日志
		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
	}
	
	/**
	 * Needs status 1. It moves the bill to 2 and stamps the auditor and the audit time from the
	 * server clock.
	 */
	@Override
	protected void confirmRow(DataRow params, DataRow dataRow) {
		//验证单据存在且状态正确
		checkHelper.checkStat(checkHelper.checkData("eam_mn_hd", dataRow, 1L), "eam_mn_code", "eam_mn_stat", 1);
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("eam_mn_stat", 2);			
		updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
		updateParams.setObject("audit_date",masterDaoHelper.getServerDateTime());
		updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
		updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
		masterDaoHelper.updateTable("eam_mn_hd", updateParams);
		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
	}
	
	/**
	 * Needs status 1 or 2. A close is refused while any serial detail row has devid_rs 0, and the
	 * message shows that value's display name. The bill then moves to status 3.
	 */
	@Override
	protected void closeDocRow(DataRow params, DataRow dataRow) {
		//验证单据存在且状态正确
		checkHelper.checkStat(checkHelper.checkData("eam_mn_hd", dataRow, 1L), "eam_mn_code", "eam_mn_stat", new int[]{1, 2});
		//明细行不允许存在序列状态为0的数据
		String sql = " select 1 from eam_mn_id_dt where org_code=:org_code and eam_mn_code=:eam_mn_code and devid_rs=0";
		Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
		BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0429",dataRow.getObject("eam_mn_code"),columnMapHelper.getColumnValueName("devid_rs", 0)));
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("eam_mn_stat", 3);			
		updateParams.setObject("close_user",requestHelper.getUser().getUserCode());
		updateParams.setObject("close_date",masterDaoHelper.getServerDateTime());
		updateParams.setObject("old_close_user", dataRow.getObject("close_user"));
		updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
		masterDaoHelper.updateTable("eam_mn_hd", updateParams);
		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
	}

	@Override
	protected void unSubmitRow(DataRow params, DataRow dataRow) {
		// The status comes from the stored row, not from the request, so both branches below use
		// the database status.
		DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
		checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", new int[]{1, 2});
		// A bill with any completed quantity (audit_cmp_qty > 0) on a resource detail row cannot
		// be unsubmitted.
		String checkCmpQtySql = "select 1 from eam_mn_md_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and audit_cmp_qty > 0";
		Boolean rs = masterDaoHelper.hasData(checkCmpQtySql, dataRow);
		BusinessAssertion.isFalse(rs, messageHelper.getAsFormat("eam.msg.0223",dataRow.getString("eam_mn_code")));
		String reason = params.getString("reason");

		DataRow updateParams = null;
		
		//已提交
		if (dataRowDb.getInt("eam_mn_stat") == 1) {
			//待提交
			updateParams = new DataRowImpl();
			updateParams.setObject("eam_mn_stat", 0);			
			updateParams.setNull("post_by");
			updateParams.setNull("post_date");
			updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));		
			updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
			updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
			updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
			masterDaoHelper.updateTable("eam_mn_hd", updateParams);
		}
		// This checks the unchanged dataRowDb, so a bill that was in status 1 does not also fall
		// into this branch. Status 2 goes back to 1 and the audit fields are cleared.
		if (dataRowDb.getInt("eam_mn_stat") == 2) {
			updateParams = new DataRowImpl();
			updateParams.setObject("eam_mn_stat", 1);			
			updateParams.setNull("audit_by");
			updateParams.setNull("audit_date");
			updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
			updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
			updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
			updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
			masterDaoHelper.updateTable("eam_mn_hd", updateParams);
		}
		
		// updateParams comes from whichever branch ran. The status check above allows only 1 or 2.
		insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));
		DataRow insertUnapplyLog = DataRowImpl.create();
		// The sequence value gives each cancellation its own unapplylog_inc, which is also the
		// sort key of the log sub-model.
		insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
		insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
		// The caller's reason parameter is stored as the log text and may be null.
		insertUnapplyLog.setObject("unapply_info", reason);
		masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
	}

	/**
	 * Writes one document log entry of type "m", keyed by the bill code and labelled with the
	 * operation name.
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "eam_mn_code"));
		logParams.setString("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}
	
	/**
	 * Builds the lookup from old_org_code and old_eam_mn_code, so an edit that changes the keys is
	 * still checked against the stored bill, which must have status 0.
	 */
	private void checkEamMnStatIsIng(UpdateRowEventObject event) {
		DataRow row = event.getCurrentRow();
		DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("eam_mn_code", row.getObject("old_eam_mn_code"));
		checkHelper.checkStat(checkHelper.checkData("eam_mn_hd", params, 1L), "eam_mn_code", "eam_mn_stat", 0);
	}
	
}
