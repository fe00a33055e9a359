package com.renvevex.ims.fa.web.intercept.util;

/** 数据表查询拦截器接口.
 *
 */
public interface DaoIntercept {

	/** 校验模型代码.
	 *
	 * @return 校验模型代码
	 */
	public abstract String getModelCode();
}
