/*
 * Manages spare-part overhaul plan headers in eam_uk_hd, restricted to rows with eam_model_src 3,
 * and attaches bs_spare as a sub model. On insert, beforeUpdateRow generates uk_code, fills
 * ref_code and eam_model_code, then validates the spare, the cycle type, the maintenance items and
 * the one-plan-per-week rule. afterUpdateRow then writes the detail rows through the plan service.
 * Updates and deletes are first cleared by the common service, and a delete also removes the
 * details. Four HTTP endpoints cover a week query, a lookup select, batch creation and batch
 * deletion by week.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.common.service.eam.sparemanage.EamUkSparePlanService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 备品检修计划模型
 */
@DataModel(value = "eam/eamUkSparePlan")
public class EamUkSparePlanModel extends MasterDataModel {

    @Autowired
    private BsService bsService;
    @Autowired
    private EamUkSparePlanService eamUkSparePlanService;
    @Autowired
    private EamUkComService eamUkComService;


    /**
     * Cycle types a plan may use; checkUkCycType rejects any other value, and batchSet's preload
     * SQL lists the same five values literally, so the two must change together.
     */
    private final List<Integer> allowUkCycTypeList = Collections.unmodifiableList(Arrays.asList(2, 3, 4, 5, 6));

    public EamUkSparePlanModel() {

        setModelCode("eam_uk_spare_plan");
        setTableName("eam_uk_hd");


        // The where clause on eam_model_src=3 keeps this model to spare-sourced plans, which is
        // why the default provider sets that value. The spare is matched through ref_code =
        // spare_code within the same org. Because all joins are left joins, a plan whose spare or
        // spare model is missing still appears, with null spare, model and product-line columns.
        setBaseSelectSql("select eam_uk_hd.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                ",bs_spare.spare_code,bs_spare.spare_stat,bs_spare_md.smd_code,bs_spare_md.smd_name,bs_spare_md.smd_type\n" +
                ",bs_pl.pl_code,bs_pl.pl_name\n" +
                "from eam_uk_hd\n" +
                "left join ims_org on eam_uk_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_uk_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_uk_hd.updated_by=vi_updated_name.user_code\n" +
                " left join bs_spare on bs_spare.org_code=eam_uk_hd.org_code and bs_spare.spare_code=eam_uk_hd.ref_code \n" +
                " left join bs_spare_md on bs_spare_md.org_code=eam_uk_hd.org_code and bs_spare_md.smd_code=bs_spare.smd_code \n" +
                " left join bs_pl on bs_pl.org_code=bs_spare.org_code and bs_pl.pl_code=bs_spare.pl_code \n" +
                "where eam_model_src=3\n");

        // Defaults for new header rows; plan_type 1 and eam_model_src 3 are the values the
        // week-overlap queries filter on, so plans created here are seen by later checks.
        setDefaultValueProvider((values) -> {
            values.setInt("eam_model_src", 3);
            values.setString("is_sick", "n");
            values.setInt("uk_rs", 0);
            values.setInt("pir", 0);
            values.setInt("uk_stat", 0);
            values.setInt("plan_type", 1);
            values.setInt("pre_day", 1);
        });

        // org_code must reference an ims_org row, and pre_day is range-checked between zero and
        // DbConstants.INT_MAX_VALUE.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateNumberVerificationRule("pre_day", 34817L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // uk_code is also assigned explicitly in beforeUpdateRow from the EAM_UK_CODE rule, so
        // that value is what the inserted row carries.
        setAutoCodeColumns("uk_code");
        // 添加从表 - 备品
        SubDataModel eamModel = new SubDataModel("bs_spare");
        // Spare detail rows with their model, store, supplier, manufacturer, product line and
        // work-place names; all lookups are left joins, so a spare missing any of these still
        // appears with null names.
        eamModel.setBaseSelectSql("select bs_spare.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +

                " bs_spare_md.smd_name,bs_spare_md.smd_type,bs_spare_md.smd_mg_type, " +
                " bs_store.store_name," +
                "bs_sup.sup_name," +
                "bs_mf.mf_name," +
                "bs_pl.pl_name," +
                "bs_wp.wp_name from bs_spare\n" +

                "left join ims_org on bs_spare.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_spare.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_spare.updated_by=vi_updated_name.user_code\n" +

                " left join bs_spare_md on bs_spare.org_code=bs_spare_md.org_code and  bs_spare.smd_code=bs_spare_md.smd_code " +
                " left join bs_store on bs_store.org_code=bs_spare.org_code and bs_store.store_code=bs_spare.store_code " +
                " left join bs_storeloc on bs_storeloc.org_code=bs_spare.org_code and bs_storeloc.storeloc_code=bs_spare.storeloc_code and bs_storeloc.store_code = bs_spare.store_code " +
                " left join bs_pl on bs_pl.org_code=bs_spare.org_code and bs_pl.pl_code=bs_spare.pl_code " +
                " left join bs_wp on bs_wp.org_code=bs_spare.org_code and bs_wp.wp_code=bs_spare.wp_code " +
                " left join bs_sup on bs_sup.sup_code=bs_spare.sup_code " +
                " left join bs_mf on bs_mf.mf_code=bs_spare.mf_code\n"
        );
        // Registers the spare sub model; its save events are marked applied in beforeUpdateRow
        // instead of being checked as master-detail rows.
        this.add(eamModel);
    }


    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        if (event.getModel() == this) {
            if (isInsert) {
                // The org is read with getStringOrOld, and it scopes both the generated code and
                // the spare lookup.
                String orgCode = DataRowUtils.getStringOrOld(row, "org_code");

                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "EAM_UK_CODE");
                params.setString("org_code", orgCode);
                // A new code is requested per org from rule EAM_UK_CODE before any validation
                // runs.
                row.setString("uk_code", bsService.createCode(params));

                // A client may send the spare as spare_code instead of ref_code; the fallback
                // copies it so the lookup and the week check both read ref_code.
                boolean notExistsRefCode = row.notExistsOrIsEmpty("ref_code");
                if (notExistsRefCode) {
                    row.setString("ref_code", DataRowUtils.getStringOrOld(row, "spare_code"));
                }

                DataRow spareParam = DataRowImpl.create();
                spareParam.setObject("org_code", orgCode);
                spareParam.setObject("spare_code", row.getString("ref_code"));
                // Loads the spare for this org and ref_code; the returned row feeds checkSpare and
                // supplies the default eam_model_code.
                DataRow spareRow = checkHelper.checkData("bs_spare", spareParam, 9L);
                checkSpare(spareRow, row);

                // eam_model_code falls back to the spare's smd_code, and it must be set here
                // because checkEamSpareMt and afterUpdateRow both read it.
                boolean notExistsEamModelCode = row.notExistsOrIsEmpty("eam_model_code");
                if (notExistsEamModelCode) {
                    row.setString("eam_model_code", spareRow.getString("smd_code"));
                }

                // Order matters: the cycle type is validated first, because the maintenance-item
                // check and the week check both filter on it.
                checkUkCycType(row);

                checkEamSpareMt(row);

                checkUkPlanInWeek(row);
            }

            // Update and delete build the key from current-or-old values, so a delete row that
            // carries only old values still yields org_code and uk_code for the service's
            // permission check.
            if (isUpdate || isDelete) {
                DataRow ukRow = DataRowImpl.create();
                ukRow.setString("org_code", DataRowUtils.getStringOrOld(row,"org_code"));
                ukRow.setString("uk_code", DataRowUtils.getStringOrOld(row,"uk_code"));
                eamUkComService.checkCanUpdateAndDelete(ukRow);
            }

        } else if (event.getModel() == getModel("bs_spare")) {
            // 我们跳过简单的主从关系保存检查
            event.setApplied(true);
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // The base handling runs before the detail rows are written or removed.
        super.afterUpdateRow(event);
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        if (event.getModel() == this) {
            // 新增时添加
            if (isInsert) {
                // The detail rows are keyed by the header code and org; smd_code comes from
                // eam_model_code, which beforeUpdateRow filled, and the cycle type comes from
                // uk_cyc_type.
                DataRow ukDtParams = DataRowImpl.create();
                ukDtParams.setObject("uk_code", row.getObject("uk_code"));
                ukDtParams.setObject("org_code", row.getObject("org_code"));
                ukDtParams.setObject("smd_code", row.getObject("eam_model_code"));
                ukDtParams.setObject("uk_cyc_type", row.getObject("uk_cyc_type"));
                eamUkSparePlanService.saveEamUkDt(ukDtParams);
            }
            // 删除时删除表体
            if (isDelete) {
                // The key values are copied back into the row with the old-value fallback, so
                // deleteEamUkDt receives org_code and uk_code even on a deleted row.
                row.setString("org_code", DataRowUtils.getStringOrOld(row,"org_code"));
                row.setString("uk_code", DataRowUtils.getStringOrOld(row,"uk_code"));
                eamUkComService.deleteEamUkDt(row);
            }
        }
    }

    /**
     * 校验备品信息
     */
    private void checkSpare(DataRow spareRow, DataRow ukRow) {
        // Checks spare_stat on the spare row with the values 0 and 2, then lets the service
        // compare the spare with the new plan for scrapping.
        checkHelper.checkStat(spareRow, "spare_code", "spare_stat", 0, 2);
        eamUkSparePlanService.checkSpareScrap(spareRow, ukRow);
    }

    /**
     * 只能设置允许的检修周期类型
     */
    private void checkUkCycType(DataRow row) {
        // Example: uk_cyc_type 4 passes; 1 or 7 is not in the list and raises a BusinessException
        // that names the plan code and the cycle type.
        int ukCycType = row.getInt("uk_cyc_type");
        if (!allowUkCycTypeList.contains(ukCycType)) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row, "uk_code", "uk_cyc_type"));
        }
    }


    /**
     * 校验备品型号在该检修周期下已设置保养项目
     */
    private void checkEamSpareMt(DataRow row) {

        // The spare model and cycle type are read with the old-value fallback, like the org.
        String orgCode = DataRowUtils.getStringOrOld(row, "org_code");
        // 备品型号
        String smdCode = DataRowUtils.getStringOrOld(row, "eam_model_code");
        // 周期保养
        int ukCycType = DataRowUtils.getIntOrOld(row, "uk_cyc_type");

        DataRow eamSpareMtParam = DataRowImpl.create();
        eamSpareMtParam.setString("org_code", orgCode);
        eamSpareMtParam.setString("smd_code", smdCode);
        eamSpareMtParam.setInt("uk_cyc_type", ukCycType);


        // Passes only if a maintenance header exists for this org, spare model and cycle type and
        // at least one eam_spare_mt_pj row shares that key; a header without project rows fails
        // the check.
        String sql = "select 1 from eam_spare_mt_hd a where org_code=:org_code and smd_code=:smd_code and uk_cyc_type=:uk_cyc_type " +
                "and exists(select 1 from eam_spare_mt_pj x where a.org_code=x.org_code and a.smd_code=x.smd_code and a.uk_cyc_type=x.uk_cyc_type) " +
                " ";

        boolean hasDatas = masterDaoHelper.hasData(sql, eamSpareMtParam);
        // Fails with eam.msg.0090, filled with the spare model code and the display name of the
        // cycle type.
        BusinessAssertion.isTrue(hasDatas, messageHelper.getAsFormat("eam.msg.0090", smdCode, columnMapHelper.getColumnValueName("uk_cyc_type", columnMapHelper.getColumnValueName("uk_cyc_type", ukCycType))));

    }

    /**
     * Rejects a new plan when another plan for the same spare, org and cycle type, with plan_type
     * 1 and source 3, already starts in the same week as uk_pbdate. Example: an existing cycle
     * type 3 plan starting on a Monday blocks a new cycle type 3 plan on the Thursday of that
     * week, while a cycle type 4 plan in that week is allowed.
     */
    private void checkUkPlanInWeek(DataRow row) {
        String refCode = row.getString("ref_code");
        int ukCycType = DataRowUtils.getIntOrOld(row, "uk_cyc_type");
        Date aukPbdate = row.getDate("uk_pbdate");

        // The week number, year and week bounds all come from the service for the date given.
        DataRow weekRet = bsService.getWeekInfoByDate(aukPbdate);

        DataRow inParams = DataRowImpl.create();
        inParams.setInt("year", weekRet.getInt("year"));
        inParams.setInt("week", weekRet.getInt("cur_week"));
        inParams.setDate("bofwk", weekRet.getDate("week_start"));
        inParams.setDate("eofwk", weekRet.getDate("week_end"));
        inParams.setInt("aeam_model_src", 3);
        inParams.setInt("uk_cyc_type", ukCycType);
        inParams.setString("ref_code", refCode);

        // The start date is checked against the server time, and the end date against the start
        // date, each with its own check flags.
        checkHelper.checkDateDataRow(row, "uk_pbdate", 16389L, masterDaoHelper.getServerDateTime());
        checkHelper.checkDateDataRow(row, "uk_pedate", 517L, row.getDate("uk_pbdate"));

        String sql = "select org_code,uk_code,uk_cyc_type,ref_code,uk_stat,uk_pbdate,uk_pedate,pir,pre_day  \n" +
                " from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type =:uk_cyc_type and plan_type=1 and eam_model_src=:aeam_model_src and ref_code=:ref_code and org_code=:org_code ";
        // org_code is bound after the SQL text is built; named parameters are resolved only when
        // hasData runs.
        inParams.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));

        boolean hasData = masterDaoHelper.hasData(sql, inParams);
        if (hasData) {
            // 指定再该周内的日期不允许新建
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0091",
                    refCode, weekRet.getInt("year"), weekRet.getInt("cur_week"), columnMapHelper.getColumnValueName("uk_cyc_type", ukCycType)));
        }

    }


    /**
     * 样式检修计划查询，用于界面上动态绑定数据
     */
    @ResponseBody
    @RequestMapping("/queryEamUkByYearWeek")
    public DataTable queryEamUkByYearWeek(@RequestBody Params params) {
        // The service returns a wrapper row, and only its data table is sent back.
        DataRow result = eamUkSparePlanService.queryEamUkSparePlan(params);
        DataTable retTable = result.getObject("data", DataTable.class);
        return retTable;
    }


    /**
     * 关联查询用到 - 因为有的字段在两个表都有 - 故而单独处理
     */
    @ResponseBody
    @RequestMapping("/selectUkPlan")
    public DataTable selectUkPlan(@RequestBody SelectParams selectParams) {
        DataRow params = DataRowImpl.create();

        // The ayear condition is lifted out as a plain parameter for the service.
        Collection<ConditionDto> ayearCondList = selectParams.getConditionDto("ayear");
        if (!ayearCondList.isEmpty()) {
            params.setObject("ayear", CoreUtils.getAnyOne(ayearCondList).getCondition().getValue());
        }
        params.setInt("aeam_model_src", 3);

        // The break ends only the inner loop, so the scan goes on over later groups; yearCondGroup
        // ends as the last group holding an ayear condition, and only that group is removed from
        // the select parameters.
        Collection<ConditionGroup> condGroupList = selectParams.getConditionGroups();
        ConditionGroup yearCondGroup = null;

        for (ConditionGroup condGroup : condGroupList) {
            Collection<ColumnCondition> condList = condGroup.getConditions();
            for (Iterator<ColumnCondition> iter = condList.iterator(); iter.hasNext(); ) {
                ColumnCondition cond = iter.next();
                if ("ayear".equals(cond.getColumnCode())) {
                    yearCondGroup = condGroup;
                    break;
                }
            }
        }
        if (yearCondGroup != null) {
            selectParams.remove(yearCondGroup);
        }
        // The service receives the remaining conditions plus ayear and the fixed source 3, and the
        // dsEamUkHd table from its result is returned.
        DataRow result = eamUkComService.eamGetUkDetail(selectParams, params);
        DataTable retTable = result.getObject("dsEamUkHd", DataTable.class);
        return retTable;
    }

    /**
     * 批量设置检修周期项目
     */
    @ResponseBody
    @PostMapping("/batchSet")
    public DataRow batchSet(@RequestBody Params inParams) {
        DataRow result = new DataRowImpl();
        // The server time is placed in the shared parameters for the per-row service calls.
        Date now = masterDaoHelper.getServerDateTime();
        inParams.setDate("now", now);

        // 检查必填参数
        checkHelper.checkParams(inParams, "auk_cyc_type", 3L);
        checkHelper.checkParams(inParams, "auk_pbdate", 3L);
        checkHelper.checkParams(inParams, "aeam_model_src", 3L);
        checkHelper.checkParams(inParams, "dsrefcode", 1L);
        checkHelper.checkParams(inParams, "auk_pedate", 3L);
        checkHelper.checkParams(inParams, "apir", 3L);
        checkHelper.checkParams(inParams, "apre_day", 3L);

        Date aukPbdate = inParams.getDate("auk_pbdate");

        DataTable dsRefCode = inParams.getObject("dsrefcode", DataTable.class);

        // Permissions are checked once per distinct non-blank org before any row is processed, so
        // one denied org stops the whole batch; blank orgs get no check here.
        List<String> orgCodeList = dsRefCode.stream()
                .filter(e -> StringUtils.isNotBlank(e.getString("org_code")))
                .map(e -> e.getString("org_code"))
                .distinct()
                .collect(Collectors.toList());

        // 所有组织都要有修改的权限
        for (String orgCode : orgCodeList) {
            authorityHelper.checkUrl("modify", orgCode);
        }

        int totalCount = dsRefCode.size();
        int okNum = 0;
        int ngNum = 0;

        StringBuilder errMsg = new StringBuilder();

        // 获取周信息
        DataRow weekRet = bsService.getWeekInfoByDate(aukPbdate);

        // The week containing auk_pbdate is resolved once, and its bounds are shared by the
        // preload query and every row.
        inParams.setInt("year", weekRet.getInt("year"));
        inParams.setInt("week", weekRet.getInt("cur_week"));
        inParams.setDate("bofwk", weekRet.getDate("week_start"));
        inParams.setDate("eofwk", weekRet.getDate("week_end"));

        // Preloads the existing plans in the target week for all submitted ref codes, so each row
        // is checked against memory instead of its own query. The query has no org filter, so
        // plans for the same ref_code in other orgs are included too.
        String sql = "select org_code,uk_code,uk_cyc_type,ref_code,uk_stat,uk_pbdate,uk_pedate,pir,pre_day  \n" +
                " from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type in (2,3,4,5,6) and plan_type=1 and eam_model_src=:aeam_model_src and ref_code in (:part_ref_code_list) ";

        List<DataRowImpl> dsRefCodeList = dsRefCode.getRows();
        List<String> refCodeList = dsRefCodeList.stream().map(e -> e.getString("ref_code")).collect(Collectors.toList());
        List<DataRowImpl> dsHdList = new ArrayList<>();
        // The ref codes go in parts from splitList with a limit of 200; each part is bound to
        // part_ref_code_list in turn and the results are merged into dsHdList.
        List<List<String>> allRefCodeList = BsUtils.splitList(refCodeList, 200);
        for (List<String> partRefCodeList : allRefCodeList) {
            inParams.setObject("part_ref_code_list", partRefCodeList);
            DataTable dsHdPart = masterDaoHelper.select(sql, inParams);
            dsHdList.addAll(dsHdPart.getRows());
        }

        // Each row is handled on its own: a failure is logged and counted, and the loop moves on.
        // Only the first three messages are kept; for example, five failures give ngNum 5 and
        // three lines in errMsg.
        for (DataRow dsRefRow : dsRefCode.getRows()) {
            try {
                // 处理单条数据
                eamUkSparePlanService.dealBatchSetSingle(inParams, dsHdList, dsRefRow);
                okNum++;

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                if (++ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }

        String message = "";
        // The plain summary is used only when no row failed; otherwise the error summary is
        // followed by the collected messages.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }

        // 将运行结果设置为返回参数
        result.setString("result_message", message);
        // Counts are returned beside the message so callers need not parse it; okNum plus ngNum
        // always equals total_count.
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }


    /**
     * 批量删除检修周期项目
     */
    @ResponseBody
    @PostMapping("/batchDeleteUk")
    public DataRow batchDeleteUk(@RequestBody Params inParams) {
        DataRow result = new DataRowImpl();
        Date now = masterDaoHelper.getServerDateTime();
        inParams.setDate("now", now);

        // ayear, the source, the ref table, the cycle types and the weeks are all required; the
        // cycle types and weeks arrive as comma-separated strings.
        int ayear = (int) checkHelper.checkParamsAndGetValue(inParams, "ayear", 3L, Integer.class);
        checkHelper.checkParams(inParams, "aeam_model_src", 3L);
        DataTable dsRefCode = checkHelper.checkParamsAndGetValue(inParams, "dsrefcode", 1L, DataTable.class);
        String aukCycTypes = checkHelper.checkParamsAndGetValue(inParams, "auk_cyc_types", 1L, String.class);
        String wks = checkHelper.checkParamsAndGetValue(inParams, "wks", 1L, String.class);

        // As in batchSet, a denied org throws before anything is deleted.
        List<String> orgCodeList = dsRefCode.stream()
                .filter(e -> StringUtils.isNotBlank(e.getString("org_code")))
                .map(e -> e.getString("org_code"))
                .distinct()
                .collect(Collectors.toList());

        // 所有组织都要有删除的权限
        for (String orgCode : orgCodeList) {
            authorityHelper.checkUrl("delete", orgCode);
        }

        // Integer.valueOf does not trim, so "2,3" parses but "2, 3" throws NumberFormatException,
        // as does an empty item.
        List<Integer> ukCycTypeList = Arrays.stream(aukCycTypes.split(",")).map(e -> Integer.valueOf(e)).collect(Collectors.toList());
        List<Integer> wkList = Arrays.stream(wks.split(",")).map(e -> Integer.valueOf(e)).collect(Collectors.toList());


        // Takes the current date with its year replaced by ayear; beginOfYear and endOfYear turn
        // it into the range for that calendar year.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, ayear);
        Date bofWk = CoreUtils.beginOfYear(cal.getTime());
        Date eofWk = CoreUtils.endOfYear(cal.getTime());

        inParams.setDate("bofwk", bofWk);
        inParams.setDate("eofwk", eofWk);
        inParams.setObject("uk_cyc_type_list", ukCycTypeList);

        // Only plans with uk_stat 0 are selected, and to_char with 'iw' gives the ISO week, so
        // early-January dates can report week 52 or 53.
        String sql = "select org_code,uk_code,uk_cyc_type,ref_code,to_char(uk_pbdate , 'iw') wk \n" +
                "from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type in (:uk_cyc_type_list) and plan_type=1 and eam_model_src=:aeam_model_src and ref_code in (:part_ref_code_list ) and uk_stat=0  ";

        List<DataRowImpl> dsRefCodeList = dsRefCode.getRows();
        List<String> refCodeList = dsRefCodeList.stream().map(e -> e.getString("ref_code")).collect(Collectors.toList());

        List<DataRowImpl> dsHdList = new ArrayList<>();
        List<List<String>> allRefCodeList = BsUtils.splitList(refCodeList, 200);
        for (List<String> partRefCodeList : allRefCodeList) {
            inParams.setObject("part_ref_code_list", partRefCodeList);
            DataTable dsHdPart = masterDaoHelper.select(sql, inParams);
            dsHdList.addAll(dsHdPart.getRows());
        }

        // 先去过滤掉不满足条件的行
        for (Iterator<DataRowImpl> it = dsHdList.iterator(); it.hasNext(); ) {
            DataRowImpl dsHdRow = it.next();
            boolean inDsRefCode = false;
            for (DataRowImpl dsRefRow : dsRefCodeList) {
                if (dsHdRow.getString("org_code").equals(dsRefRow.getString("org_code"))
                        && dsHdRow.getString("ref_code").equals(dsRefRow.getString("ref_code"))) {
                    inDsRefCode = true;
                    break;
                }
            }
            if (!inDsRefCode) {
                it.remove();
            }
        }

        int totalDelSize = 0;
        // Deletes week by week from the filtered list and sums del_size across the weeks.
        for (int awk : wkList) {
            // 按周删除
            DataRow delRet = eamUkComService.deleteUkPlanByWk(inParams, dsHdList, awk);

            int delSize = delRet.getInt("del_size");
            totalDelSize += delSize;
        }

        String message = "";
        // The message is always the success text with the total deleted; a week with nothing to
        // delete simply adds zero.
        message = messageHelper.get("common.ui.pda.operatesuccess") + "，" + messageHelper.getAsFormat("eam.msg.0325", totalDelSize);

        // 将运行结果设置为返回参数
        result.setString("result_message", message);
        result.setInt("total_success_count", totalDelSize);
        return result;
    }

}
