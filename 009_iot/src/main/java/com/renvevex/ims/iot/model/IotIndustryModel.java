/*
 * Defines the data model for industries, storing each industry's display name as a localized
 * message instead of in the industry row. Selects join that message in the current locale plus
 * creator and updater names, and expose the message rows as a sub-model matched on
 * industry_name_key. When an imported row is inserted, beforeUpdateRow builds the name key from
 * the industry code, deletes any message already present for that key and locale, then inserts a
 * message carrying the imported name.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("iot/iotIndustry")
public class IotIndustryModel extends MasterDataModel {

	/**
	 * Prefixed to industry_code to form the key; code "agri" becomes "industry_name_key.agri".
	 */
	private static final String INDUSTRY_NAME_KEY_PREFIX = "industry_name_key.";

	public IotIndustryModel() {
		setModelCode("iot_industry");
		// The locale-filtered left join keeps industries lacking a translation in the list, with
		// industry_name null.
		setBaseSelectSql("select iot_industry.*,\n" + "ims_message.msg_value as industry_name,\n"
				+ "vi_created_name.created_name,\n" + "vi_updated_name.updated_name\n"
				+ "from iot_industry\n"
				+ "left join ims_message on iot_industry.industry_name_key = ims_message.msg_key\n"
				+ "and ims_message.locale_code = :current_locale_code\n"
				+ "left join vi_created_name on iot_industry.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on iot_industry.updated_by=vi_updated_name.user_code\n");
		setCheckOrgAuthority("n");

		SubDataModel messageModel = new SubDataModel("ims_message");
		messageModel.setBaseSelectSql("select * from ims_message where msg_key=:industry_name_key");
		// Flag values filled into new message rows; they match the ones set by hand in
		// beforeUpdateRow.
		messageModel.setDefaultValueProvider((values) -> {
			values.setString("is_valid", "y");
			values.setString("is_preset", "n");
			values.setString("is_modified", "y");
			values.setString("msg_type", "v");
		});
		add(messageModel);

		addVerificationRule(new DeleteReferenceVerificationRule("iot_dev_model"));
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {

		// Applies only to inserts on this model (not sub-models) whose row has the _import_type_
		// column.
		if (event.getModel() == this && "insert".equals(event.getUpdateType())
				&& event.getCurrentRow().exists("_import_type_")) {

			// Replaces whatever key the imported row brought with one derived from its code.
			event.getCurrentRow().setString("industry_name_key",
					INDUSTRY_NAME_KEY_PREFIX + event.getCurrentRow().getString("industry_code"));

			DataRow params = new DataRowImpl();
			params.setString("msg_key", event.getCurrentRow().getString("industry_name_key"));
			params.setString("locale_code", this.requestHelper.getLocaleCode());

			// A non-null result means a message for this key already exists in the current locale.
			DataRow selectRow = this.checkHelper.checkData("ims_message", params, 0L);

			// Deleting before inserting keeps repeated imports of one code from piling up
			// duplicate messages for the same key and locale.
			if (selectRow != null) {
				params.clear();
				params.setObject("old_msg_key", event.getCurrentRow().getObject("industry_name_key"));
				params.setObject("old_locale_code", selectRow.getObject("locale_code"));
				this.masterDaoHelper.deleteTable("ims_message", params);
			}

			// The imported industry_name becomes the message value, saved only for the request's
			// current locale.
			DataRow msgRow = new DataRowImpl();
			msgRow.setString("msg_key", event.getCurrentRow().getString("industry_name_key"));
			msgRow.setString("msg_value", event.getCurrentRow().getString("industry_name"));
			msgRow.setString("locale_code", this.requestHelper.getLocaleCode());
			msgRow.setString("is_valid", "y");
			msgRow.setString("is_preset", "n");
			msgRow.setString("is_modified", "y");
			msgRow.setString("msg_type", "v");

			this.masterDaoHelper.insertTable("ims_message", msgRow);
		}
	}

}
