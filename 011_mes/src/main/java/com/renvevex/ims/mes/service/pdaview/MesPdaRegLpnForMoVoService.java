/*
 * Runs a PDA wizard that registers LPNs, product serial numbers or auxiliary materials against a
 * work order, one request per step. saveRegLpn reads the step the client just submitted and runs
 * that step's checks through MesRegLpnForMoService. It then saves, or builds the screen for the
 * next step into the result row. Every builder assembles a PdaHtmlVo from a step model, a form,
 * info panels, buttons and sometimes a success dialog, then passes it to
 * PdaUtils.convertToStepVueJsonObj. The class holds no per-request fields; everything a step needs
 * arrives in params. The collect type picked at select_collect_type decides the path: scan_lpn
 * alone, scan_lpn then repeated scan_sn, scan_lpn then input_mtrl_info, or input_mtrl_info
 * directly. RMA orders add a scan_rma_code step.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesRegLpnForMoService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DateComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The helpers messageHelper, grantHelper and authorityHelper used below are not declared in this
 * class and come from BaseService.
 */
public class MesPdaRegLpnForMoVoService extends BaseService {

    /**
     * Serves both as the name of the combo field on the collect-type form and as a column code
     * that addInfo treats specially, showing a readable label instead of the stored value.
     */
    private static final String COLLECT_TYPE = "collect_type";

    /**采集类型  条码序列号*/
    private static final String COLLECT_TYPE_SEQ_LPN = "collect_type_seq_lpn";

    /**采集类型  条码序列号+产品序列号*/
    private static final String COLLECT_TYPE_SEQ_LPN_AND_SN = "collect_type_seq_lpn_and_sn";

    /**采集类型  辅料*/
    private static final String COLLECT_TYPE_MTRL = "collect_type_mtrl";

    /**采集类型  包装码+辅料*/
    private static final String COLLECT_TYPE_PACK_LPN_AND_MTRL = "collect_type_pack_lpn_and_mtrl";


    /**
     * All validation, collect-type tests and the final save go through this service; this class
     * only decides which screen comes next.
     */
    @Autowired
    private MesRegLpnForMoService mesRegLpnForMoService;

    /**
     * Used only by addInfo, to format mf_date for display.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Delegates entirely to the shared service and adds nothing of its own.
     */
    public DataRow customCheckData(DataRow params) {
        return mesRegLpnForMoService.customCheckData(params);
    }

    /**
     * The case label is the step the user has just finished, and each branch writes the screen for
     * the following step into result. Later steps call checkBsMoData and checkMoRmaCode again
     * before their own checks, so the order and RMA data carried in params are validated on every
     * submission, not only when first entered.
     */
    public DataRow saveRegLpn(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // A step name not listed below reaches the default branch and result comes back
            // unchanged.
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_mo_code":
                    // Runs before the RMA test, so a failing order check stops the flow before any
                    // screen is built.
                    mesRegLpnForMoService.checkBsMoData(params);
                    // 工单类型 2 为RMA工单
                    if (2 == params.getInt("mo_type")) {
                        getPdaHtmlVoByScanRmaStep(params, result);
                        break;
                    }
                    getPdaHtmlVoBySelectCollectTypeStep(params, result);
                    break;
                case "scan_rma_code":
                    mesRegLpnForMoService.checkBsMoData(params);
                    mesRegLpnForMoService.checkMoRmaCode(params);
                    getPdaHtmlVoBySelectCollectTypeStep(params, result);
                    break;
                case "select_collect_type":
                    // The pure material collect type skips LPN scanning and goes straight to the
                    // material form.
                    if (mesRegLpnForMoService.collectTypeByMtrl(params)) {
                        getPdaHtmlVoByInputMtrlStep(params, result);
                        break;
                    }
                    getPdaHtmlVoByScanLpnStep(params, result);
                    break;
                case "scan_lpn":
                    mesRegLpnForMoService.checkBsMoData(params);
                    mesRegLpnForMoService.checkMoRmaCode(params);
                    // The order of the tests matters: pack code plus material goes to the material
                    // form, sequence LPN plus serial goes to serial scanning, and anything else
                    // (sequence LPN only) is saved at once and shows the end screen.
                    mesRegLpnForMoService.checkScanLpn(params);
                    if (mesRegLpnForMoService.collectTypeByPackAndMtrl(params)) {
                        getPdaHtmlVoByInputMtrlStep(params, result);
                        break;
                    }
                    if (mesRegLpnForMoService.collectTypeBySeqLpnSn(params)) {
                        getPdaHtmlVoByScanSnStep(params, result);
                        break;
                    }
                    mesRegLpnForMoService.saveRegData(params);
                    getPdaHtmlEndVoByLpn(params, result);
                    break;
                case "scan_sn":
                    mesRegLpnForMoService.checkBsMoData(params);
                    mesRegLpnForMoService.checkMoRmaCode(params);
                    mesRegLpnForMoService.checkScanLpn(params);
                    // A non-empty collect_sn_end ends the serial loop without checking a new
                    // serial and saves what has been collected so far.
                    if (params.existsAndNotEmpty("collect_sn_end")) {
                        mesRegLpnForMoService.saveRegData(params);
                    } else {
                        // sn_list is read only after checkScanProdSn has run on the newly scanned
                        // serial.
                        mesRegLpnForMoService.checkScanProdSn(params);
                        List<?> snList = params.getObject("sn_list", List.class);
                        // scan_sn is rebuilt as long as NumberUtils.lessEqual(qty, sn_list size)
                        // is false; once it holds, the data is saved and the serial end screen is
                        // shown.
                        if (!NumberUtils.lessEqual(params.getNumeric("qty"), snList.size())) {
                            getPdaHtmlVoByScanSnStep(params, result);
                            break;
                        }
                        mesRegLpnForMoService.saveRegData(params);
                    }
                    getPdaHtmlEndVoBySn(params, result);
                    break;
                case "input_mtrl_info":
                    mesRegLpnForMoService.checkBsMoData(params);
                    mesRegLpnForMoService.checkMoRmaCode(params);
                    // Only the pack code plus material flow scanned an LPN before reaching this
                    // step, so only that flow has an LPN to re-check here.
                    if (mesRegLpnForMoService.collectTypeByPackAndMtrl(params)) {
                        mesRegLpnForMoService.checkScanLpn(params);
                    }
                    mesRegLpnForMoService.checkMtrlFormData(params);
                    mesRegLpnForMoService.saveRegData(params);
                    getPdaHtmlEndVoByMtrl(params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // Only ClientConfirmException is turned into a confirm view built from params and
            // result; any other exception leaves the method.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds the order selection screen. getPdaStepModel sees "start" as the last step here, so it
     * skips the WMS assertion only on this first screen.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // This local is the step being rendered, not the submitted step that
        // PdaUtils.getCurrentStep returns; each builder below keeps the same distinction.
        final String currentStep = "select_mo_code";
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(getPdaStepModel(params, currentStep));
        vo.setFormComponent(getSelectMoFormComponent());
        setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 根据上一步为请选择单号，工单为RMA生成
     */
    private void getPdaHtmlVoByScanRmaStep(DataRow params, DataRow result) {
        final String currentStep = "scan_rma_code";
        PdaHtmlVo vo = new PdaHtmlVo();
        // The header panel repeats the chosen organisation, line, order and product so they stay
        // visible while the RMA code is scanned.
        InfoComponent infoComponent = getScanInfoComponent(params);
        vo.addStep(getPdaStepModel(params, currentStep));
        vo.setFormComponent(getScanRmaFormComponent());
        vo.addInfoComponent(infoComponent);
        setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 根据上一步为扫描RMA或者选择单号，生成选择采集类型
     */
    private void getPdaHtmlVoBySelectCollectTypeStep(DataRow params, DataRow result) {
        final String currentStep = "select_collect_type";
        PdaHtmlVo vo = new PdaHtmlVo();
        InfoComponent infoComponent = getScanInfoComponent(params);
        // addInfo drops rma_code unless mo_type is 2, so non-RMA orders show only the order header
        // here.
        addInfo(infoComponent, params, "rma_code");
        vo.addStep(getPdaStepModel(params, currentStep));
        vo.setFormComponent(getSelectCollectFormComponent());
        vo.addInfoComponent(infoComponent);
        setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 根据上一步为选择采集类型，生成扫描Lpn
     */
    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
        final String currentStep = "scan_lpn";
        PdaHtmlVo vo = new PdaHtmlVo();
        // Shares the name scanInfo with the header panel of earlier steps but is built with the
        // append handler and carries only the collect type.
        InfoComponent appendInfoComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
        // Shows the collect type as a readable label chosen by getCollectTypeMsg, not as the raw
        // combo value.
        addInfo(appendInfoComponent, params, COLLECT_TYPE);
        vo.addStep(getPdaStepModel(params, currentStep));
        vo.setFormComponent(getScanLpnFormComponent(params));
        vo.addInfoComponent(appendInfoComponent);
        setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 根据上一步为选择采集类型为辅料或者扫描包装码，生成输入辅料信息
     */
    private void getPdaHtmlVoByInputMtrlStep(DataRow params, DataRow result) {
        final String currentStep = "input_mtrl_info";
        PdaHtmlVo vo = new PdaHtmlVo();
        InfoComponent appendInfoComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
        // addInfo leaves out lpn for the pure material type and labels it as a pack code for the
        // pack code plus material type.
        addInfo(appendInfoComponent, params, COLLECT_TYPE, "lpn");
        vo.addStep(getPdaStepModel(params, currentStep));
        vo.setFormComponent(getInputMtrlInfoComponent());
        vo.addInfoComponent(appendInfoComponent);
        setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 根据上一步为扫描LPN或者扫描产品序列号，生成输入产品序列号步骤
     */
    private void getPdaHtmlVoByScanSnStep(DataRow params, DataRow result) {
        final String currentStep = "scan_sn";
        PdaHtmlVo vo = new PdaHtmlVo();
        // Registers sn_list and sn_qrcode_list as repeat columns on the view for the serial loop.
        vo.addPdaDataRepeatColumns(new String[]{"sn_list", "sn_qrcode_list"});
        vo.addStep(getPdaStepModel(params, currentStep));
        vo.setFormComponent(getScanSnFormComponent());
        // On the first entry from scan_lpn there is no sn_list yet, so the LPN summary is shown;
        // on later loops the last scanned serial with its ordinal is shown instead.
        if (params.notExists("sn_list")) {
            vo.addInfoComponent(getScanAppendInfoComponent(params));
        } else {
            vo.addInfoComponent(getScanSnInfoComponent(params));
        }
        setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 输入产品序列号结束
     */
    private void getPdaHtmlEndVoBySn(DataRow params, DataRow result) {
        // The end screen keeps scan_sn as its current step, while its dialog jumps back to
        // scan_lpn so the next LPN can be scanned under the same order and collect type.
        final String currentStep = "scan_sn";

        PdaHtmlVo vo = new PdaHtmlVo();

        vo.addStep(getPdaStepModel(params, currentStep));

        vo.addInfoComponent(getHistoryInfoComponent(params));

        setButtonComponent(params, vo);
        vo.setDialogComponent(getDialogComponent("scan_lpn"));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描LPN结束
     */
    private void getPdaHtmlEndVoByLpn(DataRow params, DataRow result) {
        // Sequence-LPN-only end screen. Unlike the other builders it adds no buttons, and its
        // dialog jumps back to scan_lpn for the next label.
        final String currentStep = "scan_lpn";

        InfoComponent historyInfoComponent = getHistoryInfoComponent(params);

        PdaHtmlVo vo = new PdaHtmlVo();
        // 初始化导航组件
        vo.addStep(getPdaStepModel(params, currentStep));

        vo.addInfoComponent(historyInfoComponent);
        vo.setDialogComponent(getDialogComponent(currentStep));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 输入辅料信息结束
     */
    private void getPdaHtmlEndVoByMtrl(DataRow params, DataRow result) {
        final String currentStep = "input_mtrl_info";

        PdaHtmlVo vo = new PdaHtmlVo();
        // 初始化导航组件
        vo.addStep(getPdaStepModel(params, currentStep));

        vo.addInfoComponent(getHistoryInfoComponent(params));

        // With pack code plus material the next item starts with a new pack scan, so the dialog
        // returns to scan_lpn; pure material stays on input_mtrl_info for the next entry.
        String skipStep = mesRegLpnForMoService.collectTypeByPackAndMtrl(params) ? "scan_lpn" : currentStep;
        vo.setDialogComponent(getDialogComponent(skipStep));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the navigation model: lastStep is the submitted step, currentStep the one being
     * shown, nextStep what follows it, and returnStep is always select_mo_code. Example: lastStep
     * select_mo_code with mo_type 2 gives nextStep scan_rma_code, and any other mo_type gives
     * select_collect_type. On start, the default case leaves nextStep equal to currentStep.
     */
    private PdaStepModel getPdaStepModel(DataRow params, String currentStep){
        String lastStep = PdaUtils.getCurrentStep(params);
        // Every submission after the first asserts that grantHelper.enableWms() is false, so with
        // WMS enabled the flow stops with the configured message before any later screen is built.
        if (!"start".equals(lastStep)) {
            BusinessAssertion.isFalse(grantHelper.enableWms(), messageHelper.get("mes.msg.0569"));
        }
        PdaStepModel pdaStepModel = new PdaStepModel();
        String nextStep = currentStep;
        switch (lastStep) {
            case "select_mo_code":
                // Unlike saveRegLpn, this checks that mo_type exists before reading it.
                if (params.existsAndNotEmpty("mo_type") && 2 == params.getInt("mo_type")) {
                    nextStep = "scan_rma_code";
                } else {
                    nextStep = "select_collect_type";
                }
                break;
            case "scan_rma_code":
                nextStep = "select_collect_type";
                break;
            case "select_collect_type":
                // 如果为按辅料扫描，则扫描步骤直接为input_mtrl_info
                if (mesRegLpnForMoService.collectTypeByMtrl(params)) {
                    nextStep = "input_mtrl_info";
                } else {
                    nextStep = "scan_lpn";
                }
                break;
            // For the sequence-LPN-only type neither test matches, so nextStep stays as the passed
            // currentStep; from getPdaHtmlEndVoByLpn that is scan_lpn.
            case "scan_lpn":
                if (mesRegLpnForMoService.collectTypeBySeqLpnSn(params)) {
                    nextStep = "scan_sn";
                } else if (mesRegLpnForMoService.collectTypeByPackAndMtrl(params)) {
                    nextStep = "input_mtrl_info";
                }
                break;
            // The serial and material steps can repeat, so each one names itself as its own next
            // step.
            case "scan_sn":
                nextStep = "scan_sn";
                break;
            case "input_mtrl_info":
                nextStep = "input_mtrl_info";
                break;
            default:
                break;
        }
        pdaStepModel.setLastStep(lastStep);
        pdaStepModel.setCurrentStep(currentStep);
        pdaStepModel.setNextStep(nextStep);
        pdaStepModel.setReturnStep("select_mo_code");
        return pdaStepModel;
    }

    /**
     * Order selection form. The organisation defaults to authorityHelper's default org, and
     * pl_code is the only field marked not required.
     */
    private FormComponent getSelectMoFormComponent() {
        return new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
            .addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("org_code"))
                .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org"))
            .addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("phase_code"))
                .setName("phase_code").setSelectorCode("bs_phase"))
            .addComponent(
                new SelectorBoxComponentHandler().build()
                    .setLabel(messageHelper.getColumn("pl_code"))
                    .setName("pl_code").setSelectorCode("bs_pl").setRequire("n"))
            .addComponent(
                new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("mo_code"))
                    .setName("mo_code").setSelectorCode("bs_mo"));
    }

    /**
     * The prompt names a pack code for the pack code plus material type and a sequence LPN
     * otherwise. Pressing enter in lpn_qrcode submits straight to the next step, and the success
     * dialog clears this field.
     */
    private FormComponent getScanLpnFormComponent(DataRow params) {
        String labelMsg = mesRegLpnForMoService.collectTypeByPackAndMtrl(params) ? messageHelper.getColumn("pack_lpn")
                : messageHelper.get("mes.msg.0165");
        return new FormComponentHandler().build().setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("lpn_qrcode")
                        .setRequire("y").setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{labelMsg}))
                );
    }

    /**
     * Single scan field sn_qrcode; enter submits the scanned serial to scan_sn again.
     */
    private FormComponent getScanSnFormComponent() {
        return new FormComponentHandler().build().setScanForm("y").addComponent(
                new TextBoxComponentHandler().build().setName("sn_qrcode").setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[]{messageHelper.get("mes.msg.0169")}))
        );
    }

    /**
     * rma_code is marked not required, so an empty scan can be submitted and it is left to
     * checkMoRmaCode whether that passes.
     */
    private FormComponent getScanRmaFormComponent() {
        return new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("y").addComponent(new TextBoxComponentHandler().build()
                .setName("rma_code").setFocus("y").setRequire("n")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep")
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("rma_code")}))
        );
    }

    /**
     * Offers the four collect types by their constant values; only the first option is given the
     * extra "y" argument.
     */
    private FormComponent getSelectCollectFormComponent() {
        return new FormComponentHandler().build()
                .setScanForm("y")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new ComboxComponentHandler().build()
                        .setName(COLLECT_TYPE)
                        .setLabel(messageHelper.get("mes.msg.0159"))
                        .addParams(COLLECT_TYPE_SEQ_LPN, messageHelper.get("mes.msg.0165"), "y")
                        .addParams(COLLECT_TYPE_SEQ_LPN_AND_SN, messageHelper.get("mes.msg.0166"))
                        .addParams(COLLECT_TYPE_MTRL, messageHelper.getColumn("mtrl_code"))
                        .addParams(COLLECT_TYPE_PACK_LPN_AND_MTRL, messageHelper.get("mes.msg.0167"))

                );

    }

    /**
     * Material entry form: mtrl_code and qty are editable, and the rest are optional read-only
     * fields. Their values later appear in the history panel through addInfo.
     */
    private FormComponent getInputMtrlInfoComponent() {
        return new FormComponentHandler().build().setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mtrl_code"))
                        .setName("mtrl_code").setSelectorCode("bs_mtrl"))
            .addComponent(new NumberComponentHandler().build().setLabel(messageHelper.getColumn("qty")).setName("qty"))
            .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("sku_code"))
                        .setName("sku_code").setSelectorCode("bs_mtrl_sku_hd").setRequire("n").setReadonly("y"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getColumn("lotno")).setName("lotno").setRequire("n").setReadonly("y"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getColumn("dc")).setName("dc").setRequire("n").setReadonly("y"))
                .addComponent(new DateComponentHandler().build().setLabel(messageHelper.getColumn("mf_date")).setName("mf_date").setDateType("date").setRequire("n").setReadonly("y").setKeyBoard("y"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("cust_code"))
                        .setName("cust_code").setSelectorCode("bs_cust").setRequire("n").setReadonly("y"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("cust_mtrl_code"))
                        .setName("cust_mtrl_code").setSelectorCode("bs_cust_mtrltf").setRequire("n").setReadonly("y"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("sup_code"))
                        .setName("sup_code").setSelectorCode("bs_sup").setRequire("n").setReadonly("y"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("sup_mtrl_code"))
                        .setName("sup_mtrl_code").setSelectorCode("bs_sup_mtrltf").setRequire("n").setReadonly("y"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mf_code"))
                        .setName("mf_code").setSelectorCode("bs_mf").setRequire("n").setReadonly("y"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mf_mtrl_code"))
                        .setName("mf_mtrl_code").setSelectorCode("bs_mf_mtrltf").setRequire("n").setReadonly("y"));
    }

    /**
     * Order and product header shown on the RMA and collect-type screens.
     */
    private InfoComponent getScanInfoComponent(DataRow params){
        InfoComponent infoComponent=new InfosComponentHandler().build().setName("scanInfo");
        addInfo(infoComponent,params,"org_code","pl_code","mo_code","prod_code","prod_name");
        return infoComponent;
    }

    /**
     * Panel for the first scan_sn entry. The pack code plus material type shows only the pack
     * code, and pure material marks the last info as hidden. Other types add material, quantity,
     * lot and SKU, with SKU dropped when is_use_sku is "n".
     */
    private InfoComponent getScanAppendInfoComponent(DataRow params) {
        InfoComponent infoComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
        addInfo(infoComponent, params, "lpn");
        if (mesRegLpnForMoService.collectTypeByPackAndMtrl(params)) {
            return infoComponent;
        }
        if (mesRegLpnForMoService.collectTypeByMtrl(params)) {
            infoComponent.setLastInfoHide("y");
            return infoComponent;
        }
        addInfo(infoComponent, params, "mtrl_code", "qty", "lotno", "sku_code");
        return infoComponent;
    }

    /**
     * Labels the serial with sn_list's current size as its ordinal; for example, a list of three
     * entries gives the suffix _3 and shows the value of params "sn".
     */
    private InfoComponent getScanSnInfoComponent(DataRow params) {
        InfoComponent infoComponent = new AppendInfosComponentHandler().build().setName("defineInfo").setLabel(messageHelper.get("mes.msg.0574")).setHide("n");
        infoComponent.setHide("n");
        List<?> snList = params.getObject("sn_list", List.class);
        infoComponent.addInfo(messageHelper.getColumn("sn") + "_" + snList.size(), params.getString("sn"));
        return infoComponent;
    }

    /**
     * Summary after a save, listing every order, LPN and material field through addInfo. For the
     * sequence LPN plus serial type it then adds a heading row with an empty label and numbers the
     * serials from 1. For example, sn_list [A, B] gives rows sn_1 = A and sn_2 = B.
     */
    private InfoComponent getHistoryInfoComponent(DataRow params){
        InfoComponent historyInfoComponent=new InfosComponentHandler()
            .build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
            .setName("historyInfo");
        addInfo(historyInfoComponent,params,
            "org_code","pl_code","mo_code","prod_code","prod_name", "rma_code",
            COLLECT_TYPE,"lpn",
            "mtrl_code","qty","sku_code","lotno",
            "dc","mf_date","cust_code","cust_mtrl_code",
            "sup_code","sup_mtrl_code","mf_code","mf_mtrl_code"
        );
        if (mesRegLpnForMoService.collectTypeBySeqLpnSn(params)) {
            historyInfoComponent.addInfo("", messageHelper.get("mes.msg.0574"));
            List<?> snList = params.getObject("sn_list", List.class);
            for (int i = 0; i < snList.size(); i++) {
                String sn = String.valueOf(snList.get(i));
                historyInfoComponent.addInfo(messageHelper.getColumn("sn") + "_" + (i + 1), sn);
            }
        }
        return historyInfoComponent;
    }

    /**
     * Success dialog whose tool button jumps to skipStep; it clears lpn_qrcode so the next scan
     * starts from an empty field.
     */
    private DialogComponent getDialogComponent(String skipStep) {
        return new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(skipStep)
                .addClearComponent(new String[]{"lpn_qrcode"});
    }

    /**
     * The tests run in a fixed order, and any value not matched by the first three falls into the
     * last branch and shows the pack code plus material label.
     */
    private String getCollectTypeMsg(DataRow params) {
        if (mesRegLpnForMoService.collectTypeBySeqLpn(params)) {
            return messageHelper.get("mes.msg.0165");
        } else if (mesRegLpnForMoService.collectTypeBySeqLpnSn(params)) {
            return messageHelper.get("mes.msg.0166");
        } else if (mesRegLpnForMoService.collectTypeByMtrl(params)) {
            return messageHelper.getColumn("mtrl_code");
        } else {
            return messageHelper.get("mes.msg.0167");
        }
    }

    /**
     * The full button set is created only on the select_mo_code screen, with every button but
     * nextButton hidden. Later steps only pass the names of the buttons to show, and those names
     * refer to the buttons defined in that first case.
     */
    private void setButtonComponent(DataRow params, PdaHtmlVo vo) {
        final String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_mo_code":
                vo.addButtonComponent(
                    new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                    .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler()
                        .build().setLabel(messageHelper.get("common.ui.pda.selectmo"))
                        .setName("returnButton").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_mo_code"))
                    .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok")).setName("cacheConfirmButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler()
                        .build().setLabel(messageHelper.get("mes.msg.0567"))
                        .setName("new_collect_type")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_collect_type"))
                    .addButtonComponent(new ButtonComponentHandler()
                        .build().setLabel(messageHelper.get("mes.msg.0568"))
                        .setName("collect_sn_finish")
                        .setTrigger("click")
                        .setHide("y")
                    )
                ;
                break;
            case "select_collect_type":
                // Only RMA orders (mo_type 2) went through scan_rma_code, and only they get
                // lastButton on this screen.
                if (2 == params.getInt("mo_type")) {
                    vo.addShowButtonComponent(new String[]{"nextButton", "lastButton", "returnButton"});
                } else {
                    vo.addShowButtonComponent(new String[]{"nextButton", "returnButton"});
                }
                break;
            case "scan_lpn":
                // While scanning LPNs the user can only switch collect type or go back to order
                // selection.
                vo.addShowButtonComponent(new String[]{"new_collect_type","returnButton"});
                break;
            case "input_mtrl_info":
                // Pure material has no scan step before this form, so lastButton is not shown; the
                // pack code plus material type shows it.
                if (mesRegLpnForMoService.collectTypeByMtrl(params)) {
                    vo.addShowButtonComponent(new String[]{"cacheConfirmButton", "returnButton","new_collect_type"});
                } else {
                    vo.addShowButtonComponent(new String[]{"lastButton", "cacheConfirmButton", "returnButton","new_collect_type"});
                }
                break;
            case "scan_sn":
                // collect_sn_finish is offered only while serials are being scanned.
                vo.addShowButtonComponent(new String[]{"lastButton", "returnButton","new_collect_type","collect_sn_finish"});
                break;
            default:
                // scan_rma_code reaches this default case and so shows only returnButton.
                vo.addShowButtonComponent(new String[]{"returnButton"});
                break;
        }
    }

    /**
     * Adds one info row per column code, using the column label and the params value, or "" when
     * the value is missing. Exceptions: the collect type shows a readable label, rma_code only for
     * mo_type 2, sku_code is dropped when is_use_sku is "n", and lpn is left out for pure material
     * and labelled as a pack code for pack code plus material.
     */
    private void addInfo(InfoComponent component, DataRow params, String... columnCodes) {
        for (String s : columnCodes) {
            if (COLLECT_TYPE.equals(s)) {
                component.addInfo(messageHelper.get("mes.msg.0168"), getCollectTypeMsg(params), s);
            } else if ("rma_code".equals(s) && 2 != params.getInt("mo_type")) {
                continue;
            } else if ("sku_code".equals(s) && "n".equals(params.getString("is_use_sku"))) {
                continue;
            } else if ("mf_date".equals(s) && params.existsAndNotEmpty("mf_date")) {
                String formatMfDate = formatHelper.formatDateTime(params.getDate("mf_date"));
                component.addInfo(messageHelper.getColumn(s), formatMfDate, s);
            } else if ("lpn".equals(s)) {
                if (!mesRegLpnForMoService.collectTypeByMtrl(params)) {
                    component.addInfo(messageHelper.getColumn(mesRegLpnForMoService.collectTypeByPackAndMtrl(params) ? "pack_lpn" : s), DataRowUtils.getStringOrDef(params, s, ""), s);
                }
            } else {
                component.addInfo(messageHelper.getColumn(s), DataRowUtils.getStringOrDef(params, s, ""), s);
            }
        }
    }
}
