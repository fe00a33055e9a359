/*
 * Drives a picking-by-storage-location flow on a PDA in three requests, chosen by the current step
 * carried in the request parameters. The start step sends a form for choosing an organisation and
 * a warehouse. The select_org_code step validates that choice and sends a scan form that echoes it
 * back. The scan_storeloc_code step validates, saves the pick and sends a success dialog. Each
 * view is built into a PdaHtmlVo and then written into result by PdaUtils.convertToStepVueJsonObj.
 * Values the user has already chosen are carried forward only through params, which later views
 * read back for display.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.putoutmanage.WmsPutOutByStorelocService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按货位拣货PDAService。
 *
 * @see WmsPdaPutOutByStorelocVoService#putOutByStoreloc(DataRow, DataRow)
 */
public class WmsPdaPutOutByStorelocVoService extends BaseService {

    /**
     * Holds all validation and persistence for this flow, so this class only orders those calls
     * and builds the view data.
     */
    @Autowired
    private WmsPutOutByStorelocService wmsPutOutByStorelocService;

    /**
     * 按货位拣货。
     *
     * @see WmsPutOutByStorelocService 按货位拣货主Service
     */
    public DataRow putOutByStoreloc(final DataRow params, final DataRow result) {
        // The step code comes from the client, which sends back whatever step the previous view
        // declared.
        final String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start": {
                // 开始步骤
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            }
            // Validation runs before any view is built, so the scan page is produced only after
            // checkOrgCodeAndStoreCode returns normally.
            case "select_org_code": {
                // 选择组织编码
                // 校验
                this.wmsPutOutByStorelocService.checkOrgCodeAndStoreCode(params);
                // 返回视图数据
                this.getPdaHtmlVoByStepScanStoreloc(params, result);
                break;
            }
            case "scan_storeloc_code": {
                // 扫描货位编码
                // 设置是否检查拣货人员权限
                params.setString("put_out_check_user_mtrl_power", "y");

                // 校验
                this.wmsPutOutByStorelocService.checkAllStep(params);

                // 保存
                this.wmsPutOutByStorelocService.saveByStorelocCode(params);
                // 返回视图数据
                this.getPdaHtmlVoByEndStep(params, result);
                break;
            }
            // An unrecognised step leaves result as the caller passed it.
            default:
                break;
        }

        return result;
    }

    /**
     * 返回视图数据（开始步骤）。
     *
     * @param params 接口参数
     * @param result 接口返回结果
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        // 构造表单组件
        final FormComponent formComponent = new FormComponentHandler().build();
        // The order of these two calls decides the order of the organisation and warehouse fields
        // in the form.
        this.addOrgSelectorComponent(formComponent);
        this.addStoreSelectorComponent(formComponent);

        // 构造Html视图数据
        final PdaHtmlVo vo = new PdaHtmlVo();
        // The start view passes select_org_code in every addStep position except the third, so the
        // form it sends is answered under the select_org_code case.
        final String currentStep = "select_org_code";
        final String nextStep = "scan_storeloc_code";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // setButtonComponent reads the step model from vo, so it has to run after addStep.
        this.setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 返回视图数据（选择组织编码步骤）。
     *
     * @param params 接口参数
     * @param result 接口返回结果
     */
    private void getPdaHtmlVoByStepScanStoreloc(final DataRow params, final DataRow result) {
        // 构造表单组件
        final FormComponent formComponent = new FormComponentHandler().build().setScanForm("y"); // 该页面使用扫描功能，设置该属性
        this.addStorelocScanComponent(formComponent);

        // 构造扫描信息组件
        final InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
        // These values are read from params, so the organisation and warehouse submitted in the
        // previous request are shown above the scan field.
        final String[] columnCodes = new String[]{"org_code", "store_code", "store_name"};
        this.scanComponentAddInfo(scanInfoComponent, params, columnCodes);

        // 构造Html视图数据
        final PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_storeloc_code";
        // The current and next step are both scan_storeloc_code, so each submit of this form is
        // dispatched to the scan case.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(params, vo);
        // This view also shows the return button, unlike the start view.
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 返回视图数据（结束步骤(拣货成功弹窗)）。
     *
     * @param params 接口参数
     * @param result 接口返回结果
     */
    private void getPdaHtmlVoByEndStep(final DataRow params, final DataRow result) {
        // 构造信息组件
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        // storeloc_code is added here because this view follows a save and echoes the location
        // that was just scanned.
        String[] infoColumnCode = new String[]{"org_code", "store_code", "store_name", "storeloc_code"};
        this.scanComponentAddInfo(historyInfoComponent, params, infoColumnCode);

        // 构造Html视图数据
        final PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_storeloc_code";
        // Uses the same step codes as the scan view, so after the dialog the client keeps
        // submitting to the scan case.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.addInfoComponent(historyInfoComponent);
        this.buildSuccessDialogComponent(vo);
        this.setButtonComponent(params, vo);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 添加组织选择组件。
     *
     * @param formComponent 表单组件
     */
    private void addOrgSelectorComponent(final FormComponent formComponent) {
        SelectorBoxComponent orgSelectorBox = new SelectorBoxComponentHandler().build();
        orgSelectorBox.setLabel(this.messageHelper.getColumn("org_code"));
        orgSelectorBox.setName("org_code");
        // The organisation field is pre-filled from the authority helper's default organisation
        // for "select"; the warehouse field is given no default.
        orgSelectorBox.setDefaultValue(this.authorityHelper.getDefOrgCode("select"));
        orgSelectorBox.setSelectorCode("ims_org");
        orgSelectorBox.setValueType("s");
        orgSelectorBox.setRequire("y");
        formComponent.addComponent(orgSelectorBox);
    }


    /**
     * 添加仓库选择组件。
     *
     * @param formComponent 表单组件
     */
    private void addStoreSelectorComponent(final FormComponent formComponent) {
        SelectorBoxComponent orgSelectorBox = new SelectorBoxComponentHandler().build();
        orgSelectorBox.setLabel(this.messageHelper.getColumn("store_code"));
        orgSelectorBox.setName("store_code");
        orgSelectorBox.setSelectorCode("bs_store");
        orgSelectorBox.setValueType("s");
        orgSelectorBox.setRequire("y");
        formComponent.addComponent(orgSelectorBox);
    }

    /**
     * 添加货位扫描组件。
     *
     * @param formComponent 表单组件
     */
    private void addStorelocScanComponent(final FormComponent formComponent) {
        InputComponent scanStorelocComponent = new TextBoxComponentHandler().build();
        scanStorelocComponent.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                this.messageHelper.getColumn("storeloc_code")));
        scanStorelocComponent.setName("storeloc_code");
        scanStorelocComponent.setRequire("y");
        scanStorelocComponent.setFocus("y");
        // Pressing enter, which a scanner may send after the code, triggers submitNextStep, so a
        // scan submits without a button press.
        scanStorelocComponent.setTriggerOverride("enter");
        scanStorelocComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanStorelocComponent);
    }

    /**
     * 构造拣货成功提示框组件。
     *
     * @param vo 返回前端的视图数据
     */
    private void buildSuccessDialogComponent(final PdaHtmlVo vo) {
        // Closing the dialog returns to scan_storeloc_code and clears storeloc_code, so the next
        // scan starts from an empty field while org_code and store_code stay set.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_storeloc_code")
                .addClearComponent("storeloc_code"));
    }

    /**
     * 扫描信息添加。
     *
     * @param infoComponent 信息组件
     * @param params        接口参数
     * @param columnCodes   字段编码
     */
    private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            // Each label is the localized column name and each value is whatever params holds
            // under the same code.
            infoComponent.addInfo(this.messageHelper.getColumn(columnCode), params.getObject(columnCode));
        }
    }

    /**
     * 添加按钮组件
     */
    private void setButtonComponent(final DataRow params, final PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // Both buttons are added hidden on every view; only the check below unhides one of them.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.selectorg"))
                        .setName("returnButton")
                        .setHide("y"));
        // The next button is shown only when the step model reports select_org_code. The start
        // view always meets this because it passes that code in every position but the third. For
        // example, the start view gets a visible next button, while the scan view and the success
        // view leave it hidden.
        if ("select_org_code".equals(currentStep)) {
            vo.addShowButtonComponent("nextButton");
        }
    }
}
