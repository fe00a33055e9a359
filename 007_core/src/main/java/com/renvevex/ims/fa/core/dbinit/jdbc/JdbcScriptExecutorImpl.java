/*
 * Runs a batch of scripts one at a time, choosing the action by script type. A plain insert runs
 * only when its key is absent, and an update or insert-or-update runs only when the compared
 * columns differ. Deletes and other statements run directly. Each script takes its own connection
 * and closes it within the loop. For a Dml in cache mode, the whole table is read once into
 * tableCacheMap, keyed by the key-column value, and that map answers later lookups and is updated
 * after each write. Exceptions are caught per script, so the remaining scripts still run.
 */
package com.renvevex.ims.fa.core.dbinit.jdbc;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.BaseDbMetaDataObject;
import com.renvevex.ims.fa.core.dbinit.util.ScriptExcuteCallback;
import com.renvevex.ims.fa.core.dbinit.util.ScriptExcuteEvent;
import com.renvevex.ims.fa.core.dbinit.util.ScriptExecutor;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcScriptExecutorImpl implements ScriptExecutor {
	private final Logger logger = LoggerFactory.getLogger(JdbcScriptExecutorImpl.class);
	/**
	 * Maps a table name to its rows, keyed by key-column value. The map lives as long as this
	 * executor, so a cached table is not reread and writes made outside this executor are not
	 * seen.
	 */
	private Map<String, Map<String, DataRow>> tableCacheMap = new HashMap<String, Map<String, DataRow>>(16);
	private DataSource dataSource;

	public JdbcScriptExecutorImpl(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public void execute(final BaseDbMetaDataObject source, final ScriptObject[] scripts,
			final ScriptExcuteCallback executeCallback) {
		for (final ScriptObject script : scripts) {
			// Delayed params must load before the type check, because the type and the key values
			// are both read from getParams.
			script.loaderDelayParams();// 延迟加载参数

			// Records whether a write ran. Together with the exception, it decides whether the
			// callback fires.
			boolean isExecute = true;
			Exception exception = null;
			Date startTime = CoreUtils.getLocalDateTime();
			// 如果是插入，我们得先判断是否存在
			try (Connection connection = this.dataSource.getConnection();) {
				// 插入脚本
				if (ScriptType.INSERT.equals(script.getParams().getScriptType())) {
					boolean searched = false;
					isExecute = false;
					// A source that is not a Dml throws ClassCastException here; the catch below
					// records it and the callback reports it.
					Dml dmlObj = (Dml) source;
					// Uses the same key function that keys the cached rows, so a script's key
					// matches the cache entry for the same record.
					String keyValue = CoreUtils.getColumnValue(script.getParams(),
							dmlObj.getKeyColumns());
					if (dmlObj.isCacheMode()) {
						// 是否需要缓存
						Map<String, DataRow> tableMap = this.tableCacheMap.get(dmlObj.getName());
						if (tableMap == null) {
							logger.info("Caching table: " + dmlObj.getName());
							String selectSql = dmlObj.getSelectAllScript();
							tableMap = new HashMap<String, DataRow>(512);

							final Map<String, DataRow> dataMap = tableMap;
							// Reads each row's columns as strings under the names the driver
							// reports. If two rows produce the same key, the later row replaces
							// the earlier one.
							JdbcUtils.queryList(connection, selectSql, (resultSet) -> {
								ResultSetMetaData metaData = resultSet.getMetaData();
								DataRow dataRow = new DataRowImpl();
								for (int i = 1; i <= metaData.getColumnCount(); i++) {
									dataRow.setObject(metaData.getColumnName(i), resultSet.getString(i));
								}
								String key = CoreUtils.getColumnValue(dataRow, dmlObj.getKeyColumns());
								dataMap.put(key, dataRow);
							});
							// The map is registered only after the load query has run. If that
							// query throws, nothing is cached and a later script loads the table again.
							this.tableCacheMap.put(dmlObj.getName(), tableMap);
						}
						// 进行判断
						tableMap = this.tableCacheMap.get(dmlObj.getName());
						// In cache mode, existence is a map lookup rather than one query per
						// script.
						searched = tableMap.containsKey(keyValue);
					} else {
						// 如记录不存在，则插入
						String selectSql = dmlObj.getSelectScript(script.getParams()).getSql();
						try (PreparedStatement statement = connection.prepareStatement(selectSql);) {
							((Dml) source).setSelectParams(statement, script.getParams());
							try (ResultSet resultSet = statement.executeQuery();) {
								// Any returned row counts as existing; its content is not read.
								searched = resultSet.next();
							}
						}
					}
					searched = searched || exception != null;
					if (!searched) {
						isExecute = true;
						// The insert runs only when no record with this key was found.
						try (PreparedStatement statement = connection.prepareStatement(script.getSql());) {
							dmlObj.setInsertParams(statement, script.getParams());
							statement.executeUpdate();
						}
						if (dmlObj.isCacheMode()) {
							Map<String, DataRow> dataMap = this.tableCacheMap.get(dmlObj.getName());
							if (dataMap != null) {
								// Stores the params under the key, so a later script with the same
								// key is treated as already existing.
								dataMap.put(keyValue, script.getParams());
							}
						}
					}
				}
				// 更新或插入/更新
				else if (ScriptType.INSERT_OR_UPDATE.equals(script.getParams().getScriptType())
						|| ScriptType.UPDATE.equals(script.getParams().getScriptType())) {
					// 先把数据读出来，如果是相同则说明不需要更新
					isExecute = false;
					Dml dmlObj = (Dml) source;
					DataRow row = null;
					String keyValue = CoreUtils.getColumnValue(script.getParams(),
							dmlObj.getKeyColumns());
					if (dmlObj.isCacheMode()) {
						// 是否需要缓存
						Map<String, DataRow> tableMap = this.tableCacheMap.get(dmlObj.getName());
						if (tableMap == null) {
							logger.info("Caching table: " + dmlObj.getName());
							String selectSql = dmlObj.getSelectAllScript();
							tableMap = new HashMap<String, DataRow>(512);

							final Map<String, DataRow> dataMap = tableMap;
							JdbcUtils.queryList(connection, selectSql, (resultSet) -> {
								ResultSetMetaData metaData = resultSet.getMetaData();
								DataRow dataRow = new DataRowImpl();
								for (int i = 1; i <= metaData.getColumnCount(); i++) {
									dataRow.setObject(metaData.getColumnName(i), resultSet.getString(i));
								}
								String key = CoreUtils.getColumnValue(dataRow, dmlObj.getKeyColumns());
								dataMap.put(key, dataRow);
							});
							this.tableCacheMap.put(dmlObj.getName(), tableMap);
						}
						// 进行判断
						tableMap = this.tableCacheMap.get(dmlObj.getName());
						row = tableMap.get(keyValue);
						if (row == null) {
							// A key missing from the cache becomes an empty row, which takes the
							// same not-found branch as an empty select result.
							row = DataRowImpl.create();
						}
					} else {
						// The compare select is preferred when it is non-null; otherwise the
						// normal select by key is used.
						ScriptObject selectObject = dmlObj.getCompareSelectSql(script.getParams()) != null
								? dmlObj.getCompareSelectSql(script.getParams())
								: dmlObj.getSelectScript(script.getParams());
						String selectSql = selectObject.getSql();

						try (PreparedStatement statement = connection.prepareStatement(selectSql);) {
							dmlObj.setSelectParams(statement, script.getParams());
							try (ResultSet resultSet = statement.executeQuery();) {
								// The row is created before next(), so an empty result leaves it
								// empty rather than null.
								row = new DataRowImpl();
								ResultSetMetaData metaData = resultSet.getMetaData();
								if (resultSet.next()) {
									for (int i = 1; i <= metaData.getColumnCount(); i++) {
										row.setObject(metaData.getColumnName(i), resultSet.getString(i));
									}
								}
							}
						}
					}
					if (exception == null) {
						// An empty row means no record exists. Insert-or-update then inserts,
						// while a plain update does nothing.
						if (row.isEmpty()) {
							if (ScriptType.INSERT_OR_UPDATE.equals(script.getParams().getScriptType())) {
								isExecute = true;
								try (PreparedStatement statement = connection.prepareStatement(script.getSql());) {
									((Dml) source).setInsertParams(statement, script.getParams());
									statement.executeUpdate();
								}
								if (dmlObj.isCacheMode()) {
									Map<String, DataRow> dataMap = this.tableCacheMap.get(dmlObj.getName());
									if (dataMap != null) {
										dataMap.put(keyValue, script.getParams());
									}
								}
							}
						} else {
							boolean isUpdate = false;
							if (ScriptType.INSERT_OR_UPDATE.equals(script.getParams().getScriptType())) {
								// For insert-or-update, an existing row is updated only when a
								// comparer exists and reports a difference.
								isUpdate = dmlObj.getColumnCompare() != null ? dmlObj.getColumnCompare()
										.unEqual(dmlObj, row, script.getParams()) : false;
							} else {
								// For a plain update with no comparer or no compare columns, the
								// update always runs; otherwise it runs only when the comparer
								// reports a difference.
								isUpdate = dmlObj.getColumnCompare() == null || dmlObj.getCompareColumns() == null
										|| dmlObj.getCompareColumns().length == 0;
								if (!isUpdate) {
									isUpdate = dmlObj.getColumnCompare() != null ? dmlObj.getColumnCompare()
											.unEqual(dmlObj, row, script.getParams()) : false;
								}
							}
							if (isUpdate) {
								// 记录消息表的值变化
								if("ims_message".equals(((Dml)source).getName())) {
									String msg = "[msg_key : "+row.getString("msg_key")+",old_value : "+row.getString("msg_value") +", new_value : "+ script.getParams().getString("msg_value") +"]";
									logger.info(msg);
								}
								// 如果不等于，则需要更新
								isExecute = true;
								script.setComment("update" + ((Dml) source).getkeyValues(script.getParams()));
								if (ScriptType.INSERT_OR_UPDATE.equals(script.getParams().getScriptType())) {
									// The script's own SQL is the insert statement, so
									// insert-or-update switches to the addition SQL, bound with
									// update params. setSql changes the script itself, so the
									// callback event sees the update SQL.
									script.setSql(script.getAdditionSql());
								}
								try (PreparedStatement statement = connection.prepareStatement(script.getSql());) {
									((Dml) source).setUpdateParams(statement, script.getParams());
									statement.executeUpdate();
								}
								if (dmlObj.isCacheMode()) {
									Map<String, DataRow> dataMap = this.tableCacheMap.get(dmlObj.getName());
									if (dataMap != null) {
										dataMap.put(keyValue, script.getParams());
									}
								}
							}
						}
					}
				}
				// 删除
				else if (ScriptType.DELETE.equals(script.getParams().getScriptType())) {
					// Deletes bind their params and run with no existence check.
					try (PreparedStatement statement = connection.prepareStatement(script.getSql());) {
						((Dml) source).setDeleteParams(statement, script.getParams());
						statement.executeUpdate();
					}
				} else {
					// 其它的删除表之类的语句
					try (PreparedStatement statement = connection.prepareStatement(script.getSql());) {
						// Other statement types run without any bound parameters.
						statement.execute();
					}
				}
			} catch (Exception e) {
				// Keeps the exception for the callback instead of rethrowing it, so the loop goes
				// on to the next script.
				exception = e;
			}
			// 得到执行后通知回调函数
			boolean shouldNotify = executeCallback != null && (isExecute || exception != null);
			if (shouldNotify) {
				executeCallback.action(new ScriptExcuteEvent(source, script, exception, startTime,
						CoreUtils.getLocalDateTime()));
			}
		}

	}

}
