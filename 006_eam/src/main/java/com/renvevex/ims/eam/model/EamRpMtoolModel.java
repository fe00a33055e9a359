/*
 * Maintains repair job records (eam_rp rows whose eam_model_src is 2) together with their
 * attachment and unapply-log sub-models, and keeps the linked bs_mtool row's status in step with
 * each job. The constructor fixes the base query, defaults, code generation and sub-models;
 * beforeSelect rewrites the sort order; beforeUpdateRow runs on each saved row and, for the master
 * model only, updates bs_mtool and writes a change log through eamRpComService. unSubmitRow rolls
 * a job back to status 1 and records the rollback in three logs. The POST endpoints check the
 * caller's authority per org and pass each record to eamRpComService; the batch ones keep going
 * past per-record failures and report counts.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.eam.EamRpComService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 维修作业Model(父表+子表)
 */
@DataModel(value = "eam/eamRpMtool", supportAtt = true)
public class EamRpMtoolModel extends MasterDataModel implements UnSubmitOperation {
    //region 字段和构造
    @Autowired
    private BsService bsService;
    /**
     * Read only for the per-org parameter bsp120, which decides between status 5 and 6 when a job
     * is closed and which orgs may take a batch assignment.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Does the status checks and state-changing writes behind every endpoint, and writes the
     * before/after change log used after each eam_rp or bs_mtool update here.
     */
    @Autowired
    private EamRpComService eamRpComService;

    public EamRpMtoolModel() {
        setModelCode("eam_rp");
        // Only rows with eam_model_src = 2 are listed, which is why the default provider sets that
        // value on new rows. Most lookups join on org_code as well as the code, so the same code
        // in two orgs resolves separately; currency and the rp_by user join on code alone.
        // rp_rev_user comes from the eam_rp_sch row with the highest seq for the same org and
        // rp_code, and is null when none exists. Left joins keep a job listed even when a lookup
        // row is missing.
        setBaseSelectSql(
                "select \n" +
                        "eam_rp.*,\n" +
                        "ims_org.org_name,\n" +
                        "bs_mtool.mtool_name,\n" +
                        "bs_mtool_md.mmd_name,\n" +
                        "bs_mtool_md.mmd_type,\n" +
                        "bs_fault_type.fault_type_name,\n" +
                        "bs_fault_item.fault_item_desc,\n" +
                        "ims_user.user_name as rp_name,\n" +
                        "bs_currency.currency_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name,\n" +
                        "(select rp_rev_user from eam_rp_sch where eam_rp_sch.org_code = eam_rp.org_code and eam_rp_sch.rp_code = eam_rp.rp_code and seq = (select max(seq) from eam_rp_sch where org_code = eam_rp.org_code and rp_code = eam_rp.rp_code)) rp_rev_user \n" +
                        "from \n" +
                        "eam_rp \n" +
                        "left join ims_org on eam_rp.org_code = ims_org.org_code \n" +
                        "left join vi_created_name on eam_rp.created_by = vi_created_name.user_code \n" +
                        "left join vi_updated_name on eam_rp.updated_by = vi_updated_name.user_code \n" +
                        "left join bs_mtool on eam_rp.ref_code = bs_mtool.mtool_code and eam_rp.org_code = bs_mtool.org_code \n" +
                        "left join bs_mtool_md on eam_rp.eam_model_code = bs_mtool_md.mmd_code and eam_rp.org_code = bs_mtool_md.org_code \n" +
                        "left join bs_fault_type on eam_rp.fault_type_code = bs_fault_type.fault_type_code and eam_rp.org_code = bs_fault_type.org_code \n" +
                        "left join bs_fault_item on eam_rp.fault_item_code = bs_fault_item.fault_item_code and eam_rp.org_code = bs_fault_item.org_code \n" +
                        "left join bs_currency on eam_rp.currency_code = bs_currency.currency_code \n" +
                        "left join ims_user on ims_user.user_code = eam_rp.rp_by \n" +
                        "where eam_rp.eam_model_src = 2 \n"
        );

        // Status 1 set here is the only status delete accepts and the one unSubmitRow returns a
        // job to; rp_rs 0 makes the insert branch of beforeUpdateRow mark the tool with mtool_stat
        // 2 instead of closing the job.
        setDefaultValueProvider(def -> {
            def.setInt("rp_rs", 0);
            def.setInt("pir", 0);
            def.setInt("rp_stat", 1);
            def.setInt("influence_grade", 1);
            def.setObject("stop_ts", 0);
            def.setObject("stop_pts", 0);
            def.setInt("wh_cost", 0);
            def.setInt("end_score", 0);
            def.setInt("plan_type", 2);
            def.setInt("eam_model_src", 2);
        });

        // org_code must match an ims_org row; the rule flag is the value CoreUtils.bitOr returns
        // for 9L.
        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code",
                "ims_org",
                CoreUtils.bitOr(9L)
        ));

        // beforeUpdateRow also writes rp_code on insert from bsService.createCode with rule
        // EAM_RP_CODE for the row's org.
        setAutoCodeColumns(new String[]{"rp_code"});
        setUpdateWhereColumns(new String[]{"rp_stat", "rp_rs", "rk_pbdate", "rp_by", "ref_code", "rp_name"});

        // Attachments are fetched by the parent's rp_code through the :rp_code parameter; file
        // attachments hang one level lower through ImsAttsDataModel.
        SubDataModel rpAttModel = new SubDataModel("eam_rp_att");
        rpAttModel.setBaseSelectSql(
                "select eam_rp_att.*,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name \n" +
                        "from eam_rp_att \n" +
                        "left join vi_created_name on eam_rp_att.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on eam_rp_att.updated_by=vi_updated_name.user_code \n" +
                        "where eam_rp_att.rp_code=:rp_code \n");
        add(rpAttModel);
        rpAttModel.add(new ImsAttsDataModel());

        // Shows the rows unSubmitRow inserts, matched by the parent's global_id; unapplylog_inc
        // comes from a sequence, so sorting on it descending lists the latest rollback first.
        SubDataModel unApplyLogModel = new SubDataModel("bs_unapply_log");
        unApplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unApplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unApplyLogModel);
    }

    /**
     * 查询之前 对SelectParams参数进行处理
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Sort rule: an empty order or "pir desc" becomes ascending pir with 0 mapped to 100, so
        // pir 0, 1, 3 sort as 1, 3, 0; "pir asc" becomes the descending form of the same
        // expression; any other order is kept as given. Both rewrites add updated_date desc as
        // tie-break.
        super.beforeSelect(selectParams, fixedParams);
        String orderBy = selectParams.getOrderBy();
        if(!orderBy.isEmpty()&&!"pir desc".equals(orderBy)){
            if("pir asc".equals(orderBy)){
                selectParams.setOrderBy("case when xx.pir=0 then 100 else xx.pir end desc,updated_date desc");
            }
        }else{
            selectParams.setOrderBy("case when xx.pir=0 then 100 else xx.pir end,updated_date desc");
        }
    }
    //endregion

    //region 作废
    public DataRow unSubmit(Params params){
        // Handed to the inherited internalUnSubmit; what happens to each record is set by the
        // unSubmitRow override below.
        return internalUnSubmit(params);
    }


    @Override
    protected void unSubmitRow(DataRow params,DataRow where) {

        // Rollback is allowed only from status 2 or 3, checked against the stored row rather than
        // the request values.
        DataRow dataRowDb = checkHelper.checkData("eam_rp",where,1);
        //请检查数据是否已使用或者不存在，数据状态是否为发布、创建
        checkHelper.checkStat(dataRowDb,"rp_code","rp_stat", new int[]{2,3});

        String reason = params.getString("reason");

        // New values go under plain keys and the stored ones under old_ keys; old_org_code and
        // old_rp_code name the row to change, and the full set lets insertLog record before and
        // after.
        DataRow updateParam = DataRowImpl.create();
        updateParam.setObject("rp_stat",1);

        // Clearing these dates takes the job back to an unstarted state, so later steps set them
        // again.
        updateParam.setNull("rp_pedate");
        updateParam.setNull("rp_pbdate");
        updateParam.setNull("rk_pbdate");

        updateParam.setObject("old_rp_stat",dataRowDb.getObject("rp_stat"));
        updateParam.setObject("old_rp_pedate",dataRowDb.getObject("rp_pedate"));
        updateParam.setObject("old_rp_pbdate",dataRowDb.getObject("rp_pbdate"));
        updateParam.setObject("old_rk_pbdate",dataRowDb.getObject("rk_pbdate"));
        updateParam.setObject("old_org_code", dataRowDb.getObject("org_code"));
        updateParam.setObject("old_rp_code", dataRowDb.getObject("rp_code"));

        masterDaoHelper.updateTable("eam_rp",updateParam);

        // 记录其他表 begin
        //region create insert other log
        BsLogDto bsLogDto = new BsLogDto();
        // Business event log entry for the rollback; evt_code and doc_src_type are fixed values
        // passed through to bsService.insertBsDocLog.
        bsLogDto.getBody().setString(
                "org_code", where.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00031");
        bsLogDto.getBody().setDate(
                "evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString(
                "doc_code", where.getString("rp_code"));
        bsLogDto.getBody().setInt("doc_src_type", 5);
        // rp_by is written with the same old and new value, so the log shows who held the job even
        // though it does not change.
        DataRow docDataRow = bsLogDto.add("eam_rp");
        docDataRow.setObject("rp_stat",1);
        docDataRow.setNull("rk_pbdate");
        docDataRow.setObject("rp_by", dataRowDb.getObject("rp_by"));
        docDataRow.setObject("old_rp_stat",dataRowDb.getObject("rp_stat"));
        docDataRow.setObject("old_rk_pbdate",dataRowDb.getObject("rk_pbdate"));
        docDataRow.setObject("old_rp_by", dataRowDb.getObject("rp_by"));

        bsService.insertBsDocLog(bsLogDto);
        //endregion
        // 记录其他表 end


        eamRpComService.insertLog(dataRowDb,updateParam,messageHelper.get("common.ui.button.unsubmit"),
                new String[]{"rp_code"});

        // The reason from the request is kept with the job's global_id, which is how the
        // bs_unapply_log sub-model finds these rows.
        DataRow insertUnApplyLog = DataRowImpl.create();
        insertUnApplyLog.setObject("unapplylog_inc",
                masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnApplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnApplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnApplyLog);
    }
    //endregion

    //region beforeUpdateRow
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Called for every saved row of this model and its sub-models; isSonHd is true only when
        // the event's model code is eam_rp, so attachment and unapply-log saves skip all branches.
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isSonHd = Objects.equals(event.getModel().getModelCode(),
                "eam_rp");
        // One server timestamp is read first so that rk_pedate and rk_pbdate set in the same save
        // hold the same instant.
        Date date = masterDaoHelper.getServerDateTime();

        // insert
        if (isInsert && isSonHd) {
            // region set rp_code
            DataRow params = new DataRowImpl();
            // The generated code replaces any rp_code the client sent, per org.
            params.setString("dn_rule_code", "EAM_RP_CODE");
            params.setString("org_code", row.getString("org_code"));
            event.getCurrentRow().setString("rp_code",bsService.createCode(params));
            //endregion
            boolean rpRsBool = row.getInt("rp_rs") == 0;
            // rp_rs 0 means no repair result yet: the job stays open and its tool gets mtool_stat
            // 2. Any other value closes the job as it is created.
            if (rpRsBool) {

                // region 获取bs_mtool信息

                DataRow mtoolCheckParams = DataRowImpl.create();
                mtoolCheckParams.setString("model_code","bs_mtool");
                mtoolCheckParams.setString("org_code",row.getString("org_code"));
                mtoolCheckParams.setString("mtool_code",row.getString("ref_code"));
                mtoolCheckParams.setLong("check_type", 1L);

                // Loads the tool named by ref_code in the job's org; the values it returns become
                // the old_ values, so the update and the log work from stored data.
                DataRow bsMtool = checkHelper.checkData(mtoolCheckParams);
                //endregion
                // 更新bs_mtool状态、保存原值
                DataRow isSickRow = new DataRowImpl();
                isSickRow.setInt("mtool_stat",2);
                isSickRow.setObject("old_mtool_stat",
                        bsMtool.getObject("mtool_stat"));
                isSickRow.setObject("old_org_code",
                        bsMtool.getObject("org_code"));
                isSickRow.setObject("old_mtool_code",
                        bsMtool.getObject("mtool_code"));
                // Rows passed to updateTable carry their key as old_org_code and old_mtool_code,
                // taken from the stored tool.
                masterDaoHelper.updateTable("bs_mtool",isSickRow);
                //记录设置日志
                eamRpComService.insertLog(bsMtool,isSickRow,null, new String[]{"mtool_code"});
            }else{

                // Close-out on insert: rk_pedate is always now, and rk_pbdate is filled only when
                // the client left it empty.
                int rpRs = row.getInt("rp_rs");
                row.setDate("rk_pedate",date);
                if (row.notExistsOrIsEmpty("rk_pbdate")){
                    row.setDate("rk_pbdate",date);
                }

                // Example: bsp120 1 or 3 gives rp_stat 5, any other value such as 2 gives 6.
                int bspar120 = bsOrgPrmService.getInt(
                        row.getString("org_code"), "bsp120", true);
                row.setInt("rp_stat", bspar120 == 3 || bspar120 == 1 ? 5 : 6);

                // region 获取bs_mtool信息

                DataRow mtoolCheckParams = DataRowImpl.create();
                mtoolCheckParams.setString("model_code","bs_mtool");
                mtoolCheckParams.setString("org_code",row.getString("org_code"));
                mtoolCheckParams.setString("mtool_code",row.getString("ref_code"));
                mtoolCheckParams.setLong("check_type", 1L);

                DataRow bsMtool = checkHelper.checkData(mtoolCheckParams);
                //endregion
                DataRow isSickRow = new DataRowImpl();
                // rp_rs 1 or 2 gives mtool_stat 0 and any other non-zero value gives 3; only 2
                // sets is_sick to "y". For rp_rs 2 and bsp120 2 the job gets rp_stat 6 and the
                // tool mtool_stat 0 with is_sick "y".
                isSickRow.setObject("mtool_stat", rpRs == 1 || rpRs == 2 ? 0 : 3);
                isSickRow.setObject("is_sick", rpRs == 2 ? "y" : "n");
                isSickRow.setObject("old_is_sick",
                        bsMtool.getObject("is_sick"));
                isSickRow.setObject("old_mtool_stat",
                        bsMtool.getObject("mtool_stat"));
                isSickRow.setObject("old_org_code",
                        bsMtool.getObject("org_code"));
                isSickRow.setObject("old_mtool_code",
                        bsMtool.getObject("mtool_code"));
                masterDaoHelper.updateTable("bs_mtool", isSickRow);
                //记录设置日志
                eamRpComService.insertLog(bsMtool,isSickRow,null, new String[]{"mtool_code"});
            }
        }

        // delete
        if (isDelete && isSonHd) {
            // Delete works from the old_ values because that is where the row being removed
            // carries its key; the stored row must still be at status 1.
            DataRow params = DataRowImpl.create()
                    .setObject("org_code", row.getObject("old_org_code"))
                    .setObject("rp_code", row.getObject("old_rp_code"));
            DataRow dataRow = checkHelper.checkData("eam_rp", params, 1);
            checkHelper.checkStat(dataRow, "rp_code", "rp_stat", new int[]{1});
            // 更新源单元状态为传入原值
            // 获取bs_mtool信息

            DataRow mtoolCheckParams = DataRowImpl.create();
            mtoolCheckParams.setString("model_code","bs_mtool");
            mtoolCheckParams.setString("org_code",row.getString("old_org_code"));
            mtoolCheckParams.setString("mtool_code",row.getString("old_ref_code"));
            mtoolCheckParams.setLong("check_type", 1L);

            DataRow bsMtool = checkHelper.checkData(mtoolCheckParams);

            DataRow isSickRow = new DataRowImpl();
            // The tool gets back the status the job row saved in old_src_ref_stat, while
            // old_mtool_stat records what the tool showed just before.
            isSickRow.setObject("mtool_stat",row.getInt("old_src_ref_stat"));
            isSickRow.setObject("old_mtool_stat",
                    bsMtool.getObject("mtool_stat"));
            isSickRow.setObject("old_org_code",
                    bsMtool.getObject("org_code"));
            isSickRow.setObject("old_mtool_code",
                    bsMtool.getObject("mtool_code"));
            masterDaoHelper.updateTable("bs_mtool",isSickRow);

            //记录设置日志
            eamRpComService.insertLog(bsMtool,isSickRow,null, new String[]{"mtool_code"});
        }

        // update

        if (isUpdate && isSonHd) {
            // Update is allowed only from status 1 or 4. At 4 only the user named in the stored
            // rp_by may save, and requireNonNull stops a save made with no current user.
            DataRow params = DataRowImpl.create()
                    .setObject("org_code", row.getObject("old_org_code"))
                    .setObject("rp_code", row.getObject("old_rp_code"));
            DataRow dataRow = checkHelper.checkData("eam_rp", params, 1);
            checkHelper.checkStat(dataRow, "rp_code", "rp_stat", new int[]{1, 4});
            // 维修作业在维修中，只能维护人才能更新，其他人无权维护
            boolean flag = row.getInt("old_rp_stat") == 4
                    && (!Objects.equals(dataRow.getString("rp_by"),
                    Objects.requireNonNull(requestHelper.getUser()).getUserCode()));

            // The message eam.msg.0216 names the job, the blocking user code and that user's name,
            // read from ims_user.
            if (flag) {
                DataRow userP = DataRowImpl.create();
                userP.setObject("user_code",dataRow.getString("rp_by"));
                DataRow userRow =
                        checkHelper.checkData("ims_user",userP,1);
                throw new BusinessException(
                        messageHelper.getAsFormat("eam.msg.0216",row.getString("old_rp_code"),dataRow.getString("rp_by"),userRow.getString("user_name")));
            }

            // If this save does not carry rp_rs, the stored value decides, so a save of other
            // fields on an already closed job closes it again and rewrites the tool.
            boolean exists = row.exists("rp_rs");

            int rpRs = exists ? row.getInt("rp_rs") : row.getInt("old_rp_rs");

            boolean rpRsBool = rpRs != 0 ;

            // rp_rs 0 leaves the job open and the tool untouched. Otherwise the close-out matches
            // the insert branch but reads org and tool from old_org_code and old_ref_code.
            if (rpRsBool) {
                row.setDate("rk_pedate",date);

                // The check is on the stored start date: if it was empty, now replaces any
                // rk_pbdate sent in this save; if it was set, whatever the save carries is kept.
                if (row.notExistsOrIsEmpty("old_rk_pbdate")){
                    row.setDate("rk_pbdate",date);
                }

                int bspar120 = bsOrgPrmService.getInt(
                        row.getString("old_org_code"), "bsp120", true);
                row.setInt("rp_stat", bspar120 == 3 || bspar120 == 1 ? 5 : 6);

                // 获取bs_mtool信息

                DataRow mtoolCheckParams = DataRowImpl.create();
                mtoolCheckParams.setString("model_code","bs_mtool");
                mtoolCheckParams.setString("org_code",row.getString("old_org_code"));
                mtoolCheckParams.setString("mtool_code",row.getString("old_ref_code"));
                mtoolCheckParams.setLong("check_type", 1L);

                DataRow bsMtool = checkHelper.checkData(mtoolCheckParams);

                DataRow isSickRow = new DataRowImpl();
                isSickRow.setObject("mtool_stat", rpRs == 1 || rpRs == 2 ? 0 : 3);
                isSickRow.setObject("is_sick", rpRs == 2 ? "y" : "n");
                isSickRow.setObject("old_is_sick",
                        bsMtool.getObject("is_sick"));
                isSickRow.setObject("old_mtool_stat",
                        bsMtool.getObject("mtool_stat"));
                isSickRow.setObject("old_org_code",
                        bsMtool.getObject("org_code"));
                isSickRow.setObject("old_mtool_code",
                        bsMtool.getObject("mtool_code"));
                masterDaoHelper.updateTable("bs_mtool", isSickRow);

                //记录设置日志
                eamRpComService.insertLog(bsMtool,isSickRow,null, new String[]{"mtool_code"});
            }
        }
    }
    //endregion

    //region assignInsert(批量维修指派)
    /**
     * 批量维修-指派传入的是维修作业查询列表<br>
     * Url: eam/eamRpMtool/assignInsertDB
     *
     * @param params 必须输入以下参数： datatable 维修作业列表, datarow 维护人参数
     * @return 执行结果及成功、失败数量
     */
    @ResponseBody
    @RequestMapping(value = "/assignInsertDB", method = RequestMethod.POST)
    public DataRow assignInsertDb(@RequestBody Params params) {
        // 检查参数
        checkHelper.checkParams(params, "datatable", 3);
        // datatable holds the jobs and datarow holds the assignment values; only the first datarow
        // row is used, for every job.
        checkHelper.checkParams(params, "datarow", 3);
        DataRow result = DataRowImpl.create();
        // 错误信息
        StringBuilder sBuilder = new StringBuilder();
        // 错误数量
        int errorCount = 0;
        // 维修作业作业列表
        DataTable dataTable = params.getObject("datatable",DataTable.class);
        // 维护人参数
        DataTable dataRows = params.getObject("datarow",DataTable.class);
        DataRow fromParam = dataRows.get(0);

        //region 参数数据校验
        List<String> orgList = dataTable.stream().map(item -> item.getString("org_code")).distinct().collect(Collectors.toList());
        // Orgs whose bsp120 is neither 1 nor 2 are gathered, and any such org stops the whole
        // batch before a single job is touched, with eam.msg.0269 listing them comma-separated.
        List<String> list = new ArrayList<>();
        for (String orgCode : orgList) {
            int bspar120 = bsOrgPrmService.getInt(orgCode, "bsp120", true);
            if (bspar120 != 1 && bspar120 != 2){
                list.add(orgCode);
            }
        }
        String join = String.join(",", list);
        BusinessAssertion.isFalse(list.size() > 0,messageHelper.getAsFormat("eam.msg.0269",join));
        //endregion

        for (int i = 0; i < dataTable.size(); i++) {
            // Each job is handled on its own: a failure is logged and counted, and the loop
            // carries on with the next job.
            DataRow dataRow = dataTable.get(i);
            try {
                // region ims_group检查 服务类名 方法名
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                //endregion
                // 检查维修状态是否为计划中
                DataRow rpRow = eamRpComService.checkRpStatIsUndone(dataRow);
                eamRpComService.assignInsertDB(rpRow, fromParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                // Only the first three error messages reach the reply, one per line; later ones
                // are only logged. For 5 jobs with 4 failures the reply reports 5, 1 and 4 plus
                // three messages.
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        // 执行结果
        String message = "";
        // Both message keys get total, success and failure counts; the error form also appends the
        // collected messages.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat(
                    "common.ui.batch.operator.msg",
                    dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            // 共{0}笔单据，成功{1}笔，失败{2}笔
            message = messageHelper.getAsFormat(
                    "common.ui.batch.operator.error.msg", dataTable.size(),
                    dataTable.size() - errorCount, errorCount) + "\n"
                    + sBuilder.toString();
        }
        result.setString("result_message", message);

        // 添加返回数量信息
        result.setInt("total_count",dataTable.size());
        // Success is the total minus the errors, so 10 jobs with 2 failures give 8.
        result.setInt("total_success_count",dataTable.size() - errorCount);
        result.setInt("total_error_count",errorCount);

        return result;
    }
    //endregion

    // region reassignInsert(批量维修改派)
    /**
     * 批量维修-改派 Url: eam/eamRpMtool/reassignInsertDB
     */
    @ResponseBody
    @RequestMapping(value = "/reassignInsertDB", method = RequestMethod.POST)
    public DataRow reassignInsertDb(@RequestBody Params params) {
        // 检查参数
        checkHelper.checkParams(params, "datatable", 3);
        // Same batch pattern as assignment, but with no bsp120 check on the orgs.
        checkHelper.checkParams(params, "datarow", 3);
        DataRow result = DataRowImpl.create();
        // 错误信息
        StringBuilder sBuilder = new StringBuilder();
        // 错误总数
        int errorCount = 0;
        // 维修作业作业列表
        DataTable dataTable = params.getObject("datatable",DataTable.class);
        // 维护人参数
        DataTable dataRows = params.getObject("datarow",DataTable.class);
        // The first datarow row supplies the new assignee values for every job in the batch.
        DataRow fromParam = dataRows.get(0);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                //region //存在 ims _group 用户操作权限 存在 对应方法<S>
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                //endregion
                // 检查状态在(2接受 3 指派)
                eamRpComService.checkRpStatIsReceiveIsMaintain(dataRow);
                // updateDB
                eamRpComService.reassignInsertDB(dataRow, fromParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        // 返回结果
        String message = "";
        if (errorCount == 0) {
            message = messageHelper.getAsFormat(
                    "common.ui.batch.operator.msg",
                    dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat(
                    "common.ui.batch.operator.error.msg", dataTable.size(),
                    dataTable.size() - errorCount, errorCount) + "\n"
                    + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count",dataTable.size());
        result.setInt("total_success_count",dataTable.size() - errorCount);
        result.setInt("total_error_count",errorCount);
        return result;
    }
    //endregion

    // region receiveInsert(批量维修接收)
    /**
     * 批量维修接收 Url: eam/eamRpMtool /receiveInsertDB
     *
     * @param params 必须输入以下参数：
     *               dataTable 批量接收维修作业table
     */
    @ResponseBody
    @RequestMapping(value = "/receiveInsertDB",method = RequestMethod.POST)
    public DataRow receiveInsertDb(@RequestBody Params params) {
        // 检查参数
        checkHelper.checkParams(params, "datatable", 3);
        DataRow result = DataRowImpl.create();
        // 错误信息
        StringBuilder sBuilder = new StringBuilder();
        // 错误总数
        int errorCount = 0;
        // 维修作业作业列表
        DataTable dataTable = params.getObject("dataTable",DataTable.class);
        // No form values are needed; each job is checked by checkRpStatIsReceive and the row it
        // returns is what receiveInsertDB works on.
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                // region ims_group检查 类名 方法名
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                //endregion
                // 当前维修作业状态必须为“维修指派”或者“维修改派”
                DataRow rpRow = eamRpComService.checkRpStatIsReceive(dataRow);
                //updateSQL
                eamRpComService.receiveInsertDB(rpRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        // 执行结果
        String message = "";
        if (errorCount == 0) {
            message = messageHelper.getAsFormat(
                    "common.ui.batch.operator.msg",
                    dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            // 共{0}笔单据，成功{1}笔，失败{2}笔
            message = messageHelper.getAsFormat(
                    "common.ui.batch.operator.error.msg", dataTable.size(),
                    dataTable.size() - errorCount, errorCount) + "\n"
                    + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count",dataTable.size());
        result.setInt("total_success_count",dataTable.size() - errorCount);
        result.setInt("total_error_count",errorCount);
        return result;
    }
    //endregion

    // region maintainInsert(单笔维修维护)
    /**
     * 单笔维修维护 Url: eam/eamRpMtool /maintainInsertDB
     */
    @ResponseBody
    @RequestMapping(value = "/maintainInsertDB", method = RequestMethod.POST)
    public DataRow maintainInsertDb(@RequestBody Params params) {
        // 检查参数
        checkHelper.checkParams(params, "datatable", 3);
        // Handles one job, the first row of the table, with no try block, so any failed check
        // reaches the caller as an exception instead of a count.
        DataRow paramsBool = DataRowImpl.create();
        // 维修作业作业列表
        DataTable dataRows = params.getObject("dataTable",DataTable.class);
        DataRow fromParam = dataRows.get(0);
        //region //存在 ims _group 用户操作权限 存在 对应方法<S>
        authorityHelper.checkUrl("modify", fromParam.getString("org_code"));
        //endregion
        // 当前维修作业状态必须为(1计划中).(2该订单被其他人维护！)
        DataRow rpRow = eamRpComService.checkRpStat(fromParam);
        //updateDB
        eamRpComService.maintainInsertDB(rpRow);
        // data is true only when both service calls return normally.
        paramsBool.setObject("data",true);
        return paramsBool;
    }
    //endregion

    // region scoreInsert(单笔效能评分)
    /**
     * 单笔效能评分 Url: eam/eamRpMtool /scoreInsertDB
     */
    @ResponseBody
    @RequestMapping(value = "/scoreInsertDB",method = RequestMethod.POST)
    public void scoreInsertDb(@RequestBody Params params) {
        // 存在dataTable与dataRow
        checkHelper.checkParams(params, "datatable", 3);
        // No result is returned; success is the absence of an exception, and only the first row of
        // each table is used.
        checkHelper.checkParams(params, "datarow", 3);
        // 维修效能评分列表
        DataTable dataTable = params.getObject("datatable",DataTable.class);
        DataRow dataParam = dataTable.get(0);
        //region //存在 ims _group 用户操作权限 存在 对应方法<S>
        authorityHelper.checkUrl("modify",
                dataParam.getString("org_code"));

        //endregion
        // 表单参数
        DataTable dataRows = params.getObject("datarow",DataTable.class);
        // Form values with the score go to scoreInsertDB together with the stored job row returned
        // by the end-of-repair status check.
        DataRow fromParam = dataRows.get(0);
        // 检查状态是否为维修结束
        DataRow rpRow = eamRpComService.checkRpStatScore(dataParam);
        //updateSql
        eamRpComService.scoreInsertDB(rpRow, fromParam);
    }
    //endregion

    /**
     * 维修评分检查维修责任人 Url: eam/eamRpMtool /revUserCheck
     */
    @ResponseBody
    @RequestMapping(value = "/revUserCheck",method = RequestMethod.POST)
    public DataRow revUserCheck(@RequestBody Params params){
        // The whole request is passed on unchanged, and the service's row is returned as is.
        return eamRpComService.revUserCheck(params);
    }


}
