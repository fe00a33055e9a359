/*
 * Keeps one WebSocket session per client name for device command traffic.
 * DeviceCmdWebSocketInterceptor puts client_name into the session attributes during the handshake.
 * afterConnectionEstablished registers the session under that name, sendMessage looks the name up
 * to push a JSON copy of a row, and afterConnectionClosed drops the entry. Incoming text that
 * carries a command reference is posted on as a cluster event. Each connect and each message
 * stamps a last-active time, and checkSessionActive compares it with ATTRIBUTE_NO_ACTIVE_TIMES to
 * close idle sessions.
 */
package com.renvevex.ims.fa.web.websocket;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * device command event websocket处理器
 *
 */
public class DeviceCmdWebSocketHandler extends TextWebSocketHandler {
	private final Logger logger;
	
	/**
	 * 超时未收到消息，自动断开(秒)
	 */
	public static int ATTRIBUTE_NO_ACTIVE_TIMES = 40;
	
	/**
	 * 最后活跃时间，用于处理连接假死现象
	 */
	public static String ATTRIBUTE_LAST_ACTIVE_TIME = "_last_active_time_";
	
	/**
	 * websocket客户端名称
	 */
	public static String ATTRIBUTE_CLIENT_NAME = "client_name";
	
	@Autowired
	private CheckHelper checkHelper;	
	
	@Autowired
	private UuidHelper uuidHelper;
	
	@Autowired
	private AppBeanContext appBeanContext;
	
	/**
	 * websocket sessionMap<br>
	 * [key：clientName,value:session]
	 */
	final Map<String,WebSocketSession> sessionMap;
	
	/**
	 * The concurrent map lets putIfAbsent and the two-argument remove each act atomically when
	 * connect and close callbacks for the same name overlap.
	 */
	public DeviceCmdWebSocketHandler(){
		logger = LoggerFactory.getLogger(DeviceCmdWebSocketHandler.class);
		sessionMap = new ConcurrentHashMap<String,WebSocketSession>(16);
	}
	
	/**
	 * 客户端建立连接
	 * 
	 * @param  session    
	 * @throws Exception
	 */
	@Override
	public void afterConnectionEstablished(final WebSocketSession session) throws Exception{
		//更新websocket最后活动时间
		session.getAttributes().put(ATTRIBUTE_LAST_ACTIVE_TIME, new Date());
		
		// client_name is the value that DeviceCmdWebSocketInterceptor copied from the handshake
		// query string.
		String clientName = session.getAttributes() != null ? CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_CLIENT_NAME) : "";
		if(StringUtils.isEmpty(clientName)){
			//如果客户端名称为空，则关闭连接
			session.close();
		}else{
			// putIfAbsent lets the first session for a name win. If "dev-1" is already connected,
			// a second "dev-1" connection gets the existing session back here and is closed, and
			// the map stays unchanged.
			WebSocketSession existsSession = sessionMap.putIfAbsent(clientName, session);
			if(existsSession != null){
				session.close();
			}
			logger.info("DeviceCmdWebSocketHandler.afterConnectionEstablished : " + session.getId() + ",clientName=" + clientName);
		}		
	}
	
	/**
	 * 客户端断开连接
	 * 
	 * @param  session  
	 * @param  status     
	 * @throws Exception
	 */
	@Override
	public void afterConnectionClosed(final WebSocketSession session, final CloseStatus status) throws Exception{
		String clientName = session.getAttributes() != null ? CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_CLIENT_NAME) : "";
		// A session closed for lacking a name was never registered, so nothing is removed for it.
		// When the duplicate "dev-1" session from above closes, the map still holds the first
		// session, so that entry survives.
		if(StringUtils.isNotEmpty(clientName)){
			//只移除本session的映射，避免重复连接被关闭时移除已存在的连接
			sessionMap.remove(clientName, session);
			logger.info("DeviceCmdWebSocketHandler.afterConnectionClosed : " + session.getId() + ",clientName=" + clientName);
		}		
	}
	
	/**
	 * 监听客户端发送的消息
	 * 
	 * @param  session    
	 * @param  message    
	 * @return void
	 */
	@Override
	protected void handleTextMessage(final WebSocketSession session, final TextMessage message) throws Exception{
		//更新websocket最后活动时间
		session.getAttributes().put(ATTRIBUTE_LAST_ACTIVE_TIME, new Date());
		
		String messageText = message.getPayload();
		if(StringUtils.isNotEmpty(messageText)){
			// The payload must be JSON that maps onto Params. Only messages with a non-empty
			// __ref_command_id__ are forwarded, and all others just count as activity.
			Params eventData = CoreUtils.jsonToObject(messageText, Params.class);
			if(eventData.existsAndNotEmpty("__ref_command_id__")){
				eventData.setString("event_type", "websocket_command_event");
				
				// EventHelper is looked up from the bean context on every forwarded message rather
				// than injected.
				EventHelper eventHelper = appBeanContext.getBean(EventHelper.class);
				eventHelper.post(eventData);
			}
		}			
	}
	
	/**
	 * 发送消息至客户端
	 * 
	 * @param  params
	 * @return void
	 */
	public void sendMessage(final DataRow params){		
		// client_name is validated before the lookup. The whole row, client_name included, is then
		// serialized to JSON and sent as one text frame.
		checkHelper.checkParams(params, ATTRIBUTE_CLIENT_NAME, 3L);
		
		String clientName = params.getString(ATTRIBUTE_CLIENT_NAME);
		WebSocketSession session = sessionMap.get(clientName);
		// If no session is registered under that name, the call returns without sending and
		// without signalling it.
		if(session != null){
			try{
				session.sendMessage(new TextMessage(CoreUtils.objectToJson(params)));
				
			}catch(final IOException ex){
				// A failed send is rethrown unchecked as SystemException, so the caller sees it,
				// unlike in checkSessionActive, which only logs.
				throw new SystemException(ex.getMessage(), ex);
			}
		}		
	}
	
	/**
	 * 检查session是否活跃
	 * 			
	 * @return void
	 */
	public void checkSessionActive(){
		// One timestamp is taken for the whole scan, so every session is judged against the same
		// instant.
		Date currentTime = new Date();
		Collection<WebSocketSession> toBeCloseSet = new ArrayList<>(16); 
		
		// Sessions without a last-active attribute are skipped. With ATTRIBUTE_NO_ACTIVE_TIMES at
		// 40, a session last active at 10:00:00 is chosen at 10:00:40 but not at 10:00:39.
		// Math.abs also counts a stamp that lies ahead of the current time.
		sessionMap.forEach((key,value) -> {
			Date lastActiveTime = (Date)value.getAttributes().get(ATTRIBUTE_LAST_ACTIVE_TIME);
			if(lastActiveTime != null){
				long second = DateTimeUtils.betweenSecond(currentTime, lastActiveTime);
				//当前时间与最后活动时间间隔是否已达到指定的时间
				if(Math.abs(second) >= ATTRIBUTE_NO_ACTIVE_TIMES){
					toBeCloseSet.add(value);
				}
			}
		});
		
		//关闭超过指定时间未收到信息的session
		toBeCloseSet.forEach((session) -> {
			// Sessions are closed only after the scan, and each close has its own try block, so
			// one failure is logged without stopping the rest. A close leads to
			// afterConnectionClosed, which removes the map entry.
			try{
				session.close();
				
			}catch(final Exception e){
				logger.error(e.getMessage(),e);
			}
		});	
	}
}
