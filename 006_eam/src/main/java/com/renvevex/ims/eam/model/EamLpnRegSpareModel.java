/*
 * Maintains spare-part plate registrations, the eam_lpn_reg rows whose eam_model_src is 3, as a
 * master data model with two print endpoints. A form insert is flagged as applied in
 * beforeUpdateRow, and afterUpdate then creates the rows: the first submitted row is a template,
 * its lpn_qty sets how many rows to build, and each row gets a code from bsService.createLabelCode
 * under the organisation's label rule plus an ims log entry. Imported rows instead bring their own
 * code and are checked for a repeated mk_sn. getPrintData loads the selected rows in batches and
 * expands feeder spares into one label per suffix. updatePrintData marks rows printed and raises
 * their print count.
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
import com.renvevex.ims.fa.core.exception.BusinessException;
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
 * Serves the eam/eamLpnRegSpare path; inherited MasterDataModel handling uses the table, base
 * query and rules set in the constructor, and the overridden hooks below run around its updates.
 */
@DataModel("eam/eamLpnRegSpare")
public class EamLpnRegSpareModel extends MasterDataModel {

    /**
     * Read in afterUpdate for organisation parameter bsp029, which becomes the label rule code for
     * new plates.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Generates the lpn codes for form inserts in afterUpdate.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private FormatHelper formatHelper;
    /**
     * Provides the two customisation hooks called at the end of getPrintData.
     */
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    public EamLpnRegSpareModel() {
        setModelCode("eam_lpn_reg_spare");
        setTableName("eam_lpn_reg");
        // Every read through the base query is limited to eam_model_src 3, the same value the
        // insert paths stamp on new rows, so other sources stored in eam_lpn_reg stay outside this
        // model; lpn is also exposed as spare_code, and the two ims_user joins give separate names
        // for the printer and the user.
        setBaseSelectSql("select eam_lpn_reg.*,\n" +
                "ims_org.org_name,eam_lpn_reg.lpn spare_code,\n" +
                "bs_spare_md.smd_code,bs_spare_md.smd_name,\n" +
                "bs_spare_md.smd_type,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mf.mf_name,\n" +
                "ims_user.user_name print_name,\n" +
                "used.user_name used_name,\n" +
                "bs_country.country_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_lpn_reg\n" +
                "left join ims_org on eam_lpn_reg.org_code = ims_org.org_code\n" +
                "left join bs_spare_md on eam_lpn_reg.eam_model_code=bs_spare_md.smd_code and eam_lpn_reg.org_code=bs_spare_md.org_code\n" +
                "left join bs_sup on eam_lpn_reg.sup_code = bs_sup.sup_code\n" +
                "left join bs_mf on eam_lpn_reg.mf_code = bs_mf.mf_code\n" +
                "left join bs_country on eam_lpn_reg.country_code = bs_country.country_code\n" +
                "left join ims_user on eam_lpn_reg.print_by=ims_user.user_code\n" +
                "left join ims_user used on eam_lpn_reg.used_by=used.user_code\n" +
                "left join vi_created_name on eam_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "where eam_lpn_reg.eam_model_src = 3\n");
        // New rows start neither printed nor used; these two flags are what the delete check in
        // beforeUpdateRow looks at.
        setDefaultValueProvider(values -> {
            values.setString("is_print", "n");
            values.setString("is_lpn_used", "n");
        });
        // Each relation rule ties a column to its master table, and all five pass the same
        // CoreUtils.bitOr(9L) option.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // The spare model master keys on smd_code while this table stores eam_model_code, so the
        // map pairs the two names for that check.
        DataRowImpl rowMap = new DataRowImpl();
        rowMap.put("smd_code", "eam_model_code");
        addVerificationRule(new UpdateRelationVerificationRule("eam_model_code", "bs_spare_md", CoreUtils.bitOr(9L),rowMap));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code","bs_sup",CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mf_code","bs_mf",CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("country_code","bs_country",CoreUtils.bitOr(9L)));

        // The map pairs this table's lpn with spare_code for the reference check against bs_spare
        // on delete.
        DataRowImpl map = new DataRowImpl();
        map.put("lpn", "spare_code");
        addVerificationRule(new DeleteReferenceVerificationRule("bs_spare", map));
    }

    @Override
    protected void beforeUpdate(DataTable dataTable) {
        super.beforeUpdate(dataTable);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // Events raised for any other model in the same update are ignored here.
        if (event.getModel() != this) {
            return;
        }
        if (isInsert) {
            // Rows carrying _import_type_ come from an import with spare_code and smd_code, which
            // are copied into the stored lpn and eam_model_code; each imported row stands for one
            // plate, so lpn_qty is 1 and its mk_sn must not already exist.
            if (row.exists("_import_type_")) {
                row.setString("lpn", row.getString("spare_code"));
                row.setString("eam_model_code", row.getString("smd_code"));
                row.setInt("eam_model_src", 3);
                row.setNumeric("lpn_qty", BigDecimal.ONE);
                validateMfDevSnIsRepeat(row);
            } else {
                // Any other insert is marked applied here; its rows are built from lpn_qty and
                // inserted in afterUpdate.
                event.setApplied(true);
            }
            // A given mf_date is checked against the server's current time, with the option flags
            // passed as they stand.
            if (row.existsAndNotEmpty("mf_date")) {
                checkHelper.checkDateDataRow(row, "mf_date", 131077L, masterDaoHelper.getServerDateTime());
            }
        }
        // A delete carrying _update_type_ is refused when an eam_lpn_reg row with the parent row's
        // old_lpn has "y" in is_print or is_lpn_used; the query only needs one match to block it.
        if (isDelete && row.exists("_update_type_")) {
            DataRow paramRow = DataRowImpl.create();
            paramRow.setObject("lpn", event.getParentRow().getString("old_lpn"));
            paramRow.setObject("is_print", "y");
            paramRow.setObject("is_lpn_used", "y");
            String mainSql = "select 1 from eam_lpn_reg ";
            mainSql += " where lpn = :lpn and (is_print= :is_print or is_lpn_used = :is_lpn_used)";
            Boolean hasData = masterDaoHelper.hasData(mainSql, paramRow);
            BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("common.delete.printed.error", messageHelper.get(event.getParentRow().getString("old_lpn"))));
        }
    }

    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        // Only the first row's _update_type_ decides whether codes are generated; dataTable must
        // hold at least one row or get(0) fails.
        DataRow lpnRegParams = dataTable.get(0);
        //新增时自动生成lpn编码
        if (!"insert".equals(lpnRegParams.getString("_update_type_"))) {
            return;
        }
        //存放分配完lpn的新增数据
        List<DataRow> needAddRows = new ArrayList<>(dataTable.getRows().get(0).getInt("lpn_qty"));
        //存放分配完lpn的日志数据
        List<DataRow> logAddRows = new ArrayList<>(dataTable.getRows().get(0).getInt("lpn_qty"));
        //存放第一条新增数据
        DataRow firstAddRow = null;
        // Only the first row becomes the template: once firstAddRow is set the loop changes
        // nothing, so lpn_qty on any later row is ignored. The template's lpn_qty is moved into
        // addCount and nulled so the copies do not carry the requested total.
        long addCount = 0L;
        for (DataRow dataRow : dataTable.getRows()) {
            if (null == firstAddRow) {
                addCount = dataRow.getLong("lpn_qty");
                dataRow.setNull("lpn_qty");
                firstAddRow = dataRow;
            }
        }
        // The allowed count is 1 to 999 inclusive; 0, a negative value or 1000 raises
        // SystemException before any code is generated.
        if (addCount > 999 || addCount < 1) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error", messageHelper.get("bs.msg.0744"), 1, 999));
        }
        List<String> codes = null;
        if (null != firstAddRow) {
            // The label rule is organisation parameter bsp029 of the template's org_code.
            String lpnRule = bsOrgPrmService.getString(firstAddRow.getString("org_code"), "bsp029", true);
            DataRow params = new DataRowImpl();
            params.setString("label_rule_code", lpnRule);
            params.setLong("count", addCount);
            params.setString("smd_code", firstAddRow.getString("eam_model_code"));
            params.setString("mf_dev_sn", firstAddRow.getString("mk_sn"));
            // The template's own columns are passed along with count, smd_code and the template
            // mk_sn as mf_dev_sn.
            params.addAll(firstAddRow);
            // codes must hold at least addCount entries; index walks through them in order.
            codes = bsService.createLabelCode(params);
            int index = 0;
            // Example: lpn_qty 3 gives three copies of the template with codes[0], codes[1] and
            // codes[2] as lpn, each with lpn_qty 1 and eam_model_src 3, plus three log rows of
            // type "a" keyed by those codes. mk_sn is cleared on every copy, so the template's
            // serial only reaches code generation.
            for (int i = 0; i < addCount; i++) {
                DataRowImpl dataRow = new DataRowImpl();
                dataRow.addAll(firstAddRow);
                dataRow.setString("lpn", codes.get(index++));
                dataRow.setObject("mk_sn", null);
                dataRow.setInt("eam_model_src", 3);
                dataRow.setNumeric("lpn_qty", BigDecimal.ONE);
                needAddRows.add(dataRow);
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "a");
                logRow.setString("doc_code", dataRow.getString("lpn"));
                // log_data refers to the same row object that is inserted below.
                logRow.setObject("log_data", dataRow);
                logAddRows.add(logRow);
            }
            // Plate rows are inserted first, then their log entries.
            masterDaoHelper.insertTable("eam_lpn_reg", needAddRows);
            masterDaoHelper.insertImsLog(logAddRows);
        }
        // The generated rows are returned under rows so the caller sees the assigned codes.
        result.setObject("rows", needAddRows);
    }

    /**
     * Looks for any eam_lpn_reg row with the same mk_sn, whatever its org or source, binding
     * :mk_sn from the passed row; a match fails with the column-exists message for mk_sn. A null
     * mk_sn matches no row, since = never holds for null in SQL.
     */
    protected void validateMfDevSnIsRepeat(DataRow dataRow) {
        String querySameDataSql = "select 1 from eam_lpn_reg where mk_sn=:mk_sn";
        BusinessAssertion.isFalse(masterDaoHelper.hasData(querySameDataSql, dataRow), checkHelper.getColumnExistsMsg(dataRow, "mk_sn"));
    }

    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // label_temp_code, print_method and select_data must be supplied.
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);
        // The returned row is the response body; its prt_tool_type later decides date formatting.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // Same joins as the base query without used_name, plus the feeder suffix columns from
        // bs_spare_md_feeder, matched on org and model and ordered by global_id.
        String sql = "select eam_lpn_reg.*,eam_lpn_reg.lpn as spare_code,eam_lpn_reg.eam_model_code as smd_code,\n" +
                "ims_org.org_name,\n" +
                "bs_spare_md_feeder.feed_type,\n" +
                "bs_spare_md_feeder.feed_sfx_0,\n" +
                "bs_spare_md_feeder.feed_sfx_1,\n" +
                "bs_spare_md_feeder.feed_sfx_2,\n" +
                "bs_spare_md_feeder.feed_sfx_3,\n" +
                "bs_spare_md.smd_name,\n" +
                "bs_spare_md.smd_type,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mf.mf_name,\n" +
                "ims_user.user_name print_name,\n" +
                "bs_country.country_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_lpn_reg\n" +
                "left join ims_org on eam_lpn_reg.org_code = ims_org.org_code\n" +
                "left join bs_spare_md on eam_lpn_reg.eam_model_code=bs_spare_md.smd_code and eam_lpn_reg.org_code=bs_spare_md.org_code\n" +
                "left join bs_sup on eam_lpn_reg.sup_code = bs_sup.sup_code\n" +
                "left join bs_mf on eam_lpn_reg.mf_code = bs_mf.mf_code\n" +
                "left join bs_country on eam_lpn_reg.country_code = bs_country.country_code\n" +
                "left join ims_user on eam_lpn_reg.print_by=ims_user.user_code\n" +
                "left join vi_created_name on eam_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "left join bs_spare_md_feeder on eam_lpn_reg.org_code = bs_spare_md_feeder.org_code and eam_lpn_reg.eam_model_code = bs_spare_md_feeder.smd_code where eam_lpn_reg.eam_model_src = 3 and eam_lpn_reg.global_id in (:global_list)\n" +
                " order by eam_lpn_reg.global_id ";
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        DataTable needAddTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        int segIndex = 0;
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            segIndex++;
            // Ids are queried in batches of up to 500 for the in list: 1,200 selected rows run
            // queries of 500, 500 and 200, and globalList is cleared after each. Empty select_data
            // runs no query and leaves printDataTable empty.
            if (segIndex >= 500 || index >= selectDataTable.size() - 1) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }
        //判断是否是馈线
        DataRowImpl fistFeedRow;
        DataRowImpl secondFeedRow;
        DataRowImpl thirdFeedRow;
        // Rows are copied into needAddTable in order; smd_type 2 rows are expanded by feed_type,
        // all others pass through as one row.
        for (DataRowImpl dataRow : printDataTable.getRows()) {
            if (dataRow.existsAndNotEmpty("smd_type")) {
                if (2 == dataRow.getInt("smd_type")) {
                    // A type-2 model with no bs_spare_md_feeder row for its org stops the whole
                    // print with bs.msg.3035, naming the translated type and smd_code.
                    String spareMdFeederSql = "select 1 from bs_spare_md_feeder where org_code = :org_code and smd_code = :smd_code";
                    DataRow judgeParam = DataRowImpl.create();
                    judgeParam.setString("org_code", dataRow.getString("org_code"));
                    judgeParam.setString("smd_code", dataRow.getString("smd_code"));
                    if (!masterDaoHelper.hasData(spareMdFeederSql, judgeParam)) {
                        String smdTypeValue = columnMapHelper.getColumnValueName("smd_type", dataRow.getInt("smd_type"));
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3035", smdTypeValue, dataRow.getString("smd_code")));
                    }
                    // feed_type 1 prints one label: spare_code, "-" and feed_sfx_0, or 0 when that
                    // suffix is empty, so SP01 becomes SP01-0.
                    if (1 == dataRow.getInt("feed_type")) {
                        StringBuilder spareCode = new StringBuilder();
                        spareCode.append(dataRow.getString("spare_code")).append("-");
                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            spareCode.append(0);
                        } else {
                            //直接拼接
                            spareCode.append(dataRow.getString("feed_sfx_0"));
                        }
                        dataRow.setString("spare_code", spareCode.toString());
                        needAddTable.add(dataRow);
                    }
                    // feed_type 2 yields three labels from feed_sfx_0, feed_sfx_1 and feed_sfx_3,
                    // with defaults 0, 1 and 2; SP01 with empty suffixes gives SP01-0, SP01-1 and
                    // SP01-2.
                    if (2 == dataRow.getInt("feed_type")) {
                        //将第一条数据也就是在馈线类型是2的数据放入到新表中
                        StringBuilder spareCode = new StringBuilder();
                        // spareCodeConst keeps the unsuffixed code because dataRow's spare_code is
                        // overwritten next; each extra row copies all of dataRow, then replaces
                        // spare_code with the base plus its own suffix.
                        String spareCodeConst = dataRow.getString("spare_code");
                        spareCode.append(dataRow.getString("spare_code")).append("-");
                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            spareCode.append(0);
                        } else {
                            //直接拼接
                            spareCode.append(dataRow.getString("feed_sfx_0"));
                        }
                        dataRow.setString("spare_code", spareCode.toString());
                        needAddTable.add(dataRow);

                        //需要再添加两条数据
                        fistFeedRow = new DataRowImpl();
                        StringBuilder firstSpareCode = new StringBuilder();
                        firstSpareCode.append(spareCodeConst).append("-");
                        if (dataRow.existsAndIsEmpty("feed_sfx_1")) {
                            firstSpareCode.append(1);
                        } else {
                            firstSpareCode.append(dataRow.getString("feed_sfx_1"));
                        }
                        fistFeedRow.addAll(dataRow);
                        fistFeedRow.setString("spare_code", firstSpareCode.toString());
                        needAddTable.add(fistFeedRow);

                        secondFeedRow = new DataRowImpl();
                        StringBuilder secondSpareCode = new StringBuilder();
                        secondSpareCode.append(spareCodeConst).append("-");
                        if (dataRow.existsAndIsEmpty("feed_sfx_3")) {
                            secondSpareCode.append(2);
                        } else {
                            secondSpareCode.append(dataRow.getString("feed_sfx_3"));
                        }
                        secondFeedRow.addAll(dataRow);
                        secondFeedRow.setString("spare_code", secondSpareCode.toString());
                        needAddTable.add(secondFeedRow);
                    }
                    // feed_type 3 yields four labels in order feed_sfx_0, feed_sfx_1, feed_sfx_2,
                    // feed_sfx_3 with defaults 0 to 3, so SP01 gives SP01-0 through SP01-3; each
                    // added row is a fresh copy, so changing one leaves the others alone.
                    if (3 == dataRow.getInt("feed_type")) {
                        StringBuilder spareCode = new StringBuilder();
                        String spareCodeConst = dataRow.getString("spare_code");
                        spareCode.append(dataRow.getString("spare_code")).append("-");
                        if (dataRow.existsAndIsEmpty("feed_sfx_0")) {
                            spareCode.append(0);
                        } else {
                            //直接拼接
                            spareCode.append(dataRow.getString("feed_sfx_0"));
                        }
                        dataRow.setString("spare_code", spareCode.toString());
                        needAddTable.add(dataRow);

                        //需要再添加三条数据
                        fistFeedRow = new DataRowImpl();
                        StringBuilder firstSpareCode = new StringBuilder();
                        firstSpareCode.append(spareCodeConst).append("-");
                        if (dataRow.existsAndIsEmpty("feed_sfx_1")) {
                            firstSpareCode.append(1);
                        } else {
                            firstSpareCode.append(dataRow.getString("feed_sfx_1"));
                        }
                        fistFeedRow.addAll(dataRow);
                        fistFeedRow.setString("spare_code", firstSpareCode.toString());
                        needAddTable.add(fistFeedRow);

                        thirdFeedRow = new DataRowImpl();
                        StringBuilder thirdSpareCode = new StringBuilder();
                        thirdSpareCode.append(spareCodeConst).append("-");
                        if (dataRow.existsAndIsEmpty("feed_sfx_2")) {
                            thirdSpareCode.append(2);
                        } else {
                            thirdSpareCode.append(dataRow.getString("feed_sfx_2"));
                        }
                        thirdFeedRow.addAll(dataRow);
                        thirdFeedRow.setString("spare_code", thirdSpareCode.toString());
                        needAddTable.add(thirdFeedRow);

                        secondFeedRow = new DataRowImpl();
                        StringBuilder secondSpareCode = new StringBuilder();
                        secondSpareCode.append(spareCodeConst).append("-");
                        if (dataRow.existsAndIsEmpty("feed_sfx_3")) {
                            secondSpareCode.append(3);
                        } else {
                            secondSpareCode.append(dataRow.getString("feed_sfx_3"));
                        }
                        secondFeedRow.addAll(dataRow);
                        secondFeedRow.setString("spare_code", secondSpareCode.toString());
                        needAddTable.add(secondFeedRow);
                    }
                } else {
                    // Other spare types, and rows without smd_type such as those whose model the
                    // left join did not find, keep their single row.
                    needAddTable.add(dataRow);
                }
            } else {
                needAddTable.add(dataRow);
            }
        }
        // The queried rows are replaced only when needAddTable has rows. A smd_type 2 row whose
        // feed_type is not 1, 2 or 3 gets no entry, so it is left out whenever any other row was
        // added.
        if (needAddTable.isNotEmpty()) {
            printDataTable.clear();
            printDataTable.addRows(needAddTable.getRows());
        }
        checkHelper.translationColumnMap(printDataTable);
        //web版需要格式化日期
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
        // The output table is named eam_lpn_reg before it is stored as print_datas.
        printDataTable.setTableName("eam_lpn_reg");
        result.setObject("print_datas", printDataTable);
        //预留扩展，获取自定义打印标签条码数据
        checkHelper.checkCustomInterfaceCall(() -> eamServiceIntercept.getPrintDataOfLpnRegSpare(params, result));
        //预留扩展，获取自定义Web版打印标签条码数据
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        // Both hooks get the same params and result and may change result after print_datas is
        // set; cur_uri is put on params after the first hook, so only the second sees it.
        checkHelper.checkCustomInterfaceCall(() -> eamServiceIntercept.eamGetWebPrintDataApi(params, result));
        return result;
    }
    //更新打印标签数量

    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {
        // select_data must be supplied as a table of the rows being printed.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // Seeds the update row from the selected row's global_id, is_print, print_by,
            // print_cn, lpn and org_code through BsUtils before the new print values are set.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, "global_id", "is_print", "print_by", "print_cn", "lpn", "org_code");
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // print_cn counts prints, taken from the row sent by the client rather than re-read: a
            // row sent with print_cn 2 is written as 3.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1L);
            updateList.add(updateRow);
        }
        // All selected rows are updated in one call, and the written rows are returned as
        // update_list.
        masterDaoHelper.updateTable("eam_lpn_reg", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }
}
