/*
 * Adapts the shared FirstVo PDA flow to material-based operation with the by-Mtrl service and
 * ByMtrl endpoints. Beyond the paths, it sets the store-require flag to "y", limits compare types
 * to 2 and 3, uses the by-Mtrl button layout and forwards getMpMnMtrlDtTableForThird to the
 * service.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasFirstByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaMoMpForMasFirstByMtrlVoService extends BaseMasPdaMoMpForMasFirstVoService {

    @Autowired
    private MasMoMpForMasFirstByMtrlService masMoMpForMasFirstByMtrlService;

    @Override
    protected MasMoMpForMasFirstByMtrlService getBaseWmsMpService() {
        return masMoMpForMasFirstByMtrlService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasFirst/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasFirst/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasFirst/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "mas/masMoMpManage/pdaMoMpForMasFirst/getMpInfosByMtrl";
    }

    @Override
    protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
        return "y";
    }

    @Override
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(2, 3);
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        setButtonComponentAfterByMtrl(vo, params);
    }

    @Override
    protected DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        return getBaseWmsMpService().getMpMnMtrlDtTableForThird(params);
    }
}
