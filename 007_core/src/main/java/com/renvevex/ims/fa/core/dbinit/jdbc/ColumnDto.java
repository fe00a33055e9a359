/*
 * Holds the metadata of one table column as a plain mutable bean: the owning table and its
 * comment, the column code, name, type and comment, nullability, size and precision. Every String
 * getter turns a null field into an empty string. Callers can therefore compare or concatenate
 * values without null checks, even after a setter has stored null.
 */
package com.renvevex.ims.fa.core.dbinit.jdbc;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ColumnDto {
	/**
	 * String fields start empty rather than null. The setters can still store null, and the
	 * getters hide it.
	 */
	private String tableName = StringUtils.EMPTY;
	private String tableComment = StringUtils.EMPTY;
	private String columnCode = StringUtils.EMPTY;
	private String columnName = StringUtils.EMPTY;
	private String columnType = StringUtils.EMPTY;
	private String comment=StringUtils.EMPTY;
	/**
	 * A column counts as nullable, with zero size and precision, until a setter says otherwise.
	 */
	private boolean nullable = true;
	private int size = 0;
	private int precision = 0;

	public String getTableName() {
		return tableName != null ? tableName : StringUtils.EMPTY;
	}

	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}

	public String getColumnCode() {
		return columnCode != null ? columnCode : StringUtils.EMPTY;
	}

	public void setColumnCode(final String columnCode) {
		this.columnCode = columnCode;
	}

	public String getColumnName() {
		return columnName != null ? columnName : StringUtils.EMPTY;
	}

	public void setColumnName(final String columnName) {
		this.columnName = columnName;
	}

	public String getColumnType() {
		return columnType != null ? columnType : StringUtils.EMPTY;
	}

	public void setColumnType(final String columnType) {
		this.columnType = columnType;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(final boolean nullable) {
		this.nullable = nullable;
	}

	public int getSize() {
		return size;
	}

	public void setSize(final int size) {
		this.size = size;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(final int precision) {
		this.precision = precision;
	}

	public String getComment() {
		return comment != null ? comment : StringUtils.EMPTY;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTableComment() {
		return tableComment != null ? tableComment : StringUtils.EMPTY;
	}

	public void setTableComment(final String tableComment) {
		this.tableComment = tableComment;
	}
	
	/**
	 * Lists every field by reflection, one per line. It reads the raw fields, so a null stored by
	 * a setter prints as null here even though its getter returns an empty string.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
