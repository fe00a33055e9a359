/*
 * Runs a handheld flow that records a scraper going offline. scraperOffline reads the current step
 * from params, runs the matching SmtEquipCommonService or SmtScraperOfflineService call, and
 * writes the next screen into result. A user with several organizations first picks one; with
 * exactly one, the organization screen is skipped by re-entering scraperOffline. After each save,
 * the end screen shows the last operation and a success tip that jumps back to the scan step with
 * the scraper code cleared, so scanning repeats.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtScraperOfflineService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtPdaScraperOfflineVoService extends BaseService {

    @Autowired
    private SmtEquipCommonService   smtEquipCommonService;

    @Autowired
    private SmtScraperOfflineService smtScraperOfflineService;

    /**
     * A step value other than the three cases leaves result unchanged.
     */
    public DataRow scraperOffline(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);

        switch (currentStep) {
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                smtEquipCommonService.checkImsOrgData(params);

                this.getPdaHtmlVoByStepScanScraperCode(params, result);
                break;
            case "scan_scraper_code":
                smtScraperOfflineService.checkStepScansSraperCode(params);
                smtScraperOfflineService.saveSraperOfflineData(params);

                this.getPdaHtmlVoByEndStep(params, result);
                break;
        }
        return result;
    }

    /**
     * 调用该接口返回主要步骤的界面json字符串
     *
     * @param params 业务数据对象
     * @param result 返回给调用者的json字符串
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {

        // 只有一个组织时直接进入下一步
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // With exactly one organization, its code is filled in and checked, then current_step is
        // set to select_org_code and scraperOffline is entered again. That way the organization
        // check runs and the scan screen is built into result without a selector. With zero
        // organizations or several, the selector screen below is shown instead.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code"); // 已完成当前步骤，调用下一步
            params.setString("next_step", "scan_scraper_code");
            this.scraperOffline(params, result);
            return;
        } else {
            FormComponent formComponent = new FormComponentHandler().build()
                    .setName(PdaConstants.PDA_FORM)
                    .addComponent(new SelectorBoxComponentHandler().build()
                            .setLabel(messageHelper.getColumn("org_code"))
                            .setName("org_code")
                            .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                            .setSelectorCode("ims_org"));

            PdaHtmlVo vo = new PdaHtmlVo();
            String currentStep = "select_org_code";
            String nextStep = "scan_scraper_code";
            vo.addStep(currentStep, currentStep, nextStep, currentStep);
            vo.setFormComponent(formComponent);

            // Called after addStep because setButtonComponent reads the current step back. On this
            // screen it makes nextButton visible.
            this.setButtonComponent(vo, params);

            PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        }
    }

    /**
     * 调用该接口返回主要步骤的界面json字符串
     *
     * @param params 业务数据对象
     * @param result 返回给调用者的json字符串
     */
    private void getPdaHtmlVoByStepScanScraperCode(final DataRow params, final DataRow result) {

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo"); // 信息显示的列表
        this.scanComponentAddInfo(scanInfoComponent, params, new String[]{"org_code"});

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_scraper_code";

        vo.setFormComponent(this.getScanScraperCodeComponent());
        vo.addInfoComponent(scanInfoComponent);// 添加信息控件
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        this.setButtonComponent(vo, params);
        // Called after setButtonComponent, which has already created the returnButton that skips
        // to select_org_code, hidden.
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 保存成功后显示最近一次操作信息及成功提示
     *
     * @param params 业务数据对象
     * @param result 返回给调用者的json字符串
     */
    private void getPdaHtmlVoByEndStep(final DataRow params, final DataRow result) {

        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        this.scanComponentAddInfo(historyInfoComponent, params,
                new String[]{"org_code", "pl_code", "mo_code", "prod_code", "scraper_code"});

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_mo_code";
        String currentStep = "scan_scraper_code";

        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.addInfoComponent(historyInfoComponent);
        // No buttons are set on this screen; the success tip is its way back to scanning.
        this.setDialogComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Always creates a hidden nextButton and a hidden returnButton that skips to select_org_code.
     * Only on the select_org_code step is nextButton listed to show. The step is read from the
     * step model, so addStep must come first.
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();

        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))// 【下一步】
                .setName("nextButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton") // 【选择组织】
                        .setHide("y").setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code"));// 选择组织

        if ("select_org_code".equals(currentStep)) {
            vo.addShowButtonComponent(new String[]{"nextButton"});
        }
    }

    /**
     * Adds one line per column code in array order, labelled with its column name and valued with
     * the raw params entry. An empty array adds nothing.
     */
    private void scanComponentAddInfo(final InfoComponent infoComponent, final DataRow params, final String[] columnCodes) {
        for (String columnCode : columnCodes) {
            infoComponent.addInfo(messageHelper.getColumn(columnCode), params.getObject(columnCode));
        }
    }


    /**
     * Builds the scan form with one required text box named scraper_code. Pressing enter in it
     * submits the next step, which reaches the scan_scraper_code branch of scraperOffline.
     */
    private FormComponent getScanScraperCodeComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent scanScraperCodeComponent = new TextBoxComponentHandler().build();
        scanScraperCodeComponent.setLabel(
                messageHelper.getAsFormat("common.ui.pda.pleasescan", // 【请扫描条码】
                        new Object[]{messageHelper.getColumn("scraper_code")}));
        scanScraperCodeComponent.setName("scraper_code");
        scanScraperCodeComponent.setRequire("y");
        scanScraperCodeComponent.setFocus("y");
        scanScraperCodeComponent.setTriggerOverride("enter");
        scanScraperCodeComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanScraperCodeComponent);
        return formComponent;
    }

    /**
     * @param params 业务数据对象
     * @param vo
     */
    private void setDialogComponent(final DataRow params, final PdaHtmlVo vo) {
        // The success tip returns to scan_scraper_code and clears scraper_code, so the next
        // scraper can be scanned straight away.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))  // 操作成功
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_scraper_code")// 返回扫描步骤
                .addClearComponent(new String[]{"scraper_code"})
        );

    }
}
