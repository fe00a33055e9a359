package com.renvevex.ims.fa.core.iot.message;

import com.renvevex.ims.fa.core.util.CoreUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 命令内容的实现
 *
 */
public class CommandDto extends ContentBody {

    /**
     * 指定消息的目标方向是设备采集驱动程序
     */
    public static final String DESTINATION_DEVICE = "device";

    /**
     * 指定消息的目标方向是PC客户端程序
     */
    public static final String DESTINATION_CLIENT = "client";

    /**
     * 命令类型
     */
    private String commandType = "";

    /**
     * 命令的参数
     */
    private String params = "{}";

    /**
     * 构造一个空的命令内容
     */
    public CommandDto() {
        // New commands are aimed at the device by default, replacing the inherited "std" subtype.
        setSubType(DESTINATION_DEVICE);
    }

    /**
     * 取命令类型
     *
     * @return 命令类型
     */
    public String getCommandType() {
        return commandType;
    }

    /**
     * 设置命令类型
     *
     * @param commandType 命令类型
     */
    public void setCommandType(final String commandType) {
        this.commandType = commandType;
    }

    /**
     * 取命令的参数
     *
     * @return 命令的参数
     */
    public String getParams() {
        return params;
    }

    /**
     * 设置命令的参数
     *
     * @param params 命令的参数
     */
    public void setParams(final String params) {
        this.params = params;
    }

    /**
     * 取命令的参数，并将命令转换为特定类型的对象
     *
     * @param valueType 欲转成的类型
     * @param <T> 参数类型
     * @return 命令参数类型
     */
    public <T> T getPramsAsObject(final Class<T> valueType) {
        // Null or empty params are parsed as "{}", so the result is an object with default fields
        // instead of a parse of empty input.
        return CoreUtils.jsonToObject(StringUtils.isNotEmpty(getParams()) ? getParams() : "{}", valueType);
    }

}
