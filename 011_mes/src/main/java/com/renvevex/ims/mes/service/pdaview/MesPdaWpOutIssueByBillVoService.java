/*
 * Builds the PDA screens for issuing work pieces against a selected bill, driving a step flow from
 * "start" to "select_bill" to "scan_lb_code". saveByBill reads the current step from the request,
 * runs the checks in MesWpOutIssueByBillService and then builds either the selection form or the
 * box-scanning form into result. Each screen builder fills a PdaHtmlVo in a fixed order: form,
 * step model, buttons, and finally PdaUtils.convertToStepVueJsonObj. setButtonComponent reads the
 * step back out of the VO, so the step model must be set first. A ClientConfirmException thrown by
 * any check replaces the screen with a confirmation response.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.wpoutmanage.MesWpOutIssueByBillService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper and authorityHelper are not declared here; they are inherited through BaseService
 * and supply every label, message and default organisation on these screens.
 */
public class MesPdaWpOutIssueByBillVoService extends BaseService {

    /**
     * Holds all business validation and lookups for this flow; this class only decides which
     * screen to build after those calls succeed.
     */
    @Autowired
    private MesWpOutIssueByBillService mesWpOutIssueByBillService;

    /**
     * Used only by addInfo to turn stored coded column values into their display names.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Pure delegation with no view building; the service's DataRow is returned unchanged.
     */
    public DataRow scanLbFindWpOut(DataRow dataRow) {
        return this.mesWpOutIssueByBillService.scanLbFindWpOut(dataRow);
    }

    /**
     * 生产件发料相关PDA页面
     *
     * @param params 查询条件
     * @param result 请求结果
     * @return DataRow
     */
    public DataRow saveByBill(DataRow params, DataRow result) {

        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // An unrecognised step falls to the default branch, so the caller gets result back
            // exactly as it was passed in.
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    // 选单步骤
                    mesWpOutIssueByBillService.checkSelectBill(params);
                    this.getPdaHtmlVoByScanLbStep(params, result);
                    break;
                case "scan_lb_code":
                    // 扫描料箱条码
                    mesWpOutIssueByBillService.checkSelectBill(params);
                    mesWpOutIssueByBillService.checkScanLbCode(params);

                    this.getPdaHtmlVoByScanLbStep(params, result);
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
     * 初始化-选单
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The selection form that follows has these rules: org_code defaults to the user's default
        // organisation, and supplier and sup_name are optional, with sup_name read-only. The scan
        // field takes focus, fires on Enter and is registered for clearing, so it is emptied after
        // each scan.
        String currentStep = "select_bill";
        /*************************************************************************************************/
        //表单
        FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setName("org_code")
                        .setLabel(this.messageHelper.getColumn("org_code"))
                        .setSelectorCode("ims_org")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setName("sup_code")
                        .setLabel(this.messageHelper.getColumn("sup_code"))
                        .setRequire("n")
                        .setSelectorCode("bs_sup")
                )
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("sup_name")
                        .setLabel(this.messageHelper.getColumn("sup_name"))
                        .setRequire("n")
                        .setReadonly("y")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setName("wp_out_code")
                        .setLabel(this.messageHelper.getColumn("wp_out_code"))
                        .setSelectorCode("mes_wp_out")
                )
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("mes.msg.1946"))
                        .setName("scan_lb_find_wp_out_code")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y")
                )
                .addClearComponent("scan_lb_find_wp_out_code");
        /*************************************************************************************************/
        // html对象
        PdaHtmlVo htmlVo = new PdaHtmlVo();

        // 设置步骤模型
        setPdaStepModel(params, htmlVo, "select_bill");

        // 放入表单
        htmlVo.setFormComponent(formComponent);

        // 设置按钮组件
        setButtonComponent(htmlVo, params);

        // 设置vue对象
        PdaUtils.convertToStepVueJsonObj(result, htmlVo, "select_bill", params);
    }

    /**
     * 扫码料箱条码页面VO
     *
     * @param params 参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByScanLbStep(DataRow params, DataRow result) {
        // The scan form is marked as a scan form. Its lb_code box overrides the Enter trigger to
        // call submitNextStep, so each scan submits straight back to saveByBill with the
        // scan_lb_code step.
        String currentStep = "scan_lb_code";
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        //表单
        FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("lb_code")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.getColumn("lb_code")))
                );
        /*************************************************************************************************/
        //批量执行复选框
        String isBatExecVal = params.getString("is_bat_exec");
        // The batch checkbox is hidden only when is_bat_exec is exactly "n". For example, "y" or a
        // missing value leaves it visible. The current value is passed through as its checked
        // state.
        CheckBoxComponent batExecBox = new CheckBoxComponentHandler().build()
                .setBaseData("checkbox", "", "check_bat_exec")
                .addParams("y", this.messageHelper.getColumn("is_bat_exec"), isBatExecVal)
                .setHide("n".equals(isBatExecVal) ? "y" : "n");
        formComponent.addComponent(batExecBox);
        /*************************************************************************************************/
        //缺料复选框
        boolean showLackCheckBox = 5 == params.getInt("phase_type") && 1 == params.getInt("bsp185");
        if (showLackCheckBox) {
            // Its hide flag is is_bat_exec itself, the opposite of the batch box. With "n" the
            // batch box is hidden and this one is shown; with "y" the batch box is shown and this
            // one is hidden. It always starts unchecked ("n").
            CheckBoxComponent lackCheckBox = new CheckBoxComponentHandler().build()
                    .setBaseData("checkbox", "", "check_lack")
                    .addParams("y", this.messageHelper.get("mas.msg.0858"), "n")
                    .setHide(isBatExecVal);

            formComponent.addComponent(lackCheckBox);
        }
        /*************************************************************************************************/
        htmlVo.setFormComponent(formComponent);
        /*************************************************************************************************/
        //扫描信息组件
        this.addScanInfoComponent(params, htmlVo);
        /*************************************************************************************************/
        //设置步骤模型
        this.setPdaStepModel(params, htmlVo, "scan_lb_code");
        /*************************************************************************************************/
        // 设置按钮组件
        setButtonComponent(htmlVo, params);
        /*************************************************************************************************/
        //设置vue脚本对象
        PdaUtils.convertToStepVueJsonObj(result, htmlVo, "scan_lb_code", params);
        /*************************************************************************************************/
    }

    /**
     * 设置步骤模型数据
     *
     * @param params      参数
     * @param vo          pda VO 对象
     * @param currentStep 当前步骤
     */
    private void setPdaStepModel(DataRow params, PdaHtmlVo vo, String currentStep) {
        // The step still in params is the one the request came from, so it becomes lastStep. For
        // example, it is "start" when the first selection screen is built.
        String lastStep = PdaUtils.getCurrentStep(params);
        // 步骤模型
        PdaStepModel pdaStepModel = new PdaStepModel();
        pdaStepModel.setLastStep(lastStep);
        pdaStepModel.setCurrentStep(currentStep);
        // Whatever the current screen, returning always leads back to bill selection.
        pdaStepModel.setReturnStep("select_bill");
        // 设置下一步step
        String nextStep = currentStep;
        // Next steps are chained as follows: select_bill leads to scan_lb_code, and scan_lb_code
        // leads to input_lack_qty. Any other step keeps itself as its own next step.
        switch (currentStep) {
            case "select_bill":
                nextStep = "scan_lb_code";
                break;
            case "scan_lb_code":
                nextStep = "input_lack_qty";
                break;
            default:
                break;
        }
        pdaStepModel.setNextStep(nextStep);
        vo.setStepModel(pdaStepModel);
    }

    /**
     * 添加信息组件
     *
     * @param params 参数
     * @param vo     pda HTML对象
     */
    private void addScanInfoComponent(DataRow params, PdaHtmlVo vo) {
        // The info block is named scanInfo. Its rows appear in the order added: organisation and
        // bill code first, then the combined quantity row, then type, supplier, order, product and
        // work-piece details.
        InfoComponent infoComponent = new InfosComponentHandler()
                .build().setName("scanInfo");
        this.addInfo(infoComponent, params, "org_code", "wp_out_code");
        // The label is built with the same two-part pattern as the value, so the header reads
        // ship_qty / wp_out_qty over the matching numbers. NumberUtils.toStr formats each quantity
        // before it is inserted.
        String qtyColumnLabel = this.messageHelper.getAsFormat("common.ui.pda.oneandother",
                new Object[]{this.messageHelper.getColumn("ship_qty"), this.messageHelper.getColumn("wp_out_qty")});
        // 显示 99 / 88
        String qtyValue = this.messageHelper.getAsFormat("common.ui.pda.oneandother",
                new Object[]{NumberUtils.toStr(params.getNumeric("ship_qty")), NumberUtils.toStr(params.getNumeric("wp_out_qty"))});
        // The row gets its own key, ship_qty_wp_out_qty, because it covers two columns rather than
        // one.
        infoComponent.addInfo(new InfoComponent.InfoEntity(qtyColumnLabel, qtyValue, "ship_qty_wp_out_qty"));

        this.addInfo(infoComponent, params, "wp_out_type", "sup_code", "sup_name", "mo_code", "prod_code", "prod_name", "wp_code", "wp_name");

        vo.addInfoComponent(infoComponent);
    }

    /**
     * 按列加入信息项，有值映射的列显示映射名称
     *
     * @param infoComponent 信息组件
     * @param params        参数
     * @param columns       列名
     */
    private void addInfo(InfoComponent infoComponent, DataRow params, String... columns) {
        // An empty or null column list adds nothing.
        if (columns == null || columns.length < 1) {
            return;
        }

        for (String column : columns) {
            // A column missing from params still gets a row with an empty value, so the info
            // layout stays the same whether or not a bill is loaded.
            String val = "";
            if (params.exists(column)) {
                val = params.getString(column);
                // The raw value is replaced by its display name only for columns the helper knows;
                // any other column shows the stored string as is.
                if (this.columnMapHelper.exists(column)) {
                    val = this.columnMapHelper.getColumnValueName(column, val);
                }
            }
            infoComponent.addInfo(this.messageHelper.getColumn(column), val, column);
        }
    }

    /**
     * 设置按钮
     *
     * @param htmlVo pda HTML对象
     * @param params 参数
     */
    private void setButtonComponent(PdaHtmlVo htmlVo, DataRow params) {
        // This relies on setPdaStepModel having already been called on the same VO, since the step
        // is read back from its step model.
        String currentStep = htmlVo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // The full button set is created only on the selection screen. Only nextButton starts
            // visible. The select_bill button is hidden but wired to jump back to the select_bill
            // step on click, so later screens can reveal it by name.
            case "select_bill":
                htmlVo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n")
                )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(this.messageHelper.get("common.ui.pda.selectbill"))
                                .setName("select_bill")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_bill")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                        );
                break;
            case "scan_lb_code":
                // 显示选单按钮
                htmlVo.addShowButtonComponent("select_bill");
                break;
            default:
                // Both builders in this class pass select_bill or scan_lb_code, so this branch is
                // not reached from them; it would show only the return button.
                htmlVo.addShowButtonComponent("returnButton");
                break;
        }
    }

}
