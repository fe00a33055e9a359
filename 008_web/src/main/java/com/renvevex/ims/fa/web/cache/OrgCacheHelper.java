package com.renvevex.ims.fa.web.cache;

import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.web.util.OrgDto;

import java.util.Collection;

/**
 * 
 * 机构帮助类<br/>
 * 
 * <br/>
 * 
 */
public interface OrgCacheHelper extends BaseCache {
	
	/**
	 * 获取code对应的部门
	 */
	public OrgDto getOrg(final String code);
	
	/**
	 * 该部门是否存在
	 */
	public boolean exists(final String code);

	/**
	 * 获取部门列表
	 * @return 部门编码集合
	 */
	public Collection<String> getOrgList();
	
	
}
