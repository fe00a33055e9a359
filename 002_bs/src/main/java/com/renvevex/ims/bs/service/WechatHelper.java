/*
 * Obtains and caches WeChat access tokens per app id and uses them to list private message
 * templates and to send template messages, and it also exchanges an OAuth code for an openid.
 * getAccessToken reads bs_wechat_token for the app id and, judged by the database server clock,
 * either returns the stored token or fetches a new one and inserts or updates the row through
 * bsWechatService. Each call goes through wechatDoGet or wechatDoPost, which parse the JSON reply
 * into a case-sensitive DataRow and pass it to wechatRespCommonDeal. That check throws
 * BusinessException on any errcode other than "0", and for the two token errcodes it first
 * refreshes the stored token when app credentials are supplied.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WechatHelper {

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
	private BsWechatService bsWechatService;

	@Autowired
	private MessageHelper messageHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";

	/**
	 * A reply whose errcode is this value, or that has no errcode at all, passes
	 * wechatRespCommonDeal.
	 */
	public static final String SUCCESS = "0";

	/**
	 * 微信Token超时错误码
	 */
	public static final String ACCESS_TOKEN_OVERTIME = "42001";
	/**
	 * 微信Token无效错误码
	 */
	public static final String ACCESS_TOKEN_INVALID = "40001";

	/**
	 * Returns the stored token for appId unless the server time is strictly after its expire_date.
	 * Otherwise it fetches one, inserting a row when none exists and updating the existing row
	 * when it has expired. The lookup filters on app_id only, so all callers with that id share
	 * one token.
	 */
	public String getAccessToken(String appId, String appSecret) {
		// 取当前时间，取数据库服务器时间
		Date now = masterDaoHelper.getServerDateTime();
		// 根据appId取有效的token
		//bs_wechat_token
		DataRow wechatParam = DataRowImpl.create();
		wechatParam.setString("app_id", appId);
		DataRow wechatTokenRow = checkHelper.checkData("bs_wechat_token", wechatParam, 0);
		// 如果token为空或已过期
		String accessToken = null;
		if (wechatTokenRow == null) {
			// 取新的accessToken
			DataRow tokenMap = requestAccessToken(appId, appSecret);
			accessToken = tokenMap.getString(ACCESS_TOKEN);
			BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);
			// 保存
			bsWechatService.insertWechatToken(appId, accessToken, expiresIn);
		} else if (now.after(wechatTokenRow.getDate("expire_date"))) {// 过期
			// 取新的accessToken
			DataRow tokenMap = requestAccessToken(appId, appSecret);
			// Equal times still count as valid; only a server time strictly after expire_date
			// reaches this branch.
			accessToken = tokenMap.getString(ACCESS_TOKEN);
			BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);
			// 保存
			bsWechatService.updateWechatToken(wechatTokenRow, accessToken, expiresIn);
		} else {
			accessToken = wechatTokenRow.getString("access_token");
		}
		return accessToken;
	}

	/**
	 * Always requests a new token, writes it to bs_wechat_token by inserting or updating as
	 * needed, and returns the whole token reply; wechatRespCommonDeal calls it after a token
	 * errcode.
	 */
	public DataRow refreshAccessToken(String appId, String appSecret) {
		// 重新取得
		DataRow tokenMap = requestAccessToken(appId, appSecret);
		String accessToken = tokenMap.getString(ACCESS_TOKEN);
		BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);

		DataRow wechatParam = DataRowImpl.create();
		wechatParam.setString("app_id", appId);
		// 根据appId取bs_wechat_token
		DataRow wechatTokenRow = checkHelper.checkData("bs_wechat_token", wechatParam, 0);
		if (wechatTokenRow == null) {
			// 新增
			bsWechatService.insertWechatToken(appId, accessToken, expiresIn);
		} else {
			// 更新微信
			bsWechatService.updateWechatToken(wechatTokenRow, accessToken, expiresIn);
		}
		return tokenMap;
	}

	/**
	 * With appid a and secret s the URL ends ...&appid=a&secret=s and is logged with secret=***.
	 * The empty appParam makes a token errcode from this call throw instead of calling
	 * refreshAccessToken, which would request again.
	 */
	private DataRow requestAccessToken(String appId, String appSecret) {
		String url = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s";
		url = String.format(url, appId, appSecret);
		DataRow appParam = CaseSensitiveDataRowImpl.create();
		DataRow respResult = wechatDoGet(url, appParam);
		return respResult;
	}

	/**
	 * Fetches the token and lists the app's private templates. Each raw Map in template_list is
	 * replaced with a case-sensitive DataRow so callers can use DataRow getters on every entry; a
	 * reply with no template_list or an empty one is returned as is.
	 */
	public DataRow getAllPrivateTemplate(String appId, String appSecret) {
		String accessToken = getAccessToken(appId, appSecret);
		String url = "https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=%s";
		url = String.format(url, accessToken);
		DataRow appParam = CaseSensitiveDataRowImpl.create();
		appParam.setString("app_id", appId);
		appParam.setString("app_secret", appSecret);
		DataRow respResult = wechatDoGet(url, appParam);
		// 将template_list中的每个模板转为DataRow
		if(respResult.existsAndNotEmpty("template_list")){
			List<DataRow> newTemplateList = new ArrayList<>(16);
			List<Map<String,Object>> templateList = (List<Map<String,Object>>)respResult.getObject("template_list", List.class);
			for (Map<String,Object> template : templateList) {
				DataRow templateRow = CaseSensitiveDataRowImpl.create();
				templateRow.addMap(template);
				newTemplateList.add(templateRow);
			}
			// For example [{"template_id":"t1","title":"x"}] becomes a one-element list holding a
			// DataRow with the same two keys.
			respResult.setObject("template_list",newTemplateList);
		}
		return respResult;
	}

	/**
	 * 口令获取OpenID
	 * @param appId
	 * @param appSecret
	 * @param code
	 * @return
	 */
	public DataRow getUserOpenId(String appId, String appSecret, String code) {
		// Uses no stored token: the OAuth code goes straight into the URL with appid and secret,
		// and the reply is returned unchanged once wechatRespCommonDeal accepts it.
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
		url = String.format(url, appId, appSecret, code);
		DataRow appParam = CaseSensitiveDataRowImpl.create();
		// With app_id and app_secret set, a token errcode here refreshes the client-credential
		// token kept in bs_wechat_token.
		appParam.setString("app_id", appId);
		appParam.setString("app_secret", appSecret);
		DataRow respResult = wechatDoGet(url, appParam);
		return respResult;
	}

	/**
	 * Posts sendParams as the JSON body of a template-message request; the caller supplies touser,
	 * template_id and data, as send does. Credentials are passed on so that a token errcode
	 * refreshes the stored token.
	 */
	public DataRow sendMsg(String appId, String appSecret, DataRow sendParams) {
		String accessToken = getAccessToken(appId, appSecret);
		String url = "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=%s";
		url = String.format(url, accessToken);
		String reqJsonStr = CoreUtils.objectToJson(sendParams);
		DataRow appParam = CaseSensitiveDataRowImpl.create();
		appParam.setString("app_id", appId);
		appParam.setString("app_secret", appSecret);
		DataRow respResult = wechatDoPost(url, reqJsonStr, appParam);
		return respResult;
	}

	/**
	 * 发送微信消息
	 * @param params
	 * @return
	 */
	public DataRow send(DataRow params) {
		// Org code, user code and template id are checked together; adata is checked in a separate
		// call with a different flag and is then read as a DataRow.
		checkHelper.checkParams(params, new String[] { "aorg_code", "auser_code", "awechat_template_id" }, 3);
		checkHelper.checkParams(params, new String[] { "adata" }, 1);
		String orgCode = params.getString("aorg_code");
		String userCode = params.getString("auser_code");
		String wechatTemplateId = params.getString("awechat_template_id");
		DataRow data = params.getObject("adata", DataRow.class);
		DataRow orgParam = DataRowImpl.create();
		orgParam.setString("org_code", params.getString("aorg_code"));
		// The org row must carry wechat_app_id, which selects the WeChat app.
		DataRow orgRow = checkHelper.checkData("ims_org", orgParam, 9);
		// 验证企业的微信APPID是否设置
		if (orgRow.notExistsOrIsEmpty("wechat_app_id")) {
			String errMsg = messageHelper.getAsFormat("bs.msg.2452", new Object[] { orgCode });
			throw new BusinessException(errMsg);
		}

		String appId = orgRow.getString("wechat_app_id");
		DataRow bsWechatRow = DataRowImpl.create();
		bsWechatRow.setString("app_id", appId);
		// The bs_wechat row supplies the secret and the wechat_name used in the error below.
		bsWechatRow = checkHelper.checkData("bs_wechat", bsWechatRow, 9);
		String appSecret = bsWechatRow.getString("app_secret");
		// 验证模板
		DataRow bsWechatTemplateRow = DataRowImpl.create();
		bsWechatTemplateRow.setString("app_id", appId);
		bsWechatTemplateRow.setString("wechat_template_id", wechatTemplateId);// 模板编号，与模板消息有关
		// Confirms the template is registered for this app id; the returned row is not used
		// further.
		checkHelper.checkData("bs_wechat_template", bsWechatTemplateRow, 9);

		// 验证发送对象的微信号
		DataRow bsWechatUserRow = DataRowImpl.create();
		bsWechatUserRow.setString("app_id", appId);
		bsWechatUserRow.setString("user_code", userCode);

		// Maps the internal user_code to this app's openid; if none is found, the method throws.
		String sql = "select a.open_id from bs_wechat_user a where a.app_id=:app_id and a.user_code=:user_code ";
		bsWechatUserRow = masterDaoHelper.selectOne(sql, bsWechatUserRow);
		if (bsWechatUserRow == null) {
			String errMsg = messageHelper.getAsFormat("bs.msg.2452", new Object[] { userCode, bsWechatRow.getString("wechat_name") });
			throw new BusinessException(errMsg);
		}
		String openId = bsWechatUserRow.getString("open_id");
		//封装参数
		//touser 接收者的openid
		//data 按模板中定义的key填写，每个key对应一个value
		DataRow sendParams = CaseSensitiveDataRowImpl.create();
		// The payload shape is {"touser", "template_id", "data": {key: {"value": ...}}}.
		sendParams.setString("touser", openId);
		sendParams.setString("template_id", wechatTemplateId);
		DataRow wdata = CaseSensitiveDataRowImpl.create();
		// Each adata entry is wrapped as {"value": ...}; for example {"first":"A","remark":"B"}
		// becomes {"first":{"value":"A"},"remark":{"value":"B"}}.
		for (String dataKey : data.keySet()) {
			String dataValue = data.getString(dataKey);
			DataRow keyRow = CaseSensitiveDataRowImpl.create();
			keyRow.setString("value", dataValue);
			wdata.setObject(dataKey, keyRow);
		}
		sendParams.setObject("data", wdata);
		// 调用请求
		DataRow respResult = sendMsg(appId, appSecret, sendParams);
		return respResult;
	}

	/**
	 * 调用微信消息
	 * @param url
	 * @param appParam
	 * @return
	 */
	private DataRow wechatDoGet(String url, DataRow appParam) {
		if (logger.isDebugEnabled()) {
			logger.debug("wechatDoGet url："+maskSecrets(url));
		}
		DataRow result = restTemplateHelper.doJsonPost(url, null, String.class);
		// The body string in response_data is parsed into a Map and wrapped in a case-sensitive
		// DataRow.
		String respResultStr = result.getString("response_data");
		Map<String, Object> respResultMap = CoreUtils.jsonToObject(respResultStr, Map.class);
		DataRow respResult = CaseSensitiveDataRowImpl.create().addMap(respResultMap);
		if (logger.isDebugEnabled()) {
			logger.debug("respResult:[{}]", maskSecrets(CoreUtils.objectToJson(respResult)));
		}
		// Throws on error replies; its returned row is not used.
		wechatRespCommonDeal(appParam, respResult);
		return respResult;
	}

	/**
	 * 调用微信消息
	 * @param url
	 * @param reqJsonStr
	 * @param appParam
	 * @return
	 */
	private DataRow wechatDoPost(String url, String reqJsonStr, DataRow appParam) {
		if (logger.isDebugEnabled()) {
			logger.debug("wechatDoGet url："+maskSecrets(url));
			logger.debug("request reqJsonStr:[{}]", reqJsonStr);
		}
		// Same parse-and-check path as wechatDoGet, with reqJsonStr as the JSON body.
		DataRow result = restTemplateHelper.doJsonPost(url, reqJsonStr, String.class);
		String respResultStr = result.getString("response_data");
		Map<String, Object> respResultMap = CoreUtils.jsonToObject(respResultStr, Map.class);
		DataRow respResult = CaseSensitiveDataRowImpl.create().addMap(respResultMap);
		if (logger.isDebugEnabled()) {
			logger.debug("respResult:[{}]", maskSecrets(CoreUtils.objectToJson(respResult)));
		}
		wechatRespCommonDeal(appParam, respResult);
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
		// Masks values after "secret=" and "access_token=" in query strings, so
		// "&appid=a&secret=s" becomes "&appid=a&secret=***". It also masks the string values of
		// JSON "access_token" and "refresh_token", so {"access_token":"abc","expires_in":7200}
		// becomes {"access_token":"***","expires_in":7200}.
		return text.replaceAll("((?:secret|access_token)=)[^&]*", "$1***")
				.replaceAll("(\"(?:access_token|refresh_token)\"\\s*:\\s*\")[^\"]*", "$1***");
	}

	/**
	 * 调用微信信息后共同处理
	 * @param appParam
	 * @param respResult
	 * @return
	 */
	private DataRow wechatRespCommonDeal(DataRow appParam, DataRow respResult) {
		// Always returns an empty row; failures surface only as exceptions.
		DataRow result = DataRowImpl.create();
		// 验证错误码
		if (respResult.existsAndNotEmpty("errcode")) {
			// errcode is compared as a string: "0" passes, the two token codes refresh and then
			// throw, and any other value throws with the reply JSON.
			String errRespJsonStr = CoreUtils.objectToJson(respResult);
			// 验证错误码
			String errcode = respResult.getString("errcode");
			if (ACCESS_TOKEN_OVERTIME.equals(errcode) || ACCESS_TOKEN_INVALID.equals(errcode)) {
				// 刷新
				if (appParam == null || !appParam.existsAndNotEmpty("app_id") || !appParam.existsAndNotEmpty("app_secret")) {
					// 未设置应用app_id和app_secret，无法刷新Access token
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2456", new Object[] { errRespJsonStr }));
				}
				// Reached only when app_id and app_secret are both present; requestAccessToken
				// passes an empty row and so ends at the check above.
				String appId = appParam.getString("app_id");
				String appSecret = appParam.getString("app_secret");
				// The new token is stored, but the failed request is not repeated; the exception
				// below asks the caller to call again.
				refreshAccessToken(appId, appSecret);
				// 刷新Access token后提示重新调用
				throw new BusinessException(messageHelper.get("bs.msg.2455"));
			} else if (!SUCCESS.equals(errcode)) {//除成功外，其他为错误
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2456", new Object[] { errRespJsonStr }));
			}
		}
		return result;
	}

}
