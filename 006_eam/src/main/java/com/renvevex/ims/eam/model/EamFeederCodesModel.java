/*
 * Counts maintenance records per feeder, covering headers with eam_model_src 3 whose spare model
 * has smd_type 2. The counts are grouped by feeder, spare model, device, line, project, method,
 * standard, cycle type and organisation. beforeSelect binds the permitted organisations and, by
 * default, sorts the most-maintained feeders first.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;

@DataModel("eam/feederCodes")
public class EamFeederCodesModel extends QueryDataModel {
    public EamFeederCodesModel() {
        setModelCode("feeder_codes");
        setTableName("eam_uk_hd");

        // count(1) becomes eam_uk_times. Because eam_uk_dt is left-joined, a header with two
        // detail items adds one to each of their project groups. A header with none adds one to a
        // group whose project columns are null. row_number supplies a global_id, since the grouped
        // rows have no single key.
        setBaseSelectSql(
             "select spare.spare_code feeder_code,spare.spare_name feeder_name,spare.mf_dev_sn ,md.smd_code ,md.smd_name ,bd.dev_code ,bd.dev_name ,bp.pl_name ,bp.pl_code ,\n" +
                     "eud.pj_code ,eud.pj_name ,eud.uk_mtd ,eud.uk_std,eu.uk_cyc_type,count(1) eam_uk_times , spare.org_code ,r.org_name, row_number ()over(order by 1 ) global_id\n" +
                     " from eam_uk_hd eu \n" +
                     "inner join bs_spare spare on spare.org_code =eu.org_code and eu.ref_code =spare.spare_code \n" +
                     "inner join bs_spare_md md on spare.org_code =md.org_code and spare.smd_code = md.smd_code \n" +
                     "left join eam_uk_dt eud on eud.org_code =eu.org_code and eu.uk_code = eud.uk_code \n" +
                     "left join bs_dev bd on bd.org_code =eu.org_code and spare.dev_code = bd.dev_code \n" +
                     "left join bs_pl bp on bp.org_code =eu.org_code and bp.pl_code = bd.pl_code \t\n" +
                     "left join ims_org r on r.org_code =eu.org_code\n" +
                     "where eu.eam_model_src = 3\n" +
                     "and md.smd_type= 2\n" +
                     "and eu.org_code in(:org_power_list)\n" +
                     "group by spare.spare_code,spare.spare_name,spare.mf_dev_sn ,md.smd_code ,md.smd_name,\n" +
                     "bd.dev_code ,bd.dev_name ,bp.pl_name ,bp.pl_code ,eud.pj_code ,eud.pj_name ,eud.uk_mtd ,eud.uk_std,eu.uk_cyc_type, spare.org_code ,r.org_name \n");
        // The SQL restricts organisations itself through :org_power_list, which beforeSelect
        // binds.
        setCheckOrgAuthority("n");
    }
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // Without a caller sort, the highest eam_uk_times comes first, and ties are broken by
        // feeder code descending.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("eam_uk_times desc,feeder_code desc");
        }
    }
}
