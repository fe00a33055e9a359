/*
 * Drives a step-by-step PDA screen for testing light shelves and storage locations.
 * lightShelfTestSave reads the current step name from params, runs any check or save for that
 * step, then calls one getPdaHtmlVoBy* builder to render the next screen into result. Each builder
 * fills a PdaHtmlVo with a form, info panels, step links and buttons, and setButtonComponent sets
 * the buttons for the step. The usual path is start, select_org_code, select_test_items,
 * select_test_extent, then scan_storeloc or scan_light_shelf, then select_colour if test_items is
 * 1, then save and an end dialog that jumps back to the scan step. Earlier steps write display
 * values such as cn_items and cn_extent into params, and getHistoryInfo reads them back at save
 * time.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.smartstoremanage.WmsLightShelfTestService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description:货架测试
 */
public class WmsPdaLightShelfTestVoService extends BaseService {

    /**
     * Handles the per-step checks and the save. Every save path calls checkBeforeSave before
     * saveLightShelf, so no record is written without passing that check.
     */
    @Autowired
    private WmsLightShelfTestService wmsLightShelfTestService;

    /**
     * 灯位测试
     *
     * @param params 请求参数
     * @param result 返回结果
     * @return DataRow
     */
    public DataRow lightShelfTestSave(final DataRow params, final DataRow result) {
        // Selects the switch branch below. A step name that matches no case returns result
        // untouched.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    // 初始
                    this.getPdaHtmlVoByStartStep(params, result);
                    // With exactly one organisation, the start builder has already set org_code
                    // and changed current_step to select_org_code. If the skip check passes, the
                    // recursive call runs the select_org_code branch in the same request, so the
                    // user goes straight to the test-item screen.
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        return this.lightShelfTestSave(params, result);
                    }
                    return result;
                // Validates the chosen organisation before the test-item screen is built. A
                // failing check can leave as a ClientConfirmException, which is caught below.
                case "select_org_code":
                    // 选择组织
                    this.wmsLightShelfTestService.checkStepOrgCode(params);
                    this.getPdaHtmlVoByStepSelectTestItems(params, result);
                    return result;
                // No check is needed here; the chosen test item only decides which screen comes
                // after the extent is picked.
                case "select_test_items":
                    // 选择测试项目
                    this.getPdaHtmlVoByStepSelectTestExtent(params, result);
                    return result;
                case "select_test_extent":
                    // 选择测试范围
                    if (4 == params.getInt("test_extent")) {
                        this.getPdaHtmlVoByStepScanStoreloc(params, result);
                        return result;
                    }
                    this.getPdaHtmlVoByStepScanShelf(params, result);
                    return result;
                case "scan_storeloc":
                    // 扫描库位
                    this.wmsLightShelfTestService.checkStepStoreloc(params);
                    // Test item 1 needs a colour before saving, so the save is postponed to the
                    // select_colour step. Any other value, such as 2 from the combo, is checked
                    // and saved right away on this scan.
                    boolean isUp = params.getInt("test_items") == 1;
                    if (isUp) {
                        this.getPdaHtmlVoByStepSelectColour(params, result);
                        // Adds the scanned location as a name-value text in info_msg on params.
                        // This happens after the colour screen has been built into result.
                        params.setString("info_msg", this.checkHelper.getColumnNameAndValue(params, "storeloc_code"));
                        return result;
                    }
                    this.wmsLightShelfTestService.checkBeforeSave(params);
                    this.wmsLightShelfTestService.saveLightShelf(params);
                    this.getPdaHtmlVoByStepEnd(params, result);
                    return result;
                // Mirrors scan_storeloc, but the scanned code arrives in swh_dev_code from
                // scanShelfForm instead of storeloc_code.
                case "scan_light_shelf":
                    // 扫描货架
                    this.wmsLightShelfTestService.checkStepShelf(params);
                    boolean isUpTr = params.getInt("test_items") == 1;
                    if (isUpTr) {
                        this.getPdaHtmlVoByStepSelectColour(params, result);
                        // The shelf code is scanned into swh_dev_code but is labelled with the
                        // light_shelf_code column. A throwaway row copies it under that key so
                        // getColumnNameAndValue resolves the right column name.
                        DataRow infoRow = DataRowImpl.create();
                        infoRow.setString("light_shelf_code", params.getString("swh_dev_code"));
                        params.setString("info_msg", this.checkHelper.getColumnNameAndValue(infoRow, "light_shelf_code"));
                        return result;
                    }
                    this.wmsLightShelfTestService.checkBeforeSave(params);
                    this.wmsLightShelfTestService.saveLightShelf(params);
                    this.getPdaHtmlVoByStepEnd(params, result);
                    return result;
                // Last step of the colour path. It runs the same check, save and end-dialog
                // sequence as the scan steps do when no colour is needed.
                case "select_colour":
                    // 选择颜色
                    this.wmsLightShelfTestService.checkBeforeSave(params);
                    this.wmsLightShelfTestService.saveLightShelf(params);
                    this.getPdaHtmlVoByStepEnd(params, result);
                    return result;
            }
        } catch (ClientConfirmException e) {
            // Only confirmation exceptions become a confirm view built from params and result. Any
            // other exception propagates to the caller.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds the read-only summary of what was just saved. It shows org, test item and extent, the
     * scanned location or shelf, and the colour when one was chosen. The item and extent texts
     * come from cn_items and cn_extent, which earlier steps placed in params.
     */
    private InfoComponent getHistoryInfo(DataRow params) {
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("test_items"), params.getString("cn_items"))
                .addInfo(messageHelper.getColumn("test_extent"), params.getString("cn_extent"));
        // Matches the scan branch: extent 4 shows the storage location, and every other extent
        // shows the shelf device code.
        if (4 == params.getInt("test_extent")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"));
        } else {
            historyInfoComponent.addInfo(messageHelper.getColumn("light_shelf_code"), params.getString("swh_dev_code"));
        }

        // Colour rows only make sense for test item 1, the only path that goes through
        // select_colour.
        if (1 == params.getInt("test_items")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("swh_colour_code"), params.getString("swh_colour_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("swh_colour_name"), params.getString("swh_colour_name"));
        }
        return historyInfoComponent;
    }

    /**
     * Renders the success dialog after a save and loops the user back to scanning with the same
     * org, item and extent. For example, test_extent 2 sends the dialog to scan_light_shelf, and
     * test_extent 4 sends it to scan_storeloc.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        String nextStep = "scan_storeloc";
        if (4 != params.getInt("test_extent")) {
            nextStep = "scan_light_shelf";
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = PdaUtils.getCurrentStep(params);
        // The current step is passed as both current and next, so the view stays put until the
        // dialog's skipToStep moves it on.
        vo.addStep(PdaUtils.getLastStep(params), currentStep, currentStep, "select_test_extent");
        vo.addInfoComponent(getHistoryInfo(params));

        vo.setDialogComponent(
                new ScanTipComponentHandler()
                        .build()
                        .setTag("scanTip")
                        .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep(nextStep)
                        .addClearComponent("storeloc_code")
                        .setCloseTime(2000)
        );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The org list decides whether the org screen is needed at all. One entry is
        // auto-selected; zero or several entries show the selector form.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");

        if (orgCodes.size() == 1) {
            // Marks that the org screen was skipped. The caller's skip check and
            // setButtonComponent later branch on this.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // The auto-picked org still goes through the same ims_org data check before the flow
            // moves on.
            this.checkHelper.checkData("ims_org", params, 3L);
            // Rewriting current_step makes the caller's recursive call dispatch to select_org_code
            // rather than start.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "select_test_items");
            return;
        }

        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org")
                                .setRequire("y")
                                .setValueType("s")
                );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "select_test_items";
        // The org screen is its own previous step, since nothing comes before it.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Offers the two test items as numeric combo values, 1 and 2. Value 1 later adds the colour
     * step, and value 2 saves right after the scan.
     */
    private void getPdaHtmlVoByStepSelectTestItems(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectTestItemForm")
                .setScanForm("n")
                .addComponent(
                        new ComboxComponentHandler()
                                .build()
                                .setBaseData("combox", messageHelper.getColumn("test_items"), "test_items")
                                .addParams(1, messageHelper.get("wms.msg.1512"))
                                .addParams(2, messageHelper.get("wms.msg.1513"))
                                .setValueType("n")
                                .setRequire("y")
                );
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_test_items";
        String nextStep = "select_test_extent";
        // The back link points to the org screen, and select_org_code is also given as the final
        // step argument.
        vo.addStep("select_org_code", currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        // Carries the chosen org forward as an appended scan line so later screens keep showing
        // it.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Offers the four extent codes. The next step listed here is nominal, because
     * lightShelfTestSave picks the storage-location or shelf scan from the submitted code.
     */
    private void getPdaHtmlVoByStepSelectTestExtent(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectTestExtentForm")
                .addComponent(
                        new ComboxComponentHandler()
                                .build()
                                .setBaseData("combox", messageHelper.getColumn("test_extent"), "test_extent")
                                .addParams(1, messageHelper.get("wms.msg.1514"))
                                .addParams(2, messageHelper.get("wms.msg.1515"))
                                .addParams(3, messageHelper.get("wms.msg.1516"))
                                .addParams(4, messageHelper.get("wms.msg.1811"))
                                .setValueType("n")
                                .setRequire("y")
                );
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_test_extent";
        String nextStep = "scan_storeloc";
        // Back goes to the test-item screen, and select_org_code again fills the final step
        // argument.
        vo.addStep("select_test_items", currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo");
        // Turns the test item code into its display text: 1 gives the wms.msg.1512 text, and any
        // other value gives the wms.msg.1513 text.
        boolean isUp = params.getInt("test_items") == 1;
        String cnItems = isUp ? messageHelper.get("wms.msg.1512") : messageHelper.get("wms.msg.1513");
        scanInfoComponent.appendScanInfo(messageHelper.getColumn("test_items"), cnItems, "test_items");
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

        // Stored after the view is built and used only later by getHistoryInfo on the end screen.
        params.setString("cn_items", cnItems);
    }

    /**
     * Shared tail of both scan builders. It picks the step name and extent label from test_extent,
     * then wires the step links, buttons and info panel around the given form.
     */
    private void commonScanInfo(DataRow params, DataRow result, FormComponent formComponent) {
        String extent = "";
        // Defaults to the shelf scan. Only extent 4 switches to scan_storeloc, and an unknown
        // extent leaves the label empty while keeping the shelf step.
        String currentStep = "scan_light_shelf";
        switch (params.getInt("test_extent")) {
            case 1:
                extent = messageHelper.get("wms.msg.1514");
                break;
            case 2:
                extent = messageHelper.get("wms.msg.1515");
                break;
            case 3:
                extent = messageHelper.get("wms.msg.1516");
                break;
            case 4:
                extent = messageHelper.get("wms.msg.1811");
                currentStep = "scan_storeloc";
                break;
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        // Test item 1 goes on to select_colour; otherwise the next step is the scan step itself,
        // since the save happens on submit. For example, extent 3 with item 2 gives current and
        // next both scan_light_shelf.
        String nextStep = 1 == params.getInt("test_items") ? "select_colour" : currentStep;
        vo.addStep("select_test_extent", currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo");
        // Appends the extent text to the running scan info under the test_extent key.
        scanInfoComponent.appendScanInfo(messageHelper.getColumn("test_extent"), extent, "test_extent");
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

        // Saved for the history panel shown after the save.
        params.setString("cn_extent", extent);
    }

    /**
     * Scan form for extent 4. The scanned value posts as storeloc_code, which the scan_storeloc
     * branch and getHistoryInfo read.
     */
    private void getPdaHtmlVoByStepScanStoreloc(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanStorelocForm")
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code")))
                                .setName("storeloc_code")
                                .setRequire("y")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        commonScanInfo(params, result, formComponent);
    }

    /**
     * Scan form for extents 1 to 3. The value posts as swh_dev_code, the key the scan_light_shelf
     * branch and getHistoryInfo read.
     */
    private void getPdaHtmlVoByStepScanShelf(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanShelfForm")
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("light_shelf_code")))
                                .setName("swh_dev_code")
                                .setRequire("y")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        commonScanInfo(params, result, formComponent);
    }

    /**
     * Colour picker shown only for test item 1. The chosen swh_colour_code is then checked and
     * saved by the select_colour branch.
     */
    private void getPdaHtmlVoByStepSelectColour(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectColouForm")
                .setScanForm("y")
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("wms.msg.1826"))
                                .setName("swh_colour_code")
                                .setSelectorCode("bs_swh_colour")
                                .setRequire("y")
                                .setValueType("s")
                );

        PdaHtmlVo vo = new PdaHtmlVo();
        // Back returns to whichever scan came before, which depends on the extent exactly as in
        // getPdaHtmlVoByStepEnd.
        String lastStep = "scan_storeloc";
        if (4 != params.getInt("test_extent")) {
            lastStep = "scan_light_shelf";
        }
        String currentStep = "select_colour";
        String nextStep = "select_test_extent";
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo");
        // Echoes the scanned target so the user sees what the colour applies to: the location for
        // extent 4 and the shelf device otherwise.
        if (4 == params.getInt("test_extent")) {
            scanInfoComponent.appendScanInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        } else {
            scanInfoComponent.appendScanInfo(messageHelper.getColumn("light_shelf_code"), params.getString("swh_dev_code"), "light_shelf_code");
        }
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Decides which buttons are visible on each step. The full set of five named buttons is
     * declared once, and later steps only switch on buttons by name. The declaring step is the org
     * screen, or the test-item screen when the org screen was skipped.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // Reads the step from the view, so callers must call vo.addStep before this method.
        String currentStep = vo.getStepModel().getCurrentStep();
        // Despite its name, this flag is true when the org screen was skipped. In that case the
        // org return button is kept hidden on every later step.
        boolean isShowOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
        switch (currentStep) {
            case "select_org_code":
                // Declares every button, with only next visible. okButton submits the step, and
                // select_test_items_bt jumps back to choosing a test item.
                vo.addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                .setName("returnButton")
                                .setHide("y")
                ).addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y")
                ).addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                ).addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.button.ok"))
                                .setName("okButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                ).addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("wms.msg.1844"))
                                .setName("select_test_items_bt")
                                .setHide("y")
                                .setTrigger("click")
                                .setSkipToStep("select_test_items")
                                .setAfterToolBtnFn("skipToStep")
                );
                break;
            case "select_test_items":
                // When the org screen was skipped, the buttons were never declared, so the full
                // set is added here, where the user first lands.
                if (isShowOrg) {
                    vo.addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                    .setName("returnButton")
                                    .setHide("y")
                    ).addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                    .setName("lastButton")
                                    .setHide("y")
                    ).addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                    .setName("nextButton")
                                    .setHide("n")
                    ).addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("common.ui.button.ok"))
                                    .setName("okButton")
                                    .setHide("y")
                                    .setTrigger("click")
                                    .setAfterToolBtnFn("submitNextStep")
                    ).addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(messageHelper.get("wms.msg.1844"))
                                    .setName("select_test_items_bt")
                                    .setHide("y")
                                    .setTrigger("click")
                                    .setSkipToStep("select_test_items")
                                    .setAfterToolBtnFn("skipToStep")
                    );
                } else {
                    // The buttons already exist from the org screen, so this only shows next and
                    // the org return button.
                    vo.addShowButtonComponent("nextButton", "returnButton");
                }
                break;
            case "select_test_extent":
                if (isShowOrg) {
                    // The extent screen can go back, forward, and, with a choosable org, return to
                    // org selection.
                    vo.addShowButtonComponent("lastButton", "nextButton");
                } else {
                    vo.addShowButtonComponent("lastButton", "nextButton", "returnButton");
                }
                break;
            case "select_colour":
                if (isShowOrg) {
                    // Colour is the submitting step, so ok replaces next.
                    vo.addShowButtonComponent("lastButton", "okButton");
                } else {
                    vo.addShowButtonComponent("lastButton", "okButton", "returnButton");
                }
                break;
            case "scan_storeloc":
            case "scan_light_shelf":
                if (isShowOrg) {
                    // Scan steps submit on enter, so the only navigation shown is back and the
                    // jump to choosing a test item.
                    vo.addShowButtonComponent("lastButton", "select_test_items_bt");
                } else {
                    vo.addShowButtonComponent("lastButton", "select_test_items_bt", "returnButton");
                }
                break;
            default:
                break;
        }
    }
}
