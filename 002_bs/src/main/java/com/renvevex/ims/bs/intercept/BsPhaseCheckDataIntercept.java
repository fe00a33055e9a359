/*
 * Restricts which phase_type a phase_code may have, driven by bits of check_type. Bit 512 requires
 * type 1, 1024 requires 2, 8192 requires 3, 4096 requires 4 and 16384 requires 5, while 2048
 * forbids 3 and 32768 forbids 4. The tests run in the written order, and the first failure throws
 * a status-not-operable message for phase_code and phase_type. Every test is skipped when dataRow
 * is null or lacks a phase_type column. getSql adds phase_resource from bs_phase_mas to the phase
 * row.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工序阶段(BsPhaseCheckDataIntercept)
 */
public class BsPhaseCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected CheckHelper checkHelper;

    public String getModelCode() {
        return "bs_phase";
    }

    public String getSql(final DataRow params) {
        return "select bs_phase.*, bs_phase_mas.phase_resource\n" + " from bs_phase \n"
                + " left join bs_phase_mas on bs_phase_mas.org_code = bs_phase.org_code and bs_phase_mas.phase_code = bs_phase.phase_code \n"
                + "where bs_phase.org_code =:org_code and bs_phase.phase_code =:phase_code ";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // 按校验类型限定工序阶段的phase_type
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // For example, check_type 1536 sets bits 1024 and 512: a type 2 phase passes the 1024 test
        // but fails the 512 test, and a type 1 phase fails the 1024 test first, so combining two
        // "requires" bits rejects every row that has a phase_type.
        if (CoreUtils.bitIsSet(checkType, 1024L) && dataRow != null && dataRow.exists("phase_type")
                && (2 != dataRow.getInt("phase_type"))) {
            // The message is built from dataRow's phase_code and phase_type values.
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
        }
        // Exclusion test: only type 3 fails here, and every other value, including types not
        // listed, passes.
        if (CoreUtils.bitIsSet(checkType, 2048L) && dataRow != null && dataRow.exists("phase_type")
                && (3 == dataRow.getInt("phase_type"))) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
        }
        if (CoreUtils.bitIsSet(checkType, 8192L) && dataRow != null && dataRow.exists("phase_type")
                && (3 != dataRow.getInt("phase_type"))) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
        }
        if (CoreUtils.bitIsSet(checkType, 512L) && dataRow != null && dataRow.exists("phase_type")
                && (1 != dataRow.getInt("phase_type"))) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
        }
        if (CoreUtils.bitIsSet(checkType, 16384L) && dataRow != null && dataRow.exists("phase_type")
                && (5 != dataRow.getInt("phase_type"))) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
        }
        if (CoreUtils.bitIsSet(checkType, 4096L) && dataRow != null && dataRow.exists("phase_type")
                && (4 != dataRow.getInt("phase_type"))) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
        }
        // Exclusion test: a type 4 phase fails, so combining this bit with 4096 rejects every row
        // that has a phase_type.
        if (CoreUtils.bitIsSet(checkType, 32768L) && dataRow != null && dataRow.exists("phase_type")
                && (4 == dataRow.getInt("phase_type"))) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "phase_code", "phase_type"));
        }
    }
}
