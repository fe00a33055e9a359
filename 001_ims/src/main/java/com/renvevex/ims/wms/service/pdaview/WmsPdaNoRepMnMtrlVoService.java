/*
 * Runs a step-by-step handheld (PDA) screen flow that takes a store, an optional location and
 * material scan, a license-plate (LPN) row and a quantity, then books the quantity. outBoundByLpn
 * reads the step name the client sends, has WmsNoRepMnMtrlService validate or save, and writes the
 * next screen into result through one of the getPdaHtmlVo* builders. The params row carries values
 * between steps, such as org_code, store_code, store_name, storeloc_code, ds_lpn_table and
 * last_step, so later steps rely on earlier ones having filled it. The usual order is start,
 * select_store, scan_storeloc_code, an optional scan_mtrl_code, before_stock_qty and stock_qty,
 * after which the end screen jumps back to the location scan.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsNoRepMnMtrlService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no state of its own beyond the injected service; each request rebuilds its screen from
 * params.
 */
public class WmsPdaNoRepMnMtrlVoService extends BaseService {
    /**
     * All validation, saving, the light call and the LPN table query go through this service; this
     * class only routes steps and builds screens.
     */
    @Autowired
    private WmsNoRepMnMtrlService wmsPdaMnProdNoRepMnMtrlService;

    /**
     * Chooses a branch by the current step name, validates with the service, then renders the
     * following screen into result. A step name that matches no case falls through and returns
     * result untouched.
     */
    public DataRow outBoundByLpn(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_store":
                    // user_code is put into params before the org and store checks, so they run
                    // with the signed-in user's code present.
                    params.setString("user_code", this.requestHelper.getUser().getUserCode());
                    this.checkHelper.checkData("ims_org", params, 1L);
                    // The store row returned by the check supplies store_name, which the location
                    // and quantity screens later display from params.
                    DataRow bsStore = this.checkHelper.checkData("bs_store", params, 328201L);
                    params.setString("store_name", bsStore.getString("store_name"));
                    this.getPdaHtmlVoByStepScanStorelocCode(params, result);
                    break;
                case "scan_storeloc_code":
                    this.wmsPdaMnProdNoRepMnMtrlService.checkSingleLpnCountingScanStorelocCode(params);
                    // A non-empty skip value routes to the material scan screen first; otherwise
                    // the flow goes straight to the LPN table.
                    if (params.existsAndNotEmpty("skip")) {
                        this.getPdaHtmlVoByStepScanMtrlCode(params, result);
                    } else {
                        this.getPdaHtmlVoByStepStirDt(params, result);
                    }
                    break;
                case "scan_mtrl_code":
                    this.wmsPdaMnProdNoRepMnMtrlService.checkLibraryLpnMergeScan(params);
                    this.getPdaHtmlVoByStepStirDt(params, result);
                    break;
                // Reached when the user submits the LPN table screen; a permission check runs
                // before the quantity screen is built from the table row.
                case "before_stock_qty":
                    this.wmsPdaMnProdNoRepMnMtrlService.checkPower(params);
                    this.getPdaHtmlVoByLpnQty(params, result);
                    break;
                case "stock_qty":
                    // Order matters: the check runs before the save and the light call, so a
                    // failing check throws before anything is written.
                    this.wmsPdaMnProdNoRepMnMtrlService.checkSingleLpnCounting(params);
                    this.wmsPdaMnProdNoRepMnMtrlService.saveByTsMtrl(params);
                    this.wmsPdaMnProdNoRepMnMtrlService.lightsOut(params);
                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds the first screen: a required org selector that defaults to the user's default org and
     * a store selector. Its step model names select_store as current, so submitting it comes back
     * through the select_store branch.
     */
    public void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = (new FormComponentHandler()).build().setName("selectOrgCodeForm").addComponent((new SelectorBoxComponentHandler()).build().setLabel(this.messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(this.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y").setValueType("s")).addComponent((new SelectorBoxComponentHandler()).build().setLabel(this.messageHelper.get("column.store_code")).setName("store_code").setSelectorCode("bs_store"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_store";
        String nextStep = "scan_storeloc_code";
        // Last step and current step are both select_store, so this screen has no earlier step to
        // return to.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Only the select_store step creates the four named buttons; the other listed steps add none
     * and only name which of them to show. Steps not listed add nothing.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_store":
                // The select_store button is hidden here and, when shown on later steps, jumps
                // back to store selection through skipToStep; only nextButton is visible on this
                // first screen.
                vo.addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("wms.msg.0425")).setName("select_store").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_store")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"));
                break;
            case "scan_mtrl_code":
            case "stock_qty":
                vo.addShowButtonComponent(new String[]{"select_store", "lastButton"});
                break;
            case "before_stock_qty":
                vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
                break;
            case "scan_storeloc_code":
                // The location screen shows only the button that returns to store selection.
                vo.addShowButtonComponent(new String[]{"select_store"});
        }

    }

    /**
     * The location field is optional (require n), and pressing enter submits the form, which
     * returns as scan_storeloc_code. The info panel repeats org, store and store name taken from
     * params.
     */
    public void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = (new FormComponentHandler()).build().setName("scanForm").setScanForm("y").addComponent((new TextBoxComponentHandler()).build().setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{this.messageHelper.get("column.storeloc_code")})).setName("storeloc_code").setRequire("n").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = (new AppendInfosComponentHandler()).build().setName("scanInfo").addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code")).addInfo(this.messageHelper.get("column.store_code"), params.getString("store_code")).addInfo(this.messageHelper.get("column.store_name"), params.getString("store_name"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_store";
        String currentStep = "scan_storeloc_code";
        String nextStep = "select_lpn";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Unlike the location, the material code is required. The location line is added to the info
     * panel only when params holds a non-null storeloc_code.
     */
    public void getPdaHtmlVoByStepScanMtrlCode(DataRow params, DataRow result) {
        FormComponent formComponent = (new FormComponentHandler()).build().setName("scanForm").setScanForm("y").addComponent((new TextBoxComponentHandler()).build().setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{this.messageHelper.get("column.mtrl_code")})).setName("mtrl_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = (new AppendInfosComponentHandler()).build().setName("scanInfo");
        if (params.existsAndNotNull("storeloc_code")) {
            scanInfoComponent.addInfo(this.messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_storeloc_code";
        String currentStep = "scan_mtrl_code";
        String nextStep = "select_lpn";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Uses only the first row of ds_lpn_table and fails with a business message if the table is
     * empty. Its quantity and material fields are copied into params so the info panel, the
     * default quantity and the end screen can read them. For example, a first row with lpn_qty 12
     * prefills the quantity input with 12.
     */
    public void getPdaHtmlVoByLpnQty(DataRow params, DataRow result) {
        DataTable stirMtrlDtTable = params.getObject("ds_lpn_table", DataTable.class);
        BusinessAssertion.isFalse(stirMtrlDtTable.isEmpty(), this.messageHelper.get("common.not.data.operator"));
        DataRow recStirRow = stirMtrlDtTable.get(0);
        params.setNumeric("lpn_qty", recStirRow.getNumeric("lpn_qty"));
        params.setString("mtrl_code", recStirRow.getString("mtrl_code"));
        params.setString("mtrl_name", recStirRow.getString("mtrl_name"));
        params.setString("mtrl_desc", recStirRow.getString("mtrl_desc"));
        FormComponent formComponent = (new FormComponentHandler()).build().setName("scanForm").setScanForm("y").addComponent((new NumberComponentHandler()).build().setBaseDataOverride("number", this.messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{this.messageHelper.get("wms.msg.0416")}), "stock_qty").setRequire("y").setFocus("y").setKeyBoard("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep").setDefaultValue(params.getNumeric("lpn_qty")));
        InfoComponent scanInfoComponent = (new InfosComponentHandler()).build().setName("scanInfo").addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code")).addInfo(this.messageHelper.get("column.store_code"), params.getString("store_code")).addInfo(this.messageHelper.get("column.store_name"), params.getString("store_name"));
        if (params.existsAndNotNull("storeloc_code")) {
            scanInfoComponent.addInfo(this.messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"));
        }

        scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_code"), params.getString("mtrl_code")).addInfo(this.messageHelper.get("column.lpn_qty"), params.getString("lpn_qty")).addInfo(this.messageHelper.get("column.mtrl_name"), params.getString("mtrl_name")).addInfo(this.messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
        PdaHtmlVo vo = new PdaHtmlVo();
        // The back target comes from last_step in params rather than a fixed name, so Back returns
        // to whichever step the client reports.
        String lastStep = params.getString("last_step");
        // The quantity form submits as stock_qty, which is the branch that checks, saves and shows
        // the end screen.
        String currentStep = "stock_qty";
        String nextStep = "scan_storeloc_code";
        vo.addStep(lastStep, currentStep, nextStep, "scan_storeloc_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the LPN selection table; its rows are not filled here but fetched by the client from
     * the set URL. Three columns (store_code, lpn_id, org_code) carry y instead of n in the second
     * column-model argument.
     */
    private void getPdaHtmlVoByStepStirDt(DataRow params, DataRow result) {
        TableComponent stirMtrlDtTable = (new TableComponentHandler()).build().setName("ds_lpn_table").addColModel("lpn", "n", null, null).addColModel("lpn_qty", "n", null, null).addColModel("mtrl_code", "n", null, null).addColModel("storesub_code", "n", null, null).addColModel("storeloc_code", "n", null, null).addColModel("lotno", "n", null, null).addColModel("sku_code", "n", null, null).addColModel("mtrl_name", "n", null, null).addColModel("mtrl_desc", "n", null, null).addColModel("store_code", "y", null, null).addColModel("lpn_id", "y", null, null).addColModel("org_code", "y", null, null).setUrl("wms/wmsBillMpManage/pdaMnProd/getDsMtrlTable");
        PdaHtmlVo vo = new PdaHtmlVo();
        // The previous step is the request's own step, so Back returns to scan_storeloc_code or
        // scan_mtrl_code, depending on which path led here.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "before_stock_qty";
        String nextStep = "stock_qty";
        vo.addStep(lastStep, currentStep, nextStep, "scan_storeloc_code");
        vo.addTableComponent(stirMtrlDtTable);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Shows the values of the booking just made and a success tip. The tip skips to
     * scan_storeloc_code after a close time of 2000, so the next LPN can be handled without
     * choosing the store again.
     */
    public void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = (new InfosComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo").addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code")).addInfo(this.messageHelper.get("column.mtrl_code"), params.getString("mtrl_code")).addInfo(this.messageHelper.get("wms.msg.0416"), params.getString("stock_qty")).addInfo(this.messageHelper.get("column.store_code"), params.getString("store_code"));
        // The location line is added only when storeloc_code is non-empty, so a skipped location
        // scan leaves it out.
        if (params.existsAndNotEmpty("storeloc_code")) {
            historyInfoComponent.addInfo(this.messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"));
        }

        historyInfoComponent.addInfo(this.messageHelper.get("column.mtrl_name"), params.getString("mtrl_name")).addInfo(this.messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc_code";
        // Unlike the other screens, this step model names select_org_code as its fourth entry, and
        // this screen adds no buttons.
        vo.addStep("select_store", currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        vo.setDialogComponent((new ScanTipComponentHandler()).build().setTag("scanTip").setMessage(this.messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Delegates the LPN table query to the service and returns its row unchanged.
     */
    public DataRow getDsLpnTable(DataRow params) {
        return this.wmsPdaMnProdNoRepMnMtrlService.getDsLpnTable(params);
    }

}
