/*
 * Drives the PDA screens for production material picking summarised by material, one request per
 * step. saveByMtrl dispatches on the current step and calls the by-material picking service to
 * check or save. It then renders the next page into result, and turns a ClientConfirmException
 * into a confirmation page. The steps are the start form, bill selection, the material table, code
 * scan, the LPN stock table, and out quantity. The flow ends in a save that returns to bill
 * selection or to the material list still open.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevByLpnService;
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
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByMnProdService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产领料，按物料汇总
 *
 */
public class WmsPdaMnProdByMtrlVoService extends WmsPdaSwhDevByMtrlVoService {

    /**
     * Performs the checks, the save and the table queries for this flow. It also serves as the
     * parent's base service.
     */
    @Autowired
    private WmsMnProdByMtrlService wmsMnProdByMtrlService;
    @Autowired
    //领用锁定LPN,处理线程
    protected WmsLockLpnRecThreadByMnProdService wmsLockLpnRecThreadByMnProdService;

    /**
     * Hands the parent class the production-picking lock-LPN thread service through its
     * overridable hook.
     */
    @Override
    protected WmsLockLpnRecThreadByMnProdService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByMnProdService;
    }

    /**
     * Returns the by-material service where the parent expects its LPN-based service type, so the
     * inherited steps run against it.
     */
    @Override
    protected WmsSwhDevByLpnService getBaseService() {
        return wmsMnProdByMtrlService;
    }

    /**
     * Entry point for every step of this flow. Both params and result are changed in place, and
     * result is returned.
     */
    public DataRow saveByMtrl(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        params.remove("is_save");
        try {
            switch (currentStep) {
                case "start":
                    //开始页面
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill"://选择单据[下一步]
                    wmsMnProdByMtrlService.checkStepSelectPmnCode(params);//检查选择单据
                    getPdaHtmlVoByStepSelectMtrlTable(params, result, "wms/wmsBillMpManage/pdaMnProd/getWmsMnProdMtrlDtByMtrl");
                    break;
                case "select_mtrl_table"://选中物料，点击【扫LPN条码】
                    // The recommend table is a side view: it returns at once, before the selected
                    // material is checked.
                    if ("show_recommend_table".equals(nextStep)) {
                        //选中物料，点击【推荐LPN表单】
                        getPdaHtmlVoByStepShowRecommendTable(params, result, "wms/wmsBillMpManage/pdaMnProd/getRecommendDt");
                        return result;
                    }
                    wmsMnProdByMtrlService.checkStepSelectMtrlTable(params);//检查步骤 选择物料
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;
                case "scan_code"://跳转到扫码步骤
                    // From the scan page, only a request for the stock table is validated and
                    // shown. Any other next step is treated as a save.
                    if ("select_lpn_stock_table".equals(nextStep)) {
                        wmsMnProdByMtrlService.checkStepScanCode(params);//校验
                        getPdaHtmlVoByStepSelectLpnStockTable(params, result, "wms/wmsBillMpManage/pdaMnProd/getWmsMnBsLpnStockDtByMtrl");
                        break;
                    }
                    //执行保存
                    saveCommonByMtrl(params, result);
                    break;
                // Once an LPN stock row is validated, the only page that follows is the
                // out-quantity entry.
                case "select_lpn_stock_table":
                    wmsMnProdByMtrlService.checkStepSelectLpnStockTable(params);//校验
                    getPdaHtmlVoByStepScanSelectOutQty(params, result);
                    break;
                // Final step: it checks, saves by material, and then picks the end page. A failed
                // check throws before the save runs.
                case "scan_select_out_qty":
                    wmsMnProdByMtrlService.checkForBefore(params);//验证-保存
                    wmsMnProdByMtrlService.saveByMtrl(params);//保存-按物料
                    getPdaHtmlVoByEnd(params, result);
                    break;
                // Steps not listed above, including unknown ones, fall through to the common save.
                default:
                    saveCommonByMtrl(params, result);//执行保存
            }
            return result;
        } catch (ClientConfirmException ex) {
            return PdaUtils.convertToConfirmVoDefault(ex, params, result);
        }
    }

    /**
     * Chooses the page after a save from not_success_row in params. An empty row means the bill is
     * fully issued, and a null value would throw at isEmpty.
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        boolean isMnMpSuccess = false;
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        if (notSuccessRow.isEmpty()) {
            isMnMpSuccess = true;
        }
        if (isMnMpSuccess) {
            getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
        } else {
            //未完全出库,返回选择LPN表格单
            DataRow queryParams = DataRowImpl.create();
            // The queries run on a copy, so the show_all flag never ends up in params.
            queryParams.addAll(params);
            queryParams.setString("show_all", "n");
            DataTable unShowAllDataTable = wmsMnProdByMtrlService.getWmsMnProdMtrlDtTable(queryParams);
            queryParams.setString("show_all", "y");
            DataTable showAllDataTable = wmsMnProdByMtrlService.getWmsMnProdMtrlDtTable(queryParams);
            // The two lists, with show_all n and y, go to the generic end-step page rather than a
            // scan page.
            getPdaHtmlVoByEndToStep(params, result, unShowAllDataTable, showAllDataTable);
        }
    }

    /**
     * Builds the first form with organisation, bill code, store, sub-store and ob_rute. Unlike the
     * LPN flow, store is required here and there is no scan box for looking up bills.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pmn_code"))
                        .setName("pmn_code")
                        .setSelectorCode("wms_mn_pda_lpn"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_mn_store_code")
                        .setRequire("y")
                        .setDesc(messageHelper.get("wms.msg.0470")))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.storesub_code"))
                        .setName("storesub_code")
                        .setSelectorCode("bs_storesub")
                        .setRequire("n")
                        .setDesc(messageHelper.get("wms.msg.0471")))
                .addComponent(new ComboxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("ob_rute"))
                        .setName("ob_rute")
                        .addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
                        .addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
        // The start page is registered as the select_bill step with select_mtrl_table next,
        // matching the first branch of saveByMtrl.
        String currentStep = "select_bill";
        String nextStep = "select_mtrl_table";
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The scan_lpn label falls through to default, so every step gets the common picking buttons.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "scan_lpn":
            default:
                setMpCommonButtonComponent(vo, params);
        }
    }

    /**
     * 查找生产领料物料表单
     *
     * @param params 请求参数
     * @return DataRow 返回响应
     */
    public DataRow getWmsMnProdMtrlDtByMtrl(DataRow params) {
        // mg_type is written into the caller's params before the query, so the value stays set
        // after the call returns.
        params.setInt("mg_type", 3);//物料汇总
        return wmsMnProdByMtrlService.getWmsMnProdMtrlDt(params);
    }

    /**
     * 查找生产领料物料库存表单
     *
     * @param params 请求参数
     * @return DataRow 返回响应
     */
    public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
        return wmsMnProdByMtrlService.getWmsMnBsLpnStockDtByMtrl(params);
    }
}
