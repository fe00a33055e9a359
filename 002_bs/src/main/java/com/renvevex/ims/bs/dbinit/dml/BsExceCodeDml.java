/*
 * Registers 80 exception codes with their display names by calling add, inherited from
 * BaseBsExceDml, once per code from the constructor. Each code is exce_ followed by three
 * zero-padded digits, and the calls run in rising numeric order. Because the padding is fixed at
 * three digits, string order matches numeric order for every code listed.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsExceDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/** 
 * 	异常代码。
 */
@DbMetaData
public class BsExceCodeDml extends BaseBsExceDml{
	public BsExceCodeDml() {
		// Every call passes the same four-part shape: "." first, then the code, the display name
		// and an empty string last. What the first and last arguments mean is decided by
		// BaseBsExceDml.add.
		add(".", "exce_001", "逐一扫描未通过","");
		add(".", "exce_002", "未上料","");
		add(".", "exce_003", "LPN剩余数量小于零","");
		add(".", "exce_004", "生产数达到或超过计划数","");
		add(".", "exce_005", "转产待清零","");
		add(".", "exce_006", "设备通讯异常","");
		add(".", "exce_007", "生产过程中非法清零","");
		add(".", "exce_008", "超时未逐一扫描核对","");
		add(".", "exce_009", "锡膏未检查","");
		add(".", "exce_010", "胶水未检查","");
		add(".", "exce_011", "钢网未检查","");
		add(".", "exce_012", "MSD暴露超时","");
		add(".", "exce_013", "工单抛料率异常","");
		add(".", "exce_014", "工单直通率异常","");
		add(".", "exce_015", "工单不良率异常","");
		add(".", "exce_016", "交叉供料器","");
		add(".", "exce_017", "供料器保养","");
		add(".", "exce_018", "工单取消","");
		add(".", "exce_019", "质量问题","");
		add(".", "exce_020", "设备维修","");
		add(".", "exce_021", "设备保养","");
		add(".", "exce_022", "计划停机","");
		add(".", "exce_023", "生产效率异常","");
		add(".", "exce_024", "实际人数与计划人数不匹配","");
		add(".", "exce_025", "工序连续不良","");
		add(".", "exce_026", "工序直通率异常","");
		add(".", "exce_027", "工序不良率异常","");
		add(".", "exce_028", "接料错误","");
		add(".", "exce_029", "逐一扫描未巡检","");
		add(".", "exce_030", "逐一巡检未通过","");
		add(".", "exce_031", "设备程序变动异常","");
		add(".", "exce_032", "产能异常","");
		add(".", "exce_033", "刮刀使用超时","");
		add(".", "exce_034", "刮刀未上线","");
		add(".", "exce_035", "未备料","");
		add(".", "exce_036", "综合异常","");
		add(".", "exce_037", "工序异常","");
		add(".", "exce_038", "工装校验异常","");
		add(".", "exce_039", "工装使用超时","");
		add(".", "exce_040", "钢网使用超时","");
		add(".", "exce_041", "节假日","");
		add(".", "exce_042", "吃饭","");
		add(".", "exce_043", "其它","");
		add(".", "exce_044", "工装保养(日期管控)","");
		add(".", "exce_045", "钢网保养(日期管控)","");
		add(".", "exce_046", "工装保养(次数管控)","");
		add(".", "exce_047", "钢网保养(次数管控)","");
		add(".", "exce_048", "供料器保养(次数管控)","");
		add(".", "exce_049", "红牌异常","");
		add(".", "exce_050", "逐一巡检预警","");
		add(".", "exce_051", "程序防错","");
		// The numbering is not contiguous: 052 to 055 are absent here, as are 059, 064, 078 and
		// 087 further down.
		add(".", "exce_056", "自动上下料异常","");
		add(".", "exce_057", "锡膏/胶水暴露超时异常","");
		add(".", "exce_058", "倾向性不良","");
		add(".", "exce_060", "位置转产未清零异常","");
		add(".", "exce_061", "工序过站异常","");
		add(".", "exce_062", "同物料导致品质异常","");
		add(".", "exce_063", "上料检验超时","");
		add(".", "exce_065", "设备程序变更异常","");
		add(".", "exce_066", "底模未检查","");
		add(".", "exce_067", "工装未校准","");
		add(".", "exce_068", "设备生产程序与工单排位表不匹配","");
		add(".", "exce_069", "ERP交易失败异常","");
		add(".", "exce_070", "ERP交易失败超时未处理异常","");
		add(".", "exce_071", "成品钢网未维护预警","");
		add(".", "exce_072", "刮刀保养（日期管控）","");
		add(".", "exce_073", "刮刀保养（次数管控）","");
		add(".", "exce_074", "钢网使用超时预警","");
		add(".", "exce_075", "制程巡检不合格","");
		add(".", "exce_076", "制程巡检超时未检验","");
		add(".", "exce_077", "制程巡检其它异常","");
		add(".", "exce_079", "上料品质异常","");
		add(".", "exce_080", "首件检验不合格","");
		add(".", "exce_081", "线体巡检异常","");
		add(".", "exce_082", "人员在岗超时","");
		add(".", "exce_083", "样件验证连续不合格","");
		add(".", "exce_084", "首件检验中","");
		add(".", "exce_085", "队列交易异常","");
		add(".", "exce_086", "工装未上线","");
		// exce_088 is the highest code added, so scanning up to here shows every number already
		// taken.
		add(".", "exce_088", "工序设备参数异常","");
	}
}
