/*
 * Maps pcb_ws master rows and their pcb_ws_dt detail rows, each of which links a wp_code to a seq.
 * Declared rules keep ws_seq and seq in range and tie org_code and wp_code to existing records.
 * beforeUpdateRow refuses to delete a master row whose is_valid is "y", and keeps ws_seq unique
 * within an org. It also checks that the ws and wp of a detail row exist. The later hooks
 * afterUpdateRow and afterUpdate then query the saved data for any seq repeated within one ws.
 * Virtual import rows are checked against vi_pcb_wp before they are applied.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

/**
 * 作业设置
 */
@DataModel("pcb/pcbWs")
public class PcbWsModel extends MasterDataModel {

	public PcbWsModel() {
		this.setModelCode("pcb_ws");
		// The "where 1=1" lets the trailing clause begin with "and". That clause keeps only the ws
		// rows that have a detail row for the given wp_code.
		this.setBaseSelectSql("" +
				"select pcb_ws.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from pcb_ws\n" +
				"left join ims_org on pcb_ws.org_code = ims_org.org_code\n" +
				"left join vi_created_name on pcb_ws.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on pcb_ws.updated_by=vi_updated_name.user_code\n" +
				"where 1=1\n" +
				"$@and exists (select 1 from pcb_ws_dt p where pcb_ws.org_code=p.org_code and pcb_ws.ws_code=p.ws_code  $[p.wp_code=wp_code])# ");

		this.addVerificationRule(new UpdateRelationVerificationRule(
				"org_code", "ims_org", CoreUtils.bitOr(9L)));

		// ws_seq must lie between 1 and QTY_MAX_VALUE.
		this.addVerificationRule(new UpdateNumberVerificationRule(
				"ws_seq", 2048L, BigDecimal.ONE, DbConstants.QTY_MAX_VALUE));
		//model从表,关联
		SubDataModel pcbWsDtModel = new SubDataModel("pcb_ws_dt");
		pcbWsDtModel.setBaseSelectSql("" +
				"select pcb_ws_dt.*,\n" +
				"ims_org.org_name,\n" +
				"vi_pcb_wp.wp_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from pcb_ws_dt\n" +
				"left join ims_org on pcb_ws_dt.org_code = ims_org.org_code\n" +
				"left join vi_pcb_wp on pcb_ws_dt.wp_code = vi_pcb_wp.wp_code and pcb_ws_dt.org_code = vi_pcb_wp.org_code \n" +
				"left join vi_created_name on pcb_ws_dt.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on pcb_ws_dt.updated_by=vi_updated_name.user_code\n" +
				"where pcb_ws_dt.org_code=:org_code and pcb_ws_dt.ws_code=:ws_code");
		// seq may be 0, unlike ws_seq, and is capped at INT_MAX_VALUE.
		pcbWsDtModel.addVerificationRule(new UpdateNumberVerificationRule(
				"seq", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		pcbWsDtModel.addVerificationRule(new UpdateRelationVerificationRule(
				"wp_code", "vi_pcb_wp", CoreUtils.bitOr(9L, 512L), "wp_name"));

		pcbWsDtModel.setOrderBy("seq");

		this.add(pcbWsDtModel);
	}

	@Override
	protected void beforeVirtualImportRow(final ImportRowEventObject event) {
		super.beforeVirtualImportRow(event);
		// The generic row check runs for every imported row; the vi_pcb_wp check below applies
		// only to detail rows.
		this.checkVirtualImportRow(event);
		if (event.getModel() == this.getModel("pcb_ws_dt")) {
			DataRow currentRow = event.getCurrentRow();
			// The imported row itself serves as the lookup parameters, so it must carry the wp key
			// columns.
			checkHelper.checkData("vi_pcb_wp", currentRow, CoreUtils.bitOr(9L, 16384L, 512L));
		}
		// This is reached only when the checks above return normally.
		event.setApplied(true);
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		DataRow currentRow = event.getCurrentRow();
		//主表录入是否关联到作业使用
		if (event.getModel() == this) {
			// An is_valid row cannot be deleted, so it has to be marked invalid first.
			if ("delete".equals(event.getUpdateType())) {
				String isValid = DataRowUtils.getStringOrOld(currentRow, "is_valid");
				if ("y".equals(isValid)) {
					throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0022", DataRowUtils.getStringOrOld(currentRow, "ws_code")));
				}

			}
			//添加或者修改 ws_seq在同一组织的情况下是唯一的
			if (("update".equals(event.getUpdateType())
					|| "insert".equals(event.getUpdateType())) && (currentRow.exists("ws_seq") || currentRow.exists("old_ws_seq"))) {
				String sql = "select 1 from pcb_ws where ws_seq = :ws_seq and org_code = :org_code";
				DataRow params = new DataRowImpl();
				if ("update".equals(event.getUpdateType())) {
					// Excludes the row being saved, so keeping its own ws_seq is not reported as a
					// clash. old_ws_code is preferred, so the stored row is still excluded when
					// ws_code itself is being renamed.
					sql += " and ws_code <> :ws_code";
					params.setString("ws_code", currentRow.exists("old_ws_code")
							? currentRow.getString("old_ws_code") : currentRow.getString("ws_code"));
				}
				params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
				params.setNumeric("ws_seq", DataRowUtils.getNumericOrOld(currentRow, "ws_seq"));
				if (masterDaoHelper.hasData(sql, params)) {
					throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{"ws_seq", "org_code"}));
				}
			}
		}
		if (event.getModel() == this.getModel("pcb_ws_dt")) {
			//从表导入新增时，检查作业和工序有没有创建
			if (event.getCurrentRow().exists("_import_type_") && "insert".equals(event.getUpdateType())) {
				DataRow checkParams = new DataRowImpl();
				checkParams.setString("org_code", currentRow.getString("org_code"));
				checkParams.setString("ws_code", currentRow.getString("ws_code"));
				checkParams.setString("wp_code", currentRow.getString("wp_code"));
				checkHelper.checkData("pcb_ws", checkParams, CoreUtils.bitOr(3L));
				checkHelper.checkData("vi_pcb_wp", checkParams, CoreUtils.bitOr(9L, 16384L, 512L));
			}
			//从表修改 新增 时候的时候修改工序的话 检查要创建且存在
			if (("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))
					&& currentRow.existsAndNotEmpty("wp_code")) {
				DataRow params = new DataRowImpl();
				params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
				params.setString("ws_code", DataRowUtils.getStringOrOld(currentRow, "ws_code"));
				params.setString("wp_code", currentRow.getString("wp_code"));
				checkHelper.checkData("vi_pcb_wp", params, CoreUtils.bitOr(9L, 16384L, 512L));
			}
		}
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		super.afterUpdateRow(event);
		DataRow currentRow = event.getCurrentRow();
		// Runs after the write, so the new row is included in the count. For example, an existing
		// seq 10 plus an imported seq 10 in the same ws counts 2, and the import fails.
		if (event.getModel() == this.getModel("pcb_ws_dt") && event.getCurrentRow().exists("_import_type_") &&
				"insert".equals(event.getUpdateType()) && currentRow.existsAndNotEmpty("seq")) {
			DataRow checkSeqParams = new DataRowImpl();
			checkSeqParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
			checkSeqParams.setString("ws_code", DataRowUtils.getStringOrOld(currentRow, "ws_code"));
			checkSeqParams.setInt("seq", currentRow.getInt("seq"));
			String sql = "" +
					"select org_code,ws_code,seq,count(1) from pcb_ws_dt p \n" +
					"where p.org_code= :org_code and p.seq = :seq\n" +
					"and p.ws_code= :ws_code \n" +
					"group by p.org_code,p.ws_code,p.seq having count(1)>1";
			if (masterDaoHelper.hasData(sql, checkSeqParams)) {
				throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow, new String[]{"seq"}));
			}
		}
	}

	@Override
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		super.afterUpdate(dataTable, result);
		// For each saved row i, key_values row i supplies org_code and ws_code. key_values must
		// hold at least as many rows as dataTable.
		for (int i = 0; i < dataTable.size(); i++) {
			DataRow kayDr = result.getObject("key_values", DataTable.class).get(i);
			String sql = "" +
					"select org_code,ws_code,seq,count(1) from pcb_ws_dt \n" +
					"where org_code=:org_code and ws_code=:ws_code \n" +
					"group by org_code,ws_code,seq having count(1)>1";
			// Any seq that repeats within the ws returns a row, and that row names the duplicate
			// in the error message.
			DataRow wsSeqDt = masterDaoHelper.selectOne(sql, kayDr);
			if (wsSeqDt != null) {
				throw new BusinessException(checkHelper.getColumnExistsMsg(wsSeqDt, new String[]{"seq"}));
			}
		}
	}
}
