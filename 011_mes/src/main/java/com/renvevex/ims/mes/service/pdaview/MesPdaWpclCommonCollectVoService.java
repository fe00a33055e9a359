/*
 * Runs a step-by-step shop-floor collection workflow on a handheld scanner, one request per
 * screen. pdaCommonCollect reads the current and next step names from params and dispatches on
 * them. It has the collect service check and run the step's API, then builds a PdaHtmlVo screen of
 * forms, info panels, buttons and dialogs, which PdaUtils converts into result. The params row is
 * the state shared across round trips: org and location codes, the current step row,
 * pre_behavior_seq/pre_step_code, loop scan lists and control flags. Structure rows that link each
 * behavior_seq to its pre_behavior_seq are walked to detect looped steps, so a repeated step can
 * be skipped to directly.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.bs.service.wpclmanage.BsWpclCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.wpclmanage.MesWpclCommonCollectService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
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
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 车间行为收集Pda服务
 *
 */
public class MesPdaWpclCommonCollectVoService extends BaseService {

    /**
     * Supplies the key names under which the scan value, behavior params, current step row and
     * last loop step row are stored in params, plus each step's show info.
     */
    @Autowired
    private BsWpclCommonService bsWpclCommonService;

    /**
     * Does the checks, step-row lookups and API execution that each branch of pdaCommonCollect
     * calls before a screen is built.
     */
    @Autowired
    private MesWpclCommonCollectService mesWpclCommonCollectService;

    /**
     * pda 生产数据收集
     *
     * @param params 请求参数
     * @param result 返回结果
     * @return 返回结果
     */
    public DataRow pdaCommonCollect(DataRow params, DataRow result) {
        // Device-step keys copied in by setCurrentStepRowParams for the previous screen are
        // dropped first, so they reach this step only if this request sets them again.
        params.remove("node_type", "collect_code", "collect_code_seq", "dev_data_key");
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // The reset button posts next step behavior_reset from any screen, so it is tested
            // before the current-step switch and wins over whatever step is current.
            if ("behavior_reset".equals(PdaUtils.getNextStep(params))) {
                mesWpclCommonCollectService.behaviorReset(params);
                returnFirstStep(params, result);
            }else {
                // The named cases are fixed workflow screens; any other value is a configured
                // behavior step code and goes to the default branch.
                switch (currentStep) {
                    case "start":
                        // First entry shows only the organization and location selector; nothing
                        // is checked yet.
                        getPdaHtmlVoByStartStep(params, result);
                        break;
                    case "select_loc_code"://选择组织编码、工位编码
                        // The location behavior is checked and its step API loaded before the
                        // first step screen is built, because getPdaHtmlVoByFirstStep reads the
                        // first step row through the service.
                        mesWpclCommonCollectService.checkLocBehavior(params);
                        mesWpclCommonCollectService.getBehaviorStepApi(params);
                        getPdaHtmlVoByFirstStep(params, result);
                        break;
                    case "behavior_change":
                        //检查工位行为
                        mesWpclCommonCollectService.checkLocBehavior(params);
                        //扫描变更指令编码
                        mesWpclCommonCollectService.behaviorChangeInstructScan(params);
                        // When the instruction scan leaves is_change_behavior_by_api as y, an
                        // extra screen asks for one more scan before the change API runs;
                        // otherwise the change is finished and the workflow restarts at the first
                        // step.
                        boolean changeBehaviorByApi = params.existsAndNotEmpty("is_change_behavior_by_api")
                                && "y".equals(params.getString("is_change_behavior_by_api"));
                        if (changeBehaviorByApi) {
                            getPdaHtmlVoByStepAfterScanInstructByApi(params, result);
                        } else {
                            returnFirstStep(params, result);
                        }
                        break;
                    // Submission of the extra screen built by
                    // getPdaHtmlVoByStepAfterScanInstructByApi; the change API runs here, then the
                    // workflow restarts at the first step.
                    case "after_scan_instruct_by_api":
                        mesWpclCommonCollectService.checkLocBehavior(params);
                        mesWpclCommonCollectService.executeBehaviorChangeInstructApi(params);
                        returnFirstStep(params, result);
                        break;
                    default:
                        // A configured step's behavior_change button only opens the instruction
                        // scan screen here; the instruction itself is checked when that screen
                        // posts with current step behavior_change.
                        if ("behavior_change".equals(PdaUtils.getNextStep(params))) {
                            //进入切换指令界面
                            getPdaHtmlVoByStepScanChangeInstruct(params, result);
                        } else {
                            //获取当前工位行为API信息
                            mesWpclCommonCollectService.getBehaviorStepApi(params);
                            //扫描步骤检查
                            mesWpclCommonCollectService.checkBehaviorStepScan(params);
                            //执行当前步骤的Api
                            mesWpclCommonCollectService.getCurrentStepExecuteApi(params);
                            // Order matters: the step API info is loaded before the scan check,
                            // and the check comes before execution, so a scan that fails the check
                            // throws before the step API runs.
                            getPdaHtmlVoByStepNext(params, result);
                        }
                        break;
                }
            }
        } catch (ClientConfirmException e) {
            // A confirmation exception from any service call becomes a confirm screen; the flag
            // cleanup below is skipped on this path, so those keys stay in params.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        // Per-request flags and API result fields are cleared after the screen is built, so the
        // next round trip does not see this step's jump flag or result.
        params.remove("is_rule_jump", "is_change_behavior_by_api",
                "result_code", "result_msg");
        return result;
    }

    /**
     * 回到第一步行为选择步骤
     *
     * @param params 请求参数
     * @param result 返回结果
     */
    private void returnFirstStep(DataRow params, DataRow result) {
        // Keeps only org_code, loc_code and _menu_code_ (those present), discarding step rows,
        // loop lists and flags of the behavior being reset.
        DataRow tempParams = DataRowImpl.create();
        BsUtils.existAndAddNewParams(params, new String[]{"org_code", "loc_code", "_menu_code_"}, tempParams);
        params.clear();
        params.addAll(tempParams);
        // The step fields match what the select_loc_code screen would submit, and next_step is
        // "next" rather than behavior_reset. The recursive call below therefore takes the
        // select_loc_code case once and does not recurse again.
        params.setString("current_step", "select_loc_code");
        params.setString("last_step", "select_loc_code");
        params.setString("next_step", "next");
        params.setString("return_step", "select_loc_code");
        // Makes the rebuilt first step screen show the success dialog.
        params.setString("is_behavior_reset", "y");
        // Whatever the caller built is discarded so the first step screen from the recursive call
        // is the only response.
        result.clear();
        pdaCommonCollect(params, result);
    }

    /**
     * 获取选择组织界面返回VO
     *
     * @param params 请求参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The organization defaults from the authority helper and is required; the location
        // selector has no default and no require flag.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org").setRequire("y").setValueType("s")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.loc_code")).setName("loc_code")
                        .setSelectorCode("vi_bs_wpcl_loc")
                );
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_loc_code";
        String nextStep = "next";
        // select_loc_code is used for three step roles with "next" as the next step, the same
        // values returnFirstStep writes into params, so submitting this form reaches the
        // select_loc_code case.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Buttons are created only for the select_loc_code step model; later screens reveal some
        // of them by name through addShowButtonComponent.
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 按照不同步骤设置ButtonComponent
     *
     * @param vo vo
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_loc_code":
                // Six buttons in all. select_loc_code jumps back with skipToStep. behavior_change
                // and behavior_reset post through submitNextStep with their names as the step,
                // which pdaCommonCollect recognizes through the next step. Only nextButton starts
                // visible.
                vo
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("bs.msg.2085")).setName("select_loc_code").setHide("y")
                                .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_loc_code")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("bs.msg.2086")).setName("behavior_change").setHide("y")
                                .setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("behavior_change")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("bs.msg.2087")).setName("behavior_reset").setHide("y")
                                .setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("behavior_reset")
                        );
                break;
            default:
                break;
        }
    }

    /**
     * 设置当前步骤行相关的请求参数
     *
     * @param params        请求参数
     * @param currentStepRow 当前步骤行
     */
    private void setCurrentStepRowParams(DataRow params, DataRow currentStepRow) {
        // The step row is stored wrapped in Params under the service's current-step key, then
        // behavior_code, behavior_seq and node_type are copied onto params where the row has them.
        params.setObject(getCurrentStepRowKey(), new Params(currentStepRow));
        BsUtils.existAndAddNewParams(currentStepRow, new String[]{"behavior_code", "behavior_seq", "node_type"}, params);
        // The empty-row test matters because getPdaHtmlVoByStepNext passes an empty next row when
        // no step follows.
        if (params.existsAndNotEmpty("node_type") && !currentStepRow.isEmpty()) {
            // 2-设备API
            int nodeType = params.getInt("node_type");
            if (2 == nodeType) {
                // Node type 2 loads the device data row for the step and copies its device and
                // collect codes onto params; the start of pdaCommonCollect removes these keys
                // again on the next request.
                DataRow drDevData = checkHelper.checkData("bs_wpcl_dev_data", currentStepRow, 9L);
                params.addAll(drDevData, new String[]{
                        "dev_data_code", "collect_code", "collect_code_seq", "dev_data_key", "analyze_api_code"
                });
            }
        }
    }

    /**
     * 获取扫描工位界面返回VO
     *
     * @param params 请求参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByFirstStep(DataRow params, DataRow result) {
        // The first step row both fills params through setCurrentStepRowParams and supplies the
        // step code, loop flag and label for this screen.
        DataRow firstStepRow = mesWpclCommonCollectService.getFirstBehaviorStepRow(params);
        setCurrentStepRowParams(params, firstStepRow);
        String stepCode = firstStepRow.getString("step_code");
        boolean isLoop = "y".equals(firstStepRow.getString("is_step_loop"));
        String labelTip = getLabelTip(firstStepRow);

        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y");
        // The scan box has no required flag, and Enter submits it straight away; the key name
        // comes from the shared service so later steps read the scan under the same key.
        formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(labelTip)
                .setName(bsWpclCommonService.getScanValueKey()).setRequire("n").setFocus("y")
                .setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.loc_code"), params.getString("loc_code"), "loc_code")
                .addInfo(messageHelper.get("column.loc_name"), params.getString("loc_name"), "loc_name")
                .addInfo(messageHelper.get("column.behavior_code"), params.getString("behavior_code"), "behavior_code")
                .addInfo(messageHelper.get("column.behavior_name"), params.getString("behavior_name"), "behavior_name")
        ;

        String currentStep = PdaUtils.getCurrentStep(params);
        PdaHtmlVo vo = new PdaHtmlVo();
        // Set only by returnFirstStep; after a reset or a finished behavior change the user sees a
        // success dialog that also clears the scan box.
        boolean isBehaviorReset = params.existsAndNotEmpty("is_behavior_reset")
                && "y".equals(params.getString("is_behavior_reset"));
        if (isBehaviorReset) {
            DialogComponent dialogComponent = new ScanTipComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .addClearComponent(getScanValueKey());
            vo.setDialogComponent(dialogComponent);
        }
        // The configured step code is placed in the step model with "next" and a return to
        // select_loc_code, so a submitted scan from this screen is handled under that step code.
        vo.addStep(PdaUtils.getCurrentStep(params), stepCode,
                "next", "select_loc_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("behavior_change", "behavior_reset", "select_loc_code");
        // A looping step marks loop_scan_value_list as a repeated data column so the collected
        // scans travel with the page.
        if (isLoop) {
            vo.addPdaDataRepeatColumns("loop_scan_value_list");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取前置消息
     *
     * @param stepRow 当前步骤行
     * @return 前置消息
     */
    private String getLabelTip(DataRow stepRow) {
        // before_msg wins over everything, then a before_msg_key that resolves, then step_name.
        // Example: a key missing from the messages comes back from getAsFormat unchanged, so
        // equals is true and step_name is used.
        String labelTip = stepRow.getString("step_name");
        if (stepRow.existsAndNotEmpty("before_msg_key")) {
            String msgKey = stepRow.getString("before_msg_key");
            labelTip = messageHelper.getAsFormat(msgKey);
            if (labelTip.equals(msgKey)) {
                labelTip = stepRow.getString("step_name");
            }
        }
        if (stepRow.existsAndNotEmpty("before_msg")) {
            labelTip = stepRow.getString("before_msg");
        }
        return labelTip;
    }

    /**
     * 递归查找前置步骤结构
     * @param dsStruct               工位行为表行为节点结构行表
     * @param curSeqStructRow        当前步骤结构行
     * @param params 请求参数
     * @return        true:存在循环结构 false:不存在循环结构
     */
    private boolean findPreSeqStruct(DataRow params, DataTable dsStruct, DataRow curSeqStructRow) {
        // Recursion depth is counted in params under loop_num, because each recursive call passes
        // only params and the two rows.
        int loopNum = 0;
        if (params.exists("loop_num")) {
            loopNum = params.getInt("loop_num");
        }
        if (loopNum > 1000) {
            params.remove("loop_num");
            // 超过1000次查询未结束出现死循环
            return false;
        }
        boolean isStructLoop = false;
        // Finds the structure row of the current row's predecessor; null means the chain has no
        // predecessor here, so no loop.
        DataRowImpl preSeqStructRow = dsStruct.stream().filter(drStruct -> curSeqStructRow.getLong("pre_behavior_seq") == drStruct.getLong("behavior_seq"))
                .findFirst().orElse(null);
        if (preSeqStructRow == null) {
            params.remove("loop_num");
            return false;
        } else {
            DataRow drBehaviorStep = mesWpclCommonCollectService.getBehaviorStepRowByBehaviorSeq(params, preSeqStructRow.getLong("behavior_seq"));
            // A predecessor that is an end node closes the chain without a loop.
            if (100 == drBehaviorStep.getInt("node_type")) {
                // 结束节点没有后置步骤
                params.remove("loop_num");
                return false;
            }
        }
        // The successors of the current row are the structure rows whose pre_behavior_seq is the
        // current behavior_seq.
        List<DataRowImpl> preStructList = dsStruct.stream()
                .filter(drStruct -> curSeqStructRow.getLong("behavior_seq") == drStruct.getLong("pre_behavior_seq"))
                .collect(Collectors.toList());
        // A loop is found when a successor has the same seq and step code as the predecessor.
        // Example: rows (seq 10, pre 20) and (seq 20, pre 10) give current 10, predecessor 20,
        // successor 20, so it matches.
        boolean isMatch = preStructList.stream().anyMatch(dataRow -> dataRow.getLong("behavior_seq") == preSeqStructRow.getLong("behavior_seq")
                 && dataRow.getString("step_code").equals(preSeqStructRow.getString("step_code")));
        if (isMatch) {
            isStructLoop = true;
        }  else {
            // No match here, so the walk moves one step back to the predecessor, with the depth
            // stored for the guard above.
            loopNum ++;
            params.setObject("loop_num", loopNum);
            isStructLoop = findPreSeqStruct(params, dsStruct, preSeqStructRow);
        }
        return isStructLoop;
    }

    /**
     * 获取下一步界面返回VO
     *
     * @param params 请求参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStepNext(DataRow params, DataRow result) {
        // Both rows are read before setCurrentStepRowParams replaces the stored row with the next
        // step's data.
        DataRow currentStepRow = mesWpclCommonCollectService.getCurrentBehaviorStepRow(params);
        DataRow nextStepRow = mesWpclCommonCollectService.getNextBehaviorStepRow(params);
        setCurrentStepRowParams(params, nextStepRow);
        //若无下一步骤或是结束节点,跳回首步骤
        if (nextStepRow.isEmpty() || 100 == nextStepRow.getInt("node_type")) {
            // behavior_seq is set to the finished step so setHistoryInfo finds its show info;
            // getPdaHtmlVoByEnd then overwrites it with the jump target, and pre_* keys are
            // written afterwards.
            params.setObject("behavior_seq", currentStepRow.getObject("behavior_seq"));
            getPdaHtmlVoByEnd(params, result);
            params.setObject("pre_behavior_seq", currentStepRow.getObject("behavior_seq"));
            params.setObject("pre_step_code", currentStepRow.getObject("step_code"));
            return;
        }
        params.setObject("pre_behavior_seq", currentStepRow.getObject("behavior_seq"));
        params.setObject("pre_step_code", currentStepRow.getObject("step_code"));
        String preStepCode = currentStepRow.getString("step_code");
        String stepCode = nextStepRow.getString("step_code");

        //判断循环结构
        DataTable dsStruct = mesWpclCommonCollectService.getBehaviorStructTable(params);
        // Loop detection starts from the structure row of the step just completed; without such a
        // row the check is skipped.
        DataRow curSeqStructRow = dsStruct.stream().filter(drStruct -> currentStepRow.getLong("behavior_seq") == drStruct.getLong("behavior_seq"))
                .findFirst().orElse(null);
        if (curSeqStructRow != null) {
            boolean isStructLoop = findPreSeqStruct(params, dsStruct, curSeqStructRow);
            if (isStructLoop) {
                String lastStepCode = PdaUtils.getLastStep(params);
                // Inside a loop structure, a next step that equals the last step gets an empty
                // dialog that jumps straight to it and clears the scan box, with no new form.
                if (stepCode.equals(lastStepCode)) {
                    //直接跳转到下一步骤
                    PdaHtmlVo vo = new PdaHtmlVo();
                    DialogComponent dialogComponent = new ScanTipComponentHandler().build().setMessage("")
                            .setAfterToolBtnFn("skipToStep").setSkipToStep(stepCode).addClearComponent(getScanValueKey());
                    vo.setDialogComponent(dialogComponent);
                    PdaUtils.convertToStepVueJsonObj(result, vo, stepCode, params);
                    return;
                }
            }
        }

        //是否是循环步骤
        boolean isLoop = "y".equals(nextStepRow.getString("is_step_loop"));

        //行类型为4时直接跳转到下一步骤
        if (params.existsAndNotEmpty("line_type")) {
            // Line type comes from params and, when 4, skips to the next step the same way as the
            // loop case.
            int lineType = params.getInt("line_type");
            if (4 == lineType) {
                PdaHtmlVo vo = new PdaHtmlVo();
                DialogComponent dialogComponent = new ScanTipComponentHandler().build().setMessage("")
                        .setAfterToolBtnFn("skipToStep").setSkipToStep(stepCode).addClearComponent(getScanValueKey());
                vo.setDialogComponent(dialogComponent);
                PdaUtils.convertToStepVueJsonObj(result, vo, stepCode, params);
                return;
            }
        }

        String labelTip = getLabelTip(nextStepRow);
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y");
        formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(labelTip)
                .setName(getScanValueKey()).setRequire("n").setFocus("y")
                .setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );
        // An append-style info component is used here, unlike the first step screen.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // The show info is left off when the jump flag is y and the scanned value equals
        // jump_rule, so a rule jump shows only the recent scan value.
        boolean isRuleJump = params.existsAndNotEmpty("is_rule_jump")
                && "y".equals(params.getString("is_rule_jump"))
                && params.getString(getScanValueKey()).equals(params.getString("jump_rule"));
        if (!isRuleJump && params.existsAndNotEmpty(bsWpclCommonService.getBehaviorParamsKey())) {
            DataRow showInfo = bsWpclCommonService.getStepApiShowInfoByBehaviorSeq(params, currentStepRow.getLong("behavior_seq"));
            // Repeating the same loop step stores every scan in loop_scan_value_list, which the
            // first scan creates and later scans extend. Both branches show the same step info.
            if (isLoop && stepCode.equals(preStepCode)) {
                showInfo.forEach((k, v) -> scanInfoComponent.addInfo(messageHelper.getColumn(k),
                        showInfo.getString(k)));
                if (params.existsAndNotEmpty("loop_scan_value_list")) {
                    List<String> loopScanValueList = (List<String>) params.getObject("loop_scan_value_list", List.class);
                    loopScanValueList.add(params.getString(getScanValueKey()));
                } else {
                    List<String> loopScanValueList = new ArrayList<>(16);
                    loopScanValueList.add(params.getString(getScanValueKey()));
                    params.setObject("loop_scan_value_list", loopScanValueList);
                }
            } else {
                showInfo.forEach((k, v) -> scanInfoComponent.addInfo(messageHelper.getColumn(k),
                        showInfo.getString(k)));
            }
        }
        String currentStep = PdaUtils.getCurrentStep(params);
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(PdaUtils.getCurrentStep(params), stepCode,
                "next", "select_loc_code");
        vo.setFormComponent(formComponent);
        // The latest scanned value is always appended, whatever the branches above added.
        scanInfoComponent.addInfo(messageHelper.get("bs.msg.2096"), params.getString(getScanValueKey()), "recent_scan_value");
        // 将最近一次扫描信息放到末尾展示
        List<InfoComponent.InfoEntity> infoEntityList = scanInfoComponent.getInfos();
        // Sort 1000 is set only on the recent scan entry; the other infos keep the sort they were
        // given.
        infoEntityList.stream().filter(infoEntity -> "recent_scan_value".equals(infoEntity.name)).findFirst()
                .ifPresent(recentInfo -> recentInfo.setSort(1000));
        vo.addInfoComponent(scanInfoComponent);
        // Unlike the first step screen, the last-step button is revealed here as well.
        vo.addShowButtonComponent("lastButton", "behavior_change", "behavior_reset", "select_loc_code");
        if (isLoop) {
            vo.addPdaDataRepeatColumns("loop_scan_value_list");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取扫描变更指令返回VO
     *
     * @param params 请求参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStepScanChangeInstruct(DataRow params, DataRow result) {
        // The instruction field is required, and its trigger and action use the override setters.
        // Submitting posts current step behavior_change, which runs the instruction check in
        // pdaCommonCollect.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("bs.msg.2092"))).setName("instruct_code")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
        );
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "behavior_change";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "next", "select_loc_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "behavior_reset", "select_loc_code");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取切换指令后执行Api的返回VO
     *
     * @param params 请求参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStepAfterScanInstructByApi(DataRow params, DataRow result) {
        // The label is the message for the before_msg value found in params after the instruction
        // scan, and the scan is required before the change API can run.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get(params.getString("before_msg"))).setName(getScanValueKey())
                        .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
        );
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "after_scan_instruct_by_api";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "next", "select_loc_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "behavior_reset", "select_loc_code");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 跳回首步骤或最后一个循环步骤
     *
     * @param params 请求参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // A stored last loop step wins over the first step, so after the end node the operator
        // goes back into the loop rather than to the start.
        DataRow skipStepRow = new DataRowImpl();
        if (params.existsAndNotEmpty(bsWpclCommonService.getLastLoopBehaviorStepRowKey())) {
            skipStepRow = mesWpclCommonCollectService.getLastLoopBehaviorStepRow(params);
        } else {
            skipStepRow = mesWpclCommonCollectService.getFirstBehaviorStepRow(params);
        }
        String skipToStepCode = skipStepRow.getString("step_code");
        PdaHtmlVo vo = new PdaHtmlVo();
        DialogComponent dialogComponent = new ScanTipComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(skipToStepCode).addClearComponent(getScanValueKey());
        vo.setDialogComponent(dialogComponent);
        // History must be read before behavior_seq is overwritten on the next line; otherwise it
        // would show the target step's info instead of the finished one.
        setHistoryInfo(params, vo);
        // params now point at the jump target so the next submission is handled as that step.
        params.setObject("behavior_seq", skipStepRow.getObject("behavior_seq"));
        params.setObject("step_code", skipStepRow.getObject("step_code"));
        PdaUtils.convertToStepVueJsonObj(result, vo, skipToStepCode, params);
    }

    /**
     * 设置最近一次操作信息
     *
     * @param params 请求参数
     * @param vo     vo
     */
    private void setHistoryInfo(DataRow params, PdaHtmlVo vo) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");

        // The behavior params table is searched for the row matching behavior_seq, and its
        // show_info entries become the last-operation panel. With no key, an empty table or no
        // matching row, the panel is added empty.
        if (params.existsAndNotEmpty(bsWpclCommonService.getBehaviorParamsKey())) {
            DataTable dsBehaviorParams = bsWpclCommonService.getBehaviorParamsTable(params);
            if (dsBehaviorParams.isNotEmpty()) {
                long curBehaviorSeq = params.getLong("behavior_seq");
                DataRow drCurBehaviorParams = dsBehaviorParams.stream().filter(dataRow -> curBehaviorSeq == dataRow.getLong("behavior_seq"))
                        .findFirst().orElse(null);
                if (drCurBehaviorParams != null) {
                    DataRow showInfo = drCurBehaviorParams.getObject("show_info", DataRow.class);
                    showInfo.forEach((k, v) -> historyInfoComponent.addInfo(messageHelper.getColumn(k),
                            showInfo.getString(k)));
                }
            }
        }
        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * 获取扫描值的key
     *
     * @return 扫描值的key
     */
    private String getScanValueKey() {
        // Delegates so every screen and the service agree on one key for the scanned value.
        return bsWpclCommonService.getScanValueKey();
    }

    /**
     * 获取当前工位行为步骤的key
     *
     * @return 当前工位行为步骤的key
     */
    private String getCurrentStepRowKey() {
        // Delegates for the key under which setCurrentStepRowParams stores the step row.
        return bsWpclCommonService.getCurrentBehaviorStepRowKey();
    }
}
