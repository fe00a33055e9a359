/*
 * Drives a multi-step handheld (PDA) screen that binds one scanned item to a storage location:
 * choose the organization, scan the storage location, scan the item code, then save.
 * storelocBindById reads the step the client submitted and, for every step after start, runs the
 * EamStorelocBindService or checkHelper check on the data that step collected. It then calls one
 * getPdaHtmlVoBy... builder, which assembles form, info, button and dialog components into a
 * PdaHtmlVo and writes it into result. The shared params row carries the entered codes and the
 * select_org_skip_to_next flag. The start step sets that flag when the user has exactly one
 * organization, and setInitButton reads it to decide whether the organization button appears.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamStorelocBindService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 配件保存放置货位 按单条
 */
public class EamPdaStorelocBindByIdVoService extends BaseService {

    /**
     * Holds the location check, the pre-save check and the save; in each case the service call
     * runs before the next page is built.
     */
    @Autowired
    private EamStorelocBindService eamStorelocBindService;

    /**
     * Returns the same result row it was given, filled by whichever builder ran; an unrecognised
     * step falls to the empty default and returns result without a page.
     */
    public DataRow storelocBindById(DataRow params, DataRow result){

        String currentStep = PdaUtils.getCurrentStep(params);

        switch (currentStep){
            case "start":
                this.getPdaHtmlVoByStartStep(params,result);
                // When the user has exactly one organization, the start builder filled org_code,
                // set the skip flag and rewrote current_step to select_org_code without building a
                // page. The recursive call therefore runs the organization check and returns the
                // storage-location page within this same request.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)){
                    return storelocBindById(params,result);
                }
                break;
            //选择组织
            case "select_org_code":
                // check数据
                checkHelper.checkData("ims_org", params, 9L);

                // The organization check runs again here, so the page-only path and the
                // auto-filled single-organization path both validate org_code before the location
                // page is built.
                getPdaHtmlVoByStepScanStorelocCode(params, result);
                break;
            case "scan_storeloc_code":
                // 检查扫描的货位是否合法
                eamStorelocBindService.checkStorelocCode(params);

                getPdaHtmlVoByStepScanBarCode(params,result);
                break;
            case "scan_bar_code":
                // Validation comes first, and the success page is built only after saveById
                // returns.
                eamStorelocBindService.checkBeforeSaveById(params);

                eamStorelocBindService.saveById(params);

                getPdaHtmlVoByStepEnd(params,result);
                break;
            default:
        }
        return result;
    }

    /**
     * Builds the success page: a history panel echoing organization, store and location, plus
     * three item fields picked by atag, and a scan tip dialog; unlike the other builders it adds
     * no buttons through setInitButton.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
                .addInfo(messageHelper.get("column.store_code"),params.getString("store_code"))
                .addInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"));

        // atag picks the extra fields: 1 adds dev_code, dmd_code and dmd_name; 2 adds the
        // mtool_code, mmd_code and mmd_name set; 3 adds spare_code, smd_code and smd_name; any
        // other value shows only organization, store and location.
        Integer atag = checkHelper.checkParamsAndGetValue(params,"atag", 3L, Integer.class);
        if (1 == atag){
            historyInfoComponent.addInfo(messageHelper.get("column.dev_code"),params.getString("dev_code"))
                    .addInfo(messageHelper.get("column.dmd_code"),params.getString("dmd_code"))
                    .addInfo(messageHelper.get("column.dmd_name"),params.getString("dmd_name"));
        }else if (2 == atag){
            historyInfoComponent.addInfo(messageHelper.get("column.mtool_code"),params.getString("mtool_code"))
                    .addInfo(messageHelper.get("column.mmd_code"),params.getString("mmd_code"))
                    .addInfo(messageHelper.get("column.mmd_name"),params.getString("mmd_name"));
        }else if (3 == atag){
            historyInfoComponent.addInfo(messageHelper.get("column.spare_code"),params.getString("spare_code"))
                    .addInfo(messageHelper.get("column.smd_code"),params.getString("smd_code"))
                    .addInfo(messageHelper.get("column.smd_name"),params.getString("smd_name"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();

        // The current and next steps equal those of the bar-code page, so the success screen sits
        // on the scan_bar_code step and the next submit goes through the save case again.
        String lastStep = "scan_storeloc_code";
        String currentStep = "scan_bar_code";
        String nextStep = "scan_bar_code";
        String returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addInfoComponent(historyInfoComponent);

        // The dialog's skip target is currentStep, scan_bar_code, so after the success message the
        // flow returns to item scanning rather than to location entry.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000));

        // Writes the assembled page into result for currentStep; it comes last, so every component
        // must already be attached to vo.
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);

    }

    /**
     * Builds the item-scan page: a required, focused text box named aeam_code that submits on
     * enter, above an appended info panel showing storeloc_code and store_code taken from params.
     */
    private void getPdaHtmlVoByStepScanBarCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        // 请扫描设备编码
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("eam.msg.0267")))
                        .setName("aeam_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // The append-style info panel is used here, while the location page uses the plain info
        // handler for its organization line.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
        scanInfoComponent
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"),"storeloc_code")
                .appendScanInfo(messageHelper.get("column.store_code"),params.getString("store_code"),"store_code");

        PdaHtmlVo vo = new PdaHtmlVo();

        String lastStep = "scan_storeloc_code";
        String currentStep = "scan_bar_code";
        String nextStep = "scan_bar_code";
        String returnStep = "select_org_code";
        // Last step points back to scan_storeloc_code; current and next are both scan_bar_code, so
        // each submit from this page reaches the save case in storelocBindById.
        vo.addStep(lastStep,currentStep,nextStep,returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        setInitButton(vo,params);

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);

    }

    /**
     * Builds the location-scan page: a required storeloc_code text box that submits on enter, with
     * the chosen org_code shown beneath it. The scan_storeloc_code case then validates the entry.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        // 请扫描码放置货位
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        scanInfoComponent
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"),"org_code");


        PdaHtmlVo vo = new PdaHtmlVo();

        String lastStep = "select_org_code";
        String currentStep = "scan_storeloc_code";
        String nextStep = "scan_bar_code";
        String returnStep = "select_org_code";
        // Last step is select_org_code and next is scan_bar_code, matching the order the
        // dispatcher handles.
        vo.addStep(lastStep,currentStep,nextStep,returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        setInitButton(vo,params);

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * Looks up the organizations the user may select. With exactly one, it fills org_code, runs
     * the same organization check as the select_org_code case, sets the skip flag and rewrites the
     * step fields, then returns without writing to result. The caller detects the flag and
     * recurses.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        //获取我的组织列表
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // With zero or several organizations, the selector page below is rendered instead of
        // skipping.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            //只有一个时自动生成组织编码
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            //自动检查时，该组织对应的配置并自动跳转下一个
            checkHelper.checkData("ims_org", params, 9L);
            // Rewriting current_step makes the caller's recursive storelocBindById call dispatch
            // to the select_org_code case instead of start again.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_storeloc_code");
            return;
        }

        // The organization selector is required and starts from the user's default organization.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        // 组织
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"));

        PdaHtmlVo vo = new PdaHtmlVo();

        String lastStep = "select_org_code";
        String currentStep = "select_org_code";
        String nextStep = "scan_storeloc_code";
        String returnStep = "select_org_code";
        vo.addStep(lastStep,currentStep,nextStep,returnStep);

        vo.setFormComponent(formComponent);

        setInitButton(vo,params);

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
    }

    /**
     * Adds buttons based on the page's current step. The select_org_code page defines the four
     * named buttons with only next visible. Later pages mostly switch buttons on by name through
     * addShowButtonComponent.
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();

        switch (currentStep){
            case "select_org_code":
                // 选择组织   上一步
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        // 选择组织
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("selectOrgButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code"))
                    // 上一步
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton")
                            .setHide("y"))
                    // 下一步
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton")
                            .setHide("n"))
                    // 退出
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.return"))
                            .setName("returnButton")
                            .setHide("y"));
                break;
            case "scan_storeloc_code":
                // When organization selection was skipped, the select_org_code page was never
                // built in this flow, so the four buttons are defined here, all hidden. The
                // organization button stays hidden because there is no other organization to pick.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)){
                    // 选择组织   上一步    下一步    退出
                    vo.addButtonComponent(new ButtonComponentHandler().build()
                            // 选择组织
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                            .setName("selectOrgButton")
                            .setHide("y")
                            .setTrigger("click")
                            .setAfterToolBtnFn("skipToStep")
                            .setSkipToStep("select_org_code"))
                        // 上一步
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                        // 下一步
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("y"))
                        // 退出
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y"));
                }else if (params.notExistsOrIsEmpty("select_org_skip_to_next") ||
                            "n".equals(params.getString("select_org_skip_to_next"))) {
                    // The organization button is shown only when the skip flag is absent, empty or
                    // n, meaning the user chose the organization on the selector page.
                    vo.addShowButtonComponent("selectOrgButton");
                }
                break;
            default:
                // On the bar-code page the back button is always shown; the organization button
                // follows the same skip-flag rule as the location page.
                vo.addShowButtonComponent("lastButton");
                if (params.notExistsOrIsEmpty("select_org_skip_to_next") ||
                        "n".equals(params.getString("select_org_skip_to_next"))) {
                    vo.addShowButtonComponent("selectOrgButton");
                }
        }

    }


}
