/*
 * Defines the codes of the SMT module as constants in nested holder classes. SelectorCode and
 * DevSysRetConts hold String keys, FedBindFlg holds a String value, and the other groups hold int
 * codes. Callers compare stored or received values against the group of the matching column.
 * Several groups give one name a different number, for example first feeding is 1 in FeedingType,
 * 5 in DevOptType and 3 in ImsExecType, so each value must be read against its own group.
 */
package com.renvevex.ims.common.util;

public class SmtColumnType {

    /**
     * Every value is its field name in lower case, and all of the keys differ from one another.
     */
    public static final class SelectorCode {

        // 钢网上机信息(smt_steel_mesh_online)
        public static final String STEEL_MESH_ONLINE_PL_CODE = "steel_mesh_online_pl_code";
        /**
         * Keys in this group share the steel_mesh_online prefix and differ only by their last
         * part.
         */
        public static final String STEEL_MESH_ONLINE_MO_CODE = "steel_mesh_online_mo_code";

        // 整卷借出
        public static final String WHOLE_LPN_BORROW_DEV_CODE_T = "whole_lpn_borrow_dev_code_t";
        /**
         * The three whole_lpn_borrow keys match the machine-type, lower-level and position codes
         * checked by SmtCheckType.WholeLpnBorrow.
         */
        public static final String WHOLE_LPN_BORROW_SUB_CODE_T = "whole_lpn_borrow_sub_code_t";
        public static final String WHOLE_LPN_BORROW_POS_CODE_T = "whole_lpn_borrow_pos_code_t";

        // 复选缺货
        public static final String SELECT_DELIVERY_CHECK_MO = "select_delivery_check_mo";
        /**
         * Keys in this group share the select_delivery_check prefix, with one for MO and one for
         * the device.
         */
        public static final String SELECT_DELIVERY_CHECK_DEV = "select_delivery_check_dev";

        // 第一次上料确认
        public static final String SELECT_FEEDER_FIRST_AFFIRM_MO = "select_feeder_first_affirm_mo";


        /** 这里全是smt_info_queue的 **/
        public static final String SMT_DEVSTATE = "smt_devstate";
        /**
         * This key and the others in this block carry the smt_ prefix.
         */
        public static final String SMT_SYSPL = "smt_syspl";
        public static final String SMT_TRAN_MTRL_QD_MO_CODE = "smt_tran_mtrl_qd_mo_code";
        public static final String SMT_TRAN_MTRL_QD_WP_CODE = "smt_tran_mtrl_qd_wp_code";
        public static final String SMT_TRAN_MTRL_QD_DEV_CODE = "smt_tran_mtrl_qd_dev_code";
        public static final String SMT_FEEDER_BIND_MO_CODE = "smt_feeder_bind_mo_code";
        public static final String SMT_FEEDER_BIND_DEV_CODE = "smt_feeder_bind_dev_code";
        public static final String SMT_FEEDER_BIND_MO_GRP_CODE = "smt_feeder_bind_mo_grp_code";
        public static final String SMT_FEEDER_BIND_MO_GRP_DEV_CODE = "smt_feeder_bind_mo_grp_dev_code";
        public static final String SMT_FIRST_FEEDING_MO_CODE = "smt_first_feeding_mo_code";
        public static final String SMT_FIRST_FEEDING_DEV_CODE = "smt_first_feeding_dev_code";
        public static final String SMT_MTRLLOCADJ_DEV_OLD = "smt_mtrllocadj_dev_old";
        public static final String SMT_PL_DEV = "smt_pl_dev";
        public static final String SMT_MO_MUINFO = "smt_mo_muinfo";


        /**
         * These board keys start a block separate from the smt_info_queue keys above.
         */
        public static final String SMT_BS_PL_AND_PHASE_CODE = "smt_bs_pl_and_phase_code";
        public static final String SMT_WP_BOARD = "smt_wp_board";
        // 指定机台和MO
        public static final String SMT_MO_BOARD = "smt_mo_board";
        /**
         * Differs from SMT_MO_BOARD only by its not_rank part, so take care to pick the right one
         * of the two.
         */
        public static final String SMT_NOT_RANK_MO_BOARD = "smt_not_rank_mo_board";
    }

    /**
     * A feeder's state runs from waiting for the machine (1) through on the machine (2) to expired
     * (3) or offline (4). State 5 is the unlocked variant of waiting.
     */
    public static class FedSlStat {
        public static final int PRE_SL = 1; // 待上机
        public static final int IS_AUTO_SL = 2; // 已上机
        public static final int EXPIRED = 3; // 过期
        public static final int IS_AUTO_OFFLINE = 4; // 下机
        public static final int UNLOCK_PRE_SL = 5; // 待上机-解除锁定
    }

    // 操作类型：0-撤站 1-上站操作
    public static class FedOptType {
        /**
         * Removal is 0 and installation is 1, so an unset int reads as removal.
         */
        public static final int FEEDER_PULL_OUT = 0;
        public static final int FEEDER_INSTALL = 1;
    }

    /*
    1 生产
    2 待机
    3 停机
    4 其他
     */
    public static class StateType {
        /**
         * Machine state runs 1–4, with OTHER as the catch-all at 4.
         */
        public static final int RUN = 1;
        public static final int WAIT = 2;
        public static final int STOP = 3;
        public static final int OTHER = 4;
    }

    public static class DevsysType {
        /**
         * These three values equal the first three SmtqueueSrc codes (1, 2, 3).
         */
        public static final int ASM_SYSTEM = 1;
        public static final int PANASONIC_CIM = 2;
        public static final int FUJI_SYSTEM = 3;
    }

    public static class PreslStat {
        /**
         * Code 3 here is labelled offline, while FedSlStat labels its code 3 as expired and puts
         * offline at 4.
         */
        public static final int PRE_SL = 1; // 未上机-待上机
        public static final int ALREADY = 2; // 已上机
        public static final int EXPIRED = 3; // 下机
    }

    public static class FedBindFlg {
        /**
         * Because this is a String, compare it with equals rather than ==.
         */
        public static final String ALL_UNBIND = "000000";
    }

    /**
     * 结转MO上机状态
     */
    public static class DevTfStat {
        /**
         * The codes run from queued (1) through producing (2) to carried over (3).
         */
        public static final int QUEUE = 1; // 排队
        public static final int PRODUCTING = 2; // 生产中
        public static final int MO_TRANED = 3; // 已结转MO
    }

    /**
     * 第三方设备传输标志
     */
    public static class EtFlag {
        /**
         * 0 and 1 both count as used, with 1 marking one pass through the flow, and 2 means
         * unavailable.
         */
        public static final int USA = 0; // 已使用
        public static final int USA_ONE = 1; // 已使用-过流程一次
        public static final int NOT_AVAILABLE = 2; // 不可用
    }

    /**
     * 消息级别对应值
     */
    public static class MsgLevel {
        /**
         * Only two levels are defined: TIP is 1 and ERROR is 2.
         */
        public static final int TIP = 1;
        public static final int ERROR = 2;
    }

    /**
     * 异常table
     */
    public static class SmtqueueType {
        /**
         * Queue row types: 1 refreshes progress and 2 carries traceability data.
         */
        public static final int UPDATE_PROG = 1; // 刷新进度
        public static final int TRACE = 2; // 追溯数据
    }

    /**
     * 上机类型
     */
    public static class FeedingType {
        /**
         * Feeding kinds run 1–6, and first feeding is 1 here, which is not the same number as in
         * DevOptType or ImsExecType.
         */
        public static int FIRST_FEEDING = 1; // 第一次上料
        public static int MTRL_FILL_UP = 2; // 补料
        public static int PCB_FEEDING = 3; // 上板
        public static int TRAY_FEEDING = 4; // 上盘纸
        public static int HAND_PUT = 5; // 手工投板
        public static int MA_FEEDING = 6; // 手插
    }

    /*
    1 ASMpack系统
    2 Panasonic CIM
    3 FUJI
    4 EUROPLACER
     */
    public static class SmtqueueSrc {
        /**
         * Codes 1–3 match DevsysType, and this group adds code 4 as a fourth source.
         */
        public static final int ASM = 1;
        public static final int PANASONIC_CIM = 2;
        public static final int FUJI = 3;
        public static final int EUROPLACER = 4;
    }

    public static final class SysIotType {
        /**
         * There are two IoT access modes, 1 and 2.
         */
        public static final int IOT_DB = 1;
        public static final int IOT = 2;
    }

    /**
     * 各种操作类型对应的值
     */
    public static final class DevOptType {
        // 物料注册
        public static final int MTRL_REG = 1;
        // 物料注册-托盘且翻转
        public static final int MTRL_REG_TRAY = 2;
        // 退料
        public static final int REG_UP = 3;
        // 退料-托盘
        public static final int REG_UP_TRAY = 4;
        // 第一次上料
        public static final int FIRST_FEEDING = 5;
        // 补料
        public static final int SMT_FILL_UP = 6;

        /*----------------------- 以下是给机台的指令 ------------------*/
        /**
         * 绑定feeder
         */
        public static final int FEEDER_BANDING = 7;

        /**
         * 解绑feeder
         */
        public static final int FEEDER_UNBANDING = 8;

        /**
         * 机台停机
         */
        public static final int STOP_EQUIP = 9;

        /**
         * 机器取料
         */
        public static final int GET_NOZZLE = 10;

        /**
         * 取对中次数及机台吸嘴
         */
        public static final int FIND_PMADC = 11;

        /**
         * 获取盘的剩余数量
         */
        public static final int GET_LPN_QTY = 12;

        /**
         * 待料直接结案
         */
        public static final int PS_UNDO = 13;

        /**
         * 清除点胶板和钢网上机信息
         */
        public static final int CLEAR_TLOC = 14;

    }

    // 1-绑定飞达 2-解绑飞达 3-第一次上料 4-补料 5-下机 6-解除料件与LPN绑定
    public static final class ImsExecType {
        /**
         * Execution kinds run 1–10; codes 7–10 extend the six listed above.
         */
        public static final int FEEDER_BANDING = 1;
        public static final int FEEDER_UNBANDING = 2;
        public static final int FIRST_FEEDING = 3;
        public static final int SMT_FILL_UP = 4;
        public static final int MTRL_OFFLINE = 5;
        public static final int LPN_UNBIND = 6;
        public static final int ONLINE_INVENTORY = 7;
        public static final int TRAN_MTRL_QD = 8;
        public static final int THIRD_TRAY_BIND = 9;
        public static final int THIRD_TRAY_UNBIND = 10;
    }

    // 执行IP的状态
    public static final class  DevExecStatus {
        /**
         * TO_BE_PERFORM is 0, so a status that was never written reads as still to be performed.
         */
        public static final int TO_BE_PERFORM = 0;
        public static final int OK = 1;
        public static final int DEV_WARN = 2;
    }

    public static final class DevSysRetConts {

        /**
         * These four keys name the code, message, data and exception of a device-system reply.
         */
        public static final String RET_CODE = "ret_code";
        public static final String RET_MSG = "ret_msg";
        public static final String RET_DATA = "ret_data";
        public static final String RET_EXCEPTION = "ret_exception";
    }

    // 停机控制方式：1-IOT盒子 2-第三方设备
    public static final class HaltCtlType {
        /**
         * The codes are 1 for the IoT box and 2 for a third-party device.
         */
        public static final int IOT_BOX = 1;
        public static final int THIRD_DEV = 2;
    }

    /**
     * 盘绑定状态
     */
    public static final class TrayBindStat {
        // 生效
        public static final int TAKE_EFFECT = 1;
        // 失效
        public static final int LOSS_EFFECT = 2;
    }

    /**
     * UNKNOW is 0, and the known ASM versions take 1 and 2.
     */
    public static final class DevSysVer {
        // 未知
        public static final int UNKNOW = 0;
        // 5.x
        public static final int ASM_5X = 1;
        // 6.x
        public static final int ASM_6X = 2;
    }

}
