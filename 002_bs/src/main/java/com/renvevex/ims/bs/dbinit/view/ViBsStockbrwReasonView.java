/*
 * Exposes bs_item rows of item_type 8 as view vi_bs_stockbrw_reason, renaming item_code and
 * item_value to stockbrw_reason_code and stockbrw_reason_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 在库物料借用原因视图
 */
@DbMetaData
public class ViBsStockbrwReasonView extends View {

   public ViBsStockbrwReasonView() {
      super("vi_bs_stockbrw_reason", "在库物料借用原因视图");
      setBody("select global_id,org_code,item_code stockbrw_reason_code, item_value stockbrw_reason_name,is_valid,remark from bs_item where item_type=8");
   }

}
