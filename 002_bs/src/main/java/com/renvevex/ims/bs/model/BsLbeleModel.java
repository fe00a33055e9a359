/*
 * Defines the master data model for bs_lbele label elements, each tied to an org and a table_name,
 * which is either a model table or "customize" with an SQL script. Before an insert or update,
 * beforeUpdateRow rejects a duplicate org_code and lbele_code pair. For customize rows it
 * validates the script's bind parameters through BsService.checkDbSql and forbids changing
 * lbele_code. For other rows, on insert, it requires lbele_code to be a column of table_name in
 * ims_model_column. checkScriptStr offers the same script check as a POST endpoint, and
 * beforeImportRow applies the script and column checks to imported bs_lbele rows.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * bs_lbele 模型.【master】
 */
@DataModel("bs/bsLbele")
public class BsLbeleModel extends MasterDataModel {
	/**
	 * Supplies checkDbSql, whose result's param_list holds the bind parameter names found in a
	 * script.
	 */
	@Autowired
	private BsService bsService;

	public BsLbeleModel() {
		this.setModelCode("bs_lbele");
		this.setBaseSelectSql("select bs_lbele.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from bs_lbele\n" +
				"left join ims_org on bs_lbele.org_code=ims_org.org_code\n" +
				"left join vi_created_name on bs_lbele.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_lbele.updated_by=vi_updated_name.user_code\n");
		this.setUpdateWhereColumns(new String[] { "table_name" });
		// New rows default to valid, table bs_mo and field type 1.
		this.setDefaultValueProvider((values) -> {
			values.setString("is_valid", "y");
			values.setString("table_name", "bs_mo");
			values.setInt("lbele_fdtype", 1);

		});
		// Writes are checked against ims_org through org_code.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[] { 9L })));
		// Deletes are checked against bs_lbele_rep references.
		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_lbele_rep"));
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		final DataRow dataRow = event.getCurrentRow();
		if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
			// Falls back to the old table_name so that an update that omits it still takes the
			// right branch below.
			final String tableName = DataRowUtils.getStringOrOld(dataRow, "table_name");
			// Any other existing row with the same org_code and lbele_code rejects the write.
			if (dataRow.existsAndNotEmpty("lbele_code")) {
				DataRow param = DataRowImpl.create();
				param.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
				param.setString("lbele_code", DataRowUtils.getStringOrOld(dataRow, "lbele_code"));
				String sql = " select 1 from bs_lbele where org_code=:org_code and lbele_code=:lbele_code ";
				// On update the lookup runs only if org or code differ from the old values, since
				// an unchanged row would otherwise find itself. For example, renaming code A to B
				// when B already exists under the same org is rejected.
				final boolean keyChanged = "insert".equals(event.getUpdateType())
						|| !StringUtils.equals(param.getString("org_code"), dataRow.getString("old_org_code"))
						|| !StringUtils.equals(param.getString("lbele_code"), dataRow.getString("old_lbele_code"));
				if (keyChanged && this.masterDaoHelper.hasData(sql, param)) {
					throw new BusinessException(this.checkHelper.getColumnExistsMsg(param, new String[] { "org_code", "lbele_code" }));
				}
			}
			if ("customize".equals(tableName)) {
				// The script is checked only when script_str is present in the written row;
				// updates that omit it skip this check.
				if (dataRow.exists("script_str")){
					DataRow result = this.bsService.checkDbSql(dataRow);
					final List paramList = result.getObject("param_list", List.class);
					// Every bind parameter must be org_code, mo_code or prod_code; a script using
					// :lot_no, for example, raises bs.msg.0960.
					for (final Object str : paramList) {
						if (!"org_code".equals(str) && !"mo_code".equals(str) && !"prod_code".equals(str)) {
							throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0960", new Object[0]));
						}
					}
				}
				// Customize codes cannot be renamed; the message carries the new code and then the
				// old one.
				if ("update".equals(event.getUpdateType()) && dataRow.existsAndNotEmpty("lbele_code")) {
					final String oldLbeleCode = dataRow.getString("old_lbele_code");
					if (!oldLbeleCode.equals(dataRow.getString("lbele_code"))) {
						throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2104", new Object[] { dataRow.getString("lbele_code"), oldLbeleCode }));
					}
				}
			}else {
				// Non-customize rows are checked against the model columns only on insert, not on
				// update.
				if (dataRow.existsAndNotEmpty("lbele_code") && "insert".equals(event.getUpdateType())) {
					final String tableNameStr = DataRowUtils.getStringOrOld(dataRow, "table_name");
					final DataRow paramRow = DataRowImpl.create();
					paramRow.setObject("lbele_code", dataRow.getObject("lbele_code"));
					paramRow.setObject("table_name", tableNameStr);
					this.checkLbCode(paramRow);
				}
			}
		}
	}
	@ResponseBody
	@RequestMapping(value = {"/checkScriptStr"}, method = { RequestMethod.POST})
	protected DataRow checkScriptStr(@RequestBody final Params params) {
		// An empty script_str returns an empty row without calling the service.
		DataRow result = DataRowImpl.create();
		String sql = params.getString("script_str");
		if (StringUtils.isNotEmpty(sql)) {
			final DataRow dataRow = new DataRowImpl();
			dataRow.setString("script_str", sql);
			result = this.bsService.checkDbSql(dataRow);
			final List paramList = result.getObject("param_list", List.class);
			for (final Object str : paramList) {
				if (!"org_code".equals(str) && !"mo_code".equals(str) && !"prod_code".equals(str)) {
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0960", new Object[0]));
				}
			}
		}
		return result;
	}

	@Override
	protected void beforeImportRow(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {
		if ("bs_lbele".equals(model.getModelCode())) {
			// Unlike an update, a customize import must supply script_str, otherwise it fails with
			// a message naming table_name, its customize value and script_str.
			if ("customize".equals(dataRow.getString("table_name"))) {
				if (dataRow.notExistsOrIsNull("script_str")) {
					final String message = this.messageHelper.getAsFormat("common.condition.value.not.empty", new Object[] {this.messageHelper.getColumn("table_name"), this.messageHelper.get("table_name.customize"), this.messageHelper.getColumn("script_str") });
					throw new BusinessException(message);
				}
				DataRow result = this.bsService.checkDbSql(dataRow);
				final List paramList = result.getObject("param_list", List.class);
				for (final Object str : paramList) {
					if (!"org_code".equals(str) && !"mo_code".equals(str) && !"prod_code".equals(str)) {
						throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0960", new Object[0]));
					}
				}
			}else {
				// Non-customize import rows with a code are checked against ims_model_column,
				// passing the import row itself.
				if (dataRow.existsAndNotEmpty("lbele_code")) {
					this.checkLbCode(dataRow);
				}
			}
		}
	}

	/**
	 * Looks up the column whose model_code is table_name and whose column_code is lbele_code. The
	 * locale only affects the joined display name. No match throws an undefined-value message
	 * naming both columns.
	 */
	private void checkLbCode(final DataRow dataRow) {
		final String sql = " select ims_model_column.global_id,ims_model_column.column_code as lbele_code, ims_message.msg_value as lbele_name,ims_model_column.column_type as  lbele_fdtype,ims_model_column.model_code as table_name from ims_model_column left join ims_message on ims_model_column.column_name_key = ims_message.msg_key and ims_message.locale_code=:current_locale_code where ims_model_column.model_code = :table_name and ims_model_column.column_code = :lbele_code ";
		final DataRow param = DataRowImpl.create();
		// Copies just lbele_code and table_name from the row into the query parameters.
		BsUtils.setColumnCodeAndValueFromRow(param, dataRow, new String[] { "lbele_code", "table_name" });
		param.setObject("current_locale_code", (Object)this.requestHelper.getLocaleCode());
		final DataRow infoRow = this.masterDaoHelper.selectOne(sql, param);
		if (infoRow == null) {
			final String[] keyColumnCodes = { "lbele_code", "table_name" };
			final String message = this.checkHelper.getColumnUndefinedMsg(param, keyColumnCodes);
			throw new BusinessException(message);
		}
	}
}
