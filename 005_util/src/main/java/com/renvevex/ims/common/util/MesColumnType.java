/*
 * Groups the integer and string codes for status, result, type and source fields into nested
 * static classes, one per field, each holding only public static final constants. Nothing here has
 * state or methods; callers read a constant such as WpRs.QUALIFIED and compare it with, or store,
 * the plain number. Each nested class has its own numbering, so one number means different things
 * in different classes, and equal names can carry different values. For example, LBTRANSITION is 0
 * in SrcLbType but 1 in TfSrcType. Every field is a compile-time constant, so Java copies its
 * value into the classes that reference it, and changing a value means recompiling those classes
 * too.
 */
package com.renvevex.ims.common.util;

/**
 * Description 制造执行系统表字段的配置信息
 */
public class MesColumnType {

    /**
     * 工单工序批量操作状态
     */
    public static class SubmitBatExecs {
        /**
         * Only 1 and 2 are defined and no constant is 0, so an int field left at its Java default
         * of 0 matches neither value.
         */
        public static final int S_BAT_EXECS_A = 1;
        public static final int S_BAT_EXECS_B = 2;
    }

    /**
     * 撤销状态
     */
    public static class WpRevokeState {
        /**
         * Numbering starts at 0 here, so an int field that was never set reads as LB rather than
         * as an undefined value.
         */
        public static final int LB = 0;
        public static final int LBS = 1;
    }

    /**
     * 扫描条码类型
     */
    public static class WpScanOrder {
        /**
         * SCAN_IN and SCAN_OUT use the same 1 and 2 as MtldStat.UP and DOWN, so the bare number
         * does not show which class it came from.
         */
        public static final int SCAN_IN = 1;
        public static final int SCAN_OUT = 2;
    }

    /**
     * 过单范围
     */
    public static class PostDownRange {
        public static final int EM = 1;
        public static final int EMWITHMO = 2;
    }

    /**
     * MES批次信息外部批次处理类型
     */
    public static class ExtlbLpnType {
        /**
         * Same three names and values as LbLpnType, so a value can be copied between the two
         * fields unchanged as long as both keep this numbering.
         */
        public static final int UNKNOWN = 0;
        public static final int SEQ_LPN = 1;
        public static final int VESSEL_LPN = 2;
    }

    /**
     * 批次处理类型 lb_lpn_type SYS_DICT 65
     */
    public static class LbLpnType {

        public static final int UNKNOWN = 0; //待定
        public static final int SEQ_LPN = 1; //立即生成条码
        public static final int VESSEL_LPN = 2; //上料时生成条码
    }

    /**
     * 过站判定结果
     */
    public static class CtrlWpRs {
        /**
         * Unknown is 0 in this class, while WpRs and WpRsMas use 0 for a failed result and put
         * unknown at 99, so always read a value together with its class.
         */
        public static final int UNKNOW = 0;
        public static final int OK = 1;
        public static final int NG = 2;
        /**
         * Partial pass is 3 here but PORTIONQUALIFIED is 2 in WpRs, so converting a result between
         * the two classes needs an explicit mapping rather than a copied number.
         */
        public static final int PART_OK = 3;
    }

    /**
     * 停线情况登记信息状态
     */
    public static class SdclStat {
        /**
         * States run from 1 to 3 and nothing is defined for 0, so a row whose state was never set
         * matches none of these constants.
         */
        public static final int TO_CHECK = 1; //待检查
        public static final int ON_CHECK = 2; //检查中
        public static final int FINISH_CHECK = 3; //已检查
    }

    /**
     * 筛选器代码定义
     */
    public static final class SelectorCode {

        /**
         * 产线切换销批次-按批次SKU筛选
         */
        public static final String ONLINE_SKU_CHANGE_BY_LPN_MTRL_CODE = "online_sku_change_by_lpn_mtrl_code";

        /**
         * 产线切换销批次-按批次MO筛选
         */
        public static final String ONLINE_SKU_CHANGE_BY_LPN_MO_CODE = "online_sku_change_by_lpn_mo_code";

        /**
         * 产线切换销批次-按批次PMN筛选
         */
        public static final String ONLINE_SKU_CHANGE_BY_LPN_PMN_CODE = "online_sku_change_by_lpn_pmn_code";

        /**
         * 已出库SKU切换、转组-查询批次
         */
        public static final String ONLINE_SKU_CHANGE_BY_LPN_BS_MTRL_SKU_HD = "online_sku_change_by_lpn_bs_mtrl_sku_hd";

        /**
         * 上下线扫描-查询SKU-可选MO
         */
        public static final String MO_CODE_CHANGE_BY_BS_MO = "mo_code_change_by_bs_mo";

        /**
         * 产线上下料记录-获取机器信息
         */
        public static final String DEV_CODE_CHANGE_BY_MES_MO_MTRL_LD = "dev_code_change_by_mes_mo_mtrl_ld";

        /**
         * 人工上料扫描-获取物料信息
         */
        public static final String MTRL_CODE_BY_BS_MO_MTRLLCO = "mtrl_code_by_bs_mo_mtrlloc";

        /**
         * 制程
         */
        public static final String MES_PGM_HD = "mes_pgm_hd";

        /**
         * 报表查询的制程
         */
        public static final String WP_CODE_BY_COMMON_WP = "wp_code_by_common_wp";

        /**
         * 制程组
         */
        public static final String MES_PGM_GRP_HD = "mes_pgm_grp_hd";

        /**
         * 批量追溯批次扫描追溯制程栏列表
         */
        public static final String MES_MO_TRACE_MTRL = "mes_mo_trace_mtrl";

        /**
         * 批量创建批次-获取批次流水工单
         */
        public static final String MES_MO_LB_ACCLB = "mes_mo_lb_acclb";

        /**
         * 批量创建批次子页面-获取批次流水工单
         */
        public static final String MES_MO_LBWP_ACCLB = "mes_mo_lbwp_acclb";

        /**
         * MES批次NG流5转下一制程工单
         */
        public static final String MES_NG_WP_TO_NEXT_WP = "mes_ng_wp_to_next_wp";

        /**
         * MES批次NG流5转下一制程-Rp查询工单
         */
        public static final String MES_NG_WP_TO_NEXT_RP_WP = "mes_ng_wp_to_next_rp_wp";

        /**
         * MES批次NG流5转下一返工制程工单
         */
        public static final String MES_NG_WP_TO_NEXT_WP_REWORK = "mes_ng_wp_to_next_wp_rework";

        /**
         * MES批次NG流5转下一返工制程-Rp查询工单
         */
        public static final String MES_NG_WP_TO_NEXT_RP_WP_REWORK = "mes_ng_wp_to_next_rp_wp_rework";

        /**
         * SDCL查询MO
         */
        public static final String MES_MO_SDCL = "mes_mo_sdcl";

        /**
         * Rp工艺流程按工单为产品的筛选器
         */
        public static final String MES_WP_MO = "mes_wp_mo";

        /**
         * Rp拆批领单-查询子批需求
         */
        public static final String MES_MO_LBWP_SUB = "mes_mo_lbwp_sub";

        /**
         * Rp拆批-查询批次
         */
        public static final String MES_MO_LB = "mes_mo_lb";

        /**
         * Rp转入撤销-获取流程批次
         */
        public static final String MES_MO_LB_RE = "mes_mo_lb_re";

        /**
         * 煰板清洗工单
         */
        public static final String MES_MO_BOARD = "mes_mo_board";

        /**
         * 煰板清洗工序
         */
        public static final String MES_MO_WP_BOARD = "mes_mo_wp_board";

        /**
         * MES首件功能
         */
        public static final String MES_SAMPLE = "mes_sample";

        /**
         * 委外发货-委外加工类型的工序
         */
        public static final String MES_WP_OUT = "mes_wp_out";

    }

    /**
     * 过单物料产品处理类型
     */
    public static class MtoolDealType {

        /**
         * WITHDRAWAL and TR_NEW_MO share 1 and 2 with PostDealType, which has no third value, so 3
         * is valid here but has no name in PostDealType.
         */
        public static final int WITHDRAWAL = 1;//回收
        public static final int TR_NEW_MO = 2;//转入新工单
        public static final int RETAIN_MO = 3;//保留当前工单

    }

    /**
     * 单据处理状态
     */
    public static class PostDealType {

        public static final int WITHDRAWAL = 1;//回收
        public static final int TR_NEW_MO = 2;//转入新工单

    }

    /**
     * 物料位移单状态 [mtld_stat] SYS_DICT 17
     */
    public static class MtldStat {

        public static final int UP = 1;
        public static final int DOWN = 2;

    }

    /**
     * 余料位移单状态 SYS_DICT 41
     */
    public static class PstldStat {

        /**
         * Same UP and DOWN numbers as MtldStat, so code that handles both kinds of transfer slip
         * can test them with the same comparison.
         */
        public static final int UP = 1;
        public static final int DOWN = 2;

    }

    /**
     * spl专案检验项目结果 [spl_item_rs] SYS_DICT 11
     */
    public static class SplItemRs {

        /**
         * Follows the 0 unknown, 1 pass, 2 NG pattern that TestRs, CheckRs and LdQcQlty also use.
         */
        public static final int UNKNOWN = 0;//未知
        public static final int PASS = 1;//OK
        public static final int NG = 2;//NG

    }

    /**
     * 批次/工序流结果 [wp_rs] SYS_DICT 8
     */
    public static class WpRs {

        /**
         * Unlike several result classes here, 0 means failed rather than unknown, so a default 0
         * reads as NOTQUALIFIED. Unknown sits at 99, which leaves 3 to 98 unassigned.
         */
        public static final int NOTQUALIFIED = 0; //不合格
        public static final int QUALIFIED = 1; //合格
        public static final int PORTIONQUALIFIED = 2; //部分合格
        public static final int UNKNOWN = 99; //未知

    }

    /**
     * MES危废抽样类型 [ng_judge_type] SYS_DICT 132 ng_judge_code
     */
    public static class NgJudgeType {

        /**
         * Values run from 0 to 5 and then jump to 10 for SELECT, so a range test of 0 to 5 would
         * reject SELECT, and 6 to 9 have no name.
         */
        public static final int UNKNOWN = 0;//未判断
        public static final int MAINTAIN = 1;//暂维修
        public static final int ERRONEOUS = 2;//误判
        public static final int SCRAP = 3;//报废
        public static final int REWORK = 4;//返工
        public static final int MAINTAIN_CRAFT = 5;//暂维修(带工艺规定)
        public static final int SELECT = 10;//特采

    }

    /**
     * 目标批次类型
     */
    public static class SrcLbType {

        /**
         * Same three names as TfSrcType, but each value here is one lower and unknown is 99; a
         * merge, for example, is 2 here and 3 in TfSrcType.
         */
        public static final int LBTRANSITION = 0;//批次转入
        public static final int LBPARTITION = 1;//批次分割
        public static final int LBMERGE = 2;//批次合并
        public static final int UNKNOWN = 99;//未定义

    }

    /**
     * 流程卡转移单据来源
     */
    public static class TfSrcType {

        /**
         * 单据来源--批次转入
         */
        public static final int LBTRANSITION = 1;
        /**
         * 单据来源--批次分割
         */
        public static final int LBPARTITION = 2;
        /**
         * 单据来源--批次合并
         */
        public static final int LBMERGE = 3;

    }

    /**
     * ET良率面别 [et_side] Y
     */
    public static class EtSide {

        /**
         * OVERALL is 0 and the two single sides are 1 and 2, so a field left at 0 falls into the
         * overall case.
         */
        public static final int OVERALL = 0;//全部
        public static final int FRONT = 1;//正面
        public static final int REVERSESIDE = 2;//反面

    }

    /**
     * 材料回炉/复功单状态 [rpho_stat] SYS_DICT 70
     */
    public static class RphoStat {

        public static final int RPHO = 1;//回炉
        public static final int RETURN = 2;//复功

    }

    /**
     * 批次是否跳站
     */
    public static class WpFlowStat {

        /**
         * NO is 0 and YES is 1, here and in RetestStat, so a nonzero test works. IsShift uses 2
         * for NO, so the same test would count IsShift.NO as yes.
         */
        public static final int NO = 0;//否
        public static final int YES = 1;//是
    }

    /**
     * 是否复测
     */
    public static class RetestStat {

        public static final int NO = 0;//否
        public static final int YES = 1;//是

    }

    /**
     * 资产类别－设备仪器来源 [eam_src] SYS_DICT 168
     */
    public static class EamSrc {

        public static final int BS_DEV = 1;//设备资产
        public static final int BS_MTOOL = 2;//治具资产
        public static final int BS_SPARE = 3;//备件资产

    }

    /**
     * 是否交班
     */
    public static class IsShift {

        /**
         * NO is 2, not 0, so compare against these constants instead of treating the value as a
         * boolean.
         */
        public static final int YES = 1;//是
        public static final int NO = 2;//否
    }

    /**
     * 制程聚合结果 [pgm_grp_result] SYS_DICT 66
     */
    public static class PgmGrpResult {

        /**
         * A result of 0 blocks passage and 1 allows it, so a default 0 falls on the blocking side.
         */
        public static final int NOT_PASS = 0;//不允过
        public static final int PASS = 1;//放过

    }

    /**
     * IOT抛转mo工艺流转状态 [iot_flag_stat] SYS_DICT 94
     */
    public static class IotFlagStat {

        /**
         * States 0, 1 and 2 follow the order given in the comments, so 0 is also what a field that
         * was never set reads as.
         */
        public static final int NO_MO_TAB = 0;//未创建工艺流转信息
        public static final int TRAN_MO_TAB = 1;//IOT至MES已下传mo工艺
        public static final int USE_MO_TAB = 2;//MES使用IOT的mo工艺

    }

    /**
     * 上片记录单状态 [sin_stat] SYS_DICT46
     */
    public static class SinStat {

        public static final int ING = 1;//进行中
        public static final int SUBMITTED = 2;//已提交
        public static final int CHECKED = 3;//已审核

    }

    /**
     * 棕色料存储 [ld_stat] SYS_DICT
     */
    public static class LdStat {
        public static final int FEEDING_STAT = 1;//上料状态
        public static final int AFTER_USING = 2;//已使用状态
        public static final int BLANKING = 3;//空盘状态
    }

    /**
     * 盘子料状态
     */
    public static final class LdQcQlty {
        public static final int UNKNOWN = 0;//未定义
        public static final int PASS = 1;//合格
        public static final int NG = 2;//不合格
    }

    /**
     * 盘抽检
     */
    public static final class ChkqtyStat {
        /**
         * 0 is the default state and is separate from both check states, so it must not be taken
         * as either needing or having had a sample check.
         */
        public static final int UNKNOWN = 0;//默认状态
        public static final int NEED_CHECK = 1;//需要抽检
        public static final int ALREADY_CHECK = 2;//已抽检
    }

    /**
     * 上料请求单据来源 [mtrlld_src] DICT_MZJH 1
     */
    public static final class MtrlldSrc {

        public static final int MES_SIMPLE_LOAD_MTRL = 1;//简易收料

    }

    /**
     * 是否回板 [nthd_type] SYS_DICT121
     */
    public static final class NthdType {

        public static final int NO_DEMAND = 1;//无需回板
        public static final int HAND_POST = 2;//人工过账
        public static final int TF_STAY_BACK = 3;//转入待回板

    }

    /**
     * 属性来源类型 [attr_src_type]
     */
    public static final class AttrSrcType {

        /**
         * This source type starts at 0, so an unset int field reads as MCFILE_FILE.
         */
        public static final int MCFILE_FILE = 0;//机台档案MCFILE
        public static final int MES_PGM_HD_FILE = 1;//MES标准制程

    }

    /**
     * 程式档案操作日志 [pgm_log_type] SYS_DICT 106
     */
    public static final class PgmLogType {

        public static final int ADD = 1;//新增
        public static final int MODIFY = 2;//修改
        public static final int DELETE = 3;//删除
        public static final int MCFILE_DOWNLOAD = 4;//档案下载

    }

    /**
     * 单据产生类型 [cl_lau_type]SYS_DICTC SMT112
     */
    public static final class ClLauType {

        public static final int AUTO = 1;//自动
        public static final int MANUAL = 2;//人工

    }

    /**
     * 批次工单体状态
     */
    public static final class LbcelStat {

        public static final int ING = 1;//进行中
        public static final int SUBMITTED = 2;//已提交
        public static final int CHECKED = 3;//已审核

    }

    /**
     * 批次转入单据来源
     */
    public static final class LbsrcType {

        /**
         * IMS is 0 and ASM is 1, so a default 0 reads as an IMS-made record.
         */
        public static final int IMS = 0;//IMS产生
        public static final int ASM = 1;//ASM产生

    }

    /**
     * MTRL_LD_SRC_TAB_DT	系统工单领料单状态
     */
    public static final class SrStat {

        /**
         * Values are 5, 9, 10 and 11, with gaps. A range test such as value >= OPEN also admits
         * unnamed numbers such as 6 to 8.
         */
        public static final int OPEN = 5;//已审核
        public static final int CHECK = 9;//确认完成
        public static final int USING = 10;//使用中
        public static final int RETURN = 11;//已余料退回

    }

    /**
     * 权限编码
     */
    public static class AuthorityCode {

        /**
         * A string code rather than an int, so compare it with equals; reprint is the only code
         * defined here.
         */
        public static final String REPRINT = "reprint";//补打权限

    }

    /**
     * 批次巡检单判定结果
     */
    public static final class LbclRs {

        /**
         * UN at 0 covers slips not yet inspected, so OK and NG start at 1.
         */
        public static final int UN = 0;//未巡检
        public static final int OK = 1;//OK
        public static final int NG = 2;//NG

    }

    /**
     * 停线通报NG危废处理方式
     */
    public static final class NgDealType {

        public static final int UN = 0;//未处理
        public static final int REPAIR = 1;//维修
        public static final int BACK = 2;//回线
        public static final int NULLIFY = 3;//已作废

    }

    /**
     * 报废类型
     */
    public static final class ScrapType {

        /**
         * NG is 4 in this class, while several other classes here use 2 for NG, so the number
         * alone does not show a failed result.
         */
        public static final int WORK_SCRAP = 1;//工艺报废
        public static final int MTRL_SCRAP = 2;//物料报废
        public static final int METALLGP_SCRAP = 3;//材料金箔报废
        public static final int NG = 4;//NG

    }

    /**
     * 批次乱序报表工艺流转单据状态
     */
    public static final class LbWorkType {

        public static final int START_WORK = 1;//已开工
        public static final int PASS_STATION = 2;//已过站
        public static final int REPAIR = 3;//复核中的MO

    }

    /**
     * 工单流程卡履歷結果
     */
    public static class WpRsMas {

        /**
         * Matches WpRs for 0, 1 and 99 but uses 3 for checking, where WpRs uses 2 for a partial
         * pass; 2 has no name in this class.
         */
        public static final int NOTQUALIFIED = 0;//不合格
        public static final int QUALIFIED = 1;//合格
        public static final int CHECKING = 3;//复核中
        public static final int UNKNOWN = 99;//未知

    }

    /**
     * 工序流程监控单-停线检查状态
     */
    public static final class CheckStat {

        /**
         * Five states, 0 to 4. NOT_CHECK at 4 marks a slip with no steps to check, so it sits
         * after CHECK_END in number even though no check took place.
         */
        public static final int NONE = 0;//未检查
        public static final int IS_STS = 1;//确认
        public static final int CHECK_START = 2;//开始检查
        public static final int CHECK_END = 3;//检查完成
        public static final int NOT_CHECK = 4;//无步骤，无须检查

    }

    /**
     * 工单作业状态
     */
    public static final class LbStat {

        /**
         * Work states rise from 0, which means not yet worked, through 1 and 2, so a default 0
         * means no work has started.
         */
        public static final int UNKNOWN = 0;//尚未作业
        public static final int JOB_START = 1;//开工
        public static final int ALREADY_JOB = 2;//已作业

    }

    /**
     * 制程参数确认结果
     */
    public static final class TpAttrRs {

        /**
         * NG is 0 and OK is 1 here, while LbclRs and CheckRs use 2 for NG and 0 for unknown;
         * unknown is 99 in this class.
         */
        public static final int NG = 0;//NG
        public static final int OK = 1;//OK
        public static final int UNKNOWN = 99;//未知

    }

    /**
     * MES批次信息拆分类型
     */
    public static final class MesSplitType {

        public static final int ORDINARY_SPLIT = 1;//普通拆分
        public static final int SCRAP_SPLIT = 2;//报废拆分
        public static final int DEFAULT_SPLIT = 3;//默认拆分

    }

    /**
     * 测试结果lb_0258_tab_dt.test_rs
     */
    public static final class TestRs {

        public static final int UNKNOWN = 0;//未知
        public static final int PASS = 1;//合格
        public static final int NG = 2;//不合格

    }

    /**
     * 巡检结果
     */
    public static final class CheckRs {

        public static final int UNKNOWN = 0;//未知
        public static final int PASS = 1;//合格
        public static final int NG = 2;//不合格

    }

    /**
     * 首件样本用途
     */
    public static final class SampleType {

        /**
         * NG is 1 and OK is 2 here, the reverse of the OK-then-NG order used by most result
         * classes in this file.
         */
        public static final int NG = 1;//不良首件
        public static final int OK = 2;//良品首件

    }

    /**
     * 配置字段使用状态
     */
    public static final class UsedStat {

        public static final int NORMAL = 1;
        public static final int SCRAP = 2;

    }

    /**
     * 巡检类型
     */
    public static final class CheckType {

        /**
         * OK_NG at 1 names the combined case, and OK and NG alone follow at 2 and 3.
         */
        public static final int OK_NG = 1;
        public static final int OK = 2;
        public static final int NG = 3;

    }

    /**
     * 启用状态
     */
    public static final class LbwpQueueStat {

        /**
         * 0 is the pending state, so OK and NG start at 1 and a default 0 means not yet submitted.
         */
        public static final int TO_SUBMIT = 0;//待提交
        public static final int OK = 1;//合格
        public static final int NG = 2;//不合格

    }

    /**
     * 拆批方式
     */
    public static class SplitMode {

        /**
         * A and B split the whole quantity, while C and D split off only part of it. A and C use a
         * fixed amount per part, while B and D allocate amounts. For example, 100 units in boxes
         * of 25 gives four equal boxes under MODE_A, while MODE_C might take one fixed sample of 5
         * and leave 95.
         */
        public static final int MODE_A = 1;        // 拆批方式A：拆分量100%,数量固定值，例：每箱数量一致
        public static final int MODE_B = 2;        // 拆批方式B：拆分量100%,组托分配，例：每箱数量分配不一致
        public static final int MODE_C = 3;        // 拆批方式C：拆分量不足100%,数量固定值，例：留样，不良品
        public static final int MODE_D = 4;        // 拆批方式D：拆分量不足100%,数量分配，例：数量为B/C/D

    }

    /**
     * 外部设备操作类型
     */
    public static class OnlineStoreOperaType {

        /**
         * Five operations, 1 to 5; the last two are not material movements, so code that moves
         * stock should not expect them.
         */
        public static final int IN = 1;//材料上线
        public static final int OUT = 2;//材料下线
        public static final int CANCEL_IN = 3;//取消上料
        public static final int CLEAR_EXCEPTION = 4;//清除异常
        public static final int TEST_CONNECTION = 5;//测试通讯

    }

    /**
     * 外部仓库条码下线范围
     */
    public static class OnlineOutRange {

        /**
         * Ranges run from 1 to 8 with no gaps, going from a whole barcode down to narrower
         * selections by line item, order, process, position or material.
         */
        public static final int ALL_OUT = 1;//整个条码下线
        public static final int PL_OUT = 2;//按项次下线材料
        public static final int MO_OUT = 3;//按工单下线材料
        public static final int MO_WP_MTRL_OUT = 4;//按工序下线材料
        public static final int MO_POS_CODE_OUT = 5;//按站位码下线材料
        public static final int MO_MTRL_OUT = 6;//按物料下线材料
        public static final int LPN_SAME_MTRL_OUT = 7;//按批次下同料号材料
        public static final int LPN_OTHER_MO_OUT = 8;//按批次下非同工单材料

    }

    /**
     * 委外工单批次工序条码的来源
     */
    public static class LbwpSrcType {

        public static final int WEB_SCAN = 1;//报工
        public static final int IOT = 2;//IOT抛转
        public static final int EXTERNAL = 3;//外部接入

    }

    /**
     * 委外工单批次工序出库状态
     */
    public static final class OutStatus {

        /**
         * Same three values as WpOutStat, so a value can move between the two fields without
         * conversion.
         */
        public static final int NO = 0;//尚未组托
        public static final int ING = 1;//进行中
        public static final int COMP = 2;//已完成

    }

    /**
     * 委外加工工单批次工序出货状态
     */
    public static final class WpOutStat {

        public static final int STAY = 0;//尚未组托
        public static final int ING = 1;//进行中
        public static final int COMP = 2;//已完成

    }

    /**
     * 出货单状态
     */
    public static final class OutAuditStat {

        /**
         * The three stages of SinStat and LbcelStat sit one lower here. SUBMITTED is 1 in this
         * class but 2 there, and 3 means closed rather than checked.
         */
        public static final int ING = 0;//进行中
        public static final int SUBMITTED = 1;//已提交
        public static final int CHECKED = 2;//已审核
        public static final int CLOSED = 3;//已结案

    }

    /**
     * 委外加工单据来源
     */
    public static final class WpOutSource {

        public static final int HANDLE = 1;//手建
        public static final int MOJOB = 2;//mojob下传
        public static final int ERP = 3;//ERP下传
        public static final int OTHER = 4;//其他

    }

    /**
     * 周转类型
     */
    public static final class WpOutType {

        public static final int NORMAL = 1;//正向流程
        public static final int REWORK = 2;//返工流程

    }

    /**
     * 批次拆批状态
     */
    public static final class OutLbStat {

        /**
         * Five states, 1 to 5; PART_RO at 5 comes after COMP in number, so testing value >= COMP
         * also matches partial recovery.
         */
        public static final int NO_MP = 1;//暂存未拆料
        public static final int IS_MP = 2;//已拆批
        public static final int IS_RCV = 3;//已接收状态
        public static final int COMP = 4;//已完成
        public static final int PART_RO = 5;//部分回收

    }

    /**
     * 材料拆分的方式
     */
    public static final class WpOutLbType {

        /**
         * SPLIT is 0 and OFFSET is 1, so an unset field reads as SPLIT.
         */
        public static final int SPLIT = 0;//拆分码
        public static final int OFFSET = 1;//补点码,差异量

    }

    /**
     * 检测表，检测信息表单状态
     */
    public static final class QcScfmStat {

        /**
         * UNKNOWN at 0 is separate from the four outcomes 1 to 4, so a form that was never set
         * reads as undefined.
         */
        public static final int UNKNOWN = 0;//未定义
        public static final int STORAGE = 1;//入库状态
        public static final int REJECTION = 2;//拒收状态
        public static final int SCRAP = 3;//报废状态
        public static final int SPECIMEN = 4;//标样状态

    }

}
