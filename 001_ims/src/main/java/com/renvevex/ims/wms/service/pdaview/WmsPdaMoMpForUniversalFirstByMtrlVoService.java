/*
 * Binds the UniversalFirst picking screens in by-material mode. It uses the same endpoint prefix
 * as the by-LPN variant with ByMtrl suffixes, sends the third material-detail table to the
 * service, returns "y" for the store requirement, compares types 2 and 3, and uses the by-material
 * buttons. Unlike the by-LPN variant, it leaves the sequential LPN split model at its base value.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaMoMpForUniversalFirstByMtrlVoService extends BaseWmsPdaMoMpForUniversalFirstVoService {
    @Autowired
    private WmsMoMpForUniversalFirstByMtrlService wmsMoMpForUniversalFirstByMtrlService;

    @Override
    protected WmsMoMpForUniversalFirstByMtrlService getBaseWmsMpService() {
        return wmsMoMpForUniversalFirstByMtrlService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getMpInfosByMtrl";
    }

    @Override
    protected DataTable getMpMnMtrlDtTableForThird(DataRow params) {
        // Delegates unchanged to the injected by-material service, so any filtering of params
        // happens there.
        return getBaseWmsMpService().getMpMnMtrlDtTableForThird(params);
    }

    @Override
    protected String getPdaHtmlVoByStartStepBeforeForStoreRequire(){
        return "y";
    }

    @Override
    protected List<Integer> getCompareMgType() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(new Integer[]{2, 3});
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        // Replaces the default button step with the by-material one.
        setButtonComponentAfterByMtrl(vo, params);
    }
}
