/*
 * Drives a step-by-step wave picking flow by material on a PDA. saveByMtrl reads the current and
 * next step from params, runs the matching check on the injected wave-pick-by-material service,
 * and then builds the next screen into result as a PdaHtmlVo. Checks and screen builders share
 * params as one mutable row: keys are set and removed along the way and later steps read them. A
 * ClientConfirmException thrown inside the step switch becomes a confirm dialog in result. The
 * class also answers the material table and store range queries by delegating to the same service.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsMoMpByLpnService;
import com.renvevex.ims.common.service.wms.wavemanage.BaseWmsWavePickService;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWavePickByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaWavePickByMtrlVoService extends BaseWmsPdaWavePickByMtrlService {

    /**
     * One service instance backs both abstract getters below, so wave-pick queries and picking
     * checks or saves all go through it.
     */
    @Autowired
    private WmsWavePickByMtrlService wmsWavePickByMtrlService;

    @Override
    protected BaseWmsWavePickService getBaseWmsWavePickService() {
        return wmsWavePickByMtrlService;
    }

    @Override
    protected BaseWmsMoMpByLpnService getBaseWmsMpService() {
        return wmsWavePickByMtrlService;
    }

    @Override
    public DataRow saveByMtrl(DataRow params, DataRow result) {
        // The current step picks the switch case and the next step picks the branch within it.
        // Both are read once here, before any check can change params.
        String currentStep, nextStep;
        currentStep = PdaUtils.getCurrentStep(params);
        nextStep = PdaUtils.getNextStep(params);
        // is_save is removed before any step runs, so none of the checks, saves or recursive calls
        // below see it.
        params.remove("is_save");

        // This runs outside the try, so a ClientConfirmException thrown here reaches the caller
        // and does not become a confirm dialog.
        setCheckUserMtrlPowerParamsKey(params);

        // 异常的话，则直接显示提示消息框
        try {
            // A switch on a String throws NullPointerException when currentStep is null, so params
            // must carry a current step.
            switch (currentStep) {
                // 主页面初始化
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;

                // 点清空按钮，清空波次物料列表表
                case "table_clear":
                    getPdaHtmlVoByStepTableClear(params, result);
                    break;

                case "select_bill":
                    wmsWavePickByMtrlService.checkWaveCode(params);
                    // This reads the next step again from params, not the value captured above, so
                    // whatever next_step checkWaveCode leaves in params decides between the wave
                    // table and the material table.
                    if ("show_wave_mn_table".equals(PdaUtils.getNextStep(params))) {
                        getPdaHtmlVoByStepShowWaveMnTable(params, result, "wms/wmsWaveManage/pdaWavePickByMtrl/getWmsWaveMnDt");
                    } else {
                        getPdaHtmlVoByStepSelectMtrlTable(params, result);
                    }
                    break;

                case "select_mtrl_table":
                    if ("show_recommend_table".equals(nextStep)) {
                        getPdaHtmlVoByStepShowRecommendTable(params, result);
                    } else {
                        getBaseWmsMpService().checkStepSelectMtrlTable(params);
                        getPdaHtmlVoByStepScanCode(params, result);
                    }
                    break;

                case "scan_pickdesk_code":
                    // The stale flag is cleared first, so locking runs only when
                    // checkStepScanPickdeskCode itself sets is_run_lock_lpn.
                    params.remove("is_run_lock_lpn");
                    getBaseWmsMpService().checkStepScanPickdeskCode(params);
                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        // The lock call reads is_lock_mg_type_lpn as y or n, depending on whether
                        // LPN management type is in effect.
                        if (isMgTypeForLpn()) {
                            params.setString("is_lock_mg_type_lpn", "y");
                        } else {
                            params.setString("is_lock_mg_type_lpn", "n");
                        }

                        // 按推荐锁定托之后，重新执行拣货台的检查
                        getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                        getBaseWmsMpService().checkStepScanPickdeskCode(params);
                    }
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;

                case "scan_code":
                    // If the next step matches none of these three, nothing is written to result
                    // for this step.
                    if ("select_lpn_stock_table".equals(nextStep)) {
                        getBaseWmsMpService().checkStepScanCode(params);
                        getPdaHtmlVoByStepSelectLpnStockTable(params, result);
                    } else if ("select_mn_out_way".equals(nextStep)) {
                        getPdaHtmlVoByStepSelectMnOutWay(params, result);
                    } else if ("scan_ext_lpn".equals(nextStep)) {
                        getPdaHtmlVoByStepScanExtLpn(params, result);
                    }
                    break;

                case "select_lpn_stock_table":
                    if ("scan_lpn_blind".equals(nextStep)) {
                        getBaseWmsMpService().checkStepScanAndBlind(params);
                        getBaseWmsMpService().checkBlindEqualsSelectRow(params);
                        // 扫描的托与所选行一致时，直接进入出库数量步骤
                        if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
                            // This rewrites next_step and re-enters saveByMtrl with the same
                            // params and result, so the normal dispatch builds the out-quantity
                            // screen. It also skips the scan-and-blind screen when the scanned
                            // pallet already matches the selected row.
                            params.setString("next_step", "scan_select_out_qty");
                            saveByMtrl(params, result);
                        } else {
                            getPdaHtmlVoByStepScanAndBlindNext(params, result);
                        }
                    } else {
                        getBaseWmsMpService().checkStepSelectLpnStockTable(params);
                        getPdaHtmlVoByStepScanSelectOutQty(params, result);
                    }
                    break;

                case "scan_select_out_qty":
                    // checkBeforeSave must run before the save, so a rejected pick throws before
                    // anything is saved. After a successful save, the end screen is built.
                    getBaseWmsMpService().checkBeforeSave(params);
                    getBaseWmsMpService().saveByMtrl(params);
                    getPdaHtmlVoByEnd(params, result);
                    break;

                case "select_mn_out_way":
                    if ("scan_code".equals(nextStep)) {
                        // Going back to code scanning drops the chosen outbound way, so an earlier
                        // choice does not carry into the next pass.
                        params.remove("mn_out_way");
                        getPdaHtmlVoByStepScanCode(params, result);
                    } else {
                        getBaseWmsMpService().checkStepSelectMnOutWay(params);
                        getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
                    }
                    break;

                case "scan_ext_lpn":
                    getBaseWmsMpService().checkStepScanExtLpn(params);
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;

                default:
                    // Any step not listed above is handled by the inherited default.
                    saveByMtrlDefault(params, result);
                    break;
            }
        } catch (ClientConfirmException e) {
            // result is replaced by the confirm view built from the exception, and that
            // replacement is what the method returns.
            result = PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;

    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The start form holds org, wave, pick class, store, store range and an outbound route
        // combo keyed on material and storage location. Only store_code is explicitly set as
        // required here.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                    .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                    .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.wave_code"))
                    .setName("wave_code").setSelectorCode("wms_wave_pick"))
                    .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.pick_class"))
                    .setName("pick_class").setHide("n").setRequire("n"))
                    .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code"))
                    .setName("store_code").setDefaultValue("").setSelectorCode("bs_store")
                            .setRequire("y").setValueType("s"))
                    .addComponent(new InputComponent().setLabel(messageHelper.get("column.store_range")).setName("store_range")
                    .setHide("n").setRequire("n"))
                    .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
                    .setName("ob_rute").setRequire("n").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
                    .addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep, nextStep;
        currentStep = "select_bill";
        nextStep = "select_mtrl_table";
        // The step is registered as select_bill with select_mtrl_table next, so the first submit
        // from this screen enters the select_bill case of saveByMtrl.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 第二页步骤：操作成功，继续拣货
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // calcMtrlMaxNeedMpQty gets a separate row built from params. It returns
        // total_mtrl_uncmp_qty and the wave_mtrl_ds table, which are used below.
        DataRow countParams = DataRowImpl.create().addAll(params);
        DataRow countQtyRow = getBaseWmsWavePickService().calcMtrlMaxNeedMpQty(countParams);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep;
        currentStep = "scan_code";
        // After a save the screen returns to code scanning, and select_mtrl_table stays the table
        // that the skip components act on.
        vo.addStep("select_mtrl_table", currentStep, "select_lpn_stock_table", "select_mtrl_table");

        // 构造dialog
        DialogComponent dialogComponent = new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent(new String[]{ "scan_code"});

        // blindList holds one row with the keys of the material just picked, used to reselect or
        // delete that row in the material table.
        List<DataRow> blindList = new ArrayList<>();
        blindList.add(DataRowImpl.create().addAll(params, new String[]{"pmn_code", "mtrl_code"
                , "main_code", "sku_code", "lotno", "point_tag"}));
        // This is the default when quantity is still open: the picked row stays selected, keyed by
        // pmn_code and mtrl_code, with any blind error message shown.
        vo.setSkipComponent(new SkipComponentHandler().build()
                .addPrimaryKeys(new String[]{"pmn_code", "mtrl_code"}).setTableStepName("select_mtrl_table")
                .setSelectRows(blindList).setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null));

        // point_tag "0" counts as a single-point material. For any other value, deletion keys use
        // main_code instead of mtrl_code.
        boolean isPointMtrl = "0".equals(params.getString("point_tag"));
        // This delete-by-pmn_code-and-mtrl_code component is used only when the material is
        // single-point and the wave-level open quantity below is still above zero.
        SkipComponent skipComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                .addPrimaryKeys(new String[]{"pmn_code", "mtrl_code"}).setSelectRows(blindList);
        // 未完成数量为0时，从物料列表中删除对应的行
        if (NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_uncmp_qty"), BigDecimal.ZERO)) {
            // 非单点物料按“拣货单+主商条码”删除
            if (!isPointMtrl) {
                skipComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                        .addPrimaryKeys(new String[]{"pmn_code", "main_code"});
            }

            // 汇总波次物料的审核未完成数量
            DataTable dsWaveMtrl = countQtyRow.getObject("wave_mtrl_ds", DataTable.class);
            // The audit open quantity is summed over every wave material row. For example, rows
            // with 0, 2 and 0 give 2, so deletion stays per pick bill. Rows that are all 0 give 0,
            // which widens deletion to every bill of that material or main code.
            BigDecimal totalMtrlUncmpQty = dsWaveMtrl.stream().map(dataRow -> dataRow.getNumeric("audit_uncmp_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            // 全部为0时，按“物料”（非单点物料按“主商条码”）删除
            if (NumberUtils.lessEqual(totalMtrlUncmpQty, BigDecimal.ZERO)) {
                skipComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                        .addPrimaryKeys(new String[]{"mtrl_code"});
                if (!isPointMtrl) {
                    skipComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                            .addPrimaryKeys(new String[]{"main_code"});
                }
            }
            // This is reached only when the pick bill's open quantity is at or below zero, so the
            // delete component replaces the select component set earlier.
            vo.setSkipComponent(skipComponent);
        }
        vo.setDialogComponent(dialogComponent);

        // 设置历史操作结果显示框
        setHistoryInfoComponent(params, vo);

        // lpn_check_result is removed before params are serialized, so the next screen does not
        // start with the previous pallet check result.
        params.remove("lpn_check_result");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * The base class loads the material, recommend, pallet stock and pick info data for the PDA
     * tables from these URLs.
     */
    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "wms/wmsWaveManage/pdaWavePickByMtrl/getWmsWaveMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "wms/wmsWaveManage/pdaWavePickByMtrl/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "wms/wmsWaveManage/pdaWavePickByMtrl/getWmsWaveLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsWaveManage/pdaWavePickByMtrl/getMpInfos";
    }

    /**
     * 拣货主表格
     */
    @Override
    public DataRow getWmsWaveMtrlDt(DataRow params) {
        // The material table is returned under wms_mn_mtrl_dt_table, the key the PDA table reads.
        DataTable dsWaveMtrl = wmsWavePickByMtrlService.getMpMnMtrlDtTable(params);

        DataRow result = new DataRowImpl();
        result.setObject("wms_mn_mtrl_dt_table", dsWaveMtrl);
        return result;
    }

    /**
     * The store range lookup is passed to the wave-pick-by-material service using the wave code in
     * params.
     */
    public DataRow getStoreRangeByWave(DataRow params) {
        return wmsWavePickByMtrlService.getStoreRangeByWaveCode(params);
    }
}
