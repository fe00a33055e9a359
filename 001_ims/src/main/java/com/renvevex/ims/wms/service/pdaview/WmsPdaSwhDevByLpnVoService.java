/*
 * Drives the multi-step handheld page flow that moves stock by LPN against a bill through storage
 * devices: towers, light shelves, induct shelves, smart center stores and CTU pick desks.
 * saveCommonByLpn is the entry point. It reads the current and next step from params and runs the
 * matching checks and saves on WmsSwhDevByLpnService. When a check raises the is_run_lock_lpn
 * flag, it locks the LPN by recommendation and checks again. It then calls a getPdaHtmlVoBy...
 * builder, which assembles a PdaHtmlVo of form, info, table, dialog and button components and
 * writes it into result through PdaUtils.convertToStepVueJsonObj. The params row is shared mutable
 * state: builders and helpers add and remove keys in it, such as the _recommend_result_ row that
 * getRecommendOne fills and refreshMpInfos and the setMpInfoComponentBy... methods read.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSwhDevCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByMnOtherService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

// CHECKSTYLE:OFF
public class WmsPdaSwhDevByLpnVoService extends BaseService {

    /**
     * Serves as the component name of the material detail table and as the params key under which
     * refreshMpInfos expects that table's current rows as a DataTable.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * Component name of the recommended-material table built by
     * getPdaHtmlVoByStepShowRecommendTable.
     */
    private static final String RECOMMEND_DT_TABLE = "recommend_dt_table";

    /**
     * Component name of the LPN stock table built by getPdaHtmlVoByStepSelectLpnStockTable; it is
     * protected, so subclasses can refer to it.
     */
    protected static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

    /**
     * getClass() gives the runtime class, so a subclass logs under its own name and not under this
     * class's name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Turns coded column values into display names: in addInfo for any mapped column, for the
     * swh_dmd_type option labels, and for the pmn_type name in the success message.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Strategy checks decide which device types are enabled for the current params. They control
     * which info rows, out-way options and the select_mn_out_way button appear.
     */
    @Autowired
    protected WmsStrategyService wmsStrategyService;

    /**
     * Returned by getWmsLockLpnRecThreadInterface. Every lock-by-recommend call in this class goes
     * through that getter, not through this field directly.
     */
    @Autowired
    protected WmsLockLpnRecThreadByMnOtherService wmsLockLpnRecThreadByMnOtherService;

    /**
     * Does most of the checks, saves, queue updates and lookups. Most code uses this field
     * directly; only the seq-LPN split model code goes through getBaseService.
     */
    @Autowired
    protected WmsSwhDevByLpnService wmsSwhDevByLpnService;

    /**
     * Used only by saveByLpnForSwhAndLightOff, for the single-storeloc light-off after the queue
     * save.
     */
    @Autowired
    protected WmsMoMpForSwhDevCommonService wmsMoMpForSwhDevCommonService;

    /**
     * Invoked from wmsGetMtrlMpTableComponentApi to let custom code adjust the material table
     * component.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Returns the same instance as the wmsSwhDevByLpnService field. Only selectSeqLpnSplitModel
     * and addSeqLpnSplitModelInfo call through here, so an override changes only those two paths.
     */
    protected WmsSwhDevByLpnService getBaseService() {
        return wmsSwhDevByLpnService;
    }

    /**
     * Overridable hook for the lock implementation. saveCommonByLpn and the light_on_all branch of
     * getPdaHtmlVoByStepSelectMnOutWayNext call lockLpnByRecommend through it, so a subclass can
     * swap the lock service in one place.
     */
    protected WmsLockLpnRecThreadInterface getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByMnOtherService;
    }

    /**
     * Dispatches one page submit by current step and next step: validate, optionally lock and
     * re-validate, save, then build the next page into result. An unknown step pair throws
     * BusinessException before result is touched. It is also re-entered from
     * getPdaHtmlVoByStepSelectLightColour with the steps rewritten, so every branch must accept
     * params that were set by code and not by the page.
     */
    public DataRow saveCommonByLpn(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        // A Java switch on a String throws NullPointerException when the value is null, so a
        // request without a current step fails here rather than reaching the default branch.
        switch (currentStep) {
        case "select_mn_out_way":
            if ("scan_lpn".equals(nextStep)) {
                // Going back to LPN scanning drops the chosen out way. Later helpers such as
                // addTowerAndLightLockInfo read mn_out_way (for example, to show induct-shelf
                // progress after light_on_all) and would otherwise still act on the old choice.
                params.remove("mn_out_way");
                this.getPdaHtmlVoByStepScanLpn(params, result);
            } else {
                // The check runs before any page building, so the out-way-specific page is only
                // assembled once the check returns. The out-way keys in params are cleared later,
                // inside getPdaHtmlVoByStepSelectMnOutWayNext.
                wmsSwhDevByLpnService.checkStepSelectMnOutWay(params);

                // 根据选择的出库方式组装下一个页面
                this.getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
            }
            break;
        case "scan_ext_lpn":
            // The extension LPN is checked once for every target. The next step then picks which
            // device queue it is bound to, and only those three device steps update a queue. Any
            // other next step, including an empty one, just returns to the LPN scan page.
            wmsSwhDevByLpnService.checkStepScanExtLpn(params);
            if ("scan_tower_code".equals(nextStep)) {
                wmsSwhDevByLpnService.updateTowerQueueByExtLpn(params); // 成功需要将扩展容器号绑定到缓存中
                this.getPdaHtmlVoByStepScanTowerCode(params, result);
            } else if ("scan_induct_shelf_code".equals(nextStep)) {
                wmsSwhDevByLpnService.updateInductShelfQueueByExtLpn(params); // 成功需要将扩展容器号绑定到缓存中
                this.getPdaHtmlVoByStepScanInductShelfCode(params, result);
            } else if ("scan_smart_center_store_code".equals(nextStep)) {
                wmsSwhDevByLpnService.updateSmartCenterStoreQueueByExtLpn(params);
                this.getPdaHtmlVoByStepScanSmartCenterStoreCode(params, result);
            } else {
                this.getPdaHtmlVoByStepScanLpn(params, result);
            }
            break;
        case "scan_lpn":
            // From the LPN scan only two moves are defined: open the out-way choice, or scan an
            // extension LPN. Anything else is rejected with the same message as the default
            // branch.
            if ("select_mn_out_way".equals(nextStep)) {
                this.getPdaHtmlVoByStepSelectMnOutWay(params, result);
            } else if ("scan_ext_lpn".equals(nextStep)) {
                this.getPdaHtmlVoByStepScanExtLpn(params, result);
            } else {
                throw new BusinessException("功能VoService中，未定义currentStep=" + currentStep + "并且nextStep=" + nextStep + "的情况");
            }
            break;
        // Submitting with next step scan_ext_lpn only opens the extension-LPN page; no tower check
        // or save runs in that case.
        case "scan_tower_code": {
            if ("scan_ext_lpn".equals(nextStep)) {
                this.getPdaHtmlVoByStepScanExtLpn(params, result);
                break;
            }

            // 检查
            params.remove("is_run_lock_lpn"); // 先清空
            // is_run_lock_lpn is removed just before this, so only this check can set it. A flag
            // left over from an earlier submit cannot trigger a lock by itself.
            wmsSwhDevByLpnService.checkStepScanTowerCode(params);
            // When the check asks for a lock, the LPN is locked by recommendation and the same
            // check runs again against the locked state. saveByTower is reached only after that
            // second check returns.
            if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                wmsSwhDevByLpnService.checkStepScanTowerCode(params);
            }

            // 保存
            wmsSwhDevByLpnService.saveByTower(params);

            // The end page shows a tip dialog whose after-dialog function starts the tower
            // schedule with the saved keys, then returns to scan_tower_code.
            this.getPdaHtmlVoByStepScanTowerCodeEnd(params, result);
            break;
        }
        // Same check, lock, re-check and save order as the tower branch, but for smart center
        // stores, ending on that device's tip page.
        case "scan_smart_center_store_code": {
            if ("scan_ext_lpn".equals(nextStep)) {
                this.getPdaHtmlVoByStepScanExtLpn(params, result);
                break;
            }

            // 检查
            params.remove("is_run_lock_lpn"); // 先清空
            wmsSwhDevByLpnService.checkStepScanSmartCenterStoreCode(params);
            if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                wmsSwhDevByLpnService.checkStepScanSmartCenterStoreCode(params);
            }

            // 保存
            wmsSwhDevByLpnService.saveBySamrtCenterStore(params);

            this.getPdaHtmlVoByStepScanSamrtCenterStoreCodeEnd(params, result);
            break;
        }
        // Both shelf kinds are validated by checkStepScanLightShelfCode and then go through colour
        // selection. They differ only later, at select_light_colour, through swh_dmd_type.
        case "scan_light_shelf_code":
        case "scan_induct_shelf_code": {
            if ("scan_ext_lpn".equals(nextStep)) {
                this.getPdaHtmlVoByStepScanExtLpn(params, result);
                break;
            }

            // 检查
            params.remove("is_run_lock_lpn"); // 先清空
            wmsSwhDevByLpnService.checkStepScanLightShelfCode(params);
            // If the ref code already has a colour record, that colour is reused and the
            // selectable colours are not queried; colours then stays an empty list. This lookup
            // happens before any lock-by-recommend.
            DataRow colourUseRow = wmsSwhDevByLpnService.getLightColourUseRecordByRefCode(params);
            List<DataRow> colours = new ArrayList<>();
            if (colourUseRow == null) {
                // 查询颜色灯可以选择的颜色
                colours = wmsSwhDevByLpnService.getLightShelvesColourCanUse(params);
            }
            // The lock and re-check come after the colour lookup, so the colour record is read
            // from the state before locking.
            if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                wmsSwhDevByLpnService.checkStepScanLightShelfCode(params);
            }

            // 组装下一个页面的数据
            this.getPdaHtmlVoByStepSelectLightColour(params, result, colourUseRow, colours);
            break;
        }
        case "select_light_colour":
            wmsSwhDevByLpnService.checkStepSelectLightColour(params);
            // Example: swh_dmd_type 4 takes the LPN out for the induct shelf, saves, and shows the
            // induct-shelf end page. A missing type or any other value such as 1 lights the
            // storage location instead, saves, and returns to LPN scanning. The existsAndNotEmpty
            // guard keeps getInt from running on a missing key.
            if (params.existsAndNotEmpty("swh_dmd_type") && 4 == params.getInt("swh_dmd_type")) { // 只有是入库架，才有点击一个颜色就结束
                wmsSwhDevByLpnService.takeOutForInductShelf(params);
                wmsSwhDevByLpnService.saveByInductShelfSelectLightColour(params);
                this.getPdaHtmlVoByStepSelectLightColourEnd(params, result);
            } else {
                wmsSwhDevByLpnService.lightOnShelfStoerloc(params);
                wmsSwhDevByLpnService.saveBySelectLightColour(params);
                this.getPdaHtmlVoByStepScanLpn(params, result);
            }
            break;
        // This branch only checks, with an optional lock and re-check, and then returns to LPN
        // scanning; no save call is made here.
        case "scan_pickdesk_code": {
            if ("scan_ext_lpn".equals(nextStep)) {
                this.getPdaHtmlVoByStepScanExtLpn(params, result);
                break;
            }

            // 检查
            params.remove("is_run_lock_lpn"); // 先清空
            wmsSwhDevByLpnService.checkStepScanPickdeskCode(params);
            if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                wmsSwhDevByLpnService.checkStepScanPickdeskCode(params);
            }

            this.getPdaHtmlVoByStepScanLpn(params, result);
            break;
        }
        default:
            // Both the default branch and the undefined scan_lpn transition report the step pair
            // in the exception message.
            throw new BusinessException("功能VoService中，未定义currentStep=" + currentStep + "并且nextStep=" + nextStep + "的情况");
        }

        // 把临时变量清除，默认情况下都清除
        params.remove("_recommend_result_");

        // The returned row is the same result object that was passed in, now filled by the chosen
        // builder. _recommend_result_ has just been removed so it cannot leak into the next
        // submit.
        return result;
    }

    /**
     * Builds the page shown after a tower save: lock and extension-LPN info, a tip dialog, and
     * last-operation history. The dialog's tool button skips back to scan_tower_code and clears
     * the tower_code input. Its after-dialog function tower_scheduled_start receives tempData with
     * org, ref, lot and tower code.
     */
    private void getPdaHtmlVoByStepScanTowerCodeEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);
        vo.addInfoComponent(scanInfoComponent);
        String currentStep = "scan_tower_code";
        // Previous, current and next step are all scan_tower_code, so after the dialog the
        // operator stays on the tower scan.
        vo.addStep(currentStep, currentStep, currentStep, "select_mtrl_table");

        // 保存成功之后，自动触发计划提前
        Params tempData = new Params();
        tempData.setString("org_code", params.getString("org_code"));
        tempData.setString("ref_code", params.getString("ref_code"));
        tempData.setString("swh_lotno", params.getString("swh_lotno"));
        tempData.setString("tower_code", params.getString("tower_code"));
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("wms.msg.0497"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent("tower_code").setTempData(tempData).setAfterDialogFn("tower_scheduled_start"));

        // 显示最后一次操作的信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pmn_code"), params.getString("pmn_code"))
                .addInfo(messageHelper.get("column.tower_code"), PdaUtils.getStringOrBlank(params, "tower_code"));
        vo.addInfoComponent(historyInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Mirrors the tower end page for smart center stores, with that device's message, its cleared
     * input and the smart_center_store_scheduled_start after-dialog function.
     */
    private void getPdaHtmlVoByStepScanSamrtCenterStoreCodeEnd(final DataRow params, final DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);
        vo.addInfoComponent(scanInfoComponent);
        String currentStep = "scan_smart_center_store_code";
        vo.addStep(currentStep, currentStep, currentStep, "select_mtrl_table");

        // 保存成功之后，自动触发计划提前
        Params tempData = new Params();
        tempData.setString("org_code", params.getString("org_code"));
        tempData.setString("ref_code", params.getString("ref_code"));
        tempData.setString("swh_lotno", params.getString("swh_lotno"));
        tempData.setString("smart_center_store_code", params.getString("smart_center_store_code"));
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("wms.msg.1557"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent("smart_center_store_code").setTempData(tempData).setAfterDialogFn("smart_center_store_scheduled_start"));

        // 显示最后一次操作的信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pmn_code"), params.getString("pmn_code"))
                .addInfo(messageHelper.get("column.wms_smart_center_store_code"), PdaUtils.getStringOrBlank(params, "smart_center_store_code"));
        vo.addInfoComponent(historyInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Clears the device and lock keys that the previous choice may have set, then opens the page
     * for the chosen out way. A null mn_out_way throws NullPointerException in the String switch;
     * an unknown value throws BusinessException.
     */
    private void getPdaHtmlVoByStepSelectMnOutWayNext(DataRow params, DataRow result) {
        // 先把选择之后会被影响的数据删除掉，避免造成影响
        params.remove("is_run_lock_lpn", "swh_colour_code", "swh_dmd_code", "tower_code", "light_shelf_code", "smart_center_store_code");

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
            this.getPdaHtmlVoByStepScanPickdeskCode(params, result);
            break;
        // light_on_all follows the same colour lookup, lock and re-check order as the light-shelf
        // scan, but is validated by checkStepLightOnAll and needs no shelf code scan.
        case "light_on_all": {
            wmsSwhDevByLpnService.checkStepLightOnAll(params);

            // 查询已使用的颜色记录
            DataRow colourUseRow = wmsSwhDevByLpnService.getLightColourUseRecordByRefCode(params);
            List<DataRow> colours = new ArrayList<>();
            if (colourUseRow == null) {
                // 查询颜色灯可以选择的颜色
                colours = wmsSwhDevByLpnService.getLightShelvesColourCanUse(params);
            }
            if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                this.getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                wmsSwhDevByLpnService.checkStepLightOnAll(params);
            }

            // 组装下一个页面的数据
            this.getPdaHtmlVoByStepSelectLightColour(params, result, colourUseRow, colours);
            break;
        }
        // Both branches save with saveByLightOffAll and return to LPN scanning. swh_dmd_type 4
        // first cancels the induct-shelf take-out; any other type first turns the storeloc lights
        // off.
        case "light_off_all":
            wmsSwhDevByLpnService.checkStepLightOffAll(params);
            if (params.existsAndNotEmpty("swh_dmd_type") && 4 == params.getInt("swh_dmd_type")) { // 入库架取消取出，其他的灭灯
                wmsSwhDevByLpnService.cancelTakeOutForInductShelf(params);
                wmsSwhDevByLpnService.saveByLightOffAll(params);
                this.getPdaHtmlVoByStepScanLpn(params, result);
            } else {
                wmsSwhDevByLpnService.lightOffShelfStoerloc(params);
                wmsSwhDevByLpnService.saveByLightOffAll(params);
                this.getPdaHtmlVoByStepScanLpn(params, result);
            }
            break;
        default:
            throw new BusinessException("不支持当前出库方式：" + params.getString("mn_out_way"));
        }
    }

    /**
     * With a recorded colour, params are rewritten to look like a submitted select_light_colour
     * going to scan_lpn, including is_flash, and saveCommonByLpn is called again, so the colour
     * page is skipped. Otherwise it shows a required combo built from colours; an empty list gives
     * a combo with no options.
     */
    private void getPdaHtmlVoByStepSelectLightColour(DataRow params, DataRow result, DataRow colourUseRow, List<DataRow> colours) {
        // 有记录就直接使用这个颜色，同时闪烁或者常亮
        if (colourUseRow != null) {
            params.setString("light_colour", colourUseRow.getString("swh_colour_code"));
            params.setString("is_flash", colourUseRow.getString("is_flash"));
            params.setString("current_step", "select_light_colour");
            params.setString("next_step", "scan_lpn");
            this.saveCommonByLpn(params, result);
            return;
        }
        CheckBoxComponent lightColourComponent = new ComboxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.get("column.light_colour"))).setName("light_colour");
        for (DataRow colour : colours) {
            lightColourComponent.addParams(colour.getString("swh_colour_code"), colour.getString("swh_colour_name"));
        }
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(lightColourComponent.setRequire("y")
        );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_light_colour";
        // The previous step is whatever step submitted, scan_light_shelf_code or select_mn_out_way
        // for light_on_all. The next step after choosing a colour is scan_lpn.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Required pick-desk scan field that submits on enter. In saveCommonByLpn, the
     * scan_pickdesk_code branch checks it and returns to LPN scanning.
     */
    private void getPdaHtmlVoByStepScanPickdeskCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.pickdesk_code")))
                .setName("pickdesk_code").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_pickdesk_code";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The light-shelf scan goes next to select_light_colour. This page carries no lock info block,
     * unlike the tower and induct-shelf pages.
     */
    private void getPdaHtmlVoByStepScanLightShelfCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.light_shelf_code")))
                .setName("light_shelf_code").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_light_shelf_code";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_light_colour", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Induct-shelf scan page with lock and extension-LPN info. Its next step is itself, so after
     * the colour selection ends the page returns here for further shelves.
     */
    private void getPdaHtmlVoByStepScanInductShelfCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wms_induct_shelf_code")))
                .setName("induct_shelf_code").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_induct_shelf_code";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_induct_shelf_code", "select_mtrl_table");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The previous step is fixed to select_mn_out_way, even when this page is reached from
     * scan_ext_lpn, so going back always lands on the out-way choice.
     */
    private void getPdaHtmlVoByStepScanTowerCode(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.tower_code")))
                .setName("tower_code").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_tower_code";
        vo.addStep("select_mn_out_way", currentStep, currentStep, "select_mtrl_table");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Same layout as the tower scan page, with the smart center store code field and the same
     * fixed previous step.
     */
    private void getPdaHtmlVoByStepScanSmartCenterStoreCode(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wms_smart_center_store_code")))
                .setName("smart_center_store_code").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_smart_center_store_code";
        vo.addStep("select_mn_out_way", currentStep, currentStep, "select_mtrl_table");
        vo.addInfoComponent(scanInfoComponent);
        vo.setFormComponent(formComponent);
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void getPdaHtmlVoByStepSelectLpnStockTable(DataRow params, DataRow result, String tableUrl) {

        // The second argument of addColModel is the hide flag, so lpn_id is a hidden column. With
        // null-table-not-to-next set, an empty table blocks moving on and shows the message from
        // the overridable hook below. The data URL comes from the caller.
        TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName(BS_LPN_STOCK_TABLE)
                .addColModel("lpn_id", "y", null, null).addColModel("store_code", "n", null, null)
                .addColModel("storeloc_code", "n", null, null).addColModel("mtrl_code", "n", null, null)
                .addColModel("lpn_qty", "n", null, null).addColModel("lotno", "n", null, null)
                .addColModel("sku_code", "n", null, null).addColModel("sku_name", "n", null, null)
                .addColModel("fifo_date", "n", null, null)
                .setNullTableNotToNext("y").setNullDataMessage(this.getPdaHtmlVoByStepSelectLpnStockTableForErrorMsg(params))
                .setUrl(tableUrl);

        // 设置页面返回和下一步的按钮
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_lpn_stock_table";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_select_out_qty", "select_mtrl_table");
        vo.addTableComponent(roMtrlDtTable);

        // 设置公共按钮
        this.setMpCommonButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Overridable hook for the empty-stock-table message; this class always returns message
     * wms.msg.0050.
     */
    protected String getPdaHtmlVoByStepSelectLpnStockTableForErrorMsg(DataRow params) {
        return messageHelper.get("wms.msg.0050");
    }

    protected void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result, String tableUrl) {

        // 显示全部选择form
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("n"
        ).addComponent(new CheckBoxComponentHandler().build().setLabel("").setName("show_all").setTrigger("click").setRequire("n"
        ).addParams("y", messageHelper.get("common.ui.pda.showsuccessmtrl"))
        );

        // 获取来源单据明细的主辅料表
        int pmnType = params.getInt("pmn_type");
        // Example: pmn_type 1 gives hideMainCode "n" and shows main_code; pmn_type 4 or 11 gives
        // "y" and hides it. getInt is read without a presence check here.
        String hideMainCode = (1 != pmnType) ? "y" : "n";
        TableComponent roMtrlDtTable = new TableComponentHandler().build().setName(WMS_MN_MTRL_DT_TABLE).setLabel(messageHelper.get("wms.msg.0469")).setUrl(tableUrl);
        // Only pmn_type 11 gets a leading so_code column; every other type starts with mtrl_code.
        if (11 == pmnType) {
            roMtrlDtTable.addColModel("so_code", "n", null, null);
        }
        roMtrlDtTable
                .addColModel("mtrl_code", "n", null, null).addColModel("main_code", hideMainCode, null, null)
                .addColModel("mn_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_mn_qty"))
                .addColModel("out_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_out_qty"))
                .addColModel("sub_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_sub_qty"))
                .addColModel("over_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_over_qty"))
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("mtrl_name", "n", null, null).addColModel("mtrl_desc", "n", null, null)
                .addColModel("sku_code", "y", null, null).addColModel("lotno", "y", null, null)
        ;
        // The custom interception runs after the default columns are added, so it receives the
        // fully built table component.
        this.wmsGetMtrlMpTableComponentApi(params, roMtrlDtTable);

        // 设置页面返回和下一步的按钮
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mtrl_table";
        // From the material table the next step is select_mn_out_way, and its previous and last
        // steps are the incoming step and select_bill.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_mn_out_way", "select_bill");
        vo.setFormComponent(formComponent);
        vo.addTableComponent(roMtrlDtTable);

        // 设置公共按钮
        this.setMpCommonButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void wmsGetMtrlMpTableComponentApi(DataRow params, TableComponent tableComponent) {
        // A null source means no custom table adjustment is configured for these params, and the
        // method returns without calling the intercept.
        Integer mtrlMpTableSrc = wmsSwhDevByLpnService.getMtrlMpTableSrc(params);
        if (mtrlMpTableSrc == null) {
            return;
        }
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetMtrlMpTableComponentApi(params, tableComponent, mtrlMpTableSrc));
    }

    /**
     * Recommended-material table loaded from url. Like the stock table, an empty result blocks
     * moving on and shows wms.msg.0050.
     */
    protected void getPdaHtmlVoByStepShowRecommendTable(DataRow params, DataRow result, String url) {

        // 推荐物料表
        TableComponent roMtrlDtTable = new TableComponentHandler().build().setName(RECOMMEND_DT_TABLE).setLabel(messageHelper.get("common.ui.pda.recommendmtrl"))
                .addColModelsList(new String[] { "mtrl_code", "lpn", "lpn_qty", "storeloc_code", "storerack_code", "storesub_code", "store_code", "lotno", "sku_code", "sku_name",
                        "mtrl_name", "mtrl_desc" })
                .setNullTableNotToNext("y").setNullDataMessage(messageHelper.get("wms.msg.0050")).setUrl(url);

        // 设置页面返回和下一步的按钮
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "show_recommend_table";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.addTableComponent(roMtrlDtTable);

        // 设置公共按钮
        this.setMpCommonButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The LPN or pack-LPN QR input has blind set to "y". refreshMpInfos is called before the step
     * is added, so the info blocks come from params and any recommendation.
     */
    protected void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y"
        ).addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                .setName("lpn_qrcode").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep").setBlind("y")
        );

        // 构建信息显示
        this.refreshMpInfos(params, vo);

        // 设置下一步按钮
        String currentStep = "scan_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.setFormComponent(formComponent);

        // 设置公共按钮
        this.setMpCommonButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Decides which material the page describes and builds three info blocks: scan info,
     * recommendation info and palletising info. Precedence for the material code: params
     * mtrl_code, then the first row of the material table unless blind is "y", then a cache select
     * row if one is set on vo. getRecommendOne must run before any read of _recommend_result_, and
     * that key is removed at the end so no caller sees it.
     */
    protected void refreshMpInfos(DataRow params, PdaHtmlVo vo) {
        String thisMtrlCode = params.getString("mtrl_code");
        DataTable selectMtrlDtTable = params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        // Example: blind "n" with a two-row table whose first row has mtrl_code M1 makes
        // thisMtrlCode M1, whatever params held. During a blind refresh the table is ignored.
        if (!"y".equals(this.getStringOrDefaultBlank(params, "blind")) && selectMtrlDtTable.isNotEmpty()) {
            thisMtrlCode = selectMtrlDtTable.get(0).getString("mtrl_code");
        }

        int pmnType = params.getInt("pmn_type");
        // A cache select row exists only when setUpdateCacheComponent already put one on this vo.
        // Its material, main code and optional rma/so codes are copied into params before the
        // recommendation query.
        if ((vo.getCacheComponent() != null) && (vo.getCacheComponent().getSelectRow() != null)) {
            DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();
            params.setString("rec_mtrl_code", selectMtrlDtRow.getString("mtrl_code"));
            params.setString("rec_main_code", selectMtrlDtRow.getString("main_code"));
            // rma keys are copied only when the row has an rma_code column, so rows without it
            // leave earlier rma values in params untouched.
            if (selectMtrlDtRow.exists("rma_code")) {
                params.setObject("rec_rma_code", this.getStringOrDefaultBlank(selectMtrlDtRow, "rma_code"));
                params.setString("check_rma_code", selectMtrlDtRow.getString("rma_code"));
                params.setString("rma_code", selectMtrlDtRow.getString("rma_code"));
            }
            if (selectMtrlDtRow.exists("so_code")) {
                params.setObject("so_code", selectMtrlDtRow.getObject("so_code"));
            }
            thisMtrlCode = selectMtrlDtRow.getString("mtrl_code");
        }
        // Runs after the rec_ and rma keys are written, so those values are in params when it is
        // called; everything below reads its output from _recommend_result_.
        wmsSwhDevByLpnService.getRecommendOne(params);

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        this.addTowerAndLightLockInfo(scanInfoComponent, params);
        this.addInfo(scanInfoComponent, params, "org_code");
        this.addInfo(scanInfoComponent, params, "pmn_code");
        this.addSeqLpnSplitModelInfo(params, scanInfoComponent);
        // pmn_type 5 with an io type shows io type and incoming store. The incoming-store entry,
        // added last, is hidden when inc_store_code is empty.
        if (5 == pmnType && params.existsAndNotEmpty("pmn_io_type")) {
            this.addInfo(scanInfoComponent, params, "pmn_io_type");
            this.addInfo(scanInfoComponent, params, "inc_store_code");
            scanInfoComponent.setLastInfoHide(params.existsAndNotEmpty("inc_store_code") ? "n" : "y");
        }
        if (4 == pmnType) {
            this.addInfo(scanInfoComponent, params, "sup_code");
            this.addInfo(scanInfoComponent, params, "sup_name");
        }
        // For pmn_type 11 the so and rma codes come from the recommendation's rec_data when
        // present, otherwise from params. Each entry is hidden right after being added if its
        // value is empty.
        if (11 == pmnType) {
            DataRow infoPrams = DataRowImpl.create();
            if (rec.existsAndNotEmpty("rec_data")) {
                infoPrams = rec.getObject("rec_data", DataRow.class);
            } else {
                infoPrams = params;
            }
            this.addInfo(scanInfoComponent, infoPrams, "so_code");
            scanInfoComponent.setLastInfoHide(infoPrams.existsAndNotEmpty("so_code") ? "n" : "y");
            this.addInfo(scanInfoComponent, infoPrams, "rma_code");
            scanInfoComponent.setLastInfoHide(infoPrams.existsAndNotEmpty("rma_code") ? "n" : "y");
        }
        if (6 == pmnType) {
            this.addInfo(scanInfoComponent, params, "sup_code");
            this.addInfo(scanInfoComponent, params, "cust_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), thisMtrlCode, "mtrl_code");
        BigDecimal totalMnQty = rec.getNumeric("total_mn_qty");
        BigDecimal totalMpQty = rec.getNumeric("total_mp_qty");
        scanInfoComponent.addInfo(messageHelper.get("column.bs_mn_mtrl_mn_qty"), rec.getString("total_mn_qty"), "total_mn_qty");
        // Example: total_mn_qty 10 and total_mp_qty 7 show "7" plus a remainder of 3 under labels
        // 0474/0476. total_mp_qty 12 shows "12" plus an excess of 2 under labels 0474/0477. Both
        // totals must be present in the recommendation row for compareTo to work.
        if (totalMnQty.compareTo(totalMpQty) >= 0) {
            scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0474"), messageHelper.get("wms.msg.0476")),
                    messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMnQty.subtract(totalMpQty)), "mp_and_sub_qty");
        } else {
            scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0474"), messageHelper.get("wms.msg.0477")),
                    messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMpQty.subtract(totalMnQty)), "mp_and_sub_qty");
        }
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        // 如果已经有lpn数据了，就继续显示
        if ((params.notExistsOrIsEmpty("is_save") || "n".equals(params.getString("is_save")))
                && params.existsAndNotNull("scan_lpn_type")
                && params.existsAndNotEmpty("old_lpn_qty")) {
            // The scanned LPN and its stock are shown only when is_save is missing, empty or "n",
            // scan_lpn_type exists and is not null, and old_lpn_qty is non-empty. After a save,
            // setting is_save to anything but "n" drops them.
            scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getString("scan_lpn"), "lpn").addInfo(messageHelper.get("column.stock_qty"),
                    params.getString("old_lpn_qty"), "old_lpn_qty");
        }

        // 推荐栏位
        InfoComponent recInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.recommendinfo")).setName("recInfo");
        // Without rec_data the recommendation block holds a single placeholder entry under key
        // rec_lpn, with no location fields.
        if (rec.notExistsOrIsNull("rec_data")) {
            recInfoComponent.addInfo("", messageHelper.get("wms.msg.0473"), "rec_lpn");
        } else {
            DataRow recData = rec.getObject("rec_data", DataRow.class);
            // Store and sub-location, and rack and storeloc, are each shown as one combined entry;
            // missing parts become empty strings through getStringOrDefaultBlank, not null.
            recInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("bsp035.1"), messageHelper.getColumn("storesub_code")),
                    messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(recData, "store_code"), this.getStringOrDefaultBlank(recData, "storesub_code")),
                    "store_and_storesub_code");
            recInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0475"), messageHelper.getColumn("storeloc_code")),
                    messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(recData, "storerack_code"), this.getStringOrDefaultBlank(recData, "storeloc_code")),
                    "storerack_and_storeloc_code");
            // Device codes are shown only when the recommended row carries them, so a
            // recommendation without a device shows just location, LPN and material.
            if (recData.existsAndNotEmpty("tower_code")) {
                this.addInfo(recInfoComponent, recData, "tower_code");
            }
            if (recData.existsAndNotEmpty("light_shelf_code")) {
                this.addInfo(recInfoComponent, recData, "light_shelf_code");
            }
            if (recData.existsAndNotEmpty("induct_shelf_code")) {
                recInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"), recData.getString("induct_shelf_code"), "induct_shelf_code");
            }
            if (recData.existsAndNotEmpty("smart_center_store_code")) {
                recInfoComponent.addInfo(messageHelper.get("column.wms_smart_center_store_code"), recData.getString("smart_center_store_code"), "smart_center_store_code");
            }
            this.addInfo(recInfoComponent, recData, "lpn");
            this.addInfo(recInfoComponent, recData, "lpn_qty");
            this.addInfo(recInfoComponent, recData, "lotno");
            // The SKU line appears only when the recommended row says is_use_sku is "y".
            if (recData.existsAndNotEmpty("is_use_sku") && "y".equals(recData.getString("is_use_sku"))) {
                this.addInfo(recInfoComponent, recData, "sku_code");
            }
            this.addInfo(recInfoComponent, recData, "mtrl_code");
            this.addInfo(recInfoComponent, recData, "mtrl_name");
            this.addInfo(recInfoComponent, recData, "mtrl_desc");
        }

        // The palletising block gets its label and the name mpInfo only inside
        // setMpInfoComponentByPmnType. With an empty pmn_type it is added unnamed and empty.
        InfoComponent mpInfoComponent = new InfosComponentHandler().build();

        // 根据单据类型显示组盘信息
        this.setMpInfoComponentByPmnType(params, mpInfoComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(recInfoComponent);
        vo.addInfoComponent(mpInfoComponent);
        // 把临时的结果清除
        params.remove("_recommend_result_");
    }

    /**
     * Maps pmn_type to a layout: 1 uses the grouped main/auxiliary listing; 2, 3 and 4 share one;
     * 5, 6 and 11 each have their own method with the same body. Other non-empty values throw
     * BusinessException; an empty pmn_type adds nothing.
     */
    private void setMpInfoComponentByPmnType(DataRow params, InfoComponent mpInfoComponent) {
        if (params.existsAndNotEmpty("pmn_type")) {
            int pmnType = params.getInt("pmn_type");
            switch (pmnType) {
            case 1:
                this.setMpInfoComponentByMnProd(params, mpInfoComponent);
                break;
            case 2:
            case 3:
            case 4:
                this.setMpInfoComponentByMnOther(params, mpInfoComponent);
                break;
            case 6:
                this.setMpInfoComponentByMnCustom(params, mpInfoComponent);
                break;
            case 5:
                this.setMpInfoComponentByMnScrap(params, mpInfoComponent);
                break;
            case 11:
                this.setMpInfoComponentByMnProdShip(params, mpInfoComponent);
                break;
            default:
                throw new BusinessException("请自己补全代码！");
            }
        }
    }

    /**
     * Lists one indented SKU and lot line per main_infos row that has either value, and hides the
     * whole block when no row qualifies. This requires main_infos in the recommendation row.
     */
    private void setMpInfoComponentByMnCustom(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762")).setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (mainInfo.existsAndNotEmpty("sku_code") || mainInfo.existsAndNotEmpty("lotno")) {
                hideInfo = "n";
                this.addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
            }
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Same listing and hide rule as setMpInfoComponentByMnCustom, under the same label, for
     * pmn_type 5.
     */
    private void setMpInfoComponentByMnScrap(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762")).setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (mainInfo.existsAndNotEmpty("sku_code") || mainInfo.existsAndNotEmpty("lotno")) {
                hideInfo = "n";
                this.addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
            }
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Same listing and hide rule as setMpInfoComponentByMnCustom, shared by pmn_type 2, 3 and 4.
     */
    private void setMpInfoComponentByMnOther(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762")).setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (mainInfo.existsAndNotEmpty("sku_code") || mainInfo.existsAndNotEmpty("lotno")) {
                hideInfo = "n";
                this.addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
            }
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Same listing and hide rule as setMpInfoComponentByMnCustom, for pmn_type 11.
     */
    private void setMpInfoComponentByMnProdShip(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762")).setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (mainInfo.existsAndNotEmpty("sku_code") || mainInfo.existsAndNotEmpty("lotno")) {
                hideInfo = "n";
                this.addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
            }
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Writes one line per distinct mtrl_code, using message 0479 when the row's main_code equals
     * its mtrl_code and 0480 otherwise, followed by that row's SKU and lot line if any. Example
     * rows (A,A), (B,A), (B,A): lines for A and B once each, with SKU lines for every row that has
     * one. This block is never hidden.
     */
    private void setMpInfoComponentByMnProd(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0478")).setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        DataRow showMtrlRow = CaseSensitiveDataRowImpl.create();
        for (DataRow mainInfo : mainInfos) {
            // showMtrlRow is a case-sensitive row used as a seen-set keyed by mtrl_code, so codes
            // differing only in case count as different materials.
            if (showMtrlRow.notExistsOrIsEmpty(mainInfo.getString("mtrl_code"))) {
                // main_code must be non-null here, because equals is called on it.
                if (mainInfo.getString("main_code").equals(mainInfo.getString("mtrl_code"))) {
                    mpInfoComponent.addInfo(messageHelper.get("wms.msg.0479"),
                            messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(mainInfo, "main_code"), this.getStringOrDefaultBlank(mainInfo, "mn_qtys")));
                } else {
                    mpInfoComponent.addInfo(messageHelper.get("wms.msg.0480"),
                            messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(mainInfo, "mtrl_code"), this.getStringOrDefaultBlank(mainInfo, "mn_qtys")));
                }
                showMtrlRow.setString(mainInfo.getString("mtrl_code"), "y");
            }
            if (mainInfo.existsAndNotEmpty("sku_code") || mainInfo.existsAndNotEmpty("lotno")) {
                this.addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
            }
        }
    }

    /**
     * For each device type the strategy enables, it adds a fixed set of entries and marks empty
     * ones hidden instead of leaving them out. The lock row is fetched once and shared by all
     * device types, and several types can add entries to the same component.
     */
    private void addTowerAndLightLockInfo(InfoComponent infoComponent, DataRow params) {
        DataRow lockInfoRow = wmsSwhDevByLpnService.getTowerAndLightLockInfo(params);
        if (wmsStrategyService.isUsedTowerByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_tower_dev_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0493"), lockInfoRow.getString("lock_tower_dev_code"), "lock_tower_dev_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0493"), null, "lock_tower_dev_code").setHide("y"));
            }
            // With a scanned tower but a null progress row, neither the tower code nor the
            // progress entry is added. Without a tower code both are added hidden.
            if (params.existsAndNotEmpty("tower_code")) {
                DataRow processRow = this.getTowerProcess(params);
                if (processRow != null) {
                    infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.tower_code"), params.getString("tower_code"), "tower_code").setHide("n"));
                    // Progress text is formatted from count, success, fail and to_do of the
                    // service's progress row, so all four columns must be present.
                    String towerProcessMsg = messageHelper.getAsFormat("wms.msg.0981", processRow.getInt("count"), processRow.getInt("success"), processRow.getInt("fail"),
                            processRow.getInt("to_do"));
                    infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0496"), towerProcessMsg, "tower_process").setHide("n"));
                }
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.tower_code"), null, "tower_code").setHide("y"));
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0496"), null, "tower_process").setHide("y"));
            }
        }
        if (wmsStrategyService.isUsedLightShelfByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_light_shelf_dev_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0494"), lockInfoRow.getString("lock_light_shelf_dev_code"), "lock_light_shelf_dev_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0494"), null, "lock_light_shelf_dev_code").setHide("y"));
            }
            // The light-shelf code is shown only when a colour is recorded in the lock row and a
            // shelf code is in params; otherwise it is added hidden.
            if (lockInfoRow.existsAndNotEmpty("swh_colour_name") && params.existsAndNotEmpty("light_shelf_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.light_shelf_code"), params.getString("light_shelf_code"), "light_shelf_code").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.light_shelf_code"), null, "light_shelf_code").setHide("y"));
            }
            String colourName = "";
            if (lockInfoRow.existsAndNotEmpty("swh_colour_name")) {
                colourName = lockInfoRow.getString("swh_colour_name");
                // Example: colour name X with is_flash "y" is shown as "X - " plus the is_flash
                // column label; any other is_flash value shows just X.
                if ("y".equals(lockInfoRow.getString("is_flash"))) {
                    colourName = colourName + " - " + messageHelper.getColumn("is_flash");
                }
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0495"), colourName, "swh_colour_name").setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0495"), colourName, "swh_colour_name").setHide("y"));
            }
        }
        if (wmsStrategyService.isUsedInductShelfByStrategy(params, null)) {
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
            // 有扫描入库架，或者已经点击了全亮，都显示执行进度
            boolean isShowInductShelfProcess = params.existsAndNotEmpty("induct_shelf_code");
            // Progress is also shown when no induct shelf was scanned but mn_out_way is
            // light_on_all. The entry is hidden when the progress row's count is 0.
            if (!isShowInductShelfProcess && params.existsAndNotEmpty("mn_out_way")) {
                isShowInductShelfProcess = "light_on_all".equals(params.getString("mn_out_way"));
            }
            if (isShowInductShelfProcess) {
                DataRow processRow = this.getInductShelfProcess(params);
                String towerProcessMsg = messageHelper.getAsFormat("wms.msg.0981", processRow.getInt("count"), processRow.getInt("success"), processRow.getInt("fail"),
                        processRow.getInt("to_do"));
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1437"), towerProcessMsg, "induct_shelf_process").setHide(processRow.getInt("count") > 0 ? "n" : "y"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1437"), null, "induct_shelf_process").setHide("y"));
            }
        }
        if (wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_smart_center_store_dev_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1552"), lockInfoRow.getString("lock_smart_center_store_dev_code"), "lock_smart_center_store_dev_code")
                        .setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1552"), null, "lock_smart_center_store_dev_code").setHide("y"));
            }
            // Like the tower entries: a null progress row adds nothing, and no store code adds the
            // code and progress entries hidden.
            if (params.existsAndNotEmpty("smart_center_store_code")) {
                DataRow processRow = this.getSmartCenterStoreProcess(params);
                if (processRow != null) {
                    infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.wms_smart_center_store_code"), params.getString("smart_center_store_code"), "smart_center_store_code")
                            .setHide("n"));
                    String processMsg = messageHelper.getAsFormat("wms.msg.0981", processRow.getInt("count"), processRow.getInt("success"), processRow.getInt("fail"),
                            processRow.getInt("to_do"));
                    infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.1553"), processMsg, "smart_center_store_process").setHide("n"));
                }
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.wms_smart_center_store_code"), null, "smart_center_store_code").setHide("y"));
                infoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("wms.msg.0496"), null, "smart_center_store_process").setHide("y"));
            }
        }
        // For CTU only the bound extension LPN entry is always added; the pick-desk code is added
        // only when present and otherwise left out, not hidden.
        if (wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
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
     * With both SKU and lot it writes one three-part line with the quantity. With only one of them
     * it writes a two-part line for that one. With neither it writes nothing. The leading spaces
     * indent these lines under the material line.
     */
    private void addSkuCodeAndLotnoMnQtyInfo(DataRow mainInfo, InfoComponent mpInfoComponent) {
        if (mainInfo.existsAndNotEmpty("sku_code") && mainInfo.existsAndNotEmpty("lotno")) {
            mpInfoComponent.addInfo("    " + messageHelper.getAsFormat("common.ui.pda.oneandtwoandother", messageHelper.getColumn("sku_code"), messageHelper.getColumn("lotno"),
                    messageHelper.get("column.bs_mn_mtrl_mn_qty")),
                    messageHelper.getAsFormat("common.ui.pda.oneandtwoandother", this.getStringOrDefaultBlank(mainInfo, "sku_code"), this.getStringOrDefaultBlank(mainInfo, "lotno"),
                            this.getStringOrDefaultBlank(mainInfo, "mn_qty")));
        } else {
            String columnCode = "";
            if (mainInfo.existsAndNotEmpty("sku_code")) {
                columnCode = "sku_code";
            }
            // In this branch at most one of the two values is non-empty, because both together
            // take the first branch, so the order of these two ifs does not matter.
            if (mainInfo.existsAndNotEmpty("lotno")) {
                columnCode = "lotno";
            }
            if (StringUtils.isNotEmpty(columnCode)) {
                mpInfoComponent.addInfo("    " + messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.getColumn(columnCode), messageHelper.get("column.bs_mn_mtrl_mn_qty")),
                        messageHelper.getAsFormat("common.ui.pda.oneandother", this.getStringOrDefaultBlank(mainInfo, columnCode), this.getStringOrDefaultBlank(mainInfo, "mn_qty")));
            }
        }
    }

    private void addInfo(InfoComponent scanInfoComponent, DataRow rec, String columnCode) {
        // Values of columns known to columnMapHelper are replaced by their display names. An
        // integer-looking string is looked up by its int value, for example "4" by 4, and anything
        // else by the string itself. The label always comes from the column name.
        String value = rec.getString(columnCode);
        if (columnMapHelper.exists(columnCode)) {
            if (CoreUtils.isInteger(value)) {
                value = columnMapHelper.getColumnValueName(columnCode, Integer.parseInt(value));
            } else {
                value = columnMapHelper.getColumnValueName(columnCode, value);
            }
        }

        scanInfoComponent.addInfo(messageHelper.getColumn(columnCode), value, columnCode);
    }

    /**
     * Removing ext_lpn first makes the extension-LPN entry that refreshMpInfos adds hidden until a
     * new one is scanned. The input is optional, so an empty submit is allowed.
     */
    protected void getPdaHtmlVoByStepScanExtLpn(DataRow params, DataRow result) {
        // 扫描内部的箱号
        params.remove("ext_lpn");
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("new_pack_lpn")))
                .setName("ext_lpn").setRequire("n").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        PdaHtmlVo vo = new PdaHtmlVo();

        // 构建信息显示
        this.refreshMpInfos(params, vo);

        // 设置下一步按钮
        String currentStep = "scan_ext_lpn";
        // The next step is the step that opened this page, so after the scan saveCommonByLpn
        // dispatches on it: tower, induct shelf or smart center store bind the extension LPN to
        // their queue, and anything else returns to LPN scanning.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, PdaUtils.getCurrentStep(params), "select_mtrl_table");
        vo.setFormComponent(formComponent);

        // 设置公共按钮
        this.setMpCommonButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Clears every device, colour and out-way key so the choice starts fresh, then lists an option
     * for each enabled device type. A default is set only when the collected value has no dash.
     * Example: only towers enabled gives default "tower"; towers and light shelves give
     * "tower-light_shelf-light_on_all" and no default.
     */
    protected void getPdaHtmlVoByStepSelectMnOutWay(DataRow params, DataRow result) {
        // 出库方式
        params.remove("ext_lpn", "light_shelf_code", "induct_shelf_code", "light_colour", "tower_code", "pickdesk_code", "is_induct_shelf_light_all", "is_flash", "mn_out_way",
                "swh_dmd_code", "swh_dmd_type", "swh_lotno", "swh_op_type", "smart_center_store_code");
        CheckBoxComponent mnOutWayComponent = new ComboxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.get("column.mn_out_way")))
                .setName("mn_out_way");
        String defaultValue = "";
        if (wmsStrategyService.isUsedTowerByStrategy(params, null)) {
            mnOutWayComponent.addParams("tower", this.getSwhDmdTypeName(0));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "tower";
            }
        }
        boolean isUserLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        if (isUserLightShelf) {
            mnOutWayComponent.addParams("light_shelf", this.getSwhDmdTypeName(1));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "light_shelf";
            } else {
                defaultValue += "-" + "light_shelf";
            }
        }
        boolean isUserInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        if (isUserInductShelf) {
            mnOutWayComponent.addParams("induct_shelf", this.getSwhDmdTypeName(4));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "induct_shelf";
            } else {
                defaultValue += "-" + "induct_shelf";
            }
        }
        if (wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
            mnOutWayComponent.addParams("ctu", this.getSwhDmdTypeName(2));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "ctu";
            } else {
                defaultValue += "-" + "ctu";
            }
        }
        // The light-all and light-off-all options exist only when light shelves are enabled. Only
        // light_on_all takes part in building the default value.
        boolean isShowAllLight = isUserLightShelf;
        if (isShowAllLight) {
            mnOutWayComponent.addParams("light_on_all", messageHelper.get("wms.msg.0484"));
            mnOutWayComponent.addParams("light_off_all", messageHelper.get("wms.msg.0485"));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "light_on_all";
            } else {
                defaultValue += "-" + "light_on_all";
            }
        }
        // The smart center store option sets the default only when nothing else did, and never
        // appends to it.
        if (wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
            mnOutWayComponent.addParams("smart_center_store", this.getSwhDmdTypeName(5));
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "smart_center_store";
            }
        }
        if (!defaultValue.contains("-")) {
            mnOutWayComponent.setDefaultValue(defaultValue);
        }

        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(mnOutWayComponent.setRequire("y")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.showOrHideExtLpnInfo(scanInfoComponent, params);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mn_out_way";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Returns the display name of the swh_dmd_type code, used as the option label; for example,
     * code 4 labels the induct_shelf option.
     */
    private Object getSwhDmdTypeName(int swhDmdType) {
        return columnMapHelper.getColumnValueName("swh_dmd_type", swhDmdType);
    }

    /**
     * For light_on_all the LPN scan page is built first, then the induct-shelf flag is set and a
     * history block is added to the vo taken back from result. Otherwise it builds the
     * induct-shelf end page with a tip dialog that returns to scan_induct_shelf_code and starts
     * induct_shelf_scheduled_start.
     */
    protected void getPdaHtmlVoByStepSelectLightColourEnd(DataRow params, DataRow result) {
        if ("light_on_all".equals(params.getString("mn_out_way"))) {
            // 继续扫描lpn即可
            this.getPdaHtmlVoByStepScanLpn(params, result);
            PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
            // 标记入库架已全部亮灯
            params.setString("is_induct_shelf_light_all", "y");
            vo.addInfoComponent(this.getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(params));
        } else {
            PdaHtmlVo vo = new PdaHtmlVo();
            InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
            this.addTowerAndLightLockInfo(scanInfoComponent, params);
            this.showOrHideExtLpnInfo(scanInfoComponent, params);
            vo.addInfoComponent(scanInfoComponent);

            String currentStep = "scan_induct_shelf_code";
            vo.addStep("select_mn_out_way", currentStep, "select_light_colour", "select_mtrl_table");

            // 保存成功之后，自动触发计划提前
            Params tempData = new Params();
            tempData.setString("org_code", params.getString("org_code"));
            tempData.setString("ref_code", params.getString("ref_code"));
            tempData.setString("swh_lotno", params.getString("swh_lotno"));
            tempData.setString("induct_shelf_code", params.getString("induct_shelf_code"));
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setMessage(messageHelper.get("wms.msg.1440"))
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                    .addClearComponent("induct_shelf_code").setTempData(tempData).setAfterDialogFn("induct_shelf_scheduled_start"));

            // 显示最后一次操作的信息
            vo.addInfoComponent(this.getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(params));
            PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        }
    }

    /**
     * Tests only that the key exists, so an ext_lpn present with an empty value is still shown as
     * a visible entry. The entry is added in both cases, so the block always contains it.
     */
    protected void showOrHideExtLpnInfo(InfoComponent scanInfoComponent, DataRow params) {
        if (params.exists("ext_lpn")) {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.new_pack_lpn"), params.getString("ext_lpn"), "ext_lpn"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.new_pack_lpn"), null, "ext_lpn").setHide("y"));
        }
    }

    /**
     * Picks the visible buttons from the vo's current step, so it must be called after addStep.
     * The full button set, each hidden except cacheConfirmButton, is defined only for select_bill;
     * other steps list the names to show. Unknown steps add no buttons.
     */
    protected void setMpCommonButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
        case "select_mtrl_table":
            vo.addShowButtonComponent(new String[] { "select_bill", "nextButton", "refreshButton", "recommendButton" });
            break;
        case "show_recommend_table":
            vo.addShowButtonComponent(new String[] { "returnButton", "refreshButton" });
            break;
        case "select_mn_out_way":
            vo.addShowButtonComponent(new String[] { "returnButton", "scan_lpn", "nextButton" });
            break;
        case "select_lpn_stock_table":
            vo.addShowButtonComponent(new String[] { "lastButton", "nextButton" });
            break;
        case "select_lpn_mp_out_way":
        case "select_light_colour":
            vo.addShowButtonComponent(new String[] { "returnButton", "lastButton", "nextButton" });
            break;
        case "scan_tower_code":
        case "scan_induct_shelf_code":
            vo.addShowButtonComponent(new String[] { "returnButton", "lastButton", "scan_ext_lpn" });
            break;
        case "scan_pickdesk_code":
        case "scan_smart_center_store_code":
        case "scan_light_shelf_code":
        case "scan_select_out_qty":
        case "scan_split_out_qty":
        case "scan_new_lpn":
            vo.addShowButtonComponent(new String[] { "returnButton", "lastButton" });
            break;
        case "scan_ext_lpn":
            vo.addShowButtonComponent(new String[] { "returnButton" });
            break;
        case "scan_lpn":
            vo.addShowButtonComponent(new String[] { "returnButton", "scan_ext_lpn", "skipButton" });
            // The out-way button is offered on LPN scanning only if at least one device strategy
            // is enabled, solid shelves included.
            if (wmsStrategyService.isUsedLightShelfByStrategy(params, null) || wmsStrategyService.isUsedTowerByStrategy(params, null)
                    || wmsStrategyService.isUsedInductShelfByStrategy(params, null) || wmsStrategyService.isUsedCtuShelfByStrategy(params, null)
                    || wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null) || wmsStrategyService.isUsedSolidShelfByStrategy(params, null)) {
                vo.addShowButtonComponent(new String[] { "select_mn_out_way" });
            }
            break;
        case "select_bill":
            vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_bill").setHide("y").setTrigger("click")
                    .setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill")).addButtonComponent(
                            // 不显示的按钮处理
                            new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y")
                    ).addButtonComponent(
                            // 为了在点击确定后，可以准确的获取到指定的数据，不要轻易修改
                            new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("cacheConfirmButton").setHide("n")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("blindButton").setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.recommendmtrl")).setName("recommendButton").setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep").setSkipToStep("show_recommend_table").setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("column.mn_out_way")).setName("select_mn_out_way").setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep").setSkipToStep("select_mn_out_way").setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.newextlpn")).setName("scan_ext_lpn").setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_ext_lpn").setHide("y")
                    ).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.newlpn")).setName("scan_lpn").setTrigger("click")
                            .setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_lpn").setHide("y")
                    );
            break;
        default:
            break;
        }
    }

    protected void getPdaHtmlVoByStepScanSelectOutQty(DataRow params, DataRow result) {

        // 默认数量取需求数量，没有则取库存数量
        BigDecimal defaultLpnQty = params.exists("need_lpn_qty") ? params.getNumeric("need_lpn_qty") : params.getNumeric("old_lpn_qty");
        // default_qty_null is consumed, removed the first time, and blanks the default for this
        // page only. Otherwise the default is need_lpn_qty when that key exists, else old_lpn_qty.
        if (params.existsAndNotEmpty("default_qty_null")) {
            params.remove("default_qty_null");
            defaultLpnQty = null;
        }
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new NumberComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0416")))
                .setName("select_out_qty").setDefaultValue(defaultLpnQty).setRequire("y").setFocus("y").setTrigger("enter")
                .setAfterToolBtnFn("submitNextStep")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.stock_qty"), params.getString("old_lpn_qty"), "old_lpn_qty");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_select_out_qty";
        vo.addStep("scan_lpn", currentStep, "select_lpn_mp_out_way", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        // scan_lpn_type 2 refreshes the infos in blind mode and sends a cache component that
        // replaces the mpInfo and recInfo blocks. Any other type shows the scanned LPN and its
        // stock instead.
        if (2 == params.getInt("scan_lpn_type")) {
            // blind is set only around this call, so refreshMpInfos ignores the first table row,
            // and it is removed right after so later steps are not treated as blind.
            params.setString("blind", "y");
            this.refreshMpInfos(params, vo);
            params.remove("blind");

            CacheComponent cacheComponent = new CacheComponent();
            cacheComponent.setUpdateInfos("y");
            cacheComponent.addInfoComponentDesc("mpInfo", "replace"
            ).addInfoComponentDesc("recInfo", "replace"
            ).addHide("n");
            vo.setCacheComponent(cacheComponent);
        } else {
            vo.addInfoComponent(scanInfoComponent);
        }
        // Any recInfo block, including one added by refreshMpInfos, is hidden on the quantity
        // page.
        if (!vo.getInfoComponents().isEmpty()) {
            for (InfoComponent infoComponent : vo.getInfoComponents()) {
                if ("recInfo".equals(infoComponent.getName())) {
                    infoComponent.setHide("y");
                }
            }
        }
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Split quantity input defaulting to need_lpn_qty, with the LPN and its stock. An empty,
     * hidden recInfo block is added so the page still carries that block.
     */
    protected void getPdaHtmlVoByStepScanSplitOutQty(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new NumberComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0416")))
                .setName("split_out_qty").setDefaultValue(params.getString("need_lpn_qty")).setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.stock_qty"), params.getString("old_lpn_qty"), "old_lpn_qty");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_split_out_qty";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        vo.addInfoComponent(new InfosComponentHandler().build().setName("recInfo").setLabel(messageHelper.get("common.ui.pda.recommendinfo")).setHide("y"));
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Scans the new LPN. The quantity shown is select_out_qty when that key exists, otherwise
     * split_out_qty, and the next step is scan_lpn.
     */
    protected void getPdaHtmlVoByStepScanNewLpn(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1260")))
                .setName("new_lpn_qrcode").setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.get("wms.msg.0416"),
                params.exists("select_out_qty") ? params.getNumeric("select_out_qty") : params.getNumeric("split_out_qty"), "select_out_qty");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_new_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    public DataRow getWmsMnBsLpnStockDt(DataRow params) {
        // Delegates the LPN stock detail query to the service unchanged.
        return wmsSwhDevByLpnService.getWmsMnBsLpnStockDt(params);
    }

    public DataRow getRecommendDt(DataRow params) {
        // Delegates the recommendation detail query to the service unchanged.
        return wmsSwhDevByLpnService.getRecommendDt(params);
    }

    /**
     * Ends the bill: a dialog with the success message returns to select_bill and clears the bill,
     * store and sub-store inputs, and the last-operation history is shown.
     */
    protected void getPdaHtmlVoByEndToStepSelectPmnCode(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        vo.setDialogComponent(new DialogComponentHandler().build().setMessage(this.getMnMpSuccessMsg(params)).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent("pmn_code",
                "store_code", "storesub_code"));
        this.setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * History reads the final_ keys for LPN, quantity, material and lot. The SKU line is added
     * only when is_use_sku is "y", and the split-model line only when that feature is on.
     */
    protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // 显示最后一次操作的信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code")).addInfo(messageHelper.getColumn("pmn_code"), params.getString("pmn_code"));
        this.addSeqLpnSplitModelInfo(params, historyInfoComponent);
        historyInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getString("final_scan_lpn")).addInfo(messageHelper.get("wms.msg.0416"), params.getString("final_lpn_qty"))
                .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("final_mtrl_code")).addInfo(messageHelper.getColumn("mtrl_name"), params.getString("final_mtrl_name"))
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("final_mtrl_desc")).addInfo(messageHelper.getColumn("lotno"), params.getString("final_lotno"));
        if ("y".equals(params.getString("is_use_sku"))) {
            historyInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("final_sku_code"));
        }
        vo.addInfoComponent(historyInfoComponent);
    }

    protected String getKey(DataRow row, String[] columnCodes) {
        return BsUtils.getKey(row, columnCodes);
    }

    /**
     * Two rows match when their keys built from getCompareKey are equal, by default mtrl_code plus
     * main_code. Example: (A, M) matches (A, M) but not (A, N), so the same material under a
     * different main material is a different row.
     */
    protected boolean isEqualsMainAndMtrl(DataRow compareRow, DataRowImpl row) {
        String curValue = this.getKey(row, this.getCompareKey());
        String compareValue = this.getKey(compareRow, this.getCompareKey());
        if (curValue.equals(compareValue)) {
            return true;
        }
        return false;
    }

    /**
     * Ends one LPN with a success dialog that returns to scan_lpn and clears the QR input. It
     * moves the material table's cache selection to the next row and shows history.
     */
    protected void getPdaHtmlVoByEndToStepScanLpn(DataRow params, DataRow result, DataTable unShowAllDataTable, DataTable showAllDataTable) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        vo.setDialogComponent(new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent("lpn_qrcode"));

        // 刷新缓存中的数据
        this.setUpdateCacheComponent(params, WMS_MN_MTRL_DT_TABLE, true, vo, unShowAllDataTable, showAllDataTable);
        // 显示最后一次操作的信息
        this.setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Chooses the material row the page selects next and its 1-based row number, from the pending
     * table (unShowAll) and the full table (showAll). cur_mtrl_mp_stat "y" means the current row
     * is done, but it is reset to "n" if that row is still pending. When the helper did not fill
     * the cache component, it is filled here, and refreshMpInfos then reads its select row.
     */
    protected void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo, DataTable unShowAllDataTable, DataTable showAllDataTable) {
        // 获取对比组盘或者发料的key
        // 主物料有的不需要组盘,同一个物料编码不能跳主物料组盘，因为物料编码中可能只有辅料需要组盘
        String[] compareKey = this.getCompareKey();
        DataRow compareRow = BsUtils.deepCopyColumnValueRow(params, compareKey);
        boolean isCurRowMpSuccess = "y".equals(params.getString("cur_mtrl_mp_stat"));
        // 追加另外一个数据信息，用于获取未组盘的数据
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        // If the current row still appears in the pending table, it is treated as not done: the
        // status goes back to "n" and the selected SKU and lot are nulled so no stale values are
        // applied.
        if (isCurRowMpSuccess) {
            for (int i = 0; i < unShowAllDataTable.size(); i++) {
                DataRowImpl row = unShowAllDataTable.getRows().get(i);
                if (this.isEqualsMainAndMtrl(compareRow, row)) {
                    // 防止缓存中有旧数据
                    params.setString("cur_mtrl_mp_stat", "n");
                    isCurRowMpSuccess = false;
                    params.setNull("sel_sku_code", "sel_lotno");
                    break;
                }
            }
        }
        // 页面实现的时候，提交之后，只更新了提交的一行数据，因此提交之后需要继续前端继续刷新对应的最新的数据，就可以只更新一行数据
        CacheComponent cacheComponent = new CacheComponent();
        int rownum = 0;
        DataRowImpl newRow = null;
        DataRow queryParams = DataRowImpl.create();
        queryParams.addAll(params);
        // With show_all "y" and the current row not done, the current row is looked up in the full
        // table and its position there becomes the row number.
        if ("y".equals(params.getString("show_all"))) {
            if (!isCurRowMpSuccess) {
                for (int i = 0; i < showAllDataTable.size(); i++) {
                    DataRowImpl row = showAllDataTable.getRows().get(i);
                    if (this.isEqualsMainAndMtrl(compareRow, row)) {
                        newRow = row;
                        rownum = i + 1;
                        this.setSkuCodeAndLotno(params, newRow);
                        break;
                    }
                }
            } else {
                this.getNextByShowAllAndCurSuccess(showAllDataTable, notSuccessRow, cacheComponent, compareRow);
            }
        } else {
            if (!isCurRowMpSuccess) {
                // An empty pending table means every row is done, so the current row is located in
                // the full table instead.
                if (unShowAllDataTable.isEmpty()) {
                    for (int i = 0; i < showAllDataTable.size(); i++) {
                        DataRowImpl row = showAllDataTable.getRows().get(i);
                        if (this.isEqualsMainAndMtrl(compareRow, row)) {
                            newRow = row;
                            rownum = i + 1;
                            this.setSkuCodeAndLotno(params, newRow);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < unShowAllDataTable.size(); i++) {
                        DataRowImpl row = unShowAllDataTable.getRows().get(i);
                        if (this.isEqualsMainAndMtrl(compareRow, row)) {
                            newRow = row;
                            rownum = i + 1;
                            this.setSkuCodeAndLotno(params, newRow);
                            break;
                        }
                    }
                    // If the current row is not among the pending rows, the first pending row is
                    // selected with row number 1.
                    if (newRow == null) {
                        newRow = unShowAllDataTable.getRows().get(0);
                        rownum = 1;
                    }
                }
            } else {
                // Done and rows still pending: walk the full table, skip to the current row, then
                // take the first later row whose key is set in notSuccessRow. Example: full
                // [A,B,C], current A, pending [C] gives C, and its pending-table position gives
                // row number 1.
                if (!unShowAllDataTable.isEmpty()) {
                    boolean isCompareCurMtrl = false;
                    for (DataRowImpl row : showAllDataTable.getRows()) {
                        if (this.isEqualsMainAndMtrl(compareRow, row)) {
                            // 先找到当前数据，防止出现不是按照主辅料分组不方便查询
                            isCompareCurMtrl = true;
                            continue;
                        }
                        if (isCompareCurMtrl && notSuccessRow.existsAndNotEmpty(this.getKey(row, this.getCompareKey()))) {
                            // 就只从当前之后获取
                            newRow = row;
                            break;
                        }
                    }
                    // When no later pending row is found, the first pending row is selected,
                    // wrapping around to row 1.
                    if (newRow == null) { // 追加查询所有未组盘的中的第一个
                        newRow = unShowAllDataTable.getRows().get(0);
                        rownum = 1;
                    } else { // 在未组盘的数据中定位行号
                        rownum = 1;
                        for (int i = 0; i < unShowAllDataTable.size(); i++) {
                            DataRowImpl row = unShowAllDataTable.getRows().get(i);
                            if (this.isEqualsMainAndMtrl(newRow, row)) {
                                // 这个rownum的计算已经是向上加1了
                                rownum = i + 1;
                                this.setSkuCodeAndLotno(params, newRow);
                                break;
                            }
                        }
                    }
                } else {
                    this.getNextByShowAllAndCurSuccess(showAllDataTable, notSuccessRow, cacheComponent, compareRow);
                }
            }
        }
        // getNextByShowAllAndCurSuccess already sets updateInfos, so this block only fills the
        // cache for the other paths. updateTable is "n" when the selected row is the current one,
        // so the table is not reloaded.
        if (cacheComponent.getUpdateInfos() == null) {
            cacheComponent.setRownum(String.valueOf(rownum));
            cacheComponent.setUpdateInfos("y");
            cacheComponent.setUpdateTable(this.isEqualsMainAndMtrl(compareRow, newRow) ? "n" : "y");
            cacheComponent.setSelectRow(newRow);
        }
        vo.setCacheComponent(cacheComponent);
        this.refreshMpInfos(params, vo);
    }

    /**
     * Writes the operator's selected SKU and lot into the chosen row object in place. Empty
     * selections leave the row's own values, and they are nulled earlier whenever the current row
     * is reset.
     */
    private void setSkuCodeAndLotno(DataRow params, DataRowImpl newRow) {
        // 未组盘成功，不能覆盖
        if (params.existsAndNotEmpty("sel_sku_code")) {
            newRow.setString("sku_code", params.getString("sel_sku_code"));
        }
        if (params.existsAndNotEmpty("sel_lotno")) {
            newRow.setString("lotno", params.getString("sel_lotno"));
        }
    }

    /**
     * Picks the row the page moves to after the current row was fully palletised. It takes the
     * first pending row that comes after the current row in table order. If there is none, it
     * takes the first pending row anywhere with its own row number. If no row is pending at all, it
     * falls back to the current row itself.
     */
    private void getNextByShowAllAndCurSuccess(DataTable dataTable, DataRow notSuccessRow, CacheComponent cacheComponent, DataRow compareRow) {
        // The check for curRownum comes before the current row is recorded in each pass, so the
        // current row itself is never taken as the row after it. Example: [A,B,C], current B,
        // pending A and C: A is remembered as the first pending row, B sets curRownum 1, and C is
        // selected as row 3.
        int rownum = 0;
        DataRowImpl newRow = null;
        int curRownum = -1;
        // 记录第一个未组盘成功的数据
        DataRowImpl firstNotSuccessRow = null;
        int firstNotSuccessRownum = 0;
        for (int i = 0; i < dataTable.size(); i++) {
            DataRowImpl row = dataTable.getRows().get(i);
            if (notSuccessRow.existsAndNotEmpty(this.getKey(row, this.getCompareKey()))) {
                if (firstNotSuccessRow == null) {
                    firstNotSuccessRow = row;
                    firstNotSuccessRownum = i + 1;
                }
                // 取当前数据之后的第一个未组盘数据
                if (curRownum > -1) {
                    newRow = row;
                    // 这个rownum的计算已经是向上加1了
                    rownum = i + 1;
                    break;
                }
            }
            if (this.isEqualsMainAndMtrl(compareRow, row)) {
                curRownum = i;
            }
        }
        // If nothing pending follows the current row, the first pending row in table order is
        // used, with its own row number.
        if (newRow == null) { // 追加查询所有未组盘的中的第一个
            newRow = firstNotSuccessRow;
            rownum = firstNotSuccessRownum;
        }
        if (newRow == null) { // 获取一个和当前点击一样的数据
            newRow = dataTable.getRows().get(curRownum);
            rownum = curRownum + 1;
        }
        cacheComponent.setRownum(String.valueOf(rownum));
        cacheComponent.setUpdateInfos("y");
        cacheComponent.setUpdateTable(this.isEqualsMainAndMtrl(compareRow, newRow) ? "n" : "y");
        cacheComponent.setSelectRow(newRow);
    }

    /**
     * Delegates the tower progress query; addTowerAndLightLockInfo reads count, success, fail and
     * to_do from the result.
     */
    public DataRow getTowerProcess(DataRow params) {
        return wmsSwhDevByLpnService.getTowerProcess(params);
    }

    /**
     * Delegates the smart center store progress query, read the same way as the tower progress.
     */
    public DataRow getSmartCenterStoreProcess(DataRow params) {
        return wmsSwhDevByLpnService.getSmartCenterStoreProcess(params);
    }

    /**
     * Delegates the induct-shelf progress query; its count also decides whether the progress entry
     * is hidden.
     */
    public DataRow getInductShelfProcess(DataRow params) {
        return wmsSwhDevByLpnService.getInductShelfProcess(params);
    }

    /**
     * Keeps the current step and refreshes the info blocks only when blind is "y"; otherwise the
     * page carries just the step model.
     */
    protected void getPdaHtmlVoByStepScanLpnBlindNext(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        if ("y".equals(params.getString("blind"))) {
            this.refreshMpInfos(params, vo);
        }
        String currentStep = PdaUtils.getCurrentStep(params);
        vo.addStep(PdaUtils.getLastStep(params), currentStep, currentStep, "select_mtrl_table");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The message combines the display name of pmn_type and the mn_code; for example, pmn_type 4
     * is shown by its mapped name.
     */
    protected String getMnMpSuccessMsg(DataRow params) {
        int pmnType = params.getInt("pmn_type");
        String pmnTypeName = columnMapHelper.getColumnValueName("pmn_type", pmnType);
        return messageHelper.getAsFormat("wms.msg.0959", pmnTypeName, params.getString("mn_code"));
    }

    /**
     * Appends the device-queue error text to an existing dialog. It does nothing without
     * swh_error_msg or without a dialog in result, so it must run after the dialog is built.
     */
    protected void showSwhDevErrorMsg(DataRow params, DataRow result) {
        if (params.notExists("swh_error_msg")) {
            return;
        }
        PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
        if (vo.getDialogComponent() == null) {
            return;
        }
        DialogComponent dialogComponent = vo.getDialogComponent();
        dialogComponent.setMessage(dialogComponent.getMessage() + messageHelper.getAsFormat("wms.msg.1339", params.getString("swh_error_msg")));
    }

    /**
     * The queue save runs first and the single-storeloc light-off second; if the first throws, the
     * second is skipped. Any exception is logged and stored as swh_error_msg instead of
     * propagating, so the caller's save goes on and showSwhDevErrorMsg can show it.
     */
    protected void saveByLpnForSwhAndLightOff(DataRow params) {
        try {
            wmsSwhDevByLpnService.saveByLpnForSwhQueue(params);
            wmsMoMpForSwhDevCommonService.saveByLightOffOneStoreloc(params);
        } catch (Exception e) {
            logger.error("处理仓储设备队列数据失败，异常如下：");
            logger.error(e.getMessage(), e);
            params.setString("swh_error_msg", e.getMessage());
        }
    }

    /**
     * With no extension LPN and split print strategy 1, the choice is skipped: lpn_mp_out_way is
     * set to new_lpn and the new-LPN scan opens. Otherwise the options are new_pack_lpn when an
     * extension LPN exists, new_lpn always, and auto_print only for strategy 2.
     */
    protected void getPdaHtmlVoByStepSelectLpnOutWay(DataRow params, DataRow result) {
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
            params.setString("lpn_mp_out_way", "new_lpn");
            this.getPdaHtmlVoByStepScanNewLpn(params, result);
            return;
        }
        CheckBoxComponent mnOutWayComponent = new ComboxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.get("wms.msg.1346")))
                .setName("lpn_mp_out_way");
        if (params.existsAndNotEmpty("ext_lpn")) {
            mnOutWayComponent.addParams("new_pack_lpn", messageHelper.getAsFormat("wms.msg.1347", params.getString("ext_lpn")));
        }
        mnOutWayComponent.addParams("new_lpn", messageHelper.get("wms.msg.1348"));
        if (2 == bsp007) {
            mnOutWayComponent.addParams("auto_print", messageHelper.get("wms.msg.1349"));
        }

        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"
        ).addComponent(mnOutWayComponent.setRequire("y")
        );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.get("wms.msg.0416"),
                params.exists("select_out_qty") ? params.getNumeric("select_out_qty") : params.getNumeric("split_out_qty"), "select_out_qty");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_lpn_mp_out_way";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_new_lpn", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The default match key is mtrl_code plus main_code. Overriding it changes row matching in
     * isEqualsMainAndMtrl, setUpdateCacheComponent and getNextByShowAllAndCurSuccess, and also
     * which notSuccessRow keys are looked up.
     */
    protected String[] getCompareKey() {
        return new String[] { "mtrl_code", "main_code" };
    }

    /**
     * Adds print data only when a dialog already exists and a print or old print LPN id is set. It
     * copies the non-blank print keys, sets check_type 1024 and merges the label template codes.
     * pda_print becomes the after-dialog function only when none is set, so a scheduled-start
     * function is kept.
     */
    protected void getPdaHtmlVoByEndForPrint(DataRow params, DataRow result) {
        PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
        if (vo.getDialogComponent() == null) {
            return;
        }
        if (params.existsAndNotEmpty("print_lpn_id") || params.existsAndNotEmpty("print_old_lpn_id")) {
            DialogComponent dialogComponent = vo.getDialogComponent();
            Params printData = new Params();
            BsUtils.copyNotBlankValue(params, printData, new String[] { "print_lpn_id", "print_old_lpn_id", "print_lpn_qty" });
            printData.setLong("check_type", 1024L);
            printData.addAll(wmsSwhDevByLpnService.getPdaPrintLabelTempCode(params));

            dialogComponent.setPrintData(printData);
            if (dialogComponent.getAfterDialogFn() == null) {
                dialogComponent.setAfterDialogFn("pda_print");
            }
        }
    }

    protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        // Returns an empty string instead of null for a missing or null value, so the formatted
        // info text never shows null.
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * History for induct-shelf work: org and bill codes, plus the shelf code only when one was
     * scanned.
     */
    protected InfoComponent getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(DataRow params) {
        // 显示最后一次操作的信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pmn_code"), params.getString("pmn_code"));
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"), PdaUtils.getStringOrBlank(params, "induct_shelf_code"));
        }
        return historyInfoComponent;
    }

    public DataTable selectSeqLpnSplitModel(DataRow params) {
        // Goes through getBaseService, so a subclass that overrides that getter changes where the
        // split models are read from.
        return this.getBaseService().selectSeqLpnSplitModel(params);
    }

    /**
     * Adds a required split-model combo only when isAddSeqLpnSplitModel is true. Without a default
     * org code or menu code, the options table is empty. Each option's selected flag defaults to
     * "n". Any row with readonly sets the combo's read-only value, and the last such row wins.
     */
    protected void addSeqLpnSplitModelComponent(FormComponent formComponent) {
        if (this.isAddSeqLpnSplitModel()) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", authorityHelper.getDefOrgCode("select"));
            params.setString("_menu_code_", requestHelper.getMenuCode());
            CheckBoxComponent seqLpnSplitModelComponent = new ComboxComponentHandler().build()
                    .setLabel(messageHelper.get("bs.msg.2176")).setName("seq_lpn_split_model").setRequire("y");
            DataTable dataTable;
            if (params.existsAndNotEmpty("org_code") && params.existsAndNotEmpty("_menu_code_")) {
                dataTable = this.selectSeqLpnSplitModel(params);
            } else {
                dataTable = new DataTable();
            }
            if (dataTable.isNotEmpty()) {
                dataTable.forEach(row2 -> {
                    seqLpnSplitModelComponent
                            .addParams(row2.getObject("value"), row2.getObject("label"),
                                    row2.existsAndNotEmpty("selected")
                                            ? row2.getString("selected")
                                            : "n");
                    if (row2.existsAndNotEmpty("readonly")) {
                        seqLpnSplitModelComponent.setReadonly(row2.getString("readonly"));
                    }
                });
            }
            formComponent.addComponent(seqLpnSplitModelComponent);
        }
    }

    protected boolean isAddSeqLpnSplitModel() {
        // Always false here, so the split-model combo and info line stay off unless a subclass
        // overrides this.
        return false;
    }

    protected void addSeqLpnSplitModelInfo(DataRow params, InfoComponent scanInfoComponent) {
        // The split-model info line appears only when the feature is on and the value is one of
        // the three listed codes; any other value adds nothing.
        if (this.isAddSeqLpnSplitModel() && params.existsAndNotEmpty("seq_lpn_split_model")) {
            final List<String> showElements = Arrays.asList("olp_acnlp", "olp_cnl", "olp");
            final String seqLpnSplitModelValue = params.getString("seq_lpn_split_model");
            if (showElements.contains(seqLpnSplitModelValue)) {
                scanInfoComponent
                        .addInfo(messageHelper.get("bs.msg.2176"), this.getBaseService().getSeqLpnSplitModelMsg(seqLpnSplitModelValue));
            }
        }
    }
}
// CHECKSTYLE:ON
