package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Each field here is implicitly public static final. The type constants QTY, DATE, CODE, BOOL,
 * STAT, NAME, REMARK, INT, INT64 and STR_MAX are inherited from CoreColumnDescDef. Each lambda on
 * a STAT column runs once, during interface initialisation, and fills that column's code-to-label
 * map.
 */
public interface BsColumnDescDef extends CoreColumnDescDef{
	
	// 生产数量
	ColumnDesc T_QTY = new ColumnDesc("生产数量", QTY);
	// 生产进度（%）
	ColumnDesc P_RATE = new ColumnDesc("生产进度（%）", QTY);
	// 正面生产数量
	ColumnDesc TOP_T_QTY = new ColumnDesc("正面生产数量", QTY);
	// 反面生产数量
	ColumnDesc BOT_T_QTY = new ColumnDesc("反面生产数量", QTY);
	// 一轨生产数量
	ColumnDesc ONE_T_QTY = new ColumnDesc("一轨生产数量", QTY);
	// 二轨生产数量
	ColumnDesc TWO_T_QTY = new ColumnDesc("二轨生产数量", QTY);
	// 报废数量
	ColumnDesc SCRAP_QTY = new ColumnDesc("报废数量", QTY);
	// 首次上料完成时间
	ColumnDesc LD_EDATE = new ColumnDesc("首次上料完成时间", DATE);
	// 首次上料用时（分钟）
	ColumnDesc LD_DPART = new ColumnDesc("首次上料用时（分钟）", QTY);
	// 清尾时间
	ColumnDesc TSE_DATE = new ColumnDesc("清尾时间", DATE);
	// 清尾人
	ColumnDesc TSE_USER = new ColumnDesc("清尾人", CODE);
	// 首工序开始时间
	ColumnDesc FW_BDATE = new ColumnDesc("首工序开始时间", DATE);
	// 首工序最后时间
	ColumnDesc FW_EDATE = new ColumnDesc("首工序最后时间", DATE);
	// 尾工序开始时间
	ColumnDesc LW_BDATE = new ColumnDesc("尾工序开始时间", DATE);
	// 尾工序最后时间
	ColumnDesc LW_EDATE = new ColumnDesc("尾工序最后时间", DATE);
	// 原生产数量
	ColumnDesc OD_T_QTY = new ColumnDesc("原生产数量", QTY);
	// 原正面生产数量
	ColumnDesc OD_TOP_T_QTY = new ColumnDesc("原正面生产数量", QTY);
	// 原反面生产数量
	ColumnDesc OD_BOT_T_QTY = new ColumnDesc("原反面生产数量", QTY);
	// 原一轨生产数量
	ColumnDesc OD_ONE_T_QTY = new ColumnDesc("原一轨生产数量", QTY);
	// 原二轨生产数量
	ColumnDesc OD_TWO_T_QTY = new ColumnDesc("原二轨生产数量", QTY);
	// 出库粒度
	ColumnDesc FL_DAY = new ColumnDesc("出库粒度", QTY);
	// 不合并
	ColumnDesc NOT_MERGE = new ColumnDesc("不合并", BOOL);
	// 销售订单号
	ColumnDesc SO_CODE = new ColumnDesc("销售订单号", CODE);
	// 启用OQC
	ColumnDesc ENABLE_OQC = new ColumnDesc("启用OQC", BOOL);
	// 异构交易数据
	ColumnDesc STS_TRX_DATA = new ColumnDesc("异构交易数据", STR_MAX);	
	// 不良品库存数量
	ColumnDesc BAD_STOCK_QTY = new ColumnDesc("不良品库存数量", QTY);
	// 排位表代码
	ColumnDesc MTRLLOC_ID = new ColumnDesc("排位表代码", CODE);
	// 正面用量
	ColumnDesc TOP_DOSAGE = new ColumnDesc("正面用量", QTY);
	// 反面用量
	ColumnDesc BOT_DOSAGE = new ColumnDesc("反面用量", QTY);
	// 首套备料完成
	ColumnDesc FBL_CMP = new ColumnDesc("首套备料完成", BOOL);
	// 校验编码
	ColumnDesc VERB_CODE = new ColumnDesc("校验编码", CODE);
	// 极性
	ColumnDesc POLE_VALUE = new ColumnDesc("极性", NAME);
	// 主副位置
	ColumnDesc LOCGRP_FLAG = new ColumnDesc("主副位置", BOOL);
	// 工单工序代码
	ColumnDesc MO_TPWP_ID = new ColumnDesc("工单工序代码", CODE);
	// 计划开始时间
	ColumnDesc WP_PBDATE = new ColumnDesc("计划开始时间", DATE);
	// 计划结束时间
	ColumnDesc WP_PEDATE = new ColumnDesc("计划结束时间", DATE);
	// 首检产出上限数量
	ColumnDesc PSPL_FST_PQTY = new ColumnDesc("首检产出上限数量", QTY);
	// 首检产出上限比例
	ColumnDesc PSPL_FST_RATE = new ColumnDesc("首检产出上限比例（%）", QTY);
	// 首检产出上限时间
	ColumnDesc PSPL_FST_TIMES = new ColumnDesc("首检产出上限时间（分钟）", QTY);
	// 虚拟库数量
	ColumnDesc VM_QTY = new ColumnDesc("虚拟库数量", QTY);
	// 类型
	ColumnDesc VM_TYPE = new ColumnDesc("类型", STAT, (c)->{
		// Codes start at 1; no 0 entry is defined for this column.
		c.addMapValue(1,"工单");
		c.addMapValue(2,"出库单");
		c.addMapValue(3,"其他");
	});
	// 操作次数
	ColumnDesc OPT_TIMES = new ColumnDesc("操作次数", INT);
	// 四角间张力偏差上限值
	ColumnDesc STD_ANGLE_MAX = new ColumnDesc("四角间张力偏差上限值", QTY);
	// 四角与中心点张力偏差上限值
	ColumnDesc STD_ALL_DIFF = new ColumnDesc("四角与中心点张力偏差上限值", QTY);
	// 上线时效上限（小时）
	ColumnDesc MDC_ON_TIME = new ColumnDesc("上线时效上限（小时）", QTY);
	// 替代料物料编码
	ColumnDesc REPL_MTRL_CODE = new ColumnDesc("替代料物料编码", CODE);
	// 互相替代
	ColumnDesc IS_MUTUAL = new ColumnDesc("互相替代", BOOL);
	// 出库检验编码
	ColumnDesc OUT_QC_CODE = new ColumnDesc("出库检验编码", CODE);
	// 出库检验结果
	ColumnDesc OUT_QC_STAT = new ColumnDesc("出库检验结果", STAT, (c)-> {
		// 0 stands for unknown before any result; IN_QC_STAT uses the same three codes, so the two
		// lists should change together.
		c.addMapValue(0,"未知");
		c.addMapValue(1,"合格");
		c.addMapValue(2,"不合格");
	});
	// 出库检验人
	ColumnDesc OUT_QC_BY = new ColumnDesc("出库检验人", CODE);
	// 出库检验时间
	ColumnDesc OUT_QC_DATE = new ColumnDesc("出库检验时间", DATE);
	// 生产退料已交接
	ColumnDesc IS_ONLINE_CHK = new ColumnDesc("生产退料已交接", BOOL);
	// 生产退料初始交接数量
	ColumnDesc ONLINE_CHK_QTY = new ColumnDesc("生产退料初始交接数量", QTY);
	// 生产退料初始质量状态
	ColumnDesc ONLINE_CHK_QLTY = new ColumnDesc("生产退料初始质量状态", STAT, (c)-> {
		// Unlike MO_QLTY_STAT, this list has a 0 entry for unknown besides good (1) and defective
		// (2).
		c.addMapValue(0,"未知");
		c.addMapValue(1,"良品");
		c.addMapValue(2,"不良品");
	});
	// 生产退料不良原因
	ColumnDesc ONLINE_BAD_REASON = new ColumnDesc("生产退料不良原因", REMARK);
	// 生产退料交接人
	ColumnDesc ONLINE_CHK_BY = new ColumnDesc("生产退料交接人", CODE);
	// 生产退料交接时间
	ColumnDesc ONLINE_CHK_DATE = new ColumnDesc("生产退料交接时间", DATE);
	// 退料检验编码
	ColumnDesc IN_QC_CODE = new ColumnDesc("退料检验编码", CODE);
	// 退料检验结果
	ColumnDesc IN_QC_STAT = new ColumnDesc("退料检验结果", STAT, (c)-> {
		// Same codes and labels as OUT_QC_STAT.
		c.addMapValue(0,"未知");
		c.addMapValue(1,"合格");
		c.addMapValue(2,"不合格");
	});
	// 退料检验人
	ColumnDesc IN_QC_BY = new ColumnDesc("退料检验人", CODE);
	// 退料检验时间
	ColumnDesc IN_QC_DATE = new ColumnDesc("退料检验时间", DATE);
	// 物料转产类型
	ColumnDesc MTRL_TF_TYPE = new ColumnDesc("物料转产类型", STAT, (c)-> {
		// Codes 1 to 4 line up with MTOOL_TF_TYPE in the same order, with returning to stock here
		// in place of going offline there.
		c.addMapValue(1,"全部退仓");
		c.addMapValue(2,"共用转新工单，不共用全部退仓");
		c.addMapValue(3,"共用转新工单，不共用全部保留给原工单");
		c.addMapValue(4,"全部保留给原工单");
	});
	// 工单转产状态
	ColumnDesc TF_MO_STAT = new ColumnDesc("工单转产状态", STAT, c -> {
		c.addMapValue(1,"完工");
		c.addMapValue(2,"停工");
	});
	// 保留物料全部解绑
	ColumnDesc IS_RX_BIND_K = new ColumnDesc("保留物料全部解绑", BOOL);
	// 共用物料全部解绑
	ColumnDesc IS_RX_BIND_C = new ColumnDesc("共用物料全部解绑", BOOL);
	// 目的工单编码
	ColumnDesc MO_CODE_T = new ColumnDesc("目的工单编码", CODE);
	// 目的产品编码
	ColumnDesc PROD_CODE_T = new ColumnDesc("目的产品编码", CODE);
	// 状态
	ColumnDesc TF_STAT = new ColumnDesc("状态", STAT, (c)-> {
		c.addMapValue(1,"预转产");
		c.addMapValue(2,"已转产");
	});
	// 预转产人
	ColumnDesc BTF_USER = new ColumnDesc("预转产人", CODE);
	// 预转产时间
	ColumnDesc BTF_DATE = new ColumnDesc("预转产时间", DATE);
	// 工装转产类型
	ColumnDesc MTOOL_TF_TYPE = new ColumnDesc("工装转产类型", STAT, (c)-> {
		// Keeps the same 1 to 4 order as MTRL_TF_TYPE, so the material and tooling transfer
		// choices share one numbering.
		c.addMapValue(1,"全部下线");
		c.addMapValue(2,"共用转新工单，不共用全部下线");
		c.addMapValue(3,"共用转新工单，不共用全部保留给原工单");
		c.addMapValue(4,"全部保留给原工单");
	});
	// 岗位人员转产类型
	ColumnDesc POST_TF_TYPE = new ColumnDesc("岗位人员转产类型", STAT, (c)-> {
		// Only codes 1 and 2 exist here; nothing matches codes 3 and 4 of the material and tooling
		// transfer types.
		c.addMapValue(1,"全部下岗");
		c.addMapValue(2,"共用转新工单，不共用下岗");
	});
	// 微调编码
	ColumnDesc ADJ_CODE = new ColumnDesc("微调编码", CODE);
	// 产品前加工代码
	ColumnDesc MTRL_PREWORK_ID = new ColumnDesc("产品前加工代码", CODE);
	// 前置时间（小时）
	ColumnDesc MPWORK_FTIME = new ColumnDesc("前置时间（小时）", QTY);
	// 管控上模
	ColumnDesc WP_MTLDO_STAT = new ColumnDesc("管控上模", BOOL);
	// 管控上岗
	ColumnDesc WP_PSTLDO_STAT = new ColumnDesc("管控上岗", BOOL);
	// 生成新标签
	ColumnDesc NEW_CRE_LB = new ColumnDesc("生成新标签", BOOL);
	// 打印新标签
	ColumnDesc NEW_PRINT_LB = new ColumnDesc("打印新标签", BOOL);
	// 打印原标签
	ColumnDesc SRC_PRINT_LB = new ColumnDesc("打印原标签", BOOL);
	// 质量状态
	ColumnDesc MO_QLTY_STAT = new ColumnDesc("质量状态", STAT, (c)-> {
		// Starts at 1 with no unknown code, unlike the QC result columns, which reserve 0.
		c.addMapValue(1,"合格");
		c.addMapValue(2,"不合格");
	});
	// 序号
	ColumnDesc EXCE_HAND_INC = new ColumnDesc("序号", INT64);
	// 单据编码
	ColumnDesc DOC_CODE = new ColumnDesc("单据编码", CODE);
	// 异常值
	ColumnDesc EXCE_HAND_VALUE = new ColumnDesc("异常值", QTY);
	// 异常状态
	ColumnDesc EXCE_HAND_STAT = new ColumnDesc("异常状态", STAT, (c)-> {
		// 0 is unhandled, and both 1 (handled) and 2 (ignored) are closing states, kept as
		// separate codes.
		c.addMapValue(0, "未处理");
		c.addMapValue(1, "已处理");
		c.addMapValue(2, "忽略");
	});
	// 异常原因
	ColumnDesc EXCE_HAND_CAUSE = new ColumnDesc("异常原因", REMARK);
	// 处理方法
	ColumnDesc EXCE_HAND_METHOD = new ColumnDesc("处理方法", REMARK);
	// 处理时间
	ColumnDesc EXCE_HAND_CMP_DATE = new ColumnDesc("处理时间", DATE);
	// 处理人
	ColumnDesc EXCE_HAND_USER = new ColumnDesc("处理人", CODE);
	// 异常信息
	ColumnDesc EXC_INFO = new ColumnDesc("异常信息", STR_MAX);	
	// 自动解除
	ColumnDesc IS_AUTO_HANDLE = new ColumnDesc("自动解除", BOOL);
	// 预定解除时间
	ColumnDesc AUTO_HANDLE_DATE = new ColumnDesc("预定解除时间", DATE);
	// 来源
	ColumnDesc EXCE_SRC = new ColumnDesc("来源", STAT, (c)-> {
		// Here 0 means work order, while VM_TYPE uses 1 for work order, so codes belong to one
		// column and must not be copied from a similar list.
		c.addMapValue(0, "工单");
		c.addMapValue(1, "手动");
	});
	// 已停机IBOX编码集
	ColumnDesc STOP_IBOX_CODES = new ColumnDesc("已停机IBOX编码集", STR_MAX);
	// 生成通知队列
	ColumnDesc IS_CREATE_QUEUE = new ColumnDesc("生成通知队列", BOOL);
	// 生成通知队列时间
	ColumnDesc CREATE_QUEUE_DATE = new ColumnDesc("生成通知队列时间", DATE);
	// 型号
	ColumnDesc SMT_MODEL_PRO = new ColumnDesc("型号", CODE);
	// 可同时导入多个程序文件
	ColumnDesc ALLOW_MULTI_FILES = new ColumnDesc("可同时导入多个程序文件", BOOL);
	// 极性字符串
	ColumnDesc POLE_VALUE_STRS = new ColumnDesc("极性字符串", REMARK);
	// 跳料位置不过滤（Z121）
	ColumnDesc SKIP_POS_NOT_FILTER = new ColumnDesc("跳料位置不过滤（Z121）", BOOL);
	// 按产品编码拼板数量
	ColumnDesc IS_PROD_JOINQTY = new ColumnDesc("按产品编码拼板数量", BOOL);
	// 去掉点位后缀
	ColumnDesc DEL_LOC_SUFFIX = new ColumnDesc("去掉点位后缀", BOOL);
	// 每台设备从1分区开始
	ColumnDesc IS_FIRSTSUB_DEV = new ColumnDesc("每台设备从1分区开始", BOOL);
	// 程序分区对照信息
	ColumnDesc SUB_MAP = new ColumnDesc("程序分区对照信息", REMARK);	
}
