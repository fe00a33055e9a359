/*
 * Runs a step-driven PDA workflow for splitting a parent material LPN into target LPNs. The steps
 * are: pick an organization, scan the parent LPN, and choose one stock row when validation asks
 * for it. The target LPNs are then either scanned one by one (manual) or generated after a label
 * template is chosen (auto), and the flow ends with a save and a success page. cbMtrlSplit
 * dispatches on the current step; some branches rewrite current_step and call it again, so several
 * steps can run in one request. All state between requests travels in the params DataRow, notably
 * org_code, bs_lpn_stock_table, ds_sub_cmp_table, filed_cls and sub_mtrl_lpn_source. Each page
 * builder fills a PdaHtmlVo with last/current/next/return steps and hands it to
 * PdaUtils.convertToStepVueJsonObj to fill result, while WmsCbMtrlSplitService does the lookups,
 * validation and saving.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsCbMtrlSplitService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The checkHelper, authorityHelper and messageHelper fields used throughout are not declared here,
 * so they come from BaseService; every data lookup, validation and save goes through
 * wmsCbMtrlSplitService.
 */
public class WmsPdaCbMtrlSplitVoService extends BaseService {

    /**
     * Name given to the button that jumps back to scan_cb_mtrl_lpn; allButton is the only place in
     * this class that reads it.
     */
    private final String BUTTON_NEW_CP_MTRL = "button.new_cp_mtrl";

    @Autowired
    private WmsCbMtrlSplitService wmsCbMtrlSplitService;

    /**
     * Entry point for every request of this flow. The branch is chosen by the current step.
     * Branches that rewrite current_step in params and call this method again chain steps within
     * one request, and the page the last call builds into result is the response. A
     * ClientConfirmException from any branch, including validation and save, becomes a
     * confirmation response rather than an error.
     */
    public DataRow cbMtrlSplit(DataRow params, DataRow result) {

        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    // The single-organization branch of getPdaHtmlVoByStartStep stores
                    // current_step select_org_code without building a page, and this recursion
                    // then renders the parent scan page in the same request. With several
                    // organizations, the selector page built above is the response.
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        this.cbMtrlSplit(params, result);
                    }
                    break;
                // Reached both when the org selector is submitted and through the skip recursion
                // from start; either way, the parent LPN scan page is built.
                case "select_org_code":
                    // 执行到这里肯定已经选好了组织编码
                    this.createScanCbMtrlLpn(params, result);
                    break;

                case "scan_cb_mtrl_lpn": {
                    // 校验铜排的Lpn,需要选择库存时弹出选择框选择一个lpn
                    DataRow validateResultRow = this.wmsCbMtrlSplitService.scanCbMtrlLpnToValidate(params);
                    // The service returns a non-empty bs_lpn_stock_table when a stock row must be
                    // picked, and params only holds one once the choice table has been submitted.
                    // Example: the first scan returns candidates and params has none, so the table
                    // page is shown; after the choice, show_choose_lpn_stock_table re-enters here,
                    // validation runs again, hasChoose is true and the flow moves on.
                    boolean needToChoose = validateResultRow.existsAndNotEmpty("bs_lpn_stock_table");
                    boolean hasChoose = params.existsAndNotEmpty("bs_lpn_stock_table");
                    if (needToChoose && !hasChoose) {
                        this.createWaitToChooseLpnStockTable(validateResultRow, params, result);
                    } else {

                        String subMtrlLpnSource = params.getString("sub_mtrl_lpn_source");
                        // Only the exact value manual takes the scan path; auto, an empty value or
                        // a missing value all lead to template selection.
                        if ("manual".equals(subMtrlLpnSource)) {
                            /*
                             手动：即手动输入目标盘条码
                             */
                            this.createScanSubCbMtrlLpnAfterScanLpn(params, result);
                        } else {
                            /*
                             自动：即系统自动生成目标盘条码
                             需要先选择条码模板
                             */
                            this.createChoosePrintTempHtml(params, result);
                        }
                    }

                }
                break;

                // The choice table submits this step name; rewriting it to scan_cb_mtrl_lpn reruns
                // the parent validation with the chosen rows now in params.
                case "show_choose_lpn_stock_table": {
                    // 回到扫描母材条码步骤
                    params.setString("current_step", "scan_cb_mtrl_lpn");
                    this.cbMtrlSplit(params, result);
                }
                break;

                // In auto mode no target LPN is scanned: once prt_template_code is submitted, the
                // step is rewritten to save and the save branch runs in this same request.
                case "choose_print_tmp": {
                    params.setString("current_step", "save");
                    this.cbMtrlSplit(params, result);
                }
                break;

                // checkBeforeSave runs first, so an exception from it, including a
                // ClientConfirmException, stops the request before save is called; the success
                // page then reads the same params the save used.
                case "save":
                    this.wmsCbMtrlSplitService.checkBeforeSave(params);
                    this.wmsCbMtrlSplitService.save(params);
                    this.createSuccessInfoHtmlAfterSave(params, result);
                    break;

                // Catches every step name not listed above, including scan_sub_mtrl_lpn and
                // numbered forms such as scan_sub_mtrl_lpn2 issued by
                // createScanSubCbMtrlLpnAfterScanSubLpn, so every manual target scan lands here.
                default: {
                    // 检查目标盘条码
                    this.wmsCbMtrlSplitService.scanSubCbMtrlLpnToValidate(params);

                    // The lpn cells of ds_sub_cmp_table, as they stand after validation, decide
                    // between another scan page and an immediate save.
                    String nextStep = this.chooseNextStepAfterScanSubCbMtrlLpn(params);
                    if ("save".equals(nextStep)) {
                        // 自动跳到保存
                        params.setString("current_step", nextStep);
                        this.cbMtrlSplit(params, result);
                    } else {
                        this.createScanSubCbMtrlLpnAfterScanSubLpn(params, result);
                    }
                }
            }
            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * checkParams must accept org_code and source_value before the service stores them;
     * cbMtrlSplit never calls this method.
     */
    public void insertOrUpdateBsLocalPrm(Params params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "source_value"}, 5L);
        this.wmsCbMtrlSplitService.insertOrUpdateBsLocalPrm(params);
    }

    /**
     * 判断扫描目标Lpn之后，下一步<br/>
     * 如果没有空的目标Lpn就表示都扫描了Lpn，就跳转保存<br/>
     * 如果还有空的目标Lpn就表示还需要录入Lpn，回到扫描目标Lpn
     */
    private String chooseNextStepAfterScanSubCbMtrlLpn(DataRow params) {
        // Precondition: params holds ds_sub_cmp_table. findAny stops at the first row whose lpn is
        // missing or empty. Example: with three rows where rows one and three have LPNs, the
        // result is scan_sub_mtrl_lpn; with all three filled, or with a table that has no rows,
        // the result is save.
        String nextStep = null;

        DataTable dsSubCmpTable = params.getObject("ds_sub_cmp_table", DataTable.class);

        Optional<DataRowImpl> empLpnFindAnyOptional = dsSubCmpTable.stream().filter(x -> x.notExistsOrIsEmpty("lpn")).findAny();
        if (empLpnFindAnyOptional.isPresent()) {
            nextStep = "scan_sub_mtrl_lpn";
        } else {
            nextStep = "save";
        }
        return nextStep;
    }

    /**
     * 选择组织
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();

        // The size of this list decides the page: exactly one org skips the selector, while zero
        // or several orgs show it.
        Collection<String> orgList = this.authorityHelper.getOrgList("select");

        // 添加按钮
        this.allButton(vo);

        // This branch writes nothing to result. The org code and step fields stored in params are
        // what the recursive cbMtrlSplit call acts on, and checkData validates the chosen org
        // first.
        if (orgList.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            // 表示只有1个组织，直接跳转到扫描条码
            params.setString("org_code", CoreUtils.getAnyOne(orgList));
            this.checkHelper.checkData("ims_org", params, 9L);
            String currentStep = "select_org_code";
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_cb_mtrl_lpn");
            params.setString("last_step", "select_org_code");
        } else {
            // The selector is required and defaults to getDefOrgCode for select, so the user
            // usually only confirms.
            FormComponent formComponent = new FormComponentHandler().build()
                    .setLabel("").setName("selectOrgCodeForm");

            formComponent.addComponent(new SelectorBoxComponentHandler().build()
                    .setLabel(this.messageHelper.get("column.org_code"))
                    .setName("org_code").setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                    .setSelectorCode("ims_org")
                    .setRequire("y").setTriggerOverride("enter")
                    .setValueType("s")
            );

            vo.setFormComponent(formComponent);

            String currentStep = "select_org_code";
            String nextStep = "scan_cb_mtrl_lpn";
            // The last and return steps are both select_org_code, and the next step points to the
            // parent scan.
            vo.addStep(currentStep, currentStep, nextStep, currentStep);

            // Of the buttons added by allButton, only nextButton is requested for display on the
            // selector page.
            vo.addShowButtonComponent(new String[]{"nextButton"});
            PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        }
    }

    /**
     * 执行到这里肯定已经选好了组织编码之后<br/>
     * 创建扫描母材条码
     */
    private void createScanCbMtrlLpn(DataRow params, DataRow result) {
        // 判断来源是自动还是手动
        DataRow canShowResultRow = this.wmsCbMtrlSplitService.canShowSubMtrlLpnSourceComponent(params);
        // visible and source_value come from the service. visible n hides the manual/auto choice.
        // Only a source_value of manual preselects manual, so null or any other value preselects
        // auto.
        String visible = canShowResultRow.getString("visible");
        String sourceValue = canShowResultRow.getString("source_value");

        InputComponent scanCbMtrlLpnQrcodeInputComponent = new TextBoxComponentHandler().build()
                .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("wms.msg.2203"))) // 母材条码
                .setName("cb_mtrl_lpn_qrcode").setFocus("y")
                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");

        // ComboxComponentHandler builds a CheckBoxComponent here; its field name
        // sub_mtrl_lpn_source is the value cbMtrlSplit reads after the parent scan to pick manual
        // or auto.
        CheckBoxComponent subLpnSourceCheckComponent = new ComboxComponentHandler().build();
        subLpnSourceCheckComponent.setBaseData("combox", this.messageHelper.get("wms.msg.2204"), "sub_mtrl_lpn_source");
        subLpnSourceCheckComponent.setRequire("y");
        subLpnSourceCheckComponent.addParams("manual", this.messageHelper.get("wms.msg.2205"));
        subLpnSourceCheckComponent.addParams("auto", this.messageHelper.get("wms.msg.2206"));

        if ("n".equals(visible)) {
            subLpnSourceCheckComponent.setHide("y");
        }
        if ("manual".equals(sourceValue)) {
            subLpnSourceCheckComponent.setDefaultValue("manual");
        } else {
            subLpnSourceCheckComponent.setDefaultValue("auto");
        }

        FormComponent formComponent = new FormComponentHandler().build();

        formComponent.setLabel("").setName("cbMtrlLpnForm").setScanForm("y");

        formComponent.addComponent(scanCbMtrlLpnQrcodeInputComponent);
        formComponent.addComponent(subLpnSourceCheckComponent);

        InfoComponent scanInfo = new AppendInfosComponentHandler().build();
        scanInfo.setBaseData("", "scanInfo");
        // Shows whatever of org_code and bs_lpn_stock_table params already hold; with no stock
        // table, only the org line appears.
        this.createScanInfo(scanInfo, params);

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // The button set is added only when the org selector was skipped.
        if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
            this.allButton(pdaHtmlVo);
        }
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfo);

        // Next equals current, so a submitted scan arrives as scan_cb_mtrl_lpn and goes to
        // cbMtrlSplit's validation branch; the return step leads back to org selection.
        String lastStep = "select_org_code";
        String currentStep = "scan_cb_mtrl_lpn";
        String nextStep = "scan_cb_mtrl_lpn";
        String retunStep = "select_org_code";
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);

        PdaUtils.addShowReturnButton(pdaHtmlVo, params, "selectOrgButton");
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 选择母材的库存Lpn
     */
    private void createWaitToChooseLpnStockTable(DataRow validateResultRow, DataRow params, DataRow result) {
        // Precondition: validateResultRow holds a non-empty bs_lpn_stock_table, which cbMtrlSplit
        // checks before calling.
        DataTable bsLpnStockTable = validateResultRow.getObject("bs_lpn_stock_table", DataTable.class);

        TableComponent table = new TableComponentHandler().build();
        table.setBaseData("table", this.messageHelper.get("wms.msg.0224"), "bs_lpn_stock_table");
        table.addColModel("lpn_id", "y", null, null);
        table.addColModel("lpn", "n", null, null);
        table.addColModel("mtrl_code", "n", null, null);
        table.addColModel("lotno", "n", null, null);
        table.addColModel("sku_code", "n", null, null);
        table.addColModel("storeloc_code", "n", null, null);
        table.addColModel("lpn_qty", "n", null, null);
        table.addColModel("fifo_date", "n", null, null);
        table.addColModel("mtrl_name", "n", null, null);
        table.addColModel("mtrl_desc", "n", null, null);

        // 转换数据
        List<DataRowImpl> rows = bsLpnStockTable.getRows();
        // The stream copy turns the List<DataRowImpl> into the List<DataRow> that setRows takes,
        // since Java generics do not convert one list type to the other directly.
        List<DataRow> collect = rows.stream().collect(Collectors.toList());
        table.setRows(collect);
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(table);

        // The page reports show_choose_lpn_stock_table on submit, and cbMtrlSplit maps that back
        // to scan_cb_mtrl_lpn, which is also the next step listed here.
        String lastStep = "scan_cb_mtrl_lpn";
        String currentStep = "show_choose_lpn_stock_table";
        String nextStep = "scan_cb_mtrl_lpn";
        String retunStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, retunStep);

        vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void createChoosePrintTempHtml(DataRow params, DataRow result) {
        // The service's default template code is preselected only when it is non-empty; otherwise
        // no default is set on the required selector.
        String defaultPrintTempCode = this.wmsCbMtrlSplitService.getDefaultPrintTemp(params);

        SelectorBoxComponent choosePrintTemp = new SelectorBoxComponentHandler().build();
        choosePrintTemp.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleaseselect",
                this.messageHelper.get("wms.msg.2228")))
                .setName("prt_template_code")
                .setSelectorCode("bs_label_temp")
                .setRequire("y")
                .setValueType("s");

        if (StringUtils.isNotEmpty(defaultPrintTempCode)) {
            choosePrintTemp.setDefaultValue(defaultPrintTempCode);
        }

        FormComponent form = new FormComponentHandler().build()
                .setLabel("").setName("choosePrintTemplateForm");

        form.addComponent(choosePrintTemp);

        InfoComponent scanInfo = new AppendInfosComponentHandler().build();
        scanInfo.setBaseData("", "scanInfo");
        // The parent details and one block per target row are shown together, so the user sees
        // both before picking a template.
        this.createScanInfo(scanInfo, params);

        InfoComponent subMtrlInfo = new AppendInfosComponentHandler().build();
        // 物料信息(目标盘)
        subMtrlInfo.setBaseData(this.messageHelper.get("wms.msg.2227"), "scanInfo_sub");
        this.createScanInfoWithSubLpnTable(subMtrlInfo, params);

        PdaHtmlVo vo = new PdaHtmlVo();

        // The return step is this page itself. Although nextStep names scan_sub_mtrl_lpn, a
        // submission of choose_print_tmp goes straight to save in cbMtrlSplit.
        String currentStep = "choose_print_tmp";
        String lastStep = "scan_cb_mtrl_lpn";
        String nextStep = "scan_sub_mtrl_lpn";
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(form);
        vo.addInfoComponent(scanInfo);
        vo.addInfoComponent(subMtrlInfo);
        this.allButton(vo);
        // allButton adds all four buttons hidden; the select-org button and the last/next buttons
        // are then requested for display.
        PdaUtils.addShowSelectOrgButton(vo, params);
        vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 手动：扫描目标Lpn<br/>
     */
    private void createScanSubCbMtrlLpnAfterScanLpn(DataRow params, DataRow result) {
        // The first manual target scan uses the same field name, sub_cb_mtrl_lpn_qrcode, as the
        // later scan pages, so every target scan submission carries its code under one name.
        InputComponent scanSubCbMtrlLpnQrcodeInputComponent = new TextBoxComponentHandler().build()
                .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("wms.msg.2207"))) // 目标盘条码
                .setName("sub_cb_mtrl_lpn_qrcode").setFocus("y")
                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");

        FormComponent formComponent = new FormComponentHandler().build();

        formComponent.setLabel("").setName("subCbMtrlLpnForm").setScanForm("y");

        formComponent.addComponent(scanSubCbMtrlLpnQrcodeInputComponent);

        InfoComponent scanInfo = new AppendInfosComponentHandler().build();
        scanInfo.setBaseData("", "scanInfo");
        this.createScanInfo(scanInfo, params);

        InfoComponent subMtrlInfo = new AppendInfosComponentHandler().build();
        // 物料信息(目标盘)
        subMtrlInfo.setBaseData(this.messageHelper.get("wms.msg.2227"), "scanInfo_sub");
        this.createScanInfoWithSubLpnTable(subMtrlInfo, params);

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfo);
        pdaHtmlVo.addInfoComponent(subMtrlInfo);

        // Next equals current, scan_sub_mtrl_lpn, which has no case of its own in cbMtrlSplit and
        // so falls into the default validation branch.
        String lastStep = "scan_cb_mtrl_lpn";
        String currentStep = "scan_sub_mtrl_lpn";
        String nextStep = "scan_sub_mtrl_lpn";
        String retunStep = "select_org_code";
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);

        PdaUtils.addShowReturnButton(pdaHtmlVo, params, "selectOrgButton");
        pdaHtmlVo.addShowButtonComponent(new String[]{"lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 扫描指定子件条码<br/>
     */
    private void createScanSubCbMtrlLpnAfterScanSubLpn(DataRow params, DataRow result) {
        // Precondition: params holds ds_sub_cmp_table and current_sub_lpn_reg_row; the lpn and
        // mtrl_code of the latter fill the confirmation dialog.
        String orgCode = params.getString("org_code");

        DataTable dsSubCmpTable = params.getObject("ds_sub_cmp_table", DataTable.class);
        // Counts rows whose lpn is still missing or empty. Example: four target rows with one
        // scanned give 3, so the page step becomes scan_sub_mtrl_lpn3. The next scan, if rows
        // remain, gives scan_sub_mtrl_lpn2, so each page gets a distinct step name.
        long hasScanCount = dsSubCmpTable.stream().filter(x -> x.notExistsOrIsEmpty("lpn")).count();
        DataRow currentSubLpnRegRow = params.getObject("current_sub_lpn_reg_row", DataRow.class);

        // Material info for every mtrl_code and prod_code in the table is fetched in one batch and
        // reused by createScanSubLpnInfo.
        List<DataRow> mtrlInfoRowList = this.getDsSubCmpTableAllMtrlInfo(orgCode, dsSubCmpTable);

        InputComponent scanSubCbMtrlLpnQrcodeInputComponent = new TextBoxComponentHandler().build()
                .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("wms.msg.2207"))) // 目标盘条码
                .setName("sub_cb_mtrl_lpn_qrcode").setFocus("y")
                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");

        FormComponent formComponent = new FormComponentHandler().build();

        formComponent.setLabel("").setName("subCbMtrlLpnForm").setScanForm("y");

        formComponent.addComponent(scanSubCbMtrlLpnQrcodeInputComponent);

        InfoComponent scanInfo = new AppendInfosComponentHandler().build();
        scanInfo.setBaseData("", "scanInfo");
        this.createScanInfo(scanInfo, params);

        InfoComponent subMtrlInfo = new AppendInfosComponentHandler().build();
        // 物料信息(目标盘)
        subMtrlInfo.setBaseData(this.messageHelper.get("wms.msg.2227"), "scanInfo_sub");
        this.createScanInfoWithSubLpnTable(subMtrlInfo, params);

        // Lists only the target rows that already have an LPN, each with its material and computed
        // quantity.
        InfoComponent subLpnInfo = this.createScanSubLpnInfo(mtrlInfoRowList, params);

        String subLpn = currentSubLpnRegRow.getString("lpn");
        String subMtrlCode = currentSubLpnRegRow.getString("mtrl_code");

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfo);
        pdaHtmlVo.addInfoComponent(subMtrlInfo);
        pdaHtmlVo.addInfoComponent(subLpnInfo);

        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_sub_mtrl_lpn" + hasScanCount;
        String nextStep = "scan_sub_mtrl_lpn" + hasScanCount;
        String retunStep = "select_org_code";
        // Current and next step are both the numbered step, and lastStep is whatever step this
        // request arrived as.
        pdaHtmlVo.addStep(lastStep, currentStep, currentStep, retunStep);

        // The dialog shows the accepted LPN and its material, clears the scan input and skips back
        // to the same numbered step after its close time of 2000, ready for the next target.
        pdaHtmlVo.setDialogComponent(new DialogComponentHandler().build().setMessage(
                this.messageHelper.getAsFormat("wms.msg.2229", subLpn, subMtrlCode))
                .addClearComponent(new String[]{"sub_cb_mtrl_lpn_qrcode"})
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .setCloseTime(2000));

        PdaUtils.addShowReturnButton(pdaHtmlVo, params, "selectOrgButton");
        pdaHtmlVo.addShowButtonComponent(new String[]{"lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    private void createSuccessInfoHtmlAfterSave(DataRow params, DataRow result) {
        String orgCode = params.getString("org_code");

        String subMtrlLpnSource = params.getString("sub_mtrl_lpn_source");
        // Null when the key is missing or empty; the template page that sets it is only built on
        // the auto path.
        String prtTemplateCode = params.existsAndNotEmpty("prt_template_code") ? params.getString("prt_template_code") : null;

        // filed_cls names the ds_sub_cmp_table column whose value is matched against the mtrl_code
        // of material info rows, here and in the info builders.
        String filedCls = params.getString("filed_cls");

        DataTable dsSubCmpTable = params.getObject("ds_sub_cmp_table", DataTable.class);

        List<DataRow> mtrlInfoRowList = this.getDsSubCmpTableAllMtrlInfo(orgCode, dsSubCmpTable);

        // One entry per target row, in table order, taken from each row's sub_lpn_stock_row and
        // passed on to printing.
        List<DataRow> subLpnStockRowList = dsSubCmpTable.stream().map(x -> x.getObject("sub_lpn_stock_row", DataRow.class)).collect(Collectors.toList());

        InfoComponent cbInfoComponent = new InfosComponentHandler().build();
        cbInfoComponent.setBaseData(this.messageHelper.get("common.ui.pda.lastoperateinfo"), "historyInfo");

        // Both builders write into the same history component: the parent details and template
        // come first, then one block per scanned target.
        this.createOperaHistoryWithCbInfo(cbInfoComponent, params);
        this.createOperaHistoryWithSubInfo(cbInfoComponent, mtrlInfoRowList, params);

        DialogComponent successDialog = new DialogComponentHandler().build().setTag("scanTip")
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_cb_mtrl_lpn")
                .setCloseTime(2000);


        // The dialog returns to the parent scan step; show_msd_tip is named as the after-dialog
        // function, and the temp data below carries msd_mtrl_code_str.
        successDialog.setAfterDialogFn("show_msd_tip");
        Params printParams = new Params();
        printParams.setObject("check_type", 4096L);
        // Printing is requested only when the source is auto; manual, empty and missing sources
        // give n.
        String isNeedPrint = "n";
        if ("auto".equals(subMtrlLpnSource)) {
            isNeedPrint = "y";
        }
        printParams.setObject("is_need_print", isNeedPrint);
        printParams.setObject("sub_lpn_stock_row_list", subLpnStockRowList);
        // label_temp_code is null whenever prt_template_code was missing or empty.
        printParams.setObject("label_temp_code", prtTemplateCode);

        successDialog.setPrintData(printParams);

        Params tmpData = new Params();

        // Collects the codes of material rows flagged is_msd y. Each target row's filed_cls value
        // is then kept if it is in that set, and the kept values are joined in table order with
        // duplicates included. Example: rows with codes A, B, A where only A is flagged give A,A;
        // with no flagged rows the result is an empty string.
        Set<String> msdMtrlCodeSet = mtrlInfoRowList.stream().filter(x -> "y".equals(x.getString("is_msd"))).map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());

        String msdMtrlCodeStr = dsSubCmpTable.stream().map(x -> x.getString(filedCls)).filter(x -> msdMtrlCodeSet.contains(x)).collect(Collectors.joining(","));
        tmpData.setObject("msd_mtrl_code_str", msdMtrlCodeStr);

        if ("auto".equals(subMtrlLpnSource)) {
            isNeedPrint = "y";
        }
        // The temp data repeats is_need_print and prt_template_code next to msd_mtrl_code_str,
        // separate from the print data set above.
        tmpData.setObject("is_need_print", isNeedPrint);
        tmpData.setObject("prt_template_code", prtTemplateCode);

        successDialog.setTempData(tmpData);

        // Every step slot points to scan_cb_mtrl_lpn, so after the success page the next
        // submission starts a new split at the parent scan; only the select-org button is
        // requested.
        String lastStep = "scan_cb_mtrl_lpn";
        String currentStep = "scan_cb_mtrl_lpn";
        String nextStep = "scan_cb_mtrl_lpn";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        pdaHtmlVo.addInfoComponent(cbInfoComponent);

        pdaHtmlVo.setDialogComponent(successDialog);

        pdaHtmlVo.addShowButtonComponent(new String[]{"selectOrgButton"});

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    private void createScanInfo(InfoComponent component, DataRow params) {
        // Parent details come from the first row of bs_lpn_stock_table, and the material name and
        // description come from the bs_mtrl row that checkData returns for that row's org_code and
        // mtrl_code. With no stock table, only org_code can appear.
        DataRow bsLpnStockRow = null, bsMtrlInfoRow = null;
        if (params.existsAndNotEmpty("bs_lpn_stock_table")) {
            DataTable bsLpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
            bsLpnStockRow = bsLpnStockTable.get(0);
            String orgCode = params.getString("org_code");
            String mtrlCode = bsLpnStockRow.getString("mtrl_code");
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mtrl_code", mtrlCode);
            bsMtrlInfoRow = this.checkHelper.checkData("bs_mtrl", p, 0L);
        }

        // Each addInfo pairs a localized label with a fixed key such as lpn or lpn_qty.
        if (params.existsAndNotEmpty("org_code"))
            component.addInfo(this.columnNameWith("org_code"), params.getString("org_code"), "org_code");

        if (null != bsLpnStockRow) {
            component.addInfo(this.messageHelper.get("wms.msg.2219"), bsLpnStockRow.getString("lpn"), "lpn");
            // 物料代码
            component.addInfo(this.columnNameWith("complex_mtrl_code"), bsLpnStockRow.getString("mtrl_code"), "complex_mtrl_code");

            // 库存数量
            component.addInfo(this.columnNameWith("lpn_qty"), bsLpnStockRow.getString("lpn_qty"), "lpn_qty");
            // 库存地点
            component.addInfo(this.columnNameWith("store_code"), bsLpnStockRow.getString("store_code"), "store_code");
            // 库位
            component.addInfo(this.columnNameWith("storeloc_code"), bsLpnStockRow.getString("storeloc_code"), "storeloc_code");
        }

        if (null != bsMtrlInfoRow) {
            // 物料名称
            component.addInfo(this.columnNameWith("complex_mtrl_name"), bsMtrlInfoRow.getString("mtrl_name"), "complex_mtrl_name");
            // 物料描述
            component.addInfo(this.columnNameWith("complex_mtrl_desc"), bsMtrlInfoRow.getString("mtrl_desc"), "complex_mtrl_desc");
        }
    }

    private List<DataRow> getDsSubCmpTableAllMtrlInfo(String orgCode, DataTable dsSubCmpTable) {
        // Each set drops repeated codes within its own column. Both sets are merged into one list
        // so a single batch call covers whichever column filed_cls names, and a code present in
        // both columns appears twice in the list.
        Set<String> mtrlCodeSet = dsSubCmpTable.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
        Set<String> prodCodeSet = dsSubCmpTable.stream().map(x -> x.getString("prod_code")).collect(Collectors.toSet());

        List<String> tmpMtrlCodeList = new ArrayList<>();
        tmpMtrlCodeList.addAll(mtrlCodeSet);
        tmpMtrlCodeList.addAll(prodCodeSet);

        List<DataRow> bsMtrlInfoRowList = this.wmsCbMtrlSplitService.getBsMtrlInfoBatch(orgCode, tmpMtrlCodeList);
        return bsMtrlInfoRowList;
    }

    private void createScanInfoWithSubLpnTable(InfoComponent component, DataRow params) {
        String orgCode = params.getString("org_code");
        // When the table is present, filed_cls must name one of its columns, since each row's code
        // is read through it.
        String filedCls = params.getString("filed_cls");
        if (params.existsAndNotEmpty("ds_sub_cmp_table")) {
            DataTable dsSubCmpTable = params.getObject("ds_sub_cmp_table", DataTable.class);
            List<DataRow> bsMtrlInfoRowList = this.getDsSubCmpTableAllMtrlInfo(orgCode, dsSubCmpTable);

            int index = 0;
            for (DataRow x : dsSubCmpTable.getRows()) {
                String mtrlOrProdCode = x.getString(filedCls);

                // Matching is by mtrl_code on the info rows; with no match, the name shows - and
                // the description stays null.
                Optional<DataRow> tmpFindFirstOptional = bsMtrlInfoRowList.stream().filter(mtrlInfo -> mtrlOrProdCode.equals(mtrlInfo.getString("mtrl_code"))).findFirst();
                String mtrlName = "-", mtrlDesc = null;
                if (tmpFindFirstOptional.isPresent()) {
                    DataRow mtrlInfoRow = tmpFindFirstOptional.get();
                    mtrlName = mtrlInfoRow.getString("mtrl_name");
                    mtrlDesc = mtrlInfoRow.getString("mtrl_desc");
                }

                // Keys carry the row index, as in sub_mtrl_code_qty_0, so repeated labels stay
                // distinct across rows.
                String mtrlCodeAndQtyName = this.columnNameWith("mtrl_code") + " / " + this.messageHelper.get("wms.msg.2226");
                component.addInfo(mtrlCodeAndQtyName, mtrlOrProdCode + " / " + x.getString("board_qty"), "sub_mtrl_code_qty_" + index);
                component.addInfo(this.columnNameWith("mtrl_name"), mtrlName, "sub_mtrl_name_" + index);
                component.addInfo(this.columnNameWith("mtrl_desc"), mtrlDesc, "sub_mtrl_desc_" + index);

                // Blank separator rows go only between entries: three rows get separators after
                // indexes 0 and 1, and none after the last.
                if (index < dsSubCmpTable.size() - 1) {
                    component.addInfoBlankRow("details_sub_lpn_" + index);
                }

                index++;
            }
        }
    }

    private InfoComponent createScanSubLpnInfo(List<DataRow> mtrlInfoRowList, DataRow params) {
        params.getString("org_code");
        String filedCls = params.getString("filed_cls");
        // params must hold both bs_lpn_stock_table and ds_sub_cmp_table; only the first stock
        // row's lpn_qty is used, for every target.
        DataTable bsLpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        DataRow bsLpnStockRow = bsLpnStockTable.get(0);

        DataTable dsSubCmpTable = params.getObject("ds_sub_cmp_table", DataTable.class);

        // 过滤掉还没有扫描目标盘的行
        List<DataRowImpl> hasScanSubCmpRowList = dsSubCmpTable.stream().filter(x -> x.existsAndNotEmpty("lpn")).collect(Collectors.toList());

        InfoComponent lpnDetailsComponent = new InfosComponentHandler().build();
        lpnDetailsComponent.setBaseData(this.messageHelper.get("wms.msg.0311"), "scanInfo_lpn_details");

        // The index counts only scanned rows, so keys number the scanned targets from 0 whatever
        // their position in the full table.
        int subLpnIndex = 0;
        for (DataRow scanSubCmpRow : hasScanSubCmpRowList) {
            String subLpn = scanSubCmpRow.getString("lpn");
            BigDecimal boardQty = scanSubCmpRow.getNumeric("board_qty");
            String mtrlOrProdCode = scanSubCmpRow.getString(filedCls);
            BigDecimal lpnQty = bsLpnStockRow.getNumeric("lpn_qty");

            Optional<DataRow> mtrlFindFirstOptional = mtrlInfoRowList.stream().filter(x -> mtrlOrProdCode.equals(x.getString("mtrl_code"))).findFirst();
            String mtrlName = "-", mtrlDesc = null;
            if (mtrlFindFirstOptional.isPresent()) {
                DataRow mtrlInfoRow = mtrlFindFirstOptional.get();
                mtrlName = mtrlInfoRow.getString("mtrl_name");
                mtrlDesc = mtrlInfoRow.getString("mtrl_desc");
            }

            lpnDetailsComponent.addInfo(this.messageHelper.get("wms.msg.2222"), subLpn, "sub_lpn_" + subLpnIndex);

            // 子件物料 / 铜排数量
            String tmpKeyStr = this.messageHelper.get("wms.msg.2223") + " / " + this.columnNameWith("lpn_qty");
            // The quantity shown is the parent lpn_qty times the row's board_qty. Example: 10 and
            // 2.50 give 25.00, displayed as 25. A result of 100 becomes 1E+2 after
            // stripTrailingZeros, which toPlainString renders as 100.
            BigDecimal tmpQty = NumberUtils.multiply(lpnQty, boardQty);
            String tmpValueStr = mtrlOrProdCode + " / " + tmpQty.stripTrailingZeros().toPlainString();

            lpnDetailsComponent.addInfo(tmpKeyStr, tmpValueStr, "sub_lpn_mtrl_qty_" + subLpnIndex);

            if (subLpnIndex < hasScanSubCmpRowList.size() - 1) {
                lpnDetailsComponent.addInfoBlankRow("scan_sub_lpn_" + subLpnIndex);
            }
            subLpnIndex++;
        }

        return lpnDetailsComponent;
    }

    /**
     * Builds the same parent details as createScanInfo plus the template code, written into the
     * given component, which is also returned.
     */
    private InfoComponent createOperaHistoryWithCbInfo(InfoComponent component, DataRow params) {
        DataRow bsLpnStockRow = null, bsMtrlInfoRow = null;
        if (params.existsAndNotEmpty("bs_lpn_stock_table")) {
            DataTable bsLpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
            bsLpnStockRow = bsLpnStockTable.get(0);
            String orgCode = params.getString("org_code");
            String mtrlCode = bsLpnStockRow.getString("mtrl_code");
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mtrl_code", mtrlCode);
            bsMtrlInfoRow = this.checkHelper.checkData("bs_mtrl", p, 0L);
        }
        if (params.existsAndNotEmpty("org_code"))
            component.addInfo(this.columnNameWith("org_code"), params.getString("org_code"), "org_code");

        if (null != bsLpnStockRow) {
            // 盘条码
            component.addInfo(this.messageHelper.get("wms.msg.2219"), bsLpnStockRow.getString("lpn"), "lpn");
            // 物料代码
            component.addInfo(this.columnNameWith("complex_mtrl_code"), bsLpnStockRow.getString("mtrl_code"), "complex_mtrl_code");

            // 库存数量
            component.addInfo(this.columnNameWith("lpn_qty"), bsLpnStockRow.getString("lpn_qty"), "lpn_qty");

            // 库存地点
            component.addInfo(this.columnNameWith("store_code"), bsLpnStockRow.getString("store_code"), "store_code");

            // 库位
            component.addInfo(this.columnNameWith("storeloc_code"), bsLpnStockRow.getString("storeloc_code"), "storeloc_code");
        }

        // 标签模板
        if (params.existsAndNotEmpty("prt_template_code")) {
            // The template line appears only when prt_template_code is non-empty.
            String prtTemplateCode = params.getString("prt_template_code");
            component.addInfo(this.columnNameWith("prt_md_code"), prtTemplateCode, "prt_template_code");
        }


        if (null != bsMtrlInfoRow) {
            // 物料名称
            component.addInfo(this.columnNameWith("complex_mtrl_name"), bsMtrlInfoRow.getString("mtrl_name"), "complex_mtrl_name");
            // 物料描述
            component.addInfo(this.columnNameWith("complex_mtrl_desc"), bsMtrlInfoRow.getString("mtrl_desc"), "complex_mtrl_desc");
        }

        return component;
    }


    /**
     * Unlike createScanSubLpnInfo, this appends to the caller's component and also adds name and
     * description lines without keys.
     */
    private InfoComponent createOperaHistoryWithSubInfo(InfoComponent lpnDetailsComponent, List<DataRow> mtrlInfoRowList, DataRow params) {
        String filedCls = params.getString("filed_cls");
        DataTable bsLpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        DataRow bsLpnStockRow = bsLpnStockTable.get(0);

        DataTable dsSubCmpTable = params.getObject("ds_sub_cmp_table", DataTable.class);

        // 过滤掉还没有扫描目标盘的行
        List<DataRowImpl> hasScanSubCmpRowList = dsSubCmpTable.stream().filter(x -> x.existsAndNotEmpty("lpn")).collect(Collectors.toList());

        // Separates the parent block from the target blocks and is added even when no target row
        // has been scanned.
        lpnDetailsComponent.addInfoBlankRow("history_sub_lpn");
        int subLpnIndex = 0;
        for (DataRow scanSubCmpRow : hasScanSubCmpRowList) {
            String subLpn = scanSubCmpRow.getString("lpn");
            BigDecimal boardQty = scanSubCmpRow.getNumeric("board_qty");
            String mtrlOrProdCode = scanSubCmpRow.getString(filedCls);
            BigDecimal lpnQty = bsLpnStockRow.getNumeric("lpn_qty");

            Optional<DataRow> mtrlFindFirstOptional = mtrlInfoRowList.stream().filter(x -> mtrlOrProdCode.equals(x.getString("mtrl_code"))).findFirst();
            String mtrlName = "-", mtrlDesc = null;
            if (mtrlFindFirstOptional.isPresent()) {
                DataRow mtrlInfoRow = mtrlFindFirstOptional.get();
                mtrlName = mtrlInfoRow.getString("mtrl_name");
                mtrlDesc = mtrlInfoRow.getString("mtrl_desc");
            }

            lpnDetailsComponent.addInfo(this.messageHelper.get("wms.msg.2222"), subLpn, "sub_lpn_" + subLpnIndex);

            // 物料代码 / 铜排数量
            String tmpKeyStr = this.columnNameWith("mtrl_code") + " / " + this.columnNameWith("lpn_qty");
            // Computed the same way as in createScanSubLpnInfo: parent lpn_qty times board_qty,
            // shown without trailing zeros or exponent.
            BigDecimal tmpQty = NumberUtils.multiply(lpnQty, boardQty);
            String tmpValueStr = mtrlOrProdCode + " / " + tmpQty.stripTrailingZeros().toPlainString();

            lpnDetailsComponent.addInfo(tmpKeyStr, tmpValueStr, "sub_lpn_mtrl_qty_" + subLpnIndex);
            lpnDetailsComponent.addInfo(this.columnNameWith("mtrl_name"), mtrlName);
            lpnDetailsComponent.addInfo(this.columnNameWith("mtrl_desc"), mtrlDesc);

            if (subLpnIndex < hasScanSubCmpRowList.size() - 1) {
                lpnDetailsComponent.addInfoBlankRow("history_sub_lpn_" + subLpnIndex);
            }

            subLpnIndex++;
        }
        return lpnDetailsComponent;
    }

    /**
     * Builds lastButton, nextButton, selectOrgButton and the new-parent button, all hidden. Pages
     * later pass these names to addShowButtonComponent or the PdaUtils helpers. selectOrgButton
     * skips to select_org_code, and the new-parent button skips to scan_cb_mtrl_lpn.
     */
    private void allButton(PdaHtmlVo vo) {
        // 创建 ButtonComponent 对象
        ButtonComponent buttonPrevious = new ButtonComponentHandler().build();
        buttonPrevious.setLabel(this.messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton")
                .setHide("y");

        ButtonComponent buttonNext = new ButtonComponentHandler().build();
        buttonNext.setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("y");

        ButtonComponent buttonSelectOrg = new ButtonComponentHandler().build();
        buttonSelectOrg.setLabel(this.messageHelper.get("common.ui.pda.selectorg"))
                .setName("selectOrgButton")
                .setSkipToStep("select_org_code")
                .setAfterToolBtnFn("skipToStep")
                .setTrigger("click")
                .setHide("y");

        ButtonComponent newCpMtrlLpn = new ButtonComponentHandler().build();
        newCpMtrlLpn.setLabel(this.messageHelper.get("wms.msg.2202"))
                .setName(this.BUTTON_NEW_CP_MTRL).setSkipToStep("scan_cb_mtrl_lpn")
                .setAfterToolBtnFn("skipToStep").setTrigger("click")
                .setHide("y");

        // 将按钮添加到页面中
        vo.addButtonComponent(buttonPrevious)
                .addButtonComponent(buttonNext)
                .addButtonComponent(buttonSelectOrg)
                .addButtonComponent(newCpMtrlLpn);
    }

    /**
     * Returns the localized label for a column name via messageHelper.getColumn.
     */
    private String columnNameWith(String column) {
        return this.messageHelper.getColumn(column);
    }
}
