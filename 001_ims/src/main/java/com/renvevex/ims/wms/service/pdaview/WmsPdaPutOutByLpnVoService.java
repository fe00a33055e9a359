/*
 * Drives a PDA screen for putting stock out by scanning an LPN. putOutByLpn reads the step the
 * client sends, calls WmsPutOutByLpnService for checks and the save, and fills result with the
 * screen that follows. The start screen asks for an organisation and is skipped when the user can
 * select exactly one. select_org_code validates the organisation and shows the scan form; scan_lpn
 * checks, saves and shows a summary with a tip that returns to scan_lpn, so scans repeat until the
 * user goes back. Each screen builder calls addStep before setButtonComponent, which reads the
 * current step from the vo.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.putoutmanage.WmsPutOutByLpnService;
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
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaPutOutByLpnVoService extends BaseService {

    @Autowired
    private WmsPutOutByLpnService wmsPutOutByLpnService;

    /**
     * 按库架位LPN出库
     *
     * @param params
     * @param result
     * @return DataRow
     */
    public DataRow putOutByLpn(DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        // There is no default branch, so an unknown step leaves result untouched; no exception is
        // caught here, so failures from checks or the save propagate.
        switch (currentStep) {
            case "start": // 开始步骤
                getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code": // 维护组织选择步骤
                wmsPutOutByLpnService.checkImsOrgData(params);
                getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn": // 扫描LPN
                // Set only on this step, before the check, so checkStepScanLpn and saveDataByLpn
                // both see the material-permission flag.
                params.setString("put_out_check_user_mtrl_power", "y");
                wmsPutOutByLpnService.checkStepScanLpn(params);
                // The save runs only after the check passes; the end screen then reads its summary
                // from the same params.
                wmsPutOutByLpnService.saveDataByLpn(params);
                getPdaHtmlVoByEndStep(params, result);
                break;
        }
        return result;
    }

    /**
     * 开始步骤获取PdaHtmlVo并转JsonObj
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // The screen's own step and back target are both select_org_code, so submitting it runs
        // the organisation check case.
        vo.addStep(currentStep, currentStep, nextStep, currentStep); // 构建步骤
        vo.setFormComponent(buildOrgSelectorBoxComponent()); // 设置表单组件
        setButtonComponent(params, vo); // 设置底部按钮
        // 转vo为json对象，并将vo传送到前端
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        // Runs after result is filled: when the skip applies, its re-entry writes the next screen
        // into the same result; otherwise the organisation screen stands.
        skipToNextStepByAuthority(params, result, vo); // 根据权限跳过步骤
    }

    /**
     * 扫描LPN步骤获取PdaHtmlVo并转JsonObj
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
        scanComponentAddInfo(scanInfoComponent, params, new String[]{"org_code"});

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        // Next step equals current, keeping the PDA in the scan_lpn loop; back leads to
        // select_org_code.
        vo.addStep(lastStep, currentStep, currentStep, lastStep); // 构建步骤
        vo.setFormComponent(buildScanLpnComponent()); // 设置表单组件
        vo.addInfoComponent(scanInfoComponent); // 添加信息框

        setButtonComponent(params, vo); // 设置底部按钮
        PdaUtils.addShowReturnButton(vo, params); // 添加后退按钮
        // 转vo为json对象，并将vo传送到前端
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 结束步骤获取PdaHtmlVo并转JsonObj
     */
    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
        // 构建上一次操作信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        scanComponentAddInfo(historyInfoComponent, params,
                new String[]{"org_code", "store_code", "store_name", "lpn"});
        // scan_lpn_type 1 adds quantity and material rows; any other type shows only organisation,
        // store and LPN.
        if (params.getInt("scan_lpn_type") == 1) {
            scanComponentAddInfo(historyInfoComponent, params,
                    new String[]{"lpn_qty", "mtrl_code", "mtrl_name", "mtrl_desc"});
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        vo.addStep(lastStep, currentStep, currentStep, lastStep); // 构建步骤
        vo.addInfoComponent(historyInfoComponent); // 添加信息框
        buildSuccessDialogComponent(vo); // 提示
        setButtonComponent(params, vo); // 设置底部按钮
        PdaUtils.addShowReturnButton(vo, params); // 添加后退按钮
        // 转vo为json对象，并将vo传送到前端
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 构建组织选择框
     *
     * @return
     */
    private FormComponent buildOrgSelectorBoxComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setName(PdaConstants.PDA_FORM);

        SelectorBoxComponent orgSelectorBox = new SelectorBoxComponentHandler().build();
        orgSelectorBox.setLabel(messageHelper.getColumn("org_code"));
        orgSelectorBox.setName("org_code");
        orgSelectorBox.setDefaultValue(authorityHelper.getDefOrgCode("select"));
        orgSelectorBox.setSelectorCode("ims_org");
        orgSelectorBox.setValueType("s");
        orgSelectorBox.setRequire("y");

        formComponent.addComponent(orgSelectorBox);
        return formComponent;
    }

    private FormComponent buildScanLpnComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");

        InputComponent lpnInputComponent = new TextBoxComponentHandler().build();
        lpnInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")));
        lpnInputComponent.setName("lpn_qrcode");
        lpnInputComponent.setRequire("y");
        lpnInputComponent.setFocus("y");
        lpnInputComponent.setTriggerOverride("enter");
        lpnInputComponent.setAfterToolBtnFnOverride("submitNextStep");

        formComponent.addComponent(lpnInputComponent);
        return formComponent;
    }

    /**
     * 构建成功提示
     * @param vo
     */
    private void buildSuccessDialogComponent(PdaHtmlVo vo) {
        // Clears lpn_qrcode and skips back to scan_lpn, so the next scan starts with an empty
        // field.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn")
                .addClearComponent(new String[]{"lpn_qrcode"}));
    }

    /**
     * 设置底部按钮
     *
     * @param params
     * @param vo
     */
    private void setButtonComponent(DataRow params, PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // Both buttons are created hidden on every screen; nextButton is revealed only on
        // select_org_code.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton").setHide("y")) // 下一步按钮
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton")
                        .setHide("y")); // 组织选择按钮

        if ("select_org_code".equals(currentStep)) {
            vo.addShowButtonComponent(new String[]{"nextButton"});
        }
    }

    /**
     * 添加信息框数据
     *
     * @param infoComponent
     * @param params
     * @param columnCodes
     */
    private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            // The label comes from the column name and the value straight from params, in the
            // order of columnCodes; no presence check is made.
            infoComponent.addInfo(messageHelper.getColumn(columnCode), params.getObject(columnCode));
        }
    }

    /**
     * 根据权限跳过步骤
     *
     * @param params
     */
    private void skipToNextStepByAuthority(DataRow params, DataRow result, PdaHtmlVo vo) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // The organisation screen is skipped only when the user has exactly one organisation for
        // select; with zero or several, the built screen stays.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            // With a single entry, getAnyOne can only return that organisation.
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            // Takes current_step (select_org_code) and next_step (scan_lpn) from the vo just
            // built, then re-enters putOutByLpn with the same params and result, as if the user
            // had submitted the organisation screen.
            params.setString("current_step", vo.getStepModel().getCurrentStep());
            params.setString("next_step", vo.getStepModel().getNextStep());
            putOutByLpn(params, result);
        }
    }
}
