/*
 * Runs a handheld-terminal screen flow that moves containers from a source store to a target store
 * without a document. idContTraNoDoc reads the submitted step from params, runs the matching
 * checks and the save on the injected service, then builds the next screen into result. The flow
 * goes from the store-selection screen to the container scan screen, with an optional
 * target-location scan screen in between. After each successful save it shows an end screen with a
 * success dialog and a summary of the last operation. The params DataRow is the shared state
 * between steps: bind_storeloc and have_last are rewritten into it, and the end screen reads a
 * cont_row entry from it.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.conttramanage.MasIdContTraNoDocService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Inherits messageHelper and authorityHelper from BaseService; every label below is looked up
 * through messageHelper rather than written inline.
 */
public class MasPdaIdContTraNoDocVoService extends BaseService {
    /**
     * Performs the store, location and container checks and the final save; the switch in
     * idContTraNoDoc decides which of these run for each step and in what order.
     */
    @Autowired
    private MasIdContTraNoDocService masIdContAllotNoDocService;
    /**
     * Used only by the history panel, to turn the numeric cont_md_type of the saved container into
     * its display name.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Dispatches on the step name the client submitted and returns the same result object, now
     * filled with the next screen. An unrecognised step leaves result untouched. A
     * ClientConfirmException from any check or from the save skips the screen building and is
     * converted into a confirmation response instead.
     */
    public DataRow idContTraNoDoc(final DataRow params, final DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // 根据不同的步骤进行不同的处理
            switch (currentStep) {
            case "start": {
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            }
            // The store check runs before the scan screen is built, so a store that fails the
            // check never reaches the container screen.
            case "select_store_code": {
                // 提交调出仓
                this.masIdContAllotNoDocService.checkStoreCode(params);
                this.getPdaHtmlVoByScanContCode(params, result);
                break;
            }
            // Makes no service call: the user ticked the binding option, so only the location scan
            // screen is built, pre-filled with the stores already chosen.
            case "to_bind_storeloc": {
                // 提交调出仓后如勾选绑定目标货位
                this.getPdaHtmlVoByStepBindToStoreloc(params, result);
                break;
            }
            case "bind_to_storeloc": {
                // 提交绑定目标货位
                this.masIdContAllotNoDocService.checkToStoreloc(params);
                this.getPdaHtmlVoByScanContCode(params, result);
                break;
            }
            // Store and location are checked again on every container scan because each submit
            // carries them in params again. All three checks come before saveData, so a save
            // happens only after none of them has thrown. The end screen is built last, because it
            // reads data the save step works with.
            case "scan_cont_code": {
                // 提交扫描容器
                this.masIdContAllotNoDocService.checkStoreCode(params);
                this.masIdContAllotNoDocService.checkToStorelocFrd(params);
                this.masIdContAllotNoDocService.checkContCode(params);
                this.masIdContAllotNoDocService.saveData(params);
                this.getPdaHtmlVoByStepEnd(params, result);
                break;
            }
            default: {
                break;
            }
            }
            return result;
        } catch (final ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 构造初始界面
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        // The org selector is pre-filled with the user's default org from authorityHelper. Both
        // store selectors are required. The two spans beside them show the store names and are
        // optional.
        final FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("").setName(PdaConstants.PDA_FORM)
                // 组织选择
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                // 调出仓库选择
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.src_store_code"))
                        .setName("src_store_code")
                        .setSelectorCode("bs_store")
                        .setRequire("y"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.src_store_name"))
                        .setName("src_store_name")
                        .setRequire("n"))
                // 调入仓库选择
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.to_store_code"))
                        .setName("to_store_code")
                        .setSelectorCode("bs_store")
                        .setRequire("y"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.to_store_name"))
                        .setName("to_store_name")
                        .setRequire("n"));

        // 新建界面
        final PdaHtmlVo vo = new PdaHtmlVo();
        // Names this screen select_store_code and its next step scan_cont_code, and points its
        // back link to itself, because it is the first screen.
        final String currentStep = "select_store_code";
        final String nextStep = "scan_cont_code";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // setButtonComponent reads the current step back from vo, so addStep must be called before
        // it or no buttons would be chosen.
        this.setButtonComponent(vo, params);

        // 转化为VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Chooses the toolbar by the step already recorded in vo. Only select_store_code defines the
     * full button set: a hidden jump back to store selection, hidden previous, return, skip and
     * refresh buttons, and a visible next button. bind_to_storeloc and scan_cont_code only unhide
     * the jump back to store selection, by name. Any other step adds no buttons.
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
        final String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
        case "select_store_code": {
            // This hidden button jumps straight back to the store screen through skipToStep. Later
            // screens reveal it by its name, select_store_code, rather than defining it again.
            vo
                    .addButtonComponent(
                            // 隐藏返回选择仓库步骤的按钮
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(
                                            this.messageHelper.get("mas.msg.0525"))
                                    .setName("select_store_code")
                                    .setHide("y")
                                    .setTrigger("click")
                                    .setAfterToolBtnFn("skipToStep")
                                    .setSkipToStep("select_store_code"))
                    // 隐藏上一步按钮
                    .addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(
                                            this.messageHelper.get("common.ui.pda.laststep"))
                                    .setName("lastButton")
                                    .setHide("y"))
                    // 隐藏返回按钮
                    .addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(
                                            this.messageHelper.get("common.ui.pda.return"))
                                    .setName("returnButton")
                                    .setHide("y"))
                    // 显示下一步按钮
                    .addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(
                                            this.messageHelper.get("common.ui.pda.nextstep"))
                                    .setName("nextButton")
                                    .setHide("n"))
                    // 隐藏空过按钮
                    .addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(
                                            this.messageHelper.get("common.ui.pda.skip"))
                                    .setName("skipButton")
                                    .setHide("y"))
                    // 隐藏刷新按钮
                    .addButtonComponent(
                            new ButtonComponentHandler()
                                    .build()
                                    .setLabel(
                                            this.messageHelper.get("common.ui.pda.refresh"))
                                    .setName("refreshButton")
                                    .setHide("y"));
            break;
        }
        // For example, a screen recorded as bind_to_storeloc falls through to the same branch as
        // scan_cont_code and gets only the back-to-store button shown.
        case "bind_to_storeloc": // 绑定目标货位
        case "scan_cont_code": {  // 扫描容器
            vo
                    // 显示返回选择仓库步骤的按钮
                    .addShowButtonComponent(new String[]{"select_store_code" });
            break;
        }
        default:
            break;
        }
    }

    /**
     * Builds the target-location scan screen. Its text box submits to_storeloc_code when Enter is
     * pressed, and a binding checkbox sits under it. The info panel repeats the org and both
     * stores from params. A missing store value shows as an empty string through getStringOrDef.
     */
    private void getPdaHtmlVoByStepBindToStoreloc(final DataRow params, final DataRow result) {
        // 新建界面
        final PdaHtmlVo vo = new PdaHtmlVo();
        final InputComponent inputComponent = new TextBoxComponentHandler().build()
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                new Object[]{this.messageHelper.get("mas.msg.0829")}))
                .setName("to_storeloc_code");
        inputComponent.setRequire("y");
        // The incoming step from params is passed first, then this screen's own name, its next
        // step scan_cont_code and the store screen as the back target.
        vo.addStep(PdaUtils.getCurrentStep(params), "bind_to_storeloc", "scan_cont_code", "select_store_code");
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("storelocBindForm")
                .setScanForm("y")
                .addComponent(inputComponent);
        // The checkbox value defaults to y, so the binding option stays ticked while the location
        // is being scanned.
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setName("bind_storeloc")
                .setLabel("")
                .setRequire("n")
                .addParams("y",
                        this.messageHelper.get("wms.msg.0510"), "y"));

        // 信息区域
        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
                .setName("scanInfo")
                .addInfo(this.messageHelper.get("column.org_code"),
                        params.getString("org_code"),
                        "org_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.src_store_code"),
                DataRowUtils.getStringOrDef(params,
                        "src_store_code", ""),
                "src_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.src_store_name"),
                DataRowUtils.getStringOrDef(params,
                        "src_store_name", ""),
                "src_store_name");
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"),
                DataRowUtils.getStringOrDef(params,
                        "to_store_code", ""),
                "to_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"),
                DataRowUtils.getStringOrDef(params,
                        "to_store_name", ""),
                "to_store_name");

        vo.setFormComponent(formComponent);
        // The step is already recorded as bind_to_storeloc here, so only the back-to-store button
        // is unhidden.
        this.setButtonComponent(vo, params);
        vo.addInfoComponent(scanInfoComponent);

        // 转化为VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc", params);
    }

    /**
     * Builds the container scan screen used after store selection, after location binding, and for
     * every later scan. It shows the binding checkbox pre-set from params. It adds a
     * target-location row to the info panel only when binding is on and a location has been
     * entered.
     */
    private void getPdaHtmlVoByScanContCode(final DataRow params, final DataRow result) {
        // 绑定目标货位参数判断
        final boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(
                params.getString("bind_storeloc"));
        // This y/n value is used three times below: as the checkbox default, as bind_storeloc and
        // as have_last.
        final String def = (isForBindStoreloc ? "y" : "n");

        // 新建界面
        final PdaHtmlVo vo = new PdaHtmlVo();
        // 界面表单区域
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                // 容器条码
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", // 请扫描
                                new Object[]{this.messageHelper.get("column.cont_code")}))
                        .setName("cont_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                        .setBlind("n"));

        // 添加绑定目标货位复选框
        formComponent.addComponent(new CheckBoxComponentHandler().build()
                .setName("bind_storeloc")
                .setLabel("")
                .setRequire("n")
                .addParams("y",
                        this.messageHelper.get("wms.msg.0510"), def)); // 绑定目标货位
        // Replaces whatever the client sent with the normalised y/n, so an empty or unexpected
        // value becomes n for anything that reads params afterwards.
        params.setString("bind_storeloc", def); // 传递是否绑定目标货位,参数有变化刷新界面即可
        // have_last takes the same value as the binding flag, so it is y exactly when
        // bind_storeloc is y.
        params.setString("have_last", def); // 传递是否需要显示上一步按钮
        // 信息区域
        final InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        scanInfoComponent.addInfo(this.messageHelper.get("column.org_code"),
                params.getString("org_code"),
                "org_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.src_store_code"),
                DataRowUtils.getStringOrDef(params,
                        "src_store_code", ""),
                "src_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.src_store_name"),
                DataRowUtils.getStringOrDef(params,
                        "src_store_name", ""),
                "src_store_name");
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_code"),
                DataRowUtils.getStringOrDef(params,
                        "to_store_code", ""),
                "to_store_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.to_store_name"),
                DataRowUtils.getStringOrDef(params,
                        "to_store_name", ""),
                "to_store_name");
        // Both conditions are needed. For example, with bind_storeloc y but no to_storeloc_code
        // yet, the location row is left out instead of showing an empty entry.
        if (isForBindStoreloc && params.existsAndNotEmpty("to_storeloc_code")) {
            scanInfoComponent.addInfo(this.messageHelper.get("column.wms_to_storeloc_code"),
                    params.getString("to_storeloc_code"),
                    "to_storeloc_code");
        }
        vo.addInfoComponent(scanInfoComponent);

        final String currStep = "scan_cont_code";
        // The current and next step are both scan_cont_code, so each submitted container returns
        // to this same screen, with store selection as the way back.
        vo.addStep(PdaUtils.getCurrentStep(params), currStep, currStep, "select_store_code");
        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);

        // 转化为VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
    }

    /**
     * 构造结束界面
     */
    private void getPdaHtmlVoByStepEnd(final DataRow params, final DataRow result) {
        // 新建界面
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_cont_code";
        String nextStep = "scan_cont_code";
        // 上一步参数判断
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) { // 绑定目标货位
            nextStep = "scan_cont_code";
            vo.addShowButtonComponent(new String[]{"select_store_code", "lastButton" });
        } else {
            vo
                    // 显示返回选择仓库步骤的按钮
                    .addShowButtonComponent(new String[]{"select_store_code" });
        }
        // Only the visible buttons differ between the branches; the step record is the same for
        // both.
        vo.addStep(currentStep, currentStep, nextStep, "select_store_code");
        // 设置成功弹窗
        this.setSuccessDialogComponent(params, nextStep, vo);

        // 添加历史信息
        this.setHistoryInfoComponent(params, vo);

        // 转化为VueJson对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置成功弹窗
     */
    private void setSuccessDialogComponent(final DataRow params, final String currentStep, final PdaHtmlVo vo) {
        final Params tempData = new Params();
        final boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(
                params.getString("bind_storeloc"));
        if (isBindStoreloc) { // 上一步判断是否绑定目标货位
            tempData.setString("bind_storeloc", "y");  // 保持绑定目标货位
            tempData.setString("to_storeloc_code", params.getString("to_storeloc_code")); // 传递目标货位
        }
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent(new String[]{"cont_qrcode", "bind_storeloc", "to_storeloc_code" })
                .setTempData(tempData));
    }

    /**
     * 设置历史信息组件
     */
    private void setHistoryInfoComponent(final DataRow params, final PdaHtmlVo vo) {
        final DataRow contRow = params.getObject("cont_row", DataRow.class);
        final InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build().setLabel(
                        this.messageHelper.get("common.ui.pda.lastoperateinfo")) // 上次操作信息
                .setName("historyInfo")
                .addInfo(this.messageHelper.get("column.org_code"),
                        params.getString("org_code"), "org_code")
                .addInfo(this.messageHelper.get("column.cont_md_code"), contRow.getString("cont_md_code"),
                        "cont_md_code")
                .addInfo(this.messageHelper.get("column.cont_code"), contRow.getObject("cont_code"), "cont_code")
                .addInfo(this.messageHelper.get("column.src_store_code"), params.getString("src_store_code"),
                        "src_store_code")
                .addInfo(this.messageHelper.get("column.src_store_name"), params.getString("src_store_name"),
                        "src_store_name")
                .addInfo(this.messageHelper.get("column.to_store_code"), params.getString("to_store_code"),
                        "to_store_code")
                .addInfo(this.messageHelper.get("column.to_store_name"), params.getString("to_store_name"),
                        "to_store_name")
                .addInfo(this.messageHelper.get("column.cont_md_name"), contRow.getString("cont_md_name"),
                        "cont_md_name")
                .addInfo(this.messageHelper.get("column.cont_md_type"),
                        this.columnMapHelper.getColumnValueName("cont_md_type", contRow.getInt("cont_md_type")),
                        "cont_md_type");
        // The target location appears in the history only under the same bind_storeloc = y test
        // used by the other screens.
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
            // 目标货位
            historyInfoComponent.addInfo(this.messageHelper.get("column.wms_to_storeloc_code"), PdaUtils.getStringOrBlank(
                    params, "to_storeloc_code"), "to_storeloc_code");
        }
        // Added as an info component, separate from the success dialog, so the last-operation
        // details appear on the end screen.
        vo.addInfoComponent(historyInfoComponent);
    }
}
