/*
 * Looks up localized texts by message key, either in the current language or in a named one, and
 * optionally formats them with arguments. getColumn and getColumnSpec add the prefix "column." to
 * a column code and treat a result equal to that key as a missing entry. This works only when get
 * and getSpec return the key itself when they find nothing. The reset defaults do nothing unless
 * an implementation overrides them.
 */
package com.renvevex.ims.fa.core.util;

import org.apache.commons.lang3.StringUtils;

/*****************************************************
 * 消息帮助接口。
*****************************************************/
public interface MessageHelper {
    /**
     * 获得字段的业务代码字符串
     * @param columnCode 字段代码
     * @return 字段代码对应的消息文本，如果没有，则返回原字符串。
     */
    default String getColumn(final String columnCode) {
        // For example, columnCode "qty" gives the key "column.qty". If get returns "column.qty"
        // unchanged, the method returns "qty".
        String msgKey = "column." + columnCode;
        String msgValue = get(msgKey);

        // StringUtils.equals is null-safe. If get returns null, the strings differ and null is
        // returned instead of columnCode.
        return !StringUtils.equals(msgKey, msgValue) ? msgValue : columnCode;
    }

    /**
     * 获得字段的业务代码字符串
     * @param columnCode 字段代码
     * @param localeCode 语言代码
     * @return 字段代码对应的消息文本，如果没有，则返回原字符串。
     */
    default String getColumnSpec(final String columnCode, final String localeCode) {
        String msgKey = "column." + columnCode;
        String msgValue = getSpec(msgKey, localeCode);

        // The same fallback rule as getColumn applies, but the lookup is in the named language.
        return !StringUtils.equals(msgKey, msgValue) ? msgValue : columnCode;
    }

    /**
     * 获得消息的业务代码字符串
     * @param msgKey 消息码
     * @return 消息码对应的消息文本，如果没有，则返回原字符串。
     */
    String get(final String msgKey);

    /**
     * 获得消息的业务代码字符串
     * @param msgKey 消息码
     * @param args 格式化参数
     * @return 消息码对应的消息文本，如果没有，则返回原字符串。
     */
    String getAsFormat(final String msgKey, final Object... args);

    /**
     * 获得消息的业务代码字符串
     * @param msgKey 消息码
     * @param localeCode 语言代码
     * @return 消息码对应的消息文本
     */
    String getSpec(final String msgKey, final String localeCode);

    /**
     * 获得消息的业务代码字符串，同时会根据对应的参数，进行文本格式化。
     * @param msgKey 消息码
     * @param localeCode 语言代码
     * @param args 格式化参数
     * @return 消息码对应的消息文本，如果没有，则返回原字符串。
     */
    String getAsFormatSpec(final String msgKey, final String localeCode, final Object ... args);

    /**
     * 重新加载指定的语言数据。
     * @param localeCode 语言代码
     */
    default void reset(final String localeCode) {

    }

    /**
     * 重新加载消息数据。
     */
    default void reset() {

    }

}
