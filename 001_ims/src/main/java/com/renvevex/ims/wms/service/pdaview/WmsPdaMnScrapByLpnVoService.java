/*
 * Runs a step-by-step PDA screen flow for a bill handled by scanning LPN codes. saveByLpn reads
 * the current and next step from the request, runs the matching check on the injected
 * WmsMnScrapByLpnService, and builds the next screen into result with builders inherited from
 * WmsPdaSwhDevByLpnVoService. The private helpers pick the next input to ask for from flags in
 * params. They save when is_save is "y", then either return to bill selection or stay on the scan
 * screen. params is changed along the way and carries state between the service checks and the
 * screen builders. A ClientConfirmException raised inside the dispatch is converted by
 * PdaUtils.convertToConfirmVoDefault into the returned result.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnScrapByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 杂发单-按LPN-PDA步骤类VO
 */
public class WmsPdaMnScrapByLpnVoService extends WmsPdaSwhDevByLpnVoService {

    /**
     * Holds the per-step checks, queries and saves; this class only routes between them and builds
     * screens.
     */
    @Autowired
    private WmsMnScrapByLpnService wmsMnScrapByLpnService;

    /**
     * Pass-through query endpoints; they do no step routing.
     */
    public DataRow scanLpnFindMn(DataRow params) {
        return wmsMnScrapByLpnService.scanLpnFindMn(params);
    }

    public DataRow getWmsMnScrapMtrlDt(DataRow params) {
        return wmsMnScrapByLpnService.getWmsMnScrapMtrlDt(params);
    }

    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // 步骤处理
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        // is_save is read later in getPdaHtmlVoByStepScanLpnNext, so removing it here means only a
        // value set again during this call can trigger the save.
        params.remove("is_save");

        try {
            // Each case runs the service check for the step just submitted and then builds the
            // screen for what comes next into result. A check that throws ClientConfirmException
            // skips the builder. A null current step makes the switch throw NullPointerException,
            // which the catch below does not handle.
            switch (currentStep) {
                case "start":
                    // 第一次进入 生成开始步骤
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    // 选择杂发单
                    wmsMnScrapByLpnService.checkStepSelectPmnCode(params);
                    this.getPdaHtmlVoByStepSelectMtrlTable(params, result,
                            "wms/wmsBillMpManage/pdaMnScrap/getWmsMnScrapMtrlDt");
                    break;
                case "select_mtrl_table":
                    // 明细表点击下一个按钮
                    if ("show_recommend_table".equals(nextStep)) {
                        // 按推荐批次
                        this.getPdaHtmlVoByStepShowRecommendTable(params, result,
                                "wms/wmsBillMpManage/pdaMnScrap/getRecommendDt");
                        break;
                    }
                    // Reached only when next_step is not show_recommend_table; the recommend table
                    // is shown without this check.
                    wmsMnScrapByLpnService.checkStepSelectMtrlTable(params);
                    // 进入扫描LPN条码的页面
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                case "scan_lpn":
                    if ("scan_lpn_blind".equals(nextStep)) {
                        // 盲配
                        wmsMnScrapByLpnService.checkStepScanLpnBlind(params);
                        wmsMnScrapByLpnService.checkBlindEqualsSelectRow(params);
                        if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
                            // 已存在匹配的，不弹出盲配框，继续执行SCAN_LPN的保存。此时由scan_lpn_blind变更成scan_lpn步骤
                            params.setString("next_step", "scan_lpn");
                            this.saveByLpn(params, result);
                        } else {
                            // 不存在匹配的，弹出盲配框。此时下一步骤还停留在scan_lpn_blind
                            getPdaHtmlVoByStepScanLpnBlindNext(params, result);
                        }

                        break;
                    } else if ("scan_lpn".equals(nextStep)) {
                        // A plain scan is checked and then routed by
                        // getPdaHtmlVoByStepScanLpnNext, which either saves or asks for the next
                        // missing input.
                        wmsMnScrapByLpnService.checkStepScanLpn(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                        break;
                    }
                    // 参数check
                    saveCommonByLpn(params, result);
                    break;
                case "scan_split_out_qty":
                    // 扫描拆零出库数量
                    wmsMnScrapByLpnService.checkStepScanLpn(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "scan_new_lpn":
                    // Which check runs depends on whether an LPN stock row was already chosen
                    // earlier in the flow.
                    if (params.existsAndNotEmpty("select_lpn_id")) {
                        wmsMnScrapByLpnService.checkStepSelectLpnStockTable(params);
                    } else {
                        wmsMnScrapByLpnService.checkStepScanLpn(params);
                    }
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "select_lpn_stock_table":
                // Both steps share the stock-row check before routing again.
                case "scan_select_out_qty":
                    wmsMnScrapByLpnService.checkStepSelectLpnStockTable(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "select_lpn_mp_out_way":
                    wmsMnScrapByLpnService.checkStepSelectLpnMpOutWay(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                default:
                    // 参数check
                    saveCommonByLpn(params, result);
            }
            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 步骤 ： SCAN_LPN到SCAN_LPN
     */
    private void getPdaHtmlVoByStepScanLpnNext(DataRow params, DataRow result) {
        // Saving comes first. The end screen, the print list and any error message are then added
        // to the same result, and the early return skips the next-input analysis below.
        if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {
            this.saveByLpnEnd(params);
            this.getPdaHtmlVoByEnd(params, result);
            // 返回打印明细表（成功）
            this.getPdaHtmlVoByEndForPrint(params, result);
            // 是否显示错误消息
            this.showSwhDevErrorMsg(params, result);
            return;
        }

        // 下一个步骤的分析
        if (2 == params.getInt("scan_lpn_type") && "n".equals(params.getString("is_all_seq_lpn"))) {
            // 序列化LPN  再根据是否含有全部序列化LPN判断 下一个步骤是选择LPN库存，还是直接进行出库数量设置
            if (params.notExistsOrIsEmpty("select_lpn_id")) {
                // Reached only when scan_lpn_type is 2 and is_all_seq_lpn is "n" and no
                // select_lpn_id is set yet, so such scans must pick a stock row first.
                this.getPdaHtmlVoByStepSelectLpnStockTable(params, result,
                        "wms/wmsBillMpManage/pdaMnScrap/getWmsMnBsLpnStockDt");
                return;
            }
        }
        // The checks run in a fixed order and return at the first missing value, so one input is
        // asked per round. For example, once select_lpn_id is set, select_out_qty is asked, then
        // lpn_mp_out_way, then split_out_qty if split_flag is "y", then new_lpn_qrcode if
        // is_input_new_lpn_qrcode is "y".
        if (params.existsAndNotEmpty("select_lpn_id")) {
            if (params.notExistsOrIsNull("select_out_qty")) {
                this.getPdaHtmlVoByStepScanSelectOutQty(params, result);
                return;
            } else if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                this.getPdaHtmlVoByStepSelectLpnOutWay(params, result);
                return;
            }
        }
        if (params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag"))) {
            if (params.notExistsOrIsNull("split_out_qty")) {
                this.getPdaHtmlVoByStepScanSplitOutQty(params, result);
                return;
            }
        }

        // If every needed value is present and is_save is not "y", no branch here writes to
        // result.
        if (params.existsAndNotEmpty("is_input_new_lpn_qrcode")
                && "y".equals(params.getString("is_input_new_lpn_qrcode"))) {
            if (params.notExistsOrIsNull("new_lpn_qrcode")) {
                this.getPdaHtmlVoByStepScanNewLpn(params, result);
                return;
            }
        }
    }

    // 扫LPN全部存序保存
    private void saveByLpnEnd(DataRow params) {
        // The pack-LPN save is the only call on this branch; the quantity-sum check and the
        // downstream hand-off run only on the other branch.
        if (wmsMnScrapByLpnService.isAllSeqLpn(params)) {
            // 扫描包装LPN
            wmsMnScrapByLpnService.saveByLpnForPackLpn(params);
        } else {
            // 扫描序列化LPN
            if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                // 不是点击保存扫描LPN按钮，即为选库存条界面时，需要进行出库数量合计的判断
                wmsMnScrapByLpnService.checkBeforeSaveForSeqLpn(params);
            }
            // Saving happens before saveByLpnForSwhAndLightOff, so the hand-off runs only after a
            // save that did not throw.
            wmsMnScrapByLpnService.saveByLpnForSeqLpn(params);

            // 下端对接
            saveByLpnForSwhAndLightOff(params);
        }
    }

    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        boolean isMnMpSuccess = false;
        // The emptiness of not_success_row in params decides the outcome. An empty row restarts
        // the flow at bill selection; any entry keeps the user on the scan screen.
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        if (notSuccessRow.isEmpty()) {
            // 说明发料成功了
            isMnMpSuccess = true;
        }
        if (isMnMpSuccess) {
            // 出库成功，到选择单据步骤步骤
            getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
            return;
        } else {
            // 保持在SCAN_LPN步骤
            DataRow queryParams = DataRowImpl.create();
            // params is copied into a separate row so setting show_all does not change params. The
            // same query then runs twice, with show_all "n" and "y", and both tables go to the
            // scan screen.
            queryParams.addAll(params);
            queryParams.setString("show_all", "n");
            DataTable unShowAllDataTable = wmsMnScrapByLpnService.getWmsMnScrapMtrlDtTable(queryParams);
            queryParams.setString("show_all", "y");
            DataTable showAllDataTable = wmsMnScrapByLpnService.getWmsMnScrapMtrlDtTable(queryParams);

            getPdaHtmlVoByEndToStepScanLpn(params, result, unShowAllDataTable, showAllDataTable);
        }
    }

    /**
     * 第一次进入 生成开始步骤
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Builds the bill-selection form. It has an organization selector defaulted from
        // authorityHelper.getDefOrgCode, a bill selector, optional store and sub-store selectors,
        // and an ob_rute combo keyed by material and location. After these come the seq-LPN split
        // component and an enter-triggered scan box that is registered for clearing, plus hidden
        // pmn_io_type, inc_store_code and is_bonded fields.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code"))
                        .setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code"))
                        .setName("store_code").setSelectorCode("bs_store").setRequire("n")
                        .setDesc(messageHelper.get("wms.msg.0470")))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("storesub_code")).setName("storesub_code")
                        .setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
                        .setName("ob_rute").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
                        .addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
        // Called between the combo and the scan box, so the split component appears in that
        // position on screen.
        addSeqLpnSplitModelComponent(formComponent);
        formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0466"))
                        .setName("scan_lpn_find_pmn_code")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y"))
                .addComponent(new TextBoxComponentHandler().build().setName("pmn_io_type").setValueType("n")
                        .setRequire("y").setHide("y"))
                .addComponent(new TextBoxComponentHandler().build().setName("inc_store_code").setRequire("n")
                        .setHide("y"))
                .addComponent(new TextBoxComponentHandler().build().setName("is_bonded").setRequire("n").setHide("y"))
                .addClearComponent(new String[]{"scan_lpn_find_pmn_code"});

        PdaHtmlVo vo = new PdaHtmlVo();
        // The first screen is already the select_bill step with next step select_mtrl_table, so
        // the next request lands in the select_bill case of saveByLpn.
        String currentStep = "select_bill";
        String nextStep = "select_mtrl_table";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // Must follow addStep, because setButtonComponent reads the current step from the vo's
        // step model.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // scan_lpn and every other step get the same common buttons.
        switch (currentStep) {
            case "scan_lpn":
            default:
                setMpCommonButtonComponent(vo, params);
                break;
        }
    }

    /**
     * Always true for this LPN flow.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }

}
