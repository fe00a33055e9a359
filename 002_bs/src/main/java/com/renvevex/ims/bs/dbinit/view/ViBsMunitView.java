/*
 * Exposes bs_item rows of item_type 1 as view vi_bs_munit, renaming item_code and item_value to
 * munit and munit_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsMunitView extends View {

   public ViBsMunitView() {
      super("vi_bs_munit", "单位信息视图");
      setBody("select global_id,org_code, item_code munit, item_value munit_name,is_valid,remark from bs_item where item_type=1");
   }
}
