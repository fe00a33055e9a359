/*
 * Defines long bit flags for SMT checks, grouped by operation. Each flag is a single bit from bit
 * 9 up, so flags can be OR-ed into one long and tested with &. Bits are unique within a class but
 * reused across classes: PdaPrint and WholeLpnBorrow both use 1 << 9 and 1 << 10.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.ParamCheckType;

public class SmtCheckType {

    public static class PdaPrint {
        /**
         * The shift is done in int and widened to long, so 1 << 9 is 512 and 1 << 10 is 1024.
         */
        public static final long PART_MIX_LPN_SPLIT = 1 << 9;// (部分LPN拆分)
        public static final long SMT_PART_LPN_BORROW = 1 << 10;// (部分LPN还借)
    }

    /**
     * 整料借出复选缺货验证
     */
    public static class WholeLpnBorrow extends ParamCheckType {
        /**
         * The three flags, bits 9–11, can all be set in one long at the same time. For example,
         * 512 | 2048 = 2560 marks that both the lower-level code and the machine-type code already
         * exist.
         */
        public static final long SUB_CODE_EXISTS = 1 << 9;// 下阶代号已存在借卸关系
        public static final long POS_CODE_EXISTS = 1 << 10;// 机位代号已存在借卸关系
        public static final long DEV_CODE_T_EXISTS = 1 << 11;// 机种代号已存在借卸关系
    }

    /**
     * Adds one flag at bit 9, which is 512.
     */
    public static class SmtMoGrpCodeFeederBind extends ParamCheckType {
        // 投入MO类型为合并好料
        public static final long MO_GRP_TYPE_IS_MERGE_PROD = 1 << 9;
    }
}
