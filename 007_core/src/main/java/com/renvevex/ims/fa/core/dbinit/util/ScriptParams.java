/*
 * Row of column values for a generated script, tagged with a ScriptType. setScriptType also stamps
 * the audit columns, and loaderDelayParams resolves deferred values.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.Date;

public class ScriptParams extends DataRowImpl {
    private static final long serialVersionUID = 1;

    /**
     * The DDL default is set without going through the setter, so the no-arg constructor stamps no
     * audit columns.
     */
    private ScriptType       scriptType = ScriptType.DDL;

    public ScriptParams() {

    }

    public ScriptParams(final ScriptType scriptType) {
        setScriptType(scriptType);
    }

    public ScriptType getScriptType() {
        return scriptType;
    }

    public void setScriptType(final ScriptType scriptType) {
        this.scriptType = scriptType;

        // One timestamp is shared by the created and updated dates, so the two always match.
        final Date currentTime = CoreUtils.truncateMillisecond(CoreUtils.getLocalDateTime());

        // INSERT and INSERT_OR_UPDATE set all four audit columns to admin and the current time.
        // UPDATE sets only the updated pair. DELETE and DDL leave any earlier values in place.
        if (scriptType == ScriptType.INSERT ||
            scriptType == ScriptType.INSERT_OR_UPDATE) {
            setString(DbConstants.CREATED_BY, "admin");
            setDate(DbConstants.CREATED_DATE, currentTime);

            setString(DbConstants.UPDATED_BY, "admin");
            setDate(DbConstants.UPDATED_DATE, currentTime);
        } else if (scriptType == ScriptType.UPDATE) {
            setString(DbConstants.UPDATED_BY, "admin");
            setDate(DbConstants.UPDATED_DATE, currentTime);
        }
    }

    public void loaderDelayParams() {
        for (final String columnCode : keySet()) {
            final Object value = get(columnCode);

            // available() is not consulted, so every DelayLoader value is replaced by its getData
            // result.
            if (value != null && value instanceof DelayLoader) {
                final DelayLoader delayLoader = (DelayLoader) value;
                setObject(columnCode, delayLoader.getData());
            }
        }
    }
}
