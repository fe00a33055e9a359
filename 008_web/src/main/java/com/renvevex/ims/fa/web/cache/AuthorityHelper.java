package com.renvevex.ims.fa.web.cache;

import com.renvevex.ims.fa.core.exception.UnAuthorityException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.util.UserAuthorityDto;

import java.util.Collection;

/**
 * 
 * 权限帮助类<br/>
 * 
 * <br/>
 * 
 */
public interface AuthorityHelper extends BaseCache {
	
	/**
	 * 当前请求地址校验
	 * @throws UnAuthorityException 抛出权限不足异常
	 */
	public void checkUrl() throws UnAuthorityException;
	
	/** 指定的请求地址校验
	 * @param url 请求地址
	 * @throws UnAuthorityException 抛出权限不足异常
	 */
	public void checkUrl(final String url) throws UnAuthorityException;

	/** 指定的请求地址校验
	 * @param url 请求地址
	 * @param orgCode 机构编码
	 * @throws UnAuthorityException 抛出权限不足异常
	 */
	public void checkUrl(final String url, final String orgCode) throws UnAuthorityException;
	
	/**
	 * 当前请求按钮或者菜单校验
	 * @param menuCode
	 * @throws UnAuthorityException 
	 */
	public void checkMenu(final String menuCode) throws UnAuthorityException;
	
	/**
	 * 按钮或者菜单校验检查
	 * @param menuCode
	 * @throws UnAuthorityException 
	 */
	public void checkMenu(final UserAuthorityDto authority, final String menuCode) throws UnAuthorityException;
	
	/** 按钮或者菜单校验检查
	 * 自动根据menuCode对应的content中的操作类型进行检查
	 * @param menuCode 菜单编码
	 * @param orgCode 机构编码
	 * @throws UnAuthorityException 异常
	 */
	public void checkMenu(final UserAuthorityDto authority, final String menuCode, final String orgCode) throws UnAuthorityException;
	
	/** 按钮或菜单校验检查
	 * 根据传入的操作类型进行校验
	 * @param menuCode 菜单编码
	 * @param orgCode 机构编码
	 * @param operation 操作类型
	 * @throws UnAuthorityException 异常
	 */
	public void checkMenu(final UserAuthorityDto authority, final String menuCode, final String orgCode, final String operation)
			throws UnAuthorityException;
	
	/**
	 * 当前请求地址校验
	 * @return 返回是否允许访问当前请求对应的资源
	 */
	public boolean allowUrl();
	
	/** 指定的请求地址校验
	 * @param url 请求地址
	 * @return 返回是否允许访问url对应的资源
	 */
	public boolean allowUrl(final String url);

	/** 指定的请求地址校验
	 * @param url 请求地址
	 * @param orgCode 机构编码
	 * @return 返回是否允许访问url、orgCode对应的资源
	 */
	public boolean allowUrl(final String url, final String orgCode);
	
	/**
	 * 按钮或者菜单校验检查
	 * @param menuCode
	 * @return 返回是否允许访问当前请求
	 */
	public boolean allowMenu(final String menuCode);
	
	/**
	 * 按钮或者菜单校验检查
	 * @param menuCode
	 * @return 返回是否允许访问当前请求
	 */
	public boolean allowMenu(final UserAuthorityDto authority, final String menuCode);
	
	/** 按钮或者菜单校验检查
	 * 自动根据menuCode对应的content中的操作类型进行检查
	 * @param menuCode 菜单编码
	 * @param orgCode 机构编码
	 * @return 返回是否允许访问当前请求
	 */
	public boolean allowMenu(final UserAuthorityDto authority, final String menuCode, final String orgCode);
	
	/** 按钮或菜单校验检查
	 * 根据传入的操作类型进行校验
	 * @param menuCode 菜单编码
	 * @param orgCode 机构编码
	 * @param operation 操作类型
	 * @return 返回是否允许访问当前请求
	 */
	public boolean allowMenu(final UserAuthorityDto authority, final String menuCode, final String orgCode, final String operation);

	/**
	 * 获取当前部门编码所有下属部门（包括自身）<br/>
	 * @param orgCode 部门编码
	 * @return 部门编码集合
	 */
	public Collection<String> getOrgList(final String orgCode);

	/**
	 * 获取可以查询的部门列表
	 * @param code 部门编码
	 * @return 部门编码集合
	 */
	public Collection<String> getWhereOrgList(final String code);
	
	/**
	 * 获取默认部门编码<br/>
	 * @param userCode 帐号
	 * @return 部门编码
	 */
	public String getDefOrgCode(final String userCode);

	/** 获取当前登录用户的权限（角色、权限、资源等）详情
	 * @return 用户权限信息
	 */
	public UserAuthorityDto getAuthority();
	
	/** 获取指定用户的权限（角色、权限、资源等）详情
	 * @param user 当前用户
	 * @return 用户权限信息
	 */
	public UserAuthorityDto getAuthority(final UserDto user);
	
	
	/**
	 * 与指定的用户的基本资料有关的用户信息被修改了<br/>
	 * 修改类型可能为切换部门、修改职务、添加角色等
	 * @param userCode 用户编码
	 */
	public void reset(final String userCode);
	
}
