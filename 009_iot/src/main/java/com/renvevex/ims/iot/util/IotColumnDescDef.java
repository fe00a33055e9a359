/*
 * Declares shared column descriptions for IoT tables. Each one pairs a Chinese display label with
 * a base ColumnDescDef type. Some use a lambda to add value-to-label maps, and a few of those also
 * carry a hex colour per value. As interface fields these are implicitly public static final, and
 * the BsColumnDescDef constants are inherited alongside them.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

public interface IotColumnDescDef extends BsColumnDescDef {
	// 行业编码
	ColumnDesc INDUSTRY_CODE = new ColumnDesc("行业编码", ColumnDescDef.CODE);
	// 行业名称
	ColumnDesc INDUSTRY_NAME = new ColumnDesc("行业名称", ColumnDescDef.NAME);

	// 品牌编码
	ColumnDesc DEV_BRAND_CODE = new ColumnDesc("品牌编码", ColumnDescDef.CODE);
	// 品牌名称
	ColumnDesc DEV_BRAND_NAME = new ColumnDesc("品牌名称", ColumnDescDef.NAME);

	// 驱动编码
	ColumnDesc DEV_DRIVER_CODE = new ColumnDesc("驱动编码", ColumnDescDef.CODE);
	// 驱动名称
	ColumnDesc DEV_DRIVER_NAME = new ColumnDesc("驱动名称", ColumnDescDef.NAME);
	// 驱动类名称
	ColumnDesc CLASS_NAME = new ColumnDesc("驱动入口类名称", ColumnDescDef.NAME);

	// 型号编码
	ColumnDesc DEV_MODEL_CODE = new ColumnDesc("型号编码", ColumnDescDef.CODE);
	// 型号名称
	ColumnDesc DEV_MODEL_NAME = new ColumnDesc("型号名称", ColumnDescDef.NAME);
	// 子型号名称
	ColumnDesc DEV_SUB_MODEL_NAME = new ColumnDesc("子型号名称", ColumnDescDef.NAME);
	
	// 设备分类编码
	ColumnDesc DEV_TYPE_CODE = new ColumnDesc("分类编码", ColumnDescDef.CODE);
	// 设备分类名称
	ColumnDesc DEV_TYPE_NAME = new ColumnDesc("分类名称", ColumnDescDef.NAME);

	// 组件编码
	ColumnDesc ANALYZE_DRIVER_CODE = new ColumnDesc("组件编码", ColumnDescDef.CODE);
	// 组件名称
	ColumnDesc ANALYZE_DRIVER_NAME = new ColumnDesc("组件名称", ColumnDescDef.NAME);
	// 组件类型
	ColumnDesc ANALYZE_TYPE = new ColumnDesc("组件类型", ColumnDescDef.STAT, (column) -> {
		// Maps stored value 1 to cloud computing and 2 to edge computing for the component type.
		column.addMapValue(1, "云计算");
		column.addMapValue(2, "边缘计算");
	});
	// 组件入口类名称
	ColumnDesc ANALYZE_CLASS_NAME = new ColumnDesc("组件入口类名称", ColumnDescDef.NAME);
	
	
	
	
	// iot设备编号
	ColumnDesc IOT_DEV_CODE = new ColumnDesc("IOT设备编码", ColumnDescDef.CODE);
	// iot设备名称
	ColumnDesc IOT_DEV_NAME = new ColumnDesc("IOT设备名称", ColumnDescDef.NAME);
	// 设备联机状态
	ColumnDesc DEV_ON_STAT = new ColumnDesc("联机状态", ColumnDescDef.INT, (column) -> {
		// Each state gets a colour with its label: 0 (offline) is grey #bebebe and 1 (online) is
		// green #5CB85C.
		column.addMapValue(0, "未联机", "#bebebe");
		column.addMapValue(1, "已联机", "#5CB85C");
	});
	
	
	// 设备状态值
	ColumnDesc DEV_STATE_CODE = new ColumnDesc("设备状态值", ColumnDescDef.CODE);
	
	
	
	
	
	// iot状态
	ColumnDesc IOT_STATE_CODE = new ColumnDesc("IOT状态", ColumnDescDef.STAT, (column) -> {
		// Running state codes 1 to 5 map in turn to running, waiting, stopped, fault and
		// maintenance.
		column.addMapValue(1, "运行");
		column.addMapValue(2, "等待");
		column.addMapValue(3, "停机");
		column.addMapValue(4, "故障");
		column.addMapValue(5, "保养");
	});
	// 预警参数编码
	ColumnDesc IOT_WARNING_CODE = new ColumnDesc("警报参数编码", ColumnDescDef.CODE);
	// 设备预警编码
	ColumnDesc DEV_WARNING_CODE = new ColumnDesc("设备警报编码", ColumnDescDef.CODE);
	// 预警等级
	ColumnDesc WARNING_LEVEL = new ColumnDesc("警报级别", ColumnDescDef.STAT, (column) -> {
		// Going by the labels, severity falls as the number rises: 1 is fault, 2 warning, 3 normal
		// and 4 ignorable.
		column.addMapValue(1, "故障");
		column.addMapValue(2, "警告");
		column.addMapValue(3, "普通");
		column.addMapValue(4, "可忽略");
	});
	// 预警描述
	ColumnDesc WARNING_DESC = new ColumnDesc("警报描述", ColumnDescDef.STR_MAX);
	// 异常代码
	ColumnDesc ABNORMAL_CODE = new ColumnDesc("触发异常编码", ColumnDescDef.CODE);
	// 数据项分类
	ColumnDesc IOT_PARAM_TYPE_CODE = new ColumnDesc("分类编码", ColumnDescDef.CODE);
	/**
	 * Uses the same labels as DEV_TYPE_CODE and DEV_TYPE_NAME ("分类编码", "分类名称"), so only the
	 * constant name tells the two classifications apart.
	 */
	ColumnDesc IOT_PARAM_TYPE_NAME = new ColumnDesc("分类名称", ColumnDescDef.NAME);
	
	// 数据项编码
	ColumnDesc IOT_PARAM_CODE = new ColumnDesc("参数编码", ColumnDescDef.CODE);
	// 采集端编码
	ColumnDesc COLLECT_CODE = new ColumnDesc("采集端编码", ColumnDescDef.CODE);
	ColumnDesc COLLECT_NAME = new ColumnDesc("采集端名称", ColumnDescDef.NAME);
	/**
	 * An INT column whose stored value 1 shows as HTTP and 2 as WEBSOCKET.
	 */
	ColumnDesc COMMAND_POST_MODE = new ColumnDesc("指令通信模式", ColumnDescDef.INT, (column) -> {
		column.addMapValue(1, "HTTP");
		column.addMapValue(2, "WEBSOCKET");
	});
	// 采集点编码
	ColumnDesc COLLECT_POINT_CODE = new ColumnDesc("采集点编码", ColumnDescDef.CODE);
	// 联网状态
	ColumnDesc COLLECT_ON_STAT = new ColumnDesc("联网状态", ColumnDescDef.INT, (column) -> {
		// Uses the same grey and green pair as DEV_ON_STAT, with 0 as disconnected and 1 as
		// connected.
		column.addMapValue(0, "已断网", "#bebebe");
		column.addMapValue(1, "已联网", "#5CB85C");
	});
	// 联机参数
	ColumnDesc COLLECT_PARAMS = new ColumnDesc("联机参数", ColumnDescDef.MEMO);
	// 数据提交模式
	ColumnDesc COLLECT_POST_TYPE = new ColumnDesc("数据提交模式", ColumnDescDef.CODE, (column) -> {
		// A CODE column with string keys, each mapped to an identical label, so stored and
		// displayed values match.
		column.addMapValue("iot", "iot");
		column.addMapValue("mes", "mes");
		column.addMapValue("custom", "custom");
	});
	// 自定义url
	ColumnDesc CUSTOM_URL = new ColumnDesc("自定义地址", ColumnDescDef.NAME);
	// 默认采集点
	ColumnDesc IS_DEFAULT_COLLECT = new ColumnDesc("默认采集点", ColumnDescDef.BOOL);
	
	
	
	
	// 消息代码
	ColumnDesc IOT_MSG_ID = new ColumnDesc("消息编号", ColumnDescDef.CODE);
	// 消息主体
	ColumnDesc IOT_MSG_BODY = new ColumnDesc("消息主体", ColumnDescDef.BINARY);
	
	
	// 贴片生产代码
	ColumnDesc WP_BOARD_ID = new ColumnDesc("贴片生产代码", ColumnDescDef.CODE);
	
	/**
	 * Device time and board counts for placement production; the F_ and S_ variants label counts
	 * for the first and second rail.
	 */
	ColumnDesc DEV_TIME = new ColumnDesc("设备时间", ColumnDescDef.DATE);
	ColumnDesc PANEL_QTY = new ColumnDesc("大板数", ColumnDescDef.QTY);
	ColumnDesc PCB_QTY = new ColumnDesc("小板数", ColumnDescDef.QTY);
	ColumnDesc F_PANEL_QTY = new ColumnDesc("一轨大板数", ColumnDescDef.QTY);
	ColumnDesc F_PCB_QTY = new ColumnDesc("一轨小板数", ColumnDescDef.QTY);
	ColumnDesc S_PANEL_QTY = new ColumnDesc("二轨大板数", ColumnDescDef.QTY);
	ColumnDesc S_PCB_QTY = new ColumnDesc("二轨小板数", ColumnDescDef.QTY);
	
	
	// 物料吸取代码
	ColumnDesc MUINFO_ID = new ColumnDesc("物料吸取代码", ColumnDescDef.CODE);
	/**
	 * Zone, position, pick and throw counts follow the material pick code; the plural QTYS forms
	 * are labelled as cumulative totals.
	 */
	ColumnDesc SUB_CODE = new ColumnDesc("分区", ColumnDescDef.CODE);
	ColumnDesc POS_CODE = new ColumnDesc("位置", ColumnDescDef.CODE);
	ColumnDesc SUCK_QTY = new ColumnDesc("吸取数量", ColumnDescDef.QTY);
	ColumnDesc LOSS_QTY = new ColumnDesc("抛料数量", ColumnDescDef.QTY);
	ColumnDesc SUCK_QTYS = new ColumnDesc("累计吸取数量", ColumnDescDef.QTY);
	ColumnDesc LOSS_QTYS = new ColumnDesc("累计抛料数量", ColumnDescDef.QTY);
	ColumnDesc MF_DEV_SN = new ColumnDesc("出厂序列号", ColumnDescDef.CODE);
	
	
	/**
	 * Nozzle info code and nozzle columns, both typed as CODE.
	 */
	ColumnDesc NZ_ID = new ColumnDesc("吸嘴信息代码", ColumnDescDef.CODE);
	ColumnDesc NOZZLE_CODE = new ColumnDesc("吸嘴", ColumnDescDef.CODE);
	
	
	
	
	
	// 设备命令模板编码
	ColumnDesc DEV_CMD_TEMP_CODE = new ColumnDesc("模板编码", ColumnDescDef.CODE);
	ColumnDesc DEV_CMD_TEMP_NAME = new ColumnDesc("模板名称", ColumnDescDef.NAME);
	/**
	 * Typed MESSAGE_KEY and labelled as a resource code, matching the pattern in which a template
	 * name is stored as a message key.
	 */
	ColumnDesc DEV_CMD_TEMP_NAME_KEY = new ColumnDesc("资源编码", ColumnDescDef.MESSAGE_KEY);
	ColumnDesc DEV_TEMP_BODY = new ColumnDesc("模板内容", ColumnDescDef.MEMO);
	
	
	
	// iot存储代码
	ColumnDesc IOT_STORAGE_CODE = new ColumnDesc("存储编码", ColumnDescDef.CODE);
	
	
	/**
	 * Three demonstration columns covering the CODE, DATE and QTY base types.
	 */
	ColumnDesc IOT_DEMO_FIELD1 = new ColumnDesc("演示编码", ColumnDescDef.CODE);
	ColumnDesc IOT_DEMO_FIELD2 = new ColumnDesc("演示日期", ColumnDescDef.DATE);
	ColumnDesc IOT_DEMO_FIELD3 = new ColumnDesc("演示数值", ColumnDescDef.QTY);
	
	
	
	// 过站信息编码
	ColumnDesc LBWPINFO_ID = new ColumnDesc("过站信息代码", ColumnDescDef.CODE);
	/**
	 * 0 is unknown (grey), 1 is pass (green #5CB85C) and 2 is fail (red #d9534f).
	 */
	ColumnDesc INFO_STAT = new ColumnDesc("状态", ColumnDescDef.INT, column -> {
		column.addMapValue(0, "未知", "#bebebe");
		column.addMapValue(1, "合格", "#5CB85C");
		column.addMapValue(2, "不合格", "#d9534f");
	});
	ColumnDesc LBWP_MSG = new ColumnDesc("信息", ColumnDescDef.STR_MAX);
	
	// 设备参数代码
	ColumnDesc DEVPARAM_ID = new ColumnDesc("设备参数代码", ColumnDescDef.CODE);
	/**
	 * The parameter value is typed CODE rather than QTY, so it is kept as a code string.
	 */
	ColumnDesc TP_ATTR_VALUE = new ColumnDesc("参数值", ColumnDescDef.CODE);
	/**
	 * Unlike INFO_STAT, here 0 means fail, 1 pass and 99 unknown, so the same number can carry
	 * different meanings in the two columns.
	 */
	ColumnDesc TP_ATTR_RS = new ColumnDesc("参数结果", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "不合格");
		column.addMapValue(1, "合格");
		column.addMapValue(99, "未知");
	});
	
	
	
	
}
