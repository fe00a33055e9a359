/*
 * Dispatches each incoming event to every registered handler whose support check accepts its
 * event_type. Handlers are kept in a copy-on-write list, so a registration made during dispatch
 * does not disturb an iteration in progress. The core event handler is registered once injection
 * has finished.
 */
package com.renvevex.ims.fa.web.cluster.util;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.cluster.EventHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractEventHelper implements EventHelper {

    private List<EventHandler> handlers = new CopyOnWriteArrayList<>();

    @Autowired
    @Qualifier("coreEventHandler")
    private EventHandler coreEventHandler;


    @Override
    public void action(final Params event) {
        // Events whose event_type is missing or empty reach no handler.
        String eventType = event.existsAndNotEmpty("event_type") ? event.getString("event_type") : "";
        if (StringUtils.isNotEmpty(eventType)) {
            // Every handler that supports the type runs, in registration order, not only the first
            // match.
            handlers.forEach(value -> {
                if (value.support(eventType)) {
                    value.action(event);
                }
            });
        }
    }

    @Override
    public void registerHandler(final EventHandler handler) {
        // indexOf compares with equals, so registering the same handler twice keeps a single
        // entry.
        if (handlers.indexOf(handler) == -1) {
            handlers.add(handler);
        }
    }

    @PostConstruct
    public void init() {
        registerHandler(coreEventHandler);
    }
}
