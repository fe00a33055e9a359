/*
 * Serves the bs_lpn_reg rows through a master data model: lists them joined to material, SKU,
 * supplier, customer, manufacturer, country, organization and user names, and saves them with
 * default values and column checks. On save, beforeUpdateRow refuses to delete printed or in-use
 * rows and sets applied on this model's own inserts, then afterUpdate turns the first insert row
 * into a batch of rows, each with a code from bsService, and writes them and their log rows
 * itself. For printing, getPrintData reloads the chosen rows in chunks of 500 global ids and
 * passes them through the intercept hooks. updatePrintData then flags those rows printed and
 * raises their print count.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under bs/bsLpnRegDetails and bound to model code bs_lpn_reg in the constructor.
 */
@DataModel("bs/bsLpnRegDetails")
public class BsLpnRegDetailsModel extends MasterDataModel {

    /**
     * Supplies the org parameter bsp013 that afterUpdate passes to bsService as the label rule
     * code.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Generates the batch of label codes in afterUpdate.
     */
    @Autowired
    private BsService bsService;

    /**
     * Checks the template and print method in getPrintData and returns the row that becomes the
     * print response.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /**
     * Turns date columns into formatted strings when prt_tool_type is 3.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Custom hooks that getPrintData calls after the print data is built.
     */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    public BsLpnRegDetailsModel() {
        setModelCode("bs_lpn_reg");
        // The where clause ends with a space and no order by, because getPrintData appends its own
        // and-clause and ordering to this text. Only non-RMA rows of lpn_type 1 with lpn_qty above
        // zero are listed.
        setBaseSelectSql("select bs_lpn_reg.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.munit,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "bs_mtrl_msd.msd_lv_code,\n" +
                "bs_sup.sup_name,\n" +
                "bs_cust.cust_name,\n" +
                "bs_mf.mf_name,\n" +
                "ims_org.org_name,\n" +
                "bs_country.country_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "u1.user_name print_name,\n" +
                "u2.user_name used_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_lpn_reg\n" +
                "left join bs_mtrl_sku_hd on bs_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n" +
                "and bs_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                "and bs_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                "left join bs_country on bs_lpn_reg.country_code = bs_country.country_code\n" +
                "left join bs_mf on bs_lpn_reg.mf_code = bs_mf.mf_code\n" +
                "left join bs_sup on bs_lpn_reg.sup_code = bs_sup.sup_code\n" +
                "left join bs_cust on bs_lpn_reg.cust_code = bs_cust.cust_code\n" +
                "left join bs_mtrl on bs_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and bs_lpn_reg.org_code = bs_mtrl.org_code\n" +
                "left join bs_mtrl_msd on bs_lpn_reg.mtrl_code = bs_mtrl_msd.mtrl_code\n" +
                "and bs_lpn_reg.org_code = bs_mtrl_msd.org_code\n" +
                "left join ims_user u1 on bs_lpn_reg.print_by =u1.user_code \n" +
                "left join ims_user u2 on bs_lpn_reg.used_by  =u2.user_code \n" +
                "left join ims_org on bs_lpn_reg.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "where is_rma='n' and lpn_type=1 and lpn_qty>0 ");
        // New rows get is_rma 'n', so they match the list filter; lpn_type is not set here but
        // afterUpdate sets it to 1 on every generated row.
        setDefaultValueProvider(values -> {
            values.setInt("lpn_crs_type", 1);
            values.setInt("lpn_loc_stat", 1);
            values.setInt("lpn_use_type", 0);
            values.setInt("lpn_nest_type", 0);
            values.setInt("reg_src_type", 1);
            values.setInt("lpn_unit_type", 0);
            values.setString("is_print", "n");
            values.setString("is_lpn_used", "n");
            values.setString("is_rma", "n");
        });
        // Quantity columns are checked between zero and DbConstants.QTY_MAX_VALUE; the flag
        // argument is used as given.
        addVerificationRule(new UpdateNumberVerificationRule("mtrl_qtys", 512L, new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pack_qty", 512L, new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
        // Each code column must point to an existing row of the named table; the same flag value
        // is used for every relation.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_mtrl_code", "bs_sup_mtrltf", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("cust_mtrl_code", "bs_cust_mtrltf", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_mtrl_code", "bs_mf_mtrltf", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("country_code", "bs_country", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr(9L)));
    }

    /**
     * Adds nothing to the parent's select handling.
     */
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
    }



    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The event may come from another model in the same save, so only inserts made by this
        // model are marked applied.
        boolean isInsertOfThisModel = (event.getModel() == this) && "insert".equals(event.getUpdateType());
        if (isInsertOfThisModel) {
            event.setApplied(true);
        }

        DataRow row = event.getCurrentRow();
        // A delete carries the stored key only as old_lpn and old_org_code, so those identify the
        // row being checked.
        if ("delete".equals(event.getUpdateType())) {

            //删除时如果包含条码状态为已打印或使用中时给出提示
            DataRow paramRow = DataRowImpl.create();
            paramRow.setObject("lpn", row.getString("old_lpn"));
            paramRow.setObject("org_code", row.getString("old_org_code"));
            paramRow.setObject("is_print", "y");
            paramRow.setObject("is_lpn_used", "y");

            // The row is blocked if either is_print or is_lpn_used is 'y'.
            String sql = "select 1 from bs_lpn_reg where lpn=:lpn and org_code=:org_code and (is_print=:is_print or is_lpn_used=:is_lpn_used)";

            Boolean hasPrinted = masterDaoHelper.hasData(sql, paramRow);

            // Stops the whole save with a message naming the blocked code.
            BusinessAssertion.isFalse(hasPrinted, messageHelper.getAsFormat("common.delete.printed.error", row.getString("old_lpn")));
        }
    }

    /**
     * A batch made up only of deletions skips label creation entirely.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // The first row only feeds the capacity hint below and is not otherwise used.
        DataRow lpnRegParams = dataTable.get(0);
        if (dataTable.getRows().stream().allMatch(row -> "delete".equals(row.getString("_update_type_")))) {
            return;
        }

        // Both capacities come from the first row's lpn_qty, used only as a hint. A delete or
        // update row may not carry it.
        int capacity = DataRowUtils.getIntOrDef(lpnRegParams, "lpn_qty", 0);
        List<DataRow> needAddRows = new ArrayList<>(capacity);
        List<DataRow> logAddRows = new ArrayList<>(capacity);

        DataRow firstAddRow = null;
        long addCount = 0L;

        // Only the first insert row is used; its lpn_qty holds the number of labels to make, so it
        // is cleared before the row is copied. Later insert rows produce no labels.
        for (DataRow dataRow : dataTable.getRows()) {
            if ("insert".equals(dataRow.getString("_update_type_")) && firstAddRow == null) {
                addCount = dataRow.getInt("lpn_qty");
                dataRow.setNull("lpn_qty");
                firstAddRow = dataRow;
            }
        }

        // A table with no insert row creates no labels.
        if (firstAddRow == null) {
            return;
        }

        // The label count must be 1 to 9999.
        if (addCount > 9999 || addCount < 1) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error", messageHelper.get("bs.msg.0744"), 1, 9999));
        }

        List<String> codes = null;
        if (firstAddRow != null) {
            // The org's bsp013 value becomes the label rule code for code generation.
            String prmValue = bsOrgPrmService.getString(firstAddRow.getString("org_code"), "bsp013", true);
            DataRow params = new DataRowImpl();
            params.setString("label_rule_code", prmValue);
            params.setLong("count", addCount);
            params.setString("mtrl_code", firstAddRow.getString("mtrl_code"));
            params.setString("sup_code", firstAddRow.getString("sup_code"));
            params.setString("cust_code", firstAddRow.getString("cust_code"));
            params.setString("country_code", firstAddRow.getString("country_code"));
            params.setString("org_code",firstAddRow.getString("org_code"));
            // codes is read in order, one entry per generated row, so it must hold at least
            // addCount entries.
            codes = bsService.createLabelCode(params);
        }

        int index = 0;
        // Example: pack_qty 100 and 5 labels give totalQty 500; it is compared with mtrl_qtys to
        // decide whether the last label holds a partial quantity.
        BigDecimal totalQty = NumberUtils.multiply(firstAddRow.getNumeric("pack_qty"), addCount);
        //创建数量小于或等于数量时
        if (!NumberUtils.greater(totalQty, firstAddRow.getNumeric("mtrl_qtys"))) {
            for (int i = 0; i < addCount; i++) {
                DataRowImpl dataRow = new DataRowImpl();
                // Each generated row starts as a full copy of the first insert row, including its
                // org, material, partner and default flag columns.
                dataRow.addAll(firstAddRow);
                if ("insert".equals(dataRow.getString("_update_type_"))) {
                    dataRow.setString("lpn", codes.get(index ++));
                    dataRow.setNumeric("lpn_qty", dataRow.getNumeric("pack_qty"));
                    dataRow.setInt("lpn_type", 1);
                    if (dataRow.isNotNull("lpn_nest_type") && dataRow.isNotNull("lpn_type") && dataRow.getInt("lpn_type") == 2) {
                        dataRow.setInt("lpn_nest_type", 1);
                    }
                    needAddRows.add(dataRow);
                    DataRow logRow = new DataRowImpl();
                    logRow.setString("log_type", "a");
                    logRow.setString("doc_code", dataRow.getString("lpn"));
                    logRow.setObject("log_data", dataRow);
                    logAddRows.add(logRow);
                }
            }
        } else if (NumberUtils.greater(totalQty, firstAddRow.getNumeric("mtrl_qtys"))){//创建数量大于数量
            for (int i = 0; i < addCount; i++) {
                DataRowImpl dataRow = new DataRowImpl();
                dataRow.addAll(firstAddRow);
                if ("insert".equals(dataRow.getString("_update_type_"))) {
                    dataRow.setString("lpn", codes.get(index ++));
                    dataRow.setNumeric("lpn_qty", dataRow.getNumeric("pack_qty"));
                    dataRow.setInt("lpn_type", 1);
                    if (dataRow.isNotNull("lpn_nest_type") && dataRow.isNotNull("lpn_type") && dataRow.getInt("lpn_type") == 2) {
                        dataRow.setInt("lpn_nest_type", 1);
                    }
                    needAddRows.add(dataRow);
                    DataRow logRow = new DataRowImpl();
                    logRow.setString("log_type", "a");
                    logRow.setString("doc_code", dataRow.getString("lpn"));
                    logRow.setObject("log_data", dataRow);
                    logAddRows.add(logRow);
                }
            }
            //最后一条数量=数量-包装*已创建（且为最后一条）
            DataRow dataRow = needAddRows.get(needAddRows.size() - 1);
            BigDecimal num =  NumberUtils.multiply(dataRow.getNumeric("pack_qty"),addCount - 1);
            num = NumberUtils.subtract(dataRow.getNumeric("mtrl_qtys"), num);
            dataRow.setNumeric("lpn_qty", num);
        }
        // All generated rows are inserted in one call, then one log row each with log_type 'a',
        // the new code as doc_code and the full row as log_data.
        masterDaoHelper.insertTable("bs_lpn_reg", needAddRows);
        masterDaoHelper.insertImsLog(logAddRows);
        // The caller gets the generated rows, codes included, under rows.
        result.setObject("rows", needAddRows);
    }

    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // label_temp_code, print_method and select_data must all be present.
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // Reuses the list filter, so a chosen row that no longer matches it (for example lpn_qty
        // now 0) is left out of the print data; results are ordered by global_id.
        String sql = getBaseSelectSql() + " and bs_lpn_reg.global_id in (:global_list) order by bs_lpn_reg.global_id ";
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        int segIndex = 0;
        // Ids are sent in chunks of 500 to limit the size of the in-list: 1200 chosen rows run
        // queries of 500, 500 and 200. The index check flushes the last partial chunk; an empty
        // selection runs no query.
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            segIndex++;
            if (segIndex >= 500 || index >= selectDataTable.size() - 1) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                // Copies the column attributes of each chunk's result onto the merged table.
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }
        checkHelper.translationColumnMap(printDataTable);
        // For tool type 3 the four date columns are replaced by formatted strings; empty ones are
        // left alone.
        if (result.getInt("prt_tool_type") == 3) {
            List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
            for (DataRow dataRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }
        // The table name lets the print side know which table the rows come from.
        printDataTable.setTableName("bs_lpn_reg");
        result.setObject("print_datas", printDataTable);
        // Both hooks receive the finished result and may change it; the second also gets the
        // request URI in cur_uri.
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.getPrintDataOfLpnRegDetails(params, result));

        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetWebPrintDataApi(params, result));

        return result;

    }

    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {
        // select_data must be present and is read as a table of the rows just printed.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // Seeds each update row with these five columns from the submitted row through BsUtils
            // before the new print values are set.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow,
                    new String[]{"global_id", "is_print", "print_by", "print_cn", "lpn"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // The count comes from the client's row, not the database: a submitted print_cn of 2
            // is stored as 3.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1);
            updateList.add(updateRow);
        }
        // All rows are updated in one call inside the master transaction, so a failure leaves none
        // of them marked printed.
        masterDaoHelper.updateTable("bs_lpn_reg", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list",updateList);
        return result;
    }
}
