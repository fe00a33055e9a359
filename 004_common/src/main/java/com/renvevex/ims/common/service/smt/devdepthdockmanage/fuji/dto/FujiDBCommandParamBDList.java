/*
 * Wraps a list of FujiDBCommandParamBD entries together with one queue number and async flag for
 * the whole batch. The list is held by reference, not copied.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

import java.util.List;

/**
 * 对接富士 『 料盘放入发料位置批次注册』
 */
public class FujiDBCommandParamBDList {

    public FujiDBCommandParamBDList() {}
    /**
     * Routes through setData, so the list is stored by reference and later changes the caller
     * makes to it show through getData.
     */
    public FujiDBCommandParamBDList(List<FujiDBCommandParamBD> data) {
        this.setData(data);
    }
    // fuji设备队列序号
    private Long devQueueInc;


    // 是否异步
    private String async;


    // 注册明细
    private List<FujiDBCommandParamBD> data;


    public List<FujiDBCommandParamBD> getData() {
        return data;
    }

    public void setData(List<FujiDBCommandParamBD> data) {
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
