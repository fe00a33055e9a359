/*
 * Validates a registered LPN row looked up by lpn, with check_type bits choosing which state rules
 * apply. getSql fetches the bs_lpn_reg row for :lpn, the single key column from getKeyColumns.
 * check tests bits 512, 2048, 8192, 16384 and 32768 in order and throws at the first rule that is
 * broken. A null row, or a row lacking the column a rule tests, passes that rule.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLpnRegCheckDataIntercept extends AbstractCheckDataIntercept {


    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;

    private final String baseSql = "select bs_lpn_reg.* \n" +
            "from bs_lpn_reg \n";

    public String getModelCode() {
        return "bs_lpn_reg";
    }

    public String[] getKeyColumns(final DataRow params) {
        return new String[]{"lpn"};
    }

    public String getSql(DataRow params) {
        return "select bs_lpn_reg.* \n" +
                "from bs_lpn_reg \n" +
                " where bs_lpn_reg.lpn = :lpn";
    }


    @Override
    public void check(DataRow params, DataRow dataRow) {

        // check_type is read as a primitive long and boxed for each bitIsSet call.
        long checkType = params.getLong("check_type");

        // 检查登记标签所属组织是否与当前组织一致
        if (CoreUtils.bitIsSet(Long.valueOf(checkType), 512L)) {
            // The org_code param goes through checkHelper before any row comparison, so this step
            // runs even when no row was found.
            checkHelper.checkDataRow(params, "org_code", 3L);

            // The org comparison runs only for a found row that carries an lpn_type column; a
            // differing org_code throws with the lpn and its org_code state.
            if (null != dataRow
                    && dataRow.exists("lpn_type")
                    && !(dataRow.getString("org_code").equals(params.getString("org_code")))) {


                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "org_code"));

            }
        }

        // 检查登记标签的标签类型
        if (CoreUtils.bitIsSet(Long.valueOf(checkType), 2048L)) {
            // Only lpn_type 2 is accepted.
            if (null != dataRow
                    && dataRow.exists("lpn_type")
                    && (dataRow.getInt("lpn_type") != 2)) {


                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "lpn_type"));

            }
        }

        // 检查登记标签的用途类型
        if (CoreUtils.bitIsSet(Long.valueOf(checkType), 8192L)) {
            // Only lpn_use_type 2 is accepted.
            if (null != dataRow
                    && dataRow.exists("lpn_use_type")
                    && (dataRow.getInt("lpn_use_type") != 2)) {


                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "lpn_use_type"));

            }
        }

        // 检查登记标签的位置状态是否为1
        if (CoreUtils.bitIsSet(Long.valueOf(checkType), 16384L)) {
            // Bits 16384 and 32768 demand lpn_loc_stat 1 and 2 respectively, so setting both, e.g.
            // check_type 49152, rejects every row that has the column.
            if (null != dataRow
                    && dataRow.exists("lpn_loc_stat")
                    && (dataRow.getInt("lpn_loc_stat") != 1)) {


                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "lpn_loc_stat"));

            }
        }

        // 检查登记标签的位置状态是否为2
        if (CoreUtils.bitIsSet(Long.valueOf(checkType), 32768L)) {
            if (null != dataRow
                    && dataRow.exists("lpn_loc_stat")
                    && (dataRow.getInt("lpn_loc_stat") != 2)) {


                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "lpn_loc_stat"));

            }
        }

    }

}
