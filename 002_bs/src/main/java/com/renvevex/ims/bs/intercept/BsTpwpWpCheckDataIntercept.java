/*
 * Validates a process-route step: a bs_tpwp row keyed by org_code, tp_code and wp_code. getSql
 * loads that row with the step name, the route name and phase, and the phase type. check receives
 * the loaded row and, for each check_type bit it tests, may reject the step with a
 * BusinessException. When phase_type is 5, the row is first enriched from bs_wp_mas. The checks
 * run in a fixed order, and the first failure stops the rest.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsTpwpWpCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Override
    public String getModelCode() {
        return "bs_tpwp_wp";
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        // These three columns match the three named parameters in getSql's where clause.
        return new String[]{"org_code", "tp_code", "wp_code"};
    }

    @Override
    public String getSql(final DataRow params) {
        // The left joins keep the bs_tpwp row even when the process, route or phase row is
        // missing. The phase is reached through bs_tp.phase_code, not through a column of bs_tpwp.
        return "select bs_tpwp.*, \n" +
                " bs_wp.wp_name,bs_tp.tp_name,bs_tp.phase_code,bs_phase.phase_name,bs_phase.phase_type\n" +
                " from bs_tpwp \n" +
                " left join bs_wp on bs_wp.org_code = bs_tpwp.org_code and bs_wp.wp_code = bs_tpwp.wp_code \n" +
                " left join bs_tp on bs_tp.org_code = bs_tpwp.org_code and bs_tp.tp_code = bs_tpwp.tp_code \n" +
                " left join bs_phase on bs_phase.org_code = bs_tpwp.org_code and bs_phase.phase_code = bs_tp.phase_code \n" +
                "where bs_tpwp.org_code =:org_code \n" +
                "and bs_tpwp.tp_code =:tp_code \n" +
                "and bs_tpwp.wp_code =:wp_code ";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // check_type is a bit mask, and each block below tests one bit. For example, 0x600 (1536)
        // runs both the 0x200 and the 0x400 checks.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // With a null row, no check runs and the method returns normally.
        if (null != dataRow) {
            int phaseType = dataRow.getInt("phase_type");
            if (5 == phaseType) {
                String tmpSql = "select wp_dt_type, wp_kind \n" +
                        "from bs_wp_mas \n" +
                        "where org_code=:org_code and wp_code=:wp_code";
                // The row itself supplies the org_code and wp_code binds. On a match, its
                // wp_dt_type and wp_kind columns are merged into dataRow.
                DataRow bsWpMas = masterDaoHelper.selectOne(tmpSql, dataRow);
                if (bsWpMas != null) {
                    dataRow.addAll(bsWpMas);
                }
            }
            // Only the literal 'y' fails. 'n', null or any other value passes, and the message
            // names the step and the column label.
            if (CoreUtils.bitIsSet(checkType, 0x200L)) {
                //不良处理工序不适用
                if ("y".equals(dataRow.getString("is_ngdeal_wp"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2100",
                            new Object[]{dataRow.getString("wp_code"), messageHelper.getColumn("is_ngdeal_wp")}));
                }
            }

            // Here the failing value is 'n', so a null or empty is_clct_wp passes.
            if (CoreUtils.bitIsSet(checkType, 0x400L)) {
                //不归集时不允许填写
                if ("n".equals(dataRow.getString("is_clct_wp"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.2112",
                            new Object[]{dataRow.getString("wp_code"), messageHelper.getColumn("is_clct_wp")});
                    throw new BusinessException(msg);
                }
            }

            // Shares message key bs.msg.2100 with the 0x200 check and differs only in the column
            // label passed.
            if (CoreUtils.bitIsSet(checkType, 0x1000)) {
                //批次检验工序不适用
                if ("y".equals(dataRow.getString("is_bat_qc"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.2100",
                            new Object[]{dataRow.getString("wp_code"), messageHelper.getColumn("is_bat_qc")});
                    throw new BusinessException(msg);
                }
            }
            // Unlike the flag checks above, this message takes only the step code.
            if (CoreUtils.bitIsSet(checkType, 0x2000)) {
                if ("y".equals(dataRow.getString("is_tf_lb"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.0946", new Object[]{dataRow.getString("wp_code")});
                    throw new BusinessException(msg);
                }
            }
            // Skipped when wp_work_type is absent or empty. Otherwise any value other than 1
            // fails; for example, 2 is rejected and shown by its mapped display name. The step and
            // route codes in the message come from params, not from the row.
            if (CoreUtils.bitIsSet(checkType, 0x4000)) {
                if (dataRow.existsAndNotEmpty("wp_work_type") && dataRow.getInt("wp_work_type") != 1) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2446",
                            new Object[]{params.getString("wp_code"), params.getString("tp_code"),
                                    columnMapHelper.getColumnValueName("wp_work_type", dataRow.getInt("wp_work_type"))}));
                }
            }
        }
    }
}
