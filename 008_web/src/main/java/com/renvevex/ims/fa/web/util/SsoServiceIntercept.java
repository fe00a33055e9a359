/*
 * Single sign-on hook whose defaults return an empty row from ssoLogin and an empty string as the
 * failure redirect URI, so an implementation overrides only what it needs.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import javax.servlet.http.HttpServletRequest;

public interface SsoServiceIntercept {

    /**
     * 单点登录
     */
    default DataRow ssoLogin(final DataRow inParams, HttpServletRequest request) {
        return DataRowImpl.create();
    }

    /**
     * ssoLoginFailed的跳转页面
     */
    default String getSsoLoginFailedRedirectUri(final DataRow inParams, HttpServletRequest request) {
        return "";
    }
}
