/*
 * Manages specification headers in bs_specs_hd together with their bs_specs_dt detail rows. Each
 * detail is keyed by unit and value, and at most one per header may be flagged as default. The
 * constructor wires the header query, the automatic specs_code, the relation and delete-reference
 * rules, and a detail sub-model with its own query, defaults and checks. beforeUpdateRow gives new
 * headers a generated code and rejects a second default on imported detail inserts, and
 * afterUpdate counts stored defaults after a save. afterImport runs in-memory duplicate and
 * default checks for virtual detail imports, then rebuilds the import result.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("bs/bsSpecsHd")
public class BsSpecsHdModel extends MasterDataModel {
    /**
     * Key columns of a header; getDefaultBsSpecsData copies them into its query parameters.
     */
    private static final String[] MAIN_KEY_ARR = new String[]{"org_code", "specs_code"};
    /**
     * Columns that identify a detail within its header; they build the duplicate-check keys and
     * name rows in error messages.
     */
    private static final String[] SUB_KEY_ARR = new String[]{"specs_munit", "specs_value"};

    @Autowired
    private BsService bsService;

    public BsSpecsHdModel() {
        setModelCode("bs_specs_hd");
        setBaseSelectSql("select bs_specs_hd.*, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_specs_hd \n" +
                "left join ims_org on bs_specs_hd.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_specs_hd.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_specs_hd.updated_by=vi_updated_name.user_code \n");
        setAutoCodeColumns("specs_code");
        //组织关联验证
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // Delete-reference rules are registered against the bs_storeloc and bs_mtrl tables for
        // header deletes.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_storeloc"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mtrl"));

        // The detail query is bound by :specs_code and :org_code, so details are read per header.
        // The unit name is aliased specs_munit_name to match the detail's column naming.
        SubDataModel bsSpecsDtModel = new SubDataModel("bs_specs_dt");
        bsSpecsDtModel.setBaseSelectSql("select bs_specs_dt.*, \n" +
                        "vi_bs_munit.munit_name specs_munit_name, \n" +
                        "ims_org.org_name, \n" +
                        "vi_created_name.created_name, \n" +
                        "vi_updated_name.updated_name \n" +
                        "from bs_specs_dt \n" +
                        "left join ims_org on bs_specs_dt.org_code = ims_org.org_code \n" +
                        "left join vi_bs_munit on bs_specs_dt.org_code=vi_bs_munit.org_code \n" +
                        "and bs_specs_dt.specs_munit=vi_bs_munit.munit \n" +
                        "left join vi_created_name on bs_specs_dt.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on bs_specs_dt.updated_by=vi_updated_name.user_code \n" +
                        "where bs_specs_dt.specs_code=:specs_code and bs_specs_dt.org_code=:org_code \n");
        // New details start with sum_specs_type 0 and are not the default.
        bsSpecsDtModel.setDefaultValueProvider(values -> {
            values.setInt("sum_specs_type", 0);
            values.setString("is_specs_default", "n");
        });
        // Maps the view's munit and munit_name columns onto the detail's specs_munit and
        // specs_munit_name for the unit relation rule.
        DataRow munitMap = new DataRowImpl();
        munitMap.setString("munit", "specs_munit");
        munitMap.setString("munit_name", "specs_munit_name");
        //计量单位关联验证
        bsSpecsDtModel.addVerificationRule(new UpdateRelationVerificationRule("specs_munit", "vi_bs_munit", CoreUtils.bitOr(9L), munitMap));
        // store_specs_limit is checked against the range from zero to DbConstants.QTY_MAX_VALUE.
        bsSpecsDtModel.addVerificationRule(new UpdateNumberVerificationRule("store_specs_limit", 2049L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

        add(bsSpecsDtModel);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        DataRow curRow = event.getCurrentRow();
        //新增时按编号规则生成规格编码
        if (event.getModel() == this && isInsert) {
            DataRow createParams = DataRowImpl.create();
            //组织编码
            createParams.setString("org_code", curRow.getString("org_code"));
            createParams.setString("dn_rule_code", "BS_SPECS_CODE");
            curRow.setString("specs_code", bsService.createCode(createParams));
        }
        // Imported detail inserts, marked by _import_type_, are first checked against bs_specs_hd.
        // A row flagged default then fails if the database already holds any default for that
        // header, and the message names the oldest one by updated_date.
        if (event.getModel() == getModel("bs_specs_dt") && isInsert && curRow.exists("_import_type_")) {
            checkHelper.checkData("bs_specs_hd", curRow, 1L);
            // 导入时默认规格验证
            if (StringUtils.equals("y", curRow.getString("is_specs_default"))) {
                DataTable res = getDefaultBsSpecsData(curRow);
                if (res.isNotEmpty()) {
                    throw new BusinessException(getDefaultErrMsg(res.get(0)));
                }
            }
        }
    }

    protected void afterUpdate(DataTable dataTable, DataRow result) {
        // After a save, each inserted or updated header that carried a bs_specs_dt table is
        // re-queried. More than one stored default fails, naming the earliest by updated_date;
        // headers saved without details are skipped.
        dataTable.forEach(hdRow -> {
            // 新增或修改时需要对默认规格数量进行检查, 最多只有一行数据
            if (isInsertOrUpdate(hdRow) && hdRow.exists("bs_specs_dt")) {
                DataTable res = getDefaultBsSpecsData(hdRow);
                if (res.size() > 1) {
                    DataRow errRow = res.get(0);
                    throw new BusinessException(getDefaultErrMsg(errRow));
                }
            }
        });
    }

    protected void afterImport(DataRow importParams, DataRow result) {
        // Only the import step is handled here. Virtual imports of bs_specs_dt get the in-memory
        // checks, while rebuildResult runs for every import step whatever the model.
        String step = importParams.getString("step");
        // 导入明细数据, 需要对默认规格数量进行检查
        if ("import".equals(step)) {
            String importModeCode = importParams.getString("model_code");
            String virtualImport = importParams.getString("virtual_import");
            if ("y".equals(virtualImport) && "bs_specs_dt".equals(importModeCode)) {
                checkVirtualImportBsSpecsDt(importParams, result);
            }
            importHelper.rebuildResult(importParams, result);
        }
    }

    // 检查虚拟导入的明细数据
    private void checkVirtualImportBsSpecsDt(DataRow importParams, DataRow result) {
        // Each error-free import row is checked in order: for a key clash with grid rows, then
        // with other import rows, then for default conflicts. The first failure sets
        // _error_message_, and the return moves on to the next row.
        String columnCode = "is_specs_default";
        DataTable importData = result.getObject("result_data", DataTable.class);
        DataTable gridDataTable = importParams.getObject("bs_specs_dt", DataTable.class);
        importData.forEach(subRow -> {
            if (subRow.notExistsOrIsEmpty("_error_message_")) {
                String thisKey = BsUtils.getKey(subRow, SUB_KEY_ARR);
                String thisDefVal = subRow.getString(columnCode);
                // 检查导入数据和grid数据是否存在重复数据
                boolean isDuplicate = gridDataTable.stream().anyMatch(row ->
                        thisKey.equals(BsUtils.getKey(row, SUB_KEY_ARR)));
                if (isDuplicate) {
                    subRow.setString("_error_message_", checkHelper.getColumnExistsMsg(subRow, SUB_KEY_ARR));
                    return;
                }
                // 检查导入数据中是否存在重复数据
                List<DataRow> sameKeyRows = importData.stream().filter(row ->
                        thisKey.equals(BsUtils.getKey(row, SUB_KEY_ARR))).collect(Collectors.toList());
                // sameKeyRows includes the row itself, so a size above one means a repeat. Each
                // row sharing the key gets the error when its own turn comes.
                if (sameKeyRows.size() > 1) {
                    subRow.setString("_error_message_", checkHelper.getColumnExistsMsg(subRow, SUB_KEY_ARR));
                    return;
                }
                // A default row fails if the grid already has a default. Otherwise the first
                // error-free import row with another key that is also default is marked, with a
                // message naming this row. For example, with import rows A and B both default and
                // no grid default, A marks B, B is then skipped, and A stays valid.
                if (StringUtils.equals("y", thisDefVal)) {
                    // 检查默认规格值和grid数据是否存在冲突
                    DataRow grRow = gridDataTable.stream().filter(row ->
                            thisDefVal.equals(row.getString(columnCode))).findFirst().orElse(null);
                    if (grRow != null) {
                        subRow.setString("_error_message_", getDefaultErrMsg(grRow));
                        return;
                    }
                    // 检查默认规格值和导入数据是否存在冲突
                    importData.stream().filter(row -> row.notExistsOrIsEmpty("_error_message_") &&
                        !thisKey.equals(BsUtils.getKey(row, SUB_KEY_ARR)) && thisDefVal.equals(row.getString(columnCode))).
                        findFirst().ifPresent(exRow -> exRow.setString("_error_message_", getDefaultErrMsg(subRow)));
                }
            }
        });
    }


    /**
     * Returns the stored default details of the header given by the row's org_code and specs_code,
     * oldest first by updated_date, as specs_munit and specs_value pairs.
     */
    private DataTable getDefaultBsSpecsData(DataRow row) {
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, row, MAIN_KEY_ARR);
        //获取所有默认规格的数据
        String sql = "select specs_munit,specs_value from bs_specs_dt \n" + "where org_code =:org_code \n" +
                "and specs_code =:specs_code \n" + "and is_specs_default='y' order by updated_date \n";
        return masterDaoHelper.select(sql, queryParams);
    }

    /**
     * Formats bs.msg.3328 with the column names and values of specs_munit and specs_value taken
     * from the given row.
     */
    private String getDefaultErrMsg(DataRow row) {
        return messageHelper.getAsFormat("bs.msg.3328",
                checkHelper.getColumnNameAndValue(row, SUB_KEY_ARR));
    }

    /**
     * Reads the _update_type_ marker of a header row; any value other than insert or update
     * returns false.
     */
    private boolean isInsertOrUpdate(DataRow dataRow) {
        String updateType = dataRow.getString("_update_type_");
        return "insert".equals(updateType) || "update".equals(updateType);
    }
}
