/*
 * Defines the view vi_pcb_prod, which lists bs_mtrl rows with mtrl_ptype 2 or 3 under product
 * aliases (prod_code, prod_name, prod_desc), along with their phase type and name.
 * PcbCycleHoldModel joins this view to add product names to cycle rows.
 */
package com.renvevex.ims.pcb.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViPcbProdView extends View {

    public ViPcbProdView() {
        super("vi_pcb_prod", "PCB产品视图");
        // The inner join to bs_phase on org_code and phase_code drops any material whose phase has
        // no matching row, so such a product is absent here and absent from every query that joins
        // this view.
        String sql = "select a.mtrl_code  prod_code,a.mtrl_name  prod_name,a.mtrl_desc  prod_desc,a.global_id,a.org_code,a.erp_mtrl_code,a.mtrl_spcl,\n" +
                "a.mtrl_ptype,a.pack_qty,a.min_sk_qty,a.max_sk_qty,\n" +
                "a.mtrl_lev,a.mg_type,a.is_use_sku,a.pkg_cap,\n" +
                "a.is_msd,a.is_led,a.is_mtrl_crs,a.is_bomver_ctrl,\n" +
                "a.nctl_ld,a.std_warn_fpy,a.std_warn_fr,a.is_valid,\n" +
                "a.mtype_code,a.remark,a.is_lb_mp,\n" +
                "a.prod_model,a.munit,a.sl_code,a.store_code,\n" +
                "a.is_ld_qc,a.domain_type,a.prewk_type_code,a.is_sample_qc,\n" +
                "a.is_esd,a.specs_code,\n" +
                "b.phase_type,b.phase_code,b.phase_name\n" +
                "from bs_mtrl a \n" +
                "inner join bs_phase b on a.org_code = b.org_code and a.phase_code = b.phase_code\n" +
                "where a.mtrl_ptype in (2,3)\n";
        setBody(sql);
    }

}
