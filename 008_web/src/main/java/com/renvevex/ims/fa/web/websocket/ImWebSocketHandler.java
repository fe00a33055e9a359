/*
 * Holds IM sessions keyed by session id, each tagged during the handshake with a user_code and a
 * client_name. publishMessage delivers raw text to every session whose user_code matches the
 * target, so a user with several clients receives it on each. Connecting and incoming messages
 * stamp a last-active time. checkSessionActive closes sessions idle for ATTRIBUTE_NO_ACTIVE_TIMES
 * seconds, and the close callback then removes them from the map.
 */
package com.renvevex.ims.fa.web.websocket;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;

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
import org.springframework.context.annotation.Lazy;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * IM websocket处理器
 *
 */
public class ImWebSocketHandler extends TextWebSocketHandler {
	private final Logger logger = LoggerFactory.getLogger(ImWebSocketHandler.class);
	
	/**
	 * 超时未收到消息，自动断开(秒)
	 */
	public static int ATTRIBUTE_NO_ACTIVE_TIMES = 30;
	
	/**
	 * 最后活跃时间，用于处理连接假死现象
	 */
	public static String ATTRIBUTE_LAST_ACTIVE_TIME = "_last_active_time_";
	
	/**
	 * 用户编号
	 */
	public static String ATTRIBUTE_USER_CODE = "user_code";

	/**
	 * 客户端名称，唯一
	 */
	public static String ATTRIBUTE_CLIENT_NAME = "client_name";
	
	@Autowired
	private ServerMonitorHelper serverMonitorHelper;
	
	@Autowired
	private CheckHelper checkHelper;	
	
	@Autowired
	@Lazy 
	private EventHelper eventHelper;	
	
	/**
	 * websocket sessionMap<br>
	 * [key：session.getId(),value:session]
	 */
	final Map<String,WebSocketSession> sessionMap = new ConcurrentHashMap<String,WebSocketSession>(16);	
	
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
				
		// Because the key is the session id, one user may hold many sessions at once; only a
		// repeated id is refused and closed.
		WebSocketSession existsSession = sessionMap.putIfAbsent(session.getId(), session);
		if(existsSession != null){
			session.close();
		}else{
			String userCode = "";
			String clientName = "";
			if(session.getAttributes() != null){
				// These values come from ImWebSocketInterceptor, and here they serve only the log
				// line.
				userCode = CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_USER_CODE);
				clientName = CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_CLIENT_NAME);
			}		
			logger.info("ImWebSocketHandler.afterConnectionEstablished : " + session.getId() + ",userCode=" + userCode + ",clientName=" + clientName);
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
		// putIfAbsent allows one session per id, so removing by id drops exactly this session.
		sessionMap.remove(session.getId());
		
		String userCode = "";
		String clientName = "";
		if(session.getAttributes() != null){
			userCode = CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_USER_CODE);
			clientName = CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_CLIENT_NAME);
		}
		logger.info("ImWebSocketHandler.afterConnectionClosed : " + session.getId() + ",userCode=" + userCode + ",clientName=" + clientName);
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
	}	
	
	/**
	 * 发送消息至客户端
	 * 
	 * @param  params
	 * @return void
	 */
	public void publishMessage(final DataRow params){
		// Both fields are validated. The message is sent as-is, not wrapped in JSON.
		checkHelper.checkParams(params, "message", 3L);
		checkHelper.checkParams(params, "user_code", 3L);
		
		String toUserCode = params.getString(ATTRIBUTE_USER_CODE);
		
		sessionMap.forEach((key,value) -> {
			String userCode = CurrencyMapUtils.getString(value.getAttributes(), ATTRIBUTE_USER_CODE);
			// StringUtils.equals is null-safe. For example, user "u1" connected from two clients
			// has two matching sessions and gets the message on both.
			if(StringUtils.equals(toUserCode, userCode)){
				try{
					value.sendMessage(new TextMessage(params.getString("message")));
					
				}catch(final IOException ex){
					// A failed send is logged, and delivery continues to the other sessions.
					logger.error(ex.getMessage(),ex);
				}
			}
		});			
	}
	
	/**
	 * 检查session是否活跃
	 * 			
	 * @return void
	 */
	public void checkSessionActive(){
		// One timestamp serves the whole scan.
		Date currentTime = new Date();
		Collection<WebSocketSession> toBeCloseSet = new ArrayList<WebSocketSession>(16); 
		
		// Sessions with no stamp are skipped. With ATTRIBUTE_NO_ACTIVE_TIMES at 30, a stamp from
		// 10:00:00 is closed from 10:00:30 on, and Math.abs also catches stamps ahead of now.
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
			// Each close is tried separately, so one failure is only logged, and the resulting
			// afterConnectionClosed removes the entry.
			try{
				session.close();
				
			}catch(final Exception e){
				logger.error(e.getMessage(),e);
			}
		});	
	}
}
