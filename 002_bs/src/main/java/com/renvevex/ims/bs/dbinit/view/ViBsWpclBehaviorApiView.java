/*
 * Declares view vi_bs_wpcl_behavior_api, which lists API rows per org and behavior_code. Rows
 * stored under org_code '.' form a template copied to each ims_org row other than '.', and each
 * behavior shows either all of its template rows or only the org's own rows.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsWpclBehaviorApiView extends View {

   public ViBsWpclBehaviorApiView() {
      super("vi_bs_wpcl_behavior_api", "行为API明细视图");
      // The full join matches on org, behavior_code, behavior_seq and seq. coalesce prefers the
      // org value, and is_preset is 'y' for template-only rows. is_user_behavior becomes 'n' when
      // the org has a bs_wpcl_behavior row or any own API row for that behavior, since 'n' sorts
      // before 'y'. For example, if the template has seqs 1, 2 and 3 and the org stores only seq
      // 2, just seq 2 is shown.
      setBody("with tmp_src_api as (\n" +
            "  select behavior_code,behavior_seq,seq,api_seq,api_code\n" +
            "  from bs_wpcl_behavior_api where org_code='.'\n" +
            "),\n" +
            "tmp_src as (\n" +
            "  select a.org_code ,b.*\n" +
            "  from ims_org a cross join tmp_src_api b\n" +
            "  where a.org_code<>'.'\n" +
            "),\n" +
            "tmp_all as (\n" +
            "select \n" +
            "  coalesce(a.org_code,b.org_code) org_code,\n" +
            "  coalesce(a.behavior_code,b.behavior_code) behavior_code,\n" +
            "  coalesce(a.behavior_seq,b.behavior_seq) behavior_seq,\n" +
            "  coalesce(a.seq,b.seq) seq,\n" +
            "  coalesce(a.api_seq,b.api_seq) api_seq,\n" +
            "  coalesce(a.api_code,b.api_code) api_code,\n" +
            "  a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n" +
            "  case when a.org_code is not null then 'n' else 'y' end is_preset\n" +
            "from (select *  from bs_wpcl_behavior_api where org_code<>'.') a \n" +
            "  full join tmp_src b on a.org_code=b.org_code and a.behavior_code=b.behavior_code and a.behavior_seq=b.behavior_seq and a.seq=b.seq\n" +
            "),\n" +
            "tmp_main as (\n" +
            "select a.*,min(case when b.org_code is not null then 'n' else a.is_preset end) over(partition by a.org_code,a.behavior_code) is_user_behavior\n" +
            "from tmp_all a\n" +
            "  left join bs_wpcl_behavior b on a.org_code=b.org_code and a.behavior_code=b.behavior_code\n" +
            ")\n" +
            "select org_code,behavior_code,behavior_seq,seq,api_seq,api_code,\n" +
            "a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n" +
            "from tmp_main a\n" +
            "where is_preset=is_user_behavior");
   }
}
