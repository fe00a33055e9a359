/*
 * Registers the device type catalogue through the inherited add, one call per type, each with a
 * code, a display name and a third string. All codes are distinct. Several are used elsewhere:
 * SMT, ALARM01 and IBOX are the device types of the command templates in IotDevCmdTempDml.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.iot.util.BaseIotDevTypeDml;

/**
 * IOT_DEV_TYPE插入语句集合
 *
 */
@DbMetaData
public class IotDevTypeDml extends BaseIotDevTypeDml {

	public IotDevTypeDml() {
		// SMT is the device type of the SMT-001 command template, so changing this code breaks
		// that link.
		this.add("SMT", "贴片机", "");

		this.add("AOI", "自动光学检测", "");

		this.add("SPI", "锡膏检测设备", "");

		this.add("XRAY", "X-Ray", "");

		this.add("REFLOW", "回流焊", "");

		this.add("SOLDER_PRINT", "锡膏印刷机", "");

		// Only this entry passes a non-empty third argument, and it repeats its own code.
		this.add("AI", "插件机", "AI");

		this.add("METER01", "智能电表", "");

		this.add("METER02", "智能水表", "");

		this.add("SENSOR01", "压力传感器", "");

		this.add("SENSOR02", "温度传感器", "");

		// ALARM01 here and IBOX below are referenced by the ALARM01-00x and IBOX-00x command
		// templates.
		this.add("ALARM01", "智能报警灯", "");

		this.add("SWITCH01", "智能开关", "");

		this.add("CNC", "数控机床", "");

		this.add("IBOX", "停开机装置", "");

		this.add("ELEVATOR", "电梯", "");

		this.add("RXTX", "串口", "");

		this.add("EIO", "EIO", "");

		this.add("OEE", "OEE", "");

		this.add("PLC", "PLC", "");

		this.add("QC", "QC过站类", "");

		this.add("PACK", "包装过站类", "");

		this.add("INANDOUT", "进出采集过站类", "");

		this.add("ATTACHED", "附属过站类", "");

		this.add("GM", "通用过站类", "");

		this.add("TRANS", "转换过站类", "");

		this.add("PANACIM", "PANACIM", "");

		this.add("GM_STORAGE", "通用数据存储", "");

		this.add("BURNING", "烧录", "");

		this.add("CAMERA", "摄像头", "");

		this.add("COATING", "涂覆机", "");

		this.add("CODESCANNER", "扫描头", "");

		this.add("CURING_OVEN", "固化炉", "");

		this.add("DISPENSE", "点胶机", "");

		this.add("DISTRIBUTOR_PCB", "分板机", "");

		this.add("ELECTRONIC_BALANCE", "电子秤", "");

		this.add("INSTRUMENTATION", "测量仪器仪表", "");

		this.add("LCR", "LCR测量仪器", "");

		this.add("LABELLER", "贴标机", "");

		this.add("LASER_MARKING", "镭射机、激光打码机", "");

		this.add("POINTING", "点料机", "");

		this.add("SELECTIVE_SOLDERING", "选择焊", "");

		this.add("STEEL_MESH", "钢网", "");

		this.add("TAPE", "胶纸机", "");

		this.add("TEST", "测试设备", "");

		this.add("AGING", "老化测试设备", "");

		this.add("ATE", "ATE测试设备", "");

		this.add("FCT", "FCT测试设备", "");

		this.add("ICT", "ICT测试设备", "");

		// The code is spelled FIRST_INSPECTIOON, so any lookup must use this exact spelling.
		this.add("FIRST_INSPECTIOON", "首件测试仪", "");

		this.add("PIN", "PIN针测试设备", "");

		this.add("WAVE_SOLDERING", "波峰焊", "");

		this.add("EUROPLACER", "优而备智贴片机类", "");

		this.add("FUJI", "FUJI深度对接", "");
	}

}
