/*
 * Runs a step-by-step handheld screen flow for binding feeders: the operator picks an order,
 * reviews the positions still to bind, scans an LPN, then scans a feeder and saves. feederBind
 * reads the current step from params, calls SmtFeederBindService for lookups, validation, device
 * messages and saving, and then builds a PdaHtmlVo that PdaUtils.convertToStepVueJsonObj writes
 * into result. Each view builder records last, current, next and return step names, and these
 * match the switch cases that handle the next request. State travels between requests inside
 * params: the to-be-bound table, the chosen diy position table, bs_mn_lpn_row, pole_value_tip and
 * the has_shown_pole_value_tip flag. The public getters back the refresh URLs that the table and
 * info components carry.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtFeederBindService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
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
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 绑带
 */
public class SmtPdaFeederBindVoService extends BaseService {

    /**
     * Does all data access, validation, device messaging and persistence; this class only turns
     * its results into PDA views.
     */
    @Autowired
    private SmtFeederBindService smtFeederBindService;
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Params key marking that the pole value tip step has already run; both the blind LPN view and
     * the feeder view set it, so the tip is offered at most once while the flag stays in params.
     */
    private static final String HAS_SHOWN_POLE_VALUE_TIP   = "has_shown_pole_value_tip";

    /**
     * Each of these names serves two purposes: it is the name of a table component, and it is the
     * params key under which that table is read back on later steps.
     */
    private static final String TABLE_NAME_TO_BE_BIND_DATA_TABLE = "table_name_to_be_bind_data_table";//  待绑资料
    private static final String TABLE_NAME_LPN_DETAILS_DATA_TABLE = "table_name_lpn_details_data_table";//  Lpn明细资料
    private static final String TABLE_NAME_DIY_POS_CODE_TABLE  = "table_name_diy_pos_code_table";//  diy-物料主座位置表

    /**
     * Button names; allButton registers them, and each view then lists which of them to show
     * through addShowButtonComponent.
     */
    private static final String BUTTON_LAST                    = "lastButton";
    private static final String BUTTON_NEXT                    = "nextButton";
    private static final String BUTTON_BACK                    = "returnButton";
    private static final String BUTTON_REFRESH                 = "refreshButton";
    private static final String BUTTON_SKIP                    = "skipButton";
    private static final String BUTTON_SELECT_MO               = "BUTTON_SELECT_MO";
    private static final String BUTTON_LPN_DETAIL              = "BUTTON_LPN_DETAIL";

    /**
     * Dispatches one request by current step; two cases rewrite current_step and call this method
     * again, so one request can run two steps. A ClientConfirmException from any service call
     * replaces the step view with a confirm view built from the same params and result; other
     * exceptions propagate.
     */
    public DataRow feederBind(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlByStartStep(params, result);
                    break;
                case "select_mo":
                    DataTable detailsTable = smtFeederBindService.getDetailsTable(params);
                    this.createDetailsTableAfterSelectMo(detailsTable, params, result);
                    break;
                case "show_to_be_bind_data_table":
                    // If the requested next step is the LPN detail view, current_step is
                    // overwritten and the method re-enters, so the show_lpn_detail_data_table case
                    // builds the reply; otherwise the scan LPN form is returned.
                    if (StringUtils.equals(nextStep, "show_lpn_detail_data_table")) {
                        params.setString("current_step", nextStep);
                        this.feederBind(params, result);
                    } else {
                        this.createScanLpnHtmlAfterShowToBeBindDataTable(params, result);
                    }
                    break;
                case "show_lpn_detail_data_table"://弹出下一步返回上一步
                    DataTable lpnDetailsTable = smtFeederBindService.getLpnDetailsTable(params);
                    this.createLpnDetailsTableAfterShowToBeBindDataTable(lpnDetailsTable, params,
                            result);
                    break;
                case "scan_lpn":
                    DataRow returnParam = null;
                    // Both branches validate the LPN first. The blind branch then returns the skip
                    // view and sends no device message, while the normal branch sends the material
                    // registration and then picks the next view.
                    if ("scan_lpn_blind".equals(nextStep)) {
                        returnParam = smtFeederBindService.validateLpn(params);
                        this.getPdaHtmlVoByStepScanLpnBlind(params, result);
                    } else {
                        returnParam = smtFeederBindService.validateLpn(params);
                        // 先同步处理
                        params.setObject("is_send_synch", "y");
                        smtFeederBindService.sendMtrlRegForDevDepthDock(params);
                        // A diy position table in the validation result means the operator must
                        // choose a position before a feeder can be scanned.
                        if (returnParam.exists(TABLE_NAME_DIY_POS_CODE_TABLE)) {
                            this.createSelectDiyPoscodeTableAfterScanLpn(returnParam, params, result);
                        } else {
                            this.createScanFeederHtmlAfterScanLpn(params, result);
                        }
                    }
                    break;
                case "show_diy_pos_code_data_table":
                    // 如果选择了diy pos code则回到scan_lpn返回params[table_name_diy_pos_code_table]
                    params.setString("current_step", "scan_lpn");
                    this.feederBind(params, result); //刷新扫Lpn的主座信息
                    break;
                // Validation and pre-save checks run before any device message, and the
                // clear-location message is sent before the bind message; if any of these throws,
                // save is never reached.
                case "scan_feeder":
                    smtFeederBindService.validateFeeder(params);
                    smtFeederBindService.checkBeforeSave(params);
                    params.setObject("is_send_synch", "y");
                    smtFeederBindService.sendClearTlocForDevDepthDock(params);
                    smtFeederBindService.sendFeederBindForDevDepthDock(params);
                    smtFeederBindService.save(params);
                    this.createSaveInfoHtmlAfterSave(params, result);
                    break;
                case "table_clear":
                    this.createTableClearHtml(params, result);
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
     * 扫描Lpn并寻找工单
     */
    public DataRow scanLpnToFindMo(DataRow params, DataRow result) {
        // Delegates straight to the service and returns its row as the response.
        return smtFeederBindService.scanLpnToFindMo(params);
    }

    /**
     * Delegates to the service for the sub codes of a device.
     */
    public DataTable getDevSubCode(DataRow params) {
        return smtFeederBindService.getDevSubCode(params);
    }

    /**
     * Wraps the service table under the to-be-bound key, which is the shape the table refresh URL
     * expects; createSaveInfoHtmlAfterSave also calls this after saving to see whether any rows
     * remain.
     */
    public DataRow getDetailsTable(DataRow params) {
        DataTable table = smtFeederBindService.getDetailsTable(params);
        DataRow r = DataRowImpl.create();
        r.setObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE, table);
        return r;
    }

    /**
     * Same wrapping for the LPN detail table, keyed by the LPN details table name used by that
     * view.
     */
    public DataRow getLpnDetailsTable(DataRow params) {
        DataTable table = smtFeederBindService.getLpnDetailsTable(params);
        DataRow r = DataRowImpl.create();
        r.setObject(TABLE_NAME_LPN_DETAILS_DATA_TABLE, table);
        return r;
    }

    /**
     * 提交前总结绑带信息
     */
    public DataRow summaryBindInfo(DataRow params, DataRow result) {
    	// Delegates to the service and returns its summary row unchanged.
    	return smtFeederBindService.summaryBindInfo(params);
    }

    /**
     * Serves the scanInfo refresh URL. The LPN row is looked up only when lpn_id is present and
     * non-empty; otherwise null is passed on and createScanInfoComponent takes the line code from
     * params and the order code from the selected row.
     */
    public DataRow getRowInfo(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow currentLpnBsMnLpnRow = null;
        if (params.existsAndNotEmpty("lpn_id")) {
            currentLpnBsMnLpnRow = smtFeederBindService.getRowInfo(params);
        }
        InfoComponent scanInfoComponent = this.createScanInfoComponent(params, currentLpnBsMnLpnRow);
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
        return result;
    }

    /**
     * Serves the recInfo refresh URL; a null row from the service yields the no-recommendation
     * message instead of LPN details.
     */
    public DataRow getRecommendInfo(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow recommendRow = smtFeederBindService.getRecommendInfo(params);
        InfoComponent recommendInfo = this.createRecommendInfo(recommendRow);
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(recommendInfo);
        PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
        return result;
    }

    /*******************************
     * 以下为vo生成
     *******************************/
    /**
     * 开始，选择工单
     */
    private void getPdaHtmlByStartStep(DataRow params, DataRow result) {
        // Organisation, line and order are required selectors, while device and sub code are
        // optional; the organisation defaults to the user's default organisation for selection.
        SelectorBoxComponent selectorOrgCode = new SelectorBoxComponentHandler().build()
                .setLabel(this.columnNameWith("org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org")
                .setRequire("y")
                .setValueType("s");
        SelectorBoxComponent selectorPlCode = new SelectorBoxComponentHandler().build()
                .setLabel(this.columnNameWith("pl_code"))
                .setName("pl_code")
                .setSelectorCode("bs_pl")
                .setRequire("y")
                .setValueType("s");
        SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
                .setLabel(this.columnNameWith("mo_code"))
                .setName("mo_code")
                .setSelectorCode("bs_mo_smt")
                .setRequire("y")
                .setValueType("s");
        SelectorBoxComponent selectorDevCode = new SelectorBoxComponentHandler().build()
                .setLabel(this.columnNameWith("dev_code"))
                .setName("dev_code")
                .setSelectorCode("bs_dev_smt")
                .setRequire("n")
                .setValueType("s");
        // Optional sub code combo; it is cleared and reloaded through the table clear dialog once
        // binding completes.
        CheckBoxComponent comBoxSubCode = new ComboxComponentHandler().build()
                .setLabel(this.columnNameWith("sub_code"))
                .setName("sub_code")
                .setBaseData("combox", messageHelper.get("column.sub_code"),
                		"sub_code")
                .setRequire("n")
                .setValueType("s");
        FormComponent form = new FormComponentHandler().build();
        form.setLabel("").setName("selectMoForm");
        // The trailing text box is submitted on enter and takes focus when the form loads.
        form.addComponent(selectorOrgCode).addComponent(selectorPlCode).addComponent(selectorMoCode).addComponent(selectorDevCode).addComponent(
                		comBoxSubCode).addComponent(new TextBoxComponentHandler().build().setLabel(
                				messageHelper.get("mes.msg.0415")).setName(
                				"lpn_qrcode_find_mo").setRequire("n").setTrigger("enter").setFocus("y"));
        String currentStep = "select_mo";
        String nextStep = "show_to_be_bind_data_table";
        PdaHtmlVo vo = new PdaHtmlVo();
        // Start view: last, current and return steps are all select_mo, and next is
        // show_to_be_bind_data_table, so submitting the form reaches the select_mo case of
        // feederBind.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(form);
        // The start view registers every button, with only the next button visible.
        this.allButton(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 创建待绑资料tablecomponent
     */
    private void createDetailsTableAfterSelectMo(DataTable detailsTable, DataRow params, DataRow result) {
        // Lists the positions still waiting for a feeder, titled by message smt.msg.0292 and named
        // by the to-be-bound key so later steps can read it from params.
        TableComponent table = new TableComponentHandler().build();
        table.setBaseData("table", messageHelper.get("smt.msg.0292"),
        		TABLE_NAME_TO_BE_BIND_DATA_TABLE);
        table.addColModel("dev_code", "n", null, null);
        table.addColModel("sub_code", "n", null, null);
        table.addColModel("pos_code", "n", null, null);
        table.addColModel("fed_desc", "n", null, null);
        table.addColModel("main_code", "n", null, null);
        table.addColModel("rid_cn", "n", null, null);
        table.addColModel("dosage", "n", null, null);
        // lpn_init_mpqty is passed the localized name of mp_qty, and new_pos_code and new_pos_seq
        // are passed the names of pos_code and pos_seq.
        table.addColModel("lpn_init_mpqty", "n", null, null,
        		this.columnNameWith("mp_qty"));
        table.addColModel("mn_out_date", "n", null, null);
        table.addColModel("pl_code", "n", null, null);
        table.addColModel("mo_code", "n", null, null);
        table.addColModel("pos_seq", "y", null, null);
        table.addColModel("new_pos_code", "y", null, null,
        		this.columnNameWith("pos_code"));
        table.addColModel("new_pos_seq", "n", null, null,
        		this.columnNameWith("pos_seq"));

        table.setUrl("smt/smtEquipManage/feederbind/getDetailsTable");// 设置刷新Url

        // The rows are copied into a new list because a List<DataRowImpl> cannot be passed where a
        // List<DataRow> is expected.
        List<DataRowImpl> rows = detailsTable.getRows();
        List<DataRow> collect = rows.stream().collect(Collectors.toList());
        table.setRows(collect);// 设置rows

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(table);
        String lastStep = "select_mo";
        String currentStep = "show_to_be_bind_data_table";
        String nextStep = "scan_lpn";
        String retunStep = "select_mo";
        // Going back returns to order selection, and going forward leads to the LPN scan.
        vo.addStep(lastStep, currentStep, nextStep, retunStep);

        vo.addShowButtonComponent(
                BUTTON_SELECT_MO,
                BUTTON_REFRESH,
                BUTTON_LPN_DETAIL,
                BUTTON_NEXT);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 创建lpn资料tablecomponent
     */
    private void createLpnDetailsTableAfterShowToBeBindDataTable(DataTable lpnDetailsTable, DataRow params, DataRow result) {
        // Read-only LPN detail view; its steps all point back to the to-be-bound table, and only
        // the return button is shown.
        FormComponent form = new FormComponentHandler().build();
        form.addComponent(new SpanComponentHandler().build());
        TableComponent table = new TableComponentHandler().build();
        table.setBaseData("table", messageHelper.get(
                		"smt.msg.0294"), TABLE_NAME_LPN_DETAILS_DATA_TABLE);
        table.addColModel("mn_inc", "y", null, null);
        table.addColModel("mtrl_code", "n", null, null);
        table.addColModel("is_main", "n", null, null);
        table.addColModel("lpn", "n", null, null);
        table.addColModel("dev_code", "n", null, null);
        table.addColModel("sub_code", "n", null, null);
        table.addColModel("pos_code", "n", null, null);
        table.addColModel("mn_out_date", "n", null, null,
        		this.columnNameWith("mp_date"));
        table.addColModel("mn_out_by", "n", null, null,
        		this.columnNameWith("mp_by"));
        table.addColModel("lpn_init_qty", "n", null, null,
        		this.columnNameWith("mp_qty"));
        table.addColModel("mtrl_name", "n", null, null);
        table.addColModel("mtrl_desc", "n", null, null);
        table.addColModel("remain_qty", "y", null, null, null);
        table.addColModel("pack_qty", "y", null, null, null);

        // The refresh URL is served by getLpnDetailsTable, which keys the table the same way as
        // this component.
        table.setUrl("smt/smtEquipManage/feederbind/getLpnDetailsTable");// 设置刷新Url

        List<DataRowImpl> rows = lpnDetailsTable.getRows();
        List<DataRow> collect = rows.stream().collect(Collectors.toList());
        table.setRows(collect);// 设置rows

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(table);
        String lastStep = "show_to_be_bind_data_table";
        String currentStep = "show_lpn_detail_data_table";
        String nextStep = "show_to_be_bind_data_table";
        String retunStep = "show_to_be_bind_data_table";

        vo.addStep(lastStep, currentStep, nextStep, retunStep);
        vo.addShowButtonComponent(
                BUTTON_BACK);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描Lpn
     */
    private void createScanLpnHtmlAfterShowToBeBindDataTable(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        // The LPN text box is a blind scan field submitted on enter; the checkbox lets the
        // operator ask to choose a position, using the same message key as the diy position table
        // title.
        formComponent.setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(
                                		messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper
                                 .get("common.ui.pda.lpnqrcode")))
                                .setName("lpn_qrcode")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                                .setBlind("y"));
        CheckBoxComponent isCustPosCode = new CheckBoxComponentHandler().build();// 是否指定座位
        isCustPosCode.setBaseData("checkbox", "", "is_cust_pos_code");
        isCustPosCode.addParams("y", messageHelper.getAsFormat("smt.msg.0295"));
        formComponent.addComponent(isCustPosCode);

        // The to-be-bound table must be in params here, because its first row is read.
        DataTable table = params.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE,
        			DataTable.class);
        DataRow selectedRow = table.get(0);

        // Scan and recommend panels carry URLs, so their content comes from getRowInfo and
        // getRecommendInfo rather than from this view.
        InfoComponent scanInfo = this.createScanfoComponentWithUrl();
        InfoComponent recommendInfo = this.createRecommendInfoComponentWithUrl();
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfo);
        pdaHtmlVo.addInfoComponent(recommendInfo);
        String lastStep = "show_to_be_bind_data_table";
        String currentStep = "scan_lpn";
        String nextStep = "scan_feeder";
        String retunStep = "show_to_be_bind_data_table";
        // The next step passed is scan_lpn itself, not the scan_feeder local, so the scanned LPN
        // comes back to the scan_lpn case, which validates it and then builds the feeder view.
        pdaHtmlVo.addStep(lastStep, currentStep, currentStep, retunStep);
        pdaHtmlVo.addShowButtonComponent(BUTTON_BACK, BUTTON_SKIP);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    private void createSelectDiyPoscodeTableAfterScanLpn(DataRow returnParam, DataRow params, DataRow result) {
        // The rows come from the validation result, not from params; choosing one and pressing
        // next returns through show_diy_pos_code_data_table to scan_lpn.
        DataTable tableNameDiyPosColdeTable = returnParam.getObject(
        		TABLE_NAME_DIY_POS_CODE_TABLE,
            DataTable.class);
        TableComponent chooseBsMnlpnTable = new TableComponentHandler().build();
        chooseBsMnlpnTable.setBaseData("table", messageHelper.get("smt.msg.0295"),
        		TABLE_NAME_DIY_POS_CODE_TABLE);
        chooseBsMnlpnTable.addColModel("dev_code", "n", null, null);
        chooseBsMnlpnTable.addColModel("sub_code", "n", null, null);
        chooseBsMnlpnTable.addColModel("pos_code", "n", null, null);
        chooseBsMnlpnTable.addColModel("lpn_cn", "n", null, null);
        chooseBsMnlpnTable.setRows(new ArrayList<>(tableNameDiyPosColdeTable.getRows()));
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(chooseBsMnlpnTable);
        String lastStep = "scan_lpn";
        String currentStep = "show_diy_pos_code_data_table";
        String nextStep = "scan_lpn";
        String retunStep = "select_mo";
        // Return goes to select_mo here, not to the to-be-bound table.
        vo.addStep(lastStep, currentStep, nextStep, retunStep);
        vo.addShowButtonComponent(BUTTON_LAST, BUTTON_NEXT);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 盲扫Lpn后的跳转步骤
     */
    private void getPdaHtmlVoByStepScanLpnBlind(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // The flag is set even when no pole_value_tip exists and no dialog is built, so later
        // views do not look for a tip again.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent =
            		this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                vo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        String currentStep = PdaUtils.getCurrentStep(params);
        // The step names are copied unchanged from the incoming params.
        vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params),
                PdaUtils.getReturnStep(params));
        DataTable allSameMtrlPosCodeTable = smtFeederBindService.getAllSameMtrlPosCode(params);
        // The skip component identifies rows by device, sub code, position and main code, targets
        // the to-be-bound table step, and preselects every position of the same material;
        // blind_error_msg is passed only when present, otherwise null.
        vo.setSkipComponent(new SkipComponentHandler()
                .build()
                .addPrimaryKeys(
                    "dev_code",
                    "sub_code",
                    "pos_code",
                    "main_code"
                ).setTableStepName("show_to_be_bind_data_table")
                .setSelectRows(new ArrayList<>(allSameMtrlPosCodeTable.getRows()))
                .setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString(
                    "blind_error_msg") : null));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描feeder
     */
    private void createScanFeederHtmlAfterScanLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        // Feeder field submitted on enter with focus; unlike the LPN field it is not marked blind.
        formComponent.setLabel("").setName("feederForm").setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler().build()
                                .setLabel(
                                		messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper
                                        .getColumn("feeder_code")))
                                .setName("feeder").setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent infoComponent = this.createScanfoComponentWithUrl();
        // A hidden recommend panel named recInfo, like the visible one on the LPN step, with no
        // URL set.
        InfoComponent hiddenRecommendInfo = new InfosComponentHandler().build();
        hiddenRecommendInfo.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo").setHide("y");

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // Same once-only pole tip handling as the blind LPN view, so whichever of the two runs
        // first shows the tip.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent =
            		this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                pdaHtmlVo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }

        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        pdaHtmlVo.addInfoComponent(hiddenRecommendInfo);
        String lastStep = "scan_lpn";
        String currentStep = "scan_feeder";
        String retunStep = "show_to_be_bind_data_table";
        // As on the LPN step, next is scan_feeder itself, so the scanned feeder returns to the
        // scan_feeder case, which validates and saves.
        pdaHtmlVo.addStep(lastStep, currentStep, currentStep, retunStep);
        pdaHtmlVo.addShowButtonComponent(BUTTON_BACK, BUTTON_LAST);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    private void createSaveInfoHtmlAfterSave(DataRow params, DataRow result) {
        // Precondition: params must hold the to-be-bound table, bs_mn_lpn_row and the diy position
        // table, because the first row of each table and the LPN row are read without checks.
        String orgCode = params.getString("org_code");
        DataTable tableNameToBeBindDataTable = params
				.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE,
                DataTable.class);
        DataRow tableNameToBeBindRow = tableNameToBeBindDataTable.get(0);
        DataRow lastBsMnLpnRow = params
				.getObject("bs_mn_lpn_row", DataRow.class);
        DataTable tableNameDiyPosCodeTable = params
				.getObject(TABLE_NAME_DIY_POS_CODE_TABLE, DataTable.class);
        DataRow diyPoscodeRow = tableNameDiyPosCodeTable.get(0);
        String mtrlCode = lastBsMnLpnRow.getString("mtrl_code");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mtrl_code", mtrlCode);
        // 物料资料
        DataRow bsMtrlInfoRow =
        		checkHelper.checkData("bs_mtrl", p,
                        5L);

        InfoComponent historyComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        // add component
        historyComponent.addInfo(this.columnNameWith("org_code"),
                params.getString("org_code"), "org_code");
        String posCode = this.columnNameWith("dev_code") + " / "
                + this.columnNameWith("pos_code");
        // The device and position shown come from the chosen diy row, while position sequence and
        // feeder description come from the first to-be-bound row.
        historyComponent.addInfo(posCode,
                diyPoscodeRow.getString("dev_code") + " / "
                        + diyPoscodeRow.getString("pos_code"), "pos_code");
        historyComponent.addInfo(this.columnNameWith("pos_seq"),
                tableNameToBeBindRow.getObject("new_pos_seq"));
        historyComponent.addInfo(this.columnNameWith("feeder_code"),
                params.getString("feeder"));
        historyComponent.addInfo(this.columnNameWith("fed_desc"),
                tableNameToBeBindRow.getObject("fed_desc"));
        historyComponent.addInfo(this.columnNameWith("lpn"),
                lastBsMnLpnRow.getString("lpn"));
        historyComponent.addInfo(this.columnNameWith("pl_code"),
                params.getString("pl_code"));
        historyComponent.addInfo(this.columnNameWith("mo_code"),
                params.getString("mo_code"));
        historyComponent.addInfo(this.columnNameWith("mtrl_code"),
                bsMtrlInfoRow.getString("mtrl_code"));
        historyComponent.addInfo(this.columnNameWith("mtrl_name"),
                bsMtrlInfoRow.getObject("mtrl_name"));
        historyComponent.addInfo(this.columnNameWith("mtrl_desc"),
                bsMtrlInfoRow.getObject("mtrl_desc"));

        // mo_code is stamped onto the diy row because it is the first primary key of the
        // skip-after-delete component; without it the row would lack one of the key values used to
        // match the to-be-bound table.
        diyPoscodeRow.setObject("mo_code", params.getString("mo_code"));
        SkipComponent skipComponent =
        		new SkipAfterDeleteComponentHandler().build()
                        .setTableStepName("show_to_be_bind_data_table")
                        .addPrimaryKeys(
                                "mo_code",
                                "dev_code",
                                "sub_code",
                                "pos_code",
                                "main_code").addSelectRow(diyPoscodeRow);

        // The success dialog closes after 2000 and then jumps back to scan_lpn for the next reel.
        DialogComponent successDialog = new DialogComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .setCloseTime(2000);

        String lastStep = "scan_lpn";
        String currentStep = "scan_feeder";
        String nextStep = "scan_lpn";
        // The to-be-bound table is queried again after save; if it is empty, the current step
        // becomes show_to_be_bind_data_table instead of scan_feeder.
        DataRow toBeCheckData = this.getDetailsTable(params);// 检查是否还有待绑数据
        if (toBeCheckData.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE, DataTable.class).isEmpty()) {
            currentStep = "show_to_be_bind_data_table";// 如果绑定完成，则返回到第一阶段
        }
        String returnStep = "show_to_be_bind_data_table";// 暂时用不到
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // The return step passed is lastStep, which is scan_lpn; the returnStep local is not used.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        pdaHtmlVo.addInfoComponent(historyComponent);
        pdaHtmlVo.setDialogComponent(successDialog);
        pdaHtmlVo.setSkipComponent(skipComponent);
        pdaHtmlVo.addShowButtonComponent(BUTTON_SELECT_MO);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 制程完成清除信息
     */
    private void createTableClearHtml(DataRow params, DataRow result) {
        // Picks which selections to clear from the most specific one set. With sub_code set, only
        // sub_code is cleared; with only dev_code set, sub_code and dev_code are cleared; with
        // neither, mo_code is cleared as well.
        String currentStep = "select_mo";
        String nextStep = "show_to_be_bind_data_table";
        String[] clearArr = null;
        if (params.existsAndNotEmpty("sub_code")) {
            clearArr = new String[] {"sub_code"};
        }
        else if (params.existsAndNotEmpty("dev_code")) {
            clearArr = new String[] {"sub_code", "dev_code"};
        }
        else {
            clearArr = new String[] {"sub_code", "dev_code", "mo_code"};
        }
        String tipMsg = messageHelper.get("common.ui.pda.operatesuccess");
        String feederBindAllComplete = messageHelper.get("smt.msg.1348");
        // The message joins the success text with the all-bound text; after the dialog, the sub
        // codes are reloaded and the flow jumps back to select_mo.
        DialogComponent successDialog = new DialogComponentHandler().build()
                .setMessage(tipMsg + feederBindAllComplete)
                .setAfterToolBtnFn("skipToStep")
                .setAfterDialogFn("reloadSubCode")
                .setSkipToStep(currentStep)
                .addClearComponent(clearArr);
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setDialogComponent(successDialog);
        this.allButton(pdaHtmlVo);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /*******************************
     * 以下为通用组件生成
     *******************************/
    private void allButton(PdaHtmlVo vo) {
        // Builds all seven buttons, with only the next button visible. Only the start and table
        // clear views call this; the other views just name which buttons to show.
        ButtonComponent buttonPrevious = new ButtonComponentHandler().build();
        buttonPrevious.setLabel(messageHelper.get("common.ui.pda.laststep")).setName(BUTTON_LAST);
        buttonPrevious.setHide("y");

        ButtonComponent buttonNext = new ButtonComponentHandler().build();
        buttonNext.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName(BUTTON_NEXT);
        buttonNext.setHide("n");

        ButtonComponent buttonBack = new ButtonComponentHandler().build();
        // Return jumps to the to-be-bound table, and select order jumps to select_mo, both on
        // click.
        buttonBack.setLabel(messageHelper.get("common.ui.pda.return")).setName(BUTTON_BACK)
        		.setSkipToStep("show_to_be_bind_data_table").setAfterToolBtnFn("skipToStep").setTrigger("click");
        buttonBack.setHide("y");

        ButtonComponent buttonSelectMo = new ButtonComponentHandler().build();
        buttonSelectMo.setLabel(messageHelper.get("common.ui.pda.selectmo"))
				 .setName(BUTTON_SELECT_MO).setSkipToStep("select_mo")
				 .setAfterToolBtnFn("skipToStep").setTrigger("click");
        buttonSelectMo.setHide("y");

        ButtonComponent buttonRefresh = new ButtonComponentHandler().build();
        buttonRefresh.setLabel(messageHelper.get("common.ui.pda.refresh")).setName(BUTTON_REFRESH);
        buttonRefresh.setHide("y");

        ButtonComponent buttonLpnDetail = new ButtonComponentHandler().build();
        // The LPN detail button submits with show_lpn_detail_data_table as its target, which
        // feederBind handles from the to-be-bound step.
        buttonLpnDetail.setLabel(
        		messageHelper.get("smt.msg.0293")).setName(BUTTON_LPN_DETAIL)
	        		.setSkipToStep("show_lpn_detail_data_table")
	        		.setAfterToolBtnFn("submitNextStep")
	        		.setTrigger("click");
        buttonLpnDetail.setHide("y");

        ButtonComponent buttonSkip = new ButtonComponentHandler().build();
        buttonSkip.setLabel(messageHelper.get("common.ui.pda.skip")).setName(BUTTON_SKIP);
        buttonSkip.setHide("y");

        vo.addButtonComponent(buttonPrevious).addButtonComponent(buttonNext).addButtonComponent(
            		buttonBack).addButtonComponent(buttonSelectMo).addButtonComponent(buttonRefresh)
            .addButtonComponent(buttonLpnDetail).addButtonComponent(buttonSkip);
    }

    /**
     * 扫描LPN的不带url的InfoComponent
     */
    private InfoComponent createScanInfoComponent(DataRow params, DataRow currentLpnBsMnLpnRow) {
        // Builds the scan panel returned by getRowInfo. Precondition: the to-be-bound table is in
        // params, and its first row is the default source of device, position, feeder description,
        // position sequence and dosage.
        String appointMoCode = params.getString("mo_code");
        DataTable allPosCodeTable = params.existsAndNotEmpty("all_pos_code_table_hidden") ?
            params.getObject("all_pos_code_table_hidden", DataTable.class) : new DataTable();
        DataTable table = params.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE,
				DataTable.class);
        DataRow selectedRow = table.get(0);
        // 如果选择了diy pos code
        if (params.existsAndNotEmpty(TABLE_NAME_DIY_POS_CODE_TABLE)) {
            DataTable diyPosCodeTable = params.getObject(
					TABLE_NAME_DIY_POS_CODE_TABLE, DataTable.class);
            DataRow diyPosCodeRow = diyPosCodeTable.get(0);
            String devCode = diyPosCodeRow.getString("dev_code");
            String subCode = diyPosCodeRow.getString("sub_code");
            String posCode = diyPosCodeRow.getString("pos_code");
            String mainCode = diyPosCodeRow.getString("main_code");
            String tmp = devCode + subCode + posCode + mainCode;

            Optional<DataRowImpl> findFirstOptional = allPosCodeTable.stream().filter(
                x -> StringUtils.equals(x.getString("dev_code") +
                x.getString("sub_code") +
                x.getString("pos_code") +
                x.getString("main_code"), tmp)).findFirst();
            if (findFirstOptional.isPresent()) {
                selectedRow = findFirstOptional.get();
            }
        }

        String orgCode = params.getString("org_code");

        String plCode = null;
        String moCode = null;
        String devCode = null;
        String posCode = null;
        String fedDesc = null;
        String posSeq = null;
        BigDecimal dosage = null;
        // Line and order codes come from the LPN row when one was found; otherwise the line comes
        // from params and the order from the selected row.
        if (null != currentLpnBsMnLpnRow) {
            plCode = currentLpnBsMnLpnRow.getString("pl_code");
            moCode = currentLpnBsMnLpnRow.getString("mn_code");
        }
        else {
            plCode = params.getString("pl_code");
            moCode = selectedRow.getString("mo_code");
        }
        devCode = selectedRow.getString("dev_code");
        posCode = selectedRow.getString("pos_code");
        fedDesc = selectedRow.getString("fed_desc");
        posSeq = selectedRow.getString("new_pos_seq");
        dosage = selectedRow.getNumeric("dosage");

        InfoComponent infoComponent = new AppendInfosComponentHandler().build();
        infoComponent.setLabel("").setName("scanInfo");
        infoComponent.addInfo(this.columnNameWith("org_code"), orgCode, "org_code");
        infoComponent.addInfo(this.columnNameWith("pl_code"), plCode, "pl_code");

        // The order shown is always mo_code from params.
        infoComponent.addInfo(this.columnNameWith("mo_code"), appointMoCode, "mo_code");
        String devAndPos = this.columnNameWith("dev_code") + " / "
                + this.columnNameWith("pos_code");
        infoComponent.addInfo(devAndPos, devCode + " / " + posCode, "dev_code");
        infoComponent.addInfo(this.columnNameWith("fed_desc"), fedDesc, "fed_desc");
        // The position sequence line is added only when new_pos_seq is non-null.
        if (null != posSeq) {
        	infoComponent.addInfo(this.columnNameWith("pos_seq"),
        			posSeq, "pos_seq");
        }
        infoComponent.addInfo(this.columnNameWith("dosage"), dosage, "dosage");

        // LPN and remaining quantity are appended through appendScanInfo, and only after an LPN
        // row has been stored in params.
        if (params.existsAndNotEmpty("bs_mn_lpn_row")) {
            DataRow bsMnLpnRow = (params.getObject("bs_mn_lpn_row",
                DataRow.class));
            String lpn = bsMnLpnRow.getString("lpn");
            BigDecimal remainQty = bsMnLpnRow.getNumeric("remain_qty");
            infoComponent.appendScanInfo(this.columnNameWith("lpn"), lpn, "lpn");
            infoComponent.appendScanInfo(this.columnNameWith("remain_qty"), remainQty, "remain_qty");
        }
        return infoComponent;
    }

    /**
     * A null row gives one line holding message smt.msg.1328; otherwise it shows LPN, material,
     * remaining quantity and the formatted mp date.
     */
    private InfoComponent createRecommendInfo(DataRow recommendInfoRow) {
        InfoComponent recommendInfo = new InfosComponentHandler().build();
        recommendInfo.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        if (null == recommendInfoRow) {
            recommendInfo.addInfo("", messageHelper.get("smt.msg.1328"));
        }
        else {
            recommendInfo.addInfo(this.columnNameWith("lpn"),
                recommendInfoRow.getString("lpn"));
            recommendInfo.addInfo(this.columnNameWith("mtrl_code"),
                recommendInfoRow.getString("mtrl_code"));
            recommendInfo.addInfo(this.columnNameWith("remain_qty"),
                recommendInfoRow.getNumeric("remain_qty"));
            String mnOutDateStr = formatHelper.formatDateTime(recommendInfoRow
                .getDate("mn_out_date"));
            recommendInfo.addInfo(this.columnNameWith("mp_date"), mnOutDateStr);
        }
        return recommendInfo;
    }

    /**
     * 创建带url的扫描InfoComponent
     */
    private InfoComponent createScanfoComponentWithUrl() {
        // Named scanInfo, the same name createScanInfoComponent gives the panel that getRowInfo
        // returns for this URL.
        InfoComponent component = new InfosComponentHandler().build();
        component.setBaseData("", "scanInfo");
        component.setUrl("/smt/smtEquipManage/feederbind/getRowInfo");
        return component;
    }

    /**
     * 创建带url的推荐信息InfoComponent
     */
    private InfoComponent createRecommendInfoComponentWithUrl() {
        // Named recInfo, matching the panel built by createRecommendInfo, which getRecommendInfo
        // returns for this URL.
        InfoComponent component = new InfosComponentHandler().build();
        component.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        component.setUrl("smt/smtEquipManage/feederbind/getRecommendInfo");
        return component;
    }

    /**
     * 引用column国际化
     */
    private String columnNameWith(String s) {
        // Localized column label for the given column key.
        return messageHelper.getColumn(s);
    }

    /**
     * Returns null when params has no non-empty pole_value_tip. Otherwise it builds a notify
     * dialog that closes after 2000 and nulls pole_value_tip in params, so the same tip is not
     * built again from these params.
     */
    private DialogComponent createPoleValueTipComponent(DataRow params) {
        DialogComponent tipDialog = null;
        if (params.existsAndNotEmpty("pole_value_tip")) {
            String tipMsg = params.getString("pole_value_tip");
            tipDialog = new DialogComponentHandler().build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsg);
            tipDialog.setCloseTime(2000);
            params.setNull("pole_value_tip");
        }
        return tipDialog;
    }
}
