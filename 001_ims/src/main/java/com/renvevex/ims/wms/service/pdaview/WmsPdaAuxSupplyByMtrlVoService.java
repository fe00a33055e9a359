/*
 * Builds the PDA page data for aux supply orders worked by material code, on top of
 * BaseWmsPdaAuxSupplyByMtrlVoService. Its overrides give the base class the supply-by-material
 * service, the supply lock-thread service and pdaAuxSupply ByMtrl endpoint paths. They also build
 * the pages shown when a scan finishes and when the detail table empties. Each page method fills a
 * fresh PdaHtmlVo and converts it into ret.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByAuxSupplyService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 补料（MTRL）PDA界面显示
 *
 */
public class WmsPdaAuxSupplyByMtrlVoService extends BaseWmsPdaAuxSupplyByMtrlVoService {

    /**
     * Returned to the base class through getBaseWmsMpService.
     */
    @Autowired
    private WmsAuxSupplyByMtrlService wmsAuxSupplyByMtrlService;

    @Autowired
    private WmsLockLpnRecThreadByAuxSupplyService wmsLockLpnRecThreadByAuxSupplyService;

    @Override
    protected WmsAuxSupplyByMtrlService getBaseWmsMpService() {
        return wmsAuxSupplyByMtrlService;
    }

    @Override
    protected WmsLockLpnRecThreadByAuxSupplyService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByAuxSupplyService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // pdaAuxSupply paths with a ByMtrl suffix, matching the receive-by-material pattern.
        return "/wms/wmsMoMpManage/pdaAuxSupply/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaAuxSupply/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaAuxSupply/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaAuxSupply/getMpInfosByMtrl";
    }


    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow ret) {
        PdaHtmlVo vo = new PdaHtmlVo();


        DialogComponent dialogComponent = new DialogComponentHandler().build();
        //结束时的页面显示
        String currStepName = "scan_code";
        // Completed case: return to select_bill, show wms.msg.1270 with the order code and clear
        // wms_aux_code.
        if (5 == params.getInt("final_aux_stat")) {//已完成
            currStepName = "select_bill";
            vo.addStep(currStepName, currStepName, "select_mtrl_table", currStepName);
            dialogComponent.setMessage(messageHelper.getAsFormat("wms.msg.1270", params.getString("wms_aux_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currStepName)
                    .addClearComponent("wms_aux_code");
        } else {
            // Otherwise the steps stay around scan_code and only scan_code is cleared, so more
            // materials can be scanned on the same order.
            vo.addStep("select_mtrl_table", currStepName, currStepName, "select_mtrl_table");
            dialogComponent.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currStepName)
                    .addClearComponent("scan_code");

            // When the remaining unaudited quantity is 0 or below, a skip-after-delete component
            // keyed on mtrl_code is set on select_mtrl_table; at 3 it is not.
            if (NumberUtils.lessEqual(params.getNumeric("final_audit_uncmp_qty"), BigDecimal.ZERO)) {
                vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                        .setTableStepName("select_mtrl_table")
                        .addPrimaryKeys("mtrl_code")
                );
            }
        }

        vo.setDialogComponent(dialogComponent);
        // History info appears on the end page only.
        setHistoryInfoComponent(params, vo);
        // Placed after all vo setup, since it builds ret from vo with currStepName as the active
        // step.
        PdaUtils.convertToStepVueJsonObj(ret, vo, currStepName, params);
    }


    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow ret) {
        PdaHtmlVo vo = new PdaHtmlVo();


        //明细表清空时的页面显示
        String currStepName = "select_bill";
        // Always returns to select_bill regardless of status and adds no history info.
        vo.addStep(currStepName, currStepName, "select_mtrl_table", currStepName);
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.getAsFormat("wms.msg.1270", params.getString("wms_aux_code")))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currStepName)
                .addClearComponent("wms_aux_code", "store_code");

        vo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(ret, vo, currStepName, params);
    }
}
