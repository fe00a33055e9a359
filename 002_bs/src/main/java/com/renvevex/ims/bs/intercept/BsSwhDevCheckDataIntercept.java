/*
 * Validates an electronic device row for model bs_swh_dev against bits of check_type. getSql loads
 * the device together with its device type's name, type, brand, auto-off time and voice setting.
 * check tests the enabled bits in a fixed order and throws a BusinessException at the first
 * failure; a missing device passes without any test.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BsSwhDevCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "bs_swh_dev";
    }

    @Override
    public String getSql(DataRow params) {
        return "select bs_swh_dev.*, bs_swh_dmd.swh_dmd_name, bs_swh_dmd.swh_dmd_type, bs_swh_dmd.swh_dmd_brand, \n" +
                "bs_swh_dmd.auto_off_time, bs_swh_dmd.is_voice \n" +
                "from bs_swh_dev \n" +
                "left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code = bs_swh_dev.swh_dmd_code\n" +
                "where bs_swh_dev.swh_dev_code=:swh_dev_code\n";
    }

    @Override
    @SuppressWarnings("all")
    public void check(DataRow params, DataRow dataRow) {

        // 如果没有数据，不需要检查
        if (dataRow == null) {
            return;
        }
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");


        // Writes 0 into a null swhdev_loc_stat on the caller's row itself, so later tests and any
        // code holding this row see 0. A row without the column is left as it is.
        if (dataRow.existsAndIsNull("swhdev_loc_stat")) {
            dataRow.setInt("swhdev_loc_stat", 0);
        }
        if (CoreUtils.bitIsSet(checkType, 0x800L) && !StringUtils.equals(dataRow.getString("org_code"), params.getString("org_code"))) {
            // 电子设备[{pk}]的所属组织必须等于[{stat}]
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "swh_dev_code", "org_code"));
        }
        // Bits 0x200, 0x4000, 0x400 and 0x1000 each demand a single swh_dmd_type value (0, 5, 1
        // and 4 respectively), so setting any two of them together always fails.
        if (CoreUtils.bitIsSet(checkType, 0x200L) && 0 != dataRow.getInt("swh_dmd_type")) {
            // 电子设备【{pk}】的类型[{stat}]不可操作
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "swh_dev_code", "swh_dmd_type"));
        }
        if (CoreUtils.bitIsSet(checkType, 0x4000L) && 5 != dataRow.getInt("swh_dmd_type")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "swh_dev_code", "swh_dmd_type"));
        }
        // A null stat was already turned into 0 above, so only a non-zero stat value rejects here.
        if (CoreUtils.bitIsSet(checkType, 0x8000L) && dataRow.existsAndNotEmpty("swhdev_loc_stat") && 0 != dataRow.getInt("swhdev_loc_stat")) {
            // 电子设备【{pk}】的库位状态[{stat}]不可操作
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "swh_dev_code", "swhdev_loc_stat"));
        }
        if (CoreUtils.bitIsSet(checkType, 0x20000L)) {
            // Works on a copy so that the default 0 for an absent or null stat leaves the caller's
            // row unchanged. The copy and the value 1 are then handed to checkHelper.checkStat.
            DataRow p = DataRowImpl.create().addAll(dataRow);
            if (p.notExistsOrIsNull("swhdev_loc_stat")) {
                p.setInt("swhdev_loc_stat", 0);
            }
            checkHelper.checkStat(p, "swh_dev_code", "swhdev_loc_stat", 1);
        }
        if (CoreUtils.bitIsSet(checkType, 0x400L) && 1 != dataRow.getInt("swh_dmd_type")) {
            // 电子设备【{pk}】的类型[{stat}]不可操作
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "swh_dev_code", "swh_dmd_type"));
        }
        if (CoreUtils.bitIsSet(checkType, 0x1000L) && 4 != dataRow.getInt("swh_dmd_type")) {
            // 电子设备【{pk}】的类型[{stat}]不可操作
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "swh_dev_code", "swh_dmd_type"));
        }

        // The message names the device and the translated label of the swhapi_url column.
        if (CoreUtils.bitIsSet(checkType, 0x2000L) && dataRow.notExistsOrIsEmpty("swhapi_url")) {
            // 电子设备【{pk}】没有[{stat}]，无法执行此操作
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1087", checkHelper.getColumnNameAndValue(dataRow, "swh_dev_code"), messageHelper.getColumn("swhapi_url")));
        }
        if (CoreUtils.bitIsSet(checkType, 0x10000L)) {
            String sql = "select pl_code from bs_pl_swh where swh_dev_code =:swh_dev_code";
            // The lookup is bound from the device row's swh_dev_code. When a matching record
            // exists, its pl_code goes into bs.msg.2244.
            DataRow bsPlSwhRow = masterDaoHelper.selectOne(sql, dataRow);
            if(bsPlSwhRow != null) {
                String swhDevCode = dataRow.getString("swh_dev_code");
                String plCode = bsPlSwhRow.getString("pl_code");
                // 电子标签采集器{0}已被{1}产线占用
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2244", swhDevCode, plCode));
            }
        }
    }
}
