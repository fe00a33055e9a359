/*
 * Describes the authorization grant the system runs under: issuer-side identity, user,
 * organisation and SMT line limits, expiry, which subsystems are switched on, per-module feature
 * values and a status code. The attribute-name constants give the keys these values are stored
 * under. Implementations also persist raw grant data, list available subsystems and serialise
 * themselves to JSON. isOk reduces the status to a single check against GrantStatus.NORMAL. The
 * default methods supply permissive fallbacks: no minimum expiry, no raw map, an empty menu list
 * and every data row authorised.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/*****************************************************
 * 系统授权帮助接口。此接口针对系统授权的相关工具类。
*****************************************************/
public interface GrantHelper extends BaseCache {

    /**
     * Interface fields are implicitly public static final, so these keys are constants shared by
     * every implementation and caller.
     */
    String ATTRIBUTE_AUTH_PROJECT_CODE = "authProjectCode";
    String ATTRIBUTE_ISSUE_TIME = "issueTime";
    String ATTRIBUTE_AUTH_USER = "authUser";
    String ATTRIBUTE_AUTH_TYPE = "authType";
    String ATTRIBUTE_PRODUCT_TYPE = "productType";
    String ATTRIBUTE_SOFT_ID = "softId";
    String ATTRIBUTE_MAX_USERS = "maxUsers";
    String ATTRIBUTE_FEATURES = "features";
    String ATTRIBUTE_MENUS = "menus";

    /**
     * Keys whose names match the getMaxOrgCount, getMaxSupUsers and getMaxSmtLineCount limits.
     */
    String ATTRIBUTE_MAX_ORG_COUNT = "maxOrgCount";
    String ATTRIBUTE_MAX_SUP_USERS = "maxSupUsers";
    String ATTRIBUTE_MAX_SMT_LINE_COUNT = "maxSmtLineCount";

    /**
     * Expiry key followed by one enable flag key per subsystem, matching the enableXxx methods
     * below.
     */
    String ATTRIBUTE_EXPIRE_TIME = "expireTime";
    String ATTRIBUTE_ENABLE_SUP = "enableSup";
    String ATTRIBUTE_ENABLE_WMS = "enableWms";
    String ATTRIBUTE_ENABLE_QC = "enableQc";
    String ATTRIBUTE_ENABLE_MES = "enableMes";
    String ATTRIBUTE_ENABLE_EAM = "enableEam";
    String ATTRIBUTE_ENABLE_IOT = "enableIot";
    String ATTRIBUTE_ENABLE_SMT = "enableSmt";
    String ATTRIBUTE_ENABLE_MAS = "enableMas";
    String ATTRIBUTE_ENABLE_PCB = "enablePcb";
    String ATTRIBUTE_ENABLE_PLS = "enablePls";

    /**
     * Status keys pair with getStatus and getStatusMessage, whose codes are those defined in
     * GrantStatus.
     */
    String ATTRIBUTE_STATUS = "status";
    String ATTRIBUTE_STATUS_MESSAGE = "statusMessage";
    String ATTRIBUTE_OS_NETWORK_MAC = "osNetworkMac";
    String ATTRIBUTE_INSTALL_ID = "installId";
    String ATTRIBUTE_ENABLE_SYSTEMS = "enableSystems";
    String ATTRIBUTE_GRANT_OBJECT = "grantObject";
    String ATTRIBUTE_RAW_DATA = "rawData";

    String PRODUCT_TYPE_MCM = "MCM";
    String PRODUCT_TYPE_MOM = "MOM";

    /**
     * 获得授权项目代码。
     * @return 授权项目代码
     */
    String getAuthProjectCode();

    /**
     * 获得授权签发时间。
     * @return 授权签发时间
     */
    Date getIssueTime();

    /**
     * 获得授权对象。
     * @return 授权对象
     */
    String getAuthUser();

    /**
     * 获得设备ID
     * @return 获取设备ID
     */
    String getSoftId();

    /**
     * 获得产品类型。
     * @return 产品类型
     */
    String getProductType();

    /**
     * 获得授权类型。
     * @return 授权类型
     */
    String getAuthType();

    /**
     * 获得最大用户数。
     * @return 最大用户数
     */
    int getMaxUsers();

    /**
     * 获得支持帐号最大用户数。
     * @return 支持帐号最大用户数
     */
    int getMaxSupUsers();

    /**
     * 获得最大组织数量。
     * @return 最大组织数量
     */
    int getMaxOrgCount();

    /**
     * 获得SMT最大生产线数。
     * @return SMT最大生产线数
     */
    int getMaxSmtLineCount();

    /**
     * 获得授权过期时间。
     * @return 授权过期时间
     */
    Date getExpireTime();

    /**
     * 获得用户激活的授权过期的最小时间。
     * @return 用户激活的最小时间
     */
    default Date getMinExpireTime() {
        // A null default means no minimum is known, so callers must handle null instead of a date.
        return null;
    }

    /**
     * 是否开启WMS系统
     * @return true为开启
     */
    boolean enableWms();

    /**
     * 是否开启QC系统
     * @return true为开启
     */
    boolean enableQc();

    /**
     * 是否开启EAM系统
     * @return true为开启
     */
    boolean enableEam();

    /**
     * 是否开启MES系统
     * @return true为开启
     */
    boolean enableMes();

    /**
     * 是否开启IoT系统
     * @return true为开启
     */
    boolean enableIot();

    /**
     * 是否开启SUP供应链系统
     * @return true为开启
     */
    boolean enableSup();


    /**
     * 是否开启SMT系统
     * @return true为开启
     */
    boolean enableSmt();

    /**
     * 是否开启MAS系统
     * @return true为开启
     */
    boolean enableMas();

    /**
     * 是否开启PCB系统
     * @return true为开启
     */
    boolean enablePcb();

    /**
     * 是否开启PLS系统
     * @return true为开启
     */
    boolean enablePls();

    /**
     * 是否启用指定的系统功能。
     * @param moduleCode 模块代码
     * @param featureCode 功能代码
     * @return true为启用
     */
    boolean enableFeature(final String moduleCode, final String featureCode);

    /**
     * 某个特定功能是否里面指定的属性代码。
     * @param moduleCode 模块代码
     * @param featureCode 功能代码
     * @return 返回对应的属性值，
     */
    String getStringFeature(final String moduleCode, final String featureCode);

    /**
     * 以整数形式返回，某个特定功能是否里面指定的属性代码。
     * @param moduleCode 模块代码
     * @param featureCode 功能代码
     * @return 返回对应的属性值，
     */
    long getIntFeature(final String moduleCode, final String featureCode);

    /**
     * 以日期形式返回某个特定功能是否里面指定的属性代码。
     * @param moduleCode 模块代码
     * @param featureCode 功能代码
     * @return 返回对应的属性值的日期形式。
     */
    Date getDateFeature(final String moduleCode, final String featureCode);

    /**
     * 获得授权数据JSON字符串。
     * @return 授权数据JSON字符串
     */
    String toJson();

    /**
     * 获得授权状态。
     * @return 授权状态。0:正常;1:未得到授权数据;2:授权数据不正确。
     */
    int getStatus();

    /**
     * 授权是否正常。
     * @return true标示正常，否则为false
     */
    default boolean isOk() {
        // Only status 0, GrantStatus.NORMAL, counts as OK; status 1 (no grant data) and status 2
        // (invalid data) both give false.
        return getStatus() == GrantStatus.NORMAL;
    }

    /**
     * 返回授权状态的错误信息。
     * @return 授权状态的错误信息。
     */
    String getStatusMessage();

    /**
     * 持久化授权数据。
     * @param data 授权数据
     */
    void persistence(final String data);

    /**
     * 获得授权码关联的授权标识信息。
     * @param grantObject 授权关联的对象
     * @return 授权标识信息
     */
    default String getGrantMsg(final Object grantObject) {
        // The default returns an empty string, never null.
        return "";
    }

    /**
     * 获得授权范围的子系统。
     * @return 授权范围的子系统
     */
    Collection<String> availableSystems();

    /**
     * 授权原始数据。
     * @return 授权原始数据
     */
    default Map<String, Object> getRawMap() {
        // The default is null rather than an empty map, so callers must null-check before reading.
        return null;
    }

    /**
     * 返回用户可用的菜单。
     * @return 用户可用的菜单
     */
    default Collection<String> getMenus() {
        // Each call returns a new mutable list with initial capacity 16, so a caller adding to it
        // does not affect other calls.
        return new ArrayList<>(16);
    }

    /**
     * 验证用户是否有权限访问。
     * @param dataRow 请求访问数据行
     * @return 有权限访问返回true
     */
    default boolean isAuthorized(final DataRow dataRow) {
        // The default authorises every row; an implementation must override this method to
        // restrict access.
        return true;
    }
}
