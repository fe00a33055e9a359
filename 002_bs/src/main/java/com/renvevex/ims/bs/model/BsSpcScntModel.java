/*
 * Maintains sampling records for statistical process control together with their subgroup rows and
 * per-defect-item counts, and builds control-chart records from them. On save, beforeUpdateRow
 * rebuilds the subgroup rows from a pivoted grid, where each row is one subgroup and each defect
 * item is one column, and totals them into the master row; afterSelect turns the stored detail
 * rows back into that grid for display. After a master insert, and through the crtChartInsertDb
 * endpoint, one chart row per requested chart type is created or recalculated, and its
 * per-subgroup limit rows are rebuilt. The import hooks and the check endpoints validate grid
 * values and defect item codes before saving.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.service.BsSpcCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.impl.ModelColumnDtoImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the master model for bs_spc_scnt under the "bs/bsSpcScnt" path; its two sub-models
 * hold the subgroup rows and the per-defect detail rows, both keyed by org_code and scnt_code.
 */
@DataModel(value = "bs/bsSpcScnt")
public class BsSpcScntModel extends MasterDataModel {

    /**
     * Issues new document codes from a dn_rule_code, used for new sampling codes and new chart
     * codes.
     */
    @Autowired
    private BsService bsService;

    /**
     * Runs the configured SPC rules against a chart once its subgroup rows have been rebuilt.
     */
    @Autowired
    private BsSpcCommonService bsSpcCommonService;


    /**
     * Sets up the select SQL, the key and reference checks, and the two sub-models; the named
     * parameters :org_code and :scnt_code in the sub-model SQL are filled from the master row.
     */
    public BsSpcScntModel() {
        setModelCode("bs_spc_scnt");
        //基础查询sql
        String baseSelectSql = "" +
                "select bs_spc_scnt.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.prod_model,\n" +
                "ims_dept.dept_name,\n" +
                "bs_pt.pt_name,\n" +
                "bs_pl.pl_name,\n" +
                "dev1.dev_name as bs_mf_dev_name,\n" +
                "dev2.dev_name as bs_ck_dev_name,\n" +
                "bs_wp.wp_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_spc_scnt\n" +
                "left join ims_org on bs_spc_scnt.org_code = ims_org.org_code\n" +
                "left join bs_mtrl on bs_spc_scnt.org_code = bs_mtrl.org_code and bs_spc_scnt.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join ims_dept on ims_dept.org_code = bs_spc_scnt.org_code and ims_dept.dept_code = bs_spc_scnt.dept_code\n" +
                "left join bs_pt on bs_pt.org_code = bs_spc_scnt.org_code and bs_pt.pt_code = bs_spc_scnt.pt_code\n" +
                "left join bs_pl on bs_pl.org_code = bs_spc_scnt.org_code and bs_pl.pl_code = bs_spc_scnt.pl_code\n" +
                "left join bs_dev dev1 on dev1.org_code = bs_spc_scnt.org_code and dev1.dev_code = bs_spc_scnt.mf_dev_code\n" +
                "left join bs_dev dev2 on dev2.org_code = bs_spc_scnt.org_code and dev2.dev_code = bs_spc_scnt.ck_dev_code\n" +
                "left join bs_wp on bs_wp.org_code = bs_spc_scnt.org_code and bs_wp.wp_code = bs_spc_scnt.wp_code\n" +
                "left join vi_created_name on bs_spc_scnt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_spc_scnt.updated_by=vi_updated_name.user_code\n";

        // The base select joins each lookup table on org_code as well as on its code, so a code
        // that matches in another organisation adds no name.
        setBaseSelectSql(baseSelectSql);

        //主表的自动编号列信息
        setAutoCodeColumns(new String[]{"scnt_code"});

        //主表字段的默认值
        setDefaultValueProvider(objectArray -> {

        });

        //校验上级对应数据是否存在
        addVerificationRule(new UpdateRelationVerificationRule("org_code",
                "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));

        //被bs_spc_ccnt引用时不允许删除
        addVerificationRule(new DeleteReferenceVerificationRule("bs_spc_ccnt"));


        // Subgroup rows, one per seq, carrying sub_ck_qty, the defect total and the defect rate
        // that updateDt computes.
        final SubDataModel bsSpcScntSubModel = new SubDataModel("bs_spc_scnt_sub");
        bsSpcScntSubModel.setBaseSelectSql("select bs_spc_scnt_sub.*,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                "from bs_spc_scnt_sub \n" +
                "left join vi_created_name on bs_spc_scnt_sub.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_spc_scnt_sub.updated_by=vi_updated_name.user_code \n" +
                "where bs_spc_scnt_sub.org_code =:org_code and bs_spc_scnt_sub.scnt_code =:scnt_code");
        add(bsSpcScntSubModel);


        // Per-defect detail rows: one row for each pair of seq and ng_item_code, holding ng_qty.
        final SubDataModel bsSpcScntSubDtModel = new SubDataModel("bs_spc_scnt_sub_dt");
        bsSpcScntSubDtModel.setBaseSelectSql("select * from bs_spc_scnt_sub_dt where org_code =:org_code and scnt_code =:scnt_code");
        // Keeps sub_ck_qty between zero and DbConstants.INT_MAX_VALUE.
        bsSpcScntSubDtModel.addVerificationRule(new UpdateNumberVerificationRule("sub_ck_qty", 98304L,
                BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // seq is numbered automatically from 1 within this sub-model; updateDt also sets seq
        // itself, to the 1-based position of each grid row.
        bsSpcScntSubDtModel.setAutoIncColumnCode("seq");
        bsSpcScntSubDtModel.setAutoIncBaseNum(1);
        add(bsSpcScntSubDtModel);
    }

    //查询后将不良明细按序号拼装成行，每个不良项目作为一列供前端显示
    protected void afterSelect(final SelectParams selectParams, final DataRow autoWiredParams, final DataTable ds) {
        // Runs only for the "complete" select, which returns the nested sub tables. It reads the
        // first row of ds as the single master record, so an empty result would fail at get(0).
        if ("complete".equals(selectParams.getSelectModel())) {
            final DataRow firstRow = ds.get(0);
            DataTable bsSpcScntSubDt = new DataTable();
            DataTable table = firstRow.getObject("bs_spc_scnt_sub", DataTable.class);
            for (final DataRow row : table.getRows()) {
                final long seq = row.getLong("seq");
                // A case-sensitive row is used because defect item codes become column names here,
                // so codes that differ only in case stay as separate columns.
                final DataRow dataRow = CaseSensitiveDataRowImpl.create();
                dataRow.setObject("seq", seq);
                dataRow.setObject("sub_ck_qty", row.getObject("sub_ck_qty"));
                dataRow.setObject("remark", row.getObject("remark"));
                dataRow.setObject("created_by", row.getObject("created_by"));
                dataRow.setObject("created_name", row.getObject("created_name"));
                dataRow.setObject("created_date", row.getObject("created_date"));
                dataRow.setObject("updated_by", row.getObject("updated_by"));
                dataRow.setObject("updated_name", row.getObject("updated_name"));
                dataRow.setObject("updated_date", row.getObject("updated_date"));
                DataTable subDt = firstRow.getObject("bs_spc_scnt_sub_dt", DataTable.class);
                // Collects every detail row with the same seq. For example, seq 1 with rows (A, 2)
                // and (B, 3) yields a grid row {seq: 1, A: 2, B: 3} alongside the subgroup fields
                // copied above.
                List<DataRowImpl> list = subDt.stream().filter(subDtRow -> subDtRow.getLong("seq") == seq).collect(Collectors.toList());
                for (final DataRowImpl dr : list) {
                    final String ngItemCode = dr.getString("ng_item_code");
                    // A duplicate ng_item_code for the same seq would overwrite the earlier value,
                    // so only the last one stays in the grid.
                    dataRow.setObject(ngItemCode, dr.getObject("ng_qty"));
                }
                bsSpcScntSubDt.add((DataRowImpl) dataRow);
            }
            // Replaces the raw detail rows with the grid under the same key, which is the shape
            // that updateDt reads back when saving.
            firstRow.remove("bs_spc_scnt_sub_dt");
            firstRow.setObject("bs_spc_scnt_sub_dt", bsSpcScntSubDt);
        }
    }

    /**
     * Works only on master rows. Detail data is never saved as sent; it is rebuilt from the grid
     * held in the source table's ext data under "bs_spc_scnt_sub_dt".
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        final DataRow currentData = event.getCurrentRow();
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        final boolean isMaster = event.getModel() == this;
        // On insert, scnt_code must be issued before updateDt runs, because updateDt copies
        // scnt_code from the row into every subgroup and detail row it builds.
        if (isInsert && isMaster) {
            DataRowImpl bsService = new DataRowImpl();
            bsService.setString("org_code", currentData.getString("org_code"));
            bsService.setString("dn_rule_code", "BS_SPC_SCNT_CODE");
            currentData.setString("scnt_code", this.bsService.createCode(bsService));
            updateDt(currentData, currentData, event);
        }
        // On update, all stored subgroup and detail rows for the old keys are deleted first.
        // updateDt then marks every rebuilt row as an insert, so skipping the deletes would leave
        // duplicate seq rows.
        if (isUpdate && isMaster) {
            final String command = "delete from bs_spc_scnt_sub where org_code =:old_org_code and scnt_code =:old_scnt_code";
            masterDaoHelper.update(command, currentData);
            final String command2 = "delete from bs_spc_scnt_sub_dt where org_code =:old_org_code and scnt_code =:old_scnt_code";
            masterDaoHelper.update(command2, currentData);
            final DataRow params = DataRowImpl.create();
            params.setObject("org_code", currentData.getObject("old_org_code"));
            params.setObject("scnt_code", currentData.getObject("old_scnt_code"));
            // Loads the stored master row, which supplies org_code, scnt_code and spc_sub_count to
            // updateDt; the request's values override only ng_item_codes and crt_cc_type.
            final DataRow dataRow = checkHelper.checkData("bs_spc_scnt", params, 1L);
            if (currentData.existsAndNotEmpty("ng_item_codes")) {
                dataRow.setObject("ng_item_codes", currentData.getObject("ng_item_codes"));
            }
            // updateDt expects crt_cc_type as a list. When the request omits it, the stored comma
            // string is split, so "5,8" becomes ["5", "8"]. A stored null would fail at split.
            if (currentData.exists("crt_cc_type")) {
                dataRow.setObject("crt_cc_type", currentData.getObject("crt_cc_type"));
            } else {
                final String oldCrtCcntType = dataRow.getString("crt_cc_type");
                final List<String> stringList = Arrays.asList(oldCrtCcntType.split(","));
                dataRow.setObject("crt_cc_type", stringList);
            }
            // Totals are written to currentData while keys and ng codes come from the stored row,
            // so the totals follow the stored spc_sub_count.
            updateDt(currentData, dataRow, event);
        }
    }

    /**
     * After a master insert, builds the charts named in crt_cc_type. By this point updateDt has
     * already joined that value into a comma string, so "5,8" parses to [5, 8].
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        final DataRow currentData = event.getCurrentRow();
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isMaster = event.getModel() == this;
        if (isInsert && isMaster) {
            if (currentData.existsAndNotEmpty("crt_cc_type")) {
                final String oldCrtCmtaType = currentData.getString("crt_cc_type");
                // Each element must be an integer string; any other text makes parseInt throw and
                // stops the save.
                final List<Integer> stringList = Arrays.stream(oldCrtCmtaType.split(",")).map(Integer::parseInt).collect(Collectors.toList());
                final Params p = new Params();
                p.setObject("org_code", currentData.getObject("org_code"));
                p.setObject("scnt_code", currentData.getObject("scnt_code"));
                p.setObject("cc_type", stringList);
                // The chart building reads the master row back with checkData, so it has to run
                // after the insert rather than in beforeUpdateRow.
                this.crtChartInsertDb(p);
            }
        }
    }

    /**
     * Describes every imported grid column as INT64 except remark and sub_ck_qty; the remaining
     * columns are the defect item codes, so their counts parse as whole numbers.
     */
    public Map<String, ModelColumnDto> getAfterDataParserColumnDesc(final DataRow params, final DataTable dataTable, final Map<String, String> columnNameMap) {
        final Map<String, ModelColumnDto> result = new HashMap<>(16);
        // Iterates the target column names (the map's values), so duplicate targets produce a
        // single entry.
        for (final String key : columnNameMap.values()) {
            if (!StringUtils.equals(key, "remark") && !StringUtils.equals(key, "sub_ck_qty")) {
                final ModelColumnDtoImpl dto = new ModelColumnDtoImpl();
                dto.setColumnCode(key);
                dto.setColumnType(ColumnDescDef.INT64.getType());
                dto.setColumnTypeDesc(ColumnDescDef.INT64.getTypeDesc());
                dto.setColumnSize(ColumnDescDef.INT64.getSize());
                dto.setColumnPrecision(ColumnDescDef.INT64.getPrecision());
                result.put(dto.getColumnCode(), dto);
            }
        }
        return result;
    }


    /**
     * Checks grid rows that were parsed from an import file before the result is returned to the
     * caller.
     */
    protected void afterImport(final DataRow autowiredParams, final DataRow result) {
        // Runs only for the final import step of the detail grid, when virtual_import is "y"; all
        // other imports pass through untouched.
        if ("import".equals(autowiredParams.getString("step")) &&
                "bs_spc_scnt_sub_dt".equals(autowiredParams.getString("model_code")) &&
                "y".equals(autowiredParams.getString("virtual_import"))) {
            // column_maps is a comma list of "source=target" pairs. For "Defect A=A,
            // Qty=SUB_CK_QTY", the targets are "a" and "sub_ck_qty", and only "a" is kept for the
            // range check.
            final String importColumnMaps = autowiredParams.getString("column_maps");
            final String[] mapItems = importColumnMaps.split(",");
            final List<String> columnList = new ArrayList<>();
            for (final String item : mapItems) {
                final String[] s = item.split("=");
                if (s.length == 2) {
                    String column = s[1].trim().toLowerCase();
                    if (!StringUtils.equals(column, "remark") && !StringUtils.equals(column, "sub_ck_qty")) {
                        columnList.add(column);
                    }
                }
            }
            final DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            //校验数据
            for (int i = 0; i < excelDataTable.size(); i++) {
                final DataRow currentRow = excelDataTable.get(i);
                // Only rows without an earlier parse error are checked, so an existing message is
                // never overwritten.
                if (currentRow.existsAndIsEmpty("_error_message_")) {
                    BigDecimal subCkQty = currentRow.getNumeric("sub_ck_qty");
                    try {
                        for (String column : columnList) {
                            BigDecimal columnValue = currentRow.getNumeric(column);
                            // Each defect count must lie in the range 0 to the row's sub_ck_qty.
                            // With sub_ck_qty 50, a value of 51 or of -1 fails.
                            if (NumberUtils.less(columnValue, BigDecimal.ZERO) || NumberUtils.greater(columnValue, subCkQty)) {
                                String mess = column + messageHelper.get("common.colon") + NumberUtils.toStr(columnValue);
                                throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error",
                                        new Object[]{mess, BigDecimal.ZERO, subCkQty}));
                            }
                        }
                    } catch (Exception ex) {
                        // The exception is caught for each row, so one bad row gets its own error
                        // message and the remaining rows are still checked.
                        logger.error(ex.getMessage(), ex);
                        currentRow.setString("_error_message_", ex.getMessage());
                    }
                }
            }
            // Rebuilds the import result after the row messages change, so the new errors are
            // reflected in it.
            importHelper.rebuildResult(autowiredParams, result);
        }
    }


    /**
     * Confirms that every comma-separated defect code exists in bs_ng_item for the given org_code,
     * and returns the request unchanged when all of them do.
     */
    @ResponseBody
    @RequestMapping(value = "/checkNgItemData", method = RequestMethod.POST)
    public DataRow checkNgItemData(@RequestBody final Params params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "ng_item_codes"}, 3L);
        final String orgCode = params.getString("org_code");
        // The split does not trim, so "A, B" checks " B" with its leading space.
        final String[] ngItemList = params.getString("ng_item_codes").split(",");
        final DataRow ngItemParams = DataRowImpl.create().setString("org_code", orgCode);
        for (final String ngItemCode : ngItemList) {
            // The same parameter row is reused, with ng_item_code replaced on each pass; checkData
            // raises its own error for a missing code.
            ngItemParams.setString("ng_item_code", ngItemCode);
            this.checkHelper.checkData("bs_ng_item", ngItemParams, 9L);
        }
        return params;
    }


    /**
     * Creates or recalculates one chart row for each requested cc_type from the master's totals,
     * rebuilds that chart's subgroup limit rows, and applies the valid rules. Finally it writes
     * the chosen types back to the master as a comma string.
     */
    @ResponseBody
    @RequestMapping(value = "/crtChartInsertDb", method = RequestMethod.POST)
    public void crtChartInsertDb(@RequestBody final Params params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "scnt_code", "cc_type"}, 5L);
        // The master row must already exist and hold samp_cap_avg, samp_ng_rate, samp_ng_count and
        // spc_sub_count; all later calculations read from this one copy.
        final DataRow bsSpcScnt = checkHelper.checkData("bs_spc_scnt", params, 1L);
        String orgCode = params.getString("org_code");
        String scntCode = params.getString("scnt_code");
        // The type list is read once here, so later loop code that sets cc_type on params to a
        // single int does not change the iteration.
        List<Integer> ccntTypeList = params.getObject("cc_type", List.class);

        // Every chart, subgroup and master write runs inside one master transaction, so a failure
        // for one type leaves none of the types written.
        this.checkHelper.doMasterTransactionWrapper(()->{
            for (Integer ccType : ccntTypeList) {
                // Existing keys and values are selected with old_ aliases so that the fetched row
                // can be passed to updateTable, which locates the stored row by its old_ columns.
                String sql = "select org_code old_org_code,ccnt_code old_ccnt_code,\n" +
                        "std_bs old_std_bs,\n" +
                        "std_ucl old_std_ucl,\n" +
                        "std_cl old_std_cl,\n" +
                        "std_lcl old_std_lcl,\n" +
                        "spc_result old_spc_result,\n" +
                        "ccnt_stat old_ccnt_stat\n" +
                        "from bs_spc_ccnt \n" +
                        "where org_code = :org_code and scnt_code =:scnt_code and cc_type =:cc_type";
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", params.getObject("org_code"));
                p.setObject("scnt_code", scntCode);
                p.setObject("cc_type", ccType);
                DataRow ccnt = masterDaoHelper.selectOne(sql, p);
                String ccntCode = "";
                // Only a chart whose status is 0 or 1 is recalculated. For any other status the
                // type is skipped entirely, so its subgroup rows and rules stay as they are.
                if (ccnt != null && (ccnt.getInt("old_ccnt_stat") == 0 || ccnt.getInt("old_ccnt_stat") == 1)) {
                    // Recalculation also resets spc_result and ccnt_stat to 0. The log entry of
                    // type "m" records the row after that change.
                    insertOrUpdateBsSpcCcnt(ccnt, bsSpcScnt, ccType);
                    masterDaoHelper.updateTable("bs_spc_ccnt", ccnt);
                    ccntCode = ccnt.getString("old_ccnt_code");
                    final DataRow logParams = new DataRowImpl();
                    logParams.setObject("log_type", "m");
                    logParams.setObject("log_data", ccnt);
                    logParams.setObject("doc_code", ccntCode);
                    masterDaoHelper.insertImsLog(logParams);
                } else if (ccnt != null) {
                    //控制图状态不是0或1时跳过
                    continue;
                } else if (ccnt == null) {
                    //没有当前类型的控制图时新建
                    DataRow createParams = new DataRowImpl();
                    createParams.setString("org_code", orgCode);
                    createParams.setString("dn_rule_code", "BS_SPC_CCNT_CODE");
                    // A new chart takes its code from the BS_SPC_CCNT_CODE rule and is logged with
                    // type "a".
                    String createCcntCode = bsService.createCode(createParams);
                    ccnt = DataRowImpl.create();
                    ccnt.setObject("org_code", orgCode);
                    ccnt.setObject("ccnt_code", createCcntCode);
                    ccnt.setObject("scnt_code", scntCode);
                    ccnt.setObject("cc_type", ccType);
                    insertOrUpdateBsSpcCcnt(ccnt, bsSpcScnt, ccType);
                    this.masterDaoHelper.insertTable("bs_spc_ccnt", ccnt);
                    ccntCode = createCcntCode;
                    final DataRow dataRow = new DataRowImpl();
                    dataRow.setObject("log_type", "a");
                    dataRow.setObject("log_data", ccnt);
                    dataRow.setObject("doc_code", CoreUtils.getColumnValue(ccnt, new String[]{"ccnt_code"}));
                    this.masterDaoHelper.insertImsLog(dataRow);
                }
                // Reads subgroups through params, which still holds the request's org_code and
                // scnt_code, and rebuilds one limit row for each subgroup.
                String scntSubSql = "select org_code,scnt_code,seq,sub_ck_qty from \n" +
                        "bs_spc_scnt_sub where org_code =:org_code and scnt_code =:scnt_code";
                DataTable scntSubTable = masterDaoHelper.select(scntSubSql, params);
                for (DataRow scntSub : scntSubTable.getRows()) {
                    insertBsSpcCcntSub(scntSub, ccnt, ccType, ccntCode);
                }
                // Only rules with spc_data_type 2 and is_valid 'y' for this org are applied; when
                // there are none, ccntRuleHandle is not called.
                String ruleSql = "select org_code,spc_rule_code,spc_rule_name,rtemp_code,spc_data_type,param_n,param_m,param_k \n" +
                        "from bs_spc_rule where org_code=:org_code and spc_data_type=2 and is_valid='y'";
                DataTable ruleTable = masterDaoHelper.select(ruleSql, params);
                if (ruleTable.isNotEmpty()) {
                    // params also serves as the argument bag for ccntRuleHandle, so ccnt_code and
                    // cc_type are overwritten for each type before the call.
                    params.setString("ccnt_code", ccntCode);
                    params.setInt("cc_type", ccType);
                    params.setObject("ds_spc_rule_table", ruleTable);
                    bsSpcCommonService.ccntRuleHandle(params);
                }
            }
            // Records the requested types on the master, for example [5, 8] becomes "5,8". The
            // previous value is passed as old_crt_cc_type along with the old keys.
            DataRow updateBsSpcSmta = DataRowImpl.create();
            updateBsSpcSmta.setObject("old_org_code", orgCode);
            updateBsSpcSmta.setObject("old_scnt_code", scntCode);
            updateBsSpcSmta.setObject("old_crt_cc_type", bsSpcScnt.getObject("crt_cc_type"));
            String join = ccntTypeList.stream().map(Object::toString).collect(Collectors.joining(","));
            updateBsSpcSmta.setObject("crt_cc_type", join);
            this.masterDaoHelper.updateTable("bs_spc_scnt", updateBsSpcSmta);
        });
    }

    /**
     * Fails with message bs.msg.3766 when any chart for the given scnt_code has ccnt_stat 2, and
     * returns normally otherwise. The query filters on scnt_code alone.
     */
    @ResponseBody
    @RequestMapping(value = "/checkCcntStat", method = RequestMethod.POST)
    public void checkCmtaStat(@RequestBody final Params params) {
        this.checkHelper.checkParams(params, new String[]{"scnt_code"}, 5L);
        String sql = "select ccnt_code,scnt_code from bs_spc_ccnt where scnt_code = :scnt_code and ccnt_stat = 2";
        final DataRow ccntRow = masterDaoHelper.selectOne(sql, params);
        if (ccntRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3766",
                    new Object[]{ccntRow.getString("scnt_code"), ccntRow.getString("ccnt_code")}));
        }
    }

    /**
     * Computes one subgroup's limits from the chart's std_bs, which insertOrUpdateBsSpcCcnt must
     * already have set, and that subgroup's sub_ck_qty, then replaces that subgroup's limit row.
     */
    private void insertBsSpcCcntSub(DataRow scntSub, DataRow ccnt, int ccType, String ccntCode) {
        BigDecimal stdUcl = BigDecimal.ZERO, stdLcl = BigDecimal.ZERO;
        BigDecimal stdBs = ccnt.getNumeric("std_bs");
        BigDecimal subCkQty = scntSub.getNumeric("sub_ck_qty");
        switch (ccType) {
            // Limits are std_bs ± 3·√(std_bs·(1 − std_bs/n)), where n is sub_ck_qty. Example:
            // std_bs 0.1 and n 100 give √0.0999 ≈ 0.316, so UCL ≈ 1.048 and the LCL of about
            // −0.848 is later stored as 0. When the product is not positive, both limits stay at
            // std_bs.
            case 5: {
                BigDecimal subtract = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(stdBs, subCkQty));
                BigDecimal multiply = NumberUtils.multiply(stdBs, subtract);
                stdUcl = stdBs;
                double sqrt = 0;
                if (NumberUtils.greater(multiply, BigDecimal.ZERO)) {
                    sqrt = Math.sqrt(multiply.doubleValue());
                    stdUcl = NumberUtils.add(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrt));
                }
                BigDecimal subtractLcl = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(stdBs, subCkQty));
                BigDecimal multiplyLcl = NumberUtils.multiply(stdBs, subtractLcl);
                stdLcl = stdBs;
                double sqrtLcl = 0;
                if (NumberUtils.greater(multiplyLcl, BigDecimal.ZERO)) {
                    sqrtLcl = Math.sqrt(multiplyLcl.doubleValue());
                    stdLcl = NumberUtils.subtract(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrtLcl));
                }
                break;
            }
            // These types reuse the chart-level limits unchanged for every subgroup.
            case 6:
            case 7: {
                stdUcl = ccnt.getNumeric("std_ucl");
                stdLcl = ccnt.getNumeric("std_lcl");
                break;
            }
            // Limits are std_bs ± 3·√(std_bs/n). Example: std_bs 4 and n 16 give √0.25 = 0.5, so
            // UCL 5.5 and LCL 2.5. A quotient that is not positive adds nothing, leaving both
            // limits at std_bs.
            case 8: {
                BigDecimal divide = NumberUtils.divide(stdBs, subCkQty);
                double sqrtDivide = 0;
                if (NumberUtils.greater(divide, BigDecimal.ZERO)) {
                    sqrtDivide = Math.sqrt(divide.doubleValue());
                }
                stdUcl = NumberUtils.add(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrtDivide));
                BigDecimal divideLcl = NumberUtils.divide(stdBs, subCkQty);
                double sqrtDivideLcl = 0;
                if (NumberUtils.greater(divideLcl, BigDecimal.ZERO)) {
                    sqrtDivideLcl = Math.sqrt(divideLcl.doubleValue());
                }
                stdLcl = NumberUtils.subtract(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrtDivideLcl));
                break;
            }
            // Any other type leaves both limits at zero while std_bs and std_cl still take the
            // chart's value.
            default:
                break;
        }
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", scntSub.getObject("org_code"));
        p.setObject("ccnt_code", ccntCode);
        p.setObject("seq", scntSub.getObject("seq"));
        // Any existing limit row for this chart and seq is deleted before the insert, so
        // recalculating never duplicates a key.
        DataRow dataRow = checkHelper.checkData("bs_spc_ccnt_sub", p, 0L);
        if (dataRow != null) {
            DataRow delCcntSub = DataRowImpl.create();
            delCcntSub.setObject("old_org_code", dataRow.getObject("org_code"));
            delCcntSub.setObject("old_ccnt_code", dataRow.getObject("ccnt_code"));
            delCcntSub.setObject("old_seq", dataRow.getObject("seq"));
            masterDaoHelper.deleteTable("bs_spc_ccnt_sub", delCcntSub);
        }
        DataRow insertCcntSub = DataRowImpl.create();
        insertCcntSub.setObject("org_code", scntSub.getObject("org_code"));
        insertCcntSub.setObject("ccnt_code", ccntCode);
        insertCcntSub.setObject("seq", scntSub.getObject("seq"));
        insertCcntSub.setObject("std_bs", stdBs);
        insertCcntSub.setObject("std_ucl", stdUcl);
        insertCcntSub.setObject("std_cl", stdBs);
        // A negative lower limit is stored as zero; the centre line std_cl always equals std_bs.
        insertCcntSub.setObject("std_lcl", NumberUtils.less(stdLcl, BigDecimal.ZERO) ? BigDecimal.ZERO : stdLcl);
        masterDaoHelper.insertTable("bs_spc_ccnt_sub", insertCcntSub);
    }


    /**
     * Turns the pivoted grid into subgroup and detail rows, and writes the sampling totals, the
     * capacity bounds and crt_cc_type as a comma string into currentData. dataRow supplies the
     * keys, ng_item_codes, spc_sub_count and crt_cc_type.
     */
    private void updateDt(DataRow currentData, DataRow dataRow, final UpdateRowEventObject event) {
        // The grid is read from the source table's ext data, so the request must send it there.
        // ng_item_codes must be non-null and lists the columns to read.
        DataTable bsSpcScntSubDtShow = event.getSourceDataTable().getExt().getObject("bs_spc_scnt_sub_dt", DataTable.class);
        String ngItemCodes = dataRow.getString("ng_item_codes");
        String[] split = ngItemCodes.split(",");

        DataTable bsSpcScntSubTable = new DataTable();
        DataTable bsSpcScntSubDtTable = new DataTable();

        BigDecimal sampCount = BigDecimal.ZERO;//抽样检查数总和
        BigDecimal sampNgCount = BigDecimal.ZERO;//抽样不良数总和
        // seq is the 1-based grid position, so subgroups are renumbered in display order on every
        // save.
        for (int i = 1; i <= bsSpcScntSubDtShow.size(); i++) {
            DataRow subRow = bsSpcScntSubDtShow.get(i - 1);
            BigDecimal ngQtySum = BigDecimal.ZERO;
            for (int j = 1; j <= split.length; j++) {
                String ngItemKey = split[j - 1];
                String ngItemValueStr = subRow.getString(ngItemKey);
                // Every listed defect column must hold numeric text in every grid row; a missing
                // value makes new BigDecimal fail and stops the save.
                BigDecimal ngItemValue = new BigDecimal(ngItemValueStr);
                ngQtySum = NumberUtils.add(ngQtySum, ngItemValue);
                DataRowImpl insertSubDt = new DataRowImpl();
                insertSubDt.setObject("org_code", dataRow.getObject("org_code"));
                insertSubDt.setObject("scnt_code", dataRow.getObject("scnt_code"));
                insertSubDt.setObject("seq", i);
                insertSubDt.setObject("ng_item_code", ngItemKey);
                insertSubDt.setObject("ng_qty", ngItemValue);
                insertSubDt.setObject("_update_type_", "insert");
                bsSpcScntSubDtTable.add(insertSubDt);
            }

            DataRowImpl insertSub = new DataRowImpl();
            insertSub.setObject("org_code", dataRow.getObject("org_code"));
            insertSub.setObject("scnt_code", dataRow.getObject("scnt_code"));
            insertSub.setObject("seq", i);
            long subCkQty = subRow.getLong("sub_ck_qty");
            insertSub.setObject("sub_ck_qty", subCkQty);
            insertSub.setObject("sub_ng_qty", ngQtySum);
            // The subgroup rate is its defect total over sub_ck_qty. For example, 3 + 2 defects in
            // 50 pieces give 0.1.
            insertSub.setObject("sub_ng_rate", NumberUtils.divide(ngQtySum, subCkQty));
            if (subRow.exists("remark")) {
                insertSub.setObject("remark", subRow.getObject("remark"));
            }
            insertSub.setObject("_update_type_", "insert");
            bsSpcScntSubTable.add(insertSub);

            sampCount = NumberUtils.add(sampCount, subCkQty);
            sampNgCount = NumberUtils.add(sampNgCount, ngQtySum);
        }
        // Totals over all subgroups. For subgroups of 50 and 60 with 5 and 6 defects, samp_count
        // is 110, samp_ng_count is 11 and samp_ng_rate is 0.1.
        currentData.setObject("samp_count", sampCount);
        currentData.setObject("samp_ng_count", sampNgCount);
        currentData.setObject("samp_ng_rate", NumberUtils.divide(sampNgCount, sampCount));

        BigDecimal spcSubCount = dataRow.getNumeric("spc_sub_count");
        // The average subgroup size is rounded up to a whole number. With samp_count 110 and
        // spc_sub_count 2 it is 55.
        BigDecimal sampCapAvg = NumberUtils.divide(sampCount, spcSubCount).setScale(0, RoundingMode.UP);

        currentData.setObject("samp_cap_avg", sampCapAvg);
        // The bounds are 125% and 75% of the average, rounded up, so 55 gives 69 (from 68.75) and
        // 42 (from 41.25).
        currentData.setObject("samp_cap_up", NumberUtils.multiply(sampCapAvg, 1.25).setScale(0, RoundingMode.UP));
        currentData.setObject("samp_cap_low", NumberUtils.multiply(sampCapAvg, 0.75).setScale(0, RoundingMode.UP));
        // A supplied old_crt_cc_type list is joined to a comma string, and an empty join becomes
        // null.
        if (currentData.existsAndNotEmpty("old_crt_cc_type")) {
            List<String> oldCrtCcntType = currentData.getObject("old_crt_cc_type", List.class);
            String newStr = String.join(",", oldCrtCcntType);
            currentData.setObject("old_crt_cc_type", StringUtils.isNotEmpty(newStr) ? newStr : null);
        }
        // crt_cc_type must arrive as a list of strings. The joined value, such as "5,8", is what
        // afterUpdateRow later parses, and an empty list or a null value stores null.
        List<String> crtCcntTypes = dataRow.getObject("crt_cc_type", List.class);
        if (crtCcntTypes != null) {
            String newStr2 = String.join(",", crtCcntTypes);
            currentData.setObject("crt_cc_type", StringUtils.isNotEmpty(newStr2) ? newStr2 : null);
        } else {
            currentData.setObject("crt_cc_type", null);
        }
        // The grid is replaced by the rebuilt detail rows, and the subgroup rows are attached
        // beside them, so the framework saves the rebuilt tables rather than the grid.
        currentData.remove("bs_spc_scnt_sub_dt");
        currentData.setObject("bs_spc_scnt_sub", bsSpcScntSubTable);
        currentData.setObject("bs_spc_scnt_sub_dt", bsSpcScntSubDtTable);
    }

    /**
     * Writes chart-level std_bs, the limits and the centre line into the given row, computed from
     * the master's totals, where n is samp_cap_avg. It also resets spc_result and ccnt_stat to 0.
     */
    private void insertOrUpdateBsSpcCcnt(DataRow insertBsSpcCcnt, DataRow bsSpcScnt, int ccType) {
        BigDecimal sampCapAvg = bsSpcScnt.getNumeric("samp_cap_avg");
        BigDecimal stdUcl = BigDecimal.ZERO, stdBs = BigDecimal.ZERO, stdLcl = BigDecimal.ZERO;
        switch (ccType) {
            // std_bs is the overall defect rate. Example: rate 0.1 and n 55 give √(0.1·(1 −
            // 0.1/55)) ≈ 0.316, so UCL ≈ 1.048 and LCL ≈ −0.848, which is stored as 0.
            case 5: {
                stdBs = bsSpcScnt.getNumeric("samp_ng_rate");
                BigDecimal subtract = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(stdBs, sampCapAvg));
                BigDecimal multiply = NumberUtils.multiply(stdBs, subtract);
                stdUcl = stdBs;
                double sqrt = 0;
                if (NumberUtils.greater(multiply, BigDecimal.ZERO)) {
                    sqrt = Math.sqrt(multiply.doubleValue());
                    stdUcl = NumberUtils.add(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrt));
                }
                BigDecimal subtractLcl = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(stdBs, sampCapAvg));
                BigDecimal multiplyLcl = NumberUtils.multiply(stdBs, subtractLcl);
                stdLcl = stdBs;
                double sqrtLcl = 0;
                if (NumberUtils.greater(multiplyLcl, BigDecimal.ZERO)) {
                    sqrtLcl = Math.sqrt(multiplyLcl.doubleValue());
                    stdLcl = NumberUtils.subtract(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrtLcl));
                }
                break;
            }
            // std_bs is the average defect count per subgroup, samp_ng_count / spc_sub_count. For
            // example, 11 / 2 = 5.5, after which the same expression as type 5 is applied.
            case 6: {
                stdBs = NumberUtils.divide(bsSpcScnt.getNumeric("samp_ng_count"), bsSpcScnt.getNumeric("spc_sub_count"));
                BigDecimal subtract = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(stdBs, sampCapAvg));
                BigDecimal multiply = NumberUtils.multiply(stdBs, subtract);
                stdUcl = stdBs;
                double sqrt = 0;
                if (NumberUtils.greater(multiply, BigDecimal.ZERO)) {
                    sqrt = Math.sqrt(multiply.doubleValue());
                    stdUcl = NumberUtils.add(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrt));
                }
                BigDecimal subtractLcl = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(stdBs, sampCapAvg));
                BigDecimal multiplyLcl = NumberUtils.multiply(stdBs, subtractLcl);
                stdLcl = stdBs;
                double sqrtLcl = 0;
                if (NumberUtils.greater(multiplyLcl, BigDecimal.ZERO)) {
                    sqrtLcl = Math.sqrt(multiplyLcl.doubleValue());
                    stdLcl = NumberUtils.subtract(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrtLcl));
                }
                break;
            }
            // Limits are std_bs ± 3·√std_bs. For 11 defects over 2 subgroups, std_bs is 5.5 and
            // √5.5 ≈ 2.345, so UCL ≈ 12.04 and LCL ≈ −1.54, which is stored as 0.
            case 7: {
                stdBs = NumberUtils.divide(bsSpcScnt.getNumeric("samp_ng_count"), bsSpcScnt.getNumeric("spc_sub_count"));
                double sqrt = Math.sqrt(stdBs.doubleValue());
                stdUcl = NumberUtils.add(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrt));
                double sqrtLcl = Math.sqrt(stdBs.doubleValue());
                stdLcl = NumberUtils.subtract(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrtLcl));
                break;
            }
            // std_bs is the overall defect rate, and the limits are std_bs ± 3·√(std_bs/n). A
            // quotient that is not positive leaves both limits at std_bs.
            case 8: {
                stdBs = bsSpcScnt.getNumeric("samp_ng_rate");
                BigDecimal divide = NumberUtils.divide(stdBs, sampCapAvg);
                double sqrtDivide = 0;
                if (NumberUtils.greater(divide, BigDecimal.ZERO)) {
                    sqrtDivide = Math.sqrt(divide.doubleValue());
                }
                stdUcl = NumberUtils.add(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrtDivide));
                BigDecimal divideLcl = NumberUtils.divide(stdBs, sampCapAvg);
                double sqrtDivideLcl = 0;
                if (NumberUtils.greater(divideLcl, BigDecimal.ZERO)) {
                    sqrtDivideLcl = Math.sqrt(divideLcl.doubleValue());
                }
                stdLcl = NumberUtils.subtract(stdBs, NumberUtils.multiply(BigDecimal.valueOf(3L), sqrtDivideLcl));
                break;
            }
            default:
                break;
        }
        insertBsSpcCcnt.setObject("std_bs", stdBs);
        insertBsSpcCcnt.setObject("std_ucl", stdUcl);
        insertBsSpcCcnt.setObject("std_cl", stdBs);
        // As with the subgroup rows, a negative lower limit is clamped to zero.
        insertBsSpcCcnt.setObject("std_lcl", NumberUtils.less(stdLcl, BigDecimal.ZERO) ? BigDecimal.ZERO : stdLcl);
        // Both new and recalculated charts start again from result 0 and status 0.
        insertBsSpcCcnt.setObject("spc_result", 0);
        insertBsSpcCcnt.setObject("ccnt_stat", 0);
    }


}
