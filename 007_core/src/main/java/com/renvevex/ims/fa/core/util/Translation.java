package com.renvevex.ims.fa.core.util;

/**
 * 事务翻译过程实现，事客户方法需遵循原子操作规定
 *
 */
@FunctionalInterface
public interface Translation {

	/**
	 * 提供给客户事物翻译实现
	 *
	 */
	void doTranslation();
}
