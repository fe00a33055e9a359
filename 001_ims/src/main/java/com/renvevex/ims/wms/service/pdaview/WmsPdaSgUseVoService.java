/*
 * Drives a PDA screen flow for using solder or glue by LPN, one step per call. saveByLpn reads the
 * current step from params and builds the next screen in this order: an org and production-line
 * selector, then a table of usable LPNs, then a scan form, then a result screen after the save.
 * Step names are passed between calls through the step model each builder sets, so the screens
 * only chain correctly if these literals match. params carries state across calls, including the
 * chosen org_code, pl_code and the mtrl_code and store_code copied from the selected table row.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSgCommonService;
import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsUseLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaSgUseVoService extends BaseService {
  @Autowired
  private WmsUseLpnService wmsUseLpnService;

  @Autowired
  private WmsSgCommonService wmsSgCommonService;

  @Autowired
  private FormatHelper formatHelper;

  /**
   * Name of the LPN table component; the rows the user picks come back in params under this same
   * literal key, which getPdaHtmlVoByScanLpn reads.
   */
  private static final String WMS_USE_LPN_TABLE = "wms_use_lpn_table";

  /**
   * 描述：根据箱号使用
   * 
   * @param params 当前存储的参数
   * @param result 返回给PDA的参数
   * @return DataRow
   */
  public DataRow saveByLpn(DataRow params, DataRow result) {
    // The step string picks the handler, and each handler sets the step model for the following
    // call; an unknown step builds nothing and returns result as passed in.
    String currentStep = PdaUtils.getCurrentStep(params);
    try {
      switch (currentStep) {
        case "start":
          getPdaHtmlVoByStartStep(params, result);
          break;
        case "select_pl_code":
          // Org and production-line data are validated before the LPN table is built, so an
          // exception here stops the flow on the selector screen.
          wmsUseLpnService.checkOrgAndPlData(params);
          getPdaHtmlVoByStepSelectLpnTable(params, result);
          break;
        case "select_use_mtrl_table":
          getPdaHtmlVoByScanLpnStep(params, result);
          break;
        case "scan_lpn":
          wmsUseLpnService.checkLpn(params);
          // The usable-LPN data is read before saveByLpn runs, so recParams reflects the state
          // from before this save.
          DataRow recParams = this.getUseLpnDt(params);
          wmsUseLpnService.saveByLpn(params);
          getPdaHtmlVoByEndStep(params, result, recParams);
          break;
        default:
          break;
      }
    } catch (ClientConfirmException e) {
      // A ClientConfirmException thrown by any step is converted into a default confirm screen in
      // place of the normal result.
      return PdaUtils.convertToConfirmVoDefault(e, params, result);
    }

    return result;
  }

  /**
   * 获取可使用的箱号数据
   */
  public DataRow getUseLpnDt(DataRow params) {
    // Returns whatever WmsUseLpnService.getUseLpnDt produces for these params, unchanged.
    return wmsUseLpnService.getUseLpnDt(params);
  }

  private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
    // The first screen holds two selectors: the org selector added by the shared service and the
    // production-line selector.
    FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM);
    wmsSgCommonService.addImsOrgSelector(formComponent);
    addBsPlSelector(formComponent);
    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "select_pl_code";
    String nextStep = "select_use_mtrl_table";
    // The step model already names select_pl_code as current and select_use_mtrl_table as next, so
    // the PDA's next submit arrives at the select_pl_code branch.
    vo.addStep(currentStep, currentStep, nextStep, currentStep);
    vo.setFormComponent(formComponent);
    setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  private void getPdaHtmlVoByStepSelectLpnTable(DataRow params, DataRow result) {
    // The rows are keyed by lpn and loaded from the given URL; opened_time takes its header from a
    // message key, while the other columns pass null for it.
    TableComponent useLpnDataTable =
        new TableComponentHandler().build().setName(WmsPdaSgUseVoService.WMS_USE_LPN_TABLE)
            .setMultiSelect(null).setLabel("").addColModel("lpn", "n", null, null)
            .addColModel("opened_time", "n", null, null, messageHelper.get("wms.msg.0729"))
            .addColModel("mtrl_code", "n", null, null).addColModel("mtrl_name", "n", null, null)
            .addColModel("mtrl_desc", "n", null, null).addColModel("store_code", "n", null, null)
            .addColModel("store_name", "n", null, null).addPrimaryKeys(new String[] {"lpn"})
            .setUrl("wms/wmsSolderGlueManage/pdaWmsUse/getUseLpnDt");
    PdaHtmlVo vo = new PdaHtmlVo();
    String lastStep = "select_pl_code";
    String currentStep = "select_use_mtrl_table";
    // The step model sets scan_lpn as next and select_pl_code as the back target.
    vo.addStep(lastStep, currentStep, "scan_lpn", lastStep);
    vo.addTableComponent(useLpnDataTable);
    setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
    PdaHtmlVo vo = new PdaHtmlVo();
    vo.setFormComponent(wmsSgCommonService.getScanLpnFormComponent());
    InfoComponent scanInfoComponent =
        wmsSgCommonService.buildScanInfoComponent(params, new String[] {"org_code", "pl_code"});
    vo.addInfoComponent(scanInfoComponent);
    // Only the first selected row is used; if no row came back, mtrl_code and store_code keep
    // whatever values params already had.
    if (params.existsAndNotEmpty("wms_use_lpn_table")) {
      DataTable selTable = params.getObject("wms_use_lpn_table", DataTable.class);
      DataRow selRow = selTable.get(0);
      params.setObject("mtrl_code", selRow.getString("mtrl_code"));
      params.setObject("store_code", selRow.getString("store_code"));
    }
    vo.addInfoComponent(getRecInfoComponent(params));
    String lastStep = "select_use_mtrl_table";
    String currentStep = "scan_lpn";
    // Current and next are both scan_lpn, so each scan submits back into the scan_lpn branch.
    vo.addStep(lastStep, currentStep, currentStep, lastStep);
    setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

  }

  private void getPdaHtmlVoByEndStep(DataRow params, DataRow result, DataRow recParams) {
    PdaHtmlVo vo = new PdaHtmlVo();
    String returnStep = "select_pl_code";
    String currentStep = "scan_lpn";
    String lastStep = "select_use_mtrl_table";
    // Unlike the scan screen, the return target here is select_pl_code, sending a return back to
    // the production-line selector.
    vo.addStep(lastStep, currentStep, currentStep, returnStep);
    InfoComponent historyInfoComponent = wmsSgCommonService.buildHistoryInfoComponent(params,
        new String[] {"org_code", "store_code", "lpn", "pl_code", "mtrl_code", "mtrl_name"});
    vo.addInfoComponent(historyInfoComponent);
    // recParams came from getUseLpnDt, so the material and store codes chosen earlier are copied
    // in before the rec info is built from it.
    recParams.setObject("mtrl_code", params.getString("mtrl_code"));
    recParams.setObject("store_code", params.getString("store_code"));
    vo.addInfoComponent(getRecInfoComponent(recParams));
    vo.setDialogComponent(wmsSgCommonService.getDialogComponent(currentStep));

    setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

  }

  private void setButtonComponent(PdaHtmlVo vo) {
    // Only the select_pl_code step defines the five buttons; the other steps refer to some of them
    // by name.
    String currentStep = vo.getStepModel().getCurrentStep();
    switch (currentStep) {
      case "select_pl_code":
        // Of the buttons added here, only nextButton is visible; select_pl jumps back to
        // select_pl_code when clicked.
        vo.addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
            .setHide("n"))
            .addButtonComponent(
                new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.refresh"))
                    .setName("refreshButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0728")).setName("select_pl").setHide("y")
                .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_pl_code"))
            .addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
                .setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton")
                .setHide("y"));
        break;
      case "select_use_mtrl_table":
        // nextButton, select_pl and refreshButton are listed for showing on the table screen.
        vo.addShowButtonComponent(new String[] {"nextButton", "select_pl", "refreshButton"});
        break;
      case "scan_lpn":
        // On the scan and result screens, skipButton and returnButton are listed for showing.
        vo.addShowButtonComponent(new String[] {"skipButton", "returnButton"});
        break;
      default:
        vo.addShowButtonComponent(new String[] {"lastButton", "returnButton"});
    }
  }

  private InfoComponent getRecInfoComponent(DataRow recParams) {
    // An empty rec row produces one message line under the lpn key; otherwise lpn, mtrl_code,
    // store_code and opened_time are shown.
    DataRow recRow = wmsUseLpnService.getBlindRecRow(recParams);
    InfoComponent recInfoComponent = wmsSgCommonService.buildRecInfoComponent(recRow, new String[] {});
    if (recRow.isEmpty()) {
      recInfoComponent.addInfo("", messageHelper.get("wms.msg.0473"), "lpn");
    } else {
      wmsSgCommonService.addInfo(recInfoComponent, recRow,
          new String[] {"lpn", "mtrl_code", "store_code"});
      recInfoComponent.addInfo(messageHelper.get("wms.msg.0729"), recRow.getString("opened_time"));
    }

    return recInfoComponent;
  }

  private void addBsPlSelector(FormComponent formComponent) {
    // The production-line selector writes its value to pl_code, the key checkOrgAndPlData receives
    // in params.
    formComponent.addComponent(new SelectorBoxComponentHandler().build()
        .setLabel(messageHelper.getColumn("pl_code")).setName("pl_code").setSelectorCode("bs_pl"));
  }
}
