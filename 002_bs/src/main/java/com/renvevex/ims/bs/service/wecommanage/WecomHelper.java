/*
 * Obtains, caches and uses enterprise WeChat access tokens to send text messages to users. send
 * resolves an organisation's app key, secret and agent id, and the recipient's WeChat user id,
 * from the database, then hands them to sendTextMsg, which gets a token through getAccessToken and
 * posts the message. Tokens are cached per app_key in bs_wecom_token through BsWecomService, and
 * getAccessToken fetches a new one only when no row exists or the stored expire_date has passed.
 * Every remote reply goes through wecomRespCommonDeal, which turns a nonzero errcode into a
 * BusinessException and, for the two token errors, refreshes the cached token first.
 */
package com.renvevex.ims.bs.service.wecommanage;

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

public class WecomHelper {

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
    private BsWecomService bsWecomService;

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Key names shared by the gettoken reply and the bs_wecom_token columns; getAccessToken reads
     * the cached token with the same key.
     */
    private static final String ACCESS_TOKEN = "access_token";

    private static final String EXPIRES_IN = "expires_in";

    /**
     * errcode values checked by wecomRespCommonDeal: 0 passes, and the other two trigger a token
     * refresh before failing.
     */
    public static final String SUCCESS = "0";
    public static final String ACCESS_TOKEN_OVERTIME = "42001";
    public static final String ACCESS_TOKEN_INVALID = "40014";


    /**
     * Returns a usable token for appKey, serving the cached one while server time is not past
     * expire_date. With no cached row it inserts one, and with an expired row it updates it.
     * Because expire_date was pulled forward 600 seconds when stored, the refetch happens before
     * the remote expiry.
     */
    public String getAccessToken(String appKey, String appSecret) {
        Date now = masterDaoHelper.getServerDateTime();

        DataRow wecomParam = DataRowImpl.create();
        wecomParam.setString("app_key", appKey);
        DataRow wecomTokenRow = checkHelper.checkData("bs_wecom_token", wecomParam, 0L);

        String accessToken = null;
        if (wecomTokenRow == null) {
            DataRow tokenMap = requestAccessToken(appKey, appSecret);
            accessToken = tokenMap.getString(ACCESS_TOKEN);
            BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);
            bsWecomService.insertWecomToken(appKey, accessToken, expiresIn);
        } else {
            if (now.after(wecomTokenRow.getDate("expire_date"))) {
                DataRow tokenMap = requestAccessToken(appKey, appSecret);
                accessToken = tokenMap.getString(ACCESS_TOKEN);
                BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);
                bsWecomService.updateWecomToken(wecomTokenRow, accessToken, expiresIn);
            } else {
                accessToken = wecomTokenRow.getString(ACCESS_TOKEN);
            }
        }
        return accessToken;
    }


    /**
     * Fetches a fresh token unconditionally and writes it over any cached row, returning the raw
     * gettoken reply; wecomRespCommonDeal calls it after the remote side rejected the cached
     * token.
     */
    public DataRow refreshAccessToken(String appKey, String appSecret) {
        DataRow tokenMap = requestAccessToken(appKey, appSecret);
        String accessToken = tokenMap.getString(ACCESS_TOKEN);
        BigDecimal expiresIn = tokenMap.getNumeric(EXPIRES_IN);

        DataRow wecomParam = DataRowImpl.create();
        wecomParam.setString("app_key", appKey);
        DataRow wecomTokenRow = checkHelper.checkData("bs_wecom_token", wecomParam, 0L);
        if (wecomTokenRow == null) {
            bsWecomService.insertWecomToken(appKey, accessToken, expiresIn);
        } else {
            bsWecomService.updateWecomToken(wecomTokenRow, accessToken, expiresIn);
        }
        return tokenMap;
    }

    private DataRow requestAccessToken(String appKey, String appSecret) {
        String url = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=%s&corpsecret=%s";
        url = String.format(url, appKey, appSecret);

        // The empty appParam carries no key or secret, so a token error on this call ends in
        // bs.msg.2490 instead of a refresh, which keeps wecomRespCommonDeal from calling back into
        // requestAccessToken.
        DataRow appParam = CaseSensitiveDataRowImpl.create();
        DataRow respResult = wecomDoGet(url, appParam);
        return respResult;
    }


    /**
     * 发送文本消息
     */
    public DataRow sendTextMsg(DataRow params) {
        // All five fields are checked before any token request or remote call is made.
        checkHelper.checkDataRow(params, new String[]{"app_key", "app_secret", "agent_id"}, 3L);
        checkHelper.checkParams(params, new String[]{"touser", "content"}, 3L);
        String appKey = params.getString("app_key");
        String appSecret = params.getString("app_secret");

        String accessToken = getAccessToken(appKey, appSecret);

        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=%s";
        url = String.format(url, accessToken);


        // The request body becomes {agentid, touser, msgtype: text, text: {content}} once
        // serialised to JSON.
        DataRow sendParams = CaseSensitiveDataRowImpl.create();
        sendParams.setString("agentid", params.getString("agent_id"));
        sendParams.setString("touser", params.getString("touser"));  // 消息接收人
        sendParams.setString("msgtype", "text");

        DataRow contentRow = CaseSensitiveDataRowImpl.create();
        contentRow.setString("content", params.getString("content")); // 内容

        sendParams.setObject("text", contentRow);

        String reqJsonStr = CoreUtils.objectToJson(sendParams);

        // Key and secret are handed on so that a token error on send refreshes the cached token.
        // The call still throws bs.msg.2489 and the message is not resent here, so the caller has
        // to retry.
        DataRow appParam = CaseSensitiveDataRowImpl.create();
        appParam.setString("app_key", appKey);
        appParam.setString("app_secret", appSecret);

        DataRow respResult = wecomDoPost(url, reqJsonStr, appParam);

        return respResult;
    }


    /**
     * 企业微信消息接口
     */
    public DataRow send(DataRow params) {
        // acontext becomes the message text, and auser_code is the internal user to be mapped to a
        // WeChat user id.
        checkHelper.checkParams(params, new String[]{"aorg_code", "auser_code", "acontext"}, 3L);
        String orgCode = params.getString("aorg_code");
        String userCode = params.getString("auser_code");
        String context = params.getString("acontext");

        DataRow orgParam = DataRowImpl.create();
        orgParam.setString("org_code", params.getString("aorg_code"));
        // Without a wecom_app_key the organisation cannot send, and bs.msg.2493 names its
        // org_code.
        DataRow orgRow = checkHelper.checkData("ims_org", orgParam, 9L);

        if (orgRow.notExistsOrIsEmpty("wecom_app_key")) {
            String errMsg = messageHelper.getAsFormat("bs.msg.2493", new Object[]{orgCode});
            throw new BusinessException(errMsg);
        }

        String appKey = orgRow.getString("wecom_app_key");

        DataRow bsWecom = DataRowImpl.create();
        bsWecom.setString("app_key", appKey);
        // The bs_wecom row for that app key supplies the secret, the agent_id and the wecom_name
        // used in the error below.
        bsWecom = checkHelper.checkData("bs_wecom", bsWecom, 9L);

        String appSecret = bsWecom.getString("app_secret");

        DataRow bsWecomUserRow = DataRowImpl.create();
        bsWecomUserRow.setString("app_key", appKey);
        bsWecomUserRow.setString("user_code", userCode);

        // Maps the internal user_code to the WeChat user id under this app; a missing mapping
        // raises bs.msg.2492 with the user code and app name.
        String sql = "select a.wecom_user_id from bs_wecom_user a where a.app_key=:app_key and a.user_code=:user_code ";
        bsWecomUserRow = masterDaoHelper.selectOne(sql, bsWecomUserRow);
        if (bsWecomUserRow == null) {
            String errMsg = messageHelper.getAsFormat("bs.msg.2492", new Object[]{userCode, bsWecom.getString("wecom_name")});
            throw new BusinessException(errMsg);
        }
        String wecomUserId = bsWecomUserRow.getString("wecom_user_id");

        DataRow sendParams = CaseSensitiveDataRowImpl.create();
        sendParams.setString("app_key", appKey);
        sendParams.setString("app_secret", appSecret);
        sendParams.setObject("agent_id", bsWecom.getObject("agent_id"));
        sendParams.setObject("touser", wecomUserId);  // 消息接收人
        sendParams.setObject("content", context); // 内容
        DataRow respResult = sendTextMsg(sendParams);
        return respResult;
    }


    /**
     * get请求
     */
    private DataRow wecomDoGet(String url, DataRow appParam) {
        if (logger.isDebugEnabled()) {
            // Masks credentials in the logged URL; for example, ...&corpsecret=abc is logged as
            // ...&corpsecret=***, and access_token values are masked the same way.
            logger.debug("wecomDoGet url：" + url.replaceAll("(corpsecret|access_token)=[^&]*", "$1=***"));
        }
        // The helper's result row holds the reply body as a string under response_data, which is
        // parsed here from JSON into a map.
        DataRow result = restTemplateHelper.doGet(url, String.class);
        String respResultStr = result.getString("response_data");
        Map<String, Object> respResultMap = CoreUtils.jsonToObject(respResultStr, Map.class);
        DataRow respResult = CaseSensitiveDataRowImpl.create().addMap(respResultMap);
        if (logger.isDebugEnabled()) {
            logger.debug("respResult:[{}]", CoreUtils.objectToJson(respResult));
        }

        // Error handling runs after parsing and logging, so a failing reply is still logged before
        // the exception is thrown.
        wecomRespCommonDeal(appParam, respResult);

        return respResult;
    }


    /**
     * post请求
     */
    private DataRow wecomDoPost(String url, String reqJsonStr, DataRow appParam) {
        if (logger.isDebugEnabled()) {
            logger.debug("wecomDoGet url：" + url.replaceAll("(corpsecret|access_token)=[^&]*", "$1=***"));
            logger.debug("request reqJsonStr:[{}]", reqJsonStr);
        }
        // Same reply handling as wecomDoGet, but the body is sent as a JSON post.
        DataRow result = restTemplateHelper.doJsonPost(url, reqJsonStr, String.class);
        String respResultStr = result.getString("response_data");
        Map<String, Object> respResultMap = CoreUtils.jsonToObject(respResultStr, Map.class);
        DataRow respResult = CaseSensitiveDataRowImpl.create().addMap(respResultMap);
        if (logger.isDebugEnabled()) {
            logger.debug("respResult:[{}]", CoreUtils.objectToJson(respResult));
        }
        wecomRespCommonDeal(appParam, respResult);

        return respResult;
    }


    /**
     * 企业微信返回结果通用处理
     */
    private DataRow wecomRespCommonDeal(DataRow appParam, DataRow respResult) {
        DataRow result = DataRowImpl.create();
        // A reply without errcode, or with an empty one, passes unchecked; gettoken and
        // message/send replies both go through here.
        if (respResult.existsAndNotEmpty("errcode")) {
            String errRespJsonStr = CoreUtils.objectToJson(respResult);
            String errcode = respResult.getString("errcode");

            // For a stale or rejected token with credentials at hand, the cache is refreshed and
            // the call still fails with bs.msg.2489. Without credentials, or for any other nonzero
            // code, bs.msg.2490 carries the whole reply as JSON.
            if (ACCESS_TOKEN_OVERTIME.equals(errcode) || ACCESS_TOKEN_INVALID.equals(errcode)) {
                if (appParam != null
                        && appParam.existsAndNotEmpty("app_key")
                        && appParam.existsAndNotEmpty("app_secret")) {
                    String appKey = appParam.getString("app_key");
                    String appSecret = appParam.getString("app_secret");

                    refreshAccessToken(appKey, appSecret);

                    throw new BusinessException(messageHelper.get("bs.msg.2489"));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2490", new Object[]{errRespJsonStr}));
                }

            } else if (!SUCCESS.equals(errcode)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2490", new Object[]{errRespJsonStr}));
            }
        }

        return result;
    }

}
