/*
 * Template base for smart-warehouse device calls: each public entry tags the params with
 * method_name, runs beforePost, calls the matching protected hook, runs afterPost and returns the
 * hook's result. Subclasses override only the hooks, and a hook left as it is here throws a
 * SystemException naming the concrete class and method. beforePost validates device fields, fills
 * in user and queue data and runs the custom interceptor. afterPost saves history for queue-linked
 * calls and writes the result to the interface log. If beforePost or a hook throws, afterPost
 * never runs, so that call is not logged.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.service;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.wcs.util.WcsSmartWarehouseLogService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class BaseSmartWarehousePostService extends BaseService implements SmartWarehousePostInterface {
    @Autowired
    protected AppBeanContext appBeanContext;
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    @Autowired
    protected BsServiceIntercept bsServiceIntercept;
    @Autowired
    protected WcsSmartWarehouseLogService wcsSmartWarehouseLogService;
    @Autowired
    @Lazy
    protected BsLinkCommonInterface bsLinkCommonInterface;

    //region 【接口入口】
    @Override
    public DataRow batchTakeOut(DataRow params, DataTable dsStoreloc) {
        // method_name is set before beforePost so that beforePost, the interceptor and the hook
        // all receive it; every entry below repeats this same order.
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        beforePost(params);
        DataRow result = batchTakeOutImpl(params, dsStoreloc);
        afterPost(params, result);
        return result;
    }

    @Override
    public DataRow singleTakeOut(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        beforePost(params);
        DataRow result = singleTakeOutImpl(params);
        afterPost(params, result);
        return result;
    }

    @Override
    public DataRow alarm(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        beforePost(params);
        DataRow result = alarmImpl(params);
        afterPost(params, result);
        return result;
    }

    @Override
    public DataRow testConnect(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        beforePost(params);
        DataRow result = testConnectImpl(params);
        afterPost(params, result);
        return result;
    }

    @Override
    public DataRow queryStorelocStatus(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        beforePost(params);
        DataRow result = queryStorelocStatusImpl(params);
        afterPost(params, result);
        return result;
    }
    //endregion

    //region 【照搬以下方法进行抽象接口实现】
    protected DataRow batchTakeOutImpl(DataRow params, DataTable dsStoreloc) {
        // Default hook that always throws, so a subclass can serve only the operations whose hooks
        // it overrides. The message comes from getEmptyMethodErrorMsg.
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow singleTakeOutImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow alarmImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow testConnectImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow queryStorelocStatusImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }
    //endregion

    //region 【BEFORE POST】
    protected void beforePost(DataRow params) {
        //1.检查参数
        checkHelper.checkParams(params, new String[]{"swh_dev_code", "swhapi_url"}, 3L);

        //2.设置基础信息
        if (params.notExistsOrIsEmpty("user_code")) {
            // A non-empty user_code supplied by the caller is kept; only a missing or empty one is
            // taken from the current request's user.
            params.setString("user_code", requestHelper.getUser().getUserCode());
        }
        // When the call is tied to a queue entry, the wms_swh_queue row is loaded and its five
        // listed fields are copied into params. If checkData returns null, params is left as it
        // was.
        if (params.existsAndNotEmpty("swh_queue_inc")) {
            DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 0L);
            if (drSwhQueue != null) {
                params.addAll(drSwhQueue, new String[]{"swh_lotno", "swh_devlayer_no", "swh_loc_no", "store_code", "storeloc_code"});
            }
        }

        //3.智能仓库接口前拦截
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.beforeSmartWarehousePost(params));
    }
    //endregion

    //region 【AFTER POST】
    protected void afterPost(DataRow params, DataRow result) {
        // Read first because the log entry is keyed by the device code in params, not by anything
        // in the result.
        String swhDevCode = params.getString("swh_dev_code");
        //1.是否需要保存历史记录
        if (params.existsAndNotEmpty("swh_queue_inc")) {
            bsLinkCommonInterface.saveForSmartWarehouseAfterPost(params, result);
        } else if (params.existsAndNotEmpty("swh_queue_inc_group")) {
            DataTable dsSwhQueueInc = params.getObject("swh_queue_inc_group", DataTable.class);
            boolean isExistSwhQueue = dsSwhQueueInc.stream()
                    .anyMatch(dataRow -> dataRow.exists("swh_queue_inc"));
            if (isExistSwhQueue) {
                bsLinkCommonInterface.saveForSmartWarehouseAfterPost(params, result);
            }
        }

        //2.写入接口日志
        try {
            // The exception entry is rewritten in a new row built from the result, leaving result
            // itself untouched; the throwable becomes stack-trace text before JSON conversion.
            DataRow logData = DataRowImpl.create().addAll(result);
            if (logData.exists("http_client_error_exception")) {
                logData.setString("http_client_error_exception", CoreUtils.throwableToStrackMsg((Throwable) logData.getObject("http_client_error_exception")));
            }
            wcsSmartWarehouseLogService.writeLog(swhDevCode, CoreUtils.objectToJson(logData));
        } catch (Exception e) {
            //忽略此异常 以result的异常为准
            if (result.exists("error_msg")) {
                // A logging failure is dropped unless the result already carries error_msg. In
                // that case that message is thrown as a SystemException, with the logging error as
                // its cause.
                throw new SystemException(result.getString("error_msg"), e);
            }
        }
    }
    //endregion

    private String getEmptyMethodErrorMsg(String methodName) {
        // Builds the unimplemented-hook message from key bs.msg.1136, with bs.msg.1263, the
        // runtime class name and the given method name as arguments.
        return messageHelper.getAsFormat("bs.msg.1136", new Object[]{messageHelper.get("bs.msg.1263"), this.getClass().getName(), methodName});
    }
}
