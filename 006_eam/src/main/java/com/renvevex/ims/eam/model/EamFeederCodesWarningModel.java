/*
 * Lists feeders that have reached a maintenance warning threshold, together with the slot,
 * position and order where each was last bound. A first CTE picks valid feeder spares (spare_stat
 * 0, smd_type 2) over their limits. A second picks each feeder's latest binding in a date window.
 * The final select joins the two with line, device, organisation and audit names. beforeSelect
 * supplies today's date, the window bounds and the organisation list the SQL needs.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("eam/eamFeederCodesWarningQuery")
public class EamFeederCodesWarningModel extends QueryDataModel {
    /**
     * Server clock for the day interval and the binding window.
     */
    @Autowired
    MasterDaoHelper masterDaoHelper;
    public EamFeederCodesWarningModel() {
        setModelCode("eam_feeder_codes_warning");
        setTableName("bs_spare");
        // eam_day_interval counts whole days from the last maintenance date up to :date1, using
        // the creation date if the feeder was never maintained; a feeder last maintained 30 days
        // ago gets 30. A feeder is kept if any one of the four thresholds is positive and reached,
        // so uk_warn_days 30 lists it, while a threshold of 0 never triggers. In temp_mn_lpn, rn 1
        // marks the binding with the highest mn_inc per org and feeder, and only that row is
        // joined. Feeders with no binding in the window still appear, with empty position columns.
        setBaseSelectSql(
                        "with temp_spare as (\n" +
                                "select * from (\n" +
                                "select spare.spare_code,spare.spare_code feeder_code,spare.spare_name feeder_name, md.smd_code, \n" +
                                "md.smd_name, spare.loc_stat , spare.org_code , \n" +
                                "md.uk_warn_times, \n" +
                                "md.uk_warn_days , \n" +
                                "md.fw_uk_warn_times, \n" +
                                "md.fw_uk_warn_days,  \n" +
                                "md.scrap_warn_times, \n" +
                                "md.scrap_warn_days,  \n" +
                                "spare.created_date,spare.tot_used_times, spare.uk_used_times, spare.last_uk_date,spare.mf_dev_sn,spare.pl_code ,spare.dev_code, \n" +
                                "spare.created_by,spare.updated_by,spare.updated_date,spare.remark,\n" +
                                "extract (day from to_timestamp(:date1,'yyyy-MM-dd') - to_timestamp(to_char(case when spare.last_uk_date is null then spare.created_date else spare.last_uk_date end,'yyyy-MM-dd'),'yyyy-MM-dd')) eam_day_interval\n" +
                                "from bs_spare spare\n" +
                                "inner join bs_spare_md md on spare.org_code =md.org_code and spare.smd_code = md.smd_code \n"+
                                "where  1=1 and spare.spare_stat =0 and md.smd_type=2 and spare.is_valid ='y' and md.is_valid ='y' and spare.org_code in(:org_power_list) \n" +
                                "$[spare.spare_code=spare_code] \n" +
                                "$[md.smd_code=smd_code] \n" +
                                "$[spare.pl_code=pl_code] \n" +
                                "$[spare.dev_code=dev_code] \n" +
                                "$[spare.last_uk_date=last_uk_date] \n" +
                                ") f where 1=1 and  \n" +
                                "( ( f.uk_warn_times>0 and f.uk_used_times>=f.uk_warn_times ) \n" +
                                "or( f.fw_uk_warn_times>0 and f.uk_used_times>=f.fw_uk_warn_times ) \n" +
                                "or( f.uk_warn_days>0 and f.eam_day_interval>=f.uk_warn_days ) \n" +
                                "or( f.fw_uk_warn_days >0 and f.eam_day_interval>=f.fw_uk_warn_days) )\n" +
                                "),\n" +
                                "temp_mn_lpn as (\n" +
                                "select s.org_code ,s.feeder_code ,l.sub_code ,l.pos_code ,l.pos_type ,l.mn_code mo_code,\n" +
                                "row_number() over(partition by l.org_code,l.feeder_code order by mn_inc desc) rn\n" +
                                "from bs_mn_lpn l\n" +
                                "inner join temp_spare s on l.org_code =s.org_code and l.feeder_code =s.feeder_code\n" +
                                "where 1=1 and l.is_bind ='y' and l.mn_src_type =2\n" +
                                "and (mn_out_date between :start and :end)\n" +
                                ")\n"+
                        "select cast(row_number ()over(order by 1) as varchar(128)) global_id,spare.* ,pl.pl_name ,dev.dev_name,mn.pos_code ,mn.pos_type ,mn.sub_code ,mn.mo_code,io.org_name,v.updated_name,vc.created_name\n"+
                        "from temp_spare spare\n" +
                        "left join temp_mn_lpn mn on mn.org_code =spare.org_code and mn.feeder_code = spare.feeder_code and mn.rn = 1\n" +
                        "left join bs_pl pl on pl.org_code =spare.org_code and spare.pl_code = pl.pl_code \n" +
                        "left join bs_dev dev on dev.org_code =spare.org_code and spare.dev_code = dev.dev_code \n" +
                        "left join ims_org io on io.org_code = spare.org_code \n" +
                        "left join vi_updated_name v on spare.updated_by = v.user_code\n" +
                        "left join vi_created_name vc on spare.created_by = vc.user_code\n" +
                        "where 1=1 \n" +
                        "$[mn.mo_code=mo_code] \n");
        setCheckOrgAuthority("n");
    }
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // Formatted to match the 'yyyy-MM-dd' pattern the SQL parses, so the time of day is
        // dropped and the interval counts calendar days.
        fixedParams.setObject("date1", DateTimeUtils.format(masterDaoHelper.getServerDateTime(),"yyyy-MM-dd"));
        // 上料记录只取最近180天至明天之间的
        fixedParams.setObject("start", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));
        // Since between includes both ends, the window runs from 180 days before now to 24 hours
        // after now.
        fixedParams.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
        // Default ordering is by organisation, then spare code, both ascending.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("org_code asc,spare_code asc");
        }
    }

}
