/*
 * Validates an electronic device type row for model bs_swh_dmd: with bit 0x200 of check_type set,
 * only swh_dmd_type 1 is accepted.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 电子设备数据检查
 */
public class BsSwhDmdCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected CheckHelper checkHelper;

    @Override
    public String getModelCode() {
        return "bs_swh_dmd";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // A null row, or one without swh_dmd_type, passes. Any other type value throws a message
        // naming the device type code and its type.
        if (CoreUtils.bitIsSet(checkType, 0x200) && dataRow != null && dataRow.exists("swh_dmd_type") && dataRow.getInt("swh_dmd_type") != 1) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "swh_dmd_code", "swh_dmd_type"));
        }
    }
}
