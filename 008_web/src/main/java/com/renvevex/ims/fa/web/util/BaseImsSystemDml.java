/*
 * Builds ims_system rows keyed by system_code, turning a supplied system name into a message row
 * under "system_name_key." plus the code. The six-argument add assembles an INSERT_OR_UPDATE row
 * and routes it through the overriding add, and getArrayDml returns the message Dml.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

public class BaseImsSystemDml extends Dml implements AdditionalDml {

  public static final String SYSTEM_NAME_KEY_PREFIX = "system_name_key." ;

  private BaseImsMessageDml messageDml = new BaseImsMessageDml() ;
  public BaseImsSystemDml(){
    super("ims_system");
    // Only icon_code and system_sort are compared, so a changed background_color or is_preset
    // alone does not make a stored row count as different.
    setCompareColumns("icon_code","system_sort");
    setKeyColumns("system_code");
  }

  @Override
  public ScriptParams add(final ScriptParams dataRow) {
    // ims_system
    if( dataRow.existsAndNotEmpty("system_name")) {
      // For example, system code "s1" gives key "system_name_key.s1" on both the system row and
      // its message.
      dataRow.setString("system_name_key",SYSTEM_NAME_KEY_PREFIX + dataRow.getString("system_code"));
      ScriptParams row1 = messageDml.add(dataRow.getString("system_name_key") ,dataRow.getString("system_name"));
      row1.setString("msg_type", "c");   // 系统名称
    }
    // The raw name is always removed, so only its key is stored in ims_system.
    dataRow.remove("system_name");
    return super.add(dataRow);
  }

  public ScriptParams add(final String systemCode,final String systemName,final int systemSort,
                          final String iconCode,final String backgroundColor ,final String isPreset){
    ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
    dataRow.setString("system_code",systemCode);
    dataRow.setString("is_valid","y");
    dataRow.setString("system_name",systemName);
    dataRow.setInt("system_sort",systemSort);
    dataRow.setString("icon_code",iconCode);
    dataRow.setString("background_color",backgroundColor);
    // isPreset is stored exactly as passed, with no default applied.
    dataRow.setString("is_preset", isPreset);
    return add(dataRow);
  }

  @Override
  public Dml[] getArrayDml() {
    return new Dml[]{messageDml};
  }
}
