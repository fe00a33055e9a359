/*
 * Describes a locale by code and display name, with its date and time patterns and default
 * patterns for each.
 */
package com.renvevex.ims.fa.web.util;

/**
 *
 * 国际化数据
 *
 *
 */
public interface LocaleDto {

    /**
     *
     * 日期默认格式
     */
    String DEF_DATEFORMAT = "yyyy-MM-dd";
    /**
     *
     * 时间默认格式
     */
    String DEF_TIMEFORMAT = "HH:mm:ss";

    String getLocaleCode();

    String getLocaleName();

    /**
     *
     * 获取当前日期格式
     *
     */
    String getDateFormat();

    /**
     *
     * 获取当前时间格式
     *
     */
    String getTimeFormat();

}
