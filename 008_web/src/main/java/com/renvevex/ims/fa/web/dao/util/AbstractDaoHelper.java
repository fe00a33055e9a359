/*
 * Runs read-only queries through a NamedParameterJdbcTemplate and a DatabaseType that subclasses
 * supply, first rewriting the SQL with SqlConvertHelper into an existence check, a single-row
 * query or a top-N query. Every query method follows the same order: rewrite the SQL, log it in
 * web mode, take a start time, run it with a ResultSetExtractor, then report success ("s") or
 * failure ("e" plus the stack message) to SqlTrackerHelper. On failure it rethrows the exception.
 * DataRow overloads convert to a map and delegate to the Map versions. The helper fields are
 * injected by Spring, and the tracker is injected lazily.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.RunModeUtils;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.SqlTrackerHelper;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 抽象 Dao 助手类（只支持 SELECT）
 *
 */
public abstract class AbstractDaoHelper
{
    /**
     * 日志对象
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    /**
     * 参数转换助手
     */
    @Autowired
    protected ConvertHelper convertHelper;
    
    /**
     * 消息助手
     */
    @Autowired
    protected MessageHelper messageHelper;
    
    /**
     * 获取命名 JdbcTemplate
     * 
     * @return 命名 JdbcTemplate
     */
    protected abstract NamedParameterJdbcTemplate getNamedJdbcTemplate();
    
    /**
     * SQL 转换助手
     */
    @Autowired
    protected SqlConvertHelper sqlConvertHelper;
    
    /**
     * 获取数据库类型
     * 
     * @return 数据库类型
     */
    protected abstract DatabaseType getDatabaseType();
    
    /**
     * 参数获取助手
     */
    @Autowired
    protected ParamHelper paramHelper;
    
    /**
     * JDBC ResultSet 助手类
     */
    @Autowired
    protected JdbcResultSetHelper jdbcResultSetHelper;
    
    /**
     * SQL 跟踪助手
     */
    @Autowired
    @Lazy
    protected SqlTrackerHelper sqlTrackerHelper;
    
    /**
     * 检查记录存在
     * 
     * @param sql
     *            SQL
     * @return 记录存在为 true，否则为 false
     */
    public Boolean hasData(final String sql)
    {
        // SQL
        String newSql = sqlConvertHelper.getHasDataSql(getDatabaseType(), sql);
        // The rewritten SQL is logged only in web mode, so other run modes still run and track the
        // query without logging it.
        if (RunModeUtils.isWebMode())
        {
            logger.info(newSql);
        }
        boolean result = false;
        // The start time is taken after the rewrite and logging, so only the query and the
        // result-set extraction fall between it and the tracker call.
        Date beginTime = new Date();
        try
        {
            // The extractor advances the cursor once and returns whether that move found a row, so
            // one row is enough for true and an empty result gives false.
            result = getNamedJdbcTemplate().query(newSql, (ResultSetExtractor<Boolean>) resultSet -> resultSet.next());
            // Success is tracked only after the query returns normally. The parameter map is null
            // because this overload has no parameters.
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "s", null, "", CoreUtils.formatMethodName("AbstractDaoHelper", "hasData"));
        }
        catch (Exception ex)
        {
            // The failure is tracked with the stack message. The same exception is then rethrown,
            // so callers see exactly what the template threw.
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "e", null, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractDaoHelper", "hasData"));
            throw ex;
        }
        return result;
    }
    
    /**
     * 检查记录存在
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 记录存在为 true，否则为 false
     */
    public Boolean hasData(final String sql, final Map<String, ?> params)
    {
        // SQL
        String newSql = sqlConvertHelper.getHasDataSql(getDatabaseType(), sql);
        if (RunModeUtils.isWebMode())
        {
            logger.info(newSql);
        }
        boolean result = false;
        Date beginTime = new Date();
        try
        {
            // Named parameters in the rewritten SQL are bound from the map keys by the template.
            result = getNamedJdbcTemplate().query(newSql, params, (ResultSetExtractor<Boolean>) resultSet -> resultSet.next());
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "s", params, "", CoreUtils.formatMethodName("AbstractDaoHelper", "hasData"));
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "e", params, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractDaoHelper", "hasData"));
            throw ex;
        }
        return result;
    }
    
    /**
     * 检查记录存在
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 记录存在为 true，否则为 false
     */
    public Boolean hasData(final String sql, final DataRow params)
    {
        // A null params fails here with a NullPointerException before any SQL is rewritten or
        // tracked.
        return hasData(sql, params.asMap());
    }
    
    /**
     * 检查记录存在（DataRowImpl 参数按 DataRow 处理）
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 记录存在为 true，否则为 false
     */
    public Boolean hasData(final String sql, final DataRowImpl params)
    {
        // The cast is required: without it the call resolves to this same DataRowImpl overload and
        // recurses until the stack overflows.
        return hasData(sql, (DataRow) params);
    }
    
    /**
     * 根据 SQL 获取数据
     * 
     * @param sql
     *            SQL
     * @return 数据表
     */
    public DataTable select(final String sql)
    {
        // 最大记录数
        int maxCount = paramHelper.getInt("query_max_record_count");
        // SQL
        String newSql = sqlConvertHelper.getSelectTopSql(getDatabaseType(), sql, maxCount + 1);
        // One row more than query_max_record_count is requested, so the extra row can be seen by
        // the limit check. For example, a limit of 1000 produces a top-1001 query.
        if (RunModeUtils.isWebMode())
        {
            logger.info(newSql);
        }
        DataTable result = null;
        Date beginTime = new Date();
        try
        {
            // The DataTable is created inside the extractor, so each call fills a fresh table
            // while the result set is still open.
            result = getNamedJdbcTemplate().query(newSql, resultSet -> {
                // 数据表
                DataTable dataTable = new DataTable();
                // 转换为数据表，并检测是否超过限制
                jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet, dataTable, maxCount);
                return dataTable;
            });
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "s", null, "", CoreUtils.formatMethodName("AbstractDaoHelper", "select"));
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "e", null, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractDaoHelper", "select"));
            // Rethrowing here means result is never null at the totalSize step below.
            throw ex;
        }
        // 总数
        result.setTotalSize(result.size());
        // totalSize was just set to the number of rows loaded into the table, not to a count of
        // all matching rows in the database.
        return result;
    }
    
    /**
     * 根据 SQL 获取数据
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 数据表
     */
    public DataTable select(final String sql, final Map<String, ?> params)
    {
        // 最大记录数
        int maxCount = paramHelper.getInt("query_max_record_count");
        // SQL
        String newSql = sqlConvertHelper.getSelectTopSql(getDatabaseType(), sql, maxCount + 1);
        if (RunModeUtils.isWebMode())
        {
            logger.info(newSql);
        }
        DataTable result = null;
        Date beginTime = new Date();
        try
        {
            result = getNamedJdbcTemplate().query(newSql, params, resultSet -> {
                // 数据表
                DataTable dataTable = new DataTable();
                // 转换为数据表，并检测是否超过限制
                jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet, dataTable, maxCount);
                return dataTable;
            });
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "s", params, "", CoreUtils.formatMethodName("AbstractDaoHelper", "select"));
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "e", params, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractDaoHelper", "select"));
            throw ex;
        }
        // 总数
        result.setTotalSize(result.size());
        return result;
    }
    
    /**
     * 根据 SQL 获取数据
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 数据表
     */
    public DataTable select(final String sql, final DataRow params)
    {
        // The DataRow is turned into a map and handled by the Map overload, so the limit and
        // tracking rules are the same.
        return this.select(sql, params.asMap());
    }
    
    /**
     * 根据 SQL 获取数据（DataRowImpl 参数按 DataRow 处理）
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 数据表
     */
    public DataTable select(final String sql, final DataRowImpl params)
    {
        // The cast picks the DataRow overload. Without it, this method would call itself
        // endlessly.
        return this.select(sql, (DataRow) params);
    }
    
    /**
     * 根据 SQL 获取一行数据
     * 
     * @param sql
     *            SQL
     * @return 数据行
     */
    public DataRow selectOne(final String sql)
    {
        // SQL
        String newSql = sqlConvertHelper.getSelectOneSql(getDatabaseType(), sql);
        // The single-row rewrite depends on the database type. Unlike select, no record limit or
        // extra row is involved.
        if (RunModeUtils.isWebMode())
        {
            logger.info(newSql);
        }
        DataRow result = null;
        Date beginTime = new Date();
        try
        {
            // The row returned by toDataRow is handed back as is. Nothing here checks for an empty
            // result or for extra rows.
            result = getNamedJdbcTemplate().query(newSql, resultSet -> {
                // 转换为数据行
                return jdbcResultSetHelper.toDataRow(resultSet);
            });
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "s", null, "", CoreUtils.formatMethodName("AbstractDaoHelper", "selectOne"));
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "e", null, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractDaoHelper", "selectOne"));
            throw ex;
        }
        return result;
    }
    
    /**
     * 根据 SQL 获取一行数据
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 数据行
     */
    public DataRow selectOne(final String sql, final Map<String, ?> params)
    {
        // SQL
        String newSql = sqlConvertHelper.getSelectOneSql(getDatabaseType(), sql);
        if (RunModeUtils.isWebMode())
        {
            logger.info(newSql);
        }
        DataRow result = null;
        Date beginTime = new Date();
        try
        {
            result = getNamedJdbcTemplate().query(newSql, params, resultSet -> {
                // 转换为数据行
                return jdbcResultSetHelper.toDataRow(resultSet);
            });
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "s", params, "", CoreUtils.formatMethodName("AbstractDaoHelper", "selectOne"));
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "e", params, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractDaoHelper", "selectOne"));
            throw ex;
        }
        return result;
    }
    
    /**
     * 根据 SQL 获取一行数据
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 数据行
     */
    public DataRow selectOne(final String sql, final DataRow params)
    {
        return this.selectOne(sql, params.asMap());
    }
    
    /**
     * 根据 SQL 获取一行数据（DataRowImpl 参数按 DataRow 处理）
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 数据行
     */
    public DataRow selectOne(final String sql, final DataRowImpl params)
    {
        return this.selectOne(sql, (DataRow) params);
    }
    
    /**
     * 根据 SQL 获取数据
     * 
     * @param sql
     *            SQL
     * @param count
     *            记录条数
     * @return 数据表
     */
    public DataTable selectTop(final String sql, final int count)
    {
        // SQL
        String newSql = sqlConvertHelper.getSelectTopSql(getDatabaseType(), sql, count);
        // The caller's count serves as both the SQL row limit and the cap for toDataTable.
        // query_max_record_count is not consulted, no extra row is requested and no limit check
        // runs.
        if (RunModeUtils.isWebMode())
        {
            logger.info(newSql);
        }
        DataTable result = null;
        Date beginTime = new Date();
        try
        {
            // Unlike select, this uses toDataTable without a limit check, so reaching count rows
            // is not reported as exceeding anything.
            result = getNamedJdbcTemplate().query(newSql, resultSet -> {
                // 数据表
                DataTable dataTable = new DataTable();
                // 转换为数据表
                jdbcResultSetHelper.toDataTable(resultSet, dataTable, count);
                return dataTable;
            });
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "s", null, "", CoreUtils.formatMethodName("AbstractDaoHelper", "selectTop"));
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "e", null, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractDaoHelper", "selectTop"));
            throw ex;
        }
        // 总数
        result.setTotalSize(result.size());
        return result;
    }
    
    /**
     * 根据 SQL 获取数据
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @param count
     *            记录条数
     * @return 数据表
     */
    public DataTable selectTop(final String sql, final Map<String, ?> params, final int count)
    {
        // SQL
        String newSql = sqlConvertHelper.getSelectTopSql(getDatabaseType(), sql, count);
        if (RunModeUtils.isWebMode())
        {
            logger.info(newSql);
        }
        DataTable result = null;
        Date beginTime = new Date();
        try
        {
            result = getNamedJdbcTemplate().query(newSql, params, resultSet -> {
                // 数据表
                DataTable dataTable = new DataTable();
                // 转换为数据表
                jdbcResultSetHelper.toDataTable(resultSet, dataTable, count);
                return dataTable;
            });
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "s", params, "", CoreUtils.formatMethodName("AbstractDaoHelper", "selectTop"));
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, newSql, "execute", "e", params, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractDaoHelper", "selectTop"));
            throw ex;
        }
        // 总数
        result.setTotalSize(result.size());
        return result;
    }
    
    /**
     * 根据 SQL 获取数据
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @param count
     *            记录条数
     * @return 数据表
     */
    public DataTable selectTop(final String sql, final DataRow params, final int count)
    {
        // The DataRow is turned into a map and the Map overload does the work, with the same count
        // for SQL and table.
        return this.selectTop(sql, params.asMap(), count);
    }
}
