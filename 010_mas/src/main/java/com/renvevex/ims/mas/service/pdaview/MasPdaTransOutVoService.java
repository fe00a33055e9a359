/*
 * Runs the transfer-out flow on a PDA as a chain of screens, one request per step, using the step
 * name the client sends in params. transOut picks the case for that step, calls MasTransOutService
 * to check and save, then fills result with the next screen. The first screen asks for an
 * organization and a transfer task. The next one scans box codes one at a time. After each saved
 * scan, a result screen loops back to scanning, or back to task selection once params reports that
 * every box is scanned. All state moves in the params DataRow, and the screens read fields such as
 * need_ask, show_grp and all_lb_is_scan from it after the service calls.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.transmanage.MasTransOutService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaTransOutVoService extends BaseService {

    /**
     * Gives localized labels and messages by key for every component built below.
     */
    @Autowired
    protected MessageHelper messageHelper;
    /**
     * Used only for the default organization code on the start screen.
     */
    @Autowired
    protected AuthorityHelper authorityHelper;

    /**
     * Does the checks, the save and the all-boxes-scanned test for the scan steps.
     */
    @Autowired
    private MasTransOutService masTransOutService;

    /**
     * 调拨出库
     * @param params 参数
     * @param result 结果
     * @return DataRow
     */
    public DataRow transOut(DataRow params, DataRow result){
        // An unknown step goes to the default case and returns result as it came in.
        String currentStep = PdaUtils.getCurrentStep(params);
        try{
            switch (currentStep){
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_tra_task_code":
                    // The task is checked before the scan screen is built. Any exception other
                    // than ClientConfirmException leaves this method uncaught.
                    masTransOutService.checkTraTaskCode(params);
                    this.getPdaHtmlVoByLbCode(params, result);
                    break;
                case "scan_lb_code":
                    // The task code comes back with every scan request, so it is checked again on
                    // each scan before the box itself.
                    masTransOutService.checkTraTaskCode(params);
                    masTransOutService.checkLbCode(params);
                    // The prompt fires when need_ask is "y" and confirm is missing or "n". For
                    // example, a first scan with need_ask=y and no confirm throws. The same scan
                    // sent again with confirm=y goes on to saveData.
                    if((params.existsAndNotEmpty("need_ask") && "y".equals(params.getString("need_ask")))
                            && (params.notExists("confirm") || "n".equals(params.getString("confirm")))){
                        // 给客户端提示批次的情况 param必须是 confirm
                        String askMsg = messageHelper.getAsFormat("mas.msg.0955",new Object[]{params.getString("lb_grp"),params.getString("tra_task_code")});
                        // The first argument is the parameter name that the confirmation answer is
                        // expected under, which the check above reads.
                        throw new ClientConfirmException("confirm", askMsg);
                    }
                    // Saving comes only after the confirmation check, so a scan that triggers the
                    // prompt saves nothing.
                    masTransOutService.saveData(params);
                    // need_ask is dropped after the save, so the result screen built from params
                    // below no longer holds it.
                    params.remove("need_ask");
                    //检测所有货箱是否处理完成
                    masTransOutService.checkAllLbIsScan(params);
                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:break;
            }
        } catch (ClientConfirmException e) {
            // A confirmation request replaces the normal screen; the response is built from the
            // exception, params and result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds the first screen: organization and task selectors plus a free scan field. It already
     * labels itself as step select_tra_task_code, so the next submission lands in that case of
     * transOut.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result){
        // The scan field is optional, submits on enter and takes focus. It is also listed as a
        // component to clear.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(
                        new SelectorBoxComponentHandler().build()
                                .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
                )
                .addComponent(
                        new SelectorBoxComponentHandler().build()
                                .setLabel(messageHelper.get("column.tra_task_code")).setName("tra_task_code")
                                .setSelectorCode("mas_tra_task")
                )
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(messageHelper.get("mas.msg.0940")).setName("scan_lb_find_tra_task_code")
                                .setRequire("n").setTrigger("enter").setFocus("y")
                )
                .addClearComponent(new String[]{"scan_lb_find_tra_task_code"});

        PdaHtmlVo vo = new PdaHtmlVo();

        // The next step is scan_lb_code because submitting this form leads to the box-scan screen.
        String currentStep = "select_tra_task_code";
        String nextStep = "scan_lb_code";

        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // Must follow addStep, since setButtonComponent reads the current step from vo to choose
        // the buttons.
        this.setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    /**
     * Only the select_tra_task_code step gets buttons. The last-step button is hidden, the
     * next-step button is shown, and a hidden button named select_tra_task_code jumps back to that
     * step. The later screens reveal that button by name through addShowButtonComponent.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params){
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_tra_task_code":
                vo.addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")
                ).addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n")
                ).addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0504")).setName("select_tra_task_code").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_tra_task_code")
                );
                break;
            default:break;
        }
    }

    /**
     * 根据调拨任务单得到扫描货箱的pda界面vo
     * @param params 参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByLbCode(DataRow params, DataRow result){
        // A scan form whose lb_code field is required and focused. Pressing enter submits to the
        // next step.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("lb_code")}))
                                .setName("lb_code").setRequire("y").setFocus("y")
                                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                );
        // The batch checkbox is hidden only when bat_exec is exactly "n". For any other value,
        // including a missing one, it is shown, with bat_exec passed to addParams.
        formComponent.addComponent(
                new CheckBoxComponentHandler().build()
                        .setName("is_bat_exec").setLabel("").setRequire("n")
                        .addParams("y", messageHelper.get("mas.msg.0931"), params.getString("bat_exec"))
                        .setHide("n".equals(params.getString("bat_exec")) ? "y" : "n" )
        );
        // Lists the chosen task's context so the operator can see which transfer the scans belong
        // to.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("tra_task_code"), params.getString("tra_task_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name"));
        // Each source or target location or supplier pair is added only when its code is present
        // and not empty, so missing pairs leave no blank rows.
        if(params.existsAndNotEmpty("src_wait_loc_code")){
            scanInfoComponent.addInfo(messageHelper.getColumn("src_wait_loc_code"), params.getString("src_wait_loc_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("src_wait_loc_name"), params.getString("src_wait_loc_name"));
        }
        if(params.existsAndNotEmpty("src_sup_code")){
            scanInfoComponent.addInfo(messageHelper.getColumn("src_sup_code"), params.getString("src_sup_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("src_sup_name"), params.getString("src_sup_name"));
        }
        if(params.existsAndNotEmpty("to_wait_loc_code")){
            scanInfoComponent.addInfo(messageHelper.getColumn("to_wait_loc_code"), params.getString("to_wait_loc_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("to_wait_loc_name"), params.getString("to_wait_loc_name"));
        }
        if(params.existsAndNotEmpty("to_sup_code")){
            scanInfoComponent.addInfo(messageHelper.getColumn("to_sup_code"), params.getString("to_sup_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("to_sup_name"), params.getString("to_sup_name"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();

        // The current and next steps are both scan_lb_code, so each scan submission goes back into
        // the scan case.
        String currentStep = "scan_lb_code";
        String nextStep = "scan_lb_code";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Reveals the hidden jump button set up in setButtonComponent so the operator can go back
        // to task selection.
        vo.addShowButtonComponent(new String[]{"select_tra_task_code"});

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    /**
     * Builds the screen shown after a scan is saved: the same scan form, an appending scanInfo
     * list, and a history list of the last saved scan.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result){
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("lb_code")}))
                                .setName("lb_code").setRequire("y").setFocus("y")
                                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                );
        // Starts with no entries.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("tra_task_code"), params.getString("tra_task_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("lb_code"), params.getString("lb_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("lb_qty"), params.getString("lb_qty"));
        // The box group and its quantity appear only when show_grp is "y". These values are read
        // with getObject rather than getString.
        if(params.existsAndNotEmpty("show_grp") && "y".equals(params.getString("show_grp"))){
            historyInfoComponent.addInfo(messageHelper.getColumn("lb_grp"), params.getObject("lb_grp"));
            historyInfoComponent.addInfo(messageHelper.get("mas.msg.0932"), params.getObject("lb_grp_qty"));
        }
        historyInfoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name"));
        if(params.existsAndNotEmpty("src_wait_loc_code")){
            historyInfoComponent.addInfo(messageHelper.getColumn("src_wait_loc_code"), params.getString("src_wait_loc_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("src_wait_loc_name"), params.getString("src_wait_loc_name"));
        }
        if(params.existsAndNotEmpty("src_sup_code")){
            historyInfoComponent.addInfo(messageHelper.getColumn("src_sup_code"), params.getString("src_sup_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("src_sup_name"), params.getString("src_sup_name"));
        }
        if(params.existsAndNotEmpty("to_wait_loc_code")){
            historyInfoComponent.addInfo(messageHelper.getColumn("to_wait_loc_code"), params.getString("to_wait_loc_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("to_wait_loc_name"), params.getString("to_wait_loc_name"));
        }
        if(params.existsAndNotEmpty("to_sup_code")){
            historyInfoComponent.addInfo(messageHelper.getColumn("to_sup_code"), params.getString("to_sup_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("to_sup_name"), params.getString("to_sup_name"));
        }
        // By default the screen stays on scan_lb_code so the next box can be scanned.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lb_code";
        String nextStep = currentStep;

        // Once all_lb_is_scan is "y" the task is done, so the step switches back to
        // select_tra_task_code to pick a new task.
        if(params.existsAndNotEmpty("all_lb_is_scan") && "y".equals(params.getObject("all_lb_is_scan"))){
            currentStep = "select_tra_task_code";
            nextStep = "scan_lb_code";
        }
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(historyInfoComponent);

        // The jump back to task selection stays visible on the result screen too.
        vo.addShowButtonComponent(new String[]{"select_tra_task_code"});

        // Stays empty after a normal scan. It holds tra_task_code only when the task is complete,
        // so the old task code is cleared before a new one is chosen.
        List<String> clearsList = new ArrayList<>();
        // 弹框提示
        if(params.existsAndNotEmpty("all_lb_is_scan") && "y".equals(params.getObject("all_lb_is_scan"))) {
            // 提示所有操作完成，需要重新输入任务单
            clearsList.add("tra_task_code");
            // The completion dialog names the finished task. Like the success dialog, it clears
            // lb_code, closes after the set time of 2000, and skips to currentStep, which here is
            // select_tra_task_code.
            vo.setDialogComponent(
                    new ScanTipComponentHandler().build()
                            .setTag("scanTip")
                            .setMessage(messageHelper.getAsFormat("mas.msg.0758", new Object[]{params.getString("tra_task_code")}))
                            .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                            .addClearComponent(new String[]{"lb_code"}).setClears(clearsList).setCloseTime(2000)
            );
        }else{
            // The plain success dialog skips back to scan_lb_code and clears only lb_code, since
            // clearsList is empty on this path.
            vo.setDialogComponent(
                    new ScanTipComponentHandler().build()
                            .setTag("scanTip")
                            .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                            .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                            .addClearComponent(new String[]{"lb_code"}).setClears(clearsList).setCloseTime(2000)
            );
        }
        // currentStep is passed as chosen above, so the client lands on scanning or on task
        // selection as decided by all_lb_is_scan.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
