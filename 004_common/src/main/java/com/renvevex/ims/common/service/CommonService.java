/*
 * After injection, registers CommonEventHandlerImpl with EventHelper so that handler receives its
 * cache-reset events.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.system.service.CoreService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class CommonService  {

    @Autowired
    private EventHelper eventHelper;

    @Autowired
    private CommonEventHandlerImpl commonEventHandler;

    @Autowired
    private CoreService coreService;

    @PostConstruct
    public void init() {
        eventHelper.registerHandler(commonEventHandler);
    }
}
