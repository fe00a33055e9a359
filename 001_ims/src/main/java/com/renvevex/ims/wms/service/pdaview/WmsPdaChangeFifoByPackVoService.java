/*
 * Runs a step-by-step handheld-terminal flow that records a FIFO change for stock held on a
 * scanned pack LPN. saveByPack reads the current step from params and, for each step, first calls
 * wmsChangeFifoByPackService to check or save, then builds the next screen. The steps go start,
 * then select_org_code, then scan_lpn, then select_lpn_sotck, and after a successful save they
 * loop back to scan_lpn. Each screen builder puts form, info, table and button components into a
 * PdaHtmlVo and writes it into result through PdaUtils.convertToStepVueJsonObj. State such as
 * org_code and the org-skip flag travels in params between steps. getByPackLpnStockDt supplies the
 * stock table's rows and drops any rows the user has no material authority for.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsChangeFifoByPackService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 包转换先进先出pda服务
 */
public class WmsPdaChangeFifoByPackVoService extends BaseService {

    /**
     * Does the checks, stock lookup, authority filtering and save for each step; this class only
     * decides the order of calls and builds the screens.
     */
    @Autowired
    private WmsChangeFifoByPackService wmsChangeFifoByPackService;

    /**
     * Used only to format fifo_date for the post-save history panel.
     */
    @Autowired
    private FormatHelper formatHelper;


    /**
     * Entry point for each step request; returns the same result row after it is filled, or
     * unchanged for an unknown step.
     */
    public DataRow saveByPack(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);

        // Set on every call before the switch, so the service checks of whichever step runs see
        // the material-permission flag.
        params.setString("is_check_user_mtrl_power", "y"); // 检查用户物料权限

        switch (currentStep) {
            case "start":
                getPdaHtmlVoByStartStep(params, result);

                // When the start builder found a single org, it writes org_code and the step
                // values into params and builds no screen; re-entering here relies on those params
                // so the org step runs in the same request, and the user never sees a selector.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    return saveByPack(params, result);
                }

                break;

            case "select_org_code":
                wmsChangeFifoByPackService.checkStepOrgCode(params);
                getPdaHtmlVoByStepScanPack(params, result);
                break;

            case "scan_lpn":
                wmsChangeFifoByPackService.checkStepScanPack(params);
                getPdaHtmlVoByStepStockTable(params, result);
                break;

            // The step key is spelled "sotck" and must match the string used in
            // getPdaHtmlVoByStepStockTable and setButtonComponent, or this branch is never
            // reached.
            case "select_lpn_sotck":
                wmsChangeFifoByPackService.checkStockMtrl(params);
                // The save runs only after checkStockMtrl returns, so a failed check stops the
                // request before anything is saved.
                wmsChangeFifoByPackService.saveChangeFifoByPackStepEnd(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;

            // Unknown steps leave result untouched and return it as is.
            default:
                break;
        }

        return result;
    }


    /**
     * Builds the post-save screen from values left in params by the save step, then shows a
     * success dialog that clears lpn_qrcode and jumps back to scan_lpn after 2000 ms, ready for
     * the next pack.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // 历史信息
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.fifo_date"), formatHelper.formatDateTime(params.getDate("fifo_date")))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), PdaUtils.getStringOrBlank(params, "mtrl_desc"))
        ;

        PdaHtmlVo vo = new PdaHtmlVo();
        // The current step is set back to scan_lpn rather than a final step, which makes the flow
        // loop over packs without choosing the org again.
        String currentStep = "scan_lpn";

        vo.addStep("select_org_code", currentStep, currentStep, "scan_lpn");

        vo.addInfoComponent(historyInfoComponent);
        // history info end
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .addClearComponent(new String[]{"lpn_qrcode"})
                .setCloseTime(2000)
        );

        // No buttons are set for this screen; the dialog's skip to scan_lpn is the only way
        // forward.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the scan screen: one required, focused text box whose Enter key submits straight to
     * the next step, plus a panel showing the chosen org.
     */
    private void getPdaHtmlVoByStepScanPack(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.pack_lpn")}))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y") // 聚焦
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        // init vo
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Must follow addStep, because setButtonComponent reads the current step back from the vo.
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the stock selection screen, a table of the pack's stock rows loaded from the given
     * URL; the name wms_stock_mtrl_dt_table matches the key under which getByPackLpnStockDt
     * returns its rows.
     */
    private void getPdaHtmlVoByStepStockTable(DataRow params, DataRow result) {
        TableComponent roMtrlDtTable = new TableComponentHandler()
                .build()
                .setName("wms_stock_mtrl_dt_table")
                .setLabel(messageHelper.get("wms.msg.0506"))
                .addColModel("lpn", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("lotno", "n", null, null)
                .addColModel("sku_code", "n", null, null)
                .addColModel("store_code", "n", null, null)
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("lpn_qty", "n", null, null)
                .addColModel("fifo_date", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .addColModel("lpn_id", "y", null, null)
                .addColModel("qlty_stat", "y", null, null)
                .setUrl("wms/wmsStockManageAttr/pdaChangeFifo/getByPackLpnStockDt");
        
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_lpn_sotck";
        vo.addStep("scan_lpn", currentStep, "scan_lpn", "select_org_code");

        vo.addTableComponent(roMtrlDtTable);

        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * With exactly one org, for example a user allowed only org A, it sets org_code to A, marks
     * the skip flag, sets current_step to select_org_code and next_step to scan_lpn, and returns
     * without building a screen. With zero or several orgs, it renders a required org selector
     * preset to the user's default org.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 3L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");

            return;
        }

        // 选择组织
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"));
        // init vo
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);

        vo.setFormComponent(formComponent);

        // 设置按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Picks the buttons from the vo's current step, so each builder must call addStep first. Only
     * the org screen and the skipped-org scan screen declare buttons; other steps just name the
     * ones to show.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // 设置按钮
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // First screen of the normal path declares all five buttons, with only nextButton
            // visible.
            case "select_org_code":
                vo
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                .setName("returnButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                        )
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.button.ok"))
                                .setName("okButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                        );
                break;

            case "scan_lpn":
                // When the org screen was skipped, no buttons were ever declared, so all five are
                // declared here, hidden. Otherwise it only reveals returnButton, which relies on
                // the buttons declared on the org screen.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    vo
                            .addButtonComponent(new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                    .setName("returnButton")
                                    .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                    .setName("lastButton")
                                    .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                    .setName("nextButton")
                                    .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                    .setName("refreshButton")
                                    .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.button.ok"))
                                    .setName("okButton")
                                    .setHide("y")
                                    .setTrigger("click")
                                    .setAfterToolBtnFn("submitNextStep"));
                } else {
                    vo.addShowButtonComponent("returnButton");
                }
                break;

            case "select_lpn_sotck":
                // In skip mode returnButton is left hidden, since there is no org screen to return
                // to.
                boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
                if (isSkipSelectOrg) {
                    vo.addShowButtonComponent("lastButton", "okButton");
                } else {
                    vo.addShowButtonComponent("lastButton", "okButton", "returnButton");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Loads the stock rows for the LPN in params; with the permission check on and at least one
     * row, it keeps only rows for materials the user may access.
     */
    public DataRow getByPackLpnStockDt(DataRow params) {
        params.setString("is_check_user_mtrl_power", "y"); // 检查用户物料权限
        DataTable dataTable = wmsChangeFifoByPackService.getLpnStockTable(params);
        // An empty table skips the authority lookup entirely.
        if (dataTable.isNotEmpty() && wmsChangeFifoByPackService.isCheckUserMtrlPower(params)) { // 校验用户权限
            // Collects distinct material codes: rows with M1, M1 and M2 give the set {M1, M2}.
            Set<String> mtrlCodes = dataTable.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toSet());
            DataRow authParam = DataRowImpl.create();
            authParam.setObject("aorg_code", params.getString("org_code"));
            authParam.setObject("amtrl_codes", new ArrayList<>(mtrlCodes));
            authParam.setObject("lpn", params.getString("lpn"));
            List<DataRowImpl> okAuthMtrlList = wmsChangeFifoByPackService.okAuthMtrlTable(authParam, dataTable);
            // Refills the same table with the authorized rows, so an unauthorized material yields
            // fewer or zero rows rather than an error.
            dataTable.clear();
            dataTable.addRows(okAuthMtrlList);
        }

        DataRow result = DataRowImpl.create();
        // The key must equal the table component's name so the screen can bind these rows.
        result.setObject("wms_stock_mtrl_dt_table", dataTable);
        return result;
    }

}
