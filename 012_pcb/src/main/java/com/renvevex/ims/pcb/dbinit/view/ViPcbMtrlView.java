/*
 * Defines the database view vi_pcb_mtrl, which combines the general material columns from bs_mtrl
 * with the PCB columns from bs_mtrl_pcb and the organization name. The constructor passes the view
 * name and its label to View, then supplies the select text through setBody.
 */
package com.renvevex.ims.pcb.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViPcbMtrlView extends View {

    public ViPcbMtrlView() {
        super("vi_pcb_mtrl", "PCB物料视图");
        // The inner join keeps only materials that have a bs_mtrl_pcb row with the same org_code
        // and mtrl_code. The left join to ims_org keeps a material whose org is missing and leaves
        // org_name null. The where clause limits rows to mtrl_ptype 0 or 1 and domain_type 2.
        String sql = "select bm.global_id,bm.org_code,ims_org.org_name,bm.mtrl_code,bm.mtrl_name,bm.mtrl_desc,bm.erp_mtrl_code,bm.mtype_code,bm.mtrl_spcl,bm.mtrl_ptype,\n" +
                "bm.phase_code,bm.prod_model,bm.pack_qty,bm.min_sk_qty,bm.max_sk_qty,bm.mtrl_lev,bm.mg_type,bm.is_use_sku,bm.munit,bm.pkg_cap,\n" +
                "bm.is_msd,bm.is_led,bm.sl_code,bm.is_mtrl_crs,bm.is_bomver_ctrl,bm.nctl_ld,bm.std_warn_fpy,bm.std_warn_fr,bm.is_lb_mp,\n" +
                "bm.is_ld_qc,bm.store_code,bm.domain_type,bm.is_valid,bm.prewk_type_code,bm.is_sample_qc,bm.is_esd,bm.specs_code ,bm.remark,\n" +
                "bmp.pcb_mtrl_type,bmp.deduction ,bmp.pp_length ,bmp.pp_width ,bmp.pp_thick ,bmp.mtrl_wastage ,bmp.pp_unit ,bmp.copper_length ,\n" +
                "bmp.copper_width ,bmp.copper_thick ,bmp.ink_colour ,bmp.ink_wait_time ,bmp.open_shelf_time ,bmp.max_visc ,bmp.min_visc ,\n" +
                "bmp.board_copper_thick ,bmp.board_length ,bmp.board_width ,bmp.board_thick ,bmp.resin_temp_dpart ,bmp.resin_temp_times ,\n" +
                "bmp.resin_cool_dpart ,bmp.frozen_qty ,bmp.thaw_time ,bmp.film_length ,bmp.film_width ,bmp.film_thick ,bmp.plate_length ,\n" +
                "bmp.plate_width ,bmp.flake_length ,bmp.flake_width \n" +
                "from bs_mtrl bm \n" +
                "inner join bs_mtrl_pcb bmp on bm.org_code = bmp.org_code and bm.mtrl_code = bmp.mtrl_code \n" +
                "left join ims_org on bm.org_code = ims_org.org_code\n" +
                "where bm.mtrl_ptype in (0,1) and bm.domain_type = 2\n";
        setBody(sql);
    }

}
