/*
 * Drives the PDA wizard for processing a bad-goods bill by scanning materials instead of LPNs.
 * saveByMtrl dispatches on the reported step, checks it through WmsMnBadByMtrlService, and renders
 * the next screen into result. The flow runs from bill to material table, code scan, LPN stock row
 * and then out quantity, where the check and the save happen in the same request and
 * getPdaHtmlVoByEnd chooses the next screen. getBaseService hands the same service to the parent
 * class, and the two query methods have names matching the data paths passed to the table screens.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBadByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 不良品扫描商品vo处理
 */
public class WmsPdaMnBadByMtrlVoService extends WmsPdaSwhDevByMtrlVoService {
    @Autowired
    private WmsMnBadByMtrlService wmsMnBadByMtrlService;

    @Override
    protected WmsMnBadByMtrlService getBaseService() {
        return wmsMnBadByMtrlService;
    }

    public DataRow saveByMtrl(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        // Removes is_save on entry, so no incoming is_save value reaches the step handlers.
        params.remove("is_save");
        try {
            switch (currentStep) {
                case "start":
                    //起始步骤
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    wmsMnBadByMtrlService.checkStepSelectPmnCode(params);
                    getPdaHtmlVoByStepSelectMtrlTable(params, result, "wms/wmsBillMpManage/pdaMnBad/getWmsMnBadMtrlDtByMtrl");
                    break;
                case "select_mtrl_table":
                    if ("show_recommend_table".equals(nextStep)) {
                        //显示推荐表
                        getPdaHtmlVoByStepShowRecommendTable(params, result, "wms/wmsBillMpManage/pdaMnBad/getRecommendDt");
                    } else {
                        wmsMnBadByMtrlService.checkStepSelectMtrlTable(params);
                        getPdaHtmlVoByStepScanCode(params, result);
                    }
                    break;
                case "scan_code":
                    // Only a next step of select_lpn_stock_table checks the scanned code and shows
                    // the stock rows. Any other next step goes to saveCommonByMtrl from the parent
                    // class.
                    if ("select_lpn_stock_table".equals(nextStep)) {
                        wmsMnBadByMtrlService.checkStepScanCode(params);
                        getPdaHtmlVoByStepSelectLpnStockTable(params, result, "wms/wmsBillMpManage/pdaMnBad/getWmsMnBsLpnStockDtByMtrl");
                    } else {
                        saveCommonByMtrl(params, result);
                    }
                    break;
                case "select_lpn_stock_table":
                    wmsMnBadByMtrlService.checkStepSelectLpnStockTable(params);
                    getPdaHtmlVoByStepScanSelectOutQty(params, result);
                    break;
                case "scan_select_out_qty":
                    //校验后保存
                    wmsMnBadByMtrlService.checkForBefore(params);
                    wmsMnBadByMtrlService.saveByMtrl(params);
                    getPdaHtmlVoByEnd(params, result);
                    break;
                default:
                    saveCommonByMtrl(params, result);
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 获取保存结束后的页面
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        boolean isMnMpSuccess = false;//完成执行情况
        // An empty not_success_row means every line was processed, so the user goes back to bill
        // selection; otherwise the remaining lines are reloaded.
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        if (notSuccessRow.isEmpty()) {
            //全部执行成功
            isMnMpSuccess = true;
        }

        if (isMnMpSuccess) {
            //没有待处理的数据,跳转到选择单据
            getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
            return;
        }

        //查询剩余待处理明细
        DataRow queryParams = DataRowImpl.create();
        // The copy keeps show_all out of params. The table is fetched with show_all n and with y,
        // and both are passed to getPdaHtmlVoByEndToStep.
        queryParams.addAll(params);
        queryParams.setString("show_all", "n");
        DataTable unShowAllDataTable = wmsMnBadByMtrlService.getWmsMnBadMtrlDtTable(queryParams);//剩余待处理行
        queryParams.setString("show_all", "y");
        DataTable showAllDataTable = wmsMnBadByMtrlService.getWmsMnBadMtrlDtTable(queryParams);//剩余待处理行

        getPdaHtmlVoByEndToStep(params, result, unShowAllDataTable, showAllDataTable);
    }

    /**
     * 起始步骤-选择单据
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Unlike the LPN flow, store_code is required here, and the form has no split-model fields
        // and no scan box.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code")).setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code")).setName("store_code").setSelectorCode("bs_store").setRequire("y").setDesc(messageHelper.get("wms.msg.0470")))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("storesub_code")).setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute")).setName("ob_rute").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y").addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        // With select_mtrl_table as the next step, the following submit arrives at the select_bill
        // case of saveByMtrl.
        String nextStep = "select_mtrl_table";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // scan_lpn falls through to default, so every step gets the common buttons.
        switch (currentStep) {
            case "scan_lpn":
            default:
                setMpCommonButtonComponent(vo, params);
                break;
        }
    }

    /**
     * 按商品查询不良品明细
     */
    public DataRow getWmsMnBadMtrlDtByMtrl(DataRow params) {
        // Sets mg_type to 3 in the caller's own params row, replacing any value the caller sent,
        // before delegating the query.
        params.setInt("mg_type", 3);
        return wmsMnBadByMtrlService.getWmsMnBadMtrlDt(params);
    }

    public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
        return wmsMnBadByMtrlService.getWmsMnBsLpnStockDtByMtrl(params);
    }
}
