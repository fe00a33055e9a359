/*
 * Runs a step-by-step PDA flow that binds stock to a storage location by material. The operator
 * picks an org and store, scans a storage location or asks for a recommendation, scans a material,
 * picks one LPN stock row from a table, enters a quantity and saves. storelocBindByMtrl reads the
 * current step from params, runs that step's wmsStorelocBindService checks, then fills a
 * PdaStepModel and builds the next page. The protected overrides supply the form fields and info
 * panels for those pages. After each step that does not raise a confirm prompt, the returned
 * pda_data is trimmed through clearParamsCacheByNeedColumns.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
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
 * 按物料绑定库位PDA视图业务类
 *
 */
public class WmsPdaStorelocBindByMtrlVoService extends BaseWmsPdaStorelocVoService {

    /**
     * Handles one PDA request. The step name in params picks the case, each case sets the current
     * and next step of the page it builds, and the built page is written into result. An unknown
     * step matches no case, so result goes back with only the cache trimming applied.
     */
    public DataRow storelocBindByMtrl(DataRow params,DataRow result){
        String currentStep = PdaUtils.getCurrentStep(params);
        PdaStepModel stepModel = new PdaStepModel();
        // The last step defaults to the step just submitted; only the LPN-choice case overrides
        // it.
        stepModel.setLastStep(currentStep);
        //设置返回上一流程的步骤
        stepModel.setReturnStep("select_org_code");
        try{
            switch (currentStep){
                case "start":{
                    // Start shows the org/store selection form, with storage-location scanning as
                    // the step after it.
                    stepModel.setCurrentStep("select_org_code");
                    stepModel.setNextStep("scan_storeloc_code");
                    getPdaHtmlVoByStartStep(stepModel,params,result);
                }break;
                case "select_org_code":{
                    // The org and store are validated before the storage-location scan page is
                    // built; the page is built only if this call does not throw.
                    wmsStorelocBindService.checkSelectOrgAndStoreCode(params);

                    stepModel.setCurrentStep("scan_storeloc_code");
                    stepModel.setNextStep("scan_mtrl_code");
                    getPdaHtmlVoByStepScanStorelocCode(stepModel,params,result);
                }break;
                case "scan_storeloc_code":{
                    //判断是是否智能推荐库位
                    if("recommend_storeloc".equals(PdaUtils.getNextStep(params))){
                        // In recommend mode no storage location is checked here, and the flag is
                        // set for scan_mtrl_code to read on the next request. The next step points
                        // back to storage-location scanning, so the recommended location can then
                        // be scanned.
                        params.setString("is_recommend", "y");
                        //修改下一步流程指向
                        stepModel.setNextStep("scan_storeloc_code");
                    }else{
                        // A scanned location must belong to the chosen store before the material
                        // scan page is shown.
                        wmsStorelocBindService.checkStorelocCodeByStoreCode(params);
                        //修改下一步流程指向
                        stepModel.setNextStep("choose_lpn_stock_record");
                    }
                    // Both branches show the material scan page and differ only in the next-step
                    // target set above.
                    stepModel.setCurrentStep("scan_mtrl_code");
                    getPdaHtmlVoByStepScanMtrlCode(stepModel,params,result);
                }break;
                case "scan_mtrl_code":{
                    //上架数据判断用户是否有该物料权限
                    params.setString("is_check_user_mtrl_power_by_put_in", "y");
                    // In recommend mode a location is suggested for the scanned material and the
                    // flow returns to the storage-location scan page instead of showing LPN stock.
                    if(params.existsAndNotEmpty("is_recommend") && "y".equals(params.getString("is_recommend"))){
                        wmsStorelocBindService.recommendStorelocByMtrl(params);
                        stepModel.setCurrentStep("scan_storeloc_code");
                        stepModel.setNextStep("scan_mtrl_code");
                        getPdaHtmlVoByStepScanStorelocCode(stepModel,params,result);

                        // The flag is removed only after the page is built, so page building still
                        // sees recommend mode.
                        params.remove("is_recommend");
                    }else{
                        // In normal mode the location is checked again, then LPN stock for the
                        // material is loaded into params for the table page.
                        wmsStorelocBindService.checkStorelocCodeByStoreCode(params);
                        wmsStorelocBindService.queryLpnStockByMtrl(params);
                        getPdaHtmlVoByShowLpnStockTable(params,result);
                    }
                }break;
                case "choose_lpn_stock_record":{
                    //校验库位
                    wmsStorelocBindService.checkStorelocCodeByStoreCode(params);

                    //获取选择的LPN数据列表
                    DataRow selectRow = getLpnStockTableSelectRow(params);
                    // With no selected row, the LPN table is shown again and the flow does not
                    // move on to input_qty.
                    if(selectRow.isEmpty()){
                        // An empty selection reloads the LPN query and shows the same table again,
                        // so the flow stays on choose_lpn_stock_record.
                        wmsStorelocBindService.queryLpnStockByMtrl(params);
                        getPdaHtmlVoByShowLpnStockTable(params,result);
                        break;
                    }
                    if(selectRow != null){
                        // The chosen row, its lpn_id and its lpn_qty are stored in params. The
                        // quantity page reads lpn_qty as its default, and the binding checks read
                        // these values.
                        params.setObject("select_lpn_stock_row", new Params(selectRow));
                        params.setString("lpn_id", selectRow.getString("lpn_id"));
                        params.setNumeric("lpn_qty", selectRow.getNumeric("lpn_qty"));
                        //判断是否可以进行上架
                        wmsStorelocBindService.checkMtrlRelationAndLpnIdForStorelocBind(params);
                    }
                    // Going back from the quantity page lands on material scanning, not on the
                    // table step.
                    stepModel.setLastStep("scan_mtrl_code");
                    stepModel.setCurrentStep("input_qty");
                    stepModel.setNextStep("scan_storeloc_code");
                    getPdaHtmlVoByStepInputQty(stepModel,params,result);
                }break;
                case "input_qty":{
                    // The LPN binding check runs again before the quantity check and the save.
                    // These calls run in order, so the save is reached only if both checks return
                    // without throwing.
                    wmsStorelocBindService.checkMtrlRelationAndLpnIdForStorelocBind(params);
                    wmsStorelocBindService.checkInputQty(params);
                    //保存绑定数据&拆分lpn数据
                    wmsStorelocBindService.saveBindAndSplitLpnStockByMtrl(params);
                    // After a successful save the result page shows a summary, then the flow
                    // returns to material scanning.
                    getPdaHtmlVoByStepEnd(params,result);
                }break;
            }
        }catch(ClientConfirmException e){
            // A confirm prompt returns at once and skips the cache trimming below, so params stay
            // whole for the confirmed resubmit.
            return PdaUtils.convertToConfirmVoDefault(e,params, result);
        }
        //根据流程清除缓存参数
        this.clearParamsCacheByStep(result);
        return result;
    }
    /**
     * 根据流程清除缓存参数
     */
    protected void clearParamsCacheByStep(DataRow result) {
        // The params to trim are taken from result's pda_data, not from the request params.
        DataRow params = result.getObject("pda_data", DataRow.class);

        // The base list is copied into a new ArrayList before keys are added, so the list returned
        // by getNeedColumnsList is not changed.
        List<String> needColumnsList = new ArrayList<>(this.getNeedColumnsList());
        // These flow-specific keys are offered for keeping on top of the base list, based on
        // whether params holds them.
        String[] array = new String[]{"mtrl_code", "bind_qty", "select_lpn_stock_row", "confirm_remove_ext_lpn", "confirm_remove_wave"};
        BsUtils.existAndAddList(params, array, needColumnsList);

        super.clearParamsCacheByNeedColumns(params, needColumnsList);
    }

    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		// Both selectors are required. The org defaults to the user's default org from
		// authorityHelper, while the store starts empty and must be picked.
		formComponent.setLabel("")
                    .setName("selectOrgCodeForm")
                    .addComponent(
                        new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s")
                    )
                    .addComponent(
                        new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_code"))
                        .setName("store_code")
                        .setDefaultValue("")
                        .setSelectorCode("bs_store")
                        .setRequire("y")
                        .setValueType("s")
                    );
    }

    @Override
    protected String getLabelMsgByStepSelectOrg(){
        // Label text shown on the org-selection step of this flow.
        return messageHelper.get("wms.msg.0425");
    }
    @Override
    protected void getInfoComponentByStepScanStorelocCode(InfoComponent infoComponent, DataRow params) {
        // The storage-location scan page shows the chosen org and store with their keys, so they
        // can be read back on later steps.
        infoComponent
            .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
            .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
            .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"), "store_name");
    }
    @Override
    protected void setOtherVoInfoByStepScanStorelocCode(PdaHtmlVo vo, DataRow params) {
        // The recommendation panel built by showStorelocRecommendInfo is added next to the
        // standard info on the storage-location page.
        InfoComponent recommendInfo = this.showStorelocRecommendInfo(params);
        vo.addInfoComponent(recommendInfo);
    }

    @Override
    protected void getInfoComponentByStepScanMtrlCode(InfoComponent scanInfoComponent, DataRow params){
        // The check matches the one in storelocBindByMtrl: "is_recommend" must be present,
        // non-empty and exactly "y".
        boolean isRecommend = params.existsAndNotEmpty("is_recommend") && "y".equals(params.getString("is_recommend"));
        if(isRecommend){
            scanInfoComponent
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"));
        }else{
            scanInfoComponent.appendScanInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
        }
    }
    @Override
    protected void setOtherVoInfoByStepScanMtrlCode(PdaHtmlVo vo, DataRow params) {
        // When a recommended location is in params, an empty hidden recInfo panel is added to the
        // material scan page.
        if(params.existsAndNotEmpty("recommend_storeloc")){
            vo.addInfoComponent(
                    new InfosComponentHandler().build()
                            .setName("recInfo")
                            .setHide("y"));
        }
    }

    @Override
    protected BaseComponent getFormComponentByStepInputQty(DataRow params){
        // A separate DataRow carries the field settings; the caller's params are not passed to the
        // parent builder.
        DataRow componentParams = new DataRowImpl();
        componentParams.setString("label", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0686")));
        componentParams.setString("name", "bind_qty");

        // The quantity field is pre-filled with the full LPN quantity when one was stored from the
        // chosen row. For example, an lpn_qty of 50 gives a default bind_qty of 50.
        if(params.existsAndNotEmpty("lpn_qty")){
            componentParams.setNumeric("default_value", params.getNumeric("lpn_qty"));
        }
        // The parent builds the actual input component from these label, name and default
        // settings.
        return super.getFormComponentByStepInputQty(componentParams);
    }
    @Override
    protected void getInfoComponentByStepInputQty(InfoComponent infoComponent, DataRow params) {
        //获取选择的LPN数据列表
        DataRow selectRow = getLpnStockTableSelectRow(params);
        // Material details come from the selected table row rather than from params.
        infoComponent
            .appendScanInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code")
            .addInfo(messageHelper.get("wms.msg.0685"), selectRow.getString("lpn_qty"), "lpn_qty")
            .addInfo(messageHelper.get("column.qlty_stat"), columnMapHelper.getColumnValueName("qlty_stat",selectRow.getInt("qlty_stat")), "qlty_stat")
            .addInfo(messageHelper.get("column.lotno"), selectRow.getString("lotno"), "lotno")
            .addInfo(messageHelper.get("column.mtrl_name"), selectRow.getString("mtrl_name"), "mtrl_name")
            .addInfo(messageHelper.get("column.mtrl_desc"), selectRow.getString("mtrl_desc"), "mtrl_desc");
    }

    private void getPdaHtmlVoByShowLpnStockTable(DataRow params,DataRow result){
        // The table holds the material's LPN stock rows. Its url points at the query endpoint for
        // data loaded by the table itself.
        TableComponent lpnStockTableComponent = new TableComponentHandler().build();
        lpnStockTableComponent.setBaseData("table",messageHelper.get("wms.msg.0224"),"bs_lpn_stock_data_table");
        // Each column takes a key, a y/n flag and an optional mapping key; only qlty_stat has a
        // mapping, which turns its code into a name.
        lpnStockTableComponent.addColModel("lpn_id", "y", null, null);
        lpnStockTableComponent.addColModel("org_code", "y", null, null);
        lpnStockTableComponent.addColModel("mtrl_code", "n", null, null);
        lpnStockTableComponent.addColModel("lpn_qty", "n", null, null);
        lpnStockTableComponent.addColModel("store_code", "n", null, null);
        lpnStockTableComponent.addColModel("qlty_stat", "n", "qlty_stat", null);
        lpnStockTableComponent.addColModel("lotno", "n", null, null);
        lpnStockTableComponent.addColModel("sku_code", "n", null, null);
        lpnStockTableComponent.addColModel("sku_name", "n", null, null);
        lpnStockTableComponent.addColModel("mtrl_name", "y", null, null);
        lpnStockTableComponent.addColModel("mtrl_desc", "y", null, null);
        lpnStockTableComponent.setUrl("/wms/wmsPutInManage/pdaStorelocBind/queryLpnStockByMtrl");

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_mtrl_code";
        String currentStep = "choose_lpn_stock_record";
        // The step order is set directly here: material scan, then LPN choice, then quantity, with
        // select_org_code as the return step.
        vo.addStep(lastStep,currentStep , "input_qty" ,"select_org_code");
        vo.addTableComponent(lpnStockTableComponent);
        //显示上一步按钮,显示下一步按钮
        vo.addShowButtonComponent("lastButton","nextButton");
        // Writes the page into result as the step JSON for the choose_lpn_stock_record step.
        PdaUtils.convertToStepVueJsonObj(result,vo, currentStep,params);
    }
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result){
        // The selected row supplies quality status, lot and material text for the summary; the
        // scanned codes and bind_qty come from params.
        DataRow selectRow = this.getLpnStockTableSelectRow(params);
        InfoComponent historyInfoComponent = (
                new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
                .addInfo(messageHelper.get("column.store_name"), params.getString("store_name"), "store_name")
                .addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code")
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("wms.msg.0686"), params.getString("bind_qty"), "bind_qty")
                .addInfo(messageHelper.get("column.qlty_stat"), columnMapHelper.getColumnValueName("qlty_stat",selectRow.getInt("qlty_stat")), "qlty_stat")
                .addInfo(messageHelper.get("column.lotno"), selectRow.getString("lotno"), "lotno")
                .addInfo(messageHelper.get("column.mtrl_name"), selectRow.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), selectRow.getString("mtrl_desc"), "mtrl_desc")
        );
        // The wave code is shown only when the save left a non-empty wave_code in params.
        if(params.existsAndNotEmpty("wave_code")){
            historyInfoComponent.addInfo(messageHelper.get("wms.msg.2022"), params.getString("wave_code"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "choose_lpn_stock_record";
        String currentStep = "input_qty";
        String nextStep = "scan_mtrl_code";
        // The next step is scan_mtrl_code, so after saving the operator goes on scanning materials
        // for the same location.
        vo.addStep(lastStep,currentStep ,nextStep ,"select_org_code");
        vo.addInfoComponent(historyInfoComponent);

        CacheComponent cacheComponent = new CacheComponent();
        // The cache component is flagged to update infos, so the summary panel is kept in the page
        // cache.
        cacheComponent.setUpdateInfos("y");
        vo.setCacheComponent(cacheComponent);

        // A hidden, empty recInfo panel is added, as on the material scan page.
        InfoComponent recommendInfoComponent = (
                new InfosComponentHandler().build()
                .setLabel(messageHelper.get("wms.msg.0219"))
                .setName("recInfo")
                .setHide("y")
        );
        vo.addInfoComponent(recommendInfoComponent);

        // The success tip closes after a set time of 2000, then jumps to the next step and clears
        // mtrl_code for the next scan.
        vo.setDialogComponent(
                new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(nextStep)
                    .addClearComponent("mtrl_code")
                    .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }

    /**
     * 根据物料查询LPN库存
     */
    public DataRow queryLpnStockByMtrl(DataRow params){
        // Passes params straight to the bind service's LPN query and returns its result unchanged.
        return wmsStorelocBindService.queryLpnStockByMtrl(params);
    }
}
