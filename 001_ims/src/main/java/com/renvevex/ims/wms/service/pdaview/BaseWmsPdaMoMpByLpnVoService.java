/*
 * Runs a step-by-step handheld screen flow keyed by container (LPN) scans. saveByLpnDefault reads
 * the current and next step names from params, calls the base service's check, update and save
 * methods, and then fills result with the next screen through the getPdaHtmlVoBy methods. params
 * is one mutable DataRow shared by every call, so a check can leave a flag such as is_run_lock_lpn
 * that later steps act on. getPdaHtmlVoByStepScanLpnNextSave performs the final save and reports
 * device-queue errors in the end dialog. setButtonComponentAfter picks the buttons shown for each
 * step, and subclasses can add more through setButtonComponentAfterForOther.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSwhDevCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseWmsPdaMoMpByLpnVoService extends BaseWmsPdaMoMpVoService {

    /**
     * Built from getClass(), so log lines carry the concrete subclass name rather than this
     * abstract class.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private WmsMoMpForSwhDevCommonService wmsMoMpForSwhDevCommonService;

    /**
     * Dispatches on currentStep, with nextStep choosing the branch inside a case. Every branch
     * runs its check before the screen builder, so the next screen is built only after the check
     * call returns. Any currentStep not listed reaches the default case, which throws with both
     * step names in the message.
     */
    @Override
    protected void saveByLpnDefault(DataRow params, DataRow result) {
        // 当前步骤
        String currentStep = PdaUtils.getCurrentStep(params);
        // 下一步标识
        String nextStep = PdaUtils.getNextStep(params);
        switch (currentStep) {
            case "select_mn_out_way":
                if ("scan_lpn".equals(nextStep)) {
                    // Clears the out-way chosen earlier, so the scan_lpn screen starts without a
                    // leftover choice.
                    params.remove("mn_out_way");
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                } else {
                    // 校验步骤select_mn_out_way
                    this.getBaseWmsMpService().checkStepSelectMnOutWay(params);
                    this.getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
                }
                break;
            case "scan_ext_lpn":
                // 校验扫描外部容器号步骤scan_ext_lpn
                this.getBaseWmsMpService().checkStepScanExtLpn(params);
                if ("scan_tower_code".equals(nextStep)) {
                    // 填充塔队列
                    this.getBaseWmsMpService().updateTowerQueueByExtLpn(params);
                    this.getPdaHtmlVoByStepScanTowerCode(params, result);
                } else if ("scan_induct_shelf_code".equals(nextStep)){
                    // 填充入链货架队列
                    this.getBaseWmsMpService().updateInductShelfQueueByExtLpn(params);
                    this.getPdaHtmlVoByStepScanInductShelfCode(params, result);
                }else if ("scan_smart_center_store_code".equals(nextStep)){
                    // 填充智能中心仓储队列
                    this.getBaseWmsMpService().updateSmartCenterStoreQueueByExtLpn(params);
                    this.getPdaHtmlVoByStepScanSmartCenterStoreCode(params, result);
                } else {
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                }
                break;
            case "scan_lpn":
                // For a scan_lpn step whose nextStep matches none of the four values below, there
                // is no break, so control continues into the scan_tower_code case.
                if ("scan_lpn_blind".equals(nextStep)) {
                    this.getBaseWmsMpService().checkStepScanAndBlind(params);
                    this.getBaseWmsMpService().checkBlindEqualsSelectRow(params);
                    // When the blind scan matches the selected row, next_step is rewritten to
                    // scan_lpn and this method is re-entered. The break that follows keeps the
                    // blind next screen from also being built.
                    if ("y".equals(this.getStringOrDefaultBlank(params, "blind_sel_row"))) {
                        params.setString("next_step", "scan_lpn");
                        this.saveByLpnDefault(params, result);
                        break;
                    }
                    this.getPdaHtmlVoByStepScanAndBlindNext(params, result);
                    break;
                } else if ("scan_lpn".equals(nextStep)) {
                    // 校验扫描容器号步骤scan_lpn
                    this.getBaseWmsMpService().checkStepScanLpn(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                } else if ("select_mn_out_way".equals(nextStep)) {
                    this.getPdaHtmlVoByStepSelectMnOutWay(params, result);
                    break;
                } else if ("scan_ext_lpn".equals(nextStep)) {
                    // 选择外部容器号输入
                    this.getPdaHtmlVoByStepScanExtLpn(params, result);
                    break;
                }
            case "scan_tower_code":
                if ("scan_ext_lpn".equals(nextStep)) {
                    // 选择外部容器号输入
                    this.getPdaHtmlVoByStepScanExtLpn(params, result);
                } else {
                    // 校验步骤select_mo_code
                    this.getBaseWmsMpService().checkStepSelectMoCode(params);

                    // Cleared before the check, so only the check run here can set the flag that
                    // triggers locking, not a value left from an earlier request.
                    params.remove("is_run_lock_lpn");
                    // 校验扫描货格步骤scan_tower_code
                    this.getBaseWmsMpService().checkStepScanTowerCode(params);
                    // When the check asks for a lock, is_lock_mg_type_lpn is set to y or n from
                    // isMgTypeForLpn. The recommended container is then locked, and the same check
                    // runs again against the new state.
                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        if (this.isMgTypeForLpn()) {
                            params.setString("is_lock_mg_type_lpn", "y");
                        } else {
                            params.setString("is_lock_mg_type_lpn", "n");
                        }
                        this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                        // 校验扫描货格步骤scan_tower_code
                        this.getBaseWmsMpService().checkStepScanTowerCode(params);
                    }
                    // step: scan_tower_code
                    this.getBaseWmsMpService().saveByTower(params);
                    this.getPdaHtmlVoByStepScanTowerCodeEnd(params, result);
                }
                break;
            case "scan_smart_center_store_code":
                if ("scan_ext_lpn".equals(nextStep)) {
                    // 选择外部容器号输入
                    this.getPdaHtmlVoByStepScanExtLpn(params, result);
                } else {
                    // Same clear, check, lock and recheck pattern as the tower case. Here the
                    // select_mo_code check is not run and is_lock_mg_type_lpn is not set.
                    params.remove("is_run_lock_lpn");
                    // 校验扫描智能中心仓储步骤scan_smart_center_store
                    this.getBaseWmsMpService().checkStepScanSmartCenterStoreCode(params);
                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                        // 校验扫描智能中心仓储步骤scan_smart_center_store
                        this.getBaseWmsMpService().checkStepScanSmartCenterStoreCode(params);
                    }
                    // step: scan_smart_center_store_code
                    this.getBaseWmsMpService().saveBySamrtCenterStore(params);
                    this.getPdaHtmlVoByStepScanSamrtCenterStoreCodeEnd(params, result);
                }
                break;
            // Both shelf steps share this branch, so an induct-shelf scan is also validated by
            // checkStepScanLightShelfCode.
            case "scan_light_shelf_code":
            case "scan_induct_shelf_code":
                if ("scan_ext_lpn".equals(nextStep)) {
                    // 选择外部容器号输入
                    this.getPdaHtmlVoByStepScanExtLpn(params, result);
                } else {
                    // 校验步骤select_mo_code
                    this.getBaseWmsMpService().checkStepSelectMoCode(params);

                    params.remove("is_run_lock_lpn");
                    // 校验扫描货格步骤scan_light_shelf_code
                    this.getBaseWmsMpService().checkStepScanLightShelfCode(params);
                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        if (this.isMgTypeForLpn()) {
                            params.setString("is_lock_mg_type_lpn", "y");
                        } else {
                            params.setString("is_lock_mg_type_lpn", "n");
                        }
                        this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                        // 校验扫描货格步骤scan_light_shelf_code
                        this.getBaseWmsMpService().checkStepScanLightShelfCode(params);
                    }
                    // 根据参考单号获取灯带颜色
                    DataRow colourUseRow = this.getBaseWmsMpService().getLightColourUseRecordByRefCode(params);
                    // Stays empty when a colour is already recorded for the reference code.
                    // Otherwise it holds the usable colours, so the colour screen gets either the
                    // recorded row or the list of choices.
                    List<DataRow> colours = new ArrayList<>();
                    if (colourUseRow == null) {
                        colours = this.getBaseWmsMpService().getLightShelvesColourCanUse(params);
                    }
                    this.getPdaHtmlVoByStepSelectLightColour(params, result, colourUseRow, colours);
                }
                break;
            case "select_light_colour":
                // 校验步骤select_light_colour
                this.getBaseWmsMpService().checkStepSelectLightColour(params);
                // existsAndNotEmpty guards getInt. A swh_dmd_type of 4 takes the induct-shelf
                // path, which updates shelf occupancy before saving. Any other value lights the
                // shelf location, saves, and returns to the scan_lpn screen.
                if (params.existsAndNotEmpty("swh_dmd_type") && 4 == params.getInt("swh_dmd_type")) {
                    // 选择灯带颜色后更新入链货架占用的逻辑
                    this.getBaseWmsMpService().takeOutForInductShelf(params);
                    // step: select_light_colour
                    this.getBaseWmsMpService().saveByInductShelfSelectLightColour(params);
                    this.getPdaHtmlVoByStepSelectLightColourEnd(params, result);
                } else {
                    // 点亮货架库位灯带
                    this.getBaseWmsMpService().lightOnShelfStoerloc(params);
                    this.getBaseWmsMpService().saveBySelectLightColour(params);
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                }
                break;
            // Repeats the scan_lpn check, so a split quantity entered here leads to the same next
            // screen as a container scan.
            case "scan_split_out_qty":
                // 校验步骤scan_lpn
                this.getBaseWmsMpService().checkStepScanLpn(params);
                this.getPdaHtmlVoByStepScanLpnNext(params, result);
                break;
            case "scan_new_lpn":
                // A non-empty select_lpn_id means a row was picked from the stock table, so that
                // choice is checked instead of a scanned container.
                if (params.existsAndNotEmpty("select_lpn_id")) {
                    this.getBaseWmsMpService().checkStepSelectLpnStockTable(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                } else {
                    // 校验步骤scan_lpn
                    this.getBaseWmsMpService().checkStepScanLpn(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                }
                break;
            default:
                throw new BusinessException("功能VoService中，未定义currentStep="+currentStep+"并且nextStep="+nextStep+"的情况");
        }
    }

    @Override
    protected void getPdaHtmlVoByStepScanLpnNextSave(DataRow params, DataRow result) {
        if (!params.existsAndNotEmpty("is_save") || !"y".equals(params.getString("is_save"))){
            return;
        }
        // 校验扫描外部容器号步骤scan_ext_lpn
        this.getBaseWmsMpService().checkStepScanExtLpn(params);
        // When isAllSeqLpn is true, one saveByExtLpn call covers the save. In the other case the
        // sequence-container save runs, followed by the storage-device queue work.
        if (this.getBaseWmsMpService().isAllSeqLpn(params)) {
            // 保存：step: scan_ext_lpn
            this.getBaseWmsMpService().saveByExtLpn(params);
        } else {
            // The pre-save sequence check is skipped when the save starts from the scan_lpn step.
            if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                this.getBaseWmsMpService().checkBeforeSaveForSeqLpn(params);
            }
            this.getBaseWmsMpService().saveByLpnForSeqLpn(params);
            // Only the queue fill and the light-off sit inside the try. Any exception from them is
            // logged and kept in swh_error_msg instead of being rethrown, so the end screens are
            // still built.
            try {
                // 填充仓储设备队列
                this.getBaseWmsMpService().saveByLpnForSwhQueue(params);
                // 熄灭一个库位的灯
                wmsMoMpForSwhDevCommonService.saveByLightOffOneStoreloc(params);
            } catch (Exception e) {
                logger.error("处理仓储设备队列数据失败，异常如下：");
                logger.error(e.getMessage(), e);
                params.setString("swh_error_msg", e.getMessage());
            }
        }
        this.getPdaHtmlVoByEnd(params, result);
        this.getPdaHtmlVoByEndForPrint(params, result);
        // True only when swh_error_msg was set in the catch above.
        if (!params.notExists("swh_error_msg")){
            // 获取PdaHtmlVo对象
            PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
            // With no dialog on the screen, the error text is not shown anywhere.
            if (vo.getDialogComponent() == null) {
                return;
            }
            DialogComponent dialogComponent = vo.getDialogComponent();
            // Adds the formatted wms.msg.1339 text after the existing dialog message instead of
            // replacing it.
            dialogComponent.setMessage(dialogComponent.getMessage() + messageHelper.getAsFormat("wms.msg.1339", params.getString("swh_error_msg")));
        }
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // Adds a hidden button whose click jumps back to the select_bill step.
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(getSelectBillStepLabelName()).
                        setName("select_bill").setHide("y").setTrigger("click").
                        setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"));
                break;
            case "select_mn_out_way":
                vo.addShowButtonComponent("scan_lpn");
                break;
            case "scan_lpn":
                vo.addShowButtonComponent("returnButton", "scan_ext_lpn","skipButton");
                // The select_mn_out_way button is shown only when at least one of these six device
                // strategies is in use.
                if (wmsStrategyService.isUsedLightShelfByStrategy(params, null)
                        || wmsStrategyService.isUsedTowerByStrategy(params, null)
                        || wmsStrategyService.isUsedInductShelfByStrategy(params, null)
                        || wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)
                        || wmsStrategyService.isUsedCtuShelfByStrategy(params,null)
                        || wmsStrategyService.isUsedSolidShelfByStrategy(params,null)){
                    vo.addShowButtonComponent("select_mn_out_way");
                }
                break;
            case "select_lpn_stock_table":
                vo.addShowButtonComponent("blindButton");
                break;
            case "select_lpn_mp_out_way":
            case "select_light_colour":
                vo.addShowButtonComponent("returnButton", "lastButton", "nextButton");
                break;
            case "scan_split_out_qty":
            case "scan_new_lpn":
            case "scan_smart_center_store_code":
            case "scan_light_shelf_code":
                vo.addShowButtonComponent("returnButton", "lastButton");
                break;
            case "scan_tower_code":
            case "scan_induct_shelf_code":
                vo.addShowButtonComponent("returnButton", "lastButton", "scan_ext_lpn");
                break;
            default:
                break;
        }
        // Runs after every case, including default, so subclasses can always add their own
        // buttons.
        setButtonComponentAfterForOther(vo, params);
    }

    /**
     * Same button layout for a flow whose scan step is scan_code. Here the CTU shelf strategy
     * alone decides whether the out-way button appears.
     */
    protected void setButtonComponentAfterByMtrl(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(getSelectBillStepLabelName()).
                        setName("select_bill").setHide("y").setTrigger("click").
                        setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"));
                break;
            case "select_mn_out_way":
                vo.addShowButtonComponent("scan_code");
                break;
            case "scan_split_out_qty":
                vo.addShowButtonComponent("returnButton", "lastButton");
                break;
            case "select_lpn_stock_table":
                vo.addShowButtonComponent("blindButton");
                break;
            case "scan_code":
                vo.addShowButtonComponent("returnButton", "scan_ext_lpn","skipButton");
                // Only the CTU shelf strategy is checked here, unlike the six checks in
                // setButtonComponentAfter.
                if (wmsStrategyService.isUsedCtuShelfByStrategy(params,null)){
                    vo.addShowButtonComponent("select_mn_out_way");
                }
                break;
            default:
                break;
        }
        setButtonComponentAfterForOther(vo, params);
    }

    /**
     * 获取“选择业务”步骤的步骤名
     */
    protected String getSelectBillStepLabelName() {
        return messageHelper.get("common.ui.pda.selectmo");
    }

    /**
     * 子类追加其他按钮的扩展点，默认不处理
     */
    protected void setButtonComponentAfterForOther(PdaHtmlVo vo, DataRow params) {

    }

    /**
     * Builds the last-operation info block from the final_* values in params and adds it to vo.
     */
    protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("final_mtrl_code"));
        // Loads the material row for the org and final material code. Its name and description
        // fill the last two info lines.
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", checkParams, 1L);

        InfoComponent historyInfoComponent = new InfosComponentHandler().build().
                setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo").
                addInfo(messageHelper.get("column.org_code"), params.getString("org_code")).
                addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"));
        // Placed after the org and order lines, so any split-model info appears between them and
        // the device line.
        this.addSeqLpnSplitModelInfo(params, historyInfoComponent);

        // The device code and position code share one info line, with the label and the value each
        // joined through the oneandother format. The container line is hidden unless
        // isMgTypeForLpn is true.
        historyInfoComponent.
                addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("machine_type.0"), messageHelper.get("column.pos_code")), messageHelper.getAsFormat("common.ui.pda.oneandother", params.getString("final_dev_code"), params.getString("final_pos_code"))).
                addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code")).
                addInfo(messageHelper.get("column.lpn"), params.getString("final_scan_lpn")).setLastInfoHide(isMgTypeForLpn() ? "n" : "y").
                addInfo(this.getOutQtyColumnMsg(), params.getString("final_lpn_qty")).
                addInfo(messageHelper.get("column.lotno"), params.getString("final_lotno"));

        // The SKU line is added only when is_use_sku is "y", and it goes before the material name
        // and description.
        if ("y".equals(params.getString("is_use_sku"))) {
            historyInfoComponent.addInfo(
                    messageHelper.get("column.sku_code"),
                    params.getString("final_sku_code")
            );
        }

        historyInfoComponent.
                addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name")).
                addInfo(messageHelper.get("column.mtrl_desc"), bsMtrlRow.getString("mtrl_desc"));
        vo.addInfoComponent(historyInfoComponent);
    }

}
