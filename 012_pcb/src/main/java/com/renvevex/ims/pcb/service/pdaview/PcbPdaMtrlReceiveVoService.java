/*
 * Runs the handheld (PDA) screen flow for receiving raw material at a plant by scanning a material
 * label code. saveByLpn reads the current step from params and dispatches to one of three cases.
 * The start case shows a plant selector, or auto-selects when the user has exactly one plant and
 * re-enters itself. The select_org_code case validates the plant and shows the scan form. The
 * scan_lpn case validates the scan, saves the receipt and shows a summary with a success dialog
 * that returns to scanning. The params and result DataRows are shared by all methods: params
 * carries state and service output between steps, and result receives the step view.
 */
package com.renvevex.ims.pcb.service.pdaview;

import com.renvevex.ims.common.service.pcb.onlinemtrlmanage.PcbMtrlReceiveService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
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
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.pcb.util.PcbPdaStepConstants;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 各厂区原材料收货
 *
 */
public class PcbPdaMtrlReceiveVoService extends BaseService {

    /**
     * Performs the plant check, scan check and receipt save. The end screen later reads values
     * these calls leave in params.
     */
    @Autowired
    private PcbMtrlReceiveService pcbMtrlReceiveService;

    // 通过条码(sn)
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // The step name decides which case runs. After the start case auto-selects a plant, it is
        // re-read on the recursive call.
        final String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                // 开始步骤
                case "start":
                    // Either writes the plant selector into result, or, for a single-plant user,
                    // only fills params and leaves result untouched.
                    getPdaHtmlVoByStartStep(params, result);
                    // For a single-plant user, params now carry current_step select_org_code and
                    // the chosen org_code. The recursive call therefore validates the plant and
                    // renders the scan form in the same request, instead of returning an empty
                    // result.
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        return saveByLpn(params, result);
                    } else {
                        return result;
                    }
                case PcbPdaStepConstants.MtrlReceive.SELECT_ORG_CODE:
                    // Validation runs before the scan form is built, so a rejected plant produces
                    // no scan screen. A ClientConfirmException from here is turned into a
                    // confirmation reply by the catch below.
                    pcbMtrlReceiveService.checkStepOrgCode(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    return result;
                // 扫描条码步骤
                case PcbPdaStepConstants.MtrlReceive.SCAN_LPN:
                    // type 1 and aopt_src_type 1001 reach the receive service only through params.
                    // Each is set just before the call that follows it and must stay in that
                    // order.
                    params.setInt("type", 1);
                    pcbMtrlReceiveService.checkStepScanLpn(params);
                    params.setInt("aopt_src_type", 1001);
                    // Must run after checkStepScanLpn and before getPdaHtmlVoByStepEnd. The end
                    // screen reads abs_lpn_stock, lpn and pmn_code from params, and this method
                    // never sets those itself.
                    pcbMtrlReceiveService.pcbSaveMtrlReceive(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    return result;
                // An unrecognised step name leaves result as it was and returns it.
                default:
                    break;
            }
        } catch (final ClientConfirmException e) {
            // Any step that raises a confirmation exception returns the converted confirmation
            // view instead of a step view.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;

    }

    // 开始步骤
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 查询用户可选择的工厂
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // Exactly one selectable plant: the selector is skipped, and the plant is written into
        // params and checked against ims_org. The current and next steps are set so that saveByLpn
        // can continue straight to the plant step. With zero or several plants the selector form
        // below is shown.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params,
                    3L);
            params.setString("current_step", PcbPdaStepConstants.MtrlReceive.SELECT_ORG_CODE);
            params.setString("next_step", PcbPdaStepConstants.MtrlReceive.SCAN_LPN);
            return;
        }
        // The required plant selector defaults to the user's default plant and lists values from
        // the ims_org selector.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org").setRequire("y")
                        .setValueType("s"));
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = PcbPdaStepConstants.MtrlReceive.SELECT_ORG_CODE;
        final String nextStep = PcbPdaStepConstants.MtrlReceive.SCAN_LPN;
        // Registers the plant step as current with scan_lpn as its next step. The step model has
        // to exist before setInitButton, which reads its current step.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Adds the three navigation buttons for this step, of which only nextButton is visible.
        this.setInitButton(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 设置初始化按钮组件
    private void setInitButton(PdaHtmlVo vo) {
        // The button set depends on the step model already stored in vo. Callers must call addStep
        // first, or there is no current step to switch on.
        final String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // 选择工厂步骤
            case PcbPdaStepConstants.MtrlReceive.SELECT_ORG_CODE:
                // On the plant step, returnButton and lastButton are created hidden and nextButton
                // is shown. Later steps only reveal buttons by name, so these three are defined
                // here.
                vo.addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                .setName("returnButton").setHide("y"))
                        .addButtonComponent(
                                new ButtonComponentHandler().build()
                                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                        .setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                                .setHide("n"));
                break;
            case PcbPdaStepConstants.MtrlReceive.SCAN_LPN:
                // The scan step only un-hides returnButton, letting the operator go back and pick
                // another plant.
                vo.addShowButtonComponent("returnButton");
                break;
            default:
                break;

        }
    }

    // 扫描条码步骤
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // A single required, focused text box for the label code. Pressing enter submits the next
        // step, so a scanner that sends enter after the code posts the scan at once.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // Shows the plant chosen in the previous step, taken from params.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
                .setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = PcbPdaStepConstants.MtrlReceive.SCAN_LPN;
        // Makes scan_lpn the current step and points its backward links at select_org_code, so
        // returning leads to plant selection.
        vo.addStep(PcbPdaStepConstants.MtrlReceive.SELECT_ORG_CODE, currentStep, currentStep,
                PcbPdaStepConstants.MtrlReceive.SELECT_ORG_CODE);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Because the current step is now scan_lpn, this only reveals returnButton.
        this.setInitButton(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 结束步骤
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Reads the stock record that the scan check or save left in params. Its fields fill the
        // summary of the last operation.
        DataRow lpnData = (DataRow) params.getObject("abs_lpn_stock", DataRowImpl.class);
        // Optional text fields fall back to blank. Dates are shown as yyyy-MM-dd only when
        // present, so a record with no mf_date shows an empty value rather than failing to format.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                // 组织代码
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                // 原材料条码
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                // 数量
                .addInfo(messageHelper.get("column.lpn_qty"), lpnData.getNumeric("lpn_qty"))
                // 原材料
                .addInfo(messageHelper.get("column.mtrl_code"), lpnData.getString("mtrl_code"))
                // 名称
                .addInfo(messageHelper.get("column.mtrl_name"), lpnData.getString("mtrl_name"))
                // 描述
                .addInfo(messageHelper.get("column.mtrl_desc"),
                        PdaUtils.getStringOrBlank(lpnData, "mtrl_desc"))
                // 制造日期
                .addInfo(messageHelper.get("column.mf_date"),
                        lpnData.existsAndNotEmpty("mf_date")
                                ? DateTimeUtils.format(lpnData.getDate("mf_date"),
                                "yyyy-MM-dd")
                                : "")
                // 有效日期
                .addInfo(messageHelper.get("column.exp_date"),
                        lpnData.existsAndNotEmpty("exp_date")
                                ? DateTimeUtils.format(lpnData.getDate("exp_date"),
                                "yyyy-MM-dd")
                                : "")
                // 流水号
                .addInfo(messageHelper.get("column.pmn_code"),
                        PdaUtils.getStringOrBlank(params, "pmn_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        // The end view stays on scan_lpn as its current step, so the next scan is processed by the
        // same scan case.
        final String currentStep = PcbPdaStepConstants.MtrlReceive.SCAN_LPN;
        vo.addStep(PcbPdaStepConstants.MtrlReceive.SELECT_ORG_CODE, currentStep, currentStep,
                PcbPdaStepConstants.MtrlReceive.SCAN_LPN);
        vo.addInfoComponent(historyInfoComponent);
        // pmn_code is passed to the dialog as temporary data, so it is carried along when the
        // dialog returns to the scan step.
        Params tempData = new Params();
        tempData.setString("pmn_code", params.getString("pmn_code"));
        // The success dialog clears the lpn_qrcode box and skips back to scan_lpn, with a close
        // time of 2000. This gives the operator an empty scan box for the next label without a
        // manual step.
        vo.setDialogComponent(
                new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep").setSkipToStep(PcbPdaStepConstants.MtrlReceive.SCAN_LPN)
                        .addClearComponent("lpn_qrcode").setTempData(tempData).setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
