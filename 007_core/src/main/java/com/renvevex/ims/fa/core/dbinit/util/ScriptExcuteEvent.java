/*
 * Immutable record of one script run, delivered to a ScriptExcuteCallback through its action
 * method. It holds the metadata object, the script, any throwable, and the start and end times.
 * Every field is set once in the constructor and only read afterwards.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import java.util.Date;

public class ScriptExcuteEvent {

    private final BaseDbMetaDataObject dbMetaObject;
    private final ScriptObject          script;
    /**
     * Stores whatever throwable the constructor receives. No null check is done.
     */
    private final Throwable             exception;
    private final Date                  startTime;
    private final Date                  endTime;

    public ScriptExcuteEvent(final BaseDbMetaDataObject dbMetaObject,
                             final ScriptObject script,
                             final Throwable exception,
                             final Date startTime,
                             final Date endTime) {
        this.dbMetaObject = dbMetaObject;
        this.script = script;
        this.exception = exception;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public BaseDbMetaDataObject getDbMetaObject() {
        return dbMetaObject;
    }

    public ScriptObject getScript() {
        return script;
    }

    public Throwable getException() {
        return exception;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
