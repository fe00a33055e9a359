/*
 * Runs the handheld screens for counting stock on an LPN: choose an org, scan an LPN, pick rows
 * from a list when lpn_type is 2, enter a quantity, choose a reason, then send and save.
 * onlineInventoryByLpn reads the step the client just submitted, checks that step's data through
 * the inventory service, and calls a builder for the next screen. Each builder fills a PdaHtmlVo
 * with a step model, form, info and button components, then writes it into result through
 * PdaUtils. Builders must call addStep before setButtonComponent, because the buttons shown depend
 * on the step model's current step.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineInventoryByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaOnlineInventoryByLpnVoService extends BaseService {
    @Autowired
    private MesOnlineInventoryByLpnService onlineInventoryByLpnService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used both as the name of the list table and as the params key under which the selected rows
     * arrive as a DataTable; the quantity and end screens read the first row back from this key.
     */
    private static final String STAY_INVENTORY_DATA_LIST = "stay_inventory_data_list";

    /**
     * The step string names the screen just submitted, so each case validates that screen's input
     * and then builds the following one. A ClientConfirmException from any check or builder
     * becomes a confirm response rather than propagating. An unknown step returns result
     * unchanged.
     */
    public DataRow onlineInventoryByLpn(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    onlineInventoryByLpnService.checkImsOrgData(params);
                    this.getPdaHtmlVoByScanLpnStep(params, result);
                    break;
                case "scan_lpn":
                    onlineInventoryByLpnService.checkLpnData(params);
                    // Only lpn_type 2 goes through the extra list screen; every other type goes
                    // straight to quantity entry.
                    if (BsUtils.checkColumnEquals(params, "lpn_type", 2)) {
                        this.getPdaHtmlVoByStepStayInventoryDt(params, result);
                    } else {
                        this.getPdaHtmlVoByInventoryQtyStep(params, result);
                    }
                    break;
                case "select_stay_inventory_data_list":
                    // The LPN is checked again here because params now also carry the rows chosen
                    // on the list screen.
                    onlineInventoryByLpnService.checkLpnData(params);
                    this.getPdaHtmlVoByInventoryQtyStep(params, result);
                    break;
                case "input_inventory_qty":
                    onlineInventoryByLpnService.checkInventoryQty(params);
                    this.getPdaHtmlVoBySelectReasonStep(params, result);
                    break;
                case "select_inventory_reason_code":
                    // All earlier inputs are checked again before anything is written. The flag is
                    // set before the send call so the service sees it. Because the send comes
                    // before saveData, an exception from the send means saveData is not reached.
                    onlineInventoryByLpnService.checkAllStepData(params);
                    params.setObject("is_send_synch", "y");
                    onlineInventoryByLpnService.sendMtrlUpdateQtyForDevDepthDock(params);
                    onlineInventoryByLpnService.saveData(params);
                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Delegates directly to the service's tree-node-path query and adds no step handling of its
     * own.
     */
    public DataRow queryStayInventoryDataList(DataRow params) {
        return onlineInventoryByLpnService.queryPackLpnByTreeNodePath(params);
    }


    /**
     * Builds the first screen, where the current step is select_org_code and the next is scan_lpn.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // Last and current are the same step because nothing comes before the org screen.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(this.buildOrgSelectorBoxComponent());
        this.setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // Runs after result is filled, so when the user has exactly one org the re-entry into the
        // flow replaces this screen with the scan screen.
        this.skipToNextStepByAuthority(params, result, vo);
    }

    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
        this.scanComponentAddInfo(scanInfoComponent, params, new String[]{"org_code"});
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        // Next is left as scan_lpn because the screen after a scan depends on lpn_type, which
        // onlineInventoryByLpn decides. A fixed next step would not cover both paths.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.setFormComponent(this.buildScanLpnComponent());
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepStayInventoryDt(DataRow params, DataRow result) {
        // Rows are loaded from the given URL rather than from params. lpn_out_stat is the only
        // column whose second argument is "y".
        TableComponent stayInventoryList = new TableComponentHandler().build().setName(STAY_INVENTORY_DATA_LIST)
                .addColModel("mn_inc", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("lpn_mp_stat", "n", null, null, messageHelper.get("mes.msg.0397"))
                .addColModel("remain_qty", "n", null, null, messageHelper.getColumn("draw_remain_qty"))
                .addColModel("mo_code", "n", null, null)
                .addColModel("wp_code", "n", null, null)
                .addColModel("dev_code", "n", null, null)
                .addColModel("pos_code", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("lpn_out_stat", "y", null, null)
                .setNullTableNotToNext("y")
                .setUrl("mes/mesOnlineLpnManage/onlineInventory/queryStayInventoryListByLpn");
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "select_stay_inventory_data_list";
        String nextStep = "input_inventory_qty";
        // The fourth step is select_org_code, the same target the return button jumps to.
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.addTableComponent(stayInventoryList);
        this.setButtonComponent(vo);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByInventoryQtyStep(DataRow params, DataRow result) {
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
        DataRow showByRow = new DataRowImpl();
        // For lpn_type 2, the details come from the first selected row, so get(0) assumes at least
        // one row was submitted. For other types, the submitted params are shown directly.
        if (BsUtils.checkColumnEquals(params, "lpn_type", 2)) {
            showByRow.addAll(params.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class).get(0));
        } else {
            showByRow.addAll(params);
        }
        if (showByRow.existsAndNotEmpty("pl_code")) {
            this.scanComponentAddInfo(scanInfoComponent, showByRow, new String[]{"pl_code"});
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"), showByRow.getObject("mn_code"));
        this.scanComponentAddInfo(scanInfoComponent, showByRow, new String[]{"wp_code"});
        // Joins device and position. For example, dev_code D1 and pos_code P3 give "D1/P3", while
        // only pos_code P3 gives "/P3".
        String devPosCode = "";
        if (showByRow.existsAndNotEmpty("dev_code")) {
            devPosCode = showByRow.getString("dev_code");
        }
        if (showByRow.existsAndNotEmpty("pos_code")) {
            devPosCode = StringUtils.join(new String[]{devPosCode, "/", showByRow.getString("pos_code")});
        }
        scanInfoComponent.addInfo(messageHelper.get("mes.msg.0482"), devPosCode);
        this.scanComponentAddInfo(scanInfoComponent, showByRow, new String[]{"lpn"});
        // Maps the numeric lpn_mp_stat to its display name through the column map, rather than
        // showing the raw number.
        String lpnMpStatName = columnMapHelper.getColumnValueName("lpn_mp_stat", showByRow.getInt("lpn_mp_stat"));
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"), lpnMpStatName);
        // A missing remain_qty shows as zero instead of null.
        scanInfoComponent.addInfo(messageHelper.getColumn("draw_remain_qty"), DataRowUtils.getNumericOrDef(showByRow, "remain_qty", BigDecimal.ZERO));
        this.scanComponentAddInfo(scanInfoComponent, showByRow, new String[]{"mtrl_code", "mtrl_name", "mtrl_desc"});
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        // Going back from quantity entry returns to the list screen for lpn_type 2 and to the scan
        // screen otherwise, matching the path the dispatcher took.
        if (BsUtils.checkColumnEquals(params, "lpn_type", 2)) {
            lastStep = "select_stay_inventory_data_list";
        }
        String currentStep = "input_inventory_qty";
        String nextStep = "select_inventory_reason_code";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(this.buildScanInventoryQtyComponent());
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Shows the entered quantity above the reason selector; this is the last screen that takes
     * input.
     */
    private void getPdaHtmlVoBySelectReasonStep(DataRow params, DataRow result) {
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
        this.scanComponentAddInfo(scanInfoComponent, params, new String[]{"inventory_qty"});
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "input_inventory_qty";
        String currentStep = "select_inventory_reason_code";
        // Next equals current, so the submission is handled by the dispatcher's reason case, which
        // validates, sends, saves and builds the end screen.
        vo.addStep(lastStep, currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(this.buildOladjTypeCodeSelectorBoxComponent());
        this.setButtonComponent(vo);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the result summary while keeping select_inventory_reason_code as the current step.
     * The success dialog then jumps to scan_lpn and clears lpn_qrcode, so the next LPN can be
     * scanned without choosing the org again. Org, LPN, quantities and reason come from params;
     * job and material details come from the same row source as the quantity screen.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        DataRow showByRow = new DataRowImpl();
        if (BsUtils.checkColumnEquals(params, "lpn_type", 2)) {
            showByRow.addAll(params.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class).get(0));
        } else {
            showByRow.addAll(params);
        }
        historyInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getObject("org_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getObject("lpn"));
        historyInfoComponent.addInfo(messageHelper.getColumn("draw_remain_qty"), params.getObject("remain_qty"));
        historyInfoComponent.addInfo(messageHelper.getColumn("inventory_qty"), params.getObject("inventory_qty"));
        // Shows code and name as one string; for example, code C1 and name N1 give "C1 - N1".
        historyInfoComponent.addInfo(messageHelper.getColumn("mes_inventory_reason"), StringUtils.join(new String[]{params.getString("oladj_type_code") + " - " + params.getObject("oladj_type_name")}));
        historyInfoComponent.addInfo(messageHelper.getColumn("mo_code"), showByRow.getObject("mn_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("wp_code"), showByRow.getObject("wp_code"));
        // Unlike the quantity screen, a position without a device shows no leading slash; for
        // example, only P3 gives "P3".
        String devPosCode = "";
        if (showByRow.existsAndNotEmpty("dev_code")) {
            devPosCode = showByRow.getString("dev_code");
        }
        if (showByRow.existsAndNotEmpty("pos_code")) {
            if (StringUtils.isNotBlank(devPosCode)) {
                devPosCode = StringUtils.join(new String[]{devPosCode, "/", showByRow.getString("pos_code")});
            } else {
                devPosCode = showByRow.getString("pos_code");
            }
        }
        historyInfoComponent.addInfo(messageHelper.get("mes.msg.0482"), devPosCode);
        this.scanComponentAddInfo(historyInfoComponent, showByRow, new String[]{"mtrl_code", "mtrl_name", "mtrl_desc"});
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "input_inventory_qty";
        String currentStep = "select_inventory_reason_code";
        vo.addStep(lastStep, currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        this.buildSuccessDialogComponent(vo);
        this.setButtonComponent(vo);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * All four buttons are added hidden, and the switch unhides those each step needs. scan_lpn
     * and any unlisted step show none. The return button is never unhidden here; later screens
     * call PdaUtils.addShowReturnButton after this method.
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        // Reads the step from the view object, so addStep must already have been called on vo.
        String currentStep = vo.getStepModel().getCurrentStep();
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setTrigger("click")
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setHide("y"));
        switch (currentStep) {
            case "select_org_code":
                vo.addShowButtonComponent(new String[]{"nextButton"});
                break;
            case "input_inventory_qty":
                vo.addShowButtonComponent(new String[]{"lastButton"});
                break;
            case "select_stay_inventory_data_list":
                vo.addShowButtonComponent(new String[]{"lastButton", "nextButton", "refreshButton"});
                break;
            case "select_inventory_reason_code":
                vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
                break;
            default:break;
        }
    }

    /**
     * Adds one label and value pair per column, with the label looked up by column code. A column
     * absent from the row is added with a null value.
     */
    private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            infoComponent.addInfo(messageHelper.getColumn(columnCode), params.getObject(columnCode));
        }
    }

    /**
     * Builds the required org selector, filled from the ims_org selector and preset to the user's
     * default org for select access.
     */
    private FormComponent buildOrgSelectorBoxComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setName(PdaConstants.PDA_FORM);

        SelectorBoxComponent orgSelectorBox = new SelectorBoxComponentHandler().build();
        orgSelectorBox.setLabel(messageHelper.getColumn("org_code"));
        orgSelectorBox.setName("org_code");
        orgSelectorBox.setDefaultValue(authorityHelper.getDefOrgCode("select"));
        orgSelectorBox.setSelectorCode("ims_org");
        orgSelectorBox.setValueType("s");
        orgSelectorBox.setRequire("y");
        formComponent.addComponent(orgSelectorBox);
        return formComponent;
    }

    /**
     * With the scan form, pressing enter (as a scanner does after a code) triggers submitNextStep,
     * so a scan submits the screen without a button press.
     */
    private FormComponent buildScanLpnComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent lpnInputComponent = new TextBoxComponentHandler().build();
        lpnInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                messageHelper.get("common.ui.pda.lpnqrcode")));
        lpnInputComponent.setName("lpn_qrcode");
        lpnInputComponent.setRequire("y");
        lpnInputComponent.setFocus("y");
        lpnInputComponent.setTriggerOverride("enter");
        lpnInputComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(lpnInputComponent);
        return formComponent;
    }

    /**
     * Builds a required numeric quantity field that submits on enter, like the LPN scan field.
     */
    private FormComponent buildScanInventoryQtyComponent() {
        return  new FormComponentHandler().build().setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                                "common.ui.pda.pleaseinput", messageHelper.getColumn("inventory_qty"))).setName("inventory_qty")
                                .setRequire("y").setFocus("y").setTriggerOverride("enter").setValueType("n").setTag("number")
                                .setAfterToolBtnFnOverride("submitNextStep"));
    }

    /**
     * Builds a required reason selector whose options come from the vi_bs_online_adj_reason
     * selector code.
     */
    private FormComponent buildOladjTypeCodeSelectorBoxComponent() {
        return new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).addComponent(
                new SelectorBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleaseinput", messageHelper.get("mes.msg.0162"))).setName("oladj_type_code")
                        .setSelectorCode("vi_bs_online_adj_reason").setRequire("y").setValueType("s")
        );
    }

    /**
     * Shows a success tip whose action returns to scan_lpn and clears the scanned code.
     */
    private void buildSuccessDialogComponent(PdaHtmlVo vo) {
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").addClearComponent(new String[]{"lpn_qrcode"}));
    }

    // When the user has access to exactly one org, select it and move on to the next step
    private void skipToNextStepByAuthority(DataRow params, DataRow result, PdaHtmlVo vo) {
        // With zero or several orgs, nothing happens and the user picks an org on the screen.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            // Sets current_step to select_org_code so the recursive call runs the org case, which
            // validates the org and builds the scan screen into result. Because the step is no
            // longer start, the recursion runs only once.
            params.setString("current_step", vo.getStepModel().getCurrentStep());
            params.setString("next_step", vo.getStepModel().getNextStep());
            this.onlineInventoryByLpn(params, result);
        }
    }
}
