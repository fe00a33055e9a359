/*
 * Validates a user row for the ims_user check. check reads check_type from params and applies each
 * rule whose flag is set to the loaded row: organization match, user type a, expiry against server
 * time, and presence or absence of super-user status. A null dataRow skips every rule. The first
 * failing rule throws a SystemException, so later rules are not evaluated.
 */
package com.renvevex.ims.system.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class ImsUserCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	private MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "ims_user";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// This rule runs only when params carries org_code. A row whose org_code differs or is
		// null fails, and the message is built from the user_code and org_code columns.
		if (CoreUtils.bitIsSet(checkType, 512L) && (dataRow != null) && params.exists("org_code")) {
			// 用户不属于指定组织，则抛出异常。
			if (!params.getString("org_code").equals(dataRow.getString("org_code"))) {
				throw new SystemException(checkHelper.getColumnStatNotOptMsg(dataRow, "user_code", "org_code"));
			}
		}

		// 用户类型必须为 a
		if (CoreUtils.bitIsSet(checkType, 1024L) && (dataRow != null)) {
			// This is an exact, case-sensitive match, so a null user_type fails.
			if (!"a".equals(dataRow.getString("user_type"))) {
				throw new SystemException(checkHelper.getColumnStatNotOptMsg(dataRow, "user_code", "user_type"));
			}
		}

		// 用户已过期时抛出异常
		if (CoreUtils.bitIsSet(checkType, 2048L) && (dataRow != null)) {
			// A missing or empty user_expire_date means no expiry under this rule. Otherwise the
			// user fails once server time reaches the expire date, and the equal moment already
			// throws.
			if (dataRow.existsAndNotEmpty("user_expire_date")) {
				if (DateTimeUtils.greaterEqual(masterDaoHelper.getServerDateTime(), dataRow.getDate("user_expire_date"))) {
					throw new SystemException(messageHelper.getAsFormat("sys.msg.0323", new Object[] {dataRow.getString("user_code")}));
				}
			}
		}

		// 不是超级用户时抛出异常
		if (CoreUtils.bitIsSet(checkType, 4096L) && (dataRow != null)) {
			// Flags 4096 and 8192 are not exact opposites. 4096 fails only on a missing or empty
			// value or n, while 8192 fails only on y, so a value such as x passes both.
			if (dataRow.notExistsOrIsEmpty("is_sup_user") || "n".equals(dataRow.getString("is_sup_user"))) {
				throw new SystemException(messageHelper.getAsFormat("sys.msg.0352", new Object[] {dataRow.getString("user_code")}));
			}
		}

		// 是超级用户时抛出异常
		if (CoreUtils.bitIsSet(checkType, 8192L) && (dataRow != null)) {
			if (dataRow.existsAndNotEmpty("is_sup_user") && "y".equals(dataRow.getString("is_sup_user"))) {
				throw new SystemException(messageHelper.getAsFormat("sys.msg.0353", new Object[] {dataRow.getString("user_code")}));
			}
		}

	}
}
