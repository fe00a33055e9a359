/*
 * Holds a queue number with line, moCode and bomSide strings as a mutable bean. All fields start
 * null, the accessors read or replace them without checks, and there is no async flag.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接富士 『 锁定解锁』
 */
public class FujiDBCommandParamSL {

    // fuji设备队列序号
    private Long devQueueInc;

    // 生产线
    private String lineName;

    // 上料机
    private String moCode;

    // 上下料面
    private String bomSide;

    public Long getDevQueueInc() {
        return devQueueInc;
    }

    public void setDevQueueInc(Long devQueueInc) {
        this.devQueueInc = devQueueInc;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public String getMoCode() {
        return moCode;
    }

    public void setMoCode(String moCode) {
        this.moCode = moCode;
    }

    /**
     * bomSide is a free String; no set of allowed values is enforced here.
     */
    public String getBomSide() {
        return bomSide;
    }

    public void setBomSide(String bomSide) {
        this.bomSide = bomSide;
    }
}
