/*
 * Holds the AGV device models (bs_agv_md). It gives new rows their default type and flags, and
 * keeps the scheduling numbers within ranges. Deletes are refused while scene configs or LPN
 * bindings refer to a device. beforeUpdateRow adds a tighter lower bound on pre_sched_period.
 * beforeImportRow checks each imported row: it needs a control system code, checks the org and
 * control system, and needs a task template when the control system has rcs_type 1.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

/**
 *  AGV设备
 */
@DataModel("bs/bsAgvMd")
public class BsAgvMdModel extends MasterDataModel {

    public BsAgvMdModel() {
        setModelCode("bs_agv_md");
        // Joins bs_agv_rcs on org and code, adding the control system name, type and IP to each
        // row.
        setBaseSelectSql("select bs_agv_md.*,\n"
                + "bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type, bs_agv_rcs.rcs_ip, \n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_agv_md\n"
                + "left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_md.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_md.agv_rcs_code \n"
                + "left join ims_org on bs_agv_md.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_agv_md.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_agv_md.updated_by=vi_updated_name.user_code\n");

        // A new device starts as agv_type 1, not cross-floor, not cross-building and valid.
        setDefaultValueProvider((row) -> {
            row.setInt("agv_type", 1);
            row.setString("is_cross_floor", "n");
            row.setString("is_cross_build", "n");
            row.setString("is_valid", "y");
        });

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(1L, 8L)));
        addVerificationRule(new UpdateRelationVerificationRule("agv_rcs_code", "bs_agv_rcs", CoreUtils.bitOr(1L, 8L)));
        // Upper limits: max_task 1000, pre_sched_period 3600, and the two time fields 18000. All
        // four have a lower limit of 0.
        addVerificationRule(new UpdateNumberVerificationRule("max_task", 2048L, BigDecimal.ZERO, BigDecimal.valueOf(1000)));
        addVerificationRule(new UpdateNumberVerificationRule("pre_sched_period", 2048L, BigDecimal.valueOf(0), BigDecimal.valueOf(3600)));
        addVerificationRule(new UpdateNumberVerificationRule("pre_sched_time", 2048L, BigDecimal.ZERO, BigDecimal.valueOf(18000)));
        addVerificationRule(new UpdateNumberVerificationRule("max_wait_time", 2048L, BigDecimal.ZERO, BigDecimal.valueOf(18000)));
        // Scene configs and device to LPN bindings that refer to a device block its deletion.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_scene_config"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_md_lpn_md"));
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The inherited checks run first. Events raised for other models then return before this
        // model's checks.
        super.beforeUpdateRow(event);
        if (event.getModel() != this) {
            return;
        }

        DataRow dataRow = event.getCurrentRow();
        // A period of 0 passes. Any positive period must be between 10 and 3600, so 5 is rejected
        // while 0 and 3600 pass.
        if (dataRow.existsAndNotEmpty("pre_sched_period")) {
            int num = dataRow.getInt("pre_sched_period");
            if (num > 0) {
                checkHelper.checkNumberDataRow(dataRow, "pre_sched_period", 2048L, BigDecimal.valueOf(10), BigDecimal.valueOf(3600));
            }
        }
    }

    @Override
    protected void beforeImportRow(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {
        // Only rows imported into bs_agv_md are checked here.
        if ("bs_agv_md".equals(model.getModelCode())) {

            // The error for a missing control system code uses the rcs_type column label.
            if (!dataRow.existsAndNotEmpty("agv_rcs_code")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("column.rcs_type")});
                throw new BusinessException(errorMessage);
            }

            //检查机构
            DataRow params = new DataRowImpl();
            // Checks that the row's org_code exists in ims_org.
            params.setString("model_code", "ims_org");
            params.setString("org_code", dataRow.getString("org_code"));
            params.setLong("check_type", 9L);
            checkHelper.checkData(params);

            //检查控制系统
            params = new DataRowImpl();
            // Looks up the control system by code within the row's org. The row it returns
            // supplies the rcs_type used below.
            params.setString("model_code", "bs_agv_rcs");
            params.setString("agv_rcs_code", dataRow.getString("agv_rcs_code"));
            params.setString("org_code", dataRow.getString("org_code"));
            params.setLong("check_type", 9L);
            DataRow hdRow = checkHelper.checkData(params);

            // 控制系统类型为1时需要有任务模版
            if (1 == hdRow.getInt("rcs_type")) {
                // When the control system has rcs_type 1, the import needs a task_template. The
                // message names the type's display value and the task_template column.
                if (dataRow.notExistsOrIsEmpty("task_template")) {
                    String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                            new Object[]{messageHelper.get("column.rcs_type"), columnMapHelper.getColumnValueName("rcs_type", hdRow.getString("rcs_type")), messageHelper.get("column.task_template")});
                    throw new BusinessException(errorMessage);
                }
            }
        }
    }
}
