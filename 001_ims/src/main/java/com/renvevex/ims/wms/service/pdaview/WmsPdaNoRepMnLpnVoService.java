/*
 * Drives a handheld-terminal screen flow for taking stock off LPN barcodes, one step per request.
 * outBoundByLpn reads the current step from the request and picks a page builder. Some steps first
 * run checks, saves or light-out calls on the injected service. Each page builder puts a PdaHtmlVo
 * into result naming the previous, current and next steps, so the client knows which step to send
 * back. The params row is shared state across steps: LPN, material, quantity, org and flag values
 * set on it are read by later pages, such as the success page and its optional print of the old
 * LPN label.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsNoRepMnLpnService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * wms终端拆垛：终端获取终端数据对象
 *
 */
@SuppressWarnings("unchecked")
public class WmsPdaNoRepMnLpnVoService extends BaseService {
    /**
     * Backing service for this flow: step checks, saving, light-out, LPN detail loading and the
     * local print setting are all delegated to it.
     */
    @Autowired
    private WmsNoRepMnLpnService wmsPdaMnProdNoRepMnLpnService;
    /**
     * Used only by the success page, to look up the label template code for the org when the old
     * LPN label is printed.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * 条码出库
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow outBoundByLpn(DataRow params, final DataRow result) {
        // The step value chooses the branch below; a step that matches no case leaves result
        // untouched and returns it as passed in. A null step would make the string switch throw
        // NullPointerException.
        String step = PdaUtils.getCurrentStep(params);

        switch (step) {
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                // Validates the chosen org against the ims_org check before the scan page is
                // shown.
                checkHelper.checkData("ims_org", params, 9L);
                this.getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn":
                //判断是否跳转重新加载解析;
                wmsPdaMnProdNoRepMnLpnService.checkSingleLpnCountingScanLpn(params);
                // reload set to "y" re-renders the scan page without going on. Otherwise, when
                // is_stock is present and the material confirmation is absent or was answered "n",
                // a confirm dialog is shown. In every other case the quantity page follows.
                if ("y".equals(params.getString("reload"))) {
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                } else if (params.existsAndNotEmpty("is_stock") && (params.notExists("comfir_mtrl_lpn") || "n".equals(params.getString("comfir_mtrl_lpn")))) {
                    // The dialog is built from params first and is_stock is removed after it. This
                    // order keeps the confirm branch from being taken again on the next scan_lpn
                    // request with the same data.
                    setDefaultPdaHtmlVoByConfirm(result, params);
                    params.remove("is_stock");
                } else {
                    this.getPdaHtmlVoByLpnQty(params, result);
                }
                break;
            case "select_lpn":
                // Shows the selectable LPN detail table; the rows picked there come back as
                // ds_lpn_table in the before_stock_qty step.
                this.getPdaHtmlVoByStepStirDt(params, result);
                break;
            case "before_stock_qty":
                // A permission check runs before the quantity page is built from the selected
                // table row.
                wmsPdaMnProdNoRepMnLpnService.checkPower(params);
                this.getPdaHtmlVoByLpnQty(params, result);
                break;
            case "stock_qty":
                // Single-LPN path: check, save, then light-out, all on the same params, before the
                // success page reads lpn, store_code and stock_qty back from them.
                wmsPdaMnProdNoRepMnLpnService.checkSingleLpnCounting(params);
                wmsPdaMnProdNoRepMnLpnService.saveNoErpLpn(params);
                wmsPdaMnProdNoRepMnLpnService.lightsOut(params);
                this.getPdaHtmlVoByStepEnd(params, result);
                break;
            case "end_save":
                // Confirmed multi-material path, reached after the confirm dialog whose next step
                // is end_save; every LPN in ds_lpn is saved in one call before any light-out.
                wmsPdaMnProdNoRepMnLpnService.checkSingleLpnCountingScanLpn(params);
                wmsPdaMnProdNoRepMnLpnService.saveNoErpLpns(params);
                // Expects ds_lpn in params as a list of rows; each row is passed to lightsOut on
                // its own.
                List<DataRowImpl> dsLpn = (ArrayList<DataRowImpl>) params.getObject("ds_lpn");
                for (DataRow row : dsLpn) {
                    // Each LPN is treated as fully taken: a row with lpn_qty 50 gets stock_qty 50
                    // before its light-out.
                    row.setNumeric("stock_qty", row.getNumeric("lpn_qty"));
                    // Overwritten on each pass, so after the loop params keeps the last row's
                    // store_code, which the success page then shows.
                    params.setString("store_code", row.getString("store_code"));
                    wmsPdaMnProdNoRepMnLpnService.lightsOut(row);
                }
                this.getPdaHtmlVoByStepEnd(params, result);
                break;
        }
        return result;
    }

    /**
     * 开始页面
     *
     * @param params
     * @param result
     */
    public void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The same default org fills the selector and keys the local print-setting lookup, so the
        // checkbox starts from that org's setting.
        String defaultOrgCode = authorityHelper.getDefOrgCode("select");
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(defaultOrgCode)
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"));
        //查询打印：
        DataRow localRowParams = DataRowImpl.create().addAll(params).setString("org_code",defaultOrgCode);
       // The checkbox takes both its default value and its hide flag from the returned
       // local_prm_value and hide fields.
       DataRow localRow = wmsPdaMnProdNoRepMnLpnService.getBsLocalPrmForSplitPrintOldLpn(localRowParams);
        CheckBoxComponent printTypeCheckBoxComponent = new CheckBoxComponentHandler()
                .build()
                .setName("split_print_old_lpn")
                .setLabel("")
                .setRequire("n")
                .addParams("y", messageHelper.get("wms.msg.1565"))
                .setDefaultValue(localRow.getString("local_prm_value"))
                .setHide(localRow.getString("hide"));
        formComponent.addComponent(printTypeCheckBoxComponent);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // The start page registers select_org_code as its current step with scan_lpn next; the
        // switch answers select_org_code by validating the org and showing the scan page.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                .setName("returnButton")
                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y"));
        // Writes the page and the params into result for the client.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 扫描lpn
     *
     * @param params
     * @param result
     */
    public void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // Scan form: Enter on the LPN/QR text box submits to the next step.
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        // Any non-empty split_print_old_lpn value adds the checked print option to the scan info
        // panel.
        if (params.existsAndNotEmpty("split_print_old_lpn")) {
            scanInfoComponent.addInfo("", messageHelper.get("wms.msg.1565"));//勾选
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "scan_lpn";
        String nextStep = "stock_qty";
        // Step chain goes back to select_org_code with stock_qty named next, though the scan_lpn
        // case decides which page actually follows.
        vo.addStep("select_org_code", currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(vo, params);
        // When isSkipSelectOrgStepToNext is present, hidden select-org, last-step and next-step
        // buttons are added after the return button.
        if (params.exists("isSkipSelectOrgStepToNext")) {
            vo.addButtonComponent(new ButtonComponentHandler()
                    .build()
                    .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                    .setName("returnButton")
                    .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler()
                            .build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton")
                            .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler()
                            .build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton")
                            .setHide("y"));
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    /**
     * 扫描lpn单拆垛输入数量：选择单LPN集合
     *
     * @param params
     * @param result
     */
    public void getPdaHtmlVoByLpnQty(DataRow params, DataRow result) {
        /**
         * 预置条码数量：
         */
        if (params.exists("ds_lpn_table")) {
            // Only the first table row is used: if several rows come back, rows after index 0 are
            // ignored. Its fields are copied onto params so the form, the info panel and the later
            // save all read one set of values.
            DataTable stirMtrlDtTable = params.getObject("ds_lpn_table", DataTable.class);
            // An empty selection stops here with the no-data message instead of failing on get(0).
            BusinessAssertion.isFalse(stirMtrlDtTable.isEmpty(), messageHelper.get("common.not.data.operator"));
            DataRow recStirRow = stirMtrlDtTable.get(0);
            params.setNumeric("lpn_qty", recStirRow.getNumeric("lpn_qty"));
            params.setString("lpn", recStirRow.getString("lpn"));
            params.setString("store_code", recStirRow.getString("store_code"));
            params.setString("mtrl_code", recStirRow.getString("mtrl_code"));
            params.setString("mtrl_name", recStirRow.getString("mtrl_name"));
            params.setString("mtrl_desc", recStirRow.getString("mtrl_desc"));
        }
        // The quantity box is named stock_qty and prefilled with lpn_qty, so submitting unchanged
        // takes the whole LPN. Entering less can trigger the old-label print on the success page.
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new NumberComponentHandler()
                        .build()
                        .setBaseDataOverride("number", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0416")), "stock_qty")
                        .setRequire("y")
                        .setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                        .setDefaultValue(params.getNumeric("lpn_qty")));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.lpn_qty"), params.getNumeric("lpn_qty"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "stock_qty";
        String nextStep = "scan_lpn";
        // The quantity page has scan_lpn on both sides of stock_qty, so the last-step button
        // returns to scanning.
        vo.addStep(nextStep, currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Only the last-step button is shown here; Enter on the quantity box submits.
        vo.addShowButtonComponent(new String[]{"lastButton"});
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 显示LPN明细表格供选择
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepStirDt(DataRow params, DataRow result) {
        // Rows are fetched from the given URL; store_code, lpn_id and org_code are given "y" as
        // the second column setting, unlike the other columns. The table name ds_lpn_table is the
        // key getPdaHtmlVoByLpnQty reads the selection from.
        TableComponent stirMtrlDtTable = new TableComponentHandler()
                .build()
                .setName("ds_lpn_table")
                .addColModel("lpn", "n", null, null)
                .addColModel("lpn_qty", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("storesub_code", "n", null, null)
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("lotno", "n", null, null)
                .addColModel("sku_code", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .addColModel("store_code", "y", null, null)
                .addColModel("lpn_id", "y", null, null)
                .addColModel("org_code", "y", null, null)
                .setUrl("wms/wmsBillMpManage/pdaMnProd/getDsLpnTable");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "before_stock_qty";
        String nextStep = "stock_qty";
        // Step chain goes back to scan_lpn, with before_stock_qty current and stock_qty next.
        vo.addStep("scan_lpn", currentStep, nextStep, "select_org_code");
        vo.addTableComponent(stirMtrlDtTable);
        vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds a yes/no dialog named comfir_mtrl_lpn; the answer comes back under that name, which
     * the scan_lpn case tests. Unlike the other builders, it writes pda_html_vo and pda_data into
     * result directly.
     */
    protected void setDefaultPdaHtmlVoByConfirm(DataRow result, DataRow pdaData) {
        StringBuilder builder = new StringBuilder(messageHelper.getAsFormat("wms.msg.0419",
                pdaData.getString("lpn")) + "\n");
        // mtrl_lpn must be a list of rows with mtrl_code and stock_qty. An empty list yields only
        // the heading and the closing line.
        List<DataRowImpl> list = (List<DataRowImpl>) pdaData.getObject("mtrl_lpn", ArrayList.class);
        int i = 0;
        // 最多列出前三条物料
        for (DataRow row : list) {
            // Caps the listing at three materials: with five rows, only rows 0 to 2 are added,
            // then the closing message.
            if (i >= 3) {
                break;
            }
            builder.append(messageHelper.getAsFormat("wms.msg.0420",
                    row.getString("mtrl_code"), row.getNumeric("stock_qty")) + "\n");

            i++;
        }
        builder.append(messageHelper.getAsFormat("wms.msg.0421"));
        PdaHtmlVo vo;
        final DialogComponent dialog = new ConfirmComponentHandler()
                .build()
                .setMessage(builder.toString())
                .setName("comfir_mtrl_lpn")
                .setYesOrNoBtn("y");
        vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        // The previous step comes from the step data sent in; after a yes the client goes on to
        // end_save.
        String lastStep = PdaUtils.getNextStep(pdaData);
        String currentStep = "scan_lpn";
        String nextStep = "end_save";
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", pdaData);
    }

    /**
     * 操作成功页面
     *
     * @param params
     * @param result
     */
    public void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // The success page shows the org, LPN and store_code left on params by the save step;
        // after end_save that is the last LPN's store_code.
        InfoComponent historyInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"));
        // For multi-material LPNs, one quantity/material block is added per mtrl_lpn row, each
        // followed by a blank separator entry. Otherwise a single block is built from params.
        if (params.existsAndNotEmpty("mtrl_lpn")) {
            List<DataRowImpl> list = (List<DataRowImpl>) params.getObject("mtrl_lpn", ArrayList.class);
            for (int i = 0; i < list.size(); i++) {
                historyInfoComponent.addInfo(messageHelper.get("wms.msg.0416"), list.get(i).getNumeric("stock_qty"))
                        .addInfo(messageHelper.get("column.mtrl_code"), list.get(i).getString("mtrl_code"))
                        .addInfo(messageHelper.get("column.mtrl_name"), list.get(i).getString("mtrl_name"))
                        .addInfo(messageHelper.get("column.mtrl_desc"), list.get(i).getString("mtrl_desc"))
                        .addInfo("", " ");
            }
        } else {
            historyInfoComponent.addInfo(messageHelper.get("wms.msg.0416"), params.getNumeric("stock_qty"))
                    .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                    .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                    .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // Every step slot except current points back to select_org_code, and the current step is
        // scan_lpn, so the flow restarts at scanning.
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        // A timed success tip closes after 2000 and skips to scan_lpn.
        vo.setDialogComponent(new ScanTipComponentHandler()
                .build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000));

        // Prints the old LPN label only in the single-LPN path, only when the checkbox is "y", and
        // only for a partial take. Example: lpn_qty 100, stock_qty 40 and checked gives a print;
        // stock_qty 100 gives none.
        if (params.notExists("mtrl_lpn") && NumberUtils.less(params.getNumeric("stock_qty"), params.getNumeric("lpn_qty")) && "y".equals(params.getString("split_print_old_lpn"))) {//勾选
            Params printData = new Params();
            printData.setString("print_old_lpn_id", params.getString("lpn_id"));
            printData.setLong("check_type", 1024L);
            DataRow queryPrintParams = DataRowImpl.create();
            queryPrintParams.setString("org_code", params.getString("org_code"));
            // The label template is looked up by org code alone.
            DataRow tempCodeRow = bsLpnCommonService.getPdaPrintLabelTempCode(queryPrintParams);
            printData.setObject("label_temp_code", tempCodeRow.getString("label_temp_code"));
            // Print data is attached to the existing tip dialog and pda_print runs after it.
            vo.getDialogComponent().setPrintData(printData).setAfterDialogFn("pda_print");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取加载 LPN 明细
     *
     * @param params
     * @return
     */

    public DataRow getDsLpnTable(DataRow params) {
        // Data source for the LPN detail table; passes through to the service.
        return wmsPdaMnProdNoRepMnLpnService.getDsLpnTable(params);
    }

    /**
     * 获取打印旧LPN本地配置
     *
     * @param params
     * @return
     */
    public DataRow getBsLocalPrmForSplitPrintOldLpn(DataRow params) {
        // Same lookup the start page uses to set the print checkbox default and visibility.
        return wmsPdaMnProdNoRepMnLpnService.getBsLocalPrmForSplitPrintOldLpn(params);
    }

    /**
     * 保存打印旧LPN本地配置
     *
     * @param params
     * @return
     */
    public DataRow saveBsLocalPrmForSplitPrintOldLpn(DataRow params) {
        // Saves the print-old-LPN setting that the start page later reads back.
        return wmsPdaMnProdNoRepMnLpnService.saveBsLocalPrmForSplitPrintOldLpn(params);
    }
}
