/*
 * Manages machine-tool maintenance plans: header rows in eam_uk_hd (with eam_model_src 2), their
 * detail rows in eam_uk_dt, and the tension and planeness sub-rows beneath those. One method lists
 * one tool's plans for a week. Another method, given a tool and cycle type, either creates a plan
 * or reschedules the not-started plans it finds. Other methods mark a plan started and create
 * spot-check plans. Every new header follows the same chain: get a number from the EAM_UK_CODE
 * rule, insert the header, write a log entry, then saveEamUkDt copies the model's projects into
 * detail rows and generateDetailMtool adds sub-rows by project type. Scrap checks on usage count
 * and age can block a tool from being planned.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EamUkMtoolPlanService extends BaseService {

    /**
     * Writes the change log for each header insert or update; action "a" marks an insert and "m"
     * marks an update.
     */
    @Autowired
    private EamUkComService eamUkComService;

    /**
     * Supplies new plan numbers through createCode with the EAM_UK_CODE rule.
     */
    @Autowired
    private BsService bsService;

    /**
     * Turns a uk_cyc_type value into its display name for the eam.msg.0089 error text.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Formats the dates shown in the eam.msg.0408 scrap message.
     */
    @Autowired
    private FormatHelper formatHelper;


    //====== ====== ====== ====== ====== ====== ====== ======
    //查询保养计划
    //====== ====== ====== ====== ====== ====== ====== ======
    public DataRow queryEamUkMtoolPlan(DataRow params) {
        DataRow result = DataRowImpl.create();

        // Overwrites any caller value, so only plans with source 2 are returned. This is the same
        // source value that the insert paths in this class write.
        params.setInt("aeam_model_src", 2);

        int year = params.getInt("ayear");
        int week = params.getInt("wk");
        // The SQL below filters uk_pbdate >= date1 and < date2, so a plan counts for the week only
        // if its start date falls in that half-open range.
        Date date1 = CoreUtils.getWeekStartDate(year, week);
        Date date2 = CoreUtils.getWeekEndDate(year, week);

        params.setDate("date1", date1);
        params.setDate("date2", date2);

        // Needs org_code and mtool_code in params. The left joins keep a plan row even when it has
        // no matching tool, model, line or workplace row; those name columns then come back null.
        String sql = "select w.global_id,w.org_code,w.uk_code,w.uk_cyc_type,w.ref_code,w.eam_model_code,w.uk_pbdate,w.uk_pedate,w.rk_pbdate,w.rk_pedate,w.uk_user,w.uk_rs,w.pir,w.pre_day,w.uk_stat,w.stop_ts,w.stop_pts,w.is_sick,w.plan_type,w.eam_model_src\n" +
                ",w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date \n" +
                ",md.mmd_code,md.mmd_name,md.mmd_type,p.pl_code,p.pl_name,ims_org.org_name,d.mtool_code,d.mtool_name,wp.wp_code,wp.wp_name \n" +
                " from eam_uk_hd w \n" +
                " left join ims_org on w.org_code = ims_org.org_code\n" +
                " left join vi_created_name on w.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on w.updated_by=vi_updated_name.user_code\n" +
                " left join bs_mtool d on d.org_code =w.org_code and d.mtool_code=w.ref_code \n" +
                " left join bs_mtool_md md on md.org_code=d.org_code and d.mmd_code=md.mmd_code \n" +
                " left join bs_pl p on p.org_code =d.org_code and d.pl_code=p.pl_code \n" +
                " left join bs_wp wp on wp.org_code = d.org_code and d.wp_code = wp.wp_code \n" +

                " where w.org_code=:org_code \n" +
                " and w.ref_code=:mtool_code\n" +
                " and w.eam_model_src=:aeam_model_src \n" +
                " and w.uk_pbdate>=:date1 and w.uk_pbdate<:date2 \n" +
                " order by w.uk_pbdate ";

        //执行查询
        DataTable dataTable = masterDaoHelper.select(sql, params);
        //设置
        result.setObject("data", dataTable);
        // Callers read the rows under the key "data".
        return result;
    }


    //====== ====== ====== ====== ====== ====== ====== ======
    //批量设置一条数据
    //====== ====== ====== ====== ====== ====== ====== ======
    @MasterTransactional
    public DataRow dealBatchSetSingle(DataRow inParams, List<DataRowImpl> dsHdList, DataRow dsRefRow) {
        DataRow result = DataRowImpl.create();

        // Must be present: it is compared with equals in the loop below, and its display name goes
        // into the error message.
        Integer aukCycType = inParams.getInt("auk_cyc_type");
        int year = inParams.getInt("year");
        int week = inParams.getInt("week");
        String refCode = dsRefRow.getString("ref_code");

        List<DataRowImpl> dsSubHdList = new ArrayList<>();
        //查询保养数据表-保养类别
        for (DataRowImpl dsHdRow : dsHdList) {
            // Picks the rows that match this tool's org, tool code and cycle type. Week and year
            // are not checked again here, so every such row in dsHdList takes part.
            boolean flag =
                    dsRefRow.getString("org_code").equals(dsHdRow.getString("org_code"))
                            && dsRefRow.getString("ref_code").equals(dsHdRow.getString("ref_code"))
                            && aukCycType.equals(dsHdRow.getInt("uk_cyc_type"));
            if (flag) {
                dsSubHdList.add(dsHdRow);
            }
        }

        //检查是否都是未开始
        long hasDealUk = dsSubHdList.stream().filter(e -> e.getInt("uk_stat") != 0).count();
        // A single matched plan whose uk_stat is not 0 stops the whole call with eam.msg.0089,
        // before anything is written. For example, two rows with stats 0 and 1 give a count of 1,
        // and the call fails.
        if (hasDealUk > 0) {//该【计划执行】&【机台】&【保养类别】&【年月周】条件下的某条保养计划，已经处理保养了；请重新确认你的保养计划
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0089", new Object[]{refCode, year,week, columnMapHelper.getColumnValueName("uk_cyc_type", aukCycType)}));
        }

        // No matching plan exists, so a new one is created from inParams.
        if (dsSubHdList == null || dsSubHdList.size() == 0) {
            //检查机台数据
            checkMtoolOfBatchSet(inParams, dsRefRow);

            //填充数据
            DataRow insertRow = DataRowImpl.create();

            //获取单据号
            DataRow params = new DataRowImpl();
            params.setString("org_code", dsRefRow.getString("org_code"));
            params.setString("dn_rule_code", "EAM_UK_CODE");
            String ukCode = bsService.createCode(params);

            insertRow.setString("uk_code", ukCode);
            insertRow.setString("org_code", dsRefRow.getString("org_code"));
            insertRow.setString("ref_code", dsRefRow.getString("ref_code"));
            insertRow.setString("eam_model_code", dsRefRow.getString("eam_model_code"));
            insertRow.setInt("uk_cyc_type", aukCycType);
            insertRow.setDate("uk_pbdate", inParams.getDate("auk_pbdate"));
            insertRow.setDate("uk_pedate", inParams.getDate("auk_pedate"));
            insertRow.setInt("pir", inParams.getInt("apir"));
            insertRow.setInt("pre_day", inParams.getInt("apre_day"));
            // New plans start not started (uk_stat 0) with zero stop times and is_sick "n". Source
            // 2 makes them visible to queryEamUkMtoolPlan.
            insertRow.setInt("plan_type", 1);
            insertRow.setInt("eam_model_src", 2);
            insertRow.setInt("uk_rs", 0);
            insertRow.setInt("uk_stat", 0);
            insertRow.setObject("stop_ts", 0);
            insertRow.setObject("stop_pts", 0);
            insertRow.setString("is_sick", "n");

            //insert eam_uk_hd
            masterDaoHelper.insertTable("eam_uk_hd", insertRow);
            // The inserted row is passed as both the old and the new image, because no earlier
            // state exists.
            eamUkComService.insertLog(insertRow, insertRow, "a");

            //新增eam_uk_dt
            DataRow ukDtParams = DataRowImpl.create();
            ukDtParams.setString("uk_code", ukCode);
            ukDtParams.setString("org_code", dsRefRow.getString("org_code"));
            // The tool's eam_model_code is passed as mmd_code, so saveEamUkDt picks the projects
            // of that model and cycle type.
            ukDtParams.setString("mmd_code", dsRefRow.getString("eam_model_code"));
            ukDtParams.setInt("uk_cyc_type", aukCycType);
            saveEamUkDt(ukDtParams);

        } else {
            // Every matched plan, all of them not started because of the check above, gets the new
            // start and end dates, pre_day and pir.
            for (DataRowImpl dsSubHdRow : dsSubHdList) {
                //更新
                DataRow updateRow = DataRowImpl.create();
                // The old_ entries hold each row's current key and values, and the plain entries
                // hold the new values for updateTable.
                updateRow.setObject("old_org_code", dsRefRow.getObject("org_code"));
                updateRow.setObject("old_uk_code", dsSubHdRow.getObject("uk_code"));
                updateRow.setObject("old_uk_pbdate", dsSubHdRow.getObject("uk_pbdate"));
                updateRow.setObject("old_uk_pedate", dsSubHdRow.getObject("uk_pedate"));
                updateRow.setObject("old_pre_day", dsSubHdRow.getObject("pre_day"));
                updateRow.setObject("old_pir", dsSubHdRow.getObject("pir"));

                updateRow.setObject("org_code", dsRefRow.getObject("org_code"));
                updateRow.setObject("uk_code", dsSubHdRow.getObject("uk_code"));
                updateRow.setObject("uk_pbdate", inParams.getObject("auk_pbdate"));
                updateRow.setObject("uk_pedate", inParams.getObject("auk_pedate"));
                updateRow.setObject("pre_day", inParams.getObject("apre_day"));
                updateRow.setObject("pir", inParams.getObject("apir"));

                //update eam_uk_hd
                masterDaoHelper.updateTable("eam_uk_hd", updateRow);
                eamUkComService.insertLog(updateRow, updateRow, "m");

            }
        }

        return result;
    }

    /**
     * Rejects the batch set when the tool is missing from bs_mtool, when its mtool_stat is not 0,
     * 1 or 5, or when it fails a scrap check.
     */
    private void checkMtoolOfBatchSet(DataRow inParams, DataRow dsRefRow) {
        //检查机台状态
        DataRow mtoolParam = DataRowImpl.create();
        mtoolParam.setObject("org_code", dsRefRow.getString("org_code"));
        mtoolParam.setObject("mtool_code", dsRefRow.getString("ref_code"));
        DataRow mtoolRow = checkHelper.checkData("bs_mtool", mtoolParam, 9L);
        checkHelper.checkStat(mtoolRow, "mtool_code", "mtool_stat", new int[]{0, 1, 5});

        DataRow ukRow =  DataRowImpl.create();
        // checkMtoolScrap reads only uk_pbdate from this row, so the planned start date is the one
        // compared with the tool's creation date.
        ukRow.setDate("uk_pbdate", inParams.getDate("auk_pbdate"));

        checkMtoolScrap(mtoolRow,ukRow);
    }

    @MasterTransactional
    public DataRow saveEamUkDt(DataRow inParams) {
        DataRow result = DataRowImpl.create();

        String orgCode = inParams.getString("org_code");
        String ukCode = inParams.getString("uk_code");
        int ukCycType = inParams.getInt("uk_cyc_type");

        //查询mmd对应的保养项目
        String sql = "select pj_code,pj_name,uk_mtd,uk_std,mtool_pj_type from eam_mtool_mt_pj where org_code=:org_code and mmd_code=:mmd_code and uk_cyc_type=:uk_cyc_type ";
        DataTable dsPj = masterDaoHelper.select(sql, inParams);
        if (!dsPj.isEmpty()) {
            int seq = 1;
            for (DataRowImpl dsPjRow : dsPj.getRows()) {
                //新增保养单身数据
                DataRow insertRow = DataRowImpl.create();
                insertRow.setObject("org_code", orgCode);
                insertRow.setObject("uk_code", ukCode);
                // seq numbers the detail rows from 1 in the order the query returns them; for
                // example, three projects give seq 1, 2 and 3.
                insertRow.setObject("seq", seq);
                insertRow.setObject("uk_cyc_type", ukCycType);
                insertRow.setObject("pj_code", dsPjRow.getObject("pj_code"));
                insertRow.setObject("pj_name", dsPjRow.getObject("pj_name"));
                insertRow.setObject("uk_mtd", dsPjRow.getObject("uk_mtd"));
                insertRow.setObject("uk_std", dsPjRow.getObject("uk_std"));
                insertRow.setObject("pj_type", dsPjRow.getObject("mtool_pj_type"));
                insertRow.setObject("uk_dev_stat", 0);
                insertRow.setObject("uk_dpart", BigDecimal.ZERO);
                //执行保存
                masterDaoHelper.insertTable("eam_uk_dt", insertRow);
                seq++;

                // Runs after seq++, but insertRow has already stored its own seq. The planeness
                // row therefore carries this project's number, not the next one.
                generateDetailMtool(dsPjRow, insertRow);
            }
        }

        return result;
    }

    // 按项目类型生成明细：类型1生成5条张力记录，类型2生成一条平整度记录
    private void generateDetailMtool(DataRow dsPjRow, DataRow insertRow) {
        // Type 1 adds five tension rows with tension_type 1 to 5 and value 0. They are keyed only
        // by org_code and uk_code, with no seq, so they belong to the plan rather than to one
        // detail row.
        if (dsPjRow.getInt("mtool_pj_type") == 1) {
            for (int j = 0; j < 5; j++) {
                DataRow tensionRow = DataRowImpl.create();
                tensionRow.setString("org_code", insertRow.getString("org_code"));
                tensionRow.setString("uk_code", insertRow.getString("uk_code"));
                tensionRow.setInt("tension_type", j + 1);
                tensionRow.setInt("tension_value", 0);
                masterDaoHelper.insertTable("eam_uk_dt_tension", tensionRow);
            }
        }
        // Type 2 adds one planeness row for this detail's seq, with point 1 and all five points
        // set to "n". Any other project type adds no sub-rows.
        if (dsPjRow.getInt("mtool_pj_type") == 2) {
            DataRow planenessRow = DataRowImpl.create();
            planenessRow.setString("org_code", insertRow.getString("org_code"));
            planenessRow.setString("uk_code", insertRow.getString("uk_code"));
            planenessRow.setInt("seq", insertRow.getInt("seq"));
            planenessRow.setInt("planeness_point", 1);
            planenessRow.setString("point_a", "n");
            planenessRow.setString("point_b", "n");
            planenessRow.setString("point_c", "n");
            planenessRow.setString("point_d", "n");
            planenessRow.setString("point_e", "n");
            masterDaoHelper.insertTable("eam_uk_dt_planeness", planenessRow);
        }
    }


    //====== ====== ====== ====== ====== ====== ====== ======
    //更改保养计划状态
    //====== ====== ====== ====== ====== ====== ====== ======
    @MasterTransactional
    public DataRow changeUkMtoolSingleStat(DataRow dsHdRow, DataRow comParam) {
        // Moves a plan from not started (0) to started (1). old_uk_stat 0 sits with the other old_
        // values, next to the key.
        DataRow result = DataRowImpl.create();

        //更新
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("old_org_code", dsHdRow.getObject("org_code"));
        updateRow.setObject("old_uk_code", dsHdRow.getObject("uk_code"));
        updateRow.setObject("old_uk_stat", 0);

        updateRow.setObject("uk_stat", 1);

        //update eam_uk_hd
        masterDaoHelper.updateTable("eam_uk_hd", updateRow);
        // dsHdRow is logged as the old image and updateRow as the new one.
        eamUkComService.insertLog(dsHdRow, updateRow, "m");

        //查询计划明细表是否存在，不存在需要新增
        String ukDtSql = "select 1 from eam_uk_dt where org_code=:org_code and uk_code=:uk_code ";
        // Detail rows are created only when the plan has none yet. In that case dsHdRow must also
        // carry mmd_code and uk_cyc_type, since saveEamUkDt reads them.
        boolean flag = masterDaoHelper.hasData(ukDtSql, dsHdRow);
        if(!flag){
            saveEamUkDt(dsHdRow);
        }


        return result;
    }


    //====== ====== ====== ====== ====== ====== ====== ======
    //为单个机台生成点检计划
    //====== ====== ====== ====== ====== ====== ====== ======
    @MasterTransactional
    public DataRow genSingleMtoolSpotCheck(DataRow dsRefRow, DataRow comParam) {
        // Builds a cycle-type-1 plan running from comParam "now" to comParam "date2", with pir 4
        // and pre_day 0. It then fills detail rows the same way a batch-set insert does.
        DataRow result = DataRowImpl.create();
        //填充数据
        DataRow insertRow = DataRowImpl.create();

        //获取单据号
        DataRow params = new DataRowImpl();
        params.setString("org_code", dsRefRow.getString("org_code"));
        params.setString("dn_rule_code", "EAM_UK_CODE");
        String ukCode = bsService.createCode(params);

        insertRow.setString("uk_code", ukCode);
        insertRow.setString("org_code", dsRefRow.getString("org_code"));
        insertRow.setString("ref_code", dsRefRow.getString("ref_code"));
        insertRow.setString("eam_model_code", dsRefRow.getString("eam_model_code"));
        insertRow.setInt("uk_cyc_type", 1);
        insertRow.setDate("uk_pbdate", comParam.getDate("now"));
        insertRow.setDate("uk_pedate", comParam.getDate("date2"));
        insertRow.setInt("pir", 4);
        insertRow.setInt("pre_day", 0);
        insertRow.setInt("plan_type", 1);
        insertRow.setInt("eam_model_src", 2);
        insertRow.setInt("uk_rs", 0);
        insertRow.setInt("uk_stat", 0);
        insertRow.setObject("stop_ts", 0);
        insertRow.setObject("stop_pts", 0);
        insertRow.setString("is_sick", "n");

        //insert eam_uk_hd
        masterDaoHelper.insertTable("eam_uk_hd", insertRow);
        eamUkComService.insertLog(insertRow, insertRow, "a");

        //新增eam_uk_dt
        DataRow ukDtParams = DataRowImpl.create();
        ukDtParams.setString("uk_code", ukCode);
        ukDtParams.setString("org_code", dsRefRow.getString("org_code"));
        ukDtParams.setString("mmd_code", dsRefRow.getString("eam_model_code"));
        ukDtParams.setInt("uk_cyc_type", 1);
        saveEamUkDt(ukDtParams);
        return result;
    }



    /**
     * Throws a business error when either scrap rule is hit: the usage count has reached its
     * limit, or the tool's age on the plan start date has reached its limit. The count rule is
     * checked first.
     */
    public void checkMtoolScrap(DataRow mtoolRow, DataRow ukRow) {
        //是否警告：警告次数>0 并且 累计使用次数已达到，禁止该机台安排保养
        long scrapWarnTimes = mtoolRow.getLong("scrap_warn_times");//点击警告次数
        long totUsedTimes = mtoolRow.getLong("tot_used_times");//机台累计使用次数

        // A limit of 0 or less turns the rule off. With scrap_warn_times 100, a tot_used_times of
        // 100 or more blocks the plan, while 99 passes.
        boolean flag = (scrapWarnTimes > 0) && (totUsedTimes >= scrapWarnTimes);
        BusinessAssertion.isFalse(flag,
                messageHelper.getAsFormat("eam.msg.0301", new Object[]{messageHelper.get("column.mtool_code"), mtoolRow.getString("mtool_code"), totUsedTimes, scrapWarnTimes}));


        //是否警告：到建这张单据的时间 >警告天数，是 禁止报废
        int scrapWarnDays = mtoolRow.getInt("scrap_warn_days");
        // Counts the days from the tool's creation date to the planned start date. With
        // scrap_warn_days 365, a gap of 365 days or more blocks the plan.
        int difference = CoreUtils.differenceOfDays(mtoolRow.getDate("created_date"), ukRow.getDate("uk_pbdate"));

        flag = (scrapWarnDays > 0) && (difference >= scrapWarnDays);
            // The message is built even when the rule passes; it is shown only when flag is true.
            String msg = messageHelper.getAsFormat("eam.msg.0408", new Object[]{mtoolRow.getString("mtool_code"), formatHelper.formatDateTime(mtoolRow.getDate("created_date"))
                    , formatHelper.formatDateTime(ukRow.getDate("uk_pbdate")), difference, scrapWarnDays});
        BusinessAssertion.isFalse(flag, msg);
    }

    /**
     * Applies the same two rules without throwing and measures age against endDate instead of a
     * plan row. It returns is_scrap "y" with the message of the first rule hit, or "n" when
     * neither rule applies.
     */
    public DataRow checkMtoolScrapNotException(DataRow mtoolRow, Date endDate) {
        DataRow result = DataRowImpl.create();
        result.setString("is_scrap","n");

        //是否警告：警告次数>0 并且 累计使用次数已达到，禁止该机台安排保养
        long scrapWarnTimes = mtoolRow.getLong("scrap_warn_times");//点击警告次数
        long totUsedTimes = mtoolRow.getLong("tot_used_times");//机台累计使用次数
        boolean flag = (scrapWarnTimes > 0) && (totUsedTimes >= scrapWarnTimes);

        // When the count rule hits, the call returns at once, so the age rule is checked only
        // after the count rule passes.
        if (flag) {
            String msg = messageHelper.getAsFormat("eam.msg.0301", new Object[]{messageHelper.get("column.mtool_code"), mtoolRow.getString("mtool_code"), totUsedTimes, scrapWarnTimes});
            result.setString("msg",msg);
            result.setString("is_scrap","y");
            return result;
        }else{//是否警告：到建这张单据的时间 >警告天数，是 禁止报废
            int scrapWarnDays = mtoolRow.getInt("scrap_warn_days");
            int difference = CoreUtils.differenceOfDays(mtoolRow.getDate("created_date"), endDate);

            flag = (scrapWarnDays > 0) && (difference >= scrapWarnDays);
            if (flag){
                String msg = messageHelper.getAsFormat("eam.msg.0408", new Object[]{mtoolRow.getString("mtool_code"), formatHelper.formatDateTime(mtoolRow.getDate("created_date"))
                        , formatHelper.formatDateTime(endDate), difference, scrapWarnDays});
                result.setString("msg",msg);
                result.setString("is_scrap","y");
                return result;
            }
        }
        // Neither rule applied: is_scrap stays "n" and no "msg" entry is set.
        return result;
    }
}
