/*
 * Defines the master data model for label field relations: a bs_lb_field_rel_hd header with a
 * bs_lb_field_rel_dt detail. Detail rows are selected by the header's lb_field_type_code, and each
 * detail row nests its ims_message rows by field_msg_key. After a detail insert or update,
 * afterUpdateRow rejects a field name already used under the same type, ignoring case. On insert
 * it also replaces any message row for the current locale with the entered field_msg_value.
 * Virtual imports lower-case field names and derive message keys in beforeVirtualImportRow, then
 * afterImport flags duplicate keys and names within the imported batch before the result is
 * rebuilt.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.HashSet;

/**
 * bs_lb_field_rel_hd 模型.【master】
 */
@DataModel("bs/bsLbFieldRelHd")
public class BsLbFieldRelHdModel extends MasterDataModel {

	public BsLbFieldRelHdModel() {
		this.setModelCode("bs_lb_field_rel_hd");
		// The :current_locale_code join picks the type name in the caller's locale, and the left
		// joins keep header rows that have no matching message or user view row.
		this.setBaseSelectSql("select bs_lb_field_rel_hd.*,\n" +
				"ims_message.msg_value as lb_field_type_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from bs_lb_field_rel_hd\n" +
				"left join ims_message on bs_lb_field_rel_hd.lb_field_type_name_key = ims_message.msg_key\n" +
				"and ims_message.locale_code =:current_locale_code\n" +
				"left join vi_created_name on bs_lb_field_rel_hd.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_lb_field_rel_hd.updated_by=vi_updated_name.user_code\n");
		this.setCheckOrgAuthority("n");

		final SubDataModel bsLbFieldRelDtModel = new SubDataModel("bs_lb_field_rel_dt");
		// The :lb_field_type_code parameter ties the detail rows to the header they are loaded
		// under.
		bsLbFieldRelDtModel.setBaseSelectSql("select bs_lb_field_rel_dt.*,\n" +
				"ims_message.msg_value as field_msg_value,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from bs_lb_field_rel_dt\n" +
				"left join ims_message on bs_lb_field_rel_dt.field_msg_key = ims_message.msg_key\n" +
				"and ims_message.locale_code =:current_locale_code\n" +
				"left join vi_created_name on bs_lb_field_rel_dt.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_lb_field_rel_dt.updated_by=vi_updated_name.user_code\n" +
				"where bs_lb_field_rel_dt.lb_field_type_code=:lb_field_type_code\n");
		// New detail rows start with is_fix set to n.
		bsLbFieldRelDtModel.setDefaultValueProvider((values) -> {
			values.setString("is_fix", "n");
		});
		// This numeric rule on lb_field_rel_key is attached to the detail model only; the header
		// model carries no such rule.
		UpdateNumberVerificationRule updateNumberVerificationRule = new UpdateNumberVerificationRule("lb_field_rel_key", 34817L, new BigDecimal(201), DbConstants.INT_MAX_VALUE);
		bsLbFieldRelDtModel.addVerificationRule(updateNumberVerificationRule);
		final SubDataModel imsMessageModel = new SubDataModel("ims_message");
		// The nested message model is keyed by the detail row's field_msg_key, so each detail row
		// exposes its own message rows.
		imsMessageModel.setBaseSelectSql("select * from ims_message where msg_key=:field_msg_key");
		bsLbFieldRelDtModel.add(imsMessageModel);
		this.add(bsLbFieldRelDtModel);
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		super.afterUpdateRow(event);
		// Compares by identity against the registered detail sub-model, so header writes pass
		// through with only the superclass handling.
		if (event.getModel() == this.getModel("bs_lb_field_rel_dt")) {
			final DataRow dataRow = event.getCurrentRow();
			if ("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType())) {
				if (dataRow.existsAndNotEmpty("field_name")) {
					final Params checkSameRowParams = new Params();
					// The OrOld lookups fall back to the row's old values, so a partial update
					// that omits type or key still checks against the row's current type and key.
					String lbFieldTypeCode = DataRowUtils.getStringOrOld(dataRow, "lb_field_type_code");
					String fieldName = dataRow.getString("field_name");
					int lbFieldRelKey = DataRowUtils.getIntOrOld(dataRow, "lb_field_rel_key");
					checkSameRowParams.setString("lb_field_type_code", lbFieldTypeCode);
					// Lower-cased to match lower(field_name) in checkSameRow, so for example
					// "Width" and "width" under one type collide.
					checkSameRowParams.setString("field_name", fieldName.toLowerCase());
					// The row's own key is excluded, so an update that keeps its name does not
					// collide with itself.
					checkSameRowParams.setInt("lb_field_rel_key", lbFieldRelKey);
					this.checkSameRow(checkSameRowParams);
				}
				// Only inserts write a message row; updates leave ims_message as it is.
				if ("insert".equals(event.getUpdateType())) {
					final DataRow params = new DataRowImpl();
					params.setString("msg_key", event.getCurrentRow().getString("field_msg_key"));
					params.setString("locale_code", this.requestHelper.getLocaleCode());
					final DataRow selectRow = this.checkHelper.checkData("ims_message", params, 0L);
					if (selectRow != null) {
						// Reuses params for the delete, which uses old_* columns as its match
						// values, so any prior message for this key and locale is removed before
						// the new one is inserted.
						params.clear();
						params.setObject("old_msg_key", event.getCurrentRow().getObject("field_msg_key"));
						params.setObject("old_locale_code", selectRow.getObject("locale_code"));
						this.masterDaoHelper.deleteTable("ims_message", params);
					}
					// The new message is stored as a valid, non-preset, modified row of type c in
					// the request's locale.
					final DataRow msgRow = new DataRowImpl();
					msgRow.setString("msg_key", dataRow.getString("field_msg_key"));
					msgRow.setString("msg_value", dataRow.getString("field_msg_value"));
					msgRow.setString("locale_code", this.requestHelper.getLocaleCode());
					msgRow.setString("is_valid", "y");
					msgRow.setString("is_preset", "n");
					msgRow.setString("is_modified", "y");
					msgRow.setString("msg_type", "c");
					this.masterDaoHelper.insertTable("ims_message", msgRow);
				}
			}
		}
	}

	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		this.checkVirtualImportRow(event);
		if (event.getModel() == this.getModel("bs_lb_field_rel_dt")) {
			final DataRow dataRow = event.getCurrentRow();
			if (dataRow.existsAndNotEmpty("field_name")) {
				// Example: lb_field_type_code "LB1" and field_name "Width" become field_name
				// "width" and field_msg_key "LB1.width".
				dataRow.setString("field_name", dataRow.getString("field_name").toLowerCase());
				dataRow.setString("field_msg_key", dataRow.getString("lb_field_type_code") + '.' + dataRow.getString("field_name"));
			}
		}
		// Marks every row as applied, including rows of models other than the detail.
		event.setApplied(true);
	}

	protected void afterImport(DataRow params, DataRow result) {
		if ("import".equals(params.getString("step"))) {
			// Only virtual detail imports get the in-batch checks; every import step still reaches
			// rebuildResult below.
			if ("bs_lb_field_rel_dt".equals(params.getString("model_code")) && "y".equals(params.getString("virtual_import"))) {
				final DataTable resultData = result.getObject("result_data", DataTable.class);
				// These sets record keys and names already seen in this batch; the first row with
				// a value wins and later rows with the same value get an error.
				final HashSet<Integer> relKeySet = new HashSet<>(16);
				final HashSet<String> fieldNameSet = new HashSet<>(16);
				for (DataRowImpl dt : resultData.getRows()) {
					// Rows that have a name but a null message key get "column." plus the name;
					// for example, field_name "width" gives "column.width".
					if (dt.existsAndNotEmpty("field_name") && dt.existsAndIsNull("field_msg_key")) {
						final String fileMsgValue = "column." + dt.getString("field_name");
						dt.setString("field_msg_key", fileMsgValue);
					}
					// Rows that already carry an error are skipped, so their values are not
					// recorded as seen.
					if (dt.existsAndIsNull("_error_message_")) {
						if (dt.existsAndNotNull("lb_field_rel_key") && !relKeySet.add(dt.getInt("lb_field_rel_key"))) {
							final String errorMessage = this.messageHelper.getAsFormat("common.record.multi.column.exists", new Object[] {this.checkHelper.getColumnNameAndValue(dt, new String[] { "lb_field_rel_key" })});
							dt.setString("_error_message_", errorMessage);
						}else {
							relKeySet.add(dt.getInt("lb_field_rel_key"));
						}
						// Names are compared lower-cased, so "Width" followed by "WIDTH" flags the
						// second row. When both key and name repeat, the name message overwrites
						// the key message.
						if (dt.existsAndNotEmpty("field_name") && !fieldNameSet.add(dt.getString("field_name").toLowerCase())) {
							final String errorMessage = this.messageHelper.getAsFormat("common.record.multi.column.exists", new Object[] {this.checkHelper.getColumnNameAndValue(dt, new String[] { "field_name" })});
							dt.setString("_error_message_", errorMessage);
						}else if (dt.existsAndNotEmpty("field_name")) {
							fieldNameSet.add(dt.getString("field_name").toLowerCase());
						}
					}
				}
			}
			// Runs after the error marks are set so that the rebuilt result reflects them.
			this.importHelper.rebuildResult(params, result);
		}
	}

	/**
	 * Looks for another detail row with the same type, the same lower-cased name and a different
	 * key, and throws a BusinessException naming the type and name; the caller must pass
	 * field_name already lower-cased.
	 */
	private void checkSameRow(final Params params) {
		final String querySameDataSql ="select bs_lb_field_rel_dt.lb_field_type_code,bs_lb_field_rel_dt.lb_field_rel_key,\nbs_lb_field_rel_dt.field_name from bs_lb_field_rel_dt where \nlb_field_type_code=:lb_field_type_code and lower(field_name)=:field_name and lb_field_rel_key<>:lb_field_rel_key";
		if (this.masterDaoHelper.hasData(querySameDataSql, params)) {
			final String message = this.messageHelper.getAsFormat("common.record.multi.column.exists", new Object[] { this.checkHelper.getColumnNameAndValue(params, new String[] { "lb_field_type_code", "field_name" }) });
			throw new BusinessException(message);
		}
	}

}
