/*
 * Runs the PDA screens of a step-by-step first-feeding flow. firstFeeding reads the current step
 * from the request and calls SmtFirstFeedingService to query, validate or save. It then builds a
 * PdaHtmlVo of form, table, info, dialog and button components and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. State passes between screens in params: the full station
 * detail table, the filtered rows whose first row is the selected station, the latest LPN row, and
 * a flag that stops the pole value tip being shown twice. After each scan the service's next_step
 * picks the following screen, until a station completes or table_clear saves and returns to
 * selection.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtFirstFeedingService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 首排
 */
public class  SmtPdaFirstFeedingVoService extends BaseService {
    /**
     * Turns the numeric lpn_mp_stat of the latest LPN row into its display name for the info
     * panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Reads organisation parameter bsp187, whose presence decides whether the online out button is
     * shown on the scan LPN screen.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    // 是否显示过极性值提示框 key
    private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";
    // 站位明细数据表
    private static final String POS_CODE_DETAILS_DATA_TABLE = "pos_code_details_data_table";
    // 过滤后的数据表,选中的行是第一行
    private static final String POS_CODE_DETAILS_ROWS = "pos_code_details_rows";

    // 上一步按钮 id
    private static final String BUTTON_LAST = "lastButton";
    // 下一步按钮 id
    private static final String BUTTON_NEXT = "nextButton";
    // 刷新按钮 id
    private static final String BUTTON_REFRESH = "refreshButton";
    // 返回按钮 id
    private static final String BUTTON_BACK = "returnButton";

    /**
     * Button id that jumps back to the select_mo step; it is hidden by default and shown on the
     * station detail table screen.
     */
    private static final String BUTTON_SELECT_SUB_CODE = "SELECT_SUB_CODE";

    /**
     * Button id for online out; hidden by default and shown on the scan LPN screen only when
     * bsp187 has a non-empty value for the selected organisation.
     */
    private static final String BUTTON_ONLINE_OUT = "button_online_out";

    /**日志*/
    private Logger logger = LoggerFactory.getLogger(SmtPdaFirstFeedingVoService.class);
    /**
     * Does every query, validation and save; this class only turns its results and the params into
     * PDA screens.
     */
    @Autowired
    private SmtFirstFeedingService smtFirstFeedingService;
    /**
     * 根据当前步骤分发处理
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow firstFeeding(Params params, DataRow result) {
        // The step name is the screen the PDA just submitted; each case answers with the screen
        // that follows it, and an unknown name hits default and returns result unchanged.
        String currentStep = PdaUtils.getCurrentStep(params);
        // Any ClientConfirmException thrown by the service or while building a screen is turned
        // into a confirm dialog response instead of a screen.
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlByStartStep(params, result);
                    break;
                case "select_mo":
                    // The loaded detail table is stored in params before the screen is built,
                    // because appendScanInfo, appendSingleSuccessInfo and createSingleEnd all read
                    // it back under POS_CODE_DETAILS_DATA_TABLE.
                    DataTable posCodeDetailsTable = smtFirstFeedingService.getPosCodeDetailsTable(params);
                    params.setObject(POS_CODE_DETAILS_DATA_TABLE, posCodeDetailsTable);
                    this.createPosCodeDetailsDataTableHtmlAfterSelectMo(posCodeDetailsTable, params, result);
                    break;
                case "show_pos_code_details_data_table":
                    // A missing or empty checkbox value counts as "n", so the feeder-first path is
                    // taken only when the PDA sends exactly "y".
                    String scanFeederCodeCheckbox = params.existsAndNotEmpty("scan_feeder_code_checkbox")
                            ? params.getString("scan_feeder_code_checkbox") : "n";
                    if (StringUtils.equals(scanFeederCodeCheckbox, "y")) {
                        // 扫描Feeder->查找对应的Lpn
                        this.createScanFeederToFindLpnHtmlAfterDetailsDataTable(params, result);
                    } else {
                        // 扫描Lpn
                        this.createScanLpnHtmlAfterDetailsDataTable(params, result);
                    }
                    break;
                case "scan_feeder_to_find_lpn":
                    // The returned row is merged into params with addAll, so fields it found, such
                    // as lpn, are present in params before validateLpn and
                    // validateWithDiffLpnMpStat run.
                    DataRow feederCodeToFindLpnReturnRow = smtFirstFeedingService.feederCodeToFindLpn(params);
                    params.addAll(feederCodeToFindLpnReturnRow);
                    // When the feeder lookup yields no lpn, the flow falls back to the manual scan
                    // LPN screen instead of failing.
                    if (feederCodeToFindLpnReturnRow.existsAndNotEmpty("lpn")) {
                        smtFirstFeedingService.validateLpn(params);
                        DataRow diffLpnMpStatReturnRow = smtFirstFeedingService.validateWithDiffLpnMpStat(params);
                        this.chooseNextStep(diffLpnMpStatReturnRow, params, result);
                    } else {
                        // 未找到Lpn 则扫描Lpn
                        this.createScanLpnHtmlAfterDetailsDataTable(params, result);
                    }
                    break;
                // Validation order matters here: validateLpn runs first, and only if it returns
                // normally does validateWithDiffLpnMpStat compute the next_step that
                // chooseNextStep routes on.
                case "scan_lpn":
                    // 根据 LPN状态进行验证
                    smtFirstFeedingService.validateLpn(params);
                    // 根据不同的 LPN状态再次验证
                    DataRow scanLpnReturnRow = smtFirstFeedingService.validateWithDiffLpnMpStat(params);
                    // 根据返回，选择下一步
                    this.chooseNextStep(scanLpnReturnRow, params, result);
                    break;
                // This case and the four after it work the same way: they re-run
                // validateWithDiffLpnMpStat with the value just entered in params, log the step
                // change and route by next_step, which may name the same step again (rebuilding
                // this screen) or a different one.
                case "input_qty_to_qd":
                    DataRow inputQtyToQdReturnRow = smtFirstFeedingService.validateWithDiffLpnMpStat(params);
                    String nextStep = inputQtyToQdReturnRow.getString("next_step");
                    // The step name is passed as a literal because currentStep holds the same
                    // value; logging is skipped entirely unless debug is enabled.
                    this.debug("current step:[{}],next step:[{}]", "input_qty_to_qd", nextStep);
                    this.chooseNextStep(inputQtyToQdReturnRow, params, result);
                    break;
                // Same handling as input_qty_to_qd, but for the whole-borrow quantity entered on
                // the screen built by createInputQtyToWholeBorrowHtmlAfterScanLpn.
                case "input_qty_to_whole_borrow":
                    DataRow inputQtyToWholeBorrowReturnRow = smtFirstFeedingService.validateWithDiffLpnMpStat(params);
                    nextStep = inputQtyToWholeBorrowReturnRow.getString("next_step");
                    this.debug("current step:[{}],next step:[{}]", "input_qty_to_whole_borrow", nextStep);
                    this.chooseNextStep(inputQtyToWholeBorrowReturnRow, params, result);
                    break;
                // Same handling for the feeder code scanned to bind; routing again depends only on
                // the returned next_step.
                case "scan_feeder_to_bind":
                    DataRow scanFeederToBindReturnRow = smtFirstFeedingService.validateWithDiffLpnMpStat(params);
                    nextStep = scanFeederToBindReturnRow.getString("next_step");
                    this.debug("current step:[{}],next step:[{}]", "scan_feeder_to_bind", nextStep);
                    this.chooseNextStep(scanFeederToBindReturnRow, params, result);
                    break;
                // Same handling for the feeder code scanned to check, carried in params as
                // feeder_code_to_check.
                case "scan_feeder_to_check":
                    DataRow scanFeederToCheckReturnRow = smtFirstFeedingService.validateWithDiffLpnMpStat(params);
                    nextStep = scanFeederToCheckReturnRow.getString("next_step");
                    this.debug("current step:[{}],next step:[{}]", "scan_feeder_to_check", nextStep);
                    this.chooseNextStep(scanFeederToCheckReturnRow, params, result);
                    break;
                // Same handling for the station code scanned to check, carried in params as
                // pos_code_to_check.
                case "scan_pos_code_to_check":
                    DataRow resultDataRow = smtFirstFeedingService.validateWithDiffLpnMpStat(params);
                    nextStep = resultDataRow.getString("next_step");
                    this.debug("current step:[{}],next step:[{}]", "scan_pos_code_to_check", nextStep);
                    this.chooseNextStep(resultDataRow, params, result);
                    break;
                // checkBsMoMtrllocHasChangeBeforeSave runs before save, so save is reached only if
                // that check returns normally; a thrown ClientConfirmException skips both the save
                // and the success screen.
                case "table_clear":
                    smtFirstFeedingService.checkBsMoMtrllocHasChangeBeforeSave(params);
                    smtFirstFeedingService.save(params);
                    this.createSaveSuccessHtmlAfterSave(params, result);
                    break;
                default:break;
            }
        } catch (ClientConfirmException e) {
            // 异常提示框
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * 开始步骤
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlByStartStep(DataRow params, DataRow result) {
        // step1 组建 组织下拉
        SelectorBoxComponent selectorOrgCode = new SelectorBoxComponentHandler().build().setLabel(this.columnNameWith("org_code")).setName("org_code").setDefaultValue(super.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y").setValueType("s");
        // step2 组建 pl_code 下拉
        SelectorBoxComponent selectorPlCode = new SelectorBoxComponentHandler().build().setLabel(this.columnNameWith("pl_code")).setName("pl_code").setSelectorCode("bs_pl").setRequire("y").setValueType("s");
        // step3 组建 工单下拉
        SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build().setLabel(this.columnNameWith("mo_code")).setName("mo_code").setSelectorCode("bs_mo_smt").setRequire("y").setValueType("s");
        // step4 组建 设备下拉
        SelectorBoxComponent selectorDevCode = new SelectorBoxComponentHandler().build().setLabel(this.columnNameWith("dev_code")).setName("dev_code").setSelectorCode("bs_dev").setRequire("y").setValueType("s");

        // The sub-device picker is a combo box, not a selector box, but it is required and
        // string-typed like the four pickers above it.
        CheckBoxComponent comBoxSubCode = new ComboxComponentHandler().build().setLabel(this.columnNameWith("sub_code")).setName("sub_code").setBaseData("combox", messageHelper.get("column.sub_code"), "sub_code").setRequire("y").setValueType("s");

        // One form holds the whole selection screen; its components are posted together when the
        // user submits.
        FormComponent form = new FormComponentHandler().build();
        form.setLabel("").setName("selectMoForm");
        // The five required pickers are added in display order, followed by an optional text box
        // named lpn_qrcode_find_mo that submits on enter and takes focus.
        form.addComponent(selectorOrgCode).addComponent(selectorPlCode).addComponent(selectorMoCode).addComponent(selectorDevCode).addComponent(comBoxSubCode)
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(messageHelper.get("smt.msg.0154"))
                                .setName("lpn_qrcode_find_mo")
                                .setRequire("n")
                                .setTrigger("enter")
                                .setFocus("y")
                );

        // Although this is the start step, the screen is registered as select_mo, so the next
        // submit from it lands in the select_mo case; last, current and return are all select_mo.
        String currentStep = "select_mo";
        String nextStep = "show_pos_code_details_data_table";

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(form);
        // allButton is called only here, so all six buttons are registered on this screen; later
        // screens only list the ids to show through addShowButtonComponent.
        this.allButton(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Passes straight through to the service; no screen is built.
     */
    public DataTable getDevSubCode(Params params) {
        return smtFirstFeedingService.getDevSubCode(params);
    }
    /**
     * Passes straight through to the service; the lowercase subcode in the service method name is
     * kept as is.
     */
    public DataRow scanLpnToFindSubCode(Params params) {
        return smtFirstFeedingService.scanLpnToFindSubcode(params);
    }

    /**
     * Reloads the detail table and returns it under POS_CODE_DETAILS_ROWS, the same key the detail
     * table component binds to; that component's url points at this endpoint's path.
     */
    public DataRow getDetailsTable(Params params) {
        DataTable table  = smtFirstFeedingService.getPosCodeDetailsTable(params);
        DataRow r = DataRowImpl.create();
        r.setObject(POS_CODE_DETAILS_ROWS, table);
        return r;
    }
    /**
     * Passes straight through to the service; the online out button on the scan LPN screen is tied
     * to this action.
     */
    public DataRow onlineStoreOut(Params params) {
        DataRow resultRow = smtFirstFeedingService.onlineStoreOut(params);
        return resultRow;
    }
    /**
     * 所有需要的的按钮
     *
     * @param vo
     */
    private void allButton(PdaHtmlVo vo) {
       // 上一步 下一步 返回 选择子设备 刷新 在线出库
        ButtonComponent buttonPrevious = new ButtonComponentHandler().build();
        // Previous starts hidden; screens reached from anywhere other than the detail table turn
        // it on by id.
        buttonPrevious.setLabel(messageHelper.get("common.ui.pda.laststep")).setName(BUTTON_LAST).setHide("y");

        ButtonComponent buttonNext = new ButtonComponentHandler().build();
        // Next is the only button visible by default.
        buttonNext.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName(BUTTON_NEXT).setHide("n");

        ButtonComponent buttonBack = new ButtonComponentHandler().build();
        // Back jumps to the station detail table on click through the skipToStep client function,
        // and starts hidden.
        buttonBack.setLabel(messageHelper.get("common.ui.pda.return")).setName(BUTTON_BACK).setSkipToStep("show_pos_code_details_data_table").setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");

        ButtonComponent buttonSelectSubCode = new ButtonComponentHandler().build();
        // This button jumps back to select_mo, letting the user change the device or sub-device
        // without restarting.
        buttonSelectSubCode.setLabel(messageHelper.get("smt.msg.0296")).setName(BUTTON_SELECT_SUB_CODE).setSkipToStep("select_mo").setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");

        ButtonComponent buttonRefresh = new ButtonComponentHandler().build();
        // Refresh has no skip target set here, unlike Back and the sub-code button.
        buttonRefresh.setLabel(messageHelper.get("common.ui.pda.refresh")).setName(BUTTON_REFRESH).setHide("y");

        ButtonComponent onlineOutBtn = new ButtonComponentHandler().build();
        // Online out starts hidden; createScanLpnHtmlAfterDetailsDataTable shows it only when
        // bsp187 is set.
        onlineOutBtn.setLabel(messageHelper.get("smt.msg.1393")).setName(BUTTON_ONLINE_OUT).setHide("y");
        // Registration order is previous, next, back, select sub-code, refresh, online out.
        vo.addButtonComponent(buttonPrevious)
                .addButtonComponent(buttonNext)
                .addButtonComponent(buttonBack)
                .addButtonComponent(buttonSelectSubCode)
                .addButtonComponent(buttonRefresh)
                .addButtonComponent(onlineOutBtn);
    }

    /**
     * 选择工单后，展示查询到的所有站位信息
     *
     * @param params
     * @param result
     */
    private void createPosCodeDetailsDataTableHtmlAfterSelectMo(DataTable posCodeDetailsTable, DataRow params, DataRow result) {
        params.getString("dev_code");

        // 获取 实绑类型参数 和 是否需要绑定标记
        DataRow devMdSmtInfoRow = smtFirstFeedingService.getDevMdSmtInfo(params);
        // These defaults apply when the service returns no device info row, which leaves
        // showAndCheck false and the checkbox hidden.
        int joinlType = 0;
        int fedBindType = 0;
        String isNeedBind = "n";
        if (null != devMdSmtInfoRow) {
            joinlType = devMdSmtInfoRow.getInt("joinl_type");
            isNeedBind = devMdSmtInfoRow.getString("is_need_bind");
            fedBindType = devMdSmtInfoRow.getInt("fed_bind_type");
        }
        // This form is not a scan form; it only carries the checkbox that the
        // show_pos_code_details_data_table case reads on submit.
        FormComponent form = new FormComponentHandler().build();
        form.setLabel("").setName("scanFeederCodeCheckboxForm").setScanForm("n");

        // 需要绑定 且 fed_bind_type 为 1 且 joinl_type 为 2 时 显示并勾选
        boolean showAndCheck = StringUtils.equals(isNeedBind, "y") && fedBindType == 1 && joinlType == 2;
        CheckBoxComponent scanFeederCodeCheckbox = new CheckBoxComponentHandler().build();
        if (showAndCheck) {
            // Both branches give the checkbox the same name and the same option label; they differ
            // only in the option's third argument and the hidden flag.
            scanFeederCodeCheckbox.setBaseData("checkbox", "", "scan_feeder_code_checkbox");
            scanFeederCodeCheckbox.addParams("y", messageHelper.get("smt.msg.0297"), "y");
            scanFeederCodeCheckbox.setHide("n");
        } else {
            scanFeederCodeCheckbox.setBaseData("checkbox", "", "scan_feeder_code_checkbox");
            scanFeederCodeCheckbox.addParams("y", messageHelper.get("smt.msg.0297"), "n");
            scanFeederCodeCheckbox.setHide("y");
        }
        form.addComponent(scanFeederCodeCheckbox);


        // 组建表格
        TableComponent table = new TableComponentHandler().build();
        // The table binds to POS_CODE_DETAILS_ROWS, the key that appendScanInfo and
        // createSingleEnd read as the filtered rows.
        table.setBaseData("table", messageHelper.get("smt.msg.0633"), POS_CODE_DETAILS_ROWS);
        // The first row is selected automatically, which matches how later screens take the
        // selected station as row 0 of the filtered rows.
        table.setSelectFirstRow("y");

        // The same four key columns mo_code, dev_code, sub_code and pos_code used later by the
        // skip-after-delete component all appear in the table.
        table.addColModel("pl_code", "n", null, null);
        table.addColModel("mo_code", "n", null, null);
        table.addColModel("dev_code", "n", null, null);
        table.addColModel("sub_code", "n", null, null);
        table.addColModel("pos_code", "n", null, null);
        table.addColModel("mtrl_code", "n", null, null);
        table.addColModel("mtrl_name", "n", null, null);
        table.addColModel("mtrl_desc", "n", null, null);

        table.setUrl("smt/smtMaterialManage/firstFeeding/getDetailsTable");
        // The rows are copied into a new List<DataRow> because a List<DataRowImpl> cannot be
        // passed where a List<DataRow> is expected.
        List<DataRowImpl> rows = posCodeDetailsTable.getRows();
        List<DataRow> collect = new ArrayList<>(rows);
        table.setRows(collect);

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setFormComponent(form);
        vo.addTableComponent(table);
        String lastStep = "select_mo";
        String currentStep = "show_pos_code_details_data_table";
        // Next is scan_lpn, but the show_pos_code_details_data_table case may route to the
        // feeder-first screen instead, depending on the checkbox.
        String nextStep = "scan_lpn";
        String retunStep = "select_mo";

        vo.addStep(lastStep, currentStep, nextStep, retunStep);

        // Only select sub-code, refresh and next are shown here; back and previous have no earlier
        // screen in this flow to return to.
        vo.addShowButtonComponent(new String[]{BUTTON_SELECT_SUB_CODE, BUTTON_REFRESH, BUTTON_NEXT});

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 站位明细表后，扫描Feeder 查找Lpn
     *
     * @param params
     * @param result
     */
    private void createScanFeederToFindLpnHtmlAfterDetailsDataTable(DataRow params, DataRow result) {
        // The full detail table is read from params here, while appendScanInfo reads it again
        // itself when building the info panel.
        DataTable posCodeDetailsDataTable = params.getObject(POS_CODE_DETAILS_DATA_TABLE, DataTable.class);
        // 扫描Feeder 的 form
        FormComponent formComponent = this.createScanFeederCodeToFindLpnForm();

        // 信息 组建
        InfoComponent infoComponent = appendScanInfo("scanInfo", params);

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        // lastStep is the step that submitted, which decides the buttons: coming straight from the
        // detail table shows only Back, and any other origin also shows Previous.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_feeder_to_find_lpn";
        // Next equals current, so every feeder scan resubmits scan_feeder_to_find_lpn until a
        // lookup succeeds and chooseNextStep moves on.
        String nextStep = "scan_feeder_to_find_lpn";
        String retunStep = "show_pos_code_details_data_table";
        if (StringUtils.equals(lastStep, retunStep)) {
            pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK});
        } else {
            pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK, BUTTON_LAST});
        }
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 站位明细表后，扫描Lpn
     *
     * @param params
     * @param result
     */
    private void createScanLpnHtmlAfterDetailsDataTable(DataRow params, DataRow result) {
        // The originating step is read before anything else; it decides the last step and whether
        // Previous is shown.
        String fromStep = PdaUtils.getCurrentStep(params);
        // The bsp187 lookup uses the org_code from params and only affects whether the online out
        // button is added below.
        String bsp187Val = getBsp187Val(params.getString("org_code"));
        // 扫描Lpn 的 form
        FormComponent formComponent = this.createScanLpnForm();

        InfoComponent infoComponent = new AppendInfosComponentHandler().build();
        infoComponent.setLabel("").setName("scanInfo");

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // 信息 组建
        infoComponent = appendScanInfo("scanInfo", params);

        // The unbind tip is shown once as a notify dialog that closes after 2000 and is then set
        // to null in params, so the next render of this screen does not repeat it.
        if (params.existsAndNotEmpty("pos_code_unbind_tip")) {
            String tip = params.getString("pos_code_unbind_tip");
            DialogComponent tipDialog = new DialogComponentHandler().build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tip);
            tipDialog.setCloseTime(2000);
            pdaHtmlVo.setDialogComponent(tipDialog);
            params.setNull("pos_code_unbind_tip");
        }

        // The form and the info panel from appendScanInfo are set after the optional tip dialog,
        // so both appear whether or not a tip is shown.
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        // 从哪个步骤跳过来
        String lastStep = fromStep;
        String currentStep = "scan_lpn";
        String nextStep = "scan_lpn";
        String retunStep = "show_pos_code_details_data_table";
        // currentStep is passed as the next step, so both are scan_lpn and each LPN scan resubmits
        // the scan_lpn case.
        pdaHtmlVo.addStep(lastStep, currentStep, currentStep, retunStep);

        // Same button rule as the feeder-first screen: Back alone when coming from the detail
        // table, otherwise Back and Previous.
        if (StringUtils.equals(lastStep, retunStep)) {
            pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK});
        } else {
            pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK, BUTTON_LAST});
        }
        // StringUtils.isNotEmpty treats both null and "" as absent, so either value keeps online
        // out hidden.
        if (StringUtils.isNotEmpty(bsp187Val)) {
            pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_ONLINE_OUT});
        }
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 扫描Lpn 后的各种行为指向
     *
     * @param diffLpnMpStatReturnRow
     * @param params
     * @param result
     */
    private void chooseNextStep(DataRow diffLpnMpStatReturnRow, DataRow params, DataRow result) {
        // Six next_step values are recognised; any other value, including null, builds nothing and
        // leaves result unchanged.
        String nextStep = diffLpnMpStatReturnRow.getString("next_step");
        // 根据 nextStep 显示 不同的界面
        if (StringUtils.equals(nextStep, "single_complete")) {
            // 单个站位完成
            this.createSingleEnd(params, result);
        } else if (StringUtils.equals(nextStep, "input_qty_to_qd")) {
            // 输入对料数量
            this.createInputQtyToQdHtmlAfterScanLpn(params, result);
        } else if (StringUtils.equals(nextStep, "input_qty_to_whole_borrow")) {
            // 输入借站数量
            this.createInputQtyToWholeBorrowHtmlAfterScanLpn(params, result);
        } else if (StringUtils.equals(nextStep, "scan_feeder_to_bind")) {
            // 扫描Feeder 进行绑定
            this.createFeederToBindHtmlAfterScanLpn(params, result);
        } else if (StringUtils.equals(nextStep, "scan_feeder_to_check")) {
            // 扫描Feeder 进行核对
                this.createFeederToCheckHtmlAfterScanLpn(params, result);
        } else if (StringUtils.equals(nextStep, "scan_pos_code_to_check")) {
                        // 扫描站位 进行核对
            this.createPosCodeToCheckHtmlAfterScanLpn(params, result);
        }
    }


    /**
     * 扫描Lpn 的 form
     *
     * @return
     */
    private FormComponent createScanLpnForm() {
        // The LPN field submits the next step on enter; its name lpn_qrcode is cleared by the
        // dialog on the single-station-complete screen.
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                                .setName("lpn_qrcode")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        return formComponent;
    }

    /**
     * The field is named feeder_code, the same param that appendScanInfo shows and that the
     * single-station-complete dialog clears.
     */
    private FormComponent createScanFeederCodeToFindLpnForm() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setLabel("").setName("feederGetLpnForm").setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("feeder_code")}))
                                .setName("feeder_code")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        return formComponent;
    }
    /**
     * 扫描Lpn 后，输入对料数量
     *
     * @param params
     * @param result
     */
    private void createInputQtyToQdHtmlAfterScanLpn(DataRow params, DataRow result) {
        DataRow lpnLastBsMnLpnRow = params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class);
        // The label inserts the smt.msg.1311 text into the pleaseinput format message.
        String qdMsg = messageHelper.get("smt.msg.1311");
        String inputQtyMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{qdMsg});
        // The quantity is posted as qd_qty and is required, so the PDA needs a value before the
        // input_qty_to_qd step can be submitted.
        InputComponent qtyComponent = new NumberComponentHandler().build().setLabel(inputQtyMsg).setName("qd_qty")
                .setFocus("y").setRequire("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");

        FormComponent qtyFormComponent = new FormComponentHandler().build().setScanForm("y").setLabel("").setName("inputQtyForm")
                .addComponent(qtyComponent);

        // 此界面也许上一步，所以这里显示扫描信息
        InfoComponent infoComponent  = this.appendScanInfo("scanInfo", params);

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // The pole value tip appears at most once: the flag is set even when no dialog comes back,
        // so later screens that see the flag in params skip the check.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                pdaHtmlVo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }

        // Unlike the LPN screens, this screen always shows both Back and Previous, whatever step
        // it came from.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "input_qty_to_qd";
        String nextStep = "input_qty_to_qd";
        String returnStep = "show_pos_code_details_data_table";

        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);

        pdaHtmlVo.setFormComponent(qtyFormComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);

        pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK, BUTTON_LAST});

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 扫描Lpn 后，输入借站数量
     *
     * @param params
     * @param result
     */
    private void createInputQtyToWholeBorrowHtmlAfterScanLpn(DataRow params, DataRow result) {
        DataRow lpnLastBsMnLpnRow = params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class);
        // The whole-borrow quantity is posted as whole_borrow_qty and is required; it is read in
        // the input_qty_to_whole_borrow case.
        InputComponent qtyComponent = new NumberComponentHandler().build().setLabel(messageHelper.get("smt.msg.0239"))
                .setName("whole_borrow_qty")
                .setFocus("y").setRequire("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");

        FormComponent qtyFormComponent = new FormComponentHandler().build().setScanForm("y").setLabel("").setName("inputQtyForm")
                .addComponent(qtyComponent);

        // 此界面也许上一步，所以这里显示扫描信息
        InfoComponent infoComponent  = this.appendScanInfo("scanInfo", params);
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // Same once-only pole value tip rule as the quantity-to-check screen.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                pdaHtmlVo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }

        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "input_qty_to_whole_borrow";
        String nextStep = "input_qty_to_whole_borrow";
        String returnStep = "show_pos_code_details_data_table";

        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);

        pdaHtmlVo.setFormComponent(qtyFormComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);

        pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK, BUTTON_LAST});

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 扫描Lpn 后，扫描Feeder 进行绑定
     *
     * @param params
     * @param result
     */
    private void createFeederToBindHtmlAfterScanLpn(DataRow params, DataRow result) {
        DataRow lpnLastBsMnLpnRow = params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class);
        // The bind screen reuses the feeder_code field name, so appendScanInfo shows the scanned
        // feeder on every later panel once the value is present.
        InputComponent feederCodeInputComponent = new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("feeder_code")}))
                .setName("feeder_code")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");

        // The form is marked as a scan form and posts to scan_feeder_to_bind on enter.
        FormComponent qtyFormComponent = new FormComponentHandler().build().setScanForm("y").setLabel("").setScanForm("y").setName("scanFeederCodeForm")
                .addComponent(feederCodeInputComponent);

        // 此界面也许上一步，所以这里显示扫描信息
        InfoComponent infoComponent  = this.appendScanInfo("scanInfo", params);
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                pdaHtmlVo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }

        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_feeder_to_bind";
        String nextStep = "scan_feeder_to_bind";
        String returnStep = "show_pos_code_details_data_table";

        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);

        pdaHtmlVo.setFormComponent(qtyFormComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);

        pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK, BUTTON_LAST});

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 扫描Lpn 后，验证Feeder
     *
     * @param params
     * @param result
     */
    private void createFeederToCheckHtmlAfterScanLpn(DataRow params, DataRow result) {
        params.getString("lpn_last_bs_mn_lpn_row");
        // The feeder to check is posted as feeder_code_to_check, which appendScanInfo and
        // appendSingleSuccessInfo show under the smt.msg.0299 label.
        InputComponent feederCodeInputComponent = new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("smt.msg.0299")}))
                .setName("feeder_code_to_check")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");

        FormComponent feederCodeFormComponent = new FormComponentHandler().build().setLabel("").setScanForm("y").setName("scanFeederCodeForm")
                .addComponent(feederCodeInputComponent);

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // Same once-only pole value tip rule; here it is handled before the info panel is built,
        // which does not change the result because appendScanInfo does not read the tip.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                pdaHtmlVo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }

        // 此界面也许上一步，所以这里显示扫描信息
        InfoComponent infoComponent  = this.appendScanInfo("scanInfo", params);

        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_feeder_to_check";
        String nextStep = "scan_feeder_to_check";
        String returnStep = "show_pos_code_details_data_table";

        pdaHtmlVo.addInfoComponent(infoComponent);
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        pdaHtmlVo.setFormComponent(feederCodeFormComponent);
        pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK, BUTTON_LAST});
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 扫描站位 进行核对
     *
     * @param params
     * @param result
     */
    private void createPosCodeToCheckHtmlAfterScanLpn(DataRow params, DataRow result) {
        // The scanned station is posted as pos_code_to_check and shown later under the
        // smt.msg.0298 label.
        InputComponent feederCodeInputComponent = new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("smt.msg.0298")}))
                .setName("pos_code_to_check")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");

        FormComponent feederCodeFormComponent = new FormComponentHandler().build().setScanForm("y").setLabel("").setScanForm("y").setName("scanPosCodeForm")
                .addComponent(feederCodeInputComponent);

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // Same once-only pole value tip rule as the other post-scan screens.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                pdaHtmlVo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        // 此界面也许上一步，所以这里显示扫描信息
        InfoComponent infoComponent  = this.appendScanInfo("scanInfo", params);

        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "scan_pos_code_to_check";
        String nextStep = "scan_pos_code_to_check";
        String returnStep = "show_pos_code_details_data_table";

        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);

        pdaHtmlVo.setFormComponent(feederCodeFormComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);

        pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK, BUTTON_LAST});

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 单个站位完成 展示
     *
     * @param params
     * @param result
     */
    private void createSingleEnd(DataRow params, DataRow result) {
        // The full table is used to check for stations not yet scanned and is passed on to the
        // next screen inside the dialog's temp data.
        DataTable posCodeDetailsDataTable = params.getObject(POS_CODE_DETAILS_DATA_TABLE, DataTable.class);
        // The filtered rows hold the station just completed as row 0; that row identifies what the
        // skip-after-delete component targets.
        DataTable table = params.getObject(POS_CODE_DETAILS_ROWS, DataTable.class);
        DataRow selectedRow = table.get(0);
        // The history panel counts scanned rows without adding one, since the current station is
        // already done.
        InfoComponent historyInfoComponent = this.appendSingleSuccessInfo("historyInfo", params);
        historyInfoComponent.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"));
        String nextStep = null;
        // 是否勾选了 扫描Feeder 找到 Lpn，决定回到哪一步
        String scanFeederCodeCheckbox = params.getString("scan_feeder_code_checkbox");
        String currentStep = null;
        FormComponent formComponent = null;
        // The checkbox chosen on the detail table decides which scan screen the loop returns to:
        // feeder-first when "y", otherwise LPN.
        if (StringUtils.equals(scanFeederCodeCheckbox, "y")) {
            formComponent = this.createScanFeederCodeToFindLpnForm();
            nextStep = "scan_feeder_to_find_lpn";
            currentStep = "scan_feeder_to_find_lpn";
        } else {
            formComponent = this.createScanLpnForm();
            nextStep = "scan_lpn";
            currentStep = "scan_lpn";
        }

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        // 用tempData将feeder_code_list传递给下一个界面
        DataTable oidRowTable = params.existsAndNotEmpty("feeder_code_list") ? params.getObject("feeder_code_list", DataTable.class) : null;
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        Params tmpData = new Params();
        if (null != oidRowTable && oidRowTable.size() > 0) {
            tmpData.setObject("feeder_code_list", oidRowTable);
        }
        // If a tip exists and stations remain, it travels in tmpData and the flag is set; if every
        // row is scanned, it is saved in params as pole_value_tip_msg for the save success dialog
        // and the flag stays unset.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                // 先验证 是否还有没有扫描的站位，如果有 则记录提示的消息，在点完成对话框后 跳极性值提示框
                Predicate<DataRow> hasScanPre = x -> {
                    String hasScan = (x.existsAndNotEmpty("has_scan")) ? x.getString("has_scan") : "n";
                    return "n".equals(hasScan);
                };
                boolean hasNoScanRow = posCodeDetailsDataTable.stream().anyMatch(hasScanPre);
                if (hasNoScanRow) {
                    tmpData.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
                    params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
                } else {
                    // 如果没有则设置记录下提示消息
                    params.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
                }
            }
        }
        // 传递所有站位数据到下一个界面
        tmpData.setObject(POS_CODE_DETAILS_DATA_TABLE, posCodeDetailsDataTable);

        // After the success message closes, the dialog skips to the chosen scan step, clears
        // lpn_qrcode and feeder_code, and hands tmpData to the set_next_temp_data client function.
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(msg)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{"lpn_qrcode", "feeder_code"})
                .setTempData(tmpData)
                .setAfterDialogFn("set_next_temp_data");
        pdaHtmlVo.setDialogComponent(dialogComponent);

        // The completed row is matched on the detail table step by mo_code, dev_code, sub_code and
        // pos_code, so those four columns must identify a row uniquely.
        SkipComponent skipAfterDeleteComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("show_pos_code_details_data_table")
                .setSelectRow(selectedRow).addPrimaryKeys(new String[]{"mo_code", "dev_code", "sub_code", "pos_code"});
        pdaHtmlVo.setSkipComponent(skipAfterDeleteComponent);

        String lastStep = PdaUtils.getCurrentStep(params);
        String returnStep = "show_pos_code_details_data_table";

        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        // The argument order differs from the other screens: the detail table is passed as next
        // and the current scan step as return.
        pdaHtmlVo.addStep(lastStep, currentStep, returnStep, currentStep);

        // Same button rule as the scan screens: Back alone when the last step was the detail
        // table, otherwise Back and Previous.
        if (StringUtils.equals(lastStep, returnStep)) {
            pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK});
        } else {
            pdaHtmlVo.addShowButtonComponent(new String[]{BUTTON_BACK, BUTTON_LAST});
        }

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 保存成功 后展示
     *
     * @param params
     * @param result
     */
    private void createSaveSuccessHtmlAfterSave(DataRow params, DataRow result) {
        StringBuilder successMsgBuilder = new StringBuilder();
        // The base save message is always present, and a stored pole value tip is appended to it
        // on a new line.
        successMsgBuilder.append(messageHelper.get("smt.msg.1349"));
        // 在保存成功的时候，如果记录了极性值提示消息，则一并提示
        if (params.existsAndNotEmpty("pole_value_tip_msg")) {
            String poleValueTipMsg = params.getString("pole_value_tip_msg");
            if (successMsgBuilder.length() > 0) {
                successMsgBuilder.append(System.lineSeparator()).append(poleValueTipMsg);
            }
            // Setting the flag here keeps the tip from being shown again after it was merged into
            // the success message.
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        DialogComponent successDialog = new DialogComponentHandler().build();
        // The dialog closes after 2000, clears dev_code and sub_code, skips to select_mo and then
        // runs the reValidateMo client function.
        successDialog.setTag("scanTip").setMessage(successMsgBuilder.toString())
                .setClears(Arrays.asList(new String[]{"dev_code", "sub_code"}))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo").setAfterDialogFn("reValidateMo").setCloseTime(2000);

        // The step context is rebuilt as the detail table step with select_mo as last and return,
        // the same as after choosing a work order.
        String lastStep = "select_mo";
        String currentStep = "show_pos_code_details_data_table";
        String nextStep = "scan_lpn";
        String retunStep = "select_mo";

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        pdaHtmlVo.setDialogComponent(successDialog);
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 根据 列名 对应的语言列的字段名
     *
     * @param column
     * @return
     */
    private String columnNameWith(String column) {
        // Returns the language label for a column name through messageHelper; every panel label in
        // this class goes through it.
        return messageHelper.getColumn(column);
    }

    /**
     * 封装所有 扫描后 的信息，用于提示
     *
     * @param infoName
     * @param params
     * @return
     */
    private InfoComponent appendScanInfo(String infoName, DataRow params) {
        // 选中的 站位
        DataTable table = params.getObject(POS_CODE_DETAILS_ROWS, DataTable.class);
        // The selected station is row 0 of the filtered rows stored under POS_CODE_DETAILS_ROWS.
        DataRow selectedRow = table.get(0);

        // 所有站位数据
        DataTable posCodeDetailsTable = params.getObject(POS_CODE_DETAILS_DATA_TABLE, DataTable.class);
        // Only rows whose has_scan is exactly "y" count as scanned; missing or empty values do
        // not.
        List<DataRowImpl> hasScanRowList = posCodeDetailsTable.stream().filter(x -> {
            return x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y");
        }).collect(Collectors.toList());
        // 最新的 lpn
        DataRow lpnBsMnLpnRow = params.existsAndNotEmpty("lpn_last_bs_mn_lpn_row") ?
                params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class) : null;
        long total = posCodeDetailsTable.size();
        // The sequence counts the station in progress. Example: 10 rows with 3 scanned give "4 /
        // 10".
        long currentSeq = hasScanRowList.size() + 1;
        // 信息 组建
        InfoComponent infoComponent = new AppendInfosComponentHandler().build();
        // Seven info names are registered as auto-updating; seq and dev_code/sub_code are added
        // below with expression strings mapped under their own info names.
        infoComponent.setLabel("").setName(infoName)
                .addAutoUpdateInfoNames(new String[]{
                        "org_code"
                        , "pl_code"
                        , "mo_code"
                        , "pos_code"
                        , "mtrl_code"
                        , "mtrl_name"
                        , "mtrl_desc"
                });
        infoComponent.getAutoUpdateInfoNames().setObject("seq", "rownum / const(totalSize)" );
        infoComponent.getAutoUpdateInfoNames().setObject("dev_code/sub_code", "dev_code / sub_code" );

        infoComponent.appendScanInfo(this.columnNameWith("org_code")
                , params.getString("org_code")
                , "org_code");
        infoComponent.appendScanInfo(this.columnNameWith("pl_code")
                , params.getString("pl_code")
                , "pl_code");
        infoComponent.appendScanInfo(this.columnNameWith("mo_code")
                , params.getString("mo_code")
                , "mo_code");
        String devSubCode = messageHelper.get("smt.msg.0122");
        // Device and sub-device are joined with "/" without spaces here, while
        // appendSingleSuccessInfo joins them with " / ".
        infoComponent.appendScanInfo(devSubCode, params.getString("dev_code") + "/" + params.getString("sub_code"), "dev_code/sub_code");
        infoComponent.appendScanInfo(this.columnNameWith("pos_code")
                , selectedRow.getString("pos_code")
                , "pos_code");
        String totalLines = messageHelper.get("smt.msg.1354");
        infoComponent.appendScanInfo(this.columnNameWith("seq") + "/" + totalLines, currentSeq + " / " + total, "seq");
        infoComponent.appendScanInfo(this.columnNameWith("mtrl_code")
                , selectedRow.getString("mtrl_code")
                , "mtrl_code");
        infoComponent.appendScanInfo(this.columnNameWith("mtrl_name")
                , selectedRow.getString("mtrl_name")
                , "mtrl_name");
        infoComponent.appendScanInfo(this.columnNameWith("mtrl_desc")
                , selectedRow.getString("mtrl_desc")
                , "mtrl_desc");

        // Feeder, LPN, LPN status, remaining quantity and the two check codes are added only when
        // present, so the panel grows as the flow moves on.
        if (params.existsAndNotEmpty("feeder_code")) {
            infoComponent.appendScanInfo(this.columnNameWith("feeder_code")
                    , params.getString("feeder_code")
                    , "feeder_code");
        }
        if (params.existsAndNotEmpty("lpn")) {
            infoComponent.appendScanInfo(this.columnNameWith("lpn")
                    , params.getString("lpn")
                    , "lpn");
        }

        if (null != lpnBsMnLpnRow) {
            // 最新扫描的Lpn->LPN状态
            String lpnMpStatValueName = columnMapHelper.getColumnValueName("lpn_mp_stat", lpnBsMnLpnRow.getInt("lpn_mp_stat"));
            infoComponent.appendScanInfo(this.columnNameWith("lpn_mp_stat")
                    , lpnMpStatValueName
                    , "lpn_mp_stat");
            infoComponent.appendScanInfo(this.columnNameWith("remain_qty")
                    , lpnBsMnLpnRow.getNumeric("remain_qty")
                    , "remain_qty");
        }

        if (params.existsAndNotEmpty("feeder_code_to_check")) {
            infoComponent.appendScanInfo(messageHelper.get("smt.msg.0299")
                    , params.getString("feeder_code_to_check")
                    , "feeder_code_to_check");
        }
        if (params.existsAndNotEmpty("pos_code_to_check")) {
            infoComponent.appendScanInfo(messageHelper.get("smt.msg.0298")
                    , params.getString("pos_code_to_check")
                    , "pos_code_to_check");
        }

        return infoComponent;
    }

    /**
     * 封装站位完成后信息
     *
     * @param infoName
     * @param params
     * @return
     */
    private InfoComponent appendSingleSuccessInfo(String infoName, DataRow params) {
        // 选中的 站位
        DataTable table = params.getObject(POS_CODE_DETAILS_ROWS, DataTable.class);
        // Reads the same two tables as appendScanInfo, but builds a plain info panel for the
        // completed station.
        DataRow selectedRow = table.get(0);

        // 所有站位数据
        DataTable posCodeDetailsTable = params.getObject(POS_CODE_DETAILS_DATA_TABLE, DataTable.class);
        List<DataRowImpl> hasScanRowList = posCodeDetailsTable.stream().filter(x -> {
            return x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y");
        }).collect(Collectors.toList());
        // 最新的 lpn
        DataRow lpnBsMnLpnRow = params.existsAndNotEmpty("lpn_last_bs_mn_lpn_row") ?
                params.getObject("lpn_last_bs_mn_lpn_row", DataRow.class) : null;
        long total = posCodeDetailsTable.size();
        // No one is added here. Example: 10 rows with 4 scanned give "4 / 10", the count including
        // the station just done.
        long currentSeq = hasScanRowList.size();
        // 信息 组建
        InfoComponent infoComponent = new InfosComponentHandler().build();
        infoComponent.setLabel("").setName(infoName);

        infoComponent.addInfo(this.columnNameWith("org_code")
                , params.getString("org_code")
                , "org_code");
        infoComponent.addInfo(this.columnNameWith("pl_code")
                , params.getString("pl_code")
                , "pl_code");
        infoComponent.addInfo(this.columnNameWith("mo_code")
                , params.getString("mo_code")
                , "mo_code");


        String devSubCode = messageHelper.get("smt.msg.0122");
        // Device and sub-device are joined with spaces around the slash in this panel.
        infoComponent.addInfo(devSubCode, params.getString("dev_code") + " / " + params.getString("sub_code"), "dev_code/sub_code");

        infoComponent.addInfo(this.columnNameWith("pos_code")
                , selectedRow.getString("pos_code")
                , "pos_code");

        infoComponent.addInfo(
                this.columnNameWith("seq"),
                currentSeq + " / " + total,
                "seq");

        if (params.existsAndNotEmpty("lpn")) {
            infoComponent.addInfo(this.columnNameWith("lpn")
                    , params.getString("lpn")
                    , "lpn");
        }
        // LPN status and remaining quantity appear only when the latest LPN row exists in params.
        if (null != lpnBsMnLpnRow) {
            // 最新扫描的Lpn->LPN状态
            String lpnMpStatValueName = columnMapHelper.getColumnValueName("lpn_mp_stat", lpnBsMnLpnRow.getInt("lpn_mp_stat"));
            infoComponent.addInfo(this.columnNameWith("lpn_mp_stat")
                    , lpnMpStatValueName
                    , "lpn_mp_stat");
            infoComponent.addInfo(this.columnNameWith("remain_qty")
                    , lpnBsMnLpnRow.getNumeric("remain_qty")
                    , "remain_qty");
        }

        if (params.existsAndNotEmpty("feeder_code")) {
            infoComponent.addInfo(this.columnNameWith("feeder_code")
                    , params.getString("feeder_code")
                    , "feeder_code");
        }

        if (params.existsAndNotEmpty("feeder_code_to_check")) {
            infoComponent.addInfo(messageHelper.get("smt.msg.0299")
                    , params.getString("feeder_code_to_check")
                    , "feeder_code_to_check");
        }
        if (params.existsAndNotEmpty("pos_code_to_check")) {
            infoComponent.addInfo(messageHelper.get("smt.msg.0298")
                    , params.getString("pos_code_to_check")
                    , "pos_code_to_check");
        }

        // Material fields come last in this panel, whereas appendScanInfo places them right after
        // the sequence.
        infoComponent.addInfo(this.columnNameWith("mtrl_code")
                , selectedRow.getString("mtrl_code")
                , "mtrl_code");
        infoComponent.addInfo(this.columnNameWith("mtrl_name")
                , selectedRow.getString("mtrl_name")
                , "mtrl_name");
        infoComponent.addInfo(this.columnNameWith("mtrl_desc")
                , selectedRow.getString("mtrl_desc")
                , "mtrl_desc");

        return infoComponent;
    }

    /**
     * 获取组织参数 bsp187 的值
     *
     * @param orgCode
     * @return
     */
    private String getBsp187Val(String orgCode) {
        // The value is read per organisation with a third argument of false; only an empty or null
        // result hides the online out button.
        String bsp187Val = bsOrgPrmService.getString(orgCode, "bsp187", false);
        return bsp187Val;
    }

    /**
     * 创建提示极性值 的 提示框
     *
     * @param params
     * @return
     */
    private DialogComponent createPoleValueTipComponent(DataRow params) {
        // Returns null when pole_value_tip is missing or empty; otherwise it builds a notify
        // dialog that closes after 2000 and sets the param to null, so the same tip is not built
        // twice.
        DialogComponent tipDialog = null;
        if (params.existsAndNotEmpty("pole_value_tip")) {
            String tipMsg = params.getString("pole_value_tip");
            // 自动关闭
            tipDialog = new DialogComponentHandler().build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsg);
            tipDialog.setCloseTime(2000);
            // 置空
            params.setNull("pole_value_tip");
        }
        return tipDialog;
    }

    private void debug(String msg, Object... obj) {
        // The level check avoids formatting the message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(msg, obj);
        }
    }
}
