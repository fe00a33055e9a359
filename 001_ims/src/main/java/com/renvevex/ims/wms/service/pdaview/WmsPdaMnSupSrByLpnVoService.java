/*
 * Runs the step-by-step PDA screen flow for picking by package code (LPN) and chooses what to do
 * from the current and next step read from the request params. saveByLpn validates each step
 * through the injected WmsMnSupSrByLpnService, then builds the next screen into result with
 * builders inherited from the parent class. The params row carries the flow's state from one step
 * to the next, such as select_lpn_id, select_out_qty, lpn_mp_out_way, split_flag and
 * new_lpn_qrcode. A ClientConfirmException thrown by any check becomes a confirm-dialog response
 * instead of an error.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnSupSrByLpnService;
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

public class WmsPdaMnSupSrByLpnVoService extends WmsPdaSwhDevByLpnVoService {

    /**
     * Service that performs every check, query and save this flow calls; this class only decides
     * which screen comes next.
     */
    @Autowired
    private WmsMnSupSrByLpnService wmsMnSupSrByLpnService;
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    // 扫描包装码
    public DataRow scanLpnFindMn(DataRow params) {
        // Passes the scanned-package lookup straight through with the caller's params and returns
        // the service's row unchanged.
        return wmsMnSupSrByLpnService.scanLpnFindMn(params);
    }

    public DataRow getWmsMnSupSrMtrlDt(DataRow params) {
        // Returns the service's material detail rows without changing the params.
        return wmsMnSupSrByLpnService.getWmsMnSupSrMtrlDt(params);
    }

    /**
     * Fills result with the next screen and also returns it; on a confirm exception it returns the
     * converted confirm result instead.
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(params);
        final String nextStep = PdaUtils.getNextStep(params);
        // Any is_save sent by the client is dropped here, so a save can only be triggered by a
        // value set during this request.
        params.remove("is_save");

        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;

                case "select_bill":
                    wmsMnSupSrByLpnService.checkStepSelectPmnCode(params);
                    getPdaHtmlVoByStepSelectMtrlTable(params, result, "wms/wmsBillMpManage/pdaMnSupSr/getWmsMnSupSrMtrlDt");
                    break;

                case "select_mtrl_table":
                    // Showing recommendations only opens a lookup table, so the step is not
                    // validated and the flow stays on material selection.
                    if ("show_recommend_table".equals(nextStep)) {
                        getPdaHtmlVoByStepShowRecommendTable(params, result, "wms/wmsBillMpManage/pdaMnSupSr/getRecommendDt");
                    } else {
                        wmsMnSupSrByLpnService.checkStepSelectMtrlTable(params);
                        this.getPdaHtmlVoByStepScanLpn(params, result);
                    }

                    break;

                case "scan_lpn":
                    if ("scan_lpn_blind".equals(nextStep)) {
                        wmsMnSupSrByLpnService.checkStepScanLpnBlind(params);
                        wmsMnSupSrByLpnService.checkBlindEqualsSelectRow(params);
                        // When the blind scan matches the selected row, next_step is rewritten to
                        // scan_lpn and this method is re-entered with the same params and result;
                        // the nested call also removes any is_save set by the two blind checks
                        // above.
                        if ("y".equals(this.getStringOrDefaultBlank(params, "blind_sel_row"))) {
                            params.setString("next_step", "scan_lpn");
                            this.saveByLpn(params, result);
                        } else {
                            this.getPdaHtmlVoByStepScanLpnBlindNext(params, result);
                        }

                    } else if ("scan_lpn".equals(nextStep)) {
                        wmsMnSupSrByLpnService.checkStepScanLpn(params);
                        this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    } else {
                        // Any other next step, such as a save or back action, goes to the shared
                        // handler in the parent class.
                        this.saveCommonByLpn(params, result);
                    }
                    break;
                case "scan_split_out_qty":
                    wmsMnSupSrByLpnService.checkStepScanLpn(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "scan_new_lpn":
                    // A package stock row already chosen on this step is validated as a
                    // stock-table selection; otherwise the new package scan is validated as an
                    // ordinary scan.
                    if (params.existsAndNotEmpty("select_lpn_id")) {
                        wmsMnSupSrByLpnService.checkStepSelectLpnStockTable(params);
                        this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    } else {
                        wmsMnSupSrByLpnService.checkStepScanLpn(params);
                        this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    }
                    break;
                // Both steps validate the chosen stock row; the quantity step also reaches here
                // because its answer is checked along with that selection.
                case "select_lpn_stock_table":
                case "scan_select_out_qty":
                    wmsMnSupSrByLpnService.checkStepSelectLpnStockTable(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                case "select_lpn_mp_out_way":
                    wmsMnSupSrByLpnService.checkStepSelectLpnMpOutWay(params);
                    this.getPdaHtmlVoByStepScanLpnNext(params, result);
                    break;
                default:
                    this.saveCommonByLpn(params, result);
                    break;
            }

            return result;
        } catch (ClientConfirmException e) {
            // Params and result go into the confirm response so the client can resend them after
            // the user confirms.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Works through ordered checks and stops at the first one that matches. For example, with
     * scan_lpn_type 2, is_all_seq_lpn "n" and no select_lpn_id, it shows the stock table. Once a
     * row is chosen, it asks for select_out_qty, then for lpn_mp_out_way, then for a split
     * quantity or a new package code. If none of these match, result is left unchanged.
     */
    private void getPdaHtmlVoByStepScanLpnNext(DataRow params, DataRow result) {
        // A save requested during this request ends the flow here: it saves, builds the end
        // screen, adds print data and error messages, and skips the remaining prompts.
        if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {
            this.saveByLpnEnd(params);
            this.getPdaHtmlVoByEnd(params, result);
            this.getPdaHtmlVoByEndForPrint(params, result);
            this.showSwhDevErrorMsg(params, result);
            return;
        }
        // getInt is called without an existence check, so every caller must supply scan_lpn_type.
        if (2 == params.getInt("scan_lpn_type") && "n".equals(params.getString("is_all_seq_lpn")) && params.notExistsOrIsEmpty("select_lpn_id")) {
            this.getPdaHtmlVoByStepSelectLpnStockTable(params, result, "wms/wmsBillMpManage/pdaMnSupSr/getWmsMnBsLpnStockDt");
            return;
        }
        if (params.existsAndNotEmpty("select_lpn_id")) {
            // The quantity is asked for before the out way, so the out-way step can rely on
            // select_out_qty already being set.
            if (params.notExistsOrIsNull("select_out_qty")) {
                this.getPdaHtmlVoByStepScanSelectOutQty(params, result);
                return;
            } else if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                this.getPdaHtmlVoByStepSelectLpnOutWay(params, result);
                return;
            }
        }
        // A split quantity is requested only while split_flag is "y" and none has been entered; a
        // new package code is asked for after that.
        if (params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag")) && params.notExistsOrIsNull("split_out_qty")) {
            this.getPdaHtmlVoByStepScanSplitOutQty(params, result);
        } else if (params.existsAndNotEmpty("is_input_new_lpn_qrcode") && "y".equals(params.getString("is_input_new_lpn_qrcode")) && params.notExistsOrIsNull("new_lpn_qrcode")) {
            this.getPdaHtmlVoByStepScanNewLpn(params, result);
        }
    }

    private void saveByLpnEnd(DataRow params) {
        // Packages that are all sequence-tracked use the pack-package save; the other branch uses
        // the sequence save followed by the device and light handling.
        if (wmsMnSupSrByLpnService.isAllSeqLpn(params)) {
            wmsMnSupSrByLpnService.saveByLpnForPackLpn(params);
        } else {
            // 非扫描包装码步骤时，保存前校验
            String currentStep = PdaUtils.getCurrentStep(params);
            // The pre-save check is skipped when saving directly from the scan step.
            if (!"scan_lpn".equals(currentStep)) {
                wmsMnSupSrByLpnService.checkBeforeSaveForSeqLpn(params);
            }
            wmsMnSupSrByLpnService.saveByLpnForSeqLpn(params);

            // Runs only after the sequence save has returned without throwing.
            this.saveByLpnForSwhAndLightOff(params);
        }
    }

    /**
     * Expects not_success_row in params, set during the save; an empty row means every pick
     * succeeded.
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        boolean isMnMpSuccess = false;
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        if (notSuccessRow.isEmpty()) {
            isMnMpSuccess = true;
        }
        if (isMnMpSuccess) {
            // 挑拣成功，跳转到初始页面
            getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
        } else {
            // 存在未成功的挑拣，重新查询明细并返回扫描包装码步骤
            DataRow queryParams = DataRowImpl.create();
            // Queries run on a copy, so setting show_all does not change the params used to build
            // the screen.
            queryParams.addAll(params);
            queryParams.setString("show_all", "n");
            // The detail table is fetched twice, once with show_all "n" and once with "y", so the
            // scan screen gets both views.
            DataTable unShowAllDataTable = wmsMnSupSrByLpnService.getWmsMnSupSrMtrlDtTable(queryParams);
            queryParams.setString("show_all", "y");
            DataTable showAllDataTable = wmsMnSupSrByLpnService.getWmsMnSupSrMtrlDtTable(queryParams);
            this.getPdaHtmlVoByEndToStepScanLpn(params, result, unShowAllDataTable, showAllDataTable);
        }
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM);
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org")
        ).addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("pmn_code"))
                .setName("pmn_code")
                .setSelectorCode("wms_mn_pda_lpn")
        ).addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("store_code"))
                .setName("store_code")
                .setSelectorCode("bs_store")
                .setRequire("n")
                .setDesc(messageHelper.get("wms.msg.0470"))
        ).addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("storesub_code"))
                .setName("storesub_code")
                .setSelectorCode("bs_storesub")
                .setRequire("n")
                .setDesc(messageHelper.get("wms.msg.0471"))
        ).addComponent(new ComboxComponentHandler().build()
                .setLabel(messageHelper.getColumn("ob_rute"))
                .setName("ob_rute")
                .addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
                .addParams("storeloc_code", messageHelper.getColumn("storeloc_code"))
        );

        // Adds the inherited split-model fields after the fixed selectors and before the scan box.
        this.addSeqLpnSplitModelComponent(formComponent);

        // This box is optional and gets focus; it triggers on Enter and is cleared afterwards,
        // ready for the next scan.
        formComponent.addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0466"))
                .setName("scan_lpn_find_pmn_code")
                .setRequire("n")
                .setTrigger("enter")
                .setFocus("y")
        ).addClearComponent(new String[]{"scan_lpn_find_pmn_code"});

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        String nextStep = "select_mtrl_table";
        // The start screen is labelled select_bill with next step select_mtrl_table, which matches
        // the select_bill case that saveByLpn handles next.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);

        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // Every step, scan_lpn included, currently gets the common button set.
        switch (currentStep) {
            case "scan_lpn":
            default:
                this.setMpCommonButtonComponent(vo, params);
                break;
        }
    }

    @Override
    protected String getPdaHtmlVoByStepSelectLpnStockTableForErrorMsg(DataRow params) {
        // Formats the error message with the translated package-code column name and the scanned
        // scan_lpn value.
        return messageHelper.getAsFormat("wms.msg.0007", new Object[]{messageHelper.getColumn("lpn"), params.getString("scan_lpn")});
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        // Always true, so this flow includes the sequence-package split model.
        return true;
    }
}
