/*
 * Obtains and caches DingTalk access tokens per app key and uses them to look up users by mobile
 * and to send text work messages. getAccessToken reads the bs_ding_token row for the key and
 * checks it against the database server clock. It calls the gettoken endpoint only when the row is
 * missing or expired, and bsDingService then inserts or updates that row. Every HTTP call goes
 * through dingTalkDoGet or dingTalkDoPost, which parse the JSON reply into a case-sensitive
 * DataRow and pass it to dingRespCommonDeal, which throws BusinessException on any non-"0" errcode
 * and, for a token-expiry sub_code, first stores a fresh token so that a repeated call can
 * succeed.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DingTalkHelper {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ParamHelper paramHelper;

	@Autowired
	private RestTemplateHelper restTemplateHelper;

	@Autowired
	private MasterDaoHelper masterDaoHelper;

	@Autowired
	private CheckHelper checkHelper;

	@Autowired
	private BsDingService bsDingService;

	@Autowired
	private MessageHelper messageHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Keys read from the gettoken reply; the token is stored together with its expires_in value
	 * through bsDingService.
	 */
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";

	/**
	 * errcode value that dingRespCommonDeal accepts; a reply with any other non-empty errcode
	 * throws.
	 */
	public static final String SUCCESS = "0";

	/**
	 * Token超时错误码
	 */
	public static final String ACCESS_TOKEN_OVERTIME = "42001";

	/**
	 * Together with ACCESS_TOKEN_OVERTIME, the sub_code on which dingRespCommonDeal refreshes the
	 * stored token before throwing.
	 */
	public static final String ACCESS_TOKEN_INVALID = "40014";

	/**
	 * 获取 Access token
	 * @param appKey
	 * @param appSecret
	 * @return
	 */
	public String getAccessToken(String appKey, String appSecret) {
		// 取当前时间，取数据库服务器时间
		Date now = masterDaoHelper.getServerDateTime();
		// 根据appKey取有效的token
		//bs_ding_token
		DataRow dingParam = DataRowImpl.create();
		// The lookup filters on app_key only, so every caller passing the same key shares one
		// stored token, whatever secret it passes.
		dingParam.setString("app_key", appKey);
		DataRow dingTokenRow = checkHelper.checkData("bs_ding_token", dingParam, 0);
		// 如果token为空或已过期
		String accessToken = null;
		// No row yet: fetch from DingTalk and insert; an error reply throws inside
		// requestAccessToken before anything is saved.
		if (dingTokenRow == null) {
			// 取新的accessToken
			DataRow tokenMap = requestAccessToken(appKey, appSecret);
			accessToken = tokenMap.getString(ACCESS_TOKEN);
			BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);
			// 保存
			bsDingService.insertDingToken(appKey, accessToken, expiresIn);
		} else if (now.after(dingTokenRow.getDate("expire_date"))) {// 过期
			// 取新的accessToken
			DataRow tokenMap = requestAccessToken(appKey, appSecret);
			// Reached only when the server time is strictly after expire_date; a token whose
			// expire_date equals now is still returned from the row. The existing row is updated
			// in place rather than a second row being added.
			accessToken = tokenMap.getString(ACCESS_TOKEN);
			BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);
			// 保存
			bsDingService.updateDingToken(dingTokenRow, accessToken, expiresIn);
		} else {
			// Still valid: no HTTP call is made and the stored string is returned as is.
			accessToken = dingTokenRow.getString("access_token");
		}
		return accessToken;
	}

	/**
	 * 刷新 Access token
	 * @param appKey
	 * @param appSecret
	 * @return
	 */
	public DataRow refreshAccessToken(String appKey, String appSecret) {
		// 重新取得
		DataRow tokenMap = requestAccessToken(appKey, appSecret);
		// The token is requested before the row is read, so a failed request throws and leaves
		// bs_ding_token untouched.
		String accessToken = tokenMap.getString(ACCESS_TOKEN);
		BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);

		DataRow dingParam = DataRowImpl.create();
		dingParam.setString("app_key", appKey);
		// 根据appKey取bs_ding_token
		DataRow dingTokenRow = checkHelper.checkData("bs_ding_token", dingParam, 0);
		// Same insert-or-update choice as getAccessToken but with no expiry check, so even a
		// still-valid stored token is overwritten.
		if (dingTokenRow == null) {
			// 新增
			bsDingService.insertDingToken(appKey, accessToken, expiresIn);
		} else {
			// 更新
			bsDingService.updateDingToken(dingTokenRow, accessToken, expiresIn);
		}
		// Returns the whole gettoken reply, not just the token string.
		return tokenMap;
	}

	/**
	 * 请求Access token
	 * @param appKey
	 * @param appSecret
	 * @return
	 */
	private DataRow requestAccessToken(String appKey, String appSecret) {
		String url = "https://oapi.dingtalk.com/gettoken?appkey=%s&appsecret=%s";
		// With key k and secret s this yields ...gettoken?appkey=k&appsecret=s, which maskSecrets
		// logs as ...appkey=k&appsecret=***.
		url = String.format(url, appKey, appSecret);
		// An empty appParam makes dingRespCommonDeal throw instead of refreshing when gettoken
		// itself reports an expired token, which keeps the refresh from calling back into itself.
		DataRow appParam = CaseSensitiveDataRowImpl.create();
		// 调用请求
		DataRow respResult = dingTalkDoGet(url, appParam);
		return respResult;
	}

	/**
	 * 获取用户id
	 * @param appKey
	 * @param appSecret
	 * @param mobile
	 * @return
	 */
	public DataRow getUserByMobile(String appKey, String appSecret, String mobile) {
		// May itself call gettoken and write bs_ding_token before the lookup request is sent.
		String accessToken = getAccessToken(appKey, appSecret);
		String url = "https://oapi.dingtalk.com/topapi/v2/user/getbymobile?access_token=%s";
		url = String.format(url, accessToken);
		DataRow dataRow = CaseSensitiveDataRowImpl.create();
		// The request body is {"mobile": ...}.
		dataRow.setString("mobile", mobile);
		String reqJsonStr = CoreUtils.objectToJson(dataRow);
		DataRow appParam = CaseSensitiveDataRowImpl.create();
		// app_key and app_secret are passed along so that a token-expiry reply can trigger
		// refreshAccessToken.
		appParam.setString("app_key", appKey);
		appParam.setString("app_secret", appSecret);
		DataRow respResult = dingTalkDoPost(url, reqJsonStr, appParam);
		return respResult;
	}

	/**
	 * 发送工作消息-文本消息
	 * @param params
	 * @return
	 */
	public DataRow sendTextMsg(DataRow params) {
		checkHelper.checkDataRow(params,new String[]{"app_key","app_secret","agent_id"},3);
		checkHelper.checkParams(params, new String[]{"userid_list","content"}, 3);
		String appKey = params.getString("app_key");
		String appSecret = params.getString("app_secret");
		String accessToken = getAccessToken(appKey, appSecret);
		String url = "https://oapi.dingtalk.com/topapi/message/corpconversation/asyncsend_v2?access_token=%s";
		url = String.format(url, accessToken);
		// Builds {"agent_id", "userid_list", "to_all_user": false, "msg": {"msgtype": "text",
		// "text": {"content": ...}}} and posts it as JSON.
		DataRow sendParams = CaseSensitiveDataRowImpl.create();
		sendParams.setString("agent_id", params.getString("agent_id"));
		sendParams.setString("userid_list", params.getString("userid_list"));
		// Fixed to false so the message goes only to the ids in userid_list.
		sendParams.setObject("to_all_user", false);
		DataRow msgRow = CaseSensitiveDataRowImpl.create();
		msgRow.setString("msgtype", "text");
		DataRow contentRow = CaseSensitiveDataRowImpl.create();
		contentRow.setString("content", params.getString("content"));
		msgRow.setObject("text",contentRow);
		sendParams.setObject("msg",msgRow);
		String reqJsonStr = CoreUtils.objectToJson(sendParams);
		DataRow appParam = CaseSensitiveDataRowImpl.create();
		appParam.setString("app_key", appKey);
		appParam.setString("app_secret", appSecret);
		DataRow respResult = dingTalkDoPost(url, reqJsonStr, appParam);
		return respResult;
	}

	/**
	 * 发送工作消息（钉钉版本）
	 * @param params
	 * @return
	 */
	public DataRow send(DataRow params) {
		// Only org code, user code and text come from the caller; app key, secret, agent and
		// DingTalk user id are all looked up below.
		checkHelper.checkParams(params, new String[] { "aorg_code", "auser_code", "acontext" }, 3);
		String orgCode = params.getString("aorg_code");
		String userCode = params.getString("auser_code");
		String context = params.getString("acontext");


		DataRow orgParam = DataRowImpl.create();
		orgParam.setString("org_code", params.getString("aorg_code"));
		// The org row supplies ding_app_key, which selects the DingTalk app used for this message.
		DataRow orgRow = checkHelper.checkData("ims_org", orgParam, 9);
		// 验证企业的钉钉app_key是否设置
		if (orgRow.notExistsOrIsEmpty("ding_app_key")) {
			String errMsg = messageHelper.getAsFormat("bs.msg.2471", new Object[] { orgCode });
			throw new BusinessException(errMsg);
		}

		String appKey = orgRow.getString("ding_app_key");
		DataRow bsDingRow = DataRowImpl.create();
		bsDingRow.setString("app_key", appKey);
		// The bs_ding row for that key supplies the secret, the agent_id and the ding_name used in
		// the error below.
		bsDingRow = checkHelper.checkData("bs_ding", bsDingRow, 9);
		String appSecret = bsDingRow.getString("app_secret");
		// 验证发送对象的钉钉号
		DataRow bsDingUserRow = DataRowImpl.create();
		bsDingUserRow.setString("app_key", appKey);
		bsDingUserRow.setString("user_code", userCode);

		// Maps the internal user_code to a DingTalk user id for this app key; a user registered
		// only under another key is not found.
		String sql = "select a.ding_user_id from bs_ding_user a where a.app_key=:app_key and a.user_code=:user_code ";
		bsDingUserRow = masterDaoHelper.selectOne(sql, bsDingUserRow);
		// No mapping: the error message names the user code and the app's ding_name.
		if (bsDingUserRow == null) {
			String errMsg = messageHelper.getAsFormat("bs.msg.2470", new Object[] { userCode, bsDingRow.getString("ding_name") });
			throw new BusinessException(errMsg);
		}
		String dingUserId = bsDingUserRow.getString("ding_user_id");
		// 准备调用发送消息
		DataRow sendParams = CaseSensitiveDataRowImpl.create();
		sendParams.setString("app_key", appKey);
		sendParams.setString("app_secret", appSecret);
		sendParams.setObject("agent_id", bsDingRow.getObject("agent_id"));
		// A single ding_user_id becomes userid_list, so each call messages exactly one user.
		sendParams.setObject("userid_list", dingUserId);
		sendParams.setObject("content", context);
		// Goes through sendTextMsg, so the same field checks and token handling apply.
		DataRow respResult = sendTextMsg(sendParams);
		return respResult;
	}

	/**
	 * 调用钉钉信息
	 * @param url
	 * @param appParam
	 * @return
	 */
	private DataRow dingTalkDoGet(String url, DataRow appParam) {
		if (logger.isDebugEnabled()) {
			// Masked because the URL can carry the app secret or the access_token.
			logger.debug("dingTalkDoGet url："+maskSecrets(url));
		}
		// response_data holds the reply body as a string; it is parsed into a Map before the
		// errcode check.
		DataRow result = restTemplateHelper.doGet(url, String.class);
		String respResultStr = result.getString("response_data");
		Map<String, Object> respResultMap = CoreUtils.jsonToObject(respResultStr, Map.class);
		DataRow respResult = CaseSensitiveDataRowImpl.create().addMap(respResultMap);
		if (logger.isDebugEnabled()) {
			logger.debug("respResult:[{}]", maskSecrets(CoreUtils.objectToJson(respResult)));
		}
		// Throws on error replies, so callers only get replies that passed the errcode check; the
		// returned row is ignored.
		dingRespCommonDeal(appParam, respResult);
		return respResult;
	}

	/**
	 * 调用钉钉信息
	 * @param url
	 * @param reqJsonStr
	 * @param appParam
	 * @return
	 */
	private DataRow dingTalkDoPost(String url, String reqJsonStr, DataRow appParam) {
		if (logger.isDebugEnabled()) {
			logger.debug("dingTalkDoGet url："+maskSecrets(url));
			logger.debug("request reqJsonStr:[{}]", reqJsonStr);
		}
		// Same parse-and-check path as dingTalkDoGet, but the body is sent as a JSON POST.
		DataRow result = restTemplateHelper.doJsonPost(url, reqJsonStr, String.class);
		String respResultStr = result.getString("response_data");
		Map<String, Object> respResultMap = CoreUtils.jsonToObject(respResultStr, Map.class);
		DataRow respResult = CaseSensitiveDataRowImpl.create().addMap(respResultMap);
		if (logger.isDebugEnabled()) {
			logger.debug("respResult:[{}]", maskSecrets(CoreUtils.objectToJson(respResult)));
		}
		dingRespCommonDeal(appParam, respResult);
		return respResult;
	}

	/**
	 * 日志输出前隐藏密钥和token
	 * @param text
	 * @return
	 */
	private static String maskSecrets(String text) {
		if (text == null) {
			return null;
		}
		// The first pattern masks query values after any "secret=" or "access_token=", so
		// "appkey=k&appsecret=s" becomes "appkey=k&appsecret=***". The second masks the JSON
		// string values of "access_token" and "refresh_token", so {"access_token":"abc"} becomes
		// {"access_token":"***"}; other keys stay visible.
		return text.replaceAll("((?:secret|access_token)=)[^&]*", "$1***")
				.replaceAll("(\"(?:access_token|refresh_token)\"\\s*:\\s*\")[^\"]*", "$1***");
	}

	/**
	 * 调用钉钉信息后共同处理
	 * @param appParam
	 * @param respResult
	 * @return
	 */
	private DataRow dingRespCommonDeal(DataRow appParam, DataRow respResult) {
		// Always an empty row; failure is signalled only by throwing.
		DataRow result = DataRowImpl.create();
		// 验证错误码
		if (respResult.existsAndNotEmpty("errcode") && !SUCCESS.equals(respResult.getString("errcode"))) {
			// A reply with no errcode, or with errcode "0", passes unchanged; every other reply
			// throws below with its full JSON in the message.
			String errRespJsonStr = CoreUtils.objectToJson(respResult);
			// 验证错误码
			if (respResult.existsAndNotEmpty("sub_code")) {
				String subCode = respResult.getString("sub_code");
				// Only these two sub_codes refresh the token: a non-zero errcode with sub_code
				// 42001 refreshes and then throws bs.msg.2467, while any other sub_code throws
				// bs.msg.2468.
				if (ACCESS_TOKEN_OVERTIME.equals(subCode) || ACCESS_TOKEN_INVALID.equals(subCode)) {
					// 刷新
					if (appParam == null || !appParam.existsAndNotEmpty("app_key") || !appParam.existsAndNotEmpty("app_secret")) {
						// 未设置应用app_key和app_secret，无法刷新Access token
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.2468", new Object[] { errRespJsonStr }));
					}
					// Reached only when both credentials are present; calls from
					// requestAccessToken carry none and stop at the check above.
					String appKey = appParam.getString("app_key");
					String appSecret = appParam.getString("app_secret");
					// A new token is stored, but the failed request is not repeated; the exception
					// below tells the caller to call again.
					refreshAccessToken(appKey, appSecret);
					// 刷新Access token后提示重新调用
					throw new BusinessException(messageHelper.get("bs.msg.2467"));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2468", new Object[] { errRespJsonStr }));
				}
			} else {
				// errcode is set but no sub_code: reported as a plain failure, with no refresh.
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2468", new Object[] { errRespJsonStr }));
			}
		}
		return result;
	}

}
