/*
 * Builds DDL scripts as ScriptObject arrays for tables, indexes, views and sequences. It compares
 * the declared metadata objects with the catalog views user_tab_columns, user_indexes,
 * user_constraints and user_sequences, read over the given JDBC connection. The column and index
 * catalogs are each loaded in one query on first use, kept in instance caches and reused by later
 * calls. A table with no cached columns gets a full create script plus its indexes,
 * partition-column index and comments. An existing table gets add or modify column statements, its
 * missing indexes and any changed comments.
 */
package com.renvevex.ims.fa.core.dbinit.impl;

import com.renvevex.ims.fa.core.dbinit.Sequence;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.jdbc.ColumnDto;
import com.renvevex.ims.fa.core.dbinit.jdbc.IndexDto;
import com.renvevex.ims.fa.core.dbinit.jdbc.JdbcUtils;
import com.renvevex.ims.fa.core.dbinit.util.BaseScriptGenerator;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.fa.core.dbinit.util.ScriptAction;
import com.renvevex.ims.fa.core.dbinit.util.ScriptGeneratorOption;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

public class DmScriptGeneratorImpl extends BaseScriptGenerator {

	/**
	 * Keyed by getUniqueIndexName(table name, upper-cased index name); filled on the first
	 * getIndexScript call and not cleared by reset.
	 */
	private Map<String, IndexDto> indexCacheMap = null;
	/**
	 * Maps a catalog table name to its columns in column_id order; null until the first
	 * getTableScript call loads it.
	 */
	private Map<String, List<ColumnDto>> tableCacheMap = null;

	public DmScriptGeneratorImpl() {

	}

	public DmScriptGeneratorImpl(DataSource dataSource) {
		super(dataSource);
	}

	public DmScriptGeneratorImpl(DataSource dataSource, ScriptGeneratorOption option) {
		super(dataSource, option);
	}

	@Override
	public void reset() {
		// The next getTableScript call reloads the whole column catalog; the index cache is kept.
		this.tableCacheMap = null;
	}

	@Override
	protected ScriptObject[] getTableScript(Connection connection, Table dbMetaObject) throws SQLException {
		Collection<ScriptObject> scriptObjects = new ArrayList<ScriptObject>(16);
		// Loads every column of every user table in one query, so each later table lookup is a map
		// read.
		if (this.tableCacheMap == null) {
			this.tableCacheMap = new HashMap<String, List<ColumnDto>>(16);
			// The left joins keep columns that have no comment, with a null comment. nvl turns a
			// missing data_precision into 0 so the size check below can fall back to data_length.
			String sql = String.join("\n", "select '' as table_schema, a.table_name,a.column_name,a.data_type,",
					"cast(a.data_length as numeric(18, 4)) as data_length,",
					"cast(nvl(a.data_precision,'0') as numeric(18, 4)) as data_precision,a.data_scale,a.nullable,",
					"b.comments,c.comments as tablecomments", "from user_tab_columns a", "left join user_col_comments b",
					"on a.table_name = b.table_name and a.column_name = b.column_name",
					"left join user_tab_comments c", "on a.table_name = c.table_name",
					"order by a.table_name,a.column_id");
			JdbcUtils.queryList(connection, sql, (resultSet) -> {
				String tableName = resultSet.getString("table_name");
				List<ColumnDto> tableColumns = this.tableCacheMap.get(tableName);
				if (tableColumns == null) {
					tableColumns = new ArrayList<ColumnDto>(16);
					this.tableCacheMap.put(tableName, tableColumns);
				}
				ColumnDto columnDto = new ColumnDto();
				columnDto.setTableName(resultSet.getString("table_name"));
				columnDto.setColumnCode(resultSet.getString("column_name"));
				columnDto.setColumnType(resultSet.getString("data_type"));
				// Only the flag 'Y' counts as nullable; any other value is not nullable.
				columnDto.setNullable("Y".equals(resultSet.getString("nullable")));
				// data_scale is stored as the precision, matching how Column.getPrecision is
				// emitted as the second numeric argument.
				columnDto.setPrecision(resultSet.getInt("data_scale"));
				// Numeric columns report data_precision; for other types it is 0 and the byte
				// length is used, which the STRING comparison later divides by 4.
				if (resultSet.getInt("data_precision") > 0) {
					columnDto.setSize(resultSet.getInt("data_precision"));
				} else {
					columnDto.setSize(resultSet.getInt("data_length"));
				}
				columnDto.setComment(resultSet.getString("comments"));
				columnDto.setTableComment(resultSet.getString("tablecomments"));
				tableColumns.add(columnDto);
			});
		}
		// Cache keys come from the catalog, so the declared name is upper-cased to match them.
		List<ColumnDto> columns = this.tableCacheMap.get(dbMetaObject.getName().toUpperCase());
		if (columns == null) {
			columns = new ArrayList<ColumnDto>(16);
		}
		// No catalog columns means the table does not exist yet, so the create path runs.
		if (columns.isEmpty()) {
			ScriptObject[] tableScripts = getCreateTableScript(dbMetaObject);
			for (ScriptObject scriptObject : tableScripts) {
				scriptObjects.add(scriptObject);
			}
			// The table is new, so none of its indexes are in the index cache and every declared
			// index is emitted.
			ScriptObject[] indexScripts = this.getIndexScript(connection, dbMetaObject);
			for (ScriptObject scriptObject : indexScripts) {
				scriptObjects.add(scriptObject);
			}
			// 如果表是分区表,并且分区列是未加索引,需要新增分区列索引
			if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode())) {
				// Example: for table Orders with partition column BizDate this adds "create index
				// ix_orders_bizdate on orders (bizdate)".
				if (!this.existsColumnIndex(dbMetaObject, dbMetaObject.getPartitionColumnCode())) {
					String indexName = "ix_" + dbMetaObject.getName().toLowerCase() + "_"
							+ dbMetaObject.getPartitionColumnCode().toLowerCase();
					StringBuilder sBuilder = new StringBuilder();
					sBuilder.append("create index " + indexName + " on " + dbMetaObject.getName().toLowerCase() + " ");
					sBuilder.append("(");
					sBuilder.append(dbMetaObject.getPartitionColumnCode().toLowerCase());
					sBuilder.append(")");
					scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX, sBuilder.toString(), indexName));
				}
			}
			// 表注释
			scriptObjects.add(new ScriptObject(ScriptAction.COMMENT,
					"comment on table " + dbMetaObject.getName().toLowerCase() + " is "
							+ String.format("'%s'", StringUtils.replace(dbMetaObject.getDesc(), "'", "''"))));
			this.tableCacheMap.put(dbMetaObject.getName().toUpperCase(), columns);
		} else {
			// Alter path: each declared column is matched against the catalog list by column code.
			for (Column column : dbMetaObject.getColumns()) {
				String s = "";
				StringBuilder sBuilder = new StringBuilder();
				ColumnDto currentDto = CoreUtils.searchColumn(columns, column.getColumnCode());
				if (currentDto == null) {
					// Non-stored columns never produce an add-column statement.
					if (column.isStore()) {
						if (ColumnType.STRING == column.getType()) {
							// Uses the same type mapping as the create script: STRING to
							// nvarchar2(size), DATE to datetime, MEMO to clob, BINARY to blob, any
							// other type to numeric(size, precision).
							s = column.getColumnCode().toLowerCase() + " nvarchar2(" + column.getSize() + ")";
						} else if (ColumnType.DATE == column.getType()) {
							s = column.getColumnCode().toLowerCase() + " datetime";
						} else if (ColumnType.MEMO == column.getType()) {
							s = column.getColumnCode().toLowerCase() + " clob";
						} else if (ColumnType.BINARY == column.getType()) {
							s = column.getColumnCode().toLowerCase() + " blob";
						} else {
							s = column.getColumnCode().toLowerCase() + " numeric(" + column.getSize() + ", "
									+ column.getPrecision() + ")";
						}
						sBuilder.append("alter table ");
						sBuilder.append(dbMetaObject.getName().toLowerCase());
						sBuilder.append(" add ");
						sBuilder.append(s);
						if (!column.isNullable()) {
							sBuilder.append(" not null");
						}
						scriptObjects.add(new ScriptObject(ScriptAction.ADD_COLUMN, sBuilder.toString(),
								column.getColumnCode().toLowerCase()));
					}
				} else {
					// Only STRING, DATE and NUMERIC columns are compared. MEMO, BINARY and any
					// other type get no modify statement.
					s = "";
					if (ColumnType.STRING == column.getType()) {
						// The catalog byte length is divided by 4 (integer division) before
						// comparing. Example: catalog 200 gives 50, so a declared size of 50 emits
						// nothing unless nullability differs.
						int dbColumnSize = currentDto.getSize() / 4;
						if (column.getSize() != dbColumnSize || column.isNullable() != currentDto.isNullable()) {
							s = column.getColumnCode().toLowerCase() + " nvarchar2(" + column.getSize() + ")";
						}
					} else if (ColumnType.DATE == column.getType()) {
						if (column.isNullable() != currentDto.isNullable()) {
							s = column.getColumnCode().toLowerCase() + " datetime";
						}
					} else if (ColumnType.NUMERIC == column.getType()) {
						// Compares declared size and scale with the catalog data_precision and
						// data_scale.
						if (column.getSize() != currentDto.getSize() || column.isNullable() != currentDto.isNullable()
								|| column.getPrecision() != currentDto.getPrecision()) {
							s = column.getColumnCode().toLowerCase() + " numeric(" + column.getSize() + ","
									+ column.getPrecision() + ")";
						}
					} else {
						s = "";
					}
					// An empty string means no difference was found, so no statement is built.
					if (StringUtils.isNotEmpty(s)) {
						sBuilder.append("alter table " + dbMetaObject.getName().toLowerCase() + " modify ");
						sBuilder.append(s);
						// The null or not null clause is added only when nullability actually
						// flips, because the type clause may be emitted for a size change alone.
						// Example: declared not null and catalog nullable gives " not null"; both
						// not null gives nothing.
						if (!column.isNullable()) {
							if (currentDto.isNullable()) {
								sBuilder.append(" not null");
							}
						} else {
							if (!currentDto.isNullable()) {
								sBuilder.append(" null");
							}
						}
						scriptObjects.add(new ScriptObject(ScriptAction.MODIFY_COLUMN, sBuilder.toString(),
								column.getColumnCode().toLowerCase()));
					}
				}
			}
			// Existing tables still get any declared index that is not in the catalog; indexes
			// that already exist are not compared or altered.
			ScriptObject[] indexScripts = this.getIndexScript(connection, dbMetaObject);
			for (ScriptObject scriptObject : indexScripts) {
				scriptObjects.add(scriptObject);
			}
		}
		// Every row of a table carries the same joined table comment, so any one cached column
		// supplies it. New tables skip this check because their list is empty and the create path
		// already added the comment. A null description throws here when the table exists.
		if (columns.size() > 0 && !dbMetaObject.getDesc().equals(CoreUtils.getAnyOne(columns).getTableComment())) {
			scriptObjects.add(new ScriptObject(ScriptAction.COMMENT,
					"comment on table " + dbMetaObject.getName().toLowerCase() + " is "
							+ String.format("'%s'", StringUtils.replace(dbMetaObject.getDesc(), "'", "''"))));
		}
		// For a new table no column matches, so every stored column gets a comment statement.
		for (Column column : dbMetaObject.getColumns()) {
			ColumnDto columnDto = CoreUtils.searchColumn(columns, column.getColumnCode());
			// The description is cut to the STR_MAX size before comparing, so a long description
			// that was stored truncated does not count as changed.
			String columnDesc = StringUtils.left(getColumnDesc(column), ColumnDescDef.STR_MAX.getSize());
			// A null catalog comment never equals the description, so it counts as changed.
			boolean changed = columnDto == null || !columnDesc.equals(columnDto.getComment());
			if (changed && column.isStore()) {
				scriptObjects.add(new ScriptObject(ScriptAction.COMMENT,
						"comment on column " + dbMetaObject.getName().toLowerCase() + "."
								+ column.getColumnCode().toLowerCase() + " is "
								+ String.format("'%s'", StringUtils.replace(columnDesc, "'", "''")),
						column.getColumnCode().toLowerCase()));
			}
		}
		return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
	}

	@Override
	protected ScriptObject[] getIndexScript(Connection connection, final Table dbMetaObject) throws SQLException {
		Collection<ScriptObject> scriptObjects = new ArrayList<ScriptObject>(16);
		// Indexes and constraints are merged, so a primary key or other constraint name also
		// counts as an existing index.
		if (this.indexCacheMap == null) {
			this.indexCacheMap = new HashMap<String, IndexDto>(16);
			String sql = String.join("\n", "select index_name,table_name from user_indexes", "union all",
					"select constraint_name as index_name,table_name from user_constraints");
			JdbcUtils.queryList(connection, sql, (resultSet) -> {
				IndexDto indexDto = new IndexDto();
				indexDto.setIndexName(resultSet.getString("index_name"));
				indexDto.setTableName(resultSet.getString("table_name"));
				// Only the index name is upper-cased here; the table name is used as the catalog
				// returns it.
				this.indexCacheMap.put(getUniqueIndexName(indexDto.getTableName(), indexDto.getIndexName().toUpperCase()),
						indexDto);
			});
		}
		for (Index index : dbMetaObject.getIndexs()) {
			IndexDto indexDto = this.indexCacheMap.get(
					getUniqueIndexName(dbMetaObject.getName().toUpperCase(), index.getName().toUpperCase()));
			if (indexDto == null) {
				StringBuilder sBuilder = new StringBuilder();
				// A primary key is added as a named table constraint rather than as an index.
				if (IndexType.PRIMARY_KEY == index.getType()) {
					sBuilder.append("alter table " + dbMetaObject.getName().toLowerCase() + " add constraint "
							+ index.getName().toLowerCase() + " primary key ( ");
					sBuilder.append("\n");
				} else if (IndexType.UNIQUE == index.getType()) {
					// 分区表以普通索引代替唯一索引
					if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode())) {
						// A table with a partition column gets a plain index in place of a unique
						// one.
						sBuilder.append("create index " + index.getName().toLowerCase() + " on "
								+ dbMetaObject.getName().toLowerCase() + "\n");
					} else {
						sBuilder.append("create unique index " + index.getName().toLowerCase() + " on "
								+ dbMetaObject.getName().toLowerCase() + "\n");
					}
					sBuilder.append("(");
					sBuilder.append("\n");
				} else {
					sBuilder.append("create index " + index.getName().toLowerCase() + " on "
							+ dbMetaObject.getName().toLowerCase() + "\n");
					sBuilder.append("(");
					sBuilder.append("\n");
				}
				// Columns are joined with ",\n" and lower-cased. Example: columns A and B produce
				// "a,\nb" between the brackets.
				int i = 0;
				for (String columCode : index.getColumns()) {
					if (i == 0) {
						sBuilder.append(columCode.toLowerCase());
					} else {
						sBuilder.append(",\n" + columCode.toLowerCase());
					}
					i++;
				}
				sBuilder.append("\n");
				sBuilder.append(")");
				scriptObjects.add(new ScriptObject(ScriptAction.CREATE_INDEX, sBuilder.toString(),
						index.getName().toLowerCase()));
			}
		}
		return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
	}

	@Override
	protected ScriptObject[] getViewScript(Connection connection, final View dbMetaObject) throws SQLException {
		// No catalog check is made; create or replace is emitted every time, with the body
		// appended as given.
		return new ScriptObject[] { new ScriptObject(ScriptAction.CREATE_VIEW,
				"create or replace view " + dbMetaObject.getName().toLowerCase() + " as\n" + dbMetaObject.getBody()) };
	}

	@Override
	protected ScriptObject[] getSequenceScript(Connection connection, final Sequence dbMetaObject)
			throws SQLException {
		// Looks up the one sequence by its upper-cased name; ColumnDto is only used to record
		// whether a row came back.
		String sql = String.join("\n", "select sequence_name from user_sequences where sequence_name=?");
		Collection<ColumnDto> sequenceList = new ArrayList<ColumnDto>();
		JdbcUtils.queryList(connection, sql, (resultSet) -> {
			ColumnDto columnDto = new ColumnDto();
			columnDto.setTableName(resultSet.getString("sequence_name"));
			columnDto.setComment("");
			sequenceList.add(columnDto);
		}, dbMetaObject.getName().toUpperCase());
		// A sequence is created only when the catalog has none by that name; otherwise an empty
		// array is returned.
		if (sequenceList.isEmpty()) {
			ScriptObject scriptObject = null;
			// A cache size of 1 maps to nocache. Example: a cache size of 20 gives "create
			// sequence seq_x cache 20 nocycle".
			if (dbMetaObject.getCacheSize() == 1) {
				scriptObject = new ScriptObject(ScriptAction.CREATE_SEQUENCE, "create sequence "
						+ dbMetaObject.getName().toLowerCase() + " nocache  nocycle\n");
			} else {
				scriptObject = new ScriptObject(ScriptAction.CREATE_SEQUENCE, "create sequence "
						+ dbMetaObject.getName().toLowerCase() + " cache " + dbMetaObject.getCacheSize() + " nocycle\n");
			}
			return new ScriptObject[] { scriptObject };
		}
		return new ScriptObject[] {};
	}

	private ScriptObject[] getCreateTableScript(final Table dbMetaObject) {
		Collection<ScriptObject> scriptObjects = new ArrayList<ScriptObject>(16);
		StringBuilder sBuilder = new StringBuilder();
		// count holds the non-stored columns and i the stored columns written so far, so the comma
		// is left off after the last stored column. Example: with 5 columns and 1 non-stored, the
		// first 3 stored columns get commas and the 4th does not.
		int count = 0;
		int i = 0;
		for (Column column : dbMetaObject.getColumns()) {
			if (!column.isStore()) {
				count += 1;
			}
		}
		sBuilder.append("create table ");
		sBuilder.append(dbMetaObject.getName().toLowerCase());
		sBuilder.append(" (\n");
		for (Column column : dbMetaObject.getColumns()) {
			if (column.isStore()) {
				if (ColumnType.STRING == column.getType()) {
					sBuilder.append(column.getColumnCode().toLowerCase() + " nvarchar2(" + column.getSize() + ")");
				} else if (ColumnType.DATE == column.getType()) {
					sBuilder.append(column.getColumnCode().toLowerCase() + " datetime");
				} else if (ColumnType.MEMO == column.getType()) {
					sBuilder.append(column.getColumnCode().toLowerCase() + " clob");
				} else if (ColumnType.BINARY == column.getType()) {
					sBuilder.append(column.getColumnCode().toLowerCase() + " blob");
				} else {
					sBuilder.append(column.getColumnCode().toLowerCase() + " numeric(" + column.getSize() + ", "
							+ column.getPrecision() + ")");
				}
				if (!column.isNullable()) {
					sBuilder.append(" not null");
				}
				i += 1;
				if (i != (dbMetaObject.getColumns().size() - count)) {
					sBuilder.append(",");
				}
				sBuilder.append("\n");
			}
		}
		sBuilder.append(")\n");
		if (StringUtils.isNotEmpty(dbMetaObject.getPartitionColumnCode())) {
			sBuilder.append("partition by range(" + dbMetaObject.getPartitionColumnCode().toLowerCase() + ")\n");
			sBuilder.append("(\n");
			// Partitions begin at the current moment, snapped to the start of the cycle below.
			Calendar beginTime = Calendar.getInstance();
			int partitionCount = dbMetaObject.getPartitionCount();
			for (int index = 0; index < partitionCount; index++) {
				if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
					// For yearly cycles the month is first set to the first month, so partitions
					// align to years.
					beginTime.set(Calendar.MONTH, beginTime.getMinimum(Calendar.MONTH));
				}
				// The day is set to the first of the month; the time of day is left as it was.
				beginTime.set(Calendar.DAY_OF_MONTH, beginTime.getMinimum(Calendar.DAY_OF_MONTH));
				// The end bound is the begin date plus cycleValue years or months, snapped again
				// to the first day (and the first month for yearly cycles).
				Calendar endTime = Calendar.getInstance();
				endTime.setTime(beginTime.getTime());
				if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
					endTime.add(Calendar.YEAR, dbMetaObject.getCycleValue());
				} else {
					endTime.add(Calendar.MONTH, dbMetaObject.getCycleValue());
				}
				if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
					endTime.set(Calendar.MONTH, beginTime.getMinimum(Calendar.MONTH));
				}
				endTime.set(Calendar.DAY_OF_MONTH, endTime.getMinimum(Calendar.DAY_OF_MONTH));
				String partitionName = "";
				// Partition names end with the begin date's year for yearly cycles and with year
				// and month otherwise.
				if (PartitionCycleType.YEAR == dbMetaObject.getPartitionCycleType()) {
					partitionName = dbMetaObject.getName().toLowerCase() + "_"
							+ CoreUtils.formatDate(beginTime.getTime(), "yyyy");
				} else {
					partitionName = dbMetaObject.getName().toLowerCase() + "_"
							+ CoreUtils.formatDate(beginTime.getTime(), "yyyyMM");
				}
				// Each bound is exclusive, so a row dated exactly on the end date falls into the
				// next partition.
				sBuilder.append("partition " + partitionName + " values less than (to_date('"
						+ CoreUtils.formatDate(endTime.getTime(), null) + "','YYYY-MM-DD')),\n");
				// The next partition starts where this one ended, so the ranges are contiguous.
				beginTime = endTime;
			}
			// Every generated partition ends with a comma, so this catch-all maxvalue partition
			// must come last.
			sBuilder.append("partition pmax values less than (maxvalue)\n");
			sBuilder.append(")\n");
		}
		scriptObjects.add(new ScriptObject(ScriptAction.CREATE_TABLE, sBuilder.toString()));
		return scriptObjects.toArray(new ScriptObject[scriptObjects.size()]);
	}

}
