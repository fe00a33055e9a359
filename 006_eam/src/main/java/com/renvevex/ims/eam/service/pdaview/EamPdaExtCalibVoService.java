/*
 * A step-by-step PDA screen for external calibration of measuring equipment. execute reads the
 * current step from params and passes it to one builder. Each builder fills a PdaHtmlVo with
 * forms, tables, info panels, buttons or a dialog, then writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The steps run start, select_bill, select_bill_detail, then
 * scan_code. After a save the end screen either loops back to scan_code or, when all_done is "y",
 * returns to select_bill. eam_model_src (1 for DMD, anything else for MMD) decides which code and
 * type keys every builder reads.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamExtCalibService;
import com.renvevex.ims.common.service.eam.billmanage.EamScrapBillService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @ClassName  EamPdaExtCalibVoService.java
 * @Description 计量器具-外检(Inspection)
 */
public class EamPdaExtCalibVoService extends BaseService {


    /**
     * Turns a stored dmd_type or mmd_type code into its display name for the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies recommendation data, checks the scanned code and saves it in the last two branches
     * of execute.
     */
    @Autowired
    private EamExtCalibService eamExtCalibService;

    /**
     * Used only to re-query the bill's detail rows after a save, so the cached table can be
     * refreshed.
     */
    @Autowired
    private EamScrapBillService eamScrapBillService;

    /**
     * Returns the same result row it was given, filled by the chosen builder. A step that matches
     * no case leaves result unchanged. A null step would make the String switch throw
     * NullPointerException.
     */
    public DataRow execute(DataRow params, DataRow result) {

        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            // The screen built for "start" declares its own step as select_bill, so the next
            // request arrives at the following case.
            case "start":
                this.getPdaHtmlVoBySelectBill(params, result);
                break;
            case "select_bill":
                this.getPdaHtmlVoBySelectBillDetail(params, result);
                break;
            // The scan screen reads recommend_info_bool, recommend_info and recommend_code from
            // the first row of eam_mn_md_dt_table, so this lookup runs before that screen is
            // built.
            case "select_bill_detail":
                eamExtCalibService.getRecommendInfo(params);
                this.getPdaHtmlVoByStepScanCode(params, result);
                break;
            case "scan_code":
                // The scanned code is checked before the save, and the end screen is built only
                // after both calls return.
                eamExtCalibService.checkEamCode(params);
                eamExtCalibService.save(params);
                this.getPdaHtmlVoByStepEnd(params, result);
                break;
        }
        return result;
    }

    /**
     * 完成外检操作
     * @param params params
     * @param result result
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();

        // 0-MMD；1-DMD
        int eamModelSrc = params.getInt("eam_model_src");
        // Example: eam_model_src 1 selects dev_code and dmd_type; 0, or any other value, selects
        // mtool_code and mmd_type.
        boolean dmdBool = (1 == eamModelSrc);
        final String eamModelType = dmdBool?"dmd_type":"mmd_type";
        final String scanningCode = dmdBool?"dev_code":"mtool_code";
        // 操作记录
        DataTable selectTable = params.getObject("eam_mn_md_dt_table", DataTable.class);
        // get(0) treats the first row as the one just worked on, so the table must hold at least
        // one row.
        DataRow selectRow = selectTable.get(0);
        // 新增操作记录组件
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), selectRow.getString("org_code"))
                .addInfo(messageHelper.get("column.eam_mn_code"), selectRow.getString("eam_mn_code"))
                .addInfo(messageHelper.get("column.eam_model_code"), selectRow.getString("eam_model_code"))
                .addInfo(messageHelper.get("column."+scanningCode+""), params.getString(scanningCode))
                .addInfo(messageHelper.get("column.eam_model_name"), selectRow.getString("eam_model_name"), "eam_model_name")
                .addInfo(messageHelper.get("column."+eamModelType+""),  columnMapHelper.getColumnValueName(eamModelType, selectRow.getString(eamModelType)),"model_type");

        // This panel records the last operation: the bill and model from the detail row, plus the
        // code the user just scanned.
        vo.addInfoComponent(historyInfoComponent);

        //返回 scan code 界面
        String currentStep = "scan_code";
        // The step model stays on scan_code, so the next scan comes back through execute into the
        // save branch.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, currentStep);

        // The dialog gets scan_code here. setSuccessDialogComponent swaps its own parameter copy
        // to select_bill when all rows are done. Java passes the reference by value, so the local
        // currentStep here is not changed by that call.
        this.setSuccessDialogComponent(params, currentStep, vo);

        // When every detail row is complete, the screen goes back to bill selection and adds a
        // step whose next is select_bill_detail. Otherwise the cached detail table and scan panels
        // are refreshed, so the user keeps scanning on the same bill.
        if(params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))){
            //已全部扫描的情况下,返回到第一步return btn
            currentStep = "select_bill";
            vo.addStep(currentStep, currentStep, "select_bill_detail", currentStep);
        }else{
            this.setUpdateCacheComponent(params, "eam_mn_md_dt_table", true, vo);
        }

        // currentStep is now either scan_code or select_bill, matching where the dialog sends the
        // user.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描完成.下一步dialog
     * @param params params
     * @param currentStep currentStep
     * @param vo vo
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo){
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        // When all rows are done, the generic success text is replaced by a bill-specific message
        // built from eam_mn_code. The dialog's target step also changes.
        if(params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))){
            msg = messageHelper.getAsFormat("eam.msg.0248",params.getString("eam_mn_code"),messageHelper.get("eam.msg.0245"));
            currentStep = "select_bill";
        }

        // 提示组件，关闭后跳转到指定步骤
        DialogComponent dialog = new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage( msg )
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000);

        if(params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))){
            // Only in the all-done case is the bill code field cleared, so the next bill can be
            // chosen fresh.
            dialog.addClearComponent("eam_mn_code");
        }
        vo.setDialogComponent(dialog);

    }

    /**
     * 设置更新缓存组件
     * @param params params
     * @param tableName tableName
     * @param isUpdateInfos isUpdateInfos
     * @param vo vo
     */
    private void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo){
        // 0-MMD；1-DMD
        int eamModelSrc = params.getInt("eam_model_src");
        // Same code and type key choice as in the end screen, based on eam_model_src.
        boolean dmdBool = (1 == eamModelSrc);
        final String eamModelType = dmdBool?"dmd_type":"mmd_type";
        final String scanningCode = dmdBool?"dev_code":"mtool_code";
        //selectorBox下轮循环更新table
        DataTable selectTable = params.getObject(tableName, DataTable.class);
        DataRow selectRow = selectTable.get(0);

        // Reloads the detail rows for the current bill. If none come back, the method returns
        // early: no cache update, scan panel or recommendation panel is added to vo.
        DataTable dataTable = eamScrapBillService.queryMnMdDtScrapById(params).getObject("eam_mn_md_dt_table", DataTable.class);

        if(dataTable.isEmpty()){
            return;
        }

        // PdaUtils gets these three columns, together with the previously selected row and the
        // fresh table. The cache component's selected row is read back from it below.
        String [] compareColumns = new String []{"org_code", "eam_mn_code", "eam_model_code"};

        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns,  dataTable, vo);

        vo.getCacheComponent().setUpdateTable("y");

        // The fresh rows replace the old table in params, so later code in this request sees the
        // updated quantities.
        params.setObject(tableName, dataTable);

        // This row only exists after PdaUtils.setUpdateCacheComponent has run, so that call must
        // come first.
        DataRow selectDtRow = vo.getCacheComponent().getSelectRow();

        // 扫描信息组件

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .appendScanInfo(messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"),"eam_mn_code")
                .appendScanInfo(messageHelper.get("column.eam_model_code"), selectDtRow.getString("eam_model_code"),"eam_model_code")
                .appendScanInfo(messageHelper.get("column.audit_qty"), selectDtRow.getNumeric("audit_qty"), "audit_qty")
                .appendScanInfo(messageHelper.get("eam.msg.0063"), selectDtRow.getNumeric("audit_cmp_qty")+" / "+selectDtRow.getNumeric("audit_uncmp_qty"), "cmpqty_and_uncmpqty")
                .appendScanInfo(messageHelper.get("column.eam_model_name"), selectDtRow.getString("eam_model_name"), "eam_model_name")
                .appendScanInfo(messageHelper.get("column."+eamModelType+""), columnMapHelper.getColumnValueName(eamModelType, selectDtRow.getString(eamModelType)),"model_type");
        scanInfoComponent
                .appendScanInfo(messageHelper.get("eam.msg.0063"), selectDtRow.getString("audit_cmp_qty") + " / " + selectDtRow.getString("audit_uncmp_qty"), "cmpqty_and_uncmpqty");

        vo.addInfoComponent(scanInfoComponent);


        // 扫描信息-推荐 组件
        params.setObject("sel_row", selectDtRow);
        eamExtCalibService.getRecommendInfoBySelRow(params);
        params.remove("sel_row");

        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        // recommend_info_bool 为 n 时无推荐信息
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // If recommend_info_bool is "n", a placeholder message and an empty recommendCode entry
        // are added. Otherwise the recommendation text and code are shown. Either way both keys
        // are present.
        if("n".equals(selectDtRow.getString("recommend_info_bool")) ){
            scanRecInfoComponent
                    .addInfo("", messageHelper.get("wms.msg.0462"),"recommend_info");
            scanRecInfoComponent.addInfo(null, null, "recommendCode");
        }else{
            scanRecInfoComponent
                    .addInfo(messageHelper.get("eam.msg.0154"),selectDtRow.getString("recommend_info"),"recommend_info")
                    .addInfo(messageHelper.get("column."+scanningCode+""),selectDtRow.getString("recommend_code"),"recommendCode");
        }
        vo.addInfoComponent(scanRecInfoComponent);
    }

    /**
     * 扫描设备/器具编码
     * @param params params
     * @param result result
     */
    private void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {
        // 0-MMD；1-DMD
        Integer eamModelSrc = params.getInt("eam_model_src");
        // Same mapping as above: 1 means DMD keys, any other value means MMD keys.
        boolean dmdBool = (1 == eamModelSrc);
        final String scanningCode = dmdBool?"dev_code":"mtool_code";
        final String eamModelType = dmdBool?"dmd_type":"mmd_type";
        // 扫描组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("scan_code_form").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column."+scanningCode+"")))
                        .setName(scanningCode).setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // 扫描信息组件

        DataTable mnMdDtTable = params.getObject("eam_mn_md_dt_table", DataTable.class);
        // The first detail row is taken as the selected one. Quantities and recommendation fields
        // all come from it.
        DataRow dtTable = mnMdDtTable.get(0);
        BigDecimal auditQty = dtTable.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"), "eam_mn_code")
                .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eam_model_code")
                .addInfo(messageHelper.get("column.audit_qty"), auditQty, "audit_qty")
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("common.ui.pda.oneandother", auditCmpQty, auditUncmpQty), "cmpqty_and_uncmpqty")
                .addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eam_model_name")
                .addInfo(messageHelper.get("column."+eamModelType+""), columnMapHelper.getColumnValueName(eamModelType, dtTable.getString(eamModelType)),"model_type");
        // 扫描信息-推荐 组件

        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        // recommend_info_bool 为 n 时无推荐信息
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // Unlike the refresh path, the "n" branch here adds no recommendCode entry.
        if("n".equals(dtTable.getString("recommend_info_bool")) ){
            scanRecInfoComponent
                    .addInfo( "", messageHelper.get("wms.msg.0462"), "recommend_info");
        }else{
            scanRecInfoComponent
                    .addInfo( messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommend_info")
                    .addInfo( messageHelper.get("column."+scanningCode+""), dtTable.getString("recommend_code"),"recommendCode");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_code";
        // Going back from scanning returns to the bill's detail table.
        String returnStep = "select_bill_detail";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        // setInitButton reads the step from vo, so addStep must be called before it.
        setInitButton(vo, params );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 筛选数据详情
     * @param params params
     * @param result result
     */
    private void getPdaHtmlVoBySelectBillDetail(DataRow params, DataRow result) {
        // 数据详情组件
        TableComponent mdDtTableComp = new TableComponentHandler().build();
        // The table is keyed eam_mn_md_dt_table. Scan and end steps later read the same key from
        // params.
        mdDtTableComp.setBaseData("table", null, "eam_mn_md_dt_table");

        mdDtTableComp.addColModel("org_code", "y", null, null);
        mdDtTableComp.addColModel("eam_model_code", "n", null, null);
        mdDtTableComp.addColModel("eam_model_name", "n", null, null);
        mdDtTableComp.addColModel("audit_qty", "n", null, null);
        mdDtTableComp.addColModel("audit_cmp_qty", "n", null, null, messageHelper.get("column.cmp_qty"));
        mdDtTableComp.addColModel("audit_uncmp_qty", "n", null, null);
        // The front end loads the table rows from this URL; this method defines only columns and
        // behaviour.
        mdDtTableComp.setUrl("/eam/eamBillManage/queryMnMdDtScrapById");
        mdDtTableComp.setNullTableNotToNext("y");
        // The empty-table message names the chosen bill, formatted from eam_mn_code.
        mdDtTableComp.setNullDataMessage(
                messageHelper.getAsFormat("eam.msg.0238", params.getString("eam_mn_code"), messageHelper.get("eam.msg.0245")));
        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "select_bill_detail";
        String returnStep = "select_bill";
        // Going back from the detail table returns to bill selection.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.addTableComponent(mdDtTableComp);
        setInitButton(vo, params );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * @Description 选择单据组件
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoBySelectBill(DataRow params, DataRow result) {
        // condition 单据选择组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectBillForm")
                .addComponent( new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.eam_mn_code"))
                        .setName("eam_mn_code")
                        .setSelectorCode("eam_mn_hd_external_calibration"))
                //0=MMD；1=DMD
                .addComponent(new NumberComponentHandler().build()
                        .setName("eam_model_src")
                        .setHide("y"));

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "select_bill";
        String nextStep = "select_bill_detail";
        String returnStep = "select_bill";
        // This is the first screen, so select_bill is both its current and its return step.
        vo.addStep(currentStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);

        setInitButton(vo, params );

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 按钮通用属性
     * @param vo vo
     * @param params params
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params){
        // The visible buttons depend only on the step already stored in vo.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep){
            // The five buttons are created only in this case: nextButton is visible and the others
            // are hidden. The later cases only name which of them to show.
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton").setHide("n")).addButtonComponent(new ButtonComponentHandler()
                        .build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_bill_btn")
                        .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip"))
                                .setName("skipButton").setHide("y"));
                break;
            case "select_bill_detail" :
                vo.addShowButtonComponent("nextButton","refreshButton", "select_bill_btn");
                break;
            case "scan_code":
                vo.addShowButtonComponent("returnButton", "skipButton");
                break;
            default:
                // None of the three builders that call this method reaches the default. They set
                // select_bill, select_bill_detail or scan_code.
                vo.addShowButtonComponent("select_bill_btn","returnButton");
        }

    }
}
