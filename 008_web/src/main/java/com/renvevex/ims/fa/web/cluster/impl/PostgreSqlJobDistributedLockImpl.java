/*
 * Supplies PostgreSQL advisory-lock statements for the inherited database lock, with lock and
 * unlock both keyed by ID.
 */
package com.renvevex.ims.fa.web.cluster.impl;

import com.renvevex.ims.fa.web.cluster.util.AbstractJobDistributedLock;

public class PostgreSqlJobDistributedLockImpl extends AbstractJobDistributedLock {

    /**
     * Lock and unlock must use this same key, or the held advisory lock is not released.
     */
    public static final String ID = "2000";

    public String getLockCommand() {
        return "select pg_advisory_lock(" + ID + ")";
    }

    public String getUnLockCommand() {
        return "select pg_advisory_unlock(" + ID + ")";
    }

}
