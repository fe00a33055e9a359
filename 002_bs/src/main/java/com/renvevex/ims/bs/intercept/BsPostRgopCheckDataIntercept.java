/*
 * Describes the post-to-group configuration (bs_post_rgop) for the shared check framework. It
 * supplies the model code and the query that loads one record. check adds no rejection rule, so
 * every check_type value passes.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 岗位基础组织配置 校验及数据装载<br/>
 * </p> 
 */
public class BsPostRgopCheckDataIntercept extends AbstractCheckDataIntercept {

  @Autowired
  protected MessageHelper messageHelper;
  @Autowired
  protected CheckHelper checkHelper;

  public String getModelCode() {
    return "bs_post_rgop";
  }

  /**
   * The record is keyed by org_code and gop_code. Both joins are left joins, so a bs_post_rgop row
   * is still returned when no ims_org or bs_gop row matches, with the joined columns then null.
   */
  public String getSql(final DataRow params) {
    String sql = "select bs_post_rgop.gop_code, \n" + "bs_gop.gop_name, \n" + "bs_gop.gop_level, \n"
        + "bs_gop.is_valid, \n" + "bs_gop.org_code, \n" + "ims_org.org_name,bs_gop.remark \n"
        + " from bs_post_rgop \n" + "left join ims_org on bs_post_rgop.org_code =ims_org.org_code \n"
        + "left join bs_gop on bs_gop.org_code = bs_post_rgop.org_code and bs_gop.gop_code = bs_post_rgop.gop_code \n"
        + "where bs_post_rgop.org_code =:org_code and bs_post_rgop.gop_code =:gop_code ";
    return sql;
  }

  @Override public void check(final DataRow params, final DataRow dataRow) {
    CoreUtils.getBigInteger(params, "check_type");
  }
}
