/*
 * Records SQL statements run on behalf of a logged-in user and streams them to that user's SQL
 * tracker session. tracker() runs on the thread that executed the SQL. It only proceeds when a
 * user is bound to the request and SqlTrackerWebSocketHandler reports a session for that user
 * code. It builds one row from timing, request context and filtered bind values, then offers it to
 * the bounded cacheQueue. The daemon thread started in init() is the only consumer of that queue,
 * and it posts each row to EventHelper as a "sql_tracker_event". init() must therefore have run
 * before queued rows are drained.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParamUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.websocket.SqlTrackerWebSocketHandler;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class SqlTrackerHelper {
    /**
     * Used both as the queue capacity and in tracker()'s early size check, so rows stop being
     * built once this many are waiting.
     */
    public static final int MAX_CACHE_LIMIT = 20000;
    public static final String INTERNAL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final Logger logger = LoggerFactory.getLogger(SqlTrackerHelper.class);

    /**
     * offer() below never blocks. Once MAX_CACHE_LIMIT rows are waiting, further rows are dropped and
     * the SQL caller carries on.
     */
    private BlockingQueue<DataRow> cacheQueue = new LinkedBlockingQueue<>(MAX_CACHE_LIMIT);

    @Autowired
    private SqlTrackerWebSocketHandler sqlTrackerWebSocketHandler;
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private ServerMonitorHelper serverMonitorHelper;
    @Autowired
    @Lazy
    private EventHelper eventHelper;

    @PostConstruct
    public void init() {
        // take() blocks until a row arrives. Catching Throwable inside the loop means a failed
        // JSON conversion or post is logged and that row skipped, while the thread keeps draining.
        Thread consumer = new Thread(() -> {
            while (true) {
                try {
                    DataRow dataRow = cacheQueue.take();
                    Params eventData = Params.create();
                    eventData.setString("event_type", "sql_tracker_event");
                    eventData.setString("user_code",
                            dataRow.getString("user_code"));
                    // The whole row is serialised to JSON, and user_code is also copied to the top
                    // level of the event.
                    eventData.setString("data", CoreUtils.objectToJson(dataRow));
                    eventHelper.post(eventData);
                } catch (Throwable ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        });
        consumer.setName("sqlTrackerThread-1");
        // Marked daemon because the loop never ends, so the thread must not keep the JVM alive at
        // shutdown.
        consumer.setDaemon(true);
        consumer.start();
    }

    public void tracker(final Date sqlExecuteTime,
                        final String sql,
                        final String sqlExecuteType,
                        final String upExcuteSt,
                        final Map<String, ?> sqlParams,
                        final String stackTrace,
                        final String remark) {
        // Without a request user there is no session to send to, so nothing is recorded.
        if (requestHelper.getUser() == null) {
            return;
        }
        String userCode = requestHelper.getUser().getUserCode();
        // Checked before any row is built. The size check and the later offer() are separate
        // steps, so offer() can still find the queue full; it then returns false and the row is
        // dropped.
        if (cacheQueue.size() >= MAX_CACHE_LIMIT || !sqlTrackerWebSocketHandler.exists(userCode)) {
            return;
        }

        Date endTime = new Date();
        // Taking the absolute value makes the argument order irrelevant. For example, a start of
        // 10:00:00.000 and an end of 10:00:00.250 gives 250 ms.
        long sqlUseTimes = Math.abs(DateTimeUtils.betweenMillisecond(endTime, sqlExecuteTime));

        // SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent SQL
        // threads from sharing one.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(INTERNAL_DATE_TIME_FORMAT);
        Params dataRow = new Params();
        dataRow.setString("sql_execute_time",
                simpleDateFormat.format(sqlExecuteTime));
        dataRow.setString("execute_sql", sql);
        dataRow.setString("sql_execute_type", sqlExecuteType);
        dataRow.setString("up_excute_st", upExcuteSt);
        dataRow.setLong("sql_use_times", sqlUseTimes);
        dataRow.setString("user_code", userCode);
        dataRow.setString("user_name", requestHelper.getUser().getUserName());
        dataRow.setString("client_name", requestHelper.getClientName());
        dataRow.setString("node_name",
                serverMonitorHelper.getLocalNode().getNodeName());
        dataRow.setString("menu_code", requestHelper.getMenuCode());
        dataRow.setString("menu_name", "");
        dataRow.setString("remark", remark);
        dataRow.setString("stack_trace", stackTrace);
        // sql_params stays null when the caller passed no parameter map.
        dataRow.setObject("sql_params", null);
        if (sqlParams != null) {
            DataRow sqlValues = DataRowImpl.create();
            // Only names that SqlParamUtils finds in the SQL text are copied. Extra map entries
            // are ignored, and names absent from the map are omitted rather than set to null.
            Collection<String> paramNames = SqlParamUtils.geParamList(sql);
            for (String paramName : paramNames) {
                if (sqlParams.containsKey(paramName)) {
                    Object value = sqlParams.get(paramName);
                    if (pass(value)) {
                        sqlValues.setObject(paramName, value);
                    }
                }
            }
            dataRow.setObject("sql_params", sqlValues);
        }
        cacheQueue.offer(dataRow);
    }

    /**
     * Null values are kept, byte arrays are dropped, Strings longer than ColumnDescDef.STR_MAX's
     * size are dropped, and every other type is kept.
     */
    private boolean pass(final Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof byte[]) {
            return false;
        } else if (value instanceof String) {
            if (value.toString().length() > ColumnDescDef.STR_MAX.getSize()) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
