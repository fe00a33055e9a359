/*
 * Exposes bs_item rows of item_type 6 as view vi_bs_pr_reason, renaming item_code and item_value
 * to pr_reason_code and pr_reason_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 采购原因视图
 */
@DbMetaData
public class ViBsPrReasonView extends View {

   public ViBsPrReasonView() {
      super("vi_bs_pr_reason", "采购原因视图");
      setBody("select global_id,org_code, item_code pr_reason_code, item_value pr_reason_name,is_valid,remark from bs_item where item_type=6");
   }

}
