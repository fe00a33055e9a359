/*
 * Shared constants for the zku smart-warehouse integration. They cover the WMS endpoint paths that
 * the mock controller serves and the MMS callback paths that the callback controller serves. They
 * also cover the response success code and the callback status and exception-type codes. Every
 * value is a compile-time constant and nothing holds state.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.zku;

public class ZkuSwhApiConstants {

    // region 1. 接口返回码
    public static final class RespCode {
        /**
         * Compared as a string, so a WMS response counts as successful only when its code is
         * exactly "0". The callback side uses the int CallbackStat.SUCCESS instead.
         */
        public static final String OK = "0";
    }

    // endregion

    // region 2. WMS接口
    /** 接口编码1：批量订单 */
    public static final String BATCH_TAKE_OUT_URL = "/APICargo/DCFSCargo";

    /** 接口编码2：单一订单 */
    public static final String URGENT_SINGLE_TAKE_OUT_URL = "/APICargo/DCFSUrgentCargo";

    /** 接口编码3：设备状态接口 */
    public static final String DEV_CURRENT_STAT_URL = "/APIEF/EFState";

    /** 接口编码4：告警信息上报 */
    public static final String DEV_ALARM_URL = "/APIError/ReportError";
    // endregion

    // region 3. MMS接口
    /** 接口编码5：入库回调 */
    public static final String PUT_IN_CALLBACK_URL = "/callback/putIn";

    /** 接口编码6：出库回调 */
    public static final String TAKE_OUT_CALLBACK_URL = "/callback/takeOut";

    /** 接口编码7：移库回调 */
    public static final String MOVE_CALLBACK_URL = "/callback/move";

    /** 接口编码8：异常上报 */
    public static final String EXCEPTION_CALLBACK_URL = "/callback/exception";

    // endregion

    // region 4. 其它常量

    /** 4.1 回调状态 START **/
    public static final class CallbackStat {
        /** 回调正常 */
        public static final int SUCCESS = 0;
        /** 回调异常 */
        public static final int FAILED = 1;
    }

    /** 4.2 异常通知类型常量 START **/
    public static final class ExceptionType {

        /** 储位异常 */
        public static final int STORELOC_EXCE = 1;
    }
    // endregion
}
