/*
 * Exposes bs_item rows of item_type 7 as view vi_bs_stocklock_reason, renaming item_code and
 * item_value to stocklock_reason_code and stocklock_reason_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 在库物料锁定原因视图
 */
@DbMetaData
public class ViBsStocklockReasonView extends View {

   public ViBsStocklockReasonView() {
      super("vi_bs_stocklock_reason", "在库物料锁定原因视图");
      setBody("select global_id,org_code,item_code stocklock_reason_code, item_value stocklock_reason_name,is_valid,remark from bs_item where item_type=7");
   }

}
