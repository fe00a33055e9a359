/*
 * Tracks open WebSocket connections by session id and pushes text to the ones registered under a
 * given user code. Connection callbacks add and remove sessions in one shared concurrent map.
 * Every incoming text message only refreshes a last-active timestamp in the session attributes,
 * and a separate scan closes sessions whose timestamp is too old. User code and client name are
 * only read here, so they must already be in the session attributes when the connection opens.
 */
package com.renvevex.ims.fa.web.websocket;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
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

public class SqlTrackerWebSocketHandler extends TextWebSocketHandler {

    private final Logger logger = LoggerFactory.getLogger(SqlTrackerWebSocketHandler.class);

    // 单位为秒
    public static int ATTRIBUTE_NO_ACTIVE_TIMES = 30;
    /**
     * Key of the Date stored in each session's attributes; it is set on connect and on every text
     * message, and read by checkSessionActive.
     */
    public static String ATTRIBUTE_LAST_ACTIVE_TIME = "_last_active_time_";
    public static String ATTRIBUTE_USER_CODE = "user_code";
    public static String ATTRIBUTE_CLIENT_NAME = "client_name";

    @Autowired
    private CheckHelper checkHelper;
    /**
     * Keyed by WebSocket session id; the concurrent map lets connection callbacks, publishing and
     * the idle scan use it at the same time.
     */
    final Map<String, WebSocketSession> sessionMap = new ConcurrentHashMap<>(16);

    public SqlTrackerWebSocketHandler() {
        super();
    }

    @Override
    public void afterConnectionEstablished(final WebSocketSession session) throws Exception {
        session.getAttributes().put(ATTRIBUTE_LAST_ACTIVE_TIME, new Date());
        // putIfAbsent registers the session only when no session with the same id is present; a
        // second one with that id is closed instead of replacing the first.
        WebSocketSession existsSession =  sessionMap.putIfAbsent(session.getId(), session);
        if (existsSession != null) {
            session.close();
        } else {
            String userCode = "";
            String clientName = "";
            if (session.getAttributes()!= null) {
                userCode = CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_USER_CODE);
                clientName = CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_CLIENT_NAME);
            }
            logger.info("SqlTrackerWebSocketHandler.afterConnectionEstablished : " + session.getId() +
                ",userCode="
                + userCode
                + ",clientName="
                + clientName);
        }
    }

    @Override
    public void afterConnectionClosed(final WebSocketSession session, final CloseStatus status) throws Exception {
        sessionMap.remove(session.getId());

        String userCode = "";
        String clientName = "";
        if (session.getAttributes()!= null) {
            userCode = CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_USER_CODE);
            clientName = CurrencyMapUtils.getString(session.getAttributes(), ATTRIBUTE_CLIENT_NAME);
        }
        logger.info("SqlTrackerWebSocketHandler.afterConnectionClosed : " + session.getId() +
            ",userCode="
            + userCode
            + ",clientName="
            + clientName);
    }

    @Override
    protected void handleTextMessage(final WebSocketSession session, final TextMessage message) throws Exception {
        // Any text frame counts as a heartbeat: its content is ignored, and only the timestamp
        // that checkSessionActive reads is refreshed.
        session.getAttributes().put(ATTRIBUTE_LAST_ACTIVE_TIME, new Date());
    }

    /**
     * 推送消息
     * @param params 消息内容
     */
    public void publishMessage(final DataRow params) {
        checkHelper.checkParams(params, "data", 3L);
        checkHelper.checkParams(params, "user_code", 3L);

        String toUserCode = params.getString(ATTRIBUTE_USER_CODE);

        // Every session whose user_code attribute equals the target receives the data, so a user
        // with several connections gets it on each of them.
        sessionMap.forEach((key, value) -> {
            String registerUserCode = CurrencyMapUtils.getString(value.getAttributes(), ATTRIBUTE_USER_CODE);
            if (StringUtils.equals(toUserCode, registerUserCode)) {
                try {
                    value.sendMessage(new TextMessage(params.getString("data")));
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * 检查所有连接的有效性，如果30秒没有心跳的话，就关闭该连接
     */
    public void checkSessionActive() {
        final Date currentTime = new Date();
        final Collection<WebSocketSession> toBeCloseSet = new ArrayList<>(16);

        // Sessions are first collected and closed afterwards, which keeps the close calls out of
        // the map traversal; sessions without a timestamp are never closed here.
        sessionMap.forEach((key, value) -> {
            Date lastActiveTime = (Date) value.getAttributes().get(ATTRIBUTE_LAST_ACTIVE_TIME);
            if (lastActiveTime != null) {
                long second = DateTimeUtils.betweenSecond(currentTime, lastActiveTime);
                // Example: last active at 10:00:00 and now 10:00:31 gives 31 seconds, which is at
                // least 30, so the session is closed; abs makes the check independent of the sign
                // of the difference.
                if (Math.abs(second) >= ATTRIBUTE_NO_ACTIVE_TIMES) {
                    toBeCloseSet.add(value);
                }
            }
        });

        toBeCloseSet.forEach(session -> {
            try {
                session.close();
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        });
    }

    /**
     * 如果用户已经加入到这个websocket中，那么就返回true，否则返回false
     * @param userCode 用户代码
     * @return 如果用户已经加入到这个websocket中，那么就返回true，否则返回false
     */
    public boolean exists(final String userCode) {
        boolean result = false;
        // An empty map yields false; otherwise the loop stops at the first session registered
        // under userCode.
        if (!sessionMap.isEmpty()) {
            for (WebSocketSession awr : sessionMap.values()) {
                String userCodeTmp = CurrencyMapUtils.getString(awr.getAttributes(), ATTRIBUTE_USER_CODE);
                if (userCodeTmp.equals(userCode)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
