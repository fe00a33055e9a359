/*
 * Runs the handheld-terminal flow for taking an LPN offline: choose an org, scan an LPN, then show
 * what was recorded. lpnOffline dispatches on the current step. The start step may skip org
 * selection, scan_org validates the org and shows the scan form, and scan_lpn validates and saves
 * the scan. The scan_lpn branch hands a freshly created row through params under "row" to the
 * result builder, which removes it again before the screen is written into result.
 * ClientConfirmException from any step is turned into a confirmation response.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaLpnOfflineVoService extends BaseService {
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;
    @Autowired
    private FormatHelper formatHelper;

    /**
     * lpn下架
     */
    public DataRow lpnOffline(DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);

        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "scan_org":
                    this.mesLpnOfflineService.checkStepOrgCode(params);
                    this.getPdaHtmlVoByLpn(result, params);
                    break;
                case "scan_lpn":
                    // A new row is made for each scan. checkLpnQrcode receives it before
                    // saveLpnQrcode, and the result screen reads org, material, order and device
                    // fields from it.
                    DataRow row = new DataRowImpl();
                    this.mesLpnOfflineService.checkLpnQrcode(params, row);
                    this.mesLpnOfflineService.saveLpnQrcode(params, row);
                    // The row travels to the screen builder through params and is removed there
                    // before output.
                    params.setObject("row", row);
                    this.getPdaHtmlVoByStepLpn(result, params);
            }

            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = this.authorityHelper.getOrgList("select");
        // With exactly one selectable org there is nothing to choose. For example, a user limited
        // to one org goes straight to the LPN scan screen.
        if (orgCodes.size() == 1) {
            // 只有一个组织时直接跳到下一步
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // The auto-picked org is still validated against ims_org before the flow moves on.
            this.checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "scan_org");
            // Setting current_step to scan_org and re-entering lpnOffline runs the scan_org
            // branch. That branch checks the org and builds the scan screen into the same result.
            // The inner call catches its own ClientConfirmException.
            this.lpnOffline(params, result);
        } else {
            // The org is required here, so the scan_org step always receives an org_code chosen on
            // this form.
            FormComponent formComponent = (new FormComponentHandler()).build().setLabel("").setName("selectOrgCodeForm").addComponent((new SelectorBoxComponentHandler()).build().setLabel(this.messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(this.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y").setValueType("s"));
            PdaHtmlVo vo = new PdaHtmlVo();
            String currentStep = "scan_org";
            String intoStep = "scan_lpn";
            vo.addStep(currentStep, currentStep, intoStep, currentStep);
            vo.setFormComponent(formComponent);
            // The return, last and next buttons are created only on this screen. The later screens
            // just ask for returnButton to be shown by name.
            vo.addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
            PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        }

    }

    private void getPdaHtmlVoByLpn(DataRow result, DataRow params) {
        FormComponent formComponent = (new FormComponentHandler()).build().setName("scanForm").setScanForm("y").addComponent((new TextBoxComponentHandler()).build().setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // Only the org is shown above the scan box, since no LPN has been processed yet.
        InfoComponent scanInfoComponent = (new InfosComponentHandler()).build().setLabel("").setName("scanInfo").addInfo(this.messageHelper.getColumn("org_code"), params.getString("org_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // The scan screen returns to scan_org, which is where the org can be changed.
        vo.addStep("scan_org", currentStep, currentStep, "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent(new String[]{"returnButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepLpn(DataRow result, DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Most fields come from the row filled during the check and save. The LPN comes from
        // params, the operator is the current user, and the time is the formatted server time.
        // Device and position are joined with a slash, for example "D1/P2".
        InfoComponent scanInfoComponent = (new AppendInfosComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo").addInfo(this.messageHelper.getColumn("org_code"), row.getString("org_code")).addInfo(this.messageHelper.getColumn("lpn"), params.getString("lpn")).addInfo(this.messageHelper.getColumn("mtrl_code"), row.getString("mtrl_code")).addInfo(this.messageHelper.getColumn("mtrl_name"), row.getString("mtrl_name")).addInfo(this.messageHelper.getColumn("mes_ud_qty"), row.getNumeric("ud_qty")).addInfo(this.messageHelper.getColumn("ud_by"), this.requestHelper.getUser().getUserCode()).addInfo(this.messageHelper.getColumn("ud_date"), this.formatHelper.formatDateTime(this.masterDaoHelper.getServerDateTime())).addInfo(this.messageHelper.getColumn("mo_code"), row.getString("mo_code")).addInfo(this.messageHelper.getColumn("pl_code"), row.getString("pl_code")).addInfo(this.messageHelper.getColumn("wp_code"), row.getString("wp_code")).addInfo(this.messageHelper.getColumn("dev_code") + "/" + this.messageHelper.getColumn("pos_code"), row.getString("dev_code") + "/" + row.getString("pos_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("scan_org", currentStep, "scan_lpn", "scan_org");
        vo.addInfoComponent(scanInfoComponent);
        // The tip closes by itself after 2000, jumps back to scan_lpn and clears the scan box, so
        // scanning can continue without a tap.
        vo.setDialogComponent((new ScanTipComponentHandler()).build().setTag("scanTip").setMessage(this.messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").addClearComponent(new String[]{"lpn_qrcode"}).setCloseTime(2000));
        vo.addShowButtonComponent(new String[]{"returnButton"});
        // The temporary row is dropped before params are passed to convertToStepVueJsonObj.
        params.remove("row");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

}
