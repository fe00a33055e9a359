/*
 * Runs a handheld (PDA) scan flow that checks and saves a scanned reference code within an
 * organisation. execute dispatches on the step read from param. start shows an organisation
 * selector, SELECT_ORG shows the scan form, and SCANNER_REF_CODE checks the code, saves it, and
 * shows a summary with a success dialog that jumps back to the scan step. When the user has
 * exactly one organisation, getSelectOrgForm fills org_code itself and execute calls itself again.
 * Each screen is a PdaHtmlVo turned into result by PdaUtils.convertToStepVueJsonObj.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamInspBeforeReceByIdService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 入库前检测pda服务
 */
public class EamPdaInspBeforeReceByIdVoService extends BaseService {
    /**
     * Step names, used both as switch cases in execute and as targets in addStep and the success
     * dialog.
     */
    public final static String SELECT_ORG = "select_org";
    public final static String SCANNER_REF_CODE = "scanner_ref_code";
    @Autowired
    private EamInspBeforeReceByIdService eamInspBeforeReceByIdService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * A step value not listed in the switch leaves result unchanged.
     */
    public void execute(DataRow param, DataRow result) {
        String step = PdaUtils.getCurrentStep(param);
        switch (step) {
            case "start":
                getSelectOrgForm(param, result);
                // In the single-organisation case getSelectOrgForm writes current_step and
                // next_step as SELECT_ORG and builds no screen. The recursive call then dispatches
                // again on the step read from param.
                if (PdaUtils.isSkipSelectOrgStepToNext(param)) {
                    execute(param, result);
                }
                break;
            case EamPdaInspBeforeReceByIdVoService.SELECT_ORG:
                getScannerRefCodeForm(param, result);
                break;
            case EamPdaInspBeforeReceByIdVoService.SCANNER_REF_CODE:
                // checkRefCode runs before save; if it throws, nothing is saved and no end screen
                // is built.
                eamInspBeforeReceByIdService.checkRefCode(param, result);
                eamInspBeforeReceByIdService.save(param, result);
                getEndForm(param, result);
                break;
        }
    }


    /**
     * Builds the summary after a save. The column names used for the labels (ref_code_column,
     * eam_model_code_column, eam_model_md_type_column) and their values are read from param after
     * checkRefCode and save have run. The model type is shown by name through columnMapHelper.
     */
    private void getEndForm(DataRow param, DataRow result) {
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // 最后操作的提示
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), param.getString("org_code"))
                .addInfo(messageHelper.get("column." + param.getString("ref_code_column")), param.getString("eam_code"))
                .addInfo(messageHelper.get("column." + param.getString("eam_model_code_column")), param.getString("eam_model_code"))
                .addInfo(messageHelper.get("column." + param.getString("eam_model_md_type_column")), columnMapHelper.getColumnValueName(param.getString("eam_model_md_type_column"), param.getInt("eam_model_md_type")));
        pdaHtmlVo.addInfoComponent(historyInfoComponent);

        // Uses the same step record as the scan form, so the flow stays on the scan step.
        pdaHtmlVo.addStep(SELECT_ORG, SCANNER_REF_CODE, SCANNER_REF_CODE, SELECT_ORG);
        // 提示
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(SCANNER_REF_CODE)
                .setCloseTime(2000));

        // The dialog's skip target is SCANNER_REF_CODE, so further codes can be scanned without
        // choosing the organisation again.
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, SCANNER_REF_CODE, param);
    }

    /**
     * Builds the scan form: a focused text box named ref_code that submits on enter, with the
     * chosen organisation shown as info; PdaUtils adds the return button.
     */
    private void getScannerRefCodeForm(DataRow param, DataRow result) {

        /**********************************表单*******************************************/
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("scannerLpnForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("eam.msg.0281")))
                        .setName("ref_code")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        /**********************************表单**信息提示*****************************************/

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), param.getString("org_code"));

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.addStep(SELECT_ORG, SCANNER_REF_CODE, SCANNER_REF_CODE, SELECT_ORG);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(pdaHtmlVo, param);

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, SCANNER_REF_CODE, param);
    }

    /**
     * With exactly one organisation, no form is built: the organisation is written to param and
     * checked, and the step fields are set for execute's recursive call. Otherwise a selector
     * defaulted to the user's default organisation is shown.
     */
    private void getSelectOrgForm(DataRow param, DataRow result) {
        Collection<String> orgList = authorityHelper.getOrgList("select");
        // Only a collection of size 1 takes this path; with zero or several organisations the
        // selector form is built.
        if (orgList.size() == 1) {
            param.setString("select_org_skip_to_next", "y");
            // getAnyOne can only return the single element here, since the collection has size 1.
            param.setString("org_code", CoreUtils.getAnyOne(orgList));
            // 检测org_code
            checkHelper.checkData("ims_org", param, 3L);
            param.setString("current_step", SELECT_ORG);
            param.setString("next_step", SELECT_ORG);
            return;
        }
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                );

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String returnStep = SELECT_ORG;
        String nextStep = SCANNER_REF_CODE;
        String currentStep = returnStep;
        String lastStep = returnStep;
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        pdaHtmlVo.setFormComponent(formComponent);
        // Only nextButton is visible; returnButton is created hidden.
        pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("n")
        ).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                .setName("returnButton")
                .setHide("y")
        );

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, returnStep, param);
    }
}
