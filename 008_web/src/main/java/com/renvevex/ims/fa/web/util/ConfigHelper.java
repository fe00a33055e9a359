/*
 * Read-only access to node and deployment settings, such as database and JDBC connection details,
 * server port and SSL, cluster node identity and job start, and system thread pool sizing.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

public interface ConfigHelper {
    /**
    密钥
     */
    String SECRET_KEY="<SECRET_KEY>";

    DatabaseType getDatabaseType();

    int getServerPort();

    String getNodeName();

    String getNodeIp();

    String getNodeDesc();

    int getSystemThreadCorePoolSize();

    int getSystemThreadMaximumPoolSize();

    int getSystemThreadQueueSize();

    String getSystemThreadNamePrefix();

    String getCloundLabelUrl();

    boolean isClustered();

    boolean isAutoStartJob();

    String getAppClassName();

    String getServletContextPath();

    String getMasterJdbcUrl();

    String getQueryJdbcUrl();

    boolean isSslEnabled();

    String getServices();
}
