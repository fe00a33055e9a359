/*
 * Queues preset locale rows into ims_locale, keyed by locale_code.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**多语言对应的数据载入
 * 
 *
 */
public class BaseImsLocaleDml extends Dml{
	public BaseImsLocaleDml() {
		super("ims_locale");
		setKeyColumns(new String[]{"locale_code"});
	}
	
	/**
	 * Every locale added here is marked is_valid "n" and is_preset "y"; the row goes through the
	 * inherited add with no further processing.
	 */
	public ScriptParams add(final String localeCode, final String localeName, final String dateFormat, final String timeFormat){
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("locale_code", localeCode);
        dataRow.setString("locale_name", localeName);
        dataRow.setString("date_format", dateFormat);
        dataRow.setString("time_format", timeFormat);
        dataRow.setString("is_valid", "n");
        dataRow.setString("is_preset", "y");
        return add(dataRow);
	}
	
}
