package com.renvevex.ims.bs.util;

/** 
 * 各个字段枚举类型用一个类来管理
 */
public final class BsColumnType {
  // MN池类型
  public static final class MnpoolType {
    /**
     * Every group in this class holds static final int or String constants initialised with
     * literals, which Java copies into each class that reads them at compile time. After changing
     * a value, every user must be recompiled or it keeps the old number. This group starts at 1
     * with no 0, so an int field left at its default of 0 matches none of these types.
     */
    public static final int MO = 1;
    public static final int OUT = 2;
    public static final int OTHER = 3;
  }

  public static class MpStatT {
    /**
     * Values 0 and 2 are the same numbers as LpnMpStat.UNKNOWN and LpnMpStat.RACK, and value 1 has
     * no constant in this group. Because all these groups are plain ints, comparing a status with
     * a constant from the wrong group still compiles and can match on the number alone.
     */
    public static final int UNKNOWN = 0;
    public static final int RACK = 2;
  }

  // 安排出库执行明细的来源类型
  public static class WplanSrcType {
    /**
     * Starts at 1 with no 0, so an unset int field of value 0 is neither manual nor other.
     */
    public static final int MANUAL = 1; // 手工
    public static final int OTHER = 2; // 其他
  }

  // LpnMp信息的状态
  public static class LpnMpStat {
    // 未知
    public static final int UNKNOWN = 0;
    // 联板
    public static final int MP = 1;
    // 在仓
    public static final int RACK = 2;
    // 已用完
    public static final int USEDUP = 3;
    // 待退仓
    public static final int STAY_BACK = 4;
    // 已退仓
    public static final int BACKED = 5;
    // 待转仓
    public static final int STAY_CHANGE = 6;
    // 已转仓
    public static final int CHANGED = 7;
  }

  // 退库类型
  public static class BkType {
    // 未知
    public static final int UNKNOWN = 0;
    // 出库取消
    public static final int OUT_CANCEL = 1;
    // 退料
    public static final int RETURN_MTRL = 2;
    // 线上拆分
    public static final int ONLINE_PART = 3;
    // 线上LPN合并
    public static final int ONLINE_LPN_MERGE = 4;
    // 借料
    public static final int BORROW = 5;
  }

  // LPN ITEM 物理反向数据相关的状态
  public static final class TfMStat {
    // 未知
    public static final int UNKNOWN = 0;
    // 待退仓
    public static final int STAY_BACK = 1;
    // 暂存
    public static final int TEMP_SAVE = 2;
    // 普通状态
    public static final int COMMON = 3;
    // 待联板
    public static final int STAY_MP = 4;
    // 已用完
    public static final int USEDUP = 5;
  }

  // 联板出库明细的出库方式
  public static final class MnOutWay {
    // 入库到存储位
    public static final int STORE_MP = 1;
    // PL自用
    public static final int PL_USE = 2;
    // PL借用
    public static final int PL_LEND = 3;
    // 维修自用
    public static final int REPAIR_USE = 4;
    // 供应给生产
    public static final int PROD_SUPPLY = 5;
  }

  // 电子标签类型
  public static class LbeleType {
    /**
     * Label types start at 1, so 0 is not a label type and an unset int field matches none of
     * them.
     */
    public static final int FIXED = 1; // 电子标签类型-固定编码
    public static final int SEQ = 2; // 电子标签类型-流水号
    public static final int CURRENT_TIME = 3; // 电子标签类型-本地当前时间
    /**
     * The non-label type is set apart at 10, and values 4 to 9 have no constant here. A range test
     * such as type <= CURRENT_TIME covers the three label kinds (1, 2, 3) and leaves this one out.
     */
    public static final int OTHER_ELE = 10; // 电子标签类型-非电子标签

  }

  // 库存分析数据类型
  public static class AnayInfoType {
    // 排程
    public static final int SCHED = 1;
    // 紧急排程
    public static final int FLASH_SCHED = 2;
    // 分析
    public static final int ANAY = 3;
    // 需求
    public static final int DEMAND = 4;
    // 工单
    public static final int WORK_ORDER = 5;
  }

  // 库存分析数据状态
  public static class AnayInfoStat {
    // 进行中
    public static final int PROGRESS = 1;
    // 完成
    public static final int COMPLETE = 2;
  }

  // 操作日志来源标识
  public static class OptSrcType {
    // 物料接收
    public static final int MATERIAL_RECEIVING = 1;
    // 收货确认
    public static final int MATERIAL_RECEIPT_CONFIRMATION = 2;
    // 存储绑定
    public static final int STORAGE_LOCATION_BINDING = 3;
    // 库存盘点
    public static final int INVENTORY = 4;
    // 库存调整
    public static final int STORAGE_ADJUSTMENT = 5;
    /**
     * This value has no description in this file; it keeps the run from 1 to 63 unbroken between 5
     * and 7.
     */
    public static final int SPLIT_IN_THE_LIBRARY = 6;
    // 回温
    public static final int WARM_UP = 7;
    // 搅拌
    public static final int STIR = 8;
    // 粘度测试
    public static final int ADHESION_TEST = 9;
    // 冷冻
    public static final int FROZEN = 10;
    // 联/拆板
    public static final int MN_MP = 11;
    // 出库取消
    public static final int OUT_CANCEL = 12;
    // 其他物料
    public static final int OTHER_MN = 13;
    // 物料损坏
    public static final int BAD_MN = 14;
    // 供应商退货申请
    public static final int SUPPLIER_RETURN_REQUISITION = 15;
    // 物料报废申请
    public static final int SCRAP_REQUISITION = 16;
    // 客退申请
    public static final int CUSTOM_REQUISITION = 17;
    // 波次挑料
    public static final int WAVE_PICK = 18;
    // 出库品质确认
    public static final int CONFIRMATION_OF_OUTBOUND_QUALITY = 19;
    // 单据类退料
    public static final int DOCUMENT_CLASS_RETURN = 20;
    // 单据类不良退料
    public static final int RETURN_OF_DEFECTIVE_DOCUMENTS = 21;
    // 调拨挑料
    public static final int TRANSFER_PICKING = 22;
    // 首套备料
    public static final int FIRST_SET_OF_MATERIAL_PREPARATION = 23;
    // 低位预警备料
    public static final int LOW_WARNING_PREPARATION = 24;
    /**
     * This value has no description in this file; like every code in this group, it must stay
     * unique within OptSrcType.
     */
    public static final int HETEROGENEOUS = 25;
    // 齐套工单备料
    public static final int COMPLETE_MO_PREPARATION = 26;
    // 非IMS类备料
    public static final int NOT_IMS_CLASS_PREPARATION = 27;
    // 返工备料
    public static final int REWORK_PREPARATION = 28;
    // 研发挑料
    public static final int R_D_PICKING = 29;
    // 维修挑料
    public static final int REPAIR_PICKING = 30;
    // 生产投料
    public static final int PRODUCTION_FEEDS = 31;
    // 成品发货
    public static final int PRODUCT_SHIPMENT = 32;
    // 装箱
    public static final int PACK = 33;
    // 拆箱
    public static final int UNPACK = 34;
    // SMT类首套上料
    public static final int SMT_CLASS_FIRST_SET_OF_FEEDING = 35;
    // SMT类接料
    public static final int SMT_CLASS_SPLICING = 36;
    // 线上拆分
    public static final int ONLINE_SPIN_OFF = 37;
    // 线上LPN合并
    public static final int ONLINE_LPN_MERGE = 38;
    public static final int TRAN_MTRL_QD = 39;
    // 排位表微调
    public static final int RANKINGS_TABLE_FINE_TUNING = 40;
    // 需求变更
    public static final int CHANGES_IN_REQUIREMENTS = 41;
    public static final int CLAIM = 42;
    // 工单退料
    public static final int MO_RETURN = 43;
    // 工单不良退料
    public static final int RETURN_OF_DEFECTIVE_MO = 44;
    // 挑料
    public static final int PICKING = 45;
    // SMT投产
    public static final int SMT_PUT_INTO_PRODUCTION = 46;
    // 调拨
    public static final int ALLOCATE = 47;
    // 借用
    public static final int RENT = 48;
    // 转换
    public static final int CONVERTING = 49;
    // smt手放投料
    public static final int SMT_HAND_PUT_FEEDING = 50;
    // smt tray盘投料
    public static final int SMT_TRAY_FEEDING = 51;
    // smt pcb板投料
    public static final int SMT_PCB_FEEDING = 52;
    // smt辅料投料
    public static final int SMT_AUXILIARY_MATERIAL_FEEDING = 53;
    // 线上物料盘点
    public static final int ONLINE_MATERIAL_COUNTING = 54;
    // 工单关闭
    public static final int MO_CLOSE = 55;
    // 非IMS退料
    public static final int NOT_IMS_RETURN = 56;
    // 通用类上料
    public static final int GENERAL_CLASS_FEEDING = 57;
    // 上料品质确认
    public static final int CONFIRMATION_OF_FEEDING_QUALITY = 58;
    // 无关联ERP出库
    public static final int NO_ASSOCIATED_ERP_OUTBOUND_WAREHOUSE = 59;
    // 计划数量调整
    public static final int PLAN_QUANTITY_ADJUSTMENTS = 60;
    // 工单取消
    public static final int MO_CANCELLATION = 61;
    // 工单完工
    public static final int MO_IS_COMPLETED = 62;
    /**
     * 63 closes the unbroken run from 1. Values 64 and 65 are not assigned and the list resumes at
     * 66. A new code must take an unused value, since two names with the same number cannot be
     * told apart by value.
     */
    public static final int CHECK_IN_THE_LIBRARY = 63;
    // 解绑库存位
    public static final int UNTIE_THE_STORAGE_SPACE = 66;
    // 程式切换
    public static final int PROGRAM_SWITCHING = 67;
    // 库内序列LPN合并
    public static final int IN_LIBRARY_SEQUENCE_LPN_MERGE = 68;
    // 工单物料转移
    public static final int MO_MTRL_TRANSFER = 69;
    // 设备采购入库
    public static final int DEV_PURCHASED_INTO_STORAGE = 70;
    // 模具采购入库
    public static final int MTOOL_PURCHASED_INTO_STORAGE = 71;
    // 备件采购入库
    public static final int SPARE_PURCHASED_INTO_STORAGE = 72;
    // 模具领用
    public static final int MTOOL_COLLECT = 73;
    // 备件领用
    public static final int SPARE_COLLECT = 74;
    // 模具出库
    public static final int MTOOL_OUT_WAREHOUSE = 75;
    // 备件出库
    public static final int SPARE_OUT_WAREHOUSE = 76;
    // 模具调拨
    public static final int MTOOL_ALLOCATE = 77;
    // 备件调拨
    public static final int SPARE_ALLOCATE = 78;
    // 模具报废
    public static final int MTOOL_SCRAP = 79;
    // 备件报废
    public static final int SPARE_SCRAP = 80;
    // 设备报废
    public static final int DEV_SCRAP = 81;
    // ECN变更
    public static final int ECN_ALTER = 82;
    // IQC物料检验
    public static final int IQC_MTRL_INSPECT = 83;
    // 超期检验
    public static final int OVER_TIMES_INSPECT = 84;
    // 入库检验
    public static final int IN_STOCK_QC = 85;
    // 首检
    public static final int FIRST_QC = 86;
    // 末检
    public static final int LAST_QC = 87;
    // IPQC检验
    public static final int IPQC = 88;
    // FQC终检
    public static final int FQC_FINAL = 89;
    // OQC出货检验
    public static final int OQC_OUT = 90;
    // 上料检验
    public static final int LOAD_MTRL_QC = 91;
    // 退料检验
    public static final int RETURN_MTRL_QC = 92;
    // 出库检验
    public static final int OUT_STOCK_QC = 93;
    // 来料MRB
    public static final int INC_MRB = 94;
    // 生产MRB
    public static final int PROD_MRB = 95;
    // 设备调拨
    public static final int DEV_ALLOT = 96;
    // 模具外送维修
    public static final int MTOOL_EXTERNAL_REPAIR = 97;
    // 备件外送维修
    public static final int SPARE_EXTERNAL_REPAIR = 98;
    // 设备外送维修
    public static final int DEV_EXTERNAL_REPAIR = 99;
    // 设备外送校验
    public static final int DEV_EXTERNAL_CALIBRATION = 100;
    // 模具外送校验
    public static final int MTOOL_EXTERNAL_CALIBRATION = 101;
    // SMT预首套上料
    public static final int SMT_PRE_FIRST_FEEDING = 103;
    // FQC MRB检验
    public static final int FQC_MRB = 104;
    // OQC MRB检验
    public static final int OQC_MRB = 105;
    // AGV通用搬运
    public static final int AGV_COMMON_TRANSPORT = 106;
    // 审计关闭
    public static final int AUDIT_CLOSE = 107;
    // 波次联板挑料
    public static final int WAVE_MP_PICK = 108;
    // 模具归还
    public static final int MTOOL_RETURN = 110;
    // 备件归还
    public static final int SPARE_RETURN = 111;
    // 设备归还
    public static final int DEV_RETURN = 112;
    // 设备内校
    public static final int DEV_INNER_CALIB = 113;
    // 模具内校
    public static final int MTOOL_INNER_CALIB = 114;
    // OVC MRB
    public static final int QC_OVC_MRB = 115;
    // ISC MRB
    public static final int QC_ISC_MRB = 116;
    /**
     * 117 is followed by a gap: 118 and 119 are unassigned and the next code is 120.
     */
    public static final int CB_MTRL_SPLIT = 117;
    // 简单上料
    public static final int MES_SIMPLE_LOAD_MTRL = 120;
    // 工单拆单
    public static final int MO_SPLIT = 121;
    // 上料关联lpn
    public static final int MES_REG_LPN = 122;
    // 试产备料
    public static final int TRIAL_PRODUCE_PREPARATION = 123;
    /**
     * 125 is unassigned; the next code is 126.
     */
    public static final int MES_MO_SIN = 124;
    // PQC抽检
    public static final int QC_PQC = 126;
    // PQC MRB检验
    public static final int QC_PQC_MRB = 127;
    // 基地仓物料借用
    public static final int WMS_MTRL_BRW = 128;
    /**
     * 129 to 131 give DEV, MTOOL and SPARE the same TS suffix, in that order. The *_RETURN triple
     * at 110 to 112 runs MTOOL, SPARE, DEV instead, so an offset inside one triple does not carry
     * over to another.
     */
    public static final int DEV_TS = 129;
    public static final int MTOOL_TS = 130;
    public static final int SPARE_TS = 131;
    // 基地仓物料归还
    public static final int WMS_MTRL_BACK = 132;
    // 基地仓借料单手动关闭
    public static final int WMS_BRW_HAND_CLOSE = 133;
    // 基地仓库存品质确认
    public static final int WMS_STOCK_QUALITY_CONFIRM = 134;
    // 第三方料盘绑定
    public static final int THIRD_TRAY_BINDING = 140;
    // 物料变更
    public static final int MTRL_CHANGE = 501;
    // 流出
    public static final int CONT_FLOW_OUT = 504;
    // 流回
    public static final int CONT_FLOW_BACK = 505;
    // 针对委外出库单的接受动作
    public static final int WP_OUT_RCV = 507;
    // 针对委外出库单的（库存减少）动作
    public static final int WP_OUT_MP = 508;
    // 针对委外出库单的退货动作
    public static final int WP_OUT_RETURN = 509;
    // 针对委外出库单的确认动作
    public static final int WP_OUT_CFM = 510;
    // 针对委外出库单的收费动作
    public static final int WP_OUT_CHARGE = 511;
    // 转换
    public static final int CONT_TRA = 512;
    // 转换前的料号用于流出
    public static final int CONT_TRA_OUT = 513;
    // 转换后的料号用于流入
    public static final int CONT_TRA_IN = 514;
    // 材料增加
    public static final int CONT_CHANGE_ADD = 515;
    // 材料报废
    public static final int CONT_CHANGE_SCRAP = 516;
    // 拆解出库
    public static final int DISASSY_OUT = 517;
    // 拆解入库
    public static final int DISASSY_IN = 518;
    // 新增委外编码
    public static final int ADD_WP_OUT_CODE = 523;
    // 关闭委外编码
    public static final int CLOSE_WP_OUT_CODE = 524;
    // 物料收货
    public static final int MTRL_RECEIVE = 1001;
    /**
     * 1002 is the highest code in this group. The 1000 range sits apart from the 501 to 524 block,
     * and 525 to 1000 are unassigned.
     */
    public static final int MTRL_TOP = 1002;

  }

  /**
   * Unlike the other groups, these codes are Strings whose text equals the field name. A value
   * read at run time must be compared with equals rather than ==, because only literal and
   * constant strings are sure to share one instance. Codes are grouped by prefix (BS, WMS, MES,
   * QCS, EAM, MAS) and numbered within each prefix with gaps; for example, BS0038 and QCS0046 to
   * QCS0053 have no entry here.
   */
  public static class TrxType {
    // WPLAN发行MO单
    public static final String BS0027 = "BS0027";
    // WPLAN关闭MO单
    public static final String BS0028 = "BS0028";
    // 制令单退单
    public static final String BS0029 = "BS0029";
    // 制令单审核
    public static final String BS0030 = "BS0030";
    // 制令单结案
    public static final String BS0031 = "BS0031";
    // 制令单开单
    public static final String BS0032 = "BS0032";
    // 各种解绑操作 （包括库存绑解绑、料号绑解绑）
    public static final String BS0033 = "BS0033";
    // 制令单删除
    public static final String BS0034 = "BS0034";
    // 用料表删除
    public static final String BS0035 = "BS0035";
    // 用料表修改
    public static final String BS0036 = "BS0036";
    //锁库位资源，发放单物料发放
    public static final String BS0037 = "BS0037";
    // 绑库存位置
    public static final String BS0039 = "BS0039";
    // 对联板库存进行拆板
    public static final String BS0040 = "BS0040";
    // 损坏LPN登记时
    public static final String BS0041 = "BS0041";
    // 供应商退货
    public static final String BS0042 = "BS0042";
    // 物料报废
    public static final String BS0043 = "BS0043";
    // 客退仓上架
    public static final String BS0044 = "BS0044";
    // 单元ID自动入库
    public static final String BS0045 = "BS0045";
    // 波次出库
    public static final String BS0046 = "BS0046";
    // 出/入库单并品管QC
    public static final String BS0047 = "BS0047";
    // 物料归档单
    public static final String BS0048 = "BS0048";
    // 物料返回单
    public static final String BS0049 = "BS0049";
    //物料调拨挑料
    public static final String BS0050 = "BS0050";
    // 续料单
    public static final String BS0051 = "BS0051";
    // 物料预警单
    public static final String BS0052 = "BS0052";
    // 物料异常欠料
    public static final String BS0053 = "BS0053";
    // 物料达成欠料
    public static final String BS0054 = "BS0054";
    // 客退（退仓）申请单
    public static final String BS0055 = "BS0055";
    //物料非ims出库
    public static final String BS0056 = "BS0056";
    // 返工返品
    public static final String BS0057 = "BS0057";
    // 物料从WMS手动生成LPN时的LOG表
    public static final String BS0062 = "BS0062";
    // 基地仓实例化规则
    public static final String WMS0001 = "WMS0001";
    // 基地仓出库规则完成后触发
    public static final String WMS0002 = "WMS0002";
    // 拆包详细打印规则
    public static final String WMS0003 = "WMS0003";
    // 基地仓出库详细打印规则
    public static final String WMS0004 = "WMS0004";
    // 基地仓负向下发规则
    public static final String WMS0005 = "WMS0005";
    // 收货确认并创建电子标签规则
    public static final String WMS0006 = "WMS0006";
    // 收货确认并创建电子标签时的LOG表
    public static final String WMS0007 = "WMS0007";
    // 创建单据相关的库存LOG表
    public static final String WMS0008 = "WMS0008";
    // 创建电子标签确认时的LOG
    public static final String WMS0009 = "WMS0009";
    // 生产调用出库规则接口
    public static final String WMS0010 = "WMS0010";
    // 基地仓出入库单发料明细
    public static final String WMS0011 = "WMS0011";
    // 根据供应商回货单创建（MPLPN、LPN上LOG）表
    public static final String WMS0012 = "WMS0012";
    // 安排出库时触发出库规则的操作履历表
    public static final String WMS0013 = "WMS0013";
    // 安排出库时/手动分配库存时LPN和LPNITEM和单据关联关系处理
    public static final String WMS0014 = "WMS0014";
    // 基地仓关单时无材料未发放时关联bomstat
    public static final String WMS0017 = "WMS0017";
    // 基地仓安排出库接口
    public static final String WMS0018 = "WMS0018";
    // 基地仓入库规则完成后触发
    public static final String WMS0019 = "WMS0019";
    // 基地仓下发规则
    public static final String WMS0020 = "WMS0020";
    // 基地生成收货相关数据的IF
    public static final String WMS0021 = "WMS0021";
    // 入库规则里面定义的下发规则
    public static final String WMS0022 = "WMS0022";
    // 供应商回货处理
    public static final String WMS0023 = "WMS0023";
    // 根据系统ID的配置下发BS不同的订单信息
    public static final String WMS0024 = "WMS0024";
    // 基地仓对应波次拣货关联bs系统单据端下发消息
    public static final String WMS0025 = "WMS0025";
    //基地仓汇总同物料LPN合并
    public static final String WMS0026 = "WMS0026";
    // 供应商回货-手动锁库存
    public static final String WMS0028 = "WMS0028";
    /**
     * The numbering skips WMS0027, so the WMS codes are not a contiguous range either.
     */
    public static final String WMS0029 = "WMS0029";
    // 工单
    public static final String MES0001 = "MES0001";
    // 拼板
    public static final String MES0002 = "MES0002";
    // 原材料上料
    public static final String MES0003 = "MES0003";
    // 上料执行模式
    public static final String MES0004 = "MES0004";
    // 线上SN管理
    public static final String MES0005 = "MES0005";
    // 物料
    public static final String QCS0001 = "QCS0001";
    // 供应商
    public static final String QCS0002 = "QCS0002";
    // 厂商
    public static final String QCS0003 = "QCS0003";
    // 成品
    public static final String QCS0004 = "QCS0004";
    // 收货
    public static final String QCS0005 = "QCS0005";
    // 上货
    public static final String QCS0006 = "QCS0006";
    // 首件
    public static final String QCS0007 = "QCS0007";
    // 收货MRB
    public static final String QCS0008 = "QCS0008";
    // 退货
    public static final String QCS0009 = "QCS0009";
    // 配置表
    public static final String QCS0010 = "QCS0010";
    // 模板表
    public static final String QCS0011 = "QCS0011";
    // 导入模板
    public static final String QCS0012 = "QCS0012";
    // 生产抽检
    public static final String QCS0013 = "QCS0013";
    // 生产MRB
    public static final String QCS0014 = "QCS0014";
    //1、插入日志表 2、验证GRNNO时插入IQC异动暂存表
    public static final String QCS0015 = "QCS0015";
    // 供应商回货检验
    public static final String QCS0016 = "QCS0016";
    // IQC结案确认
    public static final String QCS0017 = "QCS0017";
    // 删除供应商回货 包括主表和明细表
    public static final String QCS0018 = "QCS0018";
    // 物料扫码
    public static final String QCS0019 = "QCS0019";
    //确认通过
    public static final String QCS0020 = "QCS0020";
    // ESD管制
    public static final String QCS0021 = "QCS0021";
    // 贴片机管制
    public static final String QCS0022 = "QCS0022";
    // 老化管制
    public static final String QCS0023 = "QCS0023";
    // 电测管制
    public static final String QCS0024 = "QCS0024";
    // 仓库退料QC
    public static final String QCS0025 = "QCS0025";
    // 初件
    public static final String QCS0026 = "QCS0026";
    // 人员资质
    public static final String QCS0027 = "QCS0027";
    // 仓库出货QC
    public static final String QCS0028 = "QCS0028";
    // IPQC_CHECK_FORM日志表的写成
    public static final String QCS0029 = "QCS0029";
    // 对应SEND_ACTION 1 2值
    public static final String QCS0030 = "QCS0030";
    // SMT字段
    public static final String QCS0031 = "QCS0031";
    // JOB_CODE
    public static final String QCS0032 = "QCS0032";
    // PANEL
    public static final String QCS0033 = "QCS0033";
    // 机器代码
    public static final String QCS0034 = "QCS0034";
    // FQC各工站管控
    public static final String QCS0035 = "QCS0035";
    // OQC各工站管控
    public static final String QCS0036 = "QCS0036";
    // 模版功能
    public static final String QCS0037 = "QCS0037";
    // 安规
    public static final String QCS0038 = "QCS0038";
    // 膜厚
    public static final String QCS0039 = "QCS0039";
    // 老化
    public static final String QCS0040 = "QCS0040";
    // 电测
    public static final String QCS0041 = "QCS0041";
    // IQC批量日志
    public static final String QCS0042 = "QCS0042";
    //  记录Log表
    public static final String QCS0043 = "QCS0043";
    // 记录Log表
    public static final String QCS0044 = "QCS0044";
    //  记录Log表
    public static final String QCS0045 = "QCS0045";
    // CUST_COMP_INFO表
    public static final String QCS0054 = "QCS0054";
    // CUST_TO_TASK表
    public static final String QCS0055 = "QCS0055";
    // 客户投诉
    public static final String QCS0056 = "QCS0056";
    // 日志表
    public static final String QCS0057 = "QCS0057";
    // 客户投诉的CUST_TO_TASK
    public static final String QCS0058 = "QCS0058";
    // 日志表
    public static final String QCS0059 = "QCS0059";
    // 更新客诉相关等数据
    public static final String QCS0060 = "QCS0060";
    //IOT更新日志(当从生技获取的数据 与本地系统数据不相符时)
    public static final String QCS0061 = "QCS0061";
    // 设备基本资料维护（模具基本资料维护）
    public static final String EAM0001 = "EAM0001";
    // 设备校验申请
    public static final String EAM0002 = "EAM0002";
    // 设备年度点检计划
    public static final String EAM0003 = "EAM0003";
    // 设备内/外校结果异常单
    public static final String EAM0004 = "EAM0004";
    // 设备日配件登记
    public static final String EAM0005 = "EAM0005";
    // 设备客户维护日志
    public static final String EAM0006 = "EAM0006";
    // 设备月/日点检异常报告
    public static final String EAM0007 = "EAM0007";
    // 设备月/日点检结果异常报告
    public static final String EAM0008 = "EAM0008";
    // 设备年度点检作业
    public static final String EAM0009 = "EAM0009";
    // 效能监测故障记录
    public static final String EAM0010 = "EAM0010";
    // 设备维护合同维护
    public static final String EAM0011 = "EAM0011";
    // 设备维修申请/设备维修结果
    public static final String EAM0012 = "EAM0012";
    // 设备外校计划
    public static final String EAM0013 = "EAM0013";
    // 设备外校结果
    public static final String EAM0014 = "EAM0014";
    // 设备日/周保养记录
    public static final String EAM0015 = "EAM0015";
    // 设备处理准则
    public static final String EAM0016 = "EAM0016";
    // 设备工作标准
    public static final String EAM0017 = "EAM0017";
    // 设备可靠度评估维护
    public static final String EAM0018 = "EAM0018";
    // 设备的相关操作性质维护
    public static final String EAM0019 = "EAM0019";
    // 设备PM计划明细确认
    public static final String EAM0020 = "EAM0020";
    // 设备MTTR&MTTF维护
    public static final String EAM0021 = "EAM0021";
    // 设备PM计划
    public static final String EAM0022 = "EAM0022";
    // 设备点检/保养结果
    public static final String EAM0023 = "EAM0023";
    // 设备日历天维护
    public static final String EAM0024 = "EAM0024";
    // 设备关键零部件维护
    public static final String EAM0025 = "EAM0025";
    // 设备关键零部件使用时间记录
    public static final String EAM0026 = "EAM0026";
    // 设备关键零部件更换时间记录
    public static final String EAM0027 = "EAM0027";
    // 设备附屬零件登记
    public static final String EAM0028 = "EAM0028";
    // 设备外校维护
    public static final String EAM0029 = "EAM0029";
    // 设备的内校维护
    public static final String EAM0030 = "EAM0030";
    // 设备载具信息维护
    public static final String EAM0031 = "EAM0031";
    // 设备/治具验证
    public static final String EAM0032 = "EAM0032";
    // 设备/治具修模
    public static final String EAM0033 = "EAM0033";
    // 设备/治具零件
    public static final String EAM0034 = "EAM0034";
    // 设备/模具报废申请及维护
    public static final String EAM0035 = "EAM0035";
    // 设备合同到期预警维护日志
    public static final String EAM0036 = "EAM0036";
    // 设备关键零部件使用异动日志
    public static final String EAM0037 = "EAM0037";
    // 设备关键零件时间到期预警维护日志
    public static final String EAM0038 = "EAM0038";
    // 设备关键零件使用量到期预警日志
    public static final String EAM0039 = "EAM0039";
    // 设备校验到期预警维护日志
    public static final String EAM0040 = "EAM0040";
    // 设备校验异常预警维护日志
    public static final String EAM0041 = "EAM0041";
    // 设备校驗結果异常預警日志
    public static final String EAM0042 = "EAM0042";
    // 设备点检异常预警维护日志
    public static final String EAM0043 = "EAM0043";
    // 设备保养异常预警维护日志
    public static final String EAM0044 = "EAM0044";
    // 设备点检/保养结果异常预警维护日志
    public static final String EAM0045 = "EAM0045";
    // 设备外协点检/保养发生预警维护日志
    public static final String EAM0046 = "EAM0046";
    // 设备工作時間日志
    public static final String EAM0047 = "EAM0047";
    // 设备其它备注
    public static final String EAM0048 = "EAM0048";
    // 关键零件到期
    public static final String MAS0001 = "MAS0001";
    // 设备维修申请
    public static final String MAS0003 = "MAS0003";
    // 治具修模维护
    public static final String MAS0004 = "MAS0004";
    // 修模结果登录
    public static final String MAS0005 = "MAS0005";
    // ATE运行管控表
    public static final String MAS0007 = "MAS0007";
    // ATE测试日志
    public static final String MAS0008 = "MAS0008";
    // 原始资料
    public static final String MAS0009 = "MAS0009";
    // 生产管理
    public static final String MAS0010 = "MAS0010";
    // 设备管理
    public static final String MAS0011 = "MAS0011";
    // 生产照會
    public static final String MAS0012 = "MAS0012";
    // 白/夜班签到/签退
    public static final String MAS0013 = "MAS0013";
    // 物料实际资产对比
    public static final String MAS0014 = "MAS0014";
    // 特殊管理单据状态
    public static final String MAS0015 = "MAS0015";
    // 翻单登记单据
    public static final String MAS0016 = "MAS0016";
    // 装箱点数
    public static final String MAS0017 = "MAS0017";
    //班组点检
    public static final String MAS0018 = "MAS0018";
    // 生成日志报警记录
    public static final String MAS0023 = "MAS0023";
    // 生成日志报警记录
    public static final String MAS0024 = "MAS0024";

  }
}
