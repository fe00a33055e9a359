/*
 * Manages spot-check documents: a header in eam_uk_hd with child models for detail items
 * (eam_uk_dt, each with two attachment models) and spare parts (eam_uk_sp). The constructor builds
 * the query SQL, default values and verification rules for each model. The framework hooks then
 * validate and fill rows as they are saved or imported. On header insert, a document code is
 * generated and the plan dates are defaulted. If the header came in through import, detail rows
 * are created from the device model's project list once the header is saved. The HTTP endpoints
 * hand state changes, spare-part claims and queries to EamDevSpotCheckService and EamDevMtService,
 * with modifyEamUk choosing the action by check_type.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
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

@DataModel(value = "eam/eamDevSpotCheck", supportAtt = true)
public class EamDevSpotCheckModel extends MasterDataModel {
    /**
     * Used here to generate the header code and to check a quantified standard value during detail
     * import.
     */
    @Autowired
    private BsService bsService;

    /**
     * Carries the document state changes, spare-part validation, the per-row spare-part claim and
     * the spare-part queries.
     */
    @Autowired
    private EamDevSpotCheckService eamDevSpotCheckService;

    /**
     * Backs only the two project and project-attachment query endpoints.
     */
    @Autowired
    private EamDevMtService eamDevMtService;

    /**
     * These check_type codes match the literals 1 to 5 that modifyEamUk compares against; the
     * dispatch reads the literals, so changing a value here does not change which action runs.
     */
    private static final int START_SPOT_CHECK = 1;//启动点检
    private static final int CONFIRM_STRART_SPOT_CHECK = 2;//确认点检
    private static final int COMPLETE_SPOT_CHECK = 3;//完成点检
    private static final int APPLY_FOR_USE_SP = 4;//申领备件
    private static final int CHECK_BEFORE_COMPLETE = 5;//完成点检校验

    public EamDevSpotCheckModel() {
        // The model code is the header table, so event.getModel() == this in the update hooks
        // identifies header rows.
        this.setModelCode("eam_uk_hd");
        // The list shows only rows with uk_cyc_type 0 or 1 and eam_model_src 1; beforeUpdateRow
        // forces both values to 1 on insert so newly created documents appear in this query.
        setBaseSelectSql("select eam_uk_hd.*,\n" +
                "bs_dev.dev_code,bs_dev.pl_code,ims_user.user_name,\n" +
                "bs_dev_md.dmd_name,bs_dev_md.dmd_type,\n" +
                "bs_pl.pl_name,\n" +
                "bs_dev.dev_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_uk_hd\n" +
                "left join ims_org on eam_uk_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_uk_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_uk_hd.updated_by=vi_updated_name.user_code\n" +
                "left join bs_dev on eam_uk_hd.org_code=bs_dev.org_code and eam_uk_hd.ref_code=bs_dev.dev_code\n" +
                "left join bs_dev_md on eam_uk_hd.org_code=bs_dev_md.org_code and eam_uk_hd.eam_model_code=bs_dev_md.dmd_code\n" +
                "left join bs_pl on bs_dev.org_code=bs_pl.org_code and bs_dev.pl_code=bs_pl.pl_code\n" +
                "left join ims_user on eam_uk_hd.uk_user = ims_user.user_code\n" +
                " where eam_uk_hd.uk_cyc_type in (0,1) and eam_uk_hd.eam_model_src=1\n" +
                " $@  and (exists( select 1 from bs_pl_dev x where eam_uk_hd.org_code=x.org_code and eam_uk_hd.ref_code=x.dev_code $[x.pl_code=pl_code]) or 1=1 $[bs_dev.pl_code=pl_code]) # ");

        // Defaults for a new header: result, pir and status all start at 0, plan_type is 2, cycle
        // type is 1 and is_sick is "n".
        setDefaultValueProvider(values -> {
            values.setInt("uk_rs",0);
            values.setInt("pir",0);
            values.setInt("uk_stat",0);
            values.setInt("plan_type",2);
            values.setInt("uk_cyc_type",1);
            values.setString("is_sick","n");
        });

        // Each relation rule checks that the code exists in the named table; the DataRowImpl maps
        // pair the lookup table's column with this row's column, e.g. bs_dev.dev_code is matched
        // against ref_code.
        addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(9L)));
        DataRowImpl devCodeMap = new DataRowImpl();
        devCodeMap.put("dev_code", "ref_code");
        addVerificationRule(new UpdateRelationVerificationRule("ref_code","bs_dev", CoreUtils.bitOr(4105L),devCodeMap));
        DataRowImpl dmdCodeMap = new DataRowImpl();
        dmdCodeMap.put("dmd_code", "eam_model_code");
        addVerificationRule(new UpdateRelationVerificationRule("eam_model_code","bs_dev_md",CoreUtils.bitOr(9L),dmdCodeMap));
        DataRowImpl ukUserMap = new DataRowImpl();
        ukUserMap.put("user_code", "uk_user");
        addVerificationRule(new UpdateRelationVerificationRule("uk_user","ims_user",CoreUtils.bitOr(9L),ukUserMap));

        // stop_ts and stop_pts must be numbers from zero up to DbConstants.INT_MAX_VALUE.
        addVerificationRule(new UpdateNumberVerificationRule("stop_ts",
                2049L,
                BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("stop_pts",
                2049L,
                BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));
        this.setAutoCodeColumns("uk_code");
        this.setUpdateWhereColumns("uk_stat");

        //设备点检确认单明细
        SubDataModel dtModel = new SubDataModel("eam_uk_dt");
        // The header join exposes eam_model_code on each detail row, which the dt_atts model below
        // binds as :eam_model_code together with the detail's uk_cyc_type and pj_code.
        dtModel.setBaseSelectSql("select eam_uk_dt.*,eam_uk_hd.eam_model_code,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_uk_dt\n" +
                "left join ims_org on eam_uk_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_uk_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_uk_dt.updated_by=vi_updated_name.user_code\n" +
                "left join eam_uk_hd on eam_uk_hd.org_code =eam_uk_dt.org_code and " +
                "eam_uk_hd.uk_code = eam_uk_dt.uk_code"+
                " where eam_uk_dt.org_code = :org_code and eam_uk_dt.uk_code = :uk_code");

        // New detail rows default to cycle type 1, pj_type 0 and device status 0.
        dtModel.setDefaultValueProvider(values -> {
            values.setInt("uk_cyc_type", 1);
            values.setInt("pj_type",0);
            values.setInt("uk_dev_stat",0);
        });
        // uk_dpart has the same zero-to-int-max range rule as the header stop fields.
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("uk_dpart",
                2049L,
                BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));
        // seq is numbered automatically from 1 within each document's details.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        this.add(dtModel);

        dtModel.add(new ImsAttsDataModel());

        // dt_atts reads attachments that belong to the project definition (eam_dev_mt_pj, linked
        // by global_id), not to the detail row itself; beforeUpdateRow marks its update events
        // applied without writing anything.
        SubDataModel whModel = new SubDataModel("dt_atts");
        whModel.setTableName("ims_atts");
        whModel.setBaseSelectSql(
                "select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                        "from ims_atts\n" +
                        "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n"+
                        " join eam_dev_mt_pj on eam_dev_mt_pj.global_id=ims_atts.att_ref_id " +
                        "where eam_dev_mt_pj.org_code=:org_code and eam_dev_mt_pj.dmd_code=:eam_model_code  and eam_dev_mt_pj.uk_cyc_type=:uk_cyc_type " +
                        "and eam_dev_mt_pj.pj_code=:pj_code ");
        dtModel.add(whModel);

        SubDataModel eamUkSpModel = new SubDataModel("eam_uk_sp");
        // The CTE collects audit detail rows whose audit header refers to this uk_code with
        // audit_src_type 2. Each spare-part row picks up eam_rcv_stat by matching org, smd_code
        // and store_code. A spare part with no such audit row gets a null status, which
        // afterSelect turns into 0 for the "complete" view.
        eamUkSpModel.setBaseSelectSql("with tmp_smd_hd as (\n" +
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
                "where a.org_code=:org_code and a.uk_code=:uk_code \n"
        );
        // A new spare-part line starts unclaimed (eam_rcv_stat 0) with quantity 1.
        eamUkSpModel.setDefaultValueProvider(values -> {
            values.setInt("eam_rcv_stat", 0);
            values.setNumeric("qty",BigDecimal.ONE);
        });
        eamUkSpModel.setAutoIncColumnCode("seq");
        eamUkSpModel.setAutoIncBaseNum(1);
        // Spare-part model and store codes must exist in bs_spare_md and bs_store.
        eamUkSpModel.addVerificationRule(new UpdateRelationVerificationRule("smd_code", "bs_spare_md", CoreUtils.bitOr(9L), new String[]{"smd_name", "smd_type"}));
        eamUkSpModel.addVerificationRule(new UpdateRelationVerificationRule("store_code","bs_store",CoreUtils.bitOr(9L),new String[]{"store_name"}));
        eamUkSpModel.setUpdateWhereColumns("store_code", "smd_code");
        this.add(eamUkSpModel);
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Work past the base processing runs only for the "complete" select model; any other model
        // returns the rows unchanged.
        super.afterSelect(selectParams, fixedParams, dataTable);
        String selectModel = selectParams.getSelectModel();
        if (!"complete".equals(selectModel)) {
            return;
        }
        // For each header row that carries a nested eam_uk_sp table, a spare-part row whose
        // eam_rcv_stat key exists but is empty gets 0. For example, a part with no matching audit
        // row shows 0, while a row with status 2 keeps 2.
        dataTable.forEach(data -> {
            //备件申领状态为空时默认为0
            if (data.existsAndNotEmpty("eam_uk_sp")) {
                DataTable eamUkSpDatatable = data.getObject("eam_uk_sp", DataTable.class);
                eamUkSpDatatable.forEach(sp -> {
                    if (sp.existsAndIsEmpty("eam_rcv_stat")) {
                        sp.setInt("eam_rcv_stat", 0);
                    }

                });
            }
        });
    }

    /**
     * 查询设备点检项目
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/getDevMtPjData", method = RequestMethod.POST)
    public DataTable getDevMtPjData(@RequestBody Params params) {
        // Delegates unchanged; the service decides which project rows to return for the given
        // params.
        DataTable dataTable = eamDevMtService.queryDevSpotCheckMtPj(params);
        return dataTable;
    }

    /**
     * 获取项目表对应的附件
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/getEamDevMjAtts", method = RequestMethod.POST)
    public DataTable getEamDevMjAtts(@RequestBody Params params) {
        DataTable dataTable = eamDevMtService.getEamDevMjAtts(params);
        return dataTable;
    }

    @ResponseBody
    @RequestMapping(value = "/getEamUkSpSumQty", method = RequestMethod.POST)
    public DataRow getEamUkSpSumQty(@RequestBody Params params) {
        // Delegates the spare-part quantity total for the params to the service and returns its
        // row as is.
        DataRow result = eamDevSpotCheckService.getEamUkSpSumQty(params);
        return result;
    }

    /**
     * 点检申请单头表主要逻辑
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/modifyEamUk", method = RequestMethod.POST)
    public DataRow modifyEamUk(@RequestBody Params params) {
        // check_type is required; the authority check on org_code runs before any branch, so every
        // action needs modify rights for that organisation.
        checkHelper.checkParams(params, "check_type", 3L);
        DataRow result = DataRowImpl.create();

        authorityHelper.checkUrl("modify", params.getString("org_code"));

        int checkType = params.getInt("check_type");
        // Types 1 and 2 discard the service result and return the empty row; an unmatched
        // check_type also returns an empty row without error.
        if (checkType == 1) {
            eamDevSpotCheckService.startSpotCheck(params);
        } else if (checkType == 2) {
            eamDevSpotCheckService.confirmStartSpotCheck(params);
        } else if (checkType == 3) {
            result = eamDevSpotCheckService.completeSpotCheck(params);
            // After completion, if the service returned an exception-handling row, that row is
            // passed back to the service to trigger the stop action.
            if (result.existsAndNotEmpty("bs_exce_handle_row")) {
                DataRow exceRow = result.getObject("bs_exce_handle_row", DataRow.class);
                eamDevSpotCheckService.invokeStopIotByExceHandle(exceRow);
            }
        } else if (checkType == 4) {
            // Type 4 claims spare parts row by row and returns counts and the refreshed spare-part
            // list (see applyForUseSpLogic).
            result = applyForUseSpLogic(params);
        } else if(checkType==5){
            // Type 5 runs the service's pre-completion check and returns its row.
            result = eamDevSpotCheckService.beforeCompleteSpotCheck(params);
        }
        return result;
    }

    /**
     * 更新明细状态
     * @param params(org_code:组织代码;uk_code:单据编号;uk_dev_stat:更新的明细状态;ds_uk_dt:明细数据集;)
     * @return void
     */
    @ResponseBody
    @RequestMapping(value = "/updateUkDevStat", method = RequestMethod.POST)
    public void updateUkDevStat(@RequestBody Params params) {
        // org_code, uk_code and the target uk_dev_stat are required even though the loop reads
        // keys from each detail row instead.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "uk_code", 3L);
        Integer devStat = checkHelper.checkParamsAndGetValue(params, "uk_dev_stat",3L,Integer.class);
        DataTable dsUkDt = params.getObject("ds_uk_dt", DataTable.class);
        //只处理项目方法为1的明细
        List<DataRowImpl> dsUkDtList = dsUkDt.stream().filter(row -> 1 == row.getInt("uk_mtd")).collect(Collectors.toList());
        for (DataRow dataRow : dsUkDtList) {
            // Each detail is reloaded from the database, so the old_ key and status values passed
            // to updateTable come from the stored row, not the request.
            DataRow eamUkDt = checkHelper.checkData("eam_uk_dt", dataRow, 3L);
            // Authority is checked per row against the stored org_code, so a single request can
            // touch several organisations only if the user may modify each.
            authorityHelper.checkUrl("modify", eamUkDt.getString("org_code"));
            DataRow updateP = DataRowImpl.create();
            updateP.setObject("old_org_code",eamUkDt.getObject("org_code"));
            updateP.setObject("old_uk_code",eamUkDt.getObject("uk_code"));
            updateP.setObject("old_seq",eamUkDt.getObject("seq"));
            updateP.setObject("old_uk_dev_stat",eamUkDt.getObject("uk_dev_stat"));
            updateP.setObject("uk_dev_stat",devStat);
            masterDaoHelper.updateTable("eam_uk_dt", updateP);
        }
    }

    /**
     * 申领送修备件逻辑
     *
     * @param inParams
     * @return
     */
    public DataRow applyForUseSpLogic(DataRow inParams) {
        DataRow result = new DataRowImpl();
        // The server time is put into inParams as "now" so every row's claim in this batch sees
        // the same timestamp.
        Date now = masterDaoHelper.getServerDateTime();
        requestHelper.getUser().getUserCode();

        inParams.setDate("now", now);
        // ds_uk_sp must be present; its size is the total reported back.
        DataTable dsUkSp = checkHelper.checkParamsAndGetValue(inParams, "ds_uk_sp", 1L, DataTable.class);
        int totalCount = dsUkSp.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        int seq = 0;

        List<DataRowImpl> ukSpList = dsUkSp.getRows();
        for (DataRowImpl ukSpRow : ukSpList) {
            seq++;
            // seq is the 1-based position of the current row, written into the shared inParams
            // before each service call.
            inParams.setInt("seq", seq);

            // A failing row is logged and counted without stopping the rest, so one bad line does
            // not block the others.
            try {
                eamDevSpotCheckService.applyForUseSpSingle(inParams, ukSpRow);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;

                // Only the first three error messages are kept, joined by newlines; e.g. with 5
                // failures the message lists three of them while total_error_count is 5.
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        // The spare-part rows are queried again after the loop so the caller gets the statuses the
        // claims produced.
        DataTable ukSpRt = eamDevSpotCheckService.queryEamUkSpByHd(inParams);

        String message = "";
        // With no failures the plain batch message is used; otherwise the error format is used and
        // the collected messages are appended on a new line. For 4 rows and 1 failure, the counts
        // passed are 4, 3, 1.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }

        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        result.setObject("uk_sp_rt", ukSpRt);
        return result;
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        //1 校验
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isParent = (event.getModel() == this);
        DataRow row = event.getCurrentRow();

        // Header inserts default and check the plan dates first, so the later steps see filled
        // uk_pbdate and uk_pedate.
        if (isParent) {
            if (isInsert) {
                setDefualtValueAndValidate4UkPbDateAndUkPeDate(row);
                // These forced values match the base select's filter (eam_model_src 1, uk_cyc_type
                // in 0,1), whatever the client sent.
                row.setInt("eam_model_src", 1);
                row.setInt("uk_cyc_type", 1);
                DataRow params = new DataRowImpl();

                // The code comes from the EAM_UK_CODE numbering rule of the row's organisation and
                // overwrites any submitted uk_code.
                params.setString("dn_rule_code", "EAM_UK_CODE");
                params.setString("org_code", row.getString("org_code"));
                row.setString("uk_code", bsService.createCode(params));

                // Imported headers carry dev_code, which becomes ref_code; the model code is then
                // taken from that device.
                if (row.exists("_import_type_")) {
                    row.setString("ref_code", row.getString("dev_code"));
                    setEamModelCode4RefCode(row);
                }
            }
            String isDoMaintain=null;
            if(row.exists("is_do_maintain")){
                isDoMaintain = row.getString("is_do_maintain");
            }
            // Ordinary updates need the stored header in status 0, 1 or 2. Setting is_do_maintain
            // to "y" skips this check. The status is read from the database through the old_ keys,
            // not from the submitted row.
            if (isUpdate && !"y".equals(isDoMaintain)) {
                DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code"))
                        .setObject("uk_code", row.getObject("old_uk_code"));
                DataRow ukHdDb = checkHelper.checkData("eam_uk_hd", params, 1L);
                //确认状态时可以修改
                checkHelper.checkStat(ukHdDb, "uk_code", "uk_stat", new int[]{0, 1,2});
            }

            if (isDelete) {
                //删除时校验
                DataRow params = DataRowImpl.create()
                        .setObject("org_code", row.getObject("old_org_code"))
                        .setObject("uk_code", row.getObject("old_uk_code"));
                // Deletes are stricter than updates: only status 0 or 1 is allowed.
                DataRow ukHdDb = checkHelper.checkData("eam_uk_hd", params, 1L);
                checkHelper.checkStat(ukHdDb, "uk_code", "uk_stat", new int[]{0, 1});
            }
        }
        // Spare-part inserts and changes are validated by the service; the same insert check is
        // reused for imported spare parts in afterImport.
        if (event.getModel() == getModel("eam_uk_sp")) {
            //插入备件之前 校验
            if (isInsert) {
                eamDevSpotCheckService.validEamUkSpInsert(row);
            }
            if (isDelete || isUpdate) {
                eamDevSpotCheckService.validEamUkSpDeleteOrUpdate(row);
            }
        }
        if("dt_atts".equals(event.getModel().getModelCode())){
            event.setApplied(true);
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        //2 结束后的方法
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isParent = (event.getModel() == this);
        DataRow row = event.getCurrentRow();

        if (isParent) {
            // Details are generated after the insert, when the header row with its generated
            // uk_code is already stored.
            if (isInsert) {
                if (row.exists("_import_type_")) {
                    generateDetail4Dev(row);
                }
            }
        }
    }

    /**
     * 导入点检明细时校验项目并补全项目信息
     *
     * @param event
     * @return void
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // The common import checks run for every model; the project lookup below applies only to
        // detail rows.
        checkVirtualImportRow(event);
        boolean isDt = (event.getModel() == getModel("eam_uk_dt"));
        if (isDt) {
            DataRow currentRow = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();
            //校验从表必填字段
            checkHelper.checkDataRow(currentRow, new String[]{"pj_code", "uk_cyc_type"}, 3L);

            //获取项目名称和项目标准和项目方法
            DataRow pjParams = DataRowImpl.create();
            // The project is looked up by organisation, parent model code, project code and cycle
            // type, so a project of another model or cycle is rejected.
            pjParams.setString("model_code", "eam_dev_mt_pj");
            pjParams.setString("org_code", parentRow.getString("org_code"));
            pjParams.setString("pj_code", currentRow.getString("pj_code"));
            pjParams.setString("dmd_code", parentRow.getString("eam_model_code"));

            pjParams.setInt("uk_cyc_type", currentRow.getInt("uk_cyc_type"));
            pjParams.setLong("check_type",1L);
            DataRow pjRow = checkHelper.checkData(pjParams);
            // Name and method always come from the project definition, while an imported uk_std is
            // kept and the project's standard is used only when none was given.
            currentRow.setString("pj_name", pjRow.getString("pj_name"));
            currentRow.setInt("uk_mtd", pjRow.getInt("uk_mtd"));
            if(currentRow.notExistsOrIsNull("uk_std")) {
                currentRow.setString("uk_std", pjRow.getString("uk_std"));
            }
            // For quantified projects (uk_mtd 2) the standard text is passed to the range check
            // with a comparison value of 0.
            if (pjRow.getInt("uk_mtd") == 2) {
                //判断量化范围
                DataRowImpl params = new DataRowImpl();
                params.setString("astdvalue", currentRow.getString("uk_std"));
                params.setInt("acompvalue",0);
                bsService.valueWithInStdRange(params);
            }

        }
        // Every row, detail or not, is marked applied after these checks.
        event.setApplied(true);
    }

    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // Only the final import step of a virtual spare-part import is handled; other imports keep
        // the base result.
        if ("import".equals(importParams.getString("step")) && "eam_uk_sp".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
            DataTable dataTable = null;
            DataTable xlsDataTable = result.getObject("result_data", DataTable.class);
            int seq = 0;
            if (importParams.exists("eam_uk_sp")) {
                DataTable grideDataTable = importParams.getObject("eam_uk_sp", DataTable.class);
                if (!grideDataTable.isEmpty()) {
                    // When the grid already has rows, seq continues after them; e.g. 4 grid rows
                    // give imported rows seq 5, 6 and so on. An absent or empty grid starts at 1.
                    seq = grideDataTable.size();
                    dataTable = grideDataTable.mergeDataTable(xlsDataTable);
                } else {
                    dataTable = new DataTable();
                    dataTable.addRows(xlsDataTable.getRows());
                }
            } else {
                dataTable = new DataTable();
                dataTable.addRows(xlsDataTable.getRows());
            }
            // Rows already flagged with an error are dropped from the combined table before the
            // batch validation, so they take no part in it.
            Iterator<DataRowImpl> xlsDataIt = dataTable.iterator();
            while (xlsDataIt.hasNext()) {
                DataRowImpl row = xlsDataIt.next();
                if (row.existsAndNotEmpty("_error_message_")) {
                    xlsDataIt.remove();
                }
            }
            eamDevSpotCheckService.validEamUkSpImport(importParams, dataTable);

            // Only rows from the spreadsheet are numbered and inserted; every imported row uses
            // the header's eam_model_code as dmd_code. A row that fails validation or insert keeps
            // its exception message as its error instead of aborting the import.
            for (int i = 0; i < xlsDataTable.size(); i++) {
                DataRow currentRow = xlsDataTable.get(i);
                seq++;
                currentRow.setObject("seq", seq);
                currentRow.setObject("dmd_code", importParams.getString("eam_model_code"));
                if (currentRow.existsAndIsEmpty("_error_message_")) {
                    try {
                        eamDevSpotCheckService.validEamUkSpInsert(currentRow);
                        masterDaoHelper.insertTable("eam_uk_sp", currentRow);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        currentRow.setString("_error_message_", ex.getMessage());
                    }
                }
            }
            // The result is rebuilt so the per-row error messages set above reach the caller.
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * 校验设备并且获取设备对应的模型代码
     *
     * @param row
     * @return void
     */
    private void setEamModelCode4RefCode(DataRow row) {
        // The device is looked up by organisation and ref_code, and its dmd_code replaces any
        // imported eam_model_code.
        String refCode = row.getString("ref_code");
        String orgCode = row.getString("org_code");
        DataRow devParams = DataRowImpl.create();
        devParams.setString("model_code", "bs_dev");
        devParams.setString("org_code", orgCode);
        devParams.setString("dev_code", refCode);
        devParams.setLong("check_type", 4105L);
        DataRow devRow = checkHelper.checkData(devParams);
        row.setString("eam_model_code", devRow.getString("dmd_code"));
    }

    /**
     * 根据设备模型的点检项目生成明细
     *
     * @param row
     * @return void
     */
    private void generateDetail4Dev(DataRow row) {
        // Projects are chosen by the header's organisation, model code and uk_cyc_type, which
        // beforeUpdateRow forced to 1; a model with no projects produces no detail rows.
        String sql = "select pj_code,pj_name,uk_mtd,uk_std from eam_dev_mt_pj " +
                "where org_code = :org_code and dmd_code = :eam_model_code and uk_cyc_type = :uk_cyc_type";

        DataTable dataTable = masterDaoHelper.select(sql, row);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRowImpl pjRow = dataTable.getRows().get(i);
            DataRow dtRow = DataRowImpl.create();
            // seq follows query order starting at 1, and each detail starts with device status 0
            // and uk_dpart 0.
            dtRow.setInt("seq", i + 1);
            dtRow.setString("org_code", row.getString("org_code"));
            dtRow.setString("uk_code", row.getString("uk_code"));
            dtRow.setInt("uk_cyc_type", 1);
            dtRow.setString("pj_code", pjRow.getString("pj_code"));
            dtRow.setString("pj_name", pjRow.getString("pj_name"));
            dtRow.setInt("pj_type", 0);		//默认维护
            dtRow.setInt("uk_mtd", pjRow.getInt("uk_mtd"));
            dtRow.setString("uk_std", pjRow.getString("uk_std"));
            dtRow.setInt("uk_dev_stat", 0); //初始化状态
            dtRow.setObject("uk_dpart", 0);
            masterDaoHelper.insertTable("eam_uk_dt", dtRow);
        }
    }

    /**
     * 填充计划开始和结束日期的默认值并校验
     *
     * @param row
     * @return void
     */
    private void setDefualtValueAndValidate4UkPbDateAndUkPeDate(DataRow row) {
        // Both defaults are bounded by the end of the current server day.
        Date now = masterDaoHelper.getServerDateTime();
        Date endOfDate = CoreUtils.endOfDate(now);
        if (row.notExistsOrIsNull("uk_pbdate")) {
            // The default start is three minutes (180000 ms) after now, capped at the end of the
            // day; e.g. at 23:58:30 the raw value falls after midnight, so the end of the day is
            // used.
            Date ukPbDate = new Date(now.getTime() + 1000*60*3);
            if(ukPbDate.compareTo(endOfDate)>0){
            	ukPbDate=endOfDate;
            }
            row.setDate("uk_pbdate", ukPbDate);
        }
        if (row.notExistsOrIsNull("uk_pedate")) {
            row.setDate("uk_pedate", endOfDate);
        }
        // The start date is checked against the range from now to the end of today, and the end
        // date against the start date, with the flag values choosing the kind of check.
        checkHelper.checkDateDataRow(row, "uk_pbdate", 2049L, now, endOfDate);
        checkHelper.checkDateDataRow(row, "uk_pedate", 4097L, row.getDate("uk_pbdate"));
    }

}
