package com.renvevex.ims.system.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CustomConfigure;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.cache.SelectorCacheHelper;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.util.SqlConvertHelper;
import com.renvevex.ims.fa.web.export.ExportHelper;
import com.renvevex.ims.fa.web.intercept.AuthenticationIntercept;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.token.TokenHelper;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.PasswordHelper;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;
import com.renvevex.ims.fa.web.util.SsoServiceIntercept;
import com.renvevex.ims.fa.web.util.UpPackService;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.SqlParamUtils;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.util.ClientHeartBeatDto;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.SelectorDto;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Objects;
import javax.servlet.http.HttpServletResponse;
import java.util.HashSet;
import java.util.Set;
import org.springframework.web.bind.annotation.RequestBody;
import com.renvevex.ims.fa.core.impl.UserDtoImpl;
import com.renvevex.ims.fa.core.util.UpgradePackageDesc;
import com.renvevex.ims.fa.core.util.ValueWrapper;
import com.renvevex.ims.fa.web.util.UserAuthorityDto;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import com.renvevex.ims.fa.core.util.EncryptUtils;
import com.renvevex.ims.fa.web.util.ClientDescDto;
import com.renvevex.ims.fa.web.util.ServerDescDto;
import java.util.Collections;
import java.util.Comparator;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import java.nio.charset.StandardCharsets;
import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;

/**
 * 应用引擎核心
 *
 */
@Service
public class CoreService extends BaseService
{
  /**
   * 日志
   */
  private final Logger logger = LoggerFactory.getLogger(CoreService.class);

  /**
   * Five mebibytes, 5*1024*1024 = 5,242,880 bytes, the same size as the read buffer that
   * unPackToDb allocates for splitting package entries into chunks.
   */
  private static final int UP_LOAD_BUFFER_SIZE=5*1024*1024;
  
  /**
   * Message keys whose client-type texts getAvailableLocale returns alongside the locale list. The
   * list is bound as one collection parameter, so the query receives it as an IN list of every key
   * below.
   */
  private static final List<String> LOGIN_MSG_KEYS=Arrays.asList("common.ui.button.yes",
      "common.ui.button.no",
      "common.ui.button.ok",
      "common.ui.button.cancel",
      "common.ui.button.close",
      "common.ui.loading",
      "common.ui.button.login",
      "common.ui.user",
      "common.ui.pass",
      "common.ui.language",
      "common.ui.remember.user",
      "common.ui.remember.pass",
      "common.ui.forget.pass",
      "common.ui.company.short.name",
      "common.ui.platform.name",
      "common.ui.not.empty",
      "common.ui.messagebox.more.error",
      "common.server.url.not.setup",
      "common.ui.please.call.admin",
      "common.ui.console",
      "common.ui.home.page",
      "common.ui.button.delete",
      "common.ui.button.save",
      "common.ui.prompt.delete.ask",
      "common.ui.colon",
      "common.ui.button.add",
      "common.ui.prompt.delete.success",
      "common.ui.prompt.save.success",
      "common.ui.server",
      "common.ui.local.device.info",
      "common.ui.pda",
      "common.ui.prompt",
      "common.ui.local.device.id",
      "common.ui.device.mf",
      "common.ui.device.model",
      "common.ui.local.device.desc",
      "common.ui.pda.url.invalid",
      "common.ui.server.url.fail",
      "common.ui.init.network",
      "common.config.name.is.null",
      "common.pda.url.is.null",
      "common.ui.pda.more.error.detail",
      "common.ui.about.copyright", 
      "common.ui.cs.config",
      "common.ui.cs.server.url",
      "common.ui.cs.listen.port",
      "common.ui.cs.connect.success",
      "common.ui.cs.connect.fail",
      "common.ui.cs.invalid.url",
      "column.collect_code",
      "common.cs.background.mode",
      "common.cs.default.user.code",
      "common.cs.default.pass",
      "common.cs.default.locale.code",
      "common.upgrade.no.update",
      "common.upgrade.success.restart",
      "common.upgrade.down.file",
      "common.cs.cfg.general",
      "common.cs.cfg.print",
      "common.cs.cfg.down.template",
      "common.cs.cfg.font.path",
      "common.cs.cfg.font.default",
      "common.cs.cfg.font.usettf",
      "common.cs.cfg.printdpi",
      "common.cs.cfg.bartender.openmultiprint",
      "common.cs.cfg.datas.path",
      "common.cs.cfg.datas.filename",
      "common.column.value.is.empty",
      "common.column.value.range.error.1",
      "common.column.value.not.numeric",
      "common.ui.tip.allow.domain",
      "common.ui.auto.login"
      );
  
  @Autowired
  private TokenHelper tokenHelper;
  
  @Autowired
  private UserCacheHelper userCacheHelper;
   
  /**
   * 密码助手
   */
  @Autowired
  private PasswordHelper passwordHelper;
  
  
  @Autowired
  private SelectorCacheHelper selectorCacheHelper;
  
  @Autowired
  private ConvertHelper convertHelper;
    
  @Autowired
  private ModelCacheHelper modelCacheHelper;
  
  @Autowired
  private SqlConvertHelper sqlConvertHelper;
  
  @Autowired
  private ConfigHelper configHelper;

  @Autowired
  private ClusterHelper clusterHelper;
  
  @Autowired
  private AttHelper attHelper;
  
  @Autowired
  private EventHelper eventHelper;
  
  @Autowired
  private ColumnMapHelper columnMapHelper;
  
  @Autowired
  private ExportHelper exportHelper;
  
  @Autowired
  private ParamHelper paramHelper;
  
  /**
   * Named-parameter template for the master database. The private select method runs paged and
   * capped queries on it directly, so it can hand the ResultSet to jdbcResultSetHelper instead of
   * going through masterDaoHelper.
   */
  @Autowired
  @Qualifier("masterJdbcTemplate")
  private NamedParameterJdbcTemplate masterJdbcTemplate;
  
  @Autowired
  private JdbcResultSetHelper jdbcResultSetHelper;
  
  @Autowired
  private UpPackService upPackService;
  
  @Autowired
  private ClientMonitorHelper clientMonitorHelper;

  @Autowired
  private RestTemplateHelper restTemplateHelper;
  
  @Autowired
  private ServerMonitorHelper serverMonitorHelper;
  
  @Autowired
  private CheckBridgeHelper checkBridgeHelper;
  
  /**
   * Optional bean. When it is absent, getMenu uses an empty custom code, which turns off the
   * custom-menu tagging and the extra super-user system.
   */
  @Autowired(required = false)
  private CustomConfigure customConfigure;
  
  @Autowired
  private QueryDaoHelper queryDaoHelper;
  
  @Autowired
  private SqlTrackerHelper sqlTrackerHelper;
  
  @Autowired
  private SsoServiceIntercept ssoServiceIntercept;
  
  /**
   * Optional bean. authenticationPass calls its before and after hooks only when the call is a
   * real login (login = "y"); a missing bean skips both hooks.
   */
  @Autowired(required = false)
  private AuthenticationIntercept authenticationIntercept;
  
  /**
   * 获取可用的语言环境
   * @param params 包含请求参数，不能为空。请求参数不携带，不起过滤作用
   * @return 返回可用的语言环境
   */
  public DataTable getAvailableLocale(final DataRow params) {
    //获取可有效的语言种类
    String sql="select global_id,locale_code, locale_name\n"
        + "from ims_locale where is_valid=:is_valid";
    // The value is written into the caller's row and is also used by the second query below, which
    // binds is_valid twice.
    params.setString("is_valid","y");
    // The locale table is the method's main result; the login texts are attached to it afterwards.
    DataTable dataTable=masterDaoHelper.select(sql, params);
    //获取登录界面消息键对应的消息值
    sql="select a.locale_code,a.msg_key,a.msg_value\n"
        + "from ims_message a\n"
        + "join ims_locale b\n"
        + "on a.locale_code=b.locale_code and b.is_valid=:is_valid\n"
        + "where a.is_valid=:is_valid and a.msg_type=:msg_type and a.msg_key in (:keys)";
    // Only messages of type "c" are wanted. The join to ims_locale drops messages whose locale is
    // not valid, so every returned text belongs to a locale in the first table.
    params.setString("msg_type", "c");
    params.setObject("keys", LOGIN_MSG_KEYS);
    // The texts ride in the ext area of the locale table under "ims_message", so one response
    // carries both the locale list and the login-screen captions.
    dataTable.getExt().setObject("ims_message", masterDaoHelper.select(sql, params));
    return dataTable;
  }
  
  
  /**
   * 身份认证，对用户输入的账号密码进行校验
   * @param params 包含请求参数，不能为空。必须包含用户账号、用户密码以及地区编码
   * @return 返回用户身份信息
   */
  public DataRow authentication(final DataRow params) {
    // Unlike ssoReLogin, this entry point makes pass mandatory. authenticationPass checks the
    // password only when pass is present and non-empty, so this check is what forces a password
    // comparison for ordinary logins.
    checkHelper.checkParams(params,new String[] {"user_code","pass","locale_code"},3L);
    return authenticationPass(params);
  }
  
  /**
   * Turns an SSO callback into a logged-in session. Every exception raised inside the try block,
   * including the disabled-feature BusinessException, is caught and returned as a row with
   * error_msg and a failure redirect_uri, so callers get a result row instead of an exception.
   */
  public DataRow ssoLogin(DataRow params,HttpServletRequest request) {
    try {
      // SSO is allowed only when the system parameter enable_sso_login is exactly "y"; any other
      // value, including an empty one, is rejected with sys.msg.0512.
      String value=paramHelper.getString("enable_sso_login");
      if(!"y".equals(value)) {
        throw new BusinessException(messageHelper.get("sys.msg.0512"));
      }

      DataRow ssoParams=ssoServiceIntercept.ssoLogin(params,request);
      // A non-empty error_msg from the interceptor means the external login failed. Its row is
      // copied into params under sso_params before the failure redirect URI is built, so that call
      // can read what the SSO side returned.
      if(ssoParams.existsAndNotEmpty("error_msg")) {
        params.setObject("sso_params",ssoParams);
        DataRow result=DataRowImpl.create()
            .setString("error_msg",ssoParams.getString("error_msg"))
            .setString("redirect_uri", ssoServiceIntercept.getSsoLoginFailedRedirectUri(params,request));
        return result;
      }
      
      // The interceptor must yield a user_code; a missing one raises an exception that the catch
      // block below turns into an error row.
      checkHelper.checkParams(ssoParams,"user_code",3L);
      // Falls back to zh_CN, the same default locale used by the message queries in this class,
      // when the SSO side gives no locale.
      String localeCode="zh_CN";
      if(ssoParams.existsAndNotEmpty("locale_code")) {
        localeCode=ssoParams.getString("locale_code");
      }
      // No pass key is set, so authenticationPass skips the password comparison. login = "y" makes
      // it write the login log and call the authentication hooks.
      DataRow loginParams=DataRowImpl.create()
          .setString("login","y")
          .setString("user_code",ssoParams.getString("user_code"))
          .setString("locale_code",localeCode);
      DataRow userInfoRow=authenticationPass(loginParams);
      // The redirect target from the SSO side is passed through only on success; the failure path
      // uses getSsoLoginFailedRedirectUri instead.
      if(ssoParams.existsAndNotEmpty("success_redirect_uri")) {
        userInfoRow.setString("redirect_uri",ssoParams.getString("success_redirect_uri"));
      }
      userInfoRow.setObject("sso_params",ssoParams);
      return userInfoRow;
    }catch(Exception ex) {
      DataRow result=DataRowImpl.create()
          .setString("error_msg",ex.getMessage())
          .setString("redirect_uri", ssoServiceIntercept.getSsoLoginFailedRedirectUri(params,request));
      return result;
    }
  }
  
  /**
   * 单点登录后重新认证（不作为登录处理）
   * @param params 包含请求参数，不能为空。必须包含用户账号以及地区编码
   * @return 返回用户身份信息
   */
  public DataRow ssoReLogin(final DataRow params) {
    // Re-authentication needs only user_code and locale_code. No password is checked, because pass
    // is not required here and authenticationPass compares passwords only when pass is present.
    checkHelper.checkParams(params,new String[] {"user_code","locale_code"},3L);
    // login = "n" stops authenticationPass from writing a login log entry and from calling the
    // authentication hooks. It overrides any login value the caller sent.
    params.setString("login","n");
    return authenticationPass(params);
  }
  
  /**
   * 获取可用的系统组件
   * @param params 包含请求参数，不能为空。可包含地区编码
   * @return 返回可用的系统组件
   */
  public DataTable getSystem(final DataRow params) {
    // An explicit, non-empty locale_code in the request wins; otherwise the locale of the current
    // request is used.
    String localeCode=params.existsAndNotEmpty("locale_code")?params.getString("locale_code"):requestHelper.getLocaleCode();
    // Each system name comes from the current locale's message and falls back to the zh_CN message
    // when that is null. A system is listed when it is both preset and licensed, or whenever it
    // has an outside_url, whatever the license says.
    String sql="select ims_system.system_code,\n"
        + "(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as system_name,\n"
        + "ims_system.icon_code,ims_system.background_color,ims_system.outside_url,ims_system.remark\n"
        + "from ims_system\n"
        + "left join ims_message on ims_system.system_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n"
        + "left join ims_message def_message\n"
        + "on ims_system.system_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n"
        + "where ims_system.is_valid=:is_valid\n"
        + "and ((ims_system.system_code in (:preset_system_list)\n"
        + "and ims_system.system_code in (:available_systems)) or ims_system.outside_url is not null)\n";
    StringBuilder sBuilder=new StringBuilder();
    sBuilder.append(sql);
    // A super user sees only the "sup" system. The extra and-clause is appended after the base
    // where text and before the order by.
    if(requestHelper.getUser()!=null&&requestHelper.getUser().isSupUser()) {
      sBuilder.append("\n");
      sBuilder.append("and ims_system.system_code=:system_code\n");
      params.setString("system_code", "sup");
    }
    // The order by has to come last, after every optional filter has been appended.
    sBuilder.append("\norder by ims_system.system_sort");
    params.setString("current_locale_code",localeCode);
    params.setString("default_locale_code","zh_CN");
    params.setString("is_valid","y");
    params.setObject("preset_system_list", Constants.PRESET_SYSTEM_LIST);
    // The licensed systems come from grantHelper on each call and are bound as an IN list.
    params.setObject("available_systems", grantHelper.availableSystems());
    return masterDaoHelper.select(sBuilder.toString(),params);
  }

  /**
   * Returns every client-type message text of one locale as key/value rows.
   */
  public DataTable getMessage(final DataRow params) {
    String sql="select msg_key,msg_value\n"
        + "from ims_message\n"
        + "where locale_code=:locale_code and is_valid=:is_valid and msg_type=:msg_type";
    // Only an absent locale_code is filled from the request; a key that is present keeps its own
    // value.
    if(!params.exists("locale_code")) {
      params.setString("locale_code",requestHelper.getLocaleCode());
    }
    params.setString("is_valid","y");
    params.setString("msg_type","c");
    return masterDaoHelper.select(sql,params);
  }
  
  
  /**
   * Builds the menu tree rows visible to the current user: valid menus of licensed systems that
   * match the requested client flags, with names localized and falling back to zh_CN, then
   * filtered by grantHelper.isAuthorized.
   */
  public DataTable getMenu(final DataRow params) {
    String localeCode=params.exists("locale_code")?params.getString("locale_code"):requestHelper.getLocaleCode();
    StringBuilder sBuilder=new StringBuilder();
    // getMenuWhereSql adds the client-flag filter. With none of is_web, is_pda or is_cs in params,
    // that filter is (1 = 2) and the query returns no rows.
    String sql="select	ims_menu.menu_code,ims_menu.menu_sort,\n"
        + "(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name,ims_menu.is_preset,\n"
        + "ims_menu.menu_type,ims_menu.menu_url,ims_menu.icon_code,ims_menu.system_code,ims_menu.parent_menu_code\n"
        + "from ims_menu\n"
        + "left join ims_message\n"
        + "on ims_menu.menu_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n"
        + "left join ims_message def_message\n"
        + "on ims_menu.menu_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n"
        + "where ims_menu.is_valid=:is_valid and ims_menu.system_code in (:available_systems) and "+this.getMenuWhereSql(params);
    sBuilder.append(sql);
    // An empty custom code turns off both the extra super-user system below and the custom-row
    // tagging after the query.
    String customCode=customConfigure!=null?customConfigure.getCode():"";
    // A super user who is not an admin is limited to the "sup" system plus the custom system when
    // one is configured. An admin who is also a super user skips this restriction.
    if(requestHelper.getUser()!=null&&requestHelper.getUser().isSupUser()&&!requestHelper.getUser().isAdmin()) {
      //超级用户菜单
      Collection<String> supSystemList=new ArrayList<String>(16);
      supSystemList.add("sup");
      if(StringUtils.isNotEmpty(customCode)) {
        supSystemList.add(customCode);
      }
      sBuilder.append("\n");
      sBuilder.append("and ims_menu.system_code in (:sup_system_code)\n");
      params.setObject("sup_system_code", supSystemList);
    }
    // Without a valid grant, only menus of type "m" and the two listed menu codes are returned.
    // With a grant, every type except "w" is returned; widgets are served by getWidgets instead.
    if(!grantHelper.isOk()) {
      sBuilder.append("\n");
      sBuilder.append("and (ims_menu.menu_type=:menu_type or ims_menu.menu_code in (:menu_code))\n");
      params.setString("menu_type","m");
      params.setObject("menu_code",Arrays.asList("system1109.06","system1109.03")); 
    }else {
      sBuilder.append("\nand ims_menu.menu_type<>:menu_type\n");
      params.setString("menu_type","w");
    }
    sBuilder.append("order by ims_menu.menu_sort");
    params.setString("current_locale_code",localeCode);
    params.setString("default_locale_code","zh_CN");
    params.setString("is_valid","y");
    params.setObject("available_systems", grantHelper.availableSystems());
    DataTable menuTable=masterDaoHelper.select(sBuilder.toString(),params);
    // Rows of the custom system are flagged is_custom = "y", and its type "m" rows are indexed by
    // menu_code so their children can be found by parent_menu_code.
    if(StringUtils.isNotEmpty(customCode)) {
      Map<String,DataRow> parentMenuMap=new HashMap<String,DataRow>(16);
      menuTable.forEach(dataRow->{
        if(StringUtils.equals(dataRow.getString("system_code"),customCode)) {
          dataRow.setString("is_custom","y");
          if("m".equals(dataRow.getString("menu_type"))){
            parentMenuMap.put(dataRow.getString("menu_code"), dataRow);
          }
        }
      });
      // Four passes over the table. On each pass, every flagged row whose parent is in the index
      // takes the parent row's system_code.
      for(int i=1;i<=4;i++) {
        menuTable.forEach(dataRow->{
          if(dataRow.exists("is_custom")&&dataRow.existsAndNotEmpty("parent_menu_code")) {
            DataRow parentMenuRow=parentMenuMap.get(dataRow.getString("parent_menu_code"));
            if(parentMenuRow!=null) {
              dataRow.setString("system_code", parentMenuRow.getString("system_code"));
            }
          }
        });
      }
    }
    // A new table is built rather than removing rows from menuTable while iterating it.
    // assignedColumnAttribute copies the column metadata of the query result, so the filtered
    // table keeps the same columns even when it is empty.
    DataTable mTable=new DataTable();
    mTable.assignedColumnAttribute(menuTable);
    menuTable.forEach(itemRow->{
      if(grantHelper.isAuthorized(itemRow)) {
        mTable.add(itemRow);
      }
    });
    return mTable;
  }
  
  
  /**
   * 获取菜单项详细信息（包含Web/PDA模块的Vue源程序和Java源程序）
   * @param params 包含请求参数，不能为空。必须包含菜单项编码
   * @return 返回DataTable数据
   */
  public DataTable getMenuInfo(final DataRow params) {
    // Returns a single-row table for one menu: the menu record with localized names and audit
    // names, its authority list, and, when the packaged resources exist, the view and model source
    // text.
    checkHelper.checkParams(params,"menu_code",3L);
    String sql="select	ims_menu.*,\n"
        + "ims_message.msg_value as menu_name,\n"
        + "ps.msg_value as parent_menu_name,\n"
        + "vt_system.system_name,\n"
        + "vi_created_name.created_name,\n"
        + "vi_updated_name.updated_name\n"
        + "from ims_menu\n"
        + "left join ims_menu pre on ims_menu.parent_menu_code=pre.menu_code\n"
        + "left join ims_message ps on pre.menu_name_key = ps.msg_key \n"
        + "and ps.locale_code=:current_locale_code\n"
        + "left join vi_created_name on ims_menu.created_by=vi_created_name.user_code\n"
        + "left join vi_updated_name on ims_menu.updated_by=vi_updated_name.user_code\n"
        + "left join ims_message on ims_menu.menu_name_key = ims_message.msg_key \n"
        + "and ims_message.locale_code=:current_locale_code\n"
        + "left join (\n"
        + "select system_code,ims_message.msg_value as system_name from ims_system\n"
        + "left join ims_message on ims_system.system_name_key = ims_message.msg_key\n"
        + "and ims_message.locale_code=:current_locale_code\n"
        + ") vt_system\n"
        + "on ims_menu.system_code=vt_system.system_code\n"
        + "where ims_menu.menu_code=:menu_code";
    params.setString("current_locale_code", requestHelper.getLocaleCode());
    DataTable dataTable=masterDaoHelper.select(sql, params);
    // A menu_code with no ims_menu row raises the column-undefined message instead of returning an
    // empty table.
    if(dataTable.isEmpty()) {
      throw new SystemException(checkHelper.getColumnUndefinedMsg(params,new String[] {"menu_code"}));
    }
    DataRow menuRow=dataTable.get(0);
    sql="select ims_menu_authority.*,ims_authority.seq,ims_message.msg_value as authority_name\n"
        +"from ims_menu_authority\n"
        +"left join ims_authority on ims_menu_authority.authority_code=ims_authority.authority_code\n"
        +"left join ims_message on ims_authority.authority_name_key = ims_message.msg_key \n"
        +"and ims_message.locale_code=:current_locale_code\n"
        +"where ims_menu_authority.menu_code=:menu_code\n"
        +"order by ims_authority.seq";
    // The menu's authorities are attached to the menu row itself, sorted by the authority's seq.
    menuRow.setObject("ims_menu_authority",masterDaoHelper.select(sql, params));
    //获取Vue脚本及Java脚本
    String fullFileName="/com/renvevex/ims/common/resource/view";
    // is_web is tested first, so a menu flagged for both web and PDA resolves to the web view
    // folder. A menu with neither flag gets no view_source.
    if("y".equals(menuRow.getString("is_web"))) {
      fullFileName+="/web/";
    }else if("y".equals(menuRow.getString("is_pda"))){
      fullFileName+="/pda/";
    }else {
      fullFileName="";
    }
    if(StringUtils.isNotEmpty(fullFileName)) {
      // menu_url must have exactly two "/"-separated parts, each trimmed. For example, "sys/user"
      // with is_web "y" resolves to /com/renvevex/ims/common/resource/view/web/sys/user.vue.
      String[] valueMap=menuRow.getString("menu_url").split("/");
      if(valueMap.length==2) {
        fullFileName+=(valueMap[0].trim()+"/"+valueMap[1].trim())+".vue";
        try(InputStream stream=CoreService.class.getResourceAsStream(fullFileName);) {
          // A missing resource leaves view_source unset instead of failing; read errors are
          // rethrown as SystemException.
          if(stream!=null) {
            menuRow.setString("view_source", TextFileUtils.getText(stream));
          }
        }catch(Exception ex) {
          throw new SystemException(ex.getMessage(),ex);
        }
      }
    }
    // The model source is looked up for every menu, whatever its web or PDA flags. The file name
    // comes from CoreUtils.generateClassName applied to the second menu_url part with "Model.dat"
    // appended, placed under the first part's folder.
    fullFileName="/com/renvevex/ims/common/resource/model/";
    String[] valueMap=menuRow.getString("menu_url").split("/");
    if(valueMap.length==2) {
      fullFileName+=(valueMap[0].trim()+"/"+CoreUtils.generateClassName(valueMap[1].trim()+"Model.dat"));
      try(InputStream stream=CoreService.class.getResourceAsStream(fullFileName);) {
        // As with the view, a missing resource simply leaves java_source absent.
        if(stream!=null) {
          menuRow.setString("java_source", TextFileUtils.getText(stream));
        }
      }catch(Exception ex) {
        throw new SystemException(ex.getMessage(),ex);
      }
    }
    return dataTable;
  }

  /**
   * 获取数据库当前时间
   * @param params 参数不起作用
   * @return 返回数据库当前时间
   */
  public DataRow getCurrentTime(final DataRow params) {
    // The time comes from the database server through masterDaoHelper, not from the JVM clock, so
    // clients all share the database's notion of now.
    return DataRowImpl.create().setDate("current_time", masterDaoHelper.getServerDateTime()); 
  }

  
  /**
   * 获取值映射
   * @param params 包含请求参数，不能为空。可包含地区编码
   * @return 返回值映射数据
   */
  public DataTable getColumnMap(DataRow params) {
    // Returns every valid value mapping with its localized display name, falling back to zh_CN
    // when the current locale has no message.
    String localeCode=params.existsAndNotEmpty("locale_code")?params.getString("locale_code"):requestHelper.getLocaleCode();
    // The inner subquery keeps current-locale messages only when that locale is marked valid in
    // ims_locale. For an invalid locale, every name therefore falls back to the zh_CN text.
    String sql=" select ims_column_map.column_code,ims_column_map.column_value,ims_column_map.background_color,\n"
        +" (case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end ) as column_value_name\n"
        +" from ims_column_map\n"
        +" left join (\n"
        +"select ims_message.msg_key,ims_message.locale_code,ims_message.msg_value\n"
        +"from ims_message join ims_locale\n"
        +"on ims_message.locale_code=ims_locale.locale_code and ims_message.locale_code=:current_locale_code and ims_locale.is_valid=:is_valid\n"
        +") ims_message\n"
        +"on ims_column_map.column_value_key = ims_message.msg_key\n"
        +"and ims_message.locale_code=:current_locale_code\n"
        +"left join ims_message def_message\n"
        +"on ims_column_map.column_value_key = def_message.msg_key and def_message.locale_code=:default_locale_code\n"
        +" where ims_column_map.is_valid=:is_valid\n"
        +" order by ims_column_map.column_code, ims_column_map.global_id";
    // The ordering by column_code then global_id groups all values of one mapped column together
    // in a fixed order.
    params.setString("current_locale_code",localeCode);
    params.setString("default_locale_code","zh_CN");
    params.setString("is_valid","y");
    DataTable dataTable=masterDaoHelper.select(sql,params);
    return dataTable;
  }
  

    /**
     * Result of parsing a selector's list_column text. map goes from the bare lower-case column
     * code to the expression as written (or its alias), and tableNames holds each distinct table
     * prefix in the order first seen. executeSelector writes into map directly when it adds filter
     * columns.
     */
    static class SelectorColumnMap {
        private final Map<String, String> map;

        //需要结合select table_name的列进行输出，例如：select warehouse.warehouse_code....
        private final List<String> tableNames = new ArrayList<>(16);

		/**
		 * The map is kept by reference, so entries added later by executeSelector are visible
		 * through getMap.
		 */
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

    /**
     * 退出登录(需要指定client_name)
     *
     * @param params 参数
     * @return 返回为空
     */
    public DataRow logout(final DataRow params) {
        // Only a request that names its client posts an event. The event is a client_register
        // "remove" whose data is the JSON of a heartbeat DTO carrying just that name; the method
        // always returns an empty row.
        if (params.existsAndNotEmpty("client_name")) {
            ClientHeartBeatDto data = new ClientHeartBeatDto();
            data.setName(params.getString("client_name"));
            Params eventData = new Params();
            // All request keys are copied into the event first, so event_type, sub_type and data
            // set afterwards replace any caller values with those names.
            eventData.addAll(params);
            eventData.setString("event_type", "client_register");
            eventData.setString("sub_type", "remove");
            eventData.setString("data", CoreUtils.objectToJson(data));
            eventHelper.post(eventData);
        }
        return DataRowImpl.create();
    }

    /**
     * 刷新令牌
     *
     * @param params 包含刷新令牌的参数
     * @return 返回用户信息&访问令牌
     */
    public DataRow refreshToken(final DataRow params) {
        // Issues a new access token from a refresh token without asking for credentials again.
        checkHelper.checkParams(params, "refresh_token", 3L);
        String refreshToken = params.getString("refresh_token");
        DataRow tokenParams = tokenHelper.verify(refreshToken, false); //即使刷新令牌过期，下面还是需要判断是否真正过期
        Date currentTime = new Date();
        // Because verify was told not to enforce expiry, the expiry is checked here and raised as
        // error 2008 with the token-expired message.
        if (currentTime.after(tokenParams.getDate("expires_at"))) {
            throw new SystemException(2008, messageHelper.get("common.token.expires"));
        }
        DataRow result = DataRowImpl.create();
        // The user and locale come from the current request context, not from the refresh token
        // itself.
        UserDto currentUser = requestHelper.getUser();
        result.setString("user_code", currentUser.getUserCode());
        result.setString("user_name", currentUser.getUserName());
        result.setString("locale_code", requestHelper.getLocaleCode());
        String tokenGroupId = (String) requestHelper.getAttribute("_token_group_id_");
        // The group id in the refresh token must equal the _token_group_id_ request attribute, so
        // a refresh token only renews access tokens of its own group.
        if (!tokenParams.getString("token_group_id").equals(tokenGroupId)) {
            throw new SystemException(messageHelper.get("common.token.data.different")); //Token数据不一致
        }
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("user_code", result.getString("user_code"));
        dataRow.setString("client_type", requestHelper.getClientType());
        dataRow.setString("user_name", result.getString("user_name"));
        dataRow.setString("locale_code", result.getString("locale_code"));
        // The new access token keeps the same group id, so it can be refreshed again with the same
        // refresh token; type 1 matches the access-token type used in authenticationPass.
        dataRow.setString("token_group_id", tokenGroupId);
        dataRow.setInt("type", 1);
        result.setString("access_token", tokenHelper.getAccessToken(dataRow));
        return result;
    }

    /**
     * 修改密码
     *
     * @param params 包含修改密码参数
     * @return 返回为空
     */
    @MasterTransactional
    public DataRow changePass(final DataRow params) {
        // The three passwords arrive base64-encoded. They are decoded before hashing, while the
        // equality checks below compare the encoded strings.
        checkHelper.checkParams(params, new String[]{"old_pass", "new_pass", "confirm_pass"}, 3L);
        DataRow userParams = new DataRowImpl();
        userParams.setString("user_code", requestHelper.getUser().getUserCode());
        // The current user's row is read from ims_user so the stored hash and user code can be
        // used.
        DataRow userRow = checkHelper.checkData("ims_user", userParams, 9L);
        // Hashes are formed over user_code followed by the plain password, the same scheme used by
        // authenticationPass and by the encode call below.
        if (!passwordHelper.matches(userRow.getString("user_code") + CoreUtils.base64ToString(params.getString("old_pass")), userRow.getString("pass"))) {
            throw new SystemException(messageHelper.getSpec("common.old.pass.incorrect", requestHelper.getLocaleCode()));
        }
        if (!Objects.equals(params.getString("new_pass"), params.getString("confirm_pass"))) {
            throw new SystemException(messageHelper.getSpec("common.new.confirm.pass.incorrect", requestHelper.getLocaleCode()));
        }
        // Reusing the old password is refused unless the parameter new_old_pass_same is "y". The
        // comparison is on the base64 strings, which differ exactly when the decoded texts differ.
        if (!"y".equals(paramHelper.getString("new_old_pass_same")) &&
                StringUtils.equals(params.getString("old_pass"), params.getString("new_pass"))) {
            throw new SystemException(messageHelper.get("sys.msg.0315"));
        }
        String newPass = CoreUtils.base64ToString(params.getString("new_pass"));
        // Strength rules are applied to the decoded new password.
        checkHelper.verifyPassLegality(newPass);
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("pass", passwordHelper.encode(userRow.getString("user_code") + newPass));
        // Clearing pass_expire_date means authenticationPass no longer rejects the user for an
        // expired password or issues password-expiry notices.
        dataRow.setObject("pass_expire_date", null); //密码过有效期重设为空
        // The old_ entries carry the row's current user code and hash next to the new values for
        // updateTable.
        dataRow.setObject("old_user_code", userRow.getObject("user_code"));
        dataRow.setObject("old_pass", userRow.getObject("pass"));
        masterDaoHelper.updateTable("ims_user", dataRow);
        DataRow logRow = new DataRowImpl();
        // The change is recorded in the system log with type "m" and the user code as document
        // code; no password data is logged.
        logRow.setString("log_type", "m");
        logRow.setString("doc_code", userRow.getString("user_code"));
        logRow.setString("log_data", "");
        masterDaoHelper.insertImsLog(logRow);
        return DataRowImpl.create();
    }

    /**
     * 获取所有的选择器
     *
     * @param params 当前传递的参数
     * @return 返回选择器列表
     */
    public DataTable getSelector(final DataRow params) {
        // Lists every valid selector. Unlike the other name lookups here, a missing message falls
        // back to the raw selector_name_key, not to the zh_CN text.
        String localeCode = params.existsAndNotEmpty("locale_code") ? params.getString("locale_code") : requestHelper.getLocaleCode();
        String sql = "select\tims_selector.*,\n" +
                "(case when ims_message.msg_value is null then ims_selector.selector_name_key else ims_message.msg_value end) as selector_name\n" +
                "from ims_selector\n" +
                "left join ims_message on ims_selector.selector_name_key=ims_message.msg_key and ims_message.locale_code=:locale_code\n" +
                "where ims_selector.is_valid =:is_valid";
        params.setString("locale_code", localeCode);
        params.setString("def_locale_code", "zh_CN"); //默认语言
        params.setString("is_valid", "y");
        return masterDaoHelper.select(sql, params); // 查询有效的选择器列表
    }

    /**
     * 执行选择器
     *
     * @param params 当前的参数
     * @return 返回选择器的结果
     */
    public DataTable executeSelector(final DataRow params) {
        // Runs a cached selector definition as a query. It resolves the definition, applies
        // optional user power filters, builds the select list, from and where text, then calls the
        // private select with params as fixed bind values.
        SelectorDto selectorDto = null;
        // An unknown code raises the column-undefined message and a disabled selector the
        // not-enabled message, before any SQL is built.
        if (params.existsAndNotEmpty("selector_code")) { //按选择器代号取选择器定义
            selectorDto = selectorCacheHelper.getSelector(params.getString("selector_code"));
            if (selectorDto == null) {
                throw new SystemException(checkHelper.getColumnUndefinedMsg(params, new String[]{"selector_code"}));
            }
            if (!selectorDto.isValid()) {
                throw new SystemException(checkHelper.getColumnNotEnableMsg(params, new String[]{"selector_code"}));
            }
        }
        SelectParams selectParams = null;
        if (params.existsAndNotEmpty("selectparams")) {
            // Client paging, sorting and filter conditions arrive as JSON in selectparams and are
            // normalized by convertHelper; without it a default SelectParams is used.
            selectParams = CoreUtils.jsonToObject(params.getString("selectparams"), SelectParams.class);
            convertHelper.convertSelectParams(selectParams);
        } else {
            selectParams = new SelectParams();
        }
        //获取可用的系统列表
        if (params.notExists("available_systems")) {
            params.setObject("available_systems", grantHelper.availableSystems());
        }
        // The store-power flag survives only when the current user has a valid bs_store_power row
        // for org_code; the user code and ref_obj_type 1 are then bound for the selector's SQL.
        // Otherwise the key is removed, so SqlParserUtils.getSql later sees it absent.
        if (params.exists("apply_user_store_power")) {
            checkHelper.checkParams(params, "org_code", 1L);
            String sql = "select store_code from bs_store_power\n" +
                    "where org_code=:org_code\n" +
                    "and ref_obj_type=:ref_obj_type\n" +
                    "and ref_obj_code=:ref_obj_code\n" +
                    "and is_valid=:is_valid\n";
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setInt("ref_obj_type", 1);
            dataRow.setString("is_valid", "y");
            dataRow.setString("ref_obj_code", requestHelper.getUser().getUserCode());
            DataRow stroePowerRow = masterDaoHelper.selectOne(sql, dataRow);
            if (stroePowerRow != null) {
                params.setInt("ref_obj_type", 1);
                params.setString("ref_obj_code", requestHelper.getUser().getUserCode());
                params.setString("apply_user_store_power", "y");
            } else {
                params.remove("apply_user_store_power");
            }
        }
        // Same rule as the store power above, applied to bs_pl_power.
        if (params.exists("apply_user_pl_power")) {
            checkHelper.checkParams(params, "org_code", 1L);
            String sql = "select pl_code from bs_pl_power\n" +
                    "where org_code=:org_code\n" +
                    "and ref_obj_type=:ref_obj_type\n" +
                    "and ref_obj_code=:ref_obj_code\n" +
                    "and is_valid=:is_valid\n";
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setInt("ref_obj_type", 1);
            dataRow.setString("is_valid", "y");
            dataRow.setString("ref_obj_code", requestHelper.getUser().getUserCode());
            DataRow plPowerRow = masterDaoHelper.selectOne(sql, dataRow);
            if (plPowerRow != null) {
                params.setInt("ref_obj_type", 1);
                params.setString("ref_obj_code", requestHelper.getUser().getUserCode());
                params.setString("apply_user_pl_power", "y");
            } else {
                params.remove("apply_user_pl_power");
            }
        }
        // Material power is kept only when org parameter bsp177 exists, its comma list includes
        // user_ctl_item according to CoreUtils.includeElementOne, and the user has a bs_mtrl_user
        // row in that org. A miss at any step removes the key.
        if (params.exists("apply_user_mtrl_power")) {
            checkHelper.checkParams(params, new String[]{"org_code", "user_ctl_item"}, 3L);
            String qryOrgPrm = "select org_code,org_prm_code,org_prm_value from bs_org_prm\n" +
                    "where org_code=:org_code and org_prm_code='bsp177'";
            DataRow drOrgPrm = masterDaoHelper.selectOne(qryOrgPrm, params);
            if (drOrgPrm != null) {
                String orgPrmValue = drOrgPrm.getString("org_prm_value");
                boolean include = CoreUtils.includeElementOne(orgPrmValue, ",", new Object[]{params.getObject("user_ctl_item")});
                if (include) {
                    String qryMtrlUser = "select 1 from bs_mtrl_user where org_code=:org_code and user_code=:user_code";
                    params.setString("user_code", requestHelper.getUser().getUserCode());
                    if (!masterDaoHelper.hasData(qryMtrlUser, params)) {
                        params.remove("apply_user_mtrl_power");
                    }
                } else {
                    params.remove("apply_user_mtrl_power");
                }
            } else {
                params.remove("apply_user_mtrl_power");
            }
        }
        //查询语句只取自选择器定义，必须传入选择器代号
        if (selectorDto == null) {
            checkHelper.checkParams(params, "selector_code", 3L);
        }
        //搜索列默认为空字符串
        if (params.notExists("search_column")) {
            params.setString("search_column", "");
        }
        //获取当前的列名的值
        String listColumns = selectorDto != null ? selectorDto.getListColumn() : params.getString("list_column");
        //获取搜索列
        String searchColumns = selectorDto != null ? selectorDto.getSearchColumn() : params.getString("search_column");
        //获取当前的表名的值
        String tableName = selectorDto != null ? selectorDto.getListTableName() : params.getString("list_table_name");

        //获取排序的列
        String orderBy = selectorDto != null ? selectorDto.getListSortColumn() : params.getString("list_sort_column");
        // An order the client already chose is kept; the selector's sort column only fills an
        // empty one.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy(orderBy);
        }
        //生成最终的查询展示列
        StringBuilder listColumnBuilder = new StringBuilder();
        //获取查询展示列的信息
        SelectorColumnMap columnMap = SelectorUtils.getSelectorColumnMap(listColumns);
        // global_id is added when the list lacks it and is qualified by the first recorded table
        // prefix. With first prefix warehouse, the select list becomes "warehouse.global_id,"
        // followed by the original list.
        boolean isAdd = !columnMap.getMap().containsKey("global_id");
        if (isAdd) {
            if (columnMap.getTableNames().size() > 0) {
                listColumnBuilder.append(columnMap.getTableNames().get(0));
                listColumnBuilder.append(".");
            }
            listColumnBuilder.append("global_id");
            listColumnBuilder.append(",");
            listColumnBuilder.append(listColumns);
        } else {
            listColumnBuilder.append(listColumns);
        }
        //检查搜索列是否都在展示列中
        String[] sColumns = searchColumns.toLowerCase().split(",");
        for (String searchColumn : sColumns) {
            if (StringUtils.isNotEmpty(searchColumn)) {
                String trColumnCode = searchColumn.trim();
                if (!columnMap.getMap().containsKey(trColumnCode)) {
                    throw new SystemException(messageHelper.getAsFormat("common.search.exists.list", new Object[]{trColumnCode}));
                }
            }
        }
        //获取过滤条件列
        for (ConditionGroup group : selectParams.getConditionGroups()) {
            for (ColumnCondition condition : group.getConditions()) {
                boolean isOk = !"sql".equals(condition.getOperator()) && !columnMap.getMap().containsKey(condition.getColumnCode());
                if (isOk) {
                    String columnCode = condition.getColumnCode();
                    if (columnMap.getTableNames().size() > 0) {
                        //在表对应的模式中查找该列，存储列才加入展示列
                        for (String modeCode : columnMap.getTableNames()) {
                            ModelDto modelDto = modelCacheHelper.getModel(modeCode);
                            ModelColumnDto columnDto = modelDto.getColumn(columnCode);
                            if (columnDto != null && columnDto.isStore()) {
                                listColumnBuilder.append(",");
                                listColumnBuilder.append(modeCode);
                                listColumnBuilder.append(".");
                                listColumnBuilder.append(columnCode);
                                // The map records the table the column was added from. An
                                // unprefixed list records "." instead, and in that case the column
                                // is appended bare.
                                columnMap.map.put(columnCode, modeCode);
                                break;
                            }
                        }
                    } else {
                        listColumnBuilder.append(",");
                        listColumnBuilder.append(columnCode);
                        columnMap.map.put(columnCode, ".");
                    }
                }
            }

        }
        // Paged queries get global_id as a final sort key so rows that tie on the chosen order
        // still come back in a fixed order from page to page. For example, "code desc" becomes
        // "code desc,global_id"; an empty order becomes "global_id".
        if (selectParams.getPageSize() > 0) {
            if (StringUtils.isNotEmpty(selectParams.getOrderBy())) {
                selectParams.setOrderBy(selectParams.getOrderBy() + "," + "global_id");
            } else {
                selectParams.setOrderBy("global_id");
            }
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select ");
        sBuilder.append(listColumnBuilder.toString());
        sBuilder.append("\n");
        sBuilder.append("from\n");
        // The from text is the selector's table text after SqlParserUtils.getSql has processed it
        // against params, so table text may depend on the flags set above.
        sBuilder.append(SqlParserUtils.getSql(tableName, params));
        //增加可视业务对象控制
        String orgSql = "";
        StringBuilder whereBuilder = new StringBuilder();
        // Org visibility is enforced only when the call names both a menu and an authority and the
        // list exposes an org_code column.
        boolean isAuth = params.existsAndNotEmpty("_menu_code_") &&
                params.existsAndNotEmpty("_authority_code_") &&
                columnMap.getMap().containsKey("org_code");
        if (isAuth) {
            // The default (1=2) matches nothing, so a user with no org rights for that authority
            // gets an empty result instead of every org.
            orgSql = "(1=2)";
            Collection<String> orgPowerList = authorityHelper.getOrgList(params.getString("_authority_code_"));
            if (!orgPowerList.isEmpty()) {
                // The org column is the list's own expression, such as "warehouse.org_code", and
                // the allowed orgs are bound as an IN list.
                orgSql = columnMap.getMap().get("org_code") + " in (:" + "org_power_list" + ") ";
                params.setObject("org_power_list", orgPowerList); //增加绑定变量
            }
        }
        if (StringUtils.isNotEmpty(orgSql)) {
            whereBuilder.append("\nwhere " + orgSql);
        }
        String whereSql = selectorDto != null ? selectorDto.getWhereSql() : params.getString("where_sql");
        whereSql = SqlParserUtils.getSql(whereSql, params).trim();
        if (StringUtils.isNotEmpty(whereSql)) {
            // The selector's where text is appended as-is after a space, so it has to start with a
            // connector such as "and". With no org clause, "where (1=1) and is_valid='y'" results
            // from the text "and is_valid='y'".
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" " + whereSql);
            } else {
                whereBuilder.append("\nwhere (1=1) " + whereSql); //以1=1开头，后面的条件都以and连接
            }
        }
        sBuilder.append(whereBuilder.toString());
        String sql = sBuilder.toString();
        // In selector test mode, every named parameter in the final SQL that params lacks is bound
        // as null, so a definition can be run without supplying its real inputs.
        if (params.exists("_selector_test_")) {
            Collection<String> sqlParams = SqlParamUtils.geParamList(sql);
            for (String paramCode : sqlParams) {
                if (params.notExists(paramCode)) {
                    params.setNull(paramCode);
                }
            }
        }
        // params are passed as fixed parameters; the private select copies them into the
        // SelectParams' own params only where a key is missing.
        return select(sql, selectParams, params); //执行选择器
    }

    /**
     * 获取模式的里的所有列
     *
     * @param params 模式列表(model_code)
     * @return DataTable 读取所有模式的列，并输出结果
     */
    public DataTable getModelColumns(final DataRow params) {
        // "where 1=1" lets the optional model_code filter be appended with "and". Without
        // model_code, every model's columns are returned, ordered by model and column seq.
        String sql = "select model_code,column_code,column_type,column_size,\n" +
                "column_precision,is_key,is_readonly,is_required,is_store from ims_model_column\n" +
                "where 1=1";
        if (params.exists("model_code")) {
            sql += " and model_code=:model_code";
        }
        sql += "\norder by model_code,seq";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 获取节点日志列表
     *
     * @param params 请求列表
     * @return 返回节点日志列表
     */
    public DataRow getLogList(final DataRow params) {
        // The node's log files are returned as a JSON string under log_list, not as a table.
        checkHelper.checkParams(params, "node_name", 3L);
        DataRow result = DataRowImpl.create();
        Collection<FileDto> logList = clusterHelper.getLogList(params);
        result.setString("log_list", CoreUtils.objectToJson(logList));
        return result;
    }

    /**
     * 获取节点日志数据的文件
     *
     * @param params   请求的参数(node_name,file_name)
     * @param response 当前请求的Servlet的返回
     */
    public void getLogData(final DataRow params, HttpServletResponse response) {
        // Pulls a log file from a cluster node into a temp file, then streams it to the HTTP
        // response as an attachment.
        checkHelper.checkParams(params, new String[]{"node_name", "file_name"}, 3L);
        String baseDirName = Constants.APP_TMP_DIR + File.separator + "get_log_data";
        File baseDir = new File(baseDirName);
        // Each call writes to its own uuid-named file under the temp get_log_data folder, so
        // parallel downloads do not collide.
        String tempFileName = baseDirName + File.separator + uuidHelper.next();
        File tempFile = new File(tempFileName);
        try {
            baseDir.mkdirs();
            try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("node_name", params.getString("node_name"));
                dataRow.setString("file_name", params.getString("file_name"));
                dataRow.setInt("offset", 0);
                byte[] logBuffer = null;
                // Chunks are requested until getLogData returns null, advancing offset by each
                // chunk's length. With chunks of 65,536 and 1,000 bytes, the offsets asked for are
                // 0, 65,536 and 66,536, then a null ends the loop.
                do {
                    logBuffer = clusterHelper.getLogData(dataRow);
                    if (logBuffer != null) {
                        fileOutputStream.write(logBuffer);
                        dataRow.setInt("offset", dataRow.getInt("offset") + logBuffer.length);
                    }
                } while (logBuffer != null);
            }
            byte[] buffer = new byte[1024 * 1024];
            // Only the last path component of the requested file_name goes into the headers,
            // URL-encoded as UTF-8.
            File sFile = new File(params.getString("file_name"));
            String sFileName = sFile.getName();
            try (BufferedInputStream iStream = new BufferedInputStream(new FileInputStream(tempFile))) {
                OutputStream oStream = response.getOutputStream();
                // Content-Disposition and File-Name are listed in Access-Control-Expose-Headers so
                // browser scripts on other origins can read the file name.
                response.addHeader("Access-Control-Expose-Headers", "Content-Disposition,File-Name");
                response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(sFileName, "utf-8"));
                response.addHeader("File-Name", URLEncoder.encode(sFileName, "utf-8"));
                response.setContentType("application/octet-stream");
                // available() on a fresh file stream gives the remaining byte count of the temp
                // file, used as the download length.
                response.addHeader("Content-Length", Integer.toString(iStream.available()));
                int count = 0;
                while ((count = iStream.read(buffer)) > 0) {
                    oStream.write(buffer, 0, count);
                }
                oStream.flush();
            }
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            // The temp file is deleted whether the copy succeeded or failed.
            tempFile.delete();
        }
    }

	/**
	 * 获取用户权限
	 * @param user_code 编号
	 * @return 结果信息
	 */
	public DataRow getUserAuthority(final DataRow params) {
		// Builds authority as menu_code, then authority code, then the set of org codes where that
		// authority applies.
		checkHelper.checkParams(params, "user_code", 3L);
		Map<String, Map<String, Set<String>>> authorityMap = new HashMap<>(1024);
		DataRow result = new DataRowImpl();
		result.setObject("authority", authorityMap);
		UserDto userDto = userCacheHelper.getUser(params.getString("user_code"));
		// Admins skip every role table and get all authorities of all valid menus that match the
		// client flags, with every valid org.
		if (userDto.isAdmin()) {
			// 管理员的特殊待遇，所有权限都有，权限范围为全部，注意不用判断用户的机构号
			String sql = "select distinct a.menu_code,a.authority_code\n" +
					"from ims_menu_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " +
					getMenuWhereSql(params) + "\n" +
					"order by a.menu_code";
			DataRow dataRow = new DataRowImpl();
			dataRow.addAll(params);
			dataRow.setString("is_valid", "y");
			DataTable authorityTable = masterDaoHelper.select(sql, dataRow);
			sql = "select org_code from ims_org where\n" +
					"is_valid=:is_valid";
			DataTable orgTable = masterDaoHelper.select(sql, dataRow);
			//管理员的权限范围都是全部
			Set<String> orgList = new HashSet<>(10);
			Set<String> nullOrgList = new HashSet<>(1);
			orgTable.forEach((orgRow) -> {
				orgList.add(orgRow.getString("org_code"));
			});
			authorityTable.forEach((authorityRow) -> {
				Map<String, Set<String>> menuAuthorityMap = authorityMap.get(authorityRow.getString("menu_code"));
				if (menuAuthorityMap == null) {
					menuAuthorityMap = new HashMap<>(16);
					authorityMap.put(authorityRow.getString("menu_code"), menuAuthorityMap);
				}
				String authorityCode = authorityRow.getString("authority_code");
				boolean notShow = !"show".equals(authorityCode);
				menuAuthorityMap.put(authorityCode, notShow ? orgList : nullOrgList);
			});
		} else {
			// self_org_permission defaults to "y": each granted authority then starts with the
			// user's own org, before any explicit org grants are added.
			boolean isSelfPerm = "y".equals(paramHelper.getStringDef("self_org_permission", "y"));
			String userOrgCode = userDto.getOrgCode();
			//基础权限设置
			String sql = "select distinct x.*\n" +
					"from (\n" +
					"select a.menu_code,a.authority_codes\n" +
					"from ims_role_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " + getMenuWhereSql(params) + "\n" +
					"where role_code in (\n" +
					"select a.role_code from ims_user_role a join ims_role b on a.role_code=b.role_code and b.is_valid=:is_valid\n" +
					"where user_code=:user_code\n" +
					")\n" +
					"union all\n" +
					"select a.menu_code,a.authority_codes\n" +
					"from ims_user_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " + getMenuWhereSql(params) + "\n" +
					"where user_code=:user_code\n" +
					") x\n" +
					"order by x.menu_code";
			params.setString("is_valid", "y");
			DataTable authorityTable = masterDaoHelper.select(sql, params);
			//取图标权限，完后要合并
			sql = "select distinct a.menu_code,a.authority_code\n" +
					"from ims_menu_authority a\n" +
					"join ims_menu b on a.menu_code=b.menu_code and b.menu_type=:menu_type";
			DataRow selParams = new DataRowImpl();
			selParams.setString("menu_type", "w");
			DataTable widgetTable = masterDaoHelper.select(sql, selParams);
			Map<String, String> widgetMap = new HashMap<>(16);
			widgetTable.forEach((widgetRow) -> {
				String menuCode = widgetRow.getString("menu_code");
				String authorityCode = widgetMap.get(menuCode);
				if (StringUtils.isEmpty(authorityCode)) {
					widgetMap.put(menuCode, widgetRow.getString("authority_code"));
				} else {
					widgetMap.put(menuCode, authorityCode + "," + widgetRow.getString("authority_code"));
				}
			});
			widgetMap.forEach((menuCode, authorityCodes) -> {
				DataRowImpl addRow = new DataRowImpl();
				addRow.setString("menu_code", menuCode);
				addRow.setString("authority_codes", authorityCodes);
				authorityTable.add(addRow);
			});
			// Each code gets its own org set. Only the first occurrence of a code for a menu
			// creates the set; later duplicates from other roles are ignored.
			authorityTable.forEach((authorityRow) -> {
				String menuCode = authorityRow.getString("menu_code");
				Map<String, Set<String>> menuAuthorityMap = authorityMap.get(menuCode);
				if (menuAuthorityMap == null) {
					menuAuthorityMap = new HashMap<>(16);
					authorityMap.put(menuCode, menuAuthorityMap);
				}
				String codes = authorityRow.getString("authority_codes");
				String[] authorityList = codes.split(",");
				for (String authorityCode : authorityList) {
					if (StringUtils.isNotEmpty(authorityCode) && !menuAuthorityMap.containsKey(authorityCode)) {
						HashSet<String> orgSet = new HashSet<>(16);
						if (isSelfPerm) {
							orgSet.add(userOrgCode);
						}
						menuAuthorityMap.put(authorityCode, orgSet);
					}
				}
			});
			//对应的机构权限
			sql = "select distinct x.*\n" +
					"from (\n" +
					"select a.menu_code,a.org_code,a.authority_codes\n" +
					"from ims_role_org_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " + getMenuWhereSql(params) + "\n" +
					"where role_code in (\n" +
					"select a.role_code from ims_user_role a join ims_role b on a.role_code=b.role_code and b.is_valid=:is_valid\n" +
					"where user_code=:user_code\n" +
					")\n" +
					"union all\n" +
					"select a.menu_code,a.org_code,a.authority_codes\n" +
					"from ims_user_org_authority a\n" +
					"join ims_menu on a.menu_code = ims_menu.menu_code and ims_menu.is_valid=:is_valid and " + getMenuWhereSql(params) + "\n" +
					"where user_code=:user_code\n" +
					") x\n" +
					"order by x.menu_code";
			params.setString("is_valid", "y");
			DataTable orgAuthorityTable = masterDaoHelper.select(sql, params);
			// An org grant only extends codes already granted for that menu in the base step;
			// codes or menus absent from the base map are ignored.
			orgAuthorityTable.forEach((orgAuthorityRow) -> {
				String menuCode = orgAuthorityRow.getString("menu_code");
				Map<String, Set<String>> menuAuthorityMap = authorityMap.get(menuCode);
				if (menuAuthorityMap != null) {
					String codes = orgAuthorityRow.getString("authority_codes");
					String[] authorityList = codes.split(",");
					for (String authorityCode : authorityList) {
						if (StringUtils.isNotEmpty(authorityCode)) {
							Set<String> menuOrgList = menuAuthorityMap.get(authorityCode);
							if (menuOrgList != null) {
								menuOrgList.add(orgAuthorityRow.getString("org_code"));
							}
						}
					}
				}
			});
		}
		return result;
	}

	/**
	 * 获取菜单配置
	 * @param menu_code 目录编号
	 * @return 目录 配置列表 ims_menu_cfg
	 */
	public DataTable getMenuCfg(final DataRow params) {
		// Returns the menu's stored configs for both the global user "." and the current user; the
		// caller chooses between them.
		checkHelper.checkParams(params, "menu_code", 3L);
		String sql = "select menu_code,user_code,cfg_data from ims_menu_cfg\n" +
				"where menu_code=:menu_code\n" +
				"and (user_code=:null_user_code or user_code=:user_code)\n" +
				"and is_valid=:is_valid";
		params.setString("null_user_code", ".");
		params.setString("user_code", requestHelper.getUser().getUserCode());
		params.setString("is_valid", "y");
		DataTable cfgTable = masterDaoHelper.select(sql, params);
		sql = "select a.ct_menu_code,a.ct_menu_code as menu_code,\n" +
				"(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name," +
				"ims_menu.menu_type,ims_menu.system_code,ims_menu.menu_url,ims_menu.is_preset,\n" +
				"ims_menu.icon_code\n" +
				"from ims_menu_context a\n" +
				"join ims_menu\n" +
				"on a.ct_menu_code = ims_menu.menu_code\n" +
				"left join ims_message\n" +
				"on ims_menu.menu_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n" +
				"left join ims_message def_message\n" +
				"on ims_menu.menu_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n" +
				"where a.menu_code=:menu_code and a.is_valid=:is_valid and ims_menu.is_valid=:is_valid and ims_menu.menu_type=:menu_type\n" +
				"and ims_menu.system_code in (:available_systems)\n" +
				"order by a.created_date\n";
		// The context-menu query needs the preset parameters, the licensed systems, menu type "i"
		// and is_valid bound before it runs.
		checkHelper.initialPreSetParams(params);
		params.setObject("available_systems", grantHelper.availableSystems());
		params.setString("menu_type", "i");
		params.setString("is_valid", "y");
		DataTable contextTable = masterDaoHelper.select(sql, params);
		// Context menus are kept only when grantHelper authorizes them, and are attached to the
		// config table's ext only when the query found at least one.
		if (contextTable.isNotEmpty()) {
			DataTable mTable = new DataTable();
			contextTable.forEach((itemRow) -> {
				if (grantHelper.isAuthorized(itemRow)) {
					mTable.add(itemRow);
				}
			});
			cfgTable.getExt().setObject("ims_menu_context", mTable);
		}
		// Column metadata is cleared from the returned table, while the ext entry stays.
		cfgTable.clearColumnAttribute();
		return cfgTable;
	}

	/**
	 * 保存菜单配置
	 * @param dataTable 目录配置表 ims_menu_cfg
	 * @return 空结果
	 */
	@MasterTransactional
	public DataRow saveMenuCfg(final DataTable dataTable) {
		// Saves one config per (menu_code, user_code). Rows without cfg_data are skipped; an
		// existing config is updated, otherwise a new valid one is inserted.
		dataTable.forEach((dataRow) -> {
			if (dataRow.existsAndNotEmpty("cfg_data")) {
				checkHelper.checkDataRow(dataRow, new String[]{"menu_code", "user_code"}, 3L);
				DataRow params = DataRowImpl.create();
				params.setString("menu_code", dataRow.getString("menu_code"));
				params.setString("user_code", dataRow.getString("user_code"));
				// Level 0 lets the lookup return null, which here means the config does not exist
				// yet.
				DataRow cfgDataRow = checkHelper.checkData("ims_menu_cfg", params, 0L);
				if (cfgDataRow != null) {
					DataRow upRow = DataRowImpl.create();
					upRow.setObject("old_" + "menu_code", cfgDataRow.getObject("menu_code"));
					upRow.setObject("old_" + "user_code", cfgDataRow.getObject("user_code"));
					upRow.setString("cfg_data", dataRow.getString("cfg_data"));
					masterDaoHelper.updateTable("ims_menu_cfg", upRow);
				} else {
					DataRow upRow = DataRowImpl.create();
					upRow.setString("menu_code", dataRow.getString("menu_code"));
					upRow.setString("user_code", dataRow.getString("user_code"));
					upRow.setString("cfg_data", dataRow.getString("cfg_data"));
					upRow.setString("is_valid", "y");
					masterDaoHelper.insertTable("ims_menu_cfg", upRow);
				}
			}
		});
		return DataRowImpl.create();
	}

	/**
	 * 获取目录相关返回
	 * @param menu_code 目录编号
	 * @return 目录报表列表
	 */
	public DataTable getMenuReportList(final DataRow params) {
		// Lists the menu's reports of types "g" and "d" with localized names falling back to
		// zh_CN, oldest first.
		checkHelper.checkParams(params, "menu_code", 3L);
		String sql = "select ims_report.report_code,ims_report.report_name_key,(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as report_name,\n" +
				"ims_report.report_type,ims_report.is_preset\n" +
				"from ims_report\n" +
				"left join ims_message on ims_report.report_name_key=ims_message.msg_key\n" +
				"and ims_message.locale_code=:current_locale_code\n" +
				"left join ims_message def_message\n" +
				"on ims_report.report_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n" +
				"where ims_report.menu_code=:menu_code and ims_report.report_type in (:report_type)\n" +
				"order by ims_report.created_date";
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("menu_code", params.getString("menu_code"));
		dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
		dataRow.setString("default_locale_code", "zh_CN");
		dataRow.setObject("report_type", Arrays.asList("g", "d"));
		String subSql = "select * from ims_message where msg_key=:msg_key";
		DataTable resultTable = masterDaoHelper.select(sql, dataRow);
		// 每个报表附带其名称的多语言列表
		resultTable.forEach((resultRow) -> {
			resultRow.setObject("ims_message", masterDaoHelper.select(subSql, DataRowImpl.create().setString("msg_key", resultRow.getString("report_name_key"))));
		});
		return resultTable;
	}

	/**
	 * 获取报表信息
	 * @param report_code 报表编号
	 * @return 报表信息
	 */
	public DataRow getReport(final DataRow params) {
		// Returns the report with its data and its name in the request locale.
		checkHelper.checkParams(params, "report_code", 3L);
		// The inner join to ims_report_data means a report without a data row is treated as
		// undefined and raises the error below.
		String sql = "select ims_report.report_code,ims_message.msg_value as report_name,ims_report_data.report_data\n" +
				"from ims_report\n" +
				"join ims_report_data on ims_report.report_code=ims_report_data.report_code\n" +
				"left join ims_message on ims_report.report_name_key=ims_message.msg_key\n" +
				"and ims_message.locale_code=:current_locale_code\n" +
				"where ims_report.report_code=:report_code";
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("report_code", params.getString("report_code"));
		dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
		DataRow result = masterDaoHelper.selectOne(sql, dataRow);
		if (result == null) {
			throw new SystemException(checkHelper.getColumnUndefinedMsg(params, new String[]{"report_code"}));
		}
		return result;
	}

	/**
	 * 新增目录报表
	 * @param params 目录报表信息
	 * @return 报表信息
	 */
	@MasterTransactional
	public DataRow addMenuReport(@RequestBody final DataRow params) {
		// Each of the four keys is required on its own; report_type must be a valid mapped value.
		checkHelper.checkParams(params, "menu_code", 3L);
		checkHelper.checkParams(params, "ims_message", 3L);
		checkHelper.checkParams(params, "report_type", 3L);
		checkHelper.checkParams(params, "report_data", 3L);
		columnMapHelper.checkColumnValue("report_type", params.getString("report_type"));
		DataRow result = DataRowImpl.create();
		DataRow dataRow = DataRowImpl.create();
		dataRow.addAll(params);
		// The report code is always a new uuid, even if the caller sent one. The name key is built
		// from it as "report_name_key." followed by that code.
		dataRow.setString("report_code", uuidHelper.next());
		if (dataRow.notExistsOrIsEmpty("is_valid")) {
			dataRow.setString("is_valid", "y");
		}
		columnMapHelper.checkColumnValue("is_valid", dataRow.getString("is_valid"));
		dataRow.setString("report_name_key", "report_name_key" + "." + dataRow.getString("report_code"));
		// The same row, copied from params, is inserted into both the header table and the data
		// table.
		masterDaoHelper.insertTable("ims_report", dataRow);
		masterDaoHelper.insertTable("ims_report_data", dataRow);
		//先清空多语言 再写入
		String sql = "delete from ims_message where msg_key=:msg_key";
		DataRow updateParams = DataRowImpl.create();
		updateParams.setString("msg_key", "report_name_key" + "." + dataRow.getString("report_code"));
		masterDaoHelper.update(sql, updateParams);
		DataTable msgTable = params.getObject("ims_message", DataTable.class);
		msgTable.forEach((msgRow) -> {
			// updateParams is cleared and refilled for every message row, so no value from a
			// previous locale leaks into the next insert.
			updateParams.clear();
			updateParams.setString("msg_key", "report_name_key" + "." + dataRow.getString("report_code"));
			updateParams.setString("locale_code", msgRow.getString("locale_code"));
			updateParams.setString("msg_value", msgRow.getString("msg_value"));
			updateParams.setString("is_valid", "y");
			updateParams.setString("msg_type", "c");
			updateParams.setString("is_modified", "n");
			updateParams.setString("is_preset", "n");
			masterDaoHelper.insertTable("ims_message", updateParams);
		});
		result.setString("report_code", dataRow.getString("report_code"));
		result.setString("menu_code", dataRow.getString("menu_code"));
		result.setString("report_type", dataRow.getString("report_type"));
		return result;
	}

	/**
	 * 删除菜单关联的报表,包括附带的多语言
	 * @param report_code 报表编号
	 * @return 报表信息
	 */
	@MasterTransactional
	public DataRow delMenuReport(@RequestBody final DataRow params) {
		// Removes the report header, its data and every message under its name key. The returned
		// row is the report as read before deletion.
		checkHelper.checkParams(params, "report_code", 3L);
		DataRow result = checkHelper.checkData("ims_report", params, 1L);
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("report_code", result.getString("report_code"));
		String sql = "delete from ims_report where report_code=:report_code";
		masterDaoHelper.update(sql, dataRow);
		sql = "delete from ims_report_data where report_code=:report_code";
		masterDaoHelper.update(sql, dataRow);
		sql = "delete from ims_message where msg_key=:msg_key";
		dataRow.setString("msg_key", "report_name_key" + "." + result.getString("report_code"));
		masterDaoHelper.update(sql, dataRow);
		return result;
	}

	/**
	 * 下载已有报表
	 * @param params 参数
	 * @param response 响应流
	 */
	public void downLoadReport(final DataRow params, final HttpServletResponse response) {
		// getReport raises an error for an unknown report. When report_data is null, nothing is
		// written to the response.
		DataRow result = this.getReport(params);
		String fileName = result.getString("report_name");
		byte[] bytes = result.getBytes("report_data");
		if (bytes != null) {
			try {
				OutputStream outputStream = response.getOutputStream();
				// The download file name is the report name in the request locale.
				checkHelper.setDownLoadResponseHeader(response, fileName, bytes.length);
				outputStream.write(bytes);
				outputStream.flush();
			} catch (Exception ex) {
				throw new SystemException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * 编辑目录报表多语言
	 * @param params 报表信息
	 * @return 报表信息
	 */
	@MasterTransactional
	public DataRow updateReport(@RequestBody final DataRow params) {
		// Only fields present in params are changed. Each changed field carries its previous value
		// under an old_ key next to the new one.
		checkHelper.checkParams(params, "report_code", 3L);
		DataRow updateParams = DataRowImpl.create();
		updateParams.setObject("old_" + "report_code", params.getString("report_code"));
		DataRow result = checkHelper.checkData("ims_report", params, 1L);
		if (params.exists("is_valid")) {
			columnMapHelper.checkColumnValue("is_valid", params.getString("is_valid"));
			updateParams.setObject("old_" + "is_valid", result.getObject("is_valid"));
			updateParams.setString("is_valid", params.getString("is_valid"));
		}
		if (params.exists("report_type")) {
			columnMapHelper.checkColumnValue("report_type", params.getString("report_type"));
			updateParams.setObject("old_" + "report_type", result.getObject("report_type"));
			updateParams.setString("report_type", params.getString("report_type"));
		}
		if (params.exists("remark")) {
			updateParams.setObject("old_" + "remark", result.getObject("remark"));
			updateParams.setString("remark", params.getString("remark"));
		}
		if (params.exists("report_data")) {
			updateParams.setBytes("report_data", params.getBytes("report_data"));
		}
		// Sending report_name re-points the report to its standard name key; the name text itself
		// is replaced through ims_message below.
		if (params.exists("report_name")) {
			updateParams.setObject("old_" + "report_name_key", result.getObject("report_name_key"));
			updateParams.setString("report_name_key", "report_name_key" + "." + (params.getString("report_code")));
		}
		masterDaoHelper.updateTable("ims_report", updateParams);
		// The data table is updated only when new report_data was supplied.
		if (updateParams.exists("report_data")) {
			masterDaoHelper.updateTable("ims_report_data", updateParams);
		}
		// A non-empty ims_message table replaces every locale's name: all old messages under the
		// key are deleted and one row is inserted per entry.
		if (params.existsAndNotEmpty("ims_message")) {
			String sql = "delete from ims_message where msg_key=:msg_key";
			updateParams.clear();
			updateParams.setString("msg_key", "report_name_key" + "." + (params.getString("report_code")));
			masterDaoHelper.update(sql, updateParams);
			DataTable msgTable = params.getObject("ims_message", DataTable.class);
			msgTable.forEach((msgRow) -> {
				updateParams.clear();
				updateParams.setString("msg_key", "report_name_key" + "." + (params.getString("report_code")));
				updateParams.setString("locale_code", msgRow.getString("locale_code"));
				updateParams.setString("msg_value", msgRow.getString("msg_value"));
				updateParams.setString("is_valid", "y");
				updateParams.setString("msg_type", "c");
				updateParams.setString("is_modified", "n");
				updateParams.setString("is_preset", "n");
				masterDaoHelper.insertTable("ims_message", updateParams);
			});
		}
		return result;
	}

    /**
     * Returns a UI metadata document by code, rejecting unknown and disabled codes.
     */
    public DataRow getUiMetaData(final DataRow params) {
        this.checkHelper.checkParams(params, "ui_meta_code", 3L);
        String sql = "select\nims_ui_meta.ui_meta_code,\nims_ui_meta.is_modified,\nims_ui_meta.is_preset,\nims_ui_meta.is_valid,\nims_ui_meta.ui_meta_type,\nims_ui_meta_data.ui_meta_data\nfrom ims_ui_meta\nleft join ims_ui_meta_data on\nims_ui_meta.ui_meta_code = ims_ui_meta_data.ui_meta_code\nwhere ims_ui_meta.ui_meta_code=:ui_meta_code\n";
        DataRow result = this.masterDaoHelper.selectOne(sql, params);
        if (result == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"ui_meta_code"}));
        }
        if (!"y".equals(result.getString("is_valid"))) {
            throw new BusinessException(this.checkHelper.getColumnNotEnableMsg(params, new String[]{"ui_meta_code"}));
        }
        // An unchanged preset entry (is_modified "n", is_preset "y") is served from
        // ims_ui_meta_data_def when a default row exists, instead of the stored data.
        if ("n".equals(result.getString("is_modified")) && "y".equals(result.getString("is_preset"))) {
            DataRow dataRow = this.masterDaoHelper.selectOne("select ui_meta_data from ims_ui_meta_data_def where ui_meta_code=:ui_meta_code", params);
            if (dataRow != null) {
                result.setObject("ui_meta_data", dataRow.getObject("ui_meta_data"));
            }
        }
        // An empty document, including a null from the left join, is returned as "{}", so callers
        // always get JSON text.
        if (result.existsAndIsEmpty("ui_meta_data")) {
            result.setString("ui_meta_data", "{}");
        }
        return result;
    }

    /**
     * Same rules as getUiMetaData, applied to the BI metadata tables.
     */
    public DataRow getBiMetaData(final DataRow params) {
        this.checkHelper.checkParams(params, "bi_meta_code", 3L);
        String sql = "select\nims_bi_meta.bi_meta_code,\nims_bi_meta.is_modified,\nims_bi_meta.is_preset,\nims_bi_meta.is_valid,\nims_bi_meta_data.bi_meta_data\nfrom ims_bi_meta\nleft join ims_bi_meta_data on\nims_bi_meta.bi_meta_code = ims_bi_meta_data.bi_meta_code\nwhere ims_bi_meta.bi_meta_code=:bi_meta_code\n";
        DataRow result = this.masterDaoHelper.selectOne(sql, params);
        if (result == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"bi_meta_code"}));
        }
        if (!"y".equals(result.getString("is_valid"))) {
            throw new BusinessException(this.checkHelper.getColumnNotEnableMsg(params, new String[]{"bi_meta_code"}));
        }
        if ("n".equals(result.getString("is_modified")) && "y".equals(result.getString("is_preset"))) {
            DataRow dataRow = this.masterDaoHelper.selectOne("select bi_meta_data from ims_bi_meta_data_def where bi_meta_code=:bi_meta_code", params);
            if (dataRow != null) {
                result.setObject("bi_meta_data", dataRow.getObject("bi_meta_data"));
            }
        }
        if (result.existsAndIsEmpty("bi_meta_data")) {
            result.setString("bi_meta_data", "{}");
        }
        return result;
    }

    /**
     * check user auth and get current user information
     *
     * @param params params
     * @return row
     */
    public DataRow userAuthorityVerify(final DataRow params) {
        // temp_check defaults to "y", which makes authenticationPass raise its failures with error
        // code 5000 instead of 2020.
        if (params.notExistsOrIsEmpty("temp_check")) {
            params.setString("temp_check", "y");
        }
        // Credentials go through the full authentication path, so this call also requires pass and
        // issues tokens.
        DataRow dataRow = this.authentication(params);
        if (params.existsAndNotEmpty("menu_code") && params.existsAndNotEmpty("authority_code")) {
            // A user DTO is built from the authentication result only to load that user's
            // authority for the menu check.
            UserDtoImpl userDto = new UserDtoImpl();
            userDto.setUserCode(dataRow.getString("user_code"));
            userDto.setUserName(dataRow.getString("user_name"));
            userDto.setOrgCode(dataRow.getString("org_code"));
            userDto.setAdmin(StringUtils.equals("y", dataRow.getString("is_admin")));
            UserAuthorityDto authorityDto = this.authorityHelper.getAuthority(userDto);
            this.authorityHelper.checkMenu(authorityDto, params.getString("menu_code"), params.getString("authority_code"));
            // When org_code is given, the authority must also hold for that org, on top of the
            // menu-level check.
            if (params.existsAndNotEmpty("org_code")) {
                this.authorityHelper.checkMenu(authorityDto, params.getString("menu_code"), params.getString("authority_code"), params.getString("org_code"));
            }
        }
        return dataRow;
    }

    /**
     * Returns the current user's workbench layout, falling back to the global row and then to
     * "{}".
     */
    public DataRow getWorkbenchCfg(final DataRow params) {
        DataRow resultRow = new DataRowImpl();
        resultRow.setString("user_code", this.requestHelper.getUser().getUserCode());
        String sql = "select user_code,cfg_data from ims_workbench\nwhere is_valid=:is_valid and (user_code=:null_user_code or user_code=:user_code)";
        // user code "." holds the global default configuration
        params.setString("null_user_code", ".");
        params.setString("user_code", resultRow.getString("user_code"));
        params.setString("is_valid", "y");
        DataTable cfgTable = this.masterDaoHelper.select(sql, params);
        Collection<DataRowImpl> subRows = cfgTable.subRows("user_code", resultRow.getString("user_code"));
        if (!subRows.isEmpty()) {
            resultRow.setString("cfg_data", CoreUtils.getAnyOne(subRows).getString("cfg_data"));
        } else {
            Collection<DataRowImpl> globalRows = cfgTable.subRows("user_code", ".");
            if (!globalRows.isEmpty()) {
                resultRow.setString("cfg_data", CoreUtils.getAnyOne(globalRows).getString("cfg_data"));
            }
        }
        if (resultRow.notExistsOrIsEmpty("cfg_data")) {
            resultRow.setString("cfg_data", "{}");
        }
        return resultRow;
    }

    /**
     * A present reset key deletes the user's own row, so getWorkbenchCfg falls back to the global
     * layout; otherwise cfg_data is required and stored by update or insert.
     */
    public DataRow saveWorkbenchCfg(final DataRow dataRow) {
        if (dataRow.notExists("reset")) {
            this.checkHelper.checkDataRow(dataRow, new String[]{"cfg_data"}, 3L);
        }
        DataRow params = DataRowImpl.create();
        params.setString("user_code", this.requestHelper.getUser().getUserCode());
        // Level 0 lets the lookup return null, meaning the user has no row yet.
        DataRow cfgDataRow = this.checkHelper.checkData("ims_workbench", params, 0L);
        if (dataRow.exists("reset")) {
            if (cfgDataRow != null) {
                DataRow upRow = DataRowImpl.create();
                upRow.setObject("old_user_code", cfgDataRow.getObject("user_code"));
                this.masterDaoHelper.deleteTable("ims_workbench", upRow);
            }
        } else {
            DataRow upRow = DataRowImpl.create();
            if (cfgDataRow != null) {
                upRow.setObject("old_user_code", cfgDataRow.getObject("user_code"));
                upRow.setString("cfg_data", dataRow.getString("cfg_data"));
                this.masterDaoHelper.updateTable("ims_workbench", upRow);
            } else {
                upRow.setString("user_code", params.getString("user_code"));
                upRow.setString("cfg_data", dataRow.getString("cfg_data"));
                upRow.setString("is_valid", "y");
                this.masterDaoHelper.insertTable("ims_workbench", upRow);
            }
        }
        return DataRowImpl.create();
    }

    /**
     * Lists every valid widget menu (type "w") of the licensed systems. No client-flag filter is
     * applied here, unlike getMenu.
     */
    public DataTable getWidgets(final DataRow params) {
        String localeCode = this.requestHelper.getLocaleCode();
        StringBuilder sBuilder = new StringBuilder();
        String sql = "select\tims_menu.menu_code,ims_menu.menu_url,\n(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name\nfrom ims_menu\nleft join ims_message\non ims_menu.menu_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\nleft join ims_message def_message\non ims_menu.menu_name_key = def_message.msg_key and def_message.locale_code=:default_locale_code\nwhere ims_menu.is_valid=:is_valid and ims_menu.menu_type=:menu_type and ims_menu.system_code in (:available_systems) ";
        sBuilder.append(sql);
        sBuilder.append("order by ims_menu.menu_sort");
        params.setString("current_locale_code", localeCode);
        params.setString("default_locale_code", "zh_CN");
        params.setString("is_valid", "y");
        params.setString("menu_type", "w");
        params.setObject("available_systems", this.grantHelper.availableSystems());
        return this.masterDaoHelper.select(sBuilder.toString(), params);
    }

    /**
     * Counts menu visits per (menu, user). The menu comes from the request context; with no menu
     * code nothing is written.
     */
    public DataRow updateStatistics(final DataRow params) {
        DataRow result = DataRowImpl.create();
        String menuCode = this.requestHelper.getMenuCode();
        String userCode = this.requestHelper.getUser().getUserCode();
        if (StringUtils.isNotEmpty(menuCode)) {
            params.setString("menu_code", menuCode);
            params.setString("user_code", userCode);
            DataRow checkRow = this.checkHelper.checkData("ims_menu_statistics", params, 0L);
            if (checkRow == null) {
                DataRow upRow = DataRowImpl.create();
                upRow.setString("menu_code", menuCode);
                upRow.setString("user_code", userCode);
                upRow.setLong("access_count", 1L);
                this.masterDaoHelper.insertTable("ims_menu_statistics", upRow);
            } else {
                DataRow upRow = DataRowImpl.create();
                upRow.setString("old_menu_code", menuCode);
                upRow.setString("old_user_code", userCode);
                // The stored count is incremented in Java and the previous value is passed as
                // old_access_count. A count of 4 is written back as 5.
                upRow.setLong("access_count", checkRow.getLong("access_count") + 1);
                upRow.setObject("old_access_count", checkRow.getObject("access_count"));
                this.masterDaoHelper.updateTable("ims_menu_statistics", upRow);
            }
        }
        return result;
    }

    /**
     * Returns the current user's most recently visited web menus, newest first.
     */
    public DataTable getRecentlyMenuList(final DataRow params) {
        String localeCode = this.requestHelper.getLocaleCode();
        StringBuilder sBuilder = new StringBuilder();
        String sql = "select\tims_menu_statistics.menu_code,\n(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name,ims_menu.icon_code,ims_menu.menu_url,\nims_menu_statistics.updated_date as last_access_time\nfrom ims_menu_statistics\njoin ims_menu on ims_menu_statistics.menu_code=ims_menu.menu_code\nleft join ims_message\non ims_menu.menu_name_key = ims_message.msg_key and ims_message.locale_code =:current_locale_code\nleft join ims_message def_message\non ims_menu.menu_name_key = def_message.msg_key and def_message.locale_code=:default_locale_code\nwhere ims_menu_statistics.user_code=:user_code and ims_menu.is_web=:is_web\n";
        sBuilder.append(sql);
        sBuilder.append("order by ims_menu_statistics.updated_date desc");
        // Without a count, at most 100 rows are returned through selectTop.
        if (params.notExistsOrIsEmpty("count")) {
            params.setInt("count", 100);
        }
        params.setString("is_web", "y");
        params.setString("user_code", this.requestHelper.getUser().getUserCode());
        params.setString("current_locale_code", localeCode);
        params.setString("default_locale_code", "zh_CN");
        return this.masterDaoHelper.selectTop(sBuilder.toString(), params, params.getInt("count"));
    }

    /**
     * Stores one chunk of an upgrade-package file per call. Chunk rows are written invalid and
     * become valid together when a call marks the file complete.
     */
    public DataRow upLoadPack(final DataRow params) {
        this.checkHelper.checkParams(params, "att_name", 3L);
        this.checkHelper.checkParams(params, "att_data", 5L);
        this.checkHelper.checkParams(params, "seq", 3L);
        if (params.notExists("compress_flg")) {
            params.setString("compress_flg", "n");
        }
        DataRow result = DataRowImpl.create();
        // The first chunk may omit att_code; a new uuid is generated and returned, and later
        // chunks must send it back.
        if (params.notExistsOrIsEmpty("att_code")) {
            params.setString("att_code", this.uuidHelper.next());
        }
        DataRow addRow = DataRowImpl.create();
        addRow.setString("att_code", params.getString("att_code"));
        addRow.setInt("seq", params.getInt("seq"));
        addRow.setString("is_valid", "n");
        // With compress_flg "z", the server gzips the chunk, and att_size reports the compressed
        // size. att_raw_size always records the size as received.
        if ("z".equals(params.getString("compress_flg"))) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try (GZIPOutputStream outputStream = new GZIPOutputStream(byteStream)) {
                outputStream.write(params.getBytes("att_data"));
            } catch (IOException e) {
                throw new SystemException(e.getMessage(), e);
            }
            addRow.setBytes("att_data", byteStream.toByteArray());
            result.setInt("att_size", addRow.getBytes("att_data").length);
        } else {
            addRow.setBytes("att_data", params.getBytes("att_data"));
            result.setInt("att_size", params.getBytes("att_data").length);
        }
        addRow.setInt("att_raw_size", params.getBytes("att_data").length);
        this.masterDaoHelper.insertTable("ims_up_pack_data", addRow);
        // is_complete "y" marks every chunk of the file valid at once, including the ones stored
        // by earlier calls.
        boolean isComplete = params.exists("is_complete") && "y".equals(params.getString("is_complete"));
        if (isComplete) {
            params.setString("is_valid", "y");
            String updateSql = "update ims_up_pack_data set is_valid=:is_valid where att_code=:att_code";
            this.masterDaoHelper.update(updateSql, params);
        }
        result.setString("att_code", params.getString("att_code"));
        result.setString("compress_flg", params.getString("compress_flg"));
        // att_spec is always returned empty.
        result.setString("att_spec", "");
        return result;
    }

    /**
     * Imports an upgrade package zip in one master transaction. It finds the JSON descriptor,
     * chunks every other entry into ims_up_pack_data, and writes the header, info and detail rows.
     * It then marks the other valid packages of the same project type invalid.
     */
    @MasterTransactional
    public DataRow unPackToDb(final File pkgFile, final String packName) {
        String packageInfo = "";
        // One 5 MB buffer is shared by every entry; extractToDb stores each chunk before the next
        // read overwrites it.
        byte[] buffer = new byte[5 * 1024 * 1024];
        UpgradePackageDesc packageDesc = null;
        ValueWrapper<String> apkVersion = new ValueWrapper("");
        String upPackCode = this.uuidHelper.next();
        Collection<DataRow> dtList = new ArrayList<>(16);
        try (FileInputStream fileInputStream = new FileInputStream(pkgFile)) {
            try (ZipInputStream zipStream = new ZipInputStream(fileInputStream)) {
                int seq = 1;
                ZipEntry nextEntry = null;
                while ((nextEntry = zipStream.getNextEntry()) != null) {
                    String name = nextEntry.getName();
                    // The descriptor must parse, carry the magic string checked below and name a
                    // project type; any failure raises the invalid-package message.
                    if ("upgrade_package_info.json".equals(name)) {
                        packageInfo = this.extractUpgradePackageInfo(zipStream);
                        if (StringUtils.isEmpty(packageInfo)) {
                            throw new SystemException(this.messageHelper.get("common.cs.upgrade.invalid.pgk"));
                        }
                        packageDesc = CoreUtils.jsonToObject(packageInfo, UpgradePackageDesc.class);
                        if (!"_v6_upgrade_package_".equals(packageDesc.getMagicNumber())) {
                            throw new SystemException(this.messageHelper.get("common.cs.upgrade.invalid.pgk"));
                        }
                        if (StringUtils.isEmpty(packageDesc.getProjectType())) {
                            throw new SystemException(this.messageHelper.get("common.cs.upgrade.invalid.pgk"));
                        }
                    } else {
                        DataRow upParams = new DataRowImpl();
                        DataRow addRow = new DataRowImpl();
                        upParams.setString("att_code", this.uuidHelper.next());
                        // Entries with the jar extension are stored uncompressed ("n"); every
                        // other entry is gzipped ("z").
                        if ("jar".equals(CoreUtils.getFileExt(name))) {
                            upParams.setString("compress_flg", "n");
                        } else {
                            upParams.setString("compress_flg", "z");
                        }
                        upParams.setString("att_name", name);
                        DataRow retRow = this.extractToDb(zipStream, upParams, buffer);
                        // apk_version is overwritten by each entry that reports one, so the last
                        // APK in the zip wins.
                        if (retRow.existsAndNotEmpty("apk_version")) {
                            apkVersion.set(retRow.getString("apk_version"));
                        }
                        addRow.setString("up_pack_code", upPackCode);
                        // seq numbers the detail rows in zip order starting at 1, separate from
                        // the chunk seq inside each file.
                        addRow.setInt("seq", seq++);
                        addRow.setString("compress_flg", upParams.getString("compress_flg"));
                        addRow.setString("att_code", upParams.getString("att_code"));
                        addRow.setString("file_name", upParams.getString("att_name"));
                        addRow.setInt("file_size", retRow.getInt("att_size"));
                        dtList.add(addRow);
                    }
                    this.logger.info(nextEntry.getName());
                    zipStream.closeEntry();
                }
            }
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        // A zip without the descriptor entry is rejected after all its data chunks have been
        // written.
        if (packageDesc == null) {
            throw new SystemException(this.messageHelper.get("common.cs.upgrade.invalid.pgk"));
        }
        UpgradePackageDesc desc = packageDesc;
        dtList.forEach(dataRow -> {
            // File times come from the descriptor's entry for the same file name; files it does
            // not list get no file_time.
            FileDto dto = desc.getBy(dataRow.getString("file_name"));
            if (dto != null) {
                dataRow.setDate("file_time", dto.getLastUpdate());
            }
        });
        DataRow hdRow = new DataRowImpl();
        hdRow.setString("up_pack_code", upPackCode);
        hdRow.setString("up_pack_name", packName);
        hdRow.setDate("upload_date", this.masterDaoHelper.getServerDateTime());
        hdRow.setString("is_valid", "y");
        hdRow.setString("up_project_type", packageDesc.getProjectType());
        // apk_version is recorded only for packages of project type ims-pda.
        if ("ims-pda".equals(packageDesc.getProjectType())) {
            hdRow.setString("apk_version", apkVersion.get());
        }
        this.masterDaoHelper.insertTable("ims_up_pack", hdRow);
        // The info row reuses the header row plus the raw descriptor JSON and its change log.
        hdRow.setString("info_data", packageInfo);
        hdRow.setString("change_log", packageDesc.getChangeLog());
        this.masterDaoHelper.insertTable("ims_up_pack_info", hdRow);
        this.masterDaoHelper.insertTable("ims_up_pack_dt", dtList);
        // Every other valid package of the same project type is marked invalid, so at most one
        // valid package per type remains after this transaction.
        String sql = "update ims_up_pack set is_valid=:is_valid\nwhere up_pack_code<>:up_pack_code and up_project_type=:up_project_type and is_valid=:old_is_valid";
        hdRow.setString("is_valid", "n");
        hdRow.setString("up_pack_code", upPackCode);
        hdRow.setString("up_project_type", packageDesc.getProjectType());
        hdRow.setString("old_is_valid", "y");
        this.masterDaoHelper.update(sql, hdRow);
        return DataRowImpl.create().setString("up_pack_code", upPackCode);
    }

    /**
     * Writes a stored file to the given stream chunk by chunk in seq order.
     */
    public DataRow upPackDataTo(final DataRow params, final OutputStream outputStream) {
        this.checkHelper.checkParams(params, "att_code", 3L);
        // compress_flg defaults to "n". With "z", every chunk is gunzipped before writing, so the
        // flag must match how the chunks were stored.
        if (params.notExists("compress_flg")) {
            params.setString("compress_flg", "n");
        }
        String selectSql = "select att_code,seq from ims_up_pack_data\nwhere att_code=:att_code\norder by seq";
        DataTable dataTable = this.masterDaoHelper.select(selectSql, params);
        if (dataTable.isEmpty()) {
            throw new SystemException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"att_code"}));
        }
        dataTable.forEach(dataRow -> {
            // Each chunk's data is read by its own query, so only one chunk is held in memory at a
            // time.
            String selectOneSql = "select att_code,seq,att_data from ims_up_pack_data\nwhere att_code=:att_code and seq=:seq";
            DataRow row1 = this.masterDaoHelper.selectOne(selectOneSql, dataRow.asMap());
            if (row1 != null) {
                try {
                    if ("z".equals(params.getString("compress_flg"))) {
                        try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(row1.getBytes("att_data")))) {
                            byte[] buffer = new byte[1024 * 1024];
                            for (int readCount = 0; (readCount = zipStream.read(buffer)) > 0; ) {
                                outputStream.write(buffer, 0, readCount);
                            }
                        }
                    } else {
                        outputStream.write(row1.getBytes("att_data"));
                    }
                } catch (Exception ex) {
                    throw new SystemException(ex.getMessage(), ex);
                }
            }
        });
        return DataRowImpl.create();
    }

    /**
     * 下载上传包附件
     *
     * @param params   上传包编号和附件名称
     * @param response 服务回应
     */
    public void downLoadPack(final DataRow params, final HttpServletResponse response) {
        // 检查参数字段
        checkHelper.checkParams(params, "up_pack_code", 3L);
        checkHelper.checkParams(params, "att_name", 3L);
        // 得到附件详情
        String dtSql = "select up_pack_code,att_code,file_name,compress_flg\n" +
                "from ims_up_pack_dt\n" +
                "where up_pack_code=:up_pack_code and file_name=:att_name\n";
        DataRow dtRow = masterDaoHelper.selectOne(dtSql, params);
        if (dtRow == null) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(params,
                    new String[]{"up_pack_code", "att_name"}));
        }
        // The compression flag and att_code come from the package detail row, not from the caller.
        params.setString("compress_flg", dtRow.getString("compress_flg"));
        params.setString("att_code", dtRow.getString("att_code"));
        // 得到附件数据分段
        String selectSql = "select att_code,seq,att_raw_size\n" +
                "from ims_up_pack_data\n" +
                "where att_code=:att_code\n" +
                "order by seq";
        DataTable dataTable = masterDaoHelper.select(selectSql, params);
        if (dataTable.isEmpty()) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(params, new String[]{"att_code"}));
        }
        // The response length is the sum of the raw sizes; chunks of 5,242,880 and 1,000 bytes
        // give 5,243,880.
        long totalSize = 0L;
        for (int index = 0; index < dataTable.size(); index++) {
            totalSize += dataTable.get(index).getInt("att_raw_size");
        }
        try {
            OutputStream outputStream = response.getOutputStream();
            // The download name is the last component of att_name after turning "/" into the
            // platform separator.
            File file = new File(StringUtils.replace(params.getString("att_name"), "/", File.separator));
            checkHelper.setDownLoadResponseHeader(response, file.getName(), totalSize);
            for (int index = 0; index < dataTable.size(); index++) {
                DataRow dataRow = dataTable.get(index);
                String selectOneSql = "select att_code,seq,att_data from ims_up_pack_data\n" +
                        "where att_code=:att_code and seq=:seq";
                DataRow attDataRow = masterDaoHelper.selectOne(selectOneSql, dataRow.asMap());
                if (attDataRow != null) {
                    // 压缩标志为 z 时需要解压
                    if ("z".equals(params.getString("compress_flg"))) {
                        try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(attDataRow.getBytes("att_data")))) {
                            byte[] buffer = new byte[1048576];
                            int readCount = 0;
                            while ((readCount = zipStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, readCount);
                            }
                        }
                    } else {
                        outputStream.write(attDataRow.getBytes("att_data"));
                    }
                }
            }
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    /**
     * 获取上传附件数据
     *
     * @param params 上传附件编号
     * @return 附件数据
     */
    public DataRow getPackData(final DataRow params) {
        return upPackService.getPackData(params);
    }

    /**
     * 删除IMS上传附件数据
     *
     * @param params 附件编号
     */
    public void deletePackData(final DataRow params) {
        // Deletes every chunk of the file, valid or not.
        checkHelper.checkParams(params, "att_code", 3L);
        String sql = "delete from ims_up_pack_data where att_code=:att_code";
        masterDaoHelper.update(sql, params);
    }

    /**
     * 得到各种配置参数信息
     *
     * @param params 配置参数开关（例如：get_ims_param='y',get_iot_param='y'）
     * @return 配置参数信息
     */
    public DataRow getConfig(final DataRow params) {
        // Each section is included only when its get_ flag is "y"; absent or other values leave
        // the section out of the result.
        DataRow result = new DataRowImpl();
        DataRow sParams = new DataRowImpl();
        sParams.setString("is_valid", "y");
        boolean isGet = params.existsAndNotEmpty("get_ims_param")
                && "y".equals(params.getString("get_ims_param"));
        if (isGet) {
            String sql = "select param_code,param_value from ims_param";
            result.setObject("ims_param", masterDaoHelper.select(sql, sParams));
        }
        isGet = params.existsAndNotEmpty("get_iot_param")
                && "y".equals(params.getString("get_iot_param"));
        if (isGet) {
            String sql = "select iot_param_code,param_value from iot_param";
            result.setObject("iot_param", masterDaoHelper.select(sql, sParams));
        }
        isGet = params.existsAndNotEmpty("get_bs_global_prm")
                && "y".equals(params.getString("get_bs_global_prm"));
        if (isGet) {
            String sql = "select global_prm_code,global_prm_value from bs_global_prm";
            result.setObject("bs_global_prm", masterDaoHelper.select(sql, sParams));

            // When a cloud label URL is configured, the value of global parameter gp0003 in the
            // returned rows is replaced with it; the database is not changed.
            if (StringUtils.isNotEmpty(configHelper.getCloundLabelUrl())) {
                DataTable globalTable = result.getObject("bs_global_prm", DataTable.class);
                for (int index = 0; index < globalTable.size(); index++) {
                    DataRow dataRow = globalTable.get(index);
                    if ("gp0003".equals(dataRow.getString("global_prm_code"))) {
                        dataRow.setString("global_prm_value", configHelper.getCloundLabelUrl());
                        break;
                    }
                }
            }
        }
        isGet = params.existsAndNotEmpty("get_bs_org_prm")
                && "y".equals(params.getString("get_bs_org_prm"));
        if (isGet) {
            String sql = "select org_code,org_prm_code,org_prm_value from bs_org_prm";
            result.setObject("bs_org_prm", masterDaoHelper.select(sql, sParams));
        }
        isGet = params.existsAndNotEmpty("get_bs_phase_prm")
                && "y".equals(params.getString("get_bs_phase_prm"));
        if (isGet) {
            String sql = "select org_code,phase_code,phase_prm_code,phase_prm_value from bs_phase_prm";
            result.setObject("bs_phase_prm", masterDaoHelper.select(sql, sParams));
        }
        isGet = params.existsAndNotEmpty("get_wms_ro_type_prm")
                && "y".equals(params.getString("get_wms_ro_type_prm"));
        if (isGet) {
            // Initial values are added with org_code and ro_type_code ".", so callers can tell
            // defaults from org-specific rows.
            String sql = "select org_code,ro_type_code,ro_prm_code,ro_prm_value\n" +
                    "from wms_ro_type_prm\n" +
                    "union all\n" +
                    "select\n" +
                    "N'.' as org_code,\n" +
                    "N'.' as ro_type_code,\n" +
                    "ro_prm_code,ro_prm_value\n" +
                    "from wms_ro_type_prm_init";
            result.setObject("wms_ro_type_prm", masterDaoHelper.select(sql, sParams));
        }

        isGet = params.existsAndNotEmpty("get_grant_dto")
                && "y".equals(params.getString("get_grant_dto"));
        if (isGet) {
            // The grant data is returned as a map parsed from grantHelper's JSON.
            result.setObject("grant_dto", CoreUtils.jsonToObject(grantHelper.toJson(), Map.class));
        }
        isGet = params.existsAndNotEmpty("get_ims_favorite")
                && "y".equals(params.getString("get_ims_favorite"));
        if (isGet) {
            String sql = "select ims_favorite.menu_code,(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name,\n" +
                    "ims_favorite.menu_sort\n" +
                    "from ims_favorite\n" +
                    "join ims_menu on ims_favorite.menu_code=ims_menu.menu_code\n" +
                    "left join ims_message\n" +
                    "on ims_menu.menu_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n" +
                    "left join ims_message def_message\n" +
                    "on ims_menu.menu_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n" +
                    "where ims_favorite.user_code=:current_user_code\n" +
                    "and ims_menu.is_valid=:is_valid and ims_menu.menu_type=:menu_type\n" +
                    "and ims_menu.system_code in (:available_systems) and " + getMenuWhereSql(params) +
                    "order by ims_favorite.menu_sort";
            // All request keys are copied first so the is_web, is_pda or is_cs flags reach
            // getMenuWhereSql's bind variables.
            sParams.addAll(params);
            checkHelper.initialPreSetParams(sParams);
            sParams.setString("is_valid", "y");
            sParams.setObject("available_systems", grantHelper.availableSystems());
            sParams.setString("menu_type", "i");
            result.setObject("ims_favorite", masterDaoHelper.select(sql, sParams));
        }

        return result;
    }

    /**
     * 更新用户我的收藏夹
     *
     * @param dataTable 更新数据
     * @return 处理结果（状态，消息等）
     */
    public DataRow updateFavorite(final DataTable dataTable) {
        // Each row's _update_type_ picks delete, update or insert. The user code is always forced
        // to the current user, so rows can only touch the caller's own favorites.
        dataTable.forEach(dataRow -> {
            String updateType = dataRow.getString("_update_type_");
            if ("delete".equals(updateType)) {
                dataRow.setString("old_user_code", requestHelper.getUser().getUserCode());
                masterDaoHelper.deleteTable("ims_favorite", dataRow);
            } else if ("update".equals(updateType)) {
                dataRow.setString("old_user_code", requestHelper.getUser().getUserCode());
                masterDaoHelper.updateTable("ims_favorite", dataRow);
            } else if ("insert".equals(updateType)) {
                dataRow.setString("user_code", requestHelper.getUser().getUserCode());
                masterDaoHelper.insertTable("ims_favorite", dataRow);
            } else {
                // An unknown type stops the loop with an error naming it; rows before it in the
                // table have already been passed to the DAO.
                throw new SystemException(String.format("Invalid updateType: '%s'.", updateType));
            }
        });
        return DataRowImpl.create();
    }

    /**
     * 客户端心跳处理
     *
     * @param params 客户端心跳内容
     * @return 处理结果
     */
    public DataRow heartBeat(final DataRow params) {
        // Registers or refreshes a client through a client_register event and returns the
        // check-bridge objects.
        DataRow dataRow = new DataRowImpl();
        String clientName = requestHelper.getClientName();
        // A client flagged for kicking is refused with sys.msg.0375 and the exception is not
        // logged.
        if (StringUtils.isNotEmpty(clientName) && checkBridgeHelper.getKickClientObject(clientName) != null) {
            SystemException exception = new SystemException(messageHelper.get("sys.msg.0375"));
            exception.setSupportLog(false);
            throw exception;
        }
        // client_type defaults to "c" and sub_type to "add"; data is required.
        if (params.notExistsOrIsEmpty("client_type")) {
            params.setString("client_type", "c");
        }
        checkHelper.checkParams(params, "client_type", 3L);
        if (params.notExists("sub_type")) {
            params.setString("sub_type", "add");
        }
        checkHelper.checkParams(params, "data", 3L);
        Params eventData = new Params();
        eventData.addAll(params);
        eventData.setString("event_type", "client_register");
        eventData.setString("client_ip", requestHelper.getClientAddress());
        // Clients other than type "c" also report the request protocol and the current user code,
        // or an empty code without a user.
        if (!"c".equals(params.getString("client_type"))) {
            eventData.setString("protocol", requestHelper.getProtocol());
            if (requestHelper.getUser() != null) {
                eventData.setString("current_user_code", requestHelper.getUser().getUserCode());
            } else {
                eventData.setString("current_user_code", "");
            }
        }
        boolean notOnLine = true;
        // For a "c" client naming a collect point that clientMonitorHelper reports as online, no
        // register event is posted. The reply instead carries _status_ 1 and sys.msg.0383.
        if ("c".equals(params.getString("client_type"))
                && StringUtils.isNotEmpty(clientName)
                && params.existsAndNotEmpty("collect_code")) {
            String collectCode = params.getString("collect_code");
            boolean onLine = clientMonitorHelper.collectOnline(clientName, collectCode);
            if (onLine) {
                notOnLine = false;
                dataRow.setInt("_status_", 1);
                dataRow.setString("_message_", messageHelper.getAsFormat("sys.msg.0383", new Object[]{collectCode}));
            }
        }
        if (notOnLine) {
            if (requestHelper.getTimeZone() != null) {
                eventData.setString("time_zone", requestHelper.getTimeZone().getID());
            }
            eventData.setDate("current_date_time", masterDaoHelper.getServerDateTime());
            eventHelper.post(eventData);
        }
        // Each configuration key is seeded once with the current server time when missing, and the
        // whole bridge map is then copied into the reply.
        if (checkBridgeHelper.getObject("ims_param") == null) {
            checkBridgeHelper.setObject("ims_param", masterDaoHelper.getServerDateTime());
        }
        if (checkBridgeHelper.getObject("bs_global_prm") == null) {
            checkBridgeHelper.setObject("bs_global_prm", masterDaoHelper.getServerDateTime());
        }
        if (checkBridgeHelper.getObject("bs_org_prm") == null) {
            checkBridgeHelper.setObject("bs_org_prm", masterDaoHelper.getServerDateTime());
        }
        if (checkBridgeHelper.getObject("bs_phase_prm") == null) {
            checkBridgeHelper.setObject("bs_phase_prm", masterDaoHelper.getServerDateTime());
        }
        if (checkBridgeHelper.getObject("wms_ro_type_prm") == null) {
            checkBridgeHelper.setObject("wms_ro_type_prm", masterDaoHelper.getServerDateTime());
        }
        dataRow.addMap(checkBridgeHelper.getObjects());
        return dataRow;
    }

    /**
     * 获取客户端的配置信息
     *
     * @param params 客户端名称
     * @return 基本信息
     */
    public DataRow getClientInfo(final DataRow params) {
        checkHelper.checkParams(params, "client_name", 3L);
        ClientDescDto clientDto = clientMonitorHelper.getClient(params.getString("client_name"));
        if (clientDto == null) {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0342",
                    new Object[]{params.getString("client_name")}));
        }
        // The client is called over REST at its URL prefix, and the reply is returned with the
        // client's IP added.
        String url = getClientUrlPrefix(clientDto) + "/getClientInfo";
        DataRow dataRow = restTemplateHelper.executeParams(url, params);
        dataRow.setString("client_ip", clientDto.getIp());
        return dataRow;
    }

    /**
     * 获取客户端日志列表
     *
     * @param params 客户端名称
     * @return 基本信息
     */
    public DataRow getClientLogList(final DataRow params) {
        checkHelper.checkParams(params, "client_name", 3L);
        ClientDescDto clientDto = clientMonitorHelper.getClient(params.getString("client_name"));
        if (clientDto == null) {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0342",
                    new Object[]{params.getString("client_name")}));
        }
        String url = getClientUrlPrefix(clientDto) + "/getLogList";
        DataRow dataRow = restTemplateHelper.executeParams(url, params);
        return dataRow;
    }

    /**
     * 获取客户端日志数据
     *
     * @param params   客户端名称
     * @param response 输出流
     */
    public void getClientLogData(final Params params, final HttpServletResponse response) {
        // Same flow as getLogData, but chunks come from the client's REST /getLogData endpoint.
        checkHelper.checkParams(params, new String[]{"client_name", "file_name"}, 3L);
        ClientDescDto clientDto = clientMonitorHelper.getClient(params.getString("client_name"));
        if (clientDto == null) {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0342",
                    new Object[]{params.getString("client_name")}));
        }
        String baseDirName = Constants.APP_TMP_DIR + File.separator + "get_client_log_data";
        File baseDir = new File(baseDirName);
        String tempFileName = baseDirName + File.separator + uuidHelper.next();
        File tempFile = new File(tempFileName);
        try {
            baseDir.mkdirs();
            try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                DataRow dataRow = Params.create();
                dataRow.setString("client_name", params.getString("client_name"));
                dataRow.setString("file_name", params.getString("file_name"));
                dataRow.setInt("offset", 0);
                byte[] logBuffer = null;
                // 分段从客户端读取日志，直到返回空数据
                do {
                    String url = getClientUrlPrefix(clientDto) + "/getLogData";
                    DataRow retRow = restTemplateHelper.executeParams(url, dataRow);
                    logBuffer = retRow.getBytes("data");
                    if (logBuffer != null) {
                        fileOutputStream.write(logBuffer);
                        dataRow.setInt("offset", dataRow.getInt("offset") + logBuffer.length);
                    }
                } while (logBuffer != null && logBuffer.length > 0);
            }
            byte[] buffer = new byte[1048576];
            File sFile = new File(params.getString("file_name"));
            String sFileName = sFile.getName();
            try (BufferedInputStream iStream = new BufferedInputStream(new FileInputStream(tempFile))) {
                OutputStream oStream = response.getOutputStream();
                response.addHeader("Access-Control-Expose-Headers", "Content-Disposition,File-Name");
                response.addHeader("Content-Disposition",
                        "attachment;filename=" + URLEncoder.encode(sFileName, "utf-8"));
                response.addHeader("File-Name",
                        URLEncoder.encode(sFileName, "utf-8"));
                response.setContentType("application/octet-stream");
                response.addHeader("Content-Length", Integer.toString(iStream.available()));
                int count = 0;
                while ((count = iStream.read(buffer)) > 0) {
                    oStream.write(buffer, 0, count);
                }
                oStream.flush();
            }
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            tempFile.delete();
        }
    }

    /**
     * 获得本次系统授权的序列号(生成软件码)
     *
     * @param params 参数
     * @return 系统授权的序列号(软件码)
     */
    public DataRow getAuthSoftId(final DataRow params) {
        // Builds an encrypted software id from the newest install id and the network MAC addresses
        // of every ims-server node.
        checkHelper.checkParams(params, "auth_type", 3L);
        DataRow dataRow = new DataRowImpl();
        DataRow softMap = new DataRowImpl();
        DataRow selectOne = masterDaoHelper.selectOne("select global_id from ims_ms_locks order by created_date desc");
        if (selectOne != null) {
            softMap.setString("install_id", selectOne.getString("global_id"));
        }
        String hardMac = "";
        Collection<ServerDescDto> serverNodes = serverMonitorHelper.getServerNodes();
        if (serverNodes instanceof List) {
            // Nodes are sorted by name when the collection is a List, so the MAC string comes out
            // in the same node order on each call.
            Collections.sort((List) serverNodes, Comparator.comparing(ServerDescDto::getNodeName));
        }

        DataRow nodeParams = new DataRowImpl();
        // 汇总所有服务节点的网卡地址
        for (ServerDescDto node : serverNodes) {
            if ("ims-server".equals(node.getNodeType())) {
                nodeParams.setString("node_name", node.getNodeName());
                DataRow retRow = clusterHelper.getNodeInfo(nodeParams);
                String macList = retRow.getString("os_network_mac");
                // Any ims-server node that reports no MAC list aborts with sys.msg.0347 naming the
                // node.
                if (StringUtils.isEmpty(macList)) {
                    throw new SystemException(messageHelper.getAsFormat("sys.msg.0347",
                            new Object[]{node.getNodeName()}));
                }
                String[] valueList = macList.split(",");
                for (String value : valueList) {
                    // A MAC is appended only when the text built so far does not already contain
                    // it. Lists "aa,bb" and "bb,cc" give "aa,bb,cc".
                    if (!hardMac.contains(value)) {
                        if (StringUtils.isNotEmpty(hardMac)) {
                            hardMac += "," + (value.trim());
                        } else {
                            hardMac = value.trim();
                        }
                    }
                }
            }
        }
        softMap.setString("os_network_mac", hardMac);
        try {
            // softMap is serialized to JSON and AES-encrypted with the key given in the call; the
            // plain MAC list is returned beside it.
            dataRow.setString("soft_id", EncryptUtils.encryptWithAES(CoreUtils.objectToJson(softMap),
                    "<AES_KEY>"));
            dataRow.setString("os_network_mac", hardMac);
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        return dataRow;
    }

    /**
     * 踢出在线客户端
     *
     * @param params 客户端名称（逗号分隔）
     * @return 基本信息
     */
    public DataRow kickOutClient(final DataRow params) {
        checkHelper.checkParams(params, "client_name", 3L);
        // One kick_online_client event is posted per comma-separated name, each carrying the full
        // request keys.
        String[] clientNames = params.getString("client_name").split(",");
        for (String clientName : clientNames) {
            Params eventData = new Params();
            eventData.addAll(params);
            eventData.setString("event_type", "kick_online_client");
            eventData.setString("client_name", clientName);
            eventHelper.post(eventData);
        }
        return DataRowImpl.create();
    }

    /**
     * 检查附件预览上限
     *
     * @param params 附件参数
     *               params必须参数：
     *               <ul>
     *               <li>att_table_name - 上传表</li>
     *               <li>att_ref_id - 业务主键</li>
     *               <li>att_code - 附件编码</li>
     *               </ul>
     * @return 附件信息
     */
    public DataRow checkAttPreviewLimit(final DataRow params) {
        // Loads the attachment's info and rejects it when its raw size exceeds the preview limit
        // for its table.
        DataRow result = attHelper.getInfo(params);
        long upLimit = 0;
        String attTableName = params.getString("att_table_name");
        // Limits come from a separate system parameter for each of ims, ims_iot and ims_mes; any
        // other table name is rejected with sys.msg.0306.
        if ("ims".equals(attTableName)) {
            upLimit = paramHelper.getLong("param_att_preview_size");
        } else if ("ims_iot".equals(attTableName)) {
            upLimit = paramHelper.getLong("param_iot_att_preview_size");
        } else if ("ims_mes".equals(attTableName)) {
            upLimit = paramHelper.getLong("param_mes_att_preview_size");
        } else {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0306", attTableName));

        }
        // Limits are in mebibytes; a limit of 20 allows up to 20*1024*1024 = 20,971,520 bytes.
        if (result.getLong("att_raw_size") > upLimit * 1024 * 1024) {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0415", upLimit));
        }        return result;
    }

    /**
     * 检查设备是否在线
     *
     * @param params 检查参数
     *               params必须参数:
     *               <ul>
     *               <li>collect_code - 采集点编码</li>
     *               <li>seq - 序号</li>
     *               </ul>
     * @return [collect_code,seq,org_code,iot_dev_code]
     */
    public DataRow checkDeviceOnLine(final DataRow params) {
        checkHelper.checkParams(params, "collect_code", 3);
        checkHelper.checkParams(params, "seq", 5);
        // The collect point code is used only to name the point in the not-found message.
        String collectPointCode = DriverUtils.getCollectPointCode(params.getString("collect_code"),
                params.getInt("seq"));
        params.setString("collect_point_code", collectPointCode);
        String sql = "select collect_code,seq,org_code,iot_dev_code from iot_collect_dev where collect_code=:collect_code and seq=:seq";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if (dataRow == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "collect_point_code"));
        }
        // A device whose collect row exists but is not online raises sys.msg.0305 with its org and
        // device code.
        boolean isOk = clientMonitorHelper.devOnline(dataRow.getString("org_code"), dataRow.getString("iot_dev_code"));
        if (!isOk) {
            throw new BusinessException(
                    messageHelper.getAsFormat("sys.msg.0305", dataRow.getString("org_code"), dataRow.getString("iot_dev_code")));
        }
        return dataRow;
    }

    /**
     * 传送信息
     *
     * @param params 传送参数
     *               params必须参数:
     *               <ul>
     *               <li>im_msg_text - 消息文本</li>
     *               <li>im_from_user_code - 发送人</li>
     *               </ul>
     *               params组下必须参数:
     *               <ul>
     *               <li>im_group_code - 组</li>
     *               </ul>
     *               params单独必须参数:
     *               <ul>
     *               <li>im_to_user_code - 接收人</li>
     *               </ul>
     *               params可选参数:
     *               <ul>
     *               <li>im_msg_type - 消息类型，s是文本消息(默认)，a是附件消息</li>
     *               <li>att_code - 附件编码</li>
     *               <li>im_msg_size - 附件大小</li>
     *               <li>mime_type - 附件类型</li>
     *               </ul>
     * @return imMsgDataRow [global_id,im_msg_time,im_msg_type,im_msg_text,att_code,mime_type,im_msg_size,im_msg_code]
     */
    public DataRow imSendMsg(final DataRow params) {
        // Sends a direct or group message. All validation and row building happen first; the
        // inserts run in one master transaction wrapper; notification events are posted only after
        // the wrapper returns.
        checkHelper.checkParams(params, "im_msg_text", 3);
        if (params.notExistsOrIsEmpty("im_msg_type")) {
            params.setString("im_msg_type", "s");
        }
        checkHelper.checkParams(params, "im_from_user_code", 3);
        DataRow msgRow = DataRowImpl.create();
        boolean isGroup = params.existsAndNotEmpty("im_group_code");
        msgRow.setString("global_id", uuidHelper.next());
        msgRow.setDate("im_msg_time", masterDaoHelper.getServerDateTime());
        msgRow.setString("im_msg_type", params.getString("im_msg_type"));
        msgRow.setString("im_msg_text", params.getString("im_msg_text"));
        msgRow.setString("att_code", params.exists("att_code") ? params.getString("att_code") : "");
        msgRow.setString("mime_type", params.exists("mime_type") ? params.getString("mime_type") : "");
        msgRow.setLong("im_msg_size", params.exists("im_msg_size") ? params.getLong("im_msg_size") : 0);
        ValueWrapper<Collection<DataRow>> eventListWrapper = new ValueWrapper<>(new ArrayList<>(16));
        ValueWrapper<Collection<DataRow>>   msgStatRowListWrapper=new ValueWrapper<>(null);
        ValueWrapper<Boolean>   userGroupDefineWrapper=new ValueWrapper<>(false);
        // Only attachment messages (type "a") get an attachment row, and they require storage
        // type, compression flag, att_code, spec and size.
        DataRow imAttRow="a".equals(msgRow.getString("im_msg_type"))?DataRowImpl.create():null;
        if (imAttRow!=null) {
            checkHelper.checkParams(params,new String[]{"att_st_type", "compress_flg", "att_code"}, 3);
            checkHelper.checkParams(params,"att_spec", 1);
            checkHelper.checkParams(params,"im_msg_size", 1);
            imAttRow.setString("att_table_name","ims_im");
            imAttRow.setString("att_ref_id",msgRow.getString("global_id"));
            imAttRow.setString("att_code",msgRow.getString("att_code"));
            imAttRow.setString("att_name",msgRow.getString("im_msg_text"));
            imAttRow.setString("att_st_type",params.getString("att_st_type"));
            imAttRow.setString("compress_flg",params.getString("compress_flg"));
            imAttRow.setString("att_spec",params.getString("att_spec"));
            imAttRow.setLong("att_size",msgRow.getLong("im_msg_size"));
            imAttRow.setString("mime_type",msgRow.getString("mime_type"));
        }
        // With a group code, the sender must be a member. One stat row and one event are made per
        // valid member, and per the sender even if the sender's user row is not valid.
        if (isGroup) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("user_code", params.getString("im_from_user_code"));
            DataRow fromUserRow = checkHelper.checkData("ims_user", checkParams, 1);
            Collection<DataRow> rowList = new ArrayList<>(16);
            msgStatRowListWrapper.set(rowList);
            String sql = "select a.im_group_code,a.im_group_name, a.is_valid,b.user_code,c.is_valid as user_is_valid\n"
                   + "from ims_im_group a\n"
                   + "left join ims_im_group_user b\n" + "on a.im_group_code=b.im_group_code\n"
                   + "left join ims_user c\n" + "on b.user_code=c.user_code\n"
                   + "where a.im_group_code=:im_group_code";
            DataTable userTable = masterDaoHelper.select(sql, params);
            // An unknown group raises column-undefined, and a group whose is_valid is not "y"
            // raises not-enabled.
            if (userTable.isEmpty()) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "im_group_code"));
            }
            if (!"y".equals(userTable.get(0).getString("is_valid"))) {
                throw new BusinessException(
                        checkHelper.getColumnNotEnableMsg(userTable.get(0), "im_group_code"));
            }
            // Message and stat codes come from database sequences formatted as 13-digit strings by
            // getImMsgCode.
            msgRow.setString("im_msg_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_code")));
            userTable.forEach(dataRow -> {
                // A group with no members still yields one left-join row with a null user_code.
                // needAdd is false for that row, so the sender check below rejects the send.
                boolean needAdd = (dataRow.existsAndNotEmpty("user_code") && "y".equals(dataRow.getString("user_is_valid"))) || params.getString("im_from_user_code").equals(dataRow.getString("user_code"));
                DataRow addRow = DataRowImpl.create();
                if (needAdd) {
                    addRow.setString("im_msg_stat_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_stat_code")));
                    addRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    addRow.setString("im_from_user_code", params.getString("im_from_user_code"));
                    addRow.setString("im_to_user_code", dataRow.getString("user_code"));
                    addRow.setString("im_group_code", dataRow.getString("im_group_code"));
                    rowList.add(addRow);
                }
                if (needAdd) {
                    // The sender's own copy is marked im_is_one_self "y"; finding it is what
                    // proves the sender is a member.
                    if (params.getString("im_from_user_code").equals(dataRow.getString("user_code"))) {
                        addRow.setString("im_is_one_self", "y");
                        userGroupDefineWrapper.set(true);
                    }
                }
                if (needAdd) {
                    DataRow eventRow = DataRowImpl.create();
                    eventRow.setString("im_from_user_code", params.getString("im_from_user_code"));
                    eventRow.setString("im_from_user_name", fromUserRow.getString("user_name"));
                    eventRow.setString("im_to_user_code", dataRow.getString("user_code"));
                    eventRow.setString("im_group_code", dataRow.getString("im_group_code"));
                    eventRow.setString("im_group_name", dataRow.getString("im_group_name"));
                    eventRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    eventRow.setString("im_msg_type", msgRow.getString("im_msg_type"));
                    eventRow.setString("im_msg_text", msgRow.getString("im_msg_text"));
                    eventRow.setString("att_code", msgRow.getString("att_code"));
                    eventRow.setString("mime_type", msgRow.getString("mime_type"));
                    eventRow.setLong("im_msg_size", msgRow.getLong("im_msg_size"));
                    eventRow.setDate("im_msg_time", msgRow.getDate("im_msg_time"));
                    eventListWrapper.get().add(eventRow);
                }
            });
            if (!userGroupDefineWrapper.get()){
                throw new BusinessException(
                        messageHelper.getAsFormat("sys.msg.0462", params.getString("im_from_user_code"),params.getString("im_group_code")));
            }
        } else {
            // A direct message needs both users to exist and writes one stat row from sender to
            // recipient with im_is_one_self "n".
            checkHelper.checkParams(params, "im_to_user_code", 3);
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("user_code", params.getString("im_to_user_code"));
            checkHelper.checkData("ims_user", checkParams, 1);
            checkParams.setString("user_code", params.getString("im_from_user_code"));
            DataRow fromUserRow = checkHelper.checkData("ims_user", checkParams, 1);
            msgRow.setString("im_msg_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_code")));
            boolean fromToEq = params.getString("im_from_user_code").equals(params.getString("im_to_user_code"));
            Collection<DataRow> rowList = new ArrayList<>(16);
            msgStatRowListWrapper.set(rowList);
            DataRow eventRow = DataRowImpl.create();
            eventRow.setString("im_from_user_code", params.getString("im_from_user_code"));
            eventRow.setString("im_from_user_name", fromUserRow.getString("user_name"));
            eventRow.setString("im_to_user_code", params.getString("im_to_user_code"));
            eventRow.setString("im_group_code", ".");
            eventRow.setString("im_group_name", "");
            eventRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
            eventRow.setString("im_msg_type", msgRow.getString("im_msg_type"));
            eventRow.setString("im_msg_text", msgRow.getString("im_msg_text"));
            eventRow.setString("att_code", msgRow.getString("att_code"));
            eventRow.setString("mime_type", msgRow.getString("mime_type"));
            eventRow.setLong("im_msg_size", msgRow.getLong("im_msg_size"));
            eventRow.setDate("im_msg_time", msgRow.getDate("im_msg_time"));
            eventListWrapper.get().add(eventRow);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("im_msg_stat_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_stat_code")));
            dataRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
            dataRow.setString("im_from_user_code", params.getString("im_from_user_code"));
            dataRow.setString("im_to_user_code", params.getString("im_to_user_code"));
            dataRow.setString("im_group_code", ".");
            dataRow.setString("im_is_one_self", "n");
            rowList.add(dataRow);
            // Unless the users are the same, a mirrored row from recipient to sender marked "y" is
            // added, so each side has its own copy.
            if (!fromToEq) {
                dataRow = DataRowImpl.create();
                dataRow.setString("im_msg_stat_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_stat_code")));
                dataRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
                dataRow.setString("im_from_user_code", params.getString("im_to_user_code"));
                dataRow.setString("im_to_user_code", params.getString("im_from_user_code"));
                dataRow.setString("im_group_code", ".");
                dataRow.setString("im_is_one_self", "y");
                rowList.add(dataRow);
            }
        }
        checkHelper.doMasterTransactionWrapper(() -> {
            if (isGroup) {
                // A group with no stat rows writes nothing at all.
                if (!msgStatRowListWrapper.get().isEmpty()) {
                    masterDaoHelper.insertTable("ims_im_msg", msgRow);
                    if (imAttRow!=null) {
                        imAttRow.setString("att_ref_id",msgRow.getString("global_id"));
                        masterDaoHelper.insertTable("ims_im_atts", imAttRow);
                        attHelper.commit(imAttRow);
                    }
                    masterDaoHelper.insertTable("ims_im_msg_stat", msgStatRowListWrapper.get());
                    DataRow qParams = DataRowImpl.create();
                    // In a group, each (sender, group, member) summary row is created or
                    // incremented. The unread count rises by one except for the sender's own row.
                    for (DataRow sourceRow : msgStatRowListWrapper.get()) {
                        boolean fromToEq = sourceRow.getString("im_from_user_code")
                                .equals(sourceRow.getString("im_to_user_code"));
                        qParams.clear();
                        qParams.setString("im_from_user_code", sourceRow.getString("im_from_user_code"));
                        qParams.setString("im_group_code", sourceRow.getString("im_group_code"));
                        qParams.setString("im_to_user_code", sourceRow.getString("im_to_user_code"));
                        DataRow qRow = checkHelper.checkData("ims_im_user_stat", qParams, 0);
                        if (qRow == null) {
                            qParams.setLong("im_msg_count", 1);
                            qParams.setLong("im_un_read_count", fromToEq ? 0 : 1);
                            qParams.setString("im_msg_code", sourceRow.getString("im_msg_code"));
                            qParams.setString("im_is_del", "n");
                            masterDaoHelper.insertTable("ims_im_user_stat", qParams);
                        } else {
                            // The increment is done in SQL, and checkRowAffected verifies that the
                            // row existed when updated.
                            String upSql = "update ims_im_user_stat\n"
                                    + "set im_msg_count = im_msg_count + 1,im_un_read_count = im_un_read_count + "
                                    + Integer.toString(fromToEq ? 0 : 1) + ",im_msg_code=:im_msg_code,updated_by=:updated_by,updated_date=:updated_date,im_is_del=:im_is_del\n"
                                    + "where im_from_user_code=:old_im_from_user_code\n"
                                    + "and im_group_code=:old_im_group_code\n"
                                    + "and im_to_user_code=:old_im_to_user_code";
                            qParams.setString("im_msg_code", sourceRow.getString("im_msg_code"));
                            qParams.setString("im_is_del", "n");
                            qParams.setString("updated_by", requestHelper.getUser().getUserCode());
                            qParams.setDate("updated_date", msgRow.getDate("im_msg_time"));
                            qParams.setObject("old_im_from_user_code", qRow.getObject("im_from_user_code"));
                            qParams.setObject("old_im_group_code", qRow.getObject("im_group_code"));
                            qParams.setObject("old_im_to_user_code", qRow.getObject("im_to_user_code"));
                            checkHelper.checkRowAffected(masterDaoHelper.update(upSql, qParams), "ims_im_user_stat");
                        }
                    }
                }
            } else {
                // A direct message keeps two summary rows keyed (from, ".", to): the sender-side
                // row counts messages and unread, and the reverse row only points at the latest
                // message.
                boolean fromToEq = params.getString("im_from_user_code").equals(params.getString("im_to_user_code"));
                DataRow qParams = DataRowImpl.create();
                qParams.setString("im_from_user_code", params.getString("im_from_user_code"));
                qParams.setString("im_group_code", ".");
                qParams.setString("im_to_user_code", params.getString("im_to_user_code"));
                // Both summary rows are read before any insert, so their existence reflects the
                // state before this message.
                DataRow qRow = checkHelper.checkData("ims_im_user_stat", qParams, 0);
                DataRow dstParams = DataRowImpl.create();
                dstParams.setString("im_from_user_code", params.getString("im_to_user_code"));
                dstParams.setString("im_group_code", ".");
                dstParams.setString("im_to_user_code", params.getString("im_from_user_code"));
                DataRow detRow = checkHelper.checkData("ims_im_user_stat", dstParams, 0);
                masterDaoHelper.insertTable("ims_im_msg", msgRow);
                if (imAttRow!=null) {
                    imAttRow.setString("att_ref_id",msgRow.getString("global_id"));
                    masterDaoHelper.insertTable("ims_im_atts", imAttRow);
                    attHelper.commit(imAttRow);
                }
                masterDaoHelper.insertTable("ims_im_msg_stat", msgStatRowListWrapper.get());
                // The sender-side row starts at count 1 (unread 0 when sending to oneself) or is
                // incremented from the values just read.
                if (qRow == null) {
                    qParams.setLong("im_msg_count", 1);
                    qParams.setLong("im_un_read_count", fromToEq ? 0 : 1);
                    qParams.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    qParams.setString("im_is_del", "n");
                    masterDaoHelper.insertTable("ims_im_user_stat", qParams);
                } else {
                    qParams.clear();
                    qParams.setObject("old_im_from_user_code", qRow.getObject("im_from_user_code"));
                    qParams.setObject("old_im_group_code", qRow.getObject("im_group_code"));
                    qParams.setObject("old_im_to_user_code", qRow.getObject("im_to_user_code"));
                    qParams.setObject("old_im_msg_count", qRow.getObject("im_msg_count"));
                    qParams.setObject("old_im_un_read_count", qRow.getObject("im_un_read_count"));
                    qParams.setObject("old_im_msg_code", qRow.getObject("im_msg_code"));
                    qParams.setObject("old_im_is_del", qRow.getObject("im_is_del"));
                    qParams.setLong("im_msg_count", qRow.getLong("im_msg_count") + 1);
                    qParams.setLong("im_un_read_count", qRow.getLong("im_un_read_count") + (fromToEq ? 0 : 1));
                    qParams.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    qParams.setString("im_is_del", "n");
                    masterDaoHelper.updateTable("ims_im_user_stat", qParams);
                }
                // The reverse row is created without counts, and only for a different recipient;
                // when it exists it is re-pointed to the latest message and un-deleted.
                if (detRow == null) {
                    if (!fromToEq) {
                        dstParams.setString("im_msg_code", msgRow.getString("im_msg_code"));
                        dstParams.setString("im_is_del", "n");
                        masterDaoHelper.insertTable("ims_im_user_stat", dstParams);
                    }
                } else {
                    String upSql = "update ims_im_user_stat set im_msg_code=:im_msg_code,im_is_del=:im_is_del,\n"
                            + "updated_by=:updated_by,updated_date=:updated_date\n"
                            + "where im_from_user_code=:im_from_user_code and im_group_code=:im_group_code\n"
                            + "and im_to_user_code=:im_to_user_code";
                    dstParams.clear();
                    dstParams.setObject("im_from_user_code", detRow.getObject("im_from_user_code"));
                    dstParams.setObject("im_group_code", detRow.getObject("im_group_code"));
                    dstParams.setObject("im_to_user_code", detRow.getObject("im_to_user_code"));
                    dstParams.setString("updated_by", requestHelper.getUser().getUserCode());
                    dstParams.setDate("updated_date", msgRow.getDate("im_msg_time"));
                    dstParams.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    dstParams.setString("im_is_del", "n");
                    checkHelper.checkRowAffected(masterDaoHelper.update(upSql, dstParams), "ims_im_user_stat");
                }
            }
        });
        // One event per built event row, addressed to its recipient. In a group the sender gets
        // one too; a direct message notifies only the recipient.
        for (DataRow sourceRow : eventListWrapper.get()) {
            Params eventData = Params.create();
            eventData.setString("event_type", "im_message_event");
            eventData.setString("user_code", sourceRow.getString("im_to_user_code"));
            eventData.setString("message", CoreUtils.objectToJson(sourceRow));
            eventHelper.post(eventData);
        }
        return msgRow;
    }

    /**
     * 上传
     *
     * @param params 上传参数
     * @return 附件信息
     */
    public DataRow imUpLoad(final DataRow params)
    {
        // Forces the attachment table to ims_im before the generic upload.
        params.setString("att_table_name","ims_im");
        return attHelper.upLoad(params);
    }

    /**
     * 下载
     *
     * @param params 下载参数
     * @param response 浏览器响应
     */
    public void imDownLoad(final DataRow params, final HttpServletResponse response) {

        // The attachment row must exist in ims_im_atts; its storage type, compression and spec
        // replace any caller values, while a caller's non-empty att_name is kept.
        params.setString("att_table_name","ims_im");
        DataRow dataRow=checkHelper.checkData("ims_im_atts",params,1);
        params.setString("att_st_type",dataRow.getString("att_st_type"));
        if (params.notExistsOrIsEmpty("att_name")) {
            params.setString("att_name", dataRow.getString("att_name"));
        }
        params.setString("compress_flg",dataRow.getString("compress_flg"));
        params.setString("att_spec",dataRow.getString("att_spec"));
        attHelper.downLoad(params,response);
    }

    /**
     * 获得附件数据
     *
     * @param params 获取参数
     *               params必须参数:
     *               <ul>
     *               <li>att_code - 附件编码</li>
     *               </ul>
     * @return 附件数据
     */
    public DataRow imGetData(final DataRow params) {

        // Same lookup as imDownLoad, but the data is returned in a row instead of streamed.
        params.setString("att_table_name","ims_im");
        DataRow dataRow=checkHelper.checkData("ims_im_atts",params,1);
        params.setString("att_st_type",dataRow.getString("att_st_type"));
        if (params.notExistsOrIsEmpty("att_name")) {
            params.setString("att_name", dataRow.getString("att_name"));
        }
        params.setString("compress_flg",dataRow.getString("compress_flg"));
        params.setString("att_spec",dataRow.getString("att_spec"));
        return attHelper.getData(params);
    }

    /**
     * Lists a user's conversations that are not deleted, newest last message first.
     */
    public DataTable imGetUserStat(final DataRow params) {

        checkHelper.checkParams(params, "im_to_user_code", 3L);

        String sql = "select a.im_from_user_code,b.user_name as im_from_user_name,a.im_group_code,c.im_group_name,\n" +
                "a.im_to_user_code,a.im_msg_count,a.im_msg_code,d.im_msg_text,d.im_msg_time,a.im_un_read_count\n" +
                "from ims_im_user_stat a\n" +
                "left join ims_user b on a.im_from_user_code = b.user_code\n" +
                "left join ims_im_group c on a.im_group_code = c.im_group_code\n" +
                "left join ims_im_msg d on a.im_msg_code = d.im_msg_code\n" +
                "where a.im_to_user_code=:im_to_user_code\n" +
                "and a.im_is_del=:im_is_del\n" +
                "order by d.im_msg_time desc";

        return masterDaoHelper.select(sql,params);
    }

    /**
     * opt_type "d" marks summaries deleted and "u" zeroes their unread count; any other value
     * changes nothing.
     */
    public DataRow imUserStatAction(final DataRow params) {
        checkHelper.checkParams(params, "im_group_code", 3L);
        checkHelper.checkParams(params, "opt_type", 3L);

        final String optType = params.getString("opt_type");
        if("d".equals(optType)){

            // Group code "." is a direct chat and needs im_from_user_code, so only that one
            // conversation row changes.
            if(".".equals(params.getString("im_group_code"))){

                checkHelper.checkParams(params, "im_from_user_code", 3L);

                String sql = "update ims_im_user_stat set im_is_del=:im_is_del,updated_by=:updated_by,updated_date=:updated_date\n" +
                        "where im_from_user_code=:im_from_user_code and im_group_code=:im_group_code\n" +
                        "and im_to_user_code=:im_to_user_code";
                params.setString("im_is_del", "y");
                params.setString("updated_by",requestHelper.getUser().getUserCode());
                params.setDate("updated_date", masterDaoHelper.getServerDateTime());

                params.setString("im_group_code", ".");

                masterDaoHelper.update(sql, params);
            }
            else {

                // For a group, every summary of that group addressed to the user is changed,
                // whatever the sender.
                String sql = "update ims_im_user_stat set im_is_del=:im_is_del,updated_by=:updated_by,updated_date=:updated_date\n" +
                        "where im_group_code=:im_group_code\n" +
                        "and im_to_user_code=:im_to_user_code";
                params.setString("im_is_del", "y");
                params.setString("updated_by",requestHelper.getUser().getUserCode());
                params.setDate("updated_date", masterDaoHelper.getServerDateTime());

                masterDaoHelper.update(sql, params);
            }
        }
        else if("u".equals(optType)){

            if(".".equals(params.getString("im_group_code"))){

                checkHelper.checkParams(params, "im_from_user_code", 3L);

                String sql = "update ims_im_user_stat set im_un_read_count=0,updated_by=:updated_by,updated_date=:updated_date\n" +
                        "where im_from_user_code=:im_from_user_code and im_group_code=:im_group_code\n" +
                        "and im_to_user_code=:im_to_user_code";
                params.setString("updated_by",requestHelper.getUser().getUserCode());
                params.setDate("updated_date", masterDaoHelper.getServerDateTime());

                params.setString("im_group_code", ".");

                masterDaoHelper.update(sql, params);
            }
            else {

                String sql = "update ims_im_user_stat set im_un_read_count=0,updated_by=:updated_by,updated_date=:updated_date\n" +
                        "where im_group_code=:im_group_code\n" +
                        "and im_to_user_code=:im_to_user_code";
                params.setString("updated_by",requestHelper.getUser().getUserCode());
                params.setDate("updated_date", masterDaoHelper.getServerDateTime());

                masterDaoHelper.update(sql, params);
            }
        }

        return DataRowImpl.create();
    }

    /**
     * "where 1 = 1" lets the query helper append the client's conditions with "and".
     */
    public DataTable imGetUserMsg(final SelectParams selectParams) {

        String sql = "select a.im_msg_stat_code,a.im_from_user_code,c.user_name as im_from_user_name,a.im_group_code,a.im_is_one_self,a.im_to_user_code,\n" +
                "a.im_msg_code,b.im_msg_text,b.im_msg_type,b.im_msg_time,b.att_code,b.mime_type,b.im_msg_size\n" +
                "from ims_im_msg_stat a\n" +
                "left join ims_im_msg b on a.im_msg_code=b.im_msg_code\n" +
                "left join ims_user c on a.im_from_user_code=c.user_code\n" +
                "where 1 = 1\n";

        // The default order is newest first. Stat codes are zero-padded to 13 digits, so text
        // order matches numeric order.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("im_msg_stat_code desc");
        }

        return queryDaoHelper.select(sql,selectParams);
    }

    public DataTable imGetUserGroupList(final SelectParams selectParams) {

        // Users (u_type "u") and the groups the current user belongs to (u_type "g") come back in
        // one list; group rows have null phone and department.
        String sql = "select a.*\n" +
                "from (\n" +
                "select a.global_id,a.user_code,a.user_name,a.phone,b.dept_name, N'u' as u_type\n" +
                "from ims_user a left join ims_dept b on a.dept_code=b.dept_code\n" +
                "union all\n" +
                "select global_id,im_group_code as user_code,im_group_name as user_name,null,null,N'g' as u_type\n" +
                "from ims_im_group\n" +
                "where exists (select im_group_code from ims_im_group_user where im_group_code=ims_im_group.im_group_code and user_code=:user_code)\n" +
                ") a\n";

        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("user_name,global_id");
        }

        return masterDaoHelper.select(sql,selectParams,DataRowImpl.create().setString("user_code",requestHelper.getUser().getUserCode()));
    }

    public DataTable imGetGroupUsers(final SelectParams selectParams) {

        String sql = "select\n" +
                "a.global_id,a.im_group_code,a.user_code,b.user_name,a.is_admin,b.is_valid,a.created_date\n" +
                "from ims_im_group_user a\n" +
                "left join ims_user b on a.user_code=b.user_code\n";

        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("created_date,global_id");
        }

        return masterDaoHelper.select(sql,selectParams);
    }

    public DataTable imGetNotExistsGroupUsers(final SelectParams selectParams) {

        String sql = "select a.global_id,a.user_code,a.user_name,a.phone, b.dept_name\n" +
                "from ims_user a\n" +
                "left join ims_dept b\n" +
                "on a.dept_code =b.dept_code\n" +
                "where a.is_valid=:is_valid and (not exists (select user_code from ims_im_group_user where im_group_code=:im_group_code and user_code=a.user_code))\n";

        // Candidates are valid users who are not yet in the group named in the ext parameters.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("user_name,global_id");
        }

        selectParams.getExt().setString("is_valid","y");
        return masterDaoHelper.select(sql, selectParams, selectParams.getExt());
    }

    /**
     * Each row is checked and applied in its own transaction wrapper, so a failing row does not
     * undo rows already processed.
     */
    public DataRow imGroupUserAction(final DataTable dataTable) {
        dataTable.forEach(dataRow -> {
            checkHelper.checkParams(dataRow, "im_group_code", 3L);
            checkHelper.checkParams(dataRow, "user_code", 3L);
            checkHelper.checkParams(dataRow, "log_type", 3L);
            checkHelper.doMasterTransactionWrapper(() -> {
                DataRow optRow = DataRowImpl.create();

                // Adding ("a") refuses a duplicate membership, requires the user to exist and
                // always adds the member as non-admin.
                if("a".equals(dataRow.getString("log_type"))){

                    optRow.clear();
                    optRow.addAll(dataRow);
                    DataRow resultRow = checkHelper.checkData("ims_im_group_user",optRow,0L);
                    if(resultRow != null){
                        throw new BusinessException(checkHelper.getColumnExistsMsg(dataRow,new String[]{"im_group_code","user_code"}));
                    }
                    checkHelper.checkData("ims_user",DataRowImpl.create().setString("user_code",dataRow.getString("user_code")),9L);

                    optRow.setString("is_admin", "n");

                    masterDaoHelper.insertTable("ims_im_group_user",optRow);
                }
                else if("d".equals(dataRow.getString("log_type"))){
                    optRow.clear();
                    optRow.addAll(dataRow);
                    checkHelper.checkData("ims_im_group_user",optRow,1L);

                    optRow.clear();
                    optRow.setObject("old_im_group_code",dataRow.getObject("im_group_code"));
                    optRow.setObject("old_user_code",dataRow.getObject("user_code"));
                    masterDaoHelper.deleteTable("ims_im_group_user",optRow);
                }
            });
        });

        return DataRowImpl.create();
    }

    /**
     * Splits the current zip entry into chunks stored through upLoadPack. It returns the total
     * stored size and, for an APK, its version code.
     */
    private DataRow extractToDb(final ZipInputStream zipStream, final DataRow upParams, final byte[] buffer) {

        DataRow result = DataRowImpl.create();
        result.setInt("att_size",0);
        result.setString("apk_version","");

        String apkFileName = "";
        FileOutputStream apkOutStream = null;

        int readCount = 0;

        try {

            // APK entries are also written to a temp file so the version can be read. The path
            // must stay inside the temp folder, which rejects names such as "../x.apk".
            if("apk".equals(CoreUtils.getFileExt(upParams.getString("att_name").toLowerCase()))){
                String tmpDirPath = Constants.APP_TMP_DIR+File.separator;
                apkFileName = tmpDirPath+upParams.getString("att_name");
                if(!isInsideDir(new File(tmpDirPath), new File(apkFileName))){
                    throw new BusinessException("invalid att_name: " + upParams.getString("att_name"));
                }
                apkOutStream = new FileOutputStream(apkFileName);
            }

            int seq = 1;
            while ((readCount = CoreUtils.possibleRead(zipStream,buffer)) > 0){
                // A full buffer is stored by reference; upLoadPack writes it out before the next
                // read refills the shared buffer.
                if(readCount == buffer.length){
                    upParams.setBytes("att_data",buffer);
                }
                else {
                    byte[] bytes = Arrays.copyOf(buffer,readCount);
                    upParams.setBytes("att_data",bytes);
                }

                if(apkOutStream != null) {
                    apkOutStream.write(upParams.getBytes("att_data"));
                }

                // Chunk seq starts at 1 per file; no is_complete is sent, so every chunk is stored
                // invalid until the update below.
                upParams.setInt("seq",seq++);

                DataRow packResult = this.upLoadPack(upParams);
                result.setInt("att_size",result.getInt("att_size") + packResult.getInt("att_size"));
            }

            // All chunks of the entry are marked valid at once; an empty entry writes no chunks
            // and reports size 0.
            String updateSql = "update ims_up_pack_data set is_valid=:is_valid where att_code=:att_code";
            upParams.setString("is_valid", "y");
            masterDaoHelper.update(updateSql,upParams);

            if(StringUtils.isNotEmpty(apkFileName) && apkOutStream != null){
                // The temp file is flushed before ApkFile opens it by name.
                apkOutStream.flush();
                try (ApkFile apkFile = new ApkFile(apkFileName)) {
                    ApkMeta apkMeta = apkFile.getApkMeta();
                    result.setString("apk_version",Long.toString(apkMeta.getVersionCode()));
                }
            }

        }
        catch (Exception ex){
            throw new SystemException(ex.getMessage(),ex);
        }
        finally {
            // The temp APK is closed and deleted whether parsing succeeded or failed.
            if(StringUtils.isNotEmpty(apkFileName) && apkOutStream != null){
                try {
                    apkOutStream.close();
                } catch (IOException e) {
                    throw new SystemException(e.getMessage(),e);
                }

                new File(apkFileName).delete();
            }
        }

        return result;
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first.
     */
    private boolean isInsideDir(final File dir, final File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops "/tmp/app" from matching "/tmp/application/x".
        if(!dirPath.endsWith(File.separator)){
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Reads the rest of the current zip entry (read returns -1 at its end) and decodes it as
     * UTF-8.
     */
    private String extractUpgradePackageInfo(final ZipInputStream inputStream){

        String result = "";

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[1024*128];

            int readCount = 0;
            while ((readCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer,0,readCount);
            }


            result = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (Exception ex){
            throw new SystemException(ex.getMessage(),ex);
        }

        return result;
    }

    /**
     * Builds the client-flag filter for ims_menu. It starts from (1 = 2), so no flags means no
     * rows; is_web alone gives " (1 = 2 or ims_menu.is_web=:is_web)".
     */
    private String getMenuWhereSql(final DataRow params) {
        StringBuilder sBuilder = new StringBuilder(" (1 = 2");

        if(params.existsAndNotEmpty("is_web")){
            sBuilder.append(" or ims_menu.is_web=:is_web");
        }

        if(params.existsAndNotEmpty("is_pda")){
            sBuilder.append(" or ims_menu.is_pda=:is_pda");
        }

        if(params.existsAndNotEmpty("is_cs")){
            sBuilder.append(" or ims_menu.is_cs=:is_cs");
        }

        sBuilder.append(")\n");

        return sBuilder.toString();
    }

    /**
     * 内部使用的select方法
     *
     * */
    private DataTable select(final String sql, final SelectParams selectParams, final DataRow fixParams){
        // Runs a selector query on the master template, with tracking, capping unpaged results and
        // counting totals for paged main lists.
        checkHelper.checkSelectParams(selectParams);

        /**
         * 参数处理
         * */
        final DataRow params = selectParams.getParams();
        checkHelper.initialPreSetParams(params);
        if(fixParams != null){
            // Fixed parameters only fill keys the SelectParams parameters lack, so the client's
            // own values win.
            fixParams.forEach((key, value) -> {
                if(params.notExists(key)){
                    params.setObject(key,value);
                }
            });
        }

        // A page size of 0 means unpaged but capped. The SQL is built as one page of
        // query_max_record_count + 1 rows, so a cap of 5,000 fetches at most 5,001 and the result
        // helper can check the limit.
        if(selectParams.getPageSize() == 0){
            int maxCount = paramHelper.getInt("query_max_record_count");
            String beforeIncludeTotal = selectParams.getIncludeTotal();
            int beforePageSize = selectParams.getPageSize();
            String sqlText = "";
            try {
                selectParams.setIncludeTotal("y");
                selectParams.setPageSize(maxCount + 1);
                sqlText = sqlConvertHelper.getSelectSql(configHelper.getDatabaseType(), sql, selectParams);
            }
            finally {
                selectParams.setIncludeTotal(beforeIncludeTotal);
                selectParams.setPageSize(beforePageSize);
            }
            logger.info(sqlText);
            DataTable result = null;
            Date beginTime = new Date();
            try {
                result = masterJdbcTemplate.query(sqlText,params.asMap(), (resultSet) -> {
                    DataTable dataTable = new DataTable();
                    jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet,dataTable,maxCount);
                    return dataTable;
                });
                sqlTrackerHelper.tracker(beginTime,sqlText,"execute","s",params.asMap(),"", "");
            }
            catch (Exception ex){
                // Every run, successful or failed, is reported to the SQL tracker with its start
                // time; failures are rethrown.
                sqlTrackerHelper.tracker(beginTime,sqlText,"execute","e",params.asMap(),CoreUtils.throwableToStrackMsg(ex), "");
                throw ex;
            }
            // For capped queries the total is simply the number of rows read.
            result.setTotalSize(result.size());
            return result;
        }

        String sqlText = sqlConvertHelper.getSelectSql(configHelper.getDatabaseType(),sql, selectParams);
        logger.info(sqlText);
        DataTable result = null;
        Date beginTime = new Date();
        try {
            result = masterJdbcTemplate.query(sqlText,params.asMap(), (resultSet) -> {
                DataTable dataTable = new DataTable();
                jdbcResultSetHelper.toDataTable(resultSet,dataTable,selectParams.getPageSize());
                return dataTable;
            });
            sqlTrackerHelper.tracker(beginTime,sqlText,"execute","s",params.asMap(),"", "");
        }
        catch (Exception ex){
            sqlTrackerHelper.tracker(beginTime,sqlText,"execute","e",params.asMap(),CoreUtils.throwableToStrackMsg(ex), "");
            throw ex;
        }

        // Only "mainlist" selects get paging info, and only paged ones asking for a total run the
        // count query.
        if("mainlist".equals(selectParams.getSelectModel())){
            result.setPageNo(selectParams.getPageNo());
            result.setPageSize(selectParams.getPageSize());
            if((result.getPageSize() > 0) && "y".equals(selectParams.getIncludeTotal())){
                sqlText = sqlConvertHelper.getRowCountSql(configHelper.getDatabaseType(),sql, selectParams);
                logger.info(sqlText);
                long totalSize = 0;
                beginTime = new Date();
                try {
                    totalSize = masterJdbcTemplate.queryForObject(sqlText,params.asMap(),long.class);
                    sqlTrackerHelper.tracker(beginTime,sqlText,"execute","s",params.asMap(),"", "");
                }
                catch (Exception ex){
                    sqlTrackerHelper.tracker(beginTime,sqlText,"execute","e",params.asMap(),CoreUtils.throwableToStrackMsg(ex), "");
                    throw ex;
                }
                result.setTotalSize(totalSize);
                // Total pages round up: 101 rows at 20 per page give 6.
                result.setTotalPage((long)Math.ceil(((double)totalSize)/result.getPageSize()));
            }
        }
        return result;
    }

    private String getClientUrlPrefix(final ClientDescDto clientDto) {
        return clientMonitorHelper.getUrlPrefix(clientDto);
    }

    /**
     * Formats a sequence value as a 13-digit, zero-padded code, for example 42 as "0000000000042".
     */
    private String getImMsgCode(final long value) {
        long maxValue = 9999999999999L;
        // Values outside 1 to 9,999,999,999,999 are passed to checkNumberParams with that range.
        if(value <= 0 || value > maxValue){
            checkHelper.checkNumberParams(DataRowImpl.create().setLong("value",value),"value",2048L,1L,maxValue);
        }

        return String.format("%013d",value);
    }

	/*
	 * Checks the user and password, applies the login-failure lock rules,
	 * fills the result row with the user's details, issues tokens and
	 * builds the expiry and version notices.
	 */
	private DataRow authenticationPass(final DataRow params) {
		// The check level 1 << 1 | 1 equals 3, the level the public entry points use. The login
		// locale is stored on the request so later messages use it.
		checkHelper.checkParams(params, new String[] { "user_code", "locale_code" }, 1 << 1 | 1);
		requestHelper.setAttribute("_locale_", params.getString("locale_code"));
		// Verify-only calls (temp_check "y") fail with code 5000 and other calls with 2020; the
		// hooks and login log are used only when login is "y".
		int errorCode = params.exists("temp_check") && "y".equals(params.getString("temp_check")) ? 5000 : 2020;
		boolean isWriteLog = params.exists("login") && "y".equals(params.getString("login"));

		DataRow result = DataRowImpl.create();

		if (authenticationIntercept != null && isWriteLog) {
			CoreUtils.checkCustomInterfaceCall(() -> authenticationIntercept.before(params));
		}

		// The built-in "system" account can never log in this way.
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

		// The user's cache entry is reset before it is read again. An unknown user gets the same
		// sys.msg.0386 text as a wrong password.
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
		// The lock applies only when both lock parameters are positive. Locked 120 seconds ago
		// with a 300-second lock, the user is told to wait 180 more.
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

		// Passwords are compared only when pass is present and non-empty, with the same
		// user_code-plus-password hash as changePass.
		if (params.existsAndNotEmpty("pass")
				&& !passwordHelper.matches(userDto.getUserCode() + CoreUtils.base64ToString(params.getString("pass")), userDto.getPass())) {
			if (conLoginFailCount > 0 && conLoginFailTimes > 0) {
				final String sql = "update ims_user set login_fail_count=:login_fail_count,login_lock_time=:login_lock_time\n" +
						"where user_code=:user_code";
				DataRow upParams = DataRowImpl.create();
				upParams.setString("user_code", userDto.getUserCode());
				// With a limit of 5, a count of 3 becomes 4 and one attempt remains; 4 becomes 5
				// and sets the lock; a failure after the lock ends turns 5 into 6, which wraps to
				// 1.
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

		// The result row carries the user's profile, flags and formats for the client.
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

		// An expired user is rejected without logging. An expired password is also rejected, but
		// that exception keeps its default logging.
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
		// Users of type "s" may authenticate only from client type "o".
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
		// Access (type 1) and refresh (type 2) tokens are issued from the same claims.
		result.setString("access_token", tokenHelper.getAccessToken(dataRow));

		dataRow.setInt("type", 2);
		result.setString("refresh_token", tokenHelper.getRefreshToken(dataRow));

		String authType = CurrencyMapUtils.getString(grantHelper.getRawMap(), "authType");
		StringBuilder resultBuilder = new StringBuilder();
		// Grant status 1 or 2 adds its notice and skips the seat and expiry checks.
		if (grantHelper.getStatus() == 1) {
			resultBuilder.append(messageHelper.get("sys.msg.0297") + "\n");
		} else if (grantHelper.getStatus() == 2) {
			resultBuilder.append(messageHelper.get("sys.msg.0364") + "\n");
		} else {
			// Under auth type "d", login fails once the client count reaches maxUsers; with 10
			// seats and 10 clients a new login is refused, except for admin.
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
			// A past license expiry adds sys.msg.0366. An expiry within sys_expiration_rem_days +
			// 1 days adds a days-left notice, or sys.msg.0299 when zero days remain.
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

		// User and password expiry notices use user_expiration_rem_days the same way, each with
		// its own messages.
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

		// A client reporting a platform version other than the one in the code gets a notice,
		// unless its client type is "c".
		if (params.existsAndNotEmpty("platform_version") && !"6.5.7".equals(params.getString("platform_version"))
				&& !"c".equals(requestHelper.getClientType())) {
			resultBuilder.append(messageHelper.getAsFormat("sys.msg.0505", params.getString("platform_version"), "6.5.7") + "\n");
		}

		result.setString("result_message", resultBuilder.toString());

		// The client name is the client type followed by a new uuid, so every login gets a
		// distinct name.
		result.setString("client_name", requestHelper.getClientType() + uuidHelper.next());
		result.setDate("startup_date", masterDaoHelper.getServerDateTime());

		// A successful login clears any failure count and lock time.
		if (userDto.getLoginFailCount() > 0 || userDto.getLoginLockTime() != null) {
			final String sql = "update ims_user set login_fail_count=0,login_lock_time=null where user_code=:user_code";
			DataRow upParams = DataRowImpl.create();
			upParams.setString("user_code", userDto.getUserCode());
			masterDaoHelper.update(sql, upParams);
		}
		// Only real logins write a "g" log entry, stamped with the server time read earlier.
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

	/**
	 * Parses a comma-separated list into a SelectorColumnMap, lower-casing everything. A column
	 * written with " as " is keyed by its alias.
	 */
	static class SelectorUtils {

		public static SelectorColumnMap getSelectorColumnMap(final String listColumn) {
			SelectorColumnMap result = new SelectorColumnMap(new HashMap<>(16));
			String[] columnCodes = listColumn.toLowerCase().split(",");
			for (String columnCode : columnCodes) {
				if (StringUtils.isNotEmpty(columnCode.trim())) {
					String trColumnCode = columnCode.trim();
					if (trColumnCode.indexOf(" as ") != -1) {
						String[] cols = trColumnCode.split(" as ");
						// Splitting "code as c" gives the parts "code" and "c"; the alias "c" then
						// replaces the column text.
						if (cols.length > 1) {
							trColumnCode = cols[1].trim();
						}
					}
					result.getMap().put(CoreUtils.getSuffixColumnCode(trColumnCode), trColumnCode);
					String tableName = CoreUtils.getPrefixTableName(trColumnCode);
					// Each table prefix is recorded once, in order of first use.
					if (StringUtils.isNotEmpty(tableName) && !result.getTableNames().contains(tableName)) {
						result.getTableNames().add(tableName);
					}
				}
			}
			return result;
		}

	}
}
