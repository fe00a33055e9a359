/*
 * Builds the handheld screens for a receipt-based production picking flow: the bill selection
 * form, the material table, the per-step buttons, the success dialog and the info panels. Each
 * step method creates a fresh PdaHtmlVo, sets its step chain and components, and then hands it to
 * PdaUtils.convertToStepVueJsonObj, which writes the result into reslutRow. Remaining and needed
 * quantities come from masMoCountService.getMasRcvUncmpQtyAndMoNeedQty. getPdaHtmlVoByEnd and
 * updateInfoForMpAndSubQty build the same query row for that call. Small protected hooks return
 * fixed strings, so a subclass can change the receiver field, the store requirement and the clear
 * message without touching the step logic.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * 基础生产领料-常规
 *
 */
public class BaseMasPdaMoMpForRcvOutVoService extends BaseMasPdaMoMpForMasByLpnVoService {

    /**
     * getPdaHtmlVoByStartStepBefore:(单据页面生成后续处理) <br/>
     *
     * @param formComponent form表单
     */
    @Override
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        // Selectors appear in this order: org (defaulted to the user's org), phase, required
        // receipt code, receiver, store, required work order, work position, and finally a hidden
        // pt_code text box. The receiver's visibility and default and the store's required flag
        // come from the overridable hooks further down.
        formComponent.addComponent(
                new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("phase_code")).setName("phase_code")
                        .setSelectorCode("bs_phase").setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("rcv_code")).setName("rcv_code")
                        .setSelectorCode("mas_rcv_pda_lpn").setRequire("y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("rcv_by")).setName("rcv_by")
                        .setSelectorCode("mas_rcv_by").setHide(setRcvUserIsHide()).setRequire("n").setDefaultValue(setRcvUserDefaultValue()))//录入人默认不隐藏
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code")).setName("store_code")
                        .setSelectorCode("bs_store_mas_rcv_pda").setRequire(setStroreRequired()))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("mo_code")).setName("mo_code")
                        .setSelectorCode("bs_mo_mas_pda_rcv").setRequire("y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("wp_code")).setName("wp_code")
                        .setSelectorCode("bs_wp_mas_rcv_pda").setRequire("n"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getColumn("pt_code")).setName("pt_code")
                        .setHide("y")
                );
    }

    /**
     * Re-renders the current scan or blind step while keeping the step chain. The current step is
     * used both as the middle addStep argument and as the conversion target, so the device stays
     * on the same screen.
     */
    @Override
    protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow paramDataRow, DataRow reslutRow) {
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String nextStep = PdaUtils.getCurrentStep(paramDataRow);
        pdaHtmlVo.addStep(PdaUtils.getLastStep(paramDataRow), nextStep, PdaUtils.getNextStep(paramDataRow),
                PdaUtils.getReturnStep(paramDataRow));
        // The blind skip component is added only when blind_list is present and not empty. It
        // marks rows of select_mtrl_table that match on main_code plus mtrl_code. blind_error_msg
        // is passed only if the key exists; otherwise null is passed.
        if (paramDataRow.existsAndNotNull("blind_list")) {
            List<DataRow> blindList = (List<DataRow>) paramDataRow.getObject("blind_list", List.class);
            if (!blindList.isEmpty()) {
                pdaHtmlVo.setSkipComponent(new SkipComponentHandler().build()
                        .addPrimaryKeys("main_code", "mtrl_code").setTableStepName("select_mtrl_table").setSelectRows(blindList)
                        .setBlindErrorMsg(paramDataRow.exists("blind_error_msg") ? paramDataRow.getString("blind_error_msg") : null));
            }
        }
        PdaUtils.convertToStepVueJsonObj(reslutRow, pdaHtmlVo, nextStep, paramDataRow);
    }

    /**
     * Runs after an operation succeeds and shows a dialog that jumps back to a scan step. Under
     * the LPN strategy that step is scan_lpn and the dialog clears lpn_qrcode; otherwise it is
     * scan_code and it clears scan_code.
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow paramDataRow, DataRow reslutRow) {
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String nextStep = "scan_lpn";
        String clearComponent = "lpn_qrcode";
        if (!isMgTypeForLpn()) {//不是LPN策略,跳转到扫码
            nextStep = "scan_code";
            clearComponent = "scan_code";
        }
        //返回到选择物料步骤
        pdaHtmlVo.addStep("select_mtrl_table", nextStep, nextStep, "select_mtrl_table");
        DialogComponent diaLogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep(nextStep).addClearComponent(clearComponent);
        pdaHtmlVo.setDialogComponent(diaLogComponent);
        // The selected table row supplies wp_code, mtrl_code and main_code for the quantity query.
        // The other keys come from the form parameters.
        DataRow rowMtrl = getSelectTableRow(paramDataRow);

        //查询还需要物料数量,移除的时候用
        DataRow queryParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(paramDataRow, queryParams, "org_code", "mo_code", "store_code", "rcv_code", "rcv_by");
        BsUtils.copyNotBlankValue(rowMtrl, queryParams, "wp_code", "mtrl_code", "main_code");
        if (isMgTypeForLpn()) {//是否为LPN策略
            queryParams.setString("mg_type_lpn", "y");
        }
        // When is_main is "n", the query asks for main_code in place of mtrl_code.
        if (BsUtils.checkColumnEquals(queryParams, "is_main", "n")) {
            queryParams.setString("mtrl_code", queryParams.getString("main_code"));
        }
        // rcv_by is overwritten with the hook value after the copy, so the form's receiver is not
        // what gets queried. By default the hook returns an empty string.
        queryParams.setString("rcv_by",setRcvUserDefaultValue());
        //是否需要移除物料
        DataRow tnRow = masMoCountService.getMasRcvUncmpQtyAndMoNeedQty(queryParams);
        //无结果、未完成数量为0或需求数量为0时,从表格中移除该行
        if (tnRow == null || NumberUtils.equal(tnRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)
                || NumberUtils.equal(tnRow.getNumeric("need_qty"), BigDecimal.ZERO)) {
            // Removal matches rows on mo_code, main_code and wp_code. This is a different key set
            // from the blind skip, which uses main_code and mtrl_code.
            String[] skipKeyArr = {"mo_code", "main_code", "wp_code"};
            pdaHtmlVo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                    .setTableStepName("select_mtrl_table")
                    .addPrimaryKeys(skipKeyArr));
        }
        // The last-operation panel is attached before conversion so that it is included in
        // reslutRow.
        setHistoryInfoComponent(paramDataRow, pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(reslutRow, pdaHtmlVo, nextStep, paramDataRow);
    }

    /**
     * Defines the material table columns. dev_code is the only column passed "y" as the second
     * argument. tn_qty and mp_qty get extra message labels. Rows are loaded from
     * getMpMnMtrlDtTableUrl, and setNullTableNotToNext("y") is applied for the case where the
     * table is empty.
     */
    @Override
    protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow paramDataRow, TableComponent tableComponentHandler, FormComponent formComponent) {
        tableComponentHandler.setLabel(messageHelper.get("mas.msg.1103"))
                .addColModel("rcv_code", "n", null, null)
                .addColModel("mo_code", "n", null, null)
                .addColModel("wp_code", "n", null, null)
                .addColModel("dev_code", "y", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("main_code", "n", null, null)
                .addColModel("rcv_mtrl_qty", "n", null, null)
                .addColModel("cmp_qty", "n", null, null)
                .addColModel("uncmp_qty", "n", null, null)
                .addColModel("tn_qty", "n", null, null, messageHelper.get("bs.msg.3803"))
                .addColModel("mp_qty", "n", null, null, messageHelper.get("bs.msg.0848"))
                .addColModel("wu_code", "n", null, null)
                .addColModel("wp_name", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .addColModel("main_name", "n", null, null)
                .addColModel("main_desc", "n", null, null)
                .setNullTableNotToNext("y")
                .setUrl(getMpMnMtrlDtTableUrl());
    }

    /**
     * Builds the "last operation" panel from the final_ and sel_ values left in the parameters by
     * the finished step. The material master row, looked up by org_code and final_mtrl_code,
     * supplies only the name and description lines at the end.
     */
    @Override
    protected void setHistoryInfoComponent(DataRow paraDataRow, PdaHtmlVo resultRow) {
        DataRow params = DataRowImpl.create();
        params.setString("org_code", paraDataRow.getString("org_code"));
        params.setString("mtrl_code", paraDataRow.getString("final_mtrl_code"));
        DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", params, 1L);
        //4.多行信息显示
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), paraDataRow.getString("org_code"))
                .addInfo(messageHelper.getColumn("rcv_code"), paraDataRow.getString("rcv_code"))
                .addInfo(messageHelper.getColumn("mo_code"), paraDataRow.getString("mo_code"));
        // Shared LPN-split info is inserted between the work order and the store lines, so the
        // display order depends on this call's position.
        addSeqLpnSplitModelInfo(paraDataRow, historyInfoComponent);
        historyInfoComponent
                .addInfo(messageHelper.getColumn("store_code"), paraDataRow.getString("final_store_code"))
                .addInfo(messageHelper.getColumn("wp_code"), paraDataRow.getString("sel_wp_code"))
                .addInfo(messageHelper.getColumn("wu_code"), paraDataRow.getString("sel_wu_code"));
        // Receiver code and name are shown only when rcv_by is present and not empty.
        if (paraDataRow.existsAndNotEmpty("rcv_by")) {
            addInfo(historyInfoComponent, paraDataRow, "rcv_by");
            addInfo(historyInfoComponent, paraDataRow, "rcv_name");
        }
        // setLastInfoHide is applied right after the LPN line, with "y" when the strategy is not
        // LPN. The quantity label comes from getOutQtyColumnMsg.
        historyInfoComponent
                .addInfo(messageHelper.getColumn("mtrl_code"), paraDataRow.getString("final_mtrl_code"))
                .addInfo(messageHelper.getColumn("lpn"), paraDataRow.getString("final_scan_lpn"))
                .setLastInfoHide(isMgTypeForLpn() ? "n" : "y")
                .addInfo(getOutQtyColumnMsg(),paraDataRow.getString("final_lpn_qty"))
                .addInfo(messageHelper.getColumn("lotno"), paraDataRow.getString("final_lotno"));
        // The SKU line appears only when is_use_sku is exactly "y".
        if ("y".equals(paraDataRow.getString("is_use_sku"))) {
            historyInfoComponent.addInfo(messageHelper.getColumn("sku_code"), paraDataRow.getString("final_sku_code"));
        }
        historyInfoComponent
                .addInfo(messageHelper.getColumn("mtrl_name"), bsMtrl.getString("mtrl_name"))
                .addInfo(messageHelper.getColumn("mtrl_desc"), bsMtrl.getString("mtrl_desc"))
        ;
        resultRow.addInfoComponent(historyInfoComponent);
    }

    /**
     * addMpInfoBefore:(表格确认之后扩展信息处理) <br/>
     *
     * @param paramDataRow 参数对象
     * @param infoComponent    显示组件
     */
    @Override
    protected void addMpInfoBefore(DataRow paramDataRow, InfoComponent infoComponent) {
        // Fills the panel shown after a table row is confirmed. Header fields come from the
        // parameters, and work position, unit and material come from the selected row. The
        // quantity lines are added last by updateInfoForMpAndSubQty.
        addInfo(infoComponent, paramDataRow, "org_code");
        addInfo(infoComponent, paramDataRow, "rcv_code");
        if (paramDataRow.existsAndNotEmpty("rcv_by")) {
            addInfo(infoComponent, paramDataRow, "rcv_by");
            addInfo(infoComponent, paramDataRow, "rcv_name");
        }
        addInfo(infoComponent, paramDataRow, "mo_code");
        addSeqLpnSplitModelInfo(paramDataRow, infoComponent);
        DataRow selectRow = getSelectTableRow(paramDataRow);
        addInfo(infoComponent, selectRow, "wp_code");
        addInfo(infoComponent, selectRow, "wu_code");
        addInfo(infoComponent, selectRow, "mtrl_code");
        //3.信息更新,数量信息
        updateInfoForMpAndSubQty(paramDataRow, infoComponent);
    }

    /**
     * Re-queries quantities for the selected row using the same key rules as getPdaHtmlVoByEnd. If
     * there is no result, it adds nothing and returns null. Otherwise it adds three lines (receipt
     * quantity, completed/uncompleted, feed/removed) and returns the query row to the caller.
     */
    @Override
    protected DataRow updateInfoForMpAndSubQty(DataRow paramDataRow, InfoComponent infoComponent) {
        DataRow rowMtrl = getSelectTableRow(paramDataRow);
        DataRow queryParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(paramDataRow, queryParams, "org_code", "mo_code", "store_code", "rcv_code", "rcv_by");
        BsUtils.copyNotBlankValue(rowMtrl, queryParams, "wp_code", "mtrl_code", "main_code");
        if (isMgTypeForLpn()) {//是否为LPN策略
            queryParams.setString("mg_type_lpn", "y");
        }
        if (BsUtils.checkColumnEquals(queryParams, "is_main", "n")) {
            queryParams.setString("mtrl_code", queryParams.getString("main_code"));
        }
        queryParams.setString("rcv_by",setRcvUserDefaultValue());
        //查询还需要物料数量,移除的时候用
        DataRow rcvMtrlQtyResult = masMoCountService.getMasRcvUncmpQtyAndMoNeedQty(queryParams);
        if (rcvMtrlQtyResult == null) {
            return null;
        }
        addInfo(infoComponent, rcvMtrlQtyResult, "rcv_mtrl_qty");

        // 完成- 领料物料明细
        BigDecimal unCmpQty = rcvMtrlQtyResult.getNumeric("uncmp_qty");
        BigDecimal cmpQty = rcvMtrlQtyResult.getNumeric("cmp_qty");
        // The same "oneandother" pattern formats the label and the value, so the parts line up by
        // position. For example, cmp_qty 3 and uncmp_qty 7 sit under the completed and uncompleted
        // labels in that order. The third argument names the line so it can be addressed later.
        infoComponent.addInfo(
                messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("mas.msg.1113"), messageHelper.getColumn("uncmp_qty")),
                messageHelper.getAsFormat("common.ui.pda.oneandother", cmpQty, unCmpQty),
                "un_and_cmp_qty");

        BigDecimal tnQty = rcvMtrlQtyResult.getNumeric("tn_qty");
        // When the strategy says the picking point unit does not apply, tn_qty_s replaces tn_qty.
        // mp_qty is taken as returned in both cases.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(paramDataRow);//是否需要考虑领料物料点数单位
        if (!isPointMtrlNeed) {//若不考虑,则采用基础单位的数量
            tnQty = rcvMtrlQtyResult.getNumeric("tn_qty_s");// 投料量
        }
        BigDecimal mpQty = rcvMtrlQtyResult.getNumeric("mp_qty");// 移除量
        infoComponent.addInfo(
                messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("mas.msg.1124"), messageHelper.get("mas.msg.1125")),
                messageHelper.getAsFormat("common.ui.pda.oneandother", tnQty, mpQty),
                "tn_and_mp_qty");
        return rcvMtrlQtyResult;
    }

    /**
     * getPdaHtmlVoByStepTableClear:(清除) <br/>
     *
     * @param paramDataRow 参数对象
     * @param reslutRow 返回对象
     */
    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow paramDataRow, DataRow reslutRow) {
        // Goes back to bill selection. The dialog clears the six bill fields so the next bill
        // starts empty. Its message text comes from getTableClaerMsg, which a subclass can
        // override.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String nextStep = "select_bill";
        pdaHtmlVo.addStep(nextStep, nextStep, "select_mtrl_table", nextStep);
        DialogComponent dialogComponent = new DialogComponentHandler().build().setAfterToolBtnFn("skipToStep")
                .setSkipToStep(nextStep);
        dialogComponent.addClearComponent("phase_code", "rcv_by", "rcv_code", "store_code", "mo_code", "wp_code");
        dialogComponent.setMessage(getTableClaerMsg(paramDataRow));
        pdaHtmlVo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(reslutRow, pdaHtmlVo, nextStep, paramDataRow);
    }

    protected String getTableClaerMsg(DataRow paramDataRow) {
        return "";
    }

    /**
     * Chooses visible buttons by the current step for the LPN flow. Steps not listed add nothing
     * here. setButtonComponentAfterForOther runs after every step, including unlisted ones.
     */
    @Override
    protected void setButtonComponentAfter(PdaHtmlVo obj, DataRow paraDataRow) {
        String currentStep = obj.getStepModel().getCurrentStep();
        switch (currentStep) {
            // The select_bill button is hidden and click-triggered. It only performs skipToStep
            // back to select_bill.
            case "select_bill":
                obj.addButtonComponent(new ButtonComponentHandler().build().setLabel(getSelectBillStepLabelName())
                        .setName("select_bill").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_bill"));
                break;
            case "select_mn_out_way":
                obj.addShowButtonComponent("scan_lpn");
                break;
            case "scan_lpn":
                obj.addShowButtonComponent("returnButton", "skipButton");
                break;
            case "scan_tower_code":
                obj.addShowButtonComponent("returnButton", "lastButton", "scan_ext_lpn");
                break;
            // These three steps fall through to share the return and last buttons.
            case "scan_light_shelf_code":
            case "scan_split_out_qty":
            case "scan_new_lpn":
                obj.addShowButtonComponent("returnButton", "lastButton");
                break;
            case "select_lpn_stock_table":
                obj.addShowButtonComponent("blindButton");
                break;
            case "select_lpn_mp_out_way":
            case "select_light_colour":
                obj.addShowButtonComponent("returnButton", "lastButton", "nextButton");
                break;
            default:
                break;
        }
        setButtonComponentAfterForOther(obj, paraDataRow);
    }

    /**
     * Same idea for the material-code flow. select_mn_out_way shows scan_code instead of scan_lpn,
     * and scan_code gets the return and skip buttons that scan_lpn gets in the LPN flow.
     */
    @Override
    protected void setButtonComponentAfterByMtrl(PdaHtmlVo obj, DataRow paraDataRow) {
        String currentStep = obj.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_bill":
                obj.addButtonComponent(new ButtonComponentHandler().build().setLabel(getSelectBillStepLabelName())
                        .setName("select_bill").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_bill"));
                break;
            case "select_mn_out_way":
                obj.addShowButtonComponent("scan_code");
                break;
            case "scan_split_out_qty":
                obj.addShowButtonComponent("returnButton", "lastButton");
                break;
            case "select_lpn_stock_table":
                obj.addShowButtonComponent("blindButton");
                break;
            case "scan_code":
                obj.addShowButtonComponent("returnButton", "skipButton");
                break;
            default:
                break;
        }
        setButtonComponentAfterForOther(obj, paraDataRow);
    }

    @Override
    protected String getScanNewLpnText() {
        return messageHelper.get("common.ui.pda.newlpnqrcode");
    }

    @Override
    protected String getSelectBillStepLabelName() {
        return messageHelper.get("common.ui.pda.selectbill");
    }

    @Override
    protected String getStepScanCodeLabelText() {
        return messageHelper.get("mas.msg.1130");
    }

    /**
     * 录入人是否隐藏
     */
    protected String setRcvUserIsHide() {
        // "n" is passed to setHide on the receiver selector, so the receiver field is shown unless
        // a subclass returns another value.
        return "n";
    }
    /**
     *录入人默认值
     */
    protected String setRcvUserDefaultValue(){
        // This value is used as the receiver default on the form and is also written into rcv_by
        // for both quantity queries.
        return "";
    }

    /**
     * 仓库是否必填
     */
    protected String setStroreRequired(){
        // "n" makes the store selector optional in the bill form.
        return "n";
    }

    @Override
    protected String getOutQtyColumnMsg(){
        // Supplies the label for the quantity line in the last-operation panel.
        return messageHelper.get("wms.msg.1842");
    }
}
