/*
 * Receives a ScriptExcuteEvent describing one script run.
 */
package com.renvevex.ims.fa.core.dbinit.util;

@FunctionalInterface
public interface ScriptExcuteCallback {
    void action(final ScriptExcuteEvent event);
}
