/*
 * Runs a step-by-step handheld (PDA) screen flow for inner calibration: pick an organisation and a
 * bill, view the bill's model detail rows, scan a device or tool code, then see the saved result.
 * execute dispatches on the step read from param. Each step builder puts form, info, table, button
 * and dialog components into a PdaHtmlVo, records the step transitions with addStep, and passes it
 * to PdaUtils.convertToStepVueJsonObj, which fills result. State between requests travels in
 * param: eam_model_src equal to 1 selects the dev_code/dmd_type columns and any other value the
 * mtool_code/mmd_type columns, and the first row of eam_mn_md_dt_table is the detail row being
 * worked on. The full button set is created only on the select_bill step; later steps just name
 * which of those buttons to show.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamInnerCalibService;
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
 * eam内部校准pda
 */
public class EamPdaInnerCalibVoService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private EamInnerCalibService eamInnerCalibService;
    @Autowired
    private EamScrapBillService eamScrapBillService;

    /**
     * Returns the same result object it was given; a step name not listed in the switch leaves
     * result untouched.
     */
    public DataRow execute(DataRow param, DataRow result) {
        String step = PdaUtils.getCurrentStep(param);

        switch (step) {
            case "start":
                getPdaHtmlVoBySelectBill(param, result);
                break;
            case "select_bill":
                getPdaHtmlVoBySelectBillDetail(param, result);
                break;
            case "select_bill_detail":
                // 获取推荐信息
                eamInnerCalibService.getRecommendInfo(param);
                // getRecommendInfo runs first; the scan screen then reads recommend_info_bool,
                // recommend_info and recommend_code from the first detail row.
                getPdaHtmlVoByStepScanCode(param, result);
                break;
            case "scan_code":
                // The scanned code is checked before save is called; if checkEamCode throws,
                // nothing is saved and no end screen is built.
                eamInnerCalibService.checkEamCode(param);
                eamInnerCalibService.save(param);
                getPdaHtmlVoByStepEnd(param, result);
                break;
        }
        return result;
    }

    /**
     * Builds the screen shown after a successful scan: a summary of the last operation and a
     * success dialog. When all_done is "y" it then returns to bill selection; otherwise it adds a
     * refreshed detail table and recommendation for the next scan.
     */
    private void getPdaHtmlVoByStepEnd(DataRow param, DataRow result) {
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

        DataTable eamMnMdDtTable = param.getObject("eam_mn_md_dt_table", DataTable.class);
        // Assumes the detail table is in param and has at least one row; its first row supplies
        // the summary values.
        DataRow row = eamMnMdDtTable.get(0);
        int eamModelSrc = param.getInt("eam_model_src");
        // Value 1 means device columns (dmd_type, dev_code); any other value means tool columns
        // (mmd_type, mtool_code). Example: eam_model_src 2 labels the scanned value with
        // column.mtool_code and reads it from param's mtool_code.
        boolean dmdBool = 1 == eamModelSrc;
        String eamModelType = dmdBool ? "dmd_type" : "mmd_type";
        String scanningCode = dmdBool ? "dev_code" : "mtool_code";

        // 最后操作的提示
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), row.getString("org_code"))
                .addInfo(messageHelper.get("column.eam_mn_code"), row.getString("eam_mn_code"))
                .addInfo(messageHelper.get("column.eam_model_code"), row.getString("eam_model_code"))
                .addInfo(messageHelper.get("column." + scanningCode + ""), param.getString(scanningCode))
                .addInfo(messageHelper.get("column.eam_model_name"), row.getString("eam_model_name"), "eam_model_name")
                .addInfo(messageHelper.get("column." + eamModelType + ""), columnMapHelper.getColumnValueName(eamModelType, row.getString(eamModelType)), "model_type");
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        // All four step names start as scan_code, so unless the bill is finished the flow stays on
        // the scan step for the next code.
        String lastStep = "scan_code";
        String currentStep = lastStep;
        String nextStep = lastStep;
        String returnStep = currentStep;
        pdaHtmlVo.addStep(PdaUtils.getCurrentStep(param), lastStep, currentStep, nextStep);
        // Receives scan_code as its skip target; the method reassigns only its own parameter to
        // select_bill when all_done is "y", so returnStep here is not changed by the call.
        setSuccessDialogComponent(param, returnStep, pdaHtmlVo);

        // The same all_done test is made in setSuccessDialogComponent, so the dialog's jump target
        // and the step chosen here stay in agreement.
        if (param.existsAndNotEmpty("all_done") && "y".equals(param.getString("all_done"))) {
            returnStep = "select_bill";
            currentStep = returnStep;
            nextStep = "select_bill_detail";
            lastStep = currentStep;
            // Adds a second step record for a finished bill, pointing back to select_bill with
            // select_bill_detail next.
            pdaHtmlVo.addStep(currentStep, lastStep, nextStep, returnStep);
        } else {
            // Only for an unfinished bill: reloads the detail rows and rebuilds the scan and
            // recommendation info for the next scan.
            setUpdateCacheComponent(param, "eam_mn_md_dt_table", true, pdaHtmlVo);
        }

        // returnStep is scan_code here unless the bill finished, in which case it is select_bill.
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, returnStep, param);
    }

    /**
     * 设置提示成功dialog
     *
     * @param param    入参
     * @param nextStep 下次调到哪
     * @param pdaHtmlVo vo
     */
    private void setSuccessDialogComponent(DataRow param, String nextStep, PdaHtmlVo pdaHtmlVo) {
        String message = messageHelper.get("common.ui.pda.operatesuccess");
        // For a finished bill, the message is formatted with the bill code and the dialog jumps
        // back to bill selection instead of the step passed in.
        if (param.existsAndNotEmpty("all_done") && "y".equals(param.getString("all_done"))) {
            message = messageHelper.getAsFormat("eam.msg.0248", param.getString("eam_mn_code"), messageHelper.get("eam.msg.0245"));

            nextStep = "select_bill";
        }
        DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(message)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(nextStep)
                .setCloseTime(2000);

        // Clears the eam_mn_code field only when the bill is finished; after an ordinary success
        // it is kept.
        if (param.existsAndNotEmpty("all_done") && "y".equals(param.getString("all_done"))) {
            dialogComponent.addClearComponent(new String[]{"eam_mn_code"});
        }

        pdaHtmlVo.setDialogComponent(dialogComponent);
    }

    /**
     * 设置更新pdaCacheVo的数据的components
     *
     * @param param            入参
     * @param tableName        table
     * @param isUpdateInfos    是否更新infos
     * @param pdaHtmlVo        vo
     */
    private void setUpdateCacheComponent(DataRow param, String tableName, boolean isUpdateInfos, PdaHtmlVo pdaHtmlVo) {
        // Uses the same device/tool switch as the other steps: eam_model_src 1 selects dmd_type
        // and dev_code.
        int eamModelSrc = param.getInt("eam_model_src");
        boolean dmdBool = 1 == eamModelSrc;
        String eamModelType = dmdBool ? "dmd_type" : "mmd_type";
        String scanningCode = dmdBool ? "dev_code" : "mtool_code";

        DataTable selectTable = param.getObject(tableName, DataTable.class);
        // This is the row selected earlier; assumes the table in param is non-empty.
        DataRow selectRow = selectTable.get(0);

        // Reloads the detail rows with queryMnMdDtScrapById, the same query name the detail
        // table's URL uses, with param as its input.
        DataTable dataTable = eamScrapBillService.queryMnMdDtScrapById(param).getObject("eam_mn_md_dt_table", DataTable.class);

        // With no rows returned, nothing is added: no cache update, no scan info and no
        // recommendation info, and param keeps its old table.
        if (dataTable.isEmpty()) {
            return;
        }

        // The old selected row and the refreshed table go to PdaUtils together with these three
        // columns. The cache component it places on pdaHtmlVo supplies the selected row read
        // below.
        String[] compareColumns = {"org_code", "eam_mn_code", "eam_model_code"};
        PdaUtils.setUpdateCacheComponent(param, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, pdaHtmlVo);

        // 强制更新table的数据
        pdaHtmlVo.getCacheComponent().setUpdateTable("y");

        // Replaces the table in param with the refreshed rows.
        param.setObject(tableName, dataTable);
        /***************************获取推荐信息***************************/

        DataRow selectDtRow = pdaHtmlVo.getCacheComponent().getSelectRow();

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .appendScanInfo(messageHelper.get("column.eam_mn_code"), param.getString("eam_mn_code"), "eam_mn_code")
                .appendScanInfo(messageHelper.get("column.eam_model_code"), selectDtRow.getString("eam_model_code"), "eam_model_code")
                .appendScanInfo(messageHelper.get("column.audit_qty"), selectDtRow.getNumeric("audit_qty"), "audit_qty")
                .appendScanInfo(messageHelper.get("eam.msg.0063"), selectDtRow.getNumeric("audit_cmp_qty") + " / " + selectDtRow.getNumeric("audit_uncmp_qty"), "cmpqty_and_uncmpqty")
                .appendScanInfo(messageHelper.get("column.eam_model_name"), selectDtRow.getString("eam_model_name"), "eam_model_name")
                .appendScanInfo(messageHelper.get("column." + eamModelType + ""), columnMapHelper.getColumnValueName(eamModelType, selectDtRow.getString(eamModelType)), "model_type");
        scanInfoComponent.appendScanInfo(messageHelper.get("eam.msg.0063"), selectDtRow.getString("audit_cmp_qty") + " / " + selectDtRow.getString("audit_uncmp_qty"), "cmpqty_and_uncmpqty");

        pdaHtmlVo.addInfoComponent(scanInfoComponent);

        // sel_row is set only for getRecommendInfoBySelRow and removed right after, so it does not
        // stay in param for later steps. The recommendation fields are then read from selectDtRow.
        param.setObject("sel_row", selectDtRow);
        eamInnerCalibService.getRecommendInfoBySelRow(param);
        param.remove("sel_row");
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // "n" shows a fixed no-recommendation message and an empty recommendCode entry; any other
        // value, including a missing one, shows the recommendation text and code.
        if ("n".equals(selectDtRow.getString("recommend_info_bool"))) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
            scanRecInfoComponent.addInfo(null, null, "recommendCode");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), selectDtRow.getString("recommend_info"), "recommend_info");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""), selectDtRow.getString("recommend_code"), "recommendCode");
        }

        pdaHtmlVo.addInfoComponent(scanRecInfoComponent);
    }

    /**
     * Builds the scan screen. It holds a focused text box named after the scan column (dev_code or
     * mtool_code) that submits on enter, info about the current detail row, and the recommendation
     * block.
     */
    private void getPdaHtmlVoByStepScanCode(DataRow param, DataRow result) {
        Integer eamModelSrc = param.getInt("eam_model_src");
        boolean dmdBool = 1 == eamModelSrc;
        String scanningCode = dmdBool ? "dev_code" : "mtool_code";

        String eamModelType = dmdBool ? "dmd_type" : "mmd_type";
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("scan_code_form").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column." + scanningCode + "")))
                        .setName(scanningCode).setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));


        /***************************获取推荐信息***************************/
        DataTable eamMnMdDtTable = param.getObject("eam_mn_md_dt_table", DataTable.class);
        // The first detail row is the one in use; assumes the table is in param and non-empty.
        DataRow dtTable = eamMnMdDtTable.get(0);
        BigDecimal auditQty = dtTable.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");


        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), param.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.eam_mn_code"), param.getString("eam_mn_code"),"eam_mn_code")
                .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"),"eam_model_code")
                .addInfo(messageHelper.get("column.audit_qty"), auditQty, "audit_qty")
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("common.ui.pda.oneandother", auditCmpQty, auditUncmpQty), "cmpqty_and_uncmpqty")
                .addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eam_model_name")
                .addInfo(messageHelper.get("column." + eamModelType + ""), columnMapHelper.getColumnValueName(eamModelType, dtTable.getString(eamModelType)), "model_type");



        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // Unlike setUpdateCacheComponent, the "n" case here adds no recommendCode entry.
        if ("n".equals(dtTable.getString("recommend_info_bool"))) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommend_info");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""), dtTable.getString("recommend_code"), "recommendCode");
        }

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String returnStep = "scan_code";
        String nextStep = returnStep;
        String lastStep = "select_bill_detail";
        // setInitButton below reads the current step from this step model, so addStep must come
        // first.
        pdaHtmlVo.addStep(PdaUtils.getCurrentStep(param), returnStep, nextStep, lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        pdaHtmlVo.addInfoComponent(scanRecInfoComponent);

        setInitButton(pdaHtmlVo, param);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, returnStep, param);
    }

    /**
     * Builds the detail-list screen: a table bound to eam_mn_md_dt_table whose rows are loaded
     * from the queryMnMdDtScrapById URL, plus the step record and buttons for this step.
     */
    private void getPdaHtmlVoBySelectBillDetail(DataRow param, DataRow result) {

        TableComponent mdDtTableComp = new TableComponentHandler().build();
        mdDtTableComp.setBaseData("table", null, "eam_mn_md_dt_table");
        // org_code is the only column given "y" as its second argument; the audit_cmp_qty column
        // takes its caption from column.cmp_qty.
        mdDtTableComp.addColModel("org_code", "y",null,null);
        mdDtTableComp.addColModel("eam_model_code", "n",null,null);
        mdDtTableComp.addColModel("eam_model_name", "n",null,null);
        mdDtTableComp.addColModel("audit_qty", "n",null,null);
        mdDtTableComp.addColModel("audit_cmp_qty", "n",null,null, messageHelper.get("column.cmp_qty"));
        mdDtTableComp.addColModel("audit_uncmp_qty", "n",null,null);
        mdDtTableComp.setUrl("/eam/eamBillManage/queryMnMdDtScrapById");
        mdDtTableComp.setNullTableNotToNext("y");
        // The empty-data message is formatted with the bill code from param.
        mdDtTableComp.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0238", param.getString("eam_mn_code"), messageHelper.get("eam.msg.0245")));

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String returnStep = "select_bill_detail";
        String nextStep = returnStep;
        String lastStep = "select_bill";
        pdaHtmlVo.addStep(PdaUtils.getCurrentStep(param), returnStep, nextStep, lastStep);
        pdaHtmlVo.addTableComponent(mdDtTableComp);

        setInitButton(pdaHtmlVo, param);

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, returnStep, param);
    }

    /**
     * Builds the first screen: an organisation selector defaulted from authorityHelper, a bill
     * selector, and a hidden number field eam_model_src whose value later steps read to choose
     * device or tool columns.
     */
    private void getPdaHtmlVoBySelectBill(DataRow param, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                )
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.eam_mn_code"))
                        .setName("eam_mn_code")
                        .setSelectorCode("eam_mn_hd")
                )
                .addComponent(new NumberComponentHandler().build()
                        .setName("eam_model_src")
                        .setHide("y")
                );


        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String returnStep = "select_bill";
        String nextStep = "select_bill_detail";
        String lastStep = returnStep;

        // The step model records select_bill here, so setInitButton takes the branch that creates
        // every button.
        pdaHtmlVo.addStep(returnStep, lastStep, nextStep, returnStep);

        pdaHtmlVo.setFormComponent(formComponent);
        setInitButton(pdaHtmlVo, param);

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, returnStep, param);
    }


    /**
     * Chooses buttons by the current step already stored in pdaHtmlVo, so it must be called after
     * addStep.
     */
    private void setInitButton(PdaHtmlVo pdaHtmlVo, DataRow param) {
        String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();
        // 获取按钮
        switch (currentStep) {
            case "select_bill":
                // Creates all five buttons; only nextButton starts visible.
                pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("select_bill_btn")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_bill")

                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y")
                ).addButtonComponent(new ButtonComponent("button")
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.skip"))
                        .setName("skipButton")
                        .setHide("y")
                );
                break;
            case "select_bill_detail":
                // Later steps only name buttons created in the select_bill case, to be shown.
                pdaHtmlVo.addShowButtonComponent("nextButton", "refreshButton","select_bill_btn");
                break;
            case "scan_code":
                pdaHtmlVo.addShowButtonComponent("returnButton", "skipButton");
                break;
            // Any other step shows select_bill_btn and returnButton.
            default:
                pdaHtmlVo.addShowButtonComponent("select_bill_btn", "returnButton");
                break;
        }
    }
}
