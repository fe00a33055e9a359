package com.renvevex.ims.bs.wcs.smarttower.service;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 智能货柜请求接口
 */
public interface SmartTowerPostInterface {

    /**
     * 货物入库请求
     */
    public DataRow putMtrl(DataRow params);

    /**
     * 取消货物入库请求
     */
    public DataRow cancelPutMtrl(DataRow params);

    /**
     * 货物出库请求
     */
    public DataRow takeMtrl(DataRow params);

    /**
     * 取消货物出库请求
     */
    public DataRow cancelTakeMtrl(DataRow params);

    /**
     * 查询所有货架是否有库存请求
     */
    public DataRow queryAllStorelocHaveMtrl(DataRow params);

    /**
     * 查询指定货位是否有库存请求
     */
    public DataRow querySingleStorelocHaveMtrl(DataRow params);

    /**
     * 清空指定货架上的货物请求
     */
    public DataRow cleanSingleStorelocHaveMtrl(DataRow params);

    /**
     * 清空所有货架上的货物请求
     */
    public DataRow cleanAllStorelocHaveMtrl(DataRow params);

    /**
     * 发起底层控柜自检请求
     */
    public DataRow selfCheck(DataRow params);

    /**
     * 发起测试与底层控柜连接情况
     */
    public DataRow testConnect(DataRow params);

}
