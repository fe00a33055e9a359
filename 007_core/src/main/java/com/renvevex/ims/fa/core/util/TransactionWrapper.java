package com.renvevex.ims.fa.core.util;

/**
 * 事务处理过程实现，事客户方法需遵循原子操作规定
 *
 */
@FunctionalInterface
public interface TransactionWrapper {

	/**
	 * 提供给客户事物操作实现(需遵循原子性规定)
	 */
	void action();
}
