/*
 * Runs a multi-step PDA screen where an organization is chosen first and LPNs are then scanned one
 * at a time, with each scan checked and saved through WmsMsdManageService. The public dispatcher
 * reads the current step from params. It then either renders the next screen into result or checks
 * and saves a scanned LPN before rendering the outcome. Every render builds a PdaHtmlVo from form,
 * info, button and dialog components and writes it into result through PdaUtils. The params row is
 * shared state: the start step writes org_code into it, and the result builder reads the row the
 * service leaves there and then removes it.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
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

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 结帖清除
 */
public class WmsPdaMsdManageBtmClearVoService extends BaseService {

  @Autowired
  private WmsMsdManageService wmsMsdManageService;

  /**
   * 结帖清除-下一步
   *
   * @param params 参数
   * @param result 返回列表界面
   * @return 列表
   */
  public DataRow disposeCheckBtmClearLpn(DataRow params, final DataRow result) {
    // The step name picks the branch; an unrecognized step falls to default, and result is
    // returned without this method adding anything.
    String currentStep = PdaUtils.getCurrentStep(params);

    try {
      switch (currentStep) {
        case "start":
          this.getPdaHtmlVoByStartStep(params, result);
          break;
        case "select_org_code":
          this.checkStepOrgCode(params);
          this.getPdaHtmlVoByStepScanLpn(result, params);
          break;
        case "scan_lpn":
          // The check runs before the save, so if the check throws, the LPN is not saved and no
          // result page is built.
          this.wmsMsdManageService.disposeCheckBtmClearLpn(params);
          this.wmsMsdManageService.disposeSaveBtmClearLpn(params);
          // The outcome page is built only after a successful save, from the data the service
          // returns for this LPN.
          this.getPdaHtmlByScanLpn(params, result);
          break;
        default:
          break;
      }
      return result;
    } catch (ClientConfirmException e) {
      // A ClientConfirmException from the check, the save or a render is turned into a
      // confirmation reply instead of propagating.
      return PdaUtils.convertToConfirmVoDefault(e, params, result);
    }
  }

  /**
   * 结帖清除-扫描LPN
   */
  private void getPdaHtmlVoByStepScanLpn(DataRow result, DataRow params) {
    // Builds the scan form around a single required, focused lpn_qrcode field.
    FormComponent formComponent = new FormComponentHandler().build()
        .setName("scanForm").setScanForm("y")
        .addComponent(new TextBoxComponentHandler().build()
        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
            this.messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode")
        .setRequire("y").setFocus("y").setTriggerOverride("enter")
        .setAfterToolBtnFnOverride("submitNextStep"));

    // Shows the chosen organization above the scan field so the operator can see which
    // organization is active.
    InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
        .setName("scanInfo").addInfo(this.messageHelper.get("column.org_code"),
            params.getString("org_code"));

    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "scan_lpn";
    vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);
    PdaUtils.addShowReturnButton(vo, params);
    // Renders with scan_lpn as the current step, which is the step the dispatcher handles by
    // checking and saving.
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 检查组织代码
   *
   * @param params 参数
   */
  private void checkStepOrgCode(DataRow params) {
    this.wmsMsdManageService.checkOrgCode(params);
  }

  /**
   * getPdaHtmlVoByStartStep
   *
   * @param params 参数
   * @param result result
   */
  private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
    // Organizations the user may select; exactly one of them lets the picker be skipped.
    Collection<String> orgCodes = this.authorityHelper.getOrgList("select");
    // With a single organization, org_code is filled in and checked, and the dispatcher is
    // re-entered with current_step set to select_org_code, so the scan page is rendered into the
    // same result.
    if (orgCodes.size() == 1) {
      params.setString("select_org_skip_to_next", "y");
      params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
      this.checkHelper.checkData("ims_org", params, 9L);
      params.setString("current_step", "select_org_code");
      this.disposeCheckBtmClearLpn(params, result);
      // Returning here keeps the picker form below from overwriting the scan page just rendered.
      return;
    }
    // With zero or several organizations, a required selector is shown that defaults to the user's
    // default organization.
    FormComponent formComponent = new FormComponentHandler().build().setLabel("")
        .setName("selectOrgCodeForm").addComponent(new SelectorBoxComponentHandler().build()
        .setLabel(this.messageHelper.get("column.org_code")).setName("org_code")
        .setDefaultValue(this.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
        .setRequire("y").setValueType("s"));
    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "select_org_code";
    String nextStep = "scan_lpn";
    vo.addStep(currentStep, currentStep, nextStep, currentStep);
    vo.setFormComponent(formComponent);
    // Only nextButton is visible on this step; the other three buttons are declared hidden.
    vo.addButtonComponent(new ButtonComponentHandler().build()
        .setLabel(this.messageHelper.get("common.ui.pda.selectorg")).setName("selectOrgButton")
        .setHide("y")).addButtonComponent(new ButtonComponentHandler().build()
        .setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
        .setHide("y")).addButtonComponent(new ButtonComponentHandler().build()
        .setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
        .setHide("n")).addButtonComponent(new ButtonComponentHandler().build()
        .setLabel(this.messageHelper.get("common.ui.pda.selectorg")).setName("returnButton")
        .setHide("y"));
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 获取扫描LPN的Vo
   */
  private void getPdaHtmlByScanLpn(DataRow params, DataRow result) {
    // getResultData must leave a DataRow under "row" in params; its fields fill the last-operation
    // panel.
    this.wmsMsdManageService.getResultData(params);
    DataRow row = params.getObject("row", DataRow.class);

    FormComponent formComponent = new FormComponentHandler().build()
        .setName("scanForm").setScanForm("y")
        .addComponent(new TextBoxComponentHandler().build()
        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
            this.messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode")
        .setRequire("y").setFocus("y").setTriggerOverride("enter")
        .setAfterToolBtnFnOverride("submitNextStep"));

    InfoComponent scanInfoComponent = new InfosComponentHandler().build()
        .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
        .setName("historyInfo")
        .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"))
        .addInfo(this.messageHelper.get("column.lpn"), row.getString("lpn"))
        .addInfo(this.messageHelper.get("column.store_code"), row.getString("store_code"))
        .addInfo(this.messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"))
        .addInfo(this.messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"))
        .addInfo(this.messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));

    // The row is removed before params goes to the renderer, so it is not carried along with the
    // other params.
    params.remove("row");

    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "scan_lpn";
    vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);
    // After a save, a success tip with a close time of 2000 returns to scan_lpn, ready for the
    // next LPN.
    vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
        .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
        .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setCloseTime(2000));
    // Unlike the first scan page, the result page also shows lastButton.
    vo.addShowButtonComponent("lastButton");
    PdaUtils.addShowReturnButton(vo, params);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }
}
