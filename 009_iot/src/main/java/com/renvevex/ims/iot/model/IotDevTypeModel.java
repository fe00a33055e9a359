/*
 * Defines the data model for device types, whose display name is kept in the localized message
 * table rather than in the device-type row itself. Reads left-join that message in the current
 * locale and add the creator and updater names, and the message rows are also attached as a
 * sub-model keyed by dev_type_name_key. On an imported insert, beforeUpdateRow derives the name
 * key from the type code, deletes any message already stored for that key and locale, and inserts
 * a new one holding the supplied name.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("iot/iotDevType")
public class IotDevTypeModel extends MasterDataModel {

	/**
	 * Joined to dev_type_code to build the message key, e.g. code "gw01" gives
	 * "dev_type_name_key.gw01".
	 */
	private static final String DEV_TYPE_NAME_KEY_PREFIX = "dev_type_name_key.";

	public IotDevTypeModel() {
		setModelCode("iot_dev_type");
		// Because the message join is a left join limited to :current_locale_code, a type with no
		// message in that locale still appears, with a null dev_type_name.
		setBaseSelectSql("select iot_dev_type.*,\n" + "ims_message.msg_value as dev_type_name,\n"
				+ "vi_created_name.created_name,\n" + "vi_updated_name.updated_name\n"
				+ "from iot_dev_type\n" + "left join ims_message on iot_dev_type.dev_type_name_key = ims_message.msg_key\n"
				+ "and ims_message.locale_code = :current_locale_code\n"
				+ "left join vi_created_name on iot_dev_type.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on iot_dev_type.updated_by=vi_updated_name.user_code\n");
		setCheckOrgAuthority("n");

		addVerificationRule(new DeleteReferenceVerificationRule("iot_dev_model"));

		SubDataModel messageModel = new SubDataModel("ims_message");
		messageModel.setBaseSelectSql("select * from ims_message where msg_key=:dev_type_name_key");
		// Defaults for new message rows; beforeUpdateRow writes the same four flag values by hand,
		// so the two places should stay in step.
		messageModel.setDefaultValueProvider((values) -> {
			values.setString("is_valid", "y");
			values.setString("is_preset", "n");
			values.setString("is_modified", "y");
			values.setString("msg_type", "v");
		});
		add(messageModel);
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {

		// Runs only for inserts on this model itself, not its sub-models, and only when the row
		// carries the _import_type_ column; other inserts get no derived key here.
		if (event.getModel() == this && "insert".equals(event.getUpdateType())
				&& event.getCurrentRow().exists("_import_type_")) {

			// The key is overwritten from the code, so any name key sent in the imported row is
			// discarded.
			event.getCurrentRow().setString("dev_type_name_key",
					DEV_TYPE_NAME_KEY_PREFIX + event.getCurrentRow().getString("dev_type_code"));

			DataRow params = new DataRowImpl();
			params.setString("msg_key", event.getCurrentRow().getString("dev_type_name_key"));
			params.setString("locale_code", this.requestHelper.getLocaleCode());

			// Looks up a message with this key and locale; null means none exists yet.
			DataRow selectRow = this.checkHelper.checkData("ims_message", params, 0L);

			// Removing the existing row first means re-importing the same code replaces its name
			// instead of adding a second message for the same key and locale; the delete
			// parameters use old_-prefixed names.
			if (selectRow != null) {
				params.clear();
				params.setObject("old_msg_key", event.getCurrentRow().getObject("dev_type_name_key"));
				params.setObject("old_locale_code", selectRow.getObject("locale_code"));
				this.masterDaoHelper.deleteTable("ims_message", params);
			}

			// Built by hand rather than through the sub-model, so the name is stored only under
			// the current request's locale.
			DataRow msgRow = new DataRowImpl();
			msgRow.setString("msg_key", event.getCurrentRow().getString("dev_type_name_key"));
			msgRow.setString("msg_value", event.getCurrentRow().getString("dev_type_name"));
			msgRow.setString("locale_code", this.requestHelper.getLocaleCode());
			msgRow.setString("is_valid", "y");
			msgRow.setString("is_preset", "n");
			msgRow.setString("is_modified", "y");
			msgRow.setString("msg_type", "v");

			this.masterDaoHelper.insertTable("ims_message", msgRow);
		}
	}

}
