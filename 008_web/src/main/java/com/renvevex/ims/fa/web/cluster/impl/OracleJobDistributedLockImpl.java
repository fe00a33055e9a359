/*
 * Supplies the Oracle statements for the inherited database lock: a row-locking query on
 * ims_job_locks, with an empty unlock command.
 */
package com.renvevex.ims.fa.web.cluster.impl;

import com.renvevex.ims.fa.web.cluster.util.AbstractJobDistributedLock;

public class OracleJobDistributedLockImpl extends AbstractJobDistributedLock {


    public String getLockCommand() {
        // FOR UPDATE holds row locks on ims_job_locks until the surrounding transaction ends.
        return "select * from ims_job_locks for update";
    }

    public String getUnLockCommand() {
        return "";
    }
}
