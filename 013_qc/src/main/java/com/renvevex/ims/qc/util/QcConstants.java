/*
 * Groups three result codes as strings, so callers compare text such as "200", not integers.
 */
package com.renvevex.ims.qc.util;

public class QcConstants {
    public static final class ResultCode {

        public static final  String RESULT_OK ="200";//业务办理成功
        public static final  String RESULT_CONFIRM="300";
        public static final  String RESULT_ERR ="400";//业务办理失败
    }
}
