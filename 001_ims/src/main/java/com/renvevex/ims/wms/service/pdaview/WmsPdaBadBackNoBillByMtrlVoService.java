/*
 * Runs a multi-step PDA screen flow for returning bad material to a store, driven by scanning a
 * material lot number. saveByMtrl reads the step name from params and runs the matching check or
 * save in WmsBadBackMtrlNoBillByMtrlService. A private builder then fills a PdaHtmlVo with a form,
 * info panels, a step model and buttons, and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The params DataRow carries state between steps, so values
 * entered or set by checks on earlier screens are read by later builders. Steps run start,
 * select_bill, scan_mtrl_lotno, optionally select_back_mtrl_row, then input_back_qty and
 * input_ng_item_code, optionally scan_storeloc_code, then an end screen that returns to lot
 * scanning.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.badbackmanage.WmsBadBackMtrlNoBillByMtrlService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds only injected helpers and no per-request fields, so every call rebuilds its screen from
 * params alone; anything a later step needs must arrive in params.
 */
public class WmsPdaBadBackNoBillByMtrlVoService extends BaseService {

  /**
   * Turns stored code values into display names, here for lpn_mp_stat, the bsp145 entries and the
   * exce_src and pmn_type bill types.
   */
  @Autowired
  private ColumnMapHelper columnMapHelper;
  /**
   * Source of the comma-separated strategy string that getBillType turns into the bill-type
   * choices.
   */
  @Autowired
  private WmsStrategyService wmsStrategyService;
  /**
   * Does every per-step check and the final save; the methods in this class only render screens
   * around those calls.
   */
  @Autowired
  private WmsBadBackMtrlNoBillByMtrlService wmsBadBackMtrlNoBillByMtrlService;

  /**
   * Bad back no bill pda main function By Mtrl
   *
   * @param params
   * @param result
   * @return
   */
  public DataRow saveByMtrl(final DataRow params, final DataRow result) {
    //不良品退仓中检查用户物料权限
    params.setString("is_check_user_mtrl_power_by_back", "y");
    // The step name is the one posted by the client; the material permission flag above is set
    // first so every service check below runs with it.
    String currentStep = PdaUtils.getCurrentStep(params);
    try {
      // Each case first checks the submitted step and only then renders the next screen, so if a
      // check throws, no next screen is built; an unknown step name leaves result as it came in.
      switch (currentStep) {
        case "start":
          // start has nothing to check yet; it only renders the org and bill-type form.
          getPdaHtmlVoByStartStep(params, result);
          break;
        case "select_bill":
          // The submitted org, bill type and document choices are checked before the lot-scan
          // screen is shown.
          wmsBadBackMtrlNoBillByMtrlService.checkStepSelectOrgCodeByMtrl(params);
          getPdaHtmlVoByStepScanMtrlLotno(params, result);
          break;
        case "scan_mtrl_lotno": {
          wmsBadBackMtrlNoBillByMtrlService.checkStepScanMtrlLotnoByMtrl(params);
          // The flag is read after the check call returns, so params as they stand then decide:
          // "y" shows the candidate row table, while missing, empty or any other value goes
          // straight to quantity entry.
          if (params.existsAndNotEmpty("show_mtrl_data_table") && "y".equals(params.getString("show_mtrl_data_table"))) {
            getPdaHtmlVoByShowDsMtrlTable(params, result);
          } else {
            getPdaHtmlVoByStepInputQty(params, result);
          }
          break;
        }
        case "select_back_mtrl_row":
          //检查选择的数据明细
          wmsBadBackMtrlNoBillByMtrlService.checkSelectBackMtrlRow(params);
          // Reached from the row table screen; once the chosen row passes its check, the same
          // quantity screen as the direct path is shown.
          getPdaHtmlVoByStepInputQty(params, result);
          break;
        case "input_back_qty":
          //检查输入的退仓数量
          wmsBadBackMtrlNoBillByMtrlService.checkInputBackQty(params);
          // A quantity that passes the check leads to the bad-item code screen.
          getPdaHtmlVoByStepInputNgItemCode(params, result);
          break;
        case "input_ng_item_code":
          // is_bind_storeloc comes from the checkbox on the lot-scan screen, whose default is "y";
          // when it is "y" the save waits for a location scan, otherwise it happens at once.
          wmsBadBackMtrlNoBillByMtrlService.checkInputNgItemCode(params);
          //检查是否需要扫描货位
          if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
            //进入到扫描货位步骤
            getPdaHtmlVoByStepScanStorelocCode(params, result);
          } else {
            //不存在货位的保存逻辑
            wmsBadBackMtrlNoBillByMtrlService.saveBadBackNoBill(params);
            // The end screen is built only after saveBadBackNoBill returns; a throwing save never
            // reaches it.
            getPdaHtmlVoByStepEnd(params, result);
          }
          break;
        case "scan_storeloc_code":
          wmsBadBackMtrlNoBillByMtrlService.checkStorelocCode(params);
          //进入保存阶段
          wmsBadBackMtrlNoBillByMtrlService.saveBadBackNoBill(params);
          // Saving runs after the location check, so the quantity, bad item and location are all
          // in params when the save runs.
          getPdaHtmlVoByStepEnd(params, result);
          break;
        default:
          break;
      }
    } catch (ClientConfirmException e) {
      // A ClientConfirmException from any check or save becomes a confirmation response in place
      // of a step screen; other exceptions are not caught here.
      return PdaUtils.convertToConfirmVoDefault(e, params, result);
    }
    return result;
  }

  /**
   * 扫描物料批号后, 显示的数据明细table, 仅查询数据使用
   * 
   * @param params
   * @return
   */
  public DataRow showMtrlDtTable(DataRow params) {
    // Runs the same check as the scan_mtrl_lotno step but keeps its returned table, stored under
    // back_mtrl_data_table, the data key given to the row table in getPdaHtmlVoByShowDsMtrlTable;
    // here a ClientConfirmException is not converted.
    DataRow result = new DataRowImpl();
    DataTable dataTable = wmsBadBackMtrlNoBillByMtrlService.checkStepScanMtrlLotnoByMtrl(params);
    result.setObject("back_mtrl_data_table", dataTable);
    return result;
  }

  /**
   * 起始步骤: 选择组织编码, 单据类型, 单据编号, 不良品存放仓库
   *
   * @param params
   * @param result
   */
  private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
    // The default org is fetched first and written into params when none was posted, because
    // getBillType below requires org_code.
    String defaultOrgCode = authorityHelper.getDefOrgCode("select");
    if (params.notExistsOrIsEmpty("org_code")) {
      params.setString("org_code", defaultOrgCode);
    }
    // Bill types depend on the org's strategy, so this call must follow the org default above.
    DataTable billTypeList = getBillType(params);
    // Value type "n" fits getBillType, whose values are integers, including the 0 row it always
    // adds.
    CheckBoxComponent billTypeComponent = new ComboxComponentHandler().build()
        .setLabel(messageHelper.getColumn("bill_type"))
        .setName("bill_type")
        .setValueType("n")
        .setRequire("y");
    // 使用下拉框显示单据类型
    billTypeList.forEach(dataRow -> billTypeComponent.addParams(dataRow.getObject("value"), dataRow.getString("label"),
        dataRow.getString("selected")));
    //step 1: select org_code, select bill_type, bill_code
    FormComponent formComponent = new FormComponentHandler().build()
        .setLabel("")
        .setName("selectOrgCodeForm")
        //选择组织编码
        .addComponent(new SelectorBoxComponentHandler().build()
        .setLabel(messageHelper.getColumn("org_code"))
        .setName("org_code")
        .setDefaultValue(defaultOrgCode)
        .setSelectorCode("ims_org")
        .setRequire("y")
        .setValueType("s"))
        //选择不良品物料退仓的单据类型
        .addComponent(billTypeComponent)
        .addComponent(new SelectorBoxComponentHandler().build()
        // select doc_code span
        .setLabel(messageHelper.getColumn("doc_code"))
        .setName("doc_code_span")
        .setDefaultValue("")
        .setRequire("y")
        .setValueType("s")
        .setHide("n"))

        // hide selectors
        .addComponent(new SelectorBoxComponentHandler().build()
        // select mo
        .setLabel(messageHelper.getColumn("doc_code"))
        .setName("mo_code_selector")
        .setDefaultValue("")
        .setSelectorCode("wms_bad_back_mtrl_no_bill_mo")
        .setRequire("y")
        .setValueType("s")
        .setHide("y"))
        .addComponent(new SelectorBoxComponentHandler().build()
        // select wms_mn
        .setLabel(messageHelper.getColumn("doc_code"))
        .setName("doc_code_selector")
        .setDefaultValue("")
        .setSelectorCode("wms_bad_back_mtrl_no_bill_wms_mn")
        .setRequire("y")
        .setValueType("s")
        .setHide("y"))
        // 不良品存放仓库
        .addComponent(new SelectorBoxComponentHandler().build()
        .setLabel(messageHelper.getColumn("bad_store_code"))
        .setName("bad_to_store_code")
        .setSelectorCode("bs_store")
        .setRequire("n"));

    // The first screen names itself as its own last step, so there is no earlier screen to go back
    // to.
    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "select_bill";
    String nextStep = "scan_mtrl_lotno";
    vo.addStep(currentStep, currentStep, nextStep, currentStep);
    vo.setFormComponent(formComponent);
    // setButtonComponent reads the current step from the step model, so it must follow addStep;
    // for select_bill it builds the full button set.
    this.setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 扫描物料批号
   *
   * @param params
   * @param result
   */
  private void getPdaHtmlVoByStepScanMtrlLotno(DataRow params, DataRow result) {
    // The lot field submits on enter; the checkbox added below is the source of is_bind_storeloc,
    // read later when the bad-item step is submitted.
    FormComponent formComponent = new FormComponentHandler().build()
        .setName("scanForm")
        .setScanForm("y")
        // 扫描物料批号
        .addComponent(new TextBoxComponentHandler().build()
            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getAsFormat("wms.msg.1022")))
            .setName("mtrl_lotno")
            .setRequire("y")
            .setFocus("y")
            .setTriggerOverride("enter")
            .setAfterToolBtnFnOverride("submitNextStep"))

        // 是否扫描货位
        .addComponent(new CheckBoxComponentHandler().build()
            .setLabel("")
            .setName("is_bind_storeloc")
            .setRequire("n")
            .setDefaultValue("y")
            .addParams("y", messageHelper.get("wms.msg.0554"), "y"));

    PdaHtmlVo vo = new PdaHtmlVo();
    // Echoes the first screen's choices. Bill type 0 is the row getBillType always adds, so its
    // name comes from the exce_src map, and any other value from pmn_type.
    InfoComponent scanInfoComponent = new InfosComponentHandler().build()
        .setLabel("")
        .setName("scanInfo")
        // Org Code
        .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));

    // bill_type: 0
    if (params.getInt("bill_type") == 0) {
      //Bill Type
      scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"),
          columnMapHelper.getColumnValueName("exce_src", params.getString("bill_type")));
    } else {
      //Bill Type
      scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"),
          columnMapHelper.getColumnValueName("pmn_type", params.getString("bill_type")));
    }
    //Out doc Code
    if (params.existsAndNotEmpty("mn_code")) {
      // The document code row appears only when mn_code is present and not empty.
      scanInfoComponent.addInfo(messageHelper.getColumn("out_chk_code"), params.getString("mn_code"));
    }
    // 不良品存放仓库
    if (params.existsAndNotEmpty("bad_to_store_code")) {
      scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"), params.getString("bad_to_store_code"));
    }
    vo.addInfoComponent(scanInfoComponent);
    vo.setFormComponent(formComponent);
    String lastStep = "select_bill";
    String currentStep = "scan_mtrl_lotno";
    String nextStep = "select_back_mtrl_row";
    // saveByMtrl alone decides whether a submitted lot leads to the row table or to quantity
    // entry; the next step named here does not choose between them.
    vo.addStep(lastStep, currentStep, nextStep, lastStep);
    this.setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 输入退仓数量
   *
   * @param params
   * @param result
   */
  private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
    FormComponent formComponent = new FormComponentHandler().build()
        .setName("scanForm")
        .setScanForm("y")
        // 退仓数量
        .addComponent(new NumberComponentHandler().build()
            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("bs_mn_lpn_back_qty")))
            .setName("back_qty")
            .setRequire("y")
            .setFocus("y")
            .setTriggerOverride("enter")
            .setAfterToolBtnFnOverride("submitNextStep"));

    PdaHtmlVo vo = new PdaHtmlVo();
    InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
        .setLabel("")
        .setName("scanInfo");
    // Each field starts as empty text and remain_qty as zero, so every info row below is shown
    // even when the lot check left a value unset.
    String lpnMpStat = "";
    String outStoreCode = "";
    String lotno = "";
    String mtrlCode = "";
    String mtrlName = "";
    String mtrlDesc = "";
    BigDecimal remainQty = BigDecimal.ZERO;

    if (params.existsAndNotEmpty("lpn_mp_stat")) {
      // lpn_mp_stat is stored as a number and shown by its mapped name.
      lpnMpStat = columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat"));
    }

    if (params.existsAndNotEmpty("remain_qty")) {
      remainQty = params.getNumeric("remain_qty");
    }

    if (params.existsAndNotEmpty("out_store_code")) {
      outStoreCode = params.getString("out_store_code");
    }

    if (params.existsAndNotEmpty("lotno")) {
      lotno = params.getString("lotno");
    }

    if (params.existsAndNotEmpty("mtrl_code")) {
      mtrlCode = params.getString("mtrl_code");
    }

    if (params.existsAndNotEmpty("mtrl_name")) {
      mtrlName = params.getString("mtrl_name");
    }

    if (params.existsAndNotEmpty("mtrl_desc")) {
      mtrlDesc = params.getString("mtrl_desc");
    }

    scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"), lpnMpStat, "lpn_mp_stat");
    // stripTrailingZeros then toPlainString shows 12.500 as 12.5 and 100.00 as 100, not the 1E+2
    // that stripTrailingZeros alone would print.
    scanInfoComponent.addInfo(messageHelper.getColumn("remain_qty"), remainQty.stripTrailingZeros().toPlainString(), "remain_qty");
    scanInfoComponent.addInfo(messageHelper.getColumn("out_store_code"), outStoreCode, "out_store_code");
    scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), lotno, "lotno");

    // The SKU row needs both a non-empty sku_code and is_use_sku equal to "y"; either one alone
    // hides it.
    if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
      scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
    }

    scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code")
        .addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name")
        .addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");
    vo.addInfoComponent(scanInfoComponent);
    vo.setFormComponent(formComponent);
    String lastStep = "scan_mtrl_lotno";
    String currentStep = "input_back_qty";
    // A submitted input_back_qty is sent by saveByMtrl to the bad-item screen, whatever next step
    // is named here.
    String nextStep = "scan_storeloc_code";
    vo.addStep(lastStep, currentStep, nextStep, "select_bill");
    this.setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * The bad-item code is picked from the bs_ng_item selector, and the back_qty just entered is
   * shown above it, read with getNumeric.
   */
  private void getPdaHtmlVoByStepInputNgItemCode(DataRow params, DataRow result) {
    FormComponent formComponent = new FormComponentHandler().build()
        .setName("scanForm")
        .setScanForm("y")
        // ng_item_code
        .addComponent(new SelectorBoxComponentHandler().build()
            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.ng_item_code")))
            .setName("ng_item_code")
            .setSelectorCode("bs_ng_item")
            .setRequire("y")
            .setDefaultValue("")
            .setValueType("s"));

    InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
        .setLabel("")
        .setName("scanInfo")
        .addInfo(messageHelper.get("column.bs_mn_lpn_back_qty"), params.getNumeric("back_qty"), "back_qty");
    PdaHtmlVo vo = new PdaHtmlVo();
    String currentStep = "input_ng_item_code";
    String nextStep = "scan_storeloc_code";
    // The previous step is the posted step name, which is input_back_qty when this screen is
    // reached through saveByMtrl.
    vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_bill");
    vo.setFormComponent(formComponent);
    vo.addInfoComponent(scanInfoComponent);
    this.setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 扫描货位码
   *
   * @param params
   * @param result
   */
  private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
    FormComponent formComponent = new FormComponentHandler().build()
        .setName("scanForm")
        .setScanForm("y")
        // STORELOC CODE
        .addComponent(new TextBoxComponentHandler().build()
            .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code")))
            .setName("storeloc_code")
            .setRequire("y")
            .setFocus("y")
            .setTriggerOverride("enter")
            .setAfterToolBtnFnOverride("submitNextStep"));
    PdaHtmlVo vo = new PdaHtmlVo();
    InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
        .setLabel("")
        .setName("scanInfo");

    // Echoes the bad item chosen on the previous screen; ng_item_name is shown only alongside a
    // non-empty ng_item_code.
    if (params.existsAndNotEmpty("ng_item_code")) {
      scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code");
      scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
    }
    vo.addInfoComponent(scanInfoComponent);
    vo.setFormComponent(formComponent);

    String lastStep = "input_back_qty";
    String currentStep = "scan_storeloc_code";
    // Next step equals the current step, so a submit comes back as scan_storeloc_code, which
    // saveByMtrl handles by checking the location and then saving.
    String nextStep = "scan_storeloc_code";
    vo.addStep(lastStep, currentStep, nextStep, lastStep);
    this.setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * get 'Bill Type' | 获取单据类型
   *
   * @param params
   * @return
   */
  public DataTable getBillType(DataRow params) {
    DataTable dataTable = new DataTable();
    // Requires org_code in params before the strategy lookup.
    checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
    String orgCode = params.getString("org_code");
    // The strategy value is a comma-separated list of numeric bill types, for example "1,2".
    String bsp145 = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params, orgCode);

    if (StringUtils.isNotEmpty(bsp145)) {
      // Each element is parsed with Integer.valueOf, so a non-numeric or space-padded element such
      // as " 2" throws NumberFormatException; a null or empty strategy skips this loop.
      String[] elements = bsp145.split(",");
      for (String element : elements) {
        DataRowImpl info = new DataRowImpl();
        info.setObject("value", Integer.valueOf(element));
        info.setObject("label", columnMapHelper.getColumnValueName("bsp145", element));
        info.setObject("selected", "n");
        dataTable.add(info);
      }
    }
    // mo
    DataRowImpl mo = new DataRowImpl();
    // A row with value 0 is always added after the strategy rows, labelled from a message key
    // rather than a column map.
    mo.setObject("value", 0);
    mo.setObject("label", messageHelper.get("wms.msg.1103"));
    mo.setObject("selected", "n");
    dataTable.add(mo);

    // The table holds one row only when the strategy added none, and that lone 0 row is then
    // preselected. Example: "1,2" gives rows 1, 2, 0, all unselected; an empty strategy gives row
    // 0 selected.
    if (dataTable.size() == 1) {
      dataTable.forEach(dataRow -> dataRow.setObject("selected", "y"));
    }
    return dataTable;
  }

  /**
   * 显示满足条件的物料DS子表
   * 
   * @param params
   * @param result
   */
  private void getPdaHtmlVoByShowDsMtrlTable(DataRow params, DataRow result) {
    TableComponent backMtrlDetailComponent = new TableComponentHandler().build();
    // The data key back_mtrl_data_table is the same key showMtrlDtTable writes its rows under.
    backMtrlDetailComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), "back_mtrl_data_table");
    // Nine columns are listed: inc, material, lot, SKU, initial and remaining quantity, status,
    // wp_code and remark, each passed "n" and no further settings.
    backMtrlDetailComponent.addColModel("mn_inc", "n", null, null);
    backMtrlDetailComponent.addColModel("mtrl_code", "n", null, null);
    backMtrlDetailComponent.addColModel("lotno", "n", null, null);
    backMtrlDetailComponent.addColModel("sku_code", "n", null, null);
    backMtrlDetailComponent.addColModel("lpn_init_qty", "n", null, null);
    backMtrlDetailComponent.addColModel("remain_qty", "n", null, null);
    backMtrlDetailComponent.addColModel("lpn_mp_stat", "n", null, null);
    backMtrlDetailComponent.addColModel("wp_code", "n", null, null);
    backMtrlDetailComponent.addColModel("remark", "n", null, null);
    backMtrlDetailComponent.setUrl("/wms/wmsBadBackManage/pdaBadBackNoBill/queryBackMtrlByMtrl");
    backMtrlDetailComponent.setNullTableNotToNext("y");
    PdaHtmlVo vo = new PdaHtmlVo();
    String lastStep = "scan_mtrl_lotno";
    String currentStep = "select_back_mtrl_row";
    String nextStep = "input_back_qty";
    // These steps match saveByMtrl: going back leads to lot scanning, and a submitted row goes
    // through checkSelectBackMtrlRow to quantity entry.
    vo.addStep(lastStep, currentStep, nextStep, lastStep);
    vo.addTableComponent(backMtrlDetailComponent);
    this.setButtonComponent(vo);
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 最后一步显示
   * 
   * @param params
   * @param result
   */
  private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
    PdaHtmlVo vo = new PdaHtmlVo();
    // The current step is the one just saved, input_ng_item_code or scan_storeloc_code, taken from
    // params.
    String currentStep = PdaUtils.getCurrentStep(params);
    String nextStep = "scan_mtrl_lotno";
    vo.addStep(currentStep, currentStep, nextStep, "select_bill");
    // This screen has no form; the history panel shows what was saved, and the dialog below skips
    // to scan_mtrl_lotno rather than to the start.
    this.setHistoryInfoComponent(params, vo);
    // setButtonComponent is not called for this screen, so it adds no buttons.
    vo.setDialogComponent(new ScanTipComponentHandler().build()
        .setTag("scanTip")
        .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
        .setAfterToolBtnFn("skipToStep")
        .setSkipToStep("scan_mtrl_lotno")
        .setCloseTime(2000));
    PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
  }

  /**
   * 显示扫描的信息 | Set history InfoComponent
   * 
   * @param params
   * @param vo
   */
  private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
    InfoComponent scanInfoComponent = new InfosComponentHandler().build()
        .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
        .setName("historyInfo");
    // The same empty and zero defaults as the quantity screen keep every row in place when a value
    // is missing.
    String lpnMpStat = "";
    String outStoreCode = "";
    String lotno = "";
    String mtrlCode = "";
    String mtrlName = "";
    String mtrlDesc = "";
    BigDecimal remainQty = BigDecimal.ZERO;

    if (params.existsAndNotEmpty("lpn_mp_stat")) {
      lpnMpStat = columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat"));
    }

    if (params.existsAndNotEmpty("remain_qty")) {
      remainQty = params.getNumeric("remain_qty");
    }

    if (params.existsAndNotEmpty("out_store_code")) {
      outStoreCode = params.getString("out_store_code");
    }

    if (params.existsAndNotEmpty("lotno")) {
      lotno = params.getString("lotno");
    }

    if (params.existsAndNotEmpty("mtrl_code")) {
      mtrlCode = params.getString("mtrl_code");
    }

    if (params.existsAndNotEmpty("mtrl_name")) {
      mtrlName = params.getString("mtrl_name");
    }

    if (params.existsAndNotEmpty("mtrl_desc")) {
      mtrlDesc = params.getString("mtrl_desc");
    }

    // Org Code
    scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");

    // bill_type: 0
    if (params.getInt("bill_type") == 0) {
      // bill_type
      scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"),
          columnMapHelper.getColumnValueName("exce_src", params.getString("bill_type")));
    } else {
      // bill_type
      scanInfoComponent.addInfo(messageHelper.getColumn("bill_type"),
          columnMapHelper.getColumnValueName("pmn_type", params.getString("bill_type")));
    }
    // Out doc Code
    if (params.existsAndNotEmpty("mn_code")) {
      // Each row for document code and store codes appears only when its param is present and not
      // empty.
      scanInfoComponent.addInfo(messageHelper.getColumn("mn_code"), params.getString("mn_code"), "mn_code");
    }
    // GOOD TO STORE CODE
    if (params.existsAndNotEmpty("good_to_store_code")) {
      scanInfoComponent.addInfo(messageHelper.getColumn("good_to_store_code"), params.getString("good_to_store_code"));
    }
    // 不良品存放仓库
    if (params.existsAndNotEmpty("bad_to_store_code")) {
      scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"), params.getString("bad_to_store_code"));
    }
    // Status, remaining quantity, source store and lot rows always appear, using the defaults set
    // above.
    scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"), lpnMpStat, "lpn_mp_stat")
        .addInfo(messageHelper.getColumn("remain_qty"), remainQty.stripTrailingZeros().toPlainString(), "remain_qty")
        .addInfo(messageHelper.getColumn("out_store_code"), outStoreCode, "out_store_code")
        .addInfo(messageHelper.getColumn("lotno"), lotno, "lotno");

    // The SKU row follows the same two-part rule as on the quantity screen.
    if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
      scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
    }
    // Here back_qty is shown as the posted string, while the bad-item screen reads it with
    // getNumeric.
    scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code")
        .addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name")
        .addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc")
        .addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
    // NG ITEM INFO
    if (params.existsAndNotEmpty("ng_item_code")) {
      scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code");
      scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
    }
    // STORELOC INFO
    if (params.existsAndNotEmpty("storeloc_code")) {
      // The location row appears only when one was scanned, that is, on the is_bind_storeloc path.
      scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
    }
    vo.addInfoComponent(scanInfoComponent);
  }

  /**
   * 设置底部按钮 | set ButtonComponent
   * 
   * @param vo
   */
  private void setButtonComponent(PdaHtmlVo vo) {
    // Reads the current step from the vo's step model, so addStep must already have been called on
    // vo.
    String currentStep = vo.getStepModel().getCurrentStep();
    switch (currentStep) {
      // The first screen builds all five buttons, with only nextButton visible.
      case "select_bill":
        //选择单据
        vo.addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.selectbill"))
            .setName("select_bill")
            .setHide("y")
            .setTrigger("click")
            .setAfterToolBtnFn("skipToStep")
            .setSkipToStep("select_bill"))
            //上一步button
            .addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.laststep"))
            .setName("lastButton")
            .setHide("y"))
            //返回
            .addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.return"))
            .setName("returnButton")
            .setHide("y"))
            //下一步button
            .addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
            .setName("nextButton")
            .setHide("n"))
            //刷新
            .addButtonComponent(new ButtonComponentHandler().build()
            .setLabel(messageHelper.get("common.ui.pda.refresh"))
            .setName("refreshButton")
            .setHide("y"));
        break;
      // Later screens only name which built buttons to show; no button is built for them here.
      case "scan_mtrl_lotno":
        //返回选择组织编码, 单据类型, 单据编号, 不良品存放仓库
        vo.addShowButtonComponent("select_bill");
        break;
      case "select_back_mtrl_row":
        //上一步， 下一步
        vo.addShowButtonComponent("lastButton", "nextButton");
        break;
      case "input_back_qty":
        //上一步, 返回选择组织编码, 单据类型, 单据编号, 不良品存放仓库
        vo.addShowButtonComponent("lastButton", "select_bill");
        break;
      case "scan_storeloc_code":
        //上一步， 返回选择组织编码, 单据类型, 单据编号, 不良品存放仓库
        vo.addShowButtonComponent("select_bill", "lastButton");
        break;
      case "input_ng_item_code":
        //上一步, 下一步, 返回选择组织编码, 单据类型, 单据编号, 不良品存放仓库
        vo.addShowButtonComponent("select_bill", "lastButton", "nextButton");
        break;
      // Steps with no case, such as the end screen's, get no button changes.
      default:
        break;
    }
  }
}
