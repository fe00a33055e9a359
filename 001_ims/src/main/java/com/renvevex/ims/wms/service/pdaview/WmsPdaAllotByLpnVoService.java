/*
 * Drives the PDA screens for receiving an allotment by LPN. saveByLpnDefault reads the current and
 * next step from the request row and, for each step, runs the matching check or save on the
 * allot-by-LPN service, then builds the next screen as a PdaHtmlVo that PdaUtils turns into Vue
 * JSON in the result row. The request DataRow is state shared by every call in a request: services
 * and this class write flags into it (is_run_lock_lpn, is_lock_mg_type_lpn, swh_error_msg) that
 * later lines read. After an LPN save, getPdaHtmlVoByEnd chooses the step to return to, installs a
 * success dialog and adds a panel describing the saved LPN.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotByLpnService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSwhDevCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByAllotService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pda调拨按LPN收货-功能vo接口
 * File: WmsPdaAllotByLpnVoService.java
 */
public class WmsPdaAllotByLpnVoService extends BaseWmsPdaAllotVoService {

    /** 封装异常的日志对象 */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Performs the allot-by-LPN checks, saves and material-line queries; getBaseWmsMpService hands
     * this same instance to the base class.
     */
    @Autowired
    private WmsAllotByLpnService wmsAllotByLpnService;
    /**
     * Shared allot logic: the target-location check, the LPN stock table and the pack text for the
     * history panel.
     */
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;
    /**
     * Used only after a sequence-LPN save, to turn off the light for one storage location.
     */
    @Autowired
    private WmsMoMpForSwhDevCommonService            wmsMoMpForSwhDevCommonService;
    /**
     * Locks LPNs and recommends a tower, smart store or light shelf; the base class reaches it
     * through getWmsLockLpnRecThreadInterface.
     */
    @Autowired
    private WmsLockLpnRecThreadByAllotService          wmsLockLpnRecThreadByAllotService;

    /**
     * Makes the base class use the allot-by-LPN service for every check and save it runs.
     */
    @Override
    protected WmsAllotByLpnService getBaseWmsMpService() {
        return wmsAllotByLpnService;
    }

    /**
     * Reports source allot type 0 to the base class for this by-LPN receiving screen.
     */
    @Override
    protected Integer srcAllotType() {
        return 0;
    }

    /**
     * Routes one PDA submit by the pair (current step, next step); each branch checks, then saves
     * or fills the page data into result, and any step pair not handled ends in a
     * BusinessException naming both steps.
     */
    @Override
    protected void saveByLpnDefault(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);

        switch (currentStep) {
            case "to_bind_storeloc":
                getPdaHtmlVoByStepBindToStorelc(params, result);
                break;

            // After the target location is checked, have_last is set to y before the scan-LPN page
            // is built for the bound location.
            case "bind_to_storeloc":
                // 检查目标库位是否有变化
                wmsAllotCommonService.checkToStoreloc(params);
                params.setString("have_last", "y");
                getPdaHtmlVoByStepScanLpn(params, result);
                break;

            case "select_bill":
                // 检查选择的单据行
                getBaseWmsMpService().checkStepSelectMoCode(params);
                getPdaHtmlVoByStepSelectMtrlTable(params, result);
                break;

            case "scan_lpn":
            case "scan_lpn_last":
                if ("scan_lpn_blind".equals(nextStep)) {
                    // check data
                    getBaseWmsMpService().checkStepScanAndBlind(params);
                    // 检查盲录与选择明细行是否一致
                    getBaseWmsMpService().checkBlindEqualsSelectRow(params);

                    // When blind_sel_row is y, next_step is rewritten to scan_lpn and this method
                    // is entered again, so the blind-entered row then goes through the plain
                    // scan_lpn branch: checkStepScanLpn, then the scan-LPN-next page.
                    if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
                        params.setString("next_step", "scan_lpn");
                        saveByLpnDefault(params, result);
                    } else {
                        // 填充扫描批次页面数据
                        getPdaHtmlVoByStepScanAndBlindNext(params, result);
                    }
                    break;
                } else if ("scan_lpn".equals(nextStep) | "scan_lpn_last".equals(nextStep)) {
                    // check data
                    getBaseWmsMpService().checkStepScanLpn(params);

                    // 填充扫描批次页面数据
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                } else if ("select_mn_out_way".equals(nextStep)) {
                    // 填充选择借还出库方式页面数据
                    getPdaHtmlVoByStepSelectMnOutWay(params, result);
                    break;
                } else if ("scan_ext_lpn".equals(nextStep)) {
                    getPdaHtmlVoByStepScanExtLpn(params, result);
                    break;
                }
                // 其余下一步按选择借还出库方式步骤处理

            case "select_mn_out_way":
                // Going back to an LPN scan drops any out-way already chosen, so it is not carried
                // into the next submit.
                if ("scan_lpn".equals(nextStep) || "scan_lpn_last".equals(nextStep)) {
                    params.remove("mn_out_way");
                    getPdaHtmlVoByStepScanLpn(params, result);
                } else {
                    // check data
                    getBaseWmsMpService().checkStepSelectMnOutWay(params);
                    getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
                }
                break;
            // The external LPN is checked first. The next step then decides which device queue is
            // updated before its page is built: tower, smart center store or induct shelf. Any
            // other next step returns to the LPN scan.
            case "scan_ext_lpn":
                getBaseWmsMpService().checkStepScanExtLpn(params);
                if ("scan_tower_code".equals(nextStep)) {
                    getBaseWmsMpService().updateTowerQueueByExtLpn(params);
                    getPdaHtmlVoByStepScanTowerCode(params, result);
                } else if ("scan_smart_center_store_code".equals(nextStep)) {
                    getBaseWmsMpService().updateSmartCenterStoreQueueByExtLpn(params);
                    getPdaHtmlVoByStepScanSmartCenterStoreCode(params, result);
                } else if ("scan_induct_shelf_code".equals(nextStep)) {
                    getBaseWmsMpService().updateInductShelfQueueByExtLpn(params);
                    getPdaHtmlVoByStepScanInductShelfCode(params, result);
                } else{
                    getPdaHtmlVoByStepScanLpn(params, result);
                }
                break;

            case "scan_tower_code":
                if ("scan_ext_lpn".equals(nextStep)) {
                    // 填充扫描外部LPN页面数据
                    getPdaHtmlVoByStepScanExtLpn(params, result);
                }else {
                    // Removing is_run_lock_lpn first means only a value written by this submit's
                    // tower check can start locking, not one left in params from an earlier
                    // submit.
                    getBaseWmsMpService().checkStepSelectMoCode(params);
                    // 检查塔架
                    params.remove("is_run_lock_lpn");
                    getBaseWmsMpService().checkStepScanTowerCode(params);

                    // When the check asks for a lock, the LPN is locked with a recommended tower
                    // and the tower is checked again, so the save below runs on the post-lock
                    // state. Save, queue update and end page then follow in that order.
                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        if (isMgTypeForLpn()) {
                            // lpn是麻袋类型才锁定麻袋
                            params.setString("is_lock_mg_type_lpn", "y");
                        } else {
                            params.setString("is_lock_mg_type_lpn", "n");
                        }
                        // 锁定LPN并推荐目标塔架
                        getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);

                        // 锁定后重新检查塔架
                        getBaseWmsMpService().checkStepScanTowerCode(params);
                    }
                    // 保存塔架数据
                    getBaseWmsMpService().saveByTower(params);
                    //更新塔架队列数据
                    getBaseWmsMpService().updateTowerQueueByExtLpn(params);
                    //完成单张调拨单流程
                    getPdaHtmlVoByStepScanTowerCodeEnd(params, result);
                }
                break;
            case "scan_smart_center_store_code":
                if ("scan_ext_lpn".equals(nextStep)) {
                    // 填充扫描外部LPN页面数据
                    getPdaHtmlVoByStepScanExtLpn(params, result);
                }else {
                    // 检查智能立体库
                    params.remove("is_run_lock_lpn");
                    // Unlike the tower branch, this check runs without checkStepSelectMoCode and
                    // without setting is_lock_mg_type_lpn before the lock call.
                    getBaseWmsMpService().checkStepScanSmartCenterStoreCode(params);

                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        // 锁定LPN并推荐目标智能立体库
                        getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);

                        // 锁定后重新检查智能立体库
                        getBaseWmsMpService().checkStepScanSmartCenterStoreCode(params);
                    }
                    // 保存智能立体库数据
                    getBaseWmsMpService().saveBySamrtCenterStore(params);
                    //完成单张调拨单流程
                    getPdaHtmlVoByStepScanSamrtCenterStoreCodeEnd(params, result);
                }
                break;
            case "scan_light_shelf_code":
            case "scan_induct_shelf_code":
                if ("scan_ext_lpn".equals(nextStep)) {
                    // 填充扫描外部LPN页面数据
                    getPdaHtmlVoByStepScanExtLpn(params, result);
                }else {
                    // Scan_light_shelf_code and scan_induct_shelf_code share this path: bill
                    // check, shelf check, colour lookup, optional lock, then the colour-selection
                    // page.
                    getBaseWmsMpService().checkStepSelectMoCode(params);
                    // 检查指示灯货架
                    params.remove("is_run_lock_lpn");
                    getBaseWmsMpService().checkStepScanLightShelfCode(params);
                    // Usable colours are fetched only when no colour-use record exists for the
                    // reference; otherwise an empty list goes to the colour page together with the
                    // existing record.
                    DataRow colourUseRow = getBaseWmsMpService().getLightColourUseRecordByRefCode(params);
                    List<DataRow> colours = new ArrayList<>();
                    if (colourUseRow == null) {
                        // 获取指示灯货架对应可点亮的颜色并判断是否有空闲颜色
                        colours = getBaseWmsMpService().getLightShelvesColourCanUse(params);
                    }
                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        if (isMgTypeForLpn()) {
                            // lpn是麻袋类型才锁定麻袋
                            params.setString("is_lock_mg_type_lpn", "y");
                        } else {
                            params.setString("is_lock_mg_type_lpn", "n");
                        }
                        // 锁定LPN并推荐目标指示灯货架
                        getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);

                        // 锁定后重新检查指示灯货架
                        getBaseWmsMpService().checkStepScanLightShelfCode(params);
                    }
                    // 填充选择颜色页面数据
                    getPdaHtmlVoByStepSelectLightColour(params, result, colourUseRow, colours);
                }
                break;
            case "select_light_colour":
                // 选择颜色校验
                getBaseWmsMpService().checkStepSelectLightColour(params);
                // 点亮对应颜色的指示灯
                if (params.existsAndNotEmpty("swh_dmd_type") && 4 == params.getInt("swh_dmd_type")) {
                    getBaseWmsMpService().takeOutForInductShelf(params);
                    // 感应货架拣货专用分支
                    getBaseWmsMpService().saveByInductShelfSelectLightColour(params);
                    getPdaHtmlVoByStepSelectLightColourEnd(params, result);
                } else {
                    getBaseWmsMpService().lightOnShelfStoerloc(params);
                    // 拣货数据处理
                    getBaseWmsMpService().saveBySelectLightColour(params);

                    getPdaHtmlVoByStepScanLpn(params, result);
                }
                break;
            case "scan_split_out_qty":
                // check data
                getBaseWmsMpService().checkStepScanLpn(params);
                // 填充扫描批次页面数据
                getPdaHtmlVoByStepScanLpnNext(params, result);
                break;
            // With select_lpn_id set, the chosen LPN stock row is checked; without it the scanned
            // LPN is checked. Both paths build the same scan-LPN-next page.
            case "scan_new_lpn":
                if (params.existsAndNotEmpty("select_lpn_id")) {
                    // 检查选择的LPN库存明细
                    getBaseWmsMpService().checkStepSelectLpnStockTable(params);
                    // 填充扫描批次页面数据
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                } else {
                    // check data
                    getBaseWmsMpService().checkStepScanLpn(params);
                    // 填充扫描批次页面数据
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                }
                break;
            default:
                throw new BusinessException("功能VoService中，未定义currentStep=" + currentStep + "并且nextStep=" + nextStep + "的情况");
        }
    }

    /**
     * Copies the value scanned into scan_lpn_find_allot_code over lpn_qrcode in the caller's
     * params, because the service lookup reads lpn_qrcode.
     */
    public DataRow scanLpnFindAllot(DataRow params) {
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_allot_code"));

        return wmsAllotByLpnService.scanLpnFindAllot(params);
    }

    /**
     * max_top is 50 only for this query; it is removed afterwards so the limit does not stay in
     * params for later calls that share the same row.
     */
    public DataRow getWmsAllotMtrlDt(DataRow params) {
        params.setInt("max_top", 50);
        DataRow result = wmsAllotByLpnService.getWmsAllotMtrlDt(params);
        params.remove("max_top");
        return result;
    }

    public DataRow getWmsAllotBsLpnStockDt(DataRow params) {
        return wmsAllotCommonService.getWmsAllotBsLpnStockDt(params);
    }

    /**
     * Builds a fresh page holding only the scan-info panel and converts it for the current step,
     * so the PDA can refresh the header without running a step.
     */
    public DataRow getAllotInfos(DataRow params) {
        DataRow result = DataRowImpl.create();
        PdaHtmlVo vo = new PdaHtmlVo();
        // 公用未分配扫描信息头
        refreshAllotInfos(params, vo);
        // 转换为Vue格式的Json
        PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
        return result;
    }

    @Override
    protected void refreshAllotInfos(DataRow params, PdaHtmlVo vo) {
        // Tower and light-shelf lock lines go into the panel before getScanInfoComponent adds the
        // scan details to the same component.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo");
        // 塔架和指示灯货架锁定信息
        addTowerAndLightLockInfo(scanInfoComponent, params);
        getScanInfoComponent(params, scanInfoComponent);
        vo.addInfoComponent(scanInfoComponent);
    }

    @Override
    protected WmsLockLpnRecThreadByAllotService getWmsLockLpnRecThreadInterface(){
        return wmsLockLpnRecThreadByAllotService;
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsAllotManage/pdaAllot/getAllotByLpnInfos";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "wms/wmsAllotManage/pdaAllot/getWmsAllotBsLpnStockDt";
    }

    /**
     * Saves only when is_save is y; otherwise returns without touching result. A save ends with
     * the end page, its print data and any device error text.
     */
    @Override
    protected void getPdaHtmlVoByStepScanLpnNextSave(DataRow params, DataRow result) {
        if (!params.existsAndNotEmpty("is_save") || !"y".equals(params.getString("is_save"))) {
            return;
        }
        // All-sequence LPNs take the ordinary external-LPN save. Other LPNs use the sequence save,
        // with a pre-save check run on every step except scan_lpn.
        if (getBaseWmsMpService().isAllSeqLpn(params)) {
            // 普通保存
            getBaseWmsMpService().saveByExtLpn(params);
        } else {
            if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                getBaseWmsMpService().checkBeforeSaveForSeqLpn(params);
            }
            getBaseWmsMpService().saveByLpnForSeqLpn(params);
            // Device-queue and light-off failures are caught after the LPN save has already run,
            // so the save still completes; the message is kept in swh_error_msg and shown in the
            // dialog.
            try {
                getBaseWmsMpService().saveByLpnForSwhQueue(params);
                wmsMoMpForSwhDevCommonService.saveByLightOffOneStoreloc(params);
            } catch (Exception e) {
                logger.error("处理仓储设备队列数据失败，异常如下：");
                logger.error(e.getMessage(), e);
                params.setString("swh_error_msg", e.getMessage());
            }
        }
        // 生成完成后的页面数据
        getPdaHtmlVoByEnd(params, result);
        // 处理打印信息
        getPdaHtmlVoByEndForPrint(params, result);

        // Reads as "swh_error_msg exists". The formatted device error is added to the end of the
        // success dialog message; if the page has no dialog, the method returns without showing
        // it.
        if(!params.notExists("swh_error_msg")) {
            // 把仓储设备错误信息追加到提示信息
            PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
            if (vo.getDialogComponent() == null) {
                return;
            }
            DialogComponent dialogComponent = vo.getDialogComponent();
            dialogComponent
                    .setMessage(dialogComponent.getMessage() + messageHelper.getAsFormat("wms.msg.1339", params.getString("swh_error_msg")));
        }
    }

    /**
     * Builds the page shown after an LPN save. The return step starts as scan_lpn, changes with
     * storage-location binding and upload mode, and becomes select_bill once the allot is
     * finished.
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        boolean isUpMtrl = params.existsAndNotEmpty("is_up_mtrl") && "y".equals(params.getString("is_up_mtrl"));

        // Step and buttons are set only while hd_allot_success is empty. With bind_storeloc y,
        // upload mode returns to bind_to_storeloc and otherwise to scan_lpn_last.
        if (params.notExistsOrIsEmpty("hd_allot_success")) {
            // 下面提示信息仅在未清空Lpn，即为完成当前单据行时提示
            if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
                if (isUpMtrl) {
                    currentStep = "bind_to_storeloc";
                    vo.addStep("scan_lpn", currentStep, "scan_lpn_last", "select_mtrl_table");
                    vo.addShowButtonComponent("returnButton");
                } else {
                    currentStep = "scan_lpn_last";
                    vo.addStep("bind_to_storeloc", currentStep, "scan_lpn_last", "select_mtrl_table");
                    vo.addShowButtonComponent("skipButton", "returnButton", "lastButton");
                }
            } else {
                vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
                vo.addShowButtonComponent("skipButton", "returnButton");
            }
        }

        // The dialog is built with the step chosen above. When hd_allot_success is set,
        // setSuccessDialogComponent replaces it with one that skips to select_bill, so the later
        // change of currentStep does not affect it.
        setSuccessDialogComponent(params, currentStep, vo);
        if (params.existsAndNotEmpty("hd_allot_success")) {
            currentStep = "select_bill";
            vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        } else if (isUpMtrl && params.existsAndNotEmpty("allot_code")) {
            // In upload mode the material lines are read again. Only an empty line table together
            // with is_of_allot n sends the user to select another bill; the dialog is always there
            // because setSuccessDialogComponent set it above.
            DataRow allotMtrlRow = wmsAllotByLpnService.getWmsAllotMtrlDt(params);
            boolean isSelectBill = allotMtrlRow.existsAndIsEmpty("wms_allot_mtrl_dt_table")
                    && "n".equals(DataRowUtils.getStringOrDef(params, "is_of_allot", ""));
            if (isSelectBill) {
                // 如果原调拨单明细已经完成了, 需要选择其它调拨单
                currentStep = "select_bill";
                vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
                vo.getDialogComponent().setSkipToStep(currentStep);
            }

            // 未完成的情况下,提供删除原调拨单明细的界面的刷新组件
            vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                    .addPrimaryKeys("mtrl_code", "sku_code", "lotno")
                    .setTableStepName("select_mtrl_table")
                    .setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null)
            );

            // Keeps an after-dialog function set elsewhere; only when none is set does the dialog
            // reload the material line table.
            if (StringUtils.isEmpty(vo.getDialogComponent().getAfterDialogFn())) {
                vo.getDialogComponent().setAfterDialogFn("load_mtrl_dt_table");
            }
        } else {
            // Outside upload mode, and when the allot is not finished, the selected material row
            // in the client cache is refreshed instead.
            setUpdateCacheComponent(params, "wms_allot_mtrl_dt_table", true, vo);
        }

        // 完成当前单据行时提示
        setHistoryInfoComponent(params, vo);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置历史扫描信息组件
     *
     * @param params  params
     * @param vo      vo
     */
    protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // 添加历史扫描信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.allot_code"), params.getString("allot_code"), "allot_code");
        // 拆分模式: 多LPN拆单-数量拆分入库 / 多LPN拆单-批次拆分入库
        addSeqLpnSplitModelInfo(params, historyInfoComponent);

        // Select wms_allot
        DataRow allotParams = DataRowImpl.create();
        allotParams.setString("allot_code", params.getString("allot_code"));
        allotParams.setString("org_code", params.getString("org_code"));
        // The allot header row found here supplies the org and store codes for the two store
        // lookups below.
        DataRow alltDataRow = checkHelper.checkData("wms_allot", allotParams, 1L);

        // Select src_store_name
        DataRow storeParams = DataRowImpl.create();
        storeParams.setString("org_code", alltDataRow.getString("org_code"));
        storeParams.setString("store_code", alltDataRow.getString("src_store_code"));
        DataRow srcStoreData = checkHelper.checkData("bs_store", storeParams, 3L);
        historyInfoComponent.addInfo(messageHelper.get("column.src_store_code"), alltDataRow.getString("src_store_code"), "src_store_code");
        historyInfoComponent.addInfo(messageHelper.get("column.src_store_name"), srcStoreData.getString("store_name"), "src_store_name");

        // The target org line is added only when it differs from the allot's own org.
        if (!alltDataRow.getString("org_code").equals(alltDataRow.getString("to_org_code"))) {
            historyInfoComponent.addInfo(messageHelper.get("column.to_org_code"), alltDataRow.getString("to_org_code"),
                    "to_org_code");
        }

        // Select to_store_name
        storeParams.clear();
        storeParams.setString("org_code", alltDataRow.getString("to_org_code"));
        storeParams.setString("store_code", alltDataRow.getString("to_store_code"));
        DataRow toStoreData = checkHelper.checkData("bs_store", storeParams, 3L);
        historyInfoComponent.addInfo(messageHelper.get("column.to_store_code"), alltDataRow.getString("to_store_code"), "to_store_code");
        historyInfoComponent.addInfo(messageHelper.get("column.to_store_name"), toStoreData.getString("store_name"), "to_store_name");
        // 目标库位编码
        String toStorelocCode = "";
        // The target location is shown only when bind_storeloc is y; otherwise the line is blank.
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
            toStorelocCode = PdaUtils.getStringOrBlank(params, "to_storeloc_code");
        }
        historyInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"), toStorelocCode, "to_storeloc_code");

        // Select allot_lpn
        String allotLpnId = params.getString("allot_lpn_id");
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setString("lpn_id", allotLpnId);
        DataRow allotLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnParams, 1L);
        // 是否拼包
        boolean isPackLpn = "y".equals(params.getObject("is_pack_lpn"));
        boolean isAllSeqLpn = "y".equals(getStringOrDefaultBlank(params, "is_all_seq_lpn"));
        // 判断扫描LPN还是扫描内部流水号
        boolean isOk = allotLpnStockRow.existsAndNotEmpty("ext_lpn") || (isPackLpn && isAllSeqLpn);
        if (isOk) {
            String packLpn = PdaUtils.getStringOrBlank(allotLpnStockRow, "ext_lpn");
            boolean isNotNewPackeLpn = params.notExists("new_lpn") && isPackLpn && isAllSeqLpn;
            // extLpn为空或者LPN拼包的情况下，则取表单的扫描LPN
            if (allotLpnStockRow.notExistsOrIsEmpty("ext_lpn") || isNotNewPackeLpn) {
                packLpn = params.getString("scan_lpn");
            }
            historyInfoComponent.addInfo(messageHelper.getColumn("pack_lpn"), packLpn, "lpn");
            historyInfoComponent.addInfo(messageHelper.get("wms.msg.0528"), "", "pack_bef");
            // All-sequence packs show the prepared pack_data_info text; otherwise the pack text is
            // built from this single stock row.
            if (isAllSeqLpn) {
                historyInfoComponent.addInfo("", params.getString("pack_data_info"), "pack_info");
            } else {
                List<DataRowImpl> allotList = new ArrayList<>(16);
                allotList.add((DataRowImpl) allotLpnStockRow);
                String packInfo = wmsAllotCommonService.getPackChlistStr(allotList);
                historyInfoComponent.addInfo("", packInfo, "pack_info");
            }
        } else {
            String allotLpn = allotLpnStockRow.getString("lpn");
            historyInfoComponent.addInfo(messageHelper.getColumn("lpn"), allotLpn, "lpn");

            // Select bs_mtrl
            DataRow mtrlParams = DataRowImpl.create();
            mtrlParams.setString("mtrl_code", allotLpnStockRow.getString("mtrl_code"));
            mtrlParams.setString("org_code", allotLpnStockRow.getString("org_code"));
            DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrlParams, 1L);

            // The quantity is shown without trailing zeros and in plain notation, e.g. 12.500
            // becomes "12.5" and 10.00 becomes "10", not "1E+1".
            historyInfoComponent.addInfo(messageHelper.get("column.allot_qty"),
                            allotLpnStockRow.getNumeric("lpn_qty").stripTrailingZeros().toPlainString(), "allot_qty"
                    ).addInfo(messageHelper.get("column.mtrl_code"), mtrlRow.getString("mtrl_code"), "mtrl_code")
                    .addInfo(messageHelper.get("column.mtrl_name"), mtrlRow.getString("mtrl_name"), "mtrl_name")
                    .addInfo(messageHelper.get("column.mtrl_desc"), PdaUtils.getStringOrBlank(mtrlRow, "mtrl_desc"),
                            "mtrl_desc");
        }

        // 添加扫描信息面板Json转换到vo中
        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * 初始化<code>dialogComponent</code>
     *
     * @param params         参数
     * @param currentStep    当前步骤
     * @param vo             vo
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        // Picks which input the dialog clears: lpn_qrcode for the LPN scan steps, to_storeloc_code
        // for bind_to_storeloc, and no specific input for any other step.
        String defaultClearInputName = "";
        switch (currentStep) {
            case "scan_lpn":
            case "scan_lpn_last":
                defaultClearInputName = "lpn_qrcode";
                break;
            case "bind_to_storeloc":
                defaultClearInputName = "to_storeloc_code";
                break;
            default:
                break;
        }

        // The temp data carries allot code, org and, when a location is bound, the bound location
        // into the next screen.
        Params tempData = new Params();
        tempData.setString("allot_code", params.getString("allot_code"));
        tempData.setString("org_code", params.getString("org_code"));
        boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
        if (isBindStoreloc) {
            tempData.setString("bind_storeloc", "y");
            tempData.setString("to_storeloc_code", params.getString("to_storeloc_code"));
        }
        DialogComponent dialogComponent = new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(defaultClearInputName)
                .setTempData(tempData);
        vo.setDialogComponent(dialogComponent);

        // A finished allot replaces the success dialog with one that shows the allot code, clears
        // the allot header fields and goes back to bill selection.
        if (params.existsAndNotEmpty("hd_allot_success")) {
            vo.setDialogComponent(new DialogComponentHandler().build()
                    .setMessage(messageHelper.getAsFormat("wms.msg.0527", params.getString("allot_code")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_bill")
                    .addClearComponent("allot_code", "src_store_code", "to_store_code", "allot_type")
                    .setAfterDialogFn("clear_temp"));
        }
    }

    /**
     * Needs params to hold the named table with at least one row. Its first row is matched against
     * freshly read material lines on mtrl_code, lotno and sku_code; when no lines come back,
     * nothing is added to vo.
     */
    private void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo) {
        DataTable selectTable = params.getObject(tableName, DataTable.class);
        DataRow selectRow = selectTable.get(0);
        // 刷新行
        DataRow mtrlDt = wmsAllotByLpnService.getWmsAllotMtrlDt(params);

        DataTable dataTable = mtrlDt.getObject("wms_allot_mtrl_dt_table", DataTable.class);
        if (dataTable.isEmpty()) {
            return;
        }

        String[] compareColumns = new String[]{"mtrl_code", "lotno", "sku_code"};
        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);

        // 顶部扫描详细信息
        DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();
        vo.getCacheComponent().setUpdateTable("y");

        // 生成扫描信息面板Json
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.mtrl_code"), selectMtrlDtRow.getString("mtrl_code"), "mtrl_code");
        // The SKU and lot lines are always added so their slots exist, and are hidden when the row
        // has no value.
        if (selectMtrlDtRow.existsAndNotEmpty("sku_code")) {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.sku_code"), selectMtrlDtRow.getString("sku_code"), "sku_code").setHide("n"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity("", "", "sku_code").setHide("y"));
        }
        if (selectMtrlDtRow.existsAndNotEmpty("lotno")) {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.lotno"), selectMtrlDtRow.getString("lotno"), "lotno").setHide("n"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity("", "", "lotno").setHide("y"));
        }

        // Progress is shown as completed/uncompleted, e.g. cmp_qty 3 and uncmp_qty 7 give "3/7".
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.0509"), selectMtrlDtRow.getString("cmp_qty") + "/" + selectMtrlDtRow.getString("uncmp_qty"), "mpqty")
                .addInfo(messageHelper.get("column.mtrl_name"), selectMtrlDtRow.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), selectMtrlDtRow.getString("mtrl_desc"), "mtrl_desc");

        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * 填充绑定目标库位页面数据 步骤：bind_to_storeloc
     *
     * @param params 参数
     * @param result Vue Object
     */
    private void getPdaHtmlVoByStepBindToStorelc(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();

        // 生成输入框Json
        InputComponent inputComponent = new TextBoxComponentHandler().build()
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wms_to_storeloc_code"))).setName("to_storeloc_code");
        inputComponent.setRequire("y");

        vo.addStep("scan_lpn", "bind_to_storeloc", "scan_lpn_last", "select_mtrl_table");
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("storelocBindForm")
                .setScanForm("y").addComponent(inputComponent);
        // 生成多选开关按钮Json
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                        .setName("bind_storeloc")
                        .setLabel("")
                        .setRequire("n")
                        .addParams("y", messageHelper.get("wms.msg.0510"), "y")
        );
        vo.addInfoComponent(getToBindStorelocScanInfo(params));// 头部信息 明细表组件
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc", params);
    }

    /**
     * Answers true to the base class, which adds the sequence-LPN split-mode line to info panels.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }

}
