/*
 * Handles ims_ui_meta_data rows keyed by ui_meta_code. The comparison query left-joins ims_ui_meta
 * to read that entry's is_modified flag, and the custom compare counts a row as different whenever
 * the flag is not "y".
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.ColumnCompareImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptAction;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;

/**
 * 用户前端元数据
 */
public class BaseImsUiMetaDataDml extends Dml {
  public BaseImsUiMetaDataDml() {
    super("ims_ui_meta_data");
    setKeyColumns("ui_meta_code");
    setColumnCompare(new ColumnCompareImpl(){
      @Override
      public boolean unEqual(final Dml source, final DataRow row, final ScriptParams params) {
        // Stored column values are ignored. If no ims_ui_meta row matches, the left join gives a
        // null is_modified, which is not "y", so the row counts as different.
        return !"y".equals(row.getString("is_modified"));
      }
    });
  }

  /**
   * 获取比较的查询语句
   */
  @Override
  public ScriptObject getCompareSelectSql(final ScriptParams params) {
    // The single placeholder is meant for the ui_meta_code being compared.
    ScriptObject scriptObject = new ScriptObject(ScriptAction.DML,
            "select ims_ui_meta_data.ui_meta_code,ims_ui_meta.is_modified\n" +
                    "from ims_ui_meta_data\n" +
                    "left join ims_ui_meta on ims_ui_meta_data.ui_meta_code = ims_ui_meta.ui_meta_code\n" +
                    "where ims_ui_meta_data.ui_meta_code=?") ;
    return scriptObject;
  }
}
