/*
 * Manages spare-part maintenance plans, kept as eam_uk_hd rows with eam_model_src 3, and their
 * item rows in eam_uk_dt. queryEamUkSparePlan lists one spare's plans that start within a given
 * week. dealBatchSetSingle either creates a plan, after checking the spare's status and scrap
 * limits, or overwrites the dates and frequency of matching plans that are not yet released.
 * changeUkSpareSingleStat moves a plan from status 0 to 1 and backfills its items. saveEamUkDt
 * copies template items from eam_spare_mt_pj. Inserts and updates are logged through
 * eamUkComService.insertLog with the codes "a" and "m".
 */
package com.renvevex.ims.common.service.eam.sparemanage;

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

/**
 * 设备备件计划
 */
public class EamUkSparePlanService extends BaseService {
    /**
     * Writes the log entry for each plan insert or update.
     */
    @Autowired
    private EamUkComService eamUkComService;
    /**
     * Generates new plan codes from the EAM_UK_CODE numbering rule.
     */
    @Autowired
    private BsService bsService;
    /**
     * Turns a cycle-type value into its display name for the "already released" error.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    /**
     * Formats the dates shown in the age-based scrap message.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 查询 设备备件计划
     */
    public DataRow queryEamUkSparePlan(DataRow dsSearch) {
        DataRow result = DataRowImpl.create();

        // Forces the source to 3 so that only spare-part plans match. Note that this writes into
        // the caller's search row.
        dsSearch.setInt("aeam_model_src", 3);

        Integer year = dsSearch.getInt("ayear");
        Integer week = dsSearch.getInt("wk");
        // The week bounds become date1 and date2. The query keeps plans whose start is on or after
        // date1 and strictly before date2.
        Date weekStart = CoreUtils.getWeekStartDate(year, week);
        Date weekEnd = CoreUtils.getWeekEndDate(year, week);
        dsSearch.setDate("date1", weekStart);
        dsSearch.setDate("date2", weekEnd);

        // Left joins keep a plan in the result even when its spare, model or line record is
        // absent. The spare_code parameter is matched against ref_code.
        String sql = "select w.global_id,w.org_code,w.uk_code,w.uk_cyc_type,w.ref_code,w.eam_model_code,w.uk_pbdate,w.uk_pedate," +
                "w.rk_pbdate,w.rk_pedate,w.uk_user,w.uk_rs,w.pir,w.pre_day,w.uk_stat,w.stop_ts,w.stop_pts,w.is_sick,w.plan_type,w.eam_model_src\n" +
                ",w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date \n" +
                ",md.smd_code,md.smd_name,md.smd_type,p.pl_code,p.pl_name,ims_org.org_name,d.spare_code,d.spare_name \n" +
                " from eam_uk_hd w \n" +
                " left join ims_org on w.org_code = ims_org.org_code\n" +
                " left join vi_created_name on w.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on w.updated_by=vi_updated_name.user_code\n" +
                " left join bs_spare d on d.org_code =w.org_code and d.spare_code=w.ref_code \n" +
                " left join bs_spare_md md on md.org_code=d.org_code and d.smd_code=md.smd_code \n" +
                " left join bs_pl p on p.org_code =d.org_code and d.pl_code=p.pl_code \n" +
                " where w.org_code=:org_code \n" +
                " and w.ref_code=:spare_code\n" +
                " and w.eam_model_src=:aeam_model_src \n" +
                " and w.uk_pbdate>=:date1 and w.uk_pbdate<:date2 \n" +
                " order by w.uk_pbdate ";

        DataTable dataTable = masterDaoHelper.select(sql, dsSearch);
        result.setObject("data", dataTable);
        return result;
    }

    /**
     * 批量设置 处理单行
     *
     * @param person        批量设置相关数据
     * @param ds_hd         装备计划表
     * @param dsRefRowSpare 装备行数据
     */
    @MasterTransactional
    public DataRow dealBatchSetSingle(DataRow person,
                                      List<DataRowImpl> ds_hd,
                                      DataRow dsRefRowSpare) {
        // The returned row is always empty. The work shows up only in the database writes.
        DataRow result = DataRowImpl.create();
        Integer aukCycType = person.getInt("auk_cyc_type");
        Integer year = person.getInt("year");
        Integer week = person.getInt("week");
        String refCode = dsRefRowSpare.getString("ref_code");

        //查询已存在的装备计划
        List<DataRowImpl> dsSubHdList = new ArrayList<>();
        // Picks from ds_hd the plans for this spare's org and ref_code that have the requested
        // cycle type.
        for (DataRowImpl dsHdRow : ds_hd) {
            boolean flag = dsRefRowSpare.getString("org_code").equals(dsHdRow.getString("org_code"))
                    && dsRefRowSpare.getString("ref_code").equals(dsHdRow.getString("ref_code"))
                    && aukCycType.equals(dsHdRow.getInt("uk_cyc_type"));
            if (flag) {
                dsSubHdList.add(dsHdRow);
            }
        }

        //已下达的 不能执行「重置」
        long hasDealUk = dsSubHdList.stream().filter(e -> e.getInt("uk_stat") != 0).count();
        if (hasDealUk > 0) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0091", refCode, year, week,
                    columnMapHelper.getColumnValueName("uk_cyc_type", aukCycType)));
        }
        // When no plan exists, a new one is created. Otherwise every matched plan is updated.
        if (dsSubHdList == null || dsSubHdList.size() == 0) {
            //检查 备件
            checkSpareOfBatchSet(person, dsRefRowSpare);
            //插入主表数据
            DataRow hdInsert = DataRowImpl.create();
            DataRow params = new DataRowImpl();
            params.setString("org_code", dsRefRowSpare.getString("org_code"));
            params.setString("dn_rule_code", "EAM_UK_CODE");
            String ukCode = bsService.createCode(params);
            hdInsert.setString("uk_code", ukCode);
            hdInsert.setString("org_code", dsRefRowSpare.getString("org_code"));
            hdInsert.setString("ref_code", dsRefRowSpare.getString("ref_code"));
            hdInsert.setString("eam_model_code", dsRefRowSpare.getString("eam_model_code"));
            hdInsert.setInt("uk_cyc_type", aukCycType);
            hdInsert.setDate("uk_pbdate", person.getDate("auk_pbdate"));
            hdInsert.setDate("uk_pedate", person.getDate("auk_pedate"));
            hdInsert.setInt("pir", person.getInt("apir"));// 频率
            hdInsert.setInt("pre_day", person.getInt("apre_day"));//预提天数
            hdInsert.setInt("plan_type", 1);//计划类型=人工计划
            hdInsert.setInt("eam_model_src", 3);//模板来源=备件
            hdInsert.setInt("uk_rs", 0);//保养计划执行结果=未知
            // New plans start at status 0, which changeUkSpareSingleStat later moves to 1.
            hdInsert.setInt("uk_stat", 0);
            hdInsert.setObject("stop_ts", 0);//停机次数
            hdInsert.setObject("stop_pts", 0);// 停机预提
            hdInsert.setString("is_sick", "n");// 故障停机
            masterDaoHelper.insertTable("eam_uk_hd", hdInsert);
            // The same row is passed as both arguments of the log call.
            eamUkComService.insertLog(hdInsert, hdInsert, "a");
            //保养计划执行内容 设置
            DataRow ukDtParams = DataRowImpl.create();
            ukDtParams.setString("uk_code", ukCode);
            ukDtParams.setString("org_code", dsRefRowSpare.getString("org_code"));
            // Template items are looked up by the spare's eam_model_code, passed as smd_code.
            ukDtParams.setString("smd_code", dsRefRowSpare.getString("eam_model_code"));
            ukDtParams.setInt("uk_cyc_type", aukCycType);
            //保养计划执行内容 设置
            saveEamUkDt(ukDtParams);
        } else {
            //更新备件 保养计划
            for (DataRowImpl dsSubHdRow : dsSubHdList) {
                DataRow whereRow = DataRowImpl.create();
                whereRow.setObject("old_org_code", dsRefRowSpare.getObject("org_code"));
                whereRow.setObject("old_uk_code", dsSubHdRow.getObject("uk_code"));
                //旧的备件计划数据
                whereRow.setObject("old_uk_pbdate", dsSubHdRow.getObject("uk_pbdate"));
                whereRow.setObject("old_uk_pedate", dsSubHdRow.getObject("uk_pedate"));
                whereRow.setObject("old_pre_day", dsSubHdRow.getObject("pre_day"));
                whereRow.setObject("old_pir", dsSubHdRow.getObject("pir"));

                //新的备件计划数据
                whereRow.setObject("org_code", dsRefRowSpare.getObject("org_code"));
                whereRow.setObject("uk_code", dsSubHdRow.getObject("uk_code"));
                whereRow.setObject("uk_pbdate", person.getObject("auk_pbdate"));
                whereRow.setObject("uk_pedate", person.getObject("auk_pedate"));
                whereRow.setObject("pre_day", person.getObject("apre_day"));
                whereRow.setObject("pir", person.getObject("apir"));
                masterDaoHelper.updateTable("eam_uk_hd", whereRow);

                //插入日志
                eamUkComService.insertLog(whereRow, whereRow, "m");
            }
        }
        return result;
    }

    /**
     * 批量设置 检查备件是否可用
     */
    private void checkSpareOfBatchSet(DataRow person, DataRow dsRefRowSpare) {
        //检查 备件
        DataRow spareParam = DataRowImpl.create();
        spareParam.setObject("org_code", dsRefRowSpare.getString("org_code"));
        spareParam.setObject("spare_code", dsRefRowSpare.getString("ref_code"));
        // Loads the bs_spare row for the spare and passes 0 and 2 to checkStat as the spare_stat
        // values allowed.
        DataRow spareRow = checkHelper.checkData("bs_spare", spareParam, 9L);
        checkHelper.checkStat(spareRow, "spare_code", "spare_stat", new int[]{0, 2});
        //验证 备件报废
        DataRow ukRow = DataRowImpl.create();
        // The age limit is measured up to the planned start date of the batch.
        ukRow.setDate("uk_pbdate", person.getDate("auk_pbdate"));
        checkSpareScrap(spareRow, ukRow);
    }

    /**
     * 保养计划执行内容 设置
     */
    @MasterTransactional
    public DataRow saveEamUkDt(DataRow eamUkDtParams) {
        // Inserts one eam_uk_dt row per template item and numbers them from 1, so three template
        // items give seq 1, 2 and 3. An empty template inserts nothing. The template's sp_pj_type
        // is stored as pj_type.
        DataRow result = DataRowImpl.create();
        String orgCode = eamUkDtParams.getString("org_code");
        String ukCode = eamUkDtParams.getString("uk_code");
        Integer ukCycType = eamUkDtParams.getInt("uk_cyc_type");
        String sql = "select pj_code,pj_name,uk_mtd,uk_std,sp_pj_type from eam_spare_mt_pj where org_code=:org_code and smd_code=:smd_code " +
                "and uk_cyc_type=:uk_cyc_type ";
        //读备件 模板项目形态
        DataTable dsPj = masterDaoHelper.select(sql, eamUkDtParams);
        if (!dsPj.isEmpty()) {
            int seq = 1;
            for (DataRowImpl dsPjRow : dsPj.getRows()) {
                DataRow insert = DataRowImpl.create();
                insert.setObject("org_code", orgCode);
                insert.setObject("uk_code", ukCode);
                insert.setObject("seq", seq);
                insert.setObject("uk_cyc_type", ukCycType);
                insert.setObject("pj_code", dsPjRow.getObject("pj_code"));
                insert.setObject("pj_name", dsPjRow.getObject("pj_name"));
                insert.setObject("uk_mtd", dsPjRow.getObject("uk_mtd"));
                insert.setObject("uk_std", dsPjRow.getObject("uk_std"));
                insert.setObject("pj_type", dsPjRow.getObject("sp_pj_type"));
                insert.setObject("uk_dev_stat", 0);
                insert.setObject("uk_dpart", BigDecimal.ZERO);
                masterDaoHelper.insertTable("eam_uk_dt", insert);
                seq++;
            }
        }
        return result;
    }

    /**
     * 修改计划状态为已下达
     */
    @MasterTransactional
    public DataRow changeUkSpareSingleStat(DataRow dsHdRow, DataRow comParam) {
        // The update is paired with old_uk_stat 0, so it targets a plan that is still unreleased.
        DataRow result = DataRowImpl.create();
        DataRow whereRow = DataRowImpl.create();
        whereRow.setObject("old_org_code", dsHdRow.getObject("org_code"));
        whereRow.setObject("old_uk_code", dsHdRow.getObject("uk_code"));
        whereRow.setObject("old_uk_stat", 0);//当前状态

        whereRow.setObject("uk_stat", 1);//变更为 已下达
        masterDaoHelper.updateTable("eam_uk_hd", whereRow);
        //插入日志
        eamUkComService.insertLog(dsHdRow, whereRow, "m");
        //如果明细表不存在 补充记录
        String ukDtSql = "select 1 from eam_uk_dt where org_code=:org_code and uk_code=:uk_code ";
        boolean flag = masterDaoHelper.hasData(ukDtSql, dsHdRow);
        if (!flag) {
            // dsHdRow must carry smd_code and uk_cyc_type, because saveEamUkDt uses them as query
            // parameters.
            saveEamUkDt(dsHdRow);
        }

        return result;
    }

    /**
     * 验证 备件报废
     *
     * @param spareRow 备件
     */
    public void checkSpareScrap(DataRow spareRow, DataRow ukRow) {
        //使用次数预警
        long scrapWarnTimes = spareRow.getInt("scrap_warn_times");
        // A limit of 0 or less disables its check. With scrap_warn_times 100 and tot_used_times
        // 100, the check fails with eam.msg.0301.
        long totUsedTimes = spareRow.getInt("tot_used_times");
        boolean flag = (scrapWarnTimes > 0 && totUsedTimes >= scrapWarnTimes);
        BusinessAssertion.isFalse(flag
                , messageHelper.getAsFormat("eam.msg.0301", messageHelper.get("column.spare_code")
                        , spareRow.getString("spare_code"), totUsedTimes, scrapWarnTimes));

        int scrapWarnDays = spareRow.getInt("scrap_warn_days");
        // Counts the days from the spare's created_date to the plan start. With scrap_warn_days
        // 365 and a 400-day gap, the check fails with eam.msg.0409. The message is built even when
        // the check passes.
        int difference = CoreUtils.differenceOfDays(spareRow.getDate("created_date"), ukRow.getDate("uk_pbdate"));
        flag = (scrapWarnDays > 0 && difference >= scrapWarnDays);
        String msg = messageHelper.getAsFormat("eam.msg.0409", spareRow.getString("spare_code")
                , formatHelper.formatDateTime(spareRow.getDate("created_date"))
                , formatHelper.formatDateTime(ukRow.getDate("uk_pbdate"))
                , difference, scrapWarnDays);
        BusinessAssertion.isFalse(flag, msg);
    }
}
