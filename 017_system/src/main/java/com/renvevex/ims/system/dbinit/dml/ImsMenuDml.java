/*
 * Builds the menu definitions for the system management module in one constructor and passes each
 * one to the inherited add method. Each entry is a fresh MenuDto whose last constructor argument
 * repeats the code of an entry added earlier. In this way system1000 heads four groups
 * (system1100, system1106, system1109, system1112) and three widgets, and leaf pages sit under
 * each group. Between its constructor and its add call, an entry is adjusted: org or report
 * support is switched off, permissions are attached with addAuthority, and some operations are
 * dropped with remove. The local variable is reused, so each entry's setup must sit before its own
 * add call, before the next constructor replaces the reference.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
import com.renvevex.ims.system.model.ImsAuthDataModel;
import com.renvevex.ims.system.model.ImsBiMetaModel;
import com.renvevex.ims.system.model.ImsDeptModel;
import com.renvevex.ims.system.model.ImsImGroupModel;
import com.renvevex.ims.system.model.ImsImMsgStatModel;
import com.renvevex.ims.system.model.ImsJobModel;
import com.renvevex.ims.system.model.ImsLocaleModel;
import com.renvevex.ims.system.model.ImsLogModel;
import com.renvevex.ims.system.model.ImsMenuModel;
import com.renvevex.ims.system.model.ImsMessageModel;
import com.renvevex.ims.system.model.ImsModelModel;
import com.renvevex.ims.system.model.ImsOrgModel;
import com.renvevex.ims.system.model.ImsParamModel;
import com.renvevex.ims.system.model.ImsRoleModel;
import com.renvevex.ims.system.model.ImsSelectorModel;
import com.renvevex.ims.system.model.ImsSystemModel;
import com.renvevex.ims.system.model.ImsUiMetaModel;
import com.renvevex.ims.system.model.ImsUpPackModel;
import com.renvevex.ims.system.model.ImsUserAuthQueryModel;
import com.renvevex.ims.system.model.ImsUserModel;
import com.renvevex.ims.system.model.ImsVersionModel;

/**
 * 系统管理模块菜单定义。 {@link ImsMenuModel}
 */
@DbMetaData
public class ImsMenuDml extends BaseImsMenuDml {

    /**
     * Every entry is registered here, so all of them exist once an instance is constructed; the
     * class declares no other members.
     */
    public ImsMenuDml() {
        // Holds null only until the first constructor call below; after that it always refers to
        // the entry currently being set up.
        MenuDto menuDto = null;

        // 系统模块----------------------------------------------------------------
        menuDto = new MenuDto("system1000",100,"工软技术平台","m","","pg-icon-xitongguanli1", true,true,true,"system","");
        // This is the only entry here with an empty last argument; the four groups and three
        // widgets all pass system1000 in that position.
        this.add(menuDto);

        // 基础资料----------------------------------------------------------------
        menuDto = new MenuDto("system1100",1,"基础资料维护","m","","", true,true,true,"system","system1000");
        // Group entries use type m, an empty path and the booleans true,true,true, while leaf
        // pages use type i, a page path and a different set of booleans.
        this.add(menuDto);

        // 语言信息定义
        menuDto = new MenuDto("system1100.01",1,"语言维护","i","system/imsLocale","", true,false,false,"system","system1100");
        // Of the leaf pages and widgets, only the org (system1100.06), dept (.09) and user (.18)
        // pages skip this call and keep whatever default MenuDto has.
        menuDto.setSupportOrg(false);
        // The one-argument form takes only the model class; pages that need extra endpoints also
        // use the three-argument form with an operation name, the same class and a path suffix.
        menuDto.addAuthority(ImsLocaleModel.class);
        this.add(menuDto);

        // 语言常量定义
        menuDto = new MenuDto("system1100.03",3,"国际化维护","i","system/imsMessage","", true,false,false,"system","system1100");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsMessageModel.class);
        this.add(menuDto);

        // 组织信息定义
        menuDto = new MenuDto("system1100.06",6,"组织维护","i","system/imsOrg","", true,false,false,"system","system1100");
        menuDto.addAuthority(ImsOrgModel.class);
        this.add(menuDto);

        // 部门信息定义
        menuDto = new MenuDto("system1100.09",9,"部门维护","i","system/imsDept","", true,false,false,"system","system1100");
        menuDto.addAuthority(ImsDeptModel.class);
        this.add(menuDto);

        // 菜单定义-----------------------------------------------------------------------------------------------------
        menuDto = new MenuDto("system1100.12",12,"菜单维护","i","system/imsMenu","", true,false,false,"system","system1100");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsMenuModel.class);
        // Binds the /batchEnable suffix of the menu model to the modify operation.
        menuDto.addAuthority("modify",ImsMenuModel.class,"/batchEnable");
        this.add(menuDto);

        // 角色信息定义
        menuDto = new MenuDto("system1100.15",15,"角色维护","i","system/imsRole","", true,false,false,"system","system1100");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsRoleModel.class);
        // getAuthority goes under select and updateAuthority under modify; the user page below
        // repeats this split and adds /getRole under select.
        menuDto.addAuthority("select",ImsRoleModel.class,"/getAuthority");
        menuDto.addAuthority("modify",ImsRoleModel.class,"/updateAuthority");
        this.add(menuDto);

        // 用户信息定义
        menuDto = new MenuDto("system1100.18",18,"用户维护","i","system/imsUser","", true,false,false,"system","system1100");
        // The argument is the code of the role page, system1100.15, added just above.
        menuDto.addContextMenu("system1100.15");
        menuDto.addAuthority(ImsUserModel.class);
        menuDto.addAuthority("select",ImsUserModel.class,"/getRole");
        menuDto.addAuthority("select",ImsUserModel.class,"/getAuthority");
        menuDto.addAuthority("modify",ImsUserModel.class,"/updateAuthority");
        this.add(menuDto);

        // 群信息定义
        menuDto = new MenuDto("system1100.21",21," 消息群组维护","i","system/imsImGroup","", true,false,false,"system","system1100");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsImGroupModel.class);
        this.add(menuDto);

        // 开发工具----------------------------------------------------------------------
        menuDto = new MenuDto("system1106",6,"开发工具","m","","", true,true,true,"system","system1000");
        this.add(menuDto);

        // 数据模型定义
        menuDto = new MenuDto("system1106.01",1,"数据模型维护","i","system/imsModel","", true,false,false,"system","system1106");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        menuDto.addAuthority(ImsModelModel.class);
        // remove takes operation names, the same strings addAuthority takes as its first argument,
        // and these calls follow the class-based addAuthority call above them.
        menuDto.remove("import");
        menuDto.remove("add");
        menuDto.remove("delete");
        menuDto.addAuthority("select",ImsModelModel.class,"/getTreeData");
        menuDto.addAuthority("select",ImsModelModel.class,"/getModelDetail");
        // The two-argument form pairs an operation with a path; "." is passed in place of a path
        // here and on several later pages, mostly for export.
        menuDto.addAuthority("export", ".");
        this.add(menuDto);

        // 选择器
        menuDto = new MenuDto("system1106.03",3,"选择器维护","i","system/imsSelector","", true,false,false,"system","system1106");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsSelectorModel.class);
        this.add(menuDto);

        // UI元件定义
        menuDto = new MenuDto("system1106.06",6,"查询设计器","i","system/imsUiMetaQuery","", true,false,false,"system","system1106");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsUiMetaModel.class);
        // Both publish endpoints fall under confirm and reSet falls under modify; the data
        // analysis page below repeats the same three bindings against its own model.
        menuDto.addAuthority("confirm",ImsUiMetaModel.class,"/getPublish");
        menuDto.addAuthority("confirm",ImsUiMetaModel.class,"/postPublish");
        menuDto.addAuthority("modify",ImsUiMetaModel.class,"/reSet");
        this.add(menuDto);

        // 数据分析定义-----------------------------------------------------------------------------------
        menuDto = new MenuDto("system1106.07",7,"数据分析设计器","i","system/imsBiMeta","", true,false,false,"system","system1106");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsBiMetaModel.class);
        menuDto.addAuthority("confirm",ImsBiMetaModel.class,"/getPublish");
        menuDto.addAuthority("confirm",ImsBiMetaModel.class,"/postPublish");
        menuDto.addAuthority("modify",ImsBiMetaModel.class,"/reSet");
        this.add(menuDto);

        // 代码自动生成
        menuDto = new MenuDto("system1106.09",9,"代码生成器","i","system/imsCodeGenerate","", true,false,false,"system","system1106");
        menuDto.setSupportOrg(false);
        // No model class is involved: the only permission is select on the system/generateCode
        // path.
        menuDto.addAuthority("select","system/generateCode");
        this.add(menuDto);

        // 客户端Api
        menuDto = new MenuDto("system1106.90",90,"客户端API演示","i","com.renvevex.ims.cs.app.DemoModule","", false,false,true,"system","system1106");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        // This is the only entry in the class that calls setValid(false).
        menuDto.setValid(false);
        // Eleven distinct operation names are bound to "." below: every operation named elsewhere
        // in this class, plus reportma, submit, unsubmit and closedoc.
        menuDto.addAuthority("select", ".");
        menuDto.addAuthority("add", ".");
        menuDto.addAuthority("import", ".");
        menuDto.addAuthority("modify", ".");
        menuDto.addAuthority("delete", ".");
        menuDto.addAuthority("import", ".");
        menuDto.addAuthority("export", ".");
        menuDto.addAuthority("reportma", ".");

        menuDto.addAuthority("submit", ".");
        menuDto.addAuthority("unsubmit", ".");
        menuDto.addAuthority("confirm", ".");
        menuDto.addAuthority("closedoc", ".");
        this.add(menuDto);

        // 运维管理----------------------------------------------------------------------
        menuDto = new MenuDto("system1109",6,"运维管理","m","","", true,true,true,"system","system1000");
        this.add(menuDto);

        // 参数处理
        menuDto = new MenuDto("system1109.01",1,"参数维护","i","system/imsParam","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        // Unlike most model pages, this one skips the one-argument addAuthority and binds only the
        // /select, /testMail and /update endpoints.
        menuDto.addAuthority("select",ImsParamModel.class,"/select");
        menuDto.addAuthority("modify",ImsParamModel.class,"/update");
        menuDto.addAuthority("select",ImsParamModel.class,"/testMail");
        this.add(menuDto);

        // 授权处理
        menuDto = new MenuDto("system1109.03",3,"产品授权维护","i","com.renvevex.ims.cs.app.system.ImsAuthModule","", false,false,true,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        // The same server list path is also granted to the web version below and to server
        // monitoring (system1109.18).
        menuDto.addAuthority("select","system/getServers");
        menuDto.addAuthority("select",ImsAuthDataModel.class,"/getAuthData");
        menuDto.addAuthority("import",ImsAuthDataModel.class,"/updateAuthData");
        menuDto.addAuthority("select",ImsAuthDataModel.class,"/getMenuList");
        this.add(menuDto);

        // 授权处理---web
        menuDto = new MenuDto("system1109.06",6,"产品授权维护","i","system/imsAuthData","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        menuDto.addAuthority("select","system/getServers");
        menuDto.addAuthority("select",ImsAuthDataModel.class,"/getAuthData");
        menuDto.addAuthority("import",ImsAuthDataModel.class,"/updateAuthData");
        menuDto.addAuthority("select",ImsAuthDataModel.class,"/getMenuList");
        this.add(menuDto);

        // 升级包
        menuDto = new MenuDto("system1109.09",9,"升级包制作工具","i","com.renvevex.ims.cs.app.system.ImsUpgradePackModule","", false,false,true,"system","system1109");
        menuDto.setSupportOrg(false);
        // The same upload path appears as the /upLoadPack suffix on the ImsUpPackModel page
        // system1109.15, where it is also granted under import.
        menuDto.addAuthority("import","/system/imsUpPack/upLoadPack");
        menuDto.setSupportReport(false);
        this.add(menuDto);

        // 版本发布清单
        menuDto = new MenuDto("system1109.10",10,"版本发布清单维护","i","system/imsVersion","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsVersionModel.class);
        menuDto.setSupportReport(false);
        this.add(menuDto);

        // 系统参数配置
        menuDto = new MenuDto("system1109.11",11,"系统维护","i","system/imsSystem","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsSystemModel.class);
        this.add(menuDto);

        // 定时任务配置
        menuDto = new MenuDto("system1109.12",12,"定时任务维护","i","system/imsJob","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsJobModel.class);
        // Starting, stopping and testing jobs and the next-plans lookup are all granted under
        // select, not modify.
        menuDto.addAuthority("select",ImsJobModel.class,"/startJob");
        menuDto.addAuthority("select",ImsJobModel.class,"/stopJob");
        menuDto.addAuthority("select",ImsJobModel.class,"/testJob");
        menuDto.addAuthority("select",ImsJobModel.class,"/getJob10Plans");
        this.add(menuDto);

        // 运维升级包 ---web
        menuDto = new MenuDto("system1109.15",15,"升级包维护","i","system/imsUpPack","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        menuDto.addAuthority(ImsUpPackModel.class);
        menuDto.addAuthority("select",ImsUpPackModel.class,"/downLoadPack");
        // As on the data model page, remove("add") comes after the class-based grant.
        menuDto.addAuthority("import",ImsUpPackModel.class,"/upLoadPack");
        menuDto.remove("add");
        this.add(menuDto);

        // SQL查询
        menuDto = new MenuDto("system1109.16",16,"SQL查询","i","system/imsQuery","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        // Reuses the data model page's tree and detail endpoints under select, plus export,
        // without that model's class-based grant.
        menuDto.addAuthority("select",ImsModelModel.class,"/getTreeData");
        menuDto.addAuthority("select",ImsModelModel.class,"/getModelDetail");
        menuDto.addAuthority("export", ".");
        this.add(menuDto);

        // 服务端监控
        menuDto = new MenuDto("system1109.18",18,"服务端监控","i","system/imsServerMonitor","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        // All four server endpoints are select bindings; export is the only other operation.
        menuDto.addAuthority("select","system/getServers");
        menuDto.addAuthority("select","system/getNodeInfo");
        menuDto.addAuthority("select","system/getLogList");
        menuDto.addAuthority("select","system/getLogData");
        menuDto.addAuthority("export", ".");
        this.add(menuDto);

        // 客户端监控
        menuDto = new MenuDto("system1109.21",21,"客户端监控","i","system/imsClientMonitor","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        menuDto.addAuthority("select","system/getClients");
        menuDto.addAuthority("select","system/getClientInfo");
        menuDto.addAuthority("select","system/getClientLogList");
        menuDto.addAuthority("select","system/getClientLogData");
        // kickOutClient is bound to delete; the other client endpoints are bound to select.
        menuDto.addAuthority("delete","system/kickOutClient");
        menuDto.addAuthority("export", ".");
        this.add(menuDto);

        // SQL监控
        menuDto = new MenuDto("system1109.25",25,"SQL监控","i","system/imsSqlTracker","", true,false,false,"system","system1109");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        // Export is the only operation granted to this page.
        menuDto.addAuthority("export", ".");
        this.add(menuDto);

        // 报表处理----------------------------------------------------------------------

        menuDto = new MenuDto("system1112",12,"报表管理","m","","", true,true,true,"system","system1000");
        // This is the only group entry that calls setSupportOrg(false).
        menuDto.setSupportOrg(false);
        this.add(menuDto);

        // 操作日志
        menuDto = new MenuDto("system1112.01",1,"操作日志查询","i","system/imsLog","", true,false,false,"system","system1112");
        menuDto.setSupportOrg(false);
        // The log, user-auth-query and message-stat pages each take only the class-based grant.
        menuDto.addAuthority(ImsLogModel.class);
        this.add(menuDto);

        // 用户权限查询
        menuDto = new MenuDto("system1112.09",9,"用户权限查询","i","system/imsUserAuthQuery","", true,false,false,"system","system1112");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsUserAuthQueryModel.class);
        this.add(menuDto);

        // 历史消息查询
        menuDto = new MenuDto("system1112.15",15,"历史消息查询","i","system/imsImMsgStat","", true,false,false,"system","system1112");
        menuDto.setSupportOrg(false);
        menuDto.addAuthority(ImsImMsgStatModel.class);
        this.add(menuDto);

        // widget---------------------------------------------------------------------------------------------------
        // system_widget01 图片播放小部件
        menuDto = new MenuDto("system_widget01",52,"图片播放小部件","w","pgSwiperBox","", true,false,false,"system","system1000");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        this.add(menuDto);

        // system_widget02 当前用户信息小部件
        menuDto = new MenuDto("system_widget02",56,"当前用户信息小部件","w","pgPersonInfoBox","", true,false,false,"system","system1000");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        this.add(menuDto);

        // system_widget03 最近访问菜单列表小部件
        menuDto = new MenuDto("system_widget03",58,"最近访问菜单列表小部件","w","pgRecentlyMenuBox","", true,false,false,"system","system1000");
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        this.add(menuDto);

    }
}
