/*
 * Logback filter that accepts only events logged from the thread whose name equals threadName and
 * denies all others. start activates the filter only after a name has been set. Until then decide
 * returns NEUTRAL and the filter has no effect, so setThreadName must be called before start.
 */
package com.renvevex.ims.fa.core.util;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * 只接受指定线程名日志的过滤器。
 */
public class LogThreadFilter extends AbstractMatcherFilter<ILoggingEvent> {
    private String threadName;
    @Override
    public FilterReply decide(final ILoggingEvent event) {
        if (!isStarted()) {
            return FilterReply.NEUTRAL;
        }
        // The comparison is an exact, case-sensitive match on the whole thread name.
        return event.getThreadName().equals(threadName) ? FilterReply.ACCEPT : FilterReply.DENY;
    }

    @Override
    public void start() {
        // Without a name the filter stays stopped, so it can never deny everything because of a
        // null name.
        if (threadName != null) {
            super.start();
        }
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(final String threadName) {
        this.threadName = threadName;
    }
}
