/*
 * Declares shared EAM column descriptors as interface fields, which Java makes public, static and
 * final, so each descriptor is built once when the interface initializes and every user shares
 * that one instance. Each constant pairs a display label with a base descriptor from the extended
 * interfaces: STAT, CODE, DATE, BOOL, INT, REMARK, NAME, STR_MAX, or ColumnDescDef.QTY and AMOUNT.
 * Enumerated columns use STAT and pass a lambda that registers integer codes and their labels on
 * the Column it receives. Several constants repeat the same label and base, yet each one is a
 * distinct object.
 */
package com.renvevex.ims.eam.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

/**
 * Shared column descriptors for EAM tables. The bare STAT, CODE, DATE, BOOL, INT, REMARK, NAME
 * and STR_MAX constants are inherited from the extended interface. Quantity columns name
 * ColumnDescDef.QTY explicitly because this interface declares its own QTY field. A bare QTY would
 * resolve to that field, and inside its own initializer it would refer to itself. Each key in a
 * value map carries its label, so changing a key changes how every value already held under it is
 * shown.
 */
public interface EamColumnDescDef extends BsColumnDescDef {
    /** EAM周期类型 */
    ColumnDesc UK_CYC_TYPE = new ColumnDesc("保养类型", STAT, (Column column) -> {
        // Codes run from 0 to 7 with no gaps. Hourly and daily checks take 0 and 1, weekly through
        // yearly maintenance take 2 to 6, and the catch-all "other" takes 7.
        column.addMapValue(0, "小时点检");
        column.addMapValue(1, "日点检");
        column.addMapValue(2, "周保养");
        column.addMapValue(3, "月保养");
        column.addMapValue(4, "季度保养");
        column.addMapValue(5, "半年度保养");
        column.addMapValue(6, "年度保养");
        column.addMapValue(7, "其它");
    });

    /** 项目编码 */
    ColumnDesc PJ_CODE = new ColumnDesc("项目编码", CODE);

    /** 项目名称 */
    ColumnDesc UK_CTT = new ColumnDesc("项目名称", NAME);

    /**  方法 */
    ColumnDesc UK_MTD = new ColumnDesc("方法", STAT, (Column column) -> {
        // Only 1 and 2 are mapped, so a stored 0 has no label in this map, unlike the maps above
        // that start at 0.
        column.addMapValue(1, "一般");
        column.addMapValue(2, "指定");
    });

    /**  标准  */
    ColumnDesc UK_STD = new ColumnDesc("标准", REMARK);

    /**  标准耗时  */
    ColumnDesc STS = new ColumnDesc("标准耗时（小时）", ColumnDescDef.QTY);

    /** 项目名称 */
    ColumnDesc PJ_NAME = new ColumnDesc("项目名称", NAME);

    /** 基础维保任务项类型 */
    ColumnDesc MTOOL_PJ_TYPE = new ColumnDesc("保养项类型", STAT, (Column column) -> {
        // The four item types run from 0 to 3. PJ_TYPE registers the same four pairs, and
        // SP_PJ_TYPE keeps only 0 and 3 with the same labels, so a number means the same item type
        // in all three columns.
        column.addMapValue(0, "常规");
        column.addMapValue(1, "张力测试");
        column.addMapValue(2, "平整度测试");
        column.addMapValue(3, "其它");
    });

    /** 感知维保任务项类型 */
    ColumnDesc SP_PJ_TYPE = new ColumnDesc("保养项类型", STAT, (Column column) -> {
        // Codes 1 and 2 are skipped so that 0 and 3 match the regular and "other" entries of
        // MTOOL_PJ_TYPE. Renumbering these to 0 and 1 would break that match.
        column.addMapValue(0, "常规");
        column.addMapValue(3, "其它");
    });

    /** 设备信息来源 */
    ColumnDesc EAM_MODEL_SRC = new ColumnDesc("来源", STAT, (Column column) -> {
        // The source is equipment (1), tooling (2) or spare part (3), and there is no 0. PO_TYPE
        // orders these families the other way round, so 1 means equipment here but spare parts
        // there.
        column.addMapValue(1, "设备");
        column.addMapValue(2, "工装");
        column.addMapValue(3, "备件");
    });

    /**  出厂序列号  */
    ColumnDesc MK_SN = new ColumnDesc("出厂序列号", CODE);

    /** 采购单据类型 */
    ColumnDesc PO_TYPE = new ColumnDesc("类型", STAT, (Column column) -> {
        // Purchase orders use spare parts 1, tooling 2, equipment 3 and containers 4. Only tooling
        // shares its number with EAM_MODEL_SRC.
        column.addMapValue(1, "备件采购单");
        column.addMapValue(2, "工装采购单");
        column.addMapValue(3, "设备采购单");
        column.addMapValue(4, "盛具采购单");
    });

    /** 单据状态 */
    ColumnDesc PO_STAT = new ColumnDesc("单据状态", STAT, (Column column) -> {
        // The document lifecycle runs from draft 0 through submitted 1 and approved 2 to closed 3.
        // AUDIT_STAT and EAM_MN_STAT register these exact four pairs, so the three document kinds
        // share one status numbering.
        column.addMapValue(0, "制单中");
        column.addMapValue(1, "已提交");
        column.addMapValue(2, "已审核");
        column.addMapValue(3, "已关闭");
    });

    /** 采购单入库状态 */
    ColumnDesc RU_STAT = new ColumnDesc("入库状态", STAT, (Column column) -> {
        // Receipt progress runs from not received 0 through in progress 1 to fully received 2.
        column.addMapValue(0, "未入库");
        column.addMapValue(1, "入库中");
        column.addMapValue(2, "已入库");
    });

    /** 采购人 */
    ColumnDesc PR_USER = new ColumnDesc("采购人", CODE);

    /** 数量 */
    ColumnDesc PO_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);

    /** 金额 */
    ColumnDesc PRICES = new ColumnDesc("总金额", ColumnDescDef.AMOUNT);

    /** 需求日期 */
    ColumnDesc REQ_DATE = new ColumnDesc("需求日期", DATE);

    /** 用途 */
    ColumnDesc PURPOSE = new ColumnDesc("用途", REMARK);

    /** 单据编码 */
    ColumnDesc AUDIT_CODE = new ColumnDesc("单据编码", CODE);

    /** 单据类型 */
    ColumnDesc AUDIT_TYPE = new ColumnDesc("类型", STAT, (Column column) -> {
        // The document direction is inbound 1, outbound 2 or return 3, and no 0 is registered.
        column.addMapValue(1, "入库");
        column.addMapValue(2, "出库");
        column.addMapValue(3, "归还");
    });

    /** 单据状态 */
    ColumnDesc AUDIT_STAT = new ColumnDesc("单据状态", STAT, (Column column) -> {
        // This lambda registers the same four pairs as PO_STAT on its own Column.
        column.addMapValue(0, "制单中");
        column.addMapValue(1, "已提交");
        column.addMapValue(2, "已审核");
        column.addMapValue(3, "已关闭");
    });

    /** 单据来源类型 */
    ColumnDesc AUDIT_SRC_TYPE = new ColumnDesc("来源", STAT, (Column column) -> {
        // Manual creation is 1 and automatic generation is 2. EAM_MN_SRC_TYPE repeats both pairs
        // and extends the list with 3 and 4.
        column.addMapValue(1, "手动建单");
        column.addMapValue(2, "自动生成");
    });

    /** 数量 */
    ColumnDesc QTY = new ColumnDesc("数量", ColumnDescDef.QTY);

    /** 已完成数量 */
    ColumnDesc CMP_QTY = new ColumnDesc("已完成数量", ColumnDescDef.QTY);

    /** 合格数量 */
    ColumnDesc GOOD_QTY = new ColumnDesc("合格数量", ColumnDescDef.QTY);

    /** 不合格数量 */
    ColumnDesc BAD_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);

    /** 确认数量 */
    ColumnDesc AU_FM_QTY = new ColumnDesc("确认数量", ColumnDescDef.QTY);

    /** 送检数量 */
    ColumnDesc SMQC_QTY = new ColumnDesc("送检数量", ColumnDescDef.QTY);

    /** 启用检验 */
    ColumnDesc ENABLE_EAM_QC = new ColumnDesc("启用检验", BOOL);

    /** 送检状态 */
    ColumnDesc SMQC_STAT = new ColumnDesc("送检状态", STAT, (Column column) -> {
        // Inspection submission starts at 1, and "partially submitted" takes 3 after "completed"
        // at 2, so the numeric order is not the progress order. For example, a test of code >= 2
        // would also match partial submissions.
        column.addMapValue(1, "未完成");
        column.addMapValue(2, "已完成");
        column.addMapValue(3, "部分送检");
    });

    /** 启用领用 */
    ColumnDesc ENABLE_EAM_RCV = new ColumnDesc("启用领用", BOOL);

    /** 领用状态 */
    ColumnDesc EAM_RCV_STAT = new ColumnDesc("领用状态", STAT, (Column column) -> {
        // Issue status runs from not issued 0 through issuing 1 to issued 2, the same three-step
        // pattern as RU_STAT and EAM_RTN_STAT.
        column.addMapValue(0, "未领用");
        column.addMapValue(1, "领用中");
        column.addMapValue(2, "已领用");
    });

    /** 启用归还 */
    ColumnDesc ENABLE_EAM_RTN = new ColumnDesc("启用归还", BOOL);

    /** 归还状态 */
    ColumnDesc EAM_RTN_STAT = new ColumnDesc("归还状态", STAT, (Column column) -> {
        // Return status mirrors EAM_RCV_STAT code for code, so 2 means fully returned here just as
        // it means fully issued there.
        column.addMapValue(0, "未归还");
        column.addMapValue(1, "归还中");
        column.addMapValue(2, "已归还");
    });

    /** 采集完成 */
    ColumnDesc IS_SCAN_OVER = new ColumnDesc("采集完成", BOOL);

    /** 已领用 */
    ColumnDesc IS_EAM_RCV = new ColumnDesc("已领用", BOOL);

    /** 领用人 */
    ColumnDesc EAM_RCV_BY = new ColumnDesc("领用人", CODE);

    /** 领用时间 */
    ColumnDesc EAM_RCV_DATE = new ColumnDesc("领用时间", DATE);

    /** 已归还 */
    ColumnDesc IS_EAM_RTN = new ColumnDesc("已归还", BOOL);

    /** 归还人 */
    ColumnDesc EAM_RTN_BY = new ColumnDesc("归还人", CODE);

    /** 归还时间 */
    ColumnDesc EAM_RTN_DATE = new ColumnDesc("归还时间", DATE);

    /** 送检状态 */
    ColumnDesc AU_QC_STAT = new ColumnDesc("送检状态", STAT, (Column column) -> {
        // This two-valued status is stored as STAT rather than BOOL, with 0 for not submitted and
        // 1 for submitted. Yes/no fields elsewhere in this interface, such as IS_EAM_RCV, use
        // BOOL.
        column.addMapValue(0, "未送检");
        column.addMapValue(1, "已送检");
    });

    /** 检验单编码 */
    ColumnDesc CL_CODE = new ColumnDesc("检验单编码", CODE);

    /** 送检人 */
    ColumnDesc SRQC_BY = new ColumnDesc("送检人", CODE);

    /** 送检时间 */
    ColumnDesc SRQC_DATE = new ColumnDesc("送检时间", DATE);

    /** 已确认仓单 */
    ColumnDesc IS_STORE_CFM = new ColumnDesc("已确认", BOOL);

    /** 来源单据编码 */
    ColumnDesc SRC_TRX_CODE = new ColumnDesc("来源单据编码", CODE);

    /** 来源序号 */
    ColumnDesc SRC_TRX_SEQ = new ColumnDesc("来源序号", INT);

    /** 申请入库数量 */
    ColumnDesc EAM_PLANIN_QTY = new ColumnDesc("申请入库数量", ColumnDescDef.QTY);

    /** 已入库数量 */
    ColumnDesc EAM_FACTIN_QTY = new ColumnDesc("已入库数量", ColumnDescDef.QTY);

    /** 未完成数量 */
    ColumnDesc NO_CMP_QTY = new ColumnDesc("未完成数量", ColumnDescDef.QTY);

    /** 保养单编码 */
    ColumnDesc UK_CODE = new ColumnDesc("保养单编码", CODE);

    /** 计划开始时间 */
    ColumnDesc UK_PBDATE = new ColumnDesc("计划开始时间", DATE);

    /** 计划完成时间 */
    ColumnDesc UK_PEDATE = new ColumnDesc("计划完成时间", DATE);

    /** 实际开始时间 */
    ColumnDesc RK_PBDATE = new ColumnDesc("实际开始时间", DATE);

    /** 实际完成时间 */
    ColumnDesc RK_PEDATE = new ColumnDesc("实际完成时间", DATE);

    /** 保养人 */
    ColumnDesc UK_USER = new ColumnDesc("保养人", CODE);

    /** 保养结果 */
    ColumnDesc UK_RS = new ColumnDesc("保养结果", STAT, (Column column) -> {
        // The result codes are 0 unknown, 1 normal and 2 repair. EAM_CK_RS registers the same
        // three pairs, while RP_RS keeps 0 and 1 but gives 2 a different meaning.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "维修");
    });

    /** 优先级 */
    ColumnDesc PIR = new ColumnDesc("优先级", STAT,(Column column) -> {
        // Priority numbers rise as urgency falls: 1 is highest and 4 is lowest, and 0 is kept for
        // unknown. Sorting by code ascending therefore puts unknown rows ahead of the highest
        // priority.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "最高");
        column.addMapValue(2, "高");
        column.addMapValue(3, "中");
        column.addMapValue(4, "低");
    });

    /** 前置天数 */
    ColumnDesc PRE_DAY = new ColumnDesc("前置天数", INT);

    /** 状态 */
    ColumnDesc UK_STAT = new ColumnDesc("状态", STAT, (Column column) -> {
        // Maintenance order status is unknown 0, pending 1, in progress 2, done 3 or cancelled 4.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "未处理");
        column.addMapValue(2, "保养中");
        column.addMapValue(3, "完成");
        column.addMapValue(4, "取消");
    });

    /** 停机时长 */
    ColumnDesc STOP_TS = new ColumnDesc("停机时间（分钟）", ColumnDescDef.QTY);

    /** 生产损失时长 */
    ColumnDesc STOP_PTS = new ColumnDesc("生产损失（分钟）", ColumnDescDef.QTY);

    /** 保养单计划类型 */
    ColumnDesc PLAN_TYPE = new ColumnDesc("计划类型", STAT, (Column column) -> {
        // Plan type 1 marks orders created from a plan, and 2 marks manually created ones.
        column.addMapValue(1, "计划");
        column.addMapValue(2, "手动");
    });

    /** 点检结果 */
    ColumnDesc EAM_CK_RS = new ColumnDesc("点检结果", STAT, (Column column) -> {
        // The pairs are identical to UK_RS but are registered in a separate map.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "维修");
    });

    /** 实测值 */
    ColumnDesc RVALUE = new ColumnDesc("实测值", REMARK);

    /** 项目类型 */
    ColumnDesc PJ_TYPE = new ColumnDesc("保养项类型", STAT, (Column column) -> {
        // These are the same four pairs as MTOOL_PJ_TYPE, under the same column label.
        column.addMapValue(0, "常规");
        column.addMapValue(1, "张力测试");
        column.addMapValue(2, "平整度测试");
        column.addMapValue(3, "其它");
    });

    /** 质量状态 */
    ColumnDesc UK_DEV_STAT = new ColumnDesc("质量状态", STAT, (Column column) -> {
        // Failing (1) comes before passing (2), and 3 marks working with a known defect. DEVID_RS
        // uses 1 for normal and 2 for defective, so the same number reads the opposite way in the
        // two columns.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "不合格");
        column.addMapValue(2, "合格");
        column.addMapValue(3, "带病作业");
    });

    /** 不符合项内容 */
    ColumnDesc UK_NG_CTT = new ColumnDesc("不符合项内容", REMARK);

    /** 纠正措施 */
    ColumnDesc UK_NG_MTD = new ColumnDesc("纠正措施", REMARK);

    /** 用时 */
    ColumnDesc UK_DPART = new ColumnDesc("用时（分钟）", ColumnDescDef.QTY);

    /** 测试位置 */
    ColumnDesc TENSION_TYPE = new ColumnDesc("测试位置", STAT, (Column column) -> {
        // Test positions number the four corners 1 to 4, then the centre 5.
        column.addMapValue(1, "四角1");
        column.addMapValue(2, "四角2");
        column.addMapValue(3, "四角3");
        column.addMapValue(4, "四角4");
        column.addMapValue(5, "中心");
    });

    /** 张力值 */
    ColumnDesc TENSION_VALUE = new ColumnDesc("张力值", ColumnDescDef.QTY);

    /** 点数 */
    ColumnDesc PLANENESS_POINT = new ColumnDesc("点数", INT);

    /** 测试点A */
    ColumnDesc POINT_A = new ColumnDesc("测试点A", BOOL);

    /** 测试点B */
    ColumnDesc POINT_B = new ColumnDesc("测试点B", BOOL);

    /** 测试点C */
    ColumnDesc POINT_C = new ColumnDesc("测试点C", BOOL);

    /** 测试点D */
    ColumnDesc POINT_D = new ColumnDesc("测试点D", BOOL);

    /** 测试点E */
    ColumnDesc POINT_E = new ColumnDesc("测试点E", BOOL);

    /** EAM多功能单据编码 */
    ColumnDesc EAM_MN_CODE = new ColumnDesc("单据编码", CODE);

    /** EAM多功能单据类型 */
    ColumnDesc EAM_MN_TYPE = new ColumnDesc("类型", STAT, (Column column) -> {
        // Code 2 is not registered, so the values jump from external repair 1 to scrap 3 and then
        // continue through 8 for returns. External calibration is 4 and internal calibration is 7.
        column.addMapValue(1, "外部送修单");
        column.addMapValue(3, "报废单");
        column.addMapValue(4, "外部校准单");
        column.addMapValue(5, "出库单");
        column.addMapValue(6, "调拨单");
        column.addMapValue(7, "内部校准单");
        column.addMapValue(8, "退货单");
    });

    /** EAM多功能状态 */
    ColumnDesc EAM_MN_STAT = new ColumnDesc("单据状态", STAT, (Column column) -> {
        // These are the same four lifecycle pairs as PO_STAT and AUDIT_STAT.
        column.addMapValue(0, "制单中");
        column.addMapValue(1, "已提交");
        column.addMapValue(2, "已审核");
        column.addMapValue(3, "已关闭");
    });

    /** EAM单据来源数据类型 */
    ColumnDesc EAM_MN_SRC_TYPE = new ColumnDesc("数据来源", STAT, (Column column) -> {
        // Codes 1 and 2 match AUDIT_SRC_TYPE. Code 3 marks documents pushed from ERP, and 4 marks
        // those created from a transfer, the kind that EAM_MN_TYPE numbers 6.
        column.addMapValue(1, "手动建单");
        column.addMapValue(2, "自动生成");
        column.addMapValue(3, "ERP推送");
        column.addMapValue(4, "调拨单");
    });

    /** 关闭人 */
    ColumnDesc CLOSE_USER = new ColumnDesc("关闭人", CODE);

    /** 关闭人（名称） */
    ColumnDesc CLOSE_USER_NAME = new ColumnDesc("关闭人名称", CODE);

    /** 维修完成 */
    ColumnDesc IS_CMPRP = new ColumnDesc("维修完成", BOOL);

    /** 维修完成时间 */
    ColumnDesc CMPRP_DATE = new ColumnDesc("维修完成时间", DATE);

    /** 维修完成人 */
    ColumnDesc CMPRP_USER = new ColumnDesc("维修完成人", CODE);

    /** 维修完成人（名称） */
    ColumnDesc CMPRP_USER_NAME = new ColumnDesc("维修完成人名称", CODE);

    /** 校准完成 */
    ColumnDesc IS_CMPADJ = new ColumnDesc("校准完成", BOOL);

    /** 校准完成时间 */
    ColumnDesc CMPADJ_DATE = new ColumnDesc("校准完成时间", DATE);

    /** 校准完成人 */
    ColumnDesc CMPADJ_USER = new ColumnDesc("校准完成人", CODE);

    /** 已完成数量 */
    ColumnDesc AUDIT_COM_QTY = new ColumnDesc("已完成数量", ColumnDescDef.QTY);

    /** 源仓库编码 */
    ColumnDesc SRC_STORE_CODE = new ColumnDesc("源仓库编码", CODE);

    /** 质量状态 */
    ColumnDesc DEVID_RS = new ColumnDesc("质量状态", STAT, (Column column) -> {
        // Unlike most maps here, 0 is a real state, sent for repair, rather than unknown. Codes 3
        // and 4 split calibration into external and internal, following the same split as
        // EAM_MN_TYPE codes 4 and 7.
        column.addMapValue(0, "送修");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "不良");
        column.addMapValue(3, "送外部校准");
        column.addMapValue(4, "送内部校准");
    });

    /** 已扫描 */
    ColumnDesc IS_SCAN = new ColumnDesc("已扫描", BOOL);

    /** 扫描时间 */
    ColumnDesc SCAN_DATE = new ColumnDesc("扫描时间", DATE);

    /** 维修单编码 */
    ColumnDesc RP_CODE = new ColumnDesc("维修单编码", CODE);

    /** 计划开始时间 */
    ColumnDesc RP_PBDATE = new ColumnDesc("计划开始时间", DATE);

    /** 计划完成时间 */
    ColumnDesc RP_PEDATE = new ColumnDesc("计划完成时间", DATE);

    /** 维修人 */
    ColumnDesc RP_BY= new ColumnDesc("维修人", CODE);

    /** 维修结果 */
    ColumnDesc RP_RS = new ColumnDesc("维修结果", STAT, (Column column) -> {
        // Codes 0 unknown and 1 normal agree with UK_RS, but 2 means working with a defect and 3
        // means scrapped, so 2 does not mean repair in this column.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "带病作业");
        column.addMapValue(3, "报废");
    });

    /** 状态 */
    ColumnDesc RP_STAT = new ColumnDesc("状态", STAT, (Column column) -> {
        // The repair order flow runs pending 1, awaiting acceptance 2, awaiting repair 3,
        // repairing 4, awaiting score 5 and closed 6. There is no 0 or unknown entry.
        column.addMapValue(1, "未处理");
        column.addMapValue(2, "待接收");
        column.addMapValue(3, "待维修");
        column.addMapValue(4, "维修中");
        column.addMapValue(5, "待评分");
        column.addMapValue(6, "关闭");
    });

    /** 故障现象 */
    ColumnDesc FAULT_RK = new ColumnDesc("故障现象", STR_MAX);

    /** 影响程度 */
    ColumnDesc INFLUENCE_GRADE = new ColumnDesc("影响程度", STAT, (Column column) -> {
        // Impact grades rise with the code (general 1, serious 2, major 3), the opposite direction
        // to PIR.
        column.addMapValue(1, "一般");
        column.addMapValue(2, "严重");
        column.addMapValue(3, "重大");
    });

    /** 故障原因 */
    ColumnDesc FAULT_CASE = new ColumnDesc("故障原因", STR_MAX);

    /** 解决办法 */
    ColumnDesc SOLVE_METHOD = new ColumnDesc("解决办法", STR_MAX);

    /** 人员工时费用 */
    ColumnDesc WH_COST = new ColumnDesc("人员工时费用", ColumnDescDef.QTY);

    /** 评分 */
    ColumnDesc END_SCORE = new ColumnDesc("评分", INT);

    /** 评论 */
    ColumnDesc END_COMMENT = new ColumnDesc("评论", STR_MAX);

    /** 原关联编码状态 */
    ColumnDesc SRC_REF_STAT= new ColumnDesc("原关联编码状态", INT);

    /** 类型 */
    ColumnDesc ATT_TYPE = new ColumnDesc("类型", STAT, (Column column) -> {
        // The kinds follow the repair flow: fault 1, repair 2 and score 3.
        column.addMapValue(1, "故障");
        column.addMapValue(2, "维修");
        column.addMapValue(3, "评分");
    });

    /** 指派类型 */
    ColumnDesc ASSIGN_TYPE = new ColumnDesc("指派类型", STAT, (Column column) -> {
        // The assignment action is initiate 1, reassign 2 or send back 3.
        column.addMapValue(1, "发起");
        column.addMapValue(2, "转派");
        column.addMapValue(3, "回退");
    });

    /** 指派人 */
    ColumnDesc ASSIGN_USER = new ColumnDesc("指派人", CODE);

    /** 指派时间 */
    ColumnDesc ASSIGN_DATE = new ColumnDesc("指派时间", DATE);

    /** 描述 */
    ColumnDesc ASSIGN_DESC = new ColumnDesc("描述", STR_MAX);

    /** 接收状态 */
    ColumnDesc RP_REV_STAT = new ColumnDesc("接收状态", STAT, (Column column) -> {
        // Acceptance is kept as a two-code STAT starting at 1 rather than as BOOL: 1 is not
        // accepted and 2 is accepted.
        column.addMapValue(1, "未接收");
        column.addMapValue(2, "已接收");
    });

    /** 接收人 */
    ColumnDesc RP_REV_USER = new ColumnDesc("接收人", CODE);

    /** 接收时间 */
    ColumnDesc RP_REV_DATE = new ColumnDesc("接收时间", DATE);

    /** 回退人 */
    ColumnDesc RP_BACK_USER = new ColumnDesc("回退人", CODE);

    /** 回退时间 */
    ColumnDesc RP_BACK_DATE = new ColumnDesc("回退时间", DATE);

    /** 指派状态 */
    ColumnDesc EAM_ASSIGN_STAT = new ColumnDesc("指派状态", BOOL);

    /** 备件上线代码 */
    ColumnDesc SPARE_ONLINE_ID = new ColumnDesc("备件上线代码", CODE);

    /** 使用代码 */
    ColumnDesc SPARE_US_ID = new ColumnDesc("使用代码", CODE);

    /** 备件 状态 */
    ColumnDesc SPARE_US_STAT = new ColumnDesc("状态", STAT, (Column column) -> {
        // Online is 1 and offline is 2. MTOOL_US_STAT registers the same pairs.
        column.addMapValue(1, "上线");
        column.addMapValue(2, "下线");
    });

    /** 工装上线代码 */
    ColumnDesc MTOOL_US_ID = new ColumnDesc("使用代码", CODE);

    /** 工装检具 状态 */
    ColumnDesc MTOOL_US_STAT = new ColumnDesc("状态", STAT, (Column column) -> {
        // These are the same online and offline pairs as SPARE_US_STAT, held in a map of their
        // own.
        column.addMapValue(1, "上线");
        column.addMapValue(2, "下线");
    });

    /** 归还数量 */
    ColumnDesc EAM_RTN_QTY = new ColumnDesc("归还数量", ColumnDescDef.QTY);

    /** 未盘固资处理方式 */
    ColumnDesc UN_EAMTS_TYPE = new ColumnDesc("未盘资产处理方式", STAT, (Column column) -> {
        // Unlike the other maps, unknown sits at 1 rather than 0, followed by mark as lost 2 and
        // no difference 3.
        column.addMapValue(1, "未知");
        column.addMapValue(2, "标记丢失");
        column.addMapValue(3, "无差异");
    });

    /** EAM库存代码 */
    ColumnDesc EAM_STOCK_ID = new ColumnDesc("EAM库存代码", CODE);

    /** 盘点状态 */
    ColumnDesc TS_STOCK_STAT = new ColumnDesc("盘点状态", STAT, (Column column) -> {
        // The stocktake status is 0 for not counted and 1 for counted.
        column.addMapValue(0, "未盘");
        column.addMapValue(1, "已盘");
    });

    /** 维护部门 */
    ColumnDesc MAINTAIN_DEPART = new ColumnDesc("维护部门", STAT, (Column column) -> {
        // Code 0 is undefined, followed by the equipment department at 1 and the production
        // department at 2.
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "设备部");
        column.addMapValue(2, "生产部");
    });

    /** 文件管控 */
    ColumnDesc IS_FILE_CONTROL = new ColumnDesc("文件管控", BOOL);
}
