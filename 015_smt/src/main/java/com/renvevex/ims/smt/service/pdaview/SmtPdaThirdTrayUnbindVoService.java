/*
 * Runs a PDA step wizard that unbinds a tray, dispatching on the current step read from params and
 * writing the next screen into result. The start step shows an organisation selector, or fills in
 * the only organisation and re-enters the dispatcher to go straight to the tray scan. The
 * select_org_code step shows the tray code scan form. The scan_spare_code step checks the tray and
 * asks the client to confirm when the check returns a message, then sends the unbind sync and
 * saves. It then shows a success view that lists the removed lpns and loops back to scanning. All
 * state between steps travels in params.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtThirdTrayUnbindService;
import com.renvevex.ims.fa.core.dao.DataTable;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 三方料车解绑 页面呈现类
 */
public class SmtPdaThirdTrayUnbindVoService extends BaseService {

    @Autowired
    private SmtThirdTrayUnbindService smtThirdTrayUnbindService;

    /**
     * Returns result filled with the next step's view, or a confirm view when a
     * ClientConfirmException is raised anywhere in the dispatch, including inside the recursive
     * call.
     */
    public DataRow trayUnbind(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    // 只有一个组织时跳过选择组织步骤
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        // Re-enters the dispatcher with params already updated by the start step,
                        // whose single-org branch stored select_org_code as current_step, so the
                        // user lands on the tray scan form without a click.
                        trayUnbind(params, result);
                    }
                    break;
                case "select_org_code":
                    getPdaHtmlVoByStepTrayCode(params, result);
                    break;
                case "scan_spare_code":
                    // 校验料车绑定信息
                    String msg = smtThirdTrayUnbindService.checkScanTrayCode(params);
                    // An empty message means nothing needs confirming. A non-empty one stops the
                    // save until the client resubmits with confirm set to something other than
                    // "n"; an absent confirm or "n" both raise the confirm prompt again.
                    if (!msg.isEmpty()) {
                        if (params.notExists("confirm") || "n".equals(params.getString("confirm"))) {
                            throw new ClientConfirmException("confirm", msg);
                        }
                    }
                    // 同步解绑料车
                    params.setObject("is_send_synch", "y");
                    smtThirdTrayUnbindService.sendFeederUnBindForDevDepthDock(params);
                    // 保存
                    smtThirdTrayUnbindService.save(params);
                    // 结束后置
                    DataTable removeLpn = params.getObject("remove_lpn", DataTable.class);
                    getPdaHtmlVoByEndStep(removeLpn, params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // Turns the confirm exception into the client's confirm dialog, keyed "confirm", so
            // the resubmitted params carry the answer back into the scan_spare_code case.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * 结束步骤 - 生成vo
     */
    private void getPdaHtmlVoByEndStep(DataTable removeLpn, DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();


        // 历史操作信息
        List<String> lpnList = removeLpn.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());

        InfoComponent historyInfoComponent = (new InfosComponentHandler()).build()
            .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
            .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
            .addInfo(messageHelper.get("column.tray_code"), params.getString("tray_code"))
            .addInfo(messageHelper.get("smt.msg.0303"), null);
        for (String lpn : lpnList) {
            historyInfoComponent.addInfo(null," " + lpn);
        }
        vo.addInfoComponent(historyInfoComponent);
        // 清空输入框中的值
        List<String> clearsList = new ArrayList<>();
        // Clearing tray_code empties the scan box so the next tray can be scanned straight after
        // the dialog.
        clearsList.add("tray_code");
        String currentStep = "scan_spare_code";
        // 步骤信息
        vo.addStep(currentStep, currentStep, currentStep, currentStep);

        // The success tip closes after 2000 and skips back to scan_spare_code, so the wizard stays
        // on the tray scan step for repeated unbinds.
        vo.setDialogComponent((new ScanTipComponentHandler()).build().setTag("scanTip")
            .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess", new Object[0]))
            .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_spare_code").setCloseTime(2000)
            .setClears(clearsList));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 第2步 - 料车条码
     */
    private void getPdaHtmlVoByStepTrayCode(DataRow params, DataRow result) {
        // 条码输入
        FormComponent formComponent = (new FormComponentHandler()).build().setLabel("")
            .setName("scanSpareCodeForm").setScanForm("y")
            .addComponent((new TextBoxComponentHandler()).build()
                              .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("column.tray_code"))).setName("tray_code")
                              .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // 组件 - 扫描信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
            .setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        // Submitting this form moves on to scan_spare_code, where the tray check and the save run;
        // returnStep points back to organisation selection.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_spare_code";
        String returnStep = "select_org_code";
        vo.addStep(currentStep, currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        //添加返回按钮
        PdaUtils.addShowReturnButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 第1步 - 选择组织
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        // Lists the organisations the user may select; exactly one lets the selection screen be
        // skipped.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            // 设置默认值并检查
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 3L);
            // 跳转至下一步
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "select_org_code");
            return;
        }

        // 组织
        FormComponent formComponent = (new FormComponentHandler())
            .build().setLabel("").setName("selectBillForm").addComponent((new SelectorBoxComponentHandler()).build()
                                                                             .setLabel(messageHelper.get("column.org_code"))
                                                                             .setName("org_code")
                                                                             .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                                                             .setSelectorCode("ims_org"));

        // The selection form submits as select_org_code, which the dispatcher answers with the
        // tray scan form.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        vo.setFormComponent(formComponent);
        // 按钮
        vo.addButtonComponent(((new ButtonComponentHandler()).build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                   .setName("nextButton").setHide("n"))).addButtonComponent((new ButtonComponentHandler()).build()
                                                                                                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                                                                                .setName("returnButton").setHide("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


}
