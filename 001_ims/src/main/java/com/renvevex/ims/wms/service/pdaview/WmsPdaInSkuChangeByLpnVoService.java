/*
 * Runs a PDA flow that changes the SKU recorded for a scanned pallet (LPN). The operator first
 * picks an org, a material and the target SKU, then scans LPNs. execute dispatches on the current
 * step and calls WmsInSkuChangeByLpnService for the checks and the change, and a private builder
 * writes the next page into result. Values from the first page travel in params, including hidden
 * name and description fields, and are echoed on the scan and end pages. When params carry the
 * select_detail flag after the LPN check, a detail table is shown and the change runs on the later
 * select_detail step.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInSkuChangeByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 入库-PDA-sku变更-基于LPN
 */
public class WmsPdaInSkuChangeByLpnVoService extends BaseService {


    /**
     * Performs every check and the SKU change; this class only orders those calls and builds the
     * pages.
     */
    @Autowired
    private WmsInSkuChangeByLpnService wmsInSkuChangeByLpnService;

    /**
     * Step names; the case labels in execute repeat these values as literals, so changing a
     * constant without its label breaks dispatch.
     */
    public static final String SELECT_ORG = "select_org";

    /**
     * Its value is scanner_sku, the step that receives LPN scans.
     */
    public static final String SCANNER_LPN = "scanner_sku";

    public static final String SELECT_DETAIL = "select_detail";


    public void execute(final DataRow params, final DataRow result) {

        // Each request handles one submitted step; an unknown step returns with result untouched.
        switch (PdaUtils.getCurrentStep(params)) {
            case "start":
                this.getSelectOrgForm(params, result);
                break;
            // No org or material check runs here; the first-page values go straight onto the scan
            // page.
            case "select_org":
                this.getScannerLpnForm(params, result);
                break;
            case "scanner_sku":

                // checkLpn runs on every scan before the select_detail flag is read; this class
                // never sets that flag itself.
                this.wmsInSkuChangeByLpnService.checkLpn(params, result);

                // Only the exact value select_detail routes to the detail table; an absent, empty
                // or different value takes the direct change path.
                if (params.existsAndNotEmpty("select_detail") &&
                        "select_detail".equals(params.getString("select_detail"))) {
                    this.getSelectDetailForm(params, result);
                } else {
                    //校验库存信息
                    this.wmsInSkuChangeByLpnService.checkLpn4Stock(params, result);
                    //校验批次和SKU
                    this.wmsInSkuChangeByLpnService.commonCheckLpn(params, result);
                    //执行切换SKU及SKU属性
                    this.wmsInSkuChangeByLpnService.changeSku(params, result);
                    //执行成功界面
                    this.getEndForm(params, result);
                }

                break;
            // Rechecks the LPN and batch/SKU before changing; unlike the direct path in
            // scanner_sku, checkLpn4Stock is not called here.
            case "select_detail":

                //校验LPN
                this.wmsInSkuChangeByLpnService.checkLpn(params, result);

                //校验批次和SKU
                this.wmsInSkuChangeByLpnService.commonCheckLpn(params, result);
                //执行切换SKU及SKU属性
                this.wmsInSkuChangeByLpnService.changeSku(params, result);
                //执行成功界面
                this.getEndForm(params, result);

                break;
            default:
                break;
        }

    }

    private void getEndForm(final DataRow params, final DataRow result) {
        final PdaHtmlVo vo = new PdaHtmlVo();


        // lpn_old_sku_code is never written by this class, so the panel shows what the service
        // calls left in params.
        final InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(this.messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(this.messageHelper.get("column.after_change_sku_code"), params.getString("after_change_sku_code"))
                .addInfo(this.messageHelper.get("column.after_change_sku_name"), params.getString("after_change_sku_name"))
                .addInfo(this.messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(this.messageHelper.get("column.lpn_old_sku_code"), params.getString("lpn_old_sku_code"))
                .addInfo(this.messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(this.messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
        vo.addInfoComponent(historyInfoComponent);

        final String lastStep = SELECT_ORG;
        final String currentStep = SCANNER_LPN;
        final String nextStep = SCANNER_LPN;
        final String returnStep = SELECT_ORG;
        // The end page records scanner_sku as both current and next step, with select_org for back
        // and return, so after the dialog it behaves as the scan page.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        // 弹窗组件
        vo.setDialogComponent(new ScanTipComponentHandler()
                .build()
                .setTag("scanTip")
                .setMessage(this.messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(SCANNER_LPN)
                .setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getSelectDetailForm(final DataRow params, final DataRow result) {

        // Rows are loaded from the selectDetail URL rather than taken from params; the colModel
        // list fixes which fields each row shows, and loc_stat is the only column given a third
        // argument.
        final TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", null, "detailtable");
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("lpn", "n", null, null);
        smdRecTableComponent.addColModel("lpn_qty", "n", null, null);
        smdRecTableComponent.addColModel("loc_stat", "n", "loc_stat", null);
        smdRecTableComponent.addColModel("fifo_date", "n", null, null);

        smdRecTableComponent.addColModel("lotno", "n", null, null);
        smdRecTableComponent.addColModel("sku_code", "n", null, null);
        smdRecTableComponent.addColModel("sku_name", "n", null, null);

        smdRecTableComponent.addColModel("sup_code", "n", null, null);
        smdRecTableComponent.addColModel("sup_name", "n", null, null);

        smdRecTableComponent.addColModel("cust_code", "n", null, null);
        smdRecTableComponent.addColModel("cust_name", "n", null, null);

        smdRecTableComponent.setUrl("/wms/wmsStockManageAttr/pdaInSkuChange/byLpn/selectDetail");

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = SELECT_DETAIL;
        final String nextStep = SCANNER_LPN;
        final String lastStep = SCANNER_LPN;
        final String returnStep = SELECT_ORG;
        // Back and next both point to scanner_sku, while return goes to select_org.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        vo.addTableComponent(smdRecTableComponent);
        // Reveals lastButton and okButton, which getSelectOrgForm declares hidden; okButton is the
        // one wired to submitNextStep.
        vo.addShowButtonComponent(new String[]{"lastButton", "okButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    private void getScannerLpnForm(final DataRow params, final DataRow result) {

        /* 托盘二维码 */
        final FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("scannerSkuForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        final InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(this.messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(this.messageHelper.get("column.after_change_sku_code"), params.getString("after_change_sku_code"))
                .addInfo(this.messageHelper.get("column.after_change_sku_name"), params.getString("after_change_sku_name"))
                .addInfo(this.messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(this.messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));


        // Next equals current, so each scan posts back to scanner_sku.
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = SCANNER_LPN;
        final String nextStep = SCANNER_LPN;
        final String lastStep = SELECT_ORG;
        final String returnStep = SELECT_ORG;
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);

        vo.addInfoComponent(scanInfoComponent);

        PdaUtils.addShowReturnButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getSelectOrgForm(final DataRow params, final DataRow result) {

        /* 货主选择框 */
        final FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.mtrl_code")).setName("mtrl_code")
                        .setSelectorCode("bs_mtrl"))

                .addComponent(new SelectorBoxComponentHandler().build().setLabel(this.messageHelper.get("column.after_change_sku_code")).setName("after_change_sku_code")
                        .setSelectorCode("bs_mtrl_sku_hd"))

                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("wms.msg.0851"))
                        .setName("scan_lpn_find_mtrl_code")
                        .setRequire("n")
                        .setTriggerOverride("enter")
                        .setFocus("y"))

                .addClearComponent(new String[]{"scan_lpn_find_mtrl_code"})
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("mtrl_name")
                        .setHide("y")
                        .setRequire("n"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("mtrl_desc")
                        .setHide("y")
                        .setRequire("n"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("after_change_sku_name")
                        .setHide("y")
                        .setRequire("n"))
        ;

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String lastStep = SELECT_ORG;
        final String currentStep = SELECT_ORG;

        final String nextStep = SCANNER_LPN;
        final String returnStep = SELECT_ORG;

        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        /* 按钮组件 */
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.button.ok")).setName("okButton").setTrigger("click").setAfterToolBtnFn("submitNextStep")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("wms.msg.0853")).setName("returnButton").setHide("y"))
        ;

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

}
