/*
 * Template for every smart-shelf call: each public operation records method_name, runs beforePost,
 * calls its overridable hook, then runs afterPost and returns the hook's result. beforePost checks
 * the device fields, fills in user_code and queue header fields, and calls the custom interception
 * hook. afterPost saves linked queue data when the call belongs to a queue record and writes a log
 * entry from the result. Most default hooks throw a SystemException naming the subclass and
 * method. The warning-mode and illegal-material hooks throw an unsupported-brand BusinessException
 * instead. Because a hook that throws skips afterPost, failed calls neither save nor log here.
 */
package com.renvevex.ims.bs.wcs.inductshelf.service;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.wcs.util.WcsInductShelfLogService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 *
 * 智能货架传参默认code
 *
 */
public class BaseInductShelfPostService extends BaseService implements InductShelfPostInterface {

    @Autowired
    protected AppBeanContext appBeanContext;
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    @Autowired
    protected BsServiceIntercept bsServiceIntercept;
    @Autowired
    protected WcsInductShelfLogService wcsInductShelfLogService;
    /**
     * Resolved lazily by Spring; it is used only in afterPost to save queue-linked records.
     */
    @Autowired
    @Lazy
    protected BsLinkCommonInterface bsLinkCommonInterface;

    /**
     * Default hooks carry no vendor logic; a subclass must override each operation it supports, or
     * the call fails with the current method's name in the message.
     */
    protected DataRow userAndShelfBindImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow putInImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow cancelPutInImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow takeOutForMpImpl(DataRow params, DataTable dsStoreloc) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow cancelTakeOutForMpImpl(DataRow params, DataTable dsStoreloc) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow alarmImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow cancelAlarmImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow enableVoiceImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow disableVoiceImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow testConnectImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow queryStorelocStatusImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    protected DataRow cleanShelfStorelocImpl(DataRow params) {
        throw new SystemException(getEmptyMethodErrorMsg(WcsUtils.getCurrentMethodName()));
    }

    @Override
    public DataRow userAndShelfBind(DataRow params) {
        // Order matters: beforePost fills user_code and queue fields that the hook may need, and
        // afterPost needs the hook's result. If the hook throws, afterPost never runs.
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.userAndShelfBindImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow putIn(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.putInImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow cancelPutIn(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.cancelPutInImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow takeOutForMp(DataRow params, DataTable dsStoreloc) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.takeOutForMpImpl(params, dsStoreloc);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow cancelTakeOutForMp(DataRow params, DataTable dsStoreloc) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.cancelTakeOutForMpImpl(params, dsStoreloc);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow alarm(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.alarmImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow cancelAlarm(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.cancelAlarmImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow enableVoice(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.enableVoiceImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow disableVoice(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.disableVoiceImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow testConnect(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.testConnectImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow queryStorelocStatus(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.queryStorelocStatusImpl(params);
        this.afterPost(params, result);
        return result;
    }

    @Override
    public DataRow cleanShelfStoreloc(DataRow params) {
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.cleanShelfStorelocImpl(params);
        this.afterPost(params, result);
        return result;
    }

    /**
     * swh_dev_code and swhapi_url must be present; checkSwhDevCodeBase can supply swhapi_url from
     * the device record.
     */
    protected void beforePost(DataRow params) {
        //check base
        checkHelper.checkParams(params, new String[]{"swh_dev_code", "swhapi_url"}, 3L);

        //user_code
        if (params.notExistsOrIsEmpty("user_code")) {
            // A caller-supplied user_code wins; only a missing or empty one is replaced by the
            // logged-in user's code.
            params.setString("user_code", requestHelper.getUser().getUserCode());
        }

        //inc
        if (params.existsAndNotEmpty("swh_queue_inc")) {
            //业务方法中用到的运单头字段自动补充
            DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue", params, 0L);
            // With this check level the lookup may return null, in which case no fields are
            // copied; otherwise the lot, layer, location, store and store-location values are
            // copied onto params.
            if (drSwhQueue != null) {
                params.addAll(drSwhQueue, new String[]{"swh_lotno", "swh_devlayer_no", "swh_loc_no", "store_code", "storeloc_code"});
            }
        }

        // The interception hook runs last, so it sees params after validation and enrichment.
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.beforeInductShelfPost(params));
    }

    protected void afterPost(DataRow params, DataRow result) {
        // Read before saving so the log entry is keyed by the device even if the save changes
        // params.
        String swhDevCode = params.getString("swh_dev_code");

        // A single queue id takes precedence; the group table is consulted only when swh_queue_inc
        // is absent or empty.
        if (params.existsAndNotEmpty("swh_queue_inc")) {
            //入库这些表的数据，这个异常要向外抛，如果出现异常就会回滚事务，避免出现wms表数据已经改了而接口调用失败的问题
            bsLinkCommonInterface.saveForInductShelfAfterPost(params, result);
        } else if (params.existsAndNotEmpty("swh_queue_inc_group")) {
            DataTable dsSwhQueueInc = params.getObject("swh_queue_inc_group", DataTable.class);
            // Uses exists rather than a non-empty check, so a group row whose swh_queue_inc key is
            // present but empty still triggers the save. A group of three rows with no such key
            // only logs.
            boolean isExistSwhQueue = dsSwhQueueInc.stream().anyMatch(dataRow -> dataRow.exists("swh_queue_inc"));
            if (isExistSwhQueue) {
                bsLinkCommonInterface.saveForInductShelfAfterPost(params, result);
            }
        }

        //日志记录，日志记录失败时仅在接口返回错误信息的情况下抛出异常
        try {
            // Logging works on a new row so that replacing the exception object with its stack
            // text does not change the result returned to the caller.
            DataRow logData = DataRowImpl.create().addAll(result);
            if (logData.exists("http_client_error_exception")) {
                // The Throwable becomes stack text so that the log data can be turned into JSON.
                logData.setString("http_client_error_exception", CoreUtils.throwableToStrackMsg((Throwable) logData.getObject("http_client_error_exception")));
            }
            wcsInductShelfLogService.writeLog(swhDevCode, CoreUtils.objectToJson(logData));
        } catch (Exception e) {
            //出现了这个字段，说明厂家接口出错了
            if (result.exists("error_msg")) {
                // A logging failure is swallowed unless the result has error_msg, in which case
                // the vendor error is rethrown with the logging failure as its cause.
                throw new SystemException(result.getString("error_msg"), e);
            }
        }
    }

    private String getEmptyMethodErrorMsg(String methodName) {
        // Uses getClass(), so the message names the runtime subclass, for example the vendor
        // implementation, not this base class.
        return messageHelper.getAsFormat("bs.msg.1136", messageHelper.get("bs.msg.2075"), this.getClass().getName(), methodName);
    }

    /**
     * Checks that the organisation and device exist, then copies seven device fields onto params.
     * These include swhapi_url, which beforePost requires, and swh_dmd_brand, which the
     * unsupported-function messages read.
     */
    protected void checkSwhDevCodeBase(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code"}, 3L);
        checkHelper.checkData("ims_org", params, 9L);
        DataRow drSwhDev = checkHelper.checkData("bs_swh_dev", params, 6153L);
        params.addAll(drSwhDev, new String[]{"swh_dev_name", "swhapi_url", "swhapi_key", "swh_dmd_code", "swh_dmd_name", "swh_dmd_brand", "swh_dmd_type"});
    }

    @Override
    public DataRow enterCancelWarningMode(DataRow params) {
        // Follows the same before, hook, after sequence as the other operations, so an unsupported
        // default hook also skips afterPost.
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.enterCancelWarningModeImpl(params);
        this.afterPost(params, result);
        return result;
    }

    /**
     * Default for brands without warning mode: throws bs.msg.0489 with the brand's display name
     * taken from swh_dmd_brand in params.
     */
    protected DataRow enterCancelWarningModeImpl(DataRow params) {
        String fucName = messageHelper.get("wms.msg.1573");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    public DataRow getMaterialIllegalInfo(DataRow params) {
        // The subclass's warning-info table calls this with request_url already removed from
        // params.
        params.setString("method_name", WcsUtils.getCurrentMethodName());
        this.beforePost(params);
        DataRow result = this.getMaterialIllegalInfoImpl(params);
        this.afterPost(params, result);
        return result;
    }

    /**
     * Default for brands without the illegal-material query; it reads swh_dmd_brand, which must
     * already be in params, to build the message.
     */
    protected DataRow getMaterialIllegalInfoImpl(DataRow params) {
        String fucName = messageHelper.get("wms.msg.1575");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }
}
