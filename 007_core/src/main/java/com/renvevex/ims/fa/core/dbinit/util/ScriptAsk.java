/*
 * Decides whether a given Script should be executed.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.dbinit.Script;

@FunctionalInterface
public interface ScriptAsk {
    boolean needExecute(final Script script);

}
