/*
 * Groups the step codes used by handheld (PDA) flows, with one nested class per flow and nested
 * Button classes for button actions. Several groups share the same string, such as
 * "select_org_code" and "scan_main_lpn". A code value therefore does not tell which flow it
 * belongs to, only the constant's enclosing class does.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * PDA步骤常量。
 *
 */
public class BsPdaStepConstants extends PdaConstants {

    /**
     * Steps for binding a pack LPN to an AGV point: organisation, pack LPN, point code, then AGV
     * type.
     */
    public static final class AgvLpnPointBind {
        public static final String SELECT_ORG_CODE = "select_org_code";
        public static final String SCAN_PACK_LPN = "scan_pack_lpn";
        public static final String SCAN_AGV_POINT_CODE = "scan_agv_point_code";
        public static final String CHOOSE_AGV_TYPE = "choose_agv_type";
    }

    /**
     * Steps for a general AGV transport. It adds a BOF point scan and a choice of site point, area
     * and lift on top of the main and site LPN scans.
     */
    public static final class AgvCommonTransport {
        public static final String SELECT_ORG_CODE = "select_org_code";
        public static final String SCAN_MAIN_LPN = "scan_main_lpn";
        public static final String SCAN_BOF_POINT_CODE = "scan_bof_point_code";
        public static final String SCAN_SITE_LPN = "scan_site_lpn";
        public static final String SELECT_SITE_POINT = "select_site_point";
        public static final String SELECT_SITE_POINT_CODE = "select_site_point_code";
        public static final String SELECT_SITE_AREA_CODE = "select_site_area_code";
        public static final String SELECT_LIFT_CODE = "select_lift_code";

        /**
         * Button codes for the transport flow. SELECT_SITE_POINT here has the same value as the
         * step constant of the same name in the enclosing class.
         */
        public static final class Button {
            public static final String NEW_SITE = "new_site";
            public static final String TRANSPORT = "transport";
            public static final String CONFIRM = "confirm";
            public static final String SELECT_SITE_POINT = "select_site_point";
        }
    }

    /**
     * Steps for confirming an AGV receipt. It adds a next-point selection not present in the
     * transport flow.
     */
    public static final class AgvReceiptConfirm {
        public static final String SELECT_ORG_CODE = "select_org_code";
        public static final String SCAN_MAIN_LPN = "scan_main_lpn";
        public static final String SCAN_SITE_LPN = "scan_site_lpn";
        public static final String SELECT_SITE_POINT_CODE = "select_site_point_code";
        public static final String SELECT_SITE_AREA_CODE = "select_site_area_code";
        public static final String SELECT_NEXT_POINT_CODE = "select_next_point_code";
        public static final String SELECT_LIFT_CODE = "select_lift_code";

        /**
         * This flow defines only one button, with the same value as the transport flow's TRANSPORT
         * button.
         */
        public static final class Button {
            public static final String TRANSPORT = "transport";
        }
    }

    /**
     * Holds a single code for printing from the LPN query screen.
     */
    public static final class LpnQuery {
        public static final String PRINT_LPN = "print_lpn";
    }
}
