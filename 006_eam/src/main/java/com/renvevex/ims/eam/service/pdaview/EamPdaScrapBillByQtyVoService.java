/*
 * Runs a PDA screen flow for scrapping stock by quantity against a scrap bill. Each request
 * carries the step the device just finished. scrapByQty runs the matching checks or saves in
 * EamScrapBillByQtyService, then builds the screen for the following step. Each screen builder
 * fills a PdaHtmlVo with a form, info panels or a table and a step record, then calls
 * setInitButton, and PdaUtils.convertToStepVueJsonObj writes the vo into result. Screens share
 * nothing but params: eam_mn_md_dt_table, ds_nid_stock, storeloc_code, qty and all_done are read
 * from it. The path goes bill, detail row, location or model-code scan, stock row, quantity and
 * save, and then back to location scan or, once the bill is done, to bill selection.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamScrapBillByQtyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper, checkHelper and authorityHelper are used below but not declared here, so they
 * come from BaseService.
 */
public class EamPdaScrapBillByQtyVoService extends BaseService {
    /**
     * Turns stored smd_type codes into display names for the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Does the checks, recommendation lookup, queries and the save; this class only wraps its
     * calls with screens.
     */
    @Autowired
    private EamScrapBillByQtyService eamScrapBillByQtyService;

    /**
     * Each case label is the step just submitted, and the method it calls builds the next screen.
     * For example, "select_bill" produces the "select_scrap_detail" table. An unmatched step
     * leaves result as passed in. A null step would throw NullPointerException from the string
     * switch.
     */
    public DataRow scrapByQty(DataRow params, DataRow result){
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep){
            case "start":
                getPdaHtmlVoBySelectBill(params, result);
                break;
            case "select_bill":
                getPdaHtmlVoBySelectScrapDetail(params, result);
                break;
            case "select_scrap_detail":
                // The recommendation is fetched before the location screen is built, because that
                // screen reads recommend_info_bool and recommend_info from the first detail row.
                eamScrapBillByQtyService.getRecommendInfoScrapByQty(params);
                getPdaHtmlVoByStepScanStorelocCode(params, result);
                break;
            case "scan_storeloc_code":
                // The location box is optional, so an empty value leads to the model-code scan
                // instead. The break inside the if keeps checkData from running on an empty
                // location.
                if(params.notExistsOrIsEmpty("storeloc_code")){
                    getPdaHtmlVoByStepScanSmdCode(params, result);
                    break;
                }
                // A non-empty location is checked against bs_storeloc before the stock table is
                // offered.
                checkHelper.checkData("bs_storeloc", params, 1033L);
                getPdaHtmlVoByStepSelectSnidStock(params, result);
                break;
            case "scan_smd_code":
                // The scanned code is checked by the service before the same stock table screen
                // the location path uses.
                eamScrapBillByQtyService.checkSmdCodeScrapByQty(params);
                getPdaHtmlVoByStepSelectSnidStock(params, result);
                break;
            case "select_spare_nid_stock":
                // Both service calls run before the quantity screen, which reads the first rows of
                // ds_nid_stock and eam_mn_md_dt_table from params.
                eamScrapBillByQtyService.resetSelMnDtTableScrapByQty(params);
                eamScrapBillByQtyService.getSelSpareNidStock(params);
                getPdaHtmlVoByStepInputQty(params, result);
                break;
            case "input_quantity":
                // The quantity is checked before it is saved, and the end screen is built only
                // after both calls return.
                eamScrapBillByQtyService.checkInputQtyScrapByQty(params);
                eamScrapBillByQtyService.saveScrapByQty(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;
            default:break;
        }
        return result;
    }

    /**
     * Builds the screen shown after a save: a summary of what was just scrapped, a success dialog,
     * and either a refreshed detail view or a jump back to bill selection.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        DataTable mnMdDtTable = params.getObject("eam_mn_md_dt_table", DataTable.class);
        // The summary takes model fields from the first detail row, so eam_mn_md_dt_table must
        // hold at least one row here.
        DataRow selectRow = mnMdDtTable.get(0);
        //历史信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
                .addInfo(messageHelper.get("column.eam_mn_code"),params.getString("eam_mn_code"))
                .addInfo(messageHelper.get("column.store_code"),params.getString("store_code"))
                .addInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.eam_model_code"),selectRow.getString("eam_model_code"))
                .addInfo(messageHelper.get("column.scrap_qty"),params.getString("qty"))
                .addInfo(messageHelper.get("column.eam_model_name"),selectRow.getString("eam_model_name"))
                .addInfo(messageHelper.get("column.smd_type"),columnMapHelper.getColumnValueName("smd_type",selectRow.getString("smd_type")),"smd_type");
        vo.addInfoComponent(historyInfoComponent);

        //添加步骤
        String currentStep = "input_quantity";
        String returnStep= "select_bill";
        // Records input_quantity as the current step, with select_bill as the return step.
        vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep,returnStep);

        // The dialog is built to skip back to scan_storeloc_code for the next scan;
        // setSuccessDialogComponent swaps that for select_bill when the bill is done.
        setSuccessDialogComponent(params, "scan_storeloc_code", vo);
        // When all_done is "y", the screen switches to select_bill and adds a second step record
        // matching the bill selection screen; no detail refresh is needed. Otherwise the remaining
        // detail is reloaded.
        if(params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))){
            currentStep = "select_bill";
            vo.addStep(currentStep, currentStep, "select_scrap_detail", currentStep);
        }else {
            setUpdateCacheComponent(params, vo);
        }
        // currentStep is select_bill when the bill is done and input_quantity otherwise.
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep, params);
    }

    /**
     * Requeries the bill detail after a save and adds an info panel, a recommendation panel and a
     * cache component that describe the first remaining row.
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        DataRow eamMnMdDtList = eamScrapBillByQtyService.queryMnMdDtScrapByQty(params);
        DataTable dataTable = eamMnMdDtList.getObject("eam_mn_md_dt_table", DataTable.class);
        // With no rows left, nothing is added and the vo carries no cache component.
        if(dataTable.isEmpty()){return;}
        DataRow dtRow = dataTable.get(0);
        
        //扫描
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        // Done and open quantities are joined as plain text, so "3" and "7" show as "3 / 7". The
        // other screens use the common.ui.pda.oneandother format instead.
        scanInfoComponent.appendScanInfo(messageHelper.get("column.eam_model_code"),dtRow.getString("eam_model_code"),"eam_model_code")
                .appendScanInfo(messageHelper.get("column.audit_qty"),dtRow.getString("audit_qty"),"audit_qty")
                .appendScanInfo(messageHelper.get("eam.msg.0063"),dtRow.getString("audit_cmp_qty")
                        +" / "+dtRow.getString("audit_uncmp_qty"), "cmpqty_and_uncmpqty")
                .appendScanInfo(messageHelper.get("column.eam_model_name"),dtRow.getString("eam_model_name"),"eam_model_name")
                .appendScanInfo(messageHelper.get("column.smd_type"),columnMapHelper.getColumnValueName("smd_type",dtRow.getString("smd_type")),"smd_type");
        vo.addInfoComponent(scanInfoComponent);

        //推荐
        params.setObject("eam_mn_md_dt_table", dataTable);
        eamScrapBillByQtyService.getRecommendInfoScrapByQty(params);
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"),"recInfo");
        // Comparing with "n".equals keeps a missing flag from throwing; a null flag falls to the
        // else branch and shows recommend_info.
        if("n".equals(dtRow.getString("recommend_info_bool"))){
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
        }else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtRow.getString("recommend_info"), "recommend_info");
        }
        vo.addInfoComponent(scanRecInfoComponent);

        //缓存组件
        CacheComponent cacheComponent = new CacheComponent();
        // Both update flags are "y", and the first remaining row is passed as the selected row.
        cacheComponent.setUpdateInfos("y");
        cacheComponent.setUpdateTable("y");
        cacheComponent.setSelectRow(dtRow);
        vo.setCacheComponent(cacheComponent);
    }

    /**
     * 设置操作成功提示信息
     * @param params
     * @param skipToStep
     * @param vo
     */
    private void setSuccessDialogComponent(DataRow params, String skipToStep, PdaHtmlVo vo){
        // Starts from the generic success text.
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        // When the bill is finished, the text is formatted with the bill code and the dialog skips
        // to select_bill, whatever skipToStep was passed in.
        if(params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))){
            msg = messageHelper.getAsFormat("eam.msg.0248", params.getString("eam_mn_code"), messageHelper.get("eam.msg.0239"));
            skipToStep = "select_bill";
        }
        // The dialog's after-button function is skipToStep, so closing it moves to the chosen
        // step; 2000 is passed as its close time.
        DialogComponent dialog = new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(msg)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(skipToStep)
                .setCloseTime(2000);
        // Clearing eam_mn_code after a finished bill leaves the bill selector empty for the next
        // bill.
        if(params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))){
            dialog.addClearComponent("eam_mn_code");
        }
        vo.setDialogComponent(dialog);
    }

    /**
     * Builds the quantity entry screen for the chosen stock row, with detail and recommendation
     * panels.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        //输入表单
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");
        // The qty box starts with any qty already in params, takes keyboard input, and submits on
        // enter.
        InputComponent scanInput = new IntComponentHandler().build()
                .setBaseDataOverride("int",
                        messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.scrap_qty")),
                        "qty")
                .setDefaultValue(params.getObject("qty"))
                .setRequire("y")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);

        //扫描
        DataTable spareNidStockTable = params.getObject("ds_nid_stock", DataTable.class);
        // Only the first row of ds_nid_stock is read, so that table must hold at least one row.
        DataRow spareNidStockRow = spareNidStockTable.get(0);
        spareNidStockRow.getString("smd_code");
        DataTable mnMdDtTable = params.getObject("eam_mn_md_dt_table", DataTable.class);
        // Quantities and model fields come from the first detail row.
        DataRow dtRow = mnMdDtTable.get(0);
        BigDecimal auditQty = dtRow.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtRow.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtRow.getNumeric("audit_uncmp_qty");
        // The location is added with appendScanInfo after the detail infos.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.eam_model_code"),dtRow.getString("eam_model_code"),"eam_model_code")
                .addInfo(messageHelper.get("column.store_code"),params.getString("store_code"),"store_code")
                .addInfo(messageHelper.get("column.audit_qty"),auditQty,"audit_qty")
                .addInfo(messageHelper.get("eam.msg.0063"),messageHelper.getAsFormat("common.ui.pda.oneandother",
                        auditCmpQty, auditUncmpQty), "cmpqty_and_uncmpqty")
                .addInfo(messageHelper.get("column.eam_model_name"),dtRow.getString("eam_model_name"),"eam_model_name")
                .addInfo(messageHelper.get("column.smd_type"),columnMapHelper.getColumnValueName("smd_type",dtRow.getString("smd_type")),"smd_type")
                .appendScanInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"),"storeloc_code");

        //推荐
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"),"recInfo");
        // The value is compared with .equals, so recommend_info_bool must be present here or this
        // line throws NullPointerException.
        if(dtRow.getString("recommend_info_bool").equals("n")){
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
        }else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtRow.getString("recommend_info"), "recommend_info");
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "";
        // The step record names the scan step that started this pass: scan_storeloc_code when a
        // location was scanned, scan_smd_code when it was left empty.
        if(params.existsAndNotEmpty("storeloc_code")){
            lastStep = "scan_storeloc_code";
        }else {
            lastStep = "scan_smd_code";
        }
        String currentStep = "input_quantity";
        String returnStep= "select_spare_nid_stock";
        // Returning goes back to the stock table.
        vo.addStep(lastStep,currentStep,currentStep,returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);

        //按钮
        setInitButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the stock row table. Its rows are fetched from the table's URL, and the chosen row is
     * submitted for the quantity step.
     */
    private void getPdaHtmlVoByStepSelectSnidStock(DataRow params, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        // The table is named ds_nid_stock, the same params key the quantity screen reads its first
        // row from.
        smdRecTableComponent.setBaseData("table", null, "ds_nid_stock");
        smdRecTableComponent.addColModel("smd_code", "n", null, null);
        smdRecTableComponent.addColModel("smd_name", "n", null, null);
        smdRecTableComponent.addColModel("store_code", "n", null, null);
        smdRecTableComponent.addColModel("store_name", "n", null, null);
        smdRecTableComponent.addColModel("storeloc_code", "n", null, null);
        smdRecTableComponent.addColModel("spare_qty", "n", null, null);
        // spare_stat is the only column given a third argument.
        smdRecTableComponent.addColModel("spare_stat", "n", "spare_stat", null);
        smdRecTableComponent.setUrl("/eam/eamBillManage/querySpareNidStockScrapByQty");
        // The null-table-not-to-next flag is set on this table, as on the detail table.
        smdRecTableComponent.setNullTableNotToNext("y");
        //总体
        PdaHtmlVo vo = new PdaHtmlVo();
        //步骤
        String currentStep = "select_spare_nid_stock";
        String returnStep= "select_bill";
        // The step this request came from (scan_storeloc_code or scan_smd_code) is recorded as the
        // previous step, and the return goes to select_bill.
        vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep,returnStep);
        vo.addTableComponent(smdRecTableComponent);
        setInitButton(vo,params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the required model-code scan screen, reached when the location scan was left empty.
     */
    private void getPdaHtmlVoByStepScanSmdCode(DataRow params, DataRow result) {
        //输入表单（扫描框）
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.smd_code")))
                        .setName("smd_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        //扫描信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        // Shows storeloc_code from params, which is empty on the path that leads here.
        scanInfoComponent.setLabel("")
                .setName("scanInfo").appendScanInfo(messageHelper.get("column.storeloc_code"),params.getString("storeloc_code"),"storeloc_code");
        //总体
        PdaHtmlVo vo = new PdaHtmlVo();
        //步骤
        String currentStep = "scan_smd_code";
        String returnStep= "select_bill";
        vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep,returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the location scan screen for the chosen detail row. The box is not required, which is
     * why scrapByQty routes an empty value to the model-code scan.
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        //输入表单（扫描框）
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
                        .setName("storeloc_code")
                        .setRequire("n")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        DataTable mnMdDtTable = params.getObject("eam_mn_md_dt_table", DataTable.class);
        // Uses the first detail row, so eam_mn_md_dt_table must hold at least one row when this
        // runs.
        DataRow dtTable = mnMdDtTable.get(0);

        //扫描信息
        BigDecimal auditQty = dtTable.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
                .addInfo(messageHelper.get("column.eam_mn_code"),params.getString("eam_mn_code"))
                .addInfo(messageHelper.get("column.eam_model_code"),dtTable.getString("eam_model_code"),"eam_model_code")
                .addInfo(messageHelper.get("column.store_code"),params.getString("store_code"),"store_code")
                .addInfo(messageHelper.get("column.audit_qty"),auditQty,"audit_qty")
                .addInfo(messageHelper.get("eam.msg.0063"),messageHelper.getAsFormat("common.ui.pda.oneandother",auditCmpQty,auditUncmpQty),"cmpqty_and_uncmpqty")
                .addInfo(messageHelper.get("column.eam_model_name"),dtTable.getString("eam_model_name"),"eam_model_name")
                .addInfo(messageHelper.get("column.smd_type"),columnMapHelper.getColumnValueName("smd_type",dtTable.getString("smd_type")),"smd_type");

        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"),"recInfo");
        // .equals is called on the flag, so recommend_info_bool must be set on the row.
        if(dtTable.getString("recommend_info_bool").equals("n")){
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
        }else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommend_info");
        }

        //总体
        PdaHtmlVo vo = new PdaHtmlVo();
        //步骤
        String currentStep = "scan_storeloc_code";
        // scan_smd_code is given as the next step and select_bill as the return step.
        vo.addStep(PdaUtils.getCurrentStep(params),currentStep,"scan_smd_code", "select_bill");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the detail table of the chosen bill, with done and open quantities for each model
     * row.
     */
    private void getPdaHtmlVoBySelectScrapDetail(DataRow params, DataRow result){
        //单据明细表格
        TableComponent mdDtTableComp = new TableComponentHandler().build();
        mdDtTableComp.setBaseData("table", null, "eam_mn_md_dt_table");
        mdDtTableComp.addColModel("org_code", "y", null, null);
        mdDtTableComp.addColModel("eam_model_code", "n", null, null);
        mdDtTableComp.addColModel("eam_model_name", "n", null, null);
        mdDtTableComp.addColModel("audit_qty", "n", null, null);
        mdDtTableComp.addColModel("audit_cmp_qty", "n", null, null);
        mdDtTableComp.addColModel("audit_uncmp_qty", "n", null, null);
        // Rows are loaded from this URL and not from params.
        mdDtTableComp.setUrl("/eam/eamBillManage/queryMnMdDtScrapByQty");
        mdDtTableComp.setNullTableNotToNext("y");
        // When the bill has no detail rows, the message is formatted with the bill code so the
        // user sees which bill it was.
        mdDtTableComp.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0238", params.getString("eam_mn_code"), messageHelper.get("eam.msg.0239")));
        //总体
        PdaHtmlVo vo = new PdaHtmlVo();
        //步骤
        String currentStep = "select_scrap_detail";
        String returnStep = "select_bill";
        vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep,returnStep);
        vo.addTableComponent(mdDtTableComp);
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 选择报废单据
     * @param params
     * @param result
     */
    private void getPdaHtmlVoBySelectBill(DataRow params, DataRow result){
        //表单
        FormComponent formComponent = new FormComponentHandler().build()
                .addComponent(new SelectorBoxComponentHandler().build()
                    .setLabel(messageHelper.get("column.org_code"))
                    .setName("org_code")
                    .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                    .setSelectorCode("ims_org")
                    .setRequire("y")
                    .setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                    .setLabel(messageHelper.get("column.store_code"))
                    .setName("store_code")
                    .setSelectorCode("bs_store")
                    .setRequire("y")
                    .setValueType("s"))
                .addComponent(new SpanComponentHandler().build()
                        .setLabel(messageHelper.get("column.store_name"))
                        .setName("store_name")
                        .setHide("y")
                        .setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build()
                    .setLabel(messageHelper.get("column.eam_mn_code"))
                    .setName("eam_mn_code")
                    .setSelectorCode("eam_mn_hd_scrap_by_qty"));
        //总体
        PdaHtmlVo vo = new PdaHtmlVo();
        //步骤
        String currentStep = "select_bill";
        // Bill selection is both the previous and the current step; submitting leads to
        // select_scrap_detail. The bill selector, unlike the organization and store selectors,
        // gets no setRequire call.
        String nextStep = "select_scrap_detail";
        vo.addStep(currentStep,currentStep,nextStep,currentStep);
        vo.setFormComponent(formComponent);
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置按钮
     * @param vo
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        // The step is read from the vo, so addStep must be called before this method. The second
        // addStep argument is the one matched below.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep){
            // Only this case creates buttons, and only nextButton starts visible. Later steps
            // create none and just show these by name, so the names in the other cases must match
            // the ones built here.
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                                .setName("select_scrap_bill_btn")
                                .setHide("y")
                                .setTrigger("click").setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_bill"))

                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponent("button")
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_scrap_detail"))

                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.skip"))
                                .setName("skipButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"));
                // The other buttons stay hidden until a later step shows them.
                break;
            case "select_scrap_detail":
                // The detail table offers next, refresh, and the button that skips back to bill
                // selection.
                vo.addShowButtonComponent("nextButton", "refreshButton", "select_scrap_bill_btn");
                break;
            case "scan_storeloc_code":
                // The location scan offers return, which skips to select_scrap_detail, and skip.
                vo.addShowButtonComponent("returnButton", "skipButton");
                break;
            case "select_spare_nid_stock":
                // The stock table offers last and next.
                vo.addShowButtonComponent("lastButton", "nextButton");
                break;
            default:
                // Reached for scan_smd_code and input_quantity, and for any other step without its
                // own case.
                vo.addShowButtonComponent("lastButton", "returnButton");
                break;
        }
    }

}
