/*
 * Runs a handheld (PDA) step flow that unbinds a feeder from its material. The user picks an
 * organisation, a step skipped when they have exactly one, and then scans feeder codes one after
 * another. feederUnbinding dispatches on the current step, and each builder fills a PdaHtmlVo with
 * components and step links that PdaUtils converts into the result. On the scan step, a non-empty
 * check message is raised as ClientConfirmException and becomes a confirmation reply. After the
 * unbind, the removed LPNs are listed beside a success tip that closes on its own.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtFeederUnbindingService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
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

public class SmtPdaFeederUnbindingVoService extends BaseService {

    /**
     * Backing service for the feeder check, the dock unbind notice and the unbind itself.
     */
    @Autowired
    private SmtFeederUnbindingService smtFeederUnbindingService;

    public DataRow feederUnbinding(final DataRow params, final DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(params);

        try {
            switch (currentStep) {
            case "start": // 开始，选择组织步骤
                // With a single organisation, the start builder writes the skip flag, org_code and
                // current_step into params without building a screen. The recursive call then
                // lands in the select_org_code case and returns the scan screen directly.
                this.getPdaHtmlVoByStartStep(params, result);

                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    this.feederUnbinding(params, result);
                }

                break;
            case "select_org_code": // 选择组织
                this.getPdaHtmlVoByStepFeederCode(params, result);
                break;
            case "scan_spare_code": // 扫描飞达并解绑
                // 检查是否可以拆解, 如果不可以就弹窗提示询问需不需要继续
                final String msg = this.smtFeederUnbindingService.checkFeederCode(params);
                // A check message blocks the unbind unless the request has confirm set to a value
                // other than "n". For example, with msg "x" and no confirm the method throws, and
                // on resubmit with confirm "y" it goes on. msg must be non-null, because isEmpty
                // is called on it.
                if (!msg.isEmpty() && (params.notExists("confirm") || "n".equals(params.getString("confirm")))) { // 弹窗提示
                    throw new ClientConfirmException("confirm", msg);
                }

                // The sync flag is put on params before the dock unbind notice is sent.
                params.setObject("is_send_synch", "y"); // 发送同步
                this.smtFeederUnbindingService.sendFeederUnBindForDevDepthDock(params);

                // 拆解
                final DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("aorg_code", params.getObject("org_code"));
                dataRow.setObject("afeeder_code", params.getObject("sid"));
                dataRow.setObject("is_send_synch", "y"); // 发送同步
                smtFeederUnbindingService.smtFeederUnBindById(dataRow);

                // The end builder streams this table, so the unbind call must leave remove_lpn
                // set.
                final DataTable removeLpn = dataRow.getObject("remove_lpn", DataTable.class);
                this.getPdaHtmlVoByEndStep(removeLpn, params, result);

                break;
            }

            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }


    /**
     * Builds the screen shown after an unbind. It lists the organisation, the feeder and the
     * removed LPNs, and shows a tip that returns to scanning.
     */
    private void getPdaHtmlVoByEndStep(final DataTable removeLpn, final DataRow params, final DataRow result) {
        // 构建表单分页Vo
        final PdaHtmlVo vo = new PdaHtmlVo();

        // Only the lpn column of each removed row is kept, in table order.
        final List<String> lpnList = removeLpn.stream().map(row -> row.getString("lpn")).collect(Collectors.toList());

        // 信息面版
        final InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"),   params.getString("org_code"))
                .addInfo(messageHelper.get("column.feeder_code"), params.getString("sid"))
                .addInfo(messageHelper.get("smt.msg.0303"), null)
                ;

        // The info line with a null value acts as a heading, and each LPN follows as its own
        // unlabelled line with a leading space.
        for (final String lpn : lpnList) {
            historyInfoComponent.addInfo(null, " " + lpn);
        }

        vo.addInfoComponent(historyInfoComponent);

        // 提示框
        final List<String> clearsList = new ArrayList<>();
        // Clearing feeder_code leaves the scan box empty for the next feeder.
        clearsList.add("feeder_code");

        final String currentStep = "scan_spare_code";
        final String lastStep = currentStep;
        final String nextStep = currentStep;
        final String returnStep = currentStep;
        // Every link points to scan_spare_code, so the flow stays in a scan loop after each
        // unbind.
        vo.addStep(currentStep, lastStep, nextStep, returnStep);
        // The tip closes after the set time, jumps back to the scan step and clears the listed
        // fields.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_spare_code")
                .setCloseTime(2000)
                .setClears(clearsList)
                );

        // 转Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the scan screen. Pressing Enter in the feeder box submits straight to the next step,
     * where the check and the unbind run.
     */
    private void getPdaHtmlVoByStepFeederCode(final DataRow params, final DataRow result) {
        // 构建表单组件
        final FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("scanSpareCodeForm")
                // 扫描表单
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.feeder_code")))
                        .setName("feeder_code")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // 构建信息组件
        final InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
                .setName("scanInfo")
                // 信息面版
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        // 构建表单分页Vo
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_spare_code";
        final String lastStep = currentStep;
        final String nextStep = currentStep;
        // The return link is the only one that leaves the scan loop, going back to organisation
        // selection.
        final String returnStep = "select_org_code";
        vo.addStep(currentStep, lastStep, nextStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // 返回按钮
        PdaUtils.addShowReturnButton(vo, params);

        // 转Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * If the user has exactly one organisation, this fills in org_code, validates it against
     * ims_org, rewrites the step keys and returns without building any screen. Otherwise it builds
     * the organisation selector form.
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        final Collection<String> orgCodes = this.authorityHelper.getOrgList("select");
        // The skip applies only to exactly one organisation. Zero or several fall through to the
        // selector form.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");

            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            this.checkHelper.checkData("ims_org", params, 3L);

            params.setString("current_step", "select_org_code");
            params.setString("next_step", "select_org_code");
            return;
        }

        // 构建表单组件
        final FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        );

        // 构建表单分页Vo
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_org_code";
        final String lastStep = currentStep;
        final String nextStep = currentStep;
        final String returnStep = currentStep;
        // All four links name select_org_code, so submitting this form reaches the case that
        // builds the scan screen.
        vo.addStep(currentStep, lastStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        // Only the next button is visible. The return button is defined but hidden.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                              .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                              .setName("nextButton")
                              .setHide("n"))
          .addButtonComponent(new ButtonComponentHandler().build()
                              .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                              .setName("returnButton")
                              .setHide("y"));


        // 转Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


}
