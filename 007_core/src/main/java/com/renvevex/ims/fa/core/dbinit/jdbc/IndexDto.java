/*
 * Holds one index entry as a mutable bean with a table name, an index name and a single column
 * code. Each String getter returns an empty string in place of a null field.
 */
package com.renvevex.ims.fa.core.dbinit.jdbc;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class IndexDto {
	private String tableName = StringUtils.EMPTY;
	private String indexName = StringUtils.EMPTY;
	private String columnCode = StringUtils.EMPTY;

	public String getTableName() {
		return tableName != null ? tableName : StringUtils.EMPTY;
	}

	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}

	public String getIndexName() {
		return indexName != null ? indexName : StringUtils.EMPTY;
	}

	public void setIndexName(final String indexName) {
		this.indexName = indexName;
	}

	public String getColumnCode() {
		return columnCode != null ? columnCode : StringUtils.EMPTY;
	}

	public void setColumnCode(final String columnCode) {
		this.columnCode = columnCode;
	}

	/**
	 * Reflects the raw fields, so a null stored by a setter prints as null, unlike its getter.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
