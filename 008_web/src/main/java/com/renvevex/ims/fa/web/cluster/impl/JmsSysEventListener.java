/*
 * Takes events from the sys_event JMS destination and runs them on this node: the text is parsed
 * into Params, type-converted, and passed to the EventHelper's action.
 */
package com.renvevex.ims.fa.web.cluster.impl;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.cluster.EventHelper;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;

/**
 * 基于JMS实现的事件监听器
 */
public class JmsSysEventListener {
	// 数据类型转换帮助类
	@Autowired
	private ConvertHelper convertHelper;
	//事件帮助类
	@Autowired
	private EventHelper eventHelper;

	/**
	 * 系统参数类型事件监听器
	 * @param textMessage 文本数据
	 * @throws javax.jms.JMSException JMS执行异常
	 */
	@JmsListener(destination = JmsEventHelperImpl.SUBSCRIPTION_SYS_EVENT_NAME)
	public void consumeSysEvent(final TextMessage textMessage) throws JMSException {
		//读取消息为参数对象
		Params eventData = CoreUtils.jsonToObject(textMessage.getText(), Params.class);
		// Values parsed from JSON go through the type-conversion helper before dispatch. The core
		// handler reads some fields with typed getters such as getDate and getInt.
		this.convertHelper.convertParams(eventData);
		//事件执行
		this.eventHelper.action(eventData);
	}
}
