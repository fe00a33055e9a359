package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;

/**
 * 抽象通用 Dao 助手类（支持 INSERT、UPDATE 和 DELETE）
 *
 */
public abstract class AbstractGeneralDaoHelper extends AbstractDaoHelper
{
    /**
     * 执行 update delete insert 语句。
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 返回受影响的行数
     */
    public int update(final String sql, final Map<String, ?> params)
    {
        // Unlike the select helpers, write statements are logged in every run mode.
        logger.info(sql);
        int count = 0;
        Date beginTime = new Date();
        try
        {
            count = getNamedJdbcTemplate().update(sql, params);
            // The affected row count goes into the tracked method name on success only. The
            // failure entry has no count.
            sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", params, "", CoreUtils.formatMethodName("AbstractGeneralDaoHelper", "update", count));
            return count;
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", params, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractGeneralDaoHelper", "update"));
            throw ex;
        }
    }
    
    /**
     * 执行 update delete insert 语句。
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 返回受影响的行数
     */
    public int update(final String sql, final DataRow params)
    {
        // A null DataRow throws here before anything is logged or executed.
        return this.update(sql, params.asMap());
    }
    
    /**
     * 执行 update delete insert 语句（DataRowImpl 参数按 DataRow 处理）。
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 返回受影响的行数
     */
    public int update(final String sql, final DataRowImpl params)
    {
        return this.update(sql, (DataRow) params);
    }
    
    /**
     * 批量执行 update delete insert 语句。
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 返回受影响的行数
     */
    public int[] batchUpdate(final String sql, final Map<String, ?>[] params)
    {
        logger.info("batch " + sql);
        int[] counts = null;
        Date beginTime = new Date();
        try
        {
            // Each map in the array is one execution of the statement. The returned array holds
            // one count per map, in the same order.
            counts = getNamedJdbcTemplate().batchUpdate(sql, params);
            // Batch tracking passes null instead of the parameters, so values are not recorded.
            // Only the number of parameter sets is.
            sqlTrackerHelper.tracker(beginTime, sql, "batch execute", "s", null, "", CoreUtils.formatMethodName("AbstractGeneralDaoHelper", "batchUpdate", params.length));
            return counts;
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, sql, "batch execute", "e", null, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractGeneralDaoHelper", "batchUpdate"));
            throw ex;
        }
    }
    
    /**
     * 批量执行 update delete insert 语句。
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 返回受影响的行数
     */
    public int[] batchUpdate(final String sql, final List<? extends DataRow> params)
    {
        // Java cannot create a generic array directly, so a wildcard Map array is created and
        // cast. The unchecked warning is suppressed for that cast.
        @SuppressWarnings("unchecked")
        Map<String, ?>[] arrays = (Map<String, ?>[])new Map<?, ?>[params.size()];
        for (int i = 0; i < params.size(); i++)
        {
            // Order is kept: counts[i] returned by the batch belongs to params.get(i).
            arrays[i] = params.get(i).asMap();
        }
        return this.batchUpdate(sql, arrays);
    }
    
    /**
     * 批量执行 update delete insert 语句。
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @return 返回受影响的行数
     */
    public int[] batchUpdate(final String sql, final DataRow[] params)
    {
        @SuppressWarnings("unchecked")
        Map<String, ?>[] arrays = (Map<String, ?>[])new Map<?, ?>[params.length];
        int i = 0;
        for (DataRow row : params)
        {
            // The index advances in step with the loop, so each row's map lands at the same
            // position as the row.
            arrays[i++] = row.asMap();
        }
        return this.batchUpdate(sql, arrays);
    }
    
    /**
     * 批量执行 update delete insert 语句。
     * 
     * @param sql
     *            SQL
     * @param dataTable
     *            数据表
     * @return 返回受影响的行数
     */
    public int[] batchUpdate(final String sql, final DataTable dataTable)
    {
        @SuppressWarnings("unchecked")
        Map<String, ?>[] arrays = (Map<String, ?>[])new Map<?, ?>[dataTable.size()];
        for (int i = 0; i < dataTable.size(); i++)
        {
            // One parameter map per table row, in table order.
            arrays[i] = dataTable.get(i).asMap();
        }
        return this.batchUpdate(sql, arrays);
    }
    
    /**
     * 执行任意SQL 语句。使用时你需要清楚的知道你在干什么
     * 
     * @param sql
     *            SQL
     * @param action
     *            实现PreparedStatementCallback接口的回调函数，你可以在该方法里做任何你想做的事
     * @return 执行的SQL语句的结果，有可能是Integer结果，也有可能是list对象。取决于action的具体实现
     * @throws DataAccessException
     *             spring exception
     */
    public <T> T execute(final String sql, final PreparedStatementCallback<T> action) throws DataAccessException
    {
        logger.info(sql);
        T result = null;
        Date beginTime = new Date();
        try
        {
            // The callback receives the prepared statement and its result is returned as is.
            // Nothing here checks what kind of statement the SQL is.
            result = getNamedJdbcTemplate().execute(sql, action);
            sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", null, "", CoreUtils.formatMethodName("AbstractGeneralDaoHelper", "execute"));
            return result;
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", null, CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractGeneralDaoHelper", "execute"));
            throw ex;
        }
    }
    
    /**
     * 执行任意SQL 语句。使用时你需要清楚的知道你在干什么
     * 
     * @param sql
     *            SQL
     * @param params
     *            参数
     * @param action
     *            实现PreparedStatementCallback接口的回调函数，你可以在该方法里做任何你想做的事
     * @return 执行的SQL语句的结果，有可能是Integer结果，也有可能是list对象。取决于action的具体实现
     * @throws DataAccessException
     *             spring exception
     */
    public <T> T execute(final String sql, final DataRow params, final PreparedStatementCallback<T> action)
            throws DataAccessException
    {
        logger.info(sql);
        T result = null;
        Date beginTime = new Date();
        try
        {
            // asMap() is called again for tracking. A null params throws before execution.
            result = getNamedJdbcTemplate().execute(sql, params.asMap(), action);
            sqlTrackerHelper.tracker(beginTime, sql, "execute", "s", params.asMap(), "", CoreUtils.formatMethodName("AbstractGeneralDaoHelper", "execute"));
            return result;
        }
        catch (Exception ex)
        {
            sqlTrackerHelper.tracker(beginTime, sql, "execute", "e", params.asMap(), CoreUtils.throwableToStrackMsg(ex), CoreUtils.formatMethodName("AbstractGeneralDaoHelper", "execute"));
            throw ex;
        }
    }
}
