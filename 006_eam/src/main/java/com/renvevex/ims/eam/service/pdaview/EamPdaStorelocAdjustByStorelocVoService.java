/*
 * Drives a handheld flow that moves everything in one source storage location to a target
 * location. The public dispatcher reads the step from params, calls a check or save on the
 * injected adjust service, and then has a private builder write the next screen into result. The
 * steps run select_org_code, scan_storeloc_code for the source, scan_to_storeloc_code for the
 * target, and then a success screen that returns to the source scan. Both the target-scan screen
 * and the success screen list the DataTable found in params under ds_eam_table.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamStorelocAdjustService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no state between calls. Org, store, both locations and the item table all travel in params
 * from step to step.
 */
public class EamPdaStorelocAdjustByStorelocVoService extends BaseService {
    /**
     * Does the checks and the save for each step. Each call comes before the next screen is built,
     * so a failing check leaves result without a new screen.
     */
    @Autowired
    private EamStorelocAdjustService eamStorelocAdjustService;

    /**
     * Validates what the current step submitted and renders the next screen. For example, a submit
     * at scan_storeloc_code runs checkOldStorelocCode and then shows the target-location scan
     * together with the items listed for the source.
     */
    public DataRow storelocAdjustByStoreloc(DataRow params, DataRow result) {
        String curStep = PdaUtils.getCurrentStep(params);

        switch (curStep) {
            case "start":
                // The first call runs no check and only renders the org and store selection form.
                this.getPdaHtmlVoByStartStep(params, result);
                break;

            case "select_org_code":
                this.eamStorelocAdjustService.checkOrgAndStore(params);
                this.getPdaHtmlVoByStepScanStorelocCode(params, result);
                break;

            case "scan_storeloc_code":
                // Must come before the target-scan screen is built, which reads ds_eam_table from
                // params and iterates its rows.
                this.eamStorelocAdjustService.checkOldStorelocCode(params);
                this.getPdaHtmlVoByStepScanToStorelocCode(params, result);
                break;

            case "scan_to_storeloc_code":
                // The check comes first, so saveByStoreloc is skipped whenever the check throws.
                this.eamStorelocAdjustService.checkBeforeSaveByStoreloc(params);
                this.eamStorelocAdjustService.saveByStoreloc(params);
                this.getPdaHtmlVoByStepEnd(params, result);
                break;

            // An unknown step returns result unchanged.
            default:
                break;
        }

        return result;
    }

    /**
     * Renders the summary after a save: org, store, source and target locations, and then one
     * block per row of ds_eam_table.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Precondition: params holds a DataTable under this key, because the loop below reads its
        // rows without a null check.
        DataTable dsEamTable = params.getObject("ds_eam_table", DataTable.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(this.messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(this.messageHelper.get("wms.msg.0231"), params.getString("storeloc_code"))
                .addInfo(this.messageHelper.get("column.to_storeloc_code"), params.getString("to_storeloc_code"));
        // A row counter used both to skip the separator before the first block and to make each
        // row's info keys unique.
        long i = 0L;

        for (DataRow dsEam : dsEamTable.getRows()) {
            // For two rows the keys come out as eam_model_code_0, eam_model_name_0 and cn_0, then
            // a blank row, then the same three keys ending in _1. An empty table adds no item
            // lines at all.
            if (i == 0L) {
                // The quantity shown comes from the row's cn column.
                historyInfoComponent
                        .addInfo(this.messageHelper.get("column.eam_model_code"), dsEam.getString("eam_model_code"), "eam_model_code_" + i)
                        .addInfo(this.messageHelper.get("column.eam_model_name"), dsEam.getString("eam_model_name"), "eam_model_name_" + i)
                        .addInfo(this.messageHelper.get("column.qty"), dsEam.getString("cn"), "cn_" + i);
            } else {
                historyInfoComponent.addInfoBlankRow()
                        .addInfo(this.messageHelper.get("column.eam_model_code"), dsEam.getString("eam_model_code"), "eam_model_code_" + i)
                        .addInfo(this.messageHelper.get("column.eam_model_name"), dsEam.getString("eam_model_name"), "eam_model_name_" + i)
                        .addInfo(this.messageHelper.get("column.qty"), dsEam.getString("cn"), "cn_" + i);
            }

            ++i;
        }

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String curStep = PdaUtils.getCurrentStep(params);
        // The step stays at scan_to_storeloc_code, and the dialog's skip, not a submit, leaves
        // this screen.
        String nextStep = "scan_to_storeloc_code";
        String curColName = nextStep;
        String lastStep = "select_org_code";
        pdaHtmlVo.addStep(curStep, nextStep, curColName, lastStep);
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        // After the success tip, the flow jumps to scan_storeloc_code so another source location
        // can be scanned under the same org and store.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_storeloc_code")
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }

    /**
     * Builds the target-location scan screen. The source location and the items it holds are
     * listed under the input so the user can confirm them before moving them.
     */
    private void getPdaHtmlVoByStepScanToStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{this.messageHelper.get("column.to_storeloc_code")}))
                        .setName("to_storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // Same precondition as on the success screen: a DataTable must be under ds_eam_table, or
        // the row loop fails.
        DataTable dsEamTable = params.getObject("ds_eam_table", DataTable.class);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
        // The source location comes first, under key storeloc_code, and the per-row item blocks
        // follow it.
        scanInfoComponent.setLabel("").setName("scanInfo").addInfo(this.messageHelper.get("wms.msg.0231"), params.getString("storeloc_code"), "storeloc_code");
        long i = 0L;

        // Uses the same numbering and blank-row separation as the success screen, so keys like
        // cn_0 and cn_1 stay distinct.
        for (DataRow dsEam : dsEamTable.getRows()) {
            if (i == 0L) {
                scanInfoComponent
                        .addInfo(this.messageHelper.get("column.eam_model_code"), dsEam.getString("eam_model_code"), "eam_model_code_" + i)
                        .addInfo(this.messageHelper.get("column.eam_model_name"), dsEam.getString("eam_model_name"), "eam_model_name_" + i)
                        .addInfo(this.messageHelper.get("column.qty"), dsEam.getString("cn"), "cn_" + i);
            } else {
                scanInfoComponent.addInfoBlankRow()
                        .addInfo(this.messageHelper.get("column.eam_model_code"), dsEam.getString("eam_model_code"), "eam_model_code_" + i)
                        .addInfo(this.messageHelper.get("column.eam_model_name"), dsEam.getString("eam_model_name"), "eam_model_name_" + i)
                        .addInfo(this.messageHelper.get("column.qty"), dsEam.getString("cn"), "cn_" + i);
            }

            ++i;
        }

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String curStep = PdaUtils.getCurrentStep(params);
        // A submit from here returns as scan_to_storeloc_code, which the dispatcher sends to the
        // check and the save.
        String nextStep = "scan_to_storeloc_code";
        String curColName = nextStep;
        String lastStep = "select_org_code";
        pdaHtmlVo.addStep(curStep, nextStep, curColName, lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        // Called after addStep so that the scan_to_storeloc_code branch shows selectOrgButton and
        // lastButton.
        this.setInitButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }

    /**
     * Builds the source-location scan shown after org and store are accepted, keeping org_code,
     * store_code and store_name on screen with their keys.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{this.messageHelper.get("wms.msg.0231")}))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(this.messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
                .addInfo(this.messageHelper.get("column.store_name"), params.getString("store_name"), "store_name");

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String curStep = PdaUtils.getCurrentStep(params);
        // A submit comes back as scan_storeloc_code, which routes to checkOldStorelocCode.
        String nextStep = "scan_storeloc_code";
        String curColName = "scan_to_storeloc_code";
        String lastStep = "select_org_code";
        pdaHtmlVo.addStep(curStep, nextStep, curColName, lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        this.setInitButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }

    /**
     * Builds the org and store selection form, with the org pre-set to the user's default org and
     * store_name carried as a hidden, optional span.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store")
                        .setRequire("y")
                        .setValueType("s"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setHide("y")
                        .setRequire("n"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String curStep = "select_org_code";
        String nextStep = "scan_storeloc_code";
        String lastStep = curStep;
        // The first two arguments are both select_org_code, so setInitButton takes the branch that
        // creates the buttons.
        pdaHtmlVo.addStep(curStep, curStep, nextStep, lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        this.setInitButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, curStep, params);
    }

    /**
     * Decides which buttons appear from the current step in the step model. It depends on addStep
     * having been called first.
     */
    private void setInitButton(PdaHtmlVo pdaHtmlVo) {
        String curStep = pdaHtmlVo.getStepModel().getCurrentStep();
        switch (curStep) {
            // Only three buttons are created here, with no return or refresh buttons, and just the
            // next button is visible at the start. Later branches refer to these names.
            case "select_org_code":
                pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.selectstore"))
                        .setName("selectOrgButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(this.messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"));
                break;

            // The source-scan screen offers only a way back to reselecting the store.
            case "scan_storeloc_code":
                pdaHtmlVo.addShowButtonComponent(new String[]{"selectOrgButton"});
                break;

            // The target-scan screen can also go back one step, to rescan the source location.
            case "scan_to_storeloc_code":
                pdaHtmlVo.addShowButtonComponent(new String[]{"selectOrgButton", "lastButton"});
                break;

            // No builder in this file reaches this branch with the steps it sets, but it still
            // shows the last and store-selection buttons.
            default:
                pdaHtmlVo.addShowButtonComponent(new String[]{"lastButton", "selectOrgButton"});
                break;
        }
    }

}
