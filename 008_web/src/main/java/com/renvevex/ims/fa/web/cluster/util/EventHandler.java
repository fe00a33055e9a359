/*
 * Contract for cluster event handlers, plus the shared string constants: event type names and the
 * event_type and sub_type attribute keys that events carry. AbstractEventHelper calls support with
 * an event's type and then action on each handler that accepts it.
 */
package com.renvevex.ims.fa.web.cluster.util;

import com.renvevex.ims.fa.core.dao.Params;

public interface EventHandler {

    String IMS_COLUMN_MAP_EVENT_TYPE = "ims_column_map";

    String IMS_MESSAGE_EVENT_TYPE = "ims_message";

    String IMS_LOCALE_EVENT_TYPE = "ims_locale";

    String IMS_PARAM_EVENT_TYPE = "ims_param";

    String IMS_USER_EVENT_TYPE = "ims_user";

    String IMS_USER_AUTHORITY_EVENT_TYPE = "ims_user_authority";

    String IMS_SELECTOR_EVENT_TYPE = "ims_selector";

    String IMS_AUTH_DATA_EVENT_TYPE = "ims_auth_data";

    String IMS_MODEL_EVENT_TYPE = "ims_model";

    String IMS_ORG_EVENT_TYPE = "ims_org";

    /**
     * Must stay equal to the literal that ClusterScheduleService.registerNode writes.
     */
    String NODE_REGISTER_EVENT_TYPE = "node_register";

    String IMS_JOB_EVENT_TYPE = "ims_job";

    /**
     * ClusterScheduleService writes these attribute names as literals, so the values must stay
     * unchanged.
     */
    String ATTRIBUTE_EVENT_TYPE = "event_type";

    String ATTRIBUTE_SUB_TYPE = "sub_type";

    String CLIENT_REGISTER_EVENT_TYPE = "client_register";

    String KICK_ONLINE_CLIENT_EVENT_TYPE = "kick_online_client";

    String DEVICE_MESSAGE_EVENT_TYPE = "device_message";

    String DEVICE_WEBSOCKET_EVENT_TYPE = "device_websocket_event";

    String API_JAR_RESET_EVENT_TYPE = "api_jar_reset_event";

    String API_JAR_LOAD_EVENT_TYPE = "api_jar_load_event";

    String IM_MESSAGE_EVENT_TYPE = "im_message_event";

    String SQL_TRACKER_EVENT_TYPE = "sql_tracker_event";

    String WEBSOCKET_COMMAND_EVENT_TYPE = "websocket_command_event";

    /**
     * AbstractEventHelper calls this only with non-empty types.
     */
    boolean support(final String eventType);

    void action(final Params event);
}
