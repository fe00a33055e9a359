/*
 * Gives the system policy a new, empty gp002 collection on each call.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.web.util.SystemPolicy;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The type System policy.
 */
public class SystemPolicyImpl implements SystemPolicy {

    @Override
    public Collection<String> getGp002() {
        return new ArrayList<>(16);
    }

}
