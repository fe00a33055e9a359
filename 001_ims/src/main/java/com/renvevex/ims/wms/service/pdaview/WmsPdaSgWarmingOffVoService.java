/*
 * Handles the PDA warming-off screen for solder paste and glue LPNs as a step machine driven by
 * the current step in params. The start step offers an org selector, or goes straight to the scan
 * screen when the user has exactly one org. Each scanned LPN is first checked by the service; if a
 * confirm key is left in params, a yes/no dialog is returned. Otherwise the warming-off is saved
 * and a success screen with the last LPN's details is returned. The confirm answer comes back
 * under the same key and is removed before the dialog test.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSolderGlueManageService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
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
 * 描述：回温PDA接口服务类
 */
public class WmsPdaSgWarmingOffVoService extends BaseService {
  @Autowired
  private WmsSolderGlueManageService wmsSolderGlueManageService;

  /**
   * 锡膏胶回温PDA接口
   * 
   * @param params 当前存储的参数JSON
   * @param result 返回给PDA的参数JSON
   * @return DataRow
   */
  public DataRow disCheckWarmingOff(DataRow params, final DataRow result) {
    // Each PDA submit re-enters here; the step string picks which screen to build, and the screen
    // builders set the step the following submit will carry.
    String currentStep = PdaUtils.getCurrentStep(params);
    try {
      switch (currentStep) {
        case "start":
          // 进入页面，选择组织
          getPdaHtmlVoByStartStep(params, result);
          break;
        case "select_org_code":
          // 要输入物料条码
          checkStepOrgCode(params);
          getPdaHtmlVoByStepScanLpn(result, params);
          break;
        case "scan_lpn":
          // 处理扫描的箱号条码
          disCheckWarmingOffScanLpn(params);

          // A y or n under the confirm key is the user's answer to an earlier dialog; the check
          // above has already run with it, and removing it here lets the save proceed.
          if (params.exists(WmsPdaSgWarmingOffVoService.CANCEL_TIMEING_CHAMBRIEREN_0)) {
            if ("y"
                .equals(params.getString(WmsPdaSgWarmingOffVoService.CANCEL_TIMEING_CHAMBRIEREN_0))
                || "n".equals(
                    params.getString(WmsPdaSgWarmingOffVoService.CANCEL_TIMEING_CHAMBRIEREN_0))) {
              params.remove(WmsPdaSgWarmingOffVoService.CANCEL_TIMEING_CHAMBRIEREN_0);
            }
          }

          // Any value still under the key, other than y or n, leads to the confirm dialog, and
          // nothing is saved on this submit.
          if (params.exists(WmsPdaSgWarmingOffVoService.CANCEL_TIMEING_CHAMBRIEREN_0)) {
            setPdaHtmlVoByConfirmScanLpn(params, result);
          } else {
            disposeSaveWarmingOffScanLpn(params);
            getPdaHtmlByScanLpn(params, result);
          }

          break;

        default:
          break;
      }
    } catch (ClientConfirmException e) {
      return PdaUtils.convertToConfirmVoDefault(e, params, result);
    }
    return result;
  }

  /**
   * 扫描箱号时弹出确认框
   * 
   * @param params data
   * @param result result
   */
  protected void setPdaHtmlVoByConfirmScanLpn(DataRow params, DataRow result) {
    // The message is read once and removed, so it is not sent back in pda_data along with params.
    String message = params.getString(WmsPdaSgWarmingOffVoService.CANCEL_TIMEING_CHAMBRIEREN_0_MESSAGE);
    params.remove(WmsPdaSgWarmingOffVoService.CANCEL_TIMEING_CHAMBRIEREN_0_MESSAGE);
    DialogComponent dialog =
        new ConfirmComponentHandler().build().setMessage(message).setName(WmsPdaSgWarmingOffVoService.CANCEL_TIMEING_CHAMBRIEREN_0)
            .setYesOrNoBtn("y");
    PdaHtmlVo vo = new PdaHtmlVo();
    vo.setDialogComponent(dialog);
    String lastStep = "select_org_code";
    String currentStep = "scan_lpn";
    // The dialog is named after the confirm key, so the yes or no answer returns in params under
    // that key on the next submit.
    vo.addStep(lastStep, currentStep, lastStep, lastStep);
    // current_step and next_step are both set to scan_lpn so the answered dialog re-enters the
    // scan_lpn branch.
    params.setString("current_step", currentStep);
    params.setString("next_step", currentStep);
    // The vo and params are placed into result directly, without convertToStepVueJsonObj as the
    // other screens use.
    result.setObject("pda_html_vo", vo);
    result.setObject("pda_data", params);
  }

  private void getPdaHtmlByScanLpn(DataRow params, DataRow result) {
    // The service places the LPN's details into params under row, which is read straight after and
    // then removed.
    wmsSolderGlueManageService.getResultLpnMtrlData(params);
    DataRow row = params.getObject("row", DataRow.class);

    // 设置扫描表单
    // 条码成功操作区域
    FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
        .setScanForm("y")
        .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper
            .getAsFormat("common.ui.pda.pleasescan",
                new Object[] {messageHelper.get("common.ui.pda.lpnqrcode")}))
            .setName("lpn_qrcode").setRequire("y").setFocus("y")
            .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

    InfoComponent scanInfoComponent = new InfosComponentHandler().build()
        .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
        .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
        .addInfo(messageHelper.getColumn("lpn"), row.getString("lpn"))
        .addInfo(messageHelper.getColumn("store_code"), row.getString("store_code"))
        .addInfo(messageHelper.getColumn("mtrl_code"), row.getString("mtrl_code"))
        .addInfo(messageHelper.getColumn("mtrl_name"), row.getString("mtrl_name"));
    // row is removed before params goes to convertToStepVueJsonObj.
    params.remove("row");

    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "scan_lpn";
    // The step model gives scan_lpn as next and select_org_code as return, so the next scan
    // re-enters the scan branch.
    vo.addStep("thc", currentStep, "scan_lpn", "select_org_code");
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);
    // The success tip clears lpn_qrcode and jumps back to scan_lpn, readying the screen for the
    // next LPN; it closes with the value 2000 passed to setCloseTime.
    vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
        .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
        .setSkipToStep("scan_lpn").addClearComponent(new String[] {"lpn_qrcode"}).setCloseTime(2000));

    PdaUtils.addShowReturnButton(vo, params);

    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

  }

  private void disposeSaveWarmingOffScanLpn(DataRow data) {
    // 调用service的方法
    wmsSolderGlueManageService.disSaveWarmingOffScanLpn(data);
  }

  private void disCheckWarmingOffScanLpn(DataRow data) {
    // The flag is set before the service check so that the check receives it in data.
    data.setString("wms_sg_check_user_mtrl_power", "y");
    // 调用service的方法
    wmsSolderGlueManageService.disCheckWarmingOffScanLpn(data);
  }

  private void getPdaHtmlVoByStepScanLpn(DataRow result, DataRow params) {
    // The enter key on lpn_qrcode submits to the next step, which is scan_lpn as set in the step
    // model below.
    FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
        .setScanForm("y")
        .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper
            .getAsFormat("common.ui.pda.pleasescan",
                new Object[] {messageHelper.get("common.ui.pda.lpnqrcode")}))
            .setName("lpn_qrcode").setRequire("y").setFocus("y")
            .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
    // The first scan screen shows only the chosen org.
    InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
        .setName("scanInfo")
        .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "scan_lpn";
    vo.addStep("select_org_code", currentStep, "scan_lpn", "select_org_code");
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);
    PdaUtils.addShowReturnButton(vo, params);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  private void checkStepOrgCode(DataRow data) {
    wmsSolderGlueManageService.checkOrg(data);
  }


  private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
    // 根据所拥有的组织权限查询组织
    Collection<String> orgCodes = authorityHelper.getOrgList("select");
    // With exactly one org, it is filled in and checked, and the start step is handled by the
    // select_org_code branch instead of showing a selector.
    if (orgCodes.size() == 1) {
      params.setString("select_org_skip_to_next", "y");
      params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
      // Check org
      checkHelper.checkData("ims_org", params, 9L);
      // 前端不需要进入选择组织，赋予前端跳转的步骤
      params.setString("current_step", "select_org_code");
      disCheckWarmingOff(params, result);
    } else {
      // With zero or several orgs, a required org selector is shown, preset to the user's default
      // org.
      FormComponent formComponent = new FormComponentHandler().build().setLabel("")
          .setName("selectOrgCodeForm")
          .addComponent(new SelectorBoxComponentHandler().build()
              .setLabel(messageHelper.get("column.org_code")).setName("org_code")
              .setDefaultValue(authorityHelper.getDefOrgCode("select"))
              .setSelectorCode("ims_org")
              .setRequire("y").setValueType("s"));

      PdaHtmlVo vo = new PdaHtmlVo();
      String currentStep = "select_org_code";
      String nextStep = "scan_lpn";
      vo.addStep(currentStep, currentStep, nextStep, currentStep);
      vo.setFormComponent(formComponent);
      // 设置按钮组件
      vo.addButtonComponent(
          new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg"))
              .setName("returnButton").setHide("y"))
          .addButtonComponent(new ButtonComponentHandler().build()
              .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
              .setHide("y"))
          .addButtonComponent(new ButtonComponentHandler().build()
              .setLabel(messageHelper.get("common.ui.import.button.next")).setName("nextButton")
              .setHide("n"));
      PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
  }

  /**
   * Key used in params both for a pending confirm on a scanned LPN and for the user's y or n
   * answer.
   */
  private static final String CANCEL_TIMEING_CHAMBRIEREN_0 = "cancel_timeing_chambrieren_0";

  /**
   * Key in params that holds the text shown in the confirm dialog.
   */
  private static final String CANCEL_TIMEING_CHAMBRIEREN_0_MESSAGE =
      "cancel_timeing_chambrieren_0_message";

}
