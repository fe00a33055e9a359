/*
 * Normalises ims_selector rows before passing them to the base add. The name becomes a message
 * row, missing flags get defaults, and every String value is trimmed. A second UPDATE row that
 * carries only where_sql is then queued on a separate Dml for the same table. The custom column
 * compare reports a difference only when the compared columns differ and the stored row's
 * is_modified is "n".
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.ColumnCompareImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

public class BaseImsSelectorDml extends Dml implements AdditionalDml {

  public static final String SELECTOR_NAME_KEY_PREFIX = "selector_name_key." ;

  private BaseImsMessageDml messageDml = new BaseImsMessageDml() ;
  private Dml mSelectorDml = new Dml("ims_selector");

  public BaseImsSelectorDml(){
    super("ims_selector");
    setKeyColumns("selector_code");
    setCompareColumns("list_table_name","where_sql","list_column","list_result_column",
            "list_sort_column","search_column","system_code","is_modified");
    // A stored row whose is_modified is "y" or null is treated as unchanged even if its columns
    // differ, so rows with such flags are not rewritten by this Dml.
    setColumnCompare(new ColumnCompareImpl(){
      @Override
      public boolean unEqual(final Dml source, final DataRow row, final ScriptParams params) {
        return super.unEqual(source, row, params)
                && "n".equals(row.getString("is_modified")) ;
      }
    });
    mSelectorDml.setKeyColumns("selector_code");
    // The mirror Dml compares only where_sql and has no is_modified check, so where_sql can still
    // change on rows that the main compare treats as unchanged.
    mSelectorDml.setCompareColumns("where_sql");
  }
  @Override
  public ScriptParams add(final ScriptParams scriptParams) {
    // ims_selector
    if( scriptParams.existsAndNotEmpty("selector_name")) {
      scriptParams.setString("selector_name_key",SELECTOR_NAME_KEY_PREFIX + scriptParams.getString("selector_code"));
      ScriptParams row1 = messageDml.add(scriptParams.getString("selector_name_key"), scriptParams.getString("selector_name"));
      row1.setString("msg_type", "c");   // 选择器名称
    }
    // selector_name is removed whenever present, even when empty, so it never reaches the table
    // row.
    if( scriptParams.exists("selector_name")) {
      scriptParams.remove("selector_name");
    }
    if(scriptParams.notExistsOrIsEmpty("is_modified")){
      scriptParams.setString("is_modified","n");
    }
    if(scriptParams.notExists("list_column_cfg")){
      scriptParams.setString("list_column_cfg","");
    }
    if(scriptParams.notExistsOrIsEmpty("is_preset")){
      scriptParams.setString("is_preset","y");
    }
    // An empty or missing where_sql becomes null, which the mirror row below then carries.
    if(scriptParams.notExistsOrIsEmpty("where_sql")){
      scriptParams.setString("where_sql",null);
    }
    // Trimming runs after the defaults, so " abc " becomes "abc"; null values and non-String
    // values are left as they are.
    for (String key : scriptParams.keySet()) {
      Object value = scriptParams.get(key);
      if (value != null && value instanceof String) {
        scriptParams.setString(key, scriptParams.getString(key).trim());
      }
    }
    // The mirror row is built after trimming, so its where_sql matches the trimmed value in the
    // main row.
    ScriptParams mRow = new ScriptParams(ScriptType.UPDATE);
    mRow.setString("selector_code",scriptParams.getString("selector_code"));
    mRow.setString("where_sql",scriptParams.getString("where_sql"));
    mSelectorDml.add(mRow);
    return super.add(scriptParams);
  }

  @Override
  public Dml[] getArrayDml() {
    return new Dml[]{mSelectorDml,messageDml};
  }
}
