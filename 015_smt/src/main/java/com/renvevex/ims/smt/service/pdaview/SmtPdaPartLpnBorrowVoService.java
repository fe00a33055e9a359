/*
 * Runs a step-by-step handheld screen flow that takes part of an lpn for a chosen position, checks
 * each entry and saves the result. partLpnBorrow reads the current step from params, has
 * smtPartLpnBorrowService check the input, and builds the next screen into result through
 * PdaUtils.convertToStepVueJsonObj. The usual path is start, select_pos_code_t, scan_lpn and
 * input_qty, then optional repeated scan_sn steps, then scan_new_lpn or a direct save, and finally
 * back to scan_lpn for the next lpn. The params row is the shared state: service results are
 * merged into it and later screen builders read those values back. The split_mode value decides
 * three things: whether a new lpn is scanned or generated, whether a print template is checked,
 * and which labels are printed.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.smt.othermanage.SmtPartLpnBorrowService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NotifyComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Apart from the injected services and the constant button names it keeps no fields, so every
 * request works only on the params and result rows it is given.
 */
public class SmtPdaPartLpnBorrowVoService extends BaseService {

    /**
     * Does the checking, lookups and saving for every step; this class only picks the order of
     * calls and builds the screens.
     */
    @Autowired
    private SmtPartLpnBorrowService smtPartLpnBorrowService;

    /**
     * Used only in createScanInfoComponent, to turn the numeric lpn_mp_stat code into its display
     * name.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Registered in allButton as the one button visible from the start; the other buttons start
     * hidden and are shown per screen by name.
     */
    private final static String BUTTON_NEXT = "nextButton";

    /**
     * Starts hidden in allButton; the qty, SN and new-lpn screens show it so the operator can go
     * back to the step recorded as lastStep.
     */
    private final static String BUTTON_LAST = "lastButton";

    // 【重选扫描位置条码】
    private final static String BUTTON_SELECT_POS_CODE_T = "button_select_pos_code_t";

    // 【重扫新批次】
    private final static String BUTTON_SCAN_NEW_LPN = "button_scan_new_lpn";

    /**
     * @param params 参数
     * @return 页面显示配置
     */
    public DataRow partLpnBorrow(Params params, DataRow result) {
        // The step name sent by the client names the screen that was just submitted, not the
        // screen to show next; the switch uses it to pick which checks run and which screen is
        // built.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // SN screens send step names such as scan_sn or scan_sn2, which match no case and so
            // fall through to default.
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // Sent when the start form is submitted, because the start screen declares
                // select_pos_code_t as its current step.
                case "select_pos_code_t":
                    // 获取选择位置后需要显示的信息
                    DataRow displayRow = smtPartLpnBorrowService.getInfoAfterSelectPosCodeT(params);
                    // Merging the lookup result into params lets createScanInfoComponent and the
                    // lpn form read those values as if the client had sent them.
                    params.addAll(displayRow);
                    createInputLpnHtmlAfterSelectPosCodeT(params, result);
                    break;
                case "scan_lpn":
                    // 校验批次
                    smtPartLpnBorrowService.scanLpnTovalidate(params);
                    // The quantity check runs once here with zero, before any quantity is known,
                    // and again in input_qty with the entered qty.
                    smtPartLpnBorrowService.invokeMesCheckJLQty(params, BigDecimal.ZERO);
                    // 校验对应的子批是否已经有数据，有数据需要提示
                    List<DataRow> subLpnRowList = smtPartLpnBorrowService.checkIfMesMoLpnMixHasData(params);
                    // A non-empty list only adds a notice dialog to the qty screen; it does not
                    // stop the flow.
                    createInputQtyHtmlAfterInputLpn(subLpnRowList, params, result);
                    break;
                case "input_qty":
                    // 校验用料数量
                    smtPartLpnBorrowService.inputQtyToValidate(params);
                    // Runs only after inputQtyToValidate has passed, so the service's own qty
                    // checks come before this quantity check.
                    smtPartLpnBorrowService.invokeMesCheckJLQty(params, params.getNumeric("qty"));
                    // 判断是否需要扫SN
                    boolean needScanSn = smtPartLpnBorrowService.validateBsMnSnTreeHasLpn(params);
                    // When SNs are needed, the SN screens come next and the split-mode choice is
                    // made later, in the default branch, once SN scanning ends.
                    if (needScanSn) {
                        createInputSnAfterInputQty(params, result);
                    } else {
                        // 根据拆分模式判断是否需要扫描新批次
                        if (isNeedToScanNewLpnWithSplitMode(params)) {
                            createInputNewLpnHtmlAfterInputQty(params, result);
                        } else {
                            // save must run before the success screen is built, because that
                            // screen and its print data read new_lpn and print_temp_code, which
                            // save puts into params.
                            save(params);
                            createSaveInfoHtmlAfterInputNewLpn(params, result);
                        }
                    }
                    break;
                // Sent by the new-lpn screens; the scanned new lpn is checked before the same save
                // and success screen used by the other paths.
                case "scan_new_lpn":
                    // 校验新批次
                    smtPartLpnBorrowService.scanNewLpnToValidate(params);
                    save(params);
                    createSaveInfoHtmlAfterInputNewLpn(params, result);
                    break;
                // Handles every SN screen and any other unlisted step. A next step of scan_new_lpn
                // ends SN scanning; any other next step is treated as one more SN scan.
                default:
                    // 输入新批次前可以输入、扫描SN。也可以返回
                    String nextStep = PdaUtils.getNextStep(params);
                    // The scan-new-lpn button on the SN screens carries scan_new_lpn as its target
                    // step, and that is how this branch is told apart from an ordinary SN entry.
                    if (StringUtils.equals(nextStep, "scan_new_lpn")) {
                        // 判断是否当前还有SN没有扫
                        smtPartLpnBorrowService.validateHasScanSn(params);
                        // 根据拆分模式判断是否需要扫描新批次
                        if (isNeedToScanNewLpnWithSplitMode(params)) {
                            createInputNewLpnHtmlAfterInputSn(params, result);
                        } else {
                            save(params);
                            createSaveInfoHtmlAfterInputNewLpn(params, result);
                        }
                    } else {
                        // 输入SN
                        smtPartLpnBorrowService.scanSnToValidate(params);
                        // After each accepted SN the SN screen is rebuilt with a new step name and
                        // the list of SNs scanned so far.
                        createAppendSnInfoHtmlAfterInputSn(params, result);
                    }
                    break;
            }
            // result has been filled in place by whichever builder ran; it is returned even when
            // the step matched no case and nothing was added.
            return result;
        } catch (ClientConfirmException e) {
            // Only a ClientConfirmException is turned into a confirm reply on the same result; any
            // other exception leaves this method.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 1、获取分批的相关信息
     */
    public DataRow getBsLocalPrm(DataRow params) {
        // org_code must be present before the split settings are read; the same lookup also sets
        // the default and read-only state of the split_mode field on the start screen.
        checkHelper.checkParams(params, new String[]{"org_code"}, 5L);
        return smtPartLpnBorrowService.getSplitModelInfo(params);
    }

    /**
     * 2、保存分批的相关信息
     */
    public void insertOrUpdateBsLocalPrm(DataRow params) {
        // Both org_code and split_mode are required here, so an org setting cannot be saved
        // without a mode.
        checkHelper.checkParams(params, new String[]{"org_code", "split_mode"}, 5L);
        smtPartLpnBorrowService.insertOrUpdateBsLocalPrm(params);
    }

    /**
     * 获取最后的保存数据，先要判断发料类型，需要分批判断一些其他信息，才能调保存的方法
     */
    private void save(DataRow params) {
        // 判断是分家还是借用，如果是1、2，需要生成一个新的批次返回回去
        if (params.existsAndNotEmpty("split_mode")) {
            // Mode 1 or 2 gets a generated lpn; mode 1, 2 or 4 gets a checked print template; mode
            // 3 gets neither. With no split_mode the row goes straight to the service save.
            int splitMode = params.getInt("split_mode");
            boolean needCreateNewLpn = splitMode == 1 || splitMode == 2;
            if (needCreateNewLpn) {
                String newLpn = smtPartLpnBorrowService.createNewLpnWithBsp013(params);
                // Storing the new lpn in params lets the success screen show it and getPrintData
                // put it on the label.
                params.setObject("new_lpn", newLpn);
            }
            // 1、2和4需要校验打印模板
            boolean needValidatePrintTemp = splitMode == 1 || splitMode == 2 || splitMode == 4;
            if (needValidatePrintTemp) {
                // This value becomes label_temp_code in the print data; getPrintData asks for
                // printing only in modes 1, 2 and 4, the same modes that reach this line.
                String tempCode = smtPartLpnBorrowService.validateAndGetPrintTemp(params);
                params.setString("print_temp_code", tempCode);
            }
        }
        // Runs for every mode, and with no split_mode at all, after params has been enriched.
        smtPartLpnBorrowService.save(params);
    }

    /**
     * 返回是否需要输入新批次
     */
    private boolean isNeedToScanNewLpnWithSplitMode(DataRow params) {
        // Starts as true, so an empty split_mode, or mode 3 or 4, leads to the new-lpn scan
        // screen. Example: split_mode 2 sets it to false, and save generates the lpn instead.
        boolean needToScanNewLpn = true;
        if (params.existsAndNotEmpty("split_mode")) {
            int splitMode = params.getInt("split_mode");
            boolean tmpB = splitMode == 1 || splitMode == 2;
            if (tmpB) {
                needToScanNewLpn = false;
            }
        }
        return needToScanNewLpn;
    }

    /**
     * Builds the first screen, where the operator picks the org, pl, mo, device, sub and position
     * fields and the split mode. It then wires the step names so that submitting this form reaches
     * the select_pos_code_t case.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 所属组织
        SelectorBoxComponent selectorOrgCode = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org")
                .setRequire("y")
                .setValueType("s");
        // 拉料单号
        SelectorBoxComponent selectorPlCodeT = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("pl_code_t"))
                .setName("pl_code_t")
                .setSelectorCode("bs_pl")
                .setRequire("y")
                .setValueType("s");
        // 制令
        SelectorBoxComponent selectorMoCodeT = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("mo_code_t"))
                .setName("mo_code_t")
                .setSelectorCode("bs_mo")
                .setRequire("y")
                .setValueType("s");

        // 设备编码
        SelectorBoxComponent selectorDevCodeT = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("dev_code_t"))
                .setName("dev_code_t")
                .setSelectorCode("whole_lpn_borrow_dev_code_t")
                .setRequire("y")
                .setValueType("s");
        // 产线编码
        CheckBoxComponent comBoxSubCodeT = new ComboxComponentHandler().build()
                .setLabel(columnNameWith("sub_code_t"))
                .setName("sub_code_t")
                .setBaseData("combox", messageHelper.get("column.sub_code_t"), "sub_code_t")
                .setRequire("y")
                .setValueType("s");
        // 位置编码
        CheckBoxComponent comBoxPosCodeT = new ComboxComponentHandler().build()
                .setLabel(columnNameWith("pos_code_t"))
                .setName("pos_code_t")
                .setBaseData("combox", messageHelper.get("column.pos_code_t"), "pos_code_t")
                .setRequire("y")
                .setValueType("s");
        //生成新条码操作栏下拉
        CheckBoxComponent lpnSplitMode = new ComboxComponentHandler().build()
                .setLabel(messageHelper.get("mes.msg.1879"))
                .setName("split_mode")
                .addParams(1, messageHelper.get("mes.msg.1880"), "y")
                .addParams(2, messageHelper.get("mes.msg.1881"), "y")
                .addParams(3, messageHelper.get("mes.msg.1882"), "y")
                .addParams(4, messageHelper.get("mes.msg.1883"), "y")
                .setValueType("n");
        // The split-mode lookup gets only org_code. It uses the org already in params, or else the
        // user's default org, which is the same default the org selector shows.
        DataRow p = DataRowImpl.create();
        if (params.existsAndNotEmpty("org_code")) {
            p.addAll(params, new String[]{"org_code"});
        } else {
            String defOrgCode = authorityHelper.getDefOrgCode("select");
            p.setObject("org_code", defOrgCode);
        }
        DataRow splitModelInfoRow = smtPartLpnBorrowService.getSplitModelInfo(p);
        // The org's stored mode becomes the preselected option, and is_read_only can lock the
        // field so the operator cannot change it.
        int splitModel = splitModelInfoRow.getInt("split_mode");
        String isReadOnly = splitModelInfoRow.getString("is_read_only");
        lpnSplitMode.setDefaultValue(splitModel);
        lpnSplitMode.setReadonly(isReadOnly);
        FormComponent form = new FormComponentHandler().build();
        form.setLabel("").setName("selectInfoForm");
        // 添加相关组件
        form.addComponent(selectorOrgCode)
                .addComponent(selectorPlCodeT)
                .addComponent(selectorMoCodeT)
                .addComponent(selectorDevCodeT)
                .addComponent(comBoxSubCodeT)
                .addComponent(comBoxPosCodeT)
                .addComponent(lpnSplitMode)
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("smt.msg.0245"))
                        .setName("lpn_qrcode_find_pos_code_t")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y"));
        // 生成PDA界面
        PdaHtmlVo vo = new PdaHtmlVo();
        // Current and next step differ only on this screen: submitting reports select_pos_code_t
        // to partLpnBorrow, and the lpn screen comes next.
        String currentStep = "select_pos_code_t";
        String nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(form);
        // 添加【上一步】、【下一步】、【重选扫描位置条码】、【重扫新批次】按钮
        allButton(vo);
        // Writes the finished screen into result; every screen builder ends with this call.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the lpn scan screen shown after the position is chosen, together with the read-only
     * summary from createScanInfoComponent.
     */
    private void createInputLpnHtmlAfterSelectPosCodeT(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        // The scan form submits on enter through submitNextStep, so a scanner that ends with enter
        // moves on to the scan_lpn case.
        formComponent.setLabel("")
                .setName("lpnForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // 显示不可以变更，且默认输入
        InfoComponent infoComponent = createScanInfoComponent(params);
        // The same builder and step wiring are reused after a successful save, when the flow
        // returns to this scan screen.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        // select_pos_code_t<--->scan_lpn
        String lastStep = "select_pos_code_t";
        String currentStep = "scan_lpn";
        String nextStep = "scan_lpn";
        String returnStep = "select_pos_code_t";
        // Going back from here leads to select_pos_code_t, and the current step scan_lpn sends the
        // submitted value to the scan_lpn case.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        // 添加【重选扫描位置条码】按钮
        pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_SELECT_POS_CODE_T});
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Builds the quantity screen that follows a valid lpn. It adds a notice dialog only when the
     * service found rows for related sub lpns.
     */
    private void createInputQtyHtmlAfterInputLpn(List<DataRow> subLpnRowList, DataRow params, DataRow result) {
        // 还可用数量
        BigDecimal remainQty = params.getNumeric("remain_qty");
        // 输入的数量
        InputComponent qtyComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.get("smt.msg.0700"))
                .setName("qty")
                .setFocus("y")
                .setRequire("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        FormComponent qtyFormComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("inputQtyForm")
                .setScanForm("y")
                .addComponent(qtyComponent);
        // 显示扫描的条码、需求数等信息
        InfoComponent infoComponent = createScanInfoComponent(params);
        // 提示，子批已经有数据
        DialogComponent notifyDialog = null;
        // Example: rows with lpn A1 and A2 give the text "A1,A2", which is put into the
        // smt.msg.0230 message after the scanned lpn from params.
        if (!CollectionUtils.isEmpty(subLpnRowList)) {
            notifyDialog = new NotifyComponentHandler().build();
            String tmp = subLpnRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.joining(","));
            String msg = messageHelper.getAsFormat("smt.msg.0230", params.getString("lpn"), tmp);
            notifyDialog.setMessage(msg);
        }
        String lastStep = "scan_lpn";
        String currentStep = "input_qty";
        String nextStep = "input_qty";
        String returnStep = "select_pos_code_t";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // The back target is scan_lpn, so the back button on this screen returns to the lpn scan.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_SELECT_POS_CODE_T, BUTTON_LAST});
        pdaHtmlVo.setFormComponent(qtyFormComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        // The dialog is set only when there was something to report; otherwise the screen has no
        // dialog.
        if (null != notifyDialog) {
            pdaHtmlVo.setDialogComponent(notifyDialog);
        }
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Builds the first SN screen after the qty is accepted. Its step name scan_sn matches no case,
     * so its submits go to the default branch.
     */
    private void createInputSnAfterInputQty(DataRow params, DataRow result) {
        // 输入sn
        FormComponent snFormComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("snForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("mes.msg.0726"))
                        .setName("sn_qrcode")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // 显示扫描的条码、需求数等信息
        InfoComponent infoComponent = createScanInfoComponent(params);
        String lastStep = "input_qty";
        String currentStep = "scan_sn";
        String nextStep = "scan_sn";
        String returnStep = "select_pos_code_t";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // Back returns to input_qty, so the operator can correct the quantity before scanning any
        // SN.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        pdaHtmlVo.setFormComponent(snFormComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        // 添加 【重扫】，【重扫新批次】，【重扫扫描位置条码】
        pdaHtmlVo.addShowButtonComponent(new String[]{
                BUTTON_LAST,
                BUTTON_SELECT_POS_CODE_T,
                BUTTON_SCAN_NEW_LPN
        });
        // The shown buttons include scan-new-lpn, which is how the operator leaves SN scanning and
        // gets to the default branch's scan_new_lpn check.
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Builds the new-lpn scan screen for the path without SN scanning. The SN panel is added only
     * if params already holds lpn_whole_tree_table.
     */
    private void createInputNewLpnHtmlAfterInputQty(DataRow params, DataRow result) {
        // 输入新批次
        FormComponent snFormComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("newLpnForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.newlpnqrcode")))
                        .setName("new_lpn_qrcode")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // 显示扫描的条码、需求数等信息
        InfoComponent infoComponent = createScanInfoComponent(params);
        // 已经扫描的SN信息
        InfoComponent snInfoComponent = createSnInfoComponent(params);
        String lastStep = "input_qty";
        // The current step scan_new_lpn sends the scanned code to the scan_new_lpn case, which
        // checks it and saves.
        String currentStep = "scan_new_lpn";
        String nextStep = "scan_new_lpn";
        String returnStep = "select_pos_code_t";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        pdaHtmlVo.setFormComponent(snFormComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        // createSnInfoComponent returns null when there is no lpn_whole_tree_table, so the check
        // keeps a null panel off the screen.
        if (null != snInfoComponent) {
            pdaHtmlVo.addInfoComponent(snInfoComponent);
        }
        // 添加 【重扫批次】，【重扫扫描位置条码】
        pdaHtmlVo.addShowButtonComponent(new String[]{
                BUTTON_SELECT_POS_CODE_T,
                BUTTON_LAST
        });
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Same screen as createInputNewLpnHtmlAfterInputQty, except that back returns to scan_sn
     * instead of input_qty, because this path went through SN scanning.
     */
    private void createInputNewLpnHtmlAfterInputSn(DataRow params, DataRow result) {
        // 输入新批次
        FormComponent snFormComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("newLpnForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.newlpnqrcode")))
                        .setName("new_lpn_qrcode")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // 显示扫描的条码、需求数等信息
        InfoComponent scanInfoComponent = createScanInfoComponent(params);
        // 已经扫描的SN信息
        InfoComponent snInfoComponent = createSnInfoComponent(params);
        String lastStep = "scan_sn";
        String currentStep = "scan_new_lpn";
        String nextStep = "scan_new_lpn";
        String returnStep = "select_pos_code_t";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // The back target scan_sn leads to the SN screen; from there submits still go to the
        // default branch.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        pdaHtmlVo.setFormComponent(snFormComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        if (null != snInfoComponent) {
            pdaHtmlVo.addInfoComponent(snInfoComponent);
        }
        // 添加 【重扫批次】，【重扫扫描位置条码】
        pdaHtmlVo.addShowButtonComponent(new String[]{
                BUTTON_SELECT_POS_CODE_T,
                BUTTON_LAST
        });
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 【scan_sn】继续添加SN的页面显示
     * 1、需要显示已经扫描的SN,且需要计算当前是输入的SN的位置
     */
    private void createAppendSnInfoHtmlAfterInputSn(DataRow params, DataRow result) {
        // Rebuilds the SN screen after each accepted SN. The step name carries how many rows are
        // marked as scanned, so each repeat is a separate step.
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setLabel("")
                .setName("snForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("mes.msg.0726"))
                        .setName("sn_qrcode")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // 已经扫描的SN
        List<DataRow> hasScanSnRowList = new ArrayList<>();
        // Only rows whose has_scan is exactly "y" count; without lpn_whole_tree_table the count is
        // zero.
        if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
            hasScanSnRowList = lpnWholeTreeTable.stream().filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")).collect(Collectors.toList());
        }
        // 显示扫描的条码、需求数等信息
        InfoComponent infoComponent = createScanInfoComponent(params);
        // 已经扫描的SN信息
        InfoComponent snInfoComponent = createSnInfoComponent(params);
        // The previous step is the step just submitted, so back returns to the SN screen before
        // this one.
        String lastStep = PdaUtils.getCurrentStep(params);
        // Example: three rows marked "y" give scan_sn3. Any such name still matches no case and
        // goes to the default branch.
        String currentStep = "scan_sn" + hasScanSnRowList.size();
        String nextStep = "scan_sn" + hasScanSnRowList.size();
        String returnStep = "select_pos_code_t";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        if (null != snInfoComponent) {
            pdaHtmlVo.addInfoComponent(snInfoComponent);
        }
        // Unlike the other screens, this one passes select_pos_code_t as the fourth addStep
        // argument instead of repeating the previous step.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        // 添加 【重扫】，【重扫新批次】，【重扫扫描位置条码】
        pdaHtmlVo.addShowButtonComponent(new String[]{
                BUTTON_LAST,
                BUTTON_SELECT_POS_CODE_T,
                BUTTON_SCAN_NEW_LPN
        });
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 保存后，负责显示保存成功后的提醒信息
     */
    private void createSaveInfoHtmlAfterInputNewLpn(DataRow params, DataRow result) {
        // 保存行为基本一致，只是显示的数据有不同，还需要显示打印对话框
        String newLpn = params.getString("new_lpn");
        // The summary is built only from values in params after save, including new_lpn, which is
        // empty unless save generated it or the scanned value was stored under that key.
        InfoComponent infoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(columnNameWith("org_code"), params.getString("org_code"))
                .addInfo(columnNameWith("pl_code_t"), params.getString("pl_code_t"))
                .addInfo(columnNameWith("mo_code_t"), params.getString("mo_code_t"))
                .addInfo(columnNameWith("dev_code_t"), params.getString("dev_code_t"))
                .addInfo(columnNameWith("pos_code_t"), params.getString("pos_code_t"))
                // 扫描的批次
                .addInfo(columnNameWith("opart_code"), params.getString("lpn"));
        // The mode label is added only when split_mode was sent, so a flow with no mode shows no
        // split line.
        if (params.existsAndNotEmpty("split_mode")) {
            String splitModeName = getSplitModeName(params.getInt("split_mode"));
            infoComponent.addInfo(messageHelper.get("mes.msg.1879"), splitModeName, "split_mode");
        }
        infoComponent
                // 新批次编码
                .addInfo(columnNameWith("new_lpn"), params.getString("new_lpn"))
                // 实发数量
                .addInfo(messageHelper.get("smt.msg.0288"), params.getNumeric("qty"))
                .addInfo(columnNameWith("mtrl_code"), params.getString("mtrl_code"))
                .addInfo(columnNameWith("mtrl_name"), params.getString("mtrl_name"))
                .addInfo(columnNameWith("mtrl_desc"), params.getString("mtrl_desc"));

        // The success dialog closes after a close time of 2000 and then jumps to scan_lpn, so the
        // operator can scan the next lpn with the same position.
        DialogComponent successDialog = new DialogComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .setCloseTime(2000);
        // 判断是否需要打印
        Params printDataParam = getPrintData(params);
        String needToPrint = printDataParam.getString("need_to_print");
        if ("y".equals(needToPrint)) {
            printDataParam.setObject("check_type", 1024L);
            // print_temp_code was set by save for modes 1, 2 and 4, the same modes in which
            // getPrintData sets need_to_print to "y".
            printDataParam.setObject("label_temp_code", params.getObject("print_temp_code"));
            successDialog.setPrintData(printDataParam)
                    .setAfterDialogFn("pda_print");
        }
        String lastStep = "select_pos_code_t";
        String currentStep = "scan_lpn";
        String nextStep = "scan_lpn";
        String returnStep = "select_pos_code_t";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // The flow now stands at scan_lpn with select_pos_code_t as back target, the same wiring
        // as the first lpn scan screen.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        pdaHtmlVo.addInfoComponent(infoComponent);
        // 关闭后跳转到scan_lpn界面
        pdaHtmlVo.setDialogComponent(successDialog);
        // 添加【重选扫描位置编码】
        pdaHtmlVo.addShowButtonComponent(new String[]{
                BUTTON_SELECT_POS_CODE_T
        });
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Builds the read-only summary shared by the lpn, qty, SN and new-lpn screens. It calls the
     * service for the position's materials every time, and adds lpn, qty and mode lines only when
     * those values are present.
     */
    private InfoComponent createScanInfoComponent(DataRow params) {
        DataTable posCodeAllMtrlTable = smtPartLpnBorrowService.getPosCodeAllMtrls(params);
        InfoComponent infoComponent = new AppendInfosComponentHandler().build();
        infoComponent.setLabel("")
                .setName("scanInfo");
        infoComponent
                // 所属组织
                .addInfo(columnNameWith("org_code"), params.getString("org_code"), "org_code")
                // 拉料单号
                .addInfo(columnNameWith("pl_code_t"), params.getString("pl_code_t"), "pl_code_t")
                // 生产制令
                .addInfo(columnNameWith("mo_code_t"), params.getString("mo_code_t"), "mo_code_t")
                // 工单编码
                .addInfo(columnNameWith("prod_code"), params.getString("prod_code"), "prod_code")
                // 设备编码
                .addInfo(columnNameWith("dev_code_t"), params.getString("dev_code_t"), "dev_code_t")
                // 产线编码
                .addInfo(columnNameWith("sub_code_t"), params.getString("sub_code_t"), "sub_code_t")
                // 位置编码
                .addInfo(columnNameWith("pos_code_t"), params.getString("pos_code_t"), "pos_code_t");
        if (params.existsAndNotEmpty("split_mode")) {
            String splitModeName = getSplitModeName(params.getInt("split_mode"));
            infoComponent.addInfo(messageHelper.get("mes.msg.1879"), splitModeName, "split_mode");
        }
        // 声明齐料物料
        if (posCodeAllMtrlTable.isNotEmpty()) {
            // The set removes duplicate codes, and Collectors.toSet gives no fixed order. Example:
            // rows M1, M2, M1 show as "M1,M2" in either order.
            Set<String> mtrlCodeSet = posCodeAllMtrlTable.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
            StringBuilder mtrlCodeBuilder = new StringBuilder();
            mtrlCodeSet.forEach(x -> {
                if (mtrlCodeBuilder.length() > 0) {
                    mtrlCodeBuilder.append(",");
                }
                mtrlCodeBuilder.append(x);
            });

            infoComponent
                    .addInfo(messageHelper.get("smt.msg.0287"), mtrlCodeBuilder.toString(), "mtrl_code_t_list");
        }
        // When mn_inc is in params, the lpn details come from the service instead of from params.
        // If the lookup returns null, those lines are left out.
        if (params.existsAndNotEmpty("mn_inc")) {
            long mnInc = params.getLong("mn_inc");
            // 批次编码、缺料数
            DataRow bsMnLpnRow = smtPartLpnBorrowService.getBsMnLpnInfo(mnInc);
            if (null != bsMnLpnRow) {
                infoComponent
                        .addInfo(columnNameWith("lpn"), bsMnLpnRow.getString("lpn"), "lpn")
                        .addInfo(columnNameWith("remain_qty"), bsMnLpnRow.getNumeric("remain_qty"), "remain_qty")
                        .addInfo(columnNameWith("lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat")), "lpn_mp_stat")
                        .addInfo(columnNameWith("mtrl_code"), bsMnLpnRow.getString("mtrl_code"), "mtrl_code")
                        .addInfo(columnNameWith("mtrl_name"), bsMnLpnRow.getString("mtrl_name"), "mtrl_name");
            }
        }

        // qty shows only after the quantity step has sent it, so the lpn and qty screens do not
        // show it yet.
        if (params.existsAndNotEmpty("qty")) {
            // 实发数量
            infoComponent.addInfo(messageHelper.get("smt.msg.0288"), params.getNumeric("qty"), "qty");
        }

        return infoComponent;
    }

    /**
     * Returns null when params has no lpn_whole_tree_table; every caller checks for null before
     * adding the panel.
     */
    private InfoComponent createSnInfoComponent(DataRow params) {
        InfoComponent infoComponent = null;
        if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
            infoComponent = new AppendInfosComponentHandler().build();
            infoComponent.setLabel(messageHelper.get("mes.msg.0728"))
                    .setName("scanInfo_SN");
            // 已经扫描的SN
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
            // Uses the same "y" filter as the step counter in createAppendSnInfoHtmlAfterInputSn,
            // so the listed SNs match the number in the step name.
            List<DataRowImpl> hasScanSnRowList = lpnWholeTreeTable.stream().filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")).collect(Collectors.toList());
            int snIndex = 0;
            for (DataRowImpl row : hasScanSnRowList) {
                // Each SN is read from the row's lpn column and keyed by its position, "0", "1"
                // and so on, so repeated values still get separate entries.
                infoComponent.addInfo(columnNameWith("sn"), row.getString("lpn"), snIndex + "");
                snIndex++;
            }
        }
        return infoComponent;
    }

    /**
     * 处理打印部分
     */
    private Params getPrintData(DataRow params) {
        // Builds the print request from split_mode. With no mode, or mode 3, need_to_print stays
        // "n" and no lpn fields are set.
        Params printData = new Params();
        String needToPrint = "n";
        if (params.existsAndNotEmpty("split_mode")) {
            int splitMode = params.getInt("split_mode");
            // 新批次标签打印
            if (splitMode == 1 || splitMode == 2) {
                needToPrint = "y";
                String newLpnId = params.getString("new_lpn_id");
                String newLpn = params.getString("new_lpn");
                printData.setObject("new_lpn_id", newLpnId);
                printData.setObject("new_lpn", newLpn);
            }
            // 原批次标签打印
            if (splitMode == 2 || splitMode == 4) {
                // Modes 2 and 4 set need_to_print, but the old lpn fields are added only when
                // bs_lpn_stock_row has lpn_type 1. Example: mode 4 with lpn_type 2 still gives
                // "y", but no lpn values.
                needToPrint = "y";
                String oldLpnId = params.getString("lpn_id");
                String oldLpn = params.getString("lpn");
                // 物料标签 type = 1
                if (params.existsAndNotEmpty("bs_lpn_stock_row")) {
                    DataRow bsLpnStockRow = params.getObject("bs_lpn_stock_row", DataRow.class);
                    int lpnType = bsLpnStockRow.getInt("lpn_type");
                    if (1 == lpnType) {
                        printData.setObject("old_lpn_id", oldLpnId);
                        printData.setObject("old_lpn", oldLpn);
                    }
                }
            }
        }
        // need_to_print is always set, so the success screen can read it whatever the mode.
        printData.setObject("need_to_print", needToPrint);
        return printData;
    }

    /**
     * Registers the four buttons on the start screen: next is visible, and back, reselect position
     * and scan new lpn start hidden until a later screen shows them by name.
     */
    private void allButton(PdaHtmlVo vo) {
        ButtonComponent buttonLast = new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                .setName(BUTTON_LAST)
                .setHide("y");
        ButtonComponent buttonNext = new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName(BUTTON_NEXT)
                .setHide("n");
        // Jumps straight to select_pos_code_t, the start screen's step, so the operator can choose
        // another position without saving anything.
        ButtonComponent buttonSelectPoscodeT = new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("smt.msg.0237"))
                .setName(BUTTON_SELECT_POS_CODE_T)
                .setHide("y")
                .setTrigger("click")
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_pos_code_t");
        // 重扫新批次
        ButtonComponent buttonScanNewLpn = new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.newlpn"))
                .setName(BUTTON_SCAN_NEW_LPN)
                .setHide("y")
                .setTrigger("click")
                .setAfterToolBtnFn("submitNextStep")
                .setSkipToStep("scan_new_lpn");
        // The buttons are added in a fixed order: back, next, reselect position, then scan new
        // lpn.
        vo.addButtonComponent(buttonLast)
                .addButtonComponent(buttonNext)
                .addButtonComponent(buttonSelectPoscodeT)
                .addButtonComponent(buttonScanNewLpn);

    }

    /**
     * Turns a split_mode number into the same labels used for the start screen's options. Any
     * value other than 1 to 4 gives "-".
     */
    private String getSplitModeName(int splitMode) {
        String splitModeName = "-";
        if (splitMode == 1) {
            splitModeName = messageHelper.get("mes.msg.1880");
        }
        if (splitMode == 2) {
            splitModeName = messageHelper.get("mes.msg.1881");
        }
        if (splitMode == 3) {
            splitModeName = messageHelper.get("mes.msg.1882");
        }
        if (splitMode == 4) {
            splitModeName = messageHelper.get("mes.msg.1883");
        }
        return splitModeName;
    }

    /**
     * Gets a column's display label from messageHelper; used for every field label that has a
     * column name.
     */
    private String columnNameWith(String column) {
        return messageHelper.getColumn(column);
    }
}
