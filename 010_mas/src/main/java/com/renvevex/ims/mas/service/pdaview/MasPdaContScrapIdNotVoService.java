/*
 * Runs a step-by-step handheld (PDA) screen for scrapping containers against an audit document.
 * The entry method reads the current step name from params and calls MasContainerService, which
 * reads and writes entries in params such as "row", "cont_list", "dts" and "msg". It then calls
 * one builder that assembles a PdaHtmlVo with a form, info panels, tables, a dialog and visible
 * buttons, and renders it into result through PdaUtils.convertToStepVueJsonObj. The params DataRow
 * is the state the service and builders share, and builders remove "row" before rendering. Each
 * builder names, through addStep, the step strings the screen links to.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.conttramanage.MasContainerService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring-injected service. messageHelper and authorityHelper are not declared here, so they come
 * from BaseService. They supply the localized labels and the default organization code.
 */
public class MasPdaContScrapIdNotVoService extends BaseService {

    /**
     * Turns numeric cont_md_type codes into display names for the info panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Performs every lookup, check and save this screen needs. All results come back through
     * entries in the params row rather than through return values.
     */
    @Autowired
    private MasContainerService masContainerService;


    /**
     * Dispatches on the step name and returns the same result object it was given. The service
     * calls in each branch run before the builder because the builders read entries such as "row",
     * "cont_list" and "dts" that this class never sets itself.
     */
    public DataRow masPdaContScrapIdNot(DataRow params, DataRow result) {
        String step = PdaUtils.getCurrentStep(params);
        switch (step) {
            case "start":
                getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                getPdaHtmlVoByStepStoreDts(result, params);
                break;
            case "scan_store_dts":
                // cont_mg_type 2 is put into params before the two service calls.
                // getPdaHtmlVoByStepStockSuccess sets the same value before getContMdSuccesMsg.
                params.setInt("cont_mg_type", 2);
                masContainerService.checkCacheScrapDatas(params);
                masContainerService.checkContScrapAuIdNot(params);
                // getPdaHtmlVoByStepStockloc dereferences params "row" and its nested rows without
                // null checks, so the calls above must leave "row" in params.
                getPdaHtmlVoByStepStockloc(result, params);
                break;
            case "scan_cont_storeloc":
                // isDtsExist reports back through the "is_dts_exist" entry. Only the exact string
                // "y" triggers the extra audit check. "n", an empty value or a missing entry goes
                // straight to checkContList.
                masContainerService.isDtsExist(params);
                if (params.existsAndNotEmpty("is_dts_exist") && "y".equals(params.getString("is_dts_exist"))) {
                    masContainerService.checkContScrapAuIdNot(params);
                }
                masContainerService.checkContList(params);
                getPdaHtmlVoByStepContList(result, params);
                break;
            case "scan_audit_num_dts":
                // Prepares the next scan data and rechecks the audit. The quantity builder then
                // reads the first row of "cont_list", so that list must be present and non-empty.
                masContainerService.getScrapIdNotNextScanData(params);
                masContainerService.checkContScrapAuIdNot(params);
                getPdaHtmlVoByStepScanAuditNum(result, params);
                break;
            case "scan_audit_num":
                // The save runs only after setContList, the audit check and the quantity check, in
                // that order. queryScrapScanNextData runs after the save, and the success builder
                // reads "row" and its scrap_type afterwards.
                masContainerService.setContList(params);
                masContainerService.checkContScrapAuIdNot(params);
                masContainerService.checkContQty(params);
                masContainerService.saveContScrapAuIdNotData(params);
                masContainerService.queryScrapScanNextData(params);
                getPdaHtmlVoByStepStockSuccess(result, params);
                break;
            case "scan_store_dts_skip":
                // The skip branch ends on the same stock-location screen as scan_store_dts, after
                // scanStoreDtsSkip replaces the plain cache check.
                masContainerService.scanStoreDtsSkip(params);
                masContainerService.checkContScrapAuIdNot(params);
                getPdaHtmlVoByStepStockloc(result, params);
                break;
            // Any other step name leaves result untouched, and it is returned as given.
            default:
                break;
        }
        return result;
    }

    /**
     * Builds the quantity-entry screen for the first container in "cont_list". get(0) means an
     * empty list cannot reach this point safely. The screen links back to scan_cont_storeloc and
     * forward to scan_store_dts.
     */
    private void getPdaHtmlVoByStepScanAuditNum(DataRow result, DataRow params) {
        PdaHtmlVo vo = new PdaHtmlVo();

        DataTable contList = params.getObject("cont_list", DataTable.class);
        DataRow dataRow = contList.get(0);
        BigDecimal contQty = dataRow.getNumeric("cont_qty");
        BigDecimal qty = dataRow.getNumeric("uncmp_qty");
        // 默认数量取未完成数量与容器数量中的较小值
        if (NumberUtils.less(contQty, qty)) {
            // Example: cont_qty 5 and uncmp_qty 8 give a default of 5. cont_qty 8 and uncmp_qty 5
            // keep 5.
            qty = contQty;
        }
        // A single required numeric text box named "qty", focused on entry and tagged int.
        // Pressing enter or the tool button runs submitNextStep.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{
                                messageHelper.getColumn("qty")
                        }))
                        .setName("qty")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setValueType("n")
                        .setTag("int")
                        .setDefaultValue(qty)
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        vo.setFormComponent(formComponent);


        String[] tableKey = {"cont_md_code"};
        // Fills params "dts" with the scrap detail rows. isNotEmpty is called on it directly, so
        // the service must always leave a table there, even an empty one.
        masContainerService.queryContStockIdNotDatas(params);
        DataTable dts = params.getObject("dts", DataTable.class);
        if (dts.isNotEmpty()) {
            // Refreshes the client-side cached "dts" table keyed by cont_md_code, with the first
            // cont_list row as the selected row.
            PdaUtils.setUpdateCacheComponent(params, "dts", true, dataRow, tableKey, dts, vo);
            vo.getCacheComponent().setUpdateTable("y");
            // Adds a scanInfo panel built from params "row" before the panel assembled below. When
            // "dts" has rows, the screen therefore carries two panels named scanInfo.
            addScanInfoComponent(params, vo.getCacheComponent().getSelectRow(), vo);
        }
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");
        // Unlike addScanInfoComponent, this panel reads codes and quantities straight from the
        // cont_list row. Uncompleted quantity is taken as stored, not recomputed.
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), dataRow.getString("cont_md_code"), "cont_md_code");
        if (dataRow.existsAndNotEmpty("store_code")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), dataRow.getString("store_code"), "store_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("scrap_qty"), dataRow.getString("qty"), "scrap_qty");
        // Shows completed over uncompleted as one string. For example, cmp_qty 3 and uncmp_qty 7
        // display as "3/7".
        scanInfoComponent.addInfo(messageHelper.getColumn("cmp_qty") + "/" + messageHelper.getColumn("uncmp_qty")
                , dataRow.getString("cmp_qty") + "/" + dataRow.getString("uncmp_qty")
                , "cmp_qty_uncmp_qty");
        scanInfoComponent.addInfo(messageHelper.get("eam.msg.0170"), dataRow.getString("cont_qty"), "cont_qty");
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), dataRow.getString("cont_md_name"), "cont_md_name");

        // Converts the integer cont_md_type into its display name. The same key is used for the
        // table column mapping elsewhere in this class.
        String contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", dataRow.getInt("cont_md_type"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName, "cont_md_type");

        if (params.existsAndNotEmpty("storeloc_code")) {
            // The storage location comes from params, not from the container row, and is shown
            // only when it was scanned.
            scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"));
        }

        // Going back returns to location scanning. Going forward returns to the scrap detail list.
        String upStep = "scan_cont_storeloc";
        String nextStep = "scan_store_dts";
        String currentStep = "scan_audit_num";
        String selectOrgCode = "select_org_code";

        vo.addStep(upStep, currentStep, nextStep, selectOrgCode);

        vo.addInfoComponent(scanInfoComponent);

        // Reveals two of the buttons that setScan registers as hidden.
        vo.addShowButtonComponent(new String[]{"scan_go_dts", "lastButton"});
        // Drops the nested "row" data so it is not handed to the renderer together with params.
        params.remove("row");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 添加扫描后的信息提示组件
     */
    private void addScanInfoComponent(DataRow params, DataRow selectRow, PdaHtmlVo vo) {

        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");
        DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
        DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
        DataRow stockHd = null;
        // stockHd stays null unless store_hd is present and non-empty, so the store line is simply
        // left out.
        if (row.existsAndNotEmpty("store_hd")) {
            stockHd = row.getObject("store_hd", DataRow.class);
        }

        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
        scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"), "audit_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"), "cont_md_code");
        if (stockHd != null) {
            scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"), "store_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("scrap_qty"), masContAuDtHd.getString("qty"), "scrap_qty");
        // A scratch DataRowImpl holds the computed difference so it can be read back with
        // getString, like the other values.
        DataRow dataRow = new DataRowImpl();
        // Uncompleted is recomputed as qty minus cmp_qty. For example, qty 10 and cmp_qty 4
        // display as "4/6".
        dataRow.setObject("qty1", NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")));
        scanInfoComponent.addInfo(messageHelper.getColumn("cmp_qty") + "/" + messageHelper.getColumn("uncmp_qty")
                , masContAuDtHd.getString("cmp_qty") + "/" + dataRow.getString("qty1")
                , "cmp_qty_uncmp_qty");
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
        String contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName, "cont_md_type");

        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * 容器列表清单信息
     */
    private void getPdaHtmlVoByStepContList(DataRow result, DataRow params) {
        TableComponent lpnStockTableComponent = new TableComponentHandler().build();
        lpnStockTableComponent.setBaseData("table", messageHelper.get("mas.msg.2124"), "cont_list");
        lpnStockTableComponent.addColModel("cont_md_code", "n", null, null);
        lpnStockTableComponent.addColModel("cont_qty", "n", null, null, messageHelper.get("eam.msg.0170"));
        lpnStockTableComponent.addColModel("qty", "n", null, null, messageHelper.getColumn("scrap_qty"));
        lpnStockTableComponent.addColModel("cmp_qty", "n", null, null);
        lpnStockTableComponent.addColModel("uncmp_qty", "n", null, null, messageHelper.getColumn("audit_uncmp_qty"));
        lpnStockTableComponent.addColModel("storeloc_code", "n", null, null);
        lpnStockTableComponent.addColModel("cont_md_name", "n", null, null);
        // This column alone passes a third argument, the same cont_md_type key that
        // columnMapHelper resolves.
        lpnStockTableComponent.addColModel("cont_md_type", "n", "cont_md_type", null);
        lpnStockTableComponent.setUrl("/mas/masContManage/queryContScrapIdNotContList");

        PdaHtmlVo vo = new PdaHtmlVo();

        String selectOrgCode = "select_org_code";
        String currentStep = "scan_audit_num_dts";
        // The current step is scan_audit_num_dts, so the next submission from this screen enters
        // that branch of the dispatcher.
        String nextxStep = "scan_cont_storeloc";
        String upStep = "scan_cont_storeloc";

        vo.addStep(upStep, currentStep, nextxStep, selectOrgCode);

        vo.addTableComponent(lpnStockTableComponent);
        // nextButton and lastButton are the only buttons shown here.
        vo.addShowButtonComponent(new String[]{"nextButton", "lastButton"});
        if (params.exists("row")) {
            params.remove("row");
        }
        // is_skip "y" is written into params after "row" is removed, so it travels with the params
        // passed to the renderer.
        params.setString("is_skip", "y");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    /**
     * 保存报废数量后的提示组件
     */
    private void getPdaHtmlVoByStepStockSuccess(DataRow result, DataRow params) {

        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("mas.msg.2122")}))
                        .setName("cont_storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // Must be present: both branches and the scrap_type test read it without a null check.
        DataRow row = params.getObject("row", DataRow.class);
        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "scan_cont_storeloc";
        String nextStep = "scan_cont_storeloc";
        String selectOrgCode = "select_org_code";
        // Previous and selection links both go to select_org_code. The current and next step are
        // both scan_cont_storeloc, so the next scan repeats location scanning.
        vo.addStep(selectOrgCode, currentStep, nextStep, selectOrgCode);

        vo.setFormComponent(formComponent);

        // Example: scrap_type 1 or 2 enters this branch, while 0, 3 or any other value takes the
        // else branch.
        if ((1 == row.getInt("scrap_type")) || (2 == row.getInt("scrap_type"))) {
            // Only this call site sets is_check to "y" before rerunning the audit check.
            params.setObject("is_check", "y");
            masContainerService.checkContScrapAuIdNot(params);

            InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                    .setLabel("")
                    .setName("scanInfo")
                    .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
            DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
            DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
            DataRow stockHd = null;
            if (row.existsAndNotEmpty("store_hd")) {
                stockHd = row.getObject("store_hd", DataRow.class);
            }
            DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
            scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"));
            scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"), "cont_md_code");
            if (stockHd != null) {
                scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"), "store_code");
            }
            // These info entries carry no third key argument, unlike the equivalent entries in
            // getPdaHtmlVoByStepStockloc.
            scanInfoComponent.addInfo(messageHelper.getColumn("scrap_qty"), masContAuDtHd.getString("qty"));
            DataRow dataRow = new DataRowImpl();
            // qty 10 with cmp_qty 10 yields "10/0" in the entry below.
            dataRow.setObject("qty1", NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")));
            scanInfoComponent.addInfo(messageHelper.getColumn("cmp_qty") + "/" + messageHelper.getColumn("uncmp_qty")
                    , masContAuDtHd.getString("cmp_qty") + "/" + dataRow.getString("qty1"));
            scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
            String contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
            scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName);


            // History panel summarizing the container just processed, taken from the
            // cont_list_md_hd and cont_list_store_hd sub-rows. Store code and name appear only
            // when the store row is non-null.
            InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                    .setName("historyInfo")
                    .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
            historyInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"));
            DataRow contListMdHd = row.getObject("cont_list_md_hd", DataRow.class);
            DataRow contListStoreHd = row.getObject("cont_list_store_hd", DataRow.class);
            historyInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), contListMdHd.getString("cont_md_code"));
            if (contListStoreHd != null) {
                historyInfoComponent.addInfo(messageHelper.getColumn("store_code"), contListStoreHd.getString("store_code"));
                historyInfoComponent.addInfo(messageHelper.getColumn("store_name"), contListStoreHd.getString("store_name"));
            }
            historyInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), contListMdHd.getString("cont_md_name"));
            String contListMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", contListMdHd.getInt("cont_md_type"));
            historyInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contListMdTypeName);

            String msg = messageHelper.get("common.ui.pda.operatesuccess");
            // Type 2 replaces the generic success text with a formatted message naming the
            // processed container code. Type 1 keeps the generic text.
            if (2 == row.getInt("scrap_type")) {
                msg = messageHelper.getAsFormat("mas.msg.2147", new Object[]{contListMdHd.getString("cont_md_code")});
            }

            // After closing, with a close time of 2000, the dialog jumps back to
            // scan_cont_storeloc and clears the cont_code field.
            vo.setDialogComponent(new ScanTipComponentHandler().build().
                    setTag("scanTip")
                    .setMessage(msg)
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("scan_cont_storeloc")
                    .addClearComponent(new String[]{"cont_code"})
                    .setCloseTime(2000));

            String[] tableKey = {"cont_md_code"};
            // Same "dts" cache refresh as on the quantity screen. Here the selected row is the
            // audit detail row, not a cont_list row.
            masContainerService.queryContStockIdNotDatas(params);
            DataTable dts = params.getObject("dts", DataTable.class);
            if (dts.isNotEmpty()) {
                PdaUtils.setUpdateCacheComponent(params, "dts", true, masContAuDtHd, tableKey, dts, vo);
                vo.getCacheComponent().setUpdateTable("y");
            }

            // Current info is added before history, which fixes their on-screen order.
            vo.addInfoComponent(scanInfoComponent);
            vo.addInfoComponent(historyInfoComponent);

            vo.addShowButtonComponent(new String[]{"scan_go_dts", "scan_store_dts_skip"});
        } else {
            // No info panels are added in this branch. getContMdSuccesMsg leaves its text in
            // params "msg", and the dialog then returns to select_org_code and clears audit_code.
            params.setInt("cont_mg_type", 2);
            masContainerService.getContMdSuccesMsg(params);
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(params.getString("msg"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep(selectOrgCode)
                    .addClearComponent(new String[]{"audit_code"})
                    .setCloseTime(2000));
        }

        // Both transient entries are removed only when present, so they are not handed to the
        // renderer with params.
        if (params.exists("row")) {
            params.remove("row");
        }

        if (params.exists("next_cont_md_code")) {
            params.remove("next_cont_md_code");
        }

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 报废明细列表
     */
    private void getPdaHtmlVoByStepStoreDts(DataRow result, DataRow params) {
        TableComponent lpnStockTableComponent = new TableComponentHandler().build();
        lpnStockTableComponent.setBaseData("table", messageHelper.get("wms.msg.0323"), "dts");
        lpnStockTableComponent.addColModel("cont_md_code", "n", null, null);
        // sin_lb_qty is displayed under the scrap quantity label, and mas_qty under the
        // audit-uncompleted label.
        lpnStockTableComponent.addColModel("sin_lb_qty", "n", null, null, messageHelper.getColumn("scrap_qty"));
        lpnStockTableComponent.addColModel("cmp_qty", "n", null, null);
        lpnStockTableComponent.addColModel("mas_qty", "n", null, null, messageHelper.getColumn("audit_uncmp_qty"));
        lpnStockTableComponent.addColModel("store_code", "n", null, null);
        lpnStockTableComponent.addColModel("cont_md_name", "n", null, null);
        lpnStockTableComponent.addColModel("cont_md_type", "n", "cont_md_type", null);
        lpnStockTableComponent.setUrl("/mas/masContManage/queryContScrapIdNotDatas");

        PdaHtmlVo vo = new PdaHtmlVo();

        String selectOrgCode = "select_org_code";
        String currentStep = "scan_store_dts";
        String nextStep = "scan_cont_storeloc";

        // Back and selection both return to select_org_code. The next step moves on to location
        // scanning.
        vo.addStep(selectOrgCode, currentStep, nextStep, selectOrgCode);

        vo.addTableComponent(lpnStockTableComponent);
        // Reveals the return, refresh and scan_store_dts buttons. The last one shares its name
        // with a dispatcher step.
        vo.addShowButtonComponent(new String[]{"returnButton", "refreshButton", "scan_store_dts"});
        if (params.exists("row")) {
            params.remove("row");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描库位信息，显示对象明细
     */
    private void getPdaHtmlVoByStepStockloc(DataRow result, DataRow params) {

        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("mas.msg.2122")}))
                        .setName("cont_storeloc_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code");

        DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
        DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
        DataRow stockHd = null;
        if (row.existsAndNotEmpty("store_hd")) {
            stockHd = row.getObject("store_hd", DataRow.class);
        }
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
        scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"), "audit_code");
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"), "cont_md_code");
        if (stockHd != null) {
            scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"), "store_code");
        }
        scanInfoComponent.addInfo(messageHelper.getColumn("scrap_qty"), masContAuDtHd.getString("qty"), "scrap_qty");
        DataRow dataRow = new DataRowImpl();
        // Same uncompleted calculation as in addScanInfoComponent. For example, qty 6 with cmp_qty
        // 2 shows "2/4".
        dataRow.setObject("qty1", NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")));
        scanInfoComponent.addInfo(messageHelper.getColumn("cmp_qty") + "/" + messageHelper.getColumn("uncmp_qty")
                , masContAuDtHd.getString("cmp_qty") + "/" + dataRow.getString("qty1")
                , "cmp_qty_uncmp_qty");
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"), "cont_md_name");

        String contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName, "cont_md_type");
        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "scan_cont_storeloc";
        String nextStep = "scan_audit_num_dts";
        String upStep = "scan_store_dts";
        String selectOrgCode = "select_org_code";

        // Back goes to the scrap detail list. Forward goes to scan_audit_num_dts, where the
        // container list is checked.
        vo.addStep(upStep
                , currentStep
                , nextStep, selectOrgCode);

        vo.setFormComponent(formComponent);

        vo.addInfoComponent(scanInfoComponent);

        // Offers skipping to the next detail or returning to the detail list.
        vo.addShowButtonComponent(new String[]{"scan_store_dts_skip", "scan_go_dts"});
        if (params.exists("row")) {
            params.remove("row");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 选择组织和审核单号
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("audit_code"))
                        .setName("audit_code")
                        .setSelectorCode("mas_cont_au_stock")
                        .setRequire("y")
                        .setValueType("s"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        // All four step slots point to select_org_code, so submitting this form enters that branch
        // of the dispatcher.
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only this builder registers buttons. The other builders refer to them by name through
        // addShowButtonComponent.
        setScan(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 设置页面按钮
    private void setScan(PdaHtmlVo vo) {
        // Registers seven buttons: returnButton, lastButton, refreshButton, scan_store_dts,
        // scan_go_dts, scan_store_dts_skip and nextButton. All start hidden except nextButton.
        // Their names must match the strings later passed to addShowButtonComponent, and two of
        // them equal dispatcher step names.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectbill"))
                .setName("returnButton")
                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))
                        .setName("refreshButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("eam.msg.0239"))
                        .setName("scan_store_dts")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("scan_go_dts")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.skip"))
                        .setName("scan_store_dts_skip")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"));
    }

}
