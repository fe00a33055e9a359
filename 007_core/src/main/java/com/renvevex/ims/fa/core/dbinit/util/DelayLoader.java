/*
 * Deferred value that ScriptParams.loaderDelayParams replaces with getData's result. available
 * defaults to true.
 */
package com.renvevex.ims.fa.core.dbinit.util;

public interface DelayLoader {
    Object getData();
    default boolean available() { return true;}
}
