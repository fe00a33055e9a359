/*
 * Exposes bs_item rows of item_type 4 as view vi_bs_rp_meth, renaming item_code and item_value to
 * rp_meth_code and rp_meth_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 维修方法视图
 */
@DbMetaData
public class ViBsRpMethView extends View {

   public ViBsRpMethView() {
      super("vi_bs_rp_meth", "维修方法视图");
      setBody("select global_id,org_code,item_code rp_meth_code, item_value rp_meth_name,is_valid,remark from bs_item where item_type=4");
   }

}
