/*
 * Validates one work plan row, read with its phase's phase_type, against the rules selected by a
 * bit mask. check reads check_type from params and runs one rule per set bit, in source order. The
 * first failing rule throws a BusinessException, so when several bits are set the earliest failing
 * rule supplies the message. Some branches also write derived fields into dataRow
 * (wplan_prod_lotno, pro_code, pro_name), and some look up other models through
 * checkHelper.checkData. A branch runs only when its bit is set and dataRow is non-null.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWplanCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    protected BsPhasePrmService bsPhasePrmService;

    @Autowired
    protected MessageHelper messageHelper;

    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Autowired
    private GrantHelper grantHelper;

    @Override
    public String getModelCode() {
        return "bs_wplan";
    }


    @Override
    public String getSql(final DataRow params) {
        StringBuilder sql = new StringBuilder();
        sql.append("select bs_wplan.*,\n");
        sql.append("bs_phase.phase_type \n");
        sql.append("from bs_wplan \n");
        // The left join keeps plans whose phase has no bs_phase row for the same org; phase_type
        // is then null in the result.
        sql.append("left join bs_phase on bs_phase.org_code = bs_wplan.org_code and bs_phase.phase_code = bs_wplan.phase_code \n");
        // The two named placeholders match the org_code and wplan_code fields that check reads
        // from params.
        sql.append("where bs_wplan.org_code = :org_code and bs_wplan.wplan_code = :wplan_code \n");
        return sql.toString();
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // Each branch tests one bit, so combined values run several rules: 512 + 1024 = 1536 runs
        // the status-0 rule and then the phase-type-3 rule.
        BigInteger check_type = CoreUtils.getBigInteger(params, "check_type");
        // 计划单状态必须为 0
        if (CoreUtils.bitIsSet(check_type, 512L)  && dataRow != null) {
            checkHelper.checkDataRow(params, "wplan_code", 3);
            // Only status 0 passes; the message is built from the plan code and its status column.
            if (0 != dataRow.getInt("wplan_stat")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wplan_code", "wplan_stat"));
            }
        }
        // 计划单状态必须为 0 或 2
        if (CoreUtils.bitIsSet(check_type, 4096L) && dataRow != null) {
            checkHelper.checkDataRow(params, "wplan_code", 3);
            // Statuses 0 and 2 pass; any other, for example 1, throws.
            boolean jude = (0 == dataRow.getInt("wplan_stat") || 2 == dataRow.getInt("wplan_stat"));
            if (!jude) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wplan_code", "wplan_stat"));
            }
        }
        // 工序类型必须为 3
        if (CoreUtils.bitIsSet(check_type, 1024L) && dataRow != null) {
            checkHelper.checkDataRow(params, "wplan_code", 3);
            // The lot number is copied before the phase test, so the copy is made even when the
            // test then throws; the 2048, 65536 and 8192 branches do the same.
            dataRow.setString("wplan_prod_lotno", dataRow.getString("prod_lotno"));
            if (3 != dataRow.getInt("phase_type")) {
                // The message names the phase code and its type, not the plan.
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
            }
        }
        // 工序类型必须为 1
        if (CoreUtils.bitIsSet(check_type, 2048L) && dataRow != null) {
            checkHelper.checkDataRow(params, "wplan_code", 3);
            dataRow.setString("wplan_prod_lotno", dataRow.getString("prod_lotno"));
            if (1 != dataRow.getInt("phase_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
            }
        }
        // 工序类型必须为 5
        if (CoreUtils.bitIsSet(check_type, 65536L) && dataRow != null) {
            checkHelper.checkDataRow(params, "wplan_code", 3);
            dataRow.setString("wplan_prod_lotno", dataRow.getString("prod_lotno"));
            if (5 != dataRow.getInt("phase_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
            }
        }
        // 带出计划大序单据的 pro_code 与 pro_name
        if (CoreUtils.bitIsSet(check_type, 131072L) && dataRow != null) {
            checkHelper.checkDataRow(params, "wplan_code", 3);
            // The master plan is looked up under model bs_wplan_mas with check_type 0, keyed by
            // the org and plan codes from params rather than from dataRow.
            DataRow wplanParams = DataRowImpl.create();
            wplanParams.setString("model_code", "bs_wplan_mas");
            wplanParams.setLong("check_type", 0);
            wplanParams.setString("org_code", params.getString("org_code"));
            wplanParams.setString("wplan_code", params.getString("wplan_code"));
            DataRow dsWplanMasRow = checkHelper.checkData(wplanParams);
            if (dsWplanMasRow != null) {
                dataRow.setString("pro_code", dsWplanMasRow.getString("pro_code"));
                // The product name comes from bs_pro_info with check_type 1, keyed by the master
                // row's pro_code.
                DataRow proInfoParam = DataRowImpl.create();
                proInfoParam.setString("model_code", "bs_pro_info");
                proInfoParam.setLong("check_type", 1);
                proInfoParam.setString("org_code", params.getString("org_code"));
                proInfoParam.setString("pro_code", dsWplanMasRow.getString("pro_code"));
                DataRow proInfoRow = checkHelper.checkData(proInfoParam);
                dataRow.setString("pro_name", proInfoRow.getString("pro_name"));
            } else {
                // Without a master row both fields are set to null, so values already in dataRow
                // are not passed on.
                dataRow.setNull("pro_code");
                dataRow.setNull("pro_name");
            }
        }

        // 工序类型必须为 2
        if (CoreUtils.bitIsSet(check_type, 8192L) && dataRow != null) {
            checkHelper.checkDataRow(params, "wplan_code", 3);
            dataRow.setString("wplan_prod_lotno", dataRow.getString("prod_lotno"));
            if (2 != dataRow.getInt("phase_type")) {
                // Unlike the other phase-type rules, this message names wplan_code together with
                // phase_type.
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wplan_code", "phase_type"));
            }
        }

        // 生产计划单是否可用物料防呆拣料
        if (CoreUtils.bitIsSet(check_type, 16384L) && dataRow != null) {
            checkHelper.checkDataRow(params, "wplan_code", 3);
            DataRow result = new DataRowImpl();
            // Phase parameter mespp0010 is read for the plan's own org and phase, taken from
            // dataRow.
            int mespp0010 = bsPhasePrmService.getInt(dataRow.getString("org_code"), dataRow.getString("phase_code"), "mespp0010", true);
            // A plan with a vm_wplan_code is rejected whatever the parameter is, and the message
            // carries both codes.
            if (dataRow.existsAndNotEmpty("vm_wplan_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3913", new Object[]{dataRow.getString("wplan_code"), dataRow.getString("vm_wplan_code")}));
            }
            // The shortage analysis runs only when mespp0010 is 1 and feature wms_ft001 is enabled
            // under wms; otherwise this branch passes.
            boolean jude = (1 == mespp0010 && grantHelper.enableFeature("wms", "wms_ft001"));
            if (jude) {
                try {
                    DataRow wplanParams = DataRowImpl.create();
                    wplanParams.setString("model_code", "bs_wplan_analy");
                    wplanParams.setLong("check_type", 1);
                    wplanParams.setString("org_code", dataRow.getString("org_code"));
                    wplanParams.setString("wplan_code", dataRow.getString("wplan_code"));
                    result = checkHelper.checkData(wplanParams);
                } catch (Exception e) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1009", new Object[]{dataRow.getString("wplan_code")}));
                }
                // Only material-fullness status 3 triggers the ratio test; other statuses, or no
                // status column, pass.
                if (result.exists("mtrlfull_stat") && 3 == result.getInt("mtrlfull_stat")) {
                    BigDecimal mespp0011 = bsPhasePrmService.getNumeric(dataRow.getString("org_code"), dataRow.getString("phase_code"), "mespp0011", false);

                    checkHelper.checkNumberDataRow(dataRow, "p_qty", 3 + 512);
                    // tmp is the part of p_qty covered, in percent: with mtrlfull_bqty 80 and
                    // p_qty 200, 80 / 200 × 100 gives 40.
                    BigDecimal tmp = NumberUtils.multiply(NumberUtils.divide(result.getNumeric("mtrlfull_bqty"), dataRow.getNumeric("p_qty")), 100);
                    // The plan passes only when threshold mespp0011 is above zero and tmp reaches
                    // it. With tmp 40, a threshold of 30 passes and 50 fails, and a threshold of 0
                    // always fails.
                    boolean judge = NumberUtils.greater(mespp0011, BigDecimal.ZERO) && NumberUtils.greaterEqual(tmp, mespp0011);
                    if (!judge) {
                        // The numeric status is turned into its display name for the message.
                        String columnValue = columnMapHelper.getColumnValueName("mtrlfull_stat", result.getInt("mtrlfull_stat"));
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.1010", new Object[]{dataRow.getString("wplan_code"), columnValue}));
                    }
                }
            }
        }

        // 根据phase_code的逗号分隔校验计划编码
        if (CoreUtils.bitIsSet(check_type, 32768L) && dataRow != null) {
            // This branch does not call checkDataRow first; it reloads the plan through model
            // bs_wplan with check_type 1.
            DataRow wplanParams = DataRowImpl.create();
            wplanParams.setString("model_code", "bs_wplan");
            wplanParams.setLong("check_type", 1);
            wplanParams.setString("org_code", params.getString("org_code"));
            wplanParams.setString("wplan_code", params.getString("wplan_code"));
            DataRow dsWplanDt = checkHelper.checkData(wplanParams);
            String wplanPhaseCode = dsWplanDt.getString("phase_code");
            String phaseCodeList = params.getString("phase_code");
            // Matching is exact per entry: with list "P01,P02" a plan on P02 passes, but with
            // "P01, P02" the entry " P02" keeps its space and does not match.
            String[] phaseCodesArr = phaseCodeList.split(",");
            if (!Arrays.asList(phaseCodesArr).contains(wplanPhaseCode)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2378", new Object[]{params.getString("wplan_code"), wplanPhaseCode}));
            }
        }
    }
}
