/*
 * Defines the view vi_bs_wpcl_loc, which lists hardware locations per organization together with
 * the name keys of their behavior and default behavior. Location rows are merged the same way as
 * behaviors. Templates under org_code '.' are expanded to every organization and overlaid column
 * by column with that organization's own rows. The behavior merge is rebuilt inline as
 * vi_bs_wpcl_behavior_t. The final select joins it twice, once for each behavior column, each time
 * within the location's own organization.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViBsWpclLocView extends View {

    public ViBsWpclLocView() {
        // Passes the view name and its descriptive label to the base class.
        super("vi_bs_wpcl_loc", "硬件位置列表视图");

        StringBuilder sql = new StringBuilder("with tmp_src as (\n");
        sql.append("  select loc_code,loc_name_key,behavior_code,def_behavior_code,hardware_type,need_print,print_direction,behavior_chg_stat,is_preset,is_valid \n");
        sql.append("from bs_wpcl_loc where org_code='.'\n");
        sql.append("),\n");
        sql.append("tmp_orgloc as( \n");
        sql.append("  select a.org_code,b.*\n");
        sql.append("  from ims_org a\n");
        // Pairs every organization except '.' with every template location.
        sql.append("    inner join tmp_src b on 1=1\n");
        sql.append("  where a.org_code<>'.'\n");
        sql.append("),\n");
        sql.append("tmp_loc as (\n");
        // Each column takes the owned value when it is not null and otherwise the template value.
        // For example, an owned row whose hardware_type is null still shows the template's
        // hardware_type.
        sql.append("select  case when a.org_code is null then b.org_code else a.org_code end org_code ,\n");
        sql.append("  case when a.loc_code is null then b.loc_code else a.loc_code end loc_code ,\n");
        sql.append("  case when a.loc_name_key is null then b.loc_name_key else a.loc_name_key end loc_name_key,\n");
        sql.append("  case when a.behavior_code is null then b.behavior_code else a.behavior_code end behavior_code ,\n");
        sql.append("  case when a.def_behavior_code is null then b.def_behavior_code else a.def_behavior_code end def_behavior_code ,\n");
        sql.append("  case when a.hardware_type is null then b.hardware_type else a.hardware_type end hardware_type,\n");
        sql.append("  case when a.need_print is null then b.need_print else a.need_print end need_print,\n");
        sql.append("  case when a.print_direction is null then b.print_direction else a.print_direction end print_direction,\n");
        sql.append("  case when a.behavior_chg_stat is null then b.behavior_chg_stat else a.behavior_chg_stat end behavior_chg_stat,\n");
        sql.append("  case when a.is_preset is null then b.is_preset else a.is_preset end is_preset,\n");
        sql.append("  case when a.is_valid is null then b.is_valid else a.is_valid end is_valid,\n");
        // Audit columns come only from the owned row, so they are null for template-only
        // locations.
        sql.append("  a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n");
        sql.append("from (select * from bs_wpcl_loc where org_code<>'.')a\n");
        // Matching on organization and loc_code lets an owned row replace the template copy
        // instead of adding a second row.
        sql.append("  full join tmp_orgloc b on a.org_code=b.org_code and a.loc_code=b.loc_code  \n");
        sql.append("),\n");
        // From here to vi_bs_wpcl_behavior_t, the text repeats the query body of
        // ViBsWpclBehaviorView as literal SQL. Edits to that view's query are therefore not
        // carried over here.
        sql.append("tmp_src_t as (\n");
        sql.append("  select behavior_code,behavior_name_key,trade,force_undo,undo_api_code,behavior_type,struct_info,need_log,is_preset,is_valid \n");
        sql.append("  from bs_wpcl_behavior where org_code='.'\n");
        sql.append("),\n");
        sql.append("tmp_orgbeh as( \n");
        sql.append("  select a.org_code,b.*\n");
        sql.append("  from ims_org a\n");
        sql.append("    inner join tmp_src_t b on 1=1\n");
        sql.append("  where a.org_code<>'.'\n");
        sql.append("),\n");
        sql.append("tmp_behavior as (\n");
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
        sql.append("  a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n");
        sql.append("from (select * from bs_wpcl_behavior where org_code<>'.')a\n");
        sql.append("  full join tmp_orgbeh b on a.org_code=b.org_code and a.behavior_code=b.behavior_code  \n");
        sql.append("),\n");
        sql.append("vi_bs_wpcl_behavior_t as (\n");
        sql.append("select a.*,b.api_name_key undo_api_name_key\n");
        sql.append("from tmp_behavior a \n");
        sql.append("  left join bs_wpcl_api b on a.undo_api_code=b.api_code\n");
        sql.append(")\n");
        // Both name keys resolve codes against the merged behaviors of the location's
        // organization, so a code that exists only as a template behavior still gets its name key.
        sql.append("select a.*,b.behavior_name_key,c.behavior_name_key def_behavior_name_key\n");
        sql.append("from tmp_loc a \n");
        sql.append("  left join vi_bs_wpcl_behavior_t b on a.org_code=b.org_code and a.behavior_code=b.behavior_code\n");
        // A second alias is needed because behavior_code and def_behavior_code can name different
        // behaviors. Left joins keep locations whose codes match nothing, with a null name key.
        sql.append("  left join vi_bs_wpcl_behavior_t c on a.org_code=c.org_code and a.def_behavior_code=c.behavior_code\n");
        // Owned rows with an update date sort newest first, and rows with no update date go last.
        sql.append("order by case when a.updated_date is null then 1 else 0 end, a.updated_date desc ");

        setBody(sql.toString());
    }
}
