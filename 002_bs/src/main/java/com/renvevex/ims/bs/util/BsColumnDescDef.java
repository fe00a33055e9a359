package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors for business data such as materials, customers, packaging,
 * soldering and moisture-sensitive control, each with its display label and value type.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

	/** 已平账 */
	public static final ColumnDesc IS_POST = new ColumnDesc("已平账", ColumnDescDef.BOOL);

	/** 国家地区编码 */
	public static final ColumnDesc COUNTRY_CODE = new ColumnDesc("国家地区编码", ColumnDescDef.CODE);

	/** 国家地区名称 */
	public static final ColumnDesc COUNTRY_NAME = new ColumnDesc("国家地区名称", ColumnDescDef.NAME);

	/** 分类编码 */
	public static final ColumnDesc MTYPE_CODE = new ColumnDesc("分类编码", ColumnDescDef.CODE);

	/** 分类名称 */
	public static final ColumnDesc MTYPE_NAME = new ColumnDesc("分类名称", ColumnDescDef.NAME);

	/** 级别编码 */
	public static final ColumnDesc MSD_LV_CODE = new ColumnDesc("级别编码", ColumnDescDef.CODE);

	/** 级别名称 */
	public static final ColumnDesc MSD_LV_NAME = new ColumnDesc("级别名称", ColumnDescDef.NAME);

	/** 可暴露时间 */
	public static final ColumnDesc MSD_EX_TM = new ColumnDesc("可暴露时间", ColumnDescDef.QTY);

	/** 单位 */
	public static final ColumnDesc MSD_EX_UNIT = new ColumnDesc("单位", ColumnDescDef.STAT, (column) -> {
		// Exposure-time unit codes: 1 means hours and 2 means years. The hours-only value lives in
		// the separate MSD_EX_RTM column.
		column.addMapValue(1, "小时");
		column.addMapValue(2, "年");
	});

	/** 可暴露时间（小时） */
	public static final ColumnDesc MSD_EX_RTM = new ColumnDesc("可暴露时间（小时）", ColumnDescDef.QTY);

	/** 退料暴露剩余时间（小时） */
	public static final ColumnDesc MSD_EX_RET = new ColumnDesc("退料暴露剩余时间（小时）", ColumnDescDef.QTY);
	
	/* 客户档案的字段 */

	/** 客户编码 */
	public static final ColumnDesc CUST_CODE = new ColumnDesc("客户编码", ColumnDescDef.CODE);
	/** 客户名称 */
	public static final ColumnDesc CUST_NAME = new ColumnDesc("客户名称", ColumnDescDef.NAME);
	/** ERP客户编码 */
	public static final ColumnDesc ERP_CUST_CODE = new ColumnDesc("ERP客户编码", ColumnDescDef.CODE);
	/** 出库规则 */
	public static final ColumnDesc FIFO_RULE = new ColumnDesc("出库规则", ColumnDescDef.STAT, (column) -> {
		// Code 0 defers to the organisation's strategy setting instead of naming a rule. 1 is
		// FIFO, 2 is LIFO and 3 is no control. The numbers are the keys of the label map, so
		// renumbering changes which label an existing value shows.
		column.addMapValue(0, "以组织策略配置为准");
		column.addMapValue(1, "FIFO");
		column.addMapValue(2, "LIFO");
		column.addMapValue(3, " 不管控");
	});
	/** A材出库粒度 */
	public static final ColumnDesc FIFO_A = new ColumnDesc("A材出库粒度", ColumnDescDef.INT);
	/** B材出库粒度 */
	public static final ColumnDesc FIFO_B = new ColumnDesc("B材出库粒度", ColumnDescDef.INT);
	/** C材出库粒度 */
	public static final ColumnDesc FIFO_C = new ColumnDesc("C材出库粒度", ColumnDescDef.INT);
	/** 客户简称 */
	public static final ColumnDesc CUST_NAME_ALIAS = new ColumnDesc("客户简称", ColumnDescDef.NAME);
	/** 客户物料编码 */
	public static final ColumnDesc CUST_MTRL_CODE = new ColumnDesc("客户物料编码", ColumnDescDef.CODE);
	/** 客户物料版本号 */
	public static final ColumnDesc CUST_MTRLVER = new ColumnDesc("客户物料版本号", ColumnDescDef.CODE);
	
	/** 二维码 */
	public static final ColumnDesc DU_CODE = new ColumnDesc("二维码", ColumnDescDef.STR_MAX);
	/** 文档编码 */
	public static final ColumnDesc SI_DOC = new ColumnDesc("文档编码", ColumnDescDef.CODE);
	/** 类型 */
	public static final ColumnDesc DU_CLASS = new ColumnDesc("类型", ColumnDescDef.STAT, (column) -> {
		// Only 1 (serial LPN) and 2 (container LPN) have entries; there is no entry for 0.
		column.addMapValue(1, "序列LPN");
		column.addMapValue(2, "容器LPN");
	});
	
	/* 物料档案的字段  */
	/** 物料编码 */
	public static final ColumnDesc MTRL_CODE = new ColumnDesc("物料编码",ColumnDescDef.CODE);
	/** 物料名称*/
	public static final ColumnDesc MTRL_NAME = new ColumnDesc("物料名称",ColumnDescDef.NAME);
	/** 主料名称*/
	public static final ColumnDesc MAIN_NAME = new ColumnDesc("主料名称",ColumnDescDef.NAME);
	/** 物料规格*/
	public static final ColumnDesc MTRL_DESC = new ColumnDesc("物料规格",ColumnDescDef.REMARK);
	/** 主料规格*/
	public static final ColumnDesc MAIN_DESC = new ColumnDesc("主料规格",ColumnDescDef.REMARK);
	/** 产品名称*/
	public static final ColumnDesc PROD_NAME = new ColumnDesc("产品名称",ColumnDescDef.NAME);
	/** 产品规格*/
	public static final ColumnDesc PROD_DESC = new ColumnDesc("产品规格",ColumnDescDef.REMARK);
	/** ERP物料编码 */
	public static final ColumnDesc ERP_MTRL_CODE =new ColumnDesc("ERP物料编码",ColumnDescDef.CODE);
	/** 特殊分类 */
	public static final ColumnDesc MTRL_SPCL = new ColumnDesc("特殊分类", ColumnDescDef.STAT, (column) -> {
		// These five codes must stay identical to the MAIN_SPCL list, so a material and its main
		// material read the same category. 1 is ordinary, 2 solder paste, 3 glue, 4 PCB and 5
		// auxiliary.
		column.addMapValue(1, "普通物料");
		column.addMapValue(2, "锡膏");
		column.addMapValue(3, "胶水");
		column.addMapValue(4, "PCB");
		column.addMapValue(5, "辅料");
	});
	/** 主料特殊分类 */
	public static final ColumnDesc MAIN_SPCL = new ColumnDesc("主料特殊分类", ColumnDescDef.STAT, (column) -> {
		// Mirror of the MTRL_SPCL mapping; change both together.
		column.addMapValue(1, "普通物料");
		column.addMapValue(2, "锡膏");
		column.addMapValue(3, "胶水");
		column.addMapValue(4, "PCB");
		column.addMapValue(5, "辅料");
	});
	/** 生产阶段分类 */
	public static final ColumnDesc MTRL_PTYPE = new ColumnDesc("生产阶段分类", ColumnDescDef.STAT, (column) -> {
		// 0 is unclassified. Then 1 is raw material, 2 semi-finished and 3 finished.
		column.addMapValue(0, "未分类");
		column.addMapValue(1, "原材料");
		column.addMapValue(2, "半成品");
		column.addMapValue(3, "成品");
	});
	/** 机型 */
	public static final ColumnDesc PROD_MODEL = new ColumnDesc("机型",ColumnDescDef.NAME);
	/** 最小包装数 */
	public static final ColumnDesc PACK_QTY = new ColumnDesc("最小包装数",ColumnDescDef.QTY);
	/** 单箱总数量 */
	public static final ColumnDesc BOX_QTY = new ColumnDesc("单箱总数量",ColumnDescDef.QTY);
	/** 最低安全库存 */
	public static final ColumnDesc MIN_SK_QTY = new ColumnDesc("最低安全库存",ColumnDescDef.QTY);
	/** 最高安全库存 */
	public static final ColumnDesc MAX_SK_QTY = new ColumnDesc("最高安全库存",ColumnDescDef.QTY);
	/** ABC分类 */
	public static final ColumnDesc MTRL_LEV = new ColumnDesc("ABC分类",ColumnDescDef.STAT,(column)->{
		// Codes 1, 2 and 3 show as A, B and C. The letters match the FIFO_A, FIFO_B and FIFO_C
		// granularity columns.
		column.addMapValue(1, "A");
		column.addMapValue(2, "B");
		column.addMapValue(3, "C");
	});
	/** 管理方式*/
	public static final ColumnDesc MG_TYPE = new ColumnDesc("管理方式",ColumnDescDef.STAT,(column)->{
		// 1 is LPN management, 2 part-number management and 3 batch management.
		column.addMapValue(1, "LPN管理");
		column.addMapValue(2, "料号管理");
		column.addMapValue(3, "批次管理");
	});
	/** 启用SKU管控*/
	public static final ColumnDesc IS_USE_SKU = new ColumnDesc("启用SKU管控",ColumnDescDef.BOOL);
	/** 单位 */
	public static final ColumnDesc MUNIT = new ColumnDesc("单位", ColumnDescDef.CODE);
	/** 箱容量 */
	public static final ColumnDesc PKG_CAP = new ColumnDesc("箱容量", ColumnDescDef.QTY);
	/** 湿敏物料*/
	public static final ColumnDesc IS_MSD = new ColumnDesc("湿敏物料",ColumnDescDef.BOOL);
	/** LED物料*/
	public static final ColumnDesc IS_LED = new ColumnDesc("LED物料", ColumnDescDef.BOOL);
	/** 保质期方案编码 */
	public static final ColumnDesc SL_CODE = new ColumnDesc("保质期方案编码", ColumnDescDef.CODE);
	/** 容器混装 */
	public static final ColumnDesc IS_MTRL_CRS = new ColumnDesc("容器混装", ColumnDescDef.BOOL);
	/** 启用BOM版本管控 */
	public static final ColumnDesc IS_BOMVER_CTRL = new ColumnDesc("启用BOM版本管控", ColumnDescDef.BOOL);
	/** 不管控上料 */
	public static final ColumnDesc NCTL_LD = new ColumnDesc("不管控上料", ColumnDescDef.BOOL);
	/** 直通率下限（%） */
	public static final ColumnDesc STD_WARN_FPY = new ColumnDesc("直通率下限（%）", ColumnDescDef.QTY);
	/** 不良率上限（%） */
	public static final ColumnDesc STD_WARN_FR = new ColumnDesc("不良率上限（%）", ColumnDescDef.QTY);
	/** 生产混包 */
	public static final ColumnDesc IS_LB_MP = new ColumnDesc("生产混包", ColumnDescDef.BOOL);
	/** 上料需检验 */
	public static final ColumnDesc IS_LD_QC = new ColumnDesc("上料需检验", ColumnDescDef.BOOL);
	/** 行业属性 */
	public static final ColumnDesc DOMAIN_TYPE = new ColumnDesc("行业属性", ColumnDescDef.STAT, (column) -> {
		// 0 is general, 1 machining equipment and 2 PCB.
		column.addMapValue(0, "通用");
		column.addMapValue(1, "机加装备");
		column.addMapValue(2, "PCB");
	});
	/** 启用样件验证 */
	public static final ColumnDesc IS_SAMPLE_QC = new ColumnDesc("启用样件验证", ColumnDescDef.BOOL);
	/** 工艺图纸编码 */
	public static final ColumnDesc PFD_CODE = new ColumnDesc("工艺图纸编码", ColumnDescDef.CODE);
	/** 防静电物料 */
	public static final ColumnDesc IS_ESD =  new ColumnDesc("防静电物料",ColumnDescDef.BOOL);
	/** 出入库模式 */
	public static final ColumnDesc MACHINE_IO_TYPE = new ColumnDesc("出入库模式", ColumnDescDef.STAT, (column) -> {
		// 0 means no automatic stock-in, 1 auto stock-out, 2 auto stock-in and 3 both. The number
		// for both equals 1 | 2 = 3.
		column.addMapValue(0, "不自动入库");
		column.addMapValue(1, "自动出库");
		column.addMapValue(2, "自动入库");
		column.addMapValue(3, "自动出入库");
	});
	/** 物料类型 */
	public static final ColumnDesc MACHINE_TYPE = new ColumnDesc("物料类型", ColumnDescDef.STAT, (column) -> {
		// 0 is equipment, 1 mould/fixture, 2 spare part, 3 measuring tool and 4 inspection
		// fixture.
		column.addMapValue(0, "设备");
		column.addMapValue(1, "模治具");
		column.addMapValue(2, "备件");
		column.addMapValue(3, "量具");
		column.addMapValue(4, "检具");
	});
	/** 板面生产顺序 */
	public static final ColumnDesc FIRST_BOM_SIDE = new ColumnDesc("板面生产顺序", ColumnDescDef.STAT, (column) -> {
		// 0 makes no side distinction. 1 runs front then back and 2 runs back then front.
		column.addMapValue(0, "不区分");
		column.addMapValue(1, "正面->反面");
		column.addMapValue(2, "反面->正面");
	});
	
	
	/** 标准抛料率(‰) */
	public static final ColumnDesc STD_LOSS_RATE = new ColumnDesc("标准抛料率（‰）",ColumnDescDef.QTY);
	/** 抛料率（‰） */
	public static final ColumnDesc MES_LOSS_RATE = new ColumnDesc("抛料率（‰）",ColumnDescDef.QTY);
	/** 标准点位不良率(PPM) */
	public static final ColumnDesc STD_PNG_RATE = new ColumnDesc("标准点位不良率（PPM）",ColumnDescDef.QTY);
	/** 拼板数量 */
	public static final ColumnDesc JOINED_BOARD = new ColumnDesc("拼板数量",ColumnDescDef.INT);
	
	/** 钢网编码 */
	public static final ColumnDesc STENCIL_CODE = new ColumnDesc("钢网编码", ColumnDescDef.CODE);
	/** 钢网名称 */
	public static final ColumnDesc STENCIL_NAME = new ColumnDesc("钢网名称", ColumnDescDef.NAME);
	
	/* 锡膏、胶水的字段 */
	/** 锡膏类型 */
	public static final ColumnDesc SR_TYPE =  new ColumnDesc("锡膏类型",ColumnDescDef.STAT,(column)->{
		// 1 is ordinary and 2 is room temperature.
		column.addMapValue(1, "普通");
		column.addMapValue(2, "常温");
	});
	/** 回温时间（小时）*/
	public static final ColumnDesc TEMP_DPART =  new ColumnDesc("回温时间（小时）",ColumnDescDef.QTY);
	/** 最大回温次数 */
	public static final ColumnDesc TEMP_TIMES =  new ColumnDesc("最大回温次数",ColumnDescDef.INT);
	/** 回温超时（分钟）*/
	public static final ColumnDesc TEMP_OVER_DPART =  new ColumnDesc("回温超时（分钟）",ColumnDescDef.QTY);
	/** 回温超时管控模式 */
	public static final ColumnDesc TEMP_OVER_DPART_TYPE =  new ColumnDesc("回温超时管控模式",ColumnDescDef.STAT,(column)->{
		// Codes jump from 0 to 2; 1 has no entry in this mapping. Code 3 ("used up") is labelled
		// the same as SP_STAT code 10, so the same text maps to different numbers in the two
		// columns.
		column.addMapValue(0, "不管控");
		column.addMapValue(2, "冷冻后使用");
		column.addMapValue(3, "用毕");
	});
	/** 搅拌时间（分钟）*/
	public static final ColumnDesc STIR_DPART =  new ColumnDesc("搅拌时间（分钟）",ColumnDescDef.QTY);
	/** 粘力值下限 */
	public static final ColumnDesc VI_L_LIM =  new ColumnDesc("粘力值下限",ColumnDescDef.QTY);

	/** 粘力值上限 */
	public static final ColumnDesc VI_H_LIM =  new ColumnDesc("粘力值上限",ColumnDescDef.QTY);
	/** 开封时效（小时）*/
	public static final ColumnDesc OPEN_DPART =  new ColumnDesc("开封时效（小时）",ColumnDescDef.QTY);
	/** 最小冷冻时间（分钟）*/
	public static final ColumnDesc COOL_DPART =  new ColumnDesc("最小冷冻时间（分钟）",ColumnDescDef.QTY);
	/** 锡膏胶水数量管控模式 */
	public static final ColumnDesc SRC_MODEL =  new ColumnDesc("锡膏胶水数量管控模式",ColumnDescDef.STAT,(column)->{
		// 0 means no control and 1 means control by quantity.
		column.addMapValue(0, "不管控");
		column.addMapValue(1, "按数量管控");
	});
	/** 归还后必须搅拌的闲置时间（分钟）*/
	public static final ColumnDesc MUST_STIR_DPART =  new ColumnDesc("归还后必须搅拌的闲置时间（分钟）",ColumnDescDef.QTY);
	
	/** 初始数量 */
	public static final ColumnDesc INIT_LQTY =  new ColumnDesc("初始数量",ColumnDescDef.QTY);
	
	/* 容器档案的字段  */
	/** 生产日期*/
	public static final ColumnDesc MF_DATE = new ColumnDesc("生产日期",ColumnDescDef.DATE);
	/** FIFO判断日期*/
	public static final ColumnDesc FIFO_DATE = new ColumnDesc("FIFO判断日期",ColumnDescDef.DATE);
	/** 过期日期*/
	public static final ColumnDesc EXP_DATE = new ColumnDesc("过期日期",ColumnDescDef.DATE);
	/** 收料时间*/
	public static final ColumnDesc RO_DATE = new ColumnDesc("收料时间",ColumnDescDef.DATE);
	/** 已报废 */
	public static final ColumnDesc IS_SCRAP = new ColumnDesc("已报废",ColumnDescDef.BOOL);
	/** 已退供应商*/
	public static final ColumnDesc IS_RETURN = new ColumnDesc("已退供应商",ColumnDescDef.BOOL);
	/** 已用毕*/
	public static final ColumnDesc IS_USEUP = new ColumnDesc("已用毕",ColumnDescDef.BOOL);
	/** MSD状态 */
	public static final ColumnDesc MSD_STAT =  new ColumnDesc("MSD状态",ColumnDescDef.STAT,(column)->{
		// 0 is original packaging, 1 unpacked, 2 baking, 3 resealed and 4 constant
		// temperature/humidity cabinet.
		column.addMapValue(0, "原包装");
		column.addMapValue(1, "拆包");
		column.addMapValue(2, "烘烤");
		column.addMapValue(3, "封包");
		column.addMapValue(4, "恒温恒湿箱");
	});
	/** 锡膏/胶水状态 */
	public static final ColumnDesc SP_STAT =  new ColumnDesc("锡膏/胶水状态",ColumnDescDef.STAT,(column)->{
		// The numbers follow the handling sequence. It runs from original pack (0), through
		// warming (1–2), stirring (3–4), opening (5), viscosity test (6) and issue (7), then
		// freezing (8), check (9), used up (10) and return (11).
		column.addMapValue(0, "原包装");
		column.addMapValue(1, "开始回温");
		column.addMapValue(2, "回温结束");
		column.addMapValue(3, "开始搅拌");
		column.addMapValue(4, "搅拌结束");
		column.addMapValue(5, "开封");
		column.addMapValue(6, "粘力测试");
		column.addMapValue(7, "领用");
		column.addMapValue(8, "冷冻");
		column.addMapValue(9, "校验");
		column.addMapValue(10, "用毕");
		column.addMapValue(11, "归还");
	});
	/** 入库确认单编码 */
	public static final ColumnDesc SCFM_CODE = new ColumnDesc("入库确认单编码", ColumnDescDef.CODE);
	
	/** 超期复检次数 */
	public static final ColumnDesc REVIEW_TIMES = new ColumnDesc("超期复检次数",ColumnDescDef.INT);
	/** 红牌 */
	public static final ColumnDesc IS_RC = new ColumnDesc("红牌",ColumnDescDef.BOOL);
	/** 质量状态 */
	public static final ColumnDesc QLTY_STAT = new ColumnDesc("质量状态",ColumnDescDef.STAT,(column)->{
		// Numbering starts at 1, so "unknown" is 1 rather than 0. There is no entry for 0.
		column.addMapValue(1, "未知");
		column.addMapValue(2, "良品");
		column.addMapValue(3, "不良品");
	});
	/** 锁定类型 */
	public static final ColumnDesc LPN_LOCK_TYPE = new ColumnDesc("锁定类型",ColumnDescDef.STAT,(column)->{
		// 0 means not locked. Codes 1–9 name what holds the lock, from 1 (wave picking) to 9 (lent
		// out).
		column.addMapValue(0, "未锁定");
		column.addMapValue(1, "波次拣货");
		column.addMapValue(2, "调拨领料");
		column.addMapValue(3, "失效");
		column.addMapValue(4, "挂起");
		column.addMapValue(5, "智能料塔");
		column.addMapValue(6, "亮灯货架");
		column.addMapValue(7, "形态转换");
		column.addMapValue(8, "智慧中央仓");
		column.addMapValue(9, "借出");
	});
}
