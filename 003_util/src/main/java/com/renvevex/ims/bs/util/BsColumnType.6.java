package com.renvevex.ims.bs.util;

/**
 * Nested constant holder classes that group integer and string codes by category.
 */
public final class BsColumnType {

    /**
     * Every value in this file is a compile-time constant, so Java copies it into each class that
     * reads it. A changed number or string takes effect there only after those classes are
     * recompiled. No holder declares a constructor, so each has an implicit public one. Codes 1 to
     * 6 here carry the same names and numbers as in RcsTaskStatus.
     */
    public static final class SubTaskStatus {
        public static final int CREATED = 1;//已创建
        public static final int TRANSPORTING = 2;//搬运中
        public static final int TRANSPORT_ARRIVED = 3;//搬运完成
        public static final int CANCEL = 4;//已取消
        public static final int EXCEPTION = 5;//异常
        public static final int ABORTED = 6;//已中止
        /**
         * 7 is where the two task status sets part. Here it is RECEIVED, but in RcsTaskStatus it
         * is FINISH, so a stored 7 can only be read once it is known which set it came from.
         */
        public static final int RECEIVED = 7;//已接收
    }

    public static final class RcsTaskStatus {
        public static final int CREATED = 1;//已创建
        public static final int TRANSPORTING = 2;//搬运中
        public static final int TRANSPORT_ARRIVED = 3;//搬运完成
        public static final int CANCEL = 4;//已取消
        public static final int EXCEPTION = 5;//异常
        public static final int ABORTED = 6;//已中止
        /**
         * Same number as SubTaskStatus.RECEIVED but a different state; see the note there.
         */
        public static final int FINISH = 7;//完成任务
    }

    public static final class ReceiveSiteType {
        public static final int SITE_LPN = 1;//LPN
        public static final int SITE_POINT_CODE = 2;//地标
        public static final int SITE_AREA_CODE = 3;//区域
    }

    public static final class TransportMode {
        public static final int POINT_TO_POINT = 1;//一键式
        public static final int POINT_TO_AREA = 2;//联动式
    }

    public static final class AgvApiType {
        /**
         * UNKNOWN takes 0, the value an int field holds before it is assigned, so an unset API
         * type reads as unknown rather than as a real call.
         */
        public static final int UNKNOWN = 0;
        public static final int LPN_POINT_BIND = 1;
        public static final int LPN_POINT_UNBIND = 2;
        public static final int CREATE_RCS_TASK = 3;
        public static final int CONTINUE_RCS_TASK = 4;
        public static final int CANCEL_RCS_TASK = 5;
        public static final int QUERY_TASK_STATUS = 6;
        public static final int QUERY_AGV_STATUS = 7;
        public static final int TASK_CALL_BACK = 8;
        public static final int CREATE_PRE_SCHED_TASK = 9;
        public static final int BOX_APPLY_PASS = 10;
        public static final int APPLY_LIFT_RESOURCE = 11;
        public static final int PERFORM_LIFT_TASK = 12;
        public static final int RELEASE_LIFT_RESOURCE = 13;
        public static final int LIFT_RESOURCE_ARRIVE = 14;
        public static final int LIFT_TASK_FINISH = 15;
        public static final int STOP_ROBOT = 16;
        public static final int RESUME_ROBOT = 17;
    }

    public static final class InitiatorType {
        public static final int UNKNOWN = 0;//未知
        public static final int IMS = 1;//IMS系统创建
        public static final int RCS = 2;//RCS系统创建
    }

    public static final class RespStatus {
        /**
         * The unset default is kept at 0 here and in ResultStatus, while both holders give 1 to
         * success and 2 to failure.
         */
        public static final int UN_RESPONSE = 0;
        public static final int SUCCESS = 1;
        public static final int FAILED = 2;
    }

    public static final class ResultStatus {
        public static final int UNKNOWN = 0;
        public static final int SUCCESS = 1;
        public static final int FAILED = 2;
    }

    public static final class EamModelSrc {
        public static final int DEV = 1;
        public static final int MTOOL = 2;
        public static final int SPARE = 3;
    }

    public static final class AlterType {
        public static final int ADD = 1;//ADD
        public static final int DELETE = 2;//DELETE
        public static final int MODIFY = 3;//MODIFY
    }

    public static final class PushTimeType {
        public static final int BEFORE = 1;//传递前操作
        public static final int AFTER = 2;//传递后操作
    }

    /**
     * LdStat, CtuActionType, ExceCode, EtFlag, QctpSpcl, FaultTypeLv, PrewkItemSrc, PrewkItemFre,
     * MoPrewkStat, MtrlMpTableSrc, CompareFields, BillType, AgMoType and AdjType are declared
     * without final, so unlike the other holders they can be subclassed.
     */
    public static class LdStat {
        public static final int FEEDING_STAT = 1;
        public static final int AFTER_USING = 2;
        public static final int BLANKING = 3;
    }

    public static class CtuActionType {
        public static final int PICK = 1;
        public static final int PUT = 2;
    }

    public static class ExceCode {
        /**
         * Each value is "exce_" in lowercase followed by the three digits of the constant name, so
         * EXCE_085 holds "exce_085". String.equals is case-sensitive, so "EXCE_085" would not
         * match. The numbers are not a continuous run, since 017 is followed by 028, so codes
         * cannot be produced by counting upward.
         */
        public static final String EXCE_001 = "exce_001";
        public static final String EXCE_002 = "exce_002";
        public static final String EXCE_003 = "exce_003";
        public static final String EXCE_004 = "exce_004";
        public static final String EXCE_005 = "exce_005";
        public static final String EXCE_006 = "exce_006";
        public static final String EXCE_007 = "exce_007";
        public static final String EXCE_008 = "exce_008";
        public static final String EXCE_009 = "exce_009";
        public static final String EXCE_010 = "exce_010";
        public static final String EXCE_011 = "exce_011";
        public static final String EXCE_012 = "exce_012";
        public static final String EXCE_013 = "exce_013";
        public static final String EXCE_014 = "exce_014";
        public static final String EXCE_015 = "exce_015";
        public static final String EXCE_016 = "exce_016";
        public static final String EXCE_017 = "exce_017";
        public static final String EXCE_028 = "exce_028";
        public static final String EXCE_029 = "exce_029";
        public static final String EXCE_030 = "exce_030";
        public static final String EXCE_032 = "exce_032";
        public static final String EXCE_034 = "exce_034";
        public static final String EXCE_040 = "exce_040";
        public static final String EXCE_057 = "exce_057";
        public static final String EXCE_060 = "exce_060";
        public static final String EXCE_063 = "exce_063";
        public static final String EXCE_068 = "exce_068";
        public static final String EXCE_075 = "exce_075";
        public static final String EXCE_080 = "exce_080";
        public static final String EXCE_081 = "exce_081";
        public static final String EXCE_082 = "exce_082";
        public static final String EXCE_084 = "exce_084";
        public static final String EXCE_085 = "exce_085";
        public static final String EXCE_086 = "exce_086";
    }

    public static class EtFlag {
        /**
         * USABLE is 0, so an int field that was never set reads as usable, not as unknown. The
         * same holds for MasMtrlType.MTRL, AttrSrc.HANDLE_IN, PmnAuditStat.ING, BillType.MO_BILL
         * and AgMoType.MORE_PRODUCE.
         */
        public static final int USABLE = 0;
        public static final int ONLY_ONE = 1;
        public static final int UNUSABLE = 2;
    }

    public static final class PsplFstRs {
        /**
         * 0 is the state before any result is recorded; pass and fail take 1 and 2.
         */
        public static final int UNKNOWN = 0;//点检未确认
        public static final int PASS = 1;//点检成功
        public static final int NG = 2;//点检失败
    }

    public static final class ExceDocType {
        public static final int GENERAL_EXEC = 1;//常规执行
        public static final int INFORM_INFO = 2;//通知执行
    }

    public static final class ExceDocStat {
        public static final int NO_HAND = 1;//未处理
        public static final int IS_SIGN = 2;//已签收
        public static final int PRE_SECURE = 3;//预处理
        public static final int IS_SECURE = 4;//已处理
        public static final int IS_UPGRADE = 5;//已升级
    }

    public static final class ExceAttType {
        public static final int EXEC_ATT = 1;//执行附件
        public static final int COM_ATT = 2;//完工附件
    }

    public static final class ExceDistType {
        public static final int DEFAULT = 1;//默认
        public static final int EMAIL = 2;//邮件
        public static final int WECHAT = 3;//微信
        public static final int DINGTALK = 4;//钉钉
        public static final int WECHAT_ENTERPRISE = 5;//企微
    }

    public static final class ExceDistStat {
        public static final int TRIGGER_NOTICE = 1;//触发通知
        public static final int UP_NOTICE = 2;//升级通知
        public static final int TIMEOUT_NOTICE = 3;//超时通知
        public static final int RETURN_NOTICE = 4;//退回通知
    }

    public static final class WpType {
        public static final int COMMON = 1;//普通
        public static final int QC = 2;//质检
        public static final int TRANS = 3;//搬运
        public static final int PACKING = 4;//打包
        public static final int ACCS = 5;//配件相关
        public static final int IN_OUT = 6;//出入库
        public static final int REPAIR = 7;//维修
        public static final int BAT_QC = 8;//电池质检
        public static final int REVOKE = 9;//收紧
    }

    public static final class WpDtType {
        public static final int CUTTING = 1;//车
        public static final int TURNING = 2;//铣
        public static final int DRILLING = 3;//刨
        public static final int ROLLING = 4;//钻
        public static final int BORING = 5;//镗
        public static final int GRINDING = 6;//磨
        public static final int MILLING = 7;//铣
        public static final int RUBBING = 8;//研
        public static final int OTHER = 9;//其它
    }

    public static final class WpWorkType {
        public static final int SELF_MADE = 1;//自制
        public static final int OUTSOURCE = 2;//委外
    }

    public static final class AssySeq{
        public static final int DEFAULT = 0;//默认
    }

    public static final class PhaseResource{
        public static final int PL = 1;//生产线
        public static final int WC = 2;//工位
        public static final int TEAM = 3;//班组
    }

    public static final class TpAttrType {
        public static final int SPECIFIED_VALUE = 1;//指定值
        public static final int GENERAL_VALUE = 2;//全局值
    }

    public static final class AttrSrc {
        public static final int HANDLE_IN = 0;//手工录入
        public static final int DEV_CONNECT = 1;//设备连接
        public static final int OFF = 2;//关联
    }

    public static final class MasMtrlType {
        public static final int MTRL = 0;//料号
        public static final int CONTAINER = 1;//容器
    }

    public static final class ProStat  {
        public static final int START = 1;//开始
        public static final int END = 2;//结束
    }

    public static final class TeamPosition  {
        public static final int TEAM_LEADER = 1;//班长
        public static final int DEPUTY_TEAM_LEADER = 2;//副班长
        public static final int TEAM_MEMBERS = 3;//组员
    }

    public static final class ProcessNum  {
        public static final int DEFAULT = 1;//默认
    }

    public static final class MoLevel{
        public static final int A = 1;//A级
        public static final int B = 2;//B级
        public static final int C = 3;//C级
        public static final int D = 4;//D级
        /**
         * F is 5, directly after D at 4, and there is no E code. Value order follows letter order,
         * but the letters are not consecutive.
         */
        public static final int F = 5;//F级
    }

    public static final class PmnAuditStat  {
        public static final int ING = 0;//录入中
        public static final int SUBMITTED = 1;//已提交
        public static final int CHECKED = 2;//已审核
        public static final int CLOSED = 3;//已关闭

    }

    public static final class CprBomType  {
        public static final int ONLY_MAIN = 1;//仅主料BOM
        public static final int ALL_MTRL = 2;//全部料号
    }

    public static final class MoJobStat  {
        public static final int NOT_RELEASED = 1;//未下达
        public static final int JOB_WORK = 2;//作业中
        public static final int COMPLETE = 3;//完工
    }

    /**
     * BsMoGeneral, BsNotIms, BsMoSmt and BsMoMas reuse operation names but not numbers. SPLIT_DT
     * is 6 here, 10 in BsNotIms, 5 in BsMoSmt and 6 in BsMoMas. A code means something only
     * together with its holder, and a code from one holder must not be handed to code that reads
     * another.
     */
    public static final class BsMoGeneral{
        public static final int QUER_BS_PT_STORE = 1;
        public static final int GET_PERSON_NUM = 2;
        public static final int GET_STDCY_DATA_AFTER_PERSON_NUM = 3;
        public static final int GET_PEDATE_FOR_MO = 4;
        public static final int JUDE_TP_CODE_IS_READONLY = 5;
        public static final int SPLIT_DT = 6;
        public static final int REPORT_SUM_TQTY = 7;
        public static final int GET_TP_TPSTRU_INFO = 8;
        public static final int GET_MO_GROUP_DT = 9;
        public static final int QUERY_MO_GRP_LIST = 10;
        public static final int CALCULATE_SIMILARITY = 11;
        public static final int ADD_TO_MO_GRPS = 12;
        public static final int REM_FROM_MO_GRPS = 13;
        public static final int GET_LBCRE_TYPE_VALUE = 14;
        public static final int BS_SKU_GRP_CHECK_DATA = 15;
        public static final int CHECKCUST_FIFORULE_BELONG_MOFIFORULE = 16;
        public static final int BS_SHOW_ANALY_DATA_FORM = 17;
        public static final int GET_MO_GROUP = 18;
        public static final int GET_PBDATE_FO_PL_OR_PT = 19;
        public static final int CHECK_STORE_CODE = 20;
        public static final int JUDGE_MTRL_MG_TYPE = 21;
        public static final int CREAT_DATA = 22;
        /**
         * 23 has no counterpart in BsMoMas, which otherwise matches this holder number for number
         * from 1 to 22.
         */
        public static final int CHECK_GROUP_DT_CHANGE = 23;
    }

    /**
     * The names are the same as in BsMoGeneral, but in a different order. CHECK_MO_IS_REPORT at 14
     * appears in none of the other three operation holders.
     */
    public static final class BsNotIms{
        public static final int INIT_PB_DATE = 1;
        public static final int INIT_PE_DATE = 2;
        public static final int REPORT_SUM_TQTY = 3;
        public static final int BS_SKU_GRP_CHECK_DATA = 4;
        public static final int GET_MO_GROUP = 5;
        public static final int GET_MO_GROUP_DT = 6;
        public static final int CALCULATE_SIMILARITY = 7;
        public static final int CREAT_DATA = 8;
        public static final int QUER_BS_PT_STORE = 9;
        public static final int SPLIT_DT = 10;
        public static final int QUERY_MO_GRP_LIST = 11;
        public static final int ADD_TO_MO_GRPS = 12;
        public static final int REM_FROM_MO_GRPS = 13;
        public static final int CHECK_MO_IS_REPORT = 14;
        public static final int BS_SHOW_ANALY_DATA_FORM = 15;
        public static final int CHECKCUST_FIFORULE_BELONG_MOFIFORULE = 16;
        public static final int JUDGE_MTRL_MG_TYPE = 17;
        public static final int CHECK_GROUP_DT_CHANGE = 18;
    }

    /**
     * The SMT-only codes 19 to 23 sit before CHECK_GROUP_DT_CHANGE, so that operation is 24 here,
     * 23 in BsMoGeneral and 18 in BsNotIms.
     */
    public static final class BsMoSmt{
        public static final int QUER_BS_PT_STORE = 1;
        public static final int GET_PEDATE_FOR_MO = 2;
        public static final int JUDE_TP_CODE_IS_READONLY = 3;
        public static final int GET_LBCRE_TYPE_VALUE = 4;
        public static final int SPLIT_DT = 5;
        public static final int REPORT_SUM_TQTY = 6;
        public static final int GET_MO_GROUP_DT = 7;
        public static final int QUERY_MO_GRP_LIST = 8;
        public static final int CALCULATE_SIMILARITY = 9;
        public static final int ADD_TO_MO_GRPS = 10;
        public static final int REM_FROM_MO_GRPS = 11;
        public static final int BS_SKU_GRP_CHECK_DATA = 12;
        public static final int CHECKCUST_FIFORULE_BELONG_MOFIFORULE = 13;
        public static final int BS_SHOW_ANALY_DATA_FORM = 14;
        public static final int GET_MO_GROUP = 15;
        public static final int CHECK_STORE_CODE = 16;
        public static final int JUDGE_MTRL_MG_TYPE = 17;
        public static final int CREAT_DATA = 18;
        public static final int GET_MO_GRP_TYPE_BY_MO_GRP = 19;
        public static final int GET_ANALY_INFO_TYPE = 20;
        public static final int CHECK_WPLAN_SMT_BOMSIDE = 21;
        public static final int JUDE_WPLAN_HAVEDATA = 22;
        public static final int JUDGE_NEED_ASK = 23;
        public static final int CHECK_GROUP_DT_CHANGE = 24;
    }

    /**
     * The numbering is identical to BsMoGeneral for 1 to 22, so a value from one reads the same in
     * the other. Nothing in the code keeps the two aligned if either one changes.
     */
    public static final class BsMoMas{
        public static final int QUER_BS_PT_STORE = 1;
        public static final int GET_PERSON_NUM = 2;
        public static final int GET_STDCY_DATA_AFTER_PERSON_NUM = 3;
        public static final int GET_PEDATE_FOR_MO = 4;
        public static final int JUDE_TP_CODE_IS_READONLY = 5;
        public static final int SPLIT_DT = 6;
        public static final int REPORT_SUM_TQTY = 7;
        public static final int GET_TP_TPSTRU_INFO = 8;
        public static final int GET_MO_GROUP_DT = 9;
        public static final int QUERY_MO_GRP_LIST = 10;
        public static final int CALCULATE_SIMILARITY = 11;
        public static final int ADD_TO_MO_GRPS = 12;
        public static final int REM_FROM_MO_GRPS = 13;
        public static final int GET_LBCRE_TYPE_VALUE = 14;
        public static final int BS_SKU_GRP_CHECK_DATA = 15;
        public static final int CHECKCUST_FIFORULE_BELONG_MOFIFORULE = 16;
        public static final int BS_SHOW_ANALY_DATA_FORM = 17;
        public static final int GET_MO_GROUP = 18;
        public static final int GET_PBDATE_FO_PL_OR_PT = 19;
        public static final int CHECK_STORE_CODE = 20;
        public static final int JUDGE_MTRL_MG_TYPE = 21;
        public static final int CREAT_DATA = 22;
    }

    public static final class WpKind{
        public static final int PROCESS = 1;//加工
        public static final int HEAT_TREATMENT = 2;//热处理
        public static final int ASSEMBLE = 3;//装配
    }

    public static class QctpSpcl  {
        public static final int IS_OUT = 1;//电镀
        public static final int IS_MG = 2;//精密（输入10分钟内、输出五分钟内/输出10分钟内）
        public static final int OTHER = 3;//其它
    }

    public static class FaultTypeLv{//故障类型紧急程度
        public static final int ONE = 1;//影响产品质量
        public static final int TOW = 2;//影响产量
        public static final int THREE = 3;//不影响量产
    }

    public static class PrewkItemSrc  {
        public static final int TEXT = 1;//文本
        public static final int SQL = 2;//SQL
    }

    public static class PrewkItemFre  {
        public static final int EVERY_TIME_CONFIRM = 1;//每次确认
        public static final int ONE_CONFIRM = 2;//一次确认
    }

    public static class MoPrewkStat  {
        public static final int UNKNOWN = 0;//未知
        public static final int UNCONFIRMED = 1;//未确认
        public static final int CONFIRMING = 2;//确认中
        public static final int CONFIRMED = 3;//已确认
    }

    /**
     * Values run 1 to 38 without gaps. A freeze code is not a fixed offset from its source.
     * MN_PROD 13 becomes MN_PROD_LOCK 20, and MN_PRODUCT_OUT 19 becomes 26, which is +7 in both
     * cases. AUX_SUPPLY 11 becomes AUX_SUPPLY_LOCK 27, which is +16.
     */
    public static class MtrlMpTableSrc{
        public static final int SMT_FIRST = 1;//SMT上料
        public static final int SMT_WHOLE = 2;//SMT整盘上料
        public static final int SMT_LOW_WARN = 3;//SMT低片预警
        public static final int SMT_DIFF = 4;//SMT差异上料
        public static final int MES_FIRST = 5;//MES上料
        public static final int MES_WHOLE = 6;//MES整盘上料
        public static final int MES_LOW_WARN = 7;//MES低片预警
        public static final int MES_DIFF = 8;//MES差异上料
        public static final int RETURN_BACK_MO = 9;//退供单上料
        public static final int NOT_IMS_MO = 10;//非IMS工单上料
        public static final int AUX_SUPPLY = 11;//辅料供应
        public static final int AUX_RCV = 12;//辅料领用
        public static final int MN_PROD = 13;//生产入库
        public static final int MN_OTHER = 14;//其它入库
        public static final int MN_BAD = 15;//不良入库
        public static final int MN_SUP = 16;//供应商入库
        public static final int MN_SCRAP = 17;//报废入库
        public static final int MN_DEFINE = 18;//自定义收货类型入库
        public static final int MN_PRODUCT_OUT = 19;//生产出库
        public static final int MN_PROD_LOCK = 20;//生产收货冻结
        public static final int MN_OTHER_LOCK = 21;//其它入库冻结
        public static final int MN_BAD_LOCK = 22;//不良入库冻结
        public static final int MN_SUP_LOCK = 23;//供应商收货冻结
        public static final int MN_SCRAP_LOCK = 24;//报废入库冻结
        public static final int MN_DEFINE_LOCK = 25;//自定义入库冻结
        public static final int MN_PRODUCT_OUT_LOCK = 26;//生产出库冻结
        public static final int AUX_SUPPLY_LOCK = 27;//辅料供应冻结
        public static final int AUX_RCV_LOCK = 28;//辅料领用冻结
        public static final int TRIAL_PRODUCE_MO = 29;//试产转量产
        public static final int OUT_STORE_CANCEL = 30;//扣料
        public static final int BATCH_OUT_STORE_CANCEL = 31;//批量扣料
        public static final int BACK_MTRL = 32;//退料入库
        public static final int BATCH_BACK_MTRL = 33;//批量退料入库
        public static final int NOT_IMS_BACK_MTRL = 34;//非IMS工单退料
        public static final int NOT_IMS_MO_MP_CANCEL = 35;//非IMS工单已上料扣料
        public static final int BAD_BACK_MTRL = 36;//不良扣料
        public static final int BAD_BACK_MTRL_CONFIRM = 37;//不良扣料确认
        public static final int BAD_BACK_MTRL_NOT_BILL = 38;//不良扣料(无工单)
    }

    public static class CompareFields{
        /**
         * Values run 0 to 25 without gaps, 26 fields in all. Adding the next field as 26 keeps the
         * run unbroken.
         */
        public static final int ORG_CODE = 0;//工厂
        public static final int LPN = 1;//LOT
        public static final int MTRL_CODE = 2;//物料条码
        public static final int QLTY_STAT =3;//质量状态
        public static final int STORE_CODE =4;//仓库
        public static final int PO_CODE = 5;//采购单
        public static final int ASN = 6;//ASN号
        public static final int STORELOC_CODE = 7;//物料位置
        public static final int SUP_CODE = 8;//供应商
        public static final int SUP_MTRL_CODE = 9;//采购供应商物料号
        public static final int LOTNO = 10;//批号
        public static final int ERP_LOTNO = 11;//第三方批号
        public static final int DC = 12;//D/C
        public static final int MF_DATE = 13;//生产日期
        public static final int MF_CODE = 14;//制造商
        public static final int MF_MTRL_CODE = 15;//制造商物料号
        public static final int CUST_CODE = 16;//客户
        public static final int CUST_MTRL_CODE = 17;//客户物料号
        public static final int IS_SCRAP = 18;//是否报废
        public static final int SCFM_CODE = 19;//作业方式类型
        public static final int EXT_LPN = 20;//外部LOT
        public static final int IS_RC =  21;//是否为取杯
        public static final int SKU_CODE =  22;//物料SKU
        public static final int COUNTRY_CODE =  23;//生产国
        public static final int REMARK =  24;//备注
        public static final int RMA_CODE = 25;//RMA号
    }

    public static final class CltType{
        public static final int MES_SIMPLE_LOAD_MTRL = 1;//MES简单上料
    }

    public static final class CltMethod{
        public static final int SCAN = 1;//扫描
        public static final int SELECTOR = 2;//选择器
        public static final int HANDLE_INPUT = 3;//手工录入
    }

    public static class BillType{
        public static final int MO_BILL = 0;//生产订单
        public static final int OUT_BILL = 1;//成品出货单
    }

    public static class AgMoType{
        public static final int MORE_PRODUCE = 0;//继续生产
        public static final int IN_BACK = 1;//入库退回
        public static final int RETURN_BACK = 2;//回返退回
        public static final int TRIAL_PRODUCE = 3;//试产
        /**
         * ALL sits at 100, well above the type codes 0 to 3, so new types can be added after 3
         * without colliding with it.
         */
        public static final int ALL = 100;//所有
    }

    public static class AdjType{
        public static final int LOC_SPLIT = 1;//库位拆分
        public static final int LOC_ADJUST = 2;//库位调整
        public static final int DEL_LOC = 3;//删除库位
        public static final int DEL_MTRL = 4;//删除供应商物料
        public static final int ADD_FEED = 5;//添加需求物料
        public static final int ADD_REP_FEED = 6;//添加替代物料
        /**
         * No constant here uses 6 plus one or 16, so the values are not a continuous range from 1
         * to 19. A loop or range check over them would meet numbers with no name.
         */
        public static final int ADD_POINT = 8;//添加站点位置
        public static final int DEL_POINT = 9;//删除站点位置
        public static final int WP_MTRL_ADJUST = 10;//站点料号调整
        public static final int POLARITY_ADJUST = 11;//极性调整
        public static final int SKU_ADJUST = 12;//SKU调整
        public static final int P_DEL_LOC = 13;//物料上料后（按扫描顺序位置0）全部删除
        public static final int P_POINT_ADJUST = 14;//物料上料后，调整站点
        public static final int NO_CONTROL_ADJUST = 15;//免防控物料调站点
        public static final int CHECK_CODE_ADJUST = 17;//校验码调整
        public static final int DOSAGE_ADJUST = 18;//用量分配
        public static final int AUTO_MATERIAL_FEED_ADJUST = 19;//按料调整--自动上料
    }

    public static final class UserCtlRange {
        public static final int RACK_MOVE = 1;
        public static final int STORE_ACC_MGE = 2;
        public static final int MP = 3;
        public static final int BACK = 4;
        public static final int ALLOT = 5;
        public static final int TAKE_STOCK = 6;
        public static final int MSD_PROC_MGE = 7;
        public static final int SP_GLUE_PROC_MGE = 8;
    }

    public static final class MtrlPowerTag {
        /**
         * Unknown is 1 here, not 0 as in most holders. An unset int field, which holds 0,
         * therefore matches none of these three tags.
         */
        public static final int UNKNOW = 1;
        public static final int NO_PERM = 2;
        public static final int HAS_PERM = 3;
    }

    public static final class MasLbChangeType {
        public static final int SCRAP = 1;
        public static final int MERGE = 2;
        public static final int DELETE = 3;
        public static final int SPLIT_ZERO = 4;
    }

    public static final class ApiType {
        public static final int BEHAVIOR_API = 1;
        public static final int IN_PARAM_API = 2;
    }

    public static final class Trade {
        public static final int COMMON = 1;
        /**
         * SMT is 2 here but 4 in StepType and BehaviorType. The same name has different numbers,
         * so the value must be read with its holder.
         */
        public static final int SMT = 2;
        public static final int MAS = 3;
        public static final int PCB = 4;
    }

    /**
     * StepType and BehaviorType give the same five names the same values, 1 to 5. A value carried
     * from one to the other keeps its meaning only while both lists stay alike.
     */
    public static final class StepType {
        public static final int ASSEMBLE = 1;
        public static final int PACK = 2;
        public static final int TEST = 3;
        public static final int SMT = 4;
        public static final int COMMON = 5;
    }

    public static final class InstructType {
        public static final int ACT = 1;
        public static final int API = 2;
    }

    public static final class HardwareType {
        public static final int PC = 1;
        public static final int PDA = 2;
    }

    public static final class PrintDirection {
        public static final int DEFAULT = 1;
        public static final int ROTATION = 2;
    }

    public static final class BehaviorChgStat {
        public static final int UNKNOWN = 0;
        public static final int WAIT_SWITCH = 1;
        public static final int END_SWITCH = 2;
    }

    public static final class BehaviorType {
        public static final int ASSEMBLE = 1;
        public static final int PACK = 2;
        public static final int TEST = 3;
        public static final int SMT = 4;
        public static final int COMMON = 5;
    }

    public static final class NodeType {
        /**
         * START is 0 and END is 100, leaving room for node kinds to be added after DEV_STEP at 2
         * without reaching END.
         */
        public static final int START = 0;
        public static final int PROCESS_STEP = 1;
        public static final int DEV_STEP = 2;
        public static final int END = 100;
    }

    public static final class LineType {
        public static final int NORMAL_JUMP = 1;
        public static final int RULE_JUMP = 2;
        /**
         * LAST_LOOP sits between the two jump kinds. The numbers give no grouping of jumps apart
         * from loops.
         */
        public static final int LAST_LOOP = 3;
        public static final int RETRACT_JUMP = 4;
    }

    public static final class MsgSrc {
        public static final int BEFORE_MSG = 1;
        public static final int AFTER_MSG = 2;
        /**
         * AFTER_NG_MSG at 3 is a separate source, not a flag combined with AFTER_MSG at 2. The
         * values are plain codes, not bits.
         */
        public static final int AFTER_NG_MSG = 3;
    }

    public static final class CssType {
        public static final int SMALL = 1;
        public static final int MIDDLE = 2;
        public static final int LARGE = 3;
    }
}
