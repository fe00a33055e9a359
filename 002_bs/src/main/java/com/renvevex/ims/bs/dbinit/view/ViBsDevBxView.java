/*
 * Declares view vi_bs_dev_bx: bs_dev rows whose bs_dev_md entry has dmd_type 5, with dev_code and
 * dev_name renamed to msd_bx_code and msd_bx_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsDevBxView extends View {

   public ViBsDevBxView() {
      super("vi_bs_dev_bx", "烘烤箱视图");

      // The left join keeps devices that have no bs_dev_md_hk row, and gives them null msd_bx_te_l
      // and msd_bx_te_h.
      setBody("select a.global_id,a.dev_code msd_bx_code,a.dev_name msd_bx_name,c.msd_bx_te_l,c.msd_bx_te_h,a.msd_bx_te ,b.dmd_code,b.dmd_name,a.is_valid,a.org_code\n" +
              "from bs_dev a \n" +
              "  inner join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code\n" +
              "  left join bs_dev_md_hk c on a.org_code=c.org_code and a.dmd_code=c.dmd_code\n" +
              "where b.dmd_type=5 \n");
   }
}
