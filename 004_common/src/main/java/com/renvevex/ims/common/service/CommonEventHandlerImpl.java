/*
 * Handles cluster events announcing that cached data is out of date. The constructor declares the
 * two event types it accepts. action resets the matching cache, WmsRoTypePrmService or
 * IotParamHelper, and rejects any other type with a SystemException. CommonService registers this
 * handler with EventHelper at startup.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.service.wms.romanage.WmsRoTypePrmService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.util.IotParamHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.cluster.util.AbstractEventHandler;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通用的事件处理
 */
public class CommonEventHandlerImpl extends AbstractEventHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String WMS_RO_TYPE_PRM_EVENT_TYPE = "wms_ro_type_prm";
    public static final String IOT_PARAM_EVENT_TYPE = "iot_param";

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private WmsRoTypePrmService wmsRoTypePrmService;

    @Autowired
    private IotParamHelper iotParamHelper;

    @Autowired
    private CheckBridgeHelper checkBridgeHelper;

    public CommonEventHandlerImpl() {
        // Declared in the constructor so the accepted types are set before CommonService registers
        // the handler.
        setEventTypes(new String[]{ WMS_RO_TYPE_PRM_EVENT_TYPE, IOT_PARAM_EVENT_TYPE });
    }

    public void action(final Params eventData) {
        String eventType = eventData.getString("event_type");
        if (WMS_RO_TYPE_PRM_EVENT_TYPE.equals(eventType)) {
            // The reset comes first; when the event carries updated_date, that date is then stored
            // in checkBridgeHelper under the same event-type key.
            wmsRoTypePrmService.reset();

            if (eventData.exists("updated_date")) {
                //缓存日期
                checkBridgeHelper.setObject(WMS_RO_TYPE_PRM_EVENT_TYPE, eventData.getDate("updated_date"));
            }

            logger.info("ms_ro_type_prm cache data has expired.");
        } else if (IOT_PARAM_EVENT_TYPE.equals(eventType)) {
            iotParamHelper.reset();
            logger.info("Iot params cache data has expired.");
        } else {
            // Any other event_type, including a missing one, is rejected with the type named in
            // the message.
            throw new SystemException(messageHelper.getAsFormat("common.event.not.support",eventType));
        }
    }
}
