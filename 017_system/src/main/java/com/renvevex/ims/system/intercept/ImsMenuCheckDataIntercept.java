/*
 * Validates a menu row for the ims_menu check. getSql loads the menu by menu_code together with
 * its name text for the current locale. check then applies each rule whose flag is set in
 * check_type to that loaded row. Every rule is skipped when dataRow is null. The first failing
 * rule throws a BusinessException with a formatted message, so later rules are not reached. The
 * favorite rule writes user_code into params before it runs a second lookup.
 */
package com.renvevex.ims.system.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class ImsMenuCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private RequestHelper requestHelper;
	@Autowired
	private GrantHelper grantHelper;

	@Override
	public String getModelCode() {
		return "ims_menu";
	}

	@Override
	public String getSql(final DataRow params) {
		String sql = "select ims_menu.*,\n"
				+ "ims_message.msg_value as menu_name\n"
				+ "from ims_menu\n"
				+ "left join ims_message on ims_menu.menu_name_key=ims_message.msg_key\n"
				+ "and ims_message.locale_code=:current_locale_code\n"
				+ "where ims_menu.menu_code=:menu_code";
		return sql;
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// check_type is read once. Each block below tests its own flag value in it through
		// CoreUtils.bitIsSet, so one call can enable several rules.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// 菜单与 self_menu_code 相同时抛出异常
		if (CoreUtils.bitIsSet(checkType, 512L) && (dataRow != null) && params.exists("self_menu_code")) {
			// The row's menu_code is the receiver of equals. It must therefore be non-null
			// whenever this flag is set and self_menu_code is supplied.
			if (dataRow.getString("menu_code").equals(params.getString("self_menu_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("sys.msg.0002", new Object[] { params.getString("self_menu_code"), dataRow.getString("menu_code") }));
			}
		}

		// 菜单类型必须为 m
		if (CoreUtils.bitIsSet(checkType, 2048L) && (dataRow != null) && dataRow.exists("menu_type")) {
			// Both type rules run only when the row has a menu_type column. If flags 2048 and 1024
			// are both set, no value can pass: m fails the i rule and i fails the m rule.
			if (!"m".equals(dataRow.getString("menu_type"))) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "menu_code", "menu_type"));
			}
		}

		// 菜单类型必须为 i
		if (CoreUtils.bitIsSet(checkType, 1024L) && (dataRow != null) && dataRow.exists("menu_type")) {
			if (!"i".equals(dataRow.getString("menu_type"))) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "menu_code", "menu_type"));
			}
		}

		// This is the same menu_code against self_menu_code match as the 512 rule, but it is
		// reported with sys.msg.0001 instead of sys.msg.0002.
		if (CoreUtils.bitIsSet(checkType, 4096L) && (dataRow != null) && params.exists("self_menu_code")) {
			if (dataRow.getString("menu_code").equals(params.getString("self_menu_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("sys.msg.0001", new Object[] { params.getString("self_menu_code"), dataRow.getString("menu_code") }));
			}
		}

		// is_web / is_cs 必须与菜单一致
		if (CoreUtils.bitIsSet(checkType, 8192L) && (dataRow != null)) {
			// is_web is compared before is_cs. For example, params is_web n against row is_web y
			// throws sys.msg.0003, and is_cs is never examined. is_cs is checked only when is_web
			// is absent from params or matches. The row's value picks the message: y gives 0003 or
			// 0007, anything else gives 0004 or 0008.
			if (params.exists("is_web") && (!params.getString("is_web").equals(dataRow.getString("is_web")))) {
				if ("y".equals(dataRow.getString("is_web"))) {
					throw new BusinessException(messageHelper.getAsFormat("sys.msg.0003", new Object[] { dataRow.getString("menu_code") }));
				}
				else {
					throw new BusinessException(messageHelper.getAsFormat("sys.msg.0004", new Object[] { dataRow.getString("menu_code") }));
				}
			}
			else if (params.exists("is_cs") && (!params.getString("is_cs").equals(dataRow.getString("is_cs")))) {
				if ("y".equals(dataRow.getString("is_cs"))) {
					throw new BusinessException(messageHelper.getAsFormat("sys.msg.0007", new Object[] { dataRow.getString("menu_code") }));
				}
				else {
					throw new BusinessException(messageHelper.getAsFormat("sys.msg.0008", new Object[] { dataRow.getString("menu_code") }));
				}
			}
		}

		// 当前用户已收藏该菜单时抛出异常
		if (CoreUtils.bitIsSet(checkType, 16384L) && (dataRow != null)) {
			// The current user's code is added to the same params object, so the ims_favorite
			// lookup sees menu_code and every other key the caller passed. user_code stays set on
			// params after check returns.
			String userCode = requestHelper.getUser().getUserCode();
			params.setString("user_code", userCode);
			DataRow favoriteRow = checkHelper.checkData("ims_favorite", params, 0L);
			// Finding a favorite row is the failure case. A null result lets check continue.
			if (favoriteRow != null) {
				throw new BusinessException(messageHelper.getAsFormat("sys.msg.0312", new Object[] { params.getString("menu_code") }));
			}
		}

		// 菜单所属系统不可用或未授权时抛出异常
		if (CoreUtils.bitIsSet(checkType, 32768L) && (dataRow != null)) {
			grantHelper.availableSystems();
			// The system test runs before the authorization test. Both failures use sys.msg.0313
			// with menu_code from params, so the message does not show which test failed.
			if (!grantHelper.availableSystems().contains(dataRow.getString("system_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("sys.msg.0313", new Object[] { params.getString("menu_code") }));
			}
			boolean isAuthorized = grantHelper.isAuthorized(dataRow);
			if (!isAuthorized) {
				throw new BusinessException(messageHelper.getAsFormat("sys.msg.0313", new Object[] { params.getString("menu_code") }));
			}
		}
	}
}
