/*
 * Drives the PDA screen flow for putting labelled items onto a heat's rack. heatUprack reads the
 * step the device submitted and runs the MasHeatUprackService checks that step needs. It then
 * builds a PdaHtmlVo describing the next screen (form, info panels, visible buttons, step links)
 * and converts it into result. State travels between requests inside params: org, heat and process
 * codes, heat_rack_code, the al_scan_lb table of labels scanned so far, and the lb_grp_bat_uprack
 * and is_exist_diff switches. The usual path is start, select_wp_code, scan_heat_rack_code, then
 * repeated scan_lb_code with optional input_diff and input_qty, ending with up_rack, which saves
 * and returns to rack scanning.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.mas.heatuprackmanage.MasHeatUprackService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA熔次上架
 */
public class MasPdaHeatUprackVoService extends BaseService {
    /**
     * Validates each submitted value, supplies the weight still needed on the rack and saves the
     * uprack; every step except start and the batch toggles calls its check methods before
     * building a screen.
     */
    @Autowired
    private MasHeatUprackService masHeatUprackService;

    /**
     * Reads organisation parameters; only bsp185 is read here, to decide whether the shortage
     * switch may be offered on the label scan screen.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Single entry point for every PDA submission: the checks of a step run first, and a failing
     * check is expected to abort before any screen is built, so result is only filled for input
     * that passed. An unknown step matches no case, and result comes back as passed in.
     */
    public DataRow heatUprack(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            //开始
            case "start":
                getPdaHtmlVoByStartStep(params, result);
                break;
            //确认公司、熔次、工序
            case "select_wp_code":
                // Heat and process are checked again on every later step because each request
                // carries the whole form state and is validated from scratch.
                masHeatUprackService.checkHeatCode(params);
                masHeatUprackService.checkWpCode(params);
                getPdaHtmlVoByHeatRackCode(params, result);
                break;
            //扫描支架
            case "scan_heat_rack_code":
                masHeatUprackService.checkHeatCode(params);
                masHeatUprackService.checkWpCode(params);
                masHeatUprackService.checkHeatRackCode(params);
                getPdaHtmlVoByLbCode(params, result);
                break;
            //扫描标签
            case "scan_lb_code":
                masHeatUprackService.checkHeatCode(params);
                masHeatUprackService.checkWpCode(params);
                masHeatUprackService.checkHeatRackCode(params);
                // Three label modes share this step. In batch mode, a scanned label returns
                // straight to the label scan screen. With the shortage switch on, the lack
                // quantity is asked for first. Otherwise the uprack quantity is asked for
                // directly.
                if (params.existsAndNotEmpty("lb_grp_bat_uprack") && "y".equals(params.getString("lb_grp_bat_uprack"))) {
                    if (params.existsAndNotEmpty("lb_code")) {
                        masHeatUprackService.checkLbCode(params);
                        getPdaHtmlVoByLbCode(params, result);
                    }
                } else if (params.existsAndNotEmpty("is_exist_diff") && "y".equals(params.getString("is_exist_diff"))) {
                    if (params.existsAndNotEmpty("lb_code")) {
                        masHeatUprackService.checkLbCode(params);
                        getPdaHtmlVoByInputLackQty(params, result);
                    }
                } else {
                    // Each branch does nothing when lb_code is empty, leaving result untouched.
                    if (params.existsAndNotEmpty("lb_code")) {
                        masHeatUprackService.checkLbCode(params);
                        getPdaHtmlVoByInputQty(params, result);
                    }
                }
                break;
            // Toggling batch mode only redraws the label scan screen; no check runs, and
            // getPdaHtmlVoByLbCode may reset is_exist_diff.
            case "to_lb_grp_bat_uprack"://批量上架
                getPdaHtmlVoByLbCode(params,result);
                break;
            case "cancle_lb_grp_bat_uprack"://取消批量上架
                getPdaHtmlVoByLbCode(params,result);
                break;
            // After the lack quantity is checked, the quantity screen opens with lb_qty minus
            // lack_qty as its default value.
            case "input_diff":
                masHeatUprackService.checkHeatCode(params);
                masHeatUprackService.checkWpCode(params);
                masHeatUprackService.checkHeatRackCode(params);
                masHeatUprackService.checkLbCode(params);
                masHeatUprackService.checkLackQty(params);
                getPdaHtmlVoByInputQty(params, result);
                break;
            // After a label quantity is accepted, the label scan screen is drawn again. With
            // current_step input_qty, setLbDetailsComponent replaces that label's entry in
            // al_scan_lb with the uprack figures.
            case "input_qty":
                masHeatUprackService.checkHeatCode(params);
                masHeatUprackService.checkWpCode(params);
                masHeatUprackService.checkHeatRackCode(params);
                masHeatUprackService.checkLbCode(params);
                masHeatUprackService.checkLbQty(params);
                getPdaHtmlVoByLbCode(params, result);
                break;
            // Labels are checked as a set through checkLbTables before saveData runs. The end
            // screen is built only after saving, so a save failure shows no success dialog.
            case "up_rack":
                masHeatUprackService.checkHeatCode(params);
                masHeatUprackService.checkWpCode(params);
                masHeatUprackService.checkHeatRackCode(params);
                masHeatUprackService.checkLbTables(params);
                masHeatUprackService.saveData(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;
        }
        return result;
    }

    /**
     * Builds the first screen, where org, heat and process are chosen; the org selector starts at
     * the user's default org for "select".
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 形成指令信息
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.heat_code"))
                        .setName("heat_code").setSelectorCode("bs_heat_code"))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.heat_name"))
                        .setName("heat_name").setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.wp_code"))
                .setName("wp_code").setSelectorCode("bs_wp_mas"))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.wp_name"))
                        .setName("wp_name").setRequire("n"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // 初始步骤和后续步骤
        String currentStep = "select_wp_code";
        String nextStep = "scan_heat_rack_code";
        // Initial, current and back step are all select_wp_code, so this screen is its own
        // starting point; submitting it goes to scan_heat_rack_code.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);

        vo.setFormComponent(formComponent);

        // 按钮界面
        setButtonComponent(vo, params);

        // setButtonComponent must run before this call because the buttons are defined only on
        // this screen; later screens just name which of them to show.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the rack scan screen: a single heat_rack_code selector that submits on enter, plus an
     * info panel with the chosen org, heat, process and the weight figures.
     */
    private void getPdaHtmlVoByHeatRackCode(DataRow params, DataRow result) {
        // 形成指令信息
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                .setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("heat_rack_code")))
                        .setName("heat_rack_code").setSelectorCode("mas_heat_rack")
                        .setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // 公式公司等信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("heat_code"), params.getString("heat_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("heat_name"), params.getString("heat_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name"));
        if (params.existsAndNotEmpty("wu_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("wu_code"), params.getString("wu_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("wu_name"), params.getString("wu_name"));
        }
        // The projected weight is the weight already on the rack plus the weight still needed;
        // e.g. 120 already up and 30 needed gives 150. It is put into a DataRow so getString
        // renders it the same way as the other values.
        BigDecimal preQty = NumberUtils.add(params.getNumeric("al_uprack_total_weight"), params.getNumeric("need_uprack_total_weight"));
        DataRow preRow = new DataRowImpl();
        preRow.setNumeric("pre_qty",preQty);
        // Shown as maximum/projected, e.g. max_heat_wqty 500 and projected 150 appear as
        // "500/150".
        scanInfoComponent.addInfo(messageHelper.getColumn("max_heat_wqty") + "/" + messageHelper.getAsFormat("mas.msg.0841"), params.getString("max_heat_wqty") + "/" + preRow.getString("pre_qty"), "max_heat_wqty/pre_qty");
        // A minimum weight of zero is treated as having no minimum, and its line is left out.
        if (!NumberUtils.equal(params.getNumeric("min_heat_wqty"), BigDecimal.ZERO)) {
            scanInfoComponent.addInfo(messageHelper.getColumn("min_heat_wqty"), params.getNumeric("min_heat_wqty"), "min_heat_wqty");
        }
        scanInfoComponent.addInfo(messageHelper.getAsFormat("mas.msg.0842"), params.getNumeric("al_uprack_total_weight"), "al_uprack_total_weight");
        scanInfoComponent.addInfo(messageHelper.getAsFormat("mas.msg.0843"), params.getString("need_uprack_total_weight"), "need_uprack_total_weight");

        PdaHtmlVo vo = new PdaHtmlVo();
        // 初始步骤和后续步骤
        String currentStep = "scan_heat_rack_code";
        String nextStep = "scan_lb_code";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Only the reselect-process and next buttons are revealed here.
        vo.addShowButtonComponent("select_wp_code", "nextButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the uprack quantity input screen. The default is the label quantity, reduced by the
     * lack quantity when the shortage switch is on and lack_qty is present; e.g. lb_qty 100 and
     * lack_qty 8 give 92.
     */
    private void getPdaHtmlVoByInputQty(DataRow params, DataRow result) {
        // 形成指令信息
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.uprack_qty")))
                        .setName("uprack_qty").setTag("number")
                        .setDefaultValue(params.existsAndNotEmpty("is_exist_diff") && "y".equals(params.getString("is_exist_diff")) && params.existsAndNotNull("lack_qty") ? NumberUtils.subtract(params.getNumeric("lb_qty"), params.getNumeric("lack_qty")) : params.getNumeric("lb_qty"))
                        .setRequire("y").setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // 公式公司等信息
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");


        PdaHtmlVo vo = new PdaHtmlVo();
        // 初始步骤、当前步骤、下一步骤、返回上一步骤
        String lastStep = "scan_lb_code";
        String currentStep = "input_qty";
        String nextStep = "scan_lb_code";
        // Back and the following step both lead to scan_lb_code, so after the quantity is entered
        // the flow returns to label scanning.
        vo.addStep(lastStep, currentStep, nextStep, nextStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The call comes before the al_scan_lb test because it can store al_scan_lb into params,
        // merge the current label into it, or throw when the label was already scanned.
        InfoComponent lbInfoComponent = setLbDetailsComponent(params, currentStep);
        if(params.existsAndNotEmpty("al_scan_lb")){
            vo.addInfoComponent(lbInfoComponent);
        }
        vo.addShowButtonComponent("select_wp_code", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the lack quantity input screen used when the shortage switch is on; its submission
     * goes to input_diff, which checks the value and then asks for the uprack quantity.
     */
    private void getPdaHtmlVoByInputLackQty(DataRow params, DataRow result) {
        // 形成指令信息
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.lack_qty")))
                        .setName("lack_qty").setTag("number")
                        .setRequire("y").setFocus("y")
                        .setKeyBoard("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // 公式公司等信息
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");


        PdaHtmlVo vo = new PdaHtmlVo();
        // 初始步骤、当前步骤、下一步骤、返回上一步骤
        String lastStep = "scan_lb_code";
        String currentStep = "input_diff";
        String nextStep = "input_qty";
        // The next step is input_qty, while the back step from this screen is also input_qty
        // rather than scan_lb_code.
        vo.addStep(lastStep, currentStep, nextStep, nextStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        InfoComponent lbInfoComponent = setLbDetailsComponent(params, currentStep);
        if(params.existsAndNotEmpty("al_scan_lb")){
            vo.addInfoComponent(lbInfoComponent);
        }
        vo.addShowButtonComponent("select_wp_code", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the label scan screen: the lb_code text box, the batch uprack and shortage switches,
     * the scan info panel with current weights, and the list of labels scanned so far.
     */
    private void getPdaHtmlVoByLbCode(DataRow params, DataRow result) {
        // 形成指令信息
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("lb_code")))
                        .setName("lb_code")
                        .setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        //批量上架开关
        int bsp185Value = bsOrgPrmService.getInt(params.getString("org_code"),"bsp185",true);
        // The batch switch is always visible and starts checked when params has no
        // lb_grp_bat_uprack value.
        CheckBoxComponent lbGrpBatUprack = new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "lb_grp_bat_uprack")
                .addParams("y", messageHelper.get("mas.msg.0911"), DataRowUtils.getStringOrDef(params, "lb_grp_bat_uprack", "y")).setHide("n");
        formComponent.addComponent(lbGrpBatUprack);
        //是否显示开关选项
        String isHide = bsp185Value == 0 || "y".equals(DataRowUtils.getStringOrDef(params, "lb_grp_bat_uprack", "y")) ? "y" : "n";
        // When batch mode is toggled and the shortage switch ends up hidden, is_exist_diff is
        // forced to "n". Otherwise a previously ticked, now invisible switch would still send the
        // next scan to the lack quantity screen.
        if(("to_lb_grp_bat_uprack".equals(PdaUtils.getCurrentStep(params)) || "cancle_lb_grp_bat_uprack".equals(PdaUtils.getCurrentStep(params))) && "y".equals(isHide)){
            params.setString("is_exist_diff", "n");
        }
        CheckBoxComponent existDiffBox = new CheckBoxComponentHandler().build().setBaseData("checkbox", "", "is_exist_diff")
                .addParams("y", messageHelper.get("mas.msg.0858"), DataRowUtils.getStringOrDef(params, "is_exist_diff", "n")).setHide(isHide);
        formComponent.addComponent(existDiffBox);

        PdaHtmlVo vo = new PdaHtmlVo();
        // 初始步骤、当前步骤、下一步骤、返回上一步骤
        String lastStep = "scan_heat_rack_code";
        String currentStep = "scan_lb_code";
        String nextStep = "input_qty";
        // Called before the info panel is built. It merges the current label into al_scan_lb, may
        // throw for a repeated scan, and removes lb_list from params.
        InfoComponent lbInfoComponent = setLbDetailsComponent(params, nextStep);


        // The needed weight is fetched fresh on every redraw and written into params, so both the
        // needed-weight line and the projected total in getInfoComponent reflect the labels
        // scanned so far.
        DataRow needUprackTotalWeightRow = masHeatUprackService.getNeedUprackTotalWeight(params);
        BigDecimal needUprackTotalWeight=needUprackTotalWeightRow.getNumeric("need_uprack_total_weight");
        params.setNumeric("need_uprack_total_weight",needUprackTotalWeight);

        //获取扫描信息
        InfoComponent scanInfoComponent = getInfoComponent(params);


        // Back from label scanning returns to rack scanning, and the next step is the quantity
        // input.
        vo.addStep(lastStep, currentStep, nextStep, lastStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        if(params.existsAndNotEmpty("al_scan_lb")){
            vo.addInfoComponent(lbInfoComponent);
        }

        // Reveals the buttons for scanning a new rack, finishing the uprack, reselecting the
        // process, and going back.
        vo.addShowButtonComponent("scan_new_heat_rack_code", "up_rack_clik","select_wp_code", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen shown after a successful save. It reports itself as scan_heat_rack_code,
     * so the operator can scan another rack for the same heat and process without choosing them
     * again.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // 形成指令信息
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                .setScanForm("y")
                .addComponent(new IntComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("heat_rack_code")))
                        .setName("heat_rack_code")
                        .setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Summarises the operation just saved, including rack, optional flow code and running
        // totals.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("heat_code"), params.getString("heat_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("heat_name"), params.getString("heat_name"));
        historyInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name"));
        if (params.existsAndNotEmpty("wu_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("wu_code"), params.getString("wu_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("wu_name"), params.getString("wu_name"));
        }
        historyInfoComponent.addInfo(messageHelper.getColumn("heat_rack_code"), params.getString("heat_rack_code"));
        historyInfoComponent.addInfo(messageHelper.getColumn("heat_rack_name"), params.getString("heat_rack_name"));
        if(params.existsAndNotEmpty("heat_flow_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("heat_flow_code"), params.getString("heat_flow_code"));
        }
        // The totals line is shown as uprack quantity/heat weight, and only when
        // current_total_uprack_qty is present.
        if(params.existsAndNotNull("current_total_uprack_qty")) {
            historyInfoComponent.addInfo(messageHelper.getAsFormat("mas.msg.0853") + "/" + messageHelper.getAsFormat("mas.msg.0854"), params.getString("current_total_uprack_qty") + "/" + params.getString("current_total_heat_wqty"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        // 初始步骤、当前步骤、下一步骤、返回上一步骤
        String lastStep = "select_wp_code";
        String currentStep = "scan_heat_rack_code";
        String nextStep = "scan_lb_code";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(historyInfoComponent);
        vo.addShowButtonComponent("select_wp_code", "lastButton");

        // The success tip returns to the current step and clears the lb_code input;
        // setCloseTime(2000) sets when it closes itself.
        DialogComponent dialogComponent = new ScanTipComponentHandler().build()
                .setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent("lb_code")
                .setCloseTime(2000);

        // Adds the same scan info panel as the label screen, so the weights shown after saving
        // match what was just put on the rack.
        setUpdateCacheComponent(params, vo);
        vo.setDialogComponent(dialogComponent);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Defines the full button set once, and only when the page's current step is select_wp_code,
     * which only the start screen sets. Of these buttons only nextButton starts visible; later
     * screens reveal the others by name.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_wp_code":
                // select_wp_code jumps back to process selection. up_rack_clik submits the next
                // step with scan_heat_rack_code as its target. scan_new_heat_rack_code jumps to
                // rack scanning without submitting.
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("bs.msg.2712")).setName("select_wp_code")
                                .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_wp_code"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                                .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("bs.msg.2721")).setName("up_rack_clik")
                                .setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_heat_rack_code"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("bs.msg.2728")).setName("scan_new_heat_rack_code")
                                .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("scan_heat_rack_code"));

                break;
        }
    }

    /**
     * Looks up the process to preselect for a heat. A wp_code is returned only when exactly one
     * process qualifies; otherwise wp_code is null and the user must choose.
     */
    public DataRow checkWpCount(DataRow params) {
        DataRow res = new DataRowImpl();
        if (params.notExistsOrIsEmpty("heat_code") || params.notExistsOrIsEmpty("org_code")) {
            res.setString("wp_code", null);
        }
        // A process qualifies when it is valid in the org, has wp_kind 2 in bs_wp_mas, and is
        // linked to the heat as a device in bs_dev_wp. It is excluded when the same heat has a
        // mas_heat_uprack row with uprack_stat 1 under a different process.
        String sql = "select bs_wp.wp_code,bs_wp.wp_name  from bs_wp\n" +
                "left join bs_wp_mas on bs_wp.wp_code =bs_wp_mas.wp_code and bs_wp.org_code =bs_wp_mas.org_code \n" +
                "where bs_wp.is_valid ='y' and bs_wp.org_code =:org_code and bs_wp_mas.wp_kind =2\n" +
                "and exists (select 1 from bs_dev_wp w  where  w.org_code =bs_wp.org_code and w.wp_code=bs_wp.wp_code and w.dev_code=:heat_code )\n" +
                "and not exists (select 1 from mas_heat_uprack u where u.org_code=bs_wp.org_code and u.wp_code<>bs_wp.wp_code and u.heat_code=:heat_code and u.uprack_stat=1)\n";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isNotEmpty()) {
            // Two qualifying processes are treated like none: wp_code is null and wp_name is left
            // unset.
            if (dataTable.size() == 1) {
                res.setString("wp_code", dataTable.get(0).getString("wp_code"));
                res.setString("wp_name", dataTable.get(0).getString("wp_name"));
            } else {
                res.setString("wp_code", null);
            }
        } else {
            res.setString("wp_code", null);
        }
        return res;
    }

    /**
     * Builds the shared scan info panel used by the label scan and end screens. It holds org,
     * heat, process, optional work unit, the maximum/projected weight pair, optional minimum, and
     * weight already up and still needed.
     */
    private InfoComponent getInfoComponent(DataRow params){
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("heat_code"), params.getString("heat_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("heat_name"), params.getString("heat_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("wp_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("wp_name"), params.getString("wp_name"));
        if (params.existsAndNotEmpty("wu_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("wu_code"), params.getString("wu_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("wu_name"), params.getString("wu_name"));
        }
        BigDecimal preQty = NumberUtils.add(params.getNumeric("al_uprack_total_weight"), params.getNumeric("need_uprack_total_weight"));
        DataRow preRow = new DataRowImpl();
        preRow.setNumeric("pre_qty",preQty);
        scanInfoComponent.addInfo(messageHelper.getColumn("max_heat_wqty") + "/" + messageHelper.getAsFormat("mas.msg.0841"), params.getString("max_heat_wqty") + "/" + preRow.getString("pre_qty"), "max_heat_wqty/pre_qty");
        if (!NumberUtils.equal(params.getNumeric("min_heat_wqty"), BigDecimal.ZERO)) {
            scanInfoComponent.addInfo(messageHelper.getColumn("min_heat_wqty"), params.getNumeric("min_heat_wqty"), "min_heat_wqty");
        }
        scanInfoComponent.addInfo(messageHelper.getAsFormat("mas.msg.0842"), params.getNumeric("al_uprack_total_weight"), "al_uprack_total_weight");
        scanInfoComponent.addInfo(messageHelper.getAsFormat("mas.msg.0843"), params.getString("need_uprack_total_weight"), "need_uprack_total_weight");
        // The rack lines appear only once a rack has been scanned, which is why this panel can
        // serve screens before and after rack selection.
        if(params.existsAndNotEmpty("heat_rack_code")){
            scanInfoComponent.addInfo(messageHelper.getColumn("heat_rack_code"), params.getString("heat_rack_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("heat_rack_name"), params.getString("heat_rack_name"));
        }
        return scanInfoComponent;
    }

    /**
     * Attaches the shared scan info panel to the end screen.
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        //获取扫描信息
        InfoComponent scanInfoComponent = getInfoComponent(params);
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * Merges the label of the current request into the al_scan_lb table and renders that table,
     * newest scan first. Which row is added depends on the current_step value in params, that is
     * the step being submitted, not the screen being built.
     */
    private InfoComponent setLbDetailsComponent(DataRow params, String currentStep){
        InfoComponent lbInfoComponent = new InfosComponentHandler().build();
        lbInfoComponent.setLabel(messageHelper.get("bs.msg.2722")).setName("al_scan_lb");
        DataTable currDataTable = new DataTable();
        //已选择批量上架
        if (params.existsAndNotEmpty("lb_grp_bat_uprack") && "y".equals(params.getString("lb_grp_bat_uprack"))) {
            if (params.existsAndNotNull("lb_list")) {
                // The cast assumes lb_list holds DataRow elements; any other element type fails
                // inside the loop.
                List<DataRow> lbList = (List<DataRow>) params.getObject("lb_list", List.class);
                for (DataRow dataRow : lbList) {
                    DataRowImpl currLbRow = new DataRowImpl();
                    currLbRow.setString("lb_code", dataRow.getString("lb_code"));
                    currLbRow.setNumeric("lb_qty", dataRow.getNumeric("lb_qty"));
                    currLbRow.setNumeric("uprack_qty",dataRow.getNumeric("uprack_qty"));
                    currLbRow.setNumeric("uprack_wight",dataRow.getNumeric("uprack_wight"));
                    currLbRow.setDate("scan_date", new Date());
                    currDataTable.add(currLbRow);
                }
            }
        } else {
            DataRowImpl lbDataRow = null;
            // A fresh scan records only the code and label quantity; uprack figures are filled in
            // later by the input_qty step.
            if ("scan_lb_code".equals(params.getString("current_step"))) {
                lbDataRow = new DataRowImpl();
                lbDataRow.setString("lb_code", params.getString("lb_code"));
                lbDataRow.setNumeric("lb_qty", params.getNumeric("lb_qty"));
                lbDataRow.setDate("scan_date", new Date());
            } else if ("input_qty".equals(params.getString("current_step"))) {
                lbDataRow = new DataRowImpl();
                lbDataRow.setString("lb_code", params.getString("lb_code"));
                lbDataRow.setNumeric("lb_qty", params.getNumeric("lb_qty"));
                if(params.existsAndNotEmpty("is_exist_diff") && "y".equals(params.getString("is_exist_diff"))) {
                    lbDataRow.setNumeric("lack_qty", params.getNumeric("lack_qty"));
                }
                lbDataRow.setNumeric("uprack_qty",params.getNumeric("uprack_qty"));
                lbDataRow.setNumeric("uprack_wight",params.getNumeric("uprack_wight"));
                lbDataRow.setDate("scan_date", new Date());
            } else if ("input_diff".equals(params.getString("current_step"))) {
                lbDataRow = new DataRowImpl();
                lbDataRow.setString("lb_code", params.getString("lb_code"));
                lbDataRow.setNumeric("lb_qty", params.getNumeric("lb_qty"));
                lbDataRow.setNumeric("lack_qty", params.getNumeric("lack_qty"));
                lbDataRow.setDate("scan_date", new Date());
            }
            // Any other step adds no row and leaves al_scan_lb as it is, apart from resorting.
            if(lbDataRow != null){
                currDataTable.add(lbDataRow);
            }
        }
        //已扫描标签
        DataTable lbDataTable = new DataTable();
        if(params.existsAndNotEmpty("al_scan_lb")){
            lbDataTable = params.getObject("al_scan_lb", DataTable.class);
            // Repeated labels are rejected only on a scan submission. In batch mode, any lb_list
            // row whose code is already in al_scan_lb also throws.
            if("scan_lb_code".equals(params.getString("current_step"))){
                for(DataRowImpl row : lbDataTable.getRows()){
                    // e.g. with A and B already scanned, scanning B again gives count 1, and
                    // bs.msg.2723 is raised with code B.
                    long count = currDataTable.getRows().stream().filter(e -> Objects.equals(e.getString("lb_code"), row.getString("lb_code"))).count();
                    if(count > 0){
                        String msg = messageHelper.getAsFormat("bs.msg.2723", row.getString("lb_code"));
                        throw new BusinessException(msg);
                    }
                }
            }
            // Keeps the previously scanned rows whose codes are not in the current set. A label
            // resubmitted on a later step is thus replaced rather than duplicated, e.g. [A, B]
            // plus an updated A becomes [B, A'].
            List<DataRowImpl> dataRows = lbDataTable.stream().filter(e -> !currDataTable.getRows().stream().map(x -> x.getString("lb_code")).collect(Collectors.toList()).contains(e.getString("lb_code"))).collect(Collectors.toList());
            // The table read from al_scan_lb is cleared and refilled instead of being replaced, so
            // the merged rows end up in that same table object.
            lbDataTable.clear();
            for(DataRowImpl dataRow : dataRows){
                lbDataTable.add(dataRow);
            }
            for(DataRowImpl row : currDataTable.getRows()){
                lbDataTable.add(row);
            }
        } else {
            for(DataRowImpl row : currDataTable.getRows()){
                lbDataTable.add(row);
            }
            // The first label starts the list, and it is stored under al_scan_lb for later
            // requests.
            params.setObject("al_scan_lb",lbDataTable);
        }

        // Rows are ordered by scan_date, newest first. A replaced row gets a new timestamp and so
        // moves to the top.
        List<DataRowImpl> scanLbs = lbDataTable.stream().sorted(Comparator.comparing(j -> j.getDate("scan_date"), Comparator.reverseOrder())).collect(Collectors.toList());

        scanLbs.forEach(dataRow1 -> {
            // Each label is listed as code/label quantity. Lack quantity, and uprack
            // quantity/weight, are added only when the row holds them.
            lbInfoComponent.addInfo(messageHelper.get("column.lb_code") + "/" + messageHelper.get("bs.msg.2519"), dataRow1.getString("lb_code") + "/" + dataRow1.getString("lb_qty"), "lb_code/lb_qty");
            if(dataRow1.existsAndNotNull("lack_qty")){
                lbInfoComponent.addInfo(messageHelper.getColumn("lack_qty"), dataRow1.getString("lack_qty"), "lack_qty");
            }
            // Both uprack quantity and weight must be present, so rows from a plain scan or lack
            // entry show only code and quantity.
            if(dataRow1.existsAndNotNull("uprack_qty")&&dataRow1.existsAndNotNull("uprack_wight")){
                lbInfoComponent.addInfo(messageHelper.get("mas.msg.0513")+"/"+messageHelper.get("mas.msg.0846"),  dataRow1.getString("uprack_qty")+ "/" + dataRow1.getString("uprack_wight"), "uprack_qty/uprack_wight");
            }
        });
        // lb_list is removed once merged so the batch rows are not merged a second time from the
        // same params.
        params.remove("lb_list");
        return lbInfoComponent;
    }
}
