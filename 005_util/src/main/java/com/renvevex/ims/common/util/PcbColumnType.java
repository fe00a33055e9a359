/*
 * Groups integer and string code constants into nested holder classes, one class per kind of code,
 * so callers write a value as PcbColumnType.Group.NAME. Nothing here holds state or logic, and
 * every field is a static final compile-time constant. Java copies such a value into each class
 * that uses it when that class is compiled, so a change here reaches a caller only after the
 * caller is recompiled. Each group is its own numbering space, and the same name often carries
 * different numbers in different groups. The codes are plain ints rather than enums, so nothing
 * here rejects a number outside a group's range.
 */
package com.renvevex.ims.common.util;

public class PcbColumnType {
    /**
     * Each selector code is the lowercase form of its constant name, and the VI_ names give codes
     * starting with vi_. String.equals is case-sensitive, so the exact spelling of a code matters.
     */
    public static final class SelectorCode {
        public static final String PCB_WS = "pcb_ws";
        public static final String PCB_WS_DT = "pcb_ws_dt";
        public static final String PCB_DEV_GROUP = "pcb_dev_group";
        public static final String PCB_WP_FACTOR = "pcb_wp_factor";
        public static final String PCB_PROD_LAYER = "pcb_prod_layer";
        public static final String PCB_COMPONENT_TYPE = "pcb_component_type";
        public static final String PCB_WARN_TASK = "pcb_warn_task";
        public static final String VI_PCB_PROD = "vi_pcb_prod";
        public static final String VI_PCB_MTRL = "vi_pcb_mtrl";
        public static final String VI_PCB_PROD_VER = "vi_pcb_prod_ver";
        public static final String VI_PCB_PROD_LAYER = "vi_pcb_prod_layer";
        public static final String PCB_VAT = "pcb_vat";
        public static final String PCB_MEDIC_CHECK = "pcb_medic_check";
        public static final String PCB_HOLD_HD = "pcb_hold_hd";
        public static final String PCB_CYCLE = "pcb_cycle";
        public static final String PCB_PROD_PARAM = "pcb_prod_param";
        public static final String PCB_PROD_COMBINE = "pcb_prod_combine";
        public static final String PCB_PROD_MI = "pcb_prod_mi";
        public static final String PCB_PROD_MI_PARAM = "pcb_prod_mi_param";
        public static final String PCB_PROD_MI_MTOOL = "pcb_prod_mi_mtool";
        public static final String VI_PCB_WP = "vi_pcb_wp";
        public static final String PCB_BOM = "pcb_bom";
        public static final String PCB_BOM_MTRL = "pcb_bom_mtrl";
        public static final String PCB_PROD_MI_POST = "pcb_prod_mi_post";
        public static final String PCB_PROD_MI_TP_CODE = "pcb_prod_mi_tp_code";
        public static final String PCB_WP_CHECK = "pcb_wp_check";
        public static final String PCB_PHY_CHECK = "pcb_phy_check";
        public static final String PCB_PHY_CHECK_PRJ = "pcb_phy_check_prj";
        public static final String PCB_PROD_POS_HD = "pcb_prod_pos_hd";
        public static final String PCB_SL_APPLY = "pcb_sl_apply";
        public static final String PCB_RL_APPLY = "pcb_rl_apply";
        public static final String PCB_WP_RESTRAIN = "pcb_wp_restrain";
        public static final String PCB_WP_RESTRAIN_DT = "pcb_wp_restrain_dt";
        /**
         * pcb_wp is a prefix of pcb_wp_factor, pcb_wp_check, pcb_wp_restrain and
         * pcb_wp_restrain_dt, so only a whole-string comparison tells these codes apart.
         */
        public static final String PCB_WP = "pcb_wp";
        public static final String PCB_SO = "pcb_so";
        public static final String PCB_SO_PLAN = "pcb_so_plan";
        public static final String PCB_MEDIC_HD = "pcb_medic_hd";
        public static final String PCB_MEDIC_PRJ = "pcb_medic_prj";
        public static final String PCB_MEDIC_MO = "pcb_medic_mo";
        public static final String PCB_PHY_HD = "pcb_phy_hd";
        public static final String PCB_PHY_DT = "pcb_phy_dt";
        public static final String PCB_QC_HD = "pcb_qc_hd";
        public static final String PCB_QC_HD_OL = "pcb_qc_hd_ol";
        public static final String PCB_QC_PRJ = "pcb_qc_prj";
        public static final String PCB_NCN = "pcb_ncn";
        public static final String PCB_NCN_MO = "pcb_ncn_mo";
        public static final String PCB_NCN_REASON = "pcb_ncn_reason";
        public static final String PCB_NCN_PLAN = "pcb_ncn_plan";
        public static final String PCB_NECK = "pcb_neck";
    }

    /**
     * BS_MO is 1 here, as it is in WarnType and HoldType, but it is 2 in YieldType. A BS_MO value
     * is therefore only meaningful together with its group.
     */
    public static final class SchedType {
        public static final int BS_MO = 1;                  //生产单元
        public static final int VEHICLES = 2;              //车组
    }

    /**
     * Codes run from 1 to 10 with no gaps and no value repeated.
     */
    public static final class SchedFactor {
        public static final int DELIVERY_DAY = 1;                  //交货天数
        public static final int REMAINING_TIME = 2;                     //剩余时间
        public static final int STATE_OF_EMERGENCY = 3;               //缓急状态
        public static final int PRODUCT = 4;                //产品
        public static final int COMPRESSION_PROGRAM = 5;              //压程
        public static final int DRY_FILM = 6;                //干膜
        public static final int RECIPE = 7;               //配方
        public static final int SAMPLE = 8;                //样品
        public static final int SUPPORTING_FACILTIES = 9;                //配套设施
        public static final int PRINTING_INK = 10;                //绿油
    }

    /**
     * UNDEFINED takes 0, which is also the default of an unassigned int field, so such a field
     * reads as UNDEFINED. The real types are 1 to 3.
     */
    public static final class RecipeType {
        public static final int UNDEFINED = 0;                 //未定义
        public static final int SPEED = 1;                 //速度
        public static final int CURRENT_DENSITY = 2;                 //电流密度
        public static final int PLATED_AREA = 3;                 //电镀面积
    }

    public static final class WarnType {
        public static final int BS_MO = 1;                  //单元预警
        public static final int PROD = 2;                  //产品预警
    }

    /**
     * SlStat and RlStat use the same 0, 1 and 2 under the same names, and only this group adds
     * CLOSED as 3.
     */
    public static class AuditStat {
        public static final int ING = 0;
        public static final int SUBMITTED = 1;
        public static final int CHECKED = 2;
        public static final int CLOSED = 3;
    }

    /**
     * These values line up with the nonzero StartType codes: ONE_HOUR 1 matches
     * ONE_HOUR_INSPECTION 1, FOUR_HOURS 2 matches FOUR_HOUR_INSPECTION 2, WEEK 3 matches
     * WEEKLY_INSPECTION 3 and CUSTOM 4 matches CUSTOM_INSPECTION 4. StartType adds MANUAL as 0.
     */
    public static class CheckHz {
        public static final int ONE_HOUR = 1;
        public static final int FOUR_HOURS = 2;
        public static final int WEEK = 3;
        public static final int CUSTOM = 4;
    }

    /**
     * Monday is 1 through Sunday 7, the same numbering as java.time.DayOfWeek.getValue(), so
     * DayOfWeek.of(WeekDay.FRIDAY) gives FRIDAY. UNDEFINED (0) falls outside that range, and
     * DayOfWeek.of throws DateTimeException for it.
     */
    public static class WeekDay {
        public static final int UNDEFINED = 0;
        public static final int MONDAY = 1;
        public static final int TUESDAY = 2;
        public static final int WEDNESDAY = 3;
        public static final int THURSDAY = 4;
        public static final int FRIDAY = 5;
        public static final int SATURDAY = 6;
        public static final int SUNDAY = 7;
    }

    /**
     * Codes run from 0 to 24 with OTHER at 0. Several names recur in NcnSrc under other numbers:
     * FIRST_INSPECT is 5 here but 6 there, and IOT is 17 here but 5 there. A hold source int
     * cannot be reused as an NCN source.
     */
    public static class HoldSrc {
        public static final int OTHER = 0;
        public static final int MANUAL = 1;
        public static final int DEV_CHECK = 2;
        public static final int DEV_MAINTAIN = 3;
        public static final int CALL_REPAIR = 4;
        public static final int FIRST_INSPECT = 5;
        public static final int LAST_INSPECT = 6;
        public static final int IN_INSPECT = 7;
        public static final int OUT_INSPECT = 8;
        public static final int FQC_INSPECT = 9;
        public static final int WP_TIME_CONTROL = 10;
        public static final int REWORK = 11;
        public static final int PHYSICS_CHECK = 12;
        public static final int CHEMISTRY_CHECK = 13;
        public static final int STOP_LINE = 14;
        public static final int WP_COLLECT = 15;
        public static final int PROCESS_INSPECT = 16;
        public static final int IOT = 17;
        public static final int STOCK_REWORK = 18;
        public static final int LOW_YIELD = 19;
        public static final int NCN = 20;
        public static final int DEV_OFF = 21;
        public static final int FORCED_DISMOUNTING = 22;
        public static final int DEV_INSPECT = 23;
        public static final int SPC = 24;
    }

    /**
     * Codes run from 1 to 5, and no type uses 0.
     */
    public static class HoldType {

        public static final int BS_MO = 1;
        public static final int DEV = 2;

        public static final int PROD = 3;
        public static final int CYCLE = 4;
        public static final int LABEL = 5;
    }

    public static class MiParamType {
        public static final int CHAR = 1;
        public static final int DATE = 2;
        public static final int NUM = 3;
    }
    /**
     * BS_MO is 2 here, not 1 as in SchedType, WarnType and HoldType.
     */
    public static class YieldType {
        public static final int ORDER = 1;
        public static final int BS_MO = 2;
    }

    public static class MiParamProperty {
        public static final int COMMON = 1;
        public static final int STACKUP_NUM = 2;
        public static final int PRESSING_PROGRAM = 3;
        public static final int PROGRAM_ADDRESS = 4;
        public static final int ELECTROPLATING_UNIFORMITY = 5;
    }

    /**
     * UNDEFINED is 0, so an unassigned int field reads as neither PTH nor NPTH.
     */
    public static class DrillType {
        public static final int UNDEFINED = 0;  //未定义
        public static final int PTH = 1;
        public static final int NPTH = 2;
    }

    public static class MixturePattern {
        public static final int FORBID_MIX = 1;  //禁止混拼
        public static final int SAME_PROD_MIX = 2;  //相同产品混拼
        public static final int REFUND_SAME_RECIPE = 3;  //返工相同配方混拼
    }

    /**
     * ROLL_OUT is 2 and LOG_MACHINE is 3 here. CurrentWpNode and AfterWpNode number the same four
     * actions as roll in, log machine, quit machine, roll out (1 to 4), so ROLL_OUT is 4 there.
     * Values from these groups are not interchangeable.
     */
    public static class AllowExecAction {
        public static final int ROLL_IN = 1;           //进站允许方式
        public static final int ROLL_OUT = 2;       //出站允许方式
        public static final int LOG_MACHINE = 3;    //记属允许方式
        public static final int QUIT_MACHINE = 4;   //下机允许方式
    }

    public static class ValSrcType {
        public static final int COMMON = 1;            //取值方式
        public static final int SPECIFIED_VALUE = 2;        //指定值
    }

    /**
     * MONTH 1, WEEK 2, DAY 3 and CUSTOM 4 are each one less than the like-named QcHdSrc codes,
     * which run from 2 to 5.
     */
    public static class PhySampleType {
        public static final int UNDEFINDED = 0;        //未定义
        public static final int MONTH = 1;        //月
        public static final int WEEK = 2;        //周
        public static final int DAY = 3;        //日
        public static final int CUSTOM = 4;        //自定义
    }

    public static class PhyCheckType {
        public static final int MO = 1;        //订单号
        public static final int CYCLE = 2;        //bc号
    }

    public static class LabelGenre {
        public static final int SET = 1;        //set
        public static final int PCS = 2;        //pcs
    }

    /**
     * Holds the same three values as RlStat and the first three of AuditStat.
     */
    public static class SlStat {
        public static final int ING = 0;
        public static final int SUBMITTED = 1;
        public static final int CHECKED = 2;
    }

    public static class RlStat {
        public static final int ING = 0;
        public static final int SUBMITTED = 1;
        public static final int CHECKED = 2;
    }


    public static class RestrainType {
        public static final int COPPER_THICKNESS = 1;
        public static final int PLATE_THICKNESS = 2;
        public static final int PLATE_LENGTH = 3;
        public static final int PLATE_WIDTH = 4;
        public static final int ELECTROPLATING = 5;
        public static final int ALIGNMENT = 6;
    }

    /**
     * JOB_IS_RELEASE is 3 here, with the partial-release state at 2. SoPlanStat has no partial
     * state and uses 2 for JOB_IS_RELEASE.
     */
    public static class OrderStat {
        public static final int JOB_NO_RELEASE = 1; // 流程未释放施工单
        public static final int SOME_JOB_IS_RELEASE = 2; //流程部分释放施工单
        public static final int JOB_IS_RELEASE = 3; //流程全部释放施工单
        public static final int CLOSE = 4; // 关闭
    }
    /**
     * Codes run from 1 to 6 with no gaps.
     */
    public static class OrderType {
        public static final int MASS_PRODUCTION_ORDER = 1; //量产单
        public static final int SAMPLE_ORDER = 2; //样品备货单
        public static final int TEST_ORDER = 3; //试产单
        public static final int COMPLAINTS_ORDER = 4; //客诉单
        public static final int REWORK_ORDER = 5; //返工单或异常返工单
        public static final int SUPPLEMENT_ORDER = 6; //补投单
    }


    public static class SaleType {
        public static final int INTERNAL_SALE = 1;               //内部销售
        public static final int OUT_SALE = 2;               //外部销售
    }

    public static class OutType {
        public static final int SHIPPING_LAGER_THEN_ORDER = 1;          //超额出库
        public static final int SHIPPING_NOT_LAGER_THEN_ORDER = 2;          //非超额出库
    }

    /**
     * MANUAL 1 and OTHER 2 match the first two NcnSrc codes, whereas HoldSrc uses 0 for OTHER.
     */
    public static class SoSrcType {
        public static final int MANUAL = 1;          //手动
        public static final int OTHER = 2;          //其他
    }
    public static class SoPlanStat {
        public static final int JOB_NO_RELEASE = 1;          //未释放
        public static final int JOB_IS_RELEASE = 2;          //已释放
    }

    /**
     * Uses the same names and values as AfterWpNode, but the order differs from AllowExecAction,
     * where ROLL_OUT is 2.
     */
    public static class CurrentWpNode {
        public static final int ROLL_IN = 1;          //进站
        public static final int LOG_MACHINE = 2;          //记属
        public static final int QUIT_MACHINE = 3;          //下机
        public static final int ROLL_OUT = 4;          //出站
    }

    public static class AfterWpNode {
        public static final int ROLL_IN = 1;          //进站
        public static final int LOG_MACHINE = 2;          //记属
        public static final int QUIT_MACHINE = 3;          //下机
        public static final int ROLL_OUT = 4;          //出站
    }

    /**
     * MANUAL is 0 and MO is 1, and the period codes begin at 2. Each period code is one above the
     * like-named PhySampleType code, so WEEK is 3 here and 2 there.
     */
    public static class QcHdSrc {

        public static final int MANUAL = 0;
        public static final int MO = 1;

        public static final int MONTH = 2;
        public static final int WEEK = 3;
        public static final int DAY = 4;
        public static final int CUSTOM = 5;
    }

    /**
     * Codes run from 1 to 6, and no check type uses 0.
     */
    public static class PcbCheckType {
        public static final int IN_QC = 1;       //来料
        public static final int OUT_QC = 2;      //完成
        public static final int FST_QC = 3;      //首件
        public static final int LAST_QC = 4;     //尾件
        public static final int FQC_QC = 5;      //FQC
        public static final int OL_QC = 6;      // 多工序
    }

    public static class DeptType {
        public static final int CHEMISTRY_LABORATORY = 1;            //化学实验室
        public static final int PRODUCTION_LINE = 2;               //生产线
    }
    public static class StartType {
        public static final int MANUAL = 0;          //手动开始
        public static final int ONE_HOUR_INSPECTION = 1;          //1小时检验
        public static final int FOUR_HOUR_INSPECTION = 2;          //4小时检验
        public static final int WEEKLY_INSPECTION = 3;          //周检验
        public static final int CUSTOM_INSPECTION = 4;          //自定义检验
    }

    /**
     * MANUAL shares 0 with StartType, and SCHEDULED_TASK takes 1.
     */
    public static class PhyStartType {
        public static final int MANUAL = 0;          //手动开始
        public static final int SCHEDULED_TASK = 1;          //定时任务
    }

    /**
     * Holds the same 0, 1 and 2 as ExamRes under the same names. An unassigned int field therefore
     * reads as UNKNOWN.
     */
    public static class ReItemRs {
        public static final int UNKNOWN = 0;          //未知
        public static final int PASS = 1;          //合格
        public static final int NG = 2;          //不合格
    }

    /**
     * Codes run from 1 to 15 with no 0, so an unassigned int field matches no source.
     */
    public static class NcnSrc {
        public static final int MANUAL      = 1;  //手动
        public static final int OTHER       = 2;  //其他
        public static final int FQC_INSPECT = 3;  //FQC检验
        public static final int PROD_TIMEOUT = 4;  //生产超时
        public static final int IOT         = 5;  //IOT
        public static final int FIRST_INSPECT  = 6;  //首件检验
        public static final int PHYSICS_CHECK  = 7;  //PHYSICS_CHECK
        public static final int CHEMISTRY_CHECK  = 8;  //CHEMISTRY_CHECK
        public static final int IN_INSPECT  = 9;  //来料检验
        public static final int OUT_INSPECT  = 10;  //成品检验
        public static final int LAST_INSPECT  = 11;  //尾件检验
        public static final int OL_QC = 12; // 多工序
        public static final int SPC = 13; //SPC预警
        public static final int LOW_YIELD = 14; //低良率
        public static final int MSA = 15; //MSA
    }

    /**
     * Codes run from 1 to 10 with no 0, so an unassigned int field matches none of these states.
     */
    public static class NcnStat {
        public static final int ING = 1;          //拟制中
        public static final int WAIT_RECEIVE = 2;          //待接收
        public static final int WAIT_DO = 3;          //待执行
        public static final int DOING = 4;          //执行中
        public static final int WAIT_REPLY = 5;          //待回复
        public static final int WAIT_CHECK = 6;          //待校验
        public static final int CHECKING = 7;          //校验中
        public static final int WAIT_AUDIT = 8;          //待审核
        public static final int AUDITED =9;          //已审核
        public static final int CLOSE = 10;          //关闭

    }
    /**
     * OTHER takes 1 here, while the problem kinds fill 2 to 11.
     */
    public static class NcnType {
        public static final int OTHER = 1;
        public static final int HUMAN_PROBLEM = 2;
        public static final int PARAM_PROBLEM = 3;
        public static final int FILE_PROBLEM = 4;
        public static final int WAY_PROBLEM = 5;
        public static final int UNCHECK_PROBLEM = 6;
        public static final int MTRL_PROBLEM = 7;
        public static final int ENVIR_PROBLEM = 8;
        public static final int CONTROL_PROBLEM = 9;
        public static final int YIELD_PROBLEM = 10;
        public static final int DEV_PROBLEM = 11;
    }
    public static class AffectType {
        public static final int COMMON = 1;          //一般
        public static final int GENERAL = 2;          //轻微
        public static final int IMPORTANT = 3;          //重要
        public static final int SERIOUS = 4;
    }

    /**
     * SET is 2 and PCS is 3 here, but LabelGenre uses 1 for SET and 2 for PCS.
     */
    public static class ExamType {
        public static final int PNL = 1;          //pnl
        public static final int SET = 2;          //set
        public static final int PCS = 3;          //pcs
    }

    /**
     * UNKNOWN is 0 and the actions are 1 to 5, so an unassigned int field reads as UNKNOWN.
     */
    public static class DoType {
        public static final int UNKNOWN = 0;
        public static final int RECEIVE = 1;
        public static final int SELECT = 2;
        public static final int SCRAP = 3;
        public static final int REWORK = 4;
        public static final int JUMP = 5;
    }

    public static class ReasonType {
        public static final int HAPPEN_REASON = 1;          //产生原因
        public static final int OUTFLOW_REASON = 2;          //流出原因
    }

    public static class ExamRes {

        public static final int UNKNOWN = 0;          //未知
        public static final int PASS = 1;          //合格
        public static final int NG = 2;          //不合格
    }

    /**
     * TOP is 3 here, 2 in ReLpnOptType and 0 in TopLpnStat. RECEIVED is 0 here but 1 in
     * ReLpnOptType.
     */
    public static class ReLpnStat {
        public static final int RECEIVED = 0;          //已接收
        public static final int RETURNED = 1;          //已归还
        public static final int USEDUP = 2;          //已用完
        public static final int TOP = 3;          //已上线
        public static final int SCRAP = 4;           //已报废
    }

    public static class NeckType {
        public static final int WORK_ORDER = 1;          //工单
        public static final int MATERIAL = 2;          //物料
    }
    public static class MoTpHoldOptType {
        public static final int MANUAL = 1;          //手动
        public static final int AUTO = 2;          //自动
    }
    public static class ReLpnOptType {
        public static final int RECEIVED = 1;          //接收
        public static final int TOP = 2;          //上线
    }
    /**
     * TOP is 0, so an unassigned int field reads as TOP rather than as a separate unset state.
     */
    public static class TopLpnStat {
        public static final int TOP = 0;          //上线
        public static final int DOWN = 1;          //下线
        public static final int USED_UP = 2;          //用完
    }
}
