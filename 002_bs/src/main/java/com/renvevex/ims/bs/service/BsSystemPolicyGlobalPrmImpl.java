/*
 * Implements SystemPolicy by delegating to the injected BsOrgPrmService, returning the values it
 * lists under gp0002 with a false flag.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.web.util.SystemPolicy;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 全局参数
 *
 */
public class BsSystemPolicyGlobalPrmImpl implements SystemPolicy {
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * 读取全局参数 gp0002
	 * 
	 * @return 参数值列表
	 */
	public Collection<String> getGp002() {
		return bsOrgPrmService.getList("gp0002", false);
	}
}
