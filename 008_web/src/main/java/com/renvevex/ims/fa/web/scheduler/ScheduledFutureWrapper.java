/*
 * Holds the future returned when one job was scheduled so it can be cancelled later. stop()
 * cancels it with interruption of a running execution and does nothing when the future is null.
 */
package com.renvevex.ims.fa.web.scheduler;

import java.util.concurrent.ScheduledFuture;

/**
 * 功能：ScheduledFuture容器类。
 *
 */
public class ScheduledFutureWrapper {
	private volatile ScheduledFuture<?> future;

	/**
	 * 构造函数
	 * @param future ScheduledFuture
	 */
	public ScheduledFutureWrapper(final ScheduledFuture<?> future) {
		this.future = future;
	}

	/**
	 * 取得ScheduledFuture
	 * @return ScheduledFuture
	 */
	public ScheduledFuture<?> getFuture() {
		return this.future;
	}

	/**
	 * 停止Job的执行
	 */
	public void stop() {
		if (this.future != null) {
			this.future.cancel(true);
		}
	}
}
