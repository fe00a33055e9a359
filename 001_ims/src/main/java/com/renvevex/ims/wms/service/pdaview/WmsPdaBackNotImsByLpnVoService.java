/*
 * Drives a handheld (PDA) step-by-step flow for returning material by box: pick an order, scan a
 * box code, optionally choose one material row of a packing box, enter the return quantity,
 * optionally scan serial numbers and a storage-location code, then save. saveByLpn is the single
 * entry point: it reads the submitted step from params, runs the matching check or save on
 * WmsBackMtrlNotImsByLpnService, and calls one of the private builders to render the next screen
 * into result. The same params row carries state between steps, so flags set on one screen
 * (is_bind_storeloc, reprint_enabled, sn_list, new_pack_lpn) decide routing on later ones. Buttons
 * are declared once on the first screen by setButtonComponent; later screens only choose which of
 * them to show. After a save the flow loops back to the box-scan screen with a summary of the last
 * operation and an optional reprint.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlNotImsByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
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
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description: 按箱退料-PDA服务
 */
public class WmsPdaBackNotImsByLpnVoService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Read only to decide whether the reprint checkbox is offered on the box-scan screen.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Performs every validation and the final save for this flow; the methods here only route
     * between steps and build screens.
     */
    @Autowired
    private WmsBackMtrlNotImsByLpnService wmsBackMtrlNotImsByLpnService;

    /**
     * 保存
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // Set on every request, before any service call, so each check and save in the switch
        // below sees the same flag regardless of step.
        params.setString("is_check_user_mtrl_power_by_back", "y");
        String currentStep = PdaUtils.getCurrentStep(params);
        // Serial-number steps are numbered (scan_sn1, scan_sn2, ...), so they cannot be matched by
        // a case label and are caught by this prefix test in the default branch.
        boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
        try {
            // Unrecognised steps that do not start with scan_sn fall through the default branch
            // without touching result, so the caller gets result back as passed in.
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_mo":
                    // The mg_types list holding 1 is placed in params only on this step, just
                    // before the order selection is validated.
                    List<Integer> mgTypes = new ArrayList<>();
                    mgTypes.add(1);
                    params.setObject("mg_types", mgTypes);
                    wmsBackMtrlNotImsByLpnService.checkSelectMo(params);
                    getPdaHtmlVoByStepScanLpn(params, result);//步骤1,扫描LPN
                    break;
                case "scan_new_pack_lpn":
                    // An empty submit on the new-pack screen cancels it: the source box code is
                    // dropped and the user goes back to scanning box codes without a new pack box.
                    if (params.notExistsOrIsEmpty("new_pack_lpn")) {
                        if (params.existsAndNotEmpty("ext_lpn")) {
                            params.remove("ext_lpn");//新包箱码为空时清空源箱码
                        }
                        getPdaHtmlVoByStepScanLpn(params, result);
                    } else {
                        wmsBackMtrlNotImsByLpnService.checkScanNewPackLpn(params);
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;
                case "scan_lpn":
                    // The order selection is validated again on every box scan, including when the
                    // user only pressed the new-pack button, so a bad order stops the flow here.
                    wmsBackMtrlNotImsByLpnService.checkSelectMo(params);

                    String nextStep = PdaUtils.getNextStep(params);
                    // The scan_new_pack_lpn button submits with that name as its next step, which
                    // is how a button press is told apart from a scanned box code.
                    if ("scan_new_pack_lpn".equals(nextStep)) {
                        getPdaHtmlVoByStepScanNewPackLpn(params, result);
                    } else {
                        wmsBackMtrlNotImsByLpnService.checkScanLpnQrCode(params);

                        // A box of lpn_type 2 can hold several materials, so the user first picks
                        // one row from a table; any other type goes straight to quantity entry.
                        if (params.existsAndNotEmpty("lpn_type") && 2 == params.getInt("lpn_type")) {
                            getPdaHtmlVoByShowPackMtrlDtTable(params, result);
                        } else {
                            getPdaHtmlVoByStepInputBackQty(params, result);
                        }
                    }
                    break;
                case "select_back_mtrl_row":
                    // The box code is re-validated with the chosen material row in params before
                    // the quantity screen is built.
                    wmsBackMtrlNotImsByLpnService.checkScanLpnQrCode(params);
                    getPdaHtmlVoByStepInputBackQty(params, result);
                    break;
                case "input_back_qty":
                    wmsBackMtrlNotImsByLpnService.checkInputBackQty(params);
                    // A zero quantity saves at once and skips the serial-number and
                    // storage-location screens, even when have_sn or is_bind_storeloc is y.
                    if (NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("back_qty"))) {
                        wmsBackMtrlNotImsByLpnService.saveBack(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    } else {
                        // Serial-number scanning takes priority over the location scan; the
                        // location screen is reached after serials only through
                        // skipToStepScanSnNext or the collect-ok button.
                        if (params.existsAndNotEmpty("have_sn") && "y".equals(params.getString("have_sn"))) {
                            getPdaHtmlVoByStepScanSn(params, result);
                        } else {
                            if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
                                getPdaHtmlVoByStepScanStorelocCode(params, result);
                            } else {
                                wmsBackMtrlNotImsByLpnService.saveBack(params);
                                getPdaHtmlVoByStepEnd(params, result);
                            }
                        }
                    }
                    break;
                case "scan_storeloc_code":
                    wmsBackMtrlNotImsByLpnService.checkStorelocCode(params);
                    wmsBackMtrlNotImsByLpnService.saveBack(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    // For a serial step, pressing button_sn_collect_ok finishes collection early
                    // whatever the count; any other submit is a scanned serial that is checked and
                    // then counted against back_qty.
                    if (isCurStepScanSn) {
                        nextStep = PdaUtils.getNextStep(params);
                        if ("button_sn_collect_ok".equals(nextStep)) {
                            if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
                                getPdaHtmlVoByStepScanStorelocCode(params, result);
                            } else {
                                wmsBackMtrlNotImsByLpnService.saveBack(params);
                                getPdaHtmlVoByStepEnd(params, result);
                            }
                        } else {
                            wmsBackMtrlNotImsByLpnService.checkScanSn(params);
                            skipToStepScanSnNext(params, result);
                        }
                    }
                    break;
            }
        } catch (ClientConfirmException e) {
            // A confirmation raised by any check or save is turned into a confirm dialog response
            // instead of the normal screen; result is not returned in that case.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }

        return result;
    }

    /**
     * Lets the start screen find the order from a scanned box code by copying the scanned text
     * into the lpn_qrcode key the service reads.
     */
    public DataRow scanLpnQrcodeFindMo(DataRow params) {
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
        return wmsBackMtrlNotImsByLpnService.scanLpnQrcodeFindMo(params);
    }

    /**
     * Returns the material rows of a packing box under pack_mtrl_dt_table, the same name given to
     * the table component on the row-selection screen.
     */
    public DataRow showPackMtrlDtTable(DataRow params) {
        DataRow result = new DataRowImpl();
        DataTable dataTable = wmsBackMtrlNotImsByLpnService.getPackLpnMtrlDtTable(params);
        result.setObject("pack_mtrl_dt_table", dataTable);

        return result;
    }

    /**
     * Builds the first screen: organisation, order and optional target store selectors plus a scan
     * field for finding the order by box code.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mo_code")).setName("mo_code")
                        .setSelectorCode("wms_back_not_ims_mo"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.to_store_code")).setName("to_store_code")
                        .setSelectorCode("bs_store").setRequire("n"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat(messageHelper.get("wms.msg.1145")))
                        .setName("scan_lpn_find_mo_code").setRequire("n")
                        .setFocus("y").setTriggerOverride("enter"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // The step is named select_mo so that the next submit lands in the select_mo case of
        // saveByLpn and on the button set declared for that step.
        String currentStep = "select_mo";
        String nextStep = "scan_lpn";
        String lastStep = currentStep;
        vo.addStep(currentStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        // Must run for this screen because setButtonComponent declares the full button set only
        // when the current step is select_mo.
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the optional screen for scanning a new pack-box code, shown above the order details
     * already chosen.
     */
    private void getPdaHtmlVoByStepScanNewPackLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.new_pack_lpn")))
                        .setName("new_pack_lpn").setRequire("n")
                        .setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");

        scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"), "mo_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"), "prod_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"), "prod_name");
        if (params.existsAndNotEmpty("pl_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("pl_code"), params.getString("pl_code"), "pl_code");
        }
        if (params.existsAndNotEmpty("to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("to_store_code"), params.getString("to_store_code"), "to_store_code");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_new_pack_lpn";
        String nextStep = "scan_lpn";
        String lastStep = "select_mo";
        // Next step is scan_lpn, but the submit comes back with current step scan_new_pack_lpn, so
        // it is handled by that case in saveByLpn.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the box-scan screen, the hub of the flow reached after order selection, after the
     * new-pack screen and after every save.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y")
                        .setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // 绑定仓位勾选框
        CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
        bindBox.setBaseData("checkbox", "", "is_bind_storeloc");
        if (params.exists("is_bind_storeloc")) {
            // The previous choice from params is kept, so the checkbox keeps its state from one
            // box to the next; without it the default is n.
            bindBox.addParams("y", messageHelper.get("wms.msg.0554"), DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "n"));
        } else {
            bindBox.addParams("y", messageHelper.get("wms.msg.0554"), "n");
        }
        // Once a new pack box has been scanned, the location choice is locked for the rest of that
        // pack.
        if (params.existsAndNotEmpty("new_pack_lpn")) {
            bindBox.setReadonly("y");
        } else {
            bindBox.setReadonly("n");
        }
        // When the box already has an ext_store_code the checkbox is not shown and the flag is
        // removed, so later steps never route to the location scan for it.
        if (params.notExistsOrIsEmpty("ext_store_code")) {
            formComponent.addComponent(bindBox);
        } else {
            params.remove("is_bind_storeloc");
        }
        // May also remove reprint_enabled from params when the print strategy rules out
        // reprinting.
        addReprintSeqLpnCheckBoxComponent(formComponent, params);
        InfoComponent infoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");
        infoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"), "mo_code");
        infoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"), "prod_code");
        infoComponent.addInfo(messageHelper.getColumn("prod_name"), params.getString("prod_name"), "prod_name");
        if (params.existsAndNotEmpty("pl_code")) {
            infoComponent.addInfo(messageHelper.getColumn("pl_code"), params.getString("pl_code"), "pl_code");
        }
        if (params.existsAndNotEmpty("to_store_code")) {
            infoComponent.addInfo(messageHelper.getColumn("to_store_code"), params.getString("to_store_code"), "to_store_code");
        }
        // Uses exists rather than existsAndNotEmpty, so an empty new_pack_lpn key still produces
        // an info line.
        if (params.exists("new_pack_lpn")) {
            infoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"), params.getString("new_pack_lpn"), "new_pack_lpn");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String nextStep = "input_back_qty";
        String lastStep = "select_mo";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the quantity screen for one box or one chosen material row, showing box, source store
     * and material details.
     */
    private void getPdaHtmlVoByStepInputBackQty(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setBaseDataOverride("number", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.back_qty")), "back_qty")
                        .setRequire("y").setDefaultValue(params.getNumeric("lpn_init_qty"))
                        .setFocus("y").setKeyBoard("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent infoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.getColumn("lpn_init_qty"), params.getString("lpn_init_qty"), "lpn_init_qty");
        if (params.existsAndNotEmpty("out_store_code")) {
            infoComponent.addInfo(messageHelper.getColumn("out_store_code"), params.getString("out_store_code"), "out_store_code");
        }
        infoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "input_back_qty";
        String nextStep = "scan_sn";
        // The next step here is only a default; saveByLpn decides from back_qty, have_sn and
        // is_bind_storeloc which screen actually follows.
        vo.addStep(lastStep, currentStep, nextStep, "select_mo");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds one serial-number scan screen, listing serials already collected in sn_list above the
     * scan field.
     */
    private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1371")))
                        .setName("sn_qrcode").setRequire("n")
                        .setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        if (params.existsAndNotEmpty("back_qty")) {
            scanInfoComponent.addInfo(messageHelper.get("column.bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        int index = 1;
        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            InfoComponent snInfoComponent = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mes.msg.0718"), "recInfo")
                    .setTag("infos").setName("recInfo");
            snList.forEach(sn -> snInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(snInfoComponent);
            // The step number is one past the collected count: with two serials in sn_list the
            // step becomes scan_sn3, and with none it is scan_sn1.
            index = snList.size() + 1;
        }

        // Any name starting with scan_sn sends the next submit into the default branch of
        // saveByLpn and shows the collect-ok button.
        String currentStep = "scan_sn" + index;
        String nextStep = "scan_storeloc_code";
        String lastStep = "input_back_qty";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Decides after each accepted serial whether to ask for another one or move on, comparing the
     * count in sn_list with back_qty.
     */
    private void skipToStepScanSnNext(DataRow params, DataRow result) {
        if (params.exists("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            // With back_qty 3 and two serials collected, 2 is less than 3, so another serial
            // screen (scan_sn3) is shown; with three collected the flow moves on.
            if (NumberUtils.less(BigDecimal.valueOf(snList.size()), params.getNumeric("back_qty"))) {
                getPdaHtmlVoByStepScanSn(params, result);
                return;
            }
        }
        // When sn_list is missing entirely, the count check is skipped and the flow goes straight
        // to the location scan or the save.
        if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
            getPdaHtmlVoByStepScanStorelocCode(params, result);
        } else {
            wmsBackMtrlNotImsByLpnService.saveBack(params);
            getPdaHtmlVoByStepEnd(params, result);
        }
    }

    /**
     * Builds the storage-location scan screen, shown after quantity or serial entry when
     * is_bind_storeloc is y; the submit is validated and saved in the scan_storeloc_code case.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code").setRequire("y")
                        .setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        if (params.existsAndNotEmpty("back_qty")) {
            scanInfoComponent.appendScanInfo(
                    messageHelper.getColumn("back_qty"),
                    params.getString("back_qty"),
                    "back_qty"
            );
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // The serials collected for this box are repeated here so the user can see them before the
        // location is scanned and the return saved.
        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            InfoComponent scanSnInfoComponent = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mes.msg.0718"), "recInfo")
                    .setTag("infos").setName("recInfo");
            snList.forEach(sn -> scanSnInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(scanSnInfoComponent);
        }

        String currentStep = "scan_storeloc_code";
        String nextStep = "scan_lpn";
        String lastStep = "scan_sn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen shown after a save: the step is reset to scan_lpn so the next box can be
     * scanned, with a summary of the last operation and a timed success tip.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String nextStep = "input_back_qty";
        String lastStep = "select_mo";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, lastStep);
        setHistoryInfoComponent(params, vo);
        // The success tip skips back to scan_lpn on its own after its close time, so the user
        // lands on the box-scan screen without pressing a button.
        DialogComponent dialogComponent = new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn")
                .setCloseTime(2000);
        // Runs after the tip is built so that print data, when any, is attached to this same
        // dialog.
        setReprintData(dialogComponent, params);
        vo.setDialogComponent(dialogComponent);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Collects everything about the operation just saved, from order and pack box to box,
     * quantity, location, material and serials, into one history block.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code");
        scanInfoComponent.addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"), "prod_code");
        scanInfoComponent.addInfo(messageHelper.get("column.prod_name"), params.getString("prod_name"), "prod_name");

        if (params.existsAndNotEmpty("to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code");
        }
        if (params.existsAndNotEmpty("new_pack_lpn")) {
            scanInfoComponent.addInfo(messageHelper.get("column.new_pack_lpn"), params.getString("new_pack_lpn"), "new_pack_lpn");
        }

        scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn");
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn_init_qty"), params.getString("lpn_init_qty"), "lpn_init_qty");
        if (params.existsAndNotEmpty("out_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("out_store_code"), params.getString("out_store_code"), "out_store_code");
        }
        // back_qty is passed as a number here, while the other fields are passed as strings.
        scanInfoComponent.addInfo(messageHelper.getColumn("back_qty"), params.getNumeric("back_qty"), "back_qty");
        if (params.existsAndNotEmpty("storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            // The blank-valued line acts as a heading for the serial entries that follow it.
            scanInfoComponent.addInfo(messageHelper.get("mes.msg.0718"), "");
            snList.forEach(sn -> scanInfoComponent.addInfo("SN", sn));
        }

        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * Builds the row-selection screen for a multi-material packing box, a table whose rows are
     * loaded from the given URL.
     */
    private void getPdaHtmlVoByShowPackMtrlDtTable(DataRow params, DataRow result) {
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), "pack_mtrl_dt_table");

        tableComponent.addColModel("org_code", "y", null, null);
        tableComponent.addColModel("lpn_id", "y", null, null);
        tableComponent.addColModel("lpn_mp_stat", "y", null, null);
        tableComponent.addColModel("mn_inc", "n", null, null);
        tableComponent.addColModel("lpn_init_qty", "n", null, null);
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("mtrl_name", "n", null, null);
        tableComponent.addColModel("mtrl_desc", "n", null, null);
        tableComponent.setUrl("/wms/wmsBackManage/pdaBackNotIms/queryPackLpnMtrlDt");
        // With this flag set to y, an empty table does not let the user move to the next step, so
        // quantity entry needs a chosen row.
        tableComponent.setNullTableNotToNext("y");

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "select_back_mtrl_row";
        String nextStep = "input_back_qty";
        // scan_lpn is passed as both the first and last argument, so going back from this screen
        // returns to box scanning.
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.addTableComponent(tableComponent);
        // Shows the back and next buttons directly instead of calling setButtonComponent, matching
        // what that method shows for this step.
        vo.addShowButtonComponent("lastButton", "nextButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Declares the full button set only on the select_mo step and only chooses visible buttons by
     * name on later steps, since later steps add no buttons of their own.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_mo":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectmo")).setName("select_mo").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_mo")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.0138")).setName("scan_new_pack_lpn").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("submitNextStep")
                        .setSkipToStep("scan_new_pack_lpn")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.2018")).setName("button_sn_collect_ok").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("submitNextStep")
                        .setSkipToStep("button_sn_collect_ok")
                );
                break;
            case "scan_lpn":
                // On the box-scan screen only order reselection and the new-pack button are shown,
                // so there is no back button on this screen.
                vo.addShowButtonComponent("select_mo", "scan_new_pack_lpn");
                break;
            case "select_back_mtrl_row":
                vo.addShowButtonComponent("lastButton", "nextButton");
                break;
            default:
                // Every numbered serial step also shows the collect-ok button; all other steps
                // show only order reselection and back.
                boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
                if (isCurStepScanSn) {
                    vo.addShowButtonComponent("select_mo", "lastButton", "button_sn_collect_ok");
                } else {
                    vo.addShowButtonComponent("select_mo", "lastButton");
                }
                break;
        }
    }

    /**
     * 增加是否补印序列箱签多选框
     *
     * @param formComponent FormComponent
     * @param params
     */
    private void addReprintSeqLpnCheckBoxComponent(FormComponent formComponent, DataRow params) {
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // With strategy 1 the flag is dropped from params, so setReprintData returns early after
        // the save and nothing is reprinted.
        if (1 == bsp007) {
            params.remove("reprint_enabled");
            return;
        }
        // 勾选框默认值取当前用户在本菜单保存的本地参数
        DataRow queryPrintParams = DataRowImpl.create();
        queryPrintParams.setString("user_code", requestHelper.getUser().getUserCode());
        queryPrintParams.setString("local_prm_code", requestHelper.getMenuCode());
        // Looks up the saved local parameter by user and menu code; the saved value is a JSON
        // string read only when the row is marked valid.
        DataRow localPrm = checkHelper.checkData("bs_local_prm", queryPrintParams, 0L);
        String enabledFlg = "n";
        if (null != localPrm && localPrm.existsAndNotEmpty("local_prm_value") && "y".equals(localPrm.getString("is_valid"))) {
            try {
                DataRowImpl localValRow = CoreUtils.jsonToObject(localPrm.getString("local_prm_value"), DataRowImpl.class);
                // The saved JSON is read into a row and only its reprint_enabled key is used,
                // falling back to n when it is absent.
                enabledFlg = DataRowUtils.getStringOrDef(localValRow, "reprint_enabled", "n");
            } catch (Exception e) {//如果转化失败,则直接为n
                enabledFlg = "n";
            }
        }

        CheckBoxComponent reprintBox = new CheckBoxComponentHandler().build()
                .setBaseData("checkbox", "", "reprint_enabled");
        // Checked state is y only when the saved value says so; otherwise the box starts
        // unchecked.
        reprintBox.addParams("y", messageHelper.get("wms.msg.2373"), enabledFlg, messageHelper.get("wms.msg.2374"));
        formComponent.addComponent(reprintBox);
    }


    /**
     * 设置是否补印序列箱签
     *
     * @param dialogComponent
     * @param params
     */
    private void setReprintData(DialogComponent dialogComponent, DataRow params) {
        if (!BsUtils.checkColumnEquals(params, "reprint_enabled", "y")) {
            return;
        }
        if (1 != params.getInt("lpn_type")) {//只有序列箱可以补印
            return;
        }
        if (NumberUtils.lessEqual(params.getNumeric("back_qty"), BigDecimal.ZERO)) {//本次退料数量不大于0则不补印
            return;
        }
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", params, 0L);
        // If no box row is found the quantity comparison is skipped and reprint still goes ahead;
        // e.g. with an initial quantity of 10, returning 4 reprints while returning 10 does not.
        if (bsMnLpnRow != null && NumberUtils.equal(params.getNumeric("back_qty"), bsMnLpnRow.getNumeric("lpn_init_qty"))) {//退料数量等于箱初始数量时不补印
            return;
        }

        dialogComponent.setPrintData(wmsBackMtrlNotImsByLpnService.getPrintData(params));
        // An existing after-dialog action is left in place; only when none is set does the dialog
        // print and keep the print data as its temp data.
        if (dialogComponent.getAfterDialogFn() == null){
            dialogComponent.setAfterDialogFn("pda_print");
            dialogComponent.setTempData(dialogComponent.getPrintData());
        }
    }
}
