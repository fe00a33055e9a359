/*
 * Drives the PDA wizard for processing a bad-goods bill by scanning LPNs. saveByLpn reads the
 * current and next step from the request, runs the matching check on WmsMnBadByLpnService, and
 * fills result with the next screen using builders inherited from WmsPdaSwhDevByLpnVoService.
 * Inside the LPN steps, getPdaHtmlVoByStepScanLpnNext asks for missing inputs in a fixed order
 * until a save is requested. saveByLpnEnd then stores the data, and getPdaHtmlVoByEnd picks the
 * follow-up screen from the not_success_row it reads back from params. The same params row is read
 * and changed by every stage of one request.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBadByLpnService;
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

public class WmsPdaMnBadByLpnVoService extends WmsPdaSwhDevByLpnVoService {
    @Autowired
    private WmsMnBadByLpnService wmsMnBadByLpnService;

    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    public DataRow scanLpnFindMn(DataRow params) {
        return wmsMnBadByLpnService.scanLpnFindMn(params);
    }

    /**
     * The select_bill step passes the material-table builder a data path ending in
     * getWmsMnBadMtrlDt, and this method delegates that query unchanged to the service.
     */
    public DataRow getWmsMnBadMtrlDt(DataRow params) {
        return wmsMnBadByLpnService.getWmsMnBadMtrlDt(params);
    }

    /**
     * Dispatches on the step the PDA reports: each case checks the submitted step through the
     * service, then renders the next screen into result, which is also the return value. A
     * ClientConfirmException thrown by any check or save becomes a confirmation screen through
     * PdaUtils instead of propagating.
     */
    public DataRow saveByLpn(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        // Clears any incoming is_save, so the save branch in getPdaHtmlVoByStepScanLpnNext runs
        // only if is_save is set again while this request is handled.
        params.remove("is_save");

        try {
            switch (currentStep) {
                case "start":
                    //起始步骤
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    wmsMnBadByLpnService.checkStepSelectPmnCode(params);
                    // The path argument tells the material-table screen where to load its rows
                    // from.
                    getPdaHtmlVoByStepSelectMtrlTable(params, result, "wms/wmsBillMpManage/pdaMnBad/getWmsMnBadMtrlDt");
                    break;
                case "select_mtrl_table":
                    if ("show_recommend_table".equals(nextStep)) {
                        //显示推荐表
                        getPdaHtmlVoByStepShowRecommendTable(params, result, "wms/wmsBillMpManage/pdaMnBad/getRecommendDt");
                    } else {
                        wmsMnBadByLpnService.checkStepSelectMtrlTable(params);
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }
                    break;
                case "scan_lpn":
                    // Blind scan: the scanned LPN is checked on its own, then compared with the
                    // selected row, and the following test reads the result from blind_sel_row,
                    // which is y when they match.
                    if ("scan_lpn_blind".equals(nextStep)) {
                        //盲扫
                        wmsMnBadByLpnService.checkStepScanLpnBlind(params);
                        wmsMnBadByLpnService.checkBlindEqualsSelectRow(params);
                        if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
                            //盲扫结果与选中行一致,按扫描LPN继续处理
                            params.setString("next_step", "scan_lpn");
                            saveByLpn(params, result);
                        } else {
                            getPdaHtmlVoByStepScanLpnBlindNext(params, result);
                        }
                    } else if ("scan_lpn".equals(nextStep)) {
                        //转到扫描LPN模式
                        wmsMnBadByLpnService.checkStepScanLpn(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    } else {
                        // Any other next step within scan_lpn is handed to saveCommonByLpn from
                        // the parent class.
                        saveCommonByLpn(params, result);
                    }
                    break;
                case "scan_split_out_qty":
                    wmsMnBadByLpnService.checkStepScanLpn(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "scan_new_lpn":
                    // A chosen stock row means the selection is rechecked; without one the scanned
                    // LPN itself is rechecked. Both paths continue through the same next-step
                    // logic.
                    if (params.existsAndNotEmpty("select_lpn_id")) {
                        //已选择托盘库存行
                        wmsMnBadByLpnService.checkStepSelectLpnStockTable(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    } else {
                        wmsMnBadByLpnService.checkStepScanLpn(params);
                        getPdaHtmlVoByStepScanLpnNext(params, result);
                    }
                    break;
                // Shares one branch with scan_select_out_qty: both recheck the selected stock row
                // before the next-step logic decides what to ask for.
                case "select_lpn_stock_table":
                case "scan_select_out_qty":
                    //选择托盘库存表格
                    wmsMnBadByLpnService.checkStepSelectLpnStockTable(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "select_lpn_mp_out_way":
                    wmsMnBadByLpnService.checkStepSelectLpnMpOutWay(params);
                    getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                // Unknown steps go to saveCommonByLpn, the same handling as an unrecognised next
                // step inside scan_lpn.
                default:
                    saveCommonByLpn(params, result);
                    break;
            }

            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * scan_lpn对应的跳转
     */
    private void getPdaHtmlVoByStepScanLpnNext(DataRow params, DataRow result) {
        //点击保存
        if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {
            // A save request stores the data, then writes the end screen, the print part and any
            // device error message into result, in that order, and ends the flow.
            saveByLpnEnd(params);
            getPdaHtmlVoByEnd(params, result);
            getPdaHtmlVoByEndForPrint(params, result);
            showSwhDevErrorMsg(params, result);
            return;
        }

        // Later checks run in a fixed order, and each one returns after rendering a single screen:
        // stock-row choice, out quantity, out way, split quantity, then new LPN code. Example:
        // with scan_lpn_type 2, is_all_seq_lpn n and no select_lpn_id, the stock table is shown
        // and nothing after it is checked.
        if (2 == params.getInt("scan_lpn_type") && "n".equals(params.getString("is_all_seq_lpn")) && params.notExistsOrIsEmpty("select_lpn_id")) {
            //未选择托盘库存行时,先选择托盘库存
            getPdaHtmlVoByStepSelectLpnStockTable(params, result, "wms/wmsBillMpManage/pdaMnBad/getWmsMnBsLpnStockDt");
            return;
        }

        if (params.existsAndNotEmpty("select_lpn_id")) {
            //已选择行:先扫描出库数量
            if (params.notExistsOrIsNull("select_out_qty")) {
                getPdaHtmlVoByStepScanSelectOutQty(params, result);
                return;
            }

            if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                //没有选择出库方式,需要选择出库方式
                getPdaHtmlVoByStepSelectLpnOutWay(params, result);
                return;
            }
        }


        // The split and new-LPN prompts are reached whether or not a stock row was chosen. Once
        // every required value is present, the method returns without writing anything to result.
        if (params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag"))) {
            if (params.notExistsOrIsNull("split_out_qty")) {
                //扫描拆分出库数量
                getPdaHtmlVoByStepScanSplitOutQty(params, result);
                return;
            }
        }

        if (params.existsAndNotEmpty("is_input_new_lpn_qrcode") && "y".equals(params.getString("is_input_new_lpn_qrcode"))) {
            //扫描新托号
            if (params.notExistsOrIsNull("new_lpn_qrcode")) {
                getPdaHtmlVoByStepScanNewLpn(params, result);
                return;
            }
        }
    }

    private void saveByLpnEnd(DataRow params) {
        // Whole-LPN saves go to saveByLpnForPackLpn. Partial saves also run
        // saveByLpnForSwhAndLightOff from the parent class after the data is written.
        if (wmsMnBadByLpnService.isAllSeqLpn(params)) {
            //整托操作
            wmsMnBadByLpnService.saveByLpnForPackLpn(params);
        } else {
            // The pre-save check is skipped when the save comes straight from scan_lpn. It runs
            // for saves made from later steps such as the quantity or out-way screens.
            if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
                wmsMnBadByLpnService.checkBeforeSaveForSeqLpn(params);
            }
            wmsMnBadByLpnService.saveByLpnForSeqLpn(params);

            saveByLpnForSwhAndLightOff(params);
        }
    }

    /**
     * 获取保存结束后的页面
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        boolean isMnMpSuccess = false;//完成执行情况
        // not_success_row is read back from params after the save. An empty row means every line
        // succeeded, so the user returns to bill selection.
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        if (notSuccessRow.isEmpty()) {
            //全部执行成功
            isMnMpSuccess = true;
        }

        if (isMnMpSuccess) {
            //没有待处理的数据,跳转到选择单据
            getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
            return;
        }

        //查询剩余待处理明细
        DataRow queryParams = DataRowImpl.create();
        // The query runs on a copy so that setting show_all leaves params unchanged, since params
        // still feeds the next screen. The table is fetched once with show_all n and once with y,
        // and both results go to the scan_lpn screen.
        queryParams.addAll(params);
        queryParams.setString("show_all", "n");
        DataTable unShowAllDataTable = wmsMnBadByLpnService.getWmsMnBadMtrlDtTable(queryParams);//剩余待处理行
        queryParams.setString("show_all", "y");
        DataTable showAllDataTable = wmsMnBadByLpnService.getWmsMnBadMtrlDtTable(queryParams);//剩余待处理行

        getPdaHtmlVoByEndToStepScanLpn(params, result, unShowAllDataTable, showAllDataTable);
    }

    /**
     * 起始步骤-选择单据
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The form offers the organisation, defaulting to authorityHelper's default org code, the
        // bill, an optional store and sub-store, and the outbound route.
        // addSeqLpnSplitModelComponent adds its fields before the enter-triggered scan box, which
        // takes focus.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code")).setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code")).setName("store_code").setSelectorCode("bs_store").setRequire("n").setDesc(messageHelper.get("wms.msg.0470")))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("storesub_code")).setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute")).setName("ob_rute").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y").addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
        addSeqLpnSplitModelComponent(formComponent);
        formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0466")).setName("scan_lpn_find_pmn_code").setRequire("n").setTrigger("enter").setFocus("y"))
                .addClearComponent("scan_lpn_find_pmn_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        // Declares select_bill as this screen's step and select_mtrl_table as the next, so the
        // following submit reaches the select_bill case of saveByLpn.
        String currentStep = "select_bill";
        String nextStep = "select_mtrl_table";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }

    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // There is only one branch: scan_lpn falls through to default, so every step gets the
        // common buttons.
        switch (currentStep) {
            case "scan_lpn":
            default:
                setMpCommonButtonComponent(vo, params);
                break;
        }
    }
}
