/*
 * Runs a multi-step handheld screen flow in which a work order is chosen and lot codes are scanned
 * and saved against it. pcbFeeding reads the current step from params, runs the matching
 * SmtPcbFeedingService checks and saves, then builds the next screen as a PdaHtmlVo and writes it
 * into result through PdaUtils.convertToStepVueJsonObj. The steps run start, select_mo_code,
 * scan_lpn and, when a quantity is asked for, input_qty, after which the end screen leads back to
 * scanning. Recommendation rows pass from the service to the screen builders through the rec_datas
 * entry of result. A one-time pole value tip is tracked in params under HAS_SHOWN_POLE_VALUE_TIP.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.materialmanage.SmtPcbFeedingService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtPdaPcbFeedingVoService extends BaseService {

    @Autowired
    private SmtPcbFeedingService smtPcbFeedingService;
    @Autowired
    private ColumnMapHelper      columnMapHelper;
    /**
     * 标记是否显示过极性值提示，如显示过，第二次提示就不显示
     */
    private static final String  HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";

    /**
     * 关联料单条码上料
     *
     * @param params
     */
    public DataRow pcbFeeding(final DataRow params, final DataRow result) {
        // A step value that matches none of the four cases runs no branch, so result is returned
        // as passed in, with no screen added.
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_mo_code":
                smtPcbFeedingService.checkStepSelectMoCode(params);
                // Must run before getPdaHtmlVoByStepScanLpn, which reads the recommendation rows
                // that this call leaves in result under rec_datas.
                smtPcbFeedingService.getRecommendLpn(params, result); // 获取建议信息
                this.getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn":
                smtPcbFeedingService.checkScanLpn(params);
                smtPcbFeedingService.beforeCheckQty(params);

                // When is_qty is missing, null or "n", the lot is saved at once without asking for
                // a quantity. Any other value, such as "y", shows the quantity screen instead, and
                // that screen's submission returns as the input_qty step.
                if (params.notExistsOrIsNull("is_qty") || "n".equals(params.getString("is_qty"))) {
                    smtPcbFeedingService.invokeMtrlQdOrLpnBorrow(params);
                    smtPcbFeedingService.save(params);
                    this.getPdaHtmlVoByStepScanEnd(params, result);
                } else {
                    this.getPdaHtmlVoByStepInputQty(params, result);
                }
                break;
            case "input_qty":
                // 先检查，再调用外借接口，再检查必填，再进行保存
                smtPcbFeedingService.checkBfInvokeQdOrBorrowInputQty(params);
                smtPcbFeedingService.invokeMtrlQdOrLpnBorrow(params);
                smtPcbFeedingService.checkBeforeSave(params);
                smtPcbFeedingService.save(params);
                this.getPdaHtmlVoByStepScanEnd(params, result);
                break;
        }

        return result;
    }

    /**
     * 关联料单条码上料-扫描条码反向查找工单
     *
     * @param params
     * @return
     */
    public DataRow scanPcbFeedingLpnFindMo(final Params params) {
        // The start form posts the reverse-lookup scan under scan_lpn_find_mo_code. Copying it to
        // lpn_qrcode hands the lookup the same key that the scan-LPN form uses for its text box.
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
        return smtPcbFeedingService.scanLpnFindMo(params);
    }

    /**
     * 调用该接口返回主要步骤的界面json字符串
     *
     * @param params 业务数据对象
     * @param result 返回给调用者的json字符串
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        // 组织编码
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("pdaform")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pl_code"))
                        .setName("pl_code")
                        .setSelectorCode("bs_pl"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mo_code"))
                        .setName("mo_code")
                        .setSelectorCode("bs_mo"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("smt.msg.0155"))
                        .setName("scan_lpn_find_mo_code").setRequire("n").setTrigger("enter")
                        .setFocus("y"));


        // The screen built here is registered as the select_mo_code step, the branch of pcbFeeding
        // that checks the chosen work order, with scan_lpn as its next step.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mo_code";
        String nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // Called after addStep because setButtonComponent reads the current step back from the
        // step model. On this screen it reaches the select_mo_code case, the only case that
        // creates buttons.
        this.setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 调用该接口返回主要步骤的界面json字符串
     *
     * @param params 业务数据对象
     * @param result 返回给调用者的json字符串
     */
    private void getPdaHtmlVoByStepScanLpn(final DataRow params, final DataRow result) {

        // 表单组件
        FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form") // 组件名称，跳转用
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build() // 文本输入框
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", // 【请扫描条码】
                                new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                        .setName("lpn_qrcode").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // 扫描信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build() // 列表或标签类的信息显示
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code");

        // Expects getRecommendLpn to have put rec_datas into result. An empty table still yields a
        // component, but that component is left off the screen below.
        DataTable recDatas = result.getObject("rec_datas", DataTable.class);
        InfoComponent scanRecInfoComponent = this.getRecInfoComponent(recDatas);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String returnStep = "select_mo_code";

        // The step that was just submitted is passed first, and select_mo_code is given as the
        // step to go back to.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        if (!recDatas.isEmpty()) {
            vo.addInfoComponent(scanRecInfoComponent);
        }
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the recommendation panel from only the first row of recDatas, showing its lpn,
     * remaining quantity, material code and material name. An empty table gives a single
     * no-recommendation line instead. Each caller decides whether the panel is shown.
     */
    private InfoComponent getRecInfoComponent(final DataTable recDatas) {
        // 前端推荐信息显示
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build(); // 列表或标签类的信息显示
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");// 推荐信息列表|[recInfo]
        if (recDatas.isEmpty()) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), // 【无推荐!】
                    "recommend_info");
        } else {
            DataRow recData = recDatas.get(0);
            scanRecInfoComponent.addInfo(messageHelper.getColumn("lpn"), recData.getString("lpn"));
            scanRecInfoComponent.addInfo(messageHelper.getColumn("remain_qty"),
                    recData.getString("remain_qty"));
            scanRecInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"),
                    recData.getString("mtrl_code"));
            scanRecInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"),
                    recData.getString("mtrl_name"));
        }
        return scanRecInfoComponent;
    }

    /**
     * 调用该接口返回主要步骤的界面json字符串
     *
     * @param params 业务数据对象
     * @param result 返回给调用者的json字符串
     */
    private void getPdaHtmlVoByStepInputQty(final DataRow params, final DataRow result) {

        // 表单组件
        FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form") // 组件名称，跳转用
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleaseinput", // 【请输入(xx)】
                        new Object[]{messageHelper.getColumn("inventory_qty")}))
                        .setName("inventory_qty").setTag("number").setRequire("y")
                        .setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // 扫描信息
        DataRow m3 = params.getObject("m3", DataRow.class);

        // Reads lpn_mp_stat and remain_qty from the m3 row in params, so m3 must be present when
        // this screen is built. The numeric lpn_mp_stat is turned into its display name by
        // columnMapHelper, while the lpn and material fields come straight from params.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build() // 列表或标签类的信息显示
                .setLabel("").setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                .appendScanInfo(messageHelper.get("column.lpn_mp_stat"),
                        columnMapHelper.getColumnValueName("lpn_mp_stat", m3.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"),
                        "mtrl_code")
                .appendScanInfo(messageHelper.get("column.remain_qty"), m3.getString("remain_qty"),
                        "remain_qty")
                .appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"),
                        "mtrl_name")
                .appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"),
                        "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();

        // 极性值提示只显示一次
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            // A null return means params held no non-empty pole_value_tip, and then no dialog is
            // set.
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);

            if (null != poleValueTipComponent) {
                vo.setDialogComponent(poleValueTipComponent);
            }

            // Set even when no tip was built, so a tip that appears later in the same params is
            // shown neither here nor on the end screen.
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }

        String currentStep = "input_qty";
        String returnStep = "scan_lpn";

        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen shown after a save: a summary of the last operation taken from params, a
     * refreshed recommendation panel, and a success dialog that returns to lot scanning. A pole
     * value tip is not given its own dialog here, because the success dialog takes the dialog
     * slot. Its text is stored in params as pole_value_tip_msg instead, and params goes along with
     * the dialog as temp data.
     */
    private void getPdaHtmlVoByStepScanEnd(final DataRow params, final DataRow result) {

        InfoComponent historyInfoComponent = new InfosComponentHandler().build() // 列表或标签类的信息显示
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")) // 【最近一次操作：】
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),
                        "org_code")
                .addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"),
                        "pl_code")
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"),
                        "mo_code")
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.ld_qty"), params.getObject("inventory_qty"),
                        "inventory_qty")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"),
                        "mtrl_code")
                .addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"),
                        "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"),
                        "mtrl_desc");

        // Rebuilds the recommendation rows in result after the save has run, and the end screen
        // reads them from rec_datas just below.
        smtPcbFeedingService.getRecommendLpn(params, result); // 获取建议信息
        DataTable recDatas = result.getObject("rec_datas", DataTable.class);
        InfoComponent scanRecInfoComponent = this.getRecInfoComponent(recDatas);

        PdaHtmlVo vo = new PdaHtmlVo();

        // 极性值提示只显示一次，消息交给成功对话框之后显示
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);

            if (null != poleValueTipComponent) {
                params.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
            }

            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }

        vo.addInfoComponent(historyInfoComponent);
        if (!recDatas.isEmpty()) {
            vo.addInfoComponent(scanRecInfoComponent);
        } else {
            // When there is nothing to recommend, the panel is still added but hidden, so the
            // recInfo component stays part of the screen.
            scanRecInfoComponent.setHide("y");
            vo.addInfoComponent(scanRecInfoComponent);
        }
        String currentStep = "scan_lpn";
        // Only an exact "y" selects input_qty here, whereas pcbFeeding sends any is_qty other than
        // missing, null or "n" to the quantity screen. For example, "Y" takes the quantity route
        // there but is labelled scan_lpn here.
        if (params.existsAndNotNull("is_qty") && "y".equals(params.getString("is_qty"))) {
            currentStep = "input_qty";
        }

        vo.addStep(currentStep, currentStep, "scan_lpn", currentStep);

        // Must come after the pole tip block, so that params, attached to the dialog as temp data,
        // already holds pole_value_tip_msg.
        this.setSuccessDialogComponent(params, vo);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * After the dialog closes, the client skips to scan_lpn with the lot code box cleared.
     * show_pole_value_tip is named as the function to run after the dialog.
     */
    private void setSuccessDialogComponent(final DataRow params, final PdaHtmlVo vo) {
        vo.setDialogComponent(new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess")) // 【操作成功】
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn") // 返回【扫料单条码】界面
                .addClearComponent(new String[]{"lpn_qrcode"}).setTempData(params)
                .setAfterDialogFn("show_pole_value_tip"));
    }

    /**
     * Chooses buttons from the step model's current step, so it must follow vo.addStep. Only the
     * select_mo_code case creates buttons: four of them, with just nextButton visible. The other
     * cases only list existing button names to show, such as the work-order button that leads back
     * to select_mo_code.
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {

        String currentStep = vo.getStepModel().getCurrentStep();

        switch (currentStep) {
            case "select_mo_code":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("smt.msg.0156")) // “选择工单”
                        .setName("select_mo_code").setHide("y").setTrigger("click")
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo_code")) // 选择工单
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep")) // 【上一步】
                                .setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")) // 【返回】
                                .setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton") // 【下一步】
                                .setHide("n"));
                break;
            case "scan_lpn":
                vo.addShowButtonComponent(new String[]{"select_mo_code"});// 工单选择 回退到工单选择界面
                break;
            default:
                vo.addShowButtonComponent(new String[]{"lastButton", "select_mo_code"});
                break;
        }
    }

    /**
     * Returns a self-closing notify dialog holding the pole_value_tip text, or null when that
     * entry is missing or empty. The entry is then set to null, so a later call on the same params
     * finds no tip to show.
     */
    private DialogComponent createPoleValueTipComponent(final DataRow params) {
        DialogComponent tipDialog = null;

        if (params.existsAndNotEmpty("pole_value_tip")) {

            String tipMsg = params.getString("pole_value_tip");

            tipDialog = new DialogComponentHandler().build(); // 自动关闭的提示框
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsg);
            tipDialog.setCloseTime(2000);

            params.setNull("pole_value_tip");
        }

        return tipDialog;
    }
}
