/*
 * Seeds three preset users into ims_user, keyed by user_code: admin, guest and system. This class
 * extends Dml directly rather than a module base class. The constructor takes a DbMetaContext,
 * which may be null, and uses it only to fill org_code. Each row is an INSERT ScriptParams passed
 * to add in order.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

@DbMetaData(priority=1)
public class ImsUserDml extends Dml {
	public ImsUserDml(final DbMetaContext dbMetaContext) {
		// The table name and key columns are set before any row is added.
		super("ims_user");
		// Rows are matched on user_code alone, so each preset user needs a distinct code.
		setKeyColumns(new String[]{"user_code"});

		ScriptParams dataRow = null;

		// admin
		dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setString("user_code", "admin");
		dataRow.setString("is_valid", "y");
		dataRow.setString("user_type", "a");
		dataRow.setString("user_name", "admin");
		// The password input is the user code concatenated with itself, read back from this row.
		// For that reason user_code must be set before this line, or getString would not return
		// the code. The encoded result is stored in pass.
		dataRow.setString("pass", CoreUtils.encodePassword(dataRow.getString("user_code") + dataRow.getString("user_code"), "PASSWORD_SALT_PLACEHOLDER"));
		dataRow.setString("locale_code", "zh_CN");
		// org_code is set only when both the context and its default org provider are non-null.
		// Otherwise the row carries no org_code value. getValue is called again for each row.
		if (dbMetaContext != null && dbMetaContext.getDefaultOrgCodeProvider() != null) {
			dataRow.setString("org_code", dbMetaContext.getDefaultOrgCodeProvider().getValue());
		}
		// admin is the only row that is both valid ("y") and an admin.
		dataRow.setString("is_admin", "y");
		dataRow.setString("is_preset", "y");
		add(dataRow);

		// guest
		dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setString("user_code", "guest");
		// guest is stored with is_valid "n" and is_admin "n".
		dataRow.setString("is_valid", "n");
		dataRow.setString("user_type", "a");
		dataRow.setString("user_name", "guest");
		dataRow.setString("pass", CoreUtils.encodePassword(dataRow.getString("user_code") + dataRow.getString("user_code"), "PASSWORD_SALT_PLACEHOLDER"));
		dataRow.setString("locale_code", "zh_CN");
		if (dbMetaContext != null && dbMetaContext.getDefaultOrgCodeProvider() != null) {
			dataRow.setString("org_code", dbMetaContext.getDefaultOrgCodeProvider().getValue());
		}
		dataRow.setString("is_admin", "n");
		dataRow.setString("is_preset", "y");
		add(dataRow);

		// system
		dataRow = new ScriptParams(ScriptType.INSERT);
		// The system user is the only one with user_type "s". It is marked as an admin but stored
		// with is_valid "n".
		dataRow.setString("user_code", "system");
		dataRow.setString("is_valid", "n");
		dataRow.setString("user_type", "s");
		dataRow.setString("user_name", "system");
		// The password is derived the same way: "system" concatenated with itself, then encoded
		// with the same fixed salt.
		dataRow.setString("pass", CoreUtils.encodePassword(dataRow.getString("user_code") + dataRow.getString("user_code"), "PASSWORD_SALT_PLACEHOLDER"));
		dataRow.setString("locale_code", "zh_CN");
		if (dbMetaContext != null && dbMetaContext.getDefaultOrgCodeProvider() != null) {
			dataRow.setString("org_code", dbMetaContext.getDefaultOrgCodeProvider().getValue());
		}
		dataRow.setString("is_admin", "y");
		dataRow.setString("is_preset", "y");
		add(dataRow);
	}
}
