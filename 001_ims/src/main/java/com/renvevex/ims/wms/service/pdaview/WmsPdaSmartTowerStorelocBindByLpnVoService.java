/*
 * Drives a step-by-step PDA screen flow that binds scanned LPNs to storage locations on a smart
 * tower. saveByLpn reads the current step from params, calls the matching checks and saves on the
 * injected WmsSmartTowerStorelocBindByLpnService, and then builds a PdaHtmlVo for the next screen,
 * which PdaUtils writes into result. The params DataRow is shared state: the service checks and
 * the view builders read it, and some steps add or remove keys (org_code, ds_swh) before the next
 * screen is built. setButtonComponent decides which buttons each screen shows, based on the step
 * already set on the VO. A ClientConfirmException thrown anywhere in a step becomes a confirmation
 * dialog instead of the next screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsSmartTowerStorelocBindByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA view service for smart-tower location binding by LPN; it holds no per-request state, so
 * every step must find what it needs in params.
 */
public class WmsPdaSmartTowerStorelocBindByLpnVoService extends BaseService {

    /**
     * Runs every validation and persistence action; this class only sequences those calls and
     * builds the screens.
     */
    @Autowired
    private WmsSmartTowerStorelocBindByLpnService wmsSmartTowerStorelocBindByLpnService;

    /**
     * 智能塔及库位绑定入库
     * @param params 作业参数
     * @param result 返回数据
     * @return 返回数据
     */
    public DataRow saveByLpn(DataRow params, DataRow result) {
        // The step name in params picks the branch; an unknown step hits default, and result goes
        // back unchanged.
        final String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
            // The start screen is either the org selector or, when the user has exactly one org,
            // the tower scan screen reached through skipToNextByOrgAuthority.
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                // The org is checked before the tower scan screen is built, so a failed check
                // stops the flow on this step.
                this.wmsSmartTowerStorelocBindByLpnService.checkImsOrgData(params);
                this.getPdaHtmlVoByStepScanTower(params, result);
                break;
            case "scan_tower_code":
            // new_tower shares this branch, so a tower scanned on the new-tower screen goes
            // through the same check and size logic; ds_size is read from params only after
            // checkTowerCode has run.
            case "new_tower":
                wmsSmartTowerStorelocBindByLpnService.checkTowerCode(params);
                if (params.existsAndNotEmpty("ds_size")) {
                    DataTable dsSizeDt = params.getObject("ds_size", DataTable.class);
                    // Two or more size rows make the user pick one; exactly one row goes straight
                    // to LPN scan. For example, 3 rows shows the size selector and 1 row shows the
                    // LPN scan. If ds_size exists but is empty, neither branch runs and no screen
                    // is added to result.
                    if (dsSizeDt.isNotEmpty() && dsSizeDt.size() >= 2) {
                        this.getPdaHtmlVoByStepSelectDsSize(params, result);
                    } else if (dsSizeDt.isNotEmpty() && dsSizeDt.size() <= 1) {
                        // Any ds_swh left from an earlier pass is dropped, so
                        // getPdaHtmlVoByStepEnd only carries forward a ds_swh that is set again
                        // later in this flow.
                        params.remove("ds_swh");
                        this.getPdaHtmlVoByStepScanLpn(params, result);
                    }
                } else {
                    params.remove("ds_swh");
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                }
                break;
            case "select_shwloc_size":
                // The chosen size is validated before the LPN scan screen, which then shows it as
                // scan info.
                wmsSmartTowerStorelocBindByLpnService.checkShwlocSize(params);
                this.getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn":
                // Inside scan_lpn, the submitted next step tells a button press apart from a
                // normal LPN scan: new tower is tested first, then the info table, then cancel.
                // Only when none match is the LPN bound.
                if ("new_tower".equals(PdaUtils.getNextStep(params))) {
                    wmsSmartTowerStorelocBindByLpnService.newTower(params);
                    this.getPdaHtmlVoByStepScanNewTower(params, result);
                    break;
                }
                if ("tower_excute_info".equals(PdaUtils.getNextStep(params))) {
                    this.getPdaHtmlVoByShowTowerExcuteInfoTable(params, result);
                    break;
                }
                // && binds tighter than ||, so the cancel path runs when the next step is
                // cancel_storelocbind, or when is_confirm_cancel_storeloc_bind exists and equals
                // "y".
                boolean isCancelMain = "cancel_storelocbind".equals(PdaUtils.getNextStep(params)) || params.exists("is_confirm_cancel_storeloc_bind")
                        && "y".equals(params.getString("is_confirm_cancel_storeloc_bind"));
                if (isCancelMain) {
                    wmsSmartTowerStorelocBindByLpnService.checkCancelStorelocbind(params);
                    wmsSmartTowerStorelocBindByLpnService.cancelStorelocbindSave(params);
                    this.getPdaHtmlVoByStepCancelStorelocBind(params, result);
                    break;
                }
                // 用参数副本校验塔编码
                DataRow checkTowerParams = DataRowImpl.create().addAll(params);
                // Whatever checkTowerCode writes lands only in the copy, so checkScanLpn and
                // saveByLpn see params as submitted. Any exception from the check still stops the
                // bind.
                wmsSmartTowerStorelocBindByLpnService.checkTowerCode(checkTowerParams);
                // Order matters: the LPN is validated, then saved, and only then is the success
                // screen built from the values now in params.
                wmsSmartTowerStorelocBindByLpnService.checkScanLpn(params);
                wmsSmartTowerStorelocBindByLpnService.saveByLpn(params);
                this.getPdaHtmlVoByStepEnd(params, result);
                break;
            // Entered with tower_excute_info as the current step, the same table screen is
            // rebuilt.
            case "tower_excute_info":
                this.getPdaHtmlVoByShowTowerExcuteInfoTable(params, result);
                break;
            default:
                break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // Turns the exception into a confirm dialog in result. Anything already written to
            // result by an earlier builder in this call stays there.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 查询塔作业行信息
     * @param params 作业参数
     * @return 返回数据
     */
    public DataRow queryTowerExcuteInfo(DataRow params) {
        // Passes params straight to the service and returns its row unchanged.
        return this.wmsSmartTowerStorelocBindByLpnService.queryTowerExcuteInfo(params);
    }

    /**
     * 库位绑定取消功能
     * @param params 作业参数
     * @return 返回数据
     */
    public DataRow wmsCancelStorelocBind(DataRow params) {
        // Uses the same check as the in-wizard cancel but saves through
        // cancelStorelocbindSaveOther, and returns an empty row instead of a screen.
        wmsSmartTowerStorelocBindByLpnService.checkCancelStorelocbind(params);
        wmsSmartTowerStorelocBindByLpnService.cancelStorelocbindSaveOther(params);
        return new DataRowImpl();
    }

    /**
     * 获取PDA的HTML展现层对象
     * @param params 参数列表
     * @param result 返回数据
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        //如果只有一个组织，直接跳转到下一步
        if (authorityHelper.getOrgList("select").size() == 1) {
            // Builds the next screen by running saveByLpn again, so nothing below runs in the
            // single-org case.
            this.skipToNextByOrgAuthority(params, result);
            return;
        }
        // The form is named PdaConstants.PDA_FORM and holds only the org selector.
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM);
        formComponent.addComponent(this.buildImsOrgSelectorBox());
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_org_code";
        final String nextStep = "scan_tower_code";
        final String lastStep = currentStep;
        // Last and return steps are both select_org_code, so going back from this screen stays
        // here.
        vo.addStep(currentStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        // Must come after addStep, because setButtonComponent reads the current step from the VO's
        // step model.
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 塔编码扫描的展现层
     * @param params 参数列表
     * @param result 返回数据
     */
    private void getPdaHtmlVoByStepScanTower(DataRow params, DataRow result) {
        // Scan form with the tower input; the info panel below it shows the selected org_code.
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y");
        formComponent.addComponent(this.buildScanTowerCodeComponent());
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
        this.scanComponentAddInfo(scanInfoComponent, params, new String[] { "org_code" });
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_tower_code";
        // Current and next step are the same, so a submitted tower code comes back into the
        // scan_tower_code case of saveByLpn.
        final String nextStep = "scan_tower_code";
        final String lastStep = currentStep;
        vo.addStep(currentStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Same layout as the tower scan screen but tagged new_tower, so the submit goes to the
     * new_tower case and setButtonComponent picks that step's buttons.
     */
    private void getPdaHtmlVoByStepScanNewTower(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y");
        formComponent.addComponent(this.buildScanTowerCodeComponent());
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
        this.scanComponentAddInfo(scanInfoComponent, params, new String[] { "org_code" });
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "new_tower";
        final String nextStep = "new_tower";
        final String lastStep = currentStep;
        vo.addStep(currentStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Size selection screen, shown when the tower has two or more sizes; the scanned tower code is
     * shown above the choices.
     */
    private void getPdaHtmlVoByStepSelectDsSize(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("selectInfoForm");
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.appendScanInfo(this.messageHelper.getColumn("tower_code"), params.getString("swh_dev_code"), "swh_dev_code");
        CheckBoxComponent checkBoxComponent = this.buildSelectShwLocSizeComponent(params);
        formComponent.addComponent(checkBoxComponent);
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_shwloc_size";
        final String lastStep = "scan_tower_code";
        final String nextStep = "scan_lpn";
        final String returnStep = "select_org_code";
        // Arguments follow addStep's order of last, current, next, return: back goes to tower
        // scan, next to LPN scan, and return to org selection.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Reuses the tower input so it keeps require, focus and submit on Enter, then renames it
     * lpn_qrcode and relabels it for the LPN QR code.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y");
        InputComponent inputComponent = this.buildScanTowerCodeComponent();
        inputComponent.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("common.ui.pda.lpnqrcode")));
        inputComponent.setName("lpn_qrcode");
        formComponent.addComponent(inputComponent);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.appendScanInfo(this.messageHelper.getColumn("tower_code"), params.getString("swh_dev_code"), "swh_dev_code");
        // Size appears only when one was chosen; a tower with a single size reaches here without
        // shwloc_size.
        if (params.existsAndNotEmpty("shwloc_size")) {
            scanInfoComponent.appendScanInfo(this.messageHelper.getColumn("shwloc_size"), params.getString("shwloc_size"), "shwloc_size");
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_lpn";
        final String nextStep = "decide_prebind_shwloc";
        // The last step is whichever step led here (scan_tower_code, new_tower or
        // select_shwloc_size), so back returns to that screen.
        final String lastStep = PdaUtils.getCurrentStep(params);
        final String returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Success screen after a bind; the last-operation panel lists org, store, tower, optional
     * size, location, LPN, quantity and material fields from params.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(this.messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(this.messageHelper.getColumn("store_code"), params.getString("store_code"), "store_code")
                .addInfo(this.messageHelper.getColumn("tower_code"), params.getString("swh_dev_code"), "swh_dev_code");
        if (params.existsAndNotEmpty("shwloc_size")) {
            historyInfoComponent.addInfo(this.messageHelper.getColumn("shwloc_size"), params.getString("shwloc_size"), "shwloc_size");
        }
        historyInfoComponent.addInfo(this.messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code")
                .addInfo(this.messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn")
                .addInfo(this.messageHelper.getColumn("lpn_qty"), params.getString("lpn_qty"), "lpn_qty")
                .addInfo(this.messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(this.messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(this.messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_lpn";
        final String nextStep = "scan_lpn";
        String skipToStep = nextStep;
        String message = this.messageHelper.get("common.ui.pda.operatesuccess");
        // An append_msg from the save is added to the success text, and the dialog then jumps to
        // tower scan instead of staying on LPN scan.
        if (params.existsAndNotEmpty("append_msg")) {
            skipToStep = "scan_tower_code";
            message = message + params.getString("append_msg");
        }
        // Last and return steps are passed through from the request, so navigation from here
        // matches the screen the user came from.
        final String lastStep = PdaUtils.getLastStep(params);
        final String returnStep = PdaUtils.getReturnStep(params);
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addInfoComponent(historyInfoComponent);
        // 需要保留的数据放到临时数据中
        Params tempData = new Params();
        // ds_swh goes into the dialog's temp data only when it holds rows.
        if (params.existsAndNotEmpty("ds_swh")) {
            DataTable dsSwh = params.getObject("ds_swh", DataTable.class);
            if (dsSwh.isNotEmpty()) {
                // 提交需要的数据
                tempData.setObject("ds_swh", dsSwh);
            }
        }
        // 不为空的值放到临时data里面
        DataRow historyRow = DataRowImpl.create();
        // Only non-blank values are copied, so the history row can lack keys; the one-row table is
        // stored as history, the key getPdaHtmlVoByStepCancelStorelocBind later reads from params.
        BsUtils.copyNotBlankValue(params, historyRow, new String[] { "store_code", "swh_dev_code", "shwloc_size", "storeloc_code", "lpn", "lpn_qty", "mtrl_code", "mtrl_name", "mtrl_desc" });
        DataTable history = new DataTable();
        history.add((DataRowImpl) historyRow);
        tempData.setObject("history", history);
        // The tip closes after 2000 ms and then runs skipToStep to skipToStep, which is scan_lpn
        // or scan_tower_code as set above.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(message)
                .setAfterToolBtnFn("skipToStep").setSkipToStep(skipToStep).setCloseTime(2000).setTempData(tempData));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Screen after a cancel inside the wizard: a success tip that returns to tower scan, the
     * current org, and the last operation if params carry history.
     */
    private void getPdaHtmlVoByStepCancelStorelocBind(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_tower_code";
        final String nextStep = "scan_lpn";
        String skipToStep = currentStep;
        String message = this.messageHelper.get("common.ui.pda.operatesuccess");
        final String lastStep = PdaUtils.getLastStep(params);
        final String returnStep = PdaUtils.getReturnStep(params);
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(message)
                .setAfterToolBtnFn("skipToStep").setSkipToStep(skipToStep).setCloseTime(2000));
        InfoComponent infoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(this.messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");
        vo.addInfoComponent(infoComponent);
        // 展示上一次操作
        if (params.existsAndNotNull("history")) {
            DataTable historyDt = params.getObject("history", DataTable.class);
            if (historyDt.isNotEmpty()) {
                DataRow historyRow = historyDt.get(0);
                InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                        .setName("historyInfo").addInfo(this.messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                        .addInfo(this.messageHelper.getColumn("store_code"), historyRow.getString("store_code"), "store_code")
                        .addInfo(this.messageHelper.getColumn("tower_code"), historyRow.getString("swh_dev_code"), "swh_dev_code");
                if (historyRow.existsAndNotEmpty("shwloc_size")) {
                    historyInfoComponent.addInfo(this.messageHelper.getColumn("shwloc_size"), historyRow.getString("shwloc_size"), "shwloc_size");
                }
                historyInfoComponent.addInfo(this.messageHelper.getColumn("storeloc_code"), historyRow.getString("storeloc_code"), "storeloc_code")
                        .addInfo(this.messageHelper.getColumn("lpn"), historyRow.notExistsOrIsEmpty("lpn") ? "" : historyRow.getString("lpn"), "lpn")
                        .addInfo(this.messageHelper.getColumn("lpn_qty"), historyRow.notExistsOrIsEmpty("lpn_qty") ? "" : historyRow.getString("lpn_qty"), "lpn_qty")
                        .addInfo(this.messageHelper.getColumn("mtrl_code"), historyRow.notExistsOrIsEmpty("mtrl_code") ? "" : historyRow.getString("mtrl_code"), "mtrl_code")
                        .addInfo(this.messageHelper.getColumn("mtrl_name"), historyRow.notExistsOrIsEmpty("mtrl_name") ? "" : historyRow.getString("mtrl_name"), "mtrl_name")
                        .addInfo(this.messageHelper.getColumn("mtrl_desc"), historyRow.notExistsOrIsEmpty("mtrl_desc") ? "" : historyRow.getString("mtrl_desc"), "mtrl_desc");
                vo.addInfoComponent(historyInfoComponent);
            }
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 组织下拉组件
     * @return 组件对象
     */
    private SelectorBoxComponent buildImsOrgSelectorBox() {
        // The selector lists ims_org entries and starts on the user's default org for "select".
        SelectorBoxComponent selectorBoxComponent = new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.getColumn("org_code")).setName("org_code").setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org");
        return selectorBoxComponent;
    }

    /**
     * 扫描塔编码组件
     * @return 返回输入/输出组件对象
     */
    private InputComponent buildScanTowerCodeComponent() {
        // Required and focused; pressing Enter runs submitNextStep. getPdaHtmlVoByStepScanLpn
        // relies on these settings when it reuses this input for the LPN.
        InputComponent inputComponent = new TextBoxComponentHandler().build().setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.getColumn("tower_code")))
                .setName("swh_dev_code").setRequire("y").setFocus("y")
                .setTrigger("enter").setAfterToolBtnFn("submitNextStep");
        return inputComponent;
    }

    private CheckBoxComponent buildSelectShwLocSizeComponent(DataRow params) {
        DataTable dsSize = params.getObject("ds_size", DataTable.class);
        // Values are typed "n"; one option is added per ds_size row, so ds_size must be present
        // and non-null here.
        CheckBoxComponent checkBox = new ComboxComponentHandler().build().setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleaseselect", this.messageHelper.getColumn("shwloc_size"))).setName("shwloc_size").setRequire("y")
                .setValueType("n");
        dsSize.forEach(row -> {
            // The numeric size has trailing zeros removed and is printed without exponent: 12.50
            // gives "12.5", and 100.00 gives "100" (stripTrailingZeros alone would give 1E+2).
            checkBox.addParams(row.getNumeric("shwloc_size").stripTrailingZeros().toPlainString(), row.getString("shwloc_size"));
        });
        return checkBox;
    }

    /**
     * Adds one label/value line per column code, passing the raw value object from params.
     */
    private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            infoComponent.addInfo(this.messageHelper.getColumn(columnCode), params.getObject(columnCode), columnCode);
        }
    }

    private void getPdaHtmlVoByShowTowerExcuteInfoTable(DataRow params, DataRow result) {
        // Builds the tower job table; its rows are loaded from the URL set below, not from params.
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", this.messageHelper.get("wms.msg.0791"), "tower_excute_info_dt");
        // 设置表格的字段
        tableComponent.addColModel("swh_queue_inc", "n", null, null);
        tableComponent.addColModel("swh_op_type", "n", null, null);
        tableComponent.addColModel("queue_status", "n", null, null);
        tableComponent.addColModel("exec_status", "n", null, null);
        tableComponent.addColModel("ims_type", "n", null, null);
        tableComponent.addColModel("ims_status", "n", null, null);
        tableComponent.addColModel("ims_re_msg", "n", null, null);
        tableComponent.addColModel("is_del", "n", null, null);
        tableComponent.addColModel("del_reason", "n", null, null);
        tableComponent.addColModel("lpn", "n", null, null);
        // Only lpn_id is passed "y" where every other column gets "n".
        tableComponent.addColModel("lpn_id", "y", null, null);
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("mtrl_name", "n", null, null);
        tableComponent.addColModel("mtrl_desc", "n", null, null);
        tableComponent.addColModel("updated_date", "n", null, null);
        tableComponent.addColModel("updated_by", "n", null, null);
        tableComponent.addColModel("updated_name", "n", null, null);
        tableComponent.setUrl("/wms/wmsPutInManage/pdaSmartTowerStorelocBind/queryTowerExcuteInfo");
        PdaHtmlVo vo = new PdaHtmlVo();
        final String lastStep = "scan_lpn";
        final String currentStep = "tower_excute_info";
        final String nextStep = "scan_lpn";
        final String returnStep = lastStep;
        // Both back and return go to scan_lpn, and next is scan_lpn too, so the table is a detour
        // from LPN scan.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(tableComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Exactly one org is required again; otherwise nothing happens and result is left as it was.
     */
    private void skipToNextByOrgAuthority(DataRow params, DataRow result) {
        Collection<String> orgCodes = this.authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            // 执行org_code的save方法，后继步骤跳转到下一步
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // The org is checked here and again in the select_org_code case of the recursive
            // saveByLpn call.
            wmsSmartTowerStorelocBindByLpnService.checkImsOrgData(params);
            // Rewriting current and next step makes the recursive saveByLpn take the
            // select_org_code branch and render tower scan.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_tower_code");
            this.saveByLpn(params, result);
        }
    }

    /**
     * Adds all seven buttons hidden; each screen then shows the ones it needs by name through
     * addShowButtonComponent.
     */
    private void initButtonComponent(PdaHtmlVo vo) {
        ButtonComponent refreshButtonComponent = new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y");
        vo.addButtonComponent(refreshButtonComponent);
        ButtonComponent lastButtonComponent = new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y");
        vo.addButtonComponent(lastButtonComponent);
        ButtonComponent nextButtonComponent = new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y");
        vo.addButtonComponent(nextButtonComponent);
        // select_org_code, new_tower, tower_excute_info and cancel_storelocbind run on click and
        // carry a target step; the three buttons added before them only set label, name and
        // hidden.
        ButtonComponent selectOrgCodeButtonComponent = new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.selectorg")).setName("select_org_code").setHide("y").setTrigger("click")
                .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code");
        vo.addButtonComponent(selectOrgCodeButtonComponent);
        // These three submit with their target step, which saveByLpn's scan_lpn case reads as the
        // next step to choose its branch.
        ButtonComponent newTowerButtonComponent = new ButtonComponentHandler().build().setLabel(this.messageHelper.get("wms.msg.0790")).setName("new_tower").setHide("y").setTrigger("click")
                .setAfterToolBtnFn("submitNextStep").setSkipToStep("new_tower");
        vo.addButtonComponent(newTowerButtonComponent);
        ButtonComponent towerExcuteInfoButtonComponent = new ButtonComponentHandler().build().setLabel(this.messageHelper.get("wms.msg.0791")).setName("tower_excute_info").setHide("y").setTrigger("click")
                .setAfterToolBtnFn("submitNextStep").setSkipToStep("tower_excute_info");
        vo.addButtonComponent(towerExcuteInfoButtonComponent);
        ButtonComponent cancelStorelocBindButtonComponent = new ButtonComponentHandler().build().setLabel(this.messageHelper.get("wms.msg.0792")).setName("cancel_storelocbind").setHide("y").setTrigger("click")
                .setAfterToolBtnFn("submitNextStep").setSkipToStep("cancel_storelocbind");
        vo.addButtonComponent(cancelStorelocBindButtonComponent);
    }

    /**
     * Only select_org_code, select_shwloc_size, and scan_tower_code when isSkipSelectOrgStepToNext
     * is true call initButtonComponent; the other cases only list button names to show.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
        case "select_org_code":
            this.initButtonComponent(vo);
            String showNextButtonName = "nextButton";
            vo.addShowButtonComponent(new String[] { showNextButtonName });
            break;
        case "scan_tower_code":
            // When PdaUtils reports the org step as skipped, the buttons are added but none is
            // listed to show; otherwise only the select-org button is listed.
            if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                this.initButtonComponent(vo);
            } else {
                String showSelectOrgCodeButtonName = "select_org_code";
                vo.addShowButtonComponent(new String[] { showSelectOrgCodeButtonName });
            }
            break;
        case "select_shwloc_size":
            this.initButtonComponent(vo);
            vo.addShowButtonComponent(new String[] { "lastButton", "nextButton" });
            if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
                String showSelectOrgCodeButtonName = "select_org_code";
                vo.addShowButtonComponent(new String[] { showSelectOrgCodeButtonName });
            }
            break;
        case "scan_lpn":
            // The back button shows only when a size was chosen; with a single size there is no
            // size screen to go back to.
            if (params.existsAndNotEmpty("shwloc_size")) {
                String showLastButtonName = "lastButton";
                vo.addShowButtonComponent(new String[] { showLastButtonName });
            }
            // The new tower, job info and cancel binding buttons are listed on every LPN scan
            // screen.
            vo.addShowButtonComponent(new String[] { "new_tower", "tower_excute_info", "cancel_storelocbind" });
            if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
                String showSelectOrgCodeButtonName = "select_org_code";
                vo.addShowButtonComponent(new String[] { showSelectOrgCodeButtonName });
            }
            break;
        case "tower_excute_info":
            // The table screen lists back and refresh; refresh re-enters the tower_excute_info
            // case.
            vo.addShowButtonComponent(new String[] { "lastButton", "refreshButton" });
            if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
                String showSelectOrgCodeButtonName = "select_org_code";
                vo.addShowButtonComponent(new String[] { showSelectOrgCodeButtonName });
            }
            break;
        case "new_tower":
            // The new tower screen shows at most the select-org button.
            if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
                String showSelectOrgCodeButtonName = "select_org_code";
                vo.addShowButtonComponent(new String[] { showSelectOrgCodeButtonName });
            }
            break;
        default:
            break;
        }
    }
}
