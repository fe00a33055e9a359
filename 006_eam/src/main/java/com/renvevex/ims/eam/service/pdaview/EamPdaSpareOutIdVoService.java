/*
 * Runs the PDA screen flow for issuing spares by scanned spare code. The public dispatcher reads
 * the current step from the request and does one of three things: it builds the organization
 * selector, it builds the spare-scan form, or it saves the issue and builds the success screen.
 * Each private builder fills a fresh PdaHtmlVo with components and step names, then hands it to
 * PdaUtils.convertToStepVueJsonObj together with voMap. reqMap is shared across the whole request
 * and changed along the way, so later builders read values such as org_code that earlier steps or
 * service calls placed there.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOutIdService;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * pda备件领用单画面.
 *
 */
public class EamPdaSpareOutIdVoService extends BaseService {
    /**
     * Supplies the business calls of this flow: audit-code generation, spare-code checking and
     * inserting the issue bill.
     */
    @Autowired
    private EamSpareOutIdService eamSpareOutIdService;

    /**
     * 备件领用单pda画面 流程控制.
     *
     * @param reqMap 请求
     * @param voMap  响应
     * @return voMap 响应
     */
    public DataRow getPdaHtmlVoByStepSpareOutId(DataRow reqMap, DataRow voMap) {
        // A null step would make the string switch throw NullPointerException, so the step must
        // always be resolvable.
        String currentStep = PdaUtils.getCurrentStep(reqMap);
        switch (currentStep) {
            case "start":
                getSelectBillForm(reqMap, voMap);
                if (PdaUtils.isSkipSelectOrgStepToNext(reqMap)) {
                    // This re-entry relies on getSelectBillForm having already rewritten
                    // current_step to select_org_code in the single-organization case. The same
                    // request then continues straight to the scan form instead of stopping at the
                    // selector.
                    getPdaHtmlVoByStepSpareOutId(reqMap, voMap);
                }
                break;
            case "select_org_code":
                // The audit code is generated once, when the organization is confirmed. Repeated
                // scans then loop inside scanning_spare and do not pass through here again.
                eamSpareOutIdService.generateAuditCode(reqMap);
                getPdaHtmlVoByStepScanSpare(reqMap, voMap);
                break;
            case "scanning_spare":
                // The check runs before the insert, so any failure it raises stops the flow before
                // a bill is written.
                eamSpareOutIdService.checkSpareCode(reqMap);
                eamSpareOutIdService.insertAuSmdHdIssueBill(reqMap);
                getPdaHtmlVoByStepEnd(reqMap, voMap);
                break;
            // An unknown step leaves voMap as it came in and returns it unchanged.
            default:
                break;
        }
        return voMap;
    }

    /**
     * 扫描结束步骤.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getPdaHtmlVoByStepEnd(DataRow reqMap, DataRow voMap) {
        // The success screen shows store, location and spare details read from reqMap after the
        // insert service has run.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // 信息组件
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), reqMap.getString("org_code"))
                .addInfo(messageHelper.get("column.spare_code"), reqMap.getString("spare_code"))
                .addInfo(messageHelper.get("column.store_code"), reqMap.getString("store_code"))
                .addInfo(messageHelper.get("column.storeloc_code"), reqMap.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.smd_code"), reqMap.getString("smd_code"))
                .addInfo(messageHelper.get("column.smd_name"), reqMap.getString("smd_name"));
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        // Only spare_code is cleared, so the chosen organization stays in place for the next scan.
        List<String> clearsList = new ArrayList<>();
        clearsList.add("spare_code");
        // 步骤
        String currentStep = "scanning_spare";
        // Every step slot is scanning_spare, which keeps the operator in the scan loop after each
        // success.
        pdaHtmlVo.addStep(currentStep, currentStep, currentStep, currentStep);
        // After the tip closes, the client jumps back to scanning_spare with spare_code emptied.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scanning_spare")
                .setCloseTime(2000)
                .setClears(clearsList)
        );
        // 转化请求
        PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
    }

    /**
     * 扫描备件主画面.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getPdaHtmlVoByStepScanSpare(DataRow reqMap, DataRow voMap) {
        // 备件ID框
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("warehousingForm")
                .setScanForm("y")// 选设扫码框子
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("column.spare_code")))
                        .setName("spare_code")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // 信息组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), reqMap.getString("org_code"));
        // The scan step uses itself for the previous and next slots. Its return slot points to
        // select_org_code, which the return button added below uses.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // 步骤
        String currentStep = "scanning_spare";
        String returnStep = "select_org_code";
        pdaHtmlVo.addStep(currentStep, currentStep, currentStep, returnStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        // 增加 显示 撤回上一步按钮
        PdaUtils.addShowReturnButton(pdaHtmlVo, reqMap);
        // 转化请求
        PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
    }

    /**
     * 选择业务组织画面.
     *
     * @param reqMap 请求
     * @param voMap  响应
     */
    private void getSelectBillForm(DataRow reqMap, DataRow voMap) {
        // Only organizations that authorityHelper lists under "select" are offered.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // With exactly one organization the selector is skipped and that one is filled in. With
        // zero or several, the selector form is shown instead.
        if (orgCodes.size() == 1) {
            reqMap.setString("select_org_skip_to_next", "y");
            reqMap.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // 检测选择组织
            checkHelper.checkData("ims_org", reqMap, 3L);
            // Both step fields are set to select_org_code, so the dispatcher's re-entry treats the
            // organization as already chosen.
            reqMap.setString("current_step", "select_org_code");
            reqMap.setString("next_step", "select_org_code");
        } else {
            // 选择组织
            FormComponent formComponent = new FormComponentHandler().build()
                    .setLabel("")
                    .setName("selectBillForm")
                    .addComponent(new SelectorBoxComponentHandler().build()
                            .setLabel(messageHelper.get("column.org_code"))
                            .setName("org_code")
                            .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                            .setSelectorCode("ims_org")
                    );
            // The selector screen shows only the next button. The return button is added but stays
            // hidden on this first screen.
            PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
            String currentStep = "select_org_code";
            pdaHtmlVo.addStep(currentStep, currentStep, currentStep, currentStep);
            pdaHtmlVo.setFormComponent(formComponent);
            pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                    .setName("nextButton")
                    .setHide("n"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                            .setName("returnButton")
                            .setHide("y"));
            PdaUtils.convertToStepVueJsonObj(voMap, pdaHtmlVo, currentStep, reqMap);
        }
    }


}
