/*
 * Checks a numeric column of the current row on insert and update against rules chosen by bits in
 * numberCheckType, and throws a localized SystemException at the first rule that fails. The checks
 * run in a fixed order: not null, not zero, must be zero, the four sign checks, integer, then four
 * range checks. The range checks compare against minValue and maxValue and differ only in which
 * bounds are included. Several bits may be set at once, and each is tested on its own.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;

public class UpdateNumberVerificationRule extends AbstractVerificationRule {

    private final String columnCode;
    /**
     * Bit mask tested with CoreUtils.bitIsSet; for example 4 | 512 = 516 demands a value that is
     * present, non-null and greater than zero.
     */
    private final long numberCheckType;
    /**
     * The bounds are read only by the range bits 2048, 65536, 131072 and 262144; every other check
     * compares against zero.
     */
    private final BigDecimal minValue;
    private final BigDecimal maxValue;

    /**
     * Form for whole-number bounds; new BigDecimal(long) keeps each bound exact with scale 0.
     */
    public UpdateNumberVerificationRule(final String columnCode, final long numberCheckType, final long minValue, final long maxValue) {
        this(columnCode, numberCheckType, new BigDecimal(minValue), new BigDecimal(maxValue));
    }

    public UpdateNumberVerificationRule(final String columnCode, final long numberCheckType, final BigDecimal minValue, final BigDecimal maxValue) {
        this.columnCode = columnCode;
        this.numberCheckType = numberCheckType;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Both bounds default to zero. With bit 2048 only 0 then passes the range check, while bits
     * 65536, 131072 and 262144 reject every value.
     */
    public UpdateNumberVerificationRule(final String columnCode, final long numberCheckType) {
        this(columnCode, numberCheckType, BigDecimal.valueOf(0), BigDecimal.valueOf(0));
    }

    /**
     * Each failure throws, so only the first broken rule is reported. For example, with bits 4 and
     * 2048 a null value gets the null message, never the range one.
     */
    @Override
    public void verification(final VerificationEventObject event) {
        // A row that has no key for the column skips every rule; an existing key holding null is
        // still checked.
        if (event.getCurrentRow().exists(this.columnCode)) {
            // 判断不能为null
            if (CoreUtils.bitIsSet(this.numberCheckType, 4L) && event.getCurrentRow().isNull(this.columnCode)) {
                // Reached with bit 4 set and a null value under the key; the message carries only
                // the column label.
                String columnName = event.getAppBeanContext().getMessageHelper().get("column." + this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.is.null", columnName));
            }

            // 判断不能为0
            if (CoreUtils.bitIsSet(this.numberCheckType, 256L) && event.getCurrentRow().getNumeric(this.columnCode).compareTo(BigDecimal.valueOf(0)) == 0) {
                // Bit 256 failure. compareTo is used because BigDecimal.equals would treat 0.00
                // and 0 as different, whereas compareTo treats both as zero.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.is.zero", columnName));
            }

            // 判断必须为0
            if (CoreUtils.bitIsSet(this.numberCheckType, 16384L) && event.getCurrentRow().getNumeric(this.columnCode).compareTo(BigDecimal.valueOf(0)) != 0) {
                // Bit 16384 is the inverse of bit 256: any nonzero value, such as -0.5, lands
                // here. Setting both bits makes every numeric value fail one of them.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.equal.zero", columnName));
            }

            // 必须大于0
            if (CoreUtils.bitIsSet(this.numberCheckType, 512L) && event.getCurrentRow().getNumeric(this.columnCode).compareTo(BigDecimal.valueOf(0)) <= 0) {
                // Bit 512 demands a strictly positive value, so 0 fails here; bit 4096 below
                // rejects only negatives.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.greater.zero", columnName));
            }

            // 大于或等于0
            if (CoreUtils.bitIsSet(this.numberCheckType, 4096L) && event.getCurrentRow().getNumeric(this.columnCode).compareTo(BigDecimal.valueOf(0)) < 0) {
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.greater.equal.zero", columnName));
            }

            // 必须小于0
            if (CoreUtils.bitIsSet(this.numberCheckType, 1024L) && event.getCurrentRow().getNumeric(this.columnCode).compareTo(BigDecimal.valueOf(0)) >= 0) {
                // Bits 1024 and 8192 mirror 512 and 4096 on the negative side: 0 fails bit 1024
                // but passes bit 8192.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.less.zero", columnName));
            }

            // 小于或等于0
            if (CoreUtils.bitIsSet(this.numberCheckType, 8192L) && event.getCurrentRow().getNumeric(this.columnCode).compareTo(BigDecimal.valueOf(0)) > 0) {
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.less.equal.zero", columnName));
            }

            // 判断必须是整数
            if (CoreUtils.bitIsSet(this.numberCheckType, 32768L) && event.getCurrentRow().isNotNull(this.columnCode) && !CoreUtils.isInteger(event.getCurrentRow().getString(this.columnCode))) {
                // Unlike the checks above, bit 32768 guards with isNotNull and tests the string
                // form from getString rather than the numeric value.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.not.integer", columnName));
            }

            // 检查范围
            boolean v = CoreUtils.bitIsSet(this.numberCheckType, 2048L) && (event.getCurrentRow().getNumeric(this.columnCode).compareTo(this.minValue) < 0 || event.getCurrentRow().getNumeric(this.columnCode).compareTo(this.maxValue) > 0);
            if (v) {
                // Bit 2048 is a closed range with both bounds allowed. With min 1 and max 10, the
                // values 1 and 10 pass while 0.5 and 10.01 fail.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.range.error", columnName, this.minValue, this.maxValue));
            }

            // 检查范围(左开右闭)
            v = CoreUtils.bitIsSet(this.numberCheckType, 65536L) && (NumberUtils.lessEqual(event.getCurrentRow().getNumeric(this.columnCode), this.minValue) || NumberUtils.greater(event.getCurrentRow().getNumeric(this.columnCode), this.maxValue));
            if (v) {
                // Bit 65536 excludes min and allows max. With min 1 and max 10, the value 1 fails
                // and 10 passes.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.range.error.2", columnName, this.minValue, this.maxValue));
            }

            // 检查范围(左闭右开)
            v = CoreUtils.bitIsSet(this.numberCheckType, 131072L) && (NumberUtils.less(event.getCurrentRow().getNumeric(this.columnCode), this.minValue) || NumberUtils.greaterEqual(event.getCurrentRow().getNumeric(this.columnCode), this.maxValue));
            if (v) {
                // Bit 131072 allows min and excludes max. With min 1 and max 10, the value 1
                // passes and 10 fails.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.range.error.3", columnName, this.minValue, this.maxValue));
            }

            // 检查范围(左开右开)
            v = CoreUtils.bitIsSet(this.numberCheckType, 262144L) && (NumberUtils.lessEqual(event.getCurrentRow().getNumeric(this.columnCode), this.minValue) || NumberUtils.greaterEqual(event.getCurrentRow().getNumeric(this.columnCode), this.maxValue));
            if (v) {
                // Bit 262144 excludes both bounds. With min 1 and max 10, both 1 and 10 fail, and
                // only values strictly between them pass.
                String columnName = event.getAppBeanContext().getCheckHelper().getColumnNameAndValue(event.getCurrentRow(), this.columnCode);
                throw new SystemException(event.getAppBeanContext().getMessageHelper().getAsFormat("common.column.value.range.error.1", columnName, this.minValue, this.maxValue));
            }
        }
    }

    /**
     * Any update type other than insert or update, null included, returns false, so the rule is
     * not applied.
     */
    @Override
    public boolean isSupport(final String updateType) {
        return "insert".equals(updateType) || "update".equals(updateType);
    }

    @Override
    public String getColumnCode() {
        return columnCode;
    }
}
