/*
 * Runs a handheld viscosity test in steps: pick an org, scan an LPN, enter a vi_value, then see
 * the result. saveByLpn checks the submitted step name in params and calls the matching service
 * check before building the next page. The scan check leaves the LPN details in params for the
 * value-entry page, and the final branch checks everything, saves, and shows history with a pass
 * or fail dialog. When the user may access exactly one org, the start step picks it, checks it and
 * calls saveByLpn again to go straight to the scan page. Confirm exceptions are turned into a
 * confirm reply.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSgCommonService;
import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsStickTestService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA粘度测试交互
 */
public class WmsPdaSgStickTestVoService extends BaseService {

    @Autowired
    private WmsStickTestService wmsStickTestService;

    /**
     * Turns numeric sp_stat codes into display names for the value-entry page.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private WmsSgCommonService wmsSgCommonService;

    /**
     * 保存 库存页对应页面
     */
    public DataRow saveByLpn(DataRow params, DataRow result) {
        // The submitted page's own step name picks the branch; an unmatched step returns result
        // unchanged.
        String currentStep = PdaUtils.getCurrentStep(params);

        try {
            switch (currentStep) {
                case "start":
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    // 校验机构
                    wmsStickTestService.checkImsOrgData(params);
                    this.getPdaHtmlVoByScanLpnStep(params, result);
                    break;
                case "scan_lpn":
                    // The value-entry page then reads lpn, store_code, sp_stat, sr_date, elapsed
                    // times and material fields from params, so they must be there after this
                    // check.
                    wmsStickTestService.checkLpn(params);
                    this.getPdaHtmlVoByTestValueStep(params, result);
                    break;
                case "stick_test_value":
                    // All checks run before saveByLpn, so a confirm exception from them leaves
                    // nothing saved.
                    wmsStickTestService.checkAllStep(params);
                    wmsStickTestService.saveByLpn(params);
                    getPdaHtmlVoByEndStep(params, result);
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 构造选择机构页面
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodeList = authorityHelper.getOrgList("select");
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";

        // Exactly one org skips the selector; with zero or several orgs the selector page is built
        // instead.
        if (orgCodeList.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            // 取唯一的机构
            String orgCode = CoreUtils.getAnyOne(orgCodeList);
            params.setString("org_code", orgCode);

            // 直接校验  并下一步
            wmsStickTestService.checkImsOrgData(params);

            // 直接进行下一步吧
            params.setString("current_step", currentStep);
            params.setString("next_step", nextStep);
            saveByLpn(params, result);
            return;
        }

        FormComponent formComponent = new FormComponentHandler()
                .build().setName(PdaConstants.PDA_FORM);
        wmsSgCommonService.addImsOrgSelector(formComponent);


        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // 设置按钮
        setButtonComponent(vo);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描LPN页面
     */
    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setFormComponent(wmsSgCommonService.getScanLpnFormComponent());
        InfoComponent scanInfoComponent = wmsSgCommonService.buildScanInfoComponent(params, "org_code");
        vo.addInfoComponent(scanInfoComponent);

        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        String nextStep = "stick_test_value";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        // 设置按钮
        setButtonComponent(vo);
        // setButtonComponent shows no button for scan_lpn, so the return-to-org button is shown
        // here.
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * The value-entry page has a required numeric vi_value box that submits on Enter, plus an info
     * block describing the scanned LPN.
     */
    private void getPdaHtmlVoByTestValueStep(DataRow params, DataRow result) {
        // 构造输入粘度值页面
        FormComponent formComponent = new FormComponentHandler()
                .build().setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("vi_value")))
                        .setName("vi_value")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setValueType("n")
                        .setTag("number")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build().setName("scanInfo");
        scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), params.getObject("lpn"));
        scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), params.getObject("store_code"));
        // sp_stat decides the extra lines: 0 or 6 add the status name; 1 adds the rewarm date and
        // time; 3 adds the stir date and time. For example, 3 shows sr_date formatted plus
        // already_stir_time, while 2 adds nothing.
        int spStat = params.getInt("sp_stat");
        if (6 == spStat
                || 0 == spStat) {
            String spStatName = columnMapHelper.getColumnValueName("sp_stat", spStat);
            scanInfoComponent.addInfo(messageHelper.getColumn("sr_stat"), spStatName);
        }

        if (1 == spStat) {
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.0718"), formatHelper.formatDateTime(params.getDate("sr_date")));
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.0716"), params.getString("already_rewarm_time"));
        }

        if (3 == spStat) {
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.0719"), formatHelper.formatDateTime(params.getDate("sr_date")));
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.0720"), params.getString("already_stir_time"));
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getObject("mtrl_code"));
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), params.getObject("mtrl_name"));
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), params.getObject("mtrl_desc"));


        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "stick_test_value";
        // Next step equals current step, so submitting a value reaches the stick_test_value branch
        // that checks and saves.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
        // 构造交互页面提示并输出到前台
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn";
        String currentStep = "stick_test_value";
        vo.addStep(lastStep, currentStep, currentStep, lastStep);

        InfoComponent historyInfoComponent = wmsSgCommonService.buildHistoryInfoComponent(params, "org_code", "store_code", "lpn", "vi_value", "test_result", "mtrl_code", "mtrl_name", "mtrl_desc");

        // This second addStep names scan_lpn as the next step, unlike the first call.
        vo.addStep(lastStep, currentStep, lastStep, lastStep);
        vo.addInfoComponent(historyInfoComponent);


        setDialogComponent(params, vo);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    private void setDialogComponent(DataRow params,PdaHtmlVo vo){

        // Read from params after the save: a pass jumps back to scan_lpn and clears lpn_qrcode for
        // a new scan, while a fail shows an error and returns to stick_test_value so a value can
        // be entered again for the same LPN.
        boolean isPass = params.getString("is_pass").equals("y");

        String message =isPass? messageHelper.get("common.ui.pda.operatesuccess"):messageHelper.get("wms.msg.0736");

        String dialogType = isPass? "success": "error";
        String skipStep =isPass? "scan_lpn": "stick_test_value";
        vo.setDialogComponent( new ScanTipComponentHandler()
                .build()
                .setTag("scanTip")
                .setMessage(message)
                .setType(dialogType)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(skipStep)
                .addClearComponent(isPass?"lpn_qrcode":null)
        );
    }

    /**
     * 设置按钮
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();

        // All three buttons are added hidden on every page; the switch below only chooses which to
        // show.
        vo.addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                .setName("returnButton").setHide("y")
                .setTrigger("click").setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_org_code"))
                .addButtonComponent(new ButtonComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("y"));
        switch (currentStep) {
            case "select_org_code":
                // The org page shows only next; the value-entry page, and the result page that
                // shares its step name, show only last; other steps show none here.
                vo.addShowButtonComponent("nextButton");
                break;
            case "stick_test_value":
                vo.addShowButtonComponent("lastButton");
                break;
            default:
                break;
        }
    }

}
