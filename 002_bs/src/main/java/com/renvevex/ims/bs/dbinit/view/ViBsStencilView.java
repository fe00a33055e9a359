/*
 * Declares view vi_bs_stencil from bs_mtool with model columns from bs_mtool_md, renaming
 * mtool_code and mtool_name to stencil_code and stencil_name.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsStencilView extends View {

   public ViBsStencilView() {
      super("vi_bs_stencil", "钢网信息视图");
      // Because the where clause tests bs_mtool_md.mmd_type=2, tools with no matching model row
      // are dropped as well. Only tools whose model has mmd_type 2 appear, despite the left join.
      setBody("select bs_mtool.global_id,bs_mtool.mtool_code as stencil_code,bs_mtool.mtool_name as stencil_name,bs_mtool.mmd_code,bs_mtool.mf_dev_sn,bs_mtool.sup_code,bs_mtool.mf_code,bs_mtool.asset_code,bs_mtool.loc_stat,bs_mtool.mtool_stat,\n" +
              "bs_mtool.store_code,bs_mtool.storeloc_code,bs_mtool.scrap_time,bs_mtool.mf_date,bs_mtool.pur_date,\n" +
              "bs_mtool.last_uk_date,bs_mtool.uk_used_times,bs_mtool.tot_used_times,bs_mtool.wp_code,bs_mtool.pl_code,\n" +
              "bs_mtool.dev_code,bs_mtool.po_code,bs_mtool.in_date,bs_mtool.iadj_date,bs_mtool.oadj_date,\n" +
              "bs_mtool.mtool_src_type,bs_mtool.is_valid,bs_mtool.remark,bs_mtool.org_code,\n" +
              "bs_mtool_md.mmd_name,bs_mtool_md.mmd_type\n" +
              "from bs_mtool left join bs_mtool_md on bs_mtool.org_code=bs_mtool_md.org_code \n" +
              "and bs_mtool.mmd_code = bs_mtool_md.mmd_code where bs_mtool_md.mmd_type=2");
   }
}
