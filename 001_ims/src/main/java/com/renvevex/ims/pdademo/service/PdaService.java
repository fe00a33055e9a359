/*
 * Builds the server side of a multi-step handheld scanning flow: each request names the step the
 * client is on, and the service answers with the page for the step that follows. getTestPdaData
 * reads current_step and next_step from opts and dispatches to one private builder. Each builder
 * assembles form, table, info, dialog, skip or cache components into a PdaHtmlVo and passes it,
 * with its step name, opts and result, to the inherited setVueJsonObj. Later builders expect opts
 * to carry values from earlier pages, such as isValid from the first form and the selected
 * mtrltable rows. Confirmation prompts are raised as ClientConfirmException and turned into a
 * confirm response in the dispatcher, while BusinessException propagates to the caller.
 */
package com.renvevex.ims.pdademo.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.BoolComponent;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DateComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.BoolComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.FileComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NotifyComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextareaComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA页面编排流程示例
 */
public class PdaService extends BasePdaService {

    @Autowired
    private RequestHelper requestHelper;
    /**
     * Source of table rows: setUpdateCacheComponent queries the material table through it, and
     * getMpTablePdaData and getMtrlRecTablePdaData simply delegate to it.
     */
    @Autowired
    private PdaTableService pdaTableService;

    /**
     * 页面步骤
     */
    private static enum Step {
        /**
         * The constant names double as step strings through toString(), so renaming one changes
         * the value compared in the dispatcher and sent in addStep. Some step strings, such as
         * start, scanMtrlCode, scanExtLpnMpTable and table_clear, exist only as literals and have
         * no constant here.
         */
        orgCode, mpTable, recTable, scanExtLpn, scanLpn, scanQty, scanForm
    }

    /**
     * 主入口函数，按current_step和next_step生成对应步骤的页面
     */
    public DataRow getTestPdaData(DataRow opts) {
        // The returned row is the one every builder receives. An unrecognised current_step matches
        // no case, because the switch has no default, so the row comes back empty.
        DataRow result = DataRowImpl.create();
        // A missing or empty current_step becomes "start". This also keeps the switch from being
        // handed null, which would throw a NullPointerException.
        String currentStep = opts.existsAndNotEmpty("current_step") ?
                opts.getString("current_step") : null;
        if (StringUtils.isBlank(currentStep)) currentStep = "start";
        // next_step only matters in the mpTable and scanLpn cases. Defaulting it to "end" means
        // that, in those cases, neither the recTable branch nor the submit branch is taken.
        String nextStep = opts.existsAndNotEmpty("next_step") ?
                opts.getString("next_step") : null;
        if (StringUtils.isBlank(nextStep)) nextStep = "end";
        try {
            // The case labels name the step the client has just left, and each case builds the
            // page for the step after it. For example, current_step "orgCode" produces the mpTable
            // page.
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStepOrgCode(result, opts);
                    break;
                case "orgCode":
                    // orgcode is forced to "001" before validateDataByOrgCode prints opts, so the
                    // printed parameters already show it. The mtrl-driven quantity page also uses
                    // org_code "001" when it selects a row.
                    opts.setString("orgcode", "001");
                    validateDataByOrgCode(result, opts);
                    getPdaHtmlVoByMpTable(result, opts);
                    break;
                case "mpTable":
                    // Only an explicit next_step of "recTable" opens the recommendation table. Any
                    // other value, including the default "end", continues to the container LPN
                    // scan page.
                    if (StringUtils.equals(Step.recTable.toString(), nextStep)) {
                        getPdaHtmlVoByRecTable(result, opts);
                    } else {
                        getPdaHtmlVoByScanExtLpn(result, opts);
                    }
                    break;
                case "scanExtLpn":
                    validateDataByScanExtLpn(result, opts);
                    // isValid comes from the bool field on the start page. "y" routes to the
                    // material-code scan, while anything else, including a missing value read as
                    // "", routes to the LPN scan.
                    if ("y".equals(DataRowUtils.getStringOrDef(opts, "isValid", ""))) {
                        getPdaHtmlVoByScanMtrlCode(result, opts);
                    } else {
                        getPdaHtmlVoByScanLpn(result, opts);
                    }
                    break;
                // This step string is set as current_step by getPdaHtmlVoByScanExtLpnMpTable, so
                // leaving that page always leads to the LPN scan page.
                case "scanExtLpnMpTable":
                    getPdaHtmlVoByScanLpn(result, opts);
                    break;
                case "scanMtrlCode":
                    getPdaHtmlVoByScanQtyByMtrl(result, opts);
                    break;
                case "scanLpn":
                    // The first submit request lacks confirm_button_yes, or has it as "n", so a
                    // confirm prompt is raised. When a later request carries another value, a
                    // BusinessException is thrown, which this method does not catch and which ends
                    // the request with an error.
                    if ("submit".equals(nextStep)) {
                        if (opts.notExistsOrIsEmpty("confirm_button_yes")
                                || "n".equals(opts.getString("confirm_button_yes"))) {
                            throw new ClientConfirmException("confirm_button_yes", "弹窗确认【是】按钮发送2此请求问题");
                        } else {
                            throw new BusinessException("此处抛出异常中断流程。");
                        }
                    } else {
                        // For every other next_step, a confirm prompt keyed confirm_button_in must
                        // be answered first. Only a request whose flag is present and not "n"
                        // reaches the quantity page.
                        if (opts.notExistsOrIsEmpty("confirm_button_in")
                                || "n".equals(opts.getString("confirm_button_in"))) {
                            throw new ClientConfirmException("confirm_button_in", "弹窗确认confirm_button点击【是】后缓存问题");
                        } else {
                            getPdaHtmlVoByScanQty(result, opts);
                        }
                    }
                    break;
                case "scanQty":
                    // Quantities of 2000 or more get the end page, which jumps back to orgCode.
                    // Smaller quantities, for example 150, get the end-skip page, which returns to
                    // scanMtrlCode.
                    if (NumberUtils.greaterEqual(opts.getNumeric("lpnqty"), 2000)) {
                        getPdaHtmlVoByEnd(result, opts);
                    } else {
                        getPdaHtmlVoByEndSkip(result, opts);
                    }
                    break;
                case "scanForm":
                    getPdaHtmlVoByEnd(result, opts);
                    break;
                // Unlike the other builders, this one takes opts first and result second.
                case "table_clear":
                    getPdaHtmlVoByStepTableClear(opts, result);
                    break;
            }
        } catch (ClientConfirmException e) {
            // Confirm prompts thrown by any builder land here. PdaUtils builds the confirm
            // response from the exception's flag name and message, opts and the partly filled
            // result, and that response replaces result.
            return PdaUtils.convertToConfirmVoDefault(e, opts, result);
        }
        return result;
    }

    /**
     * Finishing a document. Without a confirm_next_mo answer it throws ClientConfirmException,
     * which the dispatcher turns into a prompt. Once the flag is set and not "n", it shows a
     * completion dialog that sends the client back to orgCode. The step list is built before the
     * check, but it only reaches setVueJsonObj on the confirmed path.
     */
    private void getPdaHtmlVoByStepTableClear(DataRow opts, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.orgCode.toString();
        vo.addStep(Step.orgCode.toString(), currentStep, Step.mpTable.toString(), Step.mpTable.toString());
        if (opts.notExistsOrIsEmpty("confirm_next_mo") || "n".equals(opts.getString("confirm_next_mo"))) {
            throw new ClientConfirmException("confirm_next_mo", "弹窗确认");
        } else {
            // The dialog's tool-button function is skipToStep with target orgCode, so closing it
            // restarts the flow at the first page.
            DialogComponent successDialog = new DialogComponentHandler().build().setMessage("单据操作完成。")
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(Step.orgCode.toString());
            vo.setDialogComponent(successDialog);
            this.setVueJsonObj(result, vo, currentStep, opts);
        }
    }

    /**
     * Builds a second, multi-select LPN table whose rows load from the mptable URL. The step
     * string it reports, scanExtLpnMpTable, is the dispatcher case that moves on to the LPN scan
     * page.
     */
    private void getPdaHtmlVoByScanExtLpnMpTable(DataRow result, DataRow opts) {
        TableComponent lpnTableComponent = new TableComponentHandler().build();
        lpnTableComponent.setBaseData("table", "LPN列表第二个Tab", "lpntable");
        lpnTableComponent.addColModel("lpn", "n", null, null);
        // The fourth argument names a client-side format function for lpn_qty. The other columns
        // pass null there.
        lpnTableComponent.addColModel("lpn_qty", "n", null, "defineFormatFunc");
        lpnTableComponent.addColModel("mtrl_code", "n", null, null);
        lpnTableComponent.setMultiSelect("y");// 允许多选
        lpnTableComponent.setUrl("/system/pda/mptable");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scanExtLpnMpTable";
        vo.addStep(Step.scanExtLpn.toString(), currentStep, Step.scanLpn.toString(), Step.orgCode.toString());
        vo.addTableComponent(lpnTableComponent);
        vo.addShowButtonComponent("returnButton", "nextButton", "refreshButton");
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * End page reached from scanQty when lpnqty is at least 2000, and from scanForm with any
     * quantity. A fixed history info block is always shown, and the dialog chosen depends on
     * lpnqty.
     */
    private void getPdaHtmlVoByEnd(DataRow result, DataRow opts) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build();
        historyInfoComponent.setBaseData("最近操作记录", "historyInfo");
        historyInfoComponent.addInfo("LPN", "LPN202208150001").addInfo("数量", "200")
                .addInfo("批次号", "").addInfo("物料编码", "SMT00075")
                .addInfo("物料名称", "SMT00075 多层陶瓷电容，C0G，0.75pf,+_0.25pf,50V ,0402mm");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.scanLpn.toString();
        vo.addStep(Step.scanExtLpn.toString(), currentStep, Step.scanQty.toString(), Step.mpTable.toString());
        vo.addInfoComponent(historyInfoComponent);
        // opts.getInt reads the quantity here, while the dispatcher compared it with getNumeric.
        // Both read the same lpnqty key.
        int lpnqty = opts.getInt("lpnqty");
        // Below 200, for example 150, a scanTip dialog closes itself and returns to scanLpn so the
        // next LPN can be scanned. It also names a client function to run after the dialog.
        if (lpnqty < 200) {
            DialogComponent successDialog = new DialogComponentHandler().build();
            successDialog.setTag("scanTip").setMessage("操作成功。");
            successDialog.setAfterToolBtnFn("skipToStep");
            successDialog.setSkipToStep(Step.scanLpn.toString());
            successDialog.setCloseTime(2000); // 2秒后自动关闭的弹框
            successDialog.setAfterDialogFn("define_after_dialog_fn");
            vo.setDialogComponent(successDialog);
        } else if (lpnqty >= 2000) {
            DialogComponent successDialog = new DialogComponentHandler().build()
                    .setMessage("操作成功。").setCloseTime(2000).setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(Step.orgCode.toString());// 定义循环
            vo.setDialogComponent(successDialog);
        } else { // 200 <= lpnqty < 2000 时
            ButtonComponent okButton = new ButtonComponent("button", "扫描组织", "ok");
            okButton.setTrigger("click");
            okButton.setAfterToolBtnFn("skipToStep");
            okButton.setSkipToStep(Step.orgCode.toString());// 定义循环
            ButtonComponent mpTasbleButton = new ButtonComponent("button", "备料表格", "ok2");
            mpTasbleButton.setTrigger("click");
            mpTasbleButton.setAfterToolBtnFn("skipToStep");
            mpTasbleButton.setSkipToStep(Step.mpTable.toString());
            DialogComponent successDialog = new DialogComponent();
            successDialog.setTag("dialog").setMessage("工单备料完成，请备料下一个工单。")
                    .addButtonComponent(okButton);
            vo.setDialogComponent(successDialog);
        }
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * Quantity page result for lpnqty under 2000. It records a success row and returns to the
     * material-code scan instead of the LPN scan. It also attaches a skip-after-delete component
     * keyed on the mpTable step.
     */
    private void getPdaHtmlVoByEndSkip(DataRow result, DataRow opts) {
        // The flag is written into opts before setVueJsonObj, which receives opts, so it travels
        // with this response.
        opts.setString("table_clear_test", "exists");
        InfoComponent historyInfoComponent = new InfosComponentHandler().build();
        historyInfoComponent.setBaseData("最近操作记录", "historyInfo");
        // Unlike getPdaHtmlVoByEnd, the quantity and material code here come from the request
        // rather than fixed literals.
        historyInfoComponent.addInfo("数量", opts.getInt("lpnqty"))
                .addInfo("批次号", "").addInfo("物料编码", opts.getString("mtrl_code"))
                .addInfo("物料名称", "SMT00075 多层陶瓷电容，C0G，0.75pf,+_0.25pf,50V ,0402mm");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.scanLpn.toString();
        // The step list names scanMtrlCode as the current step, while currentStep holds scanLpn,
        // and it is scanLpn that is handed to setVueJsonObj.
        vo.addStep(Step.scanExtLpn.toString(), "scanMtrlCode", Step.scanQty.toString(), Step.mpTable.toString());
        vo.addInfoComponent(historyInfoComponent);
        DialogComponent successDialog = new DialogComponentHandler().build();
        successDialog.setTag("scanTip").setMessage("操作成功。");
        successDialog.setAfterToolBtnFn("skipToStep");
        successDialog.setSkipToStep("scanMtrlCode");
        successDialog.setCloseTime(2000); // 2秒后自动关闭的弹框
        successDialog.setAfterDialogFn("define_after_dialog_fn");
        vo.setDialogComponent(successDialog);
        // Points the skip-after-delete action at the mpTable step. The primary-key names tell it
        // which columns identify a row of that table.
        SkipComponent skipAfterDeleteComponent = new SkipAfterDeleteComponentHandler().build()
                .setTableStepName(Step.mpTable.toString()).addPrimaryKeys("org_code", "mtrl_code", "mtrl_name")
                .addPrimaryKeys("mtrl_code").addPrimaryKeys("mtrl_name");
        vo.setSkipComponent(skipAfterDeleteComponent);
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * Builds a scan form with a lot number, a supplier code and a three-level radio group, plus
     * the current quantity. It reports scanForm as its step, and the dispatcher answers that step
     * with getPdaHtmlVoByEnd.
     */
    private void getPdaHtmlVoByScanForm(DataRow result, DataRow opts) {
        // 构造界面参数
        FormComponent formComponent = new FormComponentHandler().build();
        // Marks the form as a scan form. The lot field's enter trigger, set below, submits
        // straight to the next step.
        formComponent.setScanForm("y");
        formComponent.setBaseData("form","","scanForm");
        InputComponent scanInput = new TextBoxComponentHandler().build()
                .setBaseDataOverride("textBox", "批次", "lotno")
                .setRequire("y").setFocus("y")
                .setTriggerOverride("enter")// 回车
                .setAfterToolBtnFnOverride("submitNextStep");
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);

        InputComponent supCodeInput = new TextBoxComponentHandler().build().setBaseData("textBox", "供应商编码", "supCode");
        supCodeInput.setRequire("y");
        formComponent.addComponent(supCodeInput);

        CheckBoxComponent radioComponent = new RadioComponentHandler().build();
        radioComponent.setBaseData("radio","层级","level");
        radioComponent.addParams(1,"一");
        radioComponent.addParams(2,"二");
        radioComponent.addParams(3,"三");
        formComponent.addComponent(radioComponent);

        // getInt reads lpnqty from opts, so the value shown is whatever the previous quantity page
        // submitted.
        int lpnqty = opts.getInt("lpnqty");

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .appendScanInfo("数量", lpnqty, null);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.scanForm.toString();
        // Unlike the other pages, this step list starts from scanQty and moves on to scanLpn.
        vo.addStep(Step.scanQty.toString(), currentStep, Step.scanLpn.toString(), Step.mpTable.toString());
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("selectMoButton", "returnButton", "lastButton", "nextButton");
        vo.addInfoComponent(scanInfoComponent);
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * Validates a quantity without throwing for confirmation. Under 100 it stops the flow with a
     * BusinessException. At 100 or more, when confirmover is unanswered or "n", it writes the
     * confirm flags straight into result and lets the inherited setDefaultPdaHtmlVoByConfirm fill
     * the rest of the prompt.
     */
    private void validateDataByScanQty(DataRow result, DataRow opts) {
        int lpnqty = opts.getInt("lpnqty");
        if (lpnqty < 100) {
            throw new BusinessException("lpn数量必须>=100");
        }
        String confirmOverName = "confirmover";
        // When confirmover is present and not "n", nothing is written, so result is left unchanged
        // for the caller.
        if (opts.notExistsOrIsEmpty(confirmOverName) || "n".equals(opts.getString(confirmOverName))) {
            result.setString("confirm", "y");
            result.setString("confirmName", confirmOverName);
            result.setString("confirmMessage", "物料超发，是否继续操作？");
            this.setDefaultPdaHtmlVoByConfirm(result, opts);
        }
    }

    /**
     * Quantity page on the material-code path. It is reached after scanMtrlCode, and its skip
     * component preselects the scanned material in the mpTable step.
     */
    private void getPdaHtmlVoByScanQtyByMtrl(DataRow result, DataRow opts) {
        // 构造界面参数
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");
        InputComponent scanInput = new IntComponentHandler().build()
                .setBaseDataOverride("int", "请输入数量", "lpnqty")
                .setRequire("y").setFocus("y")
                .setTriggerOverride("enter")// 回车
                .setAfterToolBtnFnOverride("submitNextStep");
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);

        // The row used to preselect in mpTable carries org_code "001", matching the value the
        // dispatcher forces at orgCode, plus the scanned mtrl_code.
        DataRow selectRow = DataRowImpl.create();
        selectRow.setString("org_code", "001");
        selectRow.setString("mtrl_code", opts.getString("mtrl_code"));

        // The skip component targets the mpTable step and identifies its rows by the listed keys.
        // The selectRow supplies the values to match.
        SkipComponent skipComponent = new SkipComponentHandler().build().setTableStepName(Step.mpTable.toString())
                .addPrimaryKeys("org_code", "mtrl_code", "mtrl_name")
                .addPrimaryKeys("mtrl_code").addPrimaryKeys("mtrl_name")
                .setSelectRow(selectRow);

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setSkipComponent(skipComponent);
        String currentStep = Step.scanQty.toString();
        // The step list starts from scanMtrlCode, so going back from this page returns to the
        // material scan rather than the LPN scan.
        vo.addStep("scanMtrlCode", currentStep, Step.scanLpn.toString(), Step.mpTable.toString());
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("selectMoButton", "returnButton", "lastButton", "nextButton", "skipButton");
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * Quantity page on the LPN path, reached once both scanLpn confirm prompts are answered. It
     * also advances the cached material-table selection through setUpdateCacheComponent.
     */
    private void getPdaHtmlVoByScanQty(DataRow result, DataRow opts) {
        // 构造界面参数
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");
        InputComponent scanInput = new IntComponentHandler().build()
                .setBaseDataOverride("int", "请输入数量", "lpnqty")
                .setRequire("y").setFocus("y")
                .setTriggerOverride("enter")// 回车
                .setAfterToolBtnFnOverride("submitNextStep");
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);
        // The scanned value is copied into opts under "lpn" before setUpdateCacheComponent and
        // setVueJsonObj run. Both receive opts and so see the LPN under that key.
        String lpnQrcode = opts.getString("lpnQrcode");
        opts.setString("lpn", lpnQrcode);
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.scanQty.toString();
        vo.addStep(Step.scanLpn.toString(), currentStep, Step.scanLpn.toString(), Step.mpTable.toString());
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("selectMoButton", "returnButton", "lastButton", "nextButton", "skipButton");
        // This passes true, so the cache component is told to update the info blocks as well as
        // the table.
        this.setUpdateCacheComponent(opts, "mtrltable", true, vo);
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * 根据当前选中行设置缓存组件，并选中表格中往后第二行(超出则回到第一行)
     * @param opts
     * @param tableName
     * @param isUpdateInfos
     * @param vo
     */
    private void setUpdateCacheComponent(DataRow opts, String tableName, boolean isUpdateInfos, PdaHtmlVo vo) {
        // opts must carry the named table with at least one selected row. Its first row's rownum
        // is the starting point.
        DataTable selectTable = opts.getObject(tableName, DataTable.class);
        DataRow selectRow = selectTable.get(0); // 选中物料rowNumber
        // The full table is queried again through pdaTableService with the same opts, and its size
        // bounds the new position.
        DataTable dataTable = this.pdaTableService.getMpTablePdaData(opts).getObject(tableName, DataTable.class);
        int maxSize = dataTable.getRows().size();
        // rownum is stored as a string, so a value that is not numeric makes parseInt throw
        // NumberFormatException.
        int curRowNum = Integer.parseInt(selectRow.getString("rownum"));
        // Jumps two rows ahead and wraps to row 1 past the end. With 5 rows, row 2 gives 4, row 3
        // gives 5, and row 4 gives 1 because 6 > 5.
        int rownum = curRowNum + 2 > maxSize ? 1 : curRowNum + 2;
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setRownum(String.valueOf(rownum));
        cacheComponent.setUpdateInfos(isUpdateInfos ? "y" : "n");
        cacheComponent.setUpdateTable("y");
        // rownum is 1-based, so row 4 is read from index 3 of the freshly queried table and
        // becomes the cached selection.
        cacheComponent.setSelectRow(dataTable.get(rownum - 1));
        vo.setCacheComponent(cacheComponent);
        DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();
        String newLpn = opts.getString("lpnQrcode");
        // The material code shown comes from the newly selected cached row, not from the row the
        // user had selected.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().appendScanInfo("LPN",
                "lpnQrcode", "lpn")
                .addInfo("Cache修改后的容器LPN", "XXXX", "scanExtLpnInfoLabel")
                .addInfo("物料编码", selectMtrlDtRow.getString("mtrl_code"), "mtrl_code");
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * 扫描LPN二维码步骤
     *
     * @param result
     * @param opts
     */
    private void getPdaHtmlVoByScanLpn(DataRow result, DataRow opts) {
        // 构造界面参数
        FormComponent formComponent = new FormComponentHandler().build();
        // LPN scan page. The required text box submits on enter, and the page shows the container
        // LPN scanned on the previous page.
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");
        InputComponent scanInput = new TextBoxComponentHandler().build()
                .setBaseDataOverride("textBox", "请扫描LPN二维码", "lpnQrcode")
                .setRequire("y").setFocus("y")
                .setTriggerOverride("enter")// 回车
                .setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanInput);

        // extLpn is optional on the previous page, so the info line may show null when nothing was
        // scanned.
        String extLpn = opts.existsAndNotEmpty("extLpn") ? opts.getString("extLpn") : null;
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
        scanInfoComponent.setBaseData("扫描信息", "scanInfo");
        // The third argument tags this info line as scanExtLpnInfoLabel, the same tag the
        // container-LPN page gives its own container line.
        scanInfoComponent.addInfo("修改后的容器LPN", extLpn, "scanExtLpnInfoLabel");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.scanLpn.toString();
        // The next step listed is scanQty, which the dispatcher reaches from scanLpn only after
        // the confirm_button_in prompt is answered.
        vo.addStep(Step.scanExtLpn.toString(), currentStep, Step.scanQty.toString(), Step.mpTable.toString());
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("selectMoButton", "returnButton", "lastButton", "nextButton", "skipButton",
                "cacheConfirmButton", "submit");
        vo.addInfoComponent(scanInfoComponent);
         // A notify dialog with a single ok_btn button is attached to every LPN scan page
         // response.
         DialogComponent dialogComponent = new NotifyComponentHandler().build().setMessage("这是个啥也没做的弹窗提示。").addButtonComponent(new ButtonComponentHandler().build().setLabel("确定").setName("ok_btn"));
         vo.setDialogComponent(dialogComponent);

        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    private void getPdaHtmlVoByScanMtrlCode(DataRow result, DataRow opts) {
        // 构造界面参数
        FormComponent formComponent = new FormComponentHandler().build();
        // Material-code scan page, reached from scanExtLpn when isValid is "y". Entering a code
        // and pressing enter submits scanMtrlCode, which leads to the quantity page.
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");
        InputComponent scanInput = new TextBoxComponentHandler().build()
                .setBaseDataOverride("textBox", "请扫描物料编码", "mtrl_code")
                .setRequire("y").setFocus("y")
                .setTriggerOverride ("enter")// 回车
                .setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanInput);

        String extLpn = opts.existsAndNotEmpty("extLpn") ? opts.getString("extLpn") : null;
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
        scanInfoComponent.setBaseData("扫描信息", "scanInfo");
        // opts must carry mtrltable with at least one row, or get(0) fails. The first row supplies
        // the displayed material code and name.
        DataTable selectTable = opts.getObject("mtrltable", DataTable.class);
        DataRow selectRow = selectTable.get(0);
        // mtrl_code is added with a second name argument, and mtrl_name and ext_lpn are registered
        // as auto-updated info names.
        scanInfoComponent.addInfo("组织编码", opts.getString("orgCode")).addInfo("工单编码", opts.getString("moCode"))
                .addInfo("工序编码", "SMT-TP").addInfo("设备/位置", "CM602/10005-1")
                .addInfo("物料编码", selectRow.getString("mtrl_code"), "mtrl_code", "mtrl_code")
                .addInfo("物料名称", selectRow.getString("mtrl_name"), "mtrl_name")
                .addAutoUpdateInfoNames("mtrl_name", "ext_lpn");
        // The auto-update map is edited in place after being filled, adding an mtrl_code entry
        // mapped to itself.
        scanInfoComponent.getAutoUpdateInfoNames().setString("mtrl_code", "mtrl_code");
        PdaHtmlVo vo = new PdaHtmlVo();
        // scanMtrlCode is not a Step constant, so it is written as a literal here and in the
        // dispatcher case it must match.
        String currentStep = "scanMtrlCode";
        vo.addStep(Step.scanExtLpn.toString(), currentStep, Step.scanQty.toString(), Step.mpTable.toString());
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("selectMoButton", "returnButton", "lastButton", "nextButton", "skipButton");
        vo.addInfoComponent(scanInfoComponent);
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    private void validateDataByScanExtLpn(DataRow result, DataRow opts) {
        String extLpn = opts.existsAndNotEmpty("extLpn") ? opts.getString("extLpn") : null;
    }

    /**
     * 扫描容器LPN步骤
     * @param result
     * @param opts
     */
    private void getPdaHtmlVoByScanExtLpn(DataRow result, DataRow opts) {
        // 构造界面参数
        FormComponent formComponent = new FormComponentHandler().build();
        // Container-LPN scan page shown after the material table. The field is optional, so an
        // empty submit still moves on. Besides the scan info, it shows fixed preparation,
        // recommendation and main/substitute material blocks.
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");
        // setRequire("n") allows an empty extLpn, and later pages handle that by reading it as
        // null.
        InputComponent scanInput = new TextBoxComponentHandler().build()
                .setBaseDataOverride("textBox", "请扫描容器LPN", "extLpn")
                .setRequire("n").setFocus("y")
                .setTriggerOverride ("enter")// 回车
                .setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanInput);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        scanInfoComponent.setBaseData("扫描信息", "scanInfo");
        // The first selected row of mtrltable supplies the material code, so the table page must
        // have submitted a selection.
        DataTable selectTable = opts.getObject("mtrltable", DataTable.class);
        DataRow selectRow = selectTable.get(0);
        scanInfoComponent.addInfo("组织编码", opts.getString("orgCode")).addInfo("工单编码", opts.getString("moCode"))
                .addInfo("工序编码", "SMT-TP").addInfo("设备/位置", "CM602/10005-1")
                .addInfo("物料编码", selectRow.getString("mtrl_code"), "mtrl_code");
        scanInfoComponent.addInfo("容器LPN", "", "scanExtLpnInfoLabel");

        // The preparation and recommendation blocks are filled with fixed literal values rather
        // than queried data.
        InfoComponent scanMpInfoComponent = new InfosComponentHandler().build();
        scanMpInfoComponent.setBaseData("备料信息", "mpInfo");
        scanMpInfoComponent.addInfo("绑定的亮灯货架编码", "LDHJ0001，LDHJ0002，LDHJ0003").addInfo("绑定的料塔", "TOWER0001，TOWER0002，TOWER0003，TOWER0004")
                .addInfo("已备/剩余数", "100/9900").addInfo("总需求/最低需求数", "10000/200");

        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData("推荐物料信息", "recInfo");
        scanRecInfoComponent.addInfo("仓储设备编码", "LDHJ0001").addInfo("仓库/库区编码", "CK001/").addInfo("货架/储位编码", "/LOC0001" )
                .addInfo("LPN", "LPN202208150001").addInfo("数量", "200" )
                .addInfo("批次号", "").addInfo("物料编码", "SMT00075" )
                .addInfo("物料名称", "SMT00075 多层陶瓷电容，C0G，0.75pf,+_0.25pf,50V ,0402mm");

        InfoComponent scanMtrlInfoComponent = new InfosComponentHandler().build();
        scanMtrlInfoComponent.setBaseData("主替料物料信息", "defineInfo");
        // The &nbsp; prefixes indent the code and name rows under the main and substitute headings
        // when the labels are rendered as HTML.
        scanMtrlInfoComponent.addInfo("主料", "")
                .addInfo("&nbsp;&nbsp;&nbsp;&nbsp;物料编码", "SMT00075")
                .addInfo("&nbsp;&nbsp;&nbsp;&nbsp;物料名称", "SMT00075 多层陶瓷电容，C0G，0.75pf,+_0.25pf,50V ,0402mm")
                .addInfo("替代料", "")
                .addInfo("&nbsp;&nbsp;&nbsp;&nbsp;物料编码", "SMT00075-1")
                .addInfo("&nbsp;&nbsp;&nbsp;&nbsp;物料名称", "SMT00075-1 多层陶瓷电容，C0G，0.75pf,+_0.25pf,50V ,0402mm");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.scanExtLpn.toString();
        // The step list returns to mpTable for both the previous and the return step, and names
        // scanLpn as the next step.
        vo.addStep(Step.mpTable.toString(), currentStep, Step.scanLpn.toString(), Step.mpTable.toString());
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("selectMoButton", "returnButton", "nextButton", "skipButton");
        vo.addInfoComponent(scanInfoComponent)
                .addInfoComponent(scanRecInfoComponent)
                .addInfoComponent(scanMtrlInfoComponent);
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * Recommendation table page, opened from mpTable when next_step is recTable. Its rows load
     * from its own URL.
     */
    private void getPdaHtmlVoByRecTable(DataRow result, DataRow opts) {
        TableComponent mtrlRecTableComponent = new TableComponentHandler().build();
        mtrlRecTableComponent.setBaseData("table", "推荐物料列表", "mtrlRecTable");
        mtrlRecTableComponent.addColModel("org_code", "y", null, null);
        mtrlRecTableComponent.addColModel("mtrl_code", "n", null, null);
        mtrlRecTableComponent.addColModel("mtrl_name", "n", null,null);
        mtrlRecTableComponent.addColModel("mtrl_spcl", "n", "mtrl_spcl", null);
        // The fifth argument gives pack_qty an explicit column title, while the other columns pass
        // none.
        mtrlRecTableComponent.addColModel("pack_qty", "n", null, null,"总数量");
        mtrlRecTableComponent.addColModel("mtrl_ptype", "n", null, null);
        mtrlRecTableComponent.setUrl("/pda/mtrlRectable");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.recTable.toString();
        // No next step is given, so this page has no forward step of its own in the list.
        vo.addStep(Step.mpTable.toString(), currentStep, null, Step.mpTable.toString());
        vo.addTableComponent(mtrlRecTableComponent);
        vo.addShowButtonComponent("selectMoButton", "returnButton", "refreshButton");
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * Public entry that delegates to pdaTableService and returns its row unchanged.
     */
    public DataRow getMpTablePdaData(DataRow opts) {
        return this.pdaTableService.getMpTablePdaData(opts);
    }

    /**
     * Public entry that delegates to pdaTableService and returns its row unchanged.
     */
    public DataRow getMtrlRecTablePdaData(DataRow opts) {
        return this.pdaTableService.getMtrlRecTablePdaData(opts);
    }

    /**
     * 打印orgCode步骤的请求参数
     */
    private void validateDataByOrgCode(DataRow result, DataRow opts) {
        // Writes the incoming parameters to standard output. By this point orgcode has already
        // been set to "001".
        System.out.println("---------------step(orgCode) params对象：----------------");
        System.out.println(opts);
    }

    /**
     * Material table page. It combines a small form, including a hidden condition field with
     * default "1", a visible condition field and a checkbox, with the mtrltable grid that the scan
     * pages later read the selected row from.
     */
    private void getPdaHtmlVoByMpTable(DataRow result, DataRow opts) {
        // 构造界面参数
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form","FORM表单标题","form");

        // The hidden field always sends its default "1", so the table query gets this condition
        // without the user seeing it.
        InputComponent tableFormHideCodeComponent = new TextBoxComponentHandler().build();
        tableFormHideCodeComponent.setBaseData("textBox", "隐藏的table查询条件编码", "tableFormHideCodeCode");
        tableFormHideCodeComponent.setDesc("这是隐藏的固定table查询条件，未在前面步骤中显示");
        // setHide("y") keeps the field off screen while setDefaultValue still supplies its value.
        tableFormHideCodeComponent.setRequire("n").setDefaultValue("1").setHide("y");
        formComponent.addComponent(tableFormHideCodeComponent);

        InputComponent tableFormShowCodeComponent = new TextBoxComponentHandler().build();
        tableFormShowCodeComponent.setBaseData("textBox", "显示的table查询条件编码", "tableFormShowCodeCode");
        tableFormShowCodeComponent.setDesc("这是动态输入的table查询条件，未在前面步骤中显示");
        tableFormShowCodeComponent.setFocus("y").setRequire("n");
        formComponent.addComponent(tableFormShowCodeComponent);

        // The checkbox value is recorded under oneAllMpButton2, and a click calls the client
        // function defineOneAllMpButtonFunc2.
        CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build();
        checkBoxComponent.setBaseData("checkbox", "", "oneAllMpButton2");
        checkBoxComponent.addParams("y", "一次性备足勾选按钮,记录值到pdaData对象中");
        checkBoxComponent.setDefaultValue("y");
        checkBoxComponent.addTrigger("click", "defineOneAllMpButtonFunc2");
        checkBoxComponent.setDesc("click点击调用方法checkBoxClickFunc2");
        formComponent.addComponent(checkBoxComponent);


        // The table's name mtrltable is the key later builders read from opts, so the table name
        // and those reads must stay in step.
        TableComponent mtrlTableComponent = new TableComponentHandler().build();
        mtrlTableComponent.setBaseData("table", "物料列表第一个Tab", "mtrltable");
        mtrlTableComponent.addColModel("org_code", "y", null, null);
        mtrlTableComponent.addColModel("mtrl_code", "n", null, null);
        mtrlTableComponent.addColModel("mtrl_name", "n", null, null);
        mtrlTableComponent.addColModel("mtrl_spcl", "n", "mtrl_spcl", null);
        mtrlTableComponent.addColModel("pack_qty", "n", null, null, "总数量");
        mtrlTableComponent.addColModel("mtrl_ptype", "n", null, null);
        mtrlTableComponent.setUrl("/system/pda/mptable");
        // With an empty table the client may not move to the next step and shows the custom
        // empty-data message instead.
        mtrlTableComponent.setNullTableNotToNext("y");
        mtrlTableComponent.setNullDataMessage("空数据自定义异常信息");
        // When isValid is "y", the table is cached on the client and rows are matched by org_code
        // and mtrl_code.
        if ("y".equals(DataRowUtils.getStringOrDef(opts, "isValid", ""))) {
            mtrlTableComponent.setIsCache("y").addPrimaryKeys("org_code", "mtrl_code");
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.mpTable.toString();
        // The next step is scanExtLpn, which the dispatcher uses unless next_step asks for
        // recTable.
        vo.addStep(Step.orgCode.toString(), currentStep, Step.scanExtLpn.toString(), Step.orgCode.toString());
        vo.addTableComponent(mtrlTableComponent);
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("selectMoButton", "returnButton", "recButton", "nextButton", "refreshButton");
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * Builds a standard button set with labels looked up through the inherited messageHelper.
     * Every button is hidden except nextButton and submit. The three skip buttons jump to steps
     * named after the buttons themselves.
     */
    private void setButtonComponents(PdaHtmlVo vo) {
        // Each addButtonComponent returns the vo, so the calls chain, and the buttons are added in
        // the order written.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.selectorg"))
                .setName("selectOrgButton").setHide("y")
                .setTrigger("click").setAfterToolBtnFn("skipToStep")
                .setSkipToStep("selectOrgButton"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.selectbill"))
                .setName("select_bill").setHide("y")
                .setTrigger("click").setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_bill"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.selectmo"))
                .setName("select_mo").setHide("y")
                .setTrigger("click").setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_mo"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.return"))
                .setName("returnButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton").setHide("n"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                .setName("cacheConfirmButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.refresh"))
                .setName("refreshButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.skip"))
                .setName("skipButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel("提交").setName("submit").setHide("n")
                .setTrigger("click").setAfterToolBtnFn("submitNextStep"));
    }

    /**
     * First page, returned for the start step. It shows a form with one of each input type and
     * registers the named buttons that later pages switch on by name through
     * addShowButtonComponent. Its isValid field decides later whether the material table is cached
     * and which scan page follows the container scan.
     */
    private void getPdaHtmlVoByStartStepOrgCode(DataRow result, DataRow opts) {
        // 构造界面参数
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form","FORM表单标题","form");
        // File组件
        formComponent.addComponent(new FileComponentHandler().build()
                .setLabel("文件上传").setName("file_upload_name").setRequire("n")
                .setDesc("该文件只上传doc文件"));

        // Required scan field. Pressing enter triggers submission, and it gets focus when the page
        // opens.
        formComponent.addComponent(new TextBoxComponentHandler().build()
                .setBaseDataOverride("textBox", "扫描LPN二维码查找工单", "firstInputCode")
                .setRequire("y").setColumnSize(10).setDesc("链式写法").setDefaultValue("")
                .setTriggerOverride("enter")// 回车
                .setFocus("y"));

        InputComponent orgNameComponent = new SpanComponentHandler().build();
        orgNameComponent.setBaseData("span", "组织名称", "orgName");
        orgNameComponent.setDefaultValue("--");
        formComponent.addComponent(orgNameComponent);

        CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build();
        checkBoxComponent.setBaseData("checkbox","", "hideSuccessMo");
        checkBoxComponent.addParams("y","隐藏备料完成的工单");
        checkBoxComponent.addTrigger("click","checkBoxClickFunc");
        checkBoxComponent.setDesc("click点击调用方法checkBoxClickFunc");
        formComponent.addComponent(checkBoxComponent);

        // The date field defaults to the server time when the page is built, so its value is set
        // when the response is produced.
        DateComponent datetimeComponent = new DateComponent("date", "工单备料时间", "moMpDate").setValueType("d")
                .setDateType("datetime")
                .setDefaultValue(new Date());
        formComponent.addComponent(datetimeComponent);
        InputComponent moCodeComponent = new TextBoxComponentHandler().build();
        moCodeComponent.setBaseData("textBox", "工单编码", "moCode");
        moCodeComponent.setDesc("这是input普通输入框,必填,10字节");
        moCodeComponent.setColumnSize(10);
        formComponent.addComponent(moCodeComponent);

        InputComponent phaseCodeComponent = new TextBoxComponentHandler().build();
        phaseCodeComponent.setBaseData("textBox", "工艺段编码", "phaseCode");
        phaseCodeComponent.setDesc("这是input普通输入框,非必填");
        phaseCodeComponent.setRequire("n").setKeyBoard("y");
        formComponent.addComponent(phaseCodeComponent);

        // The submitted isValid value is what getPdaHtmlVoByMpTable and the scanExtLpn case
        // compare with "y". The second option passes a third argument "y".
        BoolComponent boolComponent = new BoolComponentHandler().build();
        boolComponent.setBaseData("bool", "是否表格缓存本地", "isValid");
        boolComponent.addParams("y","是");
        boolComponent.addParams("n","否","y");
        formComponent.addComponent(boolComponent);

        // The combox, radio and number fields are only collected. Nothing in this service reads
        // combox, radio, number or int back from opts.
        CheckBoxComponent comboxComponent = new ComboxComponentHandler().build();
        comboxComponent.setBaseData("combox","单选下拉select", "combox");
        comboxComponent.addParams(1,"选项一");
        comboxComponent.addParams(2,"选项二","y");
        comboxComponent.addParams(3,"选项三");
        formComponent.addComponent(comboxComponent);

        CheckBoxComponent radioComponent = new RadioComponentHandler().build();
        radioComponent.setBaseData("radio","单选下拉radio","radio");
        radioComponent.addParams(1,"第一名");
        radioComponent.addParams(2,"第二名","y");
        radioComponent.addParams(3,"第三名");
        formComponent.addComponent(radioComponent);

        InputComponent numberComponent = new NumberComponentHandler().build();
        numberComponent.setBaseData("number", "number输入框", "number");
        numberComponent.setKeyBoard("y");
        formComponent.addComponent(numberComponent);

        InputComponent intComponent = new IntComponentHandler().build();
        intComponent.setBaseData("int", "int输入框", "int");
        intComponent.setDefaultValue(1);
        intComponent.setColumnSize(3);
        formComponent.addComponent(intComponent);

        InputComponent textAreaComponent = new TextareaComponentHandler().build();
        textAreaComponent.setBaseData("textarea", "textArea输入框", "textArea");
        formComponent.addComponent(textAreaComponent);

        // currentStep is orgCode, so the next request arrives with current_step orgCode and gets
        // the material table page.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = Step.orgCode.toString();
        vo.addStep(Step.orgCode.toString(), currentStep, Step.mpTable.toString(), Step.orgCode.toString());
        vo.setFormComponent(formComponent);

        // The fourth constructor argument "y" is passed for returnButton, lastButton, skipButton
        // and refreshButton, but not for nextButton, selectMoButton or recButton.
        ButtonComponent returnButton = new ButtonComponent("button", "返回", "returnButton", "y");
        vo.addButtonComponent(returnButton);
        ButtonComponent lastButton = new ButtonComponent("button", "上一步", "lastButton", "y");
        vo.addButtonComponent(lastButton);
        ButtonComponent nextButton = new ButtonComponent("button", "下一步", "nextButton");
        vo.addButtonComponent(nextButton);
        ButtonComponent skipButton = new ButtonComponent("button", "跳过", "skipButton", "y");
        vo.addButtonComponent(skipButton);
        // The submit button's skipToStep is also "submit". Its tool function submitNextStep sends
        // the form on, which the scanLpn case checks as next_step "submit".
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel("提交").setName("submit").setHide("n")
                .setTrigger("click")
                .setSkipToStep("submit")
                .setAfterToolBtnFn("submitNextStep"));
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel("CACHE_CONFIRM").setName("cacheConfirmButton").setHide("y"));
        // selectMoButton jumps back to orgCode. It is hidden here, and later pages list it in
        // addShowButtonComponent.
        ButtonComponent selectMoButton = new ButtonComponent("button", "选工单，返回第一步", "selectMoButton");
        selectMoButton.setHide("y");
        selectMoButton.setTrigger("click");
        selectMoButton.setAfterToolBtnFn("skipToStep");
        selectMoButton.setSkipToStep(Step.orgCode.toString());
        vo.addButtonComponent(selectMoButton);
        ButtonComponent refreshButton = new ButtonComponent("button", "刷新表格", "refreshButton", "y");
        vo.addButtonComponent(refreshButton);
        ButtonComponent recButton = new ButtonComponent("button", "推荐", "recButton");
        recButton.setHide("y");
        vo.addButtonComponent(recButton);
        this.setVueJsonObj(result, vo, currentStep, opts);
    }

    /**
     * Public entry that returns only the scan-info block for the selected material, with no form
     * or buttons. current_step is passed through as given and may be null, because, unlike
     * getTestPdaData, there is no default.
     */
    public DataRow getScanMtrlCodeInfo(DataRow opts) {
        DataRow result = DataRowImpl.create();
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        String currentStep = opts.existsAndNotEmpty("current_step") ? opts.getString("current_step") : null;
        scanInfoComponent.setBaseData("扫描信息", "scanInfo");
        // opts must carry mtrltable with at least one row, since the first row supplies the
        // material code shown.
        DataTable selectTable = opts.getObject("mtrltable", DataTable.class);
        DataRow selectRow = selectTable.get(0);
        scanInfoComponent.addInfo("组织编码", opts.getString("orgCode")).addInfo("工单编码", opts.getString("moCode"))
                .addInfo("工序编码", "SMT-TP").addInfo("设备/位置", "CM602/10005-1")
                .addInfo("物料编码", selectRow.getString("mtrl_code"), "mtrl_code");
        scanInfoComponent.addInfo("容器LPN", "", "scanExtLpnInfoLabel");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(scanInfoComponent);
        // The result holds only what setVueJsonObj writes from this info-only vo.
        this.setVueJsonObj(result, vo, currentStep, opts);
        return result;
    }

}
