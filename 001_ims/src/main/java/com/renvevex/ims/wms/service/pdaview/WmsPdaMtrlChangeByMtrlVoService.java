/*
 * Runs a step-by-step handheld (PDA) screen flow for carrying out a material change document one
 * material at a time. The flow goes: choose organisation, store and document; view the list of
 * materials to change; optionally scan a storage location; scan the material and its lot number;
 * enter a quantity and save. The public entry method reads the step the client just submitted,
 * runs the service checks for that step, and then calls one of the private builders to render the
 * next screen. Each builder fills a PdaHtmlVo with form, info, table and button components, then
 * writes it into result with PdaUtils.convertToStepVueJsonObj. State moves between steps only
 * through params, mainly change_mtrl_be_table (its row 0 is the working row), is_scan_storeloc,
 * is_step, group_no and storeloc_code.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsMtrlChangeByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The messageHelper, grantHelper and authorityHelper fields used throughout are not declared here,
 * so they are inherited from BaseService.
 */
public class WmsPdaMtrlChangeByMtrlVoService extends BaseService {
    /**
     * Every validation, the save, and each lookup of before-change and after-change material rows
     * goes through this service; this class itself only builds screens.
     */
    @Autowired
    private WmsMtrlChangeByMtrlService wmsMtrlChangeByMtrlService;

    /**
     * The switch key is the step the client has just finished, not the screen to show next; each
     * case validates that step's input and then builds the following screen into result. An
     * unknown step matches the default case and returns result unchanged.
     */
    public DataRow getPdaHtmlVoByStepByMtrl(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // The step must not be null: a string switch on null throws NullPointerException, and
            // the catch below only handles ClientConfirmException.
            switch (currentStep) {
                // The first request, with no document chosen yet, gets the organisation, store and
                // document selection form.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // Once the selection form is submitted, the material list table for the chosen
                // document is shown.
                case "select_change_code":
                    getPdaHtmlVoByStepDetailed(params, result);
                    break;
                case "mtrl_list":
                    // 当上一步勾选需要获取仓位信息，那么进入扫描仓位的流程
                    if ("y".equals(params.getString("is_scan_storeloc"))) {
                        // Only the exact value "y" from the start-form checkbox leads to location
                        // scanning; null, which is the checkbox default, or any other value goes
                        // straight to material scanning.
                        getPdaHtmlVoByStepStoreLoc(params, result);
                    } else {
                        getPdaHtmlVoByStepMtrlCode(params, result);
                    }
                    break;
                case "scan_storeloc":
                    // 输入仓位了直接校验，返回判断原料条码还是批号步骤，如果没有输入仓位需要返回原料条码步骤
                    if (params.existsAndNotEmpty("storeloc_code")) {
                        // The check runs before the branch, so a ClientConfirmException from it
                        // stops the flow here and the user stays on the location step.
                        wmsMtrlChangeByMtrlService.checkStoreloc(params);
                        // is_step is read only after the check has run. Only "scan_mtrl" and
                        // "scan_lotno" are matched by name; any other value, including null, goes
                        // to quantity input.
                        if ("scan_mtrl".equals(params.getString("is_step"))) {
                            getPdaHtmlVoByStepMtrlCode(params, result);
                        } else if ("scan_lotno".equals(params.getString("is_step"))) {
                            getPdaHtmlVoByStepLotno(params, result);
                        } else {
                            getPdaHtmlVoByStepInputQty(params, result);
                        }
                    } else {
                        // An empty location counts as a skip: the material screen is shown and
                        // checkStoreloc is not called.
                        getPdaHtmlVoByStepMtrlCode(params, result);
                    }
                    break;
                case "scan_mtrl":
                    // The scanned material is validated before the branch, so a failed check never
                    // reaches the lot number or quantity screens.
                    wmsMtrlChangeByMtrlService.checkMtrl(params);
                    // 校验后根据is_step决定进入扫描批号还是输入数量步骤
                    if ("scan_lotno".equals(params.getString("is_step"))) {
                        getPdaHtmlVoByStepLotno(params, result);
                    } else {
                        // Any is_step other than "scan_lotno", including null, goes directly to
                        // quantity input.
                        getPdaHtmlVoByStepInputQty(params, result);
                    }
                    break;
                case "scan_lotno":
                    // After a lot number passes its check the only next screen is quantity input;
                    // there is no further branch.
                    wmsMtrlChangeByMtrlService.checkLotno(params);
                    getPdaHtmlVoByStepInputQty(params, result);
                    break;
                // The order is fixed: quantity check, pre-save check, save, then the end screen.
                // If either check throws, save is skipped.
                case "input_qty":
                    // 校验输入数量
                    wmsMtrlChangeByMtrlService.checkQty(params);
                    // 保存前校验，然后保存
                    wmsMtrlChangeByMtrlService.checkBeforeSave(params);
                    wmsMtrlChangeByMtrlService.save(params);
                    // The end screen is built after save so that its query for remaining lines
                    // reflects the row just saved.
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * 输入数量
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        // Builds the quantity screen. Submitting it sends step input_qty back to the entry method,
        // which then checks and saves.
        PdaHtmlVo vo = new PdaHtmlVo();

        // ---------------- 表单组件 ---------------
        FormComponent formComponent = new FormComponentHandler().build();
        // The form is registered under the name scanForm with type "form".
        formComponent.setBaseData("form", "", "scanForm");
        // The form is flagged as a scan form, as are the other input screens in this flow.
        formComponent.setScanForm("y");
        // 输入数量框
        InputComponent qtyComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.change_qty"))).setName("qty")
                .setFocus("y").setRequire("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep").setDefaultValue("");
        // The single numeric field named qty is required, takes focus and submits on enter. Its
        // default is empty, so no earlier value is carried over into it.
        formComponent.addComponent(qtyComponent);
        vo.setFormComponent(formComponent);

        // ---------------- 提示组件 ---------------
        // 扫描信息提示
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"), "mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");
        // 根据选择的原料信息，查询原料替换前和替换后的信息
        DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
        // Row 0 of change_mtrl_be_table is the working row sent by the client. The code assumes
        // the table is present and holds at least one row.
        DataRow changeMtrlRow = mtrlList.get(0);

        // 记录组号
        params.setObject("group_no", changeMtrlRow.getObject("group_no"));
        // The returned row carries the after-change material under change_mtrl_af_row, and afRow
        // is read from it. The before-change fields shown come from changeMtrlRow itself.
        DataRow beAndAf = wmsMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
        // afRow supplies only the after-change code, name and description shown below.
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);

        // 显示根据之前步骤筛选过的原料信息（不一定是下方table中已选中的）
        scanInfoComponent
                .addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
        // The quantity line is built from message keys, with the value formatted from the row's
        // cmp_qty and uncmp_qty.
        scanInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"), "wms_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003", changeMtrlRow.getNumeric("cmp_qty"), changeMtrlRow.getNumeric("uncmp_qty")), "uncmp_qty");
        // sku_code and lotno appear only when the row has a non-empty value, so the info list can
        // have two lines more or fewer from one row to the next.
        if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code");
        }
        if (changeMtrlRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno");
        }
        scanInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"), "wms_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"), "wms_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_code"), afRow.getString("mtrl_code"), "wms_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_name"), afRow.getString("mtrl_name"), "wms_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_desc"), afRow.getString("mtrl_desc"), "wms_change_af_mtrl_desc");
        // The location line appears only when a non-empty storeloc_code was submitted, so it is
        // left out when the location step was skipped.
        if (params.existsAndNotEmpty("storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }
        vo.addInfoComponent(scanInfoComponent);

        // 如果存在多个原料的不标准信息，在列表中补充显示
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            // A separate info block lists mtrl_code_list whenever the working row carries one.
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"), "mtrl_code_list");
            vo.addInfoComponent(defineInfo);
        }

        // ---------------- 按钮组件 ---------------
        // 当前步骤和下一步都是input_qty、返回到单据选择步骤
        String lastStep = PdaUtils.getCurrentStep(params);
        // currentStep and nextStep are both input_qty, so pressing enter re-enters the input_qty
        // case, which checks and saves, rather than moving to another screen.
        String currentStep = "input_qty";
        String nextStep = "input_qty";
        String returnStep = "select_change_code";
        // lastStep is the step just submitted (scan_storeloc, scan_mtrl or scan_lotno), so the
        // last button returns to whichever screen came before.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        // Only the last and return buttons are shown; the quantity is submitted by enter on the
        // number field.
        vo.addShowButtonComponent("lastButton", "returnButton");

        // The assembled view, its step name and params are written into result for the client.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 输入原料
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepMtrlCode(DataRow params, DataRow result) {
        // Builds the material scan screen. It reaches this point from the material list, from a
        // location scan, or from a skipped location step.
        PdaHtmlVo vo = new PdaHtmlVo();

        // ---------------- 表单组件 ---------------
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("scanMtrlCodeForm").setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.mtrl_code"))).setName("mtrl_code")
                        .setSelectorCode("wms_mtrl_change_mtrl_be").setFocus("y").setRequire("y"));
        // The material field is a selector box backed by wms_mtrl_change_mtrl_be. It is required
        // and takes focus.
        vo.setFormComponent(formComponent);

        // ---------------- 提示组件 ---------------
        // 扫描信息提示
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"), "mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");
        // 根据选择的原料信息，查询原料替换前和替换后的信息
        DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
        // As on the other screens, row 0 of the cached table is the working row and must exist.
        DataRow changeMtrlRow = mtrlList.get(0);
        // 查询当前原料的信息并补充到当前行
        DataRow mtrlBeList = wmsMtrlChangeByMtrlService.getPdaMtrlBeByMtrlList(changeMtrlRow);
        // The lookup is keyed by the working row and returns its own change_mtrl_be_table. That
        // table's first row is copied into changeMtrlRow with addAll, so the display below uses
        // the looked-up columns.
        DataTable changeMtrlList = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);
        // If the lookup finds nothing, changeMtrlRow is kept exactly as the client sent it.
        if (changeMtrlList.isNotEmpty()) {
            changeMtrlRow.addAll(changeMtrlList.get(0));
        }

        // 记录组号
        params.setObject("group_no", changeMtrlRow.getObject("group_no"));

        // The after-change material is resolved only after the merge above, so it is based on the
        // refreshed row.
        DataRow beAndAf = wmsMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);

        // 显示根据之前步骤筛选过的原料信息（不一定是下方table中已选中的）
        scanInfoComponent
                .addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
        scanInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"), "wms_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003", changeMtrlRow.getNumeric("cmp_qty"), changeMtrlRow.getNumeric("uncmp_qty")), "uncmp_qty");
        if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code");
        }
        if (changeMtrlRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno");
        }
        scanInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"), "wms_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"), "wms_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_code"), afRow.getString("mtrl_code"), "wms_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_name"), afRow.getString("mtrl_name"), "wms_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_desc"), afRow.getString("mtrl_desc"), "wms_change_af_mtrl_desc");
        // This screen tests exists rather than existsAndNotEmpty, so a storeloc_code key sent
        // empty after a skipped location step still adds a location line with an empty value.
        if (params.exists("storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }
        vo.addInfoComponent(scanInfoComponent);

        // 如果存在多个原料的不标准信息，在列表中补充显示
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"), "mtrl_code_list");
            vo.addInfoComponent(defineInfo);
        }

        // ---------------- 按钮组件 ---------------
        // 当前步骤是scan_mtrl、下一步是scan_lotno、返回到单据选择步骤
        String lastStep = PdaUtils.getCurrentStep(params);
        // nextStep is recorded as scan_lotno, but the scan_mtrl case in the entry method actually
        // chooses between lot number and quantity from is_step after checkMtrl.
        String currentStep = "scan_mtrl";
        // 校验原料后会根据is_step决定进入批号还是数量步骤
        String nextStep = "scan_lotno";
        String returnStep = "select_change_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        // 未勾选扫描仓位时显示跳过按钮，否则显示上一步按钮
        if (params.existsAndIsNull("is_scan_storeloc")) {
            vo.addShowButtonComponent("skipButton");
        } else {
            vo.addShowButtonComponent("lastButton");
        }
        // The next and return buttons are shown in both cases.
        vo.addShowButtonComponent("nextButton", "returnButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 输入批号
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepLotno(DataRow params, DataRow result) {
        // Builds the lot number scan screen. Unlike the material screen, it neither refreshes the
        // working row from the service nor re-records group_no.
        PdaHtmlVo vo = new PdaHtmlVo();

        // ---------------- 表单组件 ---------------
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("scanLotnoForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.lotno"))).setName("lotno")
                        .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // The lot number text box submits on enter and does not call setRequire.
        vo.setFormComponent(formComponent);

        // ---------------- 提示组件 ---------------
        // 扫描信息提示
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"), "mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");
        // 根据选择的原料信息，查询原料替换前和替换后的信息
        DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
        // The row used here is row 0 of the client's cached table as it was sent, with no merge
        // from a lookup.
        DataRow changeMtrlRow = mtrlList.get(0);

        // The after-change material is looked up from the unrefreshed working row.
        DataRow beAndAf = wmsMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);

        // 显示根据之前步骤筛选过的原料信息（不一定是下方table中已选中的）
        scanInfoComponent
                .addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
        scanInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"), "wms_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003", changeMtrlRow.getNumeric("cmp_qty"), changeMtrlRow.getNumeric("uncmp_qty")), "uncmp_qty");
        // sku_code and lotno lines appear only when the working row has non-empty values.
        if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code");
        }
        if (changeMtrlRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno");
        }
        scanInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"), "wms_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"), "wms_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_code"), afRow.getString("mtrl_code"), "wms_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_name"), afRow.getString("mtrl_name"), "wms_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_desc"), afRow.getString("mtrl_desc"), "wms_change_af_mtrl_desc");
        // The location line is added only for a non-empty storeloc_code, matching the quantity
        // screen.
        if (params.existsAndNotEmpty("storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }
        vo.addInfoComponent(scanInfoComponent);

        // 如果存在多个原料的不标准信息，在列表中补充显示
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            // The same extra mtrl_code_list block appears when the row carries one.
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"), "mtrl_code_list");
            vo.addInfoComponent(defineInfo);
        }

        // ---------------- 按钮组件 ---------------
        // 当前步骤是scan_lotno、下一步是input_qty、返回到单据选择步骤
        String lastStep = PdaUtils.getCurrentStep(params);
        // Submitting this screen sends scan_lotno, so checkLotno runs and the quantity screen
        // follows.
        String currentStep = "scan_lotno";
        String nextStep = "input_qty";
        String returnStep = "select_change_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        // Last and return buttons only; enter on the text box moves the flow forward.
        vo.addShowButtonComponent("lastButton", "returnButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 扫描仓位
    private void getPdaHtmlVoByStepStoreLoc(DataRow params, DataRow result) {
        // Builds the location scan screen. The location box sets require "n", so an empty submit
        // is allowed and the scan_storeloc case then goes to material scanning without calling
        // checkStoreloc.
        PdaHtmlVo vo = new PdaHtmlVo();

        // ---------------- 表单组件 ---------------
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("scannerStorelocCodeForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code")
                        .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep").setRequire("n"));
        // The form name scannerStorelocCodeForm differs from the other scan screens' names.
        vo.setFormComponent(formComponent);

        // ---------------- 提示组件 ---------------
        // 扫描信息提示
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"), "mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");
        // 根据选择的原料信息，查询原料替换前和替换后的信息
        DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
        // Row 0 of the cached table is the working row and must exist.
        DataRow changeMtrlRow = mtrlList.get(0);

        // 查询当前原料的信息并补充到当前行
        DataRow mtrlBeList = wmsMtrlChangeByMtrlService.getPdaMtrlBeByMtrlList(changeMtrlRow);
        // As on the material screen, the first looked-up row is merged into the working row before
        // anything is displayed.
        DataTable changeMtrlList = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);
        // If the lookup returns no rows, the working row is used as sent.
        if (changeMtrlList.isNotEmpty()) {
            changeMtrlRow.addAll(changeMtrlList.get(0));
        }

        // The after-change material comes from the merged row.
        DataRow beAndAf = wmsMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);

        // 显示根据之前步骤筛选过的原料信息（不一定是下方table中已选中的）
        scanInfoComponent
                .addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
        scanInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"), "wms_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003", changeMtrlRow.getNumeric("cmp_qty"), changeMtrlRow.getNumeric("uncmp_qty")), "uncmp_qty");
        // sku_code and lotno lines appear only when non-empty. No location line is added, since
        // none has been scanned yet at this step.
        if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code");
        }
        if (changeMtrlRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno");
        }
        scanInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"), "wms_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"), "wms_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_code"), afRow.getString("mtrl_code"), "wms_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_name"), afRow.getString("mtrl_name"), "wms_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_desc"), afRow.getString("mtrl_desc"), "wms_change_af_mtrl_desc");
        vo.addInfoComponent(scanInfoComponent);

        // 如果存在多个原料的不标准信息，在列表中补充显示
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            // The mtrl_code_list block is added when the working row carries one.
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"), "mtrl_code_list");
            vo.addInfoComponent(defineInfo);
        }

        // ---------------- 按钮组件 ---------------
        // 当前步骤是scan_storeloc、下一步是scan_mtrl、返回到单据选择步骤
        String lastStep = PdaUtils.getCurrentStep(params);
        // Submitting sends scan_storeloc back to the entry method, which checks any entered
        // location and then routes on is_step.
        String currentStep = "scan_storeloc";
        String nextStep = "scan_mtrl";
        String returnStep = "select_change_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        // The skip and return buttons are shown; there is no last button on this screen.
        vo.addShowButtonComponent("skipButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Builds the screen shown after a successful save. It reports the saved line, then either
        // closes the document or loops back for the next material.
        PdaHtmlVo vo = new PdaHtmlVo();

        // ---------------- 提示组件 ---------------
        DataRow changeMtrlRow = params.getObject("ds_mtrl_change_mtrl_be", DataRow.class);
        // 历史信息提示
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.group_no"), params.getString("group_no"))
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.change_qty"), params.getString("history_change_qty"));
        // changeMtrlRow is read from params under ds_mtrl_change_mtrl_be and is expected to be
        // present here; only its sku_code and lotno are shown, and only when non-empty. The other
        // history values are read directly from params.
        if (changeMtrlRow.existsAndNotEmpty("sku_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"));
        }
        if (changeMtrlRow.existsAndNotEmpty("lotno")) {
            historyInfoComponent.addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), params.getString("mtrl_desc"));
        // The history block uses InfosComponentHandler with the "last operation" label, so it is
        // shown separately from the scan info blocks.
        vo.addInfoComponent(historyInfoComponent);

        // 查询剩余的原料列表，为空说明单据已执行完毕，回到单据选择步骤并清除一些参数
        params.setObject("is_all", "y");
        // is_all is set to "y" in params before the whole params row is passed as the query, so
        // later reads of params see the flag as well.
        DataRow mtrlBeList = wmsMtrlChangeByMtrlService.getPdaMtrlBeByMtrlList(params);
        // mtrlBeDable holds the document lines that remain after the save.
        DataTable mtrlBeDable = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);

        // currentStep starts empty and is replaced in both branches below before use.
        String currentStep = "";
        // No remaining lines means the document is finished.
        if (mtrlBeDable.isEmpty()) {
            // cust_code, store_code and mtrl_change_code are passed to the dialog as the fields to
            // clear, so the next document is chosen from a blank selection.
            List<String> clearsList = new ArrayList<>();
            clearsList.add("cust_code");
            clearsList.add("store_code");
            clearsList.add("mtrl_change_code");
            // A finished document goes back to the selection step; all four step slots use that
            // step name.
            currentStep = "select_change_code";
            // The tip shows mas.msg.1005 formatted with the document code, then jumps to
            // select_change_code with setCloseTime(2000).
            vo.addStep(currentStep, currentStep, currentStep, currentStep);
            // 提示成功 、跳转、清除参数
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("mas.msg.1005", params.getString("mtrl_change_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .setClears(clearsList)
                    .setCloseTime(2000));
        } else {
            // The message depends on whether the saved line's group still has remaining lines.
            String message = "";
            // Each remaining row's group_no is compared as an int with the group_no recorded in
            // params by earlier screens. For example, remaining groups 1 and 3 against a saved
            // group 2 give no match, so mas.msg.1006 formatted with 2 is shown instead of the
            // generic success text.
            boolean anyMatch = mtrlBeDable.stream().anyMatch(row -> row.getInt("group_no") == params.getInt("group_no"));
            if (anyMatch) {
                message = messageHelper.get("common.ui.pda.operatesuccess");
            } else {
                message = messageHelper.getAsFormat("mas.msg.1006", params.getObject("group_no"));
            }
            // The loop restarts at location scanning when the checkbox was "y", otherwise at
            // material scanning, which matches the routing of the mtrl_list case.
            if ("y".equals(params.getString("is_scan_storeloc"))) {
                currentStep = "scan_storeloc";
            } else {
                currentStep = "scan_mtrl";
            }
            // All step slots are set to the restart step, and the tip jumps there.
            // setUpdateCacheComponent then refreshes the client's cached table and adds the scan
            // info for the newly selected row.
            vo.addStep(currentStep, currentStep, currentStep, currentStep);
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(message)
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .setCloseTime(2000));
            // 刷新缓存表并选中当前行
            setUpdateCacheComponent(params, vo);
        }

        // currentStep here is select_change_code, scan_storeloc or scan_mtrl, depending on the
        // branch taken.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 处理刷新缓存表组件方法
     *
     * @param params：参数
     * @param vo：页面视图实体类
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        // The remaining-lines query is run again here, with the same is_all flag, because this
        // method also needs the list itself.
        DataTable mtrlList = params.getObject("change_mtrl_be_table", DataTable.class);
        // The old working row is the anchor for choosing the selected row in the refreshed table.
        DataRow dtRow = mtrlList.get(0);
        params.setObject("is_all", "y");
        // params is passed whole as the query filter, exactly as in the caller.
        DataRow mtrlBeList = wmsMtrlChangeByMtrlService.getPdaMtrlBeByMtrlList(params);
        DataTable mtrlBeDable = mtrlBeList.getObject("change_mtrl_be_table", DataTable.class);

        // 列表为空时无需刷新
        if (mtrlBeDable.isEmpty()) {
            // An empty result means there is nothing to refresh, and no scan info block is added.
            return;
        }
        // 缓存组件表中，需要根据哪些字段来判断是否当前选中行
        String[] compareColumns = {"group_no", "mtrl_code"};
        // 刷新缓存表组件，并按比较字段定位选中行
        PdaUtils.setUpdateCacheComponent(params, "change_mtrl_be_table", true, dtRow, compareColumns, mtrlBeDable, vo);
        // PdaUtils refreshes the cached change_mtrl_be_table from mtrlBeDable, selecting the row
        // whose group_no and mtrl_code match dtRow. The update flag then tells the client to
        // replace its copy.
        vo.getCacheComponent().setUpdateTable("y");

        // ---------------- 提示组件 ---------------
        DataRow changeMtrlRow = vo.getCacheComponent().getSelectRow();
        // 扫描信息提示
        InfoComponent updateInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.mtrl_change_code"), params.getString("mtrl_change_code"), "mtrl_change_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");
        // 根据选择的原料信息，查询原料替换前和替换后的信息
        DataRow beAndAf = wmsMtrlChangeByMtrlService.getMasChangeBeMtrlList(changeMtrlRow);
        // changeMtrlRow here is the row the cache component selected. The after-change material is
        // looked up from it.
        DataRow afRow = beAndAf.getObject("change_mtrl_af_row", DataRow.class);

        // Unlike the other screens, sku_code and lotno are added below without a non-empty check,
        // so they appear even when blank.
        updateInfoComponent.addInfo(messageHelper.get("column.group_no"), changeMtrlRow.getString("group_no"), "group_no");
        updateInfoComponent
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_code"), changeMtrlRow.getString("mtrl_code"), "wms_change_be_mtrl_code")
                .addInfo(messageHelper.get("mas.msg.1002"), messageHelper.getAsFormat("mas.msg.1003", changeMtrlRow.getNumeric("cmp_qty"), changeMtrlRow.getNumeric("uncmp_qty")), "uncmp_qty")
                .addInfo(messageHelper.get("column.sku_code"), changeMtrlRow.getString("sku_code"), "sku_code")
                .addInfo(messageHelper.get("column.lotno"), changeMtrlRow.getString("lotno"), "lotno")
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_name"), changeMtrlRow.getString("mtrl_name"), "wms_change_be_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_be_mtrl_desc"), changeMtrlRow.getString("mtrl_desc"), "wms_change_be_mtrl_desc")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_code"), afRow.getString("mtrl_code"), "wms_change_af_mtrl_code")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_name"), afRow.getString("mtrl_name"), "wms_change_af_mtrl_name")
                .addInfo(messageHelper.get("column.wms_change_af_mtrl_desc"), afRow.getString("mtrl_desc"), "wms_change_af_mtrl_desc");
        // This info block is named scanInfo, the same name the scan screens use.
        vo.addInfoComponent(updateInfoComponent);

        // 如果存在多个原料的不标准信息，在列表中补充显示
        if (changeMtrlRow.existsAndNotEmpty("mtrl_code_list")) {
            // The extra mtrl_code_list block follows the same rule as on the other screens.
            InfoComponent defineInfo = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mas.msg.1029"), "defineInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), changeMtrlRow.getString("mtrl_code_list"), "mtrl_code_list");
            vo.addInfoComponent(defineInfo);
        }
    }

    // 第二步，详细单据信息页面
    private void getPdaHtmlVoByStepDetailed(DataRow params, DataRow result) {
        // The table is named change_mtrl_be_table. That name is the params key that every later
        // screen reads row 0 from, so the two must stay in step.
        TableComponent mtrlBeTableComponent = new TableComponentHandler().build();
        mtrlBeTableComponent.setBaseData("table", null, "change_mtrl_be_table");
        // org_code is the only column registered with "y" as its second argument; all other
        // columns use "n".
        mtrlBeTableComponent.addColModel("org_code", "y", null, null);
        mtrlBeTableComponent.addColModel("group_no", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_code", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_name", "n", null, null);
        mtrlBeTableComponent.addColModel("mtrl_desc", "n", null, null);
        mtrlBeTableComponent.addColModel("cmp_qty", "n", null, null);
        mtrlBeTableComponent.addColModel("uncmp_qty", "n", null, null);
        mtrlBeTableComponent.addColModel("dosage", "n", null, null);
        mtrlBeTableComponent.addColModel("change_qty", "n", null, null);
        mtrlBeTableComponent.addColModel("sku_code", "n", null, null);
        mtrlBeTableComponent.addColModel("sku_name", "n", null, null);
        mtrlBeTableComponent.addColModel("lotno", "n", null, null);
        // The heat_code, cast_no and frgd_lotno columns are added only when
        // grantHelper.enableMas() is true.
        if (grantHelper.enableMas()) {
            mtrlBeTableComponent.addColModel("heat_code", "n", null, null);
            mtrlBeTableComponent.addColModel("cast_no", "n", null, null);
            mtrlBeTableComponent.addColModel("frgd_lotno", "n", null, null);
        }
        mtrlBeTableComponent.addColModel("remark", "n", null, null);
        // setNullTableNotToNext is set to "y" on the table.
        mtrlBeTableComponent.setNullTableNotToNext("y");
        // group_no is registered as the table's primary key.
        mtrlBeTableComponent.addPrimaryKeys("group_no");
        // Rows are not filled here; the client loads them from this URL.
        mtrlBeTableComponent.setUrl("/wms/wmsStockManageAttr/getPdaMtrlBeByMtrlList");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "mtrl_list";
        // 根据是否勾选需要获取仓位信息，判断下一步是进入仓位还是原料条码
        String nextStep = "scan_storeloc";
        String lastStep = "select_change_code";
        String returnStep = "select_change_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        vo.addTableComponent(mtrlBeTableComponent);
        // Next, refresh and select-bill buttons are shown. They are all declared on the start
        // screen, which is why only their names are given here.
        vo.addShowButtonComponent("nextButton", "refreshButton", "selectBillButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStartStep(DataRow dataRow, DataRow result) {
        // The start screen is a form of four selector boxes and one checkbox. The organisation box
        // defaults to authorityHelper.getDefOrgCode("select"), and cust_code is optional.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgForm");
        formComponent.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.cust_code")).setName("cust_code")
                        .setRequire("n").setSelectorCode("bs_cust"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code")).setName("store_code")
                        .setSelectorCode("bs_store"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mtrl_change_code")).setName("mtrl_change_code")
                        .setSelectorCode("wms_mtrl_change"))
                .addComponent(new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "is_scan_storeloc")
                        .setRequire("n").addParams("y", messageHelper.get("mas.msg.0569"), null, messageHelper.get("mas.msg.1030"))
                        .setDefaultValue(null));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_change_code";
        String nextStep = "mtrl_list";
        // 上一步和返回都使用当前步骤，下一步进入原料列表
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        // Its only step setting is that next goes to mtrl_list; last, current and return all stay
        // on select_change_code.
        vo.setFormComponent(formComponent);

        // All six buttons are declared once here, with only next visible. Later screens reveal
        // buttons by these names through addShowButtonComponent, so a renamed button must be
        // renamed in both places. The select-bill button jumps to select_change_code and the
        // return button jumps to mtrl_list.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("selectBillButton").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_change_code"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.1028"))
                        .setName("skipButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("mtrl_list").setHide("y"));
        // The start screen passes the incoming request row, named dataRow here, in the same way
        // the other builders pass params.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }
}
