/*
 * Keeps self-directed device inspection plans: a header table (eam_uk_hd) with inspection detail
 * rows, spare-part rows and, under each detail row, the attachments of the matching inspection
 * project. The constructor builds that model tree with its queries, defaults and checks, and the
 * framework then calls the before/after hooks below for each saved or imported row. Header inserts
 * get a generated uk_code and validated dates, and imported headers also get their device model
 * filled in and their detail rows generated after insert. The POST endpoints mostly delegate to
 * the spot-check and maintenance services; modifyEamUk routes status changes by check_type and
 * collects per-row results for spare-part use requests.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.common.service.eam.devmanage.EamDevMtService;
import com.renvevex.ims.common.service.eam.devmanage.EamDevSpotCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "eam/eamDevMaintain", supportAtt = true)
public class EamDevMaintainModel extends MasterDataModel {
    /**
     * Services injected by Spring; the spot-check service carries the status changes and the
     * spare-part checks that this model calls from its endpoints and hooks.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    private EamDevSpotCheckService eamDevSpotCheckService;

    @Autowired
    private EamDevMtService eamDevMtService;
    
    @Autowired
    private EamUkComService eamUkComService;
    
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Values of the check_type request parameter that modifyEamUk branches on; any other value
     * matches no branch and returns an empty row.
     */
    private static final int START_SPOT_CHECK = 1;

    private static final int CONFIRM_STRART_SPOT_CHECK = 2;

    private static final int COMPLETE_SPOT_CHECK = 3;
    
    private static final int APPLY_FOR_USE_SP = 4;

    private static final int CHECK_BEFORE_COMPLETE = 5;

    /**
     * The order matters for the tree: eam_uk_dt and eam_uk_sp are added to this header model,
     * while dt_atts is added to eam_uk_dt, so its parameters bind from a detail row rather than
     * from the header.
     */
    public EamDevMaintainModel() {
        setModelCode("eam_uk_hd");
        // Lists only headers with uk_cyc_type 2 to 7 and eam_model_src 1, the value
        // beforeUpdateRow stamps on insert. Since and binds tighter than or, the last clause reads
        // (plan_type=1 and uk_stat<>0) or plan_type=2, so plan type 2 rows show whatever their
        // status.
        setBaseSelectSql("select eam_uk_hd.*,\n" //
                + "bs_dev.dev_code,bs_dev.pl_code,ims_user.user_name,\n" //
                + "bs_dev_md.dmd_name,bs_dev_md.dmd_type,\n" //
                + "bs_pl.pl_name,\n" //
                + "bs_dev.dev_name,\n" //
                + "ims_org.org_name,\n" //
                + "vi_created_name.created_name,\n" //
                + "vi_updated_name.updated_name\n" //
                + "from eam_uk_hd\n" //
                + "left join ims_org on eam_uk_hd.org_code = ims_org.org_code\n" //
                + "left join vi_created_name on eam_uk_hd.created_by=vi_created_name.user_code\n" //
                + "left join vi_updated_name on eam_uk_hd.updated_by=vi_updated_name.user_code\n" //
                + "left join bs_dev on eam_uk_hd.org_code=bs_dev.org_code and eam_uk_hd.ref_code=bs_dev.dev_code\n" //
                + "left join bs_dev_md on eam_uk_hd.org_code=bs_dev_md.org_code and eam_uk_hd.eam_model_code=bs_dev_md.dmd_code\n" //
                + "left join bs_pl on bs_dev.org_code=bs_pl.org_code and bs_dev.pl_code=bs_pl.pl_code\n" //
                + "left join ims_user on eam_uk_hd.uk_user = ims_user.user_code\n" //
                + " where eam_uk_hd.uk_cyc_type in (2,3,4,5,6,7) and eam_uk_hd.eam_model_src=1 and (eam_uk_hd.plan_type=1 and eam_uk_hd.uk_stat<>0 or eam_uk_hd.plan_type=2)\n" //
                + " $@  and (exists( select 1 from bs_pl_dev x where eam_uk_hd.org_code=x.org_code and eam_uk_hd.ref_code=x.dev_code $[x.pl_code=pl_code]) or 1=1 $[bs_dev.pl_code=pl_code]) # ");

		// With plan_type 2, a new header passes the base select filter even though uk_stat starts
		// at 0, so it stays visible after saving.
		setDefaultValueProvider(values -> {
			values.setInt("uk_cyc_type", 2);
			values.setInt("uk_rs", 0);
			values.setInt("pir", 0);
			values.setInt("uk_stat", 0);
			values.setInt("plan_type", 2);
			values.setString("is_sick", "n");
		});

        // Each relation rule checks a column against a master table; the DataRowImpl maps pair the
        // master table's key column with this model's column name, e.g. bs_dev.dev_code is matched
        // from ref_code and ims_user.user_code from uk_user.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        DataRowImpl devCodeMap = new DataRowImpl();
        devCodeMap.put("dev_code", "ref_code");
        addVerificationRule(new UpdateRelationVerificationRule("ref_code", "bs_dev", CoreUtils.bitOr(4105L), devCodeMap));
        DataRowImpl dmdCodeMap = new DataRowImpl();
        dmdCodeMap.put("dmd_code", "eam_model_code");
        addVerificationRule(new UpdateRelationVerificationRule("eam_model_code", "bs_dev_md", CoreUtils.bitOr(9L), dmdCodeMap));
		DataRowImpl ukUserMap = new DataRowImpl();
		ukUserMap.put("user_code", "uk_user");
        addVerificationRule(new UpdateRelationVerificationRule("uk_user", "ims_user", CoreUtils.bitOr(9L), ukUserMap));
        // stop_ts and stop_pts must lie between zero and DbConstants.INT_MAX_VALUE.
        addVerificationRule(new UpdateNumberVerificationRule("stop_ts", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("stop_pts", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // Besides this auto-code setting, beforeUpdateRow also writes uk_code itself on each
        // header insert, using bsService.createCode with rule EAM_UK_CODE for the row's org_code.
        setAutoCodeColumns(new String[]{"uk_code"});
        setUpdateWhereColumns("uk_stat");
        // Detail rows are scoped by the header's org_code and uk_code, and also select the
        // header's eam_model_code so the nested dt_atts query can bind :eam_model_code from each
        // detail row.
        SubDataModel dtModel = new SubDataModel("eam_uk_dt");
        dtModel.setBaseSelectSql("select eam_uk_dt.*,eam_uk_hd.eam_model_code,\n" //
                + "ims_org.org_name,\n" //
                + "vi_created_name.created_name,\n" //
                + "vi_updated_name.updated_name\n" //
                + "from eam_uk_dt\n" //
                + "left join ims_org on eam_uk_dt.org_code = ims_org.org_code\n" //
                + "left join vi_created_name on eam_uk_dt.created_by=vi_created_name.user_code\n" //
                + "left join vi_updated_name on eam_uk_dt.updated_by=vi_updated_name.user_code\n" //
                + "left join eam_uk_hd on eam_uk_hd.org_code =eam_uk_dt.org_code and eam_uk_hd.uk_code = eam_uk_dt.uk_code where eam_uk_dt.org_code = :org_code and eam_uk_dt.uk_code = :uk_code");
        // The default cycle type matches the header's default of 2, and uk_dev_stat 0 is the same
        // starting value that generateDetail4Dev writes.
        dtModel.setDefaultValueProvider(values -> {
            values.setInt("uk_cyc_type", 2);
            values.setInt("pj_type", 0);
            values.setInt("uk_dev_stat", 0);
        });
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("uk_dpart", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // seq counts from 1 within a header, the same numbering generateDetail4Dev uses (i + 1)
        // for imported headers.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        dtModel.add(new ImsAttsDataModel());
        add(dtModel);

        // The CTE gathers audit detail rows whose audit header points at this uk_code with
        // audit_src_type 2; the left join adds their eam_rcv_stat by org, spare model and store. A
        // spare with no such audit row gets a null eam_rcv_stat, which afterSelect turns into 0
        // for the complete select.
        SubDataModel eamUkSpModel = new SubDataModel("eam_uk_sp");
        eamUkSpModel.setBaseSelectSql(
                "with tmp_smd_hd as (\n" +
                        "  select b.*\n" +
                        "  from eam_au_smd_hd a \n" +
                        "    inner join eam_au_smd_dt b on a.org_code =b.org_code and a.audit_code =b.audit_code \n" +
                        "  where a.org_code=:org_code and a.ref_code=:uk_code and a.audit_src_type =2\n" +
                        ")\n" +
                        "select a.*,b.eam_rcv_stat,bs_spare_md.smd_name,bs_spare_md.smd_type,bs_store.store_name,\n" +
                        " vi_created_name.created_name,vi_updated_name.updated_name\n" +
                        "from eam_uk_sp a \n" +
                        "  left join tmp_smd_hd b on a.org_code =b.org_code and a.smd_code=b.smd_code and a.store_code=b.store_code\n" +
                        "  left join bs_spare_md on bs_spare_md.org_code=a.org_code and bs_spare_md.smd_code=a.smd_code \n" +
                        "  left join bs_store on bs_store.org_code=a.org_code and bs_store.store_code=a.store_code \n" +
                        "  left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                        "  left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                        "where a.org_code=:org_code and a.uk_code=:uk_code");
        // A new spare row starts with quantity 1 and receive status 0.
        eamUkSpModel.setDefaultValueProvider(values -> {
            values.setInt("eam_rcv_stat", 0);
            values.setNumeric("qty", BigDecimal.ONE);
        });
        eamUkSpModel.setAutoIncColumnCode("seq");
        eamUkSpModel.setAutoIncBaseNum(1);
        // The extra column names after the flags, smd_name, smd_type and store_name, are the same
        // columns the spare select joins in from bs_spare_md and bs_store.
        eamUkSpModel.addVerificationRule(new UpdateRelationVerificationRule("smd_code", "bs_spare_md", CoreUtils.bitOr(9L), "smd_name", "smd_type"));
        eamUkSpModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(9L), "store_name"));
        eamUkSpModel.setUpdateWhereColumns("store_code","smd_code");
        add(eamUkSpModel);

        // Reads ims_atts rows whose att_ref_id is the global_id of the eam_dev_mt_pj project
        // matching the detail row's model, cycle type and project code, so it shows the project's
        // attachments rather than files stored for this plan.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" //
                + "from ims_atts\n" //
                + "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" //
                + "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" //
                + " join eam_dev_mt_pj on eam_dev_mt_pj.global_id=ims_atts.att_ref_id where eam_dev_mt_pj.org_code=:org_code and eam_dev_mt_pj.dmd_code=:eam_model_code  and eam_dev_mt_pj.uk_cyc_type=:uk_cyc_type and eam_dev_mt_pj.pj_code=:pj_code ");
        dtModel.add(dtAttsModel);
    }

    /**
     * Only the select model named complete gets this pass: for each header row with a non-empty
     * eam_uk_sp table, a spare whose eam_rcv_stat key exists but is empty is set to 0, e.g. a
     * spare with no matching audit row in the CTE.
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);
        if (!"complete".equals(selectParams.getSelectModel())) {
            return;
        }

        dataTable.forEach(data->{
            if (data.existsAndNotEmpty("eam_uk_sp")) {
                DataTable eamUkSpDatatable = data.getObject("eam_uk_sp",DataTable.class);
                eamUkSpDatatable.forEach(sp->{
                    if (sp.existsAndIsEmpty("eam_rcv_stat")) {
                        sp.setInt("eam_rcv_stat",0);
                    }
                });
            }
        });
    }

    /**
     * Both uk_pbdate and uk_cyc_type are required. The end date comes from the same
     * calUkPeDateDefaultValue used in validUkPbDateAndUkPeDate, so for a start date not in the
     * past it equals the latest uk_pedate that the insert check allows.
     */
    @ResponseBody
    @RequestMapping(value = "/getDefaultUkPeDateValue", method = RequestMethod.POST)
    public DataRow getDefaultUkPeDateValue(@RequestBody Params params){
        Date ukPbDate = checkHelper.checkParamsAndGetValue(params, "uk_pbdate", 3L, Date.class);
        int ukCycType = checkHelper.checkParamsAndGetValue(params, "uk_cyc_type", 3L, Integer.class);
        Date ukPeDate = eamUkComService.calUkPeDateDefaultValue(ukPbDate, ukCycType);
        DataRow rs = DataRowImpl.create();
        // The end date is returned as a formatted string under uk_pedate, not as a Date.
        rs.setString("uk_pedate", formatHelper.formatDateTime(ukPeDate));
        return rs;
    }

    @ResponseBody
    @RequestMapping(value = "/getDevMtPjData", method = RequestMethod.POST)
    public DataTable getDevMtPjData(@RequestBody Params params) {
        // Returns the spot-check projects the service finds for the given parameters, unchanged.
        DataTable dataTable = eamDevMtService.queryDevSpotCheckMtPj(params);
        return dataTable;
    }

    @ResponseBody
    @RequestMapping(value = "/getEamDevMjAtts", method = RequestMethod.POST)
    public DataTable getEamDevMjAtts(@RequestBody Params params) {
        // Returns the project attachments the service finds for the given parameters, unchanged.
        DataTable dataTable = eamDevMtService.getEamDevMjAtts(params);
        return dataTable;
    }

    @ResponseBody
    @RequestMapping(value = "/getEamUkSpSumQty", method = RequestMethod.POST)
    public DataRow getEamUkSpSumQty(@RequestBody Params params) {
        // Returns the summed spare quantity row from the spot-check service, unchanged.
        DataRow result = eamDevSpotCheckService.getEamUkSpSumQty(params);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/modifyEamUk", method = RequestMethod.POST)
    public DataRow modifyEamUk(@RequestBody Params params) {

        // check_type is required, and the modify permission for the request's org_code is checked
        // before any branch runs.
        checkHelper.checkParams(params, "check_type", 3L);
        DataRow result = DataRowImpl.create();

        authorityHelper.checkUrl("modify", params.getString("org_code"));
        // Only COMPLETE_SPOT_CHECK, APPLY_FOR_USE_SP and CHECK_BEFORE_COMPLETE put service data in
        // the result; START_SPOT_CHECK, CONFIRM_STRART_SPOT_CHECK and unknown types return the
        // empty row made above.
        int checkType = params.getInt("check_type");
        if (checkType == START_SPOT_CHECK) {
            eamDevSpotCheckService.startSpotCheck(params);
        } else if (checkType == CONFIRM_STRART_SPOT_CHECK) {
            eamDevSpotCheckService.confirmStartSpotCheck(params);
        } else if (checkType == COMPLETE_SPOT_CHECK) {
            result = eamDevSpotCheckService.completeSpotCheck(params);
            // The follow-up call runs only when completeSpotCheck's result holds a non-empty
            // bs_exce_handle_row, and it receives that row.
            if (result.existsAndNotEmpty("bs_exce_handle_row")) {
                DataRow exceRow = result.getObject("bs_exce_handle_row", DataRow.class);
                //新增异常反馈单时，调用“停修IOT”
                eamDevSpotCheckService.invokeStopIotByExceHandle(exceRow);
            }
        }else if(checkType == APPLY_FOR_USE_SP){
            // Failures here are gathered per spare row instead of thrown, so every row in the
            // batch is tried.
            result = applyForUseSpLogic(params);
        } else if (checkType == CHECK_BEFORE_COMPLETE){
            result = eamDevSpotCheckService.beforeCompleteSpotCheck(params);
        }
        return result;

    }

    @ResponseBody
    @RequestMapping(value = "/updateUkDevStat", method = RequestMethod.POST)
    public void updateUkDevStat(@RequestBody Params params) {
        // org_code, uk_code and uk_dev_stat are required, and the modify permission is checked
        // against org_code before any row is touched.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "uk_code", 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        Integer devStat = checkHelper.checkParamsAndGetValue(params,"uk_dev_stat",3L,Integer.class);
        DataTable dsUkDt = params.getObject("ds_uk_dt", DataTable.class);
        // Only detail rows in ds_uk_dt whose uk_mtd equals 1 are updated; all other rows in the
        // list are skipped.
        List<DataRowImpl> dsUkDtList = dsUkDt.stream().filter(row -> 1 ==  row.getInt("uk_mtd")).collect(Collectors.toList());
        for (DataRow dataRow : dsUkDtList) {
            dataRow.setObject("org_code", params.getObject("org_code"));
            dataRow.setObject("uk_code", params.getObject("uk_code"));
            // Each row is given the request's org_code and uk_code and re-read from eam_uk_dt, so
            // the old_ key values below come from the stored row rather than from the client.
            DataRow eamUkDt = checkHelper.checkData("eam_uk_dt",dataRow,3L);
            DataRow updateP = DataRowImpl.create();
            // The old_ values identify the row to update and include the uk_dev_stat just read;
            // only uk_dev_stat is given a new value.
            updateP.setObject("old_org_code", eamUkDt.getObject("org_code"));
            updateP.setObject("old_uk_code", eamUkDt.getObject("uk_code"));
            updateP.setObject("old_seq", eamUkDt.getObject("seq"));
            updateP.setObject("old_uk_dev_stat", eamUkDt.getObject("uk_dev_stat"));
            updateP.setObject("uk_dev_stat",devStat);
            masterDaoHelper.updateTable("eam_uk_dt",updateP);

        }
    }

    /**
     * Runs applyForUseSpSingle on every row of ds_uk_sp, putting server time into inParams as now
     * and a 1-based position as seq before each call. Example: three rows where the second throws
     * give total_count 3, total_success_count 2, total_error_count 1, and that row's exception
     * message appended below the summary. The spare list is queried again afterwards and returned
     * as uk_sp_rt, whether rows failed or not.
     */
    public DataRow applyForUseSpLogic(DataRow inParams){
        DataRow result = new DataRowImpl();
        Date now = masterDaoHelper.getServerDateTime();
        requestHelper.getUser().getUserCode();
        inParams.setDate("now", now);
        DataTable dsUkSp = checkHelper.checkParamsAndGetValue(inParams,"ds_uk_sp",1L,DataTable.class);
        int totalCount = dsUkSp.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        int seq = 0;
        List<DataRowImpl> ukSpList = dsUkSp.getRows();
        for (DataRowImpl ukSpRow : ukSpList) {
            seq++;
            inParams.setInt("seq",seq);
            try {
                eamDevSpotCheckService.applyForUseSpSingle(inParams,ukSpRow);
                okNum++;
            } catch (Exception e) {
                // A newline goes only between messages, so the collected text has no leading blank
                // line.
                if (errMsg.length() > 0) {
                    errMsg.append("\n");
                }
                errMsg.append(e.getMessage());
                ngNum++;
            }
        }
        // By now inParams holds the last row's seq as well as now; the query receives the same
        // parameter row.
        DataTable ukSpRt = eamDevSpotCheckService.queryEamUkSpByHd(inParams);
        String message = "";
        // The success message key is used only when nothing failed; otherwise the error key is
        // used and the collected messages follow it on new lines.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        result.setObject("uk_sp_rt",ukSpRt);
        return result;
    }

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;

        DataRow row = event.getCurrentRow();

        if (isParent) {
            // On header insert the dates are checked first, then eam_model_src is set so the row
            // passes the base select filter, and a new uk_code is generated for the row's
            // org_code, replacing any value sent in.
            if (isInsert) {
            	validUkPbDateAndUkPeDate(row);
                row.setInt("eam_model_src", 1); //自主巡检计划
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "EAM_UK_CODE");
                params.setString("org_code", row.getString("org_code"));
                row.setString("uk_code", bsService.createCode(params));

                //导入生成的自主巡检计划
                if (row.exists("_import_type_")) {
                    // Imported rows carry the device as dev_code; it is copied into ref_code
                    // because setEamModelCode4RefCode reads ref_code.
                    row.setString("ref_code", row.getString("dev_code"));
                    setEamModelCode4RefCode(row);
                }
            }

            // is_do_maintain equal to y skips the status check on update; if it is missing or any
            // other value, the check runs.
            String isDoMaintain = null;
            if (row.exists("is_do_maintain")) {
                isDoMaintain = row.getString("is_do_maintain");
            }
            //只有指定状态的自主巡检才能修改
            if (isUpdate && !"y".equals(isDoMaintain)) {
                DataRow params = DataRowImpl.create()
                        .setObject("org_code", row.getObject("old_org_code"))
                        .setObject("uk_code", row.getObject("old_uk_code"));
                // The status is read from the stored header through the old_ keys, so the check
                // sees the saved uk_stat, not the edited one; updates need 0, 1 or 2 there.
                DataRow ukHdDb = checkHelper.checkData("eam_uk_hd", params, 1L);
                checkHelper.checkStat(ukHdDb, "uk_code", "uk_stat", new int[]{0,1,2});
            }

            //只有指定状态的自主巡检才能删除
            if (isDelete) {
                DataRow params = DataRowImpl.create()
                        .setObject("org_code", row.getObject("old_org_code"))
                        .setObject("uk_code", row.getObject("old_uk_code"));
                // Deletes allow a narrower set of stored statuses than updates: only 0 or 1.
                DataRow ukHdDb = checkHelper.checkData("eam_uk_hd", params, 1L);
                checkHelper.checkStat(ukHdDb, "uk_code", "uk_stat", new int[]{0,1});
            }

        }

        //自主巡检带出备品备件
        if (event.getModel() == getModel("eam_uk_sp")) {
            if (isInsert) {
                // Inserted spare rows and edited or deleted ones go through separate service
                // checks.
                eamDevSpotCheckService.validEamUkSpInsert(row);
            }
            //备品备件删除、修改时重新核检
            if (isDelete || isUpdate) {
                eamDevSpotCheckService.validEamUkSpDeleteOrUpdate(row);
            }
        }

        // dt_atts is matched by model code rather than identity; its rows are the project's
        // attachments shared through eam_dev_mt_pj, and the event for them is marked applied here.
        if ("dt_atts".equals(event.getModel().getModelCode())) {
            event.setApplied(true);
        }
	}

    /**
     * Acts only on the import step of a virtual import into eam_uk_sp. Excel rows are merged with
     * the spares already on the grid, rows with an error message are dropped, and the combined set
     * is validated as a whole; only the Excel rows are then numbered, checked again and inserted.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step")) &&
                "eam_uk_sp".equals(importParams.getString("model_code")) &&
                "y".equals(importParams.getString("virtual_import"))) {
            DataTable dataTable = null;
            //excel导入值
            DataTable excelDataTable = result.getObject("result_data",DataTable.class);
            // seq starts at the grid size so Excel rows continue the numbering; e.g. 3 grid rows
            // and 2 Excel rows give seq 4 and 5. Rows with errors still use up a number.
            int seq = 0;
            if (importParams.exists("eam_uk_sp")) {
                DataTable gridDataTable = importParams.getObject("eam_uk_sp", DataTable.class);
                // mergeDataTable is used only when the grid has rows; an absent or empty grid just
                // copies the Excel rows into a new table.
                if (!gridDataTable.isEmpty()) {
                   seq = gridDataTable.size();
                   //excel导入数据 合并到 grid数据
                   dataTable = gridDataTable.mergeDataTable(excelDataTable);
                } else {
                    dataTable = new DataTable();
                    dataTable.addRows(excelDataTable.getRows());
                }
            } else {
                dataTable = new DataTable();
                dataTable.addRows(excelDataTable.getRows());
            }
            //从合并后的数据中删除校验错误的行
            Iterator<DataRowImpl> xlsDataIt = dataTable.iterator();
            while (xlsDataIt.hasNext()) {
                DataRowImpl row = xlsDataIt.next();
                if (row.existsAndNotEmpty("_error_message_")) {
                    xlsDataIt.remove();
                }
            }

            //规则校验汇总的数据
            eamDevSpotCheckService.validEamUkSpImport(importParams, dataTable);
            //重新设置 excel导入的 结果
            for (int i = 0; i < excelDataTable.size(); i++) {
                final DataRow currentRow = excelDataTable.get(i);
                seq ++;
                currentRow.setObject("seq", seq);
                // dmd_code comes from the import parameters' eam_model_code, not from the Excel
                // row.
                currentRow.setObject("dmd_code", importParams.getString("eam_model_code"));
                //校验无问题的行才插入数据库
                if (currentRow.existsAndIsEmpty("_error_message_")) {
                    //EXCEL导入，当 grid和Excel 合并后，只插入excel 行的数据
                    try {
                        //校验excel行
                        eamDevSpotCheckService.validEamUkSpInsert(currentRow);
                        masterDaoHelper.insertTable("eam_uk_sp", currentRow);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        currentRow.setString("_error_message_", ex.getMessage());
                    }
                }
            }
            // The import result is rebuilt after the loop so it reflects the seq values and error
            // messages just written onto the Excel rows.
            importHelper.rebuildResult(importParams,result);
        }
    }
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;

        DataRow row = event.getCurrentRow();

        if (isParent && isInsert && row.exists("_import_type_")) {
            generateDetail4Dev(row);
        }
    }


	/**
	 * Runs checkVirtualImportRow for every row, then for detail rows requires pj_code and
	 * uk_cyc_type and looks up the eam_dev_mt_pj project by the parent header's org_code and
	 * eam_model_code. pj_name and uk_mtd are always taken from the project, uk_std only when the
	 * row has none. Rows of every model end marked applied.
	 */
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        boolean isDt = event.getModel() == getModel("eam_uk_dt");

        if (isDt) {
            DataRow currentRow = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();
            checkHelper.checkDataRow(currentRow, new String[] { "pj_code", "uk_cyc_type" }, 3L);
            DataRow pjParams = DataRowImpl.create();
            pjParams.setString("model_code", "eam_dev_mt_pj");
            pjParams.setString("org_code", parentRow.getString("org_code"));
            pjParams.setString("pj_code", currentRow.getString("pj_code"));
            pjParams.setString("dmd_code", parentRow.getString("eam_model_code"));
            pjParams.setInt("uk_cyc_type", currentRow.getInt("uk_cyc_type"));
            pjParams.setLong("check_type", 1L);
            DataRow pjRow = checkHelper.checkData(pjParams);
            //自动带出： 巡检项目名称,巡检方法 ， 默认自动带出巡检标准
            currentRow.setString("pj_name", pjRow.getString("pj_name"));
            currentRow.setInt("uk_mtd", pjRow.getInt("uk_mtd"));
            //默认带出 标准
            if (currentRow.notExistsOrIsNull("uk_std")) {
                currentRow.setString("uk_std", pjRow.getString("uk_std"));
            }
            // For uk_mtd 2 only, the standard is passed to valueWithInStdRange with acompvalue 0;
            // its return value is not used, so only an exception from it affects the import.
            if (pjRow.getInt("uk_mtd") == 2) {
            	DataRowImpl params = new DataRowImpl();
            	params.setString("astdvalue", currentRow.getString("uk_std"));
            	params.setInt("acompvalue", 0);
            	bsService.valueWithInStdRange(params);
            }
        }
        event.setApplied(true);
	}

    /**
     * 通过refCode设置设备型号
     * 只适用于设备
     */
    private void setEamModelCode4RefCode(DataRow row) {
        // Reads bs_dev by org_code and ref_code and copies the device's dmd_code into
        // eam_model_code, so ref_code must be filled before this runs.
        String refCode = row.getString("ref_code");
        String orgCode = row.getString("org_code");

        //根据编号和公司找到设备，取其设备型号
        DataRow devParams = DataRowImpl.create();
        devParams.setString("model_code", "bs_dev");
        devParams.setString("org_code", orgCode);
        devParams.setString("dev_code", refCode);
        devParams.setLong("check_type", 4105L);

        DataRow devRow = checkHelper.checkData(devParams);
        row.setString("eam_model_code", devRow.getString("dmd_code"));
    }

    /**
     * 自动生成指定设备模型下的项目明细数据
     */
    private void generateDetail4Dev(DataRow row) {
        //获取指定设备型号的设备保养项目
        String sql = "select pj_code,pj_name,uk_mtd,uk_std from eam_dev_mt_pj where org_code = :org_code and dmd_code = :eam_model_code and uk_cyc_type = :uk_cyc_type";
        // The header row supplies :org_code, :eam_model_code and :uk_cyc_type, so eam_model_code
        // must already be set. Each project becomes one detail row numbered from 1, e.g. three
        // projects give seq 1, 2 and 3; no projects means no detail rows.
        DataTable dataTable = masterDaoHelper.select(sql, row);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRowImpl pjRow = dataTable.getRows().get(i);
            DataRow dtRow = DataRowImpl.create();
            dtRow.setInt("seq", i + 1);
            dtRow.setString("org_code", row.getString("org_code"));
            dtRow.setString("uk_code", row.getString("uk_code"));
            dtRow.setInt("uk_cyc_type", row.getInt("uk_cyc_type"));
            dtRow.setString("pj_code", pjRow.getString("pj_code"));
            dtRow.setString("pj_name", pjRow.getString("pj_name"));
            dtRow.setInt("pj_type", 0);

            dtRow.setInt("uk_mtd", pjRow.getInt("uk_mtd"));
            dtRow.setString("uk_std", pjRow.getString("uk_std"));
            dtRow.setInt("uk_dev_stat", 0);
            // uk_dpart starts at 0, the lowest value the detail model's number rule allows.
            dtRow.setObject("uk_dpart",0);
            masterDaoHelper.insertTable("eam_uk_dt", dtRow);
        }

    }
    
    /**
     * The window starts at the later of uk_pbdate and server time, and endDate is the cycle's
     * default end computed from that start. uk_pbdate must lie between now and endDate, and
     * uk_pedate between uk_pbdate and endDate. Example: a start date one day in the past makes the
     * window start now, so the uk_pbdate check finds it earlier than its lower bound.
     */
    private void validUkPbDateAndUkPeDate(DataRow row) {
    	//校验必填的周期类型和预计开始、结束日期
    	checkHelper.checkDataRow(row, new String[] { "uk_cyc_type",  "uk_pbdate", "uk_pedate" }, 3L);
        Date ukPbdate = row.getDate("uk_pbdate");
        row.getDate("uk_pedate");
        int ukCycType = row.getInt("uk_cyc_type");
        //预计开始日期不早于当前时间，且不晚于按周期计算的截止日期
        Date now = masterDaoHelper.getServerDateTime();
        Date calDateStart = ukPbdate;
        if (now.after(calDateStart)) {
        	calDateStart = now;
        }
        Date endDate = eamUkComService.calUkPeDateDefaultValue(calDateStart, ukCycType);
        checkHelper.checkDateDataRow(row, "uk_pbdate", 2049L, now, endDate);
        checkHelper.checkDateDataRow(row, "uk_pedate", 2049L, row.getDate("uk_pbdate"), endDate);
    }
    

}
