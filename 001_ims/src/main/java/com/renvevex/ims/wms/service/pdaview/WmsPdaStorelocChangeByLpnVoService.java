/*
 * Drives a handheld-terminal flow that moves the stock on a scanned LPN into a scanned target
 * storage location, one request per screen step. storelocChangeByLpn reads which screen the client
 * just submitted, runs the checks for it, picks the next step and renders that screen into result,
 * using inherited builders or the two overridden here. The params of each request carry the values
 * gathered so far between steps, such as owner, warehouse, target location, LPN and recommendation
 * flags. clearParamsCacheByStep trims that data before the reply. The save runs only at the LPN
 * step, after every earlier check is repeated.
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
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * @desc ：WmsPdaStorelocChangeByLpnVoService 移库按LPN
 */
public class WmsPdaStorelocChangeByLpnVoService extends WmsPdaStorelocBindByLpnVoService {

    /**
     * 移库按LPN
     * @param params   客户端参数
     * @param result   响应参数
     */
    public DataRow storelocChangeByLpn(DataRow params, DataRow result) {
        // The step name comes from the client and names the screen just submitted; its case
        // validates that screen's input and then builds the following one. A name that matches no
        // case renders nothing and goes straight to the cache clearing.
        String currentStep = PdaUtils.getCurrentStep(params);

        // lastStep records the incoming step, and the back target is the owner selection screen
        // for every step of this flow.
        PdaStepModel stepModel = new PdaStepModel();
        stepModel.setLastStep(currentStep);
        // 上一步
        stepModel.setReturnStep("select_org_code");

        try {
            switch (currentStep) {
                case "start":

                    /*——————————————————————————————————————显示选择仓库台货主数据——————————————————————*/
                    // 当前步骤
                    stepModel.setCurrentStep("select_org_code");
                    // 提交下一步
                    stepModel.setNextStep("scan_storeloc_code");
                    getPdaHtmlVoByStartStep(stepModel, params, result);
                    break;
                // When a check here or in a later case raises ClientConfirmException, the catch
                // below answers with a confirm reply instead of the next screen.
                case "select_org_code": // 选择了货主

                    /*——————————————————————————————————验证仓库货主库存状态——————————————————————*/
                    wmsStorelocBindService.checkSelectOrgAndStoreCode(params);

                    /*——————————————————————————————————显示调拨目标储位数据——————————————————————*/
                    // 当前步骤
                    stepModel.setCurrentStep("scan_storeloc_code");
                    // 提交下一步
                    stepModel.setNextStep("scan_lpn");
                    getPdaHtmlVoByStepScanStorelocCode(stepModel, params, result);
                    break;

                // The client may ask for a location recommendation instead of scanning one:
                // is_recommend is then set and the target check skipped. Either way the LPN screen
                // comes next. On that path the submitted LPN is used in the scan_lpn case to
                // recommend a location, and the location screen is shown again.
                case "scan_storeloc_code": // 调拨目标储位扫完了

                    /*——————————————————————————————————验证调拨目标储位——————————————————————*/
                    if("recommend_storeloc".equals(PdaUtils.getNextStep(params))) {
                        // 提交下一步
                        params.setString("is_recommend", "y");
                        stepModel.setNextStep("scan_storeloc_code");
                    }
                    else {
                        wmsStorelocChangeService.checkTargetStorelocForChangeByLpn(params);
                        stepModel.setNextStep("scan_lpn");
                    }

                    /*——————————————————————————————————显示调拨LPN数据——————————————————————*/
                    // 当前步骤
                    stepModel.setCurrentStep("scan_lpn");

                    getPdaHtmlVoByStepScanLpn(stepModel, params, result);

                    break;
                case "scan_lpn": // LPN扫完了
                    // The flag is set before both branches, so it is in params whichever path
                    // runs; any recommendation table left from an earlier round is dropped first.
                    params.setString("is_check_user_mtrl_power_by_put_in", "y"); //校验用户物料储位权限
                    if(params.exists("recommend_storeloc_data_table")) {
                        // 清除
                        params.remove("recommend_storeloc_data_table");
                    }
                    // is_recommend was set when the user asked for a recommendation; the scanned
                    // LPN then drives the recommendation, and the location scan screen is shown
                    // instead of saving.
                    if(params.existsAndNotEmpty("is_recommend") && "y".equals(params.getString("is_recommend"))) {
                        /*——————————————————————————————————————推荐储位——————————————————————*/
                        wmsStorelocBindService.recommendStorelocByLpn(params);

                        // 当前步骤
                        stepModel.setCurrentStep("scan_storeloc_code");
                        // 提交下一步
                        stepModel.setNextStep("scan_lpn");
                        getPdaHtmlVoByStepScanStorelocCode(stepModel, params, result);
                        // Dropping the flag lets the next LPN submit, after a real location scan,
                        // take the save path rather than recommending again.
                        params.remove("is_recommend");
                        break;
                    }
                    // Owner, warehouse and target location were validated on earlier requests, so
                    // they are checked again from the carried params. The LPN check follows once
                    // the target is known, and the save comes last, so nothing is written unless
                    // all three checks return.
                    wmsStorelocBindService.checkSelectOrgAndStoreCode(params);
                    wmsStorelocChangeService.checkTargetStorelocForChangeByLpn(params);
                    wmsStorelocChangeService.checkScanLpnForChangeByLpn(params);
                    wmsStorelocChangeService.saveChangeByLpn(params);
                    /*——————————————————————————————————————显示提示信息框——————————————————————*/
                    getPdaHtmlVoByStepEnd( params, result);
                    break;
            }
        } catch (ClientConfirmException e) {
            // A confirm reply is returned as is, skipping the cache clearing below.
            return PdaUtils.convertToConfirmVoDefault( e, params, result);
        }

        // 清除缓存数据
        clearParamsCacheByStep(result);
        // Cache clearing has run for every handled step that did not end in a confirm.
        return result;
    }

    /**
     * Keeps in the pda_data row of result only the columns from getNeedColumnsList. The list is
     * first copied into a new ArrayList, so the clearing works on its own mutable list rather than
     * the one returned.
     */
    @Override
    protected void clearParamsCacheByStep(DataRow result) {
        DataRow params = result.getObject("pda_data", DataRow.class);
        List<String> needColumnsList = new ArrayList<>(getNeedColumnsList());
        super.clearParamsCacheByNeedColumns(params, needColumnsList);
    }

    /**
     * Builds the location scan screen: a required, focused storeloc_code box whose enter key
     * submits the next step, and an info block filled by getInfoComponentByStepScanStorelocCode
     * from params. Extra vo info and menu buttons are added, and everything is rendered for the
     * stepModel's current step.
     */
    @Override
    protected void getPdaHtmlVoByStepScanStorelocCode(PdaStepModel stepModel, DataRow params, DataRow result) {
        // 查询表单
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("wms.msg.0232")}))
                        .setName("storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        // 提示信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        getInfoComponentByStepScanStorelocCode(scanInfoComponent, params);

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(stepModel);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        setOtherVoInfoByStepScanStorelocCode(vo, params);

        // 菜单按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
    }

    /**
     * Builds the success screen after a save: a last-operation block with owner, location,
     * warehouse and the moved material, a hidden recommendation block, an info-cache refresh, and
     * a dialog that jumps on. A light-shelf location sends the user back to location scanning;
     * otherwise the flow stays on LPN scanning, so more LPNs can go into the same location.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // 最后一次操作信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code");

        showMoreMtrlInfo(params, historyInfoComponent);

        boolean isLsStoreloc = params.existsAndNotEmpty("is_light_shelf_storeloc") && "y".equals(params.getString("is_light_shelf_storeloc"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // By default the next screen is LPN scanning, with location scanning as the step before
        // it.
        String lastStep = "scan_storeloc_code";
        String currentStep = "scan_lpn";
        if(isLsStoreloc) {
            // 灯架储位，下一步回到扫描储位
            currentStep = lastStep;
            // The light-shelf flag is removed once used so it does not carry over to the next
            // save.
            params.remove("is_light_shelf_storeloc");
        }
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.addInfoComponent(historyInfoComponent);
        // 清空信息缓存
        CacheComponent cacheComponent = new CacheComponent();
        // Asks the client to refresh the info it holds in its cache.
        cacheComponent.setUpdateInfos("y");
        vo.setCacheComponent(cacheComponent);

        // 推荐的
        InfoComponent recommendInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0219"))
                .setName("recInfo")
                .setHide("y");
        // The recommendation block is sent hidden and with no entries.
        vo.addInfoComponent(recommendInfoComponent);

        // The dialog reports success, and skipToStep moves the client to currentStep, the same
        // step the vo is converted for below.
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 展示params中的物料数据，如果存在pack_lpn,则以pack_lpn粒度展示lpn_stock数据
     * @param params 客户端参数
     * @param scanInfoComponent 信息组件
     */
    private void showMoreMtrlInfo(DataRow params, InfoComponent scanInfoComponent) {
        // 托盘物料展示
        if (params.existsAndNotEmpty("pack_lpn")) {

            // A pallet LPN is shown as one summary per material. Its stock rows are grouped by
            // mtrl_code and each group's lpn_qty values are summed from zero, e.g. rows of 2 and 3
            // for one material show 5. Every row needs a non-null mtrl_code, since groupingBy
            // rejects null keys.
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("pack_lpn"), params.getString("pack_lpn"), "pack_lpn");

            // The table is used without a null check, so it must be in params whenever pack_lpn is
            // set.
            DataTable dsLpnStock = params.getObject("bs_lpn_stock_data_table", DataTable.class);
            // 根据物料分组
            Map<String, List<DataRowImpl>> mtrlGroup = dsLpnStock.stream().collect(
                    Collectors.groupingBy(dataRow ->
                            dataRow.getString("mtrl_code")
                    ));
            // One counter is shared by all groups. It marks the first group shown and gives each
            // info a unique key suffix, rising by one per added info: the first material gets
            // mtrl_code0, mtrl_qty1, mtrl_name2, mtrl_desc3, and the second starts at mtrl_code4.
            // An AtomicInteger is used because a lambda cannot change a local int.
            AtomicInteger i = new AtomicInteger();
            // groupingBy gives no ordering guarantee, so materials may appear in a different order
            // than their rows. Only the first one iterated has no leading blank row; later ones
            // are separated by addInfoBlankRow.
            mtrlGroup.forEach((mtrlCode, mtrlLpnStockList) -> {
                // 物料汇总总数
                BigDecimal mtrlQty = mtrlLpnStockList.stream()
                        .map(dataRow -> dataRow.getNumeric("lpn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // SKU display, name and description all come from the group's first row.
                boolean isMtrlUseSku = "y".equals(mtrlLpnStockList.get(0).getString("is_use_sku"));
                if (i.get() == 0) {
                    // 物料汇总
                    scanInfoComponent
                            .addInfo(messageHelper.get("column.mtrl_code"), mtrlCode, "mtrl_code" + i.getAndIncrement())
                            .addInfo(messageHelper.getColumn("lpn_qty"), mtrlQty, "mtrl_qty" + i.getAndIncrement());
                    if (isMtrlUseSku) {
                        // skuIndex restarts for each material, so SKU keys carry the mtrlCode
                        // prefix to stay unique across materials. get then getAndIncrement gives
                        // one SKU's code and name the same index, e.g. M1sku_code0 and
                        // M1sku_name0. sku_code must not be null either, for the same grouping
                        // reason.
                        AtomicInteger skuIndex = new AtomicInteger();
                        // 物料SKU分组
                        Map<String, List<DataRowImpl>> skuGroup = mtrlGroup.get(mtrlCode).stream().collect(
                                Collectors.groupingBy(dataRow ->
                                        dataRow.getString("sku_code")
                                ));
                        skuGroup.forEach((skuCode, skuLpnStockList) -> {
                            scanInfoComponent
                                    .addInfo(messageHelper.getColumn("sku_code"), skuCode,  mtrlCode + "sku_code" + skuIndex.get()) //SKU编码
                                    .addInfo(messageHelper.getColumn("sku_name"), skuLpnStockList.get(0).getString("sku_name"), mtrlCode + "sku_name" + skuIndex.getAndIncrement()); //SKU名称
                        });
                    }
                    scanInfoComponent
                            .addInfo(messageHelper.get("column.mtrl_name"), mtrlLpnStockList.get(0).getString("mtrl_name"), "mtrl_name" + i.getAndIncrement()) //物料名称
                            .addInfo(messageHelper.get("column.mtrl_desc"), mtrlLpnStockList.get(0).getString("mtrl_desc"), "mtrl_desc" + i.getAndIncrement()); //物料描述
                }
                else {
                    // 物料汇总
                    scanInfoComponent
                            .addInfoBlankRow()
                            .addInfo(messageHelper.get("column.mtrl_code"), mtrlCode, "mtrl_code" + i.getAndIncrement())
                            .addInfo(messageHelper.getColumn("lpn_qty"), mtrlQty, "mtrl_qty" + i.getAndIncrement());
                    if (isMtrlUseSku) {
                        // Same SKU listing as for the first material, with its own index starting
                        // again from zero.
                        AtomicInteger skuIndex = new AtomicInteger();
                        // 物料SKU分组
                        Map<String, List<DataRowImpl>> skuGroup = mtrlGroup.get(mtrlCode).stream().collect(
                                Collectors.groupingBy(dataRow ->
                                        dataRow.getString("sku_code")
                                ));
                        skuGroup.forEach((skuCode, skuLpnStockList) -> {
                            scanInfoComponent
                                    .addInfo(messageHelper.getColumn("sku_code"), skuCode, mtrlCode + "sku_code" + skuIndex.get()) //SKU编码
                                    .addInfo(messageHelper.getColumn("sku_name"), skuLpnStockList.get(0).getString("sku_name"), mtrlCode + "sku_name" + skuIndex.getAndIncrement()); //SKU名称
                        });
                    }
                    scanInfoComponent
                            .addInfo(messageHelper.get("column.mtrl_name"), mtrlLpnStockList.get(0).getString("mtrl_name"), "mtrl_name" + i.getAndIncrement()) //物料名称
                            .addInfo(messageHelper.get("column.mtrl_desc"), mtrlLpnStockList.get(0).getString("mtrl_desc"), "mtrl_desc" + i.getAndIncrement()); //物料描述
                }
            });
            // Returning here keeps the single-LPN fields below off the screen for pallets.
            return;
        }

        // A plain LPN shows lpn, quantity and material read straight from params, with SKU code
        // and name only when is_use_sku is y.
        scanInfoComponent
                .addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn")
                .addInfo(messageHelper.getColumn("lpn_qty"), params.getString("lpn_qty"), "lpn_qty")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code");
        boolean isUseSku = params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"));
        if(isUseSku) {
            scanInfoComponent
                    .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code") //SKU编码
                    .addInfo(messageHelper.getColumn("sku_name"), params.getString("sku_name"), "sku_name" ); //SKU名称
        }
        scanInfoComponent
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name") //物料名称
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc"); //物料描述
    }
}
