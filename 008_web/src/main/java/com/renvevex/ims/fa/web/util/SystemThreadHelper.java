/*
 * Runs Executeable tasks on a Spring ThreadPoolTaskExecutor sized from ConfigHelper, carrying the
 * submitting thread's request attributes into the worker. Each submit copies RequestHelper's
 * attributes into a fresh ThreadContextAttributes on the calling thread. Each task installs that
 * snapshot through ThreadContextHolder before running and clears it afterwards. The single-task
 * form returns a Future. The batch forms wrap the pool in an ExecutorCompletionService whose
 * results are taken in completion order, not submission order. initialize() has to run before any
 * submit, because executorService is null until then.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.core.util.ThreadContextAttributes;

import java.util.Collection;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class SystemThreadHelper {

	private ThreadPoolTaskExecutor executorService;

	@Autowired
	private ConfigHelper configHelper;

	@Autowired
	private RequestHelper requestHelper;

	@PostConstruct
	protected void initialize() {
		executorService = new ThreadPoolTaskExecutor();
		executorService.setCorePoolSize(configHelper.getSystemThreadCorePoolSize());
		executorService.setMaxPoolSize(configHelper.getSystemThreadMaximumPoolSize());
		executorService.setQueueCapacity(configHelper.getSystemThreadQueueSize());
		executorService.setThreadNamePrefix(configHelper.getSystemThreadNamePrefix());
        // When every thread is busy and the queue is full, a task runs on the submitting thread
        // instead of being rejected.
        executorService.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		executorService.initialize();
	}

	public <T> Future<T> submit(final Executeable<T> executeable) {
		// The snapshot is taken here, before queuing, so the task sees the submitter's attributes
		// as they were at submit time.
		ThreadContextAttributes attributes = new ThreadContextAttributes();
		copyToAttributes(attributes);
		return executorService.submit(() -> {
			// With false, the snapshot goes into the non-inheritable slot, so threads the task
			// itself starts do not receive it.
			ThreadContextHolder.setThreadAttributes(attributes, false);
			try {
				return executeable.execute();
			} finally {
				// Pool threads are reused, so clearing the snapshot in finally keeps it from
				// leaking into the next task on the same thread.
				ThreadContextHolder.resetAttributes();
			}
		});
	}

	/**
	 * Each task gets its own snapshot, and results queue up in an unbounded LinkedBlockingQueue.
	 * Calling take() exactly once per task is what collects every result.
	 */
	public <T> CompletionService<T> submit(final Executeable<T>... executeables) {
		CompletionService<T> completionService = new ExecutorCompletionService<>(
				executorService, new LinkedBlockingQueue<>());
		for (Executeable<T> executeable : executeables) {
			ThreadContextAttributes attributes = new ThreadContextAttributes();
			copyToAttributes(attributes);
			completionService.submit(() -> {
				ThreadContextHolder.setThreadAttributes(attributes, false);
				try {
					return executeable.execute();
				} finally {
					ThreadContextHolder.resetAttributes();
				}
			});
		}
		return completionService;
	}

	/**
	 * Same behaviour as the varargs form. With an empty collection nothing is submitted, so take()
	 * on the returned service would block indefinitely.
	 */
	public <T> CompletionService<T> submit(final Collection<Executeable<T>> executeableList) {
		CompletionService<T> completionService = new ExecutorCompletionService<>(
				executorService, new LinkedBlockingQueue<>());
		for (Executeable<T> executeable : executeableList) {
			ThreadContextAttributes attributes = new ThreadContextAttributes();
			copyToAttributes(attributes);
			completionService.submit(() -> {
				ThreadContextHolder.setThreadAttributes(attributes, false);
				try {
					return executeable.execute();
				} finally {
					ThreadContextHolder.resetAttributes();
				}
			});
		}
		return completionService;
	}

	private void copyToAttributes(final ThreadContextAttributes attributes) {
		String[] attributeNames = requestHelper.getAttributeNames();
		// When RequestHelper reports no attribute names, the snapshot stays empty.
		if (attributeNames != null) {
			for (String attributeName : attributeNames) {
				attributes.setAttribute(attributeName, requestHelper.getAttribute(attributeName));
			}
		}
	}
}
