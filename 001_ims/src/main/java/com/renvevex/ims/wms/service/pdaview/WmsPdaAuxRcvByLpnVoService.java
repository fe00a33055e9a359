/*
 * Builds the PDA page data for working an aux order by LPN scan, on top of
 * BaseWmsPdaAuxRcvByLpnVoService. Its overrides give the base class the LPN receive service, the
 * lock-thread service and four endpoint paths, and they build the pages shown when a scan finishes
 * and when the detail table empties. Each page method fills a fresh PdaHtmlVo with steps and a
 * dialog, then converts it into ret for the front end. The class also adds an optional scan-LPN
 * lookup box and a lookup method that hands straight off to the service.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByAuxRcvService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 接料领料（LPN）PDA界面显示
 *
 */
public class WmsPdaAuxRcvByLpnVoService extends BaseWmsPdaAuxRcvByLpnVoService {

    /**
     * Used by both getBaseWmsMpService and scanLpnFindAux, so the base class and the lookup work
     * through the same service reference.
     */
    @Autowired
    private WmsAuxRcvByLpnService wmsAuxRcvByLpnService;

    @Autowired
    private WmsLockLpnRecThreadByAuxRcvService wmsLockLpnRecThreadByAuxRcvService;


    @Override
    protected WmsAuxRcvByLpnService getBaseWmsMpService() {
        return wmsAuxRcvByLpnService;
    }

    @Override
    protected WmsLockLpnRecThreadByAuxRcvService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByAuxRcvService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // All four paths sit under pdaAuxRcv; the by-material receive service uses the same paths
        // with a ByMtrl suffix.
        return "/wms/wmsMoMpManage/pdaAuxRcv/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaAuxRcv/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaAuxRcv/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaAuxRcv/getMpInfos";
    }


    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow ret) {
        PdaHtmlVo vo = new PdaHtmlVo();


        DialogComponent dialogComponent = new DialogComponentHandler().build();
        //结束时的页面显示
        String currStepName = "scan_lpn";
        // Completed case: the page returns to select_bill and shows wms.msg.1270 formatted with
        // the order code. It clears wms_aux_code so the next order can be entered.
        if (5 == params.getInt("final_aux_stat")) {//已完成
            currStepName = "select_bill";
            vo.addStep(currStepName, currStepName, "select_mtrl_table", currStepName);
            dialogComponent.setMessage(messageHelper.getAsFormat("wms.msg.1270", params.getString("wms_aux_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currStepName)
                    .addClearComponent("wms_aux_code");
        } else {
            // For any status other than 5 the steps stay around scan_lpn and only lpn_qrcode is
            // cleared, so the operator keeps the current order and scans the next LPN.
            vo.addStep("select_mtrl_table", currStepName, currStepName, "select_mtrl_table");
            dialogComponent.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currStepName)
                    .addClearComponent("lpn_qrcode");

            // A remaining unaudited quantity of 0 or -1 attaches a skip-after-delete component
            // keyed on mtrl_code to the select_mtrl_table step; 2 does not.
            if (NumberUtils.lessEqual(params.getNumeric("final_audit_uncmp_qty"), BigDecimal.ZERO)) {
                vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                        .setTableStepName("select_mtrl_table")
                        .addPrimaryKeys("mtrl_code")
                );
            }
        }

        vo.setDialogComponent(dialogComponent);
        // History info is added only on the end page; the table-clear page leaves it out.
        setHistoryInfoComponent(params, vo);
        // Runs last, once steps, dialog and history are on vo, and writes the page into ret for
        // currStepName.
        PdaUtils.convertToStepVueJsonObj(ret, vo, currStepName, params);
    }


    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow ret) {
        PdaHtmlVo vo = new PdaHtmlVo();


        //明细表清空时的页面显示
        String currStepName = "select_bill";
        // Same return-to-select_bill page as the completed branch of getPdaHtmlVoByEnd, but built
        // without checking the status and without history info.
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
        // The box is optional (require n), submits on Enter and takes focus. Its name is also
        // registered for clearing on the form.
        formComponent.addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0768"))
                .setName("scan_lpn_find_wms_aux_code")
                .setRequire("n").setTrigger("enter").setFocus("y")
        ).addClearComponent("scan_lpn_find_wms_aux_code");
    }


    /**
     * 通过LPN查找当前的领（接）料信息
     */
    public DataRow scanLpnFindAux(DataRow pm) {
        // Passes pm through and returns whatever row the service gives back.
        return wmsAuxRcvByLpnService.scanLpnFindAux(pm);
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        // Fixed true here and in the supply-by-LPN service; the by-material services leave this
        // hook to their base classes.
        return true;
    }
}
