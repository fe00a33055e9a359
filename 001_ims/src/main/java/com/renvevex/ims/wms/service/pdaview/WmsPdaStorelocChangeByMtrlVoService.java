/*
 * Runs a step-by-step PDA flow that moves stock of one chosen material from a source storage
 * location to a target location. Each request names its current step, and storelocChangeByMtrl
 * answers with the page for the next step. The order is start, org and store check,
 * source-location scan with an LPN stock table, choice of a table row, quantity entry, then target
 * scan with check and save. Later steps read values that earlier steps put in params, such as
 * src_storeloc_code, the selected row and bind_qty, so the steps only work in that order. After
 * each successful step, the params cached in the result are pruned to a kept set of columns.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 库位调整-按商品列表页面 Service
 */
public class WmsPdaStorelocChangeByMtrlVoService extends BaseWmsPdaStorelocVoService {
    /**
     * Reads the step name from params and starts a step model whose last step is that same step
     * and whose return step is select_org_code. Each case then sets the current and next step
     * before building its page. An unknown step name leaves result as it came but still runs the
     * cache cleanup.
     */
    public DataRow storelocChangeByMtrl(DataRow params, DataRow result) {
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
                    stepModel.setNextStep("choose_lpn_stock_record");
                    this.getPdaHtmlVoByStepScanSrcStorelocCode(stepModel, params, result);
                    break;
                case "scan_src_storeloc_code":
                    // Copies the scanned source code into storeloc_code, so the check below sees
                    // it under that key.
                    params.setString("storeloc_code", params.getString("src_storeloc_code"));
                    // 检查
                    wmsStorelocBindService.checkStorelocCodeByStoreCode(params);
                    // 库位库存查询
                    queryLpnStockByStorelocForChangeByMtrl(params);
                    // show stock info table page
                    this.getPdaHtmlVoByShowLpnStockTable(params, result);
                    // This case sets no step model, because the table page hard-codes its own
                    // steps: scan_src_storeloc_code, choose_lpn_stock_record, input_qty.
                    break;
                case "choose_lpn_stock_record":
                    params.setString("is_check_user_mtrl_power_by_put_in", "y");
                    // The LPN fields and the bind check are only applied when a table row is
                    // selected. Without a selected row, the stock table page is shown again.
                    DataRow selectRow = this.getLpnStockTableSelectRow(params);
                    if (selectRow.isEmpty()) {
                        // Runs the stock query again so that the table shown a second time holds
                        // the source location's current rows.
                        queryLpnStockByStorelocForChangeByMtrl(params);
                        this.getPdaHtmlVoByShowLpnStockTable(params, result);
                        break;
                    }
                    if (selectRow != null) {

                        // 选择货位库存记录后: 验证托盘信息显示在界面中
                        params.setObject("select_lpn_stock_row", new Params(selectRow));
                        // Copies the LPN, material and quantity from the selected row into params,
                        // where the bind check, the quantity form default and the end page read
                        // them.
                        params.setString("lpn_id", selectRow.getString("lpn_id"));
                        params.setString("mtrl_code", selectRow.getString("mtrl_code"));
                        params.setNumeric("lpn_qty", selectRow.getNumeric("lpn_qty"));
                        params.setString("skip_check_storeloc_is_empty", "y");
                        wmsStorelocBindService.checkLpnIdForStorelocBind(params);
                    }
                    // init steps ui
                    stepModel.setLastStep("scan_src_storeloc_code");
                    stepModel.setCurrentStep("input_qty");
                    stepModel.setNextStep("scan_tgt_storeloc_code");
                    this.getPdaHtmlVoByStepInputQty(stepModel, params, result);
                    break;
                case "input_qty":
                    // 库位库存查询
                    queryLpnStockByStorelocForChangeByMtrl(params);
                    // check
                    wmsStorelocChangeService.checkInputQty(params);

                    // init steps ui
                    stepModel.setCurrentStep("scan_tgt_storeloc_code");
                    // After the target scan the flow loops back to scanning a new source location.
                    stepModel.setNextStep("scan_src_storeloc_code");
                    this.getPdaHtmlVoByStepScanTgtStorelocCode(stepModel, params, result);
                    break;
                case "scan_tgt_storeloc_code":
                    // The check must pass before the save runs; either one can throw
                    // ClientConfirmException, which skips the end page.
                    wmsStorelocChangeService.checkBeforeSaveForChangeByMtrl(params);
                    wmsStorelocChangeService.saveChangeAndSplitLpnStockByMtrl(params);
                    this.getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException clientConfirmException) {
            // Returns the confirmation response at once, so the cache cleanup below does not run
            // for this request.
            return PdaUtils.convertToConfirmVoDefault(clientConfirmException, params, result);
        }

        // 一步成功进入下一步时，根据上一步进行缓存参数的缓存清理
        this.clearParamsCacheByStep(result);

        return result;
    }

    /**
     * Works on the params stored under pda_data in the result, not on the request params. It
     * copies getNeedColumnsList into a new list so the inherited list is not changed.
     * BsUtils.existAndAddList then adds entries from the five listed keys, including the selected
     * row. clearParamsCacheByNeedColumns applies that list to the params.
     */
    protected void clearParamsCacheByStep(DataRow result) {
        DataRow params = result.getObject("pda_data", DataRow.class);

        List<String> needColumnsList = new ArrayList<>(this.getNeedColumnsList());
        BsUtils.existAndAddList(params,
                new String[] {"mtrl_code", "bind_qty", "src_storeloc_code",
                        "tgt_storeloc_code","select_lpn_stock_row"}, needColumnsList);
        super.clearParamsCacheByNeedColumns(params,needColumnsList);
    }

    /**
     * Builds the first page with two required selectors: org_code, defaulted from authorityHelper,
     * and store_code, with an empty default.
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
    protected BaseComponent getFormComponentByStepInputQty(DataRow params) {
        // Builds its own component row instead of passing the request params on. The label, the
        // field name bind_qty and, when lpn_qty is present, a default equal to the whole LPN
        // quantity all go in this row. For example, a selected row with lpn_qty 12 pre-fills 12.
        DataRow componentParams = new DataRowImpl();
        componentParams.setString("label", messageHelper
                .getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.get("wms.msg.0680") }));
        componentParams.setString("name", "bind_qty");
        if (params.existsAndNotEmpty("lpn_qty")) {
            componentParams.setNumeric("default_value", params.getNumeric("lpn_qty"));
        }

        return super.getFormComponentByStepInputQty(componentParams);
    }

    @Override
    protected void getInfoComponentByStepInputQty(InfoComponent infoComponent, DataRow params) {

        // The material details come from the selected table row, while the source location and SKU
        // fields come from params. The SKU rows are added only when is_use_sku is exactly "y".
        DataRow selectRow = this.getLpnStockTableSelectRow(params);

        infoComponent.appendScanInfo(
                    messageHelper.get("wms.msg.0231"),
                    params.getString("src_storeloc_code"),"src_storeloc_code")
                .addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"),"mtrl_code")
                .addInfo(messageHelper.get("wms.msg.1176"), selectRow.getString("lpn_qty"),"lpn_qty")
                .addInfo(messageHelper.get("column.qlty_stat"),
                        columnMapHelper.getColumnValueName("qlty_stat",selectRow.getInt("qlty_stat")),"qlty_stat")
                .addInfo(messageHelper.get("column.lotno"),selectRow.getString("lotno"),"lotno");

        if ("y".equals(params.getString("is_use_sku"))) {
            infoComponent
                    .addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code")
                    .addInfo(messageHelper.getColumn("sku_name"), params.getString("sku_name"), "sku_name");
        }
        infoComponent.addInfo(messageHelper.get("column.mtrl_name"),selectRow.getString("mtrl_name"),"mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"),selectRow.getString("mtrl_desc"),"mtrl_desc");

    }

    @Override
    protected void getInfoComponentByStepScanTgtStorelocCode(InfoComponent infoComponent, DataRow params) {
        infoComponent
                .appendScanInfo(
                        messageHelper.get("wms.msg.0680"),
                        params.getString("bind_qty"),
                        "bind_qty");
    }

    /**
     * Builds the stock-table page for the rows in bs_lpn_stock_data_table. Each addColModel call
     * passes the column key, a "y" or "n" flag and, for qlty_stat only, a mapping key. The page
     * shows only the previous and next buttons.
     */
    private void getPdaHtmlVoByShowLpnStockTable(DataRow params, DataRow result) {
        TableComponent lpnStockTableComponent = (new TableComponentHandler()).build();
        lpnStockTableComponent.setBaseData("table", messageHelper.get("wms.msg.0224"),
                "bs_lpn_stock_data_table");

        // 添加列信息
        lpnStockTableComponent.addColModel("lpn_id","y",null,null);
        lpnStockTableComponent.addColModel("org_code","y",null,null);
        lpnStockTableComponent.addColModel("mtrl_code","n",null,null);
        lpnStockTableComponent.addColModel("lpn_qty","n",null,null);
        lpnStockTableComponent.addColModel("store_code","n",null,null);
        lpnStockTableComponent.addColModel("qlty_stat","n","qlty_stat",null);
        lpnStockTableComponent.addColModel("lotno","y",null,null);
        lpnStockTableComponent.addColModel("sku_code","n",null,null);
        lpnStockTableComponent.addColModel("sku_name","n",null,null);
        lpnStockTableComponent.addColModel("mtrl_name","y",null,null);
        lpnStockTableComponent.addColModel("mtrl_desc","y",null,null);

        lpnStockTableComponent.setUrl("/wms/wmsPutInManage/pdaStorelocChange/queryLpnStockByStoreloc");

        // 生成pda返回vo并绑定步骤步骤
        PdaHtmlVo vo = new PdaHtmlVo();
        // The steps are fixed here, since the caller passes no step model. Choosing a row moves to
        // input_qty, and going back returns to scan_src_storeloc_code.
        String lastStep = "scan_src_storeloc_code", currentStep = "choose_lpn_stock_record",
                nextStep = "input_qty", returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        vo.addTableComponent(lpnStockTableComponent);

        vo.addShowButtonComponent(new String[]{"lastButton","nextButton"});

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {

        // Builds the last-operation summary from the saved values in params and from the selected
        // row still cached in params.
        DataRow selectRow = this.getLpnStockTableSelectRow(params);

        InfoComponent historyInfoComponent = (new InfosComponentHandler()).build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
                .addInfo(messageHelper.get("wms.msg.0231"), params.getString("src_storeloc_code"), "src_storeloc_code")
                .addInfo(messageHelper.get("wms.msg.0232"), params.getString("storeloc_code"), "storeloc_code")
                .addInfo(messageHelper.get("column.mtrl_code"),params.getString("mtrl_code"),"mtrl_code")
                .addInfo(messageHelper.get("wms.msg.0680"),params.getNumeric("bind_qty"),"bind_qty")
                .addInfo(messageHelper.get("column.qlty_stat"),
                        columnMapHelper.getColumnValueName("qlty_stat", selectRow.getString("qlty_stat")), "qlty_stat")
                .addInfo(messageHelper.get("column.lotno"), selectRow.getString("lotno"),"lotno");
        if ("y".equals(params.getString("is_use_sku"))) {
            historyInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"))
                    .addInfo(messageHelper.getColumn("sku_name"), params.getString("sku_name"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"),selectRow.getString("mtrl_name"),"mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"),selectRow.getString("mtrl_desc"),"mtrl_desc");


        // The success dialog has close time 2000 and skips to nextStep, scan_src_storeloc_code, so
        // the next move starts from a fresh source scan.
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

    /**
     * 库位调整-按商品 页面 - 查询条件 - 库位库存查询（当前库位下所有库存）
     * @param params 查询参数
     */
    public DataRow queryLpnStockByStorelocForChangeByMtrl(DataRow params){
        // Puts the source location under storeloc_code and then runs the query. The query leaves
        // bs_lpn_stock_data_table in params, and that key alone is copied into the returned row.
        // The callers in this class ignore the return value and read the table from params.
        params.setString("storeloc_code",params.getString("src_storeloc_code"));
        wmsStorelocChangeService.queryLpnStockByStorelocForChangeByMtrl(params);

        DataRow result = new DataRowImpl();
        result.addAll(params,new String[]{"bs_lpn_stock_data_table"});
        return result;
    }
}
