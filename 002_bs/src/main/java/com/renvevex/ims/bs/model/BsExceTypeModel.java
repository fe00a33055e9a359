/*
 * Defines the data model for exception types: a bs_exce_type master row with two child tables,
 * bs_exce_user and bs_exce_type_template, each selected by the master's exce_type_code and
 * org_code. The constructor sets up the queries, default values and verification rules, and the
 * framework then calls the overridden hooks. Imports of child rows go through
 * importColumnCustomConverter for multi-select status text and through afterImport for row checks.
 * Interactive saves of bs_exce_user rows pass through beforeUpdateRow and checkPlCode, so imports
 * and saves enforce the same pl_code rule.
 */
package com.renvevex.ims.bs.model;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@DataModel(value = "bs/bsExceType")
public class BsExceTypeModel extends MasterDataModel {

    public BsExceTypeModel() {
        setModelCode("bs_exce_type");

        // Adds the organization name and the creator and updater display names; left joins keep a
        // type row even when one of these names is missing.
        setBaseSelectSql("select bs_exce_type.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_exce_type\n" +
                "left join ims_org on bs_exce_type.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_exce_type.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_exce_type.updated_by=vi_updated_name.user_code\n");

        // New master rows start valid ("y"), with exce_class, qd_type and exce_mtype each set to
        // 1.
        setDefaultValueProvider((values) -> {
            values.setString("is_valid", "y");
            values.setInt("exce_class", 1);
            values.setInt("qd_type", 1);
            values.setInt("exce_mtype", 1);
        });

        //验证该行对应的功能组织机构代码是否存在
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(1L, 8L)));
        // Deletes of a type are checked by a reference rule against bs_exce.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_exce"));

        //异常类型方案明细
        SubDataModel bsExceUserModel = new SubDataModel("bs_exce_user");
        // Child rows are bound through :exce_type_code and :org_code, so only recipients of the
        // current master row in its organization are listed. The point, line, device and user
        // joins also match on org_code, so a code from another organization never supplies a name.
        bsExceUserModel.setBaseSelectSql("select bs_exce_user.*,\n" +
                "ims_user.user_name, \n" +
                "bs_pt.pt_name, \n" +
                "bs_pl.pl_name, \n" +
                "bs_dev.dev_name, \n" +
                "bs_dev_md.dmd_type, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_exce_user\n" +
                "left join bs_dev on bs_dev.org_code = bs_exce_user.org_code and bs_dev.dev_code = bs_exce_user.dev_code\n" +
                "left join bs_dev_md on bs_dev_md.dmd_code = bs_dev.dmd_code and bs_dev_md.org_code = bs_dev.org_code \n" +
                "left join vi_created_name on bs_exce_user.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_exce_user.updated_by=vi_updated_name.user_code\n" +
                "left join bs_pt on bs_pt.org_code = bs_exce_user.org_code and bs_pt.pt_code = bs_exce_user.pt_code \n" +
                "left join bs_pl on bs_pl.org_code = bs_exce_user.org_code and bs_pl.pl_code = bs_exce_user.pl_code \n" +
                "left join ims_user on bs_exce_user.rcv_user = ims_user.user_code and bs_exce_user.org_code = ims_user.org_code \n" +
                "where bs_exce_user.exce_type_code = :exce_type_code and bs_exce_user.org_code = :org_code \n");
        // seq is the auto-increment column of the child rows, with base number 1.
        bsExceUserModel.setAutoIncColumnCode("seq");
        bsExceUserModel.setAutoIncBaseNum(1);
        bsExceUserModel.setDefaultValueProvider((values) -> {
            values.setInt("exce_lv", 1);
        });
        // ims_user keys users by user_code while this table stores them in rcv_user; this map
        // links the two column names for the relation rule below, which also brings back
        // user_name.
        DataRow rcvUserColumnMap = new DataRowImpl();
        rcvUserColumnMap.setString("user_code", "rcv_user");
        bsExceUserModel.addVerificationRule(new UpdateRelationVerificationRule("rcv_user", "ims_user",
                CoreUtils.bitOr(2569L), new String[]{"user_name"}, rcvUserColumnMap));
        bsExceUserModel.addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt",
                CoreUtils.bitOr(9L), new String[]{"pt_name"}));
        bsExceUserModel.addVerificationRule(new UpdateRelationVerificationRule("pl_code", "bs_pl",
                CoreUtils.bitOr(9L), new String[]{"pl_name"}));
        bsExceUserModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev",
                CoreUtils.bitOr(9L), new String[]{"dev_name", "dmd_type"}));
        // exce_lv must lie between 1 and 100, and the two overtime columns below must lie between
        // 0 and DbConstants.AMOUNT_MAX_VALUE.
        bsExceUserModel.addVerificationRule(new UpdateNumberVerificationRule("exce_lv",
                2048L, new BigDecimal(1), new BigDecimal(100)));
        bsExceUserModel.addVerificationRule(new UpdateNumberVerificationRule("qover_time",
                2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        bsExceUserModel.addVerificationRule(new UpdateNumberVerificationRule("pover_time",
                2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        add(bsExceUserModel);

        //异常类型基本信息模板子表列表
        SubDataModel bsExceTypeTemplateModel = new SubDataModel("bs_exce_type_template");
        bsExceTypeTemplateModel.setBaseSelectSql("select bs_exce_type_template.*,\n" +
                "bs_exce_template.template_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "ims_org.org_name \n" +
                "from bs_exce_type_template \n" +
                "left join ims_org on bs_exce_type_template.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_exce_type_template.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_exce_type_template.updated_by=vi_updated_name.user_code\n" +
                "left join bs_exce_template on bs_exce_template.org_code = bs_exce_type_template.org_code \n" +
                "and bs_exce_template.template_code = bs_exce_type_template.template_code \n" +
                "where bs_exce_type_template.org_code = :org_code and bs_exce_type_template.exce_type_code = :exce_type_code");
        // Template rows also number themselves through seq, with base number 1.
        bsExceTypeTemplateModel.setAutoIncColumnCode("seq");
        bsExceTypeTemplateModel.setAutoIncBaseNum(1);
        //验证该行对应的模板是否存在
        bsExceTypeTemplateModel.addVerificationRule(new UpdateRelationVerificationRule("template_code", "bs_exce_template",
                CoreUtils.bitOr(9L), new String[]{"template_name"}));
        add(bsExceTypeTemplateModel);
    }

    /**
     * Converts Excel text during import. Only exce_stats is handled; every other column yields an
     * empty string. Each comma-separated label is turned into its stored value and checked, then
     * the values are joined again with commas, so labels "a,b" whose options map to 1 and 3 become
     * "1,3". A null or empty cell gives "".
     */
    public String importColumnCustomConverter(final String columnCode, final String excelValue) {
        if ("exce_stats".equals(columnCode)) {
            //异常状态可以多选，默认是逗号隔开的各选项的value
            StringBuilder sBuilder = new StringBuilder();
            if (StringUtils.isNotEmpty(excelValue)) {
                String[] exceValueArr = excelValue.split(",");
                for (String s : exceValueArr) {
                    //获取value
                    String v = columnMapHelper.getColumnValue(columnCode, s);
                    //检查选项是否正确
                    columnMapHelper.checkColumnValue(columnCode, v);
                    // A comma goes only between values, never before the first one.
                    if (sBuilder.length() > 0) {
                        sBuilder.append(",");
                    }
                    sBuilder.append(v);
                }
            }
            return sBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * Acts only on the "import" step of a virtual import of one of the two child tables. Problems
     * are written into each row's _error_message_ instead of being thrown, so one bad row does not
     * stop the others. importHelper.rebuildResult is called afterwards so the result reflects the
     * new messages.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            if ("bs_exce_user".equals(importParams.getString("model_code"))
                    && "y".equals(importParams.getString("virtual_import"))) {
                DataTable dataTable = result.getObject("result_data", DataTable.class);
                List<DataRowImpl> dataRows = dataTable.getRows();
                for (DataRowImpl row : dataRows) {
                    // Rows that already carry an error are skipped, and so are rows without
                    // pl_code, because the pt_code rule only applies when a pl_code is given.
                    if (row.notExistsOrIsEmpty("_error_message_")
                            && row.existsAndNotEmpty("pl_code")) {
                        // Same rule as checkPlCode: a pl_code needs a pt_code. The message names
                        // both columns, and continue skips the bs_pl lookup for this row.
                        if (row.notExistsOrIsEmpty("pt_code")) {
                            String message = messageHelper.getAsFormat("common.condition.value.not.empty",
                                    messageHelper.getColumn("pl_code"),
                                    messageHelper.get("common.ui.null"),
                                    messageHelper.getColumn("pt_code"));
                            row.setString("_error_message_", message);
                            continue;
                        }
                        // Uses the same check type as checkPlCode against bs_pl; any exception
                        // text becomes the row's error.
                        try {
                            checkHelper.checkData("bs_pl", row, 8201L);
                        } catch (Exception e) {
                            row.setString("_error_message_", e.getMessage());
                        }
                    }
                }

                importHelper.rebuildResult(importParams, result);
            }
            if ("bs_exce_type_template".equals(importParams.getString("model_code"))
                    && "y".equals(importParams.getString("virtual_import"))) {
                // Holds every duplicate key already seen in this import, each mapped to "y".
                Map<String, String> map = new HashMap<>(16);
                DataTable dataTable = new DataTable();
                DataTable excelDataTable = result.getObject("result_data", DataTable.class);
                // Rows already on the grid, passed in importParams under the table name, are
                // merged with the Excel rows, so duplicates are also caught between existing and
                // imported rows. With no grid data, or an empty grid, the Excel table is used
                // alone.
                if (importParams.exists("bs_exce_type_template")) {
                    DataTable gridDataTable = importParams.getObject("bs_exce_type_template", DataTable.class);
                    if (gridDataTable.isNotEmpty()) {
                        dataTable = gridDataTable.mergeDataTable(excelDataTable);
                    } else {
                        dataTable = excelDataTable;
                    }
                } else {
                    dataTable = excelDataTable;
                }
                List<String> columnCodes = new ArrayList<>();
                for (DataRowImpl dt : dataTable.getRows()) {
                    // Only rows whose _error_message_ column exists and is empty take part.
                    // columnCodes is reused and cleared for each row, so the key holds only this
                    // row's non-empty exce_dist_type and exce_dist_stat.
                    if (dt.existsAndIsEmpty("_error_message_")) {
                        columnCodes.clear();
                        if (dt.existsAndNotEmpty("exce_dist_type")) {
                            columnCodes.add("exce_dist_type");
                        }
                        if (dt.existsAndNotEmpty("exce_dist_stat")) {
                            columnCodes.add("exce_dist_stat");
                        }
                        String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
                        String isUnique = map.get(unique);
                        // The first row with a key registers it, and any later row with the same
                        // key gets the multi-column-exists message. For example, if two rows both
                        // have exce_dist_type 1 and exce_dist_stat 2, only the second is flagged.
                        if ("y".equals(isUnique)) {
                            dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        } else {
                            map.put(unique, "y");
                        }
                    }
                }

                // This second pass runs after duplicates are marked, so flagged duplicates are not
                // also checked against bs_exce_template.
                for (DataRowImpl dt : dataTable.getRows()) {
                    if (dt.existsAndIsEmpty("_error_message_")) {
                        try {
                            // Checks template_code within the import's organization, together with
                            // the row's exce_dist_type, through the parameter form of checkData; a
                            // failure message is stored on the row.
                            DataRow templeParams = DataRowImpl.create();
                            templeParams.setString("model_code", "bs_exce_template");
                            templeParams.setLong("check_type", 521L);
                            templeParams.setString("org_code", importParams.getString("org_code"));
                            templeParams.setString("template_code", dt.getString("template_code"));
                            templeParams.setInt("exce_dist_type", dt.getInt("exce_dist_type"));
                            checkHelper.checkData(templeParams);
                        } catch (Exception e) {
                            dt.setString("_error_message_", e.getMessage());
                        }
                    }
                }

                importHelper.rebuildResult(importParams, result);
            }

        }
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        // Only inserts and updates of bs_exce_user rows are checked; master rows and template rows
        // pass through untouched.
        if (event.getModel() == getModel("bs_exce_user") && (isInsert || isUpdate)) {
            // checkRow is built from currentRow through BsUtils.setColumnCodeAndValueFromRowOrOld
            // for the columns listed in getCheckRow.
            DataRow checkRow = getCheckRow(currentRow);
            // The check is triggered by pl_code on currentRow, but pt_code is then read from
            // checkRow.
            if (currentRow.existsAndNotEmpty("pl_code")) {
                checkPlCode(checkRow);
            }
        }
    }


    /**
     * Throws a BusinessException when pl_code is set without pt_code. Otherwise it validates
     * against bs_pl with check type 8201, the same check afterImport applies to imported rows.
     */
    private void checkPlCode(final DataRow checkRow) {
        if (checkRow.notExistsOrIsEmpty("pt_code")) {
            //填写pl_code时pt_code不能为空
            String message = messageHelper.getAsFormat("common.condition.value.not.empty",
                    messageHelper.getColumn("pl_code"),
                    messageHelper.get("common.ui.null"),
                    messageHelper.getColumn("pt_code"));
            throw new BusinessException(message);
        }
        checkHelper.checkData("bs_pl", checkRow, 8201L);
    }

    /**
     * Returns a new row holding org_code, exce_type_code, seq, rcv_user, pt_code, pl_code,
     * dev_code, exce_lv, qover_time, pover_time and remark, as BsUtils resolves them from
     * currentRow.
     */
    private DataRow getCheckRow(final DataRow currentRow) {
        DataRow checkRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, currentRow, new String[]{"org_code", "exce_type_code",
                "seq", "rcv_user", "pt_code", "pl_code",
                "dev_code", "exce_lv", "qover_time",
                "pover_time", "remark"});
        return checkRow;
    }

}
