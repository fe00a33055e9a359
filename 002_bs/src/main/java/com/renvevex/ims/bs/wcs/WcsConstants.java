/*
 * Holds string key names for recording the outcome and errors of outbound HTTP calls, two URL
 * templates with brace placeholders, and two RCS sign values; it keeps no state.
 */
package com.renvevex.ims.bs.wcs;

public class WcsConstants {

    /**
     * 正常业务响应工单状态
     */
    public static final String RESP_STATUS = "resp_status";
    /**
     * 正常业务响应工单处理信息
     */
    public static final String RESULT_STATUS = "result_status";
    public static final String RESULT_MSG = "result_msg";
    public static final String API_URL = "api_url";
    public static final String AGV_API_TYPE = "agv_api_type";

    /**
     * 异常调用类型
     */
    public static final String REQUEST_URL = "request_url";
    /**
     * These keys label one call's request, response, HTTP status, timing and error text as
     * separate named entries.
     */
    public static final String REQUEST_DATA = "request_data";
    public static final String RESPONSE_DATA = "response_data";
    public static final String HTTP_STATUS_CODE = "http_status_code";
    public static final String REQUEST_DATE = "request_date";
    public static final String RESP_TIME_COST = "resp_time_cost";
    public static final String ERROR_MSG = "error_msg";
    public static final String RESOURCE_ACCESS_EXCEPTION = "resource_access_exception";
    public static final String HTTP_CLIENT_ERROR_EXCEPTION = "http_client_error_exception";
    public static final String EXCEPTION = "exception";
    public static final String IS_CUSTOM_MSG = "is_custom_msg";
    public static final String SWH_QUEUE_INC_GROUP = "swh_queue_inc_group";

    public static final class ApiHttpHost {
        public static final String API_HOST = "http://{IP}:{PORT}/";
        public static final String REST_URL = "{baseUrl}/{apiUrl}";
    }

    public static final class RcsSign {
        public static final String HIK = "Hik";
        public static final String LD = "ld";
    }
}
