/*
 * Runs a step-by-step handheld disassembly-by-material workflow. disassyByMtrl reads the step the
 * client just submitted from params, runs the matching MasDisassyByMtrlService checks or save,
 * then calls one private builder to render the next screen into result. Each builder puts a scan
 * form, an info panel, the last/current/next step names and the visible button names into a
 * PdaHtmlVo, then turns it into result with PdaUtils.convertToStepVueJsonObj. The shared params
 * DataRow carries routing flags between steps, chiefly is_scan_storeloc, next_action_af_storeloc,
 * next_action_af_prod, doc_is_comp and prod_is_save. The normal order is start, disassembly
 * document, optional storage location, material code, optional lot number, quantity, and then back
 * to location or material until the document is complete.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.disassymanage.MasDisassyByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *  物料拆解(PDA) 视图服务
 */
public class MasPdaDisassyByMtrlVoService extends BaseService {
    /**
     * Injected service that holds every check and the save. This class only decides which screen
     * follows each call and reads the flags the calls leave in params.
     */
    @Autowired
    private MasDisassyByMtrlService masDisassyByMtrlService;

    /**
     * 物料拆解(PDA)步骤
     */
    public DataRow disassyByMtrl(DataRow params, DataRow result) {
        // A null step makes the String switch below throw NullPointerException, which the
        // ClientConfirmException handler does not catch.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // Each case is named after the screen whose form was just submitted. It checks that
            // input and then renders the screen that follows.
            switch (currentStep) {
                case "start":// 第一步,启动页面,选择拆解单号
                    // No service call here, so opening the first screen needs nothing in params.
                    // Values left from a previous round, such as store_code or doc_is_comp, shape
                    // the defaults and the dialog on that screen.
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                // Reached when the first screen is submitted. The document is checked, then the
                // "scan location" checkbox picks the next screen.
                case "select_disassy_code": // 拆解单号
                    // 第二步扫提示: 库位代码或物料代码输入框
                    masDisassyByMtrlService.checkDoc(params);
                    // Only the exact string "y" turns on the location screen. A null or any other
                    // value from the unchecked box goes straight to material scanning.
                    if("y".equals(params.getString("is_scan_storeloc"))){
                        this.getPdaHtmlVoByStorelocCode(params, result);
                    }else{
                        this.getPdaHtmlVoByProdCode(params, result);
                    }
                    break;
                // The location text box on the second screen is built with require "n". Because of
                // that, this case must handle an empty submission.
                case "scan_storeloc_code": // 第三步,扫描库位代码,根据配置跳转下一步
                    // An empty or missing storeloc_code skips all service calls and jumps to the
                    // material screen. Pressing enter on a blank field therefore skips the
                    // location check.
                    if(params.notExistsOrIsEmpty("storeloc_code")) {
                        this.getPdaHtmlVoByProdCode(params, result);
                        break;
                    }
                    masDisassyByMtrlService.checkDoc(params);
                    // prod_is_save is cleared before the checks. It is set to "y" only after a
                    // save that leaves the document open, so clearing it here marks the start of a
                    // new scan cycle.
                    params.setString("prod_is_save",null);
                    masDisassyByMtrlService.checkStoreloc(params);
                    // next_action_af_storeloc is read only after checkStoreloc has run, so
                    // whatever that call leaves in params decides the route. If the value matches
                    // none of the three strings, no builder runs and result is returned unchanged.
                    if("scan_prod_code".equals(params.getString("next_action_af_storeloc"))){
                        this.getPdaHtmlVoByProdCode(params, result);
                    }else if("scan_lotno".equals(params.getString("next_action_af_storeloc"))){
                        this.getPdaHtmlVoByLotno(params, result);
                    }else if("input_disassy_qty".equals(params.getString("next_action_af_storeloc"))){
                        this.getPdaHtmlVoByInputQty(params, result);
                    }
                    break;
                // Flow is the same as the location case. Here the routing flag is
                // next_action_af_prod, read after checkProdCode.
                case "scan_prod_code": // 第四步,扫描物料代码,根据配置跳转下一步扫描批号或输入数量
                    masDisassyByMtrlService.checkDoc(params);
                    params.setString("prod_is_save",null);
                    masDisassyByMtrlService.checkProdCode(params);// 校验拆解单是否有当前物料
                    // "scan_lotno" goes to lot scanning and "input_disassy_qty" goes to quantity
                    // entry. Any other value, including null, renders no screen.
                    if (  "scan_lotno".equals(params.getString("next_action_af_prod"))){
                        this.getPdaHtmlVoByLotno(params, result);
                    }else {
                        if( "input_disassy_qty".equals(params.getString("next_action_af_prod"))){
                            this.getPdaHtmlVoByInputQty(params, result);
                        }
                    }
                    break;
                case "scan_lotno": // 第五步,扫描批号,跳转下一步输入数量
                    // The document is checked again on every submission, not only on the first.
                    // Each request is handled on its own from what params holds.
                    masDisassyByMtrlService.checkDoc(params);
                    masDisassyByMtrlService.checkLotno(params);
                    // There is no routing flag after a lot number, so a lot that passes checkLotno
                    // always leads to quantity entry.
                    this.getPdaHtmlVoByInputQty(params, result);
                    break;
                // Order matters here. checkDoc and checkDisassyQty run before savaData, so a
                // ClientConfirmException from either check stops the method before anything is
                // saved.
                case "input_disassy_qty": // 第六步 数量输入框
                    masDisassyByMtrlService.checkDoc(params);
                    masDisassyByMtrlService.checkDisassyQty(params);
                    masDisassyByMtrlService.savaData(params);
                    // doc_is_comp is read after savaData. A value of "y" sends the user back to
                    // the first screen, and that screen then shows the success dialog.
                    if(params.existsAndNotEmpty("doc_is_comp")&&"y".equals(params.getString("doc_is_comp"))){
                        this.getPdaHtmlVoByStartStep(params, result);// 单据完成,则返回第一步
                    }else{
                        // When the document is still open, the loop restarts at location scanning
                        // or at material scanning, whichever the operator chose on the first
                        // screen.
                        if("y".equals(params.getString("is_scan_storeloc"))){
                            this.getPdaHtmlVoByStepEndStorelocCode(params, result);
                        }else{
                            this.getPdaHtmlVoByStepEndProdCode(params, result); // 单据未完成,则继续扫描物料代码
                        }
                        // Set only on the not-complete branch, after the next screen is built. The
                        // next location or material submission clears it again.
                        params.setString("prod_is_save","y");
                    }
                    break;
                // An unknown step leaves result exactly as the caller passed it.
                default:
            }
            return result;
        } catch (ClientConfirmException e) {
            // Any ClientConfirmException from a check or save in the switch ends up here. If it
            // came from a service call, no builder ran, so the confirm conversion starts from the
            // caller's result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    // 第一步,启动页面，选择拆解单号
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 输入框HTML组件
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")) // 录单所属机构
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code")) // 门店代码
                        .setName("store_code").setSelectorCode("bs_store").setDefaultValue(params.existsAndNotEmpty("store_code")?params.getString("store_code"):null))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.store_name")) // 门店名称
                        .setName("store_name").setRequire("n")) // 不可编辑的组件
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.disassy_code")) // 拆解单号
                        .setName("disassy_code").setSelectorCode("mas_disassy").setDefaultValue(null))
                .addComponent(new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "is_scan_storeloc")
                        .setRequire("n").addParams("y",messageHelper.get("mas.msg.0569")).setDefaultValue(null)) // 是否扫描库位代码
        ;
        // First screen: organisation, store, disassembly document and the "scan location"
        // checkbox. The organisation default comes from authorityHelper, the store keeps the
        // previous store_code, and document and checkbox start empty.
        PdaHtmlVo vo = new PdaHtmlVo();
        // Submitting this form sends the step name select_disassy_code, which is what selects the
        // second switch case.
        String currentStep = "select_disassy_code";
        String nextStep = "scan_storeloc_code";
        // There is no earlier screen, so the last step is set to the current step.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent); // 设置表单
        // Must come after addStep, because setButtonComponent reads the current step back from vo
        // to choose its buttons.
        this.setButtonComponent(vo,params);

        // 如果整个单据完成,提示可以继续拆解下个单号
        if(params.existsAndNotEmpty("doc_is_comp")&&"y".equals(params.getString("doc_is_comp"))){
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                    .addClearComponent("disassy_code") // 数据框重试的时,需要清空的字段组件
                    .setCloseTime(2000));
        }

        // Every builder ends with this conversion into result, so anything added to vo after this
        // line is not part of the output.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置按钮组件
     */
    private void setButtonComponent(PdaHtmlVo vo,DataRow params){
        // Only the select_disassy_code step gets buttons. Since the only caller uses that step, it
        // always registers these three.
        String currentStep= vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_disassy_code":
                // The hidden select_disassy_code button jumps back to document selection,
                // lastButton is hidden and nextButton is visible. Later screens use these same
                // names in addShowButtonComponent.
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("mas.msg.0504"))
                        .setName("select_disassy_code")
                        .setHide("y").setTrigger("click")
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_disassy_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"));
                // Any other current step adds no buttons.
                break;
            default: break;
        }
    }


    //步骤2: 输入框提示：请扫描库位代码
    //步骤2: 扫描框里面显示信息,机构/拆解单号/物料代码/门店代码/已拆解数量/未拆解数量/物料名称/物料描述/批号/SKU
    private void getPdaHtmlVoByStorelocCode(DataRow params, DataRow result) {
        // The location box has require "n", which is why the scan_storeloc_code case accepts an
        // empty value. Enter submits the form to the next step.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").
                addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code"))).setName("storeloc_code").setRequire("n")
                        .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"))
                ;
        // Info panel from current params. Keys not yet filled, such as prod_code before any
        // material is scanned, are passed through as params returns them.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo") // 步骤扫描栏的信息框
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                ;
        // The same eight-field block appears in every scan screen. A change to the displayed
        // fields has to be made in each builder.
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"))
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty")) // 已拆解数量/未拆解数量
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"))
                .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"))
        ;
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_disassy_code";
        String currentStep = "scan_storeloc_code";
        String nextStep = "scan_prod_code";
        // Going back from this screen returns to document selection. Submitting it is handled by
        // the scan_storeloc_code case.
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Only the jump-back-to-document button is listed as shown here.
        vo.addShowButtonComponent("select_disassy_code");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //步骤3: 输入框提示：请扫描物料代码
    //步骤3: 扫描框里面显示信息,机构/拆解单号/物料代码/门店代码/已拆解数量/未拆解数量/物料名称/物料描述/批号/SKU/库位代码
    private void getPdaHtmlVoByProdCode(DataRow params, DataRow result) {
        // Material is entered through a selector with code mas_disassy_prod and value type "s",
        // named scan_prod_code. On this screen enter triggers skipToStep, while the end-of-cycle
        // material screen uses submitNextStep.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").
                addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("prod_code"))).setName("scan_prod_code")
                        .setSelectorCode("mas_disassy_prod").setRequire("y").setFocus("y").setValueType("s")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("skipToStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo") // 步骤扫描栏的信息框
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                ;
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"))
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty")) // 已拆解数量/未拆解数量
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"))
                .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"))
        ;
        // The scanned location is shown only when a location exists and location mode is on. For
        // example, with storeloc_code "A1" but is_scan_storeloc null, no location row is added.
        if(params.existsAndNotEmpty("storeloc_code")&&params.existsAndNotEmpty("is_scan_storeloc")&&"y".equals(params.getString("is_scan_storeloc"))){
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "";
        // Back goes to the location screen in location mode, otherwise to document selection.
        if(params.existsAndNotEmpty("is_scan_storeloc")&&"y".equals(params.getString("is_scan_storeloc"))){
            lastStep = "scan_storeloc_code";
        }else {
            lastStep = "select_disassy_code";
        }
        String currentStep = "scan_prod_code";
        String nextStep = "scan_lotno";
        // nextStep is scan_lotno here, but the switch routes a material submission by
        // next_action_af_prod, not by this value.
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // In location mode lastButton is also shown, because there is an earlier scan screen to
        // return to.
        if(params.existsAndNotEmpty("is_scan_storeloc")&&"y".equals(params.getString("is_scan_storeloc"))){
            vo.addShowButtonComponent("lastButton","select_disassy_code","nextButton");
        }else {
            vo.addShowButtonComponent("select_disassy_code","nextButton");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //步骤4: 输入框提示：请扫描批号
    //步骤4: 扫描框里面显示信息,机构/拆解单号/物料代码/门店代码/已拆解数量/未拆解数量/物料名称/物料描述/批号/SKU/库位代码
    private void getPdaHtmlVoByLotno(DataRow params, DataRow result) {
        // Lot number box, required. Enter submits to the scan_lotno case.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").
                addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("lotno"))).setName("scan_lotno").setRequire("y")
                        .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo") // 步骤扫描栏的信息框
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
        ;
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"))
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty")) // 已拆解数量/未拆解数量
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"))
                .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"))
        ;
        // Same location row rule as the material screen.
        if(params.existsAndNotEmpty("storeloc_code")&&params.existsAndNotEmpty("is_scan_storeloc")&&"y".equals(params.getString("is_scan_storeloc"))){
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "";
        // In location mode the back target depends on the route taken after the location scan. For
        // example, next_action_af_storeloc "scan_prod_code" gives scan_prod_code, while
        // "scan_lotno" gives scan_storeloc_code.
        if(params.existsAndNotEmpty("is_scan_storeloc")&&"y".equals(params.getString("is_scan_storeloc"))){
            // If location mode is on but next_action_af_storeloc is missing or empty, lastStep
            // stays as the empty string.
            if(params.existsAndNotEmpty("next_action_af_storeloc")){
                if("scan_prod_code".equals(params.getString("next_action_af_storeloc"))){
                    lastStep = "scan_prod_code";
                }else{
                    lastStep = "scan_storeloc_code";
                }
            }
        }else {
            // Without location mode, a lot screen can only be reached from material scanning, so
            // that is the back target.
            lastStep = "scan_prod_code";
        }

        String currentStep = "scan_lotno";
        String nextStep = "input_disassy_qty";
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // lastButton is shown together with the jump-back-to-document button.
        vo.addShowButtonComponent("select_disassy_code","lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //步骤5: 输入框提示：请输入拆解数量
    //步骤5: 明细扫描框
    private void getPdaHtmlVoByInputQty(DataRow params, DataRow result) {
        // Quantity uses an integer component named disassy_qty, required. Enter submits it to the
        // input_disassy_qty case, which checks and saves.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").
                addComponent(new IntComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("disassy_qty"))).setName("disassy_qty").setRequire("y")
                        .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo") // 步骤扫描栏的信息框
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
        ;
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"))
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty")) // 已拆解数量/未拆解数量
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"))
                .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"))
        ;
        // Same location row rule as the other scan screens.
        if(params.existsAndNotEmpty("storeloc_code")&&params.existsAndNotEmpty("is_scan_storeloc")&&"y".equals(params.getString("is_scan_storeloc"))){
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "";
        String currentStep = "input_disassy_qty";
        // nextStep is fixed to scan_storeloc_code, even when location mode is off. After a save,
        // the switch picks the real follow-up screen from is_scan_storeloc.
        String nextStep = "scan_storeloc_code";
        // The location route takes precedence over the material route. For example, if both flags
        // are set, next_action_af_storeloc "scan_lotno" makes lastStep scan_lotno whatever
        // next_action_af_prod says.
        if(params.existsAndNotEmpty("next_action_af_storeloc")){
            if("scan_prod_code".equals(params.getString("next_action_af_storeloc"))){// 扫描完库位代码后的下一步决定返回的步骤
                lastStep = "scan_prod_code";
            }else if ("scan_lotno".equals(params.getString("next_action_af_storeloc"))){
                lastStep = "scan_lotno";
            }else if ("input_disassy_qty".equals(params.getString("next_action_af_storeloc"))) {
                lastStep = "select_disassy_code";
            }else {
                lastStep = "select_disassy_code";
            }
        }else if(params.existsAndNotEmpty("next_action_af_prod")){
            // next_action_af_prod "scan_lotno" means the lot screen came before this one. Any
            // other value means the material screen did.
            if ("scan_lotno".equals(params.getString("next_action_af_prod"))){
                lastStep = "scan_lotno";
            }else {
                lastStep = "scan_prod_code";
            }
        }

        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Same buttons as the lot screen.
        vo.addShowButtonComponent("select_disassy_code","lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //步骤6: 输入框提示：请扫描库位代码
    //步骤6: 明细扫描框
    private void getPdaHtmlVoByStepEndStorelocCode(DataRow params, DataRow result) {
        // 输入框HTML组件
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(
                new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                        messageHelper.getColumn("storeloc_code"))).setName("storeloc_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // End-of-cycle screen for location mode, built right after a save. Its location box has
        // require "y", unlike the "n" on the first location screen.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo") // 步骤扫描栏的信息框
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                ;
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"))
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty")) // 已拆解数量/未拆解数量
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"))
                .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"))
        ;
        // storeloc_code still holds the location used for the save just made, so it is listed when
        // location mode is on.
        if(params.existsAndNotEmpty("storeloc_code")&&params.existsAndNotEmpty("is_scan_storeloc")&&"y".equals(params.getString("is_scan_storeloc"))){
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_storeloc_code";
        String nextStep ="scan_prod_code";
        // Last and current step are the same, so the new cycle does not step back into the
        // finished entry.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置历史操作提示框
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        // The "last operation" panel repeats the values in params after the save, so the operator
        // can see what was just recorded.
        historyInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"))
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty")) // 已拆解数量/未拆解数量
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"))
                .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        // Quantity is added to the history only when params still carries a non-empty disassy_qty.
        if(params.existsAndNotEmpty("disassy_qty")){
            historyInfoComponent.addInfo(messageHelper.getColumn("disassy_qty"), params.getString("disassy_qty"))
            ;
        }
        vo.addInfoComponent(historyInfoComponent);
        // Only lastButton is listed as shown on this screen.
        vo.addShowButtonComponent("lastButton");
        // Success tip that returns to this location step and is given a close time of 2000. The
        // clear list names cont_code.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent("cont_code") // 数据框重试的时,需要清空的字段组件
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //步骤6: 输入框提示：请扫描物料代码
    //步骤6: 明细扫描框
    private void getPdaHtmlVoByStepEndProdCode(DataRow params, DataRow result) {
        // 输入框HTML组件
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("prod_code"))).setName("scan_prod_code")
                        .setSelectorCode("mas_disassy_prod").setRequire("y").setFocus("y").setValueType("s")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // End-of-cycle screen for material mode, used when location scanning is off. Enter submits
        // to the scan_prod_code case.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo") // 步骤扫描栏的信息框
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                ;
        scanInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"))
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty")) // 已拆解数量/未拆解数量
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"))
                .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        // This row normally stays out here, because this screen is used only when is_scan_storeloc
        // is not "y".
        if(params.existsAndNotEmpty("storeloc_code")&&params.existsAndNotEmpty("is_scan_storeloc")&&"y".equals(params.getString("is_scan_storeloc"))){
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getObject("storeloc_code"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_prod_code";
        String nextStep ="scan_lotno";
        // Current step is also the last step, so the new material cycle starts fresh.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置历史操作提示框
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        // Same history panel as the location version, taken from params after the save.
        historyInfoComponent.addInfo(messageHelper.getColumn("disassy_code"), params.getString("disassy_code"))
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("mas.msg.0557"), params.getString("cmp_qty_and_uncmp_qty")) // 已拆解数量/未拆解数量
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), params.getString("prod_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"))
                .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"));
        // As in the location version, quantity appears only when present.
        if(params.existsAndNotEmpty("disassy_qty")){
            historyInfoComponent.addInfo(messageHelper.getColumn("disassy_qty"), params.getString("disassy_qty"))
            ;
        }
        vo.addInfoComponent(historyInfoComponent);
        // Shows the jump-back-to-document button and nextButton, the same pair as the material
        // screen without location mode.
        vo.addShowButtonComponent("select_disassy_code","nextButton");
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent("cont_code") // 数据框重试的时,需要清空的字段组件
                .setCloseTime(2000));
        // The success tip set just above is part of vo, so it goes out with this conversion. It
        // returns to scan_prod_code for the next material.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
