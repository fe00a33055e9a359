/*
 * Runs a multi-step PDA barcode screen for transferring labels into a transport task. transIn
 * reads the current step from params and dispatches on it. The "start" step builds a form for
 * choosing the organisation and transport task. The "select_tra_task_code" step validates the task
 * and builds the label scanning screen. The "scan_lb_code" step validates the task and label, may
 * ask the operator to confirm, saves, checks whether every label is scanned and builds the result
 * screen. Each builder fills a PdaHtmlVo with step names, form, info panels and buttons, which
 * PdaUtils.convertToStepVueJsonObj writes into result; the builders read display values from the
 * same params row the service calls received.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.transmanage.MasTransInService;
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

/**
 * PDA移动端的 运输任务转入 条码扫描服务
 */
public class MasPdaTransInVoService extends BaseService {

    /**
     * Supplies localized labels and messages by key; getColumn is used for column captions, and
     * getAsFormat fills the message placeholders from an Object array.
     */
    @Autowired
    protected MessageHelper messageHelper;
    /**
     * Used only to give the organisation selector on the start screen its default value.
     */
    @Autowired
    protected AuthorityHelper authorityHelper;

    /**
     * Performs the task and label checks, the save and the completion check, all against the
     * shared params row.
     */
    @Autowired
    private MasTransInService masTransInService;

    /**
     * Fills result for the step named in params and returns it. If the step matches no case,
     * result is returned unchanged. A ClientConfirmException from any step replaces result with a
     * confirm view; any other exception from the service propagates to the caller.
     */
    public DataRow transIn(DataRow params,DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);

        try{
            switch (currentStep){
                case  "start":
                    getPdaHtmlVoByStartStep(params,result);
                    break;
                // The task is validated before the scan screen is built, so an invalid task never
                // reaches the scanning step.
                case "select_tra_task_code":
                    //检查运输任务
                    masTransInService.checkTraTaskCode(params);

                    getPdaHtmlVoByLbCode(params,result);
                    break;
                // The order is check task, check label, optional confirmation, save, then
                // completion check; the confirmation must come before saveData so nothing is
                // stored until the operator agrees.
                case "scan_lb_code":
                    //检查运输任务
                    masTransInService.checkTraTaskCode(params);

                    //检查条码
                    masTransInService.checkLbCode(params);

                    //需要询问且未确认时，弹框询问
                    if(params.existsAndNotEmpty("need_ask") && "y".equals(params.getString("need_ask"))){
                        // Asks only when confirm is missing or "n". For example, need_ask="y" with
                        // confirm="y" skips the question and goes on to save. A confirm value
                        // other than "n" also passes.
                        if(params.notExists("confirm") || "n".equals(params.getString("confirm"))){
                            // The question is formatted with the label group and the transport
                            // task code as its two arguments.
                            String askMsg = messageHelper.getAsFormat("mas.msg.0955",new Object[]{params.getString("lb_grp"),params.getString("tra_task_code")});
                            // Throwing leaves the switch at once, skipping the save, the
                            // completion check and the end-step view.
                            throw new ClientConfirmException("confirm", askMsg);
                        }
                    }

                    //保存数据
                    masTransInService.saveData(params);

                    // Dropped after saving so the flag for this scan does not stay in params when
                    // the end-step view is built from them.
                    params.remove("need_ask");

                    //是否已经全部扫描完毕
                    masTransInService.checkAllLbIsScan(params);

                    getPdaHtmlVoByStepEnd(params,result);
                    break;
            }
        }catch (ClientConfirmException clientException){
            //转换为 确认类型组件并返回
            result = PdaUtils.convertToConfirmVoDefault(clientException,params, result);
            return result;
        }
        return result;
    }


    /**
     * Builds the first screen: an organisation selector with a default, a transport task selector,
     * and an optional focused scan box that fires on Enter. The scan box is listed as a component
     * to clear.
     */
    private void getPdaHtmlVoByStartStep(DataRow params,DataRow result) {
        //设值控件定义
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                //选择机构
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                //选择运输任务编码
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.tra_task_code"))
                        .setName("tra_task_code")
                        .setSelectorCode("mas_tra_task"))
                //条码扫描框
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("mas.msg.0940"))
                        .setName("scan_lb_find_tra_task_code")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y"))
                //清空组件
                .addClearComponent(new String[]{"scan_lb_find_tra_task_code"});

        PdaHtmlVo vo = new PdaHtmlVo();
        // The current step is named select_tra_task_code, the same name as the case in transIn
        // that validates the chosen task. Undo and redo stay on this step, and next moves to label
        // scanning.
        String code = "select_tra_task_code";
        String undoStep = code;
        String nextStep = "scan_lb_code";
        String redoStep = code;
        vo.addStep(code,undoStep,nextStep,redoStep);

        //添加表单组件
        vo.setFormComponent(formComponent);
        //设置工具条按钮
        setButtonComponent(vo,params);

        //转换数据
        PdaUtils.convertToStepVueJsonObj(result, vo, code,params);
    }

    //设置工具类按钮
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // Reads the step from vo, so addStep must already have been called, as
        // getPdaHtmlVoByStartStep does before calling this method.
        String currentStep = vo.getStepModel().getCurrentStep();

        switch (currentStep){
            case "select_tra_task_code":
                // Last is hidden and next is shown. The extra button, named like the step, is
                // hidden here and jumps back to task selection on click; the scan screens reveal
                // it through addShowButtonComponent.
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                  .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                  .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0504")).setName("select_tra_task_code").setHide("y").setTrigger("click")
                                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_tra_task_code"));
                // Only the task selection step defines toolbar buttons; any other step adds none.
                break;

        }

    }

    /**
     * Builds the scanning screen shown after a task is chosen: a required, focused lb_code box
     * that submits on Enter, a batch checkbox, and a panel describing the selected task.
     */
    private void getPdaHtmlVoByLbCode(DataRow params, DataRow result) {
        //扫描控件定义
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                //条码扫描框
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[]{ messageHelper.getColumn("lb_code")}))
                        .setName("lb_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        //批量执行复选框
        formComponent.addComponent(new CheckBoxComponentHandler().build().setName("is_bat_exec")
                .setLabel("")
                .setRequire("n")
                .addParams("y",messageHelper.get("mas.msg.0931"),params.getString("bat_exec"))
                .setHide(("n".equals(params.getString("bat_exec"))) ? "y" : "n"));

        //扫描条码前的 条码标签信息展示控件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"));
        // The task, mo_code and wp rows are always added, even when their values are empty.
        scanInfoComponent.addInfo(messageHelper.getColumn("tra_task_code"),params.getString("tra_task_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"),params.getString("mo_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"),params.getString("wp_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("wp_name"),params.getString("wp_name"));
        // Each source or destination pair is shown only when its code is non-empty, and the
        // matching name is shown with it. A task with only src_wait_loc_code and to_sup_code set
        // shows those two pairs.
        if(params.existsAndNotEmpty("src_wait_loc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("src_wait_loc_code"), params.getString("src_wait_loc_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("src_wait_loc_name"),params.getString("src_wait_loc_name"));
        }

        if(params.existsAndNotEmpty("src_sup_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("src_sup_code"), params.getString("src_sup_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("src_sup_name"), params.getString("src_sup_name"));
        }

        if(params.existsAndNotEmpty("to_wait_loc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("to_wait_loc_code"), params.getString("to_wait_loc_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("to_wait_loc_name"),params.getString("to_wait_loc_name"));
        }

        if(params.existsAndNotEmpty("to_sup_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("to_sup_code"), params.getString("to_sup_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("to_sup_name"), params.getString("to_sup_name"));
        }


        // Every step name is scan_lb_code, so undo, next and redo all keep the operator on this
        // scanning screen for repeated scans.
        PdaHtmlVo vo = new PdaHtmlVo();
        String code = "scan_lb_code";
        String undoStep = code;
        String nextStep = code;
        String redoStep = code;
        vo.addStep(code,undoStep,nextStep,redoStep);
        vo.setFormComponent(formComponent);

        // Only the task panel is attached; the button that returns to task selection is made
        // visible below.
        vo.addInfoComponent(scanInfoComponent);

        //设置要展示的工具条按钮
        vo.addShowButtonComponent(new String[]{"select_tra_task_code"});

        //转换数据
        PdaUtils.convertToStepVueJsonObj(result, vo, code,params);
    }

    /**
     * Builds the view shown after a successful save. It has the same lb_code scan box, an empty
     * append-style panel named scanInfo, and a history panel with the data of the scan just saved.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result){
        //扫描控件定义
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                //条码扫描框
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[]{ messageHelper.getColumn("lb_code")}))
                        .setName("lb_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        //扫描条码后，提示组件
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        //上次采集信息显示
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"));

        // These rows always show the task, label code and label quantity of the scan just saved.
        historyInfoComponent.addInfo(messageHelper.getColumn("tra_task_code"),params.getString("tra_task_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("lb_code"),params.getString("lb_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("lb_qty"),params.getString("lb_qty"));

        // The group and group quantity rows appear only when show_grp is "y"; they are read with
        // getObject rather than getString.
        if(params.existsAndNotEmpty("show_grp") && "y".equals(params.getString("show_grp"))){
            historyInfoComponent.addInfo(messageHelper.getColumn("lb_grp"),params.getObject("lb_grp"));
            historyInfoComponent.addInfo(messageHelper.get("mas.msg.0932"),params.getObject("lb_grp_qty"));
        }

        // The same optional source and destination pairs as on the scanning screen follow, each
        // shown only when its code is non-empty.
        historyInfoComponent.addInfo(messageHelper.getColumn("mo_code"),params.getString("mo_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("wp_code"),params.getString("wp_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("wp_name"),params.getString("wp_name"));

        if(params.existsAndNotEmpty("src_wait_loc_code")){
            historyInfoComponent.addInfo(messageHelper.getColumn("src_wait_loc_code"),params.getString("src_wait_loc_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("src_wait_loc_name"),params.getString("src_wait_loc_name"));
        }

        if(params.existsAndNotEmpty("src_sup_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("src_sup_code"), params.getString("src_sup_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("src_sup_name"), params.getString("src_sup_name"));
        }

        if(params.existsAndNotEmpty("to_wait_loc_code")){
            historyInfoComponent.addInfo(messageHelper.getColumn("to_wait_loc_code"),params.getString("to_wait_loc_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("to_wait_loc_name"),params.getString("to_wait_loc_name"));
        }

        if(params.existsAndNotEmpty("to_sup_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("to_sup_code"), params.getString("to_sup_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("to_sup_name"), params.getString("to_sup_name"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String code = "scan_lb_code";
        String undoStep = code;
        String nextStep = code;
        String redoStep = code;
        // When every label is scanned, the step record switches to the start-screen pattern:
        // current, undo and redo become select_tra_task_code and next is scan_lb_code. Otherwise
        // the operator stays on scan_lb_code for the next label.
        if(params.existsAndNotEmpty("all_lb_is_scan") &&  "y".equals(params.getObject("all_lb_is_scan"))){
            code = "select_tra_task_code";
            undoStep = code;
            nextStep = "scan_lb_code";
            redoStep = code;
        }
        vo.addStep(code,undoStep,nextStep,redoStep);
        vo.setFormComponent(formComponent);

        vo.addInfoComponent(scanInfoComponent);
        // scanInfo is added before historyInfo, so the prompt panel comes first and the history
        // panel second.
        vo.addInfoComponent(historyInfoComponent);


        //设置要展示的工具条按钮
        vo.addShowButtonComponent(new String[]{"select_tra_task_code"});

        //如果全部已经扫描完毕，则弹框提示并跳转到下一步
        List<String> clearsList = new ArrayList<>();
        // Only on completion does clearsList get tra_task_code, so the dialog also clears the
        // chosen task. In the other branch the list stays empty and only lb_code is cleared.
        if(params.existsAndNotEmpty("all_lb_is_scan") &&  "y".equals(params.getObject("all_lb_is_scan"))){
            clearsList.add("tra_task_code");

            // The completion dialog formats its message with the task code and closes after 2000.
            // It then skips to code, which is select_tra_task_code in this branch, so the operator
            // is sent back to choose the next task.
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("mas.msg.0942",new Object[]{params.getString("tra_task_code")}))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(code)
                    .addClearComponent(new String[]{"lb_code"})
                    .setClears(clearsList)
                    .setCloseTime(2000));
        }else {
            //设置弹框的提示信息，并设置在2秒后自动关闭弹框  并清空lb_code条码
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(code)
                    .addClearComponent(new String[]{"lb_code"})
                    .setClears(clearsList)
                    .setCloseTime(2000));
        }

        //转换数据
        PdaUtils.convertToStepVueJsonObj(result, vo, code,params);
    }
}
