/*
 * Drives a multi-step PDA screen for a return bill, where item codes are scanned one by one
 * against the bill's detail rows. getPdaHtmlVoByStepId reads the current step from the request and
 * builds the matching view: the bill selection form, the bill's detail table, the scan form, or,
 * after a scan is checked and saved through the bill service, a result view. Each view is a
 * PdaHtmlVo assembled from form, info, table, button and dialog components and serialized into
 * result by PdaUtils.convertToStepVueJsonObj. Steps share state only through params: the hidden
 * eam_model_src and sup_code fields and the mn_md_dt_table rows are read by later steps, and the
 * result view can overwrite that table with reloaded rows.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamMnHdReturnByIdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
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
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaMnHdReturnByIdVoService extends BaseService {
    /**
     * Turns a stored type code into its display name for whichever of the smd_type, mmd_type or
     * dmd_type columns applies.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Checks a scanned code, inserts the scan and reloads the bill's detail rows; it is called
     * only in the scanning_code branch and when the result view refreshes its cached table.
     */
    @Autowired
    private EamMnHdReturnByIdService eamMnHdReturnByIdService;

    /**
     * Fills result with the view for the step named in params and returns it; a step that matches
     * no case leaves result as it came in. A ClientConfirmException thrown by any branch,
     * including the check or insert, is turned into a confirm view by PdaUtils instead of
     * propagating.
     */
    public DataRow getPdaHtmlVoByStepId(DataRow params, DataRow result){
        String currentStep = PdaUtils.getCurrentStep(params);
        try{
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    getPdaHtmlVoByStepDetailed(params, result);
                    break;
                case "select_return_detail":
                    getPdaHtmlVoByStepScanForm(params, result);
                    break;
                case "scanning_code":
                    // The check runs before the insert, so if it throws, nothing is inserted and
                    // no result view is built.
                    eamMnHdReturnByIdService.checkEamCode(params);
                    eamMnHdReturnByIdService.insertDb(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
            }
        }catch(ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }
    
    /**
     * Builds the view shown after a saved scan: a summary of the row just handled, a success tip,
     * and then either a jump back to bill selection when all_done is y, or a refreshed cached
     * table otherwise.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // 获取单据来源类型
        int eam_model_src = params.getInt("eam_model_src");
        // Source type 3 selects the spare columns, 2 the mtool columns, and any other value the
        // dev columns; for example eam_model_src 2 gives mmd_type and mtool_code, so the scanned
        // value is read from params under mtool_code and labelled with column.mtool_code.
        boolean smd_bool = 3 == eam_model_src;
        boolean mmd_bool = 2 == eam_model_src;

        String eam_model_type = smd_bool ? "smd_type" : mmd_bool ? "mmd_type" : "dmd_type";
        String scanningCode = smd_bool ? "spare_code" : mmd_bool ? "mtool_code" : "dev_code";

        DataTable selectTable = params.getObject("mn_md_dt_table", DataTable.class);
        // Only the first row of the table in params is used, so the table must hold at least one
        // row for get(0) to succeed.
        DataRow selectRow = selectTable.get(0);
        // 表格上方展示刚对的值
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), selectRow.getString("org_code"))
                .addInfo(messageHelper.get("column.eam_mn_code"), selectRow.getString("eam_mn_code"));
        // The supplier line appears only when sup_code was carried into params by the hidden
        // start-form field.
        if (params.existsAndNotEmpty("sup_code")) {
            historyInfoComponent.addInfo(messageHelper.get("column.sup_code"), params.getString("sup_code"));
        }
        // Unlike the other lines, the scanned code comes from params rather than from selectRow,
        // so it shows exactly what the user entered.
        historyInfoComponent.addInfo(messageHelper.get("column.po_code"), selectRow.getString("po_code"))
                .addInfo(messageHelper.get("column.po_seq"), selectRow.getString("po_seq"))
                .addInfo(messageHelper.get("column.eam_model_code"), selectRow.getString("eam_model_code"))
                .addInfo(messageHelper.get("column." + scanningCode + ""), params.getString(scanningCode))
                .addInfo(messageHelper.get("column.eam_model_name"), selectRow.getString("eam_model_name"), "eam_model_name")
                .addInfo(messageHelper.get("column." + eam_model_type + ""), columnMapHelper.getColumnValueName(eam_model_type, selectRow.getString(eam_model_type)), "model_type");
        vo.addInfoComponent(historyInfoComponent);

        String currentStep = "scanning_code";
        // All four step slots are scanning_code, so unless the finished case below adds another
        // step the screen stays on the scan step for the next code.
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        setSuccessDialogComponent(params, currentStep, vo);

        // When all_done is y a second step entry points back to select_org_code, with
        // select_return_detail as its next step, and the cached table is not refreshed.
        if (params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            currentStep = "select_org_code";
            vo.addStep(currentStep, currentStep, "select_return_detail", currentStep);
        } else {
           // 缓存表格更新
           setUpdateCacheComponent(params, vo);
        }
        // currentStep is select_org_code here only in the finished case; otherwise it is still
        // scanning_code.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * @Description 获取成功弹窗组件对象
     * @param params 参数集合
     * @param currentStep 当前步骤
     * @param vo 视图对象
     */
    private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo){
        // The plain success message is replaced by a formatted one naming the bill code when
        // all_done is y.
        String msg = messageHelper.get("common.ui.pda.operatesuccess");

        if (params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            msg = messageHelper.getAsFormat("eam.msg.0248", params.getString("eam_mn_code"), messageHelper.get("eam.msg.0415"));
            // Reassigning the parameter changes only this method's copy; the caller keeps its own
            // currentStep and switches it to select_org_code separately.
            currentStep = "select_org_code";
        }
        // The tip closes by itself after a close time of 2000 and then runs skipToStep, so the
        // finished case lands on select_org_code while the normal case stays on scanning_code.
        DialogComponent dialog = new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(msg)
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000);

        if (params.existsAndNotEmpty("all_done") && "y".equals(params.getString("all_done"))) {
            // Clearing eam_mn_code only in the finished case keeps the bill selected while
            // scanning continues.
            dialog.addClearComponent("eam_mn_code");
        }

        vo.setDialogComponent(dialog);
    }

    /**
     *  设置缓存表格组件对象
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        // 获取单据来源类型
        int eam_model_src = params.getInt("eam_model_src");
        // Same source-type mapping as in the result view: 3 gives smd_type and spare_code, 2 gives
        // mmd_type and mtool_code, anything else the dev columns.
        boolean smd_bool = 3 == eam_model_src;
        boolean mmd_bool = 2 == eam_model_src;

        String eam_model_type = smd_bool ? "smd_type" : mmd_bool ? "mmd_type" : "dmd_type";
        String scanningCode = smd_bool ? "spare_code" : mmd_bool ? "mtool_code" : "dev_code";


        DataTable selectTable = params.getObject("mn_md_dt_table", DataTable.class);
        // selectRow is the row from before the save; it serves as the reference row passed to
        // PdaUtils together with the reloaded rows.
        DataRow selectRow = selectTable.get(0);

        // 获取最新带备注信息的数据集合
        DataTable dataTable = eamMnHdReturnByIdService.getEamMnMdReturnDtList(params).getObject("mn_md_dt_table", DataTable.class);
        // The rows are reloaded through the service after the insert, so they come from the data
        // as it stands after the save; with no rows the method returns early and the view gets
        // neither the cache update nor the scan and recommend info.
        if (dataTable.isEmpty()) {
            return;
        }

        // 设置缓存数据
        String[] compareColumns = {"org_code", "eam_mn_code", "seq"};
        // The compare columns org_code, eam_mn_code and seq are the columns by which selectRow is
        // related to the reloaded rows.
        PdaUtils.setUpdateCacheComponent(params, "mn_md_dt_table", true, selectRow, compareColumns, dataTable, vo);
        // The updateTable flag marks the cached table for replacement by the reloaded rows.
        vo.getCacheComponent().setUpdateTable("y");
        // 更新params表格数据
        params.setObject("mn_md_dt_table", dataTable);

        // 设置信息组件
        DataRow selectDtRow = vo.getCacheComponent().getSelectRow();
        // The reloaded table has just been written back into params, which matters because the
        // caller passes the same params to convertToStepVueJsonObj; the info below reads the cache
        // component's selected row rather than the older selectRow.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        if(params.existsAndNotEmpty("sup_code")){
            scanInfoComponent.addInfo(messageHelper.get("column.sup_code"), params.getString("sup_code"), "sup_code");
        }
        // Completed and uncompleted quantities share one entry, built by formatting both numbers
        // into the wms.msg.0032 message.
        scanInfoComponent.addInfo(messageHelper.get("column.po_code"), selectDtRow.getString("po_code"), "poCode")
            .addInfo(messageHelper.get("column.po_seq"), selectDtRow.getString("po_seq"), "seqCode")
            .addInfo(messageHelper.get("column.eam_model_code"), selectDtRow.getString("eam_model_code"), "eamModelCode")
            .addInfo(messageHelper.get("column.audit_qty"), selectDtRow.getNumeric("audit_qty"), "auditQty")
                .addInfo(messageHelper.get("eam.msg.0063"),messageHelper.getAsFormat("wms.msg.0032",selectDtRow.getNumeric("audit_cmp_qty"),selectDtRow.getNumeric("audit_uncmp_qty")),"cmpQtyAndUnCmpQty")
            .addInfo(messageHelper.get("column.eam_model_name"), selectDtRow.getString("eam_model_name"), "eamModelName")
            .addInfo(messageHelper.get("column." + eam_model_type + ""), columnMapHelper.getColumnValueName(eam_model_type, selectDtRow.getString(eam_model_type)), "modelType");

        // 设置推荐信息组件
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // A recommend_info_bool of n shows a single fallback message; any other value shows the
        // recommended info and a recommended code labelled with the scanned-code column.
        if ( selectDtRow.getString("recommend_info_bool").equals("n")) {
            scanRecInfoComponent.addInfo("",messageHelper.get("wms.msg.0462"), "recommendInfo");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), selectDtRow.getString("recommend_info"), "recommendInfo");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""), selectDtRow.getString("recommend_code"), "recommendCode");
        }

        // Here the recommendation info is added before the scan info, the reverse of the order
        // used by the scan form.
        vo.addInfoComponent(scanRecInfoComponent);
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     *  获取扫描条码步骤视图对象
     */
    private void getPdaHtmlVoByStepScanForm(DataRow params, DataRow result){
        // 获取单据来源类型
        String eamModelSrc = params.getString("eam_model_src");
        // The source type is compared as a string, so only exactly "3" or "2" select spare or
        // mtool columns; any other text, including null, falls through to the dev columns.
        boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
        boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));

        String scanningCode = (smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code");
        String eamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";

        // A single scan box is named after the source-specific code column, so the scanned value
        // reaches params under spare_code, mtool_code or dev_code; it takes focus and pressing
        // enter submits to the next step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("warehousingForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("column." + scanningCode+"")))
                        .setName(scanningCode)
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        DataTable mnMdDtTable = params.getObject("mn_md_dt_table", DataTable.class);
        // Quantities and the recommendation come from the first detail row in params, so the table
        // must hold at least one row.
        DataRow dtTable = mnMdDtTable.get(0);
        BigDecimal auditQty = dtTable.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");

        // 设置单据信息组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.eam_mn_code"), params.getString("eam_mn_code"), "eam_mn_code");
        if (params.existsAndNotEmpty("sup_code")) {
            scanInfoComponent.addInfo(messageHelper.get("column.sup_code"), params.getString("sup_code"), "sup_code");
        }
        scanInfoComponent.addInfo(messageHelper.get("column.po_code"), dtTable.getString("po_code"), "poCode")
                .addInfo(messageHelper.get("column.po_seq"), dtTable.getString("po_seq"), "seqCode")
                .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eamModelCode")
                .addInfo(messageHelper.get("column.audit_qty"), auditQty, "auditQty")
                .addInfo(messageHelper.get("eam.msg.0063"),messageHelper.getAsFormat("wms.msg.0032",auditCmpQty,auditUncmpQty),"cmpQtyAndUnCmpQty")
                .addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eamModelName")
                .addInfo(messageHelper.get("column." + eamModelType + ""), columnMapHelper.getColumnValueName(eamModelType, dtTable.getString(eamModelType)), "modelType");

        // 推荐信息组件
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        if (dtTable.getString("recommend_info_bool").equals("n")) {
            scanRecInfoComponent.addInfo("",messageHelper.get("wms.msg.0462"), "recommendInfo");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommendInfo");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""), dtTable.getString("recommend_code"), "recommendCode");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scanning_code";
        String lastStep = "select_return_detail";
        // The scan step is both current and next, and both previous and return steps go back to
        // the detail table.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        // These names refer to the buttons that the start view registers as hidden.
        vo.addShowButtonComponent("returnButton", "skipButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     *  获取退库明细
     */
    private void getPdaHtmlVoByStepDetailed(DataRow dataRow, DataRow result) {
        // 表格展示所有数据
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        // The table is named mn_md_dt_table, the key under which the scan and result steps look up
        // the detail rows in params.
        smdRecTableComponent.setBaseData("table", null, "mn_md_dt_table");
        // org_code is the only column given y in the second argument; every other column gets n.
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("eam_model_code",  "n", null, null);
        smdRecTableComponent.addColModel("eam_model_name",  "n", null, null);
        smdRecTableComponent.addColModel("po_code",  "n", null, null);
        smdRecTableComponent.addColModel("po_seq",  "n", null, null);
        smdRecTableComponent.addColModel("audit_qty", "n", null, null);
        smdRecTableComponent.addColModel("audit_cmp_qty", "n", null, null);
        smdRecTableComponent.addColModel("audit_uncmp_qty", "n", null, null);
        // An empty table keeps the user from moving on and shows a message formatted with the
        // selected bill code.
        smdRecTableComponent.setNullTableNotToNext("y");
        smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0238", dataRow.getString("eam_mn_code"), messageHelper.get("eam.msg.0415")));
        // Rows for this table are loaded from this URL rather than supplied here.
        smdRecTableComponent.setUrl("/eam/eamBillManage/getEamMnMdReturnDtList");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_return_detail";
        String lastStep = "select_org_code";
        String returnStep = "select_org_code";
        String nextStep = "scanning_code";
        // From the detail table the next step is scanning_code, and both back and return lead to
        // bill selection.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);

        vo.addTableComponent(smdRecTableComponent);
        // These names refer to buttons the start view registers as hidden, which this step makes
        // visible.
        vo.addShowButtonComponent("nextButton", "refreshButton", "selectBillButton");

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep, dataRow);
    }

    /**
     *  获取首页步骤视图对象
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Besides the two selectors, the form carries hidden eam_model_src and sup_code fields;
        // these are the values the scan and result steps read from params to pick columns and show
        // the supplier.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.eam_mn_code"))
                        .setName("eam_mn_code")
                        .setSelectorCode("eam_mn_hd_return_by_id"))
                .addComponent(new NumberComponentHandler().build()
                        .setLabel(messageHelper.get("column.eam_model_src"))
                        .setName("eam_model_src")
                        .setHide("y"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.sup_code"))
                        .setName("sup_code")
                        .setHide("y"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "select_smd_dt_detail";
        String returnStep = "select_org_code";
        // The start view registers itself as select_org_code, the step name for which the
        // dispatcher builds the detail table view.
        vo.addStep(currentStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        // Only nextButton starts visible; the select-bill, refresh, return and skip buttons are
        // hidden here and later steps show them by name, with returnButton built directly as a
        // ButtonComponent of type button instead of through a handler.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n")
                ).addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("selectBillButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code")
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
                        .setHide("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }
}
