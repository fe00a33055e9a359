/*
 * Returns the job lock bean that matches the configured database type. All three lock beans are
 * optional injections, so getLock returns null when the matching bean is absent, and it throws
 * UnsupportedDbException for any other type.
 */
package com.renvevex.ims.fa.web.cluster.util;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.DatabaseDistributedLock;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class JobLockMangerHelper {

    @Autowired
    private ConfigHelper configHelper;
    /**
     * With required = false, startup does not fail when no bean has this qualifier; the field is
     * left null instead.
     */
    @Autowired(required = false)
    @Qualifier("postgreSqlJobDistributedLock")
    private DatabaseDistributedLock postgreSqlJobDistributedLock;
    @Autowired(required = false)
    @Qualifier("oracleJobDistributedLock")
    private DatabaseDistributedLock oracleJobDistributedLock;
    @Autowired(required = false)
    @Qualifier("dmJobDistributedLock")
    private DatabaseDistributedLock dmJobDistributedLock;

    /**
     * Reads the database type again in each branch: PostgreSQL, Oracle and DM map to their
     * qualified beans, and any other type throws.
     */
    public DatabaseDistributedLock getLock() {
        DatabaseDistributedLock distributedLock = null;
        if (DatabaseType.POSTGRESQL == configHelper.getDatabaseType()) {
            return postgreSqlJobDistributedLock;
        } else if (DatabaseType.ORACLE == configHelper.getDatabaseType()) {
            return oracleJobDistributedLock;
        } else if (DatabaseType.DM == configHelper.getDatabaseType()) {
            return dmJobDistributedLock;
        } else {
            throw new UnsupportedDbException(configHelper.getDatabaseType());
        }
    }

}
