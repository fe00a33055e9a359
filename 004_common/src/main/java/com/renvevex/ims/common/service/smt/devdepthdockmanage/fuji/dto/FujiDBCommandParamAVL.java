/*
 * Holds a device queue sequence number and two part codes as a plain mutable bean. Every field
 * starts null, and each accessor only reads or replaces its field without checks.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接富士 『 物料AVL更新』
 */
public class FujiDBCommandParamAVL {

    // fuji设备队列序号
    private Long devQueueInc;

    // partCode
    private String partCode;

    // partCode2
    private String partCode2;

    public Long getDevQueueInc() {
        return devQueueInc;
    }

    public void setDevQueueInc(Long devQueueInc) {
        this.devQueueInc = devQueueInc;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    /**
     * Returned as stored; nothing here ties it to partCode.
     */
    public String getPartCode2() {
        return partCode2;
    }

    public void setPartCode2(String partCode2) {
        this.partCode2 = partCode2;
    }
}
