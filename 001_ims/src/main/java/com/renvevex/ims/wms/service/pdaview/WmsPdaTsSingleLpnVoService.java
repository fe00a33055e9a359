/*
 * Runs a handheld-terminal take-stock flow for single LPNs as a step machine keyed on the current
 * step in params: start → select_org_code → scan_lpn → lpn_qty, then back to scan_lpn for the next
 * LPN. Each branch of singleLpnCounting validates or saves through WmsTsSingleLpnService, then
 * calls one getPdaHtmlVoBy… builder. That builder assembles a PdaHtmlVo and writes it into result
 * through PdaUtils.convertToStepVueJsonObj. The state between steps lives only in the params row,
 * chiefly org_code, aorg_code, ts_code, ats_code, lpn and lpn_qty. A ClientConfirmException from
 * any step is turned into a confirmation view instead of a screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsSingleLpnService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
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
 * 扫描LPN单品盘点
 *
 */
public class WmsPdaTsSingleLpnVoService extends BaseService {


    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsTsSingleLpnService wmsTsSingleLpnService;

    /**
     *  扫描lpn单品盘点
     */
    public DataRow singleLpnCounting(final DataRow params, final DataRow result) {

        // The step name from the request selects the switch branch below; an unrecognised step
        // falls through and returns result untouched.
        String currentStep = PdaUtils.getCurrentStep(params);

        try {

            switch (currentStep) {

                // On start, a user with exactly one org gets params rewritten by the start builder
                // (current_step becomes select_org_code), and the recursive call re-dispatches so
                // that user lands directly on the LPN scan screen.
                case "start":

                    getPdaHtmlVoByStartStep(params, result);

                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {

                        return singleLpnCounting(params, result);
                    } else {

                        return result;
                    }
                case "select_org_code":

                    // Validates the chosen org_code before any take-stock state is touched.
                    checkHelper.checkData("ims_org", params, 9L);

                    // 检查组织是否有变化, 若组织有变化, 则清除ts_code并记录当前组织
                    if (params.notExistsOrIsEmpty("aorg_code") || ! params.getString("aorg_code").equals(params.getString("org_code"))) {

                        // A change of org drops the take-stock code. Example: aorg_code "A" and
                        // org_code "B" removes ts_code and sets aorg_code to "B". A missing
                        // aorg_code takes the same path, so the first visit always records the
                        // org.
                        params.remove("ts_code");
                        params.setString("aorg_code", params.getString("org_code"));
                    }

                    getPdaHtmlVoByStepScanLpn(params, result);

                    return result;
                case "scan_lpn":

                    // The scan check may set reload; when it is "y", the same scan screen is
                    // rebuilt instead of moving on to quantity entry.
                    wmsTsSingleLpnService.checkSingleLpnCountingScanLpn(params);

                    // 需要重新加载时停留在扫描LPN步骤
                    if ("y".equals(params.getString("reload"))) {

                        getPdaHtmlVoByStepScanLpn(params, result);
                    } else {

                        getPdaHtmlVoByLpnQty(params, result);
                    }

                    return result;
                case "lpn_qty":

                    // Order matters here: validate, then prepare, then save, then show success. A
                    // ClientConfirmException raised by the check or prepare step is thrown before
                    // saveByTsLpn runs.
                    wmsTsSingleLpnService.checkSingleLpnCounting(params);
                    wmsTsSingleLpnService.beforeSave(params);
                    wmsTsSingleLpnService.saveByTsLpn(params);
                    getPdaHtmlVoByStepEnd(params, result);

                    return result;
            }
        } catch (final ClientConfirmException e) {

            // Converts the confirmation request into a dialog view built from the current params
            // and result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }

        return result;
    }

    /**
     * Either auto-selects the only org the user may pick and returns without building a screen, or
     * builds the org selector screen with only the next button visible.
     */
    public void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        // 当为单组织时, 自动跳过选择组织步骤
        final Collection<String> orgCodes = authorityHelper.getOrgList("select");

        // A single org means there is nothing to choose, so the selection is written into params
        // and the step fields are advanced for the caller's recursive dispatch.
        if (orgCodes.size() == 1) {

            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));

            // The auto-picked org goes through the same validation as a user-chosen one in the
            // select_org_code branch.
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");

            return;
        }

        // 选择组织步骤
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectOrgCodeForm").addComponent(
                        new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s")
                );
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";

        // The selector screen is the first step, so select_org_code serves as both current and
        // return step, and scan_lpn is next.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("returnButton")
                        .setHide("y")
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
                );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the LPN scan screen: a required, focused text box that submits on enter, plus the
     * selected org as info.
     */
    public void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",  messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "scan_lpn";
        String nextStep = "lpn_qty";

        vo.addStep("select_org_code", currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(vo, params);

        // When org selection was skipped there is no org screen to return to, so the return, last
        // and next buttons are all hidden and the scan box's enter trigger is the only way
        // forward.
        if (PdaUtils.isSkipSelectOrgStepToNext(params)) {

            vo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                            .setName("returnButton")
                            .setHide("y")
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
                    );
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the quantity screen for the scanned LPN, pre-filling the integer box with lpn_qty_1
     * from params and listing take-stock code, LPN, material and store details.
     */
    public void getPdaHtmlVoByLpnQty(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setBaseDataOverride("number", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0241")), "lpn_qty")
                        .setRequire("y")
                        .setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        .setDefaultValue(params.getNumeric("lpn_qty_1"))
                );

        // ats_code may be absent at this point, so the take-stock code row falls back to an empty
        // string instead of reading a missing key.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.ts_code"), params.exists("ats_code") ? params.getString("ats_code") : "")
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"))
        ;

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "lpn_qty";
        // Next step is scan_lpn, which makes entering a quantity loop back to scanning the next
        // LPN rather than ending the flow.
        String nextStep = "scan_lpn";

        vo.addStep(nextStep, currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Only the last-step button is shown, letting the user go back to rescan.
        vo.addShowButtonComponent(new String[]{"lastButton"});

        PdaUtils.addShowReturnButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * After a save, shows the saved values as last-operation info and a timed success tip that
     * jumps back to scan_lpn.
     */
    public void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {

        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.ts_code"), params.getString("ats_code"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("wms.msg.0241"), params.getNumeric("lpn_qty"))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"))
        ;
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";

        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        // The tip carries ts_code (from ats_code) and aorg_code forward. With an unchanged
        // aorg_code the select_org_code branch keeps ts_code, so later LPNs join the same
        // take-stock code.
        final Params tempData = new Params();
        tempData.setString("ts_code", params.getString("ats_code"));
        tempData.setString("aorg_code", params.getString("aorg_code"));
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000)
                .setTempData(tempData)
        );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

}
