/*
 * Builds ims_param_type rows and, when a type name is supplied, a message row that holds that name
 * under the key "param_type_name_key." plus the type code, returned through getArrayDml.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

public class BaseImsParamTypeDml extends Dml implements AdditionalDml {

  public static final String PARAM_TYPE_NAME_KEY_PREFIX = "param_type_name_key." ;
  private BaseImsMessageDml messageDml = new BaseImsMessageDml() ;

  public BaseImsParamTypeDml(){
    super("ims_param_type");
    setKeyColumns("param_type_code");
  }

  @Override
  public ScriptParams add(final ScriptParams dataRow) {
    // The name key is set only for a non-empty name, so rows without a name carry no
    // param_type_name_key.
    if( dataRow.existsAndNotEmpty("param_type_name")) {
      dataRow.setString("param_type_name_key",PARAM_TYPE_NAME_KEY_PREFIX + dataRow.getString("param_type_code"));
      ScriptParams row1 = messageDml.add(dataRow.getString("param_type_name_key") ,dataRow.getString("param_type_name"));
      row1.setString("msg_type", "c");   // 资源参数类型名称
    }
    // The raw name is dropped after the message is queued, so only the key reaches the
    // ims_param_type row.
    dataRow.remove("param_type_name");
    return super.add(dataRow);
  }

  /**
   * 新增参数类型，同时增加参数类型名称消息
   */
  public ScriptParams add(final String paramTypeCode,final int seq,final String paramTypeName){
    // The convenience form always builds an INSERT row marked valid and routes it through the
    // overriding add so that the name message is created.
    ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
    dataRow.setString("param_type_code",paramTypeCode);
    dataRow.setInt("seq",seq);
    dataRow.setString("is_valid","y");
    dataRow.setString("param_type_name",paramTypeName);
    return add(dataRow);

  }

  @Override
  public Dml[] getArrayDml() {
    return new Dml[]{messageDml};
  }

}
