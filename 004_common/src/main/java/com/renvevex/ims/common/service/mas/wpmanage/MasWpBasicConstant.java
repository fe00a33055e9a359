/*
 * Collects the string keys that the process-step services use to read and write fields on a shared
 * DataRow context. Each constant's value is the exact key name, and the shown scan service uses
 * both this class's CUR_LBS and the plain literal cur_lbs for the same entry. Changing a value
 * therefore splits reads and writes between the old and new names. The constants are grouped by
 * role: form inputs, remote service input and output, production history, results, work order
 * data, and other data.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

/**
 * 工序检查分配 共同类，常量.
 */
public class MasWpBasicConstant {
    // 表单中使用
    public static final String ORG_CODE = "org_code";//组织
    /**
     * Form fields are read straight from the request context. org_code, mo_code and wp_code are
     * the keys the scan service uses to look up records.
     */
    public static final String ORG_NAME = "org_name";//组织名称
    public static final String WP_TYPE = "wp_type";//工序分类.
    public static final String PRODUCTION_CONFIRM = "production_confirm";//工序生产确认
    public static final String WPLAN_CODE = "wplan_code";//生产计划编码
    public static final String MO_CODE = "mo_code";//工单编码
    public static final String PROD_CODE = "prod_code";//产品编码
    public static final String PHASE_CODE = "phase_code";
    public static final String PL_CODE = "pl_code";//线别
    public static final String WP_CODE = "wp_code";//工序编号.
    public static final String REVOKE_WP_CODE = "revoke_wp_code";//撤销工序.
    public static final String DEV_CODE = "dev_code";//设备编号.
    public static final String WU_CODE = "wu_code";
    public static final String MO_TYPE = "mo_type";//工单类型.
    public static final String IS_REWORK = "is_rework";//是否重工.
    public static final String IS_RETEST_WP = "is_retest_wp";
    public static final String LBWP_NG_JUDGE_TYPE = "lbwp_ng_judge_type";//批异常判定
    public static final String LBWP_QCS = "lbwp_qcs";
    public static final String LBWP_RPS = "lbwp_rps";
    public static final String REWORK_TP_CODE = "rework_tp_code";



    ////输入，输出远程服务使用到的变量。
    public static final String TMP_LB_GRP = "tmp_lb_grp";//临时批次分组
    public static final String LB_GRP = "lb_grp";//工序分组
    /**
     * The scan service reads this entry as a DataTable of the current batches and sets or keeps
     * old_lbwp_pbdate on its rows before submission.
     */
    public static final String CUR_LBS = "cur_lbs"; // 当前工序的产品信息.
    /**
     * Holds a DataTable whose rows carry lb_code, and also init_lb_qty, old_lbwp_pbdate and
     * global_id when they are present.
     */
    public static final String NEW_LBS = "new_lbs"; //转批下达后的新批次的数据
    public static final String ACC_LBS = "acc_lbs";
    /**
     * Holds a DataRow whose lb_qty is the lot total used to split batches and to check release
     * coverage.
     */
    public static final String LB_INFO = "lb_info"; // 批信息.
    public static final String LB_LIST = "lb_list";
    /**
     * The scan service sets this to n on both the auto-submit path and the transfer-release path.
     */
    public static final String IS_LBWP_BY_GRP = "is_lbwp_by_grp"; //是否进行分组保存.
    public static final String IS_CLEAR_LBGRP = "is_clear_lbgrp";  //是否清空工序分组数据
    public static final String LBS_GRP = "lbs_grp";
    public static final String LBS_BY_GRP = "lbs_by_grp";  // 分组后的批数据
    public static final String GRP_OTHER_LBS = "grp_other_lbs"; //分组后其他的批数据

    /*上下工序的生产履历*/
    public static final String PREV_LB_TRACK_WP_INFO = "prev_lb_track_wp_info";//上工序的生产履历.
    public static final String PREV_SPARE_LBTRACK_LB_INFO = "prev_spare_lbtrack_lb_info";
    public static final String SPARE_LBTRACK_LB_INFO = "spare_lbtrack_lb_info";
    public static final String NEXT_SPARE_LBTRACK_LB_INFO = "next_spare_lbtrack_lb_info";
    public static final String NEXT_LB_TRACK_WP_INFO = "next_lb_track_wp_info";//下一个工序的生产履历.
    public static final String LB_TRACK_WP_INFO = "lb_track_wp_info";//当前工序的生产履历.
    public static final String MES_MO_LBTIMES = "mes_mo_lbtimes";  //当前工序的mes_mo_lbtimes data row

    /*工序结果和合格判定结果*/
    public static final String WP_RS = "wp_rs"; //当前工序处理结果
    public static final String FINAL_RS = "final_rs"; //当前工序合格判定结果

    /*生产工单信息*/
    public static final String MO_INFO = "mo_info"; //生产工单信息
    public static final String LBWP_INFO = "lbwp_info"; //生产进度信息
    /**
     * Holds a DataRow whose lb_stdqty and new_lbtype_code are used when batches are created
     * automatically.
     */
    public static final String WP_INFO = "wp_info"; //工序信息
    public static final String WU_INFO = "wu_info";
    public static final String DEV_INFO = "dev_info";  //设备信息
    public static final String NEXT_WP_INFO = "next_wp_info"; //下工序信息
    public static final String RELATION_WPS = "relation_wps";
    public static final String MO_TPWPS = "mo_tpwps"; // 工单中定义的工序的信息
    public static final String MO_TPSTRUS = "mo_tpstrus";
    public static final String BS_MO_TPWP = "bs_mo_tpwp";//当前工序在bs_mo_tpwp表中的对应记录
    public static final String PREV_BS_MO_TPWP = "prev_bs_mo_tpwp";//上工序信息(bs_mo_tpwp)
    public static final String IS_FIRST_WP = "is_first_wp";// 第一个工序
    public static final String CLOSE_FIRST_PIECE = "close_first_piece";// 是否关闭首件确认

    /*其他信息*/
    public static final String JOB_DT_INFO = "job_dt_info";
    public static final String JOB_INFO = "job_info";//作业处理信息
    public static final String JOB_LB_INFO = "job_lb_info";//批作业信息。
    public static final String LBWP_SUB_INFO = "lbwp_sub_info";
    public static final String LB_REPORT_INFO = "lb_report_info";

    public static final String WC_INFO = "wc_info";//班次信息
    public static final String TEAM_INFO = "team_info";//班组信息
    public static final String WC_CODE = "wc_code";//当前班次编码
    public static final String TEAM_CODE = "team_code";//当前班组编码
    public static final String NOT_CHECK_JOB = "not_check_job";//不需要检查的作业

    public static final String CONVERT_LB_LIST = "convert_lb_list";
    public static final String CONVERT_LB = "convert_lb";

    /**
     * QCTP_INFO 工序检查类型信息.
     * JOB_LIST 作业列表信息.
     * QCTP_CHECK 工序检查类型是否存在.
     */
    public static final String QCTP_INFO = "qctp_info";
    public static final String JOB_LIST = "job_list";
    public static final String QCTP_CHECK = "qctp_check";

    /**
     * MAS_WP_RS 工序报工后的结果信息
     */
    public static final String BOX_LB = "box_lb";
    public static final String ISRP_TPWP = "isrp_tpwp";
    public static final String MAS_WP_RS = "mas_wp_rs";

    /**
     * WP_QUANTITY_LIMIT 工序数量限制
     * WP_TOTAL_PQTY 工序总的数量
     */
    public static final String WP_QUANTITY_LIMIT = "wp_quantity_limit";
    public static final String WP_TOTAL_PQTY = "wp_total_pqty";
}
