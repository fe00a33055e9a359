/*
 * Declares view vi_bs_prod as a filtered and renamed projection of bs_mtrl.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 视图
 */
@DbMetaData
public class ViBsProdView extends View {

    public ViBsProdView() {
        super("vi_bs_prod", "产品信息视图");
        // Only rows with mtrl_ptype 2 or 3 appear. mtrl_code, mtrl_name and mtrl_desc become
        // prod_code, prod_name and prod_desc, and the other listed columns pass through unchanged.
        setBody("select\tglobal_id,org_code,mtrl_code as prod_code,mtrl_name as prod_name,mtrl_desc as prod_desc,erp_mtrl_code,mtype_code,mtrl_spcl,mtrl_ptype,phase_code,prod_model,pack_qty,min_sk_qty,max_sk_qty,mtrl_lev,mg_type,is_use_sku,munit,pkg_cap,is_msd,is_led,sl_code,is_mtrl_crs,is_bomver_ctrl,is_lb_mp,prewk_type_code," +
                " nctl_ld,std_warn_fpy,std_warn_fr,store_code,is_valid,remark,created_by,created_date,updated_by,updated_date\n" +
                "from bs_mtrl where bs_mtrl.mtrl_ptype in (2,3)");
    }
}
