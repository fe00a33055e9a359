/*
 * Runs a PDA flow that moves all stock in one source storage location to a target location in one
 * operation. storelocChangeByStoreloc goes through these steps: start, org and store check, source
 * scan with its check, then target scan with its check and the save, which ends on a success page.
 * The success page loops back to the source scan. The target-scan page lists each material found
 * at the source, with its total quantity and LPN count, grouped from bs_lpn_stock_data_table in
 * params. If any check throws ClientConfirmException, a confirmation response is returned instead.
 * Otherwise the cached params are pruned after each step.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 库位调整-按库位列表页面 Service
 */
public class WmsPdaStorelocChangeByStorelocVoService extends BaseWmsPdaStorelocVoService {

    /**
     * Reads the step name from params and defaults the last step to that same step and the return
     * step to select_org_code. Unknown steps build no page but still run the cache cleanup.
     */
    public DataRow storelocChangeByStoreloc(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);

        PdaStepModel stepModel = new PdaStepModel();
        stepModel.setLastStep(currentStep);
        stepModel.setReturnStep("select_org_code");

        try {
            switch (currentStep) {
                case "start":
                    // init steps ui
                    stepModel.setCurrentStep("select_org_code");
                    stepModel.setNextStep("scan_src_storeloc_code");
                    this.getPdaHtmlVoByStartStep(stepModel, params, result);
                    break;
                case "select_org_code":
                    // 检查
                    wmsStorelocBindService.checkSelectOrgAndStoreCode(params);
                    // init steps ui
                    stepModel.setCurrentStep("scan_src_storeloc_code");
                    stepModel.setNextStep("scan_tgt_storeloc_code");
                    this.getPdaHtmlVoByStepScanSrcStorelocCode(stepModel, params, result);
                    break;
                case "scan_src_storeloc_code":
                    // Sets the flag, and copies the source code into storeloc_code, before the
                    // source-location check runs with these params.
                    params.setString("is_check_user_mtrl_power_by_put_in", "y");
                    params.setString("storeloc_code",params.getString("src_storeloc_code"));
                    // 原货位检查
                    wmsStorelocChangeService.checkSourceStorelocForChangeByStoreloc(params);

                    // init steps ui
                    stepModel.setCurrentStep("scan_tgt_storeloc_code");
                    // Next step after the target scan is the source scan again, so moves can be
                    // repeated without reselecting org and store.
                    stepModel.setNextStep("scan_src_storeloc_code");
                    this.getPdaHtmlVoByStepScanTgtStorelocCode(stepModel, params, result);
                    break;
                case "scan_tgt_storeloc_code":
                    // The save runs only if the pre-save check returns without throwing.
                    wmsStorelocChangeService.checkBeforeSaveForChangeByStoreloc(params);

                    // 执行调整操作
                    wmsStorelocChangeService.saveChangeByStoreloc(params);

                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException ce) {
            // Returns the confirmation response early, skipping cache cleanup.
            return PdaUtils.convertToConfirmVoDefault(ce, params, result);
        }

        // 一步成功进入下一步时，根据上一步进行缓存参数的缓存清理
        this.clearParamsCacheByStep(result);

        return result;
    }

    /**
     * Keeps the base needed columns plus, as BsUtils.existAndAddList selects them, the source and
     * target location codes. It works on a copy so the inherited list stays unchanged.
     */
    protected void clearParamsCacheByStep(DataRow result) {
        DataRow params = result.getObject("pda_data", DataRow.class);

        List<String> needColumnsList = new ArrayList<>(this.getNeedColumnsList());
        BsUtils.existAndAddList(params,
                new String[] {"src_storeloc_code", "tgt_storeloc_code"}, needColumnsList);
        super.clearParamsCacheByNeedColumns(params,needColumnsList);
    }

    /**
     * Same org and store selector form as the material-based flow: both fields are required and
     * only org has a default.
     */
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        formComponent.setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y").setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code")).setName("store_code")
                        .setDefaultValue("")
                        .setSelectorCode("bs_store")
                        .setRequire("y").setValueType("s"));
    }

    @Override
    protected String getLabelMsgByStepSelectOrg() {
        return messageHelper.get("wms.msg.0425");
    }

    @Override
    protected void getInfoComponentByStepScanSrcStorelocCode(InfoComponent infoComponent, DataRow params) {
        infoComponent
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
                .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"), "store_name");
    }

    @Override
    protected void getInfoComponentByStepScanTgtStorelocCode(InfoComponent infoComponent, DataRow params) {
        infoComponent
                .appendScanInfo(
                        messageHelper.get("wms.msg.0231"),
                        params.getString("src_storeloc_code"),
                        "src_storeloc_code");

        // Needs bs_lpn_stock_data_table in params, because stream() on a missing table throws
        // NullPointerException. Collectors.groupingBy also throws on a row whose mtrl_code is
        // null. Each group becomes one summary row, with lpn_qty summed from zero and the count
        // equal to the group size. For example, rows A:5, A:3 and B:2 give A with a sum of 8 and a
        // count of 2, and B with a sum of 2 and a count of 1. The default grouping map does not
        // keep any particular material order.
        DataTable dsLpnStock = params.getObject("bs_lpn_stock_data_table", DataTable.class);
        Map<String, List<DataRowImpl>> mtrlGroup =
                (Map) dsLpnStock.stream().collect(Collectors.groupingBy(dr -> dr.getString("mtrl_code")));
        List<DataRowImpl> mtrlStockCountList = new ArrayList<>();
        mtrlGroup.forEach((m, mL) -> {
            DataRowImpl drMtrlCount = new DataRowImpl();
            drMtrlCount.setString("mtrl_code", m);
            drMtrlCount.setNumeric("sum_lpn_qty",
                    mL.stream().map(dr -> dr.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add));
            drMtrlCount.setLong("sum_lpn_count", mL.size());
            mtrlStockCountList.add(drMtrlCount);
        });

        // The counter i is appended to every info key so each material's entries stay distinct,
        // such as mtrl_code0 and mtrl_code1. Every material after the first is preceded by a blank
        // row.
        long i = 0;
        for (DataRowImpl drMtrlCount : mtrlStockCountList) {
            if (i == 0) {
                infoComponent
                        .addInfo(messageHelper.get("column.mtrl_code"), drMtrlCount.getString("mtrl_code"), "mtrl_code"+i)
                        .addInfo(messageHelper.get("wms.msg.1527"), drMtrlCount.getString("sum_lpn_qty"), "sum_lpn_qty"+i)
                        .addInfo(messageHelper.get("column.lpn_cn"), drMtrlCount.getString("sum_lpn_count"), "sum_lpn_count"+i);
            } else {
                infoComponent.addInfoBlankRow()
                        .addInfo(messageHelper.get("column.mtrl_code"), drMtrlCount.getString("mtrl_code"), "mtrl_code"+i)
                        .addInfo(messageHelper.get("wms.msg.1527"), drMtrlCount.getString("sum_lpn_qty"), "sum_lpn_qty"+i)
                        .addInfo(messageHelper.get("column.lpn_cn"), drMtrlCount.getString("sum_lpn_count"), "sum_lpn_count"+i);
            }
            i++;
        }
    }

    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // The summary shows org, store, the source code and the value under storeloc_code, keyed
        // as tgt_storeloc_code.
        InfoComponent historyInfoComponent = (new InfosComponentHandler()).build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
                .addInfo(messageHelper.get("wms.msg.0231"), params.getString("src_storeloc_code"), "src_storeloc_code")
                .addInfo(messageHelper.get("wms.msg.0232"), params.getString("storeloc_code"), "tgt_storeloc_code");

        // The success dialog closes after setCloseTime(2000) and jumps to scan_src_storeloc_code
        // for the next move.
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "input_qty",
                currentStep = "scan_tgt_storeloc_code",
                nextStep = "scan_src_storeloc_code",
                returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        // 上次操作记录
        vo.addInfoComponent(historyInfoComponent);
        // 操作成功提示框
        vo.setDialogComponent((new ScanTipComponentHandler()).build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(nextStep)
                .setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
