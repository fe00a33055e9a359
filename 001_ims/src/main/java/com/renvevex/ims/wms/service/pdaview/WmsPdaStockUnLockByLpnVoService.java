/*
 * Runs a PDA step wizard that unlocks stock by LPN. saveStockUnLockByLpn sends each request to one
 * step: the service checks a chosen org before the scan page is built, and a scanned LPN is
 * checked and then saved before the result page is built. With exactly one selectable org, the
 * start builder fills org_code, checks it and calls the entry method itself to render the scan
 * page. Every page builder finishes by turning its PdaHtmlVo into result through PdaUtils.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsStockUnLockByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *  PDA-WMS库存管理-按LPN解锁
 */
public class WmsPdaStockUnLockByLpnVoService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsStockUnLockByLpnService wmsStockUnLockByLpnService;

    /**
     * 按LPN解锁
     *
     * @param params 参数
     * @param result 返回结果
     * @return 返回结果
     */
    public DataRow saveStockUnLockByLpn(DataRow params, DataRow result) {
        // A step name that matches no case returns result with no page built.
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                //开始
                getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                //选择库存组织步骤
                wmsStockUnLockByLpnService.checkStepOrgCode(params);
                getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn":
                //扫描LPN后
                //按LPN解锁
                params.setString("stock_un_lock_check_user_mtrl_power", "y");
                // The check runs before the save. The end page reads lpn and lpn_type from params,
                // while the scan form submits lpn_qrcode.
                wmsStockUnLockByLpnService.checkStepScanLpn(params);
                wmsStockUnLockByLpnService.saveStockUnLockData(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 获得到开始步骤的PDA页面
     */
    @SuppressWarnings("DuplicatedCode")
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        //判断是否出现选择组织组件
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // Exactly one org takes the shortcut. Zero orgs or more than one render the selector.
        if (orgCodes.size() == 1) {
            //如果只有一个值可选择的情况下
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            //校验填入的字段是否合法
            wmsStockUnLockByLpnService.checkStepOrgCode(params);
            // These markers send the recursive call below into the select_org_code case. That case
            // runs checkStepOrgCode again and builds the scan page.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            //进入下一步查询
            saveStockUnLockByLpn(params, result);
            // result was already filled by the recursive call, so building the selector page here
            // would overwrite it.
            return;
        }
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org").setRequire("y").setValueType("s"));
        //PdaHtmlVo类
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // The step model makes select_org_code current, and setButtonComponent reads that to
        // unhide nextButton.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        //参数转化为Json返回给前端
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描步骤的PDA页面
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        //获取该步骤PDA信息组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
        // The scan page shows the chosen org_code above the input.
        scanComponentAddInfo(scanInfoComponent, params, new String[]{"org_code"});
        //PdaHtmlVo类
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        vo.setFormComponent(getScanLpnComponent());
        vo.addInfoComponent(scanInfoComponent);
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        setButtonComponent(vo, params);
        PdaUtils.addShowReturnButton(vo, params);
        //参数转化为Json返回给前端
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    /**
     * 结束步骤的PDA页面
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");

        scanComponentAddInfo(historyInfoComponent, params, new String[]{"org_code", "lpn"});
        // lpn_type is stored as an int in params and mapped to its display name for the lpn_type
        // column.
        String lpnTypeName = columnMapHelper.getColumnValueName("lpn_type", params.getInt("lpn_type"));
        historyInfoComponent.addInfo(messageHelper.getColumn("lpn_type"), lpnTypeName);
        //PdaHtmlVo类
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        // This is the same step model as the scan page, so the next scan runs another unlock
        // without choosing the org again.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.addInfoComponent(historyInfoComponent);
        setDialogComponent(params, vo);
        setButtonComponent(vo, params);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取PDA功能页面按钮组件
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // Both buttons are always added hidden. returnButton jumps to select_org_code through
        // skipToStep, and only the org page unhides nextButton.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"));

        if ("select_org_code".equals(currentStep)) {
            vo.addShowButtonComponent(new String[]{"nextButton"});
        }

    }

    /**
     * 加载PDA信息组件
     *
     * @param infoComponent 信息组件句柄
     * @param params        操作的参数
     * @param columnCodes   列名code
     */
    private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            // The label comes from the column's message and the value is taken as-is from params
            // under the same key.
            infoComponent.addInfo(messageHelper.getColumn(columnCode), params.getObject(columnCode));
        }
    }

    /**
     * 获取扫描LPN的表单组件
     */
    private FormComponent getScanLpnComponent() {
        // The single scan field is lpn_qrcode. Pressing enter triggers submitNextStep, which sends
        // it to the scan_lpn step.
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent lpnInputComponent = new TextBoxComponentHandler().build();
        lpnInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")}));
        lpnInputComponent.setName("lpn_qrcode");
        lpnInputComponent.setRequire("y");
        lpnInputComponent.setFocus("y");
        lpnInputComponent.setTriggerOverride("enter");
        lpnInputComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(lpnInputComponent);
        return formComponent;
    }

    /**
     * 绑定提示信息组件
     *
     * @param params 参数
     * @param vo     PDA页面对象
     */
    private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
        // After a successful unlock, the dialog jumps back to scan_lpn and clears lpn_qrcode,
        // ready for the next LPN.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn")
                .addClearComponent(new String[]{"lpn_qrcode"}));
    }
}
