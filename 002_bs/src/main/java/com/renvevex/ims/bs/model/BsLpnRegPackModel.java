/*
 * Maintains package LPN registrations (rows of bs_lpn_reg with lpn_type 2) and their material
 * child rows (bs_lpn_reg_mtrl), and serves label printing for them. The constructor sets the read
 * SQL, insert defaults, validation rules and the child model. On a plain insert, beforeUpdateRow
 * marks the event applied and afterUpdate then creates bs_pack_reg_num rows, one for each
 * generated label code. Imported inserts are not marked applied and are tagged with reg_src_type 2
 * instead. getPrintData reads the selected rows in batches for a label template, and
 * updatePrintData then stamps those rows as printed and raises their print count.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsLpnRegPack")
public class BsLpnRegPackModel extends MasterDataModel {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    public BsLpnRegPackModel() {
        this.setModelCode("bs_lpn_reg");
        // The constant "1 bs_pack_reg_num" makes every row read through this SQL carry that column
        // with value 1. The fixed lpn_type = 2 filter lets callers append further conditions with
        // "and".
        this.setBaseSelectSql(
                "select bs_lpn_reg.*, \n" +
                "1 bs_pack_reg_num, \n" +
                "bs_agv_lpn_md.lpn_md_name, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name, \n" +
                "ims_print_user.user_name print_name, \n" +
                "ims_used_user.user_name used_name \n" +
                " from bs_lpn_reg \n" +
                "left join ims_user on bs_lpn_reg.print_by = ims_user.user_code \n" +
                "left join bs_agv_lpn_md on bs_lpn_reg.lpn_md_code = bs_agv_lpn_md.lpn_md_code\n" +
                "and bs_lpn_reg.org_code = bs_agv_lpn_md.org_code \n" +
                "left join ims_org on bs_lpn_reg.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user ims_print_user on bs_lpn_reg.print_by=ims_print_user.user_code \n" +
                "left join ims_user ims_used_user on bs_lpn_reg.used_by=ims_used_user.user_code \n" +
                "where bs_lpn_reg.lpn_type = 2 \n");
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("lpn_md_code", "bs_agv_lpn_md",
                CoreUtils.bitOr(9L)));
        // Defaults for new rows; lpn_type 2 matches the select filter, so records created here
        // stay visible in this model.
        this.setDefaultValueProvider(values -> {
            values.setString("is_print", "n");
            values.setString("is_lpn_used", "n");
            values.setString("is_rma", "n");
            values.setInt("lpn_loc_stat", 1);
            values.setInt("lpn_type", 2);
            values.setInt("lpn_crs_type", 1);
            values.setInt("lpn_use_type", 0);
            values.setInt("lpn_nest_type", 2);
            values.setInt("lpn_unit_type", 1);
            values.setInt("reg_src_type", 1);
        });
        this.setUpdateWhereColumns(new String[]{"org_code", "lpn_use_type", "lpn_md_code", "lpn_unit_type", "lpn_pkg_cap"});
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("lpn_md_code", "bs_agv_lpn_md", CoreUtils.bitOr(9L)));
        // Limits lpn_pkg_cap to the range from zero to DbConstants.QTY_MAX_VALUE whenever it is
        // written.
        this.addVerificationRule(new UpdateNumberVerificationRule("lpn_pkg_cap", 2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // Deletion is guarded by references from bs_lpn_tree.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_lpn_tree"));
        SubDataModel subDataModel = new SubDataModel("bs_lpn_reg_mtrl");
        // Child rows are scoped by both :lpn and :org_code, so one LPN code under two
        // organisations keeps separate material lists.
        subDataModel.setBaseSelectSql(
                "select bs_lpn_reg_mtrl.*, \n" +
                "bs_mtrl.mtrl_name, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_lpn_reg_mtrl \n" +
                "left join bs_mtrl on bs_lpn_reg_mtrl.org_code = bs_mtrl.org_code \n" +
                "and bs_lpn_reg_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
                "left join ims_org on bs_lpn_reg_mtrl.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_lpn_reg_mtrl.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_lpn_reg_mtrl.updated_by=vi_updated_name.user_code \n" +
                "where bs_lpn_reg_mtrl.lpn=:lpn and bs_lpn_reg_mtrl.org_code=:org_code \n");
        // Besides the mtrl_code relation, the rule also names mtrl_name as a column tied to
        // bs_mtrl.
        subDataModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L), new String[]{"mtrl_name"}));
        this.add(subDataModel);
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // Only imported material child rows are handled. They inherit org_code from the parent row
        // because the child select and the bs_mtrl join both key on it, and they then go through
        // the same "add" authority check as a manual insert.
        if (event.getModel() == this.getModel("bs_lpn_reg_mtrl")) {
            DataRow currentRow = event.getCurrentRow();
            currentRow.setString("org_code", event.getParentRow().getString("org_code"));
            authorityHandler("add", event.getCurrentRow());
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The OrOld getters below fall back to the stored value. An update that leaves out a
        // column is therefore still validated against what is in the database.
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isInsert = "insert".equals(event.getUpdateType());
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            if (isInsert || isUpdate) {
                int lpnUseType = DataRowUtils.getIntOrOld(currentRow, "lpn_use_type");
                String lpnMdCode = DataRowUtils.getStringOrOld(currentRow, "lpn_md_code");
                // Usage type 2 needs a model code. For example, lpn_use_type 2 with an empty
                // lpn_md_code raises a message built from both column names and the display name
                // of value 2.
                if (2 == lpnUseType && StringUtils.isEmpty(lpnMdCode)) {
                    String errorMsg = messageHelper.getAsFormat("common.condition.value.not.empty",
                            messageHelper.getColumn("lpn_use_type"),
                            columnMapHelper.getColumnValueName("lpn_use_type", 2),
                            messageHelper.getColumn("lpn_md_code"));
                    throw new BusinessException(errorMsg);
                }
                // For unit type 1 the package capacity must lie between zero and
                // DbConstants.INT_MAX_VALUE, a tighter check than the general rule set in the
                // constructor.
                if (1 == DataRowUtils.getIntOrOld(currentRow, "lpn_unit_type")) {
                    DataRow checkRow = DataRowImpl.create();
                    checkRow.setNumeric("lpn_pkg_cap", DataRowUtils.getNumericOrOld(currentRow, "lpn_pkg_cap"));
                    checkHelper.checkNumberDataRow(checkRow, "lpn_pkg_cap", 98304L,
                            BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
                }
                if (isInsert) {
                    // Rows carrying _import_type_ are inserted normally and marked with source
                    // type 2. Manual inserts are flagged applied, and their records are created in
                    // afterUpdate from bs_pack_reg_num.
                    if (currentRow.existsAndNotEmpty("_import_type_")) {
                        currentRow.setInt("reg_src_type", 2);
                    } else {
                        event.setApplied(true);
                    }
                }
            }
            // A delete re-reads the stored record by lpn, so it refuses the delete when is_print
            // or is_lpn_used is "y", whatever the client sent.
            if (isDelete) {
                String lpn = DataRowUtils.getStringOrOld(currentRow, "lpn");
                DataRow checkRow = DataRowImpl.create().setString("lpn", lpn);
                DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", checkRow, 1L);
                if ("y".equals(bsLpnRegRow.getString("is_print"))) {
                    throw new BusinessException(messageHelper.getAsFormat("common.delete.printed.error", lpn));
                }
                if ("y".equals(bsLpnRegRow.getString("is_lpn_used"))) {
                    throw new BusinessException(messageHelper.getAsFormat("common.delete.printed.error", lpn));
                }
            }
        }
    }

    /**
     * Only the first row of the submitted table is examined. When it is an insert, bs_pack_reg_num
     * must be between 1 and 999, and that many label codes are generated with the rule code held
     * in organisation parameter bsp018.
     */
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        DataRow lpnRegParams = dataTable.get(0);
        if ("insert".equals(lpnRegParams.getString("_update_type_"))) {
            checkHelper.checkNumberDataRow(lpnRegParams, "bs_pack_reg_num", 34817L,
                    BigDecimal.ONE, new BigDecimal("999"));
            int pagRegNum = lpnRegParams.getInt("bs_pack_reg_num");
            String orgCode = lpnRegParams.getString("org_code");
            String prmValue = bsOrgPrmService.getString(orgCode, "bsp018", true);
            DataRow createCodeParams = DataRowImpl.create();
            createCodeParams.setString("label_rule_code", prmValue);
            createCodeParams.setInt("count", pagRegNum);
            createCodeParams.setString("org_code", orgCode);
            List<String> codeList = bsService.createLabelCode(createCodeParams);
            List<DataRow> insertBsLpnRegList = new ArrayList<>(pagRegNum + 1);
            List<DataRow> insertBsLogList = new ArrayList<>(pagRegNum + 1);
            // The count is removed before copying so that it is not written as a bs_lpn_reg
            // column.
            lpnRegParams.remove("bs_pack_reg_num");
            // Every generated code yields one full copy of the submitted values with its own lpn,
            // plus a log row of type "a" holding that copy. For example, bs_pack_reg_num 3 gives
            // three registrations and three log entries. The rows are written in two bulk inserts
            // and returned under "rows".
            codeList.forEach(lpn -> {
                DataRow bsLpnRegRow = DataRowImpl.create();
                bsLpnRegRow.addAll(lpnRegParams);
                bsLpnRegRow.setString("lpn", lpn);
                insertBsLpnRegList.add(bsLpnRegRow);
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "a");
                logRow.setString("doc_code", lpn);
                logRow.setObject("log_data", bsLpnRegRow);
                insertBsLogList.add(logRow);
            });
            this.masterDaoHelper.insertTable("bs_lpn_reg", insertBsLpnRegList);
            this.masterDaoHelper.insertImsLog(insertBsLogList);
            result.setObject("rows", insertBsLpnRegList);
        }
    }

    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody Params params) {
        // Rejects the request unless label_temp_code, print_method and select_data are all
        // present. The template check then supplies the base result, including prt_tool_type.
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"},
                3L);
        // 获取通用调用参数
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // 基础sql
        String sql = this.getBaseSelectSql() + " and bs_lpn_reg.global_id in (:global_list) " +
                "order by bs_lpn_reg.global_id";
        // 选中行
        DataTable selectDataTable = params.getObject("select_data",  DataTable.class);
        // 查询参数
        DataRow inParams = DataRowImpl.create();
        // 返回数据表
        DataTable printDataTable = new DataTable();
        // globalId列表
        List<String> globalList = new ArrayList<>(16);

        // The global_id values of the selected rows are collected into an IN list. The query runs
        // once the counter reaches 500 or at the last selected row, its results are merged into
        // printDataTable, and the list is cleared. An empty selection runs no query and returns an
        // empty table.
        int segIndex = 0;
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            if (++segIndex >= 500 ||
                    index >= selectDataTable.size() - 1) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = this.masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }
        // Coded column values are translated after all batches have been merged, so the
        // translation runs once over the whole table.
        checkHelper.translationColumnMap(printDataTable);

        // For tool type 3 the four date columns are replaced by formatted date-time strings. Empty
        // dates are left unchanged.
        if (result.getInt("prt_tool_type") == 3) {
            List<String> dateAttrKeyList = Arrays.asList(
                    "mf_date", "used_date", "created_date", "updated_date");
            List<DataRowImpl> dataRows = printDataTable.getRows();
            for (DataRow dataRow : dataRows) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }
        // The table name is set so that receivers of print_datas can tell the source table.
        printDataTable.setTableName("bs_lpn_reg");
        result.setObject("print_datas", printDataTable);

        // 判断调用自定义拦截器的打印方法
        checkHelper.checkCustomInterfaceCall(() ->
                bsServiceIntercept.getPrintDataOfLpnRegPack(params, result));

        // The request URI is put into params before the second hook, so that hook can read it.
        // Both hooks receive the same result object, and any change they make to it is returned.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() ->
                bsServiceIntercept.bsGetWebPrintDataApi(params, result));
        return result;
    }

    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody Params params) {
        // select_data is required and read as a table. Each selected row gives one update row.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // The update row is filled from the selected row's global_id, is_print, print_by,
            // print_cn and lpn before the new print values overwrite them.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"global_id", "is_print", "print_by", "print_cn", "lpn"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", this.masterDaoHelper.getServerDateTime());
            // The new count is the count sent by the client plus one, so a row sent with print_cn
            // 2 is stored with 3. The print time comes from the database server clock, not from
            // the web host.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1L);
            updateList.add(updateRow);
        }
        // All rows are updated in one bulk call, and the same list is returned so the client can
        // see the stamped values.
        this.masterDaoHelper.updateTable("bs_lpn_reg", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }
}
