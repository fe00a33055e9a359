/*
 * Describes one column of a model: code, order, type, size and precision, flags and a default
 * value, filled by setters and read through ModelColumnDto. ModelDtoImpl uses isStore, isKey and
 * getColumnType to choose which columns go into the insert, update and where SQL it builds. String
 * getters turn null into an empty string, but columnType, columnTypeDesc and defValue can be null.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.util.ModelColumnDto;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ModelColumnDtoImpl implements ModelColumnDto {

	private String modelCode;
	private String columnCode;
	private int seq;
	private ColumnType columnType;
	private String columnTypeDesc;
	private int columnSize;
	private int columnPrecision;
	/**
	 * A column built without any flag setters is not a key, not required, not read-only, and is
	 * stored.
	 */
	private boolean isKey = false;
	private boolean isRequired = false;
	private boolean isReadonly = false;
	/**
	 * When isStore is false, the column is left out of every SQL statement ModelDtoImpl builds.
	 */
	private boolean isStore = true;
	private Object defValue;
	private String remark;

	public String getModelCode() {
		return modelCode != null ? modelCode : "";
	}

	public void setModelCode(final String modelCode) {
		this.modelCode = modelCode;
	}

	@Override
	public String getColumnCode() {
		// Returning "" for null lets ModelDtoImpl.getColumn call equals on the code without a null
		// check.
		return columnCode != null ? columnCode : "";
	}

	public void setColumnCode(final String columnCode) {
		this.columnCode = columnCode;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(final int seq) {
		this.seq = seq;
	}

	@Override
	public ColumnType getColumnType() {
		return columnType;
	}

	public void setColumnType(final ColumnType columnType) {
		this.columnType = columnType;
	}

	@Override
	public String getColumnTypeDesc() {
		return columnTypeDesc;
	}

	public void setColumnTypeDesc(final String columnTypeDesc) {
		this.columnTypeDesc = columnTypeDesc;
	}

	@Override
	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(final int columnSize) {
		this.columnSize = columnSize;
	}

	@Override
	public int getColumnPrecision() {
		return columnPrecision;
	}

	public void setColumnPrecision(final int columnPrecision) {
		this.columnPrecision = columnPrecision;
	}

	@Override
	public boolean isKey() {
		return this.isKey;
	}

	public void setKey(final boolean isKey) {
		this.isKey = isKey;
	}

	@Override
	public boolean isRequired() {
		// A key always counts as required: after setKey(true) and setRequired(false) this still
		// returns true, so setRequired(false) cannot clear it for a key column.
		return this.isRequired || this.isKey();
	}

	public void setRequired(final boolean isRequired) {
		this.isRequired = isRequired;
	}

	public boolean isReadonly() {
		return this.isReadonly;
	}

	public void setReadonly(final boolean isReadonly) {
		this.isReadonly = isReadonly;
	}

	@Override
	public boolean isStore() {
		return this.isStore;
	}

	public void setStore(final boolean isStore) {
		this.isStore = isStore;
	}

	public Object getDefValue() {
		return this.defValue;
	}

	public void setDefValue(final Object defValue) {
		this.defValue = defValue;
	}

	public String getRemark() {
		return remark != null ? remark : "";
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	@Override
	public String toString() {
		// The reflective dump shows the raw isRequired field, which can read false for a key
		// column even though isRequired() returns true.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
