/*
 * Runs a step-driven handheld screen that ships labelled items out against an outbound order, and
 * builds the page for each step. wpOutMp reads the current step from the request: "start" builds
 * the order-selection form, "select_wp_out_code" checks the chosen order and opens label scanning,
 * and "scan_lb_code" checks and saves a label, refreshes the order, then ends or keeps scanning.
 * Each page builder puts form, info, button and dialog components into a PdaHtmlVo and writes it
 * into ret through PdaUtils.convertToStepVueJsonObj. The scan and end pages read an "out_info" row
 * and order fields from the same data row, so it must hold "out_info" by the time they run.
 * selectWpOutByLbCode is a separate entry point that looks up an order from a label typed into the
 * start form.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutMpService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaWpOutMpVoService extends BaseService {
    /**
     * Does the checking and saving for each scan step; wpOutMp calls it in a fixed order before it
     * builds the next page.
     */
    @Autowired
    private MasWpOutMpService masWpOutMpService;

    /**
     * Turns a stored wp_out_type value into its display name for the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Fills ret with the page for the next step and returns that same ret; an unknown step leaves
     * ret as it came in.
     */
    public DataRow wpOutMp(DataRow data, DataRow ret){
        String currentStep = PdaUtils.getCurrentStep(data);
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(data, ret);
                    break;
                case "select_wp_out_code": //选择出库单
                    //校验出库单状态
                    masWpOutMpService.checkWpOutCode(data);
                    //返回下一步
                    this.getPdaHtmlVoByScanLbCode(data, ret);
                    break;
                // The order checks come before saveLbCode, so a failed check stops the step and
                // nothing is saved. The refresh comes after the save, so the status read below
                // includes the label just scanned.
                case "scan_lb_code": //扫描标签
                    //校验出库单状态
                    masWpOutMpService.checkWpOutCode(data);
                    //校验标签
                    masWpOutMpService.checkLbCode(data);
                    //保存标签
                    masWpOutMpService.saveLbCode(data);
                    //修改出库单状态
                    masWpOutMpService.refreshWpOutCode(data);

                    // Reads the order status only after refreshWpOutCode; a status of 2 shows the
                    // end page, and any other value shows the continue-scanning page.
                    DataRow out_info = data.getObject("out_info",DataRow.class);
                    int out_status=out_info.getInt("out_status");
                    if (out_status == 2){ // 出库完成，停留在第一步
                        this.getPdaHtmlVoByEnd(data, ret);
                    }else { //出库中，“继续扫描标签”，并显示“提示面板”
                        this.getPdaHtmlVoByContScanLbCode(data, ret);
                    }
                    break;
                default:
                    break;
            }
            return ret;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, data, ret);
        }
    }


    /**
     * Adds buttons only when the page's step is select_wp_out_code, so it does nothing for the
     * scan pages. The order-selection button is added hidden; the scan pages show it through
     * addShowButtonComponent so the operator can go back.
     */
    private void setButtonComponent(PdaHtmlVo htmlVo) {
        String currentStep = htmlVo.getStepModel().getCurrentStep();

        // 扫描出库单，添加“选择出库单”、“下一步”按钮
        if ("select_wp_out_code".equals(currentStep)) {
            // Hidden "select_wp_out_code" button that jumps to the select_wp_out_code step on
            // click; the visible "nextButton" submits the form.
            htmlVo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                    .setName("select_wp_out_code")
                    .setHide("y")
                    .setTrigger("click")
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_wp_out_code")
            ).addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                    .setName("nextButton")
                    .setHide("n")
            );
        }
    }

    /**
     * 开始步骤，选择出库单 params:[wp_out_type,sup_code,sup_name]
     */
    private void getPdaHtmlVoByStartStep(DataRow data, DataRow ret) {
        // 2.生成表单组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                // 2.4 供应商编码[string 选填]
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.sup_code"))
                        .setName("sup_code")
                        .setSelectorCode("bs_sup")
                        .setRequire("n"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.sup_name"))
                        .setName("sup_name")
                        .setRequire("n"))
                // 2.1 出库单[string]
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.wp_out_code"))
                        .setName("wp_out_code")
                        .setSelectorCode("mas_wp_out"))
                // 2.2 扫描标签[string 选填]
                .addComponent(new TextBoxComponentHandler().build()
                                        .setLabel(this.messageHelper.get("mas.msg.0010"))
                                        .setName("scan_lb_code_find_wp_out_code")
                                        .setRequire("n")
                                        .setTrigger("enter")
                                        .setFocus("y"))
                .addClearComponent("scan_lb_code_find_wp_out_code");

        // 3.生成页面对象
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        // The start page is labelled select_wp_out_code, so submitting it sends that step back to
        // wpOutMp, which checks the order and opens scanning.
        String currentStep = "select_wp_out_code";
        String previousStep = "scan_lb_code";
        // The first three arguments match the scan pages with current and previous swapped; the
        // fourth is the current step here but the previous step on the scan pages.
        htmlVo.addStep(currentStep,currentStep,previousStep,currentStep);
        htmlVo.setFormComponent(formComponent);
        // Must follow addStep, because setButtonComponent reads the current step from the step
        // model that addStep fills.
        this.setButtonComponent(htmlVo);

        // 4.转成PDAJson对象
        PdaUtils.convertToStepVueJsonObj(ret,htmlVo,currentStep,data);
    }

    /**
     * 扫描标签 params:[wp_out_type,sup_code,sup_name,wp_out_code]
     */
    private void getPdaHtmlVoByScanLbCode(DataRow data, DataRow ret) {
        // 2.生成表单组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                this.messageHelper.getColumn("lb_code")))
                        .setName("lb_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // 3.生成高亮信息组件["渝标编码[string][mas_mp]-mp_qty[numeric][wp_out]/wp_out_qty[numeric][mas_wp_out]"]
        DataRow out_info = data.getObject("out_info",DataRow.class);
        // Both quantities come from out_info; the shipped amount shown below is ship_qty as
        // stored, not a value worked out here.
        BigDecimal wp_out_qty = out_info.getNumeric("wp_out_qty");
        BigDecimal ship_qty = out_info.getNumeric("ship_qty");
        BigDecimal mp_qty = NumberUtils.subtract(wp_out_qty,ship_qty);

        DataRow high_info = new DataRowImpl();
        // The "mp_qty" key holds ship_qty, so the quantity line shows shipped over total. For
        // example, ship_qty 30 and wp_out_qty 100 show those two values joined by a slash.
        high_info.setNumeric("mp_qty",ship_qty);
        high_info.setNumeric("wp_out_qty",wp_out_qty);

        // Order code and organisation come from the request data, while type, supplier, work
        // order, product and delivery fields come from out_info. The quantity entry is also tagged
        // "qty_info".
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(this.messageHelper.get("column.org_code"), data.getString("org_code")) //组织编码
                .addInfo(this.messageHelper.getColumn("wp_out_code"), data.getString("wp_out_code")) // 出库单
                .addInfo(this.messageHelper.get("mas.msg.0064"), high_info.getString("mp_qty") + "/" + high_info.getString("wp_out_qty"),"qty_info") // 已出库数/总出库数
                .addInfo(this.messageHelper.getColumn("wp_out_type"), this.columnMapHelper.getColumnValueName("wp_out_type", out_info.getInt("wp_out_type"))) // 出库类型

                // 供应商编码/名称、工单编号、产品编码/名称、执行配送单、执行配送单描述
                .addInfo(this.messageHelper.getColumn("sup_code"), out_info.getString("sup_code")) // 供应商编码
                .addInfo(this.messageHelper.getColumn("sup_name"), out_info.getString("sup_name")) // 供应商名称
                .addInfo(this.messageHelper.getColumn("mo_code"), out_info.getString("mo_code")) // 工单编号
                .addInfo(this.messageHelper.getColumn("prod_code"), out_info.getString("prod_code")) // 产品编码
                .addInfo(this.messageHelper.getColumn("prod_name"), out_info.getString("prod_name")) // 产品名称
                .addInfo(this.messageHelper.getColumn("wp_code"), out_info.getString("wp_code")) // 执行配送单
                .addInfo(this.messageHelper.getColumn("wp_name"), out_info.getString("wp_name")) // 执行配送单名称
                ;

        // 4.生成页面对象
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        // A submitted label comes back to wpOutMp as scan_lb_code, which runs the check, save and
        // refresh sequence.
        String currentStep = "scan_lb_code";
        String previousStep = "select_wp_out_code";
        // Here the previous step, select_wp_out_code, is also passed as the last argument, unlike
        // the start and end pages.
        htmlVo.addStep(currentStep, currentStep, previousStep,previousStep);
        htmlVo.setFormComponent(formComponent);
        htmlVo.addInfoComponent(scanInfoComponent);
        // Shows the order-selection button that setButtonComponent added hidden on the start page.
        htmlVo.addShowButtonComponent("select_wp_out_code");

        // 5.转成PDAJson对象
        PdaUtils.convertToStepVueJsonObj(ret,htmlVo,currentStep,data);
    }

    /**
     * 继续扫描标签
     */
    private void getPdaHtmlVoByContScanLbCode(DataRow data, DataRow ret) {
        // 2.生成表单组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                this.messageHelper.getColumn("lb_code")))
                        .setName("lb_code")
                        .setRequire("n"));

        // 3.生成高亮信息组件["渝标编码[string][mas_mp]-mp_qty[numeric][wp_out]/wp_out_qty[numeric][mas_wp_out]"]
        DataRow out_info = data.getObject("out_info",DataRow.class);
        // Same quantity handling as the first scan page: the panel shows ship_qty over wp_out_qty.
        BigDecimal wp_out_qty = out_info.getNumeric("wp_out_qty");
        BigDecimal ship_qty = out_info.getNumeric("ship_qty");
        BigDecimal mp_qty = NumberUtils.subtract(wp_out_qty,ship_qty);

        DataRow high_info = new DataRowImpl();
        // As on the first scan page, ship_qty is stored under "mp_qty" to make the shipped/total
        // line.
        high_info.setNumeric("mp_qty",ship_qty);
        high_info.setNumeric("wp_out_qty",wp_out_qty);

        // The same scan panel as the first scan page, built again so the refreshed out_info values
        // are shown after each save.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(this.messageHelper.get("column.org_code"), data.getString("org_code")) //组织编码
                .addInfo(this.messageHelper.getColumn("wp_out_code"), data.getString("wp_out_code")) // 出库单
                .addInfo(this.messageHelper.get("mas.msg.0064"), high_info.getString("mp_qty") + "/" + high_info.getString("wp_out_qty"),"qty_info") // 已出库数/总出库数
                .addInfo(this.messageHelper.getColumn("wp_out_type"), this.columnMapHelper.getColumnValueName("wp_out_type", out_info.getInt("wp_out_type"))) // 出库类型

                // 供应商编码/名称、工单编号、产品编码/名称、执行配送单、执行配送单描述
                .addInfo(this.messageHelper.getColumn("sup_code"), out_info.getString("sup_code")) // 供应商编码
                .addInfo(this.messageHelper.getColumn("sup_name"), out_info.getString("sup_name")) // 供应商名称
                .addInfo(this.messageHelper.getColumn("mo_code"), out_info.getString("mo_code")) // 工单编号
                .addInfo(this.messageHelper.getColumn("prod_code"), out_info.getString("prod_code")) // 产品编码
                .addInfo(this.messageHelper.getColumn("prod_name"), out_info.getString("prod_name")) // 产品名称
                .addInfo(this.messageHelper.getColumn("wp_code"), out_info.getString("wp_code")) // 执行配送单
                .addInfo(this.messageHelper.getColumn("wp_name"), out_info.getString("wp_name")) // 执行配送单名称
                ;


        // 4.生成页面对象
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        // Keeps the step at scan_lb_code, so the next label goes through the same save path.
        // Unlike the first scan page, the label box here is optional and has no focus or enter
        // override.
        String currentStep = "scan_lb_code";
        String previousStep = "select_wp_out_code";
        htmlVo.addStep(currentStep, currentStep, previousStep,previousStep);
        htmlVo.setFormComponent(formComponent);
        htmlVo.addInfoComponent(scanInfoComponent);
        // Keeps the order-selection button visible during repeat scans, as on the first scan page.
        htmlVo.addShowButtonComponent("select_wp_out_code");

        //scanHisInfo：本次操作信息scanInfo中，会形成从上之下的历史信息，此历史信息表，可根据具体的需求进行选择
        InfoComponent scanHisInfoComponent = new InfosComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(this.messageHelper.get("column.org_code"), data.getString("org_code")) //组织编码
                .addInfo(this.messageHelper.getColumn("lb_code"), data.getString("lb_code"))
                .addInfo(this.messageHelper.getColumn("lb_qty"), data.getString("lb_qty"))
                .addInfo(this.messageHelper.getColumn("wp_out_code"), data.getString("wp_out_code")) // 出库单
                .addInfo(this.messageHelper.getColumn("wp_out_type"), this.columnMapHelper.getColumnValueName("wp_out_type", out_info.getInt("wp_out_type"))) // 出库类型

                // 供应商编码/名称、工单编号、产品编码/名称、执行配送单、执行配送单描述
                .addInfo(this.messageHelper.getColumn("sup_code"), out_info.getString("sup_code")) // 供应商编码
                .addInfo(this.messageHelper.getColumn("sup_name"), out_info.getString("sup_name")) // 供应商名称
                .addInfo(this.messageHelper.getColumn("mo_code"), out_info.getString("mo_code")) // 工单编号
                .addInfo(this.messageHelper.getColumn("prod_code"), out_info.getString("prod_code")) // 产品编码
                .addInfo(this.messageHelper.getColumn("prod_name"), out_info.getString("prod_name")) // 产品名称
                .addInfo(this.messageHelper.getColumn("wp_code"), out_info.getString("wp_code")) // 执行配送单
                .addInfo(this.messageHelper.getColumn("wp_name"), out_info.getString("wp_name")) // 执行配送单名称
                ;

        // Added after the scan panel, so the last-operation panel follows it in the page's info
        // list. It shows lb_code and lb_qty from the request data along with the order fields.
        htmlVo.addInfoComponent(scanHisInfoComponent);

        //scanTip：扫描事务的提示信息，就是丢在页面中央的扫描成功失败提示信息
       htmlVo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("draw_code")
                .setCloseTime(2000));

        // 5.转成PDAJson对象
        PdaUtils.convertToStepVueJsonObj(ret,htmlVo,currentStep,data);
    }

    /**
     * Shown when the order status is 2. The page returns to the select_wp_out_code step and shows
     * nextButton instead of the order-selection button.
     */
    private void getPdaHtmlVoByEnd(DataRow data, DataRow ret) {
        // 3.生成高亮信息["该单已完成，请选择下一张单！"]
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        String currentStep = "select_wp_out_code";
        String previousStep = "scan_lb_code";
        // Uses the same step arguments as the start page, so the next submit is handled as a new
        // order selection.
        htmlVo.addStep(currentStep,currentStep,previousStep,currentStep);
        htmlVo.addShowButtonComponent("nextButton");

        // 出库单完成，用此区域显示空白框
        InfoComponent historyInfoComponent = new InfosComponentHandler().build();
        // Built with no entries at all; it still goes into the page's info list.
        htmlVo.addInfoComponent(historyInfoComponent);

        // 消息提示对话框：清空 出库单号、供应商编码
        htmlVo.setDialogComponent(new DialogComponentHandler().build()
                .setMessage(this.messageHelper.getAsFormat("mas.msg.0083",data.getString("wp_out_code")))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("sup_code", "wp_out_code")
        );

        // 4.转成PDAJson对象
        PdaUtils.convertToStepVueJsonObj(ret,htmlVo,currentStep,data);
    }

    /**
     * Copies the label typed into the start form's "scan_lb_code_find_wp_out_code" box into
     * lb_code, replacing any lb_code already in data, then returns the service's order lookup. The
     * change stays in the caller's data row.
     */
    public DataRow selectWpOutByLbCode(DataRow data) {
        data.setString("lb_code", data.getString("scan_lb_code_find_wp_out_code"));
        return masWpOutMpService.selectWpOutByLbCode(data);
    }
}
