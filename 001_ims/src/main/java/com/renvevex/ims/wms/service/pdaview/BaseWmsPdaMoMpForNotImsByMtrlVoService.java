/*
 * A material-keyed variant of the LPN-based preparation screen. The store is mandatory, management
 * types 2 and 3 are compared, the recommend table omits lpn, and buttons come from
 * setButtonComponentAfterByMtrl.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

/**
 * 非系统物控工单配料
 */
public class BaseWmsPdaMoMpForNotImsByMtrlVoService extends BaseWmsPdaMoMpForNotImsByLpnVoService {
    @Override
    protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
        return "y";
    }

    /**
     * 参与比较的管理类型
     */
    @Override
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(2, 3);
    }

    @Override
    protected String[] getRecommendDtTableColumns() {
        return new String[]{"store_code", "mtrl_code", "storeloc_code", "lpn_qty", "lotno", "sku_code", "sku_name", "mtrl_name", "mtrl_desc"};
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        setButtonComponentAfterByMtrl(vo, params);
    }

}
