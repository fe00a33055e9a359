/*
 * Drives a step-by-step PDA screen for recording sample quantities against scanned LPNs. The step
 * name read from params selects which QcCheckSampleService checks run and which page is built
 * next: start, then select_bill, then scan_lpn (optionally through select_cl_lpn_list), then
 * input_sample_qty, which saves. Each page builder fills a PdaHtmlVo with form, table, info and
 * button components, sets its last, current, next and return steps, and writes it into result
 * through PdaUtils.convertToStepVueJsonObj. The page builders read the values they display from
 * params, the same DataRow the service calls receive.
 */
package com.renvevex.ims.qc.service.pdaview;

import com.renvevex.ims.common.service.qc.qcothermanage.QcCheckSampleService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper and authorityHelper are not declared here, so they are inherited from BaseService;
 * every label and message below is resolved through messageHelper.
 */
public class QcPdaCheckSampleVoService extends BaseService {

  /**
   * Spring-injected service that supplies the checks and the insert that run before each page is
   * built.
   */
  @Autowired private QcCheckSampleService qcCheckSampleService;


  /**
   * Entry point for every PDA request: params carries the current step and the submitted form
   * values, and result is filled with the next page and returned.
   */
  public DataRow qcPdaCheckSample(DataRow params, DataRow result) {
    // A null step makes the switch throw NullPointerException, which the ClientConfirmException
    // catch below does not handle.
    String currentStep = PdaUtils.getCurrentStep(params);
    try {
      switch (currentStep) { // 当前的步骤
        case "start":
          this.getPdaSampleVoByStartStep(params, result);
          break;
    
        case "select_bill": // 根据当前扫描的条码获取的信息
          // Runs before the form is built because the scan page shows spl_sqty, un_spl_qty,
          // tspl_std_qty and tspl_qty_count from params.
          qcCheckSampleService.getSplSqty(params);
          this.getPdaSampleForm(params, result);
          break;
    
        case "select_ample_lpn_detail": //点击查询留样信息后
          // Parameter checks run before the read-only sample table page is returned.
          qcCheckSampleService.checkParams(params);
          this.selectAmpleLpnDetail(params, result);
          break;
    
        case "scan_lpn": //扫描条码之后的校验
          // If is_list is "y" after the LPN check, the user gets a table to pick a row from
          // instead of going straight to quantity entry.
          qcCheckSampleService.checkLpn(params);
          if ("y".equals(params.getString("is_list"))) {
            this.getSelectClLpnListForm(params, result);
          } else {
            // When checkStepReload leaves reload as "y", the confirmation question is skipped and
            // the quantity form is shown at once.
            qcCheckSampleService.checkStepReload(params);
            if ("y".equals(params.getString("reload"))) {
              this.getInputSampleQtyForm(params, result);
            } else {
              // The quantity form appears only when confirm is present and not "n". On a first
              // pass with no confirm key, ClientConfirmException is thrown with the LPN in its
              // message; the client answers and resubmits. For example, confirm absent or "n"
              // gives the question again, and "y" gives the form.
              if (!params.notExists("confirm") && !"n".equals(params.getString("confirm"))) {
                this.getInputSampleQtyForm(params, result);
              } else {
                throw new ClientConfirmException("confirm",
                    messageHelper.getAsFormat("qc.msg.0100",
                        new Object[] {params.getString("lpn")}));
              }
            }
          }
          break;
    
        case "select_cl_lpn_list":
          // Applies the same reload and confirm gating as scan_lpn to a row picked from the LPN
          // table, because that table page's next step points back here.
          qcCheckSampleService.checkStepReload(params);
          if ("y".equals(params.getString("reload"))) {
            this.getInputSampleQtyForm(params, result);
          } else {
            if (!params.notExists("confirm") && !"n".equals(params.getString("confirm"))) {
              this.getInputSampleQtyForm(params, result);
            } else {
              throw new ClientConfirmException("confirm",
                  messageHelper.getAsFormat("qc.msg.0100",
                      new Object[] {params.getString("lpn")}));
            }
          }
          break;

        case "input_sample_qty":
          // The check must precede insertDb so that rejected input throws before anything is
          // written; the end page is built only after a successful insert.
          qcCheckSampleService.checkBeforeSave(params);
    
          qcCheckSampleService.insertDb(params);
    
          this.getEndForm(params, result);
          break;

        // An unknown step returns result untouched.
        default:
          break;
      }
      return result;
    } catch (ClientConfirmException e) {
      return PdaUtils.convertToConfirmVoDefault(e, params, result);
    }

  }

  /**
   * Builds the LPN selection table, whose rows the client loads from the URL set below; the step
   * after it is select_cl_lpn_list.
   */
  private void getSelectClLpnListForm(DataRow params, DataRow result) {
    TableComponent smdRecTableComponent = new TableComponentHandler().build();
    smdRecTableComponent.setBaseData("table", null, "qccllpndatatable");
    smdRecTableComponent.addColModel("org_code", "y", null, null);
    smdRecTableComponent.addColModel("cl_code", "y", null, null);
    smdRecTableComponent.addColModel("seq", "n", null, null);
    smdRecTableComponent.addColModel("lpn", "n", null, null);
    smdRecTableComponent.addColModel("init_lqty", "n", null, null);
    smdRecTableComponent.addColModel("lpn_qty", "n", null, null);
    smdRecTableComponent.addColModel("tspl_qty", "n", null, null);
    smdRecTableComponent.addColModel("tspl_user", "y", null, null);
    smdRecTableComponent.addColModel("tspl_date", "y", null, null);

    smdRecTableComponent.setUrl("/qc/qcOtherManager/selectQcClLpnTable"); 


    PdaHtmlVo vo = new PdaHtmlVo();
    // nextStep equals currentStep, so submitting a chosen row comes back through the
    // select_cl_lpn_list case, which applies the confirm gating.
    String lastStep = "scan_lpn", currentStep = "select_cl_lpn_list",
        nextStep = currentStep, returnStep = "select_bill";
    vo.addStep(lastStep, currentStep, nextStep, returnStep);
    vo.addTableComponent(smdRecTableComponent);
    vo.addShowButtonComponent(
        new String[] {"lastButton", "nextButton",
            "returnButton"});

    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * Builds the page shown after a successful save, always including a summary of the last
   * operation taken from params.
   */
  private void getEndForm(DataRow params, DataRow result) {
    PdaHtmlVo vo = new PdaHtmlVo();

    InfoComponent historyInfoComponent =
        new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
            .setName("historyInfo")
            .addInfo(messageHelper.get("column.org_code"), params.getObject("org_code"))
            .addInfo(messageHelper.get("column.cl_code"), params.getObject("cl_code"))
            .addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"))
            .addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"))
            .addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"))
            .addInfo(messageHelper.get("qc.msg.0405"), params.getString("tspl_lpn"))
            .addInfo(messageHelper.get("column.qty"), params.getObject("qc_cl_lpn_lpn_qty"))
            .addInfo(messageHelper.get("column.spl_sqty"), params.getNumeric("tspl_qty"));

    String lastStep = "input_sample_qty", currentStep = "", nextStep = "", returnStep = "";
    // isTspled decides where the flow continues: "y" returns to bill selection with cl_code
    // cleared, and anything else stays on LPN scanning for the same bill.
    boolean flag = "y".equals(params.getString("isTspled"));
    if(flag){
        List<String> clearsList = new ArrayList<>();
        clearsList.add("cl_code");
        currentStep = "select_bill";
        nextStep = "scan_lpn";
        // returnStep is passed as select_bill, the same value as currentStep, so both lead back to
        // bill selection.
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        // The dialog shows the bill code, then jumps to select_bill and clears cl_code, with a
        // close time of 2000.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
        .setTag("scanTip").setMessage(messageHelper.getAsFormat("qc.msg.0103", new Object[] {params.getString("cl_code")}))
        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill")
        .setClears(clearsList).setCloseTime(2000));
    } else {
        currentStep = "scan_lpn";
        nextStep = "input_sample_qty";
        returnStep = "select_bill";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        // The success dialog jumps back to scan_lpn so the next LPN can be scanned without leaving
        // the bill.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
            .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
            .setSkipToStep(currentStep).setCloseTime(2000));

        // Refreshes the two combined count lines under the same names (splQtyAndUnSplQty,
        // cmpQtyAndUnCmpQty) that the scan page used, each formatted from two params values with
        // the same message pattern.
        InfoComponent appendInfoComponent = new AppendInfosComponentHandler().build()
            .setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("qc.msg.0102"),
                messageHelper.getAsFormat("wms.msg.0032", new Object[] {params.getObject("spl_sqty"),
                    params.getObject("un_spl_qty")}), "splQtyAndUnSplQty")
            .addInfo(messageHelper.get("qc.msg.0097"),
                messageHelper.getAsFormat("wms.msg.0032", new Object[] {params.getObject("tspl_std_qty"),
                    params.getNumeric("tspl_qty_count")}), "cmpQtyAndUnCmpQty");

        // A cache component with updateInfos "y" is set only in this branch, together with the
        // refreshed counts.
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        vo.setCacheComponent(cacheComponent);
        vo.addInfoComponent(appendInfoComponent);
    }
    // The history summary is added in both branches, after the appended counts when those exist.
    vo.addInfoComponent(historyInfoComponent);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * Builds a read-only table of sample LPN records, loaded from the URL below, whose only visible
   * button is return.
   */
  private void selectAmpleLpnDetail(DataRow params, DataRow result) {
    TableComponent smdRecTableComponent = new TableComponentHandler().build();
    smdRecTableComponent.setBaseData("table", null, "qccllpntable");
    smdRecTableComponent.addColModel("lpn", "n", null, null);
    smdRecTableComponent.addColModel("tspl_qty", "n", null, null);
    smdRecTableComponent.addColModel("tspl_date", "n", null, null);
    smdRecTableComponent.addColModel("tspl_user", "n", null, null);
    smdRecTableComponent.setUrl("/qc/qcOtherManager/selectAmpleLpnDetail");
    PdaHtmlVo vo = new PdaHtmlVo();

    String currentStep = "select_ample_lpn_detail",
        nextStep = currentStep,
        returnStep = "select_bill";
    // The same step is passed as last, current and next, so the table page never advances; only
    // returnStep leads back to select_bill.
    vo.addStep(currentStep, nextStep, currentStep, returnStep);
    vo.addTableComponent(smdRecTableComponent);
    vo.addShowButtonComponent(new String[] {"returnButton"});

    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 最后输入框
   */
  private void getInputSampleQtyForm(DataRow params, DataRow result) {
    // Quantity entry form: a required number field with keyboard and focus, where Enter triggers
    // submitNextStep.
    FormComponent formComponent = new FormComponentHandler().build();
    formComponent.setBaseData("form", "", "inputQtyForm");
    formComponent.setScanForm("y");

    InputComponent scanInput =
        new NumberComponentHandler().build()
            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput",
                new Object[] {messageHelper.get("column.tspl_qty")}))
            .setName("tspl_qty")
            .setRequire("y").setFocus("y")
            .setTrigger("enter")
            .setAfterToolBtnFn("submitNextStep");
    scanInput.setKeyBoard("y");
    formComponent.addComponent(scanInput); // 添加了这个输入框


    // Shows the scanned LPN and its quantity beside the input so the user can compare before
    // entering the sample quantity.
    InfoComponent scanInfoComponent =
        new AppendInfosComponentHandler().build()
            .setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.lpn"), params.getObject("tspl_lpn"), "lpn")
            .addInfo(messageHelper.get("column.qty"), params.getObject("qc_cl_lpn_lpn_qty"),
                "qcClLpnLpnQty");

    PdaHtmlVo vo = new PdaHtmlVo();

    // lastStep is taken from the incoming params, so the last button goes back to whichever step
    // opened this form (scan_lpn or select_cl_lpn_list); nextStep is set to the same value.
    String lastStep = PdaUtils.getCurrentStep(params), currentStep = "input_sample_qty",
        nextStep = lastStep, returnStep = "select_bill";
    vo.addStep(lastStep, currentStep, nextStep, returnStep);
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);
    vo.addShowButtonComponent(new String[] {"lastButton",
        "returnButton"});

    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }


  /**
   * 获取pda扫码留样页面
   */
  private void getPdaSampleForm(DataRow params, DataRow result) {
    // Scan form with a single LPN text box named tspl_lpn; Enter submits to the next step.
    FormComponent formComponent = new FormComponentHandler().build().setLabel("")
        .setName("scanLpnForm").setScanForm("y")
        .addComponent(new TextBoxComponentHandler().build()
            .setLabel(messageHelper.getAsFormat("qc.msg.0098", new Object[] {}))
            .setName("tspl_lpn").setFocus("y")
            .setTriggerOverride("enter")
            .setAfterToolBtnFnOverride("submitNextStep"));// 扫描条码
                                                                                             

    // Bill details carried in params from the selection page, plus two combined count lines that
    // are each built from two values with one message pattern.
    InfoComponent scanInfoComponent =
        new InfosComponentHandler().build().setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.org_code"), params.getObject("org_code")) // 组织
            .addInfo(messageHelper.get("column.cl_code"), params.getObject("cl_code")) // 取样单号
            .addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code")) // 材料编码
            .addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name")) // 材料名称
            .addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc")) // 材料描述              
            .addInfo(messageHelper.get("column.sd_mqty"), params.getObject("sd_mqty")) // 送检数量   
            .addInfo(messageHelper.get("qc.msg.0102"),
                messageHelper.getAsFormat("wms.msg.0032", new Object[] {params.getObject("spl_sqty"),
                    params.getObject("un_spl_qty")}), "splQtyAndUnSplQty")
            .addInfo(messageHelper.get("qc.msg.0097"),
                messageHelper.getAsFormat("wms.msg.0032", new Object[] {params.getObject("tspl_std_qty"),
                    params.getObject("tspl_qty_count")}), "cmpQtyAndUnCmpQty"); // 已留样栏位 

    PdaHtmlVo vo = new PdaHtmlVo();

    // The scan page sits between bill selection and quantity entry; both lastStep and returnStep
    // lead back to select_bill.
    String currentStep = "scan_lpn", lastStep = "select_bill", nextStep = "input_sample_qty",
        returnStep = "select_bill";
    vo.addStep(lastStep, currentStep, nextStep, returnStep);
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);

    // Whether the return button is shown is decided by PdaUtils from params rather than fixed
    // here.
    PdaUtils.addShowReturnButton(vo, params);

    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * Builds the first page: organisation and bill selectors, display-only fields for the chosen
   * bill's material and quantities, and a lookup text box that fires on Enter.
   */
  private void getPdaSampleVoByStartStep(DataRow params, DataRow result) {
    FormComponent formComponent = new FormComponentHandler().build().setLabel("")
        .setName("selectBillForm")
        .addComponent(new SelectorBoxComponentHandler().build() // 下拉选择框
            .setLabel(messageHelper.get("column.org_code"))
            .setName("org_code")
            .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
        .addComponent(new SelectorBoxComponentHandler().build()
            .setLabel(messageHelper.get("column.cl_code"))
            .setName("cl_code").setSelectorCode("qc_cl"))
        .addComponent(new SpanComponentHandler().build()
            .setLabel(messageHelper.get("column.mtrl_code"))
            .setName("mtrl_code").setRequire("n"))// 材料编码
        .addComponent(new SpanComponentHandler().build()
            .setLabel(messageHelper.get("column.mtrl_name"))
            .setName("mtrl_name").setRequire("n"))// 材料名称
        .addComponent(new SpanComponentHandler().build()
            .setLabel(messageHelper.get("column.mtrl_desc"))
            .setName("mtrl_desc").setRequire("n").setHide("y"))// 材料描述
        .addComponent(new SpanComponentHandler().build()
            .setLabel(messageHelper.get("column.sd_mqty"))
            .setName("sd_mqty").setValueType("n").setRequire("n"))// 送检数量
        .addComponent(new SpanComponentHandler().build()
            .setLabel(messageHelper.get("column.tspl_type_code"))
            .setName("tspl_type_code").setRequire("n"))// 留样类型编码
        .addComponent(new SpanComponentHandler().build()
            .setLabel(messageHelper.get("column.tspl_type_name"))
            .setName("tspl_type_name").setRequire("n"))// 留样类型名称
        .addComponent(new SpanComponentHandler().build()
            .setLabel(messageHelper.get("column.tspl_std_qty"))
            .setName("tspl_std_qty").setValueType("n")
            .setRequire("n"))// 应留样数量
        .addComponent(new TextBoxComponentHandler().build()
            .setLabel(messageHelper.get("qc.msg.0092"))
            .setName("scan_lpn_find_cl_code").setRequire("n")
            .setTrigger("enter").setFocus("y"))// 取样单号查询框
        .addClearComponent(new String[] {"scan_lpn_find_ro_code"});

    PdaHtmlVo vo = new PdaHtmlVo();

    String currentStep = "select_bill", nextStep = "scan_lpn", returnStep = currentStep;
    // scan_lpn is passed as both lastStep and nextStep, while returnStep stays on select_bill.
    vo.addStep(nextStep, currentStep, nextStep, returnStep);
    vo.setFormComponent(formComponent);
    // Only the next-step and sample-lookup buttons are visible on the first page; return and last
    // are added but hidden.
    vo.addButtonComponent(new ButtonComponentHandler().build()
        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
        .setName("nextButton")
        .setHide("n"));
    vo.addButtonComponent(new ButtonComponentHandler().build()
        .setLabel(messageHelper.get("qc.msg.0094"))
        .setName("selectSampleLpnButton")
        .setHide("n"));
    vo.addButtonComponent(new ButtonComponent("button")
        .setLabel(messageHelper.get("common.ui.pda.selectbill"))
        .setName("returnButton")
        .setHide("y"));
    vo.addButtonComponent(new ButtonComponentHandler().build()
        .setLabel(messageHelper.get("common.ui.pda.laststep"))
        .setName("lastButton")
        .setHide("y"));

    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

}
