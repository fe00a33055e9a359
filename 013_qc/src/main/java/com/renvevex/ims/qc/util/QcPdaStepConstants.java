/*
 * Defines the string keys for PDA timeline stages, grouped by flow in static nested classes. The
 * outer class extends PdaConstants, so inherited members are reachable through QcPdaStepConstants.
 * The nested classes share no state; each holds only compile-time constants.
 */
package com.renvevex.ims.qc.util;

import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * Pda页面中使用的时间轴的各阶段Key值
 */
public class QcPdaStepConstants extends PdaConstants {

    public static  final  class  CheckSample{
        //输入抽样数量
        public static final  String INPUT_SAMPLE_QTY="input_sample_qty";
        //扫描来料标签
        public static final  String SELECT_AMPLE_LPN_DETAIL="select_ample_lpn_detail";
        /**
         * This has the same value as StandSample.SELECT_CL_LPN_LIST, as INPUT_SAMPLE_QTY does in
         * both classes, so a key's value alone cannot show which flow it came from.
         */
        public static final String SELECT_CL_LPN_LIST="select_cl_lpn_list";
    }

    /**
     * Mirrors CheckSample except for its detail-scan key, "select_stand_lpn_detail" against
     * "select_ample_lpn_detail".
     */
    public static  final  class StandSample{
        //输入抽样数量
        public static final  String INPUT_SAMPLE_QTY="input_sample_qty";
        //扫描来料标签
        public static final  String SELECT_STAND_LPN_DETAIL="select_stand_lpn_detail";
        public static final String SELECT_CL_LPN_LIST="select_cl_lpn_list";
    }

    public static final class PdaIpqcStep {
        /**
         * 扫描MO阶段
         *
         */
        public static final String SELECT_MO = "select_wp";

        //表格扫描工单号
        public static final  String SELECT_WP_TABLE="select_wp_table";
        //单号check 按钮
        public static final  String CHECK_BTN="check_btn";
        //cl-check阶段
        public static final String CL_CHECK = "cl_check";
        //扫描批次按钮
        public static final  String SCAN_LB_BTN="scan_lb_btn";
        //扫描批次label的完成按钮
        public static final  String SCAN_LB_OK_BTN="scan_lb_ok_btn";
        //在弹出框中扫入批次
        public static final  String SCAN_LB="scan_lb";
        //选择检验通过数量阶段
        public static final String BATCH_PASS = "batch_pass";
        //批次数量确认页面阶段
        public static final String BATCH_NG = "batch_ng";

    }

}
