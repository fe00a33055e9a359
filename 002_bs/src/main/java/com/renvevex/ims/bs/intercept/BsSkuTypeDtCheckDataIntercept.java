/*
 * Supplies the model code and single-record query for SKU parameter detail records
 * (bs_sku_type_dt). It does not override check.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * SKU参数明细档案校验及数据装载<br/>
 * </p> 
 */
public class BsSkuTypeDtCheckDataIntercept extends AbstractCheckDataIntercept {

  @Autowired
  protected CheckHelper checkHelper;

  public String getModelCode() {
    return "bs_sku_type_dt";
  }

  /**
   * A row is keyed by three values together: org_code, sku_type_code and sku_type_value. All three
   * must be bound.
   */
  public String getSql(DataRow params) {
    String sql = "select bs_sku_type_dt.* from bs_sku_type_dt \n"
        + "where bs_sku_type_dt.org_code =:org_code and bs_sku_type_dt.sku_type_code =:sku_type_code "
        + "and bs_sku_type_dt.sku_type_value =:sku_type_value ";
    return sql;
  }
}
