/*
 * Registers one selector definition, vi_pcb_wp, for the pcb system: a list of work processes read
 * from the view vi_pcb_wp. The constructor fills a single ScriptParams typed INSERT_OR_UPDATE with
 * the code, validity flag, optional where clauses, display and result columns, then hands it to
 * add. Callers narrow the list by passing the flag and value parameters named inside the where_sql
 * blocks.
 */
package com.renvevex.ims.pcb.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml {

    public ImsSelectorDml() {
        // A single row object; only one selector is defined here, so it is created once and added
        // once.
        ScriptParams dataRow = null;
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "pcb");
        dataRow.setString("selector_code", "vi_pcb_wp");
        dataRow.setString("is_valid", "y");
        // Each ${...} block is a separate optional condition switched by a named flag. Most flags
        // compare to 'y', but not_exists_pcb_ws_dt, not_exists_pcb_wp_factor and exists_bs_tpwp
        // compare to 1, so a caller must pass the matching value. For example, is_pcb_step='y'
        // with wp_code keeps step processes other than wp_code that are not already a sub_wp_code
        // in pcb_sub_wp for the same org. Likewise, is_bs_mo_tpwp_not_ble keeps processes in the
        // order's bs_mo_tpwp routing that no bs_mo_pcb row of that order references through
        // ble_mo_tpwp_id.
        dataRow.setString("where_sql", "${ and 'y'=:is_file_wp_code and vi_pcb_wp.wp_code<>:wp_code}  \n " +
                "${and 'y'=:is_pcb_step and vi_pcb_wp.is_wp_step='y' and vi_pcb_wp.wp_code<>:wp_code \n" +
                "and not exists (select 1 from pcb_sub_wp where pcb_sub_wp.org_code = vi_pcb_wp.org_code and pcb_sub_wp.sub_wp_code=vi_pcb_wp.wp_code) }\n" +
                " ${and 'y'=:is_pcb_after and vi_pcb_wp.wp_code<>:wp_code }\n"+
                " ${and 'y'=:is_bs_mo_tpwp_not_ble and exists (select 1 from bs_mo_tpwp b where b.wp_code = vi_pcb_wp.wp_code and b.org_code =:org_code and b.mo_code =:mo_code) and not exists " +
                "(select 1 from bs_mo_tpwp c inner join bs_mo_pcb d on c.mo_tpwp_id = d.ble_mo_tpwp_id where c.wp_code = vi_pcb_wp.wp_code and d.org_code =:org_code and d.mo_code =:mo_code) }\n" +
                "${ and 1=:not_exists_pcb_ws_dt and not exists (\n" +
                "select 1 from pcb_ws_dt p where p.org_code=vi_pcb_wp.org_code and p.wp_code = vi_pcb_wp.wp_code)}\n" +
                "${ and 1=:not_exists_pcb_wp_factor and not exists (\n" +
                "select 1 from pcb_wp_factor f where vi_pcb_wp.org_code = f.org_code and vi_pcb_wp.wp_code = f.wp_code)}\n" +
                "${ and 1=:exists_bs_tpwp and exists (select 1 from bs_tpwp b where vi_pcb_wp.org_code = b.org_code and vi_pcb_wp.wp_code = b.wp_code and b.tp_code =:tp_code)}\n" +
                "${and 'y'=:wp_code_exist_in_mo and exists (select 1 from bs_mo_tpwp b where b.wp_code =vi_pcb_wp.wp_code and b.org_code =vi_pcb_wp.org_code and b.mo_code =:mo_code)}\n");

        dataRow.setString("selector_name", "工序列表");
        dataRow.setString("list_table_name", "vi_pcb_wp");
        // Columns shown in the list; each is qualified by the view name and includes the org
        // fields alongside the process and phase fields.
        dataRow.setString("list_column", "vi_pcb_wp.wp_code,vi_pcb_wp.wp_name,vi_pcb_wp.phase_code,vi_pcb_wp.phase_name,\n"
                + "vi_pcb_wp.phase_type,vi_pcb_wp.file_wp_code,vi_pcb_wp.is_clct_wp,vi_pcb_wp.is_tf_lb,\n"
                + "vi_pcb_wp.lbtype_code,vi_pcb_wp.new_lbtype_code,vi_pcb_wp.ps_code,\n"
                + "vi_pcb_wp.gop_code,vi_pcb_wp.pt_code,vi_pcb_wp.component_type,vi_pcb_wp.is_valid,\n"
                + "vi_pcb_wp.org_code,vi_pcb_wp.org_name,vi_pcb_wp.remark\n");
        // The picked row's wp_code is what the selector hands back, and the same column orders the
        // list.
        dataRow.setString("list_result_column", "wp_code");
        dataRow.setString("list_sort_column", "wp_code");

        add(dataRow);
    }

}
