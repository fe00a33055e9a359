/*
 * Holds AGV pick stations (bs_agv_pickdesk). Each station has a work-in point and optional wait-in
 * and work-out points, all from bs_agv_point. On insert or update, beforeUpdateRow runs three
 * checks in order. First, the station type must agree with whether it has a work-out point.
 * Second, each point given must exist under the station's org. Third, no two of the points may be
 * the same. On update, any column missing from the row is taken from its old_ value, and the org
 * check uses the old org_code.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.apache.commons.lang3.StringUtils;

/**
 *  AGV岗位
 */
@DataModel("bs/bsAgvPickdesk")
public class BsAgvPickdeskModel extends MasterDataModel {

    public BsAgvPickdeskModel() {
        setModelCode("bs_agv_pickdesk");
        // bs_agv_point is joined three times under the aliases a, b and c to name the three point
        // roles. These joins match on point code only, not on org.
        setBaseSelectSql("select bs_agv_pickdesk.*,\n"
                + "a.agv_point_name work_in_point_name, \n"
                + "b.agv_point_name wait_in_point_name, \n"
                + "c.agv_point_name work_out_point_name, \n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_agv_pickdesk\n"
                + "left join bs_agv_point a on bs_agv_pickdesk.work_in_point_code = a.agv_point_code \n"
                + "left join bs_agv_point b on bs_agv_pickdesk.wait_in_point_code = b.agv_point_code \n"
                + "left join bs_agv_point c on bs_agv_pickdesk.work_out_point_code = c.agv_point_code \n"
                + "left join ims_org on bs_agv_pickdesk.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_agv_pickdesk.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_agv_pickdesk.updated_by=vi_updated_name.user_code\n");

        // A new station starts as pickdesk_type 1, valid and without a dock roller.
        setDefaultValueProvider((row) -> {
            row.setInt("pickdesk_type", 1);
            row.setString("is_valid", "y");
            row.setString("is_dock_roller", "n");
        });

        // These four columns are the ones the update branch below reads back as old_ values when
        // the row does not carry them.
        setUpdateWhereColumns("pickdesk_type", "wait_in_point_code", "work_in_point_code", "work_out_point_code");

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        //前置点
        DataRow waitInMap = new DataRowImpl();
        // The mapping takes bs_agv_point's agv_point_code from this row's wait_in_point_code. This
        // lets one point table back three differently named columns, and the same holds for the
        // next two rules.
        waitInMap.setString("agv_point_code", "wait_in_point_code");
        addVerificationRule(new UpdateRelationVerificationRule("wait_in_point_code", "bs_agv_point", CoreUtils.bitOr(9L), waitInMap));

        //作业点
        DataRow workInMap = new DataRowImpl();
        workInMap.setString("agv_point_code", "work_in_point_code");
        addVerificationRule(new UpdateRelationVerificationRule("work_in_point_code", "bs_agv_point", CoreUtils.bitOr(9L), workInMap));

        //交接点
        DataRow workOutMap = new DataRowImpl();
        workOutMap.setString("agv_point_code", "work_out_point_code");
        addVerificationRule(new UpdateRelationVerificationRule("work_out_point_code", "bs_agv_point", CoreUtils.bitOr(9L), workOutMap));
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        // Only events for this model go on to the station checks.
        if (event.getModel() != this) {
            return;
        }

        DataRow dataRow = event.getCurrentRow();

        // On insert, work_in_point_code, pickdesk_type and is_dock_roller are checked first. The
        // two other points are optional and become null when absent.
        if ("insert".equals(event.getUpdateType())) {
            checkHelper.checkDataRow(dataRow, "work_in_point_code", 3L);
            checkHelper.checkDataRow(dataRow, "pickdesk_type", 3L);
            checkHelper.checkDataRow(dataRow, "is_dock_roller", 3L);

            String workInPointCode = dataRow.getString("work_in_point_code");
            String waitInPointCode = dataRow.exists("wait_in_point_code") ? dataRow.getString("wait_in_point_code") : null;
            String workOutPointCode = dataRow.exists("work_out_point_code") ? dataRow.getString("work_out_point_code") : null;

            // The type check runs before the point lookups, so a type error is reported even if a
            // point is also invalid.
            validatePickdeskType(dataRow.getInt("pickdesk_type"), dataRow.getString("pickdesk_code"), workOutPointCode);
            validateAgvPointCodeWithOrgCode(dataRow);
            validateAgvPointCodeIsEqual(workInPointCode, waitInPointCode, workOutPointCode);
        }

        if ("update".equals(event.getUpdateType())) {
            // A partial update may leave out columns. Each one falls back to its old_ value, so
            // the checks see the station as it will be after the update.
            int pickdeskType = dataRow.exists("pickdesk_type") ? dataRow.getInt("pickdesk_type") : dataRow.getInt("old_pickdesk_type");
            String workInPointCode = dataRow.exists("work_in_point_code") ? dataRow.getString("work_in_point_code") : dataRow.getString("old_work_in_point_code");
            String waitInPointCode = dataRow.exists("wait_in_point_code") ? dataRow.getString("wait_in_point_code") : dataRow.getString("old_wait_in_point_code");
            String workOutPointCode = dataRow.exists("work_out_point_code") ? dataRow.getString("work_out_point_code") : dataRow.getString("old_work_out_point_code");

            // The stored pickdesk code is used because an update may not carry pickdesk_code.
            validatePickdeskType(pickdeskType, dataRow.getString("old_pickdesk_code"), workOutPointCode);
            //不能修改机构，取原来的org_code判断点
            dataRow.setString("org_code", dataRow.getString("old_org_code"));
            validateAgvPointCodeWithOrgCode(dataRow);
            validateAgvPointCodeIsEqual(workInPointCode, waitInPointCode, workOutPointCode);

        }
    }

    //检验类型是否满足条件
    private void validatePickdeskType(int pickdeskType, String pickdeskCode, String workOutPointCode) {
        // Type 1 must have no work-out point and type 2 must have one. Other types pass. Example:
        // type 2 with work_out_point_code "" is rejected with bs.msg.0298.
        String message = "";
        if (pickdeskType == 1 && StringUtils.isNotEmpty(workOutPointCode)) {
            message = (messageHelper.getAsFormat("bs.msg.0297", new Object[]{pickdeskCode}));
            throw new BusinessException(message);
        }
        if (pickdeskType == 2 && StringUtils.isEmpty(workOutPointCode)) {
            message = messageHelper.getAsFormat("bs.msg.0298", new Object[]{pickdeskCode});
            throw new BusinessException(message);
        }
    }

    //检验点与机构是否符合条件
    private void validateAgvPointCodeWithOrgCode(DataRow dataRow) {
        // All point lookups reuse one params row. Only agv_point_code changes between calls, so
        // each point present is checked against bs_agv_point under the same org_code.
        checkHelper.checkDataRow(dataRow, "org_code", 3L);

        DataRow agvPointParams = new DataRowImpl();
        agvPointParams.setLong("check_type", 521L);
        agvPointParams.setString("model_code", "bs_agv_point");
        agvPointParams.setString("org_code", dataRow.getString("org_code"));

        if (dataRow.existsAndNotEmpty("work_in_point_code")) {
            agvPointParams.setString("agv_point_code", dataRow.getString("work_in_point_code"));
            checkHelper.checkData(agvPointParams);
        }

        if (dataRow.existsAndNotEmpty("wait_in_point_code")) {
            agvPointParams.setString("agv_point_code", dataRow.getString("wait_in_point_code"));
            checkHelper.checkData(agvPointParams);
        }

        if (dataRow.existsAndNotEmpty("work_out_point_code")) {
            agvPointParams.setString("agv_point_code", dataRow.getString("work_out_point_code"));
            checkHelper.checkData(agvPointParams);
        }
    }

    //检验点是否相等
    private void validateAgvPointCodeIsEqual(String workInPointCode, String waitInPointCode, String workOutPointCode) {
        // Each pair of points must differ. Because work-in is compared with equals, a null or
        // missing wait-in or work-out never matches it. Example: work-in P1 and wait-in P1 is
        // rejected, but work-in P1 with wait-in absent passes.
        String message = "";

        if (workInPointCode.equals(waitInPointCode)) {
            message = messageHelper.getAsFormat("bs.msg.0800", new Object[]{
                messageHelper.getColumn("work_in_point_code"), workInPointCode,
                messageHelper.getColumn("wait_in_point_code"), waitInPointCode
            });

            throw new BusinessException(message);
        }

        if (workInPointCode.equals(workOutPointCode)) {
            message = messageHelper.getAsFormat("bs.msg.0800", new Object[]{
                messageHelper.getColumn("work_in_point_code"), workInPointCode,
                messageHelper.getColumn("work_out_point_code"), workOutPointCode
            });

            throw new BusinessException(message);
        }

        // Wait-in and work-out are compared only when both are non-empty. Two empty values
        // therefore never count as the same point.
        if (StringUtils.isNotEmpty(waitInPointCode) && StringUtils.isNotEmpty(workOutPointCode)) {
            if (waitInPointCode.equals(workOutPointCode)) {
                message = messageHelper.getAsFormat("bs.msg.0800", new Object[]{
                    messageHelper.getColumn("wait_in_point_code"), waitInPointCode,
                    messageHelper.getColumn("work_out_point_code"), workOutPointCode
                });

                throw new BusinessException(message);
            }
        }
    }

}
