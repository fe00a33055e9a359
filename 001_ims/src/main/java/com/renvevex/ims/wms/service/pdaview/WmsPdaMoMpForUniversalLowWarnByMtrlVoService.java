/*
 * Binds the UniversalLowWarn picking screens in by-material mode to their service and to ByMtrl
 * endpoints under pdaMoMpForUniversalLowWarn. It also returns "y" for the store requirement,
 * compares types 2 and 3, and uses the by-material buttons. These three settings are the same as
 * in the UniversalDiff and UniversalFirst by-material variants.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalLowWarnByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <b>功能描述：</b><br />
 * WmsPdaMoMpForUniversalLowWarnByMtrlVoService，MP管理-通用领料-缺料预警-按物料。<br />
 */
public class WmsPdaMoMpForUniversalLowWarnByMtrlVoService extends BaseWmsPdaMoMpForUniversalLowWarnVoService {
    @Autowired
    private WmsMoMpForUniversalLowWarnByMtrlService wmsMoMpForUniversalLowWarnByMtrlService;

    @Override
    protected WmsMoMpForUniversalLowWarnByMtrlService getBaseWmsMpService() {
        return wmsMoMpForUniversalLowWarnByMtrlService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForUniversalLowWarn/getMpInfosByMtrl";
    }


    @Override
    protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
        // Returns "y" as the store-requirement flag, the same value as the other by-material
        // variants.
        return "y";
    }

    @Override
    protected List<Integer> getCompareMgType() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; to
        // change the compared types, edit this array.
        return Arrays.asList(new Integer[]{2, 3});
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        // Replaces the default button step with the by-material one from the base class.
        setButtonComponentAfterByMtrl(vo, params);
    }

}
