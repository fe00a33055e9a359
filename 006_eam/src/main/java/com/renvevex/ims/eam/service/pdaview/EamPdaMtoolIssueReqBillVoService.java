/*
 * Drives a multi-step handheld screen for issuing tools against an existing request bill. The user
 * chooses an organisation and a bill, then picks a detail line from a table, then scans a tool
 * code. After each scan the screen loops back to scanning, or returns to bill selection once the
 * bill is finished. execute dispatches on the incoming step name to one page builder per step.
 * Each builder fills a PdaHtmlVo with components and step names and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The params row carries org_code, audit_code and the chosen
 * mmd_dt_table from step to step, and the scan and end pages read them back.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.mtoolmanage.EamIssueReqBillService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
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
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaMtoolIssueReqBillVoService extends BaseService {

    /**
     * Turns stored mmd_type codes into display names for the info panels on the scan page and the
     * refreshed panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private EamIssueReqBillService eamIssueReqBillService;

    /**
     * Each incoming step name renders the page that follows it; for example "select_org_code",
     * submitted from the bill form, builds the detail table page. An unmatched step leaves result
     * untouched.
     */
    public void execute(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                getSelectBillForm(params, result);
                break;
            case "select_org_code":
                getIssueDetailForm(params, result);
                break;
            case "select_smd_dt_detail":
                getScannerMtoolForm(params, result);
                break;
            case "scanning_spare":
                // The scanned code is validated first, so insertMtoolIssue is reached only when
                // checkMtoolCode returns normally. After both calls, getEndForm reads
                // is_warehousing_done and the tool, location and material fields from params.
                eamIssueReqBillService.checkMtoolCode(params);
                eamIssueReqBillService.insertMtoolIssue(params);
                getEndForm(params, result);
                break;
            default:
                break;
        }
    }

    private void getSelectBillForm(DataRow params, DataRow result) {
        // Builds two selectors: the organisation, defaulting to the user's default org for
        // "select", and the bill number, backed by the eam_au_mmd_hd_4_pda_issue_req_bill selector
        // code.
        FormComponent formComponent = new FormComponentHandler()
                .build().setLabel("").setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.audit_code")).setName("audit_code")
                        .setSelectorCode("eam_au_mmd_hd_4_pda_issue_req_bill")); // 单号选择器
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "select_smd_dt_detail";
        String returnStep = "select_org_code";
        // Registers this page under "select_org_code", which is also its last and return step; the
        // switch in execute maps that step to getIssueDetailForm.
        vo.addStep(currentStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        // All five buttons are created here, and only the next button starts visible. Later pages
        // reveal selectBillButton, refreshButton, returnButton and skipButton by name through
        // addShowButtonComponent, so renaming one here breaks those pages. selectBillButton jumps
        // back to "select_org_code".
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill"))
                        .setName("selectBillButton").setHide("y").setTrigger("click")
                        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton")
                        .setHide("y"));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getIssueDetailForm(DataRow params, DataRow result) {
        // The bill's detail lines are loaded from the getIssueDetailList endpoint and bound under
        // mmd_dt_table, which is the key the scan page and setUpdateCacheComponent later read from
        // params.
        TableComponent tableComponent = new TableComponentHandler().build();
        tableComponent.setBaseData("table", null, "mmd_dt_table");
        tableComponent.addColModel("org_code", "y", null, null);
        tableComponent.addColModel("mmd_code", "n", null, null);
        tableComponent.addColModel("store_code", "n", null, null);
        tableComponent.addColModel("qty", "n", null, null);
        tableComponent.addColModel("cmp_qty", "n", null, null);
        tableComponent.addColModel("uncmp_qty", "n", null, null);
        tableComponent.addColModel("mmd_name", "n", null, null);
        tableComponent.addColModel("mmd_type", "y", null, null);
        tableComponent.addColModel("store_name", "n", null, null);
        // An empty result keeps the user on this page and shows eam.msg.0373, filled in with the
        // selected audit_code.
        tableComponent.setNullTableNotToNext("y");
        tableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0373", params.getString("audit_code")));
        tableComponent.setUrl("/eam/eamMtoolManager/getIssueDetailList"); // 明细单选择器
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_smd_dt_detail";
        String lastStep = "select_org_code";
        String returnStep = "select_org_code";
        // Last and return step point back to bill selection, while current and next are both
        // "select_smd_dt_detail", which execute maps to the scan page.
        vo.addStep(lastStep, currentStep, currentStep, returnStep);
        vo.addTableComponent(tableComponent);
        vo.addShowButtonComponent("nextButton", "refreshButton", "selectBillButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getScannerMtoolForm(DataRow params, DataRow result) {
        //扫描备件code
        FormComponent formComponent = new FormComponentHandler()
                .build().setLabel("").setName("scannerMtoolForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtool_code"))).setName("mtool_code")
                        .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        //扫描后信息提示
        DataTable mmdDtTable = params.getObject("mmd_dt_table", DataTable.class);
        // Row 0 of mmd_dt_table is treated as the line being issued. An empty table raises
        // eam.msg.0078 through BusinessAssertion before get(0) is reached.
        BusinessAssertion.isFalse(mmdDtTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
        DataRow dtTable = mmdDtTable.get(0);
        // The row itself is handed to getRecommendInfo, and the recommend_info_bool,
        // recommend_info and recommend_code fields read further down come from that same row.
        eamIssueReqBillService.getRecommendInfo(dtTable);
        BigDecimal qty = dtTable.getNumeric("qty");
        BigDecimal cmpQty = dtTable.getNumeric("cmp_qty");
        BigDecimal unCmpQty = dtTable.getNumeric("uncmp_qty");

        // Completed and uncompleted quantities share one entry formatted by wms.msg.0032. The
        // panel name scanInfo and the keys mmdCode, storeCode, qty and the others are reused by
        // setUpdateCacheComponent when it refreshes this panel.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.audit_code"), params.getString("audit_code"), "auditCode")
                .addInfo(messageHelper.get("column.mmd_code"), dtTable.getString("mmd_code"), "mmdCode")
                .addInfo(messageHelper.get("column.store_code"), dtTable.getString("store_code"), "storeCode")
                .addInfo(messageHelper.get("column.qty"), qty, "qty")
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032", cmpQty, unCmpQty), "cmpQtyAndUnCmpQty")
                .addInfo(messageHelper.get("column.mmd_name"), dtTable.getString("mmd_name"), "mmdName")
                .addInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", dtTable.getString("mmd_type")), "mmdType");
        //推荐信息
        InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        // A value of "n" shows only the no-recommendation message; any other value shows the
        // recommended info and tool code.
        if (dtTable.getString("recommend_info_bool").equals("n")) {
            scanRecInfoComponent.addInfo(null, messageHelper.get("wms.msg.0462"), "recommendInfo");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommendInfo");
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtool_code"), dtTable.getString("recommend_code"), "recommendCode");
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scanning_spare";
        String returnStep = "select_smd_dt_detail";
        // Every step slot except return is "scanning_spare", so submitting a scan reaches the
        // insert branch of execute, while return goes back to the detail table.
        vo.addStep(currentStep, currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(scanRecInfoComponent);
        vo.addShowButtonComponent("returnButton", "skipButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getEndForm(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.audit_code"), params.getString("audit_code"))
                .addInfo(messageHelper.get("column.mtool_code"), params.getString("mtool_code"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.mmd_code"), params.getString("mmd_code"))
                .addInfo(messageHelper.get("column.mmd_name"), params.getString("mmd_name"));
        vo.addInfoComponent(historyInfoComponent);
        // Only an exact "y" in is_warehousing_done counts as the whole bill finished; null or any
        // other value keeps the user scanning.
        boolean flag = "y".equals(params.getString("is_warehousing_done"));
        String currentStep = "";
        if (flag) {//整单完成
            // The tip dialog clears audit_code as it jumps back to "select_org_code", so the
            // finished bill is not kept in the form.
            List<String> clearsList = new ArrayList<>();
            clearsList.add("audit_code");
            currentStep = "select_org_code";
            vo.addStep(currentStep, currentStep, currentStep, currentStep);

            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("eam.msg.0149", params.getString("audit_code")))
                    .setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setClears(clearsList)
                    .setCloseTime(2000));

        } else {
            // Otherwise the user stays on the scan step, sees a success tip, and gets the cached
            // detail table and info panels refreshed for the next line.
            currentStep = "scanning_spare";
            vo.addStep(currentStep, currentStep, currentStep, currentStep);

            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("scanning_spare").setCloseTime(2000));
            setUpdateCacheComponent(params, vo);
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        // Row 0 of the cached table is the line just scanned. It is passed to PdaUtils together
        // with a freshly queried detail list, and rows are matched on the seq column.
        DataTable dataTable = params.getObject("mmd_dt_table", DataTable.class);
        DataRow dtRow = dataTable.get(0);
        DataRow mmdDtOutList = eamIssueReqBillService.getIssueDetailList(params);
        DataTable mmdDtTable = mmdDtOutList.getObject("mmd_dt_table", DataTable.class);
        // If the query returns no lines, the vo goes out with no cache component and no refreshed
        // info panels.
        if (mmdDtTable.isEmpty()) {
            return;
        }
        String[] compareColumns = {"seq"};
        PdaUtils.setUpdateCacheComponent(params, "mmd_dt_table", true, dtRow, compareColumns, mmdDtTable, vo);

        //获取当前要处理的行
        DataRow dtTable = vo.getCacheComponent().getSelectRow();
        BigDecimal qty = dtTable.getNumeric("qty");
        BigDecimal cmpQty = dtTable.getNumeric("cmp_qty");
        BigDecimal unCmpQty = dtTable.getNumeric("uncmp_qty");

        // Built with AppendInfosComponentHandler under the scanInfo name and the scan page's keys.
        // org_code and audit_code are not resent, since they do not change between lines of the
        // same bill.
        InfoComponent updateInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.mmd_code"), dtTable.getString("mmd_code"), "mmdCode")
                .addInfo(messageHelper.get("column.store_code"), dtTable.getString("store_code"), "storeCode")
                .addInfo(messageHelper.get("column.qty"), qty, "qty")
                .addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("wms.msg.0032", cmpQty, unCmpQty), "cmpQtyAndUnCmpQty")
                .addInfo(messageHelper.get("column.mmd_name"), dtTable.getString("mmd_name"), "mmdName")
                .addInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", dtTable.getString("mmd_type")), "mmdType");
        vo.addInfoComponent(updateInfoComponent);

        //更新推荐信息
        InfoComponent scanRecInfoComponent = new AppendInfosComponentHandler().build();
        scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
        if (dtTable.getString("recommend_info_bool").equals("n")) {
            scanRecInfoComponent.addInfo(null, messageHelper.get("wms.msg.0462"), "recommendInfo");
            // recommendCode is sent empty because the scan panel can still show a recommended code
            // from the previous line.
            scanRecInfoComponent.addInfo(null, null, "recommendCode");
        } else {
            scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommendInfo");
            scanRecInfoComponent.addInfo(messageHelper.get("column.mtool_code"), dtTable.getString("recommend_code"), "recommendCode");
        }
        vo.addInfoComponent(scanRecInfoComponent);

        // Sets updateInfos and updateTable to "y" on the cache component that goes out with this
        // vo.
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        cacheComponent.setUpdateTable("y");
        vo.setCacheComponent(cacheComponent);
    }

}
