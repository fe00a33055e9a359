/*
 * Drives the PDA screens for production material picking by LPN, one request per step. saveByLpn
 * reads the current and next step from the request, runs the matching check on the picking
 * service, and renders the next page into result. A ClientConfirmException thrown inside the step
 * switch becomes a confirmation page instead. The steps run from the start form through bill
 * selection, the material table and the LPN scan. Optional pages follow for stock selection, out
 * quantity, out way, split quantity and new LPN. The flow ends in a save that returns either to
 * bill selection or to the list of material not yet fully issued.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByMnProdService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产领料，按LPN精确
 *
 */
public class WmsPdaMnProdByLpnVoService extends WmsPdaSwhDevByLpnVoService {
    /**
     * Performs the step checks, the LPN saves and the material-table queries that this class calls
     * directly.
     */
    @Autowired
    private WmsMnProdByLpnService wmsMnProdByLpnService;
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
     * Entry point for every step of this flow. Both params and result are changed in place, and
     * result is returned. params carries the form values and the step markers.
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        // Clears any is_save flag sent with the request. The save branch in
        // getPdaHtmlVoByStepScanLpnNext can then run only if a check in this same call sets it
        // again.
        params.remove("is_save");
        try {
            switch (currentStep) {
                case "start":
                    //开始页面
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill"://选择单据[下一步]
                    wmsMnProdByLpnService.checkStepSelectPmnCode(params);//检查选择单据
                    getPdaHtmlVoByStepSelectMtrlTable(params, result, "wms/wmsBillMpManage/pdaMnProd/getWmsMnProdMtrlDt");
                    break;
                case "select_mtrl_table"://选中物料，点击【扫LPN条码】
                    // The recommend table is a side view: it returns at once, before the selected
                    // material is checked.
                    if ("show_recommend_table".equals(nextStep)) {
                        //选中物料，点击【推荐LPN表单】
                        getPdaHtmlVoByStepShowRecommendTable(params, result, "wms/wmsBillMpManage/pdaMnProd/getRecommendDt");
                        return result;
                    }
                    wmsMnProdByLpnService.checkStepSelectMtrlTable(params);//检查步骤 选择物料
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                case "scan_lpn"://跳转到扫码步骤
                    // Blind mode validates the blind scan and then compares it with the selected
                    // material row before anything is saved or shown.
                    if ("scan_lpn_blind".equals(nextStep)) {//启用盲点，显示LPN扫码页面
                        wmsMnProdByLpnService.checkStepScanLpnBlind(params);//扫LPN-盲点验证
                        wmsMnProdByLpnService.checkBlindEqualsSelectRow(params);//检查盲点与选择物料是否一致
                        if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
                            // When blind_sel_row is y, next_step is rewritten to scan_lpn and the
                            // method re-enters itself. The same request then takes the normal scan
                            // branch, with checkStepScanLpn and the scan-next page.
                            params.setString("next_step", "scan_lpn");//下一步，跳转到【扫描条码】步骤
                            saveByLpn(params, result);//执行保存
                            return result;
                        }
                        //不相同，进入【扫码步骤】展示页面
                        getPdaHtmlVoByStepScanLpnBlindNext(params, result);//扫码步骤，启用盲点，下一步
                        return result;
                    } else if ("scan_lpn".equals(nextStep)) {//扫码步骤。
                        wmsMnProdByLpnService.checkStepScanLpn(params);//扫描LPN
                        getPdaHtmlVoByStepScanLpnNext(params, result);//扫码步骤，下一步
                        return result;
                    }
                    //执行保存
                    saveCommonByLpn(params, result);
                    break;
                // Entering a split quantity re-runs the full scan check, so the scanned LPN is
                // validated again together with the new quantity.
                case "scan_split_out_qty":
                    wmsMnProdByLpnService.checkStepScanLpn(params);//扫描LPN
                    getPdaHtmlVoByStepScanLpnNext(params, result);//扫码步骤，下一步
                    break;
                case "scan_new_lpn":
                    // With a row picked from the LPN stock table, the step is validated as a table
                    // selection. Otherwise the typed LPN is validated as a scan.
                    if (params.existsAndNotEmpty("select_lpn_id")) {
                        wmsMnProdByLpnService.checkStepSelectLpnStockTable(params);//选中LPN，进行验证
                        getPdaHtmlVoByStepScanLpnNext(params, result);//扫码步骤，下一步
                    } else {
                        wmsMnProdByLpnService.checkStepScanLpn(params);//扫描LPN
                        getPdaHtmlVoByStepScanLpnNext(params, result);//扫码步骤，下一步
                    }
                    break;
                // Both stock-table selection and out-quantity entry are validated as a table
                // selection before the next page is chosen.
                case "select_lpn_stock_table":
                case "scan_select_out_qty":
                    wmsMnProdByLpnService.checkStepSelectLpnStockTable(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);//扫码步骤，下一步
                    break;
                case "select_lpn_mp_out_way"://选择出库方式
                    wmsMnProdByLpnService.checkStepSelectLpnMpOutWay(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);//扫码步骤，下一步
                    break;
                // Steps not listed above, including unknown ones, fall through to the common save.
                default:
                    saveCommonByLpn(params, result);//执行保存
            }
            return result;
        } catch (ClientConfirmException ex) {
            return PdaUtils.convertToConfirmVoDefault(ex, params, result);
        }
    }

    /**
     * Returns true, which switches on the split-model field that addSeqLpnSplitModelComponent puts
     * on the start form.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }

    /**
     * 扫LPN查找领料单
     *
     * @param params 请求参数
     * @return DataRow 返回响应
     */
    public DataRow scanLpnFindMn(DataRow params) {
        return wmsMnProdByLpnService.scanLpnFindMn(params);
    }

    /**
     * 查找生产领料明细表单
     *
     * @param params 请求参数
     * @return DataRow 返回响应
     */
    public DataRow getWmsMnProdMtrlDt(DataRow params) {
        return wmsMnProdByLpnService.getWmsMnProdMtrlDt(params);
    }

    /**
     * Picks the next page by testing conditions in a fixed order, and stops at the first that
     * holds. The order is save, then stock table, then out quantity, then out way, then split
     * quantity, then new LPN.
     */
    private void getPdaHtmlVoByStepScanLpnNext(DataRow params, DataRow result) {
        // A save ends the flow here. It writes the end page, the print data and any shelf error
        // messages into result.
        if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {//点击保存
            saveByLpnEnd(params);//按LPN结束，进行保存
            getPdaHtmlVoByEnd(params, result);
            getPdaHtmlVoByEndForPrint(params, result);
            showSwhDevErrorMsg(params, result);
            return;
        }
        //选择LPN库位库存,不存在精确LPN才需要进行选择LPN
        if (2 == params.getInt("scan_lpn_type")
                && "n".equals(params.getString("is_all_seq_lpn"))//不存在精确LPN
                && params.notExistsOrIsEmpty("select_lpn_id")) {//LPN选择表单未选择
            // Example: scan_lpn_type 2 with is_all_seq_lpn n and no select_lpn_id shows the stock
            // table. Any other scan type skips straight to the checks below.
            getPdaHtmlVoByStepSelectLpnStockTable(params, result, "wms/wmsBillMpManage/pdaMnProd/getWmsMnBsLpnStockDt");
            return;
        }
        if (params.existsAndNotEmpty("select_lpn_id")) {//存在选中LPN信息
            // The out quantity is asked before the out way. A selected LPN therefore needs both
            // before the split and new-LPN pages can appear.
            if (params.notExistsOrIsNull("select_out_qty")) {//未输入出库数量
                getPdaHtmlVoByStepScanSelectOutQty(params, result);
                return;
            }
            if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {//LPN选择表单未选择出库方式
                getPdaHtmlVoByStepSelectLpnOutWay(params, result);
                return;
            }
        }
        // Example: split_flag y with split_out_qty absent or null shows the split-quantity page.
        // Once a quantity is present, the check passes on to the new-LPN test.
        if (params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag")) && params.notExistsOrIsNull("split_out_qty")) {//是否启用精确LPN拆LPN出入库
            getPdaHtmlVoByStepScanSplitOutQty(params, result);
            return;
        }
        //扫描新LPN
        if (params.existsAndNotEmpty("is_input_new_lpn_qrcode") && "y".equals(params.getString("is_input_new_lpn_qrcode"))
                && params.notExistsOrIsNull("new_lpn_qrcode")) {
            // If none of the conditions hold, the method returns without writing anything to
            // result.
            getPdaHtmlVoByStepScanNewLpn(params, result);
            return;
        }
    }

    /**
     * There are two save paths. Pack-LPN saving runs when isAllSeqLpn holds. Otherwise the
     * exact-LPN save runs, followed by the parent's shelf light-off handling.
     */
    private void saveByLpnEnd(DataRow params) {
        if (wmsMnProdByLpnService.isAllSeqLpn(params)) {
            //存在精确LPN打包LPN
            wmsMnProdByLpnService.saveByLpnForPackLpn(params);//保存-按LPN-精确LPN打包LPN
        } else {
            //扫码步骤保存，不需要进行验证LPN库存库区的库位属性
            if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                wmsMnProdByLpnService.checkBeforeSaveForSeqLpn(params);//验证-保存-按LPN-扫描
            }
            wmsMnProdByLpnService.saveByLpnForSeqLpn(params);//保存-按LPN-精确LPN
            // Runs only on the exact-LPN path, after its save, and never on the pack-LPN path.
            saveByLpnForSwhAndLightOff(params);
        }
    }

    /**
     * Chooses the page after a save from not_success_row, which the save step is expected to put
     * into params. A null value there would throw at the isEmpty call.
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
            // Two lists are built: one with show_all n and one with show_all y. Both are passed to
            // the scan-LPN page.
            DataTable unShowAllDataTable = wmsMnProdByLpnService.getWmsMnProdMtrlDtTable(queryParams);
            queryParams.setString("show_all", "y");
            DataTable showAllDataTable = wmsMnProdByLpnService.getWmsMnProdMtrlDtTable(queryParams);
            getPdaHtmlVoByEndToStepScanLpn(params, result, unShowAllDataTable, showAllDataTable);
        }
    }

    /**
     * Builds the first form. Organisation defaults to the user's default org, and bill code is
     * chosen from a selector. Store and sub-store are optional, and an ob_rute combo box takes
     * material and location. The split-model field and a scan box follow. The scan box triggers on
     * enter, takes focus and is cleared after use.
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
                        .setRequire("n")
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
        // The split-model field is added before the scan box, so it appears above it.
        addSeqLpnSplitModelComponent(formComponent);
        //扫LPN查找领料单
        formComponent.addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0466"))
                .setName("scan_lpn_find_pmn_code")
                .setRequire("n")
                .setTrigger("enter")
                .setFocus("y"))
                .addClearComponent("scan_lpn_find_pmn_code");

        // The start page is registered as the select_bill step with select_mtrl_table as its next
        // step. This is what lets the submitted form reach the select_bill branch of saveByLpn.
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
}
