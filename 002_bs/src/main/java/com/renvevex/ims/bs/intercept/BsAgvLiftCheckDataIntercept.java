/*
 * Validates an AGV lift when bit 2048 of check_type is set, stopping at the first failed rule with
 * a BusinessException. After org_code and lift_code are required, one query loads the device with
 * its model and lift data. The lift must exist, have model type 9, not be a virtual device, be
 * valid, and have no row in bs_agv_lift_lock. When a nonzero max_task is set, it must also have
 * fewer running sub-tasks than that limit. getKeyColumns and getSql expose the same key pair and
 * device query outside check.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsAgvLiftCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * This is the same pair that check requires and binds into its queries.
     */
    public String[] getKeyColumns(DataRow params) {
        String[] keys = new String[]{"org_code", "lift_code"};
        return keys;
    }

    public String getModelCode() {
        return "bs_agv_lift";
    }

    public String getSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select a.dev_code, a.dev_stat, a.is_valid, a.dmd_code, md.dmd_type, md.is_vm_dev, b.dev_code lift_code, b.max_task \n");
        query.append("from bs_dev a \n");
        query.append("left join bs_dev_md md on md.dmd_code = a.dmd_code and md.org_code = a.org_code \n");
        query.append("left join bs_dev_lift b on b.dev_code = a.dev_code and b.org_code = a.org_code \n");
        // lift_code is matched against bs_dev.dev_code. The lift table is left-joined only for its
        // extra columns, so lift_code and max_task are null when the device has no lift row.
        query.append("where a.org_code = :org_code and a.dev_code = :lift_code");

        return query.toString();
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            //校验AGV升降梯
            checkHelper.checkParams(params, new String[]{"org_code", "lift_code"}, 3L);
            String message = "";
            //校验升降梯是否存在
            String liftCode = params.getString("lift_code");
            String orgCode = params.getString("org_code");
            String queryDsLift = "select a.dev_code, a.dev_stat, a.is_valid, a.dmd_code, md.dmd_type, md.is_vm_dev, b.dev_code lift_code, b.max_task \n" +
                    "from bs_dev a \n" +
                    "left join bs_dev_md md on md.dmd_code = a.dmd_code and md.org_code = a.org_code \n" +
                    "left join bs_dev_lift b on b.dev_code = a.dev_code and b.org_code = a.org_code \n" +
                    "where a.org_code = :org_code and a.dev_code = :lift_code";
            DataRow dsLift = masterDaoHelper.selectOne(queryDsLift, params);
            // A missing device is reported as bs.msg.0975 with the lift and organization codes.
            if (dsLift == null) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0975", new Object[]{liftCode, orgCode}));
            }
            // dmd_code is used only in the messages of the model checks that follow.
            String dmdCode = dsLift.getString("dmd_code");
            //校验模型类型是否是升降梯
            if (9 != dsLift.getInt("dmd_type")) {
                // The message shows the display name that ColumnMapHelper maps for the actual
                // dmd_type.
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1204", new Object[]{liftCode, dmdCode,
                        columnMapHelper.getColumnValueName("dmd_type", dsLift.getInt("dmd_type"))}));
            }
            //校验模型是否虚拟设备
            if ("y".equals(dsLift.getString("is_vm_dev"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1205", new Object[]{liftCode, dmdCode}));
            }
            //校验设备是否无效
            if (!"y".equals(dsLift.getString("is_valid"))) {
                // Any is_valid other than 'y', including null, rejects the lift.
                message = messageHelper.getAsFormat("bs.msg.1222", new Object[]{liftCode, orgCode});
                throw new BusinessException(message);
            }
            //校验锁定设备
            DataRow checkParams = DataRowImpl.create();
            // Only org_code and lift_code are passed to the lock lookup, in a fresh row separate
            // from params.
            BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "lift_code"});
            DataRow dsLiftLock = checkHelper.checkData("bs_agv_lift_lock", checkParams, 0L);
            // Any lock record found for the lift rejects it.
            if (dsLiftLock != null) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0976", new Object[]{liftCode}));
            }
            //校验任务并发
            if (dsLift.exists("max_task")) {
                BigDecimal maxTask = dsLift.getNumeric("max_task");
                // A max_task of zero means no limit, so the method returns before counting tasks.
                if (NumberUtils.equal(maxTask, BigDecimal.ZERO)) {
                    return;
                }
                StringBuilder queryTaskSql = new StringBuilder();
                queryTaskSql.append("select count(*) task_count from bs_agv_lift_task a\n");
                queryTaskSql.append("inner join bs_agv_rcs_task_dt b on b.lift_task_code = a.lift_task_code \n");
                // Counts sub-tasks with status 1 or 2 that refer to this lift in both the lift
                // task and the RCS sub-task tables.
                queryTaskSql.append("where b.sub_task_status in (1,2) and b.lift_code = :lift_code and a.lift_code = :lift_code and a.org_code = :org_code");
                DataRow drTask = masterDaoHelper.selectOne(queryTaskSql.toString(), params);
                // The limit is reached when the count equals max_task. For example, with max_task
                // 2 and two such sub-tasks, the request is rejected.
                if (NumberUtils.greaterEqual(drTask.getNumeric("task_count"), maxTask)) {
                    // stripTrailingZeros turns a value such as 2.00 into the integer 2 for the
                    // message.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1207", new Object[]{liftCode, maxTask.stripTrailingZeros().intValue()}));
                }
            }
        }
    }
}
