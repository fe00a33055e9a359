/*
 * Holds the supplier module's String selector keys and document-number rule codes, together with
 * int codes for licence type, data source, order reply state and delivery state. Callers compare
 * stored values against the group for that column. PoSrcType and AsnSrcType share the same 0/1
 * layout.
 */
package com.renvevex.ims.common.util;

public class SupColumnType {
    /**
     * Every value is its field name in lower case, and all of the keys differ from one another.
     */
    public static final class SelectorCode{

        /// 供应商物料信息-供应商代码
        public static final String BS_SUP_MTRLTF_BS_SUP="bs_sup_mtrltf_bs_sup";

        /**
         * This key and SUP_LPN_REG use the same naming pattern as the keys around them.
         */
        public static final String SUP_PO_HD = "sup_po_hd";

        public static final String SUP_LPN_REG = "sup_lpn_reg";

        //订单料件
        public static final String SUP_PO_MTRL_DT_MTRL_CODE= "sup_po_mtrl_dt_mtrl_code";

        public static final String SUP_BOX_REG = "sup_box_reg";

        //送货单
        public static final String SUP_ASN_HD = "sup_asn_hd";
        //送货单字段
        public static final String SUP_ASN_MTRL_DT_PO_CODE= "sup_asn_mtrl_dt_po_code";
        // 收货单
        public static final String SUP_RES_HD = "sup_res_hd";
        //收货单字段
        public static final String SUP_RES_HD_ASN_CODE= "sup_res_hd_asn_code";
    }
    /**
     * 证照类型
     */
    public static class LicType {
        public static final int BUSINESSLICENCE = 1;
        public static final int ICON = 2;
        public static final int TAXREGISTRATION = 3;
        public static final int ACCOUNTOPENINGLICENSE = 4;
        public static final int ORGCODECERTIFICATE = 5;
        public static final int OTHER = 6;
    }

    //订单数据来源
    public static class PoSrcType{
        /**
         * MANUAL is 0, so an unset int reads as manual entry.
         */
        public static final int MANUAL = 0;
        public static final int OTHER = 1;
    }
    //订单交货数据状态
    public static class SupPoStat{
        //未回单
        public static final int PENDING_ORDER = 0;
        //收单
        public static final int ORDER_RECEIVED = 1;
        //不准交
        public static final int DO_NOT_ACCEPT_ORDERS = 2;
        //YES
        public static final int YES = 3;
    }

    //送货单据来源
    public static class AsnSrcType{
        /**
         * Uses the same 0/1 layout as PoSrcType.
         */
        public static final int MANUAL = 0;
        public static final int OTHER = 1;
    }

    //订单届交状态
    public static class PoDeStat{
        /**
         * Delivery runs from 0 (not handled) to 3 (fully shipped).
         */
        public static final int UNHANDLE = 0;
        public static final int TO_BE_SHIPPED = 1;
        public static final int SHIPPED = 2;
        public static final int SHIPMENT_COMPLETED = 3;
    }

    public static class DnRuleCode{
        /**
         * Unlike the selector keys, these values are upper case and equal their field names
         * exactly.
         */
        public static final String SUP_PO_CODE = "SUP_PO_CODE";
        public static final String SUP_ASN_CODE = "SUP_ASN_CODE";
        public static final String SUP_RES_CODE = "SUP_RES_CODE";
    }

}
