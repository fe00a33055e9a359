/*
 * Exposes the system module's HTTP API under the path prefix system, so a handler mapped to
 * /authentication answers POST /system/authentication; every handler takes POST except the
 * update-package download, which takes GET. Most handlers are thin pass-throughs: Spring binds the
 * JSON body into Params, SelectParams, DataTable or DynamicQueryModelDesc, the call goes to the
 * injected CoreService or a helper bean, and the returned DataRow or DataTable is serialised back.
 * Only a few handlers add logic: the SSO re-login gate, the argument checks in checkData and
 * internalGetLogData, the JSON packing of log lists, and the IM handlers that overwrite user codes
 * with the caller's own. Handlers returning void give the HttpServletResponse to a service that
 * writes the body itself. Each handler has its own set of Ignore annotations, so a handler copied
 * as a template must keep or deliberately change that set.
 */
package com.renvevex.ims.system.controller;

import com.renvevex.ims.fa.core.cluster.util.NodeUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.annotation.IgnoreTokenExpire;
import com.renvevex.ims.fa.web.annotation.IgnoreUserCheck;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModel;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModelDesc;
import com.renvevex.ims.fa.web.export.ExportHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;
import com.renvevex.ims.fa.web.util.UpPackService;
import com.renvevex.ims.system.service.CodeGenerateService;
import com.renvevex.ims.system.service.CoreService;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * @ClassName: CoreController
 * @description: 核心Controller
 */
@RestController
@RequestMapping(value = "system")
public class CoreController extends BaseController {

    /**
     * Target of most handlers; each one forwards its bound body unchanged, or after the small
     * edits noted below, to the CoreService method of the same or a similar name.
     */
    @Autowired
    private CoreService coreService;

    /**
     * Only getNodeInfo uses it, for the cluster-wide node view, while internalGetNodeInfo goes to
     * serverMonitorHelper instead.
     */
    @Autowired
    private ClusterHelper clusterHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private AuthorityHelper authorityHelper;

    /**
     * Serves both dynamic query endpoints from the same DynamicQueryModelDesc body, one returning
     * rows and one writing an export into the response.
     */
    @Autowired
    private DynamicQueryModel dynamicQueryModel;

    /**
     * Used only by exportTable, which passes null as the third argument.
     */
    @Autowired
    private ExportHelper exportHelper;

    /**
     * Used only by generateCode, the one handler here that reaches CodeGenerateService.
     */
    @Autowired
    private CodeGenerateService codeGenerateService;

    /**
     * Builds the client table for getClients, while the per-client detail, log and kick-out calls
     * go through coreService.
     */
    @Autowired
    private ClientMonitorHelper clientMonitorHelper;

    /**
     * Supplies the server table, the local node info and the auth data used by the internal
     * handlers.
     */
    @Autowired
    private ServerMonitorHelper serverMonitorHelper;

    /**
     * Serves only getUpPackInfo, whereas getUpPackData and the download go through coreService.
     */
    @Autowired
    private UpPackService upPackService;

    /**
     * Read only by ssoReLogin to fetch the enable_sso_login system parameter on every call, so a
     * change to that parameter applies to the next request.
     */
    @Autowired
    private ParamHelper paramHelper;

    /**
     * 系统认证
     *
     * @param params 参数
     * @return 认证结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/authentication", method = RequestMethod.POST)
    public DataRow authentication(@RequestBody final Params params) {
        // Carries all three Ignore markers, like the other pre-login calls such as ssoLogin,
        // getAvailableLocale and getMessage, so it must not rely on a current user being present.
        return coreService.authentication(params);
    }

    /**
     * sso登陆
     *
     * @param inParams 参数
     * @return 结果信息
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/sso/login", method = RequestMethod.POST)
    public DataRow ssoLogin(@RequestBody final Params inParams, HttpServletRequest request) {
        // The raw HttpServletRequest is passed along with the body so the service can read request
        // details that the JSON body does not carry.
        return coreService.ssoLogin(inParams, request);
    }

    /**
     * sso重登录，仅在系统参数enable_sso_login为y时可用
     *
     * @param params 参数
     * @return 结果信息
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/sso/reLogin", method = RequestMethod.POST)
    public DataRow ssoReLogin(@RequestBody final Params params) {
        // The parameter is read before any work is done, so a disabled re-login never reaches
        // coreService.
        String value = paramHelper.getString("enable_sso_login");
        // The comparison is exact and case-sensitive with the literal first: "y" passes, while
        // "Y", "yes" or a missing parameter (null) all fail, and null cannot cause a
        // NullPointerException here.
        if (!"y".equals(value)) {
            // messageHelper is inherited from BaseController; the BusinessException ends the
            // request before the service call.
            throw new BusinessException(messageHelper.get("sys.msg.0512"));
        }
        // Reached only when enable_sso_login is exactly "y".
        return coreService.ssoReLogin(params);
    }

    /**
     * 获取可用的语言环境
     *
     * @param params 参数
     * @return 可用的语言环境
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/getAvailableLocale", method = RequestMethod.POST)
    public DataTable getAvailableLocale(@RequestBody final Params params) {
        // Needs no login, so the client can load locales before authenticating.
        return coreService.getAvailableLocale(params);
    }

    /**
     * 获取语言环境下的语言信息
     *
     * @param params 参数
     * @return 语言信息
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/getMessage", method = RequestMethod.POST)
    public DataTable getMessage(@RequestBody final Params params) {
        // Also open before login, so translated texts are available on the login screen.
        return coreService.getMessage(params);
    }

    /**
     * 获取用户菜单
     *
     * @param params 参数
     * @return 用户菜单数结构
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getMenu", method = RequestMethod.POST)
    public DataTable getMenu(@RequestBody final Params params) {
        // Requires authentication but skips the authority check, because the menu itself is what
        // tells the client which functions the user may use.
        return coreService.getMenu(params);
    }

    /**
     * 获取菜单项信息
     *
     * @param params 参数
     * @return 菜单项信息
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getMenuInfo", method = RequestMethod.POST)
    public DataTable getMenuInfo(@RequestBody final Params params) {
        return coreService.getMenuInfo(params);
    }

    /**
     * 获取当前系统时间
     *
     * @param params 参数
     * @return 系统时间
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/getCurrentTime", method = RequestMethod.POST)
    public DataRow getCurrentTime(@RequestBody final Params params) {
        // Open without authentication, so a client can read the server clock before it has a
        // token.
        return coreService.getCurrentTime(params);
    }

    /**
     * 获取列映射表
     *
     * @param params 参数
     * @return 查询到的字段映射信息
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getColumnMap", method = RequestMethod.POST)
    public DataTable getColumnMap(@RequestBody final Params params) {
        return coreService.getColumnMap(params);
    }

    /**
     * 获取应用系统列表信息
     *
     * @param params 参数
     * @return 系统列表
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getSystem", method = RequestMethod.POST)
    public DataTable getSystem(@RequestBody final Params params) {
        return coreService.getSystem(params);
    }

    /**
     * 系统登出
     *
     * @param params 参数
     * @return 执行结果信息
     */
    @IgnoreAuthorityCheck
    @IgnoreTokenExpire
    @RequestMapping(value = "/logout", method = RequestMethod.POST)
    public DataRow logout(@RequestBody final Params params) {
        // Marked with IgnoreTokenExpire, like refreshToken, so a caller whose token has lapsed can
        // still log out.
        return coreService.logout(params);
    }

    /**
     * 刷新令牌
     *
     * @param params 参数
     * @return 执行结果信息
     */
    @IgnoreAuthorityCheck
    @IgnoreTokenExpire
    @RequestMapping(value = "/refreshToken", method = RequestMethod.POST)
    public DataRow refreshToken(@RequestBody final Params params) {
        // Shares logout's IgnoreTokenExpire marker, so an expired token can still be exchanged
        // here.
        return coreService.refreshToken(params);
    }

    /**
     * 修改用户密码
     *
     * @param params 参数
     * @return DataRow
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/changePass", method = RequestMethod.POST)
    public DataRow changePass(@RequestBody final Params params) {
        return coreService.changePass(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getSelector", method = RequestMethod.POST)
    public DataTable getSelector(@RequestBody final Params params) {
        // Selector definitions and their execution are split across two calls; executeSelector
        // below receives the parameters after the client has built them from this result.
        return coreService.getSelector(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/executeSelector", method = RequestMethod.POST)
    public DataTable executeSelector(@RequestBody final Params params) {
        return coreService.executeSelector(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getModelColumns", method = RequestMethod.POST)
    public DataTable getModelColumns(@RequestBody final Params params) {
        return coreService.getModelColumns(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/checkData", method = RequestMethod.POST)
    public DataRow checkData(@RequestBody final Params params) {

        // checkHelper is inherited from BaseController and validates check_type under rule 3L
        // before the Collection test below runs.
        checkHelper.checkParams(params, "check_type", 3L);
        // check_type 必须为数组
        Object checkTypeValue = params.getObject("check_type");
        // A scalar such as a lone string fails this instanceof test, and so does null, because
        // instanceof is false for null; both paths throw SystemException instead of reaching
        // checkData.
        if (!(checkTypeValue instanceof Collection)) {
            throw new SystemException(messageHelper.get("common.must.string.array"));
        }

        // Reached only once check_type holds a Collection, so checkData can iterate it without a
        // type test of its own.
        return checkHelper.checkData(params);
    }

    @RequestMapping(value = "/getNodeInfo", method = RequestMethod.POST)
    public DataRow getNodeInfo(@RequestBody final Params params) {
        // Has no Ignore markers, so authority checks apply, unlike internalGetNodeInfo, which
        // reads only the local server.
        return clusterHelper.getNodeInfo(params);
    }

    @RequestMapping(value = "/getLogList", method = RequestMethod.POST)
    public DataRow getLogList(@RequestBody final Params params) {
        // Together with getLogData this forms a two-step browse: list the log files first, then
        // fetch one file's content.
        return coreService.getLogList(params);
    }

    @RequestMapping(value = "/getLogData", method = RequestMethod.POST)
    public void getLogData(@RequestBody final Params params, final HttpServletResponse response) {
        // Returns void, so with the HttpServletResponse argument Spring treats the response as
        // fully handled by the service, which writes the log content itself.
        coreService.getLogData(params, response);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getUserAuthority", method = RequestMethod.POST)
    public DataRow getUserAuthority(@RequestBody final Params params) {
        return coreService.getUserAuthority(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getMenuCfg", method = RequestMethod.POST)
    public DataTable getMenuCfg(@RequestBody final Params params) {
        return coreService.getMenuCfg(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/saveMenuCfg", method = RequestMethod.POST)
    public DataRow saveMenuCfg(@RequestBody final DataTable dataTable) {
        // Takes a whole DataTable body, so several menu configuration rows are saved in one call.
        return coreService.saveMenuCfg(dataTable);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/dynamicQueryModel/select", method = RequestMethod.POST)
    public DataTable dynamicQueryModelSelect(@RequestBody final DynamicQueryModelDesc modelDesc) {
        // Both dynamic query endpoints take the same descriptor, so a client can export exactly
        // what it just selected by sending the same body again.
        return dynamicQueryModel.select(modelDesc);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/dynamicQueryModel/export", method = RequestMethod.POST)
    public void dynamicQueryModelExport(@RequestBody final DynamicQueryModelDesc modelDesc,
                                        final HttpServletResponse response) {
        // Writes the export file into the response; nothing is returned to Spring.
        dynamicQueryModel.export(modelDesc, response);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/heartBeat", method = RequestMethod.POST)
    public DataRow heartBeat(@RequestBody final Params params) {
        // Open without login so clients can ping the server whether or not they hold a session.
        return coreService.heartBeat(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getMenuReportList", method = RequestMethod.POST)
    public DataTable getMenuReportList(@RequestBody final Params params) {
        return coreService.getMenuReportList(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getReport", method = RequestMethod.POST)
    public DataRow getReport(@RequestBody final Params params) {
        return coreService.getReport(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/addMenuReport", method = RequestMethod.POST)
    public DataRow addMenuReport(@RequestBody final Params params) {
        return coreService.addMenuReport(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/delMenuReport", method = RequestMethod.POST)
    public DataRow delMenuReport(@RequestBody final Params params) {
        return coreService.delMenuReport(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/downLoadReport", method = RequestMethod.POST)
    public void downLoadReport(@RequestBody final Params params, final HttpServletResponse response) {
        // Streams the report file into the response, so the handler returns void.
        coreService.downLoadReport(params, response);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/updateReport", method = RequestMethod.POST)
    public DataRow updateReport(@RequestBody final Params params) {
        return coreService.updateReport(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getUiMetaData", method = RequestMethod.POST)
    public DataRow getUiMetaData(@RequestBody final Params params) {
        return coreService.getUiMetaData(params);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/internalGetNodeInfo", method = RequestMethod.POST)
    public DataRow internalGetNodeInfo(@RequestBody final Params params) {
        // The body is required by @RequestBody but never read; an empty JSON object is enough,
        // while a missing body is rejected by Spring before this line.
        return serverMonitorHelper.getNodeInfo();
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/internalGetLogList", method = RequestMethod.POST)
    public DataRow internalGetLogList(@RequestBody final Params params) {
        // An absent dir key becomes an empty string and is passed to NodeUtils.getLogList as is,
        // so the call never receives null.
        String dir = params.exists("dir") ? params.getString("dir") : "";
        // A fresh row is built here because this handler packs the result itself instead of
        // delegating to a service.
        DataRow result = DataRowImpl.create();
        // The list is turned into a JSON string before it is stored, so callers read log_list as
        // text and must parse it again.
        result.setObject("log_list", CoreUtils.objectToJson(NodeUtils.getLogList(dir)));
        return result;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/internalGetLogData", method = RequestMethod.POST)
    public DataRow internalGetLogData(@RequestBody final Params params) {

        // file_name is checked under rule 3L and offset under rule 5L, in that order, before any
        // file access.
        checkHelper.checkParams(params, "file_name", 3L);
        checkHelper.checkParams(params, "offset", 5L);

        // The row is created before the read so the try block only has to fill in log_data.
        DataRow result = DataRowImpl.create();
        try {
            // NodeUtils.getLogData takes the whole Params object, so it reads file_name, offset
            // and any other keys itself.
            result.setObject("log_data", NodeUtils.getLogData(params));
        } catch (IOException e) {
            // The checked IOException is wrapped, keeping its message and cause, because the
            // handler declares no throws clause; SystemException must therefore be unchecked.
            throw new SystemException(e.getMessage(), e);
        }
        return result;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/internalGetAuthData", method = RequestMethod.POST)
    public DataRow internalGetAuthData(@RequestBody final Params params) {
        // Marked like the other internal handlers: authentication and authority checks are
        // skipped, and the request body goes straight to serverMonitorHelper.
        return serverMonitorHelper.getAuthData(params);
    }

    @IgnoreAuthentication
    @RequestMapping(value = "/exportTable", method = RequestMethod.POST)
    public void exportTable(@RequestBody final Params exportParams, final HttpServletResponse response) {
        // The request's exportParams and the response are handed over whole, with null as the
        // third argument; the helper writes the file into the response.
        exportHelper.export(exportParams, response, null);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @RequestMapping(value = "/userAuthorityVerify", method = RequestMethod.POST)
    public DataRow userAuthorityVerify(@RequestBody final Params params) {
        // Open without login, like authentication, so credentials can be checked before a session
        // exists.
        return coreService.userAuthorityVerify(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getWorkbenchCfg", method = RequestMethod.POST)
    public DataRow getWorkbenchCfg(@RequestBody final Params params) {
        return coreService.getWorkbenchCfg(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/saveWorkbenchCfg", method = RequestMethod.POST)
    public DataRow saveWorkbenchCfg(@RequestBody final Params params) {
        return coreService.saveWorkbenchCfg(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getWidgets", method = RequestMethod.POST)
    public DataTable getWidgets(@RequestBody final Params params) {
        return coreService.getWidgets(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/updateStatistics", method = RequestMethod.POST)
    public DataRow updateStatistics(@RequestBody final Params params) {
        return coreService.updateStatistics(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getRecentlyMenuList", method = RequestMethod.POST)
    public DataTable getRecentlyMenuList(@RequestBody final Params params) {
        return coreService.getRecentlyMenuList(params);
    }

    /**
     * 获取更新包信息
     *
     * @param params 参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @IgnoreUserCheck
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getUpPackInfo", method = RequestMethod.POST)
    public DataRow getUpPackInfo(@RequestBody final Params params) {
        // Open before login like the download below, so a client can ask for update-package
        // information without a session.
        return upPackService.getUpPackInfo(params);
    }

    @IgnoreUserCheck
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getUpPackData", method = RequestMethod.POST)
    public DataRow getUpPackData(@RequestBody final Params params) {
        // Routed through coreService.getPackData, not upPackService, unlike getUpPackInfo above.
        return coreService.getPackData(params);
    }

    @IgnoreUserCheck
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/downLoadUpPack", method = RequestMethod.GET)
    public void downLoadPack(final HttpServletRequest request, final HttpServletResponse response) {
        // The GET request has no JSON body, so the two query parameters are copied into a new
        // DataRow to give the service the same row shape as the POST handlers.
        DataRow dataRow = new DataRowImpl();
        // request.getParameter returns null for an absent parameter, and that value is handed to
        // setString as is.
        dataRow.setString("up_pack_code", request.getParameter("up_pack_code"));
        dataRow.setString("att_name", request.getParameter("att_name"));
        // The service writes the package file into the response, so the handler returns void.
        coreService.downLoadPack(dataRow, response);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getConfig", method = RequestMethod.POST)
    public DataRow getConfig(@RequestBody final Params params) {
        return coreService.getConfig(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/updateFavorite", method = RequestMethod.POST)
    public DataRow updateFavorite(@RequestBody final DataTable dataTable) {
        // Favorites arrive as a DataTable, so several entries are updated in one request.
        return coreService.updateFavorite(dataTable);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/generateCode", method = RequestMethod.POST)
    public DataRow generateCode(@RequestBody final Params params) {
        // The one handler that reaches CodeGenerateService; it is still marked
        // IgnoreAuthorityCheck.
        return codeGenerateService.generateCode(params);
    }

    @RequestMapping(value = "/getClients", method = RequestMethod.POST)
    public DataTable getClients(@RequestBody final Params params) {
        // Client monitoring handlers carry no Ignore markers, so the full authentication and
        // authority checks apply to them.
        return clientMonitorHelper.getClientTable(params);
    }

    @RequestMapping(value = "/getClientInfo", method = RequestMethod.POST)
    public DataRow getClientInfo(@RequestBody final Params params) {
        return coreService.getClientInfo(params);
    }

    @RequestMapping(value = "/getClientLogList", method = RequestMethod.POST)
    public DataRow getClientLogList(@RequestBody final Params params) {
        return coreService.getClientLogList(params);
    }

    @RequestMapping(value = "/getClientLogData", method = RequestMethod.POST)
    public void getClientLogData(@RequestBody final Params params, final HttpServletResponse response) {
        coreService.getClientLogData(params, response);
    }

    @RequestMapping(value = "/getServers", method = RequestMethod.POST)
    public DataTable getServers(@RequestBody final Params params) {
        // Lists servers through serverMonitorHelper, the same bean that answers
        // internalGetNodeInfo on each node.
        return serverMonitorHelper.getServerTable(params);
    }

    @RequestMapping(value = "/kickOutClient", method = RequestMethod.POST)
    public DataRow kickOutClient(@RequestBody final Params params) {
        // Has no Ignore markers, so only callers who pass the authority check can reach the
        // kick-out.
        return coreService.kickOutClient(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/checkAttPreviewLimit", method = RequestMethod.POST)
    public DataRow checkAttPreviewLimit(@RequestBody final Params params) {
        return coreService.checkAttPreviewLimit(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/checkDeviceOnLine", method = RequestMethod.POST)
    public DataRow checkDeviceOnLine(@RequestBody final Params params) {
        return coreService.checkDeviceOnLine(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imSendMsg", method = RequestMethod.POST)
    public DataRow imSendMsg(@RequestBody final Params params) {
        // Any im_from_user_code sent in the body is overwritten with the current user's code, so
        // the sender always comes from the request context; getUser() must not return null here,
        // or getUserCode() throws a NullPointerException.
        params.setString("im_from_user_code", requestHelper.getUser().getUserCode());
        return coreService.imSendMsg(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imUpLoad", method = RequestMethod.POST)
    public DataRow imUpLoad(@RequestBody final Params params) {
        return coreService.imUpLoad(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imDownLoad", method = RequestMethod.POST)
    public void imDownLoad(@RequestBody final Params params, final HttpServletResponse response) {
        coreService.imDownLoad(params, response);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imGetData", method = RequestMethod.POST)
    public DataRow imGetData(@RequestBody final Params params) {
        return coreService.imGetData(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imGetUserStat", method = RequestMethod.POST)
    public DataTable imGetUserStat(@RequestBody final Params params) {
        // The recipient is fixed to the current user, overwriting any value from the client.
        params.setString("im_to_user_code", requestHelper.getUser().getUserCode());
        // im_is_del is always set to "n" before the call, whatever the request held.
        params.setString("im_is_del", "n");
        return coreService.imGetUserStat(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imUserStatAction", method = RequestMethod.POST)
    public DataRow imUserStatAction(@RequestBody final Params params) {
        // As in imGetUserStat, the recipient is forced to the current user before the action runs.
        params.setString("im_to_user_code", requestHelper.getUser().getUserCode());
        return coreService.imUserStatAction(params);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imGetUserMsg", method = RequestMethod.POST)
    public DataTable imGetUserMsg(@RequestBody final SelectParams selectParams) {
        // The IM list queries take SelectParams rather than Params, unlike the IM actions above.
        return coreService.imGetUserMsg(selectParams);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imGetUserGroupList", method = RequestMethod.POST)
    public DataTable imGetUserGroupList(@RequestBody final SelectParams selectParams) {
        return coreService.imGetUserGroupList(selectParams);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imGetGroupUsers", method = RequestMethod.POST)
    public DataTable imGetGroupUsers(@RequestBody final SelectParams selectParams) {
        return coreService.imGetGroupUsers(selectParams);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imGetNotExistsGroupUsers", method = RequestMethod.POST)
    public DataTable imGetNotExistsGroupUsers(@RequestBody final SelectParams selectParams) {
        return coreService.imGetNotExistsGroupUsers(selectParams);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/imGroupUserAction", method = RequestMethod.POST)
    public DataRow imGroupUserAction(@RequestBody final DataTable dataTable) {
        // Group membership changes arrive as a DataTable, one row per affected user.
        return coreService.imGroupUserAction(dataTable);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getBiMetaData", method = RequestMethod.POST)
    public DataRow getBiMetaData(@RequestBody final Params params) {
        // Requires authentication but skips the authority check, like most of the user-facing
        // metadata calls in this controller.
        return coreService.getBiMetaData(params);
    }
}
