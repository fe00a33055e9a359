/*
 * Admits an IM handshake only when both user_code and client_name are non-empty query parameters,
 * and copies the two into the session attributes. ImWebSocketHandler uses user_code to route
 * messages and client_name for logging.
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
 * IM websocket认证
 *
 */
public class ImWebSocketInterceptor extends HttpSessionHandshakeInterceptor{
	@Override
	public boolean beforeHandshake(final ServerHttpRequest request,final ServerHttpResponse response,final WebSocketHandler wsHandler,final Map<String,Object> attributes)throws Exception {
		// The cast requires a servlet-based request; another request type raises
		// ClassCastException.
		HttpServletRequest servletRequest = ((ServletServerHttpRequest)request).getServletRequest();
		String userCode = servletRequest.getParameter(ImWebSocketHandler.ATTRIBUTE_USER_CODE);
		String clientName = servletRequest.getParameter(ImWebSocketHandler.ATTRIBUTE_CLIENT_NAME);
		
		// A request that lacks either value is refused, so every admitted session has both
		// attributes.
		if(StringUtils.isNotEmpty(userCode) && StringUtils.isNotEmpty(clientName)){
			attributes.put(ImWebSocketHandler.ATTRIBUTE_USER_CODE, userCode);
			attributes.put(ImWebSocketHandler.ATTRIBUTE_CLIENT_NAME, clientName);
			
			// The parent HttpSessionHandshakeInterceptor copies HTTP session attributes and
			// decides the result.
			return super.beforeHandshake(request, response, wsHandler, attributes);
		}		
		// Returning false rejects the handshake before the handler sees it.
		return false;
	}
}
