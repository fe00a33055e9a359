/*
 * Unchecked exception for IoT driver errors, with a plain, a chained and a formatted-message
 * constructor.
 */
package com.renvevex.ims.fa.core.iot.util;

/**
 * IoT 驱动执行时的异常.
 */
public class DriverException extends RuntimeException {

    /**
     * The serial version is the hash of the class name, so renaming the class changes it.
     */
    private static final long serialVersionUID = DriverException.class.getName().hashCode();

    public DriverException(final String message) {
        super(message);
    }

    public DriverException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @param format 消息格式(String.format)
     * @param args   格式参数
     */
    public DriverException(final String format, final Object... args) {
        super(String.format(format, args));
    }
}
