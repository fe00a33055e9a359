/*
 * Runs a PDA stocktake replay by material lot as a chain of screens: pick a stocktake bill, pick a
 * material row, scan a location or a material code, choose an LPN stock record, enter the counted
 * quantity and save. tsReplayByMtrlLot reads the current step from params and runs that step's
 * checks through wmsTsReplayByMtrlLotService and the inherited wmsTsReplayByLpnService. It then
 * fills a PdaStepModel with the last, current, next and return steps and writes the next screen
 * into result. The same params DataRow carries values such as mtrl_code, lpn_id and
 * ts_code_is_over from the checks to the screen builders, so each step relies on what earlier
 * calls put there. The overrides give the inherited base class its URLs, material queries and
 * end-of-save screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsReplayByMtrlLotService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({"unchecked", "rawtypes"})
public class WmsPdaTsReplayByMtrlLotVoService extends WmsPdaTsInitByMtrlLotVoService {

    // Does the checks and the save that are specific to material-lot replay; the LPN-based service
    // used next to it is declared in a superclass.
    @Autowired
    private WmsTsReplayByMtrlLotService wmsTsReplayByMtrlLotService;

    // Dispatches on the current step, and each case builds the screen for the following step. A
    // current step that matches no case builds nothing, and result is returned after the cache
    // clear.
    public DataRow tsReplayByMtrlLot(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        PdaStepModel stepModel = new PdaStepModel();
        stepModel.setLastStep(currentStep);
        // Defaults the return step to the material row screen; start and select_bill override it
        // with select_bill.
        stepModel.setReturnStep("select_ts_mtrl_row");
        try {
            switch (currentStep) {
                case "scan_storeloc_code":
                    // With a location scanned, the location is checked and the flow jumps straight
                    // to choosing a record; with it empty, the material-code scan screen is shown
                    // instead.
                    if (params.existsAndNotEmpty("scan_storeloc_code")) {
                        wmsTsReplayByMtrlLotService.checkStorelocCode(params);
                        stepModel.setCurrentStep("choose_ts_record");
                        stepModel.setNextStep("input_qty");
                        getPdaHtmlVoByShowTsMtrlLpnStockTable(params, result);
                    } else {
                        stepModel.setCurrentStep("scan_mtrl_code");
                        stepModel.setNextStep("choose_ts_record");
                        getPdaHtmlVoByStepScanMtrlCode(stepModel, params, result);
                    }
                    break;
                case "scan_mtrl_code":
                    // The flag goes into params before checkMtrlCode receives them;
                    // select_ts_mtrl_row sets the same flag.
                    params.setString("is_check_user_mtrl_power_by_ts", "y");

                    wmsTsReplayByMtrlLotService.checkMtrlCode(params);
                    stepModel.setCurrentStep("choose_ts_record");
                    stepModel.setNextStep("input_qty");
                    getPdaHtmlVoByShowTsMtrlLpnStockTable(params, result);
                    break;
                case "choose_ts_record":
                    DataTable tsMtrlStockTable = params.getObject("ts_mtrl_lpn_stock_table", DataTable.class);
                    // Only the first row of the chosen table is used, and its lpn_id is copied
                    // into params for the record check.
                    params.setString("lpn_id", tsMtrlStockTable.get(0).getString("lpn_id"));
                    wmsTsReplayByMtrlLotService.checkChooseTsMtrlLpnStockRecord(params);

                    //检查是否盘点完成
                    params.setObject("mg_types", Arrays.asList(2, 3));
                    // mg_types is placed in params just before this check; getPdaHtmlVoByStepEnd
                    // later reads ts_code_is_over from params.
                    wmsTsReplayByLpnService.checkTsCodeIsOver(params);

                    // The last step follows the path the user took, location scan or material
                    // scan, so going back returns to the screen they came from.
                    if (params.existsAndNotEmpty("scan_storeloc_code")) {
                        stepModel.setLastStep("scan_storeloc_code");
                    } else {
                        stepModel.setLastStep("scan_mtrl_code");
                    }
                    stepModel.setCurrentStep("input_qty");
                    stepModel.setNextStep("scan_storeloc_code");
                    getPdaHtmlVoByStepInputQty(stepModel, params, result);
                    break;
                case "input_qty":
                    // The chosen record is checked again before the quantity check and the save. A
                    // check that throws stops the save, because the calls run in this order.
                    wmsTsReplayByMtrlLotService.checkChooseTsMtrlLpnStockRecord(params);
                    wmsTsReplayByMtrlLotService.checkTsQty(params);
                    wmsTsReplayByMtrlLotService.saveTsReplayByMtrlLot(params);
                    //检查是否盘点完成
                    params.setObject("mg_types", Arrays.asList(2, 3));
                    wmsTsReplayByLpnService.checkTsCodeIsOver(params);
                    // After a successful save, the result screen either returns to the location
                    // scan or ends the bill.
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                case "start":
                    stepModel.setCurrentStep("select_bill");
                    stepModel.setNextStep("select_ts_mtrl_row");
                    stepModel.setReturnStep("select_bill");
                    getPdaHtmlVoByStartStep(stepModel, params, result);
                    break;
                case "select_bill":
                    // ts_way is set to 2 before the bill check reads params.
                    params.setInt("ts_way", 2);
                    wmsTsReplayByLpnService.checkTsCode(params);
                    stepModel.setCurrentStep("select_ts_mtrl_row");
                    stepModel.setNextStep("scan_lpn");
                    stepModel.setReturnStep("select_bill");
                    getPdaHtmlVoByShowTsMtrlTable(stepModel, params, result);
                    break;
                case "select_ts_mtrl_row":
                    params.setString("is_check_user_mtrl_power_by_ts", "y");

                    // When a material row is selected, its first row supplies mtrl_code and
                    // store_code for the count totals. Otherwise the material and count fields are
                    // nulled so stale values from an earlier material are not shown.
                    if (params.existsAndNotEmpty("ts_mtrl_data_table")) {
                        DataTable tsMtrlTable = params.getObject("ts_mtrl_data_table", DataTable.class);
                        params.setString("mtrl_code", tsMtrlTable.get(0).getString("mtrl_code"));
                        params.setString("store_code", tsMtrlTable.get(0).getString("store_code"));
                        wmsTsReplayByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
                    } else {
                        //如果未找到需盘点的物料，则将这几个字段设置为null
                        params.setNull("mtrl_code", "mtrl_name", "mtrl_desc",  "storeloc_codes", "already_ts_total_count", "not_ts_total_count");
                    }
                    stepModel.setCurrentStep("scan_storeloc_code");
                    stepModel.setNextStep("scan_mtrl_code");
                    getPdaHtmlVoByStepScanStorelocCode(stepModel, params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // A confirm exception from any check turns into a confirm view and returns at once, so
            // the step cache is not cleared on that path.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        // The step cache is cleared only after a step completes normally.
        clearParamsCacheByStep(result);
        return result;
    }

    @Override
    public DataRow queryTsMtrlByMtrlLot(DataRow params) {
        return wmsTsReplayByMtrlLotService.queryTsMtrlLpnStockTable(params);
    }

    @Override
    protected String getTsMtrlTableUrl() {
        // URL that the base class gives to the material table screen.
        return "/wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrl";
    }

    @Override
    protected String getTsMtrlTableNullDataMsg(DataRow params) {
        // Message shown when the bill has no material rows, formatted with the current ts_code.
        return messageHelper.getAsFormat("wms.msg.1175", params.getString("ts_code"));
    }

    /**
     * Builds the PDA view that shows the material LPN stock table for choosing a stocktake record.
     */
    private void getPdaHtmlVoByShowTsMtrlLpnStockTable(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        // The form wraps the stock table that the user picks a record from.
        formComponent.setBaseData("form", "", "selectMtrlForm");

        //物料stock
        TableComponent tsMtrlTableComponent = new TableComponentHandler().build();
        // The table name must match the ts_mtrl_lpn_stock_table key that the choose_ts_record step
        // reads from params.
        tsMtrlTableComponent.setBaseData("table", messageHelper.get("wms.msg.0258"), "ts_mtrl_lpn_stock_table");
        tsMtrlTableComponent.addColModel("org_code", "y", null, null);
        tsMtrlTableComponent.addColModel("lpn_id", "y", null, null);
        tsMtrlTableComponent.addColModel("ts_lpn_stat", "n", "ts_lpn_stat", null);
        tsMtrlTableComponent.addColModel("mtrl_code", "n", null, null);
        tsMtrlTableComponent.addColModel("lpn_qty", "n", null, null);
        tsMtrlTableComponent.addColModel("store_code", "n", null, null);
        tsMtrlTableComponent.addColModel("storerack_code", "n", null, null);
        tsMtrlTableComponent.addColModel("storeloc_code", "n", null, null);
        tsMtrlTableComponent.addColModel("lotno", "n", null, null);
        tsMtrlTableComponent.addColModel("sku_code", "n", null, null);
        tsMtrlTableComponent.addColModel("mtrl_name", "n", null, null);
        tsMtrlTableComponent.addColModel("mtrl_desc", "n", null, null);
        tsMtrlTableComponent.setUrl("/wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrlByMtrlLot");

        PdaHtmlVo vo = new PdaHtmlVo();
        // Mirrors the last-step choice made in choose_ts_record: the material scan, unless a
        // location was scanned.
        String lastStep = "scan_mtrl_code";
        if (params.existsAndNotEmpty("scan_storeloc_code")) {
            lastStep = "scan_storeloc_code";
        }
        String currentStep = "choose_ts_record";
        // The steps match the model the caller set up: next is input_qty and return is the
        // material row screen.
        vo.addStep(lastStep, currentStep, "input_qty", "select_ts_mtrl_row");
        vo.setFormComponent(formComponent);
        vo.addTableComponent(tsMtrlTableComponent);
        vo.addShowButtonComponent("lastButton", "cacheConfirmButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        String historyMtrlCode = params.getString("mtrl_code");
        // A non-empty history_mtrl_code takes priority. For example, with mtrl_code A and
        // history_mtrl_code B, the summary shows and looks up B.
        if (params.existsAndNotEmpty("history_mtrl_code")) {
            historyMtrlCode = params.getString("history_mtrl_code");
        }
        DataRow drHistoryMtrl = DataRowImpl.create().
                setString("org_code", params.getString("org_code")).
                setString("mtrl_code", historyMtrlCode);
        // Loads the bs_mtrl row for the chosen code so the summary can show the material name and
        // description.
        drHistoryMtrl = checkHelper.checkData("bs_mtrl", drHistoryMtrl, 1L);
        InfoComponent historyInfoComponent = new InfosComponentHandler().
                build().
                setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).
                setName("historyInfo").
                addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code").
                addInfo(messageHelper.get("column.storeloc_code"), DataRowUtils.getStringOrOldDef(params, "storeloc_code", ""), "storeloc_code").
                addInfo(messageHelper.get("column.mtrl_code"), historyMtrlCode, "mtrl_code").
                addInfo(messageHelper.get("wms.msg.0241"), params.getString("ts_qty"), "ts_qty").
                addInfo(messageHelper.get("column.lotno"), params.getString("lotno"), "lotno").
                addInfo(messageHelper.getColumn("mtrl_name"), drHistoryMtrl.getString("mtrl_name"), "mtrl_name").
                addInfo(messageHelper.getColumn("mtrl_desc"), drHistoryMtrl.getString("mtrl_desc"), "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(historyInfoComponent);
        String currentStep = "scan_storeloc_code";
        // Only the exact value "y" counts as finished; "Y" or any other value takes the else
        // branch.
        boolean isTsOver = params.existsAndNotEmpty("ts_code_is_over") && "y".equals(params.getString("ts_code_is_over"));
        if (isTsOver) {
            // A finished bill sends the user to select_bill. It clears the ts_code, ts_name and
            // store_code components, and the tip closes after 2000 as set in setCloseTime.
            currentStep = "select_bill";
            vo.addStep(currentStep, currentStep, "select_ts_mtrl_row", currentStep);
            vo.setDialogComponent(new ScanTipComponentHandler().
                    build().
                    setTag("scanTip").
                    setMessage(messageHelper.getAsFormat("wms.msg.0262", params.getString("ts_code"))).
                    setAfterToolBtnFn("skipToStep").
                    setSkipToStep(currentStep).
                    addClearComponent("ts_code", "ts_name", "store_code").
                    setCloseTime(2000));
        } else {
            // When the bill is unfinished, the flow stays on scan_storeloc_code and clears only
            // the scanned location, so the bill and material stay in place for the next count.
            vo.addStep(PdaUtils.getCurrentStep(params), "input_qty", "scan_storeloc_code", "select_ts_mtrl_row");
            vo.setDialogComponent(new ScanTipComponentHandler().
                    build().
                    setTag("scanTip").
                    setMessage(messageHelper.get("common.ui.pda.operatesuccess")).
                    setAfterToolBtnFn("skipToStep").
                    setSkipToStep(currentStep).
                    addClearComponent("scan_storeloc_code").
                    setCloseTime(2000));

            //根据最后一次库位盘点的盘点单更新盘点物料确认表的“待盘总匹数”和“已盘总匹数”信息
            updateSelectTsMtrlRow(vo, params);
        }
        // currentStep is either select_bill or scan_storeloc_code, as chosen above.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected void getTsInfo(DataRow params) {
        wmsTsReplayByLpnService.checkTsCode(params);

        if (params.existsAndNotEmpty("ts_mtrl_data_table")) {
            DataTable selectDsTsMtrl = params.getObject("ts_mtrl_data_table", DataTable.class);
            Params selectDrTsMtrl = new Params(selectDsTsMtrl.get(0));
            params.setObject("select_ts_mtrl_row", selectDrTsMtrl);
            params.setString("mtrl_code", selectDrTsMtrl.getString("mtrl_code"));
            params.setString("store_code", selectDrTsMtrl.getString("store_code"));

            wmsTsReplayByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
        } else {
            //如果未找到需盘点的物料，则将这几个字段设置为null
            params.setNull("mtrl_code", "mtrl_name", "mtrl_desc", "store_code", "storeloc_codes", "already_ts_total_count", "not_ts_total_count");
        }
    }

    @Override
    protected String getTsInfoUrl() {
        // URL that the base class uses to refresh the stocktake info.
        return "wms/wmsTakeStockManage/pdaTsReplay/refreshTsInfo";
    }

    @Override
    protected void getTsTotalCountByTsCodeWithStoreMtrl(DataRow params) {
        // Passes the totals lookup to the LPN-based service; params must already hold mtrl_code
        // and store_code.
        wmsTsReplayByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
    }

    @Override
    protected DataTable getTsMtrlTable(DataRow params) {
        // Runs the LPN service's replay material query and returns only its ts_mtrl_data_table
        // entry.
        DataRow result = wmsTsReplayByLpnService.queryTsReplayMtrlTable(params);
        return result.getObject("ts_mtrl_data_table", DataTable.class);
    }
}
