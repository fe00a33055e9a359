/*
 * Builds the PDA page data for aux supply orders worked by LPN scan, on top of
 * BaseWmsPdaAuxSupplyByLpnVoService. Its overrides give the base class the supply-by-LPN service,
 * the supply lock-thread service and pdaAuxSupply endpoint paths, and they build the pages shown
 * when a scan finishes and when the detail table empties. Each page method fills a fresh PdaHtmlVo
 * with steps and a dialog and converts it into ret for the front end. The class also adds an
 * optional box for finding the order by LPN, with a lookup method that hands straight off to the
 * service.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByAuxSupplyService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 补料（LPN）PDA界面显示
 *
 */
public class WmsPdaAuxSupplyByLpnVoService extends BaseWmsPdaAuxSupplyByLpnVoService {

    /**
     * Serves as the base class's service and also handles scanLpnFindAux, so both go through this
     * one reference.
     */
    @Autowired
    private WmsAuxSupplyByLpnService wmsAuxSupplyByLpnService;

    @Autowired
    private WmsLockLpnRecThreadByAuxSupplyService wmsLockLpnRecThreadByAuxSupplyService;

    @Override
    protected WmsAuxSupplyByLpnService getBaseWmsMpService() {
        return wmsAuxSupplyByLpnService;
    }

    @Override
    protected WmsLockLpnRecThreadByAuxSupplyService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByAuxSupplyService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // These four paths mirror the receive-by-LPN ones, but under pdaAuxSupply.
        return "/wms/wmsMoMpManage/pdaAuxSupply/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaAuxSupply/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaAuxSupply/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaAuxSupply/getMpInfos";
    }


    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow ret) {
        PdaHtmlVo vo = new PdaHtmlVo();


        DialogComponent dialogComponent = new DialogComponentHandler().build();
        //结束时的页面显示
        String currStepName = "scan_lpn";
        // Completed case: back to select_bill with wms.msg.1270 formatted with the order code.
        // wms_aux_code is cleared so a new supply order can be entered.
        if (5 == params.getInt("final_aux_stat")) {//已完成
            currStepName = "select_bill";
            vo.addStep(currStepName, currStepName, "select_mtrl_table", currStepName);
            dialogComponent.setMessage(messageHelper.getAsFormat("wms.msg.1270", params.getString("wms_aux_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currStepName)
                    .addClearComponent("wms_aux_code");
        } else {
            // Not completed: the page stays on scan_lpn and only lpn_qrcode is cleared, keeping
            // the order selected for the next LPN.
            vo.addStep("select_mtrl_table", currStepName, currStepName, "select_mtrl_table");
            dialogComponent.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currStepName)
                    .addClearComponent("lpn_qrcode");

            // A remaining unaudited quantity of 0 or below (say -2) sets a skip-after-delete
            // component keyed on mtrl_code on the select_mtrl_table step; 1 or more leaves it
            // unset.
            if (NumberUtils.lessEqual(params.getNumeric("final_audit_uncmp_qty"), BigDecimal.ZERO)) {
                vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                        .setTableStepName("select_mtrl_table")
                        .addPrimaryKeys("mtrl_code")
                );
            }
        }

        vo.setDialogComponent(dialogComponent);
        // Added on the end page only; the table-clear page has no history info.
        setHistoryInfoComponent(params, vo);
        // Converts the finished vo into ret with currStepName as the active step, so it has to
        // stay after all vo setup.
        PdaUtils.convertToStepVueJsonObj(ret, vo, currStepName, params);
    }


    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow ret) {
        PdaHtmlVo vo = new PdaHtmlVo();


        //明细表清空时的页面显示
        String currStepName = "select_bill";
        // Always sends the operator back to select_bill, whatever the status, with the same dialog
        // as the completed branch and no history info.
        vo.addStep(currStepName, currStepName, "select_mtrl_table", currStepName);
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.getAsFormat("wms.msg.1270", params.getString("wms_aux_code")))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currStepName)
                .addClearComponent("wms_aux_code");


        vo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(ret, vo, currStepName, params);
    }

    /**
     * 添加扫描LPN查找单号的输入框
     */
    @Override
    protected void addFindMnCodeComponent(FormComponent formComponent) {
        // The field is optional (require n), submits on Enter and takes focus. The same name is
        // registered for clearing on the form.
        formComponent.addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0768"))
                .setName("scan_lpn_find_wms_aux_code")
                .setRequire("n").setTrigger("enter").setFocus("y")
        ).addClearComponent("scan_lpn_find_wms_aux_code");
    }

    /**
     * 通过LPN查找当前的补料信息
     */
    public DataRow scanLpnFindAux(DataRow pm) {
        // Hands pm to the supply-by-LPN service and returns its row directly.
        return wmsAuxSupplyByLpnService.scanLpnFindAux(pm);
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        // Returns true as the receive-by-LPN service does; neither by-material service overrides
        // this hook.
        return true;
    }
}
