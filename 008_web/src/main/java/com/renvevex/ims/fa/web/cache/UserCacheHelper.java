package com.renvevex.ims.fa.web.cache;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.UserDto;

/**
 * 
 * 用户帮助类<br/>
 * 
 * <br/>
 * 
 */
public interface UserCacheHelper extends BaseCache {
	
	/**
	 * 获取user_code对应的用户信息<br/>
	 * @param userCode 用户编码
	 * @return user
	 * @throws SystemException 系统错误
	 */
	public UserDto getUser(final String userCode) throws SystemException;

	/**
	 * 生成游客用户<br/>
	 * @return guest
	 * @throws SystemException 系统错误
	 */
	public UserDto createGuestUser() throws SystemException;
	
	/**
	 * 指定用户对应的信息发生了调整，这种情况下需要进行缓存的重设
	 * @param userCode 用户编码
	 */
	public void reset(final String userCode);
}
