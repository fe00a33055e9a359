/*
 * Wraps a list of FujiDBCommandParamPartRegDid batch entries with one queue number and async flag
 * that apply to the whole list.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

import java.util.List;

/**
 * 对接富士 『 批次注册』
 */
public class FujiDBCommandParamPartReg {

    public FujiDBCommandParamPartReg() {}
    /**
     * Stores the given list by reference through setData; a null argument leaves data null, and
     * getData then returns null.
     */
    public FujiDBCommandParamPartReg(List<FujiDBCommandParamPartRegDid> data) {
        this.setData(data);
    }
    // fuji设备队列序号
    private Long devQueueInc;


    // 是否异步
    private String async;


    // 批次明细
    private List<FujiDBCommandParamPartRegDid> data;


    public List<FujiDBCommandParamPartRegDid> getData() {
        return data;
    }

    public void setData(List<FujiDBCommandParamPartRegDid> data) {
        this.data = data;
    }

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
}
