/*
 * Drives a handheld-terminal page flow that binds LPNs to store locations on a lit shelf, one
 * request per step. saveByLpn reads the current step from params, has the injected service
 * validate and act (light a location, turn lights off, save the binding), then builds a PdaHtmlVo
 * page and writes it into result. The params row is the shared state: flags such as
 * bind_tc_storeloc, light_off_step, last_step and new_light_storeloc_code steer later branches and
 * page builders, and the success dialog's temp data carries values into the next request. The
 * usual order is org selection, then a light-location or store-location scan, then LPN scan and
 * save, which loops back to scanning.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsLightStorelocBindByLpnService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 亮灯货位按 LPN 绑定
 */
public class WmsPdaLightStorelocBindVoService extends BaseService {

    /**
     * Used only to record a failed light-on call after a save, so that failure does not abort the
     * success page.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * All checks, persistence and light control happen in this service; this class only orders the
     * calls and builds the pages.
     */
    @Autowired
    private WmsLightStorelocBindByLpnService wmsLightStorelocBindByLpnService;


    /**
     * webapp亮灯货位按 LPN 绑定，按当前步骤处理
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // The client-sent step picks the branch, and an unknown step returns result untouched.
        // is_check_user_mtrl_power is set to y before any branch, so every service call below
        // receives it.
        String currentStep = PdaUtils.getCurrentStep(params);
        params.setString("is_check_user_mtrl_power", "y");
        // Only ClientConfirmException is caught; PdaUtils turns it into a confirmation reply.
        // Other exceptions, including failed checks, propagate to the caller.
        try {
            switch (currentStep) {
                case "start"://初始化
                    getPdaHtmlVoByStartStep(params, result);
                    // For a single org the start builder has already chosen the org and rewritten
                    // current_step to select_org_code without building a page, so the method calls
                    // itself to run that step in the same request. Otherwise result holds the org
                    // selector page.
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        return this.saveByLpn(params, result);
                    } else {
                        return result;
                    }
                case "select_org_code":
                    // The org must pass validation before the light-location scan page is shown.
                    wmsLightStorelocBindByLpnService.checkStepOrgCode(params);
                    getPdaHtmlVoByStepScanLightFirst(params, result);
                    return result;

                case "light_off_step":
                    // Check must come before save, so a rejected scan leaves nothing changed; the
                    // end page then returns to this same step for the next scan.
                    wmsLightStorelocBindByLpnService.checkCloseLightShelfByStoreloc(params);
                    wmsLightStorelocBindByLpnService.saveCloseLightShelfByStoreloc(params);
                    getPdaHtmlVoByStepCloseLightShelfEnd(params, result);
                    return result;

                case "bind_tc_storeloc":
                    // Only renders the plain store-location scan page; no service call is made
                    // here.
                    getPdaHtmlVoByStepScanStoreloc(params, result);
                    return result;

                case "scan_light_storeloc": {
                    // When the light-off flag is y, the scan is not processed. last_step records
                    // this step so the light-off page can offer it as the back step.
                    if (params.existsAndNotEmpty("light_off_step") && "y".equals(params.getString("light_off_step"))) {
                        params.setObject("last_step", "scan_light_storeloc");
                        this.getPdaHtmlVoByStepCloseLightShelfCode(params, result);
                        return result;
                    }
                    // The scanned code is validated before addBsSwhColourUse lights it; if the
                    // check throws, nothing is lit.
                    wmsLightStorelocBindByLpnService.checkLightStorelocCode(params);
                    //调用亮灯
                    wmsLightStorelocBindByLpnService.addBsSwhColourUse(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    return result;
                }

                case "scan_storeloc": {
                    // Same light-off diversion as the light-location branch, with this step stored
                    // as the way back.
                    if (params.existsAndNotEmpty("light_off_step") && "y".equals(params.getString("light_off_step"))) {
                        params.setObject("last_step", "scan_storeloc");
                        this.getPdaHtmlVoByStepCloseLightShelfCode(params, result);
                        return result;
                    }
                    // Same as the light-location branch, but the scan is checked as a plain store
                    // location before lighting.
                    wmsLightStorelocBindByLpnService.checkStepStoreloc(params);
                    wmsLightStorelocBindByLpnService.addBsSwhColourUse(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    return result;
                }

                case "scan_lpn": {
                    // A location proposed by the previous success dialog overrides the scanned
                    // one. For example, temp data new_light_storeloc_code A-01-02 becomes
                    // light_storeloc_code A-01-02, and the temporary key is nulled so later steps
                    // do not reuse it.
                    if (params.existsAndNotEmpty("new_light_storeloc_code")) {
                        params.setString("light_storeloc_code", params.getString("new_light_storeloc_code"));
                        params.setNull("new_light_storeloc_code");
                    }

                    // The save runs only if this check returns without throwing.
                    wmsLightStorelocBindByLpnService.checkBeforeSave(params);
                    wmsLightStorelocBindByLpnService.saveByLpn(params);

                    getPdaHtmlVoByStepEnd(params, result);
                    return result;
                }
                default:
                    return result;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Turns lights off through the service and returns an empty row; any failure propagates.
     */
    public DataRow wmsCloseLightForStoreLoc(DataRow params) {
        wmsLightStorelocBindByLpnService.wmsCloseLightForStoreLoc(params);
        return DataRowImpl.create();
    }

    /**
     * Looks up the store location for the request first. Lighting is refused with message
     * wms.msg.1820 when the lookup gives no storeloc_code.
     */
    public DataRow wmsOnLightForStoreLoc(DataRow params) {
        DataRow lihtStorelocRow = wmsLightStorelocBindByLpnService.getStoreLocCode(params);
        if (lihtStorelocRow.notExistsOrIsEmpty("storeloc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1820", new Object[0]));
        }
        wmsLightStorelocBindByLpnService.lightOnShelf(params);
        return DataRowImpl.create();
    }

    // 保存后界面
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {

        // Bind mode is on only when bind_tc_storeloc is exactly y; an absent, empty or other value
        // means light-location mode.
        boolean isBinStoreloc = params.existsAndNotEmpty("bind_tc_storeloc")
                && "y".equals(params.getString("bind_tc_storeloc"));

        // The page stays registered as scan_lpn; skipToStep is where the dialog sends the user,
        // either back to light-location scanning or, in bind mode, to store-location scanning.
        String currentStep = "scan_lpn";
        String skipToStep = "scan_light_storeloc";
        if (params.existsAndNotEmpty("bind_tc_storeloc") && "y".equals(params.getString("bind_tc_storeloc"))) {
            skipToStep = "scan_storeloc";
        }
        // The input the dialog clears follows the return step: obj_code for the light-location
        // scan, storeloc_code for the store-location scan.
        String defaultClearInputName = "";
        switch (skipToStep) {
            case "scan_light_storeloc":
                defaultClearInputName = "obj_code";
                break;
            case "scan_storeloc":
                defaultClearInputName = "storeloc_code";
                break;
            default:
                break;
        }

        PdaHtmlVo vo = new PdaHtmlVo();

        // The lookup uses only org and shelf device, plus the device layer in bind mode, so it
        // searches that shelf (or layer) for a next location.
        DataRow findStorelocParams = DataRowImpl.create();
        findStorelocParams.setString("org_code", params.getString("org_code"));
        findStorelocParams.setString("swh_dev_code", params.getString("swh_dev_code"));
        if (isBinStoreloc) {
            findStorelocParams.setObject("swh_devlayer_no", params.getObject("swh_devlayer_no"));
        }

        DataRow lihtStorelocRow = wmsLightStorelocBindByLpnService.getStoreLocCode(findStorelocParams);
        // Closing lights runs after the save has already happened, so a failure here does not undo
        // it; its message is appended to the success text instead.
        StringBuilder cloeErrInfo = new StringBuilder("");
        try {
            wmsLightStorelocBindByLpnService.wmsCloseLightForStoreLoc(params);
        } catch (Exception e) {
            cloeErrInfo.append(messageHelper.getAsFormat("wms.msg.1869", new Object[]{e.getMessage()}));
        }
        boolean isNewStoreloc = false;
        // Only a storeloc_code that is present but empty takes this branch, and a row without that
        // key goes to the else branch. With no next location, the user goes back to scanning, or
        // to org selection when the org step was not skipped.
        if (lihtStorelocRow.existsAndIsEmpty("storeloc_code")) {
            boolean isNotOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
            skipToStep = isNotOrg ? skipToStep : "select_org_code";
            params.setNull("new_light_storeloc_code");
        } else {
            // A next location exists: the dialog keeps the user on scan_lpn so another LPN can be
            // bound there straight away.
            isNewStoreloc = true;
            skipToStep = currentStep;

            DataRow commonParam = DataRowImpl.create();
            // Only non-blank values of these five keys are copied, and the new location replaces
            // storeloc_code, so the light call targets the next location and not the one just
            // saved.
            BsUtils.copyNotBlankValue(params, commonParam, new String[]{
                    "org_code",
                    "swh_colour_code",
                    "swh_dmd_code",
                    "store_code",
                    "swh_dev_code"
            });
            commonParam.setString("storeloc_code", lihtStorelocRow.getString("storeloc_code"));
            // A failure to light the next location is only logged; the save and the page still go
            // ahead.
            try {
                wmsLightStorelocBindByLpnService.addBsSwhColourUse(commonParam);
            } catch (Exception e) {
                logger.error("调用亮灯失败：" + e.getMessage());
            }
            // Setting this key makes getSacnInfo show the next location instead of the one just
            // used.
            params.setString("new_light_storeloc_code", lihtStorelocRow.getString("storeloc_code"));
            vo.addInfoComponent(this.getSacnInfo(params));
        }
        Params tempData = new Params();
        // The temp data sent back holds the next location when one was found, otherwise the
        // request's own storeloc_code. scan_lpn reads new_light_storeloc_code back from the next
        // request.
        String storelocCode = (isNewStoreloc ? lihtStorelocRow.getString("storeloc_code") :
                params.getString("storeloc_code"));
        tempData.setString("new_light_storeloc_code", storelocCode);
        tempData.setString("storeloc_code", storelocCode);
        // The bind flag travels with the temp data only when it was sent, so the following request
        // stays in the same mode.
        if (params.existsAndNotEmpty("bind_tc_storeloc")) {
            tempData.setString("bind_tc_storeloc", params.getString("bind_tc_storeloc"));
        }
        // After setCloseTime(2000) the dialog runs skipToStep to jump to the chosen step and
        // clears the chosen input. The success text may carry the light-off error appended above.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess") + cloeErrInfo.toString())
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(skipToStep)
                .setTempData(tempData)
                .addClearComponent(new String[]{defaultClearInputName})
                .setCloseTime(2000)
        );

        // The last-operation panel echoes values from params. The LPN quantity has trailing zeros
        // stripped and is printed without exponent: 12.500 becomes 12.5 and 100.00 becomes 100.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"),
                        params.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("store_code"),
                        params.getString("store_code"), "store_code")
                .addInfo(messageHelper.getColumn("light_shelf_code"),
                        params.getString("swh_dev_code"), "light_shelf_code")
                .addInfo(messageHelper.get("wms.msg.1816"),
                        params.getString("light_storeloc_code"), "light_storeloc_code")
                .addInfo(messageHelper.getColumn("swh_colour_code"),
                        params.getString("swh_colour_code"), "swh_colour_code")
                .addInfo(messageHelper.getColumn("swh_colour_name"),
                        params.getString("swh_colour_name"), "swh_colour_name")
                .addInfo(messageHelper.getColumn("lpn"),
                        params.getString("lpn"), "lpn")
                .addInfo(messageHelper.getColumn("lpn_qty"),
                        params.getNumeric("lpn_qty").stripTrailingZeros().toPlainString(), "lpn_qty")
                .addInfo(messageHelper.getColumn("mtrl_code"),
                        params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("mtrl_name"),
                        params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"),
                        params.getString("mtrl_desc"), "mtrl_desc");

        //touch版历史信息

        vo.addInfoComponent(historyInfoComponent);
        // Rendered as scan_lpn whichever return step was chosen; the dialog performs the jump.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 关闭灯页面
    private void getPdaHtmlVoByStepCloseLightShelfEnd(DataRow params, DataRow result) {
        // After lights are turned off the dialog returns to light_off_step and clears its input,
        // so several shelves can be closed in a row.
        PdaHtmlVo vo = new PdaHtmlVo();

        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("light_off_step")
                .addClearComponent(new String[]{"close_light_shelf_code"})
                .setCloseTime(2000)
        );

        // The scanned code is read from storeloc_code but shown under the close_light_shelf_code
        // key.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"),
                        params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("wms.msg.1883"),
                        params.getString("storeloc_code"), "close_light_shelf_code");

        vo.addInfoComponent(historyInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, "light_off_step", params);
    }

    // 扫描货位
    private void getPdaHtmlVoByStepScanStoreloc(DataRow params, DataRow result) {
        // One required store-location field; pressing Enter submits to the next step. The bind
        // checkbox is added with y as its third argument, while the light-location page passes n.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("storeloc_code")}))
                        .setName("storeloc_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        //扫描区域添加绑定目标货位
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setName("bind_tc_storeloc").setLabel("").setRequire("n")
                .addParams("y", messageHelper.get("wms.msg.1814"), "y")
        );

        //提示信息
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
                .setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc";
        String nextStep = "scan_lpn";
        // The back step is the light-location page, the next step is scan_lpn, and select_org_code
        // is the fourth argument, as in the other builders.
        vo.addStep("scan_light_storeloc", currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    // 扫描灯板
    private void getPdaHtmlVoByStepCloseLightShelfCode(
            DataRow params, DataRow result) {
        // A single required field close_light_shelf_code; Enter submits it.
        FormComponent formComponent = new FormComponentHandler().build().setName("closeForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("wms.msg.1883")}))
                        .setName("close_light_shelf_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "light_off_step";
        // The back step is whichever scan step stored last_step; next equals current, so each
        // submit is handled by the light_off_step branch.
        vo.addStep(params.getString("last_step"), currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 扫描 lpn
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // The back step follows the mode: light-location scanning by default, store-location
        // scanning when bind_tc_storeloc is y.
        boolean isLight = true;
        if (params.existsAndNotEmpty("bind_tc_storeloc") && "y".equals(params.getString("bind_tc_storeloc"))) {
            isLight = false;
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String lastStep = (isLight ? "scan_light_storeloc" : "scan_storeloc");
        vo.addStep(lastStep, currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        //提示信息
        vo.addInfoComponent(getSacnInfo(params));

        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the scan info panel shared by the LPN page and the success page.
     */
    private InfoComponent getSacnInfo(DataRow params) {
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(messageHelper.getColumn("light_shelf_code"),
                params.getString("swh_dev_code"), "swh_dev_code");
        // A proposed next location wins over the scanned one, so after a save the panel already
        // shows where the next LPN goes.
        String lightStorelocCode = (params.existsAndNotEmpty("new_light_storeloc_code") ?
                params.getString("new_light_storeloc_code") : params.getString("light_storeloc_code"));
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.1816"),
                lightStorelocCode, "light_storeloc_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("swh_colour_code"),
                params.getString("swh_colour_code"), "swh_colour_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("swh_colour_name"),
                params.getString("swh_colour_name"), "swh_colour_name");
        return scanInfoComponent;
    }

    // 扫描亮灯货位
    private void getPdaHtmlVoByStepScanLightFirst(DataRow params, DataRow result) {
        // First scan page: one required obj_code field plus the bind checkbox, submitted with
        // Enter.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("wms.msg.1815")}))
                        .setName("obj_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        //扫描区域添加绑定目标货位
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setName("bind_tc_storeloc").setLabel("").setRequire("n")
                .addParams("y", messageHelper.get("wms.msg.1814"), "n")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
                .setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_light_storeloc";
        String nextStep = "scan_lpn";
        // The back step is the step this request arrived on, normally select_org_code.
        vo.addStep(
                PdaUtils.getCurrentStep(params),
                currentStep,
                nextStep,
                "select_org_code"
        );
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 第一步判断
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Orgs the user may select; the page depends on how many there are.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // With exactly one org, it is chosen automatically and validated, and the step fields are
        // rewritten so saveByLpn's recursive call handles org selection with no page. With zero or
        // several orgs, a selector is shown, preset to the user's default org.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 3L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_light_storeloc");
        } else {
            FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                    .addComponent(new SelectorBoxComponentHandler().build()
                            .setLabel(messageHelper.get("column.org_code"))
                            .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                            .setSelectorCode("ims_org").setRequire("y").setValueType("s"));
            PdaHtmlVo vo = new PdaHtmlVo();
            String currentStep = "select_org_code";
            String nextStep = "scan_light_storeloc";
            // The org page is its own back and return step, and scan_light_storeloc is next.
            vo.addStep(currentStep, currentStep, nextStep, currentStep);
            vo.setFormComponent(formComponent);
            setButtonComponent(vo, params);
            PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        }
    }

    /**
     * Sets button visibility from the step the page was built for, so addStep must run before this
     * call.
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
        // On the org page all six buttons are declared and only the next button is shown. Later
        // pages only name which buttons to show, except the light-location page when the org step
        // was skipped, since then no org page was rendered and that page declares the full set
        // itself.
        final String currentStep = vo.getStepModel().getCurrentStep();
        boolean isNotOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
        switch (currentStep) {
            case "select_org_code":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1513"))
                                .setName("light_off_bt").setHide("y").setTrigger("click")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1813"))
                                .setName("light_on_bt").setHide("y").setTrigger("click")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1513"))
                                .setName("light_off_step").setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep")
                        );
                break;
            case "scan_light_storeloc":
                if (isNotOrg) {
                    vo.addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
                            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1513"))
                                    .setName("light_off_bt").setHide("y").setTrigger("click")
                            )
                            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1813"))
                                    .setName("light_on_bt").setHide("y").setTrigger("click")
                            )
                            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1513"))
                                    .setName("light_off_step").setHide("n").setAfterToolBtnFn("submitNextStep").setTrigger("click")
                            );
                } else {
                    // With an org page in play, the return and light-off buttons are shown.
                    vo.addShowButtonComponent(new String[]{"returnButton", "light_off_step"});
                }
                break;
            case "scan_storeloc":
                // The light-off button is always shown, and the return button only when the org
                // step was not skipped.
                if (!isNotOrg) {
                    vo.addShowButtonComponent(new String[]{"returnButton", "light_off_step"});
                } else {
                    vo.addShowButtonComponent(new String[]{"light_off_step"});
                }
                break;
            case "scan_lpn":
                // The LPN page offers back, light-on and light-off buttons, plus return to org
                // selection when the org step was not skipped.
                if (isNotOrg) {
                    vo.addShowButtonComponent(new String[]{"lastButton", "light_on_bt", "light_off_bt"});
                } else {
                    vo.addShowButtonComponent(new String[]{"lastButton", "light_on_bt", "light_off_bt", "returnButton"});
                }
                break;
            case "light_off_step":
                // The light-off page shows only the back button, which leads to the stored
                // last_step.
                vo.addShowButtonComponent(new String[]{"lastButton"});
                break;
            default:
                break;
        }
    }

}
