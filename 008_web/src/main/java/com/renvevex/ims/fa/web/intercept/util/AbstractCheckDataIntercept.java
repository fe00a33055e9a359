/*
 * Base for check-data interceptors: once Spring has injected the helper, register() hands this
 * instance to it, and subclasses report an empty key-column array unless they override
 * getKeyColumns.
 */
package com.renvevex.ims.fa.web.intercept.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.CheckDataIntercept;
import com.renvevex.ims.fa.web.util.InterceptHelper;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/** 自定义数据校验拦截器抽象类.
 *
 */
public abstract class AbstractCheckDataIntercept
	implements CheckDataIntercept {

	private final String[] m_keyColumns = new String[0];

	@Autowired
	private InterceptHelper m_interceptHelper;

	@PostConstruct
	public void register() {
		this.m_interceptHelper.registerCheckDataInspector(this);
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		return this.m_keyColumns;
	}

}
