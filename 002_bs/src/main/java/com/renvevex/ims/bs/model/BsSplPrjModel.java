/*
 * Keeps supplier project rows in bs_spl_prj, where a row can name another project of the same
 * organization through spl_prj_code_src. The constructor sets up the joined select, the defaults
 * and the relation and delete-reference rules. beforeUpdateRow stops a project from naming itself
 * as its source on insert or update, and blocks deleting a project that another row names as its
 * source. After an update that carries is_valid, afterUpdateRow copies the new value onto every
 * row in the same organization whose source is this project.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 物料供应商项目
 * </pre>
 */
@DataModel("bs/bsSplPrj")
public class BsSplPrjModel extends MasterDataModel {
	public BsSplPrjModel() {
		setModelCode("bs_spl_prj");

		setBaseSelectSql("select bs_spl_prj.*,\n" + "ims_org.org_name,\n"
				+ "src.spl_prj_name as spl_prj_name_src,vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n" + "from bs_spl_prj\n"
				+ "left join bs_spl_prj src on src.org_code=bs_spl_prj.org_code and src.spl_prj_code = bs_spl_prj.spl_prj_code_src\n"
				+ "left join ims_org on bs_spl_prj.org_code=ims_org.org_code\n"
				+ "left join vi_created_name on bs_spl_prj.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_spl_prj.updated_by=vi_updated_name.user_code\n");

		setUpdateWhereColumns("is_valid");

		setDefaultValueProvider((values) -> {
			values.setString("is_valid", "y");
			values.setInt("spl_prj_type", 0);
		});

		// 规则：供应商原项目代码，须为已存在的供应商项目
		DataRow columnMap = new DataRowImpl();
		// The key is the bs_spl_prj column spl_prj_code and the value is this row's
		// spl_prj_code_src, so the relation rule checks the source code against the project codes
		// even though the two columns have different names.
		columnMap.setString("spl_prj_code", "spl_prj_code_src");
		addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code_src", "bs_spl_prj",
				CoreUtils.bitOr(9L), columnMap));

		// 规则：物料项目关联的组织要已存在
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// 删除规则：
		// 删除时判断是否被 qc_mtrl_prj 引用
		addVerificationRule(new DeleteReferenceVerificationRule("qc_mtrl_prj"));
	}

	/**
	 * <pre>
	 * 规则：供应商项目代码不能等于供应商原项目代码
	 * </pre>
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		DataRow dataRow = event.getCurrentRow();
		String updateType = event.getUpdateType();

		// 更新、新增校验供应商项目代码不能等于供应商原项目代码
		if ("insert".equals(updateType) || "update".equals(updateType)) {
			//供应商原项目代码
			if (dataRow.existsAndNotEmpty("spl_prj_code_src")) {
				// 供应商项目代码，新增与修改取值可能是不同列
				String splPrjCode = DataRowUtils.getStringOrOld(dataRow, "spl_prj_code");
				// For example, inserting spl_prj_code=A with spl_prj_code_src=A throws here, and
				// so does an update that sets the source to the row's unchanged old code.
				if (dataRow.getString("spl_prj_code_src").equals(splPrjCode)) {
					// On insert the code is in spl_prj_code; on an update that leaves the code
					// unchanged, only old_spl_prj_code may be present. The message names whichever
					// column holds the code.
					String splPrjCodeColumn = dataRow.exists("spl_prj_code")
							? "spl_prj_code" : "old_spl_prj_code";
					throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.eq",
							checkHelper.getColumnNameAndValue(dataRow, "spl_prj_code_src"),
							checkHelper.getColumnNameAndValue(dataRow, splPrjCodeColumn)));
				}
			}
			// 删除时如果供应商项目已经被引用，不能删除
		} else if ("delete".equals(event.getUpdateType())) {
			// The parameters are bound from the deleted row's old_ values. Any project in the same
			// organization whose spl_prj_code_src equals the deleted code makes the delete fail
			// with bs.msg.0191.
			String sql = "select spl_prj_code from bs_spl_prj where org_code=:old_org_code and spl_prj_code_src=:old_spl_prj_code";
			DataRow row = masterDaoHelper.selectOne(sql, dataRow);
			if (row != null) {
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.0191", dataRow.getString("old_spl_prj_code")));
			}
		}
	}

	/**
	 * <pre>
	 * 规则：如果供应商项目或供应商项目对应的供应商项目是否生效勾选状态改变，对应的项目生效也要更新成一致
	 * </pre>
	 */
	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		DataRow dataRow = event.getCurrentRow();
		boolean isLifeUp = "update".equals(event.getUpdateType());
		// The cascade runs only for updates whose row carries is_valid. Inserts, deletes and
		// updates of other columns leave dependent projects as they are.
		if (isLifeUp && dataRow.exists("is_valid")) {
			String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
			String splPrjCode = DataRowUtils.getStringOrOld(dataRow, "spl_prj_code");
			// This query finds the direct dependents only. For example, with P2 sourced from P1 in
			// org O, setting P1 to is_valid=n selects P2 and writes n into it.
			String sql = "select is_valid,org_code,spl_prj_code from bs_spl_prj where org_code=:org_code and spl_prj_code_src=:spl_prj_code";

			DataRow params = DataRowImpl.create();
			params.setString("org_code", orgCode);
			params.setString("spl_prj_code", splPrjCode);
			DataTable dataTable = masterDaoHelper.select(sql, params);

			if (dataTable.isNotEmpty()) {
				List<DataRow> dataRowLis = new ArrayList<>(16);
				dataTable.forEach(childRow -> {
					DataRow updateParams = new DataRowImpl();
					updateParams = new DataRowImpl();
					updateParams.setObject("is_valid", dataRow.getObject("is_valid"));
					// The child's is_valid, org_code and spl_prj_code are handed to BsUtils with
					// the new is_valid value, so each update row targets that one child.
					BsUtils.setOldColumnCodeAndValueFromRow(updateParams, childRow,
							"is_valid", "org_code", "spl_prj_code");
					dataRowLis.add(updateParams);
				});

				// All dependents are written in one updateTable call. It is skipped when the query
				// returns no rows.
				masterDaoHelper.updateTable("bs_spl_prj", dataRowLis);
			}
		}

	}

}
