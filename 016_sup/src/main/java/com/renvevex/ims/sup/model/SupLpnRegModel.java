/*
 * Registers supplier label (LPN) records and prints them. After a save, the first insert row,
 * which carries a label count in lpn_qty, is expanded into that many label rows, each with a
 * generated code, and an ims log row is written for each label. beforeSelect writes a marker into
 * the fixed params, and the select SQL provider reads it to limit a supplier account's rows to its
 * own suppliers. beforeUpdateRow blocks deleting labels that are printed or used. getPrintData
 * loads the selected rows for a label template, and updatePrintData marks them printed and raises
 * their print count.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.common.util.SupServiceIntercept;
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
import com.renvevex.ims.sup.service.SupService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "sup/supLpnReg")
public class SupLpnRegModel extends MasterDataModel {
    /**
     * Key in the fixed params that beforeSelect writes and the select SQL provider reads; a
     * non-blank value means the current user is treated as a supplier account.
     */
    private final String USER_NAME_ = "__user_name__";

    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private SupUtilService supUtilService;
    @Autowired
    private SupService supService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private SupServiceIntercept supServiceIntercept;

    public SupLpnRegModel() {
        setModelCode("sup_lpn_reg");
        // The SQL ends in "where 1=1" so that the provider can append an "and" filter. sup_user is
        // 'y' only when bs_sup_acc links the row's supplier to :current_user_code, so that
        // parameter must be bound for every select.
        setBaseSelectSql("select sup_lpn_reg.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.munit,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "ims_org.org_name,\n" +
                "u1.user_name print_name,\n" +
                "u2.user_name used_name,\n" +
                "(case when bs_sup_acc.user_code is not null then N'y' else N'n' end) as sup_user,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_lpn_reg\n" +
                "left join bs_mtrl_sku_hd on sup_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n" +
                "and sup_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                "and sup_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                "left join bs_mtrl on sup_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and sup_lpn_reg.org_code = bs_mtrl.org_code \n" +
                "left join bs_sup on sup_lpn_reg.sup_code = bs_sup.sup_code \n" +
                "left join ims_user u1 on u1.user_code =sup_lpn_reg.print_by \n" +
                "left join ims_user u2 on u2.user_code =sup_lpn_reg.used_by \n" +
                "left join ims_org on sup_lpn_reg.org_code = ims_org.org_code \n" +
                "left join vi_created_name on  sup_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on  sup_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "left join bs_sup_acc on sup_lpn_reg.sup_code = bs_sup_acc.sup_code and bs_sup_acc.user_code =:current_user_code where 1=1 \n");
        // A missing marker counts as "". When the marker is non-blank, an exists clause keeps only
        // rows whose supplier has a bs_sup_acc entry for the current user; otherwise the base SQL
        // is returned unchanged.
        this.setBaseSelectSqlProvider(eventObject -> {
            String userName;
            if (eventObject.getFixedParams().exists(USER_NAME_)) {
                userName = eventObject.getFixedParams().getString(USER_NAME_);
            } else {
                userName = "";
            }
            StringBuilder stringBuilder = new StringBuilder(this.getBaseSelectSql());
            if (StringUtils.isNotBlank(userName)) {
                stringBuilder.append(" and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= sup_lpn_reg.sup_code and bs_sup_acc.user_code=:current_user_code)\n");
                return stringBuilder.toString();
            } else {
                return this.getBaseSelectSql();
            }
        });
        // These defaults fill new rows before input; sup_user is taken from
        // supService.checkUserSupPower so the form knows whether the user is a supplier account.
        this.setDefaultValueProvider(values -> {
            values.setInt("lpn_crs_type", 1);
            values.setInt("reg_src_type", 3);
            values.setInt("lpn_unit_type", 0);
            values.setString("is_print", "n");
            values.setString("is_lpn_used", "n");
            values.setString("sup_user", supService.checkUserSupPower().getString("sup_user"));
        });
        // Both quantity columns are checked against a range from 0 up to
        // DbConstants.QTY_MAX_VALUE.
        addVerificationRule(new UpdateNumberVerificationRule("mtrl_qtys", 512L,
                new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pack_qty", 512L,
                new BigDecimal(0), DbConstants.QTY_MAX_VALUE));
        // org_code and sku_code must refer to existing rows in ims_org and bs_mtrl_sku_hd.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr(9L)));
    }

    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // A null result from supUtilService.getUser leaves the marker empty, so the select is not
        // filtered by supplier; otherwise current_user_code is copied into it and the exists
        // filter is applied.
        DataRow dataRow = supUtilService.getUser();
        if (dataRow == null) {
            fixedParams.setString(USER_NAME_, "");
        } else {
            fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
        }
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only inserts made on this model itself, not on other models that share the event, run
        // the supplier-user check before the event is marked applied.
        boolean isInsert = event.getModel() == this && "insert".equals(event.getUpdateType());
        if (isInsert) {
            supUtilService.checkSupUser();
            event.setApplied(true);
        }
        DataRow row = event.getCurrentRow();
        // A deleted row carries its stored values in the old_ columns. The delete is refused, with
        // a message naming the lpn, if any row with that lpn and org is already printed or used.
        if ("delete".equals(event.getUpdateType())) {
            DataRow paramRow = DataRowImpl.create();
            paramRow.setObject("lpn", row.getString("old_lpn"));
            paramRow.setObject("org_code", row.getString("old_org_code"));
            paramRow.setObject("is_print", "y");
            paramRow.setObject("is_lpn_used", "y");
            String sql = "select 1 from sup_lpn_reg where lpn=:lpn and org_code=:org_code and (is_print=:is_print or is_lpn_used=:is_lpn_used)";
            Boolean hasData = masterDaoHelper.hasData(sql, paramRow);
            BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("common.delete.printed.error", row.getString("old_lpn")));
        }
    }

    @Override
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // The update type of the first row decides for the whole table; if it is "delete", no
        // labels are generated.
        DataRow lpnRegParams = dataTable.get(0);
        if ("delete".equals(lpnRegParams.getString("_update_type_"))) {
            return;
        }
        // lpn_qty on the first row is only used to size the lists; an update row may not carry it.
        List<DataRow> needAddRows = new ArrayList<>(DataRowUtils.getIntOrDef(lpnRegParams, "lpn_qty", 0));
        List<DataRow> logAddRows = new ArrayList<>(DataRowUtils.getIntOrDef(lpnRegParams, "lpn_qty", 0));
        DataRow firstAddRow = null;
        int addCount = 0;

        // Only the first insert row is used. Its lpn_qty is read as the label count and then set
        // to null on that row, so the copies made below do not inherit it.
        for (DataRow dataRow : dataTable.getRows()) {
            if ("insert".equals(dataRow.getString("_update_type_")) && firstAddRow == null) {
                addCount = dataRow.getNumeric("lpn_qty").intValue();
                dataRow.setNull("lpn_qty");
                firstAddRow = dataRow;
            }
        }

        // No labels are created when the table has no insert row.
        if (firstAddRow == null) {
            return;
        }
        // The count must be between 1 and 999; for example, 0 or 1000 raises a SystemException
        // with a range message.
        if (addCount > 999 || addCount < 1) {
            throw new SystemException(
                    messageHelper.getAsFormat("common.column.value.range.error", new Object[]{this.messageHelper.get("bs.msg.0744"), 1, 999}));
        } else {
            List<String> codes = null;
            // The label rule code comes from the org parameter bsp013. createLabelCode is asked
            // for addCount codes built from the row's material, supplier, customer, country and
            // org.
            String prmValue = bsOrgPrmService.getString(firstAddRow.getString("org_code"), "bsp013", true);
            DataRow params = new DataRowImpl();
            params.setString("label_rule_code", prmValue);
            params.setInt("count", addCount);
            params.setString("mtrl_code", firstAddRow.getString("mtrl_code"));
            params.setString("sup_code", firstAddRow.getString("sup_code"));
            params.setString("cust_code", firstAddRow.getString("cust_code"));
            params.setString("country_code", firstAddRow.getString("country_code"));
            params.setString("org_code", firstAddRow.getString("org_code"));
            codes = bsService.createLabelCode(params);
            int index = 0;
            // Total of all full packs; for example, pack_qty 100 and 5 labels give 500.
            BigDecimal totalQty = NumberUtils.multiply(firstAddRow.getNumeric("pack_qty"), addCount);

            // Each copy of the insert row takes the next generated code as its lpn, sets lpn_qty
            // to pack_qty and lpn_type to 1, and gets a log row of type "a" that holds the whole
            // label row.
            for (int i = 0; i < addCount; ++i) {
                DataRowImpl dataRow = new DataRowImpl();
                dataRow.addAll(firstAddRow);
                if ("insert".equals(dataRow.getString("_update_type_"))) {
                    dataRow.setString("lpn", codes.get(index++));
                    dataRow.setNumeric("lpn_qty", dataRow.getNumeric("pack_qty"));
                    dataRow.setInt("lpn_type", 1);
                    needAddRows.add(dataRow);
                    DataRow logRow = new DataRowImpl();
                    logRow.setString("log_type", "a");
                    logRow.setString("doc_code", dataRow.getString("lpn"));
                    logRow.setObject("log_data", dataRow);
                    logAddRows.add(logRow);
                }
            }

            // the last label takes the remaining quantity
            if (NumberUtils.greater(totalQty, firstAddRow.getNumeric("mtrl_qtys"))) {
                // Example: pack_qty 100, 5 labels and mtrl_qtys 450. The total of 500 exceeds 450,
                // so the last label gets 450 - 100 * 4 = 50. When the total does not exceed
                // mtrl_qtys, every label keeps pack_qty.
                DataRow dataRow = needAddRows.get(addCount - 1);
                BigDecimal packQty = NumberUtils.multiply(dataRow.getNumeric("pack_qty"), addCount - 1);
                BigDecimal mtrlQtys = NumberUtils.subtract(dataRow.getNumeric("mtrl_qtys"), packQty);
                dataRow.setNumeric("lpn_qty", mtrlQtys);
            }

            // The generated labels and their log rows are inserted in separate calls, and the new
            // labels are returned to the caller under "rows".
            masterDaoHelper.insertTable("sup_lpn_reg", needAddRows);
            masterDaoHelper.insertImsLog(logAddRows);
            result.setObject("rows", needAddRows);
        }
    }

    @ResponseBody
    @PostMapping(value = "/getPrintData")
    public DataRow getPrintData(@RequestBody Params params) {
        // label_temp_code, print_method and select_data must be present. checkLabelTempData
        // returns the row that becomes the response and supplies prt_tool_type.
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // Uses the base SQL directly; for a supplier user the same supplier-account filter as the
        // select provider is added here.
        String supFilter = supUtilService.getUser() == null ? "" : " and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= sup_lpn_reg.sup_code and bs_sup_acc.user_code=:current_user_code)\n";
        // The selected global_ids are bound as an IN list, and results are ordered by global_id.
        String sql = this.getBaseSelectSql() + supFilter + " and sup_lpn_reg.global_id in (:global_list) order by sup_lpn_reg.global_id ";
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        inParams.setObject("current_user_code", requestHelper.getUser().getUserCode());
        // Ids are collected into globalList and queried whenever the counter reaches 500 or the
        // last selected row is reached. Each result is merged into printDataTable together with
        // its column attributes, and the list is cleared afterwards. When select_data is empty, no
        // query runs and the print table stays empty.
        int segIndex = 0;
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            if (++segIndex >= 500 || (index >= selectDataTable.size() - 1)) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }
        // Column translation runs once, on the merged table.
        checkHelper.translationColumnMap(printDataTable);
        //打印工具类型为3时，日期字段转成格式化的时间字符串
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
        // The table name and print_datas are set before the custom hooks run, so the hooks see and
        // can change the finished result.
        printDataTable.setTableName("sup_lpn_reg");
        result.setObject("print_datas", printDataTable);
        //调用自定义打印数据接口
        checkHelper.checkCustomInterfaceCall(() -> supServiceIntercept.getPrintDataOfSupLpnReg(params, result));
        //调用web打印数据接口
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        // The web print hook receives params with cur_uri set to the request URI just above.
        checkHelper.checkCustomInterfaceCall(() -> supServiceIntercept.supGetWebPrintDataApi(params, result));


        return result;
    }

    @ResponseBody
    @PostMapping(value = "/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody Params params) {
        // Runs in a master transaction; select_data is required and is read as a DataTable.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data"
                , 5L, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // The identifying and print columns of the selected row are copied as old values, so
            // updateTable can locate each row by what the client sent.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"global_id", "is_print", "print_by", "print_cn", "lpn"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // The count comes from the client's row, not from the database; for example, print_cn
            // 2 becomes 3.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1l);
            updateList.add(updateRow);
        }
        // All rows are updated in one call, and the built rows are returned under update_list.
        masterDaoHelper.updateTable("sup_lpn_reg", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }
}
