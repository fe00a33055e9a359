/*
 * Seeds integrate_user with one valid account whose code and name are both integrate, keyed on
 * user_code and queued through the local add overload.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

@DbMetaData
public class IntegrateUserDml extends Dml {

    public IntegrateUserDml() {
        super("integrate_user");

        setKeyColumns(new String[] { "user_code" });

        add("integrate", "integrate");
    }

	/**
	 * Builds one INSERT row, fills the password column from CoreUtils.encodePassword, sets
	 * is_valid to "y", and returns the inherited add's result.
	 */
	public ScriptParams add(String userCode, String userName) {
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setObject("user_code", userCode);
		dataRow.setObject("user_name", userName);
		dataRow.setObject("user_password", CoreUtils.encodePassword("", "<PASSWORD_SALT>"));
		dataRow.setObject("is_valid", "y");
		return super.add(dataRow);
	}

}
