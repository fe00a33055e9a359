/*
 * Runs a handheld (PDA) workflow for an external repair bill in four steps. The user picks an
 * organisation and a bill, then picks a detail line from a table loaded from a URL, then scans a
 * device, tool or spare code; the code is checked and saved and a result page is shown. execute
 * reads the step the client just submitted and builds the page for the next step, leaving checks,
 * recommendations and saving to EamExternalRepairService. State moves between steps in the Params
 * row: the hidden eam_model_src field picks the code and type columns, and detailtable holds the
 * selected detail rows. Each builder fills a PdaHtmlVo, adds buttons and converts it into the
 * result row.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamExternalRepairService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaExternalRepairVoService  extends BaseService {
    @Autowired
    private EamExternalRepairService eamExternalRepairService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Step names shared by addStep, the switch in execute, setInitButton and the skipToStep
     * targets of dialogs and buttons, so renaming one changes all of those routes.
     */
    public static final String SELECT_BILL = "select_bill";

    public static final String SELECT_DETAIL = "select_detail";

    public static final String SCANNER_LPN = "scanner_lpn";

    public DataRow execute(Params params, DataRow result) {

        // The value is the step the client just finished, so each case builds the page for the
        // step after it; "start" is the first request, before any form has been sent.
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
        case "start":
            this.getSelectBillForm(params, result);
            break;
        case SELECT_BILL:
            this.getSelectDetailForm(params, result);
            break;
        case SELECT_DETAIL:
            // Runs before the scan form is built, because getScannerFormRecInfo reads
            // recommend_info_bool, recommend_info and recommend_code from the first detail row.
            eamExternalRepairService.getRecommendInfo(params);
            this.getScannerLpnForm(params, result);
            break;
        case SCANNER_LPN:
            // The scanned code is checked before saveExternalRepairData runs, and the end page is
            // built only after both calls return.
            eamExternalRepairService.checkLpn(params);
            eamExternalRepairService.saveExternalRepairData(params);
            // There is no break here, so control reaches default, which only breaks.
            this.getEndForm(params, result);
        default:
            break;
        }
        return result;
    }

    private void getEndForm(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // Value 3 maps to smd_type/spare_code, 2 to mmd_type/mtool_code, and any other value to
        // dmd_type/dev_code. For example, eam_model_src 2 labels the scanned value with
        // column.mtool_code.
        int eamModelSrc = params.getInt("eam_model_src");
        boolean smdBool = (3 == eamModelSrc);
        boolean mmdBool = (2 == eamModelSrc);
        String eamModelType = smdBool ? "smd_type" : (mmdBool ? "mmd_type" : "dmd_type");
        String scanningCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");
        // Needs detailtable with at least one row; row 0 is the detail line that was just scanned
        // and is shown as the last operation.
        DataTable selectTable = params.getObject("detailtable", DataTable.class);
        DataRow selectRow = selectTable.get(0);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build();
        historyInfoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
            .setName("historyInfo")
            .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
            .addInfo(messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"))
            .addInfo(messageHelper.get("column.eam_model_code"), selectRow.getString("eam_model_code"))
            .addInfo(messageHelper.get("column." + scanningCode + ""), params.getString(scanningCode))
            .addInfo(messageHelper.get("column.eam_model_name"), selectRow.getString("eam_model_name"), "eam_model_name")
            .addInfo(messageHelper.get("column." + eamModelType + ""), 
                columnMapHelper.getColumnValueName(eamModelType, selectRow.getString(eamModelType)), "model_type");
        vo.addInfoComponent(historyInfoComponent);

        // After a save the page stays on the scan step by default, with every step slot set to
        // SCANNER_LPN, so the next scan posts back here.
        String currentStep = SCANNER_LPN;
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        // The dialog is added before the branch below; it reads all_done on its own to choose its
        // text and its jump target.
        this.setSuccessDialogComponent(params, currentStep, vo);

        // When all_done is "y", the page moves back to bill selection with SELECT_DETAIL as the
        // step after it. The history info and dialog are still shown, but no cache update is
        // added.
        if (params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            // 明细全部完成,显示成功并返回选单页面

            currentStep = SELECT_BILL;
            vo.addStep(currentStep, currentStep, SELECT_DETAIL, currentStep);

        } else {
            
            // When lines remain, the detail table is reloaded and the client cache is refreshed so
            // the next scan uses up-to-date quantities.
            this.setUpdateCacheComponent(params, "detailtable", true, vo);
        }
        // currentStep is either SCANNER_LPN or, when every line is done, SELECT_BILL.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
       
    }

    /**
     * Reassigning currentStep below only changes this local copy; getEndForm keeps its own value.
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        if(params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            // When every line is done, the generic success text is replaced with a message
            // formatted with the bill code, and the dialog jumps to SELECT_BILL instead of staying
            // on the scan step.
            msg = messageHelper.getAsFormat("eam.msg.0247", params.getString("eam_mn_code"));
            currentStep = SELECT_BILL;
        }
        DialogComponent dialog = new ScanTipComponentHandler().build()
                .setTag("scanTip").setMessage(msg)
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setCloseTime(2000);
        if(params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            // Clears the bill code on the client so that returning to bill selection starts with
            // an empty bill field.
            dialog.setClears(Arrays.asList("eam_mn_code"));
        }
        vo.setDialogComponent(dialog);
    }

    /**
     * Reloads the detail list and hands PdaUtils the old first row of tableName plus
     * compareColumns to build the cache update. It then shows scan and recommendation info for the
     * row the cache component selects. If the reloaded list is empty it returns before adding
     * anything.
     */
    private void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo) {
        int eamModelSrc = params.getInt("eam_model_src");
        boolean smdBool = (3 == eamModelSrc);
        boolean mmdBool = (2 == eamModelSrc);
        String eamModelType = smdBool ? "smd_type" : (mmdBool ? "mmd_type" : "dmd_type");
        String scanningCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");
        DataTable selectTable = params.getObject(tableName, DataTable.class);
        DataRow selectRow = selectTable.get(0);
        // The fresh list comes from the service using the current params (organisation and bill),
        // not from the cached table.
        DataTable dataTable = eamExternalRepairService.getPdaExternalRepairDetailList(params).getObject("detailtable", DataTable.class);
        if(dataTable.isEmpty()) {
            return;
        }
        // org_code, eam_mn_code and eam_model_code are the columns that PdaUtils is given to
        // compare the previously selected row with the reloaded rows.
        String[] compareColumns = new String[] {"org_code", "eam_mn_code", "eam_model_code"};
        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);

        vo.getCacheComponent().setUpdateTable("y");
        // Replaces the cached table in params with the reloaded one, so later reads of tableName
        // see the new quantities.
        params.setObject(tableName, dataTable);
        DataRow selectDtRow = vo.getCacheComponent().getSelectRow();

        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        // Shows audit_cmp_qty and audit_uncmp_qty together in one field through the
        // common.ui.pda.oneandother format.
        scanInfoComponent.appendScanInfo(messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"), "eam_mn_code")
            .appendScanInfo(messageHelper.get("column.eam_model_code"), selectDtRow.getString("eam_model_code"), "eam_model_code")
            .appendScanInfo(messageHelper.get("column.audit_qty"), selectDtRow.getNumeric("audit_qty"), "audit_qty")
            .appendScanInfo(messageHelper.get("eam.msg.0063"), 
                messageHelper.getAsFormat("common.ui.pda.oneandother", selectDtRow.getNumeric("audit_cmp_qty"), selectDtRow.getNumeric("audit_uncmp_qty")), "cmpqty_and_uncmpqty")
            .appendScanInfo(messageHelper.get("column.eam_model_name"), selectDtRow.getString("eam_model_name"), "eam_model_name")
            .appendScanInfo(messageHelper.get("column." + eamModelType + ""),
                columnMapHelper.getColumnValueName(eamModelType, selectDtRow.getString(eamModelType)), "model_type");
        vo.addInfoComponent(scanInfoComponent);
        
        
        // sel_row is put into params only for the service call and removed right after, so it does
        // not travel on in the step state. The recommend_* fields are then read from selectDtRow.
        params.setObject("sel_row", selectDtRow);
        eamExternalRepairService.getRecommendInfoBySelRow(params);
        params.remove("sel_row");
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        if ("n".equals(selectDtRow.getString("recommend_info_bool"))) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
            // The null entry keeps a recommendCode field in the component even when there is no
            // recommendation; getScannerFormRecInfo leaves it out in that case.
            scanRecInfoComponent.addInfo(null, null, "recommendCode");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), selectDtRow.getString("recommend_info"), "recommend_info");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""),
                selectDtRow.getString("recommend_code"), "recommendCode");
        }
        vo.addInfoComponent(scanRecInfoComponent);
    }
  
    
    /**
     * Builds the scan step. A single text box, focused, submits the next step when Enter is
     * pressed, and the scan info and recommendation info are taken from the first row of
     * detailtable.
     */
    private void getScannerLpnForm(Params params, DataRow result) {
        String scanningCode = "";
        String eamModelType = "";
        int eamModelSrc = params.getInt("eam_model_src");
        // Values 1, 2 and 3 are matched explicitly; any other value leaves both strings empty, so
        // the message keys become "column.".
        if (eamModelSrc == 1) {
            scanningCode = "dev_code";
            eamModelType = "dmd_type";
        } else if (eamModelSrc == 2) {
            scanningCode = "mtool_code";
            eamModelType = "mmd_type";
        } else if (eamModelSrc == 3) {
            scanningCode = "spare_code";
            eamModelType = "smd_type";
        }
        FormComponent formComponent = new FormComponentHandler().build();

        formComponent.setLabel("").setName("scannerLpnForm").setScanForm("y")
            .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", 
                messageHelper.get("column." + scanningCode))).setName(scanningCode)
                .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // Current and next are both SCANNER_LPN, so each scan posts back to the same step, and
        // SELECT_DETAIL is the step on either side.
        vo.addStep(SELECT_DETAIL, SCANNER_LPN, SCANNER_LPN, SELECT_DETAIL);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(this.getScannerFormScanInfo(params, eamModelType));
        vo.addInfoComponent(this.getScannerFormRecInfo(params, scanningCode));
        // Runs after addStep, because setInitButton switches on the step model's current step; for
        // this page it shows the return and skip buttons.
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, SCANNER_LPN, params);

    }

    /**
     * Uses row 0 of detailtable; a "n" in recommend_info_bool shows only the no-recommendation
     * message, otherwise it shows the recommended location text and the recommended code.
     */
    private InfoComponent getScannerFormRecInfo(DataRow params, String scanningCode) {
        DataTable detailTable = params.getObject("detailtable", DataTable.class);
        DataRow dtTable = detailTable.get(0);
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        if ("n".equals(dtTable.getString("recommend_info_bool"))) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommend_info");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""),
                dtTable.getString("recommend_code"), "recommendCode");
        }
        return scanRecInfoComponent;
    }

    /**
     * Builds the info block above the scan box from params (organisation, bill) and the first
     * detail row (model, audit quantities, model type). The model type is shown through
     * columnMapHelper's value name.
     */
    private InfoComponent getScannerFormScanInfo(DataRow params, String eamModelType) {
        DataTable detailTable = params.getObject("detailtable", DataTable.class);
        DataRow dtTable = detailTable.get(0);
        BigDecimal auditQty = dtTable.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        scanInfoComponent.setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
            .addInfo(messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"), "eam_mn_code")
            .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eam_model_code")
            .addInfo(messageHelper.get("column.audit_qty"), auditQty, "audit_qty")
            .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("common.ui.pda.oneandother", auditCmpQty, auditUncmpQty), "cmpqty_and_uncmpqty")
            .addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eam_model_name")
            .addInfo(messageHelper.get("column." + eamModelType + ""),
                columnMapHelper.getColumnValueName(eamModelType, dtTable.getString(eamModelType)), "model_type");
        
        
        return scanInfoComponent;
    }
  
    /**
     * Builds the detail-selection step as a table filled from the getPdaExternalRepairDetailList
     * URL, with SCANNER_LPN as the step after it.
     */
    private void getSelectDetailForm(DataRow params, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", null, "detailtable");
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("eam_model_code", "n", null, null);
        smdRecTableComponent.addColModel("eam_model_name", "n", null, null);
        smdRecTableComponent.addColModel("audit_qty", "n", null, null);
        smdRecTableComponent.addColModel("audit_cmp_qty", "n", null, null);
        smdRecTableComponent.addColModel("audit_uncmp_qty", "n", null, null);
        smdRecTableComponent.setUrl("/eam/eamBillManage/getPdaExternalRepairDetailList");
        // If the loaded table is empty the client does not move to the next step and shows
        // eam.msg.0320, formatted with the bill code.
        smdRecTableComponent.setNullTableNotToNext("y");
        smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0320", params.getString("eam_mn_code")));

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(SELECT_BILL, SELECT_DETAIL, SCANNER_LPN, SELECT_BILL);
        vo.addTableComponent(smdRecTableComponent);
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, SELECT_DETAIL, params);
    }

    private void getSelectBillForm(Params params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();

        // The hidden eam_model_src number field carries the model source in params to every later
        // step, where each builder reads it with getInt.
        formComponent.setLabel("").setName("selectBillForm")
            .addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org"))
            .addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.eam_mn_code")).setName("eam_mn_code")
                .setSelectorCode("eam_pda_external_repair"))
            .addComponent(new NumberComponentHandler().build().setName("eam_model_src").setHide("y"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // Bill selection is its own previous and back step, and SELECT_DETAIL is the step after
        // it.
        vo.addStep(SELECT_BILL, SELECT_BILL, SELECT_DETAIL, SELECT_BILL);
        vo.setFormComponent(formComponent);

        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, SELECT_BILL, params);
    }
    
    /**
     * Only the SELECT_BILL case creates button components; the other steps only list names to
     * show, so those buttons come from the set created on the bill page.
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
        case SELECT_DETAIL:
            // The detail page shows next, refresh and back-to-bill-selection buttons.
            vo.addShowButtonComponent("nextButton", "refreshButton", "selectBillButton");
            break;

        case SELECT_BILL:
            // Creates all five buttons, with only nextButton visible. selectBillButton jumps back
            // to SELECT_BILL when clicked.
            vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("selectBillButton")
                    .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(SELECT_BILL))
                .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                .addButtonComponent(new ButtonComponent("button")
                    .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"));
            break;
        case SCANNER_LPN:
            vo.addShowButtonComponent("returnButton", "skipButton");
            break;
        default:
            // Any other step, such as the post-save page or the bill page after all lines are
            // done, shows only the return button.
            vo.addShowButtonComponent( "returnButton");
        }
    }
}
