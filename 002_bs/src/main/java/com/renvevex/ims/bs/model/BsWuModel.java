/*
 * Maintains the bs_wu master data registered as "bs/bsWu": the constructor sets up the list query,
 * the parallel bs_wu_mas table, default values, relation and delete checks, and a bs_dev
 * sub-model. On each saved row, beforeUpdateRow validates inserts and updates against the bs_phase
 * row the work unit points to, mainly its phase_type and phase_resource. It then calls
 * updateWcofDev, which copies the row into bs_wu_mas and pushes wc_code onto bs_dev_mas for the
 * linked devices, but only when the phase type is 5. Imports get a lighter wc_code check, and
 * checkJobDt is a POST endpoint that reports whether open job records exist.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 作业单元
 */
@DataModel("bs/bsWu")
public class BsWuModel extends MasterDataModel {

    public BsWuModel() {
        super();
        setModelCode("bs_wu");
        // The list query left-joins the lookup tables, so missing references give null names
        // rather than dropping the row. is_use is 'y' when some unfinished, uncancelled bs_mo in
        // the same org, on a phase of type 5, has an uncancelled bs_mo_prog_wp row with this
        // wu_code. wc_code, is_bp and wait_loc_code are read from bs_wu_mas, so they come back
        // null when no such row exists.
        setBaseSelectSql("select bs_wu.*,\n" +
                "ims_org.org_name,\n" +
                "bs_phase.phase_name,\n" +
                "bs_phase.phase_type,bs_phase_mas.phase_resource,\n" +
                "bs_pt.pt_name,\n" +
                "bs_pl.pl_name,\n" +
                "bs_dev.dev_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n"
                + " case when exists ( \n"
                + "select 1\n"
                + "  from bs_mo m \n"
                + " inner join bs_phase bp on bp.phase_code =m.phase_code and bp.org_code =m.org_code \n"
                + " inner join bs_mo_prog_wp pw on m.mo_code =pw.mo_code and m.org_code =pw.org_code \n"
                + "where m.is_over = 'n' and m.is_cancel = 'n' \n"
                + "and bp.phase_type = 5\n"
                + "and m.org_code = bs_wu_mas.org_code \n"
                + "and pw.is_cancel = 'n'\n"
                + "and pw.wu_code = bs_wu_mas.wu_code ) then 'y' else 'n' end is_use, \n"
                + "bs_wu_mas.wc_code,"
                + "bs_wc.wc_name ,"
                + "bs_wu_mas.is_bp ,"
                + "bs_wu_mas.wait_loc_code,"
                + "bs_wait_loc.wait_loc_name \n"
                + "from bs_wu\n" +
                "left join ims_org on bs_wu.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_wu.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wu.updated_by=vi_updated_name.user_code\n" +
                "left join bs_phase on bs_wu.phase_code = bs_phase.phase_code \n" +
                "and bs_wu.org_code=bs_phase.org_code\n" +
                "left join bs_phase_mas on bs_wu.phase_code = bs_phase_mas.phase_code \n" +
                "and bs_wu.org_code=bs_phase_mas.org_code\n" +
                "left join bs_pt on bs_wu.pt_code = bs_pt.pt_code \n" +
                "and bs_wu.org_code=bs_pt.org_code\n" +
                "left join bs_pl on bs_wu.pl_code = bs_pl.pl_code \n" +
                "and bs_wu.org_code=bs_pl.org_code\n" +
                "left join bs_dev on bs_wu.org_code = bs_dev.org_code \n" +
                "and bs_wu.ref_code=bs_dev.dev_code\n" +
                "left join bs_wu_mas on bs_wu.org_code =bs_wu_mas.org_code and bs_wu.wu_code =bs_wu_mas.wu_code\n" +
                "left join bs_wc on bs_wu_mas.org_code =bs_wc.org_code and bs_wu_mas.wc_code =bs_wc.wc_code\n" +
                "left join bs_wait_loc on bs_wait_loc.org_code =bs_wu_mas.org_code and bs_wait_loc.wait_loc_code =bs_wu_mas.wait_loc_code\n");
        // bs_wu_mas is registered as a parallel table, so the columns listed next are the ones
        // this model treats as belonging to that table when it updates.
        setParallelTables(new String[]{"bs_wu_mas"});
        // 由于多个表中都有这些字段，所以这里设置要更新哪些表的字段
        setUpdateWhereColumns(new String[]{"is_bp","wc_code","wait_loc_code", "pt_code","phase_code"});

        // New rows get these values: wu_type 1, is_valid 'y' and is_bp 'y'.
        setDefaultValueProvider(values -> {
            values.setInt("wu_type", 1);
            values.setString("is_valid", "y");
            values.setString("is_bp","y");
        });
        // Each code column is checked against its referenced table when it is updated. wc_code and
        // wait_loc_code pass different flag values from the other four columns.
        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule(
                "phase_code", "bs_phase", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule(
                "pt_code", "bs_pt", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule(
                "pl_code", "bs_pl", CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateRelationVerificationRule(
                "wc_code", "bs_wc", CoreUtils.bitOr(521L)));

        addVerificationRule(new UpdateRelationVerificationRule(
                "wait_loc_code", "bs_wait_loc", CoreUtils.bitOr(1033L)));
        
        
        // 删除关联数据的检查
        addVerificationRule(new DeleteReferenceVerificationRule(
                "bs_wp_wu"));
        
        // 子表
        SubDataModel bsDevModel = new SubDataModel("bs_dev");
        // Lists only valid devices in the same org whose wu_code matches the named parameter. The
        // inner join on bs_dev_md also leaves out any device without a matching model row.
        bsDevModel.setBaseSelectSql("select bs_dev.*,bs_dev_md.dmd_name  \n" + //
                "from bs_dev\n" + //
                "inner join bs_dev_md on bs_dev_md.dmd_code =bs_dev.dmd_code and bs_dev.org_code=bs_dev_md.org_code  \n" + //
                "where bs_dev.org_code =:org_code and bs_dev.is_valid ='y'\n" + //
                "and bs_dev.wu_code =:wu_code \n");
        // 设备中要做的检查
        bsDevModel.addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L)));

        // Registers the device sub-model, so its rows raise update events whose model is not this
        // instance; that is why the hooks below compare event.getModel() with this.
        add(bsDevModel);
    }


    /**
     * 作业单元新增、修改前的检查，并同步作业单元扩展表和设备中的加工班组
     * @param event UpdateRowEventObject
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // 修改时如果传入了工序类型，先将关联的设备(ref_code)清空
        if ((event.getModel() == this) && "update".equals(event.getUpdateType())) {
            // Runs for updates before any of the checks below. If the submitted row carries
            // phase_type, the stored ref_code is set to null, matched by the old org and work-unit
            // keys, so a changed phase does not keep a device link that may no longer be allowed.
            DataRow dataRow = event.getCurrentRow();
            if (dataRow.exists("phase_type")) {
                String updateSql = """
                        update bs_wu
                        set ref_code=null
                        where org_code=:old_org_code and wu_code=:old_wu_code""";

                masterDaoHelper.update(updateSql,dataRow);
            }
        }
        // 新增
        if ((event.getModel() == this) && "insert".equals(event.getUpdateType())) {
            // Insert path: every check uses the submitted values only, because there is no stored
            // row yet.
            DataRow dataRow = event.getCurrentRow();
            // 作业单元编码不允许设置为 '-'
            checkHelper.checkValueNotEqual(dataRow,"wu_code","-");

            // 有生产线时工序部不能为空
            if (dataRow.existsAndNotEmpty("pl_code") && dataRow.existsAndIsEmpty("pt_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2231",messageHelper.getColumn("pl_code"),messageHelper.getColumn("pt_code")));
            }
            // 检查生产线
            if (dataRow.existsAndNotEmpty("pl_code")) {
                // The production line is checked with the whole submitted row as parameters.
                checkHelper.checkData("bs_pl", dataRow,24585L);
            }
            // 检查 工序部和 对应的加工班组
            if (dataRow.existsAndNotEmpty("pt_code") && dataRow.existsAndNotEmpty("wc_code")) {
                // wc_code is checked only when pt_code is also filled; the same pairing applies to
                // wait_loc_code below.
                checkHelper.checkData("bs_wc", dataRow,521L);
            }
            // 检查等待库位
            if(dataRow.existsAndNotEmpty("pt_code") && dataRow.existsAndNotEmpty("wait_loc_code")){
                checkHelper.checkData("bs_wait_loc", dataRow,1033L);
            }

            // A separate row holding only org_code and phase_code keeps the bs_phase lookup from
            // seeing other columns. The phase row it returns drives all the branches below.
            DataRow selectParams = new DataRowImpl();
            selectParams.setString("org_code", dataRow.getString("org_code"));
            selectParams.setString("phase_code", dataRow.getString("phase_code"));
            DataRow bsPhase = checkHelper.checkData(
                    "bs_phase", selectParams, 9L);

            // Four cases: a phase other than 4 with a ref_code fails; phase 4 with a ref_code has
            // the device checked; phase 4 without a ref_code fails; any other phase without a
            // ref_code passes. For example, phase_type 3 with ref_code "D1" raises eam.msg.0018.
            if(bsPhase.getInt("phase_type") != 4 && dataRow.isNotNull("ref_code")) {
                // 工序类型不是 4 时，不允许填写设备(ref_code)
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0018",
                        checkHelper.getColumnNameAndValue(bsPhase,"phase_code","phase_type"),checkHelper.getColumnNameAndValue(dataRow,"ref_code")));
            }else if(dataRow.isNotNull("ref_code") && bsPhase.getInt("phase_type") == 4) {
                DataRow params = DataRowImpl.create();
                params.setString("org_code", dataRow.getString("org_code"));
                params.setString("dev_code", dataRow.getString("ref_code"));
                params.setLong("check_type",9L);
                params.setLong("check_type",9L);
                params.setString("model_code", "bs_dev");

                // This overload reads the target model and check flags from the row itself instead
                // of from separate arguments.
                checkHelper.checkData(params);
            }else if(dataRow.isNull("ref_code") && bsPhase.getInt("phase_type") == 4) {
                String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                        messageHelper.get("column.phase_type"), columnMapHelper.getColumnValueName("phase_type", bsPhase.getString("phase_type")), messageHelper.get("column.dev_code"));
                throw new BusinessException(errorMessage);
            }

            // Runs only when none of the ref_code branches above has thrown.
            checkByPhaseResource(bsPhase,dataRow);
        }else if((event.getModel() == this) && "update".equals(event.getUpdateType())){
            // Update path: submitted values are mixed with the stored ones. Unlike insert, a
            // ref_code on a phase other than 4 is not rejected here.
            DataRow dataRow = event.getCurrentRow();
            // The phase is checked only when phase_code is sent, and it is looked up in the old
            // org. A device is then checked, in the old org, only for phase type 4 with a
            // ref_code.
            if (dataRow.existsAndNotNull("phase_code")) {
                DataRow selectParams = new DataRowImpl();
                selectParams.setString("org_code", DataRowUtils.getStringOld(dataRow, "org_code"));
                selectParams.setString("phase_code", dataRow.getString("phase_code"));
                DataRow bsPhase = checkHelper.checkData("bs_phase", selectParams, 1L);

                if(bsPhase.getInt("phase_type") == 4
                        && dataRow.existsAndNotNull("ref_code")) {
                    DataRow params = DataRowImpl.create();
                    params.setString("org_code", dataRow.getString("old_org_code"));
                    params.setString("dev_code", dataRow.getString("ref_code"));
                    params.setLong("check_type",9L);
                    params.setString("model_code", "bs_dev");
                    checkHelper.checkData(params);
                }
            }

            // Each key takes the new value when it is sent and the stored value otherwise, so a
            // partial update is validated against the full resulting row.
            DataRowImpl checkParams = new DataRowImpl();
            checkParams.setObject("pt_code", DataRowUtils.getObjectOrOld(dataRow, "pt_code"));
            checkParams.setObject("phase_code", DataRowUtils.getObjectOrOld(dataRow, "phase_code"));
            checkParams.setObject("org_code", DataRowUtils.getObjectOrOld(dataRow, "org_code"));
            // 有生产线时工序部不能为空
            if (StringUtils.isNotEmpty(DataRowUtils.getStringOrOldDef(dataRow, "pl_code", null)) && checkParams.existsAndIsEmpty("pt_code")) {
                checkParams.setObject("pl_code", DataRowUtils.getObjectOrOld(dataRow, "pl_code"));
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2231",messageHelper.getColumn("pl_code"),messageHelper.getColumn("pt_code")));
            }

            // The production line is checked again only when the update itself sends a non-empty
            // pl_code.
            if (dataRow.existsAndNotEmpty("pl_code")) {
                checkParams.setObject("pl_code", DataRowUtils.getObjectOrOld(dataRow, "pl_code"));
                checkHelper.checkData("bs_pl", checkParams,24585L);
            }

            // The phase is looked up from the merged values, so checkByPhaseResource also sees the
            // phase the row will end up with.
            DataRow bsPhase = checkHelper.checkData("bs_phase", checkParams, 1L);
            checkByPhaseResource(bsPhase, dataRow);
        }

        // 更新 作业班组
        updateWcofDev(event);
    }

    /**
     * 工序类型为 5 且工序资源为 2 时，加工班组和工序部都不能为空
     * */
    private void checkByPhaseResource(DataRow bsPhase, DataRow dataRow) {
        // Applies only to phase type 5 with phase resource 2, and checks wc_code before pt_code
        // using new-or-old values. For example, if only phase_code changes to such a phase while
        // the stored wc_code is "W1" and the stored pt_code is empty, the pt_code error is raised.
        if (bsPhase.getInt("phase_type") == 5
                && bsPhase.getInt("phase_resource") == 2) {
            String ptCode = DataRowUtils.getStringOrOld(dataRow,"pt_code");
            String wcCode = DataRowUtils.getStringOrOld(dataRow,"wc_code");
            if (StringUtils.isEmpty(wcCode)) {
                String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                        messageHelper.getColumn("phase_resource"), columnMapHelper.getColumnValueName("phase_resource", bsPhase.getInt("phase_resource")), messageHelper.getColumn("wc_code"));
                throw new BusinessException(errorMessage);
            }

            if (StringUtils.isEmpty(ptCode)) {
                String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                        messageHelper.getColumn("phase_resource"), columnMapHelper.getColumnValueName("phase_resource", bsPhase.getInt("phase_resource")), messageHelper.getColumn("pt_code"));
                throw new BusinessException(errorMessage);
            }
        }
    }

    /**
     *   新增、修改或删除作业单元时，同步 bs_wu_mas，并更新设备中的加工班组
     *   @param event UpdateRowEventObject
     */
    private void updateWcofDev(UpdateRowEventObject event) {
        // The update type is read once and decides below between the upsert, the delete and the
        // two device updates.
        DataRow currentRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        if ((event.getModel() == this)) {
            // 检查对应的工序类型
            DataRow phaseParam = new DataRowImpl();
            // Uses new-or-old values, so delete events, which carry no new values, still find the
            // phase.
            phaseParam.setString("org_code",DataRowUtils.getStringOrOld(currentRow, "org_code"));
            phaseParam.setString("phase_code",DataRowUtils.getStringOrOld(currentRow, "phase_code"));
            DataRow bsPhase = checkHelper.checkData("bs_phase",
                    phaseParam, 1L);

            // This return leaves the whole method, so for any phase type other than 5 both the
            // bs_wu_mas sync and the device wc_code update are skipped.
            if (bsPhase.getInt("phase_type") != 5){
                return;
            }

            if (isInsert || isUpdate) {
                // Keeps bs_wu_mas in step with the saved work unit.
                insertOrUpdate("bs_wu_mas", currentRow);
            }

            if (isDelete) {
                // Removes the bs_wu_mas row only if one exists.
                existsAndDelete("bs_wu_mas", currentRow);
            }
        }

        // 更新设备中的加工班组
        if ((event.getModel() == this)) {

                // This row is first used for the select and is then reused inside the loops.
                DataRow param = DataRowImpl.create();
                param.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                param.setString("wu_code", DataRowUtils.getStringOrOld(currentRow, "wu_code"));

                // The inner join means devices without a bs_dev_mas row are never updated.
                String sql = """
                            select bs_dev.*,bs_dev_mas.wc_code from bs_dev 
                            inner join bs_dev_mas on bs_dev.org_code =bs_dev_mas.org_code and bs_dev.dev_code =bs_dev_mas.dev_code 
                            where bs_dev.org_code = :org_code and bs_dev.wu_code= :wu_code """;

                DataTable devDataTable = masterDaoHelper.select(sql,param);

                if ( (isInsert || isUpdate ) && devDataTable.isNotEmpty() ) {
                    // 新增或修改时更新设备中的 wc_code
                    devDataTable.forEach(dataRow -> {
                        // Clearing the row drops the select keys, so each updateTable call gets
                        // only the new wc_code and the old key values.
                        param.clear();
                        // The old_* values identify the bs_dev_mas row, including its current
                        // wc_code. The new wc_code is the work unit's value, submitted or stored.
                        param.setObject("wc_code", DataRowUtils.getStringOrOld(currentRow, "wc_code"));
                        param.setObject("old_org_code", dataRow.getObject("org_code"));
                        param.setObject("old_dev_code", dataRow.getObject("dev_code"));
                        param.setObject("old_wc_code", dataRow.getObject("wc_code"));
                        masterDaoHelper.updateTable("bs_dev_mas", param);
                    });
                }

                if (isDelete && devDataTable.isNotEmpty()) {
                        // 删除时清空设备中的 wc_code
                    devDataTable.forEach(dataRow -> {
                        param.clear();
                        // On delete, each linked device's wc_code is set to null instead of taking
                        // a new value.
                        param.setObject("wc_code", null);
                        param.setObject("old_org_code", dataRow.getObject("org_code"));
                        param.setObject("old_dev_code", dataRow.getObject("dev_code"));
                        param.setObject("old_wc_code", dataRow.getObject("wc_code"));
                        masterDaoHelper.updateTable("bs_dev_mas", param);
                    });
                }
        }


    }

    /**
     *  导入的时候 检查
     *
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // The parent checks run first; the work-unit check below applies only to rows of this
        // model, not to sub-model rows.
        super.beforeImportRow(model, modelDto, dataRow);
        if (model == this) {
            // 检查对应的工序类型
            if( dataRow.existsAndNotEmpty("phase_code")){
                DataRow params = new DataRowImpl();
                params.setString("org_code", dataRow.getString("org_code"));
                params.setString("phase_code", dataRow.getString("phase_code"));
                DataRow phaseDataRow = checkHelper.checkData(
                        "bs_phase", params, 9L);

                if(phaseDataRow.getInt("phase_type") == 5
                        && phaseDataRow.getInt("phase_resource") == 2 && dataRow.notExistsOrIsEmpty("wc_code")) {
                    String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                            messageHelper.getColumn("phase_resource"), columnMapHelper.getColumnValueName("phase_resource", phaseDataRow.getInt("phase_resource")), messageHelper.getColumn("wc_code"));
                    throw new BusinessException(errorMessage);
                }
            }
        }

    }


    /**
     * 检查作业单元在该加工班组下是否存在状态为 1、2、3 的任务单
     * @param params org_code、wu_code、wc_code
     * @return has_job_dt 为 y 或 n
     */
    @ResponseBody
    @RequestMapping(value = "/checkJobDt", method = RequestMethod.POST)
    public DataRow checkJobDt(@RequestBody final Params params) {
        // All three keys must be present before the query runs.
        checkHelper.checkParams(params, new String[] { "org_code", "wu_code","wc_code" },
                3L);
        DataRow result = new DataRowImpl();

        // Looks for any job record in status 1, 2 or 3 for this org, work unit and work centre.
        String sql = """
                    select 1 from mas_mo_job_dt d 
                    where d.org_code=:org_code and d.job_dt_stat in (1,2,3) and d.wu_code=:wu_code and d.wc_code =:wc_code """;
        
        // Only the three keys are copied, so nothing else in the request reaches the query.
        DataRow jobDtP = new DataRowImpl();
        jobDtP.setString("org_code",params.getString("org_code"));
        jobDtP.setString("wu_code",params.getString("wu_code"));
        jobDtP.setString("wc_code",params.getString("wc_code"));
        // selectOne returning null means no matching job record, so has_job_dt is 'n'; any
        // matching row gives 'y'.
        DataRow jobDtRow =  masterDaoHelper.selectOne(sql,jobDtP);
        if(jobDtRow != null){
            result.setString("has_job_dt", "y");
        }else{
            result.setString("has_job_dt", "n");
        }
        return result;
    }
}
