/*
 * Stores UK-card weekly plan headers in eam_uk_hd, limited to rows with eam_model_src 1, and
 * carries a read-only bs_dev sub model for device lookups. On insert, beforeUpdateRow generates
 * uk_code, fills ref_code and eam_model_code from the device, and then runs the cycle-type,
 * inspection-item and one-plan-per-week checks; afterUpdateRow then saves the detail rows through
 * EamUkDevPlanService. Updates and deletes must first pass
 * EamUkComService.checkCanUpdateAndDelete, and a delete also removes the detail rows. The
 * endpoints query plans by year-week or by year, batch-create plans, and batch-delete plans by
 * week. Both batch endpoints check org authority, then load existing headers in chunks of 200 ref
 * codes before delegating.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.common.service.eam.devmanage.EamUkDevPlanService;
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
 * 用卡分析-UK卡周计划-业务逻辑处理类
 */
@DataModel("eam/eamUkDevPlan")
public class EamUkDevPlanModel extends MasterDataModel {
    /**
     * Used to generate uk_code through the EAM_UK_CODE numbering rule and to turn a date into its
     * year, week and week start/end.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private EamUkDevPlanService eamUkDevPlanService;
    @Autowired
    private EamUkComService eamUkComService;
    /**
     * Cycle types accepted on insert. checkUkCycType rejects any other value, for example 1 or 7,
     * and batchSet's duplicate query hard-codes the same set 2 to 6.
     */
    private final List<Integer> allowUkCycTypeList = Collections.unmodifiableList(Arrays.asList(2, 3, 4, 5,6));
    public EamUkDevPlanModel() {
        setModelCode("eam_uk_dev_plan");
        setTableName("eam_uk_hd");
        // The trailing eam_model_src=1 filter hides headers from other sources; the default value
        // provider sets 1 on new rows so that inserted rows stay visible through this model.
        setBaseSelectSql("select eam_uk_hd.*,\nims_org.org_name,\nvi_created_name.created_name,\nvi_updated_name.updated_name\n,bs_dev.dev_code,bs_dev.dev_stat,bs_dev_md.dmd_code,bs_dev_md.dmd_name,bs_dev_md.dmd_type\n,bs_pl.pl_code,bs_pl.pl_name \nfrom eam_uk_hd\nleft join ims_org on eam_uk_hd.org_code = ims_org.org_code\nleft join vi_created_name on eam_uk_hd.created_by=vi_created_name.user_code\nleft join vi_updated_name on eam_uk_hd.updated_by=vi_updated_name.user_code\n left join bs_dev on bs_dev.org_code=eam_uk_hd.org_code and bs_dev.dev_code=eam_uk_hd.ref_code \n left join bs_dev_md on bs_dev_md.org_code=eam_uk_hd.org_code and bs_dev_md.dmd_code=bs_dev.dmd_code \n left join bs_pl on bs_pl.org_code=bs_dev.org_code and bs_pl.pl_code=bs_dev.pl_code where eam_model_src=1\n");
        // Defaults for a new header: plan_type 1 and eam_model_src 1 are the values the
        // week-duplicate queries filter on, and uk_stat 0 is the state batchDeleteUk selects.
        setDefaultValueProvider(values -> {
            values.setInt("eam_model_src", 1);
            values.setString("is_sick","n");
            values.setInt("uk_rs",0);
            values.setInt("pir",0);
            values.setInt("uk_stat",0);
            values.setInt("plan_type",1);
            values.setInt("pre_day",1);
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)
                ));
        // pre_day must lie between zero and the database int maximum.
        addVerificationRule(new UpdateNumberVerificationRule("pre_day", 34817L,BigDecimal.ZERO,DbConstants.INT_MAX_VALUE));
        // uk_code is listed as auto-coded, but beforeUpdateRow overwrites it on insert with the
        // code from bsService.createCode.
        setAutoCodeColumns(new String[]{"uk_code"});

        // Device sub model used only for reading; beforeUpdateRow flags its row events as applied,
        // so device rows are never written through this model.
        SubDataModel eamModel = new SubDataModel("bs_dev");
        eamModel.setBaseSelectSql("select bs_dev.*,\nims_org.org_name,\nbs_sup.sup_name,\nbs_mf.mf_name,\nbs_pt.pt_name,\nbs_pl.pl_name,\nbs_wu.wu_name,\nbs_store.store_name, \nbs_dev_agv.agv_md_code,bs_agv_md.agv_md_name,bs_agv_md.agv_type,\nbs_dev_lift.max_task,\nbs_dev_md.dmd_name,bs_dev_md.dmd_type,\nbs_dev_joint.save_log,bs_dev_joint.reg_count,bs_dev_joint.prc_feed_check,bs_dev_joint.auto_ld_type,\nvi_created_name.created_name,\nvi_updated_name.updated_name \nfrom bs_dev \nleft join ims_org on bs_dev.org_code = ims_org.org_code \nleft join bs_sup on bs_dev.sup_code = bs_sup.sup_code \nleft join bs_mf on bs_dev.mf_code  = bs_mf.mf_code \nleft join bs_pt on bs_dev.org_code = bs_pt.org_code and bs_dev.pt_code=bs_pt.pt_code \nleft join bs_pl on bs_dev.org_code = bs_pl.org_code and bs_dev.pl_code=bs_pl.pl_code \nleft join bs_wu on bs_dev.org_code = bs_wu.org_code and bs_dev.wu_code=bs_wu.wu_code \nleft join bs_store on bs_dev.org_code = bs_store.org_code and bs_dev.store_code=bs_store.store_code \nleft join bs_dev_agv on bs_dev.org_code = bs_dev_agv.org_code and bs_dev.dev_code=bs_dev_agv.dev_code \nleft join bs_dev_lift on bs_dev.org_code = bs_dev_lift.org_code and bs_dev.dev_code=bs_dev_lift.dev_code \nleft join bs_dev_md on bs_dev.org_code = bs_dev_md.org_code and bs_dev.dmd_code=bs_dev_md.dmd_code \nleft join bs_dev_joint on bs_dev.org_code = bs_dev_joint.org_code and bs_dev.dev_code=bs_dev_joint.dev_code \nleft join bs_agv_md on bs_dev_agv.org_code = bs_agv_md.org_code and bs_dev_agv.agv_md_code=bs_agv_md.agv_md_code \nleft join vi_created_name on bs_dev.created_by=vi_created_name.user_code \nleft join vi_updated_name on bs_dev.updated_by=vi_updated_name.user_code \n");
        this.add(eamModel);

    }
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row=event.getCurrentRow();
        boolean isInsert="insert".equals(event.getUpdateType());
        boolean isUpdate="update".equals(event.getUpdateType());
        boolean isDelete="delete".equals(event.getUpdateType());
        if(event.getModel()==this){
            if(isInsert){
                // getStringOrOld falls back to the row's old value when the current one is absent,
                // so the same org code feeds both the numbering rule and the device lookup.
                String orgCode=DataRowUtils.getStringOrOld(row, "org_code");
                DataRow params=new DataRowImpl();
                params.setString("dn_rule_code", "EAM_UK_CODE");
                params.setString("org_code", orgCode);
                row.setString("uk_code", this.bsService.createCode(params));
                // ref_code, the device code of the plan, falls back to dev_code when it is missing
                // or empty; every later check reads ref_code.
                boolean notExistsRefCode = row.notExistsOrIsEmpty("ref_code");
                if(notExistsRefCode) {
                    row.setString("ref_code", DataRowUtils.getStringOrOld(row, "dev_code"));
                }
                
                DataRow devParam = DataRowImpl.create();
                devParam.setObject("org_code", orgCode);
                devParam.setObject("dev_code", row.getString("ref_code"));
                // Loads the device by org and ref_code, then requires dev_stat to be 1, 2 or 3;
                // otherwise checkStat stops the insert.
                DataRow devRow = checkHelper.checkData("bs_dev", devParam, 9L);
                checkHelper.checkStat(devRow, "dev_code", "dev_stat", new int[]{1, 2, 3});
                //增加设备模型
                boolean notExistsEamModelCode = row.notExistsOrIsEmpty("eam_model_code");
                // An empty eam_model_code takes the device's dmd_code. checkEamDevMt needs it, and
                // afterUpdateRow passes it to the detail save as dmd_code.
                if (notExistsEamModelCode) {
                    row.setString("eam_model_code", devRow.getString("dmd_code"));
                }

                // The cycle type is checked first, so the inspection-item query and the week query
                // only ever run with a type from 2 to 6.
                checkUkCycType(row);
                //判断当前点检设备是否做点检项目
                checkEamDevMt(row);
                checkUkPlanInWeek(row);
            }
            // Update and delete are allowed only if EamUkComService approves the header's org and
            // uk code; old values cover keys that are absent from the changed row.
            if(isUpdate || isDelete) {
                DataRow ukRow = DataRowImpl.create();
                ukRow.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
                ukRow.setString("uk_code", DataRowUtils.getStringOrOld(row, "uk_code"));
                eamUkComService.checkCanUpdateAndDelete(ukRow);
            }
        }else if(event.getModel() == this.getModel("bs_dev")) {
            // Marks bs_dev sub-model row events as applied so that this model does not persist
            // them.
            event.setApplied(true);
        }

    }
    /**
     * 表模型更新后
     *
     * @param event the event
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // Runs after the header row is written, so on insert the generated uk_code is already
        // final when it is passed to the detail save.
        super.afterUpdateRow(event);
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == this) {
            if (isInsert) {
                // Builds detail rows for the new header from its uk_code, org, device model (sent
                // as dmd_code) and cycle type.
                DataRow ukDtParams = DataRowImpl.create();
                ukDtParams.setObject("uk_code", row.getObject("uk_code"));
                ukDtParams.setObject("org_code", row.getObject("org_code"));
                ukDtParams.setObject("dmd_code", row.getObject("eam_model_code"));
                ukDtParams.setObject("uk_cyc_type", row.getObject("uk_cyc_type"));
                eamUkDevPlanService.saveEamUkDt(ukDtParams);
            }
            if (isDelete) {
                // A deleted row may carry its keys only as old values, so they are copied into the
                // current fields before deleteEamUkDt reads them.
                row.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
                row.setString("uk_code", DataRowUtils.getStringOrOld(row, "uk_code"));
                eamUkComService.deleteEamUkDt(row);
            }
        }
    }
    /**
     * Throws a column-state message naming uk_code and uk_cyc_type when the type is outside
     * allowUkCycTypeList.
     */
    private void checkUkCycType(DataRow row){
        int ukCycType = row.getInt("uk_cyc_type");
        if(!allowUkCycTypeList.contains(ukCycType)){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row,"uk_code", "uk_cyc_type"));
        }
    }
    /**
     * 判断当前点检设备是否做点检项目
     */
    private void checkEamDevMt(DataRow row) {
        // Passes only if eam_dev_mt_hd has a header for this org, model and cycle type that owns
        // at least one eam_dev_mt_pj row. Otherwise the assertion fails with eam.msg.0094, giving
        // the model code and the display name of the cycle type.
        String orgCode = DataRowUtils.getStringOrOld(row, "org_code");
        String dmdCode = DataRowUtils.getStringOrOld(row, "eam_model_code");
        int ukCycType = DataRowUtils.getIntOrOld(row, "uk_cyc_type");
        DataRow eamDevMtParam = DataRowImpl.create();
        eamDevMtParam.setString("org_code", orgCode);
        eamDevMtParam.setString("dmd_code", dmdCode);
        eamDevMtParam.setInt("uk_cyc_type", ukCycType);
        String sql = "select 1 from eam_dev_mt_hd a " +
                "where org_code=:org_code and dmd_code=:dmd_code and uk_cyc_type=:uk_cyc_type " +
                "and exists(select 1 from eam_dev_mt_pj x where a.org_code=x.org_code and a.dmd_code=x.dmd_code and a.uk_cyc_type=x.uk_cyc_type)  ";
        //根据周期类型,设备模型 查出点检项目
        boolean hasDatas=this.masterDaoHelper.hasData(sql, eamDevMtParam);
        BusinessAssertion.isTrue(hasDatas
                , messageHelper.getAsFormat("eam.msg.0094", new Object[]{dmdCode, this.columnMapHelper.getColumnValueName("uk_cyc_type", ukCycType)}));
    }
    /**
     * Checks the date range and then rejects a second plan of the same org, device and cycle type
     * whose start falls in the same week as uk_pbdate.
     */
    private void checkUkPlanInWeek(DataRow row){
        this.masterDaoHelper.getServerDateTime();
        String refCode = row.getString("ref_code");
        int ukCycType = DataRowUtils.getIntOrOld(row, "uk_cyc_type");

        Date aukPbdate=row.getDate("uk_pbdate");        
        // Week info is derived from uk_pbdate; year, cur_week, week_start and week_end feed both
        // the query window and the error text.
        DataRow weekRet=this.bsService.getWeekInfoByDate(aukPbdate);   
        DataRow inParams=DataRowImpl.create();
        inParams.setInt("year", weekRet.getInt("year"));
        inParams.setInt("week", weekRet.getInt("cur_week"));
        inParams.setDate("bofwk", weekRet.getDate("week_start"));
        inParams.setDate("eofwk",weekRet.getDate("week_end"));  
        inParams.setInt("aeam_model_src", 1);    
        inParams.setInt("uk_cyc_type", ukCycType);  
        inParams.setString("ref_code", refCode);    
        //判断用卡周计划生成日期的有效性
        checkHelper.checkDateDataRow(row, "uk_pbdate",
                16389L,
                this.masterDaoHelper.getServerDateTime());
        // The end date is validated against the plan's own start date rather than server time, so
        // this step must run after uk_pbdate has been checked.
        checkHelper.checkDateDataRow(row, "uk_pedate",
                517L,
                row.getDate("uk_pbdate"));
        //判断当前年周是否存在数据,不允许重复
        String sql="select org_code,uk_code,uk_cyc_type,ref_code,uk_stat,uk_pbdate,uk_pedate,pir,pre_day  \n"+
        " from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type =:uk_cyc_type and plan_type=1 and eam_model_src=:aeam_model_src and ref_code=:ref_code and org_code=:org_code ";
        // org_code is bound separately for the query's :org_code parameter, using the old value
        // when the current one is missing.
        inParams.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        // The row being inserted is not yet stored, so it cannot match itself. For example, a
        // start on a Wednesday is refused when a plan for the same device, org and cycle already
        // starts on the Monday of that week.
        boolean hasData=this.masterDaoHelper.hasData(sql, inParams);
        if (hasData) {
            throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0093",
                    new Object[]{ refCode,weekRet.getInt("year"),weekRet.getInt("cur_week"), this.columnMapHelper.getColumnValueName("uk_cyc_type", ukCycType) }));
        }          
    }
    /**
     * 根据年周查询用卡周计划数据
     *
     * @param params the params
     * @return data table
     */
    @ResponseBody
    @RequestMapping({"/queryEamUkByYearWeek"})
    public DataTable queryEamUkByYearWeek(@RequestBody Params params) {
        // The service wraps its result; only the table stored under "data" is returned.
        DataRow result = this.eamUkDevPlanService.queryEamUkDevPlan(params);
        DataTable retTable = result.getObject("data", DataTable.class);
        return retTable;
    }
    /**
     * 按年查询用卡计划
     *
     * @param selectParams the select params
     * @return data table
     */
    @ResponseBody
    @RequestMapping({"/selectUkPlan"})
    public DataTable selectUkPlan(@RequestBody SelectParams selectParams) {
        // ayear is moved from the filter conditions into a separate parameter map that
        // eamGetUkDetail receives next to the remaining selectParams.
        DataRow params = DataRowImpl.create();
        Collection<ConditionDto> ayearCondList = selectParams.getConditionDto("ayear");
        if (!ayearCondList.isEmpty()) {
            params.setObject("ayear", CoreUtils.getAnyOne(ayearCondList).getCondition().getValue());
        }
        params.setInt("aeam_model_src", 1);//虚拟条件
        Collection<ConditionGroup> condGroupList=selectParams.getConditionGroups();
        ConditionGroup yearCondGroup=null;
        // The break leaves only the inner loop, so yearCondGroup ends up as the last group that
        // contains an ayear condition, and only that group is removed.
        for(ConditionGroup condGroup:condGroupList){
            Collection<ColumnCondition> condList=condGroup.getConditions();
            Iterator<ColumnCondition> iter=condList.iterator();
            while(iter.hasNext()){
                ColumnCondition cond=iter.next();
                if("ayear".equals(cond.getColumnCode())){
                    yearCondGroup=condGroup;
                    break;                   
                }
            }
        }
        if(yearCondGroup!=null){
            selectParams.remove(yearCondGroup);//去除年子条件
        }    
        // The header table comes back under dsEamUkHd.
        DataRow result = this.eamUkComService.eamGetUkDetail(selectParams,params);
        DataTable retTable = result.getObject("dsEamUkHd", DataTable.class);
        return retTable;
    }  
    @ResponseBody
    @PostMapping("/batchSet")
    public DataRow batchSet(@RequestBody Params inParams) {
        DataRow result = new DataRowImpl();
        final Date now = masterDaoHelper.getServerDateTime();
        inParams.setDate("now", now);
        // All listed plan fields and a non-empty dsrefcode table of org_code and ref_code rows
        // must be present before any work starts.
        checkHelper.checkParams(inParams, new String[]{"auk_cyc_type", "auk_pbdate", "aeam_model_src", "auk_pedate", "apir", "apre_day"}, 3L);
        checkHelper.checkParams(inParams, "dsrefcode", 1L);

        Date aukPbdate=inParams.getDate("auk_pbdate");
        DataTable dsRefCode = inParams.getObject("dsrefcode", DataTable.class);
        List<String> orgCodeList= dsRefCode.stream().filter(e->StringUtils.isNotBlank("org_code")).map(e->e.getString("org_code")).distinct().collect(Collectors.toList());
        // Modify authority is checked once for each distinct org code, before anything is written.
        for (String orgCode:orgCodeList){
            this.authorityHelper.checkUrl("modify", orgCode);
        }

        int totalCount=dsRefCode.size();
        int okNum=0;
        int ngNum=0;
        StringBuilder errMsg=new StringBuilder();
        // A single week is derived from auk_pbdate and used for every device in the batch.
        DataRow weekRet=this.bsService.getWeekInfoByDate(aukPbdate);

        inParams.setInt("year", weekRet.getInt("year"));
        inParams.setInt("week", weekRet.getInt("cur_week"));
        inParams.setDate("bofwk", weekRet.getDate("week_start"));
        inParams.setDate("eofwk",weekRet.getDate("week_end"));
        //判断当前年周是否存在数据,不允许重复
        String sql="select org_code,uk_code,uk_cyc_type,ref_code,uk_stat,uk_pbdate,uk_pedate,pir,pre_day  \n"+
                " from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type in (2,3,4,5,6) and plan_type=1 and eam_model_src=:aeam_model_src and ref_code in (:part_ref_code_list) ";
        List<DataRowImpl> dsRefCodeList=dsRefCode.getRows();
        List<String> refCodeList = dsRefCodeList.stream().map(e->e.getString("ref_code")).collect(Collectors.toList());
        List<DataRowImpl> dsHdList = new ArrayList<DataRowImpl>();
        //按每批200个设备编码分批查询
        List<List<String>> allRefCodeList = BsUtils.splitList(refCodeList, 200);
        for(List<String> partRefCodeList : allRefCodeList) {
            inParams.setObject("part_ref_code_list", partRefCodeList);
            DataTable dsHdPart = masterDaoHelper.select(sql, inParams);
            dsHdList.addAll(dsHdPart.getRows());
        }
        for (DataRow dsRefRow:dsRefCode.getRows()){
            try {
                // Each device row is handled on its own. A failure is logged and counted instead
                // of rethrown, so the remaining rows still run.
                this.eamUkDevPlanService.dealBatchSetSingle(inParams, dsHdList,dsRefRow);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                // Only the first three error messages are kept, separated by newlines, so the
                // result text stays short for large batches.
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        String message = "";

        // For example, 10 rows with 2 failures give the error template filled with 10, 8 and 2,
        // followed by the two messages.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[] { totalCount, okNum, ngNum });
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[] { totalCount, okNum,
                    ngNum }) + "\n" + errMsg;
        }

        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }
    @ResponseBody
    @PostMapping("/batchDeleteUk")
    public DataRow batchDeleteUk(@RequestBody Params inParams) {
        DataRow result = new DataRowImpl();
        final Date now = masterDaoHelper.getServerDateTime();
        inParams.setDate("now", now);
        // ayear must be an Integer. auk_cyc_types and wks are comma-separated strings such as
        // "2,3", and dsrefcode must be a non-empty table.
        int ayear=checkHelper.checkParamsAndGetValue(inParams,
                "ayear", 3L, Integer.class) ;
        checkHelper.checkParams(inParams, "aeam_model_src", 3L);
        DataTable dsRefCode = checkHelper.checkParamsAndGetValue(inParams , "dsrefcode", 1L, DataTable.class);
        String aukCycTypes = checkHelper.checkParamsAndGetValue(inParams,"auk_cyc_types", 1L, String.class);
        String wks = checkHelper.checkParamsAndGetValue(inParams , "wks" , 1L, String.class);
        List<String> orgCodeList= dsRefCode.stream().
                filter(e->StringUtils.isNotBlank("org_code")).
                map(e->e.getString("org_code")).
                distinct().
                collect(Collectors.toList());
        for (String orgCode:orgCodeList){
            // Delete authority is required for each distinct org code in the request.
            this.authorityHelper.checkUrl("delete", orgCode);
        }
        // Integer.valueOf throws NumberFormatException on any part that is not a plain integer,
        // for example " 3" with a leading space.
        List<Integer> ukCycTypeList = Arrays.stream(aukCycTypes.split(",")).map(e->Integer.valueOf(e)).collect(Collectors.toList());
        List<Integer> wkList=Arrays.stream(wks.split(",")).
                map(e->Integer.valueOf(e)).
                collect(Collectors.toList());

        // Only the year is set, so beginOfYear and endOfYear span that whole calendar year
        // whatever today's month and day are.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, ayear);
        Date bofWk = CoreUtils.beginOfYear(cal.getTime());
        Date eofWk = CoreUtils.endOfYear(cal.getTime());
        inParams.setDate("bofwk",bofWk);
        inParams.setDate("eofwk",eofWk);
        inParams.setObject("uk_cyc_type_list", ukCycTypeList);
        // Only headers with uk_stat 0, the default for new rows, are selected, and each carries
        // its start week as wk through to_char with the 'iw' format.
        String sql="select org_code,uk_code,uk_cyc_type,ref_code,to_char(uk_pbdate , 'iw') wk \n"+
                "from eam_uk_hd where uk_pbdate between :bofwk and :eofwk and uk_cyc_type in (:uk_cyc_type_list) and plan_type=1 and eam_model_src=:aeam_model_src and ref_code in (:part_ref_code_list ) and uk_stat=0  ";

        List<DataRowImpl> dsRefCodeList=dsRefCode.getRows();
        List<String> refCodeList = dsRefCodeList.stream().map(e->e.getString("ref_code")).collect(Collectors.toList());
        List<DataRowImpl> dsHdList = new ArrayList<DataRowImpl>();
        List<List<String>> allRefCodeList = BsUtils.splitList(refCodeList, 200);
        for(List<String> partRefCodeList : allRefCodeList) {
            inParams.setObject("part_ref_code_list", partRefCodeList);
            DataTable dsHdPart = masterDaoHelper.select(sql, inParams);
            dsHdList.addAll(dsHdPart.getRows());
        }
        //只保留组织和设备编码都匹配的计划
        Iterator<DataRowImpl> it=dsHdList.iterator();
        // The query matches ref codes alone, so this keeps only headers whose org and ref code
        // pair appears in the request. For example, a request of (A, D1) and (B, D2) drops a
        // header (B, D1).
        while(it.hasNext()){
            DataRowImpl dsHdRow = it.next();
            boolean inDsRefCode = false;
            for(DataRowImpl dsRefRow :dsRefCodeList){
                if(dsHdRow.getString("org_code").equals(dsRefRow.getString("org_code" )) &&
                        dsHdRow.getString("ref_code").equals(dsRefRow.getString("ref_code"))){
                    inDsRefCode = true;
                    break;
                }
            }

            if(!inDsRefCode)
                it.remove();
        }
        int totalDelSize = 0;
        // Each requested week is deleted through the same filtered header list, and the per-week
        // del_size values are added up; for example, weeks "10,11" that delete 3 and 2 plans give
        // 5.
        for (int awk:wkList){
            DataRow delRet = this.eamUkComService.deleteUkPlanByWk(inParams, dsHdList, awk);
            int delSize = delRet.getInt("del_size");
            totalDelSize+=delSize;
        }

        String message = "";
        // The message joins the generic success text with eam.msg.0325 filled with the total
        // number deleted.
        message = messageHelper.get("common.ui.pda.operatesuccess")+"，"+
                messageHelper.getAsFormat("eam.msg.0325", new Object[] {totalDelSize});
        result.setString("result_message", message);
        result.setInt("total_success_count", totalDelSize);

        return result;
    }
}
