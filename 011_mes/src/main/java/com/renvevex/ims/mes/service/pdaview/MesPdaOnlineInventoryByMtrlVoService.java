/*
 * Runs a step-by-step PDA wizard for counting the online stock of one material under a
 * manufacturing order. The client posts the step it just finished. onlineInventoryByMtrl checks
 * that step's input through MesOnlineInventoryByMtrlService and then builds the page for the
 * following step into result. Each page builder fills a PdaHtmlVo with a step model, form, info or
 * table components and buttons, then serialises it with PdaUtils.convertToStepVueJsonObj. The
 * steps run select_mo, scan_mtrl_code, select_stay_inventory_data_list, input_inventory_qty and
 * select_inventory_reason_code, where the data is saved and a success page follows.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineInventoryByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper and authorityHelper are used here without being declared, so they reach this class
 * through BaseService; every label and message text comes from messageHelper.
 */
public class MesPdaOnlineInventoryByMtrlVoService extends BaseService {

    /**
     * Holds all validation, query and saving for this wizard; this class only decides which check
     * runs for a step and which page is built after it.
     */
    @Autowired
    private MesOnlineInventoryByMtrlService onlineInventoryByMtrlService;


    /**
     * Used both as the table component's name and as the params key that later steps read the
     * chosen row from, so the two uses must stay identical.
     */
    private static final String STAY_INVENTORY_DATA_LIST = "stay_inventory_data_list";


    /**
     * The step read from params names the page the user just submitted, not the page to show, so
     * each case validates that page's input and then builds the next page. A step name matching no
     * case leaves result as it was passed in and returns it.
     */
    public DataRow onlineInventoryByMtrl(final DataRow params, final DataRow result) {
        // 获取当前处于哪一步
        final String currentStep = PdaUtils.getCurrentStep(params);
        // Only ClientConfirmException is caught here; any other exception from a check, the save
        // or a page builder leaves this method uncaught.
        try {
            switch (currentStep) {
                // 开始步骤
                case "start":
                    // 获取开始步骤的页面参数
                    this.getPdaHtmlVoByStartStep(params, result);
                    // The start page declares select_mo as its current step, so the user's first
                    // submission lands in the select_mo case below.
                    break;
                // 选择制令单时步骤
                case "select_mo":
                    // 检查制令单及其相关基础数据的数据状态
                    this.onlineInventoryByMtrlService.checkSelectMoData(params);
                    // 获取扫描物料步骤的页面参数
                    this.getPdaHtmlVoByStepScanMtrlCode(params, result);
                    // The page builder runs only if the check returns normally; a confirm
                    // exception from the check skips it.
                    break;
                // 扫描物料步骤
                case "scan_mtrl_code":
                    // Runs when the user presses enter in the material scan field, which submits
                    // the step without a visible next button.
                    this.onlineInventoryByMtrlService.checkBsMtrlData(params);
                    // 获取选择暂存盘点数据步骤的页面参数
                    this.getPdaHtmlVoByStepStayInventoryDt(params, result);
                    break;
                // 选择暂存存货数据步骤
                case "select_stay_inventory_data_list":
                    // getPdaHtmlVoByInventoryQtyStep reads row 0 of the posted table, so this
                    // selection check has to run before it.
                    this.onlineInventoryByMtrlService.checkSelectStayInventoryRow(params);
                    // 获取填写盘点库存数量步骤的页面参数
                    this.getPdaHtmlVoByInventoryQtyStep(params, result);
                    break;
                // 录入盘点库数量步骤
                case "input_inventory_qty":
                    // The quantity page shows no next button, so this case is reached only through
                    // the enter-key submit set on the number field.
                    this.onlineInventoryByMtrlService.checkInventoryQty(params);
                    // 获取选择盘点原因步骤的页面参数
                    this.getPdaHtmlVoBySelectReasonStep(params, result);
                    break;
                // 选择盘点原因步骤
                case "select_inventory_reason_code":
                    // Every step's data is checked again before saveData, so values posted from
                    // earlier pages are validated before anything is written; reversing these two
                    // calls would persist unchecked input.
                    this.onlineInventoryByMtrlService.checkAllStepData(params);
                    // The success page is built only after the save returns, so a confirm
                    // exception thrown while saving sends the user a confirmation instead of the
                    // summary.
                    this.onlineInventoryByMtrlService.saveData(params);
                    // 获取成功步骤的页面参数
                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
                default: break;
            }
        } catch (ClientConfirmException confirmExp) {
            // On a confirm exception, the value returned here replaces result; no page for a
            // further step is built on this path.
            return PdaUtils.convertToConfirmVoDefault(confirmExp, params, result);
        }
        return result;
    }


    /**
     * @method queryStayInventoryDataList
     * @description 查询暂存盘点库数据列表
     * @param params
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow queryStayInventoryDataList(final Params params) {
        // Returns the service's result unchanged; this class adds nothing to the query.
        return this.onlineInventoryByMtrlService.queryStayInventoryDataList(params);
    }


    /**
     * @method getPdaHtmlVoByStartStep
     * @description 获取开始步骤的页面参数
     * @param params
     * @param result
     * @return void
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        // The start page is the order-selection form. Its last step equals its current step,
        // select_mo, and setButtonComponent shows only the next button here.
        final PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mo";
        String nextStep = "scan_mtrl_code";
        // In this page and the scan page, the fourth addStep argument equals the last step,
        // select_mo.
        String lastStep = "select_mo";
        // 步骤配置添加到步骤模型中
        vo.addStep(currentStep, currentStep, nextStep, lastStep);
        // 添加查询条件
        vo.setFormComponent(this.buildFormComponent());
        // 添加页面按钮
        this.setButtonComponent(vo, params);
        // convertToStepVueJsonObj writes the page into result, which the entry method then
        // returns.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * @method getPdaHtmlVoByStepScanMtrlCode
     * @description 获取扫描物料步骤的页面参数
     * @param params
     * @param result
     * @return void
     */
    private void getPdaHtmlVoByStepScanMtrlCode(final DataRow params, final DataRow result) {
        // 创建提示信息组件
        final InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setName("scanInfo");
        // 在信息组件上添加需要显示的信息
        this.scanComponentAddInfo(scanInfoComponent, params, new String[]{"org_code"});
        // 如果有选择线体则进行展示
        if (params.existsAndNotEmpty("pl_code")) {
            // pl_code is the only optional selector on the start form (require "n"), so it is
            // listed only when the user chose one; org_code, mo_code and the product fields are
            // always listed.
            this.scanComponentAddInfo(scanInfoComponent, params, new String[]{"pl_code"});
        }
        // The info lines keep call order: org, then line if present, then order, product code and
        // product name.
        this.scanComponentAddInfo(scanInfoComponent, params,
          new String[]{"mo_code", "prod_code", "prod_name"});

        final PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_mo";
        String currentStep = "scan_mtrl_code";
        String nextStep = "select_stay_inventory_data_list";
        // 步骤配置添加到步骤模型中
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.setFormComponent(this.buildScanMtrlCodeComponent());
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        // PdaUtils.addShowReturnButton is called on the scan, quantity, reason and success pages,
        // but not on the start or table pages.
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * @method getPdaHtmlVoByStepStayInventoryDt
     * @description 获取选择暂存盘点数据步骤的页面参数
     * @param params
     * @param result
     * @return void
     */
    private void getPdaHtmlVoByStepStayInventoryDt(final DataRow params, final DataRow result) {
        // Rows for this table are loaded from the listed URL. Only lpn_mp_stat gets a header from
        // a message key; the other columns pass no header text. The user's chosen row is posted
        // back under STAY_INVENTORY_DATA_LIST.
        final TableComponent stayInventoryList = new TableComponentHandler().build()
                .setName(STAY_INVENTORY_DATA_LIST)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("lotno", "n", null, null)
                .addColModel("remain_qty", "n", null, null)
                .addColModel("lpn_mp_stat", "n", null, null, messageHelper.get("mes.msg.0397"))
                .addColModel("wp_code", "n", null, null)
                .addColModel("dev_code", "n", null, null)
                .addColModel("pos_code", "n", null, null)
                .setNullTableNotToNext("y")
                .setUrl("mes/mesOnlineLpnManage/onlineInventory/queryStayInventoryListByMtrl");
        final PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_mtrl_code";
        String currentStep = "select_stay_inventory_data_list";
        String nextStep = "input_inventory_qty";
        // 步骤配置添加到步骤模型中
        vo.addStep(lastStep, currentStep, nextStep, "select_mo");
        vo.addTableComponent(stayInventoryList);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * @method getPdaHtmlVoByInventoryQtyStep
     * @description 获取填写库存数量的页面参数
     * @param params
     * @param result
     * @return void
     */
    private void getPdaHtmlVoByInventoryQtyStep(final DataRow params, final DataRow result) {
        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setName("scanInfo");
        // Reads the table posted back from the previous page and treats its first row as the
        // selection; checkSelectStayInventoryRow has already run on this request.
        final DataTable tableData = params.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class);
        final DataRow selectStayInventoryRow = tableData.get(0);
        // Material, lot, remaining quantity and work position are shown from the chosen row, not
        // from params.
        this.scanComponentAddInfo(scanInfoComponent, selectStayInventoryRow,
          new String[]{"mtrl_code", "lotno", "remain_qty",
                       "wp_code"});
        // Joins device and position into one value with no separator except the literal "/". For
        // example, dev_code "D01" and pos_code "P3" give "D01/P3". Only "P3" gives "P3", only
        // "D01" gives "D01", and neither gives an empty string that is still added as a line.
        String devPosCode = "";
        if (selectStayInventoryRow.existsAndNotEmpty("dev_code")) {
            devPosCode = selectStayInventoryRow.getString("dev_code");
        }
        if (selectStayInventoryRow.existsAndNotEmpty("pos_code")) {
            if (StringUtils.isNotBlank(devPosCode)) {
                devPosCode = StringUtils.join(new String[]{devPosCode, "/" , selectStayInventoryRow.getString("pos_code")});
            } else {
                devPosCode = selectStayInventoryRow.getString("pos_code");
            }
        }
        // The combined device/position line sits between work position and material name so the
        // order of info lines matches the success page.
        scanInfoComponent.addInfo(this.messageHelper.get("mes.msg.0482"), devPosCode);
        this.scanComponentAddInfo(scanInfoComponent, selectStayInventoryRow,
          new String[]{"mtrl_name", "mtrl_desc"});

        // The quantity page keeps select_mo as its fourth step argument and adds the return
        // button, like the scan page.
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String lastStep = "select_stay_inventory_data_list";
        final String currentStep = "input_inventory_qty";
        final String nextStep = "select_inventory_reason_code";
        // 步骤配置添加到步骤模型中
        vo.addStep(lastStep, currentStep, nextStep, "select_mo");
        vo.setFormComponent(this.buildScanInventoryQtyComponent());
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * @method getPdaHtmlVoBySelectReasonStep
     * @description 获取选择库存原因的页面参数
     * @param params
     * @param result
     * @return void
     */
    private void getPdaHtmlVoBySelectReasonStep(final DataRow params, final DataRow result) {
        // Shows the quantity entered on the previous page above the reason selector.
        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setName("scanInfo");
        this.scanComponentAddInfo(scanInfoComponent, params,
          new String[]{"inventory_qty"});

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String lastStep = "input_inventory_qty";
        final String currentStep = "select_inventory_reason_code";
        // Next step equals current step, so submitting this page posts
        // select_inventory_reason_code, which is the case that validates and saves.
        final String nextStep = "select_inventory_reason_code";
        // 步骤配置添加到步骤模型中
        vo.addStep(lastStep, currentStep, nextStep, "select_mo");
        vo.addInfoComponent(scanInfoComponent);
        // The reason selector is the only input on this page and is required.
        vo.setFormComponent(this.buildOladjTypeCodeSelectorBoxComponent());
        this.setButtonComponent(vo, params);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * @method getPdaHtmlVoByStepEnd
     * @description 获取结束步骤的页面参数
     * @param params
     * @param result
     * @return void
     */
    private void getPdaHtmlVoByStepEnd(final DataRow params, final DataRow result) {
        // Builds a summary of the record just saved, labelled as the last operation. It runs after
        // saveData, so a failed save never shows it.
        final InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        // Takes the chosen stock row again from the posted table; checkAllStepData has passed on
        // this request before this point.
        final DataTable tableData = params.getObject(STAY_INVENTORY_DATA_LIST, DataTable.class);
        final DataRow selectStayInventoryRow = tableData.get(0);

        historyInfoComponent.addInfo(this.messageHelper.getColumn("org_code"), params.getObject("org_code"));
        this.scanComponentAddInfo(historyInfoComponent, selectStayInventoryRow,
          new String[]{"mtrl_code", "lotno"});
        // The remaining quantity on this summary comes from params, while material, lot, work
        // position and device/position come from the chosen row.
        historyInfoComponent.addInfo(this.messageHelper.get("wms.msg.0137"), params.getObject("remain_qty"));
        this.scanComponentAddInfo(historyInfoComponent, params,
          new String[]{"inventory_qty"});
        // Shows code and name as one string, e.g. code "R1" and name "Scrap" give "R1 - Scrap";
        // joining a one-element array returns that element unchanged.
        historyInfoComponent.addInfo(this.messageHelper.getColumn("mes_inventory_reason"),
          StringUtils.join(new String[]{params.getString("oladj_type_code") + " - " + params.getObject("oladj_type_name")}));
        this.scanComponentAddInfo(historyInfoComponent, params,
          new String[]{"mo_code"});
        this.scanComponentAddInfo(historyInfoComponent, selectStayInventoryRow,
          new String[]{"wp_code"});
        // Same device/position rule as on the quantity page: "dev/pos", either one alone, or an
        // empty string.
        String devPosCode = "";
        if (selectStayInventoryRow.existsAndNotEmpty("dev_code")) {
            devPosCode = selectStayInventoryRow.getString("dev_code");
        }
        if (selectStayInventoryRow.existsAndNotEmpty("pos_code")) {
            if (StringUtils.isNotBlank(devPosCode)) {
                devPosCode = StringUtils.join(new String[]{devPosCode, "/" , selectStayInventoryRow.getString("pos_code")});
            } else {
                devPosCode = selectStayInventoryRow.getString("pos_code");
            }
        }
        historyInfoComponent.addInfo(this.messageHelper.get("mes.msg.0482"), devPosCode);
        this.scanComponentAddInfo(historyInfoComponent, selectStayInventoryRow,
          new String[]{"mtrl_name", "mtrl_desc"});

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String lastStep = "input_inventory_qty";
        final String currentStep = "select_inventory_reason_code";
        final String nextStep = "select_inventory_reason_code";
        // This is the one page whose fourth addStep argument is select_org_code; all the others
        // pass select_mo.
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        // The success dialog is what moves the user on; the step model alone keeps them on the
        // reason step.
        this.buildSuccessDialogComponent(vo);
        this.setButtonComponent(vo, params);
        PdaUtils.addShowReturnButton(vo, params);
        // The dialog, buttons and history info are all serialised together into result here.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * @method setButtonComponent
     * @description 构建查询页面中的按钮组件
     * @param vo
     * @param params
     * @return void
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
        // 获取当前步骤参数
        final String currentStep = vo.getStepModel().getCurrentStep();
        // All three buttons are created hidden on every page, and the switch below unhides the
        // ones for each step. This method never unhides returnButton; when clicked, it jumps to
        // select_mo through skipToStep.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("y"))
          .addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton")
                .setHide("y"))
          .addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.selectmo"))
                .setName("returnButton")
                .setTrigger("click")
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_mo")
                .setHide("y"));
        // The step is read from vo, so vo.addStep must have been called before this method, as
        // every page builder does. scan_mtrl_code has no case, so no buttons show and the scan
        // field's enter trigger submits instead. The success page shares its current step with the
        // reason page and so gets the same two buttons.
        switch (currentStep) {
            case "select_mo":
                vo.addShowButtonComponent(new String[]{"nextButton"});
                break;
            case "select_stay_inventory_data_list":
                vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
                break;
            case "input_inventory_qty":
                vo.addShowButtonComponent(new String[]{"lastButton"});
                break;
            case "select_inventory_reason_code":
                vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
                break;
            default: break;
        }
    }


    /**
     * @method scanComponentAddInfo
     * @description 为信息组件添加需要显示的信息
     * @param component
     * @param params
     * @param tempColumns
     * @return void
     */
    private void scanComponentAddInfo(final InfoComponent component, final DataRow params,
                                      final String[] tempColumns) {
        // Adds one info line per column, in array order, with the column's label from
        // messageHelper and the row's value; an empty array adds nothing.
        for (final String aTempColumn : tempColumns) {
            component.addInfo(this.messageHelper.getColumn(aTempColumn), params.getObject(aTempColumn));
        }
    }


    /**
     * @method buildFormComponent
     * @description 构建查询条件
     * @return com.renvevex.ims.fa.core.pda.component.FormComponent
     */
    private FormComponent buildFormComponent() {
        // Named PDA_FORM, like the reason selector form; the scan and quantity forms are unnamed
        // scan forms.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM);

        // Defaults the organisation to authorityHelper's default org code for "select", so the
        // user normally only confirms it.
        SelectorBoxComponent orgSelectorBox = new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("org_code"))
                .setName("org_code")
                .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org")
                .setValueType("s").setRequire("y");
        SelectorBoxComponent phaseCodeSelectorBox = new SelectorBoxComponentHandler().build()
                .setLabel(this.messageHelper.getColumn("phase_code"))
                .setName("phase_code")
                .setSelectorCode("bs_phase")
                .setValueType("s").setRequire("y");
        // The only optional field, matching the existence check in getPdaHtmlVoByStepScanMtrlCode.
        SelectorBoxComponent plCodeSelectorBox = new SelectorBoxComponentHandler().build()
                .setLabel(this.messageHelper.getColumn("pl_code"))
                .setName("pl_code")
                .setSelectorCode("bs_pl")
                .setValueType("s").setRequire("n");
        SelectorBoxComponent moCodeSelectorBox = new SelectorBoxComponentHandler().build()
                .setLabel(this.messageHelper.getColumn("mo_code"))
                .setName("mo_code")
                .setSelectorCode("bs_mo")
                .setValueType("s").setRequire("y");
        // Fields appear on the page in the order they are added.
        formComponent.addComponent(orgSelectorBox)
                .addComponent(phaseCodeSelectorBox)
                .addComponent(plCodeSelectorBox)
                .addComponent(moCodeSelectorBox);
        return formComponent;
    }


    /**
     * @method buildScanMtrlCodeComponent
     * @description 构建扫描物料编码输入组件
     * @return com.renvevex.ims.fa.core.pda.component.FormComponent
     */
    private FormComponent buildScanMtrlCodeComponent() {
        // A scan form with one required, focused text box, so a scanner's trailing enter submits
        // the next step directly.
        final FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        final InputComponent scanScraperCodeComponent = new TextBoxComponentHandler().build();
        scanScraperCodeComponent.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
          new Object[]{this.messageHelper.getColumn("mtrl_code")}));
        // Must stay mtrl_code: the service checks read this field, and the success dialog clears a
        // component of this name.
        scanScraperCodeComponent.setName("mtrl_code");
        scanScraperCodeComponent.setRequire("y");
        scanScraperCodeComponent.setFocus("y");
        scanScraperCodeComponent.setTriggerOverride("enter");
        scanScraperCodeComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanScraperCodeComponent);
        return formComponent;
    }


    /**
     * @method buildScanInventoryQtyComponent
     * @description 构建扫描库存数量输入组件
     * @return com.renvevex.ims.fa.core.pda.component.FormComponent
     */
    private FormComponent buildScanInventoryQtyComponent() {
        // A scan form with one focused number field named inventory_qty; enter submits it, and the
        // same name is read back on the reason and success pages.
        return new FormComponentHandler().build()
              .setScanForm("y")
          .addComponent(new NumberComponentHandler().build()
                .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleaseinput",
                        new Object[] {this.messageHelper.getColumn("inventory_qty")}))
                .setName("inventory_qty")
                .setRequire("y")
                  .setFocus("y")
                  .setTriggerOverride("enter")
                  .setValueType("n")
                  .setTag("number")
                .setAfterToolBtnFnOverride("submitNextStep"));

    }


    /**
     * @method buildOladjTypeCodeSelectorBoxComponent
     * @description 构建调整原因选择器组件
     * @return com.renvevex.ims.fa.core.pda.component.FormComponent
     */
    private FormComponent buildOladjTypeCodeSelectorBoxComponent() {
        // The chosen oladj_type_code is posted with the reason step, which is the request that
        // triggers the save.
        return new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
              .addComponent(new SelectorBoxComponentHandler().build()
                    .setLabel(this.messageHelper.getColumn("oladj_type_code"))
                    .setName("oladj_type_code")
                    .setSelectorCode("vi_bs_online_adj_reason")
                    .setRequire("y")
                    .setValueType("s"));
    }


    /**
     * @method buildSuccessDialogComponent
     * @description 构建页面成功时的对话框组件
     * @param vo
     * @return void
     */
    private void buildSuccessDialogComponent(final PdaHtmlVo vo) {
        // 创建操作成功提示弹框组件
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_mtrl_code")
                .addClearComponent(new String[]{"mtrl_code"}));
    }

}
