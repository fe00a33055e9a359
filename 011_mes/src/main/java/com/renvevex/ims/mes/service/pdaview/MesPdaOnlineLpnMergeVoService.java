/*
 * Drives a handheld (PDA) screen flow that merges several scanned LPNs. The flow is: pick an
 * organisation, scan LPNs one at a time, request a merge, confirm it, then show a result screen.
 * execute dispatches on the current step found in params and builds each screen as a PdaHtmlVo,
 * which PdaUtils converts into result. The state shared between calls lives in params: org_code,
 * the scan_lpn_list table of scanned rows, and the merge and confirm flags. Validation, saving and
 * material lookups are delegated to MesOnlineLpnMergeService.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineLpnMergeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaOnlineLpnMergeVoService extends BaseService {

    /**
     * Validates each scan, checks and saves the merge, and looks up material data that decides
     * whether the SKU line is shown.
     */
    @Autowired
    private MesOnlineLpnMergeService mesOnlineLpnMergeService;
    /**
     * Supplies the mesp0008 phase parameter, which decides whether the workpoint/device/position
     * line is shown.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Returns the result row filled with the next screen. A ClientConfirmException raised anywhere
     * in the switch becomes a confirmation dialog instead of a screen.
     */
    public DataRow execute(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    this.getSelectOrgForm(params, result);
                    // With exactly one organisation, getSelectOrgForm sets select_org_skip_to_next
                    // to y and rewrites current_step to select_org_code. The recursive call then
                    // lands in the select_org_code case and builds the scan form straight away.
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        this.execute(params, result);
                    }
                    break;
                case "select_org_code":
                    this.getScanLpnForm(params, result);
                    break;
                case "scan_lpn_one":
                    // The first scan is validated before the form is rebuilt. The rebuilt form
                    // reads scan_lpn_list from params to pick the next step.
                    mesOnlineLpnMergeService.checkLpn(params);
                    this.getScanLpnForm(params, result);
                    break;
                default:
                    // The default case covers every later scan step. The confirm flag is tested
                    // before the merge flag, so a confirmed merge is saved rather than re-checked;
                    // with neither flag set the input is treated as another scan.
                    if (params.exists("confirm") && "y".equals(params.getString("confirm"))) {
                        mesOnlineLpnMergeService.insertDb(params);
                        this.getEndForm(params, result);
                        break;
                    }
                    if (params.exists("merge") && "y".equals(params.getString("merge"))) {
                        mesOnlineLpnMergeService.checkMerge(params);
                        // The last row of scan_lpn_list is taken as the most recent LPN. Its code
                        // fills the confirmation message.
                        DataTable dsLpn = params.getObject("scan_lpn_list", DataTable.class);
                        DataRow currentLpn = dsLpn.get(dsLpn.size() - 1);
                        String mergeInfo = messageHelper.getAsFormat("mes.msg.0451", new Object[]{currentLpn.getString("lpn")});
                        // This exception is named "confirm", the same flag tested above. The catch
                        // below turns it into a dialog rather than letting it escape.
                        throw new ClientConfirmException("confirm", mergeInfo);
                    }
                    mesOnlineLpnMergeService.checkLpn(params);
                    this.getScanLpnForm(params, result);
                    break;
            }
            return result;
        } catch (ClientConfirmException error) {
            return PdaUtils.convertToConfirmVoDefault(error, params, result);
        }
    }

    /**
     * Builds the success screen after insertDb. The header comes from the last scanned row, and
     * the count and quantity cover all rows.
     */
    private void getEndForm(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        DataTable dsLpn = params.getObject("scan_lpn_list", DataTable.class);
        DataRow dsMnLpn = dsLpn.get(dsLpn.size() - 1);
        // Adds remain_qty over every scanned row. For rows of 10, 5 and 2.5 the sum is 17.5, shown
        // with the LPN code and again with the row count.
        BigDecimal sumRemainQty = dsLpn.stream().map(e -> e.getNumeric("remain_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo").setTag("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("mes.msg.0453"), messageHelper.getAsFormat("wms.msg.0032", new Object[]{dsMnLpn.getString("lpn"), sumRemainQty}))
                .addInfo(messageHelper.get("column.mo_code"), dsMnLpn.getString("mn_code"), "mnCode")
                .addInfo(messageHelper.get("column.mtrl_code"), dsMnLpn.getString("mtrl_code"), "mtrlCode");
        if (dsMnLpn.existsAndNotEmpty("pl_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.pl_code"), dsMnLpn.getString("pl_code"), "pl_code");
        }

        // The workpoint line appears only when mesp0008 is 1 for the row's org and phase. It joins
        // three codes with slashes, for example "W1/D2/P3".
        boolean mesp0008 = bsPhasePrmService.getInt(dsMnLpn.getString("org_code"), dsMnLpn.getString("phase_code"), "mesp0008", false) == 1;
        if (mesp0008) {
            historyInfoComponent.addInfo(messageHelper.get("mes.msg.0759"), dsMnLpn.getString("wp_code") + "/" + dsMnLpn.getString("dev_code") + "/" + dsMnLpn.getString("pos_code"), "wdpCode");
        }

        DataRow dataRow = mesOnlineLpnMergeService.getBsMtrl(dsMnLpn);
        // The SKU line is added only when the material row's is_use_sku equals "y"; any other
        // value, including null, hides it.
        if ("y".equals(dataRow.getString("is_use_sku"))) {
            historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), dsMnLpn.getString("sku_code"), "skuCode");
        }
        historyInfoComponent.addInfo(messageHelper.get("mes.msg.0447"), messageHelper.getAsFormat("wms.msg.0032", new Object[]{Integer.valueOf(dsLpn.size()), sumRemainQty}), "countQty");
        // A label-less line used as a heading before the list of merged LPNs that follows.
        historyInfoComponent.addInfo(null, messageHelper.get("mes.msg.0450"));

        // One line per scanned LPN, in scan order.
        dsLpn.stream().forEach(e -> historyInfoComponent.addInfo(messageHelper.get("column.lpn"), e.getString("lpn")));
        List<String> list = new ArrayList<>();
        list.add("scan_lpn");

        // All three steps point to scan_lpn_one, so after success the flow restarts at the first
        // scan.
        String beforeStep = "scan_lpn_one";
        String currentStep = "scan_lpn_one";
        String returnStep = "scan_lpn_one";
        vo.addStep(beforeStep, currentStep, currentStep, returnStep);

        // The tip closes after 2000 ms and jumps to scan_lpn_one. The list clears the scan_lpn
        // field so the next scan starts empty.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn_one")
                .setCloseTime(2000).setClears(list));

        vo.addInfoComponent(historyInfoComponent);

        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        vo.setCacheComponent(cacheComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the scan form. When scan_lpn_list exists, it also shows a summary from the last row
     * and the list of every scanned LPN; it then picks step names from the list size.
     */
    private void getScanLpnForm(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
                        "common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                        .setName("scan_lpn").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        PdaHtmlVo vo = new PdaHtmlVo();
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),"orgCode");
        // Starts empty so that before the first scan the size is 0 and the step stays
        // scan_lpn_one.
        DataTable dsLpn = new DataTable();
        boolean exists = params.exists("scan_lpn_list");
        if (exists) {
            dsLpn = params.getObject("scan_lpn_list", DataTable.class);
            DataRow dsMnLpn = dsLpn.get(dsLpn.size() - 1);
            scanInfoComponent.appendScanInfo(messageHelper.get("column.mo_code"), dsMnLpn.getString("mn_code"), "mnCode");
            scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_code"), dsMnLpn.getString("mtrl_code"), "mtrlCode");
            if (dsMnLpn.existsAndNotEmpty("pl_code")) {
                scanInfoComponent.appendScanInfo(messageHelper.get("column.pl_code"), dsMnLpn.getString("pl_code"), "pl_code");
            }

            boolean mesp0008 = bsPhasePrmService.getInt(dsMnLpn.getString("org_code"), dsMnLpn.getString("phase_code"), "mesp0008", false) == 1;
            if (mesp0008) {
                scanInfoComponent.appendScanInfo(messageHelper.get("mes.msg.0759"), dsMnLpn.getString("wp_code") + "/" + dsMnLpn.getString("dev_code") + "/" + dsMnLpn.getString("pos_code"), "wdpCode");
            }

            DataRow dataRow = mesOnlineLpnMergeService.getBsMtrl(dsMnLpn);
            if ("y".equals(dataRow.getString("is_use_sku"))) {
                scanInfoComponent.appendScanInfo(messageHelper.get("column.sku_code"), dsMnLpn.getString("sku_code"), "skuCode");
            }

            BigDecimal sumRemainQty = dsLpn.stream().map(e -> e.getNumeric("remain_qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
            // Shows the row count and the summed remain_qty. With two rows holding 4 and 6 the
            // line is formatted from 2 and 10.
            scanInfoComponent.appendScanInfo(messageHelper.get("mes.msg.0447"), messageHelper.getAsFormat("wms.msg.0032", new Object[]{dsLpn.size(), sumRemainQty}), "countQty");

            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
            scanRecInfoComponent.setBaseData(messageHelper.get("wms.msg.0311"), "recInfo");
            scanRecInfoComponent.setTag("infos").setName("recInfo");

            dsLpn.stream().forEach(e -> scanRecInfoComponent.addInfo(messageHelper.get("column.lpn"), e.getString("lpn")));

            vo.addInfoComponent(scanInfoComponent);
            vo.addInfoComponent(scanRecInfoComponent);
        }
        // the step name follows the number of LPNs scanned so far
        String beforeStep = "scan_lpn_one";
        String currentStep = "scan_lpn_one";
        // For example, size 2 gives beforeStep scan_lpn_two and currentStep scan_lpn_three, and
        // size 5 moves to scan_lpn. Any size not listed, including 0, leaves both at scan_lpn_one.
        switch (dsLpn.size()) {
            case 1:
                currentStep = "scan_lpn_two";
                break;
            case 2:
                beforeStep = "scan_lpn_two";
                currentStep = "scan_lpn_three";
                break;
            case 3:
                beforeStep = "scan_lpn_three";
                currentStep = "scan_lpn_four";
                break;
            case 4:
                beforeStep = "scan_lpn_four";
                currentStep = "scan_lpn_five";
                break;
            case 5:
                currentStep = "scan_lpn";
                beforeStep = "scan_lpn_five";
                break;
        }

        // The return step is always select_org_code, so going back from any scan step returns to
        // organisation selection.
        String returnStep = "select_org_code";
        vo.addStep(beforeStep, currentStep, currentStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Must run after addStep, because setButtonComponent reads the current step from the vo.
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * With exactly one permitted organisation it fills params and returns without building a
     * screen, leaving result for the recursive call in execute. Otherwise it builds a selector
     * that defaults to the user's default org.
     */
    private void getSelectOrgForm(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));

            // Validates the chosen org_code against ims_org before the steps are rewritten.
            this.checkHelper.checkData("ims_org", params, 3L);

            // Setting both steps to select_org_code is what sends the recursive execute call into
            // the scan form case.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "select_org_code");
            return;
        }
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        // Every step slot is the selection step itself, so this screen has nowhere else to go back
        // to.
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        vo.setFormComponent(formComponent);

        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Adds all four buttons hidden, then reveals the ones that fit the vo's current step.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();

        vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                        .setHide("y")).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                        .setHide("y")).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton")
                        .setHide("y")).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.0029")).setName("mergeButton")
                        .setHide("y"));

        switch (currentStep) {
            case "select_org_code":
                // Only the next button is shown on the selection screen.
                vo.addShowButtonComponent(new String[] {"nextButton"});
                break;
            case "scan_lpn_one":
                // The return button is hidden when organisation selection was skipped, since there
                // is no choice to go back to.
                if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    vo.addShowButtonComponent(new String[] {"returnButton"});
                }
                break;
            default:
                // From the second scan step on, going back and merging are both offered. The merge
                // button shows only once at least one LPN has been scanned.
                vo.addShowButtonComponent(new String[] {"lastButton"});
                vo.addShowButtonComponent(new String[] {"mergeButton"});
                if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    vo.addShowButtonComponent(new String[] {"returnButton"});
                }
                break;
        }
    }
}
