/*
 * Defines the view vi_bs_wpcl_behavior_struct, which gives every organization its own set of
 * behavior structure rows. Template rows stored under org_code '.' are copied to each real
 * organization and then matched against that organization's own rows. After that, only one source
 * is kept for each organization and behavior. The constructor builds the query as chained CTEs and
 * passes the text to setBody.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViBsWpclBehaviorStructView extends View {

    public ViBsWpclBehaviorStructView() {
        super("vi_bs_wpcl_behavior_struct", "行为结构明细视图");

        StringBuilder sql = new StringBuilder("with tmp_src_struct as (\n");
        sql.append("  select behavior_code,behavior_seq,pre_behavior_seq,line_type,step_code,is_step_loop,pre_step_code,is_pre_step_loop,jump_rule\n");
        // Rows with org_code '.' act as templates, and the next CTE pairs each of them with every
        // organization.
        sql.append("  from bs_wpcl_behavior_struct where org_code='.'\n");
        sql.append("),\n");
        sql.append("tmp_src as (\n");
        sql.append("  select a.org_code ,b.*\n");
        sql.append("  from ims_org a cross join tmp_src_struct b\n");
        sql.append("  where a.org_code<>'.'\n");
        sql.append("),\n");
        sql.append("tmp_all as (\n");
        sql.append("select \n");
        sql.append("  coalesce(a.org_code,b.org_code) org_code,\n");
        sql.append("  coalesce(a.behavior_code,b.behavior_code) behavior_code,\n");
        sql.append("  coalesce(a.behavior_seq,b.behavior_seq) behavior_seq,\n");
        sql.append("  coalesce(a.pre_behavior_seq,b.pre_behavior_seq) pre_behavior_seq,\n");
        sql.append("  coalesce(a.line_type,b.line_type) line_type,\n");
        sql.append("  coalesce(a.step_code,b.step_code) step_code,\n");
        sql.append("  coalesce(a.is_step_loop,b.is_step_loop) is_step_loop,\n");
        sql.append("  coalesce(a.pre_step_code,b.pre_step_code) pre_step_code,\n");
        sql.append("  coalesce(a.is_pre_step_loop,b.is_pre_step_loop) is_pre_step_loop,\n");
        sql.append("  coalesce(a.jump_rule,b.jump_rule) jump_rule,\n");
        sql.append("  a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n");
        // 'n' marks a row the organization owns, and 'y' marks a row that exists only as a
        // template copy.
        sql.append("  case when a.org_code is not null then 'n' else 'y' end is_preset\n");
        sql.append("from (select *  from bs_wpcl_behavior_struct where org_code<>'.') a \n");
        // These five columns form the identity of a row, so an owned row replaces the template
        // copy with the same identity instead of appearing beside it.
        sql.append("  full join tmp_src b on a.org_code=b.org_code and a.behavior_code=b.behavior_code and a.behavior_seq=b.behavior_seq and a.pre_behavior_seq=b.pre_behavior_seq and a.line_type=b.line_type\n");
        sql.append("),\n");
        sql.append("tmp_main as (\n");
        // Because 'n' sorts before 'y', the minimum becomes 'n' as soon as the organization has
        // its own bs_wpcl_behavior row for this code or owns any struct row of it.
        sql.append("select a.*,min(case when b.org_code is not null then 'n' else a.is_preset end) over(partition by a.org_code,a.behavior_code) is_user_behavior\n");
        sql.append("from tmp_all a\n");
        sql.append("  left join bs_wpcl_behavior b on a.org_code=b.org_code and a.behavior_code=b.behavior_code\n");
        sql.append(")\n");
        sql.append("select org_code,behavior_code,behavior_seq,pre_behavior_seq,line_type,step_code,is_step_loop,pre_step_code,is_pre_step_loop,jump_rule,\n");
        sql.append("a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n");
        sql.append("from tmp_main a\n");
        // For example, with template rows for seq 1 and 2 and only an owned seq 1 row, the
        // partition value is 'n'. Only the owned seq 1 row survives, and template seq 2 is
        // dropped.
        sql.append("where is_preset=is_user_behavior");
        setBody(sql.toString());
    }
}
