package com.renvevex.ims.bs.wcs.agv.haikang;

/**
 * 海康机器人接口常量
 */
public final class HikRcsApiConstants {
    /** 创建任务接口 */
    public static final String CREATE_TASK_URL = "genAgvSchedulingTask";
    /** 继续任务接口 */
    public static final String CONTINUE_TASK_URL = "continueTask";
    /** 取消任务接口 */
    public static final String CANCEL_TASK_URL = "cancelTask";
    /** 停机接口 */
    public static final String STOP_ROBOT_URL = "stopRobot";
    /** 恢复接口 */
    public static final String RESUME_ROBOT_URL = "resumeRobot";
    /** 托盘、货位绑定接口 */
    public static final String BIND_POD_AND_BERTH_URL = "bindPodAndBerth";
    /** 托盘箱码提前绑定接口 */
    public static final String BIND_CTNR_AND_BIN_URL = "bindCtnrAndBin";
    /** 预下发任务接口 */
    public static final String PRE_SCHEDULE_TASK_URL = "genPreScheduleTask";
    /** 料箱放行接口 */
    public static final String BOX_APPLY_PASS_URL = "boxApplyPass";
    /** 任务状态查询接口 */
    public static final String QUERY_TASK_STATUS_URL = "queryTaskStatus";

    /**
     * RCS任务状态回告请求方法
     */
    public static final class CallbackMethod {
        /** 任务开始 */
        public static final String START = "start";
        /** 任务出库位 */
        public static final String OUTBIN = "outbin";
        /** 任务结束 */
        public static final String END = "end";
        /** 任务取消 */
        public static final String CANCEL = "cancel";
        /** 申请出站 */
        public static final String APPLY = "apply";
    }

    /**
     * 请求结果代码
     */
    public static final class RespResult {
        /** 执行成功 */
        public static final String SUCCESS = "0";
        /** 参数错误 */
        public static final String PARAM_ERROR = "1";
        /** 重复请求 */
        public static final String REPEAT_ERROR = "6";
        /** 其它错误 */
        public static final String OTHER_ERROR = "99";
        /** 任务不存在 */
        public static final String TASK_NOT_EXIST_ERROR = "100";
    }

    /**
     * AGV取货位类型
     */
    public static final class PositionType {
        /** 地码 */
        public static final String POSITION = "00";
        /** 货位 */
        public static final String MATERIAL_LOT = "01";
        /** 冷热策略点位 */
        public static final String STRATEGY = "02";
        /** 点位 */
        public static final String TRUCK = "03";
        /** 区域 */
        public static final String AREA = "04";
        /** 仓位（电梯点） */
        public static final String STORELOC = "05";
    }

    /**
     * 货架装卸方向
     */
    public static final class PodDir {
        /** 正面 */
        public static final String X = "0";
        /** 侧面 */
        public static final String Y = "1";
    }

    /**
     * 是否绑定
     */
    public static final class IndBind {
        /** 绑定 */
        public static final String BIND = "1";
        /** 解绑 */
        public static final String UNBIND = "0";
    }

    /**
     * CTU动作
     */
    public static final class CtuAction {
        /** 取货 */
        public static final String PICK = "1";
        /** 放货 */
        public static final String PUT = "2";
    }
}
