/*
 * Exposes bs_item rows of item_type 3 as view vi_bs_rp_tool, renaming item_code and item_value to
 * rp_tool_code and rp_tool_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 维修工具视图
 */
@DbMetaData
public class ViBsRpToolView extends View {

   public ViBsRpToolView() {
      super("vi_bs_rp_tool", "维修工具视图");
      setBody("select global_id,org_code,item_code rp_tool_code, item_value rp_tool_name,is_valid,remark from bs_item where item_type=3");
   }

}
