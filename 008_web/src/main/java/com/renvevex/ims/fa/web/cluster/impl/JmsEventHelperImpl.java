/*
 * Sends events to other nodes over JMS. post serializes the Params to JSON and sends it to the
 * sys_event destination, where JmsSysEventListener reads it back and passes it to action. init
 * registers the core handler with the base helper.
 */
package com.renvevex.ims.fa.web.cluster.impl;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.cluster.util.AbstractEventHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

/**
 * 基于JMS实现的事件处理实现类
 */
public class JmsEventHelperImpl extends AbstractEventHelper {
	public static final String SUBSCRIPTION_SYS_EVENT_NAME = "sys_event";
	public static final String SUBSCRIPTION_DEVICE_EVENT_NAME = "device_event";
	// 校验帮助类
	@Autowired
	private CheckHelper checkHelper;
	// core事件发布订阅类
	@Autowired
	private CoreEventHandlerImpl coreEventHandler;
	// JMS操作类
	@Autowired
	private JmsTemplate jmsTemplate;
	
	@Override
	@PostConstruct
	public void init(){
		// This runs in @PostConstruct, after coreEventHandler has been injected, so the registered
		// handler is never null.
		this.registerHandler(this.coreEventHandler);
	}

	@Override
	public void post(final Params eventData) {
		//发送消息
		String eventDataJson = CoreUtils.objectToJson(eventData);
		this.jmsTemplate.convertAndSend(SUBSCRIPTION_SYS_EVENT_NAME, eventDataJson);
	}
}
