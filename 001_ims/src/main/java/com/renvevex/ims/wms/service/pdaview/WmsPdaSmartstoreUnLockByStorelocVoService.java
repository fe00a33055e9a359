/*
 * Runs a step-by-step handheld screen flow that saves an unlock for a scanned storage location,
 * with one request per step. The public entry reads the current step from params and calls the
 * injected unlock service to check or save. It then fills result with the screen for the next
 * step. The order is start (choose an organization and optionally a store), then select_org_code
 * (check and show the location scan form), then scan_storeloc (check, save, and show a success
 * dialog that returns to scanning). setButtonComponent picks buttons from the step already
 * registered on the screen object, so every builder calls addStep before it.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartstoreUnLockByStorelocService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses messageHelper and authorityHelper, which are not declared here and so come from
 * BaseService, for labels and the default organization.
 */
public class WmsPdaSmartstoreUnLockByStorelocVoService extends BaseService {

    /**
     * Each step's checks and the save are delegated to this service; this class only orders those
     * calls and builds the screens.
     */
    @Autowired
    private WmsSmartstoreUnLockByStorelocService wmsSmartstoreUnLockByStorelocService;

    /**
     * Returns result filled with the next screen, or with a confirmation view when a step throws
     * ClientConfirmException; other exceptions reach the caller. An unmatched step leaves result
     * untouched, and a null step throws NullPointerException from the string switch.
     */
    public DataRow unLockSaveByStoreloc(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start": {
                    // The selection screen is always shown here, with no shortcut for a user who
                    // has a single organization.
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                }
                case "select_org_code": {
                    // The check runs before the scan screen is built, so a rejected selection ends
                    // in an exception and no scan screen is rendered.
                    wmsSmartstoreUnLockByStorelocService.checkStepOrgCode(params);
                    getPdaHtmlVoByStepScanStoreloc(params, result);
                    break;
                }
                case "scan_storeloc": {
                    // The check comes before the save, so a location that fails it is not saved.
                    // The success screen is built only after both return.
                    wmsSmartstoreUnLockByStorelocService.checkStepScanStoreloc(params);
                    wmsSmartstoreUnLockByStorelocService.saveUnLockByStoreloc(params);
                    getPdaHtmlVoByStepEnd(params,result);
                    break;
                }
            }
        } catch (ClientConfirmException exception) {
            // Builds the confirmation response on the same result object and returns it instead of
            // a step screen.
            return PdaUtils.convertToConfirmVoDefault(exception, params, result);
        }
        return result;
    }

    /**
     * 获取本次操作信息界面
     *
     * @param params 接口数据信息对象
     * @param result 页面展示 json 对象
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // 提示框
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc";
        // The end screen passes select_org_code as the last step argument, the same as the scan
        // screen. The LPN flow's end screen passes its scan step instead.
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        // 不显示按钮，仅显示提示信息，之后跳到 scan_storeloc 步骤
        if (params.existsAndNotEmpty("err_info")) {
            // A non-empty err_info appends message wms.msg.1339, formatted with err_info, to the
            // success text. No close time is set on this dialog, and it skips back to
            // scan_storeloc.
            vo.setDialogComponent(new DialogComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess") + messageHelper.getAsFormat("wms.msg.1339", new Object[]{params.getString("err_info")}))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("scan_storeloc"));
        } else {
            // Plain success clears storeloc_code, which is the scan box's name, so the next scan
            // starts empty. It has a close time of 2000 and returns to scan_storeloc.
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("scan_storeloc")
                    .addClearComponent("storeloc_code")
                    .setCloseTime(2000));
        }

        // Writes the success screen into result with scan_storeloc as the current step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取扫描库位界面
     *
     * @param params 接口数据信息对象
     * @param result 页面展示 json 对象
     */
    private void getPdaHtmlVoByStepScanStoreloc(DataRow params, DataRow result) {
        // 待输入组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("storeloc_code")}))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // 提示框
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc";
        // Registers scan_storeloc as the current step; setButtonComponent below reads it back from
        // the screen object.
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Must follow addStep. With scan_storeloc registered, this adds no buttons and only passes
        // a name to addShowButtonComponent.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 开始步骤：进入该功能后，选择组织和仓库界面
     *
     * @param params 接口数据信息对象
     * @param result 页面展示 json 对象
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 待输入组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("store_code"))
                        .setName("store_code")
                        .setSelectorCode("bs_store"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_storeloc";
        // Registers select_org_code as the current step and scan_storeloc as the next. Only the
        // organization selector is required; the store selector has no require flag.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Called after addStep so that the select_org_code branch adds this screen's four buttons.
        setButtonComponent(vo, params);
        // Writes the selection screen into result with select_org_code as the current step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置当前页面组件按钮
     *
     * @param vo 页面组件输出对象
     * @param params 手持自定义参数
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // Takes the step from the screen object rather than params, so the buttons match the
        // screen being built.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_org_code":
                // Of the four buttons, only nextButton is visible. The hidden select_org_code
                // button skips to select_org_code on click. The hidden un_lock_bt, labelled with
                // message wms.msg.0109, submits the next step on click.
                vo.addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectstore"))
                                .setName("select_org_code")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_org_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("wms.msg.0109"))
                                .setName("un_lock_bt")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y"));
                break;
            case "scan_storeloc":
                // Passes select_org_code, the same name as the hidden button declared on the start
                // screen.
                vo.addShowButtonComponent("select_org_code");
                break;
            // Any other step adds nothing to the screen.
            default:
                break;
        }
    }
}
