/*
 * Admits a device collection handshake only when collect_point_code is present and non-empty. It
 * stores the value split on commas as a String[] under the same attribute name, the form that
 * DeviceWebSocketHandler reads when filtering and broadcasting.
 */
package com.renvevex.ims.fa.web.websocket;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

/**
 * device采集系统websocket认证
 *
 */
public class DeviceWebSocketInterceptor extends HttpSessionHandshakeInterceptor{
	
	@Override
	public boolean beforeHandshake(final ServerHttpRequest request,final ServerHttpResponse response,final WebSocketHandler wsHandler,final Map<String,Object> attributes)throws Exception {
		// The cast requires a servlet-based request.
		HttpServletRequest servletRequest = ((ServletServerHttpRequest)request).getServletRequest();
		String collectPointCode = servletRequest.getParameter(DeviceWebSocketHandler.ATTRIBUTE_COLLECT_POINT_CODE);
		
		if(StringUtils.isNotEmpty(collectPointCode)){
			// split does no trimming: "P1, P2" yields "P1" and " P2", and the second would not
			// match "P2" in publishMessage.
			attributes.put(DeviceWebSocketHandler.ATTRIBUTE_COLLECT_POINT_CODE, collectPointCode.split(","));
			
			return super.beforeHandshake(request, response, wsHandler, attributes);
		}
		
		// Returning false refuses the connection, so every admitted session carries a code array.
		return false;
	}
}
