/*
 * Drives a step-by-step PDA dialog for an AGV transport job: the operator picks the organisation
 * and scene, scans a main LPN, optionally scans a bof point, chooses site points or areas
 * (optionally scanning site LPNs for each), optionally picks a lift, and then a transport task is
 * saved. agvCommonTransport reads the submitted step from params, calls the bsAgvTransportService
 * check/save methods for that step, and then calls one getPdaHtmlVoBy… builder to render the next
 * screen. Each builder fills a PdaHtmlVo with a form, an info panel, a step chain and button
 * names, and PdaUtils.convertToStepVueJsonObj writes it into result. All dialog state travels in
 * the params DataRow. Buttons are registered only on the first screen, and later screens reveal
 * them by name.
 */
package com.renvevex.ims.bs.service.pdaview;

import com.renvevex.ims.bs.service.BsAgvTransportService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorListBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * agv common transport 搬运共通pda页面
 */
public class BsPdaAgvCommonTransportVoService extends BaseService {

    /**
     * Turns the numeric transport_mode and agv_point_type codes into display names for info panels
     * and radio options.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Holds every validation and persistence call. Each check runs before the next screen is
     * built, so a thrown ClientConfirmException stops rendering and is turned into a confirm
     * response.
     */
    @Autowired
    private BsAgvTransportService bsAgvTransportService;

    /**
     * Used both as the name of the "no lift chosen" confirm dialog and as the params key holding
     * the operator's answer. The key being absent or "n" means the dialog is shown again.
     */
    public static final String LIFT_CONFIRM = "lift_confirm";


    /**
     * AGV 通用搬运 PDA 步骤处理
     *
     * @param params params
     * @param result result
     */
    public DataRow agvCommonTransport(DataRow params, DataRow result) {
        // Step names produced by the site LPN screen, and by repeated point/area screens, carry a
        // random UUID suffix. Because of that they never equal a case label below and are handled
        // in default.
        String currentStep = PdaUtils.getCurrentStep(params);
        // True only when the key is present, non-empty and exactly "y", which is the value the
        // start screen's checkbox submits.
        boolean isCollectSiteLpn = params.existsAndNotEmpty("is_collect_site_lpn") && "y".equals(params.getString("is_collect_site_lpn"));
        try {
            // Each case validates what the named step submitted and then builds the following
            // screen. When no branch builds a screen, result is returned untouched.
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                // The scene choice is checked before anything is rendered, so an invalid choice
                // never reaches the main LPN scan screen.
                case "select_org_code":
                    bsAgvTransportService.checkSelectSceneCode(params);
                    this.getPdaHtmlVoByStepScanMainLpn(params, result);
                    break;
                case "scan_main_lpn":
                    // The returned row decides the route. is_bind_point "n" means a bof point must
                    // be scanned and bound first; otherwise agv_point_code, when present, is
                    // copied into bof_point_code so later info panels can show it.
                    DataRow checkResult = bsAgvTransportService.checkMainLpn(params);
                    if ("n".equals(checkResult.getString("is_bind_point"))) {
                        this.getPdaHtmlVoByStepScanBofPointCode(params, result);
                    } else {
                        if (checkResult.existsAndNotEmpty("agv_point_code")) {
                            params.setString("bof_point_code", checkResult.getString("agv_point_code"));
                        }
                        // Same routing as after a bof scan: when collecting site LPNs, go to the
                        // site LPN scan. Otherwise transport_mode 2 selects by area, and any other
                        // mode selects by point.
                        if (isCollectSiteLpn) {
                            this.getPdaHtmlVoByStepScanSiteLpn(params, result);
                        } else {
                            if (2 == params.getInt("transport_mode")) {
                                this.getPdaHtmlVoByStepSelectSiteAreaCode(params, result);
                            } else {
                                this.getPdaHtmlVoByStepSelectSitePointCode(params, result);
                            }
                        }
                    }
                    break;
                case "scan_bof_point_code":
                    // saveBind is reached only if checkBofPointCode returns without throwing, so
                    // an unknown point is never bound.
                    bsAgvTransportService.checkBofPointCode(params);
                    bsAgvTransportService.saveBind(params);
                    if (isCollectSiteLpn) {
                        this.getPdaHtmlVoByStepScanSiteLpn(params, result);
                    } else {
                        if (2 == params.getInt("transport_mode")) {
                            this.getPdaHtmlVoByStepSelectSiteAreaCode(params, result);
                        } else {
                            this.getPdaHtmlVoByStepSelectSitePointCode(params, result);
                        }
                    }
                    break;
                // Reached only on the first point selection, whose step name has no suffix.
                // next_step comes from the button pressed: new_site gives scan_site_lpn, and
                // transport gives select_lift_code. Any other value builds no screen.
                case "select_site_point_code":
                    bsAgvTransportService.checkSelectSitePointCode(params);
                    if ("scan_site_lpn".equals(PdaUtils.getNextStep(params)) && isCollectSiteLpn) {
                        // Marks the job as holding several site/LPN groups;
                        // setHistoryInfoComponent later reads this flag and shows site_list
                        // instead of site_lpn_list.
                        params.setString("is_many_site_lpn", "y");
                        bsAgvTransportService.checkSelectSitePointOrAreaCode(params);
                        this.getPdaHtmlVoByStepScanSiteLpn(params, result);
                    } else if ("select_lift_code".equals(PdaUtils.getNextStep(params))) {
                        // When source and target are on the same floor, lift selection is skipped:
                        // the transport is confirmed, the task is saved and the end screen is
                        // shown in one request.
                        if (bsAgvTransportService.checkPointIsSameFloor(params)) {
                            bsAgvTransportService.checkConfirmTransport(params);
                            bsAgvTransportService.saveRcsTask(params);
                            this.getPdaHtmlVoByStepEnd(params, result);
                        } else {
                            this.getPdaHtmlVoByStepSelectLiftCode(params, result);
                        }
                    }
                    break;
                // Area counterpart of the point case. The floor check uses
                // checkAreaPointIsSameFloor instead.
                case "select_site_area_code":
                    bsAgvTransportService.checkSelectSiteAreaCode(params);
                    if ("scan_site_lpn".equals(PdaUtils.getNextStep(params)) && isCollectSiteLpn) {
                        params.setString("is_many_site_lpn", "y");
                        bsAgvTransportService.checkSelectSitePointOrAreaCode(params);
                        this.getPdaHtmlVoByStepScanSiteLpn(params, result);
                    } else if ("select_lift_code".equals(PdaUtils.getNextStep(params))) {
                        if (bsAgvTransportService.checkAreaPointIsSameFloor(params)) {
                            bsAgvTransportService.checkConfirmTransport(params);
                            bsAgvTransportService.saveRcsTask(params);
                            this.getPdaHtmlVoByStepEnd(params, result);
                        } else {
                            this.getPdaHtmlVoByStepSelectLiftCode(params, result);
                        }
                    }
                    break;
                // next_step select_lift_code means the confirm button or the confirm dialog
                // submitted this request. Anything else redraws the lift selector.
                case "select_lift_code":
                    if ("select_lift_code".equals(PdaUtils.getNextStep(params))) {
                        // Example: lift_code empty and lift_confirm absent leads to the dialog.
                        // lift_code empty and lift_confirm "y" proceeds without a lift. lift_code
                        // "L1" is checked and then proceeds.
                        if (params.notExistsOrIsEmpty("lift_code") && (params.notExists(LIFT_CONFIRM) || "n".equals(params.getString(LIFT_CONFIRM)))) {
                            this.setPdaHtmlVoByConfirmLiftCode(params, result);
                        } else {
                            // A lift is validated only when one was chosen, because an empty
                            // lift_code reaches here only after the operator has confirmed going
                            // without one.
                            if (params.existsAndNotEmpty("lift_code")) {
                                bsAgvTransportService.checkLiftCode(params);
                            }
                            bsAgvTransportService.checkConfirmTransport(params);
                            bsAgvTransportService.saveRcsTask(params);
                            this.getPdaHtmlVoByStepEnd(params, result);
                        }
                    } else {
                        this.getPdaHtmlVoByStepSelectLiftCode(params, result);
                    }
                    break;
                // Handles step names with a UUID suffix. The route follows next_step, which the
                // pressed button sets.
                default:
                    // The select_site_point button: go back and choose another site, using the
                    // selector that matches transport_mode.
                    if ("select_site_point".equals(PdaUtils.getNextStep(params))) {
                        if (2 == params.getInt("transport_mode")) {
                            this.getPdaHtmlVoByStepSelectSiteAreaCode(params, result);
                        } else {
                            this.getPdaHtmlVoByStepSelectSitePointCode(params, result);
                        }
                    } else if ("scan_site_lpn".equals(PdaUtils.getNextStep(params))) {
                        params.setString("is_many_site_lpn", "y");
                        bsAgvTransportService.checkSelectSitePointOrAreaCode(params);
                        this.getPdaHtmlVoByStepScanSiteLpn(params, result);
                    } else if ("select_lift_code".equals(PdaUtils.getNextStep(params))) {
                        boolean isSameFloor;
                        if (2 == params.getInt("transport_mode")) {
                            bsAgvTransportService.checkSelectSiteAreaCode(params);
                            isSameFloor = bsAgvTransportService.checkAreaPointIsSameFloor(params);
                        } else {
                            bsAgvTransportService.checkSelectSitePointCode(params);
                            isSameFloor = bsAgvTransportService.checkPointIsSameFloor(params);
                        }
                        if (isSameFloor) {
                            bsAgvTransportService.checkConfirmTransport(params);
                            bsAgvTransportService.saveRcsTask(params);
                            this.getPdaHtmlVoByStepEnd(params, result);
                        } else {
                            this.getPdaHtmlVoByStepSelectLiftCode(params, result);
                        }
                    } else {
                        // A plain scan submitted with enter on the site LPN screen. That screen's
                        // next step, select_site_point_code, matches none of the branches above,
                        // so the LPN is checked here and the scan screen is redrawn for the next
                        // one.
                        bsAgvTransportService.checkSiteLpn(params);
                        this.getPdaHtmlVoByStepScanSiteLpn(params, result);
                    }
                    break;
            }
        } catch (ClientConfirmException e) {
            // A confirm raised by any service call replaces the normal screen. The value built by
            // PdaUtils is returned instead of result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }


    /**
     * First screen: organisation, scene, scene name, transport mode, point type and the
     * collect-site-LPN checkbox, all in one form. Its next step scan_main_lpn matches the step
     * that the dispatcher expects next.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm");
        formComponent.addComponent(this.buildOrgCodeSelectorBox());
        formComponent.addComponent(this.buildBsAgvSceneSelectorBox());
        formComponent.addComponent(this.buildSceneNameSpan());
        formComponent.addComponent(this.buildTransportTypeRadio());
        formComponent.addComponent(this.buildAgvPointTypeRadio());
        formComponent.addComponent(this.buildIsCollectSiteLpnCheckBox());

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_main_lpn";

        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Must follow addStep, because setInitButton reads the current step from the step model
        // and registers buttons only when that step is select_org_code.
        this.setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Registers all eight buttons, with only nextButton visible. The submitNextStep buttons carry
     * the next_step values the dispatcher branches on: select_site_point, scan_site_lpn, and
     * select_lift_code for both transport and confirm. The skipToStep buttons jump straight to
     * select_org_code or scan_main_lpn.
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        String step = vo.getStepModel().getCurrentStep();
        if ("select_org_code".equals(step)) {
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("bs.msg.1209")).setName("selectOrgButton")
                    .setHide("y").setTrigger("click")
                    .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_main_lpn"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("bs.msg.0630")).setName("select_site_point").setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep").setSkipToStep("select_site_point"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("bs.msg.0649")).setName("new_site").setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_site_lpn"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("bs.msg.0631")).setName("transport").setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep").setSkipToStep("select_lift_code"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("bs.msg.0632")).setName("confirm").setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep").setSkipToStep("select_lift_code"));
        }
    }


    /**
     * Main LPN scan screen. Its info panel echoes the start choices, with numeric codes mapped to
     * names. The actual submitted step is passed as the last step, and only selectOrgButton is
     * revealed.
     */
    private void getPdaHtmlVoByStepScanMainLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(this.buildScanMainLpnInput());

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("scene_code"), params.getString("scene_code"), "scene_code")
                .addInfo(messageHelper.getColumn("scene_name"), params.getString("scene_name"), "scene_name")
                .addInfo(messageHelper.getColumn("transport_mode"), columnMapHelper.getColumnValueName("transport_mode", params.getInt("transport_mode")), "transport_mode")
                .addInfo(messageHelper.getColumn("agv_point_type_name"), columnMapHelper.getColumnValueName("agv_point_type", params.getInt("agv_point_type")), "agv_point_type");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_main_lpn";
        // The scan_main_lpn case never reads next_step, so the route after this screen is decided
        // by checkMainLpn, not by this value.
        String nextStep = "scan_site_lpn";

        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent( scanInfoComponent);
        vo.addShowButtonComponent("selectOrgButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Bof point scan screen, shown only when the main LPN has no bound point. It appends the main
     * LPN and its lpn_md_code to the info panel and also reveals lastButton.
     */
    private void getPdaHtmlVoByStepScanBofPointCode(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(this.buildScanBofPointCodeInput());

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.main_lpn"), params.getString("main_lpn"), "main_lpn")
                .addInfo(messageHelper.get("column.lpn_md_code"), params.getString("lpn_md_code"), "lpn_md_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_bof_point_code";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_site_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("selectOrgButton", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Site LPN scan screen. It is reached both when starting a site group and after every scanned
     * LPN; which single info row is appended depends on the step that submitted.
     */
    private void getPdaHtmlVoByStepScanSiteLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(this.buildScanSiteLpnInput());

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        boolean showTransportBtn = false;

        // Defaults to the submitting step. After a bof scan it is moved back to scan_main_lpn, so
        // "last step" skips the bof screen.
        String lastStep = PdaUtils.getCurrentStep(params);
        if ("scan_main_lpn".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"), "main_lpn")
                    .addInfo(messageHelper.getColumn("lpn_md_code"), params.getString("lpn_md_code"), "lpn_md_code")
                    .addInfo(messageHelper.getColumn("bof_point_code"), params.getString("bof_point_code"), "bof_point_code");
        } else if ("scan_bof_point_code".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bof_point_code"), params.getString("bof_point_code"), "bof_point_code");
            lastStep = "scan_main_lpn";
        } else if ("select_site_point_code".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), params.getString("site_point_code"), "site_point_code" + UUID.randomUUID());
        } else if ("select_site_area_code".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("site_area_code"), params.getString("site_area_code"), "site_area_code" + UUID.randomUUID());
        } else if ("scan_site_lpn".equals(PdaUtils.getNextStep(params))) {
            if(2 == params.getInt("transport_mode")){
                scanInfoComponent.addInfo(messageHelper.getColumn("site_area_code"), params.getString("site_area_code"), "site_area_code" + UUID.randomUUID());
            }else{
                scanInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), params.getString("site_point_code"), "site_point_code" + UUID.randomUUID());
            }
            showTransportBtn = true;
        } else {
            // contains is needed because point/area step names may carry a UUID suffix. The blank
            // row separates the site row from the first LPN.
            if (PdaUtils.getLastStep(params).contains("select_site_point_code") ||
                    PdaUtils.getLastStep(params).contains("select_site_area_code")) {
                scanInfoComponent.addInfoBlankRow();
            }
            scanInfoComponent.addInfo(messageHelper.getColumn("site_lpn"), params.getString("site_lpn"), "site_lpn" + UUID.randomUUID());
        }

        // A fresh suffix on every render makes each site LPN step unique. This is why its
        // submissions always fall into the dispatcher's default branch.
        String indexStep = UUID.randomUUID().toString();
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_site_lpn" + indexStep;
        // The next step select_site_point_code matches no default branch. An enter-key scan is
        // therefore handled as a site LPN.
        vo.addStep(lastStep, currentStep, "select_site_point_code", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("selectOrgButton", "lastButton", "select_site_point");
        if (showTransportBtn) {
            vo.addShowButtonComponent("transport");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Point selection screen. The selector comes from buildSelectSitePointCodeSelectorBox;
     * new_site is offered only when collecting site LPNs, and transport is always offered.
     */
    private void getPdaHtmlVoByStepSelectSitePointCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y");

        boolean isCollectSiteLpn = params.existsAndNotEmpty("is_collect_site_lpn") && "y".equals(params.getString("is_collect_site_lpn"));
        formComponent.addComponent(this.buildSelectSitePointCodeSelectorBox(params, isCollectSiteLpn));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // On first arrival (from main LPN or bof scan) the step stays exactly
        // select_site_point_code and hits its own case. On any later arrival it gets a UUID suffix
        // and is routed by default.
        String indexStep = "";
        String lastStep = PdaUtils.getCurrentStep(params);
        if ("scan_main_lpn".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"), "main_lpn")
                    .addInfo(messageHelper.getColumn("lpn_md_code"), params.getString("lpn_md_code"), "lpn_md_code")
                    .addInfo(messageHelper.getColumn("bof_point_code"), params.getString("bof_point_code"), "bof_point_code");
        } else if ("scan_bof_point_code".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bof_point_code"), params.getString("bof_point_code"), "bof_point_code");
            lastStep = "scan_main_lpn";
        } else {
            indexStep = UUID.randomUUID().toString();
        }

        // Flattens the list into a comma-joined string for the PDA; for example ["P1","P2"]
        // becomes "P1,P2". The elements must be strings for Collectors.joining to accept them.
        if (params.existsAndNotEmpty("site_point_data")) {
            List<String> sitePointData = (List<String>) params.getObject("site_point_data");
            String sitePointDatas = sitePointData.stream().collect(Collectors.joining(","));
            params.setString("site_point_data_pda", sitePointDatas);
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_site_point_code" + indexStep;
        vo.addStep(lastStep, currentStep, "scan_site_lpn", "scan_main_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        if (isCollectSiteLpn) {
            vo.addShowButtonComponent("selectOrgButton", "lastButton", "new_site", "transport");
        } else {
            vo.addShowButtonComponent("selectOrgButton", "lastButton", "transport");
        }


        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Area counterpart of the point selection screen, sharing the same step-naming and button
     * rules. Only the selector and the step prefix differ.
     */
    private void getPdaHtmlVoByStepSelectSiteAreaCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y");

        boolean isCollectSiteLpn = params.existsAndNotEmpty("is_collect_site_lpn") && "y".equals(params.getString("is_collect_site_lpn"));

        formComponent.addComponent(this.buildSelectSiteAreaCodeSelectorBox(params, isCollectSiteLpn));

        if (params.existsAndNotEmpty("site_point_data")) {
            List<String> sitePointData = params.getObject("site_point_data", List.class);
            String sitePointDatas = sitePointData.stream().collect(Collectors.joining(","));
            params.setString("site_point_data_pda", sitePointDatas);
        }

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        String indexStep = "";
        String lastStep = PdaUtils.getCurrentStep(params);
        if ("scan_main_lpn".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"), "main_lpn")
                    .addInfo(messageHelper.getColumn("lpn_md_code"), params.getString("lpn_md_code"), "lpn_md_code")
                    .addInfo(messageHelper.getColumn("bof_point_code"), params.getString("bof_point_code"), "bof_point_code");
        } else if ("scan_bof_point_code".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bof_point_code"), params.getString("bof_point_code"), "bof_point_code");
            lastStep = "scan_main_lpn";
        } else {
            indexStep = UUID.randomUUID().toString();
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_site_area_code" + indexStep;
        vo.addStep(lastStep, currentStep, "scan_site_lpn", "scan_main_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        if (isCollectSiteLpn) {
            vo.addShowButtonComponent("selectOrgButton", "lastButton", "new_site", "transport");
        } else {
            vo.addShowButtonComponent("selectOrgButton", "lastButton", "transport");
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Lift selection screen. A site row is added only when the request did not come from a site
     * LPN screen: point for mode 1, area for mode 2, and nothing for any other mode.
     */
    private void getPdaHtmlVoByStepSelectLiftCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(this.buildSelectLiftCodeSelectorBox());

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        if (!PdaUtils.getCurrentStep(params).contains("scan_site_lpn")) {
            if (1 == params.getInt("transport_mode")) {
                scanInfoComponent.addInfo(messageHelper.get("column.site_point_code"), params.getString("site_point_code"), "site_point_code" + UUID.randomUUID());
            } else if (2 == params.getInt("transport_mode")) {
                scanInfoComponent.addInfo(messageHelper.get("column.site_area_code"), params.getString("site_area_code"), "site_area_code" + UUID.randomUUID());
            }
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_lift_code";
        // The next step is select_lift_code, so the confirm button and the dialog answer both land
        // in the lift case's first branch.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_lift_code", "scan_main_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("selectOrgButton", "lastButton", "confirm");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * End screen: the step resets to scan_main_lpn, ready for the next job. It shows a summary of
     * the finished job and a success tip with a close time of 2000 that skips back to the main LPN
     * scan.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_main_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_site_lpn", "select_org_code");

        this.setHistoryInfoComponent(params, vo);

        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_main_lpn").setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the summary: the start choices and main LPN rows first, then site rows in one of
     * three layouts, then the lift if one was chosen.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("scene_code"), params.getString("scene_code"), "scene_code")
                .addInfo(messageHelper.getColumn("scene_name"), params.getString("scene_name"), "scene_name")
                .addInfo(messageHelper.getColumn("transport_mode"), columnMapHelper.getColumnValueName("transport_mode", params.getInt("transport_mode")), "transport_mode")
                .addInfo(messageHelper.getColumn("agv_point_type_name"), columnMapHelper.getColumnValueName("agv_point_type", params.getInt("agv_point_type")), "agv_point_type")
                .addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"), "main_lpn")
                .addInfo(messageHelper.getColumn("lpn_md_code"), params.getString("lpn_md_code"), "lpn_md_code")
                .addInfo(messageHelper.getColumn("bof_point_code"), params.getString("bof_point_code"), "bof_point_code");

        boolean isCollectSiteLpn = params.existsAndNotEmpty("is_collect_site_lpn") && "y".equals(params.getString("is_collect_site_lpn"));
        if (isCollectSiteLpn) {

            // Several groups: site_list holds maps from site code to its LPNs. For each entry, the
            // LPN rows come first, then (in area mode) the point stored under the area code, then
            // the site code. For example, two single-entry maps give one blank row between the
            // groups.
            if (params.existsAndNotEmpty("is_many_site_lpn") && "y".equals(params.getString("is_many_site_lpn"))) {
                List<Map<String, Object>> siteList = (List<Map<String, Object>>) params.getObject("site_list");

                String siteCodeType = messageHelper.getColumn("site_point_code");
                if (2 == params.getInt("transport_mode")) {
                    siteCodeType = messageHelper.getColumn("site_area_code");
                }

                int index = 0;
                for (Map<String, Object> siteMap : siteList) {
                    Iterator<Map.Entry<String, Object>> siteIterator = siteMap.entrySet().iterator();
                    while (siteIterator.hasNext()) {
                        Map.Entry<String, Object> siteEntry = siteIterator.next();
                        String siteCode = siteEntry.getKey();
                        List<String> lpnList = (List<String>) siteEntry.getValue();

                        lpnList.forEach(siteLpn -> {
                            historyInfoComponent.addInfo(messageHelper.getColumn("site_lpn"), siteLpn, "site_lpn" + UUID.randomUUID());
                        });

                        // 区域时，出货点展示
                        if (2 == params.getInt("transport_mode")) {
                            // In area mode, params holds the chosen point under a key equal to the
                            // area code itself, so the area code is used as the lookup key.
                            historyInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), params.getString(siteCode), "site_point_code" + UUID.randomUUID());
                        }
                        historyInfoComponent.addInfo(siteCodeType, siteCode, siteCodeType + UUID.randomUUID());

                        if (index < siteList.size() - 1) {
                            historyInfoComponent.addInfoBlankRow();
                            index++;
                        }
                    }
                }
            } else {
                // Single group: the scanned LPNs are listed first, then the site they go to.
                List<String> siteLpnlist = (List<String>) params.getObject("site_lpn_list", List.class);
                siteLpnlist.forEach(siteLpn -> {
                    historyInfoComponent.addInfo(messageHelper.getColumn("site_lpn"), siteLpn, "site_lpn" + UUID.randomUUID());
                });

                if (2 == params.getInt("transport_mode")) {
                    // Two lookups: site_area_code gives, for example, "A1", and params["A1"] then
                    // gives that area's point.
                    String pointCode = params.getString(params.getString("site_area_code"));
                    historyInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), pointCode, "site_lpn" + UUID.randomUUID());
                    historyInfoComponent.addInfo(messageHelper.getColumn("site_area_code"), params.getString("site_area_code"), "site_area_code" + UUID.randomUUID());
                } else {
                    historyInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), params.getString("site_point_code"), "site_point_code" + UUID.randomUUID());
                }

            }
        } else {
            // Without LPN collection the chosen value may hold several comma-joined codes. For
            // example "P1,P2" yields two site rows with one blank row between them and none after
            // the last.
            String selectSiteCode = "";
            if (2 == params.getInt("transport_mode")) {
                selectSiteCode = params.getString("site_area_code");
            } else {
                selectSiteCode = params.getString("site_point_code");
            }
            String[] selectSiteCodes = selectSiteCode.split("\\,");
            for (int index = 0; index < selectSiteCodes.length; index++) {
                if (2 == params.getInt("transport_mode")) {
                    String pointCode = params.getString(selectSiteCodes[index]);
                    historyInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), pointCode, "site_point_code" + UUID.randomUUID());
                    historyInfoComponent.addInfo(messageHelper.getColumn("site_area_code"), selectSiteCodes[index], "site_area_code" + UUID.randomUUID());
                } else {
                    historyInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), selectSiteCodes[index], "site_point_code" + UUID.randomUUID());
                }
                if (index < selectSiteCodes.length - 1) {
                    historyInfoComponent.addInfoBlankRow();
                }

            }

        }

        // The lift row appears only when a lift was chosen, because same-floor jobs and confirmed
        // no-lift jobs leave lift_code empty.
        if (params.existsAndNotEmpty("lift_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("lift_code"), params.getString("lift_code"), "lift_code");
        }

        vo.addInfoComponent(historyInfoComponent);
    }


    /**
     * Shown when no lift was chosen. Unlike the other screens, it writes the vo and params
     * directly into result, and it forces current_step and next_step to select_lift_code so the
     * answer returns to the lift case with lift_confirm set.
     */
    private void setPdaHtmlVoByConfirmLiftCode(DataRow params, DataRow result) {
        DialogComponent dialog = new ConfirmComponentHandler().build()
                .setMessage(messageHelper.getAsFormat("bs.msg.1156")).setName(LIFT_CONFIRM).setYesOrNoBtn("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "select_lift_code";
        vo.addStep(lastStep, currentStep, currentStep, currentStep);
        params.setString("current_step", currentStep);
        params.setString("next_step", currentStep);
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", params);
    }


    /**
     * build OrgCodeSelectorBox
     */
    private SelectorBoxComponent buildOrgCodeSelectorBox() {
        // The default organisation comes from authorityHelper for the "select" context. The field
        // is required and holds a string value.
        return new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y")
                .setValueType("s");
    }

    /**
     * build BsAgvSceneSelectorBox
     */
    private SelectorBoxComponent buildBsAgvSceneSelectorBox() {
        // Defaults the scene to SAME_FLOOR_TRANSPORT. The scene name span below only displays a
        // value and is not required.
        return new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("scene_code")).setName("scene_code")
                .setDefaultValue("SAME_FLOOR_TRANSPORT").setSelectorCode("bs_agv_scene").setRequire("y")
                .setValueType("s");
    }

    /**
     * build scene_name span
     */
    private InputComponent buildSceneNameSpan() {
        return new SpanComponentHandler().build().setLabel(messageHelper.getColumn("scene_name")).setName("scene_name").setRequire("n");
    }


    /**
     * build transport_mode Radio*
     */
    private CheckBoxComponent buildTransportTypeRadio() {
        // Values 1 and 2, with 1 preselected. The dispatcher treats 2 as area mode and any other
        // value as point mode.
        CheckBoxComponent transportTypeRadio = new RadioComponentHandler().build();
        transportTypeRadio.setBaseData("radio", messageHelper.getColumn("transport_mode"), "transport_mode").setValueType("n").setHide("n").setRequire("y");

        transportTypeRadio.addParams(1, columnMapHelper.getColumnValueName("transport_mode", 1), "y");
        transportTypeRadio.addParams(2, columnMapHelper.getColumnValueName("transport_mode", 2));

        return transportTypeRadio;
    }

    /**
     * build agv_point_type Radio*
     */
    private CheckBoxComponent buildAgvPointTypeRadio() {
        // Values 0 and 1, with 0 preselected. Value 1 makes the point/area selectors below use the
        // single selector.
        CheckBoxComponent agvPointTypeRadio = new RadioComponentHandler().build();
        agvPointTypeRadio.setBaseData("radio", messageHelper.getColumn("agv_point_type_name"), "agv_point_type").setValueType("n").setHide("n").setRequire("y");

        agvPointTypeRadio.addParams(0, columnMapHelper.getColumnValueName("agv_point_type", 0), "y");
        agvPointTypeRadio.addParams(1, columnMapHelper.getColumnValueName("agv_point_type", 1));

        return agvPointTypeRadio;
    }


    /**
     * build is_collect_site_lpn CheckBox*
     */
    private CheckBoxComponent buildIsCollectSiteLpnCheckBox() {
        // Submits "y" when ticked, which is exactly the value the isCollectSiteLpn checks compare
        // against.
        return new CheckBoxComponentHandler().build()
                .setBaseData("checkbox", "", "is_collect_site_lpn")
                .addParams("y", messageHelper.get("bs.msg.0636"));
    }

    /**
     * build main_lpn string input text box
     */
    private InputComponent buildScanMainLpnInput() {
        // Pressing enter submits the next step directly. The bof point and site LPN inputs below
        // follow the same pattern.
        return new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.main_lpn")))
                .setName("main_lpn").setRequire("y").setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
    }

    /**
     * build bof_point_code string input text box
     */
    private InputComponent buildScanBofPointCodeInput() {
        return new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.bof_point_code")))
                .setName("bof_point_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
    }

    /**
     * build site_lpn string input text box
     */
    private InputComponent buildScanSiteLpnInput() {
        return new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.site_lpn")))
                .setName("site_lpn").setRequire("y").setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
    }

    /**
     * build site_point_code SelectorListBox or SelectorBox
     */
    private SelectorBoxComponent buildSelectSitePointCodeSelectorBox(DataRow params, boolean isCollectSiteLpn) {

        // The list-box variant is used only when not collecting LPNs and agv_point_type is not 1.
        // This is the mode in which the summary splits the chosen value on commas.
        if(!isCollectSiteLpn && 1 != params.getInt("agv_point_type")){
            SelectorBoxComponent selectortListBoxComponent = new SelectorListBoxComponentHandler().build()
                    .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("site_point_code")))
                    .setName("site_point_code").setDefaultValue("").setSelectorCode("bs_agv_site_point").setRequire("y")
                    .setValueType("s");
            return selectortListBoxComponent;
        }else{
            SelectorBoxComponent selectorBoxComponent = new SelectorBoxComponentHandler().build()
                    .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("site_point_code")))
                    .setName("site_point_code").setDefaultValue("").setSelectorCode("bs_agv_site_point").setRequire("y")
                    .setValueType("s");
            return selectorBoxComponent;
        }

    }

    /**
     * build site_area_code SelectorListBox or SelectorBox
     */
    private SelectorBoxComponent buildSelectSiteAreaCodeSelectorBox(DataRow params, boolean isCollectSiteLpn) {

        // Same choice rule as the point selector, applied to the bs_agv_site_area selector.
        if(!isCollectSiteLpn && 1 != params.getInt("agv_point_type")){
            SelectorBoxComponent selectorListBoxComponent = new SelectorListBoxComponentHandler().build()
                    .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("site_area_code")))
                    .setName("site_area_code").setDefaultValue("").setSelectorCode("bs_agv_site_area").setRequire("y")
                    .setValueType("s");
            return selectorListBoxComponent;
        }else{
            SelectorBoxComponent selectorBoxComponent = new SelectorBoxComponentHandler().build()
                    .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("site_area_code")))
                    .setName("site_area_code").setDefaultValue("").setSelectorCode("bs_agv_site_area").setRequire("y")
                    .setValueType("s");

            return selectorBoxComponent;
        }

    }

    /**
     * build lift_code SelectorBox
     */
    private SelectorBoxComponent buildSelectLiftCodeSelectorBox() {
        // Required by the form, but an empty submission still reaches the lift case, where it
        // triggers the LIFT_CONFIRM dialog.
        return new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("lift_code")))
                .setName("lift_code").setDefaultValue("").setSelectorCode("bs_agv_lift").setRequire("y")
                .setValueType("s");
    }


}
