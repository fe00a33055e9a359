/*
 * Runs a PDA wizard for taking a dummy plate offline. Each request names its step, and
 * dummyPlateOffline either renders the next screen into result or checks and saves the offline
 * action. The steps are start (choose an organisation), select_org_code (check it) and
 * scan_dummy_plate_code, where the plate is checked and saved and a success view leads back to
 * scanning. params carries org_code and dummy_plate_code between the builders, and the start step
 * writes step names into it when it skips the selector.
 */
package com.renvevex.ims.pcb.service.pdaview;

import com.renvevex.ims.common.service.pcb.mtoolmanage.PcbDummyPlateOnlineOfflineService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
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
 * @discription: 假片下线
 */
public class PcbPdaDummyPlateOfflineVoService extends BaseService {

    /**
     * Holds the dummy plate offline check and save; this class only orders the screens around
     * those two calls.
     */
    @Autowired
    private PcbDummyPlateOnlineOfflineService pcbDummyPlateOnlineOfflineService;





    /**
     * Dispatches on the step name from params and returns the result the builders filled. An
     * unlisted step name returns result unchanged. On the scan step the save is reached only if
     * checkDummyPlateForOffline returns normally.
     */
    public DataRow dummyPlateOffline( DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    // checkData runs before the scan form is built, so an organisation it rejects
                    // by throwing never gets a scan screen.
                    checkHelper.checkData("ims_org", params, 9L);
                    getPdaHtmlVoByStepScanDummyPlateCode(params, result);
                    break;
                case "scan_dummy_plate_code":
                    pcbDummyPlateOnlineOfflineService.checkDummyPlateForOffline(params);
                    pcbDummyPlateOnlineOfflineService.saveDummyPlateOffline(params);
                    //返回的结果中去掉这个数据集
                    params.remove("ds_mtool");
                    // The check and save ran while params still held ds_mtool, and the end view is
                    // built from params only after the removal.
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // A ClientConfirmException from the check, the save or a builder is turned into a
            // confirmation view instead of propagating; other exception types are not caught.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }




    /**
     * Builds the organisation step. For example, a user whose organisation list is just {A} gets
     * org_code=A checked, and the dispatcher is re-entered at select_org_code, so the selector is
     * skipped. With two or more organisations, a required selector defaulted to
     * getDefOrgCode("select") is rendered.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            //仅一个组织,组织跳过
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            //检查组织是否合法
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_dummy_plate_code");
            // The nested call fills the same result; returning here keeps the selector from being
            // built over it.
            dummyPlateOffline( params, result);
            return;
        }

        //组织选择
        FormComponent formComponent = new FormComponentHandler().build()
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_dummy_plate_code";
        // nextStep is scan_dummy_plate_code, the same value the single-organisation branch stores
        // as next_step.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // nextButton is the only visible button; the other three are added with hide set to y.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                .setName("returnButton")
                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }




    /**
     * Builds the scan screen: a required, focused dummy_plate_code text box whose enter trigger
     * runs submitNextStep, with the chosen org_code shown as info.
     */
    private void getPdaHtmlVoByStepScanDummyPlateCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.dummy_plate_code")))
                        .setName("dummy_plate_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_dummy_plate_code";
        // The scan step is named as both the current and the following step, so after each plate
        // the same screen comes back.
        vo.addStep("scan_dummy_plate_code", currentStep, "scan_dummy_plate_code", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Unhides lastButton, the button labelled with the last-step message.
        vo.addShowButtonComponent("lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the success view: a history block of values from params and a tip dialog that closes
     * after 2000 and then skips to scan_dummy_plate_code. dev_code, dev_name and dummy_plate_name
     * are never set in this class, so they show what the request or the service calls left in
     * params.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"))
                .addInfo(messageHelper.get("column.dummy_plate_code"), params.getString("dummy_plate_code"))
                .addInfo(messageHelper.get("column.dummy_plate_name"), params.getString("dummy_plate_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_dummy_plate_code";
        vo.addStep("scan_dummy_plate_code", currentStep, "scan_dummy_plate_code", "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_dummy_plate_code")
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
