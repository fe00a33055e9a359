package com.renvevex.ims.bs.util;

/**
 * Nested constant holder classes for status, type, and option codes.
 */
public final class BsColumnType
{
    /**
     * Every constant in these nested classes is a compile-time int or String constant, so javac
     * copies its value into each class that reads it. Changing a value means rebuilding the
     * callers. The groups reuse the same small numbers as plain ints, so nothing at compile time
     * stops a value from one group being passed where another is expected. SUCCESS is 0, so an int
     * result that was never set reads as success.
     */
    public static final class ResultCode
    {
        public final static int SUCCESS = 0;// '成功'
        public final static int FAILED =  1;// '失败'
    }

    public static final class JarLoadStat
    {
        public final static int NOT_LOADED =  1; //未加载
        public final static int LOADED =  2; //已加载
    }

    public static final class LocdecObjType
    {
        public final static int PROD = 1; //货品
        public final static int MO = 2; //工单
    }

    public static final class DataTransType
    {
        public final static int DATA_CHECK_SYNC_SAVE_SYNC = 1; // 同步校验, 同步存盘
        public final static int DATA_CHECK_SYNC_SAVE_ASYNC = 2;// 同步校验, 异步存盘
        public final static int DATA_CHECK_ASYNC_SAVE_ASYNC = 3; // 异步校验, 异步存盘
    }

    /**
     * 0 is a real mode here, not an unset marker, so an int left at its default selects
     * MO_T_QTY_LOCAL_FROM_DEV.
     */
    public static final class SmtSubqtyType
    {
        public final static int MO_T_QTY_LOCAL_FROM_DEV = 0; ///< 减少SMT本地缓存的工单下线数, 这时SMT本地缓存中的工单跟踪数量(<tot_qty>)将会在原来的基础上减去这个数量({mo_t_qty})
        public final static int MO_T_QTY_FROM_WP = 1; ///< 减少缓存在全局数据中的工单跟踪数量, 一般会在SMT本地缓存没有此工单时, 从此处获取工单跟踪数量
        public final static int MO_T_QTY_LOCAL_FROM_WP = 2; ///< 更新SMT本地缓存中工单的数量, 将会在SMT本地缓存中跟踪的数量基础上减去这个数量({mo_t_qty})(货品跟工单一样)
    }

    /**
     * 0 = unknown, 1 = pass, 2 = NG is the same scale as ClRs and SplItemRs.
     */
    public static final class EmpExamRt
    {
        public final static int UNKNOWN = 0;   // 未知
        public final static int PASS = 1; // 通过
        public final static int NG = 2;   // 失败
    }

    /**
     * ING is 0, so an exam whose state was never set reads as still in progress.
     */
    public static final class EmpExamStat
    {
        public final static int ING = 0;   ///考试中
        public final static int SUBMITTED = 1; ///已交卷
        public final static int CHECKED = 2;   ///已批改
    }

    public static class ExamSrcType
    {
        public final static int MANUAL = 1; ///<手工录入
        public final static int OTHER = 2;  ///<其他
    }

    /**
     * The combined codes join two single codes with an underscore, old-batch print first.
     * "olp_cnl" is OLD_LPN_PRINT + "_" + COLLECT_NEW_LPN, and "olp_acnlp" is OLD_LPN_PRINT + "_" +
     * AUTO_CREATE_NEW_LPN_PRINT. They are written as literals, so a change to a single code must
     * be repeated in the combined ones by hand. Compare with equals.
     */
    public static class SeqLpnSplitModel // 流水批次拆批模型
    {
        public final static String AUTO_CREATE_NEW_LPN_PRINT = "acnlp"; ///<自动创建新批次并打印
        public final static String OLD_LPN_PRINT_AND_AUTO_CREATE_NEW_LPN_PRINT = "olp_acnlp"; ///<旧批次打印并自动创建新批次并打印
        public final static String COLLECT_NEW_LPN = "cnl"; ///<手工录入新批次号
        public final static String OLD_LPN_PRINT_AND_COLLECT_NEW_LPN = "olp_cnl"; ///<旧批次打印并手工录入新批次号
        public final static String OLD_LPN_PRINT = "olp";   ///<旧批次打印
    };

    public static class TemplateType
    {
        public final static int EMAIL = 1; ///<Email
        public final static int WECHAT = 2; ///<微信
        public final static int DINGTALK = 3;   ///<钉钉
        public final static int WECHAT_ENTERPRISE = 4; ///<企业微信
    }

    public static final class SpcDataType // (SPC 数据类型)
    {
        public final static int VARIABLE = 1; // 计量型数据(variable)
        public final static int COUNTING = 2; // 计数型数据(counting)
    }

    public static final class SpecType // (SPC 规格类型)
    {
        public final static int BILATERAL = 1; // 双边规格 Bilateral
        public final static int UNILATERAL_UPPER = 2; // 单边规格 Unilateral Upper
        public final static int UNILATERAL_LOWER = 3; // 单边规格 Unilateral Lower
    }

    public static final class SampMethod
    {
        public final static int CONTINUOUS = 1; ///< 连续抽样
        public final static int RANDOM = 2; ///< 随机抽样
    }

    public static final class CrtCcType
    {
        public final static int MEAN_RANGE_CHART = 1; ///< 平均值-极差图
        public final static int MEAN_STD_CHART = 2; ///< 平均值-标准差图
        public final static int MEDIAN_RANGE_CHART = 3; ///< 中位值-极差图
        public final static int SINGLE_MOV_RANGE_CHART = 4; ///< 单值-移动极差图
        public final static int BAD_RATE_CHART = 5; ///< 不良率(p图)
        public final static int BAD_COUNT_CHART = 6; ///< 不良数(np图)
        public final static int DEFECT_COUNT_CHART = 7; ///< 缺陷数(c图)
        public final static int UNIT_DEFECT_COUNT_CHART = 8; ///< 单位产品缺陷数(u图)
    }

    /**
     * 0 is a real source here (the product station parameters), not an unset marker.
     */
    public static final class LbwpDpartDtsrc
    {
        public final static int PROD_WP_PARAM = 0; ///< 货品标准工站标准参数
        public final static int BASE_WP_PARAM = 1; ///< 平台管控工站标准参数
        public final static int MO_WP_PARAM = 2; ///< 工单工站标准参数
    }

    /**
     * Codes 1 to 8 match CrtCcType one for one, and this class adds 0 for unknown. Change both
     * together, or values passed between them will name different charts.
     */
    public static final class CcType
    {
        public final static int UNKNOWN = 0; ///< UNKNOWN

        public final static int MEAN_RANGE_CHART = 1; ///< 平均值-极差图
        public final static int MEAN_STD_CHART = 2; ///< 平均值-标准差图
        public final static int MEDIAN_RANGE_CHART = 3; ///< 中位值-极差图
        public final static int SINGLE_MOV_RANGE_CHART = 4; ///< 单值-移动极差图
        public final static int BAD_RATE_CHART = 5; ///< 不良率(p图)
        public final static int BAD_COUNT_CHART = 6; ///< 不良数(np图)
        public final static int DEFECT_COUNT_CHART = 7; ///< 缺陷数(c图)
        public final static int UNIT_DEFECT_COUNT_CHART = 8; ///< 单位产品缺陷数(u图)
    }

    /**
     * Grades run upward from A = 1 to E = 5, and 0 is unknown.
     */
    public static final class SpcGrade
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int A = 1; ///< A级
        public final static int B = 2; ///< B级
        public final static int C = 3; ///< C级
        public final static int D = 4; ///< D级
        public final static int E = 5; ///< E级
    }

    /**
     * SpcResult, RuleResult and OnlinelocStat share 0 = unknown, 1 = normal, 2 = EXEC. CmtaStat
     * and CcntStat extend the same scale with 3 and 4.
     */
    public static final class SpcResult
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
    }

    public static final class CmtaStat
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
        public final static int YES_HAND = 3; ///< 已处理
        public final static int CHECKED = 4; ///< 已确认
    }

    /**
     * COMBINED_DATA is 0, so a zeroed field selects combined data.
     */
    public static final class CmtaSubType
    {
        public final static int COMBINED_DATA = 0; ///< 组合数据
        public final static int MEAN_VALUE = 1; ///< 平均值
        public final static int DIFFERENCE_VALUE = 2; ///< 差值
    }

    public static final class RuleResult
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
    }

    /**
     * Numbering starts at 1 with no unknown value, so YES_HAND is 2 and CHECKED is 3. CmtaStat and
     * CcntStat use 3 and 4 for those names, and 2 there is EXEC.
     */
    public static final class CexceStat
    {
        public final static int NO_HAND = 1; ///< 待处理
        public final static int YES_HAND = 2; ///< 已处理
        public final static int CHECKED = 3; ///< 已确认
        public final static int ALREADY_OUT = 4; ///< 已离站
    }

    public static final class CexceMethod
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int DIR_HAND = 1; ///< 人工处理
        public final static int EXC_TRIG = 2; ///< 异常触发
    }

    public static final class SumSpecsType
    {
        public final static int PACK_COUNT = 0; ///< 容器规格数量
        public final static int STOCK_COUNT = 1; ///< 库存规格数量
    }

    public static final class OnlinelocType
    {
        public final static int FIX_LOC = 1; ///< 固定车位线机
        public final static int SMART_LOC = 2; ///< 智能车位线机
    }

    public static final class OnlinelocStat
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
    }

    public static final class CcntStat
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
        public final static int YES_HAND = 3; ///< 已处理
        public final static int CHECKED = 4; ///< 已确认
    }

    public static class TsStat{
        public final static int TS_STAT_START = 1; ///< 计划状态
        public final static int TS_STAT_ING = 2;   ///< 在途状态
        public final static int TS_STAT_OVER = 3;  ///< 完成状态
        public final static int TS_STAT_EVEN = 4;  ///挂起
    }

    public static final class LayerType// 层别类型
    {
        public final static int MONO_LAYER = 1; //单层
        public final static int MYULTI_LAYER = 2; //多层
    }

    /**
     * COMMON is 0, so an unset int reads as an ordinary product rather than as no type.
     */
    public final static class ProdType
    {
        public final static int COMMON = 0; //    普通
        public final static int HARD_BOARD = 1; //   硬板
        public final static int SOFT_BOARD = 2; //  软板
        public final static int CARRIER_BOARD = 3; //载板
        public final static int CAR = 4; //        车板
        public final static int MEDICAL = 5; //     医疗
        public final static int MILITARY = 6; //   军品
    }

    public final static class ProdIptDegree
    {
        public final static int NORMAL = 1; //普通产品
        public final static int EMPHASIS = 2; //重点产品
        public final static int EXTREME_EMPHASIS = 3;  //超重点产品
    };

    public final static class WpProperty
    {
        public final static int NORMAL = 1;
        public final static int OPEN_THE_MATERIAL =  2;  //开料 '
        public final static int INNER_PRE_TREATMENT =  3; //内层前处理 '
        public final static int BROWNING =  4; //        '棕黑化 '
        public final static int PRESTACK =  5; //        '压膜 ' 预叠
        public final static int CHARACTER =  6; //     '文字 ' 曝光（丝印）
        public final static int MOLDING =  7; //         '成型 '
        public final static int PACK  =   8; //   '包装 '
        public final static int AOI  =  9; //        'AOI '
        public final static int DRILL =         10; // '钻孔 '
        public final static int VRS =       11; //     'VRS '
        public final static int ELECTRICAL_MEASUREMENT = 12; // '电测 '
        public final static int PRESS = 13; //'压板 ' 层压
        public final static int INNER_EXPOSURE = 14; //'内层曝光 '
        public final static int OUTER_EXPOSURE = 15; //'外层曝光 ' / 曝光（抗蚀/线路）
        public final static int SOLDER_RESISTANCE = 16; //'绿油 ' / 防焊阻焊(线路)
        public final static int ELECTROPLATING = 17; //   '电镀 ' /
        public final static int SUNK_COPPER = 18; //      '沉铜 ' /
    }

    /**
     * CycleOpport, GkOpport, DrillOpport, FlatOpport, PpOpport, PlateOpport and MfDateOpport all
     * use 0 to 4 in the same order. PcbWpStat matches 1 to 4 but uses 0 for queued instead of
     * undefined.
     */
    public static final class CycleOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class GkOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class DrillOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class MoldType
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int BS_MO = 1; ///< 工单
        public final static int SET = 2; ///< 联
        public final static int PCS = 3; ///< 片
    }

    /**
     * SET and PCS have the same values as in MoldType, but 1 is PNL here and a work order there.
     */
    public static final class BalanceUnit
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int PNL = 1; ///< PNL
        public final static int SET = 2; ///< 联
        public final static int PCS = 3; ///< 片
    }

    public static final class StackType
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int LARGE_TO_SMALL = 1; ///< 大下小上
        public final static int SMALL_TO_LARGE = 2; ///< 小下大上
    }

    public static final class FlatOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class PpOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class PlateOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class MfDateOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class MixturePattern
    {
        public final static int BAN_MIX_MO = 1; ///< 禁止混装_Mo
        public final static int MIX_PROD = 2; ///< 混装(按货品)
        public final static int MIX_RECIPE = 3; ///< 混装(按药水配方)
    }

    public static final class WpFlowPattern
    {
        public final static int MO = 1; ///< Mo
        public final static int LB = 2; ///< Lb
        public final static int COUNT = 3; ///< 按数量
    }

    public static final class SneakOpport
    {
        public final static int UNALLOWED = 1; ///< 不允许
        public final static int SAME_PRODUCT = 2; ///< 同货品
        public final static int FREEDOM = 3; ////< 自由产品
    }

    public static final class TraceType // 跟踪类型
    {
        public final static int MO = 1; ///< MO
        public final static int LABEL = 2; ///< LABEL
        public final static int NUM = 3; ///< 按数量
    }

    /**
     * NUM is 2 here but 3 in TraceType, so the shared name does not mean a shared value.
     */
    public static final class CapacityType
    {
        public final static int NOT_CONTROL = 0; ///< 不受控制
        public final static int DAY = 1; ///< 按日产能
        public final static int NUM = 2; ///< 按数量
    }

    public static final class FirstCreateWay
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int MO = 1; ///< 按工单
        public final static int PROD = 2; ///< 按货品
    }

    public static final class FirstType
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int SINGLE = 1; ///< 单跟
        public final static int MULTIPLE = 2; ///< 双跟(多跟)
    }

    /**
     * These values are the same as FirstCreateWay, 0 to 2 in the same order.
     */
    public static final class FqcCreateWay
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int MO = 1; ///< 按工单
        public final static int PROD = 2; ///< 按货品
    }

    public static final class OlHz
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int MONTH = 1; ///< 月
        public final static int WEEK = 2; ///< 周
        public final static int DAY = 3; ///< 日
        public final static int CUSTOM = 4; ///< 自定义
    }

    /**
     * Monday is 1 and Sunday 7, and 0 is kept for unset.
     */
    public static final class WeekDay
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int MONDAY = 1; ///< 周一
        public final static int TUESDAY = 2; ///< 周二
        public final static int WEDNESDAY = 3; ///< 周三
        public final static int THURSDAY = 4; ///< 周四
        public final static int FRIDAY = 5; ///< 周五
        public final static int SATURDAY = 6; ///< 周六
        public final static int SUNDAY = 7; ///< 周日
    }

    /**
     * Only two events are listed here, and they take 1 and 2 rather than the 3 and 4 they hold in
     * CycleOpport and the other *Opport classes. Here 0 means no notice, not undefined.
     */
    public static final class NotifyOpport
    {
        public final static int NOT_NOTIFY = 0; ///< 不通知
        public final static int QUIT_MACHINE = 1; ///< 结束作业
        public final static int ROLL_OUT = 2; ///< 离站
    }

    public static final class FirstInspectScope
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int BS_MO = 1; ///< 工单
        public final static int PRODAUCT = 2; ///< 货品
        public final static int SHIFT = 3; ///< 班别
    }

    public static final class FirstInspectType
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int DYNAMIC = 1; ///< 动态
        public final static int STATIC = 2; ///< 静态
    }

    /**
     * Values 0 to 2 match FirstInspectScope and IpqcScope. Only FirstInspectScope goes on to SHIFT
     * = 3.
     */
    public static final class FqcType
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int BS_MO = 1; ///< 工单
        public final static int PRODAUCT = 2; ///< 货品
    }

    public static final class IpqcScope
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int BS_MO = 1; ///< 工单
        public final static int PRODAUCT = 2; ///< 货品
    }

    public static final class IpqcGenre
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int HOUR = 1; ///< 按小时
        public final static int DAY = 2; ///< 按天
        public final static int CUSTOM = 3; ////< 自定义
    }

    public static final class YieldDim
    {
        public final static int ORDER = 1; ///< 订单
        public final static int BS_MO = 2; ///< 工单
    }

    public final static class ComponentType
    {
        public final static int DEVICE = 1; ///< 设备
        public final static int DEVICE_GROUP = 2; ///< 设备组
        public final static int PL = 3; ///< 产线
    }

    /**
     * These codes are strings, so compare them with equals, not ==. Their order also differs from
     * the int *Opport classes. Here ROLL_OUT is "2" and LOG_MACHINE "3", while CycleOpport has
     * LOG_MACHINE = 2 and ROLL_OUT = 4. Turning CycleOpport.ROLL_OUT into text gives "4", which
     * means QUIT_MACHINE here.
     */
    public final static class AllowExecAction
    {
        public final static String ROLL_IN = "1"; ///< 进站前
        public final static String ROLL_OUT = "2"; ///< 离站前
        public final static String LOG_MACHINE = "3"; ///< 开始作业前
        public final static String QUIT_MACHINE = "4"; ///< 结束作业前
    }

    public static final class NgItemType // 不良项类型
    {
        /**
         * SCRAP is 0, so an int field left at its default reads as scrap rather than as an
         * ordinary defect.
         */
        public final static int SCRAP = 0; ///< 报废
        public final static int BAD = 1; ///< 不良
    }

    public static final class PcbMtrlType
    {
        public final static int NONE = 0; ///< 无
        public final static int PP = 1; ///< PP
        public final static int COPPER_FOIL = 2; ///< 铜箔
        public final static int BOARD = 3; ///< 板料
        public final static int INK = 4; ///< 墨水
        public final static int RESIN = 5; ///< 树脂
        public final static int DRY_FILM = 6; ///< 干膜
        public final static int SPACER_BOARD = 7; ///< 垫板
        public final static int ALUMINUM_SHEET = 8; ///< 铝片
        public final static int CHEMICAL_SOLUTION = 9; ///< 药水
        public final static int COPPER_BALL = 10; ///< 铜球
        public final static int GOLD_POWDER = 11; ///< 金粉
        public final static int COPPER_POWDER = 12; ///< 铜粉
        public final static int GOLD_SALT = 13; ///< 金盐
    }

    public static final class PpUnit
    {
        public final static int SHEET = 1; ///< 张/片
        public final static int ROLL = 2; ///< 卷
    }

    public static final class DryExUnit
    {
        public final static int HOUR = 1; ///< 小时
        public final static int YEAR = 2; ///< 年
    }

    public static final class PlsMtrlType
    {
        public final static int UC = 0; ///< Uc
        public final static int RS = 1; ///< Rs
        public final static int CM = 2; ///< Cm
        public final static int RM = 3; ///< Rm
    }

    public static final class PlsMtType
    {
        public final static int GENERAL = 0; ///< 通用
        public final static int TWO_COLOR = 1; ///< 双色机
        public final static int MULTI_CAVITY = 2; ///< 多穴机
    }

    public static final class RpbType
    {
        public final static int PROD = 1; ///< 生产
        public final static int QA = 2; ///< 品管
        public final static int PROJECT = 3; ///< 研发
    }

    public static final class PlsOm
    {
        public final static int MANUAL = 0; ///< 手动
        public final static int SEMI_AUTOMATIC = 1; ///< 半自动
        public final static int FULL_AUTOMATIC = 2; ///< 全自动
    }

    public static final class PlsMdType
    {
        public final static int SINGLE_COLOR = 1; ///< 单色
        public final static int DUAL_COLOR = 2; ///< 双色
    }

    public static final class LbruleRange
    {
        public final static int CURRENT = 0; ///< 当前
        public final static int PRODUCT_BATH = 1; ///< 同货品同槽
    }

    /**
     * This uses the same 1 to 4 as the other *Opport classes but has no 0, so zero is not a member
     * of this set.
     */
    public static final class CollectOpport
    {
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class CollectType
    {
        public final static int STR = 1; ///< 字符串
        public final static int DATE_TIME = 2; ///< 日期时间
        public final static int NUMBER = 3; ///< 整数
    }

    /**
     * Stages run 0 to 3 in the order listed, and PREPARE is 0, so a zeroed field reads as just
     * collected.
     */
    public static class ClStat
    {
        public final static int PREPARE = 0; ///< 刚采集数据
        public final static int TSPLING = 1; ///< 已分选
        public final static int INSEPECTING = 2; ///< 质检中
        public final static int INSEPECTED = 3; ///< 已完成
    }

    public static class ClRs
    {
        public final static int UNKNOWN = 0; ///< 未定义
        public final static int PASS = 1; ///< 通过
        public final static int NG = 2; ///< 不通过
    }

    public static class SplItemRs
    {
        public final static int UNKNOWN = 0; ///< 未定义
        public final static int PASS = 1; ///< 通过
        public final static int NG = 2; ///< 不通过
    }

    /**
     * Here 0 means waiting for work, and it is not an undefined value as in the *Opport classes.
     */
    public static class PcbWpStat
    {
        public final static int QUEUE = 0; ///< 待作业
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class WpOutType
    {
        public final static int NORMAL = 1; ///< 正常出货
        public final static int REWORK = 2; ///< 返工返品
    }

    public static final class AttrMode
    {
        public final static int UNKNOWN = 0;
        public final static int ATTR_RECORD = 1; ///< 仅记录
        public final static int NG_CANT_FLOW = 2; ///< NG不能流转
        public final static int NG_TRIGGER_EXCE = 3; ///< NG触发异常
        public final static int NG_PASS_AND_EXCE = 4; ///< NG流转并异常
    }

    /**
     * The values are compared as text and the match is case sensitive, so "general" does not equal
     * GENERAL.
     */
    public static final class IotGmdataSavaType
    {
        public final static String GENERAL = "GENERAL"; ///< 普通存储方式
        public final static String STANDARD = "STANDARD"; ///< 标准存储方式
    }

    /**
     * 0 is UNKNOW, not the corner noted as the default, so a zeroed field does not mean
     * LOWER_RIGHT.
     */
    public static class DevTrayPsp
    {
        public final static int UNKNOW = 0; ///< 未知
        public final static int LOWER_RIGHT = 1; ///< 右下角(默认)
        public final static int UPPER_RIGHT = 2; ///< 右上角
        public final static int UPPER_LEFT = 3; ///< 左上角
        public final static int LOWER_LEFT = 4; ///< 左下角
    }

    /**
     * 0 is UNKNOW, so a zeroed field does not mean MOVE_TO_Y even though that direction is noted
     * as the default.
     */
    public static class DevTrayFd
    {
        public final static int UNKNOW = 0; ///< 未知
        public final static int MOVE_TO_Y = 1; ///< Y方向(默认)
        public final static int MOVE_TO_X = 2; ///< X方向
    }
}
