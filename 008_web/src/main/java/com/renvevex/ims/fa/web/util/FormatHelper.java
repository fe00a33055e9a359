/*
 * Formats Date values as strings for the current request. It uses the logged-in user's pattern
 * when there is one, otherwise a default, and the request's time zone when RequestHelper supplies
 * one. Every method returns "" for null, and each call builds its own DateFormat, so no formatter
 * instance is shared between calls.
 */
package com.renvevex.ims.fa.web.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
格式化帮助类
 */
public class FormatHelper {
    @Autowired
    private RequestHelper requestHelper;

    /**
    格式化日期(只包含年、月、日)
     @param value
     @return
     */
    public String formatDate(final Date value){
        if(value==null){
            return "";
        }

        String pattern=requestHelper.getUser()!=null?requestHelper.getUser().getDateFormat():null;
        // A missing or empty user date pattern falls back to the JVM's default-locale date format
        // from getDateInstance.
        DateFormat sFormat=StringUtils.isNotEmpty(pattern)?new SimpleDateFormat(pattern):SimpleDateFormat.getDateInstance();
        TimeZone timeZone=requestHelper.getTimeZone();
        // With no request time zone, the formatter keeps the JVM default zone.
        if(timeZone!=null){
            sFormat.setTimeZone(timeZone);
        }

        return sFormat.format(value);
    }

    /**
    格式化时间(只包括时、分、秒、毫秒)
     @param value
     @return
     */
    public String formatTime(final Date value){
        if(value==null){
            return "";
        }

        String pattern=requestHelper.getUser()!=null?requestHelper.getUser().getTimeFormat():null;
        // A missing or empty user time pattern falls back to the default-locale time format from
        // getTimeInstance.
        DateFormat sFormat=StringUtils.isNotEmpty(pattern)?new SimpleDateFormat(pattern):SimpleDateFormat.getTimeInstance();
        TimeZone timeZone=requestHelper.getTimeZone();
        if(timeZone!=null){
            sFormat.setTimeZone(timeZone);
        }

        return sFormat.format(value);
    }

    /**
    格式化日期时间(包括年、月、日、时、分、秒、毫秒中需要的字段)
     @param value
     @return
     */
    public String formatDateTime(final Date value){
        if(value==null){
            return "";
        }

        DateFormat sFormat=new SimpleDateFormat(this.getDateTimePattern());
        TimeZone timeZone=requestHelper.getTimeZone();
        if(timeZone!=null){
            sFormat.setTimeZone(timeZone);
        }

        return sFormat.format(value);
    }

    public String getDateTimePattern() {
        // With a user, the pattern is the date format, a space and the time format, so
        // "dd/MM/yyyy" and "HH:mm" give "dd/MM/yyyy HH:mm". Without a user it is "yyyy-MM-dd
        // HH:mm:ss". The empty-pattern fallback of formatDate does not apply here.
        String pattern=requestHelper.getUser()!=null?requestHelper.getUser().getDateFormat()+" "+requestHelper.getUser().getTimeFormat():"yyyy-MM-dd HH:mm:ss";
        return pattern;
    }
}
