/*
 * Drives a step-by-step PDA screen flow that binds a scanned LPN's lot stock to a storage
 * location. The public entry method reads the current step from the request row and calls the bind
 * service to check, query or save. It then has one of the screen builders turn a PdaHtmlVo into
 * step JSON, which it writes into the result row. The overridden hooks supply the buttons, form
 * and info blocks that the inherited scan-LPN and scan-location builders call back into. Their
 * output depends on flags in params, chiefly the skip-org flag and whether the next step is
 * recommend_storeloc. Each normal pass ends by trimming the cached pda_data to the columns the
 * flow keeps.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 功能描述：按批次绑定库位的Vo层的PDA交互处理类
 */
public class WmsPdaStorelocBindByLotnoVoService extends BaseWmsPdaStorelocVoService {

    /**
     * Used only to format each material row's scfm_date as a date-time on the info panels.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Returns the same result row it was given, filled with the next screen. The params row is
     * both read and written by the service calls, so later calls in a step see what earlier ones
     * put there. For example, a request with current_step "scan_lpn" and no next_step queries the
     * LPN's stock and returns the scan-location screen.
     */
    public DataRow storelocBindByLotno(DataRow params, DataRow result){
        String currentStep = PdaUtils.getCurrentStep(params);

        // 初始化PdaStepModel对象，用于管理步骤信息，指定当前步骤和返回步骤
        PdaStepModel stepModel = new PdaStepModel();
        // The step just submitted becomes the new screen's last step, so the client can go back to
        // it.
        stepModel.setLastStep(currentStep);
        // Every screen built from this step model can return to organization selection, whatever
        // the current step.
        stepModel.setReturnStep("select_org_code");

        // A ClientConfirmException from any service call or builder below stops the step, and a
        // confirmation screen is returned instead.
        try {
            // 根据当前步骤执行相应操作
            switch (currentStep) {
                // The start step calls no service; it only renders the organization selection
                // screen, with LPN scanning as the following step.
                case "start":
                    // 开始步骤，设置下一步为选择组织步骤
                    stepModel.setCurrentStep("select_org_code");
                    stepModel.setNextStep("scan_lpn");
                    // 获取根据开始步骤的PDA交互对象并填充结果
                    getPdaHtmlVoByStartStep(stepModel, params, result);
                    break;

                // The org and warehouse choice is validated before anything is built, so a failing
                // check never reaches the scan-LPN screen.
                case "select_org_code":
                    // 选择组织步骤，检查所选组织和仓库代码
                    wmsStorelocBindService.checkSelectOrgAndStoreCode(params);
                    // 设置下一步为扫描LPN步骤
                    stepModel.setCurrentStep("scan_lpn");
                    stepModel.setNextStep("scan_storeloc_code");
                    // 根据下一步为扫描LPN填充PDA交互对象
                    getPdaHtmlVoByStepScanLpn(stepModel, params, result);
                    break;

                // The permission flag is set before the branch, so it is on params whichever
                // branch runs.
                case "scan_lpn":
                    // 扫描LPN步骤
                    params.setString("is_check_user_mtrl_power_by_put_in","y");
                    String nextStep = PdaUtils.getNextStep(params);
                    // A next step of recommend_storeloc means the LPN is scanned to get a location
                    // suggestion rather than to bind. No stock is queried then, and the plain LPN
                    // form is shown again.
                    if ("recommend_storeloc".equals(nextStep)){
                        // 推荐库位步骤，设置当前步骤
                        stepModel.setCurrentStep("recommend_storeloc");
                        // 设置下一步为扫描LPN步骤
                        stepModel.setNextStep("scan_lpn");
                        // 根据扫描LPN步骤填充PDA交互对象
                        getPdaHtmlVoByStepScanRecLpn(stepModel, params, result);
                        // The flag is set only after the screen has been built, so the builders
                        // above do not see it. It is removed again when the recommend_storeloc
                        // step completes.
                        params.setString("is_recommend","y");
                    }else {
                        // 查询LPN库存
                        wmsStorelocBindService.queryLpnStockForLotnoByScanLpn(params);
                        // 设置下一步为扫描库位步骤
                        stepModel.setCurrentStep("scan_storeloc_code");
                        // The location scan that follows loops back to LPN scanning.
                        stepModel.setNextStep("scan_lpn");
                        // 获取根据扫描库位步骤的PDA交互对象并填充结果
                        getPdaHtmlVoByStepScanStorelocCode(stepModel, params, result);
                    }
                    break;
                // Asks the service for a location suggestion for the scanned LPN, then rebuilds
                // the scan-LPN screen, which includes the recommendation info block.
                case "recommend_storeloc":
                    // 推荐库位步骤，根据LPN推荐库位
                    wmsStorelocBindService.recommendStorelocByLpn(params);
                    // 设置下一步为扫描LPN步骤
                    stepModel.setCurrentStep("scan_lpn");
                    stepModel.setNextStep("scan_lpn");
                    // 获取根据扫描LPN步骤的PDA交互对象并填充结果
                    getPdaHtmlVoByStepScanLpn(stepModel, params, result);
                    // Clears the flag set by the scan_lpn recommend branch once the recommend
                    // round has rendered.
                    params.remove("is_recommend");
                    break;
                // The stock query runs again so that the check and the save work on stock for the
                // LPN now in params. The location check must pass before savaBindByLotno runs.
                // getStockInfo follows the save, so the end screen shows figures read after
                // binding.
                case "scan_storeloc_code":
                    // 扫描库位步骤
                    // 获取库存
                    wmsStorelocBindService.queryLpnStockForLotnoByScanLpn(params);
                    // 检查库位代码
                    wmsStorelocBindService.checkStorelocCodeForBindByLot(params);
                    // 保存按批次绑定库位
                    wmsStorelocBindService.savaBindByLotno(params);
                    // 获取库存信息
                    wmsStorelocBindService.getStockInfo(params);
                    // 获取交互对象并填充结果
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                // An unknown step builds no screen and goes straight to the cache cleanup.
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // Returns before clearParamsCacheByStep, so a confirmation response keeps its pda_data
            // untrimmed.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        // Runs only on the non-exception path, and works on the pda_data row found in result, not
        // on params itself.
        clearParamsCacheByStep(result);
        return result;
    }


    /**
     * 功能描述：根据步骤情况清理params参数
     * @param result 返回结果，其中pda_data为需要清理的params参数
     */
    protected void clearParamsCacheByStep(DataRow result) {
        // 获取params参数
        DataRow params = result.getObject("pda_data",DataRow.class);
        // 获取所需要保留的列并转化为ArrayList
        List<String> needColumnsList = new ArrayList<>(this.getNeedColumnsList());
        // 调用父类的方法清理params参数
        super.clearParamsCacheByNeedColumns(params, needColumnsList);
    }

    /**
     * Lets the org screen be bypassed by rewriting params to look like a submitted select_org_code
     * step and passing them back through storelocBindByLotno. The org and warehouse check
     * therefore still runs, and the scan-LPN screen lands in result. The skip flag set here is
     * what the button hooks below test.
     */
    protected void skipSelectOrgStep(DataRow params, DataRow result) {
        // 标注跳过组织选择步骤
        params.setString("select_org_skip_to_next","y");
        // 设置当前步骤为选择组织
        params.setString("current_step","select_org_code");
        // 设置下一步为扫描LPN
        params.setString("next_step","scan_lpn");
        // 按批次绑定库位的主方法
        storelocBindByLotno(params, result);
    }

    /**
     * Called while the scan-LPN screen is built. When the org step is skipped, the buttons are
     * created here, with the org button hidden, unless the screen is the recommend scan. Otherwise
     * buttons are only shown by name, and the recommend button is left out while recommending.
     */
    @Override
    protected void setButtonByStepScanLpn(PdaHtmlVo vo, DataRow params) {
        // 判断是否跳过选择组织步骤
        boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
        if (isSkipSelectOrg){
            // 添加选择组织按钮,隐藏按钮,并设置标签
            if (!"recommend_storeloc".equals(PdaUtils.getNextStep(params))){
                // Last and next are built hidden and the recommend button visible; clicking it
                // submits with recommend_storeloc as the target step.
                vo.addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(this.getLabelMsgByStepSelectOrg()).setName("selectOrgButton")
                                .setHide("y").setTrigger("click")
                                .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
                        // 添加上一步按钮,隐藏按钮,并设置标签
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton").setHide("y"))
                        // 添加下一步按钮,隐藏按钮,并设置标签
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton").setHide("y"))
                        // 添加推荐库位按钮
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0218"))
                                .setName("recommend_storeloc").setHide("n").setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep").setSkipToStep("recommend_storeloc"));
            }
        }else {
            // During a recommend scan only the org button is shown, so recommending cannot be
            // started again from that screen.
            if ("recommend_storeloc".equals(PdaUtils.getNextStep(params))){
                // 添加显示按钮
                vo.addShowButtonComponent("selectOrgButton");
            }else {
                // 添加显示按钮
                vo.addShowButtonComponent("selectOrgButton", "recommend_storeloc");
            }
        }
    }
    /**
     * The location-scan screen always offers the last-step button; the org button is shown only
     * when the org step was not skipped.
     */
    @Override
    protected void setScanStorelocCodeStepButton(PdaHtmlVo vo, DataRow params) {
        // 判断是否跳过选择组织步骤
        boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
        if (isSkipSelectOrg){
            // 添加显示按钮 上一步
            vo.addShowButtonComponent("lastButton");
        }else {
            // 添加显示按钮 选择组织|上一步
            vo.addShowButtonComponent("selectOrgButton", "lastButton");
        }
    }

    /**
     * Builds the scan screen used in recommend mode. It holds a required, focused LPN or pack QR
     * text box whose Enter key submits, the org code, the recommendation block and the buttons.
     * All of this is written to result under the step model's current step.
     */
    protected void getPdaHtmlVoByStepScanRecLpn(PdaStepModel stepModel, DataRow params, DataRow result) {
        // 创建form组件对象
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                new Object[] {messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")}))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // 创建info组件对象
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo");
        // 获取根据步骤添加信息的组件对象
        this.getInfoComponentByStepScanLpn(scanInfoComponent, params);
        // 创建PdaHtmlVo对象并设置form组件和info组件
        PdaHtmlVo vo = new PdaHtmlVo();
        // The step model carries the last, current, next and return steps set by the caller.
        vo.addStep(stepModel);
        // 添加form组件
        vo.setFormComponent(formComponent);
        // 添加info组件
        vo.addInfoComponent(scanInfoComponent);
        // 根据步骤填充其他PdaHtmlVo对象信息的方法
        this.setOtherVoInfoByStepScanLpn(vo, params);
        // 设置按钮组件
        this.setButtonComponent(vo, params);
        // 转换为步骤Vue JSON对象
        PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
    }

    /**
     * Passes a new row to the parent rather than params, so the parent sees only a label, and only
     * in recommend mode. In the normal case it receives an empty row.
     */
    @Override
    protected BaseComponent getFormComponentByStepScanLpn(DataRow params){
        DataRow componentParams = new DataRowImpl();
        String nextStep = PdaUtils.getNextStep(params);
        if ("recommend_storeloc".equals(nextStep)){
            // 设置组件标签为扫描LPN或包装LPN二维码文字提示
            componentParams.setString("label",
                    messageHelper.getAsFormat("common.ui.pda.pleasescan",
                            new Object[]{messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")}));
        }
        return super.getFormComponentByStepScanLpn(componentParams);
    }

    /**
     * The scan-LPN info block shows only the selected org code.
     */
    @Override
    protected void getInfoComponentByStepScanLpn(InfoComponent scanInfoComponent, DataRow params){
        // 向扫描信息组件添加信息组织代码
        scanInfoComponent.appendScanInfo(messageHelper.get("column.org_code"),
                params.getString("org_code"),
                "org_code");
    }

    @Override
    protected void setOtherVoInfoByStepScanLpn(PdaHtmlVo vo, DataRow params) {
        // 创建信息组件对象
        InfoComponent recommendInfo = this.showStorelocRecommendInfo(params);
        // 添加信息组件
        vo.addInfoComponent(recommendInfo);
    }

    /**
     * Fills the location-scan info block with the LPN, batch and warehouse, and the bound and
     * unbound quantities shown as one formatted pair. Quality lines and per-material rows follow.
     */
    @Override
    protected void getInfoComponentByStepScanStorelocCode(InfoComponent scanInfoComponent, DataRow params){
        // 向扫描信息组件添加信息
        scanInfoComponent.appendScanInfo(messageHelper.getColumn("lpn"),
                        params.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("wms.msg.1521"),
                        params.getString("batch_code"), "batch_code")
                .addInfo(messageHelper.getColumn("store_code"),
                        params.getString("store_code"), "store_code")
                .addInfo(messageHelper.get("wms.msg.1525"),
                        messageHelper.getAsFormat("common.ui.pda.oneandother",
                                new Object[]{params.getString("bind_qty"), params.getString("unbind_qty")}),
                        "bind_and_unbind_qty");
        // 获取良品数量
        long goodCount = params.getLong("good_count");
        // 获取坏品数量
        long badCount = params.getLong("bad_count");
        // 获取报废数量
        long scrapCount = params.getLong("scrap_count");

        // Each of the three quality lines pairs a count with its summed quantity, and is left out
        // when the count is zero or less.
        if (goodCount > 0){
            // 如果良品数量大于0，则添加良品数量信息
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.1522"),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{goodCount, params.getString("good_sum_qty")}),
                    "good_count_and_sum_qty");

        }
        if (badCount > 0){
            // 如果坏品数量大于0，则添加坏品数量信息
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.1523"),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{params.getString("bad_count"), params.getString("bad_sum_qty")}),
                    "bad_count_and_sum_qty");
        }
        if (scrapCount > 0){
            // 如果报废数量大于0，则添加报废数量信息
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.1524"),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{params.getString("scrap_count"), params.getString("scrap_sum_qty")}),
                    "scrap_count_and_sum_qty");
        }
        // Material rows come last, after the quality lines.
        this.showMoreMtrlStockInfo(params,scanInfoComponent);
 }


    /**
     * Appends one group per row of ds_mtrl_stock, each opened by a blank row. Keys are numbered
     * from 1 so groups do not collide; for example, the second row gets mtrl_code2, mtrl_name2,
     * mtrl_desc2 and scfm_date2.
     */
    private void showMoreMtrlStockInfo(DataRow params, InfoComponent scanInfoComponent) {
        // A missing or empty table adds nothing to the block.
        if (params.existsAndNotEmpty("ds_mtrl_stock")){
            DataTable dsMtrlStock = params.getObject("ds_mtrl_stock",DataTable.class);
            int i = 0;
            for (DataRowImpl drMtrlStock : dsMtrlStock.getRows()) {
                i++;
                // The counter is advanced before use, so the first group's suffix is 1, not 0.
                int index = i;
                scanInfoComponent.addInfoBlankRow()
                        .addInfo(messageHelper.getColumn("mtrl_code"),drMtrlStock.getString("mtrl_code"),"mtrl_code"+index)
                        .addInfo(messageHelper.getColumn("mtrl_name"),drMtrlStock.getString("mtrl_name"),"mtrl_name"+index)
                        .addInfo(messageHelper.getColumn("mtrl_desc"),drMtrlStock.getString("mtrl_desc"),"mtrl_desc"+index)
                        .addInfo(messageHelper.getColumn("scfm_date"),formatHelper.formatDateTime(drMtrlStock.getDate("scfm_date")),"scfm_date"+index);
            }
        }
    }

    /**
     * The location-scan screen carries the same recommendation block as the scan-LPN screen.
     */
    @Override
    protected void setOtherVoInfoByStepScanStorelocCode(PdaHtmlVo vo, DataRow params) {
        // 创建信息组件对象
        InfoComponent recommendInfo = this.showStorelocRecommendInfo(params);
        // 添加信息组件
        vo.addInfoComponent(recommendInfo);
    }

    /**
     * Builds the success screen after a bind. It shows a last-operation panel with org, LPN,
     * batch, warehouse, location, quality lines and material rows. Its steps send the client
     * straight back to LPN scanning.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
       // 创建信息组件
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                // 上次操作信息
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                // 历史信息
                .setName("historyInfo")
                // 组织代码
                .addInfo(messageHelper.get("column.org_code"),
                        params.getString("org_code"), "org_code")
                // LPN代码
                .addInfo(messageHelper.get("column.lpn"),
                        params.getString("lpn"), "lpn");
        // The batch, warehouse and location values are read from params after the save and
        // stock-info calls have run.
        historyInfoComponent
                .addInfo(messageHelper.get("wms.msg.1521"),
                        params.getString("batch_code"), "batch_code")
                // 仓库代码
                .addInfo(messageHelper.getColumn("store_code"),
                        params.getString("store_code"), "store_code")
                // 库位代码
                .addInfo(messageHelper.get("column.storeloc_code"),
                         params.getString("storeloc_code"), "storeloc_code");

        // 获取良品数量
        long goodCount = params.getLong("good_count");
        // 获取坏品数量
        long badCount = params.getLong("bad_count");
        // 获取报废数量
        long scrapCount = params.getLong("scrap_count");

        // The same zero-skipping rule as on the location-scan panel applies to the three quality
        // lines here.
        if (goodCount > 0){
            // 如果良品数量大于0，则添加良品数量信息
            historyInfoComponent.addInfo(messageHelper.get("wms.msg.1522"),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{goodCount, params.getString("good_sum_qty")}),
                    "good_count_and_sum_qty");

        }
        if (badCount > 0){
            // 如果坏品数量大于0，则添加坏品数量信息
            historyInfoComponent.addInfo(messageHelper.get("wms.msg.1523"),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{params.getString("bad_count"), params.getString("bad_sum_qty")}),
                    "bad_count_and_sum_qty");
        }
        if (scrapCount > 0){
            // 如果报废数量大于0，则添加报废数量信息
            historyInfoComponent.addInfo(messageHelper.get("wms.msg.1524"),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{params.getString("scrap_count"), params.getString("scrap_sum_qty")}),
                    "scrap_count_and_sum_qty");
        }
        // Material groups are appended after the quality lines, each numbered from 1 as on the
        // scan panel.
        showMoreMtrlStockInfo(params,historyInfoComponent);

        // 创建PdaHtmlVo对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置上一步为扫描库位步骤，当前步骤为扫描LPN步骤，并添加到vo中
        String lastStep = "scan_storeloc_code";
        // The success dialog's skip target and the JSON step both use this value, so once the
        // dialog closes after its close time of 2000, the client is back at LPN scanning with the
        // lpn_qrcode box cleared.
        String currentStep = "scan_lpn";
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        // 添加信息组件到vo中
        vo.addInfoComponent(historyInfoComponent);
        // 创建CacheComponent对象，并设置更新信息为"y"
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        // 将CacheComponent添加到vo中
        vo.setCacheComponent(cacheComponent);
        // Sent with no entries and hidden, in place of the recommendation block added on the scan
        // screens.
        InfoComponent recommendInfoComponent = new InfosComponentHandler().build()
                // 推荐库位信息
                .setLabel(messageHelper.get("wms.msg.0219")).setName("recInfo").setHide("y");
        vo.addInfoComponent(recommendInfoComponent);
        // 设置对话框组件
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                // 操作成功文字提示
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                // 清空lpn号文本框
                .addClearComponent("lpn_qrcode").setCloseTime(2000));
        // 将vo转换为步骤Vue JSON对象，并写入result中
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
