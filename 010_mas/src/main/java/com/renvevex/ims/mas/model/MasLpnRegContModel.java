/*
 * Manages container LPN registrations stored in mas_lpn_reg, covering only rows whose
 * mas_model_src is 1, and prints their labels. The constructor builds the base query, the defaults
 * and the relation rules used for every save. On insert, beforeUpdateRow prepares imported rows
 * and calls setApplied(true) on other inserts; afterUpdate then takes the first row's lpn_qty,
 * gets that many label codes from bsService, and inserts one registration and one log row per
 * code. Deletes are refused while the LPN is printed, used, or referenced by mas_cont.
 * getPrintData gathers selected rows for a label template, and updatePrintData then records each
 * print.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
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
 * Registered under the data model path mas/masLpnRegCont, so the two PostMapping endpoints below
 * are reached relative to it.
 */
@DataModel("mas/masLpnRegCont")
public class MasLpnRegContModel extends MasterDataModel {

    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Checks the label template parameters, and its returned row becomes the response of
     * getPrintData.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Generates the batch of label codes that become the new LPNs in afterUpdate.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private FormatHelper formatHelper;
    /**
     * Hook run at the end of getPrintData that may change the print parameters and the result.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    /**
     * The base query exposes lpn again as cont_code and joins ims_user twice, the second time as
     * used, so the printing and the using user names do not clash; its mas_model_src = 1 filter
     * matches the value every insert path here writes.
     */
    public MasLpnRegContModel() {
        setModelCode("mas_lpn_reg_cont");
        setTableName("mas_lpn_reg");
        //设置基本sql语句
        this.setBaseSelectSql("select mas_lpn_reg.*," +
                "\nims_org.org_name,mas_lpn_reg.lpn cont_code," +
                "\nmas_cont_md.cont_md_code,mas_cont_md.cont_md_name," +
                "\nmas_cont_md.cont_md_type," +
                "\nbs_sup.sup_name," +
                "\nbs_mf.mf_name," +
                "\nims_user.user_name print_name," +
                "\nused.user_name used_name," +
                "\nbs_country.country_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom mas_lpn_reg" +
                "\nleft join ims_org on mas_lpn_reg.org_code = ims_org.org_code" +
                "\nleft join mas_cont_md on mas_lpn_reg.mas_model_code=mas_cont_md.cont_md_code and mas_lpn_reg.org_code=mas_cont_md.org_code" +
                "\nleft join bs_sup on mas_lpn_reg.sup_code = bs_sup.sup_code" +
                "\nleft join bs_mf on mas_lpn_reg.mf_code = bs_mf.mf_code" +
                "\nleft join bs_country on mas_lpn_reg.country_code = bs_country.country_code" +
                "\nleft join ims_user on mas_lpn_reg.print_by=ims_user.user_code" +
                "\nleft join ims_user used on mas_lpn_reg.used_by=used.user_code" +
                "\nleft join vi_created_name on mas_lpn_reg.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on mas_lpn_reg.updated_by=vi_updated_name.user_code" +
                "\nwhere mas_lpn_reg.mas_model_src = 1");

        // New rows start as not printed and not used; the delete check later looks for "y" in
        // these same two flags.
        setDefaultValueProvider(defaultValues -> {
            defaultValues.setString("is_print", "n");
            defaultValues.setString("is_lpn_used", "n");
        });
        //机构
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        //容器型号
        DataRowImpl rowMap = new DataRowImpl();
        // The model code is stored as mas_model_code here but as cont_md_code in mas_cont_md, so
        // this map pairs the two names for the relation rule.
        rowMap.put("cont_md_code", "mas_model_code");
        addVerificationRule(new UpdateRelationVerificationRule("mas_model_code", "mas_cont_md", CoreUtils.bitOr(9L), rowMap));
        //供应商
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
        //制造商
        addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf", CoreUtils.bitOr(9L)));
        //国家
        addVerificationRule(new UpdateRelationVerificationRule("country_code", "bs_country", CoreUtils.bitOr(9L)));
    }


    @Override
    protected void beforeUpdate(DataTable dataTable) {
        // Only delegates to the parent; all row-level work is done in beforeUpdateRow.
        super.beforeUpdate(dataTable);

    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // Update events raised for other models also reach this hook, so only rows belonging to
        // this model are processed.
        if (event.getModel() != this) {
            return;
        }
        if (isInsert) {
            // Imported rows carry _import_type_ and name their fields cont_code and cont_md_code,
            // which are copied into the stored columns; each imported row counts as exactly one
            // LPN, and its mk_sn must not already exist.
            if (row.exists("_import_type_")) {
                //导入时，lpn取cont_code
                row.setString("lpn", row.getString("cont_code"));
                row.setString("mas_model_code", row.getString("cont_md_code"));
                row.setInt("mas_model_src", 1);
                row.setNumeric("lpn_qty", BigDecimal.ONE);
                //校验mk_sn重复
                validateMfDevSnIsRepeat(row);
            } else {
                // Inserts from the page are flagged as applied here; their actual rows are built
                // from the label codes in afterUpdate.
                event.setApplied(true);
            }
            //校验用户录入的时间
            if (row.existsAndNotEmpty("mf_date")) {
                // A user-entered manufacture date is checked against the server's current time,
                // not the client clock.
                checkHelper.checkDateDataRow(row, "mf_date", 131077L, masterDaoHelper.getServerDateTime());
            }
        }
        // For a delete tagged with _update_type_, the LPN comes from the parent row's old_lpn, and
        // the delete fails if any registration with that LPN is printed or used, since either flag
        // being "y" matches.
        if (isDelete && row.exists("_update_type_")) {
            DataRow paramRow = DataRowImpl.create();
            paramRow.setObject("lpn", event.getParentRow().getString("old_lpn"));
            paramRow.setObject("is_print", "y");
            paramRow.setObject("is_lpn_used", "y");
            //判断Lpn是否已经打印或已使用
            String mainSql = "select 1 from mas_lpn_reg ";
            mainSql += " where lpn = :lpn and (is_print= :is_print or is_lpn_used = :is_lpn_used)";
            Boolean hasData = masterDaoHelper.hasData(mainSql, paramRow);
            BusinessAssertion.isFalse(hasData,
                    messageHelper.getAsFormat("common.delete.printed.error",
                            messageHelper.get(event.getParentRow().getString("old_lpn"))));
        }

        //删除时校验容器是否已被引用
        if (isDelete) {
            // Falls back to the old value, so a deleted row that holds only old values still
            // yields its LPN and organisation.
            String lpn = DataRowUtils.getStringOrOld(row, "lpn");
            String orgCode = DataRowUtils.getStringOrOld(row, "org_code");
            String sql = " select 1 from mas_cont where org_code=:org_code and cont_code=:cont_code";
            DataRow t = new DataRowImpl();
            t.setObject("org_code", orgCode);
            t.setObject("cont_code", lpn);
            // A matching mas_cont row means the LPN is already in use as a container code, and the
            // message names the column, the LPN and the mas_cont model.
            if (masterDaoHelper.hasData(sql, t)) {
                String msg = messageHelper.getAsFormat("common.delete.reference.error",
                        new Object[]{messageHelper.getColumn("cont_code"), lpn,
                                messageHelper.get("model_name_key.mas_cont")});
                throw new BusinessException(msg);
            }
        }
    }

    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        // Only the first row's update type is examined, so any batch whose first row is not an
        // insert creates nothing here.
        DataRow lpnRegParams = dataTable.get(0);
        if (!"insert".equals(lpnRegParams.getString("_update_type_"))) {
            return;
        }
        //结果
        List<DataRow> needAddRows = new ArrayList<>(dataTable.getRows().get(0).getInt("lpn_qty"));
        List<DataRow> logAddRows = new ArrayList<>(dataTable.getRows().get(0).getInt("lpn_qty"));
        //通过一次添加复制多条
        DataRow firstAddRow = null;
        //汇总数量
        long addCount = 0L;
        // Only the first row is used as the template; its lpn_qty is read and then nulled so the
        // quantity is not copied into the generated rows, which get 1 instead.
        for (DataRow dataRow : dataTable.getRows()) {
            if (firstAddRow == null) {
                addCount = dataRow.getLong("lpn_qty");
                dataRow.setNull("lpn_qty");
                firstAddRow = dataRow;
            }
        }
        //限制数量在1到999条之间
        if (addCount > 999 || addCount < 1) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error",
                    messageHelper.get("bs.msg.0744"), 1, 999));
        }
        //获取条码规则编码
        List<String> codes = null;
        if (firstAddRow != null) {
            // The barcode rule is the organisation parameter bsp183 of the template row's
            // organisation.
            String lpnRule = bsOrgPrmService.getString(
                    firstAddRow.getString("org_code"), "bsp183", true);
            DataRow params = new DataRowImpl();
            params.setString("label_rule_code", lpnRule);
            params.setLong("count", addCount);
            //设置模板编码
            params.setString("cont_md_code", firstAddRow.getString("mas_model_code"));
            params.setString("mf_dev_sn", firstAddRow.getString("mk_sn"));
            params.addAll(firstAddRow);
            // The returned list is read by position once per requested LPN, so it must hold at
            // least addCount codes.
            codes = bsService.createLabelCode(params);
            int index = 0;
            // With addCount 3 and codes A, B, C, three copies of the template are made with lpn A,
            // B and C, mk_sn cleared, lpn_qty 1, and each gets a log row of type "a" keyed by its
            // LPN.
            for (int i = 0; i < addCount; i++) {
                DataRowImpl dataRow = new DataRowImpl();
                dataRow.addAll(firstAddRow);
                dataRow.setString("lpn", codes.get(index++));
                //制造商序列号不复制
                dataRow.setObject("mk_sn", null);
                //数据来源
                dataRow.setInt("mas_model_src", 1);
                //冗余字段处理
                dataRow.setNumeric("lpn_qty", BigDecimal.ONE);
                needAddRows.add(dataRow);
                //日志
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "a");
                logRow.setString("doc_code", dataRow.getString("lpn"));
                logRow.setObject("log_data", dataRow);
                logAddRows.add(logRow);
            }
            //添加数据
            masterDaoHelper.insertTable("mas_lpn_reg", needAddRows);
            //添加日志
            masterDaoHelper.insertImsLog(logAddRows);
        }
        // The response carries the generated rows so the caller sees the new LPNs.
        result.setObject("rows", needAddRows);
    }

    /**
     * 制造商序列号检查重复
     *
     * @param dataRow 数据
     */
    protected void validateMfDevSnIsRepeat(DataRow dataRow) {
        // The row itself is the query parameter set, so its mk_sn value is bound to the :mk_sn
        // placeholder; any existing match fails the assertion with a column-exists message.
        String querySameDataSql = "select 1 from mas_lpn_reg where mk_sn=:mk_sn";
        BusinessAssertion.isFalse(
                masterDaoHelper.hasData(querySameDataSql, dataRow),
                checkHelper.getColumnExistsMsg(dataRow, new String[]{"mk_sn"})
        );
    }

    /**
     * 自带界面调用的获取打印数据
     *
     * @param params 参数
     * @return 打印数据
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // The template code, print method and selected rows must all be present before anything is
        // read.
        checkHelper.checkParams(params, new String[]{
                "label_temp_code", // 模板编码
                "print_method",    // 打印方式
                "select_data"     // 打印数据
        }, 3L);
        // The template check result is both the response object and the source of prt_tool_type
        // used further down.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // Same joins as the base query without the used-by user, aliasing lpn as cont_code and
        // mas_model_code as cont_md_code as the label fields expect, limited to the requested
        // global_ids and ordered by global_id.
        String sql = "select mas_lpn_reg.*,mas_lpn_reg.lpn as cont_code,mas_lpn_reg.mas_model_code as cont_md_code," +
                "\nims_org.org_name," +
                "\nmas_cont_md.cont_md_name," +
                "\nmas_cont_md.cont_md_type," +
                "\nbs_sup.sup_name," +
                "\nbs_mf.mf_name," +
                "\nims_user.user_name print_name," +
                "\nbs_country.country_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom mas_lpn_reg" +
                "\nleft join ims_org on mas_lpn_reg.org_code = ims_org.org_code" +
                "\nleft join mas_cont_md on mas_lpn_reg.mas_model_code=mas_cont_md.cont_md_code and mas_lpn_reg.org_code=mas_cont_md.org_code" +
                "\nleft join bs_sup on mas_lpn_reg.sup_code = bs_sup.sup_code" +
                "\nleft join bs_mf on mas_lpn_reg.mf_code = bs_mf.mf_code" +
                "\nleft join bs_country on mas_lpn_reg.country_code = bs_country.country_code" +
                "\nleft join ims_user on mas_lpn_reg.print_by=ims_user.user_code" +
                "\nleft join vi_created_name on mas_lpn_reg.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on mas_lpn_reg.updated_by=vi_updated_name.user_code" +
                "\nwhere mas_lpn_reg.mas_model_src = 1 and mas_lpn_reg.global_id in (:global_list)\n order by mas_lpn_reg.global_id ";
        // 取出打印条数据
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        DataRow inParams = DataRowImpl.create();
        //打印数据
        DataTable printDataTable = new DataTable();
        DataTable needAddTable = new DataTable();
        // 分批查询的global_id
        List<String> globalList = new ArrayList<>(16);
        // Selected global_ids gather in globalList, and the first query runs once 500 ids are
        // collected or at the last selected row; the list is cleared after every query so no id is
        // sent twice, and an empty selection runs no query at all.
        for (int i = 0, j = 0; i < selectDataTable.size(); i++) {
            globalList.add(selectDataTable.get(i).getString("global_id"));
            j++;
            if (j >= 500 || i >= selectDataTable.size() - 1) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                // Each partial result is appended, and its column metadata is copied so later
                // formatting knows the column types.
                printDataTable.mergeDataTable(tmpTable);
                // 合并列的元数据
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }

        for (DataRowImpl dataRow : printDataTable.getRows()) {
            needAddTable.add(dataRow);
        }
        if (needAddTable.isNotEmpty()) {
            printDataTable.clear();
            printDataTable.addRows(needAddTable.getRows());
        }


        checkHelper.translationColumnMap(printDataTable);

        // Only when the template's tool type is 3 are the four date columns turned into formatted
        // strings; other tool types receive the raw dates.
        if (result.getInt("prt_tool_type") == 3) {
            // 格式化日期类型的字段
            List<String> dateAttrKeyList = Arrays.asList(
                    "mf_date",
                    "used_date",
                    "created_date",
                    "updated_date");
            for (DataRow dataRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }
        printDataTable.setTableName("mas_lpn_reg");
        //cont_code为空时取lpn，使cont_code与lpn保持一致
        if (printDataTable.isNotEmpty()) {
            // Rows with an empty cont_code but a non-empty lpn get cont_code copied from lpn,
            // keeping the two consistent on the label.
            printDataTable.forEach(b -> {
                if (b.notExistsOrIsEmpty("cont_code") && b.existsAndNotEmpty("lpn")
                ) {
                    b.setObject("cont_code", b.getObject("lpn"));
                }
            });
        }

        result.setObject("print_datas", printDataTable);
        // The request URI is passed to the custom hook so it can tell which endpoint called it.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        //执行自定义接口，可执行getPrintData的数据修改
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masGetWebPrintDataApi(params, result));
        return result;
    }

    /**
     * 更新打印状态
     *
     * @param params 参数
     * @return 更新的数据
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {
        // 取出打印条数据
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L,
                DataTable.class);
        // Each selected row gives one update row whose old values for the listed columns are
        // copied from it before the new print values are set.
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{
                    "global_id",
                    "is_print",
                    "print_by",
                    "print_cn",
                    "lpn",
                    "org_code",
            });
            //是否已打印
            updateRow.setObject("is_print", "y");
            //打印人
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            //打印日期
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            //打印次数
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1L);
            // For example a row printed twice before is saved with print_cn 3, is_print "y", the
            // current user as print_by, and the server time as print_date.
            updateList.add(updateRow);
        }
        // All updates go through one updateTable call inside the master transaction.
        masterDaoHelper.updateTable("mas_lpn_reg", updateList);
        DataRow result = DataRowImpl.create();
        // The update rows are returned so the page can refresh the print status and counts.
        result.setObject("update_list", updateList);
        return result;
    }


}
