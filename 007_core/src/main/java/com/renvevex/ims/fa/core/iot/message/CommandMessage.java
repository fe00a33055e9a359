/*
 * Builds a command message: the type is set to "command" and the body is a new CommandDto, which
 * starts aimed at the device with "{}" params.
 */
package com.renvevex.ims.fa.core.iot.message;

/**
 *
 * IoT 执行命令报文数据体.
 *
 */
public class CommandMessage extends BaseMessage<CommandDto> {

    /**
     * 启动命令
     */
    public static final String COMMAND_START = "start";

    /**
     * 停止命令
     */
    public static final String COMMAND_STOP = "stop";

    /**
     * 开机命令
     */
    public static final String COMMAND_BOOT_UP = "boot_up";

    /**
     * 关机命令
     */
    public static final String COMMAND_SHUTDOWN = "shutdown";

    /**
     * 构造一个空的带数据体的命令报文实例
     */
    public CommandMessage() {
        // Replaces BaseMessage's default "content" type.
        super(MessageType.COMMAND);
        // Callers can use getBody() setters at once, without creating a body.
        setBody(new CommandDto());
    }
}
