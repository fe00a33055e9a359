/*
 * Base for DAO interceptors: once Spring has injected the helper, the post-construct hook passes
 * this instance to registerDaoInspector, so subclass beans need no registration code of their own.
 */
package com.renvevex.ims.fa.web.intercept.util;

import com.renvevex.ims.fa.web.intercept.DaoHelperIntercept;
import com.renvevex.ims.fa.web.util.InterceptHelper;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/** 数据表查询拦截器抽象类.
 *
 */
public abstract class AbstractDaoHelperIntercept
	implements DaoHelperIntercept {

	@Autowired
	private InterceptHelper m_interceptHelper;

	@PostConstruct
	public void register() {

		this.m_interceptHelper.registerDaoInspector(this);
	}

}
