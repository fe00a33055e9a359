/*
 * Defines long bit flags for supplier checks on orders and delivery notes. Each flag is a single
 * bit from bit 9 up, so flags can be OR-ed into one long. SupPoHd and SupAsnHd both use bits 9–12
 * for different checks, so a flag is only meaningful together with its own class.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.ParamCheckType;

public class SupCheckType {
    /**
     * 供应商订单数据状态改变验证
     */
    public static class SupPoHd extends ParamCheckType {
        public static final long IS_CANCEL_SUP_CODE = 1 << 9;// 供应商被主动取消不可以操作
        public static final long PO_STAT_IS_YES = 1 << 10;// 该订单已确认
        public static final long PO_DE_STAT_IS_SHIPMENT_COMPLETED = 1 << 11;// 该订单已送货完成（全部料件送货完成）
        public static final long SUP_ASN_MTRL_DT_PO_CODE = 1 << 12;// 存在未受理状态的送货单
    }
    public static class SupAsnHd extends ParamCheckType{
        /**
         * The flags use bits 9 to 13, which are the values 512, 1024, 2048, 4096 and 8192.
         */
        public static final long IS_RES_IS_YES = 1<<9;//存在送货单已收货不可以删除
        public static final long IS_AUDIT_IS_NO = 1<<10;//该笔送货单不是待审核状态，不可以审核
        public static final long IS_REC_CFM_YES_IS_YES = 1<<11;//该笔送货单状态为未确认，不可以取消确认
        public static final long SUP_RES_HD_ASN_CODE = 1<<12;//该笔送货单状态为已收货，只可以作废
        public static final long IS_QUERY_SUP = 1<<13;//是否超出交货时间： 0 -否 1 -是
    }

}
