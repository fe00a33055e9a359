/*
 * Runs a three-step handheld workflow that picks an organisation, takes a scanned spare code, has
 * the return service check and record it, and then loops back to scanning. The public entry point
 * reads the request's current step and hands off to one private page builder per step. Each
 * builder fills a PdaHtmlVo and turns it into the response through
 * PdaUtils.convertToStepVueJsonObj. The request DataRow carries state between steps, including
 * org_code, spare_code and the step fields, and the builders also write into it.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareIdReturnService;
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
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaSpareIdReturnVoService extends BaseService {

    @Autowired
    private EamSpareIdReturnService eamSpareIdReturnService;


    /**
     * Dispatches on the request's current step and returns the same responseDataRow it was given.
     * A step outside the three cases leaves the response untouched, and a null step makes the
     * String switch throw NullPointerException.
     */
    public DataRow eamPdaSpareIdReturn(DataRow requestDataRow, DataRow responseDataRow) {
        String currentStep = PdaUtils.getCurrentStep(requestDataRow);
        switch (currentStep) {
            case "start":
                getSelectBillForm(requestDataRow, responseDataRow);//获取选择组织页面
                // With a single organisation, getSelectBillForm has already set org_code and moved
                // current_step to select_org_code, so this recursive call should land in the next
                // case. If the step were not rewritten, the call would come back to start again.
                if(PdaUtils.isSkipSelectOrgStepToNext(requestDataRow)){
                    // 只有一个组织时直接进入下一步
                    eamPdaSpareIdReturn(requestDataRow,responseDataRow);
                }
                break;
            case "select_org_code":
                getScanningSpareForm(requestDataRow, responseDataRow);//扫描工作页面
                break;
            case "scanning_spare":
                // The check runs before the insert, and the end page is only built once both calls
                // return, so the confirmation reflects a stored return.
                eamSpareIdReturnService.eamCheckSpareForRtn(requestDataRow);
                eamSpareIdReturnService.insertDb(requestDataRow);
                getEndForm(requestDataRow, responseDataRow);//结尾页面
                break;
        }
        return responseDataRow;
    }

    private void getEndForm(DataRow requestDataRow, DataRow resultVueJsonObj) {
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // Summarises the last scan from the request's org_code and spare_code so the operator sees
        // what was just recorded.
        InfoComponent infoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), requestDataRow.getString("org_code"))
                .addInfo(messageHelper.get("column.spare_code"), requestDataRow.getString("spare_code"));
        pdaHtmlVo.addInfoComponent(infoComponent);

        String currentStep = "scanning_spare";
        pdaHtmlVo.addStep(currentStep, currentStep, currentStep, currentStep);

        // The success text is the localised prefix followed by the request's success_message, read
        // after the service calls. The dialog then jumps back to scanning_spare, which makes
        // scanning a loop of repeated returns.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess") + requestDataRow.getString("success_message"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scanning_spare").setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(resultVueJsonObj, pdaHtmlVo, currentStep, requestDataRow);

    }

    /**
     * Builds the scan page, a scan form with one focused spare_code box and an info line showing
     * the chosen org_code.
     */
    private void getScanningSpareForm(DataRow requestDataRow, DataRow resultVueJsonObj) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("scanningForm")
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.spare_code")))
                                .setName("spare_code")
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


        String currentStep = "scanning_spare";
        // The step is scanning_spare, so the next submit reaches the dispatcher case that checks
        // and inserts the scanned code.
        pdaHtmlVo.addStep(currentStep, currentStep, "scanning_spare", "select_org_code");
        pdaHtmlVo.setFormComponent(formComponent);


        pdaHtmlVo.addInfoComponent(scanInfoComponent);

        PdaUtils.addShowReturnButton(pdaHtmlVo, requestDataRow);
        PdaUtils.convertToStepVueJsonObj(resultVueJsonObj, pdaHtmlVo, currentStep, requestDataRow);

    }

    /**
     * Builds the organisation page, or skips it when the user can select exactly one organisation.
     */
    private void getSelectBillForm(DataRow requestDataRow, DataRow responseDataRow) {
        Collection<String> selectOrgList = authorityHelper.getOrgList("select");
        // Only a size of exactly one takes the shortcut. An empty list and a list of two or more
        // both fall through and render the selector.
        if(selectOrgList.size() == 1){
            requestDataRow.setString("select_org_skip_to_next","y");
            requestDataRow.setString("org_code",CoreUtils.getAnyOne(selectOrgList));
            // Validates the automatically chosen org_code against ims_org before the step is
            // advanced.
            checkHelper.checkData("ims_org",requestDataRow,3L);
            requestDataRow.setString("current_step","select_org_code");
            requestDataRow.setString("next_step","select_org_code");
            // Returns without building a page because the caller's recursive call renders the next
            // step into the same response.
            return ;
        }

        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectBillForm")
                .addComponent(
                        new SelectorBoxComponentHandler().build()
                                .setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org")
                );
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        String currentStep = "select_org_code";
        pdaHtmlVo.addStep(currentStep, currentStep, "scanning_spare", currentStep);

        pdaHtmlVo.setFormComponent(formComponent);

        // Only the next-step button is visible on this page, and the org-selection button is added
        // but hidden.
        pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
        pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"));

        PdaUtils.convertToStepVueJsonObj(responseDataRow, pdaHtmlVo, currentStep, requestDataRow);
    }
}
