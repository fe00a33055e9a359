/*
 * Drives a forklift PDA flow that unbinds an empty pallet (LPN) from its storage location in three
 * pages: choose an org, scan the LPN, then see a success page. unbindByLpn dispatches on the
 * current step in params and calls the injected WmsEmptyLpnStorelocBindService to check and save.
 * A private builder then renders the next page into result through
 * PdaUtils.convertToStepVueJsonObj. The params row is the shared state: the org_code chosen first
 * is read back on the scan and end pages. When the user may select exactly one org, the org page
 * is skipped and the flow goes straight to scanning.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.putinmanage.WmsEmptyLpnStorelocBindService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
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

public class WmsPdaEmptyLpnStorelocUnbindVoService extends BaseService {

    @Autowired
    private WmsEmptyLpnStorelocBindService wmsPdaEmptyLpnStorelocService;

    /**
     * @param params 参数集
     * @return result
     * @description 入库-叉车-空托-解绑货位-PDA版
     */
    public DataRow unbindByLpn(final DataRow params, final DataRow result) {

        // Each call handles one submitted step and fills result with the page for the next one; an
        // unknown step leaves result as it came in.
        switch (PdaUtils.getCurrentStep(params)) {
        case "start":
            getPdaHtmlVoByStartStep(params, result);
            // In the single-org case the start builder has already written org_code and moved
            // current_step to select_org_code without rendering a page, so recursing on the same
            // params runs that branch and returns the LPN scan page in this one request.
            if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                return this.unbindByLpn(params, result);
            }
            break;
        case "select_org_code":
            this.wmsPdaEmptyLpnStorelocService.checkStepOrgCode(params);
            getPdaHtmlVoByStepScanLpn(params, result);
            break;
        // Both checks run before saveUnBindContainer, and the end page is built only after the
        // save returns.
        case "scan_lpn":
            this.wmsPdaEmptyLpnStorelocService.unbindCheckStepScanLpn(params);
            this.wmsPdaEmptyLpnStorelocService.unBindTotalControlCheck(params);
            this.wmsPdaEmptyLpnStorelocService.saveUnBindContainer(params);
            getPdaHtmlVoByStepEnd(params, result);
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Runs the ims_org data check with argument 3L, the same call the single-org path makes;
     * unbindByLpn uses the injected service's checkStepOrgCode rather than this method.
     */
    public void checkStepOrgCode(DataRow params) {
        this.checkHelper.checkData("ims_org", params, 3L);
    }

    /**
     * 获取叉车版-空托解绑货位-页面
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Exactly one selectable org triggers the skip; zero or several fall through to the
        // selector form.
        final Collection<String> orgCodes = this.authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            // These fields stand in for what the selector form would submit: the single org, the
            // skip flag that unbindByLpn tests, and the step pair that makes the recursive call
            // run select_org_code with scan_lpn next.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            this.checkHelper.checkData("ims_org", params, 3L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            return;
        }
        final FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(this.messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y").setValueType("s")

                );
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_org_code";
        final String nextStep = "scan_lpn";
        // Arguments are last, current, next and return step, as in the scan builder, so on this
        // page back and return both stay on select_org_code.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // setButtonComponent switches on the step recorded by addStep, so it must come after it.
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取托盘码
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        final FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("column.pack_lpn")))
                        .setName("lpn")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        final InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"));
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_lpn";
        // Next equals current, so every scan posts back to the scan_lpn branch and pallets can be
        // unbound one after another.
        final String nextStep = "scan_lpn";
        final String lastStep = "select_org_code";
        final String returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        setButtonComponent(vo);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    /**
     * @param result 返回数据
     * @description 更新最后解绑的信息面板
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // store_code and storeloc_code are not written by this class; the panel shows whatever the
        // scan_lpn service calls left in params.
        final InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(this.messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(this.messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
                .addInfo(this.messageHelper.get(this.messageHelper.getColumn("pack_lpn")), params.getString("lpn"));
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_lpn";
        // 主步骤信息
        vo.addStep("scan_lpn", currentStep, currentStep, "scan_lpn");

        vo.addInfoComponent(historyInfoComponent);
        // 弹窗组件
        vo.setDialogComponent(new ScanTipComponentHandler()
                .build()
                .setTag("scanTip")
                .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .addClearComponent(new String[]{"lpn"})
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取页面的按钮组件状态
     *
     * @param vo 步骤参数
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        switch (vo.getStepModel().getCurrentStep()) {
        // On the org page only nextButton is visible; returnButton and lastButton are added
        // hidden.
        case "select_org_code": {
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(this.messageHelper.get("common.ui.pda.selectorg"))
                    .setName("returnButton")
                    .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(this.messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton")
                            .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton")
                            .setHide("n"));
            break;
        }
        case "scan_lpn":
            // The scan page builds no buttons and only passes select_org_code to
            // addShowButtonComponent.
            vo.addShowButtonComponent(new String[]{"select_org_code"});
            break;
        default:
            break;
        }
    }

}
