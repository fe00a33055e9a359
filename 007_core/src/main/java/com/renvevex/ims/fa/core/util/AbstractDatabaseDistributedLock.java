/*
 * Implements a database-backed distributed lock on one JDBC connection that the instance keeps
 * open between calls. lock() opens the connection on first use with auto-commit off and runs the
 * lock command. unLock() runs the unlock command or, when there is none, commits the open
 * transaction. available() runs the heartbeat command on the held connection. Any SQLException in
 * lock or unLock closes and forgets the connection, so the next lock() starts on a fresh one.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dbinit.jdbc.JdbcUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于数据库表/视图作为锁的实现，需要开发者实现以下这些功能。
 * <ul>
 * <li>获取数据库 DataSource。</li>
 * <li>获取加锁通过SQL语句。</li>
 * <li>获取解锁的SQL语句。</li>
 * <li>获取心跳的SQL语句。</li>
 * </ul>
 *
 */
public abstract class AbstractDatabaseDistributedLock implements DatabaseDistributedLock {

    /**
     * Define slf4j logger
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Database connection
     */
    private volatile Connection connection = null;

    /**
     * Auto-commit is turned off before the lock command, so the statement runs inside a
     * transaction that unLock can later commit.
     */
    @Override
    public void lock() throws SQLException {
        if (getConnection() == null) {
            Connection conn = getDataSource().getConnection();
            conn.setAutoCommit(false);
            setConnection(conn);
        }
        try {
            logger.info("Attempting to acquire distributed locks......");
            JdbcUtils.query(getConnection(), getLockCommand());
        } catch (SQLException e) {
            Connection conn = getConnection();
            setConnection(null);
            conn.close();
            throw e;
        }
    }

    /**
     * Does nothing when no connection is open; after success the connection stays open for the
     * next lock().
     */
    @Override
    public void unLock() throws SQLException {
        if (getConnection() != null) {
            try {
                String command = getUnLockCommand();
                if (StringUtils.isNotEmpty(command)) {
                    JdbcUtils.query(getConnection(), command);
                } else {
                    // 没有解锁语句时，提交事务以释放锁
                    if (!getConnection().getAutoCommit()) {
                        getConnection().commit();
                    }
                }
            } catch (SQLException e) {
                Connection conn = getConnection();
                setConnection(null);
                conn.close();
                throw e;
            }
        }
    }

    /**
     * A no-op until lock() has opened a connection.
     */
    @Override
    public void available() throws SQLException {
        if (getConnection() != null) {
            JdbcUtils.query(connection, getAvailableCommand());
        }
    }

    protected Connection getConnection() {
        return connection;
    }

    protected void setConnection(Connection connection) {
        this.connection = connection;
    }

}
