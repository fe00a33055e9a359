/*
 * Validates a system row for the ims_system check. getSql loads the row by system_code with its
 * name text for the current locale. When flag 512 is set in check_type, check rejects a row whose
 * system_code is not among the systems GrantHelper reports as available. A null dataRow skips the
 * rule entirely.
 */
package com.renvevex.ims.system.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class ImsSystemCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private GrantHelper grantHelper;
	@Autowired
	private MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "ims_system";
	}

	@Override
	public String getSql(final DataRow params) {
		// The left join keeps the system row even without message text in the current locale.
		// system_name is then null.
		String sql = "select ims_system.*,\n"
				+ "ims_message.msg_value as system_name\n"
				+ "from ims_system\n"
				+ "left join ims_message on ims_system.system_name_key=ims_message.msg_key\n"
				+ "and ims_message.locale_code=:current_locale_code\n"
				+ "where ims_system.system_code=:system_code";
		return sql;
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// 系统不在可用系统列表中时抛出异常
		if (CoreUtils.bitIsSet(checkType, 512L) && (dataRow != null)) {
			grantHelper.availableSystems();
			// Membership is tested with the loaded row's system_code. The error message, however,
			// is formatted with system_code taken from params.
			if (!grantHelper.availableSystems().contains(dataRow.getString("system_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("sys.msg.0314", new Object[] { params.getString("system_code") }));
			}
		}
	}
}
