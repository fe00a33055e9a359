/*
 * Exposes POST endpoints under the iot path, most of which pass the request body straight to
 * IotCommonService and return its result unchanged. Only the anonymous upload has its own logic.
 * It refuses to run unless an IoT parameter switch is on, and fills in a missing id and time. It
 * then rejects messages with no organisation, device or device type code. Finally it wraps the
 * message in a DataRow and feeds it to the same service upload that the authenticated endpoint
 * uses.
 */
package com.renvevex.ims.iot.controller;

import com.renvevex.ims.common.service.iot.IotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.iot.util.IotParamHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * IoT对外一些服务，如上传消息等，仅包含业务接口
 */
@RestController
@RequestMapping("iot")
public class IotController extends BaseController {

    /**
     * The shared service behind every endpoint. The controller keeps no other state beyond these
     * injected helpers.
     */
    @Autowired
    private IotCommonService iotCommonService;

    @Autowired
    private UuidHelper uuidHelper;

    @Autowired
    private IotParamHelper iotParamHelper;

    /**
     * Unlike the anonymous variant, the body is passed through as it is, with no default id or
     * time and no required-field checks in this class.
     */
    @RequestMapping(value = "/uploadMessage", method = RequestMethod.POST)
    public DataRow uploadMessage(@RequestBody final Params params) {
        return iotCommonService.uploadMessage(params);
    }

    /**
     * 匿名上传消息，无身份校验
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/anonymousUploadMessage", method = RequestMethod.POST)
    public DataRow anonymousUploadMessage(@RequestBody final BaseMessage message) {
        // 匿名上传对传入的消息对象有内容要求
        String value = iotParamHelper.getString("enable_anonymous_upload_message");
        // Only the exact string y enables anonymous upload, so a missing parameter, Y or yes all
        // fail here before the message is touched. messageHelper is inherited from BaseController.
        if (!"y".equals(value)) {
            throw new BusinessException(messageHelper.get("iot.msg.2053"));
        }

        // The defaults are filled in before validation and serialisation, so the JSON copy and the
        // returned id both carry any generated values.
        if (StringUtils.isEmpty(message.getId())) {
            message.setId(uuidHelper.next());
        }
        if (message.getTime() == null) {
            message.setTime(new Date());
        }

        // The required codes are checked in order, and the first empty one stops the request. A
        // message missing both orgCode and iotDevCode reports only orgCode.
        if (StringUtils.isEmpty(message.getOrgCode())) {
            throw new CheckException(String.format(messageHelper.get("common.parameter.undefined"), "orgCode"));
        }
        if (StringUtils.isEmpty(message.getIotDevCode())) {
            throw new CheckException(String.format(messageHelper.get("common.parameter.undefined"), "iotDevCode"));
        }
        if (StringUtils.isEmpty(message.getDeviceType())) {
            throw new CheckException(String.format(messageHelper.get("common.parameter.undefined"), "deviceType"));
        }

        DataRow params = DataRowImpl.create();
        // The message is serialised after its defaults are set, so this JSON text and the
        // message_object entry below describe the same values.
        params.setString("message", CoreUtils.objectToJson(message));

        params.setObject("message_object", message);
        params.setString("iot_data_src", "other");
        // The data source and post type are fixed here whatever the message contains. The post
        // type is built from the values iot and mes.
        String collectPostType = CoreUtils.getCommaStr("iot", "mes");
        params.setString("collect_post_type", collectPostType);
        DataRow resultRow = iotCommonService.uploadMessage(params);

        // If the service result has no id key, the message id is copied in, so the caller always
        // gets an id back, including one generated above.
        if (resultRow.notExists("id")) {
            resultRow.setString("id", message.getId());
        }

        return resultRow;
    }

    /**
     * Unlike getCollectInfo, only the authority check is skipped here, because
     * IgnoreAuthentication is absent.
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/iotCheckLbWp", method = RequestMethod.POST)
    public DataRow iotCheckLbWp(@RequestBody final Params params) {
        DataRow returnRow = iotCommonService.iotCheckLbWp(params);
        return returnRow;
    }

    /**
     * 获取采集程序标识对应的采集信息
     */
    @IgnoreAuthentication // 无身份认证
    @IgnoreAuthorityCheck // 无权限校验
    @RequestMapping(value = "/getCollectInfo", method = RequestMethod.POST)
    public DataRow getCollectInfo(@RequestBody final Params params) {
        return iotCommonService.getCollectInfo(params);
    }

    /**
     * 保存采集参数
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/saveCollectParams", method = RequestMethod.POST)
    public DataRow saveCollectParams(@RequestBody final Params params) {
        return iotCommonService.saveCollectParams(params);
    }

    /**
     * 获取采集端监控数据
     */
    @RequestMapping(value = "/getCollectMonitorData", method = RequestMethod.POST)
    public DataTable getCollectMonitorData(@RequestBody final SelectParams selectParams) {
        // Both monitor queries keep both checks. Their routes are the ones granted to the
        // iot2010.09 menu entry in ImsMenuDml.
        return iotCommonService.getCollectMonitorData(selectParams);
    }

    /**
     * 获取设备监控数据
     */
    @RequestMapping(value = "/getDevMonitorData", method = RequestMethod.POST)
    public DataTable getDevMonitorData(@RequestBody final SelectParams selectParams) {
        return iotCommonService.getDevMonitorData(selectParams);
    }

}
