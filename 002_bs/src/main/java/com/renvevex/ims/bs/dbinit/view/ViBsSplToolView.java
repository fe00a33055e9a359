/*
 * Exposes bs_item rows of item_type 2 as view vi_bs_spl_tool, renaming item_code and item_value to
 * spl_tool_code and spl_tool_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 检验工具视图
 */
@DbMetaData
public class ViBsSplToolView extends View {

   public ViBsSplToolView() {
      super("vi_bs_spl_tool", "检验工具视图");
      setBody("select global_id,org_code,item_code spl_tool_code, item_value spl_tool_name,is_valid,remark from bs_item where item_type=2");
   }

}
