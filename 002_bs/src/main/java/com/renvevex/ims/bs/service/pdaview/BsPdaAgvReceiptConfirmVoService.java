/*
 * Runs the step-by-step handheld (PDA) screen for confirming receipt of pallets brought by AGV
 * transport. agvReceiptConfirm reads the step named in the request, validates and saves through
 * BsAgvReceiptConfirmService, and then calls one of the private builders. Each builder assembles a
 * PdaHtmlVo (form, info panels, buttons, optional dialog and step model) and writes it into result
 * through PdaUtils.convertToStepVueJsonObj. The params row is the shared state: it carries the
 * scanned values, org_code, step names and the pallet lists that the service fills in, and the
 * builders read it to show context. Each builder records the previous, current and next steps, so
 * the client's next request names the step that this switch handles.
 */
package com.renvevex.ims.bs.service.pdaview;

import com.renvevex.ims.bs.service.BsAgvReceiptConfirmService;
import com.renvevex.ims.bs.service.BsAgvTransportService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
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
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends BaseService, which supplies the checkHelper, authorityHelper and messageHelper fields
 * used below; none of them are declared in this class.
 */
public class BsPdaAgvReceiptConfirmVoService extends BaseService {

    /**
     * Spring-injected; it does every validation, save, count and task-continue call for the
     * receipt steps.
     */
    @Autowired
    private BsAgvReceiptConfirmService bsAgvReceiptConfirmService;
    /**
     * Spring-injected; it is used only to test whether two points are on the same floor before a
     * transport continues.
     */
    @Autowired
    private BsAgvTransportService bsAgvTransportService;

    /**
     * Dispatches one request by step name, fills result with the next screen and returns it. A
     * step name that matches no case leaves result untouched. A ClientConfirmException from any
     * step is turned into a confirmation response instead of propagating.
     */
    public DataRow agvReceiptConfirm(DataRow params, DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(params);

        try {
            // 判断处于哪个步骤
            switch (currentStep) {
                case "start": {
                    // When exactly one org is visible, the start builder builds no screen. Instead
                    // it sets org_code, the skip flag and current_step to select_org_code, and the
                    // recursive call below then handles the same request in the select_org_code
                    // branch.
                    this.getPdaHtmlVoByStartStep(params, result);
                    // Recursion relies on current_step having been rewritten by the start builder;
                    // without that rewrite the nested call would take the start branch again.
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        return this.agvReceiptConfirm(params, result);
                    }
                    break;
                }
                case "select_org_code": {
                    // 校验货主编码
                    checkHelper.checkData("ims_org", params, 9L);
                    // 提示扫描主托盘ID
                    this.getPdaHtmlVoByStepScanMainLpn(params, result);
                    break;
                }
                case "scan_main_lpn": {  // 扫描主托盘
                    // The returned row supplies lpn_size_num, is_exists_lpn and transport_mode,
                    // which select the next screen below.
                    DataRow checkResult = bsAgvReceiptConfirmService.checkMainLpn(params);
                    // With exactly one pallet there is nothing to pick. The scanned pallet becomes
                    // site_lpn if present, else main_lpn itself (main_lpn "M1" with no site_lpn
                    // gives scan_site_lpn "M1"), the receipt is saved and the success screen is
                    // shown.
                    if (checkResult.getInt("lpn_size_num") == 1) {
                        if (params.existsAndNotEmpty("site_lpn")) {
                            // 设置扫描的托盘ID
                            params.setString("scan_site_lpn", params.getString("site_lpn"));
                        } else {
                            params.setString("scan_site_lpn", params.getString("main_lpn"));
                        }
                        // Saved before the end screen is built, so a failing save throws and no
                        // success dialog is produced.
                        bsAgvReceiptConfirmService.saveReceiveConfirmData(params);  // 直接确认收货
                        this.getPdaHtmlVoByStepEnd(params, result);
                        break;
                    }
                    // 判断该主托盘是否存在托盘数据
                    if ("y".equals(checkResult.getString("is_exists_lpn"))) {  // 存在托盘数据
                        // 判断运送模式为点到点
                        if (checkResult.getInt("transport_mode") == 1) {
                            // 返回结果, 提示选择点代码.
                            this.getPdaHtmlVoByStepSelectSitePointCode(params, result);
                        } else {
                            // 返回结果, 提示选择区域点代码.
                            this.getPdaHtmlVoByStepSelectSiteAreaCode(params, result);
                        }
                    } else {  // 不存在托盘数据
                        // 返回结果, 该托盘不存在, 提示扫描站点实际托盘ID
                        this.getPdaHtmlVoByScanSiteLpn(params, result);
                    }
                    break;
                }
                case "scan_site_lpn": { // 扫描站点所用托盘
                    // The scanned site pallet is checked before it is saved.
                    // countAlreadyReceiveLpn then refreshes the confirmed and outstanding pallet
                    // lists in params, which the following screens display.
                    bsAgvReceiptConfirmService.checkSiteLpn(params);
                    bsAgvReceiptConfirmService.saveReceiveConfirmData(params);
                    // 统计已确认的托盘
                    bsAgvReceiptConfirmService.countAlreadyReceiveLpn(params);
                    // 判断当前计划集合是否有数据
                    List<String> toReceiveSiteLpnList = params.getObject("to_receive_lpn_list", List.class);
                    // Pallets still outstanding keep the operator on the site-pallet scan. Once
                    // the list is empty, the flow moves on to the next-point question.
                    if (toReceiveSiteLpnList.size() > 0) {
                        // 提示继续扫描其他托盘
                        this.getPdaHtmlVoByScanSiteLpn(params, result);
                    } else {
                        // 判断是否还存在下一个点位
                        this.getPdaHtmlVoByStepNextSiteLpn(params, result);
                    }
                    break;
                }
                case "select_site_point_code": { // 选择点位代码
                    // 校验点位代码
                    bsAgvReceiptConfirmService.checkSitePointCode(params);
                    // Point and area branches follow the same order: validate, save the receipt,
                    // then ask about a next point.
                    bsAgvReceiptConfirmService.saveReceiveConfirmData(params);
                    // 判断是否还存在下一个点位
                    this.getPdaHtmlVoByStepNextSiteLpn(params, result);
                    break;
                }
                case "select_site_area_code": { // 选择区域代码
                    // 校验区域代码
                    bsAgvReceiptConfirmService.checkSiteAreaCode(params);
                    bsAgvReceiptConfirmService.saveReceiveConfirmData(params);
                    // 判断是否还存在下一个点位
                    this.getPdaHtmlVoByStepNextSiteLpn(params, result);
                    break;
                }
                // Asks the transport service with a separate row. The current site point becomes
                // bof_point_code and the chosen next point becomes site_point_code, so the origin
                // and destination are compared without changing the keys in params.
                case "select_next_point_code": { // 选择下一个点位代码
                    bsAgvReceiptConfirmService.checkNextSiteLpn(params);
                    DataRow bofParams = DataRowImpl.create();
                    bofParams.setString("org_code", params.getString("org_code"));
                    bofParams.setString("bof_point_code", params.getString("site_point_code"));
                    bofParams.setString("site_point_code", params.getString("next_site_point_code"));
                    // 判断开始点位和结束点位是否处于同一层
                    if (bsAgvTransportService.checkPointIsSameFloor(bofParams)) {
                        // Continues the task only after checkNextSiteLpn has passed above.
                        bsAgvReceiptConfirmService.continueRcsTask(params);
                        this.getPdaHtmlVoByStepEnd(params, result);
                    } else {  // 开始点位和结束点位不是同一层, 需要选择电梯编码.
                        // 判断当前表格行是否存在电梯编码
                        if (params.existsAndNotEmpty("lift_code")) {
                            // 校验电梯编码有效
                            bsAgvReceiptConfirmService.checkLiftCode(params);
                            // 保存电梯编码
                            bsAgvReceiptConfirmService.saveLiftCode(params);
                            // 继续任务
                            bsAgvReceiptConfirmService.continueRcsTask(params);
                            this.getPdaHtmlVoByStepEnd(params, result);
                        } else {
                            // 不存在电梯编码, 需要选择电梯编码.
                            this.getPdaHtmlVoByStepSelectLiftCode(params, result);
                        }
                    }
                    break;
                }
                case "select_lift_code": { // 选择电梯代码
                    // An empty lift_code builds no screen, so result is returned as it came in.
                    if (params.existsAndNotEmpty("lift_code")) {
                        // 校验电梯编码有效
                        bsAgvReceiptConfirmService.checkLiftCode(params);
                        // 保存电梯编码
                        bsAgvReceiptConfirmService.saveLiftCode(params);
                        // 继续任务
                        bsAgvReceiptConfirmService.continueRcsTask(params);
                        this.getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                }
            }
        } catch (ClientConfirmException e) {
            // The confirmation response is built from the exception, the request and the result
            // row.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * 获取配置Vo, 初始化选择仓库代码
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 获取仓库代码
        final Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // With exactly one org the selection screen is skipped. Zero or several orgs fall through
        // to a selector that defaults to the user's default org.
        if (orgCodes.size() == 1) {
            // 设置跳过仓库选择
            params.setString("select_org_skip_to_next", "y");
            // 存在一个, 默认值为一个
            final String orgCode = CoreUtils.getAnyOne(orgCodes);
            // 设置默认仓库代码
            params.setString("org_code", orgCode);
            // 校验仓库代码有效
            checkHelper.checkData("ims_org", params, 3L);
            // 设置当前步骤及下一步骤
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_main_lpn");
            return;
        }
        // Single required selector over ims_org; its value arrives as org_code in the next
        // request.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))  // 货主
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"));
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_org_code";
        final String nextStep = "scan_main_lpn";
        // The first argument is the step shown as previous; the select-org screen points back to
        // itself because nothing comes before it.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Registers the hidden button set first; addShowButtonComponent then reveals only
        // nextButton by name.
        setInitButton(vo, params);  // 设置按钮
        vo.addShowButtonComponent("nextButton");   // 下一步按钮
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置按钮组件
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        // Defines all four buttons (select org, previous, next, transport) as hidden on the first
        // screen actually displayed. Later screens reveal them by name.
        final String step = vo.getStepModel().getCurrentStep();
        // Added to the org-selection screen, which is the first screen shown when several orgs
        // exist.
        if ("select_org_code".equals(step)) {
            vo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))  // 选择仓库
                            .setName("selectOrgButton")
                            .setHide("y")
                            .setTrigger("click")
                            .setAfterToolBtnFn("skipToStep")
                            .setSkipToStep("select_org_code"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))  // 上一步
                            .setName("lastButton")
                            .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))  // 下一步
                            .setName("nextButton")
                            .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("bs.msg.0631"))  // 提交移位
                            .setName("transport")
                            .setHide("y")
                            .setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep")
                            .setSkipToStep("select_next_point_code"));
        }
        // When org selection was skipped, the main-pallet scan is the first screen shown, so the
        // same button set must be defined here instead.
        if("scan_main_lpn".equals(step)){
            if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                vo.addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectorg"))  // 选择仓库
                                .setName("selectOrgButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_org_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))  // 上一步
                                .setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))  // 下一步
                                .setName("nextButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("bs.msg.0631"))  // 提交移位
                                .setName("transport")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("select_next_point_code"));
            } else {
                // Without the skip, the buttons were already defined on the org screen, so this
                // step only reveals the select-org button.
                vo.addShowButtonComponent("selectOrgButton");
            }
        }
    }

    /**
     * 生成Vo, 操作完成, 提示成功并返回扫描主托盘ID
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // After a successful receipt the form asks for the next main pallet, so the operator loops
        // back to scan_main_lpn without leaving the screen.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.main_lpn")))  // 请扫描
                        .setName("main_lpn")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        final InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                // 货主
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        final InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build();
        // 获取上次操作信息
        getHistory(params, historyInfoComponent);
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_main_lpn";
        final String nextStep = "scan_site_lpn";
        // The previous step is whatever step this request carried, for example scan_site_lpn or
        // select_lift_code.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(historyInfoComponent);
        // Success tip that closes after a close time of 2000, jumps to scan_main_lpn and clears
        // the main_lpn box for the next scan.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("main_lpn")
                .setCloseTime(2000));
        vo.addShowButtonComponent("selectOrgButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 生成Vo, 提示扫描主托盘ID
     */
    private void getPdaHtmlVoByStepScanMainLpn(DataRow params, DataRow result) {
        // Main-pallet scan form; pressing enter submits to the next step.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.main_lpn")))  // 请扫描
                        .setName("main_lpn")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");   // 货主
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_main_lpn";
        final String nextStep = "scan_site_lpn";
        // With org selection skipped there is no org screen to return to, so the fourth step
        // argument names this screen instead of select_org_code.
        if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
            vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, currentStep);
        } else {
            vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
        }
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("selectOrgButton");
        final Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // Only in the single-org case can this be the first displayed screen, so the buttons are
        // defined here only then; with several orgs the org screen has already defined them.
        if (orgCodes.size() == 1) {
            setInitButton(vo, params);
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 生成Vo, 提示扫描点位代码 <br />
     * 提示该主托盘存在多个托盘, 需要扫描出托盘对应的点位代码.
     */
    private void getPdaHtmlVoByStepSelectSitePointCode(DataRow params, DataRow result) {
        // The input is named scan_site_point_code, the key the point-code check reads on the next
        // request.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("site_point_code")))  // 请扫描
                        .setName("scan_site_point_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent infoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // Task and main pallet are shown so the operator knows which pallet the point code is for.
        infoComponent.addInfo(messageHelper.getColumn("rcs_task_code"), params.getString("rcs_task_code"), "rcs_task_code");
        infoComponent.addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"), "main_lpn");
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_site_point_code";
        final String nextStep = "select_next_point_code";
        // Both this screen and the area screen point back to scan_main_lpn and lead on to
        // select_next_point_code.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "scan_main_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        vo.addShowButtonComponent("selectOrgButton", "lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 生成Vo, 提示扫描区域代码 <br />
     * 提示该主托盘存在多个托盘, 需要扫描出托盘对应的区域代码.
     */
    private void getPdaHtmlVoByStepSelectSiteAreaCode(DataRow params, DataRow result) {
        // Same layout as the point-code screen, but the input is scan_site_area_code for
        // non-point-to-point transport.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.site_area_code")))  // 请扫描
                        .setName("scan_site_area_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent infoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        infoComponent.addInfo(messageHelper.getColumn("rcs_task_code"), params.getString("rcs_task_code"), "rcs_task_code");
        infoComponent.addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"), "main_lpn");
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_site_area_code";
        final String nextStep = "select_next_point_code";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "scan_main_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        vo.addShowButtonComponent("selectOrgButton", "lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 生成Vo, 提示扫描站点托盘信息.
     */
    private void getPdaHtmlVoByScanSiteLpn(DataRow params, DataRow result) {
        // Site-pallet scan form, reused after each confirmed pallet while others remain
        // outstanding.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.site_lpn")))  // 请扫描
                        .setName("scan_site_lpn")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        final InfoComponent infoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("rcs_task_code"), params.getString("rcs_task_code"), "rcs_task_code")
                .addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"), "main_lpn");
        // 判断当前行是否存在站点代码信息
        if (params.existsAndNotEmpty("site_point_code")) {
            infoComponent.addInfo(messageHelper.get("bs.msg.2016"), params.getString("site_point_code"), "site_point_code");
        }
        // 判断当前托盘是否存在已确认
        if (params.existsAndNotEmpty("already_receive_lpn_list")) {
            List<String> alreadyReceiveLpnList = params.getObject("already_receive_lpn_list", List.class);
            infoComponent.addInfo(messageHelper.get("bs.msg.2017"), String.join("、", alreadyReceiveLpnList), "already_receive_lpn_list");  // 已确认的托盘
        }
        // 判断当前托盘是否存在未确认
        if (params.existsAndNotEmpty("to_receive_lpn_list")) {
            List<String> toReceiveLpnList = params.getObject("to_receive_lpn_list", List.class);
            infoComponent.addInfo(messageHelper.get("bs.msg.2018"), String.join("、", toReceiveLpnList), "to_receive_lpn_list");  // 需要确认的托盘
        }
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_site_lpn";
        final String nextStep = "select_next_point_code";
        // The previous step is always scan_main_lpn here, including when this screen repeats after
        // a pallet scan.
        vo.addStep("scan_main_lpn", currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        vo.addShowButtonComponent("selectOrgButton", "lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 生成vo, 提示是否存在下一个点位, 如果不存在则直接返回.
    private void getPdaHtmlVoByStepNextSiteLpn(DataRow params, DataRow result) {
        // With no next point the receipt is finished and the success screen is shown instead.
        if (!bsAgvReceiptConfirmService.existsNexSitePoint(params)) {
            this.getPdaHtmlVoByStepEnd(params, result);
            return;
        }
        // The selector lists next points from bs_agv_rcs_task_dt. Hidden span fields preset with
        // org_code and rcs_task_code keep those values in the form.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("bs.msg.2015")))  // 请选择下一个站点代码
                        .setName("next_site_point_code")
                        .setSelectorCode("bs_agv_rcs_task_dt"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")) // 货主编码
                        .setName("org_code")
                        .setDefaultValue(params.getString("org_code"))
                        .setHide("y"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.rcs_task_code"))  // RCS任务号
                        .setName("rcs_task_code")
                        .setDefaultValue(params.getString("rcs_task_code"))
                        .setHide("y"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));   // 货主
        // Each context line is added only when its value is present, so the panel grows with what
        // the flow has collected.
        if (params.existsAndNotEmpty("rcs_task_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("rcs_task_code"), params.getString("rcs_task_code"));
        }
        if (params.existsAndNotEmpty("main_lpn")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"));
        }
        if (params.existsAndNotEmpty("site_point_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), params.getString("site_point_code"));
        }
        if (params.existsAndNotEmpty("site_area_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("site_area_code"), params.getString("site_area_code"));
        }
        if (params.existsAndNotEmpty("already_receive_lpn_list")) {
            List<String> alreadyReceiveLpnList = params.getObject("already_receive_lpn_list", List.class);
            scanInfoComponent.addInfo(messageHelper.get("bs.msg.2017"), String.join("、", alreadyReceiveLpnList), "already_receive_lpn_list");  // 已确认的托盘
        }
        // 判断当前托盘是否存在未确认
        if (params.existsAndNotEmpty("to_receive_lpn_list")) {
            List<String> toReceiveLpnList = params.getObject("to_receive_lpn_list", List.class);
            scanInfoComponent.addInfo(messageHelper.get("bs.msg.2018"), String.join("、", toReceiveLpnList), "to_receive_lpn_list");  // 需要确认的托盘
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_next_point_code";
        final String nextStep = "scan_main_lpn";
        // The previous step is normally the step of this request. If the request already named
        // select_next_point_code as its next step, for example after scan_site_lpn or
        // select_site_point_code, the previous step becomes scan_main_lpn instead.
        String lastStep = PdaUtils.getCurrentStep(params);
        if ("select_next_point_code".equals(PdaUtils.getNextStep(params))) {
            lastStep = nextStep;
        }
        vo.addStep(lastStep, currentStep, nextStep, "scan_main_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Reveals the transport button, which submits the chosen next point directly to
        // select_next_point_code.
        vo.addShowButtonComponent("selectOrgButton", "lastButton", "transport");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 选择电梯编码步骤
    private void getPdaHtmlVoByStepSelectLiftCode(DataRow params, DataRow result) {
        // Required lift selector over bs_agv_lift with an empty default. A hidden org_code span
        // keeps the org in the form, and select_lift_code rejects nothing but acts only when
        // lift_code is sent.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("lift_code")))  // 请选择电梯编码
                        .setName("lift_code")
                        .setDefaultValue("")
                        .setSelectorCode("bs_agv_lift")
                        .setRequire("y")
                        .setValueType("s"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")) // 货主编码
                        .setName("org_code")
                        .setDefaultValue(params.getString("org_code"))
                        .setHide("y"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // 判断是否存在下一个点位
        if (params.existsAndNotEmpty("next_site_point_code")) {
            scanInfoComponent.addInfo(messageHelper.get("bs.msg.2015"), params.getString("next_site_point_code"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_lift_code";
        final String nextStep = "scan_main_lpn";  // 下一步是扫描下一个托盘
        final String lastStep = "select_next_point_code";
        // Going back returns to the next-point choice; continuing after a lift leads to scanning
        // the next main pallet.
        vo.addStep(lastStep, currentStep, nextStep, "scan_main_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("selectOrgButton", "lastButton", "transport");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the "last operation" panel from whatever keys the finished request left in params.
     * The org is always shown and every other line is optional.
     */
    private void getHistory(DataRow params, InfoComponent historyInfoComponent) {
        historyInfoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))  // 上次操作信息
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));   // 货主
        if (params.existsAndNotEmpty("rcs_task_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("rcs_task_code"), params.getString("rcs_task_code"));
        }
        if (params.existsAndNotEmpty("main_lpn")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("main_lpn"), params.getString("main_lpn"));
        }
        // 判断当前托盘是否存在已确认
        if (params.existsAndNotEmpty("already_receive_lpn_list")) {
            List<String> alreadyReceiveLpnList = params.getObject("already_receive_lpn_list", List.class);
            alreadyReceiveLpnList.forEach((lpn) -> {
                historyInfoComponent.addInfo(messageHelper.getColumn("site_lpn"), lpn, lpn);
            });
        } else if(params.existsAndNotEmpty("site_lpn") && params.existsAndNotEmpty("main_lpn")  && !params.getString("site_lpn").equals(params.getString("main_lpn"))){
            historyInfoComponent.addInfo(messageHelper.getColumn("site_lpn"), params.getString("site_lpn"), params.getString("site_lpn"));
        }
        // 判断运送模式
        if (params.getInt("transport_mode") == 1) {  // 点到点模式
            if (params.existsAndNotEmpty("site_point_code")) {
                historyInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), params.getString("site_point_code"));
            }
        } else {  // 其他模式
            if (params.existsAndNotEmpty("site_point_code")) {
                historyInfoComponent.addInfo(messageHelper.getColumn("site_point_code"), params.getString("site_point_code"));
            }
            if (params.existsAndNotEmpty("site_area_code")) {
                historyInfoComponent.addInfo(messageHelper.getColumn("site_area_code"), params.getString("site_area_code"));
            }
        }
        // Next point and lift appear only when the move crossed into the next-point or lift steps.
        if (params.existsAndNotEmpty("next_site_point_code")) {
            historyInfoComponent.addInfo(messageHelper.get("bs.msg.2015"), params.getString("next_site_point_code"));
        }
        if (params.existsAndNotEmpty("lift_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("lift_code"), params.getString("lift_code"));
        }
    }
}
