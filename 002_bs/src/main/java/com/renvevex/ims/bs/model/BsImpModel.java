/*
 * Maintains import configurations in `bs_imp`, each with detail rows in the `bs_imp_dt` sub-model.
 * On insert the header gets a generated `imp_code` from `BsService`. Saving checks that an
 * organisation has at most one default configuration per import type. Detail saves validate the
 * `bom_1` and `bom_5` values. After a header insert with no details supplied, a default set of
 * detail items is written, chosen by `imp_type`.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("bs/bsImp")
public class BsImpModel extends MasterDataModel {
    @Autowired
    private BsService bsService;

    public BsImpModel() {
        this.setModelCode("bs_imp");
        this.setBaseSelectSql("""
                select bs_imp.*,
                ims_org.org_name,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from bs_imp
                left join ims_org on bs_imp.org_code = ims_org.org_code
                left join vi_created_name on bs_imp.created_by=vi_created_name.user_code
                left join vi_updated_name on bs_imp.updated_by=vi_updated_name.user_code
                """);
        // Registers `imp_type` and `is_def` as the header's update-where columns.
        this.setUpdateWhereColumns(new String[]{"imp_type", "is_def"});
        this.setDefaultValueProvider(defaultValues -> {
            defaultValues.setString("is_valid", "y");
            defaultValues.setString("is_def", "n");
            // New headers default to type 1, valid, and not default.
            defaultValues.setInt("imp_type", 1);
        });
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        this.setAutoCodeColumns(new String[]{"imp_code"});

        SubDataModel bsImpDtModel = new SubDataModel("bs_imp_dt");
        // Details are selected by the parent's `imp_code`, bound through `:imp_code`.
        bsImpDtModel.setBaseSelectSql("""
                select bs_imp_dt.*,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from bs_imp_dt
                left join vi_created_name on bs_imp_dt.created_by=vi_created_name.user_code
                left join vi_updated_name on bs_imp_dt.updated_by=vi_updated_name.user_code
                 where bs_imp_dt.imp_code=:imp_code""");
        bsImpDtModel.setUpdateWhereColumns(new String[]{"imp_dt_item", "imp_dt_value"});
        // `seq` is auto-incremented starting from 1 for new detail rows.
        bsImpDtModel.setAutoIncColumnCode("seq");
        bsImpDtModel.setAutoIncBaseNum(1);
        this.add(bsImpDtModel);

    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Deletes skip all of the checks below.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        if (isInsert || isUpdate) {
            if (event.getModel() == this) {
                if (isInsert) {
                    // 自动生成BS_IMP_CODE
                    DataRow createCodeParams = new DataRowImpl();
                    // The code is generated with the `BS_IMP_CODE` rule for the row's
                    // organisation, so it depends on `org_code` being present on insert.
                    createCodeParams.setString("org_code", dataRow.getString("org_code"));
                    createCodeParams.setString("dn_rule_code", "BS_IMP_CODE");
                    event.getCurrentRow().setString("imp_code", bsService.createCode(createCodeParams));
                }
                // 如果有修改is_def或imp_type
                if (dataRow.existsAndNotEmpty("is_def") || dataRow.existsAndNotEmpty("imp_type")) {
                    // 如果当前是默认的
                    if ("y".equals(DataRowUtils.getStringOrOld(dataRow, "is_def"))) {
                        // 判断该导入类型是否已经有其他默认,如果有则扔出异常
                        validateImpTypeIsDef(dataRow);
                    }
                }
            }
            // A separate branch for detail rows, matched by identity against the registered
            // `bs_imp_dt` sub-model.
            if (event.getModel() == this.getModel("bs_imp_dt")) {//校验imp_dt_item/imp_dt_value数据合法性
                // Validation runs only when one of the two value columns is being written.
                if (dataRow.exists("imp_dt_item") || dataRow.exists("imp_dt_value")) {
                    validateImpDtData(dataRow);
                }
            }
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                // 默认导入列配置
                DataRow currentRow = event.getCurrentRow();
                // Defaults are added only when the insert carried no `bs_imp_dt` data and has an
                // `imp_type`.
                if (currentRow.notExistsOrIsNull("bs_imp_dt")) {
                    if (currentRow.existsAndNotEmpty("imp_type")) {
                        String[][] subItem = new String[][]{{"bom_1", "bom_2", "bom_3", "bom_4", "bom_5"}, {"point_1", "point_2"}};
                        int impType = currentRow.getInt("imp_type");
                        // Type 1 gets the five `bom_` items; any other type gets `point_1` and
                        // `point_2`. For example, type 1 writes rows with seq 1 to 5 for `bom_1`
                        // to `bom_5`.
                        String[] subTable = 1 == impType ? subItem[0] : subItem[1];
                        for (int i = 0; i < subTable.length; i++) {
                            DataRowImpl subRow = new DataRowImpl();
                            subRow.setString("org_code", currentRow.getString("org_code"));
                            subRow.setString("imp_code", currentRow.getString("imp_code"));
                            subRow.setInt("seq", i + 1);
                            subRow.setString("imp_dt_item", subTable[i]);
                            if ("bom_1".equals(subTable[i])) {
                                // Only `bom_1` starts with a value of 0; the other items are
                                // inserted without `imp_dt_value`.
                                subRow.setNumeric("imp_dt_value", BigDecimal.ZERO);
                            }
                            // Inserted straight into the table, so these rows do not pass through
                            // `beforeUpdateRow` and `validateImpDtData`.
                            masterDaoHelper.insertTable("bs_imp_dt", subRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws if another header of the same organisation and type is already default; the row's own
     * `imp_code` is excluded so re-saving a default passes.
     */
    private void validateImpTypeIsDef(DataRow dataRow) {
        DataRow queryParams = new DataRowImpl();
        // Each of the three values is taken from the row or, when absent, from its old value, so
        // partial updates still have a full key.
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, dataRow, new String[]{"org_code", "imp_code", "imp_type"});
        String querySql = """
                select imp_code from bs_imp\s
                where bs_imp.org_code=:org_code\s
                and bs_imp.imp_type=:imp_type\s
                and is_def ='y'\s
                and bs_imp.imp_code<>:imp_code\s
                """;
        DataRow res = masterDaoHelper.selectOne(querySql, queryParams);
        if (res != null) {// 返回了其他的默认行
            // The message names the `imp_code` that is already default.
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0085", res.getString("imp_code")));
        }
    }

    /**
     * Checks detail values using the new value or, when absent, the old one for both item and
     * value.
     */
    private void validateImpDtData(DataRow dataRow) {
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, new String[]{"imp_dt_item","imp_dt_value"});
        if ("bom_1".equals(checkParams.getString("imp_dt_item"))) {
            // An empty `bom_1` value is replaced by 0 before the numeric check.
            if (checkParams.existsAndIsEmpty("imp_dt_value")) {
                checkParams.setInt("imp_dt_value", 0);
            }
            if(checkParams.existsAndNotEmpty("imp_dt_value")){
                String bomVal = checkParams. getString("imp_dt_value");
                // `StringUtils.isNumeric` accepts only digits, so signs and decimal points fail
                // here with the not-integer message; "12" passes and "-1" fails.
                if(!StringUtils.isNumeric(bomVal)){
                    throw new SystemException(messageHelper.getAsFormat("common.column.value.not.integer", new Object[]{messageHelper.get("imp_dt_item.bom_1") + messageHelper.get("common.colon") + bomVal}));
                }
                int bomStartNum = Integer.parseInt(bomVal);
                // The parsed value must lie between 0 and `DbConstants.INT_MAX_VALUE`.
                if (NumberUtils.greater(BigDecimal.ZERO, bomStartNum) || NumberUtils.less(DbConstants.INT_MAX_VALUE, bomStartNum)) {
                    String columnName = messageHelper.get("imp_dt_item.bom_1") + messageHelper.get("common.colon") + bomStartNum;
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.3",
                            columnName, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));}
            }
        }
        if("bom_5".equals(checkParams.getString("imp_dt_item"))){
            if(checkParams.existsAndNotEmpty("imp_dt_value")){
                // `bom_5` must be exactly one of these literal strings; an empty value is not
                // checked.
                String[] levelFlags = {"+","-",".","*","0~n","1.1"};
                BusinessAssertion.isTrue(Arrays.asList(levelFlags).contains(checkParams.getString("imp_dt_value")),
                        messageHelper.getAsFormat("common.column.map.value.error", new Object[]{messageHelper.get("imp_dt_item.bom_5"),checkParams.getString("imp_dt_value")}));
            }
        }
    }

}
