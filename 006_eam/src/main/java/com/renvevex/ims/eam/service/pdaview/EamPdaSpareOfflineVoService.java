/*
 * Runs a handheld flow that takes a spare part offline: pick an organisation, scan a spare code,
 * save it as offline, confirm, and return to scanning. execute reads the current step from the
 * request and calls the page builder for that step. The scan step first has the offline service
 * check the code and then save it. Every builder fills a PdaHtmlVo and writes it into the response
 * through PdaUtils.convertToStepVueJsonObj. setInitButton has to run after the builder's addStep
 * call, because it takes its branch from the step model that addStep sets. The request DataRow
 * carries org_code, spare_code, the smd_* fields and the skip flag between these calls.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOfflineService;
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

public class EamPdaSpareOfflineVoService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private EamSpareOfflineService eamSpareOfflineService;

    /**
     * Entry point for each step. An unknown step returns the response unchanged, and a null step
     * makes the String switch throw NullPointerException.
     */
    public DataRow execute(DataRow requestDataRow, DataRow responseDataRow) {

        String currentStep = PdaUtils.getCurrentStep(requestDataRow);

        switch (currentStep) {
            case "start": // 获取选择组织页面
                getPdaHtmlVoByStartStep(requestDataRow, responseDataRow);
                // getPdaHtmlVoByStartStep has rewritten current_step to select_org_code for a
                // single organisation, so the recursive call builds the scan page. Its result is
                // returned directly.
                if (PdaUtils.isSkipSelectOrgStepToNext(requestDataRow)) {
                    // 只有一个组织时直接进入下一步
                    return execute(requestDataRow, responseDataRow);
                }
                break;

            case "select_org_code":
                // Validates the organisation on every pass through this step, including the
                // single-organisation path that already checked it at start.
                checkHelper.checkData("ims_org", requestDataRow, 9L);
                getPdaHtmlVoByStepScanSpare(requestDataRow, responseDataRow); // 扫描备件编码
                break;

            case "scan_spare":
                // The code is checked before it is saved, and the end page is built only after
                // both calls return.
                eamSpareOfflineService.checkSpareCode(requestDataRow);
                eamSpareOfflineService.saveSpareCodeOffline(requestDataRow);
                getPdaHtmlVoByStepEnd(requestDataRow, responseDataRow); // 结束
                break;
        }
        return responseDataRow;
    }

    /**
     * 获取备件下线结束页面
     *
     * @param requestDataRow  请求数据对象
     * @param responseDataRow 响应数据对象
     */
    private void getPdaHtmlVoByStepEnd(DataRow requestDataRow, DataRow responseDataRow) {
        /*
         *  部件信息
         */
        InfoComponent infoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        // Shows the organisation, the spare code and the smd_* values from the request. smd_type
        // is shown through columnMapHelper's display name instead of its raw code.
        infoComponent.addInfo(messageHelper.get("column.org_code"), requestDataRow.getString("org_code"))
                .addInfo(messageHelper.get("column.spare_code"), requestDataRow.getString("spare_code"))
                .addInfo(messageHelper.get("column.smd_code"), requestDataRow.getString("smd_code"))
                .addInfo(messageHelper.get("column.smd_name"), requestDataRow.getString("smd_name"))
                .addInfo(messageHelper.get("column.smd_type"),
                        columnMapHelper.getColumnValueName("smd_type", requestDataRow.getString("smd_type")));

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        String currentStep;
        currentStep = "scan_spare";
        // The first step argument is the step the request arrived with, normally scan_spare. The
        // last argument names select_org_code.
        pdaHtmlVo.addStep(PdaUtils.getCurrentStep(requestDataRow), currentStep, currentStep, "select_org_code");

        pdaHtmlVo.addInfoComponent(infoComponent);

        // After the success message the dialog clears spare_code and jumps back to scan_spare,
        // ready for the next part.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent("spare_code")
                .setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(responseDataRow, pdaHtmlVo, currentStep, requestDataRow);
    }

    /**
     * 获取备件编码信息页面
     *
     * @param requestDataRow  请求数据对象
     * @param responseDataRow 响应数据对象
     */
    private void getPdaHtmlVoByStepScanSpare(DataRow requestDataRow, DataRow responseDataRow) {
        // spare_code is marked required and takes focus. Pressing enter triggers submitNextStep,
        // which sends the scan back to the scan_spare case.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.spare_code")))
                                .setName("spare_code")
                                .setRequire("y")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), requestDataRow.getString("org_code"))
                ;
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();


        String currentStep = "scan_spare";
        // The first argument is the arriving step, which is select_org_code whether the user chose
        // an organisation or it was chosen automatically.
        pdaHtmlVo.addStep(PdaUtils.getCurrentStep(requestDataRow), currentStep, currentStep, "select_org_code");

        pdaHtmlVo.setFormComponent(formComponent);

        pdaHtmlVo.addInfoComponent(scanInfoComponent);

        // Called after addStep and setFormComponent, because setInitButton reads the current step
        // from this PdaHtmlVo's step model.
        setInitButton(pdaHtmlVo, requestDataRow);

        PdaUtils.convertToStepVueJsonObj(responseDataRow, pdaHtmlVo, currentStep, requestDataRow);

    }

    /**
     * 获取选择组织编码页面
     *
     * @param requestDataRow  请求数据对象
     * @param responseDataRow 响应数据对象
     */
    private void getPdaHtmlVoByStartStep(DataRow requestDataRow, DataRow responseDataRow) {
        Collection<String> selectOrgList = authorityHelper.getOrgList("select");
        // An empty organisation list is not treated as a skip, so it falls through to the selector
        // form.
        if (selectOrgList.size() == 1) {
            requestDataRow.setString("select_org_skip_to_next", "y");
            requestDataRow.setString("org_code", CoreUtils.getAnyOne(selectOrgList));
            checkHelper.checkData("ims_org", requestDataRow, 9L);
            requestDataRow.setString("current_step", "select_org_code");
            // next_step is set to scan_spare here, and current_step becomes select_org_code so the
            // recursive execute call moves on.
            requestDataRow.setString("next_step", "scan_spare");
            return;
        }

        // The selector is required, defaults to the user's default organisation, and sets value
        // type "s".
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(
                        new SelectorBoxComponentHandler().build()
                                .setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org")
                                .setRequire("y")
                                .setValueType("s")
                );
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        String currentStep = "select_org_code";
        pdaHtmlVo.addStep(currentStep, currentStep, "scan_spare", currentStep);

        pdaHtmlVo.setFormComponent(formComponent);

        setInitButton(pdaHtmlVo, requestDataRow);

        PdaUtils.convertToStepVueJsonObj(responseDataRow, pdaHtmlVo, currentStep, requestDataRow);
    }

    /**
     * Adds or reveals toolbar buttons according to the step already stored in pdaHtmlVo, so
     * addStep must come first.
     */
    private void setInitButton(PdaHtmlVo pdaHtmlVo, DataRow requestDataRow) {
        String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "scan_spare":
                // When the organisation was picked automatically, all four buttons are added
                // hidden, including selectOrgButton.
                if (PdaUtils.isSkipSelectOrgStepToNext(requestDataRow)) {
                    pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                    .setName("selectOrgButton")
                                    .setHide("y")
                                    .setTrigger("click")
                                    .setAfterToolBtnFn("skipToStep")
                                    .setSkipToStep("select_org_code")
                    ).addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                    .setName("lastButton")
                                    .setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                    .setName("nextButton")
                                    .setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.return"))
                                    .setName("returnButton")
                                    .setHide("y")
                    );
                } else {
                    // When the user chose the organisation, no buttons are built here.
                    // selectOrgButton is only marked as shown by name.
                    pdaHtmlVo.addShowButtonComponent("selectOrgButton");
                }
                break;
            // On the organisation page all four buttons are defined, and only nextButton is
            // visible because its hide flag is "n".
            case "select_org_code": {
                pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                .setName("selectOrgButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_org_code")
                ).addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y")
                ).addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                ).addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                );
                break;
            }
            default:
                // For any other step, selectOrgButton is shown unless the skip flag is "y". An
                // absent, empty or "n" flag all count as a manual choice.
                if (requestDataRow.notExistsOrIsEmpty("select_org_skip_to_next")
                        || "n".equals(requestDataRow.getString("select_org_skip_to_next"))
                ) {
                    pdaHtmlVo.addShowButtonComponent("selectOrgButton");
                }
                break;
        }
    }

}
