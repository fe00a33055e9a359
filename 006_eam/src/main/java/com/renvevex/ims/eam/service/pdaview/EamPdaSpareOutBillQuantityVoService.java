/*
 * Runs a step-by-step handheld (PDA) flow for issuing spare parts against an outbound bill by
 * quantity. The public dispatcher reads the step the device just submitted and runs any service
 * check, lookup or save that step needs. It then calls one private builder, which assembles the
 * next screen as a PdaHtmlVo with step links, forms, info panels, tables and buttons, and converts
 * it into the result row. Steps share state only through the request DataRow, mainly org_code,
 * audit_code, storeloc_code, qty, smd_dt_table and spare_nid_stock_table. The screens go in order:
 * bill selection, bill detail list, location scan (or part-code scan when the location is left
 * blank), stock list, quantity entry, then back to location scan or bill selection.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOutBillQuantityService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareRuBillIdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper and authorityHelper are used here without being declared in this class, so they
 * are inherited from BaseService.
 */
public class EamPdaSpareOutBillQuantityVoService extends BaseService {

    /**
     * Turns the stored integer smd_type of a detail row into its display name for the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Does the checks, stock and detail lookups and the final save that the dispatcher and
     * builders call between screens.
     */
    @Autowired
    private EamSpareOutBillQuantityService eamSpareOutBillQuantityService;

    /**
     * Used only to validate a scanned location code before the stock list is loaded.
     */
    @Autowired
    private EamSpareRuBillIdService eamSpareRuBillIdService;

    /**
     * Each case label is the step the device was on when it submitted, and the builder it calls
     * renders the following screen, e.g. "select_org_code" produces the screen whose current step
     * is "select_smd_dt_detail". An unknown step leaves result as it was passed in and returns it.
     */
    public DataRow getPdaHtmlVoByStepSpareOutBillQty(DataRow dataRow, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(dataRow);
        switch (currentStep) {
            case "start":
                getPdaHtmlVoByStartStep(dataRow, result);
                break;
            case "select_org_code":
                getPdaHtmlVoByStepDetailed(dataRow, result);
                break;
            case "select_smd_dt_detail":
                getPdaHtmlVoByStepStoreLoc(dataRow, result);
                break;
            case "scanner_storeloc_code":
                // The location field is optional on the location screen, so a blank submit is how
                // the operator skips it; flag is true in that case.
                boolean flag = dataRow.existsAndIsEmpty("storeloc_code");
                // With a location, validate it, load the stock rows and show the stock list; a
                // skipped location instead leads to scanning the part code.
                if (!flag) {
                    eamSpareRuBillIdService.checkStorelocCode(dataRow);
                    eamSpareOutBillQuantityService.getSpareNidStockList(dataRow);
                    getPdaHtmlVoByStepNidStockDetail(dataRow, result);
                } else {
                    getPdaHtmlVoByStepSmdCode(dataRow, result);
                }
                break;
            case "scanning_smd":
                // The check runs before the stock list is loaded, so the list is built only for a
                // code that got past checkSmdCode.
                eamSpareOutBillQuantityService.checkSmdCode(dataRow);
                eamSpareOutBillQuantityService.getSpareNidStockList(dataRow);
                getPdaHtmlVoByStepNidStockDetail(dataRow, result);
                break;
            case "select_spare_nid_stock_detail":
                // Runs before the quantity screen is built, and that screen pre-fills its input
                // from the qty field of dataRow.
                eamSpareOutBillQuantityService.getOutQtyBySmdDt(dataRow);
                getPdaHtmlVoByStepInputQty(dataRow, result);
                break;
            case "input_quantity":
                // The save runs only after checkBeforeSave, and the end screen built next re-reads
                // the detail list so it shows the quantities after the save.
                eamSpareOutBillQuantityService.checkBeforeSave (dataRow);
                eamSpareOutBillQuantityService.insertAndUpdateDBQuantity(dataRow);
                getPdaHtmlVoByStepEnd(dataRow, result);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Builds the stock-list screen. The table is bound to spare_nid_stock_table and filled from
     * the URL set below. The chosen row is submitted as step "select_spare_nid_stock_detail",
     * whose next screen is quantity entry.
     */
    private void getPdaHtmlVoByStepNidStockDetail(DataRow dataRow, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler()
                .build();
        // Later screens read the operator's selection as row 0 of spare_nid_stock_table, so this
        // key must match what getPdaHtmlVoByStepInputQty and getPdaHtmlVoByStepEnd read.
        smdRecTableComponent.setBaseData("table", null, "spare_nid_stock_table");
        smdRecTableComponent.addColModel("smd_code", "n", null, null);
        smdRecTableComponent.addColModel("smd_name", "n", null, null);
        smdRecTableComponent.addColModel("store_code","n",null,null);
        smdRecTableComponent.addColModel("storeloc_code","n",null,null);
        smdRecTableComponent.addColModel("spare_qty", "n", null, null);
        smdRecTableComponent.addColModel("store_name", "n", null, null);

        smdRecTableComponent.setUrl("/eam/eamSpareManager/getSpareNidStockList");
        PdaHtmlVo vo = new PdaHtmlVo();
        // Back must return to the screen the operator actually came from: a given location means
        // the location screen, a skipped (blank) one means the part-code scan.
        boolean flag = dataRow.existsAndIsEmpty("storeloc_code");
        String currentStep = "select_spare_nid_stock_detail";
        String nextStep =  "input_quantity";
        String returnStep = "select_smd_dt_detail";
        String lastStep = null;
        if (!flag) {
            lastStep = "scanner_storeloc_code";
        } else {
            lastStep = "scanning_smd";
        }
        // Arguments are in the order last, current, next, return; return always leads back to the
        // bill detail list.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(smdRecTableComponent);
        vo.addShowButtonComponent("nextButton", "lastButton");
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,dataRow);
    }

    /**
     * Builds the quantity screen for the chosen stock row. It also narrows smd_dt_table in dataRow
     * to the one matching bill detail, which the end screen later reads.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow dataRow, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");
        // A required, focused integer field pre-filled from dataRow qty; pressing Enter submits
        // the next step, so no next button is shown.
        InputComponent scanInput = new IntComponentHandler().build()
                .setBaseDataOverride("int",messageHelper.getAsFormat("eam.msg.0289", new Object[0]),"qty")
                .setDefaultValue(dataRow.getObject("qty"))
                .setRequire("y")
                .setFocus("y")
                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);
        // Precondition: the stock selection sits at index 0 of spare_nid_stock_table; its smd_code
        // and store_code identify which bill detail to use.
        DataTable spareNidStockTable = dataRow.getObject("spare_nid_stock_table", DataTable.class);
        DataRow spareNidStockRow = spareNidStockTable.get(0);
        String smdCode = spareNidStockRow.getString("smd_code");
        String storeCode = spareNidStockRow.getString("store_code");
        // Reloads the bill's detail list and keeps the first row whose smd_code and store_code
        // both match the selection; e.g. part A chosen at store S1 picks the A/S1 detail even if A
        // also appears for store S2. A matching row must exist, since dtTable is read right after.
        DataRow smdDtParams = eamSpareOutBillQuantityService.getSmdDtOutQuantityList(dataRow);
        DataTable smdDtTable = smdDtParams.getObject("smd_dt_table", DataTable.class);
        DataRowImpl dtTable = smdDtTable.stream().filter(row -> Objects.equals(row.getString("smd_code"), smdCode) && Objects.equals(row.getString("store_code"), storeCode)).findFirst().orElse(null);
        // Replacing smd_dt_table with a one-row table makes index 0 the matched detail for the
        // save and for the end screen.
        DataTable dataTable = new DataTable();
        dataTable.add(dtTable);
        dataRow.setObject("smd_dt_table", dataTable);
        BigDecimal qty = dtTable.getNumeric("qty");
        BigDecimal cmpQty = dtTable.getNumeric("cmp_qty");
        BigDecimal unCmpQty = dtTable.getNumeric("uncmp_qty");
        // Ordered and received quantities are shown, with completed and uncompleted amounts joined
        // into one line through the wms.msg.0032 pattern.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("").setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.smd_code"), dtTable.getString("smd_code"), "smdCode")
                .appendScanInfo(messageHelper.get("column.store_code"), dtTable.getString("store_code"), "storeCode")
                .appendScanInfo(messageHelper.get("column.qty"), qty, "qty")
                .appendScanInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032", cmpQty, unCmpQty), "cmpQtyAndUnCmpQty")
                .appendScanInfo(messageHelper.get("column.smd_name"), dtTable.getString("smd_name"), "smdName")
                .appendScanInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtTable.getInt("smd_type")), "smdType")
                .appendScanInfo(messageHelper.get("column.storeloc_code"), dataRow.getString("storeloc_code"), "storelocCode");
        // The recommendation panel is added but hidden on this screen.
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        scanRecInfoComponent.setHide("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "";
        // Uses existsAndNotEmpty rather than the existsAndIsEmpty test of the stock screen; both
        // pick the location screen as last step when a location was entered.
        if (dataRow.existsAndNotEmpty("storeloc_code")) {
            lastStep = "scanner_storeloc_code";
        } else {
            lastStep = "scanning_smd";
        }
        String currentStep = "input_quantity";
        String nextStep =  "scanner_storeloc_code";
        String returnStep = "select_smd_dt_detail";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        // Only last and return buttons are shown; submitting happens through Enter on the quantity
        // field.
        vo.addShowButtonComponent("lastButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,dataRow);
    }

    /**
     * Builds the part-code scan screen reached when the location was skipped; the info panel
     * repeats the location value from dataRow, which is blank here.
     */
    private void getPdaHtmlVoByStepSmdCode(DataRow dataRow, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("warehousingForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.smd_code")))
                        .setName("smd_code")
                        .setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("").setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.storeloc_code"), dataRow.getString("storeloc_code"), "storelocCode");


        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scanning_smd";
        // Back goes to the location screen, and the scanned code is submitted as "scanning_smd",
        // which loads the stock list.
        String lastStep = "scanner_storeloc_code";
        String nextStep =  "select_spare_nid_stock_detail";
        String returnStep = "select_smd_dt_detail";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,dataRow);
    }

    /**
     * Builds the screen after a save: a panel of what was just done, plus either a finished-bill
     * dialog or a success tip that loops back to location scanning.
     */
    private void getPdaHtmlVoByStepEnd(DataRow dataRow, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // The history panel takes location, store and part from the selected stock row and org,
        // audit code and quantity from dataRow.
        DataTable table = dataRow.getObject("spare_nid_stock_table", DataTable.class);
        DataRow row = table.get(0);
        // 上次操作信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"))//组织
                .addInfo(messageHelper.get("column.audit_code"), dataRow.getString("audit_code"))
                .addInfo(messageHelper.get("column.store_code"), row.getString("store_code"))//仓库
                .addInfo(messageHelper.get("column.storeloc_code"), row.getString("storeloc_code"))//库位
                .addInfo(messageHelper.get("eam.msg.0171"), dataRow.getString("qty"))
                .addInfo(messageHelper.get("column.smd_code"), row.getString("smd_code"))//备件进销存编码
                .addInfo(messageHelper.get("column.smd_name"), row.getString("smd_name"));//备件进销存名称
        vo.addInfoComponent(historyInfoComponent);

        // 当前操作信息
        DataTable dataTable = dataRow.getObject("smd_dt_table", DataTable.class);
        DataRow smdDtDataRow = dataTable.get(0);
        long seq = smdDtDataRow.getLong("seq");
        DataRow eamMnMdDtResParams = eamSpareOutBillQuantityService.getSmdDtOutQuantityList(dataRow);
        DataTable mnMdDtResTable = eamMnMdDtResParams.getObject("smd_dt_table", DataTable.class);
        DataRow rowList = mnMdDtResTable.stream().filter(rowL -> rowL.getLong("seq") == seq).findFirst().orElse(null);
        if(rowList != null){
            smdDtDataRow.addAll(rowList);
        }

        InfoComponent updateInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.smd_code"), smdDtDataRow.getString("smd_code"), "smdCode")
                .addInfo(messageHelper.get("column.store_code"), smdDtDataRow.getString("store_code"), "storeCode")
                .addInfo(messageHelper.get("column.qty"), smdDtDataRow.getObject("qty"), "qty")
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032", smdDtDataRow.getNumeric("cmp_qty"), smdDtDataRow.getNumeric("uncmp_qty")), "cmpQtyAndUnCmpQty")
                .addInfo(messageHelper.get("column.smd_name"), smdDtDataRow.getString("smd_name"), "smdName")
                .addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", smdDtDataRow.getInt("smd_type")), "smdType");

        InfoComponent scanRecInfoComponent = new AppendInfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // recommend_info_bool must be present, since equals is called on it; "n" shows a fixed
        // no-recommendation message, any other value shows recommend_info.
        if (smdDtDataRow.getString("recommend_info_bool").equals("n")) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommendInfo");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), smdDtDataRow.getString("recommend_info"), "recommendInfo");
        }

        String lastStep = "input_quantity";
        String currentStep = "";
        String nextStep = "";
        String returnStep = "";
        // "y".equals is false for a missing flag, so only an explicit "y" counts as the bill being
        // done.
        boolean flag = "y".equals(dataRow.getString("is_warehousing_done"));
        if (flag) {
            // When the bill is done, audit_code is cleared and the dialog skips back to bill
            // selection, so the next bill must be chosen again.
            List<String> clearsList = new ArrayList<>();
            clearsList.add("audit_code");
            currentStep = "select_org_code";
            nextStep = "select_smd_dt_detail";
            vo.addStep(lastStep, currentStep, nextStep, null);
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.getAsFormat("eam.msg.0149",
                    dataRow.getString("audit_code"))).setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setClears(clearsList).setCloseTime(2000));
        } else {
            // Otherwise the operator stays on the same bill and is sent back to the location scan
            // to issue the next line.
            currentStep = "scanner_storeloc_code";
            nextStep = "select_smd_dt_detail";
            returnStep = "select_smd_dt_detail";
            vo.addStep(lastStep, currentStep, nextStep, returnStep);
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"//操作成功
            )).setAfterToolBtnFn("skipToStep").setSkipToStep("scanner_storeloc_code").setCloseTime(2000));

            // The refreshed panels and the cache settings are attached only in this continue
            // branch; the finished-bill branch shows just the history panel.
            vo.addInfoComponent(scanRecInfoComponent);
            vo.addInfoComponent(updateInfoComponent);
            CacheComponent cacheComponent = new CacheComponent();
            cacheComponent.setUpdateInfos("y");
            cacheComponent.setUpdateTable("y");
            vo.setCacheComponent(cacheComponent);
        }
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,dataRow);
    }

    /**
     * Builds the location scan screen for the chosen bill detail. The location input is not
     * required, so a blank submit moves the dispatcher to the part-code scan instead.
     */
    private void getPdaHtmlVoByStepStoreLoc(DataRow dataRow, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("scannerStorelocCodeForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code")
                        .setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                        .setRequire("n"));


        DataTable smdDtTable = dataRow.getObject("smd_dt_table", DataTable.class);
        // Stops with eam.msg.0078 when no detail row was submitted, before get(0) is reached.
        BusinessAssertion.isFalse(smdDtTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
        DataRow dtTable = smdDtTable.get(0);
        // Extra fields found for the chosen detail are merged into that same row object, so they
        // stay in smd_dt_table for the info panels; a null lookup keeps the row as it was.
        DataRow eamAuSmdDt = eamSpareOutBillQuantityService.getEamAuSmdDt(dtTable);
        if(eamAuSmdDt != null){
            dtTable.addAll(eamAuSmdDt);
        }
        BigDecimal qty = dtTable.getNumeric("qty");
        BigDecimal cmpQty = dtTable.getNumeric("cmp_qty");
        BigDecimal unCmpQty = dtTable.getNumeric("uncmp_qty");
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"), "orgCode")
                .addInfo(messageHelper.get("column.audit_code"), dataRow.getString("audit_code"), "auditCode")
                .addInfo(messageHelper.get("column.smd_code"), dtTable.getString("smd_code"), "smdCode")
                .addInfo(messageHelper.get("column.store_code"), dtTable.getString("store_code"), "storeCode")
                .addInfo(messageHelper.get("column.qty"), qty, "qty")
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032", cmpQty, unCmpQty), "cmpQtyAndUnCmpQty")
                .addInfo(messageHelper.get("column.smd_name"), dtTable.getString("smd_name"), "smdName")
                .addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtTable.getInt("smd_type")), "smdType");


        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // recommend_info_bool must be present on the row; "n" shows a fixed message, any other
        // value shows recommend_info.
        if (dtTable.getString("recommend_info_bool").equals("n")) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommendInfo");

        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommendInfo");
        }


        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scanner_storeloc_code";
        // Last and current are the same step; the return button goes to the bill detail list, and
        // the skip button declared on the start screen targets this step.
        String lastStep = "scanner_storeloc_code";
        String nextStep =  "select_spare_nid_stock_detail";
        String returnStep = "select_smd_dt_detail";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        vo.addShowButtonComponent("returnButton","skipButton");
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,dataRow);

    }

    /**
     * Builds the bill detail list for the chosen bill. The table is bound to smd_dt_table and
     * filled from the URL set below, and the chosen row is submitted back under this step name.
     */
    private void getPdaHtmlVoByStepDetailed(DataRow dataRow, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler()
                .build();
        smdRecTableComponent.setBaseData("table", null, "smd_dt_table");
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("smd_code", "n", null, null);
        smdRecTableComponent.addColModel("store_code", "n", null, null);
        smdRecTableComponent.addColModel("qty", "n", null, null);
        smdRecTableComponent.addColModel("cmp_qty", "n", null, null);
        smdRecTableComponent.addColModel("uncmp_qty", "n", null, null);
        smdRecTableComponent.addColModel("smd_name", "n", null, null);
        smdRecTableComponent.addColModel("smd_type", "y", null, null);
        smdRecTableComponent.addColModel("store_name", "n", null, null);

        // An empty detail list blocks going on and shows eam.msg.0373 with the bill's audit code.
        smdRecTableComponent.setNullTableNotToNext("y");
        smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0373",
                dataRow.getString("audit_code")));
        smdRecTableComponent.setUrl("/eam/eamSpareManager/getSmdDtOutQuantityList");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_smd_dt_detail";
        String lastStep = "select_org_code";
        String returnStep = "select_org_code";
        // Next equals current, so the chosen row is submitted as "select_smd_dt_detail", and the
        // dispatcher's case for that step renders the location screen.
        vo.addStep(lastStep, currentStep, currentStep, returnStep);
        vo.addTableComponent(smdRecTableComponent);
        vo.addShowButtonComponent("nextButton","refreshButton","selectBillButton");
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,dataRow);

    }

    /**
     * Builds the bill selection screen with organisation, store and bill selectors; organisation
     * defaults to the value from authorityHelper, and focus starts on the bill selector.
     */
    private void getPdaHtmlVoByStartStep(DataRow dataRow, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.audit_code"))
                        .setName("audit_code")
                        .setSelectorCode("eam_au_smd_hd_out_bill_quantity").setFocus("y"));


        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep =  "select_smd_dt_detail";
        String returnStep = "select_org_code";
        // The last step is the current one, since no screen comes before bill selection.
        vo.addStep(currentStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        // Declares the six navigation buttons once, all hidden except next; later screens refer to
        // them by name through addShowButtonComponent.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("selectBillButton").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                .addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setSkipToStep("scanner_storeloc_code").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"));

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,dataRow);
    }

}
