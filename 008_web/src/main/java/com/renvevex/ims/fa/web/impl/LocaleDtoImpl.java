/*
 * Mutable bean holding one locale's code, display name and date and time patterns, read through
 * LocaleDto. The getters never return null: code and name fall back to an empty string and the
 * patterns fall back to fixed defaults.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.web.util.LocaleDto;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class LocaleDtoImpl implements LocaleDto {

	private String localeCode;
	private String localeName;
	private String dateFormat;
	private String timeFormat;

	@Override
	public String getLocaleCode() {
		return localeCode != null ? localeCode : "";
	}

	@Override
	public String getLocaleName() {
		return localeName != null ? localeName : "";
	}

	@Override
	public String getDateFormat() {
		// Null and empty both give "yyyy-MM-dd", while the code and name getters replace only null
		// and pass an empty string through.
		return StringUtils.isNotEmpty(dateFormat) ? dateFormat : "yyyy-MM-dd";
	}

	@Override
	public String getTimeFormat() {
		return StringUtils.isNotEmpty(timeFormat) ? timeFormat : "HH:mm:ss";
	}

	public void setLocaleCode(final String localeCode) {
		this.localeCode = localeCode;
	}

	public void setLocaleName(final String localeName) {
		this.localeName = localeName;
	}

	public void setDateFormat(final String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setTimeFormat(final String timeFormat) {
		this.timeFormat = timeFormat;
	}

	@Override
	public String toString() {
		// Reflection prints the raw fields, so an unset format shows as null here even though its
		// getter returns the default.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
