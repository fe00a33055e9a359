/*
 * Read-only contract for a user's account, profile, contact, organisation, display-format and
 * login-lock details; implementations supply every getter except the locale default.
 */
package com.renvevex.ims.fa.core.util;

import java.util.Date;

public interface UserDto {
    /**
     * 获取用户账号
     */
    String getUserCode();

    boolean isValid();

    String getUserType();

    boolean isSupUser();

    String getUserName();

    String getPass();

    String getTimeZone();

    String getAddress();

    Date getPassUpdatedDate();

    String getLocaleCode();

    /**
     * Falls back to getLocaleCode; an implementation overrides it when the configured locale can
     * differ from the user's own.
     */
    default String getConfigLocaleCode() {
        return getLocaleCode();
    }

    String getPhone();

    String getMobile();

    String getWeiXin();

    String getQq();

    String getEmail();

    Date getUserExpireDate();

    Date getPassExpireDate();

    byte[] getLogo();

    byte[] getUserSignet();

    String getDeptCode();

    String getDeptName();

    String getOrgCode();

    String getOrgName();

    boolean isAdmin();

    String getDateFormat();

    String getTimeFormat();

    int getLoginFailCount();

    Date getLoginLockTime();

    String getRemark();
}
