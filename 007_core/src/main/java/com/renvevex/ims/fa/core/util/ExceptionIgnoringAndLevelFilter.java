/*
 * Logback level filter that also drops events of the matching level when they carry one of four
 * application exception types. decide first takes LevelFilter's reply and inspects the throwable
 * only when that reply equals onMatch. Events of any other level keep the parent's reply
 * unchanged.
 */
package com.renvevex.ims.fa.core.util;

import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.spi.FilterReply;

import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.exception.UnAuthorityException;

/**
 * 可以屏蔽特定异常和特定级别日志处理的过滤器
 */
public class ExceptionIgnoringAndLevelFilter extends LevelFilter {
    /**
     * isInstance is used below, so subclasses of these four types are suppressed too.
     */
    private final Class<? extends Throwable>[] ignoredExceptions = new Class[]
            {
                 SystemException.class
                ,BusinessException.class
                ,CheckException.class
                ,UnAuthorityException.class
            }; 
    @Override
    public FilterReply decide(final ILoggingEvent event) {
        FilterReply reply = super.decide(event);

        //级别匹配时，屏蔽带有可忽略异常的日志
        if (reply == this.onMatch) {
            // The proxy must be a ThrowableProxy; any other IThrowableProxy implementation would
            // fail this cast.
            ThrowableProxy throwableProxy = (ThrowableProxy) event.getThrowableProxy();
            if (throwableProxy != null) {
                Throwable throwable = throwableProxy.getThrowable();
                for (Class<? extends Throwable> ignoredException : ignoredExceptions) {
                    if (ignoredException.isInstance(throwable)) {
                        // DENY replaces onMatch, so a level-matched event carrying one of these
                        // exceptions is dropped by this filter.
                        return FilterReply.DENY;
                    }                    
                }
            }
        }

        return reply;
    }
}
