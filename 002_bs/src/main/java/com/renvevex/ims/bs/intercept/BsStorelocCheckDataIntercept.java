/*
 * Validates a storage-location row against the rules the caller switches on through bits of the
 * check_type parameter. getSql loads the location by org, store and location code, joined with its
 * sub-area and rack names and with its electronic device and that device's type. check tests each
 * enabled bit in a fixed order and throws a BusinessException at the first rule that fails, so one
 * call reports at most one problem. Bits 0x800 and 0x1000 compare the row with codes passed in
 * params; the other bits test the row alone.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BsStorelocCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Override
    public String getModelCode() {
        return "bs_storeloc";
    }

    /**
     * All joins are left joins, so a location with no sub-area, rack or device still yields one
     * row, with null in the joined columns. swh_dmd_code comes from bs_swh_dev and swh_dmd_type
     * from bs_swh_dmd, so the type is filled only when the location's device names a known type.
     */
    @Override
    public String getSql(DataRow params) {
        return "select bs_storeloc.*,bs_storesub.storesub_name,bs_storerack.storerack_name,bs_swh_dmd.swh_dmd_type  \n" +
                ",bs_swh_dev.swh_dmd_code \n" +
                "from bs_storeloc \n" +
                "left join bs_storesub on bs_storeloc.org_code=bs_storesub.org_code \n" +
                " and bs_storeloc.store_code=bs_storesub.store_code \n" +
                " and  bs_storeloc.storesub_code=bs_storesub.storesub_code \n" +
                "left join bs_storerack on bs_storeloc.org_code = bs_storerack.org_code \n" +
                " and bs_storeloc.store_code = bs_storerack.store_code \n" +
                " and bs_storeloc.storerack_code = bs_storerack.storerack_code \n" +
                "left join bs_swh_dev on bs_storeloc.swh_dev_code = bs_swh_dev.swh_dev_code \n" +
                "left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code = bs_swh_dev.swh_dmd_code \n" +
                "where bs_storeloc.org_code=:org_code and bs_storeloc.store_code=:store_code "
                + " and bs_storeloc.storeloc_code=:storeloc_code";
    }

    /**
     * A null dataRow passes the three row-only tests at the top. Every rule also requires the
     * tested column to be present, so a row lacking that column is not rejected by that rule.
     */
    @Override
    public void check(DataRow params, DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (CoreUtils.bitIsSet(checkType, 0x200L) && dataRow != null && dataRow.exists("storeloc_type") && 3 == dataRow.getInt("storeloc_type")) {
            // 判断对应库位的类型为[拣配区]
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "storeloc_code", "storeloc_type"));
        }

        if (CoreUtils.bitIsSet(checkType, 0x400L) && dataRow != null && dataRow.exists("is_swh_loc") && "y".equals(dataRow.getString("is_swh_loc"))) {
            // 库位不能是电子标签库位
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0201", dataRow.getString("storeloc_code")));
        }

        // Bits 0x400 and 0x4000 demand opposite values of is_swh_loc, so with both set a row
        // carrying is_swh_loc always fails one of them: "y" fails 0x400 and "n" fails 0x4000. The
        // comparison is case-sensitive, so "Y" counts as not an electronic-label location.
        if (CoreUtils.bitIsSet(checkType, 0x4000L) && dataRow != null && dataRow.exists("is_swh_loc") && !"y".equals(dataRow.getString("is_swh_loc"))) {
            // 库位必须是电子标签库位
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1145", dataRow.getString("storeloc_code")));
        }

        if (CoreUtils.bitIsSet(checkType, 0x800L)) {
            checkStoresubCodeEq(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 0x1000L)) {
            checkStorerackCodeEq(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 0x2000L)) {
            checkSwhDmdTypeNotSmartWhse(dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 0x8000L)) {
            checkNotScanSwhStoreloc(params, dataRow);
        }
    }

    /**
     * 电子标签库位对应的电子设备类型不允许扫码时报错
     *
     * @param params  params
     * @param dataRow dataRow
     */
    private void checkNotScanSwhStoreloc(DataRow params, DataRow dataRow) {
        // Only electronic-label locations (is_swh_loc exactly "y") with a device type reached
        // through the device join are tested. BsUtils.allowScanStorelocForSwhDmdType decides from
        // the numeric swh_dmd_type whether scanning is allowed.
        if (dataRow != null && dataRow.existsAndNotEmpty("is_swh_loc") && "y".equals(dataRow.getString("is_swh_loc"))) {
            if (dataRow.existsAndNotEmpty("swh_dmd_code") && !BsUtils.allowScanStorelocForSwhDmdType(dataRow.getInt("swh_dmd_type"))) {
                String swhDmdTypeName = this.columnMapHelper.getColumnValueName("swh_dmd_type", dataRow.getInt("swh_dmd_type"));
                // When params carries a scanned LPN, bs.msg.2181 names it together with the
                // location, the device type code and the translated type name. Otherwise
                // bs.msg.2392 is raised without it.
                if (params.existsAndNotEmpty("scan_lpn")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2181", params.getString("scan_lpn"), dataRow.getString("storeloc_code"), dataRow.getString("swh_dmd_code"), swhDmdTypeName));
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2392", dataRow.getString("storeloc_code"), dataRow.getString("swh_dmd_code"), swhDmdTypeName));
            }
        }
    }

    /**
     * Rejects electronic-label locations whose device type has swh_dmd_type 0. It reuses
     * bs.msg.2392, with the type name translated through columnMapHelper; locations without a
     * linked device type pass.
     */
    private void checkSwhDmdTypeNotSmartWhse(DataRow dataRow) {
        if (dataRow != null && dataRow.existsAndNotEmpty("is_swh_loc") && "y".equals(dataRow.getString("is_swh_loc"))) {
            if (dataRow.existsAndNotEmpty("swh_dmd_code") && 0 == dataRow.getInt("swh_dmd_type")) {
                String swhDmdTypeName = this.columnMapHelper.getColumnValueName("swh_dmd_type", dataRow.getInt("swh_dmd_type"));
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2392", dataRow.getString("storeloc_code"), dataRow.getString("swh_dmd_code"), swhDmdTypeName));
            }
        }
    }

    /**
     * 检查所属库区与当前库位是否匹配
     *
     * @param params  params
     * @param dataRow dataRow
     */
    private void checkStoresubCodeEq(DataRow params, DataRow dataRow) {
        // The expected sub-area code is read from params through checkHelper before the row is
        // examined. Whatever that helper enforces on the parameter therefore applies even when
        // dataRow is null.
        String paramsStoresubCode = checkHelper.checkParamsAndGetValue(params, "storesub_code", 3L, String.class);
        // StringUtils.equals treats two nulls as equal, so a row with a null storesub_code matches
        // only a null parameter. For example, row "A01" against parameter "A02" throws
        // common.column.stat.not.opt naming the location and "A01".
        if (dataRow != null && dataRow.exists("storesub_code") && !StringUtils.equals(dataRow.getString("storesub_code"), paramsStoresubCode)) {
            String storelocCodeName = messageHelper.getColumn("storeloc_code");
            String storesubCodeName = messageHelper.getColumn("storesub_code");
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", storelocCodeName, dataRow.getString("storeloc_code"), storesubCodeName, dataRow.getString("storesub_code")));
        }
    }

    /**
     * 检查所属库架与当前库位是否匹配
     *
     * @param params  params
     * @param dataRow dataRow
     */
    private void checkStorerackCodeEq(DataRow params, DataRow dataRow) {
        // Same pattern as the sub-area check, applied to storerack_code: the parameter is read
        // first, then a row with a different rack code is rejected, and the message shows the
        // row's rack value.
        String paramsStorerackCode = checkHelper.checkParamsAndGetValue(params, "storerack_code", 3L, String.class);
        if (dataRow != null && dataRow.exists("storerack_code") && !StringUtils.equals(dataRow.getString("storerack_code"), paramsStorerackCode)) {
            String storelocCodeName = messageHelper.getColumn("storeloc_code");
            String storesubCodeName = messageHelper.getColumn("storerack_code");
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", storelocCodeName, dataRow.getString("storeloc_code"), storesubCodeName, dataRow.getString("storerack_code")));
        }
    }

}
