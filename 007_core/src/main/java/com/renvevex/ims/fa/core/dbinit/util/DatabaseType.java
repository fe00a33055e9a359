/*
 * Lists the supported database kinds, each with a display label, and maps a text value to one of
 * them. parse compares the value with the constant names, ignoring case, and falls back to
 * POSTGRESQL.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库类型
 */
public enum DatabaseType {
    /** PostgreSQL数据库 */
    POSTGRESQL("PostgreSQL"),

    /** Oracle数据库 */
    ORACLE("Oracle"),

    /** 达梦数据库 */
    DM("dm"),

    /** SqlServer数据库 */
    SQLSERVER("Microsoft SqlServer"),

    /** DB2数据库 */
    DB2("db2"),

    /** Mysql数据库 */
    MYSQL("MySQL");

    /** 数据库类型描述 */
    private final String desc;

    /**
     * 构造函数
     *
     * @param desc 数据库类型描述
     */
    DatabaseType(final String desc) {
        this.desc = desc;
    }

    /**
     * 获取数据库类型描述
     *
     * @return 数据库类型描述
     */
    public String getDesc() {
        return desc;
    }

    /**
     * 匹配数据库类型
     *
     * @param value 名字
     * @return 数据库类型
     */
    public static DatabaseType parse(final String value) {
        if (StringUtils.isNotEmpty(value)) {
            for (int i = 0; i < DatabaseType.values().length; i++) {
                // Matches name(), not desc, so "oracle" gives ORACLE, but "Microsoft SqlServer"
                // matches nothing and falls through to POSTGRESQL.
                if (value.equalsIgnoreCase(DatabaseType.values()[i].name())) {
                    return DatabaseType.values()[i];
                }
            }
        }
        // Null, empty or unmatched input returns POSTGRESQL.
        return DatabaseType.POSTGRESQL;
    }
}
