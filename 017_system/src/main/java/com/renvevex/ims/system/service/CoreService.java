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
   * 5 * 1024 * 1024 = 5,242,880 bytes, i.e. 5 MiB.
   */
  private static final int UP_LOAD_BUFFER_SIZE=5*1024*1024;
  
  /**
   * These message keys are sent to the login screen before any user is signed in.
   * getAvailableLocale binds the list into "in (:keys)", so a login-page text only shows up if its
   * key is listed here.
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
  
  @Autowired(required = false)
  private CustomConfigure customConfigure;
  
  @Autowired
  private QueryDaoHelper queryDaoHelper;
  
  @Autowired
  private SqlTrackerHelper sqlTrackerHelper;
  
  @Autowired
  private SsoServiceIntercept ssoServiceIntercept;
  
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
    // The one is_valid value filters both the locale query and the message query below. The
    // caller's params row is changed in place and keeps is_valid, msg_type and keys afterwards.
    params.setString("is_valid","y");
    DataTable dataTable=masterDaoHelper.select(sql, params);
    //获取登录界面消息键对应的消息值
    sql="select a.locale_code,a.msg_key,a.msg_value\n"
        + "from ims_message a\n"
        + "join ims_locale b\n"
        + "on a.locale_code=b.locale_code and b.is_valid=:is_valid\n"
        + "where a.is_valid=:is_valid and a.msg_type=:msg_type and a.msg_key in (:keys)";
    params.setString("msg_type", "c");
    params.setObject("keys", LOGIN_MSG_KEYS);
    // The login messages for every valid locale ride along in the table's ext under "ims_message".
    // The rows returned are still only the locale list.
    dataTable.getExt().setObject("ims_message", masterDaoHelper.select(sql, params));
    return dataTable;
  }
  
  
  /**
   * 身份认证，对用户输入的账号密码进行校验
   * @param params 包含请求参数，不能为空。必须包含用户账号、用户密码以及地区编码
   * @return 返回用户身份信息
   */
  public DataRow authentication(final DataRow params) {
    checkHelper.checkParams(params,new String[] {"user_code","pass","locale_code"},3L);
    return authenticationPass(params);
  }
  
  /**
   * Failures come back as data instead of exceptions: error_msg plus redirect_uri. This covers a
   * disabled switch, an SSO-side error, a missing user_code and a failed authentication alike.
   */
  public DataRow ssoLogin(DataRow params,HttpServletRequest request) {
    try {
      String value=paramHelper.getString("enable_sso_login");
      // Only the exact value "y" enables SSO login. A null or any other value is rejected.
      if(!"y".equals(value)) {
        throw new BusinessException(messageHelper.get("sys.msg.0512"));
      }

      DataRow ssoParams=ssoServiceIntercept.ssoLogin(params,request);
      // sso_params is stored on params before the failure redirect is worked out. This lets
      // getSsoLoginFailedRedirectUri read what the SSO side returned.
      if(ssoParams.existsAndNotEmpty("error_msg")) {
        params.setObject("sso_params",ssoParams);
        DataRow result=DataRowImpl.create()
            .setString("error_msg",ssoParams.getString("error_msg"))
            .setString("redirect_uri", ssoServiceIntercept.getSsoLoginFailedRedirectUri(params,request));
        return result;
      }
      
      checkHelper.checkParams(ssoParams,"user_code",3L);
      // zh_CN is used when the SSO response has no usable locale_code.
      String localeCode="zh_CN";
      if(ssoParams.existsAndNotEmpty("locale_code")) {
        localeCode=ssoParams.getString("locale_code");
      }
      // A fresh row is built, so only user_code and locale_code from the SSO response are passed
      // on, with login set to "y". No password is carried, and the caller's params are not
      // forwarded.
      DataRow loginParams=DataRowImpl.create()
          .setString("login","y")
          .setString("user_code",ssoParams.getString("user_code"))
          .setString("locale_code",localeCode);
      DataRow userInfoRow=authenticationPass(loginParams);
      if(ssoParams.existsAndNotEmpty("success_redirect_uri")) {
        userInfoRow.setString("redirect_uri",ssoParams.getString("success_redirect_uri"));
      }
      // The SSO response is returned with the user info, so the caller can still read it.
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
    checkHelper.checkParams(params,new String[] {"user_code","locale_code"},3L);
    // Re-authentication runs with login "n", unlike ssoLogin, which passes "y".
    params.setString("login","n");
    return authenticationPass(params);
  }
  
  /**
   * 获取可用的系统组件
   * @param params 包含请求参数，不能为空。可包含地区编码
   * @return 返回可用的系统组件
   */
  public DataTable getSystem(final DataRow params) {
    // An empty locale_code falls back to the request locale here. getMenu checks only exists, so
    // there an empty value is used as given.
    String localeCode=params.existsAndNotEmpty("locale_code")?params.getString("locale_code"):requestHelper.getLocaleCode();
    // A system's name falls back to its zh_CN message when the current locale has none. Systems
    // with an outside_url pass the filter even when they are not in the preset or available lists.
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
    // A super user sees only the "sup" system. The condition must be appended before the order by
    // clause.
    if(requestHelper.getUser()!=null&&requestHelper.getUser().isSupUser()) {
      sBuilder.append("\n");
      sBuilder.append("and ims_system.system_code=:system_code\n");
      params.setString("system_code", "sup");
    }
    sBuilder.append("\norder by ims_system.system_sort");
    params.setString("current_locale_code",localeCode);
    params.setString("default_locale_code","zh_CN");
    params.setString("is_valid","y");
    params.setObject("preset_system_list", Constants.PRESET_SYSTEM_LIST);
    params.setObject("available_systems", grantHelper.availableSystems());
    return masterDaoHelper.select(sBuilder.toString(),params);
  }

  public DataTable getMessage(final DataRow params) {
    String sql="select msg_key,msg_value\n"
        + "from ims_message\n"
        + "where locale_code=:locale_code and is_valid=:is_valid and msg_type=:msg_type";
    // An explicitly supplied locale_code is kept even when it is empty.
    if(!params.exists("locale_code")) {
      params.setString("locale_code",requestHelper.getLocaleCode());
    }
    params.setString("is_valid","y");
    params.setString("msg_type","c");
    return masterDaoHelper.select(sql,params);
  }
  
  
  public DataTable getMenu(final DataRow params) {
    String localeCode=params.exists("locale_code")?params.getString("locale_code"):requestHelper.getLocaleCode();
    StringBuilder sBuilder=new StringBuilder();
    // getMenuWhereSql is appended directly after "and", so it must return a complete, non-empty
    // predicate.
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
    // customConfigure is optional (required = false). When it is absent, customCode is "" and all
    // custom-menu handling below is skipped.
    String customCode=customConfigure!=null?customConfigure.getCode():"";
    // A super user who is not an admin gets menus from "sup" and, when configured, the custom code
    // only.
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
    // When grantHelper.isOk() is false, only menu type "m" plus the two listed menu codes are
    // returned. Otherwise every type except "w" is returned.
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
    if(StringUtils.isNotEmpty(customCode)) {
      Map<String,DataRow> parentMenuMap=new HashMap<String,DataRow>(16);
      // Rows of the custom system are flagged is_custom. Those of type "m" are indexed by
      // menu_code so child rows can look up their parent row.
      menuTable.forEach(dataRow->{
        if(StringUtils.equals(dataRow.getString("system_code"),customCode)) {
          dataRow.setString("is_custom","y");
          if("m".equals(dataRow.getString("menu_type"))){
            parentMenuMap.put(dataRow.getString("menu_code"), dataRow);
          }
        }
      });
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
    // Rows are filtered by grantHelper.isAuthorized after the query. The column attributes are
    // copied so that an empty result keeps the table's column shape.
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
    // An unknown menu_code is reported as an error rather than returned as an empty table.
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
    // The authority query reuses params, so menu_code and current_locale_code from the first query
    // apply here too. Rows are ordered by ims_authority.seq.
    menuRow.setObject("ims_menu_authority",masterDaoHelper.select(sql, params));
    //获取Vue脚本及Java脚本
    String fullFileName="/com/renvevex/ims/common/resource/view";
    // is_web takes precedence over is_pda. When neither is "y", no view source is looked up.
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
          // A missing resource leaves view_source unset. Only read failures are wrapped in
          // SystemException.
          if(stream!=null) {
            menuRow.setString("view_source", TextFileUtils.getText(stream));
          }
        }catch(Exception ex) {
          throw new SystemException(ex.getMessage(),ex);
        }
      }
    }
    fullFileName="/com/renvevex/ims/common/resource/model/";
    // The model source is looked up whatever the web/pda flags say. For "sys/user" the path is
    // .../model/sys/ followed by CoreUtils.generateClassName("userModel.dat").
    String[] valueMap=menuRow.getString("menu_url").split("/");
    if(valueMap.length==2) {
      fullFileName+=(valueMap[0].trim()+"/"+CoreUtils.generateClassName(valueMap[1].trim()+"Model.dat"));
      try(InputStream stream=CoreService.class.getResourceAsStream(fullFileName);) {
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
    // params is ignored. The time is the database server's time, not the JVM clock.
    return DataRowImpl.create().setDate("current_time", masterDaoHelper.getServerDateTime()); 
  }

  
  /**
   * 获取值映射
   * @param params 包含请求参数，不能为空。可包含地区编码
   * @return 返回值映射数据
   */
  public DataTable getColumnMap(DataRow params) {
    String localeCode=params.existsAndNotEmpty("locale_code")?params.getString("locale_code"):requestHelper.getLocaleCode();
    // The current-locale join only keeps messages whose locale is valid in ims_locale. The zh_CN
    // fallback join has no such check. Results are grouped by column_code and, within a code,
    // ordered by global_id.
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
    params.setString("current_locale_code",localeCode);
    params.setString("default_locale_code","zh_CN");
    params.setString("is_valid","y");
    DataTable dataTable=masterDaoHelper.select(sql,params);
    return dataTable;
  }
  
}
