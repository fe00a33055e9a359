/*
 * Lists feeder maintenance records one row per detail item, for headers with eam_model_src 3 whose
 * spare model has smd_type 2. The first CTE narrows headers by the request filters and adds
 * feeder, spare model, device and line codes. The second ranks machine bindings per feeder so the
 * final select can show the latest order code as mo_code. maintenance_time is selected as an empty
 * string, and afterSelect fills it only for the mainlist select model.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("eam/feederMaintenanceQuery")
public class EamFeederMaintenanceModel extends QueryDataModel {
    /**
     * Server clock used by afterSelect for repairs still in progress.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    /**
     * Formats elapsed seconds into the maintenance_time text.
     */
    @Autowired
    protected BsService bsService;

    public EamFeederMaintenanceModel() {
        setModelCode("feeder_maintenance_query");
        setTableName("eam_uk_hd");

        // The $[column=param] fragments sit inside temp_eu_feeder, so they narrow the headers
        // before the detail and binding joins. eam_uk_dt is inner-joined, so a header without
        // detail items is not listed, and one with four items gives four rows keyed by the
        // detail's global_id. The binding join keeps only rn = 1, the row with the highest mn_inc
        // for that org and feeder.
        setBaseSelectSql(
                "with temp_eu_feeder as (\n" +
                        "select eu.*,spare.spare_code feeder_code,spare.spare_name feeder_name,spare.dev_code,spare.pl_code,spare.mf_dev_sn,md.smd_code,md.smd_name \n" +
                        "from eam_uk_hd eu \n" +
                        "inner join bs_spare spare on spare.org_code =eu.org_code and eu.ref_code =spare.spare_code \n" +
                        "inner join bs_spare_md md on spare.org_code =md.org_code and spare.smd_code = md.smd_code  \n" +
                        "where eu.eam_model_src = 3 and md.smd_type= 2 \n" +
                        "$[eu.uk_code=uk_code] \n" +
                        "$[eu.ref_code=feeder_code] \n" +
                        "$[eu.eam_model_code=smd_code] \n" +
                        "$[spare.mf_dev_sn=mf_dev_sn] \n" +
                        "$[eu.uk_user=uk_user] \n" +
                        "$[eu.rk_pedate =rk_pedate] \n" +
                        "$[eu.org_code =org_code] \n" +
                        "),\n" +
                        "temp_mn_lpn as (\n" +
                        "select l.org_code ,l.feeder_code ,l.sub_code ,l.pos_code ,l.pos_type ,l.mn_code,\n" +
                        "row_number() over(partition by l.org_code,l.feeder_code order by mn_inc desc) rn\n" +
                        "from bs_mn_lpn l\n" +
                        "inner join temp_eu_feeder t on t.org_code=l.org_code and t.feeder_code=t.feeder_code\n" +
                        "where 1=1 and l.is_bind ='y' and l.mn_src_type =2\n" +
                        ")\n" +
                        "select eud.global_id ,'' maintenance_time,eu.ref_code feeder_code,eu.feeder_name,eu.eam_model_code smd_code,eu.smd_name,eu.mf_dev_sn,eu.uk_user,eu.org_code,eu.uk_code,eu.uk_cyc_type,eu.uk_pbdate ,eu.uk_pedate ,eu.rk_pbdate ,eu.rk_pedate ,eu.uk_rs ,eu.pir ,eu.pre_day ,eu.uk_stat ,eu.stop_ts ,eu.stop_pts ,eu.is_sick ,eu.plan_type,\n" +
                        "bd.dev_code ,bd.dev_name,bp.pl_code,bp.pl_name,u.user_name eam_uk_user_name,bml.mn_code mo_code,eud.seq, eud.pj_code,eud.pj_name,eud.uk_dev_stat, eud.uk_mtd, eud.uk_std,eud.uk_dpart, eud.uk_ng_ctt, eud.uk_ng_mtd,r.org_name ,eu.created_by ,eu.created_date ,vcn.created_name,eud.remark ,eu.updated_by ,eu.updated_date ,vun.updated_name\n" +
                        "from temp_eu_feeder eu \n" +
                        "inner join eam_uk_dt eud on eud.org_code =eu.org_code and eu.uk_code = eud.uk_code \n" +
                        "left join bs_dev bd on bd.org_code =eu.org_code and eu.dev_code = bd.dev_code \n" +
                        "left join bs_pl bp on bp.org_code =eu.org_code and bp.pl_code = eu.pl_code \n" +
                        "left join ims_user u on eu.uk_user = u.user_code\n" +
                        "left join temp_mn_lpn bml on bml.org_code =eu.org_code and bml.feeder_code =eu.feeder_code and rn=1\n" +
                        "left join ims_org r on r.org_code =eu.org_code \n" +
                        "left join vi_created_name vcn on vcn.user_code = eu.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = eu.updated_by \n");
    }
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            // Without a caller sort, rows group by organisation, most recently updated first.
            selectParams.setOrderBy("org_code asc,updated_date desc");
        }
    }
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Only the mainlist select model gets durations. Every other model returns the empty
        // maintenance_time that the SQL selects.
        if(!"mainlist".equals(selectParams.getSelectModel())){
            return;
        }
        for (DataRow row : dataTable.getRows()){
            // With no repair start, the duration text is "0".
            if(row.isNull("rk_pbdate")){
                row.setString("maintenance_time","0");
            }else {
                // The server clock is read once per started row, though only the open-repair
                // branch uses it.
                long time = masterDaoHelper.getServerDateTime().getTime();
                // For a repair still open, the span is now minus start. Started two hours before
                // server time, the row gets 7,200,000 ms, passed as 7200 seconds.
                if(row.isNull("rk_pedate")){
                    long rkPbdate = row.getDate("rk_pbdate").getTime();
                    long maintenanceTime = time - rkPbdate;
                    String s = bsService.convertToDayHourMinutesSecond(maintenanceTime / 1000);
                    row.setString("maintenance_time",s);
                }else {
                    // For a finished repair, the span is end minus start, truncated to whole
                    // seconds by the division: 3,661,500 ms becomes 3661 seconds.
                    long rkPbdate = row.getDate("rk_pbdate").getTime();
                    long rkPedate = row.getDate("rk_pedate").getTime();
                    long maintenanceTime = rkPedate - rkPbdate  ;
                    String s = bsService.convertToDayHourMinutesSecond(maintenanceTime / 1000);
                    row.setString("maintenance_time",s);
                }
            }
        }
    }
}
