/*
 * Single-method hook for database initialization that may throw SQLException.
 */
package com.renvevex.ims.fa.web.util;

import java.sql.SQLException;

@FunctionalInterface
public interface DbInitHelper {
    /**
    数据库初始化
     @throws SQLException
     */
    void init() throws SQLException;
}
