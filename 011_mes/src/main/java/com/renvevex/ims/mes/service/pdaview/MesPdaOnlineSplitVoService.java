/*
 * Runs a handheld-terminal wizard that splits stock from an existing LPN onto a new LPN, one
 * screen per request. The public dispatcher reads the current step from params and calls
 * MesOnlineSplitService for checks and the final insert, then calls one private builder to fill
 * result. Each builder assembles a PdaHtmlVo (form, info panels, buttons, step names) and converts
 * it into result. The params row is the shared state: values from earlier steps (org_code,
 * old_lpn, vo_* fields, sn_list, print_type) travel in it, and after each check a "step" value
 * decides which screen comes next. The usual order is start, select_org_code, scan_old_lpn, then
 * the optional pack_lpn_list or scan_new_lpn, then input_split_qty, any scan_snN steps, and save.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSplitService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the screens for the split flow and routes each submitted step; validation and persistence
 * are left to MesOnlineSplitService.
 */
public class MesPdaOnlineSplitVoService extends BaseService {

  /**
   * Performs every split-specific call here: deciding whether an LPN is a pack, the old LPN, new
   * LPN, quantity and SN checks, the pre-save check, the insert and the default print type.
   */
  @Autowired
  private MesOnlineSplitService mesOnlineSplitService;
  /**
   * Turns coded column values such as lpn_mp_stat and lpn_type into display names for the info
   * panels.
   */
  @Autowired
  private ColumnMapHelper columnMapHelper;
  @Autowired
  private BsOrgPrmService bsOrgPrmService;

  /**
   * Takes the step the terminal just submitted, runs that step's checks, and renders the next
   * screen into result, which is also returned. A ClientConfirmException thrown anywhere in the
   * switch is turned into a confirmation response instead, so no screen is built for that request.
   */
  public DataRow getPdaHtmlVoByStepOnlineSplit(DataRow params, DataRow result) {
    String current_step = PdaUtils.getCurrentStep(params);
    try {
      switch (current_step) {
        case "start":
          getPdaHtmlVoByStartStep(params, result);
          // When exactly one org is available, the start step writes select_org_code into
          // current_step and builds no screen. Re-entering the dispatch lets the same request
          // render the old-LPN scan screen directly.
          if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
            getPdaHtmlVoByStepOnlineSplit(params, result);
          }
          break;

        // Submitting the org choice only moves on to scanning the old LPN; no service check runs
        // here.
        case "select_org_code":
          getPdaHtmlVoByStepScanOldLpn(params, result);
          break;

        case "scan_old_lpn":
          // Only "n" counts as a plain LPN and goes straight to the old-LPN check. Any other
          // answer shows the pack's child LPN table, and the operator picks a row there first.
          String packLpn = mesOnlineSplitService.isPackLpn(params);
          if ("n".equals(packLpn)) {
            mesOnlineSplitService.checkOldLpn(params);

            // After checkOldLpn, a "step" of scan_new_lpn means a new LPN must be scanned before
            // the quantity; otherwise the quantity screen follows at once.
            if (params.existsAndNotEmpty("step") && "scan_new_lpn".equals(params.getString("step"))) {
              getPdaHtmlVoByStepScanNewLpn(params, result);
              break;
            }
            getPdaHtmlVoByStepInputQty(params, result);
            break;
          }
          getPdaHtmlVoByStepPackLpnDetail(params, result);
          break;
        case "pack_lpn_list":
          // The operator's pick comes back as a table, and only its first row is used. Copying its
          // lpn and lpn_id into old_lpn and lpn_id lets the same checkOldLpn and routing as the
          // plain-LPN branch run after it.
          DataTable dataTable = params.getObject("bs_lpn_tree_table", DataTable.class);
          params.setString("old_lpn", dataTable.get(0).getString("lpn"));
          params.setString("lpn_id", dataTable.get(0).getString("lpn_id"));
          mesOnlineSplitService.checkOldLpn(params);
          if (params.existsAndNotEmpty("step") && "scan_new_lpn".equals(params.getString("step"))) {
            getPdaHtmlVoByStepScanNewLpn(params, result);
            break;
          }
          getPdaHtmlVoByStepInputQty(params, result);
          break;
        case "scan_new_lpn":
          mesOnlineSplitService.checkNewLpn(params);
          getPdaHtmlVoByStepInputQty(params, result);
          break;

        // After the quantity is checked, a "step" of scan_sn means serial numbers must be scanned
        // one by one before saving.
        case "input_split_qty":
          // 输入拆分数量
          mesOnlineSplitService.checkInputQty(params);

          // 判断是否为SN模式
          if (params.existsAndNotEmpty("step") && "scan_sn".equals(params.getString("step"))) {
            getPdaHtmlVoByStepScanSn(params, result);
            break;
          }

          // The pre-save check must run before insertDb, so that nothing is written when the final
          // validation fails.
          mesOnlineSplitService.checkBeforeSave(params);

          mesOnlineSplitService.insertDb(params);

          getPdaHtmlVoByStepEnd(params, result);
          break;
        // Reached by every SN scan step, whose names are scan_sn0, scan_sn1 and so on. Each
        // scanned SN is checked, and the SN screen repeats while "step" stays scan_sn; otherwise
        // the split is saved and the end screen shown.
        default:
          mesOnlineSplitService.checkScanSn(params);

          if (params.existsAndNotEmpty("step") && "scan_sn".equals(params.getString("step"))) {
            getPdaHtmlVoByStepScanSn(params, result);
            break;
          }
          
          mesOnlineSplitService.checkBeforeSave(params);

          mesOnlineSplitService.insertDb(params);

          getPdaHtmlVoByStepEnd(params, result);
          break;
      }
      return result;
    } catch (ClientConfirmException e) {
      // Converts the confirmation exception into the default confirm response, built from the same
      // params and result.
      return PdaUtils.convertToConfirmVoDefault(e, params, result);
    }
  }

  /**
   * Shows a summary of the split just saved, then a success tip that sends the terminal back to
   * scanning an old LPN. A print dialog is added only when a print type was chosen.
   */
  private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
    PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
    InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
        .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
        .addInfo(messageHelper.get("column.mes_old_lpn"), params.getString("old_lpn"))
        .addInfo(messageHelper.get("common.ui.pda.newlpn"), params.getString("new_lpn"))
        .addInfo(messageHelper.get("mes.msg.0719"), params.getNumeric("new_lpn_qty"))
        .addInfo(messageHelper.get("column.mtrl_code"), params.getString("vo_mtrl_code"))
        .addInfo(messageHelper.get("column.mtrl_name"), params.getString("vo_mtrl_name"))
        .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("vo_mtrl_desc"));

    pdaHtmlVo.addInfoComponent(historyInfoComponent);

    List<String> clearsList = new ArrayList<String>();
    clearsList.add("scan_old_lpn");
    // All four step slots are scan_old_lpn, so after a save the wizard restarts at the old-LPN
    // scan and keeps the org already chosen.
    String current_step = "scan_old_lpn";
    pdaHtmlVo.addStep(current_step, current_step, current_step, current_step);
    // The tip closes itself after a close time of 2000. It then jumps to scan_old_lpn and clears
    // that field so the next LPN can be scanned.
    DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip")
        .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
        .setAfterToolBtnFn("skipToStep")
        .setSkipToStep("scan_old_lpn")
        .setCloseTime(2000)
        .setClears(clearsList);


    // 设置打印弹窗
    Params printData = new Params();
    // print_type holds the ticked options from the old-LPN screen and is matched by substring. For
    // example, "old,new" puts both LPN ids into printData, "new" puts only new_lpn_id, and a value
    // containing neither leaves printData empty.
    String printTypes = params.getString("print_type");
    if (printTypes.contains("new")) {
      printData.setString("new_lpn_id", params.getString("new_lpn_id"));
    }

    if (printTypes.contains("old")) {
      printData.setString("old_lpn_id", params.getString("old_lpn_id"));
    }
    
    // Only a non-empty printData gets check_type 512 and the pda_print follow-up; with no print
    // type ticked, the tip shows without printing.
    if (!printData.isEmpty()) {
      printData.setLong("check_type", 512L);
      dialogComponent.setPrintData(printData).setAfterDialogFn("pda_print");
    }
    
    pdaHtmlVo.setDialogComponent(dialogComponent);
    PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, current_step, params);
  }

  /**
   * Lists the LPNs inside a scanned pack in a table whose rows are loaded from the packLpnList
   * URL. The operator picks one, and its row comes back as bs_lpn_tree_table for the pack_lpn_list
   * case.
   */
  private void getPdaHtmlVoByStepPackLpnDetail(DataRow params, DataRow result) {
    TableComponent smdRecTableComponent = new TableComponentHandler().build();
    smdRecTableComponent.setBaseData("table", null, "bs_lpn_tree_table");
    smdRecTableComponent.addColModel("lpn", "n", null, null);
    smdRecTableComponent.addColModel("mtrl_code", "n", null, null);
    smdRecTableComponent.addColModel("mtrl_name", "n", null, null);
    smdRecTableComponent.addColModel("mtrl_desc", "n", null, null);
    smdRecTableComponent.addColModel("lpn_mp_stat", "n", null, null);
    smdRecTableComponent.setUrl("/mes/mesOnlineLpnManage/onlineLpnMerge/packLpnList");
    PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
    String last_step = "scan_old_lpn";
    String current_step = "pack_lpn_list";
    String next_step = "input_split_qty";
    String return_step = "scan_old_lpn";
    pdaHtmlVo.addStep(last_step, current_step, next_step, return_step);
    pdaHtmlVo.addTableComponent(smdRecTableComponent);
    setButtonComponent(pdaHtmlVo, params);
    PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, current_step, params);
  }

  /**
   * Builds the SN scan screen with the split quantity and, once scanning has started, the
   * remaining count and the SNs scanned so far.
   */
  private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result) {
    FormComponent formComponent = new FormComponentHandler().build()
        .setLabel("")
        .setName("lpnForm")
        .setScanForm("y")
        .addComponent(new TextBoxComponentHandler().build()
            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.sn"))).setName("scan_sn").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

    PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
    InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
        .addInfo(messageHelper.get("column.split_num"), params.getNumeric("split_num"), "split_num");

    // sn_list and re_sn_qty are read only here, and only when sn_list is present, so the first SN
    // screen shows just the split quantity.
    if (params.existsAndNotEmpty("sn_list")) {
      scanInfoComponent.addInfo(messageHelper.get("mes.msg.0717"), params.getObject("re_sn_qty"), "re_sn_qty");
      List<String> reSnList = params.getObject("sn_list", List.class);

      InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
      scanRecInfoComponent.setBaseData(messageHelper.get("mes.msg.0718"), "recInfo");
      scanRecInfoComponent.setTag("infos").setName("recInfo");
      reSnList.stream().forEach(e -> {
        scanRecInfoComponent.addInfo(null, e);
      });
      pdaHtmlVo.addInfoComponent(scanRecInfoComponent);
    }

    String last_step = "input_split_qty";
    String current_step = null;
    String next_step = "scan_sn";
    String return_step = "select_org_code";
    // The step name carries the number of SNs already scanned. For example, three SNs in sn_list
    // give scan_sn3, and the previous submitted step becomes last_step. A new name each time keeps
    // every scan in the default branch of the dispatcher.
    if (params.existsAndNotEmpty("sn_list")) {
      List<String> reSnList = params.getObject("sn_list", List.class);
      last_step = PdaUtils.getCurrentStep(params);
      current_step = "scan_sn" + reSnList.size();
    } else {
      current_step = "scan_sn0";
    }
    pdaHtmlVo.addStep(last_step, current_step, next_step, return_step);
    pdaHtmlVo.setFormComponent(formComponent);
    pdaHtmlVo.addInfoComponent(scanInfoComponent);
    setButtonComponent(pdaHtmlVo, params);

    PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, current_step, params);
  }

  /**
   * Builds the split-quantity screen: a required integer input with a keyboard, above a panel that
   * describes the old LPN and the new LPN.
   */
  private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
    FormComponent formComponent = new FormComponentHandler().build();
    formComponent.setBaseData("form", "", "inputQtyForm");
    formComponent.setScanForm("y");

    InputComponent scanInput = new IntComponentHandler().build()
        .setBaseDataOverride("number", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.split_num")), "split_num")
        .setRequire("y")
        .setFocus("y")
        .setTriggerOverride("enter")
        .setAfterToolBtnFnOverride("submitNextStep");
    scanInput.setKeyBoard("y");
    formComponent.addComponent(scanInput);

    PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
    InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
        .addInfo(messageHelper.get("column.mes_old_lpn"), params.getString("old_lpn"), "mes_old_lpn")
        .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("vo_lpn_mp_stat")), "lpn_mp_stat")
        .addInfo(messageHelper.get("column.remain_qty"), params.getString("vo_remain_qty"), "remain_qty")
        .addInfo(messageHelper.get("column.mtrl_code"), params.getString("vo_mtrl_code"), "mtrl_code");

    // A source type of 2 labels vo_mn_code as a work order number (mo_code). Any other value
    // labels the same field as audit_code.
    if (2 == params.getInt("vo_mn_src_type")) {
      // 工单
      scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("vo_mn_code"), "mo_code");
    } else {
      scanInfoComponent.addInfo(messageHelper.get("column.audit_code"), params.getString("vo_mn_code"), "audit_code");
    }

    scanInfoComponent
        .addInfo(messageHelper.get("column.prod_code"), params.getString("vo_prod_code"), "prod_code")
        .addInfo(messageHelper.get("column.mtrl_name"), params.getString("vo_mtrl_name"), "mtrl_name")
        .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("vo_mtrl_desc"), "mtrl_desc")
        .addInfo(messageHelper.get("common.ui.pda.newlpn"), params.getString("new_lpn"), "new_lpn")
        .addInfo(messageHelper.get("column.mes_newlpn_type"), columnMapHelper.getColumnValueName("lpn_type", params.getInt("new_lpn_type")), "new_lpn_type");

    String last_step = "scan_old_lpn";
    // The back target follows the route taken: scan_new_lpn when a new LPN was scanned, otherwise
    // scan_old_lpn.
    if (params.existsAndNotEmpty("step") && "scan_new_lpn".equals(params.getString("step"))) {
      last_step = "scan_new_lpn";
    }
    String current_step = "input_split_qty";
    String next_step = "scan_sn";
    String return_step = "select_org_code";
    pdaHtmlVo.addStep(last_step, current_step, next_step, return_step);
    pdaHtmlVo.setFormComponent(formComponent);
    pdaHtmlVo.addInfoComponent(scanInfoComponent);
    setButtonComponent(pdaHtmlVo, params);

    PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, current_step, params);
  }

  /**
   * Builds the new-LPN scan screen, with the old LPN details already checked shown below the
   * input.
   */
  private void getPdaHtmlVoByStepScanNewLpn(DataRow params, DataRow result) {
    FormComponent formComponent = new FormComponentHandler().build()
        .setLabel("")
        .setName("lpnForm")
        .setScanForm("y")
        .addComponent(new TextBoxComponentHandler().build()
            .setLabel(messageHelper.getAsFormat("mes.msg.0796")).setName("scan_new_lpn").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

    InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
        .addInfo(messageHelper.get("column.mes_old_lpn"), params.getString("old_lpn"), "mes_old_lpn")
        .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("vo_lpn_mp_stat")), "lpn_mp_stat")
        .addInfo(messageHelper.get("column.remain_qty"), params.getString("vo_remain_qty"), "remain_qty")
        .addInfo(messageHelper.get("column.mtrl_code"), params.getString("vo_mtrl_code"), "mtrl_code");

    if (2 == params.getInt("vo_mn_src_type")) {
      // 工单
      scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("vo_mn_code"), "mo_code");
    } else {
      scanInfoComponent.addInfo(messageHelper.get("column.audit_code"), params.getString("vo_mn_code"), "audit_code");
    }

    scanInfoComponent.addInfo(messageHelper.get("column.prod_code"), params.getString("vo_prod_code"), "prod_code")
        .addInfo(messageHelper.get("column.mtrl_name"), params.getString("vo_mtrl_name"), "mtrl_name")
        .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("vo_mtrl_desc"), "mtrl_desc");

    PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
    String last_step = "scan_old_lpn";
    String current_step = "scan_new_lpn";
    String next_step = "input_split_qty";
    String return_step = "select_org_code";
    pdaHtmlVo.addStep(last_step, current_step, next_step, return_step);
    pdaHtmlVo.setFormComponent(formComponent);
    pdaHtmlVo.addInfoComponent(scanInfoComponent);
    setButtonComponent(pdaHtmlVo, params);

    PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, current_step, params);
  }

  /**
   * Builds the old-LPN scan form with a print-type checkbox, under a panel that shows the chosen
   * org.
   */
  private void getPdaHtmlVoByStepScanOldLpn(DataRow params, DataRow result) {
    FormComponent formComponent = new FormComponentHandler().build()
        .setLabel("")
        .setName("lpnForm")
        .setScanForm("y")
        .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("mes.msg.0795")).setName("scan_old_lpn").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

    // 默认打印类型
    mesOnlineSplitService.getDefaultPrintTypeBsLocalPrm(params);
    // Each option starts ticked when its key occurs anywhere in print_type. For example, "old"
    // ticks only the old-LPN box.
    CheckBoxComponent printTypeCheckBoxComponent = new CheckBoxComponentHandler().build().setName("print_type")
        .setLabel(messageHelper.get("wms.msg.0963"))
        .setRequire("n")
        .addParams("old", messageHelper.get("column.mes_old_lpn"), params.getString("print_type").indexOf("old") > -1?"y":"n")
        .addParams("new", messageHelper.get("common.ui.pda.newlpn"), params.getString("print_type").indexOf("new") > -1?"y":"n");
    formComponent.addComponent(printTypeCheckBoxComponent);
    
    InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
        .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

    PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
    String last_step = "select_org_code";
    String current_step = "scan_old_lpn";
    // next_step names scan_new_lpn, but the dispatcher may still route to the pack list or the
    // quantity screen, depending on the checks.
    String next_step = "scan_new_lpn";
    String return_step = "select_org_code";
    pdaHtmlVo.addStep(last_step, current_step, next_step, return_step);
    pdaHtmlVo.setFormComponent(formComponent);
    pdaHtmlVo.addInfoComponent(scanInfoComponent);
    setButtonComponent(pdaHtmlVo, params);

    PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, current_step, params);
  }

  /**
   * Chooses the org. With exactly one org the selection screen is skipped: params are prepared and
   * the method returns without touching result, so the dispatcher's recursive call renders the
   * next screen.
   */
  private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
    Collection<String> orgCodes = authorityHelper.getOrgList("select");
    // The single org is still passed to checkHelper.checkData against ims_org before it is used.
    // The skip flag set here later hides the select-org button on the screens that follow.
    if (orgCodes.size() == 1) {
      params.setString("select_org_skip_to_next", "y");
      params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
      checkHelper.checkData("ims_org", params, 3L);
      params.setString("current_step", "select_org_code");
      params.setString("next_step", "select_org_code");
      return;
    }

    // With several orgs, or none, the operator picks from the ims_org selector, which starts on
    // the default org for "select".
    FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
        .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
            .setSelectorCode("ims_org"));
    PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
    String last_step = "select_org_code";
    String current_step = "select_org_code";
    String next_step = "scan_old_lpn";
    String return_step = "select_org_code";
    pdaHtmlVo.addStep(last_step, current_step, next_step, return_step);
    pdaHtmlVo.setFormComponent(formComponent);
    setButtonComponent(pdaHtmlVo, params);

    PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, current_step, params);
  }

  /**
   * Adds five buttons, all hidden, then unhides only those that fit the current step. It reads the
   * step model, so it must be called after addStep.
   */
  private void setButtonComponent(PdaHtmlVo pdaHtmlVo, DataRow params) {
    String current_step = pdaHtmlVo.getStepModel().getCurrentStep();

    pdaHtmlVo
        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("selectOrgButton").setTrigger("click")
            .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setHide("y"))
        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"));

    // The default branch covers scan_new_lpn, input_split_qty and every scan_snN step. It shows
    // the back button, plus select-org unless the org was picked automatically.
    switch (current_step) {
      case "select_org_code":
        pdaHtmlVo.addShowButtonComponent("nextButton");
        break;
      case "scan_old_lpn":
        if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
          pdaHtmlVo.addShowButtonComponent("selectOrgButton");
        }
        break;
      case "pack_lpn_list":
        pdaHtmlVo.addShowButtonComponent("nextButton", "refreshButton", "returnButton");
        break;
      default:
        if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
          pdaHtmlVo.addShowButtonComponent("selectOrgButton");
        }
        pdaHtmlVo.addShowButtonComponent("lastButton");
        break;
    }
  }


}
