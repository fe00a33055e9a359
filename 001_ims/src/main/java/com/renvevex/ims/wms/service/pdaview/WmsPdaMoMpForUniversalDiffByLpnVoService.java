/*
 * Wires the UniversalDiff picking screens in by-LPN mode to their own service and to four
 * endpoints under pdaMoMpForUniversalDiff, leaving all screen flow to the base class.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalDiffByLpnService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <b>功能描述：</b><br />
 * WmsPdaMoMpForUniversalDiffByLpnVoService，MP管理-通用领料-差异替代-按托。<br />
 */
public class WmsPdaMoMpForUniversalDiffByLpnVoService extends BaseWmsPdaMoMpForUniversalDiffVoService {
    @Autowired
    private WmsMoMpForUniversalDiffByLpnService wmsMoMpForUniversalDiffByLpnService;

    @Override
    protected WmsMoMpForUniversalDiffByLpnService getBaseWmsMpService() {
        return wmsMoMpForUniversalDiffByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // These paths have no ByMtrl suffix; the by-material sibling uses the same prefix and
        // differs only by that suffix.
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpInfos";
    }

    /**
     * Returns true, which turns on the sequential LPN split model; the by-material UniversalDiff
     * variant does not override this.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }

}
