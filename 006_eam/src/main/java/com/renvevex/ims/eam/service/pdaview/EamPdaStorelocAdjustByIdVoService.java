/*
 * Runs a handheld-scanner wizard that moves items to a new storage location: each request is
 * routed by its current step, may validate, look up recommendations or save through the adjustment
 * service, then writes the next screen into the result row. The flow goes from organisation choice
 * to scanning the target location, then to scanning item codes, and ends with a success dialog
 * that returns to item scanning. Step names, the org-skip flag and the recommendation flag all
 * travel in the shared params row, so screen builders read what the dispatcher has just set.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamStorelocAdjustService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 货位调整(按ID)
 */
public class EamPdaStorelocAdjustByIdVoService extends BaseService {

    /**
     * Params key for the recommendation flag; only the value "y" counts as set, and both the
     * dispatcher and the screen builders check it this way.
     */
    public static final String IS_RECOMMEND = "is_recommend";
    
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Does the domain work for each step: checks the scanned location, finds recommended
     * locations, and checks and saves the adjustment.
     */
    @Autowired
    private EamStorelocAdjustService eamStorelocAdjustService;

    /**
     * The case label is the step the client just finished, and the screen rendered is the
     * following one. For example, a request arriving with step select_org_code renders the
     * scan_to_storeloc_code screen.
     */
    public DataRow storelocAdjustById(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        PdaStepModel stepModel = new PdaStepModel();
        // The step just handled becomes the screen's previous step, and the return step always
        // points back to organisation choice.
        stepModel.setLastStep(currentStep);
        stepModel.setReturnStep("select_org_code");

        try {
            // 分步骤
            switch (currentStep) {
                // 选择组织
                case "start":
                    // 设置下一步
                    stepModel.setCurrentStep("select_org_code");
                    // The target-location scan step is queued as next so that a skipped
                    // organisation choice can carry straight on into it.
                    stepModel.setNextStep("scan_to_storeloc_code");

                    getPdaHtmlVoByStartStep(stepModel, params, result);
                    // 如果只有一个组织，选择→自动下一步
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        // The start builder has put select_org_code into params as the current
                        // step, so this nested call takes the select_org_code branch. It renders
                        // the target-location screen into the same result and replaces the
                        // organisation screen.
                        storelocAdjustById(params, result);
                    }
                    break;
                // 扫描目标货位
                case "select_org_code":
                    // The organisation chosen on the previous screen is already in params, and the
                    // location screen shows it.
                    stepModel.setCurrentStep("scan_to_storeloc_code");
                    stepModel.setNextStep("scan_bar_code");

                    getPdaHtmlVoByStepScanToStorelocCode(stepModel, params, result);
                    break;
                case "scan_to_storeloc_code":
                    // 推荐仓位被点击了
                    if ("recommend_storeloc".equals(PdaUtils.getNextStep(params))) {
                        params.setString(IS_RECOMMEND, "y");
                        // Next step stays on location scanning because no location has been
                        // accepted yet.
                        stepModel.setNextStep("scan_to_storeloc_code");
                    } else {
                        // 验证货位
                        eamStorelocAdjustService.checkStorelocCode(params);

                        // This is reached only if checkStorelocCode returns normally; a
                        // confirmation exception goes to the catch below.
                        stepModel.setNextStep("scan_bar_code");
                    }
                    stepModel.setCurrentStep("scan_bar_code");
                    getPdaHtmlVoByStepScanBarCode(stepModel, params, result);
                    break;
                // 扫描条码
                case "scan_bar_code":
                    // 是否为推荐待分配货位(主要用于刷新推荐待分配货位)
                    if (params.existsAndNotEmpty(IS_RECOMMEND) && "y".equals(params.getString(IS_RECOMMEND))) {
                        // 查询推荐待分配仓位信息
                        eamStorelocAdjustService.getRecommendStoreloc(params);

                        stepModel.setCurrentStep("scan_to_storeloc_code");
                        stepModel.setNextStep("scan_bar_code");
                        // 跳到原步骤
                        getPdaHtmlVoByStepScanToStorelocCode(stepModel, params, result);
                        // Removed only after the screen is built, because
                        // showStorelocRecommendInfo reads this flag; removing it earlier would
                        // hide the recommendations.
                        params.remove(IS_RECOMMEND);
                    } else {
                        // Validation runs before save so that a failed check stops the write; only
                        // ClientConfirmException is turned into a dialog, and any other exception
                        // propagates.
                        eamStorelocAdjustService.checkBeforeSave(params);
                        eamStorelocAdjustService.save(params);
                        // 结束步骤
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                default:
                    // An unknown step leaves result untouched and returns it as is.
                    break;
            }
        } catch (ClientConfirmException e) {
            // A confirmation raised by any service call is turned into a confirm screen instead of
            // the step screen.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }

        return result;
    }

    /**
     * 结束步骤
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Lists the organisation, store and target location used, as a record of the last
        // operation.
        InfoComponent historyInfoComponent  = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.to_storeloc_code"), params.getString("storeloc_code"));

        // atag chooses which three item fields join the record: 1 the dev fields, 2 the mtool
        // fields, 3 the spare fields; any other value adds none.
        Integer atag = checkHelper.checkParamsAndGetValue(params, "atag", 3L, Integer.class);
        if (1 == atag.intValue()) {
            historyInfoComponent.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                    .addInfo(messageHelper.get("column.dmd_code"), params.getString("dmd_code"))
                    .addInfo(messageHelper.get("column.dmd_name"), params.getString("dmd_name"));
        } else if (2 == atag.intValue()) {
            historyInfoComponent.addInfo(messageHelper.get("column.mtool_code"), params.getString("mtool_code"))
                    .addInfo(messageHelper.get("column.mmd_code"), params.getString("mmd_code"))
                    .addInfo(messageHelper.get("column.mmd_name"), params.getString("mmd_name"));
        } else if (3 == atag.intValue()) {
            historyInfoComponent.addInfo(messageHelper.get("column.spare_code"), params.getString("spare_code"))
                    .addInfo(messageHelper.get("column.smd_code"), params.getString("smd_code"))
                    .addInfo(messageHelper.get("column.smd_name"), params.getString("smd_name"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        // The steps are fixed rather than taken from the model, so after a save the scanner stays
        // on barcode scanning for the same target location.
        String lastStep = "scan_to_storeloc_code";
        String currentStep = "scan_bar_code";
        String returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, currentStep, returnStep);
        vo.addInfoComponent(historyInfoComponent);
        // A success message that closes after a set time and jumps back to scan_bar_code, ready
        // for the next item.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /******************************************************** 第一步开始 select_org_code ************************************************** */

    /**
     * 选择组织
     */
    private void getPdaHtmlVoByStartStep(PdaStepModel stepModel, DataRow params, DataRow result) {
        // Organisations the user may select; the count decides whether the choice screen is shown.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");

        // 如果只有一个组织，选择→自动下一步
        if (orgCodes.size() == 1) {
            // The skip flag later hides the return button, since there is nothing to choose again.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // Checks the org code chosen automatically against ims_org before it is used.
            checkHelper.checkData("ims_org", params, 3L);
            // 跳转到第一步,就是选择组织
            params.setString("current_step", "select_org_code");
            // 下一步
            params.setString("next_step", "select_org_code");
            // No screen is built here; the caller's nested call renders the next one.
            return;
        }

        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"));

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(stepModel);
        vo.setFormComponent(formComponent);
        // 设置按钮
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
    }

    /******************************************************** 第二步 scan_to_storeloc_code ************************************************** */

    /**
     * 扫描目标货位
     */
    private void getPdaHtmlVoByStepScanToStorelocCode(PdaStepModel stepModel, DataRow params, DataRow result) {
        // The enter key submits the scanned location as the next step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.to_storeloc_code")))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(stepModel);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 展示推荐仓位信息
        vo.addInfoComponent(showStorelocRecommendInfo(params));
        // 设置按钮
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
    }

    /**
     * 展示推荐仓位信息
     *
     * @param params is_recommend 是否推荐(y)
     */
    protected InfoComponent showStorelocRecommendInfo(DataRow params) {
        InfoComponent recommendInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0219"))
                .setName("recInfo");
        // 是否需要推荐仓位，不需要则return
        if (!params.existsAndNotEmpty(IS_RECOMMEND) || !"y".equals(params.getString(IS_RECOMMEND))) {
            return recommendInfoComponent.setHide("y");
        }

        // 处理是否查询到待分配仓位数据
        if (params.exists("recommend_storeloc_data_table") && "success".equals(params.getString("recommend_storeloc"))) {
            DataTable recommendTable = params.getObject("recommend_storeloc_data_table", DataTable.class);
            recommendTable.forEach(dataRow -> {
                // Each recommended row adds two lines, store with sub-store and rack with
                // location; two rows give four lines.
                recommendInfoComponent.addInfo(messageHelper.get("wms.msg.0220"), messageHelper.getAsFormat("common.ui.pda.oneandother", params.getString("store_code"), dataRow.getString("storesub_code")), "store_and_storesub_code");
                recommendInfoComponent.addInfo(messageHelper.get("wms.msg.0221"), messageHelper.getAsFormat("common.ui.pda.oneandother", dataRow.getString("storerack_code"), dataRow.getString("storeloc_code")), "storerack_and_storeloc_code");
            });
        } else {
            recommendInfoComponent.addInfo(null, messageHelper.get("wms.msg.0222"));
        }

        return recommendInfoComponent;
    }

    /******************************************************** 第三步 scan_bar_code ************************************************** */

    /**
     * 扫描条码
     */
    private void getPdaHtmlVoByStepScanBarCode(PdaStepModel stepModel, DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("eam.msg.0267")))
                        .setName("eam_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // The appending handler lets scanned values build up on this info block across scans.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");

        boolean isRecommend = params.existsAndNotEmpty(IS_RECOMMEND) && "y".equals(params.getString(IS_RECOMMEND));
        // After a recommend click the target location is not yet validated, so no store or
        // location is shown.
        if (!isRecommend) {
            scanInfoComponent.addInfo(messageHelper.get("column.store_code"), params.getString("store_codes"), "store_codes");
            // Added as an appended scan line rather than a plain info line.
            scanInfoComponent.appendScanInfo(messageHelper.get("column.to_storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }

        // 推荐仓位,默认不显示
        InfoComponent recommendInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0219"))
                .setName("recInfo")
                .setHide("y");

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(stepModel);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(recommendInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
    }

    /******************************************************** 其他步骤 ************************************************** */

    /**
     * 设置按钮
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // 当前步骤
        String currentStep = vo.getStepModel().getCurrentStep();
        // All four buttons are always added hidden, and the switch below makes the ones for this
        // step visible.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                .setName("returnButton")
                                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("wms.msg.0218"))
                                .setName("recommend_storeloc")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("recommend_storeloc"));

        // 设置显示的按钮
        switch (currentStep) {
            // Organisation choice has no previous step, so only Next is shown.
            case "select_org_code":
                // 选择 只显示下一步
                vo.addShowButtonComponent("nextButton");
                break;
            case "scan_to_storeloc_code":
                // 显示重新选择和推荐仓位
                if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    vo.addShowButtonComponent("returnButton");
                }
                // Recommendation is offered only while a target location is being scanned.
                vo.addShowButtonComponent("recommend_storeloc");
                break;
            default:
                // 其他情况 显示上一步和重新选择
                vo.addShowButtonComponent("lastButton");
                if (!PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    vo.addShowButtonComponent("returnButton");
                }
                break;
        }
    }
}
