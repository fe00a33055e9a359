/*
 * Drives a multi-step PDA screen flow for feeding material to a production order by material. Each
 * request carries the step just submitted; the dispatcher runs the matching checks or saves on
 * MesUpperFeedByMtrlService. One of the private builders then assembles a PdaHtmlVo from form,
 * info, table, dialog and button components and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The path runs from order selection through a work-position
 * scan, optional device and work-unit scans, a material scan, a waiting-feed table and optional
 * main-code entry to a quantity screen, then a save that ends on a success screen. State passes
 * between steps only through the params row, which the builders read and expect to hold keys such
 * as m3, ds_mtrl_list, bs_mtrl_row and bs_mn_lpn. The step names each builder declares must match
 * the dispatcher's case labels exactly, including the mixed-case scan_mtrl_CODE.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaUpperFeedByMtrlVoService extends BaseService {


    /**
     * Performs every lookup, validation and save of the flow. Any ClientConfirmException raised
     * during a step skips the screen build, and the dispatcher's catch turns it into a confirm
     * view.
     */
    @Autowired
    private MesUpperFeedByMtrlService mesUpperFeedByMtrlService;

    /**
     * Turns the numeric lpn_mp_stat code of a reel row into its display name on the main-code,
     * quantity and end screens.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Key written into params once the ESD or pole-value tip dialog has been attached, so the two
     * quantity screens skip building the tip while the key is present.
     */
    private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";


    //region 按料上料


    public DataRow getPdaHtmlVoByStepUpperFeedByMtrl(DataRow params, DataRow result) {
        // The submitted step decides the work: each case label names the screen the operator just
        // completed, and each branch checks that input before building the screen that follows. An
        // unknown step falls to default, and result is returned as passed in.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    // The start screen declares select_org_code as its current step, which is the
                    // name of the next case below.
                    this.getPdaHtmlVoByStartStep(params, result);//初始显示
                    break;
                case "select_org_code"://选择工单
                    // Loads the order row for the chosen organization and order and stores it
                    // under bs_mo_row, wrapped in Params. getBsMoSched receives params itself, so
                    // anything it records is in params before the work-position screen is built.
                    DataRow bsMo = this.mesUpperFeedByMtrlService.getBsMo(params.getString("org_code"), params.getString("mo_code"));
                    this.mesUpperFeedByMtrlService.getBsMoSched(params);
                    params.setObject("bs_mo_row", new Params(bsMo));
                    this.getPdaHtmlVoByStepScanWp(params, result);
                    break;
                case "upper_feed_detail"://查询上料明细
                    this.selectUpperFeedDetail(params, result);
                    break;
                case "scan_wp_code"://4.1 扫描wp_code
                    mesUpperFeedByMtrlService.checkWpCode(params);
                    // checkWpCode must run first because the step value read afterwards picks the
                    // next screen. scan_dev_code shows the device scan and scan_wu_code shows the
                    // work-unit scan. Anything else, including an absent or empty step, goes
                    // straight to the material scan.
                    if (params.existsAndNotEmpty("step") && "scan_dev_code".equals(params.getString("step"))) {
                        this.getPdaHtmlVoByStepScanDevCode(params, result);
                    } else if (params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step"))) {
                        this.getPdaHtmlVoByStepScanWuCode(params, result);
                    } else {
                        this.getPdaHtmlVoByStepScanMtrlCode(params, result);
                    }
                    break;
                case "scan_dev_code"://4.2 扫描dev_code
                    // Same routing after a device scan, minus the device branch: a step of
                    // scan_wu_code still asks for a work unit; otherwise the material scan
                    // follows.
                    mesUpperFeedByMtrlService.checkDevCode(params);
                    if (params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step"))) {
                        this.getPdaHtmlVoByStepScanWuCode(params, result);
                    } else {
                        this.getPdaHtmlVoByStepScanMtrlCode(params, result);
                    }
                    break;
                case "scan_wu_code"://4.3 扫描wu_code
                    mesUpperFeedByMtrlService.checkWuCode(params);
                    this.getPdaHtmlVoByStepScanMtrlCode(params, result);
                    break;
                case "scan_mtrl_CODE"://4.4 扫描料号，显示明细界面
                    // A scanned material code leads to the waiting-feed table, not straight to
                    // quantity entry. A row the operator picks there comes back under the
                    // wait_feed_list case.
                    mesUpperFeedByMtrlService.checkMtrlCode(params);
                    this.getPdaHtmlVoByStepDetailed(params, result);
                    break;
                case "wait_feed_list"://4.5 点击列表中的料号
                    mesUpperFeedByMtrlService.checkWaitFeedList(params);
                    // When is_select_main reads y after checkWaitFeedList, the operator confirms a
                    // main code first. Otherwise beforeCheckQty runs, and is_qty picks the screen:
                    // absent gives the feed-quantity screen, present gives the full-reel inventory
                    // count.
                    if ("y".equals(params.getString("is_select_main"))) {
                        this.getPdaHtmlVoByStepInputMain(params, result);
                    } else {
                        mesUpperFeedByMtrlService.beforeCheckQty(params);
                        if (params.notExists("is_qty")) {
                            this.getPdaHtmlVoByStepInputLdQty(params, result);
                        } else {
                            this.getPdaHtmlVoByStepInputQty(params, result);
                        }
                    }
                    break;
                case "input_main"://确认主代码
                    // Same quantity-screen choice as the non-main branch above, made after
                    // checkSku has run on the entered main_code.
                    mesUpperFeedByMtrlService.checkSku(params);
                    mesUpperFeedByMtrlService.beforeCheckQty(params);
                    if (params.notExists("is_qty")) {
                        this.getPdaHtmlVoByStepInputLdQty(params, result);
                    } else {
                        this.getPdaHtmlVoByStepInputQty(params, result);
                    }
                    break;
                // Both quantity screens declare this step as their current step, so the feed
                // quantity and the full-reel count both arrive here, told apart by is_qty.
                case "input_ld_qty":    //4.6 判断数量输入框显示并输入盘粉数量
                    // checkBeforeSave runs before either save, so a rejected request writes
                    // nothing.
                    mesUpperFeedByMtrlService.checkBeforeSave(params);//上料保存前校验
                    // On the inventory route the full-reel count is saved first and its
                    // inventory_qty then replaces ld_qty. For example, a counted 480 becomes
                    // ld_qty 480 before checkLdQty runs. Without is_qty, the typed ld_qty goes on
                    // unchanged.
                    if (params.exists("is_qty")) {            //4.6.1
                        mesUpperFeedByMtrlService.saveTranMtrlQdAndWholeLpnBorrow(params);//全卷计数保存
                        params.setObject("ld_qty", params.getNumeric("inventory_qty"));//将盘点数量赋值给上料数量用
                    }
                    // checkLdQty must come after the copy above, so that it sees the final ld_qty
                    // that save will use.
                    mesUpperFeedByMtrlService.checkLdQty(params);
                    mesUpperFeedByMtrlService.save(params);
                    // The end screen is built only after save returns without throwing.
                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException ex) {
            // Only ClientConfirmException is caught. It is handed to
            // PdaUtils.convertToConfirmVoDefault with params and result, and that view is returned
            // in place of result. Any other exception leaves this method unchanged.
            return PdaUtils.convertToConfirmVoDefault(ex, params, result);
        }
        return result;
    }


    /**
     * 总代码维护
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepInputMain(DataRow params, DataRow result) {
        // Shows the reel row from params under m3 next to a main-code selector fed from
        // bs_mtrl_extend that submits on enter. The input_main case runs checkSku on it before
        // choosing a quantity screen.
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("inputMainForm").setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.main_code")))
                        .setName("main_code").setSelectorCode("bs_mtrl_extend")
                        .setTriggerOverride("enter").setFocus("y").setRequire("y"));
        vo.setFormComponent(formComponent);
        DataRow m3 = params.getObject("m3", DataRow.class);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.lotno"), m3.getString("lotno"), "lotno")
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", m3.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("column.remain_qty"), m3.getString("remain_qty"), "remain_qty")
                .addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
        // lastStep is fixed to scan_mtrl_CODE even though this screen is reached from
        // wait_feed_list. The declared current step input_main matches the dispatcher case that
        // checks the main code.
        String lastStep = "scan_mtrl_CODE", currentStep = "input_main", nextStep = "input_ld_qty", returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent(new String[]{"selectMoButton", "nextButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 盘粉数量输入
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepInputLdQty(DataRow params, DataRow result) {
        // Expects the reel row under m3 in params. Its lotno, status and remaining quantity, plus
        // the material and main-code fields, fill the info block.
        DataRow m3 = params.getObject("m3", DataRow.class);//M3
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form", "", "scanForm");
        formComponent.setScanForm("y");
        BigDecimal defaultQty;
        // The default feed quantity prefers a counted inventory_qty over the reel's remaining
        // quantity. With inventory_qty 300 and remain_qty 500 the field starts at 300; with no or
        // empty inventory_qty it starts at 500.
        if (params.existsAndNotEmpty("inventory_qty")) {
            defaultQty = params.getNumeric("inventory_qty");
        } else {
            defaultQty = m3.getNumeric("remain_qty");
        }

        InputComponent qtyComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.ld_qty")))
                .setName("ld_qty").setFocus("y").setRequire("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                .setDefaultValue(defaultQty);
        formComponent.addComponent(qtyComponent);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.lotno"), m3.getString("lotno"), "lotno")
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", m3.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("column.remain_qty"), m3.getString("remain_qty"), "remain_qty")
                .addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc")
                .addInfo(messageHelper.get("column.main_code"), params.getString("main_code"), "mainCode");
        // The counted quantity is listed only when present and non-empty, matching the choice of
        // default above.
        if (params.existsAndNotEmpty("inventory_qty")) {
            scanInfoComponent.addInfo(messageHelper.get("column.inventory_qty"), params.getObject("inventory_qty"), "inventory_qty");
        }
        // lastStep is whichever step was submitted (wait_feed_list or input_main). Current and
        // next are both input_ld_qty, the case that saves.
        String lastStep = PdaUtils.getCurrentStep(params), currentStep = "input_ld_qty", nextStep = "input_ld_qty", returnStep = "select_org_code";

        PdaHtmlVo vo = new PdaHtmlVo();

        // 显示注意事项 ESD material or pole value
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                vo.setDialogComponent(poleValueTipComponent);
                // 只显示一次
                params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
            }
        }

        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Unlike the main-code screen, no next button is listed; the number field submits on enter
        // or through submitNextStep.
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * （待上料列表）
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepDetailed(DataRow params, DataRow result) {
        // No rows are built here. The table only gets its column names and the URL set below to
        // load them from. Its name, wait_feed_list, is also the current step, whose case handles a
        // picked row.
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", null, "wait_feed_list");
        smdRecTableComponent.addColModel("mn_inc", "n", null, null);
        smdRecTableComponent.addColModel("wp_code", "n", null, null);
        smdRecTableComponent.addColModel("wu_code", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_code", "n", null, null);
        smdRecTableComponent.addColModel("lotno", "n", null, null);
        smdRecTableComponent.addColModel("sku_code", "n", null, null);
        smdRecTableComponent.addColModel("remain_qty", "n", null, null);
        smdRecTableComponent.addColModel("lpn_mp_stat", "n", null, null);
        smdRecTableComponent.addColModel("dev_code", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_name", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_desc", "n", null, null);
        smdRecTableComponent.setUrl("/mes/mesFeedingManage/getWaitFeedList");//查询接口

        PdaHtmlVo vo = new PdaHtmlVo();
        // Next and return both stay on wait_feed_list, while lastStep points back to the material
        // scan.
        String lastStep = "scan_mtrl_CODE", currentStep = "wait_feed_list", nextStep = currentStep, returnStep = currentStep;
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(smdRecTableComponent);
        vo.addShowButtonComponent(new String[]{"nextButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 盘点数量输入（全卷）
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        // Full-reel count screen. The field is named inventory_qty and defaults to params
        // default_qty, not to the reel's remaining quantity as the feed-quantity screen does.
        DataRow m3 = params.getObject("m3", DataRow.class);//M3
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form", "", "scanForm");
        formComponent.setScanForm("y");
        InputComponent qtyComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.inventory_qty")))
                .setName("inventory_qty").setFocus("y").setRequire("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                .setDefaultValue(params.getObject("default_qty"));
        formComponent.addComponent(qtyComponent);
        //信息
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.lotno"), m3.getString("lotno"), "lotno")
                .appendScanInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", m3.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .appendScanInfo(messageHelper.get("column.remain_qty"), m3.getString("remain_qty"), "remain_qty")
                .appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
                .appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc")
                .appendScanInfo(messageHelper.get("column.main_code"), params.getString("main_code"), "mainCode");
        // Declares input_ld_qty as current step, the same as the feed-quantity screen, so the
        // input_ld_qty case receives the count and copies it into ld_qty because is_qty is
        // present.
        String lastStep = PdaUtils.getCurrentStep(params), currentStep = "input_ld_qty", nextStep = "input_ld_qty", returnStep = "select_org_code";

        PdaHtmlVo vo = new PdaHtmlVo();
        // 显示注意事项
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                vo.setDialogComponent(poleValueTipComponent);
                // 只显示一次
                params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
            }
        }
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 上料完成
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Expects bs_mn_lpn in params at this point; the lot, status and remaining quantity shown
        // come from that row, not from m3. pl_code and dev_code lines appear only when non-empty,
        // and the inventory count only when is_qty exists, as in the input_ld_qty case.
        DataRow bsMnLpn = params.getObject("bs_mn_lpn", DataRow.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        if (params.existsAndNotEmpty("pl_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"));
        if (params.existsAndNotEmpty("dev_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.wu_code"), params.getString("wu_code"))
                .addInfo(messageHelper.get("column.main_code"), params.getString("main_code"))
                .addInfo(messageHelper.get("column.lotno"), bsMnLpn.getString("lotno"), "lotno")
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", bsMnLpn.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("column.remain_qty"), bsMnLpn.getObject("remain_qty"), "remain_qty");
        if (params.exists("is_qty")) {
            historyInfoComponent.addInfo(messageHelper.get("column.inventory_qty"), params.getObject("inventory_qty"), "inventory_qty");
        }
        historyInfoComponent.addInfo(messageHelper.get("column.ld_qty"), params.getObject("ld_qty"), "ld_qty");
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc")
                .addInfo(messageHelper.get("column.prod_name"), params.getString("prod_name"));
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(historyInfoComponent);
        // The next screen goes back to the first scan after the work position, chosen from the
        // same step value the dispatcher uses. The default is scan_mtrl_CODE; scan_dev_code or
        // scan_wu_code is used when step says so. step holds one string, so at most one of the two
        // checks changes it.
        String lastStep = PdaUtils.getCurrentStep(params), currentStep = "scan_mtrl_CODE";
        if (params.existsAndNotEmpty("step") && "scan_dev_code".equals(params.getString("step"))) {
            currentStep = "scan_dev_code";
        }
        if (params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step"))) {
            currentStep = "scan_wu_code";
        }
        String nextStep = currentStep, returnStep = currentStep;
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        // The dialog's skipToStep target is the same step declared as current, with close time
        // 2000.
        DialogComponent successDialog = new DialogComponentHandler().build()
                .setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).setCloseTime(2000);
        vo.setDialogComponent(successDialog);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void selectUpperFeedDetail(DataRow params, DataRow result) {
        // Read-only feed summary for the order, loaded from the URL below. The is_cancel column is
        // labelled with the mes_ld_flag message rather than its own column label.
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", null, "upper_feed_detail");
        smdRecTableComponent.addColModel("mtrl_code", "n", null, null);
        smdRecTableComponent.addColModel("wp_code", "n", null, null);
        smdRecTableComponent.addColModel("wu_code", "n", null, null);
        smdRecTableComponent.addColModel("mes_nld_qtys", "n", null, null);
        smdRecTableComponent.addColModel("is_cancel", "n", null, null, messageHelper.get("column.mes_ld_flag"));
        smdRecTableComponent.addColModel("mes_ld_qtys", "n", null, null);
        smdRecTableComponent.addColModel("mes_min_ld_date", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_name", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_desc", "n", null, null);
        smdRecTableComponent.addColModel("wp_name", "n", null, null);
        smdRecTableComponent.addColModel("dev_code", "n", null, null);
        smdRecTableComponent.setUrl("/mes/mesFeedingManage/selectUpperFeedDetailByMtrl");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "upper_feed_detail";
        // All four step names are upper_feed_detail, and only returnButton is shown; the start
        // screen configures that button to skip to scan_wp_code.
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        vo.addTableComponent(smdRecTableComponent);
        vo.addShowButtonComponent(new String[]{"returnButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 显示扫描料号
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanMtrlCode(DataRow params, DataRow result) {
        // Material scan screen, reached from the work-position, device or work-unit case. Device
        // lines appear when dev_code is non-empty; work-unit lines appear when wu_code is
        // non-empty and not "-".
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtrl_code")))
                        .setName("mtrl_code").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"), "wpCode")
                .addInfo(messageHelper.get("column.wp_name"), params.getString("wp_name"), "wpName");
        if (params.existsAndNotEmpty("dev_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "devCode")
                    .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"), "devName");
        }
        if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
            scanInfoComponent.addInfo(messageHelper.get("column.wu_code"), params.getString("wu_code"), "wuCode")
                    .addInfo(messageHelper.get("column.wu_name"), params.getString("wu_name"), "wuName");
        }
        // Expects ds_mtrl_list in params. Each row adds code, name and description, with a blank
        // row between entries but none after the last, so 3 rows produce 2 blank rows. An empty
        // list adds no lines.
        DataTable mtrlList = params.getObject("ds_mtrl_list", DataTable.class);
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build()
                .setBaseData(messageHelper.get("mes.msg.0737"), "recInfo").setTag("infos").setName("recInfo");
        for (int i = 0; i < mtrlList.size(); i++) {
            DataRow row = mtrlList.get(i);
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"));
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"));
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));
            if (i < mtrlList.size() - 1) {
                scanRecInfoComponent.addInfoBlankRow();
            }
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        // lastStep records the submitted step (scan_wp_code, scan_dev_code or scan_wu_code), so it
        // differs by route. Next stays on scan_mtrl_CODE, the case that checks the scanned
        // material.
        String lastStep = PdaUtils.getCurrentStep(params), currentStep = "scan_mtrl_CODE", nextStep = currentStep, returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 显示扫描wu_code
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanWuCode(DataRow params, DataRow result) {
        // Work-unit scan. Device lines appear only when the submitted step is scan_dev_code; when
        // the screen is reached from scan_wp_code they are left out even if dev_code is set.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wu_code")))
                        .setName("wu_code").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"), "wpCode")
                .addInfo(messageHelper.get("column.wp_name"), params.getString("wp_name"), "wpName");
        if ("scan_dev_code".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "devCode")
                    .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"), "devName");
        }
        // Same material list as the material scan screen, with a blank row only between entries.
        DataTable mtrlList = params.getObject("ds_mtrl_list", DataTable.class);
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build()
                .setBaseData(messageHelper.get("mes.msg.0737"), "recInfo").setTag("infos").setName("recInfo");
        for (int i = 0; i < mtrlList.size(); i++) {
            DataRow row = mtrlList.get(i);
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"));
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"));
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));
            if (i < mtrlList.size() - 1) {
                scanRecInfoComponent.addInfoBlankRow();
            }
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        // Declares scan_mtrl_CODE as next step; the scan_wu_code case is the one that runs
        // checkWuCode and then builds the material scan.
        String lastStep = PdaUtils.getCurrentStep(params), currentStep = "scan_wu_code", nextStep = "scan_mtrl_CODE", returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 显示扫描dev_code
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanDevCode(DataRow params, DataRow result) {
        // Device scan, reached only from the scan_wp_code case. The info block shows just the work
        // position, the one scan completed so far.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.dev_code")))
                        .setName("dev_code").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"), "wpCode")
                .addInfo(messageHelper.get("column.wp_name"), params.getString("wp_name"), "wpName");

        DataTable mtrlList = params.getObject("ds_mtrl_list", DataTable.class);
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build()
                .setBaseData(messageHelper.get("mes.msg.0737"), "recInfo").setTag("infos").setName("recInfo");
        for (int i = 0; i < mtrlList.size(); i++) {
            DataRow row = mtrlList.get(i);
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"));
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"));
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));
            if (i < mtrlList.size() - 1) {
                scanRecInfoComponent.addInfoBlankRow();
            }
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        // lastStep is fixed to scan_wp_code, the only case that builds this screen. Next is
        // declared as scan_mtrl_CODE, although the scan_dev_code case still routes to the
        // work-unit scan when step says so.
        String lastStep = "scan_wp_code", currentStep = "scan_dev_code", nextStep = "scan_mtrl_CODE", returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 显示扫描工站
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepScanWp(DataRow params, DataRow result) {
        // First scan after order selection. The info block repeats the order header from params,
        // with pl_code only when non-empty, since the start form marks that selector optional.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wp_code")))
                        .setName("wp_code").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        if (params.existsAndNotEmpty("pl_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"));
        }
        scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.get("column.prod_name"), params.getString("prod_name"));
        PdaHtmlVo vo = new PdaHtmlVo();
        // Declares scan_dev_code as next step, yet the scan_wp_code case picks the real next
        // screen from step after checkWpCode. detailButton is offered only here to open the feed
        // summary.
        String lastStep = "select_org_code", currentStep = "scan_wp_code", nextStep = "scan_dev_code", returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent(new String[]{"selectMoButton", "detailButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 显示工单起始界面
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Order-selection form: organization defaults to authorityHelper.getDefOrgCode("select"),
        // followed by phase, optional production line and order selectors. Hidden prod_code and
        // prod_name boxes carry the same names the work-position screen reads from params.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.phase_code"))
                        .setName("phase_code").setSelectorCode("bs_phase"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pl_code"))
                        .setName("pl_code").setSelectorCode("bs_pl").setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mo_code"))
                        .setName("mo_code").setSelectorCode("bs_mo"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.prod_code")).setName("prod_code").setHide("y"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.prod_name")).setName("prod_name").setHide("y"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code", nextStep = "scan_wp_code";
        //配置的步骤间的关系
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Every shared button is defined here, hidden except nextButton. Later screens refer to
        // them only by name through addShowButtonComponent, so any rename must be matched in those
        // lists. returnButton skips to scan_wp_code, selectMoButton to select_org_code and
        // detailButton to upper_feed_detail.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("scan_wp_code").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectmo")).setName("selectMoButton")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mes.msg.0734")).setName("detailButton")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("upper_feed_detail").setHide("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 生成ESD物料或极性值注意事项提示框，无需提示时返回null
     *
     * @param params
     * @return
     */
    private DialogComponent createPoleValueTipComponent(DataRow params) {
        // Returns null unless the material is ESD or the order's material location has a pole
        // value; the base warning text alone never produces a dialog.
        DialogComponent tipDialog = null;
        // 需要判断是否是ESD物料
        DataRow bsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
        StringBuilder tipMsgBuilder = new StringBuilder();

        // 显示注意事项
        String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
        tipMsgBuilder.append(warningMsg);

        // Not ESD
        boolean esdFlg = false;
        if (bsMtrlRow.existsAndNotEmpty("is_esd")) {
            String isEsd = bsMtrlRow.getString("is_esd");
            if ("y".equals(isEsd)) {
                // Is ESD
                esdFlg = true;
                String tmpTip = messageHelper.getAsFormat("smt.msg.1390", bsMtrlRow.getString("mtrl_code"));
                tipMsgBuilder.append(tmpTip);
            }
        }

        // Not Pole value
        boolean poleFlg = false;
        // getBsMoMtrlloc is queried with the whole params on every call, whether or not the
        // material is ESD.
        DataRow bsMoMtrllocRow = this.mesUpperFeedByMtrlService.getBsMoMtrlloc(params);
        if (bsMoMtrllocRow.existsAndNotEmpty("pole_value")) {
            poleFlg = true;
            String poleValue = bsMoMtrllocRow.getString("pole_value");
            String tmpTip = messageHelper.getAsFormat("smt.msg.1391", poleValue);
            // Worked case: ESD y with a pole value gives the warning, the ESD text, a line
            // separator, then the pole text. A pole value alone gives the warning followed
            // directly by the pole text, with no separator.
            if (esdFlg) {
                // 在ESD和pole value都存在下，换行显示pole value
                tipMsgBuilder.append(System.lineSeparator());
            }
            tipMsgBuilder.append(tmpTip);
        }

        // The dialog is tagged notify with close time 2000. Returning it non-null is what lets the
        // quantity screens attach it and set the shown flag.
        if (esdFlg || poleFlg) {
            tipDialog = new DialogComponentHandler().build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsgBuilder.toString());
            tipDialog.setCloseTime(2000);
        }

        return tipDialog;
    }
    //endregion
}
