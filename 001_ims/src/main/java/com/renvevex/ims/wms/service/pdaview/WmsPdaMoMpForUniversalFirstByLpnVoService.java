/*
 * Binds the UniversalFirst picking screens in by-LPN mode to their service and to endpoints under
 * pdaMoMpForUniversalFirst. It also enables the sequential LPN split model and routes the third
 * material-detail table straight to the service.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaMoMpForUniversalFirstByLpnVoService extends BaseWmsPdaMoMpForUniversalFirstVoService {
    @Autowired
    private WmsMoMpForUniversalFirstByLpnService wmsMoMpForUniversalFirstByLpnService;

    @Override
    protected WmsMoMpForUniversalFirstByLpnService getBaseWmsMpService() {
        return wmsMoMpForUniversalFirstByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpInfos";
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        // Set to true as in the other by-LPN variants; the by-material UniversalFirst service does
        // not override it.
        return true;
    }

    @Override
    protected DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        // Passes params unchanged to the service that getBaseWmsMpService returns, which is the
        // injected by-LPN service, so this layer adds no filtering.
        return getBaseWmsMpService().getMpMnMtrlDtTableForThird(params);
    }
}
