/*
 * Lists repair records of assets, each with its asset name and model, its latest schedule state,
 * its fault details, user and organisation names, and a computed repair duration. The constructor
 * sets a fixed base SQL that uses the named parameters :org_power_list, :start and :end.
 * beforeSelect binds those parameters for each query, and afterSelect fills the duration column
 * once rows are loaded. The two hooks never share state; each query builds its own fixedParams.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("eam/eamAssetMaintenanceInfoQuery")
public class EamAssetMaintenanceInfoQueryModel extends QueryDataModel{

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Autowired
    protected BsService bsService;

    public EamAssetMaintenanceInfoQueryModel(){
        this.setModelCode("eam_asset_maintenance_info_query");
        this.setTableName("eam_rp");
        // temp_sch numbers schedule rows per org and repair code by seq descending, so the join on
        // rn = 1 keeps only the latest schedule row. temp_eam takes the asset name from bs_dev,
        // bs_mtool or bs_spare when eam_model_src is 1, 2 or 3, and the inner join on it drops
        // repair records with any other source. eam_repair_time is selected as an empty string so
        // the column exists for afterSelect to overwrite. eam_assign_stat is 'y' only for
        // assign_type 1 or 2.
        this.setBaseSelectSql("with temp_sch as ( \n" +
                " select s.org_code ,s.rp_code,s.assign_type ,s.rp_rev_stat,s.rp_rev_user, \n" +
                " row_number() over( partition by s.org_code ,s.rp_code order by seq desc) rn from eam_rp_sch s \n" +
                "left join eam_rp rp on rp.org_code = s.org_code and rp.rp_code = s.rp_code where 1 = 1 and s.org_code in(:org_power_list) \n" +
                "and rp.created_date between :start and :end \n" +
                "$[rp.ref_code = eam_code] \n" +
                "$[rp.eam_model_code = eam_model_code] \n" +
                "$[rp.rp_rs = rp_rs] \n" +
                "$[rp.org_code = org_code] \n" +
                "), \n" +
                "temp_eam as ( \n" +
                "select er.org_code,er.rp_code,er.ref_code eam_code, \n" +
                "bd.dev_name eam_name, \n" +
                "bdm.dmd_name eam_model_name \n" +
                "from eam_rp er \n" +
                "left join bs_dev bd on er.org_code = bd.org_code and er.ref_code = bd.dev_code \n" +
                "left join bs_dev_md bdm on er.org_code = bdm.org_code and bdm.dmd_code = bd.dmd_code \n" +
                "where er.eam_model_src = 1 \n" +
                "and er.org_code in(:org_power_list) \n" +
                "$[er.ref_code = eam_code] \n" +
                "$[er.eam_model_code = eam_model_code] \n" +
                "$[er.org_code = org_code] \n" +
                "union all \n" +
                "select er.org_code,er.rp_code,er.ref_code eam_code, \n" +
                "bm.mtool_name eam_name, \n" +
                "bmm.mmd_name eam_model_name \n" +
                "from eam_rp er \n" +
                "left join bs_mtool bm on er.org_code = bm.org_code and bm.mtool_code = er.ref_code and er.eam_model_src = 2 \n" +
                "left join bs_mtool_md bmm on er.org_code = bmm.org_code and bmm.mmd_code = bm.mmd_code \n" +
                "where er.eam_model_src = 2 \n" +
                "and er.org_code in(:org_power_list) \n" +
                "$[er.ref_code = eam_code] \n" +
                "$[er.eam_model_code = eam_model_code] \n" +
                "$[er.org_code = org_code] \n" +
                "union all \n" +
                "select er.org_code,er.rp_code,er.ref_code eam_code, \n" +
                "bs.spare_name eam_name, \n" +
                "bsm.smd_name eam_model_name \n" +
                "from eam_rp er \n" +
                "left join bs_spare bs on er.org_code = bs.org_code and bs.spare_code = er.ref_code and er.eam_model_src = 3 \n" +
                "left join bs_spare_md bsm on er.org_code = bsm.org_code and bsm.smd_code = bs.smd_code \n" +
                "where er.eam_model_src = 3 \n" +
                "and er.org_code in(:org_power_list) \n" +
                "$[er.ref_code = eam_code] \n" +
                "$[er.eam_model_code = eam_model_code] \n" +
                "$[er.org_code = org_code] \n" +
                ") \n" +
                "select rp.*,'' eam_repair_time, \n" +
                "erp.eam_code,erp.eam_name,erp.eam_model_name, \n" +
                "bft.fault_type_name,bfi.fault_item_desc, \n" +
                "rpu.user_name rp_name,reu.user_name receive_name,s.rp_rev_stat,s.rp_rev_user, \n" +
                "case when s.assign_type = 1 or s.assign_type = 2 then 'y' else 'n' end eam_assign_stat, \n" +
                "r.org_name,vcn.created_name,vun.updated_name \n" +
                "from  eam_rp rp \n" +
                "inner join temp_eam erp on erp.org_code = rp.org_code and erp.rp_code = rp.rp_code \n" +
                "left join temp_sch s on s.org_code = rp.org_code and s.rp_code = rp.rp_code and s.rn = 1 \n" +
                "left join bs_fault_type bft on rp.org_code =bft.org_code and rp.fault_type_code = bft.fault_type_code \n" +
                "left join bs_fault_item bfi on rp.org_code =bfi.org_code and rp.fault_item_code = bfi.fault_item_code \n" +
                "left join ims_user rpu on rpu.user_code = rp.rp_by \n" +
                "left join ims_user reu on reu.user_code = s.rp_rev_user \n" +
                "left join ims_org r on r.org_code = rp.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = rp.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = rp.updated_by \n" +
                "where 1 = 1 \n"
        );
        // The organisation limit is still applied, through the in(:org_power_list) clauses in the
        // SQL, which take the list bound in beforeSelect.
        this.setCheckOrgAuthority("n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // The parent hook runs first, so the values set below override any entries it places under
        // the same keys.
        super.beforeSelect(selectParams, fixedParams);
        // This list backs every in(:org_power_list) clause, in both CTEs and in all three union
        // branches.
        fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
        //若未输入报修日期，默认筛选报修日期为180天内
        fixedParams.setObject("start", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), -180));
        // The end is one day ahead of server time, so records created earlier today still fall
        // inside the between range.
        fixedParams.setObject("end", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // When present, the created_date conditions replace the defaults and are read as a pair:
        // the first is the start and the second, when present, is the end.
        List<ConditionDto> conditionDtos = new ArrayList<>(selectParams.getConditionDto("created_date"));
        if (!conditionDtos.isEmpty()) {
            // With a single created_date condition only start is replaced, and end keeps its
            // default of tomorrow.
            fixedParams.setObject("start", conditionDtos.get(0).getCondition().getValue());
            if (conditionDtos.size() > 1) {
                fixedParams.setObject("end", conditionDtos.get(1).getCondition().getValue());
            }
        }
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Other select modes return their rows untouched, so eam_repair_time keeps the empty
        // string from the SQL.
        if(!"mainlist".equals(selectParams.getSelectModel())){
            return;
        }
        for(DataRow row : dataTable.getRows()){
            //如果是未受理，则维修时间为0
            if(row.isNull("rk_pbdate")){
                row.setString("eam_repair_time","0");
            }else{
                //现在时间
                long timeNow = masterDaoHelper.getServerDateTime().getTime();
                //受理时间
                long rkPbdate = row.getDate("rk_pbdate").getTime();
                if(row.isNull("rk_pedate")){
                    //维修时间=现在时间-受理时间
                    long maintenanceTime = timeNow - rkPbdate;
                    // The difference is in milliseconds, and the converter is passed whole
                    // seconds; the division truncates any leftover milliseconds.
                    String timeStr = bsService.convertToDayHourMinutesSecond(maintenanceTime / 1000);

                    row.setString("eam_repair_time",timeStr);
                }else{
                    //完成时间
                    long rkPedate = row.getDate("rk_pedate").getTime();
                    //维修时间=完成时间-受理时间
                    long maintenanceTime = rkPedate - rkPbdate;
                    String timeStr = bsService.convertToDayHourMinutesSecond(maintenanceTime / 1000);
                    row.setString("eam_repair_time",timeStr);
                }
            }
        }
    }
}
