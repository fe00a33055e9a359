/*
 * Supplies the model code, the key and the lookup query for SPC monitoring templates
 * (bs_spc_rtemp). It does not override check.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * <p>
 * SPC监控项目信息校验<br/>
 * </p> 
 */
public class BsSpcRtempCheckDataIntercept extends AbstractCheckDataIntercept {

  public String getModelCode() {
    return "bs_spc_rtemp";
  }

  /**
   * rtemp_code alone identifies a template, so no org_code is part of the key.
   */
  @Override public String[] getKeyColumns(DataRow params) {
    return new String[]{"rtemp_code"};
  }

  public String getSql(DataRow params) {
    // The description text is taken from ims_message for current_locale_code. Because of the left
    // join, the template is still returned when there is no text in that locale, with
    // rtemp_desc_value then null.
    String sql = "select bs_spc_rtemp.rtemp_code, ims_message.msg_value as rtemp_desc_value, bs_spc_rtemp.remark\n"
        + "from bs_spc_rtemp \n"
        + "left join ims_message on bs_spc_rtemp.rtemp_desc_key = ims_message.msg_key\n"
        + "and ims_message.locale_code =:current_locale_code\n" + "where bs_spc_rtemp.rtemp_code=:rtemp_code";
    return sql;
  }

}
