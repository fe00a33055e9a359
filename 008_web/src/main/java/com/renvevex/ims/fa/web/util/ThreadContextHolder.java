/*
 * Keeps per-thread ThreadContextAttributes in two slots: a plain ThreadLocal, and an
 * InheritableThreadLocal that threads created later copy from their parent. setThreadAttributes
 * fills one slot and clears the other, so after it runs at most one slot holds a value.
 * getAttributes prefers the plain slot and falls back to the inheritable one, which may hold a
 * value inherited from a parent thread.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.ThreadContextAttributes;

public class ThreadContextHolder {

    private static final ThreadLocal<ThreadContextAttributes> THREADATTRIBUTESHOLDER =
            new ThreadLocal<>();
    private static final ThreadLocal<ThreadContextAttributes>
            INHERITABLETHREADATTRIBUTESHOLDER = new InheritableThreadLocal<>();

    public static void resetAttributes() {
        THREADATTRIBUTESHOLDER.remove();
        INHERITABLETHREADATTRIBUTESHOLDER.remove();
    }

    public static void setThreadAttributes(final ThreadContextAttributes attributes) {
        setThreadAttributes(attributes, false);
    }

    public static void setThreadAttributes(final ThreadContextAttributes attributes,
                                           final boolean inheritable) {
        // Passing null clears both slots rather than storing null.
        if (attributes == null) {
            resetAttributes();
        } else if (inheritable) {
            // The plain slot is cleared here; otherwise getAttributes would keep returning its
            // older value ahead of the new inheritable one.
            INHERITABLETHREADATTRIBUTESHOLDER.remove();
            INHERITABLETHREADATTRIBUTESHOLDER.set(attributes);
            THREADATTRIBUTESHOLDER.remove();
        } else {
            THREADATTRIBUTESHOLDER.remove();
            THREADATTRIBUTESHOLDER.set(attributes);
            INHERITABLETHREADATTRIBUTESHOLDER.remove();
        }
    }

    public static ThreadContextAttributes getAttributes() {
        ThreadContextAttributes attributes = THREADATTRIBUTESHOLDER.get();
        if (attributes == null) {
            attributes = INHERITABLETHREADATTRIBUTESHOLDER.get();
        }
        return attributes;
    }
}
