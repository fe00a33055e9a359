/*
 * Runs the PDA (handheld) step flow that records a mtool code online against a wp_code, with an
 * optional dev_code scan. execute picks a branch from the step in cri and moves through start,
 * select_org_code, scan_wp and scan_mtool, then scan_dev when cri has need_scan_dev set to y. Each
 * view helper builds a PdaHtmlVo and writes it into result via PdaUtils.convertToStepVueJsonObj.
 * The save runs in scan_mtool when no dev scan is needed, otherwise in scan_dev. A
 * ClientConfirmException from any step produces a confirm view instead, and every end view returns
 * the user to scan_mtool.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolOnlineService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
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
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaMtoolOnlineVoService extends BaseService {

    @Autowired
    private EamMtoolOnlineService eamMtoolOnlineService;

    /**
     * Converts the mmd_type code taken from dsMmd into its display name for the end view.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Returns result filled by one step helper, or the confirm view if a step raises
     * ClientConfirmException. A step that matches no case returns result unchanged.
     */
    public DataRow execute(DataRow cri, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(cri);
        try {
            switch (currentStep) {// 按步骤走
                case "start":// 开始步骤
                    getPdaHtmlVoByStartStep(cri, result);
                    // Re-enters with the same cri and result after the start helper auto-selected
                    // the only org and set current_step to select_org_code.
                    if (PdaUtils.isSkipSelectOrgStepToNext(cri))
                        return this.execute(cri, result);
                    break;
                case "select_org_code":
                    // Validates org_code against ims_org; the start step runs the same check on an
                    // org it picks itself.
                    checkHelper.checkData("ims_org", cri, 9L);
                    getPdaHtmlVoByStepScanWp(cri, result);
                    break;
                case "scan_wp":
                    // The wp_code check must return before the mtool scan view is built.
                    eamMtoolOnlineService.checkWpCode(cri);
                    getPdaHtmlVoByStepScanMtool(cri, result);
                    break;
                case "scan_mtool":
                    // wp_code is checked again here, ahead of the mtool code, so this step does
                    // not rely on the check from the earlier step.
                    eamMtoolOnlineService.checkWpCode(cri);
                    eamMtoolOnlineService.checkMtoolCode(cri);
                    // need_scan_dev is read after both checks. Example: with the value y, the dev
                    // scan view is shown and nothing is saved yet. With any other value, or a
                    // missing or empty one, the save runs now and the end view follows.
                    if (cri.existsAndNotEmpty("need_scan_dev") && "y".equals(cri.getString("need_scan_dev"))) {
                        getPdaHtmlVoByStepScanDev(cri, result);
                        break;
                    } else {
                        eamMtoolOnlineService.saveMtoolCodeOnline(cri);
                        getPdaHtmlVoByStepEnd(cri, result);// 下一步为结束步骤
                    }
                    break;
                case "scan_dev":
                    // The save only runs once checkBeforeSave returns, so a failing check leaves
                    // nothing saved for this scan.
                    eamMtoolOnlineService.checkBeforeSave(cri);
                    eamMtoolOnlineService.saveMtoolCodeOnline(cri);
                    getPdaHtmlVoByStepEnd(cri, result);//下一步为结束步骤
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // The confirm exception from any check or save in the try replaces the step view with
            // the one built by convertToConfirmVoDefault.
            return PdaUtils.convertToConfirmVoDefault(e, cri, result);
        }
    }

    /**
     * 获取结束步骤vo
     *
     * @param cri
     * @param result
     */
    private void getPdaHtmlVoByStepEnd(DataRow cri, DataRow result) {
        // dsMmd must already be in cri as a DataRow; its mmd_code and mmd_type are read from it
        // directly for the summary.
        DataRow dsMmd = cri.getObject("dsMmd", DataRow.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), cri.getString("org_code"))
                .addInfo(messageHelper.get("column.wp_code"), cri.getString("wp_code"))
                .addInfo(messageHelper.get("column.wp_name"), cri.getString("wp_name"))
                .addInfo(messageHelper.get("column.mtool_code"), cri.getString("mtool_code"))
                .addInfo(messageHelper.get("column.mmd_code"), dsMmd.getString("mmd_code"))
                .addInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", dsMmd.getString("mmd_type")));
        // A non-empty warnMsg is added under the eam.msg.0309 label; without one, that row is left
        // out.
        if (cri.existsAndNotEmpty("warnMsg")) {
            historyInfoComponent.addInfo(messageHelper.get("eam.msg.0309"), cri.getString("warnMsg"));
        }

        // dev_code and dev_name rows appear only when cri holds a non-empty dev_code.
        if (cri.existsAndNotEmpty("dev_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.dev_code"), cri.getString("dev_code"));
            historyInfoComponent.addInfo(messageHelper.get("column.dev_name"), cri.getString("dev_name"));
        }


        PdaHtmlVo result_vo = new PdaHtmlVo();// 声明对象

        // Example: with need_scan_dev y the view is registered as scan_dev, otherwise as
        // scan_mtool. Either way, the dialog below returns to scan_mtool.
        String currentStep = "scan_mtool";

        if (cri.existsAndNotEmpty("need_scan_dev") && "y".equals(cri.getString("need_scan_dev")))
            currentStep = "scan_dev";

        result_vo.addStep(PdaUtils.getCurrentStep(cri), currentStep, currentStep, "select_org_code");
        result_vo.addInfoComponent(historyInfoComponent);

        // After its close time of 2000, the dialog skips to scan_mtool and clears mtool_code, so
        // the next code can be scanned.
        result_vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_mtool")
                .addClearComponent("mtool_code")
                .setCloseTime(2000)
        );

        PdaUtils.convertToStepVueJsonObj(result, result_vo, currentStep, cri);
    }

    /**
     * 获取扫描设备步骤vo
     *
     * @param cri
     * @param result
     */
    private void getPdaHtmlVoByStepScanDev(DataRow cri, DataRow result) {
        // Same dsMmd precondition as the end view; its values are listed beside the dev scan box.
        DataRow dsMmd = cri.getObject("dsMmd", DataRow.class);
        // One required, focused dev_code box; pressing enter submits it to the next step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.dev_code")))
                        .setName("dev_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                );

        // Each value is appended with its field key. mmd_type is shown here as its raw code,
        // unlike the end view, which maps it to a name.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.mtool_code"), cri.getString("mtool_code"), "mtool_code")
                .appendScanInfo(messageHelper.get("column.mmd_code"), dsMmd.getString("mmd_code"), "mmd_code")
                .appendScanInfo(messageHelper.get("column.mmd_name"), dsMmd.getString("mmd_name"), "mmd_name")
                .appendScanInfo(messageHelper.get("column.mmd_type"), dsMmd.getString("mmd_type"), "mmd_type");

        PdaHtmlVo result_vo = new PdaHtmlVo();

        String currentStep = "scan_dev";

        // scan_dev fills both the shown and the next position; select_org_code is passed last, as
        // in the other scan views.
        result_vo.addStep(PdaUtils.getCurrentStep(cri), currentStep, currentStep, "select_org_code");
        result_vo.setFormComponent(formComponent);
        result_vo.addInfoComponent(scanInfoComponent);
        setInitButton(result_vo, cri);
        PdaUtils.convertToStepVueJsonObj(result, result_vo, currentStep, cri);
    }

    /**
     * 获取扫描模具步骤vo
     *
     * @param cri
     * @param result
     */
    private void getPdaHtmlVoByStepScanMtool(DataRow cri, DataRow result) {
        // One required, focused mtool_code box; pressing enter submits it.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtool_code")))
                        .setName("mtool_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                );

        // Shows wp_code and wp_name from cri above the mtool box.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.wp_code"), cri.getString("wp_code"), "wp_code")
                .appendScanInfo(messageHelper.get("column.wp_name"), cri.getString("wp_name"), "wp_name");

        PdaHtmlVo result_vo = new PdaHtmlVo();

        String currentStep = "scan_mtool";
        // The next step stays scan_mtool unless cri already holds need_scan_dev equal to y when
        // this view is built; in that case it is scan_dev.
        String nextStep = "scan_mtool";
        if (cri.existsAndNotEmpty("need_scan_dev") && "y".equals(cri.getString("need_scan_dev")))
            nextStep = "scan_dev";

        result_vo.addStep(PdaUtils.getCurrentStep(cri), currentStep, nextStep, "select_org_code");
        result_vo.setFormComponent(formComponent);
        result_vo.addInfoComponent(scanInfoComponent);
        setInitButton(result_vo, cri);
        PdaUtils.convertToStepVueJsonObj(result, result_vo, currentStep, cri);
    }


    /**
     * 获取扫描对象VO
     *
     * @param cri
     * @param result
     */
    private void getPdaHtmlVoByStepScanWp(DataRow cri, DataRow result) {
        // One required, focused wp_code box; pressing enter submits it.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wp_code")))
                        .setName("wp_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                );

        // Built with AppendInfosComponentHandler, but addInfo gives it a single org_code row.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), cri.getString("org_code"));

        PdaHtmlVo result_vo = new PdaHtmlVo();

        String currentStep = "scan_wp";

        // The next step is scan_mtool; select_org_code is passed last, as in the other scan views.
        result_vo.addStep(PdaUtils.getCurrentStep(cri), currentStep, "scan_mtool", "select_org_code");
        result_vo.setFormComponent(formComponent);
        result_vo.addInfoComponent(scanInfoComponent);
        setInitButton(result_vo, cri);
        PdaUtils.convertToStepVueJsonObj(result, result_vo, currentStep, cri);
    }

    /**
     * 获取开始页面返回值
     *
     * @param cri
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow cri, DataRow result) {
        // Example: with exactly one selectable org, the skip flag is set to y, the org is stored
        // in cri and checked, and current_step/next_step become select_org_code/scan_wp for the
        // re-entry in execute. Any other count builds the selector, preset to the default org.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            cri.setString("select_org_skip_to_next", "y");
            cri.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", cri, 9L);
            cri.setString("current_step", "select_org_code");
            cri.setString("next_step", "scan_wp");
        } else {
            FormComponent formComponent = new FormComponentHandler().build()
                    .setLabel("").setName("selectOrgCodeForm")
                    .addComponent(new SelectorBoxComponentHandler().build()
                            .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                            .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                            .setSelectorCode("ims_org").setRequire("y").setValueType("s")
                    );

            PdaHtmlVo result_vo = new PdaHtmlVo();

            String currentStep = "select_org_code";
            String nextStep = "scan_wp";

            // The incoming step is not read from cri here; select_org_code fills every position
            // except the next step, scan_wp.
            result_vo.addStep(currentStep, currentStep, nextStep, currentStep);
            result_vo.setFormComponent(formComponent);
            setInitButton(result_vo, cri);
            PdaUtils.convertToStepVueJsonObj(result, result_vo, currentStep, cri);
        }
    }


    /**
     * 设置初始化按钮
     *
     * @param result_vo
     * @param cri
     */
    private void setInitButton(PdaHtmlVo result_vo, DataRow cri) {
        // The buttons depend on the step already set on result_vo, so every caller runs addStep
        // before this.
        String currentStep = result_vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // On the org step all four buttons are defined, and only nextButton is visible.
            case "select_org_code":
                result_vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("selectOrgButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code")
                )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                        );
                break;
            case "scan_wp":
                // When the org was auto-selected, all four buttons are defined with every one
                // hidden.
                if (PdaUtils.isSkipSelectOrgStepToNext(cri)) {
                    result_vo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                            .setName("selectOrgButton")
                            .setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("skipToStep")
                            .setSkipToStep("select_org_code")
                    )
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                    .setName("lastButton")
                                    .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                    .setName("nextButton")
                                    .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.return"))
                                    .setName("returnButton")
                                    .setHide("y")
                            );
                } else {
                    // Otherwise no buttons are defined in this call; selectOrgButton is added to
                    // the shown list only when the skip flag is absent, empty or n.
                    if (cri.notExistsOrIsEmpty("select_org_skip_to_next") || "n".equals(cri.getString("select_org_skip_to_next"))) {
                        result_vo.addShowButtonComponent("selectOrgButton");
                    }
                }
                break;
            default:
                // Reached by the scan_mtool and scan_dev views: lastButton is always shown, and
                // selectOrgButton follows the same skip-flag rule.
                result_vo.addShowButtonComponent("lastButton");
                if (cri.notExistsOrIsEmpty("select_org_skip_to_next") || "n".equals(cri.getString("select_org_skip_to_next"))) {
                    result_vo.addShowButtonComponent("selectOrgButton");
                }
                break;
        }
    }
}
