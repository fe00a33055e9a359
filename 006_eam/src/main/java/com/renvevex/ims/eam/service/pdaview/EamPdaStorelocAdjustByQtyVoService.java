/*
 * Drives a multi-screen handheld flow that moves a spare-part stock quantity to a storage
 * location, one request per screen. The public dispatcher reads the current step from params, runs
 * the matching check or save on the injected adjust service, and then calls one private builder to
 * write the next screen into result. Each builder puts form, info, table and dialog components
 * into a PdaHtmlVo, records the step transition with addStep, and passes it to PdaUtils for
 * conversion. The step order is select_org_code, scan_to_storeloc_code, input_smd_code,
 * select_spare_nid_stock, input_quantity, and then a success screen that goes back to the location
 * scan.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamStorelocAdjustService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no state between requests. Values gathered on earlier screens, such as org_code,
 * store_code and storeloc_code, are read back from params on later screens.
 */
public class EamPdaStorelocAdjustByQtyVoService extends BaseService {
    /**
     * Does the checks and saves for every step. Each check runs before the next screen is built,
     * so a check that throws stops that screen from being written to result.
     */
    @Autowired
    private EamStorelocAdjustService eamStorelocAdjustService;

    /**
     * Takes the step the client submitted, validates or saves that step's input, and fills result
     * with the screen for the following step. For example, a submit at step "input_smd_code" runs
     * checkSmdCodeOfAdjustByQty and then returns the stock-selection table.
     */
    public DataRow storelocAdjustByQty(DataRow params, DataRow result) {
        String curStep = PdaUtils.getCurrentStep(params);

        switch (curStep) {
            // The first call has no real step yet, so it runs no check and only renders the
            // organisation and store selector.
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                break;

            case "select_org_code":
                // The org and store check must succeed before the location-scan screen is built,
                // because that screen shows org_code, store_code and store_name from params.
                this.eamStorelocAdjustService.checkOrgAndStore(params);
                this.getPdaHtmlVoByStepScanStorelocCode(params, result);
                break;

            case "scan_to_storeloc_code":
                this.eamStorelocAdjustService.checkStorelocCodeByQty(params);
                this.getPdaHtmlVoByStepInputSmdCode(params, result);
                break;

            case "input_smd_code":
                // The part-code check runs before the stock table is shown, so the table is only
                // offered for a code that passed the check.
                this.eamStorelocAdjustService.checkSmdCodeOfAdjustByQty(params);
                this.getPdaHtmlVoByStepSelectSnidStock(params, result);
                break;

            case "select_spare_nid_stock":
                // Called before the quantity screen is built, which reads smd_code, smd_name and
                // spare_qty from params for its default and its info lines.
                this.eamStorelocAdjustService.getSelSpareNidStock(params);
                this.getPdaHtmlVoByStepInputQty(params, result);
                break;

            case "input_quantity":
                // The pre-save check must come first. If it throws, saveByQty is never reached and
                // nothing is persisted.
                this.eamStorelocAdjustService.checkBeforeSaveByQty(params);
                this.eamStorelocAdjustService.saveByQty(params);
                this.getPdaHtmlVoByStepEnd(params, result);
                break;

            // An unknown step leaves result untouched, and the caller gets back the same object it
            // passed in.
            default:
                break;
        }

        // Returns the same DataRow that was passed in, now filled by whichever builder ran.
        return result;
    }

    /**
     * Builds the success screen. It summarises the saved adjustment from params and shows a tip
     * that sends the user back to the location scan rather than to org selection. No buttons are
     * set up on this screen.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // The target location is shown from storeloc_code, and the location under the wms.msg.0231
        // label comes from old_storeloc_code. All of these must already be in params when the save
        // step finishes.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(this.messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(this.messageHelper.get("column.to_storeloc_code"), params.getString("storeloc_code"))
                .addInfo(this.messageHelper.get("column.smd_code"), params.getString("smd_code"))
                .addInfo(this.messageHelper.get("column.smd_name"), params.getString("smd_name"))
                .addInfo(this.messageHelper.get("wms.msg.0680"), params.getString("qty"))
                .addInfo(this.messageHelper.get("wms.msg.0231"), params.getString("old_storeloc_code"));

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String curStep = PdaUtils.getCurrentStep(params);
        // Keeps the step model at input_quantity. The dialog below, not a form submit, is what
        // moves the flow on.
        String nextStep = "input_quantity";
        String curColName = nextStep;
        String lastStep = "select_org_code";
        pdaHtmlVo.addStep(curStep, nextStep, curColName, lastStep);
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        // After the tip closes, or after its button is pressed, the client skips to
        // scan_to_storeloc_code. The org and store chosen earlier are kept for the next
        // adjustment.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_to_storeloc_code")
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }

    /**
     * Builds the quantity entry screen. Its submit comes back to the dispatcher as input_quantity,
     * which triggers the check and the save.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        // The integer field is pre-filled with the selected stock's spare_qty. Confirming it
        // unchanged therefore moves the whole quantity, and typing a smaller number moves only
        // part of it.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{this.messageHelper.get("column.qty")}))
                        .setName("qty")
                        .setTag("int")
                        .setDefaultValue(params.getNumeric("spare_qty"))
                        .setRequire("y")
                        .setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // The append variant is used here, unlike the plain InfosComponentHandler on the
        // location-scan screen, and it lists code, name and available quantity under their own
        // keys.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
        scanInfoComponent.setLabel("").setName("scanInfo")
                .appendScanInfo(this.messageHelper.get("column.smd_code"), params.getString("smd_code"), "smd_code")
                .appendScanInfo(this.messageHelper.get("column.smd_name"), params.getString("smd_name"), "smd_name")
                .appendScanInfo(this.messageHelper.get("column.qty"), params.getNumeric("spare_qty"), "spare_qty");

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // Unlike the other builders, the previous step is fixed here rather than read from params.
        String prevStep = "input_smd_code";
        String curStep = "input_quantity";
        // The current and next step are both input_quantity, so the submit routes back to the
        // "input_quantity" case of the dispatcher.
        String nextStep = curStep;
        String curColName = nextStep;
        String lastStep = "select_org_code";
        pdaHtmlVo.addStep(prevStep, nextStep, curColName, lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        // Must come after addStep, because setInitButton chooses which buttons to show from the
        // step model that addStep filled in.
        this.setInitButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, curStep, params);
    }

    /**
     * Builds a table of stock rows for the scanned part. The user's choice is submitted as step
     * select_spare_nid_stock and handled by getSelSpareNidStock.
     */
    private void getPdaHtmlVoByStepSelectSnidStock(DataRow params, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        // The rows are bound under the dataset name ds_nid_stock, and the five column models added
        // below decide which fields each row shows.
        smdRecTableComponent.setBaseData("table", null, "ds_nid_stock");
        smdRecTableComponent.addColModel("smd_code", "n", null, null);
        smdRecTableComponent.addColModel("smd_name", "n", null, null);
        smdRecTableComponent.addColModel("spare_qty", "n", null, null);
        smdRecTableComponent.addColModel("spare_stat", "n", null, null);
        smdRecTableComponent.addColModel("storeloc_code", "n", null, null);
        // The rows are not built here. The client loads them from this endpoint.
        smdRecTableComponent.setUrl("/eam/eamStorelocManage/queryNotSpareNidStock");
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String curStep = PdaUtils.getCurrentStep(params);
        String nextStep = "select_spare_nid_stock";
        String curColName = nextStep;
        String lastStep = "select_org_code";
        pdaHtmlVo.addStep(curStep, nextStep, curColName, lastStep);
        pdaHtmlVo.addTableComponent(smdRecTableComponent);
        this.setInitButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }

    /**
     * Builds the part-code scan screen and shows the already accepted target location above the
     * input.
     */
    private void getPdaHtmlVoByStepInputSmdCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{this.messageHelper.get("column.smd_code")}))
                        .setName("smd_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // Only storeloc_code is echoed here, taken from params as confirmed by
        // checkStorelocCodeByQty.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
        scanInfoComponent.setLabel("").setName("scanInfo")
                .appendScanInfo(this.messageHelper.get("column.to_storeloc_code"), params.getString("storeloc_code"), "storeloc_code");

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String curStep = PdaUtils.getCurrentStep(params);
        String nextStep = "input_smd_code";
        String curColName = nextStep;
        String lastStep = "select_org_code";
        pdaHtmlVo.addStep(curStep, nextStep, curColName, lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        this.setInitButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }

    /**
     * Builds the target-location scan screen after org and store are confirmed. The three info
     * lines keep org_code, store_code and store_name visible and under their own keys.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{this.messageHelper.get("column.to_storeloc_code")}))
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
        // A submit from this screen comes back as scan_to_storeloc_code, which the dispatcher
        // routes to checkStorelocCodeByQty.
        String nextStep = "scan_to_storeloc_code";
        // This is the only builder in this file whose column name differs from its next step.
        String curColName = "input_smd_code";
        String lastStep = "select_org_code";
        pdaHtmlVo.addStep(curStep, nextStep, curColName, lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        this.setInitButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }

    /**
     * Builds the first screen: an org selector pre-set to the user's default org, a store
     * selector, and a hidden store_name span. All three values are carried forward in params.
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
                .addComponent(new SpanComponentHandler().build().setLabel(this.messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setHide("y")
                        .setRequire("n"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String curStep = "select_org_code";
        String nextStep = "scan_storeloc_code";
        String lastStep = curStep;
        // Here the step name is passed in both of the first two positions and the scan step in the
        // third, which is a different argument order from the other builders.
        pdaHtmlVo.addStep(curStep, curStep, nextStep, lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        // This is the one screen that reaches the select_org_code branch of setInitButton, so this
        // is where the button objects get created.
        this.setInitButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, curStep, params);
    }

    /**
     * Chooses the buttons from the step model's current step. It must run after addStep, since
     * with no step set the switch has nothing to match.
     */
    private void setInitButton(PdaHtmlVo pdaHtmlVo) {
        String curStep = pdaHtmlVo.getStepModel().getCurrentStep();
        switch (curStep) {
            // Only this branch creates button objects, and all but the next button start hidden.
            // The other branches only name buttons to show.
            case "select_org_code":
                // selectOrgButton jumps straight back to org selection from any screen where it is
                // shown.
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
                                .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(this.messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(this.messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y"));
                break;

            case "scan_to_storeloc_code":
                pdaHtmlVo.addShowButtonComponent(new String[]{"selectOrgButton"});
                break;

            // On the stock table both next and last are shown, because picking a row alone does
            // not submit.
            case "select_spare_nid_stock":
                pdaHtmlVo.addShowButtonComponent(new String[]{"nextButton", "lastButton"});
                break;

            // Covers the part-code and quantity screens: they offer going back and reselecting the
            // store.
            default:
                pdaHtmlVo.addShowButtonComponent(new String[]{"lastButton", "selectOrgButton"});
                break;
        }
    }

}
