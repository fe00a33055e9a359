/*
 * Single sign-on hook: ssoLogin copies user_code and locale_code from the input when they are
 * present, then adds a fixed success redirect and an error message to a result row. It then throws
 * BusinessException on every call, so callers receive the exception instead of that row.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.SsoServiceIntercept;

import javax.servlet.http.HttpServletRequest;

/**
 * 单点登录实现.
 *
 */
public class SsoServiceInterceptImpl extends BaseService implements SsoServiceIntercept {

    @Override
    public DataRow ssoLogin(final DataRow inParams, final HttpServletRequest request) {
        DataRow result = DataRowImpl.create();
        // 单点登录用户名
        if (inParams.existsAndNotEmpty("user_code")) {
            result.setObject("user_code", inParams.getString("user_code"));
        }
        // 单点登录语言
        if (inParams.existsAndNotEmpty("locale_code")) {
            result.setObject("locale_code", inParams.getString("locale_code"));
        }

        // 认证成功跳转
        result.setObject("success_redirect_uri", "/system/imsUser");

        // 没有通过sso认证，返回错误消息
        result.setString("error_msg", "sso login failed.");

        throw new BusinessException("please implements SsoServiceIntercept.");
    }

}
