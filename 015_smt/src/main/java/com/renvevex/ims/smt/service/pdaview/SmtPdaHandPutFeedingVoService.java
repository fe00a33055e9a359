/*
 * Drives the PDA screen flow for manual SMT feeding: each request names its current step, and
 * handPutFeeding runs the matching SmtHandPutFeedingService checks or save, then builds the screen
 * for the next step. The steps run from the filter form through the work order's position table,
 * an optional barcode detail table, barcode scan, position scan, an optional quantity input and a
 * save. Each screen builder fills a PdaHtmlVo with a form, tables or info blocks plus step routing
 * and buttons, and PdaUtils.convertToStepVueJsonObj writes it into result. The params row is
 * shared state: service calls and builders read and add keys on it, including one-time tip flags.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.materialmanage.SmtHandPutFeedingService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * smt手动备料（贴片）Service
 *
 */
public class SmtPdaHandPutFeedingVoService extends BaseService {
    /**
     * Does the checks, lookups and saving for every step; this class only routes between them and
     * builds the screens.
     */
    @Autowired
    private SmtHandPutFeedingService smtHandPutFeedingService;
    /**
     * Turns the numeric lpn_mp_stat code from the m3 row into its display name in the scanned info
     * block.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Keys written into params once a tip has been dealt with, so the tip is not built again while
     * params still carry the flag.
     */
    private static final String HAS_SHOWN_ESD_TIP = "has_shown_esd_tip";
    private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";

    /**
     * Entry point for each step submit; returns the same result row it was given, filled by one
     * screen builder, or left untouched when the step name matches no case, because the switch has
     * no default.
     */
    public DataRow handPutFeeding(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);//当前步骤
        // Only the select_pos_detail case reads this, to tell the barcode detail button apart from
        // the plain next button.
        String nextStep = PdaUtils.getNextStep(params);//提交时所在按钮的下一步骤名
        switch (currentStep) {
            case "start"://第一步:填写筛选条件
                getPdaHtmlVoByStartStep(params, result);
                break;
            // The work order check runs before the position table is built, so a failing check
            // never produces that screen.
            case "select_mo_code": {
                //选择工单，查询料位表明细并显示
                smtHandPutFeedingService.checkStepSelectMoCode(params);
                getPdaHtmlVoBySelectPosDetail(params, result);
                break;
            }
            // show_lpn_detail is the name and next step of the hidden barcode detail button; any
            // other submit from the position table, such as nextButton, leads to barcode scanning.
            case "select_pos_detail": {
                if ("show_lpn_detail".equals(nextStep)) {//查看所在位置表条码明细
                    smtHandPutFeedingService.getSelectPos(params);
                    getPdaHtmlVoByStepShowLpnDetail(params, result);
                } else {
                    smtHandPutFeedingService.getMainCodeShow(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                }
                break;
            }
            // The scanned barcode is checked before the position scan screen is built; that screen
            // then shows data from the m3 row and params filled by this check.
            case "scan_lpn":
                smtHandPutFeedingService.checkScanLpn(params);
                getPdaHtmlVoByStepScanPos(params, result);
                break;
            // beforeCheckQty must run before the is_qty test, since the branch depends on what is
            // in params after the position checks. For example, is_qty "n" or missing saves at
            // once, while is_qty "y" stops at the quantity screen.
            case "scan_pos":
                smtHandPutFeedingService.checkScanPos(params);
                smtHandPutFeedingService.beforeCheckQty(params);
                // When no quantity is needed, the save runs in the same order as in input_qty:
                // invokeMtrlQdOrLpnBorrow, then checkBeforeSave, then save, then the end screen.
                if (params.notExistsOrIsNull("is_qty") || "n".equals(params.getString("is_qty"))) {//数量可不填写
                    smtHandPutFeedingService.invokeMtrlQdOrLpnBorrow(params);
                    smtHandPutFeedingService.checkBeforeSave(params);
                    smtHandPutFeedingService.save(params);
                    getPdaHtmlVoByStepScanEnd(params, result);
                } else {//显示数量填写框
                    getPdaHtmlVoByStepInputQty(params, result);
                }
                break;
            // Same save order as the no-quantity branch of scan_pos, with the confirm authority
            // check placed first so a refused user saves nothing.
            case "input_qty":
                smtHandPutFeedingService.validateConfirmAuthority(params);
                smtHandPutFeedingService.invokeMtrlQdOrLpnBorrow(params);
                smtHandPutFeedingService.checkBeforeSave(params);
                smtHandPutFeedingService.save(params);
                getPdaHtmlVoByStepScanEnd(params, result);
                break;
        }
        return result;
    }

    /**
     * 第一步扫码：填写筛选条件
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The first screen's filter form; its fields org_code, pl_code, mo_code and dev_code are
        // the values later screens show back from params.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("pdaform")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pl_code"))
                        .setName("pl_code")
                        .setSelectorCode("bs_pl")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mo_code"))
                        .setName("mo_code")
                        .setSelectorCode("bs_mo")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.dev_code"))
                        .setName("dev_code")
                        .setSelectorCode("bs_dev")
                )
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("smt.msg.0468"))
                        .setName("scan_lpn_find_mo_code")
                        .setRequire("n")
                        .setTrigger("enter")
                        .setFocus("y")
                );
        // The start screen registers itself as step select_mo_code, so the next submit from it
        // goes to the select_mo_code case of handPutFeeding.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mo_code";
        String nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // The current step here is select_mo_code, so setButtonComponent registers the full button
        // set on this first screen, with only nextButton visible.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 第二步：显示料位表并选择
     */
    private void getPdaHtmlVoBySelectPosDetail(DataRow params, DataRow result) {
        // Position table for the chosen work order; its rows come from queryHandPutPosDetail
        // through the URL set below, not from this method.
        TableComponent posDtTableComp = new TableComponentHandler()
                .build();
        posDtTableComp.setBaseData("table", null, "pos_dt_table");
        //填写列表头
        posDtTableComp.addColModel("dev_code", "n", null, null);
        posDtTableComp.addColModel("pos_code", "n", null, null);
        posDtTableComp.addColModel("lpn_cn", "n", null, null);
        // Only this column gets a header from its own message key; the others use the default
        // header for their column name.
        posDtTableComp.addColModel("remain_qty", "n", null, null, messageHelper.get("smt.msg.0469"));
        posDtTableComp.addColModel("main_code", "n", null, null);
        posDtTableComp.addColModel("mo_code", "n", null, null);
        posDtTableComp.addColModel("prod_code", "n", null, null);
        posDtTableComp.addColModel("mtrl_name", "n", null, null);
        posDtTableComp.addColModel("mtrl_desc", "n", null, null);
        posDtTableComp.setUrl("/smt/smtMaterialManage/queryHandPutPosDetail");
        posDtTableComp.setNullTableNotToNext("y");
        //vue.js
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_pos_detail";
        //按钮需要参数，跳转到哪个步骤：第一个参数是哪个步骤点击跳转过来，第二个参数是当前显示在什么步骤
        //即上一步按钮可能在不同的步骤显示，分别进行跳转时[步骤]-[字段值]的值是不同的
        String returnStep = "select_mo_code";
        // The return step select_mo_code sends the return action back to the filter screen.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.addTableComponent(posDtTableComp);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 用扫码枪查找工单号
     */
    public DataRow scanHandPutFeedingLpnFindMo(Params params) {
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
        return smtHandPutFeedingService.scanLpnFindMo(params);
    }

    /**
     * 查询料位表明细
     */
    public DataRow queryHandPutPosDetail(Params params) {
        // Data source for the position table URL set in getPdaHtmlVoBySelectPosDetail.
        return smtHandPutFeedingService.queryPosDetail(params);
    }

    /**
     * 查询料位表明细中条码明细
     */
    public DataRow queryHandPutLpnDetail(Params params) {
        // Data source for the barcode detail table URL set in getPdaHtmlVoByStepShowLpnDetail.
        return smtHandPutFeedingService.queryLpnDetail(params);
    }

    /**
     * 查看料位表明细中条码明细
     */
    private void getPdaHtmlVoByStepShowLpnDetail(DataRow params, DataRow result) {
        // Barcode detail table reached through the show_lpn_detail button after getSelectPos has
        // put the chosen position into params.
        TableComponent posDtTableComp = new TableComponentHandler()
                .build();
        posDtTableComp.setBaseData("table", null, "lpn_dt_table");
        //填写列表头
        posDtTableComp.addColModel("lpn", "n", null, null);
        posDtTableComp.addColModel("mtrl_code", "n", null, null);
        posDtTableComp.addColModel("remain_qty", "n", null, null);
        posDtTableComp.addColModel("mn_out_date", "n", null, null);
        posDtTableComp.addColModel("mn_out_by", "n", null, null);
        posDtTableComp.addColModel("mtrl_name", "n", null, null);
        posDtTableComp.addColModel("mtrl_desc", "n", null, null);
        posDtTableComp.setUrl("/smt/smtMaterialManage/queryHandPutLpnDetail");
        posDtTableComp.setNullTableNotToNext("y");
        //vue.js
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "show_lpn_detail";
        //按钮需要参数，跳转到哪个步骤：第一个参数是哪个步骤点击跳转过来，第二个参数是当前显示在什么步骤
        //即上一步按钮可能在不同的步骤显示，分别进行跳转时[步骤]-[字段值]的值是不同的
        String returnStep = "select_pos_detail";
        // Both the return step and the next step go back to or stay on position selection, so
        // leaving this read-only table always returns to select_pos_detail.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.addTableComponent(posDtTableComp);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描条码
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // The scan form submits on enter, and submitNextStep posts the step so handPutFeeding
        // reaches the scan_lpn case.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scan_code_form")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        //信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code")
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "dev_code")
                .addInfo(messageHelper.get("column.main_code"), params.getString("main_code_show"), "main_code_show");
        //vue.js
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        //按钮需要参数，跳转到哪个步骤：第一个参数是哪个步骤点击跳转过来，第二个参数是当前显示在什么步骤
        //即上一步按钮可能在不同的步骤显示，分别进行跳转时[步骤]-[字段值]的值是不同的
        String returnStep = "select_pos_detail";
        // Return goes to the position table, not to the filter form, so the work order chosen
        // stays in use.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 输入数量
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        // Quantity entry screen, shown only when the scan_pos case finds is_qty set to something
        // other than missing, null or "n".
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scan_code_form")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("inventory_qty")))
                        .setName("inventory_qty")
                        .setTag("number")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        //信息
        InfoComponent scanInfoComponent = buildAndSetInfoComponent(params);
        //vue.js
        PdaHtmlVo vo = new PdaHtmlVo();
        // Shows the pole value tip at most once: the flag is set even when
        // createPoleValueTipComponent returns null, so an empty tip also counts as handled.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                vo.setDialogComponent(poleValueTipComponent);
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        String currentStep = "input_qty";
        //按钮需要参数，跳转到哪个步骤：第一个参数是哪个步骤点击跳转过来，第二个参数是当前显示在什么步骤
        //即上一步按钮可能在不同的步骤显示，分别进行跳转时[步骤]-[字段值]的值是不同的
        String returnStep = "select_pos_detail";
        // Submitting this form reaches the input_qty case, which checks authority and saves.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描位置
     */
    private void getPdaHtmlVoByStepScanPos(DataRow params, DataRow result) {
        // Position scan screen, built after checkScanLpn passes; the barcode info block it shows
        // stays the same while the position is scanned.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scan_code_form")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("pos_code")))
                        .setName("pos_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        //信息
        InfoComponent scanInfoComponent = buildAndSetInfoComponent(params);
        //vue.js
        PdaHtmlVo vo = new PdaHtmlVo();
        // The ESD tip is built once per flag; the flag is set whether or not esd_tip held any
        // text, so an empty tip is not checked again.
        if (params.notExists(HAS_SHOWN_ESD_TIP)){
            DialogComponent esdTipComponent = createEsdTipComponent(params);
            if (null != esdTipComponent){
                vo.setDialogComponent(esdTipComponent);
            }
            params.setObject(HAS_SHOWN_ESD_TIP, "y");
        }
        String currentStep = "scan_pos";
        //按钮需要参数，跳转到哪个步骤：第一个参数是哪个步骤点击跳转过来，第二个参数是当前显示在什么步骤
        //即上一步按钮可能在不同的步骤显示，分别进行跳转时[步骤]-[字段值]的值是不同的
        String returnStep = "select_pos_detail";
        // The next step depends on is_qty: for example, "y" gives input_qty, while missing, null,
        // "n" or any other value keeps scan_pos.
        String nextStep = "scan_pos";
        if (params.existsAndNotNull("is_qty") && "y".equals(params.getString("is_qty"))){
            nextStep = "input_qty";
        }
        // The step routing takes whatever nextStep was chosen above; the server still decides the
        // real branch again in the scan_pos case.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the scanned-barcode block shared by the position and quantity screens. It needs a
     * DataRow in params under m3: status and remaining quantity are read from that row, while
     * barcode, material code, name and description come from params.
     */
    private InfoComponent buildAndSetInfoComponent(DataRow params) {
        DataRow lpnRow = params.getObject("m3", DataRow.class);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                .appendScanInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", lpnRow.getInt("lpn_mp_stat")), "lpn_mp_stat")
                .appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .appendScanInfo(messageHelper.get("column.remain_qty"), lpnRow.getString("remain_qty"), "remain_qty");
        // Material name and description come after the fixed four items, so their order on screen
        // follows these calls.
        scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name");
        scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
        // Once the position is scanned, pos_code is shown too; on the position scan screen itself
        // it is absent or null, so the item is left out.
        if (params.existsAndNotNull("pos_code")) {
            scanInfoComponent.appendScanInfo(messageHelper.get("column.pos_code"), params.getString("pos_code"), "pos_code");
        }
        return scanInfoComponent;
    }

    /**
     * 完成手动备料录入
     */
    private void getPdaHtmlVoByStepScanEnd(DataRow params, DataRow result) {
        // Summary of the last saved feeding under the "last operation" label; inventory_qty is
        // read with getObject, so it may be empty when the flow saved without quantity input.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code")
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "dev_code")
                .addInfo(messageHelper.get("column.pos_code"), params.getString("pos_code"), "pos_code")
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.ld_qty"), params.getObject("inventory_qty"), "inventory_qty")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");

        PdaHtmlVo vo = new PdaHtmlVo();
        // If the quantity screen has not already used the pole value tip, its text is kept as
        // pole_value_tip_msg instead of its own dialog, because this screen uses its dialog slot
        // for the success message.
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                // Set before setSuccessDialogComponent runs, so the params given to setTempData
                // already hold the message for the show_pole_value_tip follow-up.
                params.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        vo.addInfoComponent(historyInfoComponent);
        // After a save the screen becomes scan_lpn again, so the next barcode can be scanned
        // without choosing the work order and position again.
        String currentStep = "scan_lpn";
        //按钮需要参数，跳转到哪个步骤：第一个参数是哪个步骤点击跳转过来，第二个参数是当前显示在什么步骤
        //即上一步按钮可能在不同的步骤显示，分别进行跳转时[步骤]-[字段值]的值是不同的
        String returnStep = "select_mo_code";
        // The next step here is select_mo_code, not scan_lpn, which is the value addStep gets as
        // next.
        vo.addStep(currentStep, currentStep, returnStep, currentStep);
        // The dialog must be set after the flow state is final, since it takes params as temp data
        // and jumps back to currentStep.
        setSuccessDialogComponent(params, vo, currentStep);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 弹出窗口
     */
    private void setSuccessDialogComponent(DataRow params, PdaHtmlVo vo, String currentStep) {
        //弹出窗口
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        // Adds the pole value to the success text, joined with a full-width comma; for example, if
        // pole_value is set, the message becomes the success text, a comma and smt.msg.0407
        // formatted with that value.
        if (params.existsAndNotEmpty("pole_value")) {
            msg += "，" + messageHelper.getAsFormat("smt.msg.0407", params.getString("pole_value"));
        }
        // Closing the dialog jumps to the step given by the caller and clears lpn_qrcode, so the
        // scan field starts empty; show_pole_value_tip runs after the dialog with params as temp
        // data.
        vo.setDialogComponent(new DialogComponentHandler().build()
                .setMessage(msg)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("lpn_qrcode")
                .setTempData(params)
                .setAfterDialogFn("show_pole_value_tip")
        );
    }

    /**
     * vue.js显示按钮组件
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // Chooses buttons by the step this screen registers as current, not by the step the
        // request came from.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // Only the start screen has this step, and it is the only case that creates buttons;
            // the other cases just list which of these already created names to show.
            case "select_mo_code": {
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("smt.msg.0156"))
                        .setName("select_mo_code")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_mo_code")
                )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("bs.msg.0594"))
                                .setName("show_lpn_detail")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("show_lpn_detail")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                        );
                break;
            }
            case "select_pos_detail": {
                // Shows next, the back-to-filter button, refresh and the barcode detail button on
                // the position table screen.
                vo.addShowButtonComponent("nextButton", "select_mo_code", "refreshButton", "show_lpn_detail");
                break;
            }
            case "show_lpn_detail": {
                // The barcode detail table is read-only, so only return and refresh are offered.
                vo.addShowButtonComponent("returnButton", "refreshButton");
                break;
            }
            case "scan_lpn": {
                // Used both by the barcode scan screen and by the end screen after a save, since
                // both register scan_lpn as the current step.
                vo.addShowButtonComponent("returnButton");
                break;
            }
            default: {
                // Covers scan_pos and input_qty, which offer last-step and return buttons.
                vo.addShowButtonComponent("lastButton", "returnButton");
                break;
            }
        }
    }

    /**
     * Returns null when esd_tip is missing or empty; otherwise builds a notify dialog with close
     * time 2000.
     */
    private DialogComponent createEsdTipComponent(DataRow params) {
        DialogComponent tipDialog = null;
        if (params.existsAndNotEmpty("esd_tip")) {
            String tipMsg = params.getString("esd_tip");
            tipDialog = new DialogComponentHandler().build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsg);
            tipDialog.setCloseTime(2000);
            // Clears esd_tip once used, so a later call on the same params returns null.
            params.setNull("esd_tip");

        }
        return tipDialog;
    }

    /**
     * Same pattern as createEsdTipComponent but reads pole_value_tip; the end screen takes only
     * the message text from the result.
     */
    private DialogComponent createPoleValueTipComponent(DataRow params) {
        DialogComponent tipDialog = null;
        if (params.existsAndNotEmpty("pole_value_tip")) {
            String tipMsg = params.getString("pole_value_tip");
            tipDialog = new DialogComponentHandler().build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsg);
            tipDialog.setCloseTime(2000);
            // Clearing the source key means the tip text is consumed once, even apart from the
            // HAS_SHOWN_POLE_VALUE_TIP flag.
            params.setNull("pole_value_tip");
        }
        return tipDialog;
    }

}
