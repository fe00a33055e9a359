package com.renvevex.ims.fa.core.iot.message;

/**
 * IoT 消息类型，可以为以下三种：
 * 1、“content” 内容消息。
 * 2、“result” 执行结果消息。
 * 3、“command” 命令消息。
 *
 */
public interface MessageType {

    /**
     * 上行消息：消息类型为 “content” 的消息为内容消息，通常为采集器上报的内容
     */
    public static final String CONTENT = "content";

    /**
     * 执行结果消息：消息类型为 “result” 的消息为执行结果消息，通常为采集器上报的命令执行结果
     */
    public static final String RESULT = "result";

    /**
     * 命令消息：消息类型为 “command” 的消息为命令消息，通常为采集器接收的命令
     */
    public static final String COMMAND = "command";
}
