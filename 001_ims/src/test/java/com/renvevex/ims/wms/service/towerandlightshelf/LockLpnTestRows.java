/*
 * Builds the recommended-LPN rows shared by the lock-LPN allocation tests; each call returns a new
 * row.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.math.BigDecimal;

/**
 * 锁定 LPN 分配测试共用的推荐 LPN 行
 */
final class LockLpnTestRows {

    /**
     * The private constructor keeps this holder of static helpers from being created.
     */
    private LockLpnTestRows() {
    }

    /** 数量 5、库位 LOC1、在立库 T1 的推荐 LPN */
    static DataRow lpnRow(final String lpnId) {
        // lpn and lpn_id hold the same value. sku_code and lotno are empty, the same as in the
        // tests' material rows.
        return DataRowImpl.create().setString("lpn_id", lpnId).setString("lpn", lpnId).setNumeric("lpn_qty", BigDecimal.valueOf(5))
                .setString("storeloc_code", "LOC1").setString("sku_code", "").setString("lotno", "")
                .setString("swh_dev_code", "T1").setInt("swh_dmd_type", 0);
    }
}
