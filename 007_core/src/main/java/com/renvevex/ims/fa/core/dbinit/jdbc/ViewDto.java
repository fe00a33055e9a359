/*
 * Holds a view's name and comment as a mutable bean whose getters return an empty string in place
 * of a null field.
 */
package com.renvevex.ims.fa.core.dbinit.jdbc;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ViewDto {
	private String viewName = StringUtils.EMPTY;
	private String comment = StringUtils.EMPTY;

	public String getViewName() {
		return viewName != null ? viewName : StringUtils.EMPTY;
	}

	public void setViewName(final String viewName) {
		this.viewName = viewName;
	}

	public String getComment() {
		return comment != null ? comment : StringUtils.EMPTY;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	/**
	 * Reflects the raw fields, so a stored null prints as null.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
