/*
 * Declares view vi_bs_mo_prewk, pairing each bs_mo row with its bs_mo_prog row of highest seq.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsMoPrewkView extends View {

   public ViBsMoPrewkView() {
      super("vi_bs_mo_prewk", "工单产前准备项视图");
      // Ranking by seq descending and keeping bs_rownum 1 picks the top row, so seqs 1, 2 and 3
      // keep 3. bs_mo rows with no progress row are dropped.
      setBody("select * from(\n" +
              "  select a.*,b.seq,b.moprewk_stat,\n" +
              "    row_number() over(partition by a.org_code,a.mo_code order by seq desc ) bs_rownum\n" +
              "  from bs_mo a \n" +
              "  inner join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
              ") x\n" +
              "where x.bs_rownum=1");
   }
}
