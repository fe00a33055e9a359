/*
 * Builds, step by step, the PDA screens for the allocation-bill-by-ID workflow and writes each one
 * into the result row for the handheld client. The entry method reads the step the client reports
 * and builds the screen that follows it: bill selection, then a detail table, then a scan form.
 * After a scan it validates and saves the code through the allocation bill service and shows the
 * outcome. Each screen is a PdaHtmlVo made of form, info, table, button, dialog or cache
 * components, and each builder passes it to PdaUtils.convertToStepVueJsonObj. The hidden
 * eam_model_src value captured on the first screen is read again in later steps to choose between
 * spare, mtool and dev field names.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamAllocationBillByIdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 【调拨单】 PDA 与 视图 相关的服务都放到这里
 **/
public class EamPdaAllocationByIdVoService extends BaseService {

    /**
     * Turns a stored model-type code into its display name for the type line of the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the scan check, the save, the detail-list reload and the model lookup that the
     * steps below rely on.
     */
    @Autowired
    private EamAllocationBillByIdService eamAllocationBillByIdService;

    /**
     * 根据步骤Id获取 PdaHtmlVo 对象，并返回对应的 json 对象
     *
     * @return 返回json对象
     */
    public DataRow getPdaHtmlVoByStepId(DataRow params, DataRow result) {
        // The case label is the step the client has just finished, so each branch builds the
        // screen for the step after it. A null step would make the string switch throw
        // NullPointerException.
        String currentStep = PdaUtils.getCurrentStep(params);

        // 根据不同的step，构建不同的PdaHtmlVo结果
        switch (currentStep) {
            case "start":
                // 第一步：选单
                getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                // 选择调拨明细
                getPdaHtmlVoByStepDetailed(params, result);
                break;
            case "select_allocation_detail":
                // 扫码
                getPdaHtmlVoByStepScanForm(params, result);
                break;
            case "scanning_code":
                // 完成
                eamAllocationBillByIdService.checkEamCode(params);
                eamAllocationBillByIdService.insertDb(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;
            // An unknown step leaves result exactly as it was passed in.
            default:
                break;
        }
        return result;
    }

    /**
     * Builds the screen shown after a save. It shows a last-operation panel, then either goes back
     * to bill selection when the bill is fully warehoused or loops back to scanning with refreshed
     * detail data.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();

        // 上次成功保存的记录显示
        String eamModelSrc = params.getString("eam_model_src");
        // eam_model_src picks the field family: "3" gives spare_code, "2" gives mtool_code, and
        // any other value, null included, falls through to dev_code. Objects.equals keeps a
        // missing value from throwing.
        boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
        boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));
        // 扫码字段名
        String scanningCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");

        // params must carry history_row at this point, because its fields are read below without a
        // null check.
        DataRow historyRow = params.getObject("history_row", DataRow.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.allot_code"), params.getString("eam_mn_code"))
                .addInfo(messageHelper.get("column.eam_model_code"), historyRow.getString("eam_model_code"))
                .addInfo(messageHelper.get("column.src_store_code"), historyRow.getString("src_store_code"))
                .addInfo(messageHelper.get("column.to_store_code"), historyRow.getString("to_store_code"))
                .addInfo(messageHelper.get("column." + scanningCode + ""), params.getString(scanningCode));
        vo.addInfoComponent(historyInfoComponent);

        String currentStep = "";
        // Only the exact string "y" counts as done; null or any other value keeps the user
        // scanning the same bill.
        boolean flag = "y".equals(params.getString("is_warehousing_done"));
        if (flag) { // 调拨单全部入库完毕了
            List<String> clearsList = new ArrayList<>();
            // eam_mn_code is listed for clearing so that the bill field starts empty once the
            // dialog jumps back to bill selection.
            clearsList.add("eam_mn_code");
            currentStep = "select_org_code";
            String nextStep = "select_allocation_detail";
            String lastStep = "scanning_code";
            // Arguments run in last, current, next, return order. With current set to
            // select_org_code, the client's next submit hits the select_org_code case and gets the
            // detail table again.
            vo.addStep(lastStep, currentStep, nextStep, currentStep);
            vo.setDialogComponent(
                    new ScanTipComponentHandler()
                            .build()
                            .setTag("scanTip")
                            .setMessage(
                                    messageHelper.getAsFormat("eam.msg.0248", params.getString("eam_mn_code"),
                                            messageHelper.getAsFormat("eam.msg.0240")))
                            .setAfterToolBtnFn("skipToStep")
                            .setSkipToStep("select_org_code")
                            .setClears(clearsList)
                            .setCloseTime(2000)
            );
        } else {
            // 操作成功，2s后回到扫码步骤
            String returnStep = "select_org_code";
            currentStep = "scanning_code";
            // Last, current and next all stay on scanning_code and return is select_org_code, so
            // each further scan re-enters the scanning_code case and is checked and saved in turn.
            vo.addStep(currentStep, currentStep, currentStep, returnStep);
            vo.setDialogComponent(
                    new ScanTipComponentHandler()
                            .build()
                            .setTag("scanTip")
                            .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
                            .setAfterToolBtnFn("skipToStep")
                            .setSkipToStep("scanning_code")
                            .setCloseTime(2000)
            );
            // Only this branch refreshes the detail line, because the user keeps scanning against
            // the same line.
            setUpdateCacheComponent(params, vo);
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Re-reads the chosen detail line after a save and sends keyed info entries plus a cache
     * component, so the scan screen shows the current quantities and recommendation.
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        String eamModelSrc = params.getString("eam_model_src");
        boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
        boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));
        // 扫码字段名
        String scanningCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");
        // 型号 类型
        String eamModelType = smdBool ? "smd_type" : (mmdBool ? "mmd_type" : "dmd_type");
        // 型号 名称
        String tableEamCode = smdBool ? "smd_name" : (mmdBool ? "mmd_name" : "dmd_name");

        // 调拨单明细
        DataTable eamMnMdDtTable = params.getObject("mn_md_dt_table", DataTable.class);
        // The first row of mn_md_dt_table is treated as the selected detail line, so the table
        // must hold at least one row.
        DataRow dtTable = eamMnMdDtTable.get(0);
        long seq = dtTable.getLong("seq");

        String eamModelCode = dtTable.getString("eam_model_code");

        // The detail list is fetched again so the quantities include the save. The fresh row is
        // matched by seq: a cached row with seq 2 takes the reloaded row whose seq is 2.
        DataRow eamMnMdDtResParams = eamAllocationBillByIdService.getEamMnMdDtList(params);
        DataTable mnMdDtResTable = eamMnMdDtResParams.getObject("mn_md_dt_table", DataTable.class);
        DataRow rowList = mnMdDtResTable.stream().filter(row1 -> row1.getLong("seq") == seq).findFirst().orElse(null);
        // If no reloaded row has that seq, the cached values are shown unchanged.
        if (rowList != null) {
            dtTable.addAll(rowList);
        }

        // Unlike the scan form, which reads name and type straight from the detail row, this path
        // looks them up by model code using the smd, mmd or dmd names chosen above.
        DataRow mdRow = eamAllocationBillByIdService.getMnInfo(smdBool, mmdBool, eamModelCode, eamModelType, tableEamCode);

        // 重新构建单品信息
        vo.addInfoComponent(new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eamModelCode")
                .addInfo(messageHelper.get("column.src_store_code"), dtTable.getString("src_store_code"), "srcStoreCode")
                .addInfo(messageHelper.get("column.to_store_code"), dtTable.getString("to_store_code"), "toStoreCode")
                .addInfo(messageHelper.get("column.audit_qty"), dtTable.getObject("audit_qty"), "auditQty")
                .addInfo(messageHelper.get("eam.msg.0063"),
                        messageHelper.getAsFormat("wms.msg.0032", dtTable.getObject("audit_cmp_qty"), dtTable.getObject("audit_uncmp_qty")),
                        "cmpQtyAndUnCmpQty")
                .addInfo(messageHelper.get("column.eam_model_name"), mdRow.getString(tableEamCode), "eamModelName")
                .addInfo(messageHelper.get("column." + eamModelType + ""),
                        columnMapHelper.getColumnValueName(eamModelType, mdRow.getString(eamModelType)), "modelType"));


        // 重新构建推荐库位信息
        InfoComponent scanRecInfoComponent = new AppendInfosComponentHandler().build().setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // Any value other than "n" shows the recommendation; a null recommend_info_bool would
        // throw NullPointerException here.
        if (dtTable.getString("recommend_info_bool").equals("n")) {
            // 无推荐
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommendInfo");
            // The no-recommendation branch still sends a recommendCode entry, with a null label
            // and value, so both branches carry the same keys.
            scanRecInfoComponent.addInfo(null, null, "recommendCode");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"),
                    dtTable.getString("recommend_info"), "recommendInfo");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""),
                    dtTable.getString("recommend_code"), "recommendCode");
        }
        vo.addInfoComponent(scanRecInfoComponent);

        // Both update flags are set to "y", and the merged row becomes the selected row, so the
        // cached selection holds the reloaded quantities.
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        cacheComponent.setUpdateTable("y");
        cacheComponent.setSelectRow(dtTable);
        vo.setCacheComponent(cacheComponent);
    }

    /**
     * 对应 step:"select_allocation_detail"
     */
    private void getPdaHtmlVoByStepScanForm(DataRow params, DataRow result) {
        String eamModelSrc = params.getString("eam_model_src");
        boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
        boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));
        // 扫码字段名
        String scanningCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");
        // 型号 类型
        String eamModelType = smdBool ? "smd_type" : (mmdBool ? "mmd_type" : "dmd_type");

        // 创建条码框
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("warehousingForm")
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column." + scanningCode)))
                                .setName(scanningCode)
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep"));

        // The row picked in the detail table arrives under that table's own name, mn_md_dt_table.
        // Only its first row is used, so it must not be empty.
        DataTable mnMdDtTable = params.getObject("mn_md_dt_table", DataTable.class);
        DataRow dtTable = mnMdDtTable.get(0);
        // Quantities are read as BigDecimal. The completed and uncompleted counts share one line
        // through wms.msg.0032, for example 3 and 7 filling its two slots.
        BigDecimal auditQty = dtTable.getNumeric("audit_qty");
        BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
        BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");

        // 创建已经扫描的实时流水信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.allot_code"), params.getString("eam_mn_code"))
                .addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eamModelCode")
                .addInfo(messageHelper.get("column.src_store_code"), dtTable.getString("src_store_code"), "srcStoreCode")
                .addInfo(messageHelper.get("column.to_store_code"), dtTable.getString("to_store_code"), "toStoreCode")
                .addInfo(messageHelper.get("column.audit_qty"), auditQty, "auditQty")
                .addInfo(messageHelper.get("eam.msg.0063"),
                        messageHelper.getAsFormat("wms.msg.0032", auditCmpQty, auditUncmpQty),
                        "cmpQtyAndUnCmpQty")
                .addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eamModelName")
                .addInfo(messageHelper.get("column." + eamModelType + ""),
                        columnMapHelper.getColumnValueName(eamModelType, dtTable.getString(eamModelType)), "modelType");

        // 创建推荐信息
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // Unlike the refresh path, no recommendCode entry is added when there is no
        // recommendation.
        if (dtTable.getString("recommend_info_bool").equals("n")) {
            // 无推荐
            scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommendInfo");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"),
                    dtTable.getString("recommend_info"), "recommendInfo");
            scanRecInfoComponent.addInfo(messageHelper.get("column." + scanningCode + ""),
                    dtTable.getString("recommend_code"), "recommendCode");
        }

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "scanning_code";
        String lastStep = "select_allocation_detail";

        // Last and return point to the detail step while current and next are scanning_code, so
        // pressing enter in the scan box lands in the scanning_code case.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        // These buttons are declared hidden on the start screen; this step only makes them visible
        // by name.
        vo.addShowButtonComponent("returnButton", "skipButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 选取调拨明细单
     *
     * @param dataRow 原搜索输入参数
     */
    private void getPdaHtmlVoByStepDetailed(DataRow dataRow, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler()
                .build();
        // The table name mn_md_dt_table is also the key that the scan and refresh steps read from
        // params to get the chosen row.
        smdRecTableComponent.setBaseData("table", null, "mn_md_dt_table");
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("eam_model_code", "n", null, null);
        smdRecTableComponent.addColModel("eam_model_name", "n", null, null);
        smdRecTableComponent.addColModel("src_store_code", "n", null, null);
        smdRecTableComponent.addColModel("src_store_name", "n", null, null);
        smdRecTableComponent.addColModel("to_store_code", "n", null, null);
        smdRecTableComponent.addColModel("to_store_name", "n", null, null);
        smdRecTableComponent.addColModel("audit_qty", "n", null, null);
        smdRecTableComponent.addColModel("audit_cmp_qty", "n", null, null);
        smdRecTableComponent.addColModel("audit_uncmp_qty", "n", null, null);

        // With an empty list the user cannot move on, and the message shows eam.msg.0377 filled
        // with the selected bill code.
        smdRecTableComponent.setNullTableNotToNext("y");
        smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0377", dataRow.getString("eam_mn_code")));
        // Rows are loaded from this endpoint, not built here, so the columns above must match the
        // names it returns.
        smdRecTableComponent.setUrl("/eam/eamBillManage/getEamMnMdDtList");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_allocation_detail";  // URL 对应的步骤
        String lastStep = "select_org_code";  // 上一步
        String returnStep = "select_org_code"; // 退出 退回上一步
        String nextStep = "scanning_code";    // 下一步
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(smdRecTableComponent);
        // These names refer to buttons declared on the start screen. Showing selectBillButton lets
        // the user jump back to choose another bill.
        vo.addShowButtonComponent("nextButton", "refreshButton", "selectBillButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, dataRow);
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The organization defaults to the user's default org from authorityHelper, and the bill
        // comes from the eam_mn_hd_by_id selector. eam_model_src travels as a hidden span so that
        // later steps can read it from params.
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectBillForm")
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org")
                )
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.eam_mn_code"))
                                .setName("eam_mn_code")
                                .setSelectorCode("eam_mn_hd_by_id")
                )
                .addComponent(
                        new SpanComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.eam_model_src"))
                                .setName("eam_model_src")
                                .setHide("y"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // The client submits this screen with current step select_org_code, which the entry method
        // maps to the detail-table screen.
        String currentStep = "select_org_code";
        String nextStep = "select_smd_dt_detail";
        String returnStep = "select_org_code";

        vo.addStep(currentStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        // All five buttons are declared here with only nextButton visible. Later steps reveal the
        // others by name through addShowButtonComponent, so renaming one here breaks those calls.
        vo.addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("selectBillButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.skip"))
                        .setName("skipButton")
                        .setHide("y"));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

}
