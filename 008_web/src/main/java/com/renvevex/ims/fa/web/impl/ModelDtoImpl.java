/*
 * Holds a model's metadata and column list and builds SQL with named parameters from them.
 * getInsertSql lists the stored columns and binds each one as :code, or as a sequence call.
 * getModifySql and getDeleteSql take their filter from getWhereSql, which matches the
 * "old_"-prefixed values of a DataRow against key columns and then other columns. setColumns must
 * be called before any SQL method or getColumn, because those loops read columns without a null
 * check.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ModelDtoImpl implements ModelDto {

	private String modelCode;
	private boolean isValid = false;
	private String modelType;
	private String modelSql;
	private String modelLogMode;
	private String tableName;
	private String systemCode;
	private String remark;
	private Collection<ModelColumnDto> columns;
	private String[] keyColumnCodes;
	/**
	 * One DataRow is created per instance and returned as-is by getDefaultValues, so callers add
	 * their defaults into this shared row.
	 */
	private final DataRow DefaultValues = DataRowImpl.create();

	public String getModelCode() {
		return modelCode != null ? modelCode : "";
	}

	public void setModelCode(final String modelCode) {
		this.modelCode = modelCode;
	}

	public boolean isValid() {
		return this.isValid;
	}

	public void setValid(final boolean isValid) {
		this.isValid = isValid;
	}

	public String getModelType() {
		// A model with no type set reads as "t".
		return modelType != null ? modelType : "t";
	}

	public void setModelType(final String modelType) {
		this.modelType = modelType;
	}

	public String getModelSql() {
		return modelSql != null ? modelSql : "";
	}

	public void setModelSql(final String modelSql) {
		this.modelSql = modelSql;
	}

	@Override
	public String getTableName() {
		// Falls back to the model code: a model "sys_user" with no table name maps to table
		// "sys_user".
		return this.tableName != null ? this.tableName : this.getModelCode();
	}

	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}

	public String getModelLogMode() {
		return modelLogMode;
	}

	public void setModelLogMode(final String modelLogMode) {
		this.modelLogMode = modelLogMode;
	}

	public String getSystemCode() {
		return systemCode != null ? systemCode : "";
	}

	public void setSystemCode(final String systemCode) {
		this.systemCode = systemCode;
	}

	public String getRemark() {
		return remark != null ? remark : "";
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	@Override
	public Collection<ModelColumnDto> getColumns() {
		return columns;
	}

	@Override
	public String[] getKeyColumnCodes() {
		return this.keyColumnCodes;
	}

	public void setKeyColumnCodes(final String[] keyColumnCodes) {
		this.keyColumnCodes = keyColumnCodes;
	}

	public void setColumns(final Collection<ModelColumnDto> columns) {
		this.columns = columns;
	}

	@Override
	public String getInsertSql(final String tableName, final String[] sequenceColumns, final DatabaseType databaseType) {
		final StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("insert into " + tableName + "(");

		// sIndex counts the stored columns written so far. A comma goes before every one after the
		// first, so skipped non-stored columns leave no stray commas.
		int sIndex = 0;
		for (final ModelColumnDto columnDto : this.columns) {
			if (columnDto.isStore()) {
				if (++sIndex > 1) {
					sBuilder.append(",");
				}
				sBuilder.append(columnDto.getColumnCode());
			}
		}

		sBuilder.append(")\nvalues(");
		// The second pass walks the columns in the same order, so values line up with the column
		// list. For example, columns id, name and temp (not stored) with sequenceColumns {"id"} on
		// POSTGRESQL give "insert into t(id,name)\nvalues(nextval('id'),:name)".
		sIndex = 0;
		for (final ModelColumnDto columnDto : this.columns) {
			if (columnDto.isStore()) {
				if (++sIndex > 1) {
					sBuilder.append(",");
				}

				// 取得序列对应的SQL
				final boolean isSequence = sequenceColumns != null && ArrayUtils.contains(sequenceColumns, columnDto.getColumnCode());
				if (isSequence) {
					sBuilder.append(this.getSequenceSql(columnDto.getColumnCode(), databaseType));
					// continue skips the :code parameter, because the sequence call supplies this
					// value.
					continue;
				}

				sBuilder.append(":" + columnDto.getColumnCode());
			}
		}

		sBuilder.append(")");

		return sBuilder.toString();
	}

	@Override
	public String getModifySql(final DataRow dataRow, final String tableName) {
		final StringBuilder sBuilder = new StringBuilder();

		// The set list follows the DataRow's iteration order, and keys that are not stored model
		// columns are skipped. The "update ... set" prefix is written only at the first match, so
		// a row with no matching key yields just a space followed by the where clause.
		dataRow.forEach((key, value) -> {
			final ModelColumnDto columnDto = this.getColumn(key);
			if (columnDto != null && columnDto.isStore()) {
				if (sBuilder.length() > 0) {
					sBuilder.append(",");
				} else {
					sBuilder.append("update " + tableName + " set ");
				}
				// The new value binds under the plain key, while the where clause binds under the
				// old_ key. A row holding name and old_name therefore sets name=:name where
				// name=:old_name.
				sBuilder.append(key + "=:" + key);
			}
		});

		sBuilder.append(" ");
		sBuilder.append(this.getWhereSql(dataRow));

		return sBuilder.toString();
	}

	@Override
	public String getWhereSql(final DataRow dataRow) {
		final StringBuilder sBuilder = new StringBuilder();

		// 先处理关键字列
		dataRow.forEach((key, value) -> {
			// Only keys with the "old_" prefix take part, and old_global_id is always excluded.
			// CoreUtils.getColumnCode maps the key to the column code it names.
			if (key.startsWith("old_") && !key.equals("old_global_id")) {
				// 取得列编码
				final String columnCode = CoreUtils.getColumnCode(key);

				// 取得列模型
				final ModelColumnDto columnDto = this.getColumn(columnCode);
				if (columnDto != null && columnDto.isKey() && columnDto.isStore()) {
					if (sBuilder.length() > 0) {
						sBuilder.append(" and ");
					} else {
						sBuilder.append("where ");
					}
					// A null old value becomes "is null", since "=" never matches NULL in SQL, and
					// no parameter is bound for it.
					if (value == null) {
						sBuilder.append(columnCode + " is null");
					} else {
						// The parameter keeps the old_ name: key old_id produces "id=:old_id".
						sBuilder.append(columnCode + "=:" + key);
					}
				}
			}
		});

		// 再处理其它列
		dataRow.forEach((key, value) -> {
			if (key.startsWith("old_") && !key.equals("old_global_id")) {
				// 取得列编码
				final String columnCode = CoreUtils.getColumnCode(key);

				// 取得列模型
				final ModelColumnDto columnDto = this.getColumn(columnCode);
				// Stored non-key columns also join the filter, except DATE and MEMO types. The
				// statement then touches a row only if those other columns still hold their old
				// values too.
				if (columnDto != null && columnDto.isStore() && !columnDto.isKey()
						&& columnDto.getColumnType() != ColumnType.DATE
						&& columnDto.getColumnType() != ColumnType.MEMO
				) {
					if (sBuilder.length() > 0) {
						sBuilder.append(" and ");
					} else {
						sBuilder.append("where ");
					}
					if (value == null) {
						sBuilder.append(columnCode + " is null");
					} else {
						sBuilder.append(columnCode + "=:" + key);
					}
				}
			}
		});

		// Returns an empty string when no old_ key matches a stored column.
		return sBuilder.toString();
	}

	@Override
	public String getDeleteSql(final DataRow dataRow, final String tableName) {
		return "delete from " + tableName + " " + this.getWhereSql(dataRow);
	}

	@Override
	public ModelColumnDto getColumn(final String columnCode) {
		// Linear search in which the first matching code wins. Returns null when no column
		// matches, and callers check for that.
		for (final ModelColumnDto columnDto : this.columns) {
			if (columnDto.getColumnCode().equals(columnCode)) {
				return columnDto;
			}
		}
		return null;
	}

	@Override
	public DataRow getDefaultValues() {
		return this.DefaultValues;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * The sequence name goes verbatim into nextval('...'). Only POSTGRESQL is handled here, so
	 * ORACLE and DM, which ScriptGeneratorFactoryImpl does accept, throw UnsupportedDbException
	 * when a sequence column is used.
	 */
	public String getSequenceSql(final String sequence, final DatabaseType databaseType) {
		if (DatabaseType.POSTGRESQL == databaseType) {
			return "nextval('" + sequence + "')";
		}

		// 不支持的数据库
		throw new UnsupportedDbException(databaseType);
	}
}
