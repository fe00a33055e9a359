/*
 * Runs a multi-step wizard on a handheld (PDA) screen for refilling material at a placement slot,
 * one request per step. mtrlFillUp reads the current step from params and calls
 * SmtMtrlFillUpService to validate, move stock or save. It then has one of the private create…
 * builders describe the next screen as a PdaHtmlVo, which PdaUtils.convertToStepVueJsonObj writes
 * into the caller's result row. The main path is start, select_org_code, scan_old_lpn, an optional
 * slot choice, scan_new_lpn, any quantity or feeder steps the service asks for, and finally save.
 * A side branch picks a warning record by MO and returns to scan_old_lpn. All state between steps
 * travels in params under string keys such as org_code, old_lpn_bs_mn_lpn_row,
 * selected_sl_pos_code_row, new_lpn_bs_mn_lpn_row and has_shown_pole_value_tip. The builders
 * dereference those rows, so each must be present before the step that reads it.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMtrlFillUpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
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
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Holds no per-request state of its own: every step reads and writes the params row passed in and
 * fills the result row, so concurrent requests share only the injected services. messageHelper,
 * checkHelper, requestHelper and authorityHelper are not declared here and come from BaseService.
 */
public class SmtPdaMtrlFillUpVoService extends BaseService {

    /**
     * 是否显示过pole_value的闪现通知提示
     */
    private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";
    
    // 选中的料位表
    private final String TABLE_NAME_SELECTED_SL_TABLE="table_name_selected_sl_table";
    
    // 预警信息表
    private final String TABLE_NAME_WARNING_DETAILS_TABLE="table_name_warning_details_table";

    // 选择操作公司按钮 
    private final String BUTTON_SELECT_ORG="selectOrgButton";
    // 上一步 
    private final String BUTTON_LAST="lastButton";
    // 下一步 
    private final String BUTTON_NEXT="nextButton";
    // 刷新 
    private final String BUTTON_REFRESH="refreshButton";
    // 返回 
    private final String BUTTON_BACK="returnButton";
    // 确认
    private final String BUTTON_OK="button.ok";
    // 预警
    private final String BUTTON_WARNING="button_warning";
    // 选择预警mo
    private final String BUTTON_SELECT_MO="button_select_mo";
    
    
    /**
     * Used by debug for step tracing and by the save case to log a failed save before the undo
     * message is sent.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Turns stored codes into display names for columns such as lpn_mp_stat and swh_opt_side, both
     * in the info panels and in the options of the swh_opt_side combo box.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Every validation, warning lookup, stock movement, external message and the final save go
     * through this service. This class only decides which screen to build from the rows the
     * service returns.
     */
    @Autowired
    private SmtMtrlFillUpService smtMtrlFillUpService;
    
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    
    /**
     * 物料补料
     * 
     * @param params
     * @param result
     * @return
     */
    public DataRow mtrlFillUp(DataRow params, DataRow result) {
        // 当前步骤
        String currentStep = PdaUtils.getCurrentStep(params);
        // The whole dispatch sits inside the try so that a ClientConfirmException from any service
        // call, or from a nested call made through recursion, comes back as a confirmation screen
        // instead of an error. Any other exception propagates to the caller unchanged.
        try {
            // currentStep must not be null, because switching on a null String throws
            // NullPointerException. An unknown step hits default and returns result with nothing
            // added.
            switch (currentStep) {
                case "start":
                    //1.进入开始步骤
                    this.getPdaHtmlVoByStartStep(params, result);
                    // In the single-organisation branch getPdaHtmlVoByStartStep writes nothing to
                    // result and instead sets current_step to select_org_code in params.
                    // Re-entering mtrlFillUp with the same rows therefore lands in the
                    // select_org_code case and renders the old-LPN scan screen straight away,
                    // skipping the organisation choice.
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        //返回或刷新且公司id仅存在一条时
                        this.mtrlFillUp(params, result);
                    }
                    break;
                // Entered after an organisation has been chosen, either by the user or by the
                // single-organisation shortcut above. It shows the old-LPN scan form with the
                // swh_opt_side combo box.
                case "select_org_code":
                    // 2.选择操作公司时事件
                    this.createScanOldLpnHtmlAfterSelectOrg(params, result);
                    break;
                case "scan_old_lpn":
                    {
                        // 3.扫描原lpn时事件
                        String nextStep = PdaUtils.getNextStep(params);
                        // scan_old_lpn is the current step both for a scanned old LPN and for the
                        // warning button pressed on that screen. The next_step value tells them
                        // apart: warning_select_mo opens the MO selection form, and anything else
                        // is treated as an old-LPN scan.
                        if (StringUtils.equals(nextStep, "warning_select_mo")) {
                            //3.1选择预警MO
                            this.createWarningSelectMoHtmlAfterSelectOrg(params, result);
                        } else {
                            // 3.2进入原lpn设备信息步骤
                            DataRow tmpReturnRow = smtMtrlFillUpService.validateOldLpn(params);
                            if (tmpReturnRow.existsAndNotEmpty(TABLE_NAME_SELECTED_SL_TABLE)
                                    && params.notExistsOrIsEmpty("selected_sl_pos_code_row")) {
                                // 3.2.1 料位表不为空,且还未选择料位,则到选择料位界面
                                DataTable slTable = tmpReturnRow.getObject(TABLE_NAME_SELECTED_SL_TABLE,
                                        DataTable.class);
                                this.createSelectedSlTableHtmlAfterScanOldLpn(slTable, params, result);
                            } else {
                                // 3.2.2 进入扫描新lpn步奏
                                // 添加线边库结果信息
                                DataRow onlineStoreOutResult = null;
                                // The side-store move runs only when the user chose a swh_opt_side
                                // value. Otherwise onlineStoreOutResult stays null, and
                                // createScanNewLpnHtmlAfterScanOldLpn then adds neither the move
                                // dialog nor the side-store info panel.
                                if (params.existsAndNotEmpty("swh_opt_side")) {
                                    // 勾选出库时线边库出库,进行出库
                                    onlineStoreOutResult = smtMtrlFillUpService.onlineStoreOut(params);
                                }
                                this.createScanNewLpnHtmlAfterScanOldLpn(onlineStoreOutResult, params, result);
                            }
                        }
                        break;
                    }
                // Reached when the user submits the slot table. Unlike the direct path above, this
                // case calls onlineStoreOut without checking swh_opt_side.
                case "selected_sl_pos_code":
                    {
                        // 4.详细料位表进行选择原lpn所在料位后事件
                        // 设置选中的料位编号行数据到参数中
                        if (params.existsAndNotEmpty(TABLE_NAME_SELECTED_SL_TABLE)) {
                            // Only row 0 of the submitted table becomes selected_sl_pos_code_row.
                            // If the table is absent, any earlier selected_sl_pos_code_row is left
                            // as it was before validateOldLpn runs again.
                            DataTable table = params.getObject(TABLE_NAME_SELECTED_SL_TABLE,
                                    DataTable.class);
                            // 取第一条
                            DataRow selectedSlPlsCodeRow = table.get(0);
                            params.setObject("selected_sl_pos_code_row", selectedSlPlsCodeRow);
                        }
                        // 再一次验证原lpn
                        smtMtrlFillUpService.validateOldLpn(params);
                        // 添加线边库结果信息
                        DataRow onlineStoreOutResult = smtMtrlFillUpService.onlineStoreOut(params);
                        this.createScanNewLpnHtmlAfterScanOldLpn(onlineStoreOutResult, params, result);
                        break;
                    }
                // Loads the warning details for the chosen line and MO, keeping only rows whose
                // pos_type is 1 or 3. getMtrlFillUpWarningDetailsTable uses the same predicate, so
                // the two must change together for the table and its reload to agree.
                case "warning_select_mo":
                    {
                        // 5.选择预警MO数据后事件
                        DataTable warningTable =smtMtrlFillUpService.getMtrlFillUpWarningDetailsTableWithPredicate(params,
                                x -> x.getInt("pos_type") == 1 || x.getInt("pos_type") == 3);
                        
                        this.createWarningDetailsTableHtmlAfterSelectWarningMo(warningTable, params, result);
                        break;
                    }
                // Reached when a warning row is submitted. The screen returns to scanning the old
                // LPN, with the warning record and the slot's material codes shown.
                case "warning_details_table":
                    // 6.预警选择详情后事件
                    this.createScanOldLpnHtmlAfterSelectWarningRecord(params, result);
                    break;
                // Only this step and save call validateNewLpn. The later input steps re-run only
                // validateWithDiffLpnMpStat, which returns the next screen the service expects in
                // its next_step field.
                case "scan_new_lpn":
                    {
                        // 7.扫描新lpn
                        //验证新lpn
                        smtMtrlFillUpService.validateNewLpn(params);
                        //验证new lpn_mp_stat与old lpn_mp_stat的差值
                        DataRow returnRow = smtMtrlFillUpService.validateWithDiffLpnMpStat(params);
                        String expectNextStep = returnRow.getString("next_step");
                        // Tracing of the step the service picked. It is emitted only at debug
                        // level.
                        debug("current step:[{}],expectNextStep:[{}]", "scan_new_lpn", expectNextStep);
                        // 选择期望的下一步骤
                        this.chooseNextExcectStep(expectNextStep, params, result);
                        break;
                    }
                // Like scan_new_lpn but without re-validating the new LPN. The entered quantity,
                // now in params, feeds the service's difference check, which again picks the next
                // step.
                case "input_qty_to_qd":
                    // 8.输入缺点补充数量
                    {
                        //验证各种值的差值
                        DataRow returnRow = smtMtrlFillUpService.validateWithDiffLpnMpStat(params);
                        String expectNextStep = returnRow.getString("next_step");
                        debug("current step:[{}],expectNextStep:[{}]", "input_qty_to_qd", expectNextStep);
                        // 选择期望的下一步骤
                        this.chooseNextExcectStep(expectNextStep, params, result);
                        break;
                    }
                // Whole-reel borrow quantity step. It follows the same pattern as the shortfall
                // quantity step, with qty_to_whole_borrow as the value submitted in params.
                case "input_qty_to_whole_borrow":
                    // 9.输入整盘借料数量
                    {
                        //验证各种值的差值
                        DataRow returnRow = smtMtrlFillUpService.validateWithDiffLpnMpStat(params);
                        String expectNextStep = returnRow.getString("next_step");
                        debug("current step:[{}],expectNextStep:[{}]", "input_qty_to_whole_borrow", expectNextStep);
                        // 选择期望的下一步骤
                        this.chooseNextExcectStep(expectNextStep, params, result);
                        break;
                    }
                // Feeder-code step. Both createScanFeederCodeHtmlAfterNewLpn and
                // createScanFeederCodeToValidateHtmlAfterNewLpn use scan_feeder_code as their
                // current step, so either screen's submission is handled here.
                case "scan_feeder_code":
                    // 10.扫描feeder code
                    {
                        //验证各种值的差值
                        DataRow returnRow = smtMtrlFillUpService.validateWithDiffLpnMpStat(params);
                        String expectNextStep = returnRow.getString("next_step");
                        debug("current step:[{}],expectNextStep:[{}]", "scan_feeder_code", expectNextStep);
                        // 选择期望的下一步骤
                        this.chooseNextExcectStep(expectNextStep, params, result);
                        break;
                    }
                // Lets the user switch between the next-feeder and next-LPN screens. Nothing is
                // built, and result returns unchanged, unless allow_switch_step is exactly
                // scan_next_feeder_code or scan_next_lpn.
                case "scan_next_feeder_or_lpn":
                    // 11.扫描下一个时的选项
                    {
                        String allowSwitchStep = params.existsAndNotEmpty("allow_switch_step")
                                ? params.getString("allow_switch_step") : null;
                        if (StringUtils.equals(allowSwitchStep, "scan_next_feeder_code")
                                || StringUtils.equals(allowSwitchStep, "scan_next_lpn")) {
                            // The checkbox built by createScanNextFeederCodeCheckBox submits under
                            // scan_next_feeder_code. Only the value "y" counts as ticked; absent
                            // or empty counts as unticked.
                            String scanNextFeederCode = params.existsAndNotEmpty("scan_next_feeder_code")
                                    ? params.getString("scan_next_feeder_code")
                                    : null;
                            //需要强制选中下一个飞达
                            if (StringUtils.equals(scanNextFeederCode, "y")) {
                                //返回到扫描下一个飞达步骤
                                params.setObject("scan_next_feeder_code_force_value", "y");
                                // forceCheck true makes autoCheck true without asking the service,
                                // so the next-feeder checkbox defaults to "y" whenever it is
                                // visible. The scan_next_feeder_code_force_value entry records the
                                // choice in params.
                                this.createScanNextFeederHtmlAfterNewLpn(true, params, result);
                            } else {
                                //返回到扫描下一个lpn
                                params.setObject("scan_next_feeder_code_force_value", "n");
                                this.createScanNextLpnHtmlAfterNewLpn(params, result);
                            }
                        }
                        break;
                    }
                // Next-feeder step. The feeder submitted as next_feeder_code also appears in the
                // info panel through appendDiffLpnMpStatInfo.
                case "scan_next_feeder_code":
                    // 12.扫描下一个feeder code
                    {
                        //验证各种值的差值
                        DataRow returnRow = smtMtrlFillUpService.validateWithDiffLpnMpStat(params);
                        String expectNextStep = returnRow.getString("next_step");
                        debug("current step:[{}],expectNextStep:[{}]", "scan_next_feeder_code", expectNextStep);
                        // 选择期望的下一步骤
                        this.chooseNextExcectStep(expectNextStep, params, result);
                        break;
                    }
                // Next-LPN step. It follows the same validate-then-choose pattern, with next_lpn
                // shown in the info panel once it is present.
                case "scan_next_lpn":
                    // 13.扫描下一个lpn
                    {
                        //验证各种值的差值
                        DataRow returnRow = smtMtrlFillUpService.validateWithDiffLpnMpStat(params);
                        String expectNextStep = returnRow.getString("next_step");
                        debug("current step:[{}],expectNextStep:[{}]", "scan_next_lpn", expectNextStep);
                        // 选择期望的下一步骤
                        this.chooseNextExcectStep(expectNextStep, params, result);
                        break;
                    }
                // The order is re-check the old LPN state, re-check the new LPN, send the two
                // outbound messages, then save. The undo message covers only a failed save; an
                // exception from either send call propagates before save without an undo.
                case "save":
                    // 14.保存
                    {
                        // 再一次 验证旧lpn的lpn_mp_stat
                        smtMtrlFillUpService.validateOldLpnMpStat(params);
                        // 再一次验证 新lpn
                        smtMtrlFillUpService.validateNewLpn(params);
                        // Both outbound messages go out before the local save, which is why a
                        // failed save must be followed by the undo message in the catch below.
                        smtMtrlFillUpService.sendMtrlRegForDevDepthDock(params);
                        smtMtrlFillUpService.sendMtrlFillUpForDevDepthDock(params);
                        try {
                            // 保存
                            smtMtrlFillUpService.save(params);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                            // 保存失败时发送撤销
                            smtMtrlFillUpService.sendMtrlFillUpUndoForDevDepthDock(params);
                            // The exception is rethrown after the undo. If it is a
                            // ClientConfirmException, the outer catch still turns it into a
                            // confirmation screen, even though the undo has already been sent.
                            throw ex;
                        }
                        // After a successful save the wizard goes back to scanning an old LPN,
                        // with a success dialog and a history panel describing the finished
                        // refill.
                        this.createSaveInfoHtmlAfterSave(params, result);
                        break;
                    }
                default:
                    break;
            }
            // The same result row passed in is returned, now filled by whichever builder ran. For
            // an unknown step it is returned as received.
            return result;
        } catch (ClientConfirmException e) {
            // 确认异常转换为确认VO
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }
    
    
    /**
     * 预警选择MO
     * 
     * @param params
     * @return
     */
    public DataRow scanLpnFindWarningMo(Params params) {
        // Passes straight through to the service. The lpn_qrcode_find_mo field on the MO selection
        // form is the scan this lookup serves.
        DataRow data = smtMtrlFillUpService.scanLpnToFindWarningMo(params);
        return data;
    }
    
    /**
     * 取得物料补料预警详情行
     * 
     * @param params
     * @return
     */
    public DataRow getMtrlFillUpWarningDetailsTable(DataRow params) {
        // Declares a column attribute for each key of the first row, with the type read through a
        // Params copy of that row, so the client knows the column types. An empty table gets no
        // column attributes.
        DataTable table = smtMtrlFillUpService.getMtrlFillUpWarningDetailsTableWithPredicate(params,
                x -> x.getInt("pos_type") == 1 || x.getInt("pos_type") == 3);
        if (table.isNotEmpty()) {
            DataRow tmpRow = table.get(0);
            Params tmpP = new Params(tmpRow);
            for (String key : tmpP.keySet()) {
                Attribute attribute = tmpP.getAttribute(key);
                table.setColumnAttribute(new ColumnAttribute(attribute.getName(), attribute.getType()));
            }
        }
        DataRow r = DataRowImpl.create();
        // Returned under the same name the table component uses, so the rows land in the warning
        // table on the screen.
        r.setObject(TABLE_NAME_WARNING_DETAILS_TABLE, table);
        return r;
    }

    /**
     * 物料补料更多信息
     * 
     * @param params
     * @return
     */
    public DataRow getMtrlFillUpInfos(DataRow params) {
        // info_key is required. The 7L argument is passed through to checkParams as given.
        checkHelper.checkParams(params, new String[] { "info_key" }, 7L);
        String infoKey = params.getString("info_key");
        DataRow resultRow = null;
        // Only the bs_local_prm key is handled, with the menu code from the current request added
        // so the local parameters are scoped to this menu. Any other info_key returns null.
        if (infoKey.equals("bs_local_prm")) {
            params.setObject("menu_code", requestHelper.getMenuCode());
            resultRow = smtMtrlFillUpService.getOrUpdateBsLocalPrm(params);
        }
        return resultRow;
    }

    /**
     * 选择期望的下一步骤
     * 
     * @param expectNextStep
     * @param params
     * @param result
     */
    private void chooseNextExcectStep(String expectNextStep, DataRow params, DataRow result) {
        // 当前步骤
        PdaUtils.getCurrentStep(params);
        // 上一步骤
        PdaUtils.getLastStep(params);
        // expectNextStep为空异常
        if (StringUtils.isEmpty(expectNextStep)) {
            // A blank next_step from the service is an error, raised with the parameter-is-null
            // message naming next_step.
            throw new CheckException(String.format(messageHelper.get("common.parameter.value.is.null"), "next_step"));
        }
        // Each expected step maps to one builder. A value that matches none of them leaves result
        // untouched, so the client gets no new screen.
        if (StringUtils.equals(expectNextStep, "input_qty_to_qd")) {
            // 输入缺点补充数量
            this.createInputQtyToQdHtmlAfterNewLpn(params, result);
        } else if (StringUtils.equals(expectNextStep, "input_qty_to_whole_borrow")) {
            // 输入整盘借料数量
            this.createInputQtyToWholeBorrowHtmlAfterNewLpn(params, result);
        } else if (StringUtils.equals(expectNextStep, "scan_feeder_code")) {
            // 扫描feeder code
            this.createScanFeederCodeHtmlAfterNewLpn(params, result);
        } else if (StringUtils.equals(expectNextStep, "scan_feeder_code_to_validate")) {
            // 扫描feeder code并验证
            this.createScanFeederCodeToValidateHtmlAfterNewLpn(params, result);
        } else if (StringUtils.equals(expectNextStep, "scan_next_feeder_code")) {
            // 扫描下一个feeder code
            this.createScanNextFeederHtmlAfterNewLpn(false, params, result);
        } else if (StringUtils.equals(expectNextStep, "scan_next_lpn")) {
            // 扫描下一个新lpn
            this.createScanNextLpnHtmlAfterNewLpn(params, result);
        } else if (StringUtils.equals(expectNextStep, "save")) {
            // 不需要再扫描下一个lpn
            params.setString("current_step", "save");
            // Rather than rendering a screen, this rewrites current_step to save and re-enters
            // mtrlFillUp, so the save runs within the same request. A ClientConfirmException
            // thrown there is converted by that nested call's catch and returned through result.
            this.mtrlFillUp(params, result);
        }
    }
    
    /**
     * 保存后，返回到原lpn步奏，返回HTML VO
     * 
     * @param params
     * @param result
     */
    private void createSaveInfoHtmlAfterSave(DataRow params, DataRow result) {
        // The warning and material panels are present but hidden. The page therefore carries the
        // same warning_info and mtrl_info panel names as the old-LPN scan screen built after a
        // warning selection, with nothing shown in them.
        InfoComponent warningInfoComponent = new InfosComponentHandler().build();
        warningInfoComponent.setName("warning_info").setHide("y");

        InfoComponent mtrlInfoComponent = new InfosComponentHandler().build();
        mtrlInfoComponent.setName("mtrl_info").setHide("y");

        Params tmpData = new Params();

        // 页面显示上次操作信息
        InfoComponent historyInfo = new InfosComponentHandler().build();
        historyInfo.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");

        // All three rows are dereferenced without null checks, so the slot, old-LPN and new-LPN
        // rows must all be in params by the time save completes.
        DataRow choosedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
        DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
        DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);

        String orgCode = newLpnBsMnLpnRow.getString("org_code");
        String lpn = newLpnBsMnLpnRow.getString("lpn");
        String mtrlCode = newLpnBsMnLpnRow.getString("mtrl_code");
        // Material name and description are not on the LPN row itself and are looked up by the new
        // LPN's organisation, LPN and material code.
        DataRow newLpnMtrlInfoRow = smtMtrlFillUpService.getLpnMtrlInfo(orgCode, lpn, mtrlCode);

        historyInfo.addInfo(columnNameWith("org_code"), params.getString("org_code"), "org_code");
        historyInfo.addInfo(columnNameWith("mes_old_lpn"), params.getString("old_lpn"), "old_lpn");
        historyInfo.addInfo(columnNameWith("lpn_mp_stat"),
                columnMapHelper.getColumnValueName("lpn_mp_stat", oldLpnBsMnLpnRow.getString("lpn_mp_stat")),
                "old_lpn_mp_stat");
        historyInfo.addInfo(columnNameWith("pl_code"), choosedSlPosCodeRow.getString("pl_code"), "old_pl_code");
        historyInfo.addInfo(columnNameWith("mo_code"), choosedSlPosCodeRow.getString("mo_code"), "old_mo_code");
        historyInfo.addInfo(columnNameWith("dev_code"), choosedSlPosCodeRow.getString("dev_code"), "old_dev_code");
        historyInfo.addInfo(columnNameWith("sub_code"), choosedSlPosCodeRow.getString("sub_code"), "old_sub_code");
        historyInfo.addInfo(columnNameWith("pos_code"), choosedSlPosCodeRow.getString("pos_code"), "old_pos_code");

        historyInfo.addInfo(messageHelper.get("common.ui.pda.newlpn"), newLpnBsMnLpnRow.getString("lpn"), "new_lpn");
        historyInfo.addInfo(columnNameWith("ld_qty"), newLpnBsMnLpnRow.getNumeric("remain_qty"), "new_remain_qty");
        historyInfo.addInfo(columnNameWith("mtrl_code"), newLpnBsMnLpnRow.getString("mtrl_code"), "new_mtrl_code");
        historyInfo.addInfo(columnNameWith("mtrl_name"), newLpnMtrlInfoRow.getString("mtrl_name"), "new_mtrl_name");
        historyInfo.addInfo(columnNameWith("mtrl_desc"), newLpnMtrlInfoRow.getString("mtrl_desc"), "new_mtrl_desc");

        // Reuses the difference panel builder only for its entries. The temporary name "tmp" is
        // discarded because each entry is copied into the history panel.
        InfoComponent tmpComponent = this.appendDiffLpnMpStatInfo("tmp", params);
        if (null != tmpComponent && !CollectionUtils.isEmpty(tmpComponent.getInfos())) {
            tmpComponent.getInfos().forEach(x -> historyInfo.addInfo(x));
        }

        // 弹出成功提示信息框
        DialogComponent successDialog = new DialogComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_old_lpn");
        // The success dialog occupies the page's single dialog slot, so a pending pole_value tip
        // is passed as pole_value_tip_msg in the dialog's temporary data.
        // createPoleValueTipComponent also clears the tip and sets the shown flag.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                tmpData.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
            }
        }
        successDialog.setTempData(tmpData);
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.addInfoComponent(historyInfo);
        pdaHtmlVo.addInfoComponent(warningInfoComponent);
        pdaHtmlVo.addInfoComponent(mtrlInfoComponent);
        pdaHtmlVo.setDialogComponent(successDialog);
        String lastStep = "select_org_code";
        String currentStep = "scan_old_lpn";
        String nextStep = "scan_new_lpn";
        String retunStep = "scan_old_lpn";
        // The step order is last, current, next, then return. Back from this screen goes to
        // organisation selection, and the next submission is treated as a new-LPN scan.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);
        // The select-organisation button appears only when the user may choose among more than one
        // organisation. With a single organisation it would have nothing to offer.
        Collection<String> orgList = authorityHelper.getOrgList("select");
        if (orgList.size() == 1) {
            pdaHtmlVo.addShowButtonComponent(BUTTON_WARNING);
        } else {
            pdaHtmlVo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_WARNING);
        }
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }
    
    /**
    * 进入开始步骤返回HTML VO
    * 
    * @param params
    * @param result
    */
   private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
       // This vo receives the hidden buttons from allButton, but in the single-organisation branch
       // it is never written to result.
       PdaHtmlVo vo = new PdaHtmlVo();
       Collection<String> orgList = authorityHelper.getOrgList("select");
       // 添加所有按钮(默认隐藏)
       this.allButton(vo);
       // Exactly one organisation skips the selection screen. The only organisation code goes into
       // params, is checked against ims_org (9L is passed through as given), and the step fields
       // are set so that mtrlFillUp's recursive call enters select_org_code.
       if (orgList.size() == 1) {
           // 当有多个组织时显示选择所属组织步骤，当一个组织时候不显示
           params.setString("select_org_skip_to_next", "y");
           // 如果只有一条,直接使用这条记录进行下一步，略过公司选择
           params.setString("org_code", CoreUtils.getAnyOne(orgList));
           // 验证公司代码
           checkHelper.checkData("ims_org", params, 9L);
           String currentStep = "select_org_code";
           params.setString("current_step", currentStep);
           params.setString("next_step", "scan_old_lpn");
           params.setString("last_step", currentStep);
           // Returns without calling convertToStepVueJsonObj. The screen for this request comes
           // from the recursive call in mtrlFillUp, not from here.
           return;
       } else {
           // 选择组织代码表单
           FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                   .addComponent(new SelectorBoxComponentHandler().build()
                           .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                           .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
                           .setRequire("y").setTriggerOverride("enter").setValueType("s"));
           // With several organisations a required selector is shown, defaulted to the user's
           // default organisation. The next step is scan_old_lpn, and only the next button is
           // visible.
           vo.setFormComponent(formComponent);
           String currentStep = "select_org_code";
           String nextStep = "scan_old_lpn";
           vo.addStep(currentStep, currentStep, nextStep, currentStep);
           vo.addShowButtonComponent(BUTTON_NEXT);
           PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
       }
   }
   
   /**
    * 进入预警选择MO步骤
    * 
    * @param params
    * @param result
    */
   private void createWarningSelectMoHtmlAfterSelectOrg(DataRow params, DataRow result) {
       //显示为组织
       InputComponent spanOrgCode = new SpanComponentHandler().build().setLabel(columnNameWith("org_code"))
               .setName("org_code").setDefaultValue(params.getString("org_code"));

       // Line and MO selectors are both required, so the user must pick the line and MO whose
       // warnings should be listed before moving on.
       SelectorBoxComponent selectorPlCode = new SelectorBoxComponentHandler().build()
               .setLabel(columnNameWith("pl_code")).setName("pl_code")
               .setSelectorCode("bs_pl").setRequire("y").setValueType("s");

       SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
               .setLabel(columnNameWith("mo_code")).setName("mo_code")
               .setSelectorCode("bs_mo").setRequire("y").setValueType("s");

       FormComponent form = new FormComponentHandler().build();
       // lpn_qrcode_find_mo
       form.setLabel("").setName("warningSelectMoForm");
       // The optional lpn_qrcode_find_mo field is submitted on enter and is cleared after each
       // submission through addClearComponent below.
       form.addComponent(spanOrgCode).addComponent(selectorPlCode).addComponent(selectorMoCode)
               .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("mes.msg.0415"))
                       .setName("lpn_qrcode_find_mo").setRequire("n").setTrigger("enter").setFocus("y"));
       form.addClearComponent("lpn_qrcode_find_mo");
       String currentStep = "warning_select_mo";
       String nextStep = "warning_details_table";

       PdaHtmlVo vo = new PdaHtmlVo();
       // Last, current and return all point back to this step. Only a submission advances the
       // wizard, to warning_details_table.
       vo.addStep(currentStep, currentStep, nextStep, currentStep);
       vo.setFormComponent(form);
       vo.addShowButtonComponent(BUTTON_BACK, BUTTON_NEXT);
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
   }

   /**
    * 选择预警行步骤
    * 
    * @param warningTable
    * @param params
    * @param result
    */
   private void createWarningDetailsTableHtmlAfterSelectWarningMo(DataTable warningTable, DataRow params,
           DataRow result) {
       // Each column is added with "n" as its second argument. The columns list the slot,
       // material, remaining quantities and times, dosage and loading date of each warning.
       TableComponent table = new TableComponentHandler().build();
       // 预警记录
       table.setBaseData("table", messageHelper.get("smt.msg.0711"), TABLE_NAME_WARNING_DETAILS_TABLE);
       
       //添加列模型
       table.addColModel("mtrl_code", "n", null, null);
       table.addColModel("dev_code", "n", null, null);
       table.addColModel("sub_code", "n", null, null);
       table.addColModel("pos_code", "n", null, null);
       table.addColModel("remain_qty", "n", null, null);
       table.addColModel("remain_prod_qty", "n", null, null, messageHelper.getColumn("remain_prod_qty"));
       // The remaining production time header is the column name followed by a second message,
       // since the value is shown in a derived time form.
       table.addColModel("remain_prod_time", "n", null, null,
               messageHelper.getColumn("remain_prod_time") + messageHelper.get("smt.msg.0732"));
       table.addColModel("dosage", "n", null, null);
       table.addColModel("main_code", "n", null, null);
       table.addColModel("ld_date", "n", null, null);
       table.addColModel("is_share", "n", null, null);
       // Gives the table a URL for reloading its rows, alongside the caching set next. That is why
       // the pos_type filter in getMtrlFillUpWarningDetailsTable must match the one used in
       // mtrlFillUp.
       table.setUrl("smt/smtMaterialManage/mtrlFillUp/warningTable");
       // 设置页面缓存
       table.setIsCache("y");
       
       List<DataRowImpl> rows = warningTable.getRows();
       // The rows are copied into a new list because a List<DataRowImpl> cannot be passed where a
       // List<DataRow> is expected, as Java generics are invariant.
       List<DataRow> collect = new ArrayList<>(rows);
       table.setRows(collect);

       PdaHtmlVo vo = new PdaHtmlVo();
       vo.addTableComponent(table);
       String lastStep = "warning_select_mo";
       String currentStep = "warning_details_table";
       String nextStep = "scan_old_lpn";
       String retunStep = "warning_select_mo";
       vo.addStep(lastStep, currentStep, nextStep, retunStep);

       // Select MO jumps back to the MO form, refresh reloads the table, and next submits the
       // chosen warning row.
       vo.addShowButtonComponent(BUTTON_SELECT_MO, BUTTON_REFRESH, BUTTON_NEXT);
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
   }

   /**
    * 选择预警记录后扫描原lpn步骤
    * 
    * @param params
    * @param result
    */
   private void createScanOldLpnHtmlAfterSelectWarningRecord(DataRow params, DataRow result) {
       FormComponent formComponent = new FormComponentHandler().build();
       formComponent.setLabel("").setName("lpnForm").setScanForm("y")
               .addComponent(new TextBoxComponentHandler().build().setLabel(
                       messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("smt.msg.0879")))
                       .setName("old_lpn_qrcode").setFocus("y").setTriggerOverride("enter")
                       .setAfterToolBtnFnOverride("submitNextStep"));

       InfoComponent orgCodeComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
       orgCodeComponent.addInfo(columnNameWith("org_code"), params.getString("org_code"), "org_code");

       // Reads pl_code and mo_code from params, which at this point hold the line and MO chosen on
       // the warning MO form.
       InfoComponent infoComponent = this.appendWarningInfo("warning_info", params);

       DataTable tableNameWarningDetailsTable = params.getObject(TABLE_NAME_WARNING_DETAILS_TABLE,
               DataTable.class);
       // Uses the first row of the submitted warning table as the chosen record, so the table must
       // be non-empty here.
       DataRow warningDetailsRow = tableNameWarningDetailsTable.get(0);

       DataRow p = DataRowImpl.create();
       // The lookup parameters start from the organisation and MO in params, and all fields of the
       // chosen warning row are added after them.
       p.addAll(params, "org_code", "mo_code");
       p.addAll(warningDetailsRow);
       DataTable posCodeAllMtrlInfoTable = smtMtrlFillUpService.getPosCodeAllMtrlCodeInfo(p);
       // Lists every material code, with its SKU where present, that may be loaded on the warned
       // slot, so the user can see what to scan.
       InfoComponent mtrlInfoComponent = this.appendAllMtrlInfo(posCodeAllMtrlInfoTable);

       PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
       pdaHtmlVo.setFormComponent(formComponent);
       pdaHtmlVo.addInfoComponent(orgCodeComponent).addInfoComponent(infoComponent).addInfoComponent(mtrlInfoComponent);
       String lastStep = "select_org_code";
       String currentStep = "scan_old_lpn";
       String nextStep = "scan_new_lpn";
       String retunStep = "scan_old_lpn";
       pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);
       Collection<String> orgList = authorityHelper.getOrgList("select");
       if (orgList.size() == 1) {
           pdaHtmlVo.addShowButtonComponent(BUTTON_WARNING);
       } else {
           pdaHtmlVo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_WARNING);
       }
       PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
   }

   
   /**
    * 选择组织代码后步骤
    * 
    * @param params
    * @param result
    */
   private void createScanOldLpnHtmlAfterSelectOrg(DataRow params, DataRow result) {

       FormComponent formComponent = new FormComponentHandler().build();
       
       // The combo box controlling the side-store move is shown only when the organisation has a
       // non-empty value for this setting. If the value is empty the box is hidden and left
       // without a default.
       String bsp187Val = this.smtMtrlFillUpService.getBsp187Val(params.getString("org_code"));
       String swhOptSideIsShow = "n";
       int swhOptSideDefVal = 0;
       
       if (StringUtils.isEmpty(bsp187Val)) {
           
         swhOptSideIsShow = "n";
         swhOptSideDefVal = 0;
       } else {
           swhOptSideIsShow = "y";
           DataRow p = DataRowImpl.create();
           p.setObject("org_code", params.getObject("org_code"));
           p.setObject("menu_code", requestHelper.getMenuCode());
           // When shown, the box's default comes from the user's local parameters for this
           // organisation and menu, if swh_opt_side is stored there. Otherwise the default stays
           // 0, which createOnlineStoreOutCombox treats as no default.
           DataRow bsLocalPrmRow = this.smtMtrlFillUpService.getBsLocalPrm(p);
           if (null != bsLocalPrmRow&& bsLocalPrmRow.exists("swh_opt_side")) {
               swhOptSideDefVal = bsLocalPrmRow.getInt("swh_opt_side");
           }
       }
       
       
       // 线边库第一个下拉框
       CheckBoxComponent onlineStoreMtrlFirstCheckBox = createOnlineStoreOutCombox(swhOptSideIsShow, swhOptSideDefVal);

       // The form name lpnForm and the field old_lpn_qrcode are what the scan_old_lpn case
       // receives when the user scans. The combo box value arrives in the same submission as
       // swh_opt_side.
       formComponent.setLabel("").setName("lpnForm").setScanForm("y")
               .addComponent(new TextBoxComponentHandler().build().setLabel(
                       messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("smt.msg.0879")))
                       .setName("old_lpn_qrcode").setFocus("y").setTriggerOverride("enter")
                       .setAfterToolBtnFnOverride("submitNextStep"))
               .addComponent(onlineStoreMtrlFirstCheckBox);

       // 页面显示扫描基本信息--选择公司代码信息
       InfoComponent infoComponent = new AppendInfosComponentHandler().build();
       infoComponent.addInfo(columnNameWith("org_code"), params.getString("org_code"), "org_code");
       infoComponent.setLabel("").setName("scanInfo");
       // 上一个步骤
       String lastStep = params.getString("last_step");
       // 页面显示Vo
       PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
       // 跳过了选择组织代码步骤时，添加所有按钮
       if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
           // On the skip path this screen is the first one the client sees, so the full set of
           // hidden buttons is attached here. Later screens only name buttons to show.
           this.allButton(pdaHtmlVo);
       }
       pdaHtmlVo.setFormComponent(formComponent);
       pdaHtmlVo.addInfoComponent(infoComponent);
       String currentStep = "scan_old_lpn";
       String nextStep = "scan_new_lpn";
       String retunStep = "scan_old_lpn";
       // lastStep is taken from params, which the single-organisation shortcut sets to
       // select_org_code. With several organisations it is whatever last step the client sent.
       pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);
       // 如果有选择公司按钮的话
       PdaUtils.addShowReturnButton(pdaHtmlVo, params, "selectOrgButton");
       pdaHtmlVo.addShowButtonComponent(BUTTON_WARNING);
       PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);

   }

   /**
    * 扫描原lpn后步骤(进入选择料位步骤)
    * 
    * @param slTable
    * @param params
    * @param result
    */
   private void createSelectedSlTableHtmlAfterScanOldLpn(DataTable slTable, DataRow params, DataRow result) {

       // Lists the line, MO, machine, sub-position and slot for each location where the scanned
       // old LPN could sit, so the user can pick one.
       TableComponent table = new TableComponentHandler().build();
       // 设备详细信息
       table.setBaseData("table", messageHelper.get("bs.msg.0249"), TABLE_NAME_SELECTED_SL_TABLE);
       
       //添加列模型
       table.addColModel("pl_code", "n", null, null);
       table.addColModel("mo_code", "n", null, null);
       table.addColModel("dev_code", "n", null, null);
       table.addColModel("sub_code", "n", null, null);
       table.addColModel("pos_code", "n", null, null);
       
       table.setIsCache("y");

       List<DataRowImpl> rows = slTable.getRows();
       List<DataRow> collect = new ArrayList<>(rows);
       table.setRows(collect);

       PdaHtmlVo vo = new PdaHtmlVo();
       vo.addTableComponent(table);
       String lastStep = "scan_old_lpn";
       String currentStep = "selected_sl_pos_code";
       // The current step is selected_sl_pos_code, which is the case mtrlFillUp uses on
       // submission. Back and return both go to the old-LPN scan.
       String nextStep = "scan_old_lpn";
       String retunStep = "scan_old_lpn";
       vo.addStep(lastStep, currentStep, nextStep, retunStep);
       vo.addShowButtonComponent(BUTTON_LAST, BUTTON_NEXT);
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
   }

   
   /**
    * 扫描原lpn后步骤(选择料位后或未选)
    * 
    * @param params
    * @param result
    */
   private void createScanNewLpnHtmlAfterScanOldLpn(DataRow onlineStoreOutResult, DataRow params, DataRow result) {
       
       // The service decides whether the next-feeder checkbox is shown. On this screen its default
       // is never set, so it starts unticked even when visible.
       boolean visable = smtMtrlFillUpService.isShowScanNextFeederCheckbox(params);
       
       CheckBoxComponent checkBoxScanNextFeederCode = createScanNextFeederCodeCheckBox();
       
       FormComponent formComponent = new FormComponentHandler().build();
       formComponent.addComponent(checkBoxScanNextFeederCode);
       formComponent.setLabel("").setName("lpnForm").setScanForm("y");
       if (visable) {
           checkBoxScanNextFeederCode.setHide("n");
       }
       formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(
               messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.newlpnqrcode")))
               .setName("new_lpn_qrcode").setFocus("y").setTriggerOverride("enter")
               .setAfterToolBtnFnOverride("submitNextStep"));

       // 显示选择料号信息
       InfoComponent oldLpnInfo = this.appendOldLpnInfo("scanInfo", params);
       // Repeats the user's chosen side-store operation in the old-LPN panel, shown by its mapped
       // display name.
       if (params.existsAndNotEmpty("swh_opt_side")) {
           int swhOptSide =  params.getInt("swh_opt_side");
           oldLpnInfo.addInfo(columnNameWith("swh_opt_side"), 
                   columnMapHelper.getColumnValueName("swh_opt_side", swhOptSide), 
                   "swh_opt_side");
       }
       // 隐藏预警信息
       InfoComponent hiddenWarningInfo = new AppendInfosComponentHandler().build();
       hiddenWarningInfo.setName("warning_info");
       hiddenWarningInfo.setHide("y");

       // 当前可选物料代码
       DataTable posCodeAllMtrlCodeInfoTable = new DataTable();
       // Without a chosen slot the table stays empty, and appendAllMtrlInfo then returns a
       // material panel that has only its label.
       if (params.existsAndNotEmpty("selected_sl_pos_code_row")) {
           DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
           DataRow p = DataRowImpl.create();
           p.setObject("org_code", params.getObject("org_code"));
           p.setObject("mo_code", selectedSlPosCodeRow.getObject("mo_code"));
           p.setObject("dev_code", selectedSlPosCodeRow.getObject("dev_code"));
           p.setObject("sub_code", selectedSlPosCodeRow.getObject("sub_code"));
           p.setObject("pos_code", selectedSlPosCodeRow.getObject("pos_code"));
           posCodeAllMtrlCodeInfoTable = smtMtrlFillUpService.getPosCodeAllMtrlCodeInfo(p);
       }

       InfoComponent mtrlInfoComponent = this.appendAllMtrlInfo(posCodeAllMtrlCodeInfoTable);

       String currentStep = "scan_new_lpn";
       String nextStep = "scan_new_lpn";
       String lastStep = "scan_old_lpn";
       PdaHtmlVo vo = new PdaHtmlVo();
       // Next equals current, so submitting the new-LPN scan re-enters scan_new_lpn. The service's
       // next_step then decides which screen follows.
       vo.addStep(lastStep, currentStep, nextStep, currentStep);
       vo.setFormComponent(formComponent);
       vo.addInfoComponent(oldLpnInfo).addInfoComponent(hiddenWarningInfo).addInfoComponent(mtrlInfoComponent);
       Collection<String> orgList = authorityHelper.getOrgList("select");

       if (orgList.size() == 1) {
           vo.addShowButtonComponent(BUTTON_LAST);
       } else {
           vo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_LAST);
       }
       
       // 进行线边库out出库的消息
       if (null != onlineStoreOutResult) {
           // The side-store move result can add two things: a short notification naming the line,
           // store device and LPN, and an info panel describing the move.
           DialogComponent outTipDialog = null;
           
           DataRow dsLocBindRow = onlineStoreOutResult.getObject("ds_loc_bind_row", DataRow.class);

           // The notification is shown only when the move returned a non-empty binding row. It is
           // set to close itself after 2000 through setCloseTime.
           if (null != dsLocBindRow && !dsLocBindRow.isEmpty()) {
               String plCode = dsLocBindRow.getString("pl_code");
               String swhDevCode = dsLocBindRow.getString("swh_dev_code");
               String lpn = dsLocBindRow.getString("lpn");
               String outMsg = messageHelper.getAsFormat("smt.msg.1396", new Object[] { plCode, swhDevCode, lpn });
               outTipDialog = new DialogComponentHandler().build();
               outTipDialog.setTag("notify");
               outTipDialog.setMessage(outMsg);
               outTipDialog.setCloseTime(2000);
               vo.setDialogComponent(outTipDialog);
           }

           // The panel is added whenever a side-store operation was chosen, even with no binding
           // row. In that case appendOnlineStoreInfo shows a single no-material entry instead of
           // the LPN details.
           if (params.existsAndNotEmpty("swh_opt_side")) {
               // 添加线边库操作信息
               String onlineInfoMsg =  messageHelper.get("smt.msg.1461");
               InfoComponent onlineStoreInfoComponent = this.appendOnlineStoreInfo(onlineInfoMsg, dsLocBindRow);
               vo.addInfoComponent(onlineStoreInfoComponent);
           }

       }
       
       
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
   }

   /**
    * 扫描新lpn后步骤(输入缺点数量)
    * 
    * @param params
    * @param result
    */
   private void createInputQtyToQdHtmlAfterNewLpn(DataRow params, DataRow result) {
       boolean visable = smtMtrlFillUpService.isShowScanNextFeederCheckbox(params);
       // Visibility and automatic ticking come from separate service checks. Automatic ticking
       // matters only when the box is visible.
       boolean autoCheck = smtMtrlFillUpService.isAutoCheckScanNextFeederCheckbox(params);
       CheckBoxComponent comBoxScanNextFeederCode = createScanNextFeederCodeCheckBox();
       
       // 缺点
       String qdMsg = messageHelper.get("smt.msg.1311");
       // 请填写缺点数量
       String inputQtyMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", qdMsg);
       FormComponent formComponent = new FormComponentHandler().build();
       formComponent.addComponent(comBoxScanNextFeederCode);
       formComponent.setLabel("").setName("qtyToQdForm").setScanForm("y")
               .addComponent(new NumberComponentHandler().build().setLabel(inputQtyMsg).setName("qty_to_qd")
                       .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

       // A visible box is unhidden and pre-ticked when auto-check applies. A box that is not shown
       // is forced to "n" and hidden, so it never defaults to ticked.
       if (visable) {
           
           if (autoCheck) {
               comBoxScanNextFeederCode.setDefaultValue("y");

           }
           comBoxScanNextFeederCode.setHide("n");
           
       } else {
           comBoxScanNextFeederCode.setDefaultValue("n");
           comBoxScanNextFeederCode.setHide("y");
           
       }

       // 页面显示基本信息--新lpn信息及差额信息
       InfoComponent infoComponent = this.appendNewLpnInfo("scanInfo", params);
       InfoComponent diffLpnStatInfo = this.appendDiffLpnMpStatInfo("scanInfo", params);
       // The difference panel's entries, such as the entered quantity and any feeder or next LPN,
       // are merged into the new-LPN panel so that one panel shows both.
       diffLpnStatInfo.getInfos().forEach(x -> infoComponent.addInfo(x));
       String currentStep = "input_qty_to_qd";
       String nextStep = "input_qty_to_qd";
       String lastStep = "scan_new_lpn";
       PdaHtmlVo vo = new PdaHtmlVo();
       vo.addStep(lastStep, currentStep, nextStep, currentStep);
       vo.setFormComponent(formComponent).addInfoComponent(infoComponent);

       // pole_value弹出提示信息
       if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
           // The pole_value tip is shown at most once per params. The flag is set below even when
           // no tip existed, so later screens using the same params skip this check.
           DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
           if (null != poleValueTipComponent) {
               vo.setDialogComponent(poleValueTipComponent);
           }
           params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
       }

       Collection<String> orgList = authorityHelper.getOrgList("select");
       if (orgList.size() == 1) {
           vo.addShowButtonComponent(BUTTON_LAST);
       } else {
           vo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_LAST);
       }
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
   }

   /**
    * 输入借料数量后步骤
    * 
    * @param params
    * @param result
    */
   private void createInputQtyToWholeBorrowHtmlAfterNewLpn(DataRow params, DataRow result) {
       boolean visable = smtMtrlFillUpService.isShowScanNextFeederCheckbox(params);
       boolean autoCheck = smtMtrlFillUpService.isAutoCheckScanNextFeederCheckbox(params);
       
       CheckBoxComponent comBoxScanNextFeederCode = createScanNextFeederCodeCheckBox();

       FormComponent formComponent = new FormComponentHandler().build();
       formComponent.addComponent(comBoxScanNextFeederCode);
       // 缺点
       String qdMsg = messageHelper.get("smt.msg.1311");
       // 请填写缺点数量
       String inputQtyMsg = messageHelper.getAsFormat("common.ui.pda.pleaseinput", qdMsg);
       // Same layout as the shortfall quantity form, but the number is submitted as
       // qty_to_whole_borrow. That is the field the input_qty_to_whole_borrow case and
       // appendDiffLpnMpStatInfo read.
       formComponent.setLabel("").setName("qtyToWholeBorrowForm").setScanForm("y")
               .addComponent(new NumberComponentHandler().build().setLabel(inputQtyMsg)
                       .setName("qty_to_whole_borrow").setFocus("y").setTriggerOverride("enter")
                       .setAfterToolBtnFnOverride("submitNextStep"));

       // 页面显示基本信息--新lpn信息及差额信息
       InfoComponent infoComponent = this.appendNewLpnInfo("scanInfo", params);
       InfoComponent diffLpnStatInfo = this.appendDiffLpnMpStatInfo("scanInfo", params);

       diffLpnStatInfo.getInfos().forEach(x -> infoComponent.addInfo(x));

       if (visable) {
           if (autoCheck) {
               comBoxScanNextFeederCode.setDefaultValue("y");
           }
           comBoxScanNextFeederCode.setHide("n");
       } else {
           comBoxScanNextFeederCode.setDefaultValue("n");
           comBoxScanNextFeederCode.setHide("y");
       }

       String currentStep = "input_qty_to_whole_borrow";
       String nextStep = "input_qty_to_whole_borrow";
       String lastStep = "scan_new_lpn";
       PdaHtmlVo vo = new PdaHtmlVo();
       vo.addStep(lastStep, currentStep, nextStep, currentStep);
       vo.setFormComponent(formComponent).addInfoComponent(infoComponent);
       // pole_value弹出提示信息
       if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
           DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
           if (null != poleValueTipComponent) {
               vo.setDialogComponent(poleValueTipComponent);
           }
           params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
       }
       Collection<String> orgList = authorityHelper.getOrgList("select");
       if (orgList.size() == 1) {
           vo.addShowButtonComponent(BUTTON_LAST);
       } else {
           vo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_LAST);
       }
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

   }

   /**
    * 扫描新lpn后步骤(扫描feeder code)
    * 
    * @param params
    * @param result
    */
   private void createScanFeederCodeHtmlAfterNewLpn(DataRow params, DataRow result) {
       boolean visable = smtMtrlFillUpService.isShowScanNextFeederCheckbox(params);
       boolean autoCheck = smtMtrlFillUpService.isAutoCheckScanNextFeederCheckbox(params);
       
       CheckBoxComponent comBoxScanNextFeederCode = createScanNextFeederCodeCheckBox();
       // The user's earlier checkbox choice is kept. An absent or empty value counts as "n", and
       // "y" keeps the box pre-ticked on redisplay even when auto-check does not apply.
       String scanNextFeederCode = params.existsAndNotEmpty("scan_next_feeder_code")
               ? params.getString("scan_next_feeder_code")
               : "n";
       FormComponent formComponent = new FormComponentHandler().build();
       formComponent.addComponent(comBoxScanNextFeederCode);
       formComponent.setLabel("").setName("feederCodeForm").setScanForm("y")
               .addComponent(new TextBoxComponentHandler().build()
                       .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                               messageHelper.getColumn("feeder_code")))
                       .setName("feeder_code").setFocus("y").setTriggerOverride("enter")
                       .setAfterToolBtnFnOverride("submitNextStep"));

       // 页面显示基本信息--新lpn信息及差额信息
       InfoComponent infoComponent = this.appendNewLpnInfo("scanInfo", params);
       InfoComponent diffLpnStatInfo = this.appendDiffLpnMpStatInfo("scanInfo", params);
       diffLpnStatInfo.getInfos().forEach(x -> infoComponent.addInfo(x));
       if (visable) {
           // Pre-ticked when either the service's auto-check rule holds or the user ticked it
           // before. For example, auto-check false and a previous "y" still give a default of "y".
           if (autoCheck || "y".equals(scanNextFeederCode)) {
               comBoxScanNextFeederCode.setDefaultValue("y");
           }
           comBoxScanNextFeederCode.setHide("n");
           
       } else {
           comBoxScanNextFeederCode.setDefaultValue("n");
           comBoxScanNextFeederCode.setHide("y");
           
       }

       String currentStep = "scan_feeder_code";
       String nextStep = "scan_feeder_code";
       String lastStep = "scan_new_lpn";
       PdaHtmlVo vo = new PdaHtmlVo();
       vo.addStep(lastStep, currentStep, nextStep, currentStep);
       vo.setFormComponent(formComponent).addInfoComponent(infoComponent);
       // pole_value弹出提示信息
       if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
           DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
           if (null != poleValueTipComponent) {
               vo.setDialogComponent(poleValueTipComponent);
           }
           params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
       }
       Collection<String> orgList = authorityHelper.getOrgList("select");
       if (orgList.size() == 1) {
           vo.addShowButtonComponent(BUTTON_LAST);
       } else {
           vo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_LAST);
       }
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

   }
   
   /**
    * 扫描新lpn后，扫描feeder code并验证步骤
    * 
    * @param params
    * @param result
    */
   private void createScanFeederCodeToValidateHtmlAfterNewLpn(DataRow params, DataRow result) {
       // Builds the same layout as the plain feeder-code screen. Validation of the scanned feeder
       // happens in the service when the scan_feeder_code case runs.
       boolean visable = smtMtrlFillUpService.isShowScanNextFeederCheckbox(params);
       boolean autoCheck = smtMtrlFillUpService.isAutoCheckScanNextFeederCheckbox(params);
       CheckBoxComponent comBoxScanNextFeederCode = createScanNextFeederCodeCheckBox();
       String scanNextFeederCode = params.existsAndNotEmpty("scan_next_feeder_code")
               ? params.getString("scan_next_feeder_code")
               : "n";
       FormComponent formComponent = new FormComponentHandler().build();
       formComponent.addComponent(comBoxScanNextFeederCode);
       formComponent.setLabel("").setName("feederCodeForm").setScanForm("y")
               .addComponent(new TextBoxComponentHandler().build()
                       .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                               messageHelper.getColumn("feeder_code")))
                       .setName("feeder_code").setFocus("y").setTriggerOverride("enter")
                       .setAfterToolBtnFnOverride("submitNextStep"));

       // 页面显示基本信息--新lpn信息及差额信息
       InfoComponent infoComponent = this.appendNewLpnInfo("scanInfo", params);
       InfoComponent diffLpnStatInfo = this.appendDiffLpnMpStatInfo("scanInfo", params);
       diffLpnStatInfo.getInfos().forEach(x -> infoComponent.addInfo(x));


       if (visable) {
           if (autoCheck || "y".equals(scanNextFeederCode)) {
               comBoxScanNextFeederCode.setDefaultValue("y");
           }
           comBoxScanNextFeederCode.setHide("n");
       } else {
           comBoxScanNextFeederCode.setDefaultValue("n");
           comBoxScanNextFeederCode.setHide("y");
       }
       
       // Shares the current step scan_feeder_code with the plain feeder screen, so both submit to
       // the same case in mtrlFillUp.
       String currentStep = "scan_feeder_code";
       String nextStep = "scan_feeder_code";
       String lastStep = "scan_new_lpn";
       PdaHtmlVo vo = new PdaHtmlVo();
       vo.addStep(lastStep, currentStep, nextStep, currentStep);
       vo.setFormComponent(formComponent).addInfoComponent(infoComponent);
       // pole_value弹出提示信息
       if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
           DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
           if (null != poleValueTipComponent) {
               vo.setDialogComponent(poleValueTipComponent);
           }
           params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
       }
       Collection<String> orgList = authorityHelper.getOrgList("select");
       if (orgList.size() == 1) {
           vo.addShowButtonComponent(BUTTON_LAST);
       } else {
           vo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_LAST);
       }
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
   }

   /**
    * 扫描下一个Feeder Code 步骤vo
    * 
    * @param params
    * @param result
    */
   private void createScanNextFeederHtmlAfterNewLpn(boolean forceCheck, DataRow params, DataRow result) {
       
       boolean visable = smtMtrlFillUpService.isShowScanNextFeederCheckbox(params);
       boolean autoCheck = false;
       // forceCheck comes from the switch case, where the user explicitly asked for the
       // next-feeder screen. It replaces the service's auto-check rule.
       if (forceCheck) {
           autoCheck = true;
       } else {
           autoCheck = smtMtrlFillUpService.isAutoCheckScanNextFeederCheckbox(params);
       }
       
       CheckBoxComponent comBoxScanNextFeederCode = createScanNextFeederCodeCheckBox();
       FormComponent formComponent = new FormComponentHandler().build();
       
       String scanNextFeederCode = params.existsAndNotEmpty("scan_next_feeder_code")
               ? params.getString("scan_next_feeder_code")
               : "n";

       formComponent.addComponent(comBoxScanNextFeederCode);
       formComponent.setLabel("").setName("nextFeederCodeForm").setScanForm("y")
               .addComponent(new TextBoxComponentHandler().build()
                       .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                               messageHelper.get("smt.msg.0712")))
                       .setName("next_feeder_code").setFocus("y").setTriggerOverride("enter")
                       .setAfterToolBtnFnOverride("submitNextStep"));

       // 页面显示基本信息--新lpn信息及差额信息
       InfoComponent infoComponent = this.appendNewLpnInfo("scanInfo", params);
       
       InfoComponent diffLpnStatInfo = this.appendDiffLpnMpStatInfo("scanInfo", params);
       diffLpnStatInfo.getInfos().forEach(x -> infoComponent.addInfo(x));
       
       if (visable) {
           
           if (autoCheck || "y".equals(scanNextFeederCode)) {
               comBoxScanNextFeederCode.setDefaultValue("y");

           }
           comBoxScanNextFeederCode.setHide("n");
           
       } else {
           comBoxScanNextFeederCode.setDefaultValue("n");
           comBoxScanNextFeederCode.setHide("y");
       }
       
       // 存在force_check时强制勾选
       if (params.existsAndNotEmpty("force_check")) {
           // A non-empty force_check ticks the box after the visibility block, even if that block
           // hid it and set "n". For example, a hidden box with force_check present still defaults
           // to "y".
           comBoxScanNextFeederCode.setDefaultValue("y");
       }
       
       String currentStep = "scan_next_feeder_code";
       String nextStep = "scan_next_feeder_code";

       // sfsl set to "y" makes back return to the feeder-code screen. Any other value or its
       // absence makes back return to the new-LPN scan.
       String sfsl = params.existsAndNotEmpty("sfsl") ? params.getString("sfsl") : null;
       String lastStep = null;
       if (StringUtils.isNotEmpty(sfsl) && StringUtils.equals(sfsl, "y")) {
           lastStep = "scan_feeder_code";
       } else {
           lastStep = "scan_new_lpn";
       }

       PdaHtmlVo vo = new PdaHtmlVo();
       vo.addStep(lastStep, currentStep, nextStep, currentStep);
       vo.setFormComponent(formComponent).addInfoComponent(infoComponent);
       // pole_value弹出提示信息
       if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
           DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
           if (null != poleValueTipComponent) {
               vo.setDialogComponent(poleValueTipComponent);
           }
           params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
       }

       Collection<String> orgList = authorityHelper.getOrgList("select");
       if (orgList.size() == 1) {
           vo.addShowButtonComponent(BUTTON_LAST);
       } else {
           vo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_LAST);
       }
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
   }

   /**
    * 扫描下一个lpn 步骤vo
    * 
    * @param params
    * @param result
    */
   private void createScanNextLpnHtmlAfterNewLpn(DataRow params, DataRow result) {

       // Unlike the other scan builders, this one never pre-ticks the checkbox. A visible box
       // keeps no default, and a hidden one is set to "n".
       boolean visable = smtMtrlFillUpService.isShowScanNextFeederCheckbox(params);
       
       CheckBoxComponent comBoxScanNextFeederCode = createScanNextFeederCodeCheckBox();
       String scanNextFeederCode = params.existsAndNotEmpty("scan_next_feeder_code")
               ? params.getString("scan_next_feeder_code")
               : "n";

       FormComponent formComponent = new FormComponentHandler().build();
       formComponent.addComponent(comBoxScanNextFeederCode);
       formComponent.setLabel("").setName("nextLpnForm").setScanForm("y")
               .addComponent(new TextBoxComponentHandler().build()
                       .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                               messageHelper.get("smt.msg.0713")))
                       .setName("next_lpn_qrcode").setFocus("y").setTriggerOverride("enter")
                       .setAfterToolBtnFnOverride("submitNextStep"));

       // 页面显示基本信息--新lpn信息及差额信息
       InfoComponent infoComponent = this.appendNewLpnInfo("scanInfo", params);
       InfoComponent diffLpnStatInfo = this.appendDiffLpnMpStatInfo("scanInfo", params);

       diffLpnStatInfo.getInfos().forEach(x -> infoComponent.addInfo(x));

       if (visable) {
           comBoxScanNextFeederCode.setHide("n");
       } else {
           comBoxScanNextFeederCode.setDefaultValue("n");
           comBoxScanNextFeederCode.setHide("y");
       }

       String currentStep = "scan_next_lpn";
       String nextStep = "scan_next_lpn";

       // Same back-step rule as the next-feeder screen: "y" returns to feeder-code scanning,
       // anything else to the new-LPN scan.
       String sfsl = params.existsAndNotEmpty("sfsl") ? params.getString("sfsl") : null;
       String lastStep = null;
       if (StringUtils.isNotEmpty(sfsl) && StringUtils.equals(sfsl, "y")) {
           lastStep = "scan_feeder_code";
       } else {
           lastStep = "scan_new_lpn";
       }

       PdaHtmlVo vo = new PdaHtmlVo();
       vo.addStep(lastStep, currentStep, nextStep, currentStep);
       vo.setFormComponent(formComponent).addInfoComponent(infoComponent);
       // pole_value弹出提示信息
       if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
           DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
           if (null != poleValueTipComponent) {
               vo.setDialogComponent(poleValueTipComponent);
           }
           params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
       }

       Collection<String> orgList = authorityHelper.getOrgList("select");
       if (orgList.size() == 1) {
           vo.addShowButtonComponent(BUTTON_LAST);
       } else {
           vo.addShowButtonComponent(BUTTON_SELECT_ORG, BUTTON_LAST);
       }
       PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
   }

   /**
    * 添加原lpn信息组件
    * 
    * @param infoName
    * @param params
    * @return InfoComponent
    */
   private InfoComponent appendOldLpnInfo(String infoName, DataRow params) {
       // Both rows are dereferenced without null checks, so the chosen slot and the old LPN row
       // must already be in params.
       DataRow choosedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
       DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);

       InfoComponent infoComponent = new AppendInfosComponentHandler().build();
       infoComponent.setLabel("").setName(infoName);
       infoComponent.addInfo(columnNameWith("org_code"), params.getString("org_code"), "org_code");
       infoComponent.addInfo(columnNameWith("mes_old_lpn"), params.getString("old_lpn"), "old_lpn");
       // The old LPN's lpn_mp_stat code is shown by its display name from columnMapHelper, not as
       // the raw code.
       infoComponent.addInfo(columnNameWith("lpn_mp_stat"),
               columnMapHelper.getColumnValueName("lpn_mp_stat", oldLpnBsMnLpnRow.getString("lpn_mp_stat")),
               "old_lpn_mp_stat");
       infoComponent.addInfo(columnNameWith("pl_code"), choosedSlPosCodeRow.getString("pl_code"), "old_pl_code");
       infoComponent.addInfo(columnNameWith("mo_code"), choosedSlPosCodeRow.getString("mo_code"), "old_mo_code");
       infoComponent.addInfo(columnNameWith("dev_code"), choosedSlPosCodeRow.getString("dev_code"), "old_dev_code");
       infoComponent.addInfo(columnNameWith("sub_code"), choosedSlPosCodeRow.getString("sub_code"), "old_sub_code");
       infoComponent.addInfo(columnNameWith("pos_code"), choosedSlPosCodeRow.getString("pos_code"), "old_pos_code");
       return infoComponent;
   }
   
   /**
    * 添加线边库出入库的信息
    * 
    * @param infoName
    * @param dsLocBindRow
    * @return InfoComponent
    */
   private InfoComponent appendOnlineStoreInfo(String infoName, DataRow dsLocBindRow) {
       // The panel label comes from a fixed message key. The infoName argument only sets the
       // component name.
       InfoComponent infoComponent = new AppendInfosComponentHandler().build();
       infoComponent.setLabel(messageHelper.getAsFormat("smt.msg.1461"))
       .setName(infoName);
       // 有物料信息
       if (null != dsLocBindRow && !dsLocBindRow.isEmpty()) {
           // The display values come straight from the binding row. lpn_mp_stat is read as an int
           // and mapped to its display name.
           infoComponent.addInfo(columnNameWith("pl_code"), dsLocBindRow.getObject("pl_code"), "pl_code");
           infoComponent.addInfo(columnNameWith("swh_dev_code"), dsLocBindRow.getObject("swh_dev_code"), "swh_dev_code");
           infoComponent.addInfo(messageHelper.get("mes.msg.0393"), dsLocBindRow.getObject("lpn"), "lpn");
           infoComponent.addInfo(columnNameWith("lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat",dsLocBindRow.getInt("lpn_mp_stat")),"lpn_mp_stat");

           infoComponent.addInfo(columnNameWith("mtrl_code"), dsLocBindRow.getObject("mtrl_code"), "mtrl_code");
           infoComponent.addInfo(columnNameWith("mtrl_name"), dsLocBindRow.getObject("mtrl_name"), "mtrl_name");
           infoComponent.addInfo(columnNameWith("mtrl_desc"), dsLocBindRow.getObject("mtrl_desc"), "mtrl_desc");
       } else {
           // 无物料信息
           infoComponent.addInfo("", messageHelper.get("smt.msg.1460"), "no_mtrl");
       }
      
       return infoComponent;
   }

   /**
    * 添加所有物料代码组件
    * 
    * @param posCodeAllMtrlCodeInfoTable
    * @return InfoComponent
    */
   private InfoComponent appendAllMtrlInfo(DataTable posCodeAllMtrlCodeInfoTable) {
       // Always returns a panel named mtrl_info, empty apart from its label when the table has no
       // rows, so screens can add it without checking.
       InfoComponent mtrlInfoComponent = new InfosComponentHandler().build();
       mtrlInfoComponent.setLabel(messageHelper.get("mes.msg.0737")).setName("mtrl_info");
       if (posCodeAllMtrlCodeInfoTable.isNotEmpty()) {
           String mtrlCodeName = columnNameWith("mtrl_code");
           String skuCodeName = columnNameWith("sku_code");
           // One entry per row. With a SKU the label is the two column names joined by "/", and
           // the value is, for example, A1/S9 with key mtrl_codeA1S9. Without a SKU the entry
           // shows A1 under key mtrl_codeA1.
           posCodeAllMtrlCodeInfoTable.forEach(x -> {
               String mtrlCode = x.getString("mtrl_code");
               if (x.existsAndNotEmpty("sku_code")) {
                   String skuCode = x.getString("sku_code");
                   mtrlInfoComponent.addInfo(mtrlCodeName + "/" + skuCodeName,
                           x.getString("mtrl_code") + "/" + x.getString("sku_code"),
                           "mtrl_code" + mtrlCode + skuCode);
               } else {
                   mtrlInfoComponent.addInfo(mtrlCodeName, x.getString("mtrl_code"),
                           "mtrl_code" + mtrlCode);
               }
           });
       }
       return mtrlInfoComponent;
   }

   /**
    * 添加预警信息组件
    * 
    * @param infoName
    * @param params
    * @return InfoComponent
    */
   private InfoComponent appendWarningInfo(String infoName, DataRow params) {
       InfoComponent warningInfo = new AppendInfosComponentHandler().build();
       warningInfo.setName(infoName);
       warningInfo.setLabel(messageHelper.get("smt.msg.1353"));
       // pl_code and mo_code come from params rather than from the warning row.
       warningInfo.addInfo(columnNameWith("pl_code"), params.getString("pl_code"),
               "pl_code");
       warningInfo.addInfo(columnNameWith("mo_code"), params.getString("mo_code"),
               "mo_code");
       // The slot and remaining values are shown only when a warning table is in params, and
       // always from its first row.
       if (params.existsAndNotEmpty(TABLE_NAME_WARNING_DETAILS_TABLE)) {
           DataTable tableNameWarningDetailsTable = params.getObject(TABLE_NAME_WARNING_DETAILS_TABLE,
                   DataTable.class);
           DataRow warningDetailsRow = tableNameWarningDetailsTable.get(0);

           warningInfo.addInfo(columnNameWith("dev_code"), warningDetailsRow.getString("dev_code"),
                   "dev_code");
           warningInfo.addInfo(columnNameWith("sub_code"), warningDetailsRow.getString("sub_code"),
                   "sub_code");
           warningInfo.addInfo(columnNameWith("pos_code"), warningDetailsRow.getString("pos_code"),
                   "pos_code");
           warningInfo.addInfo(columnNameWith("remain_qty"), warningDetailsRow.getString("remain_qty"),
                   "remain_qty");
           warningInfo.addInfo(columnNameWith("remain_prod_qty"), warningDetailsRow.getString("remain_prod_qty"),
                   "remain_prod_qty");
           // A missing or empty remaining production time counts as zero, which toHms turns into
           // 00:00:00.
           BigDecimal remainProdTime = warningDetailsRow.existsAndNotEmpty("remain_prod_time")
                   ? warningDetailsRow.getNumeric("remain_prod_time")
                   : BigDecimal.ZERO;
           String remainProdTimeHms = toHms(remainProdTime);
           warningInfo.addInfo(columnNameWith("remain_prod_time"), remainProdTimeHms, "remain_prod_time");
       }

       return warningInfo;
   }

   // 将小时数转换为时:分:秒格式,负数前加"-"
   private static String toHms(BigDecimal remainProdTime) {
       // The split works on the absolute value and the sign is added back at the end. Negative
       // times therefore show the same digits with a leading "-".
       BigDecimal remainProdTimeAbs = remainProdTime.abs();
       // divideAndRemainder by one gives the whole hours and the fraction. The fraction times 60
       // is split the same way into minutes, and the leftover times 60 gives seconds. For 2.755
       // that is 2, then 45.3 gives 45, then 18.0 gives 18, for 02:45:18.
       BigDecimal[] hourTmpArr = remainProdTimeAbs.divideAndRemainder(BigDecimal.ONE);
       int hour = hourTmpArr[0].intValue();
       BigDecimal tmp = hourTmpArr[1];

       tmp = NumberUtils.multiply(tmp, 60);
       BigDecimal[] minuteTmpArr = tmp.divideAndRemainder(BigDecimal.ONE);
       int minute = minuteTmpArr[0].intValue();

       tmp = minuteTmpArr[1];
       tmp = NumberUtils.multiply(tmp, 60);
       BigDecimal[] secondTmpArr = tmp.divideAndRemainder(BigDecimal.ONE);
       // Every part is truncated, never rounded. For example, 0.99999 hours gives 59 minutes and
       // 59.964 seconds, shown as 00:59:59.
       int second = secondTmpArr[0].intValue();
       // The sign test uses the original value, so even a tiny negative such as -0.0001 hours
       // prints as -00:00:00.
       if (NumberUtils.less(remainProdTime, BigDecimal.ZERO)) {
           return String.format("%s%s:%s:%s", "-", StringUtils.leftPad(hour + "", 2, "0"),
                   StringUtils.leftPad(minute + "", 2, "0"), StringUtils.leftPad(second + "", 2, "0"));
       } else {
           // leftPad only sets a minimum width of two, so 100 hours prints as 100:00:00, not a
           // truncated value.
           return String.format("%s:%s:%s", StringUtils.leftPad(hour + "", 2, "0"),
                   StringUtils.leftPad(minute + "", 2, "0"), StringUtils.leftPad(second + "", 2, "0"));
       }
   }

   /**
    * 添加新lpn信息
    * 
    * @param infoName
    * @param params
    * @return
    */
   private InfoComponent appendNewLpnInfo(String infoName, DataRow params) {
      
       // new_lpn_bs_mn_lpn_row must be in params. Every screen after the new-LPN scan calls this
       // builder and reads it without a null check.
       DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
       
       String orgCode = newLpnBsMnLpnRow.getString("org_code");
       String lpn = newLpnBsMnLpnRow.getString("lpn");
       String mtrlCode = newLpnBsMnLpnRow.getString("mtrl_code");
       // Name and description are fetched separately from the LPN row, using the new LPN's own
       // organisation, LPN and material code.
       DataRow newLpnMtrlInfoRow = smtMtrlFillUpService.getLpnMtrlInfo(orgCode, lpn, mtrlCode);
       InfoComponent newLpnInfo = new AppendInfosComponentHandler().build();
       newLpnInfo.setName(infoName);

       newLpnInfo.addInfo(columnNameWith("org_code"), params.getString("org_code"), "org_code");
       newLpnInfo.addInfo(messageHelper.get("common.ui.pda.newlpn"), newLpnBsMnLpnRow.getString("lpn"), "new_lpn");
       newLpnInfo.addInfo(columnNameWith("lpn_mp_stat"),
               columnMapHelper.getColumnValueName("lpn_mp_stat", newLpnBsMnLpnRow.getInt("lpn_mp_stat")),
               "new_lpn_mp_stat");
       newLpnInfo.addInfo(columnNameWith("mtrl_code"), newLpnBsMnLpnRow.getString("mtrl_code"), "new_mtrl_code");
       newLpnInfo.addInfo(columnNameWith("remain_qty"), newLpnBsMnLpnRow.getNumeric("remain_qty"), "new_remain_qty");
       newLpnInfo.addInfo(columnNameWith("mtrl_name"), newLpnMtrlInfoRow.getString("mtrl_name"), "new_mtrl_name");
       newLpnInfo.addInfo(columnNameWith("mtrl_desc"), newLpnMtrlInfoRow.getString("mtrl_desc"), "new_mtrl_desc");
       
       return newLpnInfo;

   }

   /**
    * 添加旧lpn的lpn_mp_stat与新lpn差的Qty 的差值信息组件
    * 
    * @param infoName
    * @param params
    * @return
    */
   private InfoComponent appendDiffLpnMpStatInfo(String infoName, DataRow params) {
       // Only values the wizard has already collected appear, so the panel grows as the user moves
       // through the quantity and feeder steps.
       InfoComponent diffLpnMpInfo = new AppendInfosComponentHandler().build();
       diffLpnMpInfo.setName(infoName);
       if (params.existsAndNotEmpty("qty_to_qd")) {
           BigDecimal qty = params.getNumeric("qty_to_qd");
           diffLpnMpInfo.addInfo(messageHelper.get("smt.msg.1311"), qty, "qty");
       }

       // The whole-reel borrow quantity uses the same label and the same key "qty" as the
       // shortfall quantity. If both are present, two entries share that key.
       if (params.existsAndNotEmpty("qty_to_whole_borrow")) {
           BigDecimal qty = params.getNumeric("qty_to_whole_borrow");
           diffLpnMpInfo.addInfo(messageHelper.get("smt.msg.1311"), qty, "qty");
       }

       if (params.existsAndNotEmpty("next_feeder_code")) {
           String nextFeederCode = params.getString("next_feeder_code");
           diffLpnMpInfo.addInfo(messageHelper.get("smt.msg.0712"), nextFeederCode, "next_feeder_code");
       }

       if (params.existsAndNotEmpty("next_lpn")) {
           String nextLpn = params.getString("next_lpn");
           diffLpnMpInfo.addInfo(messageHelper.get("smt.msg.1315"), nextLpn, "next_lpn");
       }

       if (params.existsAndNotEmpty("feeder_code")) {
           String feederCode = params.getString("feeder_code");
           diffLpnMpInfo.addInfo(columnNameWith("feeder_code"), feederCode, "feeder_code");
       }
       return diffLpnMpInfo;

   }

   /**
    * 创建所有按钮
    * 
    * @param vo
    */
   private void allButton(PdaHtmlVo vo) {
       // 上一步按钮
       ButtonComponent buttonPrevious = new ButtonComponentHandler().build();
       // Every button starts hidden. Each screen reveals the ones it needs by name through
       // addShowButtonComponent, so a name missing here cannot be shown anywhere.
       buttonPrevious.setLabel(messageHelper.get("common.ui.pda.laststep")).setName(BUTTON_LAST).setHide("y");
       // 下一步按钮
       ButtonComponent buttonNext = new ButtonComponentHandler().build();
       buttonNext.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName(BUTTON_NEXT).setHide("y");
       // 返回按钮
       ButtonComponent buttonBack = new ButtonComponentHandler().build();
       // Return jumps on the client to scan_old_lpn without a server round trip through this
       // step's handler.
       buttonBack.setLabel(messageHelper.get("common.ui.pda.return")).setName(BUTTON_BACK).setSkipToStep("scan_old_lpn")
               .setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");
       // 确认按钮
       ButtonComponent buttonOk = new ButtonComponentHandler().build();
       buttonOk.setLabel(messageHelper.get("common.ui.button.ok")).setName(BUTTON_OK).setSkipToStep("scan_old_lpn")
               .setAfterToolBtnFn("submitNextStep").setTrigger("click").setHide("y");

       ButtonComponent buttonSelectOrg = new ButtonComponentHandler().build();
       buttonSelectOrg.setLabel(messageHelper.get("common.ui.pda.selectorg")).setName(BUTTON_SELECT_ORG)
               .setSkipToStep("select_org_code").setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");

       // 预警
       ButtonComponent buttonWarning = new ButtonComponentHandler().build();
       // Unlike the return and select-organisation buttons, this one submits the step
       // (submitNextStep) with warning_select_mo as its target. The scan_old_lpn case is where a
       // next_step of warning_select_mo is handled.
       buttonWarning.setLabel(messageHelper.get("smt.msg.0711")).setName(BUTTON_WARNING)
               .setSkipToStep("warning_select_mo").setAfterToolBtnFn("submitNextStep").setTrigger("click").setHide("y");

       // 刷新按钮
       ButtonComponent buttonRefresh = new ButtonComponentHandler().build();
       buttonRefresh.setLabel(messageHelper.get("common.ui.pda.refresh")).setName(BUTTON_REFRESH).setHide("y");
       
       // 选择预警Mo按钮
       ButtonComponent buttonSelectMo = new ButtonComponentHandler().build();
       buttonSelectMo.setLabel(messageHelper.get("common.ui.pda.selectmo")).setName(BUTTON_SELECT_MO)
               .setSkipToStep("warning_select_mo").setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");

       // allButton is called only from the start step and, on the skip path, from
       // createScanOldLpnHtmlAfterSelectOrg. The other builders only name which of these buttons
       // to show.
       vo.addButtonComponent(buttonPrevious).addButtonComponent(buttonNext).addButtonComponent(buttonBack)
               .addButtonComponent(buttonOk).addButtonComponent(buttonSelectOrg)
               .addButtonComponent(buttonWarning).addButtonComponent(buttonRefresh).addButtonComponent(buttonSelectMo);

   }

   /**
    * 创建扫描下一个feeder选择框
    * 
    * @return
    */
   private CheckBoxComponent createScanNextFeederCodeCheckBox() {
       CheckBoxComponent checkBoxScanNextFeederCode = new CheckBoxComponentHandler().build();
       // The data name scan_next_feeder_code is the key the switch case and the feeder builders
       // read back. A ticked box submits its single option value "y".
       checkBoxScanNextFeederCode.setBaseData("checkbox", "", "scan_next_feeder_code");
       // 扫描下一个时的选择项
       checkBoxScanNextFeederCode.addParams("y", messageHelper.get("smt.msg.0719"));
       // 默认隐藏
       checkBoxScanNextFeederCode.setHide("y");
       return checkBoxScanNextFeederCode;
   }
   
   /**
    * 创建线边库操作下拉框,swhOptSide为0时不设置默认值
    * 
    * @param swhOptSideIsShow
    * @param swhOptSide
    * @return
    */
   private CheckBoxComponent createOnlineStoreOutCombox(String swhOptSideIsShow, int swhOptSide) {
       //线边库出入库第一个下拉框
       CheckBoxComponent comBoxSwhOptSide = new ComboxComponentHandler().build()
               .setLabel(columnNameWith("swh_opt_side")).setName("swh_opt_side")
               .setBaseData("combox", messageHelper.get("smt.msg.1397"), "swh_opt_side").setRequire("n")
               .setValueType("n");
       
       // Only options 1 and 2 are offered, each labelled by its display name for swh_opt_side. The
       // value type is numeric, so params carry the number the scan_new_lpn screen maps back to a
       // name.
       comBoxSwhOptSide.addParams(1, columnMapHelper.getColumnValueName("swh_opt_side", 1));
       comBoxSwhOptSide.addParams(2, columnMapHelper.getColumnValueName("swh_opt_side", 2));
       // The box is still added to the form when hidden. Hiding depends only on the show flag, so
       // a stored default still applies to a hidden box.
       if ("n".equals(swhOptSideIsShow)) {
           comBoxSwhOptSide.setHide("y");
       }
       // 0 means no stored preference, so the box gets a null default, not a default of 0.
       if (swhOptSide == 0) {
           comBoxSwhOptSide.setDefaultValue(null);
       } else {
           comBoxSwhOptSide.setDefaultValue(swhOptSide);
       }
       return comBoxSwhOptSide;
   }

   /**
    * 创建pole_value提示组件
    * 
    * @param params
    * @return
    */
   private DialogComponent createPoleValueTipComponent(DataRow params) {
       DialogComponent tipDialog = null;
       // A tip is built only when pole_value_tip is non-empty in params. It is cleared straight
       // away and the shown flag is set, so the same message cannot appear twice.
       if (params.existsAndNotEmpty("pole_value_tip")) {
           String tipMsg = params.getString("pole_value_tip");
           tipDialog = new DialogComponentHandler().build();
           tipDialog.setTag("notify");
           tipDialog.setMessage(tipMsg);
           tipDialog.setCloseTime(2000);
           params.setNull("pole_value_tip");
           // 设置此弹窗已经显示过,防重复显示
           params.setString(HAS_SHOWN_POLE_VALUE_TIP, "y");
       }
       return tipDialog;
   }

   /**
    * 取资源国际化信息
    * 
    * @param column
    * @return
    */
   private String columnNameWith(String column) {
       // Returns the localized column heading, which keeps the info panel labels consistent with
       // column names elsewhere in the system.
       return messageHelper.getColumn(column);
   }

   /**
    * DEBUG LOG
    * 
    * @param logMsg
    * @param obj
    */
   private void debug(String logMsg, Object... obj) {
       // Checking the level first skips the call when debug logging is off. The arguments are
       // passed through as a varargs array for placeholder substitution.
       if (logger.isDebugEnabled()) {
           logger.debug(logMsg, obj);
       }
   }
}
