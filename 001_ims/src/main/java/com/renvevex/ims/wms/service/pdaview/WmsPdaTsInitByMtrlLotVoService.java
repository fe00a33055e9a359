/*
 * Runs a PDA take-stock flow by material and lot as a step machine. tsInitByMtrlLot reads the
 * current step from the request parameters and runs the checks and saves for that step through the
 * take-stock services. It then renders the next screen into result through the getPdaHtmlVo...
 * helpers. The params row carries values between steps: mtrl_code, store_code, lpn_id, mg_types
 * and scan_storeloc_code are set or checked in one step and read in later ones. The expected order
 * is start, select_bill, select_ts_mtrl_row, scan_storeloc_code or scan_mtrl_code,
 * choose_ts_record and input_qty, after which the flow loops back to location scanning.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsInitByMtrlLotService;
import com.renvevex.ims.fa.core.dao.DataTable;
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
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds on the shared take-stock screen base for lot-based counting: it overrides the start form
 * and the end screen, and adds the lot stock table screen.
 */
public class WmsPdaTsInitByMtrlLotVoService extends BaseWmsPdaTsVoService {
    /**
     * Supplies the lot-specific checks, the save and the query behind the lot stock table.
     */
    @Autowired
    private WmsTsInitByMtrlLotService wmsTsInitByMtrlLotService;

    /**
     * 商品盘点功能
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow tsInitByMtrlLot(DataRow params, DataRow result) {
        // Each call handles exactly one step. The model starts with the incoming step as its last
        // step and select_ts_mtrl_row as its return step, and each case overrides what it needs. A
        // step name that matches no case leaves result as it came in.
        String currentStep = PdaUtils.getCurrentStep(params);
        PdaStepModel stepModel = new PdaStepModel();
        stepModel.setLastStep(currentStep);
        stepModel.setReturnStep("select_ts_mtrl_row");
        try {
            switch (currentStep) {
                case "start":
                    // From start the user goes to bill selection, and going back from there stays
                    // on bill selection.
                    stepModel.setCurrentStep("select_bill");
                    stepModel.setNextStep("select_ts_mtrl_row");
                    stepModel.setReturnStep("select_bill");
                    getPdaHtmlVoByStartStep(stepModel, params, result);
                    break;
                case "select_bill": {
                    // 盘点方式=2 按商品批次号
                    params.setInt("ts_way", 2);
                    // The take-stock code is validated with ts_way already set to 2, so the check
                    // runs for lot mode.
                    wmsTsInitByLpnService.checkTsCode(params);
                    stepModel.setCurrentStep("select_ts_mtrl_row");
                    stepModel.setNextStep("scan_lpn");
                    stepModel.setReturnStep("select_bill");
                    getPdaHtmlVoByShowTsMtrlTable(stepModel, params, result);
                    break;
                }
                case "select_ts_mtrl_row": {
                    // This flag asks the following service call to check the user's material
                    // rights for this take-stock.
                    params.setString("is_check_user_mtrl_power_by_ts", "y");
                    // A selected row arrives as a table and only its first row is read, so any
                    // further rows are ignored.
                    if (params.existsAndNotEmpty("ts_mtrl_data_table")) {
                        DataTable tsMtrlTable = params.getObject("ts_mtrl_data_table", DataTable.class);
                        params.setString("mtrl_code", tsMtrlTable.get(0).getString("mtrl_code"));
                        params.setString("store_code", tsMtrlTable.get(0).getString("store_code"));
                        // Counts are fetched for the material and store of that first row.
                        wmsTsInitByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
                    } else {
                        // 否则设置为空，避免上一次设置商品数据
                        params.setNull(
                                "mtrl_code",
                                "mtrl_name",
                                "mtrl_desc",
                                "storeloc_codes",
                                "already_ts_total_count",
                                "not_ts_total_count"
                        );
                    }
                    // Both branches end on the storage location scan, with material scanning as
                    // the next step.
                    stepModel.setCurrentStep("scan_storeloc_code");
                    stepModel.setNextStep("scan_mtrl_code");
                    getPdaHtmlVoByStepScanStorelocCode(stepModel, params, result);
                    break;
                }
                case "scan_storeloc_code":
                    // A scanned location is checked and the lot stock table is shown at once. An
                    // empty scan means the location was skipped, and the user is sent to the
                    // material code scan instead.
                    if (params.existsAndNotEmpty("scan_storeloc_code")) {
                        wmsTsInitByMtrlLotService.checkStorelocCode(params);
                        stepModel.setCurrentStep("choose_ts_record");
                        stepModel.setNextStep("input_qty");
                        getPdaHtmlVoByShowTsMtrlLpnStockTable(params, result);
                    } else {
                        stepModel.setCurrentStep("scan_mtrl_code");
                        stepModel.setNextStep("choose_ts_record");
                        getPdaHtmlVoByStepScanMtrlCode(stepModel, params, result);
                    }
                    break;
                case "scan_mtrl_code": {
                    // The material check runs with the same rights flag as row selection.
                    params.setString("is_check_user_mtrl_power_by_ts", "y");
                    wmsTsInitByMtrlLotService.checkMtrlCode(params);
                    stepModel.setCurrentStep("choose_ts_record");
                    stepModel.setNextStep("input_qty");
                    getPdaHtmlVoByShowTsMtrlLpnStockTable(params, result);
                    break;
                }
                case "choose_ts_record": {
                    // The stock table holds the record the user picked, and its first row supplies
                    // the lpn_id for the record check.
                    DataTable tsMtrlStockTable = params.getObject("ts_mtrl_lpn_stock_table", DataTable.class);
                    params.setString("lpn_id", tsMtrlStockTable.get(0).getString("lpn_id"));
                    wmsTsInitByMtrlLotService.checkChooseTsMtrlLpnStockRecord(params);
                    // 需要重新获取未盘点总数
                    params.setObject("mg_types", Arrays.asList(2, 3));
                    // The recount runs with mg_types set to the list 2, 3.
                    wmsTsInitByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
                    // Back from the quantity screen returns to whichever scan the user came
                    // through. This matches the back step chosen in
                    // getPdaHtmlVoByShowTsMtrlLpnStockTable.
                    if (params.existsAndNotEmpty("scan_storeloc_code")) {
                        stepModel.setLastStep("scan_storeloc_code");
                    } else {
                        stepModel.setLastStep("scan_mtrl_code");
                    }
                    stepModel.setCurrentStep("input_qty");
                    // After a quantity is entered, the flow loops to the next location scan.
                    stepModel.setNextStep("scan_storeloc_code");
                    getPdaHtmlVoByStepInputQty(stepModel, params, result);
                    break;
                }
                case "input_qty": {
                    // The chosen record is checked again and the quantity is checked next. The
                    // count is saved only if both checks pass, because an exception from either
                    // one stops the step before the save.
                    wmsTsInitByMtrlLotService.checkChooseTsMtrlLpnStockRecord(params);
                    wmsTsInitByMtrlLotService.checkTsQty(params);
                    wmsTsInitByMtrlLotService.saveTsInitByMtrlLot(params);
                    params.setObject("mg_types", Arrays.asList(2, 3));
                    // After the save, the next material is fetched with mg_types 2 and 3, and the
                    // end screen then reads params as these calls left them.
                    wmsTsInitByLpnService.getNextMtrlByEnd(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                }
            }
        } catch (ClientConfirmException e) {
            // A check that needs the user's confirmation returns a confirm screen instead, and the
            // cache clearing below is skipped for that path.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        // Reached only after a step finishes normally.
        clearParamsCacheByStep(result);
        return result;
    }

    @Override
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        // Builds the bill selection form with four fields: organisation, take-stock code, the
        // code's name shown as text, and store. The organisation defaults to the user's default
        // selectable organisation. The three selectors are required and take string values.
        formComponent.setLabel("")
                .setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.ts_code"))
                        .setName("ts_code")
                        .setDefaultValue("")
                        .setSelectorCode("wms_ts_hd_pda")
                        .setRequire("y")
                        .setValueType("s")
                )
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.ts_name"))
                        .setName("ts_name")
                        .setHide("n")
                        .setRequire("n")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setDefaultValue("")
                        .setSelectorCode("bs_store")
                        .setRequire("y")
                        .setValueType("s")
                );
    }

    /**
     * Builds the screen that lists the lot stock records the user picks from. Its rows are loaded
     * from the URL set below, whose last segment matches queryTsMtrlByMtrlLot.
     */
    private void getPdaHtmlVoByShowTsMtrlLpnStockTable(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form", "", "selectMtrlForm");
        TableComponent tsMtrlTableComponent = new TableComponentHandler().build();
        tsMtrlTableComponent.setBaseData("table", messageHelper.get("wms.msg.0258"), "ts_mtrl_lpn_stock_table");
        // org_code and lpn_id are the only columns passed "y" as the second argument, and
        // ts_lpn_stat is the only column given a code as the third.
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

        tsMtrlTableComponent.setUrl("/wms/wmsTakeStockManage/pdaTsInit/queryTsMtrlByMtrlLot");

        PdaHtmlVo vo = new PdaHtmlVo();
        // The back step mirrors choose_ts_record: it is scan_storeloc_code when a location was
        // scanned and scan_mtrl_code otherwise. The return step is select_ts_mtrl_row.
        String lastStep = "scan_mtrl_code";
        if (params.existsAndNotEmpty("scan_storeloc_code")) {
            lastStep = "scan_storeloc_code";
        }
        String currentStep = "choose_ts_record";
        vo.addStep(lastStep, currentStep, "input_qty", "select_ts_mtrl_row");
        vo.setFormComponent(formComponent);
        vo.addTableComponent(tsMtrlTableComponent);
        // Only the back and cache-confirm buttons are shown.
        vo.addShowButtonComponent(new String[]{
                "lastButton",
                "cacheConfirmButton"
        });
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Shows the last saved count and routes to the next screen. The material shown is
        // history_mtrl_code when that is set and mtrl_code otherwise.
        String historyMtrlCode = params.getString("mtrl_code");
        if (params.existsAndNotEmpty("history_mtrl_code")) {
            historyMtrlCode = params.getString("history_mtrl_code");
        }
        DataRow drHistoryMtrl = DataRowImpl.create()
                .setString("org_code", params.getString("org_code"))
                .setString("mtrl_code", historyMtrlCode);
        // The key-only row is replaced by the record checked in bs_mtrl, which supplies the
        // material name and description shown below.
        drHistoryMtrl = checkHelper.checkData("bs_mtrl", drHistoryMtrl, 1L);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.storeloc_code"), DataRowUtils.getStringOrOldDef(params, "storeloc_code", ""), "storeloc_code")
                .addInfo(messageHelper.get("column.mtrl_code"), historyMtrlCode, "mtrl_code")
                .addInfo(messageHelper.get("wms.msg.0241"), params.getString("ts_qty"), "ts_qty")
                .addInfo(messageHelper.get("column.lotno"), params.getString("lotno"), "lotno")
                .addInfo(messageHelper.getColumn("mtrl_name"), drHistoryMtrl.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), drHistoryMtrl.getString("mtrl_desc"), "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(historyInfoComponent);
        String currentStep = "scan_storeloc_code";
        // The take-stock counts as finished only when ts_code_is_over is exactly "y". Any other
        // value, or no value at all, keeps counting.
        boolean isTsOver = params.existsAndNotEmpty("ts_code_is_over")
                && "y".equals(params.getString("ts_code_is_over"));
        if (isTsOver) {
            // When finished, the user returns to bill selection and the message shows the
            // take-stock code. Code, name and store are cleared, so a new bill must be chosen, and
            // the dialog's close time is set to 2000.
            currentStep = "select_bill";
            vo.addStep(currentStep, currentStep, "select_ts_mtrl_row", currentStep);
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("wms.msg.0261", new Object[]{params.getString("ts_code")}))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .addClearComponent("ts_code", "ts_name", "store_code")
                    .setCloseTime(2000));
        } else {
            // When not finished, the user goes on to the next location scan with only the scanned
            // location cleared. The selected material row is then refreshed.
            vo.addStep(PdaUtils.getCurrentStep(params), "input_qty", "scan_storeloc_code", "select_ts_mtrl_row");
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .addClearComponent("scan_storeloc_code")
                    .setCloseTime(2000));
            updateSelectTsMtrlRow(vo, params);
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Serves the data for the lot stock table by passing params straight to the lot service and
     * returning its result.
     */
    public DataRow queryTsMtrlByMtrlLot(DataRow params) {
        return wmsTsInitByMtrlLotService.queryTsMtrlLpnStockTable(params);
    }

}
