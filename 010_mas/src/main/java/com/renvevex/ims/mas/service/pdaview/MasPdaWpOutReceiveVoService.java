/*
 * Runs a step-by-step handheld (PDA) screen flow for receiving goods back from an outsourced
 * process. wpOutReceive reads the current step from the request params and calls
 * MasWpOutReceiveService to check, save, refresh and send. It then builds a PdaHtmlVo describing
 * the next screen (forms, info panels, tables, buttons, dialogs) and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The steps run start, select_mo_wp_code, get_out_lb_info, then
 * input_heat_code if needed, then scan_lb_code, which repeats until the order is sent and the flow
 * returns to select_mo_wp_code. The shared params row carries state between steps, such as
 * wp_out_info, lb_info, is_heat, heat codes and the confirmation keys send_lb_info and
 * is_out_send.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutReceiveService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 委外接收pda操作
 */
public class MasPdaWpOutReceiveVoService extends BaseService {

    /**
     * Service that performs the order checks, LB checks, saving, refreshing and sending for every
     * step except start.
     */
    @Autowired
    private MasWpOutReceiveService masWpOutReceiveService;
    /**
     * Turns the numeric wp_out_type stored on the order row into its display name for the info
     * panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * pda操作
     *
     * @param params 参数
     * @param result 结果
     * @return DataRow
     */
    public DataRow wpOutReceive(DataRow params, DataRow result) {
        // Selects the branch below. An unrecognised step falls through to default, and result is
        // returned as it was passed in.
        String currentStep = PdaUtils.getCurrentStep(params);
        // Any ClientConfirmException raised by a check or a step is caught once at the bottom and
        // turned into a confirmation reply, so no branch handles confirmation itself.
        try {
            switch (currentStep) {
                // Builds the first screen, where the user picks an organisation, supplier and
                // shipment order. No checks run here.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // Reached when the order chosen on the first screen is submitted. It validates the
                // order and then shows the table of its LBs.
                case "select_mo_wp_code":
                    // 检查wp_out_code/mo_wp_code
                    masWpOutReceiveService.checkWpOutCode(params);
                    // Dropping send_lb_info clears any earlier answer to the completion prompt.
                    // Without this, the scan_lb_code step could skip that prompt for a newly
                    // chosen order.
                    params.remove("send_lb_info");
                    getPdaHtmlVoByWpOutCode(params, result);

                    break;
                // Reached when the user leaves the LB table screen. The order and LB information
                // are validated before is_heat is read, and is_heat decides the next screen.
                case "get_out_lb_info":
                    // 检查wp_out_code/mo_wp_code
                    masWpOutReceiveService.checkWpOutCode(params);
                    // 检查lb_code
                    masWpOutReceiveService.checkOutLbInfo(params);
                    // 需要录入炉号时，跳转到input_heat_code
                    if ("y".equals(params.getString("is_heat"))) {
                        // When is_heat is "y", the heat code and heat lot number are collected
                        // before any LB is scanned.
                        getPdaHtmlVoByInputHeatCode(params, result);
                    } else {
                        getPdaHtmlVoByScanLbCode(params, result);
                    }
                    break;
                // Heat entry screen submitted. The order is rechecked on every step because each
                // request stands alone.
                case "input_heat_code":
                    masWpOutReceiveService.checkWpOutCode(params);
                    // Both heat_code and heat_lotno must be supplied before the scan screen is
                    // shown.
                    checkHelper.checkParams(params,
                            new String[]{"heat_code", "heat_lotno"}, 3L);
                    getPdaHtmlVoByScanLbCode(params, result);
                    break;
                // Scan step, which handles receiving one LB, finishing the order automatically, or
                // sending it on request.
                case "scan_lb_code":
                    masWpOutReceiveService.checkWpOutCode(params);
                    // isSend is true only when out_send is present and equals "y". If out_send is
                    // absent or has any other value, the scan takes the ordinary receive path.
                    boolean isSend = params.exists("out_send") && "y".equals(params.getString("out_send"));
                    //  保存lb_code
                    if (params.notExists("send_lb_info") || "n".equals(params.getString("send_lb_info"))) {
                        masWpOutReceiveService.checkLbCode(params);
                        saveLbInfo(params);
                        // The refresh runs after the save and before is_rcv_end is read below.
                        masWpOutReceiveService.refreshWpOutCode(params);
                    }
                    // 完成
                    if ("y".equals(params.getString("is_rcv_end")) && !isSend && !params.exists("is_out_send")) {
                        // On the first pass, send_lb_info is still absent or "n", so the user is
                        // asked to confirm sending this order. The exception is caught below and
                        // becomes the confirmation reply.
                        if(params.notExists("send_lb_info") || "n".equals(params.getString("send_lb_info"))){
                            throw new ClientConfirmException("send_lb_info",
                                    messageHelper.getAsFormat("mas.msg.0023", params.getString("wp_out_code")));
                        }
                        // A returning confirmation skips the save above and reaches this point,
                        // where the send is validated, executed and the end screen shown.
                        masWpOutReceiveService.checkSendWpOut(params);
                        masWpOutReceiveService.sendWpOut(params);
                        getPdaHtmlVoByEnd(params, result);
                    } else {
                        // Manual send, either by pressing the send control (isSend) or on return
                        // from the is_out_send prompt.
                        if (isSend || params.exists("is_out_send")) {
                            // The first request asks the user to confirm the send. Only a
                            // resubmission whose is_out_send is neither absent nor "n" goes on to
                            // send.
                            if (params.notExists("is_out_send") || "n".equals(params.getString("is_out_send"))) {
                                throw new ClientConfirmException("is_out_send", messageHelper.getAsFormat(
                                        "common.ui.prompt.operator.ask", messageHelper.get("mas.msg.0021")));
                            }
                            masWpOutReceiveService.checkSendWpOut(params);
                            masWpOutReceiveService.sendWpOut(params);
                            getPdaHtmlVoByEnd(params, result);
                            // out_send is removed from params only after the end screen has
                            // already been written into result.
                            params.remove("out_send");
                        } else {
                            // Ordinary case: the LB was received and the order is not finished, so
                            // a success dialog is shown and the scan screen is shown again.
                            getPdaHtmlVoByRcvScanLbCode(params, result);
                        }
                    }
                    break;
                // 使用默认return
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // The confirmation reply is built from the exception, whose first argument names the
            // params key that the code checks on the next request (send_lb_info or is_out_send).
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 组件设置vue按钮
     *
     * @param vo 返回
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        // Only the start screen calls this method, with step select_mo_wp_code. The full set of
        // six buttons is defined once here, and later screens only list by name which of them to
        // show through addShowButtonComponent. For example, the LB table screen shows
        // refreshButton, nextButton and select_mo_wp_code.
        String currentStep = vo.getStepModel().getCurrentStep();
        // The select_mo_wp_code button jumps back to order selection, and returnButton jumps to
        // get_out_lb_info. Of the six buttons, only nextButton starts visible ("n").
        if ("select_mo_wp_code".equals(currentStep)) {
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    // 选择单据按钮
                    .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                    .setName("select_mo_wp_code")
                    .setHide("y").setTrigger("click")
                    .setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo_wp_code"))
                    // 返回按钮
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.return"))
                            .setName("returnButton")
                            .setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("skipToStep").setSkipToStep("get_out_lb_info"))
                    // 跳转下一页按钮
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton")
                            .setHide("n"))
                    // 跳转上一页按钮
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton")
                            .setHide("y"))
                    // 刷新按钮
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.refresh"))
                            .setName("refreshButton")
                            .setHide("y"))
                    // 发货按钮
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("mas.msg.0021"))
                            .setName("wp_out_send")
                            .setHide("y"));
        }
    }

    /**
     * 初始步骤 获取PdaHtmlVo
     *
     * @param params 参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        //  表单组件初始化配置，取默认操作当前组织
        FormComponent formComponent = new FormComponentHandler().build().setLabel("")
                .setName(PdaConstants.PDA_FORM).addComponent(new SelectorBoxComponentHandler().build()
                        // 选择组织
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                ).addComponent(new SelectorBoxComponentHandler().build()
                        // 选择供应商
                        .setLabel(messageHelper.get("column.sup_code"))
                        .setName("sup_code")
                        .setRequire("n")
                        .setSelectorCode("bs_sup")
                ).addComponent(new SpanComponentHandler().build()
                        // 供应商名称栏位
                        .setLabel(messageHelper.get("column.sup_name"))
                        .setName("sup_name")
                        .setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        // 选择委外出货单
                        .setLabel(messageHelper.get("column.wp_out_code"))
                        .setName("wp_out_code")
                        .setSelectorCode("mas_wp_out")
                ).addComponent(new TextBoxComponentHandler().build()
                        // 扫描LB，返回对应出货单相关信息
                        .setLabel(messageHelper.get("mas.msg.0010"))
                        .setName("scan_lb_code_find_out_info")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y")
                ).addClearComponent(new String[]{"scan_lb_code_find_out_info"});
        // 获得PdaHtmlVo
        PdaHtmlVo vo = new PdaHtmlVo();
        // The screen is labelled with this step, so the user's next submission arrives as
        // select_mo_wp_code and is handled by that case in wpOutReceive.
        String currentStep = "select_mo_wp_code";
        // 添加步骤信息
        String nextStep = "get_out_lb_info";
        // The same step name is passed for the previous and fallback positions, so this screen has
        // nowhere earlier to go.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        // 添加表单组件到vo
        vo.setFormComponent(formComponent);
        // 添加vue按钮
        setButtonComponent(vo);
        // 转换成结果集
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 以出货单作业 获取PdaHtmlVo
     *
     * @param params 参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByWpOutCode(DataRow params, DataRow result) {
        // 显示信息
        TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName("mas_wp_out_dt_table").setLabel(messageHelper.get(
                        "mas.msg.0089")).addColModel("wp_out_dt_id", "y",
                        null, null).addColModel("lb_code", "n",
                        null, null).addColModel("mo_code", "n",
                        null, null).addColModel("wp_code", "n",
                        null, null).addColModel("wp_name", "n",
                        null, null).addColModel("prod_code", "n",
                        null, null).addColModel("prod_name", "n",
                        null, null).addColModel("prod_desc", "n",
                        null, null).addColModel("out_dt_qty", "n",
                        null, null).addColModel("rcv_qty", "n",
                        null, null).addColModel("return_qty", "n",
                        null, null).addColModel("can_rcv_qty", "n",
                        null, null).addColModel("remark", "n",
                        null, null)
                .setNullTableNotToNext("y").setNullDataMessage(
                        messageHelper.get("wms.msg.0050")).setUrl(
                                "mas/masWpOutManage/pdaWpOut/selectOutLbByOutCode");
        // 获得PdaHtmlVo
        PdaHtmlVo vo = new PdaHtmlVo();
        // 添加步骤信息
        String currentStep = "get_out_lb_info";
        // The declared next step is scan_lb_code, but the get_out_lb_info branch of wpOutReceive
        // may route to input_heat_code instead, depending on is_heat.
        String nextStep = "scan_lb_code";
        // The back step points to order selection, matching the select_mo_wp_code button shown
        // below.
        vo.addStep("select_mo_wp_code", currentStep, nextStep,
                "select_mo_wp_code");
        // 添加表格组件到vo
        vo.addTableComponent(roMtrlDtTable);
        // 设置显示按钮
        vo.addShowButtonComponent(new String[]{"refreshButton", "nextButton", "select_mo_wp_code"});
        // 转换成结果集
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取公共属性
     *
     * @param params 参数
     * @param scanInfoComponent 组件
     */
    private void getShow(DataRow params, InfoComponent scanInfoComponent) {
        // Precondition: params must hold wp_out_info as a DataTable with at least one row. Only
        // the first row is used for all order fields shown.
        DataRow outRow = params.getObject(
                "wp_out_info", DataTable.class).get(0);
        BigDecimal qty = outRow.getNumeric("ship_qty");
        BigDecimal returnQty = outRow.getNumeric("return_qty");
        BigDecimal rcvQty = outRow.getNumeric("rcv_qty");
        // Remaining quantity equals shipped minus returned minus already received. For example,
        // ship 100, return 10 and received 30 give 60, shown as "60/30".
        BigDecimal canRcvQty = NumberUtils.subtract(NumberUtils.subtract(
                qty, returnQty),
                rcvQty);
        // The two numbers are placed in a temporary row only so that getString turns them into
        // text for the "can/received" line.
        DataRow row = new DataRowImpl();
        row.setNumeric("rcv_qty", rcvQty);
        row.setNumeric("can_rcv_qty", canRcvQty);
        // The label is left empty, and the panel name scanInfo identifies this panel among the
        // info components on the screen.
        scanInfoComponent.setLabel("")
                .setName("scanInfo")
                // 组织
                .addInfo(messageHelper.get("column.org_code"),
                        params.getString("org_code"))
                // 出货单号
                .addInfo(messageHelper.get("column.wp_out_code"),
                        outRow.getString("wp_out_code"))
                // 委外类型
                .addInfo(messageHelper.getColumn("wp_out_type"),
                        columnMapHelper.getColumnValueName("wp_out_type",
                                                           outRow.getInt("wp_out_type")))
                // 供应商代号
                .addInfo(messageHelper.get("column.sup_code"),
                        outRow.getString("sup_code"))
                // 供应商名称
                .addInfo(messageHelper.get("column.sup_name"),
                        outRow.getString("sup_name"))
                // 可接收数量/已接收数量
                .addInfo(messageHelper.get("mas.msg.0027"),
                        row.getString("can_rcv_qty") + "/" + row.getString("rcv_qty"), "can_rcv_qty")
                // 工单代号
                .addInfo(messageHelper.get("column.mo_code"),
                        outRow.getString("mo_code"))
                // 成品代号
                .addInfo(messageHelper.get("column.prod_code"),
                        outRow.getString("prod_code"))
                // 成品名称
                .addInfo(messageHelper.get("column.prod_name"),
                        outRow.getString("prod_name"))
                // 制程代号
                .addInfo(messageHelper.get("column.wp_code"),
                        outRow.getString("wp_code"))
                // 制程名称
                .addInfo(messageHelper.get("column.wp_name"),
                        outRow.getString("wp_name"));

        // The LB line is added only when select_lb_code is present and non-empty. getSelectLbInfo
        // is called with params before that line is built.
        if (params.existsAndNotEmpty("select_lb_code")) {
            masWpOutReceiveService.getSelectLbInfo(params);
            // LB代号
            scanInfoComponent.addInfo(messageHelper.get(
                    "column.lb_code"), params.getString("select_lb_code"), "select_lb_code");
        }
        // The heat lines appear whenever the heat_code key exists, even if its value is empty.
        // heat_lotno is shown alongside without its own check.
        if (params.exists("heat_code")) {
            // 炉号代号
            scanInfoComponent.addInfo(messageHelper.get("column.heat_code"),
                    params.getString("heat_code"))
                    // 炉号流水号
                    .addInfo(messageHelper.get("column.heat_lotno"),
                            params.getString("heat_lotno"));
        }
    }

    /**
     * 录入炉号 获取PdaHtmlVo
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByInputHeatCode(DataRow params, DataRow result) {
        // 显示信息
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm(
                "y").addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleaseinput", messageHelper.getColumn("heat_code"))).setName(
                                "heat_code").setRequire("y").setFocus("y"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleaseinput", messageHelper.getColumn("heat_lotno"))).setName(
                                "heat_lotno").setRequire("y"));
        // Shares the order summary panel with the scan screens, so the user sees the same header
        // while typing heat values.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        getShow(params, scanInfoComponent);
        // 获得PdaHtmlVo
        PdaHtmlVo vo = new PdaHtmlVo();
        // 添加步骤信息
        String currentStep = "input_heat_code";
        String nextStep = "scan_lb_code";
        // Back goes to the LB table, and both forward positions point to scan_lb_code, the screen
        // that follows a successful heat entry.
        vo.addStep("get_out_lb_info", currentStep, nextStep, nextStep);
        // 添加表单组件到vo
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 设置显示按钮
        vo.addShowButtonComponent(new String[]{"select_mo_wp_code", "returnButton", "nextButton"});
        // 转换成结果集
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描LB 获取PdaHtmlVo
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByScanLbCode(DataRow params, DataRow result) {
        // Pressing enter in the lb_code box submits the step immediately, so each scan needs no
        // extra button press.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm(
                "y").addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleasescan", messageHelper.getColumn("lb_code"))).setName(
                                "lb_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        getShow(params, scanInfoComponent);
        // 获得PdaHtmlVo
        PdaHtmlVo vo = new PdaHtmlVo();
        // 添加步骤信息
        String currentStep = "scan_lb_code";
        // The scan screen submits to itself, so the scan_lb_code case runs once for every LB
        // scanned.
        String nextStep = "scan_lb_code";
        String lastStep = "get_out_lb_info";
        // Back goes to heat entry only when a heat value was actually entered. For example,
        // heat_code "" with heat_lotno "L1" still selects input_heat_code.
        if (params.existsAndNotEmpty("heat_code") || params.existsAndNotEmpty("heat_lotno")) {
            lastStep = "input_heat_code";
        }
        vo.addStep(lastStep, currentStep, nextStep, nextStep);
        // 添加表单组件到vo
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // lastButton, which goes back to heat entry, is shown only for orders with is_heat "y".
        // Both button lists include send and return.
        if ("y".equals(params.getString("is_heat"))) {
            // 设置显示按钮
            vo.addShowButtonComponent(new String[]{"select_mo_wp_code", "lastButton",
                    "returnButton", "wp_out_send"});
        } else {
            // 设置显示按钮
            vo.addShowButtonComponent(new String[]{"select_mo_wp_code",
                    "wp_out_send", "returnButton"});
        }

        // 转换成结果集
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 发货出错 获取PdaHtmlVo
     *
     * @param params 参数
     * @param result 结果
     * @param errMessage 错误信息
     */
    private void getPdaHtmlVoBySendErr(DataRow params, DataRow result, String errMessage) {
        // Builds the same scan screen as after a successful receipt, except that the dialog shows
        // the given errMessage instead of a success text.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm(
                "y").addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleasescan", messageHelper.getColumn("lb_code"))).setName(
                                "lb_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        getShow(params, scanInfoComponent);
        // 获得PdaHtmlVo
        PdaHtmlVo vo = new PdaHtmlVo();
        // 添加步骤信息
        String currentStep = "scan_lb_code";
        String nextStep = "scan_lb_code";
        String lastStep = "get_out_lb_info";
        if (params.existsAndNotEmpty("heat_code") || params.existsAndNotEmpty("heat_lotno")) {
            lastStep = "input_heat_code";
        }
        // The step setup matches the ordinary scan screen, with back pointing to heat entry only
        // when a heat value is present.
        vo.addStep(lastStep, currentStep, nextStep, nextStep);
        // 添加表单组件到vo
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        vo.addShowButtonComponent(new String[]{"select_mo_wp_code", "lastButton", "wp_out_send"});
        // 显示信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build();
        // Reads the same first row of wp_out_info as getShow. It fills the history panel that
        // describes the last scanned LB.
        DataRow outRow = params.getObject(
                "wp_out_info", DataTable.class).get(0);
        BigDecimal qty = outRow.getNumeric("ship_qty");
        BigDecimal returnQty = outRow.getNumeric("return_qty");
        BigDecimal rcvQty = outRow.getNumeric("rcv_qty");
        NumberUtils.subtract(NumberUtils.subtract(
                qty, returnQty),
                rcvQty);
        // In this panel the order code comes from params, while the other order fields come from
        // outRow.
        historyInfoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                // 组织
                .addInfo(messageHelper.get("column.org_code"),
                        params.getString("org_code"))
                // 出货单号
                .addInfo(messageHelper.get("column.wp_out_code"),
                        params.getString("wp_out_code"))
                // 委外类型
                .addInfo(messageHelper.getColumn("wp_out_type"),
                        columnMapHelper.getColumnValueName("wp_out_type",
                                                           outRow.getInt("wp_out_type")))
                // 供应商代号
                .addInfo(messageHelper.get("column.sup_code"),
                        outRow.getString("sup_code"))
                // 供应商名称
                .addInfo(messageHelper.get("column.sup_name"),
                        outRow.getString("sup_name"))
                // 工单代号
                .addInfo(messageHelper.get("column.mo_code"),
                        outRow.getString("mo_code"))
                // 成品代号
                .addInfo(messageHelper.get("column.prod_code"),
                        outRow.getString("prod_code"))
                // 成品名称
                .addInfo(messageHelper.get("column.prod_name"),
                        outRow.getString("prod_name"))
                // 制程代号
                .addInfo(messageHelper.get("column.wp_code"),
                        outRow.getString("wp_code"))
                // 制程名称
                .addInfo(messageHelper.get("column.wp_name"),
                        outRow.getString("wp_name"));

        if (params.exists("heat_code")) {
            // 炉号代号
            historyInfoComponent.addInfo(messageHelper.get("column.heat_code"),
                    params.getString("heat_code"))
                    // 炉号流水号
                    .addInfo(messageHelper.get("column.heat_lotno"),
                            params.getString("heat_lotno"));
        }
        // lb_code
        historyInfoComponent.addInfo(messageHelper.get("column.lb_code"), params.getString("lb_code"));
        // Precondition: lb_info must be present as a row in params. Its lb_qty is shown next to
        // the scanned lb_code.
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        historyInfoComponent.addInfo(messageHelper.get("column.lb_qty"), lbInfo.getString("lb_qty"));
        vo.addInfoComponent(historyInfoComponent);
        List<String> clears = new ArrayList<>();
        clears.add("lb_code");
        // Closing the dialog returns to scan_lb_code with the lb_code box cleared, ready for the
        // next scan.
        vo.setDialogComponent(new DialogComponentHandler().build()
                .setMessage(errMessage)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).setClears(clears));
        // The cache component is set to update its infos, alongside the refreshed summary panel.
        vo.setCacheComponent(new CacheComponent().setUpdateInfos("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Screen shown after an LB has been received without finishing the order. It combines the
     * order summary (getShow) with a last-operation panel for the LB just saved and a success
     * dialog.
     */
    private void getPdaHtmlVoByRcvScanLbCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm(
                "y").addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleasescan", messageHelper.getColumn("lb_code"))).setName(
                                "lb_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        getShow(params, scanInfoComponent);
        // 获得PdaHtmlVo
        PdaHtmlVo vo = new PdaHtmlVo();
        // 添加步骤信息
        String currentStep = "scan_lb_code";
        String nextStep = "scan_lb_code";
        // Back goes to heat entry only when a heat value is present. Otherwise it goes to the LB
        // table.
        String lastStep = "get_out_lb_info";
        if (params.existsAndNotEmpty("heat_code") || params.existsAndNotEmpty("heat_lotno")) {
            lastStep = "input_heat_code";
        }
        vo.addStep(lastStep, currentStep, nextStep, nextStep);
        // 添加表单组件到vo
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // This screen always offers lastButton, whatever is_heat is, along with order selection
        // and send.
        vo.addShowButtonComponent(new String[]{"select_mo_wp_code", "lastButton", "wp_out_send"});
        // 显示信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build();
        // Quantities are read again from wp_out_info for the history panel. The summary line above
        // already came from getShow.
        DataRow outRow = params.getObject(
                "wp_out_info", DataTable.class).get(0);
        BigDecimal qty = outRow.getNumeric("ship_qty");
        BigDecimal returnQty = outRow.getNumeric("return_qty");
        BigDecimal rcvQty = outRow.getNumeric("rcv_qty");
        NumberUtils.subtract(NumberUtils.subtract(
                qty, returnQty),
                rcvQty);
        historyInfoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                // 组织
                .addInfo(messageHelper.get("column.org_code"),
                        params.getString("org_code"))
                // 出货单号
                .addInfo(messageHelper.get("column.wp_out_code"),
                        params.getString("wp_out_code"))
                // 委外类型
                .addInfo(messageHelper.getColumn("wp_out_type"),
                        columnMapHelper.getColumnValueName("wp_out_type",
                                                           outRow.getInt("wp_out_type")))
                // 供应商代号
                .addInfo(messageHelper.get("column.sup_code"),
                        outRow.getString("sup_code"))
                // 供应商名称
                .addInfo(messageHelper.get("column.sup_name"),
                        outRow.getString("sup_name"))
                // 工单代号
                .addInfo(messageHelper.get("column.mo_code"),
                        outRow.getString("mo_code"))
                // 成品代号
                .addInfo(messageHelper.get("column.prod_code"),
                        outRow.getString("prod_code"))
                // 成品名称
                .addInfo(messageHelper.get("column.prod_name"),
                        outRow.getString("prod_name"))
                // 制程代号
                .addInfo(messageHelper.get("column.wp_code"),
                        outRow.getString("wp_code"))
                // 制程名称
                .addInfo(messageHelper.get("column.wp_name"),
                        outRow.getString("wp_name"));

        // Heat values appear in the history only when the heat_code key exists, matching the rule
        // in getShow.
        if (params.exists("heat_code")) {
            // 炉号代号
            historyInfoComponent.addInfo(messageHelper.get("column.heat_code"),
                    params.getString("heat_code"))
                    // 炉号流水号
                    .addInfo(messageHelper.get("column.heat_lotno"),
                            params.getString("heat_lotno"));
        }
        // lb_code
        historyInfoComponent.addInfo(messageHelper.get("column.lb_code"), params.getString("lb_code"));
        // lb_info must exist in params when this screen is built. It is read after saveLbInfo and
        // refreshWpOutCode have run in the scan step.
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        historyInfoComponent.addInfo(messageHelper.get("column.lb_qty"), lbInfo.getString("lb_qty"));
        vo.addInfoComponent(historyInfoComponent);
        List<String> clears = new ArrayList<>();
        clears.add("lb_code");
        // The success dialog sends the user back to scan_lb_code and clears lb_code, so scanning
        // can continue without leaving the screen.
        vo.setDialogComponent(new DialogComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).setClears(clears));
        // The cache component is set to update its infos, alongside the new summary panel.
        vo.setCacheComponent(new CacheComponent().setUpdateInfos("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 结束 获取PdaHtmlVo
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // 获得PdaHtmlVo
        PdaHtmlVo vo = new PdaHtmlVo();
        // 返回步骤 select_mo_wp_code
        vo.setDialogComponent(new DialogComponentHandler().build()
                //操作成功!
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo_wp_code")
                .addClearComponent(new String[]{"wp_out_code", "sup_code"}));
        // 转换成结果集
        PdaUtils.convertToStepVueJsonObj(result, vo, "select_mo_wp_code", params);
    }

    /**
     * 接收
     * @param params 参数
     */
    private void saveLbInfo(DataRow params) {
        // Receives the scanned LB by passing params straight to the service. It is called from the
        // scan step only after checkLbCode has passed.
        masWpOutReceiveService.saveLbInfo(params);
    }

    /**
     * 查询出货单
     *
     * @param params 参数
     * @return DataRow
     */
    public DataRow selectOutInfoByLbCode(DataRow params) {
        // The LB scanned on the start screen arrives as scan_lb_code_find_out_info and is copied
        // to lb_code, the key the service lookup reads.
        params.setString("lb_code", params.getString("scan_lb_code_find_out_info"));
        return masWpOutReceiveService.selectOutInfoByLbCode(params);
    }
    
    /**
     * 查询未接收LB
     * @param params 参数
     * @return DataRow
     */
    public DataRow selectOutLbByOutCode(DataRow params) {
        // Returns the service's list of the order's LBs unchanged.
        return masWpOutReceiveService.selectOutLbByOutCode(params);
    }
}
