/*
 * Static helpers that prepare a statement, bind positional arguments, run the query and hand rows
 * to a RowSetWrapper callback. Statements and result sets close on exit, while the connection
 * stays with the caller.
 */
package com.renvevex.ims.fa.core.dbinit.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcUtils {

	public static void query(
			final Connection connection, 
			final String sql, 
			final RowSetWrapper wrapper, 
			final Object... args) throws SQLException {

		try(PreparedStatement statement = connection.prepareStatement(sql);){
			// JDBC parameters are one-based, so two args fill the first and second placeholders.
			int  index = 1;
			for(Object object : args) {
				statement.setObject(index, object);
				index++;
			}
			try(ResultSet resultSet = statement.executeQuery();){
				// Only the first row reaches the wrapper. An empty result never calls it.
				if(resultSet.next()) {
					wrapper.extractData(resultSet);
				}
			}
		}
	}
	
	public static void query(
			final Connection connection, 
			final String sql, 
			final RowSetWrapper wrapper) throws SQLException {

		// An empty array binds nothing, so the SQL must have no placeholders.
		query(connection,sql, wrapper, new Object[] {});
	}

	/**
	 * 获取列表函数
	 * @param connection
	 * @param sql
	 * @param wrapper
	 * @param args
	 * @throws SQLException
	 */
	public static void queryList(
			final Connection connection, 
			final String sql, 
			final RowSetWrapper wrapper, 
			final Object... args) throws SQLException{
		try(PreparedStatement statement = connection.prepareStatement(sql);){
			int  index = 1;
			for(Object object : args) {
				statement.setObject(index, object);
				index++;
			}
			try(ResultSet resultSet = statement.executeQuery();){
				// The loop moves the cursor itself, so the wrapper should only read the current
				// row.
				while(resultSet.next()) {
					wrapper.extractData(resultSet);
				}
			}
		}
	}
	
	public static void queryList(Connection connection, String sql, RowSetWrapper wrapper) throws SQLException {
		queryList(connection, sql, wrapper, new Object[] {});
		
	}

	/**
	 * 执行查询，只移动到首行，不处理结果
	 * @param connection
	 * @param sql
	 * @throws SQLException
	 */
	public static void query(
			final Connection connection, 
			final String sql
			) throws SQLException{
		// Moves to the first row without reading it. An SQLException from preparing or executing
		// still propagates.
		try(PreparedStatement statement = connection.prepareStatement(sql);
				ResultSet resultSet = statement.executeQuery();){
			if(resultSet.next()) {
			
			}
		}
	}
}
