/*
 * Drives a step-based PDA screen that records a material issue against a production order and
 * process by scanning labels, with no document code entered first. The request DataRow params
 * carries all state between calls, such as the chosen order fields, lb_list, scan_qty and the
 * flags select_mo_wp_new, is_select_mo_wp and out_is_submit. noCodeWpOutMp first handles the
 * re-selection flags and then dispatches on the current step. Validation, label checks, saving and
 * label lookup are delegated to MasNoCodeWpOutMpService. Each view method builds a PdaHtmlVo and
 * writes it into responseObject through PdaUtils.convertToStepVueJsonObj, and a
 * ClientConfirmException from any of these calls becomes a confirmation response instead.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.wpoutmanage.MasNoCodeWpOutMpService;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCodeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * pda 条码扫描无码委外领退料（mp）
 *
 */
public class MasPdaNoCodeWpOutMpVoService extends BaseService {

    /**
     * Checks the order and process, the scanned labels and the submission, saves the record, and
     * resolves an order and process from a label.
     */
    @Autowired
    private MasNoCodeWpOutMpService masNoCodeWpOutMpService;

    /**
     * Used only for wpOutCreateCheck, which runs just before the record is saved.
     */
    @Autowired
    private MasWpOutCodeService masWpOutCodeService;

    /**
     * Turns wp_out_type values into display names, both for the selection options and for the info
     * lines on the scan views.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 条码无码委外领料（mp）
     *
     * @param params         参数
     * @param responseObject 返回
     * @return 返回VO信息
     */
    public DataRow noCodeWpOutMp(DataRow params, final DataRow responseObject) {

        // 获得当前步骤
        String currentStep = PdaUtils.getCurrentStep(params);

        // Any ClientConfirmException raised in this block, whether thrown here or by a service
        // check, skips the normal view and is converted by the catch below.
        try {
            // 重新选择委外单
            if (params.existsAndNotEmpty("select_mo_wp_new") && "y".equals(params.getString("select_mo_wp_new"))) {
                // With scanned labels in lb_list, switching orders needs a confirmation first. A
                // missing or "n" is_select_mo_wp raises the confirm. Any other value clears the
                // scanned labels and returns to order selection.
                if (params.exists("lb_list")) {
                    if (params.notExists("is_select_mo_wp") || "n".equals(params.getString("is_select_mo_wp"))) {
                        throw new ClientConfirmException("is_select_mo_wp", messageHelper.get("mas.msg.0248"));
                    } else {
                        // The flags and lb_list are removed before the selection view is built, so
                        // the params handed to convertToStepVueJsonObj no longer carry them.
                        params.remove("select_mo_wp_new");
                        params.remove("is_select_mo_wp");
                        params.remove("lb_list");
                        getPdaHtmlVoBySelectMo(params, responseObject);
                        return responseObject;
                    }
                } else {
                    // With no labels scanned there is nothing to lose, so selection reopens at
                    // once with no confirmation.
                    params.remove("select_mo_wp_new");
                    getPdaHtmlVoBySelectMo(params, responseObject);
                    return responseObject;
                }
            }

            // 点击【确定】重新选择委外单
            if (params.existsAndNotEmpty("is_select_mo_wp") && "y".equals(params.getString("is_select_mo_wp"))) {
                params.remove("is_select_mo_wp");
                params.remove("lb_list");
                getPdaHtmlVoBySelectMo(params, responseObject);
                return responseObject;
            }

            // A step that matches none of the cases builds no view, and responseObject is returned
            // as it was passed in.
            switch (currentStep) {
                case "start": // 开始/重置
                    getPdaHtmlVoByStartStep(params, responseObject);
                    break;
                case "select_mo_wp_code": // 选择生产单和工序
                    // Validation runs before the scan view is built. If it throws
                    // ClientConfirmException, the confirmation is returned in place of the scan
                    // view.
                    masNoCodeWpOutMpService.checkMoAndWp(params);
                    getPdaHtmlVoByScanLbCode(params, responseObject);
                    break;
                case "scan_lb_code": // 扫描标签或返回生产单工序选择
                    // Submission is chosen only when out_is_submit is exactly "y". Any other
                    // value, or a missing key, is treated as another label scan.
                    if (params.exists("out_is_submit") && "y".equals(params.getString("out_is_submit"))) { // 确定提交出库
                        masNoCodeWpOutMpService.checkSubmit(params);
                        // The order matters here: checkSubmit runs first, then the save, and only
                        // then is the end view built. The end view reads wp_out_code from params
                        // after the save. The keys are removed only after the view is converted,
                        // so the conversion still sees them.
                        saveOutInfo(params);
                        getPdaHtmlVoByEnd(params, responseObject);
                        params.remove("out_is_submit");
                        params.remove("lb_list");
                        params.remove("scan_qty");
                    } else {
                        // 是否需要重新选择生产单
                        masNoCodeWpOutMpService.checkMoAndWp(params);
                        // The order and process are checked again on every scan before the label
                        // itself. The view built next reads lb_list and scan_qty from params after
                        // these checks.
                        masNoCodeWpOutMpService.checkLbCode(params);
                        getPdaHtmlVoByContScanLbCode(params, responseObject);
                    }
                    break;
            }
        } catch (ClientConfirmException e) {
            // Returns the confirmation built from the exception and params in place of a normal
            // step view.
            return PdaUtils.convertToConfirmVoDefault(e, params, responseObject);
        }

        // 返回新的信息
        return responseObject;
    }

    /**
     * 设置按钮
     *
     * @param pdaHtmlVo
     */
    private void setButtonComponent(PdaHtmlVo pdaHtmlVo) {
        // 获得当前的步骤
        String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();
        // Buttons are added only for the select_mo_wp_code step, and every view that calls this
        // method uses that step. The back-to-selection button and out_submit start hidden. The
        // scan views later name them in addShowButtonComponent to reveal them.
        if ("select_mo_wp_code".equals(currentStep)) {
            pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("mas.msg.0009"))
                            .setName("select_mo_wp_code")
                            .setHide("y")
                            .setTrigger("click")
                            .setAfterToolBtnFn("skipToStep")
                            .setSkipToStep("select_mo_wp_code")
            ).addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep")) // 下一步
                            .setName("nextButton")
                            .setHide("n")
            ).addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("mas.msg.0055"))
                            .setName("out_submit")
                            .setHide("y")
                            .setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep")
            );
        }
    }

    /**
     * 返回到选择生产单界面
     *
     * @param params
     * @param responseObject
     */
    private void getPdaHtmlVoBySelectMo(DataRow params, DataRow responseObject) {
        // Passing true pre-fills the selection fields from the values already in params, so the
        // user sees the previous choices.
        FormComponent formComponent = this.createFirstHtml(params, true);
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "select_mo_wp_code";
        String nextStep = "scan_lb_code";
        // The step is registered as select_mo_wp_code with scan_lb_code as the step after it.
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        this.setButtonComponent(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(responseObject, pdaHtmlVo, currentStep, params);
    }

    /**
     * 开始/重置
     *
     * @param params
     * @param responseObject
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow responseObject) {
        // Passing false leaves the fields empty, apart from the organisation, which keeps the
        // default from authorityHelper.
        FormComponent formComponent = this.createFirstHtml(params, false);
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "select_mo_wp_code";
        String nextStep = "scan_lb_code";
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        this.setButtonComponent(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(responseObject, pdaHtmlVo, currentStep, params);
    }

    /**
     * 创建第一步的信息（select_mo_wp_code）
     *
     * @param params     参数信息
     * @param isNewGroup 是否以参数中的值作为默认值
     * @return 表单元素
     */
    private FormComponent createFirstHtml(DataRow params, boolean isNewGroup) {
        // The organisation starts from the user's default for "select". When isNewGroup is true,
        // that default is replaced by params' org_code, even if params holds no value for it.
        SelectorBoxComponent selectorBoxComponent1 = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org");
        if (isNewGroup) {
            selectorBoxComponent1.setDefaultValue(params.getString("org_code"));
        }

        SelectorBoxComponent selectorBoxComponent2 = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.sup_code"))
                .setName("sup_code")
                .setSelectorCode("bs_sup");
        if (isNewGroup) {
            selectorBoxComponent2.setDefaultValue(params.getString("sup_code"));
        }

        // Only displays the supplier name and is not required; it is filled from params when
        // isNewGroup is true.
        InputComponent sup_name = new SpanComponentHandler().build()
                .setLabel(messageHelper.get("column.sup_name"))
                .setName("sup_name")
                .setRequire("n");
        if (isNewGroup) {
            sup_name.setDefaultValue(params.getString("sup_name"));
        }

        SelectorBoxComponent dept_selectorBoxComponent = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.dept_code"))
                .setName("dept_code")
                .setSelectorCode("ims_dept");
        if (isNewGroup) {
            dept_selectorBoxComponent.setDefaultValue(params.getString("dept_code"));
        }

        // Offers exactly two types, values 1 and 2, with the display names coming from
        // columnMapHelper. The "y" argument is passed only for the first option.
        CheckBoxComponent checkBoxComponent1 = new ComboxComponentHandler().build()
                .setLabel(messageHelper.getColumn("wp_out_type"))
                .setName("wp_out_type")
                .addParams(1, columnMapHelper.getColumnValueName("wp_out_type", 1), "y")
                .addParams(2, columnMapHelper.getColumnValueName("wp_out_type", 2));
        if (isNewGroup) {
            checkBoxComponent1.setDefaultValue(params.getString("wp_out_type"));
        }

        SelectorBoxComponent selectorBoxComponent3 = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.mo_code"))
                .setName("mo_code")
                .setSelectorCode("bs_mo");
        if (isNewGroup) {
            selectorBoxComponent3.setDefaultValue(params.getString("mo_code"));
        }

        SelectorBoxComponent selectorBoxComponent4 = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.wp_code"))
                .setName("wp_code")
                .setSelectorCode("bs_mo_tpwp_mas");
        if (isNewGroup) {
            selectorBoxComponent4.setDefaultValue(params.getString("wp_code"));
        }

        // The workstation is the only optional selector here. The scan views show its info lines
        // only when params holds a non-empty wc_code.
        SelectorBoxComponent selectorBoxComponent5 = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.wc_code"))
                .setName("wc_code")
                .setSelectorCode("bs_wc")
                .setRequire("n");
        if (isNewGroup) {
            selectorBoxComponent5.setDefaultValue(params.getString("wc_code"));
        }

        // Besides the selectors, the form holds a label input that fires on enter.
        // selectMoWpByLbCode reads that input to find an order and process from a label, and a
        // hidden pt_code box follows it.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(selectorBoxComponent1)
                .addComponent(selectorBoxComponent2)
                .addComponent(sup_name)
                .addComponent(dept_selectorBoxComponent)
                .addComponent(checkBoxComponent1)
                .addComponent(selectorBoxComponent3)
                .addComponent(selectorBoxComponent4)
                .addComponent(selectorBoxComponent5)
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("mas.msg.0073"))
                        .setName("scan_lb_code_find_mo_wp")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y")
                ).addClearComponent("scan_lb_code_find_mo_wp")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pt_code"))
                        .setName("pt_code")
                        .setRequire("n")
                        .setHide("y")
                );
        return formComponent;
    }

    /**
     * 点击【确定】
     *
     * @param params
     * @param responseObject
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow responseObject) {
        // After a save the form is rebuilt with no pre-filled values, and a dialog shows the
        // message formatted with wp_out_code. Its button returns to selection and clears the
        // supplier, department, order, process and workstation fields. The organisation and type
        // are not in that list.
        FormComponent formComponent = this.createFirstHtml(params, false);
        // 步骤
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "select_mo_wp_code";
        String nextStep = "scan_lb_code";
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        this.setButtonComponent(pdaHtmlVo);
        pdaHtmlVo.setDialogComponent(new DialogComponentHandler().build()
                .setMessage(messageHelper.getAsFormat("mas.msg.0084", params.getString("wp_out_code")))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_mo_wp_code")
                .addClearComponent("sup_code", "dept_code", "mo_code", "wp_code", "wc_code")
        );
        PdaUtils.convertToStepVueJsonObj(responseObject, pdaHtmlVo, currentStep, params);
    }

    /**
     * 根据标签（scan_lb_code）  first
     *
     * @param params
     * @param responseObject
     */
    private void getPdaHtmlVoByScanLbCode(DataRow params, DataRow responseObject) {
        // The form holds a single required lb_code input that submits to the next step on enter,
        // so each scan is a new request.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("lb_code")))
                        .setName("lb_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // The info lines repeat the chosen organisation, supplier, type, order and product from
        // params, so the user can check the context before scanning.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("sup_code"), params.getString("sup_code")) // 供应商
                .addInfo(messageHelper.getColumn("sup_name"), params.getString("sup_name")) // 名称
                .addInfo(messageHelper.getColumn("wp_out_type"), columnMapHelper.getColumnValueName("wp_out_type", params.getString("wp_out_type")))
                .addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code")) // 生产单
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code")) // 品号
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name")); // 品名
        if (params.existsAndNotEmpty("wc_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wc_code"), params.getString("wc_code")) // 工作站
                    .addInfo(messageHelper.getColumn("wc_name"), params.getString("wc_name")); // 名称
        }
        scanInfoComponent
                .addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code")) // 工序
                .addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name")) // 名称
                .addInfo(messageHelper.getColumn("dept_code"), params.getString("dept_code")) // 部门
                .addInfo(messageHelper.getColumn("dept_name"), params.getString("dept_name")); // 名称
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "scan_lb_code";
        String nextStep = "scan_lb_code";
        // Both the current and the next step are scan_lb_code, which keeps the first scan on the
        // same step.
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, nextStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        // Only the back-to-selection button is revealed here. out_submit stays hidden until the
        // continued-scan view.
        pdaHtmlVo.addShowButtonComponent("select_mo_wp_code");
        PdaUtils.convertToStepVueJsonObj(responseObject, pdaHtmlVo, currentStep, params);
    }

    /**
     * 根据标签（扫描/继续选单）
     *
     * @param params
     * @param responseObject
     */
    private void getPdaHtmlVoByContScanLbCode(DataRow params, DataRow responseObject) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("lb_code")))
                        .setName("lb_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        // lb_list is read from params as a DataTable. Both the count line and the per-label lines
        // below depend on it.
        DataTable lbList = params.getObject("lb_list", DataTable.class);

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("sup_code"), params.getString("sup_code")) // 供应商
                .addInfo(messageHelper.getColumn("sup_name"), params.getString("sup_name")) // 名称
                .addInfo(messageHelper.getColumn("wp_out_type"), columnMapHelper.getColumnValueName("wp_out_type", params.getString("wp_out_type")))
                .addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code")) // 生产单
                .addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code")) // 品号
                .addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name")); // 品名
        if (params.existsAndNotEmpty("wc_code")) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("wc_code"), params.getString("wc_code")) // 工作站
                    .addInfo(messageHelper.getColumn("wc_name"), params.getString("wc_name")); // 名称
        }
        scanInfoComponent
                .addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code")) // 工序
                .addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name")) // 名称
                .addInfo(messageHelper.getColumn("dept_code"), params.getString("dept_code")) // 部门
                .addInfo(messageHelper.getColumn("dept_name"), params.getString("dept_name")) // 名称
                .addInfo(
                        messageHelper.get("mas.msg.0077"),
                        params.getString("scan_qty") + "/" + lbList.size()
                ).addInfo(
                        "",
                        messageHelper.get("mas.msg.0243")
                );

        // 逐条列出已扫描的标签及数量
        for (int i = 0; i < lbList.size(); i++) {
            scanInfoComponent.addInfo(
                    messageHelper.get("mas.msg.0246"),
                    lbList.get(i).getString("lb_code") + "/" + lbList.get(i).getString("lb_qty")
            );
        }

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "scan_lb_code";
        // out_submit becomes the next step here, unlike the first scan view. Both the back and
        // submit buttons are revealed below.
        String nextStep = "out_submit";
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, nextStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        pdaHtmlVo.addShowButtonComponent("select_mo_wp_code", "out_submit");
        PdaUtils.convertToStepVueJsonObj(responseObject, pdaHtmlVo, currentStep, params);
    }

    /**
     * 保存领退料单
     *
     * @param params 参数
     */
    private void saveOutInfo(DataRow params) {
        // The issued quantity is taken from the accumulated scan_qty, and the planned start is set
        // to the server's current date and time.
        params.setNumeric("wp_out_qty", params.getNumeric("scan_qty"));
        params.setDate("plan_start_date", masterDaoHelper.getServerDateTime());
        // The creation check runs before the save. If it throws, saveOutInfo is never reached and
        // nothing is saved.
        masWpOutCodeService.wpOutCreateCheck(params);
        masNoCodeWpOutMpService.saveOutInfo(params);
    }

    /**
     * PDA 根据标签查生产单和工序
     *
     * @param params 参数
     * @return 生产单和工序信息
     */
    public DataRow selectMoWpByLbCode(DataRow params) {
        // The value entered in the selection form's label box is copied into lb_code, replacing
        // any lb_code already present, before the service lookup runs.
        params.setString("lb_code", params.getString("scan_lb_code_find_mo_wp"));
        return masNoCodeWpOutMpService.selectMoWpByLbCode(params);
    }
}
