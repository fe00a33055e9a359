/*
 * Clears cached business-domain parameters when a cluster event arrives, and records the event's
 * updated date in CheckBridgeHelper under the event type. The constructor registers three event
 * types. action dispatches on event_type, resets the matching services, and throws SystemException
 * for any other type.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.cluster.util.AbstractEventHandler;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 业务域事件处理
 *
 */
public class BsEventHandlerImpl extends AbstractEventHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These strings serve both as the registered event types and as the keys under which
     * CheckBridgeHelper stores update dates.
     */
    public static final String BS_GLOBAL_PRM_EVENT_TYPE = "bs_global_prm";
    public static final String BS_ORG_PRM_EVENT_TYPE = "bs_org_prm";
    public static final String BS_PHASE_PRM_EVENT_TYPE = "bs_phase_prm";
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private CheckBridgeHelper checkBridgeHelper;

    /**
     * 构造函数
     */
    public BsEventHandlerImpl() {
        setEventTypes(BS_GLOBAL_PRM_EVENT_TYPE, BS_ORG_PRM_EVENT_TYPE, BS_PHASE_PRM_EVENT_TYPE);
    }

    @Override
    public void action(final Params eventData) {
        String eventType = eventData.getString("event_type");
        if (BS_GLOBAL_PRM_EVENT_TYPE.equals(eventType)) { // 全局参数缓存
            // A global change resets grantHelper and the org parameter service, but the phase
            // parameter service is not reset.
            grantHelper.reset();
            bsOrgPrmService.reset();
            // The date is stored only when the event carries updated_date; otherwise whatever
            // CheckBridgeHelper already held for this type is left as it is.
            if (eventData.exists("updated_date")) {
                checkBridgeHelper.setObject(BS_GLOBAL_PRM_EVENT_TYPE, eventData.getDate("updated_date"));
            }
            logger.info("Global policy cache data has expired.");
        } else if (BS_ORG_PRM_EVENT_TYPE.equals(eventType)) {// 机构参数缓存
            bsOrgPrmService.reset();
            if (eventData.exists("updated_date")) {
                checkBridgeHelper.setObject(BS_ORG_PRM_EVENT_TYPE, eventData.getDate("updated_date"));
            }
            logger.info("Organization policy cache data has expired.");
        } else if (BS_PHASE_PRM_EVENT_TYPE.equals(eventType)) {// 阶段参数缓存
            bsPhasePrmService.reset();
            if (eventData.exists("updated_date")) {
                checkBridgeHelper.setObject(BS_PHASE_PRM_EVENT_TYPE, eventData.getDate("updated_date"));
            }
            logger.info("Phase policy cache data has expired.");
        } else {// 其它事件报不支持异常
            // A missing or unknown event_type falls through to here, and the exception text is
            // common.event.not.support formatted with that type.
            throw new SystemException(messageHelper.getAsFormat("common.event.not.support", eventType));
        }
    }
}
