/*
 * Defines long bit flags in nested classes that extend ParamCheckType, each flag one bit from bit
 * 9 upward, so checks can be combined with | and tested with &. The same bits repeat across these
 * classes, so a mask only has meaning within its own class.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.ParamCheckType;

public class PcbCheckType {

    /**
     * 库存类型检查
     */
    public static class PcbDevGroup extends ParamCheckType {

        /**
         * 0b01 << 9 is 512 and 0b01 << 10 is 1024. The shift is done in int and then widened to
         * long, which works for bits up to 30.
         */
        public static final long DEV_GROUP_IN_COMPONENT_TYPE = 0b01 << 9;
        public static final long DEV_GROUP_EXIST_IN_COMPONENT_TYPE = 0b01 << 10;

    }

    /**
     * 站位类型检查
     */
    public static class ViPcbWp extends ParamCheckType {

        public static final long PHASE_TYPE_IS_PCB = 0b01 << 9;
        public static final long WP_REPEAT_MASTER_PCB = 0b01 << 10;
        public static final long WP_REPEAT_IN_WP_PCB = 0b01 << 11;
        public static final long WP_IN_MO_TPWP = 0b01 << 12;
        public static final long WP_IS_NOT_BLE = 0b01 << 13;
        public static final long NOT_EXISTS_PCB_WS_DT = 0b01 << 14;
        public static final long NOT_EXISTS_PCB_WP_FACTOR = 0b01 << 15;
        public static final long EXISTS_BS_TPWP = 0b01 << 16;
        public static final long GET_COMPONENT_TYPE = 0b01 << 17;
        public static final long WP_CODE_EXIST_IN_MO = 0b01 << 18;
    }

    public static class ViPcbProd extends ParamCheckType {

        public static final long PHASE_TYPE_IS_PCB = 0b01 << 9;

    }

    public static class ViPcbProdLayer extends ParamCheckType {

        public static final long GET_TP_CODE = 0b01 << 9;

    }

}
