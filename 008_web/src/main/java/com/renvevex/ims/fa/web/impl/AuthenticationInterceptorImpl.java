/*
 * Spring MVC interceptor that runs before each controller method to record client details on the
 * request and then authenticate and authorize the call. For handler methods it stores client type,
 * name, address and time zone. It then either admits an anonymous call to an IgnoreAuthentication
 * endpoint or verifies the access_token header, loading locale, token group and user into request
 * attributes. Next it applies an IP whitelist to /sup/ paths. Unless annotations skip the checks,
 * it rejects kicked clients and grant failures, and finally hands the URL to AuthorityHelper. Each
 * rejection throws a SystemException with logging turned off; returning true lets the request
 * proceed.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.annotation.IgnoreTokenExpire;
import com.renvevex.ims.fa.web.annotation.IgnoreUserCheck;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.token.TokenHelper;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.lang.reflect.Method;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 默认的授权拦截器
 */
public class AuthenticationInterceptorImpl implements HandlerInterceptor {
    /**
     * 超级用户的url前缀
     */
    private static final String SUP_URL_PREFIX = "/sup/";
    /**
     * 本地host地址，默认要添加到授权列表中
     */
    private static final String LOCAL_HOST_IP = "127.0.0.1";

    /**
     * Injected by Spring. Apart from the access_token header, the code reads the request through
     * requestHelper.getRequest() rather than the preHandle argument.
     */
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private TokenHelper tokenHelper;
    @Autowired
    private UserCacheHelper userCacheHelper;
    @Autowired
    private AuthorityHelper authorityHelper;
    @Autowired
    private CheckBridgeHelper checkBridgeHelper;
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private ParamHelper paramHelper;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        // Handlers that are not controller methods pass with no attributes set and no checks.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        // Client attributes are stored before any check, so they are already present when a later
        // step throws.
        requestHelper.setAttribute("_client_type_", getClientType());
        requestHelper.setAttribute("_client_name_", getClientName());
        requestHelper.setAttribute("_client_address_", getClientAddress());
        requestHelper.setAttribute("_time_zone_", getTimeZone());

        String accessToken = request.getHeader("access_token");
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        // Anonymous access applies only when the header is empty. A token sent to such an endpoint
        // is still verified below, and a bad one is rejected.
        if ((method.isAnnotationPresent(IgnoreAuthentication.class) ||
                method.getDeclaringClass().isAnnotationPresent(IgnoreAuthentication.class)) && StringUtils.isEmpty(accessToken)) {
            // IgnoreUserCheck is read from the method only. Without it, a guest user fills the
            // _user_ attribute.
            if (!method.isAnnotationPresent(IgnoreUserCheck.class)) {
                requestHelper.setAttribute("_user_", userCacheHelper.createGuestUser());
            }
            return true;
        }

        // Any other endpoint with no token fails with code 2002.
        if (StringUtils.isEmpty(accessToken)) {
            SystemException exception = new SystemException(2002, messageHelper.get("common.un.authentication"));
            exception.setSupportLog(false);
            throw exception;
        }
        // IgnoreTokenExpire is read from the method only. The flag is passed to
        // tokenHelper.verify, which decides how expiry is treated.
        boolean checkTokenExpire = !method.isAnnotationPresent(IgnoreTokenExpire.class);
        DataRow tokenParams = tokenHelper.verify(accessToken, checkTokenExpire);
        // Only tokens whose type field is 1 are accepted here. Any other type fails with code
        // 2000.
        if (tokenParams.getInt("type") != 1) {
            SystemException exception = new SystemException(2000, messageHelper.get("common.invalid.token"));
            exception.setSupportLog(false);
            throw exception;
        }

        requestHelper.setAttribute("_locale_", tokenParams.getString("locale_code"));
        requestHelper.setAttribute("_token_group_id_", tokenParams.getString("token_group_id"));
        requestHelper.setAttribute("_user_", userCacheHelper.getUser(tokenParams.getString("user_code")));

        // 判断超级用户的请求ip地址白名单
        String supUrl = requestHelper.getRequest().getRequestURI();
        if (StringUtils.isNotEmpty(supUrl) && supUrl.startsWith(SUP_URL_PREFIX)) {
            // Uses requestHelper's own address lookup, not the private getClientAddress below.
            String ip = requestHelper.getClientAddress();
            if (StringUtils.isNotEmpty(ip)) {
                String whiteList = paramHelper.getString("sup_access_whitelist");
                if (StringUtils.isNotEmpty(whiteList)) {
                    whiteList = whiteList + "," + LOCAL_HOST_IP;
                    String[] ipList = whiteList.split(",");
                    if (!ArrayUtils.contains(ipList, ip)) {
                        SystemException exception = new SystemException(
                                messageHelper.getAsFormat("sys.msg.0385", ip));
                        exception.setSupportLog(false);
                        throw exception;
                    }
                }
            }
        }

        // IgnoreAuthentication only gets this far when a token was sent, and it still skips the
        // authority checks.
        boolean skipCheck = method.isAnnotationPresent(IgnoreAuthorityCheck.class) ||
                method.isAnnotationPresent(IgnoreAuthentication.class) ||
                method.getDeclaringClass().isAnnotationPresent(IgnoreAuthentication.class);

        // Records the decision as "y" or "n" for code that runs later in the request.
        requestHelper.setAttribute("_ignoreAuthority_check_", skipCheck ? "y" : "n");
        if (!skipCheck) {
            String clientName = this.getClientName();
            // A client whose name has an entry in the kick lookup is refused. An empty client name
            // is never checked.
            if (StringUtils.isNotEmpty(clientName) && checkBridgeHelper.getKickClientObject(clientName) != null) {
                SystemException exception = new SystemException(2000, messageHelper.get("sys.msg.0375"));
                exception.setSupportLog(false);
                throw exception;
            }
            if (!grantHelper.isOk()) {
                String url = requestHelper.getRequest().getRequestURI();
                // A grant failure blocks only URLs containing neither "system" nor "bs" anywhere.
                // For example, "/api/order/list" is blocked but "/api/system/user" is not, and an
                // empty URL is let through.
                boolean ok = StringUtils.isNotEmpty(url) && url.indexOf("system") < 0 && url.indexOf("bs") < 0;
                if (ok) {
                    SystemException exception = new SystemException(grantHelper.getStatusMessage());
                    exception.setSupportLog(false);
                    throw exception;
                }
            }
            // Uses the same URL rule as above. An empty grant message means nothing is blocked.
            Object grantObject = checkBridgeHelper.getObject("grantObject");
            if (grantObject != null) {
                String url = requestHelper.getRequest().getRequestURI();
                boolean ok = StringUtils.isNotEmpty(url) && url.indexOf("system") < 0 && url.indexOf("bs") < 0;
                if (ok) {
                    String message = grantHelper.getGrantMsg(grantObject);
                    if (StringUtils.isNotEmpty(message)) {
                        SystemException exception = new SystemException(message);
                        exception.setSupportLog(false);
                        throw exception;
                    }
                }
            }
            // Final permission check. It runs only when skipCheck is false and every earlier check
            // has passed.
            authorityHelper.checkUrl();
        }
        return true;
    }

    /**
     * Both post-processing hooks defer to the interface defaults.
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        HandlerInterceptor.super.postHandle(request, response, handler, modelAndView);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        HandlerInterceptor.super.afterCompletion(request, response, handler, ex);
    }

    /**
     * 获取req请求的客户类型，默认为w
     *
     * @return client_type
     */
    private String getClientType() {
        // Defaults to "w" when there is no current request or the client_type header is empty.
        String result = "w";
        HttpServletRequest request = requestHelper.getRequest();
        if (request == null) {
            return result;
        }
        result = request.getHeader("client_type");
        if (StringUtils.isEmpty(result)) {
            result = "w";
        }
        return result;
    }

    /**
     * Returns null when there is no request or no time_zone header. TimeZone.getTimeZone maps an
     * unrecognised ID to GMT rather than failing.
     */
    private TimeZone getTimeZone() {
        TimeZone result = null;
        HttpServletRequest request = requestHelper.getRequest();
        if (request == null) {
            return result;
        }
        String timeZoneId = request.getHeader("time_zone");
        if (StringUtils.isNotEmpty(timeZoneId)) {
            result = TimeZone.getTimeZone(timeZoneId);
        }
        return result;
    }

    /**
     * 获取访问客户端的名称
     *
     * @return 客户端名称
     */
    private String getClientName() {
        String result = "";
        HttpServletRequest request = requestHelper.getRequest();
        if (request == null) {
            return result;
        }
        // An absent header becomes "", which makes the kick-list check above skip this client.
        result = request.getHeader("client_name");
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * 获取的客户端ip地址
     *
     * @return 客户端的ip地址
     */
    private String getClientAddress() {
        String result = "";
        HttpServletRequest request = requestHelper.getRequest();
        if (request == null) {
            return result;
        }
        // Tries headers in order, treating an empty value or "unknown" in any case as absent, then
        // falls back to the socket's remote address. The chosen header value is returned whole,
        // without splitting.
        result = request.getHeader("x-forwarded-for");
        if (StringUtils.isEmpty(result) || "unknown".equalsIgnoreCase(result)) {
            result = request.getHeader("Proxy-Client-IP");
        }
        if (StringUtils.isEmpty(result) || "unknown".equalsIgnoreCase(result)) {
            result = request.getHeader("WL-Proxy-Client-IP");
        }
        if (StringUtils.isEmpty(result) || "unknown".equalsIgnoreCase(result)) {
            result = request.getRemoteAddr();
        }
        return result;
    }
}
