/*
 * Creates and advances plan headers in eam_uk_hd for scheduled jobs, using the database server
 * time as the single "now" for each run. eamJobForUk picks pending periodic headers (plan_type 1,
 * uk_stat 0, cycle types 2 to 6) whose uk_pbdate falls in a window, checks the referenced device,
 * mtool or spare, and passes each header to the matching plan service. eamJobForDevSpotCheck and
 * eamJobForMtoolSpotCheck create cycle type 1 headers for today for every eligible object that has
 * none yet, skipping organisations with no working time today. Every job returns a DataRow into
 * which per-row exceptions are collected, so one failing row does not stop the others.
 */
package com.renvevex.ims.common.service.eam;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.devmanage.EamUkDevPlanService;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamUkMtoolPlanService;
import com.renvevex.ims.common.service.eam.sparemanage.EamUkSparePlanService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EamUkPlanJobService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private ConfigHelper configHelper;
    @Autowired
    private EamUkComService eamUkComService;
    @Autowired
    private EamUkDevPlanService eamUkDevPlanService;
    @Autowired
    private EamUkMtoolPlanService eamUkMtoolPlanService;
    @Autowired
    private EamUkSparePlanService eamUkSparePlanService;
    @Autowired
    private BsService bsService;

    /**
     * Returns an empty result when nothing is due; otherwise result holds only exceptions that
     * were not BusinessException.
     */
    public DataRow eamJobForUk() {
        DataRow result = DataRowImpl.create();
        //统一使用数据库时间
        DataRow comParam = DataRowImpl.create();
        // Taken from the database rather than the JVM so the plan services compare against the
        // same clock that the SQL window below uses.
        Date now = masterDaoHelper.getServerDateTime();
        comParam.setDate("now", now);
        //读取需要产生计划日期
        String sql = "select org_code,uk_code,uk_cyc_type, ref_code,eam_model_code,eam_model_src,updated_by,uk_pbdate,uk_stat,remark from eam_uk_hd where plan_type=1 " +
                " and uk_stat=0 " +
                " and uk_cyc_type in (2,3,4,5,6)  ";
        // The window runs from one day back to pre_day days ahead of today, e.g. pre_day 3 selects
        // uk_pbdate from yesterday up to three days ahead; if the database type matches none of
        // the three branches, no date condition is added and every pending header of those cycle
        // types is selected.
        DatabaseType datebaseType = configHelper.getDatabaseType();
        if ("PostgreSQL".equals(datebaseType.getDesc())) {
            sql += " and uk_pbdate<=now() + (pre_day ||' day')::interval and uk_pbdate>=now()-'1 day'::interval ";
        } else if ("Oracle".equals(datebaseType.getDesc())) {
            sql += " and uk_pbdate<=current_date+pre_day and uk_pbdate>=current_date-1  ";
        } else if ("dm".equals(datebaseType.getDesc())) {//达梦数据库差异
            sql += " and uk_pbdate<=add_days(current_date,pre_day) and uk_pbdate>=add_days(current_date,-1) ";
        }

        // Sorting by source and model keeps headers for the same model next to each other during
        // the loop.
        sql += " order by eam_model_src,eam_model_code ";

        DataTable dsHd = masterDaoHelper.select(sql);
        // An empty header set returns the empty result.
        if (dsHd.isEmpty()) {
            return result;
        }

        // The three status queries bind :org_code and :ref_code directly from the header row,
        // which is passed as the parameter row.
        String devStatSql = "select d.dev_code,d.dev_stat, md.dmd_code " +
                " from bs_dev d " +
                " left join bs_dev_md md on md.org_code=d.org_code and md.dmd_code=d.dmd_code " +
                " where d.org_code=:org_code and d.dev_code=:ref_code and d.is_valid='y' ";
        String mtoolStatSql = "select m.mtool_code,m.mtool_stat,m.tot_used_times,m.created_date,md.mmd_code,md.scrap_warn_times,md.scrap_warn_days " +
                " from bs_mtool m " +
                " left join bs_mtool_md md on md.org_code=m.org_code and md.mmd_code=m.mmd_code " +
                " where m.org_code=:org_code and m.mtool_code=:ref_code and m.is_valid='y' ";
        String spareStatSql = "select s.spare_code,s.spare_stat,s.tot_used_times,s.created_date, md.smd_code,md.scrap_warn_times,md.scrap_warn_days from bs_spare s " +
                " left join bs_spare_md md on md.org_code=s.org_code and md.smd_code=s.smd_code where s.org_code=:org_code and s.spare_code=:ref_code and s.is_valid='y' ";
        for (DataRow dsHdRow : dsHd.getRows()) {
            try {
                DataRow statRow;
                //产生同一电子模板同一台设备、工装或备件
                if (dsHdRow.getInt("eam_model_src") == 1) {
                    statRow = masterDaoHelper.selectOne(devStatSql, dsHdRow);
                    // Allowed device status values are 1 and 2; mtools and spares below accept
                    // only 0.
                    checkHelper.checkStat(statRow, "dev_code", "dev_stat", new int[]{1, 2});
                    // The device model code is copied onto the header row so the plan service
                    // receives it together with the header fields.
                    dsHdRow.setString("dmd_code", statRow.getString("dmd_code"));
                    //逐一计划下处理
                    eamUkDevPlanService.changeUkDevSingleStat(dsHdRow,comParam);
                } else if (dsHdRow.getInt("eam_model_src") == 2) {
                    statRow = masterDaoHelper.selectOne(mtoolStatSql, dsHdRow);
                    checkHelper.checkStat(statRow, "mtool_code", "mtool_stat", new int[]{0});
                    //检查报废
                    eamUkMtoolPlanService.checkMtoolScrap(statRow, dsHdRow);
                    dsHdRow.setString("mmd_code", statRow.getString("mmd_code"));
                    eamUkMtoolPlanService.changeUkMtoolSingleStat(dsHdRow,comParam);
                } else if (dsHdRow.getInt("eam_model_src") == 3) {
                    statRow = masterDaoHelper.selectOne(spareStatSql, dsHdRow);
                    checkHelper.checkStat(statRow, "spare_code", "spare_stat", new int[]{0});
                    eamUkSparePlanService.checkSpareScrap(statRow, dsHdRow);
                    dsHdRow.setString("smd_code", statRow.getString("smd_code"));
                    eamUkSparePlanService.changeUkSpareSingleStat(dsHdRow,comParam);
                }

            } catch (BusinessException ex) {
                dsHdRow.setString("err_msg", ex.getMessage());
                eamUkComService.updateEamUkCancel(dsHdRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                checkHelper.addJobException(result, ex);

            }

        }

        return result;
    }

    /**
     * 设备点巡检
     */
    public DataRow eamJobForDevSpotCheck() {
        // Returns the collected exceptions; an empty result means no error or no eligible device.
        DataRow result = DataRowImpl.create();
        Date now = masterDaoHelper.getServerDateTime();
        //统一使用数据库时间
        DataRow comParam = DataRowImpl.create();
        comParam.setDate("now", now);
        //取需要巡检的设备
        String devSql = "select a.org_code,a.dev_code ref_code ,a.dmd_code eam_model_code " +
                "  from bs_dev a " +
                "  left join bs_dev_md md on a.org_code=md.org_code and a.dmd_code=md.dmd_code " +
                " where md.is_dev_chk='y' " +
                "  and a.is_valid='y' " +
                "  and md.is_vm_dev='n' and a.dev_stat in(1,2) " +
                " order by a.org_code,a.dmd_code ";
        DataTable dsRef = masterDaoHelper.select(devSql);
        if (dsRef.isEmpty()) {
            return result;
        }

        //取当天已经生成设备巡检计划的
        String ukSql = "select org_code,ref_code  from eam_uk_hd where uk_cyc_type=1 and uk_pbdate>=:date1 and uk_pbdate<=:date2 " +
                "  and eam_model_src=1 group by org_code,ref_code ";
        // Today runs from the start to the end of the server date, and the same bounds are reused
        // for the calendar lookup.
        Date date1 = CoreUtils.beginOfDate(now);
        Date date2 = CoreUtils.endOfDate(now);
        comParam.setDate("date1", date1);
        comParam.setDate("date2", date2);
        DataTable dsHd = masterDaoHelper.select(ukSql, comParam);
        List<DataRowImpl> dsHdList = dsHd.getRows();

        //校验工作日
        Map<String, Integer> orgMap=new HashMap<>(16);
        DataRow workDayTypeParam=DataRowImpl.create();
        workDayTypeParam.setDate("b_ofdate",date1);
        workDayTypeParam.setDate("e_ofdate",date2);
        for (DataRow dsRefRow : dsRef.getRows()) {
            try {
                //先找同一计划产生日，机构和组件是否存在
                String orgCode = dsRefRow.getString("org_code");
                String refCode = dsRefRow.getString("ref_code");

                // Linear scan of today's headers for every device; a match on both org_code and
                // ref_code means a plan already exists, so running the job twice on one day
                // creates no duplicates.
                if (dsHdList != null && dsHdList.size() > 0) {
                    long existDataCount = dsHdList.stream()
                            .filter(e -> orgCode.equals(e.getString("org_code")) && refCode.equals(e.getString("ref_code"))).count();
                    if (existDataCount > 0) {//已经产生的跳过
                        continue;
                    }
                }

                //取所属机构工作日
                workDayTypeParam.setString("org_code",orgCode);
                int workDayType = getOrgWorkDayType(orgMap, workDayTypeParam);
                // Any value other than 1, which getOrgWorkDayType returns as 0, means the
                // organisation has no working time today.
                if (workDayType!=1){//非工作日跳过
                    continue;
                }
                eamUkDevPlanService.genSingleDevSpotCheck(dsRefRow, comParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                checkHelper.addJobException(result, ex);
            }
        }

        return result;
    }

    /**
     * 工装巡检
     */
    public DataRow eamJobForMtoolSpotCheck() {
        // Same flow as the device spot check, with a scrap check added between the duplicate check
        // and the work day check.
        DataRow result = DataRowImpl.create();
        Date now = masterDaoHelper.getServerDateTime();
        //统一使用数据库时间
        DataRow comParam = DataRowImpl.create();
        comParam.setDate("now", now);
        //取需要巡检的工装
        String aSql = "select a.org_code,a.mtool_code ref_code ,a.mmd_code eam_model_code,a.mtool_code,a.tot_used_times,a.created_date, \n" +
                " md.scrap_warn_times,md.scrap_warn_days " +
                " from bs_mtool a " +
                "  left join bs_mtool_md md on a.org_code=md.org_code and a.mmd_code=md.mmd_code " +
                " where a.is_valid='y' " +
                "and a.mtool_stat in(0) " +
                "and md.is_mtool_chk='y' " +
                " order by a.org_code,a.mmd_code ";
        DataTable dsRef = masterDaoHelper.select(aSql);
        if (dsRef.isEmpty()) {
            return result;
        }

        //取当天已经生成工装巡检计划的
        String ukSql = "select org_code,ref_code  from eam_uk_hd where uk_cyc_type=1 and uk_pbdate>=:date1 and uk_pbdate<=:date2 " +
                "  and eam_model_src=2 group by org_code,ref_code ";
        // Same whole-day bounds as in the device job, here limited to eam_model_src 2.
        Date date1 = CoreUtils.beginOfDate(now);
        Date date2 = CoreUtils.endOfDate(now);
        comParam.setDate("date1", date1);
        comParam.setDate("date2", date2);
        DataTable dsHd = masterDaoHelper.select(ukSql, comParam);
        List<DataRowImpl> dsHdList = dsHd.getRows();

        //校验工作日
        Map<String, Integer> orgMap=new HashMap<>(16);
        DataRow workDayTypeParam=DataRowImpl.create();
        workDayTypeParam.setDate("b_ofdate",date1);
        workDayTypeParam.setDate("e_ofdate",date2);
        for (DataRow dsRefRow : dsRef.getRows()) {
            try {
                //先找同一计划产生日，机构和组件是否存在
                String orgCode = dsRefRow.getString("org_code");
                String refCode = dsRefRow.getString("ref_code");

                if (dsHdList != null && dsHdList.size() > 0) {
                    long existDataCount = dsHdList.stream().filter(e -> orgCode.equals(e.getString("org_code")) && refCode.equals(e.getString("ref_code"))).count();
                    if (existDataCount > 0) {//已经产生的跳过
                        continue;
                    }
                }
               //检查报废（无法返回取消计划，直接跳过）
                DataRow checkScrapRet = eamUkMtoolPlanService.checkMtoolScrapNotException(dsRefRow, masterDaoHelper.getServerDateTime());
                String isScrap = checkScrapRet.getString("is_scrap");
                // Mtools flagged as scrap get no spot check plan; no header exists yet, so there
                // is nothing to cancel.
                if ("y".equals(isScrap)) {//非巡检目的
                    continue;
                }

                //取所属机构工作日
                workDayTypeParam.setString("org_code",orgCode);
                int workDayType = getOrgWorkDayType(orgMap, workDayTypeParam);
                if (workDayType!=1){//非工作日跳过
                    continue;
                }
                // Reached only for mtools with no plan today, not flagged as scrap, and with a
                // working organisation.
                eamUkMtoolPlanService.genSingleMtoolSpotCheck(dsRefRow, comParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                checkHelper.addJobException(result, ex);
            }
        }
        return result;
    }

    /**
     * 1 工作日，否则非工作日
     */
    private int getOrgWorkDayType(Map<String, Integer> orgMap,DataRow params){
        // Looks up orgMap first; on a miss it reads the calendar, stores the result and returns
        // it.
        int result=1;
        String orgCode=params.getString("org_code");
        if (orgMap.get(orgCode)==null){
            DataRow calDataParam=DataRowImpl.create();
            // obj_type 1 with an empty obj_code requests the organisation's own calendar rather
            // than an object calendar.
            calDataParam.setInt("obj_type",1);//取机构日历
            calDataParam.setString("org_code",orgCode);
            calDataParam.setString("obj_code","");
            calDataParam.setDate("b_ofdate",params.getDate("b_ofdate"));
            calDataParam.setDate("e_ofdate",params.getDate("e_ofdate"));

            DataTable  calDetailDataSet=bsService.bsGetObjCalDataSet(calDataParam);
            // Any row in the day range with time_type 1 or 3 counts as a work day; e.g. if the
            // calendar holds only rows of other types, or none, the result is 0.
            Optional<DataRowImpl> opt=calDetailDataSet.stream().filter(e->e.getInt("time_type")==1 || e.getInt("time_type")==3).findAny();
            if (opt.isPresent()){//工作日
                result=1;
            }else{//不存在工作日
                result=0;
            }

            // Negative results are cached too, so later objects of the same organisation are
            // skipped without another calendar query.
            orgMap.put(orgCode,result);
        }else {
            result= orgMap.get(orgCode);
        }

        return result;
    }
}
