/*
 * Builds ims_report rows, each with a name message and an ims_report_data row whose report_data is
 * a loader for a classpath resource. add(ScriptParams) fills default flags, queues the data row
 * and strips the fields that do not belong in ims_report before passing the row to the base add.
 * The five-argument add assembles such a row with a fresh global_id. Both companion Dmls are
 * returned by getArrayDml.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.BinaryResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

public class BaseImsReportDml extends Dml implements AdditionalDml {

  public static final String DEFAULT_REPORT_NAME = "Default" ;
  public static final String REPORT_NAME_KEY_PREFIX = "report_name_key." ;
  private BaseImsMessageDml messageDml = new BaseImsMessageDml() ;
  private Dml reportDataDml = new Dml("ims_report_data") ;

  public BaseImsReportDml() {
    super("ims_report");
    setKeyColumns("report_code");
    reportDataDml.setKeyColumns("report_code");
  }

  @Override
  public ScriptParams add(final ScriptParams dataRow) {
    // ims_report
    if( dataRow.existsAndNotEmpty("report_name")) {
      // For example, report code "r1" gives name key "report_name_key.r1", shared by the report
      // row and its message.
      dataRow.setString("report_name_key",REPORT_NAME_KEY_PREFIX + dataRow.getString("report_code"));
      ScriptParams row1 = messageDml.add(dataRow.getString("report_name_key") ,dataRow.getString("report_name"));
      row1.setString("msg_type","v");
    }
    // Defaults are filled only when the key is missing: is_valid "y", report_type "g", is_preset
    // "y".
    if( dataRow.notExists("is_valid")) {
      dataRow.setString("is_valid", "y");
    }
    if( dataRow.notExists("report_type")){
      dataRow.setString("report_type","g");
    }
    if(dataRow.notExists("is_preset")){
      dataRow.setString("is_preset","y");
    }
    // ims_report_data
    ScriptParams reportDataRow = new ScriptParams(ScriptType.INSERT) ;
    reportDataRow.setString("report_code",dataRow.getString("report_code"));
    reportDataRow.setObject("report_data",new BinaryResourceDelayLoaderImpl(dataRow.getString("file_class_path_name")));
    reportDataDml.add(reportDataRow);

    // These fields are removed only after the data row has taken the path; removing them earlier
    // would hand the loader a missing path.
    dataRow.remove("report_name");
    dataRow.remove("file_class_path_name");
    return super.add(dataRow);
  }

  public ScriptParams add(final String reportCode,final String menuCode,final String reportName,final String reportType,final String fileClassPathName){
    ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
    // Each call draws a new global_id, so adding the same report twice gives two different ids.
    dataRow.setString("global_id",UUID_HELPER.next());
    dataRow.setString("report_code",reportCode);
    dataRow.setString("menu_code",menuCode);
    dataRow.setString("report_name",reportName);
    dataRow.setString("report_type",reportType);
    dataRow.setString("file_class_path_name",fileClassPathName);
    return add(dataRow);

  }

  @Override
  public Dml[] getArrayDml() {
    return new Dml[]{messageDml,reportDataDml};
  }
}
