/*
 * Declares shared column definitions for the SMT tables, each built from a display label and a
 * base type from the statically imported ColumnDescDef constants; as interface fields they are
 * implicitly public, static and final and are created once when the interface is initialised.
 * Enumerated columns use STAT and pass a lambda that calls addMapValue to pair each stored integer
 * code with its label. Extending MesColumnDescDef lets callers reach the MES column constants
 * through this interface too.
 */
package com.renvevex.ims.smt.util;

import static com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef.*;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 字段的定义类
 *
 *
 */
public interface SmtColumnDescDef extends MesColumnDescDef{

	// 插件
	ColumnDesc SMT_PRELD_INC = new ColumnDesc("插拔序号", INT64);

	ColumnDesc IOT_MF_DEV_SN = new ColumnDesc("IOT出厂序列号", CODE);

	/** 状态 */
	ColumnDesc FED_SL_STAT = new ColumnDesc("状态", STAT, column -> {
		// Codes run 1 to 5 with no 0 entry; PRESL_STAT below reuses the labels for 1 and 3 but
		// gives 2 another meaning, so the two status columns are not interchangeable.
		column.addMapValue(1, "预上料");
		column.addMapValue(2, "已自动上料");
		column.addMapValue(3, "已失效");
		column.addMapValue(4, "已自动下料");
		column.addMapValue(5, "解除预上料");
	});
	ColumnDesc FED_OPT_TYPE = new ColumnDesc("动作", STAT, column -> {
		// Unlike most maps here this one starts at 0: 0 is feeder unplugged and 1 is feeder
		// plugged in.
		column.addMapValue(0, "供料器拔下");
		column.addMapValue(1, "供料器插上");
	});

	ColumnDesc STATE_CODE = new ColumnDesc("状态编码", CODE);
	ColumnDesc STATE_DESC = new ColumnDesc("状态描述", REMARK);

	ColumnDesc STATE_TYPE = new ColumnDesc("状态类型", STAT, column -> {
		// Keep this map in step with PRE_STATE_TYPE, which lists the same four codes, so that a
		// value carried from the current state into the previous state keeps its label.
		column.addMapValue(1, "运行");
		column.addMapValue(2, "等待");
		column.addMapValue(3, "停机");
		column.addMapValue(4, "其它");
	});
	ColumnDesc DS_BRAND_NAME = new ColumnDesc("型号名称", NAME);
	/**
	 * LINE_CODE and MACHINE_CODE hold the third-party system's own line and equipment codes as
	 * CODE values.
	 */
	ColumnDesc LINE_CODE = new ColumnDesc("第三方系统产线编码", CODE);

	ColumnDesc DEVSYS_TYPE = new ColumnDesc("设备系统类型", STAT, column -> {
		// Codes 1 to 3 name the same three placement-machine systems, in the same order, as codes
		// 1 to 3 of SMTQUEUE_SRC; that map adds 4 for EUROPLACER, which has no entry here.
		column.addMapValue(1,"ASM贴片机系统");
		column.addMapValue(2,"PanasonicCIM贴片机系统");
		column.addMapValue(3,"FUJI贴片机系统");
	});

	ColumnDesc IS_SEND_CLEAR = new ColumnDesc("发送清零指令", BOOL);

	ColumnDesc THIRD_IOT_CODE = new ColumnDesc("第三方设备驱动", CODE);
	ColumnDesc HALT_CTL_TYPE = new ColumnDesc("设备停机控制方式", STAT, column -> {
		// Selects whether a halt goes through a stop device (1) or a third-party equipment
		// interface (2).
		column.addMapValue(1, "停机装置");
		column.addMapValue(2, "第三方设备接口");
	});

	ColumnDesc DEV_SYS_VER = new ColumnDesc("设备系统版本", STAT, column -> {
		// Code 0 is reserved for an unknown version, so a version that was not identified still
		// maps to a label.
		column.addMapValue(0, "未知");
		column.addMapValue(1, "ASM-5.X");
		column.addMapValue(2, "ASM-6.X");
	});

	ColumnDesc MACHINE_CODE = new ColumnDesc("第三方系统设备编码", CODE);

	// 防呆
	ColumnDesc PRESL_CODE = new ColumnDesc("预上料编码", CODE);

	ColumnDesc PRESL_STAT = new ColumnDesc("状态", STAT, column -> {
		column.addMapValue(1, "预上料");
		column.addMapValue(2, "已上料");
		column.addMapValue(3, "已失效");
	});
	/**
	 * Four separate completion flags cover the front and back sides and the first and second
	 * tracks.
	 */
	ColumnDesc TOP_CMP_FLAG = new ColumnDesc("正面完工标识", BOOL);
	ColumnDesc BOT_CMP_FLAG = new ColumnDesc("反面完工标识", BOOL);
	ColumnDesc ONE_CMP_FLAG = new ColumnDesc("一轨完工标识", BOOL);
	ColumnDesc TWO_CMP_FLAG = new ColumnDesc("二轨完工标识", BOOL);

	ColumnDesc TO_TOP_T_QTY = new ColumnDesc("下工单正面生产数量", QTY);
	ColumnDesc TO_BOT_T_QTY = new ColumnDesc("下工单反面生产数量", QTY);
	ColumnDesc TO_T_QTY = new ColumnDesc("下工单总生产数量", QTY);

	// 目的工单编码
	ColumnDesc TO_MO_CODE = new ColumnDesc("目的工单编码", CODE);
	// 暂存代码MO_CAH
	ColumnDesc MO_CAH_ID = new ColumnDesc("暂存代码", CODE);
	// 处理完成
	ColumnDesc IS_S_CMP = new ColumnDesc("处理完成", BOOL);

	// --------------- 其它 ------------------------
	// 设备转产代码
	ColumnDesc DEV_TF_ID = new ColumnDesc("设备转产代码", CODE);

	ColumnDesc DEV_TF_STAT = new ColumnDesc("设备生产状态", STAT,column -> {
		// Codes are 1 queued, 2 in production and 3 work order transferred.
		column.addMapValue(1,"队列");
		column.addMapValue(2,"在产");
		column.addMapValue(3,"工单已转");
	});
	// 物料吸取代码
	ColumnDesc MUINFO_ID = new ColumnDesc("物料吸取代码", CODE);
	/** 设备时间 */
	ColumnDesc DEV_TIME = new ColumnDesc("设备时间", DATE);
	/** 累计抛料数量 */
	ColumnDesc LOSS_QTYS = new ColumnDesc("累计抛料数量", QTY);
	/** 累计吸取数量 */
	ColumnDesc SUCK_QTYS = new ColumnDesc("累计吸取数量", QTY);
	/** 吸嘴信息代码 */
	ColumnDesc NZ_ID = new ColumnDesc("吸嘴信息代码", CODE);
	/** 吸嘴 */
	ColumnDesc NOZZLE_CODE = new ColumnDesc("吸嘴", CODE);

	/** 贴片生产代码 */
	ColumnDesc WP_BOARD_ID = new ColumnDesc("贴片生产代码", CODE);
	/** 开始时间 */
	ColumnDesc BOARD_DATE = new ColumnDesc("开始时间", DATE);
	/** 产能标识 */
	ColumnDesc IS_TQTY_FLAG = new ColumnDesc("产能标识", BOOL);
	/** IOT上料暂存代码 */
	ColumnDesc IOT_MTRLLD_ID = new ColumnDesc("IOT上料暂存代码", CODE);
	/** 信息代码 */
	ColumnDesc IDATA_ID = new ColumnDesc("信息代码", CODE);
	/** 接口代码 */
	ColumnDesc INTF_IDATA_ID = new ColumnDesc("接口代码", CODE);
	/** 接口名称 */
	ColumnDesc INTF_NAME = new ColumnDesc("接口名称", CODE);
	/** 接口内容 */
	ColumnDesc INTF_DATA = new ColumnDesc("接口内容", MEMO);
	/** 已处理 */
	ColumnDesc IS_PASS = new ColumnDesc("已处理", BOOL);
	/** 错误信息 */
	ColumnDesc ERR_INFO = new ColumnDesc("错误信息", MEMO);
	/** 返回信息 */
	ColumnDesc RESULT_INFO = new ColumnDesc("返回信息", MEMO);

	/** 序号 */
	ColumnDesc SMTQUEUE_INC = new ColumnDesc("序号", INT64);
	/** 队列类型 */
	ColumnDesc SMTQUEUE_TYPE = new ColumnDesc("队列类型", STAT,  column -> {
		// Queue entries are typed 1 for a production progress update and 2 for traceability.
		column.addMapValue(1, "生产进度更新");
		column.addMapValue(2, "追溯");
	});
	/** 返回信息 */
	ColumnDesc POST_INFO = new ColumnDesc("返回信息", STR_MAX);
	/** 来源 */
	ColumnDesc SMTQUEUE_SRC = new ColumnDesc("来源", STAT, column -> {
		column.addMapValue(1, "ASM");
		column.addMapValue(2, "PANASONIC_CIM");
		column.addMapValue(3, "FUJI");
		column.addMapValue(4, "EUROPLACER");
	});

	/** 序号 */
	ColumnDesc RESUCK_INC = new ColumnDesc("序号", INT64);


	/** 事件代码 */
	ColumnDesc SMTEVENT_ID = new ColumnDesc("事件代码", CODE);
	/** 事件时间 */
	ColumnDesc SMTEVENT_TIME = new ColumnDesc("事件时间", DATE);

	/** 上一次状态类型 */
	ColumnDesc PRE_STATE_TYPE = new ColumnDesc("上一次状态类型", STAT, column -> {
		column.addMapValue(1, "运行");
		column.addMapValue(2, "等待");
		column.addMapValue(3, "停机");
		column.addMapValue(4, "其它");
	});

	/** 序号 */
	ColumnDesc DEV_QUEUE_INC = new ColumnDesc("序号", INT64);

	/** 第三方设备编码 */
	ColumnDesc THIRD_MC = new ColumnDesc("第三方设备编码", CODE);

	/** 操作类型 */
	ColumnDesc DEV_OPT_TYPE = new ColumnDesc("操作类型", STAT,  column -> {
		// The same operations carry different codes in IMS_EXEC_TYPE, for example feeder binding
		// is 7 here and 1 there, so a value from one column must not be read through the other
		// column's map.
		column.addMapValue(1, "带状物料注册");
		column.addMapValue(2, "托盘物料注册");
		column.addMapValue(3, "更新带状LPN剩余数量");
		column.addMapValue(4, "更新托盘LPN剩余数量");
		column.addMapValue(5, "首套上料");
		column.addMapValue(6, "SMT类接料");
		column.addMapValue(7, "供料器绑定");
		column.addMapValue(8, "供料器解绑");
		column.addMapValue(9, "设备停站位");
		column.addMapValue(10, "获取吸嘴信息");
		column.addMapValue(11, "获取上料方向");
		column.addMapValue(12, "获取LPN数量");
		column.addMapValue(13, "解除LPN接料关系");
	});
	/** 设备响应耗时（秒） */
	ColumnDesc DEV_SEND_RE_TIME = new ColumnDesc("设备响应耗时（秒）", QTY);
	/** 设备执行状态 */
	ColumnDesc DEV_EXEC_STATUS = new ColumnDesc("设备执行状态", STAT, column -> {
		// Code 0 means still waiting to execute; 1 is normal completion and 2 is a device alarm.
		column.addMapValue(0, "待执行");
		column.addMapValue(1, "正常完成");
		column.addMapValue(2, "设备报警");
	});
	/** IMS响应数据 */
	ColumnDesc DEV_EXEC_RE_DATA = new ColumnDesc("IMS响应数据", STR_MAX);

	ColumnDesc DEV_EXEC_DATE = new ColumnDesc("设备执行时间", DATE);


	/** IMS数据处理类型 */
	ColumnDesc IMS_EXEC_TYPE = new ColumnDesc("IMS数据处理类型", STAT, column -> {
		column.addMapValue(1, "供料器绑定");
		column.addMapValue(2, "供料器解绑");
		column.addMapValue(3, "首套上料");
		column.addMapValue(4, "SMT类接料");
		column.addMapValue(5, "下料");
		column.addMapValue(6, "单LPN解绑");
		column.addMapValue(7, "在线清点-按LPN");
		column.addMapValue(8, "转产共用料清点-按LPN");
		column.addMapValue(9, "第三方系统TRAY盘器件绑定");
		column.addMapValue(10, "第三方系统TRAY盘器件解绑");
	});

	/** 设备请求数据 */
	ColumnDesc DEV_DATA = new ColumnDesc("设备请求数据", STR_MAX);
	/** 请求数据 */
	ColumnDesc SEND_DATA = new ColumnDesc("请求数据", STR_MAX);
	/** 设备响应数据 */
	ColumnDesc SEND_RE_DATA = new ColumnDesc("设备响应数据", STR_MAX);
	/** 绑定序号 */
	ColumnDesc TRAY_BIND_INC = new ColumnDesc("绑定序号", INT64);
	/** TRAY盘编码 */
	ColumnDesc TRAY_CODE = new ColumnDesc("TRAY盘编码", CODE);
	/** TRAY盘绑定状态 */
	ColumnDesc TRAY_BIND_STAT = new ColumnDesc("TRAY盘绑定状态", STAT, column -> {
		// Code 1 marks a tray binding as in effect and 2 as no longer in effect.
		column.addMapValue(1, "生效");
		column.addMapValue(2, "失效");
	});

	/** 绑定数量 */
	ColumnDesc BIND_QTY = new ColumnDesc("绑定数量", QTY);

	/** 料盘吸取开始点X坐标 */
	ColumnDesc PSP_X = new ColumnDesc("料盘吸取开始点X坐标", INT);
	/** 料盘吸取开始点Y坐标 */
	ColumnDesc PSP_Y = new ColumnDesc("料盘吸取开始点Y坐标", INT);


}
