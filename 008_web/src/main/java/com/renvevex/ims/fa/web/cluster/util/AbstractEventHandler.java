/*
 * Base event handler that matches an event type against a list set by subclasses; until a subclass
 * sets that list, it supports no type.
 */
package com.renvevex.ims.fa.web.cluster.util;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractEventHandler implements EventHandler {

    private String[] eventTypes = new String[0];

    @Override
    public boolean support(final String eventType) {
        // A null list, as from setEventTypes((String[]) null), also yields false.
        return eventTypes != null ? ArrayUtils.contains(eventTypes, eventType) : false;
    }

    protected void setEventTypes(final String... eventTypes) {
        this.eventTypes = eventTypes;
    }
}
