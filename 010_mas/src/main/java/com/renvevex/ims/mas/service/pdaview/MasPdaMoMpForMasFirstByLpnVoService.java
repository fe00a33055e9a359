/*
 * Binds the shared FirstVo PDA flow to the by-LPN service, giving the base class the injected
 * MasMoMpForMasFirstByLpnService, the pdaMoMpForMasFirst endpoint paths and the split-model flag.
 * It also exposes the service's getMpMnMtrlDtTableForThird query to the base class.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasFirstByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaMoMpForMasFirstByLpnVoService extends BaseMasPdaMoMpForMasFirstVoService {

    @Autowired
    private MasMoMpForMasFirstByLpnService masMoMpForMasFirstByLpnService;

    @Override
    protected MasMoMpForMasFirstByLpnService getBaseWmsMpService() {
        return masMoMpForMasFirstByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasFirst/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasFirst/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasFirst/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "mas/masMoMpManage/pdaMoMpForMasFirst/getMpInfos";
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }

    @Override
    protected DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        return getBaseWmsMpService().getMpMnMtrlDtTableForThird(params);
    }
}
