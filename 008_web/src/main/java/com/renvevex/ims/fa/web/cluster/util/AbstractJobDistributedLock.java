/*
 * Base for job locks that run on the master data source; database-specific subclasses supply the
 * lock and unlock statements, and this class adds a probe query.
 */
package com.renvevex.ims.fa.web.cluster.util;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.AbstractDatabaseDistributedLock;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractJobDistributedLock extends AbstractDatabaseDistributedLock  {

    @Autowired
    private ConfigHelper configHelper;

    @Autowired
    @Qualifier("masterDataSource")
    private DataSource dataSource;


    /**
     * Every subclass's lock runs against the data source qualified as masterDataSource.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Oracle needs the dual table for a probe query, while DM and all other types use plain select
     * 1.
     */
    public String getAvailableCommand() {
        if (DatabaseType.ORACLE == configHelper.getDatabaseType()) {
            return "select 1 from dual";
        } else if (DatabaseType.DM == configHelper.getDatabaseType()) {
            return "select 1";
        } else {
            return "select 1";
        }
    }


}
