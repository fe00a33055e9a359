/*
 * Builds SQL text for each supported database by wrapping a base query as a subquery aliased xx
 * and appending where, order and paging clauses. The public methods only dispatch on DatabaseType.
 * PostgreSQL gets limit/offset syntax, Oracle and DM share the offset ... fetch next form, and any
 * other type raises UnsupportedDbException. The SelectParams builders also add where conditions
 * and a metadata-only mode. The PageConfig builders handle only ordering and paging. Row-count
 * builders share the where conditions of the select builders but never page, so their count covers
 * every page.
 */
package com.renvevex.ims.fa.web.dao.impl;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.web.dao.util.SqlConvertHelper;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class SqlConvertHelperImpl implements SqlConvertHelper {
    @Override
    public String getSelectSql(final DatabaseType databaseType, final String baseSql, final PageConfig pageConfig) {
        // PostgreSQL goes to the limit/offset builder and Oracle and DM to the shared offset/fetch
        // builder; any other type throws before any text is built.
        if (DatabaseType.POSTGRESQL == databaseType) {
            return getPostgreSqlSelectSql(databaseType, baseSql, pageConfig);
        } else if (DatabaseType.ORACLE == databaseType || DatabaseType.DM == databaseType) {
            return getOracleSelectSql(databaseType, baseSql, pageConfig);
        } else {
            throw new UnsupportedDbException(databaseType);
        }
    }

    @Override
    public String getRowCountSql(final DatabaseType databaseType, final String baseSql, final PageConfig pageConfig) {
        if (DatabaseType.POSTGRESQL == databaseType) {
            return getPostgreSqlRowCountSql(databaseType, baseSql, pageConfig);
        } else if (DatabaseType.ORACLE == databaseType || DatabaseType.DM == databaseType) {
            return getOracleRowCountSql(databaseType, baseSql, pageConfig);
        } else {
            throw new UnsupportedDbException(databaseType);
        }
    }

    @Override
    public String getSelectSql(final DatabaseType databaseType, final String baseSql, final SelectParams selectParams,
            final Collection<ConditionMapDto> conditionMapList) {
        if (DatabaseType.POSTGRESQL == databaseType) {
            return getPostgreSqlSelectSql(databaseType, baseSql, selectParams, conditionMapList);
        } else if (DatabaseType.ORACLE == databaseType || DatabaseType.DM == databaseType) {
            return getOracleSelectSql(databaseType, baseSql, selectParams, conditionMapList);
        } else {
            throw new UnsupportedDbException(databaseType);
        }
    }

    @Override
    public String getSelectSql(final DatabaseType databaseType, final String baseSql, final SelectParams selectParams) {
        // Passes a null condition-map collection to the four-argument version.
        return getSelectSql(databaseType, baseSql, selectParams, null);
    }

    @Override
    public String getRowCountSql(final DatabaseType databaseType, final String baseSql, final SelectParams selectParams,
            final Collection<ConditionMapDto> conditionMapList) {
        if (DatabaseType.POSTGRESQL == databaseType) {
            return getPostgreSqlRowCountSql(databaseType, baseSql, selectParams, conditionMapList);
        } else if (DatabaseType.ORACLE == databaseType || DatabaseType.DM == databaseType) {
            return getOracleRowCountSql(databaseType, baseSql, selectParams, conditionMapList);
        } else {
            throw new UnsupportedDbException(databaseType);
        }
    }

    @Override
    public String getRowCountSql(final DatabaseType databaseType, final String baseSql,
            final SelectParams selectParams) {
        return getRowCountSql(databaseType, baseSql, selectParams, null);
    }

    @Override
    public String getHasDataSql(final DatabaseType databaseType, final String sql) {
        if (DatabaseType.POSTGRESQL == databaseType) {
            // Selecting a constant from at most one row of the wrapped query tells whether it
            // returns anything without carrying its columns.
            return "select 0 as f from (\n" + sql + "\n) xx\n" + "limit 1";
        } else if (DatabaseType.ORACLE == databaseType || DatabaseType.DM == databaseType) {
            return "select 0 as f from (\n" + sql + "\n) xx\n" + "fetch next 1 rows only";
        } else {
            throw new UnsupportedDbException(databaseType);
        }
    }

    @Override
    public String getSelectOneSql(final DatabaseType databaseType, final String sql) {
        if (DatabaseType.POSTGRESQL == databaseType) {
            // Same wrapping as getSelectTopSql with a count of 1, returning every column of the
            // first row.
            return "select xx.* from (\n" + sql + "\n) xx\n" + "limit 1";
        } else if (DatabaseType.ORACLE == databaseType || DatabaseType.DM == databaseType) {
            return "select xx.* from (\n" + sql + "\n) xx\n" + "fetch next 1 rows only";
        } else {
            throw new UnsupportedDbException(databaseType);
        }
    }

    @Override
    public String getSelectTopSql(DatabaseType databaseType, String sql, int count) {
        if (DatabaseType.POSTGRESQL == databaseType) {
            // count is printed as given, so 10 yields "limit 10" here and "fetch next 10 rows
            // only" for Oracle and DM.
            return "select xx.* from (\n" + sql + "\n) xx\n" + "limit " + Integer.toString(count);
        } else if (DatabaseType.ORACLE == databaseType || DatabaseType.DM == databaseType) {
            return "select xx.* from (\n" + sql + "\n) xx\n" + "fetch next " + Integer.toString(count) + " rows only";
        } else {
            throw new UnsupportedDbException(databaseType);
        }
    }

    @Override
    public String getSubSelectSql(final DatabaseType databaseType, final String sql, final String orderBy,
            final int count) {
        // An empty or null orderBy becomes an empty string, which leaves only a blank line between
        // the alias and the row limit.
        String ordBy = StringUtils.isNotEmpty(orderBy) ? "order by " + orderBy : "";

        if (DatabaseType.POSTGRESQL == databaseType) {
            return "select xx.* from (\n" + sql + "\n) xx\n" + ordBy + "\nlimit " + Integer.toString(count);
        } else if (DatabaseType.ORACLE == databaseType || DatabaseType.DM == databaseType) {
            return "select xx.* from (\n" + sql + "\n) xx\n" + ordBy + "\nfetch next " + Integer.toString(count)
                    + " rows only";
        } else {
            throw new UnsupportedDbException(databaseType);
        }
    }

    private String getPostgreSqlSelectSql(final DatabaseType databaseType, final String baseSql,
            final SelectParams selectParams, final Collection<ConditionMapDto> conditionMapList) {
        // ---获取元数据并返回
        if ("metadata".equals(selectParams.getSelectModel())) {
            // 只获取元数据的sql
            return "select xx.* from (\n" + baseSql + "\n) xx\n" + "where (1=2)";
        }

        int queryPageSize = selectParams.getPageSize();

        // 不统计总数时多查出一行
        if (selectParams.getPageSize() > 0 && "n".equals(selectParams.getIncludeTotal())) {
            queryPageSize += 1;
        }

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select xx.* from (\n" + baseSql + "\n) xx");

        // 输出where子句
        if (StringUtils.isNotEmpty(selectParams.whereSql(databaseType, conditionMapList))) {
            // whereSql is called once to test for emptiness and again to append, and because it
            // follows ") xx" the conditions apply to the subquery's columns.
            sBuilder.append("\nwhere " + selectParams.whereSql(databaseType, conditionMapList));
        }
        // 输出排序
        if (StringUtils.isNotEmpty(selectParams.getOrderBy())) {
            sBuilder.append("\norder by " + selectParams.getOrderBy());
        }
        // 输出翻页
        // ---返回多少条
        if (selectParams.getPageSize() > 0) {
            // The limit uses queryPageSize, which may include the extra row, while the offset
            // below uses the plain page size; page 3 of 20 with "n" gives "limit 21 offset 40".
            sBuilder.append("\nlimit " + queryPageSize);
        }
        // ---跳过多少条
        if (selectParams.getPageSize() > 0 && selectParams.getPageNo() > 1) {
            // Page numbers of 1 or below add no offset, so the first rows are returned.
            sBuilder.append(" offset " + (selectParams.getPageNo() - 1) * selectParams.getPageSize());
        }

        return sBuilder.toString();
    }

    private String getPostgreSqlSelectSql(final DatabaseType databaseType, final String baseSql,
            final PageConfig pageConfig) {
        // Same paging rules as the SelectParams version, but with no metadata mode and no where
        // conditions.
        int queryPageSize = pageConfig.getPageSize();

        // 不统计总数时多查出一行
        if (pageConfig.getPageSize() > 0 && "n".equals(pageConfig.getIncludeTotal())) {
            queryPageSize += 1;
        }

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select xx.* from (\n" + baseSql + "\n) xx");

        // 输出排序
        if (StringUtils.isNotEmpty(pageConfig.getOrderBy())) {
            sBuilder.append("\norder by " + pageConfig.getOrderBy());
        }
        // 输出翻页
        // ---返回多少条
        if (pageConfig.getPageSize() > 0) {
            sBuilder.append("\nlimit " + queryPageSize);
        }
        // ---跳过多少条
        if (pageConfig.getPageSize() > 0 && pageConfig.getPageNo() > 1) {
            sBuilder.append(" offset " + (pageConfig.getPageNo() - 1) * pageConfig.getPageSize());
        }

        return sBuilder.toString();
    }

    private String getPostgreSqlRowCountSql(final DatabaseType databaseType, final String baseSql,
            final SelectParams selectParams, final Collection<ConditionMapDto> conditionMapList) {
        StringBuilder sBuilder = new StringBuilder();
        // Counts the wrapped query's rows after the same where conditions the select uses, without
        // order or paging.
        sBuilder.append("select count(*) as f1 from (\n" + baseSql + "\n) xx");

        // 输出where子句
        if (StringUtils.isNotEmpty(selectParams.whereSql(databaseType, conditionMapList))) {
            sBuilder.append("\nwhere " + selectParams.whereSql(databaseType, conditionMapList));
        }

        return sBuilder.toString();
    }

    private String getPostgreSqlRowCountSql(final DatabaseType databaseType, final String baseSql,
            final PageConfig pageConfig) {
        StringBuilder sBuilder = new StringBuilder();
        // With no conditions or paging, this counts every row the base SQL returns.
        sBuilder.append("select count(*) as f1 from (\n" + baseSql + "\n) xx");

        return sBuilder.toString();
    }

    private String getOracleSelectSql(final DatabaseType databaseType, final String baseSql,
            final SelectParams selectParams, final Collection<ConditionMapDto> conditionMapList) {
        // ---获取元数据并返回
        if ("metadata".equals(selectParams.getSelectModel())) {
            // 只获取元数据的sql
            return "select xx.* from (\n" + baseSql + "\n) xx\n" + "where (1=2)";
        }

        int queryPageSize = selectParams.getPageSize();

        // 不统计总数时多查出一行
        if (selectParams.getPageSize() > 0 && "n".equals(selectParams.getIncludeTotal())) {
            queryPageSize += 1;
        }

        StringBuilder sBuilder = new StringBuilder();
        // Same structure as the PostgreSQL builder; only the paging clauses differ.
        sBuilder.append("select xx.* from (\n" + baseSql + "\n) xx");

        // 输出where子句
        if (StringUtils.isNotEmpty(selectParams.whereSql(databaseType, conditionMapList))) {
            sBuilder.append("\nwhere " + selectParams.whereSql(databaseType, conditionMapList));
        }
        // 输出排序
        if (StringUtils.isNotEmpty(selectParams.getOrderBy())) {
            sBuilder.append("\norder by " + selectParams.getOrderBy());
        }
        // 输出翻页
        // ---跳过多少条
        if (selectParams.getPageSize() > 0 && selectParams.getPageNo() > 1) {
            // In this syntax offset precedes fetch, and the trailing space lets the fetch clause
            // follow on the same line; page 3 of 20 with "n" ends in "offset 40 rows fetch next 21
            // rows only".
            sBuilder.append("\noffset " + (selectParams.getPageNo() - 1) * selectParams.getPageSize() + " rows ");
        }
        // ---返回多少条
        if (selectParams.getPageSize() > 0) {
            if (selectParams.getPageNo() <= 1) {
                // With no offset clause, the fetch would otherwise be appended straight onto ")
                // xx" or the order by text, so a newline separates them.
                sBuilder.append("\n");
            }
            sBuilder.append("fetch next " + queryPageSize + " rows only");
        }

        return sBuilder.toString();
    }

    private String getOracleSelectSql(final DatabaseType databaseType, final String baseSql,
            final PageConfig pageConfig) {
        int queryPageSize = pageConfig.getPageSize();

        // 不统计总数时多查出一行
        if (pageConfig.getPageSize() > 0 && "n".equals(pageConfig.getIncludeTotal())) {
            queryPageSize += 1;
        }

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select xx.* from (\n" + baseSql + "\n) xx");

        // 输出排序
        if (StringUtils.isNotEmpty(pageConfig.getOrderBy())) {
            sBuilder.append("\norder by " + pageConfig.getOrderBy());
        }
        // 输出翻页
        // ---跳过多少条
        if (pageConfig.getPageSize() > 0 && pageConfig.getPageNo() > 1) {
            // Same ordering and spacing rules as the SelectParams version: offset first, then
            // fetch on the same line.
            sBuilder.append("\noffset " + (pageConfig.getPageNo() - 1) * pageConfig.getPageSize() + " rows ");
        }
        // ---返回多少条
        if (pageConfig.getPageSize() > 0) {
            if (pageConfig.getPageNo() <= 1) {
                sBuilder.append("\n");
            }
            sBuilder.append("fetch next " + queryPageSize + " rows only");
        }

        return sBuilder.toString();
    }

    private String getOracleRowCountSql(final DatabaseType databaseType, final String baseSql,
            final SelectParams selectParams, final Collection<ConditionMapDto> conditionMapList) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select count(*) as f1 from (\n" + baseSql + "\n) xx");

        // 输出where子句
        if (StringUtils.isNotEmpty(selectParams.whereSql(databaseType, conditionMapList))) {
            sBuilder.append("\nwhere " + selectParams.whereSql(databaseType, conditionMapList));
        }

        return sBuilder.toString();
    }

    private String getOracleRowCountSql(final DatabaseType databaseType, final String baseSql,
            final PageConfig pageConfig) {
        StringBuilder sBuilder = new StringBuilder();
        // Counting needs no dialect-specific syntax, so this text matches the PostgreSQL count
        // builder.
        sBuilder.append("select count(*) as f1 from (\n" + baseSql + "\n) xx");

        return sBuilder.toString();
    }
}
