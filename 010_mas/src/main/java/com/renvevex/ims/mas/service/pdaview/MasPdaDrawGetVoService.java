/*
 * Runs a four-screen PDA workflow for recording drawing pickups: choose organization and
 * recipient, scan a drawing code, enter the quantity taken, then save and return to scanning.
 * drawGet reads the step name from the request, calls the matching MasDrawGetService checks, and
 * passes the same params and result rows to one private builder. That builder assembles a
 * PdaHtmlVo of form, info panels and buttons and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The class keeps no per-request fields, so every value shown on
 * later screens is read from the incoming params. A ClientConfirmException from any check or from
 * the save becomes a confirm response instead of a screen.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.drawmanage.MasDrawGetService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA VO：图纸领取
 * 前置服务：masDrawGetService : MasDrawGetService
 *
 */
public class MasPdaDrawGetVoService extends BaseService {

    /**
     * Supplies the per-step checks and the final save; drawGet calls them before building the next
     * screen, so if one throws, that screen is never built.
     */
    @Autowired
    private MasDrawGetService masDrawGetService;

    /**
     * 图纸领取
     *
     * @param params - 画面参数
     * @param result - 画面控制
     * @return 返回操作结果
     */
    public DataRow drawGet(DataRow params, final DataRow result) {
        // The step received is the one named by the screen being submitted; for example, the start
        // screen is built as select_get_by, so submitting it arrives here as select_get_by.
        String currentStep = PdaUtils.getCurrentStep(params);

        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // Validates the recipient chosen on the first screen, then shows the drawing-code
                // scan screen.
                case "select_get_by":
                    masDrawGetService.checkGetBy(params);
                    getPdaHtmlVoByScanDrawCode(params, result);
                    break;
                // Validates the scanned drawing code, then shows the quantity screen.
                case "scan_draw_code":
                    masDrawGetService.checkDrawCode(params);
                    getPdaHtmlVoByInputGetQty(params, result);
                    break;
                // The final submission re-runs the recipient and drawing checks on this request's
                // params alongside the quantity check, so the save runs only when all three pass
                // within the same call.
                case "input_get_qty":
                    masDrawGetService.checkGetBy(params);
                    masDrawGetService.checkDrawCode(params);
                    masDrawGetService.checkGetQty(params);
                    masDrawGetService.saveDrawGetInfo(params);

                    // After saving, the scan screen is rebuilt with a success dialog, so the
                    // operator can scan the next drawing without choosing the recipient again.
                    getPdaHtmlVoByEnd(params, result);
                    break;
                // An unrecognised step leaves result untouched and builds no screen.
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException ex) {
            return PdaUtils.convertToConfirmVoDefault(ex, params, result);
        }
    }

    /**
     * Adds the three toolbar buttons only when the vo is on the select_get_by step; its one
     * caller, the start builder, always sets that step. Later screens do not add buttons again but
     * name them through addShowButtonComponent.
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();

        // ID：select_get_by
        if ("select_get_by".equals(currentStep)) {
            // The select_get_by button is hidden and, when clicked, runs skipToStep back to
            // select_get_by. lastButton is hidden and nextButton is visible, so the first screen
            // offers only the next-step button.
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("mas.msg.0002"))
                    .setName("select_get_by")
                    .setHide("y")
                    .setTrigger("click")
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_get_by"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.laststep"))
                    .setName("lastButton")
                    .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                    .setName("nextButton")
                    .setHide("n"));
        }
    }

    /**
     * Builds the first screen: an organization selector preset to the user's default org for
     * "select", a recipient selector fed by bs_emp, and an em_name span that is not required.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.get_by")).setName("get_by").setSelectorCode("bs_emp"))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.mas_get_name")).setName("em_name").setRequire("n"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_get_by";
        String nextStep = "scan_draw_code";
        // Registers the screen as select_get_by with next step scan_draw_code, which routes its
        // submission into the select_get_by branch of drawGet.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the scan screen: one required, focused text box for draw_code whose enter key
     * triggers submitNextStep, plus an info panel.
     */
    private void getPdaHtmlVoByScanDrawCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("draw_code"))).setName("draw_code")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Organization, recipient and name are echoed from the submitted params as they are, not
        // looked up again.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("get_by"), params.getString("get_by"))
                .addInfo(messageHelper.getColumn("mas_get_name"), params.getString("em_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_draw_code";
        String nextStep = "input_get_qty";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Shows the select_get_by button so the operator can go back to recipient selection.
        vo.addShowButtonComponent("select_get_by");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the quantity screen: a required, focused integer input for get_qty whose enter key
     * submits, plus details of the scanned drawing.
     */
    private void getPdaHtmlVoByInputGetQty(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("get_qty"))).setName("get_qty")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // The quantity row joins both labels and both values with "/"; for example, draw_qty "10"
        // and draw_get_qty "3" display as "10/3".
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.getColumn("draw_code"), params.getString("draw_code"))
                .addInfo(messageHelper.getColumn("draw_name"), params.getString("draw_name"))
                .addInfo(messageHelper.getColumn("draw_qty") + "/" + messageHelper.getColumn("draw_get_qty"), params.getString("draw_qty") + "/" + params.getString("draw_get_qty"));
        // The wp and dev rows are optional and are added only when the key exists and is
        // non-empty, so drawings without them show no blank rows.
        if (params.existsAndNotEmpty("wp_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code"));
        }
        if (params.existsAndNotEmpty("wp_name")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name"));
        }
        if (params.existsAndNotEmpty("dev_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("dev_code"), params.getString("dev_code"));
        }
        if (params.existsAndNotEmpty("dev_name")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("dev_name"), params.getString("dev_name"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "input_get_qty";
        String nextStep = "scan_draw_code";
        // Unlike the other screens, addStep receives scan_draw_code in its first, third and fourth
        // positions and input_get_qty only in the second, while the result is still converted for
        // input_get_qty.
        vo.addStep(nextStep, currentStep, nextStep, nextStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Both the back-to-recipient button and lastButton are shown on this screen.
        vo.addShowButtonComponent("select_get_by", "lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen shown after a successful save. It has the same scan form and info panel as
     * the scan screen and uses scan_draw_code as both current and next step, so the next scan goes
     * through the scan_draw_code branch again with the recipient kept.
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("draw_code"))).setName("draw_code")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("get_by"), params.getString("get_by"))
                .addInfo(messageHelper.getColumn("mas_get_name"), params.getString("em_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_draw_code";
        String nextStep = "scan_draw_code";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("select_get_by", "lastButton");

        // Summarises the record just saved, including the quantity, from params, and applies the
        // same optional rule to the wp and dev rows.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("get_by"), params.getString("get_by"))
                .addInfo(messageHelper.getColumn("mas_get_name"), params.getString("em_name"))
                .addInfo(messageHelper.getColumn("get_qty"), params.getString("get_qty"))
                .addInfo(messageHelper.getColumn("draw_code"), params.getString("draw_code"))
                .addInfo(messageHelper.getColumn("draw_name"), params.getString("draw_name"));
        if (params.existsAndNotEmpty("wp_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code"));
        }
        if (params.existsAndNotEmpty("wp_name")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name"));
        }
        if (params.existsAndNotEmpty("dev_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("dev_code"), params.getString("dev_code"));
        }
        if (params.existsAndNotEmpty("dev_name")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("dev_name"), params.getString("dev_name"));
        }
        vo.addInfoComponent(historyInfoComponent);
        // The success dialog skips back to scan_draw_code and clears draw_code, so the next scan
        // starts from an empty box. It closes after 2000, in whatever unit the dialog component
        // uses.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("draw_code")
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
