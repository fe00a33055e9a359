package com.renvevex.ims.fa.core.iot.util;

/**
 * 设备状态，工作中和暂停。
 */
public enum DeviceStatus {
    /** 工作中。 */
    WORKING,
    /** 停止工作。 */
    STOP
}
