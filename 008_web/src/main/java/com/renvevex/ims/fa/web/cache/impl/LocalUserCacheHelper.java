/*
 * Caches user records per user code, each built on first request from ims_user joined with its
 * dept, org and user data rows and kept until reset. getUser and createGuestUser both look in the
 * map first, then load under a lock on the map and copy the row into a UserDtoImpl through
 * setUser. setUser also takes the time zone and locale from the current request and the date and
 * time formats from the locale cache. reset removes one user or all of them, so the next lookup
 * queries again.
 */
package com.renvevex.ims.fa.web.cache.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.impl.UserDtoImpl;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.cache.LocaleCacheHelper;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.LocaleDto;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 本地缓存用户
 *
 */
public class LocalUserCacheHelper implements UserCacheHelper {
    //region private values
    private final Logger logger = LoggerFactory.getLogger(LocalUserCacheHelper.class);
    /**
     * Keyed by the user_code read from the database row; the guest entry is shared, so
     * getUser("guest") also returns the cached guest once it exists.
     */
    private Map<String, UserDto> users = new ConcurrentHashMap<>();

    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private LocaleCacheHelper localeCacheHelper;
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private CheckHelper checkHelper;
    //endregion

    //region public methods


    /**
     * 获取访客用户
     */
    @Override
    public UserDto createGuestUser() throws SystemException {
        // Fast path with no lock; once cached, the guest user is returned as is until a reset.
        UserDto result= users.get("guest");
        if (result==null){
            // Locking on the shared map serializes loads of all users, and the second get skips a
            // load another thread finished while this one waited.
            synchronized (users) {
                result= users.get("guest");
                if (result==null){
                    String sql ="select ims_user.*,ims_dept.dept_name,ims_org.org_name,ims_user_data.logo,ims_user_data.user_signet\n" +
                            "from ims_user\n" +
                            "left join ims_user_data on ims_user.user_code=ims_user_data.user_code\n" +
                            "left join ims_dept on ims_user.dept_code=ims_dept.dept_code\n" +
                            "left join ims_org on ims_user.org_code=ims_org.org_code\n" +
                            "where ims_user.user_code=:user_code";
                    DataRow params= new DataRowImpl();
                    params.setString("user_code", "guest");
                    DataRow dataRow=masterDaoHelper.selectOne(sql,params);
                    // A missing guest row fails with SystemException; unlike getUser, is_valid is
                    // not checked here.
                    if (dataRow==null){
                        throw new SystemException(checkHelper.getColumnUndefinedMsg(params,"user_code"));
                    }
                    UserDtoImpl userDtoImpl=new UserDtoImpl();
                    result=userDtoImpl;
                    setUser(userDtoImpl,dataRow);
                    // Overrides what setUser derived from is_admin, so the guest is not marked as
                    // an administrator.
                    userDtoImpl.setAdmin(false);//是否系统管理员
                    users.put(result.getUserCode(),result);
                }
            }
        }
        return result;
    }



    /**
     * 获取用户基本信息
     * @param userCode 代码
     */
    @Override
    public UserDto getUser(final String userCode) throws SystemException {

        UserDto result= users.get(userCode);
        if (result==null){
            synchronized (users){
                result= users.get(userCode);
                if (result==null){
                    String sql ="select ims_user.*,ims_dept.dept_name,ims_org.org_name,ims_user_data.logo,ims_user_data.user_signet\n" +
                            "from ims_user\n" +
                            "left join ims_user_data on ims_user.user_code=ims_user_data.user_code\n" +
                            "left join ims_dept on ims_user.dept_code=ims_dept.dept_code\n" +
                            "left join ims_org on ims_user.org_code=ims_org.org_code\n" +
                            "where ims_user.user_code=:user_code";
                    DataRow params= new DataRowImpl();
                    params.setString("user_code", userCode);
                    DataRow dataRow=masterDaoHelper.selectOne(sql,params);
                    // An unknown code fails with CheckException and a known but disabled user with
                    // SystemException; in both cases nothing is cached, so a later call queries
                    // again.
                    if (dataRow==null){
                        throw new CheckException(checkHelper.getColumnUndefinedMsg(params,"user_code"));
                    }
                    if (!"y".equals(dataRow.getString("is_valid"))){
                        throw new SystemException(checkHelper.getColumnNotEnableMsg(params,"user_code"));
                    }
                    UserDtoImpl userDtoImpl=new UserDtoImpl();
                    result=userDtoImpl;
                    setUser(userDtoImpl,dataRow);
                    // Keyed by the row's user_code, so later calls with that code hit the cache.
                    users.put(result.getUserCode(),result);
                }
            }
        }
        return result;
    }



    @Override
    public void reset(final String userCode) {
        // Only this entry is dropped; the next getUser for the code reloads it with the locale and
        // time zone of the request current at that time.
        users.remove(userCode);
        logger.info("reset("+userCode+")");
    }

    @Override
    public void reset() {
        users.clear();
        logger.info("reset.");
    }

    //endregion

    private void setUser(UserDtoImpl userDto,DataRow dataRow) {
        // Copies the joined row into the DTO. Locale code and time zone come from the current
        // request rather than the row, so a cached user keeps those of the request that loaded it;
        // the row's own locale_code goes to configLocaleCode.
        userDto.setUserCode(dataRow.getString("user_code"));
        userDto.setValid("y".equals(dataRow.getString("is_valid")));
        userDto.setSupUser("y".equals(dataRow.getString("is_sup_user")));//是否超级用户
        userDto.setUserName(dataRow.getString("user_name"));
        // Empty string when the request has no time zone.
        userDto.setTimeZone(requestHelper.getTimeZone()!=null?requestHelper.getTimeZone().getID():"");//时区
        userDto.setPass(dataRow.getString("pass"));
        userDto.setUserType(dataRow.getString("user_type"));
        userDto.setAddress(dataRow.getString("address"));
        userDto.setPassUpdatedDate(dataRow.getDate("pass_updated_date"));//上次密码更新时间
        userDto.setLocaleCode(requestHelper.getLocaleCode());
        userDto.setConfigLocaleCode(dataRow.getString("locale_code"));//配置的本地化码
        userDto.setPhone(dataRow.getString("phone"));
        userDto.setMobile(dataRow.getString("mobile"));
        userDto.setWeiXin(dataRow.getString("weixin"));
        userDto.setQq(dataRow.getString("qq"));
        userDto.setEmail(dataRow.getString("email"));
        userDto.setUserExpireDate(dataRow.getDate("user_expire_date"));
        userDto.setPassExpireDate(dataRow.getDate("pass_expire_date"));
        userDto.setDeptCode(dataRow.getString("dept_code"));
        userDto.setDeptName(dataRow.getString("dept_name"));
        userDto.setOrgCode(dataRow.getString("org_code"));
        userDto.setOrgName(dataRow.getString("org_name"));
        userDto.setLoginFailCount(dataRow.getInt("login_fail_count"));//登录失败次数
        userDto.setLoginLockTime(dataRow.getDate("login_lock_time"));//登录失败锁定时间
        userDto.setRemark(dataRow.getString("remark"));
        userDto.setLogo(dataRow.getBytes("logo"));
        userDto.setUserSignet(dataRow.getBytes("user_signet"));//用户电子签章
        // Formats follow the request locale, not the configured one.
        LocaleDto localeDto=localeCacheHelper.getLocale(userDto.getLocaleCode());
        userDto.setDateFormat(localeDto.getDateFormat());//日期显示格式
        userDto.setTimeFormat(localeDto.getTimeFormat());//时间显示格式
        userDto.setAdmin("y".equals(dataRow.getString("is_admin")));//是否系统管理员
        // The 'admin' account is an administrator whatever its is_admin column says.
        if ("admin".equals(userDto.getUserCode())){
            userDto.setAdmin(true);
        }
    }

}
