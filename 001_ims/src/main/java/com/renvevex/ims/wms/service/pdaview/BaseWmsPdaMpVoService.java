/*
 * Drives a multi-step scan workflow for picking stock against a bill, one request per step, and
 * renders each step as a PdaHtmlVo of forms, tables, info panels, buttons and dialogs. The public
 * entry points saveByMtrl (material-driven) and saveByLpn (LPN-driven) read the current and next
 * step names from params, run the matching check on the service returned by getBaseWmsMpService,
 * then call a getPdaHtmlVoBy... builder, which serializes the screen into result through
 * PdaUtils.convertToStepVueJsonObj. The params row is shared mutable state: steps set, read and
 * remove keys such as is_run_lock_lpn, mn_out_way and blind_sel_row, and later branches depend on
 * them. Many hooks, including getBaseWmsMpService, getMpInfoUrl and setButtonComponentAfter, throw
 * BusinessException here, so a working flow needs a subclass that overrides them. A
 * ClientConfirmException from any check is returned as a confirm response instead of a step
 * screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsMoMpByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsPdaMpVoService extends BaseService {

    /**
     * Name of the bill table built in getPdaHtmlVoByStepShowMoGrpMoDtTable; the subclass hook
     * getPdaHtmlVoByStepShowMoGrpMoDtTableBefore fills in its content.
     */
    protected static final String MO_GRP_MO_DT_TABLE = "mo_grp_mo_dt_table";
    /**
     * Used both as the name of the material table in the select_mtrl_table step and as the params
     * key that getSelectTableRow reads a DataTable from, so the two must stay the same string.
     */
    protected static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";
    /**
     * Name of the recommended-material table shown by the show_recommend_table step.
     */
    protected static final String RECOMMEND_DT_TABLE = "recommend_dt_table";
    /**
     * Name of the LPN stock table shown by the select_lpn_stock_table step.
     */
    protected static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

    /**
     * Supplies the strategy flags that decide which out ways (tower, light shelf, induct shelf,
     * CTU, smart center store) are offered and the bsp007 print-type value read in
     * getPdaHtmlVoByStepSelectLpnOutWay.
     */
    @Autowired
    protected WmsStrategyService wmsStrategyService;

    /**
     * Used only by getSwhDmdTypeName to turn an swh_dmd_type code into its display name for the
     * out-way options.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Custom hook object; it is always called through checkHelper.checkCustomInterfaceCall, after
     * each dispatched step and when the material table is built.
     */
    @Autowired
    protected WmsServiceIntercept wmsServiceIntercept;

    /**
     * Gives the step that begin-scan navigation points back to. With the default getCompareMgType
     * of [1], isMgTypeForLpn is true and this returns "scan_lpn"; a subclass whose list lacks 1
     * gets "scan_code".
     */
    protected String getPdaScanStepFirstForDefault() {
        return isMgTypeForLpn() ? "scan_lpn" : "scan_code";
    }

    /**
     * Builds the select_lpn_mp_out_way chooser, or skips it. If params has no ext_lpn and the
     * strategy value is 1, the choice is forced to new_lpn and the scan_new_lpn screen is rendered
     * at once. Otherwise the combo lists new_pack_lpn (only when ext_lpn is set), new_lpn (always)
     * and auto_print (only when the value is 2).
     */
    protected void getPdaHtmlVoByStepSelectLpnOutWay(final DataRow params, final DataRow result) {
        // The strategy value is compared only with 1 and 2 below; any other value gives a chooser
        // with just new_pack_lpn (if ext_lpn is present) and new_lpn.
        final int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // Example: ext_lpn empty and bsp007 = 1 gives no chooser; lpn_mp_out_way becomes
        // "new_lpn", so the "lpn_mp_out_way is empty" test in getPdaHtmlVoByStepScanLpnNext no
        // longer routes back here while params keeps that value.
        if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
            params.setString("lpn_mp_out_way", "new_lpn");
            this.getPdaHtmlVoByStepScanNewLpn(params, result);
            return;
        }

        final CheckBoxComponent mnOutWayComponent = new ComboxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.get("wms.msg.1346")))
                .setName("lpn_mp_out_way");
        // The new_pack_lpn label is formatted with the scanned ext_lpn value, so the user sees
        // which outer LPN the stock would go into.
        if (params.existsAndNotEmpty("ext_lpn")) {
            mnOutWayComponent.addParams("new_pack_lpn",
                    messageHelper.getAsFormat("wms.msg.1347", params.getString("ext_lpn")));
        }

        mnOutWayComponent.addParams("new_lpn", messageHelper.get("wms.msg.1348"));

        // auto_print is offered only for strategy value 2, next to the two manual options.
        if (2 == bsp007) {
            mnOutWayComponent.addParams("auto_print", messageHelper.get("wms.msg.1349"));
        }

        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(mnOutWayComponent.setRequire("y"));

        // Shows the quantity chosen so far: select_out_qty when that key exists at all (even
        // empty), otherwise split_out_qty from the split-quantity step.
        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(this.getOutQtyColumnMsg(), params.exists("select_out_qty") ? params.getNumeric("select_out_qty") : params.getNumeric("split_out_qty"), "select_out_qty");

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_lpn_mp_out_way";
        // The arguments of addStep are last, current, next and return steps, in that order. Here
        // the previous step is whatever the request came from, next is scan_new_lpn and return
        // goes back to the material table.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_new_lpn", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // setButtonComponent reads the current step from the vo, so it must run after addStep. It
        // also calls the subclass hook setButtonComponentAfter.
        this.setButtonComponent(vo, params);
        // Writes the finished screen into result; the caller returns that same result row.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Material-driven dispatcher. It takes current_step and next_step through PdaUtils and runs
     * one branch. Most branches validate with a checkStep... call on the service and then render
     * the next screen. Checks that throw ClientConfirmException are turned into a confirm
     * response. On a normal return the custom result hook runs and bs_mo_mtrlloc_row is removed
     * from params.
     */
    public DataRow saveByMtrl(final DataRow params, final DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(params);

        final String nextStep = PdaUtils.getNextStep(params);

        // is_save is cleared on every request, so its value on this request can only come from
        // code that runs inside it, such as the service checks. getPdaHtmlVoByStepScanLpnNext
        // routes to the save hook when it is "y".
        params.remove("is_save");

        // Adds the material-permission key to params before any service call can read it; see
        // setCheckUserMtrlPowerParamsKey.
        this.setCheckUserMtrlPowerParamsKey(params);
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "table_clear":
                    this.getPdaHtmlVoByStepTableClear(params, result);
                    break;
                case "select_bill":
                    // From the bill step, a next step of show_mo_grp_mo_dt_table only opens the
                    // bill list and skips validation. Any other next step validates the chosen
                    // bill and opens the material table.
                    if ("show_mo_grp_mo_dt_table".equals(nextStep)) {
                        this.getPdaHtmlVoByStepShowMoGrpMoDtTable(params, result);
                    } else {
                        this.getBaseWmsMpService().checkStepSelectMoCode(params);
                        this.getPdaHtmlVoByStepSelectMtrlTable(params, result);
                    }
                    break;
                case "select_mtrl_table":
                    // The recommend button (skip step show_recommend_table) opens the
                    // recommendation table without validation. A normal next step validates the
                    // selected material row and goes to the code scan.
                    if ("show_recommend_table".equals(nextStep)) {
                        this.getPdaHtmlVoByStepShowRecommendTable(params, result);
                    } else {
                        this.getBaseWmsMpService().checkStepSelectMtrlTable(params);
                        this.getPdaHtmlVoByStepScanCode(params, result);
                    }
                    break;
                case "scan_pickdesk_code":
                    // is_run_lock_lpn is removed first, so only this request's
                    // checkStepScanPickdeskCode can set it. When it comes back set, recommended
                    // LPNs are locked and the check runs again so that it sees the locks before
                    // the scan_lpn screen is built.
                    params.remove("is_run_lock_lpn");
                    this.getBaseWmsMpService().checkStepScanPickdeskCode(params);
                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        // Tells lockLpnByRecommend which management type to lock for: "y" in LPN
                        // mode, "n" in material mode.
                        if (this.isMgTypeForLpn()) {
                            params.setString("is_lock_mg_type_lpn", "y");
                        } else {
                            params.setString("is_lock_mg_type_lpn", "n");
                        }
                        this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                        this.getBaseWmsMpService().checkStepScanPickdeskCode(params);
                    }
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                case "scan_code":
                    // The scan_code step has three exits chosen by next_step. Any other next_step
                    // matches no branch, so no screen is written and result is returned as it came
                    // in, apart from the custom hook.
                    if ("select_lpn_stock_table".equals(nextStep)) {
                        this.getBaseWmsMpService().checkStepScanCode(params);
                        this.getPdaHtmlVoByStepSelectLpnStockTable(params, result);
                    } else if ("select_mn_out_way".equals(nextStep)) {
                        this.getPdaHtmlVoByStepSelectMnOutWay(params, result);
                    } else if ("scan_ext_lpn".equals(nextStep)) {
                        this.getPdaHtmlVoByStepScanExtLpn(params, result);
                    }
                    break;
                case "select_lpn_stock_table":
                    // Blind scan path: the scan is checked, then compared with the selected row.
                    // When blind_sel_row comes back "y", next_step is rewritten to
                    // scan_select_out_qty and saveByMtrl is entered again. Current step is still
                    // select_lpn_stock_table, so the nested call takes the else branch below:
                    // stock-table check, then the quantity screen.
                    if ("scan_lpn_blind".equals(nextStep)) {
                        this.getBaseWmsMpService().checkStepScanAndBlind(params);

                        this.getBaseWmsMpService().checkBlindEqualsSelectRow(params);
                        if ("y".equals(this.getStringOrDefaultBlank(params, "blind_sel_row"))) {
                            params.setString("next_step", "scan_select_out_qty");
                            // The nested call runs the custom result hook and the
                            // bs_mo_mtrlloc_row removal itself, and this outer call runs them
                            // again after the switch.
                            this.saveByMtrl(params, result);
                        } else {
                            this.getPdaHtmlVoByStepScanAndBlindNext(params, result);
                        }
                    } else {
                        this.getBaseWmsMpService().checkStepSelectLpnStockTable(params);

                        this.getPdaHtmlVoByStepScanSelectOutQty(params, result);
                    }
                    break;
                case "scan_select_out_qty":
                    // Final step of the material flow: the pre-save check runs before the service
                    // save. The screen after saving comes from getPdaHtmlVoByEnd, which is empty
                    // here, so the subclass decides what is shown.
                    this.getBaseWmsMpService().checkBeforeSave(params);
                    this.getBaseWmsMpService().saveByMtrl(params);
                    this.getPdaHtmlVoByEnd(params, result);
                    break;
                case "select_mn_out_way":
                    // A next step of scan_code from the out-way chooser is the back path.
                    // mn_out_way is dropped so no out way stays selected, and the code scan screen
                    // is shown again.
                    if ("scan_code".equals(nextStep)) {
                        params.remove("mn_out_way");
                        this.getPdaHtmlVoByStepScanCode(params, result);
                    } else {
                        // Otherwise the chosen out way is validated and
                        // getPdaHtmlVoByStepSelectMnOutWayNext sends the flow to the matching scan
                        // or light screen.
                        this.getBaseWmsMpService().checkStepSelectMnOutWay(params);
                        this.getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
                    }
                    break;
                case "scan_ext_lpn":
                    // After the outer LPN is validated the flow returns to the code scan, with
                    // ext_lpn still in params for later steps.
                    this.getBaseWmsMpService().checkStepScanExtLpn(params);
                    this.getPdaHtmlVoByStepScanCode(params, result);
                    break;
                default:
                    // Steps with no case here, such as scan_lpn or select_light_colour, go to
                    // saveByMtrlDefault. That method is empty here, so a subclass must handle them
                    // or result stays unchanged.
                    this.saveByMtrlDefault(params, result);
                    break;
            }
        } catch (final ClientConfirmException e) {
            // The confirm response is returned straight away, so neither the custom result hook
            // nor the bs_mo_mtrlloc_row removal runs on this path.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        //自定义接口，调整返回结果
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.wmsServiceIntercept.wmsPdaResultSetDefine(params, result);
        });

        // Runs only on the normal return path and removes bs_mo_mtrlloc_row from params before
        // they are handed back.
        params.remove("bs_mo_mtrlloc_row");
        return result;
    }

    /**
     * pda自动打印：存在打印标识时，为弹框组件设置打印数据
     * @param params
     * @param result
     */
    protected void getPdaHtmlVoByEndForPrint(DataRow params, DataRow result) {
        // Reads back the screen that an earlier builder already stored in result, so this must be
        // called after a step has rendered. Screens without a dialog are left unchanged.
        final PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
        if (vo.getDialogComponent() == null) {
            return;
        }

        // Print data is attached only when at least one of print_lpn_id or print_old_lpn_id has a
        // value. Otherwise the dialog stays as it is.
        if (params.existsAndNotEmpty("print_lpn_id") || params.existsAndNotEmpty("print_old_lpn_id")) {
            DialogComponent dialogComponent = vo.getDialogComponent();

            Params printData = new Params();
            // Only the non-blank values among the three print keys are copied, so absent keys do
            // not appear in the print data.
            BsUtils.copyNotBlankValue(params, printData, new String[]{"print_lpn_id", "print_old_lpn_id", "print_lpn_qty"});
            printData.setLong("check_type", 1024L);
            // The label template codes come from the service for the current params and are added
            // on top of the copied print keys.
            printData.addAll(this.getBaseWmsMpService().getPdaPrintLabelTempCode(params));

            dialogComponent.setPrintData(printData);
            // Keeps an after-dialog function that is already set and only falls back to pda_print
            // when none is present.
            if (dialogComponent.getAfterDialogFn() == null) {
                dialogComponent.setAfterDialogFn("pda_print");
            }
        }
    }

    /**
     * Empty hook for steps saveByMtrl does not know. Overriding it is how a subclass adds its own
     * steps to the material flow.
     */
    protected void saveByMtrlDefault(final DataRow params, final DataRow result) {
    }

    /**
     * 扫描条码，下一步为选择包装批次库存
     *
     * @param params
     * @param result
     */
    protected void getPdaHtmlVoByStepScanCode(final DataRow params, final DataRow result) {
        final PdaHtmlVo vo = new PdaHtmlVo();

        // A single required text field named scan_code. Enter or the tool button submits it as the
        // next step. The label text comes from getStepScanCodeLabelText, which subclasses can
        // change.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", this.getStepScanCodeLabelText()))
                        .setName("scan_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        final InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // The info panel loads its content from getMpInfoUrl, which throws unless a subclass
        // overrides it.
        scanInfoComponent.setUrl(this.getMpInfoUrl());
        vo.addInfoComponent(scanInfoComponent);

        final String currentStep = "scan_code";
        // Next step is select_lpn_stock_table, which saveByMtrl handles under scan_code by running
        // checkStepScanCode; return goes to the material table.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_lpn_stock_table", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Default label for the code scan field; subclasses override it to change the prompt only.
     */
    protected String getStepScanCodeLabelText() {
        return messageHelper.get("wms.msg.0319");
    }

    /**
     * Nearly every step calls this service for checks, data and saving. It throws here, so every
     * subclass used with these flows must override it.
     */
    protected BaseWmsMoMpByLpnService getBaseWmsMpService() {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getBaseWmsMpService"));
    }

    /**
     * Needed only when a check sets is_run_lock_lpn, and then lockLpnByRecommend is called on the
     * returned object. It throws unless overridden.
     */
    protected WmsLockLpnRecThreadInterface getWmsLockLpnRecThreadInterface() {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getWmsLockLpnRecThreadInterface"));
    }

    /**
     * Builds the text thrown by every not-overridden hook; it names the method a subclass still
     * has to override.
     */
    protected String getOverrideFuncExceptionMsg(final String functionName) {
        return "请在子类中覆写该父类方法：" + functionName + "()";
    }

    /**
     * Reads the material table that the client sends back under WMS_MN_MTRL_DT_TABLE and returns
     * only its first row. The caller needs the table to be present and to have at least one row.
     */
    protected DataRow getSelectTableRow(final DataRow params) {
        final DataTable dataTable = params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        return dataTable.get(0);
    }

    /**
     * LPN-driven dispatcher, built the same way as saveByMtrl but with different steps. The
     * material table leads to scan_lpn, the pickdesk step can branch to scan_ext_lpn, and
     * stock-table, quantity and out-way steps all finish in getPdaHtmlVoByStepScanLpnNext, which
     * picks the next missing input. There are no scan_code or select_mn_out_way cases here; such
     * steps reach saveByLpnDefault.
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(params);
        final String nextStep = PdaUtils.getNextStep(params);

        // Cleared at entry for the same reason as in saveByMtrl: getPdaHtmlVoByStepScanLpnNext
        // branches to the save hook on is_save, so it must come from this request.
        params.remove("is_save");

        this.setCheckUserMtrlPowerParamsKey(params);
        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "table_clear":
                    this.getPdaHtmlVoByStepTableClear(params, result);
                    break;
                case "select_bill":
                    if ("show_mo_grp_mo_dt_table".equals(nextStep)) {
                        this.getPdaHtmlVoByStepShowMoGrpMoDtTable(params, result);
                    } else {
                        this.getBaseWmsMpService().checkStepSelectMoCode(params);
                        this.getPdaHtmlVoByStepSelectMtrlTable(params, result);
                    }
                    break;
                case "select_mtrl_table":
                    if ("show_recommend_table".equals(nextStep)) {
                        this.getPdaHtmlVoByStepShowRecommendTable(params, result);
                    } else {
                        this.getBaseWmsMpService().checkStepSelectMtrlTable(params);
                        // In the LPN flow a validated material row leads straight to LPN scanning,
                        // not to the code scan used by saveByMtrl.
                        this.getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;
                case "scan_pickdesk_code":
                    // The outer-LPN button can be pressed from the pickdesk screen. That path
                    // shows the ext_lpn scan without running the pickdesk check or any locking.
                    if ("scan_ext_lpn".equals(nextStep)) {
                        this.getPdaHtmlVoByStepScanExtLpn(params, result);
                    } else {
                        // Same lock-then-recheck order as in saveByMtrl: clear the flag, check,
                        // and if the check asks for locking, lock recommended LPNs and check again
                        // before showing scan_lpn.
                        params.remove("is_run_lock_lpn");
                        this.getBaseWmsMpService().checkStepScanPickdeskCode(params);
                        if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                            if (this.isMgTypeForLpn()) {
                                params.setString("is_lock_mg_type_lpn", "y");
                            } else {
                                params.setString("is_lock_mg_type_lpn", "n");
                            }
                            this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                            this.getBaseWmsMpService().checkStepScanPickdeskCode(params);
                        }
                        this.getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;
                case "select_lpn_stock_table":
                    // Blind path as in saveByMtrl, except that the nested saveByLpn call takes the
                    // else branch and ends in getPdaHtmlVoByStepScanLpnNext, not in a direct
                    // quantity screen.
                    if ("scan_lpn_blind".equals(nextStep)) {
                        this.getBaseWmsMpService().checkStepScanAndBlind(params);

                        this.getBaseWmsMpService().checkBlindEqualsSelectRow(params);
                        if ("y".equals(this.getStringOrDefaultBlank(params, "blind_sel_row"))) {
                            params.setString("next_step", "scan_select_out_qty");
                            // The nested saveByLpn call also runs the custom result hook and the
                            // bs_mo_mtrlloc_row removal, and the outer call runs them once more.
                            this.saveByLpn(params, result);
                        } else {
                            this.getPdaHtmlVoByStepScanAndBlindNext(params, result);
                        }
                    } else {
                        this.getBaseWmsMpService().checkStepSelectLpnStockTable(params);

                        // Which screen follows depends on the keys still missing from params; see
                        // getPdaHtmlVoByStepScanLpnNext.
                        this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    }
                    break;
                case "scan_select_out_qty":
                    // An entered quantity is checked with the same stock-table check, and then
                    // getPdaHtmlVoByStepScanLpnNext moves on, for example to the out-way chooser
                    // once select_out_qty is set.
                    this.getBaseWmsMpService().checkStepSelectLpnStockTable(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "select_lpn_mp_out_way":
                    // The chosen LPN out way is validated, and getPdaHtmlVoByStepScanLpnNext then
                    // decides whether a split quantity or a new LPN code is still needed.
                    this.getBaseWmsMpService().checkStepSelectLpnMpOutWay(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                default:
                    // Covers select_light_colour, which getPdaHtmlVoByStepSelectLightColour feeds
                    // back into saveByLpn, as well as scan_lpn and other subclass steps. It does
                    // nothing here.
                    this.saveByLpnDefault(params, result);
                    break;
            }
        } catch (final ClientConfirmException e) {
            // Returns the confirm response early, skipping the result hook and the cleanup below,
            // as in saveByMtrl.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        //自定义接口，调整返回结果
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.wmsServiceIntercept.wmsPdaResultSetDefine(params, result);
        });

        params.remove("bs_mo_mtrlloc_row");
        return result;
    }

    protected void getPdaHtmlVoByStepScanAndBlindNext(final DataRow params, final DataRow result) {
        // Screen for a blind scan that did not match the selected row. It has no form; it keeps
        // the step model from the request and may only add a skip component.
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = PdaUtils.getCurrentStep(params);
        // All four step names are copied unchanged from params, so the client stays on the same
        // step sequence.
        vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params), PdaUtils.getReturnStep(params));
        // The skip component is added only when blind_list is present and non-empty. An empty list
        // gives a screen with only the step model.
        if (params.existsAndNotNull("blind_list")) {
            // The list is cast without checking element types, so blind_list must hold DataRow
            // values.
            final List<DataRow> blindList = params.getObject("blind_list", List.class);
            if (!blindList.isEmpty()) {
                // Rows of select_mtrl_table are matched on the six listed key columns. The blind
                // error message is passed on when the key exists, otherwise null.
                vo.setSkipComponent(
                        new SkipComponentHandler().build()
                                .addPrimaryKeys(new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"})
                                .setTableStepName("select_mtrl_table")
                                .setSelectRows(blindList)
                                .setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null)
                );
            }
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Empty hook for the table_clear step in both dispatchers; a subclass decides what clearing
     * shows.
     */
    protected void getPdaHtmlVoByStepTableClear(final DataRow params, final DataRow result) {
    }

    /**
     * Empty hook for unknown LPN-flow steps; this includes select_light_colour and scan_lpn, which
     * the shown dispatcher does not list.
     */
    protected void saveByLpnDefault(final DataRow params, final DataRow result) {

    }

    protected void getPdaHtmlVoByStepScanLpn(final DataRow params, final DataRow result) {
        final PdaHtmlVo vo = new PdaHtmlVo();

        // A required blind text field named lpn_qrcode that accepts an LPN or pack-LPN QR code and
        // submits on Enter.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                        .setBlind("y")
                );

        final InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // As in the code scan screen, the info panel URL comes from the getMpInfoUrl override.
        scanInfoComponent.setUrl(this.getMpInfoUrl());
        vo.addInfoComponent(scanInfoComponent);

        final String currentStep = "scan_lpn";
        // Next step is scan_lpn again, so each submit comes back with current step scan_lpn.
        // Neither dispatcher has that case, so the subclass default hook handles the scan.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.setFormComponent(formComponent);

        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The URL for the scanInfo panels on the scan_code and scan_lpn screens; it throws unless
     * overridden.
     */
    protected String getMpInfoUrl() {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getMpInfoUrl"));
    }

    /**
     * 显示推荐物料清单
     */
    protected void getPdaHtmlVoByStepShowRecommendTable(final DataRow params, final DataRow result) {
        // The table loads its rows from getRecommendDtTableUrl, an override, and shows
        // getRecommendDtNullDataMessage when it has no rows. Columns depend on the management
        // type.
        final TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName(RECOMMEND_DT_TABLE)
                .setLabel(messageHelper.get("common.ui.pda.recommendmtrl"))
                .addColModelsList(this.getRecommendDtTableColumns())
                .setNullTableNotToNext("y")
                .setNullDataMessage(this.getRecommendDtNullDataMessage())
                .setUrl(this.getRecommendDtTableUrl());

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "show_recommend_table";
        // Next step is this step itself and return goes to the material table. setButtonComponent
        // shows only returnButton and refreshButton for show_recommend_table.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.addTableComponent(roMtrlDtTable);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Empty-table message for the recommendation table; subclasses can replace it.
     */
    protected String getRecommendDtNullDataMessage() {
        return messageHelper.get("wms.msg.0050");
    }

    /**
     * In LPN mode the list has 12 columns with lpn second; in material mode it has the same 11
     * columns without lpn.
     */
    protected String[] getRecommendDtTableColumns() {
        if (this.isMgTypeForLpn()) {
            return new String[]{"mtrl_code", "lpn", "lpn_qty", "storeloc_code", "storerack_code", "storesub_code", "store_code", "lotno", "sku_code", "sku_name", "mtrl_name", "mtrl_desc"};
        }
        return new String[]{"mtrl_code", "lpn_qty", "storeloc_code", "storerack_code", "storesub_code", "store_code", "lotno", "sku_code", "sku_name", "mtrl_name", "mtrl_desc"};
    }

    protected void getPdaHtmlVoByStepShowMoGrpMoDtTable(final DataRow params, final DataRow result) {
        // The form is not a scan form, and the subclass hook is given both the table and the form
        // to configure before they go into the vo.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("n");
        final TableComponent moGrpMoDtTable = new TableComponentHandler().build()
                .setName(MO_GRP_MO_DT_TABLE);
        // Throws unless overridden, so the bill list exists only in subclasses that supply this
        // hook.
        this.getPdaHtmlVoByStepShowMoGrpMoDtTableBefore(params, moGrpMoDtTable, formComponent);
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "show_mo_grp_mo_dt_table";
        // Return step is the step the request came from (select_bill when reached through the
        // dispatchers), so going back restores it.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, PdaUtils.getCurrentStep(params));
        vo.setFormComponent(formComponent);
        vo.addTableComponent(moGrpMoDtTable);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Fills in the bill table and form; it throws unless overridden.
     */
    protected void getPdaHtmlVoByStepShowMoGrpMoDtTableBefore(final DataRow params, final TableComponent tableComponent, final FormComponent formComponent) {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getPdaHtmlVoByStepShowMoGrpMoDtTableBefore"));
    }

    /**
     * Throws unless a subclass overrides it with the bill table URL.
     */
    protected String getMoGrpMoDtTableUrl() {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getMoGrpMoDtTableUrl"));
    }

    protected void getPdaHtmlVoByStepSelectMtrlTable(final DataRow params, final DataRow result) {
        // The form is not a scan form. The subclass hook fills in the material table, and then the
        // custom interface may change it further.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("n");
        final TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName(WMS_MN_MTRL_DT_TABLE)
                .setLabel(messageHelper.get("wms.msg.0469"));

        this.getPdaHtmlVoByStepSelectMtrlTableBefore(params, roMtrlDtTable, formComponent);
        // Must run after the subclass hook so that the custom interface sees and can change the
        // table the subclass built.
        this.wmsGetMtrlMpTableComponentApi(params, roMtrlDtTable);

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_mtrl_table";
        // Next step select_mn_out_way and return select_bill. Rows are checked by
        // checkStepSelectMtrlTable when the dispatcher receives this step.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_mn_out_way", "select_bill");
        vo.setFormComponent(formComponent);
        vo.addTableComponent(roMtrlDtTable);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void wmsGetMtrlMpTableComponentApi(final DataRow params, final TableComponent tableComponent) {
        // When the service reports no material table source the custom hook is skipped. Otherwise
        // the source is looked up again and passed to the hook together with the table.
        if (this.getBaseWmsMpService().getMtrlMpTableSrc() == null) {
            return;
        }
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.wmsServiceIntercept.wmsGetMtrlMpTableComponentApi(params, tableComponent, this.getBaseWmsMpService().getMtrlMpTableSrc());
        });
    }

    /**
     * Fills in the material table and form; it throws unless overridden.
     */
    protected void getPdaHtmlVoByStepSelectMtrlTableBefore(final DataRow params, final TableComponent tableComponent, final FormComponent formComponent) {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getPdaHtmlVoByStepSelectMtrlTableBefore"));
    }

    /**
     * Throws unless a subclass overrides it with the material table URL.
     */
    protected String getMpMnMtrlDtTableUrl() {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getMpMnMtrlDtTableUrl"));
    }

    /**
     * Data URL of the recommendation table; it throws unless overridden.
     */
    protected String getRecommendDtTableUrl() {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getRecommendDtTableUrl"));
    }

    /**
     * Data URL of the LPN stock table in getPdaHtmlVoByStepSelectLpnStockTable; it throws unless
     * overridden.
     */
    protected String getMpLpnStockDtTableUrl() {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getMpLpnStockDtTableUrl"));
    }

    /**
     * 获取"单据物料组件库"的数据
     */
    public DataRow getMpMnMtrlDt(final DataRow params) {
        // The permission key is added before the service query, so it can read the key together
        // with the other request params.
        this.setCheckUserMtrlPowerParamsKey(params);
        return this.getBaseWmsMpService().getMpMnMtrlDt(params);
    }

    /**
     * 获取"单据组件库"的数据
     */
    public DataRow getMoGrpMoDt(final DataRow params) {
        // Unlike the other table loaders, this one does not add the material-permission key before
        // calling the service.
        return this.getBaseWmsMpService().getMoGrpMoDt(params);
    }

    /**
     * 获取"包装批次库存组件库"的数据
     */
    public DataRow getMpLpnStockDt(final DataRow params) {
        // Sets the permission key first, as getMpMnMtrlDt does, then returns the service's stock
        // rows unchanged.
        this.setCheckUserMtrlPowerParamsKey(params);
        return this.getBaseWmsMpService().getMpLpnStockDt(params);
    }

    /**
     * 获取"推荐物料组件库"的数据
     */
    public DataRow getRecommendDt(final DataRow params) {
        // Same pattern: permission key first, then the service's recommendation rows.
        this.setCheckUserMtrlPowerParamsKey(params);
        return this.getBaseWmsMpService().getRecommendDt(params);
    }

    /**
     * 创建起始页面
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        // The form is built in this fixed order: subclass fields from the throwing Before hook,
        // the optional seq_lpn_split_model combo, then the find-code hook, which is empty here.
        final FormComponent formComponent = new FormComponentHandler().build();
        this.getPdaHtmlVoByStartStepBefore(formComponent);

        this.addSeqLpnSplitModelComponent(formComponent);

        this.addFindMnCodeComponent(formComponent);

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_bill";
        final String nextStep = "select_mtrl_table";
        // Last, current and return step are all select_bill and next is select_mtrl_table, so the
        // first screen has no earlier step to go back to.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStartStepBefore(final FormComponent formComponent) {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getPdaHtmlVoByStartStepBefore"));
    }

    protected void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
        // The switch uses the step from the vo's step model, not from params, so addStep must be
        // called on the vo before this method.
        final String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // Only the select_bill case adds button definitions, most of them hidden. The other
            // cases only name buttons to show, using names such as nextButton that exist only in
            // this case.
            case "select_bill":
                // nextButton is the only button set to hide "n" in this group. The recommend
                // button jumps to show_recommend_table through submitNextStep.
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("cacheConfirmButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("blindButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.recommendmtrl"))
                                .setName("recommendButton")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("show_recommend_table")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.skip"))
                                .setName("skipButton")
                                .setHide("y"));

                // These jump buttons start hidden; each submits with its skip-to step so the
                // dispatchers can route on it: select_mn_out_way, scan_ext_lpn, scan_lpn and
                // scan_code.
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("column.mn_out_way"))
                        .setName("select_mn_out_way")
                        .setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep")
                        .setSkipToStep("select_mn_out_way")
                        .setHide("y"));

                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.newextlpn"))
                        .setName("scan_ext_lpn")
                        .setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep")
                        .setSkipToStep("scan_ext_lpn")
                        .setHide("y"));

                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.newlpn"))
                        .setName("scan_lpn")
                        .setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep")
                        .setSkipToStep("scan_lpn")
                        .setHide("y"));

                //跳转到扫描条码步骤
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.0315"))
                        .setName("scan_code")
                        .setTrigger("click")
                        .setAfterToolBtnFn("submitNextStep")
                        .setSkipToStep("scan_code")
                        .setHide("y"));
                break;
            case "select_mtrl_table":
                // On the material table step four names are shown; refreshButton and
                // recommendButton allow reloading and opening the recommendation table.
                vo.addShowButtonComponent("select_bill", "nextButton", "refreshButton", "recommendButton");
                break;
            case "show_recommend_table":
                vo.addShowButtonComponent("returnButton", "refreshButton");
                break;
            case "select_lpn_stock_table":
                // The stock table step only offers going back one step.
                vo.addShowButtonComponent("lastButton");
                break;
            case "select_mn_out_way":
                vo.addShowButtonComponent("returnButton", "nextButton");
                break;
            case "scan_pickdesk_code":
            // The pickdesk scan and the quantity entry share the same return and back buttons.
            case "scan_select_out_qty":
                vo.addShowButtonComponent("returnButton", "lastButton");
                break;
            case "scan_ext_lpn":
                vo.addShowButtonComponent("returnButton");
                break;
            // Steps not listed here, such as scan_code or scan_lpn, add no buttons in this method.
            default:
                break;
        }
        // Runs after every case, the default included, and throws unless a subclass overrides it.
        this.setButtonComponentAfter(vo, params);
    }

    /**
     * Final button changes for each step; it throws unless overridden.
     */
    protected void setButtonComponentAfter(final PdaHtmlVo vo, final DataRow params) {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("setButtonComponentAfter"));
    }

    /**
     * Passes the request straight to the service and returns its table unchanged.
     */
    public DataTable selectSubCode(final DataRow params) {
        return this.getBaseWmsMpService().selectSubCode(params);
    }

    protected void addTowerAndLightLockInfo(final InfoComponent infoComponent, final DataRow params) {
        // Writes is_mg_type_lpn or is_mg_type_mtrl as "y" into the caller's params before the
        // service query. It never clears the other flag.
        if (this.isMgTypeForLpn()) {
            params.setString("is_mg_type_lpn", "y");
        } else {
            params.setString("is_mg_type_mtrl", "y");
        }

        // The lock info row is read without a null check below, so the service is expected to
        // always return a row.
        final DataRow lockInfoRow = this.getBaseWmsMpService().getTowerAndLightLockInfo(params);
        //表头灯
        if (this.isMgTypeForLpn() && this.wmsStrategyService.isUsedTowerByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_tower_dev_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0493"), lockInfoRow.getString("lock_tower_dev_code"), "lock_tower_dev_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0493"), null, "lock_tower_dev_code").setHide("y"));
            }

            if (params.existsAndNotEmpty("tower_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.tower_code"), params.getString("tower_code"), "tower_code").setHide("n"));

                // The process text fills the wms.msg.0981 pattern with four counts in this order:
                // count, success, fail, to_do. For example 10, 7, 1, 2 fill its four slots.
                final DataRow processRow = this.getTowerProcess(params);
                final String towerProcessMsg = messageHelper.getAsFormat("wms.msg.0981", processRow.getInt("count"), processRow.getInt("success"), processRow.getInt("fail"), processRow.getInt("to_do"));
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0496"), towerProcessMsg, "tower_process").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.tower_code"), null, "tower_code").setHide("y"));
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0496"), null, "tower_process").setHide("y"));
            }
        }

        if (this.isMgTypeForLpn() && this.wmsStrategyService.isUsedLightShelfByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_light_shelf_dev_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0494"), lockInfoRow.getString("lock_light_shelf_dev_code"), "lock_light_shelf_dev_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0494"), null, "lock_light_shelf_dev_code").setHide("y"));
            }

            // The light shelf code is shown only when the lock row has a colour name and params
            // has a scanned light_shelf_code. Otherwise a hidden entry is added.
            if (lockInfoRow.existsAndNotEmpty("swh_colour_name") && params.existsAndNotEmpty("light_shelf_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.light_shelf_code"), params.getString("light_shelf_code"), "light_shelf_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.light_shelf_code"), null, "light_shelf_code").setHide("y"));
            }

            String colourName = "";
            // The colour text is the colour name alone, or the colour name plus " - " plus the
            // is_flash column label when is_flash is "y". A hidden entry keeps an empty string.
            if (lockInfoRow.existsAndNotEmpty("swh_colour_name")) {
                colourName = lockInfoRow.getString("swh_colour_name");
                if ("y".equals(lockInfoRow.getString("is_flash"))) {
                    colourName = colourName + " - " + messageHelper.getColumn("is_flash");
                }
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0495"), colourName, "swh_colour_name").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0495"), colourName, "swh_colour_name").setHide("y"));
            }
        }

        // Induct shelf entries follow the light shelf pattern but read induct_swh_colour_name and
        // induct_is_flash from the lock row.
        if (this.isMgTypeForLpn() && this.wmsStrategyService.isUsedInductShelfByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_induct_shelf_dev_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1436"), lockInfoRow.getString("lock_induct_shelf_dev_code"), "lock_induct_shelf_dev_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1436"), null, "lock_induct_shelf_dev_code").setHide("y"));
            }

            if (params.existsAndNotEmpty("induct_shelf_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.wms_induct_shelf_code"), params.getString("induct_shelf_code"), "induct_shelf_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.wms_induct_shelf_code"), null, "induct_shelf_code").setHide("y"));
            }

            String colourName = "";
            if (lockInfoRow.existsAndNotEmpty("induct_swh_colour_name")) {
                colourName = lockInfoRow.getString("induct_swh_colour_name");
                if ("y".equals(lockInfoRow.getString("induct_is_flash"))) {
                    colourName = colourName + " - " + messageHelper.getColumn("is_flash");
                }
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0495"), colourName, "induct_swh_colour_name").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0495"), colourName, "induct_swh_colour_name").setHide("y"));
            }

            // Progress is shown when an induct shelf code was scanned. Without one it is also
            // shown when mn_out_way is light_on_all, which covers the light-all path.
            boolean isShowInductShelfProcess = params.existsAndNotEmpty("induct_shelf_code");
            if (!isShowInductShelfProcess && params.existsAndNotEmpty("mn_out_way")) {
                isShowInductShelfProcess = "light_on_all".equals(params.getString("mn_out_way"));
            }

            if (isShowInductShelfProcess) {
                final DataRow processRow = this.getInductShelfProcess(params);
                final String towerProcessMsg = messageHelper.getAsFormat("wms.msg.0981", processRow.getInt("count"), processRow.getInt("success"), processRow.getInt("fail"), processRow.getInt("to_do"));
                // The entry is hidden when count is 0. For example a process row with count 0
                // still adds the entry, but with setHide("y").
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1437"), towerProcessMsg, "induct_shelf_process").setHide(processRow.getInt("count") > 0 ? "n" : "y"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1437"), null, "induct_shelf_process").setHide("y"));
            }
        }

        //智能中心仓
        if (this.wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_smart_center_store_dev_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1552"), lockInfoRow.getString("lock_smart_center_store_dev_code"), "lock_smart_center_store_dev_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1552"), null, "lock_smart_center_store_dev_code").setHide("y"));
            }

            if (params.existsAndNotEmpty("smart_center_store_code")) {
                final DataRow processRow = this.getSmartCenterStoreProcess(params);
                // If the service returns no process row, neither the store code nor the progress
                // entry is added, and the hidden placeholders below are skipped too.
                if (processRow != null) {
                    infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.wms_smart_center_store_code"), params.getString("smart_center_store_code"), "smart_center_store_code").setHide("n"));

                    final String processMsg = messageHelper.getAsFormat("wms.msg.0981", processRow.getInt("count"), processRow.getInt("success"), processRow.getInt("fail"), processRow.getInt("to_do"));
                    infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1553"), processMsg, "smart_center_store_process").setHide("n"));
                }
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.wms_smart_center_store_code"), null, "smart_center_store_code").setHide("y"));
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0496"), null, "smart_center_store_process").setHide("y"));
            }
        }

        //CTU
        if (this.wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_ctu_bind_ext_lpn")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0818"), lockInfoRow.getString("lock_ctu_bind_ext_lpn"), "lock_ctu_bind_ext_lpn").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0818"), null, "lock_ctu_bind_ext_lpn").setHide("y"));
            }

            if (params.existsAndNotEmpty("pickdesk_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.pickdesk_code"), params.getString("pickdesk_code"), "pickdesk_code").setHide("n"));
            }
        }
    }

    /**
     * Public pass-through so the tower progress can also be loaded outside the step flow; it
     * returns the service row unchanged.
     */
    public DataRow getTowerProcess(final DataRow params) {
        return this.getBaseWmsMpService().getTowerProcess(params);
    }

    /**
     * Public pass-through for smart center store progress. It may return null, and
     * addTowerAndLightLockInfo checks for that.
     */
    public DataRow getSmartCenterStoreProcess(final DataRow params) {
        return this.getBaseWmsMpService().getSmartCenterStoreProcess(params);
    }

    /**
     * Public pass-through for induct shelf progress. getInt is called on the row without a null
     * check, so a row is expected.
     */
    public DataRow getInductShelfProcess(final DataRow params) {
        return this.getBaseWmsMpService().getInductShelfProcess(params);
    }

    /**
     * Adds one entry: the translated column name as label, the row's string value, and the column
     * code as entry name.
     */
    protected void addInfo(final InfoComponent scanInfoComponent, final DataRow rec, final String columnCode) {
        scanInfoComponent.addInfo(messageHelper.getColumn(columnCode), rec.getString(columnCode), columnCode);
    }

    /**
     * Adds one combined line, indented by four spaces. With both sku_code and lotno the label and
     * value join three parts (sku, lotno, mn_qty); a sup_code, when present, is joined in front of
     * the sku part.
     */
    protected void addSkuCodeAndLotnoMnQtyInfo(final DataRow mainInfo, final InfoComponent mpInfoComponent) {
        if (mainInfo.existsAndNotEmpty("sku_code") && mainInfo.existsAndNotEmpty("lotno")) {
            String firstName = messageHelper.getColumn("sku_code");
            String firstValue = this.getStringOrDefaultBlank(mainInfo, "sku_code");
            if (mainInfo.existsAndNotEmpty("sup_code")) {
                firstName = messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.getColumn("sup_code"), messageHelper.getColumn("sku_code"));
                firstValue = messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(mainInfo, "sup_code"), this.getStringOrDefaultBlank(mainInfo, "sku_code"));
            }
            mpInfoComponent.addInfo("    " + messageHelper.getAsFormat("common.ui.pda.oneandtwoandother", firstName, messageHelper.getColumn("lotno"), messageHelper.get("column.bs_mn_mtrl_mn_qty")),
                    messageHelper.getAsFormat("common.ui.pda.oneandtwoandother", firstValue, this.getStringOrDefaultBlank(mainInfo, "lotno"), this.getStringOrDefaultBlank(mainInfo, "mn_qty")));
        } else {
            // This branch runs only when sku_code and lotno are not both set, so at most one of
            // them can be chosen here. If neither is set, no line is added.
            String columnCode = "";
            if (mainInfo.existsAndNotEmpty("sku_code")) {
                columnCode = "sku_code";
            }

            if (mainInfo.existsAndNotEmpty("lotno")) {
                columnCode = "lotno";
            }

            if (StringUtils.isNotEmpty(columnCode)) {
                String firstName = messageHelper.getColumn(columnCode);
                String firstValue = this.getStringOrDefaultBlank(mainInfo, columnCode);
                if (mainInfo.existsAndNotEmpty("sup_code")) {
                    firstName = messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.getColumn("sup_code"), messageHelper.getColumn(columnCode));
                    firstValue = messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(mainInfo, "sup_code"), this.getStringOrDefaultBlank(mainInfo, columnCode));
                }

                // Two-part line: the chosen column (with sup_code in front if present) plus
                // mn_qty. Missing values show as empty strings.
                mpInfoComponent.addInfo("    " + messageHelper.getAsFormat("common.ui.pda.oneandother", firstName, messageHelper.get("column.bs_mn_mtrl_mn_qty")),
                        messageHelper.getAsFormat("common.ui.pda.oneandother", firstValue, this.getStringOrDefaultBlank(mainInfo, "mn_qty")));
            }
        }
    }

    /**
     * Same combination rules as addSkuCodeAndLotnoMnQtyInfo, but the label has no four-space
     * indent.
     */
    protected void addSkuCodeAndLotnoMnQtyInfoNotBlank(final DataRow mainInfo, final InfoComponent mpInfoComponent) {
        if (mainInfo.existsAndNotEmpty("sku_code") && mainInfo.existsAndNotEmpty("lotno")) {
            String firstName = messageHelper.getColumn("sku_code");
            String firstValue = this.getStringOrDefaultBlank(mainInfo, "sku_code");
            if (mainInfo.existsAndNotEmpty("sup_code")) {
                firstName = messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.getColumn("sup_code"), messageHelper.getColumn("sku_code"));
                firstValue = messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(mainInfo, "sup_code"), this.getStringOrDefaultBlank(mainInfo, "sku_code"));
            }
            mpInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandtwoandother", firstName, messageHelper.getColumn("lotno"), messageHelper.get("column.bs_mn_mtrl_mn_qty")),
                    messageHelper.getAsFormat("common.ui.pda.oneandtwoandother", firstValue, this.getStringOrDefaultBlank(mainInfo, "lotno"), this.getStringOrDefaultBlank(mainInfo, "mn_qty")));

        } else {
            // As above, when only one of sku_code and lotno is set it becomes the single column.
            // When both are empty, nothing is added.
            String columnCode = "";
            if (mainInfo.existsAndNotEmpty("sku_code")) {
                columnCode = "sku_code";
            }

            if (mainInfo.existsAndNotEmpty("lotno")) {
                columnCode = "lotno";
            }

            if (StringUtils.isNotEmpty(columnCode)) {
                String firstName = messageHelper.getColumn(columnCode);
                String firstValue = this.getStringOrDefaultBlank(mainInfo, columnCode);
                if (mainInfo.existsAndNotEmpty("sup_code")) {
                    firstName = messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.getColumn("sup_code"), messageHelper.getColumn(columnCode));
                    firstValue = messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(mainInfo, "sup_code"), this.getStringOrDefaultBlank(mainInfo, columnCode));
                }

                mpInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", firstName, messageHelper.get("column.bs_mn_mtrl_mn_qty")),
                        messageHelper.getAsFormat("common.ui.pda.oneandother", firstValue, this.getStringOrDefaultBlank(mainInfo, "mn_qty")));
            }
        }
    }

    protected void showOrHideExtLpnInfo(final InfoComponent scanInfoComponent, final DataRow params) {
        // The test is key presence, not a non-empty value, so an ext_lpn key that holds an empty
        // value still gives a visible entry.
        if (params.exists("ext_lpn")) {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.new_pack_lpn"), params.getString("ext_lpn"), "ext_lpn"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.new_pack_lpn"), null, "ext_lpn").setHide("y"));
        }
    }

    protected void getPdaHtmlVoByStepSelectMnOutWayNext(final DataRow params, final DataRow result) {
        //移除相关参数
        params.remove(new String[]{"is_run_lock_lpn", "swh_colour_code", "swh_dmd_code", "tower_code", "light_shelf_code", "induct_shelf_code", "smart_center_store_code"});

        // Routes on the validated mn_out_way. Values with no case end in a BusinessException that
        // quotes the value.
        switch (params.getString("mn_out_way")) {
            case "tower":
                this.getPdaHtmlVoByStepScanTowerCode(params, result);
                break;
            case "smart_center_store":
                this.getPdaHtmlVoByStepScanSmartCenterStoreCode(params, result);
                break;
            case "light_shelf":
                this.getPdaHtmlVoByStepScanLightShelfCode(params, result);
                break;
            case "induct_shelf":
                this.getPdaHtmlVoByStepScanInductShelfCode(params, result);
                break;
            case "ctu":
                // CTU goes to the pickdesk scan, and saveByMtrl handles that step's lock and
                // check.
                this.getPdaHtmlVoByStepScanPickdeskCode(params, result);
                break;
            case "light_on_all":
                // light_on_all uses the same check, lock and recheck order as the pickdesk step,
                // then looks for a colour already recorded for this reference.
                this.getBaseWmsMpService().checkStepLightOnAll(params);
                if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                    if (this.isMgTypeForLpn()) {
                        params.setString("is_lock_mg_type_lpn", "y");
                    } else {
                        params.setString("is_lock_mg_type_lpn", "n");
                    }

                    this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                    this.getBaseWmsMpService().checkStepLightOnAll(params);
                }

                final DataRow colourUseRow = this.getBaseWmsMpService().getLightColourUseRecordByRefCode(params);

                // The list of usable colours is loaded only when no colour record exists. With a
                // record, an empty list is passed and not used.
                List<DataRow> colours = new ArrayList<>();
                if (colourUseRow == null) {
                    colours = this.getBaseWmsMpService().getLightShelvesColourCanUse(params);
                }
                this.getPdaHtmlVoByStepSelectLightColour(params, result, colourUseRow, colours);
                break;
            case "light_off_all":
                this.getBaseWmsMpService().checkStepLightOffAll(params);

                // swh_dmd_type 4 is the same code that the induct_shelf option uses in
                // getPdaHtmlVoByStepSelectMnOutWay. It cancels the induct shelf take-out, and any
                // other type lights off shelf locations. Both paths then save and return to
                // scan_lpn.
                if (params.existsAndNotEmpty("swh_dmd_type") && 4 == params.getInt("swh_dmd_type")) {
                    this.getBaseWmsMpService().cancelTakeOutForInductShelf(params);
                    this.getBaseWmsMpService().saveByLightOffAll(params);
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                } else {
                    this.getBaseWmsMpService().lightOffShelfStoerloc(params);
                    this.getBaseWmsMpService().saveByLightOffAll(params);
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                }
                break;
            default:
                throw new BusinessException("不支持当前出库方式：" + params.getString("mn_out_way"));
        }
    }

    protected void getPdaHtmlVoByStepSelectLightColour(final DataRow params, final DataRow result, final DataRow colourUseRow, final List<DataRow> colours) {
        //已有灯颜色使用记录时直接沿用
        if (colourUseRow != null) {
            // A recorded colour is reused without asking. Its colour and flash flag are copied in,
            // the step is rewritten to select_light_colour, and saveByLpn is entered again. That
            // has no such case, so the subclass saveByLpnDefault handles it.
            params.setString("light_colour", colourUseRow.getString("swh_colour_code"));
            params.setString("is_flash", colourUseRow.getString("is_flash"));
            params.setString("current_step", "select_light_colour");
            params.setString("next_step", "scan_lpn");
            this.saveByLpn(params, result);
            return;
        }

        //需要选择颜色
        final CheckBoxComponent lightColourComponent = new ComboxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.get("column.light_colour")))
                .setName("light_colour");
        // One option per usable colour, coded by swh_colour_code and labelled by swh_colour_name.
        // An empty list gives a required combo with no options.
        for (final DataRow colour : colours) {
            lightColourComponent.addParams(colour.getString("swh_colour_code"), colour.getString("swh_colour_name"));
        }

        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(lightColourComponent.setRequire("y"));

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_light_colour";
        // Next step scan_lpn and return to the material table, the same step names used when a
        // recorded colour is reused.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepScanPickdeskCode(final DataRow params, final DataRow result) {
        // A required pickdesk code field. Submitting it reaches the scan_pickdesk_code case, which
        // may lock recommended LPNs before scan_lpn.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.pickdesk_code")))
                        .setName("pickdesk_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_pickdesk_code";
        // Next step depends on the management type: scan_lpn in LPN mode, scan_code otherwise.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, this.getPdaScanStepFirstForDefault(), "select_mtrl_table");
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepScanLightShelfCode(final DataRow params, final DataRow result) {
        // The light shelf scan has no info panel, unlike the tower, induct shelf and smart center
        // store scans, and its next step is select_light_colour.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.light_shelf_code")))
                        .setName("light_shelf_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_light_shelf_code";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_light_colour", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepScanInductShelfCode(final DataRow params, final DataRow result) {
        // The induct shelf scan shows the device lock info and outer LPN first, so the user sees
        // what is already locked before scanning.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wms_induct_shelf_code")))
                        .setName("induct_shelf_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_induct_shelf_code";
        // Next step is the same step, so the scanned code comes back as scan_induct_shelf_code for
        // a subclass to handle.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepScanTowerCode(final DataRow params, final DataRow result) {
        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.tower_code")))
                        .setName("tower_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        // Same layout as the induct shelf scan: lock and progress info, then the outer LPN entry.
        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_tower_code";
        // The last step is set to select_mn_out_way here instead of the step the request came
        // from, so going back always reopens the out-way chooser.
        vo.addStep("select_mn_out_way", currentStep, currentStep, "select_mtrl_table");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepScanSmartCenterStoreCode(final DataRow params, final DataRow result) {
        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wms_smart_center_store_code")))
                        .setName("smart_center_store_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        // Same layout as the tower scan, and the last step is also set to select_mn_out_way.
        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_smart_center_store_code";
        vo.addStep("select_mn_out_way", currentStep, currentStep, "select_mtrl_table");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepScanLpnNext(final DataRow params, final DataRow result) {
        // Checks run in a fixed order and the first missing input wins. A save request comes first
        // and goes to the save hook, which is empty by default.
        if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {
            this.getPdaHtmlVoByStepScanLpnNextSave(params, result);
            return;
        }

        // With scan_lpn_type 2, is_all_seq_lpn "n" and no selected LPN yet, the user must first
        // pick an LPN from the stock table.
        if (2 == params.getInt("scan_lpn_type")) {
            if ("n".equals(params.getString("is_all_seq_lpn")) && params.notExistsOrIsEmpty("select_lpn_id")) {
                this.getPdaHtmlVoByStepSelectLpnStockTable(params, result);
                return;
            }
        }

        // Example: select_lpn_id "L1" with select_out_qty null shows the quantity screen. Once a
        // quantity is set but lpn_mp_out_way is empty, the out-way chooser is shown instead.
        if (params.existsAndNotEmpty("select_lpn_id")) {
            if (params.notExistsOrIsNull("select_out_qty")) {
                this.getPdaHtmlVoByStepScanSelectOutQty(params, result);
                return;
            }

            if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                this.getPdaHtmlVoByStepSelectLpnOutWay(params, result);
                return;
            }
        }

        // A split needs its own quantity: when split_flag is "y" and split_out_qty is missing, the
        // split quantity screen is shown.
        if (params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag")) && params.notExistsOrIsNull("split_out_qty")) {
            this.getPdaHtmlVoByStepScanSplitOutQty(params, result);
            return;
        }

        // The new LPN code is asked for last, and only when is_input_new_lpn_qrcode is "y". If no
        // check matches, nothing is rendered and result is left unchanged.
        if (params.existsAndNotEmpty("is_input_new_lpn_qrcode") && "y".equals(params.getString("is_input_new_lpn_qrcode")) && params.notExistsOrIsNull("new_lpn_qrcode")) {
            this.getPdaHtmlVoByStepScanNewLpnBefore(params, result);
            return;
        }
    }

    /**
     * Extension point before the new LPN scan; by default it shows the screen directly.
     */
    protected void getPdaHtmlVoByStepScanNewLpnBefore(final DataRow params, final DataRow result) {
        this.getPdaHtmlVoByStepScanNewLpn(params, result);
    }

    protected void getPdaHtmlVoByStepScanSelectOutQty(final DataRow params, final DataRow result) {
        // A required numeric field named select_out_qty. Its default comes from
        // getStepScanSelectOutQtyDefaultQty, which may consume the default_qty_null flag.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new NumberComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", this.getOutQtyColumnMsg()))
                        .setName("select_out_qty")
                        .setDefaultValue(this.getStepScanSelectOutQtyDefaultQty(params))
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        final PdaHtmlVo vo = new PdaHtmlVo();

        final String currentStep = "scan_select_out_qty";
        // The last step is the first scan step for the management type, not the step the request
        // came from. Next is select_lpn_mp_out_way.
        vo.addStep(this.getPdaScanStepFirstForDefault(), currentStep, "select_lpn_mp_out_way", "select_mtrl_table");
        vo.setFormComponent(formComponent);

        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        if (params.existsAndNotEmpty("scan_lpn")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getString("scan_lpn"), "lpn");
        }
        // The stock row is loaded through checkHelper.checkData, and only its lotno is shown. The
        // stock quantity comes from old_lpn_qty in params.
        final DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
        scanInfoComponent.addInfo(messageHelper.get("column.lotno"), bsLpnStockRow.getString("lotno"), "lotno");
        scanInfoComponent.addInfo(messageHelper.get("column.stock_qty"), params.getString("old_lpn_qty"), "old_lpn_qty");

        vo.addInfoComponent(scanInfoComponent);
        // A hidden recommendation panel is added empty, so later code can find and fill a recInfo
        // component.
        vo.addInfoComponent(new InfosComponentHandler().build()
                .setName("recInfo")
                .setLabel(messageHelper.get("common.ui.pda.recommendinfo"))
                .setHide("y"));
        this.setButtonComponent(vo, params);

        // The After hook runs after the buttons and before serialization, so changes it makes to
        // the vo still reach result.
        this.getPdaHtmlVoByStepScanSelectOutQtyAfter(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Label for the quantity field and the quantity info entries; subclasses can rename it.
     */
    protected String getOutQtyColumnMsg() {
        return messageHelper.get("wms.msg.1227");
    }

    protected BigDecimal getStepScanSelectOutQtyDefaultQty(final DataRow params) {
        // default_qty_null is a one-time flag: it is removed here, so only this render leaves the
        // field empty and the next one uses the normal default.
        if (params.existsAndNotEmpty("default_qty_null")) {
            params.remove("default_qty_null");
            return null;
        }

        // Uses need_lpn_qty when that key exists, otherwise old_lpn_qty. For example need 3 and
        // stock 10 give a default of 3; with no need key the default is 10.
        return params.exists("need_lpn_qty") ? params.getNumeric("need_lpn_qty") : params.getNumeric("old_lpn_qty");
    }

    protected void getPdaHtmlVoByStepScanSplitOutQty(final DataRow params, final DataRow result) {
        // The split quantity field defaults to the needed LPN quantity, read as a string.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new NumberComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", this.getOutQtyColumnMsg()))
                        .setName("split_out_qty")
                        .setDefaultValue(params.getString("need_lpn_qty"))
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // Reads the plain lpn key here, while the quantity screen shows scan_lpn.
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn");
        scanInfoComponent.addInfo(messageHelper.get("column.stock_qty"), params.getString("old_lpn_qty"), "old_lpn_qty");

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_split_out_qty";
        // Next step is this step itself, so the entered split_out_qty comes back as
        // scan_split_out_qty for the subclass hook to handle.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        vo.addInfoComponent(new InfosComponentHandler().build()
                .setName("recInfo")
                .setLabel(messageHelper.get("common.ui.pda.recommendinfo"))
                .setHide("y"));
        this.setButtonComponent(vo, params);

        // Runs the same blind-match quantity update hook as the select-quantity screen.
        this.getPdaHtmlVoByStepScanSplitOutQtyAfter(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepScanNewLpn(final DataRow params, final DataRow result) {
        // The label key comes from getScanNewLpnText and is passed through messageHelper.get, so
        // an override must return a message key and not display text.
        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get(this.getScanNewLpnText())))
                        .setName("new_lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(this.getOutQtyColumnMsg(), params.exists("select_out_qty") ? params.getNumeric("select_out_qty") : params.getNumeric("split_out_qty"), "select_out_qty");

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_new_lpn";
        // Next step is the first scan step for the management type.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, this.getPdaScanStepFirstForDefault(), "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Message key of the new LPN prompt; it throws unless overridden.
     */
    protected String getScanNewLpnText() {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getScanNewLpnText"));
    }

    protected void getPdaHtmlVoByStepSelectLpnStockTable(final DataRow params, final DataRow result) {
        // The lpn_id column is always added with flag "y". The lpn column gets "y" only in
        // material mode and "n" in LPN mode.
        final TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName(BS_LPN_STOCK_TABLE)
                .addColModel("lpn_id", "y", null, null)
                .addColModel("store_code", "n", null, null)
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("lpn", this.isMgTypeForLpn() ? "n" : "y", null, null)
                .addColModel("lpn_qty", "n", null, null)
                .addColModel("lotno", "n", null, null)

                .addColModel("sku_code", "n", null, null)
                .addColModel("sku_name", "n", null, null)
                .addColModel("fifo_date", "n", null, null)
                .addColModel("rma_code", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)

                .setNullTableNotToNext("y")
                .setNullDataMessage(messageHelper.get("wms.msg.0050"))
                .setUrl(this.getMpLpnStockDtTableUrl());

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_lpn_stock_table";
        // Next step is scan_select_out_qty, and return goes to the first scan step, not the
        // material table.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_select_out_qty", this.getPdaScanStepFirstForDefault());
        vo.addTableComponent(roMtrlDtTable);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Empty save hook; getPdaHtmlVoByStepScanLpnNext calls it when is_save is "y".
     */
    protected void getPdaHtmlVoByStepScanLpnNextSave(final DataRow params, final DataRow result) {
    }

    /**
     * Management types the subclass works with. The default single-element list [1] makes
     * isMgTypeForLpn true.
     */
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(1);
    }

    protected boolean isMgTypeForLpn() {
        // Every LPN-or-material branch in this class depends on this result. A subclass returning
        // a list without 1, such as [2], switches them all to material mode.
        return this.getCompareMgType().contains(1);
    }

    protected void getPdaHtmlVoByStepSelectMnOutWay(final DataRow params, final DataRow result) {
        //移除相关参数
        params.remove(new String[]{"ext_lpn", "light_shelf_code", "induct_shelf_code", "light_colour", "tower_code", "pickdesk_code", "is_induct_shelf_light_all", "is_flash", "mn_out_way", "swh_dmd_code", "swh_dmd_type", "swh_lotno", "swh_op_type", "smart_center_store_code"});

        final CheckBoxComponent mnOutWayComponent = new ComboxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.get("column.mn_out_way")))
                .setName("mn_out_way");

        // Options are joined with "-" as they are added. Tower alone gives "tower", which becomes
        // the default. Light shelf alone gives "light_shelf-light_on_all", which contains "-", so
        // no default is set.
        String defaultValue = "";

        //表头灯
        if (this.isMgTypeForLpn() && this.wmsStrategyService.isUsedTowerByStrategy(params, null)) {
            // Each option label is the display name of an swh_dmd_type code: 0 tower, 1 light
            // shelf, 4 induct shelf, 2 CTU and 5 smart center store.
            mnOutWayComponent.addParams("tower", this.getSwhDmdTypeName(0));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "tower";
            }
        }

        // The light shelf flag is kept because it also controls the light-on-all and light-off-all
        // options below.
        final boolean isUserLightShelf = this.wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        if (this.isMgTypeForLpn() && isUserLightShelf) {
            mnOutWayComponent.addParams("light_shelf", this.getSwhDmdTypeName(1));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "light_shelf";
            } else {
                defaultValue = defaultValue + "-" + "light_shelf";
            }
        }

        final boolean isUserInductShelf = this.wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        if (this.isMgTypeForLpn() && isUserInductShelf) {
            mnOutWayComponent.addParams("induct_shelf", this.getSwhDmdTypeName(4));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "induct_shelf";
            } else {
                defaultValue = defaultValue + "-" + "induct_shelf";
            }
        }

        if (this.wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
            mnOutWayComponent.addParams("ctu", this.getSwhDmdTypeName(2));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "ctu";
            } else {
                defaultValue = defaultValue + "-" + "ctu";
            }
        }

        if (this.wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
            mnOutWayComponent.addParams("smart_center_store", this.getSwhDmdTypeName(5));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "smart_center_store";
            }
        }

        //使用灯架时，显示全部亮灯/全部灭灯选项
        final boolean isShowAllLight = isUserLightShelf;
        if (this.isMgTypeForLpn() && isShowAllLight) {
            mnOutWayComponent.addParams("light_on_all", messageHelper.get("wms.msg.0484"));
            mnOutWayComponent.addParams("light_off_all", messageHelper.get("wms.msg.0485"));

            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "light_on_all";
            } else {
                defaultValue = defaultValue + "-" + "light_on_all";
            }
        }

        //存在多个出库方式时，不设置默认值
        if (defaultValue.indexOf("-") == -1) {
            mnOutWayComponent.setDefaultValue(defaultValue);
        }

        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(mnOutWayComponent.setRequire("y"));

        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // The outer LPN entry is hidden here, because ext_lpn was just removed from params.
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_mn_out_way";
        // Next step is the same step; saveByMtrl's select_mn_out_way case then checks and routes
        // on the chosen value.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Display name of an swh_dmd_type code, used as the option label in the out-way chooser.
     */
    private Object getSwhDmdTypeName(final int swhDmdType) {
        return this.columnMapHelper.getColumnValueName("swh_dmd_type", swhDmdType);
    }

    protected void getPdaHtmlVoByStepScanExtLpn(final DataRow params, final DataRow result) {
        // ext_lpn is removed first, so the field starts empty and the info entry below is hidden.
        // The field is not required, so an empty submit is accepted.
        params.remove("ext_lpn");

        final FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.new_pack_lpn")))
                        .setName("ext_lpn")
                        .setRequire("n")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );

        final PdaHtmlVo vo = new PdaHtmlVo();

        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        this.showOrHideExtLpnInfo(scanInfoComponent, params);
        vo.addInfoComponent(scanInfoComponent);

        final String currentStep = "scan_ext_lpn";
        // The next step is the step the request came from, so after scanning the flow returns
        // there.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, PdaUtils.getCurrentStep(params), "select_mtrl_table");
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepScanTowerCodeEnd(final DataRow params, final DataRow result) {
        // Final tower screen: lock info, a dialog, and history info from a subclass hook. All step
        // names are scan_tower_code, so dismissing the dialog stays on the tower scan.
        final PdaHtmlVo vo = new PdaHtmlVo();

        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);
        vo.addInfoComponent(scanInfoComponent);

        final String currentStep = "scan_tower_code";
        vo.addStep(currentStep, currentStep, currentStep, "select_mtrl_table");

        // The dialog carries org, reference, lot and tower code as temp data for its after-dialog
        // function tower_scheduled_start.
        final Params tempData = new Params();
        tempData.setString("org_code", params.getString("org_code"));
        tempData.setString("ref_code", params.getString("ref_code"));
        tempData.setString("swh_lotno", params.getString("swh_lotno"));
        tempData.setString("tower_code", params.getString("tower_code"));
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("wms.msg.0497"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{"tower_code"})
                .setTempData(tempData)
                .setAfterDialogFn("tower_scheduled_start")
        );

        // The history panel comes from a hook that throws unless overridden, so subclasses that
        // use this screen must supply it.
        vo.addInfoComponent(this.getPdaHtmlVoByStepScanTowerCodeEndHistoryInfoComponent(params));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Same structure as the tower end screen, for the smart center store code, with
     * smart_center_store_scheduled_start as the after-dialog function.
     */
    protected void getPdaHtmlVoByStepScanSamrtCenterStoreCodeEnd(final DataRow params, final DataRow result) {
        final PdaHtmlVo vo = new PdaHtmlVo();

        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);
        vo.addInfoComponent(scanInfoComponent);

        final String currentStep = "scan_smart_center_store_code";
        vo.addStep(currentStep, currentStep, currentStep, "select_mtrl_table");

        final Params tempData = new Params();
        tempData.setString("org_code", params.getString("org_code"));
        tempData.setString("ref_code", params.getString("ref_code"));
        tempData.setString("swh_lotno", params.getString("swh_lotno"));
        tempData.setString("smart_center_store_code", params.getString("smart_center_store_code"));
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("wms.msg.1557"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{"smart_center_store_code"})
                .setTempData(tempData)
                .setAfterDialogFn("smart_center_store_scheduled_start")
        );

        vo.addInfoComponent(this.getPdaHtmlVoByStepScanSmartCenterStoreCodeEndHistoryInfoComponent(params));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepSelectLightColourEnd(final DataRow params, final DataRow result) {
        // With light_on_all the scan_lpn screen is built first and its vo is read back from
        // result, and the induct shelf history panel is added to it.
        if ("light_on_all".equals(params.getString("mn_out_way"))) {
            this.getPdaHtmlVoByStepScanLpn(params, result);

            final PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);

            // The flag is set before the history hook is called, so the hook can tell the
            // light-all case from a single induct shelf.
            params.setString("is_induct_shelf_light_all", "y");
            vo.addInfoComponent(this.getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(params));
        } else {
            //inductshelf
            final PdaHtmlVo vo = new PdaHtmlVo();

            final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                    .setLabel("")
                    .setName("scanInfo");

            this.addTowerAndLightLockInfo(scanInfoComponent, params);
            this.showOrHideExtLpnInfo(scanInfoComponent, params);
            vo.addInfoComponent(scanInfoComponent);

            final String currentStep = "scan_induct_shelf_code";
            vo.addStep("select_mn_out_way", currentStep, "select_light_colour", "select_mtrl_table");

            // Temp data for the induct_shelf_scheduled_start function: org, reference, lot and the
            // scanned induct shelf code.
            final Params tempData = new Params();
            tempData.setString("org_code", params.getString("org_code"));
            tempData.setString("ref_code", params.getString("ref_code"));
            tempData.setString("swh_lotno", params.getString("swh_lotno"));
            tempData.setString("induct_shelf_code", params.getString("induct_shelf_code"));
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setMessage(messageHelper.get("wms.msg.1440"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(currentStep)
                    .addClearComponent(new String[]{"induct_shelf_code"})
                    .setTempData(tempData)
                    .setAfterDialogFn("induct_shelf_scheduled_start")
            );

            vo.addInfoComponent(this.getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(params));
            PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        }
    }

    /**
     * History panel for the induct shelf end screen; it throws unless overridden.
     */
    protected InfoComponent getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(final DataRow params) {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent"));
    }

    /**
     * History panel for the tower end screen; it throws unless overridden.
     */
    protected InfoComponent getPdaHtmlVoByStepScanTowerCodeEndHistoryInfoComponent(final DataRow params) {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getPdaHtmlVoByStepScanTowerCodeEndHistoryInfoComponent"));
    }

    /**
     * History panel for the smart center store end screen; it throws unless overridden.
     */
    protected InfoComponent getPdaHtmlVoByStepScanSmartCenterStoreCodeEndHistoryInfoComponent(final DataRow params) {
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getPdaHtmlVoByStepScanSmartCenterStoreCodeEndHistoryInfoComponent"));
    }

    /**
     * Empty end screen after saveByMtrl's final save; a subclass decides what is shown after
     * saving.
     */
    protected void getPdaHtmlVoByEnd(final DataRow params, final DataRow result) {
    }

    /**
     * Default "n"; subclasses can override it.
     */
    protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
        return "n";
    }

    protected void getPdaHtmlVoByStepScanSelectOutQtyAfter(final DataRow params, final PdaHtmlVo vo) {
        // The quantity screen only updates its info for a blind-matched row; see
        // updateInfoForMpAndSubQty.
        this.updateInfoForMpAndSubQty(params, vo);
    }

    protected void getPdaHtmlVoByStepScanSplitOutQtyAfter(final DataRow params, final PdaHtmlVo vo) {
        // Same update as for the select-quantity screen.
        this.updateInfoForMpAndSubQty(params, vo);
    }

    protected void updateInfoForMpAndSubQty(final DataRow params, final PdaHtmlVo vo) {
        // Runs only when blind_sel_row is "y", and then passes the vo's scanInfo component to the
        // overload.
        if ("y".equals(this.getStringOrDefaultBlank(params, "blind_sel_row"))) {
            final InfoComponent scanInfoComponent = PdaUtils.getInfoComponnetFromVo(vo, "scanInfo");
            this.updateInfoForMpAndSubQty(params, scanInfoComponent);
        }
    }

    /**
     * Default does nothing and returns null; subclasses override it to add quantity info for the
     * matched row.
     */
    protected DataRow updateInfoForMpAndSubQty(final DataRow params, final InfoComponent scanInfoComponent) {
        return null;
    }

    protected String getCheckUserMtrlPowerParamsKey() {
        // The key name is set by the service; an empty or blank name turns the permission check
        // off in setCheckUserMtrlPowerParamsKey.
        return this.getBaseWmsMpService().getCheckUserMtrlPowerParamsKey();
    }

    protected void setCheckUserMtrlPowerParamsKey(final DataRow params) {
        String key = this.getCheckUserMtrlPowerParamsKey();
        // 判断是否需要核查用户执行物料的权限，有key就是需要核查
        if (StringUtils.isNotBlank(key) && params.notExists(key)) {
            String v = this.requestHelper.getMenuCode();
            if (StringUtils.isBlank(v)) {
                v = "y";
            }
            params.setString(key, v);
        }
    }

    protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        // A missing or null column reads as "", so callers can compare with "y" or format values
        // without null checks.
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    protected static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        // A missing or null column reads as BigDecimal.ZERO.
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

    /**
     * Pass-through to the service for the stored seq LPN split mode parameter.
     */
    public DataRow getBsLocalPrmForSeqLpnSplitModel(final Params params) {
        return this.getBaseWmsMpService().getBsLocalPrmForSeqLpnSplitModel(params);
    }

    /**
     * Pass-through that saves the seq LPN split mode parameter; it returns the service result
     * unchanged.
     */
    public DataRow saveBsLocalPrmForSeqLpnSplitModel(final Params params) {
        return this.getBaseWmsMpService().saveBsLocalPrmForSeqLpnSplitModel(params);
    }

    /**
     * Rows for the split mode combo. Each row carries value, label and optional selected and
     * readonly columns, which addSeqLpnSplitModelComponent reads.
     */
    public DataTable selectSeqLpnSplitModel(final DataRow params) {
        return this.getBaseWmsMpService().selectSeqLpnSplitModel(params);
    }

    protected void addSeqLpnSplitModelComponent(final FormComponent formComponent) {
        // The combo is added only when isAddSeqLpnSplitModel is true, which it is not by default.
        if (this.isAddSeqLpnSplitModel()) {
            final DataRow params = DataRowImpl.create();
            params.setString("org_code", this.authorityHelper.getDefOrgCode("select"));
            params.setString("_menu_code_", this.requestHelper.getMenuCode());

            final CheckBoxComponent seqLpnSplitModelComponent = new ComboxComponentHandler().build()
                    .setLabel(messageHelper.get("bs.msg.2176"))
                    .setName("seq_lpn_split_model")
                    .setRequire("y");

            final DataTable dataTable;
            // Options are loaded only when both org code and menu code are non-empty. Otherwise
            // the table is empty and a required combo with no options is still added.
            if (params.existsAndNotEmpty("org_code") && params.existsAndNotEmpty("_menu_code_")) {
                dataTable = this.selectSeqLpnSplitModel(params);
            } else {
                dataTable = new DataTable();
            }
            if (dataTable.isNotEmpty()) {
                dataTable.forEach(row2 -> {
                    // Selected defaults to "n" when the row has no value. Each row with a readonly
                    // value sets it on the combo, so the last such row wins.
                    seqLpnSplitModelComponent.addParams(row2.getObject("value"), row2.getObject("label"), row2.existsAndNotEmpty("selected") ? row2.getString("selected") : "n");

                    if (row2.existsAndNotEmpty("readonly")) {
                        seqLpnSplitModelComponent.setReadonly(row2.getString("readonly"));
                    }
                });
            }

            formComponent.addComponent(seqLpnSplitModelComponent);
        }
    }

    /**
     * Empty hook that runs last when the start form is built; subclasses add a bill search field
     * here.
     */
    protected void addFindMnCodeComponent(final FormComponent formComponent) {

    }

    /**
     * Turns on the split mode combo on the start screen and its info line; the default is off.
     */
    protected boolean isAddSeqLpnSplitModel() {
        return false;
    }

    protected void addSeqLpnSplitModelInfo(final DataRow params, final InfoComponent scanInfoComponent) {
        // The info line is added only in these three split modes; any other value, or an empty
        // one, adds nothing.
        if (this.isAddSeqLpnSplitModel() && params.existsAndNotEmpty("seq_lpn_split_model")) {
            final List<String> showElements = Arrays.asList("olp_acnlp", "olp_cnl", "olp");
            final String seqLpnSplitModelValue = params.getString("seq_lpn_split_model");
            if (showElements.contains(seqLpnSplitModelValue)) {
                scanInfoComponent.addInfo(
                        messageHelper.get("bs.msg.2176"),
                        this.getBaseWmsMpService().getSeqLpnSplitModelMsg(seqLpnSplitModelValue)
                );
            }
        }
    }
}
