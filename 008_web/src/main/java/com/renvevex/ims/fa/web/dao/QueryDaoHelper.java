/*
 * Runs paged or unpaged queries for a SelectParams request and returns a DataTable. select copies
 * any fixed parameters into the request's column parameters, expands the SQL text through
 * SqlParserUtils, and has sqlConvertHelper build statements for the current database type. It runs
 * them on the query template, or on the master template when there is no query template. Each run
 * is logged and reported to sqlTrackerHelper as a success or failure. Unpaged requests are capped
 * by the query_max_record_count setting, and paged main-list requests may run a second count
 * statement to fill in total size and page count. getServerDateTime reads the database clock with
 * a statement chosen per database type.
 */
package com.renvevex.ims.fa.web.dao;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.dao.util.AbstractDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 数据库操作类
 */
public class QueryDaoHelper extends AbstractDaoHelper {
    /**
     * Optional injection (required = false) leaves this null when no bean named queryJdbcTemplate
     * exists, and getNamedJdbcTemplate then falls back to maserJdbcTemplate.
     */
    @Autowired(required = false)
    @Qualifier("queryJdbcTemplate")
    private NamedParameterJdbcTemplate queryJdbcTemplate;
    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate maserJdbcTemplate;
    @Autowired
    private ConfigHelper configHelper;
    @Autowired
    private CheckHelper checkHelper;

    @Override
    protected NamedParameterJdbcTemplate getNamedJdbcTemplate() {
        return queryJdbcTemplate != null ? queryJdbcTemplate : maserJdbcTemplate;
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return configHelper.getDatabaseType();
    }

    /**
     * Delegates with null fixed parameters, so only the request's own parameters are bound.
     */
    public DataTable select(final String sql, final SelectParams selectParams) {
        DataRow fixedParams = null;
        return select(sql, selectParams, fixedParams);
    }

    public DataTable select(final String sql, final SelectParams selectParams, final DataRow fixedParams) {
        // 检查查询参数
        checkHelper.checkSelectParams(selectParams);
        // 列条件参数
        DataRow params = selectParams.getParams();

        // 设置传入的固定参数
        if (fixedParams != null) {
            // Each fixed entry is written through setObject after the request's parameters are
            // read, so it is applied on top of them before the SQL is expanded and bound.
            fixedParams.forEach((key, value) -> {
                params.setObject(key, value);
            });
        }

        // 生成可直接执行的Sql
        String fBaseSql = SqlParserUtils.getSql(sql, params);
        // baseSql combines fBaseSql with the condition SQL built for the current database type,
        // while the condition maps below are read from fBaseSql alone.
        String baseSql = SqlParserUtils.getEmSql(fBaseSql, selectParams.getConditionSql(getDatabaseType()));
        Collection<ConditionMapDto> conditionMapList = SqlParserUtils.getConditionMaps(fBaseSql);

        // 在对应的Sql数据库执行
        if (selectParams.getPageSize() == 0) {
            // 不分页的情况
            // 最大行数
            int maxCount = paramHelper.getInt("query_max_record_count");
            // 保存原来的分页参数
            String beforeIncludeTotal = selectParams.getIncludeTotal();
            int beforePageSize = selectParams.getPageSize();
            // sql文本
            String sqlText = "";
            // 多查出一行，用来判断是否超过可返回的最大值
            try {
                // includeTotal "y" stops the converter from adding its own extra row for "n", so
                // the limit is exactly maxCount + 1; with maxCount 500 the statement asks for 501
                // rows, one more than may be returned.
                selectParams.setIncludeTotal("y");
                selectParams.setPageSize(maxCount + 1);
                // 生成可直接执行的查询Sql
                sqlText = sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql, selectParams, conditionMapList);
            } finally {
                // 恢复参数
                selectParams.setIncludeTotal(beforeIncludeTotal);
                // Restored in finally so the caller's SelectParams keeps page size 0 and its
                // original includeTotal even if SQL generation throws.
                selectParams.setPageSize(beforePageSize);
            }

            // log
            logger.info(sqlText);

            // 执行Sql取得返回值
            DataTable result = null;
            // ---执行
            Date beginTime = new Date();
            try {
                // Rows are read inside the extractor with maxCount as the limit, and the bound
                // parameter map is the same one used to expand the SQL.
                result = getNamedJdbcTemplate().query(sqlText, params.asMap(), (ResultSet resultSet) -> {
                    DataTable dataTable = new DataTable();
                    jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet, dataTable, maxCount);
                    return dataTable;
                });
                // 跟踪sql执行
                sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "s", params.asMap(), "",
                        CoreUtils.formatMethodName("QueryDaoHelper", "select"));
            } catch (Exception ex) {
                // 跟踪sql执行
                sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "e", params.asMap(),
                        CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("QueryDaoHelper", "select"));
                // The failure is tracked with the stack text and then rethrown unchanged, so no
                // DataTable is returned.
                throw ex;
            }

            // 设置返回的TotalSize
            result.setTotalSize(result.size());
            // ---return
            return result;
        } else {
            // 生成可直接执行的查询Sql
            String sqlText = sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql, selectParams, conditionMapList);

            // log
            logger.info(sqlText);

            // 执行
            DataTable result = null;
            // ---执行
            Date beginTime = new Date();
            try {
                result = getNamedJdbcTemplate().query(sqlText, params.asMap(), (ResultSet resultSet) -> {
                    DataTable dataTable = new DataTable();
                    // Reading is bounded by the page size, while with includeTotal "n" the
                    // statement fetched one row more, e.g. 21 for a page of 20.
                    jdbcResultSetHelper.toDataTable(resultSet, dataTable, selectParams.getPageSize());
                    return dataTable;
                });
                // 跟踪sql执行
                sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "s", params.asMap(), "",
                        CoreUtils.formatMethodName("QueryDaoHelper", "select"));
            } catch (Exception ex) {
                // 跟踪sql执行
                sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "e", params.asMap(),
                        CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("QueryDaoHelper", "select"));
                throw ex;
            }

            // 设置返回的PageNo，PageSize，TotalSize
            if ("mainlist".equals(selectParams.getSelectModel())) {
                // Page number, size and totals are set only for the "mainlist" select model, and
                // other models get the rows alone.
                result.setPageNo(selectParams.getPageNo());
                result.setPageSize(selectParams.getPageSize());
                // The count statement runs only for a positive page size with includeTotal "y",
                // which also keeps the division below from using a non-positive size.
                if (result.getPageSize() > 0 && "y".equals(selectParams.getIncludeTotal())) {
                    // 生成可直接执行的查询Sql
                    sqlText = sqlConvertHelper.getRowCountSql(getDatabaseType(), baseSql, selectParams, conditionMapList);

                    // log
                    logger.info(sqlText);

                    // 执行
                    long totalSize = 0;
                    // ---执行
                    beginTime = new Date();
                    try {
                        // ---执行
                        totalSize = getNamedJdbcTemplate().queryForObject(sqlText, params.asMap(), long.class);
                        // 跟踪sql执行
                        sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "s", params.asMap(), "",
                                CoreUtils.formatMethodName("QueryDaoHelper", "select"));
                    } catch (Exception ex) {
                        // 跟踪sql执行
                        sqlTrackerHelper.tracker(beginTime, sqlText, "execute", "e", params.asMap(),
                                CoreUtils.throwableToStrackMsg(ex),
                                CoreUtils.formatMethodName("QueryDaoHelper", "select"));
                        throw ex;
                    }
                    result.setTotalSize(totalSize);
                    // Total pages round up, so 45 rows at 20 per page give ceil(2.25) = 3.
                    result.setTotalPage((long) Math.ceil((double) totalSize / result.getPageSize()));
                }
            }

            // ---return
            return result;
        }

    }

    // 获得当前时间
    public Date getServerDateTime() {
        DataRow dataRow = null;

        // PostgreSQL uses clock_timestamp(), while Oracle and DM share the sysdate form, and every
        // branch aliases the value current_date_time, the column read at the end.
        if (DatabaseType.POSTGRESQL == getDatabaseType()) {
            dataRow = selectOne("select clock_timestamp() as current_date_time");
        } else if (DatabaseType.ORACLE == getDatabaseType()) {
            dataRow = selectOne("select sysdate as current_date_time from dual");
        } else if (DatabaseType.DM == getDatabaseType()) {
            dataRow = selectOne("select sysdate as current_date_time from dual");
        } else {
            // Unsupported types throw before any statement runs, so dataRow is never read while
            // still null.
            throw new UnsupportedDbException(getDatabaseType());
        }

        return dataRow.getDate("current_date_time");
    }
}
