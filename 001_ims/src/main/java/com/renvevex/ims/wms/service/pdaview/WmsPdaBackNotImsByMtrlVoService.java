/*
 * Drives a step-by-step PDA workflow that records a back quantity of material against a production
 * order. The operator picks an organisation and order, scans a material lot number, may pick one
 * row from a material table, enters a back quantity, may scan a storage location, and then the
 * record is saved. saveByMtrl is the single entry point: it reads the submitted step name from
 * params, runs the matching check or save on WmsBackMtrlNotImsByMtrlService, and then calls one
 * private builder that puts components into a PdaHtmlVo and writes it into result. All state
 * between steps travels in the params DataRow, which the service calls and the builders read in
 * turn.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlNotImsByMtrlService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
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
 * Screen-flow service for the PDA back flow; messageHelper and authorityHelper used below are not
 * declared here, so they are inherited from BaseService.
 */
public class WmsPdaBackNotImsByMtrlVoService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Performs every validation and the final save; each check is called before the next screen is
     * built, so a failing check stops the flow on the current step.
     */
    @Autowired
    private WmsBackMtrlNotImsByMtrlService wmsBackMtrlNotImsByMtrlService;
    
    /**
     * Dispatches on the step name the client submitted and fills result with the next screen; an
     * unknown step falls through to default and returns result unchanged. A ClientConfirmException
     * thrown by any check or save is caught and converted by PdaUtils into a confirmation response
     * built from the same params and result.
     */
    public DataRow saveByMtrl(final DataRow params, final DataRow result){

        // Set on every request, whatever the step, so every service call below sees the flag.
        params.setString("is_check_user_mtrl_power_by_back","y");
        String currentStep = PdaUtils.getCurrentStep(params);

        try{
            switch(currentStep){
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;

                // Reached after the start screen, whose step is labelled select_mo; the chosen
                // organisation, order and optional target store arrive in params.
                case "select_mo":
                    List<Integer> mgTypes = new ArrayList<>();
                    mgTypes.add(2);
                    mgTypes.add(3);
                    // The list [2, 3] is placed in params before checkSelectMo runs, so that check
                    // receives it alongside the selected order.
                    params.setObject("mg_types",mgTypes);
                    wmsBackMtrlNotImsByMtrlService.checkSelectMo(params);

                    getPdaHtmlVoByStepScanMtrlLotno(params, result);
                    break;

                case "scan_mtrl_lotno":
                    wmsBackMtrlNotImsByMtrlService.showMoBackMtrlDtTable(params);

                    // True only when back_by_one_row is present, non-empty and exactly "y"; any
                    // other value, including "Y", shows the table so the operator picks a row.
                    boolean isBackByOneRow = params.existsAndNotEmpty("back_by_one_row")
                            && "y".equals(params.getString("back_by_one_row")) ? true: false;

                    // With one row the row check runs here and the flow jumps straight to quantity
                    // entry, skipping the select_back_mtrl_row screen.
                    if(isBackByOneRow){
                        wmsBackMtrlNotImsByMtrlService.checkSelectBackMtrlRow(params);
                        getPdaHtmlVoByStepInputBackQty(params, result);
                    }else{
                        getPdaHtmlVoByShowBackMtrlDtTable(params, result);
                    }
                    break;

                // Reached from the table screen once the operator has chosen a row; the same row
                // check as the one-row path runs before quantity entry.
                case "select_back_mtrl_row":
                    wmsBackMtrlNotImsByMtrlService.checkSelectBackMtrlRow(params);

                    getPdaHtmlVoByStepInputBackQty(params, result);
                    break;

                case "input_back_qty":
                    wmsBackMtrlNotImsByMtrlService.checkInputBackQty(params);

                    // A zero quantity is saved immediately, even when the storage-location box was
                    // ticked. For example, back_qty 0 with is_bind_storeloc "y" saves and ends;
                    // back_qty 5 with "y" goes to the location scan; back_qty 5 with "n" saves and
                    // ends.
                    if(NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("back_qty"))){
                        // 回退数量为0，直接保存回退记录
                        wmsBackMtrlNotImsByMtrlService.saveBack(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    } else {
                        // 勾选绑定库位时进入扫描库位步骤
                        if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
                            getPdaHtmlVoByStepScanStorelocCode(params, result);
                        } else {
                            wmsBackMtrlNotImsByMtrlService.saveBack(params);

                            getPdaHtmlVoByStepEnd(params, result);
                        }
                    }
                    break;

                // The location is checked before saving, so a rejected code leaves nothing saved
                // and the operator stays on this step.
                case "scan_storeloc_code":
                    wmsBackMtrlNotImsByMtrlService.checkStorelocCode(params);
                    wmsBackMtrlNotImsByMtrlService.saveBack(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;

                default:
                    break;
            }
            return result;

        }catch (ClientConfirmException e){
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Builds the first screen: an organisation selector preset from the user's default
     * organisation, a production-order selector, and an optional target-store selector (require
     * "n").
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("scanForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mo_code"))
                        .setName("mo_code")
                        .setSelectorCode("wms_back_not_ims_mo")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.to_store_code")) //回退仓库
                        .setName("to_store_code")
                        .setSelectorCode("bs_store")
                        .setRequire("n"));

        
        PdaHtmlVo vo = new PdaHtmlVo();

        // Although the request step is "start", the screen is labelled select_mo, so the next
        // submit is handled by the select_mo case of saveByMtrl.
        String currentStep = "select_mo";

        String nextStep = "scan_mtrl_lotno";

        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Must follow addStep: setButtonComponent reads the current step back from the step model,
        // and for select_mo it creates all five buttons.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the lot-number scan screen; the text box submits on enter, and a checkbox lets the
     * operator ask for a storage-location scan after the quantity.
     */
    private void getPdaHtmlVoByStepScanMtrlLotno(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1022")))
                        .setName("mtrl_lotno")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
        // The checkbox submits under is_bind_storeloc, the key the input_back_qty case later
        // compares with "y".
        bindBox.setBaseData("checkbox","","is_bind_storeloc");
        bindBox.addParams("y", messageHelper.get("wms.msg.0554"), "n");
        formComponent.addComponent(bindBox);

        InfoComponent infoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        // The header repeats the order details held in params; pl_code and to_store_code lines
        // appear only when present and non-empty.
        infoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),"org_code");
        infoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"),"mo_code");
        infoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"),"prod_code");
        infoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"),"prod_name");

        if(params.existsAndNotEmpty("pl_code")) {
            infoComponent.addInfo(messageHelper.getColumn("pl_code"), params.getString("pl_code"), "pl_code");
        }
        if(params.existsAndNotEmpty("to_store_code")) {
            infoComponent.addInfo(messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code"); //回退仓库
        }

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "scan_mtrl_lotno";

        String nextStep = "select_back_mtrl_row";

        // The first argument is the step just submitted, which is select_mo on first arrival but
        // scan_storeloc_code or other steps when the flow loops back.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_mo");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Public lookup returning only the material table under key back_mtrl_dt_table, the same key
     * the table component below is bound to.
     */
    public DataRow showBackMtrlDtTable(DataRow params){
        DataRow result = new DataRowImpl();

        DataTable dsBackMtrlDt = wmsBackMtrlNotImsByMtrlService.showMoBackMtrlDtTable(params);
        result.setObject("back_mtrl_dt_table", dsBackMtrlDt);
        return result;
    }

    /**
     * Builds the table screen used when back_by_one_row is not "y"; the operator picks a row and
     * the next submit goes to select_back_mtrl_row.
     */
    private void getPdaHtmlVoByShowBackMtrlDtTable(DataRow params, DataRow result) {
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), "back_mtrl_dt_table");
        // lpn_id is the only column registered with "y" as its second argument; every other column
        // uses "n".
        tableComponent.addColModel("lpn_id", "y", null, null);
        tableComponent.addColModel("mn_inc", "n", null, null);
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("lotno", "n", null, null);
        tableComponent.addColModel("sku_code", "n", null, null);
        tableComponent.addColModel("lpn_init_qty", "n", null, null);
        tableComponent.addColModel("remark", "n", null, null);
        tableComponent.setUrl("/wms/wmsBackManage/pdaBackNotIms/queryMoBackMtrlDt");

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "select_back_mtrl_row";

        // This screen is labelled select_back_mtrl_row and names input_back_qty as its next step.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "input_back_qty", "scan_mtrl_lotno");
        vo.addTableComponent(tableComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the quantity screen, preset with lpn_init_qty so that accepting the default enters
     * the row's full initial quantity.
     */
    private void getPdaHtmlVoByStepInputBackQty(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setBaseDataOverride(
                                "number",
                                messageHelper.getAsFormat("common.ui.pda.pleaseinput"
                                        , messageHelper.getColumn("bs_mn_lpn_back_qty") )
                                , "back_qty"
                        )
                        .setRequire("y")
                        .setDefaultValue(params.getNumeric("lpn_init_qty"))
                        .setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"), "lotno");
        // Shows the row details that the lot-number or row check left in params.
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn_init_qty"), params.getString("lpn_init_qty"), "lpn_init_qty");
        scanInfoComponent.addInfo(messageHelper.getColumn("out_store_code"), params.getString("out_store_code"), "out_store_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "input_back_qty";

        // Named as next step, but whether the location screen actually follows is decided in
        // saveByMtrl from back_qty and is_bind_storeloc.
        String nextStep = "scan_storeloc_code";

        // The submitted step is passed as the fixed name scan_mtrl_lotno, not read from params, so
        // it is the same whether the operator came from the one-row path or the table.
        vo.addStep("scan_mtrl_lotno", currentStep, nextStep, "select_mo");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the storage-location scan screen shown only when a non-zero quantity was entered and
     * the location box was ticked.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // The entered quantity is echoed only when present and non-empty; it is appended with
        // appendScanInfo, unlike the addInfo calls elsewhere.
        if(params.existsAndNotEmpty("back_qty")) {
            scanInfoComponent.appendScanInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
        }


        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "scan_storeloc_code";

        // After this step is saved, the flow returns to lot-number scanning for the same order.
        String nextStep = "scan_mtrl_lotno";

        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_mo");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the post-save screen: no form and no buttons, only the last-operation summary and a
     * success dialog. The dialog closes after a close time of 2000 and skips to scan_mtrl_lotno,
     * so the operator can scan the next lot under the same order without reselecting it.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result){
        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "scan_mtrl_lotno";

        String nextStep = "input_back_qty";

        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_mo");
        // Must run before convertToStepVueJsonObj so the summary is part of the converted screen.
        setHistoryInfoComponent(params, vo);
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_mtrl_lotno")
                .setCloseTime(2000)
        );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Summarises the saved record from params; to_store_code and storeloc_code lines appear only
     * when present, and back_qty is read as a number rather than a string.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo){
        InfoComponent scanInfoComponent = new InfosComponentHandler().build() //历史信息组件
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");

        scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code"); // 生产订单号
        scanInfoComponent.addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"), "prod_code"); // 成品编码
        scanInfoComponent.addInfo(messageHelper.get("column.prod_name"), params.getString("prod_name"), "prod_name"); // 成品名称
        if(params.existsAndNotEmpty("to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code"); // 回退目标仓库
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"), "lotno");
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn_init_qty"), params.getString("lpn_init_qty"), "lpn_init_qty");
        scanInfoComponent.addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getNumeric("back_qty"), "back_qty");
        if(params.existsAndNotEmpty("storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * Shows buttons by the step already recorded on vo, so it must be called after vo.addStep.
     * Only select_mo creates buttons, five of them, with just nextButton not hidden; later steps
     * name some of them with addShowButtonComponent, and other step names add no buttons.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params){
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep){
            case "select_mo": {
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectmo"))
                        .setName("select_mo")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_mo")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n")
                )
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y")
                );
                break;
            }

            case "scan_mtrl_lotno": {
                vo.addShowButtonComponent("select_mo");
                break;
            }

            case "select_back_mtrl_row": {
                vo.addShowButtonComponent("lastButton", "nextButton");
                break;
            }

            // The quantity and location screens share the same two visible buttons: reselect order
            // and previous step.
            case "input_back_qty":
            case "scan_storeloc_code": {
                vo.addShowButtonComponent("select_mo", "lastButton");
                break;
            }

            default:
                break;
        }
    }
}
