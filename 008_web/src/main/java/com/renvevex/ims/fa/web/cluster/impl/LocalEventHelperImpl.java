/*
 * Handles events within a single node. post checks event_type and calls action directly on the
 * calling thread with no messaging, and init registers the core handler.
 */
package com.renvevex.ims.fa.web.cluster.impl;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.cluster.util.AbstractEventHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 本地事件处理实现类(非集群环境)
 */
public class LocalEventHelperImpl extends AbstractEventHelper {
	// 校验帮助类
	@Autowired
	private CheckHelper checkHelper;
	// core事件发布订阅类
	@Autowired
	private CoreEventHandlerImpl coreEventHandler;

	@Override
	@PostConstruct
	public void init(){
		this.registerHandler(this.coreEventHandler);
	}

	@Override
	public void post(final Params eventData) {
		// event_type is checked here before action runs.
		this.checkHelper.checkParams(eventData,
			"event_type",
			3L);
		this.action(eventData);
	}
}
