/*
 * Builds a parameter row for another model from the row being saved and hands it to the check
 * helper's checkData. The key column list comes from that model's CheckDataIntercept when it
 * returns any, otherwise from the cached model definition. Each key value is read from the current
 * row, its old_ copy or the parent row, optionally renamed through columnMap. Filter entries from
 * columnMap and an org_code are then added. On a non-persisting event, any contactColumns that are
 * empty in the current row are filled from the returned row.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.intercept.CheckDataIntercept;

import java.math.BigInteger;

public class UpdateRelationVerificationRule extends AbstractVerificationRule {

    private final String columnCode;
    private final String modelCode;
    /**
     * Sent to checkData as check_type. Bits 32 and 64 also decide whether the _stat_values_in_ and
     * _stat_values_not_ entries of columnMap are forwarded.
     */
    private final BigInteger columnCheckType;
    private final String[] contactColumns;
    /**
     * May be null. It maps a key column code of the target model to the column name used in the
     * saved rows, and it also carries the _stat_values_ entries.
     */
    private final DataRow columnMap;

    /**
     * 实例化对象
     *
     * @param columnCode      表字段code
     * @param modelCode       数据映射ModelCode
     * @param columnCheckType 字段检查类型
     * @param contactColumns  合并字段列表,如:display,display_order等
     * @param columnMap       字段映射
     */
    public UpdateRelationVerificationRule(final String columnCode, final String modelCode, final BigInteger columnCheckType, final String[] contactColumns, final DataRow columnMap) {
        this.columnCode = columnCode;
        this.modelCode = modelCode;
        this.columnCheckType = columnCheckType;
        this.contactColumns = contactColumns;
        this.columnMap = columnMap;
    }

    public UpdateRelationVerificationRule(final String columnCode, final String modelCode, final BigInteger columnCheckType, final DataRow columnMap) {
        this(columnCode, modelCode, columnCheckType, new String[0], columnMap);
    }

    public UpdateRelationVerificationRule(final String columnCode, final String modelCode, final BigInteger columnCheckType, final String... contactColumns) {
        this(columnCode, modelCode, columnCheckType, contactColumns, null);
    }

    public UpdateRelationVerificationRule(final String columnCode, final String modelCode, final BigInteger columnCheckType) {
        this(columnCode, modelCode, columnCheckType, new String[0]);
    }

    /**
     * The default check type combines bits 1 and 8, and no contact columns are copied.
     */
    public UpdateRelationVerificationRule(final String columnCode, final String modelCode) {
        this(columnCode, modelCode, CoreUtils.bitOr(1L, 8L));
    }

    @Override
    public void verification(final VerificationEventObject event) {
        // model_code and check_type go in first because both the intercept lookup and
        // getKeyColumns read this row, so the key list can depend on the check type.
        DataRow params = new DataRowImpl();
        params.setString("model_code", modelCode);
        params.setObject("check_type", columnCheckType);
        CheckDataIntercept checkIntercept = event.getAppBeanContext().getInterceptHelper().getCheckDataIntercept(params.getString("model_code"));

        // An intercept that returns no key columns falls back to the model's declared keys,
        // exactly as when there is no intercept.
        if (checkIntercept != null && checkIntercept.getKeyColumns(params).length > 0) {
            for (String code : checkIntercept.getKeyColumns(params)) {
                // 如果存在字段映射,则以映射信息为准
                final String sColumnCode = columnMap != null && columnMap.existsAndNotEmpty(code) ? columnMap.getString(code) : code;
                Object value = null;
                // Lookup order: the current row's column, then its old_ copy, then the parent
                // row's column, else the parent's old_ copy. For example, with columnMap
                // {part_code: item_code} the key part_code is read from item_code or
                // old_item_code.
                if (event.getCurrentRow().exists(sColumnCode) || event.getCurrentRow().exists("old_" + sColumnCode)) {
                    value = event.getCurrentRow().exists(sColumnCode) ? event.getCurrentRow().getObject(sColumnCode) : event.getCurrentRow().getObject("old_" + sColumnCode);
                } else if (event.getParentRow().exists(sColumnCode)) {
                    value = event.getParentRow().getObject(sColumnCode);
                } else {
                    value = event.getParentRow().getObject("old_" + sColumnCode);
                }
                // The value is stored under the target model's key code, whatever column it came
                // from.
                params.setObject(code, value);
            }
        } else {
            ModelDto modelDto = event.getAppBeanContext().getModelCacheHelper().getModel(this.modelCode);
            for (String code : modelDto.getKeyColumnCodes()) {
                // 如果存在字段映射,则以映射信息为准
                final String sColumnCode = columnMap != null && columnMap.existsAndNotEmpty(code) ? columnMap.getString(code) : code;
                Object value = null;
                // Same lookup as in the intercept branch, so a change to either branch must be
                // mirrored in the other.
                if (event.getCurrentRow().exists(sColumnCode) || event.getCurrentRow().exists("old_" + sColumnCode)) {
                    value = event.getCurrentRow().exists(sColumnCode) ? event.getCurrentRow().getObject(sColumnCode) : event.getCurrentRow().getObject("old_" + sColumnCode);
                } else if (event.getParentRow().exists(sColumnCode)) {
                    value = event.getParentRow().getObject(sColumnCode);
                } else {
                    value = event.getParentRow().getObject("old_" + sColumnCode);
                }
                params.setObject(code, value);
            }
        }

        // 设置额外参数
        if (columnMap != null) {
            // With bit 32, every columnMap entry whose key starts with _stat_values_in_ is copied
            // unchanged into params; bit 64 does the same for _stat_values_not_.
            if (CoreUtils.bitIsSet(this.columnCheckType, 32L)) {
                columnMap.forEach((key, value) -> {
                    if (key.startsWith("_stat_values_in_")) {
                        params.setObject(key, value);
                    }
                });
            }
            if (CoreUtils.bitIsSet(this.columnCheckType, 64L)) {
                columnMap.forEach((key, value) -> {
                    if (key.startsWith("_stat_values_not_")) {
                        params.setObject(key, value);
                    }
                });
            }
        }
        // 参数不存在'org_code',则从当前行获取
        boolean v = !params.exists("org_code") && (event.getCurrentRow().exists("org_code") || event.getCurrentRow().exists("old_org_code"));
        if (v) {
            // Fills org_code only when the keys did not already supply it, and prefers the current
            // row's own value over old_org_code.
            String orgCode = event.getCurrentRow().exists("org_code") ? event.getCurrentRow().getString("org_code") : event.getCurrentRow().getString("old_org_code");
            params.setObject("org_code", orgCode);
        }
        // 参数不存在'org_code'或值为空,则从上层行获取
        v = params.notExistsOrIsEmpty("org_code") && event.getParentRow() != null && (event.getParentRow().existsAndNotEmpty("org_code") || event.getParentRow().existsAndNotEmpty("old_org_code"));
        if (v) {
            // This second pass also covers an org_code left empty by the first step. It takes the
            // parent's org_code if that key exists, else its old_org_code.
            String orgCode = event.getParentRow().exists("org_code") ? event.getParentRow().getString("org_code") : event.getParentRow().getString("old_org_code");
            params.setObject("org_code", orgCode);
        }

        // 修改规则检查
        params.setString("_update_verification_rule_", "y");
        // A null result skips the copy below; otherwise the returned row supplies values for
        // contactColumns.
        DataRow dataRow = event.getAppBeanContext().getCheckHelper().checkData(params);
        if (dataRow != null && this.contactColumns != null && !event.isPersistence()) {
            // Fills listed columns only where the current row lacks them or has them empty, so
            // values already entered are kept; a persisting event skips this entirely.
            for (String columnCode : this.contactColumns) {
                if (dataRow.exists(columnCode) && event.getCurrentRow().notExistsOrIsEmpty(columnCode)) {
                    event.getCurrentRow().setObject(columnCode, dataRow.getObject(columnCode));
                }
            }
        }
    }

    @Override
    public boolean isSupport(final String updateType) {
        // Any update type other than insert or update, null included, returns false, so the rule
        // is not applied.
        return "insert".equals(updateType) || "update".equals(updateType);
    }

    @Override
    public String getColumnCode() {
        return columnCode;
    }

    public String getModelCode() {
        return modelCode;
    }
}
