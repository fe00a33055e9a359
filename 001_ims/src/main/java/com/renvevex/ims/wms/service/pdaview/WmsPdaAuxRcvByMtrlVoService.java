/*
 * Builds the PDA page data for working an aux order by material code, on top of
 * BaseWmsPdaAuxRcvByMtrlVoService. Its overrides give the base class the by-material receive
 * service, the lock-thread service and ByMtrl endpoint paths. They also build the pages shown when
 * a scan finishes and when the detail table empties. Each page method fills a fresh PdaHtmlVo with
 * steps and a dialog, then converts it into ret.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByAuxRcvService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 接料领料（MTRL）PDA界面显示
 *
 */
public class WmsPdaAuxRcvByMtrlVoService extends BaseWmsPdaAuxRcvByMtrlVoService {

    /**
     * Returned to the base class as its service through getBaseWmsMpService.
     */
    @Autowired
    private WmsAuxRcvByMtrlService wmsAuxRcvByMtrlService;

    @Autowired
    private WmsLockLpnRecThreadByAuxRcvService wmsLockLpnRecThreadByAuxRcvService;

    @Override
    protected WmsAuxRcvByMtrlService getBaseWmsMpService() {
        return wmsAuxRcvByMtrlService;
    }

    @Override
    protected WmsLockLpnRecThreadByAuxRcvService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByAuxRcvService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // Same endpoints as the LPN receive service with a ByMtrl suffix, so the two flows are
        // served by separate handlers.
        return "/wms/wmsMoMpManage/pdaAuxRcv/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaAuxRcv/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaAuxRcv/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaAuxRcv/getMpInfosByMtrl";
    }


    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow ret) {
        PdaHtmlVo vo = new PdaHtmlVo();


        DialogComponent dialogComponent = new DialogComponentHandler().build();
        //结束时的页面显示
        String currStepName = "scan_code";
        // Completed case: the page goes back to select_bill with wms.msg.1270 formatted with the
        // order code, and wms_aux_code is cleared for the next order.
        if (5 == params.getInt("final_aux_stat")) {//已完成
            currStepName = "select_bill";
            vo.addStep(currStepName, currStepName, "select_mtrl_table", currStepName);
            dialogComponent.setMessage(messageHelper.getAsFormat("wms.msg.1270", params.getString("wms_aux_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currStepName)
                    .addClearComponent("wms_aux_code");
        } else {
            // Any other status keeps the steps around scan_code and clears only scan_code, so the
            // operator can scan the next material on the same order.
            vo.addStep("select_mtrl_table", currStepName, currStepName, "select_mtrl_table");
            dialogComponent.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currStepName)
                    .addClearComponent("scan_code");

            // Example: with a remaining unaudited quantity of 0, a skip-after-delete component
            // keyed on mtrl_code is set on select_mtrl_table; with 5 left it is not.
            if (NumberUtils.lessEqual(params.getNumeric("final_audit_uncmp_qty"), BigDecimal.ZERO)) {
                vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                        .setTableStepName("select_mtrl_table")
                        .addPrimaryKeys("mtrl_code")
                );
            }
        }

        vo.setDialogComponent(dialogComponent);
        // Only the end page carries history info.
        setHistoryInfoComponent(params, vo);
        // Must come after every change to vo, because it turns vo into the step page written into
        // ret.
        PdaUtils.convertToStepVueJsonObj(ret, vo, currStepName, params);
    }


    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow ret) {
        PdaHtmlVo vo = new PdaHtmlVo();


        //明细表清空时的页面显示
        String currStepName = "select_bill";
        // Unlike the end page, this always returns to select_bill whatever the status, and it adds
        // no history info.
        vo.addStep(currStepName, currStepName, "select_mtrl_table", currStepName);
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.getAsFormat("wms.msg.1270", params.getString("wms_aux_code")))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currStepName)
                .addClearComponent("wms_aux_code");

        vo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(ret, vo, currStepName, params);
    }
}
