/*
 * Defines the general work-plan data model over table bs_wplan, with one base query that returns
 * every plan column plus readable names and two y/n flags. The query left-joins lookup tables for
 * organisation, creator and updater names, customer, pt, supplier, SKU, analysis and lock-stock
 * user. It inner-joins bs_phase and bs_mtrl, so a plan with no matching phase or product row is
 * not returned. have_bom and have_wpmtrl both match on org_code, prod_code and a null-safe
 * bom_ver.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("bs/bsWplanNotIms")
public class BsWplanNotImsModel extends MasterDataModel{
    @Autowired
    private BsService bsService;

    /**
     * All setup happens in the constructor, so the model code, table and query are fixed as soon
     * as the instance exists.
     */
    public BsWplanNotImsModel() {//基础模板
        setModelCode("bs_wplan_General");
        setTableName("bs_wplan");
        // bom_ver is wrapped in CASE ... N'-' on both sides because NULL = NULL is not true in
        // SQL. With it, a plan with no version matches a BOM or bs_wpmtrl row with no version:
        // null and null both become '-', so have_bom is 'y'. have_wpmtrl counts only bs_wpmtrl
        // rows with is_valid = 'y'. lockstock_name comes from ims_user through the analysis row's
        // lockstock_user, so it is null when the plan has no bs_wplan_analy row.
        setBaseSelectSql("select bs_wplan.*,\n" +
                "case when bs_bom.org_code is not null then 'y' else 'n' end have_bom, \n" +
                "case when exists(select 1 from bs_wpmtrl x where bs_wplan.org_code =x.org_code  and bs_wplan.prod_code =x.prod_code and x.is_valid='y'\n" +
                "and case when bs_wplan.bom_ver is null then N'-' else bs_wplan.bom_ver end =case when x.bom_ver is null then N'-' else x.bom_ver end ) then 'y' else 'n' end  have_wpmtrl, \n" +
                "bs_phase.phase_name, \n" +
                "bs_phase.phase_type, \n" +
                "bs_mtrl.mtrl_name prod_name, \n" +
                "bs_mtrl.mtrl_desc prod_desc, \n" +
                "bs_mtrl.prod_model, \n" +
                "bs_cust.cust_name, \n" +
                "bs_pt.pt_name, \n" +
                "bs_sup.sup_name, \n" +
                "bs_mtrl_sku_hd.sku_name, \n" +
                "bs_wplan_analy.org_code org_code_analy, \n" +
                "bs_wplan_analy.mtrlfull_stat, \n" +
                "bs_wplan_analy.analy_code , \n" +
                "bs_wplan_analy.mtrlfull_bqty, \n" +
                "bs_wplan_analy.is_lockstock, \n" +
                "bs_wplan_analy.lockstock_user, \n" +
                "ims_user.user_name lockstock_name, \n" +
                "bs_wplan_analy.lockstock_date, \n" +
                "bs_wplan_analy.alloc_code, \n" +
                "ims_org.org_name,\n"+(""
                +"vi_created_name.created_name,\n"
                +"vi_updated_name.updated_name\n"
        )+"from bs_wplan\n"
                +"left join ims_org on bs_wplan.org_code = ims_org.org_code\n"+(""
                +"left join vi_created_name on bs_wplan.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on bs_wplan.updated_by=vi_updated_name.user_code\n"
        )+"left join bs_cust on bs_cust.cust_code = bs_wplan.cust_code \n" +
                "left join bs_pt on bs_wplan.org_code = bs_pt.org_code and bs_wplan.pt_code = bs_pt.pt_code\n" +
                "left join bs_sup on bs_sup.sup_code = bs_wplan.sup_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_wplan.org_code and bs_mtrl_sku_hd.mtrl_code = bs_wplan.prod_code and bs_mtrl_sku_hd.sku_code = bs_wplan.prod_sku_code \n" +
                "left join bs_bom on bs_wplan.org_code =bs_bom.org_code  and bs_wplan.prod_code = bs_bom.prod_code and \n" +
                "case when bs_wplan.bom_ver is null then N'-' else bs_wplan.bom_ver end =case when bs_bom.bom_ver is null then N'-' else bs_bom.bom_ver end  \n" +
                "inner join bs_phase on bs_wplan.org_code=bs_phase.org_code and bs_wplan.phase_code=bs_phase.phase_code  \n" +
                "inner join bs_mtrl bs_mtrl on bs_wplan.org_code=bs_mtrl.org_code and bs_wplan.prod_code=bs_mtrl.mtrl_code \n" +
                "left join bs_wplan_analy on bs_wplan.org_code=bs_wplan_analy.org_code and bs_wplan.wplan_code=bs_wplan_analy.wplan_code \n" +
                "left join ims_user on ims_user.user_code = bs_wplan_analy.lockstock_user \n");
    }
}
