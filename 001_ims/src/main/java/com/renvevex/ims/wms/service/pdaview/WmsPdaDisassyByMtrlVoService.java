/*
 * Runs a step-by-step PDA screen: each request names its current step, `disassyByMtrl` dispatches
 * on it, validates the submitted value through `WmsDisassyByMtrlService`, and writes the next page
 * into `result`. Each page is built by a private builder that puts a form, info panels, button
 * visibility and step wiring into a `PdaHtmlVo`, then hands it to
 * `PdaUtils.convertToStepVueJsonObj`. State between steps is carried in the `params` `DataRow`:
 * `is_scan_storeloc`, the routing keys `next_action_af_storeloc` and `next_action_af_prod`,
 * `doc_is_comp` and `prod_is_save`. The sequence is: pick a `disassy_code`, an optional storeloc
 * scan, a product scan, an optional lotno, then quantity and save. It then loops back to a
 * storeloc or product scan, or returns to the start page when `doc_is_comp` is "y". A
 * `ClientConfirmException` from any check becomes a confirm page instead of propagating.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsDisassyByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-request state of its own: every method works only on the `params` and `result` rows
 * passed in, the injected service, and the `messageHelper` and `authorityHelper` inherited from
 * `BaseService`.
 */
public class WmsPdaDisassyByMtrlVoService extends BaseService {
    /**
     * Performs every check and the save; this class only decides which page follows each call.
     */
    @Autowired
    private WmsDisassyByMtrlService wmsDisassyByMtrlService;

    /**
     * Entry point for each PDA submit: `params` holds the form values and step name, and `result`
     * is filled with the next page and returned. When no builder is reached, `result` comes back
     * as it was passed in. That happens for an unknown step, or a routing key that matches none of
     * its branches.
     */
    public DataRow disassyByMtrl(DataRow params, DataRow result) {
        // The step name picks the case; a null value here would make the string switch throw
        // `NullPointerException`, which the catch below does not handle.
        String currentStep = PdaUtils.getCurrentStep(params);
        // Only `ClientConfirmException` is caught, so any service check below can stop the flow by
        // throwing it, and the builders after that check never run.
        try {
            switch (currentStep) {
                // First call for the screen: show the document selection form.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // Submitted from the start page. The document is checked first, then the
                // `is_scan_storeloc` checkbox decides whether a storeloc page or the product page
                // comes next.
                case "select_disassy_code":

                    wmsDisassyByMtrlService.checkDoc(params);

                    if ("y".equals(params.getString("is_scan_storeloc"))) {
                        getPdaHtmlVoByStorelocCode(params, result);
                        break;
                    }

                    // Without storeloc scanning the flow goes straight to the product page; that
                    // page's back target becomes `select_disassy_code`, because that is this
                    // request's step.
                    getPdaHtmlVoByProdCode(params, result);
                    break;
                case "scan_storeloc_code":
                    // An empty `storeloc_code` is not rejected: no check runs and the product page
                    // is shown, so the storeloc scan can be passed over. The first storeloc page
                    // allows this by marking the field as not required.
                    if(params.notExistsOrIsEmpty("storeloc_code")){
                        getPdaHtmlVoByProdCode(params, result);
                        break;
                    }else{
                        wmsDisassyByMtrlService.checkDoc(params);

                        // Clears the marker that the `input_disassy_qty` case sets after a save,
                        // so it stays "y" only until the next scan is submitted.
                        params.setString("prod_is_save", null);

                        // The routing key is read only after `checkStoreloc` has run. A value
                        // matching none of the three branches writes no page, and `result` is
                        // returned unchanged.
                        wmsDisassyByMtrlService.checkStoreloc(params);
                        if("scan_prod_code".equals(params.getString("next_action_af_storeloc"))){
                            getPdaHtmlVoByProdCode(params, result);
                        }else if("scan_lotno".equals(params.getString("next_action_af_storeloc"))){
                            getPdaHtmlVoByLotno(params, result);
                        }else if("input_disassy_qty".equals(params.getString("next_action_af_storeloc"))){
                            getPdaHtmlVoByInputQty(params, result);
                        }
                        break;
                    }
                // Product submit, in the same order as the storeloc case: document check, clear
                // `prod_is_save`, product check, then route on `next_action_af_prod`. It goes to
                // either the lot page or the quantity page, and an unmatched key writes no page.
                case "scan_prod_code":
                    wmsDisassyByMtrlService.checkDoc(params);

                    params.setString("prod_is_save", null);

                    wmsDisassyByMtrlService.checkProdCode(params);

                    if("scan_lotno".equals(params.getString("next_action_af_prod"))){
                        getPdaHtmlVoByLotno(params, result);
                    }else if("input_disassy_qty".equals(params.getString("next_action_af_prod"))){
                        getPdaHtmlVoByInputQty(params, result);
                    }
                    break;
                // Lot submit: after the document and lot checks there is only one way on, the
                // quantity page.
                case "scan_lotno":
                    wmsDisassyByMtrlService.checkDoc(params);

                    wmsDisassyByMtrlService.checkLotno(params);

                    getPdaHtmlVoByInputQty(params, result);
                    break;
                case "input_disassy_qty":
                    wmsDisassyByMtrlService.checkDoc(params);

                    // `checkDisassyQty` runs before `savaData`, so an exception it throws stops
                    // the request before the save is called.
                    wmsDisassyByMtrlService.checkDisassyQty(params);

                    wmsDisassyByMtrlService.savaData(params);

                    // the whole document is done: go back to the start page
                    if(params.existsAndNotEmpty("doc_is_comp") && "y".equals(params.getString("doc_is_comp"))) {
                        getPdaHtmlVoByStartStep(params, result);
                        break;
                    }
                    // If the document is not complete the flow loops. It returns to a required
                    // storeloc scan when that mode is on, otherwise to a fresh product scan, and
                    // both pages show a success tip and the just-saved values.
                    if ("y".equals(params.getString("is_scan_storeloc"))) {
                        getPdaHtmlVoByStepEndStorelocCode(params, result);
                    } else {
                        getPdaHtmlVoByStepEndProdCode(params, result);
                    }
                    // Set only after the page is built, so anything reading `params` during that
                    // build still sees the earlier value; on the `doc_is_comp` path above it is
                    // never set.
                    params.setString("prod_is_save", "y");
                    break;
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // `PdaUtils` builds the default confirm page from the exception together with this
            // request's `params` and `result`, and its return value is what the caller receives.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Builds the start page: selectors for `org_code`, `store_code` and `disassy_code` plus the
     * `is_scan_storeloc` checkbox. It also acts as the finish page of a completed document, adding
     * a last-operation panel and a success tip in that case.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The `org_code` default comes from `authorityHelper`, and the store default is carried
        // over from `params` when present. `disassy_code` always starts empty, so after a
        // completed document the store stays chosen while a new document must be picked.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store")
                        .setDefaultValue(params.existsAndNotEmpty("store_code") ? params.getString("store_code") : null))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.disassy_code"))
                        .setName("disassy_code")
                        .setSelectorCode("wms_disassy")
                        .setDefaultValue(null))
                .addComponent(new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "is_scan_storeloc")
                        .setRequire("n").addParams("y", messageHelper.get("mas.msg.0569"), null, messageHelper.get("mas.msg.1030"))
                        .setDefaultValue(null));

        PdaHtmlVo vo = new PdaHtmlVo();
        // The page's step name matches the dispatcher's `select_disassy_code` case.
        String currentStep = "select_disassy_code";
        String nextStep = "scan_storeloc_code";
        // Last and current step are both `select_disassy_code`, since nothing precedes the start
        // page. `scan_storeloc_code` is named as next even when the checkbox is off, because the
        // dispatcher branches on `is_scan_storeloc` itself.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // Must come after `addStep`: `setButtonComponent` reads the current step from
        // `vo.getStepModel()` to decide which buttons to add.
        setButtonComponent(vo, params);

        // The history panel and success tip are added only after a save that finished the
        // document; a first visit shows the bare form.
        if(params.existsAndNotEmpty("doc_is_comp") && "y".equals(params.getString("doc_is_comp"))) {
            InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
            historyInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
            historyInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));
            historyInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
            historyInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
            // Quantity is listed only when present, while the other history rows are added even
            // when their values are empty.
            if(params.existsAndNotEmpty("disassy_qty")) {
                historyInfoComponent.addInfo(messageHelper.getColumn("disassy_qty"), params.getString("disassy_qty"));
            }
            vo.addInfoComponent(historyInfoComponent);
            // The tip skips back to this same step and clears `disassy_code`, in line with the
            // null default on that selector.
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .addClearComponent("disassy_code")
                    .setCloseTime(2000));
        }

        // Writes the page into `result` through `PdaUtils`; each builder ends with this call using
        // its own current step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Adds buttons only when the page's step is `select_disassy_code`, which in this class happens
     * only from the start page. Later pages name these same buttons through
     * `addShowButtonComponent`.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_disassy_code":
                // Three buttons: a hidden one that skips back to `select_disassy_code` on click, a
                // hidden `lastButton` and a visible `nextButton`.
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("mas.msg.0504"))
                        .setName("select_disassy_code")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_disassy_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"));
                break;
            default:
                break;
        }
    }

    /**
     * Storeloc scan page, shown from the start page when `is_scan_storeloc` is "y". The field is
     * not required, which is what lets an empty submit fall through to the product page in the
     * dispatcher.
     */
    private void getPdaHtmlVoByStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code")))
                        .setName("storeloc_code")
                        .setRequire("n")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // The context panel is repeated on every scan page. It has fixed rows for `org_code`,
        // `disassy_code`, `prod_code`, `store_code`, `cmp_qty_and_uncmp_qty`, `prod_name` and
        // `prod_desc`, then `lotno` and `sku_code` only when non-empty.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));

        if (params.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
        }
        if (params.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_disassy_code";
        String currentStep = "scan_storeloc_code";
        String nextStep = "scan_prod_code";
        // The back target is fixed to `select_disassy_code` here, whereas the storeloc page shown
        // after a save names itself as its own last step.
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Only the hidden jump-to-start button is named, so this page offers a way back to
        // document selection but no next button.
        vo.addShowButtonComponent("select_disassy_code");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Product scan page, with a required selector using the `wms_disassy_prod` code and a string
     * value type. Unlike the product page shown after a save, it sets no enter trigger override.
     */
    private void getPdaHtmlVoByProdCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("prod_code")))
                        .setName("scan_prod_code")
                        .setSelectorCode("wms_disassy_prod")
                        .setRequire("y")
                        .setFocus("y")
                        .setValueType("s")

                );

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));

        if (params.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
        }

        if (params.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        }

        // The scanned storeloc is listed only in storeloc mode, and its value is passed through
        // `getObject` rather than `getString`.
        if(params.existsAndNotEmpty("is_scan_storeloc") && "y".equals(params.getString("is_scan_storeloc"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // The back target is whichever step submitted this request. That is `select_disassy_code`
        // when storeloc scanning is off, and `scan_storeloc_code` after an empty or accepted
        // storeloc submit.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_prod_code";
        String nextStep = "scan_lotno";
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // `lastButton` is offered only in storeloc mode, where a storeloc page exists to go back
        // to; both modes keep the jump-to-start and next buttons.
        if(params.existsAndNotEmpty("is_scan_storeloc") && "y".equals(params.getString("is_scan_storeloc"))) {
            vo.addShowButtonComponent("lastButton", "select_disassy_code", "nextButton");
        }else {
            vo.addShowButtonComponent("select_disassy_code", "nextButton");
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Lot scan page, shown when a storeloc or product check leaves its routing key at
     * `scan_lotno`. The lot field is required, and pressing enter submits the next step.
     */
    private void getPdaHtmlVoByLotno(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("lotno")))
                        .setName("scan_lotno")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));

        if (params.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
        }

        if (params.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        }

        if(params.existsAndNotEmpty("is_scan_storeloc") && "y".equals(params.getString("is_scan_storeloc"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // The back target is the storeloc or product step that routed here.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_lotno";
        String nextStep = "input_disassy_qty";
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Offers the jump-to-start button and `lastButton`, but no next button, since enter on the
        // field submits.
        vo.addShowButtonComponent("select_disassy_code", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Quantity page, reached from the storeloc, product or lot step; the integer field is required
     * and enter submits it.
     */
    private void getPdaHtmlVoByInputQty(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("disassy_qty")))
                        .setName("disassy_qty")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));

        if (params.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
        }

        if (params.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        }

        if(params.existsAndNotEmpty("is_scan_storeloc") && "y".equals(params.getString("is_scan_storeloc"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // As on the lot page, the submitting step becomes the back target. For example, it is
        // `scan_lotno` after a lot scan, or `scan_prod_code` when the product check routed
        // straight here.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "input_disassy_qty";
        // The declared next step is `scan_storeloc_code`. After the save, though, the dispatcher
        // picks the follow-up page from `doc_is_comp` and `is_scan_storeloc` regardless.
        String nextStep = "scan_storeloc_code";
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        vo.addShowButtonComponent("select_disassy_code", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Page shown after a save in storeloc mode: a fresh storeloc scan plus the success tip and a
     * panel of the saved values. Unlike the first storeloc page, the field is required here.
     */
    private void getPdaHtmlVoByStepEndStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code")))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));

        if (params.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
        }

        if (params.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc_code";
        String nextStep = "scan_prod_code";
        // Last and current step are both `scan_storeloc_code`, so the back target is this page
        // itself rather than the start page.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // The history panel is built from the same `params` that `savaData` received, including
        // `disassy_qty` when present; `lotno` and `sku_code` are added only when non-empty.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        historyInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
        historyInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));

        if (params.existsAndNotEmpty("lotno")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
        }
        if (params.existsAndNotEmpty("sku_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        }
        if (params.existsAndNotEmpty("disassy_qty")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("disassy_qty"), params.getString("disassy_qty"));
        }

        vo.addInfoComponent(historyInfoComponent);

        // Only `lastButton` is named, not the jump-to-start button that the first storeloc page
        // offers.
        vo.addShowButtonComponent("lastButton");

        // The success tip skips back to this same step when it closes.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("cont_code")
                .setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Page shown after a save without storeloc mode: a fresh product scan with the success tip and
     * history panel. Unlike the first product page, its selector has an enter trigger override
     * that submits the next step.
     */
    private void getPdaHtmlVoByStepEndProdCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("prod_code")))
                        .setName("scan_prod_code")
                        .setSelectorCode("wms_disassy_prod")
                        .setRequire("y")
                        .setFocus("y")
                        .setValueType("s")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));

        if (params.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
        }

        if (params.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        }

        if(params.existsAndNotEmpty("is_scan_storeloc") && "y".equals(params.getString("is_scan_storeloc"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_prod_code";
        String nextStep = "scan_lotno";
        // Declares itself as its own last step, like the storeloc page shown after a save.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Same history rows as the storeloc version, taken from the `params` just saved.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        historyInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"));
        historyInfoComponent.addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"));

        if (params.existsAndNotEmpty("lotno")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"));
        }
        if (params.existsAndNotEmpty("sku_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        }
        if (params.existsAndNotEmpty("disassy_qty")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("disassy_qty"), params.getString("disassy_qty"));
        }

        vo.addInfoComponent(historyInfoComponent);

        // Same buttons as the first product page uses when storeloc scanning is off.
        vo.addShowButtonComponent("select_disassy_code", "nextButton");

        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("cont_code")
                .setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
