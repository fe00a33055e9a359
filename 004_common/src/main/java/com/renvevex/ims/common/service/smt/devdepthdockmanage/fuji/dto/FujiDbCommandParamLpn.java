/*
 * Holds a queue number, an async flag string and one did string as a plain mutable bean. Every
 * field starts null, and each accessor only reads or replaces its field.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接富士 『 料盘放入发料位置批次查询』
 */
public class FujiDbCommandParamLpn {

    // fuji设备队列序号
    private Long devQueueInc;

    // 是否异步
    private String async;

    // deviceCode
    private String did;

    public Long getDevQueueInc() {
        return devQueueInc;
    }

    public void setDevQueueInc(Long devQueueInc) {
        this.devQueueInc = devQueueInc;
    }

    public String getAsync() {
        return async;
    }

    public void setAsync(String async) {
        this.async = async;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
