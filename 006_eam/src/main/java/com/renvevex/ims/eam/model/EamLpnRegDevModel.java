/*
 * Manages device barcode (LPN) registrations in eam_lpn_reg, limited to rows whose eam_model_src
 * is 1. The constructor sets the base query, default flags and relation and delete checks.
 * beforeUpdateRow validates or reshapes each incoming row, and afterUpdate turns one insert
 * request into between 1 and 999 registrations, each with a code from bsService.createLabelCode
 * and a log row. For label printing, getPrintData loads the selected registrations in batches, and
 * updatePrintData marks them printed and raises their print count.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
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
 * The model code, table name, base query and verification rules that the framework applies to this
 * model are all set in the constructor.
 */
@DataModel("eam/eamLpnRegDev")
public class EamLpnRegDevModel extends MasterDataModel {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    public EamLpnRegDevModel() {
        setModelCode("eam_lpn_reg_dev");
        setTableName("eam_lpn_reg");
        // The base query aliases lpn as dev_code and joins user names twice from ims_user, once
        // for print_by and once as "used" for used_by; the eam_model_src=1 filter hides rows from
        // any other source.
        setBaseSelectSql("select eam_lpn_reg.*,\n" +
                "ims_org.org_name,eam_lpn_reg.lpn dev_code,\n" +
                "bs_dev_md.dmd_code,bs_dev_md.dmd_name,bs_dev_md.dmd_type,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mf.mf_name,\n" +
                "ims_user.user_name print_name,\n" +
                "used.user_name used_name,\n" +
                "bs_country.country_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_lpn_reg\n" +
                "left join ims_org on eam_lpn_reg.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "left join bs_dev_md on eam_lpn_reg.eam_model_code=bs_dev_md.dmd_code and eam_lpn_reg.org_code=bs_dev_md.org_code\n" +
                "left join bs_sup on eam_lpn_reg.sup_code = bs_sup.sup_code\n" +
                "left join bs_mf on eam_lpn_reg.mf_code = bs_mf.mf_code\n" +
                "left join bs_country on eam_lpn_reg.country_code = bs_country.country_code\n" +
                "left join ims_user on eam_lpn_reg.print_by=ims_user.user_code \n" +
                "left join ims_user used on eam_lpn_reg.used_by=used.user_code\n" +
                "where eam_lpn_reg.eam_model_src=1\n");
        // New rows start unprinted and unused, and these two flags are what the delete check later
        // reads.
        setDefaultValueProvider(values -> {
            values.setString("is_print", "n");
            values.setString("is_lpn_used", "n");
        });
        // Each relation rule names a column and the table whose rows that column refers to.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // The row map pairs the model table's dmd_code column with this table's eam_model_code
        // column.
        DataRowImpl rowMap = new DataRowImpl();
        rowMap.put("dmd_code", "eam_model_code");
        addVerificationRule(new UpdateRelationVerificationRule("eam_model_code", "bs_dev_md",
                CoreUtils.bitOr(9L), rowMap));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("country_code", "bs_country",
                CoreUtils.bitOr(9L)));
        //添加验证，删除设备条码注册数据时，条码不能已被设备使用
        DataRowImpl map = new DataRowImpl();
        // The map pairs this table's lpn column with bs_dev's dev_code column.
        map.put("lpn", "dev_code");
        addVerificationRule(new DeleteReferenceVerificationRule("bs_dev", map));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The handler can receive row events that belong to other models, so only this model's own
        // rows are handled.
        if(event.getModel() != this){
            return;
        }
        DataRow row = event.getCurrentRow();
        if ("insert".equals(event.getUpdateType())) {
            // Imported rows arrive under the query's alias names dev_code and dmd_code; these are
            // copied into the real columns, and each imported row becomes exactly one
            // registration.
            if (row.exists("_import_type_")) {
                row.setString("lpn", row.getString("dev_code"));
                row.setString("eam_model_code", row.getString("dmd_code"));
                row.setInt("eam_model_src", 1);
                row.setNumeric("lpn_qty", BigDecimal.ONE);
            } else {
                // A normal insert is marked applied here, and afterUpdate then generates and
                // inserts the actual registrations itself.
                event.setApplied(true);
            }
            //验证制造日期
            if (row.existsAndNotEmpty("mf_date")) {
                // The manufacturing date is checked against the server's current date and time,
                // and only when a value is present.
                checkHelper.checkDateDataRow(row, "mf_date", 131077L, masterDaoHelper.getServerDateTime());
            }
        } else if ("delete".equals(event.getUpdateType())) {
            //验证是否已打印或已使用
            DataRow lpnParam = DataRowImpl.create();
            // The stored row is looked up by its old org_code and old lpn, so the flags checked
            // are the persisted ones and not whatever the client sends.
            lpnParam.setString("org_code", row.getString("old_org_code"));
            lpnParam.setString("lpn", row.getString("old_lpn"));
            DataRow lpnReg = checkHelper.checkData("eam_lpn_reg", lpnParam, 1L);
            String oldIsPrint = lpnReg.getString("is_print");
            String oldIsLpnUsed = lpnReg.getString("is_lpn_used");
            // Either flag being "y" blocks the delete; for example, is_print "y" with is_lpn_used
            // "n" still fails, and the message names the old lpn.
            boolean printedOrUsed = "y".equals(oldIsPrint) || "y".equals(oldIsLpnUsed);
            BusinessAssertion.isFalse(printedOrUsed,
                    messageHelper.getAsFormat("common.delete.printed.error", new Object[]{row.getString("old_lpn")}));
        }
    }

    /**
     * Only the first row's _update_type_ decides this path, so anything other than an insert
     * returns without generating codes.
     */
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        DataRow lpnRegParams = dataTable.get(0);
        if (!"insert".equals(lpnRegParams.getString("_update_type_"))) {
            return;
        }

        // Both lists are sized from the first row's requested quantity, since that many
        // registrations and log rows will be built.
        List<DataRow> needAddRows = new ArrayList<>(dataTable.getRows().get(0).getInt("lpn_qty"));
        List<DataRow> logAddRows = new ArrayList<>(dataTable.getRows().get(0).getInt("lpn_qty"));
        DataRow firstAddRow = null;
        long addCount = 0L;
        // The body only runs while firstAddRow is null, so only the first row counts; its lpn_qty
        // is read as the count and then cleared on that source row.
        for (DataRow dataRow : dataTable.getRows()) {
            if (firstAddRow == null) {
                addCount = dataRow.getLong("lpn_qty");
                dataRow.setNull("lpn_qty");
                firstAddRow = dataRow;
            }
        }

        // The count must lie between 1 and 999, so for example 0 or 1000 raises a range error
        // naming the quantity field.
        if (addCount > 999L || addCount < 1) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error",
                    new Object[]{messageHelper.get("bs.msg.0744"), Integer.valueOf(1) , Integer.valueOf(999)}));
        }
        List<String> codes = null;
        if(firstAddRow != null){
            // The label rule code comes from the organisation parameter bsp025 of the first row's
            // org_code.
            String lpnRule = bsOrgPrmService.getString(firstAddRow.getString("org_code"), "bsp025", true);
            DataRow params = new DataRowImpl();
            params.setString("label_rule_code", lpnRule);
            params.setLong("count", addCount);
            params.setString("dmd_code", firstAddRow.getString("eam_model_code"));
            params.setString("mf_dev_sn", firstAddRow.getString("mk_sn"));
            // The whole source row is added after the named keys, so the code generator can also
            // see the row's other columns.
            params.addAll(firstAddRow);
            // Each generated row takes its code from this list by position, so the list must hold
            // at least addCount codes.
            codes = bsService.createLabelCode(params);
            int index = 0;
            // Each copy of the source row gets its own code and a quantity of 1, and mk_sn is
            // cleared; for example, a count of 3 yields three rows using codes 0, 1 and 2, with
            // three log rows of type "a" whose doc_code is each new lpn.
            for(int i = 0; i < addCount; i++){
                DataRowImpl dataRow = new DataRowImpl();
                dataRow.addAll(firstAddRow);
                dataRow.setString("lpn", codes.get(index++));
                dataRow.setObject("mk_sn", null);
                dataRow.setInt("eam_model_src", 1);
                dataRow.setNumeric("lpn_qty", BigDecimal.ONE);
                needAddRows.add(dataRow);
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "a");
                logRow.setString("doc_code", dataRow.getString("lpn"));
                logRow.setObject("log_data", dataRow);
                logAddRows.add(logRow);
            }
            // The registrations are inserted in one batch before the matching log rows.
            masterDaoHelper.insertTable("eam_lpn_reg", needAddRows);
            masterDaoHelper.insertImsLog(logAddRows);
        }
        // The generated rows are returned to the caller in place of the single request row.
        result.setObject("rows", needAddRows);
    }

    /**
     * 获取打印数据
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // All three parameters are required before any template check or query runs.
        String[] needCheckColumns = new String[] {"label_temp_code", "print_method", "select_data"};
        checkHelper.checkParams(params, needCheckColumns, 3L);
        //验证模板
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // This query uses the base query's joins minus the used_by user join, adds dmd_code as an
        // alias, filters by the selected global ids and sorts by global_id.
        String sql = "select eam_lpn_reg.*,eam_lpn_reg.lpn as dev_code,eam_lpn_reg.eam_model_code as dmd_code,\n" +
                "ims_org.org_name,\n" +
                "bs_dev_md.dmd_name,bs_dev_md.dmd_type,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mf.mf_name,\n" +
                "ims_user.user_name print_name,\n" +
                "bs_country.country_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_lpn_reg\n" +
                "left join ims_org on eam_lpn_reg.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "left join bs_dev_md on eam_lpn_reg.eam_model_code=bs_dev_md.dmd_code and eam_lpn_reg.org_code=bs_dev_md.org_code\n" +
                "left join bs_sup on eam_lpn_reg.sup_code = bs_sup.sup_code\n" +
                "left join bs_mf on eam_lpn_reg.mf_code = bs_mf.mf_code\n" +
                "left join bs_country on eam_lpn_reg.country_code = bs_country.country_code\n" +
                "left join ims_user on eam_lpn_reg.print_by=ims_user.user_code \n" +
                "where eam_lpn_reg.eam_model_src=1 and eam_lpn_reg.global_id in (:global_list)\n order by eam_lpn_reg.global_id ";
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        //分段查询，每段最多 500 个 in 条件值
        int segIndex = 0;
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            // A query runs when the counter reaches 500 or at the last selected row; for example,
            // three selected rows produce one query holding all three ids, and an empty selection
            // runs no query, leaving the print table empty.
            if (++segIndex >= 500 || index >= selectDataTable.size() - 1) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                // Column attributes are taken from each batch result, so the merged table carries
                // the query's column definitions.
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }
        checkHelper.translationColumnMap(printDataTable);
        // Only when prt_tool_type is 3 are the four date columns turned into formatted strings;
        // for other tools they keep their date values.
        if (result.getInt("prt_tool_type") == 3) {
            List<String> dateAttrKeyList = Arrays.asList(new String[]{"mf_date", "used_date", "created_date", "updated_date"});
            //格式化日期
            for (DataRow dataRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }
        // The table name is set so consumers of print_datas can tell which table the rows come
        // from.
        printDataTable.setTableName("eam_lpn_reg");
        result.setObject("print_datas", printDataTable);
        // The custom interceptor hook receives the params and the assembled result, so it can add
        // to or change the print data before it is returned.
        checkHelper.checkCustomInterfaceCall(() -> {
            eamServiceIntercept.getPrintDataOfLpnRegDev(params, result);
        });

        // The request URI is stored in params before the second hook runs, so that hook can see
        // which endpoint called it.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> {
            eamServiceIntercept.eamGetWebPrintDataApi(params, result);
        });

        return result;
    }

    /**
     * 更新打印数据
     */
    @MasterTransactional
    @ResponseBody
    @PostMapping("/updatePrintData")
    public DataRow updatePrintData(@RequestBody final Params params) {
        // select_data is required and is read as a DataTable of the rows being printed.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data",
                5L, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // The listed key and current columns are copied from each selected row into its update
            // row by BsUtils.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow,
                    new String[] {"global_id", "is_print", "print_by", "print_cn", "lpn", "org_code"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // The new print count is the submitted count plus one, so a row sent with print_cn 2
            // is stored as 3.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1L);
            updateList.add(updateRow);
        }
        // Every row is updated in one batch, and the method's transactional annotation keeps these
        // updates in one transaction.
        masterDaoHelper.updateTable("eam_lpn_reg", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }
}
