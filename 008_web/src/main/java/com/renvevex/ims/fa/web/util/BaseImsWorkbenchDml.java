/*
 * Builds ims_workbench rows keyed by user_code, filling is_valid "y" and cfg_data "{}" when they
 * are missing or empty.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.ColumnCompare;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;

public class BaseImsWorkbenchDml extends Dml {

  public BaseImsWorkbenchDml(){
    super("ims_workbench");
    // The stored row is ignored. A row counts as different only when the incoming user_code is
    // exactly ".", so rows for any other user_code always compare as equal.
    setColumnCompare(new ColumnCompare() {
      @Override
      public boolean unEqual(final Dml source, final DataRow row, final ScriptParams params) {
        return params.existsAndNotEmpty("user_code")
                && ".".equals(params.getString("user_code")) ;
      }
    });
    setKeyColumns("user_code");
  }

  @Override
  public ScriptParams add(final ScriptParams scriptParams) {
    if(scriptParams.notExistsOrIsEmpty("is_valid")){
      scriptParams.setString("is_valid","y");
    }
    if(scriptParams.notExistsOrIsEmpty("cfg_data")){
      scriptParams.setString("cfg_data","{}");
    }
    return super.add(scriptParams);
  }
}
