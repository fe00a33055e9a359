/*
 * Bad-material return by LPN with no bill. It sets opt_src_type 21 before the parent's QR-code
 * scan check, reports table source 38, and passes LPN and quantity checks to
 * wmsBackLpnCommonService.
 */
package com.renvevex.ims.common.service.wms.badbackmanage;

import com.renvevex.ims.fa.core.dao.util.DataRow;

public class WmsBadBackMtrlNoBillByLpnService extends BaseWmsBadBackMtrlService {
    @Override
    public void checkScanLpnQrCode(DataRow params) {
        params.setInt("opt_src_type", 21);
        super.checkScanLpnQrCode(params);
    }

    @Override
    protected int getMtrlMpTableSrc() {
        return 38;
    }

    @Override
    public void checkByLpnId(DataRow params) {
        wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(params);
    }

    @Override
    public void checkInputBackQty(DataRow params) {
        wmsBackLpnCommonService.checkStepScanBackQty(params);
    }

}
