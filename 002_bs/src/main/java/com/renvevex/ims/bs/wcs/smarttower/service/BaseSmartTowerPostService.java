/*
 * Provides the common request flow for smart tower devices. Each public operation runs beforePost,
 * then its protected *Impl hook, then afterPost, and returns the hook's result. beforePost checks
 * the endpoint parameters and fills the queue id, layer, location and material defaults into
 * params. Every hook throws a SystemException unless a subclass overrides it. afterPost saves the
 * outcome through bsLinkCommonInterface and writes a JSON log keyed by device code. Because params
 * is filled before the hook runs and read again in afterPost, hooks see the defaults and the saved
 * record sees any changes the hook made.
 */
package com.renvevex.ims.bs.wcs.smarttower.service;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.wcs.util.WcsSmartTowerLogService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能货柜请求基类
 */
public class BaseSmartTowerPostService extends BaseService implements SmartTowerPostInterface {

    /**
     * 联动通用处理接口
     */
    @Autowired
    protected BsLinkCommonInterface bsLinkCommonInterface;

    /**
     * 智能货柜请求日志服务
     */
    @Autowired
    protected WcsSmartTowerLogService wcsSmartTowerLogService;

    /**
     * 货物入库请求的实际实现；默认是抛空方法异常
     */
    protected DataRow putMtrlImpl(DataRow params) {
        // The message names the runtime subclass and the current method (as reported by WcsUtils),
        // so a missing override is traced to the concrete service. The same pattern holds for
        // every hook below.
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 取消货物入库请求的具体实现；默认是抛空方法异常
     */
    protected DataRow cancelPutMtrlImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 货物出库请求的具体实现；默认是抛空方法异常
     */
    protected DataRow takeMtrlImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 取消货物出库请求的具体实现；默认是抛空方法异常
     */
    protected DataRow cancelTakeMtrlImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 查询所有货架是否有库存的具体实现；默认是抛空方法异常
     */
    protected DataRow queryAllStorelocHaveMtrlImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 查询指定货位是否有库存的具体实现；默认是抛空方法异常
     */
    protected DataRow querySingleStorelocHaveMtrlImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 清空指定货架上的货物的具体实现；默认是抛空方法异常
     */
    protected DataRow cleanSingleStorelocHaveMtrlImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 清空所有货架上的货物的具体实现；默认是抛空方法异常
     */
    protected DataRow cleanAllStorelocHaveMtrlImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 发起底层控柜自检的具体实现；默认是抛空方法异常
     */
    protected DataRow selfCheckImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 发起测试与底层控柜连接情况的具体实现；默认是抛空方法异常
     */
    protected DataRow testConnectImpl(DataRow params) {
        throw new SystemException(this.getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    /**
     * 货物入库请求
     */
    @Override
    public DataRow putMtrl(DataRow params) {
        // beforePost must run first: the hook relies on the defaults it fills, and afterPost's
        // save depends on the swh_queue_inc it may generate.
        this.beforePost(params);

        DataRow result = this.putMtrlImpl(params);

        // afterPost receives the same params object the hook may have changed, so the saved record
        // reflects the hook's edits.
        this.afterPost(params, result);
        return result;
    }

    /**
     * 取消货物入库请求
     */
    @Override
    public DataRow cancelPutMtrl(DataRow params) {
        this.beforePost(params);

        DataRow result = this.cancelPutMtrlImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 货物出库请求
     */
    @Override
    public DataRow takeMtrl(DataRow params) {
        this.beforePost(params);

        DataRow result = this.takeMtrlImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 取消货物出库请求
     */
    @Override
    public DataRow cancelTakeMtrl(DataRow params) {
        this.beforePost(params);

        DataRow result = this.cancelTakeMtrlImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 查询所有货架是否有库存请求
     */
    @Override
    public DataRow queryAllStorelocHaveMtrl(DataRow params) {
        this.beforePost(params);

        DataRow result = this.queryAllStorelocHaveMtrlImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 查询指定货位是否有库存请求
     */
    @Override
    public DataRow querySingleStorelocHaveMtrl(DataRow params) {
        this.beforePost(params);

        DataRow result = this.querySingleStorelocHaveMtrlImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 清空指定货架上的货物请求
     */
    @Override
    public DataRow cleanSingleStorelocHaveMtrl(DataRow params) {
        this.beforePost(params);

        DataRow result = this.cleanSingleStorelocHaveMtrlImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 清空所有货架上的货物请求
     */
    @Override
    public DataRow cleanAllStorelocHaveMtrl(DataRow params) {
        this.beforePost(params);

        DataRow result = this.cleanAllStorelocHaveMtrlImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 发起底层控柜自检请求
     */
    @Override
    public DataRow selfCheck(DataRow params) {
        this.beforePost(params);

        DataRow result = this.selfCheckImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 发起测试与底层控柜连接情况
     */
    @Override
    public DataRow testConnect(DataRow params) {
        this.beforePost(params);

        DataRow result = this.testConnectImpl(params);

        this.afterPost(params, result);
        return result;
    }

    /**
     * 请求之前处理
     */
    protected void beforePost(DataRow params) {
        // 检查参数
        this.checkHelper.checkParams(params, new String[] {"swh_dev_code", "swhapi_url"}, 3L);
        // swhapi_key goes through a separate check with a different mode argument than the device
        // code and endpoint URL.
        this.checkHelper.checkParams(params, new String[] {"swhapi_key"}, 1L);

        if (params.notExistsOrIsEmpty("swh_queue_inc")) {
            // A fresh id from uuidHelper is generated when the caller gave none, so afterPost
            // normally finds a non-empty swh_queue_inc and saves the result.
            params.setString("swh_queue_inc", this.uuidHelper.next());
        }

        if (params.notExistsOrIsEmpty("swh_devlayer_no")) {
            // Layer and location numbers default to numeric zero when absent or empty, so hooks
            // can read them as numbers for operations that target no particular location.
            params.setNumeric("swh_devlayer_no", BigDecimal.ZERO);
        }

        if (params.notExistsOrIsEmpty("swh_loc_no")) {
            params.setNumeric("swh_loc_no", BigDecimal.ZERO);
        }

        if (params.notExistsOrIsEmpty("mtrl_code")) {
            // A missing or empty material code is filled with ".", so the field is never empty
            // when the hook reads it.
            params.setString("mtrl_code", ".");
        }
    }

    /**
     * 请求完成之后处理
     */
    protected void afterPost(DataRow params, DataRow result) {
        // The device code is read before the save step, so the log is keyed by the value the
        // caller sent, even if the save changes params.
        String swhDevCode = params.getString("swh_dev_code");

        // 保存请求结果
        if (params.existsAndNotEmpty("swh_queue_inc")) {
            // The save only runs when a queue id is present; beforePost normally guarantees that.
            this.bsLinkCommonInterface.saveForSmartTowerAfterPost(params, result);
        }

        try {
            // The result is copied into a new row, so replacing the exception object below changes
            // only the logged copy and not the row returned to the caller.
            DataRow logData = DataRowImpl.create().addAll(result);
            if (logData.exists("http_client_error_exception")) {
                // Any stored HTTP client exception is turned into stack-trace text, so
                // objectToJson writes readable text instead of the Throwable.
                logData.setString("http_client_error_exception", CoreUtils.throwableToStrackMsg((Throwable)logData.getObject("http_client_error_exception")));
            }

            // 存盘日志
            this.wcsSmartTowerLogService.writeLog(
                swhDevCode,
                CoreUtils.objectToJson(logData)
            );
        } catch (Exception e) {
            // If building or writing the log fails, the exception is raised only when the result
            // carries error_msg, with that message and the logging failure as the cause. Otherwise
            // the failure is dropped and the result is still returned.
            if (result.exists("error_msg")) {
                throw new SystemException(result.getString("error_msg"), e);
            }
        }
    }

    /**
     * Builds message bs.msg.1136 from the text of bs.msg.1138, the concrete class name and the
     * method name.
     */
    private String getEmptyMethodErrorMsg(String methodName) {
        return this.messageHelper.getAsFormat(
            "bs.msg.1136",
            new Object[] {
                this.messageHelper.get("bs.msg.1138"),
                this.getClass().getName(),
                methodName
            }
        );
    }

}
