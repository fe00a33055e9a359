/*
 * Runs the step-by-step handheld screen flow for issuing materials to a production order by LPN,
 * on top of the inherited LPN issue flow. saveByLpn reads the current and next step from the
 * request, runs the matching check on WmsMnProdShipByLpnService, and then builds the next screen
 * as a PdaHtmlVo that is written into result. Once is_save is "y" on the scan path, the LPN is
 * saved as a whole package or as a sequenced LPN, and the flow returns either to bill selection or
 * to LPN scanning with refreshed material tables. A ClientConfirmException from any step becomes a
 * confirm response instead of a screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByMnProdShipService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Overrides inherited screen-building hooks with production-order steps, columns and clear lists,
 * and supplies its own lock service.
 */
public class WmsPdaMnProdShipByLpnVoService extends WmsPdaSwhDevByLpnVoService {

    /**
     * Does every business check, query and save for this flow; this class only picks the step and
     * builds the screens.
     */
    @Autowired
    private WmsMnProdShipByLpnService wmsMnProdShipByLpnService;

    /**
     * Handed to the parent through getWmsLockLpnRecThreadInterface, so inherited locking uses the
     * production-ship variant.
     */
    @Autowired
    protected WmsLockLpnRecThreadByMnProdShipService wmsLockLpnRecThreadByMnProdShipService;

    /**
     * 领料主表单据明细
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    @Override
    protected WmsLockLpnRecThreadByMnProdShipService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByMnProdShipService;
    }

    /**
     * Passes the auto-inspect request straight to the service; the end dialogs send org_code,
     * pmn_code, mtrl_code and from_pda with confirm_auto_inspect after they close.
     */
    public void autoInspect(DataRow params) {
        wmsMnProdShipByLpnService.autoInspect(params);
    }


    /**
     * Main entry for every step. Checks run before the next screen is built, so a failing check
     * stops the step before anything is written to result. Removing is_save first means a save can
     * only be triggered by a value set during this call.
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        params.remove("is_save");

        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;

                // 通过生产制令单或制令进行查询
                case "select_bill":
                    // Validates the chosen production order and optional store fields, then shows
                    // its material lines loaded from the given URL.
                    wmsMnProdShipByLpnService.checkStepSelectPmnCode(params);
                    getPdaHtmlVoByStepSelectMtrlTable(params, result, "wms/wmsBillMpManage/pdaMnProdShip/getWmsMnProdShipMtrlDt");
                    break;

                // 选择领料主表单据明细(01.选择领料主表单据明细)
                case "select_mtrl_table":
                    // show_recommend_table only displays recommendations; any other next step
                    // checks the chosen material line and moves to LPN scanning.
                    if ("show_recommend_table".equals(nextStep)) {
                        getPdaHtmlVoByStepShowRecommendTable(params, result, "wms/wmsBillMpManage/pdaMnProdShip/getRecommendDt");
                    } else {
                        wmsMnProdShipByLpnService.checkStepSelectMtrlTable(params);
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;

                case "scan_lpn":
                    // On a blind-scan match the flow sets next_step to scan_lpn and calls
                    // saveByLpn again with the same params and result, so the selected LPN is
                    // handled like a normal scan without rescanning. The nested call clears
                    // is_save again, and its return value is dropped because result is filled in
                    // place.
                    if ("scan_lpn_blind".equals(nextStep)) {
                        // 03.2.盲扫（需要盲扫校验lpn条码、当盲扫出来的lpn等于选择的lpn时，回车携带参数为lpn进saveByLpn）
                        wmsMnProdShipByLpnService.checkStepScanLpnBlind(params);
                        // 04.当盲扫出来的lpn等于选择的lpn时，回车携带参数为lpn进saveByLpn，不需要重新扫描lpn
                        wmsMnProdShipByLpnService.checkBlindEqualsSelectRow(params);
                        // 当校验成功后，param参数中会多一个blind_sel_row，赋值为是“y”
                        if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
                            // 调用saveByLpn方法
                            params.setString("next_step", "scan_lpn");
                            // 04.当盲扫出来的lpn等于选择的lpn时，回车携带参数为lpn进saveByLpn，不需要重新扫描lpn
                            saveByLpn(params, result);
                        } else {
                            // No match with the selected row, so the screen continues from the
                            // blind scan instead of saving.
                            getPdaHtmlVoByStepScanLpnBlindNext(params, result);
                        }
                    } else if ("scan_lpn".equals(nextStep)) {
                        // 03.输入任意lpn
                        wmsMnProdShipByLpnService.checkStepScanLpn(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    } else {
                        // Any other next step on the scan step goes to the inherited common
                        // handling.
                        saveCommonByLpn(params, result);
                    }
                    break;

                // A submitted split quantity is checked with the same scan check, then the same
                // decision chain picks the next screen or saves.
                case "scan_split_out_qty":
                    wmsMnProdShipByLpnService.checkStepScanLpn(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;

                case "scan_new_lpn":
                    // A new-LPN submit can arrive with a stock row already chosen; that path is
                    // checked as a stock selection, and any other path as a fresh scan.
                    if (params.existsAndNotEmpty("select_lpn_id")) {
                        wmsMnProdShipByLpnService.checkStepSelectLpnStockTable(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    } else {
                        wmsMnProdShipByLpnService.checkStepScanLpn(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    }
                    break;

                // Both the stock-table pick and the quantity entry for that pick use the same
                // check, because the quantity belongs to the chosen stock row.
                case "select_lpn_stock_table":
                case "scan_select_out_qty":
                    wmsMnProdShipByLpnService.checkStepSelectLpnStockTable(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;

                case "select_lpn_mp_out_way":
                    wmsMnProdShipByLpnService.checkStepSelectLpnMpOutWay(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;

                // Steps with no case here, such as end or print steps, go to the inherited common
                // handling.
                default:
                    saveCommonByLpn(params, result);
                    break;
            }
            // The builders write into result, so the same object is returned.
            return result;
        } catch (ClientConfirmException e) {
            // A check that needs the user's confirmation ends the step here; the confirm response
            // is built from the current params and result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }

    }

    /**
     * Picks the next screen from flags in params, in a fixed order: save, choose stock LPN,
     * quantity, out way, split quantity, new LPN code. If no branch matches, result is left as it
     * was.
     */
    private void getPdaHtmlVoByStepScanLpnNext(DataRow params, DataRow result) {
        // Save runs before any screen is built, so an exception from it leaves no success or print
        // screen. The print screen is added after the end screen, and device error messages after
        // that.
        if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {
            this.saveByLpnEnd(params);
            // 成功界面
            this.getPdaHtmlVoByEnd(params, result);
            // 打印界面
            getPdaHtmlVoByEndForPrint(params, result);
            showSwhDevErrorMsg(params, result);
        } else {
            // Example: scan_lpn_type 2, is_all_seq_lpn "n" and no select_lpn_id opens the stock
            // table. After a row is picked, a null select_out_qty asks for a quantity, then an
            // empty lpn_mp_out_way asks for the out way.
            if (2 == params.getInt("scan_lpn_type")
                    && "n".equals(params.getString("is_all_seq_lpn"))
                    && params.notExistsOrIsEmpty("select_lpn_id")) {
                // 03.1.选择lpn条码
                getPdaHtmlVoByStepSelectLpnStockTable(params, result, "wms/wmsBillMpManage/pdaMnProdShip/getWmsMnBsLpnStockDt");
                return;
            } else if (params.existsAndNotEmpty("select_lpn_id")) {
                if (params.notExistsOrIsNull("select_out_qty")) {
                    // 04.4.输入数量
                    getPdaHtmlVoByStepScanSelectOutQty(params, result);
                    return;
                } else if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                    // 05.选择出方式
                    getPdaHtmlVoByStepSelectLpnOutWay(params, result);
                    return;
                }
            }
            // Split quantity is asked once; after split_out_qty is set, the split branch no longer
            // matches.
            if (params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag"))
                    && params.notExistsOrIsNull("split_out_qty")) {
                // 04.1.扫描是否需要拆分
                getPdaHtmlVoByStepScanSplitOutQty(params, result);
            } else if (params.existsAndNotEmpty("is_input_new_lpn_qrcode") && "y".equals(params.getString("is_input_new_lpn_qrcode"))
                    && params.notExistsOrIsNull("new_lpn_qrcode")) {
                // 04.1.扫描新lpn条码
                getPdaHtmlVoByStepScanNewLpn(params, result);
            }
        }
    }

    /**
     * Whole-package LPNs use their own save. Sequenced LPNs are checked first unless the current
     * step is scan_lpn, then saved, then the inherited store and light shutdown runs; the shutdown
     * step runs only on this path.
     */
    private void saveByLpnEnd(DataRow params) {
        // 如果是整包lpn出就走整包lpn的保存方法
        if (wmsMnProdShipByLpnService.isAllSeqLpn(params)) {
            wmsMnProdShipByLpnService.saveByLpnForPackLpn(params);
        } else {
            if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                wmsMnProdShipByLpnService.checkBeforeSaveForSeqLpn(params);
            }
            wmsMnProdShipByLpnService.saveByLpnForSeqLpn(params);
            saveByLpnForSwhAndLightOff(params);
        }
    }

    /**
     * Chooses the end screen by whether the save left any failed lines in not_success_row. An
     * empty row means all lines were issued, and the flow goes back to bill selection; otherwise
     * it goes back to LPN scanning.
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // 是否生产领料全部成功
        boolean isMnMpSuccess = false;

        // 没有报错信息
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        if (notSuccessRow.isEmpty()) {
            isMnMpSuccess = true;
        }

        // 领料完成，回到开始步骤
        if (isMnMpSuccess) {
            this.getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
        } else {
            // The queries run on a copy, so setting show_all does not change the caller's params.
            // The table is loaded once without and once with finished lines, and both are sent so
            // the cached table can follow the checkbox.
            DataRow queryParams = DataRowImpl.create();
            queryParams.addAll(params);
            queryParams.setString("show_all", "n");
            DataTable unShowAllDataTable = wmsMnProdShipByLpnService.getWmsMnProdShipMtrlDtTable(queryParams);
            queryParams.setString("show_all", "y");
            DataTable showAllDataTable = wmsMnProdShipByLpnService.getWmsMnProdShipMtrlDtTable(queryParams);
            // 回到扫描lpn步骤
            this.getPdaHtmlVoByEndToStepScanLpn(params, result, unShowAllDataTable, showAllDataTable);
        }
    }

    /**
     * Success dialog that jumps back to select_bill and clears the order and store fields for the
     * next bill.
     */
    @Override
    protected void getPdaHtmlVoByEndToStepSelectPmnCode(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(getMnMpSuccessMsg(params))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("pmn_code", "store_code", "storesub_code");
        // 需要确认自动检验时，附带确认参数
        if (params.exists("need_confirm_auto_inspect")) {
            confirmAutoInspect(params, dialogComponent);
        }
        vo.setDialogComponent(dialogComponent);
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Partial-success dialog that jumps back to scan_lpn, clears only lpn_qrcode, and keeps the
     * chosen order.
     */
    @Override
    protected void getPdaHtmlVoByEndToStepScanLpn(DataRow params, DataRow result, DataTable unShowAllDataTable, DataTable showAllDataTable) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("lpn_qrcode");
        // Replaces the cached material table on the client with the freshly queried rows, so
        // issued quantities update without reselecting the bill.
        setUpdateCacheComponent(params, WMS_MN_MTRL_DT_TABLE, true, vo, unShowAllDataTable, showAllDataTable);

        // 需要确认自动检验时，附带确认参数
        if (params.exists("need_confirm_auto_inspect")) {
            confirmAutoInspect(params, dialogComponent);
        }
        vo.setDialogComponent(dialogComponent);
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Attaches the data the confirm_auto_inspect action needs after the dialog closes. mtrl_code
     * comes from final_mtrl_code in params.
     */
    private void confirmAutoInspect(DataRow params, DialogComponent dialogComponent) {
        Params tempData = new Params();
        tempData.setString("org_code", params.getString("org_code"));
        tempData.setString("pmn_code", params.getString("pmn_code"));
        tempData.setString("mtrl_code", params.getString("final_mtrl_code"));
        tempData.setString("from_pda", "y");
        // 弹窗后触发自动检验确认
        dialogComponent.setAfterDialogFn("confirm_auto_inspect");
        dialogComponent.setTempData(tempData);
    }

    /**
     * First screen: organization (with the user's default), production order, optional store and
     * sub-store, route, and a scan box that fires on enter and is cleared after use.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code"))
                        .setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code"))
                        .setName("store_code").setSelectorCode("bs_mn_store_code").setRequire("n").setDesc(messageHelper.get("wms.msg.0470")))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("storesub_code"))
                        .setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
                        .setName("ob_rute").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y").addParams("storeloc_code", messageHelper.getColumn("storeloc_code")))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0466"))
                        .setName("scan_lpn_find_pmn_code").setRequire("n").setTrigger("enter").setFocus("y"))
                .addClearComponent("scan_lpn_find_pmn_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        String nextStep = "select_mtrl_table";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Every step gets the same common buttons from setButtonComponent.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Material-line screen with a show_all checkbox that reloads the table on click, including
     * finished lines when checked.
     */
    @Override
    protected void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result, String tableUrl) {
        // 展示已领完成物料Form组件
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                .setScanForm("n")
                .addComponent(new CheckBoxComponentHandler().build().setLabel("")
                        .setName("show_all").setTrigger("click").setRequire("n").addParams("y", messageHelper.get("common.ui.pda.showsuccessmtrl")));

        // 领料主表单据明细Table组件
        TableComponent roMtrlDtTable = new TableComponentHandler().build().setName(WMS_MN_MTRL_DT_TABLE).setLabel(messageHelper.get("wms.msg.0469")).setUrl(tableUrl);
        roMtrlDtTable.addColModel("so_code", "n", null, null);
        roMtrlDtTable.addColModel("mtrl_code", "n", null, null);
        roMtrlDtTable.addColModel("main_code", "y", null, null);
        roMtrlDtTable.addColModel("mn_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_mn_qty"));
        roMtrlDtTable.addColModel("out_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_out_qty"));
        roMtrlDtTable.addColModel("sub_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_sub_qty"));
        roMtrlDtTable.addColModel("over_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_over_qty"));
        roMtrlDtTable.addColModel("storeloc_code", "n", null, null);
        roMtrlDtTable.addColModel("rma_code", "n", null, null);
        roMtrlDtTable.addColModel("mtrl_name", "n", null, null);
        roMtrlDtTable.addColModel("mtrl_desc", "n", null, null);
        roMtrlDtTable.addColModel("sku_code", "y", null, null);
        roMtrlDtTable.addColModel("lotno", "y", null, null);

        // Lets the inherited table hook adjust the material table before it is added to the
        // screen.
        wmsGetMtrlMpTableComponentApi(params, roMtrlDtTable);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mtrl_table";
        // If the client submits with this next step, saveByLpn takes the select_mtrl_table case,
        // and since it is not show_recommend_table, it checks the line and moves to LPN scanning.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_mn_out_way", "select_bill");
        vo.setFormComponent(formComponent);
        vo.addTableComponent(roMtrlDtTable);

        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 按钮显示
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // Every step, scan_lpn included, falls to the same common buttons.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "scan_lpn":
            default:
                setMpCommonButtonComponent(vo, params);
                break;
        }
    }

    /**
     * Looks up the production order from a scanned LPN via the service.
     */
    public DataRow scanLpnFindMn(DataRow params) {
        return wmsMnProdShipByLpnService.scanLpnFindMn(params);
    }

    /**
     * Data source for the material table, reached through the URL set in the select_bill case.
     */
    public DataRow getWmsMnProdShipMtrlDt(DataRow params) {
        return wmsMnProdShipByLpnService.getWmsMnProdShipMtrlDt(params);
    }

    /**
     * The three columns that together identify a material line in this flow.
     */
    @Override
    protected String[] getCompareKey() {
        return new String[]{"mtrl_code", "main_code", "rma_code"};
    }

    /**
     * Stock-LPN selection screen. With setNullTableNotToNext set to y, an empty result blocks
     * moving on and shows the message built from params.
     */
    @Override
    protected void getPdaHtmlVoByStepSelectLpnStockTable(DataRow params, DataRow result, String tableUrl) {
        TableComponent roMtrlDtTable = new TableComponentHandler().build().setName("bs_lpn_stock_table")
                .addColModel("lpn_id", "y", null, null)
                .addColModel("store_code", "n", null, null)
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("rma_code", "n", null, null)
                .addColModel("lpn_qty", "n", null, null)
                .addColModel("lotno", "n", null, null)
                .addColModel("sku_code", "n", null, null)
                .addColModel("sku_name", "n", null, null)
                .addColModel("fifo_date", "n", null, null)
                .setNullTableNotToNext("y")
                .setNullDataMessage(getPdaHtmlVoByStepSelectLpnStockTableForErrorMsg(params))
                .setUrl(tableUrl);
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_lpn_stock_table";
        // The next step is scan_select_out_qty, which saveByLpn checks as a stock-table selection
        // before asking for the quantity.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_select_out_qty", "select_mtrl_table");
        vo.addTableComponent(roMtrlDtTable);
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
