package com.renvevex.ims.fa.web.token;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 令牌助手类.
 */
public interface TokenHelper {

    /**
     * 访问令牌类型.
     */
    int ACCESS_TOKEN_TYPE = 1;

    /**
     * 刷新令牌类型.
     */
    int REFRESH_TOKEN_TYPE = 2;

    /**
     * 属性访问令牌.
     */
    String ATTRIBUTE_ACCESS_TOKEN = "access_token";

    /**
     * 属性刷新令牌.
     */
    String ATTRIBUTE_REFRESH_TOKEN = "refresh_token";

    /**
     * 属性用户编码.
     */
    String ATTRIBUTE_USER_CODE = "user_code";

    /**
     * 属性用户名称.
     */
    String ATTRIBUTE_USER_NAME = "user_name";

    /**
     * 属性终端类型.
     */
    String ATTRIBUTE_CLIENT_TYPE = "client_type";

    /**
     * 属性本地编码.
     */
    String ATTRIBUTE_LOCALE_CODE = "locale_code";

    /**
     * 属性令牌类型.
     */
    String ATTRIBUTE_TYPE = "type";

    /**
     * JDBC连接地址.
     */
    String ATTRIBUTE_JDBC_URL = "jdbc_url";

    /**
     * 令牌组标识.
     */
    String ATTRIBUTE_TOKEN_GROUP_ID = "token_group_id";

    /**
     * 过期时间.
     */
    String ATTRIBUTE_EXPIRES_AT = "expires_at";

    /**
     * 获得访问令牌.
     *
     * @param params 输入参数
     * @return 访问令牌
     */
    String getAccessToken(final DataRow params);

    /**
     * 获得刷新令牌.
     *
     * @param params 输入参数
     * @return 刷新令牌
     */
    String getRefreshToken(final DataRow params);

    /**
     * 解析票据.
     *
     * @param token 票据
     * @return 令牌信息
     */
    DataRow parse(final String token);

    /**
     * 验证令牌.
     *
     * @param token           令牌
     * @param checkTokenExpire 是否检查令牌过期
     * @return 验证结果
     */
    DataRow verify(final String token, final boolean checkTokenExpire);

}
