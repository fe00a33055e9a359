/*
 * Mutable holder for one user's profile, login and display settings: identity, contact details,
 * department and organisation, password and expiry dates, lock state, date and time formats, and
 * binary images. Setters store values as given. Most String getters turn null into an empty string
 * so callers can use them without null checks. The two format getters also fall back to defaults
 * on an empty value, and the Date, byte[] and primitive getters return their fields unchanged.
 * toString lists every instance field by reflection.
 */
package com.renvevex.ims.fa.core.impl;

import com.renvevex.ims.fa.core.util.UserDto;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class UserDtoImpl implements UserDto {

    private String userCode;

    /**
     * Defaults to false until setValid is called, as do isSupUser and isAdmin.
     */
    private boolean isValid;

    private String userType;

    private String userName;

    private String timeZone;

    private String pass;

    private String address;

    private boolean isSupUser;

    /**
     * Dates have no defaults, so getPassUpdatedDate and the other date getters return null when
     * unset.
     */
    private Date passUpdatedDate;

    private String localeCode;

    private String configLocaleCode;

    private String phone;

    private String mobile;

    private String weiXin;

    private String qq;

    private String email;

    private Date userExpireDate;

    private Date passExpireDate;

    private String deptCode;

    private String deptName;

    private String orgCode;

    private String orgName;

    /**
     * The logo and userSignet arrays are stored and returned by reference: the getter hands back
     * this field itself, so changing the returned array changes this object.
     */
    private byte[] logo;

    private byte[] userSignet;

    private String dateFormat;

    private String timeFormat;

    private boolean isAdmin;

    /**
     * Starts at 0 for a new instance; nothing here increments it, so the counter moves only
     * through setLoginFailCount.
     */
    private int loginFailCount;

    private Date loginLockTime;

    private String remark;

    /**
     * Leaves all fields unset; the String getters still answer with empty strings or with the
     * format defaults.
     */
    public UserDtoImpl() {

    }

    /**
     * Sets only the code and the name; every other field keeps its default until a setter runs.
     */
    public UserDtoImpl(final String userCode, final String userName) {
        this.userCode = userCode;
        this.userName = userName;
    }

    @Override
    public String getUserCode() {
        // A null code reads as "", so an unset user code and an empty one look the same to
        // callers.
        return this.userCode != null ? this.userCode : "";
    }

    public void setUserCode(final String userCode) {
        this.userCode = userCode;
    }

    @Override
    public String getTimeZone() {
        return this.timeZone != null ? this.timeZone : "";
    }

    public void setTimeZone(final String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public boolean isValid() {
        return this.isValid;
    }

    public void setValid(final boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public boolean isSupUser() {
        return this.isSupUser;
    }

    public void setSupUser(final boolean supUser) {
        this.isSupUser = supUser;
    }

    @Override
    public boolean isAdmin() {
        return this.isAdmin;
    }

    public void setAdmin(final boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    @Override
    public String getUserType() {
        return this.userType != null ? this.userType : "";
    }

    public void setUserType(final String userType) {
        this.userType = userType;
    }

    @Override
    public String getUserName() {
        // Follows the same null-to-empty rule as getUserCode, so a user built with the
        // two-argument constructor and a null name returns "".
        return this.userName != null ? this.userName : "";
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    @Override
    public String getAddress() {
        return this.address != null ? this.address : "";
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    @Override
    public Date getPassUpdatedDate() {
        return this.passUpdatedDate;
    }

    public void setPassUpdatedDate(final Date passUpdatedDate) {
        this.passUpdatedDate = passUpdatedDate;
    }

    @Override
    public String getLocaleCode() {
        return this.localeCode != null ? this.localeCode : "";
    }

    public void setLocaleCode(final String localeCode) {
        this.localeCode = localeCode;
    }

    @Override
    public String getConfigLocaleCode() {
        return this.configLocaleCode != null ? this.configLocaleCode : "";
    }

    public void setConfigLocaleCode(final String configLocaleCode) {
        this.configLocaleCode = configLocaleCode;
    }

    @Override
    public String getPhone() {
        return this.phone != null ? this.phone : "";
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    @Override
    public String getMobile() {
        return this.mobile != null ? this.mobile : "";
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    @Override
    public String getWeiXin() {
        return this.weiXin != null ? this.weiXin : "";
    }

    public void setWeiXin(final String weiXin) {
        this.weiXin = weiXin;
    }

    @Override
    public String getQq() {
        return this.qq != null ? this.qq : "";
    }

    public void setQq(final String qq) {
        this.qq = qq;
    }

    @Override
    public String getEmail() {
        return this.email != null ? this.email : "";
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    @Override
    public Date getUserExpireDate() {
        return this.userExpireDate;
    }

    public void setUserExpireDate(final Date userExpireDate) {
        this.userExpireDate = userExpireDate;
    }

    @Override
    public Date getPassExpireDate() {
        return this.passExpireDate;
    }

    public void setPassExpireDate(final Date passExpireDate) {
        this.passExpireDate = passExpireDate;
    }

    @Override
    public String getDeptCode() {
        return this.deptCode != null ? this.deptCode : "";
    }

    public void setDeptCode(final String deptCode) {
        this.deptCode = deptCode;
    }

    @Override
    public String getDeptName() {
        return this.deptName != null ? this.deptName : "";
    }

    public void setDeptName(final String deptName) {
        this.deptName = deptName;
    }

    @Override
    public String getOrgCode() {
        return this.orgCode != null ? this.orgCode : "";
    }

    public void setOrgCode(final String orgCode) {
        this.orgCode = orgCode;
    }

    @Override
    public String getOrgName() {
        return this.orgName != null ? this.orgName : "";
    }

    public void setOrgName(final String orgName) {
        this.orgName = orgName;
    }

    @Override
    public int getLoginFailCount() {
        // Primitive int, so it never needs a null guard and reads 0 until set.
        return this.loginFailCount;
    }

    public void setLoginFailCount(final int loginFailCount) {
        this.loginFailCount = loginFailCount;
    }

    @Override
    public Date getLoginLockTime() {
        // Returns null when no lock time was recorded.
        return this.loginLockTime;
    }

    public void setLoginLockTime(final Date loginLockTime) {
        this.loginLockTime = loginLockTime;
    }

    @Override
    public String getRemark() {
        return this.remark != null ? this.remark : "";
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    @Override
    public String getDateFormat() {
        // Uses isNotEmpty rather than a null check, so both null and "" give "yyyy-MM-dd". For
        // example, setDateFormat("") followed by getDateFormat() returns "yyyy-MM-dd", whereas
        // setRemark("") gives "" back.
        return StringUtils.isNotEmpty(this.dateFormat) ? this.dateFormat : "yyyy-MM-dd";
    }

    public void setDateFormat(final String dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public String getTimeFormat() {
        // Follows the same rule as getDateFormat with default "HH:mm:ss"; a value made only of
        // spaces is not empty and is returned as it is.
        return StringUtils.isNotEmpty(this.timeFormat) ? this.timeFormat : "HH:mm:ss";
    }

    public void setTimeFormat(final String timeFormat) {
        this.timeFormat = timeFormat;
    }

    @Override
    public String getPass() {
        // Returns the stored value, or "" when it is null, with no other transformation applied
        // here.
        return this.pass != null ? this.pass : "";
    }

    public void setPass(final String pass) {
        this.pass = pass;
    }

    @Override
    public byte[] getLogo() {
        return this.logo;
    }

    public void setLogo(final byte[] logo) {
        this.logo = logo;
    }

    @Override
    public byte[] getUserSignet() {
        // Returns the stored array itself, possibly null; unlike the Strings, it has no empty
        // default.
        return this.userSignet;
    }

    public void setUserSignet(final byte[] userSignet) {
        this.userSignet = userSignet;
    }

    @Override
    public String toString() {
        // Reflection builds the text from every field in multi-line style, so fields added later
        // appear without editing this method.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
