/*
 * Builds the handheld screens for preparing material against work orders outside system material
 * control, where stock is scanned by LPN. It does this by overriding the parent's hooks to add
 * start-form fields, a work-order-group table, material table columns, buttons and info panels.
 * Quantities come from WmsNotImsMoCountService. addMpInfoBefore stores the count row in params
 * under temp_count_row, and addMainAndMtrlAndSkuAndLotnoInfo reads it and then removes it, so the
 * first must run before the second. For blind preparation and after-delete skips, the screen is
 * given table rows and primary keys that identify which material-table rows to act on.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMoCountService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 非系统物控工单配料
 */
public class BaseWmsPdaMoMpForNotImsByLpnVoService extends BaseWmsPdaMoMpByLpnVoService {
    /**
     * Read only by updateInfoForMpAndSubQty, which uses it to get the required and prepared
     * totals.
     */
    @Autowired
    protected WmsNotImsMoCountService wmsNotImsMoCountService;

    @Override
    protected String[] getRecommendDtTableColumns() {
        // These columns include lpn, because stock here is tracked per LPN; the material-based
        // subclass returns the same list without lpn.
        return new String[]{"store_code", "mtrl_code", "storeloc_code", "lpn", "lpn_qty", "lotno", "sku_code", "sku_name", "mtrl_name", "mtrl_desc"};
    }

    @Override
    protected void setButtonComponentAfterForOther(PdaHtmlVo vo, DataRow params) {
        // On select_bill, a button is added whose name matches the show_mo_grp_mo_dt_table step,
        // so clicking it opens that table. That step then shows the return button. All other steps
        // get no extra button.
        final String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_bill":
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1237")).setName("show_mo_grp_mo_dt_table").setTrigger("click"));
                break;
            case "show_mo_grp_mo_dt_table":
                vo.addShowButtonComponent("returnButton");
                break;
            default:
                break;
        }
    }

    @Override
    protected void getPdaHtmlVoByStepShowMoGrpMoDtTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent) {
        // The empty-data message is formatted with the mo_code taken from the request params, and
        // the rows are loaded from getMoGrpMoDtTableUrl.
        tableComponent.addColModelsList(new String[]{"erp_mo", "mo_code", "p_qty", "prod_code", "prod_name", "prod_desc",
                "cust_code", "cust_name",
                "pl_code", "pl_name", "pbdate", "pedate", "mtrl_mp_stat", "mo_stat"})
                .setNullTableNotToNext("y")
                .setNullDataMessage(messageHelper.getAsFormat("wms.msg.1238", params.getString("mo_code")))
                .setUrl(getMoGrpMoDtTableUrl());
    }

    @Override
    protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
        // Defaults are as follows. The org comes from the user's default org. The mo_show_model
        // combo preselects the "default" option. In the preparation-status check boxes, values 0
        // and 1 are pre-ticked and 2 and 3 are not. ob_rute preselects mtrl_code. Whether the
        // store is required comes from getPdaHtmlVoByStartStepBeforeForStoreRequire, which the
        // material-based subclass forces to "y". phase_code is a hidden span.
        formComponent
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pl_code")).setName("pl_code")
                        .setSelectorCode("bs_pl").setRequire("n"))
                .addComponent(new ComboxComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.1306"))
                        .setName("mo_show_model").setRequire("y")
                        .addParams("default", messageHelper.get("column.is_def"), "y")
                        .addParams("one", messageHelper.get("wms.msg.1307")))
                .addComponent(new CheckBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mtrl_mp_stat")).setName("show_mtrl_mp_stat").setRequire("y")
                        .addParams(0, columnMapHelper.getColumnValueName("mtrl_mp_stat", 0), "y")
                        .addParams(1, columnMapHelper.getColumnValueName("mtrl_mp_stat", 1), "y")
                        .addParams(2, columnMapHelper.getColumnValueName("mtrl_mp_stat", 2))
                        .addParams(3, columnMapHelper.getColumnValueName("mtrl_mp_stat", 3)))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code")).setName("mo_code").setSelectorCode("wms_bs_mo"))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.phase_code")).setName("phase_code").setHide("y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code")).setName("store_code").setSelectorCode("bs_mn_store_code").setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire())
                        .setDesc(messageHelper.get("wms.msg.0470")))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.storesub_code")).setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n")
                        .setDesc(messageHelper.get("wms.msg.0471")))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute")).setName("ob_rute").setRequire("n")
                        .addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
                        .addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
    }

    @Override
    protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent) {
        // This is a clickable show_all toggle with an empty label, placed above the material
        // table.
        formComponent.addComponent(new CheckBoxComponentHandler().build().setLabel("").setName("show_all").setTrigger("click").addParams("y", messageHelper.get("wms.msg.1235")));

        // The two branches add the same material columns. They differ only in the second argument
        // for is_main and main_code ("y" here, "n" below), and in whether a mo_code column can be
        // added.
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        if (isPointMtrl) {
            tableComponent.addColModel("mtrl_code", "n", null, null)
                    .addColModel("tn_qty", "n", null, null)
                    .addColModel("out_qty", "n", null, null, messageHelper.get("wms.msg.1227"))
                    .addColModel("storeloc_code", "n", null, null)
                    .addColModel("is_main", "y", "is_main", null)
                    .addColModel("main_code", "y", null, null)
                    .addColModel("mtrl_name", "n", null, null)
                    .addColModel("mtrl_desc", "n", null, null)
                    .addColModel("over_qty", "n", null, null, messageHelper.get("column.bl_oqty"));
        } else {
            // A mo_code column is needed only when information for all work orders is shown,
            // because rows can then come from several orders.
            if (showAllMoDateTableInfo(params)) {
                tableComponent
                        .addColModel("mo_code", "n", null, null);
            }
            tableComponent.addColModel("mtrl_code", "n", null, null)
                    .addColModel("tn_qty", "n", null, null)
                    .addColModel("out_qty", "n", null, null, messageHelper.get("wms.msg.1227"))
                    .addColModel("storeloc_code", "n", null, null)
                    .addColModel("is_main", "n", "is_main", null)
                    .addColModel("main_code", "n", null, null)
                    .addColModel("mtrl_name", "n", null, null)
                    .addColModel("mtrl_desc", "n", null, null)
                    .addColModel("over_qty", "n", null, null, messageHelper.get("column.bl_oqty"));
        }
        // The data URL is set after the columns in both branches.
        tableComponent.setUrl(getMpMnMtrlDtTableUrl());
    }

    @Override
    protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
        // When all-order info is off, a single work order is in play, so its mo_code is shown;
        // mo_grp is shown only when it is present.
        addInfo(scanInfoComponent, params, "org_code");
        final DataRow selectRow = getSelectTableRow(params);
        if (!showAllMoDateTableInfo(params)) {
            scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"), "mo_code");
        }
        if (params.existsAndNotEmpty("mo_grp")) {
            scanInfoComponent.addInfo(messageHelper.getColumn("mo_grp"), params.getString("mo_grp"), "mo_grp");
        }
        addSeqLpnSplitModelInfo(params, scanInfoComponent);
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code");
        //已配料数量和替补料数量
        DataRow countRow = updateInfoForMpAndSubQty(params, scanInfoComponent);
        params.setObject("temp_count_row", countRow);
    }

    @Override
    protected void addMainAndMtrlAndSkuAndLotnoInfo(InfoComponent mpInfoComponent, DataRow rec, DataRow params) {
        // This relies on addMpInfoBefore having stored temp_count_row earlier in the same request.
        final DataRow countRow = params.getObject("temp_count_row", DataRow.class);
        // When a material is specified and all orders are shown, the lines come from the count
        // row's opts_list. The panel is hidden when that list is empty. Only entries carrying a
        // sku_code or lotno add lines. If opts_list is absent, nothing is added and the panel
        // stays visible.
        if (wmsStrategyService.isPointMtrlNeed(params) && showAllMoDateTableInfo(params)) {
            mpInfoComponent.setLabel(messageHelper.get("wms.msg.1239")).setName("mpInfo");
            if (countRow.existsAndNotNull("opts_list")) {
                final List<DataRow> optsList = countRow.getObject("opts_list", List.class);
                if (optsList.isEmpty()) {
                    mpInfoComponent.setHide("y");
                } else {
                    for (DataRow mainInfo : optsList) {
                        if (mainInfo.existsAndNotEmpty("sku_code") || mainInfo.existsAndNotEmpty("lotno")) {
                            addSkuCodeAndLotnoMnQtyInfoNotBlank(mainInfo, mpInfoComponent);
                        }
                    }
                }
            }
        } else {
            // Otherwise the panel is built from the record's main_infos_list, one group at a time.
            mpInfoComponent.setLabel(messageHelper.get("wms.msg.0478")).setName("mpInfo");
            List<DataRow> mainInfosList = rec.getObject("main_infos_list", List.class);
            if (!mainInfosList.isEmpty()) {
                for (DataRow dataRow : mainInfosList) {
                    List<DataRow> mainInfos = dataRow.getObject("main_infos", List.class);
                    // A new tracker is created for each group, so a material gets one header line
                    // per group, not one per record. For example, entries (main A, mtrl A), (A,
                    // B), (A, B) give a main line for A and a single substitute line for B. Every
                    // entry that has a sku or lotno still adds its own detail line.
                    DataRow showMtrlRow = CaseSensitiveDataRowImpl.create();
                    for (DataRow mainInfo : mainInfos) {
                        if (showMtrlRow.notExistsOrIsEmpty(mainInfo.getString("mtrl_code"))) {
                            // An entry whose main_code equals its mtrl_code is the main part; any
                            // other entry is a substitute for it.
                            if (mainInfo.getString("main_code").equals(mainInfo.getString("mtrl_code"))) {
                                mpInfoComponent.addInfo(messageHelper.get("wms.msg.0479"), messageHelper.getAsFormat("common.ui.pda.oneandother", getStringOrDefaultBlank(mainInfo, "main_code"), getStringOrDefaultBlank(mainInfo, "mn_qtys")));
                            } else {
                                mpInfoComponent.addInfo(messageHelper.get("wms.msg.0480"), messageHelper.getAsFormat("common.ui.pda.oneandother", getStringOrDefaultBlank(mainInfo, "mtrl_code"), getStringOrDefaultBlank(mainInfo, "mn_qtys")));
                            }
                            showMtrlRow.setString(mainInfo.getString("mtrl_code"), "y");
                        }
                        if (mainInfo.existsAndNotEmpty("sku_code") || mainInfo.existsAndNotEmpty("lotno")) {
                            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
                        }
                    }
                }
            }
        }
        // The stored row is removed so it is not carried into later steps with the params.
        params.remove("temp_count_row");
    }

    @Override
    protected void getPdaHtmlVoByStepScanAndBlindNext(final DataRow params, final DataRow result) {
        // A fresh view is built, copying the last, current, next and return steps from params;
        // without a non-empty blind_list it carries only those steps.
        final PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = PdaUtils.getCurrentStep(params);
        vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params), PdaUtils.getReturnStep(params));

        if (params.existsAndNotNull("blind_list")) {
            //如果是盲配料
            List<DataRow> blindList = params.getObject("blind_list", List.class);
            if (!blindList.isEmpty()) {
                final SkipComponent skipComponent = new SkipComponentHandler().build().setTableStepName("select_mtrl_table")
                        .setSelectRows(blindList).setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null);
                DataRow selRow = getSelectTableRow(params);
                // When all orders are shown and the selected row has a mo_code, blind rows that
                // lack one inherit it. Two key sets are then registered: (mo_code, mtrl_code) and
                // mtrl_code alone. Otherwise rows are matched on mtrl_code only.
                if ((showAllMoDateTableInfo(params) && selRow.existsAndNotEmpty("mo_code"))) {
                    //勾选了显示所有工单信息，并且选择的主件物料中的工单编号有值
                    for (DataRow blindRow : blindList) {
                        if (blindRow.notExists("mo_code")) {
                            blindRow.setString("mo_code", selRow.getString("mo_code"));
                        }
                    }
                    skipComponent.addPrimaryKeys("mo_code", "mtrl_code").addPrimaryKeys("mtrl_code");
                } else {
                    skipComponent.addPrimaryKeys("mtrl_code");
                }
                vo.setSkipComponent(skipComponent);
            }
        }
        // The view is written into result as the client's step JSON for the current step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    @Override
    protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
        // The material master row is looked up by org and final_mtrl_code to show its name and
        // description.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("final_mtrl_code"));
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
        // setLastInfoHide applies to the info just added. mo_code is hidden when all orders are
        // shown, and mo_grp is hidden when it is empty.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mo_code"), getStringOrDefaultBlank(params, "mo_code")).setLastInfoHide(showAllMoDateTableInfo(params) ? "y" : "n")
                .addInfo(messageHelper.get("column.mo_grp"), getStringOrDefaultBlank(params, "mo_grp")).setLastInfoHide(params.existsAndNotEmpty("mo_grp") ? "n" : "y");
        addSeqLpnSplitModelInfo(params, historyInfoComponent);
        // The LPN line is shown only when isMgTypeForLpn is true.
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("final_scan_lpn")).setLastInfoHide(isMgTypeForLpn() ? "n" : "y")
                .addInfo(getOutQtyColumnMsg(), params.getString("final_lpn_qty"))
                .addInfo(messageHelper.get("column.lotno"), params.getString("final_lotno"));
        // The sku line is added only when is_use_sku is exactly "y".
        if ("y".equals(params.getString("is_use_sku"))) {
            historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("final_sku_code"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), bsMtrlRow.getString("mtrl_desc"));
        vo.addInfoComponent(historyInfoComponent);
    }

    @Override
    protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
        final DataRow selectRow = getSelectTableRow(params);
        DataRow countParams = DataRowImpl.create();
        countParams.setString("org_code", params.getString("org_code"));
        countParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        // For main_code and mo_code, the selected table row takes priority, and params are used
        // only when that row's value is empty.
        countParams.setString("main_code", selectRow.existsAndNotEmpty("main_code") ? selectRow.getString("main_code") : params.getString("main_code"));
        countParams.setString("mo_code", selectRow.existsAndNotEmpty("mo_code") ? selectRow.getString("mo_code") : params.getString("mo_code"));
        // With a specified material and all orders shown, mo_grp is added so the service counts
        // across the work-order group.
        if (wmsStrategyService.isPointMtrlNeed(params) && showAllMoDateTableInfo(params)) {
            //指定物料且显示所有工单信息时，按工单组统计
            countParams.setString("mo_grp", params.getString("mo_grp"));
        }
        DataRow countRow = wmsNotImsMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
        // Missing totals count as zero, so the subtraction below never works on null.
        BigDecimal totalMnQty = getNumberOrDefaultZero(countRow, "total_mtrl_mn_qty");
        BigDecimal totalMpQty = getNumberOrDefaultZero(countRow, "total_mtrl_out_qty");

        scanInfoComponent.addInfo(messageHelper.getColumn("tn_qty"), totalMnQty, "total_tn_qty");
        // The second value is always non-negative, and the label changes with the direction. For
        // example, need 100 and prepared 80 shows "80" and "20" under the wms.msg.0476 label. Need
        // 100 and prepared 120 shows "120" and "20" under the wms.msg.0477 label.
        if (NumberUtils.greaterEqual(totalMnQty, totalMpQty)) {
            //配料数量 <= 需求数量
            scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0476")),
                    messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMnQty.subtract(totalMpQty)), "mp_and_sub_qty");
        } else {
            //配料数量 > 需求数量
            scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0477")),
                    messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMpQty.subtract(totalMnQty)), "mp_and_sub_qty");
        }
        // Returned so that addMpInfoBefore can store it for the later panel.
        return countRow;
    }

    /**
     * 设置跳转组件：按替补料数量决定要从物料表中删除的主件行
     */
    protected void setSkipComponentForNotImsMoMpByNotPointMtrl(final DataRow params, final BigDecimal subMpQty, final DataRow countParams, final PdaHtmlVo vo) {
        // Rows are keyed by main_code, plus mo_code when the selected row carries one, so that
        // deletion matches the table's rows.
        final DataRow selDataRow = getSelectTableRow(params);
        String[] primaryKey = {"main_code"};
        if (selDataRow.existsAndNotEmpty("mo_code")) {
            primaryKey = new String[]{"mo_code", "main_code"};
        }
        // A positive substitute quantity produces exactly one row to delete, built from
        // countParams.
        if (NumberUtils.greater(subMpQty, BigDecimal.ZERO)) {
            //替补料大于0，生成已替补料的主件数据
            vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                    .setTableStepName("select_mtrl_table")
                    .addSelectRow(countParams)
                    .addPrimaryKeys(primaryKey));
        } else {
            //不存在替换料，直接删除table中的数据，再次选择
            final StringBuilder query = new StringBuilder();
            // mn_code is aliased to mo_code so the returned rows use the same key names as
            // primaryKey.
            query.append("select mn_code mo_code,main_code\n");
            query.append("from bs_mn_mtrl a\n");
            query.append("where org_code =:org_code and mtrl_code =:mtrl_code \n");
            // With a work-order group, the query matches every order in that group that is not
            // cancelled, not over, and whose mo_stat is not 4. Without a group, it matches only
            // the single mo_code.
            if (countParams.existsAndNotEmpty("mo_grp")) {
                query.append("and exists (\n");
                query.append("  select 1\n");
                query.append("  from bs_mo b where a.org_code =b.org_code \n");
                query.append("  and b.mo_grp =:mo_grp\n");
                query.append("  and b.mo_code =a.mn_code\n");
                query.append("  and b.is_cancel='n' and b.is_over='n' and b.mo_stat <>4\n");
                query.append(")\n");
            } else {
                query.append("and mn_code =:mo_code\n");
            }
            final DataTable mnMainDataTable = masterDaoHelper.select(query.toString(), countParams);
            // The skip component must be set before the loop, because the loop adds rows through
            // vo.getSkipComponent().
            vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                    .setTableStepName("select_mtrl_table").addPrimaryKeys(primaryKey));
            mnMainDataTable.forEach(
                    row -> vo.getSkipComponent().addSelectRow(row)
            );
        }
    }
}
