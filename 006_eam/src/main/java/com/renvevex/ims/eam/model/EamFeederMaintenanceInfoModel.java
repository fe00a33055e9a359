/*
 * Counts feeder maintenance (eam_model_src 3, spare model type 2) per project, cycle type, method,
 * standard, part and organisation. A row_number global_id keys the grouped rows. beforeSelect
 * binds the permitted organisations and sorts the most frequent projects first.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;

@DataModel("eam/feederMaintenanceQueryInfo")
public class EamFeederMaintenanceInfoModel extends QueryDataModel {
    public EamFeederMaintenanceInfoModel() {
        setModelCode("feeder_maintenance_query_info");
        setTableName("eam_uk_hd");

        // Although eam_uk_dt is left-joined, eud.uk_code is not null drops headers without detail
        // items, so each count is a number of detail rows. The spare model is matched through the
        // header's eam_model_code.
        setBaseSelectSql("select eud.pj_code ,eud.pj_name ,eu.uk_cyc_type,count(1) eam_uk_times,eud.uk_mtd ,\n" +
                "eud.uk_std ,eud.uk_dpart, eu.org_code ,r.org_name,row_number ()over(order by 1 ) global_id\n" +
                "from eam_uk_hd eu \n" +
                "inner join bs_spare_md md on md.org_code =eu.org_code and md.smd_code = eu.eam_model_code \n" +
                "left join eam_uk_dt eud on eud.org_code =eu.org_code and eu.uk_code = eud.uk_code \n" +
                "left join ims_org r on r.org_code =eu.org_code\n" +
                "where eu.eam_model_src = 3 and md.smd_type= 2 and eud.uk_code is not null \n" +
                "and eu.org_code in(:org_power_list)\n" +
                "$[eud.pj_code=pj_code]\n" +
                "$[eu.uk_cyc_type=uk_cyc_type]\n" +
                "group by eud.pj_code ,eud.pj_name ,eu.uk_cyc_type,eud.uk_mtd ,eud.uk_std ,eud.uk_dpart,eu.org_code ,r.org_name");
        setCheckOrgAuthority("n");
    }
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // Fallback sort: highest eam_uk_times first, then project code descending.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("eam_uk_times desc,pj_code desc");
        }
    }
}
