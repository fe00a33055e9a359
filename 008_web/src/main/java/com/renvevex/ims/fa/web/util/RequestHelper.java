/*
 * Reads and writes per-call context values, such as user, locale, menu and client data, stored as
 * attributes under the keys defined here. Each attribute method first uses the request-scoped
 * attributes from Spring's RequestContextHolder. When no request is bound to the thread, it falls
 * back to ThreadContextHolder, so the same helper works inside and outside web requests. Typed
 * getters cast or stringify the stored value and substitute defaults when it is absent.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.UserDto;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * RequestContextHolder工具类
 */
public class RequestHelper {
    public static final String ATTRIBUTE_USER_KEY = "_user_";
    public static final String ATTRIBUTE_MENU_CODE_KEY = "_menu_code_";
    public static final String ATTRIBUTE_AUTHORITY_CODE_KEY = "_authority_code_";
    public static final String ATTRIBUTE_IGNORE_AUTHORITY_CHECK_KEY = "_ignoreAuthority_check_";
    public static final String ATTRIBUTE_LOCALE_CODE_KEY = "_locale_";
    public static final String ATTRIBUTE_TOKEN_GROUP_ID_KEY = "_token_group_id_";
    public static final String ATTRIBUTE_CONTEXT_DATE_TIME_KEY = "_context_date_time_";
    public static final String ATTRIBUTE_CLIENT_TYPE_KEY = "_client_type_";
    public static final String ATTRIBUTE_CLIENT_NAME_KEY = "_client_name_";
    public static final String ATTRIBUTE_TIME_ZONE_KEY = "_time_zone_";
    public static final String ATTRIBUTE_CLIENT_ADDRESS_KEY = "_client_address_";
    public static final String UNKNOWN_HEADER = "unknown";

    /**
     * Returns null when unset; the stored value must be a UserDto or the cast throws
     * ClassCastException.
     */
    @Nullable
    public UserDto getUser() {
        Object value = this.getAttribute(RequestHelper.ATTRIBUTE_USER_KEY);
        return value != null ? (UserDto) value : null;
    }

    public TimeZone getTimeZone() {
        Object value = this.getAttribute(RequestHelper.ATTRIBUTE_TIME_ZONE_KEY);
        return value != null ? (TimeZone) value : null;
    }

    /**
     * Uses the stored locale attribute when it is non-empty, else the servlet request's Locale in
     * toString form, such as "en_US". With neither, the result is "", and a stored "" also falls
     * through to the request locale.
     */
    public String getLocaleCode() {
        String result = "zh_CN";
        result = this.getAttribute(RequestHelper.ATTRIBUTE_LOCALE_CODE_KEY) != null ?
                this.getAttribute(RequestHelper.ATTRIBUTE_LOCALE_CODE_KEY).toString() : "";
        if (StringUtils.isEmpty(result) && this.getRequest() != null &&
                this.getRequest().getLocale() != null) {
            result = this.getRequest().getLocale().toString();
        }
        return result;
    }

    /**
     * Writes only when a servlet request is bound; in a thread that has only ThreadContextHolder
     * attributes the call has no effect.
     */
    public void setLocaleCode(final String localeCode) {
        if (this.getRequest() != null) {
            this.setAttribute(RequestHelper.ATTRIBUTE_LOCALE_CODE_KEY, localeCode);
        }
    }

    /**
     * True only for the exact string "y"; "Y", "yes" or an absent attribute give false.
     */
    public boolean isIgnoreAuthorityCheck() {
        String ignoreCheck = this.getAttribute(RequestHelper.ATTRIBUTE_IGNORE_AUTHORITY_CHECK_KEY) != null ?
                this.getAttribute(RequestHelper.ATTRIBUTE_IGNORE_AUTHORITY_CHECK_KEY).toString() : "";
        return "y".equals(ignoreCheck);
    }

    public String getClientAddress() {
        Object value = this.getAttribute(RequestHelper.ATTRIBUTE_CLIENT_ADDRESS_KEY);
        return value != null ? value.toString() : "";
    }

    public String getProtocol() {
        HttpServletRequest request = this.getRequest();
        return request != null ? request.getProtocol() : "";
    }

    public String getMenuCode() {
        Object value = this.getAttribute(RequestHelper.ATTRIBUTE_MENU_CODE_KEY);
        return value != null ? value.toString() : "";
    }

    /**
     * Defaults to "o" when no client type is stored.
     */
    public String getClientType() {
        Object value = this.getAttribute(RequestHelper.ATTRIBUTE_CLIENT_TYPE_KEY);
        return value != null ? value.toString() : "o";
    }

    public String getClientName() {
        Object value = this.getAttribute(RequestHelper.ATTRIBUTE_CLIENT_NAME_KEY);
        return value != null ? value.toString() : "";
    }

    public String getAuthorityCode() {
        Object value = this.getAttribute(RequestHelper.ATTRIBUTE_AUTHORITY_CODE_KEY);
        return value != null ? value.toString() : "";
    }

    /**
     * Null when no request attributes are bound; otherwise the cast requires them to be
     * ServletRequestAttributes.
     */
    @Nullable
    public HttpServletRequest getRequest() {
        return RequestContextHolder.getRequestAttributes() != null ?
                ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest() : null;
    }

    @Nullable
    public HttpServletResponse getResponse() {
        return RequestContextHolder.getRequestAttributes() != null ?
                ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse() : null;
    }

    /**
     * Request scope wins whenever a request is bound, even if the key exists only in
     * ThreadContextHolder. Returns null when neither context exists or the key is missing.
     */
    @Nullable
    public Object getAttribute(final String key) {
        if (RequestContextHolder.getRequestAttributes() != null) {
            return RequestContextHolder.getRequestAttributes().getAttribute(key, RequestAttributes.SCOPE_REQUEST);
        } else if (ThreadContextHolder.getAttributes() != null) {
            return ThreadContextHolder.getAttributes().getAttribute(key);
        } else {
            return null;
        }
    }

    /**
     * With no context bound, the value is silently dropped.
     */
    public void setAttribute(final String key, final Object value) {
        if (RequestContextHolder.getRequestAttributes() != null) {
            RequestContextHolder.getRequestAttributes().setAttribute(key, value, RequestAttributes.SCOPE_REQUEST);
        } else if (ThreadContextHolder.getAttributes() != null) {
            ThreadContextHolder.getAttributes().setAttribute(key, value);
        }
    }

    public void removeAttribute(final String key) {
        if (RequestContextHolder.getRequestAttributes() != null) {
            RequestContextHolder.getRequestAttributes().removeAttribute(key, RequestAttributes.SCOPE_REQUEST);
        } else if (ThreadContextHolder.getAttributes() != null) {
            ThreadContextHolder.getAttributes().removeAttribute(key);
        }
    }

    /**
     * Returns an empty array, not null, when no context is bound.
     */
    public String[] getAttributeNames() {
        if (RequestContextHolder.getRequestAttributes() != null) {
            return RequestContextHolder.getRequestAttributes().getAttributeNames(RequestAttributes.SCOPE_REQUEST);
        } else if (ThreadContextHolder.getAttributes() != null) {
            return ThreadContextHolder.getAttributes().getAttributeNames();
        } else {
            return new String[]{};
        }
    }
}
