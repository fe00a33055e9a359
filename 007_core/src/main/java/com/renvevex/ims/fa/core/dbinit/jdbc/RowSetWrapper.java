package com.renvevex.ims.fa.core.dbinit.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Called with the cursor already on a row. Implementations read that row and must not call next().
 */
@FunctionalInterface
public interface RowSetWrapper {

	/**
	 * 把数据库的数据填充到dataRuw对象里面去
	 * @param resultSet 结果集合
	 * @throws SQLException
	 */
	void extractData(final ResultSet resultSet) throws SQLException;
}
