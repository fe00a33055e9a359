/*
 * Maintains SMT lines in smt_syspl together with a child table, smt_syspl_dev, that holds the
 * devices on each line. The constructor sets the master select, default values, update key columns
 * and relation rules, then registers the child model. The child's select reads org_code through
 * the parent line, because device rows carry only line_code. beforeUpdateRow and
 * beforeVirtualImportRow route each row by its model. Master rows get a line_code uniqueness
 * check. Child rows get a machine_code uniqueness check and a dev_code check that first copies
 * org_code from the parent row. Both uniqueness checks throw BusinessException on a duplicate.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

@DataModel("smt/smtSyspl")
public class SmtSysplModel extends MasterDataModel {

	public SmtSysplModel() {
		setModelCode("smt_syspl");
		setBaseSelectSql("select smt_syspl.*,\n" + 
				"bs_pl.pl_name,\n" + 
				"ims_org.org_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from smt_syspl\n" + 
				"left join bs_pl on bs_pl.org_code=smt_syspl.org_code and bs_pl.pl_code=smt_syspl.pl_code\n" + 
				"left join ims_org on smt_syspl.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on smt_syspl.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on smt_syspl.updated_by=vi_updated_name.user_code\n"
		);
		
		// New master rows start with devsys_type and halt_ctl_type both set to 1.
		setDefaultValueProvider(values -> {
			values.setInt("devsys_type", 1);
			values.setInt("halt_ctl_type", 1);
		});
		
		// 按 org_code 及 pl_code 更新
		setUpdateWhereColumns("org_code", "pl_code");
		
		// org_code 关联 ims_org 检查
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", 
				CoreUtils.bitOr(9L)));
		
		// pl_code 关联 bs_pl 检查
		addVerificationRule(new UpdateRelationVerificationRule("pl_code", "bs_pl", 
				CoreUtils.bitOr(9L)));
		
		// 子表 smt_syspl_dev
		{
			// The child select is bound to its parent through :line_code, so it returns only the
			// devices of one line.
			final SubDataModel smtSysplDevModel = new SubDataModel("smt_syspl_dev");
			smtSysplDevModel.setBaseSelectSql("select smt_syspl_dev.*,\n" + 
					"bs_dev.dev_name,bs_dev.dmd_code,bs_dev_md.dmd_name,\n" + 
					"vi_created_name.created_name,\n" + 
					"vi_updated_name.updated_name\n" + 
					"from smt_syspl_dev\n" + 
					"left join smt_syspl on smt_syspl.line_code=smt_syspl_dev.line_code\n" + 
					"left join bs_dev on bs_dev.org_code=smt_syspl.org_code and bs_dev.dev_code=smt_syspl_dev.dev_code\n" + 
					"left join bs_dev_md on bs_dev_md.org_code = smt_syspl.org_code and bs_dev_md.dmd_code=bs_dev.dmd_code \n" + 
					"left join vi_created_name on smt_syspl_dev.created_by=vi_created_name.user_code\n" + 
					"left join vi_updated_name on smt_syspl_dev.updated_by=vi_updated_name.user_code\n" + 
					"where smt_syspl_dev.line_code = :line_code"
			);
			
			// dev_code 关联 bs_dev 检查，并带出设备名称、机型
			smtSysplDevModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev", 
					CoreUtils.bitOr(9L),
					new String[] { "dev_name", "dmd_code", "dmd_name" }));
			
			add(smtSysplDevModel);
		}
		
	}
	
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Runs the inherited handling before the line- and device-specific checks below.
		super.beforeUpdateRow(event);
		
		DataRow dataRow = event.getCurrentRow();
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		
		// Comparing the event's model by identity decides which table the row belongs to; a row of
		// neither model passes through without these checks.
		if (event.getModel() == this) {
			// 表 smt_syspl
			if (dataRow.existsAndNotEmpty("line_code")) {
				// 检查 line_code 是否已存在
				if (isInsert || (isUpdate && !(dataRow.getString("line_code").equals(dataRow.getString("old_line_code"))))) {
					// On update the check runs only when line_code differs from old_line_code, so
					// saving a line without changing its code does not collide with its own stored
					// row.
					validateUnique(event);
				}
			}
		}
		
		if (event.getModel() == getModel("smt_syspl_dev")) {
			// 表 smt_syspl_dev
			if (dataRow.existsAndNotEmpty("machine_code")) {
				// 如果是插入行、或者更新时改了 machine_code，就检查新值是否已被使用
				if (isInsert || (isUpdate && !(dataRow.getString("machine_code").equals(dataRow.getString("old_machine_code")))) ) {
					// machine_code must be unique across all of smt_syspl_dev, not just within one
					// line; the changed-value guard keeps an updated row from matching its own
					// stored record.
					validateMachineCodeExists(dataRow);
				}
			}
			
			if (dataRow.existsAndNotEmpty("dev_code")) {
				// 如果填写了 dev_code，进行检查
				DataRow parentRow = event.getParentRow();
				// Unlike the code checks above, this runs on every insert or update that carries a
				// dev_code, whether it changed or not.
				validateDevCode(dataRow, parentRow);
			}
		}
	}
	
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		// The imported row is marked applied only after these checks; a check that throws stops
		// before setApplied is reached.
		checkVirtualImportRow(event);
		
		if (event.getModel() == getModel("smt_syspl_dev")) {
			// 表 smt_syspl_dev 中 dev_code 字段值检查
			DataRow dataRow = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();
			validateDevCode(dataRow, parentRow);
		}

		// 处理完毕
		event.setApplied(true);
	}
	
	private void validateMachineCodeExists(DataRow dataRow) {
		DataRow params = DataRowImpl.create();
		params.setString("machine_code", dataRow.getString("machine_code"));
		String querySameDataSql = "select line_code,machine_code from smt_syspl_dev where smt_syspl_dev.machine_code=:machine_code";
		
		// Any existing row with the same machine_code is a conflict; the message names that
		// machine_code and the line_code already using it.
		DataRow row1 = masterDaoHelper.selectOne(querySameDataSql, params);
		if (row1 != null) {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0400",
					new Object[] { checkHelper.getColumnNameAndValue(row1, "machine_code"),
					checkHelper.getColumnNameAndValue(row1, "line_code") })
			);
		}
	}
	
	private void validateUnique(UpdateRowEventObject event) {
		DataRow dataRow = event.getCurrentRow();
		
		DataRow params = DataRowImpl.create();
		params.setString("line_code", dataRow.getString("line_code"));
		// 检查 line_code 是否与已存在的数据重复
		DataRow sysplDataRow = checkHelper.checkData(
				"smt_syspl", 
				params, 
				0L
		);
		// A non-null result from checkData means a smt_syspl row with this line_code already
		// exists.
		if (sysplDataRow != null) {
			// 线别已存在 
			throw new BusinessException(checkHelper.getColumnExistsMsg(
					dataRow, new String[] { "line_code" }));
		}
	}
	
	private void validateDevCode(DataRow dataRow, DataRow parentRow) {
		// 填充 org_code
		String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
		// Child rows have no org_code of their own, so the parent's value is written into the row
		// being saved before the org_code/dev_code checks use it.
		dataRow.setString("org_code", orgCode);
		
		// 检查 org_code、dev_code 字段
		checkHelper.checkDataRow (
			dataRow, new String[] { "org_code", "dev_code" }, 3L
		);
		
		DataRow params = new DataRowImpl();
		params.setString("model_code", "bs_dev");
		params.setString("pl_code", DataRowUtils.getStringOrOld(parentRow, "pl_code"));	// 产线
		params.setString("org_code", dataRow.getString("org_code"));	// 组织
		params.setString("dev_code", dataRow.getString("dev_code"));	// 设备代码
		// Looks the device up under model bs_dev, scoped to the parent line's pl_code, with this
		// row's org_code and dev_code.
		params.setLong("check_type", 2147500041L);
		
		checkHelper.checkData(params);
	}
}
