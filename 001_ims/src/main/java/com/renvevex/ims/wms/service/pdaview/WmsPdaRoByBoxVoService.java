/*
 * Runs the box-by-box receiving flow on a PDA as a chain of screens, one request per step.
 * saveByBox reads the step the device reports, has WmsRoByBoxService check that step's input, then
 * builds a PdaHtmlVo for the next screen and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The order is: choose org and order, pick a material row,
 * optionally scan an RMA code and an outer box code (chosen from ro0003), scan the box, enter its
 * quantity, then check, save and show a success dialog. Each builder reads what earlier steps
 * gathered from params. The remaining public methods delegate lookups and the pull-to-check action
 * to the same service.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoByBoxService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Describe WMS 按箱操作单据的PDA端页面Service
 */
public class WmsPdaRoByBoxVoService extends BaseService {

    /**
     * Validates each step's input, saves the boxes, and serves the order, material and box lookups
     * used by the screens.
     */
    @Autowired
    private WmsRoByBoxService wmsRoByBoxService;
    /**
     * Used only in setButtonComponent, where a process strategy of 1 shows the inspect button.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Single entry for every step submission. The step name from params picks which check runs and
     * which screen follows. The result row is filled in place and also returned.
     */
    public DataRow saveByBox(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);

        try {
            // A step name matching no case skips every branch, so result comes back unchanged.
            switch (currentStep) {
                // The opening request only builds the order-selection screen; nothing is checked
                // yet.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_ro_code":
                    // The order is checked before the material table screen is built from it.
                    wmsRoByBoxService.checkStepSelectRoCode(params);
                    getPdaHtmlVoByStepSelectMtrlTable(params, result);
                    break;
                case "select_mtrl_table":
                    wmsRoByBoxService.checkStepSelectMtrlTable(params);
                    // The first scan screen depends on ro0003, so it is chosen inside
                    // getPdaHtmlVoByStepScanFormFirst rather than here.
                    getPdaHtmlVoByStepScanFormFirst(params, result);
                    break;
                case "scan_rma_code":
                    wmsRoByBoxService.checkStepScanRmaCode(params);
                    getPdaHtmlVoByStepScanRmaCodeNext(params, result);
                    break;
                case "scan_ext_lpn":
                    wmsRoByBoxService.checkStepScanExtLpn(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                case "scan_lpn_qty":
                // Both steps share one handler: the box submission and the quantity submission go
                // through the same check, and skipToStepScanLpnNext tells them apart by whether
                // lpn_qty is present.
                case "scan_lpn":
                    wmsRoByBoxService.checkStepScanLpn(params);
                    skipToStepScanLpnNext(params, result);
                    break;
            }

            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 设置上次操作信息组件
     *
     * @param params 参数
     * @param vo     页面数据
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // Fills the "last operation" panel shown after a save, using the values gathered over the
        // steps so far.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.ro_code"), params.getString("ro_code"));

        // Only exists is tested here, so a present but empty rma_code still adds a row; the end
        // screen uses existsAndNotEmpty for the same field.
        if (params.exists("rma_code")) {
            historyInfoComponent
                    .addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"), "rma_code");
        }

        if (params.exists("ext_lpn")) {
            historyInfoComponent
                    .addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.pack_lpn"),
                            params.getString("ext_lpn"), "ext_lpn"));
        }

        // The box code may be missing, so getStringOrBlank is used rather than getString.
        historyInfoComponent.addInfo(messageHelper.getColumn("box_code"), PdaUtils.getStringOrBlank(params, "lpn"));

        // lpn_qty is present on this path, since the save only runs once it exists.
        // stripTrailingZeros followed by toPlainString turns 10.00 into "10" instead of "1E+1",
        // and 1.50 into "1.5".
        historyInfoComponent
                .addInfo(messageHelper.get("wms.msg.0430"), params.getNumeric("lpn_qty").stripTrailingZeros().toPlainString())
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), PdaUtils.getStringOrBlank(params, "mtrl_desc"));

        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * Turns one step into two rounds. The first box scan has no lpn_qty, so the quantity prompt is
     * shown. The next submission carries lpn_qty, so the data is checked, saved and the end screen
     * is built.
     */
    private void skipToStepScanLpnNext(DataRow params, DataRow result) {

        if (params.notExists("lpn_qty")) {
            getPdaHtmlVoByStepScanLpnQty(params, result);
            return;
        }

        // 校验保存所有数据
        wmsRoByBoxService.checkBeforeSave(params);
        // 保存数据
        wmsRoByBoxService.saveByBox(params);
        // 返回结束提示页面
        getPdaHtmlVoByStepScanLpnEnd(params, result);
    }

    /**
     * Builds the screen after a successful save: a success dialog, an update of the cached
     * material table or a return to order selection, and the history panel.
     */
    private void getPdaHtmlVoByStepScanLpnEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String lastStep = "scan_lpn";

        // Later checks override earlier ones. With both rma_code and ext_lpn present, the back
        // step becomes scan_ext_lpn; with neither, it stays scan_lpn.
        if (params.existsAndNotEmpty("rma_code")) {
            lastStep = "scan_rma_code";
        }
        if (params.exists("ext_lpn")) {
            lastStep = "scan_ext_lpn";
        }

        // The next step stays scan_lpn so the operator can scan another box for the same material.
        vo.addStep(lastStep, currentStep, "scan_lpn", "select_mtrl_table");

        // 设置提示消息框
        setSuccessDialogComponent(params, currentStep, vo);
        // 第1层：缓存表格组件设置，单据完成时无表格组件,否则走更新缓存步骤
        if (params.existsAndNotEmpty("lpn_ro_success") || params.existsAndNotEmpty("hd_ro_success")) {
            // 更新步骤直接清空扫描表单跳转到选择单据步骤
            currentStep = "select_ro_code";
            // A second step model is added that points every move at select_ro_code, so the device
            // starts over from order selection.
            vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        } else {
            // The order is still open: the material table is reloaded so quantities on the device
            // match the saved data.
            setUpdateCacheComponent(params, "wms_ro_mtrl_dt_table", true, vo);
        }

        // The history panel is added in both branches, so the operator always sees what was just
        // saved.
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Picks the dialog shown after a save. A plain success tip is set first, and each matching
     * success flag below sets a new dialog on the same vo after it. If both flags are present, the
     * hd_ro_success dialog is the last one set.
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        // 第2层：提示消息框
        String defaultClearInputName = "";
        // Chooses which input the success tip clears. Here it is only called with "scan_lpn",
        // which clears lpn_qrcode; an unmatched step leaves the name empty.
        switch (currentStep) {
            case "scan_rma_code":
                defaultClearInputName = "rma_code";
                break;
            case "scan_ext_lpn":
                defaultClearInputName = "ext_lpn";
                break;
            case "scan_lpn":
                defaultClearInputName = "lpn_qrcode";
                break;
        }
        // Keeps ro_code and org_code in the dialog's temp data so they survive the jump back to
        // another step.
        Params tempData = new Params();
        tempData.setString("ro_code", params.getString("ro_code"));
        tempData.setString("org_code", params.getString("org_code"));
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(defaultClearInputName)
                .setTempData(tempData));

        // With is_pull_to_check_tip present, a finished order gets a yes/no confirm dialog whose
        // buttons are named pull_to_check and pull_to_check_close. Without it, a finished order
        // only gets a message dialog. Both forms clear ro_code and jump to select_ro_code.
        if (params.exists("is_pull_to_check_tip")) {
            if (params.existsAndNotEmpty("lpn_ro_success")) {
                vo.setDialogComponent(new DialogComponentHandler().build()
                        .setMessage(messageHelper.getAsFormat("wms.msg.0197", params.getString("ro_code")))
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_ro_code").setType("confirm")
                        .addClearComponent("ro_code")
                        .setTempData(tempData)
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("is_valid.y"))
                                .setName("pull_to_check")
                                .setTrigger("click"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("is_valid.n"))
                                .setName("pull_to_check_close")
                                .setTrigger("click")));
            }
            // Uses message 0198 instead of 0197; both are formatted with the order code.
            if (params.existsAndNotEmpty("hd_ro_success")) {
                vo.setDialogComponent(new DialogComponentHandler().build()
                        .setMessage(messageHelper.getAsFormat("wms.msg.0198", params.getString("ro_code")))
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_ro_code").setType("confirm")
                        .addClearComponent("ro_code")
                        .setTempData(tempData)
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("is_valid.y"))
                                .setName("pull_to_check")
                                .setTrigger("click"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("is_valid.n"))
                                .setName("pull_to_check_close")
                                .setTrigger("click")));
            }

        } else {
            // Same jump as the confirm branch, but with messages 1224 and 1225 and no buttons.
            if (params.existsAndNotEmpty("lpn_ro_success")) {
                vo.setDialogComponent(new DialogComponentHandler().build()
                        .setMessage(messageHelper.getAsFormat("wms.msg.1224", params.getString("ro_code")))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_ro_code")
                        .addClearComponent("ro_code")
                        .setTempData(tempData));
            }
            if (params.existsAndNotEmpty("hd_ro_success")) {
                vo.setDialogComponent(new DialogComponentHandler().build()
                        .setMessage(messageHelper.getAsFormat("wms.msg.1225", params.getString("ro_code")))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_ro_code")
                        .addClearComponent("ro_code")
                        .setTempData(tempData));
            }
        }
    }

    /**
     * Quantity prompt after a box scan. The number input is required and pre-filled with
     * total_lpn_qty, shown without trailing zeros (for example 24.000 shows as 24).
     */
    private void getPdaHtmlVoByStepScanLpnQty(DataRow params, DataRow result) {
        // 传递html数据
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new NumberComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg" +
                                ".0430")))
                        .setName("lpn_qty")
                        .setRequire("y")
                        .setFocus("y")
                        .setDefaultValue(params.getNumeric("total_lpn_qty").stripTrailingZeros().toPlainString())
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep"));

        // The first row of the cached table is the material chosen earlier; get(0) needs that
        // table to hold at least one row.
        DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.mtrl_code"), selectMtrlDtRow.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("wms.msg.0137"),
                        selectMtrlDtRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty")
                .addInfo(messageHelper.get("column.mtrl_name"), selectMtrlDtRow.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), selectMtrlDtRow.getString("mtrl_desc"), "mtrl_desc");

        // The scanned box code is only shown once the box step has put lpn into params.
        if (params.exists("lpn")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("box_code"), params.getString("lpn"), "lpn");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn_qty";

        // The back step is the step this request came from, either scan_lpn or a resubmitted
        // scan_lpn_qty.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep,
                "scan_lpn", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Called after the RMA code is checked. It goes to the outer-box step when
     * BsUtils.includeElement finds 1 in ro0003, and otherwise straight to box scanning.
     */
    private void getPdaHtmlVoByStepScanRmaCodeNext(DataRow params, DataRow result) {
        String ro0003 = params.getString("ro0003");
        //单据类型包含1时进入扫描外箱码步骤，否则进入扫描箱码步骤
        if (BsUtils.includeElement(ro0003, 1)) {
            getPdaHtmlVoByStepScanExtLpn(params, result);
        } else {
            getPdaHtmlVoByStepScanLpn(params, result);
        }
    }

    private void getPdaHtmlVoByStepScanExtLpn(DataRow params, DataRow result) {
        String ro0003 = params.getString("ro0003");//单据类型

        // 传递html数据
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("column.pack_lpn")))
                        .setName("ext_lpn")
                        .setRequire("n")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"), "rma_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_ext_lpn";
        // This screen is only reached from the RMA step, so its back step is fixed to
        // scan_rma_code.
        vo.addStep("scan_rma_code", currentStep, currentStep,
                "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Box scanning screen. Its next step is itself, so each scan comes back through the scan_lpn
     * case of saveByBox.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // 传递html数据
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg" +
                                ".0941")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
                .setName("scanInfo");

        // The back step defaults to scan_rma_code and becomes scan_ext_lpn when ext_lpn is in
        // params.
        String lastStep = "scan_rma_code";
        // The RMA row is shown whenever rma_code exists, even if it is empty.
        if (params.exists("rma_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.rma_code"), params.getString("rma_code"), "rma_code");
        }
        if (params.exists("ext_lpn")) {
            lastStep = "scan_ext_lpn";
            scanInfoComponent
                    .addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.pack_lpn"),
                            params.getString("ext_lpn"), "ext_lpn"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // The next step equals the current one, so a rejected or finished scan stays on this
        // screen.
        vo.addStep(lastStep, currentStep, currentStep,
                "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 转入步骤：选择物料表格步骤
     *
     * @param params 数据库查询后的结果集
     * @param result 返回约定好的json格式
     */
    private void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result) {
        // 渲染表格组件
        TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName("wms_ro_mtrl_dt_table")
                .setLabel(messageHelper.get("wms.msg.0131"))
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("qty", "n", null, null, messageHelper.get("wms.msg.0132"))
                .addColModel("ac_qty", "n", null, null, messageHelper.get("wms.msg.0133"))
                .addColModel("sub_qty", "n", null, null, messageHelper.get("wms.msg.0134"))
                .addColModel("asn", "n", null, null)
                .addColModel("sku_code", "y", null, null)
                .addColModel("po_code", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .setUrl("wms/wmsRoManage/pdaRo/getWmsRoMtrlDtByBox");
        // The next step is given as scan_lpn, but the screen actually shown after this one is
        // decided by getPdaHtmlVoByStepScanFormFirst from ro0003.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mtrl_table";
        vo.addStep("select_ro_code", currentStep, "scan_lpn",
                "select_ro_code");
        vo.addTableComponent(roMtrlDtTable);

        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 转入步骤：选择物料后的首个扫描步骤
     *
     * @param params 数据库查询后的结果集
     * @param result 返回约定好的json格式
     */
    private void getPdaHtmlVoByStepScanFormFirst(DataRow params, DataRow result) {

        // One text box is configured into one of three inputs below: RMA code, outer box code, or
        // box code.
        PdaHtmlVo vo = new PdaHtmlVo();
        InputComponent inputComponent = new TextBoxComponentHandler().build()
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");

        String ro0003 = params.getString("ro0003");
        //单据类型包含2时进入扫描RMA码步骤，包含1时进入扫描外箱码步骤，否则进入扫描箱码步骤
        String currentStep = "scan_lpn";
        // The check for 2 runs first, so an ro0003 containing both 1 and 2 starts with
        // scan_rma_code, and its next step is scan_ext_lpn.
        if (BsUtils.includeElement(ro0003, 2)) {
            inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column" +
                            ".rma_code")))
                    .setName("rma_code")
                    .setRequire("y");
            currentStep = "scan_rma_code";
            String nextStep = "scan_lpn";
            if (BsUtils.includeElement(ro0003, 1)) {
                nextStep = "scan_ext_lpn";
            }
            vo.addStep("select_mtrl_table", currentStep, nextStep,
                    "select_mtrl_table");
        } else if (BsUtils.includeElement(ro0003, 1)) {
            // Only 1 is present: the outer box code is asked first and is optional, like the
            // scan_ext_lpn screen.
            inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column" +
                            ".pack_lpn")))
                    .setName("ext_lpn")
                    .setRequire("n");
            currentStep = "scan_ext_lpn";
            String lastStep = "select_mtrl_table";
            if (BsUtils.includeElement(ro0003, 2)) {
                lastStep = "scan_rma_code";
            }
            vo.addStep(lastStep, currentStep, "scan_lpn",
                    "select_mtrl_table");
        } else {
            // Neither value is present: the flow goes straight to a required box code scan.
            inputComponent
                    .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.0941")))
                    .setName("lpn_qrcode");
            inputComponent.setRequire("y");
            currentStep = "scan_lpn";
            vo.addStep("select_mtrl_table", currentStep, currentStep,
                    "select_mtrl_table");
        }

        // 传递html数据
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(inputComponent);

        // The order header from params supplies the info panel. Its asn, customer and supplier
        // rows are added only when non-empty.
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), wmsRoHdDto.getString("org_code"))
                .addInfo(messageHelper.get("column.ro_code"), wmsRoHdDto.getString("ro_code"));
        if (wmsRoHdDto.existsAndNotEmpty("asn")) {
            scanInfoComponent.addInfo(messageHelper.get("column.asn"), wmsRoHdDto.getString("asn"), "asn");
        }
        if (wmsRoHdDto.existsAndNotEmpty("cust_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.cust_code"), wmsRoHdDto.getString("cust_code"), "cust_code");
        }
        if (wmsRoHdDto.existsAndNotEmpty("sup_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.sup_code"), wmsRoHdDto.getString("sup_code"), "sup_code");
        }

        // Shows the chosen material from the first table row, with sub_qty printed without
        // trailing zeros.
        DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectMtrlDtRow.getString("mtrl_code"), "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0137"),
                selectMtrlDtRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty");
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), selectMtrlDtRow.getString("mtrl_name"), "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), selectMtrlDtRow.getString("mtrl_desc"), "mtrl_desc");

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 转入步骤：选择订单
     *
     * @param params 数据库查询后的结果集
     * @param result 返回约定好的json格式
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 渲染表单
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.ro_code"))
                        .setName("ro_code")
                        .setSelectorCode("wms_ro_hd_pda_box"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.0123"))
                        .setName("scan_lpn_find_ro_code")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y"))
                .addClearComponent("scan_lpn_find_ro_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_ro_code";
        String nextStep = "select_mtrl_table";
        // This is the first screen, so the back step and the return step are both select_ro_code
        // itself.
        vo.addStep(currentStep, currentStep,
                nextStep, currentStep);
        vo.setFormComponent(formComponent);

        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * @Describ: 按当前步骤设置按钮组件
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // When ro0003 is missing or empty, an empty string is used, so the includeElement checks
        // below run on it instead of a missing value.
        String ro0003 = "";
        if(params.existsAndNotEmpty("ro0003")){
            ro0003 = params.getString("ro0003");
        }

        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_ro_code":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("select_ro_code")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_ro_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                                .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("cacheConfirmButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("wms.msg.0138"))
                                .setName("scan_ext_lpn")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("scan_ext_lpn"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("wms.msg.0139"))
                                .setName("scan_rma_code")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("scan_rma_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("wms.msg.0196"))
                                .setName("btn_inspect").setHide("y"))
                ;
                break;
            case "select_mtrl_table":
                vo.addShowButtonComponent("select_ro_code", "nextButton", "refreshButton");

                // The inspect button is shown only when the strategy returns 1.
                int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
                if (1 == ro0002) {
                    //检测
                    vo.addShowButtonComponent("btn_inspect");
                }
                break;
            case "scan_rma_code":
                vo.addShowButtonComponent("returnButton");
                break;
            case "scan_ext_lpn":
                vo.addShowButtonComponent("returnButton");
                // The RMA button is offered only when ro0003 contains 2, so it only appears when
                // the order needs an RMA code.
                if (BsUtils.includeElement(ro0003, 2)) {
                    vo.addShowButtonComponent("scan_rma_code");
                }
                break;
            case "scan_lpn":
                vo.addShowButtonComponent("returnButton");

                ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
                if (1 == ro0002) {
                    //检测
                    vo.addShowButtonComponent("btn_inspect");
                }
                // On the box screen, buttons to go back to the RMA or outer-box step appear only
                // for the values ro0003 contains.
                if (BsUtils.includeElement(ro0003, 2)) {
                    vo.addShowButtonComponent("scan_rma_code");
                }
                if (BsUtils.includeElement(ro0003, 1)) {
                    vo.addShowButtonComponent("scan_ext_lpn");
                }
                break;
            case "scan_mtrl_attr":
                vo.addShowButtonComponent("cacheConfirmButton", "lastButton");
                break;
            default:
                // For other steps, such as scan_lpn_qty, both back and return are shown, plus the
                // same RMA and outer-box buttons as the box screen.
                vo.addShowButtonComponent("lastButton", "returnButton");
                if (BsUtils.includeElement(ro0003, 2)) {
                    vo.addShowButtonComponent("scan_rma_code");
                }
                if (BsUtils.includeElement(ro0003, 1)) {
                    vo.addShowButtonComponent("scan_ext_lpn");
                }
        }
    }

    /**
     * Handles the box code scanned on the first screen. It is copied into lpn_qrcode so the
     * service's box lookup can find the order. Note that this changes the caller's params.
     */
    public DataRow scanBoxFindRo(DataRow params) {
        //将扫描的箱码作为lpn_qrcode，然后用原有的方法处理
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_ro_code"));
        // The service result is returned as it is.
        return wmsRoByBoxService.scanLpnFindRo(params);
    }

    /**
     * Passes the material table query straight to the service.
     */
    public DataRow getWmsRoMtrlDtByBox(DataRow params) {
        return wmsRoByBoxService.getWmsRoMtrlDtByBox(params);
    }

    /**
     * @Describe 通用组装更新缓存界面
     */
    private void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo) {
        DataTable selectTable = params.getObject(tableName, DataTable.class);
        // The first row of the cached table, the material being worked on, is the row that is
        // matched against the reloaded rows.
        DataRow selectRow = selectTable.get(0);

        //单据物料明细数据集合
        DataTable dataTable = wmsRoByBoxService.getWmsRoMtrlDtTable(params);
        // With no material rows returned, nothing is added: no cache update and no info panel.
        if (dataTable.isEmpty()) {
            return;
        }

        // A reloaded row counts as the same line as the cached one when mtrl_code, po_code and
        // sku_code all match.
        String[] compareColumns = new String[]{"mtrl_code", "po_code", "sku_code"};
        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);

        // The info panel reads the cache component's selected row, not the cached row from params,
        // so sub_qty shows the reloaded value.
        DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .appendScanInfo(messageHelper.get("column.mtrl_code"), selectMtrlDtRow.getString("mtrl_code"), "mtrl_code");

        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0137"),
                selectMtrlDtRow.getNumeric("sub_qty").stripTrailingZeros().toPlainString(), "sub_qty");
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), selectMtrlDtRow.getString("mtrl_name"), "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), selectMtrlDtRow.getString("mtrl_desc"), "mtrl_desc");

        vo.addInfoComponent(scanInfoComponent);

    }

    /**
     * Passes the pull-to-check request for the order straight to the service.
     */
    public DataRow pullToCheckByBox(final DataRow params) {
        return wmsRoByBoxService.pullToCheckByBox(params);
    }
}
