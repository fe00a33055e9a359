/*
 * Checks a scanned value for a behavior step, once as a user code and once as a mo_code, and
 * records the match in the behavior_param step table. Both public checks first run checkParams and
 * then look the scanned value up through checkHelper. They then find the behavior_param row whose
 * behavior_seq matches the request, updating that row or appending a new one. Key names come from
 * BsWpclCommonService, so both classes read and write the same keys. The returned row carries only
 * behavior_param.
 */
package com.renvevex.ims.bs.service.wpclmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 无人仓接口底层API服务.
 */
@ApiComponent
public class BsWpclApiService extends BaseService {

    /** 底层通用服务. */
    @Autowired
    private BsWpclCommonService bsWpclCommonService;

    /**
     * 扫描值参数key.
     *
     * @return avalue
     */
    private String getScanValueKey() {
        // Delegates so that this class and BsWpclCommonService read the scanned value under one
        // key.
        return bsWpclCommonService.getScanValueKey();
    }

    /**
     * 返回行为执行参数信息key.
     *
     * @return behavior_param
     */
    private String getBehaviorParamsKey() {
        // Delegates so that the step table is stored under the same key that BsWpclCommonService
        // reads.
        return bsWpclCommonService.getBehaviorParamsKey();
    }

    /**
     * 检查用户.
     *
     * @param inParams 输入参数:
     *                 <pre>
     *                   org_code:组织代码
     *                   loc_code:地点代码
     *                   behavior_code:行为代码
     *                   behavior_seq:步骤顺序
     *                   behavior_param:行为执行参数(DataTable)
     *                   avalue:Input Value(string)
     *                 </pre>
     * @return 行为执行参数(DataTable):
     *                 <pre>
     *                  behavior_seq:步骤顺序(step顺序).
     *                  input:输入字段.
     *                  output:输出字段.
     *                  show_info:显示字段.
     *                 </pre>
     */
    public DataRow checkUser(DataRow inParams) {
        // 1.校验参数
        this.checkParams(inParams, "user_code");

        // 2.定义返回值
        DataRow result = DataRowImpl.create();
        // 2.1 行为参数(取第一次设置即可)
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        // 3.检查用户
        DataRow p = DataRowImpl.create();
        // The lookup row holds only user_code, taken from the scanned value; unlike checkMo, no
        // org_code is passed.
        p.setObject("user_code", inParams.getObject(this.getScanValueKey()));
        // The returned ims_user row supplies user_code, user_name and user_expire_date for the
        // steps below.
        DataRow dsUser = this.checkHelper.checkData("ims_user", p, 9L);

        // 4.检查用户是否过期
        Date currentDate = this.masterDaoHelper.getServerDateTime();
        // Expiry is tested only when user_expire_date is filled, so a user without one passes. The
        // date is compared with the database server time, and the user code is shown in the
        // sys.msg.0295 message.
        if (dsUser.existsAndNotEmpty("user_expire_date")
                && DateTimeUtils.greater(currentDate, dsUser.getDate("user_expire_date"))) {
            throw new SystemException(this.messageHelper.getAsFormat("sys.msg.0295",
                    new Object[] { dsUser.getString("user_code") }));
        }

        // 5.设置行为参数
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            // The step table taken from inParams is changed in place and then stored in the
            // result, replacing the value set in step 2.1.
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            // Only the first row whose behavior_seq equals the request's is used; any later
            // duplicates stay untouched.
            DataRowImpl dataRow = behaviorParam.stream()
                    .filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst()
                    .orElse(null);
            if (dataRow != null) {
                // A repeated scan for the same step overwrites input and the user fields but keeps
                // any other keys already in output and show_info.
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRowImpl.class);
                output.setObject("user_code", dsUser.getString("user_code"));
                DataRow showInfo = dataRow.getObject("show_info", DataRowImpl.class);
                showInfo.setObject("user_code", dsUser.getString("user_code"));
                showInfo.setObject("user_name", dsUser.getString("user_name"));
            } else {
                // No row exists for this step yet, so one is built with input, output and
                // show_info and appended. A later call with the same behavior_seq then takes the
                // update branch.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = new DataRowImpl();
                output.setObject("user_code", dsUser.getString("user_code"));
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setObject("user_code", dsUser.getString("user_code"));
                showInfo.setObject("user_name", dsUser.getString("user_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        // When behavior_seq is empty, the result only echoes the incoming behavior_param.
        return result;
    }

    /**
     * 检查制令单.
     *
     * @param inParams 输入参数:
     *                 <pre>
     *                   org_code:组织代码
     *                   loc_code:地点代码
     *                   behavior_code:行为代码
     *                   behavior_seq:步骤顺序
     *                   behavior_param:行为执行参数(DataTable)
     *                   avalue:Input Value(string)
     *                 </pre>
     * @return 行为执行参数(DataTable):
     *                 <pre>
     *                  behavior_seq:步骤顺序(step顺序).
     *                  input:输入字段.
     *                  output:输出字段.
     *                  show_info:显示字段.
     *                 </pre>
     */
    public DataRow checkMo(DataRow inParams) {
        // 1.校验参数
        this.checkParams(inParams, "mo_code");

        // 2.定义返回值
        DataRow result = DataRowImpl.create();
        // 2.1 行为参数(取第一次设置即可)
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        // 3.检查制令单
        DataRow p = DataRowImpl.create();
        // The order lookup is scoped to the request's org_code as well as the scanned code.
        p.setObject("org_code", inParams.getObject("org_code"));
        p.setObject("mo_code", inParams.getObject(this.getScanValueKey()));
        DataRow dsMo = this.checkHelper.checkData("bs_mo", p, 6145L);

        // 4.设置行为参数
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            // The first row with a matching behavior_seq is taken, the same way as in checkUser.
            DataRowImpl dataRow = behaviorParam.stream()
                    .filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq"))
                    .findFirst()
                    .orElse(null);
            if (dataRow != null) {
                // Re-scanning the step replaces input and mo_code but keeps any other output and
                // show_info keys.
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("mo_code", dsMo.getString("mo_code"));
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("mo_code", dsMo.getString("mo_code"));
            } else {
                // A new step row is appended with mo_code as both output and display value.
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = DataRowImpl.create();
                output.setString("mo_code", dsMo.getString("mo_code"));
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                showInfo.setString("mo_code", dsMo.getString("mo_code"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        return result;
    }

    /**
     * Shared validation for both checks: the organization, location and behavior fields are
     * checked, and a missing scan value is rejected with the label of columnCode. Unlike
     * BsWpclCommonService.checkScanValueNotEmpty, it does not copy the scan value back into
     * inParams.
     */
    private void checkParams(DataRow inParams, String columnCode) {
        // 1.必要参数非空校验
        this.checkHelper.checkParams(inParams,
                new String[] { "org_code", "loc_code" },
                3L);

        // 2.必要参数非空校验
        this.checkHelper.checkParams(inParams,
                new String[] { "behavior_code", "behavior_seq", this.getBehaviorParamsKey() },
                1L);

        // An empty columnCode turns off the scan-value check, so a missing avalue is then
        // accepted.
        if (inParams.notExistsOrIsEmpty(this.getScanValueKey()) && StringUtils.isNotEmpty(columnCode)) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null",
                    new Object[] { this.messageHelper.getColumn(columnCode) }));
        }
    }
}
