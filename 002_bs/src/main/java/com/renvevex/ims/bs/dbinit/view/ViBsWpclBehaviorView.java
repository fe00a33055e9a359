/*
 * Defines the view vi_bs_wpcl_behavior, which lists behaviors per organization. Template behaviors
 * under org_code '.' are expanded to every organization and overlaid with that organization's own
 * rows. Each row is then labelled with the name key of its undo API.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViBsWpclBehaviorView extends View {

    public ViBsWpclBehaviorView() {
        super("vi_bs_wpcl_behavior", "行为列表视图");

        StringBuilder sql = new StringBuilder("with tmp_src as (\n");
        sql.append("  select behavior_code,behavior_name_key,trade,force_undo,undo_api_code,behavior_type,struct_info,need_log,is_preset,is_valid \n");
        sql.append("  from bs_wpcl_behavior \n");
        sql.append("  where org_code='.'\n");
        sql.append("),\n");
        sql.append("tmp_orgbeh as( \n");
        sql.append("  select a.org_code,b.*\n");
        sql.append("  from ims_org a\n");
        // Joining on 1=1 pairs every organization except '.' with every template behavior.
        sql.append("    inner join tmp_src b on 1=1\n");
        sql.append("  where a.org_code<>'.'\n");
        sql.append("),\n");
        sql.append("tmp_behavior as (\n");
        // Each column falls back to the template on its own, so a null in an owned row shows the
        // template value while the row's other non-null columns stay as they are.
        sql.append("select  case when a.org_code is null then b.org_code else a.org_code end org_code ,\n");
        sql.append("  case when a.behavior_code is null then b.behavior_code else a.behavior_code end behavior_code ,\n");
        sql.append("  case when a.behavior_name_key is null then b.behavior_name_key else a.behavior_name_key end behavior_name_key,\n");
        sql.append("  case when a.trade is null then b.trade else a.trade end trade,\n");
        sql.append("  case when a.force_undo is null then b.force_undo else a.force_undo end force_undo,\n");
        sql.append("  case when a.undo_api_code is null then b.undo_api_code else a.undo_api_code end undo_api_code,\n");
        sql.append("  case when a.behavior_type is null then b.behavior_type else a.behavior_type end behavior_type,\n");
        sql.append("  case when a.struct_info is null then b.struct_info else a.struct_info end struct_info,\n");
        sql.append("  case when a.need_log is null then b.need_log else a.need_log end need_log,\n");
        sql.append("  case when a.is_preset is null then b.is_preset else a.is_preset end is_preset,\n");
        sql.append("  case when a.is_valid is null then b.is_valid else a.is_valid end is_valid,\n");
        // Audit columns come only from the owned row, so they are null for rows that exist only as
        // template copies.
        sql.append("  a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n");
        sql.append("from (select * from bs_wpcl_behavior where org_code<>'.')a\n");
        sql.append("  full join tmp_orgbeh b on a.org_code=b.org_code and a.behavior_code=b.behavior_code  \n");
        sql.append(")\n");
        sql.append("select a.*,b.api_name_key undo_api_name_key\n");
        sql.append("from tmp_behavior a \n");
        // The left join keeps behaviors that have no undo API or an unmatched code, and their
        // undo_api_name_key is left null.
        sql.append("  left join bs_wpcl_api b on a.undo_api_code=b.api_code\n");
        // Rows with an update date come first, newest first. Template-only rows, whose
        // updated_date is null, go last.
        sql.append("order by case when a.updated_date is null then 1 else 0 end, a.updated_date desc");
        setBody(sql.toString());
    }
}
