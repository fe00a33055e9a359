/*
 * Runs an object's scripts and reports each run to the given callback.
 */
package com.renvevex.ims.fa.core.dbinit.util;

@FunctionalInterface
public interface ScriptExecutor {

    void execute(
            final BaseDbMetaDataObject dbObject,
            final ScriptObject[] scripts,
            final ScriptExcuteCallback callback);

}
