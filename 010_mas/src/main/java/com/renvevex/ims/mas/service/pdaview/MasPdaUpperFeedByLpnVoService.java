/*
 * Turns one PDA feeding request into the next screen of a step-by-step scan flow. The public entry
 * method reads the current step and calls MasUpperFeedByLpnService to check or save. It then hands
 * off to one private builder, which assembles a PdaHtmlVo of form, info blocks, buttons, an
 * optional dialog and four step links, and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The only shared state is params: builders read keys such as
 * m3, bs_mn_lpn, ds_mtrl_list, bs_mtrl_row and is_qty from it directly, so those keys must be
 * present before a builder runs. A ClientConfirmException becomes a confirmation response instead
 * of a page.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.feedingmanage.MasUpperFeedByLpnService;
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Drives the PDA feed-by-LPN flow. Each request carries the current step. It runs that step's
 * service checks or saves, then writes the next page into result. Order: select_org_code,
 * scan_wp_code, then optional scan_dev_code, optional scan_wu_code, scan_lpn, optional input_main,
 * optional input_inventory_qty, and the end page.
 */
public class MasPdaUpperFeedByLpnVoService extends BaseService {
    /**
     * Every check, lookup and save in the flow goes through this service, and most calls take the
     * whole params row, so any key they read must already be in params.
     */
    @Autowired
    private MasUpperFeedByLpnService masUpperFeedByLpnService;
    /**
     * Turns the numeric lpn_mp_stat code into its display name for the main material, quantity and
     * end pages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Key in params marking the ESD / pole value tip as already shown. Once it is "y", both the
     * quantity page and the end page skip building the tip.
     */
    private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";

    /**
     * PDA - 按条码上料产生HTML
     *
     * @param params 参数
     * @param result 结果
     * @return
     */
    public DataRow getPdaHtmlVoByStepUpperFeedByLpn(DataRow params, DataRow result) {
        // A null step makes the String switch throw NullPointerException. An unknown step matches
        // no case, and result is returned as received.
        String currentStep = PdaUtils.getCurrentStep(params);
        // Only ClientConfirmException is caught here; any other exception from a check, save or
        // builder leaves this method unhandled.
        try {
            //根据步骤跳转
            switch (currentStep) {
                // The start page is the only place the five navigation buttons are declared; every
                // later page only chooses which of them to show.
                case "start"://开始
                    //获取开始PdaHtmlVo
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // bs_mo_row is wrapped in Params and stored before the work station page is built.
                case "select_org_code"://选择组织
                    //根据生产制令获取生产制令信息
                    DataRow bsMoRow = masUpperFeedByLpnService.getBsMo(params.getString("org_code"), params.getString("mo_code"));
                    //根据生产制令获取制令排程信息
                    masUpperFeedByLpnService.getBsMoSched(params);
                    //放入参数
                    params.setObject("bs_mo_row", new Params(bsMoRow));
                    // The work station page then shows org_code, the optional pl_code, mo_code,
                    // prod_code and prod_name straight from params, so it depends on the start
                    // form having sent them.
                    getPdaHtmlVoByStepScanWp(params, result);
                    break;
                // Opens the feeding detail table without any service call or check; the table
                // fetches its own rows.
                case "upper_feed_detail"://上料明细
                    this.selectUpperFeedDetail(params, result);
                    break;
                case "scan_wp_code"://扫描工站
                    // The check runs before any routing, so when it throws a
                    // ClientConfirmException no page is built and the catch block answers instead.
                    masUpperFeedByLpnService.checkWpCode(params);
                    // The step value chooses which scan is still needed after the work station:
                    // the device first, then the work unit, otherwise the LPN scan directly. The
                    // same value later decides which scan page the end page loops back to.
                    if (params.existsAndNotEmpty("step") && "scan_dev_code".equals(params.getString("step"))) {//进入扫描机台阶段
                        getPdaHtmlVoByStepScanDevCode(params, result);
                    } else if (params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step"))) {//进入扫描工单阶段
                        getPdaHtmlVoByStepScanWuCode(params, result);
                    } else {//进入扫描条码阶段
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }

                    break;
                case "scan_dev_code"://扫描机台
                    // Same pattern as the work station case: check first, then route on step, so a
                    // failed device check never reaches a page builder.
                    masUpperFeedByLpnService.checkDevCode(params);
                    // After the device, only the work unit scan can still be pending.
                    if (params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step"))) {//进入扫描工单阶段
                        getPdaHtmlVoByStepScanWuCode(params, result);
                    } else {//进入扫描条码阶段
                        getPdaHtmlVoByStepScanLpn(params, result);
                    }

                    break;
                case "scan_wu_code"://扫描工单
                    // A work unit scan always leads straight to the LPN scan page, since no
                    // optional step remains after it.
                    masUpperFeedByLpnService.checkWuCode(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                // The LPN scan is the only step whose outcome splits three ways: the main material
                // page, the quantity page, or an immediate save followed by the end page.
                case "scan_lpn"://扫描条码
                    //检验数据完整性并且处理
                    masUpperFeedByLpnService.checkBeforeSave(params);
                    // Main material selection comes before quantity entry, and is_select_main must
                    // be exactly "y". Quantity entry depends only on whether is_qty is present,
                    // not on its value, both here and on the end page.
                    if ("y".equals(params.getString("is_select_main"))) { //需要选择主料
                        //获取输入主料阶段Html
                        getPdaHtmlVoByStepInputMain(params, result);
                    } else {//不需要选择主料
                        if (params.notExists("is_qty")) {//不需要输入数量
                            // In every save path saveTranMtrlQdAndWholeLpnBorrow runs before save.
                            // The end page is built only after both return. A
                            // ClientConfirmException from either call skips the end page.
                            masUpperFeedByLpnService.saveTranMtrlQdAndWholeLpnBorrow(params);
                            //保存
                            masUpperFeedByLpnService.save(params);
                            //获取结束阶段Html
                            getPdaHtmlVoByStepEnd(params, result);
                        } else {//需要输入数量
                            //获取输入数量阶段Html
                            getPdaHtmlVoByStepInputQty(params, result);
                        }

                    }

                    break;
                case "input_main"://输入主料
                    //检验料号
                    masUpperFeedByLpnService.checkSku(params);
                    // Uses the same presence test on is_qty as the scan_lpn case, so both paths
                    // agree on whether the quantity page appears.
                    if (params.notExists("is_qty")) {//不需要输入数量
                        // The save order here matches the scan_lpn path: the borrow save, then
                        // save, then the end page.
                        masUpperFeedByLpnService.saveTranMtrlQdAndWholeLpnBorrow(params);
                        //保存
                        masUpperFeedByLpnService.save(params);
                        //获取结束阶段Html
                        getPdaHtmlVoByStepEnd(params, result);
                    } else {//需要输入数量
                        // Reached only when is_qty is present; the quantity page then records
                        // input_main as its last step.
                        getPdaHtmlVoByStepInputQty(params, result);
                    }
                    break;
                // Re-runs checkBeforeSave, the same check scan_lpn used, on the request sent from
                // the quantity page before anything is saved.
                case "input_inventory_qty"://输入数量
                    //检验数据完整性并且处理
                    masUpperFeedByLpnService.checkBeforeSave(params);
                    // Same ordered pair of saves as the other two save paths.
                    masUpperFeedByLpnService.saveTranMtrlQdAndWholeLpnBorrow(params);
                    //保存
                    masUpperFeedByLpnService.save(params);
                    //获取结束阶段Html
                    getPdaHtmlVoByStepEnd(params, result);
                    break;

            }


            // Builders write into result in place, and the same object is returned, untouched when
            // no case matched.
            return result;
        } catch (ClientConfirmException e) {
            // Every service call in a case comes before that case's page builder, so an exception
            // from a check or save is caught before this class has written any page into result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 获取输入主料阶段Html
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepInputMain(DataRow params, DataRow result) {
        // Builds the main material page shown after scan_lpn when is_select_main is "y"; the
        // operator picks main_code from the bs_mtrl_extend selector and confirms with enter.
        PdaHtmlVo vo = new PdaHtmlVo();
        //主料表单
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("inputMainForm").setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.get("column.main_code")})).setName("main_code").setSelectorCode("bs_mtrl_extend")
                        .setTriggerOverride("enter").setFocus("y").setRequire("y"));
        vo.setFormComponent(formComponent);

        //其他需要展示的信息
        DataRow m3 = params.getObject("m3", DataRow.class);
        // m3 must be in params because its lpn_mp_stat and remain_qty are read directly; m3.getInt
        // gives the status code that columnMapHelper maps to a display name.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                .appendScanInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", m3.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .appendScanInfo(messageHelper.get("column.remain_qty"), m3.getString("remain_qty"), "remain_qty")
                .appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
                .appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");

        // Argument order is last, current, next, return. Next is input_inventory_qty here, but the
        // input_main case decides at run time whether to save at once or show the quantity page.
        vo.addStep("scan_lpn", "input_main", "input_inventory_qty", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Apart from the start page, this is the only page that shows nextButton, alongside the
        // buttons to reselect the order and to go back.
        vo.addShowButtonComponent(new String[]{"selectMoButton", "nextButton", "lastButton"});
        // The fixed "input_main" passed here matches the current step in the step links above.
        PdaUtils.convertToStepVueJsonObj(result, vo, "input_main", params);
    }

    /**
     * 获取输入数量阶段Html
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        //其他需要展示的信息
        DataRow m3 = params.getObject("m3", DataRow.class);

        //数量的表单
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form", "", "scanForm");
        formComponent.setScanForm("y");
        // A number input for inventory_qty; pressing enter runs submitNextStep, and nextButton is
        // not among this page's shown buttons.
        InputComponent qtyComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.get("column.inventory_qty")}))
                .setName("inventory_qty").setFocus("y").setRequire("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(qtyComponent);


        // Same scan info as the main material page, plus main_code under the key mainCode, added
        // whether or not the main material page was part of this flow.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                .appendScanInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", m3.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .appendScanInfo(messageHelper.get("column.remain_qty"), m3.getString("remain_qty"), "remain_qty")
                .appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
                .appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc")
                .appendScanInfo(messageHelper.get("column.main_code"), params.getObject("main_code"), "mainCode");

        // Whichever step led here, scan_lpn or input_main, becomes the last step, so going back
        // returns to that page.
        String lastStep = PdaUtils.getCurrentStep(params);//上一步
        String currentStep = "input_inventory_qty"; //当前步骤

        // Next equals current, so submitting re-enters the input_inventory_qty case, which checks
        // and saves.
        String nextStep = "input_inventory_qty";//下一步

        // Both the return link and the selectMoButton lead back to order selection at the start of
        // the flow.
        String returnStep = "select_org_code";//返回事件（返回第一阶段）


        PdaHtmlVo vo = new PdaHtmlVo();
        // Here the tip becomes the page's own dialog. If no dialog was built, the flag stays unset
        // and the end page checks again.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            // Building the tip can query the service for the order's material location, so the
            // flag test above also saves that query once the tip has been shown.
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                vo.setDialogComponent(poleValueTipComponent);
                // The flag is stored in params, which is passed to convertToStepVueJsonObj below;
                // the end page's own check reads it from the params of its request.
                params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
            }
        }

        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // No nextButton here: only order reselection and the back button are shown.
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, "input_inventory_qty", params);


    }

    /**
     * 获取结束阶段Html
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        //历史信息
        DataRow bsMnLpn = params.getObject("bs_mn_lpn", DataRow.class);

        // Summarises the saved operation under the last-operation label in a fixed order; optional
        // rows are inserted with plain if tests so the remaining rows keep their positions.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // pl_code was optional on the start form, so its row is shown only when non-empty.
        if (params.existsAndNotEmpty("pl_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"));
        // dev_code is listed only when a device was scanned in this flow.
        if (params.existsAndNotEmpty("dev_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"));
        }

        // wu_code and main_code rows are always added, unlike pl_code and dev_code. Status and
        // remain_qty come from bs_mn_lpn, not m3 as on the input pages, so bs_mn_lpn must be in
        // params when the end page is built.
        historyInfoComponent.addInfo(messageHelper.get("column.wu_code"), params.getString("wu_code"))
                .addInfo(messageHelper.get("column.main_code"), params.getString("main_code"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", bsMnLpn.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("column.remain_qty"), bsMnLpn.getObject("remain_qty"), "remain_qty");
        // This test matches the routing in the step switch, so inventory_qty is listed only when
        // the quantity page was used.
        if (params.exists("is_qty")) {
            historyInfoComponent.addInfo(messageHelper.get("column.inventory_qty"), params.getObject("inventory_qty"), "inventory_qty");
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc")
                .addInfo(messageHelper.get("column.prod_name"), params.getString("prod_name"));


        // The end page has no form, only the history block, the success dialog and the step links.
        PdaHtmlVo vo = new PdaHtmlVo();
        // tempData stays empty unless the pole value tip is still pending, and it is attached to
        // the success dialog in both cases.
        Params tempData = new Params();

        // The end page already fills its single dialog slot with the success message. So the tip
        // text goes into the success dialog's temp data and is handed to the show_pole_value_tip
        // after-dialog function.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                // Only the tip's message text is carried over; its notify tag and its own close
                // time are not used on this page.
                tempData.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
                // Set only when a tip message was actually added, the same rule the quantity page
                // follows.
                params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
            }
        }

        vo.addInfoComponent(historyInfoComponent);


        // Here lastStep is the step that ran the save: scan_lpn, input_main or
        // input_inventory_qty.
        String lastStep = PdaUtils.getCurrentStep(params);//上一步
        // The default loop target is the LPN scan, so after a save the flow returns to scanning
        // the next LPN.
        String currentStep = "scan_lpn"; //当前步骤
        // If step names the device or work unit scan, the flow loops back to that page instead of
        // the LPN scan. All four step slots below point to the same page.
        if (params.existsAndNotEmpty("step") && "scan_dev_code".equals(params.getString("step"))) {//返回扫描机台阶段
            // step holds one value, so at most one of these two tests matches; when step is absent
            // or names anything else, currentStep stays scan_lpn.
            currentStep = "scan_dev_code";
        }
        if (params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step"))) {//返回扫描工单阶段
            currentStep = "scan_wu_code";
        }

        vo.addStep(lastStep, currentStep, currentStep, currentStep);

        // The success dialog uses close time 2000, the same value as the tip dialog, and its skip
        // target is fixed at scan_lpn even when currentStep became scan_dev_code or scan_wu_code.
        DialogComponent successDialog = new DialogComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .setCloseTime(2000)
                .setTempData(tempData)
                .setAfterDialogFn("show_pole_value_tip");
        vo.setDialogComponent(successDialog);

        // The same currentStep used in the step links is passed here, so the rendered step follows
        // the loop target rather than a fixed end step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 查询上料明细
     *
     * @param params
     * @param result
     */
    private void selectUpperFeedDetail(DataRow params, DataRow result) {
        //上料明细
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        // This method only defines the columns. The table loads its rows from the URL set below.
        smdRecTableComponent.setBaseData("table", null, "upper_feed_detail");
        // Each call names one field of the rows fetched from the URL below, with the same "n" flag
        // and null options for every column.
        smdRecTableComponent.addColModel("mtrl_code", "n", null, null);
        smdRecTableComponent.addColModel("wp_code", "n", null, null);
        smdRecTableComponent.addColModel("wu_code", "n", null, null);
        smdRecTableComponent.addColModel("mes_nld_qtys", "n", null, null);
        // is_cancel is shown under the mes_ld_flag label, not its own column name.
        smdRecTableComponent.addColModel("is_cancel", "n", null, null, messageHelper.get("column.mes_ld_flag"));
        smdRecTableComponent.addColModel("mes_ld_lpns", "n", null, null);
        smdRecTableComponent.addColModel("mes_ld_qtys", "n", null, null);
        smdRecTableComponent.addColModel("mes_min_ld_date", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_name", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_desc", "n", null, null);
        smdRecTableComponent.addColModel("wp_name", "n", null, null);
        smdRecTableComponent.addColModel("dev_code", "n", null, null);
        smdRecTableComponent.setUrl("/mas/masFeedingManage/selectUpperFeedDetail");

        // The detail page has no form, only the table and the return button.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "upper_feed_detail";
        // All four step slots point at the detail page. It is left only through the return button,
        // which skips to scan_wp_code.
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        vo.addTableComponent(smdRecTableComponent);
        // returnButton was declared on the start page with a skip target of scan_wp_code, and it
        // is the only button shown on the detail page.
        vo.addShowButtonComponent(new String[]{"returnButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取扫描条码页面
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // The LPN form reuses the name lpnForm, like the device and work unit forms, but its field
        // is lpn_qrcode.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")})).setName("lpn_qrcode").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"), "wpCode")
                .addInfo(messageHelper.get("column.wp_name"), params.getString("wp_name"), "wpName");
        // The device rows depend on dev_code being non-empty, not on the previous step as on the
        // work unit page, so a scanned device stays listed on the LPN page.
        if (params.existsAndNotEmpty("dev_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "devCode")
                    .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"), "devName");
        }

        // A work unit of "-" counts as none and is not displayed.
        if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
            scanInfoComponent.addInfo(messageHelper.get("column.wu_code"), params.getString("wu_code"), "wuCode")
                    .addInfo(messageHelper.get("column.wu_name"), params.getString("wu_name"), "wuName");
        }


        // ds_mtrl_list is used without a null check. An empty list leaves the material block with
        // only its title.
        DataTable mtrlList = params.getObject("ds_mtrl_list", DataTable.class);

        // Lists the materials from ds_mtrl_list under the mes.msg.0737 title; the device and work
        // unit pages repeat this loop unchanged.
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0737"), "recInfo").setTag("infos").setName("recInfo");
        for (int i = 0; i < mtrlList.size(); i++) {
            DataRow row = mtrlList.get(i);
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"));
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"));
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));
            // A blank row separates materials, but none follows the last one. Three materials give
            // nine info lines and two blank rows.
            if (i < mtrlList.size() - 1) {
                scanRecInfoComponent.addInfoBlankRow();
            }
        }


        PdaHtmlVo vo = new PdaHtmlVo();

        // Only the work station, device and work unit cases build this page, so lastStep is one of
        // those three steps.
        String lastStep = PdaUtils.getCurrentStep(params);//上一步
        String currentStep = "scan_lpn";//当前步骤

        // Next equals current, the same pattern the quantity page uses.
        String nextStep = "scan_lpn";//下一步

        String returnStep = "select_org_code";//返回事件（返回第一阶段）

        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        // Same buttons as the device and work unit pages: order reselection and back.
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取输入工单页面
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByStepScanWuCode(DataRow params, DataRow result) {
        //工单
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.wu_code")})).setName("wu_code").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"), "wpCode")
                .addInfo(messageHelper.get("column.wp_name"), params.getString("wp_name"), "wpName");
        // Device lines appear only when the request came from the device scan step, the one step
        // where a device was just scanned.
        if ("scan_dev_code".equals(PdaUtils.getCurrentStep(params))) {
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "devCode")
                    .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"), "devName");
        }

        // Same precondition as the LPN page: ds_mtrl_list must be in params because size() is
        // called on it directly.
        DataTable mtrlList = params.getObject("ds_mtrl_list", DataTable.class);

        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0737"), "recInfo").setTag("infos").setName("recInfo");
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

        // Either scan_wp_code or scan_dev_code, the two cases that route here.
        String lastStep = PdaUtils.getCurrentStep(params);//上一步
        String currentStep = "scan_wu_code";//当前步骤

        // Leads to the LPN scan, matching the scan_wu_code case, which always builds the LPN page
        // after its check.
        String nextStep = "scan_lpn";//下一步

        String returnStep = "select_org_code";//返回事件（返回第一阶段）


        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取扫描机台页面
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByStepScanDevCode(DataRow params, DataRow result) {
        //机台
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.dev_code")})).setName("dev_code").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Only the station lines are shown, because no device has been scanned when this page is
        // built.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"), "wpCode")
                .addInfo(messageHelper.get("column.wp_name"), params.getString("wp_name"), "wpName");

        // Same material list block as the LPN page, built from ds_mtrl_list.
        DataTable mtrlList = params.getObject("ds_mtrl_list", DataTable.class);
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0737"), "recInfo").setTag("infos").setName("recInfo");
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

        // Fixed to scan_wp_code, because only the work station scan case builds this page.
        String lastStep = "scan_wp_code";//上一步
        String currentStep = "scan_dev_code";//当前步骤

        // Set to scan_lpn even though the scan_dev_code case may route to the work unit page
        // instead.
        String nextStep = "scan_lpn";//下一步

        String returnStep = "select_org_code";//返回事件（返回第一阶段）


        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        vo.addShowButtonComponent(new String[]{"selectMoButton", "lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取扫描工站页面
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByStepScanWp(DataRow params, DataRow result) {
        //工站
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.wp_code")})).setName("wp_code").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Lists the selections from the start form: org_code, the optional pl_code, mo_code,
        // prod_code and prod_name.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        if (params.existsAndNotEmpty("pl_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"));
        }
        scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.get("column.prod_name"), params.getString("prod_name"));

        PdaHtmlVo vo = new PdaHtmlVo();

        // Fixed at select_org_code, because only that case builds the work station page.
        String lastStep = "select_org_code";//上一步
        String currentStep = "scan_wp_code";//当前步骤

        // This is only the nominal next step. The scan_wp_code case decides from step whether the
        // device, work unit or LPN page follows.
        String nextStep = "scan_dev_code";//下一步

        String returnStep = "select_org_code";//返回事件（返回第一阶段）

        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The detail button is offered only on the work station page.
        vo.addShowButtonComponent(new String[]{"selectMoButton", "detailButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 获取PdaHtmlVo - 开始阶段
     *
     * @param params 参数
     * @param result 结果
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        //表单
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.phase_code")).setName("phase_code").setSelectorCode("bs_phase"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code")).setName("pl_code").setSelectorCode("bs_pl").setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code")).setName("mo_code").setSelectorCode("bs_mo"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.prod_code")).setName("prod_code").setHide("y"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.prod_name")).setName("prod_name").setHide("y"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("mes.msg.0415"))
                        .setName("scan_lpn_find_mo_code").setRequire("n").setTrigger("enter").setFocus("y"))
                .addClearComponent(new String[]{"scan_lpn_find_mo_code"});

        // prod_code and prod_name are hidden form fields. Later pages read them from params to
        // display them.
        PdaHtmlVo vo = new PdaHtmlVo();


        // Its current step is select_org_code, the step name the dispatcher handles by loading the
        // order and its schedule.
        String currentStep = "select_org_code";//当前步骤
        // Matches the select_org_code case, which builds the work station page after loading the
        // order.
        String nextStep = "scan_wp_code";//下一步（扫描工站）

        // On the start page, the last and return steps are the page itself.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        // The form's default org comes from authorityHelper.getDefOrgCode("select"); pl_code and
        // the LPN lookup box are optional, and the lookup box is listed in addClearComponent.
        vo.setFormComponent(formComponent);
        // All five buttons are declared only on this start page, and all but next start hidden.
        // Later pages pass these names to addShowButtonComponent to choose which ones are visible.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("scan_wp_code").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectmo")).setName("selectMoButton").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mes.msg.0734")).setName("detailButton").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("upper_feed_detail").setHide("y"));
        // Apart from passing it here, this builder never reads params, so the start page needs no
        // earlier state.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the ESD / pole value reminder for the scanned material. It returns null when the
     * material is not flagged ESD and the order's material location has no pole value. Callers
     * must test for null. The base warning text alone never produces a dialog.
     */
    private DialogComponent createPoleValueTipComponent(DataRow params) {
        // Stays null unless an ESD part or a pole value part is added below.
        DialogComponent tipDialog = null;

        // bs_mtrl_row is used without a null check, so any path reaching the quantity page or the
        // end page needs it in params.
        DataRow bsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
        StringBuilder tipMsgBuilder = new StringBuilder();
        // The base warning is formatted without arguments and always starts the message.
        String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
        tipMsgBuilder.append(warningMsg);
        boolean esdFlg = false;
        // Only the exact lowercase "y" marks ESD. Any other value, or a missing or empty column,
        // counts as not ESD.
        if (bsMtrlRow.existsAndNotEmpty("is_esd")) {
            String isEsd = bsMtrlRow.getString("is_esd");
            if ("y".equals(isEsd)) {
                esdFlg = true;
                // The ESD part is formatted with the mtrl_code read from bs_mtrl_row.
                String tmpTip = messageHelper.getAsFormat("smt.msg.1390", bsMtrlRow.getString("mtrl_code"));
                tipMsgBuilder.append(tmpTip);
            }
        }

        boolean poleFlg = false;
        // This query runs whenever the tip is still pending. If the quantity page built no dialog,
        // the end page queries again. The returned row is used without a null check.
        DataRow bsMoMtrllocRow = masUpperFeedByLpnService.getBsMoMtrlloc(params);
        // Only a present, non-empty pole_value counts, and that value is formatted into
        // smt.msg.1391.
        if (bsMoMtrllocRow.existsAndNotEmpty("pole_value")) {
            poleFlg = true;
            String poleValue = bsMoMtrllocRow.getString("pole_value");
            String tmpTip = messageHelper.getAsFormat("smt.msg.1391", poleValue);
            if (esdFlg) {
                // The line separator goes only between the ESD text and the pole value text. With
                // warning W, ESD text E and pole text P, both flags give "WE", a newline, then
                // "P". ESD only gives "WE", and pole value only gives "WP".
                tipMsgBuilder.append(System.lineSeparator());
            }
            tipMsgBuilder.append(tmpTip);
        }

        // Either flag alone is enough for a dialog, so the message can be W plus E, W plus P, or W
        // plus E and P on two lines.
        if (esdFlg || poleFlg) {
            tipDialog = new DialogComponentHandler().build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsgBuilder.toString());
            // Tagged notify and closed after 2000, the same close value as the end page's success
            // dialog.
            tipDialog.setCloseTime(2000);
        }
        // Both callers treat null as no tip and then leave the shown flag unset.
        return tipDialog;
    }

}
