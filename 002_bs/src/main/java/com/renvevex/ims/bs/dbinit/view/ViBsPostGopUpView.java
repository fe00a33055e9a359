/*
 * Declares view vi_bs_post_gop_up, which gives each bs_post_rgop row with a positive up_qty and a
 * valid bs_gop entry its up_qty range and next gop_code.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViBsPostGopUpView extends View {

   public ViBsPostGopUpView() {
      super("vi_bs_post_gop_up", "岗位职等升级视图");
      // tmp_gop numbers rows per org_code and ps_code by ascending up_qty, and each row joins the
      // row ranked after it. For example, thresholds 10 and 30 give a range of 10 to 29 that moves
      // to the second gop_code. The last row has no successor, so its range runs to
      // 99999999999999.0 and its up_gop columns point to itself.
      setBody("with tmp_gop as (\n" +
              "select a.global_id,a.org_code,a.ps_code,a.gop_code,b.gop_name,b.gop_level,a.up_qty,\n" +
              "row_number() over(partition by a.org_code,a.ps_code order by a.up_qty) rw \n" +
              "from bs_post_rgop a\n" +
              "inner join bs_gop b on a.org_code=b.org_code and a.gop_code=b.gop_code  \n" +
              "where a.up_qty>0  \n" +
              "and b.is_valid='y'\n" +
              ")\n" +
              "select a.global_id,a.org_code,a.ps_code,a.gop_code,a.gop_name,a.gop_level,\n" +
              "coalesce( b.gop_code,a.gop_code) up_gop_code ,\n" +
              "coalesce(b.gop_name,a.gop_name) up_gop_name ,\n" +
              "coalesce(b.gop_level,a.gop_level) up_gop_level,\n" +
              "a.up_qty low_up_qty ,\n" +
              "coalesce( b.up_qty-1,99999999999999.0) high_up_qty \n" +
              "from tmp_gop a\n" +
              "left join tmp_gop b on a.org_code=b.org_code and a.ps_code=b.ps_code and a.rw=b.rw-1 ");
   }


}
