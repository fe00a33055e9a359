/*
 * Exposes bs_item rows of item_type 5 as view vi_bs_online_adj_reason, renaming item_code and
 * item_value to oladj_type_code and oladj_type_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 在线清点原因视图
 */
@DbMetaData
public class ViBsOnlineAdjReasonView extends View {

   public ViBsOnlineAdjReasonView() {
      super("vi_bs_online_adj_reason", "在线清点原因视图");
      setBody("select global_id,org_code,item_code oladj_type_code, item_value oladj_type_name,is_valid,remark from  bs_item where item_type = 5");
   }

}
