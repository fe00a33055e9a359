/*
 * String step names for the pcb PDA flows, grouped in one nested class per flow. The same literal,
 * such as select_org_code, appears in several flows, so a step name alone does not identify its
 * flow. Each is a compile-time constant, which is what lets saveByLpn use them as switch case
 * labels.
 */
package com.renvevex.ims.pcb.util;

import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * pcb pda客户端的步骤常量
 *
 */
public class PcbPdaStepConstants extends PdaConstants {

    /**
     * 原材料收货
     *
     */
    public static final class MtrlReceive {
        /**
         * Plant-selection step of material receiving, used in the switch and as the step that the
         * auto-skip path jumps to.
         */
        public static final String SELECT_ORG_CODE = "select_org_code";
        /**
         * Scan step of material receiving. The success dialog returns to it after every saved
         * receipt.
         */
        public static final String SCAN_LPN = "scan_lpn";

    }

    /**
     * 原材料上线
     *
     */
    public static final class MtrlDevLpn {
        // 选择工厂
        public static final String SELECT_ORG_CODE = "select_org_code";
        // 扫描条码步骤
        public static final String SCAN_LPN = "scan_lpn";

        // 扫描设备
        public static final String SCAN_DEV_CODE = "scan_dev_code";
    }

    /**
     * 上假板
     *
     */
    public static final class DummyPlateOnline {

        // 选择工厂
        public static final String SELECT_ORG_CODE = "select_org_code";

        // 扫描设备
        public static final String SCAN_DEV_CODE = "scan_dev_code";

        // 扫描使用后假板
        public static final String SCAN_DUMMY_PLATE_CODE = "scan_dummy_plate_code";

    }

    /**
     * 下假板
     *
     */
    public static final class DummyPlateOffline {
        /**
         * The dummy-board offline flow has only plant selection and board scan, with no device
         * scan step.
         */
        public final static String SELECT_ORG_CODE = "select_org_code";

        public final static String SCAN_DUMMY_PLATE_CODE = "scan_dummy_plate_code";

    }

    /**
     * 上活化板
     *
     */
    public static final class ActivationPlateOnline {

        // 选择工厂
        public final static String SELECT_ORG_CODE = "select_org_code";

        // 扫描设备
        public final static String SCAN_DEV_CODE = "scan_dev_code";

        // 活化板上线
        public final static String SCAN_ACTIVATION_PLATE_CODE = "scan_activation_plate_code";

    }

    /**
     * 下活化板
     *
     */
    public static final class ActivationPlateOffline {

        // 选择工厂
        public final static String SELECT_ORG_CODE = "select_org_code";

        // 活化板下线
        public final static String SCAN_ACTIVATION_PLATE_CODE = "scan_activation_plate_code";

    }

}
