/*
 * Holds attribute keys for a client's run status and its status message.
 */
package com.renvevex.ims.fa.core.util;

public interface ClientHeartBeatConstants {

    /**
     * 运行状态，在线/离线...
     */
    public static final String ATTRIBUTE_STATUS = "_status_";
    /**
     * 运行状态描述
     */
    public static final String ATTRIBUTE_MESSAGE = "_message_";

    public static final int OPERATOR_COLLECT_CODE_ON_LINE = 1;

}
