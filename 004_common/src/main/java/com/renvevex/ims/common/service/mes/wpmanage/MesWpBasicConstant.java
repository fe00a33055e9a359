/*
 * String constants that name keys in the DataRow context passed between the MES work-step
 * services. Each constant's value is its own name in lower case, for example CUR_LBS is "cur_lbs".
 * Several of these keys are read and written directly as literals by MesTfWpScanService:
 * production_confirm, cur_lbs, new_lbs, lb_info, wp_info and is_lbwp_by_grp. Renaming a value here
 * therefore does not update those literal uses.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

/**
 * mes 工序基础的常量值
 */
public class MesWpBasicConstant {
    /**
     * 组织代码
     */
    public static final String ORG_CODE= "org_code";
    /**
     * 组织名称
     */
    public static final String ORG_NAME= "org_name";

    /**
     * 工序类型同工序基础页面的字段
     */
    public static final String WP_TYPE= "wp_type";

    /**
     * 生产确认
     */
    public static final String PRODUCTION_CONFIRM="production_confirm";

    /**
     * 制令
     */
    public static final String MO_CODE= "mo_code";
    /**
     * 品号
     */
    public static final String PROD_CODE= "prod_code";
    /**
     * 品名
     */
    public static final String PROD_NAME= "prod_name";


    /**
     * 阶段
     */
    public static final String PHASE_CODE= "phase_code";

    /**
     * PL编码
     */
    public static final String PL_CODE= "pl_code";

    /**
     * 工序
     */
    public static final String WP_CODE= "wp_code";

    /**
     * 工序名称
     */
    public static final String WP_NAME= "wp_name";
    
    /**
     * 撤销工序
     */
    public static final String REVOKE_WP_CODE= "revoke_wp_code";

    /**
     * 设备
     */
    public static final String DEV_CODE= "dev_code";
    /**
     * Key paired with DEV_CODE; holds the literal "dev_name".
     */
    public static final String DEV_NAME= "dev_name";

    /**
     * 工段
     */
    public static final String WU_CODE= "wu_code";
    /**
     * Key paired with WU_CODE; holds the literal "wu_name".
     */
    public static final String WU_NAME= "wu_name";

    /**
     * 面别 1.正面 2.反面
     */
    public static final String ET_SIDE= "et_side";

    /**
     * PL/轨道
     */
    public static final String TRACK_NUM= "track_num";

    /**
     * 制令类型
     */
    public static final String MO_TYPE= "mo_type";


    /**
     * 是否返工重作
     */
    public static final String IS_REWORK= "is_rework";

    /**
     * 是否重测工序
     */
    public static final String IS_RETEST_WP= "is_retest_wp";

    /**
     * 工序不良判定方式
     * 1:NG即不良 2:不良及维修：维修之后为良 3:最后测试结果：以最后一次为结果
     */
    public static final String LBWP_NG_JUDGE_TYPE = "lbwp_ng_judge_type";



    /**
     * 标签工序全部质检项目合格 true:全部质检项目合格 false:存在有质检项不合格
     */
    public static final String LBWP_QCS = "lbwp_qcs";

    /**
     * 标签工序所有返修项均修复完成 true:所有返修项均修复完成 false:存在有返修项未修复
     */
    public static final String LBWP_RPS = "lbwp_rps";
    /**
     * 返工工序编码
     */
    public static final String REWORK_TP_CODE = "rework_tp_code";

    /**
     * 标签号合集
     */
    public static final String TMP_LB_GRP= "tmp_lb_grp";

    /**
     * 标签组代码
     */
    public static final String LB_GRP= "lb_grp";


    /**
     * 当前标签信息
     */
    public static final String CUR_LBS="cur_lbs";

    /**
     * 生成新标签
     */
    public static final String NEW_LBS="new_lbs";

    /**
     * 累计的数据
     */
    public static final String ACC_LBS="acc_lbs";

    /**
     * The scan service reads this key as a DataRow and takes lb_qty from it, both as the quantity
     * new labels must cover before an auto submit and as the total that is split when labels are
     * auto-created.
     */
    public static final String LB_INFO="lb_info";

    /**
     * 是否标签组工序
     */
    public static final String IS_LBWP_BY_GRP= "is_lbwp_by_grp";

    /**
     * 是否清除标签组--标识是否为标签组工序
     */
    public static final String IS_CLEAR_LBGRP= "is_clear_lbgrp";

    /**
     * 标签组
     */
    public static final String LBS_GRP= "lbs_grp";

    /**
     * 标签组
     */
    public static final String LBS_BY_GRP= "lbs_by_grp";

    /**
     * 标签组其他标签
     */
    public static final String GRP_OTHER_LBS= "grp_other_lbs";

    /**
     * This key and the five below share the lb_track_wp_info / spare_lbtrack_lb_info naming, with
     * prev and next prefixes; their values follow the same lower-case rule as every other key
     * here.
     */
    public static final String PREV_LB_TRACK_WP_INFO= "prev_lb_track_wp_info";

    public static final String PREV_SPARE_LBTRACK_LB_INFO= "prev_spare_lbtrack_lb_info";

    public static final String SPARE_LBTRACK_LB_INFO= "spare_lbtrack_lb_info";

    public static final String NEXT_SPARE_LBTRACK_LB_INFO= "next_spare_lbtrack_lb_info";

    public static final String NEXT_LB_TRACK_WP_INFO= "next_lb_track_wp_info";

    public static final String LB_TRACK_WP_INFO= "lb_track_wp_info";

    /**
     * mes_mo_lbtimes 信息
     */
    public static final String MES_MO_LBTIMES= "mes_mo_lbtimes";
    /**
     * Holds the literal "wp_rs"; FINAL_RS below follows the same pattern.
     */
    public static final String WP_RS= "wp_rs";
    public static final String FINAL_RS= "final_rs";

    /**
     * MO_INFO, LBWP_INFO, WP_INFO, WU_INFO and DEV_INFO are context keys. The scan service reads
     * wp_info as a DataRow for lb_stdqty and new_lbtype_code when it auto-creates labels.
     */
    public static final String MO_INFO= "mo_info";
    public static final String LBWP_INFO= "lbwp_info";
    public static final String WP_INFO= "wp_info";
    public static final String WU_INFO= "wu_info";
    public static final String DEV_INFO= "dev_info";
    /**
     * Key whose value is "next_wp_info"; RELATION_WPS on the next line holds "relation_wps".
     */
    public static final String NEXT_WP_INFO= "next_wp_info";
    public static final String RELATION_WPS= "relation_wps";
    //制令品号的所有工序
    public static final String MO_TPWPS= "mo_tpwps";
    //制令品号的所有工序的STRU节点
    public static final String MO_TPSTRUS= "mo_tpstrus";
    //制令品号给定工序后续节点的工序
    public static final String BS_MO_TPWP= "bs_mo_tpwp";
    //制令品号给定工序前序节点的工序
    public static final String PREV_BS_MO_TPWP= "prev_bs_mo_tpwp";


    /**
     * 是否首件确认工序
     */
    public static final String IS_FIRST_WP= "is_first_wp";

    //关闭首件 y:关闭    n:未关闭
    public static final String CLOSE_FIRST_PIECE= "close_first_piece";

    /**
     * 作业区信息
     */
    public static final String WC_INFO= "wc_info";

    /**
     * 班组信息
     */
    public static final String TEAM_INFO= "team_info";

    /**
     * 工序提交源类型  1:PDA提交  2:PC提交
     */
    public static final String LBWP_SRC_TYPE= "lbwp_src_type";


    /**
     * 制令标签类型属性
     */
    public static final String MES_MO_LB_TP_ATTR = "mes_mo_lb_tp_attr";
}
