package com.renvevex.ims.fa.core.util;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 基于数据库的分布式锁
 *  1.获取锁
 *  2.释放锁
 */
public interface DatabaseDistributedLock {

    /**
     * Shared text for implementations to report a lock attempt; the interface itself attaches no
     * behaviour to it.
     */
    String TRY_LOCK_MESSAGE = "Attempting to acquire distributed locks......";

    /**
     * 获取分布式锁
     * @throws SQLException
     */
    void lock() throws SQLException;

    /** 获取锁的SQL */
    String getLockCommand();

    /**
     * 解锁
     * @throws SQLException
     */
    void unLock() throws SQLException;

    /** 解锁的SQL */
    String getUnLockCommand();

    /** 检查分布式锁状态，有数据表示锁不可用，反之可用， */
    void available() throws SQLException;

    /** 检查分布式锁可以状态的SQL */
    String getAvailableCommand();

    /**
     * 获取分布式锁相关的数据源
     */
    DataSource getDataSource();

}
