/*
 * Declares view vi_bs_mo_smt over bs_mo rows with is_over and is_cancel 'n', mo_stat other than 4
 * and a phase of phase_type 2, giving one row per bs_mo_sched entry.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsMoSmtView extends View {

   public ViBsMoSmtView() {
      super("vi_bs_mo_smt", "SMT工单备料视图");
      // The windows run after the where filter, so only qualifying members count. Within an org's
      // mo_grp, is_prochk_ and mtrl_mp_stat_ take the members' smallest value, and rw numbers rows
      // per pl_code by pbdate starting at 1. Rows without a mo_grp keep their own values and get
      // rw 1.
      setBody("select a.*,b.pl_code,case when a.mo_grp is null then is_prochk \n" +
              "else min(a.is_prochk) over(partition by a.org_code,a.mo_grp) end is_prochk_,\n" +
              "case when a.mo_grp is null then a.mtrl_mp_stat \n" +
              "    else min(a.mtrl_mp_stat) over(partition by a.org_code,a.mo_grp) end mtrl_mp_stat_,\n" +
              "case when a.mo_grp is null then 1 \n" +
              "    else row_number() over(partition by a.org_code,a.mo_grp,b.pl_code order by a.org_code,a.mo_grp,b.pbdate) end rw\n" +
              "from bs_mo a\n" +
              "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
              "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
              "where a.is_over='n'\n"+
              "and a.is_cancel='n'\n"+
              "and a.mo_stat<>4\n"+
              "and c.phase_type=2");
   }
}
