/*
 * Runs a step-by-step handheld (PDA) screen flow that confirms defective material returning to
 * stock, one LPN at a time. Each request carries its current step, and saveByLpn switches on it.
 * Each branch first calls the matching check on WmsBadBackMtrlConfirmByLpnService, then builds the
 * view object for the next step into the result row. The params DataRow holds all state between
 * steps, and branches read flags such as have_sn, is_bind_storeloc and show_mtrl_dt_table from it
 * after that step's check has run. The usual order is start, select_bill, show_mtrl_dt, scan_lpn
 * (optionally through scan_new_pack_lpn or select_back_mtrl_row), input_back_qty, numbered scan_sn
 * steps and scan_storeloc_code, with the save made just before the end view.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.badbackmanage.WmsBadBackMtrlConfirmByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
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
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Description: PDA不良品回仓LPN确认（按LPN）
 */
public class WmsPdaBadBackConfirmByLpnVoService extends BaseService {
    /**
     * Used only when building the scan_lpn form, to read the split-print strategy that decides
     * whether the reprint checkbox is offered.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Turns the numeric lpn_mp_stat and in_qc_stat codes into display names for the input_back_qty
     * info panel.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Holds every per-step check, the table queries, the save and the print data; this class only
     * routes between steps and builds views.
     */
    @Autowired
    private WmsBadBackMtrlConfirmByLpnService wmsBadBackMtrlConfirmByLpnService;

    /**
     * 保存PDA不良品回仓LPN确认（按LPN）
     *
     * @param params datarow{org_code,wms_aux_code}
     * @param result 执行结果
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // SN steps built by getPdaHtmlVoByStepScanSn are named scan_sn1, scan_sn2 and so on, so
        // they never match the literal "scan_sn" case and are caught by the prefix test in the
        // default branch.
        String currentStep = PdaUtils.getCurrentStep(params);
        boolean isCurStepScanSn = currentStep.startsWith("scan_sn");

        // Only ClientConfirmException is caught and turned into a confirm response;
        // BusinessException and any other exception propagate to the caller.
        try {
            switch (currentStep) {
                case "start":
                    // 开始步骤
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    // 单据选择步骤
                    List<Integer> mgTypes = new ArrayList<>();
                    mgTypes.add(1);
                    params.setObject("mg_types", mgTypes);
                    wmsBadBackMtrlConfirmByLpnService.checkSelectBill(params);
                    // 展示组成用物料明细表格
                    getPdaHtmlVoByShowAuxMtrlDtTable(params, result);
                    break;
                case "show_mtrl_dt":
                    // 回仓物料明细步骤
                    DataTable dataTable = params.getObject("aux_mtrl_dt_table", DataTable.class);
                    DataRow selectRow = dataTable.get(0);
                    params.addAll(selectRow);
                    wmsBadBackMtrlConfirmByLpnService.checkSelectMtrl(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                case "scan_new_pack_lpn":
                    // 回仓新包装LPN扫描
                    if (params.notExistsOrIsEmpty("new_pack_lpn")) {
                        if (params.existsAndNotEmpty("ext_lpn")) {
                            params.remove("ext_lpn");
                        }

                        getPdaHtmlVoByStepScanLpn(params, result);
                    } else {
                        wmsBadBackMtrlConfirmByLpnService.checkScanNewPackLpn(params);
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;
                case "scan_lpn":
                    // 回仓LPN扫描步骤
                    if ("scan_new_pack_lpn".equals(PdaUtils.getNextStep(params))) {
                        getPdaHtmlVoByStepScanNewPackLpn(params, result);
                    } else {
                        wmsBadBackMtrlConfirmByLpnService.checkBackByLpn(params);
                        // After checkBackByLpn, show_mtrl_dt_table equal to "y" routes through the
                        // pack-table selection step; any other value goes straight to quantity
                        // input.
                        if (params.existsAndNotEmpty("show_mtrl_dt_table") && "y".equals(params.getString("show_mtrl_dt_table"))) {
                            getPdaHtmlVoByShowPackMtrlDtTable(params, result);
                        } else {
                            getPdaHtmlVoByStepInputBackQty(params, result);
                        }
                    }
                    break;
                case "select_back_mtrl_row":
                    // 回仓物料选择步骤
                    wmsBadBackMtrlConfirmByLpnService.checkSelectBackMtrlRow(params);
                    getPdaHtmlVoByStepInputBackQty(params, result);
                    break;
                case "input_back_qty":
                    // 回仓数量步骤
                    wmsBadBackMtrlConfirmByLpnService.checkInputBackQty(params);
                    if (params.existsAndNotEmpty("have_sn") && "y".equals(params.getString("have_sn"))) {
                        getPdaHtmlVoByStepScanSn(params, result);
                    } else {
                        if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
                            getPdaHtmlVoByStepScanStorelocCode(params, result);
                        } else {
                            saveBadBackConfirm(params);
                            getPdaHtmlVoByStepEnd(params, result);
                        }
                    }
                    break;
                case "scan_sn":
                    // 回仓SN扫描步骤
                    wmsBadBackMtrlConfirmByLpnService.checkScanSn(params);
                    if (params.existsAndNotEmpty("sn_list")){
                        List<String> snList = (List<String>) params.getObject("sn_list", List.class);
                        if (NumberUtils.less(BigDecimal.valueOf(snList.size()), params.getNumeric("back_qty"))) {
                            getPdaHtmlVoByStepScanSn(params, result);
                            // sn采集没结束时，不允许执行后续代码
                            break;
                        }
                    }
                    if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
                        getPdaHtmlVoByStepScanStorelocCode(params, result);
                    } else {
                        saveBadBackConfirm(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                case "scan_storeloc_code":
                    // 库位扫描
                    wmsBadBackMtrlConfirmByLpnService.checkStorelocCode(params);
                    saveBadBackConfirm(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    // Numbered SN steps land here. The collect-ok button lets the user finish
                    // before back_qty SNs are scanned, but at least one SN is required. Any other
                    // submission checks the scanned SN and lets skipToStepScanSnNext decide
                    // whether to keep collecting.
                    if (isCurStepScanSn) {
                        if ("button_sn_collect_ok".equals(PdaUtils.getNextStep(params))) {
                            if (params.notExistsOrIsEmpty("sn_list")) {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2019"));
                            }
                            if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
                                getPdaHtmlVoByStepScanStorelocCode(params, result);
                            } else {
                                saveBadBackConfirm(params);
                                getPdaHtmlVoByStepEnd(params, result);
                            }
                        } else {
                            wmsBadBackMtrlConfirmByLpnService.checkScanSn(params);
                            skipToStepScanSnNext(params, result);
                        }
                    }
                    break;
            }
        } catch (ClientConfirmException e) {
            // Replaces the normal step view with a confirmation built from the exception; the
            // already partly filled result row is passed along.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * checkBeforeSave always runs first, so a failing check throws before anything is saved. Every
     * caller then builds the end view, whose queries run after the save.
     */
    private void saveBadBackConfirm(DataRow params) {
        wmsBadBackMtrlConfirmByLpnService.checkBeforeSave(params);
        wmsBadBackMtrlConfirmByLpnService.saveBadBackConfirm(params);
    }

    /**
     * 展示组成用物料明细表格
     *
     * @param params 参数集合
     * @return 组成用物料明细
     */
    public DataRow showAuxMtrlDtTable(DataRow params) {
        // The result key aux_mtrl_dt_table matches the name of the table built in
        // getPdaHtmlVoByShowAuxMtrlDtTable and the key that the show_mtrl_dt branch reads back.
        DataRow result = new DataRowImpl();
        //组成用物料明细
        DataTable dsAuxMtrlDt = wmsBadBackMtrlConfirmByLpnService.showAuxMtrlDtTable(params);
        result.setObject("aux_mtrl_dt_table", dsAuxMtrlDt);
        return result;
    }

    public DataRow scanLpnFindAux(DataRow params) {
        // Copies the start form's scan field into lpn_qrcode on the caller's params before
        // delegating, so the service reads the value under that key.
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_wms_aux_code"));
        return wmsBadBackMtrlConfirmByLpnService.scanLpnFindAux(params);
    }

    /**
     * 展示组成用LPN的包装明细
     *
     * @param params 参数
     * @return 包装明细
     */
    public DataRow showPackMtrlDtTable(DataRow params) {
        // The result key pack_mtrl_dt_table matches the name of the table built in
        // getPdaHtmlVoByShowPackMtrlDtTable.
        DataRow result = new DataRowImpl();
        DataTable dataTable = wmsBadBackMtrlConfirmByLpnService.getPackMtrlDataTable(params);
        result.setObject("pack_mtrl_dt_table", dataTable);
        return result;
    }

    /**
     * 进入初始步骤的vo
     *
     * @param params rq对象
     * @param result 待返回到前台的rs对象
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        // The start form is not a scan form. Organization defaults to the user's default org, and
        // the defective-store field is optional and is stored under bad_to_store_code though
        // labelled with the bad_store_code column. The scan field submits on enter.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("scanForm").setScanForm("n")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("wms_aux_code")).setName("wms_aux_code").setSelectorCode("wms_bad_back_confirm_wms_aux"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("bad_store_code")).setName("bad_to_store_code")
                        .setSelectorCode("bs_store").setRequire("n"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat(messageHelper.get("wms.msg.0768"))).setName("scan_lpn_find_wms_aux_code")
                        .setRequire("n")
                        .setFocus("y")
                        .setTriggerOverride("enter"));
        // 返回前台的vo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // The start view already names its step select_bill with next step show_mtrl_dt, so the
        // first submission lands in the select_bill branch.
        String currentStep = "select_bill";
        vo.addStep(currentStep, currentStep, "show_mtrl_dt", currentStep);
        vo.setFormComponent(formComponent);
        // Because the step is select_bill, this call creates every button the flow uses; later
        // steps only choose which of them to show.
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取scan_new_pack_lpn步骤的vo
     *
     * @param params datarow
     * @param result 待返回到前台的rs对象
     */
    private void getPdaHtmlVoByStepScanNewPackLpn(DataRow params, DataRow result) {

        // new_pack_lpn is not required, so a blank submit is allowed; the scan_new_pack_lpn branch
        // treats blank as "skip" and returns to scan_lpn.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("new_pack_lpn")))
                        .setName("new_pack_lpn")
                        .setRequire("n")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // Starts a static info panel with organization, bill code and, when present, the defective
        // target store.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");
        if (params.existsAndNotEmpty("bad_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bad_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
        }
        // 返回前台的vo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_new_pack_lpn";
        // The previous step is whatever step the request came from, and the next step is scan_lpn,
        // matching both outcomes of the scan_new_pack_lpn branch.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "scan_lpn");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    /**
     * 获取scan_lpn步骤的vo
     *
     * @param params datarow
     * @param result 待返回到前台的rs对象
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {

        // The LPN or pack-LPN code is required here, unlike the new-pack field.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // The bind-location checkbox only appears when no ext_store_code is present. Otherwise
        // is_bind_storeloc is removed from params so later branches skip the location scan and
        // save directly.
        CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
        bindBox.setBaseData("checkbox", "", "is_bind_storeloc");
        bindBox.addParams("y", messageHelper.get("wms.msg.0554"), "y");
        if (params.notExistsOrIsEmpty("ext_store_code")) {
            formComponent.addComponent(bindBox);
        } else {
            //如果上一步选择了外部库区，那么这里就不展示绑定库位了
            params.remove("is_bind_storeloc");
        }

        //增加分批打印选择框
        this.addReprintSeqLpnCheckBoxComponent(formComponent, params);

        // Lists organization, optional new pack LPN, bill, optional store and the current
        // material; the material fields come from the selected table row or from the next material
        // chosen by the end view.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");
        if (params.existsAndNotEmpty("new_pack_lpn")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"), params.getString("new_pack_lpn"), "new_pack_lpn");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");
        if (params.existsAndNotEmpty("bad_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bad_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

        // 返回前台的vo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // Next step is input_back_qty, though the scan_lpn branch may instead go to
        // select_back_mtrl_row or scan_new_pack_lpn.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "input_back_qty", "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取input_back_qty步骤的vo
     *
     * @param params datarow
     * @param result 待返回到前台的rs对象
     */
    private void getPdaHtmlVoByStepInputBackQty(DataRow params, DataRow result) {

        // The default quantity is online_chk_qty when present, otherwise zero.
        // stripTrailingZeros().toPlainString() shows 5.000 as "5" and 10.00 as "10" rather than
        // "1E+1".
        BigDecimal backQty = BigDecimal.ZERO;
        if (params.existsAndNotEmpty("online_chk_qty")) {
            backQty = params.getNumeric("online_chk_qty");
        }
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setBaseDataOverride("number", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("bs_mn_lpn_back_qty")), "back_qty")
                        .setRequire("y")
                        .setDefaultValue(backQty.stripTrailingZeros().toPlainString())
                        .setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // Missing values fall back to empty strings or zero, so every info row below is always
        // present, just blank.
        String lpn = "";
        String lpnMpStat = "";
        String outStoreCode = "";
        String lotno = "";
        String mtrlCode = "";
        String mtrlName = "";
        String mtrlDesc = "";
        BigDecimal remainQty = BigDecimal.ZERO;
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        if (params.existsAndNotEmpty("lpn_mp_stat")) {
            // The stored status is an int code and is shown through its mapped display name.
            lpnMpStat = columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat"));
        }
        if (params.existsAndNotEmpty("remain_qty")) {
            remainQty = params.getNumeric("remain_qty");
        }
        if (params.existsAndNotEmpty("out_store_code")) {
            outStoreCode = params.getString("out_store_code");
        }
        if (params.existsAndNotEmpty("lotno")) {
            lotno = params.getString("lotno");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            mtrlCode = params.getString("mtrl_code");
        }
        if (params.existsAndNotEmpty("mtrl_name")) {
            mtrlName = params.getString("mtrl_name");
        }
        if (params.existsAndNotEmpty("mtrl_desc")) {
            mtrlDesc = params.getString("mtrl_desc");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), lpn, "lpn");
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"), lpnMpStat, "lpn_mp_stat");
        scanInfoComponent.addInfo(messageHelper.getColumn("remain_qty"), remainQty.stripTrailingZeros().toPlainString(), "remain_qty");
        // Incoming QC status is shown only when present and non-zero.
        if (params.existsAndNotEmpty("in_qc_stat") && 0 != params.getInt("in_qc_stat")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("in_qc_stat"), columnMapHelper.getColumnValueName("in_qc_stat", params.getInt("in_qc_stat")), "in_qc_stat");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("out_store_code"), outStoreCode, "out_store_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), lotno, "lotno");
        // SKU is shown only when it exists and is_use_sku is "y".
        if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");
        // 返回前台的vo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // The previous step is fixed to scan_lpn even when this view is reached from
        // select_back_mtrl_row.
        String lastStep = "scan_lpn";
        String currentStep = "input_back_qty";
        vo.addStep(lastStep, currentStep, "scan_sn", "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取扫描sn步骤的vo
     *
     * @param params datarow
     * @param result 待返回到前台的rs对象
     */
    private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result) {

        // Each SN is submitted in sn_qrcode; the list so far is read back from params as sn_list.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1371")))
                        .setName("sn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // back_qty is shown as the raw string here, while the location and history views show it
        // with trailing zeros stripped.
        if (params.existsAndNotEmpty("back_qty")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // The step number is the count of collected SNs plus one, so each scan gets its own step
        // name. For example, 0 SNs gives scan_sn1 and 2 SNs gives scan_sn3, and all of them route
        // to the default branch, which shows the collect-ok button.
        int index = 1;
        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0718"), "recInfo").setTag("infos").setName("recInfo");
            snList.forEach(sn -> scanRecInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(scanRecInfoComponent);
            index = snList.size() + 1;
        }
        // 返回前台的vo对象
        String currentStep = "scan_sn" + index;
        // The next step is scan_storeloc_code, but the server decides the real route again on each
        // submission.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_storeloc_code", "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Uses the same count rule as the literal scan_sn branch. Here sn_list only needs to exist,
     * not be non-empty, and when it is absent the flow moves straight to the location scan or
     * save.
     */
    private void skipToStepScanSnNext(DataRow params, DataRow result) {
        if (params.exists("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            if (NumberUtils.less(BigDecimal.valueOf(snList.size()), params.getNumeric("back_qty"))) {
                getPdaHtmlVoByStepScanSn(params, result);
                // sn采集没结束时，不允许执行后续代码
                return;
            }
        }
        if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
            getPdaHtmlVoByStepScanStorelocCode(params, result);
        } else {
            saveBadBackConfirm(params);
            getPdaHtmlVoByStepEnd(params, result);
        }
    }

    /**
     * 获取扫描库位的vo
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        // The storage location is required and is checked by checkStorelocCode in the
        // scan_storeloc_code branch before saving.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code")))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        // The quantity row appears only when this view is reached directly from input_back_qty.
        // After SN scanning, the SN list shown below carries that context instead.
        if ("input_back_qty".equals(PdaUtils.getCurrentStep(params)) && params.existsAndNotEmpty("back_qty")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getNumeric("back_qty").stripTrailingZeros().toPlainString(), "back_qty");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0718"), "recInfo").setTag("infos").setName("recInfo");
            snList.forEach(sn -> scanRecInfoComponent.addInfo("SN", sn));
            vo.addInfoComponent(scanRecInfoComponent);
        }
        String currentStep = "scan_storeloc_code";
        // Next step is scan_lpn, although that branch saves and goes to the end view.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "show_mtrl_dt");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 结束步骤vo
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {

        String wmsAuxCode = params.getString("wms_aux_code");
        // By default the flow returns to scan_lpn to keep returning LPNs within the same bill.
        String currentStep = "scan_lpn";
        List<String> clears = new ArrayList<>();
        String message = messageHelper.get("common.ui.pda.operatesuccess");
        // Reads the unfinished audited quantity of each material line in the bill, limited to
        // materials with mg_type 1.
        String queryAllAuxMtrl = "select wms_aux_mtrl.audit_uncmp_qty from wms_aux_mtrl left join bs_mtrl on wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code and wms_aux_mtrl.org_code = bs_mtrl.org_code where wms_aux_mtrl.org_code = :org_code and wms_aux_mtrl.wms_aux_code = :wms_aux_code and bs_mtrl.mg_type in (1)";
        DataTable dsAuxMtrl = masterDaoHelper.select(queryAllAuxMtrl, params);
        // allMatch on an empty result is true, so a bill with no matching material lines counts as
        // finished for this test.
        boolean uncmpQtyEqZero = dsAuxMtrl.stream().allMatch(dataRow -> NumberUtils.equal(dataRow.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO));
        // Reads each LPN of the bill with its in-stock check flag and material names; the same
        // mg_type filter applies.
        String queryAllAux = "select wms_aux_lpn.in_stock_chk,wms_aux_lpn.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc from wms_aux_lpn left join bs_mtrl on wms_aux_lpn.mtrl_code = bs_mtrl.mtrl_code and wms_aux_lpn.org_code = bs_mtrl.org_code where wms_aux_lpn.org_code = :org_code and wms_aux_lpn.wms_aux_code = :wms_aux_code and bs_mtrl.mg_type in (1)";
        DataTable dsAux = masterDaoHelper.select(queryAllAux, params);
        // Also true when the bill has no matching LPNs. Only the exact string "y" counts as
        // checked.
        boolean inStockChk = dsAux.stream().allMatch(dataRow -> "y".equals(dataRow.getString("in_stock_chk")));
        // When both tests pass, the bill is finished. The dialog sends the user back to
        // select_bill, clears wms_aux_code and appends a message carrying the bill code.
        if (inStockChk && uncmpQtyEqZero) {
            currentStep = "select_bill";
            clears.add("wms_aux_code");
            message = message + messageHelper.getAsFormat("wms.msg.1943", wmsAuxCode);
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "input_back_qty", "select_bill");
        // This must run before the next-material block below, because that block overwrites
        // mtrl_code, mtrl_name and mtrl_desc in params. Running it afterwards would label the
        // history with the wrong material.
        this.setHistoryInfoComponent(params, vo);
        // The bill is still open, so the panel is marked for update and the next unchecked
        // material is preloaded into params for the next scan_lpn view.
        if (!inStockChk || !uncmpQtyEqZero) {
            CacheComponent cacheComponent = new CacheComponent();
            cacheComponent.setUpdateInfos("y");
            vo.setCacheComponent(cacheComponent);
            // Only rows whose flag is exactly "n" are candidates; the first one found becomes the
            // next material, and rows with other or empty flags are never picked.
            List<DataRowImpl> dtBsMtrl = dsAux.stream().filter(dataRow -> "n".equals(dataRow.getString("in_stock_chk"))).collect(Collectors.toList());
            if (!dtBsMtrl.isEmpty()) {
                DataRow drNextMtrl = dtBsMtrl.get(0);
                params.setString("mtrl_code", drNextMtrl.getString("mtrl_code"));
                params.setString("mtrl_name", drNextMtrl.getString("mtrl_name"));
                params.setString("mtrl_desc", drNextMtrl.getString("mtrl_desc"));
                InfoComponent infoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                        .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                        .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
                        .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
                vo.addInfoComponent(infoComponent);
            }

        }
        // 返回前台的vo对象
        DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(message)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setClears(clears)
                .setCloseTime(2000);

        // Print data may be attached to the dialog, depending on the reprint rules in
        // setReprintData.
        this.setReprintData(dialogComponent, params);

        vo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the last-operation panel from the values just saved: bill, store, pack LPN, LPN,
     * quantity, defect item, location, material, SKU and any collected SNs.
     */
    private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        String lpn = "";
        String mtrlCode = "";
        String mtrlName = "";
        String mtrlDesc = "";
        if (params.existsAndNotEmpty("lpn")) {
            lpn = params.getString("lpn");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            mtrlCode = params.getString("mtrl_code");
        }
        if (params.existsAndNotEmpty("mtrl_name")) {
            mtrlName = params.getString("mtrl_name");
        }
        if (params.existsAndNotEmpty("mtrl_desc")) {
            mtrlDesc = params.getString("mtrl_desc");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");
        if (params.existsAndNotEmpty("bad_to_store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
        }
        if (params.existsAndNotEmpty("new_pack_lpn")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"), params.getString("new_pack_lpn"), "new_pack_lpn");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), lpn, "lpn");
        // back_qty is read without an existence check, unlike the other fields here.
        scanInfoComponent.addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getNumeric("back_qty").stripTrailingZeros().toPlainString(), "back_qty");
        if (params.existsAndNotEmpty("ng_item_code")){
            scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code");
            scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
        }
        if (params.existsAndNotEmpty("storeloc_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name");
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");
        if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
            scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
        }
        // Adds a heading row with an empty value, then one row per collected SN in list order.
        if (params.existsAndNotEmpty("sn_list")) {
            List<String> snList = (List<String>) params.getObject("sn_list", List.class);
            scanInfoComponent.addInfo(messageHelper.get("mes.msg.0718"), "");
            snList.forEach(sn -> scanInfoComponent.addInfo("SN", sn));
        }
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * 获取扫描lpn显示包装数据的vo
     */
    private void getPdaHtmlVoByShowPackMtrlDtTable(DataRow params, DataRow result) {
        // Table for choosing which pack line of the scanned LPN to return. Its name matches the
        // key showPackMtrlDtTable returns and the query URL set below.
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), "pack_mtrl_dt_table");
        tableComponent.addColModel("org_code", "y", null, null);
        tableComponent.addColModel("mn_inc", "n", null, null);
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("lpn", "n", null, null);
        tableComponent.addColModel("online_chk_qty", "n", null, null);
        tableComponent.addColModel("online_chk_by", "n", null, null);
        tableComponent.addColModel("online_chk_by_name", "n", null, null);
        tableComponent.addColModel("online_chk_date", "n", null, null);
        tableComponent.addColModel("mtrl_name", "n", null, null);
        tableComponent.addColModel("mtrl_desc", "n", null, null);
        tableComponent.addColModel("lpn_id", "n", null, null);
        tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBackConfirm/queryPackMtrlDtByLpn");
        // Set to "y" so that, judging by the setter's name, an empty table does not advance to the
        // next step.
        tableComponent.setNullTableNotToNext("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "select_back_mtrl_row";
        // Next step is input_back_qty, which the select_back_mtrl_row branch builds after
        // checkSelectBackMtrlRow.
        vo.addStep(lastStep, currentStep, "input_back_qty", lastStep);
        vo.addTableComponent(tableComponent);
        vo.addShowButtonComponent("lastButton", "nextButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取显示组成用物料明细表格的vo
     */
    private void getPdaHtmlVoByShowAuxMtrlDtTable(DataRow params, DataRow result) {
        // Lists the bill's material lines. The show_mtrl_dt branch later reads this table back
        // under aux_mtrl_dt_table and uses its first row.
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.0671"), "aux_mtrl_dt_table");
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("online_chk_qty", "n", null, null);
        tableComponent.addColModel("wms_lpn_cn", "n", null, null);
        tableComponent.addColModel("mtrl_name", "n", null, null);
        tableComponent.addColModel("mtrl_desc", "n", null, null);
        tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBackConfirm/queryAuxMtrlDtByLpn");
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_bill";
        String currentStep = "show_mtrl_dt";
        vo.addStep(lastStep, currentStep, "scan_lpn", lastStep);
        vo.addTableComponent(tableComponent);
        // Shows the bill-selection, refresh and next buttons, all created when the step was
        // select_bill.
        vo.addShowButtonComponent("select_bill", "refreshButton", "nextButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Button definitions are created only when the step is select_bill; every other step just
     * names which of those buttons to show. Renaming a button therefore means changing the
     * select_bill case and every show list.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // Numbered SN steps such as scan_sn2 miss the literal "scan_sn" case and fall into the
        // default, which also shows the collect-ok button.
        boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
        switch (currentStep) {
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_bill").setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_bill"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0138")).setName("scan_new_pack_lpn").setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("scan_new_pack_lpn"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.2018")).setName("button_sn_collect_ok").setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("button_sn_collect_ok"));
                break;
            case "scan_new_pack_lpn":
                vo.addShowButtonComponent("nextButton", "returnButton");
                break;
            case "scan_lpn":
                vo.addShowButtonComponent("returnButton", "scan_new_pack_lpn");
                break;
            case "select_back_mtrl_row":
                vo.addShowButtonComponent("lastButton", "nextButton");
                break;
            case "input_back_qty":
            case "scan_sn":
            case "scan_storeloc_code":
                vo.addShowButtonComponent("returnButton", "lastButton");
                break;
            default:
                if (isCurStepScanSn) {
                    vo.addShowButtonComponent("returnButton", "lastButton", "button_sn_collect_ok");
                } else {
                    vo.addShowButtonComponent("returnButton", "lastButton");
                }
                break;
        }
    }

    /**
     * 判断是否显示复位分批打印的标签复选框，并添加到formComponent
     *
     * @param formComponent formComponent
     * @param params        请求参数
     */
    private void addReprintSeqLpnCheckBoxComponent(FormComponent formComponent, DataRow params) {
        // When the split-print strategy returns 1, the option is hidden and reprint_enabled is
        // removed, so setReprintData never adds print data for this request.
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        if (1 == bsp007) {
            // 分批打印类型为1时,不显示复位选项
            params.remove("reprint_enabled");
            return;
        }

        // Looks up the user's stored local parameter for the current menu to decide whether the
        // reprint box starts checked.
        DataRow queryPrintParams = DataRowImpl.create();
        queryPrintParams.setString("user_code", requestHelper.getUser().getUserCode());
        queryPrintParams.setString("local_prm_code", requestHelper.getMenuCode());
        DataRow localPrm = checkHelper.checkData("bs_local_prm", queryPrintParams, 0L);
        String enabledFlg = "n";
        // The stored value is JSON. Missing, invalid or unparsable values leave the default at
        // "n", so a bad setting cannot break the form.
        if (localPrm != null && localPrm.existsAndNotEmpty("local_prm_value") && "y".equals(localPrm.getString("is_valid"))) {
            try {
                DataRowImpl localValRow = CoreUtils.jsonToObject(localPrm.getString("local_prm_value"), DataRowImpl.class);
                enabledFlg = DataRowUtils.getStringOrDef(localValRow, "reprint_enabled", "n");
            } catch (Exception e) {
                enabledFlg = "n";
            }
        }

        CheckBoxComponent reprintBox = new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "reprint_enabled");
        // enabledFlg becomes the checkbox's initial state.
        reprintBox.addParams("y", messageHelper.get("wms.msg.2373"), enabledFlg,
                messageHelper.get("wms.msg.2374"));
        formComponent.addComponent(reprintBox);
    }

    private void setReprintData(DialogComponent dialogComponent, DataRow params) {
        // Print data is added only when all of these hold: reprint_enabled is "y", lpn_type is 1,
        // back_qty is above zero and the LPN is not returned in full.
        if (!BsUtils.checkColumnEquals(params, "reprint_enabled", "y")) {
            // 不需要补打复位数据
            return;
        }

        if (1 != params.getInt("lpn_type")) {
            // 只有lpn_type为1时需要处理
            return;
        }
        if (NumberUtils.lessEqual(params.getNumeric("back_qty"), BigDecimal.ZERO)) {
            // 没有回仓数量
            return;
        }

        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", params, 0L);
        // A full return adds no print data. For example, with lpn_init_qty 10, back_qty 10 returns
        // here, while back_qty 4 continues to getPrintData. A missing bs_mn_lpn row also
        // continues.
        if (bsMnLpnRow != null && NumberUtils.equal(params.getNumeric("back_qty"), bsMnLpnRow.getNumeric("lpn_init_qty"))) {
            //整单回仓
            return;
        }

        dialogComponent.setPrintData(wmsBadBackMtrlConfirmByLpnService.getPrintData(params));
        // An existing after-dialog function is kept. Otherwise pda_print is set and the print data
        // is copied into temp data for it.
        if (dialogComponent.getAfterDialogFn() == null) {
            dialogComponent.setAfterDialogFn("pda_print");
            dialogComponent.setTempData(dialogComponent.getPrintData());
        }
    }

}
