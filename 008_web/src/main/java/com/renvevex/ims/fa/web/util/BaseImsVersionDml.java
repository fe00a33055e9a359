/*
 * Builds ims_version rows keyed by version number and locale. Each row's date is converted with a
 * fixed GMT+08 zone, and its version list is a text loader for a classpath resource. parseDate
 * turns yyyy-MM-dd strings into Date values that callers can pass to add.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class BaseImsVersionDml extends Dml {
  public BaseImsVersionDml(){
    super("ims_version");
    setKeyColumns("version_no","locale_code");
  }

  public ScriptParams add(final String versionNo,final String localeCode,final Date versionDate,
                          final String versionType,final String fileClassPathName){
    ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
    dataRow.setString("version_no",versionNo);
    dataRow.setString("locale_code",localeCode);
    // The zone is given explicitly, so the conversion does not depend on the server's default time
    // zone.
    dataRow.setDate("version_date", DateTimeUtils.convertDateWithTimeZone(versionDate,
            TimeZone.getTimeZone("GMT+08")));
    dataRow.setString("version_type",versionType);
    dataRow.setObject("version_list",new TextResourceDelayLoaderImpl(fileClassPathName));
    // remark is always stored as an empty string.
    dataRow.setString("remark","");
    return super.add(dataRow);
  }

  public Date parseDate(final String dateText){
    try {
      // Only the yyyy-MM-dd pattern is accepted. A ParseException is wrapped in the unchecked
      // SystemException, so callers need no checked handling.
      return DateTimeUtils.parseDate(dateText,new String[]{"yyyy-MM-dd"});
    } catch (ParseException e) {
      throw new SystemException(e.getMessage(),e);
    }
  }
}
