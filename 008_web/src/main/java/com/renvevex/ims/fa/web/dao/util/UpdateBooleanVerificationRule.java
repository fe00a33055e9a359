/*
 * Insert and update verification rule that rejects a non-empty column value other than lowercase y
 * or n. On failure it throws SystemException with a localized message naming the column.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.exception.SystemException;

public class UpdateBooleanVerificationRule extends AbstractVerificationRule {

    private final String columnCode;

    public UpdateBooleanVerificationRule(final String columnCode) {
        this.columnCode = columnCode;
    }

    @Override
    public void verification(final VerificationEventObject event) {
        // Absent or empty values pass. The match is exact and case-sensitive, so Y or yes fails.
        if (event.getCurrentRow().existsAndNotEmpty(this.columnCode)) {
            // Boolean类型(字符y/n)检查(事件)
            String value = event.getCurrentRow().getString(this.columnCode);
            if (!"y".equals(value) && !"n".equals(value)) {
                // The label comes from the message key "column." plus the column code, and it
                // fills common.column.value.invalid together with the rejected value.
                String columnName = event.getAppBeanContext().getMessageHelper().get("column." + this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.invalid", columnName, value));
            }
        }
    }

    @Override
    public boolean isSupport(final String updateType) {
        return "insert".equals(updateType) || "update".equals(updateType);
    }

    @Override
    public String getColumnCode() {
        return columnCode;
    }
}
