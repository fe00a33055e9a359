/*
 * Drives a multi-step PDA screen flow for container stock audits. masPdaContStockId reads the
 * current step from the request params and runs MasContainerService checks (and, on the audit
 * step, a save). It then builds the next screen as a PdaHtmlVo of a form, info panels, an optional
 * scan-tip dialog and buttons, and writes it into result through PdaUtils.convertToStepVueJsonObj.
 * The start screen selects org_code, audit_code and cont_md_code, and the later screens scan a
 * storeloc_code and then cont_code values. The later builders read the mas_cont_au_hd,
 * mas_cont_md_hd, optional store_hd and mas_cont_au_dt_hd rows from the "row" entry of params and
 * remove that entry before conversion.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.conttramanage.MasContainerService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every screen builder is private and reached only through masPdaContStockId; messageHelper and
 * authorityHelper are not declared here and come from BaseService.
 */
public class MasPdaContStockIdVoService extends BaseService {
    /**
     * Turns the numeric cont_md_type value into its display name for the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Runs the access and audit checks, the audit save and the lookups that come before each
     * screen after the start one.
     */
    @Autowired
    private MasContainerService masContainerService;

    /**
     * Maps the step the client just submitted to the screen that follows it: "select_org_code"
     * yields the "scan_storeloc" screen, "scan_storeloc" yields the "scan_audit" screen, and
     * "scan_audit" saves the scan and builds a screen whose current step is "scan_storeloc". An
     * unknown step matches no case, and result comes back unchanged.
     */
    public DataRow masPdaContStockId(DataRow params, DataRow result) {
        String step = PdaUtils.getCurrentStep(params);
        switch (step) {
            // The start step runs no MasContainerService call and only builds the selection form.
            case "start":
                getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                masContainerService.checkContStockAu(params);
                getPdaHtmlVoByStepStockloc(result, params);
                break;
            case "scan_storeloc":
                masContainerService.checkContStockAu(params);
                getPdaHtmlVoByStepStockAudit(result, params);
                break;
            // Order matters here: both checks come first, then saveContAuDit, then
            // getContStockContMdData, and only then does getPdaHtmlVoByStepStockScan read qty and
            // cmp_qty from the row in params.
            case "scan_audit":
                masContainerService.checkContStockAu(params);
                masContainerService.checkContAuDit(params);
                masContainerService.saveContAuDit(params);
                masContainerService.getContStockContMdData(params);
                getPdaHtmlVoByStepStockScan(result, params);
                break;
        }

        // result is the same object that was passed in, filled in place by the builders.
        return result;
    }

    /**
     * Builds the screen shown after a container code is saved, with current step "scan_storeloc",
     * next "scan_audit" and back "select_org_code". While qty is still greater than cmp_qty, the
     * dialog sends the client on to scan another code. Otherwise it calls checkNextStockIdContMd
     * and sends the client back to the selection step.
     */
    private void getPdaHtmlVoByStepStockScan(DataRow result, DataRow params) {

        // The container code box is optional here (require "n"), unlike on the "scan_audit" screen
        // where it is required; pressing enter submits the next step.
        FormComponent formComponent = new FormComponentHandler().build()
            .setName("scanForm")
            .setScanForm("y")
            .addComponent(new TextBoxComponentHandler().build()
            	.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("cont_code")}))
                .setName("cont_code")
                .setRequire("n")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
            );
        // Expects params to hold "row" with mas_cont_au_hd, mas_cont_md_hd and mas_cont_au_dt_hd,
        // and optionally store_hd; the three required rows are used without null checks.
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
               .setLabel("")
               .setName("scanInfo")
               .addInfo(messageHelper.getColumn("org_code"),params.getString("org_code"));
        DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
        DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
        // store_hd is optional, so stockHd stays null when it is absent or empty, and the store
        // lines are left out of both panels.
        DataRow stockHd = null;
        if(row.existsAndNotEmpty("store_hd")){
        	stockHd = row.getObject("store_hd", DataRow.class);
        }
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
        scanInfoComponent
        .addInfo(messageHelper.getColumn("audit_code"),masContAuHd.getString("audit_code"))
        .addInfo(messageHelper.getColumn("cont_md_code"),masContAuDtHd.getString("cont_md_code"));
        if(stockHd != null) {
        	scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"));
        }
        // The second line shows the completed count over the remainder, where the remainder is
        // NumberUtils.subtract(qty, cmp_qty); for example, qty 10 and cmp_qty 4 read "4/6".
        scanInfoComponent
        .addInfo(messageHelper.getColumn("sin_lb_qty"),masContAuDtHd.getString("qty"))
        .addInfo(messageHelper.get("mas.msg.1113")+"/"+messageHelper.get("eam.msg.0372"),masContAuDtHd.getString("cmp_qty")+"/"+NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")))
        .addInfo(messageHelper.getColumn("cont_md_name"),masContMdHd.getString("cont_md_name"));
        // cont_md_type is read as an int and turned into its display name by ColumnMapHelper.
        String scanContMdTypeName = columnMapHelper.getColumnValueName("cont_md_type",masContMdHd.getInt("cont_md_type"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"),scanContMdTypeName);
        // The storage location is optional on the earlier screen, so it is listed only when a
        // non-empty storeloc_code came in.
        if(params.existsAndNotEmpty("storeloc_code")) {
        	scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"),params.getString("storeloc_code"));
        }

        // Records the last operation, including the cont_code just scanned and the store name,
        // neither of which the scan panel shows.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
            .setName("historyInfo")
        	.addInfo(messageHelper.getColumn("org_code"),params.getString("org_code"));
        historyInfoComponent
        .addInfo(messageHelper.getColumn("audit_code"),masContAuHd.getString("audit_code"))
        .addInfo(messageHelper.getColumn("cont_md_code"),masContAuDtHd.getString("cont_md_code"))
        .addInfo(messageHelper.getColumn("cont_code"),params.getString("cont_code"));
        if(stockHd != null) {
        	historyInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"))
            .addInfo(messageHelper.getColumn("store_name"), stockHd.getString("store_name"));
        }
        if(params.existsAndNotEmpty("storeloc_code")) {
        	historyInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"),params.getString("storeloc_code"));
        }
        historyInfoComponent
        .addInfo(messageHelper.getColumn("cont_md_name"),masContMdHd.getString("cont_md_name"));
        String historyContMdTypeName = columnMapHelper.getColumnValueName("cont_md_type",masContMdHd.getInt("cont_md_type"));
        historyInfoComponent.addInfo(messageHelper.get("mas.msg.2104"),historyContMdTypeName);


        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc";
        String nextStep = "scan_audit";
        String lastStep = "select_org_code";
        // The arguments are back, current, next and first step; back and first are both
        // "select_org_code" here.
        vo.addStep(lastStep, currentStep, nextStep,lastStep);
        vo.setFormComponent(formComponent);
        // With qty 10 and cmp_qty 9, the success tip shows and the client jumps to "scan_audit"
        // with cont_code cleared; with qty 10 and cmp_qty 10, the else branch runs.
        if(NumberUtils.greater(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty"))){
        	vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(nextStep)
                    .addClearComponent(new String[]{"cont_code"})
                    .setCloseTime(2000));
        	vo.addInfoComponent(scanInfoComponent);
        	vo.addInfoComponent(historyInfoComponent);
        }else{
        	//获得下一个实物标识需要扫描的容器明细
        	masContainerService.checkNextStockIdContMd(params);
        	// The message is formatted with cont_md_code read from params after
        	// checkNextStockIdContMd has run, and the dialog jumps back to "select_org_code".
        	DialogComponent dialogComponent = new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("mas.msg.2110",new Object[]{params.getString("cont_md_code")}))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(lastStep)
                    .setCloseTime(2000);
        	// Only the exact value "y" keeps audit_code for the next selection; any other value,
        	// null included, clears audit_code as well as cont_md_code.
        	String isScanNextContmd = params.getString("is_scan_next_contmd");
        	if("y".equals(isScanNextContmd)) {
        		//只清空容器明细
        		dialogComponent.addClearComponent(new String[]{"cont_md_code"});
        	}else {
        		//清空审核单和容器明细
        		dialogComponent.addClearComponent(new String[]{"audit_code","cont_md_code"});
        	}
        	vo.setDialogComponent(dialogComponent);
        	// The scan panel is hidden in this branch, so only the history panel stays visible.
        	scanInfoComponent.setHide("y");
        	vo.addInfoComponent(scanInfoComponent);
        	vo.addInfoComponent(historyInfoComponent);
        }
        vo.addShowButtonComponent(new String[]{"returnButton"});
        // "row" is dropped from params so it is not handed on to convertToStepVueJsonObj with the
        // other params; the other scan builders do the same.
        if (params.exists("row")){
        	params.remove("row");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the container code scan screen shown after a storage location is submitted. Unlike
     * getPdaHtmlVoByStepStockScan, it has no dialog and no history panel, and both its current and
     * next step are "scan_audit".
     */
    private void getPdaHtmlVoByStepStockAudit(DataRow result, DataRow params) {

        // cont_code is required on this screen.
        FormComponent formComponent = new FormComponentHandler().build()
            .setName("scanForm")
            .setScanForm("y")
            .addComponent(new TextBoxComponentHandler().build()
            	.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("cont_code")}))
                .setName("cont_code")
                .setRequire("y")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
            );
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
               .setLabel("")
               .setName("scanInfo")
               .addInfo(messageHelper.getColumn("org_code"),params.getString("org_code"));
        DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
        DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
        DataRow stockHd = null;
        if(row.existsAndNotEmpty("store_hd")){
        	stockHd = row.getObject("store_hd", DataRow.class);
        }
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
        scanInfoComponent
        .addInfo(messageHelper.getColumn("audit_code"),masContAuHd.getString("audit_code"))
        .addInfo(messageHelper.getColumn("cont_md_code"),masContAuDtHd.getString("cont_md_code"));
        if(stockHd != null) {
        	scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"));
        }
        scanInfoComponent
        .addInfo(messageHelper.getColumn("sin_lb_qty"),masContAuDtHd.getString("qty"))
        .addInfo(messageHelper.get("mas.msg.1113")+"/"+messageHelper.get("eam.msg.0372"),masContAuDtHd.getString("cmp_qty")+"/"+NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")))
        .addInfo(messageHelper.getColumn("cont_md_name"),masContMdHd.getString("cont_md_name"));
        String scanContMdTypeName = columnMapHelper.getColumnValueName("cont_md_type",masContMdHd.getInt("cont_md_type"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"),scanContMdTypeName);
        // Adds the location line only when a non-empty storeloc_code was submitted on the previous
        // screen.
        if(params.existsAndNotEmpty("storeloc_code")) {
        	scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"),params.getString("storeloc_code"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_audit";
        String nextStep = "scan_audit";
        String lastStep = "scan_storeloc";
        String firstStep = "select_org_code";
        // Back goes to "scan_storeloc", while the fourth argument, the first step, is
        // "select_org_code".
        vo.addStep(lastStep, currentStep, nextStep,firstStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Shows the back and return buttons by name; they are created only on the start screen.
        vo.addShowButtonComponent(new String[]{"lastButton","returnButton"});
        if (params.exists("row")){
        	params.remove("row");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the storage location scan screen reached from the selection step, with back and first
     * step both "select_org_code" and next step "scan_audit". The location box is optional
     * (require "n"), and later screens list a location only when one was entered.
     */
    private void getPdaHtmlVoByStepStockloc(DataRow result, DataRow params) {

        FormComponent formComponent = new FormComponentHandler().build()
            .setName("scanForm")
            .setScanForm("y")
            .addComponent(new TextBoxComponentHandler().build()
            	.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("storeloc_code")}))
                .setName("storeloc_code")
                .setRequire("n")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
            );
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
               .setLabel("")
               .setName("scanInfo")
               .addInfo(messageHelper.getColumn("org_code"),params.getString("org_code"));
        DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
        DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
        DataRow stockHd = null;
        if(row.existsAndNotEmpty("store_hd")){
        	stockHd = row.getObject("store_hd", DataRow.class);
        }
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
        scanInfoComponent
        .addInfo(messageHelper.getColumn("audit_code"),masContAuHd.getString("audit_code"))
        .addInfo(messageHelper.getColumn("cont_md_code"),masContAuDtHd.getString("cont_md_code"));
        if(stockHd != null) {
        	scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"));
        }
        scanInfoComponent
        .addInfo(messageHelper.getColumn("sin_lb_qty"),masContAuDtHd.getString("qty"))
        .addInfo(messageHelper.get("mas.msg.1113")+"/"+messageHelper.get("eam.msg.0372"),masContAuDtHd.getString("cmp_qty")+"/"+NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")))
        .addInfo(messageHelper.getColumn("cont_md_name"),masContMdHd.getString("cont_md_name"));
        String scanContMdTypeName = columnMapHelper.getColumnValueName("cont_md_type",masContMdHd.getInt("cont_md_type"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"),scanContMdTypeName);


        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc";
        String nextStep = "scan_audit";
        String lastStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep,lastStep);
        vo.setFormComponent(formComponent);
        // Adds an empty, hidden historyInfo panel ahead of the scan panel;
        // getPdaHtmlVoByStepStockScan later fills a panel with the same name.
        vo.addInfoComponent(new InfosComponentHandler().build()
            .setName("historyInfo")
            .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
            .setHide("y")
        );
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent(new String[]{"returnButton"});
        if (params.exists("row")){
        	params.remove("row");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the first screen: required selectors for org_code (defaulting to
     * authorityHelper.getDefOrgCode("select")), audit_code and cont_md_code, plus an optional
     * store_code span. It is the only builder that creates returnButton, lastButton and
     * nextButton, which later screens show by name through addShowButtonComponent.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
        .setLabel("")
        .setName("selectOrgCodeForm")
        .addComponent(new SelectorBoxComponentHandler().build()
            .setLabel(messageHelper.get("column.org_code"))
            .setName("org_code")
            .setDefaultValue(authorityHelper.getDefOrgCode("select"))
            .setSelectorCode("ims_org")
            .setRequire("y")
            .setValueType("s")
        )
        .addComponent(new SelectorBoxComponentHandler().build()
        	.setLabel(messageHelper.getColumn("audit_code"))
            .setName("audit_code")
            .setSelectorCode("mas_cont_au_stock")
            .setRequire("y")
            .setValueType("s")
        )
        .addComponent(new SelectorBoxComponentHandler().build()
        	.setLabel(messageHelper.getColumn("cont_md_code"))
            .setName("cont_md_code")
            .setSelectorCode("mas_cont_au_dt_stock")
            .setRequire("y")
            .setValueType("s")
        );
        // store_code is a span rather than an input and is not required.
        formComponent.addComponent(new SpanComponentHandler().build()
                .setLabel(messageHelper.get("column.store_code"))
                .setName("store_code")
                .setRequire("n")
                .setHide("n")
            );
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_storeloc";
        // 后退直接退出，这里把上一步骤设置成跟自己一样
        vo.addStep(currentStep, currentStep, nextStep,currentStep);
        vo.setFormComponent(formComponent);
        // returnButton and lastButton start hidden and nextButton starts visible; each later
        // screen chooses which of them to show.
        vo.addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("mas.msg.2111"))
            .setName("returnButton")
            .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.laststep"))
            .setName("lastButton")
            .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
            .setName("nextButton")
            .setHide("n")
        );
        // params is passed through as received, since this step never adds a "row" entry to
        // remove.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
