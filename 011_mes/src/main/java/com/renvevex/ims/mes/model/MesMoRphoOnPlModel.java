/*
 * Lists mes_mo_rpho records whose rpho_stat is 2. Each record is joined with its bs_mo quantity,
 * product, cust, pt and scheduled pl, plus the wp and user names for both the gv and the bk
 * bs_mo_tpwp steps. Updates to org_code are checked by the relation rule added in the constructor.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("mes/mesMoOnRphoPl")
public class MesMoRphoOnPlModel extends MasterDataModel {

    public MesMoRphoOnPlModel () {
        setModelCode ("mes_mo_on_rpho_pl");
        setTableName ("mes_mo_rpho");
        
        // Every join is a left join, so a record still appears when its mo, schedule or step is
        // missing, with those columns null. The two bs_mo_tpwp aliases resolve gv_mo_tpwp_id and
        // bk_mo_tpwp_id separately. gv_user fills mes_gv_user_name and rpbk_user fills
        // mes_bk_user_name. bs_cust is matched on cust_code alone, without org_code.
        this.setBaseSelectSql("select mes_mo_rpho.*, mo.p_qty, mo.prod_code, m.prod_name, m.prod_desc, c.cust_code, c.cust_name, pt.pt_code, pt.pt_name, pl.pl_code, pl.pl_name, bmt1.wp_code mes_gv_wp_code, bw1.wp_name mes_gv_wp_name, iu1.user_name mes_gv_user_name, bmt2.wp_code mes_bv_wp_code, bw2.wp_name mes_bv_wp_name, iu2.user_name mes_bk_user_name,\n"
        		+ "ims_org.org_name,\n"
        		+ "vi_created_name.created_name,\n"
        		+ "vi_updated_name.updated_name\n"
        		+ "from mes_mo_rpho\n"
        		+ "left join bs_mo mo on mo.org_code = mes_mo_rpho.org_code and mo.mo_code = mes_mo_rpho.mo_code\n"
        		+ "left join vi_bs_prod m on m.org_code = mo.org_code and m.prod_code = mo.prod_code\n"
        		+ "left join bs_cust c on c.cust_code = mo.cust_code\n"
        		+ "left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n"
        		+ "left join bs_pl pl on pl.org_code = mo.org_code and pl.pl_code = bms.pl_code \n"
        		+ "left join bs_pt pt on pt.org_code = mo.org_code and pt.pt_code = mo.pt_code \n"
        		+ "left join bs_mo_tpwp bmt1 on bmt1.mo_tpwp_id = mes_mo_rpho.gv_mo_tpwp_id\n"
        		+ "left join bs_wp bw1 on bmt1.wp_code = bw1.wp_code and bmt1.org_code = bw1.org_code\n"
        		+ "left join ims_user iu1 on iu1.user_code = mes_mo_rpho.gv_user\n"
        		+ "left join bs_mo_tpwp bmt2 on bmt2.mo_tpwp_id = mes_mo_rpho.bk_mo_tpwp_id\n"
        		+ "left join bs_wp bw2 on bmt2.wp_code = bw2.wp_code and bmt2.org_code = bw2.org_code\n"
        		+ "left join ims_user iu2 on iu2.user_code = mes_mo_rpho.rpbk_user\n"
        		+ "left join ims_org on mes_mo_rpho.org_code = ims_org.org_code\n"
        		+ "left join vi_created_name on mes_mo_rpho.created_by = vi_created_name.user_code\n"
        		+ "left join vi_updated_name on mes_mo_rpho.updated_by = vi_updated_name.user_code\n"
        		+ "where mes_mo_rpho.rpho_stat = 2");
        
        // Checks org_code against the ims_org table on update, using the rule options given by
        // CoreUtils.bitOr(9L).
        this.addVerificationRule (new UpdateRelationVerificationRule ("org_code", "ims_org", CoreUtils.bitOr(9L)));
    }

	/**
	 * Sets no fixed parameters; the base SQL binds no named parameters, so it needs none.
	 */
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
	}

}
