/*
 * Holds a queue number with a feeder id and a did string as a mutable bean. All three fields start
 * null and are set and read without checks, and unlike FujiDBCommandParamBD it has no async flag,
 * quantity or position.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接富士 『 料盘放入发料位置批次注册』
 */
public class FujiDBCommandParamFINDBD  {

    // fuji设备队列序号
    private Long devQueueInc;

    // parent
    private String feederId;

    // deviceCode
    private String did;

    public Long getDevQueueInc() {
        return devQueueInc;
    }

    public void setDevQueueInc(Long devQueueInc) {
        this.devQueueInc = devQueueInc;
    }

    public String getFeederId() {
        return feederId;
    }

    public void setFeederId(String feederId) {
        this.feederId = feederId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
