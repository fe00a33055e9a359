/*
 * Runs a PDA scrap-by-bill workflow one step per request. scrapById reads the current step from
 * params and writes the screen for the next step into result: bill selection, then the bill's
 * detail table, then a scan form for the first selected detail row, then save and a success
 * screen. eam_model_src picks which column names are used: 3 gives spare/smd, 2 gives mtool/mmd,
 * and any other value gives dev/dmd. The selected detail rows travel between steps in params under
 * eam_mn_md_dt_table. After a save, all_done = "y" sends the user back to bill selection;
 * otherwise the detail cache is re-queried and the next row is shown.
 */
package com.renvevex.ims.eam.service.pdaview;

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
 * scrapById报废明细
 */
public class EamPdaScrapBillByIdVoService extends BaseService {

    /**
     * Turns a stored type code into its display name through getColumnValueName, for the
     * smd/mmd/dmd type rows of each info panel.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Does all data work here: detail queries, recommendations, code checks and the scrap save.
     * This class only builds PDA view objects around those calls.
     */
    @Autowired
    private EamScrapBillService eamScrapBillService;

    /**
     * Returns the same result object it was given. An unknown step leaves it unchanged.
     */
    public DataRow scrapById(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                getSelectBillForm(params, result);
                break;
            case "select_bill":
                getEamMnMdDtDetailed(params, result);
                break;
            case "select_scrap_detail":
                // The recommendation call runs before the scan screen is built, so its effects on
                // params are in place when that screen reads recommend_info_bool, recommend_info
                // and recommend_code from the first cached row.
                eamScrapBillService.getRecommendInfoScrapById(params);
                getPdaHtmlVoByStepScanCode(params, result);
                break;
            case "scan_code":
                // Order matters: the scanned code is checked before saveScrapById writes it, and
                // the end screen is built only after both calls.
                eamScrapBillService.checkEamCodeScrapById(params);
                eamScrapBillService.saveScrapById(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * 报废结果返回页面
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Builds the post-save screen: the last-operation info, a success tip, and either a return
        // to bill selection or a refreshed detail cache.
        PdaHtmlVo vo = new PdaHtmlVo();
        // 型号类型（设备、模具、备件）
        int eamModelSrc = params.getInt("eam_model_src");
        // Example: eam_model_src 2 gives mmd_type and mtool_code. A value of 1 or 0 falls through
        // to dmd_type and dev_code.
        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        //平台型号类型做独判断
        String eamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";
        String scanningCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";

        //信息
        DataTable selectTable = params.getObject("eam_mn_md_dt_table", DataTable.class);
        // Assumes the cached detail table holds at least one row. Its first row describes the item
        // just scrapped.
        DataRow selectRow = selectTable.get(0);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), selectRow.getString("org_code"))
                .addInfo(messageHelper.get("column.eam_mn_code"), selectRow.getString("eam_mn_code"))
                .addInfo(messageHelper.get("column.eam_model_code"), selectRow.getString("eam_model_code"))
                .addInfo(messageHelper.get("column." + scanningCode + ""), params.getString(scanningCode))
                .addInfo(messageHelper.get("column.eam_model_name"), selectRow.getString("eam_model_name"), "eam_model_name")
                .addInfo(messageHelper.get("column." + eamModelType + ""), columnMapHelper.getColumnValueName(eamModelType, selectRow.getString(eamModelType)), "model_type");
        vo.addInfoComponent(historyInfoComponent);
        String currentStep = "scan_code";
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        // Passes "scan_code" as the dialog's skip target. setSuccessDialogComponent switches its
        // own copy to select_bill when the bill is finished, and this method's currentStep does
        // that separately below.
        setSuccessDialogComponent(params, currentStep, vo);

        //是否缓存更新表格 当还有单据明细没有报废完继续提交给缓存
        if (params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            currentStep = "select_bill";
            vo.addStep(currentStep, currentStep, "select_scrap_detail", currentStep);
        } else {
            setUpdateCacheComponent(params, "eam_mn_md_dt_table", true, vo);
        }
        // currentStep is now either scan_code or select_bill, and this decides which step the
        // response declares.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Shows an auto-closing scan tip with an auto-close time of 2000 that skips to currentStep. A
     * finished bill gets a formatted message naming eam_mn_code and targets select_bill instead.
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        if (params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            msg = messageHelper.getAsFormat("eam.msg.0248", new Object[]
                    {params.getString("eam_mn_code"), messageHelper.get("eam.msg.0239")});
            // Reassigns only the local parameter. The caller's currentStep is not affected.
            currentStep = "select_bill";
        }
        DialogComponent dialog = new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(msg)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000);
        if (params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            // Clears the bill code field so a finished bill must be picked again before the next
            // round.
            dialog.addClearComponent("eam_mn_code");
        }
        vo.setDialogComponent(dialog);
    }


    /**
     * Re-queries the bill's detail rows, updates the PDA table cache from them, and appends scan
     * info and recommendation panels for the row the cache selects. If the query returns no rows,
     * it returns without adding anything to vo.
     */
    private void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo) {
        // 型号类型（设备、模具、备件）
        int eamModelSrc = params.getInt("eam_model_src");
        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        //平台型号类型做独判断
        String eamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";
        String scanningCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";
        //获取缓存中选中的行信息
        DataTable selectTable = params.getObject(tableName, DataTable.class);
        // The previously cached first row is captured here, before params' table is replaced
        // further down. PdaUtils uses it to find the matching fresh row.
        DataRow selectRow = selectTable.get(0);

        // 调用查询明细表服务，以更新最新的明细行
        // 普通单据子单查询
        DataTable dataTable = eamScrapBillService.queryMnMdDtScrapById(params).getObject("eam_mn_md_dt_table", DataTable.class);
        if (dataTable.isEmpty()) {
            return;
        }
        // pda缓存更新的比较列
        String[] compareColumns = {"org_code", "eam_mn_code", "eam_model_code"};
        //缓存更新
        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);
        vo.getCacheComponent().setUpdateTable("y");
        // 将取到的table表添加到Params 用于提交给扫码步骤
        params.setObject(tableName, dataTable);

        // Relies on PdaUtils.setUpdateCacheComponent having set the cache component and its
        // selected row. Values shown below come from that row, not from selectRow.
        DataRow selectDtRow = vo.getCacheComponent().getSelectRow();
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .appendScanInfo(messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"), "eam_mn_code")
                .appendScanInfo(messageHelper.get("column.eam_model_code"), selectDtRow.getString("eam_model_code"), "eam_model_code")
                .appendScanInfo(messageHelper.get("column.audit_qty"), selectDtRow.getNumeric("audit_qty"), "audit_qty")
                .appendScanInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[]
                        {selectDtRow.getNumeric("audit_cmp_qty"),
                                selectDtRow.getNumeric("audit_uncmp_qty")}), "cmpqty_and_uncmpqty")
                .appendScanInfo(messageHelper.get("column.eam_model_name"), selectDtRow.getString("eam_model_name"), "eam_model_name")
                .appendScanInfo(messageHelper.get("column." + eamModelType + ""), columnMapHelper.getColumnValueName(eamModelType, selectDtRow.getString(eamModelType)), "model_type");
        vo.addInfoComponent(scanInfoComponent);

//        ================= 推荐信息 =================//
        params.setObject("sel_row", selectDtRow);
        eamScrapBillService.getRecommendInfoBySelRow(params);
        params.remove("sel_row");
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        //未获取到推荐信息
        if ("n".equals(selectDtRow.getString("recommend_info_bool"))) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
            // Adds a recommendCode entry with a null label and value. The scan-code screen leaves
            // this entry out entirely in the same case.
            scanRecInfoComponent.addInfo(null, null, "recommendCode");
        } else {//有推荐信息
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), selectDtRow.getString("recommend_info"), "recommend_info");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""), selectDtRow.getString("recommend_code"), "recommendCode");
        }
        vo.addInfoComponent(scanRecInfoComponent);
    }


    /**
     * Builds the scan screen for the first cached detail row: an auto-focused text box named after
     * the scanning column, which submits to the next step on enter, plus detail and recommendation
     * info.
     */
    private void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {
        int eamModelSrc = params.getInt("eam_model_src");
        // 型号类型（设备、模具、备件）
        boolean smdBool = 3 == eamModelSrc;
        boolean mmdBool = 2 == eamModelSrc;
        // 平台型号类型做独判断
        String scanningCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";
        String eamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";

        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                new Object[]{messageHelper.get("column." + scanningCode)}))
                        .setName(scanningCode)
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // 取出缓存信息中的第一行

        DataTable mnMdDtTable = params.getObject("eam_mn_md_dt_table", DataTable.class);
        // Needs a non-empty table. The detail step's setNullTableNotToNext("y") is the setting
        // that targets an empty table there.
        DataRow dtTable = mnMdDtTable.get(0);
        BigDecimal auditQty = dtTable.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"), "eam_mn_code")
                .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eam_model_code")
                .addInfo(messageHelper.get("column.audit_qty"), auditQty, "audit_qty")
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("common.ui.pda.oneandother",
                        new Object[]{auditCmpQty, auditUncmpQty}), "cmpqty_and_uncmpqty")
                .addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eam_model_name")
                .addInfo(messageHelper.get("column." + eamModelType + ""), columnMapHelper.getColumnValueName(eamModelType, dtTable.getString(eamModelType)), "model_type");

        //================= 推荐库位信息 =================//
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        //未获取到推荐信息
        if ("n".equals(dtTable.getString("recommend_info_bool"))) {
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
        } else {//有推荐信息
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommend_info");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""), dtTable.getString("recommend_code"), "recommendCode");
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_code";
        String returnStep = "select_scrap_detail";
        // The first argument is the incoming step, normally select_scrap_detail. Return also goes
        // back to select_scrap_detail.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);

        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Describes the detail table screen: the PDA loads rows from the given URL, and the table's
     * name matches the params key that later steps read.
     */
    private void getEamMnMdDtDetailed(DataRow params, DataRow result) {
        //table 表
        TableComponent mdDtTableComp = new TableComponentHandler().build();
        mdDtTableComp.setBaseData("table", null, "eam_mn_md_dt_table");
        // org_code is the only column added with "y" as its second argument. The other columns
        // pass "n".
        mdDtTableComp.addColModel("org_code", "y", null, null);
        mdDtTableComp.addColModel("eam_model_code", "n", null, null);
        mdDtTableComp.addColModel("eam_model_name", "n", null, null);
        mdDtTableComp.addColModel("audit_qty", "n", null, null);
        mdDtTableComp.addColModel("audit_cmp_qty", "n", null, null);
        mdDtTableComp.addColModel("audit_uncmp_qty", "n", null, null);
        mdDtTableComp.setUrl("/eam/eamBillManage/queryMnMdDtScrapById");
        mdDtTableComp.setNullTableNotToNext("y");
        // Formatted message built with eam_mn_code and the eam.msg.0239 text.
        mdDtTableComp.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0238", new Object[]{params.getString("eam_mn_code"), messageHelper.get("eam.msg.0239")}));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_scrap_detail";
        String returnStep = "select_bill";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.addTableComponent(mdDtTableComp);

        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * The start screen: an org selector defaulting to the user's org, a scrap-bill selector, and
     * hidden eam_model_src and sup_code fields. The hidden eam_model_src value is what every later
     * step reads.
     */
    private void getSelectBillForm(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))

                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.eam_mn_code"))
                        .setName("eam_mn_code")
                        .setSelectorCode("eam_mn_hd_scrap_by_id"))
                .addComponent(new NumberComponentHandler().build()
                        .setName("eam_model_src")
                        .setHide("y"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("sup_code")
                        .setHide("y")
                        .setRequire("n"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        String nextStep = "select_scrap_detail";
        String returnStep = "select_bill";
        // Declares select_bill as the current step, not the incoming "start", and names
        // select_scrap_detail as next.
        vo.addStep(currentStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);

        setInitButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Only the select_bill screen creates buttons: nextButton is visible and four others are
     * hidden. Later steps reveal subsets by name only, so they depend on those five names.
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"))

                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                                .setName("select_scrap_bill_btn")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_bill"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponent("button")
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.skip"))
                                .setName("skipButton")
                                .setHide("y"));
                break;
            case "select_scrap_detail":
                // The detail step shows next, refresh and bill reselection.
                vo.addShowButtonComponent("nextButton", "refreshButton", "select_scrap_bill_btn");
                break;
            case "scan_code":
                // The scan step shows return and skip. The end screen never calls this method.
                vo.addShowButtonComponent("returnButton", "skipButton");
                break;
            default:
                // Any other step shows bill reselection and return.
                vo.addShowButtonComponent("select_scrap_bill_btn", "returnButton");
                break;
        }
    }
}
