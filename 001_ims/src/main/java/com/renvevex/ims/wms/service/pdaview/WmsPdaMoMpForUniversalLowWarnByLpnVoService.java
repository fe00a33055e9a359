/*
 * Binds the UniversalLowWarn picking screens in by-LPN mode to their service and to four endpoints
 * under pdaMoMpForUniversalLowWarn, and turns on the sequential LPN split model. All screen flow
 * stays in the base class.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalLowWarnByLpnService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <b>功能描述：</b><br />
 * WmsPdaMoMpForUniversalLowWarnByLpnVoService，MP管理-通用领料-缺料预警-按托。<br />
 */
public class WmsPdaMoMpForUniversalLowWarnByLpnVoService extends BaseWmsPdaMoMpForUniversalLowWarnVoService {
    @Autowired
    private WmsMoMpForUniversalLowWarnByLpnService wmsMoMpForUniversalLowWarnByLpnService;

    @Override
    protected WmsMoMpForUniversalLowWarnByLpnService getBaseWmsMpService() {
        return wmsMoMpForUniversalLowWarnByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpInfos";
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        // Returns true like the other by-LPN variants; the by-material UniversalLowWarn variant
        // does not override it.
        return true;
    }
}
