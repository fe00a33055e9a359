/*
 * Drives the handheld screen flow for a repeat stock count (a replay) done by whole pack. Each
 * request carries its current step in the params row. `tsReplayByPack` dispatches on that step to
 * run checks and saves in the pack service, then builds the next screen into `result`. Steps it
 * does not handle fall through to `saveBySwhTs`, which covers choosing a material row, the count
 * method, the pick desk, the CTU LPN count and LPN scans. All state between steps travels in
 * `params`, including the selected material row, the LPN stock table and the `ts_code_is_over`
 * flag.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsReplayByPackService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends the LPN-based init flow and overrides its protected hooks (URLs, empty-data message,
 * `getTsInfo`, count lookups) so the shared screen builders use replay sources instead.
 */
public class WmsPdaTsReplayByPackVoService extends WmsPdaTsInitByPackVoService {
    /**
     * Holds the pack-specific checks, the quantity check, the save and the pack table query.
     */
    @Autowired
    private WmsTsReplayByPackService wmsTsReplayByPackService;

    /**
     * Entry point for every handheld request in this flow. It defaults the return step to
     * `select_ts_mtrl_row` unless a case overrides it, and returns either the built screen or a
     * confirm dialog.
     */
    public DataRow tsReplayByPack(DataRow params, DataRow result) {
        // `first_ts` is forced to `n` before any step runs, so every check below sees it whatever
        // the client sent.
        params.setString("first_ts", "n");
        String currentStep = PdaUtils.getCurrentStep(params);
        PdaStepModel stepModel = new PdaStepModel();
        stepModel.setLastStep(currentStep);
        stepModel.setReturnStep("select_ts_mtrl_row");

        try {
            switch (currentStep) {
                case "start":
                    stepModel.setCurrentStep("select_bill");
                    stepModel.setNextStep("select_ts_mtrl_row");
                    stepModel.setReturnStep("select_bill");

                    getPdaHtmlVoByStartStep(stepModel, params, result);
                    break;

                case "select_bill":
                    // `ts_way` is written before `checkTsCode` so that check reads this value
                    // rather than one left over from the client.
                    params.setInt("ts_way", 3);
                    wmsTsReplayByLpnService.checkTsCode(params);
                    stepModel.setCurrentStep("select_ts_mtrl_row");
                    stepModel.setNextStep("scan_lpn");
                    stepModel.setReturnStep("select_bill");

                    getPdaHtmlVoByShowTsMtrlTable(stepModel, params, result);
                    break;

                case "choose_ts_record":
                    // Only row 0 of the submitted `ts_lpn_stock_table` is read. That is the table
                    // built by `getPdaHtmlVoByShowTsMtrlTableByPack`, so the client is expected to
                    // send back the single row it picked.
                    DataTable tsMtrlStockTable = params.getObject("ts_lpn_stock_table", DataTable.class);
                    params.setString("lpn_id", tsMtrlStockTable.get(0).getString("lpn_id"));
                    params.setString("lpn", tsMtrlStockTable.get(0).getString("lpn"));
                    wmsTsReplayByPackService.checkChooseTsMtrlLpnStockRecord(params);
                    // `mg_types` is replaced with the one-element list [1] before the finish
                    // check, discarding any earlier value.
                    params.setObject("mg_types", Collections.singletonList(1));
                    wmsTsReplayByLpnService.checkTsCodeIsOver(params);

                    // `lastStep` is overridden to `scan_lpn`, so going back from quantity entry
                    // returns to the LPN scan rather than to the record table.
                    stepModel.setCurrentStep("input_qty");
                    stepModel.setNextStep("scan_lpn");
                    stepModel.setLastStep("scan_lpn");

                    getPdaHtmlVoByStepInputQty(stepModel, params, result);
                    break;

                case "input_qty":
                    // The record and quantity checks run before the save, so a check that throws
                    // skips the save entirely. The finish check runs after it, so it reflects the
                    // count just stored.
                    stepModel.setLastStep("scan_lpn");
                    wmsTsReplayByPackService.checkChooseTsMtrlLpnStockRecord(params);
                    wmsTsReplayByPackService.checkTsQty(params);
                    wmsTsReplayByPackService.saveTsReplayByPack(params);

                    params.setObject("mg_types", Collections.singletonList(1));
                    wmsTsReplayByLpnService.checkTsCodeIsOver(params);
                    // The end screen reads `ts_code_is_over` from `params` to choose between
                    // returning to bill selection or staying on the LPN scan.
                    getPdaHtmlVoByStepEnd(params, result);
                    break;

                default:
                    // Any other step re-checks the count code and is then dispatched a second
                    // time, on the same step, inside `saveBySwhTs`.
                    wmsTsReplayByLpnService.checkTsCode(params);
                    saveBySwhTs(params, result);
                    break;
            }

        } catch (ClientConfirmException cce) {
            // A confirm request from any check becomes a confirm dialog. This path returns early
            // and skips `clearParamsCacheByStep`.
            return PdaUtils.convertToConfirmVoDefault(cce, params, result);
        }

        // Cache clearing runs only after a step finishes without a confirm exception.
        clearParamsCacheByStep(result);
        return result;
    }

    @Override
    protected void saveBySwhTs(DataRow params, DataRow result) {
        // A missing `swh_ts_way` defaults to 0, which the `select_ts_way` case treats as the LPN
        // scan path.
        int swhTsWay = (params.exists("swh_ts_way") ? params.getInt("swh_ts_way") : 0);
        String currentStep = PdaUtils.getCurrentStep(params);
        PdaStepModel stepModel = new PdaStepModel();
        stepModel.setLastStep(currentStep);
        stepModel.setReturnStep("select_ts_mtrl_row");

        switch (currentStep) {
            case "select_ts_mtrl_row":
                params.setString("is_check_user_mtrl_power_by_ts", "y");
                getTsInfo(params);
                // The number of rows returned here decides whether the method-selection screen is
                // shown at all.
                DataTable dsTsWay = wmsTsInitByLpnService.getTsWay(params);
                // 若只有一种盘点方式，则直接进入盘点方式
                if (dsTsWay.size() == 1) {
                    stepModel.setCurrentStep("scan_lpn");
                    stepModel.setNextStep("choose_ts_record");

                    getPdaHtmlVoByStepScanLpn(stepModel, params, result);
                } else {
                    stepModel.setCurrentStep("select_ts_way");
                    getPdaHtmlVoByStepSelectTsWay(stepModel, params, result);
                }
                break;

            case "select_ts_way":
                getTsInfo(params);
                // Only methods 0 and 4 build a screen. For example, an absent value gives 0 and
                // goes to `scan_lpn`; any value other than 0 or 4 builds nothing.
                if (0 == swhTsWay) {
                    stepModel.setCurrentStep("scan_lpn");
                    stepModel.setNextStep("choose_ts_record");
                    getPdaHtmlVoByStepScanLpn(stepModel, params, result);
                }

                if (4 == swhTsWay) {
                    stepModel.setCurrentStep("input_ctu_lpn_count");
                    getPdaHtmlVoByStepInputCtuLpnCount(stepModel, params, result);
                }
                break;

            case "scan_pickdesk_code":
                // The pick desk check runs before `getTsInfo`, so a bad desk code stops the flow
                // before any counts are loaded.
                checkStepScanPickdeskCode(params);
                getTsInfo(params);
                stepModel.setCurrentStep("scan_lpn");
                getPdaHtmlVoByStepScanLpn(stepModel, params, result);
                break;

            case "input_ctu_lpn_count":
                // `ctu_lpn_count` must lie between 1 and 20 inclusive. For example, 25 fails here
                // and the pick desk screen is never built.
                checkHelper.checkNumberDataRow(params, "ctu_lpn_count", messageHelper.get("bs.msg.1085"), 2048L, BigDecimal.ONE, BigDecimal.valueOf(20));
                getTsInfo(params);
                stepModel.setCurrentStep("scan_pickdesk_code");
                getPdaHtmlVoByStepScanSwhDevCode(stepModel, params, result);
                break;


            case "scan_ctu_back_lpn":
                // After the back-LPN check passes, the end screen takes its CTU branch because the
                // current step is still `scan_ctu_back_lpn`.
                wmsTsInitByLpnService.checkCtuBackLpn(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;

            case "scan_lpn":
                // When the client's next step asks for a CTU back LPN, that screen is shown
                // instead of the pack check. The `break` inside the `if` leaves the whole switch.
                if ("scan_ctu_back_lpn".equals(PdaUtils.getNextStep(params))) {
                    getTsInfo(params);
                    stepModel.setCurrentStep("scan_ctu_back_lpn");
                    getPdaHtmlVoByStepScanCtuBackLpn(stepModel, params, result);
                    break;
                }

                // 校验扫描的整箱包装类型LPN是否存在在盘点明细
                params.setString("is_check_user_mtrl_power_by_ts", "y");
                // Only a pack LPN that passes this check leads to the record table shown next.
                wmsTsReplayByPackService.checkScanPackLpn(params);
                getPdaHtmlVoByShowTsMtrlTableByPack(params, result);
                break;

            default:
                break;
        }

    }

    @Override
    protected String getTsMtrlTableUrl() {
        // Query address the shared material table uses in this replay flow.
        return "/wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrl";
    }

    @Override
    protected String getTsMtrlTableNullDataMsg(DataRow params) {
        // Formats the empty-table message with the current `ts_code`.
        return messageHelper.getAsFormat("wms.msg.1175", params.getString("ts_code"));
    }

    /**
     * Builds the `choose_ts_record` screen. It holds a form plus a table named
     * `ts_lpn_stock_table`, loaded from the pack query address, whose chosen row `tsReplayByPack`
     * later reads back by that same name.
     */
    private void getPdaHtmlVoByShowTsMtrlTableByPack(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form", "", "selectMtrlForm");

        TableComponent tsMtrlTableComponent = new TableComponentHandler().build();
        tsMtrlTableComponent.setBaseData("table", messageHelper.get("wms.msg.0258"), "ts_lpn_stock_table");
        tsMtrlTableComponent.addColModel("org_code", "y", null, null);
        tsMtrlTableComponent.addColModel("lpn_id", "y", null, null);
        tsMtrlTableComponent.addColModel("ts_lpn_stat", "n", "ts_lpn_stat", null);
        tsMtrlTableComponent.addColModel("lpn", "n", null, null);
        tsMtrlTableComponent.addColModel("lpn_qty", "n", null, null);
        tsMtrlTableComponent.addColModel("lpn_type", "n", "lpn_type", null);
        tsMtrlTableComponent.addColModel("mtrl_code", "n", null, null);
        tsMtrlTableComponent.addColModel("store_code", "n", null, null);
        tsMtrlTableComponent.addColModel("storeloc_code", "n", null, null);
        tsMtrlTableComponent.addColModel("mtrl_lev", "n", "mtrl_lev", null);
        tsMtrlTableComponent.addColModel("cust_code", "n", null, null);
        tsMtrlTableComponent.addColModel("mtype_code", "n", null, null);
        tsMtrlTableComponent.setUrl("/wms/wmsTakeStockManage/pdaTsReplay/queryTsMtrlByPack");

        PdaHtmlVo vo = new PdaHtmlVo();

        // These four steps match the cases in `tsReplayByPack`: the chosen row goes to
        // `choose_ts_record`, then `input_qty`, while back leads to `scan_lpn`.
        String lastStep = "scan_lpn";
        String currentStep = "choose_ts_record";
        String nextStep = "input_qty";
        String returnStep = "select_ts_mtrl_row";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addTableComponent(tsMtrlTableComponent);

        vo.addShowButtonComponent("lastButton", "cacheConfirmButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {

        if ("scan_ctu_back_lpn".equals(PdaUtils.getCurrentStep(params))) {
            String ctuBackLpn = params.getString("ctu_back_lpn");
            InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                    .setName("historyInfo")
                    .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                    .addInfo(messageHelper.get("column.ts_code"), params.getString("ts_code"))
                    .addInfo(messageHelper.get("bs.msg.1093"), ctuBackLpn);

            DataTable ctuOutLpnPointTable = params.getObject("ctu_out_lpn_point_table", DataTable.class);

            DataTable dsStorelocMtrl = params.getObject("ctu_out_storeloc_mtrl_table", DataTable.class);
            // Picks the first point row whose `lpn` equals the scanned back LPN. If none matches,
            // the info shows only org, count code and back LPN.
            DataRow drCtuBackLpn = ctuOutLpnPointTable.stream().filter(dataRow -> dataRow.getString("lpn").equals(params.getString("ctu_back_lpn"))).findFirst().orElse(null);
            if (drCtuBackLpn != null) {

                // Keeps the materials stored at the same store and storage location as the matched
                // LPN.
                List<DataRowImpl> mtrlCodeList = dsStorelocMtrl.stream()
                        .filter(drMtrl ->
                                drCtuBackLpn.getString("store_code").equals(drMtrl.getString("store_code"))
                                        && drCtuBackLpn.getString("storeloc_code").equals(drMtrl.getString("storeloc_code"))
                        ).collect(Collectors.toList());

                // The counter adds a blank row between materials but not after the last one. For
                // example, three materials give two blank rows.
                AtomicInteger index = new AtomicInteger();
                mtrlCodeList.forEach(dataRow -> {
                    index.getAndIncrement();
                    historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_code"), dataRow.getString("mtrl_code"), "ctu_lpn_mtrl_code");
                    historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_name"), dataRow.getString("mtrl_name"), "ctu_lpn_mtrl_name");
                    historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_desc"), dataRow.getString("mtrl_desc"), "ctu_lpn_mtrl_desc");
                    if (index.get() != mtrlCodeList.size()) {
                        historyInfoComponent.addInfoBlankRow();
                    }
                });

            }


            PdaHtmlVo vo = new PdaHtmlVo();
            vo.addInfoComponent(historyInfoComponent);

            String currentStep = "scan_lpn";
            // The dialog closes after its set time and jumps to `scan_lpn`, clearing `lpn_qrcode`
            // for the next scan.
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .addClearComponent("lpn_qrcode")
                    .setCloseTime(2000)
            );
            updateSelectTsMtrlRow(vo, params);
            PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
            return;
        }

        // 查询最新操作记录的商品信息
        DataRow drHistoryMtrl = DataRowImpl.create()
                .setString("org_code", params.getString("org_code"))
                .setString("mtrl_code", params.getString("history_mtrl_code"));
        // Looks up the last counted material by org and `history_mtrl_code`. The returned row
        // replaces the key row and supplies the name and description.
        drHistoryMtrl = checkHelper.checkData("bs_mtrl", drHistoryMtrl, 1L);

        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("history_mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("wms.msg.0241"), params.getString("ts_qty"), "ts_qty")
                .addInfo(messageHelper.getColumn("mtrl_name"), drHistoryMtrl.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), drHistoryMtrl.getString("mtrl_desc"), "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(historyInfoComponent);

        String currentStep = "scan_lpn";
        // The count is treated as finished only when `ts_code_is_over` is present and equals `y`.
        // Any other value keeps the user on the LPN scan.
        boolean isTsOver = params.existsAndNotEmpty("ts_code_is_over") && "y".equals(params.getString("ts_code_is_over"));
        if (isTsOver) {
            currentStep = "select_bill";
            // When finished, every step slot points at `select_bill`, and the bill fields are
            // cleared so a new bill can be chosen.
            vo.addStep(currentStep, currentStep, "select_ts_mtrl_row", currentStep);

            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("wms.msg.0262", params.getString("ts_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .addClearComponent("ts_code","ts_name","store_code")
                    .setCloseTime(2000)
            );

        } else {
            // When not finished, the dialog returns to `scan_lpn`, clears `pack_lpn` and refreshes
            // the selected material row, which the finished branch does not do.
            vo.addStep("scan_lpn", "input_qty", "scan_lpn", "select_ts_mtrl_row");

            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .addClearComponent("pack_lpn")
                    .setCloseTime(2000)
            );
            updateSelectTsMtrlRow(vo, params);
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Returns the same `params` row, so whatever the service writes into it becomes the table
     * query response.
     */
    public DataRow queryTsReplayMtrlByPack(DataRow params) {
        wmsTsReplayByPackService.queryTsMtrlTableByPack(params);
        return params;
    }

    @Override
    protected void checkStepScanPickdeskCode(DataRow params) {
        // Both flags are set before the desk check reads `params`.
        params.setString("first_ts", "n");
        params.setString("ext_ts", "y");

        wmsTsInitByLpnService.checkPickDeskCode(params);
    }

    @Override
    protected void getTsInfo(DataRow params) {
        // Validates the count code first. It then either loads the chosen material row or nulls
        // every material and count key, so values from an earlier selection do not carry over.
        wmsTsReplayByLpnService.checkTsCode(params);

        if (params.existsAndNotEmpty("ts_mtrl_data_table")) {
            DataTable selectDsTsMtrl = params.getObject("ts_mtrl_data_table", DataTable.class);
            // Only the first row of `ts_mtrl_data_table` is used as the selected material.
            Params selectDrTsMtrl = new Params(selectDsTsMtrl.get(0));

            // 暂存选中的商品行到参数中
            {
                params.setObject("select_ts_mtrl_row", selectDrTsMtrl);
                params.setString("mtrl_code", selectDrTsMtrl.getString("mtrl_code"));
                params.setString("store_code", selectDrTsMtrl.getString("store_code"));
            }

            // 获取已经盘点数、未盘点数等信息
            {
                // Runs after `mtrl_code` and `store_code` are copied into `params`, since those
                // keys are already set when the counts are looked up.
                wmsTsReplayByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
            }
        } else {
            params.setNull("mtrl_code", "mtrl_name", "mtrl_desc", "store_code", "storeloc_codes", "already_ts_total_count", "not_ts_total_count");
        }
    }

    @Override
    protected String getTsInfoUrl() {
        return "wms/wmsTakeStockManage/pdaTsReplay/refreshTsInfo";
    }

    @Override
    protected void getTsTotalCountByTsCodeWithStoreMtrl(DataRow params) {
        // Delegates the counted and uncounted totals to the LPN replay service.
        wmsTsReplayByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
    }

    @Override
    protected DataTable getTsMtrlTable(DataRow params) {
        // The service returns a row, and only its `ts_mtrl_data_table` entry is passed on.
        DataRow result = wmsTsReplayByLpnService.queryTsReplayMtrlTable(params);
        return result.getObject("ts_mtrl_data_table", DataTable.class);
    }
}
