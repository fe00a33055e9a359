/*
 * Tracks device collection sessions on this node and keeps a cluster-wide view of which collect
 * point codes are connected anywhere. Each session carries the String[] of codes that
 * DeviceWebSocketInterceptor split from the handshake, and publishMessage pushes raw text to every
 * local session that lists a given code. Whenever a session opens or closes, postEvent broadcasts
 * this node's full code list. websocketEventProcess receives these events, caches them per node
 * name and rebuilds collectPointMap from the nodes that ServerMonitorHelper reports, and
 * existsCollectPointCode queries that rebuilt map. checkSessionActive closes sessions idle for
 * ATTRIBUTE_NO_ACTIVE_TIMES seconds.
 */
package com.renvevex.ims.fa.web.websocket;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ServerDescDto;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * device采集系统websocket处理器
 *
 */
public class DeviceWebSocketHandler extends TextWebSocketHandler {
	private final Logger logger = LoggerFactory.getLogger(DeviceWebSocketHandler.class);
	
	/**
	 * 超时未收到消息，自动断开(秒)
	 */
	public static int ATTRIBUTE_NO_ACTIVE_TIMES = 18;
	
	/**
	 * 最后活跃时间，用于处理连接假死现象
	 */
	public static String ATTRIBUTE_LAST_ACTIVE_TIME = "_last_active_time_";
	
	/**
	 * 采集点编码
	 */
	public static String ATTRIBUTE_COLLECT_POINT_CODE = "collect_point_code";
	
	/**
	 * 采集点编码
	 */
	public static final String ATTRIBUTE_COLLECT_POINT_CODES = "collect_point_codes";
	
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
	 * websocket采集点映射表<br>
	 * [key:collectPointCode,value:collectPointCode]
	 */
	final Map<String,String> collectPointMap = new ConcurrentHashMap<String,String>(16);
	/**
	 * websocket采集点映射表<br>
	 * [key:nodeName,value:collectPointCode list]
	 */
	final Map<String,String> nodeCollectPointMap = new ConcurrentHashMap<String,String>(16); 
	
	/**
	 * 客户端建立连接
	 * 
	 * @param  session    
	 * @throws Exception
	 */
	@Override
	public void afterConnectionEstablished(final WebSocketSession session) throws Exception{
		// Sessions are keyed by id, so several sessions may list the same codes. Registering
		// before postEvent means the broadcast already includes the new session's codes. A
		// repeated id is closed without stamping activity or broadcasting.
		WebSocketSession existsSession = sessionMap.putIfAbsent(session.getId(), session);
		if(existsSession != null){
			session.close();
		}else{
			//更新websocket最后活动时间
			session.getAttributes().put(ATTRIBUTE_LAST_ACTIVE_TIME, new Date());
			
			//广播device采集点事件
			postEvent();
		}
		
		// reflectionToString renders the String[] that the interceptor stored, for the log line
		// only.
		Object collectPointCodes = null;
		if(session.getAttributes() != null){
			collectPointCodes = CurrencyMapUtils.getObject(session.getAttributes(), ATTRIBUTE_COLLECT_POINT_CODE);
		}		
		logger.info("DeviceWebSocketHandler.afterConnectionEstablished : " + session.getId() + ",collect_point_code=" + (collectPointCodes != null ? ToStringBuilder.reflectionToString(collectPointCodes, ToStringStyle.SIMPLE_STYLE) : ""));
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
		// Removing the session before postEvent keeps the closed session's codes out of the
		// broadcast list.
		sessionMap.remove(session.getId());
		
		//广播device采集点事件
		postEvent();
		
		Object collectPointCodes = null;
		if(session.getAttributes() != null){
			collectPointCodes = CurrencyMapUtils.getObject(session.getAttributes(), ATTRIBUTE_COLLECT_POINT_CODE);
		}
		logger.info("DeviceWebSocketHandler.afterConnectionClosed : " + session.getId() + ",collect_point_code=" + (collectPointCodes != null ? ToStringBuilder.reflectionToString(collectPointCodes, ToStringStyle.SIMPLE_STYLE) : ""));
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
		// Both fields are validated first. Only the message text is sent, not the row as JSON.
		checkHelper.checkParams(params, "message", 3L);
		checkHelper.checkParams(params, "collect_point_code", 3L);
		
		String collectPointCode = params.getString("collect_point_code");
		
		sessionMap.forEach((key,value) -> {
			// The attribute holds the interceptor's String[], and ArrayUtils.contains returns
			// false for a null array. For example, a session opened with collect_point_code=P1,P2
			// receives messages for P2 but not for P3.
			String[] pointCodes = (String[])CurrencyMapUtils.getObject(value.getAttributes(), ATTRIBUTE_COLLECT_POINT_CODE);
			if(ArrayUtils.contains(pointCodes, collectPointCode)){
				try{
					value.sendMessage(new TextMessage(params.getString("message")));
					
				}catch(final IOException ex){
					// A failed send is logged, and the loop goes on to the remaining sessions.
					logger.error(ex.getMessage(),ex);
				}
			}
		});			
	}
	
	/**
	 * 处理websocket事件
	 * 	
	 * @param  eventData
	 * @return void
	 */
	public void websocketEventProcess(final DataRow eventData){
		// Each event carries a node's complete comma-joined list, so the cached entry for that
		// node is replaced rather than merged.
		checkHelper.checkParams(eventData, "node_name", 3L);
		checkHelper.checkParams(eventData, ATTRIBUTE_COLLECT_POINT_CODES, 1L);
		
		//cache collectPointCodes
		this.nodeCollectPointMap.put(eventData.getString("node_name"), eventData.getString(ATTRIBUTE_COLLECT_POINT_CODES));
		
		//集群点位的公布消息事件发生后，更新本地已存在的点位映射关系
		Collection<ServerDescDto> servers = serverMonitorHelper.getServerNodes();
		
		// The lock serialises rebuilds, so one rebuild's clear cannot wipe another's refill.
		synchronized(this){
			this.collectPointMap.clear();
			
			servers.forEach((serverDto) -> {
				// Only nodes that ServerMonitorHelper currently reports contribute. For example,
				// n1="A,B," and n2="B,C," give keys A, B and C; if only n1 is listed, the map
				// holds A and B.
				String value = this.nodeCollectPointMap.get(serverDto.getNodeName());
				if(StringUtils.isNotEmpty(value)){
					String[] collectPointCodes = value.split(",");
					for(String collectPointCode : collectPointCodes){
						// Empty segments, such as the one in "A,,B", are skipped.
						if(StringUtils.isNotEmpty(collectPointCode)){
							this.collectPointMap.put(collectPointCode,collectPointCode);
						}
					}							
				}						
			});
		}			
	}

	/**
	 * 检查连接端是否存在相同的采集点编码
	 * 
	 * @param  collectPointCode
	 * @return boolean
	 */
	public boolean existsCollectPointCode(final String collectPointCode){		
		// Answers from the most recent rebuild of the cluster view, not from the local sessionMap.
		return this.collectPointMap.containsKey(collectPointCode);
	}
	
	/**
	 * 检查session是否活跃
	 * 			
	 * @return void
	 */
	public void checkSessionActive(){
		// One timestamp serves the whole scan. With ATTRIBUTE_NO_ACTIVE_TIMES at 18, a stamp from
		// 10:00:00 is closed from 10:00:18 on, and sessions with no stamp are skipped.
		Date currentTime = new Date();
		Collection<WebSocketSession> toBeCloseSet = new ArrayList<WebSocketSession>(16); 
		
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
			try{
				// Sessions are closed after the scan, and each failure is logged alone. The close
				// triggers afterConnectionClosed, which removes the session and broadcasts again.
				session.close();
				
			}catch(final Exception e){
				logger.error(e.getMessage(),e);
			}
		});	
	}
	
	/**
	 * 广播采集点事件
	 * 	
	 * @return void
	 */
	private void postEvent(){
		// Builds a device_websocket_event that names the local node and carries the codes of all
		// its open sessions, so each receiver can replace its cached list for this node.
		String nodeName = serverMonitorHelper.getLocalNode().getNodeName();

		Params eventData = Params.create();
		eventData.setString("event_type", "device_websocket_event");
		eventData.setString("node_name", nodeName);
		
		Collection<String> collectPointCodes = new HashSet<String>(16);
		eventData.setString(ATTRIBUTE_COLLECT_POINT_CODES, getCollectPointCodes());
		
		eventHelper.post(eventData);		
	}
	
	/**
	 * 获取采集点编码列表
	 * 	
	 * @return String
	 */
	private String getCollectPointCodes(){
		// Every code is followed by a comma, so sessions holding [P1,P2] and [P2] give "P1,P2,P2,"
		// in map order. An empty map gives an empty string, and duplicate codes collapse in the
		// receiving map.
		StringBuilder sBuilder = new StringBuilder();
		
		sessionMap.forEach((key,value) -> {
			String[] pointCodes = (String[])CurrencyMapUtils.getObject(value.getAttributes(), ATTRIBUTE_COLLECT_POINT_CODE);
			if(pointCodes != null){
				for(String collectPointCode : pointCodes){
					sBuilder.append(collectPointCode).append(",");
				}
			}
		});
		
		return sBuilder.toString();
	}
}
