/*
 * Runs a multi-step PDA screen where an organization and an msd_bx_code box are chosen and LPNs
 * are then scanned, each checked and saved through WmsMsdManageService. If params holds a
 * non-empty list under DS_HK_MSD_BOX after the LPN check, the scan is not saved at once. Instead,
 * a table for that list is shown under the ds_hk_msd_box step, and the save happens when that step
 * is submitted, after a second check. Every render builds a PdaHtmlVo and writes it into result
 * through PdaUtils. params is the shared state: the service fills keys such as row, and this class
 * removes row, skip and the list keys once they are used.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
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
 * 烤帖入柜Pda页面
 */
public class WmsPdaMsdManageOvenPutInVoService extends BaseService {

  @Autowired
  private WmsMsdManageService wmsMsdManageService;

  /** 电湿包烤清单. */
  private static final String DS_HK_MSD_BOX = "dshkmsdbox";

  /**
   * 烤帖入柜
   *
   * @param params 参数
   * @param result returnList
   * @return 返回
   */
  public DataRow disposeCheckOvenPutIn(DataRow params, final DataRow result) {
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
          // The check runs first and may throw ClientConfirmException, which skips both the save
          // and the render that follow.
          this.disposeCheckOvenPutInLpn(params);
          // 有电湿包烤清单时先展示清单，暂不保存
          if (!params.existsAndNotEmpty(DS_HK_MSD_BOX)) {
            this.disposeSaveOvenPutIn(params);
            this.getPdaHtmlByScanLpn(params, result);
          } else {
            // Nothing is saved on this path; the save waits for the ds_hk_msd_box request.
            this.getPdaHtmlVoByShowDsHkMsdBoxTable(params, result);
          }
          break;
        case "ds_hk_msd_box":
          // The LPN is checked again before saving, because this is a separate request from the
          // scan that produced the list.
          this.disposeCheckOvenPutInLpn(params);
          this.disposeSaveOvenPutIn(params);
          // Together these two blocks remove ds_hk_msd_wd when present and the list key whenever
          // present, so neither remains in params when the result page is built.
          if (params.exists("ds_hk_msd_wd")) {
            params.remove("ds_hk_msd_wd");
            params.remove(DS_HK_MSD_BOX);
          }
          if (params.exists(DS_HK_MSD_BOX)) {
            params.remove(DS_HK_MSD_BOX);
          }
          this.getPdaHtmlByScanLpn(params, result);
          break;
        default:
          break;
      }
    } catch (ClientConfirmException exception) {
      // A ClientConfirmException from any branch is turned into a confirmation reply instead of
      // propagating.
      return PdaUtils.convertToConfirmVoDefault(exception, params, result);
    }
    return result;
  }


  /**
   * 获取展示电湿包烤清单弹窗
   *
   * @param params 参数
   * @param result result
   */
  private void getPdaHtmlVoByShowDsHkMsdBoxTable(DataRow params, DataRow result) {
    // A bare form named selectMtrlForm holds the table, and the table is keyed ds_hk_msd_wd, the
    // same key the ds_hk_msd_box branch removes.
    FormComponent formComponent = new FormComponentHandler().build();
    formComponent.setBaseData("form", "", "selectMtrlForm");
    TableComponent tsMtrlTableComponent = new TableComponentHandler().build();
    tsMtrlTableComponent.setBaseData("table",
        this.messageHelper.get("wms.msg.0358"), "ds_hk_msd_wd");
    tsMtrlTableComponent.addColModel("msd_bx_te", "n", null, null);
    tsMtrlTableComponent.addColModel("msd_be_tm", "n", null, null);
    // The table rows are fetched from this URL, not placed in result by this method.
    tsMtrlTableComponent.setUrl("/wms/wmsMsdManage/queryShowDsHkMsdBox");
    PdaHtmlVo vo = new PdaHtmlVo();
    String lastStep = "scan_lpn";
    // Rendering with ds_hk_msd_box as the current step makes the next submit reach the branch that
    // checks again and then saves.
    String currentStep = "ds_hk_msd_box";
    vo.addStep("select_org_code", currentStep, lastStep, "select_org_code");
    vo.setFormComponent(formComponent);
    vo.addTableComponent(tsMtrlTableComponent);
    vo.addShowButtonComponent("nextButton");
    PdaUtils.addShowReturnButton(vo, params);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 获取扫描LPN的Vo
   *
   * @param params 参数
   * @param result result
   */
  private void getPdaHtmlByScanLpn(DataRow params, DataRow result) {
    // The skip flag is set only around the getResultThcData call and removed right after, so it
    // does not stay in params.
    params.setString("skip", "y");
    this.wmsMsdManageService.getResultThcData(params);
    params.remove("skip");
    // getResultThcData must leave a DataRow under "row"; it is removed once its fields are copied
    // into the panel.
    DataRow row = params.getObject("row", DataRow.class);
    FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
        .setScanForm("y").addComponent(new TextBoxComponentHandler().build()
            .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                this.messageHelper.get("common.ui.pda.lpnqrcode")))
            .setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
            .setAfterToolBtnFnOverride("submitNextStep"));
    // The panel mixes org_code and msd_bx_code from the request params with the LPN and material
    // fields from the service row.
    InfoComponent scanInfoComponent = new InfosComponentHandler().build()
        .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
        .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"))
        .addInfo(this.messageHelper.get("column.msd_bx_code"), params.getString("msd_bx_code"))
        .addInfo(this.messageHelper.get("column.lpn"), row.getString("lpn"))
        .addInfo(this.messageHelper.get("column.store_code"), row.getString("store_code"))
        .addInfo(this.messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"))
        .addInfo(this.messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"))
        .addInfo(this.messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));
    params.remove("row");
    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "scan_lpn";
    vo.addStep(currentStep, currentStep, currentStep, "select_org_code");
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);
    // The success tip returns to scan_lpn, clears lpn_qrcode for the next scan, and uses a close
    // time of 2000.
    vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
        .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
        .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
        .addClearComponent("lpn_qrcode").setCloseTime(2000));
    PdaUtils.addShowReturnButton(vo, params);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 烤帖入柜-执行保存烤帖入柜
   *
   * @param params 参数
   */
  private void disposeSaveOvenPutIn(DataRow params) {
    this.wmsMsdManageService.disposeSaveOvenPutIn(params);
  }

  /**
   * 烤帖入柜-扫描LPN
   *
   * @param params 参数
   */
  private void disposeCheckOvenPutInLpn(DataRow params) {
    this.wmsMsdManageService.disposeCheckOvenPutInLpn(params);
  }

  /**
   * 获取扫描LPN的Vo
   */
  private void getPdaHtmlVoByStepScanLpn(DataRow result, DataRow params) {
    FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
        .setScanForm("y").addComponent(new TextBoxComponentHandler().build()
            .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                this.messageHelper.get("common.ui.pda.lpnqrcode")))
            .setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
            .setAfterToolBtnFnOverride("submitNextStep"));
    // Starts from an empty DataRowImpl, which the service fills from params with the box details
    // shown below.
    DataRow row = new DataRowImpl();
    this.getPdaHtmlVoByStepScanLpnSetRow(params, row);
    // Shows the organization and the box fields the service placed in row before any LPN is
    // scanned.
    InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
        .setName("scanInfo")
        .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"))
        .addInfo(this.messageHelper.get("column.msd_bx_code"), row.getString("msd_bx_code"))
        .addInfo(this.messageHelper.get("column.msd_bx_name"), row.getString("msd_bx_name"))
        .addInfo(this.messageHelper.get("column.msd_bx_t_range"), row.getString("msd_bx_t_range"));
    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "scan_lpn";
    vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);
    PdaUtils.addShowReturnButton(vo, params);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 烤贴入柜-扫描LPN-执行扫描获取行数据
   *
   * @param params 参数
   * @param row 行数据
   */
  private void getPdaHtmlVoByStepScanLpnSetRow(DataRow params, DataRow row) {
    // row is the output here: the service writes into it, and the caller reads the box fields
    // back.
    this.wmsMsdManageService.disposeCheckOvenPutInLpnSetRow(row, params);
  }

  /**
   * 检查组织代码
   *
   * @param params 参数
   */
  private void checkStepOrgCode(DataRow params) {
    // Org validation is delegated; an exception here stops the dispatcher before the scan page is
    // built.
    this.wmsMsdManageService.checkOrgCode(params);
  }

  /**
   * getPdaHtmlVoByStartStep
   *
   * @param params 参数
   * @param result result
   */
  private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
    // The picker is always shown, even with one organization; org_code defaults to the user's
    // default organization, msd_bx_code comes from the vi_bs_dev_bx selector, and neither is
    // marked required.
    FormComponent formComponent = new FormComponentHandler().build().setLabel("")
        .setName("selectBillForm")
        .addComponent(new SelectorBoxComponentHandler().build()
            .setLabel(this.messageHelper.get("column.org_code")).setName("org_code")
            .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
            .setSelectorCode("ims_org"))
        .addComponent(new SelectorBoxComponentHandler().build()
            .setLabel(this.messageHelper.get("wms.msg.1652")).setName("msd_bx_code")
            .setSelectorCode("vi_bs_dev_bx"));
    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "select_org_code";
    String nextStep = "scan_lpn";
    vo.addStep(currentStep, currentStep, nextStep, currentStep);
    vo.setFormComponent(formComponent);
    // Only nextButton is visible; returnButton, lastButton and selectOrgButton are declared
    // hidden.
    vo.addButtonComponent(new ButtonComponentHandler().build()
        .setLabel(this.messageHelper.get("wms.msg.0370")).setName("returnButton").setHide("y"))
        .addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
            .setHide("y"))
        .addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(this.messageHelper.get("common.ui.import.button.next")).setName("nextButton")
            .setHide("n"))
        .addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(this.messageHelper.get("common.ui.pda.selectorg"))
            .setName("selectOrgButton").setHide("y"));
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }
}
