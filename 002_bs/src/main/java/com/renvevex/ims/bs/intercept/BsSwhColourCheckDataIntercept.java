/*
 * Validates an electronic-label colour row for model bs_swh_colour against three bits of
 * check_type. Each test is skipped when no row was found.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsSwhColourCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    protected MessageHelper messageHelper;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "bs_swh_colour";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // Skipped when params has no swh_dmd_code; otherwise the colour must belong to the same
        // device type as the one given. bs.msg.2107 places the caller-supplied msg text between
        // the row's device type and the requested one.
        if (CoreUtils.bitIsSet(checkType, 0x200) && dataRow != null && params.exists("swh_dmd_code")) {
            if (!params.getString("swh_dmd_code").equals(dataRow.getString("swh_dmd_code"))) {
                String errInfo = messageHelper.getAsFormat("bs.msg.2107",
                        dataRow.getString("swh_colour_code"),
                        checkHelper.getColumnNameAndValue(dataRow, "swh_dmd_code"),
                        params.getString("msg"),
                        checkHelper.getColumnNameAndValue(params, "swh_dmd_code"));
                throw new BusinessException(errInfo);
            }
        }
        if (CoreUtils.bitIsSet(checkType, 0x400) && dataRow != null) {
            // 颜色已被使用时不可操作
            String sql = "select 1 from bs_swh_colour_use x where x.swh_dmd_code=:swh_dmd_code and x.swh_colour_code =:swh_colour_code";
            if (masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2108", dataRow.getString("swh_colour_code")));
            }
        }
        if (CoreUtils.bitIsSet(checkType, 0x800L) && dataRow != null) {
            // Only class value 1 is rejected; every other class passes, and the message names the
            // colour code and its class.
            if (dataRow.getInt("swh_colour_cls") == 1) {
                // swh_colour_code的颜色类型为【系统】
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "swh_colour_code", "swh_colour_cls"));
            }
        }
    }
}
