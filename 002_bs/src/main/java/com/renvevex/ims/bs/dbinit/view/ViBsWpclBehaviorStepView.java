/*
 * Declares view vi_bs_wpcl_behavior_step, which lists step rows per org and behavior_code. Rows
 * stored under org_code '.' form a template copied to each ims_org row other than '.', and the
 * final filter shows either the template steps or the org's own steps for each behavior, never a
 * mix of the two.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsWpclBehaviorStepView extends View {

   public ViBsWpclBehaviorStepView() {
      super("vi_bs_wpcl_behavior_step", "行为步骤明细视图");
      // The full join matches only on org, behavior_code and behavior_seq, not step_code. An org
      // row therefore merges with the template row of the same behavior_seq, and coalesce fills
      // its null columns from that template row. is_preset is 'y' when no org row matched.
      // is_user_behavior is the partition minimum, so it becomes 'n' if the org has a
      // bs_wpcl_behavior row or any own step for the behavior. For example, with template seqs 1
      // and 2 and an org row only at seq 1, seq 2 is hidden. The output drops both flags.
      setBody("with tmp_src_step as (\n" +
            "  select behavior_code,behavior_seq,step_code,node_type,is_step_loop,dev_data_code,input_length,before_msg,extend_attr\n" +
            "  from bs_wpcl_behavior_step where org_code='.'\n" +
            "),\n" +
            "tmp_src as (\n" +
            "  select a.org_code ,b.*\n" +
            "  from ims_org a cross join tmp_src_step b\n" +
            "  where a.org_code<>'.'\n" +
            "),\n" +
            "tmp_all as (\n" +
            "select \n" +
            "  coalesce(a.org_code,b.org_code) org_code,\n" +
            "  coalesce(a.behavior_code,b.behavior_code) behavior_code,\n" +
            "  coalesce(a.behavior_seq,b.behavior_seq) behavior_seq,\n" +
            "  coalesce(a.step_code,b.step_code) step_code,\n" +
            "  coalesce(a.node_type,b.node_type) node_type,\n" +
            "  coalesce(a.is_step_loop,b.is_step_loop) is_step_loop,\n" +
            "  coalesce(a.dev_data_code,b.dev_data_code) dev_data_code,\n" +
            "  coalesce(a.input_length,b.input_length) input_length,\n" +
            "  coalesce(a.before_msg,b.before_msg) before_msg,\n" +
            "  coalesce(a.extend_attr,b.extend_attr) extend_attr,\n" +
            "  a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n" +
            "  case when a.org_code is not null then 'n' else 'y' end is_preset\n" +
            "from (select *  from bs_wpcl_behavior_step where org_code<>'.') a \n" +
            "  full join tmp_src b on a.org_code=b.org_code and a.behavior_code=b.behavior_code and a.behavior_seq=b.behavior_seq \n" +
            "),\n" +
            "tmp_main as (\n" +
            "select a.*,min(case when b.org_code is not null then 'n' else a.is_preset end) over(partition by a.org_code,a.behavior_code) is_user_behavior\n" +
            "from tmp_all a\n" +
            "  left join bs_wpcl_behavior b on a.org_code=b.org_code and a.behavior_code=b.behavior_code\n" +
            ")\n" +
            "select org_code,behavior_code,behavior_seq,step_code,node_type,is_step_loop,dev_data_code,input_length,before_msg,extend_attr,\n" +
            "a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n" +
            "from tmp_main a\n" +
            "where is_preset=is_user_behavior");
   }
}
