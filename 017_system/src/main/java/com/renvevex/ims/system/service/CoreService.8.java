package com.renvevex.ims.system.service;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.intercept.AuthenticationIntercept;
import com.renvevex.ims.fa.web.token.TokenHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;
import com.renvevex.ims.fa.web.util.PasswordHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoreService extends BaseService {

	@Autowired
	private TokenHelper tokenHelper;

	@Autowired
	private UserCacheHelper userCacheHelper;

	@Autowired
	private PasswordHelper passwordHelper;

	@Autowired
	private EventHelper eventHelper;

	@Autowired
	private ParamHelper paramHelper;

	@Autowired
	private ClientMonitorHelper clientMonitorHelper;

	@Autowired
	private CheckBridgeHelper checkBridgeHelper;

	@Autowired(required = false)
	private AuthenticationIntercept authenticationIntercept;

	/*
	 * Checks the user and password, applies the login-failure lock rules,
	 * fills the result row with the user's details, issues tokens and
	 * builds the expiry and version notices.
	 */
	private DataRow authenticationPass(final DataRow params) {
		checkHelper.checkParams(params, new String[] { "user_code", "locale_code" }, 1 << 1 | 1);
		requestHelper.setAttribute("_locale_", params.getString("locale_code"));
		int errorCode = params.exists("temp_check") && "y".equals(params.getString("temp_check")) ? 5000 : 2020;
		boolean isWriteLog = params.exists("login") && "y".equals(params.getString("login"));

		DataRow result = DataRowImpl.create();

		if (authenticationIntercept != null && isWriteLog) {
			CoreUtils.checkCustomInterfaceCall(() -> authenticationIntercept.before(params));
		}

		if ("system".equals(params.getString("user_code"))) {
			SystemException exception = new SystemException(errorCode,
					messageHelper.getAsFormatSpec("sys.msg.0464", requestHelper.getLocaleCode(), params.getString("user_code")));
			exception.setSupportLog(false);
			throw exception;
		}

		Params event = Params.create();
		event.setString("user_code", params.getString("user_code"));
		event.setString("event_type", "ims_user");
		eventHelper.post(event);

		userCacheHelper.reset(params.getString("user_code"));
		UserDto userDto = null;
		try {
			userDto = userCacheHelper.getUser(params.getString("user_code"));
		} catch (CheckException ex) {
			SystemException exception = new SystemException(errorCode,
					messageHelper.getSpec("sys.msg.0386", requestHelper.getLocaleCode()));
			exception.setSupportLog(false);
			throw exception;
		}

		long conLoginFailCount = paramHelper.getLong("con_login_fail_count");
		long conLoginFailTimes = paramHelper.getLong("con_login_fail_times");
		if (conLoginFailCount > 0 && conLoginFailTimes > 0 && userDto.getLoginLockTime() != null) {
			Date currentDate = masterDaoHelper.getServerDateTime();
			if (DateTimeUtils.greater(currentDate, userDto.getLoginLockTime())) {
				long remTimes = DateTimeUtils.betweenSecond(userDto.getLoginLockTime(), currentDate);
				if (remTimes < conLoginFailTimes) {
					SystemException exception = new SystemException(messageHelper.getAsFormat("sys.msg.0391", conLoginFailTimes - remTimes));
					exception.setSupportLog(false);
					throw exception;
				}
			}
		}

		if (params.existsAndNotEmpty("pass")
				&& !passwordHelper.matches(userDto.getUserCode() + CoreUtils.base64ToString(params.getString("pass")), userDto.getPass())) {
			if (conLoginFailCount > 0 && conLoginFailTimes > 0) {
				final String sql = "update ims_user set login_fail_count=:login_fail_count,login_lock_time=:login_lock_time\n" +
						"where user_code=:user_code";
				DataRow upParams = DataRowImpl.create();
				upParams.setString("user_code", userDto.getUserCode());
				upParams.setInt("login_fail_count", userDto.getLoginFailCount() + 1);
				if (upParams.getLong("login_fail_count") > conLoginFailCount) {
					upParams.setInt("login_fail_count", 1);
				}
				upParams.setObject("login_lock_time", null);
				if (upParams.getLong("login_fail_count") >= conLoginFailCount) {
					upParams.setObject("login_lock_time", masterDaoHelper.getServerDateTime());
				}
				masterDaoHelper.update(sql, upParams);

				long i = conLoginFailCount - upParams.getLong("login_fail_count");
				if (i > 0) {
					SystemException exception = new SystemException(errorCode,
							messageHelper.getAsFormatSpec("sys.msg.0392", requestHelper.getLocaleCode(), i));
					exception.setSupportLog(false);
					throw exception;
				} else {
					SystemException exception = new SystemException(errorCode,
							messageHelper.getAsFormatSpec("sys.msg.0393", requestHelper.getLocaleCode(), conLoginFailTimes));
					exception.setSupportLog(false);
					throw exception;
				}
			} else {
				SystemException exception = new SystemException(errorCode,
						messageHelper.getSpec("sys.msg.0386", requestHelper.getLocaleCode()));
				exception.setSupportLog(false);
				throw exception;
			}
		}

		result.setString("user_code", userDto.getUserCode());
		result.setString("is_valid", userDto.isValid() ? "y" : "n");
		result.setString("user_type", userDto.getUserType());
		result.setString("user_name", userDto.getUserName());
		result.setString("time_zone", requestHelper.getTimeZone() != null ? requestHelper.getTimeZone().getID() : "");
		result.setString("is_sup_user", userDto.isSupUser() ? "y" : "n");
		result.setString("address", userDto.getAddress());
		result.setDate("pass_updated_date", userDto.getPassUpdatedDate());
		result.setString("locale_code", params.getString("locale_code"));
		result.setString("phone", userDto.getPhone());
		result.setString("mobile", userDto.getMobile());
		result.setString("weixin", userDto.getWeiXin());
		result.setString("qq", userDto.getQq());
		result.setString("email", userDto.getEmail());
		result.setDate("user_expire_date", userDto.getUserExpireDate());
		result.setDate("pass_expire_date", userDto.getPassExpireDate());
		result.setString("dept_code", userDto.getDeptCode());
		result.setString("dept_name", userDto.getDeptName());
		result.setString("org_code", userDto.getOrgCode());
		result.setString("org_name", userDto.getOrgName());
		result.setBytes("logo", userDto.getLogo());
		result.setBytes("user_signet", userDto.getUserSignet());
		result.setString("date_format", userDto.getDateFormat());
		result.setString("time_format", userDto.getTimeFormat());
		result.setString("remark", userDto.getRemark());
		result.setString("is_admin", userDto.isAdmin() ? "y" : "n");

		Date currentDate = masterDaoHelper.getServerDateTime();

		if (userDto.getUserExpireDate() != null && DateTimeUtils.greater(currentDate, userDto.getUserExpireDate())) {
			SystemException exception = new SystemException(messageHelper.getAsFormat("sys.msg.0295", userDto.getUserCode()));
			exception.setSupportLog(false);
			throw exception;
		}

		if (userDto.getPassExpireDate() != null && DateTimeUtils.greater(currentDate, userDto.getPassExpireDate())) {
			SystemException exception = new SystemException(messageHelper.getAsFormat("sys.msg.0296", userDto.getUserCode()));
			throw exception;
		}

		requestHelper.getClientType();
		if (!"o".equals(requestHelper.getClientType()) && "s".equals(result.getString("user_type"))) {
			SystemException exception = new SystemException(checkHelper.getColumnStatNotOptMsg(result, "user_code", "user_type"));
			exception.setSupportLog(false);
			throw exception;
		}

		DataRow dataRow = new DataRowImpl();
		dataRow.setString("user_code", result.getString("user_code"));
		dataRow.setString("client_type", requestHelper.getClientType());
		dataRow.setString("user_name", result.getString("user_name"));
		dataRow.setString("locale_code", result.getString("locale_code"));
		dataRow.setInt("type", 1);
		result.setString("access_token", tokenHelper.getAccessToken(dataRow));

		dataRow.setInt("type", 2);
		result.setString("refresh_token", tokenHelper.getRefreshToken(dataRow));

		String authType = CurrencyMapUtils.getString(grantHelper.getRawMap(), "authType");
		StringBuilder resultBuilder = new StringBuilder();
		if (grantHelper.getStatus() == 1) {
			resultBuilder.append(messageHelper.get("sys.msg.0297") + "\n");
		} else if (grantHelper.getStatus() == 2) {
			resultBuilder.append(messageHelper.get("sys.msg.0364") + "\n");
		} else {
			if ("d".equals(authType)) {
				int clientCount, maxValue = CurrencyMapUtils.getInt(grantHelper.getRawMap(), "maxUsers");
				clientCount = clientMonitorHelper.getClientCount(DataRowImpl.create());
				if (clientCount >= maxValue && !"admin".equals(params.getString("user_code"))) {
					SystemException exception = new SystemException(messageHelper.getAsFormat("sys.msg.0365", maxValue));
					exception.setSupportLog(false);
					throw exception;
				}
			}
			Object grantObject = checkBridgeHelper.getObject("grantObject");
			if (grantObject != null) {
				String message = grantHelper.getGrantMsg(grantObject);
				if (StringUtils.isNotEmpty(message)) {
					resultBuilder.append(message + "\n");
				}
			}
			Date minExpireTime = grantHelper.getMinExpireTime();
			if (DateTimeUtils.greater(currentDate, minExpireTime)) {
				resultBuilder.append(messageHelper.get("sys.msg.0366") + "\n");
			} else {
				Date tempDate = DateTimeUtils.addDays(currentDate, paramHelper.getInt("sys_expiration_rem_days") + 1);
				if (DateTimeUtils.greaterEqual(tempDate, minExpireTime)) {
					int day = DateTimeUtils.daysBetween(currentDate, minExpireTime);
					if (day == 0) {
						resultBuilder.append(messageHelper.get("sys.msg.0299") + "\n");
					} else {
						resultBuilder.append(messageHelper.getAsFormat("sys.msg.0298", day) + "\n");
					}
				}
			}
		}

		if (userDto.getUserExpireDate() != null) {
			Date tempDate = DateTimeUtils.addDays(currentDate, paramHelper.getInt("user_expiration_rem_days") + 1);
			if (DateTimeUtils.greaterEqual(tempDate, userDto.getUserExpireDate())) {
				int day = DateTimeUtils.daysBetween(userDto.getUserExpireDate(), currentDate);
				if (day == 0) {
					resultBuilder.append(messageHelper.getAsFormat("sys.msg.0300", userDto.getUserCode()) + "\n");
				} else {
					resultBuilder.append(messageHelper.getAsFormat("sys.msg.0301", userDto.getUserCode(), day) + "\n");
				}
			}
		}

		if (userDto.getPassExpireDate() != null) {
			Date tempDate = DateTimeUtils.addDays(currentDate, paramHelper.getInt("user_expiration_rem_days") + 1);
			if (DateTimeUtils.greaterEqual(tempDate, userDto.getPassExpireDate())) {
				int day = DateTimeUtils.daysBetween(userDto.getPassExpireDate(), currentDate);
				if (day == 0) {
					resultBuilder.append(messageHelper.getAsFormat("sys.msg.0302", userDto.getUserCode()) + "\n");
				} else {
					resultBuilder.append(messageHelper.getAsFormat("sys.msg.0303", userDto.getUserCode(), day) + "\n");
				}
			}
		}

		if (params.existsAndNotEmpty("platform_version") && !"6.5.7".equals(params.getString("platform_version"))
				&& !"c".equals(requestHelper.getClientType())) {
			resultBuilder.append(messageHelper.getAsFormat("sys.msg.0505", params.getString("platform_version"), "6.5.7") + "\n");
		}

		result.setString("result_message", resultBuilder.toString());

		result.setString("client_name", requestHelper.getClientType() + uuidHelper.next());
		result.setDate("startup_date", masterDaoHelper.getServerDateTime());

		if (userDto.getLoginFailCount() > 0 || userDto.getLoginLockTime() != null) {
			final String sql = "update ims_user set login_fail_count=0,login_lock_time=null where user_code=:user_code";
			DataRow upParams = DataRowImpl.create();
			upParams.setString("user_code", userDto.getUserCode());
			masterDaoHelper.update(sql, upParams);
		}
		if (isWriteLog) {
			dataRow.clear();
			dataRow.setDate("log_time", currentDate);
			dataRow.setString("log_type", "g");
			dataRow.setString("doc_code", result.getString("user_code"));
			dataRow.setString("user_code", result.getString("user_code"));
			dataRow.setObject("created_by", dataRow.getObject("user_code"));
			dataRow.setObject("created_date", dataRow.getObject("log_time"));
			dataRow.setObject("updated_by", dataRow.getObject("user_code"));
			dataRow.setObject("updated_date", dataRow.getObject("log_time"));
			masterDaoHelper.insertImsLog(dataRow);
		}

		if (authenticationIntercept != null && isWriteLog) {
			CoreUtils.checkCustomInterfaceCall(() -> authenticationIntercept.after(params, result));
		}

		return result;
	}

	static class SelectorUtils {

		public static SelectorColumnMap getSelectorColumnMap(final String listColumn) {
			SelectorColumnMap result = new SelectorColumnMap(new HashMap<>(16));
			String[] columnCodes = listColumn.toLowerCase().split(",");
			for (String columnCode : columnCodes) {
				if (StringUtils.isNotEmpty(columnCode.trim())) {
					String trColumnCode = columnCode.trim();
					if (trColumnCode.indexOf(" as ") != -1) {
						String[] cols = trColumnCode.split(" as ");
						if (cols.length > 1) {
							trColumnCode = cols[1].trim();
						}
					}
					result.getMap().put(CoreUtils.getSuffixColumnCode(trColumnCode), trColumnCode);
					String tableName = CoreUtils.getPrefixTableName(trColumnCode);
					if (StringUtils.isNotEmpty(tableName) && !result.getTableNames().contains(tableName)) {
						result.getTableNames().add(tableName);
					}
				}
			}
			return result;
		}

	}

	static class SelectorColumnMap {

		private final Map<String, String> map;

		private final List<String> tableNames = new ArrayList<>(16);

		public SelectorColumnMap(final Map<String, String> map) {
			this.map = map;
		}

		public Map<String, String> getMap() {
			return map;
		}

		public List<String> getTableNames() {
			return tableNames;
		}

	}

}
