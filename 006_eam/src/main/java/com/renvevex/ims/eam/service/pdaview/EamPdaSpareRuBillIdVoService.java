/*
 * Drives a multi-step handheld scanning flow for putting spare parts into stock against an audit
 * bill line. getPdaHtmlVoByStepId reads the current step from the request row and then runs the
 * backend checks or the warehousing call for that step. It then renders the next screen into
 * result. The screens run in order: bill selection, an optional storage-location scan, then a
 * repeated spare-code scan. After each spare scan, the end screen either loops back to scanning
 * or, once warehousing reports done, returns to bill selection with some fields cleared.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareRuBillIdService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaSpareRuBillIdVoService extends BaseService {

    /**
     * Translates the smd_type code from the bill's first detail row into its display name on the
     * storage-location screen.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Provides every validation and the warehousing write used by the step dispatcher, and decides
     * whether the audit code is kept after a bill completes.
     */
    @Autowired
    private EamSpareRuBillIdService eamSpareRuBillIdService;

    /**
     * Returns the same result object it was given, filled by one screen builder; an unknown step
     * hits the default branch and returns result without adding anything to it.
     */
    public DataRow getPdaHtmlVoByStepId(DataRow dataRow, DataRow result) {
        // If this step is null, switching on it throws NullPointerException, because a Java string
        // switch cannot take null.
        String currentStep = PdaUtils.getCurrentStep(dataRow);

        switch (currentStep) {
            case "start":
                this.getPdaHtmlVoByStartStep(dataRow, result);
                break;
            case "select_smd_code":
                // Validates the selected audit bill line before the storage-location screen is
                // built, so that screen is only produced once this check returns.
                eamSpareRuBillIdService.checkAuditBillDetail(dataRow);

                this.getPdaHtmlVoByStartStepStoreloc(dataRow, result);
                break;
            case "scanner_storeloc_code":

                // The storage-location box is built with require "n", so an empty or absent
                // storeloc_code skips validation and goes straight to the spare scan screen.
                if(dataRow.existsAndNotEmpty("storeloc_code")) {
                    eamSpareRuBillIdService.checkStorelocCode(dataRow);
                }

                this.getPdaHtmlVoByStartStepSpare(dataRow, result);
                break;
            case "scanner_spare_code":
                // The pre-save check runs before spareWarehousing, so the stock write happens only
                // after the check returns.
                eamSpareRuBillIdService.checkBeforeSave(dataRow);

                eamSpareRuBillIdService.spareWarehousing(dataRow);

                this.getPdaHtmlVoByStepEnd(dataRow, result);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Builds the screen shown after a spare is stored; the outcome depends on the
     * is_warehousing_done flag in the row, which is read after spareWarehousing has run on that
     * row.
     */
    private void getPdaHtmlVoByStepEnd(DataRow dataRow, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();

        // historyInfo
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                    .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                    .setName("historyInfo")
                    .addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"))
                    .addInfo(messageHelper.get("column.audit_code"), dataRow.getString("audit_code"))
                    .addInfo(messageHelper.get("column.smd_code"), dataRow.getString("smd_code"))
                    .addInfo(messageHelper.get("column.store_code"), dataRow.getString("store_code"))
                    .addInfo(messageHelper.get("column.storeloc_code"), dataRow.getString("storeloc_code"))
                    .addInfo(messageHelper.get("column.spare_code"), dataRow.getString("spare_code"));

        // The last-operation panel is added in both branches, so the user always sees the codes
        // just processed.
        vo.addInfoComponent(historyInfoComponent);

        // Only the exact lowercase string "y" counts as done; null or any other value takes the
        // keep-scanning branch.
        boolean flag = "y".equals(dataRow.getString("is_warehousing_done"));
        String currentStep = "";

        if(flag) {
            // 判断盘点单是否可被清空
            boolean isClear = eamSpareRuBillIdService.isClearAuditCode(dataRow);
            List<String> clearsList = new ArrayList<>();

            // audit_code is cleared only when isClearAuditCode returns false; when it returns true
            // the audit code stays filled for the next bill.
            if(!isClear) {
                clearsList.add("audit_code");
            }

            // smd_code and store_code are cleared every time a bill finishes, so the next
            // selection starts empty.
            clearsList.add("smd_code");
            clearsList.add("store_code");

            currentStep = "start";
            String nextStep = "scanner_storeloc_code";

            // Registers start in every position except next, with next set to the storage-location
            // scan.
            vo.addStep(currentStep, currentStep, nextStep, currentStep);

            // dialogComponent
            vo.setDialogComponent(new ScanTipComponentHandler()
                    .build()
                        .setTag("scanTip").setMessage(messageHelper.getAsFormat("eam.msg.0080", new Object[]{dataRow.getString("smd_code")}))
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_smd_code").setCloseTime(2 * 1000)
                        .setClears(clearsList));
        } else {
            // Expects ds_md_first_row to be present as a DataRow in the request row, because its
            // quantities are read at once with no null check here.
            DataRow dsMdFirstRow = dataRow.getObject("ds_md_first_row", DataRow.class);
            BigDecimal qty = dsMdFirstRow.getNumeric("qty");
            BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");
            // Outstanding quantity is total minus completed; for example qty 10 and cmp_qty 3 show
            // 3 done and 7 left.
            BigDecimal unCmpQty = NumberUtils.subtract(qty, cmpQty);

            // scanInfo
            vo.addInfoComponent(new InfosComponentHandler()
                    .build()
                        .setLabel("").setName("scanInfo")
                        .appendScanInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032", new Object[]{cmpQty, unCmpQty}), "cmpQtyAndUnCmpQty"));

            // dialogComponent
            List<String> clearsList = new ArrayList<>();
            // Only spare_code is cleared, so the user can scan the next spare while the bill and
            // location stay filled.
            clearsList.add("spare_code");

            currentStep = "scanner_spare_code";
            String lastStep = "scanner_storeloc_code";
            String returnStep = "start";

            // Passes the spare scan step in both the current and next positions, so this screen
            // keeps leading back to itself, with start as the return target.
            vo.addStep(lastStep, currentStep, currentStep, returnStep);
            vo.setDialogComponent(new ScanTipComponentHandler()
                    .build()
                        .setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("scanner_spare_code").setCloseTime(2 * 1000)
                        .setClears(clearsList));

            // cacheComponent
            vo.setCacheComponent(new CacheComponent().setUpdateInfos("y"));
        }

        // Writes the assembled view and step into result for the client.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }

    /**
     * Builds the spare-code scan form; Enter on the text box submits to the next step, which is
     * handled by the scanner_spare_code case of the dispatcher.
     */
    private void getPdaHtmlVoByStartStepSpare(DataRow dataRow, DataRow result) {
        //抬头
        FormComponent formComponent = new FormComponentHandler()
                .build()
                    .setLabel("").setName("scannerSpareCodeForm").setScanForm("y")
                    .addComponent(new TextBoxComponentHandler()
                            .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.spare_code")}))
                                .setName("spare_code").setFocus("y")
                                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));


        // scanInfo
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                    .setLabel("")
                    .setName("scanInfo")
                    .addInfo(messageHelper.get("column.storeloc_code"), dataRow.getString("storeloc_code"), "storelocCode");

        // The appended info keeps the scanned storage location visible under the storeloc label
        // while spares are scanned.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scanner_spare_code";
        String lastStep = "scanner_storeloc_code";
        // The return target here is bill selection, not start, so returning keeps the selection
        // form rather than rebuilding it.
        String returnStep = "select_smd_code";

        // Uses the spare scan step as both current and next, matching the loop on the end screen.
        vo.addStep(lastStep, currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Reveals lastButton, which the bill-selection screen defines as hidden.
        vo.addShowButtonComponent(new String[]{"lastButton"});

        PdaUtils.addShowReturnButton(vo, dataRow);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }

    /**
     * Builds the storage-location scan screen together with a summary of the selected bill line.
     */
    private void getPdaHtmlVoByStartStepStoreloc(DataRow dataRow, DataRow result) {
        // 抬头
        FormComponent formComponent = new FormComponentHandler()
                .build()
                    .setLabel("")
                    .setName("scannerStorelocCodeForm")
                    .setScanForm("y")
                    .addComponent(new TextBoxComponentHandler()
                            .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.storeloc_code")}))
                                .setName("storeloc_code")
                                .setFocus("y")
                                .setRequire("n")
                                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Same quantity source and subtraction as the end screen; ds_md_first_row must already be
        // in the row.
        DataRow dsMdFirstRow = dataRow.getObject("ds_md_first_row", DataRow.class);
        BigDecimal qty = dsMdFirstRow.getNumeric("qty");
        BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");
        BigDecimal unCmpQty = NumberUtils.subtract(qty, cmpQty);

        // scanInfo
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                    .setLabel("").setName("scanInfo")
                    .addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"))
                    .addInfo(messageHelper.get("column.audit_code"), dataRow.getString("audit_code"))
                    .addInfo(messageHelper.get("column.smd_code"), dataRow.getString("smd_code"))
                    .addInfo(messageHelper.get("column.store_code"), dataRow.getString("store_code"))
                    .addInfo(messageHelper.get("column.qty"), qty)
                    .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032", new Object[]{cmpQty, unCmpQty}), "cmpQtyAndUnCmpQty")
                    .addInfo(messageHelper.get("column.smd_name"), dsMdFirstRow.getString("smd_name"))
                    .addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dsMdFirstRow.getString("smd_type")));

        // Back and return both point to bill selection, and next points to the spare scan.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scanner_storeloc_code";
        String lastStep = "select_smd_code";
        String nextStep = "scanner_spare_code";

        // lastStep is passed twice, filling both the previous and the return positions.
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Called here and on the spare screen but not on the bill-selection screen, where
        // returnButton is defined as hidden.
        PdaUtils.addShowReturnButton(vo, dataRow);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }

    /**
     * Builds the first screen, where organisation, audit code and smd code are chosen from
     * selectors; the organisation defaults to the user's default org from authorityHelper.
     */
    private void getPdaHtmlVoByStartStep(DataRow dataRow, DataRow result) {
        // 抬头
        FormComponent formComponent = new FormComponentHandler()
                .build()
                    .setLabel("")
                    .setName("selectBillForm")
                    .addComponent(new SelectorBoxComponentHandler()
                            .build()
                                .setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org"))
                    .addComponent(new SelectorBoxComponentHandler()
                            .build()
                                .setLabel(messageHelper.get("column.audit_code"))
                                .setName("audit_code")
                                .setSelectorCode("eam_au_smd_hd_smd_mg_type"))
                    .addComponent(new SelectorBoxComponentHandler()
                            .build()
                                .setLabel(messageHelper.get("column.smd_code"))
                                .setName("smd_code")
                                .setSelectorCode("smd_code_by_eam_au_smd_dt"))
                    .addComponent(new SpanComponentHandler()
                            .build()
                                .setLabel(messageHelper.get("column.store_code"))
                                .setName("store_code").setRequire("n"));
        // Both previous and return are set to the selection step itself, since there is nothing
        // before it.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_smd_code";
        String nextStep = "scanner_storeloc_code";

        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // The three navigation buttons are defined here with their hide flags: next is shown,
        // while last and return start hidden and are revealed by later screens.
        vo.addButtonComponent(new ButtonComponentHandler()
                        .build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton")
                            .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler()
                        .build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton")
                            .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler()
                        .build()
                            .setLabel(messageHelper.get("eam.msg.0081"))
                            .setName("returnButton")
                            .setHide("y"));

        // Writes the selection screen into result under select_smd_code, whose submit reaches the
        // checkAuditBillDetail case of the dispatcher.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }
}
