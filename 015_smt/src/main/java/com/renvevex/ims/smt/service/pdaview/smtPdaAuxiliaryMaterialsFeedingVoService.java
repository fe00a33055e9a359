/*
 * Runs a multi-step PDA screen for feeding auxiliary materials to a production order.
 * autoCompleteConfig reads the current step from params, calls SmtMaFeedingService to validate or
 * save, and then builds the next screen. The screens go from order selection, to LPN scan, to an
 * optional quantity entry, to a success screen that loops back to scanning. Each builder fills a
 * PdaHtmlVo and passes it to PdaUtils.convertToStepVueJsonObj, which writes it into result. The
 * params row carries the shared state between steps: org, line and order codes, lpn, the m3
 * material row, is_qty, and a flag that makes the pole value tip appear only once.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.materialmanage.SmtMaFeedingService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the PDA step screens for auxiliary material feeding; validation and saving are done by
 * SmtMaFeedingService.
 */
public class smtPdaAuxiliaryMaterialsFeedingVoService extends BaseService {
    @Autowired
    private SmtMaFeedingService smtMaFeedingService;

    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Key of a params flag that is set once the pole value tip has been handled, so the quantity
     * and end screens do not both show it.
     */
    private final static String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";

    /**
     * Dispatches on the step name and returns result filled with the next screen. An unknown step
     * matches no case, so result comes back unchanged. A ClientConfirmException thrown by any
     * check is turned into a confirmation view instead of a step screen.
     */
    public DataRow autoCompleteConfig(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);

        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_mo_code":
                    // 校验
                    smtMaFeedingService.checkStepSelectMoCode(params);
                    smtMaFeedingService.getRecommendLpn(params);
                    getPdaHtmlVoByStepSelectScanLpn(params, result);
                    break;
                // Validates the scanned LPN, then either asks for a quantity or saves at once.
                case "scan_lpn":
                    smtMaFeedingService.checkByLpn(params);
                    smtMaFeedingService.beforeCheckQty(params);

                    // Only the exact value "y" leads to the quantity screen. A missing is_qty, or
                    // "n", saves straight away and shows the end screen.
                    if (params.exists("is_qty") && "y".equals(params.getString("is_qty"))) {
                        // 下一步页面录入数量
                        getPdaHtmlVoByLpnQty(params, result);
                    } else {
                        smtMaFeedingService.checkBeforeSave(params);
                        smtMaFeedingService.save(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                // Runs the same checks and save as the no-quantity branch of scan_lpn, but after
                // the operator has entered lpn_qty.
                case "input_inventory_qty":
                    smtMaFeedingService.checkBeforeSave(params);
                    smtMaFeedingService.save(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Copies the scanned text into lpn_qrcode, the key under which the service lookup receives it.
     */
    public DataRow scanMaFirstAffirmLpnFindMo(Params params) {
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
        return smtMaFeedingService.scanMaFirstAffirmLpnFindMo(params);
    }

    /**
     * Returns the recommended LPN table under the key feeder_pre_mtrl_table, in a new row.
     */
    public DataRow getPreFirstAffirmMtrlDt(Params params) {
        DataTable dataTable = smtMaFeedingService.getRecommendLpn(params);
        DataRow result = DataRowImpl.create();
        result.setObject("feeder_pre_mtrl_table", dataTable);
        return result;
    }

    /**
     * 开始步骤
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The organisation selector is pre-filled from authorityHelper. The scan field is optional
        // and gets focus, so the operator can either scan an LPN to find the order or pick one
        // from the selectors.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("pdaform")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("pl_code")).setName("pl_code").setSelectorCode("bs_pl"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mo_code")).setName("mo_code").setSelectorCode("bs_mo"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("smt.msg.0155")).setName("scan_lpn_find_mo_code")
                        .setRequire("n").setTrigger("enter").setFocus("y"));
        PdaHtmlVo vo = new PdaHtmlVo();
        // The returned screen is labelled select_mo_code, the same name as the autoCompleteConfig
        // case that checks the chosen order.
        String currentStep = "select_mo_code";
        vo.addStep(currentStep, currentStep, "scan_lpn", currentStep);
        vo.setFormComponent(formComponent);
        // setButtonComponent reads the current step from vo's step model, so it must be called
        // after addStep.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * select_mo_code步骤
     *
     * @param params
     * @param result
     */
    public void getPdaHtmlVoByStepSelectScanLpn(DataRow params, DataRow result) {
        // A scan form with one required LPN field; pressing enter or the tool button submits to
        // the next step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // Echoes the order selection made on the previous screen, so params must still carry
        // org_code, pl_code and mo_code.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("pl_code"), params.getString("pl_code"))
                .addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_mo_code", currentStep, "input_inventory_qty", "select_mo_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 获取推荐LPN
        DataTable dataTable = smtMaFeedingService.getRecommendLpn(params);
        // Only the first recommended row is shown. Its remain_qty column is shown under the
        // draw_remain_qty label.
        if (dataTable.isNotEmpty()) {
            DataRow row = dataTable.get(0);
            InfoComponent recInfoComponent = new InfosComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.recommendinfo")).setName("recInfo")
                    .addInfo(messageHelper.getColumn("lpn"), row.getString("lpn"))
                    .addInfo(messageHelper.getColumn("draw_remain_qty"), row.getString("remain_qty"))
                    .addInfo(messageHelper.getColumn("mtrl_code"), row.getString("mtrl_code"))
                    .addInfo(messageHelper.getColumn("mtrl_name"), row.getString("mtrl_name"));
            vo.addInfoComponent(recInfoComponent);
        }

        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 录入数量步骤（input_inventory_qty）
     *
     * @param params
     * @param result
     */
    public void getPdaHtmlVoByLpnQty(DataRow params, DataRow result) {
        // Expects params to already hold a DataRow under m3. Its lpn_mp_stat is mapped to a
        // display name and shown as the status.
        DataRow mtrlRow = (DataRow) params.getObject("m3");

        // An integer field bound to lpn_qty with an on-screen keyboard. The value submitted here
        // is what the input_inventory_qty case saves.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new IntComponentHandler().build().setBaseDataOverride("number",
                        messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.getColumn("inventory_qty")}),
                        "lpn_qty").setRequire("y").setFocus("y").setKeyBoard("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"))
                .addInfo(messageHelper.getColumn("mo_stat"), columnMapHelper.getColumnValueName(
                        "lpn_mp_stat", mtrlRow.getInt("lpn_mp_stat")))
                .addInfo(messageHelper.getColumn("mtrl_code"), mtrlRow.getString("mtrl_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        // Shows the pole value tip as this screen's dialog the first time only. The flag is set
        // even when no tip exists, so the end screen will not look for it again.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                vo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        String currentStep = "input_inventory_qty";
        vo.addStep("scan_lpn", currentStep, "scan_lpn", "select_mo_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // An empty recommendation block is added but hidden.
        InfoComponent recInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.recommendinfo")).setName("recInfo")
                .setHide("y");
        vo.addInfoComponent(recInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 结束步骤
     *
     * @param params
     * @param result
     */
    public void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Also depends on m3 being present in params; a missing row would fail at getInt.
        DataRow mtrlRow = (DataRow) params.getObject("m3");

        // Summarises the operation that was just saved: the order context, the LPN and the
        // material.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("pl_code"), params.getString("pl_code"))
                .addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"))
                .addInfo(messageHelper.getColumn("mo_stat"), columnMapHelper.getColumnValueName(
                        "lpn_mp_stat", mtrlRow.getInt("lpn_mp_stat")))
                .addInfo(messageHelper.getColumn("mtrl_code"), mtrlRow.getString("mtrl_code"));
        // The quantity line is added only when the quantity screen was used, using the same is_qty
        // test as autoCompleteConfig.
        if (params.exists("is_qty") && "y".equals(params.getString("is_qty"))) {
            historyInfoComponent.addInfo(messageHelper.getColumn("inventory_qty"), params.getInt("lpn_qty"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // The dialog slot is taken by the success tip below, so a pending pole value tip travels
        // as temp data under pole_value_tip_msg and is shown by the show_pole_value_tip function
        // after that dialog.
        Params tmpData = new Params();
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                tmpData.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        // After a save the screen returns to scan_lpn with the same order context, so the next LPN
        // can be fed without choosing the order again.
        String currentStep = "scan_lpn";
        vo.addStep("select_mo_code", currentStep, currentStep, "select_mo_code");
        vo.addInfoComponent(historyInfoComponent);
        // The success tip closes after 2000 ms and then skips back to the scan_lpn step.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setCloseTime(2000)
                .setTempData(tmpData).setAfterDialogFn("show_pole_value_tip"));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Takes the first row of the table stored in params under tableName and compares it with a
     * fresh recommended LPN query on the device, sub, position and IoT serial columns, then marks
     * the cache table for update. It throws if the stored table is empty, and returns without
     * changes when nothing is recommended.
     */
    private void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos,
                                         PdaHtmlVo vo) {
        DataTable selectTable = params.getObject(tableName, DataTable.class);
        DataRow selectRow = selectTable.get(0);
        DataTable dataTable = smtMaFeedingService.getRecommendLpn(params);
        if (dataTable.isEmpty()) return;

        String[] compareColumns = {"dev_code", "sub_code", "pos_code", "iot_mf_dev_sn"};
        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns,
                dataTable, vo);
        vo.getCacheComponent().setUpdateTable("y");
    }

    /**
     * Sets the buttons from the step that vo already holds. On select_mo_code, four buttons are
     * defined but only next is visible. On the scan and quantity steps, the hidden select_mo_code
     * button is made visible so the operator can go back to order selection. Other steps add no
     * buttons.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_mo_code":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("smt.msg.0156")).setName("select_mo_code").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
                break;
            case "scan_lpn":
            case "input_inventory_qty":
                vo.addShowButtonComponent(new String[]{"select_mo_code"});
                break;
            default:
        }
    }

    /**
     * Returns null when params has no non-empty pole_value_tip. Otherwise it builds a notify
     * dialog that closes after 2000 ms and clears pole_value_tip, so the same message is not built
     * twice from these params.
     */
    private DialogComponent createPoleValueTipComponent(DataRow params) {
        DialogComponent tipDialog = null;
        if (params.existsAndNotEmpty("pole_value_tip")) {
            String tipMsg = params.getString("pole_value_tip");
            tipDialog = new DialogComponentHandler().build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsg);
            tipDialog.setCloseTime(2000);
            params.setNull("pole_value_tip");
        }
        return tipDialog;
    }

}
