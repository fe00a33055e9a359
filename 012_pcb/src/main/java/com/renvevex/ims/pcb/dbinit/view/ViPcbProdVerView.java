/*
 * Defines the view vi_pcb_prod_ver, with one row per SKU header in bs_mtrl_sku_hd. It exposes
 * sku_code as prod_ver and the material's code, name and description as prod_code, prod_name and
 * prod_desc, together with that SKU's PCB attributes.
 */
package com.renvevex.ims.pcb.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class ViPcbProdVerView extends View {

    public ViPcbProdVerView() {
        super("vi_pcb_prod_ver", "产品版本视图");
        // All three joins are inner joins, so a SKU header with no matching bs_mtrl_sku_hd_pcb,
        // bs_mtrl or ims_org row is left out. The where clause limits rows to materials with
        // mtrl_ptype 2 or 3.
        String sql = "select a.global_id,b.mtrl_code prod_code,b.mtrl_name prod_name,\n" +
                "b.mtrl_desc prod_desc,b.mtrl_ptype,a.sku_code prod_ver,a.is_valid,c.org_code,c.org_name,\n" +
                "d.layer_type,d.layer_count,d.prod_thick,d.pnl_length,d.pnl_width,d.pnl_area_m,d.set_length,d.set_width,d.set_area_m,d.pcs_length,d.pcs_width,d.pcs_area_m,d.pnl_pcs_qty,d.set_pcs_qty,d.pnl_set_qty,d.prod_type,d.prod_ipt_degree,d.is_defect_mapping,d.is_hold,d.mo_max_pnl_qty,d.merge_pnl_rd_qty\n" +
                "from bs_mtrl_sku_hd a\n" +
                "inner join bs_mtrl_sku_hd_pcb d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code and a.sku_code=d.sku_code\n" +
                "inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" +
                "inner join ims_org c on a.org_code =c.org_code \n" +
                "where b.mtrl_ptype in (2,3)";
        setBody(sql);
    }

}
