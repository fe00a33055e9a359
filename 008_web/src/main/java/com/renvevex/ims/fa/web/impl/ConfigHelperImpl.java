/*
 * Reads server, node, thread-pool, datasource and SSL settings from Spring properties, with
 * defaults given in each @Value, and exposes them through ConfigHelper. Most getters return the
 * injected value as is. The thread-pool getters bound their values, and several string getters
 * substitute an empty string or a fallback for missing values.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * 配置helper实现类
 */
public class ConfigHelperImpl implements ConfigHelper {
    /**
     * 最大线程数
     */
    private static final int MAX_THREAD_SIZE = 256;

    /**
     * 最小线程数
     */
    private static final int MIN_THREAD_SIZE = 3;

    /**
     * Used only when the namePrefix property is set blank. The property default itself is
     * "system-thread-", which has a trailing dash.
     */
    private static final String SYSTEM_THREAD_NAME_PREFIX = "system-thread";

    /**
     * Spring converts the property text into the DatabaseType enum; it defaults to POSTGRESQL.
     */
    @Value("${server.databaseType:POSTGRESQL}")
    private DatabaseType databaseType;

    @Value("${server.port:9800}")
    private int serverPort;

    @Value("${server.servlet.context-path:}")
    private String servletContextPath;

    @Value("${node.name:}")
    private String nodeName;

    @Value("${node.desc:}")
    private String nodeDesc;

    @Value("${node.ip:}")
    private String nodeIp;

    @Value("${system.thread.pool.corePoolSize:30}")
    private int corePoolSize;

    @Value("${system.thread.pool.maximumPoolSize:30}")
    private int maximumPoolSize;

    @Value("${system.thread.pool.queueSize:128}")
    private int queueSize;

    @Value("${system.thread.pool.namePrefix:system-thread-}")
    private String namePrefix;

    @Value("${other.cloundLabelUrl:}")
    private String cloundLabelUrl;

    @Value("${system.clustered:false}")
    private boolean clustered;

    /**
     * An int, not a boolean. Any nonzero value enables auto start, and the default 1 does.
     */
    @Value("${system.autoStartJob:1}")
    private int autoStartJob;

    @Value("${system.services:}")
    private String services;

    @Value("${app.classname:}")
    private String appClassName;

    @Value("${spring.datasource.master.jdbc-url:}")
    private String masterJdbcUrl;
    @Value("${spring.datasource.query.jdbc-url:}")
    private String queryJdbcUrl;

    /**
     * Not returned directly; isSslEnabled also requires a key store.
     */
    @Value("${server.ssl.enabled:false}")
    private boolean sslEnabled;
    @Value("${server.ssl.key-store:}")
    private String sslKeyStore;

    @Override
    public DatabaseType getDatabaseType() {
        return this.databaseType;
    }

    @Override
    public int getServerPort() {
        return this.serverPort;
    }

    @Override
    public String getNodeName() {
        return this.nodeName;
    }

    @Override
    public String getNodeIp() {
        return this.nodeIp;
    }

    @Override
    public String getNodeDesc() {
        return (this.nodeDesc != null) ? this.nodeDesc : "";
    }

    @Override
    public int getSystemThreadCorePoolSize() {
        // Bounded to 3..256. For example, 1 becomes 3, 500 becomes 256 and 30 stays 30.
        if (this.corePoolSize < MIN_THREAD_SIZE) {
            return MIN_THREAD_SIZE;
        }
        if (this.corePoolSize > MAX_THREAD_SIZE) {
            return MAX_THREAD_SIZE;
        }
        return corePoolSize;
    }

    @Override
    public int getSystemThreadMaximumPoolSize() {
        // Uses the same 3..256 bounds, applied to this value on its own without regard to the core
        // size.
        if (this.maximumPoolSize < MIN_THREAD_SIZE) {
            return MIN_THREAD_SIZE;
        }
        if (this.maximumPoolSize > MAX_THREAD_SIZE) {
            return MAX_THREAD_SIZE;
        }
        return this.maximumPoolSize;
    }

    @Override
    public int getSystemThreadQueueSize() {
        // Zero or negative sizes become 1, so the queue always has room for at least one task.
        return this.queueSize >= 1 ? this.queueSize : 1;
    }

    @Override
    public String getSystemThreadNamePrefix() {
        return StringUtils.isNotEmpty(this.namePrefix) ? this.namePrefix : SYSTEM_THREAD_NAME_PREFIX;
    }

    @Override
    public String getCloundLabelUrl() {
        return this.cloundLabelUrl != null ? this.cloundLabelUrl : "";
    }

    @Override
    public boolean isClustered() {
        return this.clustered;
    }

    @Override
    public boolean isAutoStartJob() {
        // 0 gives false; any other value gives true.
        return this.autoStartJob != 0;
    }

    @Override
    public String getAppClassName() {
        return this.appClassName;
    }

    @Override
    public String getServletContextPath() {
        return servletContextPath;
    }

    @Override
    public String getMasterJdbcUrl() {
        return masterJdbcUrl;
    }

    @Override
    public String getQueryJdbcUrl() {
        return queryJdbcUrl;
    }

    @Override
    public boolean isSslEnabled() {
        // Both parts are needed: the enabled flag set to true with a blank key-store path still
        // gives false.
        return this.sslEnabled && StringUtils.isNotEmpty(this.sslKeyStore);
    }

    @Override
    public String getServices() {
        return this.services != null ? this.services : "";
    }
}
